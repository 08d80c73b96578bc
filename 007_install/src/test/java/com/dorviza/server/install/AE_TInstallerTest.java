/*
 * Runs AE_TInstaller in a child JVM on folders and single files built in a shared temporary
 * folder, then reads the results back through the config server proxy, the ticket and job proxies,
 * and the data root. Start creates the data and program roots and starts ST_TStandIns once for the
 * whole class. Every test therefore shares one config tree and one data root, which is why each
 * test uses its own key prefix (/I1, /I3 ...) and its own folder name. Folder, AE, Set, Ticket and
 * Stag build the input files. Install or InstallIn runs the installer and returns its exit status.
 * Get reads a key back.
 */
package com.dorviza.server.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AE_TInstaller run as a user runs it, in its own JVM on a host set up as a 64-bit
 * Windows host, on folders of .cfs, .ae and .stag files, against the stand-ins.
 */
class AE_TInstallerTest
{
    /**
     * Static, so JUnit gives every test in the class the same folder.
     */
    @TempDir
    static Path sDir;
    /**
     * Handed to the child through environment variables rather than system properties.
     */
    private static File sData, sProg;
    /**
     * Made once, after the start in Start, and used by Get and by the tests to read what the
     * installer wrote.
     */
    private static CFS_TProxy sCFS;

    @BeforeAll
    static void Start() throws Exception
    {
        sData = sDir.resolve("data").toFile();
        sProg = sDir.resolve("prog").toFile();
        // The tests write ticket files here, and a ticket element in an .ae names one of them by
        // its base name: for example, I5Task names I5Task.ticket.
        new File(sProg, "dat/tickets").mkdirs();
        // the resource roots that the product's setup makes
        for (String f : new String[] { "custom", "marks" })
            new File(sData, f).mkdirs();
        ST_TStandIns.Start(sData);
        sCFS = new CFS_TProxy("localhost");
    }

    /** Runs AE_TInstaller with the arguments; its exit status. The output goes to target/AE_TInstallerTest.log. */
    private static int Install(String... aArgs) throws Exception
    {
        // A null folder makes ProcessBuilder keep this JVM's working folder for the child.
        return InstallIn(null, aArgs);
    }

    /** Install, run in the folder (null: this one). */
    private static int InstallIn(File aDir, String... aArgs) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), AE_TInstaller.class.getName()));
        // The caller's arguments follow the main class, such as --folder=, --file= or --jsengine=.
        cmd.addAll(Arrays.asList(aArgs));
        // Merges stderr into stdout and appends both to the log. Nothing here reads the output, so
        // sending it to a file keeps the child from stalling on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(aDir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/AE_TInstallerTest.log")));
        pb.environment().put("PROCESSOR_ARCHITECTURE", "AMD64");
        // The two roots are passed through these variables, with the values from Start.
        pb.environment().put("bg_data_fastserver_v230", sData.toString());
        pb.environment().put("bg_prog_fastserver_v230", sProg.toString());
        // The value returned is the child's exit status, which the tests compare with expected
        // codes.
        return pb.start().waitFor();
    }

    /** A new folder with the files, given as name, text, name, text ... */
    private static File Folder(String aName, String... aFiles) throws IOException
    {
        // The folder itself is made only by mkdirs of a file's parent, so a call with no files
        // returns a path that may not exist. aFiles must hold pairs; an odd count throws on the
        // missing text. A name may contain slashes: "tics/t" gives the file t in the subfolder
        // tics. Because the name resolves under sDir, "data/i8" writes into sData.
        File f = sDir.resolve(aName).toFile();
        for (int i = 0; i < aFiles.length; i += 2)
        {
            File fil = new File(f, aFiles[i]);
            fil.getParentFile().mkdirs();
            Files.writeString(fil.toPath(), aFiles[i + 1]);
        }
        return f;
    }

    /** A .ae document of the elements. */
    private static String AE(String aElements)
    {
        // The root element, without attributes. A test that needs license= on the root writes its
        // own root element.
        return "<install>" + aElements + "</install>";
    }

    /** A configtool element setting the key to "yes", with the attributes. */
    private static String Set(String aKey, String aAttributes)
    {
        // For example, Set("/I12/Lic", "license=\"aeps2\"") gives <configtool license="aeps2">
        // with one set command. Empty attributes leave "<configtool >", which is still valid XML.
        return "<configtool " + aAttributes + "><cmd nam=\"set\"><key>" + aKey + "</key><val>yes</val></cmd></configtool>";
    }

    /** The text form of a ticket of the task with one parameter "Mode". */
    private static String Ticket(String aTask, String aName, boolean aBuiltin, String aMode)
    {
        return "com.ralletor.bg.core.server.ticket.AT_TTicket [ \"jft://host/" + aTask + "/" + aName + "\" " + (aBuiltin ? "TRUE" : "FALSE")
            + " Hashtable { \"Mode\" = \"" + aMode + "\" } Array(java.lang.String) { \"OK\" \"Error\" } Hashtable { } null FALSE null"
            + " Hashtable { \"Modified\" = Date(1000) } ]";
    }

    /**
     * Writes a zip with one entry, readme.txt. The tests expect it unpacked to
     * StoreAgent/Packages/<base name>/readme.txt.
     */
    private static void Stag(File aFile) throws IOException
    {
        // Closing the stream writes the zip's central directory; without it the file is not a
        // readable zip.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(aFile)))
        {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("package".getBytes());
        }
    }

    /** The value at the key of the config tree, null when it is not set. */
    private static Object Get(String aKey)
    {
        // Any exception, including the one for a key that is not set, is turned into null. This is
        // what lets assertNull check that a key was removed or never written.
        try
        {
            return sCFS.Get(aKey);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Test
    void folderInstallsCfsInNameOrderThenAeThenContainerAndStag() throws Exception
    {
        // a.cfs and b.cfs both set /I1/Name, and b is expected, so the .cfs files run in name
        // order and b.cfs runs last. c.cfs sets /I1/Order and d.ae removes it, which shows .ae
        // files run after all .cfs files. e.ae_ is not run by a folder install.
        File f = Folder("i1", "b.cfs", "\"/I1/Name\" \"b\"", "a.cfs", "\"/I1/Name\" \"a\"", "c.cfs", "\"/I1/Order\" \"cfs\"",
            "d.ae", AE("<configtool><cmd nam=\"rm\"><key>/I1/Order</key></cmd></configtool>" + Set("/I1/Ae", "")),
            "e.ae_", AE(Set("/I1/Skipped", "")));
        Stag(new File(f, "p.stag"));
        assertEquals(0, Install("--folder=" + f));
        assertEquals("b", Get("/I1/Name"));
        assertNull(Get("/I1/Order"));
        assertEquals("yes", Get("/I1/Ae"));
        assertNull(Get("/I1/Skipped"));
        assertTrue(new File(sData, "JobContainers/ExampleJobContainer").isDirectory());
        assertTrue(new File(sData, "StoreAgent/Packages/p/readme.txt").isFile());
    }

    @Test
    void fileInstallsOneFileAndRefusesOtherSuffixes() throws Exception
    {
        File f = Folder("i2", "x.ae_", AE(Set("/I2/Ae_", "")), "x.txt", "");
        // Given directly with --file, an .ae_ file is installed, unlike in a folder. A .txt file
        // ends with status 12.
        assertEquals(0, Install("--file=" + new File(f, "x.ae_")));
        assertEquals("yes", Get("/I2/Ae_"));
        assertEquals(12, Install("--file=" + new File(f, "x.txt")));
    }

    @Test
    void fileNamedWithoutItsFolderIsInstalledFromTheFolderItIsRunIn() throws Exception
    {
        File f = Folder("i2b", "x.ae", AE(Set("/I2/Bare", "")));
        // The bare name is resolved against the child's working folder, which InstallIn sets to f.
        assertEquals(0, InstallIn(f, "--file=x.ae"));
        assertEquals("yes", Get("/I2/Bare"));
    }

    @Test
    void aFailureInAnEarlierFolderIsTheExitStatus() throws Exception
    {
        File bad = Folder("i1bad", "a.ae", AE("<configtool><cmd nam=\"nope\"/></configtool>"));
        File good = Folder("i1good", "a.ae", AE(Set("/I1/Later", "")));
        // The two folders are joined with the platform's path separator in one --folder argument.
        // The unknown command "nope" fails the first folder, but the second is still installed.
        // The exit status keeps only the low byte of 2001, that is 209.
        assertEquals(2001 & 0xFF, Install("--folder=" + bad + File.pathSeparator + good));
        assertEquals("yes", Get("/I1/Later"));
    }

    @Test
    void configToolSetsBranchesRemovesAndSmartNamesAreImported() throws Exception
    {
        // importsn_job.cfs writes under /Resources/tname_user_v010. base="/I3/Base" puts Keep and
        // New under that branch. overwrite="0" leaves keep.cfs's "old" in place, while the missing
        // New is still written. type="bg" turns the text BG_TUInt32(7) into that type. mkbranch
        // a/b makes /I3/Br/a with the key b. The pattern [t.*] removes the branch t1 but not u1.
        File f = Folder("i3", "importsn_job.cfs", "\"/Resources/tname_user_v010/JobName\" BG_TTree(null) { \"Method\" = BG_TTree(\"job\") }",
            "keep.cfs", "\"/I3/Base/Keep\" \"old\"", "rm1.cfs", "\"/I3/Rm/t1/x\" \"1\"", "rm2.cfs", "\"/I3/Rm/u1/x\" \"1\"",
            "z.ae", AE("<configtool><cmd nam=\"set\" base=\"/I3/Base\" overwrite=\"0\"><key>Keep</key><val>new</val>"
                + "<key>New</key><val type=\"bg\">BG_TUInt32(7)</val></cmd>"
                + "<cmd nam=\"mkbranch\" base=\"/I3/Br\"><key>a/b</key></cmd>"
                + "<cmd nam=\"rm\"><pat>/I3/Rm/[t.*]/x</pat></cmd></configtool>"));
        assertEquals(0, Install("--folder=" + f));
        assertEquals("job", Get("/Resources/tname_user_v010/JobName/Method"));
        assertEquals("old", Get("/I3/Base/Keep"));
        assertEquals(7, ((BG_TUInt32) Get("/I3/Base/New")).intValue());
        assertEquals("b", sCFS.KeysAt("/I3/Br/a").elementAt(0));
        assertNull(Get("/I3/Rm/t1/x"));
        assertEquals("1", Get("/I3/Rm/u1/x"));
    }

    @Test
    void bgmwToolRegistersServersAndPrograms() throws Exception
    {
        // Pn fills slot n+1 of Parameters and the slots not given stay null: P0 goes to index 1
        // and P2 to index 3. The 35 asked for is stored as 20.
        File f = Folder("i4", "a.ae", AE("<bgmwtool>"
            + "<cmd nam=\"addserver\"><arg nam=\"name\">I4Server</arg><arg nam=\"program\">Java</arg><arg nam=\"P0\">com.x.Main</arg>"
            + "<arg nam=\"P2\">-Dx=1</arg><arg nam=\"startuporder\">5</arg></cmd>"
            + "<cmd nam=\"nrofinstances\"><arg nam=\"name\">I4Server</arg><arg nam=\"nr\">35</arg></cmd>"
            + "<cmd nam=\"addprogram\"><arg nam=\"name\">I4Prog</arg><arg nam=\"executable-win\">a.exe</arg>"
            + "<arg nam=\"executable-win64\">b.exe</arg></cmd></bgmwtool>"));
        assertEquals(0, Install("--folder=" + f));
        String key = "/Servers/BGMD/Servers/I4Server/";
        assertEquals("Java", Get(key + "Program"));
        assertEquals(new Vector<>(Arrays.asList(null, "com.x.Main", null, "-Dx=1")), Get(key + "Parameters"));
        assertEquals(5, ((BG_TUInt32) Get(key + "StartupOrder")).intValue());
        assertEquals(20, ((BG_TUInt32) Get(key + "NrOfInstances")).intValue());
        // On this host, which is set up as 64-bit, only the win64 executable is stored.
        assertTrue(((BG_TList) Get(key + "Configurations")).contains("RunAsSlaveFailSafe"));
        assertEquals("b.exe", Get("/Servers/BGMD/Programs/I4Prog/Executable-win64"));
        assertNull(Get("/Servers/BGMD/Programs/I4Prog/Executable-win"));
    }

    @Test
    void taskToolAddsTasksWithTicketsImplementationsAndTemplateNames() throws Exception
    {
        // Written to the program root before the install, so the addtask's ticket I5Task can be
        // found.
        Files.writeString(new File(sProg, "dat/tickets/I5Task.ticket").toPath(), Ticket("I5Task", "Default", false, "fast"));
        // From the inputs "+GRX,GRY,STA,PDF", only GRX and PDF reach InputFormats. The same
        // addtask runs again after addimpl, which is the update case the comment below refers to.
        String addtask = "<cmd nam=\"addtask\"><arg nam=\"name\">I5Task</arg><arg nam=\"ticket\">I5Task</arg>"
            + "<arg nam=\"inputs\">+GRX,GRY,STA,PDF</arg><arg nam=\"localization\">i5task</arg></cmd>";
        File f = Folder("i5", "a.ae", AE("<tasktool>" + addtask
            + "<cmd nam=\"addimpl\"><arg nam=\"name\">I5Task</arg><arg nam=\"server\">I5Server</arg><arg nam=\"tpi\">2</arg></cmd>"
            + addtask
            + "<cmd nam=\"addtask\"><arg nam=\"name\">I5Gone</arg></cmd><cmd nam=\"remtask\"><arg nam=\"name\">I5Gone</arg></cmd>"
            + "<cmd nam=\"addtname\"><arg nam=\"resource\">tname_user_v010</arg><arg nam=\"template\">JobCode</arg>"
            + "<arg nam=\"format\">@J@</arg></cmd></tasktool>"));
        assertEquals(0, Install("--folder=" + f));
        assertEquals("fast", new AT_TProxy("localhost", true).Load("I5Task/Default").Parameters().get("Mode"));
        String key = "/Tasks/Instances/I5Task/";
        // localization="i5task" leaves a tree at /Resources/Localization/tm/i5task.
        assertTrue(Get("/Resources/Localization/tm/i5task") instanceof BG_TTree);
        assertEquals(Arrays.asList("GRX", "PDF"), Get(key + "InputFormats"));
        // an update adds the task again: its implementations stay
        assertEquals("I5Server", Get(key + "Hosts/@localhost/Server"));
        assertEquals(2, ((BG_TUInt32) Get(key + "Hosts/@localhost/TasksPerInstance")).intValue());
        // I5Gone is added and then removed in the same file, so its branch must not be there.
        assertNull(Get("/Tasks/Instances/I5Gone"));
        // The format @J@ is stored as %J%.
        assertEquals("%J%", Get("/Resources/tname_user_v010/JobCode/Format"));
    }

    @Test
    void ticketCltImportsSavesAndRemovesTickets() throws Exception
    {
        // The built-in ticket B, with Mode "first", is saved from the program root before the
        // import. The import then brings another B with Mode "shipped", and that one must not
        // replace it.
        Files.writeString(new File(sProg, "dat/tickets/I6B.ticket").toPath(), Ticket("I6Task", "B", true, "first"));
        File f = Folder("i6", "tics/t", Ticket("I6Task", "T1", false, "imported"), "tics/b", Ticket("I6Task", "B", true, "shipped"),
            "a.ae", AE("<ticketclt><cmd nam=\"save\"><path>I6Task/B</path><ticket>I6B</ticket></cmd>"
                + "<cmd nam=\"save\"><path>I6Task/Old</path><ticket>I6B</ticket></cmd>"
                + "<cmd nam=\"import\"><folder>tics</folder></cmd>"
                + "<cmd nam=\"rm\"><path>I6Task/Old</path></cmd></ticketclt>"));
        assertEquals(0, Install("--folder=" + f));
        AT_TProxy at = new AT_TProxy("localhost", true);
        assertEquals("imported", at.Load("I6Task/T1").Parameters().get("Mode"));
        // a built-in ticket that is installed already is kept
        assertEquals("first", at.Load("I6Task/B").Parameters().get("Mode"));
        // Old was saved and then removed in the same file, so it has no attributes and does not
        // appear in the list below.
        assertNull(at.getTicketAttributes("I6Task/Old"));
        assertEquals(Arrays.asList("B", "T1"), at.TicketsAt("I6Task", "*", "*"));
    }

    @Test
    void ticketOfTheJfttFormIsImportedUnderItsTask() throws Exception
    {
        File f = Folder("i6j", "tics/t", Ticket("I6JTask", "J1", false, "jftt").replace("jft://", "jftt://"),
            "a.ae", AE("<ticketclt><cmd nam=\"import\"><folder>tics</folder></cmd></ticketclt>"));
        assertEquals(0, Install("--folder=" + f));
        assertEquals("jftt", new AT_TProxy("localhost", true).Load("I6JTask/J1").Parameters().get("Mode"));
    }

    @Test
    void resourceCltsCopyIntoTheirFolders() throws Exception
    {
        // Each row gives the element name, the file's path inside the import folder, and the
        // target folder under sData. The import folder has the element's name, and the file's text
        // is that name too. The cad and gv rows keep their subfolder, T1 or G1, below the target.
        String[][] clts = { { "aalclt", "a.aal", "custom/dat/ArtPro Action Lists" }, { "palclt", "p.pal", "custom/dat/PDF Action Lists" },
            { "markclt", "m.mrk", "marks/dat" }, { "dynamicmarkclt", "d.dm", "marks/DynamicMarks" }, { "prcclt", "r.prc", "custom/dat/prc" },
            { "ttclt", "t.tt", "custom/dat/tiling" }, { "notiftemplclt", "n.html", "Notification/templates" }, { "scriptclt", "s.js", "scripts" },
            { "cadclt", "T1/c.cad", "custom/dat/cad" }, { "gvclt", "G1/g.gv", "custom/dat/gv" } };
        List<String> files = new ArrayList<>();
        StringBuilder ae = new StringBuilder();
        for (String[] c : clts)
        {
            files.addAll(Arrays.asList(c[0] + "/" + c[1], c[0]));
            ae.append("<" + c[0] + "><cmd nam=\"import\"><folder>" + c[0] + "</folder></cmd></" + c[0] + ">");
        }
        files.addAll(Arrays.asList("a.ae", AE(ae.toString())));
        assertEquals(0, Install("--folder=" + Folder("i7", files.toArray(new String[0]))));
        for (String[] c : clts)
            assertEquals(c[0], Files.readString(new File(new File(sData, c[2]), c[1]).toPath()));
    }

    @Test
    void fileOpMakesFoldersCopiesAndDeletes() throws Exception
    {
        // Files already in sData/i8 before the install: one to keep, one to delete, and a tree to
        // delete.
        Folder("data/i8", "old/sub/o.txt", "o", "keep.txt", "kept", "gone.txt", "g");
        // %DATAROOT% stands for sData and %CURR_DATAFOLDER% for the folder being installed, as the
        // assertions below show. ifexists="1" skips the missing source without failing.
        // overwrite="0" keeps "kept". The namefilter lets copytree copy only y.pdf, with its
        // subfolder.
        File f = Folder("i8", "src/x.txt", "x", "src/sub/y.pdf", "y", "src/sub/z.txt", "z",
            "a.ae", AE("<fileop><mkdir><dir>%DATAROOT%/i8/new</dir></mkdir>"
                + "<copyfile><src>%CURR_DATAFOLDER%/src/x.txt</src><tgt>%DATAROOT%/i8/new/x.txt</tgt></copyfile>"
                + "<copyfile ifexists=\"1\"><src>%CURR_DATAFOLDER%/nope</src><tgt>%DATAROOT%/i8/nope</tgt></copyfile>"
                + "<copyfile overwrite=\"0\"><src>%CURR_DATAFOLDER%/src/x.txt</src><tgt>%DATAROOT%/i8/keep.txt</tgt></copyfile>"
                + "<copytree namefilter=\".*\\.pdf\"><src>%CURR_DATAFOLDER%/src</src><tgt>%DATAROOT%/i8/tree</tgt></copytree>"
                + "<deletefile><fil>%DATAROOT%/i8/gone.txt</fil></deletefile>"
                + "<deletetree><dir>%DATAROOT%/i8/old</dir></deletetree></fileop>"));
        assertEquals(0, Install("--folder=" + f));
        assertEquals("x", Files.readString(sDir.resolve("data/i8/new/x.txt")));
        assertFalse(new File(sData, "i8/nope").exists());
        assertEquals("kept", Files.readString(sDir.resolve("data/i8/keep.txt")));
        assertTrue(new File(sData, "i8/tree/sub/y.pdf").isFile());
        assertFalse(new File(sData, "i8/tree/sub/z.txt").exists());
        assertFalse(new File(sData, "i8/tree/x.txt").exists());
        assertFalse(new File(sData, "i8/gone.txt").exists());
        assertFalse(new File(sData, "i8/old").exists());
    }

    @Test
    void scriptsRunWithTheHostObjects() throws Exception
    {
        // Two tickets, S1 and X, are saved under I9Task. Count('I9Task', 'S.*') gives 1, and
        // CheckLicense gives false here, so N is "1false". The next configtool expands %N%, the
        // variable the script put, into /I9/N.
        Files.writeString(new File(sProg, "dat/tickets/I9T.ticket").toPath(), Ticket("I9Task", "S1", false, "s"));
        File f = Folder("i9", "a.cfs", "\"/I9/A\" \"moved\"",
            "b.ae", AE("<ticketclt><cmd nam=\"save\"><path>I9Task/S1</path><ticket>I9T</ticket></cmd>"
                + "<cmd nam=\"save\"><path>I9Task/X</path><ticket>I9T</ticket></cmd></ticketclt>"
                + "<script type=\"javascript\">configtool.MoveEntry('/I9/A', '/I9/B');"
                + " variables.Put('N', '' + ticketclt.Count('I9Task', 'S.*') + flex.CheckLicense('aeps2'));</script>"
                + "<configtool><cmd nam=\"set\"><key>/I9/N</key><val>%N%</val></cmd></configtool>"));
        assertEquals(0, Install("--folder=" + f));
        assertNull(Get("/I9/A"));
        assertEquals("moved", Get("/I9/B"));
        assertEquals("1false", Get("/I9/N"));
        // the Nashorn engines in strict mode refuse an undeclared variable
        File s = Folder("i9s", "s.cfs", "\"/I9/S1\" \"x\"",
            "s.ae", AE("<script type=\"javascript\">configtool.MoveEntry('/I9/S1', '/I9/S2'); undeclared = 1;</script>"));
        assertEquals(2001 & 0xFF, Install("--folder=" + s, "--jsengine=nashorn8"));
        assertEquals("x", Get("/I9/S2"));
    }

    @Test
    void jobAndContainerCltsResurrectAndDeleteJobsAndMakeTheExampleContainer() throws Exception
    {
        // jobA has only a .job text, with a Name and Parameters. jobB has only a PDF. The test
        // makes jobB a job itself, so that deletejob has a job to delete.
        File f = Folder("i10", "jobA/.job", "Hashtable { \"Name\" = \"Brochure\" \"Parameters\" = Hashtable { \"Customer\" = \"Acme\" } }",
            "jobB/page.pdf", "p",
            "a.ae", AE("<jobclt><cmd nam=\"resurrectjob\"><src>%CURR_DATAFOLDER%/jobA</src></cmd>"
                + "<cmd nam=\"deletejob\"><src>%CURR_DATAFOLDER%/jobB</src></cmd></jobclt>"
                + "<containerclt><cmd nam=\"addexamplejobcontainer\"/></containerclt>"));
        J_TProxy jobs = new J_TProxy("localhost");
        BG_TURL b = BG_TURL.LocalToBG_TURL(new File(f, "jobB").toString());
        jobs.ResurrectJob(b, null);
        assertEquals(0, Install("--folder=" + f));
        String jid = jobs.IsFolderOfJob(BG_TURL.LocalToBG_TURL(new File(f, "jobA").toString()));
        assertEquals("Acme", jobs.GetJobParameters(jid).get("Customer"));
        // The .job's Name comes back as the parameter JobName.
        assertEquals("Brochure", jobs.GetJobParameters(jid).get("JobName"));
        // deleted, the job's folder stays as a plain folder
        assertNull(jobs.IsFolderOfJob(b));
        assertTrue(new File(f, "jobB/page.pdf").isFile());
        assertTrue(new File(sData, "JobContainers/ExampleJobContainer").isDirectory());
    }

    @Test
    void stagFilesGoToTheStoreAgentAndFailuresAreCounted() throws Exception
    {
        // bad.stag is plain text, not a zip; good.stag is still unpacked. The status is the low
        // byte of 4000 plus one failure, 4001, that is 161.
        File f = Folder("i11", "bad.stag", "no package");
        Stag(new File(f, "good.stag"));
        assertEquals((4000 + 1) & 0xFF, Install("--folder=" + f));
        assertTrue(new File(sData, "StoreAgent/Packages/good/readme.txt").isFile());
    }

    @Test
    void licensedElementsAreSkippedAndConditionsDecide() throws Exception
    {
        // No license is present for aeps2 here, as the script test's CheckLicense shows. The
        // license on the root element skips the whole of a.ae, and license= on an element skips
        // that element alone. %BITS% is not 32 on this host set up as 64-bit. NOPE is not defined,
        // so variableUnDefined holds. The last element is skipped for its license before its
        // condition is read, so the exit status stays 0.
        File f = Folder("i12", "a.ae", "<install license=\"aeps2\">" + Set("/I12/Root", "") + "</install>",
            "b.ae", AE(Set("/I12/Lic", "license=\"aeps2\"") + Set("/I12/LicOr", "license=\"aeps2,aesaas\"")
                + Set("/I12/NoLic", "nolicense=\"aeps2\"") + Set("/I12/OnMaster", "condition=\"onmaster\"")
                + Set("/I12/Bits32", "condition=\"%BITS%=32\"") + Set("/I12/Undef", "condition=\"variableUnDefined(NOPE)\"")
                // an unknown variable in a condition fails the file, but the condition of an unlicensed element is not read
                + Set("/I12/Cond", "license=\"aeps2\" condition=\"%NOPE%=1\"")));
        assertEquals(0, Install("--folder=" + f));
        assertNull(Get("/I12/Root"));
        assertNull(Get("/I12/Lic"));
        assertNull(Get("/I12/LicOr"));
        assertEquals("yes", Get("/I12/NoLic"));
        assertEquals("yes", Get("/I12/OnMaster"));
        assertNull(Get("/I12/Bits32"));
        assertEquals("yes", Get("/I12/Undef"));
    }
}
