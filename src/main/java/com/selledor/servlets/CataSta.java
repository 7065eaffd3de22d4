/*
 * Serves two cataloguing statistics pages for staff users. Each request needs a UserSession under
 * session attribute "op". cmdACT selects classSTA or sourceSTA, and each is gated by its own
 * privilege check through hasPriv. Both branches run the same fixed query through DbUtil.doSEL
 * with mod and xsl taken from the request, append the escaped sessionSQL parameter to the user's
 * session XML, merge the two and render the page. Any failure is rethrown as ServletException.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CataSta extends HttpServlet {

	/**
	 * Connection source set in init; each request borrows one connection and closes it.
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
	}

	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Set before any getParameter call so parameters decode as UTF-8.
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String xmlString = "";
		String retString = "";
		String cmdACT = req.getParameter("cmdACT");
		// Read from the request, but each branch overwrites it with a fixed query before it is
		// used.
		String sql = req.getParameter("sql");
		// mod and xsl are forwarded unchanged to DbUtil.doSEL as its third and fourth arguments.
		String mod = req.getParameter("mod");
		String xsl = req.getParameter("xsl");
		String httpXML = "";
		String glib = "999";

		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}
		glib = us.getLibcode();

		String sessionXML = us.getSessionXML();
		Connection con = null;

		try {
			// 获取连接池中的可用连接：
			con = cp.getConnection();
			if (cmdACT.equals("classSTA")) {
				// Without the privilege an error page is written and the connection closed; no
				// query runs.
				if (!us.hasPriv("CataSta_classSTA")) {
					xmlUtils.errorHTML(res, "您没有书目数据分类统计的权限！");
					con.close();
				} else {
					// 组织SQL，生成XML
					sql = "select distinct marcname from p_marc  ]] " + "select * from p_booktype";
					xmlString = DbUtil.doSEL(con, sql, mod, xsl);
					// 合并sessionXML
					sessionXML += "<SQL>" + escapeXml(req.getParameter("sessionSQL")) + "</SQL>";
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
					con.close();
				}
			} else if (cmdACT.equals("sourceSTA")) {
				if (!us.hasPriv("CataSta_sourceSTA")) {
					xmlUtils.errorHTML(res, "您没有书目来源统计的权限！");
					con.close();
				} else {
					// 组织SQL，生成XML
					sql = "select distinct marcname from p_marc  ]] " + "select * from p_booktype";
					xmlString = DbUtil.doSEL(con, sql, mod, xsl);
					// 合并sessionXML
					sessionXML += "<SQL>" + escapeXml(req.getParameter("sessionSQL")) + "</SQL>";
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
					con.close();
				}
			} else {
				// Unknown cmdACT: the connection is released and nothing is written to the
				// response.
				con.close();
			}
		} catch (Exception e) {
			// Failures, including a null cmdACT, reach the container as ServletException carrying
			// only the original exception's text, not as an error page.
			throw new ServletException(e.toString());
		} finally {
			// 清理数据库连接资源：
			try {
				// Skips connections already closed in the branches above, so each connection is
				// closed once.
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}

	}

	/**
	 * Replaces & < > " and ' with entity references and leaves other characters unchanged; null
	 * returns null.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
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
