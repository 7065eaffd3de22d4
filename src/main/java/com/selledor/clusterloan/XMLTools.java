/*
 * Static helpers for cluster-loan messages. They pull text out of tags, parse numbers with string
 * defaults, trim strings and copy request parameters into a two-column BulkTable.
 */
package com.selledor.clusterloan;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.selledor.utils.BulkTable;
import com.selledor.utils.RowHash;

/**
 * 集群借阅报文的小工具：取XML标记的内容、整理参数
 */
public class XMLTools {

	/**
	 * 第一个 &lt;tag&gt;...&lt;/tag&gt; 之间的内容，没有时为空串
	 */
	public static String getValueFromXMLString(String xml, String tag) {
		if (xml == null) {
			return "";
		}
		int start = xml.indexOf("<" + tag + ">");
		if (start == -1) {
			return "";
		}
		// Skips past "<tag>": for "<A><B>x</B></A>" and tag "B", start becomes 3+3=6 and end is 7,
		// giving "x". Tags with attributes are not found, and entities are not decoded.
		start += tag.length() + 2;
		int end = xml.indexOf("</" + tag + ">", start);
		return end == -1 ? "" : xml.substring(start, end);
	}

	public static int getInt(String str, String defaultValue) {
		try {
			// Null or unparsable input falls back to the default, so ("abc","0") gives 0; the
			// default itself must parse, or NumberFormatException escapes.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return Integer.parseInt(defaultValue);
		}
	}

	public static double getDouble(String str, String defaultValue) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return Double.parseDouble(defaultValue);
		}
	}

	public static String trimString(String str) {
		return str == null ? "" : str.trim();
	}

	public static String trimString(String str, String defaultValue) {
		return str == null || str.trim().equals("") ? defaultValue : str.trim();
	}

	/**
	 * 请求参数逐个放进表：每行 key、value
	 */
	public static BulkTable getRequestParaBt(HttpServletRequest req) {
		BulkTable bt = new BulkTable();
		bt.setColumnCount(2);
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			RowHash row = new RowHash();
			row.put("key", name);
			// getParameter returns only the first value of a repeated parameter.
			row.put("value", req.getParameter(name));
			bt.putValueByRow(row);
		}
		return bt;
	}
}
