/*
 * Checks the daily schedule iterator and the scheduler that runs a task at each date an iterator
 * gives. The first test asks for the 30-minute mark of the hour one hour back, then checks that
 * the first run is the next such time and that later runs follow one day apart. The second test
 * gives the scheduler a two-date iterator and waits for both runs.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.selledor.utils.DailyIterator;
import com.selledor.utils.ScheduleIterator;
import com.selledor.utils.Scheduler;
import com.selledor.utils.SchedulerTask;

public class DailyScheduleTest {

	@Test
	public void nextRunIsTheComingTimeOfDayThenEveryDay() {
		Calendar c = Calendar.getInstance();
		// Going back an hour normally puts the 30-minute mark of that hour in the past today (at
		// 10:15 the target is 9:30), so the iterator must move it forward. Either way the result
		// lies within the next 24 hours.
		c.add(Calendar.HOUR_OF_DAY, -1);
		long now = System.currentTimeMillis();
		DailyIterator it = new DailyIterator(c.get(Calendar.HOUR_OF_DAY), 30, 0);
		Date first = it.next();
		assertTrue(first.getTime() > now);
		assertTrue(first.getTime() <= now + 24L * 3600 * 1000);
		Calendar f = Calendar.getInstance();
		f.setTime(first);
		assertEquals(c.get(Calendar.HOUR_OF_DAY), f.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, f.get(Calendar.MINUTE));
		assertEquals(0, f.get(Calendar.SECOND));
		Date second = it.next();
		// Each further next() must be exactly one calendar day after the one before.
		f.add(Calendar.DATE, 1);
		assertEquals(f.getTime(), second);
	}

	@Test
	public void schedulerRunsAtEachDateUntilTheIteratorEnds() throws Exception {
		final CountDownLatch ran = new CountDownLatch(2);
		final long start = System.currentTimeMillis();
		new Scheduler().schedule(new SchedulerTask() {
			public void run() {
				ran.countDown();
			}
		}, new ScheduleIterator() {
			int n = 0;

			public Date next() {
				// Gives start+100 ms and start+200 ms, then null, which ends the schedule. The
				// latch of 2 opens only if both dates run.
				return ++n <= 2 ? new Date(start + 100 * n) : null;
			}
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
