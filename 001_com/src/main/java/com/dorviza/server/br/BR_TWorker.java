package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * The worker thread of the backup/restore server: the jobs submitted to it run one after the
 * other, and the result of each (its report, or the exception it ended with) goes to the
 * observer submitted with it.
 * Job types and their parameters:
 *   B, BWR, RP                  backup, backup with resources, restore point (with databases);
 *   B_SCH, BWR_SCH, RP_SCH      the same, scheduled (the scheduler hands these to update);
 *   R {triggers, folder}        restore of the backup in folder, as the triggers say;
 *   P-DB, P-RESOURCES {folder}  preflights of a restore of the databases / of the resources;
 *   TRFBU {folder URL, folder}  copy of a master's backup into folder (fail-safe slave).
 * After each backup the old backups are cleaned. When the worker runs in the registered server,
 * the event broker of the master is told of each finished backup (the event the listener of a
 * fail-safe slave waits for).
 */
class BR_TWorker implements Runnable, Observer
{
  private static Logger sLogger = Logger.getLogger (BR_TWorker.class);

  private Thread iThread;
  private BR_IFactory iFac;
  private String iMaster;
  private String iServerName;
  private LinkedList<TJob> iJobs = new LinkedList<TJob>();
  private boolean iStopped;

  private static class TJob
  {
    Observer iObserver;
    String iType;
    Object[] iParams;
  }

  BR_TWorker (String pName)
  {
    iThread = new Thread (this, pName);
    iThread.setDaemon (true);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///init.

  void setFactory (BR_IFactory pFac)
  {
    iFac = pFac;
  }

  void setMaster (String pMaster)
  {
    iMaster = pMaster;
  }

  /**
   * Set only in the server registered with BGMD.
   */
  void setServerName (String pServerName)
  {
    iServerName = pServerName;
  }

  void Start()
  {
    iThread.start();
  }

  /**
   * Takes no more jobs; the jobs still waiting are answered with an exception. The running job
   * is given pMillis to end (none with 0). May be called more than once.
   */
  void Stop (long pMillis)
  {
    LinkedList<TJob> dropped;
    synchronized (this)
    {
      iStopped = true;
      dropped = new LinkedList<TJob> (iJobs);
      iJobs.clear();
      notifyAll();
    }
    for (TJob job : dropped)
      Answer (job, new Exception ("Backup/restore server stopped before job " + job.iType + " ran."));
    if (pMillis > 0 && Thread.currentThread() != iThread)
      try{iThread.join (pMillis);}catch(InterruptedException ignored){}
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///jobs.

  void Submit (Observer pObserver, String pType, Object[] pParams)
  {
    TJob job = new TJob();
    job.iObserver = pObserver;
    job.iType = pType;
    job.iParams = pParams;
    synchronized (this)
    {
      if (!iStopped)
      {
        iJobs.addLast (job);
        notifyAll();
        return;
      }
    }
    Answer (job, new Exception ("Backup/restore server stopped, job " + pType + " not run."));
  }

  /**
   * The scheduler's call: the argument is the type of a scheduled backup.
   */
  public void update (Observable pNotifier, Object pArg)
  {
    Submit (null, (String)pArg, null);
  }

  private synchronized TJob NextJob()
  {
    while (!iStopped && iJobs.isEmpty())
      try{wait();}catch(InterruptedException ignored){}
    return iStopped ? null : iJobs.removeFirst();
  }

  public void run()
  {
    TJob job;
    while ((job = NextJob()) != null)
    {
      Object rv;
      sLogger.info ("Running job " + job.iType);
      try
      {
        rv = Execute (job.iType, job.iParams);
      }
      catch (Throwable t)
      {
        sLogger.error ("Problem running job " + job.iType, t);
        rv = (t instanceof Exception) ? t : new Exception (t);
      }
      Answer (job, rv);
    }
  }

  private static void Answer (TJob pJob, Object pResult)
  {
    if (pJob.iObserver != null)
      pJob.iObserver.update (null, pResult);
  }

  private Object Execute (String pType, Object[] pParams) throws Exception
  {
    boolean scheduled = pType.endsWith ("_SCH");
    String type = scheduled ? pType.substring (0, pType.length() - 4) : pType;

    if ("B".equals (type))
      return Backup (scheduled, false, false);
    if ("BWR".equals (type))
      return Backup (scheduled, true, false);
    if ("RP".equals (type))
      return Backup (scheduled, true, true);
    if ("R".equals (pType))
      return iFac.getRestorer ((String)pParams[0], (File)pParams[1]).call();
    if ("P-DB".equals (pType))
      return iFac.getRestorer ("PREFLIGHT-DB", (File)pParams[0]).call();
    if ("P-RESOURCES".equals (pType))
      return iFac.getRestorer ("PREFLIGHT-RESOURCES", (File)pParams[0]).call();
    if ("TRFBU".equals (pType))
      return CopyBackup ((BG_TURL)pParams[0], (File)pParams[1]);
    throw new Exception ("unknown job:" + pType);
  }

  private Hashtable Backup (boolean pScheduled, boolean pResources, boolean pDatabases) throws Exception
  {
    Hashtable rv = (Hashtable)iFac.getBackuper (pScheduled, pResources, pDatabases).call();
    try
    {
      iFac.getCleaner().call();
    }
    catch (Throwable t)
    {
      sLogger.error ("Problem cleaning old backups", t);
    }
    if (iServerName != null)
      TellBackupDone (rv);
    return rv;
  }

  private void TellBackupDone (Hashtable pReport)
  {
    try
    {
      Hashtable ev = new Hashtable (8);
      ev.put ("Type", "BackupServer");
      ev.put ("Operation", "backup");
      ev.put ("State", "done");
      ev.put ("Master", iMaster);
      Object url = pReport.get (BR_TBackupLog.sBUFolderURL);
      if (url != null)
        ev.put (BR_TBackupLog.sBUFolderURL, url);
      EB_TSender sender = new EB_TSender (iMaster);
      sender.Broadcast (ev);
      sender.CancelConnection();
    }
    catch (Throwable t)
    {
      sLogger.error ("Problem telling the event broker on " + iMaster + " of the backup", t);
    }
  }

  /**
   * The copy of a master's backup folder (pURL) into pTarget, which is created when missing.
   */
  private Hashtable CopyBackup (BG_TURL pURL, File pTarget) throws Exception
  {
    final Hashtable rv = new Hashtable (4);
    File src = new File (pURL.LocalName());
    sLogger.info ("Copying backup " + src + " into " + pTarget);
    int n = BR_TUtl2.CopyFolder (src.toPath(), pTarget.toPath(), true, new Observer()
    {
      public void update (Observable pNotifier, Object pMsg)
      {
        sLogger.error (pMsg);
        rv.put ("Error", "" + pMsg);
      }
    });
    if (n < 0)
      rv.put ("Error", "Problem reading folder " + src);
    else
      rv.put ("Report", "Copied " + n + " files of " + src + " into " + pTarget);
    sLogger.info (rv);
    return rv;
  }
}
