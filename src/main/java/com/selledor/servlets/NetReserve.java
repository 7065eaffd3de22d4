/*
 * Serves a library's online reservation pages for logged-in readers: checking whether a title may
 * be reserved, registering a reservation and cancelling one. Every GET or POST goes to
 * processRequest, which takes a connection from the shared DbConnectionCache and builds header XML
 * from the session bean stored under "rd" and the header config loaded once in init. It then
 * dispatches on cmdACT. Each branch runs checks through DbUtil, collects MSGSUB entries into a
 * SYSMSG block, and joins several SELECTs with " ]] " into one string passed to DbUtil.doSEL with
 * an XSL name. It merges SYSMSG and header XML into the result and writes it out. Readers without
 * a session get the login page, any exception yields a message page, and the connection is closed
 * in finally.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/****
 * 网络预约 
 **/
public class NetReserve extends HttpServlet {

    /**
     * Singleton set in init; every request takes its connection from it, so init must have
     * completed before processRequest runs.
     */
    DbConnectionCache cp;
        /** 该html页里的一些必要不可少的功能列（或按钮行等） */
    private String headerColumnsXML = "";

    
    /**
     * Loads headerconfig.xml from the webapp's /WEB-INF/classes directory once and keeps its XML
     * in headerColumnsXML, which every request reads; any failure is rethrown as ServletException,
     * so the container does not put the servlet into service.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first so that the inherited getServletConfig and getServletContext work
        // afterwards.
        super.init(config);

        String configFilePath = config.getServletContext().getRealPath("/WEB-INF/classes");

        try {

            cp = DbConnectionCache.getInstance();

            String filePath = configFilePath + File.separator + "headerconfig.xml";  // 得到server的路径文件名
            headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }

    }

    /**
     * Nothing is held per servlet instance; connections are closed per request in processRequest's
     * finally block.
     */
    @Override
    public void destroy() {
    }

    /**
     * Shared by doGet and doPost: sets up encoding and caching, builds the header XML, then runs
     * exactly one cmdACT branch, each of which writes its own response.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Has to come before the first getParameter call, otherwise parameters would already have
        // been decoded with the container's default encoding.
        request.setCharacterEncoding("UTF-8");

        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        String xmlString = "";
        String message = "";

        // cmdACT is compared with equals without a null check, so a request without it throws
        // inside the try and ends on the message page.
        String cmdACT = request.getParameter("cmdACT");  // 接收网页传过来的参数
        String sql = request.getParameter("sql");
        String mod = request.getParameter("mod");
        // xsl is only used by the linkLOGIN and test branches; the other branches pass their own
        // stylesheet name to doSEL.
        String xsl = request.getParameter("xsl");
        String columnID = request.getParameter("columnID");
        // A missing or empty columnID falls back to "3"; the value is handed to both header
        // builders.
        if (columnID == null || columnID.length() == 0) {
            columnID = "3";
        }

        // With true the container creates a session when none exists, so session is never null; ws
        // stays null until a login has stored the bean under "rd".
        HttpSession session = request.getSession(true);

        // ws == null means "not logged in": it selects the "NO" flag for the header builders and
        // the login-page fallback in every branch.
        WebSession ws = (WebSession) session.getAttribute("rd"); // 通过键得到用户信息bean

        Connection con = null;
        // Declared outside the try so the catch block can rebuild the header with it; it stays ""
        // if the failure happens before getLibraryName.
        String libraryName = "";

        // Two header forms: sessionRowsetXML is rendered directly with RdLogin_new.xsl for
        // anonymous users, while sessionXML is merged into result pages and the error page.
        String sessionRowsetXML = "";
        String sessionXML = "";
        
                
        try {
            // One connection per request; all queries and updates of the chosen branch run on it.
            con = cp.getConnection();

            libraryName = WebHeaderCache.getLibraryName(con);

            sessionRowsetXML = WebHeaderCache.getHeaderXmlWithRowset((ws == null ? "" : ws.getSessionXML()), headerColumnsXML, columnID, libraryName, (ws == null ? "NO" : "YES"));

            sessionXML = WebHeaderCache.getHeaderXml((ws == null ? "" : ws.getSessionXML()), headerColumnsXML, columnID, libraryName, (ws == null ? "NO" : "YES"));

            // readerLOGIN is matched but writes nothing, so that request gets an empty response
            // body.
            if (cmdACT.equals("readerLOGIN")) {
            } else if (cmdACT.equals("cancelREG")) {  //预约取消
                if (ws != null) {
                    // The reader id comes from the session, not the request; updCancel also
                    // requires rdid to match, so a rowid belonging to another reader matches no
                    // row.
                    String rdid = ws.getRdId();
                    String checkACT = request.getParameter("checkACT");  // 接收网页传过来的参数
                    // rowid has its apostrophes doubled because it sits inside a quoted literal;
                    // bookrecno goes through numericSql, so non-numeric text throws and lands on
                    // the message page; title is XML-escaped because it is embedded in MSGINFO.
                    String rowid = quoteSql(request.getParameter("rowid"));  // 接收网页传过来的参数
                    String title = xmlUtils.escapeText(request.getParameter("title"));  // 接收网页传过来的参数
                    String bookrecno = numericSql(request.getParameter("bookrecno"));  // 接收网页传过来的参数

                    String readerSQL = "select rdid,rdname,rdlib,rdcfstate,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate,rdglobal from reader where rdid='" + rdid + "'";
                    String bookSQL = "select title,attachment,isbn,publisher,author,classno,price from biblios where bookrecno=" + bookrecno;
                    // In Oracle rownum<1 is never true, so this SELECT returns no rows; it still
                    // fills the third position of the batch built below.
                    String holdingSQL = "select bookrecno from holding where rownum<1";
                    // Setting state to 0 moves the row out of currentSQL's state 1/2 filter and
                    // into historySQL's state 0/3 filter, so the redisplayed page shows it under
                    // history.
                    String updCancel = "update reservation set state=0 where rowid ='" + rowid + "' and rdid='" + quoteSql(rdid) + "'";
                    String isReader = "";
                    String rsUPD = "";
                    String isHaveRec = "";
                    String isCancel = "";

                    // historySQL and currentSQL split the reader's reservations: history is
                    // anything already past canceldate or in state 0/3, newest first; current is
                    // canceldate not yet passed and state 1/2, and it also selects rowid, the
                    // value this branch takes in its rowid parameter.
                    String historySQL = "select r.rdid,r.rdlib,r.bookrecno,b.title,r.notifynum,TO_CHAR(r.resdate,'YYYY-MM-DD') as resdate," +
                                        "TO_CHAR(r.canceldate,'YYYY-MM-DD') as canceldate,TO_CHAR(r.duetime,'YYYY-MM-DD') as duetime," +
                                        "r.reslib,r.state from reservation r,biblios b where r.rdid='" + rdid + "' and " +
                                        "(r.canceldate < SYSDATE or (r.state=0 or r.state=3)) and r.bookrecno=b.bookrecno order by r.resdate desc";
                    String currentSQL = "select r.rowid,r.rdid,r.rdlib,r.bookrecno,b.title,r.notifynum,TO_CHAR(r.resdate,'YYYY-MM-DD') as resdate," +
                                        "TO_CHAR(r.canceldate,'YYYY-MM-DD') as canceldate,TO_CHAR(r.duetime,'YYYY-MM-DD') as duetime," +
                                        "r.reslib,r.state from reservation r,biblios b where r.rdid='" + rdid + "' and " +
                                        "(r.canceldate >= SYSDATE and (r.state=1 or r.state=2)) and r.bookrecno=b.bookrecno";
                    String libNameSQL = "select * from p_libcode";
                    String allRecSQL = "";

                    StringBuffer msgBuffer = new StringBuffer();

                    // checkACT must be present; only "cancel" performs the update, any other value
                    // just redisplays the lists. The value is echoed back escaped in HISF.
                    if (checkACT.equals("cancel")) {  //预约取消

                        rsUPD = DbUtil.doDML(con, updCancel, "oneDML");

                        // Only the string -1 counts as failure; any other return value from doDML
                        // is reported as success and logged.
                        if (rsUPD.equals("-1")) {
                            isCancel = "false";
                            msgBuffer.append("<MSGSUB><MSGNO>102</MSGNO><MSGINFO>《" + title + "》预约取消失败！</MSGINFO></MSGSUB>");
                        } else {
                            isCancel = "true";
                            msgBuffer.append("<MSGSUB><MSGNO>103</MSGNO><MSGINFO>《" + title + "》预约取消成功！</MSGINFO></MSGSUB>");

                            //-------------------------------记录文献预约取消操作
                            String logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30405','"+ws.getRdLib()+"','"+ws.getRdId()+"','"+ws.getRdIP()+"',"+bookrecno+",'" + ws.getRdId() + "','" + rowid + "','')";
                            // Written only after a successful cancel: log type 30405 with the
                            // bookrecno and the cancelled rowid.
                            DbUtil.sqlDML(con, logSQL);
                            //-------------------------------记录文献预约取消操作结束
                        }
                    }

                    // Runs after the update, so a cancel message always precedes the reader-lookup
                    // message; "-1" or an empty result means no reader row was found.
                    isReader = DbUtil.sqlSELECT(con, readerSQL);
                    if (isReader.equals("-1") || isReader.equals("")) {
                        msgBuffer.append("<MSGSUB><MSGNO>101</MSGNO><MSGINFO>查找不到该证号的读者！</MSGINFO></MSGSUB>");
                    } else {
                        // Counted only when the reader exists; a count of exactly "0" adds message
                        // 105.
                        allRecSQL = "select count(*) from reservation where rdid='" + rdid + "'";
                        isHaveRec = DbUtil.sqlSELECT(con, allRecSQL);
                        if (isHaveRec.equals("0")) {
                            msgBuffer.append("<MSGSUB><MSGNO>105</MSGNO><MSGINFO>该读者没有预约记录！</MSGINFO></MSGSUB>");
                        }
                    }

                    // CANCELSIGN is always true in this branch; ISCANCEL stays "" when no cancel
                    // was attempted and is "true" or "false" otherwise.
                    StringBuffer sysMsgBuff = new StringBuffer();
                    sysMsgBuff.append("<SYSMSG>\n");
                    sysMsgBuff.append("<CANCELSIGN>true</CANCELSIGN>\n");
                    sysMsgBuff.append("<MSG>").append(msgBuffer.toString()).append("</MSG>\n");
                    sysMsgBuff.append("<ISCANCEL>").append(isCancel).append("</ISCANCEL>\n");
                    sysMsgBuff.append("<HISF>").append(xmlUtils.escapeText(checkACT)).append("</HISF>\n");
                    sysMsgBuff.append("</SYSMSG>\n");

                    // Batch order is reader, book, empty holding, current reservations, library
                    // codes, history, rendered with previCancel.xsl.
                    sql = readerSQL + " ]] " + bookSQL + " ]] " + holdingSQL + " ]] " + currentSQL + " ]] " + libNameSQL + " ]] " + historySQL;

                    xmlString = DbUtil.doSEL(con, sql, mod, "previCancel.xsl");
                    // SYSMSG and the header XML are merged in one call, SYSMSG first.
                    xmlString = xmlUtils.xmlMerg(xmlString, (sysMsgBuff.toString() + sessionXML));
                    xmlUtils.showXMLPage(response, xmlString);
                } else {
                    // Anonymous users get the login page built from the rowset form of the header.
                    xmlUtils.showXSLPage(response, sessionRowsetXML, "RdLogin_new.xsl");
                    con.close();
                }
            }  else if (cmdACT.equals("netRESERVATION")) {  // 网络预约模式
                // Only checks eligibility and renders the reservation form; nothing is written to
                // the database here.
                if (ws != null) {    // 如果已经登录进来
                    String rdid = ws.getRdId();
                    String rdtype = ws.getRdType();
                    String rdLib = ws.getRdLib();
                    String bookrecno = numericSql(request.getParameter("bookrecno"));  // 接收网页传过来的参数
                    // The raw orglib is kept for comparison with rdLib and for escaped output;
                    // orglibSql is the apostrophe-doubled copy for SQL.
                    String orglib = request.getParameter("orglib");  // 接收网页传过来的参数
                    String orglibSql = quoteSql(orglib);

                    String readerSQL = "select rdid,rdtype,rdemail from reader where rdid='" + rdid + "'";

                    String bookSQL = "select title,attachment,isbn,publisher,author,classno,price from biblios where bookrecno=" + bookrecno;
                    // Reservation is only offered when at least one copy of the title is in
                    // holding state 3; a count of 0 or a "-1" result stops the book checks with
                    // message 102.
                    String countSQL = "select count(*) from holding where bookrecno=" + bookrecno + " and state=3";
                    // loanSQL looks for state-3 copies at orglib whose circulation type and
                    // location have a p_cirrule row for the reader's type; no row gives message
                    // 103.
                    String loanSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.singleprice " +
                                      "from holding h,biblios b,p_cirrule p where b.bookrecno=" + bookrecno +
                                      " and b.bookrecno=h.bookrecno and h.state=3 and h.orglib='" + orglibSql + "' " +
                                      "and p.readertype='" + rdtype + "' and p.cirtype=h.cirtype and p.localcode=h.orglocal ";

                    String holdingSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.state,h.singleprice " +
                                        "from holding h,biblios b where h.bookrecno=b.bookrecno and h.bookrecno=" + bookrecno +
                                        " and h.orglib='" + orglibSql + "'";

                    String libNameSQL = "select * from p_libcode";
                    String localName = "select * from p_local";
                    String bcTypeSQL = "select * from p_bctype";
                    // The limit comes from p_rctype for the reader type, and the count includes
                    // only active reservations (state 1 or 2 with canceldate not yet passed).
                    String maxResNumSQL = "select maxresnum from p_rctype where readertype='" + rdtype + "'";

                    String haveResNumSQL = "select count(*) from reservation where rdid='" + rdid + "' and ((canceldate >= SYSDATE) " +
                                           "and (state=1 or state=2))";

                    //判断文献类型是否允许预约
                    String cirtypeSQL ="select ispreviservice from p_bctype where CIRTYPE in(select cirtype from "
                                       + "holding where  orglib='"+orglibSql+"' and bookrecno='"+bookrecno+"' and rownum=1)";

                    String maxResNumStr = "";
                    String haveResNumStr = "";

                    int haveResNum = 0;
                    int maxResNum = 0;

                    String isReader = DbUtil.sqlSELECT(con, readerSQL);

                    String mailMsg = "";
                    String isMail = "true";  //读者Email地址
                    String isPreviR = "false";  //读者是否允许预约
                    String isPreviB = "false";  //文献是否允许预约
                    String isPrevi = "false";   //是否允许预约
                    sql = readerSQL;
                    String previSQL = "";
                    String rdLibType = "";

                    StringBuffer msgBuff = new StringBuffer();

                    // Without a reader row every other check is skipped, so isPreviR and isPreviB
                    // stay "false" and the form shows reservation as not allowed.
                    if (isReader.equals("-1") || isReader.equals("")) {
                        msgBuff.append("<MSGSUB><MSGNO>101</MSGNO><MSGINFO>查找不到该证号的读者！不能预约。</MSGINFO></MSGSUB>");
                    } else {
                        isReader = isReader.trim();
                        // The row is read as fields split on "]]" in select order (rdid, rdtype,
                        // rdemail). String.split drops trailing empty strings, so a result such as
                        // R1]]T1]] would give two elements, flagging the email as missing while
                        // still taking T1 as rdtype.
                        String[] rdArray = isReader.split("]]");
                        if(rdArray.length<3){
                            isMail = "false";
                            mailMsg = "<MSGSUB><MSGNO>102</MSGNO><MSGINFO>该证号的读者信息里没有Email地址，请在读者空间的个人信息里输入Email地址！</MSGINFO></MSGSUB>";
                        }
                        if(rdArray.length>1){
                            rdtype = rdArray[1];
                        }

                        // Same library: privileges follow the reader type. Otherwise rdlibtype
                        // from the reader row replaces it for ressign, loanSQL (which then has no
                        // orglib filter) and maxResNumSQL, and message 108 is added without
                        // blocking.
                        if (rdLib.equals(orglib)) {
                            previSQL = "select ressign from p_rctype where readertype='" + rdtype + "'";
                        } else {
                            String rdLibTypeSQL = "select rdlibtype from reader where rdid='" + rdid + "'";
                            rdLibType = DbUtil.sqlSELECT(con, rdLibTypeSQL);
                            rdLibType = rdLibType.trim();
                            previSQL = "select ressign from p_rctype where readertype='" + rdLibType + "'";
                            loanSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.singleprice " +
                                      "from holding h,biblios b,p_cirrule p where b.bookrecno=" + bookrecno +
                                      " and b.bookrecno=h.bookrecno and h.state=3 " +
                                      "and p.readertype='" + rdLibType + "' and p.cirtype=h.cirtype and p.localcode=h.orglocal ";
                            maxResNumSQL = "select maxresnum from p_rctype where readertype='" + rdLibType + "'";
                            msgBuff.append("<MSGSUB><MSGNO>108</MSGNO><MSGINFO>读者[" + rdid + "]不是文献所属馆的读者！</MSGINFO></MSGSUB>");
                        }

                        String hasPrevi = DbUtil.sqlSELECT(con, previSQL);

                        // "-1" or empty gives 103, "0" gives 104; any other value grants the
                        // reader-side permission.
                        if (hasPrevi.equals("-1") || hasPrevi.length() == 0) {
                            msgBuff.append("<MSGSUB><MSGNO>103</MSGNO><MSGINFO>该读者类型预约权限检查不匹配！ </MSGINFO></MSGSUB>");
                        } else {
                            if (hasPrevi.equals("0")) {
                                msgBuff.append("<MSGSUB><MSGNO>104</MSGNO><MSGINFO>该证号的读者类型没有开通预约服务，不能预约！</MSGINFO></MSGSUB>");
                            } else {
                                isPreviR = "true";
                            }
                        }

                        // A missing or "-1" limit leaves maxResNum at 0; a non-numeric value would
                        // make parseInt throw into the catch block.
                        maxResNumStr = DbUtil.sqlSELECT(con, maxResNumSQL);
                        maxResNumStr = maxResNumStr.trim();
                        if (!(maxResNumStr.equals("-1") || maxResNumStr.length() == 0)) {
                            maxResNum = Integer.parseInt(maxResNumStr);
                        }

                        haveResNumStr = DbUtil.sqlSELECT(con, haveResNumSQL);
                        haveResNumStr = haveResNumStr.trim();
                        if (!(haveResNumStr.equals("-1") || haveResNumStr.length() == 0)) {
                            haveResNum = Integer.parseInt(haveResNumStr);
                        }

                        // Blocks when the reader is at or over the limit, except that a reader
                        // with no active reservations always passes. For example, limit 5 with 5
                        // held blocks; limit 0 with 0 held passes; limit 0 with 2 held blocks.
                        if (!(haveResNum < maxResNum || haveResNum == 0)) {
                            msgBuff.append("<MSGSUB><MSGNO>103-E</MSGNO><MSGINFO>读者已经预约过[" + haveResNum + "] 册，已达到读者可预约限额[" + maxResNum + "]册，系统拒绝读者继续预约。</MSGINFO></MSGSUB>");
                            isPreviR = "false";
                        }

                        // Book checks run in sequence: record exists, then a state-3 copy exists,
                        // then a circulation rule matches; only after all three does isPreviB
                        // become true, and the next two checks can turn it back.
                        String checkBook = DbUtil.sqlSELECT(con, bookSQL);
                        if (checkBook.equals("-1") || checkBook.length() == 0) {
                            msgBuff.append("<MSGSUB><MSGNO>101</MSGNO><MSGINFO>数据库里没有此书目记录号的书！</MSGINFO></MSGSUB>");
                        } else {
                            String hasBook = DbUtil.sqlSELECT(con, countSQL);
                            if (hasBook.equals("0") || hasBook.equals("-1")) {
                                msgBuff.append("<MSGSUB><MSGNO>102</MSGNO><MSGINFO>此类书没有一本外借！不能预约。</MSGINFO></MSGSUB>");
                            } else {
                                String canLoan = DbUtil.sqlSELECT(con, loanSQL);
                                if (canLoan.equals("-1") || canLoan.length() == 0) {
                                    msgBuff.append("<MSGSUB><MSGNO>103</MSGNO><MSGINFO>读者【流通类型】或【文献流通类型代码】或【文献馆藏地点】代码不匹配！不能预约。</MSGINFO></MSGSUB>");
                                } else {
                                    isPreviB = "true";

                                    //-----------------------判断用户是否已经借阅了该图书
                                    String tmpStr = "select count(*) from loan_work where rdid='" + rdid + "' and barcode in(select barcode from holding where bookrecno=" + bookrecno + ")";

                                    tmpStr = DbUtil.sqlSELECT(con, tmpStr);

                                    // Any copy of this title currently in loan_work for the reader
                                    // blocks reservation with message 103.
                                    if (tmpStr != null && !tmpStr.equals("") && Integer.parseInt(tmpStr) > 0) {
                                        msgBuff.append("<MSGSUB><MSGNO>103</MSGNO><MSGINFO>您已经借阅了该图书，不能进行预约！ </MSGINFO></MSGSUB>");
                                        isPreviB = "false";
                                    }else{
                                            //判断文献类型是否允许预约
                                            String isPreviService = DbUtil.sqlSELECT(con, cirtypeSQL);
                                            // cirtypeSQL takes the circulation type of a single
                                            // copy at orglib (rownum=1); an empty result or
                                            // ispreviservice 0 gives message 109.
                                            if(isPreviService.equals("")||isPreviService.equals("0")){
                                                msgBuff.append("<MSGSUB><MSGNO>109</MSGNO><MSGINFO>该种图书文献类型，不能进行预约！</MSGINFO></MSGSUB>");
                                                isPreviB = "false";                                               
                                            }
                                    }
                                }
                            }
                        }

                        String rdInfoSQL = "select rdid,rdname,rdlib,rdcfstate,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate," +
                                           "rdglobal,totalloannum,totalinterlibnum from reader where rdid='" + rdid + "'";
                        // When the reader exists, the first batch query becomes the wider reader
                        // row with loan totals; otherwise readerSQL stays first.
                        sql = rdInfoSQL;

                        // The missing-email notice is appended last, after all other messages.
                        if (isMail.equals("false")) {
                            msgBuff.append(mailMsg + "\n");
                        }

                    }

                    // Both the reader-side and book-side checks must pass; the limit check can
                    // reset isPreviR after it was granted.
                    if (isPreviR.equals("true") && isPreviB.equals("true")) {
                        isPrevi = "true";
                    } else {
                        isPrevi = "false";
                    }

                    StringBuffer sysMsgBuff = new StringBuffer();
                    sysMsgBuff.append("<SYSMSG>\n");
                    sysMsgBuff.append("<ISMAIL>").append(isMail).append("</ISMAIL>\n");  //是否读者证明中有email地址;
                    // rdtype here may be the value read from the reader row rather than the
                    // session value.
                    sysMsgBuff.append("<RDTYPE>").append(rdtype).append("</RDTYPE>\n");
                    sysMsgBuff.append("<ISPREVI>").append(isPrevi).append("</ISPREVI>\n");  //是否可以预约
                    sysMsgBuff.append("<BOOKRECNO>").append(bookrecno).append("</BOOKRECNO>\n");
                    sysMsgBuff.append("<ORGLIB>").append(xmlUtils.escapeText(orglib)).append("</ORGLIB>\n");
                    sysMsgBuff.append("<MSG>").append(msgBuff.toString()).append("</MSG>\n");
                    // RESLIB and ORGLIB both carry the requested library, escaped for XML.
                    sysMsgBuff.append("<RESLIB>").append(xmlUtils.escapeText(orglib)).append("</RESLIB>\n");
                    sysMsgBuff.append("</SYSMSG>");

                    // Batch order is reader, book, holdings at orglib, library codes, locations,
                    // circulation types, rendered with readerPrevi.xsl.
                    sql = sql + " ]] " + bookSQL + " ]] " + holdingSQL + " ]] " + libNameSQL + " ]] " + localName + " ]] " + bcTypeSQL;

                    xmlString = DbUtil.doSEL(con, sql, mod, "readerPrevi.xsl");
                    xmlString = xmlUtils.xmlMerg(xmlString, sysMsgBuff.toString());
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(response, xmlString);
                } else {
                    xmlUtils.showXSLPage(response, sessionRowsetXML, "RdLogin_new.xsl");
                    con.close();
                }
            } else if (cmdACT.equals("netREGISTER")) {     // 网络预约登记

                // Writes the reservation row after repeating the cross-library, current-loan,
                // limit and duplicate checks.
                if (ws != null) {    // 如果已经登录进来

                    String rdid = ws.getRdId();
                    String rdtype = ws.getRdType();
                    String rdlib = ws.getRdLib();
                    String orglib = request.getParameter("rdlib");  // 接收网页传过来的参数
                    // The target library comes from the rdlib parameter and falls back to the
                    // reader's own library when it is missing, empty or the literal text "null".
                    if (orglib==null||orglib.equals("")||orglib.equals("null")) orglib = rdlib;

                    String bookrecno = numericSql(request.getParameter("bookrecno"));  // 接收网页传过来的参数
                    String notifyNum = request.getParameter("notifyNum");  // 接收网页传过来的参数
                    // cancelDate must be in YYYY-MM-DD form for the TO_DATE call in the insert to
                    // accept it.
                    String cancelDate = request.getParameter("cancelDate");  // 接收网页传过来的参数
                    String title = xmlUtils.escapeText(request.getParameter("title"));  // 接收网页传过来的参数

                    StringBuffer msgBuffer = new StringBuffer();
                    String isPrevi = "true";
                    String maxResNumStr = "";

                    String readerSQL = "select rdid,rdname,rdlib,rdcfstate,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate,rdglobal from reader where rdid='" + rdid + "'";

                    String bookSQL = "select title,attachment,isbn,publisher,author,classno,price from biblios where bookrecno=" + bookrecno;
                    String holdingSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.state,h.singleprice " +
                                        "from holding h,biblios b where h.bookrecno=b.bookrecno and h.bookrecno=" + bookrecno +
                                        " and h.orglib='" + quoteSql(orglib) + "'";

                    // Duplicate guard: a state-1 reservation by the same reader for the same title
                    // whose canceldate is after today's midnight (sysdate truncated to the day by
                    // the to_char/to_date round trip).
                    String isRegSQL = "select count(*) from reservation where bookrecno=" + bookrecno + " and rdid='" + rdid + "' " +
                                      "and state=1 and canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')";

                    String libNameSQL = "select * from p_libcode";
                    String localName = "select * from p_local";
                    String bcTypeSQL = "select * from p_bctype";
                    String maxResNumSQL = "select maxresnum from p_rctype where readertype='" + rdtype + "'";

                    String haveResNumS = "select count(*) from reservation where rdid='" + rdid + "' and ((canceldate >= SYSDATE) " +
                                         "and (state=1 or state=2))";

                    String haveResNumStr = "";

                    int haveResNum = 0;

                    // The insert is built up front: state 1, resdate SYSDATE, rdlib from the
                    // session, reslib set to the target library, notifyNum checked as numeric.
                    StringBuffer regSqlBuff = new StringBuffer();
                    regSqlBuff.append("insert into reservation(bookrecno,rdid,rdlib,notifynum,resdate,reslib,canceldate,state) values (");
                    regSqlBuff.append(bookrecno + ",'");
                    regSqlBuff.append(rdid + "','");
                    regSqlBuff.append(rdlib + "',");
                    regSqlBuff.append(numericSql(notifyNum) + ",SYSDATE,'");
                    regSqlBuff.append(quoteSql(orglib) + "',TO_DATE('");//预约文库代码orglib
                    regSqlBuff.append(quoteSql(cancelDate) + "','YYYY-MM-DD'),1)");

                    int maxResNum = 0;

                    // For another library's title the reader needs a non-empty rdlibtype; it then
                    // also replaces the reader type for the limit lookup.
                    if (!rdlib.equals(orglib)) {  //判断读者是否本馆读者

                        String rdLibTypeSQL = "select rdlibtype from reader where rdid='" + rdid + "'";
                        String rdLibType = DbUtil.sqlSELECT(con, rdLibTypeSQL);
                        rdLibType = rdLibType.trim();
                        if (rdLibType.length() == 0) {
                            msgBuffer.append("<MSGSUB><MSGNO>101-E</MSGNO><MSGINFO>外馆读者还末开通馆际流通服务，系统拒绝预约。</MSGINFO></MSGSUB>");
                            isPrevi = "false";
                        } else {
                            maxResNumSQL = "select maxresnum from p_rctype where readertype='" + rdLibType + "'";
                        }
                    }

                    // Each later stage runs only while isPrevi is not "false", so the first
                    // failing check ends the chain with a single message.
                    if (!isPrevi.equals("false")) {

                        //-----------------------判断用户是否已经借阅了该图书
                        String tmpStr = "select count(*) from loan_work where rdid='" + rdid + "' and barcode in(select barcode from holding where bookrecno=" + bookrecno + ")";

                        tmpStr = DbUtil.sqlSELECT(con, tmpStr);

                        if (tmpStr != null && !tmpStr.equals("") && Integer.parseInt(tmpStr) > 0) {
                            msgBuffer.append("<MSGSUB><MSGNO>103</MSGNO><MSGINFO>您已经借阅了该图书，不能进行预约！ </MSGINFO></MSGSUB>");
                            isPrevi = "false";
                        }
                    }


                    if (!isPrevi.equals("false")) {

                        maxResNumStr = DbUtil.sqlSELECT(con, maxResNumSQL);  //读取当前读者预约了书后可预约的限额
                        maxResNumStr = maxResNumStr.trim();
                        if (!(maxResNumStr.equals("-1") || maxResNumStr.length() == 0)) {
                            maxResNum = Integer.parseInt(maxResNumStr);
                        }

                        haveResNumStr = DbUtil.sqlSELECT(con, haveResNumS);
                        haveResNumStr = haveResNumStr.trim();
                        if (!(haveResNumStr.equals("-1") || haveResNumStr.length() == 0)) {
                            haveResNum = Integer.parseInt(haveResNumStr);
                        }

                        // Strict comparison: with limit 3, holding 2 proceeds and holding 3 gives
                        // 103-E. A missing limit leaves 0, so no registration passes here.
                        if (haveResNum < maxResNum) {

                            String isHaveReg = DbUtil.sqlSELECT(con, isRegSQL);  //判断是否已经被该读者预约了

                            // Only an exact "0" leads to the insert; any other result, including
                            // "-1", is reported as an existing registration.
                            if (isHaveReg.equals("0")) {  //如果没有预约过

                                String isRegister = DbUtil.doDML(con, regSqlBuff.toString(), "oneDML");

                                if (isRegister.equals("-1")) {
                                    msgBuffer.append("<MSGSUB><MSGNO>101</MSGNO><MSGINFO>《" + title + "》 预约登记失败。</MSGINFO></MSGSUB>");
                                    isPrevi = "false";
                                } else {
                                    msgBuffer.append("<MSGSUB><MSGNO>101</MSGNO><MSGINFO>《" + title + "》 预约登记成功。</MSGINFO></MSGSUB>");
                                    isPrevi = "true";

                                //-----------------------记录文献预约登记操作
                                String logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30404','"
                                                +ws.getRdLib()+"','"
                                                +ws.getRdId()+"','"
                                                +ws.getRdIP()+"',"
                                                +bookrecno+",'"
                                                +ws.getRdId()+"','"
                                                +""+"','"+
                                                 ""+"')";
                                // Log type 30404 records the registration with the bookrecno and
                                // empty data3 and data4.
                                DbUtil.sqlDML(con, logSQL);
                                }
                            } else {
                                msgBuffer.append("<MSGSUB><MSGNO>103</MSGNO><MSGINFO>《" + title + "》已经被读者预约登记了，正处于登记状态。不能重复预约登记！</MSGINFO></MSGSUB>");
                                isPrevi = "false";
                            }

                        } else {
                            msgBuffer.append("<MSGSUB><MSGNO>103-E</MSGNO><MSGINFO>读者已经预约过[" + haveResNum + "] 册，已达到读者可预约限额[" + maxResNum + "]册，系统拒绝预约登记。</MSGINFO></MSGSUB>");
                            isPrevi = "false";
                        }
                    }


                    sql = readerSQL + " ]] " + bookSQL + " ]] " + holdingSQL + "]] " + libNameSQL + " ]] " + localName + " ]] " + bcTypeSQL;

                    StringBuffer sysMsgBuff = new StringBuffer();
                    sysMsgBuff.append("<SYSMSG>\n");
                    sysMsgBuff.append("<RDTYPE>").append(rdtype).append("</RDTYPE>\n");
                    sysMsgBuff.append("<ISPREVIOK>").append(isPrevi).append("</ISPREVIOK>\n");  //是否预约登记成功 
                    sysMsgBuff.append("<BOOKRECNO>").append(bookrecno).append("</BOOKRECNO>\n");
                    sysMsgBuff.append("<MSG>").append(msgBuffer.toString()).append("</MSG>\n");
                    sysMsgBuff.append("</SYSMSG>");

                    // The header XML is appended to the same string, so a single merge adds both.
                    sysMsgBuff.append(sessionXML);

                    xmlString = DbUtil.doSEL(con, sql, mod, "readerPrevi.xsl");
                    xmlString = xmlUtils.xmlMerg(xmlString, sysMsgBuff.toString());
                    xmlUtils.showXMLPage(response, xmlString);
                } else {
                    xmlUtils.showXSLPage(response, sessionRowsetXML, "RdLogin_new.xsl");
                    con.close();
                }
            } else if (cmdACT.equals("linkLOGIN")) {  // 连接服务模式
                // linkLOGIN runs doSEL with an empty query and the caller's mod and xsl, then adds
                // the header XML.
                sql = "";

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(response, xmlString);

            } else if (cmdACT.equals("test")) {  // 测试模式
                // test behaves exactly like linkLOGIN.
                sql = "";

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(response, xmlString);
            }
        } catch (Exception e) {
            // failsafe
            sessionXML = WebHeaderCache.getHeaderXml((ws == null ? "" : ws.getSessionXML()), headerColumnsXML, columnID, libraryName, (ws == null ? "NO" : "YES"));

            // The header is rebuilt because the exception may have happened before sessionXML was
            // set; the fixed text plus the exception text is wrapped by getMergMessageXML and
            // rendered with message.xsl.
            message = "为安全期间此网页不可显示。";
            sessionXML = getMergMessageXML(sessionXML, (message + e.toString()));
            xmlUtils.showXSLPage(response, sessionXML, "message.xsl");
        } finally {
            // Any error raised while closing is swallowed by the empty catch.
            try {
                if (con != null || !con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
            }
        }


    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST go through the same handler, so parameters are treated alike for both
        // methods.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
    // </editor-fold>


    private static String quoteSql(String value) {
        // Doubles every apostrophe for use inside a '...' literal, e.g. O'Brien becomes O''Brien;
        // null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Null or blank input is returned as is. Otherwise the BigDecimal constructor only validates,
     * throwing NumberFormatException for text such as 12a, which reaches processRequest's catch.
     * The trimmed text is returned, so " 1024 " becomes "1024", and forms like -5, 3.5 or 1E3 also
     * pass.
     */
    private static String numericSql(String value) {
        if (value == null || value.trim().length() == 0) {
            return value;
        }
        new BigDecimal(value.trim());
        return value.trim();
    }

    /**
     * Wraps the header XML and the message in a ROWSET root; the message is inserted as given.
     */
    private String getMergMessageXML(String sessionStr, String message) {
        return "<ROWSET>\n" + sessionStr + "<MESSAGE>" + message + "</MESSAGE>\n" + "</ROWSET>";
    }
}
