/*
 * Produces a full-backup dump of the application server's database and describes it in a result
 * Hashtable for the backup log. Backup loads the 'AppSrv' config resource into the configurator,
 * resolves the app server host from the CFS tree and hands it to DoBackupDB. DoBackupDB asks the
 * configurator for the dump file, the DBMS type and the connection data, then runs
 * MSSQLTasks.backupDatabase over a pooled JDBC connection. Failures during the dump step are
 * recorded in the Hashtable rather than thrown, and the connection and pool are released
 * afterwards.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.serveradmin.server.MSSQLTasks;
import com.dorviza.server.serveradmin.server.SQLConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Plugin for the backup process of the AppSrvDB.
 * 
 */
class BR_TAppSrvDBPacker extends BR_IBackupPlugin
{
    private static Logger sLogger = Logger
            .getLogger(BR_TAppSrvDBPacker.class);

    /**
     * Built once per plugin instance with the local host name; Backup refills it from the 'AppSrv'
     * config on each call, and DoBackupDB reads that state.
     */
    private BR_TAppSrvConfigurator iConfigurator =
            new BR_TAppSrvConfigurator(getLocalHostName());

    public BR_TAppSrvDBPacker()
    {
    }

    public Hashtable Backup(boolean aDemoMode,
                            boolean aFullBackup) throws Exception
    {
        Hashtable vRet;

        // Incremental runs return null, so only full backups produce an entry.
        if (!aFullBackup)
            vRet = null;
        else
        {
            vRet = null;
            // Loads the configurator with the 'AppSrv' resource ahead of the host lookup and every
            // later configurator query in DoBackupDB.
            iConfigurator.ExtractConfigInfo(getConfigResources()
                    .get("AppSrv"));

            String vAppSrvHost = iConfigurator
                    .getAppServerHost(FetchCFSTree());
            // A null host means no app server is configured, and the result stays null.
            if (vAppSrvHost != null)
            {
                sLogger.info(getName() + " started for AppServer on "
                        + vAppSrvHost);
                vRet = DoBackupDB(vAppSrvHost);
                sLogger.info(getName() + " done.");
            }
        }
        return vRet;
    }

    private Hashtable DoBackupDB(String aAppSrvHost) throws Exception
    {
        // Keys written here are AppSrvHost, Report, Started, Stopped and Databases, plus Exception
        // and Error on failure; calcCandidateDBDump and ParseAppSrvInfo also receive this table.
        Hashtable vRet = new Hashtable(5);
        vRet.put("AppSrvHost", aAppSrvHost);
        Connection vConn = null;
        SQLConnectionManager vDBPool = null;

        File vDBDump =
                iConfigurator.calcCandidateDBDump(getFolder(), vRet);
        // Without a candidate dump file the result holds only what was added so far, such as
        // AppSrvHost.
        if (vDBDump == null)
            return vRet;

        try
        {
            Hashtable vProps =
                    iConfigurator.ParseAppSrvInfo(aAppSrvHost, vRet);
            if (vProps == null)
                return vRet;

            String vDBMS = iConfigurator.getDBMSType(vProps);
            // A DBMS that does not apply turns the result into null, so the caller sees the same
            // as when no app server exists; the finally block still runs.
            if (iConfigurator.isDBMSNotApplicable(vDBMS))
            {
                sLogger.info("No AppServer-DB involved");
                vRet = null;
            }
            else if (iConfigurator.isDBMSNotSupported(vDBMS))
                // all other DMS are not handled (yet)
            {
                String vMsg = "DBMS " + vDBMS + " is not supported.";
                vRet.put("Report", vMsg);
                sLogger.info(vMsg);
            }
            else
            // must be: iConfigurator.isDBMSSupported(tDBMS)
            {
                /*
                 * Now we can do the dump.
                 */

                String vDBHost = iConfigurator.getDBHost(vProps);
                boolean tIsRemote = isRemoteHost(vDBHost);
                File vFinalDest = vDBDump;
                // For a remote DB host the local dump path is rewritten by
                // BG_TURL.LocalName(true), and the rewritten path is what the DB server is told to
                // write to.
                if (tIsRemote)
                {
                    String vServerSpec = BG_TURL.LocalToBG_TURL(
                        vDBDump.toString()).LocalName(true);
                    vFinalDest = new File(vServerSpec);
                }

                String vDBInstance =
                        iConfigurator.getDBInstance(vProps);

                String vInstanceMsg =
                        (vDBInstance != null) ? " (instance "
                                + vDBInstance + ")" : "";

                // Nested layout: result.Databases.AppSrvDB holds database (the tree from
                // DBSpec2Tree), Backup (the dump path) and jdbc-url, matching the layout
                // DoPreFlight builds on the restore side.
                Hashtable vPacks = new Hashtable(4);
                vRet.put("Databases", vPacks);

                Hashtable vDat = new Hashtable(4);
                vPacks.put("AppSrvDB", vDat);

                vDat.put("database",
                    iConfigurator
                            .DBSpec2Tree(vProps));

                String vJdbcurl =
                        iConfigurator.ConstructJDBCUrl(vProps);
                sLogger
                        .info("Contacting DB-Server"
                                + vInstanceMsg
                                + " on "
                                + vDBHost
                                + " for database dump on "
                                + vFinalDest);
                sLogger.info("   jdbcurl:" + vJdbcurl);

                // dump out
                MSSQLTasks vHandler = new MSSQLTasks();
                vHandler.addObserver(new BR_TUtl.TMSSQLTasksObserver(
                    sLogger));

                // Uses BR_TBRLog's date format through the inherited Now, so getADate can parse it
                // back; it is taken before connecting, so connection time counts toward the run.
                vRet.put("Started", BR_TBackupLog.Now());
                if (vDBPool == null)
                    vDBPool = new com.dorviza.server.serveradmin.server.SQLConnectionManager();
                vConn = vDBPool.getConnection(vJdbcurl);
                vHandler.backupDatabase(vConn, iConfigurator
                        .getDBName(vProps), vFinalDest);
                
                vRet.put("Stopped", BR_TBackupLog.Now());
                vRet.put("Report", "Dumped AppServer-DB in "
                        + vFinalDest);
                vDat
                        .put("Backup", vFinalDest
                                .toString());
                vDat.put("jdbc-url", vJdbcurl);
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, Errors included, becomes Exception and Error entries, and the partly
            // filled result is still returned so the log shows how far the run got.
            vRet.put("Exception", BG_EException.ThrowExc(t));
            vRet.put("Error", ""
                    + t.getMessage());
            sLogger.error("Problem making Backup of AppSrv Database ",
                t);
        }
        finally
        {
            // Close failures are ignored so they cannot replace the recorded result; the pool is
            // disposed only after its connection is closed.
            if (vConn != null)
            {
                try
                {
                    vConn.close();
                }
                catch (Throwable t2)
                {
                }
            }
            if (vDBPool != null)
                vDBPool.dispose();
        }

        return vRet;
    }

}
