/*
 * Starts, stops, reads the status of, and reads or changes the configuration of a named service on
 * an optional host through native methods. Every public method calls ServerAdminNative.load()
 * first and then passes the stored host and name to its native counterpart. ServiceConfig carries
 * a configuration both ways; its password has no public getter and is left out of toString. A
 * service the native side cannot find surfaces as ServiceDoesNotExistException.
 */
package com.dorviza.server.serveradmin.server;

import java.io.File;
import java.util.Observable;

public class Service extends Observable {
    private final String iName;
    private final String iHost;
    
    /**
     * Ordinal plus one equals the code noted beside each constant, and getStatus relies on that
     * order, so constants must not be reordered.
     */
    public enum ServiceStatus {
        STOPPED, // SERVICE_STOPPED 0x00000001
        START_PENDING, // SERVICE_START_PENDING 0x00000002
        STOP_PENDING, // SERVICE_STOP_PENDING 0x00000003
        RUNNING, // SERVICE_RUNNING 0x00000004
        CONTINUE_PENDING, // SERVICE_CONTINUE_PENDING 0x00000005
        PAUSE_PENDING, // SERVICE_PAUSE_PENDING 0x00000006
        PAUSED // SERVICE_PAUSED 0x00000007
    }
    
    public static class ServiceConfig {
        /**
         * Unlike ServiceStatus, these constants are not in the order of the codes noted beside
         * them, so ordinal() does not give those codes.
         */
        public enum StartType {
            SERVICE_AUTO_START, // SERVICE_AUTO_START 0x00000002
            SERVICE_BOOT_START, // SERVICE_BOOT_START 0x00000000
            SERVICE_DEMAND_START, // SERVICE_DEMAND_START 0x00000003
            SERVICE_DISABLED, // SERVICE_DISABLED 0x00000004
            SERVICE_SYSTEM_START // SERVICE_SYSTEM_START 0x00000001
        }
        
        private final StartType iStartType;
        private final String iDisplayName;
        private final String iBinaryPath;
        private final String iServiceStartName;
        private final String iPassword; // never reveal password, only set

        /**
         * Private, so Java callers build configs only through the five-argument constructor.
         */
        private ServiceConfig(StartType aStartType, String aDisplayName, String aBinaryPath, String aServiceStartName) {
            iStartType = aStartType;
            iDisplayName = aDisplayName;
            iBinaryPath = aBinaryPath;
            iServiceStartName = aServiceStartName;
            iPassword = null; // Password cannot be retrieved
        }
        
        public ServiceConfig(StartType aStartType, String aDisplayName, String aBinaryPath, String aServiceStartName, String aPassword) {
            iStartType = aStartType;
            iDisplayName = aDisplayName;
            iBinaryPath = aBinaryPath;
            iServiceStartName = aServiceStartName;
            iPassword = aPassword;
        }
        
        /* Mapped natively */
        public String getDisplayName() { return iDisplayName; }
        public String getBinaryPath() { return iBinaryPath; }
        /**
         * The executable of the binary path. A quoted path may contain spaces: "\"C:\\a b\\w.exe\" -x"
         * gives C:\a b\w.exe. Otherwise the first whitespace-separated token with its quotes removed
         * is used.
         */
        public File getBinaryFile() {
            // The search for a closing quote starts at index 1 so the opening quote at index 0 is
            // not matched; a quoted but unclosed path falls through to the split below.
            int closingQuoteIdx = iBinaryPath.indexOf('"', 1);
            if (iBinaryPath.startsWith("\"") && closingQuoteIdx > 0) {
                // quoted executable path may contain spaces
                return new File(iBinaryPath.substring(1, closingQuoteIdx));
            }
            // Unquoted case: C:\svc\w.exe -x gives C:\svc\w.exe; an unclosed "C:\a b gives C:\a,
            // and an empty path gives a File with an empty name.
            return new File(iBinaryPath.split("\\s")[0].replaceAll("\"", ""));
        }
        public String getServiceStartName() { return iServiceStartName; }
        public StartType getStartType() { return iStartType; }
        private String getPassword() { return iPassword; }
        
		/**
		 * Leaves out the password.
		 */
		@Override
		public String toString() {
			return "ServiceConfig [iStartType=" + iStartType + ", iDisplayName=" + iDisplayName + ", iBinaryPath=" + iBinaryPath
					+ ", iServiceStartName=" + iServiceStartName + "]";
		}
        
        
    }
    
    public static class ServiceDoesNotExistException extends Exception {
        public ServiceDoesNotExistException(String aName) {
            super(aName);
        }
    }
    
    /**
     * Native counterparts of the public methods below; aHost is passed as stored, null when the
     * one-argument constructor was used.
     */
    private native void startService(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;
    private native void stopService(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;
    private native int getServiceStatus(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;
    private native ServiceConfig getServiceConfig(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;
    private native void changeServiceConfig(String aHost, String aName, ServiceConfig aConfig) throws ServiceDoesNotExistException, RuntimeException;
    
    public Service(String aName) {
        this(null, aName);
    }
    
    public Service(String aHost, String aName) {
        iHost = aHost;
        iName = aName;
    }
    
    public String getName() {
        return iName;
    }
    
    public String getHost() {
        return iHost;
    }
    
    public void start() throws ServiceDoesNotExistException, RuntimeException {
       ServerAdminNative.load();
       startService(getHost(), getName());  
    }
    public void stop() throws ServiceDoesNotExistException, RuntimeException {
        ServerAdminNative.load();
        stopService(getHost(), getName());
    }
    public ServiceStatus getStatus() throws ServiceDoesNotExistException, RuntimeException {
        ServerAdminNative.load();
        int status = getServiceStatus(getHost(), getName());
        // Maps the native code to a constant by position: 4 gives index 3, RUNNING; a code outside
        // 1 to 7 makes the array lookup throw ArrayIndexOutOfBoundsException.
        return ServiceStatus.values()[status - 1];
    }
    public ServiceConfig getConfiguration() throws ServiceDoesNotExistException, RuntimeException {
        ServerAdminNative.load();
        return getServiceConfig(getHost(), getName());
    }
    public void changeConfiguration(ServiceConfig aConfig) throws ServiceDoesNotExistException, RuntimeException {
        ServerAdminNative.load();
        // The whole aConfig object, password field included, goes to the native method.
        changeServiceConfig(getHost(), getName(), aConfig);
    }
    
}
