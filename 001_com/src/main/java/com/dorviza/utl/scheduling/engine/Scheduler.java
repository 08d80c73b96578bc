package com.dorviza.utl.scheduling.engine;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks at the times their ScheduleIterator gives, on one background thread. A task runs
 * to its end before its next time is asked for; a task whose iterator gives null is done.
 */
public class Scheduler
{
	private Timer   iTimer = new Timer(true);
	private boolean iCancelled;

	public Scheduler()
	{
	}

	/**
	 * Stops the scheduler: no task runs any more, a running one finishes.
	 */
	public synchronized void cancel()
	{
		iCancelled = true;
		iTimer.cancel();
	}

	public synchronized void schedule(SchedulerTask aTask, ScheduleIterator aIterator)
	{
		if (iCancelled)
			return;
		Date lTime = aIterator.next();
		if (lTime != null)
		{
			aTask.setScheduledExecutionTime(lTime.getTime());
			iTimer.schedule(new TTimerTask(aTask, aIterator), lTime);
		}
	}

	private class TTimerTask extends TimerTask
	{
		private SchedulerTask    iTask;
		private ScheduleIterator iIterator;

		TTimerTask(SchedulerTask aTask, ScheduleIterator aIterator)
		{
			iTask     = aTask;
			iIterator = aIterator;
		}

		public void run()
		{
			try
			{
				iTask.run();
			}
			catch (RuntimeException e)
			{
				// a failing task must not end the timer thread
				e.printStackTrace();
			}
			finally
			{
				schedule(iTask, iIterator);
			}
		}
	}
}
