package com.ralletor.bg.core.server.utl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 *  Provides methods to convert contents of a UTL_TDateSelectorPanel to a date.
 *
 *
 */

public class UTL_TDateSelector
  {
    /**
     * These are the possible values of the sDS4_Val entry, which choose how the date is derived.
     */
    public static final String  sDS4_Today     = "Today";
    public static final String  sDS4_Tomorrow  = "Tomorrow";
    public static final String  sDS4_TodayPlus = "TodayPlus";
    public static final String  sDS4_JobDueDate= "JobDueDate";
    public static final String  sDS4_Other     = "Other";

    /**
     * These are the keys of the panel value table.
     */
    public static final String  sDS4_Val       = "Val";
    public static final String  sDS4_Num       = "Num";
    public static final String  sDS4_Date      = "Date";
    public static final String  sDS4_Time      = "Time";


    /**
     *  Take a hashtable with the values from a date selector panel and tries to calculate
     *  the selected date.
     *
     *  @param jobDueDate  date returned for the job due date selection
     *  @param pValues     the values of the date selector panel
     *
     *  @return  the calculated date, or {@code null} for an unknown selection.
     */
    public static Date DateSelectorPanel4Value2Date ( Date jobDueDate, Hashtable pValues )
      {
      Date wScheduledDate = null;

      // The Val entry selects the branch. A value matching none of the constants yields null.
      String wValue = (String)pValues.get( sDS4_Val );

      if ( wValue.equals( sDS4_Today ) )
        {
        // Only the hour, AM/PM and minute of Time are used; seconds and milliseconds are zeroed.
        // Example: a Time of 14:30:45 on any day gives today at 14:30:00.000.
        Date wTime = (Date)pValues.get( sDS4_Time );

        Calendar wNowCal  = GregorianCalendar.getInstance();

        Calendar wTimeCal = GregorianCalendar.getInstance();
        wTimeCal.setTime( wTime );

        // get schedule time and put it in the requested printing day
        wNowCal.set( Calendar.HOUR, wTimeCal.get( Calendar.HOUR ) );
        // HOUR runs from 0 to 11, so AM_PM must be copied too to land in the right half of the
        // day.
        wNowCal.set( Calendar.AM_PM, wTimeCal.get( Calendar.AM_PM ) );
        wNowCal.set( Calendar.MINUTE, wTimeCal.get( Calendar.MINUTE ) );
        wNowCal.set( Calendar.SECOND, 00 );
        wNowCal.set( Calendar.MILLISECOND, 00 );

        wScheduledDate = wNowCal.getTime();
        }

      else if ( wValue.equals( sDS4_Tomorrow ) )
        {
        Calendar wNowCal  = GregorianCalendar.getInstance();

        Date wTime        = (Date)pValues.get( sDS4_Time );
        Calendar wTimeCal = GregorianCalendar.getInstance();
        wTimeCal.setTime( wTime );

        // The day is moved first, and the time of day is then set as for Today.
        wNowCal.add( Calendar.DATE, 1);

        wNowCal.set( Calendar.HOUR,  wTimeCal.get( Calendar.HOUR ) );
        wNowCal.set( Calendar.AM_PM, wTimeCal.get( Calendar.AM_PM ) );
        wNowCal.set( Calendar.MINUTE, wTimeCal.get( Calendar.MINUTE ) );
        wNowCal.set( Calendar.SECOND, 00 );
        wNowCal.set( Calendar.MILLISECOND, 00 );

        wScheduledDate = wNowCal.getTime();
        }

      else if ( wValue.equals( sDS4_TodayPlus ) )
        {
        Calendar wNowCal = GregorianCalendar.getInstance();

        Date wTime        = (Date)pValues.get( sDS4_Time );
        // Num is the day offset from today and may be any Number.
        int wNrOfDays     = ( (Number)pValues.get( sDS4_Num ) ).intValue();

        Calendar wTimeCal = GregorianCalendar.getInstance();
        wTimeCal.setTime( wTime );

        wNowCal.add( Calendar.DATE, wNrOfDays );

        wNowCal.set( Calendar.HOUR,       wTimeCal.get( Calendar.HOUR ) );
        wNowCal.set( Calendar.AM_PM,      wTimeCal.get( Calendar.AM_PM ) );
        wNowCal.set( Calendar.MINUTE,     wTimeCal.get( Calendar.MINUTE ) );
        wNowCal.set( Calendar.SECOND,     00 );
        wNowCal.set( Calendar.MILLISECOND, 00 );

        wScheduledDate = wNowCal.getTime();
        }

      else if ( wValue.equals( sDS4_JobDueDate ) )
        {
        // The due date passed in is returned as given.
        wScheduledDate = jobDueDate;
        }

      else if ( wValue.equals( sDS4_Other ) )
        {
        wScheduledDate = (Date)pValues.get( sDS4_Date );
        }

      return wScheduledDate;
      }
  }
