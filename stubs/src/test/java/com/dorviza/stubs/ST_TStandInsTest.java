package com.dorviza.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C1 by name, C2, C3 and C4 against the BGMD, CFS and EventBroker stand-ins. */
class ST_TStandInsTest
{
    private static File sRoot;

    @BeforeAll
    static void Start() throws Exception
    {
        sRoot = Files.createTempDirectory("standins").toFile();
        ST_TStandIns.Start(sRoot);
    }

    @Test
    void namedServerIsFoundThroughBGMD() throws Exception
    {
        BGM_TServer srv = new BGM_TServer("EchoServer");
        srv.SetHandler((aServer, aRequest) -> "echo " + aRequest.get("P1"));
        assertEquals("echo hi", new BGM_TClient("localhost", "EchoServer").RPC("Echo", "hi"));
        assertTrue(new BGM_TProxy("localhost").Servers().contains("EchoServer"));
        srv.Shutdown();
        assertThrows(BGM_TProxy.BGM_EServerNotFound.class, () -> {
            BGM_TClient c = new BGM_TClient();
            c.SetConnectionAddress("localhost", "NoSuchServer", 0, BGM_TClient.OnlyUpAndRunning);
            c.RPC("Echo", "hi");
        });
    }

    @Test
    void configTreeIsReadWrittenAndKept() throws Exception
    {
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        cfs.BranchAt("Jobs").BranchAt("Jobs/A").SetAt("Jobs/A/Name", "first").SetAt("Jobs/B", "second");
        assertEquals("first", cfs.Get("Jobs/A/Name"));
        assertEquals(2, cfs.KeysAt("Jobs").size());
        assertEquals("first", ((BG_TTree) cfs.Get("Jobs")).GetDataOfChild("A/Name", '/'));
        cfs.Delete("Jobs/B");
        assertThrows(CFS_TProxy.CFS_EValueNotSet.class, () -> cfs.Get("Jobs/B"));
        assertThrows(CFS_TProxy.CFS_EIllegalPath.class, () -> cfs.SetAt("Nowhere/X/Y", "v"));
        // the tree is kept in DATAROOT/CFS/Config.db
        try (FileInputStream in = new FileInputStream(new File(sRoot, "CFS/Config.db")))
        {
            BG_TTree saved = (BG_TTree) new BG_TInputStream(in).ReadObject();
            assertEquals("first", saved.GetDataOfChild("Jobs/A/Name", '/'));
            assertNull(saved.GetChild("Jobs/B", '/'));
        }
    }

    @Test
    void serverPropertiesComeFromTheConfigTree() throws Exception
    {
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        cfs.BranchAt("Servers").BranchAt("Servers/Test").BranchAt("Servers/Test/Properties")
            .SetAt("Servers/Test/Properties/test.plain", "value").SetAt("Servers/Test/Properties/test.root", "@DATAROOT/sub");
        System.setProperty("DATAROOT", "/data");
        BGM_TServer.IniConfigParameters("Servers/Test/Properties", "localhost");
        assertEquals("value", System.getProperty("test.plain"));
        assertEquals("/data/sub", System.getProperty("test.root"));
    }

    @Test
    void eventsReachMatchingListenersOnly() throws Exception
    {
        LinkedBlockingQueue<Hashtable> got = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Hashtable> other = new LinkedBlockingQueue<>();
        EB_TListener alerts = new EB_TListener("localhost");
        alerts.SetHandler(got::add);
        Hashtable f = new Hashtable();
        f.put("Type", "Alert");
        alerts.AddFilter(f);
        EB_TListener backups = new EB_TListener("localhost");
        backups.SetHandler(other::add);
        Hashtable g = new Hashtable();
        g.put("Type", "BackupServer");
        backups.AddFilter(g);

        new EB_TSender("localhost").Alert("test", "Disk", "disk full");
        Hashtable ev = got.poll(10, TimeUnit.SECONDS);
        assertEquals("Disk", ev.get("Subject"));
        assertEquals("disk full", ev.get("Msg"));
        assertNull(other.poll(500, TimeUnit.MILLISECONDS));
        alerts.Stop();
        backups.Stop();
    }
}
