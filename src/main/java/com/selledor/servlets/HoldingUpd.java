/*
 * Serves an admin page that finds library holding records by many criteria and then batch-updates
 * or batch-deletes the records found. Every GET or POST goes to processRequest. It requires a
 * logged-in UserSession and a privilege, then branches on the cmdACT parameter. The search branch
 * turns request parameters into SQL condition fragments through getFilter, getFilterByDate and
 * makeIdx, and runs a paged select. It also stores the conditions alone in the HTTP session under
 * "sql". The update and delete branches read that fragment back and apply it to the holding table,
 * so a search must come before them in the same session.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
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

/**
 * 管理员查询馆藏servlet
 */
public class HoldingUpd extends HttpServlet {
    /**
     * Connection source shared by every request this servlet instance handles. It is set once in
     * init and asked for one connection per request in processRequest.
     */
    DbConnectionCache cp;
    
    /**
     * Fetches the shared cache before any request is served. Any failure is rethrown as a
     * ServletException, so the container does not put the servlet into service.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }
    
    public void destroy() {

    }
    
    /**
     * Maps a search column name to the left-hand side of a condition. Index-backed bibliographic
     * fields from b.title to b.unionno become an unclosed "exists (select ... and upper(field) "
     * that getFilter completes with an operator, a value and a closing parenthesis. hd.barcode and
     * hd.callno become upper(column). Any other name passes through checkColumn unchanged, and an
     * empty filter yields "". For example, "b.isbn" yields the subquery on bib_isbnidx ending in
     * "upper(isb.isbn) ". A null filter throws on equals.
     */
    protected String makeIdx(String filter) {
        String sql = "";
        if (!filter.equals("")) {
            if (filter.equals("b.title")) {
                // Each subquery is correlated only to hd.bookrecno, so it names no biblios column.
                // It therefore still works when the stored condition is reused in the update and
                // delete statements on holding hd alone.
                sql = "exists (select t.bookrecno from bib_titidx t where t.bookrecno=hd.bookrecno and upper(t.title) ";
            } else if (filter.equals("b.author")) {
                sql = "exists (select au.bookrecno from bib_autidx au where au.bookrecno=hd.bookrecno and upper(au.author) ";
            } else if (filter.equals("b.publisher")) {
                sql = "exists (select pu.bookrecno from bib_pubidx pu where pu.bookrecno=hd.bookrecno and upper(pu.publisher) ";
            } else if (filter.equals("b.subject")) {
                sql = "exists (select su.bookrecno from bib_subidx su where su.bookrecno=hd.bookrecno and upper(su.subject) ";
            } else if (filter.equals("b.ctrlno")) {
                sql = "exists (select ct.bookrecno from bib_ctrlidx ct where ct.bookrecno=hd.bookrecno and upper(ct.ctrlno) ";
            } else if (filter.equals("b.isbn")) {
                sql = "exists (select isb.bookrecno from bib_isbnidx isb where isb.bookrecno=hd.bookrecno and upper(isb.isbn) ";
            } else if (filter.equals("b.classno")) {
                sql = "exists (select cla.bookrecno from bib_claidx cla where cla.bookrecno=hd.bookrecno and upper(cla.classno) ";
            } else if (filter.equals("b.orderno")) {
                sql = "exists (select ord.bookrecno from bib_ordidx ord where ord.bookrecno=hd.bookrecno and upper(ord.orderno) ";
            } else if (filter.equals("b.unionno")) {
                sql = "exists (select uni.bookrecno from bib_uniidx uni where uni.bookrecno=hd.bookrecno and upper(uni.unionno) ";
            } else if (filter.equals("hd.barcode")
                       || filter.equals("hd.callno")) {
                // Produces, for example, upper(hd.barcode). There is no exists wrapper here, so
                // getFilter closes no parenthesis for these hd columns.
                sql = new StringBuilder("upper(").append(filter).append(")").toString();
            } else {
                sql = checkColumn(filter);
            }
        }
        return sql;
    }
    
    /**
     * Accepts one or more letters, digits, underscores or dots. "hd.price" passes, while "price
     * desc" fails on the space. On failure it throws IllegalArgumentException, which the catch in
     * processRequest turns into a ServletException. A valid name is returned unchanged, so callers
     * can append it directly.
     */
    private static String checkColumn(String col) {
        if (!col.matches("[A-Za-z0-9_.]+")) {
            throw new IllegalArgumentException("invalid column: " + col);
        }
        return col;
    }

    /**
     * Builds one condition fragment for column col, prefixed with join_type, from an optional
     * lower value colVal1 and upper value colVal2. With exactly one value filled, that value is
     * matched by prefix (match "head", like 'v%') or exactly (match "whole"). b.bookrecno always
     * uses equality. With both values filled the condition becomes an inclusive between range, and
     * with neither it returns " ". Values pass through StringUtil.changeForSafeSql before being
     * quoted. If match is neither "head" nor "whole", a one-value search on a column other than
     * bookrecno yields "".
     */
    protected String getFilter(String col, String colVal1, String colVal2, String join_type, String match) {
        String filter = "";
        String tempStr = "";
        // Columns on the b. alias other than b.bookrecno go through an exists subquery in makeIdx
        // that opens a parenthesis. tempStr " ) " closes it at the end of each fragment. For every
        // other column it is just a space.
        if (col.indexOf("b.") != -1 && !col.equals("b.bookrecno")) {
            tempStr = " ) ";
        } else {
            tempStr = " ";
        }
        if (colVal1.equals("") && !colVal2.equals("")) {
            if (!col.equals("b.bookrecno")) { //不是BOOKRECNO的查询
                if (match.equals("head")) { //头部匹配
                    // Example: col "b.title", colVal2 "ABC", match "head" and join_type " and "
                    // give "  and exists (select t.bookrecno from bib_titidx t where
                    // t.bookrecno=hd.bookrecno and upper(t.title)  like 'ABC%' ) ".
                    filter = new StringBuilder(" ").append(join_type).append(makeIdx(col)).append(" like '").append(StringUtil.changeForSafeSql(colVal2)).append("%'").append(tempStr).toString();
                } else if (match.equals("whole")) { //全字匹配
                    filter = new StringBuilder(" ").append(join_type).append(makeIdx(col)).append(" =  '").append(StringUtil.changeForSafeSql(colVal2)).append("'").append(tempStr).toString();
                }
            } else if (col.equals("b.bookrecno")) { //BOOKRECNO的查询
                // For b.bookrecno, makeIdx falls through to checkColumn and yields the bare name,
                // so the fragment reads like " and b.bookrecno =  '123' ". The match setting does
                // not affect this column.
                filter = new StringBuilder(" ").append(join_type).append(makeIdx(col)).append(" =  '").append(StringUtil.changeForSafeSql(colVal2)).append("'").append(tempStr).toString();
            }
        } else if (colVal2.equals("") && !colVal1.equals("")) {
            if (!col.equals("b.bookrecno")) { //不是BOOKRECNO的查询
                if (match.equals("head")) { //头部匹配
                    filter = new StringBuilder(" ").append(join_type).append(makeIdx(col)).append(" like '").append(StringUtil.changeForSafeSql(colVal1)).append("%'").append(tempStr).toString();
                } else if (match.equals("whole")) { //全字匹配
                    filter = new StringBuilder(" ").append(join_type).append(makeIdx(col)).append(" = '").append(StringUtil.changeForSafeSql(colVal1)).append("'").append(tempStr).toString();
                }
            } else if (col.equals("b.bookrecno")) { //BOOKRECNO的查询
                filter = new StringBuilder(" ").append(join_type).append(makeIdx(col)).append(" ='").append(StringUtil.changeForSafeSql(colVal1)).append("'").append(tempStr).toString();
            }
        } else if (!colVal1.equals("") && !colVal2.equals("")) {
            if (col.equals("b.bookrecno")) {
                // Example: values "100" and "200" give " and (b.bookrecno between  '100'  and
                // '200') ".
                filter = new StringBuilder(" ").append(join_type).append("(").append(makeIdx(col)).append(" between  '").append(StringUtil.changeForSafeSql(colVal1)).append("'  and  '").append(StringUtil.changeForSafeSql(colVal2)).append("')").append(tempStr).toString();
            } else if (col.equals("hd.barcode")) {
                // The lengths come from the raw values, before escaping.
                int barLeng1 = colVal1.length();
                int barLeng2 = colVal2.length();
                // When both barcodes have the same length, an extra length test is added, because
                // between on strings compares lexically. For "A0001" to "A0099" (both length 5),
                // "A001" and "A00500" also fall inside the range. The added condition
                // length(upper(hd.barcode))=5 drops them.
                filter = new StringBuilder(" ").append(join_type).append("((").append(makeIdx(col)).append(" between '").append(StringUtil.changeForSafeSql(colVal1)).append("' and '").append(StringUtil.changeForSafeSql(colVal2)).append("')")
                        .append((barLeng1==barLeng2) ? (new StringBuilder(" and length(")).append(makeIdx(col)).append(")=").append(barLeng1).toString() : "")
                        .append(")").append(tempStr).toString();
            } else {
                // For index-backed b. columns the between sits inside the exists subquery, and
                // tempStr closes it afterwards.
                filter = new StringBuilder(" ").append(join_type).append("(").append(makeIdx(col)).append(" between '").append(StringUtil.changeForSafeSql(colVal1)).append("' and '").append(StringUtil.changeForSafeSql(colVal2)).append("') ").append(tempStr).toString();
            }
        } else if (colVal1.equals("") && colVal2.equals("")) { //两边都是空
            // A single space, so appending it to the query changes nothing.
            filter = " ";
        }
        return (filter);
    }
    
    /**
     * Builds the registration-date condition on hd.regdate from yyyy-MM-dd strings. With only one
     * date filled, records registered on that calendar day match, by formatting regdate through
     * to_char. With both filled, the range runs from the start date's midnight to the midnight
     * after the end date. Both empty gives " ".
     */
    protected String getFilterByDate(String regdateStartDate, String regdateEndDate, String join_type, String match) {
        String filter = "";
        if (regdateStartDate.equals("") && !regdateEndDate.equals("")) {
            filter = new StringBuilder(" ").append(join_type).append("  to_char(hd.regdate,'yyyy-MM-dd') =  '").append(StringUtil.changeForSafeSql(regdateEndDate)).append("' ").toString();
        } else if (!regdateStartDate.equals("") && regdateEndDate.equals("")) {
            filter = new StringBuilder(" ").append(join_type).append("  to_char(hd.regdate,'yyyy-MM-dd')  =  '").append(StringUtil.changeForSafeSql(regdateStartDate)).append("' ").toString();
        } else if (!regdateStartDate.equals("") && !regdateEndDate.equals("")) {
            // to_date gives midnight of the given day, and adding 1 moves the upper bound to the
            // next midnight. This keeps records registered at any time during the end day. Because
            // between is inclusive, a record at exactly that next midnight also matches.
            filter = new StringBuilder(" ").append(join_type).append(" (hd.regdate  between to_date('").append(StringUtil.changeForSafeSql(regdateStartDate)).append("','yyyy-mm-dd') and  to_date('").append(StringUtil.changeForSafeSql(regdateEndDate)).append("','yyyy-MM-dd')+1)  ").toString();
        } else if (regdateStartDate.equals("") && regdateEndDate.equals("")) { //两边都是空
            filter = " ";
        }
        return (filter);
    }
    
    /**
     * 去掉条件字符串开头多余的连接词(and/or)
     *
     * @param   sqlStr 要处理的条件字符串
     * @return  String
     */
    public String subConditionStr(String sqlStr) {
        String returnStr = "";
        if (!sqlStr.equals("")) {
            if (!sqlStr.trim().substring(0, 2).equals("and")) {
                return returnStr = sqlStr.trim().substring(3);
            } else if (!sqlStr.trim().substring(0, 1).equals("or")) {
                return returnStr = sqlStr.trim().substring(2);
            }
        }
        return returnStr;
    }
    
    /**
     * Shared handler for GET and POST. It reads all parameters up front and requires a UserSession
     * under the session attribute "op", otherwise redirecting to noLogin.html. It then dispatches
     * on cmdACT. showHoldingUpd and batchHoldingUpd render the form lists. searchHoldingUpd lists
     * matching holdings a page at a time and saves the conditions. resultHoldingUpd and
     * deleteHoldingUpd update or delete the holdings matching those saved conditions. An unknown
     * cmdACT only closes the connection. A missing cmdACT makes equals throw inside the try, which
     * surfaces as a ServletException.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        // Must run before the first getParameter call. Otherwise the container may already have
        // decoded the body with its default charset, and the Chinese values would arrive garbled.
        req.setCharacterEncoding("UTF-8");
        String xmlString = "";
        String retString = "";
        // Rows per page, handed to DbUtil.xmlAdmin in the search branch.
        int totalNum = 50; // 单页显示条目
        
        String cmdACT = req.getParameter("cmdACT");
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl") ;
        
        String ROWID = req.getParameter("ROWID");
        String orglib = req.getParameter("orglib");
        String curlib = req.getParameter("curlib");
        String orglocal = req.getParameter("orglocal");
        String curlocal = req.getParameter("curlocal");
        String statetype = req.getParameter("statetype");
        String cirtype = req.getParameter("cirtype");
        String regdateStartDate = req.getParameter("regdateStartDate");
        String regdateEndDate = req.getParameter("regdateEndDate");
        String col1 = req.getParameter("col1");
        String col1Val1 = req.getParameter("col1Val1");
        String col1Val2 = req.getParameter("col1Val2");
        String col11 = req.getParameter("col11");
        String col11Val1 = req.getParameter("col11Val1");
        String col11Val2 = req.getParameter("col11Val2");
        String col2 = req.getParameter("col2");
        String col2Val1 = req.getParameter("col2Val1");
        String col2Val2 = req.getParameter("col2Val2");
        String join_type = req.getParameter("join_type");
        
        String callno = req.getParameter("callno");
        String regno = req.getParameter("regno");
        String volinfo = req.getParameter("volinfo");
        String checkrecno = req.getParameter("checkrecno");
        
        String httpXML = "";
        String totalrows = req.getParameter("totalrows");
        
        // 匹配选择项，head表示首部匹配，whole表示全字匹配
        String match = req.getParameter("match");
        
        // Creates a session if none exists. An anonymous request therefore gets a new empty
        // session and is redirected, because "op" is absent.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        
        us.setLogtab("log_hold");
        
        // Default session XML, merged only into the showHoldingUpd page. The search and batch-form
        // branches replace it with their own SESSION documents.
        String sessionXML = us.getSessionXML();
        Connection con = null;
        
        try {
            // One connection per request. Every return path below, including the early returns
            // after privilege errors, passes through the finally block, which closes it if it is
            // still open.
            con = cp.getConnection();
            
            /*
             * 显示馆藏批处理查询页
             */
            if (cmdACT.equals("showHoldingUpd")) {
                
                // Showing the search page and running the search both need this search privilege.
                // The batch form, update and delete check HoldingUpd_batchHoldingUpd instead.
                if (!us.hasPriv("HoldingUpd_searchHoldingUpd")) {
                    xmlUtils.errorHTML(res, "您没有馆藏批处理查询的权限！");
                    return;
                }
                
                String UserLib = us.getLibcode(); // 当前用户所在图书馆
                // The code "999" lists every library and location. Any other code restricts the
                // library and location lists to the user's own library. The state and
                // circulation-type lists are the same in both cases.
                if (UserLib.equals("999")) { // 若是管理馆，选择全部图书馆代码，分馆代码

                    // Four select statements are joined into one string, separated by "]]", and
                    // passed together in a single DbUtil.doSEL call along with the mod and xsl
                    // parameters.
                    sql = "select libcode,simplename from p_libcode order by libcode asc]]  ";
                    
                    sql = new StringBuilder(sql).append("select libcode,localcode,name from p_local order by libcode asc, localcode asc ]] ").toString();

                    sql = new StringBuilder(sql).append("select statetype,statename from  p_holdstate order by statetype asc ]]  ").toString();
                    sql = new StringBuilder(sql).append("select cirtype,name from p_bctype order by cirtype asc").toString();


                } else { // 不为管理馆，即为图书馆，选择该图书馆及其所属分馆
                    // UserLib comes from the logged-in session, not from the request, so the
                    // library filter here cannot be changed by request parameters.
                    sql = new StringBuilder("select libcode,simplename from p_libcode where libcode = '").append(UserLib).append("' ]] ").toString();
                    sql = new StringBuilder(sql).append(" select libcode,localcode,name from p_local where libcode = '").append(UserLib).append("' order by localcode asc ]] ").toString();
                    
                    sql = new StringBuilder(sql).append(" select statetype,statename from  p_holdstate order by statetype asc ]] ").toString();
                    sql += " select cirtype,name  from p_bctype order by cirtype asc";
                }
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                
            }
            
            /*
             * 馆藏查询,查询结果要显示在馆藏提交页面上
             */
            else if (cmdACT.equals("searchHoldingUpd")) {
                
                if (!us.hasPriv("HoldingUpd_searchHoldingUpd")) {
                    xmlUtils.errorHTML(res, "您没有馆藏批处理查询的权限！");
                    return;
                }
                
                // 当前页码
                int pageNum = Integer.parseInt(req.getParameter("pageNum"));
                // pageNum, parsed just above, throws NumberFormatException when it is missing or
                // not numeric, which the catch rethrows as ServletException. The SESSION document
                // built next echoes every search input back to the page, so the form can be
                // refilled and the next page requested with the same criteria. CURPAGE holds
                // pageNum + 1, for example 2 after page 1. Raw parameter values are inserted, so a
                // missing parameter appears as the text null.
                String searchSign = req.getParameter("searchSign");
                // 重新计算下一页的页码
                sessionXML = new StringBuilder("<SESSION><SEARCHSIGN>").append(searchSign).append("</SEARCHSIGN><CURPAGE>").append(pageNum + 1).append("</CURPAGE>").toString();
                
                sessionXML = new StringBuilder(sessionXML).append("<ORGLIB>").append(orglib).append("</ORGLIB>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<CURLIB>").append(curlib).append("</CURLIB>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<ORGLOCAL>").append(orglocal).append("</ORGLOCAL>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<CURLOCAL>").append(curlocal).append("</CURLOCAL>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<STATETYPE>").append(statetype).append("</STATETYPE>").toString();
                
                sessionXML = new StringBuilder(sessionXML).append("<CIRTYPE>").append(cirtype).append("</CIRTYPE>").toString();
                
                sessionXML = new StringBuilder(sessionXML).append("<REGDATESTARTDATE>").append(regdateStartDate).append("</REGDATESTARTDATE>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<REGDATEENDDATE>").append(regdateEndDate).append("</REGDATEENDDATE>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL1>").append(col1).append("</COL1>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL1VAL1>").append(col1Val1).append("</COL1VAL1>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL1VAL2>").append(col1Val2).append("</COL1VAL2>").toString();
                
                sessionXML = new StringBuilder(sessionXML).append("<COL11>").append(col11).append("</COL11>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL11VAL1>").append(col11Val1).append("</COL11VAL1>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL11VAL2>").append(col11Val2).append("</COL11VAL2>").toString();
                
                sessionXML = new StringBuilder(sessionXML).append("<COL2>").append(col2).append("</COL2>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL2VAL1>").append(col2Val1).append("</COL2VAL1>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<COL2VAL2>").append(col2Val2).append("</COL2VAL2>").toString();
                sessionXML = new StringBuilder(sessionXML).append("<JOIN_TYPE>").append(join_type).append("</JOIN_TYPE>").toString();
                //增加批次
                sessionXML = new StringBuilder(sessionXML).append("<CHECHRECNO>").append(checkrecno).append("</CHECHRECNO>").toString();

                sessionXML = new StringBuilder(sessionXML).append("<MATCH>").append(match).append("</MATCH>").toString();
                
                sessionXML += "</SESSION>";
                
                // join_type is normalised only after the echo. The XML keeps the raw value, while
                // the SQL gets it padded with spaces: "and" becomes " and ", and a missing value
                // becomes "  ".
                if (join_type == null) {
                    join_type = "";
                }
                join_type = new StringBuilder(" ").append(join_type).append(" ").toString();
                
                // A missing parameter or "-1" means no dropdown selection and contributes nothing.
                // Any other value becomes an equality on the matching holding column. For example,
                // orglib "01" with join_type " and " gives "  and  hd.orglib = '01' ". The same
                // rule applies to curlib, orglocal, curlocal, statetype and cirtype below.
                if (orglib == null || orglib.equals("-1")) {
                    orglib = "";
                } else if (!orglib.equals("-1")) {
                    orglib = new StringBuilder(" ").append(join_type).append(" hd.orglib = '").append(StringUtil.changeForSafeSql(orglib)).append("' ").toString();
                }
                
                if (curlib == null || curlib.equals("-1")) {
                    curlib = "";
                } else if (!curlib.equals("-1")) {
                    curlib = new StringBuilder(" ").append(join_type).append("  hd.curlib = '").append(StringUtil.changeForSafeSql(curlib)).append("' ").toString();
                }
                
                if (orglocal == null || orglocal.equals("-1")) {
                    orglocal = "";
                } else if (!orglocal.equals("-1")) {
                    orglocal = new StringBuilder(" ").append(join_type).append(" hd.orglocal = '").append(StringUtil.changeForSafeSql(orglocal)).append("' ").toString();
                }
                
                if (curlocal == null || curlocal.equals("-1")) {
                    curlocal = "";
                } else if (!curlocal.equals("-1")) {
                    curlocal = new StringBuilder(" ").append(join_type).append(" hd.curlocal = '").append(StringUtil.changeForSafeSql(curlocal)).append("'  ").toString();
                }
                
                if (statetype == null || statetype.equals("-1")) {
                    statetype = "";
                } else if (!statetype.equals("-1")) {
                    statetype = new StringBuilder(" ").append(join_type).append(" hd.state = '").append(StringUtil.changeForSafeSql(statetype)).append("'  ").toString();
                }
                
                if ((cirtype == null) || (cirtype.equals("-1"))) {
                    cirtype = "";
                } else if (!cirtype.equals("-1")) {
                    cirtype = new StringBuilder(" ").append(join_type).append(" hd.cirtype = '").append(StringUtil.changeForSafeSql(cirtype)).append("' ").toString();
                }
                // Text inputs are turned from null into "", because getFilter and getFilterByDate
                // call equals on them and treat "" as not filled in. The column names col1, col2
                // and col11 get no such default.
                if (regdateStartDate == null) {
                    regdateStartDate = "";
                }
                if (regdateEndDate == null) {
                    regdateEndDate = "";
                }
                if (col1Val1 == null) {
                    col1Val1 = "";
                }
                if (col1Val2 == null) {
                    col1Val2 = "";
                }
                if (col11Val1 == null) {
                    col11Val1 = "";
                }
                if (col11Val2 == null) {
                    col11Val2 = "";
                }
                
                if (col2Val1 == null) {
                    col2Val1 = "";
                }
                if (col2Val2 == null) {
                    col2Val2 = "";
                }
                
                String sqlTemp = "";
                
                if (checkrecno == null) {
                    checkrecno = "";
                }
                //是否添加批次
                String checkrecnoSQL = "";
                // A non-blank batch number limits results to holdings whose checkrecno belongs to
                // a book_check row with that batchno, compared upper-cased on both sides. This
                // fragment always starts with " and", whatever join_type is.
                if (!checkrecno.trim().equals("")) {
                    checkrecnoSQL = new StringBuilder(" and hd.checkrecno in (select recno from book_check where upper(batchno)='").append(StringUtil.changeForSafeSql(checkrecno.toUpperCase())).append("')").toString();
                }
                
                //组合查询语句
                sql = "select hd.state,hd.curlib,hd.barcode,hd.callno,hd.singleprice,hd.curlocal,b.title,b.author,b.publisher,b.isbn ";
                
                sql = new StringBuilder(sql).append(" from holding hd,biblios b ").toString();
                
                sql = new StringBuilder(sql).append(" where hd.bookrecno = b.bookrecno").toString();

                //批次
                sql = new StringBuilder(sql).append(checkrecnoSQL).toString();
                
                // Fragment order is batch filter, dropdown equalities, date, then the col1, col2
                // and col11 conditions. Each fragment carries its own leading connective.
                sql = new StringBuilder(sql).append(orglib).append(curlib).append(orglocal).append(curlocal).append(statetype).append(cirtype).toString();
                sql = new StringBuilder(sql).append(getFilterByDate(regdateStartDate, regdateEndDate, join_type, match)).toString();
                sql = new StringBuilder(sql).append(getFilter(col1, col1Val1, col1Val2, join_type, match)).toString();
                sql = new StringBuilder(sql).append(getFilter(col2, col2Val1, col2Val2, join_type, match)).toString();
                sql = new StringBuilder(sql).append(getFilter(col11, col11Val1, col11Val2, join_type, match)).toString();


                // sqlTemp repeats the same fragments in the same order, but without the select
                // list, the biblios join or "hd.bookrecno = b.bookrecno". It therefore begins with
                // a connective and refers to holding only through hd and correlated subqueries,
                // which is the form the update and delete branches append after "where".
                sqlTemp = new StringBuilder(sqlTemp).append(checkrecnoSQL).toString();
                sqlTemp = new StringBuilder(sqlTemp).append(orglib).append(curlib).append(orglocal).append(curlocal).append(statetype).append(cirtype).toString();
                sqlTemp = new StringBuilder(sqlTemp).append(getFilterByDate(regdateStartDate, regdateEndDate, join_type, match)).toString();
                sqlTemp = new StringBuilder(sqlTemp).append(getFilter(col1, col1Val1, col1Val2, join_type, match)).toString();
                sqlTemp = new StringBuilder(sqlTemp).append(getFilter(col2, col2Val1, col2Val2, join_type, match)).toString();
                sqlTemp = new StringBuilder(sqlTemp).append(getFilter(col11, col11Val1, col11Val2, join_type, match)).toString();

                // Replaces any earlier saved search. resultHoldingUpd and deleteHoldingUpd act on
                // whatever search last ran in this session, not on the page currently displayed.
                session.putValue("sql", sqlTemp);
                
                // Fetches page pageNum of totalNum rows. A result of "-1" or "0" is treated as no
                // rows found.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, totalNum, pageNum);
                
                if (xmlString.equals("-1") || xmlString.equals("0")) {//没查询到结果
                    xmlUtils.errorHTML(res, "找不到你要查询的内容，请再确定好查询范围，再查询！", "../common/errorOutReservationHTML.xsl");
                    return;
                } else {
                    // When a batch number was searched, a CHKRECNO block flagged 1 and naming the
                    // batch is merged into the result before the session XML.
                    if (!checkrecno.trim().equals("")) {//增加组合
                        StringBuffer chkrecno = new StringBuffer();
                        chkrecno.append("<CHKRECNO>");
                        chkrecno.append("<CHKRECNOFLAG>1</CHKRECNOFLAG>");
                        chkrecno.append(new StringBuilder("<CHKRECNONAME>").append(checkrecno).append("</CHKRECNONAME>").toString());
                        chkrecno.append("</CHKRECNO>");

                        xmlString = xmlUtils.xmlMerg(xmlString, chkrecno.toString());
                    }
                }
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                
            }
            /*
             * 显示批量库提交界面
             */
            
            else if (cmdACT.equals("batchHoldingUpd")) {
                
                if (!us.hasPriv("HoldingUpd_batchHoldingUpd")) {
                    xmlUtils.errorHTML(res, "您没有馆藏批处理的权限！");
                    return;
                }
                
                String UserLib = us.getLibcode(); // 当前用户所在图书馆
                if (UserLib.equals("999")) { // 若是管理馆，选择全部图书馆代码，分馆代码
                    
                    sql = "select libcode,simplename from p_libcode order by libcode asc]]  ";

                    sql = new StringBuilder(sql).append("select libcode,localcode,name from p_local order by libcode asc, localcode asc ]] ").toString();
                    

                    // Same lists as in the showHoldingUpd branch. Here the order by clauses omit
                    // asc, but ascending is the SQL default, so the order is the same.
                    sql = new StringBuilder(sql).append("select statetype,statename from  p_holdstate order by statetype ]]  ").toString();
                    sql = new StringBuilder(sql).append("select cirtype,name from p_bctype order by cirtype").toString();

                } else {// 不为管理馆，即为图书馆，选择该图书馆及其所属分馆
                    sql = new StringBuilder("select libcode,simplename from p_libcode where libcode = '").append(UserLib).append("'  ]] ").toString();
                    sql = new StringBuilder(sql).append(" select libcode,localcode,name from p_local where libcode = '").append(UserLib).append("' order by localcode ]] ").toString();

                    sql = new StringBuilder(sql).append(" select statetype,statename from  p_holdstate order by statetype ]] ").toString();
                    sql = new StringBuilder(sql).append(" select cirtype,name  from p_bctype order by cirtype").toString();
                }
                
                // Only the totalrows parameter is passed through, replacing the user's session XML
                // on this page.
                sessionXML = new StringBuilder("<SESSION><TOTALROWS>").append(totalrows).append("</TOTALROWS></SESSION>").toString();
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            }
            /*
             * 馆藏批量处理结果
             */
            else if (cmdACT.equals("resultHoldingUpd")) {
                
                if (!us.hasPriv("HoldingUpd_batchHoldingUpd")) {
                    xmlUtils.errorHTML(res, "您没有馆藏批处理的权限！");
                    return;
                }
                
                // fieldStr collects the SET list as comma-separated assignments. Each dropdown
                // contributes only when present and not "-1", and each text field only when
                // non-empty. The first assignment has no comma and later ones start with one. For
                // example, orglib "A" and statetype "2" give hd.orglib='A',hd.state='2'.
                String fieldStr = "";
                
                if (orglib == null || orglib.equals("-1")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else if (!orglib.equals("-1")) {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.orglib='").append(StringUtil.changeForSafeSql(orglib)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.orglib='").append(StringUtil.changeForSafeSql(orglib)).append("'").toString();
                    }
                }
                
                if (curlib == null || curlib.equals("-1")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else if (!curlib.equals("-1")) {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.curlib='").append(StringUtil.changeForSafeSql(curlib)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.curlib='").append(StringUtil.changeForSafeSql(curlib)).append("'").toString();
                    }
                }
                
                if (orglocal == null || orglocal.equals("-1")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else if (!orglocal.equals("-1")) {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.orglocal='").append(StringUtil.changeForSafeSql(orglocal)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.orglocal='").append(StringUtil.changeForSafeSql(orglocal)).append("'").toString();
                    }
                }
                
                if (curlocal == null || curlocal.equals("-1")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else if (!curlocal.equals("-1")) {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.curlocal='").append(StringUtil.changeForSafeSql(curlocal)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.curlocal='").append(StringUtil.changeForSafeSql(curlocal)).append("'").toString();
                    }
                }
                
                if (statetype == null || statetype.equals("-1")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else if (!statetype.equals("-1")) {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.state='").append(StringUtil.changeForSafeSql(statetype)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.state='").append(StringUtil.changeForSafeSql(statetype)).append("'").toString();
                    }
                }
                
                if (cirtype == null || cirtype.equals("-1")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else if (!cirtype.equals("-1")) {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.cirtype='").append(StringUtil.changeForSafeSql(cirtype)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.cirtype='").append(StringUtil.changeForSafeSql(cirtype)).append("'").toString();
                    }
                }
                // The start-date parameter becomes the new registration date, parsed as
                // yyyy-MM-dd. The end date plays no part in this branch.
                if (regdateStartDate == null || regdateStartDate.equals("")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.regdate=to_date('").append(StringUtil.changeForSafeSql(regdateStartDate)).append("','yyyy-MM-dd')").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.regdate=to_date('").append(StringUtil.changeForSafeSql(regdateStartDate)).append("','yyyy-MM-dd')").toString();
                    }
                }
                
                if (callno == null || callno.equals("")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.callno='").append(StringUtil.changeForSafeSql(callno)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.callno='").append(StringUtil.changeForSafeSql(callno)).append("'").toString();
                    }
                }
                
                if (regno == null || regno.equals("")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.regno='").append(StringUtil.changeForSafeSql(regno)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.regno='").append(StringUtil.changeForSafeSql(regno)).append("'").toString();
                    }
                }
                
                if (volinfo == null || volinfo.equals("")) {
                    fieldStr = new StringBuilder(fieldStr).toString();
                } else {
                    if (fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append("hd.volinfo='").append(StringUtil.changeForSafeSql(volinfo)).append("'").toString();
                    } else {
                        fieldStr = new StringBuilder(fieldStr).append(",hd.volinfo='").append(StringUtil.changeForSafeSql(volinfo)).append("'").toString();
                    }
                }
                
                // One more column can be set by name. It is applied only when both the name and
                // the value are non-blank after trimming.
                String selectColumn = req.getParameter("selectColumn");
                String selectValue = req.getParameter("selectValue");
                
                if (selectColumn == null) {
                    selectColumn = "";
                }
                if (selectValue == null) {
                    selectValue = "";
                }
                // The column name is placed in the SQL without quotes, so it goes through
                // checkColumn. An invalid name throws and aborts the request before any statement
                // runs.
                if (!selectColumn.trim().equals("") && !selectValue.trim().equals("")) {
                    if (!fieldStr.equals("")) {
                        fieldStr = new StringBuilder(fieldStr).append(",").toString();
                    }
                    
                    // 数值型字段也加引号，由数据库隐式转换
                    fieldStr = new StringBuilder(fieldStr).append(checkColumn(selectColumn)).append("='").append(StringUtil.changeForSafeSql(selectValue)).append("'").toString();
                    
                }
                
                //查询条件
                Object sqlValue = session.getValue("sql");
                // A missing saved condition means no search has run in this session. The user is
                // sent back to the search page and nothing is updated. The connection is closed
                // here because the method returns early.
                String sqlWhere = sqlValue == null ? null : sqlValue.toString();
                if (sqlWhere == null) {
                    res.sendRedirect("HoldingUpd?cmdACT=showHoldingUpd&mod=batchXSL&xsl=showHoldingUpd.xsl");
                    con.close();
                    return;
                }
                sqlWhere = sqlWhere.trim();
                
                //更新语句
                sql = "update holding hd ";

                sql = new StringBuilder(sql).append(" set ").append(fieldStr).toString();

                // An empty saved condition, from a search with no criteria, leaves the update
                // without a where clause, so it applies to every holding row.
                if (!sqlWhere.equals("")) {
                    sql = new StringBuilder(sql).append(" where  ").append(subConditionStr(sqlWhere)).toString();
                }
                
                // The result is treated as failure only when it is exactly "-1", the whole string
                // the pattern matches. Any other value is shown as the changed row count and
                // logged under service code 20106.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "馆藏批修改记录操作失败!!!");
                    
                } else {
                    us.log(con, "20106", (retString), "", "", ""); //记录服务类型到日志 馆藏批修改记录操作

                    xmlUtils.errorHTML(res, new StringBuilder("馆藏批修改记录操作成功 !(修改条数：").append(retString).append(")").toString());
                }
                
            }
            /*
             * 删除搜索到的馆藏data
             */
            else if (cmdACT.equals("deleteHoldingUpd")) {
                
                if (!us.hasPriv("HoldingUpd_batchHoldingUpd")) {
                    xmlUtils.errorHTML(res, "您没有馆藏批处理的权限！");
                    return;
                }
                
                //查询条件
                Object sqlValue = session.getValue("sql");
                // Same guard as in the update branch: without a saved search nothing is deleted
                // and the user is redirected to the search page.
                String sqlWhere = sqlValue == null ? null : sqlValue.toString();
                if (sqlWhere == null) {
                    res.sendRedirect("HoldingUpd?cmdACT=showHoldingUpd&mod=batchXSL&xsl=showHoldingUpd.xsl");
                    con.close();
                    return;
                }
                sqlWhere = sqlWhere.trim();
                
                //删除语句
                sql = new StringBuilder("delete from holding hd where ").append(subConditionStr(sqlWhere)).toString();
                retString = DbUtil.doDML(con, sql, mod);
                String message = "";
                
                // Unlike the update branch, a count of "0" also counts as failure here. The
                // message is rendered through showXSLPage with the request's xsl parameter.
                if (retString.matches("-1") || retString.matches("0")) {
                    message = "馆藏批删除失败!!!";
                } else {
                    us.log(con, "20107", (retString), "", "", ""); //记录服务类型到日志 馆藏批删除成功
                    message = new StringBuilder("馆藏批删除").append(retString).append("条成功!").toString();
                }
                xmlUtils.showXSLPage(res, new StringBuilder("<ROWSET><MESSAGE>").append(message).append("</MESSAGE></ROWSET>").toString(), xsl);
                
            }
            
            // Close on the normal path. The finally block repeats the close only when this line
            // was skipped by an early return or an exception.
            con.close();
        }  catch (Exception e) {
            // Only e.toString() is kept, so the original stack trace is not attached to the
            // ServletException.
            throw new ServletException(e.toString());
        }  finally {
            try {
                // Errors while closing are ignored, so they cannot replace an exception already
                // leaving the try.
                if (con != null) {
                    if (!con.isClosed()) {
                        con.close();
                    }
                }
                
            } catch (SQLException sqle) {
                
            }
        }
    }
    
    
    /**
     * GET and POST are handled identically. Every command therefore also works from a plain link,
     * which the redirects to HoldingUpd?cmdACT=showHoldingUpd rely on.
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
