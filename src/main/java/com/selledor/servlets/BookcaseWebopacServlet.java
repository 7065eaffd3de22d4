/*
 * Serves the reader's bookcase pages in the web catalogue. It lists the public bookcases and their
 * titles, and lets a reader list, add to and delete from a private collection. init loads the
 * header configuration XML once. Every GET or POST then goes through processRequest, which
 * requires a WebSession under session attribute "rd", borrows a connection from cp, builds a
 * header XML block and dispatches on the cmdACT parameter. List actions query through
 * DbUtil.doSEL, merge the result with the header XML and render it. Change actions run DML through
 * DbUtil.doDML and answer with a short message page.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BookcaseWebopacServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Connection source obtained in init; each request borrows one connection from it and closes
	 * it before finishing.
	 */
	DbConnectionCache cp;
	/**
	 * Header configuration XML read once in init from WEB-INF/classes/headerconfig.xml and reused
	 * by every request.
	 */
	private String headerColumnsXML = "";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String configFilePath = config.getServletContext().getRealPath("/WEB-INF/classes");
		try {
			cp = DbConnectionCache.getInstance();
			String filePath = configFilePath + File.separator + "headerconfig.xml";
			headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);
		} catch (Exception e) {
			// Any failure reading the config or getting the connection cache aborts
			// initialisation, so the container does not put the servlet in service; only the
			// exception's toString text is kept.
			throw new ServletException(e.toString());
		}
	}

	@Override
	public void destroy() {
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Must run before the first getParameter call, otherwise parameters would be decoded with
		// the container default instead of UTF-8.
		req.setCharacterEncoding("UTF-8");
		// These three headers, with Expires set to epoch time 0, keep browsers and proxies from
		// caching pages built from session data.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String xmlString = "";
		String retString = "";
		String libraryName = "";
		String sessionXML = "";
		String cmdACT = req.getParameter("cmdACT");
		String sql = "";
		String columnID = req.getParameter("columnID");
		// A missing or empty columnID falls back to "10", which is passed to getHeaderXml along
		// with the library name.
		if (columnID == null || columnID.length() == 0) {
			columnID = "10";
		}
		HttpSession session = req.getSession(true);
		WebSession us = (WebSession) session.getAttribute("rd");
		// Without a reader session nothing is queried; the client is sent to the reader input page
		// instead.
		if (us == null) {
			res.sendRedirect("../websearch/WebReader?cmdACT=ReaderInput_new&columnID=3");
			return;
		}
		Connection con = null;
		try {
			con = cp.getConnection();
			libraryName = WebHeaderCache.getLibraryName(con);
			sessionXML = WebHeaderCache.getHeaderXml(us.getSessionXML(), headerColumnsXML, columnID, libraryName, "YES");
			// A missing cmdACT makes this call throw NullPointerException, which the catch below
			// turns into the generic error page; an unknown value matches no branch, so the
			// connection is closed and no body is written.
			if (cmdACT.equals("listBookcase")) {
				sql = "select bookcase_id,bookcase_name,description,to_char(create_time,'YYYY-mm-dd HH24:mi:ss') as create_time,create_user from special_bookcase_name";
				xmlString = DbUtil.doSEL(con, sql, "oneXSL", "../websearch/listBookcaseContent.xsl");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("listBookcaseContent")) {
				String bookcase_id = req.getParameter("bookcase_id");
				String bookcase_name = req.getParameter("bookcase_name");
				// Stored in the session before bookcase_id is checked, so it is kept even when the
				// request is then rejected.
				session.setAttribute("bookcase_name", bookcase_name);
				// bookcase_id goes into the SQL unquoted, so only digits are accepted
				if (bookcase_id == null || !bookcase_id.matches("\\d+")) {
					xmlUtils.errorHTML(res, "操作失败!");
					return;
				}
				sql = "select distinct b.bookrecno,b.AUTHOR,b.CLASSNO,b.PUBDATE,b.PUBLISHER,b.TITLE from biblios b where b.bookrecno in (select bookrecno from public_collection where bookcase_id="
						+ bookcase_id + ")";
				xmlString = DbUtil.doSEL(con, sql, "oneXSL", "../websearch/listBookCaseContent.xsl");
				// The bookcase name comes straight from the request, so it is escaped before being
				// wrapped in XML, for example "A&B" becomes "A&amp;B"; a missing name gives null,
				// which concatenation writes as the text null.
				xmlString = xmlUtils.xmlMerg(xmlString, "<BOOKCASE><BOOKCASE_NAME>" + escapeXml(bookcase_name)
						+ "</BOOKCASE_NAME></BOOKCASE>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("listBookcaseContentOfReader")) {
				// Joins holding, so a title with several distinct CALLNO values appears once per
				// call number; the list is scoped to the session reader's rdid.
				sql = "select distinct b.bookrecno,b.AUTHOR,h.CALLNO,b.PUBDATE,b.PUBLISHER,b.TITLE from biblios b,holding h where b.bookrecno=h.bookrecno and b.bookrecno in (select bookrecno from private_collection where rdid='"
						+ us.getRdId() + "')";
				xmlString = DbUtil.doSEL(con, sql, "oneXSL", "../websearch/listBookCaseContent.xsl");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("updateBookcaseContentOfReader")) {
				StringBuffer strMessage = new StringBuffer();
				String bookrecno = req.getParameter("bookrecno");
				// bookrecno goes into the SQL unquoted, so only digits are accepted
				if (bookrecno == null || !bookrecno.matches("\\d+")) {
					xmlUtils.errorHTML(res, "操作失败!");
					return;
				}
				sql = "select count(*) from private_collection where bookrecno=" + bookrecno + " and rdid='"
						+ us.getRdId() + "'";
				// sqlSELECT returns the count as a string; a non-numeric result makes parseInt
				// throw and ends in the catch's error page.
				retString = DbUtil.sqlSELECT(con, sql);
				// An existing row for this reader and title is reported instead of inserted, so
				// this path adds a title at most once per reader.
				if (Integer.parseInt(retString) > 0) {
					strMessage.append("该书目【");
					strMessage.append(bookrecno);
					strMessage.append("】已收藏！");
				} else {
					StringBuffer strSql = new StringBuffer();
					strSql.append("insert into private_collection(bookrecno,rdid) values (");
					strSql.append(bookrecno);
					strSql.append(",'");
					strSql.append(us.getRdId());
					strSql.append("')");
					retString = DbUtil.doDML(con, strSql.toString(), "oneDML");
					// matches tests the whole string, so only a result of exactly "-1" counts as
					// failure.
					if (retString.matches("-1")) {
						xmlUtils.errorHTML(res, "数据库操作失败!");
						// The finally block checks isClosed, so closing here before returning does
						// not lead to a second close.
						con.close();
						return;
					}
				}
				// An empty buffer means no duplicate message was written, that is, the insert ran
				// and succeeded.
				if (strMessage.toString().equals("")) {
					strMessage.append("成功添加数据！");
				}
				strMessage
						.append("<br/><br/><a href='../websearch/BookcaseWebopac?cmdACT=listBookcaseContentOfReader' style='TEXT-DECORATION:none'>查看书架图书！</a>");
				xmlUtils.errorHTML(res, strMessage.toString());
				return;
			} else if (cmdACT.equals("deleteBookcaseContentOfReader")) {
				String bookrecnos = req.getParameter("bookrecnos");
				// bookrecnos goes into the SQL unquoted, so only a comma-separated list of numbers is accepted
				if (bookrecnos == null || !bookrecnos.matches("\\d+(\\s*,\\s*\\d+)*")) {
					xmlUtils.errorHTML(res, "操作失败!");
					return;
				}
				// Example: "12, 34" passes the check above and deletes both titles, but only from
				// this reader's rows; "12," is rejected.
				retString = DbUtil.doDML(
						con,
						"delete from private_collection where rdid='" + us.getRdId() + "' and bookrecno in("
								+ bookrecnos + ")", "oneDML");
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "数据库操作失败!");
					con.close();
					return;
				} else {
					xmlUtils.errorHTML(res, "成功删除数据！");
					return;
				}
			}
			// Reached only by the three list branches and by unknown commands; the update and
			// delete branches return earlier.
			con.close();
		} catch (Exception e) {
			// Any failure, including a null cmdACT, is printed to stderr and shown to the client
			// as a generic error page rather than rethrown.
			e.printStackTrace();
			xmlUtils.errorHTML(res, "操作失败!");
			return;
		} finally {
			// 清理数据库连接资源：
			try {
				// Runs after every return above, so the connection is always handed back; a close
				// failure is swallowed.
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				con = null;
			}
		}
	}

	/**
	 * Replaces & < > " and ' with entity references in one pass and copies every other character
	 * unchanged; null input returns null.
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
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST behave identically; both go through processRequest.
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
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
}
