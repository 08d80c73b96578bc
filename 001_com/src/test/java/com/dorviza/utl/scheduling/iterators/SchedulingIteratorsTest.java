/*
 * Checks the times that the scheduling iterators hand out and one behaviour of the Scheduler. Each
 * next() gives a Date, which At turns into local date and time. The first time must fall within
 * the coming period, and later times must follow at a fixed step. The second test checks that a
 * task whose run throws is still run again.
 */
package com.dorviza.utl.scheduling.iterators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.utl.scheduling.engine.Scheduler;
import com.dorviza.utl.scheduling.engine.SchedulerTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The times of the schedules of br.xml: the first one still to come, then every n-th day, hour, month or week. */
class SchedulingIteratorsTest
{
    private static LocalDateTime At(Date aDate)
    {
        // The system zone is the one the test's LocalDateTime.now() uses, so the two can be
        // compared directly.
        return LocalDateTime.ofInstant(aDate.toInstant(), ZoneId.systemDefault());
    }

    @Test
    void timesFollowTheirSchedule()
    {
        LocalDateTime now = LocalDateTime.now();

        // With these arguments the asserts expect 02:10 within the next day, then the same time 3
        // days later.
        DailyIterator daily = new DailyIterator(2, 10, 0, 3);
        LocalDateTime d1 = At(daily.next());
        assertTrue(d1.isAfter(now) && d1.isBefore(now.plusDays(1)));
        assertEquals("02:10", d1.toLocalTime().toString());
        assertEquals(d1.plusDays(3), At(daily.next()));

        // Here the first time falls at minute 5 within the next hour, and the next one comes 2
        // hours later.
        HourlyIterator hourly = new HourlyIterator(5, 30, 2);
        LocalDateTime h1 = At(hourly.next());
        assertTrue(h1.isAfter(now) && h1.isBefore(now.plusHours(1)));
        assertEquals(5, h1.getMinute());
        assertEquals(2, ChronoUnit.HOURS.between(h1, At(hourly.next())));

        // The first time is the 1st of a month, at most a month and a day away, and the next is
        // one calendar month later.
        MonthlyIterator monthly = new MonthlyIterator(2, 10, 0, 1);
        LocalDateTime m1 = At(monthly.next());
        assertEquals(1, m1.getDayOfMonth());
        assertTrue(m1.isAfter(now) && m1.isBefore(now.plusMonths(1).plusDays(1)));
        assertEquals(m1.plusMonths(1), At(monthly.next()));

        // Mondays and Thursdays of every second week: 3 days from Monday to Thursday, 11 to the Monday after
        WeeklyIterator weekly = new WeeklyIterator(2, 10, 0, new int[] { Calendar.MONDAY, Calendar.THURSDAY }, 2);
        LocalDateTime w = At(weekly.next());
        assertTrue(w.isAfter(now) && w.isBefore(now.plusDays(7)));
        // Four steps cover two full Monday–Thursday cycles, whichever of the two days comes first.
        for (int i = 0; i < 4; i++)
        {
            LocalDateTime w2 = At(weekly.next());
            // ISO day value 1 is Monday.
            assertEquals(w.getDayOfWeek().getValue() == 1 ? 3 : 11, ChronoUnit.DAYS.between(w.toLocalDate(), w2.toLocalDate()));
            w = w2;
        }
    }

    @Test
    void aFailingRunDoesNotStopTheNextOnes() throws Exception
    {
        // The count reaches zero only if run is called a second time, after the first call has
        // thrown.
        CountDownLatch runs = new CountDownLatch(2);
        Scheduler scheduler = new Scheduler();
        // The lambda hands out a time 10 ms ahead each time it is asked, so the task is always due
        // again at once.
        scheduler.schedule(new SchedulerTask("Backup")
        {
            public void run()
            {
                runs.countDown();
                throw new IllegalStateException("backup failed");
            }
        }, () -> new Date(System.currentTimeMillis() + 10));
        // If the exception had ended the schedule, the latch would stay at 1 and the await would
        // give false after 10 s.
        assertTrue(runs.await(10, TimeUnit.SECONDS));
        scheduler.cancel();
    }
}
