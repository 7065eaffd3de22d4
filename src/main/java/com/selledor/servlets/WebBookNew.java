/*
 * Serves the library's public web pages, choosing one action per request from the cmdACT
 * parameter: new-book catalog lists and searches, popular-book and active-reader rankings, overdue
 * notices, circulation rules, book covers and a JavaScript cover widget. init obtains the
 * connection pool and reads the header configuration XML once. processRequest combines that XML
 * with the caller's WebSession to build header XML for the page. Most actions build SQL, run it
 * through DbUtil, merge the result with the header XML and hand it to xmlUtils, either as XML or
 * transformed by a named XSL. The cover actions stream image BLOBs, and the widget action writes a
 * script; every request borrows one connection, and any exception becomes a message page.
 */
package com.selledor.servlets;

import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sql.BLOB;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 提供web图书相关操作
 */
public class WebBookNew extends HttpServlet {

    /**
     * Connection pool instance set in init and shared by every request this servlet instance
     * handles; processRequest takes one connection from it per request.
     */
    DbConnectionCache cp;
    /**
     * Header configuration XML read once in init and passed into every header-building call; it
     * stays an empty string until init has loaded it.
     */
    private String headerColumnsXML = "";

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Runs first so the config is stored by the base class before the servlet uses it.
        super.init(config);

        // Resolves the filesystem location of WEB-INF/classes, which is where headerconfig.xml is
        // looked up.
        String configFilePath = config.getServletContext().getRealPath("/WEB-INF/classes");
        try {
            this.cp = DbConnectionCache.getInstance();

            // 加载 headerconfig.xml
            String filePath = configFilePath + File.separator + "headerconfig.xml";
            this.headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);

            WebHeaderCache.getPrintXslName();
        } catch (Exception e) {
            // Any failure is wrapped in a ServletException that carries only the cause's text, so
            // the container does not put the servlet into service.
            throw new ServletException(e.toString());
        }
    }

    /**
     * Releases nothing; the shared pool instance obtained in init is not closed here.
     */
    @Override
    public void destroy() {
    }

    /**
     * Dispatches on cmdACT to one action and writes that action's response. Branches that return
     * early close the connection themselves. The others fall through to the close after the
     * if-chain, and the finally block closes it only if it is still open.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must run before any getParameter call, otherwise the container decodes the parameters
        // with its default charset instead of UTF-8.
        req.setCharacterEncoding("UTF-8");

        //	Sets the Cache-Control directive to no-cache.
        res.setHeader("Cache-Control", "no-cache");

        //Setting the Pragma directive to no-cache. 兼容HTTP/1.0
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);//Setting the Expires header line to the 01-01-1970 0:0:0

        String xmlString = "";
        // No null check is made, so a missing cmdACT throws at the first equals below; the outer
        // catch then turns that into the message page.
        String cmdACT = req.getParameter("cmdACT");
        // mod and xsl are taken straight from the request and are passed on by several branches.
        // RdCompets overwrites both, and book_cover_list overwrites xsl.
        String sql = "", mod = req.getParameter("mod"), xsl = req.getParameter("xsl"); //xslName
        String columnID = req.getParameter("columnID");
        // An absent or empty columnID becomes "1" before it is passed to both header builders.
        if (columnID == null || columnID.length() == 0) {
            columnID = "1";
        }

        HttpSession session = req.getSession(true);
        // The session is stored under "rd"; when it is null the visitor is treated as anonymous,
        // so the header builders get empty session XML and the flag "NO".
        WebSession us = (WebSession) session.getAttribute("rd");
        Connection con = null;
        String libraryName = "";
        String sessionRowsetXML = "";
        String sessionXML = "";

        try {
            // The connection is taken before dispatch, even for actions that run no query, because
            // getLibraryName needs it to build the header.
            con = cp.getConnection();

            libraryName = WebHeaderCache.getLibraryName(con);
            // Two header variants are built here. The rowset form feeds the pages rendered
            // straight from the header (ebookSearch, index, bookCategory), and the plain form is
            // merged into query results and message pages.
            sessionRowsetXML = WebHeaderCache.getHeaderXmlWithRowset((us == null ? "" : us.getSessionXML()), this.headerColumnsXML, columnID, libraryName, (us == null ? "NO" : "YES"));
            sessionXML = WebHeaderCache.getHeaderXml((us == null ? "" : us.getSessionXML()), this.headerColumnsXML, columnID, libraryName, (us == null ? "NO" : "YES"));

            // Lists every row of catalog_new with createdate formatted as YYYY-MM-DD, rendered in
            // "oneXSL" mode with list_catalogNew.xsl.
            if (cmdACT.equals("list_catalogNew")) { //新编目录列表
                sql = "select a.rowid,a.libcode,a.cataname,a.createman,to_char(a.createdate,'YYYY-MM-DD') as createdate,a.description from catalog_new a";
                xmlString = DbUtil.doSEL(con, sql, "oneXSL", "list_catalogNew.xsl");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("getServerTime")) {//取服务器时间

                //取服务器时间
                Timestamp nowTime = DateUtil.getCurrentCNTimestamp();
                String serverTime = DateUtil.formatTime(nowTime);

                // Returned as a bare element, without the header XML.
                xmlString = "<SERVERTIME>" + serverTime + "</SERVERTIME>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("ebookSearch")) {//电子书统一检索
                String target = req.getParameter("target");
                String url = "";
                // The target parameter selects a configured URL, which is wrapped in a URL element
                // and appended to the rowset header for ebookSearch.xsl.
                url = WebHeaderCache.loadConfigBy_url(target);
                sessionRowsetXML = xmlUtils.xmlMerg(sessionRowsetXML, "<URL>" + url + "</URL>");
                xmlUtils.showXSLPage(res, sessionRowsetXML, "ebookSearch.xsl");
            } else if (cmdACT.equals("index")) {
                xmlUtils.showXSLPage(res, sessionRowsetXML, "main.xsl");
            } else if (cmdACT.equals("bookCategory")) { //图书分类

                xmlUtils.showXSLPage(res, sessionRowsetXML, "bookCategory.xsl");

            } else if (cmdACT.equals("search_BookNew")) { //搜索图书

                String filter = req.getParameter("filter");
                String cataname = req.getParameter("cataname");
                // The request's page number is 1-based but xmlAdmin takes a 0-based one:
                // showpage=3 becomes 2. A missing or non-numeric value throws and ends on the
                // message page.
                int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;

                String sqlBIB = "";
                if (filter == null) {
                    filter = "";
                }

                // One leading and one trailing single quote are stripped from cataname, then the
                // inner quotes are doubled: 'O'Neil' becomes O''Neil. filter is appended as is
                // after the closing quote, so its text becomes part of the WHERE clause.
                sqlBIB = "select a.*,a.rowid from book_new a where cataname='" + escapeSql(cataname.replaceAll("^'|'$", "")) + "'" + filter + " order by bookrecno";
                // Pages the results 20 rows at a time. The code treats the return values "-1" and
                // "-2" as database errors and "0" as no matching rows.
                xmlString = DbUtil.xmlAdmin(con, sqlBIB, "Book_NewSearch.xsl", 20, showpage);

                String message = "";
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    message = "数据库出错。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    // Closes the connection before returning; the isClosed check in the finally
                    // block then skips a second close.
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    message = "符合条件的记录不存在。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else {
                    StringBuffer xmlBuff = new StringBuffer();
                    // CURPAGE turns the page number back to 1-based for the stylesheet's pager,
                    // and FILTER and CATANAME let the next page repeat the same search.
                    xmlBuff.append("<CURPAGE>").append((showpage + 1)).append("</CURPAGE>\n");
                    xmlBuff.append("<FILTER>").append(filter).append("</FILTER>\n");
                    // Every quote is removed here, not only the outer ones that were stripped for
                    // the query.
                    xmlBuff.append("<CATANAME>").append(cataname.replaceAll("'", "")).append("</CATANAME>\n");
                    // Embeds the library code list. If getLibcodeList's query fails, this element
                    // holds "-1" instead of LIB entries.
                    xmlBuff.append("<LIBCODELIST>").append(getLibcodeList(con)).append("</LIBCODELIST>\n");

                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML + xmlBuff.toString());
                    xmlUtils.showXMLPage(res, xmlString);
                    con.close();
                    return;
                }
            } else if (cmdACT.equals("bookPLACE")) {//热门图书统计

                String startDay = req.getParameter("startDay");
                String endDay = req.getParameter("endDay");

                // Counts circulation-log rows with logtype 30001 and data1=0 per book in the date
                // range and orders by column 7, totalnum. Oracle applies rownum before GROUP BY,
                // so at most 1109 log rows are counted. endDay converts to its midnight, so later
                // rows on that day fall outside the range.
                sql = "select a.bookrecno,a.title,a.author,a.isbn,a.pubdate,b.callno,count(a.bookrecno) totalnum from biblios a "
                        + "join holding b on b.bookrecno=a.bookrecno "
                        + "join log_cir c on b.barcode=c.data3 "
                        + "where c.regtime between to_date('" + escapeSql(startDay) + "','YYYY-MM-DD') and to_date('" + escapeSql(endDay) + "','YYYY-MM-DD') "
                        + " and c.logtype='30001' and c.data1=0 and rownum < 1110"
                        + " group by a.bookrecno,a.title,a.author,a.isbn,a.pubdate,b.callno order by 7 desc";
                // A missing or non-numeric rownum parameter throws and ends on the message page;
                // the parsed value is passed to DbUtil.xmlQuery with the SQL.
                int rownum = Integer.parseInt(req.getParameter("rownum"));
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con, sql, rownum));

                // Only "-1" is treated as an error here. Any other result, including an empty one,
                // is merged and rendered with bookPlace_web.xsl.
                if (xmlString.equals("-1")) {
                    String message = "数据库出错。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                }

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXSLPage(res, xmlString, "bookPlace_web.xsl");
                con.close();
                return;
            } else if (cmdACT.equals("readerPLACE")) { //热心读者

                String startDay = req.getParameter("startDay");
                String endDay = req.getParameter("endDay");

                // Ranks readers by how many circulation-log rows (logtype 30001, data1=0) carry
                // their rdid in data2 within the date range, highest first (order by column 1,
                // totalnum).
                sql = "select count(b.data2) totalnum,b.data2,a.rdname,a.rdtype,a.rdunit from reader a join log_cir b on a.rdid=b.data2"
                        + " where  b.regtime between to_date('" + escapeSql(startDay) + "','YYYY-MM-DD') and to_date('" + escapeSql(endDay) + "','YYYY-MM-DD') "
                        + " and b.logtype='30001' and b.data1=0"
                        + " group by b.data2,a.rdname,a.rdtype,a.rdunit order by 1 desc";

                int rownum = Integer.parseInt(req.getParameter("rownum"));
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con, sql, rownum));

                if (xmlString.equals("-1")) {
                    String message = "数据库出错。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                }

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXSLPage(res, xmlString, "readerPlace_web.xsl");
                con.close();
                return;
            } else if (cmdACT.equals("webbookASK")) {//图书催还通知

                String isQueRdName = ""; //是否按读者姓名查询
                String rdname = "";
                isQueRdName = req.getParameter("queRdName");
                rdname = req.getParameter("rdnameTxt");

                String overdate = req.getParameter("foverdate");
                // showpage is parsed before the name-search check, so it must be numeric even
                // though a name search resets it to 0 below.
                int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
                String sqlBIB = "";

                if (isQueRdName == null) {
                    isQueRdName = "0";
                }

                if (overdate == null) {
                    // The overdue threshold defaults to 7 days. With 7, only loans from the
                    // current calendar year whose returndate is earlier than SYSDATE-7 are
                    // selected.
                    overdate = "7";
                }

                // queRdName=1 switches to a single-page search that joins reader and matches
                // rdnameTxt exactly; any other value lists all matching loans, paged.
                if (isQueRdName.equals("1")) {//按读者姓名查询
                    showpage = 0;
                    sqlBIB = "select l.rdid, l.barcode,r.rdname, to_char(l.loandate,'YYYY-MM-DD') loandate, to_char(l.returndate,'YYYY-MM-DD') returndate from loan_work l,reader r "
                            + " where l.rdid=r.rdid and to_char(loandate,'YYYY')=to_char(SYSDATE,'YYYY') and returndate < (SYSDATE - " + overdate + ") and r.rdname='" + escapeSql(rdname) + "'";
                } else {
                    sqlBIB = "select rdid, barcode, to_char(loandate,'YYYY-MM-DD') loandate, to_char(returndate,'YYYY-MM-DD') returndate from loan_work "
                            + " where to_char(loandate,'YYYY')=to_char(SYSDATE,'YYYY') and returndate < (SYSDATE - " + overdate + ")";
                }

                // 20 rows per page, with the same "-1"/"-2"/"0" result codes as the book search.
                xmlString = DbUtil.xmlAdmin(con, sqlBIB, "webbookAsk.xsl", 20, showpage);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    String message = "数据库出错。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    String message = "没有图书催还通知的记录。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else {//显示查询到的数据以表格的形式
                    // FILTER carries the overdue days and ISQUERDNAME the search mode, so the
                    // pager can rebuild the same query.
                    sessionXML = sessionXML + "<CURPAGE>" + (showpage + 1) + "</CURPAGE>\n"
                            + "<FILTER>" + overdate + "</FILTER>\n"
                            + "<ISQUERDNAME>" + isQueRdName + "</ISQUERDNAME>";
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                    con.close();
                    return;
                }
            } else if (cmdACT.equals("RdCompetsList")) {//借书规则

                // Joins p_cirrule with its five lookup tables to turn the library, reader type,
                // circulation type, rule and location codes into names; the request's mod is used
                // as the doSEL mode.
                sql = "select a.libcode,b.simplename,a.readertype,c.descripe,a.cirtype,d.name,a.ruleno,e.descripe as e_descripe,a.localcode,f.name as f_name from p_cirrule a,p_libcode b,p_rctype c,p_bctype d,p_loanrule e,p_local f where (b.libcode=a.libcode and c.readertype=a.readertype and d.cirtype=a.cirtype and e.ruleno=a.ruleno and f.localcode=a.localcode)";

                xmlString = DbUtil.doSEL(con, sql, mod, "listCIRRULE_web.xsl");

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("RdCompets")) {//显示借书规则的具体信息

                String showType = req.getParameter("showType");
                String showValue = req.getParameter("showValue");

                // The mode is forced to batchXSL. showType picks both the table and the edit
                // stylesheet; if it matches neither value, sql stays empty and xsl keeps the
                // request's value.
                mod = "batchXSL";
                if (showType.equals("readertype")) {
                    sql = "select * from p_rctype where readertype='" + escapeSql(showValue) + "'";
                    xsl = "editRCTYPE_web.xsl";
                }
                if (showType.equals("ruleno")) {
                    sql = "select a.ruleno,a.rulestate,a.libcode,a.descripe,a.mindate,a.maxdate,a.loannum,a.losetype,a.losefeetype,a.loserate,a.renewtype,a.renewnum,a.renewdate,a.maxfee,a.overfee,a.overrate,a.overfree,a.rentfee,a.renttype,a.rentfeetype,to_char(a.starttime,'YYYY-MM-DD HH24:MI:SS') as starttimes,to_char(a.endtime,'YYYY-MM-DD HH24:MI:SS') as endtimes from p_loanrule a where ruleno='" + escapeSql(showValue) + "'";
                    xsl = "editLOANRULE_web.xsl";
                }

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("book_cover_list")) {//书封面

                String showType = req.getParameter("showType");
                if (showType == null) {
                    showType = "";
                }
                // picList selects the picture-grid stylesheet; any other value, or none, selects
                // the list stylesheet.
                if (showType.equals("picList")) {
                    xsl = "book_cover_pic_list.xsl";
                } else {
                    xsl = "book_cover_list.xsl";
                }
                int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;

                LibraryConfig.loadConfig(con);
                int primeDate = LibraryConfig.getPrimeBookDate();
                if (primeDate == 0) {
                    primeDate = 30;
                }
                String primeBookDate = String.valueOf(primeDate);

                sql = "select a.bookrecno,a.title,a.publisher,a.pubdate,a.author,a.isbn,a.issn,a.marcformat,a.booktype,a.address,a.classno,a.page,a.price,a.frequency,b.rowid "
                        + "from biblios a, b_s_cover b "
                        + "where a.bookrecno=b.bookrecno and ";

                String tempSql = "select a.bookcoverconfig from sysconfig a";
                // The sysconfig setting holds either a day count or "start|end" dates.
                String time = DbUtil.sqlSELECT(con, tempSql).trim();

                // 配置为天数，或为 "开始日期|结束日期"
                if (time != null && !"".equals(time)) {
                    // Values shorter than 4 characters count as days: "30" selects covers
                    // registered between SYSDATE-30 and SYSDATE. Longer values are split at the
                    // first "|", and a value without "|" throws and ends on the message page.
                    if (time.length() < 4) {
                        sql += " (b.regdate between (SYSDATE-" + time + ") and SYSDATE)";
                    } else {
                        int pos = time.indexOf("|");
                        String start = time.substring(0, pos);
                        String end = time.substring(pos + 1);
                        // Adding 1 to the end date makes the whole end day fall inside the range.
                        sql += " (b.regdate between to_date('" + start + "','YYYY-MM-DD') and to_date('" + end + "','YYYY-MM-DD')+1)";
                    }
                } else {
                    primeBookDate = "30";//默认30
                    // An empty setting falls back to the last 30 days.
                    sql += " (b.regdate between (SYSDATE-" + primeBookDate + ") and SYSDATE)";
                }

                // Ten covers per page, with the same result codes as the other paged queries.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 10, showpage);

                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    String message = "数据库出错。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    String message = "符合条件的记录不存在。";
                    sessionXML = getMergMessageXML(sessionXML, message);
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else {
                    // Page number and display type are put in front of the header XML so the
                    // stylesheet can page and keep the same layout.
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>\n"
                            + "<SHOWTYPE>" + showType + "</SHOWTYPE>\n"
                            + sessionXML);

                    xmlUtils.showXMLPage(res, xmlString);
                    con.close();
                    return;
                }
            } else if (cmdACT.equals("bookwidget")) {//热门精品图书封面JS挂钩
                String path = req.getContextPath();
                // The links are absolute, built from scheme, host, port and context path, so they
                // resolve from whatever page includes the script.
                String basePath = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + path + "/";
                String coverURL = basePath + "websearch/";
                //需要显示的列数
                String columnStr = StringUtils.trimToEmpty(req.getParameter("columns"));
                // Each numeric option throws on non-numeric input, which ends on the HTML message
                // page rather than a script. Columns default to 5, and zero or negative also gives
                // 5.
                int column = 5;
                if (!columnStr.equals("")) {
                    column = Integer.parseInt(columnStr);
                }
                if (column <= 0) {
                    column = 5;
                }

                //需要显示的个数
                String maxNumberStr = StringUtils.trimToEmpty(req.getParameter("maxnum"));
                // maxnum caps the query through rownum; it defaults to 10, and zero or negative
                // also gives 10.
                int maxNumber = 10;
                if (!maxNumberStr.equals("")) {
                    maxNumber = Integer.parseInt(maxNumberStr);
                }
                if (maxNumber <= 0) {
                    maxNumber = 10;
                }

                //是否隐藏logo
                String hideLogoStr = StringUtils.trimToEmpty(req.getParameter("hidelogo"));
                boolean hideLogo = true;
                if (hideLogoStr.equals("false")) {
                    hideLogo = false;
                }
                //封面显示列宽
                String coverWidthStr = StringUtils.trimToEmpty(req.getParameter("width"));
                // The fallbacks differ by case: an absent width gives 60 but a zero or negative
                // one gives 70. Likewise an absent height gives 100 and a non-positive one gives
                // 80.
                int coverWidth = 60;
                if (!coverWidthStr.equals("")) {
                    coverWidth = Integer.parseInt(coverWidthStr);
                }
                if (coverWidth <= 0) {
                    coverWidth = 70;
                }
                //封面显示列高
                String coverHeightStr = StringUtils.trimToEmpty(req.getParameter("height"));
                int coverHeight = 100;
                if (!coverHeightStr.equals("")) {
                    coverHeight = Integer.parseInt(coverHeightStr);
                }
                if (coverHeight <= 0) {
                    coverHeight = 80;
                }

                //cellPadding
                String cellPaddingStr = StringUtils.trimToEmpty(req.getParameter("cellpadding"));
                // Zero padding is allowed; only negative values revert to 4.
                int cellPadding = 4;
                if (!cellPaddingStr.equals("")) {
                    cellPadding = Integer.parseInt(cellPaddingStr);
                }
                if (cellPadding < 0) {
                    cellPadding = 4;
                }

                //widget 宽度
                String interlibWidgetWidthStr = StringUtils.trimToEmpty(req.getParameter("widgetwidth"));
                int interlibWidgetWidth = 0;
                if (!interlibWidgetWidthStr.equals("")) {
                    interlibWidgetWidth = Integer.parseInt(interlibWidgetWidthStr);
                }
                if (interlibWidgetWidth < 0) {
                    interlibWidgetWidth = 0;
                }
                // A width of 0 becomes an empty string, so the script's ternary emits no width
                // style at all.
                if (interlibWidgetWidth == 0) {
                    interlibWidgetWidthStr = "";
                } else {
                    interlibWidgetWidthStr = interlibWidgetWidth + "";
                }


                //widget td style
                String interlibWidgetTDStyleStr = StringUtils.trimToEmpty(req.getParameter("widgettd"));

                //widget style
                String interlibStyleStr = StringUtils.trimToEmpty(req.getParameter("widgetstyle"));


                StringBuffer sb = new StringBuffer();
                // The ordering is inside the subquery and rownum is outside, so maxnum=10 returns
                // the ten covers with the latest regdate.
                String topSQL = "select * from "
                        + "(select a.bookrecno as bookrecno,a.title as title,a.author as author,a.pubdate as pubdate,a.publisher as publisher,b.rowid from biblios a,b_s_cover b where a.bookrecno=b.bookrecno "
                        + "order by b.regdate desc) "
                        + "where rownum<=" + maxNumber;
                PreparedStatement ps = con.prepareStatement(topSQL);
                ResultSet rs = ps.executeQuery();

                // The style strings pass through escapeWidgetStyle because they land first in a
                // JavaScript string and then, after decoding, in an HTML attribute.
                sb.append("var interlib_widget_width = \"" + interlibWidgetWidthStr + "\";");
                sb.append("var interlib_widget_td_style = \"" + escapeWidgetStyle(interlibWidgetTDStyleStr) + "\";");
                sb.append("var interlib_style = \"" + escapeWidgetStyle(interlibStyleStr) + "\";");

                sb.append("var book_widget_width = interlib_widget_width?'width: '+interlib_widget_width+';':'';");
                sb.append("var book_widget_tdstyle = interlib_widget_td_style?interlib_widget_td_style:'';");
                sb.append("var book_widget_style = interlib_style?interlib_style:'';");

                // All the markup sits inside one single-quoted JS literal given to
                // decodeURIComponent. The '+book_widget_style+' pieces close and reopen that
                // literal to splice in the script variables at run time.
                sb.append("document.write(decodeURIComponent('");

                sb.append("<div style=\"'+book_widget_style+'\"><table cellspacing=\"0\" cellpadding=\"" + cellPadding + "\" style=\"'+book_widget_width+'\">");
                int count = 0;
                while (rs.next()) {
                    String bookrecno = rs.getString("bookrecno");
                    // 各字段做utf-8 URL编码，由页面端decodeURIComponent解码
                    String title = StringUtils.trimToEmpty(rs.getString("title"));
                    if (!title.equals("")) {
                        title = URLEncoder.encode(title, "UTF-8");
                    }
                    String author = StringUtils.trimToEmpty(rs.getString("author"));
                    if (!author.equals("")) {
                        author = URLEncoder.encode(author, "UTF-8");
                    }

                    String pubdate = StringUtils.trimToEmpty(rs.getString("pubdate"));
                    if (!pubdate.equals("")) {
                        pubdate = URLEncoder.encode(pubdate, "UTF-8");
                    }

                    String publisher = StringUtils.trimToEmpty(rs.getString("publisher"));
                    if (!publisher.equals("")) {
                        publisher = URLEncoder.encode(publisher, "UTF-8");
                    }

                    String rowid = StringUtils.trimToEmpty(rs.getString("rowid"));
                    if (!rowid.equals("")) {
                        rowid = URLEncoder.encode(rowid, "UTF-8");
                    }

                    String tempTRBegin = "";
                    String tempTREnd = "";
                    // A row opens when count is a multiple of column and closes after the last
                    // column or the maxNumber-th cover. With column=5 and maxnum=7, rows open at 0
                    // and 5 and close at 4 and 6.
                    if (count % column == 0) {
                        tempTRBegin = "<tr align=\"center\">";
                    }
                    if (count % column == column - 1 || count == maxNumber - 1) {
                        tempTREnd = "</tr>";
                    }
                    sb.append(tempTRBegin);
                    // Each "\\n" writes a backslash-n into the JS literal, which becomes a newline
                    // in the tooltip; the labels are encoded the same way as the field values.
                    String titleTip = URLEncoder.encode("精品图书", "UTF-8") + "\\n"
                            + URLEncoder.encode("题名", "UTF-8") + ": " + title + "\\n"
                            + URLEncoder.encode("著者", "UTF-8") + ": " + author + "\\n"
                            + URLEncoder.encode("出版日期", "UTF-8") + ": " + pubdate + "\\n"
                            + URLEncoder.encode("出版社", "UTF-8") + ": " + publisher;
                    // The query-string separators are written as &amp; because they sit inside an
                    // HTML attribute.
                    sb.append("<td style=\"'+book_widget_tdstyle+'\"><a href=\"" + coverURL + "bookSearch?cmdACT=detailmarc&amp;xsl=listdetailmarc.xsl&amp;bookrecno=" + bookrecno + "\" title=\"" + titleTip + "\" target=\"_blank\" />");
                    sb.append("<img src=\"" + coverURL + "ShowImageServlet?cmdACT=book_cover_pic&amp;rowid=" + rowid + "&amp;bookrecno=" + bookrecno + "\" width=\"" + coverWidth + "\" height=\"" + coverHeight + "\" border=\"0\" /></a></td>");

                    sb.append(tempTREnd);

                    count++;
                }
                sb.append("</table></div>");
                sb.append("'));");
                // The body is sent as UTF-8 JavaScript, meant to be loaded by a script tag on the
                // embedding page.
                res.setStatus(HttpServletResponse.SC_OK);
                res.setContentType("text/javascript; charset=UTF-8");
                PrintWriter out = res.getWriter();
                out.write(sb.toString());
                out.flush();
                out.close();

                try {
                    rs.close();
                } catch (Exception e) {
                }
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                con.close();
                return;
            } else if (cmdACT.equals("book_cover_detail")) { //封面具体信息

                String bookrecno = req.getParameter("bookrecno");
                // Parsing through long normalises the id and rejects non-numbers before it is
                // concatenated: " 0123 " becomes "123", and "abc" throws and ends on the message
                // page.
                bookrecno = String.valueOf(Long.parseLong(bookrecno.trim()));
                // Two SELECTs joined by "]]" go to doSEL in batchXSL mode: bibliographic fields
                // for the record and the cover rowid for the same bookrecno.
                sql = "select bookrecno,title,publisher,pubdate,author,isbn,issn,marcformat,booktype,address,classno,page,price,frequency from biblios where bookrecno =" + bookrecno
                        + "]] select rowid,bookrecno from b_s_cover where bookrecno=" + bookrecno;

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("book_covernail_pic")) {//小封面（缩略图）

                String bookrecno = req.getParameter("bookrecno");
                String rowid = req.getParameter("rowid");
                // Form decoding turns "+" into a space, and Oracle rowids can contain "+", so
                // spaces are turned back before the rowid is bound.
                rowid = rowid.replaceAll(" ", "+");
                res.setContentType("Image/jpg");
                // rowid and bookrecno are bound as parameters and must both match the same cover
                // row.
                sql = "select covernail from b_s_cover where rowid=? and bookrecno=?";

                ServletOutputStream out = res.getOutputStream();
                PreparedStatement s = null;
                ResultSet rs = null;
                try {
                    s = con.prepareStatement(sql);
                    s.setString(1, rowid);
                    s.setString(2, bookrecno);
                    rs = s.executeQuery();

                    if (rs.next()) {
                        //取得一个BLOB列
                        BLOB myBlob = (BLOB) rs.getBlob("covernail");

                        //读取BLOB列并将其写入servlet输出流中:
                        int chunkSize = myBlob.getChunkSize();
                        byte[] byteBuffer = new byte[chunkSize];
                        long blobLength = myBlob.length();
                        long position = 1;
                        while (position <= blobLength) {
                            myBlob.getBytes(position, chunkSize, byteBuffer);
                            out.write(byteBuffer);
                            // Increment the position
                            position = position + chunkSize;
                        }
                        out.close();
                    }
                } catch (SQLException sqle) {
                    // SQL errors are only printed to standard output; the client gets an image
                    // response with no data.
                    System.out.println(sqle.toString());

                } finally {
                    // Runs whether or not a row was found, closing the result set and statement
                    // and flushing the stream.
                    try {
                        rs.close();
                        s.close();
                        out.flush();
                        out.close();
                    } catch (SQLException sqle) {
                        System.out.println(sqle.toString());
                    }
                }
            } else if (cmdACT.equals("book_cover_pic")) {//大封面

                String bookrecno = req.getParameter("bookrecno");
                String rowid = req.getParameter("rowid");
                rowid = rowid.replaceAll(" ", "+");
                res.setContentType("Image/jpg");
                // Same streaming as the thumbnail action, but it reads the full-size cover column.
                sql = "select cover from b_s_cover where rowid=? and bookrecno=?";

                ServletOutputStream out = res.getOutputStream();
                PreparedStatement s = null;
                ResultSet rs = null;
                try {
                    s = con.prepareStatement(sql);
                    s.setString(1, rowid);
                    s.setString(2, bookrecno);
                    rs = s.executeQuery();

                    if (rs.next()) {
                        //取得一个BLOB列
                        BLOB myBlob = (BLOB) rs.getBlob("cover");

                        //读取BLOB列并将其写入servlet输出流中:
                        int chunkSize = myBlob.getChunkSize();
                        byte[] byteBuffer = new byte[chunkSize];
                        long blobLength = myBlob.length();
                        long position = 1;
                        while (position <= blobLength) {
                            myBlob.getBytes(position, chunkSize, byteBuffer);
                            out.write(byteBuffer);
                            // Increment the position
                            position = position + chunkSize;
                        }
                        out.close();
                    }
                } catch (SQLException sqle) {
                    System.out.println(sqle.toString());

                } finally {
                    try {
                        rs.close();
                        s.close();
                        out.flush();
                        out.close();
                    } catch (SQLException sqle) {
                        System.out.println(sqle.toString());
                    }
                }
            } else if (cmdACT.equals("book_cover_win")) {
                String bookrecno = req.getParameter("bookrecno");
                String rowid = req.getParameter("rowid");

                // Builds the ROWSET directly from the request's bookrecno and rowid plus the
                // header, and renders it with the request's xsl.
                xmlString = "<ROWSET><BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "<ROWID>" + rowid + "</ROWID>" + sessionXML + "</ROWSET>";

                xmlUtils.showXSLPage(res, xmlString, xsl);
            }

            // Reached by actions that do not return early, and by an unknown cmdACT, which writes
            // nothing.
            con.close();
        } catch (Exception e) {
            // The header is rebuilt because sessionXML may already have been replaced or never
            // set; libraryName is still empty if the failure came before it was read.
            sessionXML = WebHeaderCache.getHeaderXml((us == null ? "" : us.getSessionXML()), this.headerColumnsXML, columnID, libraryName, (us == null ? "NO" : "YES"));
            String message = "为安全期间此网页不可显示。";
            sessionXML = getMergMessageXML(sessionXML, message + e.toString());
            xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
        } finally {
            try {
                // The isClosed check skips connections that a branch already closed before
                // returning.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException se) {
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }
    // </editor-fold>

    /**
     * 返回带有错误消息的XML
     *
     * @param sessionStr 会话头部XML
     * @param message 消息内容
     * @return 包含会话信息和消息的ROWSET XML
     */
    private String getMergMessageXML(String sessionStr, String message) {
        // Wraps the header XML and the message in one ROWSET; every error and no-results page is
        // rendered from this with message.xsl.
        return "<ROWSET>\n" + sessionStr + "<MESSAGE>" + message + "</MESSAGE>\n" + "</ROWSET>";
    }

    /**
     * 取得馆代码列表
     *
     * @param con 数据库连接
     * @return 馆代码列表XML，出错时返回"-1"
     */
    private static String getLibcodeList(Connection con) {
        // Emits one LIB element per p_libcode row with trimmed code and short name. Only
        // SQLException is caught, so a null column throws to the caller's outer catch.
        StringBuffer retBuff = new StringBuffer();

        String sql = "SELECT libcode,simplename FROM p_libcode";
        Statement s = null;
        ResultSet res = null;

        try {
            s = con.createStatement();
            res = s.executeQuery(sql);
            while (res.next()) {
                String simplename = res.getString("simplename").trim(),
                 libcode = res.getString("libcode").trim();
                retBuff.append("<LIB>");
                retBuff.append("<LIBCODE>" + libcode + "</LIBCODE>");
                retBuff.append("<SIMPLENAME>" + simplename + "</SIMPLENAME>");
                retBuff.append("</LIB>");
            }

            return retBuff.toString();
        } catch (SQLException sqe) {
            // The "-1" sentinel is returned instead of LIB elements and is embedded as is by the
            // caller.
            return "-1";
        } finally {
            try {
                res.close();
                s.close();
            } catch (SQLException sqe) {
            }
        }
    }

    /**
     * 转义SQL字符串字面量中的单引号，null原样返回
     */
    private static String escapeSql(String value) {
        // Doubles each single quote for use inside a quoted SQL literal, so O'Neil becomes
        // O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 转义写入widget脚本字符串及HTML属性中的样式值
     */
    private static String escapeWidgetStyle(String value) {
        // The steps run in a fixed order: HTML-escape for the attribute, then "%" becomes "%25" so
        // decodeURIComponent restores it, then JavaScript-escape for the literal. For example
        // "width:50%" is written as "width:50%25" and decodes back to "width:50%".
        return StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(value).replace("%", "%25"));
    }
}
