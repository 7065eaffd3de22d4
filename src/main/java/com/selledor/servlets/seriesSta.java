/*
 * Serves the serial statistics pages: each GET or POST goes to processRequest, which needs a
 * logged-in UserSession and a statistics privilege, then picks a branch by the cmdACT parameter.
 * Each branch joins select statements with " ]] " into one string and runs it through DbUtil.doSEL
 * with the request's mod and xsl parameters. It then merges the result with a SERSESSION XML block
 * (library code, query, title, style) and writes the page with xmlUtils.showXMLPage. A user whose
 * library code is 999 gets unfiltered lookup lists; any other code gets lists filtered to that
 * library. The connection cache is fetched once in init and shared by all requests.
 */
package com.selledor.servlets;

import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One servlet serves every statistics action; routing is by exact string comparison of cmdACT, and
 * an unmatched value writes no page.
 */
public class seriesSta extends HttpServlet {

    /**
     * Shared by all requests; each request takes its own Connection from it and closes it before
     * returning.
     */
    DbConnectionCache cp;

    /**
     * A failure to get the cache is rethrown as a ServletException carrying only the exception's
     * text, so the servlet does not start.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /**
     * Holds nothing to release, since connections are taken and closed per request.
     */
    public void destroy() {
    }

    /**
     * A call has four steps: check the login and privilege, build the statement batch for cmdACT,
     * run it, then merge the session XML and render.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // Must run before any getParameter call, or parameters such as Chinese titles are decoded
        // with the default charset.
        req.setCharacterEncoding("UTF-8");
        // These three headers stop browsers and proxies from caching the page, so each request
        // reruns the queries.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        String xmlString = "";
        String retString = "";
        String libCode = "";
        String sessionXML = "";
        String sqlSta = "";
        String initSQL = "";
        String marcName = "";
        String marcSQL = "";
        String cmdACT = req.getParameter("cmdACT");
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl"); //设置用户需要显示的套封面
        String title = req.getParameter("title");
        // The title passes through CommonUtil.sqlValidate and is then placed in the TITLE element
        // without XML escaping, while sql is escaped with xmlUtils.escapeText.
        title = CommonUtil.sqlValidate(title);
        HttpSession session = req.getSession(true);
        // The "op" session attribute holds the logged-in user; without it the request is
        // redirected and no connection is taken.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        } else {
            Connection con = null;
            try {
                con = cp.getConnection();
                // Checked for every cmdACT before branching; on failure the connection already
                // taken is closed before the early return.
                if (!us.hasPriv("seriesSta_linkOrderSTA")) {
                    xmlUtils.errorHTML(res, "您没有期刊统计的权限！");
                    con.close();
                    return;
                }
                libCode = us.getLibcode();
                // Appended as the last statement in the four link branches, so those pages receive
                // the serial type list as their final result.
                marcSQL = "select marcformat,sertype,serdesc from p_sertype";

                // Default session block used by linkNewSTA, linkStopSTA, linkSeepSTA, linkLogSTA
                // and test, with the user's own session XML appended after the closing tag; logSTA
                // and orderSTA build their own block without it.
                sessionXML = "<SERSESSION>\n"
                        + "<LIBCODE>" + libCode + "</LIBCODE>\n"
                        + "<SQL>" + xmlUtils.escapeText(sql) + "</SQL>\n"
                        + "<TITLE>" + title + "</TITLE>\n"
                        + "<CMDACT>" + cmdACT + "</CMDACT>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "</SERSESSION>" + us.getSessionXML();
                if (cmdACT.equals("linkOrderSTA")) { //订刊发行地址
                    if (!us.hasPriv("seriesSta_linkOrderSTA")) {
                        xmlUtils.errorHTML(res, "您没有期刊统计的权限！");
                        con.close();
                        return;
                    }
                    // Code 999 gets the lookups without a libcode condition; any other code limits
                    // each per-library list to that code.
                    if (libCode.equals("999")) {
                        // The " ]] " token separates statements in the batch string given to
                        // DbUtil.doSEL; the trailing separators here mean the next concatenated
                        // statement needs no leading one.
                        initSQL = "select libcode,simplename from p_libcode ]] "; //图书馆列表
                        initSQL += "select batchno from p_batch where type=1 ]] "; //批次列表
                        initSQL += "select vendorno,name from vendor ]] ";

                        initSQL += "select loginid,name from p_operator"; //操作员列表
                        initSQL += "]]";
                        initSQL += "select SERTYPE,SERDESC from p_sertype";
                        initSQL += "]]" + "select localcode,name from p_local";

                    } else {
                        initSQL = "select libcode,simplename from p_libcode where libcode='" + libCode + "' ]] "; //图书馆列表
                        initSQL += "select batchno from p_batch where type=1 and libcode='" + libCode + "' ]] "; //批次列表
                        initSQL += "select vendorno,name from vendor where libcode='" + libCode + "' ]] ";

                        initSQL += "select loginid,name from p_operator where libcode='" + libCode + "'"; //操作员列表
                        initSQL += "]]";
                        // The serial type list is not filtered by library in either case.
                        initSQL += "select SERTYPE,SERDESC from p_sertype";
                        initSQL += "]]" + "select localcode,name from p_local where libcode='" + libCode + "'";
                    }
                    // The caller's sql is replaced. Under SQL null comparison, bookrecno=null
                    // matches no row, so the ser_order result is empty and the page opens without
                    // order data.
                    sql = "select bookrecno from ser_order where bookrecno=null and rownum=1";
                    // Rebuilt so the SQL element holds the fixed empty query, not the caller's
                    // value.
                    sessionXML = "<SERSESSION>\n"
                            + "<LIBCODE>" + libCode + "</LIBCODE>\n"
                            + "<SQL>" + sql + "</SQL>\n"
                            + "<TITLE>" + title + "</TITLE>\n"
                            + "<CMDACT>" + cmdACT + "</CMDACT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</SERSESSION>" + us.getSessionXML();
                    // For code 999 the batch holds eight statements in order: the empty order
                    // query, libraries, batches with type 1, vendors, operators, serial types,
                    // locations, then marcSQL's serial formats.
                    sql += " ]] " + initSQL + " ]] " + marcSQL;
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (cmdACT.equals("linkNewSTA")) { //到货登记地址;
                    if (libCode.equals("999")) {
                        initSQL = "select libcode,simplename from p_libcode"; //图书馆列表

                    } else {
                        initSQL = "select libcode,simplename from p_libcode where libcode='" + libCode + "'"; //图书馆列表
                    }

                    sql += " ]] " + initSQL + " ]] " + marcSQL;
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (cmdACT.equals("linkStopSTA")) { //停订;
                    if (libCode.equals("999")) {
                        initSQL = "select libcode,simplename from p_libcode"; //图书馆列表

                    } else {
                        initSQL = "select libcode,simplename from p_libcode where libcode='" + libCode + "'"; //图书馆列表
                    }

                    sql += " ]] " + initSQL + " ]] " + marcSQL;
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (cmdACT.equals("linkSeepSTA")) { //添加装订地址
                    if (libCode.equals("999")) {
                        initSQL = "select libcode,simplename from p_libcode"; //图书馆列表

                    } else {
                        initSQL = "select libcode,simplename from p_libcode where libcode='" + libCode + "'"; //图书馆列表
                    }

                    sql += " ]] " + initSQL + " ]] " + marcSQL;
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (cmdACT.equals("linkLogSTA")) { //刊控日志查询条件;
                    if (libCode.equals("999")) {
                        // Three lookups follow the caller's query: operators with role and
                        // library, log types, and libraries; marcSQL is not added here.
                        initSQL = "select loginid,name,roleno,libcode from p_operator ]] select logtype,typename from log_sertype ]] select libcode,simplename from p_libcode"; //图书馆列表

                    } else {
                        initSQL = "select loginid,name,roleno,libcode from p_operator where libcode='" + libCode + "'" + " ]] select logtype,typename from log_sertype" + " ]] select libcode,simplename from p_libcode where libcode='" + libCode + "'"; //图书馆列表
                    }

                    sql += " ]] " + initSQL;
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (cmdACT.equals("logSTA")) { //刊控日志查询结果;
                    String startDate = req.getParameter("STARDATE");
                    String endDate = req.getParameter("ENDDATE");
                    // Keeps the caller's query before the lookups are appended, so the session SQL
                    // element echoes only that query.
                    String serSQL = sql;
                    if (libCode.equals("999")) {

                        initSQL = "select loginid,name,roleno,libcode from p_operator ]] select logtype,typename from log_sertype ]] select libcode,simplename from p_libcode"; //图书馆列表

                    } else {
                        initSQL = "select loginid,name,roleno,libcode from p_operator where libcode='" + libCode + "'" + " ]] select logtype,typename from log_sertype" + " ]] select libcode,simplename from p_libcode where libcode='" + libCode + "'"; //图书馆列表
                    }

                    sql += " ]] " + initSQL;
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    // Replaces the default block with the date range and MESSAGE "show"; TITLE,
                    // CMDACT and the user's session XML are left out.
                    sessionXML = "<SERSESSION>\n"
                            + "<LIBCODE>" + libCode + "</LIBCODE>\n"
                            + "<STARDATE>" + xmlUtils.escapeText(startDate) + "</STARDATE>\n"
                            + "<ENDDATE>" + xmlUtils.escapeText(endDate) + "</ENDDATE>\n"
                            + "<MESSAGE>" + "show" + "</MESSAGE>\n"
                            + "<SQL>" + xmlUtils.escapeText(serSQL) + "</SQL>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</SERSESSION>";
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);

                } else if (cmdACT.equals("orderSTA")) { //订刊数查询;
                    // The displayed title comes from showTitle, not from the validated title
                    // parameter.
                    String showTitle = req.getParameter("showTitle");
                    String serSQL = sql;

                    // The class table is the second result, after the caller's query.
                    sql += " ]] select * from p_class";
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                    sessionXML = "<SERSESSION>\n"
                            + "<LIBCODE>" + libCode + "</LIBCODE>\n"
                            + "<TITLE>" + xmlUtils.escapeText(showTitle) + "</TITLE>\n"
                            + "<MESSAGE>" + "show" + "</MESSAGE>\n"
                            + "<SQL>" + xmlUtils.escapeText(serSQL) + "</SQL>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</SERSESSION>";
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);

                } else if (cmdACT.equals("test")) {
                    // Runs the caller's sql alone, with no lookup statements added.
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                }
                // Closes on the normal path; the finally block checks isClosed so a connection
                // closed here or in a privilege branch is not closed again.
                con.close();
            } catch (Exception e) {
                // The error page shows the exception text; the return still runs the finally
                // block, which closes the connection.
                xmlUtils.errorHTML(res, "操作失败!原因：" + e.toString());
                return;
            } finally {
                try {
                    // Errors while closing are ignored, so they cannot replace a page that has
                    // already been written.
                    if (con != null && !con.isClosed()) {
                        con.close();
                    }
                } catch (Exception sqe) {
                }
            }
        }

    }

    /**
     * GET and POST share one path, so parameters may come from the query string or a form body.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
