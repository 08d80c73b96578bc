/*
 * Builds a DATAROOT, the way an AE server holds one, in a new temporary folder, for the br tests.
 * The constructor writes files and resource folders and saves a first config tree. Set changes
 * that tree only in memory, so changes reach disk only when SaveTree runs. AddDerby and AddTickets
 * add a database and a ticket index. RunTest runs br.test.Test on this DATAROOT and captures what
 * it prints. The static helpers write files and read or write serialized BG_TTree files.
 */
package com.dorviza.server.br.test;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A DATAROOT as an AE server holds it, in a temporary folder: files and the config tree
 * (CFS/Config.db) with the resources (folders beside DATA) and a user smart name.
 */
public class BR_TTestData
{
    /**
     * The temporary root. DATA and the resource folders sit under it.
     */
    public final File iRoot;
    public final File iDataRoot;
    /**
     * The config tree in memory, written to CFS/Config.db by SaveTree.
     */
    public final BG_TTree iTree = new BG_TTree();

    public BR_TTestData() throws Exception
    {
        // A new folder for each instance, so tests share no files.
        iRoot = Files.createTempDirectory("br").toFile();
        iDataRoot = new File(iRoot, "DATA");
        Write(new File(iDataRoot, "Jobs/job1/info.txt"), "job 1");
        Write(new File(iDataRoot, "tmp/scratch.txt"), "scratch");
        // Each resource's name up to '_' names its folder beside DATA and its file's content.
        // "fonts_v040", for example, writes fonts/file.txt holding "fonts" and sets
        // Resources/bg_data_fonts_v040/RootDirectory to that folder. cms and custom get nested
        // paths instead.
        for (String res : new String[] { "dgc_v010", "marks_v010", "fonts_v040", "ipldata_v010", "cms_v010", "custom_v010" })
        {
            String name = res.substring(0, res.indexOf('_'));
            File folder = new File(iRoot, name);
            Write(new File(folder, name.equals("cms") ? "w/page.txt" : name.equals("custom") ? "dat/custom.txt" : "file.txt"), name);
            Set("Resources/bg_data_" + res + "/RootDirectory", BG_TURL.LocalToBG_TURL(folder.getPath()));
        }
        Set("Resources/tname_user_v010/Customer/Type", "Text");
        Set("Resources/Site/Name", "before");
        // Saved straight away, so a RunTest right after construction already finds a config tree.
        SaveTree();
    }

    /** The ticket index (TICKETS/tickets.idx, task - ticket name - AT_TInfo) with ticket Ticket1 of Task1 in file T1. */
    public void AddTickets() throws Exception
    {
        // Task1 holds Ticket1, whose node carries an AT_TInfo with ID T1, and T1's file is written
        // beside the index.
        BG_TTree tickets = new BG_TTree();
        AT_TInfo info = new AT_TInfo();
        info.setID("T1");
        tickets.Add("Task1", new BG_TTree());
        tickets.GetChild("Task1").Add("Ticket1", new BG_TTree(info));
        WriteTree(new File(iDataRoot, "TICKETS/tickets.idx"), tickets);
        Write(new File(iDataRoot, "TICKETS/T1"), "ticket 1");
    }

    /** Sets a value of the config tree, making the branches on its path. */
    public void Set(String aPath, Object aValue)
    {
        BG_TTree node = iTree;
        // Existing branches are reused and missing ones are added, so a second Set on the same
        // path replaces its value.
        for (String name : aPath.split("/"))
        {
            if (node.GetChild(name) == null)
                node.Add(name, new BG_TTree());
            node = node.GetChild(name);
        }
        node.SetData(aValue);
    }

    public void SaveTree() throws Exception
    {
        WriteTree(new File(iDataRoot, "CFS/Config.db"), iTree);
    }

    /** A Derby database in the folder aHost, with one indexed table, set up as the database of aServer. */
    public void AddDerby(String aServer, File aHost, String aName) throws Exception
    {
        String url = "jdbc:derby:" + new File(aHost, aName);
        // create=true makes the database. The primary key and JOBS_NAME give the table indexes
        // beside its two rows.
        try (Connection c = DriverManager.getConnection(url + ";create=true"); Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE JOBS (ID INT PRIMARY KEY, NAME VARCHAR(40))");
            st.execute("CREATE INDEX JOBS_NAME ON JOBS (NAME)");
            st.execute("INSERT INTO JOBS VALUES (1, 'first'), (2, 'second')");
        }
        try
        {
            // Shutting the database down releases it for the code under test. For a single
            // database Derby reports a successful shutdown by throwing SQLException, so the catch
            // is expected.
            DriverManager.getConnection(url + ";shutdown=true");
        }
        catch (SQLException closed)
        {
        }
        // Points the server at a Derby resource named after it, with the database name and the
        // folder holding it. The tree is then saved.
        Set("Servers/" + aServer + "/Database", "Resources/Databases/" + aServer);
        Set("Resources/Databases/" + aServer + "/dbms", "Derby");
        Set("Resources/Databases/" + aServer + "/database", aName);
        Set("Resources/Databases/" + aServer + "/host", aHost.getPath());
        SaveTree();
    }

    /** Runs the command line br.test.Test and gives what it printed. */
    public String RunTest(String... aArgs)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Every byte goes both to the buffer and to the real stdout, so output stays visible while
        // it is captured.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int aByte)
            {
                buf.write(aByte);
                stdout.write(aByte);
            }
        }, true));
        try
        {
            String[] args = new String[aArgs.length + 1];
            // DATAROOT always comes first, ahead of the caller's arguments.
            args[0] = "-DDATAROOT=" + iDataRoot;
            System.arraycopy(aArgs, 0, args, 1, aArgs.length);
            Test.main(args);
        }
        finally
        {
            // Put back even when Test.main throws, so later output is not captured.
            System.setOut(stdout);
        }
        return buf.toString();
    }

    /** The only folder in aBase whose name starts with aPrefix. */
    public static File Only(File aBase, String aPrefix)
    {
        File[] f = aBase.listFiles((d, n) -> n.startsWith(aPrefix));
        // listFiles gives null when aBase is not a folder. That case, none and several matches all
        // fail as an AssertionError.
        if (f == null || f.length != 1)
            throw new AssertionError("not one " + aPrefix + " in " + aBase);
        return f[0];
    }

    public static void Write(File aFile, String aText) throws Exception
    {
        // Missing parent folders are created first.
        aFile.getParentFile().mkdirs();
        Files.write(aFile.toPath(), aText.getBytes(StandardCharsets.UTF_8));
    }

    public static void WriteTree(File aFile, BG_TTree aTree) throws Exception
    {
        aFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(aFile))
        {
            // The tree is written in BG_TOutputStream's form, which ReadTree reads back with
            // BG_TInputStream.
            new BG_TOutputStream(out).WriteObject(aTree);
        }
    }

    public static BG_TTree ReadTree(File aFile) throws Exception
    {
        try (FileInputStream in = new FileInputStream(aFile))
        {
            return (BG_TTree) new BG_TInputStream(in).ReadObject();
        }
    }
}
