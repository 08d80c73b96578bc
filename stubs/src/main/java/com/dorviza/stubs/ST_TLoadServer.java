package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;

import java.util.Hashtable;

/**
 * Stand-in for the product's load server "LoadServer" of a host, which is not in the tree.
 * RegisterTaskManager registers this host (its BGMD's ServerName) as a task implementor with the
 * TaskManager of the master that its BGMD (property bg.bgmd, default localhost) names.
 */
public class ST_TLoadServer extends ST_TStandIn
{
    public ST_TLoadServer()
    {
        Serve("LoadServer");
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        if (!m.equals("RegisterTaskManager"))
            throw Error("LS_ENotImplemented", "LoadServer stand-in: no call " + m);
        BGM_TProxy bgmd = new BGM_TProxy(System.getProperty("bg.bgmd", "localhost"));
        BGM_TClient tm = null;
        try
        {
            tm = new BGM_TClient(bgmd.MasterServerName(), "TaskManager");
            return tm.RPC("RegisterTaskImplementor", bgmd.ServerName());
        }
        finally
        {
            bgmd.CancelConnection();
            if (tm != null)
                tm.CancelConnection();
        }
    }
}
