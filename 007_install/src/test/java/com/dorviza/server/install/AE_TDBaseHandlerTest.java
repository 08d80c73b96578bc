/*
 * Checks that a dbase reinstall element run by AE_TInstaller creates an MS SQL Server database,
 * runs again without failing when the database exists, and attaches its files again after the
 * database is detached. Each Install call starts the installer in its own JVM, passing the roots,
 * host name and sa password as system properties. The test talks to the database server directly
 * over JDBC between the runs. It writes a row as the login admin, detaches the database as sa,
 * then reads the row back after the third run to show that the old files came back rather than a
 * new, empty database.
 */
package com.dorviza.server.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorviza.server.serveradmin.server.JTDSUtil;
import com.dorviza.stubs.ST_TStandIns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dbase element: AE_TInstaller reinstalls an MS SQL Server database, against the stand-ins. */
class AE_TDBaseHandlerTest
{
    /**
     * One temporary folder for the class; it holds the data and program roots, the .ae file and
     * the database folder.
     */
    @TempDir
    static Path sDir;

    /** Runs AE_TInstaller on the file, on a 64-bit Windows host named localhost; its exit status. */
    private static int Install(File aFile) throws Exception
    {
        // The installer looks for tickets under dat/tickets of the program root, so that folder
        // must exist before the child starts.
        File prog = sDir.resolve("prog").toFile();
        new File(prog, "dat/tickets").mkdirs();
        // The child uses this JVM's java binary and class path, so it sees the same classes. The
        // sa password is forwarded from this JVM's system property, so it must be set before
        // Install is called.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), "-DDATAROOT=" + sDir.resolve("data"), "-DPROGROOT=" + prog, "-DHOSTNAME=localhost",
            "-Dmssql.sa.password=" + System.getProperty("mssql.sa.password"), AE_TInstaller.class.getName(), "--file=" + aFile).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/AE_TDBaseHandlerTest.log")));
        // The child sees this variable as if it were running on a 64-bit Windows host.
        pb.environment().put("PROCESSOR_ARCHITECTURE", "AMD64");
        // Blocks until the child ends. Its output goes to the log file and is never read here.
        return pb.start().waitFor();
    }

    @Test
    void dbaseReinstallCreatesTheDatabaseAndAttachesItsFilesAgain() throws Exception
    {
        // Set before the first Install, which copies it into the child's command line; without it
        // the child would get the text "null".
        System.setProperty("mssql.sa.password", "Sa-Secret1");
        ST_TStandIns.Start(sDir.resolve("data").toFile());
        File ae = sDir.resolve("db.ae").toFile();
        // The folder element puts the database files under sDir/db, where they stay after the
        // database is detached.
        Files.writeString(ae.toPath(), "<install><dbase dbms=\"MSSQLServer\"><cmd nam=\"reinstall\"><arg nam=\"name\">Jobs</arg><arg nam=\"folder\">"
            + sDir.resolve("db") + "</arg></cmd></dbase></install>");
        // The first run creates the database; the second run must also give status 0 with the
        // database already present.
        assertEquals(0, Install(ae));
        // again: the database is there already
        assertEquals(0, Install(ae));
        // the reinstall made the login admin, a user of the database
        try (Connection c = DriverManager.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", -1, "admin", "admin")); Statement st = c.createStatement())
        {
            // The table and its row give the later reattach something to prove: a new database
            // would not have them.
            st.executeUpdate("USE [Jobs]");
            st.executeUpdate("CREATE TABLE jobs (id INT)");
            st.executeUpdate("INSERT INTO jobs VALUES (7)");
        }
        try (Connection c = DriverManager.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", -1, "sa", "Sa-Secret1")); Statement st = c.createStatement())
        {
            // Detaching as sa removes the database from the server but leaves its files in the
            // folder.
            st.execute("EXEC sp_detach_db 'Jobs'");
        }
        // the files left behind are attached again
        assertEquals(0, Install(ae));
        // Connecting as admin after the third run also shows that the login still maps to a user
        // of the reattached database.
        try (Connection c = DriverManager.getConnection(JTDSUtil.makeJDBCUrlSQLAuth("localhost", -1, "admin", "admin")); Statement st = c.createStatement())
        {
            st.executeUpdate("USE [Jobs]");
            try (ResultSet rs = st.executeQuery("SELECT id FROM jobs"))
            {
                // The result of next is not checked; with no row, getInt throws and the test fails
                // anyway.
                rs.next();
                assertEquals(7, rs.getInt(1));
            }
        }
    }
}
