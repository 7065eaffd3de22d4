/*
 * Logs an operator in from request credentials. It queries p_operator for a row matching loginid
 * and passwd whose sign is not 0. The 13 columns fill a UserSession together with the client
 * address, the library short name and the privilege list. The session is stored under "op" and the
 * request is redirected. Any failure after the parameter check surfaces as ServletException, and
 * the connection is always closed in finally.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 其他中心的登录（CenterUtil）：loginid、passwd 对上 p_operator 时把操作员放进会话 "op"，转到 furl；否则回“登陆失败”
 */
public class RemoteLogin extends HttpServlet {

	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Set before reading any parameter so values decode as UTF-8.
		req.setCharacterEncoding("UTF-8");
		String loginid = req.getParameter("loginid");
		String passwd = req.getParameter("passwd");
		String furl = req.getParameter("furl");
		if (!"remoteLogin".equals(req.getParameter("cmdACT")) || loginid == null || passwd == null) {
			xmlUtils.errorHTML(res, "登陆失败！");
			return;
		}
		Connection con = null;
		try {
			con = DbConnectionCache.getInstance().getConnection();
			// nvl(sign,1)<>0 admits rows whose sign is null or any value but 0; both inputs are
			// trimmed before binding.
			PreparedStatement ps = con.prepareStatement("select recno,libcode,loginid,name,worksite,isdisplayname,style,marcname,booktype,ISSHOWWORKSITE,telno,email,passwd"
					+ " from p_operator where loginid=? and passwd=? and nvl(sign,1)<>0");
			ps.setString(1, loginid.trim());
			ps.setString(2, passwd.trim());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				xmlUtils.errorHTML(res, "登陆失败：用户名或密码错误！");
				return;
			}
			// The array follows the select list by position, so a[12] holds passwd and is copied
			// into the session as well.
			String[] a = new String[13];
			for (int i = 0; i < a.length; i++) {
				a[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1).trim();
			}
			ps.close();
			UserSession us = new UserSession();
			us.setID(a[0]);
			us.setLibcode(a[1]);
			us.setLoginID(a[2]);
			us.setName(a[3]);
			us.setWorkSite(a[4]);
			us.setIsDisplayName(a[5]);
			us.setStyle(a[6]);
			us.setIP(req.getRemoteAddr());
			us.setMarcName(a[7]);
			us.setBooktype(a[8]);
			us.setIsshoworksite(a[9]);
			us.setTelNO(a[10]);
			us.setEmail(a[11]);
			us.setPasswd(a[12]);
			// The libcode has its single quotes doubled before being placed in the SQL text; the
			// operatorrecno query uses the recno value as read.
			us.setLibName(DbUtil.sqlSELECT(con, "select SIMPLENAME from p_libcode where libcode='" + us.getLibcode().replace("'", "''") + "'"));
			us.setPrivilege(DbUtil.sqlSELECT(con, "select competno from p_op_compets where operatorrecno=" + us.getID()));
			// Called last, once every other value has been set on the session object.
			us.setSessionXML();
			req.getSession(true).setAttribute("op", us);
			// Falls back to ../common/maxMain.jsp when furl is missing, empty, or rejected by
			// isLocalUrl.
			res.sendRedirect(furl == null || furl.equals("") || !isLocalUrl(req, furl) ? "../common/maxMain.jsp" : furl);
		} catch (Exception e) {
			throw new ServletException(e.toString());
		} finally {
			try {
				if (con != null) con.close();
			} catch (SQLException e) {
			}
		}
	}

	private static boolean isLocalUrl(HttpServletRequest req, String url) {
		try {
			URI u = new URI(url);
			if (u.getScheme() == null && u.getRawAuthority() == null) return true;
			return ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))
					&& req.getServerName().equalsIgnoreCase(u.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req, res);
	}
}
