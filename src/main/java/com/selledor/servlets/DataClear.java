/*
 * Serves library-catalogue maintenance commands over HTTP, chosen by the cmdACT parameter. The
 * commands cover bulk deletion of unreferenced biblios rows in a record-number range, batch MARC
 * field edits (delete, add, update, change, union) with single-record previews, re-saving every
 * record a query matches, and MARC or tab-separated exports. Every command needs a UserSession in
 * the HTTP session, and most check a named privilege first. A CalSession kept in the session holds
 * the list found by listSearchBook or listSearchVal, which the paging, preview and batch commands
 * later read by position. Each request borrows a connection from the shared DbConnectionCache and
 * closes it on every exit path.
 */
package com.selledor.servlets;

import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.MarcOut;
import com.selledor.utils.RowHash;
import com.selledor.utils.UserSession;
import com.selledor.utils.compose_marc;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * doGet and doPost both route every request to processRequest. The only instance state is the
 * connection cache, so all per-user state lives in the HTTP session.
 */
public class DataClear extends HttpServlet {

	/**
	 * Pool set once in init and shared by all requests. Long loops below close their connection
	 * and borrow a new one for each record instead of holding one for the whole run.
	 */
	DbConnectionCache cp;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Fetches the process-wide cache. Any failure is rethrown as ServletException, so the
			// servlet does not start with a null cache.
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	public void destroy() {
		try {
			// Closes the cache obtained in init. An error here is only printed, so shutdown
			// carries on.
			cp.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Dispatcher for every command. It sets UTF-8 request decoding and no-cache headers, requires
	 * a logged-in user, makes sure a CalSession exists, then runs the branch that matches cmdACT.
	 * Branches that return early close the connection themselves; the others fall through to the
	 * close after the if-chain and to the finally block. Any exception that escapes a branch
	 * becomes a ServletException carrying only the exception text. That includes a missing cmdACT
	 * or a non-numeric paging number.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		// With the two headers above, an Expires of time zero marks every response as already
		// stale, so it is fetched again each time.
		res.setDateHeader("Expires", 0);
		String retString = "";
		String cmdACT = req.getParameter("cmdACT");
		String xmlString = "";
		String sql = "";

		String xsl = req.getParameter("xsl");
		HttpSession session = req.getSession(true);

		// The login marker is the UserSession stored as op. Without it nothing else runs and the
		// browser is redirected to noLogin.html.
		UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}
		String sessionXML = us.getSessionXML();
		// Logs written during this request go to log_acq unless a branch switches the table, as
		// updAllMarc does. Each new request resets it here.
		us.setLogtab("log_acq");
		Connection con = null;
		CalSession cs = null;
		try {
			con = cp.getConnection();
			// The CalSession is built once per HTTP session. The first request initialises it from
			// the database for the current login and stores it as cal. Later requests reuse it,
			// which is how the list saved by listSearchBook reaches the paging, preview, batch and
			// export commands.
			CalSession tmpcs = (CalSession) session.getAttribute("cal");
			if (tmpcs == null) {
				cs = new CalSession();
				cs.setLoginID(us.getLoginID());
				cs.init(con);
				session.setAttribute("cal", cs);
			} else {
				cs = tmpcs;
			}
		
			// Prepares the range-clearing form: the book types from p_booktype plus the current
			// lowest and highest bookrecno in biblios.
			if (cmdACT.equals("BibClearIn")) {
				if (!us.hasPriv("DataClear_BibClearIn")) {
					xmlUtils.errorHTML(res, "您没有数据清理的权限！");
					con.close();
					return;
				} else {
					sql = "select typeno,typename from p_booktype";

					xmlString = DbUtil.xmlQuery(con, sql);

					sql = "select min(bookrecno) from biblios";
					String min = DbUtil.sqlSELECT(con, sql);

					sql = "select max(bookrecno) from biblios";
					String max = DbUtil.sqlSELECT(con, sql);
					// A -1 from sqlSELECT is treated as no value, so the form shows empty bounds
					// instead of -1.
					if(min.equals("-1")){
						min = "";
					}
					if(max.equals("-1")){
						max = "";
					}
					// The first 23 characters of the xmlQuery output are dropped so that its
					// remaining rows nest inside RESULT, next to the session XML and the MIN and
					// MAX bounds.
					sessionXML = "<RESULT>" + xmlString.substring(23) + sessionXML + "<MIN>" + min + "</MIN><MAX>" + max + "</MAX>" + "</RESULT>";
					
					xmlUtils.showXSLPage(res, sessionXML, xsl);
				}
			} else if (cmdACT.equals("BibClearDo")) {  
				if (!us.hasPriv("DataClear_BibClearIn")) {
					xmlUtils.errorHTML(res, "您没有数据清理的权限！");
					con.close();
					return;
				} else {  //此处开始执行清除语句
					String booktype = req.getParameter("booktype");
					String getstart = req.getParameter("start");
					String getend = req.getParameter("end");

					sql = "select min(bookrecno) from biblios";
					String min = DbUtil.sqlSELECT(con, sql);

					sql = "select max(bookrecno) from biblios";
					String max = DbUtil.sqlSELECT(con, sql);

					// Missing, blank or out-of-range bounds are clamped to the table's current
					// extremes. For example, with min 5 and max 900, start=1 becomes 5 and an
					// empty end becomes 900, while start=40 and end=60 are kept. A non-numeric
					// bound, or a non-numeric min or max, throws NumberFormatException, and the
					// request ends through the outer catch.
					if (getstart == null || getstart.trim().equals("") || Integer.parseInt(getstart) < Integer.parseInt(min)) {
						getstart = min;
					}
					if (getend == null || getend.trim().equals("") || Integer.parseInt(getend) > Integer.parseInt(max)) {
						getend = max;
					}

					// start doubles as the loop cursor. After the loop, start-1 is the last record
					// number examined; it is shown as CURBOOKRECNO and used in the log.
					int start = Integer.parseInt(getstart);
					int end = Integer.parseInt(getend);
					int totalBib = 0;
					int totalVd = 0;
					String isInHd = "";
					String isInBo = "";
					String isInBc = "";
					String isInBv = "";
					String Btfish = "";
					String isInBT = "";
					String isFish = "";

					try {
						// Every number in the range is tried, including gaps with no biblios row.
						// Each skip below increments start before continue, so the cursor always
						// advances and the loop ends.
						while (start <= end) {
							// Each record number gets a freshly borrowed connection, and the
							// previous one is closed first.
							con.close();
							con = cp.getConnection();
							if (start % 100 == 0) {
								System.out.println(start);
							}
							// A record is kept when any order row refers to it; check and holding
							// rows follow the same rule. Any count other than the string 0 skips
							// the record, so a -1 error result also skips it.
							sql = "select count(*) from book_order where bookrecno=" + start;
							isInBo = DbUtil.sqlSELECT(con, sql);
							if (!isInBo.equals("0")) {
								start++;
								continue;
							}
							sql = "select count(*) from book_check where bookrecno=" + start;
							isInBc = DbUtil.sqlSELECT(con, sql);
							if (!isInBc.equals("0")) {
								start++;
								continue;
							}
							sql = "select count(*) from holding where bookrecno=" + start;
							isInHd = DbUtil.sqlSELECT(con, sql);
							if (!isInHd.equals("0")) {
								start++;
								continue;
							}
							// finish and booktype arrive as one string. StringTokenizer treats
							// every character of its delimiter argument as a separator, so this
							// splits on each ']'. The first token is taken as finish and the
							// second as booktype.
							sql = "select finish,booktype from biblios where bookrecno=" + start;
							Btfish = DbUtil.sqlSELECT(con, sql);
							// An empty or -1 result means there is no usable biblios row for this
							// number, so it is skipped without any delete.
							if (Btfish != null && !Btfish.equals("") && !Btfish.equals("-1")) {
								StringTokenizer BtFn = new StringTokenizer(Btfish, "]]");
								if (BtFn.hasMoreTokens()) {
									isFish = BtFn.nextToken();
								}
								if (BtFn.hasMoreTokens()) {
									isInBT = BtFn.nextToken();
								}
								// Records whose finish value is 9 are kept. So are records whose
								// book type differs from the one posted in the form.
								if (isFish.equals("9")) {
									start++;
									continue;
								}
								if (!isInBT.equals(booktype)) {
									start++;
									continue;
								}
							} else {
								start++;
								continue;
							}

							// Vendor rows are deleted before the biblios row they refer to. The
							// count that sqlDML returns is added to totalVd only when it is
							// neither 0 nor -1.
							sql = "select count(*) from book_vendor where bookrecno=" + start;
							isInBv = DbUtil.sqlSELECT(con, sql);

							if (!isInBv.equals("0") && !isInBv.equals("-1")) {
								sql = "delete from book_vendor where bookrecno=" + start;
								retString = DbUtil.sqlDML(con, sql);
								if (!retString.matches("0") && !retString.matches("-1")) {
									totalVd = totalVd + Integer.parseInt(retString);
								}
							}
							sql = "delete from biblios where bookrecno=" + start;
							retString = DbUtil.sqlDML(con, sql);
							// Only a result of exactly 1 counts as a deleted bibliographic record.
							if (retString.matches("1")) {
								totalBib++;
							}
							start++;
						}
						// One log entry covers the whole run: the deleted record count, the range
						// from the clamped start to the last number examined, and the vendor-row
						// total as text.
						us.log(con, "11001", totalBib, getstart + "to" + (start - 1), totalVd + "", "");
					} catch (SQLException e1) {
						// A database or other error stops the loop but is only printed. The page
						// below still renders with the counts reached so far, and in that case no
						// log entry is written.
						System.out.println(e1.toString());
					} catch (Exception e2) {
						System.out.println(e2.toString());
					}

					// The result page echoes the clamped bounds, so the user sees the range that
					// was actually processed rather than the one typed.
					xmlString = "<RESULT>" +
							"<START>" + getstart + "</START>" +
							"<END>" + getend + "</END>" +
							"<CURBOOKRECNO>" + (start - 1) + "</CURBOOKRECNO>" +
							"<TOTALVD>" + totalVd + "</TOTALVD>" +
							"<TOTALBIB>" + totalBib + "</TOTALBIB>" +
							sessionXML +
							"</RESULT>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
				}
			} else if (cmdACT.equals("searchBook")) {
				// Opens the batch-MARC search page with every MARC format and book type from
				// p_marc plus the session's current defaults. Holding either of the two privileges
				// is enough here.
				if (!us.hasPriv("DataClear_listSearchBook")
						&& !us.hasPriv("DataClear_updAllMarc")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理或MARC重建索引的权限！");
					con.close();
					return;
				} else {
					sql = "select MARCNAME,BOOKTYPE,DESCRIPE from p_marc order by MARCNAME asc,BOOKTYPE asc";
					xmlString = DbUtil.xmlQuery(con, sql);
					// The 23-character prefix is stripped only when the output is longer than
					// that.
					if (xmlString.length() > 23) {
						xmlString = xmlString.substring(23);
					}
					xmlString = "<ALLDAT>\n" + xmlString + sessionXML + "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT>" + "<BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>" + "\n</ALLDAT>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
				}
			} else if (cmdACT.equals("listSearchBook")) {
				// Runs the posted sqlBIB, stores the whole result in the CalSession for later
				// commands, and shows the MARC of the record at the requested page.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					// The page number arrives 1-based and becomes a 0-based row index, so page 1
					// reads row 0. A missing or non-numeric value throws here and ends the
					// request.
					int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
					String sqlBIB = req.getParameter("sqlBIB");
					BulkTable bookrecnoBT = null;
					// Query failures map to three messages: OutOfMemoryError for a result too
					// large, NullPointerException treated as a timeout, and SQLException as a bad
					// query. Each one closes the connection and returns.
					try {
						bookrecnoBT = DbUtil.btQuery(con, 0, 0, sqlBIB);
					} catch (OutOfMemoryError out) {
						System.out.println(out.toString());
						xmlUtils.errorHTML(res, "查询记录量太大,超出系统内存，请重新定制查询条件!", req.getParameter("xslPage"));
						con.close();
						return;
					} catch (NullPointerException y) {
						System.out.println(y.toString());
						xmlUtils.errorHTML(res, "查询超时，请重新定制查询条件!", req.getParameter("xslPage"));
						con.close();
						return;
					} catch (SQLException sqle) {
						System.out.println(sqle.toString());
						xmlUtils.errorHTML(res, "查询有误，请重新定制查询条件!", req.getParameter("xslPage"));
						con.close();
						return;
					}
					int totalNUM = bookrecnoBT.getRowCounts();
					if (totalNUM > 0) {
						// Each non-empty search stores its table here. getBookRecno, the do*
						// batches and exportMarc later read rows from it by index through
						// getSerVendorRecno.
						cs.setSerVendorRecno(bookrecnoBT);
						// The query must return a bookrecno column; its value at the requested row
						// is turned into text by concatenation.
						String bookrecno = bookrecnoBT.getValue(showpagebib, "bookrecno") + "";
						marcUtil marc = new marcUtil(con, bookrecno, "biblios");
						// sqlBIB is escaped before being echoed into the page, so it can be posted
						// back unchanged with the next command.
						xmlString = "<ALLDAT>\n"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ "\n<SQLBIB>" + xmlUtils.escapeText(sqlBIB) + "</SQLBIB>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + totalNUM + "</TOTALNUM>"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ sessionXML + "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						con.close();
						return;
					} else {
						// An empty result returns without calling setSerVendorRecno, so whatever
						// list the session held before stays in place.
						xmlUtils.errorHTML(res, "没有符合条件的书目记录", req.getParameter("xslPage"));
						return;
					}
				}
			} else if (cmdACT.equals("listSearchVal")) {
				// Same flow as listSearchBook, but the posted limit is also echoed as LIMITED.
				// This check refuses the user unless both privileges are held.
				if (!us.hasPriv("DataClear_listSearchBook")
						|| !us.hasPriv("DataClear_updAllMarc")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理或MARC重建索引的权限！");
					con.close();
					return;
				} else {
					int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
					String sqlBIB = req.getParameter("sqlBIB");
					String limited = req.getParameter("limit");
					System.out.println(limited);
					BulkTable bookrecnoBT = null;
					System.out.println(sqlBIB);
					try {
						bookrecnoBT = DbUtil.btQuery(con, 0, 0, sqlBIB);
					} catch (OutOfMemoryError out) {
						System.out.println(out.toString());
						xmlUtils.errorHTML(res, "查询记录量太大,超出系统内存，请重新定制查询条件!", req.getParameter("xslPage"));
						con.close();
						return;
					} catch (NullPointerException y) {
						System.out.println(y.toString());
						xmlUtils.errorHTML(res, "查询超时，请重新定制查询条件!", req.getParameter("xslPage"));
						con.close();
						return;
					} catch (SQLException sqle) {
						System.out.println(sqle.toString());
						xmlUtils.errorHTML(res, "查询有误，请重新定制查询条件!", req.getParameter("xslPage"));
						con.close();
						return;
					}
					int totalNUM = bookrecnoBT.getRowCounts();
					if (totalNUM > 0) {
						cs.setSerVendorRecno(bookrecnoBT);
						String bookrecno = bookrecnoBT.getValue(showpagebib, "bookrecno") + "";
						marcUtil marc = new marcUtil(con, bookrecno, "biblios");
						xmlString = "<ALLDAT>\n"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ "\n<SQLBIB>" + xmlUtils.escapeText(sqlBIB) + "</SQLBIB>"
								+ "\n<LIMITED>" + limited + "</LIMITED>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + totalNUM + "</TOTALNUM>"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ sessionXML + "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						con.close();
						return;
					} else {
						xmlUtils.errorHTML(res, "没有符合条件的书目记录", req.getParameter("xslPage"));
						return;
					}
				}
			} else if (cmdACT.equals("searchOutMarc")) {
				if (!us.hasPriv("DataClear_searchOutMarc")) {
					xmlUtils.errorHTML(res, "您没有馆藏书目输出的权限！");
					con.close();
					return;
				} else {
					String UserLib = us.getLibcode();

					String initSQL = "";
					// Builds a batch of queries joined by ]] for xmlBatch: p_marc, p_libcode,
					// p_local and p_bctype. A user whose libcode is 999 gets every p_local and
					// p_bctype row. Anyone else gets only their own library's p_local rows and the
					// p_bctype rows whose libcode is 999 or their own.
					if (UserLib.equals("999")) {
						initSQL = "select libcode,simplename from p_libcode ]] select libcode,localcode,name from p_local ]] select cirtype,name from p_bctype";
					} else {
						initSQL = "select libcode,simplename from p_libcode ]] select libcode,localcode,name from p_local where libcode='" + UserLib + "' ]] "
								+ "select cirtype,name from p_bctype where libcode='999' or libcode='" + UserLib + "'";
					}

					sql = "select MARCNAME,BOOKTYPE,DESCRIPE from p_marc]]" + initSQL;

					xmlString = xmlUtils.chopHeader(DbUtil.xmlBatch(con, sql));

					xmlString = "<ALLDAT>\n" + xmlString + sessionXML + "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT>" + "<BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>" + "\n</ALLDAT>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
				}
			} else if (cmdACT.equals("getBookRecno")) {
				// Returns bare XML naming the bookrecno at one page of the stored list, so paging
				// works without a full page render. Both posted numbers are 1-based and are made
				// 0-based here.
				int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
				int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;
				String bookrecno = "";
				// A page past the end is clamped to the last row. For example, showpagebib=12 and
				// totalNUM=10 become indices 11 and 9, so row 9 is read while CURPAGEBIB still
				// reports 12.
				if (showpagebib > totalNUM) {
					bookrecno = cs.getSerVendorRecno(totalNUM, "bookrecno");
				} else {
					bookrecno = cs.getSerVendorRecno(showpagebib,"bookrecno");
				}

				xmlString = "<?xml version='1.0'?> \n<ALLDAT>\n"
						+ "<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
						+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
						+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
						+ "\n</ALLDAT>";

				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("viewMarcBefore")) {
				// Shows the current MARC of one posted bookrecno before any batch change. The
				// paging numbers are only echoed back, as 1-based values again.
				int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
				int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;
				String bookrecno = req.getParameter("bookrecno");
				marcUtil marc = new marcUtil(con, bookrecno, "biblios");

				xmlString = "<ALLDAT>\n"
						+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
						+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
						+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
						+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
						+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
						+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
						+ sessionXML + "\n</ALLDAT>";

				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.equals("viewMarcAfterDel")
					|| cmdACT.equals("doMarcDel")) {

				// Both commands build the same deletion rules from the posted arrays. The view
				// command applies them to one record for display only, while doMarcDel applies and
				// saves them on every record in the stored list.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
					int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;
					String bookrecno = req.getParameter("bookrecno");
					String[] marcNameDel = req.getParameterValues("marcNameDel");
					String[] marcIdxDel = req.getParameterValues("marcIdxDel");
					String[] marcSubIdxDel = req.getParameterValues("marcSubIdxDel");
					String[] marcValueDel = req.getParameterValues("marcValueDel");
					BulkTable conditionBt = new BulkTable();

					String log_marcName = "";

					if (marcNameDel != null) {
						// The four arrays are read in parallel by position, so each must be at
						// least as long as marcNameDel. A shorter one throws out of this loop and
						// ends the request as a ServletException.
						for (int i = 0; i < marcNameDel.length; i++) {
							String marcName = marcNameDel[i].trim();
							String marcIdx = marcIdxDel[i].trim();
							String marcSubIdx = marcSubIdxDel[i].trim();
							String marcValue = marcValueDel[i].trim();

							// Names shorter than 3 characters count as blank form rows and are
							// skipped without a rule or a log entry.
							if (marcName.length() < 3) {
								continue;
							}
							// A blank or 0 field or subfield index becomes -1 before it reaches
							// compose_marc. For example, index 0 with subindex 2 is stored as -1
							// and 2.
							if (marcIdx.equals("") || marcIdx.equals("0")) {
								marcIdx = "-1";
							}
							if (marcSubIdx.equals("") || marcSubIdx.trim().equals("0")) {
								marcSubIdx = "-1";
							}

							RowHash rowhash = new RowHash();
							rowhash.put("marcNameDel", marcName);
							rowhash.put("marcIdxDel", marcIdx);
							rowhash.put("marcSubIdxDel", marcSubIdx);
							rowhash.put("marcValueDel", marcValue);
							conditionBt.putValueByRow(rowhash);

							// Accepted field names are joined with a trailing semicolon each and
							// passed to the operation log after the batch.
							log_marcName = log_marcName + marcName + ";";
						}
					}

					marcUtil marc = null;

					String message = "";

					if (cmdACT.equals("viewMarcAfterDel")) {
						marc = new marcUtil(con, bookrecno, "biblios");

						BulkTable marcFieldBt = marc.getFldBT();
						// With no rules the record is shown unchanged. Otherwise the edited fields
						// replace only the display copy, since this branch never calls updBib.
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							try {
								marcFieldBt = compose_marc.marcDelField_pre(marcFieldBt, conditionBt);
								// A null from marcDelField_pre, or any exception, keeps the
								// original fields and sets the failure message shown with the
								// page.
								if (marcFieldBt == null) {
									message = "预览失败！";
								} else {
									marc.setFldBT(marcFieldBt);
								}
							} catch (NullPointerException ne) {
								System.out.println(ne.toString());
								message = "预览失败!";
							} catch (Exception e) {
								System.out.println(e.toString());
								message = "预览失败！";
							}

						}

						xmlString = "<ALLDAT>\n"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						//如果是批量的MRAC字段删除
					} else if (cmdACT.equals("doMarcDel")) {
						BulkTable marcFieldBt = new BulkTable();

						int totalNum = 0;
						int rightNum = 0;
						int errorNum = 0;
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							// totalNUM was made 0-based above, so i covers every row of the stored
							// list. A posted totalNUM of 250 gives indices 0 through 249. With no
							// rules, nothing runs and all counters stay 0.
							for (int i = 0; i < totalNUM + 1; i++) {
								// A freshly borrowed connection for each record; the previous one
								// is closed first.
								con.close();
								con = cp.getConnection();
								totalNum += 1;

								bookrecno = cs.getSerVendorRecno(i, "bookrecno");

								try {
									marc = new marcUtil(con, bookrecno, "biblios");
									// The unique and index tables for this record's MARC format
									// and book type are loaded before updBib runs, so the save can
									// use them. In the delete, update and change batches they are
									// loaded before the edit; in the add and union batches, only
									// after a non-null edit.
									marc.setUniBT(marcUtil.initUniBT(con, marc.getMType(), marc.getBType()));
									marc.setIdxBT(marcUtil.initIdxBT(con, marc.getMType(), marc.getBType()));

									marcFieldBt = marc.getFldBT();
									marcFieldBt = compose_marc.marcDelField_pre(marcFieldBt, conditionBt);
									if (marcFieldBt == null) {
										errorNum += 1;
									} else {
										marc.setFldBT(marcFieldBt);

										// The edited field table is merged back into MARC content
										// first, so updBib writes the edited record and not the
										// one as loaded.
										marc.setMarcContent(marc.mergMarc(marcFieldBt));

										retString = marc.updBib(con);

										marcFieldBt = null;
										// rightNum counts every record that reached updBib, so a
										// -1 from updBib raises both errorNum and rightNum.
										// totalNum counts every index tried.
										if (retString.equals("-1")) {
											errorNum += 1;
										}
										rightNum += 1;
									}
								} catch (NullPointerException ne) {
									// A failure on one record is counted and the loop moves on to
									// the next. message only records that some record failed, not
									// which one.
									System.out.println(ne.toString());
									message = "出现未知情况!";
									errorNum += 1;
								} catch (Exception e) {

									System.out.println(e.toString());
									message = "出现未知情况!";
									errorNum += 1;
								}
							}
						}
						// The log is written on the last connection borrowed in the loop, or on
						// the original one when no rule was given.
						us.log(con, "11203", totalNum, log_marcName, rightNum + "", errorNum + "");
						xmlString = "<ALLDAT>\n"
								+ "\n<TOTALNUM>" + totalNum + "</TOTALNUM>"
								+ "\n<RIGHTNUM>" + rightNum + "</RIGHTNUM>"
								+ "\n<ERRORNUM>" + errorNum + "</ERRORNUM>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";
						xmlUtils.showXSLPage(res, xmlString, xsl);
					}
				}
			} else if (cmdACT.equals("viewMarcAfterAdd") || cmdACT.equals("doMarcAdd")) {
				// Batch or previewed field additions. Each rule carries a name, an index string
				// taken untrimmed, a trimmed value, and an isNewField flag that is 0 when the form
				// sends no flags.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
					int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;
					String bookrecno = req.getParameter("bookrecno");
					String[] marcNameAdd = req.getParameterValues("marcNameAdd");
					String[] marcIdxAdd = req.getParameterValues("marcIdxAdd");
					String[] marcValueAdd = req.getParameterValues("marcValueAdd");
					String[] isNewFieAdd = req.getParameterValues("isNewFieAdd");

					BulkTable conditionBt = new BulkTable();
					String log_marcName = "";

					if (marcNameAdd != null) {
						for (int i = 0; i < marcNameAdd.length; i++) {
							String marcName = marcNameAdd[i].trim();
							String marcIdx = marcIdxAdd[i];
							String marcValue = marcValueAdd[i].trim();
							String isNewField = "0";
							// When isNewFieAdd is sent, it must line up with marcNameAdd by
							// position, like marcIdxAdd and marcValueAdd.
							if (isNewFieAdd != null) {
								isNewField = isNewFieAdd[i].trim();
							}

							if (marcName.length() < 3) {
								continue;
							}

							RowHash rowhash = new RowHash();
							rowhash.put("marcNameAdd", marcName);
							rowhash.put("marcIdxAdd", marcIdx);
							rowhash.put("marcValueAdd", marcValue);
							rowhash.put("isNewField", isNewField);

							conditionBt.putValueByRow(rowhash);

							log_marcName = log_marcName + marcName + ";";
						}
					}

					marcUtil marc = null;

					String message = "";

					//如果是MARC预览，显示单条记录
					if (cmdACT.equals("viewMarcAfterAdd")) {
						// Preview of one record; as in the delete preview, nothing here is written
						// back.
						marc = new marcUtil(con, bookrecno, "biblios");

						BulkTable marcFieldBt = marc.getFldBT();
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							try {
								marcFieldBt = compose_marc.marcAddField_pre(marcFieldBt, conditionBt);

								if (marcFieldBt == null) {
									message = "预览失败!";
								} else {
									marc.setFldBT(marcFieldBt);

								}
							} catch (NullPointerException ne) {
								System.out.println(ne.toString());
								message = "预览失败!";
							} catch (Exception e) {
								System.out.println(e.toString());
								message = "预览失败!";
							}
						}

						xmlString = "<ALLDAT>\n"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						//如果是批量的MRAC字段添加
					} else if (cmdACT.equals("doMarcAdd")) {
						BulkTable marcFieldBt = new BulkTable();

						int totalNum = 0;
						int rightNum = 0;
						int errorNum = 0;
						
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							// Same per-record loop as doMarcDel, with a fresh connection each time
							// and indices 0 through totalNUM of the stored list.
							for (int i = 0; i < totalNUM + 1; i++) {
								con.close();
								con = cp.getConnection();
								totalNum += 1;
								
								bookrecno = cs.getSerVendorRecno(i, "bookrecno");
								try {
									marc = new marcUtil(con, bookrecno, "biblios");									

									marcFieldBt = marc.getFldBT();

									marcFieldBt = compose_marc.marcAddField_pre(marcFieldBt, conditionBt);

									if (marcFieldBt == null) {
										errorNum += 1;
									} else {
										// Here the format tables are loaded only after the edit
										// returns a non-null table, so a record whose edit fails
										// costs no table loads.
										marc.setUniBT(marcUtil.initUniBT(con, marc.getMType(), marc.getBType()));
										marc.setIdxBT(marcUtil.initIdxBT(con, marc.getMType(), marc.getBType()));
										marc.setFldBT(marcFieldBt);

										marc.setMarcContent(marc.mergMarc(marcFieldBt));

										retString = marc.updBib(con);
										marcFieldBt = null;
										if (retString.equals("-1")) {
											errorNum += 1;
										}
										rightNum += 1;
									}
								} catch (NullPointerException ne) {
									System.out.println(ne.toString());
									message = "出现未知情况!";
									errorNum += 1;
								} catch (Exception e) {

									System.out.println(e.toString());
									message = "出现未知情况!";
									errorNum += 1;
								}
							}
							
						}
						// Logged with its own action code. Otherwise it has the same counters as
						// the other batches.
						us.log(con, "11201", totalNum, log_marcName, rightNum + "", errorNum + "");
						xmlString = "<ALLDAT>\n"
								+ "\n<TOTALNUM>" + totalNum + "</TOTALNUM>"
								+ "\n<RIGHTNUM>" + rightNum + "</RIGHTNUM>"
								+ "\n<ERRORNUM>" + errorNum + "</ERRORNUM>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
					}
				}
			} else if (cmdACT.equals("viewMarcAfterUpd") || cmdACT.equals("doMarcUpd")) {
				// Batch or previewed field updates. Each rule holds a field name and index, the
				// old value, the new value, and an isRePart flag that defaults to 0.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					int totalNUM = new Integer(req.getParameter("totalNUM")).intValue() - 1;

					String bookrecno = req.getParameter("bookrecno");
					String[] marcNameUpd = req.getParameterValues("marcNameUpd");
					String[] marcIdxUpd = req.getParameterValues("marcIdxUpd");
					String[] marcValueUpd = req.getParameterValues("marcValueUpd");
					String[] marcValueUpdNew = req.getParameterValues("marcValueUpdNew");
					String[] isRePart = req.getParameterValues("isRePart");
					BulkTable conditionBt = new BulkTable();

					String log_marcName = "";

					if (marcNameUpd != null) {
						for (int i = 0; i < marcNameUpd.length; i++) {
							String marcName = marcNameUpd[i].trim();
							String marcIdx = marcIdxUpd[i].trim();
							// Only a blank index becomes -1 here; unlike the delete rules, a 0 is
							// passed on as given.
							if (marcIdx.equals("")) {
								marcIdx = "-1";
							}
							// Both values are passed on untrimmed, so spaces around them stay part
							// of the rule.
							String marcValue = marcValueUpd[i];
							String marcValueNew = marcValueUpdNew[i];
							String isReplacePart = "0";
							
							if(isRePart != null){
								isReplacePart = isRePart[i].trim();
							}
							
							if (marcName.length() < 3) {
								continue;
							}

							RowHash rowhash = new RowHash();
							rowhash.put("marcNameUpd", marcName);
							rowhash.put("marcIdxUpd", marcIdx);
							rowhash.put("marcValueUpd", marcValue);
							rowhash.put("marcValueUpdNew", marcValueNew);
							rowhash.put("isRePart", isReplacePart);
							
							conditionBt.putValueByRow(rowhash);

							log_marcName = log_marcName + marcName + ";";
						}
					}

					marcUtil marc = null;

					String message = "";

					//如果是MARC预览，显示单条记录
					if (cmdACT.equals("viewMarcAfterUpd")) {
						marc = new marcUtil(con, bookrecno, "biblios");

						BulkTable marcFieldBt = marc.getFldBT();
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							try {
								
								marcFieldBt = compose_marc.marcUpdField_pre(marcFieldBt, conditionBt);

								if (marcFieldBt == null) {
									message = "预览失败!";
								} else {
									marc.setFldBT(marcFieldBt);
								}
							} catch (NullPointerException ne) {
								System.out.println(ne.toString());
								message = "预览失败!";
							} catch (Exception e) {
								System.out.println(e.toString());
								message = "预览失败!";
							}

						}

						xmlString = "<ALLDAT>\n"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						//如果是批量的MRAC字段修改
					} else if (cmdACT.equals("doMarcUpd")) {
						BulkTable marcFieldBt = new BulkTable();

						int totalNum = 0;
						int rightNum = 0;
						int errorNum = 0;
						// Timing state for progress lines printed every 100 records. list collects
						// the numbers of failed records so they can be printed after the run.
						long time1 = System.currentTimeMillis();  
						long time2 = 0L; 
						double second = 0;
						int totalSecond = 0;
						ArrayList<String> list = new ArrayList<String>();

						System.out.println("marc批处理啊开始时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()));
						
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							for (int i = 0; i < totalNUM + 1; i++) {
								con.close();
								con = cp.getConnection();
								totalNum += 1;
								// A progress line is printed when totalNum is 1, 101, 201 and so
								// on, before each block of 100. At 101, the time for the first 100
								// is scaled up to an estimate. For example, 20 s with totalNUM
								// 5000 gives 20 × 50 = 1000 s, printed as 16分40秒. Later lines
								// report elapsed time and how many records remain.
								if ((totalNum - 1) % 100 == 0) {
									time2 = System.currentTimeMillis();
									if (totalNum == 101) {
										second = (time2 - time1) / 1000.0;
										totalSecond = (int) (second * (totalNUM / 100.0));
										if(totalSecond > 3600){
											System.out.println("处理100条耗时：" + second + "秒," + "预计总耗时：" + totalSecond / 3600 +"小时" + (totalSecond % 3600) / 60 + "分");
										} else if (totalSecond > 60) {
											System.out.println("处理100条耗时：" + second + "秒," + "预计总耗时：" + totalSecond / 60 +"分" + (totalSecond % 60) + "秒");
										} else {
											System.out.println("处理100条耗时：" + second + "秒," + "预计总耗时：" + totalSecond + "秒");
										}
									} else {
										// (time2 - time1) / 1000 is long division, so elapsed time
										// here is in whole seconds, unlike the fractional value
										// computed at 101.
										second = (time2 - time1) / 1000;
										// Remaining is the list size minus the records already
										// done. With 5001 rows, at totalNum 201 that is 5001 - 200
										// = 4801.
										System.out.println("已经处理完：" + (totalNum - 1) + ",剩余：" + (totalNUM + 1 - (totalNum - 1)) + "累计耗时：" + second);
									}
								}
								bookrecno = cs.getSerVendorRecno(i, "bookrecno");
								
								try {
									marc = new marcUtil(con, bookrecno, "biblios");		
									marc.setUniBT(marcUtil.initUniBT(con, marc.getMType(), marc.getBType()));
									marc.setIdxBT(marcUtil.initIdxBT(con, marc.getMType(), marc.getBType()));
									marcFieldBt = marc.getFldBT();
								
									marcFieldBt = compose_marc.marcUpdField_pre(marcFieldBt, conditionBt);
									if (marcFieldBt == null) {
										list.add(bookrecno);
										errorNum += 1;
									} else {
										marc.setFldBT(marcFieldBt);

										marc.setMarcContent(marc.mergMarc(marcFieldBt));

										retString = marc.updBib(con);
										marcFieldBt = null;
										if (retString.equals("-1")) {
											list.add(bookrecno);
											errorNum += 1;
										}
										rightNum += 1;
									}
								} catch (NullPointerException ne) {
									list.add(bookrecno);
									System.out.println(ne.toString());
									message = "出现未知情况!";
									errorNum += 1;
								} catch (Exception e) {
									list.add(bookrecno);
									message = "出现未知情况!";
									System.out.println(e.toString());
									errorNum += 1;
								}
							}
						}
						time2 = System.currentTimeMillis();
						second = (time2 - time1) / 1000;
						System.out.println("marc批处理完成时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()));
						System.out.println("marc批处理完成。用时：" + second + "秒。处理书目总数：" + totalNum + ",正确处理数：" + rightNum + ",出错数：" + errorNum);
						// The failed record numbers follow a single heading line, which is printed
						// only when at least one record failed.
						for (int i = 0; i < list.size(); i++) {
							if (i == 0) {
								System.out.println("marc批处理失败书目记录号：");
							} 
							System.out.println(list.get(i));  
						}
						us.log(con, "11202", totalNum, log_marcName, rightNum + "", errorNum + "");
						xmlString = "<ALLDAT>\n"
								+ "\n<TOTALNUM>" + totalNum + "</TOTALNUM>"
								+ "\n<RIGHTNUM>" + rightNum + "</RIGHTNUM>"
								+ "\n<ERRORNUM>" + errorNum + "</ERRORNUM>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
					}
				}
			} else if (cmdACT.equals("viewMarcAfterChange") || cmdACT.equals("doMarcChange")) {
				// Batch or previewed change rules. Each takes a source field name, an index, field
				// and subfield positions, a target name posted as marcNameChangeAfter, and an
				// isAddField flag.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
					int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;

					String bookrecno = req.getParameter("bookrecno");
					String[] marcName = req.getParameterValues("marcNameChangeBefore");
					String[] marcIdxChange = req.getParameterValues("marcIdxChange");
					String[] marcFieldPosition = req.getParameterValues("marcFieldPosition");
					String[] marcSubFieldPosition = req.getParameterValues("marcSubFieldPosition");
					String[] marcNameChange = req.getParameterValues("marcNameChangeAfter");  //之后
					String[] isAddField = req.getParameterValues("isAddField");
					String log_marcName = "";
					BulkTable conditionBt = new BulkTable();

					if (marcName != null) {
						for (int i = 0; i < marcName.length; i++) {
							String marcName_tmp = marcName[i].trim();
							if (marcName_tmp.length() < 3) {
								continue;
							}

							String marcIdxChange_tmp = marcIdxChange[i];
							String tmpStr = marcFieldPosition[i].trim();

							// Blank positions take different defaults: a blank field position
							// becomes -1, while a blank subfield position becomes 1. For example,
							// both blank gives -1 and 1.
							if (tmpStr.equals("")) {
								tmpStr = "-1";
							}
							String marcFieldPosition_tmp = tmpStr;
							tmpStr = marcSubFieldPosition[i].trim();
							if (tmpStr.equals("")) {
								tmpStr = "1";
							}
							String marcSubFieldPosition_tmp = tmpStr;

							String marcNameChange_tmp = marcNameChange[i];

							String isAddField_tmp = "0";
							if (isAddField != null) {
								isAddField_tmp = isAddField[i].trim();
							}

							RowHash rowhash = new RowHash();
							rowhash.put("marcName", marcName_tmp);
							rowhash.put("marcIdxChange", marcIdxChange_tmp);
							rowhash.put("marcFieldPosition", marcFieldPosition_tmp);
							rowhash.put("marcSubFieldPosition", marcSubFieldPosition_tmp);
							rowhash.put("marcNameChange", marcNameChange_tmp);
							rowhash.put("isAddField", isAddField_tmp);

							conditionBt.putValueByRow(rowhash);

							log_marcName = log_marcName + marcName_tmp + ";";
						}
					}

					marcUtil marc = null;

					String message = "";

					//如果是MARC预览，显示单条记录
					if (cmdACT.equals("viewMarcAfterChange")) {
						marc = new marcUtil(con, bookrecno, "biblios");

						BulkTable marcFieldBt = marc.getFldBT();
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							try {
								marcFieldBt = compose_marc.marcChangeField_pre(marcFieldBt, conditionBt);
								if (marcFieldBt == null) {
									message = "预览失败!";
								} else {
									marc.setFldBT(marcFieldBt);
								}
							} catch (NullPointerException ne) {
								System.out.println(ne.toString());
								message = "预览失败!";
							} catch (Exception e) {
								System.out.println(e.toString());
								message = "预览失败!";
							}
						}

						xmlString = "<ALLDAT>\n"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						//如果是批量的MRAC字段修改
					} else if (cmdACT.equals("doMarcChange")) {
						BulkTable marcFieldBt = new BulkTable();

						int totalNum = 0;
						int rightNum = 0;
						int errorNum = 0;
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							for (int i = 0; i < totalNUM + 1; i++) {
								con.close();
								con = cp.getConnection();
								totalNum += 1;
							
								bookrecno = cs.getSerVendorRecno(i, "bookrecno");
								try {
									marc = new marcUtil(con, bookrecno, "biblios");
									marc.setUniBT(marcUtil.initUniBT(con, marc.getMType(), marc.getBType()));
									marc.setIdxBT(marcUtil.initIdxBT(con, marc.getMType(), marc.getBType()));
									marcFieldBt = marc.getFldBT();
									
									marcFieldBt = compose_marc.marcChangeField_pre(marcFieldBt, conditionBt);

									if (marcFieldBt == null) {
										errorNum += 1;
									} else {
										marc.setFldBT(marcFieldBt);

										marc.setMarcContent(marc.mergMarc(marcFieldBt));

										retString = marc.updBib(con);
										marcFieldBt = null;
										if (retString.equals("-1")) {
											errorNum += 1;
										}
										rightNum += 1;
									}
								} catch (NullPointerException ne) {
									System.out.println(ne.toString());
									message = "出现未知情况!";
									errorNum += 1;
								} catch (Exception e) {
									message = "出现未知情况!";
									System.out.println(e.toString());
									errorNum += 1;
								}
							}
						}

						us.log(con, "11205", totalNum, log_marcName, rightNum + "", errorNum + "");
						xmlString = "<ALLDAT>\n"
								+ "\n<TOTALNUM>" + totalNum + "</TOTALNUM>"
								+ "\n<RIGHTNUM>" + rightNum + "</RIGHTNUM>"
								+ "\n<ERRORNUM>" + errorNum + "</ERRORNUM>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
					}
				}
			} else if (cmdACT.equals("viewMarcAfterUnion") || cmdACT.equals("doMarcUnion")) {
				// Union rules combine an added field with up to two source fields, each given by
				// name, field position and subfield position. Each rule also carries three value
				// pieces and an isAddField flag.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					int showpagebib = (new Integer(req.getParameter("showpagebib"))).intValue() - 1;
					int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;
					String bookrecno = req.getParameter("bookrecno");

					String[] marcNameAdd = req.getParameterValues("marcNameAdd_union");
					String[] marcIdxAdd = req.getParameterValues("marcIdxAdd_union");
					String[] marcValueAdd1 = req.getParameterValues("marcValueAdd_union1");
					String[] marcNameChangeBefore1 = req.getParameterValues("marcNameChangeBefore1");
					String[] marcFieldPosition1 = req.getParameterValues("marcFieldPosition1");
					String[] marcSubFieldPosition1 = req.getParameterValues("marcSubFieldPosition1");

					String[] marcValueAdd2 = req.getParameterValues("marcValueAdd_union2");
					String[] marcNameChangeBefore2 = req.getParameterValues("marcNameChangeBefore2");
					String[] marcFieldPosition2 = req.getParameterValues("marcFieldPosition2");
					String[] marcSubFieldPosition2 = req.getParameterValues("marcSubFieldPosition2");

					String[] marcValueAdd3 = req.getParameterValues("marcValueAdd_union3");
					String[] isNewFieAdd = req.getParameterValues("isAddField_union");


					BulkTable conditionBt = new BulkTable();
					String log_marcName = "";

					if (marcNameAdd != null) {
						for (int i = 0; i < marcNameAdd.length; i++) {
							String marcName = marcNameAdd[i].trim();
							String marcIdx = marcIdxAdd[i];
							String isNewField = "0";
							if (isNewFieAdd != null) {
								isNewField = isNewFieAdd[i].trim();
							}

							if (marcName.length() < 3) {
								continue;
							}

							// A rule is dropped unless its first source name has at least 3
							// characters. The second source is optional and is blanked when it is
							// shorter than 3.
							String tmpStr = marcNameChangeBefore1[i].trim();
							if (tmpStr.equals("") || tmpStr.length() < 3) {
								continue;
							}
							String marcNameChangeBefore1_tmp = tmpStr;

							// Position defaults match the change rules: a blank field position
							// becomes -1 and a blank subfield position becomes 1, for both
							// sources.
							tmpStr = marcFieldPosition1[i].trim();
							if (tmpStr.equals("")) {
								tmpStr = "-1";
							}
							String marcFieldPosition1_tmp = tmpStr;

							tmpStr = marcSubFieldPosition1[i].trim();
							if (tmpStr.equals("")) {
								tmpStr = "1";
							}
							String marcSubFieldPosition1_tmp = tmpStr;

							tmpStr = marcNameChangeBefore2[i].trim();
							if (tmpStr.equals("") || tmpStr.length() < 3) {
								tmpStr = "";
							}
							String marcNameChangeBefore2_tmp = tmpStr;

							tmpStr = marcFieldPosition2[i].trim();
							if (tmpStr.equals("")) {
								tmpStr = "-1";
							}
							String marcFieldPosition2_tmp = tmpStr;

							tmpStr = marcSubFieldPosition2[i].trim();
							if (tmpStr.equals("")) {
								tmpStr = "1";
							}
							String marcSubFieldPosition2_tmp = tmpStr;

							// The three value pieces are passed untrimmed and read by position, so
							// all three arrays must be at least as long as marcNameAdd_union.
							String marcValue1 = marcValueAdd1[i];
							String marcValue2 = marcValueAdd2[i];
							String marcValue3 = marcValueAdd3[i];

							RowHash rowhash = new RowHash();
							rowhash.put("marcNameAdd", marcName);
							rowhash.put("marcIdxAdd", marcIdx);
							rowhash.put("marcValueAdd1", marcValue1);
							rowhash.put("marcNameChangeBefore1", marcNameChangeBefore1_tmp);
							rowhash.put("marcFieldPosition1", marcFieldPosition1_tmp);
							rowhash.put("marcSubFieldPosition1", marcSubFieldPosition1_tmp);
							rowhash.put("marcValueAdd2", marcValue2);
							rowhash.put("marcNameChangeBefore2", marcNameChangeBefore2_tmp);
							rowhash.put("marcFieldPosition2", marcFieldPosition2_tmp);
							rowhash.put("marcSubFieldPosition2", marcSubFieldPosition2_tmp);
							rowhash.put("marcValueAdd3", marcValue3);
							rowhash.put("isAddField", isNewField);

							conditionBt.putValueByRow(rowhash);

							log_marcName = log_marcName + marcName + ";";
						}
					}

					marcUtil marc = null;

					String message = "";

					//如果是MARC预览，显示单条记录
					if (cmdACT.equals("viewMarcAfterUnion")) {
						marc = new marcUtil(con, bookrecno, "biblios");

						BulkTable marcFieldBt = marc.getFldBT();
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							try {
								marcFieldBt = compose_marc.marcUnionField_pre(marcFieldBt, conditionBt);
								if (marcFieldBt == null) {
									message = "预览失败!";
								} else {
									marc.setFldBT(marcFieldBt);
								}
							} catch (NullPointerException ne) {
								System.out.println(ne.toString());
								message = "预览失败!";
							} catch (Exception e) {
								System.out.println(e.toString());
								message = "预览失败!";
							}
						}

						xmlString = "<ALLDAT>\n"
								+ "\n<CONTENT>" + marc.outPutField() + "</CONTENT>"
								+ "\n<BOOKTYPE>" + marc.getBType() + "</BOOKTYPE>"
								+ "\n<MARCFORMAT>" + marc.getMType() + "</MARCFORMAT>"
								+ "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
								+ "\n<TOTALNUM>" + (totalNUM + 1) + "</TOTALNUM>"
								+ "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
						//如果是批量的MRAC字段合并
					} else if (cmdACT.equals("doMarcUnion")) {
						BulkTable marcFieldBt = new BulkTable();

						int totalNum = 0;
						int rightNum = 0;
						int errorNum = 0;
						if (conditionBt.getRowCounts() <= 0) {
						} else {
							for (int i = 0; i < totalNUM + 1; i++) {
								con.close();
								con = cp.getConnection();
								totalNum += 1;
								bookrecno = cs.getSerVendorRecno(i, "bookrecno");
								try {
									marc = new marcUtil(con, bookrecno, "biblios");
									marcFieldBt = marc.getFldBT();

									marcFieldBt = compose_marc.marcUnionField_pre(marcFieldBt, conditionBt);

									if (marcFieldBt == null) {
										errorNum += 1;
									} else {
										// As in doMarcAdd, the format tables are loaded only after
										// marcUnionField_pre returns a table.
										marc.setUniBT(marcUtil.initUniBT(con, marc.getMType(), marc.getBType()));
										marc.setIdxBT(marcUtil.initIdxBT(con, marc.getMType(), marc.getBType()));
										marc.setFldBT(marcFieldBt);

										marc.setMarcContent(marc.mergMarc(marcFieldBt));

										retString = marc.updBib(con);
										marcFieldBt = null;
										if (retString.equals("-1")) {
											errorNum += 1;
										}
										rightNum += 1;
									}
								} catch (NullPointerException ne) {
									System.out.println(ne.toString());
									message = "出现未知情况!";
									errorNum += 1;
								} catch (Exception e) {
									message = "出现未知情况!";
									System.out.println(e.toString());
									errorNum += 1;

								}
							}
						}

						us.log(con, "11206", totalNum, log_marcName, rightNum + "", errorNum + "");
						xmlString = "<ALLDAT>\n"
								+ "\n<TOTALNUM>" + totalNum + "</TOTALNUM>"
								+ "\n<RIGHTNUM>" + rightNum + "</RIGHTNUM>"
								+ "\n<ERRORNUM>" + errorNum + "</ERRORNUM>"
								+ sessionXML
								+ "\n<MESSAGE>" + message + "</MESSAGE>"
								+ "\n</ALLDAT>";

						xmlUtils.showXSLPage(res, xmlString, xsl);
					}
				}
			} else if (cmdACT.equals("exportMarc")) {
				// Streams every record of the stored list as MARC text in GBK, one record per
				// line, as a download named exportMarc.txt. The count to export comes from the
				// posted totalNUM, not from the stored list itself.
				if (!us.hasPriv("DataClear_listSearchBook")) {
					xmlUtils.errorHTML(res, "您没有MARC批处理的权限！");
					con.close();
					return;
				} else {
					// reset discards the no-cache headers and any buffered output set earlier,
					// before the attachment headers are set.
					res.reset();
					res.setHeader("Content-disposition", "attachment;filename=exportMarc.txt");
					res.setContentType("application/vnd.ms-txt");
					ServletOutputStream servletOut = res.getOutputStream();

					marcUtil marc = null;

					String bookrecno = "";
					String marcContent = "";
					String isNoHead = req.getParameter("isNoHead");  //为1时把书目记录号作为000字段写入导出记录
					// Only 1 turns on writing the record number; a blank or missing value means 0.
					if (isNoHead == null || isNoHead.equals("")) {
						isNoHead = "0";
					}

					int totalNUM = (new Integer(req.getParameter("totalNUM"))).intValue() - 1;
					int sucessedNum = 0;
					int errorNum = 0;
					
					try {
						for (int i = 0; i < totalNUM + 1; i++) {
							if (i % 100 == 0) {
								System.out.println(i);
							}
							con.close();
							con = cp.getConnection();

							bookrecno = cs.getSerVendorRecno(i, "bookrecno");
							
							try {
								marc = new marcUtil(con, bookrecno, "biblios");

								// delField is called for 000 whenever the record already has such
								// a field, before any 000 is added below.
								Vector v = marc.getFieldVector("000");
								if (!v.isEmpty()) {
									marc.delField("000");
								}
								// The record number is added as a 000 field through the same
								// marcAddField_pre used by batch additions, with a two-space index
								// and isNewField 0.
								if (isNoHead.equals("1")) {
									BulkTable bulktable = new BulkTable();
									RowHash rowhash = new RowHash();
									rowhash.put("marcNameAdd", "000");
									rowhash.put("marcIdxAdd", "  ");
									rowhash.put("marcValueAdd", bookrecno);
									rowhash.put("isNewField", "0");
									bulktable.putValueByRow(rowhash);
									BulkTable marcFieldBt = compose_marc.marcAddField_pre(marc.getFldBT(), bulktable);
									marc.setFldBT(marcFieldBt);
								}
								// The record is merged as GBK bytes, turned into a String, and
								// encoded as GBK again when it is written below, with a newline
								// after it.
								marcContent = new String(marc.mergMarc(marc.getFldBT(), "GBK"));
								marcContent += "\n";
								sucessedNum++;
							} catch (SQLException sqle) {
								// A failing record is counted and skipped with continue, so
								// nothing is written for it.
								System.out.println("出错书目记录号：" + bookrecno + ">>" + sqle);
								errorNum++;
								continue;
							} catch (Exception e1) {
								System.out.println("出错书目记录号：" + bookrecno + ">>" + e1);
								errorNum++;
								continue;
							}
							servletOut.write(marcContent.getBytes("GBK"));
						}
					} catch (Exception e) {
						// Only errors outside a single record reach here, for example a failed
						// write. The message is written into the download itself, using the
						// platform default charset.
						System.out.println(e.toString());
						servletOut.write(("执行过程中(书目记录号=" + bookrecno + ")出错！\n" + e.toString()).getBytes());
					}
					System.out.println("书目输出完毕：共计" + totalNUM + "条，成功输出" + sucessedNum + "条,失败" + errorNum + "条");
					servletOut.close();
				}
			} else if(cmdACT.equals("outMarcTip")) {
				// Hands the posted limit to MarcOut, which writes its own response. On any error
				// the response is a JSON state of 500. The finally block closes the connection,
				// and the shared finally later checks it again.
				if (!us.hasPriv("DataClear_searchOutMarc")) {
					xmlUtils.errorHTML(res, "您没有馆藏书目输出的权限！");
					con.close();
					return;
				}
				String limit = "  rownum<100";
				limit = req.getParameter("limit");
				MarcOut marcout = new MarcOut();
				try {
					marcout.getMarcNumberOfOutbefore(con,res,limit);
				} catch(Exception e) {
					res.getWriter().print("{\"state\":\"500\"}");
					e.printStackTrace();
				}finally {
					if (con != null && !con.isClosed()) {
						try {
							con.close();
						} catch (SQLException e) {
						}
					}
				}
				
			} else if (cmdACT.equals("outMarc")) {
				// Collects the export options and passes them to MarcOut.doMarcOut, which writes
				// the response. An exception is only printed.
				if (!us.hasPriv("DataClear_searchOutMarc")) {
					xmlUtils.errorHTML(res, "您没有馆藏书目输出的权限！");
					con.close();
					return;
				} else {
					boolean checked = true;   //true:含馆藏；false:不含馆藏

					// outholding only needs to be present, with any value, to include holdings.
					if (req.getParameter("outholding") == null) {
						checked = false;
					}
					String limit = "  rownum<100";
					limit = req.getParameter("limit");
					String retFormat = req.getParameter("retFormat");
					String delFied = req.getParameter("delField"); //输出时删除的MARC字段
					String marcCode = ""; //marc模板
					marcCode = req.getParameter("marcCode");

					MarcOut marcout = new MarcOut();

					String dueType = req.getParameter("dueType");
					// dueType is forced to 0 unless it is exactly 1.
					if (dueType == null || !dueType.equals("1")) {
						dueType = "0";
					}
					String isOutCallno = req.getParameter("isOutCallno");
					String isOutbookrecno = req.getParameter("isOutbookrecno");
					String character = req.getParameter("character");
					try {
						marcout.doMarcOut(con, res, limit, marcCode, checked, retFormat, delFied, isOutCallno, isOutbookrecno, character, dueType);
					} catch (Exception e) {
						System.out.println(e.toString());
					} finally {
						if (con != null && !con.isClosed()) {
							try {
								con.close();
							} catch (SQLException e) {
							}
						}
					}
				}
			} else if (cmdACT.equals("marcUPLOAD_bib")) {
				// Both upload pages show the same p_marc list with the session defaults; they
				// differ only in the privilege checked. The page is built by doSEL with the xsl
				// name, extended by xmlMerg, and sent through showXMLPage.
				if (!us.hasPriv("DataClear_marcUPLOAD_bib")) {
					xmlUtils.errorHTML(res, "您没有书目库数据接收的权限！");
					con.close();
					return;
				} else {
					sql = "select MARCNAME,BOOKTYPE,DESCRIPE from p_marc ";
					xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);

					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

					xmlString = xmlUtils.xmlMerg(xmlString, "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT><BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>");
					xmlUtils.showXMLPage(res, xmlString);
				}
			} else if (cmdACT.equals("marcUPLOAD_hold")) {
				if (!us.hasPriv("DataClear_marcUPLOAD_hold")) {
					xmlUtils.errorHTML(res, "您没有馆藏书目数据接收的权限！");
					con.close();
					return;
				} else {
					sql = "select MARCNAME,BOOKTYPE,DESCRIPE from p_marc ";
					xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);

					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

					xmlString = xmlUtils.xmlMerg(xmlString, "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT><BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>");
					xmlUtils.showXMLPage(res, xmlString);
				}
			} else if (cmdACT.equals("updAllMarc")) {
				// Reloads every record matched by sqlBIB, loads its format tables and re-saves it
				// through updBib, in batches of 1000.
				if (!us.hasPriv("DataClear_updAllMarc")) {
					xmlUtils.errorHTML(res, "您没有MARC重建索引的权限！");
					con.close();
					return;
				} else {
					String bookrecno = "";

					BulkTable bookrecnoBt = new BulkTable();
					marcUtil marc = null;

					int totalNum = 0;
					int rightNum = 0;
					int errorNum = 0;
					String message = "";

					sql = req.getParameter("sqlBIB");

					// The count query reuses sqlBIB from its first lowercase from onward, so
					// select bookrecno from biblios where x becomes select count(*) from biblios
					// where x. Without a lowercase from, indexOf gives -1, substring throws, and
					// the request ends.
					String total = DbUtil.sqlSELECT(con, "select count(*) " + sql.substring(sql.indexOf("from")));
					int totalRec = Integer.parseInt(total);

					// i takes the values 1, 1001, 2001 and so on, and is passed to btQuery with a
					// batch size of 1000. A totalRec of 2500 gives three batches, starting at 1,
					// 1001 and 2001. Each batch gets a freshly borrowed connection.
					try {
						// 每次取1000条记录重建
						for (int i = 1; i < totalRec + 1; i += 1000) {
							con.close();
							con = cp.getConnection();

							bookrecnoBt = DbUtil.btQuery(con, i, 1000, sql);

							System.out.println("i_ _ _:" + i + "totalNum:" + totalNum + "totalRec:" + totalRec);
							
							for (int j = 0; j < bookrecnoBt.getRowCounts(); j++) {
								bookrecno = bookrecnoBt.getValue(j, "bookrecno") + "";
								totalNum += 1;
								try {
									marc = new marcUtil(con, bookrecno, "biblios");
									marc.setUniBT(marcUtil.initUniBT(con, marc.getMType(), marc.getBType()));
									marc.setIdxBT(marcUtil.initIdxBT(con, marc.getMType(), marc.getBType()));
									// bookrecno is reused to hold the updBib result: -1 counts as
									// an error and any other value as a success.
									bookrecno = marc.updBib(con);

									marc = null;
									if (bookrecno.equals("-1")) {
										errorNum += 1;
									} else {
										rightNum += 1;
									}
								} catch (SQLException sqle) {
									// Only SQLException is caught per record. Any other exception
									// leaves both loops, adds one more error, and the page reports
									// what was done before it.
									System.out.println(sqle.toString());
									errorNum += 1;
								}
							}
							bookrecnoBt = null;
						}
					} catch (Exception e) {
						System.out.println(e.toString());
						message = "执行过程中出错!";
						errorNum += 1;
					}
					// Switching the log table sends this run's entry to log_sys instead of
					// log_acq.
					us.setLogtab("log_sys");
					us.log(con, "11207", totalNum, "", rightNum + "", errorNum + "");
					xmlString = "<ALLDAT>\n"
							+ "\n<TOTALNUM>" + totalNum + "</TOTALNUM>"
							+ "\n<RIGHTNUM>" + rightNum + "</RIGHTNUM>"
							+ "\n<ERRORNUM>" + errorNum + "</ERRORNUM>"
							+ sessionXML
							+ "\n<MESSAGE>" + message + "</MESSAGE>"
							+ "\n</ALLDAT>";

					xmlUtils.showXSLPage(res, xmlString, xsl);
				}
            }
            else if (cmdACT.equals("initOutMarcBatch")) {
                  // Same p_marc, p_libcode, p_local and p_bctype lookup batch as searchOutMarc,
                  // shown under the DataClear_OutMarcBatch privilege.
                  if (!us.hasPriv("DataClear_OutMarcBatch")) {
                        xmlUtils.errorHTML(res, "您没有书目批套录的权限！");
                        con.close();
                        return;
                  } else {
                        String UserLib = us.getLibcode();

                        String initSQL = "";
                        if (UserLib.equals("999")) {
                              initSQL = "select libcode,simplename from p_libcode ]] select libcode,localcode,name from p_local ]] select cirtype,name from p_bctype";
                        } else {
                              initSQL = "select libcode,simplename from p_libcode ]] select libcode,localcode,name from p_local where libcode='" + UserLib + "' ]] "
                                          + "select cirtype,name from p_bctype where libcode='999' or libcode='" + UserLib + "'";
                        }

                        sql = "select MARCNAME,BOOKTYPE,DESCRIPE from p_marc]]" + initSQL;

                        xmlString = xmlUtils.chopHeader(DbUtil.xmlBatch(con, sql));

                        xmlString = "<ALLDAT>\n" + xmlString + sessionXML + "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT>" + "<BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>" + "\n</ALLDAT>";
                        xmlUtils.showXSLPage(res, xmlString, xsl);
                  }
            }
            else if (cmdACT.equals("initOutReaderLoanMarc")) {
                  // The form needs only the session data.
                  if (!us.hasPriv("OutReaderLoanMarc")) {
                        xmlUtils.errorHTML(res, "您没有输出读者外借图书带馆藏的marc的权限！");
                        con.close();
                        return;
                  } else {

                        xmlString = "<ALLDAT>\n" + sessionXML + "\n</ALLDAT>";
                        xmlUtils.showXSLPage(res, xmlString, xsl);
                  }
            } else if (cmdACT.equals("outReaderLoanMarc")) {
                  // Exports MARC for the items that loan_work lists against one reader id, using
                  // the same MarcOut options as outMarc.
                  if (!us.hasPriv("OutReaderLoanMarc")) {
                        xmlUtils.errorHTML(res, "您没有输出读者外借图书带馆藏的marc的权限！");
                        con.close();
                        return;
                  } else {
                        boolean checked = true;   //true:含馆藏；false:不含馆藏

                        if (req.getParameter("outholding") == null) {
                              checked = false;
                        }
                        // Single quotes in rdid are doubled before it is placed in SQL text. A
                        // missing rdid throws at trim and ends the request as a ServletException.
                        String rdid = req.getParameter("rdid").trim().replace("'", "''");
                        String retFormat = req.getParameter("retFormat");
                        String delFied = req.getParameter("delField"); //输出时删除的MARC字段
                        String marcCode = ""; //marc模板
                        marcCode = req.getParameter("marcCode");

                        String dueType = req.getParameter("dueType");
                        if (dueType == null || !dueType.equals("1")) {
                              dueType = "0";
                        }

                        MarcOut marcout = new MarcOut();
                        String isOutCallno = req.getParameter("isOutCallno");
                        String isOutbookrecno = req.getParameter("isOutbookrecno");
                        String character = req.getParameter("character");
                        try {
                              //判断是否有外借记录
                              String countsql = "select count(*) from loan_work where rdid='" + rdid + "'";
                              String count = DbUtil.sqlSELECT(con, countsql);
                              // A count of 0 and a -1 result both stop with a message, so MarcOut
                              // is called only when at least one loan row exists.
                              if (count.equals("-1") || count.equals("0")) {
                                    xmlUtils.errorHTML(res, "该读者证号没有外借记录！");
                                    con.close();
                                    return;
                              }
                              // Here the limit handed to MarcOut is a whole where clause that
                              // restricts hld.barcode to the reader's loaned barcodes. In outMarc
                              // the limit comes from the form instead.
                              String limit = "where hld.barcode in (select barcode from loan_work where rdid='" + rdid + "')";
                              marcout.doMarcOut(con, res, limit, marcCode, checked, retFormat, delFied, isOutCallno, isOutbookrecno, character, dueType);
                        } catch (Exception e) {
                              System.out.println(e.toString());
                        }
                  }

            }
            else if (cmdACT.equals("searchOutMarcHB")) {
                  // Same lookup batch as searchOutMarc, but without the MARC format and book type
                  // defaults.
                  if (!us.hasPriv("DataClear_searchOutMarc")) {
                        xmlUtils.errorHTML(res, "您没有馆藏书目输出的权限！");
                        con.close();
                        return;
                  } else {
                        String UserLib = us.getLibcode();
                        String initSQL = "";
                        if (UserLib.equals("999")) {
                              initSQL = "select libcode,simplename from p_libcode ]] select libcode,localcode,name from p_local ]] select cirtype,name from p_bctype";
                        } else {
                              initSQL = "select libcode,simplename from p_libcode ]] select libcode,localcode,name from p_local where libcode='" + UserLib + "' ]] "
                                          + "select cirtype,name from p_bctype where libcode='999' or libcode='" + UserLib + "'";
                        }
                        sql = "select MARCNAME,BOOKTYPE,DESCRIPE from p_marc]]" + initSQL;
                        xmlString = xmlUtils.chopHeader(DbUtil.xmlBatch(con, sql));
                        xmlString = "<ALLDAT>\n" + xmlString + sessionXML + "\n</ALLDAT>";
                        xmlUtils.showXSLPage(res, xmlString, xsl);
                  }
            }
            else if (cmdACT.equals("outMarcExcelHBTip")) {
            	// Returns JSON with the row count for a planned spreadsheet export. sqlBIB must
            	// yield exactly one row with a total column; any other shape, or a value that does
            	// not parse, reports count 0. An SQLException reports state 500 instead.
            	if (!us.hasPriv("DataClear_searchOutMarc")) {
                    xmlUtils.errorHTML(res, "您没有馆藏书目输出的权限！");
                    con.close();
                    return;
                } else {		            
		        	String sqlBIB = req.getParameter("sqlBIB");
		        	PrintWriter servletOut = res.getWriter();
		        	try{
		              	BulkTable bulktable = DbUtil.btQuery(con, 0, 0, sqlBIB);
		              	int count = 0;
		              	if(bulktable.getRowCounts() == 1){
		              		try {
		              			count=Integer.parseInt(bulktable.getValue(0, "total").toString());
		              		} catch (Exception e){
		              		}
		              	}
		              	servletOut.print("{\"state\":\"200\",\"count\":\"" + count +"\"}");
		        	} catch(SQLException e) {
		        		servletOut.print("{\"state\":\"500\"}");
		                e.printStackTrace();
		        	} finally {
		        		servletOut.close();
		        		// The writer is closed before the connection, on both the success and the
		        		// failure path.
		        		if (con != null && !con.isClosed()) {
		            		try {
		            			con.close();
		            		} catch (SQLException e) {
		                		}
		              	}
		        	}
	            }
            }else if (cmdACT.equals("outMarcExcelHB")) {
                  // Streams tab-separated GBK text named report.xls with a spreadsheet content
                  // type. The output is a title line, a header row naming the user's libcode in
                  // the call-number column, then one line for each row of sqlBIB.
                  if (!us.hasPriv("DataClear_searchOutMarc")) {
                        xmlUtils.errorHTML(res, "您没有馆藏书目输出的权限！");
                        con.close();
                        return;
                  } else {
                        req.setCharacterEncoding("UTF-8");
                        res.setHeader("Cache-Control", "no-cache");
                        res.setHeader("Pragma", "no-cache");
                        res.setDateHeader("Expires", 0);
                        // reset discards every header set so far, including the ones just above,
                        // before the attachment headers go on.
                        res.reset();
                        res.setHeader("Content-disposition", "attachment;filename=report.xls");
                        res.setContentType("application/vnd.ms-excel");
                        ServletOutputStream servletout = res.getOutputStream();
                        String exstrbuf = "";
                        String titstr = "";
                        titstr = "\t\t\t\t\t\t绘本馆藏书目";
                        exstrbuf = "\nISBN\t题名\t分类号\t作者\t出版社\t出版地\t出版日期\t页数\t价格\t尺寸\t语种\t主题\t获奖情况与评价(334$a)\t建议阅读年龄(333$a)\t主题系列(615$a)\t绘本主题标注(610$a)\t索书号（" + us.getLibcode() + "）\t书目记录号\n";
                        String sqlBIB = req.getParameter("sqlBIB");

                        ResultSet rs = null;
                        Statement stmt = null;

                        String bookrecno = "";
                        String getCallnoSql = "";
                        String callno = "";
                        servletout.write(titstr.getBytes("GBK"));
                        servletout.write(exstrbuf.getBytes("GBK"));
                        StringBuffer exxsl = new StringBuffer();
                        String sep = "\t";
                        int outPutNum = 100;
                        int totalNumber = 0;
                        try {
                              stmt = con.createStatement();
                              // sqlBIB must return the columns bookrecno, classno, isbn, title,
                              // author, publisher, address, pubdate, page, price, booksize,
                              // language and subject. The 334$a, 333$a, 615$a and 610$a cells come
                              // from each record's MARC instead.
                              rs = stmt.executeQuery(sqlBIB);
                              marcUtil marc = null;
                              while (rs.next()) {
                                    bookrecno = rs.getString("bookrecno");
                                    // The call-number query picks one holding of this record in
                                    // the user's library that has a non-blank callno and the
                                    // latest INDATE; rownum<2 keeps at most one row.
                                    // Catalog.getCallno receives this query together with the
                                    // row's classno.
                                    getCallnoSql = "select callno from holding where bookrecno='" + bookrecno
                                            + "' and orglib='" + us.getLibcode() + "' " + "and trim(callno) is not null "
                                            + "and INDATE=(select max(indate) from holding where "
                                            + "bookrecno='" + bookrecno + "' and orglib='" + us.getLibcode() + "' " +
                                            "and trim(callno) is not null)  and rownum<2";
                                    callno = Catalog.getCallno(con, bookrecno, getCallnoSql,rs.getString("classno") ,us.getLibcode());
                                    marc = new marcUtil(con, bookrecno, "biblios");
                                    totalNumber++;
                                    // notNull turns null columns into empty strings, so every line
                                    // keeps the same number of tab-separated cells.
                                    exxsl.append(notNull(rs.getString("isbn"))).append(sep).append(notNull(rs.getString("title"))).append(sep).
                                            append(notNull(rs.getString("classno"))).append(sep).append(notNull(rs.getString("author"))).append(sep).
                                            append(notNull(rs.getString("publisher"))).append(sep).append(notNull(rs.getString("address"))).append(sep).
                                            append(notNull(rs.getString("pubdate"))).append(sep).append(notNull(rs.getString("page"))).append(sep).
                                            append(notNull(rs.getString("price"))).append(sep).append(notNull(rs.getString("booksize"))).append(sep).
                                            append(notNull(rs.getString("language"))).append(sep).append(notNull(rs.getString("subject"))).append(sep).
                                            append(marc.getMarcSubDat("334$a")).append(sep).append(marc.getMarcSubDat("333$a")).append(sep).
                                            append(marc.getMarcSubDat("615$a")).append(sep).append(marc.getMarcSubDat("610$a")).append(sep).append(callno).append(sep).append(bookrecno).append("\n");
                                    // Lines are buffered and written in blocks whenever the
                                    // counter check lands on a multiple of outPutNum, and the
                                    // buffer is then cleared. What remains is written after the
                                    // loop.
                                    if (totalNumber++ % outPutNum == 0) {
                                          servletout.write(exxsl.toString().getBytes("GBK"));
                                          servletout.flush();
                                          exxsl.delete(0, exxsl.length());
                                    }
                              }
                              servletout.write(exxsl.toString().getBytes("GBK"));
                              servletout.flush();
                              exxsl = null;
                        } catch (Exception e) {
                              // An error ends the rows early, but the stream is still closed
                              // below, so the download holds whatever was written before the
                              // failure.
                              System.out.println("绘本馆藏书目导出Excel失败：" + e.toString());
                        } finally {
                              try {
                                    // Each close has its own try, so a null rs or stmt left by an
                                    // early failure is ignored.
                                    rs.close();
                              } catch (Exception e) {
                              }
                              try {
                                    stmt.close();
                              } catch (Exception e) {
                              }
                        }
                        servletout.close();
                  }
            }
            // Normal end for every branch that does not return early.
            con.close();
		} catch (Exception e) {
			// Only the exception's text is passed on, not the exception itself.
			throw new ServletException(e.toString());
		}finally{
            try {
                // Runs for early returns too. A connection that is already closed is left alone,
                // and a failing close just drops the reference.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e){
                con = null;
            }
        }
	}

	/**
	 * GET and POST are handled the same way.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req, res);
	}

	public String getServletInfo() {
		return "Short description";
	}
	
	/**
	 * Writes the MARC of every bookrecno in the first column of sqlBIB to a GBK file, one record
	 * per line, and returns true when the loop finishes. Records that fail to load are counted and
	 * skipped. A query or file error writes a stop message into the file and returns false. Only
	 * main calls it.
	 */
	private boolean exportMARC(Connection con, String fileName, String sqlBIB) {
		String bookrecno = "";
		String marcContent = "";
		PrintWriter out = null;
		ResultSet rs = null;
		Statement s = null;
		
		try {
			int totalNum = 0;
			int errorNum = 0;
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			out = new PrintWriter(new OutputStreamWriter(fos, "GBK"));
			s = con.createStatement();
			rs = s.executeQuery(sqlBIB);
			marcUtil marc = null;
			
			while (rs.next()) {
				if (totalNum % 100 == 0) {
					System.out.println(totalNum);
				}
				if (totalNum == errorNum && errorNum == 100) {
					System.out.println("前一百条全部错误格式，不能导出");
					return false;
				}
				// Only the first column is read, so the query may select other columns after it.
				bookrecno = rs.getString(1);
				try {
					marc = new marcUtil(con, bookrecno, "biblios");
					marcContent = new String(marc.mergMarc(marc.getFldBT(), "GBK"));
				} catch (SQLException sqle) {
					errorNum++;
					System.out.println("出错书目记录号：" + bookrecno + ">>" + sqle.toString());
					continue;
				} catch (Exception e1) {
					errorNum++;
					System.out.println("出错书目记录号：" + bookrecno + ">>" + e1.toString());
					continue;
				}
				
				// totalNum counts only written records; errorNum counts the skipped ones.
				totalNum++;
				out.println(marcContent);
			}
		} catch (SQLException sqle) {
			// The stop message names the last record number reached before the error.
			out.println("执行到书目记录号" + bookrecno + "停止。\n" + sqle);
			out.close();
			return false;
		} catch (FileNotFoundException fe) {
			out.println("执行到书目记录号" + bookrecno + "停止。\n" + fe);
			out.close();
			return false;
		} catch (Exception e) {
			out.println("执行到书目记录号" + bookrecno + "停止。\n" + e);
			out.close();
			return false;
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				s.close();
			} catch (Exception e) {
			}
		}
		
		out.close();
		return true;
	}
	
	 /**
     * 把null字符串转换成""字符串
     */
    public static String notNull(String str) {
           return (str == null) ? "" : str;        
    }

	
	
	/**
	 * Runs exportMARC outside the servlet container with a fixed output path and query, borrowing
	 * a connection directly from DbConnectionCache, then prints whether the export finished.
	 */
	public static void main(String[] args) {
		DataClear dc = new DataClear();
		
		String fileName = "D:\\marc.txt";
		String sqlBIB = "select bookrecno from biblios where rownum<500\u3000order by bookrecno desc";
		boolean isFinish = false;
		try {
			isFinish = dc.exportMARC(DbConnectionCache.getInstance().getConnection(), fileName, sqlBIB);
		} catch (SQLException sqle) {
			System.out.println("异常" + sqle);
		} catch (Exception e) {
			System.out.println("异常" + e);
		}
		
		System.out.println("执行完成：" +isFinish);
	}
}
