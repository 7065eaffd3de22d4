/*
 * Serves the order and check-in report screens behind one cmdACT switch. processRequest checks the
 * logged-in UserSession, takes a connection from the shared cache and runs exactly one branch.
 * Branches ending in _src render lookup lists as XML. List branches expand the '#row#' marker in
 * request SQL with a report format's columns and forward the rows to OrderReport.jsp. Excel
 * branches stream tab-separated text, and the remaining branches read or save print-format XML or
 * build label rows. processRequest's finally block closes the connection unless a branch already
 * did.
 */
package com.selledor.servlets;

import com.selledor.utils.DBsta;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.DynaBean;
import com.selledor.utils.ReportCodeBean;
import com.selledor.utils.ReportQueryExten;
import com.selledor.utils.StringUtil;
import com.selledor.utils.TableColumnBean;
import com.selledor.utils.UserSession;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * One servlet instance handles every request concurrently, so all per-request state lives in local
 * variables of processRequest and of the static helpers. cp is the only field, and it is written
 * once in init.
 */
public class FormSeries extends HttpServlet
{

    /**
     * Connection cache shared by all requests. init sets it before any request is served and
     * destroy closes it. Each request takes one Connection from it and closes that Connection in
     * processRequest's finally block or earlier.
     */
    DbConnectionCache cp;

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // super.init(config) stores the ServletConfig. Without it, an override of
        // init(ServletConfig) would leave getServletConfig and getServletContext without a config
        // to work from.
        super.init(config);
        try {
            // A failure to obtain the cache is rethrown as ServletException. This tells the
            // container the servlet could not be initialised, so no request reaches processRequest
            // with a null cp.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    @Override
    public void destroy()
    {
        // Closes the shared cache once at shutdown. A SQLException is only printed, so the
        // container's shutdown carries on.
        try {
            cp.close();
        } catch (SQLException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Dispatches on cmdACT. Every branch writes a response itself, forwards to a JSP, or calls a
     * helper that writes one. Branches that stop after a failed privilege check close the
     * connection themselves. All other exits, including plain return statements and exceptions, go
     * through the finally block, which closes the connection only while it is still open.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        // Must run before the first getParameter call. Once the container has parsed the
        // parameters, the encoding no longer changes how they are decoded, and non-ASCII form text
        // would be read with the default charset.
        req.setCharacterEncoding("UTF-8");

        // Caching is switched off for both HTTP/1.1 and HTTP/1.0 clients. An Expires date of 0 is
        // the epoch, so caches treat the page as already expired. Helpers that stream downloads
        // call res.reset(), which removes these headers again.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);



        String xmlString = "";
        String retString = "";


        // cmdACT chooses the branch below. A missing cmdACT makes the first equals call throw
        // NullPointerException. The catch at the end turns that into a ServletException rather
        // than the generic error page of the last else.
        String cmdACT = req.getParameter("cmdACT");
        // sql is query text sent by the client page. The _src branches overwrite it with their own
        // lookup queries. Other branches run it, split it on ']]', or replace its '#row#' marker
        // with report columns.
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");

        // xsl is passed to DbUtil.doSEL together with mod, and to xmlUtils.showXSLPage in the
        // label-form branches, to choose how the XML is rendered.
        String xsl = req.getParameter("xsl");

        String ROWID = req.getParameter("ROWID");
        String httpXML = "";

        // getSession(true) always returns a session, creating one when needed. The login test
        // below therefore depends on the op attribute, not on whether a session exists.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        // Without a UserSession under op, the request is redirected before any connection is
        // taken, so this return needs no cleanup.
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }

        // sessionXML starts with the user's session data and grows per branch: CMDACT here, and
        // TIME, MAXNUM, LIBLOCAL or SQL later. It is merged into the branch's XML just before
        // rendering.
        String sessionXML = us.getSessionXML();
        sessionXML += "<CMDACT>" + cmdACT + "</CMDACT>";



        // UserLib is the user's library code. glib holds 999, the code whose users get unfiltered
        // lookup lists below.
        String UserLib = us.getLibcode();
        String glib = "999";


        String reportID = req.getParameter("reportID");
        String limit = "";
        // Report formats are limited for users outside 999. With library code 012 the clause
        // becomes " and (libcode='012' or libcode='999') ", so the user sees their own formats
        // plus those stored under 999. For 999 users limit stays empty and every format for the
        // reportID is listed.
        if (!UserLib.equals("999")) {
            limit = " and (libcode='" + us.getLibcode() + "' or libcode='999') ";
        }
        // The raw reportID is echoed inside REPORTIDXML so the rendered form can send it back with
        // the next command.
        String reportIdXML = "<REPORTIDXML>" + reportID + "</REPORTIDXML>";

        Connection con = null;

        try {
            // From here the connection is open. Every path out of the try, including each return,
            // passes through the finally block at the end.
            con = cp.getConnection();

            GregorianCalendar today = new GregorianCalendar();

            // Builds the date as year年month月day日 for the TIME element. GregorianCalendar months
            // are zero-based, so the +1 turns month index 2 into 3.
            String todayStr = today.get(today.YEAR) + "年" + (today.get(today.MONTH) + 1) + "月" + today.get(today.DATE) + "日";



            // The _src commands load the form that comes before a report. Each one checks a
            // privilege, then builds one string of several SELECT statements joined by ']]' for
            // DbUtil.doSEL. The statements cover batches, vendors, operators, libraries,
            // locations, types and the report formats for reportID.
            if (cmdACT.equals("FormSerOrder_src")) {
                //如果没有进入权限
                if (!us.hasPriv("FormSeries_FormSerOrder_src")) {
                    // The connection is closed before returning. The finally block then sees
                    // isClosed() and does not close it a second time.
                    xmlUtils.errorHTML(res, "您没有进入期刊订购单的权限！");
                    con.close();
                    return;
                }
                // Users of library 999 get unfiltered lists. Everyone else gets batches and
                // vendors of their own library plus 999, operators and locations of their own
                // library only, and a fixed filter on p_libcode. reportID goes through
                // StringUtil.changeForSafeSql before it is quoted into the report query.
                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    // Each ']]'-separated part is a separate SELECT. The report-format query must
                    // stay last, because limit is appended to the end of the whole string and
                    // therefore becomes part of that query only.
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";

                }
                // doSEL receives the connection, the combined SQL and the mod and xsl request
                // values. It returns the XML that reportIdXML and sessionXML are merged into next.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);




                // Merge order is the report id first, then the session data, both into the XML
                // from doSEL, before anything is written to the response.
                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("FormSerNewOrder_src")) {
                // Same flow and lookup queries as FormSerOrder_src. Only the privilege name and
                // the denial message differ.
                if (!us.hasPriv("FormSeries_FormSerNewOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊新订单的权限！");
                    con.close();
                    return;
                }

                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }


                xmlString = DbUtil.doSEL(con, sql, mod, xsl);



                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerCancelOrder_src")) {
                // Same lookups as the order form, guarded by the FormSeries_FormSerCancelOrder_src
                // privilege.
                if (!us.hasPriv("FormSeries_FormSerCancelOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊停订单的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }


                xmlString = DbUtil.doSEL(con, sql, mod, xsl);



                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerForgetOrder_src")) {
                // Same lookups again, under the FormSeries_FormSerForgetOrder_src privilege.
                if (!us.hasPriv("FormSeries_FormSerForgetOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊漏订单的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }


                xmlString = DbUtil.doSEL(con, sql, mod, xsl);



                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerAskOrder_src")) {
                // Lookup form for the ask-order output. It uses the order form's queries and its
                // own privilege.
                if (!us.hasPriv("FormSeries_FormSerAskOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊催询单的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }


                xmlString = DbUtil.doSEL(con, sql, mod, xsl);



                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerInOrder_src")) {
                // The check-in form uses the same lookups and also adds today's date to the
                // session XML after the query.
                if (!us.hasPriv("FormSeries_FormSerInOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊签到单的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }



                xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                // TIME is appended after doSEL and before the merge, so the rendered check-in page
                // carries the date built from todayStr.
                sessionXML += "<TIME>" + todayStr + "</TIME>";


                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerBindInOrder_src")) {
                // The bind check-in form needs different lists: p_bctype types instead of batches,
                // and no series types or report formats. reportIdXML is still merged in, although
                // no report list accompanies it.
                if (UserLib.equals(glib)) {
                    sql = "select cirtype,name from p_bctype"
                            + " ]] select vendorno,name from vendor order by vendorno"
                            + " ]] select loginid,name from p_operator order by loginid"
                            + " ]] select libcode,simplename from p_libcode order by libcode"
                            + " ]] select localcode,name from p_local order by name";
                } else {
                    // Non-999 users see p_bctype rows of their own library and of 999, the same
                    // filter the other forms apply to batches and vendors.
                    sql = "select cirtype,name from p_bctype where (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "' order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name";
                }



                xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                // As in the check-in form, the date goes into sessionXML before the merge.
                sessionXML += "<TIME>" + todayStr + "</TIME>";


                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerBindOrder_src")) {
                if (!us.hasPriv("FormSeries_FormSerBindOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊装订单的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    // The bind-order form adds an unfiltered 'select * from p_bindinfo' just
                    // before the report-format query, for both kinds of user. The format query
                    // stays last so limit still lands in it.
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select * from p_bindinfo ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select * from p_bindinfo"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }


                xmlString = DbUtil.doSEL(con, sql, mod, xsl);


                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("FormSerCloseOrder_src")) {
                // Close-order form: same lookups as the order form, plus the TIME element added
                // after the query.
                if (!us.hasPriv("FormSeries_FormSerCloseOrder_src")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊停刊单的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select batchno from p_batch where type=1 ]] select vendorno,name from vendor order by vendorno ]] select loginid,name from p_operator order by loginid ]] select libcode,simplename from p_libcode order by libcode ]] select localcode,name from p_local order by name ]] select sertype,serdesc from p_sertype ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                } else {
                    sql = "select batchno from p_batch where type=1 and (libcode='999' or libcode='" + UserLib + "')"
                            + " ]] select vendorno,name from vendor where libcode='999' or libcode='" + UserLib + "'" + " order by vendorno"
                            + " ]] select loginid,name from p_operator where libcode='" + UserLib + "' order by loginid"
                            + " ]] select libcode,simplename from p_libcode where libcode=''"
                            + " ]] select localcode,name from p_local where libcode='" + UserLib + "' order by name"
                            + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + StringUtil.changeForSafeSql(reportID) + "'" + limit + "";
                }



                xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                sessionXML += "<TIME>" + todayStr + "</TIME>";


                xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("countTotal")) {
                // countTotal turns the client's query into a count by dropping everything before
                // the first lowercase 'from'. For example, 'select a,b from t where x=1' becomes
                // 'select count(*) from t where x=1'. A query without a lowercase 'from' makes
                // substring throw, which ends as a ServletException.
                String countSql = req.getParameter("countSql");
                countSql = countSql.substring(countSql.indexOf("from"));
                countSql = "select count(*) " + countSql;
                String max_num_str = req.getParameter("max_num");
                // max_num defaults to 2000. A non-numeric value makes parseInt throw
                // NumberFormatException, which also surfaces as a ServletException. getCountTotal
                // receives the count query and the limit and writes the response itself.
                int max_num = 2000;
                if (!(max_num_str == null || max_num_str.equals(""))) {
                    max_num = Integer.parseInt(max_num_str);
                }
                ReportQueryExten query = new ReportQueryExten();
                query.getCountTotal(req, res, con, countSql, max_num);

            } else if (cmdACT.equals("FormSerOrder")) {
                // The output commands without the _src suffix build the report itself.
                // FormSerOrder lists order rows through getListStrA, which expands the client's
                // sql, filters by location and forwards to OrderReport.jsp.
                if (!us.hasPriv("FormSeries_FormSerOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊订购单的权限！");
                    con.close();
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                String libLocalStr = req.getParameter("libLocalStr");
                // libLocalStr replaces liblocal only when it contains ';', that is when several
                // locations were chosen, such as 'A;B;'. A single location keeps using liblocal.
                // getListStrA treats a value with ';' as a list and one without as a single code.
                if (libLocalStr != null && libLocalStr.indexOf(";") > -1) {
                    liblocal = libLocalStr;
                }
                String formatFile = req.getParameter("formatFile");
                // A missing report format ends the request with a message page. The plain return
                // is enough, because the finally block closes the connection.
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }

                // getListStrA receives the user's library so call numbers are taken for that
                // library.
                getListStrA(req, res, con, sql, liblocal, formatFile, UserLib);


            } else if (cmdACT.equals("FormSerNewOrder")) {
                // New-order output uses the same parameter handling and helper as FormSerOrder,
                // under its own privilege.
                if (!us.hasPriv("FormSeries_FormSerNewOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊新订单的权限！");
                    con.close();
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                String libLocalStr = req.getParameter("libLocalStr");
                if (libLocalStr != null && libLocalStr.indexOf(";") > -1) {
                    liblocal = libLocalStr;
                }
                String formatFile = req.getParameter("formatFile");
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                getListStrA(req, res, con, sql, liblocal, formatFile, UserLib);

            } else if (cmdACT.equals("FormSerCancelOrder")) {
                // Cancel-order output follows the FormSerOrder steps with the cancel-order
                // privilege.
                if (!us.hasPriv("FormSeries_FormSerCancelOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊停订单的权限！");
                    con.close();
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                String libLocalStr = req.getParameter("libLocalStr");
                if (libLocalStr != null && libLocalStr.indexOf(";") > -1) {
                    liblocal = libLocalStr;
                }
                String formatFile = req.getParameter("formatFile");
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                getListStrA(req, res, con, sql, liblocal, formatFile, UserLib);

            } else if (cmdACT.equals("FormSerForgetOrder")) {
                // Missed-order output follows the same steps with its own privilege.
                if (!us.hasPriv("FormSeries_FormSerForgetOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊漏订单的权限！");
                    con.close();
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                String libLocalStr = req.getParameter("libLocalStr");
                if (libLocalStr != null && libLocalStr.indexOf(";") > -1) {
                    liblocal = libLocalStr;
                }
                String formatFile = req.getParameter("formatFile");
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                getListStrA(req, res, con, sql, liblocal, formatFile, UserLib);

            } else if (cmdACT.equals("FormSerAskOrder")) {
                if (!us.hasPriv("FormSeries_FormSerAskOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊催询单的权限！");
                    con.close();
                    return;
                }
                // The ask-order output requires a format before any query runs.
                String formatFile = req.getParameter("formatFile");
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");
                int max_num = 2000;
                if (!(max_num_str == null || max_num_str.equals(""))) {
                    max_num = Integer.parseInt(max_num_str);
                }
                // The client sends several statements joined by ']]'. split keeps their order, so
                // 'q1]]q2' gives {'q1','q2'}, and QueryListByPressSer receives that array.
                String[] arry = sql.split("]]");
                ReportQueryExten query = new ReportQueryExten();
                query.QueryListByPressSer(req, res, con, reportID, formatFile, arry, UserLib);
            } else if (cmdACT.equals("FormSerInOrder")) {
                if (!us.hasPriv("FormSeries_FormSerInOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊签到单的权限！");
                    con.close();
                    return;
                }



                // order_type decides how the distinct bookrecno query is cut from sql, and an
                // empty value means 0. The parameter must be present, because a null makes equals
                // throw.
                String orderType = req.getParameter("order_type");
                if (orderType.equals("")) {
                    orderType = "0";
                }
                //查询期刊信息语句
                String cstr = "";
                String formatFile = req.getParameter("formatFile");
                // outCallnoLib lets a 999 user choose whose call numbers appear. liblocal here is
                // a location code, used only to look up that location's library.
                String callnoLib = req.getParameter("outCallnoLib");
                String libLocalStr = req.getParameter("liblocal");
                String libcode = "";

                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                } else {
                    if (!orderType.equals("0")) {
                        // For order types other than 0, the text between 'from' and ' order' is
                        // kept, which drops the ORDER BY clause. For example, 'select #row# from
                        // ser_check,biblios where w order by x' gives 'select distinct
                        // biblios.bookrecno from ser_check,biblios where w'. Both indexOf calls
                        // must find their text, or substring throws. For type 0 the whole tail
                        // after 'from' is kept.
                        cstr = "select distinct biblios.bookrecno " + sql.substring(sql.indexOf("from"), sql.indexOf(" order"));
                    } else {
                        cstr = "select distinct biblios.bookrecno " + sql.substring(sql.indexOf("from"));
                    }

                    if (libLocalStr != null && !libLocalStr.equals("")) {
                        // The chosen location's library code is read from p_local. When
                        // outCallnoLib is empty, it decides whose call numbers a 999 user sees.
                        String libcodeSQL = "select libcode from  p_local where localcode='" + StringUtil.changeForSafeSql(libLocalStr) + "'";
                        libcode = DbUtil.sqlSELECT(con, libcodeSQL);
                    }
                    // outType defaults to 0 and is passed to getColumnBeans. When it equals 0, the
                    // check-in columns below are rewritten to read from log_ser.
                    String outType = req.getParameter("outType");
                    if (outType == null || "".equals(outType)) {
                        outType = "0";
                    }
                    System.out.println("outType:" + outType);
                    Statement stmt = null;
                    ResultSet rs = null;
                    marcUtil marc = null;
                    // Call numbers and shelf numbers are collected per bookrecno in a first pass.
                    // The main query then selects only constant columns for callno and shelfno,
                    // and the values come from these maps.
                    Hashtable callnoMap = new Hashtable();
                    Hashtable shelfnoMap = new Hashtable();

                    // LinkedHashSet keeps rows and columns in the order they are added, which is
                    // the order OrderReport.jsp receives them.
                    Set columnBeans = new LinkedHashSet();
                    Set beans = new LinkedHashSet();
                    StringBuffer rows = new StringBuffer();
                    ReportCodeBean reportBean = new ReportCodeBean();
                    ReportQueryExten query = new ReportQueryExten();


                    // getColumnBeans returns the format's columns. rows is passed in empty and is
                    // read afterwards as the select list, which begins with a separator character.
                    // reportBean travels on to the JSP.
                    columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean, outType);


                    // A format without columns would leave nothing to select, so the request stops
                    // with a message before any query runs.
                    if (columnBeans.isEmpty()) {
                        xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                        return;
                    }

                    String rowsStr = rows.toString();
                    // bookrecno must be in the result, because the callno and shelfno lookups read
                    // it by name. It is appended when the format lacks it.
                    if (rows.indexOf("biblios.bookrecno") == -1) {
                        rowsStr += ",biblios.bookrecno ";
                    }
                    // With outType 0 the check-in columns come from log_ser. The checker becomes
                    // log_ser.userid, the location becomes log_ser.data2, and copies and totals
                    // are derived from log_ser.data3.
                    if ("0".equals(outType)) {
                        if (rowsStr.indexOf("ser_check.checkman") != -1) {
                            rowsStr = rowsStr.replaceAll("ser_check.checkman", "log_ser.userid as checkman");
                        }
                        if (rowsStr.indexOf("ser_check.copies") != -1) {
                            // In a merged group, only the row whose checkrecno equals MERGERECNO
                            // reports log_ser.data3; the others report '0'. Suppose rows 10, 11
                            // and 12 are merged under 10 and data3 is 4. Row 10 shows 4 and rows
                            // 11 and 12 show 0, so the group counts once. Unmerged rows always
                            // show data3.
                            rowsStr = rowsStr.replaceAll("ser_check.copies", "(CASE WHEN ser_check.mergesign=1 THEN (CASE WHEN ser_check.checkrecno=ser_check.MERGERECNO THEN to_char(log_ser.data3) ELSE '0' END) ELSE to_char(log_ser.data3) END) as copies");
                        }
                        if (rowsStr.indexOf("ser_check.totalprice") != -1) {
                            // totalprice uses the same CASE and multiplies it by singleprice. The
                            // head row with 4 copies at 12.5 gives 50, and merged non-head rows
                            // give 0.
                            rowsStr = rowsStr.replaceAll("ser_check.totalprice", "((CASE WHEN ser_check.mergesign=1 THEN (CASE WHEN ser_check.checkrecno=ser_check.MERGERECNO THEN to_char(log_ser.data3) ELSE '0' END) ELSE to_char(log_ser.data3) END)*ser_check.singleprice) as totalprice ");
                        }
                        if (rowsStr.indexOf("ser_check.liblocal") != -1) {
                            rowsStr = rowsStr.replaceAll("ser_check.liblocal", "log_ser.data2 as liblocal");
                        }
                        if (rowsStr.indexOf("log_ser.serlocal") != -1) {
                            rowsStr = rowsStr.replaceAll("log_ser.serlocal", "log_ser.data2 as serlocal");
                        }
                    }
                    // callno and shelfno become constant columns named callno and shelfno. The row
                    // loop never reads them and fills both from callnoMap and shelfnoMap instead.
                    if (rowsStr.indexOf("ser_check.callno") != -1) {
                        rowsStr = rowsStr.replaceAll("ser_check.callno", "1 as callno");
                    }
                    if (rowsStr.indexOf("ser_check.shelfno") != -1) {
                        rowsStr = rowsStr.replaceAll("ser_check.shelfno", "2 as shelfno");
                    }
                    // substring(1) drops the leading separator of the column list. For example,
                    // ',biblios.title,ser_check.copies' becomes 'biblios.title,ser_check.copies',
                    // which then replaces every '#row#' in sql.
                    sql = sql.replaceAll("#row#", rowsStr.substring(1));

                    try {

                        // First pass: for each distinct bookrecno, one MARC record supplies the
                        // shelf number from subfield 905k and the call number for the chosen
                        // library.
                        stmt = con.createStatement();
                        rs = stmt.executeQuery(cstr);
                        while (rs.next()) {
                            marc = new marcUtil(con, rs.getString("bookrecno"), "biblios");
                            shelfnoMap.put(rs.getString("bookrecno"), marc.getMarcSubDat("905k"));
                            // Only 999 users can pick the library. outCallnoLib wins, then the
                            // library of the chosen location, then 999 itself. Other users always
                            // get call numbers of their own library.
                            if (UserLib.equals("999")) {
                                if (callnoLib != null && !callnoLib.equals("")) {
                                    callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(callnoLib));
                                } else {
                                    if (libcode != null && !libcode.equals("")) {
                                        callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(libcode));
                                    } else {
                                        callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(UserLib));
                                    }
                                }
                            } else {
                                callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(UserLib));
                            }
                        }

                    } catch (Exception publice) {
                        // If the first pass fails, the connection is closed and an error page is
                        // shown. The finally block below still runs and closes rs and stmt.
                        con.close();
                        xmlUtils.errorHTML(res, "查询出错！", req.getParameter("xslPage"));
                        return;
                    } finally {
                        rs.close();
                        stmt.close();
                    }

                    stmt = null;
                    rs = null;
                    try {
                        stmt = con.createStatement();
                        // Second pass: runs the expanded sql and turns each row into a DynaBean
                        // keyed by the format's column names, in format order.
                        rs = stmt.executeQuery(sql);
                        String bookrecno = "";
                        String callno = "";
                        while (rs.next()) {
                            DynaBean account = new DynaBean();
                            Iterator it = columnBeans.iterator();
                            while (it.hasNext()) {
                                String name = "";
                                Object val = null;
                                TableColumnBean bean = (TableColumnBean) it.next();
                                name = bean.getColumnName();
                                // callno and shelfno come from the maps filled in the first pass.
                                // The key is trimmed for containsKey.
                                if (name.equals("callno")) {
                                    bookrecno = rs.getString("bookrecno");
                                    try {
                                        if (callnoMap.containsKey(bookrecno.trim())) {
                                            callno = (String) callnoMap.get(bookrecno);
                                        }
                                    } catch (Exception publice) {
                                    }
                                    account.setAttr(name, callno);
                                } else if (name.equals("shelfno")) {
                                    bookrecno = rs.getString("bookrecno");
                                    String shelfno = "";
                                    try {
                                        if (shelfnoMap.containsKey(bookrecno.trim())) {
                                            shelfno = (String) shelfnoMap.get(bookrecno);
                                        }
                                    } catch (Exception publice) {
                                    }
                                    account.setAttr(name, shelfno);
                                } else {
                                    // Every other column is read by its format name, and SQL NULL
                                    // becomes an empty string.
                                    val = rs.getObject(name);
                                    account.setAttr(name, val != null ? val.toString() : "");
                                }

                            }
                            beans.add(account);

                        }
                    } catch (Exception publice) {
                        xmlUtils.errorHTML(res, "查询出错！", req.getParameter("xslPage"));
                        return;
                    } finally {
                        try {
                            rs.close();
                        } catch (Exception e) {
                        }
                        try {
                            stmt.close();
                        } catch (Exception e) {
                        }
                        // The connection is closed here whether or not the loop succeeded, so the
                        // outer finally finds it already closed.
                        con.close();
                    }

                    xmlString += "<ORDERTYPE>" + orderType + "</ORDERTYPE>";
                    // OrderReport.jsp receives the rows, the column definitions, the format bean
                    // and the format name as request attributes. The forward happens after the
                    // connection is closed.
                    req.setAttribute("beans", beans);
                    req.setAttribute("columnBeans", columnBeans);
                    req.setAttribute("reportBean", reportBean);
                    req.setAttribute("formatFile", formatFile);
                    RequestDispatcher forward = req.getRequestDispatcher("../order/OrderReport.jsp");
                    forward.forward(req, res);
                }

            } else if (cmdACT.equals("FormSerCloseOrder")) {
                // Close-order output gives ReportQueryExten.QueryList the reportID, the format and
                // the client's sql unchanged.
                if (!us.hasPriv("FormSeries_FormSerCloseOrder")) {
                    xmlUtils.errorHTML(res, "您没有输出期刊停刊单的权限！");
                    con.close();
                    return;
                }
                String formatFile = req.getParameter("formatFile");
                ReportQueryExten query = new ReportQueryExten();
                query.QueryList(req, res, con, reportID, formatFile, sql);
            } else if (cmdACT.equals("FormSerBindOrder")) {
                // Bind-order output uses the same QueryList call under the bind-order privilege.
                if (!us.hasPriv("FormSeries_FormSerBindOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊装订单的权限！");
                    con.close();
                    return;
                }
                String formatFile = req.getParameter("formatFile");
                ReportQueryExten query = new ReportQueryExten();
                query.QueryList(req, res, con, reportID, formatFile, sql);
            } else if (cmdACT.equals("FormSerAskExcel")) {
                // The ask-order spreadsheet is guarded by the same FormSeries_FormSerAskOrder
                // privilege as its list view.
                if (!us.hasPriv("FormSeries_FormSerAskOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊催询单的权限！");
                    con.close();
                    return;
                }
                // sessionSQL carries the query with its '#row#' marker. xlsFormatFile names the
                // format whose columns fill that marker, and title heads the download.
                String sessionSql = req.getParameter("sessionSQL");
                String formatFile = req.getParameter("xlsFormatFile");
                String title = req.getParameter("title");

                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                StringBuffer rows = new StringBuffer();
                Set columnBeans = new LinkedHashSet();

                ReportCodeBean reportBean = new ReportCodeBean();
                boolean flag = false;
                String method = "0";
                try {
                    ReportQueryExten query = new ReportQueryExten();

                    // This getColumnBeans call takes no outType, unlike the check-in paths.
                    columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
                    if (columnBeans.isEmpty()) {
                        xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                        return;
                    }
                    // The leading separator is dropped at this point. bookrecno is added only when
                    // the format asks for biblios.qkcallno and lacks bookrecno, so rows that show
                    // qkcallno also carry their record number.
                    String rowsToStr = rows.substring(1).toString();
                    if (rowsToStr.indexOf("biblios.qkcallno") != -1 && rowsToStr.indexOf("biblios.bookrecno") == -1) {
                        rowsToStr += ",biblios.bookrecno";
                    }

                    sessionSql = sessionSql.replaceAll("#row#", rowsToStr);
                    if (sessionSql.indexOf("ser_check.notinnum") != -1) {
                        // notinnum is derived in SQL as ordered minus received, so ordernum 6 and
                        // copies 4 give 2. totalprice below multiplies that difference by
                        // singleprice, which gives 25 at 12.5 each.
                        sessionSql = sessionSql.replaceAll("ser_check.notinnum", "ser_check.ordernum-ser_check.copies as notinnum");
                    }
                    if (sessionSql.indexOf("biblios.qkcallno") != -1) {
                        // qkcallno is selected as the literal text 'biblios.qkcallno' under the
                        // name qkcallno, and expReportAskSerOrder receives the column in that
                        // form.
                        sessionSql = sessionSql.replaceAll("biblios.qkcallno", "'biblios.qkcallno' as qkcallno");
                    }
                    if (sessionSql.indexOf("ser_check.totalprice") != -1) {
                        sessionSql = sessionSql.replaceAll("ser_check.totalprice", "(ser_check.ordernum-ser_check.copies)*ser_check.singleprice as totalprice");
                    }
                    // orderno is wrapped as '[' || orderno || ']' only when its first occurrence
                    // lies before 'where', that is in the select list. replaceFirst leaves any
                    // later condition on orderno untouched. Without a 'where', indexOf returns -1
                    // and no wrapping happens.
                    if (sessionSql.indexOf("ser_check.orderno") > 0 && sessionSql.indexOf("ser_check.orderno") < sessionSql.indexOf("where")) {
                        sessionSql = sessionSql.replaceFirst("ser_check.orderno", "'['||ser_check.orderno||']' as orderno");
                    }
                    // expReportAskSerOrder receives the rewritten query, method 0, the title, the
                    // columns and the user's library, and produces the download.
                    query.expReportAskSerOrder(req, res, con, sessionSql, method, title, columnBeans, UserLib);
                } catch (Exception sqlE) {
                    System.out.println(sqlE.toString());
                }

            } else if (cmdACT.equals("FormSerBindExcel")) {
                // The bind spreadsheet is gated by the FormSeries_FormSerOrder privilege, the same
                // one as the order output.
                if (!us.hasPriv("FormSeries_FormSerOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊订购单的权限！");
                    con.close();
                    return;
                }
                String sessionSql = req.getParameter("sessionSQL");
                String formatFile = req.getParameter("xlsFormatFile");
                String title = req.getParameter("title");
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                StringBuffer rows = new StringBuffer();
                Set columnBeans = new LinkedHashSet();

                ReportCodeBean reportBean = new ReportCodeBean();
                String method = "0";
                try {
                    ReportQueryExten query = new ReportQueryExten();

                    columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
                    if (columnBeans.isEmpty()) {
                        xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                        return;
                    }

                    // rows.substring(1) drops the leading separator before the columns replace
                    // '#row#'. biblios.orderno is then bracketed only when it appears before
                    // 'where'.
                    sessionSql = sessionSql.replaceAll("#row#", rows.substring(1));
                    if (sessionSql.indexOf("biblios.orderno") > 0 && sessionSql.indexOf("biblios.orderno") < sessionSql.indexOf("where")) {
                        sessionSql = sessionSql.replaceFirst("biblios.orderno", "'['||biblios.orderno||']' as orderno");
                    }
                    // expReport writes the download from the rewritten query. Unlike the ask-order
                    // path, it receives no library code.
                    query.expReport(req, res, con, sessionSql, method, title, columnBeans);
                } catch (Exception sqlE) {
                    System.out.println(sqlE.toString());
                }

            } else if (cmdACT.equals("FormSerCloseExcel")) {
                // Close-order spreadsheet: same column expansion and orderno bracketing as the
                // bind spreadsheet, under the close-order privilege.
                if (!us.hasPriv("FormSeries_FormSerCloseOrder")) {
                    xmlUtils.errorHTML(res, "您没有输出期刊停刊单的权限！");
                    con.close();
                    return;
                }
                String sessionSql = req.getParameter("sessionSQL");
                String formatFile = req.getParameter("xlsFormatFile");
                String title = req.getParameter("title");
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                StringBuffer rows = new StringBuffer();
                Set columnBeans = new LinkedHashSet();

                ReportCodeBean reportBean = new ReportCodeBean();
                String method = "0";
                try {
                    ReportQueryExten query = new ReportQueryExten();

                    columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
                    if (columnBeans.isEmpty()) {
                        xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                        return;
                    }

                    sessionSql = sessionSql.replaceAll("#row#", rows.substring(1));
                    if (sessionSql.indexOf("biblios.orderno") > 0 && sessionSql.indexOf("biblios.orderno") < sessionSql.indexOf("where")) {
                        sessionSql = sessionSql.replaceFirst("biblios.orderno", "'['||biblios.orderno||']' as orderno");
                    }
                    query.expReport(req, res, con, sessionSql, method, title, columnBeans);
                } catch (Exception sqlE) {
                    System.out.println(sqlE.toString());
                }

            } else if (cmdACT.equals("FormSerExcel")) {
                // The order spreadsheet streams through getListStrAExcel, which applies the same
                // location filtering as the on-screen list. method 0 makes the download end in
                // .xls.
                if (!us.hasPriv("FormSeries_FormSerOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊订购单的权限！");
                    con.close();
                    return;
                }
                String sessionSql = req.getParameter("sessionSQL");
                String formatFile = req.getParameter("xlsFormatFile");
                String title = req.getParameter("title");
                String method = "0";
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                String libLocalStr = req.getParameter("libLocalStr");
                // As in the list view, several locations arrive in libLocalStr separated by ';'
                // and replace the single liblocal.
                if (libLocalStr != null && libLocalStr.indexOf(";") > -1) {
                    liblocal = libLocalStr;
                }
                getListStrAExcel(req, res, con, sessionSql, liblocal, formatFile, UserLib, title, method);


            } else if (cmdACT.equals("FormSerCheckExcel")) {
                // The check-in spreadsheet needs FormSeries_FormSerInOrder. outType defaults to 0
                // and decides whether check-in columns are read from log_ser.
                if (!us.hasPriv("FormSeries_FormSerInOrder")) {
                    xmlUtils.errorHTML(res, "您没有进入输出期刊签到单的权限！");
                    con.close();
                    return;
                }
                String sessionSql = req.getParameter("sessionSQL");
                String formatFile = req.getParameter("xlsFormatFile");
                String title = req.getParameter("title");
                String outType = req.getParameter("outType");
                if (outType == null || "".equals(outType)) {
                    outType = "0";
                }
                System.out.println(outType);
                String method = "0";
                if (formatFile == null || formatFile.trim().equals("")) {
                    xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
                    return;
                }
                String liblocal = req.getParameter("liblocal");
                // getNewCheckExcelStrForJD expands sessionSQL, sets the download headers and hands
                // the writing to DBsta.saveListForJD1.
                getNewCheckExcelStrForJD(req, res, con, sessionSql, liblocal, formatFile, UserLib, title, method, outType);


            } else if (cmdACT.equals("SerMarkFormat")) {
                // SerMarkFormat renders no data rows. It wraps the session values, date, row
                // limit, location and the escaped sql in a ROWSET, and the xsl page builds the
                // label form from them.
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");
                // replaceStr escapes &, < and > in sql so the query stays plain character data
                // inside the SQL element. The raw max_num string is echoed, which gives the text
                // 'null' when the parameter is absent.
                sessionXML += "<TIME>" + todayStr + "</TIME>" + "<MAXNUM>" + max_num_str + "</MAXNUM>" + "<LIBLOCAL>" + liblocal + "</LIBLOCAL>" + "<SQL>" + replaceStr(sql) + "</SQL>";
                xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("SerBindMarkFormat")) {
                // Bind-label form: same wrapping as SerMarkFormat.
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");

                sessionXML += "<TIME>" + todayStr + "</TIME>" + "<MAXNUM>" + max_num_str + "</MAXNUM>" + "<LIBLOCAL>" + liblocal + "</LIBLOCAL>" + "<SQL>" + replaceStr(sql) + "</SQL>";
                xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("SerMarkSearch")) {
                // Label search: at most max_num result rows (4000 by default) are turned into
                // label XML by getSerMark, using the checkCol and marcCol lists from the request.
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");
                int max_num = 4000;
                if (!(max_num_str == null || max_num_str.equals(""))) {
                    max_num = Integer.parseInt(max_num_str);
                }
                xmlString = getSerMark(con, sql, liblocal, max_num, req.getParameterValues("checkCol"), req.getParameterValues("marcCol"), UserLib);
                if (xmlString.equals("-1")) {//查询错误
                    xmlUtils.errorHTML(res, "查询出错！", req.getParameter("xslPage"));
                    return;
                }
                // The effective limit, default or parsed, is echoed as MAXNUM together with
                // today's date.
                sessionXML += "<TIME>" + todayStr + "</TIME>" + "<MAXNUM>" + max_num + "</MAXNUM>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("SerBindMarkSearch")) {
                // Bind-label search follows the same steps with getSerBindMark, which emits one
                // ROW per result row instead of one per copy.
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");
                int max_num = 4000;
                if (!(max_num_str == null || max_num_str.equals(""))) {
                    max_num = Integer.parseInt(max_num_str);
                }
                xmlString = getSerBindMark(con, sql, liblocal, max_num, req.getParameterValues("checkCol"), req.getParameterValues("marcCol"), UserLib);
                if (xmlString.equals("-1")) {//查询错误
                    xmlUtils.errorHTML(res, "查询出错！", req.getParameter("xslPage"));
                    return;
                }
                sessionXML += "<TIME>" + todayStr + "</TIME>" + "<MAXNUM>" + max_num + "</MAXNUM>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("SerPrintFormatGet")) {
                // Print formats are read at three levels and concatenated in a fixed order: the
                // operator's own serprint, then the first p_libpara row of the user's library
                // (rownum<2), then the one for 999. The client receives all three inside
                // MARKFORMAT.
                String sql0 = "select serprint from p_operator where loginid ='" + us.getLoginID() + "'";
                sql = "select serprint from p_libpara where libcode='" + UserLib + "' and rownum<2";
                String sql1 = "select serprint from p_libpara where libcode='999' and rownum<2";
                xmlString = DbUtil.sqlSELECT(con, sql0) + DbUtil.sqlSELECT(con, sql) + DbUtil.sqlSELECT(con, sql1);
                xmlString = "<MARKFORMAT>" + xmlString + "</MARKFORMAT>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("SerBindPrintFormatGet")) {
                // formatName names the column to read and defaults to serBindPrint. The same
                // three-level lookup as SerPrintFormatGet follows.
                String formatName = req.getParameter("formatName");
                if (formatName == null || formatName.equals("")) {
                    formatName = "serBindPrint";
                }
                String sql0 = "select " + formatName + " from p_operator where loginid ='" + us.getLoginID() + "'";
                sql = "select " + formatName + " from p_libpara where libcode='" + UserLib + "' and rownum<2";
                String sql1 = "select " + formatName + " from p_libpara where libcode='999' and rownum<2";
                xmlString = DbUtil.sqlSELECT(con, sql0) + DbUtil.sqlSELECT(con, sql) + DbUtil.sqlSELECT(con, sql1);
                xmlString = "<MARKFORMAT>" + xmlString + "</MARKFORMAT>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("SerBindPrintFormatSave")) {
                // Saves the client's format XML into the operator's own row. formatName becomes a
                // column name in the update, so only letters, digits and underscores are accepted:
                // 'serBindPrint' passes, while 'a b' gets an error page.
                String formatXML = req.getParameter("formatXML");
                String formatName = req.getParameter("formatName");
                if (formatName == null || formatName.equals("")) {
                    formatName = "serBindPrint";
                }
                if (!formatName.matches("[A-Za-z0-9_]+")) {
                    xmlUtils.errorHTML(res, "错误请求！");
                    return;
                }
                // The XML goes through StringUtil.changeForSafeSql before it is quoted. The login
                // id comes from the session, so the update targets the current operator's row.
                sql = "update p_operator set " + formatName + "='" + StringUtil.changeForSafeSql(formatXML) + "' where loginid = '" + us.getLoginID() + "'";
                // The text returned by sqlDML is wrapped in ROWSET and sent back as the page.
                xmlString = DbUtil.sqlDML(con, sql);
                xmlString = "<ROWSET>" + xmlString + "</ROWSET>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("SerPrintFormatSave")) {
                // Saves into the fixed serprint column, so no column name comes from the request
                // here.
                String formatXML = req.getParameter("formatXML");
                sql = "update p_operator set serprint='" + StringUtil.changeForSafeSql(formatXML) + "' where loginid = '" + us.getLoginID() + "'";
                xmlString = DbUtil.sqlDML(con, sql);
                xmlString = "<ROWSET>" + xmlString + "</ROWSET>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("SerBindBookMarkFormat")) {//期刊装订条码
                // Barcode-label form for bound volumes, with the same wrapping as SerMarkFormat.
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");

                sessionXML += "<TIME>" + todayStr + "</TIME>" + "<MAXNUM>" + max_num_str + "</MAXNUM>" + "<LIBLOCAL>" + liblocal + "</LIBLOCAL>" + "<SQL>" + replaceStr(sql) + "</SQL>";
                xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("SerBindBookMarkSearch")) {//期刊装订条码
                // Bound-volume barcode search uses getSerBindBookMark, which also reads title,
                // edition, bindinfo, rownum and bindtime from each row.
                String liblocal = req.getParameter("liblocal");
                String max_num_str = req.getParameter("max_num");
                int max_num = 4000;
                if (!(max_num_str == null || max_num_str.equals(""))) {
                    max_num = Integer.parseInt(max_num_str);
                }
                xmlString = getSerBindBookMark(con, sql, liblocal, max_num, req.getParameterValues("checkCol"), req.getParameterValues("marcCol"), UserLib);
                if (xmlString.equals("-1")) {//查询错误
                    xmlUtils.errorHTML(res, "查询出错！", req.getParameter("xslPage"));
                    return;
                }
                sessionXML += "<TIME>" + todayStr + "</TIME>" + "<MAXNUM>" + max_num + "</MAXNUM>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("SerBindBookMarkPrintFormatGet")) {//期刊装订条码命令
                // Defaults to the serbind_bookmark_print column; otherwise it runs the same
                // three-level read as the other format getters.
                String formatName = req.getParameter("formatName");
                if (formatName == null || formatName.equals("")) {
                    formatName = "serbind_bookmark_print";
                }
                String sql0 = "select " + formatName + " from p_operator where loginid='" + us.getLoginID() + "'";
                sql = "select " + formatName + " from p_libpara where libcode='" + UserLib + "' and rownum<2";
                String sql1 = "select " + formatName + " from p_libpara where libcode='999' and rownum<2";
                xmlString = DbUtil.sqlSELECT(con, sql0) + DbUtil.sqlSELECT(con, sql) + DbUtil.sqlSELECT(con, sql1);
                xmlString = "<MARKFORMAT>" + xmlString + "</MARKFORMAT>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("SerBindBookMarkPrintFormatSave")) {
                // Same save rule as SerBindPrintFormatSave, with a different default column name.
                String formatXML = req.getParameter("formatXML");
                String formatName = req.getParameter("formatName");
                if (formatName == null || formatName.equals("")) {
                    formatName = "serbind_bookmark_print";
                }
                if (!formatName.matches("[A-Za-z0-9_]+")) {
                    xmlUtils.errorHTML(res, "错误请求！");
                    return;
                }
                sql = "update p_operator set " + formatName + "='" + StringUtil.changeForSafeSql(formatXML) + "' where loginid = '" + us.getLoginID() + "'";
                xmlString = DbUtil.sqlDML(con, sql);
                xmlString = "<ROWSET>" + xmlString + "</ROWSET>";
                xmlUtils.showXMLPage(res, xmlString);
            } else {
                // Any cmdACT not matched above gets a generic error page.
                xmlUtils.errorHTML(res, "错误请求！");
            }

        } catch (Exception e) {
            // Rethrows any exception as a ServletException built from its toString text only, so
            // the original stack trace does not go with it.
            throw new ServletException(e.toString());
        } finally {
            try {
                // Closes the connection only when no branch has done so already. Skipping a closed
                // connection avoids closing it twice.
                if (con == null || con.isClosed()) {
                    ;
                } else {
                    con.close();
                }
            } catch (SQLException e) {
                // If closing fails, the reference is dropped and the failure is not reported.
                con = null;
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // GET and POST share one path, so every command works with either method.
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // POST requests follow the same processRequest path as GET.
        processRequest(request, response);
    }

    @Override
    public String getServletInfo()
    {
        return "Short description";
    }

    /**
     * Writes an order list as a jxl .xls workbook to os. The title goes in column 5 of row 0, the
     * comma-separated fieldName goes in row 1 as headers, and result rows follow from row 2. The
     * query must return columns named local, wholeprice, marcformat and booktype, which are read
     * by name for every row.
     */
    private static void getExcelStr(Connection con, OutputStream os, String sql, String title, String fieldName, String liblocal, String libcode) throws SQLException, IOException, Exception {

        // The workbook reaches os only when write() runs near the end. An exception before that
        // leaves os without a workbook.
        WritableWorkbook wwb = Workbook.createWorkbook(os);
        WritableSheet ws = wwb.createSheet("TestSheet1", 1);

        Label labelC_T = new Label(5, 0, title);
        ws.addCell(labelC_T);
        // fieldName is split on commas in order, so 'Title,Copies' puts Title at column 0 and
        // Copies at column 1 of the header row.
        String[] fields = fieldName.split(",");
        Statement stmt = null;ResultSet rs = null;

        try {
            stmt=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            rs=stmt.executeQuery(sql);
            ResultSetMetaData rsData=rs.getMetaData();
            int cols=rsData.getColumnCount();
            int recNum = 1;

            for (int z = 0; z < fields.length; z++) {
                Label labelC = new Label(z, 1, fields[z]);
                ws.addCell(labelC);
            }
            marcUtil marc = null;
            while (rs.next()) {
                int ordnum = 0;
                String val_str = rs.getString("local");
                // With a location filter, rows without a usable local value are skipped, and the
                // copies of the chosen locations are summed into ordnum.
                if(liblocal!=null && !liblocal.equals(""))
                {

                    if (val_str == null || val_str.trim().equals("") || val_str.trim().equals("null")) {
                        continue;
                    }
                    if(val_str.indexOf(";")!=-1){
                        String[] val_str_arr = val_str.split(";");
                        for(int j=0;j<val_str_arr.length;j++){
                            String[] arrtmp=val_str_arr[j].split(":");
                            if(arrtmp[2]==null&&arrtmp[2].equals(""))
                                continue;
                            // A single location matches by equality. A list such as 'A;B;' matches
                            // a code that starts it ('A;' at index 0) or appears between
                            // semicolons (';B;'). With local '3:x:A;2:y:B' and liblocal 'A;B;',
                            // both entries match and ordnum is 5. With liblocal 'A;B', the last
                            // code has no trailing ';' and only A counts.
                            if(liblocal.indexOf(";")==-1)
                            {
                                if(arrtmp[2].equals(liblocal))
                                    ordnum += Integer.parseInt(arrtmp[0]);
                            }else{
                                if(liblocal.indexOf(arrtmp[2]+";")==0||liblocal.indexOf(";"+arrtmp[2]+";")>0)
                                    ordnum += Integer.parseInt(arrtmp[0]);
                                    }
                        }

                    }else{
                        String[] arrtmp=val_str.split(":");
                        if(liblocal.indexOf(";")==-1)
                        {
                            if(arrtmp[2].equals(liblocal))
                                ordnum += Integer.parseInt(arrtmp[0]);
                        }else{
                            if(liblocal.indexOf(arrtmp[2]+";")==0||liblocal.indexOf(";"+arrtmp[2]+";")>0)
                                ordnum += Integer.parseInt(arrtmp[0]);
                                }
                    }
                    // A filtered row whose chosen locations hold no copies is left out of the
                    // sheet.
                    if(ordnum == 0){
                        continue;
                    }
                }
                float wholeprice = rs.getFloat("wholeprice");
                String marcformat = rs.getString("marcformat");
                int booktype = rs.getInt("booktype");
                // Cells keep the result set's column positions: column i goes to cell i-1. The
                // skipped marcformat and booktype columns therefore leave empty cells at their
                // positions.
                for(int i=1;i<=cols;i++){
                    String columnName=rsData.getColumnName(i);
                    Object val=rs.getObject(columnName);
                    if(val==null) val="";
                    if (!columnName.toLowerCase().equals("marcformat") && !columnName.toLowerCase().equals("booktype")) {
                        if (columnName.toLowerCase().equals("marccontent")) {
                            // The marccontent column becomes the call number for libcode through
                            // marcUtil, using marcformat and booktype from the same row.
                            marc = new marcUtil(marcformat, booktype + "", (String) val, "30", "31", "29", "UTF8");
                            Label labelC = new Label(i - 1, recNum + 1, marc.getCallnoThisLib(libcode));
                            ws.addCell(labelC);
                        } else if (columnName.toLowerCase().equals("copies")) {
                            // copies shows the location sum when a filter produced one. Without a
                            // filter, ordnum stays 0 and the stored value is shown.
                            if (ordnum == 0) {
                                Label labelC = new Label(i - 1, recNum + 1, val.toString());
                                ws.addCell(labelC);
                            } else {
                                Label labelC = new Label(i - 1, recNum + 1, ordnum + "");
                                ws.addCell(labelC);
                            }
                        } else if (columnName.toLowerCase().equals("totalprice")) {
                            if (ordnum == 0) {
                                Label labelC = new Label(i - 1, recNum + 1, val.toString().trim());
                                ws.addCell(labelC);
                            } else {
                                // totalprice is recomputed as ordnum × wholeprice, so 5 copies at
                                // 12.5 give 62.5.
                                Label labelC = new Label(i - 1, recNum + 1, ordnum * wholeprice + "");
                                ws.addCell(labelC);
                            }
                        } else {
                            Label labelC = new Label(i - 1, recNum + 1, val != null && !val.equals("") ? val.toString().trim() : "");
                            ws.addCell(labelC);
                        }
                    }
                }
                recNum++;
             }
            // write() produces the file and close() finishes it. Both are skipped when the query
            // fails.
            wwb.write();
            wwb.close();
                 } catch (SQLException sqlexception) {
                        // SQL errors are only printed, and the caller receives no exception.
                        System.out.println(sqlexception.toString());
                 } finally {
                     try{rs.close();stmt.close();} catch(Exception publice) {}
                         }
    }

    /**
     * Writes check-in rows as a jxl workbook, laid out like getExcelStr. Merged rows other than
     * the group's head are skipped, counts per location replace copies and ordernum, and
     * wholeprice becomes count × singleprice. The result must contain mergesign, checkrecno,
     * mergerecno, liblocal and singleprice.
     */
    private static void getCheckExcelStr(Connection con, OutputStream os, String sql, String title, String fieldName, String liblocal) throws SQLException, IOException, Exception {

        WritableWorkbook wwb = Workbook.createWorkbook(os);
        WritableSheet ws = wwb.createSheet("TestSheet1", 1);

        Label labelC_T = new Label(5, 0, title);
        ws.addCell(labelC_T);
        String[] fields = fieldName.split(",");
        Statement stmt = null;ResultSet rs = null;

        try {
            stmt=con.createStatement();
            rs=stmt.executeQuery(sql);
            ResultSetMetaData rsData=rs.getMetaData();
            int cols=rsData.getColumnCount();
            int recNum = 1;

            for (int z = 0; z < fields.length; z++) {
                Label labelC = new Label(z, 1, fields[z]);
                ws.addCell(labelC);
            }
            while (rs.next()) {
                int mergesign = rs.getInt("mergesign");
                int checkrecno = rs.getInt("checkrecno");
                String mergerecno = rs.getString("mergerecno");
                // A row is skipped when mergesign is 1 and its checkrecno differs from mergerecno.
                // With mergerecno 10, row 10 is written and rows 11 and 12 are not. An empty or
                // null mergerecno keeps the row.
                if(mergerecno!=null&&mergesign==1&&!mergerecno.equals("")&&!(checkrecno+"").equals(mergerecno.trim())){
                    continue;
                }

                int ordnum = 0;
                String val_str = rs.getString("liblocal");
                // liblocal is compared as one code by equality with each entry's third field.
                // Unlike getExcelStr, rows whose count stays 0 are still written and show their
                // stored values.
                if(liblocal!=null && !liblocal.equals(""))
                {
                    if(val_str.indexOf(";")!=-1){
                        String[] val_str_arr = val_str.split(";");
                        for(int j=0;j<val_str_arr.length;j++){
                            String[] arrtmp=val_str_arr[j].split(":");
                            if(arrtmp[2].equals(liblocal)){
                                ordnum += Integer.parseInt(arrtmp[0]);
                            }
                        }
                    }else{
                        String[] arrtmp=val_str.split(":");
                        if(arrtmp[2].equals(liblocal)){
                            ordnum += Integer.parseInt(arrtmp[0]);
                        }
                    }
                }
                float singleprice = rs.getFloat("singleprice");
                for(int i=1;i<=cols;i++){
                    String columnName=rsData.getColumnName(i);
                    Object val=rs.getObject(columnName);
                    if(val==null) val="";
                    // copies and ordernum both show the location sum when it is non-zero.
                    if (columnName.toLowerCase().equals("copies") || columnName.toLowerCase().equals("ordernum")) {
                        if (ordnum == 0) {
                            Label labelC = new Label(i - 1, recNum + 1, val.toString());
                            ws.addCell(labelC);
                        } else {
                            Label labelC = new Label(i - 1, recNum + 1, ordnum + "");
                            ws.addCell(labelC);
                        }
                    } else if (columnName.toLowerCase().equals("wholeprice")) {
                        if (ordnum == 0) {
                            Label labelC = new Label(i - 1, recNum + 1, val.toString());
                            ws.addCell(labelC);
                        } else {
                            // wholeprice is replaced by count × singleprice, so 3 × 8.0 gives
                            // 24.0.
                            Label labelC = new Label(i - 1, recNum + 1, ordnum * singleprice + "");
                            ws.addCell(labelC);
                        }
                    } else if (!columnName.toLowerCase().equals("checkrecno") && !columnName.toLowerCase().equals("mergesign") && !columnName.toLowerCase().equals("mergerecno")) {
                        Label labelC = new Label(i - 1, recNum + 1, val != null && !val.equals("") ? val.toString().trim() : "");
                        ws.addCell(labelC);
                    }
                 }
                recNum++;
             }
            wwb.write();
            wwb.close();
                 } catch (SQLException sqlexception) {
                     System.out.println(sqlexception.toString());
                 } finally {
                     try{rs.close();stmt.close();} catch(Exception publice) {}
                         }
    }

    /**
     * Prepares a check-in export and delegates the writing. It completes the format's select list
     * with the columns the writer reads and rewrites check-in columns according to outType. It
     * then sets the download headers and passes the query, title, comma-joined column
     * descriptions, location and library to DBsta.saveListForJD1.
     */
    private static void getNewCheckExcelStrForJD(HttpServletRequest req,HttpServletResponse res,Connection con, String sql, String liblocal, String formatFile,String libcode, String title, String fileType,String outType) throws SQLException, IOException, Exception {
        ReportQueryExten query = new ReportQueryExten();
        ReportCodeBean reportBean = new ReportCodeBean();
        StringBuffer rows = new StringBuffer();
        Set columnBeans = new LinkedHashSet();
        Statement stmt = null;ResultSet rs = null;
        Hashtable shelfnoMap = new Hashtable();

        int num =0;
        try{
            // outType is passed on so the format's columns can depend on it.
            columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean,outType);
            if(columnBeans.isEmpty()){
                                xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                                return;
            }
            String rowsStr = rows.toString();
            // bookrecno, mergesign, checkrecno, mergerecno, liblocal and singleprice are appended
            // when missing. Each test looks at the original rows text, so a column the format
            // already has is not selected twice.
            if (rows.indexOf("biblios.bookrecno") == -1) {
                rowsStr += ",biblios.bookrecno ";
            }
            if (rows.indexOf("ser_check.mergesign") == -1) {
                rowsStr += ",ser_check.mergesign";
            }
            if (rows.indexOf("ser_check.checkrecno") == -1) {
                rowsStr += ",ser_check.checkrecno";
            }
            if (rows.indexOf("ser_check.mergerecno") == -1) {
                rowsStr += ",ser_check.mergerecno";
            }
            if (rows.indexOf("ser_check.liblocal") == -1) {
                rowsStr += ",ser_check.liblocal";
            }
            if (rows.indexOf("ser_check.singleprice") == -1) {
                rowsStr += ",ser_check.singleprice";
            }

            // callno is selected as a null column named callno.
            if(rowsStr.indexOf("ser_check.callno")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.callno", "null as callno");
            // Any outType other than 1 reads checker, copies, total and location from log_ser,
            // with merged non-head rows counting 0. FormSerInOrder applies this only when outType
            // equals 0.
            if(!"1".equals(outType)){
                if(rowsStr.indexOf("ser_check.checkman")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.checkman", "log_ser.userid as checkman");
                if(rowsStr.indexOf("ser_check.copies")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.copies", "(CASE WHEN ser_check.mergesign=1 THEN (CASE WHEN ser_check.checkrecno=ser_check.MERGERECNO THEN to_char(log_ser.data3) ELSE '0' END) ELSE to_char(log_ser.data3) END) as copies");
                if(rowsStr.indexOf("ser_check.totalprice")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.totalprice", "((CASE WHEN ser_check.mergesign=1 THEN (CASE WHEN ser_check.checkrecno=ser_check.MERGERECNO THEN to_char(log_ser.data3) ELSE '0' END) ELSE to_char(log_ser.data3) END)*ser_check.singleprice) as totalprice ");
                if(rowsStr.indexOf("log_ser.serlocal")!=-1)
                    rowsStr = rowsStr.replaceAll("log_ser.serlocal", "log_ser.data2 as serlocal");
            }
            // shelfno becomes a constant column named shelfno.
            if(rowsStr.indexOf("ser_check.shelfno")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.shelfno", "2 as shelfno");
            // The leading separator is dropped when '#row#' is replaced, and orderno is bracketed
            // only in the select list, as in the other exports.
            sql = sql.replaceAll("#row#", rowsStr.substring(1));
            if (sql.indexOf("ser_check.orderno") > 0 && sql.indexOf("ser_check.orderno") < sql.indexOf("where")) {
                        sql = sql.replaceFirst("ser_check.orderno", "'['||ser_check.orderno||']' as orderno");
            }
             int recNum = 1;
             String fileSufName=".xls";
             // fileType 1 names the download report.txt and anything else report.xls. The content
             // type is the Excel one in both cases.
             if(fileType.equals("1")){
                 fileSufName=".txt";
             }
             String fieldName ="";

             // reset() clears the no-cache headers set in processRequest and any buffered output,
             // and the attachment headers then apply. GBK is declared for the file text.
             ServletOutputStream servletOut = res.getOutputStream();
             res.reset();
             res.setHeader("Content-disposition", "attachment;filename=report"+fileSufName+";charset=GBK");
             res.setContentType("application/vnd.ms-excel;charset=GBK");
             Iterator columnIt = columnBeans.iterator();
             while (columnIt.hasNext()) {
                TableColumnBean bean = (TableColumnBean) columnIt.next();
                // fieldName joins the column descriptions with commas, and the trailing comma is
                // cut: 'Title,Copies,' becomes 'Title,Copies'. The earlier isEmpty check
                // guarantees at least one comma, so the cut cannot fail.
                fieldName += bean.getColumnDesc()+",";
             }
             fieldName = fieldName.substring(0, fieldName.length()-1);
             DBsta.saveListForJD1(con, sql, title, fieldName, servletOut, liblocal, columnBeans, libcode,req,res);
            // The stream is closed after the writer returns, which ends the download.
            servletOut.close();
        } catch (SQLException sqlexception) {
                    System.out.println(sqlexception.toString());
        } finally{
             try{rs.close();stmt.close();} catch(Exception publice) {}
              }

    }
    /**
     * Streams a check-in export itself as tab-separated GBK text. It completes and rewrites the
     * select list like getNewCheckExcelStrForJD, always reading check-in columns from log_ser, and
     * runs the query. It then skips merged non-head rows, recounts copies for one location and
     * writes one line per row without the callno column.
     */
    private static void getNewCheckExcelStr(HttpServletRequest req,HttpServletResponse res,Connection con, String sql, String liblocal, String formatFile,String libcode, String title, String fileType) throws SQLException, IOException, Exception {
        ReportQueryExten query = new ReportQueryExten();
        ReportCodeBean reportBean = new ReportCodeBean();
        StringBuffer rows = new StringBuffer();
        Set columnBeans = new LinkedHashSet();
        Statement stmt = null;ResultSet rs = null;
        Hashtable shelfnoMap = new Hashtable();

        int num =0;
        try{
            columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
            if(columnBeans.isEmpty()){
                                xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                                return;
                            }
            String rowsStr = rows.toString();
            if (rows.indexOf("biblios.bookrecno") == -1) {
                rowsStr += ",biblios.bookrecno ";
            }
            if (rows.indexOf("ser_check.mergesign") == -1) {
                rowsStr += ",ser_check.mergesign";
            }
            if (rows.indexOf("ser_check.checkrecno") == -1) {
                rowsStr += ",ser_check.checkrecno";
            }
            if (rows.indexOf("ser_check.mergerecno") == -1) {
                rowsStr += ",ser_check.mergerecno";
            }
            if (rows.indexOf("ser_check.liblocal") == -1) {
                rowsStr += ",ser_check.liblocal";
            }
            if (rows.indexOf("ser_check.singleprice") == -1) {
                rowsStr += ",ser_check.singleprice";
            }

            if(rowsStr.indexOf("ser_check.callno")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.callno", "null as callno");
            if(rowsStr.indexOf("ser_check.checkman")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.checkman", "log_ser.userid as checkman");
            if(rowsStr.indexOf("ser_check.copies")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.copies", "(CASE WHEN ser_check.mergesign=1 THEN (CASE WHEN ser_check.checkrecno=ser_check.MERGERECNO THEN to_char(log_ser.data3) ELSE '0' END) ELSE to_char(log_ser.data3) END) as copies");
            if(rowsStr.indexOf("ser_check.totalprice")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.totalprice", "((CASE WHEN ser_check.mergesign=1 THEN (CASE WHEN ser_check.checkrecno=ser_check.MERGERECNO THEN to_char(log_ser.data3) ELSE '0' END) ELSE to_char(log_ser.data3) END)*ser_check.singleprice) as totalprice ");
            if(rowsStr.indexOf("log_ser.serlocal")!=-1)
                    rowsStr = rowsStr.replaceAll("log_ser.serlocal", "log_ser.data2 as serlocal");
            if(rowsStr.indexOf("ser_check.shelfno")!=-1)
                    rowsStr = rowsStr.replaceAll("ser_check.shelfno", "2 as shelfno");
            sql = sql.replaceAll("#row#", rowsStr.substring(1));
            if (sql.indexOf("ser_check.orderno") > 0 && sql.indexOf("ser_check.orderno") < sql.indexOf("where")) {
                        sql = sql.replaceFirst("ser_check.orderno", "'['||ser_check.orderno||']' as orderno");
            }
            // The query runs only after the select list and orderno bracketing are final.
            stmt=con.createStatement();
            rs=stmt.executeQuery(sql);
            ResultSetMetaData rsData=rs.getMetaData();
            int cols=rsData.getColumnCount();
            int recNum = 1;
            String fileSufName=".xls";
             if(fileType.equals("1")){
                 fileSufName=".txt";
             }

            // The first line is the title after three tabs; the second holds the column
            // descriptions separated by tabs.
            String eTitle = "\t\t\t"+title + "\n";
            Iterator columnIt = columnBeans.iterator();
            while (columnIt.hasNext()) {
                TableColumnBean bean = (TableColumnBean) columnIt.next();
                // callno is left out of the header here and of every data line below, so header
                // and data columns stay aligned.
                if(!bean.getColumnName().toLowerCase().equals("callno")){
                    eTitle += bean.getColumnDesc() + "\t";
                }
             }
            eTitle +="\n";
            // reset() comes before the stream is taken and before anything is written. The
            // no-cache headers and any buffered output are dropped, and only the attachment
            // headers remain.
            res.reset(); 
            res.setHeader("Content-disposition", "attachment;filename=report"+fileSufName+";charset=GBK");
            res.setContentType("application/vnd.ms-excel;charset=GBK");
            ServletOutputStream servletout = res.getOutputStream();
            servletout.write(eTitle.getBytes("GBK"));

            marcUtil marc = null;
            while (rs.next()) {
                int mergesign = rs.getInt("mergesign");
                int checkrecno = rs.getInt("checkrecno");
                String mergerecno = rs.getString("mergerecno");
                if(mergerecno!=null&&mergesign==1&&!mergerecno.equals("")&&!(checkrecno+"").equals(mergerecno.trim())){
                    continue;
                }

                // The MARC record of each kept row supplies its 905k value, which is stored by
                // bookrecno in shelfnoMap and read back for the shelfno column.
                marc = new marcUtil(con, rs.getString("bookrecno"), "biblios");
                shelfnoMap.put(rs.getString("bookrecno"), marc.getMarcSubDat("905k"));

                int ordnum = 0;
                String val_str = rs.getString("liblocal");
                // The count for the chosen location is summed over all entries of the row's
                // liblocal value. With '2:x:A;1:y:A' and location A, the row counts 3.
                if(liblocal!=null && !liblocal.equals(""))//分馆
                {
                    if(val_str.indexOf(";")!=-1){
                        String[] val_str_arr = val_str.split(";");
                        for(int j=0;j<val_str_arr.length;j++){
                            String[] arrtmp=val_str_arr[j].split(":");
                            if(arrtmp[2].equals(liblocal)){
                                ordnum += Integer.parseInt(arrtmp[0]);
                            }
                        }
                    }else{
                        String[] arrtmp=val_str.split(":");
                        if(arrtmp[2].equals(liblocal)){
                            ordnum += Integer.parseInt(arrtmp[0]);
                        }
                    }
                }
                float singleprice = rs.getFloat("singleprice");
                // num counts rows that passed the merge test; it drives the row cap below.
                num++;
                DynaBean account = new DynaBean();
                Iterator it = columnBeans.iterator();
                String bookrecno = "";
                while (it.hasNext()) {
                    String name = "";
                    Object val = null;
                    TableColumnBean bean = (TableColumnBean) it.next();
                    name = bean.getColumnName();
                    val = rs.getObject(name);
                    if(val==null) val="";
                    // copies and ordernum show the location count when it is non-zero. Otherwise
                    // the stored value is shown, trimmed.
                    if (name.toLowerCase().equals("copies") || name.toLowerCase().equals("ordernum")) {
                        if (ordnum == 0) {
                            account.setAttr(name, val.toString().trim());
                        } else {
                            account.setAttr(name, String.valueOf(ordnum));

                        }
                    } else if (name.toLowerCase().equals("totalprice")) {//金额
                        if (ordnum == 0) {
                            account.setAttr(name, val.toString().trim());
                        } else {
                            // totalprice becomes count × singleprice through String.valueOf, so 3
                            // × 8.0 gives '24.0'.
                            account.setAttr(name, String.valueOf(ordnum * singleprice) );
                        }
                    } else if(name.equals("shelfno")){
                        bookrecno = rs.getString("bookrecno");
                        String shelfno = "";
                        try {
                            if (shelfnoMap.containsKey(bookrecno.trim())) {
                                shelfno = (String) shelfnoMap.get(bookrecno);
                            }
                        } catch (Exception publice) {
                        }
                            account.setAttr(name, shelfno);
                    }else if (!name.toLowerCase().equals("checkrecno") && !name.toLowerCase().equals("mergesign") && !name.toLowerCase().equals("mergerecno")) {
                        account.setAttr(name, val != null && !val.equals("") ? val.toString().trim() : "");
                    }
                    
                }
                // Once num passes 65535, the method returns without writing this or any later row.
                if(num > 65535)return;
                String str ="";
                // Each line follows the format's column order with a tab after every value and a
                // newline at the end. Flushing per line sends rows to the client as they are
                // produced.
                Iterator columnIt1 = columnBeans.iterator();
                while(columnIt1.hasNext()){
                    TableColumnBean bean = (TableColumnBean)columnIt1.next();
                    if(!bean.getColumnName().toLowerCase().equals("callno"))
                        str +=account.getAttr(bean.getColumnName()) + "\t";

                }
                str +="\n";
                servletout.write(str.getBytes("GBK"));
                servletout.flush();
                str = "";
            }
            servletout.close();
        } catch (SQLException sqlexception) {
                    System.out.println(sqlexception.toString());
        } finally {
                try{rs.close();stmt.close();} catch(Exception publice) {}
    }

    }

    /**
     * Builds the on-screen order list. It completes the format's select list with the columns used
     * for location counting and call numbers, and runs the client's sql with '#row#' expanded. It
     * keeps only rows with copies in the chosen locations and forwards the resulting DynaBeans to
     * OrderReport.jsp. On failure it prints the error and returns without forwarding.
     */
    private static void getListStrA(HttpServletRequest req, HttpServletResponse res, Connection con,String sql, String liblocal, String formatFile, String libcode) throws SQLException, ServletException, IOException  {
        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;ResultSet rs = null;

        ReportQueryExten query = new ReportQueryExten();
        ReportCodeBean reportBean = new ReportCodeBean();
        StringBuffer rows = new StringBuffer();
        Set columnBeans = new LinkedHashSet();
        Set beans = new LinkedHashSet();
        // ordernoMarc, when given, names a MARC field whose first value replaces the orderno
        // column.
        String marcOrderno = req.getParameter("ordernoMarc");

        try{
            // rows is passed in empty and is read afterwards as the format's select list.
            columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
             if (columnBeans.isEmpty()) {
                xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                return;
            }
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            // The separator is dropped right away, so each column appended below brings its own
            // leading comma.
            String reSqlStr = rows.substring(1).toString();

            // local, copies, wholeprice, marcformat, marccontent and booktype are read by name for
            // every row, so each is added when the format lacks it. A format with only
            // biblios.title ends up selecting
            // 'biblios.title,ser_order.local,ser_order.copies,ser_order.wholeprice,biblios.marcformat,biblios.marccontent,biblios.booktype'.
            if (reSqlStr.indexOf("ser_order.local") == -1) {
                reSqlStr += ",ser_order.local";
            }
            if (reSqlStr.indexOf("ser_order.copies") == -1) {
                reSqlStr += ",ser_order.copies";
            }
            if (reSqlStr.indexOf("ser_order.wholeprice") == -1) {
                reSqlStr += ",ser_order.wholeprice";
            }
            if (reSqlStr.indexOf("biblios.marcformat") == -1) {
                reSqlStr += ",biblios.marcformat";
            }
            if (reSqlStr.indexOf("biblios.marccontent") == -1) {
                reSqlStr += ",biblios.marccontent";
            }
            if (reSqlStr.indexOf("biblios.booktype") == -1) {
                reSqlStr += ",biblios.booktype";
            }
                // callno is selected as null, because its value comes from the MARC record in
                // marccontent.
                if(reSqlStr.indexOf("ser_order.callno")!=-1)
                    reSqlStr = reSqlStr.replaceAll("ser_order.callno", "null as callno");
                String reSql = sql.replaceAll("#row#", reSqlStr);
                // totalprice is computed in SQL as copies × wholeprice. The loop replaces it with
                // count × wholeprice when a location filter applies.
                if(reSql.toLowerCase().indexOf("ser_order.totalprice")!=-1){
                    reSql = reSql.replaceAll("ser_order.totalprice", "ser_order.copies*ser_order.wholeprice as totalprice");
                }
                rs=stmt.executeQuery(reSql);
                ResultSetMetaData rsData=rs.getMetaData();
                int cols=rsData.getColumnCount();
                int startnum = 0;
                marcUtil marc = null;
                while (rs.next()) {
                    DynaBean account = new DynaBean();
                    Iterator it = columnBeans.iterator();
                    int ordnum = 0;
                    // local packs entries such as 'n:x:loc' joined by ';', where n is the copy
                    // count summed into ordnum and loc the location code. With a filter, rows
                    // whose local is empty or 'null' are dropped, and rows whose matching entries
                    // sum to 0 are dropped as well.
                    String val_str = rs.getString("local");
                    if(liblocal!=null && !liblocal.equals(""))
                    {
                        if (val_str == null || val_str.trim().equals("") || val_str.trim().equals("null")) {
                            continue;
                        }
                        String strLibLocal = "";
                        if(val_str.indexOf(";")!=-1){
                            String[] val_str_arr = val_str.split(";");
                            for(int j=0;j<val_str_arr.length;j++){
                                String[] arrtmp=val_str_arr[j].split(":");
                                if(arrtmp[2]==null&&arrtmp[2].equals(""))
                                    continue;
                                // For a single location, the last matching entry becomes
                                // strLibLocal. For a list, every matching entry is appended with
                                // ';'. With local '2:x:A;1:y:B' and liblocal 'A;B;', strLibLocal
                                // becomes '2:x:A;1:y:B;' and ordnum 3.
                                if(liblocal.indexOf(";")==-1)
                                {
                                    if(arrtmp[2].equals(liblocal)){
                                        ordnum += Integer.parseInt(arrtmp[0]);
                                        strLibLocal = val_str_arr[j];
                                    }
                                }else{
                                        if(liblocal.indexOf(arrtmp[2]+";")==0||liblocal.indexOf(";"+arrtmp[2]+";")>0){
                                            ordnum += Integer.parseInt(arrtmp[0]);
                                            strLibLocal += val_str_arr[j] + ";";
                                        }
                                }
                            }
                            // Only entries of the chosen locations go into the local attribute,
                            // escaped for XML. The column loop then skips local, so this value
                            // stays.
                            account.setAttr("local", replaceStr(strLibLocal.trim()));
                        }else{
                            // When liblocal is one code, a single entry needs at least three ':'
                            // fields, because arrtmp[2] is read directly. The list case checks
                            // arrtmp.length first.
                            String[] arrtmp = val_str.split(":");
                            if(liblocal.indexOf(";")==-1){
                                if(arrtmp[2].equals(liblocal)){
                                    ordnum += Integer.parseInt(arrtmp[0]);
                                }
                            }else{
                                if(arrtmp.length > 2){
                                    if( liblocal.indexOf(arrtmp[2] + ";") == 0 || liblocal.indexOf(";" + arrtmp[2] + ";") > 0){
                                        ordnum += Integer.parseInt(arrtmp[0]);
                                    }
                                }
                            }
                            strLibLocal = val_str;
                        }
                        if(ordnum == 0){
                            continue;
                        }
                    }
                    // Column loop: marcformat and booktype are never shown, callno comes from MARC
                    // for libcode, and orderno optionally comes from MARC. copies and totalprice
                    // use the location count when there is one, and everything else is trimmed,
                    // escaped text.
                    while (it.hasNext()) {
                        String name = "";
                        Object val = null;
                        TableColumnBean bean = (TableColumnBean) it.next();
                        name = bean.getColumnName();
                        float wholeprice = rs.getFloat("wholeprice");
                        String marcformat = rs.getString("marcformat");
                        int booktype = rs.getInt("booktype");
                        val = rs.getObject(name);
                        if(val==null) val="";
                        
                        if (name.toLowerCase().equals("marcformat") || name.toLowerCase().equals("booktype")) {
                            continue;
                        } else if (name.toLowerCase().equals("callno")) {
                            val = rs.getObject("marccontent");
                            // marcUtil is built from the row's MARC text, format and type. The
                            // call number is taken for libcode, the user's library passed in by
                            // processRequest.
                            marc = new marcUtil(marcformat, booktype + "", (String) val, "30", "31", "29", "UTF8");
                            account.setAttr(name, replaceStr(marc.getCallnoThisLib(libcode)));
                        }else if(marcOrderno != null && !marcOrderno.equals("") && name.toLowerCase().equals("orderno")){//订单号查询marc
                            val = rs.getObject("marccontent");
                            marc = new marcUtil(marcformat, booktype + "", (String) val, "30", "31", "29", "UTF8");
                            // getFieldValueOne(marcOrderno) supplies the order number from the
                            // MARC field named in the request.
                            account.setAttr(name, replaceStr(marc.getFieldValueOne(marcOrderno)));
                        }else if (name.toLowerCase().equals("copies")) {//册数
                            if (ordnum == 0) {
                                account.setAttr(name, val.toString().trim());
                            } else {
                                // With a filter, copies shows the summed count, for example 3
                                // rather than the stored 5 spread over all locations.
                                account.setAttr(name, String.valueOf(ordnum));
                            }
                        }else if (name.toLowerCase().equals("totalprice")) {//金额
                            if (ordnum == 0) {
                                account.setAttr(name, val.toString().trim());
                            } else {
                                // totalprice becomes count × wholeprice as a float string, so 3 ×
                                // 12.5 gives '37.5'.
                                account.setAttr(name, String.valueOf(ordnum * wholeprice));
                            }
                         } else if (name.toLowerCase().equals("local")&&liblocal!=null&&!liblocal.equals("")){
                            continue;
                         }else {
                             account.setAttr(name, replaceStr(val.toString().trim()));
                         }
                         
                    }
                    // Rows are kept in query order for the JSP.
                    beans.add(account);
                }
           } catch (Exception sqlexception) {
        	   	sqlexception.printStackTrace();
                System.out.println(sqlexception.toString());
                return;
           } finally {
                try{rs.close();stmt.close();
        	} catch(Exception publice) {}
            }
            // The four attributes match those set by the check-in list in processRequest, so
            // OrderReport.jsp serves both.
            req.setAttribute("beans", beans);
            req.setAttribute("columnBeans", columnBeans);
            req.setAttribute("reportBean", reportBean);
            req.setAttribute("formatFile", formatFile);
        RequestDispatcher forward = req.getRequestDispatcher("../order/OrderReport.jsp");
        forward.forward(req, res);
    }//end List

    /**
     * Same query preparation and location filtering as getListStrA. Each kept row is written at
     * once as a tab-separated GBK line to the response instead of being collected for a JSP.
     */
    private static void getListStrAExcel(HttpServletRequest req, HttpServletResponse res, Connection con,String sql, String liblocal, String formatFile, String libcode,String title, String fileType) throws SQLException, ServletException, IOException  {
        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;ResultSet rs = null;

        ReportQueryExten query = new ReportQueryExten();
        ReportCodeBean reportBean = new ReportCodeBean();
        StringBuffer rows = new StringBuffer();
        Set columnBeans = new LinkedHashSet();
        Set beans = new LinkedHashSet();
        String marcOrderno = req.getParameter("ordernoMarc");

        try{
            columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
             if (columnBeans.isEmpty()) {
                xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
                return;
            }
            // A scroll-insensitive, read-only statement is used here, as in getListStrA.
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            String reSqlStr = rows.substring(1).toString();

            if (reSqlStr.indexOf("ser_order.local") == -1) {
                reSqlStr += ",ser_order.local";
            }
            if (reSqlStr.indexOf("ser_order.copies") == -1) {
                reSqlStr += ",ser_order.copies";
            }
            if (reSqlStr.indexOf("ser_order.wholeprice") == -1) {
                reSqlStr += ",ser_order.wholeprice";
            }
            if (reSqlStr.indexOf("biblios.marcformat") == -1) {
                reSqlStr += ",biblios.marcformat";
            }
            if (reSqlStr.indexOf("biblios.booktype") == -1) {
                reSqlStr += ",biblios.booktype";
            }
            if (reSqlStr.indexOf("biblios.marccontent") == -1) {
                reSqlStr += ",biblios.marccontent";
            }    
            if(reSqlStr.indexOf("ser_order.callno")!=-1)
                    reSqlStr = reSqlStr.replaceAll("ser_order.callno", "null as callno");
                String reSql = sql.replaceAll("#row#", reSqlStr);
                if(reSql.toLowerCase().indexOf("ser_order.totalprice")!=-1){
                    reSql = reSql.replaceAll("ser_order.totalprice", "ser_order.copies*ser_order.wholeprice as totalprice");
                }
                // orderno in the select list is bracketed in SQL, and when ordernoMarc is set the
                // MARC value is bracketed in the loop, so both sources look the same in the file.
                if ((reSql.indexOf("ser_order.orderno") > 0) && (reSql.indexOf("ser_order.orderno") < reSql.indexOf("where"))) {
                        reSql = reSql.replaceFirst("ser_order.orderno", "'['||ser_order.orderno||']' as orderno");
                             }
                rs=stmt.executeQuery(reSql);
                ResultSetMetaData rsData=rs.getMetaData();
                int cols=rsData.getColumnCount();
                int num = 0;
                marcUtil marc = null;


                // fileType 1 gives report.txt and anything else report.xls, with the Excel content
                // type in both cases.
                String fileSufName=".xls";
                if(fileType.equals("1")){
                    fileSufName=".txt";
                }
                 // The header has the title after three tabs, then every column description
                 // followed by a tab. Unlike the check-in export, callno is included.
                 String eTitle = "\t\t\t" + title + "\n";
                 Iterator columnIt = columnBeans.iterator();
                 while (columnIt.hasNext()) {
                    TableColumnBean bean = (TableColumnBean)columnIt.next();
                    eTitle += bean.getColumnDesc() + "\t";
                  }
                eTitle +="\n";


                // reset() drops the no-cache headers and any buffered output before the attachment
                // headers are set and the stream is taken.
                res.reset();
                res.setHeader("Content-disposition", "attachment;filename=report" + fileSufName + ";charset=GBK");
                res.setContentType("application/vnd.ms-excel;charset=GBK");
                ServletOutputStream servletout = res.getOutputStream();
                servletout.write(eTitle.getBytes("GBK"));

               while (rs.next()) {
                   // num counts every fetched row, including rows the location filter drops later.
                   // The 65535 cap below is therefore reached after that many fetched rows, not
                   // written ones.
                   num ++;
                    DynaBean account = new DynaBean();
                    Iterator it = columnBeans.iterator();
                    int ordnum = 0;
                    String val_str = rs.getString("local");
                    if(liblocal!=null && !liblocal.equals(""))
                    {

                        if (val_str == null || val_str.trim().equals("") || val_str.trim().equals("null")) {
                            continue;
                        }
                        String strLibLocal = "";
                        if(val_str.indexOf(";")!=-1){
                            String[] val_str_arr = val_str.split(";");
                            for(int j=0;j<val_str_arr.length;j++){
                                String[] arrtmp=val_str_arr[j].split(":");
                                if(arrtmp[2]==null&&arrtmp[2].equals(""))
                                    continue;
                                if(liblocal.indexOf(";")==-1)
                                {
                                    if(arrtmp[2].equals(liblocal)){
                                        ordnum += Integer.parseInt(arrtmp[0]);
                                        // Each match is appended with ';' even for a single
                                        // location, so two entries for A give '2:x:A;1:y:A;'.
                                        // getListStrA keeps only the last match in that case.
                                        strLibLocal += val_str_arr[j] + ";";
                                    }
                                }else{
                                        if(liblocal.indexOf(arrtmp[2]+";")==0||liblocal.indexOf(";"+arrtmp[2]+";")>0){
                                            ordnum += Integer.parseInt(arrtmp[0]);
                                            strLibLocal += val_str_arr[j] + ";";
                                        }
                                }
                            }
                            account.setAttr("local", replaceStr(strLibLocal.trim()));
                        }else{
                            String[] arrtmp = val_str.split(":");
                            if(liblocal.indexOf(";")==-1){
                                if(arrtmp[2].equals(liblocal)){
                                    ordnum += Integer.parseInt(arrtmp[0]);
                                }
                            }else{
                                if(arrtmp.length > 2){
                                    if( liblocal.indexOf(arrtmp[2] + ";") == 0 || liblocal.indexOf(";" + arrtmp[2] + ";") > 0){
                                        ordnum += Integer.parseInt(arrtmp[0]);
                                    }
                                }
                            }
                            strLibLocal = val_str;
                        }
                        if(ordnum == 0){
                            continue;
                        }
                    }
                    while (it.hasNext()) {
                        String name = "";
                        Object val = null;
                        TableColumnBean bean = (TableColumnBean) it.next();
                        name = bean.getColumnName();
						float wholeprice = rs.getFloat("wholeprice");
						String marcformat = rs.getString("marcformat");
						int booktype = rs.getInt("booktype");
						
						val = rs.getObject(name);
						if(val==null) val="";
						
						if (name.toLowerCase().equals("marcformat") || name.toLowerCase().equals("booktype")) {
							continue;
						} else if (name.toLowerCase().equals("callno")) {
							val = rs.getObject("marccontent");
							marc = new marcUtil(marcformat, booktype + "", (String) val, "30", "31", "29", "UTF8");
							account.setAttr(name, replaceStr(marc.getCallnoThisLib(libcode)));
						}else if(marcOrderno != null && !marcOrderno.equals("") && name.toLowerCase().equals("orderno")){//订单号查询marc并加[]
                            val = rs.getObject("marccontent");
                            marc = new marcUtil(marcformat, booktype + "", (String) val, "30", "31", "29", "UTF8");
                            // The MARC order number is wrapped in brackets, matching the SQL
                            // bracketing of ser_order.orderno.
                            account.setAttr(name, "[" +  replaceStr(marc.getFieldValueOne(marcOrderno)) + "]");
						}else if (name.toLowerCase().equals("copies")) {//册数
							if (ordnum == 0) {
								account.setAttr(name, val.toString().trim());
							} else {
								account.setAttr(name, String.valueOf(ordnum));
							}
						}else if (name.toLowerCase().equals("totalprice")) {//金额
							if (ordnum == 0) {
								account.setAttr(name, val.toString().trim());
							} else {
								// totalprice is count × wholeprice as a float string, as in the
								// on-screen list.
								account.setAttr(name, String.valueOf(ordnum * wholeprice) );
							}
						} else if(name.toLowerCase().equals("local")&&liblocal != null && !liblocal.equals("")){
							continue;
						} else if (val != null && !val.equals("")) {
								account.setAttr(name, val.toString().trim());
						} else {
								account.setAttr(name, "");
						}
					}
                            
                      // Once more than 65535 rows have been fetched, the loop stops before writing
                      // the current row.
                      if(num>65535) break;
                    String str ="";
                    Iterator columnIt1 = columnBeans.iterator();
                    // Values follow the format's column order, each followed by a tab, and each
                    // line is flushed as soon as it is written.
                    while(columnIt1.hasNext()){
                        TableColumnBean bean = (TableColumnBean)columnIt1.next();
                           str +=account.getAttr(bean.getColumnName()) + "\t";
                       }
                    str +="\n";
                    servletout.write(str.getBytes("GBK"));
                    servletout.flush();
                    str = "";  
                    beans = new LinkedHashSet();
                  }

               
           } catch (Exception sqlexception) {
                // Errors are only printed. Lines already written stay in the download.
                System.out.println(sqlexception.toString());
           } finally {
        	   try{rs.close();stmt.close();
        	} catch(Exception publice) {}
          
         }
    }//end ListExcel
    /**
     * 对要输出的验收单字符串取最大前MAX_NUM条记录
     * @param con 数据库连接
     * @param sql 要输出的sessionSQL
     * @param liblocal 输出分馆代码
     * @param MAX_NUM 最大输出条数
     * @return XML字符串
     * @throws java.sql.SQLException
     */
    private static String getListStr(Connection con, String sql, String liblocal, int MAX_NUM,String libcode) throws SQLException {

        // Builds the order list as XML instead of beans. Every result column becomes an upper-case
        // element inside ROW, marccontent becomes CALLNO for libcode, and the location filter
        // works as in getListStrA.
        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;ResultSet rs = null;
        try{
                stmt=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                rs=stmt.executeQuery(sql);
                ResultSetMetaData rsData=rs.getMetaData();
                int cols=rsData.getColumnCount();
                int startnum = 0;
                marcUtil marc = null;
                // startnum is raised before filtering, so rows the location filter drops still use
                // up MAX_NUM. With MAX_NUM 2000 and half the rows filtered out, about 1000 ROW
                // elements come back.
                while (rs.next()&& startnum <MAX_NUM) {
                    startnum++;
                    int ordnum = 0;
                    String val_str = rs.getString("local");
                    if(liblocal!=null && !liblocal.equals(""))
                    {


                        if(val_str==null||val_str.trim().equals("")||val_str.trim().equals("null"))
                            continue;
                        if(val_str.indexOf(";")!=-1){
                            String[] val_str_arr = val_str.split(";");
                            for(int j=0;j<val_str_arr.length;j++){
                                String[] arrtmp=val_str_arr[j].split(":");
                                if(arrtmp[2]==null&&arrtmp[2].equals(""))
                                    continue;
                                if(liblocal.indexOf(";")==-1)
                                {
                                    if(arrtmp[2].equals(liblocal))
                                        ordnum += Integer.parseInt(arrtmp[0]);
                                }else{
                                    if(liblocal.indexOf(arrtmp[2]+";")==0||liblocal.indexOf(";"+arrtmp[2]+";")>0)
                                        ordnum += Integer.parseInt(arrtmp[0]);
                                }
                            }

                        }else{
                            String[] arrtmp=val_str.split(":");
                            if(liblocal.indexOf(";")==-1)
                            {
                                if(arrtmp[2].equals(liblocal))
                                    ordnum += Integer.parseInt(arrtmp[0]);
                            }else{
                                if(liblocal.indexOf(arrtmp[2]+";")==0||liblocal.indexOf(";"+arrtmp[2]+";")>0)
                                    ordnum += Integer.parseInt(arrtmp[0]);
                            }
                        }
                        if(ordnum == 0){
                            continue;
                        }
                    }

                    stringBuffer.append("<ROW>\n");
                    float wholeprice = rs.getFloat("wholeprice");
                    String marcformat = rs.getString("marcformat");
                    int booktype = rs.getInt("booktype");
                    for(int i=1;i<=cols;i++){
                        String columnName=rsData.getColumnName(i);
                        Object val=rs.getObject(columnName);
                        if(val==null) val="";
                        // marcformat and booktype produce no element; they only feed marcUtil.
                        if (columnName.toLowerCase().equals("marcformat") || columnName.toLowerCase().equals("booktype")) {
                        } else if (columnName.toLowerCase().equals("marccontent")) {
                            marc = new marcUtil(marcformat, booktype + "", (String) val, "30", "31", "29", "UTF8");
                            stringBuffer.append("<CALLNO>" +replaceStr( marc.getCallnoThisLib(libcode)) + "</CALLNO>\n");
                        } else if (columnName.toLowerCase().equals("copies")) {
                            if (ordnum == 0) {
                                stringBuffer.append("<" + columnName.toUpperCase() + ">" + val.toString().trim() + "</" + columnName.toUpperCase() + ">\n");
                            } else {
                                // copies shows the location count when one was summed.
                                stringBuffer.append("<" + columnName.toUpperCase() + ">" + ordnum + "</" + columnName.toUpperCase() + ">\n");
                            }
                        } else if (columnName.toLowerCase().equals("totalprice")) {
                            if (ordnum == 0) {
                                stringBuffer.append("<" + columnName.toUpperCase() + ">" + val.toString().trim() + "</" + columnName.toUpperCase() + ">\n");
                            } else {
                                // totalprice becomes ordnum × wholeprice, so 5 × 12.5 gives 62.5.
                                stringBuffer.append("<" + columnName.toUpperCase() + ">" + ordnum * wholeprice + "</" + columnName.toUpperCase() + ">\n");
                            }

                        } else if (val == null || val.equals(""))
                            stringBuffer.append("" );
                        else {
                            // Non-empty values are trimmed and escaped. Empty values produce no
                            // element at all, so a ROW can lack tags that other rows have.
                            stringBuffer.append("<" + columnName.toUpperCase() + ">" +replaceStr( val.toString().trim()) + "</" + columnName.toUpperCase() + ">\n");
                        }
                    }
                    stringBuffer.append("</ROW>\n");

                }
           } catch (Exception sqlexception) {
                    System.out.println(sqlexception.toString());
                    // '-1' stands for a failed query in place of XML.
                    return "-1";//查询错误
           } finally {
           try{rs.close();stmt.close();
                } catch(Exception publice) {}
           
        }
           // The ROWSET wrapper is added only on success.
           return "<ROWSET>\n" + stringBuffer.toString() + "</ROWSET>\n";
    }

    /**
     * Builds check-in rows as XML. Merged non-head rows are skipped, at most MAX_NUM rows are
     * kept, the count for one location replaces copies and ordernum, and wholeprice becomes count
     * × singleprice.
     */
    private static String getCheckListStr(Connection con, String sql, String liblocal, int MAX_NUM) throws SQLException {

        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;ResultSet rs = null;
        try{
                stmt=con.createStatement();
                rs=stmt.executeQuery(sql);
                ResultSetMetaData rsData=rs.getMetaData();
                int cols=rsData.getColumnCount();
                int startnum = 0;
                while (rs.next()) {
                    int mergesign = rs.getInt("mergesign");
                    int checkrecno = rs.getInt("checkrecno");
                    String mergerecno = rs.getString("mergerecno");
                    // The merge skip is tested before the limit, so skipped rows do not count
                    // toward MAX_NUM. With MAX_NUM 2 and rows 10 (head), 11 (merged under 10) and
                    // 20, the result holds rows 10 and 20.
                    if(mergerecno!=null&&mergesign==1&&!mergerecno.equals("")&&!(checkrecno+"").equals(mergerecno.trim())){
                        continue;
                    }
                    if(startnum >= MAX_NUM)break;
                    startnum++;
                    int ordnum = 0;
                    String val_str = rs.getString("liblocal");
                    if(liblocal!=null && !liblocal.equals(""))
                    {
                        // liblocal is compared as a single code by equality; entries need at least
                        // three ':' fields.
                        if(val_str.indexOf(";")!=-1){
                            String[] val_str_arr = val_str.split(";");
                            for(int j=0;j<val_str_arr.length;j++){
                                String[] arrtmp=val_str_arr[j].split(":");
                                if(arrtmp[2].equals(liblocal)){
                                    ordnum += Integer.parseInt(arrtmp[0]);
                                }
                            }
                        }else{
                            String[] arrtmp=val_str.split(":");
                            if(arrtmp[2].equals(liblocal)){
                                ordnum += Integer.parseInt(arrtmp[0]);
                            }
                        }
                    }
                    float singleprice = rs.getFloat("singleprice");
                    stringBuffer.append("<ROW>\n");
                    for(int i=1;i<=cols;i++){
                        String columnName=rsData.getColumnName(i);
                        Object val=rs.getObject(columnName);
                        if(val==null) val="";
                        if (columnName.toLowerCase().equals("copies") || columnName.toLowerCase().equals("ordernum")) {
                        	if (ordnum == 0) {
                        		stringBuffer.append("<" + columnName.toUpperCase() + ">" + val.toString().trim() + "</" + columnName.toUpperCase() + ">\n");
                        	} else {
                        		stringBuffer.append("<" + columnName.toUpperCase() + ">" + ordnum + "</" + columnName.toUpperCase() + ">\n");
                        	}
                    	} else if (columnName.toLowerCase().equals("wholeprice")) {
                    		if (ordnum == 0) {
                    			stringBuffer.append("<" + columnName.toUpperCase() + ">" + val.toString().trim() + "</" + columnName.toUpperCase() + ">\n");
                    		} else {
                    			// wholeprice becomes count × singleprice, so 3 × 8.0 gives 24.0.
                    			stringBuffer.append("<" + columnName.toUpperCase() + ">" + ordnum * singleprice + "</" + columnName.toUpperCase() + ">\n");
                    		}
                    	} else if (columnName.toLowerCase().equals("checkrecno") || columnName.toLowerCase().equals("mergesign") || columnName.toLowerCase().equals("mergerecno")) {

                    	} else if (val == null || val.equals("")) {
                    		stringBuffer.append("");
                    	} else {
                    		// Other values are trimmed and escaped with replaceStr, and empty ones
                    		// produce no element.
                    		stringBuffer.append("<" + columnName.toUpperCase() + ">" +replaceStr( val.toString().trim()) + "</" + columnName.toUpperCase() + ">\n");
                    	}
                     }
                    stringBuffer.append("</ROW>\n");
                }
           } catch (SQLException sqlexception) {
                     System.out.println(sqlexception.toString());
                     return "-1";//查询错误
           } finally {
           try{rs.close();stmt.close();
                } catch(Exception publice) {}
           
        }
           return "<ROWSET>\n" + stringBuffer.toString() + "</ROWSET>\n";
    }/**
     * 取期刊书标打印内容的XML字符串
     *
     * @param con 数据库连接
     * @param sql 查询语句
     * @param MAX_NUM 最大记录数
     * @return XML字符串
     */
    private static String getSerMark(Connection con, String sql, String liblocal, int MAX_NUM, String[] checkCol, String[] marcCol, String UserLib) throws SQLException {

        // Each result row needs checkrecno, bookrecno and copies columns. For every row up to
        // MAX_NUM, the MARC record of bookrecno is loaded and one ROW is built with an element per
        // code in marcCol. That ROW is then repeated once per copy.
        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            int startnum = 0;


            String checkrecno = "";

            String bookrecno = "";
            int copies = 0;
            marcUtil marc = null;
            String onMarcStr = "";
            // MAX_NUM limits result rows, not labels. With MAX_NUM 4000 and copies 2 on every row,
            // up to 8000 ROW elements are produced.
            while (rs.next() && startnum < MAX_NUM) {
                startnum++;
                checkrecno = rs.getString("checkrecno");
                bookrecno = rs.getString("bookrecno");
                copies = rs.getInt("copies");
                marc = new marcUtil(con, bookrecno, "biblios");
                onMarcStr = "<ROW>";
                // marcCol must be non-null here. Element names are the codes prefixed with '_',
                // because XML names cannot start with a digit, so '905f' becomes <_905f>. 905f
                // takes the call number for UserLib; any other code takes the escaped MARC
                // subfield value.
                for (int k = 0; k < marcCol.length; k++) {
                    if (marcCol[k].equals("905f")) {
                        onMarcStr += "<_" + marcCol[k] + ">" + replaceStr(marc.getCallnoThisLib(UserLib)) + "</_" + marcCol[k] + ">";
                    } else {
                        onMarcStr += "<_" + marcCol[k] + ">" +replaceStr( marc.getMarcSubDat(marcCol[k])) + "</_" + marcCol[k] + ">";
                    }
                }
                onMarcStr += "</ROW>\n";
                // A copies value of 0 or less yields no ROW for that record, and 3 yields three
                // identical ROW elements.
                while (copies-- > 0) {
                    stringBuffer.append(onMarcStr);
                }
            }
        } catch (SQLException sqlexception) {
            System.out.println(sqlexception.toString());
            // On a SQL or IO failure an empty ROWSET comes back, so the page shows no labels
            // instead of an error.
            return "<ROWSET>\n</ROWSET>\n";
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
            return "<ROWSET>\n</ROWSET>\n";
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception publice) {
            }

        }
        // All labels sit inside one MARKCONTENT element.
        return "<ROWSET>\n"+"<MARKCONTENT>" + stringBuffer.toString() + "</MARKCONTENT>" +"</ROWSET>\n";
    }

    /**
     * Turns SQL NULL into an empty string, so label values never print as 'null'.
     */
    private static String notNull(String str){
        if(str==null)
            str="";
        return str;
    }
    /**
     * Builds one label ROW per bound-volume row, up to MAX_NUM. A null marcCol gives empty ROW
     * elements. Codes batchno, volinfo, callno and barcode take the row's own columns, 905f takes
     * the call number for UserLib from MARC, and any other code takes a MARC subfield.
     */
    private static String getSerBindMark(Connection con, String sql, String liblocal, int MAX_NUM, String[] checkCol, String[] marcCol, String UserLib) throws SQLException {

        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            int startnum = 0;



            String bookrecno = "";

            marcUtil marc = null;
            String onMarcStr = "";
            while (rs.next() && startnum < MAX_NUM) {
                startnum++;
                // These four columns must exist in the query. A missing one makes getString throw
                // SQLException, and the method then returns an empty ROWSET.
                String batchno = notNull(rs.getString("batchno"));;
                String volinfo = notNull(rs.getString("volinfo"));;
                String callno = notNull(rs.getString("callno"));;
                String barcode = notNull(rs.getString("barcode"));;
                bookrecno = rs.getString("bookrecno");
                // The MARC record is loaded for every row, even when marcCol asks only for row
                // columns.
                marc = new marcUtil(con, bookrecno, "biblios");
                onMarcStr = "<ROW>";
                if (marcCol != null) {

                    for (int k = 0; k < marcCol.length; k++) {

                        if (marcCol[k].equals("905f")) {

                            onMarcStr += "<_" + marcCol[k] + ">" + replaceStr( marc.getCallnoThisLib(UserLib)) + "</_" + marcCol[k] + ">";
                        } else if(marcCol[k].equals("batchno")){
                            onMarcStr += "<_" + marcCol[k] + ">" + batchno+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("volinfo")){
                            onMarcStr += "<_" + marcCol[k] + ">" + volinfo+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("callno")){
                            onMarcStr += "<_" + marcCol[k] + ">" + callno+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("barcode")){
                            onMarcStr += "<_" + marcCol[k] + ">" + barcode+ "</_" + marcCol[k] + ">";
                        }else {
                            onMarcStr += "<_" + marcCol[k] + ">" + replaceStr(marc.getMarcSubDat(marcCol[k])) + "</_" + marcCol[k] + ">";
                        }
                    }
                }
                onMarcStr += "</ROW>\n";
                // Each row is appended once, whatever its copy count.
                stringBuffer.append(onMarcStr);

            }
        } catch (SQLException sqlexception) {
            System.out.println(sqlexception.toString());
            sqlexception.printStackTrace();
            // Failures print a stack trace and return an empty ROWSET.
            return "<ROWSET>\n</ROWSET>\n";
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
            return "<ROWSET>\n</ROWSET>\n";
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception publice) {
            }

        }
        return "<ROWSET>\n"+"<MARKCONTENT>" + stringBuffer.toString() + "</MARKCONTENT>" +"</ROWSET>\n";
    }
    /**
     * Barcode labels for bound volumes. It works like getSerBindMark but takes more codes from the
     * row: title, edition, bindinfo, rownum and bindtime. The query must select batchno, volinfo,
     * callno, barcode, rownum, title, edition, bindinfo, bindtime and bookrecno by these names.
     */
    private static String getSerBindBookMark(Connection con, String sql, String liblocal, int MAX_NUM, String[] checkCol, String[] marcCol, String UserLib) throws SQLException {

        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            int startnum = 0;



            String bookrecno = "";

            marcUtil marc = null;
            String onMarcStr = "";
            while (rs.next() && startnum < MAX_NUM) {
                startnum++;
                String batchno = notNull(rs.getString("batchno"));;
                // volinfo, title, edition and bindinfo are escaped with replaceStr when read; the
                // other row values are used as read.
                String volinfo = replaceStr(notNull(rs.getString("volinfo")));;
                String callno = notNull(rs.getString("callno"));;
                String barcode = notNull(rs.getString("barcode"));;
                // rownum is read as an ordinary column, so the query has to return a column with
                // that label.
                String rownum = notNull(rs.getString("rownum"));;
                String title =replaceStr( notNull(rs.getString("title")));;
                String edition = replaceStr(notNull(rs.getString("edition")));;
                String bindinfo = replaceStr(notNull(rs.getString("bindinfo")));;
                String bindtime = notNull(rs.getString("bindtime"));;
                bookrecno = rs.getString("bookrecno");
                marc = new marcUtil(con, bookrecno, "biblios");
                onMarcStr = "<ROW>";
                if (marcCol != null) {

                    for (int k = 0; k < marcCol.length; k++) {

                        // Codes are checked in this order, and a code not listed falls through to
                        // a MARC subfield lookup.
                        if (marcCol[k].equals("905f")) {

                            onMarcStr += "<_" + marcCol[k] + ">" + replaceStr( marc.getCallnoThisLib(UserLib)) + "</_" + marcCol[k] + ">";
                        } else if(marcCol[k].equals("batchno")){
                            onMarcStr += "<_" + marcCol[k] + ">" + batchno+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("volinfo")){
                            onMarcStr += "<_" + marcCol[k] + ">" + volinfo+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("callno")){
                            onMarcStr += "<_" + marcCol[k] + ">" + callno+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("title")){
                            onMarcStr += "<_" + marcCol[k] + ">" + title+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("edition")){
                            onMarcStr += "<_" + marcCol[k] + ">" + edition+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("bindinfo")){
                            onMarcStr += "<_" + marcCol[k] + ">" + bindinfo+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("rownum")){
                            onMarcStr += "<_" + marcCol[k] + ">" + rownum+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("barcode")){
                            onMarcStr += "<_" + marcCol[k] + ">" + barcode+ "</_" + marcCol[k] + ">";
                        }else if(marcCol[k].equals("bindtime")){
                            onMarcStr += "<_" + marcCol[k] + ">" + bindtime+ "</_" + marcCol[k] + ">";
                        }else {
                            onMarcStr += "<_" + marcCol[k] + ">" + replaceStr(marc.getMarcSubDat(marcCol[k])) + "</_" + marcCol[k] + ">";
                        }
                    }
                }
                onMarcStr += "</ROW>\n";
                stringBuffer.append(onMarcStr);

            }
        } catch (SQLException sqlexception) {
            System.out.println(sqlexception.toString());
            sqlexception.printStackTrace();
            return "<ROWSET>\n</ROWSET>\n";
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
            return "<ROWSET>\n</ROWSET>\n";
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception publice) {
            }

        }
        return "<ROWSET>\n"+"<MARKCONTENT>" + stringBuffer.toString() + "</MARKCONTENT>" +"</ROWSET>\n";
    }

/**
 * Escapes text for XML content: & first, then < and >. The order matters, because replacing & last
 * would turn the freshly made &lt; into &amp;lt;. For example, 'a<b&c' becomes 'a&lt;b&amp;c'.
 * Quotes are left unchanged, and a null argument throws NullPointerException.
 */
public static String replaceStr(String in){
    in = in.replaceAll("&", "&amp;");
    in = in.replaceAll("<", "&lt;");
    in = in.replaceAll(">", "&gt;");
    return in;
}


}
