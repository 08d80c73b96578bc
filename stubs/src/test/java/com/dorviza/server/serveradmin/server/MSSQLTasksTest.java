package com.dorviza.server.serveradmin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TMSSQLServer;
import com.dorviza.stubs.ST_TStandIns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MS SQL tasks and discovery against the MS SQL Server and SQL Browser stand-ins. */
class MSSQLTasksTest
{
    private static File sRoot;

    @BeforeAll
    static void Start() throws Exception
    {
        System.setProperty("mssql.sa.password", "Sa-Secret1");
        sRoot = Files.createTempDirectory("mssql").toFile();
        ST_TStandIns.Start(sRoot);
    }

    @Test
    void databaseIsCreatedBackedUpRestoredMovedAndRemoved() throws Exception
    {
        File dir = new File(sRoot, "db");
        File moved = new File(sRoot, "moved");
        dir.mkdirs();
        moved.mkdirs();
        File mdf = new File(dir, "Jobs_DAT.mdf");
        File ldf = new File(dir, "Jobs_LOG.ldf");
        SQLConnectionManager pool = new SQLConnectionManager();
        // the instance's port is asked of the SQL Browser
        Connection c = pool.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", "MSSQLSERVER", "sa", MSSQLTasks.getDefaultSAPassword()));
        MSSQLTasks tasks = new MSSQLTasks();
        assertFalse(tasks.verifyDatabaseEngineCompatibility(c));
        assertEquals(MSSQLTasks.MSSQLAuthenticationMode.MIXED, tasks.getSQLServerAuthenticationMode(c));
        tasks.setSQLServerMaxMemory(c, 2048);
        assertEquals(2048, tasks.getSQLServerMaxMemory(c)[0]);

        tasks.createDatabase(c, "Jobs", mdf, ldf);
        Run(c, "USE [Jobs]", "CREATE TABLE jobs (id INT, name NVARCHAR(40))", "INSERT INTO jobs VALUES (1, 'first')", "USE master");
        assertEquals("Jobs", tasks.getMasterFileInfo(c, mdf).getDatabaseName());
        File bak = new File(sRoot, "Jobs.bak");
        tasks.backupDatabase(c, "Jobs", bak);
        assertEquals("Jobs_DAT", tasks.getBackupInfo(c, bak).getMasterName());
        assertEquals("Jobs", assertThrows(MSSQLTasks.DatabaseAlreadyExistsException.class,
            () -> tasks.createDatabaseFromBackup(c, "Jobs", bak, new File(moved, "x.mdf"), new File(moved, "x.ldf"))).getDatabaseName());
        Run(c, "USE [Jobs]", "DELETE FROM jobs", "USE master");
        tasks.restoreDatabase(c, "Jobs", bak);
        assertEquals("first", Name(c));

        File newMdf = new File(moved, "J.mdf");
        File newLdf = new File(moved, "J.ldf");
        tasks.moveDatabase(c, "Jobs", newMdf, newLdf, mdf, ldf, true);
        assertEquals(Arrays.asList(newMdf, newLdf), tasks.getDatabaseFiles(c, "Jobs"));
        assertFalse(mdf.exists());
        tasks.removeDatabase(c, "Jobs", false, false);
        assertFalse(tasks.getUserDatabases(c).contains("Jobs"));
        tasks.attachDatabaseFiles(c, "Jobs", newMdf, newLdf);
        tasks.repairDatabase(c, "Jobs");
        assertEquals("first", Name(c));
        assertEquals("ONLINE", tasks.getDatabaseProperties(c, "Jobs").getStatus());
        tasks.removeDatabase(c, "Jobs", true, false);
        assertFalse(newMdf.exists());
        assertTrue(tasks.getSQLServerLogs(c).contains("Database 'Jobs' was dropped."));
        c.close();
        pool.dispose();
    }

    @Test
    void databaseRestoredOnAnotherServerGetsLoginsThatOnlyItsConnectionsKnow() throws Exception
    {
        // the password that the connections to the databases use for admin
        System.setProperty("mssql.admin.password", "Admin-Secret2");
        ST_TMSSQLServer first = new ST_TMSSQLServer(new File(sRoot, "first"), "FIRST", 0);
        ST_TMSSQLServer other = new ST_TMSSQLServer(new File(sRoot, "other"), "OTHER", 0);
        try
        {
            MSSQLTasks tasks = new MSSQLTasks();
            File bak = new File(sRoot, "Crm.bak");
            try (Connection c = DriverManager.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", first.GetPort(), "sa", "Sa-Secret1")))
            {
                tasks.createDatabase(c, "Crm", new File(sRoot, "Crm.mdf"), new File(sRoot, "Crm.ldf"));
                Run(c, "create login [bob] with password = 'Bob-Secret3'", "USE [Crm]", "EXEC sp_grantdbaccess 'bob'", "USE master");
                tasks.backupDatabase(c, "Crm", bak);
            }
            assertTrue(Logon(first, "admin", "Admin-Secret2"));
            // on the other server both users of the database have no login yet
            try (Connection c = DriverManager.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", other.GetPort(), "sa", "Sa-Secret1")))
            {
                tasks.createDatabaseFromBackup(c, "Crm", bak, new File(sRoot, "Crm2.mdf"), new File(sRoot, "Crm2.ldf"));
            }
            assertTrue(Logon(other, "admin", "Admin-Secret2"));
            // bob got a login only on the first server, with a different password, so logging on
            // to the other server as bob with the password bob must fail.
            assertFalse(Logon(other, "bob", "bob"));
        }
        finally
        {
            System.clearProperty("mssql.admin.password");
            first.Stop();
            other.Stop();
        }
    }

    private static boolean Logon(ST_TMSSQLServer aServer, String aUser, String aPassword)
    {
        try (Connection c = DriverManager.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", aServer.GetPort(), aUser, aPassword)))
        {
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    @Test
    void discoveryListsTheInstance() throws Exception
    {
        System.setProperty("mssql.browser.broadcast", "127.0.0.1");
        System.setProperty("mssql.host", "localhost");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            MSSQLInfoProvider.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // the broadcast, the host's instances and the one instance
        String[] answers = buf.toString().split("iInstanceName=MSSQLSERVER.*?iTCPPort=" + ST_TStandIns.Start(sRoot).iMSSQLServer.GetPort() + "\\]", -1);
        assertEquals(4, answers.length, buf.toString());
    }

    private static void Run(Connection c, String... aSql) throws Exception
    {
        try (Statement st = c.createStatement())
        {
            for (String sql : aSql)
                st.executeUpdate(sql);
        }
    }

    private static String Name(Connection c) throws Exception
    {
        Run(c, "USE [Jobs]");
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM jobs WHERE id = 1"))
        {
            return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
            Run(c, "USE master");
        }
    }
}
