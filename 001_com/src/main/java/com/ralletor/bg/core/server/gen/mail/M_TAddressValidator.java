package com.ralletor.bg.core.server.gen.mail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  M_TAddressValidator validates email-addresses. 
 *
 */
public class M_TAddressValidator {
    
    /**
     * Verifies addresses and create valid addresses.
     * Addresses are separated by semicolons.
     * This methods repairs invalid addresses, and if it does repair an address it also
     * returns a description of the problem that was repaired.
     * 
     * @param addr The input email-address to be validated.
     * @return In case no address was changed, <br><b>null</b> is returned.
     *         In case the addr was changed:
     * <ul>
     *   <li> retVal[0] is the changed email-address.
     *   <li> retVal[1] is a description of what was wrong with addr.
     * </ul>
     */
    public static String[]    Validate(String addr) {
        // Index 1 splits the address list here; index 0 is applied per address in Validate1.
        final String []     INVAL_CHARS_REGXPR = {
                                "[^A-Za-z0-9\\.\\@_\\-~#]+", // INVAL_CHARS_REGXPR
                                "[;]+",
        };

        Pattern             pat;
        int                 ix;
        String []           retVal = null;
        String [][]         tmpAddr;
        String []           addresses;

        pat = Pattern.compile(INVAL_CHARS_REGXPR[1]);
        // A run of semicolons counts as one separator. Pattern.split drops trailing empty pieces,
        // so "a;b;" gives two addresses.
        addresses = pat.split(addr);
        tmpAddr = new String[addresses.length][2];
        boolean change = false;
        for   (ix=0; ix<addresses.length; ix++) {
            tmpAddr[ix] = Validate1(addresses[ix]);
            if   (tmpAddr[ix] != null)
                change = true;
        }
        
        // The list is rebuilt only if some address changed, joined with single ";". Otherwise null
        // is returned and addr stays as given.
        if ( change ) {
            retVal = new String[2];
            StringBuffer        sb;

            sb = new StringBuffer(addr.length()+1);
            for   (ix=0; ix<addresses.length; ix++) {
                if   ( ix > 0 ) {
                    sb.append(";");
                }
                if   (tmpAddr[ix] == null) {
                    sb.append(addresses[ix]);
                }
                else {
                    sb.append(tmpAddr[ix][0]);
                    // With several repaired addresses, only the last one's description is kept.
                    retVal[1] = tmpAddr[ix][1];
                }
            }
            retVal[0] = sb.toString();
        }
        return retVal;
    }


    /**
     * Verifies addresses and create valid addresses.
     *
     * @param addr The input email-address to be validated.
     * @return In case no address was changed, <br><b>null</b> is returned.
     *         In case the addr was changed:
     * <ul>
     *   <li> retVal[0] is the changed email-address.
     *   <li> retVal[1] is a description of what was wrong with addr.
     * </ul>
     */
    private static String []  Validate1(String addr) {
        final String []     INVAL_CHARS_REGXPR = {
                                "[^A-Za-z0-9\\.\\@_\\-~#]+", // INVAL_CHARS_REGXPR
                                "[;]+",
        };
        final String []     WRONG_START_REGXPR = {
                                "^[^A-Za-z0-9\\.\\@_\\-~#]*[\\.\\@]", // WRONG_START_REGXPR
        };
        final String []     WRONG_START_MSG = {
                                "Email addresses don't start with dots or @ signs.",
        };

        Pattern             pat;
        Matcher             mat;
        boolean             found;
        String              tmpStr = null;
        String []           retVal = null;

        // A null address needs no repair and gives null.
        if (addr == null) return retVal;
        
		tmpStr = addr;
        pat = Pattern.compile(WRONG_START_REGXPR[0]);
        mat = pat.matcher(tmpStr);
        found = mat.find();
        // Leading dots and @ signs, with any invalid characters before them, are removed one at a
        // time until none is left: ".@a@b" becomes "a@b".
        while   (found) {
            if   (retVal == null) {
                retVal = new String[2];
                retVal[1] = WRONG_START_MSG[0];
            }
            retVal[0] = tmpStr.length() > 0
                                ? tmpStr.substring(1)
                                : "";
            tmpStr = retVal[0];
            mat.reset(tmpStr);
            found = mat.find();
        }

        StringBuffer        sb = null;
        found = false;

        // Removes every run of characters other than letters, digits, ".", "@", "_", "-", "~" and
        // "#". Example: "a b,c@d" becomes "abc@d".
        pat = Pattern.compile(INVAL_CHARS_REGXPR[0]);
        mat = pat.matcher(tmpStr);
        while   (mat.find()) {
            if   ( sb == null ) {
                sb = new StringBuffer(addr.length()+1);
            }
            found = true;
            mat.appendReplacement(sb, "");
        }
        if   (found) {
            mat.appendTail(sb);
            if   (retVal == null) {
                retVal = new String[2];
            }
            retVal[0] = sb.toString();
            // This message replaces the leading-character message when both repairs apply.
            retVal[1] = "Email addresses contained incorrect characters, such as spaces or commas.";
            tmpStr = retVal[0];
        }
        return retVal;
    }
}
