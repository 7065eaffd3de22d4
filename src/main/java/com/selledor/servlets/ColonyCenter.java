/*
 * Sends a logged-in staff user on to the login endpoint of a cluster center server. processRequest
 * reads the first row of p_cluster_center and builds the center's base URL from its protocol,
 * address, port and root directory. It then redirects the browser to that server's Login endpoint,
 * with the loginid and keyword request parameters URL-encoded into the query string. The
 * connection comes from cp, which destroy closes when the servlet is taken out of service.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.UserSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ColonyCenter extends HttpServlet  {

	/**
	 * Obtained in init; destroy calls close on it.
	 */
	DbConnectionCache cp;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	@Override
	public void destroy() {
		// 在关闭servlet前调用，释放任何使用的资源
		// 比如：数据库连接池等
		try {
			cp.close();
		} catch (SQLException e) {
			// A close failure is only printed, so shutdown carries on.
			System.out.println(e.toString());
		}
		
	}

	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String UrlString = "";
		String retString = "";
		String httpXML = "";
		HttpSession session = req.getSession(true);
		//判断是否有login
		UserSession us = (UserSession) session.getAttribute("op");
		// Same "op" session attribute as the CataSta pages; without it the user goes to
		// noLogin.html and the database is not touched.
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}
		
		Statement s = null;
		ResultSet re = null;
		Connection con = null;
		String protocol = "";
		String ipaddress = "";
		String port = "";
		String rootdir = "";
		
		try {
			// 获取连接池中的可用连接
			con = cp.getConnection();
			String loginid = req.getParameter("loginid");
			String keyword = req.getParameter("keyword");
			
			String sql = "select clustercode,clustername," +
			"protocol,ipaddress,port,rootdir,localcentercode from p_cluster_center";
			s = con.createStatement();
			re = s.executeQuery(sql);
			// Only the first row is used; with no rows UrlString stays empty and the redirect
			// becomes the path /common/Login on the current host.
			if (re.next()) {
				protocol = re.getString("protocol");
				ipaddress = re.getString("ipaddress");
				port = re.getString("port");
				rootdir = re.getString("rootdir");
				UrlString = protocol + "://" + ipaddress + ":" + port + "/" + rootdir;
			}
			
			//重定向至虚链接页面
			res.sendRedirect(UrlString + "/common/Login?" +
			"cmdACT=opLOGIN&furl=../loan/colonyCenter.jsp&" + 
			"passwd=" + URLEncoder.encode(String.valueOf(keyword), "UTF-8") +
			"&competno=999libcodeadmin&loginid=" + URLEncoder.encode(String.valueOf(loginid), "UTF-8"));
			
		} catch (Exception sqlexception) {
			// Errors are only logged and not rethrown, so the response is left as it was at the
			// failure point.
			sqlexception.printStackTrace();
			System.out.println(sqlexception.toString());
		} finally {
			//clean
			try {
				// Closes result set, statement and connection in that order; a failure here is
				// rethrown as ServletException.
				if (re != null) re.close();
				if (s != null) s.close();
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				con = null;
				throw new ServletException(e.toString());
			}
		}

	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 * 
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Short description";
	}
}
