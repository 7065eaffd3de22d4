/*
 * Serves the statistics screens for a logged-in user by routing each request on the cmdACT
 * parameter. The branches build a query page, build an XSL confirmation page, run a statistic,
 * return posted text as a spreadsheet download, look up a barcode range, or read and write one
 * user's stored statistic configuration. init sets the classes directory and the connection cache
 * that every request relies on. For doStatis, the SQL from StatisEngenderSQL is edited as text per
 * statistic id. A call-number query may then be split into eight narrower queries whose RESULT
 * contents are merged, using the private helpers that number CASE/END pairs and A%-to-Z8%
 * or-chains.
 */
package com.selledor.servlets;

import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StatisEngenderSQL;
import com.selledor.utils.StatisLoad;
import com.selledor.utils.StatisModel;
import com.selledor.utils.StatisResultParse;
import com.selledor.utils.StatisSetUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * 统计程序处理Servlet
 */
public class StatisServlet extends HttpServlet {

    /**
     * Real path of /WEB-INF/classes, set once in init and passed to StatisLoad and StatisSetUtil
     * to locate statistic configuration; it stays empty until init runs, and getRealPath gives
     * null when the container cannot map the path to a directory.
     */
    private String classPath = "";
    /**
     * Connection cache fetched once in init and shared by all requests; each request borrows one
     * connection from it and must close it on every exit path.
     */
    DbConnectionCache cp;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The super call stores the config so the inherited servlet methods can use it before the
        // fields below are set.
        super.init(config);
        try {
            classPath = config.getServletContext().getRealPath("/WEB-INF/classes");
            cp = DbConnectionCache.getInstance();
        } catch (Exception ex) {
            // Any setup failure is rethrown as a ServletException carrying only the exception
            // text, so the container does not put the servlet into service.
            throw new ServletException(ex.toString());
        }
    }

    /**
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
    }

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param req servlet request
     * @param res servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // The request encoding has to be set before the first getParameter call, otherwise
        // parameters are decoded with the container's default charset.
        req.setCharacterEncoding("UTF-8");
        res.setContentType("text/html; charset=UTF-8");

        String xmlString = "";
        String retString = "";

        String sessionXML = "";
        String sessionSQL = "";

        // A missing cmdACT makes the first equals call in the dispatch throw; that lands in the
        // generic catch and the user gets the error page.
        String cmdACT = req.getParameter("cmdACT");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");

        // The session is created if absent; a session without the "op" attribute is sent to
        // noLogin.html before any connection is taken.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // The library code "999" is treated below as unrestricted; any other code limits the
        // category query to that library.
        String UserLib = us.getLibcode();
        sessionXML = us.getSessionXML();

        Connection con = null;
        try {
            // The connection is borrowed before dispatch, so each early return closes it
            // explicitly and the finally block closes it if it is still open.
            con = cp.getConnection();

            if (cmdACT.equals("countPAGE")) {//统计页面
                if (!us.hasPriv("Statistics_totalAccoutSTA")) {
                    xmlUtils.errorHTML(res, "您没有总括帐统计的权限！");
                    con.close();
                    return;
                }

                // mod is forced to batchXSL here whatever the request sent, while xsl still comes
                // from the request.
                mod = "batchXSL";
                String libsql = "";
                if (!UserLib.equals("999")) {
                    libsql = " where libcode='" + UserLib + "'";
                }
                // Four SELECTs are joined with "]]" into one string for DbUtil.doSEL; the library
                // filter is appended to the book_stat_category query only, because it is added
                // before the next "]]" separator.
                String sql = "select libcode,simplename from p_libcode]]"
                        + "select name,categoryDesc from book_stat_category" + libsql;
                sql += " ]]select distinct marcname from p_marc  ]] select * from p_booktype";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                // Session XML is merged into the query result so the page gets the user's session
                // data alongside the lists.
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("sendStatis")) {//发往执行统计XSL
                if (!us.hasPriv("StatisServlet_doStatis")) {
                    xmlUtils.errorHTML(res, "您没有执行统计的权限！需要添加【采访】模块中的【执行统计】权限。");
                    con.close();
                    return;
                }
                // This branch runs no query; it echoes the chosen statistic, description,
                // operator, server time and where clause as XML rendered through StatisResult.xsl.
                xsl = "StatisResult.xsl";
                String whereSQL = req.getParameter("whereSQL");
                String statisId = req.getParameter("statisId");
                statisId = CommonUtil.sqlValidate(statisId);
                String statisDescribe = req.getParameter("statisDescribe");
                if (statisDescribe == null) {
                    statisDescribe = "";
                }

                Date today = new Date();
                String todayString = today.toLocaleString();
                // isValue is "1" only when a non-empty description was sent; for example,
                // statisDescribe "Q1 totals" gives isValue "1", and a missing one gives "0".
                String isValue = "0";
                if (statisDescribe != null && !statisDescribe.equals("")) {
                    isValue = "1";
                } else {
                    isValue = "0";
                }
                // Description and whereSQL pass through changeXMLToValue before being placed in
                // the XML, while statisId and the login ID are inserted as they are.
                xmlString = "<ROWSET><TITLE isValue=\"" + isValue + "\">"
                        + "<ROW>" + xmlUtils.changeXMLToValue(statisDescribe) + "</ROW>"
                        + "</TITLE>"
                        + "<SERVERTIME>" + todayString + "</SERVERTIME>"
                        + "<OPERATOR>" + us.getLoginID() + "</OPERATOR>"
                        + "<WHERESQL>" + xmlUtils.changeXMLToValue(whereSQL) + "</WHERESQL>"
                        + "<STATISID>" + statisId + "</STATISID>"
                        + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("doStatis")) {//统计程序主要执行部分
                if (!us.hasPriv("StatisServlet_doStatis")) {
                    xmlUtils.errorHTML(res, "您没有执行统计的权限！需要添加【采访】模块中的【执行统计】权限。");
                    con.close();
                    return;
                }
                String whereSQL = req.getParameter("whereSQL");//生成统计结果表格的参数，包括统计内容的参数
                String statisId = req.getParameter("statisId");//生成统计结果表格的参数：统计类型
                statisId = CommonUtil.sqlValidate(statisId);
                // The model is loaded for this statistic, login and library from the configuration
                // under classPath; a null model sends back a one-line error ROWSET instead of a
                // result.
                StatisModel statismodel = StatisLoad.loadStatisModel(con, statisId, us.getLoginID(), classPath, UserLib);//装入统计配置模型，StatisModel，特定人员、单位的权限模型

                if (statismodel == null) {
                    xmlString = "<ROWSET>获取统计配置参数失败</ROWSET>";
                } else {
                    String libcode = us.getLibcode();
                    String operatorID = us.getLoginID();
                    StatisEngenderSQL esql = new StatisEngenderSQL(statismodel);

                    // The generated SQL is edited below as plain text for specific statistic ids,
                    // so those edits depend on the exact spelling and spacing that
                    // StatisEngenderSQL produces.
                    String sql = esql.engenderSQL(whereSQL); //生成一个SQL语句
                    if (statisId.equals("loanFinanceSta")) {
                       //特殊处理：按rowline降序排序
                        sql += " order by rowline desc";
                    }
                    if (statisId.equals("assetLoginSta")) {
                       //特殊处理：入藏登记统计时按照日期升序排列
                        if (sql.indexOf("to_char(log_hold.regtime") != -1) {
                            if (sql.indexOf("to_char(log_hold.regtime,\'yyyymmdd\')") != -1) {
                                sql += " order by to_char(log_hold.regtime,'yyyymmdd') asc";
                            } else if (sql.indexOf("to_char(log_hold.regtime,\'yyyymm\')") != -1) {
                                sql += " order by to_char(log_hold.regtime,'yyyymm') asc";
                            } else if (sql.indexOf("to_char(log_hold.regtime,\'yyyy\')") != -1) {
                                sql += " order by to_char(log_hold.regtime,'yyyy') asc";
                            }
                            if (sql.indexOf("holding.barcode in (select data2 from log_hold where ") != -1) {
                                // The IN-subquery prefix is swapped for a bare "(" so its
                                // conditions become a plain bracketed predicate; the join added
                                // further down is what then links log rows to holding rows. The
                                // parentheses are escaped because replaceFirst takes a regex.
                                sql = sql.replaceFirst("holding.barcode in \\(select data2 from log_hold where ", "\\(");
                            }
                            if (sql.indexOf("holding.barcode in (select data3 from log_cir where ") != -1) {
                                sql = sql.replaceFirst("holding.barcode in \\(select data3 from log_cir where ", "\\(");
                            }
                            //替换统计范围内的册数为去重后的册数
                            if (sql.indexOf("count(holding.barcode)") != -1) {
                                // Text from the count expression up to the first "val2" is
                                // replaced, keeping val2 as the alias; "count(holding.barcode)
                                // val2" becomes " count(distinct holding.barcode) val2", so a
                                // holding joined to several log rows is counted once.
                                sql = sql.substring(0, sql.indexOf("count(holding.barcode)")) + " count(distinct holding.barcode) " + sql.substring(sql.indexOf("val2"));
                            }
                            if (sql.indexOf("logtype=\'30004") != -1) {//logtype为30004时，将log_hold表替换为log_cir表
                                // The join to log_cir on data3 is added first, then every log_hold
                                // name is renamed one at a time by the loop, since replaceFirst
                                // changes only one occurrence per call. The loop ends because
                                // "log_cir" never contains "log_hold".
                                sql = sql.replaceFirst("FROM holding WHERE", "FROM holding,log_cir WHERE log_cir.data3 = holding.barcode and");
                                while (sql.indexOf("log_hold") != -1) {
                                    sql = sql.replaceFirst("log_hold", "log_cir");
                                }
                                // Only the first data2 is renamed to data3; later occurrences stay
                                // as they are.
                                sql = sql.replaceFirst("data2", "data3");
                            } else {//否则join log_hold表
                                // When the query does not target log_cir, holding is joined to
                                // log_hold on data2, which the bare predicate made above relies
                                // on.
                                sql = sql.replaceFirst("FROM holding WHERE", "FROM holding,log_hold WHERE log_hold.data2 = holding.barcode and");
                            }
                        } else {
                            // Without a regtime expression no join or ordering is added; only the
                            // table and column renames are applied.
                            if (sql.indexOf("logtype=\'30004") != -1) {//logtype为30004时，将log_hold表替换为log_cir表
                                while (sql.indexOf("log_hold") != -1) {
                                    sql = sql.replaceFirst("log_hold", "log_cir");
                                }
                                sql = sql.replaceFirst("data2", "data3");
                            }
                        }
                    } else if (statisId.equals("readLoanManTimesSta") || statisId.equals("readLoanManNumberSta")) {
                       //读者借阅统计：条件含data1>0时，计数替换为sum(data1)
                        if (sql.indexOf("data1>0") != -1) {
                            // The pattern matches only "count(*) val2" with a single space, so any
                            // other spacing leaves the count unchanged.
                            sql = sql.replaceFirst("count\\(\\*\\) val2", "sum(data1) val2");
                        }
                    }
                    // The final SQL for every statistic run is printed to standard output.
                    System.out.println("sql=\n" + sql);
                    // One parser is built from the model and reused for the single query or for
                    // all eight segment queries.
                    StatisResultParse sresult = new StatisResultParse(statismodel);
                    //特殊处理，按索书号分类统计时分段统计
                    if ((sql.indexOf("WHEN upper(holding.callno) like \'Z8%\' THEN \'Z8\'") != -1 && sql.indexOf("CASE WHEN upper(holding.callno) like \'A%\' THEN \'A\'") != -1)
                            || ((sql.indexOf("upper(holding.callno) like \'A%\' or") != -1 && sql.indexOf("or upper(holding.callno) like \'Z8%\'") != -1)
                            || (sql.indexOf("WHEN upper(holding.callno) like \'Z8%\' THEN \'Z8\'") != -1 && sql.indexOf("CASE WHEN upper(holding.callno) like \'A1%\' THEN \'A1\'") != -1))) {
                        // Double spaces are collapsed repeatedly because one replaceAll pass turns
                        // four spaces into two; the later substring searches expect single spaces.
                        while (sql.indexOf("  ") != -1) {
                            sql = sql.replaceAll("  ", " ");
                        }
                        // The eight boundary codes must all appear in the SQL, because each
                        // segment is cut between two of them; if any is missing the query runs
                        // once unsplit.
                        if (sql.indexOf("A1") != -1 && sql.indexOf("D0") != -1 && sql.indexOf("H4") != -1 && sql.indexOf("K0") != -1 && sql.indexOf("Q1") != -1 && sql.indexOf("R8") != -1 && sql.indexOf("TP") != -1 && sql.indexOf("Z8") != -1) {
                            //分8段查询各分类并统计，再将统计结果合并成一个XML
                            String caseStr = "";
                            if (sql.indexOf("END") != -1 && sql.indexOf("CASE WHEN upper(holding.callno) like \'A%\' THEN \'A\'") != -1) {
                                // caseStr runs from the first CASE to the end of the first END (+3
                                // is the length of "END"); both conditions extract it the same
                                // way.
                                caseStr = sql.substring(sql.indexOf("CASE"), sql.indexOf("END") + 3);
                            } else if (sql.indexOf("END") != -1 && sql.indexOf("CASE WHEN upper(holding.callno) like \'A1%\' THEN \'A1\'") != -1) {
                                caseStr = sql.substring(sql.indexOf("CASE"), sql.indexOf("END") + 3);
                            }
                            String groupStr = "";
                            if (sql.indexOf("upper(holding.callno) like \'A%\' or") != -1 && sql.indexOf("or upper(holding.callno) like \'Z8%\'") != -1) {
                                // groupStr runs from the first A% term to the end of the Z8 term;
                                // +35 is the length of "or upper(holding.callno) like 'Z8%'", so
                                // that whole final term is kept.
                                groupStr = sql.substring(sql.indexOf("upper(holding.callno) like \'A%\' or"), sql.indexOf("or upper(holding.callno) like \'Z8%\'") + 35);
                            }
                            // The untouched SQL is saved so that every segment is cut from the
                            // original query and not from the previous segment's rewrite.
                            String s = sql;
                            String subStr = "";
                            if (!"".equals(caseStr)) {
                                // The first segment keeps the CASE text up to and including the
                                // branch that ends THEN 'A1' (+4 is the length of 'A1' with its
                                // quotes), then closes with ELSE 'other' END. indexOf finds THEN
                                // 'A1' and not the like 'A1%' pattern, because the quote must
                                // follow directly.
                                subStr = caseStr.substring(0, caseStr.indexOf("\'A1\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                // The or-chain is cut right after its 'A1%' term; +5 is the length
                                // of 'A1%' with quotes.
                                subStr = groupStr.substring(0, groupStr.indexOf("\'A1%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql1=" + sql);
                            // The first segment's result becomes the base document into which
                            // later segments are merged.
                            xmlString = sresult.engenderResult(con, sql);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // The second segment takes the WHEN branches after THEN 'A1'
                                // through THEN 'D0' and wraps them in a new CASE ... ELSE 'other'
                                // END.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'A1\'") + 4, caseStr.indexOf("\'D0\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                // +8 skips "'A1%' or", so the segment starts at the next like term
                                // and ends after 'D0%'.
                                subStr = groupStr.substring(groupStr.indexOf("\'A1%\' or") + 8, groupStr.indexOf("\'D0%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql2=" + sql);
                            String xmlStr2 = sresult.engenderResult(con, sql);
                            // +8 skips the opening RESULT tag and +9 keeps the closing tag.
                            // Replacing every closing RESULT tag in the merged document with this
                            // text inserts the segment's rows before the tag, so the tag stays at
                            // the end for the next merge.
                            String result2 = xmlStr2.substring(xmlStr2.indexOf("<RESULT>") + 8, xmlStr2.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result2);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // The third segment covers branches after 'D0' through 'H4'; the
                                // same restore, cut, run and merge steps repeat for each later
                                // pair of boundary codes.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'D0\'") + 4, caseStr.indexOf("\'H4\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                subStr = groupStr.substring(groupStr.indexOf("\'D0%\' or") + 8, groupStr.indexOf("\'H4%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql3=" + sql);
                            String xmlStr3 = sresult.engenderResult(con, sql);
                            String result3 = xmlStr3.substring(xmlStr3.indexOf("<RESULT>") + 8, xmlStr3.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result3);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // Fourth segment: branches after 'H4' through 'K0', cut from the
                                // saved original SQL.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'H4\'") + 4, caseStr.indexOf("\'K0\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                subStr = groupStr.substring(groupStr.indexOf("\'H4%\' or") + 8, groupStr.indexOf("\'K0%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql4=" + sql);
                            String xmlStr4 = sresult.engenderResult(con, sql);
                            String result4 = xmlStr4.substring(xmlStr4.indexOf("<RESULT>") + 8, xmlStr4.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result4);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // Fifth segment: branches after 'K0' through 'Q1'.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'K0\'") + 4, caseStr.indexOf("\'Q1\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                subStr = groupStr.substring(groupStr.indexOf("\'K0%\' or") + 8, groupStr.indexOf("\'Q1%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql5=" + sql);
                            String xmlStr5 = sresult.engenderResult(con, sql);
                            String result5 = xmlStr5.substring(xmlStr5.indexOf("<RESULT>") + 8, xmlStr5.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result5);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // Sixth segment: branches after 'Q1' through 'R8'.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'Q1\'") + 4, caseStr.indexOf("\'R8\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                subStr = groupStr.substring(groupStr.indexOf("\'Q1%\' or") + 8, groupStr.indexOf("\'R8%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql6=" + sql);
                            String xmlStr6 = sresult.engenderResult(con, sql);
                            String result6 = xmlStr6.substring(xmlStr6.indexOf("<RESULT>") + 8, xmlStr6.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result6);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // Seventh segment: branches after 'R8' through 'TP'.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'R8\'") + 4, caseStr.indexOf("\'TP\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                subStr = groupStr.substring(groupStr.indexOf("\'R8%\' or") + 8, groupStr.indexOf("\'TP%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql7=" + sql);
                            String xmlStr7 = sresult.engenderResult(con, sql);
                            String result7 = xmlStr7.substring(xmlStr7.indexOf("<RESULT>") + 8, xmlStr7.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result7);
                            sql = s;
                            if (!"".equals(caseStr)) {
                                // The last segment ends at Z8, so any CASE branches after Z8 in
                                // the original are not part of any segment.
                                subStr = "CASE" + caseStr.substring(caseStr.indexOf("\'TP\'") + 4, caseStr.indexOf("\'Z8\'") + 4) + " ELSE \'other\' END";
                                sql = replaceCaseSql(sql, subStr);
                            }
                            if (!"".equals(groupStr)) {
                                subStr = groupStr.substring(groupStr.indexOf("\'TP%\' or") + 8, groupStr.indexOf("\'Z8%\'") + 5);
                                sql = replaceOrSql(sql, subStr);
                            }
                            System.out.println("sql8=" + sql);
                            String xmlStr8 = sresult.engenderResult(con, sql);
                            String result8 = xmlStr8.substring(xmlStr8.indexOf("<RESULT>") + 8, xmlStr8.indexOf("</RESULT>") + 9);
                            xmlString = xmlString.replaceAll("</RESULT>", result8);
                        } else {
                            // Call-number queries missing one of the eight boundary codes run as
                            // one query.
                            xmlString = sresult.engenderResult(con, sql);
                        }
                    } else {
                        xmlString = sresult.engenderResult(con, sql);
                    }
                }
                // Either the error ROWSET or the statistic result is sent back as XML.
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("outExcel")) {//生成Excel文档
                String act = req.getParameter("act");
                // The privilege check is skipped only when act is exactly "0"; a missing act still
                // requires the run-statistics privilege.
                if ((act == null || !act.equals("0")) && !us.hasPriv("StatisServlet_doStatis")) {
                    xmlUtils.errorHTML(res, "您没有执行统计的权限！需要添加【采访】模块中的【执行统计】权限。");
                    con.close();
                    return;
                }
                String excelStr = req.getParameter("excelStr");
                if (excelStr == null) {
                    excelStr = "";
                }
                // reset clears headers and buffered content set earlier in this request, including
                // the HTML content type set at entry; it throws if the response is already
                // committed.
                res.reset();
                res.setHeader("Content-disposition", "attachment;filename=statisExcel.xls" + ";charset=UTF-8");
                res.setContentType("application/vnd.ms-excel");
                // The second setContentType replaces the first, so the body goes out as UTF-8
                // text/html with an attachment disposition named statisExcel.xls.
                res.setContentType("text/html; charset=UTF-8");
                ServletOutputStream servletOut = res.getOutputStream();
                //输出头部增加UTF-8 BOM标志
                servletOut.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                // The body is the excelStr parameter written as is, so the client builds the
                // spreadsheet content.
                servletOut.write(excelStr.getBytes("UTF-8"));
                // Closing the output stream here does not stop the code after the branch; the
                // connection is still closed afterwards.
                servletOut.close();
            } else if (cmdACT.equals("getBarcodes")) {//利用whereSQL得到条码范围minBar到maxBar
                if (!us.hasPriv("StatisServlet_doStatis")) {
                    xmlUtils.errorHTML(res, "您没有执行统计的权限！需要添加【采访】模块中的【执行统计】权限。");
                    con.close();
                    return;
                }
                String whereSQL = req.getParameter("whereSQL");
                String sql = "select min(barcode) as minBar,max(barcode) as maxBar from holding where ";
                if (whereSQL != null && !whereSQL.equals("")) {
                    // A where clause that starts with "and" gets " 1=1" in front so the WHERE
                    // stays valid; for example " and booktype='x'" yields "where  1=1 and
                    // booktype='x'".
                    if (whereSQL.trim().indexOf("and") == 0) {
                        sql += " 1=1" + whereSQL;
                    } else {
                        sql += whereSQL;
                    }
                }
                String retBarcodes = DbUtil.sqlSELECT(con, sql);
                // Any "]]" in the query result is replaced by six tildes before it is wrapped in
                // the BARCODES element.
                retBarcodes = retBarcodes.replaceAll("]]", "~~~~~~");

                String retXML = "<BARCODES>" + retBarcodes + "</BARCODES>";
                xmlUtils.showXMLPage(res, retXML);
            } //配置统计权限及内容
            else {
                if (!us.hasPriv("StatisServlet_StatisSet")) {
                    // This error page is rendered with closeXSL.xsl instead of the default error
                    // layout.
                    xmlUtils.errorHTML(res, "您没有配置统计模版的权限！", "../common/closeXSL.xsl");
                    con.close();
                    return;
                }
                PreparedStatement ps = null;
                String sql = "";
                String statisid = req.getParameter("statisid");
                // Configuration commands read the lower-case statisid parameter, not statisId.
                statisid = CommonUtil.sqlValidate(statisid);
                if (cmdACT.equals("getDefaultconfig")) {
                    //取得数据库字典，前台的select选项：只执行统计配置中字段的字典语句
                    sql = req.getParameter("describeSQL");
                    boolean isConfigSQL = false;
                    Document statisConfig = StatisLoad.getStatisConfigDocument(statisid, classPath);
                    if (statisConfig != null) {
                        // The submitted describeSQL is run only if it equals, as exact text, one
                        // describeSQL attribute of a grouplist field in this statistic's
                        // configuration document; a missing document leaves isConfigSQL false.
                        for (Object describeSQL : statisConfig.selectNodes("/statis/row/sysconfig/grouplist/field/@describeSQL")) {
                            if (((Node) describeSQL).getText().equals(sql)) {
                                isConfigSQL = true;
                            }
                        }
                    }
                    if (!isConfigSQL) {
                        xmlUtils.errorHTML(res, "操作失败，原因：非法路径!");
                        con.close();
                        return;
                    }
                    sql = StatisLoad.translateSQL(sql, UserLib, us.getLoginID());
                    // The translated dictionary query must return code and display columns, since
                    // both are read by name below.
                    sql += " order by code asc";
                    ps = con.prepareStatement(sql);

                    ResultSet rs = ps.executeQuery();
                    StringBuffer strBuilder = new StringBuffer();
                    // Each row becomes "code-display" followed by CRLF; an empty result writes an
                    // empty body.
                    if (rs != null && rs.next()) {
                        do {
                            strBuilder.append(rs.getString("code"));
                            strBuilder.append("-");
                            strBuilder.append(rs.getString("display"));
                            strBuilder.append("\r\n");
                        } while (rs.next());
                    }
                    rs.close();
                    ps.close();

                    PrintWriter out = res.getWriter();
                    out.write(strBuilder.toString());
                    out.close();
                } else if (statisid != null && !statisid.equals("")) {
                    String statistitle = req.getParameter("statistitle");
                    String loginID = us.getLoginID();
                    if (cmdACT.equals("toSettingPage")) {
                        ResultSet rs = StatisSetUtil.queryConfig(con, statisid, loginID);
                        PrintWriter out = res.getWriter();
                        Clob clob = null;
                        boolean isNewSetting = true;
                        // A stored row for this login and statistic supplies the saved XML and
                        // overrides the request's title; otherwise the page is built as a new
                        // setting.
                        if (rs != null && rs.next()) {
                            clob = rs.getClob("xmlconfig");
                            statistitle = rs.getString("statistitle");
                            isNewSetting = false;
                        }
                        rs.close();

                        StatisSetUtil.printXML(isNewSetting, statisid, statistitle, clob, out, classPath);
                        out.close();
                    } else if (cmdACT.equals("saveDefaultconfig")) {
                        Writer out = res.getWriter();

                        String strXML = req.getParameter("user_setting");
                        String isNewSetting = req.getParameter("isNewSetting");
                        // Only the literal "true" inserts a new configuration; any other value,
                        // including none, updates the existing one.
                        if (isNewSetting != null && isNewSetting.equals("true")) {
                            StatisSetUtil.appendConfig(loginID, statisid, statistitle, strXML, con);
                            out.write("成功添加数据！");
                        } else {
                            StatisSetUtil.modifyConfig(loginID, statisid, statistitle, strXML, con);
                            out.write("成功修改数据！");
                        }
                        out.close();
                    } else if (cmdACT.equals("resetXMLConfig")) {
                        // The stored configuration is reset first, then the resulting XML is
                        // printed back.
                        StatisSetUtil.resetConfig(con, statisid, loginID, classPath);
                        PrintWriter out = res.getWriter();
                        StatisSetUtil.printXML(statisid, out, classPath);
                        out.close();
                    }
                } else {
                    xmlUtils.errorHTML(res, "操作失败，原因：非法路径!");
                }
            }
            // Normal-path close; the finally block checks isClosed, so closing here is not
            // repeated.
            con.close();

        } catch (SQLException equalsEx) {//数据库处理的异常
            // Database errors show only a generic message; the exception details are not printed
            // or shown.
            xmlUtils.errorHTML(res, "数据库连接失败!");
            return;
        } catch (Exception oe) {//其他处理的异常
            // Other exceptions are printed to the server log and their message is shown in the
            // error page.
            oe.printStackTrace();
            xmlUtils.errorHTML(res, "出现错误!" + oe.getMessage());
            return;
        } finally {
            try {
                // Errors while closing are ignored so they do not replace an error page already
                // sent.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException conex) {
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
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests are handled exactly like POST.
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
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

    /**
     * Each numbered CASE/END pair in the SQL is replaced by subStr. k+4 skips a one-digit marker
     * such as E1ND, so everything from CA1SE through E1ND gives way to the segment text. After
     * each replacement the next number is searched again in the rewritten string.
     */
    private String replaceCaseSql(String sql, String subStr) {

        sql = replaceCaseEnd(sql);
        int i = 1;
        int j = sql.indexOf("CA" + i + "SE");
        int k = sql.indexOf("E" + i + "ND");
        while (j != -1 && k != -1) {
            String s1 = sql.substring(0, j);
            String s2 = sql.substring(k + 4);
            // If the fourteen characters before the END marker lack "other", the ELSE 'other'
            // clause is removed from subStr; "... THEN 'A1' ELSE 'other' END" then becomes "...
            // THEN 'A1' END". The change carries over to later pairs in the loop.
            if (sql.substring(k - 14, k).indexOf("other") == -1) {
                subStr = subStr.replaceAll(" ELSE 'other' ", " ");
            }
            sql = s1 + subStr + s2;
            i++;
            j = sql.indexOf("CA" + i + "SE");
            k = sql.indexOf("E" + i + "ND");
        }
        return sql;
    }

    private String replaceOrSql(String sql, String subStr) {
        // Numbers the or-chains so that each can be found and replaced on its own.
        sql = replaceOr(sql);
        int i = 1;
        int j = sql.indexOf("upper(holding.callno) li" + i + "ke \'A%\' or");
        int k = sql.indexOf("or upper(holding.callno) li" + i + "ke \'Z8%\'");
        while (j != -1 && k != -1) {
            String s1 = sql.substring(0, j);
            // k+36 skips "or upper(holding.callno) li1ke 'Z8%'", the 35-character term plus the
            // inserted digit, so the whole chain from the A% term through the Z8% term is replaced
            // by subStr.
            String s2 = sql.substring(k + 36);
            sql = s1 + subStr + s2;
            i++;
            j = sql.indexOf("upper(holding.callno) li" + i + "ke \'A%\' or");
            k = sql.indexOf("or upper(holding.callno) li" + i + "ke \'Z8%\'");
        }
        return sql;
    }

    /**
     * Each round renames the first remaining CASE and END to CAiSE and EiND with i counting from
     * 1; the i-th CASE is paired with the i-th END by order of occurrence. The loop ends because
     * the renamed markers no longer contain either keyword.
     */
    private String replaceCaseEnd(String sql) {
        int i = 1;
        while (sql.indexOf("CASE") != -1 && sql.indexOf("END") != -1) {
            sql = sql.replaceFirst("CASE", "CA" + i + "SE");
            sql = sql.replaceFirst("END", "E" + i + "ND");
            i++;
        }
        return sql;
    }

    /**
     * Marks the first remaining A% start term and Z8% end term by turning "like" into "li1ke",
     * "li2ke" and so on. The loop stops once either plain term is gone, so the chains are paired
     * by order of occurrence.
     */
    private String replaceOr(String sql) {
        int i = 1;
        while (sql.indexOf("upper(holding.callno) like \'A%\' or") != -1 && sql.indexOf("or upper(holding.callno) like \'Z8%\'") != -1) {
            sql = sql.replaceFirst("upper\\(holding.callno\\) like \'A%\' or", "upper(holding.callno) li" + i + "ke \'A%\' or");
            sql = sql.replaceFirst("or upper\\(holding.callno\\) like \'Z8%\'", "or upper(holding.callno) li" + i + "ke \'Z8%\'");
            i++;
        }
        return sql;
    }
}
