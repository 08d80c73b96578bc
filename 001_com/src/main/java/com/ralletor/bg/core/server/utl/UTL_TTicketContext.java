/*
 * Static helper that replaces an existing entry in a parameter table while keeping the stored
 * value's type. When asked, it converts a string into that type first: a URL, a date, a boolean, a
 * number or one of the unsigned BG integer types. The private constructor together with abstract
 * prevents any instance, so only the static method is used.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;

import java.util.Hashtable;

abstract public class UTL_TTicketContext
{
    private UTL_TTicketContext()
    {
    }

    /**
     * Returns true only when the key already exists and the stored value actually changed. Absent
     * keys are never added, and a value that cannot be converted leaves the table untouched.
     */
    public static boolean ReplaceParam(Hashtable h, String key, boolean convert, Object value)
    {
        boolean ret = false;
        Object o = h.get(key);
        if (o != null)
        {
            Object newD = null;
            // Passes when value is an instance of the stored value's runtime class, subclasses
            // included, so no conversion takes place.
            if (SameClass(o, value))
            {
                newD = value;
            }
            else if (o instanceof BG_TAnyNull)
            {
                newD = value;
            }
            else if (convert && value instanceof String)
            {
                try
                {
                    // The runtime class is matched by its simple name, so a stored subclass with
                    // another simple name reaches the "not supported" branch.
                    String hierarchy = BaseClassName(o);
                    if (hierarchy.equals("BG_TURL"))
                    {
                    	// Backslashes become forward slashes before the path goes through
                    	// BG_TURL.ToHex and receives the "file:" prefix.
                    	String cn = "file:" + BG_TURL.ToHex(((String)value).replace('\\', '/'));
                        newD = new BG_TURL(cn);
                    }
                    else if (hierarchy.equals("Date"))
                    {
                        newD = XML_TDateParser.parse((String)value);
                    }
                    else if (o instanceof Boolean)
                    {
                        if (((String)value).equalsIgnoreCase("true"))
                        {
                            newD = Boolean.TRUE;
                        }
                        else if (((String)value).equalsIgnoreCase("false"))
                        {
                            newD = Boolean.FALSE;
                        }
                        else
                        {
                            // A numeric string is truncated to a long before the test, so only its
                            // integer part counts. For example, "2.7" gives TRUE, "0.9" gives
                            // FALSE and "-1" gives TRUE.
                            Double d = Double.valueOf((String)value);
                            if (d.longValue() > 0.0001 || d.longValue() < -0.001)
                            {
                                newD = Boolean.TRUE;
                            }
                            else
                            {
                                newD = Boolean.FALSE;
                            }
                        }
                    }
                    else
                    {
                        // Every numeric target is parsed through Double and then narrowed. For
                        // example, "300" stored into a Byte becomes 44 and "3.9" into an Integer
                        // becomes 3. A non-numeric string throws, and the catch below handles it.
                        Double d = Double.valueOf((String)value);
                        if (hierarchy.equals("Byte"))
                        {
                            newD = new Byte(d.byteValue());
                        }
                        else if (hierarchy.equals("Short"))
                        {
                            newD = new Short(d.shortValue());
                        }
                        else if (hierarchy.equals("Integer"))
                        {
                            newD = new Integer(d.intValue());
                        }
                        else if (hierarchy.equals("Long"))
                        {
                            newD = new Long(d.longValue());
                        }
                        else if (hierarchy.equals("Double"))
                        {
                            newD = d;
                        }
                        else if (hierarchy.equals("Boolean"))
                        {
                            if (d.longValue() > 0.0001 || d.longValue() < -0.001)
                            {
                                newD = Boolean.TRUE;
                            }
                            else
                            {
                                newD = Boolean.FALSE;
                            }
                        }
                        else if (hierarchy.equals("BG_TUInt8"))
                        {
                            newD = new BG_TUInt8(d.intValue());
                        }
                        else if (hierarchy.equals("BG_TUInt16"))
                        {
                            newD = new BG_TUInt16(d.intValue());
                        }
                        else if (hierarchy.equals("BG_TUInt32"))
                        {
                            newD = new BG_TUInt32(d.longValue());
                        }
                        else
                        {
                            // Unsupported target types leave newD null, so the entry stays
                            // unchanged and the method returns false.
                            System.out.println("Converting to " + hierarchy + " not supported.");
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Any conversion failure is only printed; newD stays null and the method
                    // returns false.
                    e.printStackTrace();
                }
            }
            if (newD != null)
            {
                // put returns the previous value, so the result is true only when the new value is
                // not equal to the old one. An equal value is still written back but reports
                // false.
                if (!newD.equals(h.put(key, newD)))
                {
                    ret = true;
                }
            }
        }
        return ret;
    }

    private static boolean SameClass(Object value1, Object value2)
    {
        return value1 == null ? false : value1.getClass().isInstance(value2);
    }

    /**
     * Strips the package. For example, "java.lang.Integer" gives "Integer", a class without a
     * package keeps its whole name, and null gives "null:".
     */
    private static String BaseClassName(Object value)
    {
        String ne;
        if (value == null)
        {
            ne = "null:";
        }
        else
        {
            String hierarchy = value.getClass().getName();
            int a = hierarchy.lastIndexOf('.');
            if (a < 0)
            {
                a = -1;
            }
            hierarchy = hierarchy.substring(a+1);
            ne = hierarchy;
        }
        return ne;
    }
}
