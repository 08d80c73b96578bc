package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Contains some mechanisms to quickly set properties for which we
 *  also support a file scheme option. Properties given a java
 *  system properties are collected from the runtime arguments and
 *  added to the Java {@link Properties}. The arguments are returned excluding
 *  these.
 *  Additionally some properties are specially handled to add / correct the file
 *  scheme when defaulting. These are:
 *  <ul>
 *    <li>log4j.configuration - only when it denotes a file but not a URI.</li>
 *    <li>java.security.auth.login.config - only when it denotes a file but not a URI.</li>
 *  </ul>
 *  If @DATAROOT is specified, the generated file value will be changed to
 *  use the value of the Java System Property DATAROOT.
 */
public abstract class PropertyCatcher
{
  /**
   * Recognized only at the start of a value; all its occurrences are then replaced with the
   * DATAROOT property.
   */
  private static final String sLog4jRelative = "@DATAROOT";

  /** Processes the given arguments and extracts all -D options. These
   *  options are added to the Java system properties. -D options without
   *  a usable key/value separator are dropped.
   *  Additionally the file scheme pre-pending is updated as much as possible.
   *  @return The remaining, drained, arguments.
   */
  public static String[] CatchProperties(String[] aArguments)
  {
    // Swoop on properties
    List    lRet   = new ArrayList(aArguments.length);
    // Puts go straight into the live system properties.
    Properties lJava = System.getProperties();

    for (String lArg : aArguments)
    {
      // Only arguments starting with exactly "-D" are taken; all others are returned in their
      // original order.
      if (lArg.startsWith("-D"))
      {
        int lEq = lArg.indexOf('=');
        // The key must have at least one character, so "-D=x" and "-Dfoo" (no '=') are dropped.
        if (lEq < 3)
        {
          // Silently skip
        }
        else
        {
          // Only the first '=' splits, so "-Da=b=c" sets key "a" to "b=c". "-Da=" sets an empty
          // value.
          String lKey = lArg.substring(2,lEq),lVal;
          if (lArg.length() > (lEq + 1))
          {
            lVal = lArg.substring(lEq + 1);
          }
          else
          {
            lVal = "";
          }
          lJava.put(lKey,lVal);
        }
      }
      else
      {
        // No further checking of the values at this point.
        lRet.add(lArg);
      }
    } /* for */

    // Return converted array
    String[] lConv = (String[])lRet.toArray(new String[lRet.size()]);

    // Handle for each of the properties
    final String[] lPropKeys = { "log4j.configuration", "java.security.auth.login.config" };
    // Runs after all -D options are applied, so it sees command-line values as well as values set
    // before.
    for (String lKey : lPropKeys)
    {
      HandleFileURLProperty(lKey);
    }

    // Return the remaining args (without the properties)
    return lConv;
  } /* CatchProperties */


  /** Specially handles a key to see if its value can be made a URL.
   */
  private static void HandleFileURLProperty(String aKey)
  {
    try
    {
      String lVal = System.getProperty(aKey);
      if ((lVal != null) && lVal.startsWith("file:") == false)
      {
        // Need correction for files
        String lFileName = lVal;
        if (lVal.startsWith(sLog4jRelative))
        {
          // Falls back to a fixed Windows path when DATAROOT is not set.
          String lLog4jBase = System.getProperty("DATAROOT","c:\\Esko");
          lFileName = lFileName.replace(sLog4jRelative,lLog4jBase);
        }
        File lLog4jFile = new File(lFileName); 
        // Only an existing file becomes a file: URI; otherwise the value is kept unchanged,
        // including any @DATAROOT prefix.
        if (lLog4jFile.exists())
        {
          System.getProperties().put(aKey, lLog4jFile.toURI().toASCIIString());
        }
        else
        {
          System.out.println("Kept value for " + aKey);
        }
      }
    }
    catch(Throwable aThr)
    {
      // Any error is only printed, and the property keeps whatever value it has at that point.
      System.out.println("Problem handling property " + aKey);
    }
  } /* HandleFileURLProperty */

} /* class PropertyCatcher */


/* EOF */
