/*
 * Runs the backup and restore server process. main reads properties, builds the server, sets
 * DATAROOT and calls PrepareRunAsBGMServer, which registers a temporary "_booting" server and
 * reads the master name, run mode and version from the proxy. It then optionally sets a config
 * folder, installs a scheduler in master mode, parses the settings, starts the worker and finally
 * binds under the real name and blocks in EventLoop. Public request methods delegate to
 * BR_TServerImpl, which shares one TFactory and one BR_TWorker with the server; the factory holds
 * the settings and builds a new backup, cleanup or restore task for each request. When the event
 * loop ends or fails, main stops the scheduler and gives the worker 10 seconds to finish.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Main class of the backup/restore FCE.
 */
public class BR_TServer extends BGM_TServer {
    
    /**
     * Assigned only in main after the log4j setup, and shared by the static nested classes.
     */
    private static Logger sLogger;
    /**
     * Master server name from the proxy, or "?" when it could not be read; the slave listener uses
     * it as event source and as backup subfolder name.
     */
    private String iMaster;
    private TFactory iFac;
    private BR_TWorker iWorker;
    /**
     * Placeholder registered as name+"_booting" between PrepareRunAsBGMServer and RunAsBGMServer,
     * so a second instance refuses to start meanwhile.
     */
    private BGM_TServer iBootServer;
    private String iLHost;
    private BR_TServerImpl iServerImpl;
    /**
     * Server configuration read from the proxy; stays null when that call fails, in which case
     * neither master nor slave fail-safe mode applies.
     */
    private String iRunMode;
    /**
     * Created only in slave fail-safe mode.
     */
    private TMBUListener iMBUListener;
    
    /**
     * Constructs an BR_TServer with the default name of the FCE.
     * The name can be overridden (in the java command line) using property bgm.servername.
     * The pid of the  BR_TServer will be 999.
     */
    public BR_TServer() {
        this("BackupServer", new BG_TUInt32(999L));
    }
    
    /**
     * Constructs a BR_TServer with a name and a pid.
     */
    private BR_TServer(String iName, BG_TUInt32 iPID) {
        SetName(iName);
        SetPID(iPID);
        try {
            // The same host name goes to the factory, which passes it to every backup task.
            iLHost = BR_TUtl.getLocalHostName();
        }
        catch (Throwable tt) {
            iLHost = "localhost";
        }
        
        iFac = new TFactory();
            
        iFac.setHost(iLHost);
        iFac.setNamePrefixBU(System.getProperty("br.bu.folderprefix", "Backup__"));
        iFac.setNamePrefixRP(System.getProperty("br.rp.folderprefix", "FullBackup__"));
        // Integer.getInteger falls back to 14 both when br.retainlast is missing and when it is
        // not a number.
        iFac.setRetainLast(Integer.getInteger("br.retainlast", 14));
        
        iWorker = new BR_TWorker("AEBR-Worker");
        iWorker.setFactory(iFac);
        
        // Worker and server implementation share one factory, so settings parsed later reach tasks
        // submitted through either.
        iServerImpl = new BR_TServerImpl();
        iServerImpl.setWorker(iWorker);
        iServerImpl.setFac(iFac);
        
        SetHandler(iServerImpl);
    }
    
    private void setRunMode(String iRunMode) {
        this.iRunMode = iRunMode;
    }

    boolean isRunAsMaster() {
        // The comparison ignores case, and a null run mode yields false.
        return "RunAsMaster".equalsIgnoreCase(iRunMode);
    }

    boolean isRunAsSlaveFS() {
        return "RunAsSlaveFailSafe".equalsIgnoreCase(iRunMode);
    }

    public void setMaster(String iMaster) {
        this.iMaster = iMaster;
        // The worker keeps its own copy of the master name.
        iWorker.setMaster(iMaster);
    }

    void addSettingsListener(BR_ISettingsListener iSettingsListener) {
        iFac.addSettingsListener(iSettingsListener);
    }
    
    /**
     * Sets some version info in the factory of the backuper.
     */
    void setVersionInfo(Hashtable iVersionInfo) {
        iFac.setVersionInfo(iVersionInfo);
    }
    
    /**
     * @param iFolder The alternate location of the (normal) folder for writing backups.
     * E.g. /AE/AEBackup/
     */
    public void setBaseFolder(File iFolder) {
        iFac.setBaseFolder(iFolder);
    }
    
    public void setDATAROOT(File iDataRoot) {
        iFac.setDATAROOT(iDataRoot);
    }
    
    public void setRestoreHelper(BR_IRestoreHelper iHelper) {
        iFac.setRestoreHelper(iHelper);
    }
    
    private void setConfigFolder(File iFolder) {
        iFac.setConfigFolder(iFolder);
    }
    
    /**
     * Initializes the backup and restore server.
     */
    public void init() {
        // The worker must run before RunAsBGMServer enters the event loop; the slave listener is
        // only constructed here and is started in RunAsBGMServer.
        iWorker.Start();
        if (isRunAsSlaveFS()) {
            iMBUListener = new TMBUListener();
        }
    }

    public BGM_TServer Shutdown() {
        // Stops the worker without waiting before the superclass shutdown.
        Stop();
        return super.Shutdown();
    }
        
    public void Stop() {
    	Stop(0L);
    }

    private void Stop(long iMillis) {
        // iMillis is how long the worker is given to finish running tasks; main passes 10000.
        iWorker.Stop(iMillis);
    }

    /**
     * This is a first part of starting the backup and restore server as a TO DFS.
     * Tries to register the BGM_Server with TO DFS. 
     * In the properties of the FCE we expect to find aleady the locale and
     * so we do not need to add them. 
     */
    private void PrepareRunAsBGMServer() {
        
        iWorker.setServerName(GetName());
        String lMaster = "?";
        String lBooting = GetName() + "_booting";
        BGM_TProxy lProxy = null;
        try {
            lProxy = new BGM_TProxy(iLHost);
            
            // A server already running or booting under this name ends up in the catch below,
            // which logs it as fatal and exits the process with status 1.
            if (lProxy.IsRunning(GetName())) {
                throw new Exception(GetName()+":Server "+GetName()+" already running.");
            }
            if (lProxy.IsRunning(lBooting)) {
                throw new Exception(GetName()+":Server "+GetName()+" already booting.");
            }
    
            iBootServer = new BGM_TServer(lBooting, GetPID());
            
            String lRunMode = null, lVersion = null, lBuildNumber = null, lBuildDate = null;
            // Values are fetched in order, so a failure part way keeps the earlier ones; e.g. if
            // GetServerVersion fails, master and run mode are set but the version info stays
            // empty.
            try {
                lMaster      = lProxy.MasterServerName();
                lRunMode     = lProxy.GetServerConfiguration();
                lVersion     = lProxy.GetServerVersion();
                lBuildNumber = lProxy.GetBuildNumber();
                lBuildDate   = lProxy.GetBuildDate();
            }
            catch (Throwable tt) {
                // running in isolation i.s.o. against the BGMServer*
            }
            setMaster(lMaster);
            setRunMode(lRunMode);
            // Only non-null values are stored, since Hashtable rejects null values.
            Hashtable lVersionInfo = new Hashtable(4);
            if (lVersion != null) {
                lVersionInfo.put("BU-Version",      lVersion);
            }
            if (lBuildNumber != null) {
                lVersionInfo.put("BU-Build-Number",  lBuildNumber);
            }
            if (lBuildDate != null) {
                lVersionInfo.put("BU-Build-Date",    lBuildDate);
            }
            setVersionInfo(lVersionInfo);
            lProxy.CancelConnection();
            lProxy = null;
        }
        catch (Exception eExc) {
            sLogger.fatal(eExc);
            System.exit(1);
        }
        
        StringBuffer lText = new StringBuffer(80);
        lText.append(GetName());
        lText.append(" starting on ");
        lText.append(iLHost);
        lText.append(" (master:");
        lText.append(lMaster);
        lText.append(") ...");
        sLogger.info(lText.toString());
        // Loads the configuration under Servers/<name>/Properties for this host.
        BGM_TServer.IniConfigParameters("Servers/"+GetName()+"/Properties", iLHost);
    }
    
    public Hashtable ParseSettingsFile() throws Exception {
        return iFac.ParseSettingsFile();
    }
    
    /**
     * This is the second part of starting the backup and restore server as a TO DFS.
     * Destroys the temproray server and runs as the actual BGM_TServer. Comming here the temporary server
     * (for the registrar) shall be destryed. 
     */
    private void RunAsBGMServer() throws Exception {
        // Binds under the real name first and only then destroys the placeholder, so the name is
        // never free in between.
        Bind(GetName(), GetPID());
        if (iBootServer != null) {
            iBootServer.Destroy();
            iBootServer = null;
        }
        
        File lFolder = iFac.getBaseFolder();
        sLogger.info("Using as folder for writing backups:"+lFolder);
        try {
            // The UNC form is only logged; a conversion failure is a warning and does not stop
            // startup.
            BG_TURL lURL = BG_TURL.LocalToBG_TURL(lFolder.toString());
            sLogger.info("  currently mapped as UNC:"+lURL.LocalName(true));
        }
        catch (Throwable tt) {
            sLogger.warn("Problem converting as UNC for " + lFolder);
        }
       
        if (iMBUListener != null) {
            iMBUListener.Start();
        }
        
        sLogger.info("Ready to serve");
        // EventLoop blocks until the server stops serving; main then continues into its finally
        // block.
        SetTimeOut(-1);
        EventLoop();
    }
    
    public Hashtable MakeBackup() throws Exception {
        // The string selects the kind of backup: "B" plain, "BWR" with resources, "RP" restore
        // point.
        return (Hashtable) iServerImpl.DoMakeBackup(true, "B");
    }
    
    public Hashtable MakeBackupWithResources() throws Exception {
        return (Hashtable) iServerImpl.DoMakeBackup(true, "BWR");
    }
    
    public Hashtable MakeRestorePoint() throws Exception {
        return (Hashtable) iServerImpl.DoMakeBackup(true, "RP");
    }
    
    public Hashtable RestoreBackup(String iTriggers, File iFolder) throws Exception {
        return (Hashtable) iServerImpl.DoRestoreBackup(true, iTriggers, iFolder);
    }
    
    public Hashtable<String, Hashtable> PreflightDBRestore(File iBackupFolder) throws Exception {
        return (Hashtable) iServerImpl.DoPreflightDBRestore(iBackupFolder);
    }

    /**
     * AppSrvDB stands for all application databases and is moved out of the DB(...) list into its
     * own trigger. Example: "Main,AppSrvDB,Log" gives tokens Main and Log, joined as "Main-Log",
     * giving "DB(Main-Log),AppSrvDB"; "AppSrvDB" alone gives just "AppSrvDB". Without the alias
     * the list is kept verbatim, so "A-B" gives "DB(A-B)".
     */
    public Hashtable RestoreDatabases(File iFolder, String iDatabases) throws Exception {
        String lDatabases = iDatabases;
        // AppSrvDB is an alias for all application databases.
        boolean lWithAppSrv = (iDatabases.indexOf("AppSrvDB") >= 0);
        if (lWithAppSrv) {
            StringBuffer lBuf  = new StringBuffer (80);
            int          lCnt  = 0;
            // Both comma and hyphen separate names; rebuilt names are joined with hyphens.
            StringTokenizer lTk = new StringTokenizer(iDatabases, ",-");
            while (lTk.hasMoreTokens()) {
                String lTok = lTk.nextToken();
                if (lTok.length() > 0) {
                    if (!"AppSrvDB".equals(lTok)) { // skip the AppSrv alias
                        if (lCnt > 0) {
                            lBuf.append("-");
                        }
                        lBuf.append(lTok);
                        lCnt++;
                    }
                }
            }
            lDatabases = lBuf.toString();
        }
        String lTriggers = "";
        if (lDatabases.length() > 0) {
            lTriggers = "DB" + "(" + lDatabases + ")";
        }
        if (lWithAppSrv) {
            if (lTriggers.length() > 0) {
                lTriggers += ","; 
            }
            lTriggers += "AppSrvDB";
        }
        return (Hashtable) iServerImpl.DoRestoreBackup(true, lTriggers, iFolder);
    }
    
    public Hashtable<String, Hashtable> PreflightResources(File iBackupFolder) throws Exception {
        return (Hashtable) iServerImpl.DoPreflightResources(iBackupFolder);
    }
    
    public Hashtable RestoreResources(File iFolder, String iResources) throws Exception {
        // A null list restores all resources; otherwise hyphens become commas, e.g. "Fonts-Forms"
        // gives "Fonts,Forms".
        String iTriggers;
        if (iResources == null) {
            iTriggers = "RESOURCES";
        }
        else {
            iTriggers = iResources.replaceAll("-", ",");
        }

        return (Hashtable) iServerImpl.DoRestoreBackup(true, iTriggers, iFolder);
    }

    /**
     * Holds the backup configuration and builds a fresh task per request from the current fields,
     * so a settings change affects only tasks created afterwards.
     */
    private static class TFactory implements BR_IFactory {
        private Hashtable                   iVersionInfo;
        private String                      iHost;
        private String                      iNamePrefixBU;
        private String                      iNamePrefixRP;
        private File                        iBaseFolder;
        private File                        iConfigFolder;
        private File                        iDataRoot;
        private int                         iRetainLast;
        private BR_IRestoreHelper           iRestoreHelper;
        /**
         * Settings listeners such as the scheduler; add, remove and notify synchronize on the
         * factory.
         */
        private ArrayList<BR_ISettingsListener> iSettingsListeners;
        /**
         * One handler shared by all backup and restore tasks, so a driver load result is cached
         * across tasks.
         */
        private BR_IJDBCDriverHandler       iJDBCDriverHandler;
        
        TFactory() {
            iSettingsListeners = new ArrayList(5);
            iJDBCDriverHandler = new TJDBCDriverHandler();
        }
        
        /**
         * Sets some version info in the factory of the backuper.
         */
        void setVersionInfo(Hashtable iVersionInfo) {
            this.iVersionInfo = iVersionInfo;
        }
        
        void setHost(String iHost) {
            this.iHost = iHost;
        }
        
        void setConfigFolder(File iFolder) {
            iConfigFolder = iFolder;
        }

        void setDATAROOT(File iDataRoot) {
            this.iDataRoot = iDataRoot;
        }
        
        void setNamePrefixBU(String iNamePrefixBU) {
            this.iNamePrefixBU = iNamePrefixBU;
        }
        
        void setNamePrefixRP(String iNamePrefixRP) {
            this.iNamePrefixRP = iNamePrefixRP;
        }
        
        void setRetainLast(int iRetainLast) {
            this.iRetainLast = iRetainLast;
        }
        
        /**
         * @param iFolder The alternate location of the (normal) folder for writing backups.
         * E.g. /AE/AEBackup/
         */
        void setBaseFolder(File iFolder) {
            iBaseFolder = iFolder;
        }
        
        void setRestoreHelper(BR_IRestoreHelper iHelper) {
            iRestoreHelper = iHelper;
        }
        
        public Callable getBackuper(boolean iScheduled, boolean iIncludeResources, boolean iIncludeDBs) {
            BR_TBackuper lBackuper = null;
            lBackuper = CreateInst(BR_TBackuper.sBackup);
            lBackuper.setConfigFolder(iConfigFolder);
            lBackuper.setScheduled(iScheduled);
            lBackuper.setIncludeResources(iIncludeResources);
            lBackuper.setIncludeDatabases(iIncludeDBs);
            return lBackuper;
        }

        public Callable getCleaner() {
            BR_TBackuper lBackuper = null;
            lBackuper = CreateInst(BR_TBackuper.sClean);
            // The retain count is copied when the cleaner is created.
            lBackuper.setRetainLast(iRetainLast);
            return lBackuper;
        }
        
        private BR_TBackuper CreateInst(String iTaskName) {
            BR_TBackuper lBackuper;
            lBackuper = new BR_TBackuper(iTaskName, iHost);
            lBackuper.setDATAROOT(iDataRoot);
            // Resolves the base folder lazily, which needs DATAROOT when neither a folder nor
            // br.basefolder is given.
            lBackuper.setBaseFolder(getBaseFolder());
            lBackuper.setNamePrefixBU(iNamePrefixBU);
            lBackuper.setNamePrefixRP(iNamePrefixRP);
            lBackuper.setVersionInfo(iVersionInfo);
            lBackuper.setJDBCDriverHandler(iJDBCDriverHandler);
            return lBackuper;
        }
        
        public Callable getRestorer(String iTriggers, File iFolder) {
            BR_TRestorer lRestorer;
            lRestorer = new BR_TRestorer();
            lRestorer.setDATAROOT(iDataRoot);
            lRestorer.setConfigFolder(iConfigFolder);
            lRestorer.setTriggers(iTriggers);
            lRestorer.setFolder(iFolder);
            lRestorer.setRestoreHelper(iRestoreHelper);
            lRestorer.setJDBCDriverHandler(iJDBCDriverHandler);
            return lRestorer;
        }

        
        /**
         * Returns the base folder where to store the backups.
         * Retrieves the location of the base folder for writing backups as follows :
         * - if the base folder is already set then return it
         * - otherwise: from Javas property br.basefolder
         * - otherwise: default to "AEBackup" next to DATAROOT.
         * if found and not existing we create the folder.
         */
        private File getBaseFolder() {
            File iFolder = iBaseFolder;
            if (iFolder == null) {
                String lPropValue = System.getProperty("br.basefolder");
                if (lPropValue == null) {
                    // For example DATAROOT /data/root gives /data/AEBackup; the resolved folder is
                    // cached in iBaseFolder so the property is read only once.
                    File lDir = iDataRoot.getParentFile();
                    iFolder = new File(lDir, "AEBackup");
                }
                else {
                    iFolder = new File(lPropValue);
                }
                if (iFolder != null && !iFolder.exists()) {
                    iFolder.mkdirs();
                }
                iBaseFolder = iFolder;
            }
            return iFolder;
        }

        synchronized void addSettingsListener(BR_ISettingsListener iListener) {
            iSettingsListeners.add(iListener);
        }

        synchronized void removeSettingsListener(BR_ISettingsListener iListener) {
            iSettingsListeners.remove(iListener);
        }
        
        synchronized void notifySettingsListeners(Hashtable iChanges) {
            for (BR_ISettingsListener lListener : iSettingsListeners) {
                lListener.settingsChanged(iChanges);
            }
        }
        
        /**
         * @return a Hashtable with the settings of the backupper.
         * Collects the current settings from the listeners (e.g. the fetchers),add them to a hashtable.
         */
        public Hashtable getSettings() {
            // Listener values are added after the two base entries, so a listener returning the
            // same key overrides them, and later listeners override earlier ones.
            Hashtable rv = new Hashtable(4);
            rv.put("BackupDestination", getBaseFolder().toString());
            rv.put("BackupCleanup"    , ""+iRetainLast);
            
            Hashtable lWork;
            for (BR_ISettingsListener lListener : iSettingsListeners) {
                lWork = lListener.getCurrentSettings();
                if (lWork != null) {
                    rv.putAll(lWork);
                }
            }
            
            return rv;
        }

        /**
         * After the user has defined some settings and they are okee then store them.
         * @param iSettings contain the new settings.
         * @return true when the settings are saved.
         */
        public boolean putSettings(Hashtable iSettings) throws Exception {
            BR_TSettings lSettings = new BR_TSettings();
            lSettings.setDATAROOT(iDataRoot);
            // A successful save is parsed again so the base folder, retain count and listeners
            // pick up the new values.
            boolean lSaved = lSettings.SaveSettings(iSettings);
            if (lSaved) {
                ParseSettingsFile();
            }
            return lSaved;
        }

        /**
         * Parses the backup settings and saves the
         * backup location for writing backups and the number of backups to retain.
         * The value of the BackupDestination property becomes the base folder (created if missing),
         * the value of the BackupCleanup property the number of backups to retain.
         * @return a Hashtable with the parsed settings.
         */
        Hashtable ParseSettingsFile() throws Exception {
            BR_TSettings lSettings = new BR_TSettings();
            lSettings.setDATAROOT(iDataRoot);
            Hashtable rv = lSettings.ParseSettingsFile();
            String lSetting = (String) rv.get("BackupDestination");
            
            if (lSetting != null) {
                File lDest = new File(lSetting);
                if (!lDest.exists()) {
                    lDest.mkdirs();
                }
                setBaseFolder(lDest);
            }
            lSetting = (String) rv.get("BackupCleanup");
            if (lSetting != null) {
                try {
                    // A value like "abc" is only logged and the previous retain count is kept.
                    iRetainLast = Integer.valueOf(lSetting);
                }
                catch (Throwable tt) {
                    sLogger.error("Problem parsing BackupCleanup:" + lSetting, tt);
                }
            }
            // notify the listeners of the parsed settings.
            notifySettingsListeners(rv);
            return rv;
        }

        /**
         * Entries are keyed by listener class name, so two listeners of the same class leave only
         * the later one's info.
         */
        public Hashtable getDebugInfo() {
            Hashtable rv = new Hashtable(4);
            Hashtable lWork;
            for (BR_ISettingsListener lListener : iSettingsListeners) {
                lWork = lListener.getDebugInfo();
                if (lWork != null) {
                    rv.put(lListener.getClass().getName(), lWork);
                }
            }
            return rv;
        }
    }
    
    /**
     * Loads JDBC drivers on demand and remembers per product whether loading succeeded.
     */
    private static class TJDBCDriverHandler implements BR_IJDBCDriverHandler {
        private Hashtable iLoadedDrivers;
        private BG_TTree  iJDBCInfo;
        
        TJDBCDriverHandler() {
            iLoadedDrivers = new Hashtable(5);
        }
        
        public void setInfo(BG_TTree iJDBCInfo) {
            // A null argument keeps the previous info; otherwise the structure is imposed onto a
            // fresh tree.
            if (iJDBCInfo != null) {
                this.iJDBCInfo = new BG_TTree();
                BG_TTree.ImposeStructure(iJDBCInfo, this.iJDBCInfo);
            }
        }
        
        /**
         * The first call per product tries to load its driver from the jars and driver entries;
         * the result, FALSE on any failure such as a missing product entry, is cached so later
         * calls never retry. Without info nothing is cached and false is returned, and the
         * validation query is only used on that first attempt.
         */
        public boolean ensureLoaded(String iDBProduct, String iValidationQuery) {
            Boolean rv = (Boolean) iLoadedDrivers.get(iDBProduct);
            if ((rv == null) && (iJDBCInfo != null)) {
                rv = Boolean.FALSE;
                try {
                    BG_TTree    lSpec  = iJDBCInfo.GetChild(iDBProduct);
                    String      lJars  = (String)lSpec.GetDataOfChild("jars", '/');
                    String      lDriver= (String)lSpec.GetDataOfChild("driver", '/');
                    Class       lCls   = BR_TUtl.SetupJDBCDriver(lJars, lDriver);
                    if (lCls != null && BR_TUtl.RegisterJDBCDriver(lCls, iValidationQuery) != null) {
                        rv = Boolean.TRUE;
                    }
                }
                catch (Throwable tt) {
                    sLogger.error("Problem loading JDBC driver for "+iDBProduct, tt);
                }
                
                iLoadedDrivers.put(iDBProduct, rv);
            }
            return (rv!=null) ? (rv.booleanValue()):(false);
        }
    }
    
    /**
     * Non-static so it can reach the server's master name, factory and worker.
     */
    private class TMBUListener implements EB_IHandler {
        private EB_TListener iEBListener;
        
        TMBUListener() {
        }
        
        void Start() {
            try {
                // Subscribes to backup events of type BackupServer from the master; a failure is
                // only logged and the server keeps serving without mirroring.
                iEBListener = new EB_TListener(iMaster);
                iEBListener.SetHandler(this);
                Hashtable lFilter = new Hashtable(4);
                lFilter.put("Type",      "BackupServer");
                lFilter.put("Operation", "backup");
                iEBListener.AddFilter(lFilter);
                sLogger.info("Installed listener on master Backups of " + iMaster);
            }
            catch (Throwable tt) {
                sLogger.error("Problem installing listener on master Backups.", tt);
            }
        }
    
        public void HandleEvent(Hashtable iEvent) {
            // Only a State of "done" triggers a "TRFBU" task, given the master's folder URL and a
            // local target such as /data/AEBackup/M for master M.
            if ("done".equals(iEvent.get("State"))) {
                Object[] lParms = {iEvent.get("BU-FolderURL"), new File(iFac.getBaseFolder(), iMaster)};
                sLogger.info("Received Backup-done event of "+iEvent.get("Master"));
                iWorker.Submit(null, "TRFBU", lParms);
            }
        }
    }

    /**
     * The order matters: DATAROOT before PrepareRunAsBGMServer, which sets the run mode that the
     * scheduler and settings checks below rely on.
     */
    public static void main(String[] args) {
        PropertyCatcher.CatchProperties(args);
        
        String servername = System.getProperty("bgm.servername", "BackupServer");

        // Without a log4j configuration, log4j's basic console setup is used.
        if (System.getProperty("log4j.configuration") == null) {
            BasicConfigurator.configure();
        }
        BGM_TClient.SetClientIdentification(servername);
        sLogger = Logger.getLogger(BR_TServer.class);
        
        //  Instantiate the Properties
        Properties lProperties = new Properties();
        String LOCALE = System.getProperty("dev.dat.locale");
        // Either the given locale or a computed client root is put into the localization context.
        if (LOCALE != null) {
            lProperties.setProperty("dev.dat.locale", LOCALE);
        } else {
            lProperties.setProperty("bg.client.root", BG_TUtils.CalcRoot(null));
        }
        // Load properties into the application context
        Loc.SetContextProperties(lProperties);
        
        // Uses the real process id, unlike the default constructor's fixed 999.
        BR_TServer server = new BR_TServer(servername, new BG_TUInt32(BG_TUtils.ProcessID()));
        
        String datarootDirectory = System.getProperty("DATAROOT");
        // The DATAROOT system property must be set; it anchors settings and the default backup
        // folder.
        server.setDATAROOT(new File(datarootDirectory));
        
        server.PrepareRunAsBGMServer();

        // set an alternate location of dir configfolder
        String drive  = System.getenv(BG_TBuildInfo.GetProductTreeName());
        File cfgfolder = null;
        if (drive != null) {
            File datfolder = new File(drive, "dat");
            cfgfolder = new File(datfolder, "br");
        }
        if (cfgfolder != null && cfgfolder.exists()) {
            server.setConfigFolder(cfgfolder);
        }
        
        sLogger.info("Running in mode "+server.iRunMode);

        BR_TSheduler lSheduler = null;
        if (server.isRunAsMaster()) { // the scheduler runs only when the backup server is running as master
            lSheduler = new BR_TSheduler();
            lSheduler.setObserver(server.iWorker);
            // Registered before ParseSettingsFile so the scheduler receives the parsed settings.
            server.addSettingsListener(lSheduler);
        }
        
        try {
            if (server.isRunAsMaster()) { // look for the backup settings only when running as master
                server.ParseSettingsFile();
            }
            server.init();
            // Blocks in the event loop until the server stops.
            server.RunAsBGMServer();
        }
        catch (Throwable tt) {
            sLogger.error("A problem occured:", tt);
        }
        finally {
            if (lSheduler != null) {
                lSheduler.setSettings(null); // stop the schedule
            }
            server.Stop(10000L); // give running tasks 10 sec. to end.
        }
        sLogger.info(server.GetName() + " stopped.");
    }
}
