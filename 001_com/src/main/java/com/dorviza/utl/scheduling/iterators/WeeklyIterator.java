package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * On the given days of the week (Calendar.SUNDAY ... Calendar.SATURDAY) at the given time of
 * day, in every aFrequency-th week, counted from the week of the first time. The first time is
 * the first of those days, from today on, whose time is still to come. Without such a day (no
 * valid day given) there is no time at all.
 */
public class WeeklyIterator implements ScheduleIterator
{
	private Calendar iCalendar = Calendar.getInstance();
	private int[]    iDays;
	private int      iFrequency;
	private int      iDayInCycle;	// days since the start of the week of the first time
	private boolean  iStarted;
	private boolean  iNone;

	public WeeklyIterator(int aHourOfDay, int aMinute, int aSecond, int[] aDays, int aFrequency)
	{
		iDays = aDays;
		iFrequency = aFrequency;
		Date lNow = iCalendar.getTime();
		iCalendar.set(Calendar.HOUR_OF_DAY, aHourOfDay);
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
		int i = 0;
		while (i <= 7 && !(isListed(iCalendar.get(Calendar.DAY_OF_WEEK)) && iCalendar.getTime().after(lNow)))
		{
			iCalendar.add(Calendar.DATE, 1);
			i++;
		}
		iNone = (i > 7);
		iDayInCycle = (iCalendar.get(Calendar.DAY_OF_WEEK) - iCalendar.getFirstDayOfWeek() + 7) % 7;
	}

	private boolean isListed(int aDayOfWeek)
	{
		for (int i = 0; i < iDays.length; i++)
		{
			if (iDays[i] == aDayOfWeek)
				return true;
		}
		return false;
	}

	public Date next()
	{
		if (iNone)
			return null;
		if (iStarted)
		{
			do
			{
				iCalendar.add(Calendar.DATE, 1);
				iDayInCycle++;
			}
			while (!isListed(iCalendar.get(Calendar.DAY_OF_WEEK)) || ((iDayInCycle / 7) % iFrequency) != 0);
		}
		iStarted = true;
		return iCalendar.getTime();
	}
}
