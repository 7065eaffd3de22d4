/*
 * Runs maintenance for the subject table (list, filtered search, add, modify and delete of
 * classno/subject rows) and answers each request with an XML page or a message page. Each request
 * is checked for a logged-in UserSession and the Subject_listSubject privilege, then dispatched on
 * cmdACT and sign. Work is done through one pooled connection that is closed in finally. The last
 * search's SQL is kept in the session, so paging and the list shown after a delete reuse it.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Subject extends HttpServlet {
    /**
     * Pool instance set once in init and shared by every request thread; each request borrows its
     * own Connection from it.
     */
    DbConnectionCache cp;

    /**
     * Turns any failure to obtain the pool into a ServletException, so the servlet does not start
     * without it.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // 取得连接缓存池的唯一实例
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    } // init()

    public void destroy() {
    } // destroy()

    /**
     * Hook applied to the column name in getFilter; here it returns the name unchanged, and a
     * subclass may override it.
     */
    protected String makeIdx(String filter) {
        return filter;
    }

    // 转义SQL字符串常量中的单引号
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        // Doubles each single quote, so O'Brien becomes O''Brien inside a quoted literal; null
        // passes through as null.
        return value.replace("'", "''");
    }

    /**
     * The column name is not quoted, so it must start with a letter or underscore and may contain
     * only letters, digits, _, $, # or dot; anything else, including null, throws
     * IllegalArgumentException.
     */
    protected String getFilter(String col, String val) {
        if (col == null || !col.matches("[A-Za-z_][A-Za-z0-9_$#.]*"))
            throw new IllegalArgumentException("col");
        // Builds a prefix match; col "subject" with val "ab" gives "  where subject like 'ab%'",
        // and an empty val matches every row.
        return new StringBuilder("  where ").append(makeIdx(col)).append(" like '").append(escapeSql(val)).append("%'").toString();
    }

    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        HttpSession session = req.getSession(true);
        String xmlString = "";
        String retString;
        String httpXML;
        // Passed to DbUtil.xmlAdmin together with pageNum for every listing.
        int totalNum = 50;

        String cmdACT = req.getParameter("cmdACT");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");

        String col = req.getParameter("col");
        String val = req.getParameter("val");

        String sign = req.getParameter("sign");

        String classno = req.getParameter("classno");
        String subject = req.getParameter("subject");

        String rowid = req.getParameter("rowid");

        // Query from the last searchSubject call with sign=search; empty until one has run in this
        // session.
        String sqlSel = (String) session.getAttribute("subjectSqlSel");
        String retMessage = "";

        String sql = " select rowid,classno,subject from subject ";
        String sqlOrder = " order by classno ";

        int pageNum = 0;
        if (req.getParameter("pageNum") != null)
            pageNum = Integer.parseInt(req.getParameter("pageNum"));
        if (col == null)
            col = "";
        if (val == null)
            val = "";
        if (sqlSel == null)
            sqlSel = "";

        String xmlStringNull = "";

        // Builds the empty-result page: zero rows, one page, current page 0, echoing the escaped
        // filter value. It is shown whenever a query yields "-1" or "0".
        xmlStringNull = new StringBuilder("<?xml version = '1.0'?><?xml-stylesheet href='").append(xmlUtils.escapeText(xsl)).append("' type='text/xsl'?>").toString();
        xmlStringNull = new StringBuilder(xmlStringNull).append("<ROWSET><NAVBAR><TOTALROWS>0</TOTALROWS><PAGES>1</PAGES><PAGEROWS>0</PAGEROWS>")
                .toString();
        xmlStringNull = new StringBuilder(xmlStringNull).append("<CURPAGE>0</CURPAGE><PAGE><NUM>1</NUM></PAGE></NAVBAR><VAL>").append(xmlUtils.escapeText(val))
                .append("</VAL></ROWSET>").toString();

        UserSession us = (UserSession) session.getAttribute("op");

        // Session checks run before any connection is taken, so unauthorised requests never touch
        // the pool.
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        us.setLogtab("log_sys");
        String sessionXML = us.getSessionXML();

        // 判断用户是否有使用的权限
        if (!us.hasPriv("Subject_listSubject")) {
            xmlUtils.errorHTML(res, "您没有主题词维护的权限！");
            return;
        }
        Connection con = null;
        try {
            con = cp.getConnection();
            //对主关键字维护列表的处理
            if (cmdACT.equals("listSubject")) {
                //处理查看
                if (sign.equals("view")) {
                    xmlString = xmlUtils.xmlMerg(xmlStringNull, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                }
            } else if (cmdACT.equals("searchSubject")) {
                //对主关键字进行过滤查询列表
                if (sign.equals("search")) {
                    // Only sign=search rebuilds and stores the query; other signs page through the
                    // stored one with the new pageNum.
                    sqlSel = new StringBuilder(sql).append(getFilter(col, val)).append(sqlOrder).toString();
                    session.setAttribute("subjectSqlSel", sqlSel);
                }
                // The results "-1" and "0" from xmlAdmin are treated as no data and replaced by
                // the empty page.
                xmlString = DbUtil.xmlAdmin(con, sqlSel, xsl, totalNum, pageNum);
                if (xmlString.equals("-1") || xmlString.equals("0")) {
                    xmlString = xmlStringNull;
                } else {
                    // The SQL used is embedded in a CDATA SQLSEL element next to the rows before
                    // the session XML is merged in.
                    xmlString = xmlUtils.xmlMerg(xmlString, new StringBuilder("<SQLSEL><![CDATA[").append(sqlSel).append("]]></SQLSEL>").toString());
                }

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("deleteSubject")) {
                //处理删除
                sql = new StringBuilder("delete from subject where rowid = '").append(escapeSql(rowid)).append("'").toString();
                // A result of "0" or "-1" from doDML is treated as failure.
                retMessage = DbUtil.doDML(con, sql, mod);
                if (retMessage.equals("0") || retMessage.equals("-1"))
                    xmlUtils.errorHTML(res, "删除记录操作失败 !");

                // Re-runs the stored search, so the list after a delete shows the same filter and
                // page.
                xmlString = DbUtil.xmlAdmin(con, sqlSel, xsl, totalNum, pageNum);
                if (xmlString.equals("-1") || xmlString.equals("0")) {
                    xmlString = xmlStringNull;
                } else {
                    xmlString = xmlUtils.xmlMerg(xmlString, new StringBuilder("<SQLSEL><![CDATA[").append(sqlSel).append("]]></SQLSEL>").toString());
                }
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                //日志记录
                us.log(con, "00f03", "", classno, subject, "");
            } else if (cmdACT.equals("addSubject")) {
                //处理新增
                if (sign.equals("view")) {
                    xmlString = xmlStringNull;
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (sign.equals("add")) {
                    // Duplicate check: looks for a row with the same classno and subject before
                    // inserting.
                    sql = new StringBuilder("select classno,subject from subject where classno = '").append(escapeSql(classno)).append("' and subject = '")
                            .append(escapeSql(subject)).append("'").toString();
                    retMessage = DbUtil.doDML(con, sql, mod);
                    // The result is read as a row count, so zero or less means no duplicate and
                    // the insert goes ahead; a non-numeric result throws and ends in a
                    // ServletException.
                    if (Integer.parseInt(retMessage) <= 0) {
                        sql = new StringBuilder("insert into  subject(classno,subject) values('").append(escapeSql(classno)).append("','").append(escapeSql(subject))
                                .append("')").toString();
                        retMessage = DbUtil.doDML(con, sql, mod);
                        if (retMessage.equals("-1") || retMessage.equals("0")) {
                            xmlUtils.errorHTML(res, "新增记录操作失败!");
                        } else {
                            xmlUtils.errorHTML(res, "新增记录操作成功 !");
                            //日志命令
                            us.log(con, "00f01", "", classno, subject, "");
                        }
                    } else {
                        // Reached when a row with the same classno and subject already exists;
                        // nothing is inserted.
                        xmlUtils.errorHTML(res, "新增记录操作失败,不能增加相同分类号---主题词!");
                    }
                }
            } else if (cmdACT.equals("modSubject")) {
                //处理修改
                if (sign.equals("view")) {
                    // Loads the single row picked by rowid for the edit form.
                    sql = new StringBuilder(sql).append(" where rowid = '").append(escapeSql(rowid)).append("'").toString();
                    xmlString = DbUtil.xmlAdmin(con, sql, xsl, totalNum, pageNum);
                    if (xmlString.equals("-1") || xmlString.equals("0"))
                        xmlString = xmlStringNull;
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } else if (sign.equals("mod")) {
                    // The values before the edit are read only for the log entry written after a
                    // successful update.
                    String old_classno = req.getParameter("old_classno");
                    String old_subject = req.getParameter("old_subject");
                    sql = new StringBuilder("update subject set classno = '").append(escapeSql(classno)).append("',subject='").append(escapeSql(subject))
                            .append("' where rowid = '").append(escapeSql(rowid)).append("'").toString();
                    retMessage = DbUtil.doDML(con, sql, mod);
                    // A count of zero or less, for example when no row has that rowid, reports
                    // failure and writes no log.
                    if (Integer.parseInt(retMessage) <= 0) {
                        xmlUtils.errorHTML(res, "修改记录操作失败 !");
                    } else {
                        xmlUtils.errorHTML(res, "修改记录操作成功 !");
                        //日志记录
                        us.log(con, "00f02", "", old_classno, old_subject, classno);
                    }
                }
            }
            // The finally block only closes the connection when it is still open, so a connection
            // already closed here is not closed twice, and an exception still releases it.
            con.close();
        } catch (Exception e) {
            // Every failure in the try block, including SQL and parsing errors, reaches the
            // container as a ServletException carrying only the original message text.
            throw new ServletException(e.toString());
        } finally {
            try {
                // 释放数据库连接
                if (con != null && !con.isClosed())
                    con.close();
            } catch (SQLException e) {
            }
        }
    } // processRequest()

    /**
     * GET and POST share one handler, so parameters may arrive either way.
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

    public static void main(String[] args) {
    }
}
