/*
 * Reads the user id and client address from request headers. A missing header, or the value
 * unauthenticated, becomes an empty user id, and an empty or missing address header falls back to
 * the socket's remote address.
 */
package com.selledor.utils;

import javax.servlet.http.HttpServletRequest;

/**
 *	用于验证用户是否登录
 */


public class SSOUtil {

	public static String getUserId(HttpServletRequest request) {
		String uid = request.getHeader("iv-user");
		if ("unauthenticated".equalsIgnoreCase(uid))
		{
			uid = "";
		}
		else if (uid == null)
		{
			uid = "";
		}
		return uid;
	}


	public static String getRemoteAddress(HttpServletRequest request) {
		String ip = request.getHeader("iv-remote-address");
		if ("".equals(ip) || ip == null)
		{
			ip = request.getRemoteAddr();
		}
		return ip;
	}

}
