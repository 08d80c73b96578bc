package com.dorviza.stubs;

import com.dorviza.server.serveradmin.server.Service;
import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Stand-in for BGMD, the product's name daemon and server registry, which is not in the tree.
 * It listens on port 8088 of this machine. Named servers register with it and keep their
 * registration while their connection lives; clients find them with LocateEx. The run mode
 * comes from the property bgmd.configuration (default RunAsMaster), the master's name from
 * bgmd.master (default this host).
 * Its host table (AddHost, RemoveHost, GetHosts("*")) holds the other hosts of the cluster with
 * their configuration; a host added as RunAsMaster becomes the master. SetServerConfiguration
 * accepts RunAsMaster and RunAsIdle, and a satellite role only when the table holds a master
 * other than this host. The service account is the logon of the Windows service "BGMD", kept by
 * the serveradminnative stand-in; AdoptService(service[, host]) gives the named service of this
 * host the same account and the password last set. A server it has a starter for (SetStarter) it
 * starts when a client asks for it with StartAsNeeded and it does not run.
 */
public class ST_TBGMD extends ST_TStandIn implements BGM_IEventListener
{
    private static final Logger sLogger = Logger.getLogger(ST_TBGMD.class);
    /** How long LocateEx waits for a server that has not registered yet, unless asked for one up and running. */
    private static final long sLocateWait = Long.getLong("bgmd.locate.wait", 5000L);

    private final List<TEntry> iEntries = new ArrayList<TEntry>();
    private static final List<String> sSatelliteRoles = Arrays.asList("RunAsSlave", "RunAsFailSafe", "RunAsSlaveFailSafe", "gretriever");
    /** The other hosts of the cluster: name -> configuration. */
    private final Map<String, String> iHosts = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private String iServicePassword;
    /** The servers BGMD starts when a client asks for one that does not run (LocateEx, StartAsNeeded). */
    private final Map<String, Runnable> iStarters = new TreeMap<String, Runnable>(String.CASE_INSENSITIVE_ORDER);

    /** One registration: a named server instance and the connection it registered on. */
    private static final class TEntry
    {
        String iName, iHost, iConnection;
        int iPort, iInstance;
        Object iPID;
    }

    public ST_TBGMD()
    {
        iServer = new BGM_TServer(BGM_TSupport.DAEMON_PORT);
        iServer.SetName("BGMD");
        iServer.SetTimeOut(-1);
        iServer.AddBGMEventListener(this);
        iServer.SetHandler(this);
    }

    /** A dropped connection takes its registrations with it. */
    public void HandleBGMEvent(BGM_TEvent aEvent)
    {
        if (aEvent.GetType() != 2)
            return;
        String id = aEvent.GetClientConnectionID();
        synchronized (iEntries)
        {
            iEntries.removeIf(e -> e.iConnection.equals(id));
        }
    }

    private static BG_EException Error(BG_EException aExc, String aMsg)
    {
        aExc.SetMessage(aMsg);
        return aExc;
    }

    private TEntry Find(String aName, int aInstance)
    {
        for (TEntry e : iEntries)
            if (e.iName.equalsIgnoreCase(aName) && (aInstance == 0 || e.iInstance == aInstance))
                return e;
        return null;
    }

    private Object Register(Hashtable aRequest, String aHost, String aName, BG_TUInt16 aPort, BG_TUInt16 aInstance, Object aPID)
        throws BG_EException
    {
        BGM_IClientConnection conn = iServer.ClientConnectionOf(aRequest);
        TEntry e = new TEntry();
        e.iName = aName;
        e.iHost = (aHost != null) ? aHost : conn.GetHost();
        e.iPort = aPort.intValue();
        e.iPID = aPID;
        e.iConnection = conn.GetID();
        synchronized (iEntries)
        {
            int inst = aInstance.intValue();
            if (inst != 0 && Find(aName, inst) != null)
                throw Error("BGM_EDuplicateInstance", aName + "-" + inst + " is registered already");
            if (inst == 0)
                while (Find(aName, ++inst) != null)
                    ;
            e.iInstance = inst;
            iEntries.add(e);
            iEntries.notifyAll();
        }
        sLogger.info("registered " + aName + "-" + e.iInstance + " at " + e.iHost + ":" + e.iPort);
        return new BG_TUInt16(e.iInstance);
    }

    /** Lets BGMD start the server aName when a client asks for it with StartAsNeeded and it does not run. */
    public void SetStarter(String aName, Runnable aStarter)
    {
        synchronized (iStarters)
        {
            iStarters.put(aName, aStarter);
        }
    }

    /** The registration of the server, waiting a little for it unless it must be up and running. */
    private TEntry Locate(String aName, int aInstance, int aMode) throws Exception
    {
        Runnable starter;
        synchronized (iStarters)
        {
            starter = iStarters.get(aName);
        }
        boolean running;
        synchronized (iEntries)
        {
            running = Find(aName, aInstance) != null;
        }
        if (aMode == 0 && starter != null && !running)
        {
            sLogger.info("starting " + aName);
            starter.run();
        }
        long until = System.currentTimeMillis() + (aMode == 2 ? 0 : sLocateWait);
        synchronized (iEntries)
        {
            TEntry e;
            while ((e = Find(aName, aInstance)) == null && System.currentTimeMillis() < until)
                iEntries.wait(Math.max(1, until - System.currentTimeMillis()));
            if (e == null)
                throw Error(new BGM_TProxy.BGM_EServerNotFound(), "server " + aName + "-" + aInstance + " not found");
            return e;
        }
    }

    private Boolean SetConfiguration(String aConfig)
    {
        boolean ok = aConfig.equals("RunAsMaster") || aConfig.equals("RunAsIdle");
        synchronized (iHosts)
        {
            for (Map.Entry<String, String> e : iHosts.entrySet())
                ok = ok || (sSatelliteRoles.contains(aConfig) && e.getValue().equals("RunAsMaster") && !e.getKey().equalsIgnoreCase(BG_TUtils.HostName()));
        }
        if (ok)
            System.setProperty("bgmd.configuration", aConfig);
        sLogger.info("configuration " + aConfig + (ok ? " set" : " refused"));
        return Boolean.valueOf(ok);
    }

    /** Adds (with a null configuration: removes) a host; the master's name follows the table. */
    private Boolean PutHost(String aHost, String aConfig, boolean aForce)
    {
        synchronized (iHosts)
        {
            if (aConfig != null && !aForce && iHosts.containsKey(aHost))
                return Boolean.FALSE;
            if ("RunAsMaster".equals(aConfig))
                System.setProperty("bgmd.master", aHost);
            else if (aHost.equalsIgnoreCase(System.getProperty("bgmd.master")))
                System.clearProperty("bgmd.master");
            if (aConfig == null)
                return Boolean.valueOf(iHosts.remove(aHost) != null);
            iHosts.put(aHost, aConfig);
            return Boolean.TRUE;
        }
    }

    private BG_TList HostTable()
    {
        BG_TList l = new BG_TList();
        synchronized (iHosts)
        {
            for (Map.Entry<String, String> e : iHosts.entrySet())
            {
                Hashtable<String, String> h = new Hashtable<String, String>();
                h.put("Name", e.getKey());
                h.put("ServerConfiguration", e.getValue());
                l.addElement(h);
            }
        }
        return l;
    }

    /** The logon of the service BGMD: the domain ("." for this host), a backslash, the user. */
    private BG_TUserInfo ServiceAccount() throws Exception
    {
        String name;
        try
        {
            name = new Service(null, "BGMD").getConfiguration().getServiceStartName();
        }
        catch (Exception e)
        {
            throw Error(new BGM_TProxy.BGM_ECannotQueryService(), "service BGMD: " + e.getMessage());
        }
        int idx = (name == null) ? -1 : name.indexOf('\\');
        String domain = (idx <= 0 || name.startsWith(".\\")) ? BG_TUtils.HostName() : name.substring(0, idx);
        return new BG_TUserInfo((name == null) ? null : name.substring(idx + 1), domain, null, null);
    }

    /** Sets the logon of a service of this host; a null password is left as it is. */
    private void SetLogon(String aService, String aAccount, String aPassword) throws Exception
    {
        try
        {
            new Service(null, aService).changeConfiguration(new Service.ServiceConfig(null, null, null, aAccount, aPassword));
        }
        catch (Service.ServiceDoesNotExistException e)
        {
            throw Error(new BGM_TProxy.BGM_ECannotQueryService(), "no service " + aService);
        }
        catch (RuntimeException e)
        {
            throw Error(new BGM_TProxy.BGM_ECannotChangeService(), aService + ": " + e.getMessage());
        }
        sLogger.info("service " + aService + " runs as " + aAccount);
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        Object p1 = aRequest.get("P1");
        switch (m)
        {
        case "Register":
            return Register(aRequest, null, (String) p1, (BG_TUInt16) aRequest.get("P2"), (BG_TUInt16) aRequest.get("P3"), aRequest.get("P4"));
        case "RegisterEx":
            return Register(aRequest, (String) p1, (String) aRequest.get("P2"), (BG_TUInt16) aRequest.get("P3"), (BG_TUInt16) aRequest.get("P4"), aRequest.get("P5"));
        case "LocateEx":
        {
            TEntry e = Locate((String) p1, ((BG_TUInt16) aRequest.get("P2")).intValue(), ((BG_TUInt8) aRequest.get("P3")).intValue());
            return "tcp://" + e.iHost + ":" + e.iPort + "/" + e.iName;
        }
        case "Locate":
            return new BG_TUInt16(Locate((String) p1, ((BG_TUInt16) aRequest.get("P2")).intValue(), ((BG_TUInt8) aRequest.get("P3")).intValue()).iPort);
        case "MasterServerName":
            return System.getProperty("bgmd.master", BG_TUtils.HostName());
        case "ServerName":
            return BG_TUtils.HostName();
        case "GetServerConfiguration":
            return System.getProperty("bgmd.configuration", "RunAsMaster");
        case "GetBuildDate":
            // this stand-in's build date: the time of its class file
            return new Date(ST_TBGMD.class.getResource("ST_TBGMD.class").openConnection().getLastModified()).toString();
        case "IsBGMDReady":
            return Boolean.TRUE;
        case "Servers":
        case "GetHosts":
        {
            if (m.equals("GetHosts") && "*".equals(p1))
                return HostTable();
            BG_TList l = new BG_TList();
            synchronized (iEntries)
            {
                for (TEntry e : iEntries)
                {
                    String v = m.equals("Servers") ? e.iName : e.iHost;
                    if ((m.equals("Servers") || e.iName.equalsIgnoreCase((String) p1)) && l.indexOf2(v) < 0)
                        l.addElement(v);
                }
            }
            return l;
        }
        case "SetServerConfiguration":
            return SetConfiguration((String) p1);
        case "AddHost":
            return PutHost((String) p1, (String) aRequest.get("P2"), Boolean.TRUE.equals(aRequest.get("P3")));
        case "RemoveHost":
            return PutHost((String) p1, null, true);
        case "GetServiceAccount":
            return ServiceAccount();
        case "SetServiceAccount":
        {
            String verify = (String) aRequest.get("P2"), password = (String) aRequest.get("P3");
            if (verify != null && !verify.equals(password))
                throw Error(new BGM_TProxy.BGM_ECannotChangePassword(), "the passwords differ");
            SetLogon("BGMD", ((BG_TUserInfo) p1).toString2(), password);
            if (password != null)
                iServicePassword = password;
            return Boolean.TRUE;
        }
        case "AdoptService":
            SetLogon((String) p1, ServiceAccount().toString2(), iServicePassword);
            return Boolean.TRUE;
        default:
            throw Error("BGM_ENotImplemented", "BGMD stand-in: no call " + m);
        }
    }
}
