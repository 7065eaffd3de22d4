/*
 * Serves the administration pages for branch libraries (rows of p_libcode with their p_libpara
 * settings) and for holding locations (rows of p_local). Every GET and POST goes through
 * processRequest, which dispatches on the cmdACT parameter. Each request needs a UserSession
 * stored under the session attribute "op"; its library code and privileges decide which rows a
 * user may read or change, and its session XML, extended with two library-config values, is merged
 * into every rendered page. Read commands run one or more queries through DbUtil.doSEL and render
 * the result. Write commands run a statement through DbUtil.doDML and, for branches, then upsert
 * the p_libpara row from dozens of form fields, all on one connection per request that the finally
 * block closes if it is still open.
 */
package com.selledor.servlets;

import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.UserSession;
import com.selledor.utils.circUtil;
import com.selledor.utils.validUser;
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
 * 分馆及馆藏地点管理
 */
public class SysLib extends HttpServlet {
    /**
     * Connection cache obtained once in init and reached by every request thread; each request
     * takes one Connection from it with getConnection and closes that connection before finishing.
     */
    DbConnectionCache cp;
    /**
     * Real filesystem path of /WEB-INF/classes, resolved once in init; the two branch-adding
     * commands pass ROOTDIR plus "/license.dat" to validUser.valid.
     */
    private String ROOTDIR;
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so that the inherited getServletConfig and getServletContext
        // calls work for this servlet.
        super.init(config);
        // Any failure while resolving the path or getting the cache is rethrown as a
        // ServletException that carries only the exception's text; an init that throws keeps the
        // container from putting the servlet into service.
        try {
            ROOTDIR = config.getServletContext().getRealPath("/WEB-INF/classes"); 
            cp = DbConnectionCache.getInstance();
        }catch(Exception e){
            throw new ServletException(e.toString());
        }
    }
    /**
     * destroy releases nothing, and the cache reached through getInstance is left as it is.
     */
    @Override
    public void destroy() {
    }
    /**
     * Single handler for GET and POST. It sets UTF-8 parameter decoding and no-cache headers,
     * requires a logged-in UserSession, loads library config on a fresh connection, then runs the
     * one branch that cmdACT names. A cmdACT that matches no branch writes nothing and leaves the
     * response empty. A missing cmdACT throws NullPointerException at the first equals, which the
     * catch turns into a ServletException.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        // Must run before the first getParameter call, because the container decodes request
        // parameters only once and a later encoding setting would not change values that were
        // already read.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control","no-cache");
        res.setHeader("Pragma","no-cache");
        res.setDateHeader ("Expires", 0);
        // xmlString accumulates the page being built, and retString keeps the text that doDML
        // returns, which each write branch compares with "-1".
        String xmlString = "", retString = "";
        // sql arrives from the client. Depending on the command it is run as is, extended with
        // more queries, wrapped in a statement built here, or replaced outright (listLIBCODE,
        // editLIBCODE, listLOCAL, inputLOCAL, editLOCAL and delLOCAL replace it).
        String cmdACT = req.getParameter("cmdACT"), sql = req.getParameter("sql");
        String mod = req.getParameter("mod"), xsl = req.getParameter("xsl");
        // glib holds the fixed code "999". A user whose library code equals it sees every branch,
        // location and reader type, while any other user is limited to rows tagged "999" or their
        // own library code.
        String rowid = req.getParameter("ROWID"), glib = "999";
        // getSession(true) creates a session when none exists, so a first visit gets an empty
        // session, finds no "op" attribute and is redirected.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession)session.getAttribute("op");
        if (us==null){
            // A relative redirect resolves against the current request URL; returning right away
            // keeps later code from writing to a response that has already been committed.
            res.sendRedirect("noLogin.html");
            return;
        }
        // Set before any branch runs, so every us.log call later in this request follows this log
        // table setting.
        us.setLogtab("log_sys");
        // UserLib scopes every library check below. sessionXML is a local string: appending to it
        // does not change what the session holds, and each branch that renders a page merges it
        // in.
        String UserLib = us.getLibcode(), sessionXML = us.getSessionXML();
        Connection con = null;
        try{
            // Taken inside the try so the finally block can close it. If getConnection throws, con
            // stays null and the finally skips the close.
            con = cp.getConnection();
            // loadConfig is handed this request's connection before the getters below read the
            // library ID and the IsGzlib value.
            LibraryConfig.loadConfig(con);
            String libraryID = LibraryConfig.getLibraryID();
            // A null library ID becomes an empty string, so the LIBRARYID element is written empty
            // instead of containing the word null.
            if(libraryID == null)   libraryID = "";
            int isGzlib = LibraryConfig.getIsGzlib();
            // Both values are appended as plain XML elements. For example, isGzlib 1 and ID "A"
            // give <ISGZLIB>1</ISGZLIB><LIBRARYID>A</LIBRARYID>, and that text reaches every page
            // rendered in this request through xmlMerg.
            sessionXML += "<ISGZLIB>"+isGzlib+"</ISGZLIB>";
            sessionXML += "<LIBRARYID>"+libraryID+"</LIBRARYID>";
            // Lists every p_libcode row whatever the user's library, gated only by the listing
            // privilege. The rowid column is selected so that a row can later be addressed through
            // the ROWID parameter, as editLIBCODE does.
            if (cmdACT.equals("listLIBCODE")){                          // 查询分馆
                if(!us.hasPriv("SysLib_listLIBCODE")){
                    xmlUtils.errorHTML(res,"您没有分馆管理的权限！");
                    // Each early return closes the connection itself. The finally block then finds
                    // isClosed true and skips a second close.
                    con.close();
                    return;
                }
                sql = "select a.*,rowid from p_libcode a";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("showLIBCODE")){                    // 用于显示分馆内容
                if(!us.hasPriv("SysLib_listLIBCODE")){
                    xmlUtils.errorHTML(res,"您没有分馆管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("inputLIBCODE")){                   // 用于生成分馆输入界面
                validUser vu = new validUser();
                String sFile = ROOTDIR + "/license.dat";
                // valid is handed the connection and the license path before isLibcodeCanAdd is
                // asked, and both branch-adding commands keep that order of calls. A false answer
                // refuses the request and closes the connection before returning.
                vu.valid(con, sFile);
                if(!vu.isLibcodeCanAdd(con)){
                   xmlUtils.errorHTML(res,"您的分馆数量已达到授权分馆数量，不能再增加分馆，如要增加，请联系Acme Ltd.！");
                   con.close();
                   return;
                }
                if(!us.hasPriv("SysLib_newLIBCODE")){
                    xmlUtils.errorHTML(res,"您没有增加分馆的权限！");
                    con.close();
                    return;
                }
                // The client's sql gets a second query appended after the ]] separator, listing
                // reader types marked as addable. A "999" user gets all of them. A user with code
                // "12" gets the clause and (libcode='999' or libcode='12').
                if(UserLib.equals(glib))
                    sql += "]]select readertype,descripe,default_lib_rdtype from p_rctype where is_can_add_reader=1";
                else
                    sql += "]]select readertype,descripe,default_lib_rdtype from p_rctype where is_can_add_reader=1"
                        + " and (libcode='"+glib+"' or libcode='"+UserLib+"')";
                // The combined query string, with its ]] separators, goes to doSEL as a single
                // argument, and the result is merged with the session XML before display.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("editLIBCODE")){                    // 用于生成分馆的编辑界面
                String selectlib = "SELECT libcode FROM p_libcode where rowid='"+rowid+"'";
                String sellib = DbUtil.sqlSELECT(con, selectlib);
                // For example, UserLib "12" may open branch "12", a "999" user may open any
                // branch, and a "12" user asking for branch "15" gets the error page.
                if(!UserLib.equals(glib) && !UserLib.equals(sellib)){
                    xmlUtils.errorHTML(res,"系统提示：您没有操作此分馆的权限！");
                    con.close();
                    return;
                }
                // Both chains list their queries in the same order: locations, the p_libcode row,
                // book types, the p_libpara settings, reader types, then addable reader types. A
                // change to one chain must be mirrored in the other.
                if(UserLib.equals(glib)){
                    // The three date columns are formatted with to_char using YYYY-MM-DD, the same
                    // mask the save commands give to to_date, so a value shown here can be posted
                    // back unchanged.
                    sql = "select localcode,name from p_local]]"
                        + "select a.*,rowid from p_libcode a where rowid='"+rowid+"'"
                        + "]]select * from p_booktype"
                        
                        + "]]select libcode,serprint,subclassno,limittime,notinterlibreturn,"
                        + "autoregister,notreturnpay,notaltercurlocal,defaultRDPasswd,"
                        + "forbiddenrdtype,MODELASK,MODELCOMMEND,MODELPREPARE,ISVALIDATECERTIFY,"
                        + "iswebregister,isreportloss,barcodeurl,is_opac_login_prefix,"
                        + "isSendmailAfterChecked,isAutoCreateRdid,startRdid,endRdid,"
                        + "penalty,penaltyType,queryType,modelsubject,modelressubject,"
                        + "modelcomsubject,is_loan_list_page,is_loan_voice,"
                        + "is_ser_overdue_lend_fail,is_otherlib_return, loan_limit_num,"
                        + "is_lostpay_allow_zero,is_card_extension_permission,"
                        + "is_card_alert_include_logout,NOREPEATREG,isbn10_13,"
                        + "IS_HIDDEN_AFTER_FOUR,bookOverReturnDays,is_allow_notreader_reg,"
                        + "notloanpay,isSecondRdidNeedPay,isSecondRdidNeedDelay,"
                        + "isForbidUseMLibPara,IS_INSUFFIC_PAY_OF_PRE,isSecondRdidNeedPayDate,"
                        + "prePayLimitMoney,isBookTimeNotChange,noLoanLocal,shelfnoMarcField,"
                        + "defaultWebRdType,isvalidatecertifySelfLib,iscertifyExistsRefuse,"
                        + "kindnoLength,kindnoChar,is_loan_clear_shelfno,rdid_bf_char,barcode_bf_char,"
                        + "rdCardPrintMin,startrdid_hand,endrdid_hand,isSendMessageAfterChecked,"
                        + "messageContents,to_char(free_startdate,'YYYY-MM-DD') as free_startdate,"
                        + "to_char(free_enddate,'YYYY-MM-DD') as free_enddate,"
                        + "to_char(validate_rdintime,'YYYY-MM-DD') as validate_rdintime,"
                        + "dis_reslocal,ischangerddate,IS_CHANGE_CARDID,not_repeatable_print,inholdbyorglocallist" 
                        + " from p_libpara"
                        + " where libcode='"+sellib+"'"
                        + "]]select readerType,descripe from p_rctype where libcode='"+glib+"'";
                    // For the "999" user the addable reader types are not filtered by library,
                    // matching the unfiltered reader types above.
                    sql += "]]select readertype,descripe,default_lib_rdtype from p_rctype where is_can_add_reader=1";
                }
                else{
                    // Locations and reader types are limited to "999" and the edited branch. The
                    // addable reader types filter on UserLib, which the scope check above has
                    // already shown equals the edited branch.
                    sql = "select localcode,name from p_local where libcode='"+glib+"' or libcode='"+sellib+"'"
                        + "]]select a.*,rowid from p_libcode a where rowid='"+rowid+"'"
                        + "]]select * from p_booktype"                        
                        + "]]select libcode,serprint,subclassno,limittime,notinterlibreturn,"
                        + "autoregister,notreturnpay,notaltercurlocal,defaultRDPasswd,"
                        + "forbiddenrdtype,MODELASK,MODELCOMMEND,MODELPREPARE,ISVALIDATECERTIFY,"
                        + "iswebregister,isreportloss,barcodeurl,is_opac_login_prefix,"
                        + "isSendmailAfterChecked,isAutoCreateRdid,startRdid,endRdid,"
                        + "penalty,penaltyType,queryType,modelsubject,modelressubject,"
                        + "modelcomsubject,is_loan_list_page,is_loan_voice,"
                        + "is_ser_overdue_lend_fail,is_otherlib_return, loan_limit_num,"
                        + "is_lostpay_allow_zero,is_card_extension_permission,"
                        + "is_card_alert_include_logout,NOREPEATREG,isbn10_13,"
                        + "IS_HIDDEN_AFTER_FOUR,bookOverReturnDays,is_allow_notreader_reg," 
                        + "notloanpay,isSecondRdidNeedPay,isSecondRdidNeedDelay,"
                        + "isForbidUseMLibPara,IS_INSUFFIC_PAY_OF_PRE,isSecondRdidNeedPayDate,"
                        + "prePayLimitMoney,isBookTimeNotChange,noLoanLocal,shelfnoMarcField,"
                        + "defaultWebRdType,isvalidatecertifySelfLib,iscertifyExistsRefuse,"
                        + "kindnoLength,kindnoChar,is_loan_clear_shelfno,rdid_bf_char,barcode_bf_char,"
                        + "rdCardPrintMin,startrdid_hand,endrdid_hand,isSendMessageAfterChecked,"
                        + "messageContents,to_char(free_startdate,'YYYY-MM-DD') as free_startdate,"
                        + "to_char(free_enddate,'YYYY-MM-DD') as free_enddate,"
                        + "to_char(validate_rdintime,'YYYY-MM-DD') as validate_rdintime,dis_reslocal,ischangerddate,IS_CHANGE_CARDID,not_repeatable_print,inholdbyorglocallist from p_libpara"
                        + " where libcode='"+sellib+"'"
                        + "]]select readerType,descripe from p_rctype where libcode='"+glib+"' or libcode='"+sellib+"'"
                    	+ "]]select readertype,descripe,default_lib_rdtype from p_rctype where is_can_add_reader=1 and (libcode='"+glib+"' or libcode='"+UserLib+"')";
                }
                // All six results come back from one doSEL call and are rendered as one page
                // together with the session XML.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("newLIBCODE")){                     // 增加分馆记录
                if(!us.hasPriv("SysLib_newLIBCODE")){
                    xmlUtils.errorHTML(res,"您没有增加分馆的权限！");
                    con.close();
                    return;
                }
                validUser vu = new validUser();
                String sFile = ROOTDIR + "/license.dat";
                vu.valid(con, sFile);
                if(!vu.isLibcodeCanAdd(con)){
                   xmlUtils.errorHTML(res,"您的分馆数量已达到授权分馆数量，不能再增加分馆，如要增加，请联系Acme Ltd.！");
                   con.close();
                   return;
                }
                // LIBCODE names the branch whose p_libpara row is written. It is spliced into both
                // the existence check and the where clause of the update.
                String libcode = req.getParameter("LIBCODE");
                retString = DbUtil.doDML(con, sql, mod);
                // matches is a whole-string regex match, so only a result of exactly -1 counts as
                // failure.
                if(retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"新增记录操作失败!");
                }else{
                  //开始设置分馆参数信息
                  String subclassno = req.getParameter("SUBCLASSNO");
                  String limittime  = req.getParameter("LIMITTIME");
                  String defaultPassword = req.getParameter("defaultPassword");
                  String forbiddenrdtype = req.getParameter("forbiddenrdtype");
                  String notinterlibreturn = req.getParameter("NOTINTERLIBRETURN");
                  String autoregister = req.getParameter("AUTOREGISTER");
                  String notreturnpay = req.getParameter("NOTRETURNPAY");
                  String notaltercurlocal = req.getParameter("NOTALTERCURLOCAL");

                  String isvalidatecertify = req.getParameter("ISVALIDATECERTIFY");
                  String isvalidatecertifySelfLib = req.getParameter("ISVALIDATECERTIFYSELFLIB");
                  String iscertifyExistsRefuse = req.getParameter("ISCERTIFYEXISTSREFUSE");

                  String isWebRegister = req.getParameter("ISWEBREGISTER");
                  String isReportLoss = req.getParameter("ISREPORTLOSS");
                  String barcodeURL = req.getParameter("BARCODEURL");
                  String isOpacLoginPrefix = req.getParameter("ISOPACLOGINPREFIX");
                  String isSendmailAfterChecked = req.getParameter("ISSENDMAILAFTERCHECKED");
                  String isAutoCreateRdid = req.getParameter("ISAUTOCREATERDID");
                  String startRdid = req.getParameter("STARTRDID");
                  String endRdid = req.getParameter("ENDRDID");
                  
                  String isSendMessageAfterChecked =req.getParameter("isSendMessageAfterChecked");
                  // These two are defaulted at once: a missing flag writes 0, and missing message
                  // text writes an empty quoted string.
                  if(isSendMessageAfterChecked == null) isSendMessageAfterChecked ="0";
                  String messageContents =req.getParameter("messageContents");
                  if(messageContents==null) messageContents ="";

                  String penalty = req.getParameter("PENALTY");
                  String penaltyType = req.getParameter("PENALTYTYPE");
                  String modelask = req.getParameter("MODELASK");
                  String modelcommend = req.getParameter("MODELCOMMEND");
                  String modelprepare = req.getParameter("MODELPREPARE");
                  String isAutoPrint = req.getParameter("ISAUTOPRINT");
                  String queryType = req.getParameter("QUERYTYPE");
                  String modelsubject = req.getParameter("MODELSUBJECT");
                  String ressubject = req.getParameter("MODELRESSUBJECT");
                  String comsubject = req.getParameter("MODELCOMSUBJECT");   
                  String is_loan_list_page=req.getParameter("IS_LOAN_LIST_PAGE");            //是否启用分页
                  String is_loan_voice=req.getParameter("IS_LOAN_VOICE");                    //是否启用语音提示
                  String is_loan_clear_shelfno=req.getParameter("is_loan_clear_shelfno"); 
                  String isSerOverdueLendFail = req.getParameter("isSerOverdueLendFail");   
                  String isOtherlibReturn = req.getParameter("isOtherlibReturn");  
                  String loanLimitNum = req.getParameter("LOAN_LIMIT_NUM");
                  String isLostPayAllowZero = req.getParameter("isLostPayAllowZero");  
                  String isCardExtensionPermission = req.getParameter("isCardExtensionPermission");  
                  String isCardAlertIncludeLogout = req.getParameter("isCardAlertIncludeLogout");  
                  String isNoRptRegSameLocal = req.getParameter("isNoRptRegSameLocal");
                  String isbn10_13 = req.getParameter("isbn10_13");
                  String isHiddenAfterFour = req.getParameter("isHiddenAfterFour");
                  
                  String bookOverReturnDays = req.getParameter("bookOverReturnDays");
                  String isAllowEveryOneReg = req.getParameter("isAllowEveryOneReg");
                  String notloanpay = req.getParameter("notLoanPay");
                  String isSecondRdidNeedPay = req.getParameter("isSecondRdidNeedPay");
                  String isSecondRdidNeedDelay = req.getParameter("isSecondRdidNeedDelay");
                  String isForbidUseMLibPara = req.getParameter("isForbidUseMLibPara");
                  String ispayofpre = req.getParameter("ispayofpre");
                  String isSecondRdidNeedPayDate = req.getParameter("secondDay");
                  String prePayLimitMoney = req.getParameter("prePayLimitMoney");
                  String isBookTimeNotChange = req.getParameter("isBookTimeNotChange");
                  String noLoanLocal= req.getParameter("noLoanLocal");
                  String shelfnoMarcField = req.getParameter("shelfnoMarcField");
                  String defaultWebRdType =req.getParameter("defaultWebRdType");
                  
                  String kindnoLength = req.getParameter("kindnoLength");
                  String kindnoChar = req.getParameter("kindnoChar");
                  String rdid_bf_char =req.getParameter("rdid_bf_char");
                  String barcode_bf_char =req.getParameter("barcode_bf_char");
                  String rdCardPrintMin = req.getParameter("rdCardPrintMin");
                  String startrdid_hand = req.getParameter("startrdid_hand");
                  String endrdid_hand = req.getParameter("endrdid_hand");
                  String free_startdate = req.getParameter("free_startdate");
                  String free_enddate = req.getParameter("free_enddate");                 
                  // Missing dates become empty strings and are then trimmed, so a field holding
                  // only spaces counts as absent.
                  if(free_startdate==null) free_startdate = "";
                  if(free_enddate==null) free_enddate = "";
                  free_startdate=free_startdate.trim();
                  free_enddate=free_enddate.trim();
                  // Stays null when the date is absent. String concatenation then writes the bare
                  // word null into the statement, which sets the column to SQL NULL instead of
                  // producing a to_date call.
                  String free_startdateStr = null;
                  if(!free_startdate.equals(""))
                      free_startdateStr = "to_date('"+free_startdate+"','YYYY-MM-DD')";
                  String free_enddateStr = null;
                  if(!free_enddate.equals(""))
                      free_enddateStr = "to_date('"+free_enddate+"','YYYY-MM-DD')";
                 
                  String validate_rdintime = req.getParameter("validate_rdintime");
                  String validate_rdintimeStr =null;
                  // Only null counts as absent for this date; the value is used untrimmed, unlike
                  // the two dates above.
                  if(validate_rdintime==null) validate_rdintime = "";
                  if(!validate_rdintime.equals(""))
                      validate_rdintimeStr = "to_date('"+validate_rdintime+"','YYYY-MM-DD')";
                  
                  // Defaults split by column kind. Text columns get an empty string and are quoted
                  // in the statement; numeric flags get "0" and go in unquoted, so each flag must
                  // be numeric text for the statement to parse.
                  if(modelsubject==null)  modelsubject = "";
                  if(ressubject==null)    ressubject = "";
                  if(comsubject==null)    comsubject = "";
                  if(subclassno==null)    subclassno = "";
                  if(limittime==null)     limittime = "";
                  // An empty limit becomes the literal null, written unquoted, so the column is
                  // cleared. rdCardPrintMin follows the same pattern further down.
                  if(limittime.equals(""))  limittime = "null";
                  if(notinterlibreturn==null) notinterlibreturn = "0";
                  if(autoregister==null)  autoregister = "0";
                  if(notreturnpay==null)  notreturnpay = "0";
                  if(notaltercurlocal==null)  notaltercurlocal = "0";
                  if(modelask==null)      modelask = "";
                  if(modelcommend==null)	modelcommend = "";
                  if(modelprepare==null)  modelprepare = "";
                  if(isvalidatecertify==null) isvalidatecertify = "0";
                  if(isvalidatecertifySelfLib==null) isvalidatecertifySelfLib = "0";
                  if(iscertifyExistsRefuse==null) iscertifyExistsRefuse = "0";
                  if(isWebRegister==null) isWebRegister = "0";
                  if(isReportLoss==null)  isReportLoss = "0";
                  if(barcodeURL==null)    barcodeURL = "";
                  if(isOpacLoginPrefix==null) isOpacLoginPrefix = "0";
                  if(isSendmailAfterChecked==null) isSendmailAfterChecked = "0";
                  if(isAutoCreateRdid==null) isAutoCreateRdid = "0";
                  if(startRdid==null)     startRdid = "";
                  if(endRdid==null)       endRdid = "";
                  // penalty and penaltyType become Java null when absent or empty, and
                  // concatenation writes them as the bare word null, giving SQL NULL.
                  if(penalty == null || penalty.equals("")) penalty = null;
                  if(penaltyType == null || penaltyType.equals("")) penaltyType = null;
                  // isAutoPrint and queryType are parsed and added into the single queryType
                  // column, so isAutoPrint 1 and queryType 2 store 3. Non-numeric text makes
                  // parseInt throw, which ends the request as a ServletException after the
                  // p_libcode row was already written.
                  if(isAutoPrint == null || isAutoPrint.equals("")) isAutoPrint = "0";
                  if(queryType == null || queryType.equals(""))queryType = "0";
                  if(is_loan_list_page == null || is_loan_list_page.equals("")) is_loan_list_page = "0";
                  if(is_loan_clear_shelfno == null || is_loan_clear_shelfno.equals("")) is_loan_clear_shelfno = "0";
                  if(is_loan_voice == null || is_loan_voice.equals("")) is_loan_voice = "0";
                  if(isSerOverdueLendFail ==null  || isSerOverdueLendFail.equals("")) isSerOverdueLendFail = "0";
                  if(isOtherlibReturn == null || isOtherlibReturn.equals(""))isOtherlibReturn = "0";
                  // A missing loan limit defaults to 10, unlike the other numeric fields, which
                  // default to 0.
                  if(loanLimitNum == null || loanLimitNum.equals("")) loanLimitNum = "10";
                  if(isLostPayAllowZero == null || isLostPayAllowZero.equals("")) isLostPayAllowZero = "0"; 
                  if(isCardExtensionPermission == null || isCardExtensionPermission.equals("")) isCardExtensionPermission = "0"; 
                  if(isCardAlertIncludeLogout == null || isCardAlertIncludeLogout.equals("")) isCardAlertIncludeLogout = "0"; 
                  if(isNoRptRegSameLocal == null || isNoRptRegSameLocal.equals("")) isNoRptRegSameLocal = "0"; 
                  if(isbn10_13 == null || isbn10_13.equals(""))isbn10_13 = "0";
                  if(isHiddenAfterFour == null || isHiddenAfterFour.equals("")) isHiddenAfterFour = "0";
                   		
                  // This field and prePayLimitMoney are checked after trim, so spaces alone also
                  // count as missing; the other fields treat only the exact empty string as
                  // missing.
                  if(bookOverReturnDays == null || bookOverReturnDays.trim().equals("")) bookOverReturnDays = "0";
                  if(isAllowEveryOneReg == null || isAllowEveryOneReg.equals("")) isAllowEveryOneReg = "0";
                  if(notloanpay == null || notloanpay.equals("")) notloanpay = "0";                  
                  if(isSecondRdidNeedPay == null || isSecondRdidNeedPay.equals("")) isSecondRdidNeedPay = "0";
                  if(isSecondRdidNeedDelay== null || isSecondRdidNeedDelay.equals("")) isSecondRdidNeedDelay = "0";
                  if(isForbidUseMLibPara == null || isForbidUseMLibPara.equals("")) isForbidUseMLibPara = "0";
                  if(ispayofpre == null || ispayofpre.equals("")) ispayofpre = "0"; 
                  // The pay-date value is read from the secondDay parameter and stored as quoted
                  // text, so a missing value writes an empty string.
                  if(isSecondRdidNeedPayDate==null || isSecondRdidNeedPayDate.equals("")) isSecondRdidNeedPayDate = "";
                  if(prePayLimitMoney==null || prePayLimitMoney.trim().equals("")) prePayLimitMoney = "0";
                  if(isBookTimeNotChange == null || isBookTimeNotChange.equals("")) isBookTimeNotChange = "0";
                  if(noLoanLocal==null) noLoanLocal = "";
                  if(shelfnoMarcField==null) shelfnoMarcField="";
                  if(defaultWebRdType==null) defaultWebRdType = "";
                  // An empty length becomes 0 because the column is written unquoted, while
                  // kindnoChar is quoted and may stay empty.
                  if(kindnoLength==null || kindnoLength.equals("")) kindnoLength="0";
                  if(kindnoChar==null) kindnoChar = "";
                  if(rdid_bf_char==null)rdid_bf_char="";
                  if(barcode_bf_char==null)barcode_bf_char="";
                  if(rdCardPrintMin==null)rdCardPrintMin="";
                  if(rdCardPrintMin.equals("")) rdCardPrintMin = "null";
                  // These four parameters are read under upper-case names with underscores, or a
                  // fixed mixed-case name, and the form must post exactly these names.
                  String dis_reslocal = req.getParameter("DISRESLOCAL");
                  if(dis_reslocal == null) dis_reslocal = "";
                  String ischangerddate = req.getParameter("ISCHANGERDDATE");
                  if(ischangerddate == null || "".equals(ischangerddate)) ischangerddate = "0";
                  String ischangecardid = req.getParameter("IS_CHANGE_CARDID");
                  if(ischangecardid == null || "".equals(ischangecardid)) ischangecardid = "0";
				  String notRepeatablePrint = req.getParameter("NOT_REPEATABLE_PRINT");
                  if(notRepeatablePrint == null || "".equals(notRepeatablePrint)) notRepeatablePrint = "0";
                  String inHoldByOrgLocalList = req.getParameter("INHOLDBYORGLOCALLIST");
                  if(inHoldByOrgLocalList == null) inHoldByOrgLocalList = "";
                  // Upsert check: rownum<2 stops the count at one row, so count(*) gives "1" when
                  // a p_libpara row for this libcode exists and "0" otherwise. "1" leads to an
                  // update and anything else to an insert.
                  sql = "select count(*) from p_libpara where libcode='"+libcode+"' and rownum<2";
                  // The update rewrites every settings column from the form, so a field the form
                  // left out takes its default above. The insert always writes serprint as an
                  // empty string, and its column list and values list must stay in the same order.
                  if(DbUtil.sqlSELECT(con, sql).equals("1"))
                      sql = "update p_libpara set validate_rdintime="+validate_rdintimeStr+",free_startdate="+free_startdateStr+",free_enddate="+free_enddateStr+",isSendMessageAfterChecked="+isSendMessageAfterChecked+",messageContents='"+messageContents+"',"+
                            "startrdid_hand='"+startrdid_hand+"',endrdid_hand='"+endrdid_hand+"',"+
                            "rdCardPrintMin="+rdCardPrintMin+",rdid_bf_char='"+rdid_bf_char+"',barcode_bf_char='"+barcode_bf_char+"',"+
                            "is_loan_clear_shelfno="+is_loan_clear_shelfno+",kindnoLength="+kindnoLength+",kindnoChar='"+kindnoChar+"',iscertifyExistsRefuse="+iscertifyExistsRefuse+",isvalidatecertifySelfLib='"+isvalidatecertifySelfLib+"',"+
                            "defaultWebRdType='"+defaultWebRdType+"',shelfnoMarcField='"+shelfnoMarcField+"',noLoanLocal='"+noLoanLocal+"',"+
                            "isBookTimeNotChange="+isBookTimeNotChange+",prePayLimitMoney="+prePayLimitMoney+",ISSECONDRDIDNEEDPAYDATE='"+isSecondRdidNeedPayDate+"',"+
                            " isForbidUseMLibPara="+isForbidUseMLibPara+",IS_INSUFFIC_PAY_OF_PRE ="+ispayofpre+","+
                            " isSecondRdidNeedDelay="+isSecondRdidNeedDelay+",isSecondRdidNeedPay="+isSecondRdidNeedPay+",notloanpay="+notloanpay+","+
                            "is_allow_notreader_reg="+isAllowEveryOneReg+",bookOverReturnDays="+bookOverReturnDays+","+
                            "IS_HIDDEN_AFTER_FOUR="+isHiddenAfterFour+",isbn10_13="+isbn10_13+",NOREPEATREG="+isNoRptRegSameLocal+",is_card_alert_include_logout="+isCardAlertIncludeLogout+",is_card_extension_permission="+
                            isCardExtensionPermission+",is_lostpay_allow_zero="+isLostPayAllowZero+",is_otherlib_return="+isOtherlibReturn+","+
                            "is_ser_overdue_lend_fail="+isSerOverdueLendFail+",is_loan_list_page="+is_loan_list_page+",is_loan_voice="+is_loan_voice+","+
                            "modelressubject='"+ressubject+"',modelcomsubject='"+comsubject+"',modelprepare='"+modelprepare+"',"+
                            "modelsubject='"+modelsubject+"',modelcommend='"+modelcommend+"',modelask='"+modelask+"',subclassno='"+subclassno+"',"+
                            "limittime="+limittime+",notinterlibreturn="+notinterlibreturn+",autoregister="+autoregister+","+
                            "notreturnpay="+notreturnpay+",notaltercurlocal="+notaltercurlocal+",defaultRDPasswd='"+defaultPassword+"',"+
                            "forbiddenrdtype='"+forbiddenrdtype+"',ISVALIDATECERTIFY='"+isvalidatecertify+"',iswebregister='"+isWebRegister+"',"+
                            "isReportLoss='"+isReportLoss+"',barcodeurl='"+barcodeURL+"',is_opac_login_prefix="+isOpacLoginPrefix+","+
                            "isSendmailAfterChecked="+isSendmailAfterChecked+",isAutoCreateRdid="+isAutoCreateRdid+
                            ",startRdid='"+startRdid+"',endRdid='"+endRdid+"',penalty="+
                            penalty+",penaltyType="+penaltyType+","+"queryType="+(Integer.parseInt(isAutoPrint)+Integer.parseInt(queryType))+
                            ",loan_limit_num="+loanLimitNum+",dis_reslocal='"+dis_reslocal+"',ischangerddate="+ischangerddate+",IS_CHANGE_CARDID="+ischangecardid+",not_repeatable_print="+notRepeatablePrint+",inholdbyorglocallist='"+inHoldByOrgLocalList+"'"+
                            "  where libcode='"+libcode+"'";
                else
                    sql = "insert into p_libpara(libcode,serprint,subclassno,limittime,notinterlibreturn,autoregister,"+
                          "notreturnpay,notaltercurlocal,defaultRDPasswd,forbiddenrdtype,MODELASK,MODELCOMMEND,MODELPREPARE,"+
                          "ISVALIDATECERTIFY,iswebregister,isreportloss,barcodeurl,is_opac_login_prefix,isSendmailAfterChecked,"+
                          "isAutoCreateRdid,startRdid,endRdid,penalty,penaltyType,queryType,modelsubject,modelressubject,modelcomsubject,"+
                          "is_loan_list_page,is_loan_voice,is_ser_overdue_lend_fail,is_otherlib_return, loan_limit_num,"+
                          "is_lostpay_allow_zero,is_card_extension_permission,is_card_alert_include_logout,NOREPEATREG,isbn10_13,"+
                          "IS_HIDDEN_AFTER_FOUR,bookOverReturnDays,is_allow_notreader_reg,notloanpay,"+
                          "isSecondRdidNeedPay,isSecondRdidNeedDelay,isForbidUseMLibPara,IS_INSUFFIC_PAY_OF_PRE,isSecondRdidNeedPayDate,"+
                          "prePayLimitMoney,isBookTimeNotChange,noLoanLocal,shelfnoMarcField,"+
                          "defaultWebRdType,isvalidatecertifySelfLib,iscertifyExistsRefuse,kindnoLength,kindnoChar,is_loan_clear_shelfno,"+
                          "rdid_bf_char,barcode_bf_char,rdCardPrintMin,startrdid_hand,endrdid_hand,isSendMessageAfterChecked,"+
                          "messageContents,free_startdate,free_enddate,validate_rdintime,dis_reslocal,ischangerddate,IS_CHANGE_CARDID,not_repeatable_print,inholdbyorglocallist) values "+
                          "('"+libcode+"','','"+subclassno+"',"+limittime+","+notinterlibreturn+","+autoregister+","+notreturnpay+","+
                          notaltercurlocal+",'"+defaultPassword+"','"+forbiddenrdtype+"','"+modelask+"','"+modelcommend+"','"+
                          modelprepare+"','"+isvalidatecertify+"',"+isWebRegister+","+isReportLoss+",'"+barcodeURL+"',"+isOpacLoginPrefix+","+
                          isSendmailAfterChecked+","+isAutoCreateRdid+",'"+startRdid+"','"+endRdid+"',"+penalty+","+penaltyType+","+
                          (Integer.parseInt(isAutoPrint)+Integer.parseInt(queryType))+",'"+modelsubject+"','"+ressubject+"','"+comsubject+
                          "' ,"+is_loan_list_page+","+is_loan_voice+","+isSerOverdueLendFail+","+isOtherlibReturn+","+loanLimitNum+
                          ","+isLostPayAllowZero+","+isCardExtensionPermission+","+isCardAlertIncludeLogout+","+isNoRptRegSameLocal+","+isbn10_13+","+isHiddenAfterFour+","+bookOverReturnDays+","+isAllowEveryOneReg+
                          ","+notloanpay+","+
                          isSecondRdidNeedPay+","+isSecondRdidNeedDelay+","+isForbidUseMLibPara+","+ispayofpre+
                          ",'"+isSecondRdidNeedPayDate+
                          "',"+prePayLimitMoney+","+isBookTimeNotChange+",'"+noLoanLocal+
                          "','"+shelfnoMarcField+"','"+defaultWebRdType+"','"+isvalidatecertifySelfLib+"',"+iscertifyExistsRefuse+
                          ","+kindnoLength+",'"+kindnoChar+"',"+is_loan_clear_shelfno+",'"+rdid_bf_char+"','"+barcode_bf_char+
                          "',"+rdCardPrintMin+",'"+startrdid_hand+"','"+endrdid_hand+"',"+isSendMessageAfterChecked+",'"+
                          messageContents+"',"+free_startdateStr+","+free_enddateStr+","+validate_rdintimeStr+",'"+dis_reslocal+"',"+
                          ischangerddate+","+ischangecardid+","+notRepeatablePrint+",'"+inHoldByOrgLocalList+"')";
                  // A result of "-1" from sqlDML is treated as failure; it is tested with equals
                  // rather than the regex match used for the doDML result.
                  String ret = DbUtil.sqlDML(con,sql);
                  String message = "";
                  if(ret.equals("-1")){
                      // 语句中含默认读者密码，只记录分馆代码
                      System.out.println("p_libpara update failed, libcode=" + libcode);
                      message = "分馆p_libpara参数设置失败！";
                  }
                    // The audit entry takes its branch value from the libcodes parameter, not from
                    // LIBCODE, and is written whether or not the p_libpara statement succeeded.
                    us.log(con, "00301", "null", req.getParameter("libcodes"), "", "");
                    // errorHTML is also the channel for success pages in this servlet; the text
                    // appended on failure is the only sign that the settings row was not saved.
                    xmlUtils.errorHTML(res, "新增记录操作成功!" + message);
                }//结束设置分馆参数信息
            }else if (cmdACT.equals("updLIBCODE")){                     // 修改分馆记录
                // Needs the update privilege and, unless the user is "999", a posted LIBCODE equal
                // to the user's own library. The scope check looks at the posted LIBCODE, not at
                // the row the client's sql addresses.
                if(!us.hasPriv("SysLib_updLIBCODE")){
                    xmlUtils.errorHTML(res,"您没有修改分馆的权限！");
                    con.close();
                    return;
                }
                if(!UserLib.equals(glib) && !UserLib.equals(req.getParameter("LIBCODE"))){
                    xmlUtils.errorHTML(res,"系统提示：您没有操作此分馆的权限！");
                    con.close();
                    return;
                }
                // The client's p_libcode update runs first. Only when it does not return -1 are
                // the settings below defaulted and the p_libpara row upserted.
                retString = DbUtil.doDML(con, sql, mod);
                String libcode = req.getParameter("LIBCODE");
                if(retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"修改记录操作失败!");
                }else {
                  // From here to the audit call this repeats newLIBCODE's field reading, defaults
                  // and upsert. The two copies must be changed together, including the column
                  // order of the insert and the parameter names read.
                  String subclassno = req.getParameter("SUBCLASSNO");
                  String limittime  = req.getParameter("LIMITTIME");
                  String defaultPassword = req.getParameter("defaultPassword");
                  String forbiddenrdtype = req.getParameter("forbiddenrdtype");
                  String notinterlibreturn = req.getParameter("NOTINTERLIBRETURN");
                  String autoregister = req.getParameter("AUTOREGISTER");
                  String notreturnpay = req.getParameter("NOTRETURNPAY");
                  String notaltercurlocal = req.getParameter("NOTALTERCURLOCAL");
                  String isvalidatecertify = req.getParameter("ISVALIDATECERTIFY");
				  String isvalidatecertifySelfLib = req.getParameter("ISVALIDATECERTIFYSELFLIB");
				  String iscertifyExistsRefuse = req.getParameter("ISCERTIFYEXISTSREFUSE");
                  String isWebRegister = req.getParameter("ISWEBREGISTER");
                  String isReportLoss = req.getParameter("ISREPORTLOSS");
                  String barcodeURL = req.getParameter("BARCODEURL");
                  String isOpacLoginPrefix = req.getParameter("ISOPACLOGINPREFIX");
                  String isSendmailAfterChecked = req.getParameter("ISSENDMAILAFTERCHECKED");
                  String isAutoCreateRdid = req.getParameter("ISAUTOCREATERDID");
                  String startRdid = req.getParameter("STARTRDID");
                  String endRdid = req.getParameter("ENDRDID");
                  String isSendMessageAfterChecked =req.getParameter("isSendMessageAfterChecked");
                  if(isSendMessageAfterChecked == null) isSendMessageAfterChecked ="0";
                  String messageContents =req.getParameter("messageContents");
                  if(messageContents==null) messageContents ="";
                  String penalty = req.getParameter("PENALTY");
                  String penaltyType = req.getParameter("PENALTYTYPE");
                  String modelask = req.getParameter("MODELASK");
                  String modelcommend = req.getParameter("MODELCOMMEND");
                  String modelprepare = req.getParameter("MODELPREPARE");
                  String isAutoPrint = req.getParameter("ISAUTOPRINT");
                  String queryType = req.getParameter("QUERYTYPE");
                  String modelsubject =req.getParameter("MODELSUBJECT");
                  String ressubject =  req.getParameter("MODELRESSUBJECT");
                  String comsubject =  req.getParameter("MODELCOMSUBJECT");
                  String is_loan_list_page=req.getParameter("IS_LOAN_LIST_PAGE");            //是否启用分页
                  String is_loan_clear_shelfno=req.getParameter("is_loan_clear_shelfno"); 
                  String is_loan_voice=req.getParameter("IS_LOAN_VOICE");                    //是否启用语音提示
                  String isSerOverdueLendFail = req.getParameter("isSerOverdueLendFail");   
                  String isOtherlibReturn = req.getParameter("isOtherlibReturn");
                  String loanLimitNum = req.getParameter("LOAN_LIMIT_NUM");
                  String isLostPayAllowZero = req.getParameter("isLostPayAllowZero");  
                  String isCardExtensionPermission = req.getParameter("isCardExtensionPermission");  
                  String isCardAlertIncludeLogout = req.getParameter("isCardAlertIncludeLogout");    
                  String isNoRptRegSameLocal = req.getParameter("isNoRptRegSameLocal");
                  String isbn10_13 = req.getParameter("isbn10_13");
                  String isHiddenAfterFour = req.getParameter("isHiddenAfterFour");
                  String bookOverReturnDays = req.getParameter("bookOverReturnDays");
                  String isAllowEveryOneReg = req.getParameter("isAllowEveryOneReg");
                  String notloanpay = req.getParameter("notLoanPay");
                  String isSecondRdidNeedPay = req.getParameter("isSecondRdidNeedPay");
                  String isSecondRdidNeedDelay = req.getParameter("isSecondRdidNeedDelay");
                  String ispayofpre = req.getParameter("ispayofpre");
                  String isForbidUseMLibPara = req.getParameter("isForbidUseMLibPara");
                  String isSecondRdidNeedPayDate = req.getParameter("secondDay");
                  String prePayLimitMoney = req.getParameter("prePayLimitMoney");
                  String isBookTimeNotChange = req.getParameter("isBookTimeNotChange");
                  String noLoanLocal=req.getParameter("noLoanLocal");
                  String shelfnoMarcField = req.getParameter("shelfnoMarcField");
                  String defaultWebRdType = req.getParameter("defaultWebRdType");
                  String kindnoLength=  req.getParameter("kindnoLength");
                  String kindnoChar = req.getParameter("kindnoChar");
                  String rdid_bf_char =req.getParameter("rdid_bf_char");
                  String barcode_bf_char =req.getParameter("barcode_bf_char");
                  String rdCardPrintMin = req.getParameter("rdCardPrintMin");
                  String startrdid_hand = req.getParameter("startrdid_hand");
                  String endrdid_hand = req.getParameter("endrdid_hand");
                  String free_startdate = req.getParameter("free_startdate");
                  String free_enddate = req.getParameter("free_enddate");                 
                  if(free_startdate==null) free_startdate = "";
                  if(free_enddate==null) free_enddate = "";
                  free_startdate=free_startdate.trim();
                  free_enddate=free_enddate.trim();
                  String free_startdateStr = null;
                  if(!free_startdate.equals(""))
                      free_startdateStr = "to_date('"+free_startdate+"','YYYY-MM-DD')";
                  String free_enddateStr = null;
                  if(!free_enddate.equals(""))
                      free_enddateStr = "to_date('"+free_enddate+"','YYYY-MM-DD')";
                  String validate_rdintime = req.getParameter("validate_rdintime");
                  String validate_rdintimeStr =null;
                  if(validate_rdintime==null) validate_rdintime = "";
                  if(!validate_rdintime.equals(""))
                      validate_rdintimeStr = "to_date('"+validate_rdintime+"','YYYY-MM-DD')";
                  
                  if(modelsubject==null)  modelsubject = "";
                  if(ressubject==null)    ressubject = "";
                  if(comsubject==null)    comsubject = "";
                  if(subclassno==null)    subclassno = "";
                  if(limittime==null)     limittime = "";
                  if(limittime.equals(""))  limittime = "null";
                  if(notinterlibreturn==null) notinterlibreturn = "0";
                  if(autoregister==null)  autoregister = "0";
                  if(notreturnpay==null)  notreturnpay = "0";
                  if(notaltercurlocal==null)  notaltercurlocal = "0";
                  if(isvalidatecertify==null) isvalidatecertify = "0";
				  if(isvalidatecertifySelfLib==null) isvalidatecertifySelfLib = "0";
				  if(iscertifyExistsRefuse==null) iscertifyExistsRefuse = "0";
                  if(isWebRegister==null) isWebRegister = "0";
                  if(isReportLoss==null)  isReportLoss = "0";
                  if(barcodeURL==null)    barcodeURL = "";
                  if(isOpacLoginPrefix==null) isOpacLoginPrefix = "0";
                  if(isSendmailAfterChecked==null) isSendmailAfterChecked = "0";
                  if(isAutoCreateRdid==null) isAutoCreateRdid = "0";
                  if(startRdid==null)     startRdid = "";
                  if(endRdid==null)       endRdid = "";
                  if(modelask==null)      modelask = "";
                  if(modelcommend==null)	modelcommend = "";
                  if(modelprepare==null)  modelprepare = "";
                  if(penalty == null || penalty.equals("")) penalty = null;
                  if(penaltyType == null || penaltyType.equals("")) penaltyType = null;
                  if(isAutoPrint == null || isAutoPrint.equals("")) isAutoPrint = "0";
                  if(queryType == null || queryType.equals(""))queryType = "0";
                  if(is_loan_list_page == null || is_loan_list_page.equals("")) is_loan_list_page = "0";
                  if(is_loan_clear_shelfno == null || is_loan_clear_shelfno.equals("")) is_loan_clear_shelfno = "0";
                  if(is_loan_voice == null || is_loan_voice.equals("")) is_loan_voice = "0";
                  if(isSerOverdueLendFail ==null  || isSerOverdueLendFail.equals("")) isSerOverdueLendFail = "0";
                  if(isOtherlibReturn==null || isOtherlibReturn.equals("")) isOtherlibReturn = "0";
                  if(loanLimitNum == null || loanLimitNum.equals("")) loanLimitNum = "10";
                  if(isLostPayAllowZero == null || isLostPayAllowZero.equals("")) isLostPayAllowZero = "0"; 
                  if(isCardExtensionPermission == null || isCardExtensionPermission.equals("")) isCardExtensionPermission = "0";  
                  if(isCardAlertIncludeLogout == null || isCardAlertIncludeLogout.equals("")) isCardAlertIncludeLogout = "0"; 
                  if(isNoRptRegSameLocal == null || isNoRptRegSameLocal.equals("")) isNoRptRegSameLocal = "0";    
                  if(isbn10_13 == null || isbn10_13.equals("")) isbn10_13 = "0";
                  if(isHiddenAfterFour == null || isHiddenAfterFour.equals("")) isHiddenAfterFour = "0";
                  
                  if(bookOverReturnDays == null || bookOverReturnDays.trim().equals("")) bookOverReturnDays = "0";
                  if(isAllowEveryOneReg == null || isAllowEveryOneReg.equals("")) isAllowEveryOneReg = "0";
                  if(notloanpay == null || notloanpay.equals("")) notloanpay = "0";                  
                  if(isSecondRdidNeedPay == null || isSecondRdidNeedPay.equals("")) isSecondRdidNeedPay = "0";
                  if(isSecondRdidNeedDelay== null || isSecondRdidNeedDelay.equals("")) isSecondRdidNeedDelay = "0";
                  if(ispayofpre == null || ispayofpre.equals("")) ispayofpre = "0"; 
                  if(isForbidUseMLibPara == null || isForbidUseMLibPara.equals("")) isForbidUseMLibPara = "0";
                  if(isSecondRdidNeedPayDate==null || isSecondRdidNeedPayDate.equals("")) isSecondRdidNeedPayDate = "";
                  if(prePayLimitMoney==null || prePayLimitMoney.trim().equals("")) prePayLimitMoney = "0";
                  if(isBookTimeNotChange == null || isBookTimeNotChange.equals("")) isBookTimeNotChange = "0";
                  if(noLoanLocal==null) noLoanLocal = "";
                  if(shelfnoMarcField==null) shelfnoMarcField ="";
                  if(defaultWebRdType==null) defaultWebRdType = "";
                  if(kindnoLength==null || kindnoLength.equals("")) kindnoLength = "0";
                  if(kindnoChar==null) kindnoChar = "";
                  if(rdid_bf_char==null)rdid_bf_char="";
                  if(barcode_bf_char==null)barcode_bf_char="";
                  if(rdCardPrintMin==null)rdCardPrintMin="";
                  if(rdCardPrintMin.equals("")) rdCardPrintMin = "null";
                  String dis_reslocal = req.getParameter("DISRESLOCAL");
                  if(dis_reslocal == null) dis_reslocal = "";
                  String ischangerddate = req.getParameter("ISCHANGERDDATE");
                  if(ischangerddate == null || "".equals(ischangerddate)) ischangerddate = "0";
                  String ischangecardid = req.getParameter("IS_CHANGE_CARDID");
                  if(ischangecardid == null || "".equals(ischangecardid)) ischangecardid = "0";
				  String notRepeatablePrint = req.getParameter("NOT_REPEATABLE_PRINT");
                  if(notRepeatablePrint == null || "".equals(notRepeatablePrint)) notRepeatablePrint = "0";
                  String inHoldByOrgLocalList = req.getParameter("INHOLDBYORGLOCALLIST");
                  if(inHoldByOrgLocalList == null) inHoldByOrgLocalList = "";
                  // Same existence test as for a new branch. A branch that has no p_libpara row
                  // yet, for example one created while its settings write failed, gets an insert
                  // instead of an update.
                  sql = "select count(*) from p_libpara where libcode='"+libcode+"' and rownum<2";
                  if(DbUtil.sqlSELECT(con, sql).equals("1"))
                  sql = "update p_libpara set validate_rdintime="+validate_rdintimeStr+",free_startdate="+free_startdateStr+",free_enddate="+free_enddateStr+",isSendMessageAfterChecked="+isSendMessageAfterChecked+",messageContents='"+messageContents+"',"+
                            "startrdid_hand='"+startrdid_hand+"',endrdid_hand='"+endrdid_hand+"',"+
                            "rdCardPrintMin="+rdCardPrintMin+",rdid_bf_char='"+rdid_bf_char+"',barcode_bf_char='"+barcode_bf_char+"',"+
                            "is_loan_clear_shelfno="+is_loan_clear_shelfno+",kindnoLength="+kindnoLength+",kindnoChar='"+kindnoChar+"',iscertifyExistsRefuse="+iscertifyExistsRefuse+",isvalidatecertifySelfLib='"+isvalidatecertifySelfLib+"',"+
                            "defaultWebRdType='"+defaultWebRdType+"',shelfnoMarcField='"+shelfnoMarcField+"',noLoanLocal='"+noLoanLocal+"',"+
                            "isBookTimeNotChange="+isBookTimeNotChange+",prePayLimitMoney="+prePayLimitMoney+",ISSECONDRDIDNEEDPAYDATE='"+isSecondRdidNeedPayDate+
                            "',IS_INSUFFIC_PAY_OF_PRE="+ispayofpre+","+
                            "isForbidUseMLibPara="+isForbidUseMLibPara+", isSecondRdidNeedDelay="+isSecondRdidNeedDelay+
                            ",isSecondRdidNeedPay="+isSecondRdidNeedPay+",notloanpay="+notloanpay+","+
                            "is_allow_notreader_reg="+isAllowEveryOneReg+",  bookOverReturnDays="+bookOverReturnDays+","+
                            " IS_HIDDEN_AFTER_FOUR="+isHiddenAfterFour+ ",isbn10_13="+isbn10_13+",NOREPEATREG="+isNoRptRegSameLocal+","+
                            "is_card_alert_include_logout="+isCardAlertIncludeLogout+ ",is_card_extension_permission="+isCardExtensionPermission+","+
                            "is_lostpay_allow_zero="+isLostPayAllowZero+",is_otherlib_return="+isOtherlibReturn+","+
                            "is_ser_overdue_lend_fail="+isSerOverdueLendFail+",is_loan_list_page="+is_loan_list_page+","+
                            "is_loan_voice="+is_loan_voice+",modelressubject='"+ressubject+"',modelcomsubject='"+comsubject+"',"+
                            "modelprepare='"+modelprepare+"',modelsubject='"+modelsubject+"',modelcommend='"+modelcommend+"',"+
                            "modelask='"+modelask+"',subclassno='"+subclassno+"',"+
                            "limittime="+limittime+",notinterlibreturn="+notinterlibreturn+",autoregister="+autoregister+","+
                            "notreturnpay="+notreturnpay+",notaltercurlocal="+notaltercurlocal+",defaultRDPasswd='"+defaultPassword+"',"+
                            "forbiddenrdtype='"+forbiddenrdtype+"',isvalidatecertify='"+isvalidatecertify+"',iswebregister='"+isWebRegister+"',"+
                            "isreportloss='"+isReportLoss+"',barcodeurl='"+barcodeURL+"',is_opac_login_prefix="+isOpacLoginPrefix+","+
                            "isSendmailAfterChecked="+isSendmailAfterChecked+",isAutoCreateRdid="+isAutoCreateRdid+
                            ",startRdid='"+startRdid+"',endRdid='"+endRdid+"',"+
                            "penalty="+penalty+",penaltyType="+penaltyType+","+"queryType="+
                            (Integer.parseInt(isAutoPrint)+Integer.parseInt(queryType))+",loan_limit_num="+loanLimitNum+",dis_reslocal='"+dis_reslocal+"',ischangerddate="+ischangerddate+",IS_CHANGE_CARDID="+ischangecardid+",not_repeatable_print="+notRepeatablePrint+",inholdbyorglocallist='"+inHoldByOrgLocalList+"'"+
                            " where libcode='"+libcode+"'";
                  else
                      sql = "insert into p_libpara(libcode,serprint,subclassno,limittime,notinterlibreturn,autoregister,"+
                          "notreturnpay,notaltercurlocal,defaultRDPasswd,forbiddenrdtype,MODELASK,MODELCOMMEND,MODELPREPARE,"+
                          "ISVALIDATECERTIFY,iswebregister,isreportloss,barcodeurl,is_opac_login_prefix,isSendmailAfterChecked,"+
                          "isAutoCreateRdid,startRdid,endRdid,penalty,penaltyType,queryType,modelsubject,modelressubject,modelcomsubject,"+
                          "is_loan_list_page,is_loan_voice,is_ser_overdue_lend_fail,is_otherlib_return,loan_limit_num,"+
                          "is_lostpay_allow_zero,is_card_extension_permission,is_card_alert_include_logout,NOREPEATREG,isbn10_13,"+
                          "IS_HIDDEN_AFTER_FOUR,bookOverReturnDays,is_allow_notreader_reg,notloanpay,"+
                          "isSecondRdidNeedPay,isSecondRdidNeedDelay,isForbidUseMLibPara,IS_INSUFFIC_PAY_OF_PRE,ISSECONDRDIDNEEDPAYDATE,"+
                          "prePayLimitMoney,isBookTimeNotChange,noLoanLocal,shelfnoMarcField,"+
                          "defaultWebRdType,isvalidatecertifySelfLib,iscertifyExistsRefuse,kindnoLength,kindnoChar,is_loan_clear_shelfno,"+
                          "rdid_bf_char,barcode_bf_char,rdCardPrintMin,startrdid_hand,endrdid_hand,isSendMessageAfterChecked,"+
                          "messageContents,free_startdate,free_enddate,validate_rdintime,dis_reslocal,ischangerddate,IS_CHANGE_CARDID,not_repeatable_print,inholdbyorglocallist) values "+
                          "('"+libcode+"','','"+subclassno+"',"+limittime+","+notinterlibreturn+","+autoregister+","+notreturnpay+","+
                          notaltercurlocal+",'"+defaultPassword+"','"+forbiddenrdtype+"','"+modelask+"','"+modelcommend+"','"+
                          modelprepare+"','"+isvalidatecertify+"',"+isWebRegister+","+isReportLoss+",'"+barcodeURL+"',"+isOpacLoginPrefix+","+
                          isSendmailAfterChecked+","+isAutoCreateRdid+",'"+startRdid+"','"+endRdid+"',"+penalty+","+penaltyType+","+
                          (Integer.parseInt(isAutoPrint)+Integer.parseInt(queryType))+",'"+modelsubject+"','"+ressubject+"','"+comsubject+
                          "',"+is_loan_list_page+","+is_loan_voice+","+isSerOverdueLendFail+","+isOtherlibReturn+","+loanLimitNum+","+
                          isLostPayAllowZero+","+isCardExtensionPermission+","+isCardAlertIncludeLogout+","+isNoRptRegSameLocal+","+isbn10_13+","+isHiddenAfterFour+","+bookOverReturnDays+","+isAllowEveryOneReg+","+notloanpay+","+
                          isSecondRdidNeedPay+","+isSecondRdidNeedDelay+","+isForbidUseMLibPara+","+ispayofpre+
                          ",'"+isSecondRdidNeedPayDate+
                          "',"+prePayLimitMoney+","+isBookTimeNotChange+",'"+noLoanLocal+
                          "','"+shelfnoMarcField+"','"+defaultWebRdType+"','"+isvalidatecertifySelfLib+"',"+iscertifyExistsRefuse+
                          ","+kindnoLength+",'"+kindnoChar+"',"+is_loan_clear_shelfno+",'"+rdid_bf_char+"','"+barcode_bf_char+
                          "',"+rdCardPrintMin+",'"+startrdid_hand+"','"+endrdid_hand+"',"+isSendMessageAfterChecked+",'"+
                          messageContents+"',"+free_startdateStr+","+free_enddateStr+","+validate_rdintimeStr+",'"+dis_reslocal+"',"+
                          ischangerddate+","+ischangecardid+","+notRepeatablePrint+",'"+inHoldByOrgLocalList+"')";
                  // The settings outcome only adds text to the message; the p_libcode update above
                  // has already succeeded by this point.
                  String ret = DbUtil.sqlDML(con,sql);
                  String message = "";
                  if(ret.equals("-1")){
                      // 语句中含默认读者密码，只记录分馆代码
                      System.out.println("p_libpara update failed, libcode=" + libcode);
                      message = "分馆p_libpara参数设置失败！";
                  }
                    // The audit entry again uses the libcodes parameter, and is written even when
                    // the p_libpara statement failed.
                    us.log(con, "00302", "null", req.getParameter("libcodes"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!" + message);
                }
            }else if (cmdACT.equals("delLIBCODE")){                     // 删除分馆记录
                // Runs the client's delete as given under the delete privilege. There is no
                // library-scope check, and this branch issues no statement against p_libpara or
                // p_local.
                if(!us.hasPriv("SysLib_delLIBCODE")){
                    xmlUtils.errorHTML(res,"您没有删除分馆的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if(retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"删除记录操作失败!");
                }else {
                    // The log is written only when doDML does not return -1, so a failed delete
                    // leaves no audit entry.
                    us.log(con, "00303", "null", req.getParameter("libcodes"), "", "");
                    xmlUtils.errorHTML(res,"删除记录操作成功!");
                }
            }else if (cmdACT.equals("listLOCAL")){                      // 查询馆藏地点
                // Same scope rule as for reader types: a "999" user sees every location, and any
                // other user sees only rows of "999" or of their own library.
                if(!us.hasPriv("SysLib_listLOCAL")){
                    xmlUtils.errorHTML(res,"您没有馆藏管理的权限！");
                    con.close();
                    return;
                }
                if(UserLib.equals(glib))
                    sql = "select a.*, rowid from p_local a";
                else
                    sql = "select a.*,rowid from p_local a where libcode='"+glib+"' or libcode='"+UserLib+"'";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("showLOCAL")){                      // 用于显示馆藏地点内容
                // Runs the client's sql unchanged under the location listing privilege, with no
                // library filter applied.
                if(!us.hasPriv("SysLib_listLOCAL")){
                    xmlUtils.errorHTML(res,"您没有馆藏管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("inputLOCAL")){                     // 用于生成馆藏地点输入界面
                // The first query matches only a location whose code is the text 'null', so it
                // normally returns no rows. The other two supply the circulation types and the
                // branch codes with short names.
                sql = "select * from p_local where localcode= 'null' ]] " +
                        "select cirtype,name from p_bctype ]] " +
                        "select libcode, simplename from p_libcode";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("editLOCAL")){                      // 用于生成馆藏地点的编辑界面
                // Loads one location by rowid together with the same two lists as inputLOCAL.
                // Neither of these two form commands calls hasPriv.
                sql = "select a.*, rowid from p_local a where rowid = "+rowid+" ]] "
                        + "select * from p_bctype"+" ]] "
                        + "select libcode, simplename from p_libcode";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("newLOCAL")){                       // 增加馆藏地点记录
                if(!us.hasPriv("SysLib_newLOCAL")){
                    xmlUtils.errorHTML(res,"您没有增加馆藏的权限！");
                    con.close();
                    return;
                }
                // The client's sql supplies only the values list, which must match the five
                // columns in this order: libcode, localcode, name, cirtype, show_order.
                sql = "insert into p_local (libcode, localcode,name,cirtype,show_order) values ("+sql+")";
                retString = DbUtil.doDML(con, sql, mod);
                // A -1 result is reported as a likely duplicate location code, the case the
                // message names.
                if(retString.matches("-1"))
                    xmlUtils.errorHTML(res,"新增记录操作失败!请检查馆藏地点代码是否重复!");
                else {
                    // The log entry takes LIBCODE and LOCALCODE from separate parameters, not from
                    // the values list.
                    us.log(con, "00401", "null", req.getParameter("LIBCODE"), req.getParameter("LOCALCODE"), "");
                    xmlUtils.errorHTML(res,"新增记录操作成功!");
                }
            }else if (cmdACT.equals("updLOCAL")){                       // 修改馆藏地点记录
                if(!us.hasPriv("SysLib_updLOCAL")){
                    xmlUtils.errorHTML(res,"您没有修改馆藏的权限！");
                    con.close();
                    return;
                }
                // The client's sql is the SET list, for example name='Reading room',show_order=2,
                // applied to the one row that ROWID names.
                sql = "update p_local  set "+sql+" where rowid="+rowid;
                retString = DbUtil.doDML(con, sql, mod);
                if(retString.matches("-1"))
                    xmlUtils.errorHTML(res,"修改记录操作失败!请检查修改后的馆藏地点代码是否重复!");
                else {
                    // After a successful change, circUtil.reloadCircRules runs and then
                    // ClusterLoanClientUtil.resetCircRules_store, so rules held by those classes
                    // are refreshed. newLOCAL does not call them.
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "00402", "null", req.getParameter("LIBCODE"), req.getParameter("LOCALCODE"), "");
                    xmlUtils.errorHTML(res,"修改记录操作成功!");
                }
            }else if (cmdACT.equals("delLOCAL")){                       // 删除馆藏地点记录
                if(!us.hasPriv("SysLib_delLOCAL")){
                    xmlUtils.errorHTML(res,"您没有删除馆藏的权限！");
                    con.close();
                    return;
                }
                // The delete is built here from ROWID alone, so the client's sql is ignored in
                // this branch.
                sql = "delete from p_local where rowid = "+rowid;
                retString = DbUtil.doDML(con, sql, mod);
                // A -1 result is reported as a dependency problem: other rows may still refer to
                // the location.
                if(retString.matches("-1"))
                    xmlUtils.errorHTML(res,"删除记录操作失败!请检查馆藏地点的其它依赖关系!");
                else {
                    // As after an update, both rule refreshes run in the same order before the log
                    // entry, and only when the delete did not return -1.
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "00403", "null", req.getParameter("LIBCODE"), req.getParameter("LOCALCODE"), "");
                    xmlUtils.errorHTML(res,"删除记录操作成功!");
                }
            }
            // On a normal exit the connection is closed here, and the finally block then finds it
            // closed and does nothing.
            con.close();
        }catch(Exception e){
            // Every failure, including SQL errors and the NumberFormatException from the queryType
            // sum, reaches the container as a ServletException holding only the exception's text,
            // with no cause attached.
            throw new ServletException(e.toString());
        }finally{
            // Closes the connection when an exception skipped the normal close. A SQLException
            // from isClosed or close is swallowed and only nulls the local variable.
            try{
                if (null != con && !con.isClosed()){
                    con.close();
                }
            } catch (SQLException se){
                con = null;
            }
        }
    }
    /**
     * GET and POST share one handler, so every command, writes included, is accepted by either
     * method.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }
    /**
     * Returns a fixed placeholder text, not a description built from the servlet's state.
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
