/*
 * Serves an admin screen for two tables, navigator entries and reader book reviews, through a
 * single request handler. Every GET or POST goes to processRequest. It requires a UserSession
 * under the session attribute "op", borrows a Connection from the shared DbConnectionCache, and
 * dispatches on the cmdACT parameter, checking a named privilege before each action. SQL is built
 * as strings, with request values passed through sqlText or sqlNumber. Results come back as XML
 * from DbUtil and are shown with the requested xsl, or, for one list, forwarded to a JSP, while
 * the finally block closes any connection still open.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbImplJDBC;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * One servlet instance serves concurrent requests, so per-request data lives in local variables of
 * processRequest and the connection cache is the only field.
 */
public class Config extends HttpServlet {

    /**
     * Set once in init and read by every request; each request takes its own Connection from it
     * and closes it before returning.
     */
    DbConnectionCache cp;    

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try{
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    @Override
    public void destroy() {
    }
    
    /**
     * Control path: set UTF-8 decoding, disable caching, reject requests without a login session,
     * then run at most one cmdACT branch on one connection. An unknown cmdACT runs no branch and
     * writes nothing to the response. A missing cmdACT throws a NullPointerException at the first
     * equals and lands in the catch block.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must run before the first getParameter call, because parameters are decoded on first
        // access; set later, it has no effect and non-ASCII form values would be misread.
        req.setCharacterEncoding("UTF-8");

        // 设置缓存头
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        // Expires 0 together with the two no-cache headers keeps HTTP/1.0 and HTTP/1.1 clients and
        // proxies from reusing a stale list after an add, update or delete.
        res.setDateHeader("Expires", 0);

        String xmlString = "";
        String retString = "";
        String cmdACT = req.getParameter("cmdACT");
        String xsl = req.getParameter("xsl");
        String sql = "";        
        
        // getSession(true) never returns null, so the login check rests on the "op" attribute
        // alone; a freshly created session has no such attribute and is redirected.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if(us == null){
            res.sendRedirect("noLogin.html");
            return;
        }
        us.setLogtab("log_sys");
        // sessionXML is merged into the navigator pages and the export page, and userLib scopes
        // the navigator queries.
        String sessionXML = us.getSessionXML();
        String userLib = us.getLibcode();
        
        // Declared outside the try so the finally block can close it, whichever branch or
        // exception ends the request.
        Connection con = null;
        try{
            con = cp.getConnection();
            us.setLogtab("log_sys");
            // Each branch checks its own privilege first. On refusal it closes the connection and
            // returns before any SQL runs, and the finally block then finds the connection closed
            // and skips a second close.
            if(cmdACT.equals("listNavigator")){
                if(!us.hasPriv("Config_listNavigator")){
                    xmlUtils.errorHTML(res, "您没有读者导读管理的权限！");
                    con.close();
                    return;
                }
                // A userLib of "999" lists all navigator rows, all libcodes and all local codes;
                // any other value filters each of the three queries by that libcode. The three
                // SELECTs travel as one string separated by ]], and DbUtil.doSEL receives them in
                // batchXSL mode. The same block is rebuilt after add, update and delete, so each
                // of those actions returns the refreshed list.
                if(userLib.equals("999"))
                    sql = "select a.*, rowid from navigator a "
                            + "]] select libcode,simplename from p_libcode "
                            + "]] select localcode,name from p_local";
                else
                    sql = new StringBuilder("select a.*, rowid from navigator a where a.libcode='")
                        .append(userLib).append("'")
                        .append(" ]] select libcode,simplename from p_libcode where libcode='")
                        .append(userLib).append("'")
                        .append(" ]] select localcode,name from p_local where libcode='")
                        .append(userLib).append("'").toString();

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                // xmlMerg joins the query XML with the session XML before showXMLPage writes the
                // page; the xsl name from the request was already handed to doSEL.
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if(cmdACT.equals("addNavigator")){
                if(!us.hasPriv("Config_addNavigator")){
                    xmlUtils.errorHTML(res, "您没有添加读者导读记录的权限！");
                    con.close();
                    return;
                }
                String libCode = req.getParameter("LIBCODE");
                String localCode = req.getParameter("LOCALCODE");
                String httpURL = req.getParameter("HTTPURL");
                String sign = req.getParameter("SIGN");
                String content = req.getParameter("CONTENT");
                // trimToEmpty turns a missing CONTENT into an empty string, so content is never
                // null. Its quotes are doubled here by hand, e.g. it's becomes it''s, which is why
                // it is appended below without sqlText.
                content = StringUtils.trimToEmpty(content);
                content = content.replaceAll("'", "''");
                String checkSql = "";
                String msg = "";
                // The duplicate check depends on SIGN: with sign 1, a libcode may have one sign=1
                // row; otherwise a localcode may appear once. A missing SIGN throws a
                // NullPointerException here. The codes are passed through escapeText because msg
                // is embedded in XML later.
                if(sign.equals("1")){
                    checkSql = new StringBuilder("select count(*) from navigator where sign=1 and libcode='")
                            .append(sqlText(libCode)).append("'").toString();
                    msg = new StringBuilder("分馆代码为：").append(xmlUtils.escapeText(libCode)).append(" 的信息已经存在。不能重复添加！").toString();
                }
                else{
                    checkSql = new StringBuilder("select count(*) from navigator where localcode='")
                            .append(sqlText(localCode)).append("'").toString();
                    msg = new StringBuilder("馆藏代码为：").append(xmlUtils.escapeText(localCode)).append(" 的信息已经存在。不能重复添加！").toString();
                }
                // sqlSELECT returns the count as a string; when it equals "1" the insert is
                // skipped and msg becomes a failure message naming the duplicate code.
                String retStr = DbUtil.sqlSELECT(con, checkSql);
                if(retStr.equals("1")){
                    msg = new StringBuilder("添加记录失败。原因：").append(msg).toString();
                }
                else{
                    // sign goes through sqlNumber and is written unquoted, so non-numeric text
                    // throws NumberFormatException before the insert runs.
                    sql = new StringBuilder("insert into navigator (libcode, localcode, httpurl, sign, content) values ('")
                            .append(sqlText(libCode)).append("','")
                            .append(sqlText(localCode)).append("','")
                            .append(sqlText(httpURL)).append("',")
                            .append(sqlNumber(sign)).append(",'")
                            .append(content).append("')").toString();
                    // doDML returns "-1" on failure; any other string counts as success, and only
                    // then is the add logged under 03101 with the raw LIBCODE and LOCALCODE
                    // parameters.
                    retString = DbUtil.doDML(con, sql, "oneDML");

                    if(retString.equals("-1"))
                        msg = "新增记录操作失败!";
                    else{
                        msg = "新增记录操作成功!";
                        us.log(con,"03101","null",req.getParameter("LIBCODE"),req.getParameter("LOCALCODE"),"");
                    }
                }

                if(userLib.equals("999"))
                    sql = "select a.*, rowid from navigator a "
                            + "]] select libcode,simplename from p_libcode "
                            + "]] select localcode,name from p_local";
                else
                    sql = new StringBuilder("select a.*, rowid from navigator a where a.libcode='")
                            .append(userLib).append("'")
                            .append(" ]] select libcode,simplename from p_libcode where libcode='")
                            .append(userLib).append("'")
                            .append(" ]] select localcode,name from p_local where libcode='")
                            .append(userLib).append("'").toString();

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                // The outcome text is added as a HANDLE element next to the list XML, so one page
                // carries both the refreshed list and the result of the add.
                xmlString = xmlUtils.xmlMerg(xmlString,
                        new StringBuilder("<HANDLE>").append(msg).append("</HANDLE>").toString());
                xmlUtils.showXMLPage(res,xmlString);
            }
            else if(cmdACT.equals("editNavigator")){
                if(!us.hasPriv("Config_updateNavigator")){
                    xmlUtils.errorHTML(res, "您没有修改读者导读记录的权限！");
                    con.close();
                    return;
                }
                String rowid = req.getParameter("ROWID");
                // For userLib "999", libLimit is empty and both lookup lists are unfiltered;
                // otherwise it adds a where clause to both lookup queries, while the navigator row
                // is chosen by ROWID alone.
                String libLimit = userLib.equals("999") ? "" 
                        : new StringBuilder(" where libcode='").append(userLib).append("'").toString();
                sql = new StringBuilder("select a.*, rowid from navigator a where rowid='")
                        .append(sqlText(rowid)).append("'")
                        .append(" ]] select libcode, simplename from p_libcode")
                        .append(libLimit)
                        .append(" ]] select localcode, name from p_local")
                        .append(libLimit).toString();

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res,xmlString);
            }else if(cmdACT.equals("updateNavigator")){
                if(!us.hasPriv("Config_updateNavigator")){
                    xmlUtils.errorHTML(res, "您没有修改读者导读记录的权限！");
                    con.close();
                    return;
                }
                String libCode = req.getParameter("LIBCODE");
                String localCode = req.getParameter("LOCALCODE");
                String httpURL = req.getParameter("HTTPURL");
                String rowid = req.getParameter("ROWID");
                String content = req.getParameter("CONTENT");
                content = StringUtils.trimToEmpty(content);
                content = content.replaceAll("'", "''");
                String msg = "";

                // Every column except sign is rewritten from the request, and sign keeps its
                // stored value. The row is addressed by ROWID, so an unknown rowid matches no row.
                sql = new StringBuilder("update navigator set localcode='")
                        .append(sqlText(localCode)).append("',libcode='")
                        .append(sqlText(libCode)).append("',")
                        .append("httpurl='")
                        .append(sqlText(httpURL)).append("',content='")
                        .append(content).append("' where rowid='")
                        .append(sqlText(rowid)).append("'").toString();
                retString = DbUtil.doDML(con, sql, "oneDML");
                // matches("-1") is a regex that accepts only the exact text -1, so it works like
                // equals for this result; on success the change is logged under 03102.
                if(retString.matches("-1"))
                    msg = "修改记录操作失败!";
                else{
                    us.log(con,"03102","null",req.getParameter("LIBCODE"),req.getParameter("LOCALCODE"),"");
                    msg = "修改记录操作成功!";
                }

                if(userLib.equals("999"))
                    sql = "select a.*, rowid from navigator a "
                            + "]] select libcode,simplename from p_libcode "
                            + "]] select localcode,name from p_local";
                else
                    sql = new StringBuilder("select a.*, rowid from navigator a where a.libcode='")
                            .append(userLib).append("'")
                            .append(" ]] select libcode,simplename from p_libcode where libcode='")
                            .append(userLib).append("'")
                            .append(" ]] select localcode,name from p_local where libcode='")
                            .append(userLib).append("'").toString();
                
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString,
                        new StringBuilder("<HANDLE>").append(msg).append("</HANDLE>").toString());
                xmlUtils.showXMLPage(res,xmlString);
            }else if(cmdACT.equals("delNavigator")){
                if(!us.hasPriv("Config_deleteNavigator")){
                    xmlUtils.errorHTML(res, "您没有删除读者导读记录的权限！");
                    con.close();
                    return;
                }
                String rowid = req.getParameter("ROWID");
                sql = new StringBuilder("delete from navigator where rowid='")
                        .append(sqlText(rowid)).append("'").toString();
                retString = DbUtil.doDML(con, sql, "oneDML");
                String msg = "";
                if(retString.matches("-1"))
                    msg = "删除记录操作失败!";
                else{
                    // The delete is logged with the rowid in place of library codes.
                    us.log(con,"03103","null",rowid,"","");
                    msg = "删除记录操作成功!";
                }

                if(userLib.equals("999"))
                    sql = "select a.*, rowid from navigator a "
                            + "]] select libcode,simplename from p_libcode "
                            + "]] select localcode,name from p_local";
                else
                    sql = new StringBuilder("select a.*, rowid from navigator a where a.libcode='")
                            .append(userLib).append("'")
                            .append(" ]] select libcode,simplename from p_libcode where libcode='")
                            .append(userLib).append("'")
                            .append(" ]] select localcode,name from p_local where libcode='")
                            .append(userLib).append("'").toString();
                // The reload after a delete always uses listNAVIGATOR.xsl, replacing any xsl sent
                // with the delete request.
                xsl = "listNAVIGATOR.xsl";

                xmlString = DbUtil.doSEL(con, sql, "batchXSL",xsl);
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString,
                        new StringBuilder("<HANDLE>").append(msg).append("</HANDLE>").toString());
                xmlUtils.showXMLPage(res,xmlString);
            }

            // Starts a second chain; a cmdACT already handled above matches none of these names,
            // so at most one action runs per request.
            if(cmdACT.equals("bookReviewExport")){
                if(!us.hasPriv("Config_bookReviewList")){
                    xmlUtils.errorHTML(res, "您没有输出读者书评列表的权限！");
                    con.close();
                    return;
                }
                
                // The export form gets only the libcode list, fetched by a single query in oneXSL
                // mode.
                sql = "select libcode,simplename from p_libcode";
                xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if(cmdACT.equals("bookReviewList")){
                if(!us.hasPriv("Config_bookReviewList")){
                    xmlUtils.errorHTML(res, "您没有输出读者书评列表的权限！");
                    con.close();
                    return;
                }
                
                String checkupStr = req.getParameter("checkup");
                String startDate = req.getParameter("STARDATE");
                String endDate = req.getParameter("ENDDATE");
                String offsetStr = req.getParameter("offset");

                int offset = 0;
                // Page size is fixed at 10 rows. checkup and offset default to 0 when absent, and
                // non-numeric values throw NumberFormatException, ending in the generic error
                // page.
                int returnRows = 10;
                int checkup = 0;

                if(checkupStr != null)
                    checkup = Integer.parseInt(checkupStr);
                if(offsetStr != null)
                    offset = Integer.parseInt(offsetStr);

                int totalRows = DbImplJDBC.getAdminBookReviewsNumber(con, startDate, endDate, checkup);
                // An offset beyond the total is rejected, e.g. 25 reviews with offset 30. Offset
                // 25 passes this test and then relies on the empty-result check below.
                if(offset > totalRows){
                	String message = "记录查询偏移量大于记录总数。";
                	xmlUtils.errorHTML(res, message);
                    con.close();
                	return;
                }                

                Collection bookReviewBeans = DbImplJDBC.getAdminBookReviewsLimit(con, startDate, endDate, checkup, offset, returnRows);
                // A null or empty collection shows a no-records message instead of forwarding to
                // the JSP.
                if(bookReviewBeans == null || bookReviewBeans.size() == 0){
                	String message = "查找不到记录。";
                	xmlUtils.errorHTML(res, message);
                    con.close();
                	return;
                }

                // The JSP reads the beans, the total and the filters from these request
                // attributes; the ints are boxed for setAttribute.
                req.setAttribute("BookReviewBeans", bookReviewBeans);
                req.setAttribute("TotalRows", new Integer(totalRows));
                req.setAttribute("Checkup", new Integer(checkup));
                req.setAttribute("StartDate", startDate);
                req.setAttribute("EndDate", endDate);

                // After the forward returns, control falls through to the close at the end of the
                // try.
                req.getRequestDispatcher("../additional/listBookReview.jsp")
                                        .forward(req, res);
            }
            else if(cmdACT.equals("bookReviewList2")){
                if(!us.hasPriv("Config_bookReviewList")){
                    xmlUtils.errorHTML(res, "您没有输出读者书评列表的权限！");
                    con.close();
                    return;
                }
                String checkup = req.getParameter("checkup");
                String rowsStr = req.getParameter("raws");
                String pageStr = req.getParameter("pageNo");
                String startDate = req.getParameter("STARDATE");
                String endDate = req.getParameter("ENDDATE");
                
                int pagerows = 0;
                // pageNo arrives one-based and is turned into a zero-based index: pageNo 3 gives
                // page 2, and CURPAGE later writes page + 1 = 3 back.
                int page = 1;
                if(rowsStr != null)
                    pagerows = Integer.parseInt(rowsStr);
                if(pageStr != null)
                    page = Integer.parseInt(pageStr) - 1;

                // checkup 为 "2" 时不按审批状态过滤
                String checkupLimit = "";
                // checkup must be present, because null throws at equals. Any value other than "2"
                // is normalized by sqlNumber into an equality filter, e.g. "0" adds and
                // a.checkup=0.
                if(!checkup.equals("2"))
                    checkupLimit = new StringBuilder(" and a.checkup=").append(sqlNumber(checkup)).toString();

                // STARDATE and ENDDATE must match YYYY-MM-DD HH24:MI:SS for TO_DATE, and between
                // includes both bounds. The join to biblios drops reviews whose bookrecno has no
                // biblios row, and the newest reviews come first.
                sql = new StringBuilder("select a.rowid, a.rdid, a.title, a.rate, a.content, ")
                        .append("TO_CHAR(a.createtime,'YYYY-MM-DD HH24:MI:SS') as createtime,")
                        .append("a.checkup,b.title as bookname from book_review a, biblios b ")
                        .append(" where a.createtime between TO_DATE('").append(sqlText(startDate))
                        .append("','YYYY-MM-DD HH24:MI:SS') and TO_DATE('").append(sqlText(endDate))
                        .append("','YYYY-MM-DD HH24:MI:SS') and a.bookrecno=b.bookrecno")
                        .append(checkupLimit)
                        .append(" order by a.createtime desc").toString();

                // xmlAdmin receives the page size and zero-based page index along with the query;
                // a result of "-1" or "0" is treated as no matching rows.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, pagerows, page);
                if(xmlString.equals("-1") || xmlString.equals("0")){
                    xmlUtils.errorHTML(res, "没有符合条件的记录!");
                    con.close();
                    return;
                }

                // The SEARCH block echoes the current page and the filters into the XML beside the
                // results; the dates are escaped for XML, while CHECKUP and RAWS are copied as
                // sent.
                StringBuffer searchBuff = new StringBuffer();
                searchBuff.append("<SEARCH>");
                searchBuff.append("<CURPAGE>").append(page + 1).append("</CURPAGE>");
                searchBuff.append("<CHECKUP>").append(checkup).append("</CHECKUP>");
                searchBuff.append("<RAWS>").append(rowsStr).append("</RAWS>");
                searchBuff.append("<STARTDATE>").append(xmlUtils.escapeText(startDate)).append("</STARTDATE>");
                searchBuff.append("<ENDDATE>").append(xmlUtils.escapeText(endDate)).append("</ENDDATE>");
                searchBuff.append("</SEARCH>");

                xmlString = xmlUtils.xmlMerg(xmlString, searchBuff.toString());
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if(cmdACT.equals("editBookReview")){
                if(!us.hasPriv("Config_updateBookReview")){
                    xmlUtils.errorHTML(res, "您没有修改读者书评的权限！");
                    con.close();
                    return;
                }
                
                String id = req.getParameter("id");
                String bookSql = new StringBuilder("select a.id, a.bookrecno, a.title, a.rdid, a.content, ")
                        .append("TO_CHAR(a.createtime,'YYYY-MM-DD HH24:MI:SS') as createtime, a.rate, ")
                        .append("a.checkup, b.title as bookname from book_review a, biblios b where ")
                        .append("a.id='").append(sqlText(id)).append("' ")
                        .append("and a.bookrecno=b.bookrecno").toString();

                
                // Unlike the navigator pages, the review edit page gets no session XML merged into
                // it.
                xmlString = DbUtil.doSEL(con, bookSql, "oneXSL", xsl);
                
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if(cmdACT.equals("updateBookReview")){
                if(!us.hasPriv("Config_updateBookReview")){
                    xmlUtils.errorHTML(res, "您没有修改读者书评的权限！");
                    con.close();
                    return;
                }
                
                // StringUtils.replace doubles single quotes in title and content, and returns null
                // for a missing parameter, which StringBuilder would write as the text null.
                String title = StringUtils.replace(req.getParameter("title"), "'", "''");
                String rate = req.getParameter("rate");
                String content = StringUtils.replace(req.getParameter("content"), "'", "''");
                String id = req.getParameter("id");

                // 修改后的书评 checkup 置为 1，createtime 更新为 SYSDATE
                String updateSql = new StringBuilder("update book_review set title='").append(title)
                            .append("',rate=").append(sqlNumber(rate))
                            .append(",content='").append(content)
                            .append("',checkup=1,createtime=SYSDATE ")
                            .append("where  id='").append(sqlText(id)).append("'").toString();
                // Only "-1" from doDML counts as failure; either way the message below names the
                // outcome.
                String retStr = DbUtil.doDML(con, updateSql, "oneDML");
                String message = "";
                if(!retStr.equals("-1"))
                    message = "您的书评信息已经提交成功。";
                else
                    message = "您的书评信息已经提交失败。";

                // errorHTML serves as the message page for success and failure alike, after which
                // the connection is closed at the end of the try.
                xmlUtils.errorHTML(res, message);
            }
            else if(cmdACT.equals("deleteBookReview")){
                if(!us.hasPriv("Config_deleteBookReview")){
                    xmlUtils.errorHTML(res, "您没有删除读者书评的权限！");
                    con.close();
                    return;
                }
                
                String id = req.getParameter("id");

                String deleteSql = new StringBuilder("delete from book_review ").append("where id='")
                            .append(sqlText(id)).append("'").toString();
                String retStr = DbUtil.doDML(con, deleteSql, "oneDML");
                String message = "";
                if(!retStr.equals("-1"))
                    message = "您的书评信息删除成功。";
                else
                    message = "您的书评信息删除失败。";

                xmlUtils.errorHTML(res, message);
            }
            else if(cmdACT.equals("checkupBookReview")){
                if(!us.hasPriv("Config_checkupBookReview")){
                    xmlUtils.errorHTML(res, "您没有审批读者书评的权限！");
                    con.close();
                    return;
                }
                
                String id = req.getParameter("id");
                String checkup = req.getParameter("checkup");    // "1" 为审批，其他为取消审批

                // checkup goes through sqlNumber, so any numeric value is stored as given; "1" and
                // other values differ only in the wording of the message.
                String updateSql = new StringBuilder("update book_review set checkup=")
                                    .append(sqlNumber(checkup)).append(" where id='").append(sqlText(id)).append("'").toString();
                String retStr = DbUtil.doDML(con, updateSql, "oneDML");
                String message = "";
                if(!retStr.equals("-1")){
                    if(checkup.equals("1"))
                        message = "您的书评信息审批成功。";
                    else
                        message = "您的书评信息取消审批成功。";
                }
                else{
                    if(checkup.equals("1"))
                        message = "您的书评信息审批失败。";
                    else
                        message = "您的书评信息取消审批失败。";
                }

                xmlUtils.errorHTML(res, message);
            }

            // Normal close for branches that did not return early; the finally block skips it once
            // the connection is closed.
            con.close();
        }catch(Exception e){
            // Any exception from parsing, SQL or a missing parameter ends here with one generic
            // message page that does not show the cause.
            xmlUtils.errorHTML(res, "安全页面！");
            return;
        } finally {
            // Closes a connection left open by an exception. isClosed avoids a second close after
            // the normal paths, and a SQLException from closing is ignored so it cannot replace
            // the response already sent.
            try {
                if (con != null && (!con.isClosed())) {
                    con.close();
                }
            } catch (SQLException e) { }
        }    


    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share one path, so every action accepts either method.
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
     * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. it's becomes
     * it''s; StringUtils.replace returns null for null.
     */
    private static String sqlText(String value) {
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Normalizes a numeric parameter for unquoted use in SQL. Blank values, including null and
     * whitespace, are returned unchanged. Anything else is trimmed and parsed by BigDecimal, so "
     * 2 " gives "2" and "1e2" gives "100", while non-numeric text throws NumberFormatException,
     * which processRequest turns into its generic error page.
     */
    private static String sqlNumber(String value) {
        if (StringUtils.isBlank(value))
            return value;
        return new java.math.BigDecimal(value.trim()).toPlainString();
    }

}
