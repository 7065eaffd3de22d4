/*
 * Serves the new-book bulletin screens: it lists and maintains catalog_new rows, shows paged views
 * of a bulletin's book_new entries beside candidate records taken from a book_check batch or a
 * holding range, adds or removes those records through doBookNew, and manages cover images in
 * b_s_cover. Every request goes through doGet or doPost. doPost sends multipart bodies to
 * processRequest_upload, which streams an uploaded picture into an Oracle BLOB, and sends
 * everything else to processRequest, which dispatches on cmdACT. The only state shared across
 * requests is the connection cache and upload directory set once in init. Each request borrows its
 * own Connection and closes it in a finally block. Replies are XML built from query results merged
 * with the user's session XML, then rendered through xmlUtils.
 */
package com.selledor.servlets;

import com.jspsmart.upload.File;
import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.utils.BulkTable;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.SerOrderUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.xmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sql.BLOB;

/**
 * 采访处理模块
 */
public class BookNew extends HttpServlet {

    /**
     * Shared by every request thread; handlers borrow a Connection from it per request and close
     * that connection themselves, so nothing here holds an open connection between requests.
     */
    DbConnectionCache cp = null;
    /**
     * Absolute path of the web application's /tmp directory; uploaded pictures are written here
     * first and read back into the database. ServletContext.getRealPath returns null when the path
     * cannot be mapped to the file system.
     */
    String uploadDirPath = null;

    //读入上传文件的本机保存目录,存在当前系统根目录下的tmp文件夹下
    public void init(ServletConfig config) throws ServletException {
        // Must run first, because processRequest_upload later passes this.getServletConfig() to
        // SmartUpload.initialize.
        super.init(config);
        this.uploadDirPath = config.getServletContext().getRealPath("/tmp");
        try {
            // A failure here becomes a ServletException, so the container does not put the servlet
            // into service with a null cache.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /**
     * Nothing is released here; connections are closed inside each request handler.
     */
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Has to come before the first getParameter call, because request parameters are decoded
        // only once and a later call has no effect on values already read.
        req.setCharacterEncoding("UTF-8");  //这一句必须有,不能删掉!!!!!!!
        String xmlString = "";   //检索到的xml数据
        String retString = "";   //方法返回的数据
        // Used for the {{ip}} substitution in the bulletin output commands and for the ipaddr
        // column of log_sys rows written by del_page_pic.
        String userIP = WebHeaderCache.getUserIp(req);
        // 从请求中取控制参数
        String cmdACT = req.getParameter("cmdACT");
        // In the list/edit/input/new/upd/del CATALOG_NEW commands, this client-supplied statement
        // is what runs (except listCATALOG_NEW, which replaces it). The bulletin and cover
        // commands overwrite it with statements built here.
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");
        // 从session中取用户信息

        HttpSession session = req.getSession(true);
        // The logged-in user is stored under session attribute "op". A null value means no login,
        // and the request is redirected before any connection is taken.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        us.setLogtab("log_acq");
        // Branches append tags to this local copy. Strings are immutable, so the appends never
        // change what the UserSession holds.
        String sessionXML = us.getSessionXML();
        String UserLib = us.getLibcode();
        Connection con = null;
        try {
            // Taken before dispatch, so every early return must close it. Those returns call close
            // and the finally block skips connections that are already closed.
            con = cp.getConnection();
            // A missing cmdACT throws NullPointerException on this first comparison. That
            // exception is caught below and shown as an error page, not a server error.
            if (cmdACT.equals("listCATALOG_NEW")) {
                //查询所有的通报
                if (!us.hasPriv("BookNew_listCATALOG_NEW")) {
                    xmlUtils.errorHTML(res, "您没有进入新书通报的权限！");
                    // Closes the connection explicitly before returning. The finally block checks
                    // isClosed, so the connection is not closed a second time.
                    con.close();
                    return;
                }
                // A library code of 999 sees every catalog_new row; any other code sees only rows
                // whose libcode equals its own.
                if (UserLib.equals("999")) {
                    sql = "select a.*,rowid from catalog_new a";
                } else {
                    sql = "select a.*,rowid from catalog_new a where a.libcode='" + UserLib + "'";
                }
                // doSEL receives the statement together with the client's mod and xsl values. The
                // result is merged with the session XML before being written out as an XML page.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editCATALOG_NEW")) {
                // The edit and input commands reuse the list privilege and run the statement sent
                // by the page without any change.
                if (!us.hasPriv("BookNew_listCATALOG_NEW")) {
                    xmlUtils.errorHTML(res, "您没有进入新书通报的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("inputCATALOG_NEW")) {
                if (!us.hasPriv("BookNew_listCATALOG_NEW")) {
                    xmlUtils.errorHTML(res, "您没有进入新书通报的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newCATALOG_NEW")) {
                if (!us.hasPriv("BookNew_newCATALOG_NEW")) {
                    xmlUtils.errorHTML(res, "您没有增加新书通报的权限！");
                    con.close();
                    return;
                }
                // The success test is String.matches, which is a whole-string regex, so only a
                // result of exactly "-1" counts as failure. For example, "1" or "0" both report
                // success.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    // The log entry is written only after a successful change and records the
                    // CATANAME request parameter. Update and delete record OLDNAME instead.
                    us.log(con, "10801", 0, req.getParameter("CATANAME"), "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updCATALOG_NEW")) {
                if (!us.hasPriv("BookNew_updCATALOG_NEW")) {
                    xmlUtils.errorHTML(res, "您没修改新书通报的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    us.log(con, "10802", 0, req.getParameter("OLDNAME"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("delCATALOG_NEW")) {
                if (!us.hasPriv("BookNew_delCATALOG_NEW")) {
                    xmlUtils.errorHTML(res, "您没删除新书通报的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    // Same pattern as the update command: a log entry with OLDNAME, then a
                    // confirmation page.
                    us.log(con, "10803", 0, req.getParameter("OLDNAME"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("editBOOK_NEW")) {
                //编辑选中的通报id号的新书通报
                if (!us.hasPriv("BookNew_editBOOK_NEW")) {
                    xmlUtils.errorHTML(res, "您没新书通报管理的权限！");
                    con.close();
                    return;
                }
                // Builds two independently paged lists. List 1 holds the entries already in the
                // bulletin named CATANAME. List 2 holds candidate records from the book_check
                // batch BATCHNO that are not yet in that bulletin, and it is produced only when
                // BATCHNO is non-empty.
                String cataname = req.getParameter("CATANAME");
                String libcode = req.getParameter("LIBCODE");
                String batchno = req.getParameter("BATCHNO");
                String currstate = req.getParameter("currstate");
                // Echoed back unchanged as CURRSTATE so the page can restore its state on the next
                // request.
                if (currstate == null) {
                    currstate = "0";
                }
                // Each paging value below falls back to its default when the parameter is absent
                // or not numeric, because Integer.parseInt throws NumberFormatException for null
                // and non-digit input and the catch ignores it.
                int pagerows = 500;  //页面显示的记录条数
                int pagerows1 = 500;  //页面显示的记录条数1
                try {
                    pagerows = Integer.parseInt(req.getParameter("pagerows"));
                } catch (Exception e2) {
                }
                try {
                    pagerows1 = Integer.parseInt(req.getParameter("pagerows1"));
                } catch (Exception e2) {
                }
                // allrows1 and maxpage1 are always recomputed below. allrows and maxpage are
                // recomputed only when a batch is given; otherwise the request's values, or 0 and
                // 1, are echoed back.
                int allrows = 0;    //总记录数
                int allrows1 = 0;    //总记录数1
                try {
                    allrows = Integer.parseInt(req.getParameter("allrows"));
                } catch (Exception e2) {
                }
                try {
                    allrows1 = Integer.parseInt(req.getParameter("allrows1"));
                } catch (Exception e2) {
                }
                int maxpage = 1;   //最大页数maxpage
                int maxpage1 = 1;   //最大页数maxpage1
                try {
                    maxpage = Integer.parseInt(req.getParameter("maxpage"));
                } catch (Exception e2) {
                }
                try {
                    maxpage1 = Integer.parseInt(req.getParameter("maxpage1"));
                } catch (Exception e2) {
                }
                int curpage = 1;   //当前页面
                int curpage1 = 1;   //当前页面1
                try {
                    curpage = Integer.parseInt(req.getParameter("curpage"));
                } catch (Exception e2) {
                }
                try {
                    curpage1 = Integer.parseInt(req.getParameter("curpage1"));
                } catch (Exception e2) {
                }
                // getWorkMode returns an empty string on a database error, which leaves sign at 2.
                String workmode = getWorkMode(con, libcode);   //1为传统分馆
                int sign = 2;  //书目类型，现代=2,传统=1
                if (workmode.equals("1")) {
                    sign = 1;
                }
                // allrows1
                String tmpSQL1 = "select count(*) from book_new a where a.cataname='" + sqlStr(cataname) + "'";
                retString = DbUtil.sqlSELECT(con, tmpSQL1);
                try {
                    allrows1 = Integer.parseInt(retString);
                } catch (Exception e3) {
                }
                int begRow1 = 1;
                int endRow1 = 500;
                // 计算总页数
                maxpage1 = (allrows1 - 1) / pagerows1 + 1;
                // A page number of 0 is read as page 1. Negative values are left as they are.
                if (curpage1 == 0) {
                    curpage1 = 1;
                }
                // 计算开始记录行和结束记录行
                if (allrows1 == 0) {
                    begRow1 = 1;
                    endRow1 = 500;
                } else {
                    // Example: curpage1=3, pagerows1=500 and allrows1=1201 give begRow1=1001 and a
                    // nominal end of 1500. That end is clipped to endRow1=1201.
                    begRow1 = (curpage1 - 1) * pagerows1 + 1;
                    int curEndRow1 = curpage1 * pagerows1;
                    if (curEndRow1 >= allrows1) {
                        endRow1 = allrows1;
                    } else {
                        endRow1 = curEndRow1;
                    }
                }
                // Two queries joined by " ]] ", the separator this servlet places between
                // statements whenever several result sets go to one doSEL call. Rownum is numbered
                // inside the subquery and filtered outside it, because an Oracle rownum is
                // assigned before the outer WHERE clause is applied.
                sql = "select batchno,createman,sign,createdate "
                        + "from p_batch where type=2 and sign=" + sign + " and libcode='" + sqlStr(libcode) + "' order by CREATEDATE desc"
                        + " ]] " + "select b.* from (select rownum rn,a.bookrecno,a.isbn,a.issn,a.title,a.author,a.callno,a.rowid rd from book_new a where a.cataname='" + sqlStr(cataname) + "') b where b.rn>=" + begRow1 + " and b.rn<=" + endRow1;
                // Only with a batch does list 2 exist: it is counted, paged the same way as list
                // 1, and added as a third query.
                if (batchno != null && !batchno.equals("")) {
                    //得到当前记录的总记录数
                    String tmpSQL = "select count(*) from(select distinct c.callno,b.bookrecno,b.booktype,b.isbn,b.issn,b.title,b.author"
                            + " from biblios b,book_check c where b.bookrecno=c.bookrecno and b.bookrecno in(select distinct c.bookrecno from book_check c where c.batchno='" + sqlStr(batchno) + "')"
                            + " and b.bookrecno not in (select bookrecno from book_new where cataname='" + sqlStr(cataname) + "') and c.libcode='" + sqlStr(libcode) + "')";
                    // Counts distinct candidate records: records checked in this batch, whose
                    // check row belongs to LIBCODE, and that are not already in the bulletin. This
                    // drives the paging of list 2.
                    retString = DbUtil.sqlSELECT(con, tmpSQL);
                    try {
                        allrows = Integer.parseInt(retString);
                    } catch (Exception e3) {
                    }
                    int begRow = 1;
                    int endRow = 500;
                    // 计算总页数
                    maxpage = (allrows - 1) / pagerows + 1;
                    if (curpage == 0) {
                        curpage = 1;
                    }
                    // 计算开始记录行和结束记录行
                    if (allrows == 0) {
                        begRow = 1;
                        endRow = 500;
                    } else {
                        begRow = (curpage - 1) * pagerows + 1;
                        int curEndRow = curpage * pagerows;
                        if (curEndRow >= allrows) {
                            endRow = allrows;
                        } else {
                            endRow = curEndRow;
                        }
                    }
                    // Repeats the first two queries with the same list-1 window, then adds the
                    // paged candidate query using begRow and endRow.
                    sql = "select batchno,createman,sign,createdate "
                            + "from p_batch where type=2 and sign=" + sign + " and libcode='" + sqlStr(libcode) + "' order by CREATEDATE desc"
                            + " ]] "
                            + "select b.* from (select rownum rn,a.bookrecno,a.isbn,a.issn,a.title,a.author,a.callno,a.rowid rd from book_new a where a.cataname='" + sqlStr(cataname) + "') b where b.rn>=" + begRow1 + " and b.rn<=" + endRow1
                            + " ]] "
                            + "select result.* from (select a.*,rownum rn from (select distinct c.callno,b.bookrecno,b.booktype,b.isbn,b.issn,b.title,b.author "
                            + " from biblios b,book_check c where b.bookrecno=c.bookrecno and b.bookrecno in(select distinct c.bookrecno from book_check c where  c.batchno='" + sqlStr(batchno) + "')"
                            + " and b.bookrecno not in (select bookrecno from book_new where cataname='" + sqlStr(cataname) + "') and c.libcode='" + sqlStr(libcode) + "') a) result where result.rn>=" + begRow + " and result.rn<=" + endRow;
                }
                // Without a batch, only the batch list and the bulletin window are fetched.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //统计查询出来的页数，显示在页面
                sessionXML += "<ALLROWS>" + allrows + "</ALLROWS>" +
                        "<MAXPAGE>" + maxpage + "</MAXPAGE>" +
                        "<CURPAGE>" + curpage + "</CURPAGE>";
                // Page tags are 0-based. For example, maxpage=3 produces PNUM values 0, 1 and 2,
                // one PNUMS element each.
                StringBuffer pagenums = new StringBuffer();
                for (int i = 0; i < maxpage; i++) {
                    pagenums.append("<PNUMS>");
                    pagenums.append("<PNUM>" + i + "</PNUM>");
                    pagenums.append("</PNUMS>");
                }
                sessionXML += pagenums.toString();

                // allrows1
                sessionXML += "<ALLROWS1>" + allrows1 + "</ALLROWS1>" +
                        "<MAXPAGE1>" + maxpage1 + "</MAXPAGE1>" +
                        "<CURPAGE1>" + curpage1 + "</CURPAGE1>";
                StringBuffer pagenums1 = new StringBuffer();
                for (int i = 0; i < maxpage1; i++) {
                    pagenums1.append("<PNUMS1>");
                    pagenums1.append("<PNUM1>" + i + "</PNUM1>");
                    pagenums1.append("</PNUMS1>");
                }
                sessionXML += pagenums1.toString();
                // Request values are passed through xmlStr before being embedded, so a value such
                // as A&B does not break the merged XML.
                sessionXML += "<CATANAME>" + xmlStr(cataname) + "</CATANAME><LIBCODE>" + xmlStr(libcode) + "</LIBCODE>";
                if (batchno != null && !batchno.equals("")) {
                    sessionXML += "<BATCHNO>" + xmlStr(batchno) + "</BATCHNO>";
                }
                // CURRSTATE is appended last, after both paging blocks.
                sessionXML = sessionXML + "<CURRSTATE>" + xmlStr(currstate) + "</CURRSTATE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editBOOK_NEW_HOLDING")) {
                //根据典藏日期(入藏日期)或条码号，得到当前编目馆的典藏数据进行查重
                if (!us.hasPriv("BookNew_editBOOK_NEW")) {
                    xmlUtils.errorHTML(res, "您没新书通报管理的权限！");
                    con.close();
                    return;
                }
                // Same two-list page as editBOOK_NEW, except that list 2 comes from holding rows
                // of LIBCODE, chosen by an intake-date range or a barcode range instead of by
                // batch.
                String cataname = req.getParameter("CATANAME");
                String libcode = req.getParameter("LIBCODE");
                String batchno = req.getParameter("BATCHNO");
                // A missing holdingSearch throws NullPointerException at the equals test below,
                // which ends as the error page.
                String holdingSearch = req.getParameter("holdingSearch");
                String startValue = req.getParameter("startValue");
                String endValue = req.getParameter("endValue");
                String currstate = req.getParameter("currstate");
                if (currstate == null) {
                    currstate = "0";
                }
                int pagerows = 500;  //页面显示的记录条数
                int pagerows1 = 500;  //页面显示的记录条数1
                try {
                    pagerows = Integer.parseInt(req.getParameter("pagerows"));
                } catch (Exception e2) {
                }
                try {
                    pagerows1 = Integer.parseInt(req.getParameter("pagerows1"));
                } catch (Exception e2) {
                }
                int allrows = 0;    //总记录数
                int allrows1 = 0;    //总记录数1
                try {
                    allrows = Integer.parseInt(req.getParameter("allrows"));
                } catch (Exception e2) {
                }
                try {
                    allrows1 = Integer.parseInt(req.getParameter("allrows1"));
                } catch (Exception e2) {
                }
                int maxpage = 1;   //最大页数maxpage
                int maxpage1 = 1;   //最大页数maxpage1
                try {
                    maxpage = Integer.parseInt(req.getParameter("maxpage"));
                } catch (Exception e2) {
                }
                try {
                    maxpage1 = Integer.parseInt(req.getParameter("maxpage1"));
                } catch (Exception e2) {
                }
                int curpage = 1;   //当前页面
                int curpage1 = 1;   //当前页面1
                try {
                    curpage = Integer.parseInt(req.getParameter("curpage"));
                } catch (Exception e2) {
                }
                try {
                    curpage1 = Integer.parseInt(req.getParameter("curpage1"));
                } catch (Exception e2) {
                }
                String workmode = getWorkMode(con, libcode);   //1为传统分馆
                int sign = 2;  //书目类型，现代=2,传统=1
                if (workmode.equals("1")) {
                    sign = 1;
                }
                // allrows1
                String tmpSQL1 = "select count(*) from book_new where cataname='" + sqlStr(cataname) + "'";
                // Counts the bulletin's entries, feeding the same list-1 paging as in
                // editBOOK_NEW.
                retString = DbUtil.sqlSELECT(con, tmpSQL1);
                try {
                    allrows1 = Integer.parseInt(retString);
                } catch (Exception e3) {
                }
                int begRow1 = 1;
                int endRow1 = 500;
                // 计算总页数
                maxpage1 = (allrows1 - 1) / pagerows1 + 1;
                // Page 0 is read as page 1, exactly as in the other list.
                if (curpage1 == 0) {
                    curpage1 = 1;
                }
                // 计算开始记录行和结束记录行
                if (allrows1 == 0) {
                    begRow1 = 1;
                    endRow1 = 500;
                } else {
                    begRow1 = (curpage1 - 1) * pagerows1 + 1;
                    int curEndRow1 = curpage1 * pagerows1;
                    if (curEndRow1 >= allrows1) {
                        endRow1 = allrows1;
                    } else {
                        endRow1 = curEndRow1;
                    }
                }
                sql = "select batchno,createman,sign,createdate "
                        + "from p_batch where type=2 and sign=" + sign + " and libcode='" + sqlStr(libcode) + "' order by CREATEDATE desc"
                        + " ]] " + "select b.* from (select rownum rn,a.bookrecno,a.isbn,a.issn,a.title,a.author,a.callno,a.rowid rd from book_new a where a.cataname='" + sqlStr(cataname) + "') b where b.rn>=" + begRow1 + " and b.rn<=" + endRow1;
                //根据典藏数据入藏日期、条码号判断
                String condition = "";
                // With "indate", the range runs from midnight of the start day to midnight after
                // the end day. TO_DATE(end)+1 adds one day and BETWEEN is inclusive, so the whole
                // end day is covered. Any other value selects the barcode range.
                if (holdingSearch.equals("indate")) {
                    condition = "h.indate between TO_DATE('" + sqlStr(startValue) + "','YYYY-MM-DD') and TO_DATE('" + sqlStr(endValue) + "','YYYY-MM-DD') + 1";
                } else {
                    // Barcodes are compared as strings, so the order is lexical. For example, '10'
                    // sorts before '9', and a range '1' to '2' includes '15'.
                    condition = "h.barcode >= '" + sqlStr(startValue) + "' and h.barcode <= '" + sqlStr(endValue) + "'";
                }
                // Counts distinct candidate records held by LIBCODE that fall within the range and
                // are not already in the bulletin.
                String tmpSQL = "select count(*) from(select distinct h.callno,b.bookrecno,b.booktype,b.isbn,b.issn,b.title,b.author  from biblios b, holding h where " + condition + " and h.orglib='" + sqlStr(libcode) + "' and b.bookrecno=h.bookrecno"
                        + " and b.bookrecno not in (select bookrecno from book_new where cataname='" + sqlStr(cataname) + "'))";
                retString = DbUtil.sqlSELECT(con, tmpSQL);
                try {
                    allrows = Integer.parseInt(retString);
                } catch (Exception e3) {
                }

                int begRow = 1;
                int endRow = 500;

                // 计算总页数
                maxpage = (allrows - 1) / pagerows + 1;
                // Page 0 is read as page 1, and the window below is computed as in editBOOK_NEW.
                if (curpage == 0) {
                    curpage = 1;
                }

                // 计算开始记录行和结束记录行
                if (allrows == 0) {
                    begRow = 1;
                    endRow = 500;
                } else {
                    begRow = (curpage - 1) * pagerows + 1;
                    int curEndRow = curpage * pagerows;
                    if (curEndRow >= allrows) {
                        endRow = allrows;
                    } else {
                        endRow = curEndRow;
                    }
                }
                // The third query selects holding candidates in place of batch candidates. Its
                // window comes from the count above.
                sql = "select batchno,createman,sign,createdate "
                        + "from p_batch where type=2 and sign=" + sign + " and libcode='" + sqlStr(libcode) + "' order by CREATEDATE desc"
                        + " ]] "
                        + "select b.* from (select rownum rn,a.bookrecno,a.isbn,a.issn,a.title,a.author,a.callno,a.rowid rd from book_new a where a.cataname='" + sqlStr(cataname) + "') b where b.rn>=" + begRow1 + " and b.rn<=" + endRow1
                        + " ]] "
                        + "select result.* from (select a.*,rownum rn from (select distinct b.bookrecno,b.booktype,b.isbn,b.issn,b.title,b.author,h.callno"
                        + " from biblios b, holding h where " + condition + " and h.orglib='" + sqlStr(libcode) + "' and b.bookrecno=h.bookrecno"
                        + " and b.bookrecno not in (select bookrecno from book_new where cataname='" + sqlStr(cataname) + "')) a) result where result.rn>=" + begRow + " and result.rn<=" + endRow;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                // The search type and range are echoed back so the page can resubmit them when
                // moving between pages or running the bulk output.
                sessionXML += "<CATANAME>" + xmlStr(cataname) + "</CATANAME><LIBCODE>" + xmlStr(libcode) + "</LIBCODE>" +
                        "<SEARCH>" + xmlStr(holdingSearch) + "</SEARCH>" +
                        "<STARTVALUE>" + xmlStr(startValue) + "</STARTVALUE>" +
                        "<ENDVALUE>" + xmlStr(endValue) + "</ENDVALUE>";
                if (batchno != null && !batchno.equals("")) {
                    sessionXML += "<BATCHNO>" + xmlStr(batchno) + "</BATCHNO>"
                            + "<SEARCH>" + xmlStr(holdingSearch) + "</SEARCH>" +
                            "<STARTVALUE>" + xmlStr(startValue) + "</STARTVALUE>" +
                            "<ENDVALUE>" + xmlStr(endValue) + "</ENDVALUE>";
                }
                // Marks the page as a holding search. The value 1 is what doBookNew treats as
                // isSearch to choose the holding query.
                sessionXML += "<ISSEARCH>1</ISSEARCH>";
                //统计查询出来的页数，显示在页面
                sessionXML += "<ALLROWS>" + allrows + "</ALLROWS>" +
                        "<MAXPAGE>" + maxpage + "</MAXPAGE>" +
                        "<CURPAGE>" + curpage + "</CURPAGE>";
                StringBuffer pagenums = new StringBuffer();
                for (int i = 0; i < maxpage; i++) {
                    pagenums.append("<PNUMS>");
                    pagenums.append("<PNUM>" + i + "</PNUM>");
                    pagenums.append("</PNUMS>");
                }
                sessionXML += pagenums.toString();

                // allrows1
                sessionXML += "<ALLROWS1>" + allrows1 + "</ALLROWS1>" +
                        "<MAXPAGE1>" + maxpage1 + "</MAXPAGE1>" +
                        "<CURPAGE1>" + curpage1 + "</CURPAGE1>";
                StringBuffer pagenums1 = new StringBuffer();
                for (int i = 0; i < maxpage1; i++) {
                    pagenums1.append("<PNUMS1>");
                    pagenums1.append("<PNUM1>" + i + "</PNUM1>");
                    pagenums1.append("</PNUMS1>");
                }
                sessionXML += pagenums1.toString();
                sessionXML += "<CATANAME>" + xmlStr(cataname) + "</CATANAME><LIBCODE>" + xmlStr(libcode) + "</LIBCODE>";
                if (batchno != null && !batchno.equals("")) {
                    sessionXML += "<BATCHNO>" + xmlStr(batchno) + "</BATCHNO>";
                }
                sessionXML = sessionXML + "<CURRSTATE>" + xmlStr(currstate) + "</CURRSTATE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updBOOK_NEW")) {
                //根据提交的选中行增删通报中的书目
                if (!us.hasPriv("BookNew_updBOOK_NEW")) {
                    xmlUtils.errorHTML(res, "您没输出通报的权限！");
                    con.close();
                    return;
                }
                sql = dcheckUtil.replaceAll(sql, "{{ip}}", userIP);
                String cataname = req.getParameter("CATANAME");
                String libcode = req.getParameter("LIBCODE");
                String batchno = req.getParameter("BATCHNO");
                String workmode = getWorkMode(con, libcode);   //1为传统分馆
                // SELID1 carries record numbers to remove and SELID2 record numbers to add. Which
                // array is used depends on doSign.
                String SELID1[] = req.getParameterValues("SELID1");
                String SELID2[] = req.getParameterValues("SELID2");
                // An absent doSign means removal. If SELID1 is also absent, doBookNew deletes
                // every entry of the bulletin, not just selected ones.
                String doSign = req.getParameter("doSign");  //0为删除，1为增加
                if (doSign == null || doSign.equals("")) {
                    doSign = "0";
                }
                // Returns "-1" only when an exception escapes doBookNew. A bulk add with no
                // selection returns "error", because CATANAME carries no packed batch segment
                // here.
                retString = doBookNew(con, libcode, cataname, doSign, SELID1, SELID2);
                // The forwarded query string adds new parameters that take precedence over the
                // originals, so the forwarded request runs as editBOOK_NEW for the same bulletin,
                // library and batch.
                String url = "BookNew?cmdACT=editBOOK_NEW&mod=batchXSL&xsl=editBOOK_NEW.xsl&CATANAME=" + cataname + "&LIBCODE=" + libcode + "&BATCHNO=" + batchno;

                RequestDispatcher forward = req.getRequestDispatcher(url);
                forward.forward(req, res);
                int sign = 2;  //书目类型，现代=2,传统=1
                if (workmode.equals("1")) {
                    sign = 1;
                }
                // Rebuilds the unpaged lists. When a batch is present, its candidates are capped
                // at 500 rows by rownum<501.
                sql = "select batchno,createman,sign,createdate "
                        + "from p_batch where type=2 and sign=" + sign + " and libcode='" + libcode + "' order by CREATEDATE desc"
                        + " ]] "
                        + "select a.bookrecno,a.isbn,a.issn,a.title,a.author,a.callno,a.rowid from book_new a where a.cataname='" + cataname + "'";
                if (batchno != null && !batchno.equals("")) {
                    sql = "select batchno,createman,sign,createdate "
                            + "from p_batch where type=2 and sign=" + sign + " and libcode='" + libcode + "' order by CREATEDATE desc"
                            + " ]] "
                            + "select a.bookrecno,a.isbn,a.issn,a.title,a.author,a.callno,a.rowid from book_new a where a.cataname='" + cataname + "'"
                            + " ]] "
                            + "select distinct c.callno,b.bookrecno,b.booktype,b.isbn,b.issn,b.title,b.author "
                            + " from biblios b,book_check c where b.bookrecno=c.bookrecno and b.bookrecno in(select c.bookrecno from book_check c where  c.batchno='" + batchno + "')"
                            + " and b.bookrecno not in (select bookrecno from book_new where cataname='" + cataname + "') and c.libcode='" + libcode + "' and rownum<501";
                }
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                sessionXML += "<CATANAME>" + cataname + "</CATANAME>"
                        + "<LIBCODE>" + libcode + "</LIBCODE>";
                if (batchno != null && !batchno.equals("")) {
                    sessionXML += "<BATCHNO>" + batchno + "</BATCHNO>";
                }
                // MESSAGE reports failure only when doBookNew returned exactly "-1".
                if (retString.matches("-1")) {
                    sessionXML += "<MESSAGE>通报输出失败！</MESSAGE>";
                } else {
                    sessionXML += "<MESSAGE>通报输出成功！</MESSAGE>";
                }
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updAllBOOK_NEW")) {
                //全部输出的时候调用
                if (!us.hasPriv("BookNew_updBOOK_NEW")) {
                    xmlUtils.errorHTML(res, "您没输出通报的权限！");
                    con.close();
                    return;
                }
                sql = dcheckUtil.replaceAll(sql, "{{ip}}", userIP);
                // Handles bulk output. No selection arrays are sent, so doBookNew either clears
                // the whole bulletin or adds everything the batch or holding search finds.
                String cataname = req.getParameter("CATANAME");
                String libcode = req.getParameter("LIBCODE");
                String batchno = req.getParameter("BATCHNO");
                getWorkMode(con, libcode);
                // Packs the arguments into one string using ",;," separators, which doBookNew
                // splits again. For example, "N1,;,B7,;,0,;,<condition>". A missing BATCHNO is
                // concatenated as the text "null".
                String cataAndBatchno = cataname + ",;," + batchno;
                // Both arrays are null on purpose: this is what steers doBookNew into its
                // whole-bulletin paths.
                String SELID1[] = null;
                String SELID2[] = null;
                String doSign = req.getParameter("doSign");  //0为删除，1为增加
                if (doSign == null || doSign.equals("")) {
                    doSign = "0";
                }
                String isSearch = req.getParameter("isSearch");  //是否按典藏数据检索
                if (isSearch == null || isSearch.equals("")) {
                    isSearch = "0";
                }
                // Required even for batch output, because a null value throws NullPointerException
                // at the equals test below.
                String holdingSearch = req.getParameter("holdingSearch");
                String startValue = req.getParameter("startValue");
                String endValue = req.getParameter("endValue");
                String condition = "";
                // Builds the same date or barcode condition as editBOOK_NEW_HOLDING. doBookNew
                // uses it only when isSearch is "1".
                if (holdingSearch.equals("indate")) {
                    condition = "h.indate between TO_DATE('" + startValue + "','YYYY-MM-DD') and TO_DATE('" + endValue + "','YYYY-MM-DD') + 1";
                } else {
                    condition = "h.barcode >= '" + startValue + "' and h.barcode <= '" + endValue + "'";
                }
                // The condition is the last segment, so doBookNew reads it as the fourth element
                // of the split.
                cataAndBatchno += ",;," + isSearch + ",;," + condition;
                // The return value is not used here. The forwarded editBOOK_NEW page shows the
                // bulletin's state after the change.
                retString = doBookNew(con, libcode, cataAndBatchno, doSign, SELID1, SELID2);
                String url = "BookNew?cmdACT=editBOOK_NEW&mod=batchXSL&xsl=editBOOK_NEW.xsl&CATANAME=" + cataname + "&LIBCODE=" + libcode + "&BATCHNO=" + batchno;
                RequestDispatcher forward = req.getRequestDispatcher(url);
                forward.forward(req, res);
            } else if (cmdACT.equals("formBOOK_NEW")) {
                //输出通报表格
                if (!us.hasPriv("BookNew_editBOOK_NEW")) {
                    xmlUtils.errorHTML(res, "您没新书通报管理的权限！");
                    con.close();
                    return;
                }
                String cataname = req.getParameter("CATANAME");
                // Selects every entry of the bulletin for the printable bulletin form.
                sql = "select a.isbn,a.issn,a.title,a.author,a.callno,a.rowid from book_new a where a.cataname='" + cataname + "'";
                // The third argument, 2500, is passed to DbUtil.xmlQuery as it stands. The query
                // result goes through chopHeader before being merged.
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con, sql, 2500));
                // LIBCODE comes from the logged-in user here, not from the request, unlike the
                // editing commands.
                sessionXML += "<CATANAME>" + cataname + "</CATANAME><LIBCODE>" + us.getLibcode() + "</LIBCODE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("quentessential_pageList")) {
                //扉页处理--数据查询
                if (!us.hasPriv("BookNew_quentessential_pageList")) {
                    xmlUtils.errorHTML(res, "您没有扉页处理的权限！");
                    con.close();
                    return;
                }
                // bookrecno goes into the queries unquoted, so it is compared as a number against
                // the numeric key.
                String bookrecno = req.getParameter("bookrecno");
                // Fetches the bibliographic record for the brief-MARC header shown above the cover
                // list.
                String sql2 = "select a.bookrecno,a.marccontent,a.orderno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page,a.frequency from biblios a where a.bookrecno=" + bookrecno;
                // getBriefMarc is given row 0 of this table, that is, the single record for this
                // bookrecno.
                BulkTable marcBt = DbUtil.btQuery(con, 0, 0, sql2);
                String selectSql = " select is_quintessential from b_s_cover where bookrecno=" + bookrecno;
                DbUtil.sqlSELECT(con, selectSql);

                sql = "select rowid ,bookrecno,is_quintessential from b_s_cover where bookrecno=" + bookrecno;
                // Lists the cover rows of this record together with their rowid, which the later
                // update and delete commands send back to identify one picture.
                String xmlStr = DbUtil.xmlQuery(con, sql);
                // The output is used whole when it is 23 characters or shorter. Otherwise its
                // leading 23 characters are dropped before the rows are wrapped in this branch's
                // own ROWSET with the session XML.
                if (xmlStr.length() > 23) {
                    xmlStr = xmlStr.substring(23);
                }
                xmlString = "<ROWSET>" + xmlStr + sessionXML + SerOrderUtil.getBriefMarc(marcBt, 0) + "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
                        + "\n<BOOKRECNO1>kkkk</BOOKRECNO1>" + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("up_page_getSession")) {
                //扉页处理--上传图片session
                String bookrecno = req.getParameter("bookrecno");
                // Returns only the session XML and the record number, which is enough for the page
                // to build the upload form.
                xmlString = "<ROWSET>" + sessionXML + "<BOOKRECNO>" + bookrecno + "</BOOKRECNO></ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("up_page_pic")) {
                //扉页处理--上传图片
                String bookrecno = req.getParameter("bookrecno");
                // Echoes the record and rowid so the upload form can target an existing cover row.
                String rowid = req.getParameter("rowid");
                String sql2 = "select a.bookrecno,a.marccontent,a.orderno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page,a.frequency from biblios a where a.bookrecno=" + bookrecno;
                BulkTable marcBt = DbUtil.btQuery(con, 0, 0, sql2);
                xmlString = "<ROWSET>" + sessionXML + SerOrderUtil.getBriefMarc(marcBt, 0) + "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>" +
                        "\n<ROWID>" + rowid + "</ROWID>" + "\n</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("upd_page_pic")) {
                //扉页处理--修改
                String bookrecno = req.getParameter("bookrecno");
                String rowid = req.getParameter("rowid");
                // The stored flag, when a matching row exists, replaces the value sent in the
                // request. This applies only to non-multipart requests; a multipart upd_page_pic
                // goes to processRequest_upload instead.
                String is_quintessential = req.getParameter("is_quintessential");
                String chk_sql = "select is_quintessential from b_s_cover  where bookrecno=" + bookrecno + " and rowid='" + rowid + "'";
                String ret = DbUtil.sqlSELECT(con, chk_sql);
                if (ret != null && !ret.equals("")) {
                    is_quintessential = ret;
                }
                String sql2 = "select a.bookrecno,a.marccontent,a.orderno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page,a.frequency from biblios a where a.bookrecno=" + bookrecno;
                BulkTable marcBt = DbUtil.btQuery(con, 0, 0, sql2);
                // PICPARTH carries a get_page_pic URL for the picture. Its ampersands are written
                // as &amp; because the URL sits inside XML.
                xmlString = "<ROWSET>" + sessionXML + SerOrderUtil.getBriefMarc(marcBt, 0) + "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>" +
                        "\n<ROWID>" + rowid + "</ROWID>" + "\n<IS_QUINTESSENTIAL>" + is_quintessential + "</IS_QUINTESSENTIAL>" +
                        "\n<PICPARTH>BookNew?cmdACT=get_page_pic&amp;bookrecno=" + bookrecno + "&amp;rowid=" + rowid + "</PICPARTH>" +
                        "\n</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("del_page_pic")) {
                //扉页处理--删除
                if (!us.hasPriv("BookNew_quentessential_pageList")) {
                    xmlUtils.errorHTML(res, "您没有扉页处理的权限！");
                    con.close();
                    return;
                }
                // Parsing with Long and printing the result normalises the number. For example, "
                // 0012 " becomes "12". Non-digit input throws NumberFormatException, which leads
                // to a ServletException, while a missing parameter throws NullPointerException,
                // which leads to the error page.
                String bookrecno = String.valueOf(Long.parseLong(req.getParameter("bookrecno").trim()));
                String rowid = req.getParameter("rowid");
                // Both the rowid and the record number must match, so a rowid taken from another
                // record deletes nothing.
                sql = "delete from b_s_cover where rowid='" + sqlStr(rowid) + "' and bookrecno=" + bookrecno;
                retString = DbUtil.doDML(con, sql, "oneDML");
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    // The log row is written straight into log_sys, and its result is not checked
                    // before the redirect.
                    String logSql = "INSERT INTO log_sys (logtype, libcode, userid, ipaddr, tablename, data1, data2, data3, data4, regtime) VALUES ('40h03','" +
                            us.getLibcode() + "','" + us.getLoginID() + "','" + userIP + "','','" + bookrecno + "','','','',SYSDATE)";
                    DbUtil.sqlDML(con, logSql);
                    // On success the browser is sent to the moveurl parameter, which the page
                    // supplies.
                    res.sendRedirect(req.getParameter("moveurl"));
                }
            } else if (cmdACT.equals("quentessential_page")) {
                String bookrecno = req.getParameter("bookrecno");
                req.getParameter("rowid");
                String sql2 = "select a.bookrecno,a.marccontent,a.orderno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page,a.frequency from biblios a where a.bookrecno=" + bookrecno;
                BulkTable marcBt = DbUtil.btQuery(con, 0, 0, sql2);
                xmlString = "<ROWSET>" + sessionXML + SerOrderUtil.getBriefMarc(marcBt, 0) + "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "\n</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("updatePageType")) {
                if (!us.hasPriv("BookNew_quentessential_pageList")) {
                    xmlUtils.errorHTML(res, "您没有扉页处理的权限！");
                    con.close();
                    return;
                }
                // Changes only the page-type flag and regdate of one existing cover row. The image
                // itself is untouched.
                String pageType = req.getParameter("pageType");
                String bookrecno = req.getParameter("bookrecno");
                String rowid = req.getParameter("rowid");
                // Both pageType and bookrecno must parse as long. For example, "2 " becomes 2.
                // Anything else throws, which ends in the generic handler.
                String updateRegDateSQL = "update b_s_cover set regdate=sysdate,is_quintessential=" + Long.parseLong(pageType.trim()) + " where bookrecno=" + Long.parseLong(bookrecno.trim()) + " and rowid=" + "'" + sqlStr(rowid) + "'";
                String ret = DbUtil.sqlDML(con, updateRegDateSQL);
                String msg = "";
                // A null result and "-1" both count as failure.
                if (ret != null && !ret.equals("-1")) {
                    msg = "更新成功";
                } else {
                    msg = "更新失败";
                }
                // The reply is a small XML fragment, not a full page, carrying only the message.
                xmlString = "<RETURN><PAGETYPE>" + msg + "</PAGETYPE></RETURN>";
                xmlUtils.showXMLPage(res, xmlString);
            }

            // Normal close. The finally block does not close again, because isClosed is then true.
            con.close();
        } catch (NullPointerException y) {
            // Any NullPointerException, which is mostly caused by a missing request parameter,
            // becomes an error page that includes the exception message.
            xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！" + y.getMessage());
        } catch (Exception e) {
            // Any other failure is wrapped in a ServletException.
            throw new ServletException(e.toString());
        } finally {
            try {
                // Runs after every return above, so no path leaves the borrowed connection open.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                System.out.println(e.toString());
                con = null;
            }
        }

    }

    /**
     * 处理上传文件
     */
    protected void processRequest_upload(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // 从session中取用户信息
        HttpSession session = req.getSession(true);
        // Handles multipart cover uploads. It checks the login, saves the uploaded file to
        // uploadDirPath, enforces a 100 KB size limit, and then writes the bytes into the cover
        // BLOB of a new or existing b_s_cover row. Finally it commits, logs the change and
        // redirects to moveurl.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        us.getSessionXML();
        // Ends up holding the path of the last non-missing file in the upload. It stays "" when no
        // file was chosen.
        String datFILE = "";   //上传的文件名
        String xmlString = "";
        Request uplreq = null;

        Connection con = null;
        try {
            //declare a smartUpload object
            SmartUpload mySmartUpload = new SmartUpload();

            //initialize the object
            mySmartUpload.initialize(this.getServletConfig(), req, res);

            //upload
            mySmartUpload.upload();

            //得到上传文件的名字和本机目录
            for (int i = 0; i < mySmartUpload.getFiles().getCount(); i++) {
                // Every selected file is saved, but only the last one is stored in the database.
                File myFile = mySmartUpload.getFiles().getFile(i);

                //若选择了文件，则在this.uploadDirPath存一份
                if (!myFile.isMissing()) {
                    // The file is saved under the client's own file name inside the upload
                    // directory.
                    myFile.saveAs(this.uploadDirPath + "/" + myFile.getFileName(), File.SAVEAS_PHYSICAL);
                    datFILE = this.uploadDirPath + "/" + myFile.getFileName();
                }
            }
            // Form fields must be read from SmartUpload's request after upload(), because
            // req.getParameter does not parse a multipart body.
            uplreq = mySmartUpload.getRequest();
            String cmdACT = uplreq.getParameter("cmdACT");
            uplreq.getParameter("xsl");
            String moveurl = uplreq.getParameter("moveurl");
            String sql = "";
            java.io.File up_File = new java.io.File(datFILE);
            // With no file chosen, datFILE is "", new File("").isFile() is false, and the user
            // gets the error page.
            if (!up_File.isFile()) {
                xmlUtils.errorHTML(res, "服务器没有取得上传的文件,上传失败!");
                return;
            }
            long up_File_length = up_File.length();
            // The limit is 102400 bytes, which is 100 × 1024 and matches the 100KB in the message.
            // A 102401-byte file is rejected and its copy on disk is deleted.
            if (up_File_length > 102400) {
                xmlUtils.errorHTML(res, "图片太大，服务器拒绝处理。图片大小不能超过100KB!");
                up_File.delete();
                return;
            }
            // The stream stays open until after the BLOB write; it is closed just before the
            // temporary file is deleted.
            FileInputStream in = new FileInputStream(up_File);
            con = cp.getConnection();
            String bookrecno = uplreq.getParameter("bookrecno");
            String is_quintessential = uplreq.getParameter("isChk");
            // A missing checkbox stores 0 as is_quintessential.
            if (is_quintessential == null || is_quintessential.equals("")) {
                is_quintessential = "0";
            }

            //将文件读入后按照指定长度转为字节流，写入数据库的BLOB字段
            //开始事务处理
            boolean bCommit = true;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // The connection goes back to the shared cache, so its auto-commit setting is
                // remembered here and restored in the finally block.
                bCommit = con.getAutoCommit();
                // The BLOB write and the later regdate update run inside one explicit transaction.
                con.setAutoCommit(false);
                String updateRegDateSQL = "";
                stmt = con.createStatement();
                String logCode = "40h01";  //日志类型
                // An unknown cmdACT leaves sql as "", and executeQuery then fails into the
                // rollback path. A null cmdACT throws here and ends the same way.
                if (cmdACT.equals("upload_page_pic")) {
                    xmlString = "<ROWSET>上传成功</ROWSET>";
                    logCode = "40h01";
                    // The row is created with EMPTY_BLOB() so that it has a LOB locator to write
                    // into. It is committed before the locator is selected back.
                    sql = "insert into b_s_cover(bookrecno,cover,regdate,is_quintessential) values(" + bookrecno + ""
                            + ",EMPTY_BLOB(),sysdate," + is_quintessential + ")";
                    stmt.execute(sql);
                    con.commit();
                    // Selects the newest row of this record by REGDATE, that is, the one just
                    // inserted. FOR UPDATE locks the row, which writing through the LOB locator
                    // requires.
                    sql = "select cover from b_s_cover where bookrecno=" + bookrecno + " and REGDATE=(select max(REGDATE) from b_s_cover where bookrecno=" + bookrecno + ") for update";
                } else if (cmdACT.equals("upd_page_pic")) {
                    String rowid = uplreq.getParameter("rowid");
                    logCode = "40h02";
                    // For replacement, the existing row is located by its rowid and locked before
                    // its BLOB is overwritten.
                    sql = "select cover from b_s_cover where bookrecno=" + bookrecno + " and rowid='" + rowid + "' for update";
                    // The regdate and flag update is kept aside and runs only after the BLOB has
                    // been written.
                    updateRegDateSQL = "update b_s_cover set regdate=sysdate,is_quintessential=" + is_quintessential + " where bookrecno=" + bookrecno + " and rowid=" + "'" + rowid + "'";
                }
                // When no row matches, nothing is written, but the code still commits, logs and
                // redirects.
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    int bytesRead = 0;
                    // The cast to oracle.sql.BLOB assumes the Oracle driver returns its own Blob
                    // class, since putBytes is called on that class.
                    BLOB myBlob = (BLOB) rs.getBlob("cover");
                    // The 100 KB limit above keeps the cast of the file length to int within
                    // range. The buffer holds the whole file, so one read normally fills it.
                    byte byteBuffer[] = new byte[(int) up_File_length];
                    long position = 1;
                    // BLOB offsets start at 1. For example, a 5000-byte file is read once, written
                    // at position 1, and the next read returns -1.
                    while ((bytesRead = in.read(byteBuffer)) != -1) {
                        myBlob.putBytes(position, byteBuffer);
                        position += bytesRead;
                    }
                    myBlob = null;
                    byteBuffer = null;
                }
                // Only a replacement has this update. It runs after a commit, and the commit below
                // covers the update.
                if (cmdACT.equals("upd_page_pic") && !updateRegDateSQL.equals("")) {
                    con.commit();
                    stmt.execute(updateRegDateSQL);
                }
                // The stream is closed before the temporary file is deleted.
                in.close();
                con.commit();
                up_File.delete();
                // Logs type 40h01 for a new picture and 40h02 for a replacement, with the record
                // number in data1.
                String userIP = WebHeaderCache.getUserIp(req);
                String logSql = "INSERT INTO log_sys (logtype, libcode, userid, ipaddr, tablename, data1, data2, data3, data4, regtime) VALUES ('" + logCode + "','" + us.getLibcode() + "','" + us.getLoginID() + "','" + userIP + "','','" + bookrecno + "','','','',SYSDATE)";
                DbUtil.sqlDML(con, logSql);
                // moveurl is a field of the multipart form, so it is read from SmartUpload's
                // request, not from req.
                res.sendRedirect(moveurl);
            } catch (Exception e2) {
                System.out.println(e2.toString());
                // Undoes the uncommitted work of this transaction, then shows a generic
                // upload-failed page. The return still runs both finally blocks.
                con.rollback();
                xmlUtils.errorHTML(res, "上传失败！", "");
                return;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                // Restores the remembered auto-commit mode before the outer finally block closes
                // the connection.
                con.setAutoCommit(bCommit);
            }
        } catch (Exception e) {
            // Failures outside the transaction block, such as SmartUpload errors or a failed
            // connection, become a ServletException.
            throw new ServletException(e.toString());
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                System.out.println(e.toString());
                con = null;
            }
        }
    }

    /**
     * GET requests never carry uploads, so they always go to the command dispatcher.
     */
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
            IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
            IOException {
        // The same cmdACT value can reach either handler. For example, upd_page_pic posted as
        // multipart replaces the picture, while the non-multipart form of it only builds the edit
        // page.
        if (isMulti(request)) {
            processRequest_upload(request, response);
        } else {
            processRequest(request, response);
        }
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }

    /** 
     * 判断用户提交的表单是否为上传文件
     * 
     * @param req 接收到的请求
     * @return 是上传返回true、非上传返回false
     */
    private boolean isMulti(HttpServletRequest req) {
        // A request without a content type, such as a plain GET, gives null here and is treated as
        // not multipart.
        String s = req.getContentType();
        // A case-insensitive substring test, so "Multipart/Form-Data; boundary=xyz" also counts as
        // an upload.
        if (s != null && s.toLowerCase().indexOf("multipart/form-data") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the workmode column of the library row as text. Callers compare it with "1" to pick
     * sign 1 instead of 2.
     */
    private String getWorkMode(Connection con, String libcode) {
        String WorkMode = "";
        // libcode passes through sqlStr, so a quote inside the code is doubled instead of ending
        // the literal.
        String selWorkModesql = "select workmode from p_libcode where libcode='" + sqlStr(libcode) + "'";
        try {
            // A database error is printed and the empty default is returned, so callers fall back
            // to sign 2.
            WorkMode = DbUtil.sqlSELECT(con, selWorkModesql);
        } catch (java.sql.SQLException sqe) {
            System.out.print(sqe.toString());
        }
        return WorkMode;
    }
    
    /**
     * Chooses its action from doSign and the arrays. With "0" and no SELID1, every entry of the
     * bulletin is deleted; with "1" and no SELID2, everything from a batch or holding search is
     * added. With "0" and SELID1, only those record numbers are deleted, and with "1" and SELID2,
     * only those are inserted. Returns "" normally, "error" when a bulk add lacks batch data, and
     * "-1" when an exception escapes.
     */
    private String doBookNew(Connection con, String UserLib, String CATANAME, String doSign, String[] SELID1, String[] SELID2) {
        try {
            String sql = "";
            String bookrecno = "";   //书目记录号
            String BOOKTYPE = "";
            String ADDRESS = "";
            String ATTACHMENT = "";
            String AUTHOR = "";
            String CLASSNO = "";
            String CONTROLNO = "";
            String PUBDATE = "";
            String ISBN = "";
            String ISSN = "";
            String LANGUAGE = "";
            String ORDERNO = "";
            String ORDERFOR = "";
            String PAGE = "";
            String PRICE = "";
            String PUBLISHER = "";
            String BOOKSIZE = "";
            String TITLE = "";
            String TYPE = "";
            String UNIONNO = "";
            String EDITION = "";  //版次
            String SUBJECT = "";  //主题词
            String LIBCODE = "";     //本馆图书馆编码
            String CALLNO = "";
            // Clears the bulletin whose name is the first packed segment. The name must be split
            // first because updAllBOOK_NEW passes the packed string in CATANAME.
            if (doSign.equals("0") && SELID1 == null) {
                //删除通报表中的所有书目信息
                if (CATANAME == null) {
                    CATANAME = "";
                }
                // String.split with ",;,". For example, "N1" gives ["N1"] and "N1,;,B7,;,1,;,cond"
                // gives four elements.
                String tmp[] = CATANAME.split(",;,");
                String cataname = tmp[0];
                sql = "delete from book_new where cataname='" + cataname + "'";
                sql = DbUtil.sqlDML(con, sql);
            }
            if (doSign.equals("1") && SELID2 == null) {
                //把批次或典藏检索到的书目全部加入通报
                if (CATANAME == null) {
                    CATANAME = "";
                }
                // This path needs all four packed segments: bulletin name, batch number, search
                // flag and condition.
                String tmp[] = CATANAME.split(",;,");
                String batchno = "";    //加工批次号
                String isSearch = "";    //是否按典藏数据检索
                String condition = "";
                String cataname = tmp[0];
                try {
                    // A missing segment throws ArrayIndexOutOfBoundsException, which returns
                    // "error". A blank batch number also returns "error", even for a holding
                    // search. The text "null", produced from a missing BATCHNO, passes this check.
                    batchno = tmp[1];
                    if (batchno == null || batchno.trim().length() <= 0) {
                        //没有批次号时退出
                        return "error";
                    }
                    // Any fourth segment is accepted as the condition; it is put into the query as
                    // it stands.
                    isSearch = tmp[2];
                    condition = tmp[3];
                } catch (Exception e2) {
                    return "error";
                }
                String userlib = "";
                // Library code 999 adds no filter. Other libraries are filtered on h.orglib for a
                // holding search and on book_check.libcode for a batch search.
                if (!UserLib.equals("999")) {
                    if (isSearch.trim().equals("1")) {
                        userlib = " and h.orglib='" + UserLib + "'";
                    } else {
                        userlib = " and libcode='" + UserLib + "'";//检查本分馆中的数据
                    }
                } else {
                    userlib = "";
                }
                // Only the holding query excludes records that are already in this bulletin; the
                // batch query has no such exclusion.
                if (isSearch.trim().equals("1")) {
                    sql = "select distinct b.bookrecno from biblios b, holding h where " + condition + userlib + " and b.bookrecno=h.bookrecno"
                            + " and b.bookrecno not in (select bookrecno from book_new where cataname='" + cataname + "')";
                } else {
                    sql = "select distinct bookrecno from book_check where batchno='" + batchno + "'" + userlib;
                }
                // The result is a single string of record numbers, which is tokenised below.
                sql = DbUtil.sqlSELECT(con, sql);
                // StringTokenizer treats each character of " [[ " as a delimiter, so any space or
                // '[' splits the string. For example, "12 [[ 34" gives the tokens 12 and 34.
                java.util.StringTokenizer tmpString = new java.util.StringTokenizer(sql, " [[ ");
                // Any exception inside this loop is ignored. The loop stops at the failing record,
                // and the method goes on to return "".
                try {
                    while (tmpString.hasMoreTokens()) {
                        bookrecno = tmpString.nextToken();
                        //根据记录号，读取数据
                        sql = "select BOOKTYPE,ADDRESS,ATTACHMENT,AUTHOR,CLASSNO,CONTROLNO,PUBDATE,ISBN,ISSN,LANGUAGE,ORDERNO,ORDERFOR,PAGE,PRICE,PUBLISHER,BOOKSIZE,TITLE,TYPE,UNIONNO,EDITION,SUBJECT from biblios where bookrecno=" + bookrecno;
                        // Fetches the 21 listed columns of one record as a single string, which is
                        // split on "]]" below.
                        sql = DbUtil.sqlSELECT(con, sql);
                        // In a Java regex an unmatched ']' is literal, so this splits on the
                        // two-character text "]]".
                        String tmpArr[] = sql.split("]]");
                        // A record that yields fewer than 21 parts, for example because the
                        // bookrecno no longer exists, is skipped without an insert.
                        if (tmpArr != null && tmpArr.length >= 21) {
                            BOOKTYPE = tmpArr[0].trim();
                            ADDRESS = tmpArr[1].trim();
                            ATTACHMENT = tmpArr[2].trim();
                            // Only AUTHOR and TITLE pass through sqlStr before being quoted into
                            // the insert.
                            AUTHOR = sqlStr(tmpArr[3].trim());
                            CLASSNO = tmpArr[4].trim();
                            CONTROLNO = tmpArr[5].trim();
                            PUBDATE = tmpArr[6].trim();
                            ISBN = tmpArr[7].trim();
                            ISSN = tmpArr[8].trim();
                            LANGUAGE = tmpArr[9].trim();
                            ORDERNO = tmpArr[10].trim();
                            ORDERFOR = tmpArr[11].trim();
                            PAGE = tmpArr[12].trim();
                            PRICE = tmpArr[13].trim();
                            PUBLISHER = tmpArr[14].trim();
                            BOOKSIZE = tmpArr[15].trim();
                            TITLE = sqlStr(tmpArr[16].trim());
                            TYPE = tmpArr[17].trim();
                            UNIONNO = tmpArr[18].trim();
                            EDITION = tmpArr[19].trim();
                            SUBJECT = tmpArr[20].trim();
                            //读取索书号
                            sql = "select callno from book_check where bookrecno=" + bookrecno + " and libcode='" + UserLib + "' and rownum<2";
                            // The call number is taken first from this library's book_check row.
                            // rownum<2 keeps at most one row.
                            sql = DbUtil.sqlSELECT(con, sql);
                            CALLNO = sql;
                            // When book_check has no call number, the library's holding row is
                            // tried next.
                            if (CALLNO.trim().length() == 0) {
                                sql = "select callno from holding where bookrecno=" + bookrecno + " and orglib='" + UserLib + "' and rownum<2";
                                sql = DbUtil.sqlSELECT(con, sql);
                                CALLNO = sql;
                            }
                            //插入本通报中
                            sql = "insert into book_new (BOOKRECNO,BOOKTYPE,CATANAME,LIBCODE,ADDRESS,ATTACHMENT,AUTHOR,CLASSNO,CONTROLNO,PUBDATE,ISBN,ISSN,LANGUAGE,ORDERNO,ORDERFOR,PAGE,PRICE,PUBLISHER,BOOKSIZE,TITLE,TYPE,UNIONNO,EDITION,SUBJECT,CALLNO) values("
                                    + bookrecno + "," + BOOKTYPE + "," + "'" + cataname + "'," + "'" + UserLib + "'," + "'" + ADDRESS + "'," + "'" + ATTACHMENT + "',"
                                    + "'" + AUTHOR + "'," + "'" + CLASSNO + "'," + "'" + CONTROLNO + "',"
                                    + "'" + PUBDATE + "'," + "'" + ISBN + "'," + "'" + ISSN + "',"
                                    + "'" + LANGUAGE + "'," + "'" + ORDERNO + "'," + "'" + ORDERFOR + "',"
                                    + "'" + PAGE + "'," + "'" + PRICE + "'," + "'" + PUBLISHER + "',"
                                    + "'" + BOOKSIZE + "'," + "'" + TITLE + "'," + "'" + TYPE + "',"
                                    + "'" + UNIONNO + "'," + "'" + EDITION + "'," + "'" + SUBJECT + "',"
                                    + "'" + CALLNO + "' )";
                            // Each record is inserted with its own statement. The result string is
                            // not checked, so a failed insert does not stop later records.
                            sql = DbUtil.sqlDML(con, sql);
                        }
                    }
                } catch (Exception e2) {
                }
            }
            // The selection paths run only when an array was actually sent. After a bulk path, the
            // final else returns "".
            if (doSign.equals("0") && SELID1 != null) {
                //删除选中行
                for (int i = 0; i < SELID1.length; i++) {
                    bookrecno = SELID1[i];
                    // Here CATANAME is used whole, not split, because the selection commands pass
                    // the plain bulletin name.
                    sql = "delete from  book_new where cataname='" + CATANAME + "' and bookrecno =" + bookrecno;
                    sql = DbUtil.sqlDML(con, sql);
                }
                // Returns "" regardless of how many deletes matched rows.
                return "";
            } else if (doSign.equals("1") && SELID2 != null) {
                //加入选中行
                for (int i = 0; i < SELID2.length; i++) {
                    bookrecno = SELID2[i];
                    //根据记录号，读取数据
                    sql = "select BOOKTYPE,ADDRESS,ATTACHMENT,AUTHOR,CLASSNO,CONTROLNO,PUBDATE,ISBN,ISSN,LANGUAGE,ORDERNO,ORDERFOR,PAGE,PRICE,PUBLISHER,BOOKSIZE,TITLE,TYPE,UNIONNO,EDITION,SUBJECT from biblios where bookrecno=" + bookrecno;
                    sql = DbUtil.sqlSELECT(con, sql);
                    String tmpArr[] = sql.split("]]");
                    // Same 21-part rule as the bulk path: a record with fewer parts is skipped.
                    if (tmpArr != null && tmpArr.length >= 21) {
                        BOOKTYPE = tmpArr[0].trim();
                        ADDRESS = tmpArr[1].trim();
                        ATTACHMENT = tmpArr[2].trim();
                        AUTHOR = sqlStr(tmpArr[3].trim());
                        CLASSNO = tmpArr[4].trim();
                        CONTROLNO = tmpArr[5].trim();
                        PUBDATE = tmpArr[6].trim();
                        ISBN = tmpArr[7].trim();
                        ISSN = tmpArr[8].trim();
                        LANGUAGE = tmpArr[9].trim();
                        ORDERNO = tmpArr[10].trim();
                        ORDERFOR = tmpArr[11].trim();
                        PAGE = tmpArr[12].trim();
                        PRICE = tmpArr[13].trim();
                        PUBLISHER = tmpArr[14].trim();
                        BOOKSIZE = tmpArr[15].trim();
                        TITLE = sqlStr(tmpArr[16].trim());
                        TYPE = tmpArr[17].trim();
                        UNIONNO = tmpArr[18].trim();
                        EDITION = tmpArr[19].trim();
                        SUBJECT = tmpArr[20].trim();
                        //读取索书号
                        sql = "select callno from book_check where bookrecno=" + bookrecno + " and libcode='" + UserLib + "' and rownum<2";
                        sql = DbUtil.sqlSELECT(con, sql);
                        CALLNO = sql;
                        if (CALLNO.trim().length() == 0) {
                            sql = "select callno from holding where bookrecno=" + bookrecno + " and orglib='" + UserLib + "' and rownum<2";
                            sql = DbUtil.sqlSELECT(con, sql);
                            CALLNO = sql;
                        }
                        //插入本通报中
                        sql = "insert into book_new (BOOKRECNO,BOOKTYPE,CATANAME,LIBCODE,ADDRESS,ATTACHMENT,AUTHOR,CLASSNO,CONTROLNO,PUBDATE,ISBN,ISSN,LANGUAGE,ORDERNO,ORDERFOR,PAGE,PRICE,PUBLISHER,BOOKSIZE,TITLE,TYPE,UNIONNO,EDITION,SUBJECT,CALLNO) values("
                                + bookrecno + "," + BOOKTYPE + "," + "'" + CATANAME + "'," + "'" + UserLib + "'," + "'" + ADDRESS + "'," + "'" + ATTACHMENT + "',"
                                + "'" + AUTHOR + "'," + "'" + CLASSNO + "'," + "'" + CONTROLNO + "',"
                                + "'" + PUBDATE + "'," + "'" + ISBN + "'," + "'" + ISSN + "',"
                                + "'" + LANGUAGE + "'," + "'" + ORDERNO + "'," + "'" + ORDERFOR + "',"
                                + "'" + PAGE + "'," + "'" + PRICE + "'," + "'" + PUBLISHER + "',"
                                + "'" + BOOKSIZE + "'," + "'" + TITLE + "'," + "'" + TYPE + "',"
                                + "'" + UNIONNO + "'," + "'" + EDITION + "'," + "'" + SUBJECT + "',"
                                + "'" + CALLNO + "' )";
                        // Each selected record is inserted separately. An exception here skips the
                        // remaining records and returns "-1".
                        sql = DbUtil.sqlDML(con, sql);
                    }
                }
                // Reached after every selected record has been processed.
                return "";
            } else {
                return "";
            }
        } catch (Exception e) {
            // "-1" is the value the bulletin output command tests to report failure.
            System.out.println(e.toString());
            return "-1";
        }
    }
    
    /**
     * Doubles each single quote so that the value stays inside one SQL string literal. For
     * example, O'Brien becomes O''Brien. null is returned as null, and string concatenation then
     * prints it as the text "null".
     */
    private String sqlStr(String in) {
        //在字符串中的'，替换成''，避免出现sql语句中断的错误
        if (in == null) {
            return in;
        }
        // The indexOf test only avoids a regex replace when there is no quote; the result is the
        // same either way.
        if (in.indexOf("'") != -1) {
            in = in.replaceAll("'", "''");
            return in;
        } else {
            return in;
        }
    }

    /**
     * Escapes the five XML special characters so that request values can sit inside element text.
     * null is returned unchanged.
     */
    private String xmlStr(String in) {
        if (in == null) {
            return in;
        }
        // '&' is replaced first so that the ampersands of the entities added later are not escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
