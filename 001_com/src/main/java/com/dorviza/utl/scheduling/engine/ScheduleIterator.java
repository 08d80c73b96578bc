package com.dorviza.utl.scheduling.engine;

import java.util.Date;

/**
 * The times at which a scheduled task runs, one after the other.
 */
public interface ScheduleIterator
{
	/**
	 * @return the next time the task runs, later than the time returned before; null when the
	 * task does not run again.
	 */
	Date next();
}
