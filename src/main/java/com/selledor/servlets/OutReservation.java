/*
 * Lists the reservations that are ready for pick-up as paged XML, and can narrow them with a
 * column filter taken from the request. init loads the header configuration XML once and takes the
 * shared connection cache. Each GET or POST goes through processRequest, which builds the header
 * and session XML and then assembles the reservation query. It appends a filter from getFilter,
 * which relies on makeIdx for the column part, and passes the SQL to DbUtil.xmlAdmin for paging.
 * The page XML is merged with the session XML and written out; an empty result or any exception
 * instead gives a message page rendered with message.xsl.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OutReservation extends HttpServlet {
    /**
     * Connection cache taken once in init and shared by all requests; each request borrows one
     * connection and closes it before returning.
     */
    DbConnectionCache cp;
    /**
     * Header column configuration read from headerconfig.xml in init and passed unchanged into
     * every header XML build.
     */
    private String headerColumnsXML = "";


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The config file is looked up under the real path of WEB-INF/classes; if the cache or the
        // file fails, a ServletException is thrown and the servlet does not start.
        String configFilePath = config.getServletContext().getRealPath("/WEB-INF/classes");
        try {
            cp = DbConnectionCache.getInstance();
            String filePath = configFilePath + File.separator + "headerconfig.xml";
            this.headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    public void destroy() {
    }

    //获得XSL中的过滤字段(bib_idx)的索引库名称
    protected String makeIdx(String filter) {
        String sql = "";
        // An empty filter gives an empty string. Each known b.* name becomes an open "exists
        // (select ... and upper(col) " fragment with no comparison and no closing parenthesis, so
        // getFilter can append "like ...)".
        if (!filter.equals("")) {
            if (filter.equals("b.title")) {//题名
                sql = "exists (select t.bookrecno from bib_titidx t where t.bookrecno=b.bookrecno and upper(t.title) ";
            } else if (filter.equals("b.author")) {//责任者
                sql = "exists (select au.bookrecno from bib_autidx au where au.bookrecno=b.bookrecno and upper(au.author) ";
            } else if (filter.equals("b.publisher")) {//出版者
                sql = "exists (select pu.bookrecno from bib_pubidx pu where pu.bookrecno=b.bookrecno and upper(pu.publisher) ";
            } else if (filter.equals("b.subject")) {//主题词
                sql = "exists (select su.bookrecno from bib_subidx su where su.bookrecno=b.bookrecno and upper(su.subject) ";
            } else if (filter.equals("b.ctrlno")) {//控制号/来源号
                sql = "exists (select ct.bookrecno from bib_ctrlidx ct where ct.bookrecno=b.bookrecno and upper(ct.ctrlno) ";
            } else if (filter.equals("b.isbn")) {//国际标准号
                sql = "exists (select isb.bookrecno from bib_isbnidx isb where isb.bookrecno=b.bookrecno and upper(isb.isbn) ";
            } else if (filter.equals("b.classno")) {//分类号
                sql = "exists (select cla.bookrecno from bib_claidx cla where cla.bookrecno=b.bookrecno and upper(cla.classno) ";
            } else if (filter.equals("b.orderno")) {//合同号
                sql = "exists (select ord.bookrecno from bib_ordidx ord where ord.bookrecno=b.bookrecno and upper(ord.orderno) ";
            } else if (filter.equals("b.unionno")) {//联合机读目录号
                sql = "exists (select uni.bookrecno from bib_uniidx uni where uni.bookrecno=b.bookrecno and upper(uni.unionno) ";
            } else if (filter.matches("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)?")) {
                sql = filter;
            } else {
                throw new IllegalArgumentException("invalid column name");
            } //得到非XSL过滤部分
        }
        return sql;
    }

    protected String getFilter(String col, String val) {
        String filter = "";
        // escape quotes so the value stays inside the SQL string literal
        String safeVal = val.replace("'", "''");
        // Names containing "b." get an extra ")" that closes the exists subquery opened by
        // makeIdx. For example, col "b.title" with val "AB" gives "and exists (... upper(t.title)
        // like upper('AB%'))", while col "r.rdid" gives "and r.rdid like upper('AB%')". Both are
        // prefix matches because of the trailing %.
        if (col.indexOf("b.") != -1) {
            filter = "  and  " + makeIdx(col) + " like upper('" + safeVal + "%'))";
        } else {
            filter = "  and  " + makeIdx(col) + " like upper('" + safeVal + "%')";
        }
        return filter;
    }


    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must come before any getParameter call, since the encoding only applies to parameters
        // parsed after it is set.
        req.setCharacterEncoding("UTF-8");
        // These three headers keep browsers and proxies from caching the result pages.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        String xmlString = "";
        int totalNum = 50; // the number of records to show on the page
        String cmdACT = req.getParameter("cmdACT");
        String col = req.getParameter("col");
        String val = req.getParameter("val");
        String columnID = req.getParameter("columnID");
        // An absent or empty columnID becomes "1" before it is passed to getHeaderXml.
        if (columnID == null || columnID.length() == 0)
            columnID = "1";
        String sql = "";
        // pageNum is parsed outside the try, so a missing or non-numeric value throws
        // NumberFormatException out of the servlet instead of producing the message page.
        int pageNum = Integer.parseInt(req.getParameter("pageNum"));
        String searchSign = req.getParameter("searchSign");
        HttpSession session = req.getSession(true);
        // The reader session is stored under "rd"; without it, the header is built from empty
        // session XML with the flag "NO".
        WebSession us = (WebSession) session.getAttribute("rd");
        if (col == null)
            col = "";
        if (val == null)
            val = "";
        Connection con = null;
        //输入XML:显示控制部分
        String sessionXML = "";
        //得到本图书馆名称
        String libraryName = "";
        try {
            con = cp.getConnection();
            libraryName = WebHeaderCache.getLibraryName(con);
            sessionXML = WebHeaderCache.getHeaderXml((us == null ? "" : us.getSessionXML()), headerColumnsXML, columnID, libraryName, (us == null ? "NO" : "YES"));
            // A null cmdACT throws here and the catch shows the message page; any value other than
            // listAndSearch writes nothing and only closes the connection.
            if (cmdACT.equals("listAndSearch")) {
                StringBuffer sqlBuffer = new StringBuffer();
                //书目信息
                sqlBuffer.append("select r.rdid,r.barcode,r.duetime,b.bookrecno,b.title,b.author,b.publisher,b.isbn,b. price,h.callno,lib.libcode,lib.simplename,");
                // limitTime is p.resdatenum minus the days since r.duetime, with both dates cut to
                // the day so the time of day is ignored; resdatenum 7 and a duetime three days ago
                // give 4.
                sqlBuffer.append("(p.resdatenum-((to_date(to_char(sysdate,'YYYYMMDD'),'YYYYMMDD')) -(to_date(to_char(r.duetime,'YYYYMMDD'),'YYYYMMDD'))))");
                sqlBuffer.append(" as limitTime ");
                sqlBuffer.append(" from reservation r,reader rd,p_rctype p ,biblios b,holding h,p_libcode lib ");
                // Keeps state-2 reservations whose elapsed days do not exceed resdatenum (3 <= 7
                // is kept, 8 days is dropped), and joins each one to its reader type, its holding
                // by barcode, its bib record and the holding's library.
                sqlBuffer.append(" where r.state=2 and ((to_date(to_char(sysdate,'YYYYMMDD'),'YYYYMMDD')) -(to_date(to_char(r.duetime,'YYYYMMDD'),'YYYYMMDD')))<=p.resdatenum and r.barcode=h.barcode and p.readertype=rd.rdtype and r.rdid=rd.rdid and b.bookrecno = r.bookrecno and h.curlib = lib.libcode ");
                sql = sqlBuffer.toString();
                //输入XML:显示检索部分
                if (searchSign.equals("yes")) {//是检索
                    // The filter is added only when searchSign is "yes"; a null searchSign throws
                    // and ends on the message page.
                    if (!getFilter(col, val).equals("") && getFilter(col, val) != null)
                        sql += getFilter(col, val);
                }//则得到过滤的SQL语句
                //当前列表页保存到session
                sessionXML += "<SESSION><SEARCHSIGN>" + xmlUtils.escapeText(searchSign) + "</SEARCHSIGN><CURPAGE>" + (pageNum + 1) + "</CURPAGE></SESSION>";// CURPAGE和searchSign
                //输出的XML文件
                xmlString = DbUtil.xmlAdmin(con, sql, "OutReservation.xsl", totalNum, pageNum);
                // xmlAdmin returning "-1" or "0" is treated as no rows, so the connection is
                // closed and the method returns before any list XML is written.
                if (xmlString.equals("-1") || xmlString.equals("0")) {
                    String message = "本馆没有开通预约服务或者没有待取书的有效预约！查看个人预约文献的分配情况请登录读者空间。";
                    sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
                    //将session与message.xsl合成XML文件
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else {
                    // CURPAGE is stored as pageNum plus one, so pageNum 0 is recorded as 1.
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                }
            }
            con.close();
        } catch (Exception e) {
            //输出错误信息
            String message = "安全页面。" + e.toString();
            // The exception text is appended to whatever sessionXML was built before the failure,
            // which is empty if the connection could not be obtained.
            sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
            //将session与message.xsl合成XML文件
            xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
            return;
        } finally {
            try {
                // Closes the connection only if it is still open, since the success paths close it
                // themselves; errors on close are ignored.
                if (con != null && !con.isClosed())
                    con.close();
            } catch (SQLException e) {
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

    public static void main(String[] args) {
    }
}
