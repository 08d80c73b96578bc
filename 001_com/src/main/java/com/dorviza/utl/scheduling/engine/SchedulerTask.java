package com.dorviza.utl.scheduling.engine;

/**
 * A named task that a Scheduler runs at the times of a ScheduleIterator.
 */
public abstract class SchedulerTask implements Runnable
{
	private String iTaskName;
	private long   iScheduledExecutionTime;

	protected SchedulerTask(String aTaskName)
	{
		iTaskName = aTaskName;
	}

	public String getTaskName()
	{
		return iTaskName;
	}

	/**
	 * @return the time (milliseconds since 1970) at which the task is due next, or for a task
	 * that is running, the time it was due; 0 before it is scheduled.
	 */
	public long scheduledExecutionTime()
	{
		return iScheduledExecutionTime;
	}

	void setScheduledExecutionTime(long aTime)
	{
		iScheduledExecutionTime = aTime;
	}

	public abstract void run();
}
