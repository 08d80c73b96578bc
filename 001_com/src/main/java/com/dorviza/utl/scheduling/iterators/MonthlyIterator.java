package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * Every aFrequency months, on the first day of the month at the given time of day. The first
 * time is the first of this month, when that time is still to come, else the first of the next
 * month.
 */
public class MonthlyIterator implements ScheduleIterator
{
	private Calendar iCalendar = Calendar.getInstance();
	private int      iFrequency;
	private boolean  iStarted;

	public MonthlyIterator(int aHourOfDay, int aMinute, int aSecond, int aFrequency)
	{
		iFrequency = aFrequency;
		Date lNow = iCalendar.getTime();
		iCalendar.set(Calendar.DAY_OF_MONTH, 1);
		iCalendar.set(Calendar.HOUR_OF_DAY, aHourOfDay);
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
		if (!iCalendar.getTime().after(lNow))
			iCalendar.add(Calendar.MONTH, 1);
	}

	public Date next()
	{
		if (iStarted)
			iCalendar.add(Calendar.MONTH, iFrequency);
		iStarted = true;
		return iCalendar.getTime();
	}
}
