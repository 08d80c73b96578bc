/*
 * Runs br.test.Test against an ST_TMSSQLServer that a login reaches through the jTDS driver. First
 * the test creates database HotFolders with one row and points the config tree's HotFolders server
 * at it. It then makes a restore point and checks that the database was dumped into it. Next it
 * empties the table and restores with the DB(HotFolders) trigger. Last it drops the database and
 * runs restoredatabases. Both restore paths must bring back the row named "first". Run and Name
 * share the connection URL in sUrl, so the test must set it before either is called.
 */
package com.dorviza.server.br.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.server.serveradmin.server.JTDSUtil;
import com.dorviza.server.serveradmin.server.MSSQLTasks;
import com.dorviza.stubs.ST_TMSSQLServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The MS SQL parts of restore points, restores and database restores: br.test.Test dumps the
 * MS SQL Server database of a server into the restore point, and a restore and a restore of the
 * databases bring it back with its rows, against the MS SQL Server stand-in.
 */
class BR_TMSSQLTest
{
    /**
     * Set once the server's port is known, and read by Run and Name.
     */
    private static String sUrl;

    @Test
    void restorePointDumpsTheDatabaseAndRestoresBringItsRowsBack() throws Exception
    {
        // The sa password is put in a system property before the server object is made, and the
        // same password goes into the URL built below.
        System.setProperty("mssql.sa.password", "Sa-Secret1");
        BR_TTestData data = new BR_TTestData();
        // The port is read back with GetPort and not assumed, both for the URL and for the config
        // entry further down.
        ST_TMSSQLServer sql = new ST_TMSSQLServer(data.iRoot, "MSSQLSERVER", 0);
        sUrl = JTDSUtil.makeJDBCUrlSQLAuth("localhost", sql.GetPort(), "sa", "Sa-Secret1");
        File db = new File(data.iRoot, "db");
        db.mkdirs();
        try (Connection c = DriverManager.getConnection(sUrl))
        {
            // The database gets its data and log files in a folder of the test's own temporary
            // root.
            new MSSQLTasks().createDatabase(c, "HotFolders", new File(db, "hf.mdf"), new File(db, "hf.ldf"));
        }
        Run("CREATE TABLE jobs (id INT, name NVARCHAR(40))", "INSERT INTO jobs VALUES (1, 'first')");
        // These entries give the HotFolders server a database resource. Its host, port, user and
        // password fill the @host@, @port@, @user@ and @password@ placeholders of the jTDS URL
        // template set below.
        data.Set("Servers/HotFolders/Database", "Resources/Databases/HotFolders");
        data.Set("Resources/Databases/HotFolders/dbms", "MSSQLServer");
        data.Set("Resources/Databases/HotFolders/database", "HotFolders");
        data.Set("Resources/Databases/HotFolders/host", "localhost");
        data.Set("Resources/Databases/HotFolders/port", String.valueOf(sql.GetPort()));
        // the login that the database's setup made
        data.Set("Resources/Databases/HotFolders/user", "admin");
        data.Set("Resources/Databases/HotFolders/password", "admin");
        data.Set("Resources/DBMS/MSSQLServer/JDBC", "jTDS");
        data.Set("Resources/Java/JDBCS/jTDS/url", "jdbc:jtds:sqlserver://@host@:@port@;user=@user@;password=@password@");
        // The tree is only in memory until saved, and br.test.Test reads it from CFS/Config.db.
        data.SaveTree();
        File base = new File(data.iRoot, "backups");

        data.RunTest("-cmd", "restorepoint", "-folder", base.toString());
        File rp = BR_TTestData.Only(base, "FullBackup__");
        // The dump lands as one file named after the database under Databases in the restore
        // point.
        assertTrue(new File(rp, "Databases/HotFolders").isFile());

        // The table is emptied so that only the restore can make Name return "first" again.
        Run("DELETE FROM jobs");
        data.RunTest("-cmd", "restore", "-triggers", "DB(HotFolders)", "-folder", rp.toString());
        assertEquals("first", Name());

        try (Connection c = DriverManager.getConnection(sUrl))
        {
            // Removing the whole database means restoredatabases must create it again, not just
            // refill a table.
            new MSSQLTasks().removeDatabase(c, "HotFolders", true, false);
        }
        data.RunTest("-cmd", "restoredatabases", "-databases", "HotFolders", "-folder", rp.toString());
        assertEquals("first", Name());
    }

    /**
     * The URL names no database, so each connection first switches to HotFolders before running
     * the statements.
     */
    private static void Run(String... aSql) throws Exception
    {
        try (Connection c = DriverManager.getConnection(sUrl); Statement st = c.createStatement())
        {
            st.executeUpdate("USE [HotFolders]");
            for (String s : aSql)
                st.executeUpdate(s);
        }
    }

    private static String Name() throws Exception
    {
        try (Connection c = DriverManager.getConnection(sUrl); Statement st = c.createStatement())
        {
            st.executeUpdate("USE [HotFolders]");
            try (ResultSet rs = st.executeQuery("SELECT name FROM jobs WHERE id = 1"))
            {
                // Returns null when the row is missing, so the assertion fails with a message
                // instead of an exception.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
