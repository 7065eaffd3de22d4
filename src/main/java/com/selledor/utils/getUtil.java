/*
 * Static ResultSet readers by column name. Only getString replaces SQL null, with an empty string;
 * getInt and getDouble return JDBC's 0 for null. parseDate returns null when the text does not
 * parse.
 */
package com.selledor.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 从结果集取值，空值取默认值
 */
public class getUtil {

	public static String getString(ResultSet rs, String col) throws SQLException {
		String value = rs.getString(col);
		return value == null ? "" : value;
	}

	public static int getInt(ResultSet rs, String col) throws SQLException {
		return rs.getInt(col);
	}

	public static double getDouble(ResultSet rs, String col) throws SQLException {
		return rs.getDouble(col);
	}

	public static Date parseDate(String str, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
