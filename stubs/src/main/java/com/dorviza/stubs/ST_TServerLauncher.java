package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the ServerLauncher, which is not in the tree: it keeps the servers of its host
 * running that the config tree marks so (Servers/BGMD/Servers/NAME/AlwaysRunning true).
 * Reconfigure reads those marks again and has BGMD start each marked server that does not run;
 * it answers the names of the servers it started.
 */
public class ST_TServerLauncher extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TServerLauncher.class);

    public ST_TServerLauncher()
    {
        Serve("ServerLauncher");
    }

    private BG_TList Reconfigure() throws Exception
    {
        String host = System.getProperty("bg.bgmd", "localhost");
        CFS_TProxy cfs = new CFS_TProxy(host);
        BGM_TProxy bgmd = new BGM_TProxy(host);
        BG_TList started = new BG_TList();
        try
        {
            BG_TTree servers = (BG_TTree) cfs.Get("Servers/BGMD/Servers");
            for (String name : servers.GetChildrenList())
                if (Boolean.TRUE.equals(servers.GetDataOfChild(name + "/AlwaysRunning", '/')) && !bgmd.IsRunning(name))
                {
                    // a client that asks for the server as needed makes BGMD start it
                    new BGM_TClient(host, name).CancelConnection();
                    started.addElement(name);
                    sLogger.info("started " + name);
                }
        }
        finally
        {
            cfs.CancelConnection();
            bgmd.CancelConnection();
        }
        return started;
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        if (m.equals("Reconfigure"))
            return Reconfigure();
        throw Error("SL_ENotImplemented", "ServerLauncher stand-in: no call " + m);
    }
}
