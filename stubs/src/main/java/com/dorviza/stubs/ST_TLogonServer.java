/*
 * Keeps the logons in memory, keyed by client connection id. Logon records the caller's IP, user
 * and application unless refusals are switched on. An event of type 2 that carries a connection id
 * drops that connection's entry. GetConnections copies the entries into a table grouped by IP.
 */
package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the product's logon server "LogonServer", which is not in the tree. A client logs
 * on with Logon(BG_TUserInfo user, String application) and stays logged on while its connection
 * lives. RefuseLogon makes Logon fail with Logon_ELogonRefused until AllowLogon. GetConnections
 * lists the logons per client IP, one entry per connection holding UserID and ApplicationName.
 */
public class ST_TLogonServer extends ST_TStandIn implements BGM_IEventListener
{
    private static final Logger sLogger = Logger.getLogger(ST_TLogonServer.class);

    private boolean iRefused = false;
    /** The logons: connection id -> IP, UserID and ApplicationName. */
    private final Hashtable<String, Hashtable<String, Object>> iLogons = new Hashtable<String, Hashtable<String, Object>>();

    public ST_TLogonServer()
    {
        iServer = new BGM_TServer("LogonServer");
        iServer.SetTimeOut(-1);
        iServer.AddBGMEventListener(this);
        iServer.SetHandler(this);
    }

    /** A dropped connection ends its logon. */
    public void HandleBGMEvent(BGM_TEvent aEvent)
    {
        if (aEvent.GetType() == 2 && aEvent.GetClientConnectionID() != null)
            iLogons.remove(aEvent.GetClientConnectionID());
    }

    private synchronized Object Logon(Hashtable aRequest) throws BG_EException
    {
        if (iRefused)
            throw Error("Logon_ELogonRefused", "logons are refused");
        BGM_IClientConnection conn = iServer.ClientConnectionOf(aRequest);
        Hashtable<String, Object> logon = new Hashtable<String, Object>();
        logon.put("IP", conn.GetHostIP());
        logon.put("UserID", (BG_TUserInfo) aRequest.get("P1"));
        logon.put("ApplicationName", (String) aRequest.get("P2"));
        iLogons.put(conn.GetID(), logon);
        sLogger.info(aRequest.get("P1") + " logged on from " + conn.GetHostIP() + " with " + aRequest.get("P2"));
        return Boolean.TRUE;
    }

    private Hashtable GetConnections()
    {
        Hashtable<String, Hashtable<String, Hashtable<String, Object>>> result = new Hashtable<String, Hashtable<String, Hashtable<String, Object>>>();
        synchronized (iLogons)
        {
            for (String id : iLogons.keySet())
            {
                Hashtable<String, Object> logon = iLogons.get(id);
                Hashtable<String, Object> entry = new Hashtable<String, Object>();
                entry.put("UserID", logon.get("UserID"));
                entry.put("ApplicationName", logon.get("ApplicationName"));
                result.computeIfAbsent((String) logon.get("IP"), k -> new Hashtable<String, Hashtable<String, Object>>()).put(id, entry);
            }
        }
        return result;
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "Logon":
            return Logon(aRequest);
        case "RefuseLogon":
        case "AllowLogon":
            synchronized (this)
            {
                iRefused = m.equals("RefuseLogon");
            }
            return Boolean.TRUE;
        case "GetConnections":
            return GetConnections();
        default:
            throw Error("Logon_ENotImplemented", "LogonServer stand-in: no call " + m);
        }
    }
}
