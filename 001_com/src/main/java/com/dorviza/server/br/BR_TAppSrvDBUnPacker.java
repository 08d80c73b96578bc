/*
 * Restores the application server's database from a backup folder, or in preflight mode only
 * reports what would be restored. Restore loads the 'AppSrv' config, locates the dump file and app
 * server host, parses the server's DB properties and checks the DBMS type before touching any
 * database. It then tries up to three connections in turn: the configured JDBC URL, the sa account
 * with MSSQLTasks' default password, and a connection from the injected restore helper. It stops
 * at the first attempt that lets MSSQLTasks.restoreOrCreateDatabase finish, and writes the outcome
 * into a result Hashtable.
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
 * Plugin for the restore process of the AppSrvDB.
 * 
 */
class BR_TAppSrvDBUnPacker extends BR_IRestorePlugin
{
    private static Logger sLogger = Logger
            .getLogger(BR_TAppSrvDBUnPacker.class);

    private BR_TAppSrvConfigurator iConfigurator =
            new BR_TAppSrvConfigurator(getLocalHostName());

    public BR_TAppSrvDBUnPacker()
    {
    }

    public Hashtable Restore(File aBckupDir) throws Exception
    {
        // A null result comes back when a given folder has no dump candidate, no app server host
        // is configured, the app server info cannot be parsed, or the DBMS does not apply.
        Hashtable vRet = null;

        iConfigurator.ExtractConfigInfo(getConfigResources()
                .get("AppSrv"));

        File vDBDump = null;

        // A null folder is allowed: vDBDump then stays null, and DoPreFlight handles that by
        // leaving out the File entry.
        if (aBckupDir != null)
        {
            vDBDump =
                    iConfigurator.getCandidateDBDump(aBckupDir, null);
            if (vDBDump == null)
                return vRet;
        }

        String vAppSrvHost = iConfigurator
                .getAppServerHost(FetchCFSTree());
        if (vAppSrvHost == null)
            return vRet;

        // Created before parsing because ParseAppSrvInfo receives it, and the not-supported and
        // exception paths below return it with their entries.
        vRet = new Hashtable(5);

        Hashtable vProps;
        try
        {
            vProps = iConfigurator.ParseAppSrvInfo(vAppSrvHost, vRet);
            if (vProps == null)
                return null;

            String vDBMS = iConfigurator.getDBMSType(vProps);
            if (iConfigurator.isDBMSNotApplicable(vDBMS))
            {
                sLogger.info("No AppServer-DB involved");
                return null;
            }
            else if (iConfigurator.isDBMSNotSupported(vDBMS))
                // all other DBMS are not handled (yet)
            {
                String vMsg = "DBMS " + vDBMS + " is not supported.";
                vRet.put("Report", vMsg);
                sLogger.info(vMsg);
                return vRet;
            }
        }
        catch (Throwable t)
        {
            // Parsing failures end the restore early, with Exception and Error entries in the
            // result.
            vRet.put("Exception", BG_EException.ThrowExc(t));
            vRet.put("Error", ""
                    + t.getMessage());
            sLogger.error("Problem restoring AppSrv Database", t);
            return vRet;
        }

        sLogger.info(getName() + " started.");

        // Preflight is selected by how the plugin was triggered; that path only describes the
        // database and dump and makes no connection and no restore.
        boolean vPreFlightMode =
                isTriggeredVia("PREFLIGHT-DB");
        String vJdbcurl =
                iConfigurator.ConstructJDBCUrl(vProps);

        if (vPreFlightMode)
        {
            return DoPreFlight(vRet, vDBDump, vProps);
        }
        else
        {
            // The configured URL is recorded even when a later attempt with other credentials is
            // the one that succeeds.
            vRet.put("jdbc-url", vJdbcurl);
        }

        Connection vConn = null;
        SQLConnectionManager vDBPool = null;
        File vFinalSource = vDBDump;

        try
        {
            String vDBHost = iConfigurator.getDBHost(vProps);

            boolean tIsRemote = isRemoteHost(vDBHost);
            // For a remote DB host the dump path is rewritten by BG_TURL.LocalName(true), and that
            // form is what the DB server is told to read from.
            if (tIsRemote)
            {
                String vServerSpec = BG_TURL.LocalToBG_TURL(
                    vDBDump.toString()).LocalName(true);
                vFinalSource = new File(vServerSpec);
            }

            MSSQLTasks vHandler = new MSSQLTasks();
            vHandler.addObserver(new BR_TUtl.TMSSQLTasksObserver(
                sLogger));
            // Counts successful attempts; each fallback runs only while the count is zero, and the
            // success entries are written only when it is non-zero.
            int vStepDone = 0;

            /*
             * First attempt: use the configured JDBC URL.
             */
            sLogger.info("... restoring (attempt 1) AppSrv-DB "
                    + vFinalSource + " into " + vJdbcurl);

            // Reset at the start of each attempt, so the Started entry reflects the attempt that
            // succeeded.
            String tStarted = BR_TBackupLog.Now();
            try
            {
                if (vDBPool == null)
                    vDBPool = new com.dorviza.server.serveradmin.server.SQLConnectionManager();
                vConn = vDBPool.getConnection(vJdbcurl);
                vHandler.restoreOrCreateDatabase(vConn, iConfigurator
                        .getDBName(vProps), vFinalSource);
                vStepDone++;
            }
            catch (Throwable t)
            {
                // A failure here is only logged, with the full stack trace at debug level, and the
                // next attempt is tried; nothing is put into the result.
                String vMsg = "Problem restoring(1) into " + vJdbcurl;
                if (sLogger.isDebugEnabled())
                    sLogger.debug(vMsg, t);
                else
                    sLogger.warn(vMsg + ":" + t.getMessage());
            }
            finally
            {
                if (vConn != null)
                {
                    try
                    {
                        vConn.close();
                    }
                    catch (Throwable t2)
                    {
                    }
                    // Set to null after closing so the outer finally does not close the same
                    // connection again.
                    vConn = null;
                }
            }

            if (vStepDone == 0)
            {
                /*
                 * Second attempt is: Use the fixed sa credentials
                 */

                sLogger.info("... restoring (attempt 2) AppSrv-DB "
                        + vFinalSource + " into " + vJdbcurl);

                try
                {
                    tStarted = BR_TBackupLog.Now();
                    if (vDBPool == null)
                        vDBPool = new com.dorviza.server.serveradmin.server.SQLConnectionManager();
                    // Same connection properties as attempt 1, but with user sa and MSSQLTasks'
                    // default password, built by the three-argument ConstructJDBCUrl overload.
                    vConn =
                            vDBPool.getConnection(iConfigurator
                                    .ConstructJDBCUrl(vProps, "sa",
                                        MSSQLTasks.getDefaultSAPassword()));
                    vHandler.restoreOrCreateDatabase(vConn, iConfigurator
                            .getDBName(vProps), vFinalSource);
                    vStepDone++;
                }
                catch (Throwable t)
                {

                    String vMsg = "Problem restoring(2) using sa ";
                    if (sLogger.isDebugEnabled())
                        sLogger.debug(vMsg, t);
                    else
                        sLogger.warn(vMsg + ":"
                                + t.getMessage());
                }
                finally
                {
                    if (vConn != null)
                    {
                        try
                        {
                            vConn.close();
                        }
                        catch (Throwable t2)
                        {
                        }
                        // Set to null for the same reason as after attempt 1, so the outer finally
                        // skips it.
                        vConn = null;
                    }
                }
            }

            if (vStepDone == 0)
            {
                /*
                 * Third attempt is: connect through the injected restore
                 * helper.
                 */

                sLogger.info("... restoring (attempt 3) AppSrv-DB "
                        + vFinalSource + " into " + vJdbcurl);

                // only supported is MSSQLServer
                String vServer = "MSSQLServer";

                BR_IRestoreHelper tRestoreHelper =
                        getRestoreHelper();
                if (tRestoreHelper != null)
                {
                    tStarted = BR_TBackupLog.Now();

                    // The helper is addressed by host, or by host, backslash, instance when an
                    // instance is set: host db1 with instance AEINST gives db1\AEINST, since the
                    // Java literal is a single backslash.
                    String tSqlServer = vDBHost;
                    String vDBInstance =
                            iConfigurator.getDBInstance(vProps);
                    if (vDBInstance != null
                            && vDBInstance.length() > 0)
                    {
                        // host\\instance is used when connecting
                        // to a SQL server instance.
                        tSqlServer += "\\"
                                + vDBInstance;
                    }
                    // This connection has no local finally; the outer finally closes it.
                    vConn =
                            tRestoreHelper.getConnection(tSqlServer,
                                vServer);
                    if (vConn != null)
                    {
                        vHandler.restoreOrCreateDatabase(vConn,
                            iConfigurator.sDBName,
                            vFinalSource);
                        vStepDone++;
                    }
                    else
                    {
                        // A missing helper connection is not thrown: only an Error entry is set,
                        // so vStepDone stays zero and no success entries follow.
                        String tReason =
                                "no connection established to "
                                        + vDBHost
                                        + " - "
                                        + vServer;

                        sLogger.error("Skipped restoring "
                                + vFinalSource + " into " + vJdbcurl
                                + " : " + tReason);
                        vRet.put("Error", tReason);
                    }

                }
                else
                {
                    // Goes to the outer catch, which records it as Exception and Error entries.
                    throw new Exception(
                            "No connection-helper injected.");
                }
            }

            if (vStepDone != 0)
            {
                // Success entries are Started, Stopped, Restored (the dump path) and Report, which
                // names the configured URL.
                vRet.put("Started", tStarted);
                vRet.put("Stopped", BR_TBackupLog.Now());
                vRet.put("Restored", vFinalSource
                        .toString());
                vRet.put("Report", "Restored AppServer-DB from "
                        + vFinalSource + " into " + vJdbcurl);
            }
        }
        catch (Throwable t)
        {
            // Failures outside the per-attempt catches land here, such as the remote path rewrite
            // or anything thrown in attempt 3, and the result is still returned.
            vRet.put("Exception", BG_EException.ThrowExc(t));
            vRet.put("Error", ""
                    + t.getMessage());
            sLogger.error("Problem restoring AppSrv Database "
                    + vFinalSource, t);
        }
        finally
        {
            if (vConn != null)
            {
                try
                {
                    vConn.close();
                }
                catch (Throwable t2)
                {
                }
                vConn = null;
            }
            if (vDBPool != null)
                vDBPool.dispose();
        }

        sLogger.info(getName() + " done.");
        return vRet;
    }

    /**
     * Fills the same Databases.AppSrvDB layout as the backup side, with File in place of Backup,
     * and returns the table it was given.
     */
    private Hashtable DoPreFlight(Hashtable aTarget, File vDBDump,
                                  Hashtable vProps)
    {
        Hashtable vPacks = new Hashtable(4);
        aTarget.put("Databases", vPacks);

        Hashtable vDat = new Hashtable(4);
        vPacks.put("AppSrvDB", vDat);

        vDat.put("database",
            iConfigurator
                    .DBSpec2Tree(vProps));
        if (vDBDump != null)
            vDat.put("File", vDBDump
                    .toString());

        return aTarget;
    }

}
