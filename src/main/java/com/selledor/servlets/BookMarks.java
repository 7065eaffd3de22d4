/*
 * Serves book-label printing requests: `processRequest` checks the session user and the label
 * privilege, borrows a connection from the shared `DbConnectionCache` that `init` obtains, then
 * branches on the `cmdACT` parameter. Depending on the branch, it renders an XSL page, streams a
 * hand-built XML document of label rows, reads or saves print-format settings, or reports an
 * outcome page through `xmlUtils.errorHTML`. Most XML replies end with the user's session XML, and
 * `doGet` and `doPost` both route to the same method. The connection is closed at the end of the
 * try block, inside some early-return branches, and again by the `finally` block if it is still
 * open.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.bookMark;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BookMarks extends HttpServlet {
    /**
     * Shared connection cache set once in `init`; if `getInstance` throws, it stays null, and the
     * later `cp.getConnection()` raises a NullPointerException that `processRequest` reports
     * through its NullPointerException handler.
     */
    DbConnectionCache cp;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public void destroy() {

    }

    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Must run before any `getParameter` call so request parameters are decoded as UTF-8.
        req.setCharacterEncoding("UTF-8");
        String xmlString = "";
        String retString = "";
        // Selects the branch; a missing `cmdACT` makes the first `equals` throw a
        // NullPointerException, which ends in the NullPointerException error page.
        String cmdACT = req.getParameter("cmdACT");
        // The meaning of `sql` differs by branch: it is echoed in CDATA, appended after a fixed
        // SELECT prefix, run as a complete query, passed to `DbUtil`/`bookMark` helpers, or
        // overwritten with a query built here.
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");

        String httpXML = "";

        // Passing true creates a session when none exists, so a visitor without the `op` attribute
        // is sent to the login error page instead of getting a null session.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("errorLogin.htm");
            return;
        }

        // XML fragment describing the logged-in user, appended to most responses below.
        String sessionXML = us.getSessionXML();
        String UserLib = us.getLibcode();

        Connection con = null;
        try {
            // The privilege is checked before a connection is borrowed, so a refused user returns
            // without taking one.
            if (!us.hasPriv("BookMarks_showSET")) {
                xmlUtils.errorHTML(res, "您没有书标打印的权限！", "./closeXSL.xsl");
                return;
            }
            con = cp.getConnection();
            // Needs no database access: it wraps the `doMarksign` flag and the raw `sql` text in a
            // `ROWSET` and renders it with the requested stylesheet.
            if (cmdACT.equals("BookMarkFormat")) {
                String doMarkSign = req.getParameter("doMarksign");
                if (doMarkSign == null) doMarkSign = "";
                sessionXML = sessionXML + "<DOMARKSIGN>" + doMarkSign + "</DOMARKSIGN>";
                sessionXML = sessionXML + "<SQL>" + "<![CDATA[" + sql + "]]>" + "</SQL>";
                xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("BookMarkFormat_zhongjin")) {
                //中金一体化
                if (!us.hasPriv("BookMarks_zhongjin")) {
                    xmlUtils.errorHTML(res, "您没有一体化书标打印的权限！");
                    con.close();
                    return;
                }
                // `filter` is appended directly after `from holding y`, so it must be empty or
                // start with a clause (such as a where clause) that can use the alias `y`.
                String filter = req.getParameter("filter");
                int max_num = 0;
                String doMarkSign = req.getParameter("doMarksign");
                if (doMarkSign == null) doMarkSign = "";
                try//限制最大打印数量10000条记录
                {
                    // Counts matching holdings first; for example, a count of 12000 produces the
                    // error page and returns. Any failure here, such as a non-numeric result, is
                    // swallowed and processing continues with `max_num` still 0.
                    String max_numStr = DbUtil.sqlSELECT(con, "select count(*) from holding y " + filter);
                    max_num = Integer.parseInt(max_numStr);
                    if (max_num > 10000) {
                        xmlUtils.errorHTML(res, "数据量过大,最大打印数量10000!");
                        con.close();
                        return;
                    }
                } catch (Exception e) {

                }
                // The page receives the fixed limit 10000, not the counted number of rows.
                sessionXML = sessionXML + "<MAX_NUM>" + 10000 + "</MAX_NUM>" + "<DOMARKSIGN>" + doMarkSign + "</DOMARKSIGN>";
                sessionXML = sessionXML + "<FILTER>" + "<![CDATA[" + filter + "]]>" + "</FILTER>";
                xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("bookMark_zhongjin_Search")) {//根据页面条件从数据库中搜索出满足条件的记录集
                ResultSet rs = null;
                Statement stmt = null;
                String barcode = "";
                String callno = "";
                StringBuffer retBuffer = new StringBuffer();
                // Opens the XML document that the loop fills with one `ROW` per holding; the
                // closing tags are appended after the loop.
                retBuffer.append("<?xml version='1.0' ?>\n" + "<ROWSET>\n" + "<SHOWINFO>\n" + "<CARD>\n");
                String maxNumber = req.getParameter("maxNumber");
                if (maxNumber == null || maxNumber.equals(""))
                    maxNumber = "10000";
                // A non-numeric `maxNumber` throws NumberFormatException, which the outer catch
                // turns into a redirect to `error.htm`.
                int max_number = Integer.parseInt(maxNumber);
                String cardXML = "";
                int totalnum = 0;
                // The request's `sql` is appended to this prefix, so it supplies the where/order
                // part against alias `y`.
                String newsql = "select y.barcode,y.callno from holding y ";

                newsql = newsql + sql;
                try {
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(newsql);

                    // `rs.next()` is tested before the limit, and the limit uses `<=`, so up to
                    // `max_number + 1` rows are emitted; for example, a max of 2 yields rows at
                    // `totalnum` 0, 1 and 2.
                    while (rs.next() && totalnum <= max_number) {
                        barcode = rs.getString("barcode");
                        callno = rs.getString("callno");
                        retBuffer.append("<ROW>");
                        retBuffer.append("<BARCODE>" + xmlUtils.changeXMLToValue(barcode) +
                                "</BARCODE>" + "<CALLNO>" + xmlUtils.changeXMLToValue(callno) + "</CALLNO>");
                        retBuffer.append("</ROW>\n");
                        ++totalnum;
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        rs.close();
                        stmt.close();
                    } catch (Exception e) {
                    }
                }
                // `TOTALNUM` is the number of rows actually written; a query error leaves the rows
                // written so far and the count that matches them.
                retBuffer.append("</CARD>\n" + "<TOTALNUM>" + totalnum + "</TOTALNUM>\n" +
                        "</SHOWINFO>\n" + sessionXML + "</ROWSET>\n");

                String CONTENTTYPEXML = "text/xml; charset=UTF-8";
                res.setStatus(HttpServletResponse.SC_OK);
                res.setContentType(CONTENTTYPEXML);
                // The writer is closed here, but the connection is still closed later by the
                // shared close at the end of the try block.
                PrintWriter out = res.getWriter();
                out.print(retBuffer);
                out.close();
            } else if (cmdACT.equals("getbookMark_zhongjinFormat"))//返回一体化页面格式
            {
                // Reads the format for the user's library and then for library code 999, and
                // concatenates both results inside `FORMAT`, so the client receives both.
                sql = "select zhongjinBookmark_print from p_libpara where libcode='" + us.getLibcode() + "' and rownum<2";
                String sql1 = "select zhongjinBookmark_print from p_libpara where libcode='999' and rownum<2";

                xmlString = DbUtil.sqlSELECT(con, sql) + DbUtil.sqlSELECT(con, sql1);
                xmlString = "<FORMAT>" + xmlString + "</FORMAT>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("BookMarksPrintFormatSave"))
            {
                String formatXML = StringUtil.changeForSafeSql(req.getParameter("formatXML"));
                sql = "select count(*) from p_libpara where libcode='" + us.getLibcode() + "' and rownum<2";
                // Acts as an upsert: an existing `p_libpara` row for the library is updated;
                // otherwise, a new row is inserted with an empty `subclassno`.
                if (DbUtil.sqlSELECT(con, sql).equals("1"))
                    sql = "update p_libpara set zhongjinBookmark_print='" + formatXML + "' where libcode='" + us.getLibcode() + "'";
                else
                    sql = "insert into p_libpara(libcode,zhongjinBookmark_print,subclassno) values ('" + us.getLibcode() + "','" + formatXML + "','')";
                // The result string from `DbUtil.sqlDML` is passed back to the client unchanged
                // inside `ROWSET`.
                xmlString = DbUtil.sqlDML(con, sql);
                xmlString = "<ROWSET>" + xmlString + "</ROWSET>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("BookPrintFormatGet")) {
                //从用户和管理库中提取缺省中心书标打印格式
                String sql0 = "select bookprint from p_operator where loginid ='" + us.getLoginID() + "'";
                sql = "select bookprint from p_libpara where libcode='" + UserLib + "' and rownum<2";
                String sql1 = "select bookprint from p_libpara where libcode='999' and rownum<2";
                // Concatenates three lookups in a fixed order (operator, user's library, library
                // 999) so the client receives every level's format in one `MARKFORMAT` element.
                xmlString = DbUtil.sqlSELECT(con, sql0) + DbUtil.sqlSELECT(con, sql) + DbUtil.sqlSELECT(con, sql1);
                xmlString = "<MARKFORMAT>" + xmlString + "</MARKFORMAT>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("BookPrintFormatSave"))//将用户提取的格式存入数据库
            {
                String formatXML = StringUtil.changeForSafeSql(req.getParameter("formatXML"));
                // Writes only to the operator's own row; no row is inserted if the login id has
                // none.
                sql = "update p_operator set bookprint='" + formatXML + "' where loginid = '" + us.getLoginID() + "'";
                xmlString = DbUtil.sqlDML(con, sql);
                xmlString = "<ROWSET>" + xmlString + "</ROWSET>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("BookMarkSearch")) {//根据页面条件从数据库中搜索出满足条件的记录集
                // Each `marcCol` entry names one output column: `callno`, `hold.<column>` read
                // from the result set, or a code longer than two characters read as a MARC
                // subfield, such as `210h`. Other non-empty entries of one or two characters
                // produce no element.
                String[] marcCol = req.getParameterValues("marcCol");
                ResultSet rs = null;
                Statement stmt = null;
                String callno = "";
                String bookrecno = "";
                StringBuffer retBuffer = new StringBuffer();
                retBuffer.append("<?xml version='1.0' ?>\n" + "<ROWSET>\n" + "<SHOWINFO>\n" + "<MARKS>");

                String maxNumber = req.getParameter("maxNumber");
                // The default cap here is 100000, ten times the default used by the
                // `bookMark_zhongjin_Search` branch.
                if (maxNumber == null || maxNumber.equals("")) maxNumber = "100000";
                int maxNumber_int = Integer.parseInt(maxNumber);
                //标识本单位标识数据是否转换成代码
                String isOrglocalCode = req.getParameter("isOrglocalCode");
                // Normalized to `1` or `0`; only `1` keeps raw `orglocal` codes, while `0`
                // replaces them with names from `p_local`.
                if (isOrglocalCode == null || !isOrglocalCode.equals("1"))
                    isOrglocalCode = "0";
                String markXML = "";
                int totalNUM = 0;
                String tmp_value = "";

                marcUtil marc = null;
                try {
                    stmt = con.createStatement();
                    // The request's `sql` runs as given and must return `bookrecno` and `callno`,
                    // plus every column named by a `hold.` entry.
                    rs = stmt.executeQuery(sql);

                    // Same ordering as the earlier search loop: up to `maxNumber_int + 1` rows can
                    // be emitted.
                    while (rs.next() && totalNUM <= maxNumber_int) {
                        bookrecno = rs.getString("bookrecno");
                        callno = rs.getString("callno");
                        retBuffer.append("<ROW>");

                        String sql_name = "";
                        String name = "";
                        for (int k = 0; k < marcCol.length; k++) {
                            if (marcCol[k] != null && !marcCol[k].equals("")) {
                                if (marcCol[k].equals("callno")) {
                                    retBuffer.append("<_" + marcCol[k] + ">" + xmlUtils.formatXML(callno) + "</_" + marcCol[k] + ">");
                                } else if (marcCol[k].indexOf("hold.") == 0) {
                                    // `substring(5)` strips the `hold.` prefix, so `hold.volinfo`
                                    // reads column `volinfo`.
                                    tmp_value = rs.getString(marcCol[k].substring(5));

                                    //判断是否为本单位标识信息，如果是则将其转换成名称
                                    if (!isOrglocalCode.equals("1")) {
                                        // The match is case-insensitive, so both `hold.orglocal`
                                        // and `hold.OrgLocal` trigger the name lookup.
                                        if (marcCol[k].toLowerCase().indexOf("orglocal") != -1) {
                                            sql_name = "select name from p_local where localcode='" + tmp_value + "'";
                                            name = DbUtil.sqlSELECT(con, sql_name);
                                            tmp_value = name;
                                        }
                                    }

                                    // The literal text `null` is treated like a missing value, so
                                    // the element is written empty.
                                    if (tmp_value == null || tmp_value.equals("") || tmp_value.equals("null"))
                                        tmp_value = "";
                                    else
                                        tmp_value = xmlUtils.formatXML(tmp_value);
                                    retBuffer.append("<_" + marcCol[k] + ">" + tmp_value + "</_" + marcCol[k] + ">");
                                } else if (marcCol[k].length() > 2) {
                                    // A new `marcUtil` is constructed from `bookrecno` and
                                    // `biblios` for every MARC column of every row.
                                    marc = new marcUtil(con, bookrecno, "biblios");

                                    //210h为空时取210d
                                    if (marcCol[k].equals("210h")) {
                                        String fieldStr = marc.getMarcSubDat(marcCol[k]);
                                        // If subfield `210h` is an empty string, the value of
                                        // `210d` is written under the `_210h` tag instead.
                                        retBuffer.append("<_" + marcCol[k] + ">" + xmlUtils.formatXML(fieldStr.equals("") ? marc.getMarcSubDat("210d") : fieldStr) + "</_" + marcCol[k] + ">");
                                    } else {
                                        retBuffer.append("<_" + marcCol[k] + ">" + xmlUtils.formatXML(marc.getMarcSubDat(marcCol[k])) + "</_" + marcCol[k] + ">");
                                    }
                                    marc = null;
                                }
                            }
                        }
                        retBuffer.append("</ROW>\n");
                        ++totalNUM;
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        rs.close();
                        stmt.close();
                    } catch (Exception e) {
                    }
                }
                // `TOTALSUM` here counts the rows emitted by the loop.
                retBuffer.append("</MARKS>\n" + "<TOTALSUM>" + totalNUM + "</TOTALSUM>\n" +
                        "</SHOWINFO>\n" + sessionXML + "</ROWSET>\n");

                String CONTENTTYPEXML = "text/xml; charset=UTF-8";
                res.setStatus(HttpServletResponse.SC_OK);
                res.setContentType(CONTENTTYPEXML);
                PrintWriter out = res.getWriter();
                out.print(retBuffer);
                out.close();
            } else if (cmdACT.equals("BookMarkSearchBarcode")) {//根据条码号从数据库中搜索出书标记录
                String[] marcCol = req.getParameterValues("marcCol");
                // One label is produced per non-blank barcode, in request order, so duplicate
                // barcodes print duplicate labels.
                String[] barcodes = req.getParameterValues("barcode");
                String barcode = "";
                ResultSet rs = null;
                Statement stmt = null;
                String callno = "", bookrecno = "";


                marcUtil marc = null;
                String markXML = "";

                //标识本单位标识数据是否转换成代码
                String isOrglocalCode = req.getParameter("isOrglocalCode");
                if (isOrglocalCode == null || !isOrglocalCode.equals("1"))
                    isOrglocalCode = "0";

                int totalNUM = 0;
                // `TOTALSUM` reports the number of barcode parameters, including blank and
                // unmatched ones, not the number of holdings found.
                if (barcodes != null)
                    totalNUM = barcodes.length;

                StringBuffer retBuffer = new StringBuffer();
                retBuffer.append("<?xml version='1.0' ?>\n" + "<ROWSET>\n" + "<SHOWINFO>\n" + "<MARKS>");
                String maxNumber = req.getParameter("maxNumber");
                if (maxNumber == null || maxNumber.equals("")) maxNumber = "100000";
                int maxNumber_int = Integer.parseInt(maxNumber);

                String tmp_value = "";
                String sql_name = "";
                String name = "";
                try {
                    stmt = con.createStatement();

                    // Blank entries still advance `i`, so they count toward the `maxNumber` cap; a
                    // null `barcodes` array throws inside the try and leaves a reply with no rows.
                    for (int i = 0; i < barcodes.length && i <= maxNumber_int; i++) {
                        barcode = barcodes[i].trim();
                        if (barcode.equals("")) continue;

                        // Single quotes in the barcode are doubled before splicing. `hold.`
                        // columns must be among the eight selected here, or `getString` throws and
                        // ends the loop.
                        rs = stmt.executeQuery("select bookrecno,callno,orglocal,barcode,cirtype,volinfo,regno,volnum from holding where barcode='" + barcode.replace("'", "''") + "'");
                        // Only the first holding with this barcode is used.
                        if (rs.next()) {
                            bookrecno = rs.getString(1);
                            callno = rs.getString(2);
                        }
                        else {//如果找不到条码，输出空的书标行
                            // An unmatched barcode still gets a row, so label positions stay
                            // aligned: the `callno` cell shows a marker followed by the barcode,
                            // and every other recognised column is empty.
                            retBuffer.append("<ROW>");
                            for (int k = 0; k < marcCol.length; k++) {
                                if (marcCol[k] != null && !marcCol[k].equals("")) {
                                    if (marcCol[k].equals("callno")) {
                                        retBuffer.append("<_" + marcCol[k] + ">无条码" + barcode + "</_" + marcCol[k] + ">");
                                    } else if (marcCol[k].indexOf("hold.") == 0) {
                                        retBuffer.append("<_" + marcCol[k] + "></_" + marcCol[k] + ">");
                                    } else if (marcCol[k].length() > 2) {
                                        if (marcCol[k].equals("210h")) {
                                            retBuffer.append("<_" + marcCol[k] + "></_" + marcCol[k] + ">");
                                        } else {
                                            retBuffer.append("<_" + marcCol[k] + "></_" + marcCol[k] + ">");
                                        }
                                        marc = null;
                                    }
                                }

                            }

                            retBuffer.append("</ROW>\n");
                            continue;
                        }
                        // From here on, the code matches the `BookMarkSearch` column handling, but
                        // it reads from this barcode's single-row result.
                        retBuffer.append("<ROW>");

                        for (int k = 0; k < marcCol.length; k++) {
                            if (marcCol[k] != null && !marcCol[k].equals("")) {
                                if (marcCol[k].equals("callno")) {
                                    retBuffer.append("<_" + marcCol[k] + ">" + xmlUtils.formatXML(callno) + "</_" + marcCol[k] + ">");
                                } else if (marcCol[k].indexOf("hold.") == 0) {
                                    tmp_value = rs.getString(marcCol[k].substring(5));

                                    //判断是否为本单位标识信息，如果是则将其转换成名称
                                    if (!isOrglocalCode.equals("1")) {
                                        if (marcCol[k].toLowerCase().indexOf("orglocal") != -1) {
                                            sql_name = "select name from p_local where localcode='" + tmp_value + "'";
                                            name = DbUtil.sqlSELECT(con, sql_name);
                                            tmp_value = name;
                                        }
                                    }

                                    if (tmp_value == null || tmp_value.equals("") || tmp_value.equals("null"))
                                        tmp_value = "";
                                    else
                                        tmp_value = xmlUtils.formatXML(tmp_value);
                                    retBuffer.append("<_" + marcCol[k] + ">" + tmp_value + "</_" + marcCol[k] + ">");
                                } else if (marcCol[k].length() > 2) {
                                    marc = new marcUtil(con, bookrecno, "biblios");

                                    //210h为空时取210d
                                    if (marcCol[k].equals("210h")) {
                                        String fieldStr = marc.getMarcSubDat(marcCol[k]);
                                        retBuffer.append("<_" + marcCol[k] + ">" + xmlUtils.formatXML(fieldStr.equals("") ? marc.getMarcSubDat("210d") : fieldStr) + "</_" + marcCol[k] + ">");
                                    } else {
                                        retBuffer.append("<_" + marcCol[k] + ">" + xmlUtils.formatXML(marc.getMarcSubDat(marcCol[k])) + "</_" + marcCol[k] + ">");
                                    }
                                    marc = null;
                                }
                            }
                        }
                        retBuffer.append("</ROW>\n");

                    }
                } catch (SQLException sqle) {
                    // Errors are only logged; the rows built so far are still sent to the client.
                    System.out.println("通过条码号获取书标失败：" + sqle.toString());
                } catch (Exception e) {
                    System.out.println("通过条码号获取书标失败：" + e.toString());
                } finally {
                    try {
                        // Re-executing the same Statement closes its earlier result set under JDBC
                        // rules, so only the last one remains to close here.
                        rs.close();
                        stmt.close();
                    } catch (Exception e) {
                    }
                }
                retBuffer.append("</MARKS>\n" + "<TOTALSUM>" + totalNUM + "</TOTALSUM>\n" +
                        "</SHOWINFO>\n" + sessionXML + "</ROWSET>\n");

                String CONTENTTYPEXML = "text/xml; charset=UTF-8";
                res.setStatus(HttpServletResponse.SC_OK);
                res.setContentType(CONTENTTYPEXML);
                PrintWriter out = res.getWriter();
                out.print(retBuffer);
                out.close();
            } else if (cmdACT.equals("saveMRAK")) {
                String xslPage = req.getParameter("xslPage");
                // `DbUtil.doDML` signals failure with `-1`; `matches("-1")` behaves like an
                // equality test for that value.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "保存失败！", xslPage);
                    // Closed before returning because the return skips the shared close at the end
                    // of the try block.
                    con.close();
                    return;
                }
                xmlUtils.errorHTML(res, "保存成功 !", xslPage);
                con.close();
                return;
            } else if (cmdACT.equals("linkSEARCH")) {
                String initSQL = "";

                // Library code 999 sees every library and every `batchno`; other users see only
                // their own. The queries are joined with `]]` delimiters and passed to
                // `DbUtil.doSEL` together with the request's `sql`.
                if (UserLib.equals("999")) {
                    initSQL = "select libcode,simplename from p_libcode]]" +
                            "select distinct batchno from ser_bind order by batchno";
                } else {
                    initSQL = "select libcode,simplename from p_libcode where libcode='" +
                            UserLib + "']]" +
                            "select distinct batchno from ser_bind where libcode='" +
                            UserLib + "' order by batchno";
                }
                sql = sql + " ]] " + initSQL;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("showSET")) {
                String currengroup = req.getParameter("currengroup");
                // A missing or non-numeric `currengroup` throws NumberFormatException and leads to
                // the `error.htm` redirect.
                int currenGP = Integer.parseInt(currengroup);
                String sign = "";
                String setString = "";
                String paraSQL = "select * from p_bookmark where libcode='" +
                        UserLib + "'and marksign=1";
                String sumString = "";

                // An empty `sql` is replaced by a query that can return no rows (`rownum=-1`), and
                // `SUPPLY` is added to the session XML.
                if (sql == null || sql.equals("")) {
                    sql = "select callno from holding where rownum=-1";
                    sessionXML = sessionXML + "<SUPPLY>true</SUPPLY>";
                }
                // `bookMark.markSeach` returns `-1` on failure, and this is checked only after
                // `xmlString` has already been built from it.
                sumString = bookMark.markSeach(con, sql, currenGP);

                // The request's `sql` is echoed back inside `MSG` without a CDATA wrapper.
                String msgString = "<MSG><LOGINSIGN>1</LOGINSIGN><SAVESIGN></SAVESIGN>" + "<SQL>" +
                       sql + "</SQL><CURRENGP>" + currenGP + "</CURRENGP></MSG>";

                // Attaches the requested stylesheet as an `xml-stylesheet` processing instruction,
                // so the transformation is left to the client.
                xmlString = "<?xml version='1.0'?>\n" +
                        "<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n" + sumString;
                if (sumString.equals("-1")) {
                    res.sendRedirect("error.htm");
                    return;
                }
                // The library's active (`marksign=1`) `p_bookmark` settings are merged in,
                // followed by the message and the session XML.
                setString = bookMark.setXML(con, paraSQL, UserLib);
                xmlString = xmlUtils.xmlMerg(xmlString, setString);
                xmlString = xmlUtils.xmlMerg(xmlString, msgString);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("markSAVE")) {
                String insertSQL = req.getParameter("insertSQL");
                String updateSQL = req.getParameter("updateSQL");
                String sign = "";
                boolean sqlSIGN = true;
                String setString = "";
                String msgString = "";
                String paraSQL = "select * from p_bookmark where libcode='" +
                        UserLib + "'and marksign=1";
                // If `bookMark.seachPara` finds an active settings row, the client-supplied update
                // statement runs; otherwise, the insert statement runs.
                sqlSIGN = bookMark.seachPara(con, paraSQL);
                if (sqlSIGN)
                    sign = bookMark.executeSQL(con, updateSQL);
                else
                    sign = bookMark.executeSQL(con, insertSQL);

                String xslPage = req.getParameter("xslPage");
                // `bookMark.executeSQL` reports success with `1`, and any other value shows the
                // failure message.
                if (sign.equals("1")) {
                    xmlUtils.errorHTML(res, "书标打印设置参数存入成功!", xslPage);
                } else {
                    xmlUtils.errorHTML(res, "书标打印设置参数存入失败!", xslPage);
                }
            } else if (cmdACT.equals("SAVE")) {
                String execsql = req.getParameter("executeSQL");
                String sign = "";
                boolean sqlSIGN = true;
                String setString = "";
                String msgString = "";

                String xslPage = req.getParameter("xslPage");
                // Runs the `executeSQL` request parameter through `bookMark.executeSQL` with no
                // further checks in this method.
                sign = bookMark.executeSQL(con, execsql);
                if (sign.equals("1")) {
                    xmlUtils.errorHTML(res, "书标打印设置参数存入成功!", xslPage);
                } else {
                    xmlUtils.errorHTML(res, "书标打印设置参数存入失败!", xslPage);
                }
            }
            // The normal-path close; branches that returned early either closed the connection
            // themselves or rely on the `finally` block.
            con.close();
        } catch (NullPointerException y)
        {
            // Reached, for example, when `cmdACT` or `marcCol` is missing; the exception message
            // is appended to the page text.
            xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！"+y.getMessage());
        }
        catch (Exception e) {
            // Any other exception, such as a bad number parameter, is turned into a redirect.
            res.sendRedirect("error.htm");
        }
        finally {
            try {
                // Closes a connection that an early return or an exception left open; the
                // `isClosed` test skips connections already closed above.
                if (con != null && !con.isClosed()) con.close();
            }
            catch (SQLException e) {
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
