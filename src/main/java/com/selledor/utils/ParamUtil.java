/*
 * Reads request parameters as trimmed strings. Missing ones become empty, and integers that cannot
 * be parsed fall back to a default.
 */
package com.selledor.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 取请求参数：缺少时为空串或默认值
 */
public class ParamUtil {

	public static String getParameter(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		return value == null ? "" : value.trim();
	}

	public static int getParameterInt(HttpServletRequest req, String name) {
		return getParameterInt(req, name, 0);
	}

	public static int getParameterInt(HttpServletRequest req, String name, int defaultValue) {
		try {
			// An absent or blank parameter parses as empty and takes the default, as does text
			// like 12a; surrounding spaces are already trimmed.
			return Integer.parseInt(getParameter(req, name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
