/*
 * Adds a cookie for the whole site path. maxAge is in seconds: 0 deletes the cookie, and a
 * negative value keeps it only for the browser session.
 */
package com.selledor.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * 写Cookie
 */
public class Cookies {

	public static void add(HttpServletResponse res, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath("/");
		res.addCookie(cookie);
	}
}
