/*
 * Serves a library's reader-facing pre-lending pages. Every GET or POST goes through
 * processRequest, which borrows a pooled connection, builds header XML from the header config
 * loaded in init and the logged-in reader in the session, and then branches on cmdACT. The
 * branches list open pre-lend records, log a reader in by storing a WebSession under "rd", cancel
 * one of the reader's pre-lends, or check and register a new pre-lend. Each branch builds its SQL
 * as concatenated text using the quote-doubling and numeric helpers, and renders XML or XSL output
 * through xmlUtils. init must run first, because it sets the two fields that every request reads.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.PreLendUtil;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One instance serves all requests, so the two fields assigned in init are shared across threads,
 * while all per-request state is held in local variables of processRequest.
 */
public class NetPreLend extends HttpServlet {

    /**
     * Set once in init from the DbConnectionCache singleton; each request borrows a connection
     * with getConnection and closes it before returning.
     */
    DbConnectionCache cp; //从Cache里取Connection池对象
    /**
     * Loaded once in init and passed unchanged to every header builder call; it stays empty until
     * init succeeds.
     */
    private String headerColumnsXML = ""; //webheaderconfig的信息，把它转为XML格式

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String configFilePath = config.getServletContext().getRealPath(
                "/WEB-INF/classes");
        try {
            cp = DbConnectionCache.getInstance();
            // headerconfig.xml is read as a plain file from the real path of /WEB-INF/classes, not
            // through the class loader.
            String filePath = configFilePath + File.separator + "headerconfig.xml";
            headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);
        } catch (Exception e) {
            // Any failure becomes a ServletException, so the container does not put the servlet
            // into service.
            throw new ServletException(e.toString());
        }
    }

    /**
     * Nothing is released here; connections are returned per request, and the pool itself is left
     * to DbConnectionCache.
     */
    public void destroy() {
    }

    // 转义SQL字符串常量中的单引号
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside a SQL string literal, e.g. O'Neil becomes
        // O''Neil. A null passes through, and callers that wrap it in quotes then produce the
        // literal text 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    // 将数值型参数转为SQL数值常量，空值时为null
    private static String sqlNumber(String value) {
        // A null or blank value yields unquoted SQL null. Any other text is parsed as BigDecimal,
        // so non-numeric input throws NumberFormatException, which processRequest's catch block
        // shows as the message page. toPlainString avoids exponent form: "1E+3" becomes 1000 and "
        // 12.50 " becomes 12.50.
        if (value == null || value.trim().length() == 0) {
            return "null";
        }
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param req servlet request
     * @param res servlet response
     */
    protected void processRequest(
            HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Must come before the first getParameter call, because the request body is decoded only
        // once; it governs the body, while query-string decoding is left to the container.
        req.setCharacterEncoding("UTF-8");

        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        String xmlString = "";
        // A request without cmdACT throws NullPointerException at the first equals call, and the
        // catch block renders that as the message page.
        String cmdACT = req.getParameter("cmdACT"); // 取得命令常数
        String sql = req.getParameter("sql"); // 取得SQL语句
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");
        String columnID = req.getParameter("columnID");
        // Defaults to "3" when absent or empty; it is used only as an argument to the header
        // builders.
        if (columnID == null || columnID.length() == 0) {
            columnID = "3";
        }

        // getSession(true) creates a session if none exists, so session is never null here; a null
        // ws means no reader has logged in.
        HttpSession session = req.getSession(true); //获得当前session对象
        WebSession ws = (WebSession) session.getAttribute("rd"); //获得当前读者对象

        Connection con = null; //数据库连接对象
        String libraryName = ""; //图书馆名称
        String sessionRowsetXML = ""; //Session的信息，把它转为带有<ROWSET>标记的XML信息
        String sessionXML = ""; //Session的信息，把它转为XML信息
        try {
            // Each branch may close this connection itself, and the finally block closes it again.
            con = cp.getConnection(); //从Cache里取数据库连接对象
            libraryName = WebHeaderCache.getLibraryName(con); //从Cache里取得图书馆名称

            // 取得XML格式的状态栏信息，用户未登录时session部分为空
            sessionRowsetXML = WebHeaderCache.getHeaderXmlWithRowset(
                    ws == null ? "" : ws.getSessionXML(),
                    headerColumnsXML, columnID, libraryName, (ws == null ? "NO" : "YES"));
            sessionXML = WebHeaderCache.getHeaderXml(
                    ws == null ? "" : ws.getSessionXML(),
                    headerColumnsXML, columnID, libraryName, (ws == null ? "NO" : "YES"));

            // A cmdACT that matches none of the branches writes no body, so the response carries
            // only the no-cache headers.
            if (cmdACT.equals("linkPreLendOut")) {
                String keyName = req.getParameter("keyName"); // 1：读者号 2：文献名
                String keyValue = req.getParameter("keyValue");
                String rows = req.getParameter("rows");
                String curpage = req.getParameter("showpage");

                if (keyName == null) {
                    keyName = "";
                }
                if (keyValue == null) {
                    keyValue = "";
                }
                // showpage is 1-based in the request and 0-based for xmlAdmin, so showpage=1
                // becomes 0. A missing or non-numeric showpage or rows throws
                // NumberFormatException, which is handled by the catch block.
                int showpage = (Integer.parseInt(curpage) - 1); //showpage从0开始
                int rowsNum = Integer.parseInt(rows);

                String limitStr = "";
                // keyName "1" matches a reader id exactly and "2" matches a substring of the book
                // name, e.g. keyValue "史" gives like '%史%'. Any other keyName adds no filter and
                // lists every matching record.
                if (keyName.equals("1")) {
                    limitStr = " and a.rdid='" + escapeSql(keyValue) + "'";
                }
                if (keyName.equals("2")) {
                    limitStr = " and a.bookname like '%" + escapeSql(keyValue) + "%'";
                }

                // Selects state-2 records whose maturedate is today or later; a null maturedate is
                // replaced by SYSDATE and so always passes. The dates are compared as YYYY-MM-DD
                // strings, which sort in the same order as the dates. The join adds the library's
                // simplename.
                String preSql = "select a.rdid,a.libcode,a.barcode,a.bookname,TO_CHAR(a.maturedate,'YYYY-MM-DD') as maturedate,"
                        + "b.simplename from prelendbook a, p_libcode b where a.state=2 and "
                        + "TO_CHAR(CASE WHEN a.maturedate IS NULL THEN SYSDATE ELSE a.maturedate end, 'YYYY-MM-DD') >= TO_CHAR(SYSDATE,'YYYY-MM-DD') and "
                        + "a.libcode=b.libcode" + limitStr;
                xmlString = DbUtil.xmlAdmin(con, preSql, xsl, rowsNum, showpage);

                // xmlAdmin's string results "-1" and "-2" are treated as a query error and "0" as
                // no matching rows; any other value is taken as page XML.
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    sessionXML = WebHeaderCache.getMergMessageXML(sessionXML,
                            "数据库查询出错！");
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    sessionXML = WebHeaderCache.getMergMessageXML(sessionXML,
                            "符合条件的记录不存在！");
                    xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
                    con.close();
                    return;
                } else {
                    // Echoes the 1-based page number and appends the header XML so the page can
                    // show both.
                    xmlString = xmlUtils.xmlMerg(xmlString, "<CURPAGE>"
                            + curpage + "</CURPAGE>" + sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                }
                con.close();
            } else if (cmdACT.equals("readerLOGIN")) { //读者登录
                String loginID = req.getParameter("loginID");
                String passwd = req.getParameter("passwd");
                // The six columns are read back by position below, so their order here must match
                // the order of the setter calls.
                sql = "select rdlib,rdname,rdid,rdloginid,rdtype,rdscore from reader where "
                        + "rdloginid ='" + escapeSql(loginID) + "' and "
                        + " rdpasswd ='" + escapeSql(passwd) + "'";

                String retStr = DbUtil.sqlSELECT(con, sql);
                // Either "-1" or an empty result means no reader matched the ID and password, and
                // the reader gets the login-failure page.
                if (retStr.equals("-1") || retStr.equals("")) { //login ID或passwd无法匹配
                    xmlUtils.errorHTML(res, "登录失败，确认的您的帐号和密码无误，请重试！",
                            "NetReservMsg.xsl");
                    con.close();
                } else {
                    //拆分sql返回值
                    StringTokenizer st = new StringTokenizer(retStr, "]]");
                    ws = new WebSession();
                    ws.setRdLib(st.nextToken());
                    ws.setRdName(st.nextToken());
                    ws.setRdId(st.nextToken());
                    ws.setRdLoginid(st.nextToken());
                    ws.setRdType(st.nextToken());
                    ws.setRdScore(st.nextToken());

                    //记录读者登录成功的机器IP
                    ws.setRdIP(req.getRemoteAddr());
                    // Must follow all the setters, since later requests build their header from
                    // getSessionXML.
                    ws.setSessionXML(); //把session信息转为XML表现
                    // Storing the object under "rd" is what marks the reader as logged in for
                    // every other branch.
                    session.setAttribute("rd", ws);
                    xmlUtils.errorHTML(res, "登录成功，请返回！", "NetLoginMsg.xsl");
                    con.close();
                }
            // 读者取消预借
            } else if (cmdACT.equals("cancelPreLend")) {
                // Anonymous users get the login form, rendered with the ROWSET form of the header.
                if (ws == null) {
                    xmlUtils.showXSLPage(res, sessionRowsetXML, "RdLogin_new.xsl");
                    con.close();
                    return;
                }
                //接收参数
                String rdid = ws.getRdId();
                String checkACT = req.getParameter("checkACT");
                String title = req.getParameter("title");
                String barcode = req.getParameter("barcode");
                String returnMsg = ""; //处理后的返回消息
                String rsUPD = "";
                String isHaveRec = "";//判断该读者是否有预借记录
                String isCancel = "";//标志作是否成功预借取消
                StringBuffer sqlBuf = new StringBuffer();
                // Moves a state-1 or state-2 record for this barcode and reader back to state 0.
                String updCancelSql = "update prelendbook set state = 0 where (state=1 or state=2) and barcode ='" + escapeSql(barcode) + "' and rdid='" + escapeSql(rdid) + "'";
                String changeStateSql;
                //取消所有预借xml返回
                sqlBuf.append("select rdid,rdname,rdlib,rdcfstate,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate,");
                sqlBuf.append("rdglobal from reader where rdid = '" + escapeSql(rdid) + "'");
                sqlBuf.append(" ]] ");
                sqlBuf.append("select rdid,libcode,barcode,bookname,libcode,TO_CHAR(registerdate,'YYYY-MM-DD') as registerdate,TO_CHAR(handledate,'YYYY-MM-DD') as handledate,TO_CHAR(maturedate,'YYYY-MM-DD') as maturedate,state ");
                sqlBuf.append("from prelendbook ");
                sqlBuf.append("where rdid='" + escapeSql(rdid) + "' and (state in (0, 3, 4, 5) or ");
                sqlBuf.append("TO_CHAR(CASE WHEN maturedate IS NULL THEN SYSDATE ELSE maturedate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')) order by registerdate desc");
                sqlBuf.append(" ]] ");
                //查询该读者当前的预借
                sqlBuf.append("select rdid,libcode,barcode,bookname,libcode,TO_CHAR(registerdate,'YYYY-MM-DD') as registerdate,TO_CHAR(handledate,'YYYY-MM-DD') as handledate,TO_CHAR(maturedate,'YYYY-MM-DD') as maturedate,state ");
                sqlBuf.append("from prelendbook ");
                sqlBuf.append("where rdid='" + escapeSql(rdid) + "' and state in (1, 2)");
                sqlBuf.append(" ]] ");
                sqlBuf.append("select * from p_libcode");

                sql = sqlBuf.toString();
                String allRecSQL = ""; //查询该读者所有预借记录的语句

                // Only checkACT "cancel" runs the update; any other value just redisplays the
                // lists, and a missing checkACT throws NullPointerException here.
                if (checkACT.equals("cancel")) {
                    rsUPD = DbUtil.doDML(con, updCancelSql, "oneDML");
                    // A result of "0" means no row matched, for example when the record is already
                    // cancelled or belongs to another barcode, and it is reported the same way as
                    // an error ("-1").
                    if (rsUPD.equals("-1") || rsUPD.equals("0")) {
                        isCancel = "false";
                        returnMsg = "<MSGSUB><MSGNO>102</MSGNO><MSGINFO>《" + xmlUtils.escapeText(title) + "》预借取消失败！</MSGINFO></MSGSUB>";
                    } else {
                        isCancel = "true";
                        returnMsg = "<MSGSUB><MSGNO>103</MSGNO><MSGINFO>《" + xmlUtils.escapeText(title) + "》预借取消成功！</MSGINFO></MSGSUB>";
                        // Puts the copy back into holding state 2, the state that netPreLend's
                        // registration checks require, so the copy can be pre-lent again.
                        changeStateSql = "update holding set state=2 where barcode='" + escapeSql(barcode) + "'";//更新该图书的馆藏状态
                        DbUtil.doDML(con, changeStateSql, "oneDML");
                    }
                }

                //判断该读者是否有预借记录
                allRecSQL = "select rdid,libcode,barcode,bookname,libcode,TO_CHAR(handledate,'YYYY-MM-DD') as handledate,TO_CHAR(maturedate,'YYYY-MM-DD') as maturedate,state from prelendbook where rdid='" + escapeSql(rdid) + "'";
                // Counts records in every state; an empty result or "-1" appends message 105 after
                // any cancel message.
                isHaveRec = DbUtil.sqlSELECT(con, allRecSQL);
                if (isHaveRec.equals("-1") || isHaveRec.equals("")) {
                    returnMsg += "<MSGSUB><MSGNO>105</MSGNO><MSGINFO>该读者没有预借记录！</MSGINFO></MSGSUB>";
                }

                StringBuffer msgBuf = new StringBuffer();
                msgBuf.append(sessionXML);
                msgBuf.append("<SYSMSG>\n");
                msgBuf.append("<CANCELSIGN>true</CANCELSIGN>\n");
                msgBuf.append("<MSG>" + returnMsg + "</MSG>\n");
                msgBuf.append("<ISCANCEL>" + isCancel + "</ISCANCEL>\n");
                msgBuf.append("<HISF>" + checkACT + "</HISF>\n");
                msgBuf.append("</SYSMSG>");

                // The four result sections are merged with the SYSMSG block. This branch does not
                // close the connection itself; the finally block does.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, msgBuf.toString());
                xmlUtils.showXMLPage(res, xmlString);

            // 网络预借
            } else if (cmdACT.equals("netPreLend")) {

                if (ws == null) {
                    xmlUtils.showXSLPage(res, sessionRowsetXML, "RdLogin_new.xsl");
                    con.close();
                    return;
                }
                //接受参数
                String rdid = ws.getRdId();
                String rdtype = ws.getRdType();
                String rdLib = ws.getRdLib();
                String checkACT = req.getParameter("checkACT");
                String bookrecno = req.getParameter("bookrecno");
                String orglib = req.getParameter("orglib");
                //其它参数
                String register = "false"; //登记成功标记
                String barcode = "";//barcode条码号
                boolean isPreLendR = false;//判断是否可以预借(读者方面的判断，可以预借时为true,否则为false)
                boolean isPreLendB = true;//判断图书是否可以网上预借
                String isPreLend = "false";//标志作是否可以预借的标志
                String isSendBook = "false";//标记本地读者是否可以送书上门
                StringBuffer msgBuf = new StringBuffer();//信息
                StringBuffer sqlBuf = new StringBuffer();
                StringBuffer sysMsgBuf = new StringBuffer();

                //读者预借处理类
                PreLendUtil plUtil = new PreLendUtil();
                //图书馆是否提供邮寄服务
                boolean isHasEmail = true;
                //判断图书馆是否允许送书上门
                boolean isLibEnableSendBook = plUtil.isLibEnableSendBook(con, rdLib, orglib);
                //根据本地、异地取得处理用的读者类型
                String readerType = plUtil.getReaderType(con, rdid, rdLib, orglib);
                //读者处理的返回信息
                String handleReturnStr = "";
                //第一步：处理读者罚金和图书过期信息
                if (!checkACT.equals("register")) {//预借登记的时候不判断
                    // On the display path the reader's fines and overdue items are processed
                    // before anything is shown; a register request runs the same call after the
                    // insert instead.
                    handleReturnStr = plUtil.processReader(con, rdid, 1,orglib);
                }
                //读者是否处理成功，是否可以预借
                if(plUtil.isProcessFlag()) {
                    isPreLendR = true;
                }
                //如果读者处理信息为空，则跳过
                if (handleReturnStr != null && handleReturnStr.trim().length()!=0) {
                    msgBuf.append(handleReturnStr);
                }

                if(isLibEnableSendBook) {
                    isSendBook = "true";
                }

                //第二步：进行预借登记
                if (isPreLendR && checkACT.equals("register")) {//满足登记条件
                    barcode = req.getParameter("barcode");
                    String bookName = req.getParameter("bookName");
                    String expflag = req.getParameter("expflag");
                    String expfee = req.getParameter("expfee");
                    String expfeeCode = req.getParameter("expfeeCode");
                    String linkman = req.getParameter("linkman");
                    String phoneCode = req.getParameter("phoneCode");
                    String sendSite = req.getParameter("sendSite");
                    String sendRemark = req.getParameter("sendRemark");

                    // Null optional fields are replaced with empty text so they are stored as ''
                    // rather than the quoted text 'null'.
                    if(linkman == null) {
                        linkman = "";
                    }
                    if(phoneCode == null) {
                        phoneCode = "";
                    }
                    if(sendSite == null) {
                        sendSite = "";
                    }
                    if(sendRemark == null) {
                        sendRemark = "";
                    }

                    //首先判断该文献是不是已经处于登记状态了
                    String regCheckSql = "select count(*) from prelendbook where barcode='" + escapeSql(barcode) + "' and state in(1,2)";
                    String countStr = DbUtil.sqlSELECT(con, regCheckSql);
                    // Any answer other than "0", including "-1", refuses registration with message
                    // 403, so a barcode has at most one record in states 1 or 2 through this path.
                    if(!countStr.equals("0")) {
                        msgBuf.append("<MSGROW><CODE>403</CODE><MSGINFO>该条码号为〔" + barcode + "〕的文献处于预借登记状态，系统拒绝再做登记处理！</MSGINFO></MSGROW>");
                    } else {//该文献没有被登记
                        //判断该文献的流通类型、流通类型子表的代码，是否同该读者的对应，是否可以在该馆对应的流通地点预借
                        String checkTypeSql = "select count(*) from holding h,p_cirrule p where h.barcode='" + escapeSql(barcode) + "' and h.state=2 " +
                                              "and p.libcode=h.orglib and p.readertype='" + readerType + "' and p.cirtype=h.cirtype and p.localcode=h.orglocal " ;
                        String checkTypeStr = DbUtil.sqlSELECT(con, checkTypeSql);
                        if(checkTypeStr.equals("0")) {//该书藏所在地点不能预借
                            msgBuf.append("<MSGROW><CODE>109</CODE><MSGINFO>【流通类型】或【文献流通类型代码】或【文献馆藏地点】代码不匹配！图书条码为[" + barcode + "]不能预借。</MSGINFO></MSGROW>");
                        } else {
                            //判断该读者的预借数是否超过了设定数
                            boolean isExcess = plUtil.isLoanExcess(con, rdid, rdLib, orglib, barcode);
                            // When the reader is over the limit, the insert is skipped and this
                            // branch adds no message of its own.
                            if(isExcess) {
                                ;
                            } else {
                                //可以预借
                                String registerSql = "insert into prelendbook (rdid,libcode,barcode,bookname,expflag,expfee,state,"
                                                   + "registerdate,handledate,notifynum,expfeecode,linkman,phonecode,sendsite,sendremark) values ("
                                                   + "'" + escapeSql(rdid) + "','" + escapeSql(orglib) + "','" + escapeSql(barcode) + "','" + escapeSql(bookName) + "',"
                                                   + sqlNumber(expflag) + "," + sqlNumber(expfee) + ",1,SYSDATE,SYSDATE,0,'" + escapeSql(expfeeCode) + "','" +  escapeSql(linkman) + "','" + escapeSql(phoneCode) + "','"
                                                   + escapeSql(sendSite) + "','" + escapeSql(sendRemark) + "')";
                                String regReturnStr = DbUtil.doDML(con, registerSql, "oneDML");
                                // Only "-1" counts as failure; on success the register flag later
                                // becomes ISPRELENDOK true.
                                if (regReturnStr.equals("-1")) {
                                    msgBuf.append("<MSGROW><CODE>403</CODE><MSGINFO>条码号为〔" + barcode + "〕的文献预借登记失败！</MSGINFO></MSGROW>");
                                } else {
                                    msgBuf.append("<MSGROW><CODE>403</CODE><MSGINFO>条码号为〔" + barcode + "〕的文献预借登记成功！</MSGINFO></MSGROW>");
                                    register = "true";
                                }
                            }
                        }
                    }
                    //第三步：读者处理读者罚金和图书过期信息
                    handleReturnStr = plUtil.processReader(con, rdid, 1,orglib);
                    if (handleReturnStr != null && handleReturnStr.trim().length() != 0) {
                        msgBuf.append(handleReturnStr);
                    }
                }

                String readerSQL = "select rdid,rdtype,rdemail from reader where rdid='" + escapeSql(rdid) + "'";
                String bookSQL = "select title,attachment,isbn,publisher,author,classno,price"
                                + " from biblios where bookrecno=" + sqlNumber(bookrecno);
                String loanSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.singleprice"
                                 + " from holding h,biblios b,p_cirrule p where b.bookrecno="
                                 + sqlNumber(bookrecno) + " and b.bookrecno=h.bookrecno and h.state=2 and h.orglib='"
                                 + escapeSql(orglib) + "' " + "and p.readertype='" + readerType + "' and p.cirtype=h.cirtype and p.localcode=h.orglocal ";
                // Lists every copy of the title held by orglib, whatever its holding state, unlike
                // loanSQL, which requires state 2.
                String holdingSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.state,h.singleprice"
                                 + " from holding h,biblios b where h.bookrecno=b.bookrecno and "
                                  + "h.bookrecno=" + sqlNumber(bookrecno) + " and h.orglib='" + escapeSql(orglib) + "'";
                String libNameSQL = "select * from p_libcode";
                String localName = "select * from p_local";
                String bcTypeSQL = "select * from p_bctype";
                String expressage = "select * from p_expressage where libcode='"+ escapeSql(orglib) +"'";

                String isMail = "true";

                sql = readerSQL;

                // The eligibility check runs only when the page is displayed, not on a register
                // request, so isPreLendB keeps its initial true value after a registration.
                if (isPreLendR && !checkACT.equals("register")) {//可以预借并且不是预借登记
                    // Unlike the first form, this query accepts a state-2 copy at any library, as
                    // long as p_cirrule matches that copy's own library, reader type, cirtype and
                    // location.
                    loanSQL = "select h.barcode,b.title,h.orglib,h.curlocal,h.cirtype,h.volinfo,h.singleprice"
                         + " from holding h,biblios b,p_cirrule p where b.bookrecno="
                         + sqlNumber(bookrecno) + " and b.bookrecno=h.bookrecno and h.state=2 "
                         + "and p.libcode=h.orglib and p.readertype='" + readerType + "' and p.cirtype=h.cirtype and p.localcode=h.orglocal ";
                    //判断该文献的流通类型是否允许预借
                    String loanTypeSQL = "select ispreviservice from p_bctype where CIRTYPE in (select cirtype from holding where bookrecno ='" + escapeSql(bookrecno) + "') and rownum<2";

                    //多本，有一本可以预借就行
                    String canLoan = DbUtil.sqlSELECT(con, loanSQL);
                    canLoan = canLoan.trim();
                    // One matching copy is enough; "-1" or empty text means none qualify.
                    if (canLoan.equals("-1") || canLoan.length()==0) {
                        msgBuf.append("<MSGROW><CODE>103</CODE><MSGINFO>读者【流通类型】或【文献流通类型代码】或【文献馆藏地点】代码不匹配！不能预借。</MSGINFO></MSGROW>");
                        isPreLendB = false;
                    } else {
                        //判断该文献的流通类型是否允许预借
                        String isCanLoanType = DbUtil.sqlSELECT(con, loanTypeSQL);
                        // An empty result or "0" forbids pre-lending; any other value, such as
                        // "1", allows it.
                        if (isCanLoanType.equals("") || isCanLoanType.equals("0")) {
                            msgBuf.append("<MSGROW><CODE>106</CODE><MSGINFO>该种【文献类型】,不能进行预借。</MSGINFO></MSGROW>");
                            isPreLendB = false;
                        } else {
                            isPreLendB = true;
                        }
                    }
                }

                // Pre-lending is offered only when both the reader check and the book check pass.
                if(isPreLendR && isPreLendB) {
                    isPreLend = "true";
                } else {
                    isPreLend = "false";
                }
                String rdInfoSQL = "select rdid,rdname,rdlib,rdcfstate,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate,"
                                + "rdglobal,totalloannum,totalinterlibnum,rdphone,rdaddress from reader where rdid='" + escapeSql(rdid) + "'";
                sql = rdInfoSQL;
                // Flags and echoed parameters for the stylesheet; the user-supplied values are
                // XML-escaped, while msgBuf is inserted as XML fragments.
                sysMsgBuf.append("<SYSMSG>\n");
                sysMsgBuf.append("<ISSENDBOOK>"+isSendBook+"</ISSENDBOOK>\n");
                sysMsgBuf.append("<ISMAIL>"+isMail+"</ISMAIL>\n");
                sysMsgBuf.append("<RDTYPE>" + rdtype + "</RDTYPE>\n");
                sysMsgBuf.append("<ISPRELEND>" + isPreLend + "</ISPRELEND>\n");
                sysMsgBuf.append("<ISPRELENDOK>" + register + "</ISPRELENDOK>\n");
                sysMsgBuf.append("<BOOKRECNO>" + xmlUtils.escapeText(bookrecno) + "</BOOKRECNO>\n");
                sysMsgBuf.append("<BARCODE>" + xmlUtils.escapeText(barcode) + "</BARCODE>\n");
                sysMsgBuf.append("<CHECKACT>" + xmlUtils.escapeText(checkACT) + "</CHECKACT>\n");
                sysMsgBuf.append("<ORGLIB>" + xmlUtils.escapeText(orglib) + "</ORGLIB>\n");
                sysMsgBuf.append("<MSG>" + msgBuf.toString() + "</MSG>\n");
                sysMsgBuf.append("</SYSMSG>");
                // The seven queries are joined in this order: reader details, bibliographic
                // record, holdings, library codes, locations, circulation types, and the express
                // options of orglib.
                sqlBuf.append(rdInfoSQL).append(" ]] ");
                sqlBuf.append(bookSQL).append(" ]] ");
                sqlBuf.append(holdingSQL).append(" ]] ");
                sqlBuf.append(libNameSQL).append(" ]] ");
                sqlBuf.append(localName).append(" ]] ");
                sqlBuf.append(bcTypeSQL).append(" ]] ");
                sqlBuf.append(expressage);

                xmlString = DbUtil.doSEL(con, sqlBuf.toString(), mod, xsl);
                // The SYSMSG block is merged first and the header XML second.
                xmlString = xmlUtils.xmlMerg(xmlString, sysMsgBuf.toString());
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("linkLOGIN")) { //读者登录结果页
                // Both branches run doSEL with an empty query string and merge only the header
                // XML.
                sql = "";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("test")) {
                sql = "";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
        } catch (Exception e) {
            // The header is rebuilt because the failure may have happened before sessionXML was
            // set; libraryName is still "" if the connection or the library lookup failed.
            sessionXML = WebHeaderCache.getHeaderXml(
                    ws == null ? "" : ws.getSessionXML(),
                    headerColumnsXML, columnID, libraryName, (ws == null ? "NO" : "YES"));
            String message = "为安全期间此网页不可显示。";
            sessionXML = WebHeaderCache.getMergMessageXML(sessionXML,
                    message +
                    e.toString());
            xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
            return;
        } finally {
            try {
                // finally also runs after the early returns above, so close is often called on a
                // connection that is already closed, which JDBC defines as a no-op; exceptions
                // here are swallowed.
                if (con != null || !con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share processRequest, so both methods accept the same parameters and behave
        // the same way.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST goes through the same processRequest as GET, so form submissions and links produce
        // the same results.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }
}
