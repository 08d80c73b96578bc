package com.dorviza.server.serveradmin.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.server.serveradmin.server.ServerTasks.Configuration;
import com.dorviza.server.serveradmin.server.WindowsUtils.HKEY;
import com.dorviza.stubs.ST_TStandIns;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server administration tasks through ServerTasks, AppSrvTasks and WebSrvTasks, against the stand-ins and serveradminnative. */
class ServerTasksTest
{
    private static File sRoot;
    private static final String sMe = BG_TUtils.HostName();
    private static final BG_TUserInfo sAnna = new BG_TUserInfo("anna", "DOM", null, null);

    private static void Write(File aFile, String aText, boolean aScript) throws Exception
    {
        aFile.getParentFile().mkdirs();
        Files.writeString(aFile.toPath(), aScript ? "#!/bin/sh\n" + aText : aText);
        aFile.setExecutable(aScript);
    }

    @BeforeAll
    static void Start() throws Exception
    {
        sRoot = Files.createTempDirectory("serveradmin").toFile();
        ST_TStandIns.Start(sRoot);
        File state = new File(sRoot, "serveradminnative.txt");
        System.setProperty("serveradminnative.state", state.getPath());
        Write(state, "service\t.\tBGMD\tRUNNING\tSERVICE_AUTO_START\tBGMD\t\"" + sRoot + "/bin/bgmd\" -service\t.\\BGSYSTEM\n"
            + "service\t.\tegwebsrv\tRUNNING\tSERVICE_AUTO_START\tWeb server\t" + sRoot + "/web/bin/tomcat\t.\\BGSYSTEM\n"
            + "service\t.\tEG Application Server\tSTOPPED\tSERVICE_DEMAND_START\tEG Application Server\t" + sRoot + "/app/bin/egappsrv\t.\\BGSYSTEM\n"
            + "registry\tHKEY_LOCAL_MACHINE\tSOFTWARE\\Dorviza\\BG\tVersion\t14.1\n"
            + "registry\tHKEY_LOCAL_MACHINE\tSOFTWARE\\Dorviza\\BG\\Servers\\BGMD\tPort\t8088\n"
            + "user\t.\tadmin\tsecret\tAdministrators\n", false);
        Write(new File(sRoot, "bin/cmd.dat"), "activate.sh -params \"one two\"\n", false);
        Write(new File(sRoot, "bin/activate.sh"), "echo activating $1 $2\nexit 3\n", true);
        Write(new File(sRoot, "bin/..\\com_win\\sa_start_appsrv.bat"), "echo starting application server\n", true);
        Write(new File(sRoot, "web/bin/..\\..\\com_win\\do_websrv_restart.bat"), "echo restarting $1 $2\n", true);
    }

    private static Hashtable<String, String> Job(String aName)
    {
        Hashtable<String, String> job = new Hashtable<String, String>();
        job.put("Name", aName);
        job.put("TaskName", "Normalize");
        job.put("UserName", "anna");
        return job;
    }

    @Test
    void clusterStateComesFromBGMD() throws Exception
    {
        ServerTasks tasks = new ServerTasks();
        assertEquals(ServerTasks.Status.RUNNING, tasks.getStatus());
        assertEquals(ServerTasks.Status.STOPPED, new ServerTasks("nohost.invalid").getStatus());
        assertEquals(Configuration.RunAsMaster, tasks.getConfiguration());
        assertEquals(new ServerInfo(Configuration.RunAsMaster, "1.1", BG_TUtils.BuildNumber()), tasks.getServerInfo(sMe));
        assertEquals(sMe, tasks.getMasterServerName());
        tasks.dispose();
    }

    @Test
    void connectionsAndRunningTasksAreListed() throws Exception
    {
        BGM_TClient pilot = new BGM_TClient("localhost", "LogonServer");
        pilot.RPC("Logon", sAnna, "Pilot");
        new BGM_TClient("localhost", "TaskManager").RPC("SubmitTask", "Default", Job("a.pdf"));
        ServerTasks tasks = new ServerTasks();
        assertTrue(tasks.getConnections().stream().anyMatch(c -> c.getUserID().equals("anna") && c.getApplicationName().equals("Pilot")));
        assertTrue(tasks.getTasks().getExecutingTasks().stream().anyMatch(t -> t.getFileName().equals("a.pdf") && t.getUser().equals("anna")));
        pilot.CancelConnection();
    }

    @Test
    void taskCapabilitiesAreKeptInTheConfigTree() throws Exception
    {
        new CFS_TProxy("localhost").BranchAt("Tasks").BranchAt("Servers").BranchAt("Servers/BGMD").BranchAt("Servers/BGMD/Servers")
            .BranchAt("Servers/BGMD/Servers/ViewServer").BranchAt("Resources").BranchAt("Resources/Viewer");
        ServerTasks tasks = new ServerTasks();
        TaskCapabilities caps = tasks.getTaskCapabilities();
        assertTrue(caps.isCanRunTasks() && caps.isViewServerEnabled() && caps.getMaxViewServers() == 4);
        caps.setCanRunTasks(false);
        caps.setMaxViewServers(2);
        tasks.setTaskCapabilities(caps);
        assertEquals(caps, tasks.getTaskCapabilities());
    }

    @Test
    void satellitesAreListedAndRemoved() throws Exception
    {
        BGM_TProxy bgmd = new BGM_TProxy("localhost");
        bgmd.AddHost("sat1.invalid", "RunAsSlave", Boolean.TRUE);
        bgmd.AddHost("sat2.invalid", "RunAsFailSafe", Boolean.TRUE);
        bgmd.AddHost("idle.invalid", "RunAsIdle", Boolean.TRUE);
        ServerTasks tasks = new ServerTasks();
        SatelliteInfo sat2 = new SatelliteInfo(Configuration.RunAsFailSafe, "sat2.invalid");
        assertEquals(Set.of(new SatelliteInfo(Configuration.RunAsSlave, "sat1.invalid"), sat2), tasks.getSatellites(false));
        // the satellite itself can't be reached here, but this master forgets it first
        assertThrows(UnknownHostException.class, () -> tasks.removeSatellite("sat1.invalid"));
        assertEquals(Set.of(sat2), tasks.getSatellites(false));
        bgmd.RemoveHost("sat2.invalid");
        bgmd.RemoveHost("idle.invalid");
    }

    @Test
    void configurationChangesAndARefusalIsRolledBack() throws Exception
    {
        ServerTasks tasks = new ServerTasks();
        // BGMD refuses to make the master a satellite of itself; the master links are undone
        assertFalse(tasks.changeConfiguration(Configuration.RunAsSlave, "localhost"));
        assertEquals(Configuration.RunAsMaster, tasks.getConfiguration());
        assertTrue(new BGM_TProxy("localhost").GetHosts("*").isEmpty());
        assertTrue(tasks.changeConfiguration(Configuration.RunAsIdle, null));
        assertEquals(Configuration.RunAsIdle, tasks.getConfiguration());
        assertThrows(ServerTasks.NotAMasterException.class, () -> tasks.changeConfiguration(Configuration.RunAsSlave, "localhost"));
        assertTrue(tasks.changeConfiguration(Configuration.RunAsMaster, ""));
    }

    @Test
    void prepareStopRefusesLogonsAlertsAndHoldsTasks() throws Exception
    {
        LinkedBlockingQueue<Hashtable> alerts = new LinkedBlockingQueue<Hashtable>();
        EB_TListener listener = new EB_TListener("localhost");
        listener.SetHandler(alerts::add);
        listener.AddFilter(new Hashtable<String, String>(java.util.Map.of("Type", "Alert")));
        ServerTasks tasks = new ServerTasks();
        tasks.prepareStop();
        assertEquals("serveradminwizard.shutdown", alerts.poll(10, TimeUnit.SECONDS).get("Subject"));
        listener.Stop();
        BGM_TClient pilot = new BGM_TClient("localhost", "LogonServer");
        assertEquals("Logon_ELogonRefused", assertThrows(BG_EException.class, () -> pilot.RPC("Logon", sAnna, "Pilot")).GetSubClassName());
        new BGM_TClient("localhost", "TaskManager").RPC("SubmitTask", "Stop", Job("b.pdf"));
        assertEquals(1, tasks.getTasks().getNrOfWaitingTasks());
        tasks.undoPrepareStop();
        assertEquals(0, tasks.getTasks().getNrOfWaitingTasks());
        pilot.RPC("Logon", sAnna, "Pilot");
        pilot.CancelConnection();
    }

    @Test
    void undoPrepareStopOnASatelliteRegistersItsTasksAgain() throws Exception
    {
        BGM_TProxy bgmd = new BGM_TProxy("localhost");
        bgmd.AddHost("localhost", "RunAsMaster", Boolean.TRUE);
        assertTrue(bgmd.SetServerConfiguration("RunAsSlave"));
        TM_TProxy tm = new TM_TProxy("localhost", 1, 2);
        tm.UnRegisterTaskImplementor(sMe);
        String id = (String) new BGM_TClient("localhost", "TaskManager").RPC("SubmitTask", "Satellite", Job("c.pdf"));
        assertEquals("2", tm.GetTaskInfo(id).get("State"));
        new ServerTasks().undoPrepareStop();
        assertEquals("3", tm.GetTaskInfo(id).get("State"));
        bgmd.SetServerConfiguration("RunAsMaster");
        bgmd.RemoveHost("localhost");
    }

    @Test
    void centralResourcesAreRedirected() throws Exception
    {
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        cfs.BranchAt("Resources").BranchAt("Resources/Marks").SetAt("Resources/Marks/RootDirectory", new BG_TURL("file://oldhost/marks"))
            .BranchAt("Resources/Marks/Resources").SetAt("Resources/Marks/Resources/srvA", "Marks")
            .BranchAt("Resources/Fonts").SetAt("Resources/Fonts/RootDirectory", new CFS_TLink(2, "rootdirplugin.dll", "fonts"))
            .BranchAt("Resources/Fonts/Resources").SetAt("Resources/Fonts/Resources/srvB", "Fonts");
        ServerTasks tasks = new ServerTasks();
        assertEquals(Set.of("oldhost", sMe), Set.copyOf(tasks.getResourceHosts()));
        tasks.redirectCentralResources("newhost");
        assertEquals(new BG_TURL("file://newhost/marks"), cfs.Get("Resources/Marks/RootDirectory"));
        assertEquals(new BG_TURL("file://newhost/fonts"), cfs.Get("Resources/Fonts/RootDirectory"));
        cfs.Delete("Resources/Marks").Delete("Resources/Fonts");
    }

    @Test
    void systemAccountIsChangedOnBGMDAndTheWebServer() throws Exception
    {
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        cfs.BranchAt("Resources").BranchAt("Resources/Store").SetAt("Resources/Store/RootDirectory", new BG_TURL("file://storehost/store"))
            .BranchAt("Resources/Store/Resources").SetAt("Resources/Store/Resources/srvC", "Store")
            .BranchAt("Servers").BranchAt("Servers/FileServer").BranchAt("Servers/FileServer/RootNodes")
            .SetAt("Servers/FileServer/RootNodes/Jobs", new BG_TURL("file://jobhost/jobs"));
        ServerTasks tasks = new ServerTasks();
        assertNull(tasks.getSystemAccount());
        BG_TUserInfo svc = new BG_TUserInfo("svc", "DOM", null, null);
        List<String> results = new ArrayList<String>();
        for (OperationResult r : tasks.modifySystemAccount(svc, "pw1"))
            results.add(r.getHost() + " " + r.getSubject() + " " + r.getStatus());
        // The results come one per place: BGMD and the web server on this host are changed, while
        // the application server, the host of the Store resource and the host of the FileServer
        // root node each need intervention.
        assertEquals(List.of(sMe + " BGMD OK", sMe + " TOMCAT OK", sMe + " APPSRV NEEDSINTERVENTION",
            "storehost RESOURCE NEEDSINTERVENTION", "jobhost CONTAINER NEEDSINTERVENTION"), results);
        assertEquals(svc, tasks.getSystemAccount());
        assertEquals("DOM\\svc", new Service("egwebsrv").getConfiguration().getServiceStartName());
        assertThrows(BGM_TProxy.BGM_ECannotChangePassword.class, () -> tasks.modifySystemAccount(svc, "pw1", "pw2"));
        new BGM_TProxy("localhost").SetServiceAccount(new BG_TUserInfo("BGSYSTEM", sMe, null, null), "pw0");
        cfs.Delete("Resources/Store").Delete("Servers/FileServer");
    }

    @Test
    void serverStartsStopsAndActivatesAsAWindowsService() throws Exception
    {
        ServerTasks tasks = new ServerTasks();
        tasks.stopServer();
        assertEquals(Service.ServiceStatus.STOPPED, new Service("BGMD").getStatus());
        tasks.startServer();
        assertEquals(Service.ServiceStatus.RUNNING, new Service("BGMD").getStatus());
        assertThrows(Service.ServiceDoesNotExistException.class, () -> new Service("nohost.invalid", "BGMD").getStatus());
        List<Object> lines = new ArrayList<Object>();
        tasks.addObserver((o, aLine) -> lines.add(aLine));
        // The result is the script's exit status, 3 from activate.sh. Its one output line reaches
        // the observer, with the quoted "one two" split into two arguments.
        assertEquals(3, tasks.activateServer());
        assertEquals(List.of("activating one two"), lines);
        assertArrayEquals(new String[] { "BGMD" }, WindowsUtils.getRegistryKeys(HKEY.HKEY_LOCAL_MACHINE, "SOFTWARE\\Dorviza\\BG\\Servers"));
        assertEquals("14.1", WindowsUtils.getRegistryStringValue(HKEY.HKEY_LOCAL_MACHINE, "SOFTWARE\\Dorviza\\BG", "Version"));
        assertTrue(WindowsUtils.logon("admin", null, "secret") && WindowsUtils.isLocalAdministrator("admin"));
        assertFalse(WindowsUtils.logon("admin", null, "wrong") || WindowsUtils.isBGAdministrator("admin"));
        // the library loaded where it lies on the class path stays there for the next process
        assertNotNull(Service.class.getResource("/" + System.mapLibraryName("serveradminnative")));
    }

    @Test
    void applicationAndWebServerScriptsRun() throws Exception
    {
        AppSrvTasks appsrv = new AppSrvTasks();
        assertEquals(Service.ServiceStatus.STOPPED, appsrv.getApplicationServerStatus());
        List<Object> lines = new ArrayList<Object>();
        appsrv.addObserver((o, aLine) -> lines.add(aLine));
        assertEquals(0, appsrv.startApplicationServer());
        assertEquals(List.of("starting application server"), lines);
        File logs = new File(sRoot, "tomcat/logs");
        logs.mkdirs();
        System.setProperty("catalina.home", logs.getParent());
        new WebSrvTasks().restartWebServer();
        String log = "";
        // The restart finishes after the call returns, so the log folder is polled up to 50 times
        // at 100 ms, about 5 seconds in all, until a file holds a full line.
        for (int i = 0; i < 50 && !log.contains("\n"); i++, Thread.sleep(100))
            for (File f : logs.listFiles())
                log = Files.readString(f.toPath());
        assertEquals("restarting nh np\n", log);
    }
}
