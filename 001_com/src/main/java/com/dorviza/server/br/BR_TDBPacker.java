/*
 * Backs up each database named by the plugin's resource descriptors into a "Databases" folder
 * under the plugin folder, and returns a hashtable that records what happened to each one. Backup
 * is the entry point: it reads the SupportedDBMS configuration into name and driver-fragment
 * pairs, loads the descriptors, then hands over to DoBackupDB. DoBackupDB puts each descriptor
 * through a chain of checks before any dump starts. Derby databases are saved by a BackupDB RPC,
 * falling back to a folder copy when no connection can be made. Other DBMSs are dumped through an
 * SQL connection and MSSQLTasks.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.serveradmin.server.MSSQLTasks;
import com.dorviza.server.serveradmin.server.SQLConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Backup plugin whose per-run state (database list and supported DBMS table) lives in instance
 * fields filled by Backup before DoBackupDB reads them.
 */
class BR_TDBPacker extends BR_IBackupPlugin

{
    private static Logger   sLogger = Logger.getLogger( BR_TDBPacker.class);

    /**
     * Descriptors of the databases to back up; assigned in Backup just before DoBackupDB walks it.
     */
    private ArrayList< BR_IBRPlugin.TDBDesc> iDatabases ;

    /**
     * Read once at class load from the system property br.remotedb, default 1. Any value above
     * zero allows dumps on remote hosts, so -Dbr.remotedb=0 makes DoBackupDB skip them.
     */
    private static boolean sRemoteDB ;
    static {
        sRemoteDB = (Integer.getInteger( "br.remotedb", 1).intValue() > 0) ;
    }
    /**
     * One configured DBMS: its name, and substrings that a JDBC URL must contain for its driver to
     * count as supported.
     */
    private static class TDBMS {
        String iNam ;
        ArrayList < String > iDrv = new ArrayList< String>( 4);
    }

    /**
     * Filled from configuration and never cleared here, so each Backup call on the same instance
     * appends the configured entries again.
     */
    private  ArrayList< TDBMS> iSupportedDBMSs = new ArrayList< TDBMS>( 5);

    public
    BR_TDBPacker()
    {
    }

    /**
     * Does nothing and returns null unless aExtra is true; otherwise the result is the table built
     * by DoBackupDB.
     */
    public Hashtable Backup( boolean aAtEnd, boolean aExtra) throws Exception
    {
        if (!aExtra) return null ;
        sLogger.info( getName() + " started") ;
        if (getConfig() != null) ExtractConfigInfo( getConfig()) ;

        // Must run before DoBackupDB, which iterates iDatabases without a null check.
        iDatabases = getResourceDatabases() ;
        Hashtable aRes = DoBackupDB() ;
        sLogger.info( getName() + " done.") ;
        return aRes ;
    }
    /**
     * Only element children named SupportedDBMS are used; text, comment and other elements are
     * skipped.
     */
    private void ExtractConfigInfo( Element aConf)
    {
        Element aChild ;
        for( Node aN = aConf.getFirstChild() ; aN != null ; aN = aN.getNextSibling()) {
            if (aN.getNodeType() != Node.ELEMENT_NODE) continue ;
            aChild = (Element) aN ;
            if (aChild.getNodeName().equals( "SupportedDBMS")) {
                ExtractSupportedDBMSs( aChild) ;
            }
        }
    }
    private void ExtractSupportedDBMSs( Element aConf)
    {
        Element aChild ;
        for( Node aN = aConf.getFirstChild() ; aN != null ; aN = aN.getNextSibling()) {
            if (aN.getNodeType() != Node.ELEMENT_NODE) continue ;
            aChild = (Element) aN ;
            if (aChild.getNodeName().equals( "dbms")) {
                ExtractDBMS( aChild) ;
            }
        }
    }
    /**
     * Builds one TDBMS from its "nam" child and the "drv" children of "drivers". Without a drivers
     * element the driver list stays empty, and only Derby-style null URLs can then pass
     * isSupportedDriver.
     */
    private void ExtractDBMS( Element aConf)
    {
        TDBMS aDBMS = new TDBMS() ;
        aDBMS.iNam = BR_TUtl.GetTextOfChild( aConf, "nam") ;
        Element aDrivers = BR_TUtl.GetChildEl( aConf, "drivers", true) ;
        Node aN = (aDrivers != null) ? aDrivers.getFirstChild() : null ;
        Element aChild ;
        for( ; aN != null ; aN = aN.getNextSibling()) {
            if (aN.getNodeType() != Node.ELEMENT_NODE) continue ;
            aChild = (Element) aN ;
            if (aChild.getNodeName().equals( "drv")) {
                aDBMS.iDrv.add( BR_TUtl.GetElText( aChild)) ;
            }
        }
        iSupportedDBMSs.add( aDBMS) ;
    }
    /**
     * Exact, case-sensitive name comparison, so a dbms value of "derby" does not match an entry
     * named "Derby".
     */
    private boolean isSupportedDBMS( String aDbms)
    {
        for( TDBMS aDbm : iSupportedDBMSs) {
            if (aDbm.iNam.equals( aDbms)) return true ;
        }
        return false ;
    }
    private boolean isSupportedDriver( String aDbms, String aJdbcUrl)
    {
        for( TDBMS aDbm : iSupportedDBMSs) {
            if (aDbm.iNam.equals( aDbms)) {
                if (aJdbcUrl == null) return true ;
                for( String aDrv : aDbm.iDrv) {
                    if (aJdbcUrl.indexOf( aDrv) >= 0) return true ;
                }
            }
        }
        return false ;
    }
    /**	Does the backup of the DB's
        <br> hashtable Databases of info about databases and success
        <br>  -db desc> (hashtable )
        <br>    Enabled false
        <br>    Error                   information about errror
        <br>    Info                    information, like 'information already backedup'
        <br>    Includes                 comma separated list of included ID's
        <br>    See             the ID of the database that is backuo-ed
        <br>    jdbc-url                calculated Url
        <br>    database                informations about database
        <br>    OnLine true             did an online backup
        <br>    OffLine true            did an offline backup
        <br>    CopiedFiles            nr of files Copied
        <br>    Exception               exception info
        <br>    Started                 when the backup started
        <br>    Stopped
        <br>    Backup              folder containing info
    **/
    private Hashtable DoBackupDB() throws Exception
    {
        // The result holds a single key, "Databases", mapping each descriptor's iDesc to its info
        // table, which is described above.
        Hashtable aRes = new Hashtable( 5) ;
        Hashtable aInfos = new Hashtable( 5) ;
        aRes.put( "Databases", aInfos) ;

        BG_TTree aT = FetchCFSTree() ;

        // Both subtrees feed BR_TUtl.CalcJDBCUrl, and aDbms also supplies the JDBC driver name for
        // the handler.
        BG_TTree aDbms = aT.GetChild( "Resources/DBMS", 47) ;
        BG_TTree aJDBCs = aT.GetChild( "Resources/Java/JDBCS", 47) ;

        // Disposed in the outer finally, so connections it manages are released even if the loop
        // throws.
        SQLConnectionManager aMngr = new SQLConnectionManager() ;

        MSSQLTasks aMgr = new MSSQLTasks() ;
        aMgr.addObserver( new BR_TUtl.TMSSQLTasksObserver( sLogger)) ;

        // Created up front; folders left empty by skipped or failed descriptors are removed at the
        // end.
        File aDbDir = new File( getFolder(), "Databases") ;
        if (!aDbDir.exists()) aDbDir.mkdirs() ;

        String	    aDb ;
        BG_TTree     aCfg ;
        Hashtable   aDInfo ;        // with following fields
        String aDbMS = null ;
        BG_TURL iPrefix = null ;
        // Maps the lowercased "host-database" key to the iDesc that backed it up, so one physical
        // database is dumped only once.
        Hashtable   aSeen = new Hashtable( 8) ;
        try {
            // Label lets the Derby catch and offline checks skip to the next descriptor from
            // inside nested try blocks.
            foroutofdatabases:
            for( BR_IBRPlugin.TDBDesc aD : iDatabases) {
                // Registered before any check, so every descriptor gets an entry even when it is
                // disabled or skipped.
                aDInfo = new Hashtable( 5) ;
                aInfos.put( aD.iDesc, aDInfo) ;
                if (!aD.iEnabled) {
                    aDInfo.put( "Enabled", Boolean.FALSE) ;
                    continue ;
                }
                // aD.iKey is a path in the config tree whose data is in turn the path of the
                // database's own settings.
                if ((aDb = (String) aT.GetDataOfChild( aD.iKey, 47)) == null || aDb.length() <= 0) {
                    String aW = "no database configured" ;
                    sLogger.warn( "Skipping " + aD.iKey + " : " + aW) ;
                    aDInfo.put( "Error", aW) ;
                    continue ;
                }
                if ((aCfg = aT.GetChild( aDb, 47)) == null) {
                    String aW = "database info not found" ;
                    sLogger.warn( "Skipping " + aD.iKey + " : " + aW) ;
                    aDInfo.put( "Error", aW) ;
                    continue ;
                }
                // copy of the database info without the password
                BG_TTree aCfgCopy = new BG_TTree() ;
                BG_TTree.ImposeStructure( aCfg, aCfgCopy) ;
                aCfgCopy.Remove( "password") ;
                aDInfo.put( "database", aCfgCopy) ;

                String aJDBC = null ;
                aDbMS = (String) aCfg.GetDataOfChild( "dbms", 47) ;
                if (!isSupportedDBMS( aDbMS)) {
                    String aW = "DBMS <" + aDbMS + "> not supported" ;
                    sLogger.warn( "Skipping " + aD.iDesc + " : " + aW) ;
                    aDInfo.put( "Error", aW) ;
                    continue ;
                }

                String aHost = (String) aCfg.GetDataOfChild( "host", 47) ;
                String aDbName = (String) aCfg.GetDataOfChild( "database", 47) ;

                Connection aConn = null ;
                try {
                    if ("Derby".equalsIgnoreCase( aDbMS)) {
                        aJDBC = null ;

                    } else {
                        if ((aJDBC = BR_TUtl.CalcJDBCUrl( aCfg, aDbms, aJDBCs)) == null) {
                            String aW = "Problem with jdbc url)" ;
                            sLogger.warn( "Skipping Database for " + aD.iDesc + " : " + aW) ;
                            aDInfo.put( "Error", aW) ;
                            continue ;
                        }
                        aDInfo.put( "jdbc-url", aJDBC) ;
                    }
                    if (!isSupportedDriver( aDbMS, aJDBC)) {
                        String aW = "Driver not supported:<" + aJDBC + ">)" ;
                        sLogger.warn( "Skipping Database for " + aD.iDesc + " : " + aW) ;
                        aDInfo.put( "Error", aW) ;
                        continue ;
                    }
                    // Key example: host "DBHost" and database "Sales" give "dbhost-sales". It is
                    // recorded only after success, so a failed database can still be tried again
                    // by a later descriptor.
                    String aS = (aHost + "-" + aDbName).toLowerCase() ;
                    if (aSeen.containsKey( aS)) {
                        String aW = "Database " + aS + " already backup-ed" ;
                        sLogger.info( "Skipping Database for " + aD.iDesc + " : " + aW) ;
                        aDInfo.put( "Info", aW) ;
                        // The earlier descriptor's Includes grows, so "A" becomes "A,B" when
                        // descriptor B points at the same database.
                        String aId = (String) aSeen.get( aS) ;
                        aDInfo.put( "See", aId) ;
                        Hashtable aInDBInfo = (Hashtable) aInfos.get( aId) ;
                        String aIncl = (String) aInDBInfo.get( "Includes") ;
                        aInDBInfo.put( "Includes", aIncl + "," + aD.iDesc) ;
                        continue ;
                    }
                    sLogger.info( "Starting backup for Database for " + aD.iDesc) ;
                    File aDRoot = new File( aDbDir, aD.iDesc) ;

                    if ("Derby".equalsIgnoreCase( aDbMS)) {
                        boolean aOffLine = true ;
                        BGM_TClient aClient = null ;
                        // Takes the segment after "Servers/" as the server name, so key
                        // "Servers/Main/db/x" gives "Main". A key without that prefix leaves
                        // aServer null.
                        Pattern aPat = Pattern.compile( "Servers/([^/].*?)/.*") ;

                        String aServer ;
                        Matcher aM = aPat.matcher( aD.iKey) ;
                        if (aM.matches()) aServer = aM.group( 1) ;
                        else aServer = null ;

                        if (!aDRoot.exists()) aDRoot.mkdirs() ;
                        // first try to backup via shrmware
                        boolean aOnLine = false ;
                        // aOnLine is set only once CreateConnection returns. A throw before that
                        // falls through to the offline copy, while a throw during the RPC records
                        // an error and skips the descriptor.
                        try {
                            aClient = CreateConnection( getLocalHostName(), aServer) ;
                            aOnLine = true ;
                            Hashtable aIn = new Hashtable( 4) ;
                            aIn.put( "M", "BackupDB") ;
                            aIn.put( "P1", aDRoot.toString()) ;

                            aDInfo.put( "Started", BR_TBackupLog.Now()) ;

                            aClient.RPC( aIn) ;

                            aDInfo.put( "OnLine", Boolean.TRUE) ;

                            // Cleared only after the RPC returns, so the offline copy runs exactly
                            // when no connection was made.
                            aOffLine = false ;

                        } catch( Throwable aTh) {
                            if (aOnLine) {
                                String aW = aServer + ":BackupDB failed:" + aTh.getMessage() ;
                                sLogger.error( "Problem making a backup of " + aD.iDesc + " : " + aW) ;
                                aDInfo.put( "Error", aW) ;
                                continue foroutofdatabases ;
                            }
                            sLogger.info( "Trying offline for " + aD.iDesc + ", could not connect to " + aServer + " on " + getLocalHostName()) ;
                            if (sLogger.isDebugEnabled())
                                sLogger.debug( "", aTh) ;

                        } finally {
                            // Runs on both outcomes, so the client connection never outlives this
                            // attempt.
                            if (aClient != null)
                                aClient.CancelConnection() ;
                            aClient = null ;
                        }
                        // if needed, copy the database folder by hand
                        if (aOffLine) {
                            // For Derby the host field is used as the parent folder and the
                            // database name as the folder to copy.
                            File aDb0 = new File( aHost, aDbName) ;
                            if (!aDb0.exists()) {
                                String aW = "Folder for (Derby) datatbase not found :<" + aDb0 + ">)" ;
                                sLogger.error( "Skipping Database for " + aD.iDesc + " : " + aW) ;
                                aDInfo.put( "Error", aW) ;
                                continue foroutofdatabases ;
                            }
                            aDInfo.put( "Started", BR_TBackupLog.Now()) ;
                            File aTo = new File( aDRoot, aDbName) ;
                            if (!aTo.exists()) aTo.mkdirs() ;
                            // Copies the folder and returns the file count stored as CopiedFiles.
                            // The observer logs the copier's notifications.
                            int aCnt = BR_TUtl.CopyFolder( aDb0, aTo, true, new TCopyObserver()) ;

                            aDInfo.put( "OffLine", Boolean.TRUE) ;
                            aDInfo.put( "CopiedFiles", new Integer( aCnt)) ;
                        }

                    } else {
                        boolean aRemHost = isRemoteHost( aHost) ;
                        // Remote dumps are refused only when br.remotedb disabled them; local
                        // hosts always proceed.
                        if (!sRemoteDB && aRemHost) {
                            String aW = "Backup of Database on Remote Host is not done:<" + aHost + ">)" ;
                            sLogger.warn( "Skipping Database for " + aD.iDesc + " : " + aW) ;
                            aDInfo.put( "Error", aW) ;
                            continue ;
                        }
                        File aFInHost = aDRoot ;
                        if (aRemHost) {
                            // The prefix is built once from aDbDir and reused for later remote
                            // databases in the same run.
                            if (iPrefix == null) iPrefix = BG_TURL.LocalToBG_TURL( aDbDir.toString()) ;
                            BG_TURL aU = new BG_TURL( iPrefix, aD.iDesc) ;
                            String aM = aU.LocalName( true) ;
                            aFInHost = new File( aM) ;
                        }
                        BR_IJDBCDriverHandler aJdbcHandler = getJDBCDriverHandler() ;
                        // Driver loading problems are only logged; the dump is still attempted and
                        // any failure lands in the outer catch.
                        if (aJdbcHandler != null) {
                            try {
                                String aDriver = (String) aDbms.GetChild( aDbMS).GetDataOfChild( "JDBC", 47) ;
                                if (!aJdbcHandler.ensureLoaded( aDriver, aJDBC))
                                    sLogger.error( "Problem loading jdbc-driver for " + aDriver) ;
                            } catch( Throwable aTh) {
                                sLogger.warn( "", aTh) ;
                            }
                        } else {
                            sLogger.warn( "Possible problem: no JDBC Driver Handler installed.") ;
                        }
                        // negotiate with remote host
                        sLogger.info( "Contacting " + aHost + " for database dump on " + aFInHost) ;

                        aDInfo.put( "Started", BR_TBackupLog.Now()) ;
                        // The connection is closed in the finally below, whether or not
                        // backupDatabase throws.
                        aConn = aMngr.getConnection( aJDBC) ;
                        aMgr.backupDatabase( aConn, aDbName, aFInHost) ;
                    }

                    // Reached only on success; Includes starts as this descriptor alone and may
                    // grow when later duplicates are found.
                    aDInfo.put( "Stopped", BR_TBackupLog.Now()) ;
                    aDInfo.put( "Backup", aDRoot.toString()) ;
                    aDInfo.put( "Includes", aD.iDesc) ;

                    sLogger.info( "Backup " + aD.iDesc + " done:" + aDRoot) ;
                    aSeen.put( aS, aD.iDesc) ;

                } catch( Throwable aThrow) {
                    aDInfo.put( "Exception", BG_EException.ThrowExc( aThrow)) ;
                    // Appending "" turns a null message into the text "null", so Error is never a
                    // null value.
                    aDInfo.put( "Error", aThrow.getMessage() + "") ;
                    sLogger.error( "Problem making Backup for Database for " + aD.iDesc, aThrow) ;

                } finally {
                    // Close errors are swallowed so they cannot replace the outcome already
                    // recorded for this database.
                    if (aConn != null) {
                        try {
                            aConn.close() ;
                        } catch( Throwable mAll) {}
                        aConn = null ;
                    }
                }
            }

        } finally {
            // Runs even if the loop throws, removing folders left empty by skipped or failed
            // descriptors, and aDbDir too when nothing was written.
            DeleteEmptyDirs( aDbDir) ;
            if (aMngr != null) aMngr.dispose() ;
        }
        return aRes ;
    }

    /**
     * Makes a single connection attempt, with a 4000 interval setting, and returns a connected
     * client. Any exception from Reconnect propagates, which the Derby branch takes as "cannot
     * connect, copy offline".
     */
    private BGM_TClient CreateConnection( String aHost, String aDb) throws Exception
    {
        BGM_TClient aClient = new BGM_TClient() ;

        aClient.SetConnectAttempts( 1) ;
        aClient.SetConnectInterval( 4000) ;
        aClient.SetConnectionAddress( aHost, aDb, 0, 2) ;

        aClient.Reconnect() ;
        return aClient ;
    }

    /**
     * Logs every notification argument from the folder copy at error level.
     */
    private static class TCopyObserver implements Observer
    {
        TCopyObserver()
        {
        }

        public void update( Observable aObs, Object aArg)
        {
            sLogger.error( aArg) ;
        }
    }

    // removes the folders left empty; delete only succeeds on empty folders
    private static void DeleteEmptyDirs( File aDir)
    {
        try {
            // Depth-first: children are visited before the parent's delete, so a chain of empty
            // folders is removed in one call. Plain files are never deleted, and any exception is
            // ignored.
            if (aDir.isDirectory()) {
                File[] aFiles = aDir.listFiles() ;
                if (aFiles != null) {
                    for( int td0 = 0 ; td0 < aFiles.length ; td0++) {
                        DeleteEmptyDirs( aFiles[td0]) ;
                    }
                }
                aDir.delete() ;
            }
        } catch( Throwable mAll) {}
    }
}
