package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * Every aFrequency days at the given time of day. The first time is today, when that time is
 * still to come, else tomorrow.
 */
public class DailyIterator implements ScheduleIterator
{
	private Calendar iCalendar = Calendar.getInstance();
	private int      iFrequency;
	private boolean  iStarted;

	public DailyIterator(int aHourOfDay, int aMinute, int aSecond, int aFrequency)
	{
		iFrequency = aFrequency;
		Date lNow = iCalendar.getTime();
		iCalendar.set(Calendar.HOUR_OF_DAY, aHourOfDay);
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
		if (!iCalendar.getTime().after(lNow))
			iCalendar.add(Calendar.DATE, 1);
	}

	public Date next()
	{
		if (iStarted)
			iCalendar.add(Calendar.DATE, iFrequency);
		iStarted = true;
		return iCalendar.getTime();
	}
}
