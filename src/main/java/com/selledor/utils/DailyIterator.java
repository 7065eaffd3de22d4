/*
 * Yields the same time of day on successive days, for a scheduler that calls next() repeatedly.
 */
package com.selledor.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 每天在 hourOfDay:minute:second 的时间序列，第一个是此刻之后最近的一个。
 */
public class DailyIterator implements ScheduleIterator {
	private final Calendar calendar = Calendar.getInstance();

	public DailyIterator(int hourOfDay, int minute, int second) {
		Date now = new Date();
		calendar.setTime(now);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		// If the target time is now or later today, the calendar moves back one day so the first
		// next() lands on today. Otherwise the first run is tomorrow: built at 10:00 for 09:00
		// gives tomorrow 09:00.
		if (!calendar.getTime().before(now)) {
			calendar.add(Calendar.DATE, -1);
		}
	}

	/**
	 * Changes the shared calendar, so each call moves one day further.
	 */
	public Date next() {
		calendar.add(Calendar.DATE, 1);
		return calendar.getTime();
	}
}
