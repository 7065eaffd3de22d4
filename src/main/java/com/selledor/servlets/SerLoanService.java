/*
 * Runs the special-circulation desk and its settings pages from one servlet. GET and POST both
 * reach processRequest, which needs a UserSession in the HTTP session, takes a connection from the
 * shared DbConnectionCache and branches on cmdACT. Page commands join SELECTs with " ]] ", render
 * them through DbUtil.doSEL with the mod and xsl parameters, merge status, session, work-site and
 * book-type XML, and write the result with xmlUtils.showXMLPage. Desk commands pass lending,
 * return, renewal and indemnity work to SerLoanUtil, then write cir_fin, rdaccount and log rows
 * here. A CircSign kept in the session carries the card input mode and current reader between
 * requests.
 */
package com.selledor.servlets;

import com.selledor.utils.Account;
import com.selledor.utils.CircSign;
import com.selledor.utils.Common;
import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LogForCirUtil;
import com.selledor.utils.ScoreUtil;
import com.selledor.utils.SerLoanUtil;
import com.selledor.utils.SerOrderUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.getUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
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

public class SerLoanService extends HttpServlet {
    /**
     * Set once in init and shared by every request this instance serves; processRequest takes one
     * connection from it per request, and that request's finally block closes the connection.
     */
    DbConnectionCache cp;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // If the cache cannot be obtained, the failure is rethrown as a ServletException that
        // carries only the exception text, and the container then does not put the servlet into
        // service.
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException (e.toString());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Once the connection is taken, every exit passes the finally block at the end, which closes
     * the connection if it is still open. A missing cmdACT makes the first equals call throw a
     * NullPointerException, which the outer catch turns into an error page.
     */
    protected void processRequest (HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // This must run before the first getParameter call, because the container fixes the
        // request encoding when it first parses parameters; if it ran later, non-ASCII values
        // would be read wrongly.
        req.setCharacterEncoding("UTF-8");
        // These three headers tell browsers and proxies not to reuse a stored copy, so each desk
        // action refetches the reader's current loans and fees instead of showing an older page.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        String xmlString = "";
        String retString = "";
        String libCode = "";
        String sessionXML = "";
        String sqlSta = "";
        String initSQL = "";
        // cmdACT selects the branch below. The sql, mod and xsl parameters are passed to DbUtil by
        // many branches, and several branches overwrite sql with their own queries before use.
        String cmdACT = req.getParameter("cmdACT");
        String sql = req.getParameter("sql");
        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");
        String bookType = req.getParameter("bookType");
        // col1 is echoed back as SELECTNAME in several status blocks, and in searchBOOK it decides
        // whether serValue is kept as a barcode.
        String selectName = req.getParameter("col1");
        String chkSQL;
        // getSession(true) creates a session when there is none, but a new session has no "op"
        // attribute, so the check below still sends the browser to the login-required page.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");

        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // The UserSession lives in the HTTP session, so the log table it holds persists between
        // requests. Resetting it to log_cir here undoes any switch to log_sys left by an earlier
        // settings command.
        us.setLogtab("log_cir");
        libCode = us.getLibcode();
        sessionXML = us.getSessionXML();

        Connection con = null;
        try {
            con = cp.getConnection();
            // 图书证类型选择
            CircSign csSign= (CircSign)session.getAttribute("csSignSer");
            // The CircSign is built once per HTTP session, stored under csSignSer and reused
            // afterwards, so setQueryType runs only on first use. The desk branches store the
            // current reader in it before they read its loan, return or renew state for a log row.
            if (csSign == null){
                csSign = new CircSign();
                csSign.setQueryType(con, libCode);
                session.setAttribute("csSignSer", csSign);
            }
            // The stored input mode persists: a request that sends inputType changes it for later
            // requests, and requests without it keep the stored value, which starts as rdid. The
            // card lookups in the desk branches test this request's own inputType, not the stored
            // mode.
            String inputCardType = req.getParameter("inputType"); // 工帐号或借阅证号
            String oldInputCardType = csSign.getInputCardType();
            if ( oldInputCardType == null){
                oldInputCardType = "rdid"; // 默认借阅证
                csSign.setInputCardType("rdid");
            }
            if ( inputCardType != null && (oldInputCardType == null || !inputCardType.equals(oldInputCardType)) ){
                csSign.setInputCardType(inputCardType);
            }
            // The page receives the stored mode rather than the raw parameter, so a request that
            // omits inputType still shows the last mode chosen.
            sessionXML = sessionXML + "<INPUTCARDTYPE>" + csSign.getInputCardType() + "</INPUTCARDTYPE>"; // 保存图书证类型
            // Any exception from this lookup is swallowed, and sessionXML then gets no
            // INTEGRALSTATE element at all. Any value other than "1", including an empty result,
            // yields 0.
            try{ //是否开启了积分
                String integralState = "";
                String integralSql = "select state from p_integral where libcode ='"
                        + us.getLibcode() + "'";
                integralState = DbUtil.sqlSELECT(con, integralSql);
                if(integralState.equals("1")){// 0:没开启积分 1:开启积分
                    sessionXML += "<INTEGRALSTATE>1</INTEGRALSTATE>";
                }else{
                    sessionXML += "<INTEGRALSTATE>0</INTEGRALSTATE>";
                }
            }catch(Exception e){}
            // This block and the next are separate if statements, not part of the else-if chains
            // that follow. Because the cmdACT values all differ, at most one branch still runs per
            // request, and control then falls through to con.close.
            if ( cmdACT.equals("addReadType") ){
                // Each branch checks its own privilege first. On refusal it writes an error page,
                // closes the connection and returns, so nothing after the check runs. addReadType
                // and delReadType share LoanQuery_ReadType.
                if ( !us.hasPriv("LoanQuery_ReadType") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8bfb\u8005\u5206\u7c7b\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                chkSQL = req.getParameter("chkSQL");
                String zhuanye = req.getParameter("ZHUANYE");
                String zhiye = req.getParameter("ZHIYE");
                String zhiwu = req.getParameter("ZHIWU");
                String zhicheng = req.getParameter("ZHICHENG");
                String wenhua = req.getParameter("WENHUA");
                String departmant = req.getParameter("DEPARTMANT");
                String ret = "";
                String errorMsg = ""; // 重复时的错误提示
                String colVal = ""; // 要验证是否重复的字段值
                // Loop index i is checked against table and column rdsort(i+1). For example, ZHIYE
                // at i = 1 becomes select count(*) sum from rdsort2 where rdsort2='value'. Blank
                // and whitespace-only fields are skipped, so an empty form passes every check.
                for (int i = 0; i < 5; i++){
                    if ( i == 0 ){
                        colVal = zhuanye;
                    }else if ( i == 1 ) {
                        colVal = zhiye;
                    }else if ( i == 2 ) {
                        colVal = zhiwu;
                    }else if ( i == 3 ) {
                        colVal = zhicheng;
                    }else if ( i == 4 ) {
                        colVal = wenhua;
                    }
                    if ( colVal != null && !colVal.equals("") && !colVal.trim().equals("") ){
                        ret = DbUtil.sqlSELECT(con, "select count(*) sum from rdsort"+(i+1)
                                        +" where rdsort"+(i+1)+"='"+StringUtil.changeForSafeSql(colVal)+"'");
                        // The single & evaluates all three tests, which gives the same result here
                        // because each side is a plain equals call. A count of "0", an empty
                        // result or the "-1" failure value counts as no duplicate; any other count
                        // appends that field's label to errorMsg.
                        if ( !ret.equals("-1") & !ret.equals("") & !ret.equals("0") ){
                            if ( i == 0 ){
                                errorMsg += " \u4e13\u4e1a\u6709\u91cd\u590d ";
                            }else if ( i == 1 ) {
                                errorMsg += " \u804c\u4e1a,  ";
                            }else if ( i == 2 ) {
                                errorMsg += " \u804c\u52a1,  ";
                            }else if ( i == 3 ) {
                                errorMsg += " \u804c\u79f0, ";
                            }else if ( i == 4 ) {
                                errorMsg += " \u6587\u5316, ";
                            }
                        }
                    }
                }
                // Unlike the five sort fields, this query returns the matching department name
                // instead of a count. Any result other than "-1", "" or "0" therefore means the
                // department already exists.
                if ( departmant != null && !departmant.trim().equals("") ){
                    ret = DbUtil.sqlSELECT(con, "select departmant from departmant where departmant='"
                                    +StringUtil.changeForSafeSql(departmant)+"'");
                    if ( !ret.equals("-1") & !ret.equals("") & !ret.equals("0") ){
                        errorMsg += " \u7cfb\u522b, ";
                    }
                }
                // All duplicates are reported together in one message. This return skips con.close
                // and leaves closing the connection to the finally block.
                if ( !errorMsg.trim().equals("") ){ // 有字段有重复的值
                    xmlUtils.errorHTML(res, errorMsg+"\u91cd\u590d\u4e86 \u8bf7\u91cd\u65b0\u5f55\u5165");
                    return;
                }
                // The statements executed are the ones sent in the sql parameter, run in batchDML
                // mode; this servlet adds only the privilege and duplicate checks.
                // xmlUtils.errorHTML is used for the success message as well as the failure
                // message.
                String isAddOK = DbUtil.doDML(con, sql, "batchDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 增加失败
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u6210\u529f\uff01");
                    // The log row records the logstr form field, not the SQL that was executed.
                    // The log_sys switch lasts until the next request resets it.
                    us.setLogtab("log_sys");
                    us.log(con, "03301", "", req.getParameter("logstr"), "", "");
                }
            }
            
//////////////////////////////删除读者分类//////////////////////////////////////
            if ( cmdACT.equals("delReadType") ){
                if ( !us.hasPriv("LoanQuery_ReadType") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8bfb\u8005\u5206\u7c7b\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // Runs the submitted delete statements in batchDML mode with no existence check;
                // only a "-1" result is reported as a failure.
                String isdelOK = DbUtil.doDML(con, sql, "batchDML");
                if ( isdelOK.equals("-1") ){ // isdelOK = -1 删除失败
                    xmlUtils.errorHTML(res,"\u5220\u9664\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u5220\u9664\u8bb0\u5f55\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "03303", "", req.getParameter("logstr"), "", "");
                }
            }
/////////////////////////////// 读者分类统计 [链接]//////////////////////////////
            if ( cmdACT.equals("linkSORT")){ //读者分类统计 链接
                if ( !us.hasPriv("readerSta_linkSORT") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8bfb\u8005\u5206\u7c7b\u7edf\u8ba1\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // The request's sql is discarded and replaced by two queries joined with " ]] ":
                // this library's reader types and all reader states. doSEL renders both with the
                // client's mod and xsl values.
                sql = "select readertype,descripe from p_rctype where libcode='"+libCode+"' "+
                    "]] select * from p_rdstate";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
/////////////////////////////// 专项流通链接/////////////////////////////////////
            else if (cmdACT.equals("linkSerTypeList")) { // 专项流通链接
                if ( !us.hasPriv("regRead_linkSerTypeList") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u6d41\u901a\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String sprdtype = req.getParameter("sprdtype"); // 服务类型
                // sprdtype is passed through CommonUtil.sqlValidate and then placed unquoted in
                // the WHERE clause, so the value the page sends is read as a number or SQL
                // expression, not as text.
                sprdtype = CommonUtil.sqlValidate(sprdtype);
                // Library code "999" drops the libcode filter from both queries, so that login
                // sees the rules and locations of every library. Any other code sees only its own
                // rows.
                if ( libCode.equals("999") ){
                    sql = "select ruleno,spdesc,libcode,liblocal,spdeposit,price,spvalidate,rdtype from p_serloan"
                            + " where sprdtype="+sprdtype+" ]] "
                            + "select * from p_local";
                }else {
                    sql = "select ruleno,spdesc,libcode,liblocal,spdeposit,price,spvalidate,rdtype from p_serloan"
                            + " where libcode='"+libCode+"'"
                            + " and sprdtype="+sprdtype+" ]] "
                            + "select * from p_local where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
 /////////////////////////////// 短信服务列表/////////////////////////////////////
            else if (cmdACT.equals("linkSmsTypeList")) { // 短信服务
                if ( !us.hasPriv("SerLoanService_linkSmsTypeList") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u77ed\u4fe1\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String sprdtype = req.getParameter("sprdtype"); // 服务类型
                sprdtype = CommonUtil.sqlValidate(sprdtype);
                // Builds exactly the same two queries as linkSerTypeList; only the privilege and
                // the error text differ. The sprdtype value sent by the page is therefore the only
                // thing that separates the rule sets.
                if ( libCode.equals("999") ){
                    sql = "select ruleno,spdesc,libcode,liblocal,spdeposit,price,spvalidate,rdtype from p_serloan"
                            + " where sprdtype="+sprdtype+" ]] "
                            + "select * from p_local";
                }else {
                    sql = "select ruleno,spdesc,libcode,liblocal,spdeposit,price,spvalidate,rdtype from p_serloan"
                            + " where libcode='"+libCode+"'"
                            + " and sprdtype="+sprdtype+" ]] "
                            + "select * from p_local where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            ///////////短信服务类型///////////////
           else if ( cmdACT.equals("editSmsType") ){
                if ( !us.hasPriv("SerLoanService_linkSmsTypeList") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u77ed\u4fe1\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("ruleNo");
                // Four queries feed the edit form: the rule itself, every library, the reader
                // types and the locations. Outside library 999, the reader-type list includes this
                // library's types plus those registered under 999. ruleNo goes between the quotes
                // as received.
                if ( libCode.equals("999") ){
                    sql = "select * from p_serloan where ruleno='"+ruleNo+"' ]] "
                            + "select * from p_libcode ]] "
                            + "select readertype,descripe from p_rctype ]] "
                            + "select * from p_local";
                }else {
                    sql = "select * from p_serloan where ruleno='"+ruleNo+"' ]] "
                            + "select * from p_libcode ]] "
                            + "select readertype,descripe from p_rctype where libcode='"+libCode+"' or libcode='999' ]] "
                            + "select * from p_local where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("addSmsType") ){ //短信服务类型
                if ( !us.hasPriv("SerLoanService_linkSmsTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u77ed\u4fe1\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // The duplicate check uses the RULENO form field on its own; the insert that
                // follows is the separate statement sent in sql.
                String ruleNo = req.getParameter("RULENO");
                String rdtype = req.getParameter("RDTYPES");
                String liblocal = req.getParameter("LIBLOCAL");
                String isHaveNoSQL = "select count(*) from p_serloan where ruleno='"
                                +ruleNo+"'"; // 判断数据库里是否已有这条规则了
                String isHaveNo = DbUtil.sqlSELECT(con, isHaveNoSQL);
                // Any result other than "0" blocks the insert, including the "-1" failure value,
                // so a failed lookup is reported as a duplicate. The toy opening-time and
                // loan-rule branches below treat "-1" as no duplicate instead.
                if ( !isHaveNo.equals("0") ){
                    xmlUtils.errorHTML(res, "\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01\u89c4\u5219\u53f7["
                        + ruleNo+"],\u6570\u636e\u5e93\u91cc\u5df2\u6709\u8fd9\u6761\u89c4\u5219\u4e86\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u89c4\u5219\u53f7.");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 增加失败
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    // The SMS-type branches and the special-circulation-type branches write the
                    // same log codes, 02101, 02102 and 02103, so their log rows differ only by the
                    // RULENO they carry.
                    us.log(con, "02101", "", req.getParameter("RULENO"), "", "");
                }
            }else if ( cmdACT.equals("saveSmsType") ){
                if ( !us.hasPriv("SerLoanService_linkSmsTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u77ed\u4fe1\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 保存失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "02102", "", req.getParameter("RULENO"), "", "");
                }
            }else if ( cmdACT.equals("delSmsType") ){ 
                if ( !us.hasPriv("SerLoanService_linkSmsTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709Toys\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 删除失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "02103", "", req.getParameter("RULENO"), "", "");
                }
            }
///////////专项流通规则设置//////////////    
        else if (cmdACT.equals("editSerLoanType")){     
                if ( !us.hasPriv("regRead_linkSerTypeList") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u6d41\u901a\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // Identical to editSmsType apart from the privilege checked; both read the same
                // p_serloan table and render the same four result sets.
                String ruleNo = req.getParameter("ruleNo");
                if ( libCode.equals("999") ){
                    sql = "select * from p_serloan where ruleno='"+ruleNo+"' ]] "
                            + "select * from p_libcode ]] "
                            + "select readertype,descripe from p_rctype ]] "
                            + "select * from p_local";
                }else {
                    sql = "select * from p_serloan where ruleno='"+ruleNo+"' ]] "
                            + "select * from p_libcode ]] "
                            + "select readertype,descripe from p_rctype where libcode='"+libCode+"' or libcode='999' ]] "
                            + "select * from p_local where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("addSerLoanType") ){ 
                if ( !us.hasPriv("regRead_linkSerTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u4e13\u9879\u6d41\u901a\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // Same duplicate check and insert as addSmsType, guarded by the
                // special-circulation privilege instead.
                String ruleNo = req.getParameter("RULENO");
                String rdtype = req.getParameter("RDTYPES");
                String liblocal = req.getParameter("LIBLOCAL");
                String isHaveNoSQL = "select count(*) from p_serloan where ruleno='"
                                +ruleNo+"'"; // 判断数据库里是否已有这条规则了
                String isHaveNo = DbUtil.sqlSELECT(con, isHaveNoSQL);
                if ( !isHaveNo.equals("0") ){
                    xmlUtils.errorHTML(res, "\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01\u89c4\u5219\u53f7["
                        + ruleNo+"],\u6570\u636e\u5e93\u91cc\u5df2\u6709\u8fd9\u6761\u89c4\u5219\u4e86\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u89c4\u5219\u53f7.");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 增加失败
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "02101", "", req.getParameter("RULENO"), "", "");
                }
            }else if ( cmdACT.equals("saveSerLoanType") ){
                if ( !us.hasPriv("regRead_linkSerTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u4e13\u9879\u6d41\u901a\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 保存失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "02102", "", req.getParameter("RULENO"), "", "");
                }
            }else if ( cmdACT.equals("delSerLoanType") ){ 
                if ( !us.hasPriv("regRead_linkSerTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u4e13\u9879\u6d41\u901a\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 删除失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    // Only this delete branch passes SPDESC as an extra log field besides RULENO.
                    us.log(con, "02103", "", req.getParameter("RULENO"), req.getParameter("SPDESC"), "");
                }
            }
/////////////////////////////专项流通 cmdACT///////////////////////////////////
            if ( cmdACT.equals("linkSerLoan") ){ // 专项流通 链接
                if ( !us.hasPriv("SerLoanService_linkSerLoan") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8fdb\u5165\u4e13\u9879\u6d41\u901a\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // titleFlag is echoed into both TITLEFLAG and FOCUS of the status block built
                // below.
                String titleFlag = req.getParameter("titleFlag");
                titleFlag = CommonUtil.sqlValidate(titleFlag);
                // 读取请求里的作业点
                String workSet = req.getParameter("workSite");
                // workSet is the site the operator picked. getWorkSiteXML later lists every site
                // this operator may use, and the two values go to separate WORKSITE elements: the
                // list inside SYSMSG and the chosen name in the session block.
                workSet = CommonUtil.sqlValidate(workSet);
                // A missing sql becomes an empty string, so doSEL always receives a string here.
                if (sql == null) {
                    sql = "";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                // 取得该用户的工作地点设置
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                
                booktypeStr = getAllBookTypeXML(con);
                // 取得用户设置的专项流通图书类型
                bookType = DbUtil.sqlSELECT(con, "select serloanbooktype from work_para where userid='"
                        +us.getLoginID()+"'");
                // BOOKTYPE takes the value that saveBookType stored for this operator in
                // work_para, read just above, not any bookType sent with this request. The desk
                // therefore opens on the operator's saved choice.
                String msgXML = "<SYSMSG>\n<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n"
                                + "<FOCUS>"+titleFlag+"</FOCUS>\n"
                                + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                                + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                                + "</SYSMSG>\n";
                sessionXML = sessionXML + "<WORKSITE>"+workSet+"</WORKSITE>";
                // Merge order is query data, then the session block, then the status block, then
                // the book types; each xmlMerg call works on the result of the previous one.
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("checkRDID") ){ // 验证证号
                if ( !us.hasPriv("SerLoanService_linkSerLoan") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8fdb\u5165\u4e13\u9879\u6d41\u901a\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String rdid = req.getParameter("rdid");
                // Only when this request's inputType is card is rdid treated as a card record id.
                // If getRdidFromCard finds no reader it returns null, and the typed value is used
                // as the reader id.
                if ( inputCardType != null  && inputCardType.equals("card")  ){ // 从证上记录号得到借阅证号
                    String strRet = getRdidFromCard(con, rdid);
                    if ( strRet != null ) rdid = strRet;
                }
                String checkACT = req.getParameter("checkACT");
                String returnMsg = "";
                String rdtypeName = "";
                SerLoanUtil serLU = new SerLoanUtil();
                String rdIdSQL = "select rdid,rdtype,rdemail from reader where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                // rownum<1 selects no rows, so the book section is present on the page but empty
                // until a book is chosen.
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                        + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,l.simplename,r.rdscore"
                        + " from p_rctype p right outer join"
                        + " reader r on trim(r.rdtype)=trim(p.readertype)"
                        + " left join p_libcode l on r.rdlib=l.libcode"
                        + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                        + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                        + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                        + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                // Four queries in the order the page reads them: reader details, the empty book
                // result, libraries, and the reader's current special loans from ser_loanwork.
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                serLU.setUserSession(us);
                // processReader in mode 1 returns a message fragment, which goes straight into
                // SYSMSG ahead of CHECKID.
                returnMsg = serLU.processReader(con, rdid, 1, libCode, workSiteName);
                // 取得该用户可访问的工作地点
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                // 0 - SUM(fee) over unpaid rows turns the debt into a negative figure; for
                // example, unpaid fees of 3 and 2 give -5. With no unpaid rows SUM is NULL, so the
                // subtraction is NULL as well.
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                //是否有权限手动扣除预付款 【isCanPayPre】
                String isCanPayPre = "false";
                // Tells the page whether the operator may use payPre, which checks the same
                // Finance_SerCanPayPre privilege.
                if (us.hasPriv("Finance_SerCanPayPre")){
                    isCanPayPre = "true";
                }
                String sysMsg = "<SYSMSG>"+returnMsg+"<CHECKID>true</CHECKID>\n"
                                + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                                + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                                + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                                + "<PREPAY>"+prepay+"</PREPAY>\n"
                                + "<ISCANPAYPRE>"+isCanPayPre+"</ISCANPAYPRE>\n"
                                + "<ARREARAGE>"+retAreage+"</ARREARAGE>\n" 
                                + "</SYSMSG>";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sysMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("searchBOOK") ){ // 查书，从biblios中建立借阅事务
                if ( !us.hasPriv("SerLoanService_linkSerLoan") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8fdb\u5165\u4e13\u9879\u6d41\u901a\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String rdid = req.getParameter("rdid");
                String rdLib = req.getParameter("rdLib");
                String checkACT = req.getParameter("checkACT");
                String colName = req.getParameter("col1");
                String barCode = req.getParameter("serValue");
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String focus = "serValue";
                String returnMsg = "";
                // countSQL keeps everything from the first lowercase "from" in the client query.
                // For example, select z.bookrecno,z.title from biblios z where ... becomes select
                // count(*) from biblios z where .... A query without a lowercase "from" makes
                // indexOf return -1, substring then throws, and the generic error page is shown.
                String countSQL = "select count(*) "+sql.substring(sql.indexOf("from"));
                String countBook = DbUtil.sqlSELECT(con, countSQL);
                // serValue is kept as a barcode only when the search column is y.barcode; for any
                // other column, the barcode passed to lending and to the page is empty.
                if (colName.equals("y.barcode")==false)
                    barCode = "";
                // Zero matches and the "-1" failure value produce the same not-found message row,
                // code 101.
                if (countBook.equals("0") || countBook.equals("-1"))
                    returnMsg = "<MSGROW><CODE>101</CODE><MSG>\u672c\u9986\u91cc\u6ca1\u6709\u6761\u4ef6\u5339\u914d\u7684\u4e66\u76ee\u8bb0\u5f55\uff01</MSG></MSGROW>";

                // When bookType is not "2" and exactly one record matches, the book is lent at
                // once, with no second request. bookType must be present; otherwise the equals
                // call throws and the generic error page is shown.
                if (bookType.equals("2")==false && countBook.equals("1")){
                    String btSQL = "select z.bookrecno,z.title "+sql.substring(sql.indexOf("from"));
                    String btStr = DbUtil.sqlSELECT(con, btSQL);
                    if (rdLib==null || rdLib.equals("")){
                        rdLib = "";
                    }
                    if (btStr.equals("")==false){
                        // The result is split on ]] into the two selected columns, bookrecno and
                        // then title. A missing second piece leaves the title empty.
                        String btArray[] = btStr.split("]]");
                        String Brecno = "";
                        String title = "";
                        String lendSQL = "";
                        String bookrecno = "";
                        if (btArray.length>0) Brecno = btArray[0];
                        if (btArray.length>1) title = btArray[1];

                        if (Brecno!=null && !Brecno.equals("")){
                            // 取出了唯一书目
                            bookrecno = Brecno;
                            SerLoanUtil serLU = new SerLoanUtil();
                            returnMsg = serLU.doLendBook(con, rdid, rdLib, libCode, workSiteName,
                                                        bookrecno, title, barCode, "", "", "");
                            // Only a lend whose result contains ISLOG true is logged. setRdid runs
                            // first, so the CircSign holds this reader when its loan state is read
                            // for the log row.
                            if (returnMsg.indexOf("<ISLOG>true</ISLOG>") != -1){
                                csSign.setRdid(rdid);
                                // In this log overload, the CircSign loan state lands in the
                                // tablename column, bookrecno in data1 without quotes, the reader
                                // id in data2, the barcode in data3 and the work site in data5.
                                log(con, "log_cir", "40a01", libCode, us.getLoginID(), us.getIP(), csSign.getLoanState()+"",
                                        bookrecno, StringUtil.changeForSafeSql(rdid), barCode, "", workSiteName);
                            }
                            // After the automatic lend, the book section shows the lent record,
                            // and appending rownum<1 to the client query empties the search list
                            // on the page.
                            bookSQL = "select bookrecno,title,attachment,isbn,issn,publisher,pubdate,author,classno,price "
                                    + "from biblios where bookrecno="+Brecno;
                            sql += " and rownum<1";
                        }// end if (Brecno!=null && !Brecno.equals(""))
                    }// end if (btStr.equals("")==false)
                }// end if (bookType.equals("2")==false)
                String callno = "";
                // For bookType "2", a single match is displayed but not lent. Focus moves to the
                // count field, and the call number from SerOrderUtil.getCallno is added to the
                // session block.
                if (bookType.equals("2") && countBook.equals("1")){
                    String bnoSQL = "select z.bookrecno "+sql.substring(sql.indexOf("from"));
                    String bnoStr = DbUtil.sqlSELECT(con, bnoSQL);
                    bookSQL = "select bookrecno,title,attachment,isbn,issn,publisher,pubdate,author,classno,price "
                            + "from biblios where bookrecno="+bnoStr;
                    focus = "serCount";
                    sql += " and rownum<1";
                    // 查询馆藏信息
                    callno = SerOrderUtil.getCallno(con, "biblios", bnoStr, us.getLibcode());
                }
                if (checkACT == null) checkACT = "";
                // lookBOOK shows the record the operator picked from the list. The call number is
                // fetched only for bookType "2", and a null bookType throws here.
                if (checkACT.equals("lookBOOK")){
                    String bookrecno = req.getParameter("bookrecno");
                    bookSQL = "select bookrecno,title,attachment,isbn,issn,publisher,pubdate,author,classno,price "
                                + "from biblios where bookrecno="+bookrecno;
                    focus = "serCount";
                    if(bookType.equals("2")){
                        // 查询馆藏信息
                        callno = SerOrderUtil.getCallno(con, "biblios", bookrecno, us.getLibcode());
                    }
                }
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype)"
                    + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                // The client query is echoed back in FILTER. Replacing < with &lt; stops it from
                // opening a tag inside the status block.
                String filter = sql;
                if (filter.indexOf("<")!=-1){
                    filter = filter.replaceAll("<", "&lt;");
                }
                // Five queries this time: the four standard sections, with the client search last.
                // The steps above may have limited that search with rownum<1.
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL
                        + " ]] " + sql;
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                String theSerHaveBeanLoanStr = "";
                // SerLoanUtil's result is searched for THESERHAVEBEANLOAN, while the page receives
                // THESERHAVEBEENLOAN, so both spellings must stay exactly as written.
                if (returnMsg.indexOf("<THESERHAVEBEANLOAN>true</THESERHAVEBEANLOAN>") != -1){
                    theSerHaveBeanLoanStr = "<THESERHAVEBEENLOAN>true</THESERHAVEBEENLOAN>\n";
                }
                // SERNO and PRESERNO both echo the serNo parameter. A missing parameter appears as
                // the text null, because Java string concatenation renders a null reference that
                // way.
                String sysMsg = "<SYSMSG>\n<MESSAGE>"+returnMsg+"</MESSAGE>"
                        + "<FOCUS>"+focus+"</FOCUS>\n"
                        + "<TITLEFLAG>"+"1"+"</TITLEFLAG>\n"
                        + "<PROCESSFLAG>"+"true"+"</PROCESSFLAG>\n"
                        + "<FILTER>"+filter+"</FILTER>\n"
                        + "<CHECKID>"+"true"+"</CHECKID>\n"
                        + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                        + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                        + "<BARCODE>"+barCode+"</BARCODE>\n"
                        + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                        + "<SERNO>"+req.getParameter("serNo")+"</SERNO>\n"
                        + "<PRESERNO>"+req.getParameter("serNo")+"</PRESERNO>\n"
                        + "<PREPAY>"+prepay+"</PREPAY>\n"
                        + "<ARREARAGE>"+retAreage+"</ARREARAGE>\n" 
                        + theSerHaveBeanLoanStr
                        + "</SYSMSG>";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sysMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                // The call-number fragment is added to the session block only when getCallno
                // returned non-empty text.
                if (callno!=null && !callno.equals("")){
                    sessionXML = sessionXML + callno;
                }
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("returnBOOK") ){// 还书
                if ( !us.hasPriv("SerLoanService_returnBOOK") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u8fd8\u4e66\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String rdid = req.getParameter("rdid");
                // Same card-id mapping as in checkRDID, again tested against this request's
                // inputType.
                if ( inputCardType != null  && inputCardType.equals("card")  ){ // 从证上记录号得到借阅证号
                    String strRet = getRdidFromCard(con, rdid);
                    if ( strRet != null ) rdid = strRet;
                }
                String checkACT = req.getParameter("checkACT");
                // Here totalMoney is only echoed back in TOTALMONEY; a null value becomes empty.
                String totalMoney = req.getParameter("totalMoney");
                if (totalMoney == null) totalMoney = "";
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype)"
                    + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                String returnMsg = "";
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                SerLoanUtil serLU = new SerLoanUtil();
                serLU.setUserSession(us);
                // The first request, with checkACT other than payOfBook, only runs returnCheck for
                // the reader. The follow-up request with payOfBook performs the return. A missing
                // checkACT throws here and reaches the generic error page.
                if (checkACT.equals("payOfBook")==false){
                    returnMsg = serLU.returnCheck(con, rdid, libCode);
                }else{
                    //付赔偿金或超期罚款处理
                    String bookrecno = req.getParameter("bookrecno");
                    String title = req.getParameter("title");
                    String rowid = req.getParameter("rowid");
                    String year = req.getParameter("year");
                    String serNo = req.getParameter("serNo");
                    String barcode = req.getParameter("barcode");
                    String data2 = "";
                    // data2 becomes the log row's data3: the barcode for bookType "1", the title
                    // when bookrecno is "-1", and the year otherwise. For example, bookType "2"
                    // with bookrecno 57 logs the year.
                    if (bookType.equals("1") && barcode!=null && barcode != "null"){//期刊(上架)
                        data2 = barcode;
                    }else if(bookrecno.equals("-1")){//期刊(未上架)
                        data2 = title;
                    }else{//期刊合订，图书
                        data2 = year;
                    }
                    // isAllowedWorkSite decides from the loan's rowid whether this operator may
                    // handle it. If not, getNotAllowedMessage(2) becomes the whole result, and
                    // nothing is returned or logged. When allowed, overdate is read before
                    // timeOverCheck runs.
                    if ( serLU.isAllowedWorkSite(con, rowid, us.getLibcode(), us.getLoginID()) ){
                        // 超期天数，用于积分
                        int overdate = serLU.getTimeOverDays(con, rdid, libCode, bookrecno, title, rowid);
                        
                        returnMsg = serLU.timeOverCheck(con, rdid, libCode, bookrecno,
                                                        title, rowid,workSiteName,us.getLoginID());
                        // The log, fine and score steps run only when timeOverCheck reports
                        // PROCESSFLAG true.
                        if (returnMsg.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1){
                            csSign.setRdid(rdid);
                            log(con, "log_cir", "40a02", libCode, us.getLoginID(), us.getIP(),
                                    csSign.getReturnState()+"", req.getParameter("bookrecno"), StringUtil.changeForSafeSql(rdid),
                                    data2, serNo,
                                    workSiteName);
                            if (returnMsg.indexOf("<CIRREGED>true</CIRREGED>") != -1){
                                // The +8 skips the eight characters of <TOTALM>, so
                                // ...<TOTALM>1.5</TOTALM>... yields 1.5. That amount is logged
                                // with the year(serNo) label; for example, year 3 and serNo 12
                                // give 3(12).
                                String totalM = returnMsg.substring(
                                        returnMsg.indexOf("<TOTALM>")+8,
                                        returnMsg.indexOf("</TOTALM>"));
                                String logData3 = year + "("+serNo+")";
                                us.setLogtab("log_cir");
                                us.log(con, "40c04", bookrecno,
                                        rdid, logData3, totalM);
                            }
                            // 增加积分
                            if (overdate<=0){// 未超期还书增加积分
                                // A return with overdate 0 or less earns score. A positive
                                // overdate is passed to the deduction together with the reader and
                                // record.
                                ScoreUtil.serReturnAddScore(con, us, rdid, bookrecno);
                            }else{// 超期还书扣除积分
                                ScoreUtil.serReturnDeductScore(con, us, rdid, bookrecno, overdate);
                            }
                        }
                    }else{
                        returnMsg = serLU.getNotAllowedMessage(2);
                    }
                }
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                returnMsg = "<SYSMSG>"+returnMsg+"<TOTALMONEY>"+totalMoney+"</TOTALMONEY>\n"
                            + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                            + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                            + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                            + "<PREBOOKRECNO>"+req.getParameter("bookrecno")+"</PREBOOKRECNO>"
                            + "<PREYEAR>"+req.getParameter("year")+"</PREYEAR>"
                            + "<PRESERNO>"+req.getParameter("serNo")+"</PRESERNO>"
                            + "<PREPAY>"+prepay+"</PREPAY>\n"
                            + "<ARREARAGE>"+retAreage+"</ARREARAGE>\n" 
                            + "</SYSMSG>";
                // Only this branch fills in defaults before doSEL: an empty mod becomes batchXSL,
                // and a null xsl becomes an empty string.
                if (mod == null || mod.equals("")){
                    mod = "batchXSL";
                }
                if (xsl == null) xsl = "";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, returnMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("lendBOOK") ){ // 借书
                if ( !us.hasPriv("SerLoanService_lendBOOK") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u501f\u4e66\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String rdid = req.getParameter("rdid");
                String bookrecno = req.getParameter("bookrecno");
                String title = req.getParameter("title");
                String serYear = req.getParameter("serYear");
                String serCount = req.getParameter("serCount");
                String serMemo = req.getParameter("serMemo");
                String rdLib = req.getParameter("rdLib");
                String barCode = req.getParameter("barcodeNo");
                String returnMsg = "";
                String titleflag = req.getParameter("titleFlag");
                titleflag = CommonUtil.sqlValidate(titleflag);
                String bookSQL = "select bookrecno,title,attachment,isbn,publisher,pubdate,"
                    + "author,classno,price from biblios"
                    + " where bookrecno="+bookrecno;
                // bookrecno is placed into the SQL unquoted, so it must be numeric; "-1" is also
                // handled, and the log below records the title for it. For any bookType except
                // "2", rownum<1 empties the book section after lending; a null bookType leaves the
                // section filled.
                if (bookType != null && !bookType.equals("2")) {
                    bookSQL += " and rownum<1";
                }
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype) where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                String borrowDate = "";
                String rdHome = "inside";

                SerLoanUtil serLU = new SerLoanUtil();
                serLU.setUserSession(us);
                // doLendBook receives the periodical year, count and memo from this form; the
                // automatic lend in searchBOOK passes these three as empty strings.
                returnMsg = serLU.doLendBook(con, rdid, rdLib, libCode, workSiteName,
                                            bookrecno, title, barCode, serYear, serCount, serMemo);
                if (returnMsg.indexOf("<ISLOG>true</ISLOG>") != -1){
                    csSign.setRdid(rdid);
                    // For bookrecno "-1" the title is logged as data3. Otherwise the barcode and
                    // year are joined with |, so barcode X1 and serYear 2 give X1|2, and serCount
                    // goes to data4.
                    if (bookrecno.equals("-1")){
                        log(con, "log_cir", "40a01", libCode, us.getLoginID(), us.getIP(), csSign.getLoanState()+"",
                                bookrecno, StringUtil.changeForSafeSql(rdid), title, "", workSiteName);
                    }else {
                    log(con, "log_cir", "40a01", libCode, us.getLoginID(), us.getIP(), csSign.getLoanState()+"",
                            bookrecno, StringUtil.changeForSafeSql(rdid), barCode+"|"+serYear, serCount, workSiteName);
                    }
                }
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                returnMsg = "<SYSMSG>"+returnMsg+"<FOCUS>serValue</FOCUS>\n"
                            + "<CHECKID>true</CHECKID>\n"
                            + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                            + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                            + "<TITLEFLAG>"+titleflag+"</TITLEFLAG>\n"
                            + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                            + "<PREPAY>"+prepay+"</PREPAY>\n"
                            + "<ARREARAGE>"+retAreage+"</ARREARAGE>\n" 
                            + "</SYSMSG>";
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, returnMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("renewBOOK") ){ // 续借
                if ( !us.hasPriv("SerLoanService_renewBOOK") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u7eed\u501f\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String checkACT = req.getParameter("checkACT");
                String rdid = req.getParameter("rdid");
                if ( inputCardType != null  && inputCardType.equals("card")  ){ // 从证上记录号得到借阅证号
                    String strRet = getRdidFromCard(con, rdid);
                    if ( strRet != null ) rdid = strRet;
                }
                // 以下参数可能以分号分隔多个值
                String bookrecno = req.getParameter("bookrecno");
                // Each list parameter is split only when it contains ;, so a single value leaves
                // its array null. Whether bookrecnos is null then selects the single or the batch
                // renewal; for example, bookrecno 101;102 gives two entries and goes to
                // doAllRenew. A missing bookrecno or title throws.
                String[] bookrecnos = null;
                if (bookrecno.indexOf(";")!=-1) bookrecnos = bookrecno.split(";");
                String title = req.getParameter("title");
                String[] titles = null;
                if (title.indexOf(";")!=-1) titles = title.split(";");
                String totalMoney = req.getParameter("totalMoney");
                // A total of "0" is shown as empty here, unlike returnBOOK and indemnityBOOK,
                // which echo the value unchanged.
                if (totalMoney == null || totalMoney.equals("0")) totalMoney = "";
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype)"
                    + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";

                SerLoanUtil serLU = new SerLoanUtil();
                serLU.setUserSession(us);
                // 续借操作
                String returnMsg = "";
                // Without checkACT renew, this branch only runs readerCheck in mode 3; the renewal
                // itself happens on a later request that sends renew.
                if ( checkACT.equals("renew")==false ){
                    returnMsg = serLU.readerCheck(con, rdid, 3);
                }else {
                    //处理续借请求
                    String rowid = req.getParameter("rowid");
                    String[] rowids = null;
                    if (rowid.indexOf(";")!=-1) rowids = rowid.split(";");
                    String year = req.getParameter("year");
                    String[] years = null;
                    if (year.indexOf(";")!=-1) years = year.split(";");
                    String serNo = req.getParameter("serNo");
                    String[] serNos = null;
                    if (serNo.indexOf(";")!=-1) serNos = serNo.split(";");
                    if (bookrecnos==null){
                        // The single path checks the work site itself and logs 40a03 with the
                        // CircSign renew state. The batch path instead hands the session, the
                        // CircSign and the work site to doAllRenew.
                        if ( serLU.isAllowedWorkSite(con, rowid, us.getLibcode(), us.getLoginID()) ){
                            returnMsg = serLU.doRenew(con, rdid, libCode, bookrecno, title, rowid);
                            if (returnMsg.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1){
                                csSign.setRdid(rdid);
                                if (bookrecno.equals("-1")){
                                    log(con, "log_cir", "40a03", libCode, us.getLoginID(), us.getIP(), csSign.getRenewState()+"",
                                            bookrecno, StringUtil.changeForSafeSql(rdid), title, "", workSiteName);
                                }else {
                                    log(con, "log_cir", "40a03", libCode, us.getLoginID(), us.getIP(), csSign.getRenewState()+"",
                                            bookrecno, StringUtil.changeForSafeSql(rdid), year, serNo, workSiteName);
                                }
                            }
                        }else{
                            returnMsg = serLU.getNotAllowedMessage(3);
                        }
                    }else{
                        returnMsg = serLU.doAllRenew(con, us, rdid, libCode, bookrecnos, titles,
                                                    rowids, years, serNos, csSign, workSiteName);
                    }
                }
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                returnMsg = "<SYSMSG>"+returnMsg+"<TOTALMONEY>"+totalMoney+"</TOTALMONEY>\n"
                        + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                        + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                        + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                        + "<PREBOOKRECNO>"+req.getParameter("bookrecno")+"</PREBOOKRECNO>"
                        + "<PREYEAR>"+req.getParameter("year")+"</PREYEAR>"
                        + "<PRESERNO>"+req.getParameter("serNo")+"</PRESERNO>"
                        + "<PREPAY>"+prepay+"</PREPAY>"
                        + "<ARREARAGE>"+retAreage+"</ARREARAGE>"
                        + "</SYSMSG>";
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, returnMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("indemnityBOOK") ){ // 丢失，损坏
                if ( !us.hasPriv("SerLoanService_indemnityBOOK") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u4e22\u5931\u3001\u635f\u574f\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String checkACT = req.getParameter("checkACT");
                String rdid = req.getParameter("rdid");
                if ( inputCardType != null  && inputCardType.equals("card")  ){ // 从证上记录号得到借阅证号
                    String strRet = getRdidFromCard(con, rdid);
                    if ( strRet != null ) rdid = strRet;
                }
                String bookrecno = req.getParameter("bookrecno");
                String title = req.getParameter("title");
                String indemnityF = req.getParameter("indemnityF");
                String totalMoney = req.getParameter("totalMoney");
                if (totalMoney == null) totalMoney = "";
                String freeShow = "false";
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype)"
                    + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";

                SerLoanUtil serLU = new SerLoanUtil();
                serLU.setUserSession(us);
                String returnMsg = "";
                // lossBOOK and spoilBOOK follow the same two-step shape, passing operation codes 4
                // and 5 to readerCheck, doIndemnity and getNotAllowedMessage. An indemnityF
                // matching neither leaves returnMsg empty, and a missing one throws.
                if (indemnityF.equals("lossBOOK")){ // 4 : 丢失
                    if ( checkACT.equals("loss")==false ){
                        returnMsg = serLU.readerCheck(con, rdid, 4);
                    }else{
                        String rowid = req.getParameter("rowid");
                        String year = req.getParameter("year");
                        String serNo = req.getParameter("serNo");
                        // FREESHOW becomes true on the action step whether or not the work-site
                        // check passes.
                        freeShow = "true";
                        if ( serLU.isAllowedWorkSite(con, rowid, us.getLibcode(), us.getLoginID()) ){
                            returnMsg = serLU.doIndemnity(con, rdid, libCode, bookrecno, title,
                                                        4, rowid);
                            if (returnMsg.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1){
                                // These rows use the UserSession's own log method with the work
                                // site as an extra field, unlike the other desk branches, which
                                // call this class's log with a CircSign state.
                                if (bookrecno.equals("-1")){
                                    us.log(con, "40a04", bookrecno,
                                            rdid, title, "", workSiteName);
                                }else {
                                    us.log(con, "40a04", bookrecno, rdid, year, serNo,
                                           workSiteName);
                                }
                            }
                        }else{
                            returnMsg = serLU.getNotAllowedMessage(4);
                        }
                    }
                }
                if (indemnityF.equals("spoilBOOK")){ // 5: 损坏
                    if ( checkACT.equals("spoil")==false ){
                        returnMsg = serLU.readerCheck(con, rdid, 5);
                    }else{
                        String rowid = req.getParameter("rowid");
                        String year = req.getParameter("year");
                        String serNo = req.getParameter("serNo");
                        freeShow = "true";
                        if ( serLU.isAllowedWorkSite(con, rowid, us.getLibcode(), us.getLoginID()) ){
                            returnMsg = serLU.doIndemnity(con, rdid, libCode, bookrecno, title,
                                                        5, rowid);
                            if (returnMsg.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1){
                                if (bookrecno.equals("-1")){
                                    us.log(con, "40a05", bookrecno,
                                            rdid, title, "", workSiteName);
                                }else {
                                    us.log(con, "40a05", bookrecno, rdid, year, serNo,
                                           workSiteName);
                                }
                            }
                        }else{
                            returnMsg = serLU.getNotAllowedMessage(5);
                        }
                    }
                }
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                returnMsg = "<SYSMSG>"+returnMsg+"<TOTALMONEY>"+totalMoney+"</TOTALMONEY>"
                        + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                        + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                        + "<FREESHOW>"+freeShow+"</FREESHOW>\n"
                        + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                        + "<PREBOOKRECNO>"+req.getParameter("bookrecno")+"</PREBOOKRECNO>"
                        + "<PREYEAR>"+req.getParameter("year")+"</PREYEAR>"
                        + "<PRESERNO>"+req.getParameter("serNo")+"</PRESERNO>"
                        + "<PREPAY>"+prepay+"</PREPAY>"
                        + "<ARREARAGE>"+retAreage+"</ARREARAGE>"
                        + "</SYSMSG>";
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, returnMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("payMONEY") ){ // [交付]
                if ( !us.hasPriv("SerLoanService_payMONEY") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u4e13\u9879\u4ea4\u4ed8\u7f5a\u6b3e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // An empty tranid means new cir_fin rows are created for the fee. A non-empty
                // tranid settles the existing row with that tranid for this reader.
                String tranid = req.getParameter("tranid");//流水号
                if(tranid == null || tranid.trim().equals("")){
                    tranid = "";
                }
                System.out.println("tranid:"+tranid);
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String checkACT = req.getParameter("checkACT");
                String rdid = req.getParameter("rdid");
                String payF = req.getParameter("payF");
                String bookrecno = req.getParameter("bookrecno");
                String totalMoney = req.getParameter("totalMoney");
                String overFee = req.getParameter("overFee");
                String payFee = req.getParameter("payFee");
                String logData3 = req.getParameter("year") + "("+req.getParameter("serNo")+")";
                // Missing amounts default to "0". A value that does not parse leaves its number at
                // 0 because the exception is ignored, but the string itself is still placed into
                // the SQL below.
                if (totalMoney == null) totalMoney = "0";
                if (overFee == null || overFee.equals("")){
                    overFee = "0";
                }
                if (payFee == null || payFee.equals("")){
                    payFee = "0";
                }
                double overFeeNum = 0;
                double payFeeNum = 0;
                try{
                    overFeeNum = Double.parseDouble(overFee);
                    payFeeNum = Double.parseDouble(payFee);
                }catch(Exception e){
                }
                
                String overFeeSql = "";
                String payFeeSql = "";
                String notPaySql = "";
                // This initial statement is replaced on every path of the empty-tranid branch
                // before anything runs.
                String insAccountS = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid) "
                        + "values ('"+StringUtil.changeForSafeSql(rdid)+"','"+totalMoney+")";
                String isOK = "";
                String returnMsg = "";
                String feetype = "";
                String paySign = "";
                
                String paytype = "";
                // payF sets the row flags: "0" records an unpaid fee with paysign 0, "1" a paid
                // fee, "2" a paid fee with paytype 2, and "3" a prepayment with paytype 3 whose
                // inserts write paysign 1 directly. For "3", paySign stays empty, which decides
                // the log codes used after the commit.
                if (payF.equals("0")){
                    paySign = "0";
                }
                if (payF.equals("1")){
                    paySign = "1";
                }
                if (payF.equals("2")){
                    paySign = "1";
                    paytype = "2";
                }
                if (payF.equals("3")){ //预付款直接标记已缴费
                    paytype = "3";
                }
                // checkACT picks the fee type: "2" and "3" both use Account.OVERDATE, "4" uses
                // Account.LOST and "5" uses Account.DAMAGE. Any other value leaves feetype empty.
                if (checkACT.equals("2")){
                    feetype = Account.OVERDATE;
                }else if (checkACT.equals("3")){
                    feetype = Account.OVERDATE;
                }else if (checkACT.equals("4")){
                    feetype = Account.LOST;
                }else if (checkACT.equals("5")){
                    feetype = Account.DAMAGE;
                }
                // The per-library switch comes from p_libpara; PREPAY is read through nvl, so a
                // null balance reads as 0.
                String isPayOfPre_sql = "select IS_INSUFFIC_PAY_OF_PRE from p_libpara where libcode='"
                    +us.getLibcode()+"'";
                String preSql = " select nvl(PREPAY,'0') from rdaccount where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String isPayOfPre = "";
                String preMoney = "";
                double preFee = 0;
                double totaleFee = 0;
                boolean isPayof = false;

                if(tranid.equals("")){

                    // For a prepayment, the library switch and the reader's balance decide whether
                    // the fee has to be split into paid and unpaid parts.
                    if (payF.equals("3")){ //预付款直接标记已缴费
                        //判断预付款是否够支付，不够只标记预付款金额已交付

                        isPayOfPre=DbUtil.sqlSELECT(con, isPayOfPre_sql);
                        preMoney = DbUtil.sqlSELECT(con, preSql);
                        // preMoney is parsed only when non-empty; a non-numeric value throws and
                        // reaches the generic error page.
                        if (preMoney != null &  !preMoney.equals("")){
                            preFee = Double.parseDouble(preMoney);
                        }
                        //如果是丢失罚款或损坏罚款
                        if (checkACT.equals("4") || checkACT.equals("5")){
                            // For loss or damage, a positive payFee replaces overFee: overFee 2
                            // and payFee 40 give totaleFee 40. Other fee types take totalMoney,
                            // which must then parse as a number.
                            if (overFeeNum > 0){totaleFee = overFeeNum;}
                            if (payFeeNum > 0){ totaleFee = payFeeNum;}
                        }else
                        {
                            if (!totalMoney.equals("")){ totaleFee = Double.parseDouble(totalMoney);}
                        }

                        // Split case: with the switch at "1", a non-zero balance and a fee above
                        // it, the balance is recorded as paid and the rest as unpaid. A fee of 50
                        // against a balance of 30 gives a row of 30 with paysign 1 and a row of 20
                        // with paysign 0; isPayof marks the split.
                        if ( isPayOfPre.equals("1") && preFee != 0 && totaleFee>preFee ){
                            payFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+preFee+", SYSDATE,'"+us.getLoginID()
                                +"','"+us.getLibcode()+"','"+workSiteName+"',1,"
                                +Common.getCirfinTranID()+",'"+paytype+"')";
                            notPaySql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+(totaleFee - preFee)+", SYSDATE,'"+us.getLoginID()
                                +"','"+us.getLibcode()+"','"+workSiteName+"',0,"
                                +Common.getCirfinTranID()+",'"+paytype+"')"; //不缴费,标记未交。
                            isPayof = true;
                        }else if (checkACT.equals("4") || checkACT.equals("5")){
                            if (overFeeNum > 0){
                                // Loss and damage can produce two rows: an overdue part with fee
                                // type 201 and the indemnity with the fee type chosen from
                                // checkACT. Each row is built only when its amount is positive.
                                overFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                    +StringUtil.changeForSafeSql(rdid)+"','201',"+overFee+", SYSDATE,'"+us.getLoginID()
                                    +"','"+us.getLibcode()+"','"+workSiteName+"',1,"
                                    +Common.getCirfinTranID()+",'"+paytype+"')";
                            }
                            if (payFeeNum > 0){
                                payFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                    +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+payFee+", SYSDATE,'"+us.getLoginID()
                                    +"','"+us.getLibcode()+"','"+workSiteName+"',1,"
                                    +Common.getCirfinTranID()+",'"+paytype+"')";
                            }
                        }else{
                            insAccountS = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+totalMoney+", SYSDATE,'"+us.getLoginID()
                                +"','"+us.getLibcode()+"','"+workSiteName+"',1,"
                                +Common.getCirfinTranID()+",'"+paytype+"')";// 交付罚款
                        }
                    }else if (payF.equals("2")){
                        // Same row shapes as the prepayment case, but paysign comes from paySign,
                        // so payF "2" rows are paid with paytype 2.
                        if (checkACT.equals("4") || checkACT.equals("5")){
                            if (overFeeNum > 0){
                                overFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                    +StringUtil.changeForSafeSql(rdid)+"','201',"+overFee+", SYSDATE,'"+us.getLoginID()
                                    +"','"+us.getLibcode()+"','"+workSiteName+"',"+paySign+","
                                    +Common.getCirfinTranID()+",'"+paytype+"')";
                            }
                            if (payFeeNum > 0){
                                payFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                    +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+payFee+", SYSDATE,'"+us.getLoginID()
                                    +"','"+us.getLibcode()+"','"+workSiteName+"',"+paySign+","
                                    +Common.getCirfinTranID()+",'"+paytype+"')";
                            }
                        }else{
                            insAccountS = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,paytype) values ('"
                                +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+totalMoney+", SYSDATE,'"+us.getLoginID()
                                +"','"+us.getLibcode()+"','"+workSiteName+"',"+paySign+","
                                +Common.getCirfinTranID()+",'"+paytype+"')";// 交付罚款
                        }
                    }else{
                        // For payF "0" and "1", the insert leaves out paytype, and paysign comes
                        // from paySign.
                        if (checkACT.equals("4") || checkACT.equals("5")){
                            if (overFeeNum > 0){
                                overFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid) values ('"
                                    +StringUtil.changeForSafeSql(rdid)+"','201',"+overFee+", SYSDATE,'"+us.getLoginID()
                                    +"','"+us.getLibcode()+"','"+workSiteName+"',"+paySign+","
                                    +Common.getCirfinTranID()+")";
                            }
                            if (payFeeNum > 0){
                                payFeeSql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid) values ('"
                                    +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+payFee+", SYSDATE,'"+us.getLoginID()
                                    +"','"+us.getLibcode()+"','"+workSiteName+"',"+paySign+","
                                    +Common.getCirfinTranID()+")";
                            }
                        }else{
                            insAccountS = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid) values ('"
                                +StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+totalMoney+", SYSDATE,'"+us.getLoginID()
                                +"','"+us.getLibcode()+"','"+workSiteName+"',"+paySign+","
                                +Common.getCirfinTranID()+")";// 交付罚款
                        }
                    }

                    // Multi-row cases join their inserts with ]] into one batch. The split case
                    // replaces any earlier choice with its paid and unpaid rows. If neither loss
                    // or damage amount is positive, the batch is the empty payFeeSql.
                    if (checkACT.equals("4") || checkACT.equals("5") || isPayof){// 标记多项支付记录，多条SQL语句(逾期罚款|丢失罚款|损坏罚款：还书事源处交付罚款)
                        if (overFeeSql.equals("")==false && payFeeSql.equals("")==false){
                            insAccountS = overFeeSql+"]]"+payFeeSql;
                        }else if (overFeeSql.equals("")==false && payFeeSql.equals("")){
                            insAccountS = overFeeSql;
                        }else{
                            insAccountS = payFeeSql;
                        }
                        if (isPayof){
                            insAccountS = payFeeSql+"]]"+notPaySql;
                        }
                    }

                    // The fee rows go in one transaction. Auto-commit is turned off; a "-1" from
                    // batchDML or any exception rolls back, while success commits. The finally
                    // block restores the setting the connection had before.
                    boolean isAutoCommit = true;
                    try {
                        isAutoCommit = con.getAutoCommit();
                        con.setAutoCommit(false);
                        isOK = DbUtil.batchDML(con, insAccountS);
                        System.out.println("insAccountS:"+insAccountS);
                        // matches("-1") is a regular expression of exactly the text -1, so it
                        // behaves like equals here.
                        if ( isOK.matches("-1") ){
                            isOK = "-1";
                            con.rollback();
                        }else{
                            con.commit();
                            // The SQL batch is mirrored through LogForCirUtil only after a
                            // successful commit.
                            LogForCirUtil.logCirSqlBatch(insAccountS);
                        }
                    }catch (SQLException sqle) {
                        System.out.println("\u4e13\u9879\u5916\u501f\u4ea4\u4ed8\u6b3e\u9879\u5f02\u5e38:" + sqle);
                        con.rollback();
                        isOK = "-1";
                    }catch (Exception e) {
                        System.out.println("\u4e13\u9879\u5916\u501f\u4ea4\u4ed8\u6b3e\u9879\u5f02\u5e38:" + e);
                        con.rollback();
                        isOK = "-1";
                    }finally {
                        con.setAutoCommit(isAutoCommit);
                    }


                    // 如果使用预付款直接产生1条缴费为预付款的,同时从预付款里扣除
                    if (payF.equals("3") && !isOK.equals("-1")){
                        //预付款不足时
                        if (isPayof){
                            // The prepayment deduction runs after the commit and outside that
                            // transaction, as two separate statements. In the split case,
                            // totalMoney is reset to the balance, so a fee of 50 against 30
                            // deducts 30 and records a -30 row of fee type 115.
                            totalMoney = preFee + "";
                        }
                        // totalMoney must parse as a number here; otherwise the exception reaches
                        // the generic error page after the fee rows are already committed.
                        String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+Double.parseDouble(totalMoney)+") where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";

                        String upStr = DbUtil.sqlDML(con, presql);
                        LogForCirUtil.logCirSql(presql);
                        String Csql="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,bookrecno,paysign,tranid) " +
                                "values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+totalMoney+",sysdate,'"+us.getLoginID()
                                +"','"+us.getLibcode()+"','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
                        DbUtil.sqlDML(con, Csql);
                        LogForCirUtil.logCirSql(Csql);

                        // Only the update's result is checked, and a failure is just printed; the
                        // negative row has already been inserted.
                        if(upStr == null || upStr.equals("") || upStr.equals("null")){
                            System.out.println("["+rdid+"]\u4e66\u76ee\u8bb0\u5f55\u53f7["+bookrecno+"]\u7f5a\u6b3e\u4ece\u9884\u4ed8\u6b3e\u6263\u9664["+totalMoney+"]\u5931\u8d25!");
                        }
                    }




                    if ( isOK.equals("-1")==false ){
                        // The message code is checkACT followed by 01, for example 401 for a loss.
                        // Because payF "3" leaves paySign empty, prepayments take the log codes of
                        // the non-"1" branches, 40c04 to 40c06.
                        returnMsg = "<MSGROW><CODE>"+checkACT+"01</CODE><MSG>"+totalMoney+" \u5143\uff0c\u8d22\u7ecf\u767b\u8bb0\u6210\u529f\uff01</MSG></MSGROW>";
                        if (checkACT.equals("2")){
                            returnMsg += "<MSGROW><CODE>201</CODE><MSG>\uff08\u501f\u4e66\u8d39\u7528|\u8fd8\u4e66\u8d85\u671f\u7f5a\u6b3e\uff09\u4ea4\u4ed8\u5b8c\u6210\uff01</MSG></MSGROW>";
                            if (paySign.equals("1")){
                                us.log(con, "40c00", bookrecno, rdid,
                                        logData3, totalMoney);
                            }else{
                                us.log(con, "40c04", bookrecno, rdid,
                                        logData3, totalMoney);
                            }
                        }else if (checkACT.equals("3")){
                            returnMsg += "<MSGROW><CODE>301</CODE><MSG>\uff08\u501f\u4e66\u8d39\u7528|\u7eed\u501f\u8d85\u671f\u7f5a\u6b3e\uff09\u4ea4\u4ed8\u5b8c\u6210\uff01</MSG></MSGROW>";
                            if (paySign.equals("1")){
                                us.log(con, "40c00", bookrecno, rdid,
                                        logData3, totalMoney);
                            }else{
                                us.log(con, "40c04", bookrecno, rdid,
                                        logData3, totalMoney);
                            }
                        }else if (checkACT.equals("4")){
                            returnMsg += "<MSGROW><CODE>401</CODE><MSG>\uff08\u501f\u4e66\u8d39\u7528|\u4e22\u5931\u7f5a\u6b3e\uff09\u4ea4\u4ed8\u5b8c\u6210\uff01</MSG></MSGROW>";
                            if (paySign.equals("1")){
                                // For loss and damage, a log row is written for each part whose
                                // SQL was built: the overdue part under one code and the indemnity
                                // under another.
                                if (overFeeSql.equals("") ==false){
                                    us.log(con, "40c00", bookrecno,
                                        rdid, logData3, overFee);
                                }
                                if (payFeeSql.equals("") == false){
                                    us.log(con, "40c01", bookrecno,
                                        rdid, logData3, payFee);
                                }
                            }else{
                                if (overFeeSql.equals("") ==false){
                                    us.log(con, "40c04", bookrecno,
                                        rdid, logData3, overFee);
                                }
                                if (payFeeSql.equals("") ==false){
                                    us.log(con, "40c05", bookrecno,
                                        rdid, logData3, payFee);
                                }
                            }
                        }else if (checkACT.equals("5")){
                            returnMsg += "<MSGROW><CODE>501</CODE><MSG>\uff08\u501f\u4e66\u8d39\u7528|\u635f\u574f\u7f5a\u6b3e\uff09\u4ea4\u4ed8\u5b8c\u6210\uff01</MSG></MSGROW>";
                            if (paySign.equals("1")){
                                if (overFeeSql.equals("") == false){
                                    us.log(con, "40c00", bookrecno,
                                            rdid, logData3, overFee);
                                }
                                if (payFeeSql.equals("") == false){
                                    us.log(con, "40c02", bookrecno,
                                            rdid, logData3, payFee);
                                }
                            }else{
                                if (overFeeSql.equals("") == false){
                                    us.log(con, "40c04", bookrecno,
                                        rdid, logData3, overFee);
                                }
                                if (payFeeSql.equals("") == false){
                                    us.log(con, "40c06", bookrecno,
                                        rdid, logData3, payFee);
                                }
                            }
                        }
                    }else{
                        returnMsg = "<MSGROW><CODE>"+checkACT+"01</CODE><MSG>"+totalMoney+" \u5143\uff0c\u8d22\u7ecf\u767b\u8bb0\u5931\u8d25\uff01</MSG></MSGROW>";
                    }
                }else{// 流水号不为空
                    // The tranid is passed through StringUtil.changeForSafeSql once here and
                    // reused in every statement below.
                    tranid = StringUtil.changeForSafeSql(tranid);
                    // If the row with this tranid is already paid, nothing is written, and code
                    // 000 reports it.
                    String paysignTemp = DbUtil.sqlSELECT(con, "select paysign from cir_fin where tranid='"+tranid+"' and rdid='"+StringUtil.changeForSafeSql(rdid)+"'");
                    if(paysignTemp != null && paysignTemp.equals("1")){
                        returnMsg = "<MSGROW><CODE>000</CODE><MSG>"+totalMoney+" \u5143\uff0c\u8be5\u8d22\u7ecf\u5df2\u7ecf\u4ea4\u4ed8\u8fc7\u4e86\uff0c\u65e0\u987b\u91cd\u590d\u4ea4\u4ed8\uff01</MSG></MSGROW>";
                    }else if(!payF.equals("0")){
                        // payF "1" to "3" mark the row paid, with paytype 2 or 3 for "2" and "3".
                        // For "3", the prepay deduction and the negative row of fee type 115 join
                        // the same batch. This batch runs without the explicit transaction used
                        // for new rows.
                        if (payF.equals("1")){
                            insAccountS = "update cir_fin set paysign=1 where tranid='"+tranid+"' and rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                        }else if (payF.equals("2")){
                            insAccountS = "update cir_fin set paysign=1,paytype=2 where tranid='"+tranid+"' and rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                        }else if (payF.equals("3")){
                            insAccountS = "update cir_fin set paysign=1,paytype=3 where tranid='"+tranid+"' and rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                            String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+Double.parseDouble(totalMoney)+") where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                            String Csql="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,bookrecno,paysign,tranid) " +
			                                "values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+totalMoney+",sysdate,'"+us.getLoginID()
			                                +"','"+us.getLibcode()+"','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
                            insAccountS += "]]"+presql+"]]"+Csql;
                        }
                        isOK = DbUtil.batchDML(con, insAccountS);
                        if ( isOK.matches("-1")==false ){
                            LogForCirUtil.logCirSqlBatch(insAccountS);
                            // Log rows and success message rows are added only for checkACT "2"
                            // and "3"; for other checkACT values, a successful update returns an
                            // empty message.
                            if (checkACT.equals("2")){
                                returnMsg += "<MSGROW><CODE>201</CODE><MSG>"+totalMoney+" \u5143\uff0c\uff08\u501f\u4e66\u8d39\u7528|\u8fd8\u4e66\u8d85\u671f\u7f5a\u6b3e\uff09\u4ea4\u4ed8\u5b8c\u6210\uff01</MSG></MSGROW>";
                                us.log(con, "40c00", bookrecno, rdid, logData3, totalMoney);
                            }else if (checkACT.equals("3")){
                                returnMsg += "<MSGROW><CODE>301</CODE><MSG>"+totalMoney+" \u5143\uff0c\uff08\u501f\u4e66\u8d39\u7528|\u7eed\u501f\u8d85\u671f\u7f5a\u6b3e\uff09\u4ea4\u4ed8\u5b8c\u6210\uff01</MSG></MSGROW>";
                                us.log(con, "40c00", bookrecno, rdid, logData3, totalMoney);
                            }
                        }else{
                            returnMsg = "<MSGROW><CODE>"+checkACT+"01</CODE><MSG>"+totalMoney+" \u5143\uff0c\u8d22\u7ecf\u4ea4\u4ed8\u5931\u8d25\uff01</MSG></MSGROW>";
                        }
                    }else{
                        // payF "0" with a tranid leaves the existing row as it is and reports
                        // success.
                        returnMsg = "<MSGROW><CODE>"+checkACT+"01</CODE><MSG>"+totalMoney+" \u5143\uff0c\u8d22\u7ecf\u767b\u8bb0\u6210\u529f\uff01</MSG></MSGROW>";
                    }
                }

                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                // TITLEFLAG carries checkACT back to the page, and the four standard query
                // sections follow.
                String sysMsg = "<SYSMSG>\n"+returnMsg+"<FOCUS>"+"serValue"+"</FOCUS>\n"
                            + "<TITLEFLAG>"+checkACT+"</TITLEFLAG>\n"
                            + "<PROCESSFLAG>"+"true"+"</PROCESSFLAG>\n"
                            + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                            + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                            + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                            + "<PREBOOKRECNO>"+req.getParameter("bookrecno")+"</PREBOOKRECNO>"
                            + "<PREYEAR>"+req.getParameter("year")+"</PREYEAR>"
                            + "<PRESERNO>"+req.getParameter("serNo")+"</PRESERNO>"
                            + "<PREPAY>"+prepay+"</PREPAY>"
                            + "<ARREARAGE>"+retAreage+"</ARREARAGE>"
                            + "</SYSMSG>";
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype)"
                    + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sysMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if ( cmdACT.equals("saveBookType") ){ // 保存图书类型
                if ( !us.hasPriv("SerLoanService_linkSerLoan") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8fdb\u5165\u4e13\u9879\u6d41\u901a\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String bt = req.getParameter("bookType");
                // A missing bookType is stored as SQL null. Otherwise single quotes are doubled
                // and the value is quoted, so a'b is written as 'a''b'.
                bt = (bt == null) ? "null" : "'" + bt.replace("'", "''") + "'";
                //检查该用户在表中是否已有记录
                String existUser = DbUtil.sqlSELECT(con, "select count(*) num from work_para where userid='"
                        +us.getLoginID()+"'");
                String upsql = "";
                // Only a count of exactly "1" updates the row; zero, several rows or "-1" lead to
                // an insert.
                if ("1".equals(existUser)){//若该用户之前保存过,则更新记录
                    upsql = "update work_para set serloanbooktype="+bt+" where userid='"+us.getLoginID()+"'";
                }else{//若是新用户,则增加记录
                    upsql = "insert into work_para(userid,serloanbooktype) values('"+us.getLoginID()+"',"+bt+")";
                }
                xmlString = DbUtil.sqlDML(con, upsql);
                int suc = 1;
                if (xmlString.equals("-1")){
                    suc = 0;
                }// 0:保存失败; 1:保存成功
                // The reply is a bare XML element: 1 when sqlDML did not return "-1", and 0
                // otherwise.
                String retXml = "<RETURN>"+suc+"</RETURN>";
                xmlUtils.showXMLPage(res, retXml);
            }
/////////////////////////////// 测试 ////////////////////////////////////////////
            else if (cmdACT.equals("test")) {
                if ( !us.hasPriv("SerLoanService_linkSerLoan") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u8fdb\u5165\u4e13\u9879\u6d41\u901a\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                // Runs the client query unchanged behind the linkSerLoan privilege and returns the
                // result merged with the session block.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
////////////////////////////////////   玩具专项服务 /////////////////////////////////////////////
			/////////////////////////////// 玩具/专项服务列表/////////////////////////////////////
            else if (cmdACT.equals("linkToysTypeList")) { // Toys服务
                if ( !us.hasPriv("SerLoanService_linkToysTypeList") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u73a9\u5177\u4e13\u9879\u670d\u52a1\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String sprdtype = req.getParameter("sprdtype"); // 服务类型
                sprdtype = CommonUtil.sqlValidate(sprdtype);
                // Same queries as the SMS and special-circulation lists; only the sprdtype sent by
                // the page selects the toy rules.
                if ( libCode.equals("999") ){
                    sql = "select ruleno,spdesc,libcode,liblocal,spdeposit,price,spvalidate,rdtype from p_serloan"
                            + " where sprdtype="+sprdtype+" ]] "
                            + "select * from p_local";
                }else {
                    sql = "select ruleno,spdesc,libcode,liblocal,spdeposit,price,spvalidate,rdtype from p_serloan"
                            + " where libcode='"+libCode+"'"
                            + " and sprdtype="+sprdtype+" ]] "
                            + "select * from p_local where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            ///////////玩具服务类型///////////////
            else if ( cmdACT.equals("editToysType") ){
                if ( !us.hasPriv("SerLoanService_linkToysTypeList") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u73a9\u5177\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("ruleNo");
                if ( libCode.equals("999") ){
                    sql = "select * from p_serloan where ruleno='"+ruleNo+"' ]] "
                            + "select * from p_libcode ]] "
                            + "select readertype,descripe from p_rctype ]] "
                            + "select * from p_local";
                }else {
                    sql = "select * from p_serloan where ruleno='"+ruleNo+"' ]] "
                            + "select * from p_libcode ]] "
                            + "select readertype,descripe from p_rctype where libcode='"+libCode+"' or libcode='999' ]] "
                            + "select * from p_local where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("addToysType") ){ //玩具服务类型
                if ( !us.hasPriv("SerLoanService_linkToysTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("RULENO");
                String isHaveNoSQL = "select count(*) from p_serloan where ruleno='"
                                +ruleNo+"'"; // 判断数据库里是否已有这条规则了
                String isHaveNo = DbUtil.sqlSELECT(con, isHaveNoSQL);
                if ( !isHaveNo.equals("0") ){
                    xmlUtils.errorHTML(res, "\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01\u89c4\u5219\u53f7["
                        + ruleNo+"],\u6570\u636e\u5e93\u91cc\u5df2\u6709\u8fd9\u6761\u89c4\u5219\u4e86\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u89c4\u5219\u53f7.");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 增加失败
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05101", "", req.getParameter("RULENO"), "", "");
                }
            }else if ( cmdACT.equals("saveToysType") ){
                if ( !us.hasPriv("SerLoanService_linkToysTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 保存失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff01");
                }else{
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05102", "", req.getParameter("RULENO"), "", "");
                }
            }else if ( cmdACT.equals("delToysType") ){
                if ( !us.hasPriv("SerLoanService_linkToysTypeList") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u670d\u52a1\u7c7b\u578b\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 删除失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05103", "", req.getParameter("RULENO"), "", "");
                }
            }
            ///////////玩具/专项服务流通开放时间/////////////
            else if ( cmdACT.equals("listToysOpeningTime") ){
                if ( !us.hasPriv("SerLoanService_ToysOpeningTime") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u5f00\u653e\u65f6\u95f4\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                if ( libCode.equals("999") ){
                    sql = "select time_no,type,type_content,libcode,time_content from p_toys_opening_time";
                }else {
                    sql = "select time_no,type,type_content,libcode,time_content from p_toys_opening_time"
                        + " where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("editToysOpeningTime") ){
                if ( !us.hasPriv("SerLoanService_ToysOpeningTime") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u5f00\u653e\u65f6\u95f4\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String timeNo = req.getParameter("timeNo");
                // Both branches build the same query, so the library code does not limit which
                // opening-time record can be opened.
                if ( libCode.equals("999") ){
                    sql = "select * from p_toys_opening_time where time_no='"+timeNo+"' ]] "
                            + "select libcode,simplename from p_libcode";
                }else {
                    sql = "select * from p_toys_opening_time where time_no='"+timeNo+"' ]] "
                            + "select libcode,simplename from p_libcode";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("addToysOpeningTime") ){
                if ( !us.hasPriv("SerLoanService_ToysOpeningTime") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u5f00\u653e\u65f6\u95f4\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String timeNo = req.getParameter("timeNo");
                String isHaveNoSQL = "select count(*) from p_toys_opening_time where time_no='"
                                +timeNo+"'"; // 判断数据库里是否已有这条规则了
                String isHaveNo = DbUtil.sqlSELECT(con, isHaveNoSQL);
                // Here a "-1" result counts as no duplicate, so a failed count lets the insert
                // proceed; only a positive count blocks it.
                if ( isHaveNo.equals("-1") || isHaveNo.equals("0") ){
                }else {
                    xmlUtils.errorHTML(res, "\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01\u89c4\u5219\u53f7["
                        + timeNo+"],\u6570\u636e\u5e93\u91cc\u5df2\u6709\u8fd9\u6761\u89c4\u5219\u4e86\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u89c4\u5219\u53f7.");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 增加失败
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05201", "", req.getParameter("timeNo"), "", "");
                }
            }else if ( cmdACT.equals("saveToysOpeningTime") ){
                if ( !us.hasPriv("SerLoanService_ToysOpeningTime") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u5f00\u653e\u65f6\u95f4\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isSaveOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isSaveOK.equals("-1") ){ // isSaveOK = -1 保存失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05202", "", req.getParameter("timeNo"), "", "");
                }
            }else if ( cmdACT.equals("delToysOpeningTime") ){
                if ( !us.hasPriv("SerLoanService_ToysOpeningTime") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u5f00\u653e\u65f6\u95f4\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isDelOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isDelOK.equals("-1") ){ // isDelOK = -1 删除失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05203", "", req.getParameter("timeNo"), "", "");
                }
            }
            ///////////玩具/专项服务流通规则参数/////////////
            else if ( cmdACT.equals("listToyLoanRule") ){
                if ( !us.hasPriv("SerLoanService_ToysLoanRule") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u89c4\u5219\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                if ( libCode.equals("999") ){
                    sql = "select * from p_toys_loan";
                }else {
                    sql = "select * from p_toys_loan where libcode='"+libCode+"'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("editToyLoanRule") ){
                if ( !us.hasPriv("SerLoanService_ToysLoanRule") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u89c4\u5219\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("RULE_NO");
                if ( libCode.equals("999") ){
                    sql = "select * from p_toys_loan where rule_no='"+ruleNo+"' ]] "
                            + "select libcode,simplename from p_libcode";
                }else {
                    sql = "select * from p_toys_loan where rule_no='"+ruleNo+"' ]] "
                            + "select libcode,simplename from p_libcode";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if ( cmdACT.equals("addToyLoanRule") ){
                if ( !us.hasPriv("SerLoanService_ToysLoanRule") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u89c4\u5219\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("RULE_NO");
                String isHaveNoSQL = "select count(*) from p_toys_loan where rule_no='"
                                +ruleNo+"'"; // 判断数据库里是否已有这条规则了
                String isHaveNo = DbUtil.sqlSELECT(con, isHaveNoSQL);
                if ( isHaveNo.equals("-1") || isHaveNo.equals("0") ){
                }else {
                    xmlUtils.errorHTML(res, "\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01\u89c4\u5219\u53f7["
                        + ruleNo+"],\u6570\u636e\u5e93\u91cc\u5df2\u6709\u8fd9\u6761\u89c4\u5219\u4e86\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u89c4\u5219\u53f7.");
                    con.close();
                    return;
                }
                String isAddOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isAddOK.equals("-1") ){ // isAddOK = -1 增加失败
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u589e\u52a0\u8bb0\u5f55\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05301", "", req.getParameter("RULE_NO"), "", "");
                }
            }else if ( cmdACT.equals("saveToyLoanRule") ){
                if ( !us.hasPriv("SerLoanService_ToysLoanRule") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u89c4\u5219\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isSaveOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isSaveOK.equals("-1") ){ // isSaveOK = -1 保存失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05302", "", req.getParameter("RULE_NO"), "", "");
                }
            }else if ( cmdACT.equals("delToyLoanRule") ){
                if ( !us.hasPriv("SerLoanService_ToysLoanRule") ){
                    xmlUtils.errorHTML(res,  "\u60a8\u6ca1\u6709\u73a9\u5177\u6d41\u901a\u89c4\u5219\u53c2\u6570\u8bbe\u7f6e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String isDelOK = DbUtil.doDML(con, sql, "oneDML");
                if ( isDelOK.equals("-1") ){ // isDelOK = -1 删除失败
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u5931\u8d25\uff01");
                }else {
                    xmlUtils.errorHTML(res,"\u8bb0\u5f55\u5220\u9664\u6210\u529f\uff01");
                    us.setLogtab("log_sys");
                    us.log(con, "05303", "", req.getParameter("RULE_NO"), "", "");
                }
            }
///////////////////////////////获得卷期信息///////////////////////////////////////////////
            else if ( cmdACT.equals("GetVolinfo") ){ //获得卷期信息
                // This branch and getAutorPayPre run without a privilege check and return a single
                // XML element instead of a page.
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String vol = DbUtil.sqlSELECT(con, "select volinfo from holding where barcode='"+barcode+"'");
                String retStr = "<VOLINFO>"+vol+"</VOLINFO>";
                xmlUtils.showXMLPage(res, retStr);
            }
/////////////////////////////// 手工扣除预付款 ////
            else if ( cmdACT.equals("getAutorPayPre") ){
                String autorPayPre = "false";
                // Reports the circFinance_autorPayPre privilege, which is separate from the
                // Finance_SerCanPayPre privilege that guards payPre below.
                if ( us.hasPriv("circFinance_autorPayPre") ){
                    autorPayPre = "true";
                }
                String retStr = "<AUTORPAYPRE>"+autorPayPre+"</AUTORPAYPRE>";
                xmlUtils.showXMLPage(res, retStr);
            }
            else if ( cmdACT.equals("payPre") ){ //手工扣除预付款
                if ( !us.hasPriv("Finance_SerCanPayPre") ){
                    xmlUtils.errorHTML(res, "\u60a8\u6ca1\u6709\u5728\u4e13\u9879\u6263\u9664\u9884\u4ed8\u6b3e\u7684\u6743\u9650\uff01");
                    con.close();
                    return;
                }
                String returnMsg = "";
                String workSiteName = req.getParameter("workSite");
                workSiteName = CommonUtil.sqlValidate(workSiteName);
                String checkACT = req.getParameter("checkACT");
                String rdid = req.getParameter("rdid");
                // payPre first charges the reader's unpaid fees to the prepayment balance;
                // processReader then runs, so the page reflects the balance after the charges.
                xmlString = payPre(con, rdid, us);
                String workSite = getWorkSiteXML(con, libCode, us.getLoginID());
                String booktypeStr = "";
                booktypeStr = getAllBookTypeXML(con);
                SerLoanUtil serLU = new SerLoanUtil();
                serLU.setUserSession(us);
                returnMsg = serLU.processReader(con, rdid, 1, libCode, workSiteName);
                // 取出 预付款
                String prepay = getRdidPrePay(rdid,con);
                // 欠费总额
                String areagesql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                String retAreage = DbUtil.sqlSELECT(con, areagesql);
                // returnMsg appears twice in SYSMSG, once on its own and once inside MESSAGE.
                String sysMsg = "<SYSMSG>\n"+returnMsg+"<MESSAGE>"+returnMsg+"</MESSAGE>"
                            + "<FOCUS>"+"serValue"+"</FOCUS>\n"
                            + "<TITLEFLAG>"+checkACT+"</TITLEFLAG>\n"
                            + "<PROCESSFLAG>"+"true"+"</PROCESSFLAG>\n"
                            + "<WORKSITE>"+workSite+"</WORKSITE>\n"
                            + "<BOOKTYPE>"+bookType+"</BOOKTYPE>\n"
                            + "<SELECTNAME>"+selectName+"</SELECTNAME>\n"
                            + "<PREBOOKRECNO>"+req.getParameter("bookrecno")+"</PREBOOKRECNO>"
                            + "<PREYEAR>"+req.getParameter("year")+"</PREYEAR>"
                            + "<PRESERNO>"+req.getParameter("serNo")+"</PRESERNO>"
                            + "<PREPAY>"+prepay+"</PREPAY>"
                            + "<ARREARAGE>"+retAreage+"</ARREARAGE>"
                            + "</SYSMSG>";
                String bookSQL = "select bookrecno from biblios where rownum<1";
                String rdInfoSQL = "select r.rdid,r.rdname,r.rdlib,r.rdcfstate,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,"
                    + "r.rdglobal,r.totalloannum,r.totalinterlibnum,p.descripe,r.rdscore"
                    + " from p_rctype p right outer join"
                    + " reader r on trim(r.rdtype)=trim(p.readertype)"
                    + " where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String libNameSQL = "select * from p_libcode";
                String lendSerSQL = "select rowid,bookrecno,title,nvl(barcode,'null') as barcode,liblocal,nvl(year,'null') as year,"
                    + "nvl(serno,'null') as serno,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,"
                    + "TO_CHAR(returndate,'YYYY-MM-DD') as returndate"
                    + " from ser_loanwork where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                sql = rdInfoSQL + " ]] " + bookSQL + " ]] " + libNameSQL + " ]] " + lendSerSQL;
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sysMsg);
                sessionXML = sessionXML + "<WORKSITE>"+workSiteName+"</WORKSITE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, booktypeStr);
                xmlUtils.showXMLPage(res, xmlString);
            }
            // Normal completion closes the connection here; the finally block then finds it closed
            // and skips its own close.
            con.close();
        }catch(Exception e){
            // Any exception from a branch ends here, including a NullPointerException from a
            // missing required parameter, and the exception text is shown on the error page.
            xmlUtils.errorHTML(res, "\u64cd\u4f5c\u5931\u8d25!\u539f\u56e0\uff1a"+e.toString());
            return;
        }finally{
            try {
                if(con != null && !con.isClosed())
                        con.close();
            } catch (SQLException e) {}
        }

    }

    //取得该用户的工作地点设置
    public String getWorkSiteXML(Connection con, String libCode, String loginid){
        // Returns the locations of the login's library plus the special-circulation sites
        // (sprdtype 2) this operator may use. The result is "-1" when the batch has no <ROWSET>,
        // and empty when xmlBatch throws.
        String workSiteSQL = "";
        String workSiteXML = "";
        String strRet = "";
        try {
            // The operator's semicolon-separated worksite field becomes a SQL IN list: A;B turns
            // into 'A','B'. A "-1" lookup gives an empty list, and an SQLException gives ''
            // instead.
            strRet = DbUtil.sqlSELECT(con, "select ''''||replace(worksite,';',''',''')||'''' from p_operator"
                            + " where loginid='"+loginid+"'");
            strRet = strRet.equals("-1")?"":strRet;
        } catch (SQLException e) {
            strRet = "''";
            System.out.println("SerLoanService.getWorkSiteXML\u5de5\u4f5c\u5730\u70b9\u9650\u5236\u9519\u8bef" + e.getMessage());
        }
        if (libCode.equals("999")) {
            workSiteSQL = "select * from p_local "
                    + "]] select distinct liblocal from p_serloan where sprdtype=2 and liblocal in("+strRet+")";
        } else {
            workSiteSQL = "select * from p_local where libcode='" + libCode + "'"
                    + " ]] "
                    + "select distinct liblocal from p_serloan where sprdtype=2"
                    + " and libcode='" + libCode + "' and liblocal in("+strRet+")";
        }
        try {
            workSiteXML = DbUtil.xmlBatch(con, workSiteSQL);
            // Everything before the first <ROWSET> is dropped, so callers merge only the row sets
            // into their page.
            if (workSiteXML.indexOf("<ROWSET>")!=-1){
                workSiteXML = workSiteXML.substring(workSiteXML.indexOf("<ROWSET>"));
            }else{
                workSiteXML = "-1";
            }
        } catch (Exception e) {
        }
        return workSiteXML;
    }
    //取得所有图书类型
    public String getAllBookTypeXML(Connection con){
        // Lists p_booktype with ROWSET renamed to RETBOOKTYPE, then drops the first 23 characters
        // of the text. Any exception is swallowed: if the substring throws, the renamed text is
        // returned whole; if the query throws, an empty string is returned.
        String booktypeStr = "";
        try{
            booktypeStr = DbUtil.xmlQuery(con, "select typeno,typename from p_booktype");
            booktypeStr = booktypeStr.replaceAll("ROWSET", "RETBOOKTYPE");
            booktypeStr = booktypeStr.substring(23);
        }
        catch(Exception e){
        }
        return booktypeStr;
    }
    //取出 预付款
    public String getRdidPrePay(String rdid, Connection con){
        // Returns the raw sqlSELECT result for the reader's prepay. Only an SQLException leaves
        // the default "0", after the stack trace is printed.
        String prepaySQL = "select prepay from rdaccount where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
        String prepayStr = "0";
        try {
            prepayStr = DbUtil.sqlSELECT(con, prepaySQL);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return prepayStr;
    }

    // 用预付款手动扣除欠款
    public String payPre(Connection con, String rdid, UserSession us){
        // Walks the reader's unpaid cir_fin rows and settles each from PREPAY, inserting a
        // negative row of fee type 115 for every deduction and writing a log row per fee. Each
        // statement runs on its own through DbUtil. The method returns an empty string, or the
        // exception text on SQLException.
        String xmlString = "";
        Statement s = null;
        ResultSet res = null;
        boolean isDetBalance = false;
        int pay = 0;
        try {
            s = con.createStatement();
            // Ordering by fee ascending settles small fees first, so when the balance runs short,
            // the larger fees are the ones left open.
            String tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,tranid FROM CIR_FIN  WHERE paysign = 0 AND rdid = '"
                + StringUtil.changeForSafeSql(rdid) + "' order by fee asc";
            res = s.executeQuery(tmpsql);
            while(res.next()){
                String bar = res.getString("barcode");
                String feetype = res.getString("feetype");
                String bookrecno = getUtil.getString(res,"bookrecno");
                String tranid = res.getString("tranid");
                double fee = res.getDouble("fee");

                // The library switch is read again for each row; "1" allows partial payment when
                // the balance is short.
                String chk_sql = "select is_insuffic_pay_of_pre from p_libpara where libcode='"+us.getLibcode()+"'";
                String chkprePay = DbUtil.sqlSELECT(con, chk_sql);
                if (chkprePay.equals("1")){//预付款不足时，按最多预付款金额缴费
                    String pre_sql = "select nvl(PREPAY,'0') as prepay from rdaccount where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                    String balanceStr = DbUtil.sqlSELECT(con, pre_sql);

                    double premoney = Double.parseDouble(balanceStr);
                    // Partial case: a balance of 30 against a fee of 50 sets PREPAY to 0, inserts
                    // a -30 row, lowers the open row to 20 and adds a paid row of 30 with paytype
                    // 3. fee becomes 30, so the log shows the amount actually paid.
                    if (premoney < fee){
                        isDetBalance = true;
                        // A zero balance returns from the whole method, leaving this row and every
                        // later row unpaid and unlogged.
                        if(premoney == 0) return xmlString; //预付款为0元时，终止缴费
                        //拆分记录
                         // 扣除预付款并记录扣款记录
                        String presql = "update rdaccount set PREPAY=0 where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                        String Csql="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) " +
                        "values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+premoney+",sysdate,'"+us.getLoginID()
                        +"','"+us.getLibcode()+"','"+bar+"','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
                        DbUtil.sqlDML(con, Csql);
                        String upStr = DbUtil.sqlDML(con, presql);
                        if(upStr == null || upStr.equals("") || upStr.equals("-1")){
                            System.out.println("["+rdid+"]\u6761\u7801["+bar+"]\u7f5a\u6b3e\u4ece\u9884\u4ed8\u6b3e\u6263\u9664["+fee+"]\u5931\u8d25!");
                        }
                        // 缴费记录
                         String insertsql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paytype,paysign,tranid) "
                            + "values ('"+StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+premoney
                            + ",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()
                            +"','"+bar+"','"+bookrecno+"',3,1,"+Common.getCirfinTranID()+")";
                        String sql_tmp = "UPDATE cir_fin SET  fee=fee-"+premoney+"  WHERE  paysign = 0 and rdid = '"+StringUtil.changeForSafeSql(rdid)+"' and tranid='"+tranid+"'";
                        sql_tmp = sql_tmp + " ]] " + insertsql;
                        DbUtil.batchDML(con, sql_tmp);
                        fee = premoney;
                    }else{
                        // 预付款足够时缴全额
                        if(premoney == 0) return xmlString; //预付款为0元时，终止缴费

                            // 扣除预付款并记录扣款记录
                            String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                            // Full case: the whole fee is taken from PREPAY, a negative row of the
                            // fee is inserted, and only the row with this tranid is marked paid
                            // with paytype 3.
                            String Csql="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) " +
                            "values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+fee+",sysdate,'"+us.getLoginID()
                            +"','"+us.getLibcode()+"','"+bar+"','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
                            DbUtil.sqlDML(con, Csql);
                            String upStr = DbUtil.sqlDML(con, presql);
                            if(upStr == null || upStr.equals("") || upStr.equals("-1")){
                                System.out.println("["+rdid+"]\u6761\u7801["+bar+"]\u7f5a\u6b3e\u4ece\u9884\u4ed8\u6b3e\u6263\u9664["+fee+"]\u5931\u8d25!");
                            }

                             // 更新缴费方式为预付款
                            String updsql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE\t,regman = '"+us.getLoginID()+"',"
                                + "reglib='"+us.getLibcode()+"',paytype=3 "
                                + "WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"' and tranid='"+tranid+"'";
                            DbUtil.batchDML(con, updsql);
                       }
                }else{// 扣除预付款并记录扣款记录
                    //如果不是部分扣款 （非预付款不足时）
                    String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                    // Without the partial-payment switch, the fee is deducted with no balance
                    // check, so PREPAY can drop below zero.
                    String Csql="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) " +
                    "values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+fee+",sysdate,'"+us.getLoginID()
                    +"','"+us.getLibcode()+"','"+bar+"','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
                    DbUtil.sqlDML(con, Csql);
                    String upStr = DbUtil.sqlDML(con, presql);
                    if(upStr == null || upStr.equals("") || upStr.equals("-1")){
                        System.out.println("["+rdid+"]\u6761\u7801["+bar+"]\u7f5a\u6b3e\u4ece\u9884\u4ed8\u6b3e\u6263\u9664["+fee+"]\u5931\u8d25!");
                    }
                    // 更新缴费方式 为 预付款
                    String sql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE\t,regman = '"+us.getLoginID()+"',"
                        +"reglib='"+us.getLibcode()+"',paytype='3' "
                        +"WHERE paysign = 0 AND rdid = '"+StringUtil.changeForSafeSql(rdid)+"'";
                    if(!isDetBalance){
                        DbUtil.sqlDML(con, sql);
                    }

                }

                // 按费用类型选择日志类型
                String logtype = "";
                // The log code follows the fee type, with 30024 for any type not listed. The
                // amount logged is fee, which in the partial case is the part paid.
                if(feetype.equals(Account.RENTFEE)){
                    logtype = "30023";
                }else if(feetype.equals(Account.OVERDATE)){
                    logtype = "30020";
                }else if(feetype.equals(Account.DAMAGE)){
                    logtype = "30021";
                }else if(feetype.equals(Account.LOST)){
                    logtype = "30022";
                }else{
                    logtype = "30024";
                }
                us.log(con, logtype, "3", rdid, bar, String.valueOf(fee));
            }
            return xmlString;
        } catch (SQLException sqe) {
            xmlString = sqe.toString();
            return xmlString;        
        }finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * data1 is inserted without quotes, so it must be a number or the literal null; an empty value
     * becomes null, and a null argument throws. The other data fields are quoted. Rows for log_cir
     * are also passed to LogForCirUtil after changSysdateToTime converts SYSDATE.
     */
    public void log(Connection con, String logtab, String logtype, String libcode,
            String loginID, String ip, String tablename,
            String dat1, String dat2, String dat3, String dat4) throws SQLException{
        if (dat1.equals("")){
            dat1 = "null";
        }
        String logSQL = "insert into " + logtab
            + " (logtype,libcode,userid,ipaddr,tablename,data1,data2,data3,data4,regtime) values ("
            + "'"+logtype+"',"
            + "'"+libcode+"',"
            + "'"+loginID+"',"
            + "'"+ip+"',"
            + "'"+tablename+"',"
            + dat1+","
            + "'"+dat2+"',"
            + "'"+dat3+"',"
            + "'"+dat4+"',"
            + "SYSDATE)";
        DbUtil.sqlDML(con, logSQL);
        if(logtab.toLowerCase().equals("log_cir")){
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        }
    }
    /**
     * Only log_cir gets the data5 column here. Other tables fall back to the ten-field version,
     * and dat5 is dropped.
     */
    public void log(Connection con, String logtab, String logtype, String libcode,
            String loginID, String ip, String tablename,
            String dat1, String dat2, String dat3, String dat4, String dat5) throws SQLException{
        if(logtab.equals("log_cir")==false){
            log(con, logtab, logtype, libcode, loginID, ip, tablename, dat1, dat2, dat3, dat4);
            return;
        }
        if (dat1.equals("")){
            dat1 = "null";
        }
        String logSQL = "insert into " + logtab
            + " (logtype,libcode,userid,ipaddr,tablename,data1,data2,data3,data4,data5,regtime) values ("
            + "'"+logtype+"',"
            + "'"+libcode+"',"
            + "'"+loginID+"',"
            + "'"+ip+"',"
            + "'"+tablename+"',"
            + dat1+","
            + "'"+dat2+"',"
            + "'"+dat3+"',"
            + "'"+dat4+"',"
            + "'"+dat5+"',"
            + "SYSDATE)";
        DbUtil.sqlDML(con, logSQL);
        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share processRequest, so every cmdACT behaves the same with either method.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * 输入的是证上记录号时，找到借阅证号
     * @param conn
     * @param cardId 证上记录号
     * @return 借阅证号，若没有找到，则返回null
     */
    private String getRdidFromCard(Connection conn, String cardId){
        // rownum<2 takes the first matching reader when several share a card id. A "-1" result, an
        // empty result or an SQLException all give null, and callers then keep the id as typed.
        String cardIdSql = "select rdid from reader_cardInfo where cardId='"+StringUtil.changeForSafeSql(cardId)+"' and rownum<2";
        String strRet = null;
        try {
            strRet = DbUtil.sqlSELECT(conn, cardIdSql);
            if (strRet.equals("-1") || strRet.equals("")) {
                strRet = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            strRet = null;
        }
        return strRet;
    }
}
