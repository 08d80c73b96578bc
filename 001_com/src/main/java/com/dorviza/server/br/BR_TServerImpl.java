/*
 * Takes RPC requests from the middleware server and dispatches them by the method name in args
 * under "M" to backup, settings or debug actions. Backup, restore and preflight work is handed to
 * the worker with a type code and optional parameters. When the caller wants to wait, a TObserver
 * blocks until the worker's update call delivers a result or an exception. setWorker and setFac
 * must be called before Process handles any request that uses them. "stopit" clears iServeRPCs so
 * every later call fails, unbinds the server and shuts it down on a daemon thread.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;

import java.io.File;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

class BR_TServerImpl implements BGM_IHandler
{
  /**
   * Static, but it is reassigned by every constructor call.
   */
  private static Logger sLogger;

  private BR_TWorker iWorker;
  private BR_IFactory iFac;
  /**
   * Once cleared by "stopit" it is never set again, so Process rejects every call that follows.
   */
  private boolean iServeRPCs = true;

  BR_TServerImpl()
  {
    sLogger = Logger.getLogger (BR_TServerImpl.class);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///init. Used trusted method calls (not RPC).
  
  void setWorker (BR_TWorker pWorker)
  { 
    iWorker = pWorker;
  }

  void setFac (BR_IFactory pFac)
  {
    iFac = pFac;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///incoming RPCs mapping.

  public Object Process (BGM_TServer srv, Hashtable args) throws Exception
  {
    if (!iServeRPCs) throw new Exception ("shutting down ...");

    Object rv = null;
    // The method name is read from "M" and its single argument, where one is used, from "P1"; a
    // missing or null "M" ends in the unknown-method exception.
    String m = (String)args.get("M");

    if  ("stopit".equals (m))
    {
      // The flag is cleared before unbinding, so requests arriving during shutdown get the
      // "shutting down" exception.
      iServeRPCs = false;
      srv.UnBind();
      // Shutdown runs on its own daemon thread, so this call returns TRUE without waiting for it,
      // and the thread does not keep the JVM alive.
      Thread t = new Thread (new TStopper (srv));
      t.setDaemon (true);
      t.start();
      rv = Boolean.TRUE;
    }
    else if ("makebackup".equals (m))
    {
      // A missing P1 means do not wait: the backup is queued and TRUE comes back at once.
      Boolean wait = (Boolean)args.get ("P1");
      // The worker tells the jobs apart by type code: "B" for backup, "BWR" for backup with
      // resources and "RP" for restore point.
      rv = DoMakeBackup (wait != null ? wait.booleanValue() : false, "B");
    }
    else if ("makebackupwithresources".equals (m))
    {
      Boolean wait = (Boolean)args.get ("P1");
      rv = DoMakeBackup (wait != null ? wait.booleanValue() : false, "BWR");
    }
    else if ("makerestorepoint".equals (m))
    {
      Boolean wait = (Boolean)args.get ("P1");
      rv = DoMakeBackup (wait != null ? wait.booleanValue() : false, "RP");
    }
    else if ("restorebackup".equals (m))
    {
      // Restores are refused over RPC; DoRestoreBackup is reached only through direct calls.
      throw new Exception ("Cannot restore a backup in a running server");
    }
    else if ("getsettings".equals (m))
    {
      rv = iFac.getSettings();
    }
    else if ("putsettings".equals (m))
    {
      Hashtable sett = (Hashtable)args.get ("P1");
      rv = iFac.putSettings (sett) ? Boolean.TRUE : Boolean.FALSE;
    }
    else if ("debug".equals (m))
    {
      String what = (String)args.get ("P1");
      // Only "sch" is answered; any other P1 returns null.
      if ("sch".equals (what))
      {
        rv = iFac.getDebugInfo();
      }      
    }
    else if ("help".equals (m))
    {
      Vector v = new Vector (10);

      v.addElement ("makebackup TRUE|FALSE");    
      v.addElement ("makebackupwithresources TRUE|FALSE");    
      //"restorebackup TRUE|FALSE {zipfile} is not supported via RPC"!
      v.addElement ("getsettings");
      v.addElement ("putsettings settings");
      v.addElement ("debug sch");
      v.addElement ("stopit");

      rv = v;
    }
    else
    {
      throw new Exception ("unknown method:" + m);
    }

    return rv;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///tools.

  Object DoMakeBackup (boolean wait, String type) throws Exception
  {
    // With wait the caller blocks for the worker's result or exception; without it the job is
    // queued with a null observer and TRUE is returned.
    Object rv = null;
    if (wait)
    {
      TObserver obs = new TObserver();
      iWorker.Submit (obs, type, null);
      rv = obs.WaitForResult();
    }
    else
    {
      iWorker.Submit (null, type, null);
      rv = Boolean.TRUE;
    }
    return rv;
  }

  Object DoRestoreBackup (boolean wait, String what, File srcZip) throws Exception
  {
    Object rv = null;

    // The worker receives the parameters positionally: index 0 is the restore target and index 1
    // is the zip.
    Object[] params = new Object[2]; //NB:what,srcZip
    params[0] = what;
    params[1] = srcZip;

    if (wait)
    {
      TObserver obs = new TObserver();
      iWorker.Submit (obs, "R", params);
      rv= obs.WaitForResult();
    }
    else
    {
      iWorker.Submit (null, "R", params);
      rv = Boolean.TRUE;
    }

    return rv;
  }

  /**
   * Preflight checks always block until the worker reports back.
   */
  Object DoPreflightDBRestore (File srcZip) throws Exception
  {
    Object rv = null;

    Object[] params = new Object[1]; //NB:srcZip
    params[0] = srcZip;
    TObserver obs = new TObserver();
    iWorker.Submit (obs, "P-DB", params);
    rv= obs.WaitForResult();

    return rv;
  }

  Object DoPreflightResources (File srcZip) throws Exception
  {
    Object rv = null;

    Object[] params = new Object[1]; //NB:srcZip
    params[0] = srcZip;
    TObserver obs = new TObserver();
    iWorker.Submit (obs, "P-RESOURCES", params);
    rv= obs.WaitForResult();

    return rv;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///allowing us to exit gracefully.

  private class TStopper implements Runnable
  {
    private BGM_TServer iSrv;
    TStopper (BGM_TServer srv)
      { iSrv = srv; }
    public void run()
      { iSrv.Shutdown(); }
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///Wait for a result from a Worker Thread to arrive.

  private class TObserver implements Observer
  {
    /**
     * Null means no result yet, so an update carrying null does not release WaitForResult.
     */
    private Object iResult;
    TObserver()
      { }
  
    public void update (final Observable notifier, final Object Arg)
    {
      // Same monitor as WaitForResult, so notifyAll wakes the thread waiting there.
      synchronized (this)
        { iResult = Arg; notifyAll(); }      
    }

    synchronized Object WaitForResult() throws Exception
    {
      while (iResult == null) wait();

      // An exception delivered by the worker is rethrown in the waiting caller's thread.
      if (iResult instanceof Exception)
        throw (Exception)iResult;

      return iResult;      
    }      
  }  

}
