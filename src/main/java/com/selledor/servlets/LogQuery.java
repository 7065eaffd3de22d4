/*
 * Handles operator requests to page through, export to Excel and summarize operation log tables,
 * and to look up reader and title details. GET and POST both go to processRequest. It requires a
 * UserSession under the "op" session attribute, borrows a connection from the DbConnectionCache
 * fetched in init, and branches on the cmdACT parameter. Most branches check per-table privileges,
 * build SQL from request parameters and the operator's library code, and run it through DbUtil
 * helpers that return XML. They then merge echoed form values and the session XML and write the
 * page through xmlUtils. Each early return closes the connection, and a finally block closes it
 * again only if it is still open.
 */
package com.selledor.servlets;

import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class LogQuery extends HttpServlet {
	// 数据库连接
	DbConnectionCache cp;

	/**
	 * Fetches the shared connection cache once per servlet instance. Any failure is rethrown as a
	 * ServletException carrying only the exception text, which keeps the servlet from entering
	 * service.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
		    cp = DbConnectionCache.getInstance(); // 设置数据库访问类
		} catch (Exception e) {
		    throw new ServletException(e.toString());
		}
	}

	/**
	 * Does nothing, because each request closes the connection it borrowed before returning.
	 */
	public void destroy() {
	}
	/**
	 * Single entry point for every command. It runs login check, connection, cmdACT dispatch,
	 * privilege check, SQL, XML assembly and output in that order, and closes the connection on
	 * every path.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// Must run before the first getParameter call, because the request encoding is ignored
		// once parameters have been parsed.
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		// An Expires date of 0 is the epoch, so together with the two no-cache headers the browser
		// treats the page as already stale.
		res.setDateHeader("Expires", 0);

		String retString = "";
		String xmlString = "";
		//验证操作员权限
		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		// With no operator in the session the request is redirected before any connection is
		// borrowed, so nothing needs closing here.
		if(us == null){
			res.sendRedirect("noLogin.html");
			return;
		}

		String sessionXML = us.getSessionXML();
		// The library code "999" lifts the libcode restriction in the queries below. Any other
		// code adds libcode='<code>' to the log query and the operator list.
		String UserLib = us.getLibcode();

		Connection con = null;

		try {
			con = cp.getConnection();
			// A missing cmdACT makes the equals calls below throw NullPointerException, which the
			// outer catch turns into a ServletException. An unknown value matches no branch and
			// reaches the close near the end without writing a response.
			String cmdACT = req.getParameter("cmdACT");
			String sql = req.getParameter("sql");
			req.getParameter("mod");
			String xsl = req.getParameter("xsl");

			// Paged log search: it shows 20 rows per page and runs the query only when a filter is
			// supplied.
			if (cmdACT.equals("logquery")) {

				String table = req.getParameter("TABLE");
				// The table name is later spliced into both the log table name and its companion
				// "<table>type" table name.
				table = CommonUtil.sqlValidate(table);
				// An operator with the general query privilege passes for any table. Without it,
				// each of the five known tables needs its own privilege, and any other table name
				// is refused. For example, an operator holding only LogQuery_logquery_loan may
				// query log_cir but gets the error page for log_acq.
				if (!us.hasPriv("LogQuery_logquery")) {
					if (table.equals("log_acq")
							&& !us.hasPriv("LogQuery_logquery_order")) {
						xmlUtils.errorHTML(res, "您没有采编日志查询的权限！！");
						con.close();
						return;
					} else if (table.equals("log_hold")
							&& !us.hasPriv("LogQuery_logquery_asset")) {
						xmlUtils.errorHTML(res, "您没有馆藏日志查询的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_sys"))
							&& !us.hasPriv("LogQuery_logquery_system")) {
						xmlUtils.errorHTML(res, "您没有系统日志查询的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_ser"))
							&& !us.hasPriv("LogQuery_logquery_series")) {
						xmlUtils.errorHTML(res, "您没有期刊日志查询的权限！！");
						con.close();
						return;
					} else if (table.equals("log_cir")
							&& !us.hasPriv("LogQuery_logquery_loan")) {
						xmlUtils.errorHTML(res,"您没有流通日志查询的权限！！");
						con.close();
						return;
					} else if (!table.equals("log_acq") && !table.equals("log_hold")
							&& !table.equals("log_sys") && !table.equals("log_ser")
							&& !table.equals("log_cir")) {
						xmlUtils.errorHTML(res, "您没有日志查询的权限！！");
						con.close();
						return;
					}
				}

				String filter = req.getParameter("filter");
				// The page number arrives 1-based and is used 0-based, so showpage=3 becomes 2. A
				// missing or non-numeric value throws NumberFormatException, which ends up as a
				// ServletException.
				int showpage = new Integer(req.getParameter("showpage"))
						.intValue() - 1;

				String sqlBATCH = "";
				String xmllist = "";
				// With no filter no log query runs and xmllist stays empty, so the page shows only
				// the operator, log-type and library lists used to build a search.
				if (!((filter == null) || (filter.equals("")))) {
					if (UserLib.equals("999")) {
						// Only log_cir and log_hold select data5. regtime is formatted as text,
						// and rows come newest first, so page 0 holds the most recent 20 entries.
						sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,"
								+ (table.equals("log_cir") || table
										.equals("log_hold") ? "data5," : "")
								+ "to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes"
								+ " from " + table + " where " + filter
								+ " order by regtime desc";
					} else {
						sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,"
								+ (table.equals("log_cir") || table
										.equals("log_hold") ? "data5," : "")
								+ "to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes"
								+ " from "
								+ table
								+ " where libcode='"
								+ UserLib
								+ "' and " + filter + " order by regtime desc";
					}

					// The code below treats the text results "-1", "-2" and "0" as status codes,
					// and anything else as a ROWSET to unwrap.
					xmllist = DbUtil.xmlAdmin(con, sqlBATCH, xsl, 20, showpage);
				}

				String listsql = "";
				if (UserLib.equals("999")) {
					// The queries are joined with the " ]] " separator so xmlBatch runs them as
					// one batch. The type table name is the log table plus "type", so log_cir
					// reads log_cirtype. Only "999" operators also get the library list.
					listsql = "select loginid,name,roleno,libcode from p_operator"
							+ " ]] select logtype,typename from "
							+ table
							+ "type"
							+ " ]] select libcode,simplename from p_libcode";
				} else {
					listsql = "select loginid,name,roleno,libcode from p_operator where libcode='"
							+ UserLib
							+ "'"
							+ " ]] select logtype,typename from "
							+ table
							+ "type";
				}
				xmlString = DbUtil.xmlBatch(con, listsql, xsl);
				// A database error or an empty result becomes a MESSAGE element, and XMLLIST then
				// carries the status text. Otherwise getROW strips the ROWSET wrapper so the rows
				// nest directly inside XMLLIST.
				if (!((filter == null) || (filter.equals("")))) {
					if (xmllist.equals("-1") || xmllist.equals("-2")) {
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<MESSAGE>数据库出错!</MESSAGE>");
					} else if (xmllist.equals("0")) {
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
					} else {
						xmllist = getROW(xmllist);
					}
				}
				// The filter is echoed so the page can resubmit it when moving between pages.
				// CURPAGE converts back to 1-based numbering.
				filter = xmlUtils.formatXML(filter);
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter + "</FILTER>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<XMLLIST>" + xmllist + "</XMLLIST>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<TABLE>" + table+ "</TABLE>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				// Echoes the submitted search fields so the form is refilled alongside the
				// results.
				if (!((filter == null) || (filter.equals("")))) {
					String logtype[] = req.getParameterValues("LOGTYPE");
					String userid[] = req.getParameterValues("USERID");
					String stardate = req.getParameter("STARDATE");
					String enddate = req.getParameter("ENDDATE");
					String libcode = req.getParameter("LIBCODE");
					String sel_type = req.getParameter("sel_type");
					String sel_content = req.getParameter("sel_content");
					if (!((libcode == null) || (libcode.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<LIBCODE>"+ xmlUtils.formatXML(libcode) + "</LIBCODE>");

                    if (!((sel_type == null) || (sel_type.equals(""))))
                        xmlString = xmlUtils.xmlMerg(xmlString, "\n<SEL_TYPE>"+ xmlUtils.formatXML(sel_type) + "</SEL_TYPE>");

                    if (!((sel_content == null) || (sel_content.equals("")))) {
                        // & is replaced before <, so the &lt; entity is not itself escaped again.
                        // "a<b&c" first becomes "a<b&amp;c", then "a&lt;b&amp;c".
                        sel_content = sel_content.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
                        xmlString = xmlUtils.xmlMerg(xmlString, "\n<SEL_CONTENT>"+ sel_content + "</SEL_CONTENT>");
                    }

					// LOGTYPE and USERID can carry several values, so each value is wrapped in its
					// own ROW inside one parent element.
					if (!((logtype == null) || (logtype.length<1))) {
						String _logtypeXML = "";
						for (int i = 0; i < logtype.length; i++) {
							_logtypeXML = _logtypeXML + "<ROW>" + "<LOGTYPE>"+ xmlUtils.formatXML(logtype[i]) + "</LOGTYPE>" + "</ROW>";
						}
						_logtypeXML = "\n<LOGTYPE>" + _logtypeXML + "</LOGTYPE>";
						xmlString = xmlUtils.xmlMerg(xmlString, _logtypeXML);
					}
					if (!((userid == null) || (userid.length<1))) {
						String _useridXML = "";
						for (int i = 0; i < userid.length; i++) {
							_useridXML = _useridXML + "<ROW>" + "<USERID>"+ xmlUtils.formatXML(userid[i]) + "</USERID>" + "</ROW>";
						}
						_useridXML = "\n<USERID>" + _useridXML + "</USERID>";
						xmlString = xmlUtils.xmlMerg(xmlString, _useridXML);
					}
					if (!((stardate == null) || (stardate.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<STARDATE>"+ xmlUtils.formatXML(stardate) + "</STARDATE>");
					if (!((enddate == null) || (enddate.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<ENDDATE>"+ xmlUtils.formatXML(enddate) + "</ENDDATE>");
				}
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
				return;
			} else if (cmdACT.equals("logqueryToExcel")) {
				String table = req.getParameter("TABLE");
				table = CommonUtil.sqlValidate(table);
				if (!us.hasPriv("LogQuery_logquery")) {
					if (table.equals("log_acq")
							&& !us.hasPriv("LogQuery_logquery_order")) {
						xmlUtils.errorHTML(res, "您没有采编日志查询的权限！！");
						con.close();
						return;
					} else if (table.equals("log_hold")
							&& !us.hasPriv("LogQuery_logquery_asset")) {
						xmlUtils.errorHTML(res, "您没有馆藏日志查询的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_sys"))
							&& !us.hasPriv("LogQuery_logquery_system")) {
						xmlUtils.errorHTML(res, "您没有系统日志查询的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_ser"))
							&& !us.hasPriv("LogQuery_logquery_series")) {
						xmlUtils.errorHTML(res, "您没有期刊日志查询的权限！！");
						con.close();
						return;
					} else if (table.equals("log_cir")
							&& !us.hasPriv("LogQuery_logquery_loan")) {
						xmlUtils.errorHTML(res,"您没有流通日志查询的权限！！");
						con.close();
						return;
					} else if (!table.equals("log_acq") && !table.equals("log_hold")
							&& !table.equals("log_sys") && !table.equals("log_ser")
							&& !table.equals("log_cir")) {
						xmlUtils.errorHTML(res, "您没有日志查询的权限！！");
						con.close();
						return;
					}
				}

				String filter = req.getParameter("filter");
				String sqlBATCH = "";

				if (!((filter == null) || (filter.equals("")))) {
					if (UserLib.equals("999")) {
						// The (+) marks an Oracle outer join, so a log row whose logtype has no
						// entry in the type table still appears, with a null typename. Only
						// log_cir adds data5 here.
						sqlBATCH = "select l.logtype,t.typename,libcode,userid,ipaddr,data1,data2,data3,data4,"
								+ (table.equals("log_cir") ? "data5," : "")
								+ "to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes"
								+ " from "
								+ table
								+ " l, "
								+ table
								+ "type t where " + filter
								+ " and l.logtype = t.logtype(+) order by regtime desc";
					} else {
						sqlBATCH = "select l.logtype,t.typename,libcode,userid,ipaddr,data1,data2,data3,data4,"
								+ (table.equals("log_cir") ? "data5," : "")
								+ "to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes"
								+ " from "
								+ table
								+ " l, "
								+ table
								+ "type t where libcode='"
								+ UserLib
								+ "' and " + filter
								+ " and l.logtype = t.logtype(+) order by regtime desc";
					}
				}
				// Used both as the sheet name and as the title row text. Any table other than the
				// four checked here keeps the default title.
				String title = "流通日志";
				if (table.equals("log_acq"))
					title = "采编日志";
				else if (table.equals("log_hold"))
					title = "馆藏日志";
				else if (table.equals("log_sys"))
					title = "系统日志";
				else if (table.equals("log_ser"))
					title = "期刊日志";

				Statement stmt = null;
				ResultSet rs = null;
				try {
					stmt = con.createStatement();
					rs = stmt.executeQuery(sqlBATCH);
					// Clears the buffer and the no-cache headers set earlier, so the download
					// headers below replace them. This has to happen before the output stream is
					// first written.
					res.reset();
					res.setHeader("Content-disposition", "attachment;filename=outlog.xls;charset=UTF-8");
					res.setContentType("application/vnd.ms-excel;charset=UTF-8");
					ServletOutputStream servletout = null;
					servletout = res.getOutputStream();
					// The workbook is built in memory and only sent to the stream when write() is
					// called after the loop.
					WritableWorkbook workbook = Workbook
							.createWorkbook(servletout);
					/** 字体设置 */
					WritableFont NormalFont = new WritableFont(
							WritableFont.ARIAL, 10);
					WritableFont BoldFont = new WritableFont(
							WritableFont.ARIAL, 14, WritableFont.BOLD);
					/** 设置单元表格的属性 */
					WritableCellFormat wcf_title = new WritableCellFormat(
							BoldFont);
					// Border.NONE leaves the title cell without a border, unlike the thin
					// all-round border of data cells.
					wcf_title.setBorder(Border.NONE, BorderLineStyle.THIN);
					wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
					wcf_title.setAlignment(Alignment.CENTRE);
					wcf_title.setWrap(false);

					WritableCellFormat wcf_left = new WritableCellFormat(
							NormalFont);
					wcf_left.setBorder(Border.ALL, BorderLineStyle.THIN);
					wcf_left.setVerticalAlignment(VerticalAlignment.CENTRE);
					wcf_left.setAlignment(Alignment.LEFT);
					wcf_left.setWrap(false);

					// Row 0 holds the title and row 1 the headers, so data starts at row 2.
					int iRow = 2;
					WritableSheet sheet = workbook.createSheet(title, 0);
					sheet.setColumnView(0, 25);
					sheet.setColumnView(1, 15);
					sheet.setColumnView(2, 20);
					sheet.setColumnView(3, 15);
					sheet.setColumnView(4, 25);
					sheet.setColumnView(5, 15);
					sheet.setColumnView(6, 15);
					sheet.setColumnView(7, 15);
					sheet.setColumnView(8, 15);
					sheet.setColumnView(9, 15);
					if (table.equals("log_cir"))
						sheet.setColumnView(10, 15);

					// The merge spans columns 0 to 9 of row 0, so column 10, used only for
					// log_cir, lies outside the merged title.
					sheet.mergeCells(0, 0, 9, 0);
					sheet.addCell(new Label(0, 0, title, wcf_title));

					sheet.addCell(new Label(0, 1, "操作日期", wcf_left));
					sheet.addCell(new Label(1, 1, "日志类型代码", wcf_left));
					sheet.addCell(new Label(2, 1, "日志类型名称", wcf_left));
					sheet.addCell(new Label(3, 1, "发生馆代码", wcf_left));
					sheet.addCell(new Label(4, 1, "操作员代码", wcf_left));
					sheet.addCell(new Label(5, 1, "IP地址", wcf_left));
					sheet.addCell(new Label(6, 1, "书目记录号", wcf_left));
					sheet.addCell(new Label(7, 1, "数据项一", wcf_left));
					sheet.addCell(new Label(8, 1, "数据项二", wcf_left));
					sheet.addCell(new Label(9, 1, "数据项三", wcf_left));
					if (table.equals("log_cir"))
						sheet.addCell(new Label(10, 1, "数据项四", wcf_left));

					int i = 0;
					int num = 0;
					while (rs.next()) {
						num++;
						// 每个工作表的行数有上限，超出时另建新表
						if ((num % 65534) == 0) {
							num = 1;
							i++;
							iRow = 2;
							sheet = workbook.createSheet((title + i), i);
							sheet.setColumnView(0, 25);
							sheet.setColumnView(1, 15);
							sheet.setColumnView(2, 20);
							sheet.setColumnView(3, 15);
							sheet.setColumnView(4, 25);
							sheet.setColumnView(5, 15);
							sheet.setColumnView(6, 15);
							sheet.setColumnView(7, 15);
							sheet.setColumnView(8, 15);
							sheet.setColumnView(9, 15);
							if (table.equals("log_cir"))
								sheet.setColumnView(10, 15);

							sheet.mergeCells(0, 0, 9, 0);
							sheet.addCell(new Label(0, 0, title, wcf_title));

							sheet.addCell(new Label(0, 1, "操作日期", wcf_left));
							sheet
									.addCell(new Label(1, 1, "日志类型代码",
											wcf_left));
							sheet
									.addCell(new Label(2, 1, "日志类型名称",
											wcf_left));
							sheet
									.addCell(new Label(3, 1, "发生馆代码",
											wcf_left));
							sheet
									.addCell(new Label(4, 1, "操作员代码",
											wcf_left));
							sheet.addCell(new Label(5, 1, "IP地址", wcf_left));
							sheet
									.addCell(new Label(6, 1, "书目记录号",
											wcf_left));
							sheet.addCell(new Label(7, 1, "数据项一", wcf_left));
							sheet.addCell(new Label(8, 1, "数据项二", wcf_left));
							sheet.addCell(new Label(9, 1, "数据项三", wcf_left));
							if (table.equals("log_cir"))
								sheet.addCell(new Label(10, 1, "数据项四",
										wcf_left));
						}
						// Columns are read by name, so the sheet's column order, with the date
						// first, does not have to match the SELECT order.
						sheet.addCell(new Label(0, iRow, rs
								.getString("regtimes"), wcf_left));
						sheet.addCell(new Label(1, iRow, rs
								.getString("logtype"), wcf_left));
						sheet.addCell(new Label(2, iRow, rs
								.getString("typename"), wcf_left));
						sheet.addCell(new Label(3, iRow, rs
								.getString("libcode"), wcf_left));
						sheet.addCell(new Label(4, iRow, rs
								.getString("userid"), wcf_left));
						sheet
								.addCell(new Label(5, iRow, rs
										.getString("ipaddr"), wcf_left));
						sheet
								.addCell(new Label(6, iRow, rs.getString("data1"),
										wcf_left));
						sheet
								.addCell(new Label(7, iRow, rs.getString("data2"),
										wcf_left));
						sheet
								.addCell(new Label(8, iRow, rs.getString("data3"),
										wcf_left));
						sheet
								.addCell(new Label(9, iRow, rs.getString("data4"),
										wcf_left));
						if (table.equals("log_cir"))
							sheet.addCell(new Label(10, iRow, rs
									.getString("data5"), wcf_left));
						iRow++;
					}
					// write() must come before close(). The stream is flushed only after the
					// workbook is complete.
					workbook.write();
					workbook.close();
					servletout.flush();
				} catch (Exception sqlE) {
					sqlE.printStackTrace();
					System.out.println("在输出到EXCEL的过程中出现错误，错误原因："
							+ sqlE.toString());
				} finally {
					// Frees the result set and statement and ignores errors on close. The
					// connection itself is closed later by the outer code.
					try {
						if (rs != null)
							rs.close();
						if (stmt != null)
							stmt.close();
					} catch (Exception e) {
					}
				}
			//日志统计
			} else if (cmdACT.equals("logsta")) {
				// The statistics page uses its own logsta privileges with the same per-table rules
				// as the search.
				String table = req.getParameter("TABLE");
				table = CommonUtil.sqlValidate(table);

				if (!us.hasPriv("LogQuery_logsta")) {
					if (table.equals("log_acq")
							&& !us.hasPriv("LogQuery_logsta_order")) {
						xmlUtils.errorHTML(res, "您没有采编日志统计的权限！！");
						con.close();
						return;
					} else if (table.equals("log_hold")
							&& !us.hasPriv("LogQuery_logsta_asset")) {
						xmlUtils.errorHTML(res, "您没有馆藏日志统计的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_sys"))
							&& !us.hasPriv("LogQuery_logsta_system")) {
						xmlUtils.errorHTML(res, "您没有系统日志统计的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_ser"))
							&& !us.hasPriv("LogQuery_logsta_series")) {
						xmlUtils.errorHTML(res, "您没有期刊日志统计的权限！！");
						con.close();
						return;
					} else if (table.equals("log_cir")
							&& !us.hasPriv("LogQuery_logsta_loan")) {
						xmlUtils.errorHTML(res,"您没有流通日志统计的权限！！");
						con.close();
						return;
					} else if (!table.equals("log_acq") && !table.equals("log_hold")
							&& !table.equals("log_sys") && !table.equals("log_ser")
							&& !table.equals("log_cir")) {
						xmlUtils.errorHTML(res, "您没有日志统计的权限！！");
						con.close();
						return;
					}
				}

				String listsql = "";

				// Every {{table}} in the client-supplied sql is replaced with the checked table
				// name. The result is appended directly after the last list query in the batch
				// string.
				if (sql == null)
					sql = "";
				else
					sql = dcheckUtil.replaceAll(sql, "{{table}}", table);
				if (UserLib.equals("999")) {
					listsql = "select loginid,name,roleno,libcode from p_operator"
							+ " ]] select logtype,typename from "
							+ table
							+ "type"
							+ " ]] select libcode,simplename from p_libcode"
							+ sql;
				} else {
					listsql = "select loginid,name,roleno,libcode from p_operator where libcode='"
							+ UserLib
							+ "'"
							+ " ]] select logtype,typename from "
							+ table
							+ "type"
							+ " ]] select libcode,simplename from p_libcode where libcode=null"
							+ sql;
				}
				xmlString = DbUtil.xmlBatch(con, listsql, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				// The form fields are echoed only when a statistics query was actually submitted.
				if (!(sql == null) && !(sql.equals(""))) {
					String userid = req.getParameter("USERID");
					String stardate = req.getParameter("STARDATE");
					String enddate = req.getParameter("ENDDATE");
					String libcode = req.getParameter("LIBCODE");
					String check = req.getParameter("CHECK");
					String logtype = req.getParameter("LOGTYPE");

					if (!((libcode == null) || (libcode.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<LIBCODE>"+ xmlUtils.formatXML(libcode) + "</LIBCODE>");
					if (!((userid == null) || (userid.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<USERID>"+ xmlUtils.formatXML(userid) + "</USERID>");
					if (!((stardate == null) || (stardate.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<STARDATE>"+ xmlUtils.formatXML(stardate) + "</STARDATE>");
					if (!((enddate == null) || (enddate.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<ENDDATE>"+ xmlUtils.formatXML(enddate) + "</ENDDATE>");
					if (!((check == null) || (check.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<CHECK>"+ xmlUtils.formatXML(check) + "</CHECK>");
					if (!((logtype == null) || (logtype.equals(""))))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<LOGTYPE>"+ xmlUtils.formatXML(logtype) + "</LOGTYPE>");
				}
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<TABLE>" + table+ "</TABLE>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

				xmlUtils.showXMLPage(res, xmlString);
				con.close();
				return;
			} else if (cmdACT.equals("byMoreOpe")) {
				String table = req.getParameter("TABLE");
				table = CommonUtil.sqlValidate(table);

				if (!us.hasPriv("LogQuery_logsta")) {
					if (table.equals("log_acq")
							&& !us.hasPriv("LogQuery_logsta_order")) {
						xmlUtils.errorHTML(res, "您没有采编日志统计的权限！！");
						con.close();
						return;
					} else if (table.equals("log_hold")
							&& !us.hasPriv("LogQuery_logsta_asset")) {
						xmlUtils.errorHTML(res, "您没有馆藏日志统计的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_sys"))
							&& !us.hasPriv("LogQuery_logsta_system")) {
						xmlUtils.errorHTML(res, "您没有系统日志统计的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_ser"))
							&& !us.hasPriv("LogQuery_logsta_series")) {
						xmlUtils.errorHTML(res, "您没有期刊日志统计的权限！！");
						con.close();
						return;
					} else if (table.equals("log_cir")
							&& !us.hasPriv("LogQuery_logsta_loan")) {
						xmlUtils.errorHTML(res,"您没有流通日志统计的权限！！");
						con.close();
						return;
					} else if (!table.equals("log_acq") && !table.equals("log_hold")
							&& !table.equals("log_sys") && !table.equals("log_ser")
							&& !table.equals("log_cir")) {
						xmlUtils.errorHTML(res, "您没有日志统计的权限！！");
						con.close();
						return;
					}
				}

				sql = dcheckUtil.replaceAll(sql, "{{table}}", table);
				sql = dcheckUtil.replaceAll(sql, "{{s}}", "+");
				sql = sql + " ]]select logtype,typename from " + table + "type";
				if (UserLib.equals("999")) {
					sql = sql + " ]]select loginid,name from p_operator";
				} else {
					sql = sql + " ]]select loginid,name from p_operator where libcode='"
							+ UserLib + "'";
				}
				// This branch does not return, so its connection is closed near the end of the
				// method.
				xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
				System.out.println(xmlString);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("GetRdName")) {
				String xmllist = "";
				String rdid = req.getParameter("rdid");
				// escapeSql doubles any single quote so the id stays inside the quoted literal.
				sql = "select rdname from reader where rdid='" + escapeSql(rdid) + "'";
				xmllist = DbUtil.xmlQuery(con, sql);
				xmlUtils.showXMLPage(res, xmllist);

			} else if (cmdACT.equals("logToday")) {
				String table = req.getParameter("TABLE");
				table = CommonUtil.sqlValidate(table);

				if (!us.hasPriv("LogQuery_logquery")) {
					if (table.equals("log_acq")
							&& !us.hasPriv("LogQuery_logquery_order")) {
						xmlUtils.errorHTML(res, "您没有采编日志查询的权限！！");
						con.close();
						return;
					} else if (table.equals("log_hold")
							&& !us.hasPriv("LogQuery_logquery_asset")) {
						xmlUtils.errorHTML(res, "您没有馆藏日志查询的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_sys"))
							&& !us.hasPriv("LogQuery_logquery_system")) {
						xmlUtils.errorHTML(res, "您没有系统日志查询的权限！！");
						con.close();
						return;
					} else if ((table.equals("log_ser"))
							&& !us.hasPriv("LogQuery_logquery_series")) {
						xmlUtils.errorHTML(res, "您没有期刊日志查询的权限！！");
						con.close();
						return;
					} else if (table.equals("log_cir")
							&& !us.hasPriv("LogQuery_logquery_loan")) {
						xmlUtils.errorHTML(res,"您没有流通日志查询的权限！！");
						con.close();
						return;
					} else if (!table.equals("log_acq") && !table.equals("log_hold")
							&& !table.equals("log_sys") && !table.equals("log_ser")
							&& !table.equals("log_cir")) {
						xmlUtils.errorHTML(res, "您没有日志查询的权限！！");
						con.close();
						return;
					}
				}

				String filter = req.getParameter("filter");
				int showpage = new Integer(req.getParameter("showpage"))
						.intValue() - 1;
				int rows = 50;//一页显示的条数

				String sqlBATCH = "";
				String xmllist = "";

				if (!((filter == null) || (filter.equals("")))) {
					if ((sql == null) || (sql.equals("")))// 查询条件
					{
						if (UserLib.equals("999")) {
							sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,"
									+ "data1,data2,data3,data4,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from "
									+ table
									+ " where "
									+ filter
									+ " order by regtime desc";
						} else {
							sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from "
									+ table
									+ " where libcode='"
									+ UserLib
									+ "' and "
									+ filter
									+ " order by regtime desc";
						}
					} else
						sqlBATCH = sql;

					// Circulation-service callers choose the page size through pagerows. A
					// missing, empty or non-numeric value falls back to 50. Their sql is echoed as
					// the filter so later pages rerun it.
					if (req.getParameter("isCircService") != null
							&& req.getParameter("isCircService").equals("1")) {
						String s_pagerows = req.getParameter("pagerows");
						if (s_pagerows == null || s_pagerows.length() == 0) {
							s_pagerows = "50";
						}
						try {
							rows = Integer.parseInt(s_pagerows);
						} catch (NumberFormatException e) {
							rows = 50;
						}
						xmllist = DbUtil.xmlAdmin(con, sqlBATCH, xsl, rows,
								showpage);
						if ((sql != null) && (!sql.equals("")))
							filter = sql;
					} else {
						// Other callers are capped at 500 rows and use a page size of 5000, so the
						// whole capped result fits on one page. For example, 1200 matches show
						// their newest 500 rows on page 1. PAGEROWS still reports 50 on this path.
						sqlBATCH = "select * from ( " + sqlBATCH
								+ " ) where rownum<=500";
						xmllist = DbUtil.xmlAdmin(con, sqlBATCH, xsl, 5000,
								showpage);
					}
				}

				String listsql = "";
				if (UserLib.equals("999")) {
					listsql = "select loginid,name,roleno,libcode from p_operator"
							+ " ]] select logtype,typename from "
							+ table
							+ "type"
							+ " ]] select libcode,simplename from p_libcode";
				} else {
					listsql = "select loginid,name,roleno,libcode from p_operator where libcode='"
							+ UserLib
							+ "'"
							+ " ]] select logtype,typename from "
							+ table
							+ "type";
				}
				xmlString = DbUtil.xmlBatch(con, listsql, xsl);

				// Same status handling as the search branch.
				if (filter != null && !filter.equals("")) {
					if (xmllist.equals("-1") || xmllist.equals("-2")) {
						xmlString = xmlUtils.xmlMerg(xmlString,
								"\n<MESSAGE>数据库出错!</MESSAGE>");
					} else if (xmllist.equals("0")) {
						xmlString = xmlUtils.xmlMerg(xmlString,
								"\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
					} else {
						xmllist = getROW(xmllist);
					}
				}
				filter = xmlUtils.formatXML(filter);
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>"
						+ (showpage + 1) + "</CURPAGE>");

				xmlString = xmlUtils.xmlMerg(xmlString, "\n<PAGEROWS>" + rows
						+ "</PAGEROWS>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter
						+ "</FILTER>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<XMLLIST>" + xmllist
						+ "</XMLLIST>");
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<TABLE>" + table
						+ "</TABLE>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				if (filter != null && !filter.equals("")) {
					String logtype = req.getParameter("LOGTYPE");
					String userid = req.getParameter("USERID");
					String stardate = req.getParameter("STARDATE");
					String enddate = req.getParameter("ENDDATE");
					String libcode = req.getParameter("LIBCODE");
					if (libcode != null && !libcode.equals(""))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<LIBCODE>"
								+ xmlUtils.formatXML(libcode) + "</LIBCODE>");
					if (logtype != null && !logtype.equals(""))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<LOGTYPE>"
								+ xmlUtils.formatXML(logtype) + "</LOGTYPE>");
					if (userid != null && !userid.equals(""))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<USERID>"
								+ xmlUtils.formatXML(userid) + "</USERID>");
					if (stardate != null && !stardate.equals(""))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<STARDATE>"
								+ xmlUtils.formatXML(stardate) + "</STARDATE>");
					if (enddate != null && !enddate.equals(""))
						xmlString = xmlUtils.xmlMerg(xmlString, "\n<ENDDATE>"
								+ xmlUtils.formatXML(enddate) + "</ENDDATE>");
				}
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
				return;
			} else if (cmdACT.equals("queryFiled")) {
				String rdid = req.getParameter("rdid");
				String barcode = req.getParameter("barcode");
				String SqlStr = "select rdname from reader where rdid='" + escapeSql(rdid) + "' ]] ";
				SqlStr += "select b.isbn,b.title,h.callno,h.barcode from biblios b,holding h where h.barcode='"
						+ escapeSql(barcode)
						+ "' and h.bookrecno=b.bookrecno";
				String temStr = "";
				xsl = "QueryFileList.xsl";
				// Both values must be non-empty before any query runs. A missing parameter throws
				// NullPointerException here, which becomes a ServletException.
				if (!rdid.equals("") && !barcode.equals("")) {
					xmlString = xmlUtils.chopHeader(DbUtil.xmlBatch(con, SqlStr));
				} else {
					xmlString = "<ROWSET></ROWSET>";
					temStr = "<ERRORMSG>没查到相关信息,请检查读者证号或条码号是否为空!</ERRORMSG>";
					xmlString = xmlUtils.xmlMerg(xmlString, temStr);
				}
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXSLPage(res, xmlString, xsl);
				con.close();
				return;
			} else if (cmdACT.equals("querySerFiled")) {
				String rdid = req.getParameter("rdid");
				String barcode = req.getParameter("bookrecno");
				String SqlStr = "select rdname from reader where rdid='" + escapeSql(rdid) + "' ]] ";
				SqlStr += "select isbn,title from biblios  where bookrecno='"
						+ escapeSql(barcode) + "' ";
				String temStr = "";
				xsl = "QueryFileList.xsl";
				if (!rdid.equals("") && !barcode.equals("")) {
					xmlString = xmlUtils.chopHeader(DbUtil.xmlBatch(con, SqlStr));
				} else {
					xmlString = "<ROWSET></ROWSET>";
					temStr = "<ERRORMSG>没查到相关信息,请检查读者证号或条码号是否为空!</ERRORMSG>";
					xmlString = xmlUtils.xmlMerg(xmlString, temStr);
				}
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXSLPage(res, xmlString, xsl);
				con.close();
				return;
			}
			// Closes the connection for branches that fall through: export, multi-operator
			// statistics, reader name lookup and unknown commands.
			con.close();
		} catch (Exception e) {
			// Any failure, including missing parameters, is reported as a ServletException that
			// keeps only the exception's text.
			throw new ServletException(e.toString());
		} finally {
			try {
				// Runs after every path. The isClosed check skips connections already closed by an
				// early return, and close errors are ignored.
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so O'Neil becomes O''Neil and reads back as O'Neil inside the
		// quoted literal. A null input stays null, and string concatenation then inserts the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * GET and POST are handled identically.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public String getServletInfo() {
		return "Short description";
	}
	
	/**
	 * Returns the text between the first <ROWSET> and </ROWSET>, where 8 is the length of
	 * "<ROWSET>". So "<ROWSET><ROW>x</ROW></ROWSET>" gives "<ROW>x</ROW>". "-1" is passed through,
	 * and a string without both tags throws StringIndexOutOfBoundsException, so callers first
	 * exclude the status codes.
	 */
	public String getROW(String ROWSET) {
		if (!ROWSET.equals("-1")) {
			ROWSET = ROWSET.substring(ROWSET.indexOf("<ROWSET>") + 8, ROWSET
					.indexOf("</ROWSET>"));
		} else {
			return "-1";
		}
		return ROWSET;
	}
}
