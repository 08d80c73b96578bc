package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the ShuttleServer, which is not in the tree: the server that publishes the files
 * uploaded into its spool folder. It is not started with the others: BGMD starts it when a
 * client asks for it (StartAsNeeded), and it reads its settings from the config tree then: it
 * listens on Resources/Shuttle/Server/Port (default 5182) and serves the folder
 * Resources/Shuttle/Server/SpoolFolder. Each folder in the spool folder is a queue, each file in
 * a queue a job. GetStatistics tells how many; ShutDown stops the server (it leaves BGMD and
 * frees its port).
 */
public class ST_TShuttleServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TShuttleServer.class);
    private static ST_TShuttleServer sRunning;

    private final File iSpool;

    private ST_TShuttleServer() throws Exception
    {
        CFS_TProxy cfs = new CFS_TProxy(System.getProperty("bg.bgmd", "localhost"));
        BG_TTree config = (BG_TTree) cfs.Get("Resources/Shuttle/Server");
        cfs.CancelConnection();
        Object port = config.GetDataOfChild("Port");
        Object spool = config.GetDataOfChild("SpoolFolder");
        iSpool = (spool instanceof BG_TURL) ? new File(((BG_TURL) spool).LocalName()) : null;
        iServer = new BGM_TServer("ShuttleServer", 0, (port instanceof BG_TUInt16) ? ((BG_TUInt16) port).intValue() : 5182, null) {};
        iServer.SetTimeOut(-1);
        iServer.SetHandler(this);
        sLogger.info("ShuttleServer on port " + iServer.Port() + ", spool folder " + iSpool);
    }

    /** Starts the ShuttleServer unless it runs already (BGMD's starter). */
    public static synchronized void Start()
    {
        if (sRunning == null)
            try
            {
                sRunning = new ST_TShuttleServer();
            }
            catch (Exception e)
            {
                sLogger.error("ShuttleServer could not start", e);
            }
    }

    private Hashtable Statistics()
    {
        int queues = 0, jobs = 0;
        File[] folders = (iSpool == null) ? null : iSpool.listFiles(File::isDirectory);
        if (folders != null)
            for (File queue : folders)
            {
                queues++;
                File[] files = queue.listFiles(File::isFile);
                jobs += (files == null) ? 0 : files.length;
            }
        Hashtable db = new Hashtable();
        db.put("NumberOfQueues", new BG_TUInt32(queues));
        db.put("NumberOfJobs", new BG_TUInt32(jobs));
        Hashtable stats = new Hashtable();
        stats.put("Database", db);
        return stats;
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "GetStatistics":
            return Statistics();
        case "ShutDown":
            synchronized (ST_TShuttleServer.class)
            {
                if (sRunning == this)
                    sRunning = null;
            }
            iServer.UnBind();
            // BGMD drops the registration when the connection of the server ends; the caller asks it next
            BGM_TProxy bgmd = new BGM_TProxy(System.getProperty("bg.bgmd", "localhost"));
            for (int i = 0; i < 60 && bgmd.IsRunning("ShuttleServer"); i++)
                Thread.sleep(50);
            bgmd.CancelConnection();
            sLogger.info("ShuttleServer stopped");
            return Boolean.TRUE;
        default:
            throw Error("SH_ENotImplemented", "ShuttleServer stand-in: no call " + m);
        }
    }
}
