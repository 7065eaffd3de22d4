/*
 * Formats and parses dates and timestamps in the default time zone, using a fresh SimpleDateFormat
 * each time. Parsing picks its pattern from the input length, and the comparison and deadline
 * checks all go through that parser.
 */
package com.selledor.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：日期 yyyy-MM-dd，时间 yyyy-MM-dd HH:mm:ss，按服务器时区（与数据库的 sysdate 一致）
 */
public class DateUtil {

	private static final String DATE = "yyyy-MM-dd";
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; a null
	 * date gives an empty string.
	 */
	private static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	private static Date parse(String str) {
		str = str.trim();
		// Input longer than 10 characters is read as date-time. Anything past 19 characters, such
		// as the trailing .0 of Timestamp.toString(), is cut off. A null string throws
		// NullPointerException, and unparsable text throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(str.length() > 10 ? TIME : DATE);
		try {
			return sdf.parse(str.length() > 19 ? str.substring(0, 19) : str);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static Timestamp getCurrentCNTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String formatDate(Date date) {
		return format(date, DATE);
	}

	public static String formatTime(Timestamp time) {
		return format(time, TIME);
	}

	public static String formatDateTime(Timestamp time) {
		return format(time, TIME);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"（或 yyyy-MM-dd）转为Timestamp
	 */
	public static Timestamp changeTimestamp(String str) {
		return new Timestamp(parse(str).getTime());
	}

	/**
	 * 比较两个日期（按天）：前者早返回-1，相同0，晚1
	 */
	public static int comparisonDateStr(String date1, String date2) {
		// Both sides are reduced to yyyy-MM-dd strings, so times are ignored and string order
		// matches date order.
		String d1 = formatDate(parse(date1));
		String d2 = formatDate(parse(date2));
		return Integer.signum(d1.compareTo(d2));
	}

	/**
	 * 当前时间加若干小时，按格式输出
	 */
	public static String getTime(int hours, String pattern) {
		Calendar c = Calendar.getInstance();
		// A negative value moves back in time; with the date pattern, 24 gives tomorrow's date.
		c.add(Calendar.HOUR_OF_DAY, hours);
		return format(c.getTime(), pattern);
	}

	public static String getTime(int hours) {
		return getTime(hours, DATE);
	}

	/**
	 * 起始日期加上天数后是否已过
	 */
	public static boolean isOverTime(String startDate, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(parse(startDate));
		// True once the current moment is past the start plus the given days; a date-only start
		// counts from midnight.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime().before(new Date());
	}
}
