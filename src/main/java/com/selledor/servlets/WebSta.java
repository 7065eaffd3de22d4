/*
 * Produces XML for the holdings and reader statistics charts. Each of the four cmdACT branches
 * first checks whether today's snapshot exists in hold_sta or reader_sta and, if not, rebuilds
 * that table from holding or reader. It then sends several "]]"-joined queries to DbUtil.doSEL
 * with the mod and xsl parameters and writes the result. The single-library branches restrict the
 * queries to the libcode parameter and merge a LIBCODE element into the output.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 统计图 - 馆藏 ，读者
 *
 */
public class WebSta extends HttpServlet {

	DbConnectionCache cp;

	public WebSta() {
		super();
	}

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

	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");

		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String xmlString = "";
		String retString = "";
		String cmdACT = req.getParameter("cmdACT");
		String sql = req.getParameter("sql");
		// mod and xsl go unchanged to DbUtil.doSEL together with each branch's queries.
		String mod = req.getParameter("mod");
		String xsl = req.getParameter("xsl");

		Connection con = null;
		try {
			con = cp.getConnection();
			// A missing cmdACT throws NullPointerException here, handled by the catch below; an
			// unrecognised value writes nothing.
			if (cmdACT.equals("getHoldInf")) {
				// 查询每日自动生成一次
				sql = "select count(*) as totalNum from hold_sta where to_char(stadate,'YYYY-MM-DD')=to_char(sysdate,'YYYY-MM-DD')";
				retString = DbUtil.sqlSELECT(con, sql);

				// null, empty or "0" all mean no snapshot for today; batchDML then runs the
				// "]]"-separated statements, deleting every row before regrouping holding counts
				// by library and location.
				if (retString == null || retString.equals("") || retString.equals("0")) {
					sql = "delete from hold_sta ]] "
							+ "insert into hold_sta (libcode,localcode,totalnum) select orglib,orglocal,count(*) from holding group by orglib,orglocal";
					DbUtil.batchDML(con, sql);
				}

				// Three "]]"-separated queries, each becoming part of the doSEL result: library
				// names, location names, and holdings totals summed per library and date.
				sql = "select libcode,simplename from p_libcode]]"
						+ "select libcode,localcode,name from p_local]]"
						+ "select libcode,sum(totalnum) as totalnum,to_char(stadate,'YYYY-MM-DD') as stadate from hold_sta group by libcode,to_char(stadate,'YYYY-MM-DD')";
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("getOneHoldInf")) { // 此命令只是查询单馆的统计汇总内容
				// 查询每日自动生成一次
				sql = "select count(*) as totalNum from hold_sta where to_char(stadate,'YYYY-MM-DD')=to_char(sysdate,'YYYY-MM-DD')";
				retString = DbUtil.sqlSELECT(con, sql);

				if (retString == null || retString.equals("") || retString.equals("0")) {
					sql = "delete from hold_sta ]] "
							+ "insert into hold_sta (libcode,localcode,totalnum) select orglib,orglocal,count(*) from holding group by orglib,orglocal";
					DbUtil.batchDML(con, sql);
				}

				String libStr = req.getParameter("libcode");
				// 转义单引号，防止SQL注入
				String libSql = libStr == null ? null : libStr.replace("'", "''");
				// Quotes are doubled, so O'K becomes O''K inside the literal, and a missing
				// libcode becomes the text null. Locations of library 999 are listed alongside the
				// chosen library's, and totals are grouped by location instead of by library.
				sql = "select libcode,simplename from p_libcode]]" + "select libcode,localcode,name from p_local where libcode='999' or libcode='" + libSql + "'"
						+ "]]" + "select localcode,sum(totalnum) as totalnum,to_char(stadate,'YYYY-MM-DD') as stadate from hold_sta where libcode='" + libSql
						+ "' group by localcode,to_char(stadate,'YYYY-MM-DD')";
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				// The raw parameter, escaped for XML, is merged in so the page knows which library
				// was chosen.
				xmlString = xmlUtils.xmlMerg(xmlString, "<LIBCODE>" + escapeXmlText(libStr) + "</LIBCODE>");

				xmlUtils.showXMLPage(res, xmlString);

			} else if (cmdACT.equals("getRdInf")) {
				// 查询每日自动生成一次
				sql = "select count(*) as totalNum from reader_sta where to_char(stadate,'YYYY-MM-DD')=to_char(sysdate,'YYYY-MM-DD')";
				retString = DbUtil.sqlSELECT(con, sql);

				if (retString == null || retString.equals("") || retString.equals("0")) {
					sql = "delete from reader_sta ]] "
							+ "insert into reader_sta (libcode,rdtype,totalnum) select rdlib,rdtype,count(*) from reader group by rdlib,rdtype";
					DbUtil.batchDML(con, sql);
				}

				// Reader types come from p_rctype; totals are summed per library and date.
				sql = "select libcode,simplename from p_libcode]]"
						+ "select readertype,descripe,libsign from p_rctype]]"
						+ "select libcode,sum(totalnum) as totalnum,to_char(stadate,'YYYY-MM-DD') as stadate from reader_sta group by libcode,to_char(stadate,'YYYY-MM-DD')";
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("getOneRdInf")) {
				// 查询每日自动生成一次
				sql = "select count(*) as totalNum from reader_sta where to_char(stadate,'YYYY-MM-DD')=to_char(sysdate,'YYYY-MM-DD')";
				retString = DbUtil.sqlSELECT(con, sql);

				if (retString == null || retString.equals("") || retString.equals("0")) {
					sql = "delete from reader_sta ]] "
							+ "insert into reader_sta (libcode,rdtype,totalnum) select rdlib,rdtype,count(*) from reader group by rdlib,rdtype";
					DbUtil.batchDML(con, sql);
				}

				String libStr = req.getParameter("libcode");
				// 转义单引号，防止SQL注入
				String libSql = libStr == null ? null : libStr.replace("'", "''");
				// Like getOneHoldInf, but listing reader types of library 999 or the chosen
				// library, with totals grouped by type.
				sql = "select libcode,simplename from p_libcode]]" + "select readertype,descripe,libsign from p_rctype where libcode='999' or libcode='" + libSql + "'"
						+ "]]" + "select rdtype,sum(totalnum) as totalnum,to_char(stadate,'YYYY-MM-DD') as stadate from reader_sta where libcode='" + libSql
						+ "' group by rdtype,to_char(stadate,'YYYY-MM-DD')";
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, "<LIBCODE>" + escapeXmlText(libStr) + "</LIBCODE>");

				xmlUtils.showXMLPage(res, xmlString);
			}
			con.close();
		} catch (NullPointerException y) {
			xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！" + y.getMessage());
		} catch (Exception e) {
			// Any other failure, including SQLException, reaches the container as a
			// ServletException carrying only the original's toString.
			throw new ServletException(e.toString());
		} finally {
			try {
				if (con != null && !con.isClosed())
					con.close();
			} catch (SQLException ignore) {
			}
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public String getServletInfo() {
		return "Short description";
	}

	/**
	 * "&" is replaced first so the entities added afterwards are not escaped again. For example,
	 * "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeXmlText(String s) {
		// null is passed through, so the caller's concatenation produces the text null inside
		// LIBCODE.
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Builds one LIB element per p_libcode row with both values trimmed; an empty table gives the
	 * empty string, and a failed query is printed and gives "-1".
	 */
	private static String getLibcodeList(Connection con) {
		String ret = "";
		String sql = "SELECT libcode,simplename FROM p_libcode";
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String simplename = res.getString("simplename").trim();
				String libcode = res.getString("libcode").trim();

				ret += "<LIB><LIBCODE>" + libcode + "</LIBCODE><SIMPLENAME>" + simplename + "</SIMPLENAME></LIB>";
			}
			return ret;
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				res.close();
				s.close();
			} catch (SQLException e) {
				System.out.println(e.toString());
			}
		}
		return "-1";
	}
}
