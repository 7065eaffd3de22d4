/*
 * Builds account-listing reports for a logged-in user, chosen by the cmdACT request parameter.
 * Each report is either an XML/XSL page or a tab-separated download sent as Excel. GET and POST
 * both go through processRequest. It checks the UserSession stored under "op", takes a connection
 * from the cache obtained in init, runs the chosen branch and closes the connection in a finally
 * block. Several branches collect holding barcodes per bibliographic record and pass them through
 * sortBarcode, which sorts them and folds consecutive numbers into ranges. Rows are appended with
 * xmlUtils.xmlMerg, and the session XML is merged last.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet keeps no per-request state in fields, so concurrent requests share only the
 * connection cache reference.
 */
public class Listing extends HttpServlet {

    /**
     * Set once in init and used by every request; processRequest relies on init having run first.
     */
    DbConnectionCache cp;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // A failure to get the cache is rethrown as ServletException, so init fails instead of
            // leaving cp null for later requests.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Shared handler for GET and POST. Every exception inside the main try ends in the same
     * generic error page, including a missing or non-numeric parameter.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Must run before the getParameter calls so the parameters are decoded as UTF-8.
        req.setCharacterEncoding("UTF-8");
        // These three headers together keep browsers and proxies from reusing an earlier report;
        // an Expires value of 0 is a date already in the past.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        String xmlString = "";
        String retString = "";
        String sessionXML = "";
        String gLib = "999";
        // A request without cmdACT makes the first cmdACT.equals inside the try throw, which ends
        // in the generic failure page.
        String cmdACT = req.getParameter("cmdACT");
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");
        String httpXML = "";
        String searchString = "";
        String countXML = "";
		// getSession(true) creates a session when none exists. A new session has no "op"
		// attribute, so it is redirected to noLogin.html below.
		HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
       // Library code of the user; the holding queries below are restricted by orglib unless it
       // equals "999".
       String UserLib = us.getLibcode();
        sessionXML = us.getSessionXML();
        Connection con = null;
        try {
            con = cp.getConnection();
            GregorianCalendar today = new GregorianCalendar();
            // Calendar.MONTH is zero-based, hence the +1: month 0 prints as 1. The result is used
            // as the TIME element of the check list.
            String todayStr = (today.get(Calendar.YEAR)) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日";
            if (cmdACT.equals("accountLIST")) {
                if (!us.hasPriv("Listing_AccoutLISTONE")) {
                    xmlUtils.errorHTML(res, "您没有进入(查询)个别登记帐的权限！");
                    con.close();
                    return;
                }
                String curpage = req.getParameter("pageNo");
                String raws = req.getParameter("raws");
                String outmode = "";
                String flag = "";
                // If outbar is absent, outmode is null and equals throws. The catch then takes
                // flag from the "flag" parameter instead. When outbar is present, any value other
                // than "c" gives "z".
                try {
                    outmode = req.getParameter("outbar");
                    if (outmode.equals("c")) {
                        flag = "c";
                    } else {
                        flag = "z";
                    }
                } catch (Exception e) {
                    flag = req.getParameter("flag");
                }
                // raws is the page size and pageNo is 1-based. pageNo=3 gives showpage 2, the
                // zero-based page handed to xmlAdmin.
                int rawnum = Integer.parseInt(raws);
                int showpage = Integer.parseInt(curpage) - 1;

                // The returned strings "-1", "-2" and "0" are treated below as codes (database
                // error, or no matching records) rather than as XML.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, rawnum, showpage);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错!");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                }
                // Echoes the paging state and the original filter so the rendered page can request
                // another page. CURPAGE is converted back to 1-based.
                String searchXML = "<LISTSESSION>\n"
                        + "<FLAG>" + flag + "</FLAG>\n"
                        + "<RAWS>" + raws + "</RAWS>\n"
                        + "<CURPAGE>" + (showpage + 1) + "</CURPAGE>\n"
                        + "<FILTER>" + sql + "</FILTER>"
                        + "</LISTSESSION>\n";
                xmlString = xmlUtils.xmlMerg(xmlString, searchXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("accountLISTByCalss")) {
                if (!us.hasPriv("Listing_AccoutLISTONE")) {
                    xmlUtils.errorHTML(res, "您没有进入(查询)个别登记帐的权限！");
                    con.close();
                    return;
                }
                // raws is rows per page and currentPage is 1-based. Both must parse as integers,
                // otherwise the outer catch reports failure.
                int num = Integer.valueOf(req.getParameter("raws"));
                int page = Integer.valueOf(req.getParameter("currentPage"));
                String wsql = req.getParameter("temsql");
                String method = req.getParameter("method");
                String temsecSql = req.getParameter("secSql");
                String flag = req.getParameter("flag");
                String secSql =  "";

                // When a holding filter is given and flag is "0", the filter is rewritten to pick
                // holdings by their check record. With "(", the first "(" opens the subquery and
                // the filter's own ")" closes it: " and (x.a=1)" becomes " and  checkrecno
                // in(select x.recno from book_check x where x.a=1)". Otherwise the first "and" is
                // replaced and ")" is appended: " and x.a=1" becomes " and checkrecno in(select
                // x.recno from book_check x where  x.a=1)". A null secSql or flag throws here.
                if (!temsecSql.equals("") && flag.equals("0")) {
                    if (temsecSql.indexOf("(") != -1) {
                        secSql = temsecSql.replaceFirst("\\(", " checkrecno in(select x.recno from book_check x where ");
                    } else {
                        secSql = temsecSql.replaceFirst("and", "and checkrecno in(select x.recno from book_check x where ");
                        secSql += ")";
                    }
                } else {
                    secSql = temsecSql;
                }

                Statement stmt = null;
                Statement ttmt = null;
                ResultSet rs = null;
                ResultSet trs = null;
                xmlString = "<ROWSET></ROWSET>";
                int totalpage = 0;
                int totalrows = 0;

                ttmt = con.createStatement();
                // Reuses everything from the first lowercase "from" in sql, so sql must contain
                // "from" and a table aliased y. For example, "select y.* from biblios y where ..."
                // becomes "select count(distinct y.bookrecno) as total from biblios y where ...".
                trs = ttmt.executeQuery("select count(distinct y.bookrecno) as total " + sql.substring(sql.indexOf("from")));
                while (trs.next()) {
                    totalrows = Integer.valueOf(trs.getString("total"));
                    // Ceiling division: 101 rows with num=20 gives 101%20=1, so 5+1=6 pages. A
                    // page size of 0 throws ArithmeticException.
                    totalpage = totalrows;
                    if (totalpage % num != 0) {
                        totalpage = totalpage / num + 1;
                    } else {
                        totalpage = totalpage / num;
                    }
                }
                // Only the number of page links is capped at 50; TOTALROWS below still reports the
                // full count.
                if (totalpage > 50) {
                    totalpage = 50;
                }
                // The count resources are closed here and again in the cleanup below. Closing an
                // already closed JDBC object has no effect.
                try {
                    if (trs != null) {
                        trs.close();
                    }
                    if (ttmt != null) {
                        ttmt.close();
                    }
                } catch (Exception e) {
                }

                // One NAVBAR carries the page count, the method parameter and the row total. The
                // loop below merges a further NAVBAR for each page number from 1 to totalpage.
                String tstr = "<NAVBAR>\n"
                        + "<PAGES>" + totalpage + "</PAGES>"
                        + "<METHOD>" + method + "</METHOD>"
                        + "<TOTALROWS>" + totalrows + "</TOTALROWS>"
                        + "</NAVBAR>\n";
                xmlString = xmlUtils.xmlMerg(xmlString, tstr);
                for (int pageNum = 1; pageNum <= totalpage; pageNum++) {
                    tstr = "<NAVBAR>\n"
                            + "<PAGE>\n"
                            + "<NUM>" + pageNum + "</NUM>\n"
                            + "</PAGE>"
                            + "</NAVBAR>\n";
                    xmlString = xmlUtils.xmlMerg(xmlString, tstr);
                }
                // Records sql before it is wrapped for paging below, so FILTER keeps the caller's
                // unwrapped query. The count above also used that query, which is why this order
                // matters.
                tstr = "<LISTSESSION>\n"
                        + "<CURPAGE>" + page + "</CURPAGE>\n"
                        + "<RAWS>" + num + "</RAWS>\n"
                        + "<FILTER>" + sql + "</FILTER>\n"
                        + "<WSQL>" + wsql + "</WSQL>"
                        + "<SECSQL>" + secSql + "</SECSQL>\n"
                        + "</LISTSESSION>";
                xmlString = xmlUtils.xmlMerg(xmlString, tstr);
                // Oracle ROWNUM paging: the inner query keeps the first num*page rows and the
                // outer one drops the first num*(page-1). With num=20 and page=3 this keeps rn 41
                // to 60.
                sql = "select * from(select a.*,rownum rn from(" + sql + ")a where rownum<=" + num * page + ")where rn>" + num * (page - 1);
                stmt = con.createStatement();
                rs = stmt.executeQuery(sql);
                ResultSet hrs = null;
                // One statement serves every holding query. In JDBC each executeQuery on it closes
                // the previous result set, and hrs is also closed at the end of each row.
                Statement hstmt = con.createStatement();
                while (rs.next()) {
                    // bookrecno is quoted as a string here. The library restriction comes next and
                    // secSql is appended after it, so secSql has to start with a connector such as
                    // "and".
                    String hsql = "select barcode from holding where bookrecno='" + rs.getString("bookrecno") + "'";
                    if (!UserLib.equals("999")) {
                        hsql += " and orglib='" + UserLib + "' ";
                    }
                    ArrayList tema = new ArrayList();
                    ArrayList temarr = new ArrayList();
                    hrs = hstmt.executeQuery(hsql + secSql);
                    // total counts every barcode before collapsing, so TOTAL stays the number of
                    // copies even when BARCODE shows ranges such as "A1-3".
                    int total = 0;
                    while (hrs.next()) {
                        tema.add(hrs.getString("barcode"));
                        total = total + 1;
                    }
                    temarr = sortBarcode(tema);
                    String addBar = "";
                    // Joins the collapsed barcodes with commas and leaves no trailing comma; an
                    // empty list gives "".
                    for (int i = 0; i < temarr.size(); i++) {
                        if (i + 1 == temarr.size()) {
                            addBar = addBar + temarr.get(i).toString();
                        } else {
                            addBar = addBar + temarr.get(i).toString() + ",";
                        }
                    }
                    // Text columns go through changeXMLToValue before being placed in element
                    // content.
                    String str = "<ROW>\n"
                            + "<BARCODE>" + addBar + "</BARCODE>\n"
                            + "<TITLE>" + xmlUtils.changeXMLToValue(rs.getString("title")) + "</TITLE>\n"
                            + "<AUTHOR>" + xmlUtils.changeXMLToValue(rs.getString("author")) + "</AUTHOR>\n"
                            + "<ISBN>" + xmlUtils.changeXMLToValue(rs.getString("isbn")) + "</ISBN>\n"
                            + "<PAGE>" + xmlUtils.changeXMLToValue(rs.getString("page")) + "</PAGE>\n"
                            + "<PUBLISHER>" + xmlUtils.changeXMLToValue(rs.getString("publisher")) + "</PUBLISHER>\n"
                            + "<BOOKSIZE>" + xmlUtils.changeXMLToValue(rs.getString("booksize")) + "</BOOKSIZE>\n"
                            + "<SINGLEPRICE>" + xmlUtils.changeXMLToValue(rs.getString("singleprice")) + "</SINGLEPRICE>\n"
                            + "<TOTAL>" + xmlUtils.changeXMLToValue(String.valueOf(total)) + "</TOTAL>"
                            + "</ROW>\n";
                    xmlString = xmlUtils.xmlMerg(xmlString, str);
                    tema.clear();
                    if (hrs != null) {
                        try {
                            hrs.close();
                        } catch (SQLException sqle) {
                            System.out.println("sqle=" + sqle);
                        }
                    }
                }
                // Closes everything opened in this branch; any failure is only printed, and the
                // connection is still closed later.
                try {
                    if (trs != null) {
                        trs.close();
                    }
                    if (ttmt != null) {
                        ttmt.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (hstmt != null) {
                        hstmt.close();
                    }
                } catch (Exception e) {
                    System.out.println("closeConnectError" + e.toString());
                }
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // The merged XML is rendered with one_accout_scr.xsl.
                xmlUtils.showXSLPage(res, xmlString, "one_accout_scr.xsl");
            } else if (cmdACT.equals("userCheckList")) {
                Statement stmt = null;
                Statement hstmt = null;
                ResultSet rs = null;
                ResultSet hrs = null;
                xmlString = "<ROWSET></ROWSET>";
                int totalrows = 0;
                String tmpS = "";
                String countsql = "";
                String secSql = "";
                String MSGxml = "<MSG>show</MSG>";
                String batchno = req.getParameter("batchno");
                // sql is expected to be a filter that starts with "and". Its first "and" becomes
                // "where" so it can follow "from book_check" in the count subquery. A null sql
                // throws here.
                if (!sql.equals("")) {
                    sql = sql.replaceFirst("and", "where");
                } else {
                    sql = "";
                }
                countsql = "select count(distinct bookrecno) as total from biblios where bookrecno in("
                        + "select book_check.bookrecno from book_check  "
                        + sql + ")";
                tmpS = DbUtil.sqlSELECT(con, countsql);
                // The codes "-1" and "0" from sqlSELECT both mean nothing found: the count is
                // forced to 0 and MSGFLAG 0 is sent.
                if (tmpS.equals("-1") || tmpS.equals("0")) {
                    tmpS = "0";
                    MSGxml = "<MSG>检索不到记录，请重新定制条件！</MSG><MSGFLAG>0</MSGFLAG>";
                }
                totalrows = new Integer(tmpS);
                // Over 2000 rows only changes the message to MSGFLAG 1; the rows below are still
                // built.
                if (totalrows > 2000) {
                    MSGxml = "<MSG>查询结果超过2000条记录,请用Excel格式查看!</MSG><MSGFLAG>1</MSGFLAG>";
                }
                stmt = con.createStatement();
                // Joins biblios with book_check. Every "where" in the filter is turned back into
                // "and" so it extends the join condition: " and book_check.batchno='5'" → " where
                // ..." → " and ...".
                sql = "select biblios.bookrecno,book_check.recno,book_check.copies,book_check.singleprice,book_check.memoinfo,"
                        + "biblios.title as title,biblios.isbn as isbn,biblios.orderno as orderno,biblios.attachment as attachment,"
                        + "book_check.volnum as volnum, book_check.acqprice as acqprice,book_check.checkmode as checkmode,"
                        + "book_check.totalprice as totalprice from biblios, book_check "
                        + " where biblios.bookrecno=book_check.bookrecno "
                        + (sql.equals("") ? "" : sql.replaceAll("where", "and"));
                System.out.println(sql);
                rs = stmt.executeQuery(sql);
                hstmt = con.createStatement();
                try {
                    while (rs.next()) {
                        // Barcodes here are matched by record and check record and are not
                        // restricted by the user's library.
                        String hsql = "select barcode from holding where bookrecno=" + rs.getString("bookrecno") + " and checkrecno=" + rs.getString("recno");
                        ArrayList tema = new ArrayList();
                        ArrayList temarr = new ArrayList();
                        hrs = hstmt.executeQuery(hsql);
                        int total = 0;
                        while (hrs.next()) {
                            tema.add(hrs.getString("barcode"));
                            total = total + 1;
                        }
                        temarr = sortBarcode(tema);
                        String addBar = "";
                        for (int i = 0; i < temarr.size(); i++) {
                            if (i + 1 == temarr.size()) {
                                addBar = addBar + temarr.get(i).toString();
                            } else {
                                addBar = addBar + temarr.get(i).toString() + ",";
                            }
                        }
                        // Null copies count as 0, null volnum as 1, and null prices as 0.
                        int copies = rs.getString("copies") != null ? Integer.valueOf(rs.getString("copies")) : 0;
                        int checkmode = rs.getInt("checkmode");
                        int volnum = rs.getString("volnum") != null ? Integer.valueOf(rs.getString("volnum")) : 1;
                        double singleprice = rs.getString("singleprice") != null ? Double.parseDouble(rs.getString("singleprice")) : 0;
                        String tmpAcqPrice = rs.getString("acqprice");
                        int  length;
                        // Scale for the acquisition total, taken from how many decimals the stored
                        // acqprice text has.
                        length=getLimitNum(tmpAcqPrice);
                        double acqprice = rs.getString("acqprice") != null ? Double.parseDouble(rs.getString("acqprice")) : 0;
                        BigDecimal  totalprice,acqTotalPrice;
                        // The BigDecimal starts from the exact double value and is rounded half-up
                        // to 2 places. With copies=3 and singleprice=12.5 it gives 37.50.
                        totalprice = new BigDecimal(copies * singleprice).setScale(2,BigDecimal.ROUND_HALF_UP);
                        // With acqprice "8.125" and copies=2, length is 3 and the result is
                        // 16.250.
                        acqTotalPrice = new BigDecimal(copies * acqprice).setScale(length,BigDecimal.ROUND_HALF_UP);
                        // For checkmode 1 the stored totalprice is used instead, and the
                        // acquisition total is the acqprice itself, not multiplied by copies.
                        if (checkmode == 1) {
                            totalprice = new BigDecimal(rs.getString("totalprice") != null ? Double.parseDouble(rs.getString("totalprice")) : 0).setScale(2,BigDecimal.ROUND_HALF_UP);
                            acqTotalPrice = new BigDecimal(acqprice).setScale(length,BigDecimal.ROUND_HALF_UP);
                        }


                        String str = "<ROW>\n"
                                + "<BARCODE>" + addBar + "</BARCODE>"
                                + "<TITLE>" + xmlUtils.changeXMLToValue(rs.getString("title")) + "</TITLE>"
                                + "<ISBN>" + xmlUtils.changeXMLToValue(rs.getString("isbn")) + "</ISBN>"
                                + "<VOLNUM>" + volnum + "</VOLNUM>"
                                + "<TOTALCOPIES>" + copies + "</TOTALCOPIES>"
                                + "<SINGLEPRICE>" + singleprice + "</SINGLEPRICE>"
                                + "<TOTALPRICE>" + totalprice + "</TOTALPRICE>"
                                + "<ACQTOTALPRICE>" + acqTotalPrice + "</ACQTOTALPRICE>"
                                + "<ATTACHMENT>" + xmlUtils.changeXMLToValue(rs.getString("attachment")) + "</ATTACHMENT>"
                                + "<MEMOINFO>" + xmlUtils.changeXMLToValue(rs.getString("memoinfo")) + "</MEMOINFO>"
                                + "</ROW>\n";
                        xmlString = xmlUtils.xmlMerg(xmlString, str);
                        tema.clear();
                    }
                } catch (Exception ex) {
                    xmlUtils.errorHTML(res, "查询出错!");
                    con.close();
                    return;
                } finally {
                    try {
                        if (hrs != null) {
                            hrs.close();
                        }
                        if (hstmt != null) {
                            hstmt.close();
                        }
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (Exception e) {
                        System.out.println("closeConnectError" + e.toString());
                    }
                }
                // Batch number, today's date string and the status message are merged after the
                // rows, then the session XML.
                xmlString = xmlUtils.xmlMerg(xmlString, "<BATCHNO>" + batchno + "</BATCHNO>");
                xmlString = xmlUtils.xmlMerg(xmlString, "<TIME>" + todayStr + "</TIME>");
                xmlString = xmlUtils.xmlMerg(xmlString, MSGxml);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXSLPage(res, xmlString, "one_accout_CheckList.xsl");
            } //导出excel
            else if (cmdACT.equals("expExcel")) {
                if (!us.hasPriv("Listing_AccoutLISTONE")) {
                    xmlUtils.errorHTML(res, "您没有进入(查询)个别登记帐的权限！");
                    con.close();
                    return;
                }
                String eTitle = "\t\t个别登记账(按类)\n";
                eTitle += "书目记录号\t条码号\t题名\t责任者\tISBN\t页码\t出版社\t尺寸\t价格\t册数\n";
                ResultSet rs = null;
                ResultSet hrs = null;
                Statement hstmt = con.createStatement();
                // Headers must be set before getOutputStream is written to. The header, the
                // content type and every write below all use GBK.
                res.setHeader("Content-disposition", "attachment;filename=report.xls;charset=GBK");
                res.setContentType("application/vnd.ms-excel;charset=GBK");
                ServletOutputStream servletout = res.getOutputStream();
                // The first lines of the file are a title line and the tab-separated column
                // headings.
                servletout.write(eTitle.getBytes("GBK"));
                Statement stmt = con.createStatement();
                // sql is run as given, so it must return bookrecno, title, author, isbn, page,
                // publisher, booksize and singleprice.
                rs = stmt.executeQuery(sql);
                String str = "";
                int totalsExcel = 0;
                while (rs.next()) {
                    try {
                        // Unlike the paged listing, bookrecno is not quoted here.
                        String hsql = "select barcode from holding where bookrecno=" + rs.getString("bookrecno") + " ";
                        if (!UserLib.equals("999")) {
                            hsql += " and orglib='" + UserLib + "' ";
                        }
                        ArrayList tema = new ArrayList();
                        ArrayList temarr = new ArrayList();
                        hrs = hstmt.executeQuery(hsql);
                        int total = 0;
                        while (hrs.next()) {
                            try {
                                tema.add(hrs.getString("barcode"));
                                total = total + 1;
                            } catch (Exception e) {
                            }
                        }
                        temarr = sortBarcode(tema);
                        String addBar = "";
                        for (int i = 0; i < temarr.size(); i++) {
                            if (i + 1 == temarr.size()) {
                                addBar = addBar + temarr.get(i).toString();
                            } else {
                                addBar = addBar + temarr.get(i).toString() + ",";
                            }
                        }
                        // One tab-separated line per record, ending with the copy count. A null
                        // column is written as the text "null" by string concatenation.
                        str = rs.getString("bookrecno") + "\t"
                                + addBar + "\t"
                                + rs.getString("title") + "\t"
                                + rs.getString("author") + "\t"
                                + rs.getString("isbn") + "\t"
                                + rs.getString("page") + "\t"
                                + rs.getString("publisher") + "\t"
                                + rs.getString("booksize") + "\t"
                                + rs.getString("singleprice") + "\t"
                                + total + "\n";
                        totalsExcel += 1;
                        // Each line is flushed as it is written, so the download streams while
                        // rows are still being read.
                        servletout.write(str.getBytes("GBK"));
                        servletout.flush();
                        str = "";
                        tema.clear();
                        // After more than 65530 data lines the method returns. The inner finally
                        // closes hrs and the outer finally closes the connection; this return
                        // skips the closes of rs, stmt, hstmt and servletout below.
                        if (totalsExcel > 65530) {
                            return;
                        }
                    } catch (Exception e) {
                    } finally {
                        if (hrs != null) {
                            try {
                                hrs.close();
                            } catch (SQLException sqle) {
                                System.out.println("sqle=" + sqle);
                            }
                        }
                    }
                }
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (hstmt != null) {
                        hstmt.close();
                    }
                } catch (Exception e) {
                    System.out.println("closeConnectError" + e.toString());
                }
                servletout.close();
            } else if (cmdACT.equals("accountLINK")) {
                if (!us.hasPriv("Listing_AccoutLISTONE")) {
                    xmlUtils.errorHTML(res, "您没有进入(查询)个别登记帐的权限！");
                    con.close();
                    return;
                }
                // doSEL gets the raw sql, mod and xsl parameters and returns XML, which is merged
                // with the session XML and sent unchanged.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("checkSTAT")) {
                // checkSTAT and the next four commands do the same as accountLINK but without the
                // privilege test. An unrecognised cmdACT writes nothing and only closes the
                // connection.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("generalACCOUNT")) {
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("holdingSTAT")) {
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("previSTAT")) {
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("bookSTAT")) {
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            con.close();
        } catch (Exception e) {
            xmlUtils.errorHTML(res, "操作失败!可能你输入有误。");
        } finally {
            // The branches may already have closed the connection, so it is closed here only if
            // still open; errors on close are ignored.
            try {
                if (con != null) {
                    if (!con.isClosed()) {
                        con.close();
                    }
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * GET and POST are handled the same way.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Sorts the barcodes and collapses runs with the same prefix and
     * consecutive numeric suffixes into "first-last" ranges.
     */
    public ArrayList sortBarcode(ArrayList temBarcode) {
        int ai = temBarcode.size();
        String[] value = new String[ai];


        // The sizes match, so toArray fills value itself. The sort below works on this copy and
        // leaves the caller's list in its order.
        temBarcode.toArray(value);
        ArrayList restr = new ArrayList();


        String tem = "";
        // Exchange sort by String.compareTo, which is lexicographic: "B10" sorts before "B9", so
        // those two never become a run. A null barcode makes compareTo throw.
        for (int i = 0; i < value.length - 1; i++) {
            for (int k = i + 1; k < value.length; k++) {
                int n = value[i].compareTo(value[k]);
                if (n > 0) {
                    tem = value[i];
                    value[i] = value[k];
                    value[k] = tem;
                }
            }
        }



        // Each sorted barcode either starts a new output entry or, via i += temint, is skipped
        // because it was folded into the previous range.
        for (int i = 0; i < value.length; i++) {
            String strtem = value[i];
            int temint = 0;
            String[] temcha = new String[value[i].length()];
            String num = "";
            String num2 = "";
            String num3 = "";
            String num4 = "";
            String temnum = "";
            int flag = 0;
            // Splits the barcode into one-character strings so single characters can be matched
            // against digit patterns.
            for (int b = 0; b < value[i].length(); b++) {
                String cha = value[i].substring(b, b + 1);
                temcha[b] = cha;
            }
            num2 = "";
            num3 = "";
            int flag3 = 0;
            // A barcode whose last character is not a digit is added unchanged. Otherwise trailing
            // digits go into num2 until the first non-digit, and everything before it goes into
            // num3. "AB0012" gives num3 "AB" and num2 "0012"; "A1B23" gives "A1B" and "23".
            for (int b = value[i].length() - 1; b >= 0; b--) {
                if (!temcha[value[i].length() - 1].matches("\\d")) {
                    restr.add(value[i]);
                    flag = 1;
                    break;
                } else {
                    if (temcha[b].matches("[0-9]") && (flag3 == 0)) {
                        num2 = temcha[b] + num2;
                    } else {
                        num3 = temcha[b] + num3;
                        flag3 = 1;
                    }
                }
            }
            if (flag != 1) {
                temnum = num2;
                // Extends the run while each following barcode has the same prefix and a numeric
                // suffix exactly one larger. Leading zeros don't matter because the suffixes are
                // compared as numbers.
                for (int k = i + 1; k < value.length; k++) {
                    String[] temcha1 = new String[value[k].length()];
                    for (int b = 0; b < value[k].length(); b++) {
                        String cha = value[k].substring(b, b + 1);
                        temcha1[b] = cha;
                    }
                    int flag4 = 0;
                    num = "";
                    num4 = "";
                    for (int b = value[k].length() - 1; b >= 0; b--) {
                        if (temcha1[b].matches("[0-9]") && flag4 == 0) {
                            num = (temcha1[b]) + num;
                        } else {
                            num4 = (temcha1[b]) + num4;
                            flag4 = 1;
                        }
                    }
                    // A following barcode without a digit suffix counts as 0 and so ends the run
                    // unless the current suffix is -1, which cannot occur.
                    if (num.equals("")) {
                        num = "0";
                    }
                    String rbar = "";
                    BigInteger bnum = new BigInteger(num);
                    BigInteger btemnum = new BigInteger(temnum);
                    // The difference is taken on the long values of the parsed suffixes.
                    long diff = bnum.longValue() - btemnum.longValue();
                    // temnum keeps the suffix text of the latest member, so the range end keeps
                    // its leading zeros.
                    if (diff == 1 && num4.equals(num3)) {

                        temnum = num;
                        temint = temint + 1;
                        rbar = rbar + temnum;
                    } else {
                        break;
                    }
                }
                // A run of one stays as the full barcode. Otherwise the entry is prefix, first
                // suffix, "-", last suffix. Sorted "AB0012","AB0013","AB0014","AB0020" gives
                // "AB0012-0014" then "AB0020", with i advanced by 2 to skip the run.
                if (temnum.equals(num2)) {
                    restr.add(num3 + num2);
                } else {
                    restr.add(num3 + num2 + "-" + temnum);
                    i += temint;
                }

            }
        }
        return restr;
    }

    /**
     * Reads one column from the given table for a record and check record number. It returns the
     * value from the last matching row, or "" when there is no row or the query fails, and the
     * finally block closes the statement either way.
     */
    public String getFiledValue(Connection con, String filed, String table, String bookrecno, String recno) throws SQLException {

        String tmpS = "";
        String countsql = "select " + filed + " from " + table + " where bookrecno=" + bookrecno + " and recno=" + recno;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            res = s.executeQuery(countsql);
            while (res.next()) {
                tmpS = res.getString(filed);
            }
            return tmpS;
        } catch (Exception e) {
            System.out.println("IS getFiledValue Error" + e.toString());
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (s != null) {
                s.close();
                s = null;
            }
        }
        return tmpS;
    }

    /**
     * Number of decimal places to keep for the acquisition price, at least 2.
     */
    public int getLimitNum(String acqprice) {
        // Default of 2 decimals, used for a null price or one without a decimal point.
        int num = 2;
        try {
            if (acqprice != null) {
                if (acqprice.indexOf(".") != -1) {
                    // Counts the characters after the first '.': "8.125" gives 3, and "8.5" gives
                    // 1, which is raised to 2.
                    num = (acqprice.substring(acqprice.indexOf(".") + 1)).length();
                    if (num < 2) {
                        num = 2;
                    }
                }
            }
        } catch (Exception e) {
        }
        return num;
    }
}
