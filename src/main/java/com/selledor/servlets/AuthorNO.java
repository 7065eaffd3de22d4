/*
 * Serves the maintenance screens for two related tables, authorno and authordup, through one
 * request handler that both GET and POST feed. Each request needs a logged-in UserSession under
 * the session attribute "op". The cmdACT parameter then picks a list, search, edit-form, insert,
 * update or delete action, and each action is guarded by its own privilege check. Read actions
 * render XML pages through DbUtil.xmlAdmin and xmlUtils, merged with the user's session XML; write
 * actions run DbUtil.doDML and add a us.log entry on success. Search SQL is kept in the HTTP
 * session, so paging and post-delete redraws repeat the last query.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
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

/**
 * *作者编号库管理*
 */
public class AuthorNO extends HttpServlet {

	/**
	 * Set once in init and shared by every request thread; each request borrows its own Connection
	 * from it rather than keeping one here.
	 */
	DbConnectionCache cp;

	/**
	 * Obtains the connection cache singleton; any failure is rethrown as ServletException, which
	 * keeps the container from putting the servlet into service.
	 */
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

	/**
	 * Validates that s parses as a BigDecimal and returns it trimmed, so only numeric text is
	 * spliced unquoted into SQL; " 12 " gives "12", while "12a" throws NumberFormatException and
	 * null throws NullPointerException, both ending in the outer catch.
	 */
	private static String num(String s) {
		new java.math.BigDecimal(s.trim());
		return s.trim();
	}

	/**
	 * Accepts only one or more word characters, because the column name is spliced into SQL as an
	 * identifier; "hanzi" passes, while "" or "a.b" throws IllegalArgumentException, which the
	 * outer catch turns into the error page.
	 */
	private static String colName(String c) {
		if (!c.matches("\\w+"))
			throw new IllegalArgumentException(c);
		return c;
	}

	/** 业务逻辑处理. */
	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Encoding must be set before the first getParameter call, or non-ASCII form values such
		// as hanzi would be decoded with the container default; the three headers stop browsers
		// and proxies from caching result pages.
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String xmlString = "", retString = "";

		// cmdACT and, in several branches, sign are compared with equals without a null check, so
		// a request missing them throws inside the try and gets the generic error page.
		String cmdACT = req.getParameter("cmdACT");
		String sql = req.getParameter("sql");
		String mod = req.getParameter("mod");
		// xsl is escaped because it is placed inside the single-quoted href of the xml-stylesheet
		// instruction in every page built below.
		String xsl = xmlUtils.escapeText(req.getParameter("xsl"));

		// getSession(true) creates a session if none exists, so a first visit still reaches the
		// "op" check and is redirected instead of failing.
		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			// 未登录时跳转页面.
			res.sendRedirect("noLogin.html");
			return;
		}
		// Set on every request before any branch that calls us.log.
		us.setLogtab("log_sys");

		String sessionXML = us.getSessionXML();
		Connection con = null;
		try {
			// Early returns inside this try still pass through the finally block, so the
			// connection is released on every path.
			con = cp.getConnection(); // 取得数据库连接

			if (cmdACT.equals("listAuthorNo")) { // 作者编号库管理
				if (!us.hasPriv("Authorno_OperateAuthorno")) {
					xmlUtils.errorHTML(res, "您没有著者号库维护的权限！");
					return;
				}
				String xmlStringNull = "";
				// Empty-result template: zero rows on a single page, so the stylesheet draws the
				// screen with an empty grid; the same template is rebuilt in each branch that
				// needs it.
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				// The list action only opens the screen with no rows; data appears after a
				// searchAuthorNo request.
				xmlString = xmlUtils.xmlMerg(xmlStringNull, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("searchAuthorNo")) { // 作者编号库-查询
				if (!us.hasPriv("Authorno_OperateAuthorno")) {
					xmlUtils.errorHTML(res, "您没有著者号库维护的权限！");
					return;
				}
				String col = req.getParameter("col");
				String val = req.getParameter("val");
				// The last search SQL kept in the session; requests whose sign is not "search"
				// (page changes) reuse it unchanged.
				String sqlSel = (String) session.getAttribute("authorNoSqlSel");
				String sign = req.getParameter("sign");
				String sqlOrder = " order by a.authorno ";
				int pageNum = 0;
				// A non-numeric pageNum throws NumberFormatException and ends in the generic error
				// page; absent, it defaults to 0.
				if (req.getParameter("pageNum") != null)
					pageNum = Integer.parseInt(req.getParameter("pageNum"));
				if (col == null)
					col = "";
				if (val == null)
					val = "";
				if (sqlSel == null)
					sqlSel = "";

				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				// The (+) outer join keeps authorno rows that have no matching authordup row, with
				// the b columns empty.
				sql = "select a.id,a.hanzi,a.pinyin,a.authorno,a.dupno,a.freq,a.type,a.authorno1,b.single,b.pinyin pinyin2,b.offset from authorno a,authordup b where a.dupno=b.dupno(+) ";
				// Builds a prefix match on one column; for col "hanzi" and val "王" the stored
				// query ends "and a.hanzi like '王%' order by a.authorno".
				if (sign.equals("search")) {
					sqlSel = sql + " and a." + colName(col) + " like '" + StringUtil.changeForSafeSql(val) + "%'"
							+ sqlOrder;
					session.setAttribute("authorNoSqlSel", sqlSel);
				}

				// Fetches page pageNum at 50 rows per page; a result of "-1" or "0" is treated as
				// no data and replaced by the empty template.
				xmlString = DbUtil.xmlAdmin(con, sqlSel, xsl, 50, pageNum);

				// The SQL actually run is appended in a CDATA SQLSEL element, so the page carries
				// the query it shows.
				if (xmlString.equals("-1") || xmlString.equals("0"))
					xmlString = xmlStringNull;
				else
					xmlString = xmlUtils.xmlMerg(xmlString, "<SQLSEL><![CDATA["
							+ sqlSel + "]]></SQLSEL>");

				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("editAuthorNo")) { // 作者编号库-增加／修改
				if (!us.hasPriv("Authorno_OperateAuthorno")) {
					xmlUtils.errorHTML(res, "您没有著者号库维护的权限！");
					return;
				}
				String id = req.getParameter("rowid");
				int pageNum = 0;
				if (req.getParameter("pageNum") != null)
					pageNum = Integer.parseInt(req.getParameter("pageNum"));
				String sign = req.getParameter("sign");
				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				if (sign.equals("add")) {
					xmlString = xmlStringNull;
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
				} else if (sign.equals("edit")) {
					// An unreadable rowid fails in num before any query runs.
					sql = "select id,hanzi,pinyin,authorno,dupno,freq,type,authorno1 from authorno where id = "
							+ num(id);
					xmlString = DbUtil.xmlAdmin(con, sql, xsl, 50, pageNum);
					if (xmlString.equals("-1") || xmlString.equals("0"))
						xmlString = xmlStringNull;
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
				}

			} else if (cmdACT.equals("addAuthorNo")) { // 作者编号库-新增
				if (!us.hasPriv("Authorno_OperateAuthorno")) {
					xmlUtils.errorHTML(res, "您没有著者号库维护的权限！");
					return;
				}
				String authorno = req.getParameter("authorno");
				String pinyin = req.getParameter("pinyin");
				String hanzi = req.getParameter("hanzi");
				String dupno = req.getParameter("dupno");
				String freq = req.getParameter("freq");
				String type = req.getParameter("type");
				String authorno1 = req.getParameter("authorno1");

				String dupnoStr = "";
				// An empty dupno must match with "is null", because "= ''" would never match a
				// null column.
				if (dupno.equals(""))
					dupnoStr = " and dupno is null";
				else
					dupnoStr = " and dupno = " + num(dupno);

				// Duplicate check on authorno, pinyin, hanzi and dupno together; only an empty
				// result allows the insert.
				sql = "select id from authorno where authorno = " + num(authorno)
						+ " and pinyin = '" + StringUtil.changeForSafeSql(pinyin) + "' and hanzi = '"
						+ StringUtil.changeForSafeSql(hanzi) + "'" + dupnoStr;

				// Non-empty text means a matching row exists, empty text means none; a null result
				// matches neither branch and no response is written.
				retString = DbUtil.sqlSELECT(con, sql);
				if (retString != null && !retString.equals("")) {
					// 此记录已存在,提示不能新增
					xmlUtils.errorHTML(res, "新增记录操作失败,可能已经存在相同的记录!");
				} else if (retString != null && retString.equals("")) {
					// The new id comes from authorno_seq.nextval; all other values are sent as
					// quoted text after StringUtil.changeForSafeSql.
					sql = "insert into  authorno (id, hanzi, pinyin, authorno, dupno, freq, type, authorno1)"
							+ " values(authorno_seq.nextval,'"
							+ StringUtil.changeForSafeSql(hanzi)
							+ "','"
							+ StringUtil.changeForSafeSql(pinyin)
							+ "','"
							+ StringUtil.changeForSafeSql(authorno)
							+ "','"
							+ StringUtil.changeForSafeSql(dupno)
							+ "','" + StringUtil.changeForSafeSql(freq) + "','" + StringUtil.changeForSafeSql(type) + "','" + StringUtil.changeForSafeSql(authorno1)
							+ "')";

					// doDML returns its count as text; "-1" and "0" both count as failure.
					retString = DbUtil.doDML(con, sql, mod);
					if (retString.equals("-1") || retString.equals("0"))
						xmlUtils.errorHTML(res, "新增记录操作失败!");
					else {
						xmlUtils.errorHTML(res, "新增记录操作成功 !");
						// Logged only after a successful insert, with the values just stored.
						us.log(con, "00i01", authorno, hanzi, pinyin, dupno);
					}
				}

			} else if (cmdACT.equals("updateAuthorNo")) { // 作者编号库-修改保存
				if (!us.hasPriv("Authorno_OperateAuthorno")) {
					xmlUtils.errorHTML(res, "您没有著者号库维护的权限！");
					return;
				}
				String authorno = req.getParameter("authorno");
				String pinyin = req.getParameter("pinyin");
				String hanzi = req.getParameter("hanzi");
				String dupno = req.getParameter("dupno");
				String freq = req.getParameter("freq");
				String type = req.getParameter("type");
				String authorno1 = req.getParameter("authorno1");

				String id = req.getParameter("rowid");
				String old_authorno = req.getParameter("old_authorno");
				String old_pinyin = req.getParameter("old_pinyin");
				String old_hanzi = req.getParameter("old_hanzi");
				// authorno, id and nothing else are checked as numbers; the remaining columns are
				// quoted text.
				sql = "update authorno set authorno = " + num(authorno)
						+ ",pinyin='" + StringUtil.changeForSafeSql(pinyin) + "',hanzi='" + StringUtil.changeForSafeSql(hanzi)
						+ "',dupno='" + StringUtil.changeForSafeSql(dupno) + "',freq='" + StringUtil.changeForSafeSql(freq) + "',type='"
						+ StringUtil.changeForSafeSql(type) + "',authorno1='" + StringUtil.changeForSafeSql(authorno1) + "'";
				sql += " where id = " + num(id);

				retString = DbUtil.doDML(con, sql, mod);

				// A non-numeric doDML result throws here and ends in the generic error page.
				if (Integer.parseInt(retString) <= 0) {
					xmlUtils.errorHTML(res, "修改记录操作失败 !");
				} else {
					// The log records the old_* values from the form rather than the new ones,
					// alongside the row id.
					us.log(con, "00i02", old_authorno, old_hanzi, old_pinyin,
							id);
					xmlUtils.errorHTML(res, "修改记录操作成功 !");

				}
			} else if (cmdACT.equals("deleteAuthorNo")) { // 作者编号库-删除
				if (!us.hasPriv("Authorno_OperateAuthorno")) {
					xmlUtils.errorHTML(res, "您没有著者号库维护的权限！");
					return;
				}
				String id = req.getParameter("rowid");
				// Kept so the list can be redrawn after the delete with the same search and page.
				String sqlSel = (String) session.getAttribute("authorNoSqlSel");
				String authorno = req.getParameter("authorno");
				String pinyin = req.getParameter("pinyin");
				String hanzi = req.getParameter("hanzi");
				int pageNum = 0;
				if (req.getParameter("pageNum") != null)
					pageNum = Integer.parseInt(req.getParameter("pageNum"));
				if (sqlSel == null)
					sqlSel = "";

				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				// Deletes by primary key only; the authorno, pinyin and hanzi parameters are used
				// just for the log entry.
				sql = "delete from authorno where id = " + num(id);

				retString = DbUtil.doDML(con, sql, mod);
				if (Integer.parseInt(retString) <= 0) {
					xmlUtils.errorHTML(res, "删除记录操作失败 !");
					return;
				} else {
					// The log is written before the list is reloaded, so it is kept even if the
					// redraw fails.
					us.log(con, "00i03", authorno, hanzi, pinyin, id);
					// Reruns the stored search; if no search was run in this session, sqlSel is
					// the empty string.
					xmlString = DbUtil.xmlAdmin(con, sqlSel, xsl, 50, pageNum);

					if (xmlString.equals("-1") || xmlString.equals("0"))
						xmlString = xmlStringNull;
					else
						xmlString = xmlUtils.xmlMerg(xmlString,
								"<SQLSEL><![CDATA[" + sqlSel + "]]></SQLSEL>");

					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
				}
			} else if (cmdACT.equals("listAuthordup")) { // 著者复分号－主页面
				// The authordup actions use a separate privilege from the authorno actions.
				if (!us.hasPriv("Authordup_OperateAuthordup")) {
					xmlUtils.errorHTML(res, "您没有复分号维护的权限！");
					return;
				}
				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				xmlString = xmlUtils.xmlMerg(xmlStringNull, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("searchAuthordup")) { // 著者复分号－查询
				if (!us.hasPriv("Authordup_OperateAuthordup")) {
					xmlUtils.errorHTML(res, "您没有复分号维护的权限！");
					return;
				}
				String col = req.getParameter("col");
				String val = req.getParameter("val");
				String sqlSel = (String) session.getAttribute("authorDupSqlSel");
				String sign = req.getParameter("sign");
				String sqlOrder = " order by dupno ";
				int pageNum = 0;
				if (req.getParameter("pageNum") != null)
					pageNum = Integer.parseInt(req.getParameter("pageNum"));
				if (col == null)
					col = "";
				if (val == null)
					val = "";
				if (sqlSel == null)
					sqlSel = "";

				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				// Same pattern as searchAuthorNo but on authordup alone, with its own session key
				// and ordering by dupno.
				sql = "select id,dupno,single,pinyin,offset from authordup";
				// Only here is a new query built and stored; for col "single" and val "张" it reads
				// "where single like '张%' order by dupno".
				if (sign.equals("search")) {
					sqlSel = sql + " where " + colName(col) + " like '" + StringUtil.changeForSafeSql(val) + "%'"
							+ sqlOrder;
					session.setAttribute("authorDupSqlSel", sqlSel);
				}

				xmlString = DbUtil.xmlAdmin(con, sqlSel, xsl, 50, pageNum);

				if (xmlString.equals("-1") || xmlString.equals("0"))
					xmlString = xmlStringNull;
				else
					xmlString = xmlUtils.xmlMerg(xmlString, "<SQLSEL><![CDATA["
							+ sqlSel + "]]></SQLSEL>");

				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("editAuthordup")) { // 著者复分号－增加／修改
				if (!us.hasPriv("Authordup_OperateAuthordup")) {
					xmlUtils.errorHTML(res, "您没有复分号维护的权限！");
					return;
				}
				String id = req.getParameter("rowid");
				int pageNum = 0;
				if (req.getParameter("pageNum") != null)
					pageNum = Integer.parseInt(req.getParameter("pageNum"));
				String sign = req.getParameter("sign");

				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				if (sign.equals("add")) {
					xmlString = xmlStringNull;
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
				} else if (sign.equals("edit")) {
					sql = "select id,dupno,single,pinyin,offset from authordup where id = "
							+ num(id);
					xmlString = DbUtil.xmlAdmin(con, sql, xsl, 50, pageNum);
					if (xmlString.equals("-1") || xmlString.equals("0"))
						xmlString = xmlStringNull;
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res, xmlString);
				} else if (sign.equals("edit2")) {
					String dupno = req.getParameter("dupno");
					// Looks up by dupno instead of id and keeps at most one row through rownum<=1.
					sql = "select id,dupno,single,pinyin,offset from authordup where dupno = '"
							+ StringUtil.changeForSafeSql(dupno) + "' and rownum<=1";
					retString = DbUtil.sqlSELECT(con, sql);
					String id0 = "";
					String dupno0 = "";
					String single0 = "";
					String pinyin0 = "";
					String offset0 = "";
					// "-1" or blank text leaves every field empty, so the reply still has all five
					// tags.
					if (!"-1".equals(retString) && retString.trim().length() > 0) {
						// The row is read as fields separated by "]]" in select order: id, dupno,
						// single, pinyin, offset; fewer than five parts would throw
						// ArrayIndexOutOfBoundsException.
						String[] dupnoInfo = retString.split("]]");
						id0 = dupnoInfo[0];
						dupno0 = dupnoInfo[1];
						single0 = dupnoInfo[2];
						pinyin0 = dupnoInfo[3];
						offset0 = dupnoInfo[4];
					}
					// Sent as a bare RETURN document without a stylesheet or session XML, unlike
					// the edit and add forms.
					xmlString = "<RETURN><ID>" + id0 + "</ID><DUPNO>" + dupno0
							+ "</DUPNO><SINGLE>" + single0 + "</SINGLE><PINYIN>"
							+ pinyin0 + "</PINYIN><OFFSET>" + offset0
							+ "</OFFSET></RETURN>";
					xmlUtils.showXMLPage(res, xmlString);
				}
			} else if (cmdACT.equals("addAuthordup")) { // 著者复分号－新增
				if (!us.hasPriv("Authordup_OperateAuthordup")) {
					xmlUtils.errorHTML(res, "您没有复分号维护的权限！");
					return;
				}
				String dupno = req.getParameter("dupno");
				String pinyin = req.getParameter("pinyin");
				String single = req.getParameter("single");
				String offset = req.getParameter("offset");
				String sign = req.getParameter("sign");

				// The duplicate check uses dupno alone, so dupno must be numeric even before sign
				// is read.
				sql = "select id from authordup where dupno = " + num(dupno);

				retString = DbUtil.sqlSELECT(con, sql);
				// sign "add2" answers with a RETURN code instead of an HTML message: -2 means the
				// dupno already exists, -1 the insert failed, 1 success.
				if (sign != null && sign.equals("add2")) { // 著者复分号-录入数据窗口中的增加操作
					if (retString != null && !retString.equals("")) { // 已经存在相同的记录
						xmlString = "<RETURN><RETSTRING>-2</RETSTRING></RETURN>";
						xmlUtils.showXMLPage(res, xmlString);
					} else if (retString != null && retString.equals("")) {
						// Unlike authorno inserts, dupno here is written unquoted after numeric
						// validation.
						sql = "insert into  authordup (id, dupno, single, pinyin, offset) "
								+ "values(authordup_seq.nextval,"
								+ num(dupno)
								+ ",'"
								+ StringUtil.changeForSafeSql(single)
								+ "','"
								+ StringUtil.changeForSafeSql(pinyin)
								+ "','"
								+ StringUtil.changeForSafeSql(offset)
								+ "')";

						retString = DbUtil.doDML(con, sql, mod);

						// Failure is told apart from success only by the "-1" and "0" results.
						if (retString.equals("-1") || retString.equals("0")) {
							xmlString = "<RETURN><RETSTRING>-1</RETSTRING></RETURN>";
							xmlUtils.showXMLPage(res, xmlString);
						} else { // 新增记录操作成功
							us.log(con, "00j01", dupno, single, pinyin, offset);
							xmlString = "<RETURN><RETSTRING>1</RETSTRING></RETURN>";
							xmlUtils.showXMLPage(res, xmlString);
						}
					}
				}

				else { // 著作复分号主页面中的增加操作
					if (retString != null && !retString.equals("")) {
						// 此记录已存在,提示不能新增
						xmlUtils.errorHTML(res, "新增记录操作失败,可能已经存在相同的记录!");
					} else if (retString != null && retString.equals("")) {
						sql = "insert into  authordup (id, dupno, single, pinyin, offset) values(authordup_seq.nextval,"
								+ num(dupno)
								+ ",'"
								+ StringUtil.changeForSafeSql(single)
								+ "','"
								+ StringUtil.changeForSafeSql(pinyin)
								+ "','" + StringUtil.changeForSafeSql(offset) + "')";
						retString = DbUtil.doDML(con, sql, mod);

						if (retString.equals("-1") || retString.equals("0"))
							xmlUtils.errorHTML(res, "新增记录操作失败!");
						else {
							xmlUtils.errorHTML(res, "新增记录操作成功 !");
							us.log(con, "00j01", dupno, single, pinyin, offset);
						}
					}
				}
			} else if (cmdACT.equals("updateAuthordup")) { // 著者复分号－修改保存
				if (!us.hasPriv("Authordup_OperateAuthordup")) {
					xmlUtils.errorHTML(res, "您没有复分号维护的权限！");
					return;
				}
				String dupno = req.getParameter("dupno");
				String pinyin = req.getParameter("pinyin");
				String single = req.getParameter("single");
				String offset = req.getParameter("offset");

				String id = req.getParameter("rowid");
				String old_dupno = req.getParameter("old_dupno");
				String old_single = req.getParameter("old_single");
				String old_pinyin = req.getParameter("old_pinyin");
				String sign = req.getParameter("sign");

				// dupno, offset and id must all be numeric, so a non-numeric offset throws before
				// the update runs.
				sql = "update authordup set dupno = " + num(dupno) + ",pinyin='"
						+ StringUtil.changeForSafeSql(pinyin) + "',single='" + StringUtil.changeForSafeSql(single) + "',offset=" + num(offset)
						+ " where id = " + num(id);

				retString = DbUtil.doDML(con, sql, mod);

				// The update has already run; sign only chooses between a RETURN code (1 or -1)
				// and an HTML message.
				if (sign != null && sign.equals("update2")) { // 录入数据窗口中复分号的修改保存
					if (Integer.parseInt(retString) <= 0) {
						xmlString = "<RETURN><RETSTRING>-1</RETSTRING></RETURN>";
						xmlUtils.showXMLPage(res, xmlString);
					} else {
						us.log(con, "00j02", old_dupno, old_single, old_pinyin,
								id);
						xmlString = "<RETURN><RETSTRING>1</RETSTRING></RETURN>";
						xmlUtils.showXMLPage(res, xmlString);
					}

				}

				else { // 著者复分号主页面中修改保存
					if (Integer.parseInt(retString) <= 0) {
						xmlUtils.errorHTML(res, "修改记录操作失败 !");
					} else {
						xmlUtils.errorHTML(res, "修改记录操作成功 !");
						us.log(con, "00j02", old_dupno, old_single, old_pinyin,
								id);
					}

				}
			} else if (cmdACT.equals("deleteAuthordup")) { // 著者复分号－删除
				if (!us.hasPriv("Authordup_OperateAuthordup")) {
					xmlUtils.errorHTML(res, "您没有复分号维护的权限！");
					return;
				}
				String id = req.getParameter("rowid");
				String sqlSel = (String) session.getAttribute("authorDupSqlSel");
				String dupno = req.getParameter("dupno");
				String pinyin = req.getParameter("pinyin");
				String single = req.getParameter("single");
				int pageNum = 0;
				if (req.getParameter("pageNum") != null)
					pageNum = Integer.parseInt(req.getParameter("pageNum"));
				if (sqlSel == null)
					sqlSel = "";

				String xmlStringNull = "";
				xmlStringNull = "<?xml version = '1.0'?>"
						+ "<?xml-stylesheet href='" + xsl + "' type='text/xsl'?>";
				xmlStringNull += "<ROWSET>"
						+ "<NAVBAR><TOTALROWS>0</TOTALROWS>" + "<PAGES>1</PAGES>"
						+ "<PAGEROWS>0</PAGEROWS>" + "<CURPAGE>0</CURPAGE>"
						+ "<PAGE><NUM>1</NUM></PAGE></NAVBAR>" + "<VAL></VAL>"
						+ "</ROWSET>";

				sql = "delete from authordup where id = " + num(id);

				retString = DbUtil.doDML(con, sql, mod);
				// Unlike deleteAuthorNo, this branch goes on to redraw the list whether or not the
				// delete succeeded.
				if (retString.equals("0") || retString.equals("-1")) {
					xmlUtils.errorHTML(res, "删除记录操作失败 !");
				} else
					us.log(con, "00j03", dupno, single, pinyin, id);
				// Reloads the stored authordup search at the requested page.
				xmlString = DbUtil.xmlAdmin(con, sqlSel, xsl, 50, pageNum);

				if (xmlString.equals("-1") || xmlString.equals("0"))
					xmlString = xmlStringNull;
				else
					xmlString = xmlUtils.xmlMerg(xmlString, "<SQLSEL><![CDATA["
							+ sqlSel + "]]></SQLSEL>");

				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			}

			// Closes on the normal path; the finally block checks isClosed first, so it does not
			// close a second time.
			con.close();

		} catch (Exception e) {
			// Any exception, including parse failures from num, colName or Integer.parseInt, ends
			// in this one generic error page.
			xmlUtils.errorHTML(res, "安全页面！");
			return;
		}

		finally {
			try {
				// The close error is ignored because the response has already been written.
				if (con != null && !con.isClosed())
					con.close();
			} catch (SQLException se) {
			}
		}
	}

	// 处理 <code>GET</code> 方法.
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST run the same handler, so an action behaves the same for either method.
		processRequest(request, response);
	}

	// 处理 <code>POST</code> 方法.
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}
}
