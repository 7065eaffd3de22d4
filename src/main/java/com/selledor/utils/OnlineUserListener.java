/*
 * Keeps online-user statistics in ServletContext attributes as sessions start and end and as a
 * WebSession is bound under rd. A new session registers as a guest, and binding rd moves it to the
 * reader's card number. When a session ends, a guest entry is removed, and a reader is marked
 * offline once no other session holds that card number. All updates lock the ServletContext, and
 * count recomputes users, guests and the peak after each change.
 */
package com.selledor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 在线用户登记（web.xml 中注册为监听器）：上下文属性 sessionID（会话 id -> 读者证号或 "guest"）、
 * userlist（读者证号或游客会话 id -> WebUserInfo），及 WebSession.getSessionXML(sc) 读取的
 * users、guests、maxStat、occurtime、begintime。读者登录即会话中放入 "rd"（WebSession）。
 */
public class OnlineUserListener implements HttpSessionListener, HttpSessionAttributeListener {

	public void sessionCreated(HttpSessionEvent se) {
		HttpSession s = se.getSession();
		ServletContext sc = s.getServletContext();
		// Locking the context keeps the two maps and the counters consistent across concurrent
		// sessions.
		synchronized (sc) {
			map(sc, "sessionID").put(s.getId(), "guest");
			WebUserInfo guest = new WebUserInfo(s.getId());
			guest.setOnline(true);
			map(sc, "userlist").put(s.getId(), guest);
			count(sc);
		}
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		HttpSession s = se.getSession();
		ServletContext sc = s.getServletContext();
		synchronized (sc) {
			// The userlist key is the session id for a guest and the card number for a reader, so
			// looking up by the removed value covers both.
			Object rdid = map(sc, "sessionID").remove(s.getId());
			WebUserInfo info = (WebUserInfo) map(sc, "userlist").get(rdid);
			if ("guest".equals(rdid))
				map(sc, "userlist").remove(s.getId());
			else if (info != null && !map(sc, "sessionID").containsValue(rdid))
				info.setOnline(false);
			count(sc);
		}
	}

	public void attributeAdded(HttpSessionBindingEvent e) {
		// Only a WebSession bound as rd counts as a login; other attributes are ignored.
		if (!"rd".equals(e.getName()) || !(e.getValue() instanceof WebSession))
			return;
		HttpSession s = e.getSession();
		ServletContext sc = s.getServletContext();
		WebSession rd = (WebSession) e.getValue();
		synchronized (sc) {
			HashMap userlist = map(sc, "userlist");
			// Drops the guest entry kept under this session id. An existing reader entry is
			// reused, so several sessions share one WebUserInfo.
			userlist.remove(s.getId());
			map(sc, "sessionID").put(s.getId(), rd.getRdId());
			WebUserInfo info = (WebUserInfo) userlist.get(rd.getRdId());
			if (info == null) {
				info = new WebUserInfo(rd);
				userlist.put(rd.getRdId(), info);
			}
			if (!info.isOnline())
				info.setOnline(true);
			count(sc);
		}
	}

	public void attributeReplaced(HttpSessionBindingEvent e) {
		// Rebuilds the event with the current value, because the replaced event carries the old
		// value, and handles it as a fresh login.
		attributeAdded(new HttpSessionBindingEvent(e.getSession(), e.getName(), e.getSession().getAttribute(e.getName())));
	}

	/**
	 * Removing rd does not log the reader out; the session stays counted as that reader until it
	 * ends.
	 */
	public void attributeRemoved(HttpSessionBindingEvent e) {
	}

	/**
	 * Creates a missing map on first use; begintime is set the first time any map is created.
	 */
	private static HashMap map(ServletContext sc, String name) {
		HashMap m = (HashMap) sc.getAttribute(name);
		if (m == null) {
			m = new HashMap();
			sc.setAttribute(name, m);
			if (sc.getAttribute("begintime") == null)
				sc.setAttribute("begintime", now());
		}
		return m;
	}

	private static void count(ServletContext sc) {
		int users = 0, guests = 0;
		for (Iterator it = map(sc, "sessionID").values().iterator(); it.hasNext();)
			if ("guest".equals(it.next()))
				guests++;
			else
				users++;
		sc.setAttribute("users", Integer.valueOf(users));
		sc.setAttribute("guests", Integer.valueOf(guests));
		Integer max = (Integer) sc.getAttribute("maxStat");
		// The peak and its time change only when the total strictly exceeds the stored peak, so
		// reaching 5 a second time keeps the first time.
		if (max == null || users + guests > max.intValue()) {
			sc.setAttribute("maxStat", Integer.valueOf(users + guests));
			sc.setAttribute("occurtime", now());
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
