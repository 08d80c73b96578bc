/*
 * Turns the schedules Vector from the settings into running timers. Each schedule Hashtable
 * becomes a TBScheduler with its own Scheduler, a TBTask named after the action, and a
 * ScheduleIterator built from the type, start time, frequency and days. When a task fires, it
 * passes a reason code such as "B_SCH" to the shared observer. setSettings stops and drops every
 * running scheduler before starting the new ones, and keeps the Vector for getCurrentSettings.
 * setObserver must be called before settings arrive, because each task copies the observer when it
 * is built.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.dorviza.utl.scheduling.engine.ScheduleIterator;
import com.dorviza.utl.scheduling.engine.Scheduler;
import com.dorviza.utl.scheduling.engine.SchedulerTask;
import com.dorviza.utl.scheduling.iterators.DailyIterator;
import com.dorviza.utl.scheduling.iterators.HourlyIterator;
import com.dorviza.utl.scheduling.iterators.MonthlyIterator;
import com.dorviza.utl.scheduling.iterators.WeeklyIterator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

class BR_TSheduler implements BR_ISettingsListener
{
  /////////////////////////////////////////////////////////////////////////////////////////
  ///inner helper class.

  private static class TBTask extends SchedulerTask
  {
    /**
     * When null, a firing task does nothing.
     */
    private Observer iObserver;
    TBTask (String str)
    { 
      super (str);
    }

    void setObserver (Observer anOBs)
    {
      iObserver = anOBs;
    }

    public void run()
    {
      String reason = null;
      // The task name is the schedule's action; it maps to a reason code, and an unrecognised name
      // leaves reason null so no update is sent.
      if (BR_TSettings.sAEActionBackup.equals (getTaskName()))
        reason = "B_SCH";
      else if (BR_TSettings.sAEActionBackupWithResources.equals (getTaskName()))
        reason = "BWR_SCH";
      else if (BR_TSettings.sAEActionRestorePoint.equals (getTaskName()))
        reason = "RP_SCH";
      if ((iObserver != null) && (reason != null)) 
        iObserver.update (null, reason);
    } 
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///inner helper class.

  private static class TBScheduler
  {
    /**
     * One Scheduler per schedule, so stop cancels this schedule alone.
     */
    private Scheduler iScheduler;
    private SchedulerTask iTask;
    private ScheduleIterator iIterator;

    TBScheduler (Hashtable ah, Observer anOBs)
    {
      iScheduler = new Scheduler();
      iTask = new TBTask ((String)ah.get (BR_TSettings.sAEAction));
      ((TBTask)iTask).setObserver (anOBs);
      iIterator = CreateIterator (ah);
    }

    void start()
    {
      if (iIterator != null)
      {
        iScheduler.schedule (iTask, iIterator);
      }      
    }

    void stop()
    {
      iScheduler.cancel();    
    }

    private ScheduleIterator CreateIterator (Hashtable ah)
    {
      ScheduleIterator rv = null;

      // create a DateFormater, we use its parse(time) for getting Hour:Min:sec  
      // Values for the type of schedule  
      int hour    = 2;
      int min     = 0;
      int sec     = 0;      

      // Only the time fields of the parsed date are read; for example "23:45:10" gives hour 23,
      // min 45 and sec 10.
      SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss");
      String startTime = (String)ah.get (BR_TSettings.sSchStartTime);
      if (startTime == null)
        startTime = "02:10:00";
      try
      {
        Calendar c = Calendar.getInstance();
        c.setTime (sdf.parse (startTime));
        hour  = c.get (Calendar.HOUR_OF_DAY);
        min   = c.get (Calendar.MINUTE);
        sec   = c.get (Calendar.SECOND);
      }
      catch (Throwable t)
      {
        sLogger.error ("Problem parsing scheduled start time " + startTime, t);
      }          
                     
      // value for the frequency of the schedule
      int frequency = 1;
      String schFrequency = (String)ah.get (BR_TSettings.sSchFrequency);
      if (schFrequency != null)
      {
        // A non-numeric frequency throws NumberFormatException out of the constructor; Start
        // catches it, and the schedule is never added.
        frequency = Integer.valueOf (schFrequency).intValue();
      }

      String iterType = (String)ah.get (BR_TSettings.sSchType);

      // create a scheduledIterator, using the correct scheduling parameters 
      if ("Monthly".equals (iterType))
      {
        // create a new Monthly Iterator
        rv = new MonthlyIterator (hour, min, sec, frequency);
      }
      else if ("Weekly".equals (iterType))
      {
        // Days arrive either as a BG_TList of BG_TUInt32 or as a space-separated string, where "2
        // 4 6" becomes {2, 4, 6}; parse errors are only logged.
        int[] arrWeekDays = null;
        try 
        { 
          Object o = ah.get (BR_TSettings.sSchDays);
          if (o != null && o instanceof BG_TList)
          {
            BG_TList lWeekDays = (BG_TList)o;
            if ((lWeekDays != null) && !lWeekDays.isEmpty()) 
            {
              Object[] a = lWeekDays.toArray();
              arrWeekDays = new int[a.length];
              for (int i=0; i < a.length; i++) 
                arrWeekDays[i] = ((BG_TUInt32)a[i]).intValue ();
            }  
          }
          else if (o != null && o instanceof String)
          {
            String s = (String)o;
            String[] vals = s.split (" ");
            if (vals != null)
            {
              arrWeekDays = new int[vals.length];
              for (int i=0; i < vals.length; i++) 
                arrWeekDays[i] = Integer.valueOf (vals[i]).intValue();
            }          
          }                            
        }
        catch (Throwable t) 
        { 
          sLogger.error ("Problem parsing scheduled days", t); 
        }

        //defensive.
        if (arrWeekDays == null)
          arrWeekDays = new int[] {Calendar.SUNDAY};
      
        // create a new Weekly Iterator
        rv = new WeeklyIterator (hour, min, sec, arrWeekDays, frequency);
      }
      else if ("Daily".equals (iterType))
      {
        // create a new Daily Iterator
        rv = new DailyIterator (hour, min, sec, frequency); 
      }
      else if ("Hourly".equals (iterType))
      {
        // create a new Hourly Iterator
        rv = new HourlyIterator (min, sec, frequency);
      }
      else
      {
        // A missing or unknown type fails the whole schedule; Start logs it and goes on with the
        // others.
        throw new IllegalArgumentException ("Unknown iterator type:" + iterType);
      }

      return rv;
    } 

    /**
     * Reports the task's action and its scheduledExecutionTime as a Date.
     */
    private Hashtable getDebugInfo()
    {
      Hashtable rv = new Hashtable (4);

      Calendar c = Calendar.getInstance();
      c.setTimeInMillis (iTask.scheduledExecutionTime());
      rv.put ("Action", iTask.getTaskName());
      rv.put ("NextScheduled", c.getTime());

      return rv;
    } 
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///data.

  private static Logger sLogger = Logger.getLogger (BR_TSheduler.class);

  /**
   * Passed to every TBScheduler built from now on; schedulers already running keep the observer
   * they were built with.
   */
  private Observer iObserver;
  private ArrayList<TBScheduler> iSchedulers = new ArrayList<TBScheduler> (5);
  /**
   * The last Vector given to setSettings, possibly null, returned as the same reference by
   * getCurrentSettings.
   */
  private Vector<Hashtable> iSchedules;

  void setObserver (Observer anOBs)
    { iObserver = anOBs; }


  /////////////////////////////////////////////////////////////////////////////////////////
  ///implementation of BR_ISettingsListener.

  public void settingsChanged (Hashtable ah)
  {
    sLogger.info ("Taking in new scheduling settings ...");
    // If the table has no Schedules entry, null is passed, so every scheduler is stopped and none
    // is started.
    setSettings ((Vector)ah.get (BR_TSettings.sSchedules));
  }     

  public synchronized Hashtable getCurrentSettings()
  {
    Hashtable rv = new Hashtable (4);

    if (iSchedules != null)
      rv.put (BR_TSettings.sSchedules, iSchedules);

    return rv;
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////
  ///taking in new schedules.

  synchronized void setSettings (Vector<Hashtable> av)
  {
    // Stopping first means the old and new schedules never run side by side; iSchedules is
    // replaced even when av is null.
    StopAll(); 
    if (av != null)
      Start (av);
    iSchedules = av;
  } 
    
  public synchronized Hashtable getDebugInfo()
  {
    Vector v = new Vector (5);
    Hashtable rv = new Hashtable (4);

    rv.put ("Schedules", v);

    if (iSchedulers != null)
    {
      for (Iterator i=iSchedulers.iterator(); i.hasNext();)
      { 
        v.add (((TBScheduler)i.next()).getDebugInfo());
      }
    }

    return rv;
  } 

  /////////////////////////////////////////////////////////////////////////////////////////
  ///scheduler enablers & disablers.

  private synchronized void StopAll()
  {
    if (iSchedulers == null)
      return;

    for (Iterator i=iSchedulers.iterator(); i.hasNext();)
    { 
      ((TBScheduler)i.next()).stop(); 
    }
    // Emptied so getDebugInfo and later StopAll calls no longer see the cancelled schedulers.
    iSchedulers.clear();
  }  

  private synchronized void Start (Vector<Hashtable> av)
  {
    Hashtable ah;
    for (Iterator i=av.iterator(); i.hasNext();)
    {
      ah = (Hashtable)i.next();
      try
      {
        // A schedule whose constructor throws is never added, and a failure in one schedule does
        // not stop the rest from starting.
        TBScheduler bscheduler = new TBScheduler (ah, iObserver);
        iSchedulers.add (bscheduler);
        bscheduler.start();
      }
      catch (Throwable t)
      {
        sLogger.error ("Problem starting schedule.", t);      
      }
    }
  }
}
