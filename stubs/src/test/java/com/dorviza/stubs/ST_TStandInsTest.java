package com.dorviza.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BG RPC by name and the config bootstrap against the BGMD and CFS stand-ins. */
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
    void serverPropertiesComeFromTheConfigTree() throws Exception
    {
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        cfs.BranchAt("Servers").BranchAt("Servers/Test").BranchAt("Servers/Test/Properties")
            .SetAt("Servers/Test/Properties/bg.threads.hw", "many")
            .SetAt("Servers/Test/Properties/test.plain", "value").SetAt("Servers/Test/Properties/test.root", "@DATAROOT/sub");
        System.setProperty("DATAROOT", "/data");
        BGM_TServer.IniConfigParameters("Servers/Test/Properties", "localhost");
        assertEquals("value", System.getProperty("test.plain"));
        assertEquals("/data/sub", System.getProperty("test.root"));
    }
}
