/*
 * Serves spreadsheet downloads of database query results to a logged-in user. processRequest
 * checks the session's UserSession and borrows a connection from the cache that init obtained. It
 * then picks an export branch from the type parameter, and each branch is guarded by its own
 * privilege. A branch either streams rows straight to the response through DBsta.saveList with the
 * output stream, or sets a string that is written as GBK bytes at the end; a missing privilege
 * turns that string into a message instead. GET and POST share this path, and destroy closes the
 * cache.
 */
package com.selledor.servlets;

import com.selledor.utils.DBsta;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.EleReadingUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One connection cache is shared by all requests; every other value is a local inside
 * processRequest, so requests share no other state in fields.
 */
public class ACQSaveReport extends HttpServlet {
    /**
     * Set once in init. It stays null if getInstance throws, and init then fails with a
     * ServletException.
     */
    DbConnectionCache cp = null;

    /** 
     * Init the cache.
     * @param config ServletConfig
     * @throws ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance( );
        }
        catch (Exception e) {
            // Only the exception text is kept. Throwing from init keeps the container from putting
            // the servlet in service.
            throw new ServletException(e.toString( ));
        }
    }

    /**
     *
     * Process the HTTP request
     */
    public void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException,
                                                                                      IOException {
        // Must run before the first getParameter call; otherwise parameters could already be
        // decoded with the container default instead of UTF-8.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control","no-cache");
        res.setHeader("Pragma","no-cache");
        res.setDateHeader ("Expires", 0);
        HttpSession session = req.getSession(true);
        // The "op" attribute holds the logged-in user, and its hasPriv checks gate every export
        // branch below.
        UserSession us = (UserSession)session.getAttribute("op");
        if (us == null) {
            // With no user in the session, nothing is exported and no connection is taken.
            res.sendRedirect("noLogin.html");
            return;
        }
        Connection con = null;
        try {
            // Borrowed for this request only. It is closed at the end of the try on success, or in
            // the finally block otherwise.
            con = cp.getConnection( );
            // sessionSQL, fieldName and title are passed to DBsta as the query, the column
            // headings and the sheet title. Most branches use them exactly as sent.
            String sqlString = req.getParameter("sessionSQL");
            String fieldName = req.getParameter("fieldName");
            String title = req.getParameter("title");
            String type = req.getParameter("type");
            // Stays empty when a branch streams rows itself. Any non-empty value becomes the body
            // at the end, so it holds either a sheet returned by DBsta or a privilege message.
            String xmlString = "";
            String listType = "";
            // Discards any buffered output and headers so the response starts with the attachment
            // headers. It has to come before getOutputStream.
            res.reset();
            res.setHeader("Content-disposition", "attachment;filename=report.xls;charset=UTF-8");
            res.setContentType("application/vnd.ms-excel;charset=UTF-8");
            // Taken once and shared by every streaming branch and by the final write.
            ServletOutputStream servletOut = res.getOutputStream();
            // type is required. A null value throws NullPointerException here, which reaches the
            // generic catch and produces the error page. The report, listing and first
            // eleReadingExcel checks are separate if statements, independent of the else-if chain
            // further down.
            if (type.equals("report")) {
                if (!us.hasPriv("ACQSaveReport_report")) {
                    xmlString = "您没有Excel输出报表的权限！";
                }
                else {
                    xmlString = DBsta.saveReport(con, sqlString, title, fieldName);
                }
            }
            if (type.equals("listing")) {
                if (!us.hasPriv("ACQSaveReport_listing")) {
                    xmlString = "您没有Excel输出清单的权限！";
                }
                else {
                    listType = req.getParameter("listType");
                    // 输出当前页面的值
                    if (listType.equals("one")) {
                        String page = req.getParameter("currentPage");
                        String raws = req.getParameter("raws");
                        int pageNUM = Integer.parseInt(page);
                        int rawsNUM = Integer.parseInt(raws);
                        xmlString = DBsta.saveList(con, sqlString, pageNUM, rawsNUM, title, fieldName);
                    }
                    // 输出整个查询结果
                    if (listType.equals("all")) {
                        // This saveList variant writes its rows to servletOut itself and returns
                        // nothing, so xmlString stays empty.
                        DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                    }
                }
            }
            //电子阅览室excel导出
            if (type.equals("eleReadingExcel")) {
                if(!us.hasPriv("EleReadingUtil_login")){
                    xmlString = "您没有电子阅览室登记的权限！";
                }else{
                    listType = req.getParameter("listType");
                    // 输出当前页面的值
                    if (listType.equals("one")) {
                        String page = req.getParameter("currentPage");
                        String raws = req.getParameter("raws");
                        int pageNUM = Integer.parseInt(page);
                        int rawsNUM = Integer.parseInt(raws);
                        xmlString = DBsta.saveList(con, sqlString, pageNUM, rawsNUM, title, fieldName);
                    }
                    // 输出整个查询结果
                    if (listType.equals("all")) {
                        // An absent or empty sessionSQL skips the export and leaves xmlString
                        // empty. That empty value is what lets the later eleReadingExcel branch
                        // run.
                        if(sqlString != null && !sqlString.equals("")){
                            xmlString = DBsta.saveListYT(con, sqlString, title, fieldName);
                        }
                    }
                }
            }
            //订购单打印
            if (type.equals("orderLIST")) {
                if (!us.hasPriv("AskForm_OrderPrint")) {
                    xmlString = "您没有输出订购单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //验收单打印
            else if (type.equals("checkLIST")) {
                if (!us.hasPriv("AskForm_CheckPrint")) {
                    xmlString = "您没有输出验收单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //催缺单打印
            else if (type.equals("askFORMLIST")) {
                if (!us.hasPriv("AskForm_FormAsk")) {
                    xmlString = "您没有输出催缺单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //交送单打印
            else if (type.equals("consignmentLIST")) {
                if (!us.hasPriv("Catalog_consignmentPrint")) {
                    xmlString = "您没有输出交送单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //交送报告单打印
            else if (type.equals("consignmentREPORT")) {
                if (!us.hasPriv("Catalog_ConsignmentSEARCHPrint")) {
                    xmlString = "您没有输出交送报告单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //书目分类统计
            else if (type.equals("classSTALIST")) {
                if (!us.hasPriv("CataSta_classSTA")) {
                    xmlString = "您没有书目数据分类统计的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //书目来源统计
            else if (type.equals("sourceSTALIST")) {
                if (!us.hasPriv("CataSta_sourceSTA")) {
                    xmlString = "您没有书目来源统计的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            else if (type.equals("FormSerOrder")) {
                if (!us.hasPriv("FormSeries_FormSerOrder")) {
                    xmlString = "您没有输出期刊订购单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            else if (type.equals("FormReader")) {
                if (!us.hasPriv("LoanQuery_reader_EXCEL")) {
                    xmlString = "您没有导出读者清单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                    // The audit entry with code "30e02" is written only after the rows have been
                    // streamed, using the same connection.
                    us.log_cir(con, "30e02", "", "EXCEL导出读者清单", "", "", "", "");
                }
            }
            else if (type.equals("FormBookNew")) {
                if (!us.hasPriv("BookNew_editBOOK_NEW")) {
                    xmlString = "您没新书通报管理的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            else if (type.equals("FormLostBookList")) {
                if (!us.hasPriv("LoanQuery_LostBookSearch")) {
                    xmlString = "您没输出丢书单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            else if (type.equals("readerLoanHistory")) {
                if (!us.hasPriv("LoanQuery_readerHQUERYin")) {
                    xmlString = "您没输出读者借阅历史的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            else if (type.equals("readerLoan")) {
                if (!us.hasPriv("LoanQuery_readerQUERYin")) {
                    xmlString = "您没输出读者当前借阅的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            //电子阅览室excel导出页面
            else if (type.equals("eleReadingExcel") && xmlString.equals("")) {
                String sql = "";
                if(!us.hasPriv("EleReadingUtil_login")){
                    xmlString = "您没有电子阅览室登记的权限！";
                }else{
                    String filter = EleReadingUtil.initStr(req.getParameter("filter"));
                    String selecttype = EleReadingUtil.initStr(req.getParameter("selecttype"));
                    String startData = EleReadingUtil.initStr(req.getParameter("STARDATA"));
                    String endData = EleReadingUtil.initStr(req.getParameter("ENDDATA"));
                    String isChangePage = EleReadingUtil.initStr(req.getParameter("isChangePage"));
                    String userLib = EleReadingUtil.initStr(req.getParameter("libcode"));
                    // When isChangePage is "1", filter is kept exactly as sent. Any other value
                    // appends the selecttype and date conditions from eleReadingSearchWhereStr.
                    if(!isChangePage.equals("1")){
                        String whereStr = "";
                        whereStr = EleReadingUtil.eleReadingSearchWhereStr(selecttype, startData, endData);
                        filter += whereStr;
                    }
                    String libStr = "";
                    // Library code 999 adds no library restriction.
                    if(!userLib.equals("999")){
                        // 转义单引号，防止拼接到SQL中被注入
                        libStr = " e.libcode='" + userLib.replace("'", "''") + "'";
                    }
                    String selStr = "select e.machineno,e.fee,e.states,e.libcode,to_char(e.startdate,'YYYY-MM-DD HH24:MI:SS') as startdate,to_char(e.enddate,'YYYY-MM-DD HH24:MI:SS') as enddate,e.regman,e.ruleno, '['||r.rdid||']' as rdid,r.rdname,r.rdtype,r.rdlib,r.rdunit,r.rdaddress,r.rdphone,r.rdemail,r.rdcfstate,r.rdloginid,e.rowid from reader r,p_elereading e";
                    // The outer join r.rdid(+)=e.rdid keeps records whose reader row is missing.
                    // This text always closes the where clause, followed by the ordering.
                    String lastStr = " r.rdid(+)=e.rdid order by e.startdate desc";
                    //组合查询条件
                    String wherepart = "";
                    // The first four characters of filter are dropped. Example: filter " and a=1"
                    // with libStr " e.libcode='X'" gives " a=1 and  e.libcode='X'". With no filter
                    // only libStr remains, and with neither the result is empty.
                    wherepart = ((filter.length()>4) ? filter.substring(4) : "") + (((!filter.equals("") && !libStr.equals("")) ? (" and " + libStr) : libStr));
                    // An empty wherepart leaves the join condition alone after where. Otherwise "
                    // and " joins the two parts.
                    sql = selStr + " where " + wherepart + (wherepart.equals("") ? "" : " and ") + lastStr;
                    // title and fieldName are replaced so the headings line up one-to-one with the
                    // columns in selStr, rowid included.
                    title = "上机记录清单";
                    fieldName = "机器号,上机收费,上机状态(1下机0上机中-1取消),上机分馆,上机时间,下机时间,登记人员,上机规则,读者证号,读者姓名,读者类型,开户馆,单位,地址,电话,email,证状态,手机,rowid";
                    DBsta.saveList(con, sql, title, fieldName, servletOut);
                }
            }
            else if (type.equals("tianjin_jiangoujin")) {
                if (!us.hasPriv("Config_Readercommend")) {
                    xmlString = "您没输出读者荐购金额清单的权限！";
                }
                else {
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            else if (type.equals("bookCommedExcel")) {
                if (!us.hasPriv("BookCommend_bookCommendSearch")) {
                    xmlString = "您没输出荐购图书清单的权限！";
                }
                else {
                    // Builds the query on the server. If anything fails here, for example a
                    // missing booktype, the exception is only printed. The export below then uses
                    // the client's sessionSQL, because sqlString is replaced only on the last line
                    // of this try.
                    try {
                        String sql = "";
                        String filter = "";
                        String filtercom = "";
                        //查询条件
                        if(req.getParameter("filtercom")!=null&&!req.getParameter("filtercom").equals("")){
                            filtercom =req.getParameter("filtercom");
                        }
                        if(req.getParameter("filter")!=null&&!req.getParameter("filter").equals("")){
                            filter =req.getParameter("filter");
                        }
                        String booktype= req.getParameter("booktype");//读取参数 书目种类
                        // This default query counts recommendations per biblios record. filtercom
                        // and filter are spliced between the join condition and group by, so each
                        // must begin with its own connector.
                        sql = " select z.ISBN,z.ISSN,z.TITLE,z.AUTHOR, z.CLASSNO,z.PUBLISHER,z.PUBDATE,z.PAGE,z.PRICE,z.marcformat,z.booktype,z.bookrecno,nvl(count(com.bookrecno),0) as comnum " +
                                " from biblios z,reader r,book_commend com where r.rdid(+)=com.rdid and  z.bookrecno=com.bookrecno"+filtercom+filter+" group by z.ISBN,z.ISSN,z.TITLE,z.AUTHOR, z.CLASSNO,z.PUBLISHER,z.PUBDATE,z.PAGE,z.PRICE,z.marcformat,z.booktype,z.bookrecno";
                        fieldName ="ISBN,ISSN,题名,著者号,分类号,出版社,出版日期,页码,价格,MARC类型,书目类型,书目记录号,荐购人数";
                        String svcontents =req.getParameter("svcontents");//获取是否选中期刊
                        String bvcontents =req.getParameter("bvcontents");//获取是否选中图书
                        //期刊
                        if (booktype.equals("2")) {
                            if(svcontents!=null&&svcontents.equals("1")){
                                sql = " select z.ISBN,z.ISSN,z.TITLE,z.AUTHOR, z.CLASSNO,z.PUBLISHER,z.PUBDATE,z.PAGE,z.PRICE,z.marcformat,z.booktype,z.bookrecno,z.recno,z.vendorno,z.batchno,z.frequency,nvl(count(com.svrecno),0) as comnum " +
                                        " from ser_vendor z,reader r,book_commend com where r.rdid(+)=com.rdid and  z.recno=com.svrecno"+filtercom+filter+" group by z.ISBN,z.ISSN,z.TITLE,z.AUTHOR, z.CLASSNO,z.PUBLISHER,z.PUBDATE,z.PAGE,z.PRICE,z.marcformat,z.booktype,z.bookrecno,z.recno,z.vendorno,z.batchno,z.frequency";
                                // These headings must follow the order of the seventeen selected
                                // columns, because saveList receives them as one comma-separated
                                // list.
                                fieldName = "ISBN,ISSN,题名,著者号,分类号,出版社,出版日期,页码,价格,MARC类型,书目类型,书目记录号,征订记录号,书商代码,征订批次号,出版周期,荐购人数" ;

                            }
                        }
                        //图书
                        else {
                            if(bvcontents!=null&&bvcontents.equals("1")){
                                sql = " select z.ISBN,z.ISSN,z.TITLE,z.AUTHOR, z.CLASSNO,z.PUBLISHER,z.PUBDATE,z.PAGE,z.PRICE,z.marcformat,z.booktype,z.bookrecno,z.recno,z.vendorno,z.batchno,z.frequency,nvl(count(com.bvrecno),0) as comnum " +
                                        " from book_vendor z,reader r,book_commend com where r.rdid(+)=com.rdid and  z.recno=com.bvrecno"+filtercom+filter+" group by z.ISBN,z.ISSN,z.TITLE,z.AUTHOR, z.CLASSNO,z.PUBLISHER,z.PUBDATE,z.PAGE,z.PRICE,z.marcformat,z.booktype,z.bookrecno,z.recno,z.vendorno,z.batchno,z.frequency";
                                fieldName = "ISBN,ISSN,题名,著者号,分类号,出版社,出版日期,页码,价格,MARC类型,书目类型,书目记录号,征订记录号,书商代码,征订批次号,出版周期,荐购人数" ;
                            }
                        }
                        sqlString=sql;
                    }
                    catch (Exception e) {
                        System.out.println("输出荐购图书清单异常:"+e.toString());
                    }
                    DBsta.saveList(con, sqlString, title, fieldName, servletOut);
                }
            }
            if (!xmlString.equals("")) {
                // Written as GBK, after anything streamed above, and only when a branch set a
                // result or a message.
                byte[] b = xmlString.getBytes("GBK");
                servletOut.write(b);
                b = null;
                xmlString = null;
            }
            // Closing the stream finishes the download. con is closed here on success, so the
            // finally block finds it already closed.
            servletOut.flush();
            servletOut.close();
            con.close();
            System.gc();
        }
        catch (OutOfMemoryError out) {
            // Catches memory exhaustion while a large result is built, and answers with a message
            // asking for narrower query conditions.
            System.out.println(out.toString( ));
            xmlUtils.errorHTML(res, "查询记录量太大,超出系统内存，请重新定制查询条件!");
        }
        catch (Exception e) {
            System.out.println(e.toString( ));
            // Any other failure, including a missing type or listType or a bad page number, ends
            // here and is shown with its message.
            xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！" + e.getMessage( ));
        }
        finally {
            try {
                // The isClosed check skips a connection that was already closed on the success
                // path. A failure while closing is only printed.
                if (con != null && !con.isClosed( )) {
                    con.close( );
                }
            }
            catch (SQLException e1) {
                System.out.println(e1.toString( ));
                con = null;
            }
        }
    }

    /**
     * Handle the HTTP Get method
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // GET requests take exactly the same path as POST.
        processRequest(request, response);
    }

    /**
     * Handle the HTTP Post method
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // POST requests take exactly the same path as GET.
        processRequest(request, response);
    }

    /**
     * Clean up resources
     */
    public void destroy( ) {
        super.destroy( );
        try {
            // Releases the shared cache. An error is only printed; if init had failed, cp is null
            // and the resulting exception is caught here the same way.
            cp.close( );
        }
        catch (Exception e) {
            System.out.println(e.toString( ));
        }
    }

}
