package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * Every aFrequency hours at the given minute and second. The first time is in this hour, when
 * that time is still to come, else in the next one.
 */
public class HourlyIterator implements ScheduleIterator
{
	private Calendar iCalendar = Calendar.getInstance();
	private int      iFrequency;
	private boolean  iStarted;

	public HourlyIterator(int aMinute, int aSecond, int aFrequency)
	{
		iFrequency = aFrequency;
		Date lNow = iCalendar.getTime();
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
		if (!iCalendar.getTime().after(lNow))
			iCalendar.add(Calendar.HOUR_OF_DAY, 1);
	}

	public Date next()
	{
		if (iStarted)
			iCalendar.add(Calendar.HOUR_OF_DAY, iFrequency);
		iStarted = true;
		return iCalendar.getTime();
	}
}
