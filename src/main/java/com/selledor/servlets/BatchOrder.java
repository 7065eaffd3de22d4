/*
 * Drives the acquisitions workflow over vendor catalogue records: setting up uploads and settings,
 * choosing batches, browsing catalogue MARC records, matching them against the bibliographic
 * database, placing orders and reviewing ordered titles. Every request goes through
 * processRequest, which requires a logged-in UserSession, borrows a connection from the shared
 * DbConnectionCache, dispatches on cmdACT and closes the connection at the end. Per-user settings
 * and a cached window of catalogue records live in a CalSession kept in the HTTP session between
 * requests. Ordering resolves each book_vendor row to a bookrecno with getBookrecno, inserts a
 * book_order row and advances the operator's stored order number through getOrdernoFromUser,
 * getNextBookOrderno and updOrdernoFromUser. Results are built as XML strings and sent raw or
 * through the XSL named by the xsl parameter.
 */
package com.selledor.servlets;

import com.interlib.solr.service.BiblioSolrService;
import com.interlib.solr.service.impl.BiblioSolrServiceImpl;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.DatabaseException;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.SerOrderUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.compose_marc;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet implements batch order
 */   
public final class BatchOrder extends HttpServlet 
{

	/**
	 * GET and POST are handled identically, so every command can be sent either way.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		processRequest(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		processRequest(req, res);
	}

	/**
	 * Set once in init; each request borrows one connection from it, and processRequest closes
	 * that connection in its finally block.
	 */
	DbConnectionCache cp;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// If the cache cannot be obtained, servlet initialisation fails.
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	private void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Must run before any getParameter call, or parameters are decoded with the container
		// default instead of UTF-8.
		req.setCharacterEncoding("UTF-8");
		// These three headers keep browsers and proxies from caching pages that show live order
		// data.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		// Without an operator session nothing else runs and the user is sent to the login notice
		// page.
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}
		us.setLogtab("log_acq");
		String sessionXML = us.getSessionXML();
		String UserLib = us.getLibcode();
		String xmlString = "";
		Connection con = null;
		try {
			String cmdACT = req.getParameter("cmdACT");
			String xsl = req.getParameter("xsl");
			String filter = req.getParameter("filter");
			if (cmdACT == null)
				cmdACT = "";
			if (filter == null)
				filter = "";
			con = cp.getConnection();
			CalSession cs = (CalSession) session.getAttribute("cal");
			// Created once per HTTP session and initialised with the operator's login; later
			// requests reuse it, so settings saved by initSETTING stay in effect for the rest of
			// the session.
			if (cs == null) {
				cs = new CalSession();
				cs.setLoginID(us.getLoginID());
				cs.init(con);
				session.setAttribute("cal", cs);
			}
			// Operators of library 999 see rows of every library; any other operator sees only
			// rows of their own library or of 999. For UserLib A01 the clause is " and
			// (libcode='999' or libcode='A01')".
			String libFilter = UserLib.equals("999") ? "" : " and (libcode='999' or libcode='" + UserLib + "')";

			// 征订目录数据接收（Upload upldMARCDAT 的表单）
			if (cmdACT.equals("marcUPLOAD")) {
				if (!us.hasPriv("BatchOrder_marcUPLOAD")) {
					xmlUtils.errorHTML(res, "您没有征订目录数据接收的权限！");
					return;
				}
				// Three queries joined with ']]' go to DbUtil.doSEL together: vendors, the formats
				// and book types in p_marc, and type 3 batches with sign 0 for the operator's
				// libraries.
				String sql = "select vendorno,name from vendor where 1=1" + libFilter
						+ "]] select MARCNAME,BOOKTYPE,DESCRIPE from p_marc"
						+ "]] select batchno,vendorno,memoinfo from p_batch where type=3 and sign=0" + libFilter;
				xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				// The session's current MARC format and book type are appended so the page
				// receives them with the lists.
				xmlString = xmlUtils.xmlMerg(xmlString, "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT><BOOKTYPE>"
						+ cs.getBookType() + "</BOOKTYPE>");
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}

			// 采访参数设置：显示与保存（预订批次、验收批次、MARC格式）
			if (cmdACT.equals("chooseSETTING") || cmdACT.equals("initSETTING")) {
				if (!us.hasPriv("BatchOrder_initSETTING")) {
					xmlUtils.errorHTML(res, "您没有采访参数设置的权限！");
					return;
				}
				// initSETTING saves and returns; chooseSETTING skips this block and only displays
				// the choices.
				if (cmdACT.equals("initSETTING")) {
					String acqbatch = req.getParameter("acqbatch");
					String chkbatch = req.getParameter("chkbatch");
					String marctype = req.getParameter("marctype");
					String booktype = req.getParameter("booktype");
					// Batch values are applied whenever the parameter is present, even as an empty
					// string, while MARC type and book type are applied only when non-empty.
					if (acqbatch != null)
						cs.setACQBatch(acqbatch);
					if (chkbatch != null)
						cs.setCHKBatch(chkbatch);
					if (marctype != null && !marctype.equals(""))
						cs.setMarcType(marctype);
					if (booktype != null && !booktype.equals(""))
						cs.setBookType(booktype);
					// initACQ and setDATBASE run after all setters; a '-1' from setDATBASE reports
					// failure without writing the 10200 log entry.
					cs.initACQ(con);
					if (cs.setDATBASE(con).equals("-1")) {
						xmlUtils.errorHTML(res, "参数设置失败");
						return;
					}
					us.log(con, "10200", "", cs.getACQBatch(), cs.getCHKBatch(), "");
					xmlUtils.errorHTML(res, "参数设置成功！！");
					return;
				}
				// Active (sign 1) batches of type 1 and type 2 plus the MARC formats are listed;
				// sessionXML and the current settings are merged in afterwards.
				String sql = "select batchno,vendorno,budgetno,memoinfo from p_batch where type=1 and sign=1" + libFilter
						+ "]] select batchno,vendorno,budgetno,memoinfo from p_batch where type=2 and sign=1" + libFilter
						+ "]] select MARCNAME,BOOKTYPE,DESCRIPE from p_marc";
				xmlString = DbUtil.xmlBatch(con, sql).substring(23);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML + cs.getSettingXML());
				xmlUtils.showXSLPage(res, xmlString, xsl);
				return;
			}

			// 选择征订目录批次进行预订 / 选择预订批次进行验收
			if (cmdACT.equals("showVNDBATCH") || cmdACT.equals("showACQBATCH")) {
				// vnd selects type 3 batches for showVNDBATCH and type 1 batches for showACQBATCH;
				// the privilege name is built from cmdACT, so each command needs its own right.
				boolean vnd = cmdACT.equals("showVNDBATCH");
				if (!us.hasPriv("BatchOrder_" + cmdACT)) {
					xmlUtils.errorHTML(res, vnd ? "您没有征订目录预订的权限！" : "您没有预订批次验收的权限！");
					return;
				}
				String sql = "select * from p_batch where type=" + (vnd ? "3" : "1") + " and sign=1" + libFilter + " order by batchno";
				xmlString = DbUtil.xmlQuery(con, sql);
				// The first 23 characters are dropped only when the result is longer than that, so
				// a short or empty result is kept whole.
				if (xmlString.length() > 23)
					xmlString = xmlString.substring(23);
				xmlString = "<ALLDAT>" + xmlString + sessionXML + cs.getSettingXML() + "</ALLDAT>";
				xmlUtils.showXSLPage(res, xmlString, xsl);
				return;
			}

			// 征订目录MARC逐条浏览
			if (cmdACT.equals("adminBATCHMARC") || cmdACT.equals("viewVNDMARC")) {
				if (!us.hasPriv("BatchOrder_adminBATCHMARC")) {
					xmlUtils.errorHTML(res, "您没有征订目录marc格式维护的权限！");
					return;
				}
				// adminBATCHMARC starts a browse: it counts the batch's records and caches the
				// first 1000 in CalSession. viewVNDMARC continues one, taking startno and totalno
				// from the request and reusing the window cached earlier in the session.
				int totalNUM = 0;
				int startNUM = 0;
				BulkTable marcBT = null;
				// marcno arrives 1-based and is made 0-based; a missing or non-numeric value
				// throws and ends as a ServletException.
				int marcno = Integer.parseInt(req.getParameter("marcno")) - 1;
				String batchno = req.getParameter("batchno");
				if (cmdACT.equals("viewVNDMARC")) {
					startNUM = Integer.parseInt(req.getParameter("startno"));
					totalNUM = Integer.parseInt(req.getParameter("totalno"));
				}
				String base_sql = "select z.recno,z.bookrecno,z.marccontent,z.marcformat,z.booktype from book_vendor z where z.batchno='"
						+ batchno.replace("'", "''") + "' " + filter;
				if (cmdACT.equals("adminBATCHMARC")) {
					// The count query reuses base_sql from its first 'from', so count and fetch
					// share the batch and filter conditions.
					String tal = DbUtil.sqlSELECT(con, "select count(*) " + base_sql.substring(base_sql.indexOf("from")));
					// A '-1' or empty count is treated as zero records, which ends in the
					// no-records page below.
					totalNUM = (tal.equals("-1") || tal.equals("")) ? 0 : Integer.parseInt(tal.trim());
					if (totalNUM > 0)
						cs.setmarcBT(DbUtil.btQuery(con, 1, 1000, base_sql));
				}
				if (totalNUM == 0) {
					xmlUtils.errorHTML(res, "该征订目录没有书目记录!");
					return;
				}
				// The requested record is clamped into 0..totalNUM-1, so stepping past either end
				// shows the first or last record.
				if (marcno >= totalNUM)
					marcno = totalNUM - 1;
				if (marcno < 0)
					marcno = 0;
				// marcno is turned into an index within the cached 1000-row window. Example: total
				// 3000, window at 0, request 2501 gives marcno 2500, which lies outside, so
				// startNUM becomes 2000, marcno 500, rows from 2001 are fetched and cached, and
				// showMarc reports 2000+500+1 = 2501.
				if (marcno >= startNUM && marcno < startNUM + 1000) {
					marcno = marcno - startNUM;
				} else {
					startNUM = (marcno / 1000) * 1000;
					marcno = marcno % 1000;
					cs.setmarcBT(DbUtil.btQuery(con, startNUM + 1, 1000, base_sql));
				}
				marcBT = cs.getmarcBT();
				marcUtil marc = new marcUtil("" + marcBT.getValue(marcno, "marcformat"), "" + marcBT.getValue(marcno, "booktype"),
						(String) marcBT.getValue(marcno, "marccontent"), "30", "31", "29", "UTF8");
				marc.setBookRecno("" + marcBT.getValue(marcno, "bookrecno"));
				// batchno and filter are echoed with & and < escaped, together with STARTNUM and
				// TOTALNUM, which viewVNDMARC reads back as startno and totalno.
				xmlString = "<ALLDAT>"
						+ showMarc(cs, marc, marcno, startNUM, totalNUM)
						+ "\n<RECNO>" + marcBT.getValue(marcno, "recno") + "</RECNO>"
						+ "\n<BATCHNO>" + batchno.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</BATCHNO>"
						+ "\n<FILTER>" + filter.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</FILTER>"
						+ "\n<STARTNUM>" + startNUM + "</STARTNUM>"
						+ "\n<TOTALNUM>" + totalNUM + "</TOTALNUM>"
						+ sessionXML + "\n</ALLDAT>";
				xmlUtils.showXSLPage(res, xmlString, xsl);
				return;
			}

			// 征订目录书目列表（含馆藏、订购复本数），供勾选批量预订
			if (cmdACT.equals("listBATCHMARC")) {
				if (!us.hasPriv("BatchOrder_listBATCHMARC")) {
					xmlUtils.errorHTML(res, "您没有征订目录浏览预订的权限！");
					return;
				}
				String batchno = req.getParameter("batchno");
				String showpage = req.getParameter("showpage");
				// showpage is 1-based and page 0-based; page 3 gives page 2 and starts at row
				// 2*20+1 = 41, 20 rows per page.
				int page = (showpage == null || showpage.equals("")) ? 0 : Integer.parseInt(showpage) - 1;
				BulkTable bt = DbUtil.btQuery(con, page * 20 + 1, 20,
						"select recno from book_vendor where batchno='" + batchno.replace("'", "''") + "' " + filter + " order by recno");
				String ret = "";
				// listVendor adds one ROW per usable record and leaves ret unchanged otherwise, so
				// an empty ret after the loop means no row could be shown.
				for (int i = 0; i < bt.getRowCounts(); i++)
					ret = listVendor(con, "" + bt.getValue(i, "recno"), ret, i);
				if (ret.equals("")) {
					xmlUtils.errorHTML(res, "符合条件的记录不存在：");
					return;
				}
				// The operator's stored default distribution is sent along; a stored 'null' is
				// shown as empty.
				String distHold = DbUtil.sqlSELECT(con, "select DEFAULT_ORDER_DISTHOLD from p_operator where loginid='"
						+ us.getLoginID().replace("'", "''") + "'");
				ret = xmlUtils.xmlMerg(ret, "\n<CURPAGE>" + (page + 1) + "</CURPAGE>\n<BATCHNO>" + batchno.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
						+ "</BATCHNO>\n<FILTER>" + filter.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</FILTER>\n<ORDERNO>" + getOrdernoFromUser(con, us.getLoginID())
						+ "</ORDERNO>\n<DEFAULTDISTHOLD>" + ("null".equals(distHold) ? "" : distHold) + "</DEFAULTDISTHOLD>"
						+ getXmlReturnForLiblocal(con, UserLib) + sessionXML + cs.getSettingXML());
				xmlUtils.showXSLPage(res, ret, xsl);
				return;
			}

			// 征订书目查重：找出书目库中已有的记录
			if (cmdACT.equals("chachong")) {
				// get_chachong_Bookrecno does not call insBib; an empty BOOKRECNO means no match
				// was found or the lookup failed.
				String[] recnos = req.getParameterValues("recno");
				String ret = "<ROWSET>\n";
				for (int i = 0; recnos != null && i < recnos.length; i++) {
					String bookrecno = get_chachong_Bookrecno(con, recnos[i], us.getLoginID(),
							req.getParameter("orderbytemp"), req.getParameter("findExistType"));
					ret += "<ROW><RECNO>" + recnos[i] + "</RECNO><BOOKRECNO>" + bookrecno + "</BOOKRECNO></ROW>\n";
				}
				xmlUtils.showXMLPage(res, ret + "</ROWSET>");
				return;
			}

			// 预订：单条（一个recno）或批量（多个recno），复本分配到馆藏地（liblocal）
			if (cmdACT.equals("addOrder")) {
				if (!us.hasPriv("BatchOrder_showVNDBATCH")) {
					xmlUtils.errorHTML(res, "您没有征订目录预订的权限！");
					return;
				}
				String[] recnos = req.getParameterValues("recno");
				String batchno = req.getParameter("batchno");
				// Without a batchno parameter the order batch from the session settings is used.
				if (batchno == null || batchno.equals(""))
					batchno = cs.getACQBatch();
				if (recnos == null || recnos.length == 0 || batchno == null || batchno.equals("")) {
					xmlUtils.errorHTML(res, "请选择预订批次和征订书目！");
					return;
				}
				// The batch must be an active type 1 batch; its vendor and budget are copied onto
				// every order row inserted below.
				BulkTable batchBT = DbUtil.btQuery(con, 0, 0, "select vendorno,budgetno from p_batch where type=1 and sign=1 and batchno='"
						+ batchno.replace("'", "''") + "'");
				if (batchBT.getRowCounts() < 1) {
					xmlUtils.errorHTML(res, "预订批次" + batchno + "不存在或未启用！");
					return;
				}
				String copiesStr = req.getParameter("copies");
				String marcfield = req.getParameter("marcfield");
				String liblocal = req.getParameter("liblocal");
				if (liblocal == null)
					liblocal = "";
				String currency = req.getParameter("currency");
				if (currency == null || currency.equals(""))
					currency = "CNY";
				int ok = 0;
				String msg = "";
				// One prepared insert is reused for all records and closed in the finally block;
				// recno comes from book_order_sq and ordertime from the database clock.
				PreparedStatement ps = con.prepareStatement("insert into book_order (recno,ordertype,bookrecno,libcode,orderno,batchno,currency,curprice,price,copies,liblocal,orderman,ordertime,vendorno,budgetno,acqcy,acqprice) values (book_order_sq.nextval,1,?,?,?,?,?,?,?,?,?,?,sysdate,?,?,?,?)");
				try {
					for (int i = 0; i < recnos.length; i++) {
						String recno = recnos[i];
						// getBookrecno finds a matching bibliographic record or inserts one and
						// returns '' on any failure, which marks this record failed without
						// stopping the loop.
						String bookrecno = getBookrecno(con, recno, us.getLoginID(), req.getParameter("orderbytemp"), UserLib);
						if (bookrecno.equals("")) {
							msg += recno + "：取书目记录号失败；";
							continue;
						}
						// A title can be ordered once per batch; a repeat for the same bookrecno
						// and batch is noted in msg and skipped.
						String had = DbUtil.sqlSELECT(con, "select count(*) from book_order where bookrecno=" + bookrecno + " and batchno='" + batchno.replace("'", "''") + "'");
						if (!had.trim().equals("0")) {
							msg += recno + "：当前预订批次已有书目" + bookrecno + "的预订记录；";
							continue;
						}
						// The copies parameter takes precedence; only when it is missing and
						// marcfield is longer than 4 characters are copies read from the catalogue
						// MARC. getDigit keeps the leading number, so '3 copies' gives 3, and
						// anything below 1 becomes 1.
						String c = copiesStr;
						if ((c == null || c.equals("")) && marcfield != null && marcfield.length() > 4)
							c = getCopies(con, recno, marcfield);
						int copies = (int) getDigit(c == null ? "" : c);
						if (copies < 1)
							copies = 1;
						// The vendor price is parsed with getDigit and written to curprice, price
						// and acqprice alike.
						double price = getDigit(DbUtil.sqlSELECT(con, "select price from book_vendor where recno=" + Long.parseLong(recno.trim())));
						// With no orderno parameter each record takes the operator's current
						// number, and updOrdernoFromUser below advances it, so records ordered
						// together get successive numbers.
						String orderno = req.getParameter("orderno");
						if (orderno == null || orderno.equals(""))
							orderno = getOrdernoFromUser(con, us.getLoginID());
						ps.setLong(1, Long.parseLong(bookrecno));
						ps.setString(2, UserLib);
						ps.setString(3, orderno);
						ps.setString(4, batchno);
						ps.setString(5, currency);
						ps.setDouble(6, price);
						ps.setDouble(7, price);
						ps.setInt(8, copies);
						ps.setString(9, liblocal);
						ps.setString(10, us.getLoginID());
						ps.setString(11, "" + batchBT.getValue(0, "vendorno"));
						ps.setString(12, "" + batchBT.getValue(0, "budgetno"));
						ps.setString(13, currency);
						ps.setDouble(14, price);
						ps.executeUpdate();
						// After the insert the catalogue row is linked to its bookrecno, the
						// operator's number is advanced and the order is logged under code 10205.
						DbUtil.sqlDML(con, "update book_vendor set bookrecno=" + bookrecno + " where recno=" + Long.parseLong(recno.trim()));
						updOrdernoFromUser(con, us.getLoginID());
						us.log(con, "10205", bookrecno, batchno, "", "");
						ok++;
					}
				} finally {
					ps.close();
				}
				// FAIL counts every record not inserted, whatever the reason; MESSAGE holds the
				// collected reasons.
				xmlUtils.showXMLPage(res, "<RESULT><BATCHNO>" + batchno + "</BATCHNO><SUCCESS>" + ok + "</SUCCESS><FAIL>"
						+ (recnos.length - ok) + "</FAIL><MESSAGE>" + xmlUtils.changeXMLToValue(msg) + "</MESSAGE></RESULT>");
				return;
			}

			// 预订批次书目浏览（维护 / 验收）
			if (cmdACT.equals("adminACQBATCHBOOK") || cmdACT.equals("adminACQBATCHBOOKCHECK")) {
				if (!us.hasPriv("BatchOrder_" + cmdACT)) {
					xmlUtils.errorHTML(res, cmdACT.equals("adminACQBATCHBOOK") ? "您没有预订记录维护的权限！" : "您没有预订订单批次书目浏览验收的权限！");
					return;
				}
				String batchno = req.getParameter("batchno");
				if (batchno == null || batchno.equals(""))
					batchno = cs.getACQBatch();
				String showpage = req.getParameter("showpage");
				int page = (showpage == null || showpage.equals("")) ? 0 : Integer.parseInt(showpage) - 1;
				// Joins order rows of ordertype 1 in the batch with their biblios rows; filter is
				// appended after the batch condition.
				String sql = "select a.bookrecno,a.isbn,a.title,a.author,a.publisher,a.pubdate,b.recno,b.orderno,b.batchno,b.price,b.copies,b.regcopies,b.liblocal,b.vendorno,b.budgetno,b.orderman"
						+ " from biblios a, book_order b where a.bookrecno=b.bookrecno and b.ordertype=1 and b.batchno='"
						+ String.valueOf(batchno).replace("'", "''") + "' " + filter;
				xmlString = DbUtil.xmlAdmin(con, sql, xsl, 20, page);
				// xmlAdmin's '-1' and '-2' are read as database errors and '0' as an empty result;
				// anything else is the page XML.
				if (xmlString.equals("-1") || xmlString.equals("-2")) {
					xmlUtils.errorHTML(res, "数据库出错：");
					return;
				} else if (xmlString.equals("0")) {
					xmlUtils.errorHTML(res, "符合条件的记录不存在：");
					return;
				}
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (page + 1) + "</CURPAGE>\n<BATCHNO>" + String.valueOf(batchno).replaceAll("&", "&amp;").replaceAll("<", "&lt;")
						+ "</BATCHNO>\n<FILTER>" + filter.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</FILTER>" + sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}

			// 书目库记录MARC显示（预订、验收批次）
			if (cmdACT.equals("showMARC")) {
				String bookrecno = req.getParameter("bookrecno");
				// bookrecno is parsed as a long, so a missing or non-numeric value fails before
				// any query runs.
				xmlString = showMarc(cs, String.valueOf(Long.parseLong(bookrecno.trim())), con);
				xmlUtils.showXSLPage(res, "<ALLDAT>" + xmlString + sessionXML + "</ALLDAT>", xsl);
				return;
			}

			// 热门预约书目（按预约数排序），供采选参考
			if (cmdACT.equals("listHotReserve")) {
				// Reservation counts per bookrecno, highest first; listHotReserve adds holdings,
				// orders and bibliographic details to each.
				String sql = "select bookrecno,count(*) as total from reservation group by bookrecno order by total desc";
				xmlString = listHotReserve(con, us, sql, filter);
				xmlUtils.showXSLPage(res, xmlUtils.xmlMerg(xmlString, sessionXML), xsl);
				return;
			}

			// 馆藏地列表（复本分配）
			if (cmdACT.equals("getLiblocal")) {
				xmlUtils.showXMLPage(res, "<return>" + getXmlReturnForLiblocal(con, UserLib) + "</return>");
				return;
			}

			// 保存 / 清除默认订购馆藏分配
			if (cmdACT.equals("saveOrderDistHold")) {
				// saveOrderDistHold merges the posted config into the stored one and returns a
				// message, shown inside PREDISTHOLD.
				xmlUtils.showXMLPage(res, "<return><PREDISTHOLD>" + saveOrderDistHold(con, req.getParameter("config"), us.getLoginID())
						+ "</PREDISTHOLD></return>");
				return;
			}
			if (cmdACT.equals("QuitOrderDistHold")) {
				// Clearing stores an empty string; a '-1' from sqlDML is reported as failure.
				String r = DbUtil.sqlDML(con, "update p_operator set DEFAULT_ORDER_DISTHOLD='' where loginid='"
						+ us.getLoginID().replace("'", "''") + "'");
				xmlUtils.showXMLPage(res, "<return><PREDISTHOLD>" + (r.equals("-1") ? "清除默认设置失败" : "成功清除默认设置")
						+ "</PREDISTHOLD></return>");
				return;
			}
			// Any cmdACT not matched above, including an empty one, ends here.
			xmlUtils.errorHTML(res, "未知的操作：" + cmdACT);
		} catch (Exception e) {
			// Exceptions from any handler, including parse errors on numeric parameters, are
			// rethrown as a ServletException carrying only their text.
			throw new ServletException(e.toString());
		} finally {
			try {
				// Runs on every path, including the early returns; a failure while closing is
				// ignored.
				if (con != null && !con.isClosed())
					con.close();
			} catch (SQLException e) {
				con = null;
			}
		}
	}

	public String getServletInfo() {
		return "Short description";
	}

	/**
	 * Builds MARCVIEW XML for one record from the cached catalogue window, with its 1-based
	 * position startNUM+marcNO+1 out of totalNUM, and stores the record's bookrecno in CalSession.
	 */
	private String showMarc(CalSession cs, marcUtil marc, int marcNO,
			int startNUM, int totalNUM) {
		cs.setBookRecno(marc.getBookRecno());

		String price = marc.getPrice();
		// When a USMARC record has price '0.00', subfield d of field 010 is tried, keeping only
		// its numeric part via compose_marc.getNumberStr.
		if (price.equals("0.00") && marc.getMType().equals("USMARC")) {
			String tmpPrice = marcUtil.getDAT(marc.getFirstVAL("010"), "d");
			if (!tmpPrice.equals(""))
				price = compose_marc.getNumberStr(tmpPrice);
		}

		String marcXML = "";
		marcXML = new StringBuilder("<MARCVIEW>\n<TOTAL>").append(totalNUM)
				.append("</TOTAL>\n").append("<MARCNO>")
				.append(startNUM + marcNO + 1).append("</MARCNO>\n")
				.append("<BOOKRECNO>").append(marc.getBookRecno())
				.append("</BOOKRECNO>\n").append("<PRICE>").append(price)
				.append("</PRICE>\n").append("<BATCH>").append(cs.getACQBatch())
				.append("</BATCH>\n").append("<CONTENT>")
				.append(marc.outPutField()).append("</CONTENT>\n")
				.append("<DETAIL>").append(marc.getDetailXml())
				.append("</DETAIL>").toString();

		// ISSIMPLEMARC is added only under the simple-MARC setting, before MARCVIEW is closed.
		if (cs.isSimpleMarc())
			marcXML = new StringBuilder(String.valueOf(marcXML)).append(
					"<ISSIMPLEMARC>true</ISSIMPLEMARC>").toString();

		marcXML = new StringBuilder(String.valueOf(marcXML)).append(
				"</MARCVIEW>\n").toString();
		return marcXML;
	}

	/**
	 * Builds MARCVIEW XML for a record already in biblios, with its price looked up by bookrecno
	 * and both the order and acceptance batches from the session.
	 */
	private String showMarc(CalSession cs, String bookrecno, Connection con)
			throws SQLException, IOException {

		marcUtil marc = new marcUtil(con, bookrecno, "biblios");
		if (marc == null)
			return "-1";

		String marcXML = "";
		marcXML = new StringBuilder("<MARCVIEW>\n<BOOKRECNO>").append(bookrecno)
				.append("</BOOKRECNO>\n").append("<PRICE>")
				.append(marc.getPrice(con, bookrecno)).append("</PRICE>\n")
				.append("<ACQBATCH>").append(cs.getACQBatch())
				.append("</ACQBATCH>\n").append("<CHKBATCH>")
				.append(cs.getCHKBatch()).append("</CHKBATCH>\n")
				.append("<CONTENT>").append(marc.outPutField())
				.append("</CONTENT>\n").append("<DETAIL>")
				.append(marc.getDetailXml()).append("</DETAIL>").toString();

		if (cs.isSimpleMarc())
			marcXML = new StringBuilder(String.valueOf(marcXML)).append(
					"<ISSIMPLEMARC>true</ISSIMPLEMARC>").toString();

		marcXML = new StringBuilder(String.valueOf(marcXML)).append(
				"</MARCVIEW>\n").toString();
		return marcXML;
	}

	/**
	 * Searches biblios for a record matching one catalogue row without inserting one; returns its
	 * bookrecno, or '' when nothing matches or anything fails.
	 */
	private String get_chachong_Bookrecno(Connection con, String recno,
			String user, String orderbytemp, String findExistType) {
		String bookrecno = "";
		try {
			int marcno = 0;
			BulkTable bulktable = null;

			String sql = new StringBuilder(
					"select a.recno,a.vendorno,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency from book_vendor a where a.recno=")
					.append(Long.parseLong(recno.trim())).toString();
			bulktable = DbUtil.btQuery(con, 0, 0, sql);
			// Only row 0 is read, since recno selects a single book_vendor row.
			String tmps = (String) bulktable.getValue(marcno, "marccontent");

			String mType = new StringBuilder().append(
					bulktable.getValue(marcno, "marcformat")).toString();
			String bType = new StringBuilder().append(
					bulktable.getValue(marcno, "booktype")).toString();

			BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
			BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31",
					"29", "UTF8");
			marcutil.setUniBT(uniBT);
			marcutil.setIdxBT(idxBT);
			marcutil.setCreateman(user);

			// 设置marcUtil中isOrderFindbook为true，标记为用于确定订单编目的书目检索
			marcutil.setIsOrderFindbook(true);

			String marcIdxStr = "";
			// orderbytemp '1' skips the search; otherwise findExistType '1' selects the search
			// signs from getMarcResearchsignOrder and any other value those from
			// getMarcResearchsign.
			if (orderbytemp == null || !orderbytemp.equals("1")) {
				if (findExistType != null && findExistType.equals("1")) {
					marcutil.isExistBibFree(con, SerOrderUtil
							.getMarcResearchsignOrder(con, mType, bType));
				} else {
					marcutil.isExistBibFree(con, SerOrderUtil
							.getMarcResearchsign(con, mType, bType));
				}
			}
			bookrecno = "";
			if (marcutil.isExist())
				bookrecno = marcutil.getBookRecno();

		} catch (Exception e) {
			System.out
					.println(new StringBuilder(
							"The method get_chachong_Bookrecno for class BatchOrder Get Biblios Bookrecno Error.")
							.append(e).toString());
			return "";
		}
		return bookrecno;
	}

	/**
	 * Returns the bookrecno for a catalogue row: biblios is searched first, and the catalogue MARC
	 * is inserted as a new record when no match exists or when orderbytemp is '1'. The result is
	 * then passed to Solr. Any failure returns ''.
	 */
	private String getBookrecno(Connection con, String recno, String user,
			String orderbytemp, String libcode) {
		String bookrecno = "";
		try {
			int marcno = 0;
			BulkTable bulktable = null;

			String sql = new StringBuilder(
					"select a.recno,a.vendorno,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency from book_vendor a where a.recno=")
					.append(Long.parseLong(recno.trim())).toString();
			bulktable = DbUtil.btQuery(con, 0, 0, sql);
			String tmps = (String) bulktable.getValue(marcno, "marccontent");
			// This stored value is replaced by marcutil.getBookRecno() before it can be returned.
			bookrecno = new StringBuilder().append(
					bulktable.getValue(marcno, "bookrecno")).toString();

			String mType = new StringBuilder().append(
					bulktable.getValue(marcno, "marcformat")).toString();
			String bType = new StringBuilder().append(
					bulktable.getValue(marcno, "booktype")).toString();

			BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
			BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31",
					"29", "UTF8");
			marcutil.setUniBT(uniBT);
			marcutil.setIdxBT(idxBT);
			marcutil.setCreateman(user);
			marcutil.setLibcode(libcode);

			String marcIdxStr = "";
			// The condition reduces to orderbytemp being null or not '1'.
			if (orderbytemp == null
					|| (orderbytemp != null && orderbytemp.equals("") || !orderbytemp
							.equals("1"))) {
				marcutil.isExistBibFree(con, SerOrderUtil
						.getMarcResearchsign(con, mType, bType));
			}
			// A '-1' anywhere in insBib's result is treated as failure.
			if (!marcutil.isExist() || "1".equals(orderbytemp)) {
				String rest = marcutil.insBib(con);
				if (rest.indexOf("-1") != -1) {
					System.out.println("add Biblios Marc error;");
					return "";
				}
			}
			bookrecno = marcutil.getBookRecno();
			addBookrecnoToSolr(bookrecno, "addIndex");

		} catch (Exception e) {
			System.out.println(new StringBuilder(
					"The method getBookrecno for class BatchOrder Get Biblios Bookrecno Error.")
					.append(e).toString());
			return "";
		}
		return bookrecno;
	}

	/**
	 * Indexes the record in Solr only when LibraryConfig.getIsBuildSolr() is 1 and action is
	 * 'addIndex'; an empty bookrecno does nothing.
	 */
	private void addBookrecnoToSolr(String bookrecno, String action) {
		if ((bookrecno == null) || (bookrecno.equals("")))
			return;
		int isBuildSolr = LibraryConfig.getIsBuildSolr();
		boolean builSolr = false;
		if (isBuildSolr == 1)
			builSolr = true;

		BiblioSolrService biblioSolrService = null;
		if (builSolr) {
			biblioSolrService = new BiblioSolrServiceImpl();
			if (action.equals("addIndex")) {
				biblioSolrService.index(Long.parseLong(bookrecno));
			} else if (action.equals("addIndex"))
				biblioSolrService.delete(Long.parseLong(bookrecno));
		}
	}

	/**
	 * Reads the copy-count text from one subfield of a catalogue row's MARC; returns '' if the
	 * row, field or subfield cannot be read.
	 */
	private String getCopies(Connection con, String recno, String marcfield) {
		String ret = "";
		try {
			int marcno = 0;
			BulkTable bulktable = null;

			String sql = new StringBuilder(
					"select a.recno,a.vendorno,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency from book_vendor a where a.recno=")
					.append(Long.parseLong(recno.trim())).toString();
			bulktable = DbUtil.btQuery(con, 0, 0, sql);
			String tmps = (String) bulktable.getValue(marcno, "marccontent");

			String mType = new StringBuilder().append(
					bulktable.getValue(marcno, "marcformat")).toString();
			String bType = new StringBuilder().append(
					bulktable.getValue(marcno, "booktype")).toString();
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31",
					"29", "UTF8");
			// marcfield 形如 "xxx$y"：前三位为字段号，第五位为子字段
			String fieldValue = marcutil.getFirstVAL(marcfield.substring(0, 3));

			// The caller only passes marcfield longer than 4 characters, so substring(4, 5) is in
			// range.
			ret = marcUtil.getDAT(fieldValue, marcfield.substring(4, 5));
		} catch (Exception e) {
			System.out.println(new StringBuilder(
					"The method getCopies for class BatchOrder Get copies Error.")
					.append(e).toString());
			return "";
		}
		return ret;
	}

	/**
	 * 查询操作员默认订购流水号
	 * 
	 * @param con
	 *            数据库连接对象
	 * @param user
	 *            用户名
	 * @return 操作员默认订购流水号
	 */
	private String getOrdernoFromUser(Connection con, String user) {
		try {
			String sql = new StringBuilder(
					"select bookorderno from p_operator where loginid='")
					.append(user == null ? null : user.replace("'", "''"))
					.append("'").toString();

			String resStr = DbUtil.sqlSELECT(con, sql);
			// A blank value or the text 'null' means no stored order number and is returned as ''.
			if ((resStr == null) || (resStr.trim().equals(""))
					|| (resStr.equals("null"))) {
				resStr = "";
			}
			return resStr;
		} catch (Exception e) {
			System.out
					.println(new StringBuilder(
							"The method getOrdernoFromUser for class BatchOrder Throws Exception:")
							.append(e.toString()).toString());
		}

		return "";
	}

	/**
	 * 流水号计算。例：13772变为13773
	 */
	private String getNextNumber(String numbStr) {
		// Padding with zeros to the old width keeps the format: '0099' gives 100 and then '0100',
		// while '999' gives '1000' and is not cut back. A non-numeric string throws
		// NumberFormatException, which this method does not catch.
		try {
			int returnNumber = Integer.parseInt(numbStr);
			returnNumber++;
			String nextNumStr = new StringBuilder().append(returnNumber).toString();
			while (nextNumStr.length() < numbStr.length()) {
				nextNumStr = new StringBuilder("0").append(nextNumStr).toString();
			}

			return nextNumStr;
		} catch (NullPointerException ne) {
			System.out
					.println(new StringBuilder(
							"The method getNextNumber for class BatchOrder Throws NullPointerException:")
							.append(ne.toString()).toString());
		}
		return numbStr;
	}

	/**
	 * Increments the first number in an order number and keeps its prefix: ' ORD0099x' is trimmed,
	 * split into 'ORD' and '0099', and gives 'ORD0100'; text after the number is dropped. Null
	 * input is caught and returned as null.
	 */
	private String getNextBookOrderno(String sql) {
		try {
			String beforStr = "";
			String returnStr = "";
			String tmpStr = sql;
			if (tmpStr != null) {
				tmpStr = tmpStr.trim();
			}
			while ((tmpStr.length() > 0) && (!Character.isDigit(tmpStr.charAt(0)))
					&& (!Character.toString(tmpStr.charAt(0)).equals("."))) {
				beforStr = new StringBuilder(String.valueOf(beforStr)).append(
						tmpStr.substring(0, 1)).toString();

				tmpStr = tmpStr.substring(1);
			}
			while ((tmpStr.length() > 0)
					&& ((Character.isDigit(tmpStr.charAt(0))) || 
					(Character.toString(
							tmpStr.charAt(0)).equals(".")))) {
				returnStr = new StringBuilder(String.valueOf(returnStr)).append(tmpStr.charAt(0)).toString();

				tmpStr = tmpStr.substring(1);
			}

			String tmp_Str = returnStr;
			// A lone '.' or more than one dot leaves no usable number, so only the prefix is
			// returned. With one dot, as in 'A1.5', getNextNumber cannot parse it and the catch
			// below returns the input unchanged.
			if (tmp_Str.equals(".")) {
				returnStr = "";
			} else if (tmp_Str.indexOf(".") != -1) {
				tmp_Str = tmp_Str.substring(tmp_Str.indexOf(".") + 1);
				if (tmp_Str.indexOf(".") != -1) {
					returnStr = "";
				}
			}
			if (returnStr.equals("")) {
				return beforStr;
			}
			returnStr = getNextNumber(returnStr);
			returnStr = new StringBuilder(String.valueOf(beforStr)).append(
					returnStr).toString();
			return returnStr;
		} catch (NullPointerException sqle) {
			System.out
					.println(new StringBuilder(
							"The method getNextBookOrderno for class BatchOrder Throws NullPointerException:")
							.append(sqle.toString()).toString());
		} catch (Exception e) {
			System.out.println(new StringBuilder(
					"The method getNextBookOrderno for class BatchOrder Throws Exception:")
					.append(e.toString()).toString());
		}

		return sql;
	}

	/**
	 * Advances the operator's stored order number by one getNextBookOrderno step; returns 0 when
	 * none is stored.
	 */
	private int updOrdernoFromUser(Connection con, String user) {
		String restr = getOrdernoFromUser(con, user);
		if (restr.equals(""))
			return 0;
		try {
			String sql = new StringBuilder(
					"update p_operator set bookorderno='")
					.append(getNextBookOrderno(restr))
					.append("' where loginid='")
					.append(user == null ? null : user.replace("'", "''"))
					.append("'")
					.toString();

			String resStr = DbUtil.sqlDML(con, sql);
			if (resStr.indexOf("-1") > 0) {
				return -1;
			}
			return 1;
		} catch (Exception e) {
			System.out
					.println(new StringBuilder(
							"The method updOrdernoFromUser for class BatchOrder Throws Exception:")
							.append(e.toString()).toString());
		}
		return -1;
	}

	/**
	 * Wraps the library code list and location list that dcheckUtil gives for UserLib in LIBCODE
	 * and LOCAL elements.
	 */
	public String getXmlReturnForLiblocal(Connection connection, String UserLib) {
		dcheckUtil dcheck = new dcheckUtil();
		dcheck.setLibCode(UserLib);
		String s = dcheck.getLibcodeList(connection);
		String s1 = dcheck.getLocalList(connection);
		return new StringBuilder("<LIBCODE>").append(s).append(
				"</LIBCODE>").append("<LOCAL>").append(s1)
				.append("</LOCAL>").toString();
	}



	/**
	 * Merges posted distribution entries into the operator's DEFAULT_ORDER_DISTHOLD. Entries are
	 * separated by ']]' and each splits at ']' into key and value; an entry whose key already
	 * exists replaces that value in place. Example: stored '1]A]]2]B]]' plus config '2]C]]' gives
	 * '1]A]]2]C]]'.
	 */
	private String saveOrderDistHold(Connection con,String config,String loginid)
	{
		Vector countKeys = new Vector();
		Vector configValues = new Vector();
		String cfgStr = "";
		String tmpCount = "";
		String tmpConfig = "";
		boolean isIn = false;
		String res = "";
		try {
			cfgStr = DbUtil.sqlSELECT(con,"select DEFAULT_ORDER_DISTHOLD from p_operator where loginid='"+loginid.replace("'", "''")+"'");
			cfgStr = cfgStr.trim();
			if(cfgStr.equals("") || cfgStr.equals("null"))
			{
				cfgStr = "";
			}
			// config comes after the stored text, so posted entries win over stored ones with the
			// same key. An entry with no ']' makes tmp_Arr[1] throw
			// ArrayIndexOutOfBoundsException, which only the caller's handler catches.
			cfgStr = cfgStr+config;
			String cfgArr[] = cfgStr.split("]]");
			String tmpStr = "";
			for(int i=0;i<cfgArr.length;i++)
			{
				tmpStr = cfgArr[i];
				if(tmpStr == null || tmpStr.equals("") )
				{
					continue;
				}
				String tmp_Arr[] = tmpStr.split("]");
				tmpCount = tmp_Arr[0];
				tmpConfig = tmp_Arr[1];
				isIn = false;
				for(int k=0;k<countKeys.size();k++)
				{
					if(countKeys.get(k).equals(tmpCount))
					{
						configValues.set(k,tmpConfig);
						isIn = true;
					}
				}
				
				if(!isIn)
				{
					countKeys.add(tmpCount);
					configValues.add(tmpConfig);
				}
			}
			
			cfgStr = "";
			for(int j=0;j<countKeys.size();j++)
			{				
				cfgStr = cfgStr+ countKeys.get(j) + "]" +configValues.get(j)+"]]";
			}
			res = DbUtil.sqlDML(con, "update p_operator set DEFAULT_ORDER_DISTHOLD='"+cfgStr.replace("'", "''")+"' where loginid='"+loginid.replace("'", "''")+"'");
			
			if(res.equals("-1"))
			{
				return "保存参数失败!";
			}
			else{
				return "保存参数成功!";
			}
		} catch (SQLException sqle) {
			System.out.println("The method saveOrderDistHold for class BatchOrder throws SQLException:" + sqle);
			return "保存参数失败!";			
		}
	}
	
	/**
	 * Takes the first run of digits and dots, cuts it to at most one dot and rounds to two
	 * decimals. Example: 'CNY38.5' gives 38.5, '1.2.3' is cut to '1.2', and '12 or 34' gives 12.
	 * Empty input or no digits gives 0; null input throws NullPointerException.
	 */
	public double getDigit(String sourceStr)
	{		
		double price = 0.00;
		if(sourceStr.length()<1) return price;		
	    String str = sourceStr;
	    int str_idx = -1;
        int end_idx = 0;
        int flag_idx =-1;
        
        for(int i = 0; i < str.length(); i++)
        {      
        	if(Character.isDigit(str.charAt(i)) || str.charAt(i)=='.')
        	{
        		if(str_idx==-1)
        		{
        			str_idx = i;
        			end_idx = i;
        			flag_idx = 0;
        		}
        		if(flag_idx == 0)
        		{
        			end_idx += 1;
        		}        		
        	}
        	else
        	{ 
        		if(str_idx != -1)
        		{
        			flag_idx = -1;
        		}
        	}
        }
        // With no digit found both indexes end at 0, which the next test uses to skip parsing.
        if(str_idx==-1) str_idx = 0;
        if(!(str_idx==0 && end_idx==0)){   
	        str = str.substring(str_idx,end_idx);
	        while(str.indexOf(".")!=str.lastIndexOf(".")){
	        	str = str.substring(0,str.lastIndexOf("."));          
	        }	       
	        try
	        {
	        	price = Double.parseDouble(str);
	            price = Math.round(100*price)/100.0;	            
	        }
	        catch(Exception e)
	        {
	        	price = 0.00; 	        
	        }
        }       
        return price;
	}
	
	/**
	 * Appends one ROW for a book_vendor record into the ROWSET in ret, starting a ROWSET when ret
	 * is empty; i becomes the cnt attribute. The result is split on ']]' in column order, and
	 * fewer than 13 parts or a query error leave ret unchanged.
	 */
	public String listVendor(Connection con,String recno,String ret,int i)
	{
		String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,edition,pubdate,holdcount,libholdcount,ordercount,libordercount from book_vendor where recno='" + recno.replace("'", "''")+"'";			
		String retRow = "";			
        try 
        {       
            String retStr = DbUtil.sqlSELECT(con,listSql);
            if(retStr.indexOf("]]")==-1) return ret;
            String arr[] = retStr.split("\\]\\]");			
			if(arr.length<13) return ret;
			
            if(ret.equals(""))
            {
            	ret = "<ROWSET>\n</ROWSET>";
            }              	 
            retRow = "<ROW cnt='" + i + "'>\n" 
			+ "<recno>" +recno+ "</recno>\n"
			+ "<bookrecno>"+ arr[0] + "</bookrecno>\n" 			   
			+ "<isbn>"+ arr[1] + "</isbn>\n" 
			+ "<issn>"+ arr[2] + "</issn>\n"
		    + "<price>"+ arr[3] + "</price>\n"
		    + "<title>"+ arr[4].replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</title>\n"
		    + "<autor>"+ arr[5].replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</autor>\n"
		    + "<publisher>"+ arr[6].replaceAll("&", "&amp;").replaceAll("<", "&lt;")+ "</publisher>\n"
		    + "<edition>"+ arr[7].replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</edition>\n"
		    + "<publishdate>"+ arr[8] + "</publishdate>\n"
		    + "<holdcount>"+ arr[9] + "</holdcount>\n"
		    + "<libholdcount>"+ arr[10] + "</libholdcount>\n"
		    + "<ordercount>"+ arr[11] + "</ordercount>\n"
		    + "<libordercount>"+ arr[12] + "</libordercount>\n"
		    + "</ROW>\n"; 
		    ret = ret.replace("</ROWSET>",retRow + "</ROWSET>");
        } catch (SQLException e1) 
        {
        	System.out.println("The method listVendor for class BatchOrder throws SQLException:" + listSql);				                 
		}
        return ret;
	}
	
	/**
	 * For each bookrecno and total row of sql, builds a ROW with the record's biblios details,
	 * holdings and ordered copies for the operator's library and overall, and the reservation
	 * count. Records whose details do not split into exactly 9 parts are skipped; an SQL error
	 * returns ''.
	 */
	public String listHotReserve(Connection con,UserSession us,String sql,String filter)
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String bookrecno = "";
		String sql_book = "";
		String sql_holdTotal = "";
		String sql_libHoldTotal = "";
		String sql_orderTotal = "";
		String sql_libOrderTotal = "";
		String holdTotal = "";
		String orderTotal = "";
		String libHoldTotal = "";
		String libOrderTotal = "";
		String bookInfo = "";
		String ret = "";		
		String retXML = "";		
		retXML = "<ROWSET>\n</ROWSET>";
		int i = 0;
		int resCount = 0;
		try {
			statement = con.prepareStatement(sql);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {				
				bookrecno = resultSet.getString("bookrecno");
				resCount = resultSet.getInt("total");				
				// The holding count filters on orglib and the order sum on libcode, both against
				// us.getLibcode(); the lib-prefixed totals have no library condition.
				sql_holdTotal = "select count(*) as total from holding where bookrecno=" + bookrecno + " and orglib='"+ us.getLibcode()+"'";
				sql_libHoldTotal = "select count(*) as total from holding where bookrecno=" + bookrecno;
				sql_orderTotal = "select sum(copies) as total from book_order where bookrecno=" + bookrecno
                        	+ " and libcode='" + us.getLibcode()  + "'";
				sql_libOrderTotal = "select sum(copies) as total from book_order where bookrecno=" + bookrecno;
        
				// A null or blank result is shown as 0.
				holdTotal = DbUtil.sqlSELECT(con, sql_holdTotal);
				if (holdTotal == null) {
					holdTotal = "";			
				}
				holdTotal = holdTotal.trim();
				if (holdTotal.length() == 0)
					holdTotal = "0";
				libHoldTotal = DbUtil.sqlSELECT(con, sql_libHoldTotal);
				if (libHoldTotal == null) {
					libHoldTotal = "";			
				}
				libHoldTotal = libHoldTotal.trim();
				if (libHoldTotal.length() == 0)
					libHoldTotal = "0";

				orderTotal = DbUtil.sqlSELECT(con, sql_orderTotal);
				if (orderTotal == null) {
					orderTotal = "";										
				}
				orderTotal = orderTotal.trim();
				if (orderTotal.length() == 0)
					orderTotal = "0";

				libOrderTotal = DbUtil.sqlSELECT(con, sql_libOrderTotal);
				if (libOrderTotal == null) {
					libOrderTotal = "";										
				}
				libOrderTotal = libOrderTotal.trim();
				if (libOrderTotal.length() == 0)
					libOrderTotal = "0";				
				
				sql_book = "select isbn,issn,title,author,classno,publisher,pubdate,price,page from biblios ";
				sql_book += " where  bookrecno=" + bookrecno;
								
				bookInfo = DbUtil.sqlSELECT(con, sql_book);
				if(bookInfo.indexOf("]]")==-1) continue;
                String arr[] = bookInfo.split("\\]\\]");
                if(arr.length!=9) continue;
				
				ret = "<ROW cnt='" + i + "'>\n" 
				+ "<BOOKRECNO>"+ bookrecno + "</BOOKRECNO>\n" 			   
			    + "<ISBN>"+ xmlUtils.changeXMLToValue(arr[0]) + "</ISBN>\n" 
			    + "<ISSN>"+ xmlUtils.changeXMLToValue(arr[1]) + "</ISSN>\n"
			    + "<TITLE>"+ xmlUtils.changeXMLToValue(arr[2].replaceAll("&", "&amp;").replaceAll("<", "&lt;")) + "</TITLE>\n"
			    + "<AUTHOR>"+ xmlUtils.changeXMLToValue(arr[3].replaceAll("&", "&amp;").replaceAll("<", "&lt;")) + "</AUTHOR>\n"
			    + "<CLASSNO>"+ xmlUtils.changeXMLToValue(arr[4]) + "</CLASSNO>\n"
			    + "<PUBLISHER>"+ xmlUtils.changeXMLToValue(arr[5].replaceAll("&", "&amp;").replaceAll("<", "&lt;")) + "</PUBLISHER>\n"
			    + "<PUBDATE>"+ xmlUtils.changeXMLToValue(arr[6]) + "</PUBDATE>\n"
			    + "<PRICE>"+ xmlUtils.changeXMLToValue(arr[7]) + "</PRICE>\n"
			    + "<PAGE>"+ xmlUtils.changeXMLToValue(arr[8]) + "</PAGE>\n" 
			    + "<HOLDCOUNT>"+ holdTotal + "</HOLDCOUNT>\n"
			    + "<LIBHOLDCOUNT>"+ libHoldTotal + "</LIBHOLDCOUNT>\n"
			    + "<ORDERCOUNT>"+ orderTotal + "</ORDERCOUNT>\n" 
			    + "<LIBORDERCOUNT>"+ libOrderTotal + "</LIBORDERCOUNT>\n" 
			    + "<RESCOUNT>"+ resCount + "</RESCOUNT>\n" 
			    + "</ROW>\n"; 
			    i++;
			    retXML = retXML.replace("</ROWSET>",ret + "</ROWSET>");
			}
        
			// With no rows a single empty ROW is inserted, so the page always gets at least one
			// ROW element.
			if (retXML.equals("<ROWSET>\n</ROWSET>"))
				retXML = retXML.replace("</ROWSET>", "<ROW></ROW></ROWSET>");
			
			return retXML;
			
		} catch (SQLException sqle) {
			try {
				throw new DatabaseException(
						"Error executing SQL in BatchOrder.listHotReserve."
								+ sqle);
			} catch (DatabaseException e1) {				
				e1.printStackTrace();
				return "";
			}
		}
		finally {
			// Close failures are ignored, including the null result set left when preparing or
			// executing the query throws.
			try {
				resultSet.close();
			} catch (Exception ignore) { 
			}
			try {
				statement.close();
			} catch (Exception ignore) {					
			}
		}
	}
	
	/**
	 * Prints the next order number for 'sss12', which is 'sss13'.
	 */
	public static void main(String[] args)
	{
		String sql = "sss12";
		BatchOrder bo = new BatchOrder();
		System.out.println(bo.getNextBookOrderno(sql));
	}

}
