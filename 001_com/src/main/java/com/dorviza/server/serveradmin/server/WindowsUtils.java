/*
 * Calls native code to check a user's logon credentials and administrator membership and to read
 * registry subkeys and string values. Each public method calls ServerAdminNative.load() before its
 * native call, outside any try block, so nothing load() throws is turned into false. The logon and
 * administrator checks log any Exception from native code and return false, while the two registry
 * readers let exceptions reach the caller. HKEY supplies the integer code passed natively for each
 * root key.
 */
package com.dorviza.server.serveradmin.server;

import org.apache.log4j.Logger;

public class WindowsUtils {
    private static Logger sLogger = Logger.getLogger(WindowsUtils.class);
    
    public enum HKEY {
        HKEY_CLASSES_ROOT(0x80000000),
        HKEY_CURRENT_USER(0x80000001),
        HKEY_LOCAL_MACHINE(0x80000002),
        HKEY_USERS(0x80000003),
        HKEY_PERFORMANCE_DATA(0x80000004),
        HKEY_PERFORMANCE_TEXT(0x80000050),
        HKEY_PERFORMANCE_NLSTEXT(0x80000060),
        HKEY_CURRENT_CONFIG(0x80000005),
        HKEY_DYN_DATA(0x80000006);
        
        private final int iCode;
        
        private HKEY(int aCode) {
            iCode = aCode;
        }
        
        /**
         * Private, yet callable from the enclosing class's registry methods because nested and
         * outer classes share private access.
         */
        private int getCode() {
            return iCode;
        }
        
    }
   
    private static native void logonUser(String aUserName, String aDomain, String aPassword) throws RuntimeException;
    private static native boolean isLocalAdmin(String aUserName) throws RuntimeException;
    private static native boolean isBGAdmin(String aUserName) throws RuntimeException;
    
    private static native String[] getRegistryKeys(int aHKey, String aSubKeyName) throws RuntimeException;
    private static native String getRegistryStringValue(int aHKey, String aSubKeyName, String aValueName) throws RuntimeException;
    
    
    /**
     * Returns true only when logonUser returns without throwing; on failure only the exception
     * message is logged, at info level.
     */
    public static boolean logon(String aUserName, String aDomain, String aPassword) {
        boolean result = true;
        ServerAdminNative.load();
        try {
            logonUser(aUserName, aDomain, aPassword);
        } catch (Exception e) {        
            sLogger.info(e.getMessage());
            result = false;
        }   
        return result;
    }
    
    /**
     * false means either not an administrator or the check failed; only the error log tells the
     * two apart.
     */
    public static boolean isLocalAdministrator(String aUserName) {
       boolean result = false;
       ServerAdminNative.load();
        try {
            result = isLocalAdmin(aUserName);            
        } catch (Exception e) {        
            sLogger.error("Failed to check if user " + aUserName + " is local Administrator", e);  
        }        
        return result;
    }
    
    /**
     * Same contract as isLocalAdministrator: a failed check and a negative answer both give false.
     */
    public static boolean isBGAdministrator(String aUserName) {
        boolean result = false;
        ServerAdminNative.load();
         try {
             result = isBGAdmin(aUserName);            
         } catch (Exception e) {        
             sLogger.error("Failed to check if user " + aUserName + " is BGAdministrator", e);  
         }        
         return result;
     }
    
    /**
     * Catches nothing, unlike the checks above: a RuntimeException from native code propagates,
     * and a null aHKey throws NullPointerException at getCode.
     */
    public static String[] getRegistryKeys(HKEY aHKey, String aRegisTryPath) {
       ServerAdminNative.load();
       
       return getRegistryKeys(aHKey.getCode(), aRegisTryPath);      
    }
    
    /**
     * Same error behaviour as getRegistryKeys.
     */
    public static String getRegistryStringValue(HKEY aHKey, String aRegisTryPath, String aValueName) {
        ServerAdminNative.load();
        
        return getRegistryStringValue(aHKey.getCode(), aRegisTryPath, aValueName);     
     }
}
