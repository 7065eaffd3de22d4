/*
 * Checks ISBNs against a Z39.50 server chosen by name and records which hits exist in the local
 * catalogue. z39AutoFer loads the server settings from z3950add and searches each ISBN through one
 * z3950Util session. For every hit it builds ROW XML from biblios via bib_isbnidx and stores each
 * bookrecno with the server name in z39_result. z39ResultBook returns the records stored for a
 * server, and each command needs its own privilege.
 */
package com.selledor.servlets;

import com.k_int.IR.PresentException;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.Isbn;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;
import com.selledor.utils.z3950Util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Z3950Result extends HttpServlet {

	DbConnectionCache cp;
	Connection con;
	CalSession cs = null;
	/**
	 * Server settings built by initZ3950p; as an instance field it is only written and handed to a
	 * z3950Util inside synchronized(this).
	 */
	Properties p = null;
	/**
	 * Count of rows doInsert stored for the current z39AutoFer run; it lives on the servlet
	 * instance, so concurrent runs share it.
	 */
	int total = 0;
	static String sDL_1 = Character.toString((char) Upload.US);
	marcUtil marc = null;

	public Z3950Result() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void destroy() {
		try {
			cp.close();
		} catch (Exception e) {
		}
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		UserSession us = (UserSession) req.getSession(true).getAttribute("op");
		if (us == null) {
			// No "op" session attribute means no login, so the caller is redirected instead of
			// getting XML.
			res.sendRedirect("noLogin.html");
			return;
		}
		String cmdACT = req.getParameter("cmdACT");
		if (cmdACT == null)
			cmdACT = "";
		String z39add = req.getParameter("z39add");
		Connection con = null;
		try {
			con = cp.getConnection();
			// 自动比对：逐个ISBN到Z39.50服务器检索，命中的本馆书目记入z39_result
			if (cmdACT.equals("z39AutoFer")) {
				if (!us.hasPriv("Z3950Result_z39AutoFer")) {
					xmlUtils.showXMLPage(res, "<MESSAGE>您没有此权限！</MESSAGE>");
					return;
				}
				String filter = req.getParameter("filter");
				if (filter == null || filter.equals(""))
					filter = "isbn";
				String isbns = req.getParameter("isbns");
				if (isbns == null)
					isbns = "";
				z3950Util zend = new z3950Util();
				synchronized (this) {
					// p is rebuilt and passed to zend under the same lock, so this request
					// searches the server it named; a null z39add ends here.
					if (!initZ3950p(con, z39add)) {
						xmlUtils.showXMLPage(res, "<MESSAGE>没有指定Z3950服务器</MESSAGE>");
						return;
					}
					zend.setProperties(p);
				}
				zend.doBefore();
				total = 0;
				String rows = "";
				String message = "";
				try {
					// Tokens are split on whitespace, commas and semicolons, so "A, B;C" gives
					// three; an empty isbns gives one empty token, for which isISBNin returns 0.
					String[] isbnA = isbns.split("[\\s,;]+");
					for (int i = 0; i < isbnA.length; i++) {
						int in = isISBNin(con, filter, isbnA[i], zend);
						// -1 aborts the remaining ISBNs and reports the connection error; 0 just
						// skips the token.
						if (in == -1) {
							message = "Z3950服务器联接错误";
							break;
						}
						if (in == 1) {
							// The local lookup uses Isbn.trim_ of the token while the remote
							// search used it as given; the empty title means the title fallback
							// never runs here.
							String xml = makeXML(con, Isbn.trim_(isbnA[i]), "");
							rows += xml;
							// Each fragment after an opening BOOKRECNO tag starts with the id:
							// "<ROW><BOOKRECNO>42</BOOKRECNO>…" yields "42", and the fragment
							// before the first tag has no closing tag, so it is skipped.
							for (String part : xml.split("<BOOKRECNO>"))
								if (part.indexOf("</BOOKRECNO>") > -1)
									doInsert(con, part.substring(0, part.indexOf("</BOOKRECNO>")).trim(), z39add);
						}
					}
				} finally {
					zend.destory();
				}
				// z39add is escaped for XML; MESSAGE stays empty unless a connection error stopped
				// the loop.
				xmlUtils.showXMLPage(res, "<Z39RESULT><Z39ADDRESS>" + xmlUtils.changeXMLToValue(z39add) + "</Z39ADDRESS><TOTAL>" + total + "</TOTAL><MESSAGE>" + message + "</MESSAGE><ROWSET>" + rows + "</ROWSET></Z39RESULT>");
				return;
			}
			// 比对结果：记入z39_result的本馆书目
			if (cmdACT.equals("z39ResultBook")) {
				if (!us.hasPriv("Z3950Result_z39ResultBook")) {
					xmlUtils.showXMLPage(res, "<MESSAGE>您没有此权限！</MESSAGE>");
					return;
				}
				PreparedStatement ps = con.prepareStatement("select distinct bookrecno from z39_result where name=? order by bookrecno");
				ps.setString(1, z39add);
				ResultSet rs = ps.executeQuery();
				String rows = "";
				while (rs.next())
					rows += getXMLString(con, rs.getString("bookrecno"));
				rs.close();
				ps.close();
				xmlUtils.showXMLPage(res, "<ROWSET>" + rows + "</ROWSET>");
				return;
			}
			xmlUtils.showXMLPage(res, "<MESSAGE>不正确的指令</MESSAGE>");
		} catch (SQLException e) {
			xmlUtils.showXMLPage(res, "<MESSAGE>" + xmlUtils.changeXMLToValue(e.toString()) + "</MESSAGE>");
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
	}

	// This method handles the HTTP <code>GET</code> method.
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req, res);
	}

	// This method handles the HTTP <code>POST</code> method.
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req, res);
	}

	public String getServletInfo() {
		return "Short description";
	}

	/**
	 * Looks up local records by exact isbn, and by exact title only when the isbn search found
	 * nothing. An id equal to the one just before it is skipped, so ids A,A,B give two records
	 * while A,B,A give three.
	 */
	public String makeXML(Connection con, String isbn, String title) {
		String xmlBIB = "";
		try {
			if (!isbn.equals("")) {
				String sql = "select bookrecno from bib_isbnidx where isbn=?";
				PreparedStatement sta = con.prepareStatement(sql);
				sta.setString(1, isbn);
				ResultSet result = sta.executeQuery();
				String bkone = "";
				String btmp = "";
				int recNum = 0;
				while (result.next()) {
					btmp = bkone;
					bkone = result.getString("bookrecno");
					if (bkone.equals("") || bkone.equals(btmp))
						continue;
					xmlBIB += getXMLString(con, bkone);
				}

				result.close();
				sta.close();
			}
			if (xmlBIB.equals("") && !title.equals("")) {
				String sql = "select bookrecno from bib_titidx where title=?";
				PreparedStatement stat = con.prepareStatement(sql);
				stat.setString(1, title);
				ResultSet result = stat.executeQuery();
				String bkone = "";
				String btmp = "";
				int recNum = 0;
				while (result.next()) {
					btmp = bkone;
					bkone = result.getString("bookrecno");
					if (bkone.equals("") || bkone.equals(btmp))
						continue;
					xmlBIB += getXMLString(con, bkone);
				}

				result.close();
				stat.close();

			}
			return xmlBIB;
		} catch (SQLException e) {
			System.out.println(e.toString());
		}
		return "";
	}

	/**
	 * Cuts the xmlQuery output from the first BOOKRECNO tag to the last closing ROW tag and
	 * rewraps it with the MARC text; a SQL or IO failure gives the empty string.
	 */
	public String getXMLString(Connection con, String bkone) {
		String xmls = "";
		try {
			marcUtil marcone = new marcUtil(con, bkone, "biblios");
			String sql = "select b.bookrecno,b.isbn,b.title,b.author,b.classno,b.pubdate,b.language,b.price,b.publisher,b.booksize,b.FINISH,b.page,b.address,b.controlno  from biblios b where b.bookrecno="
					+ bkone;
			xmls = DbUtil.xmlQuery(con, sql);
			xmls = xmls.substring(xmls.indexOf("<BOOKRECNO>"), xmls.lastIndexOf("</ROW>"));
			// Each newline in the MARC output becomes the two characters backslash and n, keeping
			// MARCCONTENT on one line.
			xmls = "\n<ROW>" + xmls.trim() + "\n<MARCCONTENT>" + marcone.outPutField().replaceAll("\n", "\\\\n") + "</MARCCONTENT>\n</ROW>";
		} catch (SQLException e) {
			System.out.println(e.toString());
			return "";
		} catch (IOException e) {
			System.out.println(e.toString());
			return "";
		}
		return xmls;
	}

	/**
	 * Returns 0 for a blank isbn, no hits or any other status; 1 when inits reports 8 and the
	 * server's total is above zero; -1 for status 16 or -2 or a thrown PresentException or
	 * IOException.
	 */
	public int isISBNin(Connection con, String filter, String isbn, z3950Util zend1) {
		int bl = 0;
		if (isbn == null || isbn.trim().equals(""))
			return bl;
		String bibQuery = Common.Filter2Bib(filter, isbn);
		zend1.setQuery(bibQuery);
		try {
			int num = zend1.inits(1, 10);
			if (num == 16) {
				System.out.println("Z3950服务器联接错误" + num);
				bl = -1;
			}
			if (num == -2) {
				System.out.println("Z3950服务器联接超时。" + num);
				bl = -1;
			}
			if (num == 8) {
				if (zend1.getTotal() > 0) {
					bl = 1;
				}
			}
		} catch (PresentException e) {
			System.out.println(e.toString());
			bl = -1;
		} catch (IOException e) {
			System.out.println(e.toString());
			bl = -1;
		}
		return bl;
	}

	public void doInsert(Connection con, String bookrecno, String z39add) {
		try {
			String sql = "insert into z39_result(bookrecno,name) values(?,?)";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, bookrecno);
			ps.setString(2, z39add);
			ps.executeUpdate();
			ps.close();
			// Incremented only when executeUpdate returns without throwing.
			total++;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Returns false only for a null name; otherwise reads row 0 of the z3950add match into a fresh
	 * Properties with fixed defaults for record syntax, element set and charset.
	 */
	public boolean initZ3950p(Connection connection, String z3950add) throws SQLException, IOException {
		if (z3950add == null)
			return false;
		String s = " select * from z3950add where name='" + StringUtil.changeForSafeSql(z3950add) + "'";
		BulkTable bulktable = DbUtil.btQuery(connection, 0, 0, s);
		p = new Properties();
		p.put("ServiceHost", (String) bulktable.getValue(0, "server"));
		p.put("ServicePort", (String) bulktable.getValue(0, "port"));
		p.put("service_short_name", "demo");
		p.put("service_long_name", "demo");
		p.put("default_record_syntax", "usmarc");
		p.put("default_element_set_name", "F");
		p.put("charset", "gb2312");
		p.put("database", (String) bulktable.getValue(0, "database"));
		String s1 = (String) bulktable.getValue(0, "authtype");
		// authtype "3" switches the element set to B and adds the stored username and password as
		// credentials.
		if (s1.equals("3")) {
			p.put("service_auth_type", "3");
			p.put("default_element_set_name", "B");
			p.put("service_user_principal", (String) bulktable.getValue(0, "username"));
			p.put("service_user_credentials", (String) bulktable.getValue(0, "password"));
		}
		return true;
	}
}
