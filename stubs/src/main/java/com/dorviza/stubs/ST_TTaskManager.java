package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Stand-in for the product's task manager "TaskManager", which is not in the tree. It keeps task
 * queues in memory. SubmitTask(queue, {Name, TaskName, UserName, and what the client launches
 * it with, such as Ticket, Input and JID}) adds a task, which waits
 * (State "2") until it is started (State "3", Host set) on a registered task implementor; this
 * host is one from the start, others come and go with RegisterTaskImplementor and
 * UnRegisterTaskImplementor. After PrepareShutdown no task is started until UndoPrepareShutdown.
 */
public class ST_TTaskManager extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TTaskManager.class);

    /** Queue name -> the ids of its tasks, in order. */
    private final Map<String, Vector<String>> iQueues = new LinkedHashMap<String, Vector<String>>();
    /** Task id -> Name, TaskName, UserName, State and, once started, Host. */
    private final Map<String, Hashtable<String, String>> iTasks = new Hashtable<String, Hashtable<String, String>>();
    private final TreeSet<String> iImplementors = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private boolean iShutdownPrepared = false;
    private int iNextId = 1;

    public ST_TTaskManager()
    {
        iImplementors.add(BG_TUtils.HostName());
        Serve("TaskManager");
    }

    /** Starts the waiting tasks on the first implementor, unless a shutdown is prepared. */
    private void StartWaiting()
    {
        if (iShutdownPrepared || iImplementors.isEmpty())
            return;
        for (Hashtable<String, String> task : iTasks.values())
            if ("2".equals(task.get("State")))
            {
                task.put("State", "3");
                task.put("Host", iImplementors.first());
                sLogger.info("task " + task.get("Name") + " started on " + task.get("Host"));
            }
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        Object p1 = aRequest.get("P1");
        switch (m)
        {
        case "SubmitTask":
        {
            Hashtable<String, String> task = new Hashtable<String, String>((Hashtable<String, String>) aRequest.get("P2"));
            String id = "T" + iNextId++;
            task.put("State", "2");
            iTasks.put(id, task);
            iQueues.computeIfAbsent((String) p1, k -> new Vector<String>()).addElement(id);
            StartWaiting();
            return id;
        }
        case "GetQueues":
            return new Vector<String>(iQueues.keySet());
        case "GetQueueEntries":
            if (!iQueues.containsKey(p1))
                throw Error("TM_ETaskManagerException", "no queue " + p1);
            return new Vector<String>(iQueues.get(p1));
        case "GetTaskInfo":
            if (!iTasks.containsKey(p1))
                throw Error("TM_ETaskManagerException", "no task " + p1);
            return new Hashtable<String, String>(iTasks.get(p1));
        case "PrepareShutdown":
        case "UndoPrepareShutdown":
            iShutdownPrepared = m.equals("PrepareShutdown");
            StartWaiting();
            return Boolean.TRUE;
        case "RegisterTaskImplementor":
            iImplementors.add((String) p1);
            StartWaiting();
            return Boolean.TRUE;
        case "UnRegisterTaskImplementor":
            return Boolean.valueOf(iImplementors.remove((String) p1));
        default:
            throw Error("TM_ETaskManagerException", "TaskManager stand-in: no call " + m);
        }
    }
}
