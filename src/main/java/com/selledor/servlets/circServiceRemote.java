/*
 * Serves the circulation desk of one cluster sub-center over HTTP. Both GET and POST go to
 * processRequest, which borrows a pooled connection and loads the cluster loan rules. It then
 * builds a circUtilRemote configured from the logged-in UserSession and dispatches on cmdACT and
 * object to loan, return, renew, lost, damage, close-time return, fine, reservation and
 * certificate-check handlers. Each handler leaves an XML string; when that string has a </RETURN>
 * element, the tags gathered in sessionXML plus the library's LIMITTIME are inserted before the
 * closing tag. The XML is then written raw or through the chosen XSL stylesheet, and the
 * connection is closed in finally.
 */
package com.selledor.servlets;

import com.selledor.clusterloan.StoreCenter;
import com.selledor.utils.Account;
import com.selledor.utils.CircSign;
import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.circUtilRemote;
import com.selledor.utils.resUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves all requests, so the only field is the shared connection cache; everything
 * specific to a request lives in local variables of processRequest.
 */
@SuppressWarnings("serial")
public final class circServiceRemote extends HttpServlet {

    /**
     * Set once in init and shared by every request thread; each request borrows its own Connection
     * from it.
     */
    DbConnectionCache cp;

    /**
     * Start-up fails with a ServletException if the connection cache singleton cannot be obtained,
     * so no request runs without cp.
     */
    public void init(ServletConfig config)  throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance ();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

     /**
      * Nothing to release here, because connections are handed back per request in the finally
      * block of processRequest.
      */
     public void destroy() {
     }

    /**
     * cmdACT and object are required by nearly every branch; a missing one makes equals throw
     * NullPointerException, which the catch below turns into a ServletException.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
                         throws ServletException, IOException {
        // Must run before the first getParameter call, otherwise the container may already have
        // decoded the parameters with its default charset.
        req.setCharacterEncoding("UTF-8");
        // These three headers stop HTTP/1.1 caches, HTTP/1.0 caches and proxies from reusing a
        // circulation result, so each scan reaches the server.
        res.setHeader ("Cache-Control","no-cache");
        res.setHeader ("Pragma","no-cache");
        res.setDateHeader ("Expires",0);
        // Stays empty when no branch matches cmdACT; the empty string is then written as the
        // response body.
        String xmlString = "";

        Connection con = null;
        //release conncetion to cache even if there is an uncaught exception
        try {
            con = cp.getConnection();


            String cmdACT = req.getParameter("cmdACT");
            String object = req.getParameter("object");
            String xsl = req.getParameter("xsl");

            String strRdid = req.getParameter("rdid");
            // rdid and barcode pass through changeForSafeSql before any lookup; returndate,
            // damage, curfun and attachment are used as given.
            strRdid = StringUtil.changeForSafeSql(strRdid);

            String strBook = req.getParameter ("barcode");
            strBook = StringUtil.changeForSafeSql(strBook);
            String strReturnDate = req.getParameter ("returndate");
            String strDamage = req.getParameter ("damage");
            String strCurfun = req.getParameter ("curfun");
            String sAttachment = req.getParameter ("attachment");
            //集群中心代码
            String localcentercode = StoreCenter.trimNull(req.getParameter ("localcentercode"));

            
            //读取集群图书馆借还规则参数
       		ClusterLoanClientUtil.loadCircRules(con);
            
            // The session is set up before it is handed to cUtil; cUtil.us is the same object, so
            // later setters on cUtil.us also change us.
            UserSession us = ClusterLoanClientUtil.getLoginUser(req);
            us.setLogtab("log_cir");
            // Obtained on this request's connection and then filled with operator, library, work
            // site, return site and center code; every circulation call below reads these
            // settings, so they must be set first.
            circUtilRemote cUtil = ClusterLoanClientUtil.getCircUtilRemote(con);
            cUtil.us = us;
            cUtil.setCsSign(new CircSign());
            cUtil.setRegMan(us.getLoginID ());
            cUtil.setLibCode(us.getLibcode());
            cUtil.setWorkSite(us.getWorkSite());
            cUtil.setRetSiteOfLib(con, us.getLibcode());
            cUtil.setLocalCentercode(localcentercode);

//临时站点本地化
            String tmpSiteLocal = StoreCenter.trimNull(req.getParameter("tmpSiteLocal"));
//可否归还到其他馆
            String opretsite=StoreCenter.trimNull(req.getParameter("opretsite"));
            cUtil.us.setOpretsite(opretsite);
            cUtil.us.setTmpSiteLocal(tmpSiteLocal);
            // An empty outterlibreturnlocalway means 0 and "2" becomes 2, while a non-numeric
            // value throws NumberFormatException and fails the whole request.
            int outterlibreturnlocalway = 0;
            String outterlibreturnlocalwayStr = StoreCenter.trimNull(req.getParameter("outterlibreturnlocalway"));
            if(!"".equals(outterlibreturnlocalwayStr)){
                outterlibreturnlocalway = Integer.valueOf(outterlibreturnlocalwayStr);
            }
            cUtil.us.setOutterlibreturnlocalway(outterlibreturnlocalway);
            // offtime is stored on cUtil exactly as received, for the circulation calls to read.
            String offtime = StoreCenter.trimNull(req.getParameter("offtime"));
            cUtil.offtime = offtime;

            // Collects extra XML tags that are inserted before </RETURN> near the end; branches
            // add attachment and price flags to it.
            String sessionXML = "";
            //集群获取当前中心是否可以处理这笔交易
            boolean isCanUseThisCenter = false;
            //借
            if(!strRdid.equals("") && !strBook.equals("")){
                // With both reader and barcode, a loan needs both book and reader in this center;
                // any other command only checks isBookInLoanWork for the book.
                if(cmdACT.equals("loan")){
                    if(ClusterLoanClientUtil.isBookInCenter(con,strBook)
                        && ClusterLoanClientUtil.isReaderInCenter(con,strRdid)){
                        isCanUseThisCenter = true;
                    }
                }else{
                    //还
                	isCanUseThisCenter = ClusterLoanClientUtil.isBookInLoanWork(con,strBook);
                }
            //书
            }else if(!strBook.equals("")){
            	// With only a barcode, the flag is true whenever isBookInCenter is true.
            	if((ClusterLoanClientUtil.isBookInCenter(con,strBook) && ClusterLoanClientUtil.isBookInLoanWork(con,strBook))||(ClusterLoanClientUtil.isBookInCenter(con,strBook))){
            		isCanUseThisCenter = true;
            	}
                //读者
            }else if(!strRdid.equals("")){
                // With only a reader id, the flag is the reader's membership in the center; with
                // neither value it stays false.
                isCanUseThisCenter = ClusterLoanClientUtil.isReaderInCenter(con,strRdid);
            }else{
                //未定义
                isCanUseThisCenter = false;
            }
            // The flag only tags the output later; it does not stop any of the operations below
            // from running.
            System.out.println("集群中心无法处理,分集群中心接受到请求，呵呵!!"+localcentercode+"isCanUseThisCenter="+isCanUseThisCenter);
            // Loan dispatch: object reader loads the reader in mode 1, book checks the price and
            // attachment rules, and bookattachment performs the loan.
            if(cmdACT.equals("loan")){
                if(object.equals("reader")){
                    xmlString = cUtil.processReader(con, strRdid,1);
                }else if(object.equals("book")){
//是否设置馆藏地借多价格图书
                    if(cUtil.isSetLoanAbleMorePrice(con, strRdid)){
                        sessionXML += "<ISMOREPRICECANLOAN>1</ISMOREPRICECANLOAN>";
                    }
                    String isCanLoan = req.getParameter("isCanLoan");
                    // isCanLoan=1 from the client tells cUtil to accept a multi-price book; any
                    // other value, or none, leaves the default.
                    if(isCanLoan!=null&&isCanLoan.equals("1")){
                        cUtil.setMorePriceCanLoan(1);
                    }

                    // Books with attachments are not loaned in this branch: the response lists the
                    // attachments under the xslAttachment stylesheet, and the loan itself is done
                    // by the bookattachment branch.
                    if(cUtil.needAttachmentLoan(con, strRdid, strBook)) {

                        xsl = req.getParameter("xslAttachment");

                        xmlString = cUtil.getLoanBookAttachment(con, strRdid, strBook);
                        if(isCanLoan!=null&&isCanLoan.equals("1")){
                            sessionXML += "<ISCANLOAN>1</ISCANLOAN>";
                        }
                        sessionXML += "<HAVEATTACHMENT>1</HAVEATTACHMENT>";
                    } else {
                        // Without attachments, processBook in mode 1 handles the loan in one step.
                        xmlString = cUtil.processBook (con, strRdid, strBook,1);
                        sessionXML += "<HAVEATTACHMENT>0</HAVEATTACHMENT>";
                    }

                }else if(object.equals("bookattachment")) {
                    String isCanLoan = req.getParameter("isCanLoan");
                    if(isCanLoan!=null&&isCanLoan.equals("1")){
                        cUtil.setMorePriceCanLoan(1);
                    }
                    // A missing or "0" attachment passes "0" to LoanBook; any other value, such as
                    // "1" or "3", passes "1".
                    if(sAttachment != null && !sAttachment.equals("0")) {
                        xmlString = cUtil.LoanBook(con, strRdid, strBook, "1");
                    }else {
                        xmlString = cUtil.LoanBook(con, strRdid, strBook, "0");
                    }
                }
            }else if(cmdACT.equals ("return")) {

                // Return with object reader does nothing and leaves xmlString empty.
                if( object.equals("reader")){
                }else if(object.equals ("book")){
                    // The reader is taken from the book's current loan record, replacing any rdid
                    // the client sent.
                    strRdid = circUtilRemote.getRdid (con, strBook);

                    // Mode 2 is the return; with attachments the list is shown first, and the
                    // return completes in the bookattachment branch.
                    if(cUtil.needAttachmentReturn (con, strRdid, strBook)) {
                        xsl = req.getParameter("xslAttachment");
                        xmlString = cUtil.getReturnBookAttachment(con, strRdid, strBook, 2);
                        sessionXML += "<HAVEATTACHMENT>1</HAVEATTACHMENT>";
                    }else {
                        xmlString = cUtil.processBook (con, strRdid, strBook,2);
                        sessionXML += "<HAVEATTACHMENT>0</HAVEATTACHMENT>";
                    }
                }else if(object.equals("bookattachment")) {

                    double money = 0;
                    // A missing or "0" attachment means the attachments did not come back. A fine
                    // of type OTHER is booked with the lostattachment amount, or 0 when that is
                    // absent, before the book is returned. Here strRdid is the request's rdid, so
                    // the client must send it again.
                    if(sAttachment == null || sAttachment.equals("0")) {
                        String strLostm = req.getParameter("lostattachment");
                        if(strLostm != null) {
                            money = Double.valueOf(strLostm);
                        }
                        Account.addCirFin(con, strRdid,
                                        Account.OTHER, money, us.getLoginID(), cUtil.getCinFinLib(con,strRdid),strBook, "分中心"+localcentercode+"分馆"+us.getLibcode()+"附件丢失赔付",0);
                        cUtil.addMsg("fin", "登记附件丢失赔款:" + String.valueOf(money));
                    }
                    xmlString = cUtil.processBook(con, strRdid, strBook,2);
                    // Replaces the LOSTMONEY value produced by processBook with the attachment
                    // fine. For example, <LOSTMONEY>12</LOSTMONEY> with money 5 becomes
                    // <LOSTMONEY>5.0</LOSTMONEY>; the closing tag is kept because the tail starts
                    // at </LOSTMONEY>.
                    if(xmlString.indexOf("<RETURN>") != -1 && xmlString.indexOf("<LOSTMONEY>") != -1) {
                        xmlString = xmlString.substring(0, xmlString.indexOf("<LOSTMONEY>")) +
                                "<LOSTMONEY>" + String.valueOf(money) +
                                xmlString.substring(xmlString.indexOf("</LOSTMONEY>"));
                    }
                }
            }else if(cmdACT.equals ("renew")) {
                // Renew by reader does nothing; renew by book looks up the borrower and runs
                // processBook in mode 3.
                if( object.equals("reader")){
                }else if(object.equals ("book")){
                    strRdid = circUtilRemote.getRdid (con, strBook);
                    xmlString = cUtil.processBook (con, strRdid, strBook, 3);
                    System.out.println("远程分中心续借2"+xmlString);
                }
            }else if(cmdACT.equals ("lost")) {
                if( object.equals ("reader")){
                    xmlString = cUtil.processReader(con, strRdid,4);
                }else if(object.equals ("book")){
                    // isAllowLost is computed once and used both to decide whether the info page
                    // is shown and as the flag LostBook receives.
                    boolean isAllowLost = cUtil.isAllowLost (con, strBook);
                    if(cUtil.needShowLostBookInfo(con, strBook) && isAllowLost) {
                        xmlString = cUtil.showLostBookInfo(con, strBook);
                    } else {
                        xsl = req.getParameter("xslAttachment");

                        double rate = 1;
                        // damage is read as a rate here, defaulting to 1; a non-numeric value
                        // throws and fails the request.
                        if(strDamage != null) {
                            rate = Double.parseDouble(strDamage);
                        }
                        xmlString = cUtil.LostBook(con, strBook, rate, isAllowLost);
                    }

                    // Every </RETURN> in the result gets an EDITLOSTRATE tag with value true
                    // inserted before it.
                    if (xmlString.indexOf("</RETURN>") != -1) {
                        xmlString = xmlString.replaceAll("</RETURN>", "<EDITLOSTRATE>true</EDITLOSTRATE>" + "\n" + "</RETURN>");
                    }

                }else if(object.equals ("paydamage")){
                    strRdid = circUtilRemote.getRdid(con, strBook);

                    // A missing or empty payMoney becomes -1, meaning no fixed amount; 0 or more
                    // is an explicit amount.
                    String payMoney_String = req.getParameter("payMoney");
                    if(payMoney_String == null || payMoney_String.equals("")) {
                        payMoney_String = "-1";
                    }

                    double payMoney = Double.valueOf(payMoney_String);

                    // With attachments, the lost fine is booked here: payMoney when it is at least
                    // 0, otherwise getLostFee for the damage rate, otherwise 0. For example,
                    // payMoney -1 with damage 1.5 charges getLostFee(book, 1.5).
                    if(cUtil.needAttachmentReturn(con, strRdid, strBook)) {
                        double money = 0;
                        if(payMoney >= 0) {
                            money = payMoney;
                        }else if(strDamage != null && !strDamage.equals("")) {
                            double rate = Double.valueOf(strDamage);
                            money = cUtil.getLostFee(con, strBook, rate);
                        }
                        Account.addCirFin(con, strRdid,
                                        Account.LOST, money, us.getLoginID(), cUtil.getCinFinLib(con,strRdid),strBook, "分中心"+localcentercode+"分馆"+us.getLibcode()+"处理丢书登记财经",0);
                        cUtil.addMsg("fin", "登记丢书赔款:"+String.valueOf(money));

                        xsl = req.getParameter("xslAttachment");
                        xmlString = cUtil.getReturnBookAttachment(con, strRdid, strBook, 4);
                    }else {
                        // Without attachments, LostBook does the booking: an explicit payMoney
                        // goes with rate 0, otherwise the damage rate goes with -1.0; with
                        // neither, xmlString stays empty.
                        double rate = 0;
                        if(payMoney >= 0) {
                            xmlString = cUtil.LostBook(con, strBook, rate, payMoney);
                        }else if(strDamage != null && !strDamage.equals("")) {
                            rate = Double.valueOf(strDamage);
                            xmlString = cUtil.LostBook(con, strBook, rate, -1.0);
                        }
                    }
                }else if(object.equals("bookattachment")) {

                    // Books the same attachment fine as in the return branch, then LostBook with
                    // rate 0.0 finishes the loss; strRdid comes from the request here.
                    if(sAttachment == null || sAttachment.equals("0")) {
                        String strLostm = req.getParameter("lostattachment");
                        double money = 0;
                        if(strLostm != null) {
                            money = Double.valueOf(strLostm);
                        }
                        Account.addCirFin(con, strRdid,
                                        Account.OTHER, money, us.getLoginID(), cUtil.getCinFinLib(con,strRdid),strBook, "分中心"+localcentercode+"分馆"+us.getLibcode()+"附件丢失赔付",0);
                        cUtil.addMsg("fin", "登记附件丢失赔款:" + String.valueOf(money));
                    }
                    xmlString = cUtil.LostBook(con, strBook, 0.0);

                }
            }else if(cmdACT.equals ("damage")) {

                // Damage by reader does nothing and leaves xmlString empty.
                if( object.equals("reader")){
                }else if(object.equals ("book")){
                    // When needShowDamageBookInfo holds, the book info is shown first; otherwise
                    // DamageBook runs with "0" under the attachment stylesheet.
                    if(cUtil.needShowDamageBookInfo(con, strBook)) {
                        xmlString = cUtil.showDamageBookInfo(con, strBook);
                    }else {
                        xsl = req.getParameter("xslAttachment");

                        xmlString = cUtil.DamageBook(con, strBook,
                                "0");
                    }

                }else if(object.equals ("paydamage")){

                    strRdid = circUtilRemote.getRdid(con, strBook);

                    if(cUtil.needAttachmentReturn(con, strRdid, strBook)) {
                        double money = 0;
                        // Unlike in the lost branch, damage here is the fine amount itself, not a
                        // rate, and an absent value means 0.
                        if(strDamage != null) {
                            money = Double.valueOf(strDamage);
                        }
                        Account.addCirFin(con, strRdid,
                                        Account.DAMAGE, money, us.getLoginID(), cUtil.getCinFinLib(con,strRdid),strBook, "分中心"+localcentercode+"分馆"+us.getLibcode()+"损坏处理",0);
                        cUtil.addMsg("fin", "登记损坏处理赔款:" + String.valueOf(money));

                        xsl = req.getParameter("xslAttachment");
                        xmlString = cUtil.getReturnBookAttachment(con, strRdid, strBook, 5);
                    }else {
                        // Without attachments, strDamage goes to DamageBook as received, possibly
                        // null.
                        xmlString = cUtil.DamageBook(con, strBook,
                                strDamage);
                    }
                }else if(object.equals("bookattachment")) {

                    // Books the attachment fine like the other bookattachment branches, then
                    // completes the damage with "0".
                    if(sAttachment == null || sAttachment.equals("0")) {
                        String strLostm = req.getParameter("lostattachment");
                        double money = 0;
                        if(strLostm != null) {
                            money = Double.valueOf(strLostm);
                        }
                        Account.addCirFin(con, strRdid,
                                        Account.OTHER, money, us.getLoginID(), cUtil.getCinFinLib(con,strRdid),strBook, "分中心"+localcentercode+"分馆"+us.getLibcode()+"附件丢失赔付",0);
                        cUtil.addMsg("fin", "登记附件丢失赔款:" + String.valueOf(money));
                    }
                    xmlString = cUtil.DamageBook(con, strBook,
                                "0");
                }
            }else if(cmdACT.equals ("closereturn")) {
                // Close-time return passes returndate through as the return date, and shows
                // attachments first just as a normal return does.
                if( object.equals("reader")){
                }else if(object.equals ("book")){
                    strRdid = circUtilRemote.getRdid (con, strBook);

                    if(cUtil.needAttachmentReturn (con, strRdid, strBook)) {

                        xsl = req.getParameter("xslAttachment");
                        xmlString = cUtil.getCloseReturnBookAttachment(con, strRdid, strBook, strReturnDate);
                    }else {
                        xmlString = cUtil.CloseReturnBook(con, strBook, strReturnDate);
                    }
                }else if(object.equals("bookattachment")) {

                    // Books the attachment fine if needed, then completes the close-time return
                    // with the requested date.
                    if(sAttachment == null || sAttachment.equals("0")) {
                        String strLostm = req.getParameter("lostattachment");
                        double money = 0;
                        if(strLostm != null) {
                            money = Double.valueOf(strLostm);
                        }
                        Account.addCirFin(con, strRdid,
                                        Account.OTHER, money, us.getLoginID(), cUtil.getCinFinLib(con,strRdid),strBook, "分中心"+localcentercode+"分馆"+us.getLibcode()+"附件丢失赔付",0);
                        cUtil.addMsg("fin", "登记附件丢失赔款:" + String.valueOf(money));
                    }
                    xmlString = cUtil.CloseReturnBook(con, strBook, strReturnDate);
                }
            } else if(cmdACT.equals("webRenewBook")) {
                // Resets the log table and session on cUtil, then writes the result directly and
                // returns. This reply therefore gets no sessionXML, LIMITTIME or XSL, though the
                // finally block still closes the connection.
                us.setLogtab("log_cir");
                cUtil.us = us;

                xmlString = cUtil.WebRenewBook(con, strBook, req.getParameter("cluster_ip"));
                xmlUtils.showXMLPage (res, xmlString);
                return;

            }else if(cmdACT.equals("initloan")) {
                // The initPage numbers match the modes above: 1 loan, 2 return, 3 renew, 4 lost, 5
                // damage, 6 close-time return; the loan page checks no privilege.
                xmlString = cUtil.initPage(1);
            }else if(cmdACT.equals("initreturn")){
                // Each of these init pages checks its privilege first; on refusal an error page is
                // written, and the early return still passes through finally.
                if (!us.hasPriv ("circService_initreturn")) {
                    xmlUtils.errorHTML(res, "您没有进入还书操作的权限！");
                    return ;
                }
                xmlString = cUtil.initPage(2);
            }else if(cmdACT.equals("initrenew")){
                if (!us.hasPriv ("circService_initrenew")) {
                    xmlUtils.errorHTML(res, "您没有进入续借操作的权限！");
                    return ;
                }
                xmlString = cUtil.initPage(3);
            }else if(cmdACT.equals("initlost")) {
                // Both the lost and the damage pages are gated by the circService_initloan
                // privilege.
                if (!us.hasPriv ("circService_initloan")) {
                    xmlUtils.errorHTML(res, "您没有进入丢失操作的权限！");
                    return ;
                }
                xmlString = cUtil.initPage(4);
            }else if(cmdACT.equals("initdamage")) {
                if (!us.hasPriv ("circService_initloan")) {
                    xmlUtils.errorHTML(res, "您没有进入污损操作的权限！");
                    return ;
                }
                xmlString = cUtil.initPage(5);
            }else if(cmdACT.equals("initclosereturn")) {
                if (!us.hasPriv ("circService_initclosereturn")) {
                    xmlUtils.errorHTML(res, "您没有进入闭馆还书操作的权限！");
                    return ;
                }
                xmlString = cUtil.initPage(6);
            }else if(cmdACT.equals("pay")) {
                // pay, skip and cancel hand rdid, barcode and curfun to cUtil; of the three, only
                // cancel requires a privilege.
                xmlString = cUtil.pay(con, strRdid,
                        strBook, strCurfun);
            }else if(cmdACT.equals("skip")) {
                xmlString = cUtil.skip(con, strRdid,
                        strBook, strCurfun);
            }else if(cmdACT.equals("cancel")) {
                if(us.hasPriv("circFinance_cancel") == false) {
                    xmlUtils.errorHTML (res,"您没有[取消未付罚款]的权限！");
                    return;
                }
                xmlString = cUtil.cancel(con, strRdid,
                        strBook, strCurfun);

            }

            //基于图书预约

            else if(cmdACT.equals("initautodist"))
            {

                // The connection is closed here before returning, and the isClosed check in
                // finally keeps it from being closed twice.
                if (!us.hasPriv ("circService_initautodist")) {
                    xmlUtils.errorHTML(res, "您没有预约下架处理的权限！");
                    con.close();
                    return ;
                }
                // This result with an empty message still gets sessionXML and LIMITTIME appended
                // below.
                xmlString = "<RETURN><MESSAGE></MESSAGE></RETURN>";
            }
            else if (cmdACT.equals("autodist")) {

                resUtil  resutil = new resUtil();
                // The integer from autoDist goes into CODE and its last message into MESSAGE,
                // followed by the book info, all inside one RETURN element.
                int i = resutil.autoDist(con, us.getLibcode(), strBook);
                xmlString = "<RETURN>\n"
                            + "<CODE>" + i + "</CODE>\n"
                            + "<MESSAGE>" + resutil.getLastMsg() + "</MESSAGE>\n"
                            + cUtil.getBookInfo(con, strBook)+"\n"
                            +"</RETURN>";
            }
            /***********************幽州证书、借阅证模块**********************/
            //幽州借阅证，证书检验
            else if(cmdACT.equals("CheckClusterCertify")){
                String  isLogout =req.getParameter("isLogout"); //是否销户
                String isSelfLib= req.getParameter("isSelfLib"); //是否仅本馆证件
                String isRefuse= req.getParameter("isRefuse");  //如果数量大于1是否拒绝
                String validate_rdintime = req.getParameter("validate_rdintime"); //办证时间
                String certify = req.getParameter("certify");//证件号
                String rdtype = req.getParameter("rdtype");//读者类型
                String isGZLib = req.getParameter("isGZLib");//是否按少儿证类型区分
                String lib = req.getParameter("lib");//馆号
                
                // A missing or empty isLogout, isSelfLib or isRefuse defaults to "0"; a missing
                // validate_rdintime becomes empty, which turns the date filter off.
                if(isLogout==null || "".equals(isLogout)){
                	isLogout="0";
                }
                if(isSelfLib==null || "".equals(isSelfLib)){
                	isSelfLib="0";
                }
                if(isRefuse==null || "".equals(isRefuse)){
                	isRefuse="0";
                }
                if(validate_rdintime==null){
                	validate_rdintime="";
                }
                //转义单引号，防止拼接SQL被注入
                if(certify != null){
                    certify = certify.replace("'", "''");
                }
                if(rdtype != null){
                    rdtype = rdtype.replace("'", "''");
                }
                if(lib != null){
                    lib = lib.replace("'", "''");
                }
                validate_rdintime = validate_rdintime.replace("'", "''");
                
                String csql = "";                 //证件数量
                String csql2 = "";          //证件返回
                String csql3 = "";          //证件所属馆

                // The three queries are built in step with the same filters. csql counts matching
                // readers, csql2 groups them by library with its name, and csql3 lists distinct
                // library short names. isLogout=1 includes readers with rdcfstate 5; otherwise
                // they are excluded.
                if(isLogout.equals("1")){
                    csql = "select count(*) from reader where rdcertify='" +certify+"'";
                    csql2 = "select r.rdlib,p.name,count(rdid) from reader r,p_libcode p where r.rdcertify='" +certify+"'";
                    csql3 = "select distinct (select simplename from p_libcode where libcode=rdlib) as libname from reader where rdcertify='" +certify+"'";
                }else{
                    csql = "select count(*) from reader where rdcertify='" +certify+"' and rdcfstate!=5";
                    csql2 = "select r.rdlib,p.name,count(rdid) from reader r,p_libcode p where r.rdcertify='" +certify+"' and r.rdcfstate!=5";
                    csql3 = "select distinct (select simplename from p_libcode where libcode=rdlib) as libname from reader where rdcertify='" +certify+"' and rdcfstate!=5";
                }
                // Optional filters are appended to all three queries: own library only, and
                // readers issued after validate_rdintime in YYYY-MM-DD form.
                if(isSelfLib.equals("1")){
                    csql = csql+" and rdlib='"+lib+"'";
                    csql2 = csql2+" and r.rdlib='"+lib+"'";
                    csql3 = csql3+" and rdlib='"+lib+"'";
                }
                if(!validate_rdintime.equals("")){
                    csql = csql+" and rdintime> to_date('" +validate_rdintime+"','YYYY-MM-DD')";
                    csql2 = csql2+" and rdintime> to_date('" +validate_rdintime+"','YYYY-MM-DD')";
                    csql3 = csql3+" and rdintime> to_date('" +validate_rdintime+"','YYYY-MM-DD')";
                }

                if("true".equals(isGZLib)){
                      // The reader type's isCommunityChildCard decides the split: "1" keeps only
                      // child-card types, any other value keeps only non-child types, and "-1" or
                      // null adds no type filter.
                      String str = DbUtil.sqlSELECT(con,"select isCommunityChildCard from p_rctype where readertype='"+rdtype+"'");
                      if(str != null && !(str.equals("-1"))){
                          if(str.equals("1")){
                              csql = csql+" and rdtype in(select readertype from p_rctype where isCommunityChildCard = 1)";
                              csql2 = csql2+" and r.rdtype in(select readertype from p_rctype where isCommunityChildCard = 1)";
                              csql3 = csql3+" and rdtype in(select readertype from p_rctype where isCommunityChildCard = 1)";
                          }else{
                              csql = csql+" and rdtype not in(select readertype from p_rctype where isCommunityChildCard = 1)";
                              csql2 = csql2+" and r.rdtype not in(select readertype from p_rctype where isCommunityChildCard = 1)";
                              csql3 = csql3+" and rdtype not in(select readertype from p_rctype where isCommunityChildCard = 1)";
                          }
                      }
                }

                // The join and GROUP BY are added last because they must follow every WHERE
                // condition; the (+) outer join keeps rows whose library has no p_libcode entry,
                // leaving the name blank.
                csql2 = csql2+" and r.rdlib=p.libcode(+) group by r.rdlib,p.name";
                String ctnum = DbUtil.sqlSELECT(con,csql);
                String str = "";
                if("true".equals(isGZLib)){
                    // Rows are separated by " [[ " and columns by "]]". Each row becomes
                    // name【count】, or code【count】 when the name is blank; for example, rows
                    // A]]City]]2 and B]] ]]1 give City【2】,B【1】. "-1" or empty leaves str empty.
                    String rets = DbUtil.sqlSELECT(con,csql2);
                    if(!(rets.equals("-1")) && !(rets.equals(""))){
                        String[] retArray = rets.split(" \\[\\[ ");
                        for(int i =0;i<retArray.length;i++){
                           String[] tmpArray = retArray[i].split("]]");
                           if(str.length()>0){
                              str+=",";
                           }
                           str += (tmpArray[1].trim().equals("")?tmpArray[0]:tmpArray[1].trim())+"【"+tmpArray[2]+"】";
                        }
                    }
                }
                // The row separators in the library-name result are turned into commas.
                String libnames = DbUtil.sqlSELECT(con,csql3);
                if(libnames != null){
                    libnames = libnames.replaceAll(" \\[\\[ ",",");
                }
                // Lower-case tags are used here, so the </RETURN> checks below never match, and no
                // sessionXML or LIMITTIME is added to this reply.
                xmlString = "<return>" +
                    "<countnum>" + ctnum + "</countnum>" +
                    "<isrefuse>" + isRefuse + "</isrefuse>" +
                    "<str>"+str+"</str>" +
                    "<libnames>"+libnames+"</libnames>" +
                    "</return>";
            }


            // ISCANUSETHISCENTER is added with the flag's value whenever the result has a RETURN
            // element.
            if (!isCanUseThisCenter) {
                if(xmlString.indexOf ("</RETURN>") != -1){
                    sessionXML+="<ISCANUSETHISCENTER>" + isCanUseThisCenter + "</ISCANUSETHISCENTER>";
                }
            }else{
                if(xmlString.indexOf ("</RETURN>") != -1){
                    sessionXML+="<ISCANUSETHISCENTER>" + isCanUseThisCenter + "</ISCANUSETHISCENTER>";
                }
            }



            if(xmlString.indexOf ("</RETURN>") != -1) {

                // Every closing </RETURN> receives sessionXML followed by LIMITTIME just before
                // it.
                xmlString = xmlString.replaceAll ("</RETURN>", sessionXML + getLimitTimes(con, us.getLibcode()) + "\n" + "</RETURN>");

            }


            // A branch may have switched xsl to xslAttachment; an empty or absent xsl sends the
            // XML unchanged.
            if (xsl == null || xsl.length() == 0) {
                xmlUtils.showXMLPage (res, xmlString);
            } else {
                xmlUtils.showXSLPage (res,xmlString,xsl);
            }

        } catch(Exception e) {
           // Any failure, including bad numbers and missing parameters, is printed and rethrown as
           // a ServletException; the finally block runs either way.
           e.printStackTrace();
           throw new ServletException(e.toString());
        }finally {
                //release connection
                try {
                   if (con != null && !con.isClosed()) con.close();
                   con = null;
                }catch (SQLException e) {
                   con = null;
                   throw new ServletException(e.toString());
                }
        }

    }


        /**
         * Returns the library's LIMITTIME wrapped in a LIMITTIME element; for example, a value of
         * 30 gives <LIMITTIME>30</LIMITTIME>. A null or "-1" result yields an empty element, and a
         * query error is only printed.
         */
        private String getLimitTimes(Connection con, String userLib)
    {
        String sql = "select LIMITTIME from p_libpara where libcode='" + userLib + "'";
        try
        {
            sql = DbUtil.sqlSELECT(con,sql);
        }
        catch (SQLException sqle)
        {
            System.out.println("sqle="+sqle);
        }
        if ((sql == null) || sql.equals("-1"))
            sql = "";
        sql = "<LIMITTIME>" + sql + "</LIMITTIME>";
        return sql;
    }



    /**
     * GET and POST are handled identically by processRequest.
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
