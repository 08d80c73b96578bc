/*
 * Runs BG RPC calls against a BGM_TServer shared by the first two tests. It is started before them
 * and shut down after them, and its handler dispatches on the request's "M" entry. The tests check
 * three things: results and exceptions come back to the client, a second server on a port already
 * in use does not hang, and Destroy returns once a running call is let go.
 */
package com.ralletor.bg.core.server.bgmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BG RPC by address: a BGM_TServer with a handler on a port, called by a BGM_TClient(host, port). */
class BGM_TRPCTest
{
    private static BGM_TServer sServer;

    @BeforeAll
    static void Start()
    {
        // Port 0 lets the system pick a free port, which Port() gives back to the clients.
        sServer = new BGM_TServer(0);
        sServer.SetHandler((aServer, aRequest) -> {
            // "M" holds the name of the call, and "P1" holds its first parameter.
            String m = (String) aRequest.get("M");
            if (m.equals("Echo"))
                return aRequest.get("P1");
            if (m.equals("NotSet"))
                throw new CFS_TProxy.CFS_EValueNotSet();
            throw new IllegalStateException("no such call " + m);
        });
    }

    @AfterAll
    static void Stop()
    {
        sServer.Shutdown();
    }

    @Test
    void callsComeBackWithTheirResultOrTheirException() throws Exception
    {
        BGM_TClient client = new BGM_TClient("localhost", sServer.Port());
        BG_TTree tree = new BG_TTree();
        tree.Add("Properties", new BG_TTree("value"));
        assertEquals(tree, client.RPC("Echo", tree));
        // The handler throws for any name but Echo and NotSet, so these two calls must be answered
        // by the server before the handler is reached.
        assertEquals("1.1", client.RPC("GetServerVersion"));
        assertTrue(((BG_TList) client.RPC("GetClients")).size() >= 1);

        // IllegalStateException is not a BG exception, so it comes back as a BG_EException that
        // carries the simple class name and the message.
        BG_EException e = assertThrows(BG_EException.class, () -> client.RPC("Unknown"));
        assertEquals("IllegalStateException", e.GetSubClassName());
        assertEquals("no such call Unknown", e.getMessage());
        // a packable exception is re-created as its own class
        assertThrows(CFS_TProxy.CFS_EValueNotSet.class, () -> client.RPC("NotSet"));
        client.CancelConnection();
    }

    @Test
    void aPortInUseLeavesTheServiceOff() throws Exception
    {
        // Binding the port of sServer a second time is done in its own thread, so that a hang
        // shows up as a thread still alive after the join times out.
        Thread binder = new Thread(() -> new BGM_TServer(sServer.Port()));
        binder.setDaemon(true);
        binder.start();
        binder.join(10000);
        assertFalse(binder.isAlive());
    }

    @Test
    void destroyWhileACallRunsComesToAnEnd() throws Exception
    {
        // entered tells that the handler is inside a call, and release keeps it there until the
        // test lets go.
        CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        BGM_TServer server = new BGM_TServer(0);
        server.SetHandler((aServer, aRequest) -> {
            entered.countDown();
            release.await();
            return Boolean.TRUE;
        });
        BGM_TClient client = new BGM_TClient("localhost", server.Port());
        Thread caller = new Thread(() -> { try { client.RPC("Wait"); } catch (Exception e) { } });
        caller.setDaemon(true);
        caller.start();
        entered.await();
        Thread destroyer = new Thread(server::Destroy);
        destroyer.setDaemon(true);
        destroyer.start();
        // Polls until Destroy waits on a monitor, so the release below happens while it waits.
        while (destroyer.getState() != Thread.State.BLOCKED)
            Thread.sleep(10);
        release.countDown();
        // Once the call returns, Destroy must finish within 10 s.
        destroyer.join(10000);
        assertFalse(destroyer.isAlive());
    }
}
