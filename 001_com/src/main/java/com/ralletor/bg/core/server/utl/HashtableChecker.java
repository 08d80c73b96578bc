package com.ralletor.bg.core.server.utl;

import java.util.Hashtable;

/**
 * 
 *  Very simple object that can be used to check and extract objects from a
 *  given Hashtable. The different names within the hashtable can be one of
 *  the following types:
 *  <ul>
 *    <li>java.lang.Byte - 8 bit signed numeric type</li>
 *    <li>java.lang.Character - 16 bit character.</li>
 *    <li>java.lang.Short - 16 bit signed numeric type.</li>
 *    <li>java.lang.Integer - 32 bit signed numeric type.</li>
 *    <li>java.lang.Long - 64 bit signed numeric type.</li>
 *    <li>java.lang.Float - 32 bit single precision floating point type </li>    
 *    <li>java.lang.Double - 64 bit double precision floating point type </li>
 *    <li>java.lang.Boolean - boolean</li>
 *    <li>java.lang.String - String</li>
 *    <li>java.util.Vector - Java vector</li>
 *    <li>java.util.Hashtable - Java hashtable</li>
 *    <li>java.util.Date - Java Date</li>
 *    <li>com.ralletor.bg.core.server.bgtypes.BG_TUInt8</li>
 *    <li>com.ralletor.bg.core.server.bgtypes.BG_TUInt16</li>
 *    <li>com.ralletor.bg.core.server.bgtypes.BG_TUInt32</li>
 *    <li>com.ralletor.bg.core.server.bgtypes.BG_TUserInfo</li>
 *  </ul>
 */

public class HashtableChecker
{
  /** java.lang.Byte */                      private static Class   sByteClass;
  /** java.lang.Character */                 private static Class   sCharClass;
  /** java.lang.Short */                     private static Class   sShortClass;
  /** java.lang.Integer */                   private static Class   sIntegerClass;
  /** java.lang.Long */                      private static Class   sLongClass;
  /** java.lang.Float */                     private static Class   sFloatClass;
  /** java.lang.Double */                    private static Class   sDoubleClass;
  /** java.lang.Boolean */                   private static Class   sBooleanClass;
  /** java.lang.String */                    private static Class   sStringClass;
  /** java.util.Vector */                    private static Class   sVectorClass;
  /** java.util.Hashtable */                 private static Class   sHashtableClass;
  /** java.util.Date */                      private static Class   sDateClass;
  /** com.ralletor.bg.core.server.bgtypes.BG_TUInt8 */     private static Class   sBG_TUInt8Class;
  /** com.ralletor.bg.core.server.bgtypes.BG_TUInt16 */    private static Class   sBG_TUInt16Class;
  /** com.ralletor.bg.core.server.bgtypes.BG_TUInt32 */    private static Class   sBG_TUInt32Class;
  /** com.ralletor.bg.core.server.bgtypes.BG_TUserInfo */  private static Class   sBG_TUserInfoClass;

  // Resolve the Java classes once, when the class is loaded.
  static 
  {
    // If any class fails to load, its stack trace is printed and that field and every field after
    // it in this block stay null. A null class only fails later, in CheckType, when names are
    // expected for that type.
    try
    {
      String lPrefix1 = "java.lang.";
      String lPrefix2 = "java.util.";
      String lPrefix3 = "com.ralletor.bg.core.server.bgtypes.";

      sByteClass     = Class.forName(lPrefix1 + "Byte");
      sCharClass     = Class.forName(lPrefix1 + "Character");
      sShortClass    = Class.forName(lPrefix1 + "Short");
      sIntegerClass  = Class.forName(lPrefix1 + "Integer");
      sLongClass     = Class.forName(lPrefix1 + "Long");
      sFloatClass    = Class.forName(lPrefix1 + "Float");
      sDoubleClass   = Class.forName(lPrefix1 + "Double");
      sBooleanClass  = Class.forName(lPrefix1 + "Boolean");
      sStringClass   = Class.forName(lPrefix1 + "String");
      sVectorClass   = Class.forName(lPrefix2 + "Vector");
      sHashtableClass= Class.forName(lPrefix2 + "Hashtable");
      sDateClass     = Class.forName(lPrefix2 + "Date");

      sBG_TUInt8Class  = Class.forName(lPrefix3 + "BG_TUInt8");
      sBG_TUInt16Class = Class.forName(lPrefix3 + "BG_TUInt16");
      sBG_TUInt32Class = Class.forName(lPrefix3 + "BG_TUInt32");
      sBG_TUserInfoClass = Class.forName(lPrefix3 + "BG_TUserInfo");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  } /* static */

  /**
   * Maps each type name to the array of attribute names that must be present with that class.
   * Reset fixes the set of keys; SetExpected never adds new ones.
   */
  private Hashtable iSupportedTypes;

  
  /** Creates a default checker (without expected items).
   */
  public HashtableChecker()
  {
    // Starts with every supported type mapped to an empty array, so nothing is expected until
    // SetExpected is called.
    Reset();
  }

  /**
   * Sets the expected attribute names for the given type and returns
   * the previously expected names.
   */
  public String [] SetExpected(String aType,String []aNames)
    throws Exception
  {
    // Only the sixteen short names put by Reset are accepted, case-sensitive: "Integer" works,
    // "java.lang.Integer" does not.
    if (iSupportedTypes.containsKey(aType) == false)
    {
      throw new Exception("Unsupported Type");
    }

    // After Reset this is an empty array, never null.
    String lRetVal [] = (String [])iSupportedTypes.get(aType);
    // Passing null clears the expectations for this type.
    if (aNames == null)
    {
      aNames = new String [0];
    }
    // The caller's array is stored as it is, so later changes to it change what Check demands.
    iSupportedTypes.put(aType,aNames);

    return lRetVal;
  } /* SetExpected */
  
  /** Sets the default hashtable contents (empty).
   */
  public void Reset()
  {
    // pre-define with 20 entries to avoid re-allocation in most cases.
    iSupportedTypes = new Hashtable(20);

    // Remember: do NOT use a static one here since these objects
    // will be modified for each call (String[]-objects are not
    // immutable).

    iSupportedTypes.put("Byte",new String[0]);
    iSupportedTypes.put("Character",new String[0]);
    iSupportedTypes.put("Short",new String[0]);
    iSupportedTypes.put("Integer",new String[0]);
    iSupportedTypes.put("Long",new String[0]);
    iSupportedTypes.put("Float",new String[0]);
    iSupportedTypes.put("Double",new String[0]);
    iSupportedTypes.put("Boolean",new String[0]);
    iSupportedTypes.put("String",new String[0]);
    iSupportedTypes.put("Vector",new String[0]);
    iSupportedTypes.put("Hashtable",new String[0]);
    iSupportedTypes.put("Date",new String[0]);

    iSupportedTypes.put("BG_TUInt8",new String[0]);
    iSupportedTypes.put("BG_TUInt16",new String[0]);
    iSupportedTypes.put("BG_TUInt32",new String[0]);
    iSupportedTypes.put("BG_TUserInfo",new String[0]);
       
  } /* Reset */

  /**
   * Check if hashtable meets specifications.
   */
  public boolean Check(Hashtable aHashtable)
    throws Exception
  {
    // A null table is rejected even when no names are expected.
    if (aHashtable == null)
    {
      throw new Exception("null argument");
    }

    // Types are checked in this fixed order, and the first failing name ends the check. A name
    // listed under two types must be an instance of both classes.
    CheckType(aHashtable,sByteClass,(String[])iSupportedTypes.get("Byte"));
    CheckType(aHashtable,sCharClass,(String[])iSupportedTypes.get("Character"));
    CheckType(aHashtable,sShortClass,(String[])iSupportedTypes.get("Short"));
    CheckType(aHashtable,sIntegerClass,(String[])iSupportedTypes.get("Integer"));
    CheckType(aHashtable,sLongClass,(String[])iSupportedTypes.get("Long"));
    CheckType(aHashtable,sFloatClass,(String[])iSupportedTypes.get("Float"));
    CheckType(aHashtable,sDoubleClass,(String[])iSupportedTypes.get("Double"));
    CheckType(aHashtable,sBooleanClass,(String[])iSupportedTypes.get("Boolean"));
    CheckType(aHashtable,sStringClass,(String[])iSupportedTypes.get("String"));
    CheckType(aHashtable,sVectorClass,(String[])iSupportedTypes.get("Vector"));
    CheckType(aHashtable,sHashtableClass,(String[])iSupportedTypes.get("Hashtable"));
    CheckType(aHashtable,sDateClass,(String[])iSupportedTypes.get("Date"));

    CheckType(aHashtable,sBG_TUInt8Class,(String[])iSupportedTypes.get("BG_TUInt8"));
    CheckType(aHashtable,sBG_TUInt16Class,(String[])iSupportedTypes.get("BG_TUInt16"));
    CheckType(aHashtable,sBG_TUInt32Class,(String[])iSupportedTypes.get("BG_TUInt32"));
    CheckType(aHashtable,sBG_TUserInfoClass,(String[])iSupportedTypes.get("BG_TUserInfo"));

    CheckType(aHashtable,Class.forName("java.lang.Integer"),(String[])iSupportedTypes.get("Integer"));

    // Never returns false; a failure is reported only by an exception.
    return true;
  } /* Check */

  /**
   * Check if the given hashtable meets the criteria. The following criteria will be
   * used:
   * <ul>
   *   <li>The criteria must be present in the hashtable (if provided)</li>
   *   <li>The associated object must be an instance of the expected class.
   *      Subclasses are OK</li>
   * </ul>
   */
  private final boolean CheckType(Hashtable aHashtable,Class aClass,
    String aTypes[])
    throws Exception
  {
    // A null or empty list means nothing is required for this class.
    if (aTypes != null)
    {
      for (int i = 0; i < aTypes.length; i++)
      {
        // A Hashtable cannot hold null values, so null here means the key is absent.
        Object lObject = aHashtable.get(aTypes[i]);
        if (lObject != null)
        {
          // isInstance also accepts subclasses. For example, a Stack passes for "Vector", and a
          // Properties object passes for "Hashtable".
          if (aClass.isInstance(lObject) != true)
          {
            throw new Exception(aTypes[i] + " T, expected a " + aClass.getName());
          }
        }
        else
        {
          throw new Exception(aTypes[i] + " expected.");
        }
      } /* for */
    } /* if */

    // Fall through --> successful
    return true;
  } /* CheckType */


} /* class HashtableChecker */
