/*
 * Keeps a static map from session id to live HttpSession, filled and emptied by the container's
 * session events. Writes lock the class, and readers get a copy taken under the same lock so they
 * can iterate without holding it.
 */
package com.selledor.utils;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 记录当前所有会话：会话 id -> HttpSession（在 web.xml 中注册为监听器）。
 */
public class MySessionContext implements HttpSessionListener {
	private static final HashMap sessionMap = new HashMap();

	/**
	 * A shallow copy: the HttpSession objects themselves are shared.
	 */
	public static synchronized HashMap getSessionMap() {
		return new HashMap(sessionMap);
	}

	public void sessionCreated(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		synchronized (MySessionContext.class) {
			sessionMap.put(session.getId(), session);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		synchronized (MySessionContext.class) {
			sessionMap.remove(event.getSession().getId());
		}
	}
}
