/*
 * Serves the acquisition batch screens stored in p_batch: vendor subscription catalogs (type 3),
 * order batches (type 1) and acceptance batches (type 2), plus a batch search, a budget view and a
 * cleanup of unused bibliographic records. Every GET and POST goes through processRequest, which
 * needs a UserSession stored under the session attribute "op", takes a connection from the
 * DbConnectionCache obtained in init, and branches on the cmdACT parameter. Read branches join one
 * or more SELECTs with "]]", run them through DbUtil.doSEL, merge in the session XML and render
 * with xmlUtils.showXMLPage. Write branches run DbUtil.doDML, treat the exact result "-1" as
 * failure, and on success write an operation log entry through us.log. A branch that fails its
 * privilege check closes the connection and returns, and the finally block closes the connection
 * on every other path.
 */
package com.selledor.servlets;

import com.selledor.utils.CalSession;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.holdingUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The container shares one instance across concurrent requests, so the only instance state is the
 * connection cache set in init; everything tied to a request stays in local variables of
 * processRequest.
 */
public final class SysBatch extends HttpServlet {
	/**
	 * Assigned once in init and then only read, by every request, to borrow a connection.
	 */
	DbConnectionCache cp;
	/**
	 * Library code compared with the user's library in the list and search branches: when they
	 * match, the libcode filter is dropped and batches of every library are returned. Several
	 * other branches compare with the literal "999" directly, so a change here must be made there
	 * too.
	 */
	private static String glib = "999";

	// servlet初始化时执行程序
	public void init(ServletConfig config) throws ServletException {
		// The config has to reach the superclass first, so that getServletConfig and
		// getServletContext work later.
		super.init(config);
		try {
			// If the cache cannot be obtained, the ServletException thrown here keeps the
			// container from putting the servlet into service, so processRequest never runs with
			// cp null.
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	// servlet撤消时执行程序
	public void destroy() {
	}

	/**
	 * Quotes a parameter for a SQL literal after passing it through StringUtil.changeForSafeSql,
	 * for example "3" becomes '3'. A missing parameter returns null, and string concatenation then
	 * writes the word null into the statement, so the column is set to SQL NULL.
	 */
	private static String num(String s) {
		return s == null ? null : "'" + StringUtil.changeForSafeSql(s) + "'";
	}

	/**
	 * Turns a comma-separated batch list into quoted IN-list items by removing every single quote,
	 * splitting on commas and trimming each part, so "'A1', B2" becomes 'A1','B2'. An empty string
	 * gives a single item ''. s must not be null, because replaceAll is called on it directly.
	 */
	private static String inList(String s) {
		String[] parts = s.replaceAll("'", "").split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			sb.append(i == 0 ? "'" : ",'").append(parts[i].trim()).append("'");
		}
		return sb.toString();
	}

	/**
	 * Single entry point for both GET and POST. The request must carry cmdACT, which selects one
	 * branch; an unknown value runs no branch and leaves the response body empty. Any exception is
	 * rethrown as a ServletException.
	 */
	private void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// Must run before the first getParameter call; after parameters have been read, the
		// container has already decoded them with its default encoding, and Chinese form values
		// would arrive garbled.
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");// HTTP 1.1
		res.setHeader("Pragma", "no-cache");// HTTP 1.0
		res.setDateHeader("Expires", 0);// Prevents caching at the proxy server

		// getSession(true) creates a session when none exists, but a new session has no "op"
		// attribute, so such a request ends in the redirect below.
		HttpSession session = req.getSession(true);

		com.selledor.utils.UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			// The redirect path is relative, so it resolves against the servlet's own URL.
			res.sendRedirect("noLogin.html");
			return;
		}
		
		// 设置系统日志表。
		us.setLogtab("log_acq");

		// sessionXML is merged into every XML page rendered below. UserLib decides the per-library
		// filtering.
		String sessionXML = us.getSessionXML();
		String UserLib = us.getLibcode();
		String retString = "";
		String xmlString = "";
		Connection con = null;
		String flg = req.getParameter("flg");
		String orderCol = req.getParameter("orderCol");

		// A client-supplied sort is accepted only if it consists of word characters, whitespace,
		// commas and dots. "batchno desc" passes, while "batchno;x" fails on the semicolon and
		// falls back to the default. The default puts batches created by the current login first,
		// then groups the rest by createman; the list queries always add createdate desc after it.
		if (orderCol == null || !orderCol.matches("[\\w\\s,.]+")) {
			orderCol = "(case when createman='" + us.getLoginID() + "' then 1 else 2 end)," + "createman ";
		}

		if (flg != null && us == null) {
			res.getWriter().print("timeout");
			return;
		}
		try {
			// Every return inside the try still reaches the finally block, which closes this
			// connection if a branch left it open.
			con = cp.getConnection();
			// mod and xsl are handed unchanged to DbUtil, and most branches overwrite sql before
			// using it. cmdACT must be present: a null value makes the first equals call throw,
			// and the catch below turns that into a ServletException.
			String cmdACT = req.getParameter("cmdACT");
			String sql = req.getParameter("sql");
			String mod = req.getParameter("mod");
			String xsl = req.getParameter("xsl");

			// 设置书商征订目录
			if (cmdACT.equals("listVNDBATCH")) {
				// Privilege check pattern used by every protected branch: on refusal, show an
				// error page, close the connection and return, so nothing below runs.
				if (!us.hasPriv("SysBatch_listVNDBATCH")) {
					xmlUtils.errorHTML(res, "您没有查看书商征订目录的权限！！");
					con.close();
					return;
				}

				// Lists are limited to sign != -1. The delete branches remove only rows with sign
				// = -1, so a batch must first be forced to -1 through a sign branch; it then drops
				// out of these lists and becomes deletable.
				if (UserLib.equals(glib)) {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where type = 3 and sign!=-1 order by " + orderCol + ",CREATEDATE desc";
				} else {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where type=3 and sign!=-1 and libcode='" + UserLib + "' order by " + orderCol + ",CREATEDATE desc";
				}

				// The CalSession is built once per HTTP session, initialised on this request's
				// connection before it is stored as "cal", and reused by later requests without
				// another init. Any exception while building it is swallowed, so cs keeps whatever
				// value it had when the exception occurred.
				CalSession cs = null;
				try {
					cs = (CalSession) session.getAttribute("cal");
					if (cs == null) {
						cs = new CalSession();
						// 设置用户名
						cs.setLoginID(us.getLoginID());
						cs.init(con);
						session.setAttribute("cal", cs);
					}
				} catch (Exception e) {}

				// The marc type and book type select the matching rows of p_marc (index
				// configuration) and p_research (duplicate-check setting) below.
				String mType = cs.getMarcType();
				String bType = cs.getBookType();
				// 配置相应的索引关系
				String tmpS = "select LANGUAGE,AUTIDX,CLAIDX,CTRLIDX,ISBNIDX,ORDIDX,PUBIDX,SUBIDX,TITIDX,UNIIDX from p_marc where marcname='" + mType + "' and booktype=" + bType;
				tmpS = DbUtil.xmlQuery(con, tmpS);
				// xmlQuery output longer than 23 characters is cut at that offset before it is
				// nested in MARCIDX; shorter output is kept whole.
				if (tmpS.length() > 23) {
					tmpS = tmpS.substring(23);
				}

				// 读取查重配置
				String researchConfig = "select researchsign from p_research where marcname='" + mType + "' and booktype=" + bType;
				// sqlSELECT returns a single value, which is embedded as the text of RESEARCH.
				researchConfig = DbUtil.sqlSELECT(con, researchConfig);

				// Built as a standalone FILEPARSE fragment and appended after sessionXML in one
				// merge, so the page receives the catalog list, the session data and the parse
				// settings together.
				String xml = "<FILEPARSE>\n" + "<MTYPE>" + mType + "</MTYPE>\n" + "<BTYPE>" + bType + "</BTYPE>\n" + "<MARCIDX>" + tmpS + "</MARCIDX>" + "<RESEARCH>" + researchConfig + "</RESEARCH>" + "</FILEPARSE>";

				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML + xml);

				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("inputVNDBATCH")) {
				// No privilege check in this branch. It selects p_batch by batchno '-1' rather
				// than an existing number, together with the vendor list and the library list, as
				// three SELECTs joined by "]]" that doSEL receives as one string.
				String libcode = us.getLibcode();

				if (libcode.equals("999")) {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '-1' ]]" + " select vendorno,name from vendor ]] select libcode,simplename from p_libcode";
				} else {
					// Users of other libraries see only the vendors and library codes of their own
					// library plus those of library 999.
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '-1' and (libcode='999' or libcode='" + libcode + "')" + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + libcode + "'" + " ]] select libcode,simplename from p_libcode where libcode='999' or libcode='" + libcode + "'";
				}

				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("editVNDBATCH")) {
				if (!us.hasPriv("SysBatch_listVNDBATCH")) {
					xmlUtils.errorHTML(res, "您没有查看书商征订目录的权限！！");
					con.close();
					return;
				}
				String libcode = us.getLibcode();
				// rid names the batch to load. The query is the same as in the input branch except
				// for the batchno condition.
				String rid = StringUtil.changeForSafeSql(req.getParameter("rid"));

				if (libcode.equals("999")) {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch a where  batchno = '" + rid + "' ]]" + " select vendorno,name from vendor" + " ]] select libcode,simplename from p_libcode";
				} else {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch a where  batchno = '" + rid + "' ]]" + " select vendorno,name from vendor where libcode='999' or libcode='" + libcode + "'" + " ]] select libcode,simplename from p_libcode where libcode='999' or libcode='" + libcode + "'";
				}

				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("newVNDBATCH")) {
				if (!us.hasPriv("SysBatch_newVNDBATCH")) {
					xmlUtils.errorHTML(res, "您没有增加书商征订目录的权限！！");
					con.close();
					return;
				}

				// Only type goes through num, so a missing type stores NULL. The other columns are
				// quoted strings, and createman comes from the CREATEMAN parameter, not from the
				// session.
				sql = "insert into p_batch (batchno, libcode, vendorno,type,memoinfo,createman)"
					+ " values ( '" + StringUtil.changeForSafeSql(req.getParameter("batchno")) + "','" + StringUtil.changeForSafeSql(req.getParameter("libCode")) + "','" + StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "', "+
					num(req.getParameter("type")) +" ,'" + StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "','" + StringUtil.changeForSafeSql(req.getParameter("CREATEMAN")) + "')";
				retString = DbUtil.doDML(con, sql, mod);

				// matches requires the whole string to equal "-1", so any other doDML result, such
				// as "0", takes the success branch and writes a log entry.
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "增加记录操作失败！");
				} else {
					// Log code 10101 records the creation. The raw batchno parameter is logged,
					// not the escaped value used in the SQL.
					us.log(con, "10101", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "增加记录操作成功！");
				}
			} else if (cmdACT.equals("updVNDBATCH")) {
				if (!us.hasPriv("SysBatch_updVNDBATCH")) {
					xmlUtils.errorHTML(res, "您没有修改书商征订目录的权限！！");
					con.close();
					return;
				}

				// The row is found by batchno, which is used only in the WHERE clause, so this
				// form cannot rename a batch. vendorno, type, libcode and memoinfo are replaced.
				sql = "update p_batch  set vendorno ='" + StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "',"
					+ "type =" + num(req.getParameter("type")) + ","
					+ "libcode='" + StringUtil.changeForSafeSql(req.getParameter("libCode")) + "'," 
					+ "memoinfo ='" + StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "' "
					+ " where batchno='" + StringUtil.changeForSafeSql(req.getParameter("batchno")) + "'";
				retString = DbUtil.doDML(con, sql, mod);

				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "修改记录操作失败！");
				} else {
					us.log(con, "10102", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "修改记录操作成功！");
				}
			} else if (cmdACT.equals("updVNDSIGN")) {
				if (!us.hasPriv("SysBatch_updVNDSIGN")) {
					xmlUtils.errorHTML(res, "您没有强制目录状态的权限！！");
					con.close();
					return;
				}
				
				String sign = req.getParameter("sign");
				String bat = req.getParameter("batchno");
				// For batchno "A1,B2" and sign "2", this builds: update p_batch set sign='2' where
				// batchno in( 'A1','B2').
				sql = "update p_batch set sign=" + num(sign) + " where batchno in( " + inList(bat) + ")";
				retString = DbUtil.doDML(con, sql, mod);
				
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "强制操作失败！");
				} else {
					// logDATA3 must contain "to", with one comma-separated old value per batch
					// before it. For batches "A1,B2" and logDATA3 "1,2 to -1", afterStr is "to -1"
					// and the entries logged are "1to -1" for A1 and "2 to -1" for B2. Fewer old
					// values than batches makes the indexing in the loop throw.
					String chkval = req.getParameter("batchno");
					chkval = chkval.replaceAll("'", "");
					String logStr = req.getParameter("logDATA3");
					
					if(chkval.indexOf(",") != -1){
						String[] aryChk = chkval.split(",");
						String afterStr = logStr.substring(logStr.indexOf("to"));
						String beforeStr = logStr.substring(0,logStr.indexOf("to"));
						String[] logData3 = beforeStr.split(",");
						for(int i=0; i<aryChk.length; i++){
							us.log(con, "10104", 0, aryChk[i], logData3[i] + afterStr,"");
						}
					}else{
						// With a single batch, logDATA3 is logged unchanged under code 10104.
						us.log(con, "10104", 0, chkval, logStr,"");
					}
					xmlUtils.errorHTML(res, "强制操作成功！");
				}
			} else if (cmdACT.equals("delVNDBATCH")) {
				if (!us.hasPriv("SysBatch_delVNDBATCH")) {
					xmlUtils.errorHTML(res, "您没有删除书商征订目录的权限！！");
					con.close();
					return;
				}
				
				// This branch builds no statement of its own; it runs the sql parameter read at
				// the top of the method, and it logs the batchno parameter.
				retString = DbUtil.doDML(con, sql, mod);
				
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "删除记录操作失败！");
				} else {
					us.log(con, "10103", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "删除记录操作成功!");
				}
			} else if (cmdACT.equals("clearData")) {
				// Deletes the bibliographic records of an order batch that nothing else uses. The
				// plain-text reply is either the deleted bookrecnos, each followed by a comma (for
				// example "101,102,"), or "no" when nothing was deleted, or "-1" when the
				// privilege is missing.
				StringBuffer message = new StringBuffer();
				if (us.hasPriv("SysBatch_clearData")) {
					String batchno = req.getParameter("batchno");
					// batchno is bound as a parameter. For users outside library 999, only orders
					// of their own library are examined.
					String s = "select bookrecno from book_order where ordertype=2 and batchno=?";
					if (!us.getLibcode().equals("999")) {
						s += " and libcode='" + us.getLibcode() + "'";
					}
					PreparedStatement ps = con.prepareStatement(s);
					ps.setString(1, batchno);
					ResultSet rs = ps.executeQuery();
					int delCount = 0;
					// A record is kept (flags = true) as soon as one of these checks finds
					// something, in this order: biblios row with finish=9, any book_check row, any
					// holding row, any book_order row with ordertype other than 2. Only records
					// that pass all four are deleted.
					while (rs != null && rs.next()) {
						int bookrecno = rs.getInt("bookrecno");
						boolean flags = false;
						String returnValue = DbUtil.sqlSELECT(con, "select count(*) from biblios where finish=9 and bookrecno=" + bookrecno);
						// finish!=9
						if (Integer.parseInt(returnValue) < 1) {
							returnValue = DbUtil.sqlSELECT(con, "select count(*) from book_check where bookrecno=" + bookrecno);
							if (Integer.parseInt(returnValue) < 1) {
								// 没有进入验收目录
								returnValue = DbUtil.sqlSELECT(con, "select count(*) from holding where bookrecno=" + bookrecno);
								if (Integer.parseInt(returnValue) < 1) {
									// 没有馆藏记录
									returnValue = DbUtil.sqlSELECT(con, "select count(*) from book_order where bookrecno=" + bookrecno + " and ordertype!=2");
									if (Integer.parseInt(returnValue) >= 1) {
										// 存在其他类型的订单
										flags = true;
									}
								} else {
									// 已有馆藏记录
									flags = true;
								}
							} else {
								// 进入验收目录
								flags = true;
							}
						} else {
							// finish=9
							flags = true;
						}

						// 仅删除未被使用的书目及其订单
						if (!flags) {				
							// The checks above found no order of another type, so this delete
							// removes only ordertype 2 rows for the record. Orders are removed
							// before the biblios row itself.
							DbUtil.sqlDML(con, "delete from book_order where bookrecno=" + bookrecno);
							DbUtil.sqlDML(con, "delete from biblios where bookrecno=" + bookrecno);
							delCount++;
							message.append(bookrecno + ",");
						}
					}
					// The log entry, code 10210 with delCount as its count, is written only when
					// at least one record was deleted.
					if (message.toString().equals("")) {
						message.append("no");
					} else {
						us.log(con, "10210", delCount, batchno, "", "");
					}
					rs.close();
					ps.close();
				} else {
					message.append("-1");
				}

				// Closing the writer commits the plain-text reply; this branch does not render an
				// XML page.
				PrintWriter pw = res.getWriter();
				pw.write(message.toString());
				pw.close();

				// 设置索购批次
			} else if (cmdACT.equals("listACQBATCH")) {
				if (!us.hasPriv("SysBatch_listACQBATCH")) {
					xmlUtils.errorHTML(res, "您没有查看预订订单批次的权限！！");
					con.close();
					return;
				}

				// The second query returns the operator's current orderbatch from p_operator.
				// Unlike the catalog list, users of other libraries also see batches of library
				// 999 here.
				if (UserLib.equals(glib)) {
					sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where type = 1 and sign!=-1 order by " + orderCol + ",createdate desc ]] " + " select orderbatch from p_operator where recno=" + us.getID();
				} else {
					sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where type = 1 and sign!=-1 and (libcode='999' or libcode='" + UserLib + "') order by " + orderCol + ",createdate desc ]] " + " select orderbatch from p_operator where recno=" + us.getID();
				}
				
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("inputACQBATCH")) {
				// Same empty-form pattern as inputVNDBATCH, with an extra budget list because
				// order batches carry a budgetno.
				String libcheck = us.getLibcode();

				if (libcheck.equals("999")) {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '-1' ]]" + " select vendorno,name from vendor ]] select budgetno,source from budget ]] select libcode,simplename from p_libcode";
				} else {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '-1' ]]" + " select vendorno,name from vendor where libcode='999' or libcode='" + libcheck + "'" + " ]] select budgetno,source from budget where libcode='999' or libcode='" + libcheck + "'" + " ]] select libcode,simplename from p_libcode where libcode='999' or libcode='" + libcheck + "'";
				}
				
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("editACQBATCH")) {
				if (!us.hasPriv("SysBatch_listACQBATCH")) {
					xmlUtils.errorHTML(res, "您没有查看预订订单批次的权限！！");
					con.close();
					return;
				}
				String libcheck = us.getLibcode();
				// batchno is escaped by changeForSafeSql before being quoted into all four
				// queries.
				String batchno = StringUtil.changeForSafeSql(req.getParameter("batchno"));

				if (libcheck.equals("999")) {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '" + batchno + "'" + " ]] select vendorno,name from vendor" + " ]] select budgetno,source from budget" + " ]] select libcode,simplename from p_libcode";
				} else {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '" + batchno + "'" + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + libcheck + "'" + " ]] select budgetno,source from budget where libcode='999' or libcode='" + libcheck + "'" + " ]] select libcode,simplename from p_libcode where libcode='999' or libcode='" + libcheck + "'";
				}
			
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("newACQBATCH")) {
				if (!us.hasPriv("SysBatch_newACQBATCH")) {
					xmlUtils.errorHTML(res, "您没有增加预订订单批次的权限！！");
					con.close();
					return;
				}

				// createman is taken from the loginid parameter, while the catalog and acceptance
				// inserts use CREATEMAN.
				sql = "insert into p_batch (batchno, libcode, vendorno, budgetno,type,memoinfo,createman) values ( '" 
					+ StringUtil.changeForSafeSql(req.getParameter("batchno")) + "','" 
					+ StringUtil.changeForSafeSql(req.getParameter("libCode")) + "','" 
					+ StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "','" 
					+ StringUtil.changeForSafeSql(req.getParameter("BUDGETNO")) + "', " 
					+ num(req.getParameter("type")) + " ,'" 
					+ StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "','" 
					+ StringUtil.changeForSafeSql(req.getParameter("loginid")) + "')";

				retString = DbUtil.doDML(con, sql, mod);

				// Same exact-match test as the catalog insert; success logs code 10201.
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "增加记录操作失败！");
				} else {
					us.log(con, "10201", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "增加记录操作成功！");
				}
			} else if (cmdACT.equals("updACQBATCH")) {
				if (!us.hasPriv("SysBatch_updACQBATCH")) {
					xmlUtils.errorHTML(res, "您没有修改预订订单批次的权限！！");
					con.close();
					return;
				}

				// Also replaces budgetno compared with the catalog update; the row is still found
				// by batchno.
				sql = "update p_batch  set vendorno ='" + StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "',"
					+ "budgetno ='" + StringUtil.changeForSafeSql(req.getParameter("BUDGETNO")) + "'," 
					+ "type =" + num(req.getParameter("type")) + ","
					+ "memoinfo ='" + StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "',"
					+ "libcode ='" + StringUtil.changeForSafeSql(req.getParameter("libCode")) + "' "
					+ " where batchno='" + StringUtil.changeForSafeSql(req.getParameter("batchno")) + "'";
			
				retString = DbUtil.doDML(con, sql, mod);
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "修改记录操作失败！");
				} else {
					us.log(con, "10202", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "修改记录操作成功！");
				}
			} else if (cmdACT.equals("updACQSIGN")) {
				if (!us.hasPriv("SysBatch_updACQSIGN")) {
					xmlUtils.errorHTML(res, "您没有强置预订批次状态的权限！！");
					con.close();
					return;
				}
				
				String chkval = req.getParameter("batchno");
				String sign = req.getParameter("sign");
				// Same IN-list construction as the catalog sign branch, applied to order batches.
				sql = "update p_batch set sign=" + num(sign) + " where batchno in(" + inList(chkval) + ")";
				retString = DbUtil.doDML(con, sql, mod);

				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "强置操作失败！");
				} else {
					// Same "to" split as the catalog branch, logged under code 10204; logDATA3
					// must contain "to" when more than one batch is sent.
					chkval = chkval.replaceAll("'", "");
					String logStr = req.getParameter("logDATA3");
					
					if(chkval.indexOf(",") != -1){
						String[] aryChk = chkval.split(",");
						String afterStr = logStr.substring(logStr.indexOf("to"));
						String beforeStr = logStr.substring(0,logStr.indexOf("to"));
						String[] logData3 = beforeStr.split(",");
						for(int i=0; i<aryChk.length; i++){
							us.log(con, "10204", 0, aryChk[i], logData3[i] + afterStr, "");
						}
					}else{
						us.log(con, "10204", 0, chkval, logStr,"");
					}
					xmlUtils.errorHTML(res, "强置操作成功！");
				}
			} else if (cmdACT.equals("delACQBATCH")) {
				if (!us.hasPriv("SysBatch_delACQBATCH")) {
					xmlUtils.errorHTML(res, "您没有删除预订订单批次的权限！！");
					con.close();
					return;
				}

				String batchno = StringUtil.changeForSafeSql(req.getParameter("batchno"));
				// The sign = -1 condition means only batches already forced to that sign are
				// removed; for any other batch the statement matches no row, and the message shown
				// depends only on the string doDML returns.
				sql = "delete from p_batch where batchno = '" + batchno + "' and sign = -1 ";
				retString = DbUtil.doDML(con, sql, mod);

				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "删除记录操作失败！");
				} else {
					us.log(con, "10203", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "删除记录操作成功!");
				}
			} else if (cmdACT.equals("listCHKBATCH")) {
				if (!us.hasPriv("SysBatch_listCHKBATCH")) {
					xmlUtils.errorHTML(res, "您没有查看验收批次信息的权限！！");
					con.close();
					return;
				}

				if (UserLib.equals(glib)) {
					// The query adds the operator's checkbatch and the workmode of the user's own
					// library as second and third result sets. Users outside 999 see only their
					// own library's acceptance batches.
					sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where type = 2 and sign!=-1 order by " + orderCol + ",createdate desc ]] " + " select checkbatch from p_operator where recno=" + us.getID() + " ]] select workmode from p_libcode where libcode='" + UserLib + "'";
				} else {
					sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where type = 2 and sign!=-1 and libcode='" + UserLib + "' order by " + orderCol + ",createdate desc ]] " + " select checkbatch from p_operator where recno=" + us.getID() + " ]] select workmode from p_libcode where libcode='" + UserLib + "'";
				}
				
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("inputCHKBATCH")) {
				String libcheck = us.getLibcode();

				if (libcheck.equals("999")) {
					// Same empty-form pattern with vendor, budget and library lists, filtered to
					// the user's library plus 999 for other libraries.
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '-1' ]]" + " select vendorno,name from vendor ]] select budgetno,source from budget ]] select libcode,simplename from p_libcode";
				} else {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '-1' ]]" + " select vendorno,name from vendor where libcode='999' or libcode='" + libcheck + "'" + " ]] select budgetno,source from budget where libcode='999' or libcode='" + libcheck + "'" + " ]] select libcode,simplename from p_libcode where libcode='999' or libcode='" + libcheck + "'";
				}
				
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("editCHKBATCH")) {
				if (!us.hasPriv("SysBatch_listCHKBATCH")) {
					xmlUtils.errorHTML(res, "您没有查看验收批次信息的权限！！");
					con.close();
					return;
				}
				String batchno = StringUtil.changeForSafeSql(req.getParameter("batchno"));
				String libcheck = us.getLibcode();

				if (libcheck.equals("999")) {
					// Loads one acceptance batch plus the same three pick lists as the input form.
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '" + batchno + "'" + " ]] select vendorno,name from vendor" + " ]] select budgetno,source from budget" + " ]] select libcode,simplename from p_libcode";
				} else {
					sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,batchno_source,batch_source, batch_sign,sign_loan  from p_batch where batchno= '" + batchno + "'" + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + libcheck + "'" + " ]] select budgetno,source from budget where libcode='999' or libcode='" + libcheck + "'" + " ]] select libcode,simplename from p_libcode where libcode='999' or libcode='" + libcheck + "'";
				}
				
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("newCHKBATCH")) {
				if (!us.hasPriv("SysBatch_newCHKBATCH")) {
					xmlUtils.errorHTML(res, "您没有增加验收批次的权限！！");
					con.close();
					return;
				}

				// Column order differs from the other inserts: vendorno comes last, and the values
				// follow that same order.
				sql = "insert into p_batch (batchno, libcode,  budgetno,type,memoinfo,createman,vendorno) values ( '" + StringUtil.changeForSafeSql(req.getParameter("batchno")) + "','" + StringUtil.changeForSafeSql(req.getParameter("libCode")) + "','" + StringUtil.changeForSafeSql(req.getParameter("BUDGETNO")) + "', " + num(req.getParameter("type")) + " ,'" + StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "','" + StringUtil.changeForSafeSql(req.getParameter("CREATEMAN")) + "','" + StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "')";
				
				retString = DbUtil.doDML(con, sql, mod);

				// Success logs code 10301 with the raw batchno parameter.
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "增加记录操作失败！");
				} else {
					us.log(con, "10301", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "增加记录操作成功！");
				}
			} else if (cmdACT.equals("updCHKBATCH")) {
				if (!us.hasPriv("SysBatch_updCHKBATCH")) {
					xmlUtils.errorHTML(res, "您没有修改验收批次的权限！！");
					con.close();
					return;
				}

				// Same column set as the order batch update, with log code 10302 on success.
				sql = "update p_batch  set vendorno ='" + StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "',"
					+ "budgetno ='" + StringUtil.changeForSafeSql(req.getParameter("BUDGETNO")) + "',"
					+ "type =" + num(req.getParameter("type")) + ","
					+ "memoinfo ='" + StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "',"
					+ "libcode ='" + StringUtil.changeForSafeSql(req.getParameter("libCode")) + "' "
					+ " where batchno='" + StringUtil.changeForSafeSql(req.getParameter("batchno")) + "'";
			
				retString = DbUtil.doDML(con, sql, mod);
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "修改记录操作失败！");
				} else {
					us.log(con, "10302", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "修改记录操作成功！");
				}
			} else if (cmdACT.equals("updCHKSIGN")) {
				if (!us.hasPriv("SysBatch_updCHKSIGN")) {
					xmlUtils.errorHTML(res, "您没有强置验收批次状态的权限！！");
					con.close();
					return;
				}
				
				String chkval = req.getParameter("batchno");
				String sign = req.getParameter("sign");
				// Same IN-list construction as the other sign branches, applied to acceptance
				// batches.
				sql = "update p_batch set sign=" + num(sign) + " where batchno in(" + inList(chkval) + ")";
				retString = DbUtil.doDML(con, sql, mod);
				
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "强置操作失败！");
				} else {
					// Logged under 10304 using the same "to" split of logDATA3 as the other sign
					// branches.
					chkval = chkval.replaceAll("'", "");
					String logStr = req.getParameter("logDATA3");
					
					if(chkval.indexOf(",") != -1){
						String[] aryChk = chkval.split(",");
						String afterStr = logStr.substring(logStr.indexOf("to"));
						String beforeStr = logStr.substring(0,logStr.indexOf("to"));
						String[] logData3 = beforeStr.split(",");
						for(int i=0; i<aryChk.length; i++){
							us.log(con, "10304", 0, aryChk[i], logData3[i] + afterStr,"");
						}
					}else{
						us.log(con, "10304", 0, chkval, logStr,"");
					}
					xmlUtils.errorHTML(res, "强置操作成功！");
				}
			} else if (cmdACT.equals("moreUpdCHKSIGN")) {
				if (!us.hasPriv("SysBatch_updCHKSIGN")) {
					xmlUtils.errorHTML(res, "您没有强置验收批次状态的权限！！");
					con.close();
					return;
				}
				
				// Like delVNDBATCH, this runs the sql parameter read at the top of the method
				// rather than building a statement.
				retString = DbUtil.doDML(con, sql, mod);
				
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "强置操作失败！");
				} else {
					String chkval = req.getParameter("batchno");
					chkval = chkval.replaceAll("'", "");
					// Here logDATA3 is split on "=": part 0 holds one comma-separated value per
					// batch and part 1 a shared suffix. For "1,2=to -1" and batches "A1,B2", the
					// entries are "1to -1" and "2to -1". logDATA3 must contain "=", or indexing
					// part 1 throws.
					String[] logData3 = req.getParameter("logDATA3").split("=");
					System.out.println(logData3[0]+"==");
					
					if(chkval.indexOf(",") != -1){
						String[] aryChk = chkval.split(",");
						
						for(int i=0; i<aryChk.length; i++){
							us.log(con, "10304", 0, aryChk[i], logData3[0].split(",")[i] + logData3[1],"");
						}
					}else{
						// With a single batch, the entry is the batch number itself followed by
						// part 1, not part 0.
						us.log(con, "10304", 0, chkval, chkval + logData3[1],"");
					}
					xmlUtils.errorHTML(res, "强置操作成功！");
				}
			} else if (cmdACT.equals("delCHKBATCH")) {
				if (!us.hasPriv("SysBatch_delCHKBATCH")) {
					xmlUtils.errorHTML(res, "您没有删除验收批次的权限！！");
					con.close();
					return;
				}

				// Same sign = -1 restriction as the order batch delete, logged as 10303.
				String batchno = StringUtil.changeForSafeSql(req.getParameter("batchno"));
				sql = "delete from p_batch where batchno = '" + batchno + "' and sign = -1 ";
				
				retString = DbUtil.doDML(con, sql, mod);
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "删除记录操作失败！");
				} else {
					us.log(con, "10303", 0, req.getParameter("batchno"), "", "");
					xmlUtils.errorHTML(res, "删除记录操作成功!");
				}
			} else if (cmdACT.equals("searchALLBATCH")) {
				if (!us.hasPriv("SysBatch_searchALLBATCH")) {
					xmlUtils.errorHTML(res, "您没有查询所有批次信息权限！！");
					con.close();
					return;
				}

				// filter is appended as a SQL condition, sort as a complete ORDER BY clause, and
				// showpage is a 1-based page number.
				String filter = req.getParameter("filter");
				String strShowPage = req.getParameter("showpage");
				String sort = req.getParameter("sort");

				if (xsl == null) {
					xsl = "../order/setALLBATCH.XSL";
				}

				if (sort == null) {
					sort = "order by batchno";
				}

				if (strShowPage == null || strShowPage.equals("")) {
					strShowPage = "1";
				}

				// Converts to a 0-based page, so "3" becomes 2. A non-numeric value throws
				// NumberFormatException, which becomes a ServletException.
				int showpage = new Integer(strShowPage).intValue() - 1;
				String sqlBATCH = "";

				// For library 999 the filter follows "where" directly; for other libraries it is
				// joined with "and" after the libcode condition. With no filter, filter is set to
				// "", which the echo step further down relies on.
				if (filter != null && !filter.equals("")) {
					if (UserLib.equals(glib)) {
						sqlBATCH = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,to_char(createdate,'YYYY-MM-DD') as createdate,createman,rowid from p_batch where " + filter;
					} else {
						sqlBATCH = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,to_char(createdate,'YYYY-MM-DD') as createdate,createman,rowid from p_batch Where libcode='" + UserLib + "' and " + filter;
					}
				} else {
					filter = "";
					if (UserLib.equals(glib)) {
						sqlBATCH = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,to_char(createdate,'YYYY-MM-DD') as createdate,createman,rowid from p_batch";
					} else {
						sqlBATCH = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,to_char(createdate,'YYYY-MM-DD') as createdate,createman,rowid from p_batch where libcode='" + UserLib + "'";
					}
				}

				// Default sort is "order by batchno" when none is sent.
				sqlBATCH += " " + sort;
				
				// Result codes handled below: "-1" or "-2" leads to an error page, and "0" to an
				// empty ROWSET with a message. Anything else is the page XML.
				xmlString = DbUtil.xmlAdmin(con, sqlBATCH, xsl, 200, showpage);

				// The vendor and budget lists are built for the user's library, and the library
				// code list comes from dcheckUtil. All three are fetched before the result code is
				// checked.
				holdingUtil hUtil = new holdingUtil();
				hUtil.setLibCode(us.getLibcode());

				String xmlvendorlist = hUtil.getVendorList(con);
				String xmlbudgetlist = hUtil.getBudgetList(con);
				String xmllibcodelist = dcheckUtil.getLibcodes(con);

				// The error page shows the full SQL text that was run.
				if (xmlString.equals("-1") || xmlString.equals("-2")) {
					xmlUtils.errorHTML(res, "数据库出错：" + sqlBATCH);
					con.close();
					return;
				} else if (xmlString.equals("0")) {
					// For no matching rows, a bare ROWSET with the stylesheet header is built, so
					// the page still renders and shows the message.
					xmlString = xmlUtils.XMLHEADER + xmlUtils.xslStyle(xsl) + "<ROWSET></ROWSET>";
					xmlString = xmlUtils.xmlMerg(xmlString, "\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
				}

				// Filter and sort are escaped with formatXML before they are echoed into the page.
				filter = xmlUtils.formatXML(filter);
				// CURPAGE converts back to 1-based: showpage 2 is shown as page 3.
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter + "</FILTER>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<VENDORLIST>" + xmlvendorlist + "</VENDORLIST>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<BUDGETLIST>" + xmlbudgetlist + "</BUDGETLIST>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<LIBCODELIST>" + xmllibcodelist + "</LIBCODELIST>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<SORT>" + xmlUtils.formatXML(sort) + "</SORT>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

				// The search form's inputs are echoed only when a filter was given, so the page
				// can refill its fields. STATE is echoed only together with a non-empty TYPE.
				if (!filter.equals("") && filter != null) {
					String sTemp = "";
					String type = xmlUtils.formatXML(req.getParameter("TYPE"));
					String state = xmlUtils.formatXML(req.getParameter("STATE"));
					String col = xmlUtils.formatXML(req.getParameter("col"));
					String val1 = xmlUtils.formatXML(req.getParameter("val1"));
					String val2 = xmlUtils.formatXML(req.getParameter("val2"));
					String batchno_input = xmlUtils.formatXML(req.getParameter("batchno_input"));

					if (batchno_input != null && !batchno_input.equals("")) {
						sTemp += "\n<BATCHNO_INPUT>" + batchno_input + "</BATCHNO_INPUT>";
					}

					if (type != null && !type.equals("")) {
						sTemp += "\n<TYPE>" + type + "</TYPE>";
						if (state != null && !state.equals("")) {
							sTemp += "\n<STATE>" + state + "</STATE>";
						}
					}

					if (col != null && !col.equals("")) {
						sTemp += "\n<COL>" + col + "</COL>";
					}
					if (val1 != null && !val1.equals("")) {
						sTemp += "\n<VAL1>" + val1 + "</VAL1>";
					}
					if (val2 != null && !val2.equals("")) {
						sTemp += "\n<VAL2>" + val2 + "</VAL2>";
					}
					xmlString = xmlUtils.xmlMerg(xmlString, sTemp);
				}
				xmlUtils.showXMLPage(res, xmlString);
				// This branch closes and returns itself; the finally block then sees a closed
				// connection and skips it.
				con.close();
				return;
			} else if (cmdACT.equals("LookBudget")) {
				if (!us.hasPriv("SysBatch_LookBudget")) {
					xmlUtils.errorHTML(res, "您没有查看当前预算信息的权限！！");
					con.close();
					return;
				}

				// budgetno can be sent directly; otherwise it is looked up from the batch named by
				// acqBATCH, which must then be present because trim is called on it.
				String orderbatch = req.getParameter("acqBATCH");
				String budgetno = req.getParameter("budgetno");
				if (budgetno == null || budgetno.equals("")) {
					sql = "select budgetno from p_batch where batchno='" + StringUtil.changeForSafeSql(orderbatch.trim()) + "'";
					budgetno = DbUtil.sqlSELECT(con, sql);
				}

				// "-1" from sqlSELECT, a null or a blank result all count as lookup failure. This
				// return leaves the connection to the finally block.
				if (budgetno == null || budgetno.equals("-1") || budgetno.trim().equals("")) {
					xmlUtils.errorHTML(res, "系统取参数失败，查看预算失败!");
					return;
				}

				budgetno = StringUtil.changeForSafeSql(budgetno);
				// Four result sets for one budget: its amount and source; the total of
				// price*copies over book_order; the total of singleprice*copies over book_check
				// rows with no orderbatch; and the total of wholeprice*copies over ser_order rows
				// whose finsource is this budget, excluding ordertypes 3 and 4. to_char gives two
				// decimals, so price 12.5 with 4 copies shows 50.00.
				sql = "select to_char(amount,'9999999999.99') as amount,budgetno,source from budget where budgetno='"
					+ budgetno + "'"
					+ " ]] select to_char(sum(price*copies),'9999999999.99') as total from book_order where budgetno='"
					+ budgetno + "'"
					+ " ]] select to_char(sum(singleprice*copies),'9999999999.99') as dckecktal from book_check where budgetno='"
					+ budgetno + "' and orderbatch is null"
					+ " ]] select to_char(sum(wholeprice*copies),'9999999999.99') as ser_total from ser_order where finsource='"
					+ budgetno + "' and ordertype not in(3,4)";

				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
				return;
			}
			// Reached by every branch that does not return on its own, including an unknown
			// cmdACT.
			con.close();
		} catch (Exception e) {
			// Any failure, including a missing parameter, is printed and rethrown with only its
			// message; output already written by a branch stays in the response.
			e.printStackTrace();
			throw new ServletException(e.toString());
		}finally{
			try {
				// Closes only a connection that is still open, and ignores an SQLException raised
				// while closing, so it cannot replace the exception being thrown.
				if(con!=null && !con.isClosed()){
					con.close();
				}
			} catch (SQLException e) {
			}
		}
	}	

	/**
	 * GET and POST share one handler, so every cmdACT works with either method.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	
	public String getServletInfo() {
		return "Short description";
	}
}
