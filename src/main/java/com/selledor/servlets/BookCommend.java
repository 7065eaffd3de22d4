/*
 * Runs the library's reader-recommendation workflow in one servlet. Both GET and POST go to
 * processRequest, which needs a UserSession under the session attribute "op" and then branches on
 * the cmdACT parameter. Staff branches list, inspect, re-state, count and mail recommendations,
 * and page through the MARC records of recommended titles. The reader-facing branches (names
 * ending in _op) add recommendations and show history. Each request that passes the login check
 * borrows one connection from the shared DbConnectionCache and gives it back in finally, while a
 * CalSession kept under "cal" carries acquisition state such as the current batch, the vendor and
 * a cached 1000-row MARC window from one request to the next. Most branches build SQL text, run it
 * through DbUtil, merge the result with the user's session XML and emit it through xmlUtils, or
 * show a message page through xmlUtils.errorHTML.
 */
package com.selledor.servlets;

import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BookCommend extends HttpServlet {

    /**
     * Connection cache shared by all requests to this servlet instance. It is obtained once in
     * init and closed in destroy, and processRequest only borrows connections from it, so it has
     * to be set before any request arrives.
     */
    DbConnectionCache cp = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init(config) runs first so that the servlet config and context are in place for
        // the rest of the servlet's life.
        super.init(config);
        try {
            // Any failure to obtain the cache is rethrown as a ServletException, which keeps the
            // container from putting the servlet into service rather than letting later requests
            // fail on a null cache.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    @Override
    public void destroy() {
        // Closing the cache ends its use for all requests. Exceptions are ignored so that
        // container shutdown carries on even if the cache was never created or is already closed.
        try {
            cp.close();
        } catch (Exception e) {
        }
    }

    /**
     * Single entry point for both HTTP methods. After the login check it loads or creates the
     * CalSession, reads cmdACT and runs exactly one matching branch of the else-if chain. A cmdACT
     * that matches no branch writes no output, and the finally block closes the connection on
     * every path.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // The request encoding has to be set before the first getParameter call, or the container
        // may already have decoded parameters such as Chinese titles and filter texts with its
        // default charset.
        req.setCharacterEncoding("UTF-8");
        // These three headers keep browsers and proxies from caching the generated pages. An
        // Expires date of 0 is the epoch, so any cached copy is already stale.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        // getSession(true) creates a session when none exists, so a first-time visitor gets an
        // empty session and is sent to the login page because "op" is absent, instead of failing
        // on a null session.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");

        if (us == null) { // 尚未登录，先登录
            // The redirect returns before a connection is borrowed, so requests without a login
            // never reach the database.
            res.sendRedirect("noLogin.html");
            return;
        }
        // The log table name is set on the UserSession before any branch runs, including
        // bookCommendSetSign, which is the only branch here that calls us.log.
        us.setLogtab("log_acq");
        // sessionXML and UserLib are read once per request. Branches append to the local
        // sessionXML string, and this does not change what the UserSession returns on later
        // requests.
        String sessionXML = us.getSessionXML();
        String UserLib = us.getLibcode();

        String retString = "";
        Connection con = null;

        // Branches that end early close the connection themselves and return. The finally block
        // checks isClosed, so that close is not repeated.
        try {
            con = cp.getConnection();
            CalSession tmpcs;
            CalSession cs;
            // mType and bType are used only when the MARC branch builds its marcUtil. marcBT is
            // filled either by a new query or from the window cached in the CalSession.
            String mType = "CNMARC", bType = "1";
            BulkTable marcBT = null;
            // The CalSession under "cal" lasts for the whole HTTP session. It is created and
            // initialised with this request's connection only when absent, and later requests
            // reuse it, which is how the current batch, the vendor and the cached MARC window
            // survive between pages.
            tmpcs = (CalSession) session.getAttribute("cal");
            if (tmpcs == null) {
                cs = new CalSession();
                cs.setLoginID(us.getLoginID());
                cs.init(con);
                session.setAttribute("cal", cs);
            } else {
                cs = tmpcs;
            }

            // cmdACT selects the branch. When it is absent, the first equals call throws
            // NullPointerException, which the handler at the end turns into an error page.
            String cmdACT = req.getParameter("cmdACT");
            // Most branches pass xsl and mod on to DbUtil and xmlUtils unchanged. Some use fixed
            // values instead, for example oneXSL with RdComBatch_op.xsl.
            String xsl = req.getParameter("xsl");
            String mod = req.getParameter("mod");
            // sql starts as the request value. Most branches overwrite it with a statement they
            // build, while a few pass it on as received, so its meaning depends on cmdACT.
            String sql = req.getParameter("sql");
            String tmpS = "";
            String tmpNO = "";
            String xmlString = "";
            marcUtil marc = null;

            // 从图书推荐程序中推荐的图书或从本馆移交自行预订的图书， 又 分 普通图 书(1)、 和报刊（2）
            if (cmdACT.equals("bookCommendSearch")) {
                // Prepares the recommendation search page. This privilege key also guards
                // adminBookCommend and bookCommendSetSign. Failing it closes the connection and
                // returns before any query runs.
                if (!us.hasPriv("BookCommend_bookCommendSearch")) {
                    xmlUtils.errorHTML(res, "您没有处理荐购图书的权限的权限！");
                    con.close();
                    return;
                }

                String booktype = req.getParameter("booktype");
                // booktype may be null. Only the value "1" requires an active acquisition batch,
                // so a periodical search, or one without a type, skips initACQ here.
                booktype = CommonUtil.sqlValidate(booktype);
                if (booktype != null && booktype.equals("1")) {
                    if (!cs.initACQ(con)) {
                        xmlUtils.errorHTML(res, "请设置当前工作预订订单批次！");
                        con.close();
                        return;
                    }
                }

                // Two lookup queries, libraries and MARC formats, are packed into one string
                // separated by "]]". This servlet uses the same separator when it sends several
                // statements in one DbUtil call.
                sql = "select libcode,simplename from p_libcode]]select marcname,booktype from p_marc";

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                // The vendor comes from the CalSession first. Only when it is blank is it looked
                // up from the current batch in p_batch, and a blank batch stops the request with
                // the set-batch message.
                String vendor = cs.getVNDNO();
                vendor = (vendor == null) ? "" : vendor.trim();
                if (vendor.equals("")) {
                    String batchNo = cs.getACQBatch();

                    if (batchNo.equals("")) {
                        xmlUtils.errorHTML(res, "请设置当前工作预订订单批次！");
                        con.close();
                        return;
                    }

                    // The batch number is quoted directly into the statement. The single value
                    // that sqlSELECT returns becomes the vendor number used below.
                    vendor = DbUtil.sqlSELECT(con, "select vendorno from p_batch where batchno='" + batchNo + "'");

                }

                // The vendor name is looked up with whichever vendor number was chosen above. It
                // is trimmed and then sent with the vendor number, the requested type and the
                // CalSession's PXML as extra page data.
                String vendorName = DbUtil.sqlSELECT(con, "select name from vendor where vendorno='" + vendor + "'");
                vendorName = vendorName.trim();

                sessionXML += "<BOOKTYPE>" + booktype + "</BOOKTYPE>" + "<VENDOR>" + vendor + "</VENDOR>"
                        + "<VENDORNAME>" + vendorName + "</VENDORNAME>" + cs.getPXML();
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }

            // 管理员管理推荐图书
            else if (cmdACT.equals("adminBookCommend")) {
                // Admin list of recommended titles with their recommendation counts, ten per page,
                // reading biblios by default or vendor records when the source flags are set.
                if (!us.hasPriv("BookCommend_bookCommendSearch")) {
                    xmlUtils.errorHTML(res, "您没有处理荐购图书的权限！");
                    con.close();
                    return;
                }
                // showpage is 1-based in the request and 0-based for xmlAdmin. For example,
                // showpage=3 becomes 2 here and is echoed back as CURPAGE 3. A missing or
                // non-numeric value throws NumberFormatException, which ends as a
                // ServletException.
                int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
                String filter = "";
                String filtercom = "";

                // filtercom and filter are appended verbatim right after the join condition, so
                // each must be empty or begin with a space and a connective, for example " and
                // com.state=0". An empty request value leaves them as empty strings.
                if (req.getParameter("filtercom") != null
                        && !req.getParameter("filtercom").equals("")) {
                    filtercom = req.getParameter("filtercom");
                }
                if (req.getParameter("filter") != null
                        && !req.getParameter("filter").equals("")) {
                    filter = req.getParameter("filter");
                }

                String booktype = req.getParameter("booktype");
                booktype = CommonUtil.sqlValidate(booktype);
                // Groups recommendations by bibliographic record, so comnum is the number of
                // book_commend rows per bookrecno. The (+) makes reader the optional side of an
                // Oracle outer join, so recommendations are kept even when no reader row matches.
                sql = " select z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN,z.ISSN,z.booktype,z.marcformat, "
                        + "z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,nvl(count(com.bookrecno),0) as comnum  from biblios z,reader r,book_commend com where r.rdid"
                        + "(+)=com.rdid and  z.bookrecno=com.bookrecno"
                        + filtercom + filter
                        + " group by z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN,z.ISSN,z.booktype,z.marcformat,z.PAGE,"
                        + "z.PRICE,z.PUBLISHER,z.TITLE";
                // The count uses distinct bookrecno so that the total equals the number of groups
                // the main query returns, which keeps the page count in line with the rows shown.
                String sqlcount = "select count(distinct z.bookrecno) as total from biblios z,reader r,book_commend com"
                        + " where  r.rdid(+)=com.rdid and z.bookrecno=com.bookrecno "
                        + filtercom + filter;
                String svcontents = req.getParameter("svcontents");
                String bvcontents = req.getParameter("bvcontents");

                // There are three sources. Periodicals with svcontents=1 read ser_vendor, matched
                // through com.svrecno. Books with bvcontents=1 read book_vendor, matched through
                // com.bvrecno. Everything else keeps the biblios query above, including
                // periodicals sent without the flag.
                if (booktype.equals("2")) {	        		// 期刊推荐
                    if (svcontents != null) {	        	// 含连续出版物
                        if (svcontents.equals("1")) {
                            sql = " select z.recno,z.vendorno,z.batchno,z.frequency, z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,"
                                    + "z.ISBN,z.ISSN,z.booktype,z.marcformat, z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,nvl(count(com.svrecno),0) as comnum  "
                                    + "from ser_vendor z,reader r,book_commend com where r.rdid(+)=com.rdid and  z.recno=com.svrecno"
                                    + filtercom + filter
                                    + " group by z.recno,z.vendorno,z.batchno,z.frequency,z.bookrecno,z.AUTHOR, z.CLASSNO,"
                                    + "z.PUBDATE,z.ISBN,z.ISSN,z.booktype,z.marcformat,z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE";
                            sqlcount = "select count(distinct z.recno) as total from ser_vendor z,reader r,book_commend com"
                                    + " where  r.rdid(+)=com.rdid and z.recno=com.svrecno "
                                    + filtercom + filter;
                        }
                    }
                } else {	// 图书推荐
                    if (bvcontents != null) {	// 含无条码图书
                        if (bvcontents.equals("1")) {
                            sql = " select z.recno,z.vendorno,z.batchno,z.frequency, z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,"
                                    + "z.ISBN,z.ISSN,z.booktype,z.marcformat, z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,nvl(count(com.bvrecno),0) as comnum  "
                                    + "from book_vendor z,reader r,book_commend com where r.rdid(+)=com.rdid and  z.recno=com.bvrecno"
                                    + filtercom + filter
                                    + " group by z.recno,z.vendorno,z.batchno,z.frequency,z.bookrecno,z.AUTHOR, z.CLASSNO,"
                                    + "z.PUBDATE,z.ISBN,z.ISSN,z.booktype,z.marcformat,z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE";
                            sqlcount = "select count(distinct z.recno) as total from book_vendor z,reader r,book_commend com"
                                    + " where  r.rdid(+)=com.rdid and z.recno=com.bvrecno "
                                    + filtercom + filter;
                        }
                    }

                }

                // Ten rows per page. The result strings "-1" and "-2" are treated below as
                // database errors and "0" as no matching records, and these are checked before any
                // XML is merged.
                xmlString = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 10, showpage);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                }

                if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                }

                // The batch check runs after the listing query. Without a current acquisition
                // batch the finished listing is discarded and only the set-batch message is shown.
                if (!cs.initACQ(con)) {
                    xmlUtils.errorHTML(res, "请设置当前工作预订订单批次！");
                    con.close();
                    return;
                }

                String vendor = cs.getVNDNO();
                String vendorName = DbUtil.sqlSELECT(con, "select name from vendor where vendorno='" + vendor + "'");
                vendorName = vendorName.trim();

                // vendorInfo is inserted directly after each </NAVBAR> closing tag in the merged
                // XML, not merged at the end. If the result has no NAVBAR element, the vendor data
                // does not appear.
                String vendorInfo = "<VENDORCODE>" + vendor + "</VENDORCODE>\n"
                        + "<VENDORNAME>" + vendorName + "</VENDORNAME>";

                // The page number, filters and type are echoed so the next page request can repeat
                // them. The filter texts go through escapeText because they can hold SQL fragments
                // with quotes and comparison signs.
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + xmlUtils.escapeText(filter) + "</FILTER>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<BOOKTYPE>" + booktype + "</BOOKTYPE>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTERCOM>" + xmlUtils.escapeText(filtercom) + "</FILTERCOM>");
                // BVSIGN and SVSIGN repeat the vendor-source flags. When a flag was not sent, the
                // string concatenation writes the text null.
                sessionXML = sessionXML + "\n<BVSIGN>" + bvcontents + "</BVSIGN>";
                sessionXML = sessionXML + "<SVSIGN>" + svcontents + "</SVSIGN>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlString.replaceAll("</NAVBAR>", "</NAVBAR>\n" + vendorInfo);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if (cmdACT.equals("getVendorCodes")) {
                // Returns a small XML document that lists the distinct non-null vendor codes
                // recorded for one bookrecno. The response is written directly here instead of
                // going through xmlUtils, and no privilege check runs for this action.
                String bookrecno = req.getParameter("bookrecno");
                sql = "select distinct vendorcode from book_commend where bookrecno=? "
                        + "and vendorcode is not null";

                // Here the bookrecno is bound as a statement parameter rather than concatenated
                // into the text.
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, bookrecno);
                ResultSet rs = ps.executeQuery();
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version = '1.0' ?>" + "<VENDORCODES>");
                try {
                    // Codes that are blank after trimming are skipped. An exception while reading
                    // rows ends the loop without a message, so the client gets whatever rows were
                    // collected before it.
                    while (rs.next()) {
                        String vendorCode = rs.getString("vendorcode");
                        vendorCode = (vendorCode == null) ? "" : vendorCode.trim();
                        if (vendorCode.equals("")) {
                            continue;
                        }
                        // The value is read from the row again here, so it is written without
                        // trimming even though the blank test used the trimmed copy.
                        sb.append("<ROW><VENDORCODE>" + rs.getString("vendorcode") + "</VENDORCODE></ROW>");
                    }
                } catch (Exception e) {
                } finally {
                    // The result set and the statement are closed in separate try blocks, so a
                    // failure while closing one still lets the other close.
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                    try {
                        ps.close();
                    } catch (Exception e) {
                    }
                }
                sb.append("</VENDORCODES>");

                String CONTENTTYPEXML = "text/xml; charset=UTF-8";
                // The connection stays open here and is closed after the branch chain, as in the
                // other branches that complete normally.
                res.setStatus(HttpServletResponse.SC_OK);
                res.setContentType(CONTENTTYPEXML);
                PrintWriter out = res.getWriter();
                out.print(sb.toString());
                out.flush();
                out.close();
            } //根据所查询的批次显示所有的书目信息和书目的MARC记录
            else if (cmdACT.equals("bookCommendMarc") || cmdACT.equals("viewCommendMARC")) {
                // Shows recommended bibliographic records one MARC record at a time.
                // bookCommendMarc starts a browse by counting the matches and caching rows 0 to
                // 1000 in the CalSession. viewCommendMARC continues a browse using the startno and
                // totalno sent in the request.
                if (!us.hasPriv("BatchOrder_listBATCHMARC")) {
                    xmlUtils.errorHTML(res, "您没有批次书目MARC预订的权限！");
                    con.close();
                    return;
                }

                // marcno is a zero-based position over the whole result, not over the cached
                // window. It is reduced to a window offset further down.
                int marcno = (new Integer(req.getParameter("marcno"))).intValue();
                cs.getACQBatch();
                String filter = "";
                String filtercom = "";

                if (req.getParameter("filtercom") != null
                        && !req.getParameter("filtercom").equals("")) {
                    filtercom = req.getParameter("filtercom");
                }
                if (req.getParameter("filter") != null
                        && !req.getParameter("filter").equals("")) {
                    filter = req.getParameter("filter");
                }

                // For viewCommendMARC these values come from the request, so they have to describe
                // the window the CalSession currently holds for the window test below to pick the
                // right rows.
                int totalNUM = 0;
                int startNUM = 0;
                if (cmdACT.equals("viewCommendMARC")) {
                    startNUM = Integer.parseInt(req.getParameter("startno"));
                    totalNUM = Integer.parseInt(req.getParameter("totalno"));
                }

                String sqlcount;
                String tal1;
                // filtercom narrows the inner subquery over book_commend, and filter applies to
                // biblios outside it. Records with booktype 2 are excluded in every case, and only
                // recommendations with a positive bookrecno count.
                String base_sql = "select z.bookrecno,z.marccontent,z.FINISH,z.orderno from biblios z where  "
                        + "z.bookrecno in (select com.bookrecno from book_commend com where com.bookrecno>0 "
                        + filtercom + ")"
                        + filter
                        + " and z.booktype !=2";   //排除报刊
                // 取回前1000条数据，存入marcBT
                if (cmdACT.equals("bookCommendMarc")) {
                    // The count query reuses base_sql from its first "from". That is the outer
                    // from biblios, because the select list contains none, so the result is
                    // "select count(*) as total from biblios z where ..." with the same filters.
                    sqlcount = "select count(*) as total "
                            + base_sql.substring(base_sql.indexOf("from"));
                    tal1 = DbUtil.sqlSELECT(con, sqlcount);
                    // The strings "-1" and "0" both mean there is nothing to show. Any other value
                    // has to be numeric, or new Integer throws.
                    if (tal1.equals("-1") || tal1.equals("0")) {
                        totalNUM = 0;
                    } else {
                        totalNUM = new Integer(tal1).intValue();
                    }
                    startNUM = 0;
                    if (totalNUM > 0) {
                        // Rows startNUM to startNUM+1000 are fetched into a BulkTable and stored
                        // in the CalSession, which later viewCommendMARC requests read back.
                        marcBT = DbUtil.btQuery(con, startNUM, startNUM + 1000, base_sql);
                        cs.setmarcBT(marcBT);
                    }
                }
                if (totalNUM == 0) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                }
                // Positions past the end are clamped to the last record, so asking for a record
                // beyond the end shows the last one again.
                if (marcno >= totalNUM) {
                    marcno = totalNUM - 1;
                }

                // The cache covers positions startNUM to startNUM+999, and when this code sets
                // startNUM it is 0 or (marcno/1000)*1000, a multiple of 1000, so the offset is
                // marcno % 1000. Example: with startNUM=2000, marcno=2350 lies inside the window
                // and uses offset 350. With startNUM=0, marcno=2350 lies outside it, so startNUM
                // becomes 2000, rows 2000 to 3000 are loaded and cached, and the offset is again
                // 350.
                if (marcno >= startNUM && marcno < startNUM + 1000) {
                    marcBT = cs.getmarcBT();
                    marcno = marcno % 1000;
                } else {
                    startNUM = (marcno / 1000) * 1000;
                    marcno = marcno % 1000;
                    marcBT = DbUtil.btQuery(con, startNUM, startNUM + 1000, base_sql);
                    cs.setmarcBT(marcBT);
                }

                // marccontent holds the raw record that marcUtil parses. bookrecno and orderno
                // become strings by appending "", so a missing value turns into the text null.
                tmpS = (String) marcBT.getValue(marcno, "marccontent");

                String bookrecno = marcBT.getValue(marcno, "bookrecno") + "";
                String orderno = marcBT.getValue(marcno, "orderno") + "";
                // Two counts are packed into one xmlBatch call with "]]": all recommendations of
                // this record, and those still in state 0. When the result is longer than 23
                // characters, its first 23 are dropped before it goes into COMNUM.
                String sqlnum = "select count(*) as comnum from book_commend where  bookrecno=" + bookrecno
                        + "]]select count(*) as comnum_undeal from book_commend where  bookrecno=" + bookrecno
                        + " and state=0";
                String comnum = DbUtil.xmlBatch(con, sqlnum);
                if (comnum.length() > 23) {
                    comnum = comnum.substring(23);
                }

                // The marcUtil is built from the CNMARC defaults set at the top and the fixed
                // arguments as written, using the UTF8 encoding name.
                marc = new marcUtil(mType, bType, tmpS, "30", "31", "29",
                        "UTF8");

                marc.setBookRecno(bookrecno);
                // The bookrecno is stored in the CalSession before getACQXML and getHLDXML run,
                // because both read it back through cs.getBookRecno().
                cs.setBookRecno(bookrecno);
                String xmlACQ = marcUtil.getACQXML(con, cs.getBookRecno(), cs.getACQBatch());
                String xmlHLD = marcUtil.getHLDXML(con, cs.getBookRecno());
                // ALLDAT joins the record's acquisition, holdings and order history with the MARC
                // view. STARTNUM and TOTALNUM echo the window start and the total that
                // viewCommendMARC expects as startno and totalno.
                xmlString = "<ALLDAT>\n"
                        + "<ACQDAT>" + xmlACQ + "</ACQDAT>"
                        + "\n<HLDDAT>" + xmlHLD + "</HLDDAT>"
                        + "\n<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY>"
                        + cs.getPXML()
                        + sessionXML
                        + showMarc(cs, marc, marcno, startNUM, totalNUM)
                        + "\n<FILTER>" + filter + "</FILTER>"
                        + "\n<FILTERCOM>" + filtercom + "</FILTERCOM>"
                        + "\n<VENDORNO>" + cs.getVNDNO() + "</VENDORNO>"
                        + "\n<BUDGETNO>" + cs.getBudgetNO() + "</BUDGETNO>"
                        + "\n<ORDERNO>" + orderno + "</ORDERNO>"
                        + "\n<COMNUM>" + comnum + "</COMNUM>"
                        + "\n<STARTNUM>" + startNUM + "</STARTNUM>"
                        + "\n<TOTALNUM>" + totalNUM + "</TOTALNUM>"
                        + "\n</ALLDAT>";
                // Unlike the list branches, this page is transformed with the request's xsl
                // through showXSLPage.
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("bookCommendDetail")) {
                // Lists the individual recommendations behind one title. The default statement
                // selects by bookrecno. Periodicals with recno, or books with bvrecno, switch to
                // svrecno or bvrecno, and when bookrecno is also given the two keys are joined
                // with or, so rows filed under either key appear together.
                String bookrecno = req.getParameter("bookrecno");
                String xslPage = req.getParameter("xslPage");
                String booktype = req.getParameter("booktype");
                booktype = CommonUtil.sqlValidate(booktype);
                String recno = req.getParameter("recno");
                String bvrecno = req.getParameter("bvrecno");
                String libstr = "";

                // Every variant joins reader for contact data and p_comstate for STATETYPE and
                // STATENAME. That is an inner join, so a recommendation whose state has no
                // p_comstate row is left out.
                sql = "select com.rowid,com.rdid,com.libcode,com.state,to_char(com.regdate,'YYYY-MM-DD') as regdate,to_char(com.processtime,'YYYY-MM-DD') as processtime,com.processman,"
                        + "r.rdscore,r.rdname,r.rdlib,r.rdcfstate,r.rdunit,r.rdemail,r.rdsort1,r.rdsort2,r.rdsort3,r.rdsort4,r.rdsort5,"
                        + "s.STATETYPE,s.STATENAME,r.rdloginid,r.rdemail from book_commend com,reader r,p_comstate s where com.bookrecno="
                        + bookrecno + " and com.rdid=r.rdid "
                        + " and com.state=s.STATETYPE"
                        + libstr;

                if (booktype != null && booktype.equals("2")) {
                    if (recno != null && !recno.equals("")) {
                        sql = "select com.rowid,com.rdid,com.libcode,com.state,to_char(com.regdate,'YYYY-MM-DD') as regdate,to_char(com.processtime,'YYYY-MM-DD') as processtime,com.processman,r.rdscore,"
                                + "r.rdname,r.rdlib,r.rdcfstate,r.rdunit,r.rdemail,r.rdsort1,r.rdsort2,r.rdsort3,r.rdsort4,r.rdsort5,s.STATETYPE,s.STATENAME,r.rdloginid,r.rdemail  "
                                + "from book_commend com,reader r,p_comstate s where com.svrecno=" + recno
                                + " and com.rdid=r.rdid and com.state=s.STATETYPE"
                                + libstr;

                        if (bookrecno != null && !bookrecno.equals("")) {
                            sql = "select com.rowid,com.rdid,com.libcode,com.state,to_char(com.regdate,'YYYY-MM-DD') as regdate,to_char(com.processtime,'YYYY-MM-DD') as processtime,com.processman,r.rdscore,"
                                    + "r.rdname,r.rdlib,r.rdcfstate,r.rdunit,r.rdemail,r.rdsort1,r.rdsort2,r.rdsort3,r.rdsort4,r.rdsort5,s.STATETYPE,s.STATENAME,r.rdloginid,r.rdemail  "
                                    + "from book_commend com,reader r,p_comstate s where (com.bookrecno=" + bookrecno + " or com.svrecno=" + recno + ") "
                                    + "and com.rdid=r.rdid and com.state=s.STATETYPE"
                                    + libstr;

                        }
                    }
                } else {		//图书推荐
                    if (bvrecno != null && !bvrecno.equals("")) {
                        sql = "select com.rowid,com.rdid,com.libcode,com.state,to_char(com.regdate,'YYYY-MM-DD') as regdate,to_char(com.processtime,'YYYY-MM-DD') as processtime,com.processman,r.rdscore,"
                                + "r.rdname,r.rdlib,r.rdcfstate,r.rdunit,r.rdemail,r.rdsort1,r.rdsort2,r.rdsort3,r.rdsort4,r.rdsort5,s.STATETYPE,s.STATENAME,r.rdloginid,r.rdemail from book_commend com,reader r,p_comstate s where com.bvrecno="
                                + bvrecno + " and com.rdid=r.rdid"
                                + " and com.state=s.STATETYPE"
                                + libstr;

                        if (bookrecno != null && !bookrecno.equals("")) {
                            sql = "select com.rowid,com.rdid,com.libcode,com.state,to_char(com.regdate,'YYYY-MM-DD') as regdate,to_char(com.processtime,'YYYY-MM-DD') as processtime,com.processman,r.rdscore,"
                                    + "r.rdname,r.rdlib,r.rdcfstate,r.rdunit,r.rdemail,r.rdsort1,r.rdsort2,r.rdsort3,r.rdsort4,r.rdsort5,s.STATETYPE,s.STATENAME,r.rdloginid,r.rdemail  "
                                    + "from book_commend com,reader r,p_comstate s where (com.bookrecno=" + bookrecno + " or com.bvrecno=" + bvrecno + ") "
                                    + "and com.rdid=r.rdid and com.state=s.STATETYPE "
                                    + libstr;

                        }
                    }

                }

                // The state table query is appended as a second statement, so the batchXSL result
                // carries both the recommendation rows and the full list of states.
                sql += "]]select * from p_comstate";

                // 取小状态类型XML
                String csql = "select * from p_comstate";
                String statestr = DbUtil.sqlSELECT(con, csql);
                String stateXML = "<RETURN><STATE>" + statestr + "</STATE></RETURN>";

                // The fixed batchXSL mode is used here because the statement holds two queries,
                // whatever mod the request sent.
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                }

                // An empty result is shown with the all-processed message and the xslPage from the
                // request, not the list stylesheet.
                if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "该书目的荐购记录已全部处理!", xslPage);
                    con.close();
                    return;
                }

                // All three keys and the type are echoed. A key that was not sent appears as the
                // text null.
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<SVRECNO>" + recno + "</SVRECNO>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<BVRECNO>" + bvrecno + "</BVRECNO>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<BOOKTYPE>" + booktype + "</BOOKTYPE>");

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("bookCommendSetSign")) {
                // Changes recommendation states. It runs the statement text in sql with the mode
                // in mod through doDML, then writes one log entry and either redirects to moveurl
                // or shows a success message.
                if (!us.hasPriv("BookCommend_bookCommendSearch")) {
                    xmlUtils.errorHTML(res, "您没有处理荐购图书的权限！");
                    con.close();
                    return;
                }
                String moveurl = req.getParameter("moveurl");
                // No log entry is written and no redirect happens when doDML reports failure.
                retString = DbUtil.doDML(con, sql, mod);

                // matches("-1") behaves like equals here, because the regular expression -1
                // matches only that exact text.
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "改变状态操作失败!");
                } else {
                    // A bookrecno parameter with a stylesheet other than commendList.xsl marks a
                    // change to one recommended title, logged as 01302 with the three record keys
                    // and the new state. Anything else counts as a batch change and is logged as
                    // 01303 with the ISBN, a shortened title and the state.
                    if (req.getParameter("bookrecno") != null && !req.getParameter("xsl").equals("commendList.xsl")) {	//指直接处理某一种荐购书目
                        us.log(con, "01302", req.getParameter("bookrecno"), req.getParameter("svrecno"), req.getParameter("bvrecno"), req.getParameter("stateSign"));
                    } else {     //批量处理荐购书目
                        String title = req.getParameter("title");
                        //标题太长了
                        if (title != null && title.length() > 20) {
                            // The title is cut to 20 characters for the log. A 25-character title
                            // keeps its first 18 characters plus "..", exactly 20.
                            title = title.substring(0, 18) + "..";
                        }

                        us.log(con, "01303", "", req.getParameter("isbn"), title, req.getParameter("state"));
                    }

                    // moveurl can arrive as the literal text "null", which is treated the same as
                    // an absent value.
                    if (moveurl != null && !moveurl.equals("") && !moveurl.equals("null")) {
                        res.sendRedirect(moveurl);
                    } else {
                        xmlUtils.errorHTML(res, "改变状态操作成功!");
                    }
                }
            } else if (cmdACT.equals("adminCommend")) {	//从读者荐购信息出发，管理显示的荐购信息
                // Lists rows of commend, the free-text suggestions that RdCom_op inserts, joined
                // to reader, ten per page. filter and filtercom follow the join condition directly
                // and need a leading " and".
                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;
                String filter = "";
                String filtercom = "";

                if (req.getParameter("filtercom") != null
                        && !req.getParameter("filtercom").equals("")) {
                    filtercom = req.getParameter("filtercom");
                }
                if (req.getParameter("filter") != null
                        && !req.getParameter("filter").equals("")) {
                    filter = req.getParameter("filter");
                }

                sql = "select  com.rowid,com.RDID,com.BOOKTYPE,com.LIBCODE,com.TITLE,com.AUTHOR,com.ISBN,com.PUBLISHER,com.PUBDATE,"
                        + "com.CLASSNO,com.SUBJECT,to_char(com.REGDATE,'YYYY-MM-DD hh24:mi:ss') as regdate,com.STATE,to_char(com.PROCESSTIME,'YYYY-MM-DD hh24:mi:ss') as processtime,"
                        + "com.PROCESSMAN,com.VENDORCODE,com.COMMENDCOUNT,com.price,"
                        + "r.rdscore,r.rdname,r.rdlib,r.rdcfstate,r.rdunit,r.rdemail,r.rdsort1,r.rdsort2,r.rdsort3,r.rdsort4,r.rdsort5,r.rdloginid,r.rdemail from reader r, commend com where r.rdid=com.rdid "
                        + filter
                        + filtercom;

                // The count statement is made by cutting sql at its first "from". That works
                // because no selected column or alias contains the lowercase word, and adding one
                // would break the count query.
                String sqlcount = "select count(*) as total " + sql.substring(sql.indexOf("from"));

                xmlString = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 10, showpage);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                }

                if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                }
                // As in adminBookCommend, the vendor lookup needs a current acquisition batch, and
                // without one the finished list is replaced by the set-batch message.
                if (!cs.initACQ(con)) {
                    xmlUtils.errorHTML(res, "请设置当前工作预订订单批次！");
                    con.close();
                    return;
                }

                String vendor = cs.getVNDNO();
                String vendorName = DbUtil.sqlSELECT(con, "select name from vendor where vendorno='" + vendor + "'");
                vendorName = vendorName.trim();

                String vendorInfo = "<VENDORCODE>" + vendor + "</VENDORCODE>\n"
                        + "<VENDORNAME>" + vendorName + "</VENDORNAME>";

                xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter + "</FILTER>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTERCOM>" + filtercom + "</FILTERCOM>");
                // booktype is validated inline here because this branch never stores it in a
                // variable.
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<BOOKTYPE>" + CommonUtil.sqlValidate(req.getParameter("booktype")) + "</BOOKTYPE>");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlString.replaceAll("</NAVBAR>", "</NAVBAR>\n" + vendorInfo);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("commendDeal")) {

                // Searches biblios with whichever descriptive fields were sent. The rowid is only
                // echoed. Each field adds a clause that starts with " and". Values go through
                // StringUtil.changeForSafeSql and, except pubdate, are upper-cased before being
                // placed in a like pattern against the matching index table.
                String rowid = req.getParameter("rowid");
                String booktype = req.getParameter("booktype");
                booktype = CommonUtil.sqlValidate(booktype);
                String isbn = req.getParameter("isbn");
                String title = req.getParameter("title");
                String author = req.getParameter("author");
                String publisher = req.getParameter("publisher");
                String pubdate = req.getParameter("pubdate");
                String classno = req.getParameter("classno");
                String subject = req.getParameter("subject");

                sql = "";

                if (booktype == null || booktype.equals("")) {	//默认为普通图书，而不是报刊
                    booktype = "1";
                }

                // Each clause begins with " and", so the first one always starts at index 1, and
                // the substring further down relies on this.
                if (pubdate != null && !pubdate.equals("")) {
                    sql += " and pubdate like '%" + StringUtil.changeForSafeSql(pubdate) + "%' ";
                }

                if (isbn != null && !isbn.equals("")) {
                    sql += " and bookrecno in (select bookrecno from bib_isbnidx where   upper(isbn) like '%"
                            + StringUtil.changeForSafeSql(isbn.toUpperCase()) + "%')";
                }

                if (title != null && !title.equals("")) {
                    sql += " and bookrecno in (select bookrecno from bib_titidx where  upper(title) like '%"
                            + StringUtil.changeForSafeSql(title.toUpperCase()) + "%')";
                }

                if (author != null && !author.equals("")) {
                    sql += " and bookrecno in (select bookrecno from bib_autidx where  upper(author) like '%"
                            + StringUtil.changeForSafeSql(author.toUpperCase()) + "%')";
                }

                if (publisher != null && !publisher.equals("")) {
                    sql += " and bookrecno in (select bookrecno from bib_pubidx where  upper(publisher) like '%"
                            + StringUtil.changeForSafeSql(publisher.toUpperCase()) + "%')";
                }

                if (classno != null && !classno.equals("")) {
                    sql += " and bookrecno in (select bookrecno from bib_claidx where  upper(classno) like '%"
                            + StringUtil.changeForSafeSql(classno.toUpperCase()) + "%')";
                }

                if (subject != null && !subject.equals("")) {
                    sql += " and bookrecno in (select bookrecno from bib_subidx where  upper(subject) like '%"
                            + StringUtil.changeForSafeSql(subject.toUpperCase()) + "%')";
                }

                // 翻页送回的语句只在本会话中由此处生成过时才用
                Set commendDealSqls = (Set) session.getAttribute("commendDealSqls");
                // The set is created on first use. It is wrapped by Collections.synchronizedSet
                // because concurrent requests of one session can share it, and the LinkedHashSet
                // keeps the order in which statements were added.
                if (commendDealSqls == null) {
                    commendDealSqls = Collections.synchronizedSet(new LinkedHashSet());
                    session.setAttribute("commendDealSqls", commendDealSqls);
                }
                if (req.getParameter("sql") != null
                        && commendDealSqls.contains(req.getParameter("sql"))) {
                    sql = req.getParameter("sql");
                } else {
                    // Removing the first "and" turns the clauses into a where clause:
                    // indexOf("and") is 1, so substring(4) drops " and". With no field filled in,
                    // sql is empty, indexOf returns -1 and substring(2) throws, so a fresh search
                    // needs at least one field.
                    sql = " select bookrecno,AUTHOR, CLASSNO,PUBDATE,ISBN,ISSN, PAGE,PRICE,PUBLISHER,TITLE "
                            + "  from biblios where " + sql.substring(sql.indexOf("and") + 3) + " and booktype =" + booktype;
                    // Only statements built here are added, so a later paging request can send
                    // back exactly this text.
                    commendDealSqls.add(sql);
                }

                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;
                // This xmlAdmin overload takes no count statement. Pages hold ten rows, as in the
                // other staff lists.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 10, showpage);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                }

                if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                }

                xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<ROWID>" + rowid + "</ROWID>");
                // The statement is escaped before it is echoed in SQL, so the page can return it
                // unchanged for the membership test above.
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<SQL>" + xmlUtils.escapeText(sql) + "</SQL>");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("comMake")) {	//制订荐购的图书信息
                // Moves one reader suggestion from commend into book_commend for a chosen
                // bookrecno. It reads rdid, libcode, regdate, vendorcode and isprelend from the
                // suggestion row, inserts the recommendation under the operator's library, and
                // marks the suggestion as state 2 with the operator and the current time.
                String bookrecno = req.getParameter("bookrecno");
                String rowid = req.getParameter("rowid");

                sql = "select rdid,libcode,to_char(regdate,'YYYY-MM-DD') as regdate,vendorcode,isprelend from commend where rowid='" + rowid + "'";
                // The rowid is quoted directly, and sqlSELECT returns the selected columns joined
                // by "]]", which are split below.
                String getstr = DbUtil.sqlSELECT(con, sql);

                String rdid = "", libcode = "", regdate = "", vendorcode = "";
                String isPrelend = "0";
                // StringTokenizer treats "]]" as a set of delimiter characters and skips empty
                // tokens, so a column that is missing at the end of the result leaves its variable
                // at the default set above.
                StringTokenizer st = new StringTokenizer(getstr, "]]");
                if (st.hasMoreTokens()) {
                    rdid = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    libcode = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    regdate = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    vendorcode = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    isPrelend = st.nextToken();
                }
                // isPrelend is inserted without quotes, so it falls back to 0 rather than leaving
                // an empty value in the statement.
                if (isPrelend == null || isPrelend.equals("")) {
                    isPrelend = "0";
                }

                // An empty regdate becomes Oracle's sysdate keyword. Otherwise the YYYY-MM-DD text
                // from the select is wrapped in to_date with the same mask, so the original
                // registration day is kept.
                if (regdate == null || regdate.trim().equals("")) {
                    regdate = "sysdate";
                } else {
                    regdate = "to_date('" + regdate + "','YYYY-MM-DD')";
                }

                // LIBCODE comes from the operator's library, UserLib, not from the suggestion row.
                // The insert and the update travel together as one "]]"-separated string.
                sql = "insert into book_commend ("
                        + " RDID, BOOKRECNO, LIBCODE, REGDATE, VENDORCODE,isprelend) values ("
                        + "'" + rdid + "',"
                        + bookrecno + ","
                        + "'" + UserLib + "',"
                        + regdate + ","
                        + "'" + vendorcode + "',"
                        + isPrelend
                        + ")"
                        + "]]"
                        + "update commend set state=2,processtime=sysdate,processman='" + us.getLoginID() + "' where rowid='" + rowid + "'";

                // A "-1" result is reported with a message that points to an earlier
                // recommendation of the same title by this reader. Both outcomes are shown with
                // the xslpage from the request.
                retString = DbUtil.doDML(con, sql, mod);

                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "添加到荐购库失败,请查看该读者是否已经荐购过该书目!", req.getParameter("xslpage"));
                } else {
                    xmlUtils.errorHTML(res, "添加到荐购库成功!", req.getParameter("xslpage"));
                }

            } else if (cmdACT.equals("readerCOMMEND")) { //荐购通知

                // Shows the notification list. With a statement in sql it is paged at 15 rows, and
                // a "-1" or "0" result falls back to doSEL with a not-found message. The RDSESSION
                // block echoes the date range, state, send count and page.
                if (!us.hasPriv("BookCommend_readerCOMMEND")) {
                    xmlUtils.errorHTML(res, "您没有荐购通知读者的权限！");
                    con.close();
                    return;
                }

                String STARDATE = req.getParameter("STARDATE");
                String ENDDATE = req.getParameter("ENDDATE");
                String CMstate = req.getParameter("commendState");
                CMstate = CommonUtil.sqlValidate(CMstate);
                String pageNo = req.getParameter("pageNo");
                String sendCount = req.getParameter("sendCount"); //邮件发送次数
                // pageNo is 1-based like showpage elsewhere and has to be numeric, or
                // Integer.parseInt throws.
                int page = Integer.parseInt(pageNo) - 1;
                String message;
                String returnMsg = "";


                // An empty sql skips paging and goes straight to doSEL with the request's mod and
                // xsl.
                if (!sql.equals("")) {
                    xmlString = DbUtil.xmlAdmin(con, sql, xsl, 15, page);
                    if (xmlString.equals("-1") || xmlString.equals("0")) {

                        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                        returnMsg = "查找不到符合条件的记录！";
                    }
                } else {
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                }

                //取小状态类型XML
                String csql = "select *  from p_comstate order by statetype asc";
                String cstate = DbUtil.sqlSELECT(con, csql);

                // Only "<" is replaced before the statement is echoed inside FILTER, so comparison
                // signs in it do not start a new tag.
                if (sql.indexOf("<") != -1) {
                    sql = sql.replaceAll("<", "&lt;");
                }

                // CSTATE carries the ordered p_comstate rows as the "]]"-joined text that
                // sqlSELECT returned, not as XML rows.
                message = "<RDSESSION>\n<FILTER>" + sql + "</FILTER>\n"
                        + "<COUNT>" + sendCount + "</COUNT>\n"
                        + "<NOTIFY>" + "COMMEND" + "</NOTIFY>\n"
                        + "<CURPAGE>" + (page + 1) + "</CURPAGE>\n"
                        + "<STARDATE>" + ((STARDATE == null) ? "" : STARDATE) + "</STARDATE>\n"
                        + "<ENDDATE>" + ((ENDDATE == null) ? "" : ENDDATE) + "</ENDDATE>\n"
                        + "<CMSTATE>" + CMstate + "</CMSTATE>\n"
                        + "<MESSAGE>" + returnMsg + "</MESSAGE>\n"
                        + "<CSTATE>" + cstate + "</CSTATE>\n"
                        + "</RDSESSION>";
                xmlString = xmlUtils.xmlMerg(xmlString, message);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("addCOUNT")) {	//给相应的荐购记录，记数加1
                // Adds one to the notification counter of one recommendation, found by bookrecno
                // and rdid, or by bvrecno and rdid when bookrecno is empty. It then shows the same
                // 15-row page of the notification list again.
                if (!us.hasPriv("BookCommend_readerCOMMEND")) {
                    xmlUtils.errorHTML(res, "您没有荐购通知读者的权限！");
                    con.close();
                    return;
                }
                String bookrecno = req.getParameter("bookrecno");
                String rdid = req.getParameter("rdid");
                String STARDATE = req.getParameter("STARDATE");
                String ENDDATE = req.getParameter("ENDDATE");
                String sendCount = req.getParameter("sendCount");
                String pageNo = req.getParameter("pageNo");
                String CMstate = req.getParameter("commendState");
                CMstate = CommonUtil.sqlValidate(CMstate);
                String bvrecno = req.getParameter("bvrecno");

                int page = Integer.parseInt(pageNo) - 1;

                // sqlNum keeps only an optional minus sign and digits, so bookrecno " 42 " is
                // written as 42 and "4a" as null. Comparing with null is never true in SQL, so the
                // update then touches no rows.
                String addCountSQL = "update book_commend set count=count+1 where bookrecno=" + sqlNum(bookrecno) + " and rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
                if (bookrecno == null || bookrecno.equals("")) {		//只含无条码图书
                    addCountSQL = "update book_commend set count=count+1 where bvrecno=" + sqlNum(bvrecno) + " and rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
                }
                String msg = "";
                // The fixed oneDML mode is used here, whatever mod the request carried.
                String addF = DbUtil.doDML(con, addCountSQL, "oneDML");

                if (addF.equals("-1")) {
                    msg = "荐购通知记数失败！";
                } else {
                    msg = "荐购通知记数成功！";
                }


                // If the list is now empty, sql is cleared and mod is switched to nullXSL for the
                // doSEL call, and the counter message is replaced by the no-more-records text.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 15, page);
                if (xmlString.equals("-1") || xmlString.equals("0")) {
                    sql = "";
                    mod = "nullXSL";
                    msg = "已经没有符合条件的读者荐购记录了！";
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                }

                //取小状态类型XML
                String csql = "select *  from p_comstate order by statetype asc";
                String cstate = DbUtil.sqlSELECT(con, csql);

                if (sql.indexOf("<") != -1) {
                    sql = sql.replaceAll("<", "&lt;");
                }

                String msgXML = "<RDSESSION>\n<FILTER>" + sql + "</FILTER>\n"
                        + "<CURPAGE>" + (page + 1) + "</CURPAGE>\n"
                        + "<MESSAGE>" + msg + "</MESSAGE>\n"
                        + "<NOTIFY>" + "COMMEND" + "</NOTIFY>\n"
                        + "<COUNT>" + sendCount + "</COUNT>\n"
                        + "<STARDATE>" + ((STARDATE == null) ? "" : STARDATE) + "</STARDATE>\n"
                        + "<ENDDATE>" + ((ENDDATE == null) ? "" : ENDDATE) + "</ENDDATE>\n"
                        + "<CMSTATE>" + CMstate + "</CMSTATE>\n"
                        + "<CSTATE>" + cstate + "</CSTATE>\n"
                        + "</RDSESSION>";
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("linkSendMAIL")) { //荐购邮件发送页面
                // Prepares the compose-mail page for one recommendation. It gathers the reader's
                // name and e-mail, title data from biblios (or from book_vendor when bookrecno is
                // empty), the state name and the library's template, then fills placeholders such
                // as {name} and {book}.
                String rdid = req.getParameter("rdid");
                String state = req.getParameter("state");
                String regdate = req.getParameter("regdate");
                String bookrecno = req.getParameter("bookrecno");
                String bvrecno = req.getParameter("bvrecno");

                //取数据库中读者的姓名与Email地址
                String rdSQL = "select rdname,rdemail from reader where rdid='" + rdid + "'";
                //取书目信息的SQL语句
                String bookSQL = "select title,isbn,author,subject,publisher,summary from biblios where bookrecno=" + bookrecno;
                if (bookrecno == null || bookrecno.equals("")) {		//只含无条码图书
                    bookSQL = "select title,isbn,author,subject,publisher,summary from book_vendor where recno=" + bvrecno;
                }

                String rdName = "", rdEmail = "", infoRS = "", bookRS = "";

                infoRS = DbUtil.sqlSELECT(con, rdSQL);
                // The library's full name for the {libName} placeholder is looked up from the
                // operator's library code.
                String libName = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + UserLib + "'");

                // String.split drops trailing empty strings, so a reader with no e-mail address
                // yields one element instead of two and is rejected the same way as a reader who
                // is not found. A result with more than two parts is rejected too.
                String[] rdInfo = infoRS.split("]]");
                //对返回的数据进行判断
                if (infoRS.equals("-1") || infoRS.equals("") || rdInfo.length != 2) {
                    xmlUtils.errorHTML(res, "查找不到该读者的Email地址！");
                    con.close();
                    return;
                } else if (rdInfo.length == 2) {
                    rdName = rdInfo[0];
                    rdEmail = rdInfo[1];
                }


                //提取出相应的书目信息
                bookRS = DbUtil.sqlSELECT(con, bookSQL);
                // A "-1" or empty title lookup stops the page before any template work.
                if (bookRS.equals("-1") || bookRS.equals("")) {
                    xmlUtils.errorHTML(res, "查找不到这本书的信息！");
                    con.close();
                    return;
                }

                String title = "", isbn = "", author = "", subject = "", publisher = "", summary = "";
                // Book fields are read in select order. StringTokenizer skips empty tokens, so
                // empty columns at the end keep their empty-string defaults.
                StringTokenizer st = new StringTokenizer(bookRS, "]]");
                if (st.hasMoreTokens()) {
                    title = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    isbn = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    author = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    subject = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    publisher = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    summary = st.nextToken();
                }

                // The numeric state from the request is replaced by its name from p_comstate when
                // the lookup returns something other than blank or "-1". Otherwise the code itself
                // appears in the mail.
                String tmpState = DbUtil.sqlSELECT(con, "select statename  from p_comstate where statetype=" + state);
                if (!tmpState.trim().equals("") && !tmpState.trim().equals("-1")) {
                    state = tmpState;
                }


                Date sendDate = new Date();
                // Date.toLocaleString formats with the JVM's default locale, and only the text
                // before the first space is kept for the {date} placeholder.
                String dateString = sendDate.toLocaleString();

                dateString = dateString.substring(0, dateString.indexOf(" "));

                StringBuffer bookBuff = new StringBuffer();
                bookBuff.append("============书目的简要信息===========\n");
                bookBuff.append("\n题名：" + title);
                bookBuff.append("\nISBN：" + isbn);
                bookBuff.append("\n著者：" + author);
                bookBuff.append("\n主题：" + subject);
                bookBuff.append("\n出版社：" + publisher);
                bookBuff.append("\n提要：" + summary);
                bookBuff.append("\n==================================\n");

                // Default template and subject, used when P_LIBPARA has no non-blank values for
                // this library. The placeholders are replaced below with replaceAll, so the braces
                // are escaped there as regular-expression characters.
                String model_contents = "{name}：\n"
                        + "\t您好！您在时间：{comDate} 荐购的书{comState}\n"
                        + "{book}\n"
                        + "\t\t\t\t\t\t\t\t                {libName}\n"
                        + "                                 {date}";

                String model_subject = "荐购邮件通知";
                sql = "select MODELCOMSUBJECT,MODELCOMMEND from P_LIBPARA where libcode='" + UserLib + "'";
                String rest = DbUtil.sqlSELECT(con, sql);
                // The library's stored subject and body each override a default only when they are
                // not blank after trimming.
                if (rest != null && !"".equals(rest.trim()) && !rest.equals("-1")) {
                    String s = rest.split("\\]\\]")[0].trim();
                    String c = rest.split("\\]\\]")[1].trim();
                    if (!"".equals(s)) {
                        model_subject = s;
                    }
                    if (!"".equals(c)) {
                        model_contents = c;
                    }

                }
                // Each placeholder is replaced wherever it occurs, in the stored template as well
                // as in the default one.
                model_contents = model_contents.replaceAll("\\{name\\}", rdName);
                model_contents = model_contents.replaceAll("\\{comDate\\}", regdate);
                model_contents = model_contents.replaceAll("\\{comState\\}", state);
                model_contents = model_contents.replaceAll("\\{book\\}", bookBuff.toString());
                model_contents = model_contents.replaceAll("\\{libName\\}", libName);
                model_contents = model_contents.replaceAll("\\{date\\}", dateString);

                // MAILINFO gathers the data the mail page needs. CC and BCC start empty, and
                // NOTIFY is set to commend.
                String mailINFO = "<MAILINFO>"
                        + "<RDID>" + rdid + "</RDID>\n"
                        + "<RDNAME>" + rdName + "</RDNAME>\n"
                        + "<ADDRESS>" + rdEmail + "</ADDRESS>\n"
                        + "<NOTIFY>" + "commend" + "</NOTIFY>\n"
                        + "<CC>" + "</CC>\n"
                        + "<BCC>" + "</BCC>\n"
                        + "<SUBJECT>" + model_subject + "</SUBJECT>\n"
                        + "<BOOKRECNO>" + bookrecno + "</BOOKRECNO>\n"
                        + "<CONTENTS>" + model_contents + "</CONTENTS>\n"
                        + "</MAILINFO>";
                // The SMTP user list from smtpserver is rendered with the request's mod and xsl,
                // and the mail data is merged into that result.
                sql = "select userid from smtpserver";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //输出Session中的信息
                xmlString = xmlUtils.xmlMerg(xmlString, mailINFO);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } // 自动发送邮件设置页面
            else if (cmdACT.equals("linkAutoMAIL")) {
                // Shows the automatic-mail settings page. The time limit, the send-count limit and
                // the operator's library are echoed in LIMIT next to the result of running sql
                // with mod and xsl.
                if (!us.hasPriv("BookCommend_readerCOMMEND")) {
                    xmlUtils.errorHTML(res, "您没有荐购通知读者的权限！");
                    con.close();
                    return;
                }
                String timeLimit = req.getParameter("Tlimit");
                String countLimit = req.getParameter("sendCount");

                String mailXML = "<LIMIT>\n"
                        + "<TIME>" + timeLimit + "</TIME>\n"
                        + "<LIBCODE>" + UserLib + "</LIBCODE>\n"
                        + "<COUNT>" + countLimit + "</COUNT>\n"
                        + "</LIMIT>";

                // The request's sql, mod and xsl go to doSEL as received.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //输出Session中的信息
                xmlString = xmlUtils.xmlMerg(xmlString, mailXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("RdComBatch_op")) { //专项查重批次

                // Reader-facing list of the p_batch rows with type 3 and sign 0.
                sql = "select rowid,batchno,libcode,vendorno,budgetno,type,sign,to_char(createdate,'YYYY-MM-DD') as createdate,memoinfo from p_batch where type=3 and sign=0";
                // Mode and stylesheet are fixed here rather than taken from the request.
                xmlString = DbUtil.doSEL(con, sql, "oneXSL", "RdComBatch_op.xsl");

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } //根据专项查重批次条件，显示批次中的信息
            else if (cmdACT.equals("RdComBatchList_op")) {
                // Lists the titles of one book_vendor batch with the number of recommendations for
                // each, 20 per page, with showpagebib 1-based in the request.
                String batchno = req.getParameter("batchno");
                String batchlib = req.getParameter("batchlib");
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;

                // The (+) on c.bvrecno keeps titles nobody has recommended, and for them
                // count(c.bvrecno) is 0 because count skips nulls.
                String sqlBIB = " select z.recno,z.batchno,z.vendorno,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN,z.ISSN, "
                        + "z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,z.HOLDCOUNT,z.LIBHOLDCOUNT,z.ORDERCOUNT,z.LIBORDERCOUNT,"
                        + "nvl(count(c.bvrecno),0) as comnum from book_vendor z,book_commend c "
                        + "where  z.recno=c.bvrecno(+) and z.batchno='" + batchno + "'"
                        + " group by (z.recno,z.batchno,z.vendorno,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN,z.ISSN,z.PAGE,z.PRICE,"
                        + "z.PUBLISHER,z.TITLE,z.HOLDCOUNT,z.LIBHOLDCOUNT,z.ORDERCOUNT,z.LIBORDERCOUNT)";
                String sqlcount = "select count(recno) as total from book_vendor where batchno='" + batchno + "'";
                // The count statement counts the batch's book_vendor rows directly rather than the
                // groups of the main query.
                String xmlBib = DbUtil.xmlAdmin(con, sqlBIB, sqlcount, xsl, 20, showpagebib);
                // Everything before the first <ROWSET> is dropped so the rows can sit inside
                // BIBDAT. If the tag is absent, the result is embedded unchanged.
                if (xmlBib.indexOf("<ROWSET>") != -1) {
                    xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
                }

                StringBuffer xmlBuff = new StringBuffer();
                xmlBuff.append("<ALLDAT>\n");
                xmlBuff.append("<BIBDAT>\n").append(xmlBib);
                xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
                xmlBuff.append("\n</BIBDAT>\n");
                xmlBuff.append("\n<BATCHNO>").append(batchno).append("</BATCHNO>");
                xmlBuff.append("\n<BATCHLIB>").append(batchlib).append("</BATCHLIB>");
                xmlBuff.append("\n<XSL>").append(xsl).append("</XSL>");
                // The library list from WebReader.getLibcodeList goes into LIBCODE, next to the
                // batch number and library sent in the request.
                xmlBuff.append("\n<LIBCODE>").append(WebReader.getLibcodeList(con)).append("</LIBCODE>");
                xmlBuff.append("\n</ALLDAT>");


                xmlUtils.showXSLPage(res, xmlBuff.toString(), xsl);
            } else if (cmdACT.equals("RdComSearch_op")) { //查询书目信息
                // Without a sqlBIB parameter the first search lists at most 50 biblios rows. Later
                // pages send the statement back as sqlBIB, and every occurrence of "z.createtime,"
                // is removed from it before it runs.
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                String sqlBIB = req.getParameter("sqlBIB");
                if (sqlBIB == null || sqlBIB.equals("")) {
                    StringBuffer sqlBff = new StringBuffer();
                    sqlBff.append(" select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR,");
                    sqlBff.append(" a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE,");
                    sqlBff.append(" a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE,");
                    sqlBff.append(" a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH");
                    sqlBff.append("  from biblios a where rownum<51 order by a.bookrecno desc");
                    sqlBIB = sqlBff.toString();

                } else {
                    if (sqlBIB.indexOf("z.createtime") != -1) {

                        sqlBIB = sqlBIB.replace("z.createtime,", "");
                    }
                }

                // Pages hold 20 rows. This overload takes no count statement.
                String xmlBib = DbUtil.xmlAdmin(con, sqlBIB, xsl, 20, showpagebib);

                if (xmlBib.indexOf("<ROWSET>") != -1) {
                    xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
                }

                StringBuffer xmlBuffer = new StringBuffer();
                xmlBuffer.append("<ALLDAT>\n");
                xmlBuffer.append("<BIBDAT>\n").append(xmlBib);
                xmlBuffer.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
                xmlBuffer.append("\n</BIBDAT>\n");
                xmlBuffer.append("\n<XSL>").append(xsl).append("</XSL>");
                // The statement is echoed through xmlUtils.formatXML so it can come back as sqlBIB
                // on the next page request.
                xmlBuffer.append("\n<SQLBIB>").append(xmlUtils.formatXML(sqlBIB)).append("</SQLBIB>");
                xmlBuffer.append("\n<LIBCODE>").append(WebReader.getLibcodeList(con)).append("</LIBCODE>");
                xmlBuffer.append("\n</ALLDAT>");

                xmlUtils.showXSLPage(res, xmlBuffer.toString(), xsl);
            } else if (cmdACT.equals("RdCommend_op")) {
                // Adds recommendations for one reader, and an empty rdid is refused at once.
                // Without a libcode parameter the operator's own library is used.
                String rdid = req.getParameter("rdid");
                if (rdid == null || rdid.equals("")) {
                    xmlUtils.errorHTML(res, "读者证号不能为空!");
                    con.close();
                    return;
                }
                String bookrecno = req.getParameter("bookrecno");
                String libcode = req.getParameter("libcode");
                if (libcode == null || libcode.equals("")) {
                    libcode = us.getLibcode();
                }

                sql = "";
                // bookrecno holds entries separated by "]", each of the form
                // bookrecno:svrecno:bvrecno. For example "12:5]::7" gives one row with bookrecno
                // 12 and svrecno 5, and another with only bvrecno 7. Blank parts become SQL null.
                StringTokenizer st = new StringTokenizer(bookrecno, "]");
                while (st.hasMoreTokens()) {
                    String[] arrtmp = st.nextToken().split(":");
                    String bookrecnoStr = "null";
                    String svrecnoStr = "null";
                    String bvrecnoStr = "null";

                    // Each part later passes through sqlNum, so non-numeric text also becomes
                    // null. A trailing empty part is dropped by split and keeps the default
                    // "null".
                    if (arrtmp.length > 0) {
                        bookrecnoStr = arrtmp[0];
                        if (bookrecnoStr.trim().equals("")) {
                            bookrecnoStr = "null";
                        }
                    }
                    if (arrtmp.length > 1) {
                        svrecnoStr = arrtmp[1];
                        if (svrecnoStr.trim().equals("")) {
                            svrecnoStr = "null";
                        }
                    }
                    if (arrtmp.length > 2) {
                        bvrecnoStr = arrtmp[2];
                        if (bvrecnoStr.trim().equals("")) {
                            bvrecnoStr = "null";
                        }
                    }
                    if (!sql.equals("")) {
                        sql += " ]] ";
                    }
                    sql += "insert into book_commend (rdid , bookrecno,svrecno,bvrecno,libcode)"
                            + " values ('" + StringUtil.changeForSafeSql(rdid) + "',"
                            + sqlNum(bookrecnoStr) + "," + sqlNum(svrecnoStr) + "," + sqlNum(bvrecnoStr) + ",'"
                            + StringUtil.changeForSafeSql(libcode) + "')";
                }

                // All inserts, joined with " ]] ", are sent to doDML in one call.
                retString = DbUtil.doDML(con, sql, mod);

                //因主键约束的原因,荐购重复时,表明中国记录已经被荐购量.采用此法,输出该推荐结果的次数,或推荐的人数.
                //此变量用来表示推荐荐购结果的结束,当单条推荐时则告知读者该该书已经被荐购(荐购成功),当批量操作时不显示该变量.所以值为空字符串.
                String counts = "";
                // Only a single entry, one without "]", gets a count of existing recommendations
                // for the failure message. bookrecno combined with svrecno or bvrecno is counted
                // with or; otherwise whichever single key is present is used.
                if (bookrecno.indexOf("]") == -1) { //单条推荐
                    String bookrecnoStr = "";
                    String svrecnoStr = "";
                    String bvrecnoStr = "";
                    String[] arrtmp = bookrecno.split(":");
                    String sql_count = "";

                    if (arrtmp.length > 0) {
                        bookrecnoStr = arrtmp[0];
                    }
                    if (arrtmp.length > 1) {
                        svrecnoStr = arrtmp[1];
                    }
                    if (arrtmp.length > 2) {
                        bvrecnoStr = arrtmp[2];
                    }

                    if (!svrecnoStr.trim().equals("") && !bookrecnoStr.trim().equals("")) {
                        sql_count = "select count(*) as counts from book_commend where bookrecno="
                                + bookrecnoStr + " or svrecno=" + svrecnoStr;
                    } else if (!bvrecnoStr.trim().equals("") && !bookrecnoStr.trim().equals("")) {
                        sql_count = "select count(*) as counts from book_commend where bookrecno="
                                + bookrecnoStr + " or bvrecno=" + bvrecnoStr;
                    } else if (!bookrecnoStr.trim().equals("")) {
                        sql_count = "select count(*) as counts from book_commend where bookrecno="
                                + bookrecnoStr;
                    } else if (!svrecnoStr.trim().equals("")) {
                        sql_count = "select count(*) as counts from book_commend where svrecno="
                                + svrecnoStr;

                    } else if (!bvrecnoStr.trim().equals("")) {
                        sql_count = "select count(*) as counts from book_commend where bvrecno="
                                + bvrecnoStr;
                    }
                    // The count text is built even when the insert succeeds, but only the failure
                    // message shows it.
                    counts = "累计推荐人数：" + DbUtil.sqlSELECT(con, sql_count);
                }

                String message = "";
                if (!retString.equals("-1")) {
                    message = "荐购操作成功!";
                } else {
                    message = "每个读者只能荐购同一书目一次!" + counts;
                }
                xmlUtils.errorHTML(res, message);

            } //显示在OPAC中读者自行荐购的页面
            else if (cmdACT.equals("RdComSelf_op")) {
                // Loads the library list and book types for the reader's suggestion form, shown
                // with RdCom_op.xsl.
                sql = "select libcode,simplename from p_libcode ]] select TYPENO,TYPENAME from p_booktype";
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", "RdCom_op.xsl");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } //显示在OPAC中的登录用户添加自行购书信息
            else if (cmdACT.equals("RdCom_op")) {
                // Stores a reader's free-text suggestion in commend. Text fields are quoted after
                // StringUtil.changeForSafeSql, and booktype is written without quotes after
                // CommonUtil.sqlValidate.
                String rdid = req.getParameter("rdid");
                String libcode = req.getParameter("LIBCODE");
                String booktype = req.getParameter("BOOKTYPE");
                booktype = CommonUtil.sqlValidate(booktype);
                String title = req.getParameter("TITLE");
                String isbn = req.getParameter("ISBN");
                String author = req.getParameter("AUTHOR");
                String publisher = req.getParameter("PUBLISHER");
                String pubdate = req.getParameter("PUBDATE");
                String classno = req.getParameter("CLASSNO");
                String subject = req.getParameter("SUBJECT");

                StringBuffer insertSqlBuff = new StringBuffer();

                insertSqlBuff.append("insert into commend (rdid,libcode,booktype,title,isbn,author,publisher,pubdate,classno,subject) values (");
                insertSqlBuff.append("'").append(StringUtil.changeForSafeSql(rdid));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(libcode));
                insertSqlBuff.append("',").append(booktype);
                insertSqlBuff.append(",'").append(StringUtil.changeForSafeSql(title));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(isbn));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(author));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(publisher));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(pubdate));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(classno));
                insertSqlBuff.append("','").append(StringUtil.changeForSafeSql(subject));
                insertSqlBuff.append("')");

                // Any doDML result other than "-1" is reported as success.
                retString = DbUtil.doDML(con, insertSqlBuff.toString(), mod);

                String message = "";
                if (!retString.equals("-1")) {
                    message = "荐购操作成功!";
                } else {
                    message = "荐购操作失败!";
                }
                xmlUtils.errorHTML(res, message);
            } //显示在OPAC中的登录用户的所有的荐购信息
            else if (cmdACT.equals("RdComHistory_op")) {
                // Shows recommendations that point to a bibliographic record, newest first, 20 per
                // page.
                String libcode = us.getLibcode();
                String libStr = "";
                // A libcode of 999 sees all libraries, and any other libcode is limited to its own
                // rows.
                if (!libcode.equals("999")) {
                    libStr = "and c.libcode ='" + libcode + "'";
                }
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                sql = " select c.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,c.libcode, z.PUBLISHER,z.TITLE,c.state,to_char(c.regdate,'YYYY-MM-DD') as regdate,r.rdid,r.rdname,r.rdemail,r.rdloginid  from "
                        + "biblios z,book_commend c,reader r where z.bookrecno(+)=c.bookrecno and c.rdid=r.rdid(+) and c.bookrecno is not null "
                        + libStr
                        + " order by c.regdate desc";
                String sqlcount = "select count(c.bookrecno) as total from biblios z,book_commend c,reader r where z.bookrecno(+)=c.bookrecno and c.rdid=r.rdid(+) and c.bookrecno is not null "
                        + libStr;
                // The (+) joins keep recommendations whose biblios or reader row is absent, with
                // those columns empty.
                String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);

                if (xmlBib.indexOf("<ROWSET>") != -1) {
                    xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
                }

                // The page is wrapped in ROWSET together with the session data and is always
                // rendered with RdComHistory_op.xsl, even though xmlAdmin received the request's
                // xsl.
                StringBuffer xmlBuff = new StringBuffer();
                xmlBuff.append("<ROWSET>\n");
                xmlBuff.append("<BIBDAT>\n").append(xmlBib);
                xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
                xmlBuff.append("\n</BIBDAT>\n");
                xmlBuff.append(sessionXML);
                xmlBuff.append("\n</ROWSET>");

                xmlUtils.showXSLPage(res, xmlBuff.toString(), "RdComHistory_op.xsl");
            } else if (cmdACT.equals("RdComHistory_ser_op")) {//显示在OPAC中的登录用户的所有连续来源的荐购信息
                // Same listing for recommendations of serial vendor records: rows joined to
                // ser_vendor through svrecno that have no bookrecno.
                String libcode = us.getLibcode();
                String libStr = "";
                if (!libcode.equals("999")) {
                    libStr = "and c.libcode ='" + libcode + "'";
                }
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                sql = " select z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.frequency,c.libcode, z.PUBLISHER,z.TITLE,c.state,to_char(c.regdate,'YYYY-MM-DD') as regdate,r.rdid,r.rdname,r.rdemail,r.rdloginid  from "
                        + "ser_vendor z,book_commend c,reader r where z.recno=c.svrecno and c.rdid = r.rdid(+) and c.bookrecno is null "
                        + libStr
                        + " order by c.regdate desc";
                String sqlcount = "select count(*) as total from ser_vendor z,book_commend c,reader r where z.recno=c.svrecno and c.rdid = r.rdid(+) and c.bookrecno is null "
                        + libStr;
                String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);

                if (xmlBib.indexOf("<ROWSET>") != -1) {
                    xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
                }

                StringBuffer xmlBuff = new StringBuffer();
                xmlBuff.append("<ALLDAT>\n");
                xmlBuff.append("<BIBDAT>\n" + xmlBib);
                xmlBuff.append("\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>");
                xmlBuff.append("\n</BIBDAT>\n");
                xmlBuff.append("/n<CMDACT>" + cmdACT + "</CMDACT>");
                xmlBuff.append("\n</ALLDAT>");

                xmlUtils.showXSLPage(res, xmlBuff.toString(), xsl);
            } else if (cmdACT.equals("RdComHistory_ven_op")) {//显示在OPAC中的登录用户的所有缺书无条码信息
                // Same listing for book_vendor records joined through bvrecno with no bookrecno.
                // This view is rendered with RdComHistory_ser_op.xsl.
                String libcode = us.getLibcode();
                String libStr = "";
                if (!libcode.equals("999")) {
                    libStr = "and c.libcode ='" + libcode + "'";
                }
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                sql = " select z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.frequency,c.libcode, z.PUBLISHER,z.TITLE,c.state,to_char(c.regdate,'YYYY-MM-DD') as regdate,r.rdid,r.rdname,r.rdemail,r.rdloginid  from "
                        + "book_vendor z,book_commend c,reader r where z.recno=c.bvrecno and c.rdid = r.rdid(+) and c.bookrecno is null "
                        + libStr
                        + " order by c.regdate desc";
                String sqlcount = "select count(*) as total from book_vendor z,book_commend c,reader r where z.recno=c.bvrecno and c.rdid = r.rdid(+) and c.bookrecno is null "
                        + libStr;
                String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);

                if (xmlBib.indexOf("<ROWSET>") != -1) {
                    xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
                }

                StringBuffer xmlBuff = new StringBuffer();
                xmlBuff.append("<ALLDAT>\n");
                xmlBuff.append("<BIBDAT>\n").append(xmlBib);
                xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
                xmlBuff.append("\n</BIBDAT>\n");
                xmlBuff.append(sessionXML);
                xmlBuff.append("/n<CMDACT>").append(cmdACT).append("</CMDACT>");
                xmlBuff.append("\n</ALLDAT>");

                xmlUtils.showXSLPage(res, xmlBuff.toString(), "RdComHistory_ser_op.xsl");
            } else if (cmdACT.equals("RdComHistory_new_op")) {//显示在OPAC中的登录用户自行选购的信息
                // Lists the free-text suggestions in commend, newest registration first. The
                // library restriction applies to the suggestion's own libcode.
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                String libcode = us.getLibcode();
                String libStr = "";
                if (!libcode.equals("999")) {
                    libStr = "and z.libcode ='" + libcode + "'";
                }
                sql = " select z.AUTHOR, z.CLASSNO,z.ISBN,z.subject,z.libcode,z.booktype, z.PUBLISHER,z.TITLE,Z.state,to_char(z.regdate,'YYYY-MM-DD') as regdate,to_char(z.processtime,'YYYY-MM-DD') as processtime,z.processman,r.rdid,r.rdname,r.rdemail,r.rdloginid  from "
                        + "commend z,reader r where  z.rdid = r.rdid(+) "
                        + libStr
                        + " order by z.regdate desc";
                String sqlcount = "select count(*) as total from commend z,reader r where  z.rdid = r.rdid(+) "
                        + libStr;
                String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);

                if (xmlBib.indexOf("<ROWSET>") != -1) {
                    xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
                }

                StringBuffer xmlBuff = new StringBuffer();
                xmlBuff.append("<ALLDAT>\n");
                xmlBuff.append("<BIBDAT>\n" + xmlBib);
                xmlBuff.append("\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>");
                xmlBuff.append("\n</BIBDAT>\n");
                xmlBuff.append("/n<CMDACT>" + cmdACT + "</CMDACT>");
                xmlBuff.append("\n</ALLDAT>");

                xmlUtils.showXSLPage(res, xmlBuff.toString(), xsl);
            } //列出批次连续出版物信息
            else if (cmdACT.equals("RdCom_ser_list_op")) {
                // Lists the serial batches in p_serbatch with type 1 and sign 0 for the
                // reader-facing page.
                sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE from p_serbatch where type = 1 and sign=0 ";
                xmlString = DbUtil.doSEL(con, sql, "oneXSL", "RdCom_ser_list_op.xsl");

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } //显示续订期刊批次中的信息
            else if (cmdACT.equals("Rdcom_ser_batch_op")) {
                // Works like RdComBatchList_op but for a serial batch in ser_vendor, counting
                // recommendations through svrecno.
                String batchno = req.getParameter("batchno");
                String batchlib = req.getParameter("batchlib");
                String xmlBib;
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                String sqlBIB = " select z.recno,z.vendorno,z.ordyear,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,"
                        + "z.ISBN,z.ISSN, z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,z.frequency,nvl(count(c.svrecno),0) as comnum "
                        + " from ser_vendor z,book_commend c where z.recno=c.svrecno(+) and z.batchno='" + batchno + "'"
                        + " group by(z.recno,z.vendorno,z.ordyear,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN,z.ISSN,z.PAGE,z.PRICE,z.PUBLISHER,"
                        + "z.TITLE,z.frequency)";
                String sqlcount = "select count(recno) as total from ser_vendor where batchno='" + batchno + "'";
                xmlBib = DbUtil.xmlAdmin(con, sqlBIB, sqlcount, xsl, 20, showpagebib);
                // Here the first 23 characters of the xmlAdmin result are dropped instead of
                // cutting at <ROWSET>.
                if (xmlBib.length() > 23) {
                    xmlBib = xmlBib.substring(23);
                }

                StringBuffer xmlBuff = new StringBuffer();
                xmlBuff.append("<ROWSET>\n");
                xmlBuff.append("<BIBDAT>\n").append(xmlBib);
                xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
                xmlBuff.append("\n</BIBDAT>\n");
                xmlBuff.append("\n<BATCHNO>").append(batchno).append("</BATCHNO>");
                xmlBuff.append("<BATCHLIB>").append(batchlib).append("</BATCHLIB>");
                xmlBuff.append("\n<LIBCODE>").append(WebReader.getLibcodeList(con)).append("</LIBCODE>");
                xmlBuff.append(sessionXML);
                xmlBuff.append("\n</ROWSET>");
                xmlUtils.showXSLPage(res, xmlBuff.toString(), "Rdcom_ser_batch_op.xsl");
            } else if (cmdACT.equals("listRepeatCommend")) { //显示重复的荐购数据
                // Lists every row but one in each group of duplicate suggestions: a row is shown
                // when its rowid is not the largest in its group. The filter has to complete the
                // subquery, for example " group by rdid,title". Without a filter the subquery
                // forms one group, so every state-1 row except the one with the highest rowid in
                // the table is listed.
                String filter = req.getParameter("filter");
                sql = "select rowid,rdid,title,author,isbn,publisher,pubdate,price,classno from commend b where b.rowid not in(select max(a.rowid) from commend a";
                if (filter != null && !filter.equals("")) {
                    sql += filter + ")";
                } else { //默认规则  state=1或者是未处理的
                    sql += ") and b.state=1";
                }
                // Pages hold ten rows and showpage is 1-based, as in the other staff lists.
                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;

                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 10, showpage);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                }

                if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                }


                xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<SQL>" + sql + "</SQL>");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("delRepeat")) { //删除重复的荐购数据
                String filter = req.getParameter("filter");
                sql = "delete from commend b where b.rowid not in(select max(a.rowid) from commend a";
                if (filter != null && !filter.equals("")) {
                    sql += filter + ")";
                } else {
                    sql += ") and b.state=1";
                }

                // Deletes the suggestions whose rowids arrive as BOOKID values, one statement per
                // rowid. The text is reset after each delete so rowids do not pile up, and
                // failures are counted rather than stopping the loop.
                sql = "delete from commend where rowid=";
                String retStr = "";
                int success_num = 0, error_num = 0;
                // A "-1" from sqlDML counts as a failure, and any other result counts as a deleted
                // row.
                String[] rows = req.getParameterValues("BOOKID");
                for (int i = 0; i < rows.length; i++) {
                    sql += "'" + StringUtil.changeForSafeSql(rows[i]) + "'";
                    retStr = DbUtil.sqlDML(con, sql);
                    if (retStr.equals("-1")) {
                        error_num++;
                    } else {
                        success_num++;
                    }
                    sql = "delete from commend where rowid=";
                }
                String msg = "";
                msg = "删除失败!";
                // The final message reports both counts, for example 2 failed and 5 deleted.
                msg = "删除失败" + error_num + "条,成功删除" + success_num + "条重复的数据!";
                xmlUtils.errorHTML(res, msg);

            }

            // Normal completion closes the connection here, and the finally block then finds it
            // closed.
            con.close();
        } catch (NullPointerException npe) {
            // A NullPointerException, for example from a missing cmdACT or another required
            // parameter, is shown as an error page with the exception message instead of
            // propagating.
            xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！" + npe.getMessage());
            return;
        } catch (Exception e) {
            // Other exceptions, such as NumberFormatException from page numbers, are rethrown as a
            // ServletException that carries only the exception's text, not the exception itself as
            // its cause.
            throw new ServletException(e.toString());
        } finally {
            try {
                // Closes a connection left open by an exception. A SQLException here is ignored so
                // it cannot replace the original error.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException se) {

            }
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param req servlet request
     * @param res servlet response
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // GET and POST share processRequest, so every action accepts query-string and form
        // parameters alike.
        processRequest(req, res);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param req servlet request
     * @param res servlet response
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        processRequest(req, res);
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

    private static String sqlNum(String s) {
        // Example: " 42 " becomes 42 and "-7" stays -7, while null, "" and "4a" become the SQL
        // keyword null, so the value placed in a statement is either an integer literal or null.
        return (s != null && s.trim().matches("-?\\d+")) ? s.trim() : "null";
    }

    // 展示当前查询的MARC单记录结果
    public String showMarc(CalSession cs, marcUtil marc, int marcNO, int startNUM, int totalNUM) {

        // Builds the MARCVIEW element for the MARC browse page. It stores the marcUtil's bookrecno
        // in the CalSession again and reports MARCNO as the absolute zero-based position startNUM
        // + marcNO, for example 2000 + 350 = 2350, next to the total, the price, the current batch
        // and the formatted fields.
        cs.setBookRecno(marc.getBookRecno());

        String marcXML = "";
        marcXML = "<MARCVIEW>\n"
                + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                + "<MARCNO>" + (startNUM + marcNO) + "</MARCNO>\n"
                + "<BOOKRECNO>" + marc.getBookRecno() + "</BOOKRECNO>\n"
                + "<PRICE>" + marc.getPrice() + "</PRICE>\n"
                + "<BATCH>" + cs.getACQBatch() + "</BATCH>\n"
                + "<CONTENT>" + marc.outPutField() + "</CONTENT>\n"
                + "</MARCVIEW>\n";

        return marcXML;
    }
}
