/*
 * Command-line driver for the backup/restore server: it sets up log4j, reads option pairs into a
 * command name and optional folder, trigger, database and accounts values, and then finds the data
 * root, exiting if it is missing. A BR_TServer is given that root and initialised before the
 * chosen command runs, and it is stopped afterwards, before the resulting backup or restore log is
 * printed. Restores get their SQL connections from TRestoreHelper, which tries a list of
 * host/user/password accounts in order. The dumpcfs and loadcfs commands skip the server and run
 * the TRP1 or TRP2 plugin directly to dump the CFS tree to Config.db.hr, or load it back.
 */
package com.dorviza.server.br.test;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.server.br.BR_IRestoreHelper;
import com.dorviza.server.br.BR_IRestorePlugin;
import com.dorviza.server.br.BR_TBackupLog;
import com.dorviza.server.br.BR_TRestoreLog;
import com.dorviza.server.br.BR_TServer;
import com.dorviza.server.br.BR_TUtl;
import com.dorviza.server.serveradmin.server.JTDSUtil;
import com.dorviza.server.serveradmin.server.MSSQLTasks;
import com.dorviza.server.serveradmin.server.SQLConnectionManager;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test for the BR system (backup/restore).
 * 
 */
public class Test {

    private static Logger sLogger;

    public static void main(String[] args) {
        // All option parsing below walks the array returned here rather than the raw args.
        String[] argv = PropertyCatcher.CatchProperties(args);

        // The bundled log4j_br.properties is loaded only when no log4j.configuration property is
        // set; a missing resource or a load error falls back to BasicConfigurator's console setup.
        if (System.getProperty("log4j.configuration") == null) {
            try {
                final Properties prop = new Properties();
                prop.load(Test.class.getResourceAsStream("/dat/log4j/log4j_br.properties"));
                PropertyConfigurator.configure(prop);
            } catch (Throwable e1) {
                BasicConfigurator.configure();
            }
        }
        BGM_TClient.SetClientIdentification("BR-TEST");
        sLogger = Logger.getLogger(Test.class);

        // With no -cmd option the default "help1" prints the short usage and exits with status 0.
        String cmd = "help1";
        String triggers = null;
        String databases = null;
        File folder = null;
        File accountsFile = null;
        boolean forced = false;
        // Each option is accepted as "-name=value" or as "-name value"; the spaced form consumes
        // the next argument through ++i, so for example "-cmd=backup" and "-cmd backup" both give
        // cmd "backup", and substring(5) strips the five characters of "-cmd=". Because "-folder="
        // and the other prefixed forms are tested first, any later argument containing "help"
        // prints the full usage and ends the program.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].startsWith("-cmd=")) {
                cmd = argv[i].substring(5);
            } else if (argv[i].equalsIgnoreCase("-cmd"))
                cmd = argv[++i];
            else if (argv[i].startsWith("-folder=")) {
                folder = new File(argv[i].substring(8));
            } else if (argv[i].equalsIgnoreCase("-folder")) {
                folder = new File(argv[++i]);
            } else if (argv[i].equalsIgnoreCase("-accounts")) {
                accountsFile = new File(argv[++i]);
            } else if (argv[i].startsWith("-triggers=")) {
                triggers = argv[i].substring(10);
            } else if (argv[i].equalsIgnoreCase("-triggers"))
                triggers = argv[++i];
            else if (argv[i].startsWith("-databases=")) {
                databases = argv[i].substring(11);
            } else if (argv[i].equalsIgnoreCase("-databases")) {
                databases = argv[++i];
            } else if (argv[i].indexOf("help") >= 0)
                PrintUsage(true);
            else if (argv[i].equalsIgnoreCase("-forced")) {
                forced = true;
            }
        }

        if (cmd == null)
            PrintUsage(false);
        // "help1" lists every command except loadcfs, while "help" also lists loadcfs.
        if ("help1".equalsIgnoreCase(cmd)) {
            PrintUsage(false);
        }
        if ("help".equalsIgnoreCase(cmd)) {
            PrintUsage(true);
        }

        // Ensure that the DATAROOT points to an existing directory.
        String rootpath = System.getProperty("DATAROOT");
        // The DATAROOT system property wins over the environment variable; if neither is set, the
        // path becomes "", which does not exist, so the program logs a fatal error and exits with
        // status 1.
        if (rootpath == null)
            rootpath = System.getenv("BG_DATA_FASTSERVER_V100");
        File dataroot = new File(rootpath == null ? "" : rootpath);

        if (!dataroot.exists()) {
            sLogger.fatal("DATAROOT folder not found: " + dataroot);
            sLogger.fatal("specify DATAROOT via -DDATAROOT= ");
            System.exit(1);
        } else {
            sLogger.info("Using as the main data folder: " + dataroot);
        }

        // DATAROOT must be set on the server before init() runs.
        BR_TServer server = new BR_TServer();
        server.setDATAROOT(dataroot);

        try {
            Hashtable backuplog = null;
            Hashtable restorelog = null;

            // start server
            server.init();

            // The local host name serves as the backup master and as the host probed for a running
            // BGMD; "localhost" is used when it cannot be resolved.
            String mastername = null;
            try {
                mastername = InetAddress.getLocalHost().getHostName();
            } catch (Throwable t) {
                mastername = "localhost";
            }
            // run commands.
            if (cmd.equals("backup")) {
                // The folder is optional for backup and restorepoint; setBaseFolder is only called
                // when -folder was given.
                if (folder != null)
                    server.setBaseFolder(folder);
                server.setMaster(mastername);
                backuplog = server.MakeBackup();
            } else if (cmd.equals("restorepoint")) {
                if (folder != null)
                    server.setBaseFolder(folder);
                server.setMaster(mastername);
                backuplog = server.MakeRestorePoint();
            } else if (cmd.equals("readlog")) {
                BR_TBackupLog log = new BR_TBackupLog();
                log.setFile(folder);
                log.WriteReport(new PrintWriter(System.out), null);
            } else if (cmd.equals("dumpcfs")) {
                // dumpcfs runs TRP1 on its own with an empty context and wraps its result as
                // R-Plugins → TRP1, so the restore-log report at the end can print it.
                if (folder == null)
                    throw new Exception("dumpcfs: no folder specified for writing dump/copy.");
                TRP1 plugin = new TRP1();
                Hashtable context = new Hashtable(10);
                plugin.setDATAROOT(dataroot);
                plugin.setContext(context);
                Hashtable pluginlog = plugin.Restore(folder);
                Hashtable plugins = new Hashtable(2);
                plugins.put("TRP1", pluginlog);
                restorelog = new Hashtable(4);
                restorelog.put("R-Plugins", plugins);
            } else if (cmd.equals("loadcfs")) {
                if (folder == null)
                    throw new Exception("loadcfs: no folder specified for locating <Config.db.hr>.");
                // Unlike restore, loadcfs has no -forced override: a reachable BGMD always aborts
                // it through the outer catch.
                if (isBGMDRunning(mastername))
                    throw new Exception("loadcfs: BGMD is still running.");
                TRP2 plugin = new TRP2();
                Hashtable context = new Hashtable(10);
                plugin.setDATAROOT(dataroot);
                plugin.setContext(context);
                Hashtable pluginlog = plugin.Restore(folder);
                Hashtable plugins = new Hashtable(2);
                plugins.put("TRP2", pluginlog);
                restorelog = new Hashtable(4);
                restorelog.put("R-Plugins", plugins);
            } else if (cmd.equals("restore") || cmd.equals("restoredatabases")) {
                if (folder == null)
                    throw new Exception("Restore: no folder specified.");

                try {
                    // Loading the jTDS driver class makes it available to JDBC; if the class is
                    // absent, the error is only logged and the restore still goes ahead.
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                } catch (ClassNotFoundException e) {
                    sLogger.error("Failed to load jtds jdbc driver", e);
                }

                // Without -accounts the helper falls back to one default sa account; an unreadable
                // accounts file throws here and ends the run with status 3.
                server.setRestoreHelper(new TRestoreHelper(accountsFile));

                // -forced skips the liveness probe; otherwise a restore only runs when no BGMD
                // answers on this host.
                if (forced || !isBGMDRunning(mastername)) {
                    if (cmd.equals("restore")) {
                        restorelog = server.RestoreBackup(triggers, folder);
                    } else if (cmd.equals("restoredatabases")) {
                        restorelog = server.RestoreDatabases(folder, databases);
                    }
                    // For restore commands, the log is printed here through toString and printed
                    // again after Stop through WriteReport.
                    System.out.println();
                    BR_TRestoreLog log = new BR_TRestoreLog(restorelog);
                    System.out.println(log.toString());
                } else {
                    System.out.println("");
                    System.out.println("For restore, the AE may not be running.");
                    System.out.println("");
                }
            } else if (cmd.equals("preflightdb")) {
                // Preflight results are printed only here, because the preflight commands are not
                // among those reported after Stop.
                restorelog = server.PreflightDBRestore(folder);
                System.out.println();
                BR_TRestoreLog log = new BR_TRestoreLog(restorelog);
                System.out.println(log.toString());
            } else if (cmd.equals("preflightresources")) {
                restorelog = server.PreflightResources(folder);
                System.out.println();
                BR_TRestoreLog log = new BR_TRestoreLog(restorelog);
                System.out.println(log.toString());
            }

            // stop server
            server.Stop();

            // write log
            if (backuplog != null) {
                if (cmd.equals("backup") || cmd.equals("restorepoint")) {
                    for (int i = 0; i < 2; i++)
                        System.out.println("");

                    BR_TBackupLog log = new BR_TBackupLog(backuplog);
                    log.WriteReport(new PrintWriter(System.out), null);
                }
            }
            // Only restore, restoredatabases, dumpcfs and loadcfs get the full WriteReport output;
            // backuplog is set only by backup and restorepoint.
            if (restorelog != null) {
                if (cmd.equals("restore") || cmd.equals("restoredatabases") || cmd.equals("dumpcfs")
                        || cmd.equals("loadcfs")) {

                    for (int i = 0; i < 2; i++)
                        System.out.println("");
                    BR_TRestoreLog log = new BR_TRestoreLog(restorelog);
                    log.WriteReport(new PrintWriter(System.out), null);
                }
            }
        } catch (Throwable t) {
            // Any failure, including one from init or a bad folder, lands here and exits with
            // status 3; server.Stop is not reached on this path.
            sLogger.error("exiting:", t);
            System.exit(3);
        }
    }

    /*
     * Checks if the BGMD is alive. Returns true if it is, false if it is not.
     */
    private static boolean isBGMDRunning(String master) {
        // The probe makes one connection attempt to the daemon port; if Reconnect succeeds BGMD
        // counts as running, and any Throwable counts as not running.
        boolean flag = false;
        BGM_TClient bgmd = new BGM_TClient();
        bgmd.SetConnectAttempts(1);
        bgmd.SetConnectInterval(2000);
        bgmd.SetHostPort(master, BGM_TSupport.DAEMON_PORT);
        try {
            bgmd.Reconnect();
            flag = true;
        } catch (Throwable t) {}
        return flag;
    }

    /**
     * The flag only adds the loadcfs line; every call ends the process with status 0, so callers
     * never continue past it.
     */
    private static void PrintUsage(boolean flag) {
        System.out.println("");
        System.out.println("  -cmd backup [-folder <folder>]");
        System.out.println("  -cmd restorepoint [-folder <folder>]");
        System.out.println("  -cmd restore [-triggers <triggers>] -folder <folder> [-accounts <xmlFile>]");
        System.out.println("  -cmd restoredatabases -databases <databases> -folder <folder> [-accounts <xmlFile>]");
        System.out.println("  -cmd preflightdb [-folder <folder>]");
        System.out.println("  -cmd preflightresources [-folder <folder>]");
        System.out.println("  -cmd readlog -folder <folder>");
        System.out.println("  -cmd dumpcfs -folder <folder>");
        if (flag)
            System.out.println("  -cmd loadcfs -folder <folder>");
        System.out.println("");

        System.exit(0);
    }

    /**
     * Supplies SQL connections to the server during a restore by trying the configured accounts in
     * list order until one logs in.
     */
    static class TRestoreHelper implements BR_IRestoreHelper {

        private SQLConnectionManager iSQLConnMgr;
        private ArrayList<Hashtable<String, String>> iAccounts;

        /*
         * If file is null, a default account is created.
         */
        TRestoreHelper(File file) throws Exception {
            // List order matters, because getConnection returns the first account that connects.
            iAccounts = new ArrayList<Hashtable<String, String>>(10);
            if (file != null) {
                setAccountsFile(file);
            } else {
                // The default account matches any host through "*" and logs in as sa with the
                // password from MSSQLTasks.
                Hashtable<String, String> account = new Hashtable<String, String>(5);
                account.put("host", "*");
                account.put("dbms", "*");
                account.put("user", "sa");
                account.put("pass", String.valueOf(MSSQLTasks.getDefaultSAPassword()));
                iAccounts.add(account);
            }
        }

        /*
         * Reads all accounts from the given file.
         */
        void setAccountsFile(File file) throws Exception {
            // getElementsByTagName finds account elements at any depth under the root, and each
            // one becomes a Hashtable through El2Hashtable, from which getConnection reads "host",
            // "user" and "pass". A file with no account elements leaves the list empty, so
            // getConnection then returns null.
            Document doc = BR_TUtl.GetXMLParser().parse(file);
            Element root = doc.getDocumentElement();
            NodeList accounts = root.getElementsByTagName("account");
            if (accounts != null && accounts.getLength() > 0) {
                for (int i = 0; i < accounts.getLength(); i++) {
                    iAccounts.add(BR_TUtl.El2Hashtable((Element) accounts.item(i)));
                }
            }
        }

        /*
         * Returns an open connection with the SQL-server.
         */
        @Override
        public Connection getConnection(String host, String dbms) throws Exception {
            Connection ret = null;
            // The connection manager is created on the first request and reused for later ones;
            // dispose releases it.
            if (iSQLConnMgr == null) {
                iSQLConnMgr = new SQLConnectionManager();
            }
            String accountHost;
            Exception e = null;
            // Only the host is compared, ignoring case; the dbms argument plays no part. Example:
            // with accounts [host "db1", host "*"] and host "DB1", the first account is tried, the
            // second is tried only if that login throws, the last exception is rethrown if both
            // fail, and null is returned if no account matches.
            for (Hashtable account : iAccounts) {
                accountHost = (String) account.get("host");
                // Compare the given host with the host of this account.
                if ("*".equals(accountHost) || host.equalsIgnoreCase(accountHost)) {
                    // Host OK, let's try the username/password.
                    try {
                        // Ret != null if the connection succeeded.
                        String jdbc = JTDSUtil.makeJDBCUrlSQLAuth(host, (String) account.get("user"), (String) account.get("pass"));
                        ret = iSQLConnMgr.getConnection(jdbc);
                        return ret;
                    } catch (Exception ex) {
                        e = ex;
                    }
                }
            }
            // Throw last exception thrown.
            if (e != null)
                throw e;
            return ret;
        }

        @Override
        public void dispose() {
            // Does nothing if getConnection was never called.
            if (iSQLConnMgr != null)
                iSQLConnMgr.dispose();
        }
    }

    /**
     * Reads the CFS tree through the inherited ReadCFSTree and dumps it as Config.db.hr in the
     * given folder, creating the folder if it is absent, then reports the target file.
     */
    private static class TRP1 extends BR_IRestorePlugin {


        TRP1() {
            setName("TRP1");
        }

        @Override
        public Hashtable Restore(File root) throws Exception {
            Hashtable ret = new Hashtable(4);

            BG_TTree cfs = ReadCFSTree();

            if (!root.exists())
                root.mkdirs();
            File file = new File(root, "Config.db.hr");
            BR_TUtl.DumpObject(file, cfs);
            ret.put("Report", "Dumped(HR) CFS tree into " + file);

            return ret;
        }
    }

    /**
     * Loads Config.db.hr from the given folder, casts it to BG_TTree and writes it back with
     * WriteCFSTree; a missing file throws before anything is written.
     */
    private static class TRP2 extends BR_IRestorePlugin {


        TRP2() {
            setName("TRP2");
        }

        @Override
        public Hashtable Restore(File root) throws Exception {
            Hashtable ret = new Hashtable(4);

            File file = new File(root, "Config.db.hr");
            if (!file.exists())
                throw new Exception("File not found: <" + file + ">");

            BG_TTree cfs = (BG_TTree) BR_TUtl.ReadObjectFromFile(file);
            WriteCFSTree(cfs);

            ret.put("Report", "Restored CFS tree from " + file);

            return ret;
        }
    }

}
