/*
 * Static string helpers for SQL literals, nulls, barcodes, splitting and truncation.
 */
package com.selledor.utils;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 替换SQL字符串常量中的单引号，防注入
	 */
	public static String changeForSafeSql(String str) {
		// Doubles each single quote, e.g. it's becomes it''s; null stays null.
		return str == null ? null : str.replace("'", "''");
	}

	public static String getEmptyStringIfNull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 条码末尾的数字加一，保持位数：A000123 -> A000124
	 */
	public static String getNextBarcode(String barcode) {
		int end = barcode.length();
		int start = end;
		while (start > 0 && Character.isDigit(barcode.charAt(start - 1))) {
			start--;
		}
		// A barcode with no trailing digits comes back unchanged.
		if (start == end) {
			return barcode;
		}
		String num = barcode.substring(start);
		// BigInteger handles digit runs of any length; a carry that adds a digit, e.g. A999 to
		// A1000, lengthens the code, since padding only fills shorter results.
		String next = new java.math.BigInteger(num).add(java.math.BigInteger.ONE).toString();
		while (next.length() < num.length()) {
			next = "0" + next;
		}
		return barcode.substring(0, start) + next;
	}

	/**
	 * 按分隔串拆分（分隔串按原文匹配；末尾的空串去掉，同 String.split）
	 */
	public static String[] getStringArray(String str, String separator) {
		if (str == null) {
			return new String[0];
		}
		return str.split(java.util.regex.Pattern.quote(separator));
	}

	/**
	 * 截取前 length 个字符，null 为空串
	 */
	public static String getShorterString(String str, int length) {
		if (str == null) {
			return "";
		}
		return str.length() > length ? str.substring(0, length) : str;
	}
}
