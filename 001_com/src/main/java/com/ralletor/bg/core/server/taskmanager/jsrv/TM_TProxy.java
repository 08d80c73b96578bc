package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;
import java.util.Vector;

/**
* Proxy for the task manager "TaskManager", found by name through the BGMD of a host.
* Calls are forwarded to the server as remote procedure calls.
*/

public class TM_TProxy
{
  private BGM_TClient iSrv;

  /**
   * Nothing is connected here; the first call looks the server up with the given connect
   * attempts and lookup mode (see BGM_TClient.StartAsNeeded and the following).
   */
  public TM_TProxy(String aHost, int aConnectAttempts, int aMode)
  {
    iSrv = new BGM_TClient();
    iSrv.SetConnectAttempts(aConnectAttempts);
    iSrv.SetConnectionAddress(aHost, "TaskManager", 0, aMode);
  }

  public void CancelConnection()
  {
    iSrv.CancelConnection();
  }

  /**
  * No waiting task is started any more until UndoPrepareShutdown.
  */
  public void PrepareShutdown() throws Exception
  {
    iSrv.RPC("PrepareShutdown");
  }

  public void UndoPrepareShutdown() throws Exception
  {
    iSrv.RPC("UndoPrepareShutdown");
  }

  /**
  * The server aServer gets no more tasks to run.
  */
  public void UnRegisterTaskImplementor(String aServer) throws Exception
  {
    iSrv.RPC("UnRegisterTaskImplementor", aServer);
  }

  /**
  * Puts the task aTask ("Name", "TaskName", "UserName" and what the task runs on) into the queue
  * aQueue; the id of the task.
  */
  public String SubmitTask(String aQueue, Hashtable aTask) throws Exception
  {
    return (String)iSrv.RPC("SubmitTask", aQueue, aTask);
  }

  /**
  * The names of the queues.
  */
  public Vector GetQueues() throws Exception
  {
    return (Vector)iSrv.RPC("GetQueues");
  }

  /**
  * The ids of the tasks in the queue aQueue.
  */
  @SuppressWarnings("unchecked")
  public Vector<String> GetQueueEntries(String aQueue) throws Exception
  {
    return (Vector<String>)iSrv.RPC("GetQueueEntries", aQueue);
  }

  /**
  * The task's "State", "Host", "Name", "TaskName" and "UserName".
  */
  @SuppressWarnings("unchecked")
  public Hashtable<String, String> GetTaskInfo(String aTask) throws Exception
  {
    return (Hashtable<String, String>)iSrv.RPC("GetTaskInfo", aTask);
  }
}
