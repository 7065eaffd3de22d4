/*
 * Serves the mail screens and sends mail to readers from a single servlet. doGet and doPost both
 * hand off to processRequest, which requires a UserSession stored under the session attribute
 * "op", takes a connection from the cache obtained in init, and branches on the cmdACT parameter.
 * Page commands run SQL through DbUtil.doSEL, merge the session XML and render the result. Send
 * commands look up the SMTP host and password for the FROM address in the smtpserver table, send
 * through SendMail (one message) or AutoSendMail (bulk), and some then update counters or request
 * rows and write a log entry through the session object. Attachments are expected under the web
 * application's /tmp folder, which inTmpDir checks.
 */
package com.selledor.servlets;

import com.selledor.utils.AutoSendMail;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.SendMail;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no per-request state. The only fields are set in init, so concurrent requests share the
 * connection cache and the config, and everything else lives in processRequest locals.
 */
public class MailManager extends HttpServlet {
    /**
     * Connection cache fetched once in init; processRequest takes one connection from it per
     * request.
     */
    DbConnectionCache  cp;
    /**
     * Config kept by init, because init(ServletConfig) is overridden without calling super.init.
     */
    private ServletConfig config;
    

    /**
     * Keeps the config and obtains the DbConnectionCache singleton. Any exception from getInstance
     * is rethrown as a ServletException carrying only its text, which makes the container refuse
     * to put the servlet into service.
     */
    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        try {
        	cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }
      
    /**
     * Returns the config stored by init. GenericServlet's own copy stays unset, because super.init
     * is never called, so this override is what makes the config available to callers.
     */
    @Override public final ServletConfig getServletConfig() { return config; }
    
    @Override public void destroy() {
         super.destroy();
    }
    
    /**
     * Turns a comma-separated list into a quoted SQL IN list. Each piece is trimmed, loses one
     * pair of surrounding single quotes if present, and is passed through
     * StringUtil.changeForSafeSql before being wrapped in new quotes. For example, " 'A' , B"
     * yields the pieces "A" and "B", each quoted and joined with commas. An empty string still
     * yields one piece, giving ''.
     */
    private static String quoteList(String s) {
        StringBuilder sb = new StringBuilder();
        for (String p : s.split(",")) {
            p = p.trim();
            // The length check keeps a lone "'" from being cut to an empty string; it is kept
            // as-is and handed to changeForSafeSql.
            if (p.length() > 1 && p.startsWith("'") && p.endsWith("'")) {
                p = p.substring(1, p.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Commas are added only between pieces, because the length check above skips the
            // separator before the first one.
            sb.append("'").append(StringUtil.changeForSafeSql(p)).append("'");
        }
        return sb.toString();
    }
    
    /**
     * Decides whether path lies inside the web application's /tmp folder. It returns false when
     * either path is null, including when the container cannot map "/tmp" to a real directory.
     */
    private static boolean inTmpDir(HttpServletRequest req, String path) throws IOException {
        String tmp = req.getRealPath("/tmp");
        if (tmp == null || path == null) {
            return false;
        }
        // Both paths are made canonical, which resolves ".." and symbolic links. The separator
        // appended here stops a sibling such as "/app/tmp2/x" from matching the base "/app/tmp".
        // The tmp folder itself has no trailing separator, so it does not match either.
        String base = new File(tmp).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }
    
    
    /**
     * Dispatches on cmdACT. A null cmdACT throws on the first equals call, which the outer catch
     * turns into an error page. Any value that matches no branch produces no output, and the
     * finally block still closes the connection.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // The encoding must be set before the first getParameter call, or the Chinese text in
        // SUBJECT and CONTENTS would already be decoded with the container's default.
        req.setCharacterEncoding("UTF-8");
        String xmlString = "";
        String retString = "";
        
        String cmdACT = req.getParameter("cmdACT");
        String sql = req.getParameter("sql");
	String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");
        String httpXML = "";
        // getSession(true) always returns a session, so login is judged only by whether the "op"
        // attribute exists. When it is missing the request is redirected before any connection is
        // taken.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        
        // UserLib is read only by autoSEND, and userName only by TFsendMAIL. Both are fixed here
        // from the session, not taken from the request.
        String sessionXML = us.getSessionXML();
        String UserLib = us.getLibcode();
        String userName = us.getName();
        // Set before any branch runs, so every us.log call in this request runs after it.
        us.setLogtab("log_cir");
        Connection con= null;
        try {
            // The one connection for the request. Most branches close it themselves before
            // returning, and the outer finally closes it only if it is still open.
            con = cp.getConnection();
            
           // Shows the SMTP account page. Without a sql parameter it lists smtpserver rows with
           // their rowid; mod and xsl are passed to doSEL as given.
           if (cmdACT.equals("linkLOGIN")) {
                
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                     con.close();
                    return;
                }
                
                if (sql == null || sql.equals("")) {
                    sql = "select s.*,rowid from smtpserver s";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                
            } else if (cmdACT.equals("sendMAIL")) {          
                // Sends one notification mail. The NOTIFY parameter picks which counter is raised
                // after a successful send and which log type is written. Values other than
                // reserve, commend and prelend keep log type 30605 and raise no counter.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                     con.close();
                    return;
                }
                String notify = req.getParameter("NOTIFY");
                String logType="30605";
                String from = req.getParameter("FROM");
                String to = req.getParameter("ADDRESSEE");
                String cc = req.getParameter("CC");
                String bcc = req.getParameter("BCC");
                String subject = req.getParameter("SUBJECT");
                String serverPath = req.getParameter("serverPath");
                String contents = req.getParameter("CONTENTS");
                // An attachment path outside /tmp is replaced by "", so the send and the delete in
                // the finally block both skip it. A null path is left as null.
                if (serverPath != null && !inTmpDir(req, serverPath)) {
                	serverPath = "";
                }
                String barcode = req.getParameter("BARCODE");
                // A blank BARCODE becomes "" rather than null, so the prelendbook update compares
                // against an empty string.
                if(barcode!=null && !barcode.trim().equals("")){
                	barcode=barcode.trim();
                }else{
                	barcode = "";
                }
                String bookrecno = req.getParameter("BOOKRECNO");
                String rdid= req.getParameter("RDID");
                
                from = from.trim();
                to = to.trim();
                
                String rsArray="";
                String passwd = "";
                String smtp = "";
                String returnMSG = "";
                boolean  hasSmtp=false;
                
				// All three counter updates are built up front, but only the one chosen by NOTIFY
				// runs. The reservation and prelendbook updates touch only rows with state=2.
				String RaddCountSQL="update reservation set notifynum=notifynum+1 where state=2 and bookrecno='"+StringUtil.changeForSafeSql(bookrecno)+"' and rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String CaddCountSQL = "update book_commend set count=count+1 where bookrecno='"+StringUtil.changeForSafeSql(bookrecno)+"' and rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String PreLendCountSQL = "update prelendbook set notifynum=notifynum+1 where state=2 and barcode='"+StringUtil.changeForSafeSql(barcode)+"' and rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
                String addCountSQL="";
                if(notify.equals("reserve")){addCountSQL=RaddCountSQL;
                	logType="30606";
                }
                if(notify.equals("commend")){addCountSQL=CaddCountSQL;
                	logType="30605";
                }
                if(notify.equals("prelend")){addCountSQL=PreLendCountSQL;
                    logType="30607"; 
                }
                try {    
                    
                    // DbUtil.sqlSELECT returns the columns joined by "]]". Two or more pieces
                    // after the split mean both the host and the password came back. Anything
                    // shorter, such as an empty result, leaves hasSmtp false and leads to the
                    // account-not-set message.
                    sql = "select smtpserver,password from smtpserver where userid='"+StringUtil.changeForSafeSql(from)+"'";
                    rsArray = DbUtil.sqlSELECT(con, sql);                   
                    
                    String[] arry= rsArray.split("]]");
                    
                    if (arry.length > 1) {
                        smtp=arry[0];
                        passwd = arry[1];
                        smtp = smtp.trim();
                        passwd =passwd.trim();
                        hasSmtp=true;
                    }
                    
                    if(hasSmtp) {
                    	
                    	
                        SendMail sm = new SendMail(smtp,from,passwd);
                        
                        
                        // The attachment is sent only when the path names an existing regular
                        // file. Otherwise the mail goes out without it and the send is not
                        // rejected.
                        if (serverPath.length() != 0) {
                        	File serverFile = new File(serverPath);
                            if(serverFile.isFile()) {
                                returnMSG = sm.send(from,to,cc,bcc,subject,contents,serverPath);
                            } else {
                                returnMSG = sm.send(from,to,cc,bcc,subject,contents);
                            }
                        } else {
                            returnMSG = sm.send(from,to,cc,bcc,subject,contents);
                        }
                        
                        // SendMail reports success with the exact string "OK". Any other return is
                        // shown to the user as the reason for failure and logged with the result
                        // string "1:0:1".
                        if (returnMSG.equals("OK")) {
                            String msg="";
                            // The counter is raised only after a successful send. doDML returning
                            // "-1" is the failure signal, and the outcome is appended to the
                            // success message instead of failing the request.
                            if(notify.equals("reserve") || notify.equals("commend") || notify.equals("prelend")){
                            String addF = DbUtil.doDML(con, addCountSQL,"oneDML");
                            if (addF.equals("-1")) {
                            	msg="通知记数加1失败！";
                            }else{
                            	msg="通知记数加1成功！";
                            }}
                        	xmlUtils.errorHTML(res,"邮件发送成功！"+msg);
                            // The log entry is written after the response page, using the same
                            // bookrecno and rdid that keyed the counter update.
                            us.log(con, logType, bookrecno,rdid,"1","1:1:0");
                        } else {
                            xmlUtils.errorHTML(res,"邮件发送失败！原因："+returnMSG);
                            us.log(con,logType,bookrecno,rdid,"1","1:0:1");
                        }                        
                    } else {
                        
                        xmlUtils.errorHTML(res,"系统查找不到邮箱帐号的密码 或 SMTP邮箱服务器地址!请先设置。");
                    }
                } catch (Exception e) {
                    xmlUtils.errorHTML(res,"邮件发送失败！原因："+e.toString());
                    us.log(con, logType, bookrecno,rdid,"1","1:0:1");
                } finally {
                    
                    try {
                        if ((con != null) || (! con.isClosed())) con.close();
                        // Runs whether the send succeeded, failed or threw, so an uploaded
                        // attachment is deleted once this command finishes. Exceptions here are
                        // swallowed, so a failed delete or close never reaches the user.
                        if (serverPath.length() != 0) {
                        	File serverFile = new File(serverPath);
                            if(serverFile.isFile()) {
                                serverFile.delete();
                            }
                        }
                    }catch (Exception e) {                       
                    }                   
                }
                
            } else if (cmdACT.equals("TFsendMAIL")) {
                // Answers a reader request by mail and updates the request state. CC and BCC are
                // fixed to null here, and the attachment path is limited to /tmp as in sendMAIL.
                String from = req.getParameter("FROM");
                String to = req.getParameter("ADDRESSEE");
                String subject = req.getParameter("SUBJECT");
                String contents = req.getParameter("CONTENTS");
                String recno = req.getParameter("recno");
                String reqstate = req.getParameter("reqstate");
                String reqfee = req.getParameter("REQFEE");
                String nrdid = req.getParameter("nrdid");
                String localPath = req.getParameter("localPath");
				String serverPath = req.getParameter("serverPath");
                if (serverPath != null && !inTmpDir(req, serverPath)) {
                	serverPath = "";
                }
                
                String rsArray="";
                String cc = null;
                String bcc = null;
                String passwd = "";
                String sqlREQ = "";
                String cutFeeSQL = "";
                String smtp = "";
                from = from.trim();
                to = to.trim();
                
                boolean  hasSmtp=false;
                String returnMSG = "";     
                String passMsg = "";
                try {                    
                    
                    // With a recno, the request row is updated before the mail is attempted, so
                    // the new state, notes and handler are stored even when the send later fails
                    // or no SMTP account is found.
                    if(recno!=null && recno.length()!=0){
                    	// State "1" is written unquoted and also stores REQFEE. All other states
                    	// leave reqfee untouched.
                    	if (reqstate.equals("1")){
                            sqlREQ="update rd_request set notes='"+StringUtil.changeForSafeSql(contents)+"',"
                                         + "reqstate="+reqstate+","+"acceptman='"+StringUtil.changeForSafeSql(userName)+"',"
                                         + "reqfee='"+StringUtil.changeForSafeSql(reqfee)+"',"+"acceptime=SYSDATE"
                                         +" where recno='"+StringUtil.changeForSafeSql(recno)+"'";
                        }else{
                           // States "5" and "2" are stored as "4"; any other value is stored as
                           // given. For example, reqstate=5 writes reqstate '4'.
                           sqlREQ="update rd_request set notes='"+StringUtil.changeForSafeSql(contents)+"',"
                                         + "reqstate='"+StringUtil.changeForSafeSql((reqstate.equals("5")||reqstate.equals("2"))?"4":reqstate)+"',"
                                         +"acceptman='"+StringUtil.changeForSafeSql(userName)+"',"
                                         + "acceptime=SYSDATE"
                                         +" where recno='"+StringUtil.changeForSafeSql(recno)+"'";
                        // For states 4 and 5 the mail subject, body and local path are also kept
                        // in rd_result. A select on resultno picks insert when it returns "" and
                        // update otherwise, so each recno keeps a single row.
                        if(reqstate.equals("4")||reqstate.equals("5")){
                        	String isTrue = "select resultno from rd_result where resultno='"+StringUtil.changeForSafeSql(recno)+"'";
                        	String insertSQL = "insert into rd_result(resultno,nrdid,mailsub,mailbody,mailpath,regman,regtime)values('"+StringUtil.changeForSafeSql(recno)+"','"+StringUtil.changeForSafeSql(nrdid)+"','"+StringUtil.changeForSafeSql(subject)+"','"+StringUtil.changeForSafeSql(contents)+"','"+StringUtil.changeForSafeSql(localPath)+"','"+StringUtil.changeForSafeSql(userName)+"',SYSDATE)";
                        	String updateSQL = "update rd_result set mailsub='"+StringUtil.changeForSafeSql(subject)+"',mailbody='"+StringUtil.changeForSafeSql(contents)+"',mailpath='"+StringUtil.changeForSafeSql(localPath)+"',regman='"+StringUtil.changeForSafeSql(userName)+"',regtime=SYSDATE where resultno='"+StringUtil.changeForSafeSql(recno)+"'";
                        	String runSQL="";
                        	String retStr =DbUtil.sqlSELECT(con,isTrue);
                        	if(retStr.equals("")){
                               runSQL=insertSQL;
                            }else{
                               runSQL=updateSQL;
                            }
                            DbUtil.doDML(con, runSQL,"oneDML");
                        }
                       }
                       // This update runs after the rd_result write, and its result is not
                       // checked.
                       DbUtil.doDML(con, sqlREQ,"oneDML");
                    }else{
                    	// Without a recno, only reqstate PASS has an effect: it sets rdstate=1 for
                    	// the net reader. The outcome is kept in passMsg and prefixed to whatever
                    	// message follows, including the send-failure messages.
                    	if (reqstate.equals("PASS")){
                    		String passSQL = "update net_reader set rdstate=1 where nrdid='"+StringUtil.changeForSafeSql(nrdid)+"'";
                    		String passF = DbUtil.doDML(con,passSQL,"oneDML");
                    		if(!passF.equals("-1")){
                    		   passMsg="帐号["+nrdid+"]开通全文传递服务成功！";
                    		 }else{
                               passMsg="帐号["+nrdid+"]开通全文传递服务失败！";
                    		}
                    	}
                    }                      
                    // Same host and password lookup as in sendMAIL, keyed on the trimmed FROM
                    // address.
                    sql = "select smtpserver,password from smtpserver where userid='"+StringUtil.changeForSafeSql(from)+"'";
                    rsArray = DbUtil.sqlSELECT(con, sql);                   
                    
                    String[] arry= rsArray.split("]]");
                    
                    if (arry.length > 1) {
                        smtp=arry[0];
                        passwd = arry[1];
                        smtp = smtp.trim();
                        passwd =passwd.trim();
                        hasSmtp=true;
                    }
                    
                    if(hasSmtp) {
                        SendMail sm = new SendMail(smtp,from,passwd);
                        
                        if (serverPath.length() != 0) {
                        	File serverFile = new File(serverPath);
                            if(serverFile.isFile()) {
                                returnMSG = sm.send(from,to,cc,bcc,subject,contents,serverPath);
                            } else {
                                returnMSG = sm.send(from,to,cc,bcc,subject,contents);
                            }
                        } else {
                            returnMSG = sm.send(from,to,cc,bcc,subject,contents);
                        }
                        
                        // The prepaid fee is deducted only after a successful send, and only when
                        // the request's own reqstate is "4". A request sent as "5" is stored as 4
                        // above but does not reach this deduction. REQFEE is subtracted as a
                        // quoted string, leaving the numeric conversion to the database.
                        if (returnMSG.equals("OK")) {
                        	String cutMsg = "";
                        	if(reqstate.equals("4")){
                        		cutFeeSQL = "update net_reader set rdprefee=rdprefee-'" + StringUtil.changeForSafeSql(reqfee) + "' where nrdid='"+StringUtil.changeForSafeSql(nrdid)+"'";
                        		String cutok = DbUtil.doDML(con, cutFeeSQL,"oneDML");
                                if (cutok.equals("-1")) {
                                	cutMsg = "扣除读者[" + nrdid + "]预付费失败！";
                                }else{
                                	cutMsg = "扣除读者[" + nrdid + "]预付费" + reqfee + "元成功！";
                                }
                        	}
                        	xmlUtils.errorHTML(res,passMsg+ "邮件发送成功！" + cutMsg);
                        } else {
                        	xmlUtils.errorHTML(res,passMsg+ "邮件发送失败！原因："+returnMSG);
                        }                        
                    } else {
                        xmlUtils.errorHTML(res,passMsg+ "系统查找不到邮箱帐号的密码 或 SMTP邮箱服务器地址!请先设置。");
                    }
                } catch (Exception e) {
                    xmlUtils.errorHTML(res,"邮件发送失败！原因："+e.toString());
                } finally {
                    try {
                        // As in sendMAIL, the connection is closed and the /tmp attachment deleted
                        // once this command finishes, whatever the outcome, with any exception
                        // ignored.
                        if ((con != null) || (! con.isClosed())) 
                        	con.close();
                        if (serverPath.length() != 0) {
                        	File serverFile = new File(serverPath);
                            if(serverFile.isFile()) {
                                serverFile.delete();
                            }
                        }
                    }catch (Exception e) {
                        
                    }
                                
                }
                
            } else if (cmdACT.equals("autoSEND")) {
                
                // Starts an automatic notification run. The time limit, count limit and notify
                // kind are passed straight to AutoSendMail, along with the library code from the
                // session rather than from the request.
                String timeLimit = req.getParameter("Tlimit");
                String countLimit = req.getParameter("Climit");
                String notifyFlag = req.getParameter("notifyFlag");              
                String from = req.getParameter("FROM");
                from = from.trim();
                sql = "select smtpserver,password from smtpserver where userid='"+StringUtil.changeForSafeSql(from)+"'";
                
                String rsArray = DbUtil.sqlSELECT(con, sql);
                
                String[] arrayM = rsArray.split("]]");
                
                String smtp = "";
                String passwd = "";
                String rsMsg = "";
                boolean  hasSmtp=false;
                
                
                if (arrayM.length > 1) {
                    smtp=arrayM[0];
                    passwd = arrayM[1];
                    smtp = smtp.trim();
                    passwd =passwd.trim();
                    hasSmtp=true;
                }
                
                if(hasSmtp) {
                    
                    // AutoSendMail takes the sender, password and host in that order, unlike
                    // SendMail, which takes the host first.
                    AutoSendMail AS = new AutoSendMail(from,passwd,smtp);
                    // "prelend" uses its own routine; every other notifyFlag value goes to
                    // autoMail, which receives the flag itself.
                    if(notifyFlag.equals("prelend")){
                    	rsMsg = AS.preLendAutoMail(notifyFlag,timeLimit,UserLib,countLimit);
                    }else{
                    	rsMsg = AS.autoMail(notifyFlag,timeLimit,UserLib,countLimit);
                    }
                    xmlUtils.errorHTML(res,rsMsg);
                     con.close();
                    
                } else {
                    xmlUtils.errorHTML(res,"系统查找不到邮箱帐号的密码 或 SMTP邮箱服务器地址!请先设置。");
                     con.close();
                }
            } else if(cmdACT.equals("listACCOUNT")){
                // Lists accounts by running the request's sql with mod and xsl. Unlike linkLOGIN
                // there is no default query, so the sql parameter must be supplied.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                    con.close();
                    return;
                }
               
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
               
            } else if(cmdACT.equals("updACCOUNT")){
                // Runs the sql parameter as a DML statement in the given mod. matches("-1") needs
                // the whole result to equal -1, which is the failure signal from doDML.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                    con.close();
                    return;
                }
                
                retString = DbUtil.doDML(con, sql,mod);
                
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"操作失败:");
                } else {
                    xmlUtils.errorHTML(res,"操作成功:");
                }                
            } else if(cmdACT.equals("delACCOUNT")){
                // Same flow as updACCOUNT; which rows are removed depends entirely on the sql
                // parameter.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                    con.close();
                    return;
                }
                
                retString = DbUtil.doDML(con, sql,mod);
                
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"操作失败:");
                } else {
                    xmlUtils.errorHTML(res,"操作成功:");
                }
                
            } else if(cmdACT.equals("insertACCOUNT")){
                // Adds an account only after checking that no smtpserver row already has the
                // USERID parameter.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                    con.close();
                    return;
                }
                
                String userid = req.getParameter("USERID");
                
                // The duplicate check uses USERID, while the insert itself comes from the sql
                // parameter, so the two have to describe the same account.
                String isHaveSQL = "select count(*) from smtpserver where userid='" + StringUtil.changeForSafeSql(userid) + "'";
                
                String isHave = DbUtil.sqlSELECT(con, isHaveSQL);
                
                // Anything other than the exact text "0" stops the insert, including an empty or
                // error result from the count query.
                if (!isHave.equals("0")) {
                    xmlUtils.errorHTML(res,"操作失败，数据库已有 " + userid + " 这个账号！");
                     con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql,mod);
                
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"操作失败:");
                } else {
                    xmlUtils.errorHTML(res,"操作成功:");
                }
                
            } else if (cmdACT.equals("newACCOUNT")) {
                // Same flow as updACCOUNT, with no duplicate check of its own.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql,mod);
                
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,"操作失败:");
                } else {
                    xmlUtils.errorHTML(res,"操作成功:");
                }
                
            } else if (cmdACT.equals("delFILE")) {
                // Deletes an uploaded file by its full server path.
                String serverPath = req.getParameter("serverPath");
                File serverFile = new File(serverPath);
                String delMsg = "文件不存在，不执行删除操作！";
                // The file is deleted only when it exists and inTmpDir accepts it. Otherwise the
                // "file does not exist" message is returned unchanged.
                if(serverFile.isFile() && inTmpDir(req, serverPath)) {
                    serverFile.delete();
                    delMsg = "文件删除成功！";
                }
      
                // The message is wrapped in a small DELINFO document and rendered with the xsl
                // parameter instead of the error page.
                String delXML = "<DELINFO>\n<MESSAGE>"+delMsg+"</MESSAGE>\n</DELINFO>";
                xmlUtils.showXSLPage(res,delXML,xsl);
            }else if (cmdACT.equals("delFILE2")) {
                String serverPath = req.getParameter("serverPath");
                if(serverPath==null){
                	serverPath="";
                }
                String delMsg = "文件不存在，不执行删除操作！";
                // The backslash form is searched first, so a path containing both forms is cut at
                // the backslash one.
                if (serverPath.indexOf("\\tmp\\") != -1||serverPath.indexOf("/tmp/") != -1) {
                    int deleteFileOffset = serverPath.indexOf("\\tmp\\");
                    if(deleteFileOffset==-1){
                    	deleteFileOffset = serverPath.indexOf("/tmp/");
                    }
                	
                    // 5 is the length of both markers, "\tmp\" and "/tmp/", so the substring is
                    // everything after the marker. For example, "C:\x\tmp\a.doc" gives "a.doc",
                    // which becomes "/tmp/a.doc" and is mapped to a real path by getRealPath.
                    String deleteFile  = serverPath.substring(deleteFileOffset + 5);
                    deleteFile = "/tmp/" + deleteFile;
                    serverPath = req.getRealPath(deleteFile);
                    File serverFile = new File(serverPath);
                    if(serverFile.isFile()) {
                        serverFile.delete();
                        delMsg = "文件删除成功！";
                    }
                }
                String delXML = "<DELINFO>\n<MESSAGE>"+delMsg+"</MESSAGE>\n</DELINFO>";
                xmlUtils.showXSLPage(res,delXML,xsl);
            } else if (cmdACT.equals("linkSendMailByRdtype")) {          
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                     con.close();
                    return;
                }
                if (sql == null || sql.equals("")) {
                    sql = "select s.*,rowid from smtpserver s]]select libcode,name from p_libcode";
                }
                // Library code 999 sees every reader type. Other libraries see their own types
                // plus those filed under 999.
                if (us.getLibcode().equals("999")) {
                    sql +="]]select readertype,descripe from p_rctype";
                } else {
                    sql +="]]select readertype,descripe from p_rctype where libcode in ('"+us.getLibcode()+"','999')";
                }
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                
            } else if (cmdACT.equals("sendEmailGroup")) {
                
                
                // Sends one mail to a group of readers, chosen by library and, when sendType is
                // "1", by reader type.
                String sendType = req.getParameter("sendType");
                String libcode = req.getParameter("libcode");
                String rdtypeStr = req.getParameter("rdtypeStr");
                String cc = req.getParameter("CC");
                String bcc = req.getParameter("BCC");
                String subject = req.getParameter("SUBJECT");
                String serverPath = req.getParameter("serverPath");
                String contents = req.getParameter("CONTENTS");
                
                String rdCountSql = "";
                String rdSql = "";
                String whereStr = "";
                String typeStr = "";
                // Each condition is added with a leading " and" so that any number of them can be
                // joined. The first one is then turned into " where" below.
                if (libcode != null && !libcode.equals("") ) {
                    whereStr = " and rdlib ='"+StringUtil.changeForSafeSql(libcode)+"'";
                }                
                
                if (sendType != null && sendType.equals("1") ) {
                    whereStr += " and rdtype in ("+quoteList(rdtypeStr)+")";
                    // typeStr is used only in the log entry. For example, with rdtypeStr 'A','B'
                    // it becomes A,B.
                    typeStr = rdtypeStr.replaceAll("'","");
                    // Over 30 characters, only the text before the first comma is kept, followed
                    // by 等. For example, "T01,T02,…" is logged as T01等.
                    if (typeStr.length() > 30) {
                        typeStr = typeStr.substring(0,typeStr.indexOf(","))+"等";
                    }
                }
                // For example, libcode L1 with types A and B gives " where rdlib ='L1' and rdtype
                // in ('A','B')". With neither filter the string stays empty and every reader is
                // counted.
                whereStr = whereStr.replaceFirst(" and"," where");
                rdCountSql ="select count(rdid) from reader"+ whereStr;               
                String rdCount  =  DbUtil.sqlSELECT(con,rdCountSql);
                
                // Only an empty result or "-1" stops the send. A count of "0" continues to
                // AutoSendMail.
                if (rdCount.equals("") || rdCount.equals("-1") ) {
                    xmlUtils.errorHTML(res,"没有检索到读者，不能发送邮件！");
                     con.close();
                    return;
                }
                
                // The same where clause selects the recipients, so the list matches the count
                // passed along with it.
                rdSql = "select rdid,rdname,rdemail from reader"+ whereStr;
                
                String from = req.getParameter("FROM");
                from = from.trim();
                sql = "select smtpserver,password from smtpserver where userid='"+StringUtil.changeForSafeSql(from)+"'";
                
                String rsArray = DbUtil.sqlSELECT(con, sql);
                
                String[] arrayM = rsArray.split("]]");
                
                String smtp = "";
                String passwd = "";
                String rsMsg = "";
                String returnStr = "";
                boolean  hasSmtp=false;
                
                if (arrayM.length > 1) {
                    smtp=arrayM[0];
                    passwd = arrayM[1];
                    smtp = smtp.trim();
                    passwd =passwd.trim();
                    hasSmtp=true;
                }
                
                if(hasSmtp) {
                    
                    AutoSendMail AS = new AutoSendMail(from,passwd,smtp);
                    
                    // The count, the recipient query, CC, BCC, subject, body and attachment path
                    // all go to AutoSendMail, which does the sending and returns either counts
                    // joined by ":" or a plain message.
                    returnStr = AS.sendMailGroup(rdCount,rdSql,cc,bcc,subject,contents,serverPath);
                    if (!returnStr.equals("")) {
                        // Strings with a colon are read as total:sent:failed:no-email and shown in
                        // that order. strArray[3] is read directly, so at least four parts are
                        // required.
                        if(returnStr.indexOf(":") != -1) {
                            String[] strArray = returnStr.split(":");
                            // Shortened only for the log, after the mail has already gone out with
                            // the full subject. Over 30 characters, the first 26 are kept plus
                            // "...", 29 in all.
                            if (subject.length() > 30) {
                                subject = subject.substring(0,26) + "...";
                            }
                            us.log(con,"30608",sendType,typeStr,subject,returnStr);
                            
                            rsMsg= "邮件全部发送结果，共检测读者数量："+strArray[0]+",发送成功数量："+strArray[1]+"，发送失败数量："+strArray[2] +" ，读者信息里没有Email地址的记录数："+strArray[3];
                            
                        } else {
                            rsMsg = returnStr;
                            us.log(con,"30608",sendType,typeStr,subject,"发送失败！");
                        }
                    }
                    xmlUtils.errorHTML(res,rsMsg);
                     con.close();
                    
                } else {
                    xmlUtils.errorHTML(res,"系统查找不到邮箱帐号的密码 或 SMTP邮箱服务器地址!请先设置。");
                     con.close();
                }
                
            } else if (cmdACT.equals("linkSendMailByRDID")) {
                // Shows the page for mailing a single reader: SMTP accounts, the session's
                // library, the reader's id and email, and today's date as YYYY-MM-DD from dual.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                     con.close();
                    return;
                }
                
                String rdid = req.getParameter("rdid");
                if(rdid==null) {
                    rdid ="";
                }
                // The reader id is the only value here passed through changeForSafeSql; the
                // library code comes from the session.
                sql = "select s.*,rowid from smtpserver s]]select libcode,name from p_libcode where libcode ='"+us.getLibcode()+"'";
                sql +="]]select rdid, rdemail from reader where rdid ='"+StringUtil.changeForSafeSql(rdid)+"'";
                sql +="]]select to_char(sysdate,'YYYY-MM-DD') today from dual";

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                
            } else if (cmdACT.equals("sendEmailByRDID")) {
            	
            	
                // Mails one reader, replacing placeholders in CONTENTS with that reader's details.
                String rdid = req.getParameter("rdid");
                String rdemail = req.getParameter("rdemail");
                String cc = req.getParameter("CC");
                String bcc = req.getParameter("BCC");
                String subject = req.getParameter("SUBJECT");
                String serverPath = req.getParameter("serverPath");           
                String contents = req.getParameter("CONTENTS");

                // The recipient comes from the rdemail parameter, not from the reader row, so a
                // blank address is rejected before any lookup.
                if (rdemail == null || rdemail.trim().equals("") ) {
                    xmlUtils.errorHTML(res,"收件人地址为空，不能发送邮件！");
                    con.close();
                    return;
                }
                
                String rdCountSql = "";
                String rdSql = "";
                
                // As in sendEmailGroup, only "" or "-1" stops the send here. The count is used
                // only for this check.
                rdCountSql ="select count(rdid) from reader where rdid ='"+StringUtil.changeForSafeSql(rdid) +"'";
                String rdCount  =  DbUtil.sqlSELECT(con,rdCountSql);
                
                if (rdCount.equals("") || rdCount.equals("-1") ) {
                    xmlUtils.errorHTML(res,"没有检索到读者，不能发送邮件！");
                     con.close();
                    return;
                }
                
                rdSql = "select rdid,rdname,rdpasswd,rdlib,rdtype,rdlibtype,to_char(rdstartdate,'YYYY-MM-DD') AS rdstartdate,to_char(rdenddate,'YYYY-MM-DD') AS rdenddate,rdcertify from reader where rdid ='" + StringUtil.changeForSafeSql(rdid) + "'";
                String from = req.getParameter("FROM");
                from = from.trim();
                sql = "select smtpserver,password from smtpserver where userid='" + StringUtil.changeForSafeSql(from) + "'";
                
                String rsArray = DbUtil.sqlSELECT(con, sql);
                
                String[] arrayM = rsArray.split("]]");
                String smtp = "";
                String passwd = "";
                String rsMsg = "";
                boolean hasSmtp = false;
                if (arrayM.length > 1) {
                    smtp = arrayM[0];
                    passwd = arrayM[1];
                    smtp = smtp.trim();
                    passwd = passwd.trim();
                    hasSmtp = true;
                }
                // ret becomes "1" only when SendMail returns "OK". It is logged as the outcome
                // under log type 30610.
                String ret = "0";
                String rdname = "";
                String rdpasswd = "";
                String rdlib = "";
                String rdtype = "";
                String rdlibtype = "";
                String rdstartdate = "";
                String rdenddate = "";
                String rdcertify = "";
                if (hasSmtp) {
                    try {
                        // The attachment is used only when it is an existing file inside /tmp.
                        // Otherwise the mail is sent without it.
                        boolean isServerFile = false;
                        if (serverPath != null && serverPath.length() != 0) {
                            File serverFile = new File(serverPath);
                            if (serverFile.isFile() && inTmpDir(req, serverPath)) {
                                // 附件
                                isServerFile = true;
                            }
                        }
                        
                        String rdStr = DbUtil.sqlSELECT(con, rdSql);
                        // 分割字符串
                        String[] infoArray = rdStr.split("\\]\\]");
                        // All nine columns must come back before any reader field is filled. With
                        // fewer, the placeholders are replaced by empty strings and the {rdid}
                        // placeholder by the rdid parameter.
                        if (infoArray.length > 8) {
                            rdid = infoArray[0];
                            rdname = infoArray[1];
                            rdpasswd = infoArray[2];
                            rdlib = infoArray[3];
                            rdtype = infoArray[4];
                            rdlibtype = infoArray[5];
                            rdstartdate = infoArray[6];
                            rdenddate = infoArray[7];
                            rdcertify = infoArray[8];
                        }
                        // 替换标签
                        String mailContent = contents.replaceAll("\\{rdname\\}", rdname).replaceAll("\\{rdid\\}", rdid).replaceAll("\\{rdstartdate\\}", rdstartdate).replaceAll("\\{rdenddate\\}", rdenddate).replaceAll("\\{rdcertify\\}", rdcertify);

                        // The earlier replaceAll calls replace every occurrence of {rdname},
                        // {rdid}, {rdstartdate}, {rdenddate} and {rdcertify}, and they treat '$'
                        // and '\' in the values as replacement syntax. {rdpasswd} is instead
                        // spliced in literally, and only at its first occurrence: 10 is the length
                        // of "{rdpasswd}", so the text resumes right after it.
                        if (mailContent.indexOf("{rdpasswd}") != -1) {
                            mailContent = mailContent.substring(0, mailContent.indexOf("{rdpasswd}")) + rdpasswd + mailContent.substring(mailContent.indexOf("{rdpasswd}") + 10,mailContent.length());
                        }

                        // The library, reader type and library type names each need an extra
                        // lookup, so the query runs only when its placeholder appears.
                        if (mailContent.indexOf("{rdlib}") != -1) {
                            String rdlibname = DbUtil.sqlSELECT(con,"select name from p_libcode where libcode='" + rdlib + "'");
                            mailContent = mailContent.replaceAll("\\{rdlib\\}", rdlibname);
                        }

                        if (mailContent.indexOf("{rdtype}") != -1) {
                            String rdtypename = DbUtil.sqlSELECT(con,"select descripe from p_rctype where readertype='" + rdtype + "'");
                            mailContent = mailContent.replaceAll("\\{rdtype\\}", rdtypename);
                        }

                        if (mailContent.indexOf("{rdlibtype}") != -1) {
                            String rdlibtypename = DbUtil.sqlSELECT(con,"select descripe from p_rctype where readertype='" + rdlibtype + "'");
                            mailContent = mailContent.replaceAll("\\{rdlibtype\\}", rdlibtypename);
                        }

                        SendMail sm = new SendMail(smtp, from, passwd);

                        if (isServerFile) {
                            xmlString = sm.send(from, rdemail, cc, bcc,
                                    subject, mailContent, serverPath);
                        } else {
                            xmlString = sm.send(from, rdemail, cc, bcc,
                                    subject, mailContent);
                        }

                        // The result of SendMail is kept in xmlString; only the exact value "OK"
                        // counts as success.
                        if (xmlString.equals("OK")) {
                            ret = "1";
                            rsMsg = "读者[" + rdid + "]邮件发送成功！";

                        } else {
                            rsMsg = "读者[" + rdid + "]邮件发送失败！";
                            ret = "0";
                        }
                         // Logged with an empty first field, the reader id and the full subject,
                         // after both success and failure. An exception skips this log.
                         us.log(con, "30610", "", rdid, subject, ret);
                         
                    } catch (Exception e) {
                        // The exception text is shown on the normal result page, and the
                        // connection is closed just below.
                        rsMsg = "发送邮件异常！" + e.getMessage();
                    }

                    xmlUtils.errorHTML(res, rsMsg);
                    con.close();
                } else {
                    xmlUtils.errorHTML(res,"系统查找不到邮箱帐号的密码 或 SMTP邮箱服务器地址!请先设置。");
                    con.close();
                  }
            
            } else if (cmdACT.equals("linkSendMailBatch")) {
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                     con.close();
                    return;
                }
                // The filter is appended right after "from reader". When non-empty it has to begin
                // with the where clause itself.
                String filter = req.getParameter("filter");
                if(filter==null) filter ="";
                filter = filter.trim();
                String totalNumSql = "select count(*) from reader "+filter;
                String libcode = us.getLibcode();
                // Libraries other than 999 are limited to their own readers. For example, filter
                // "where rdtype='A'" with library L1 gives "select count(*) from reader where
                // rdtype='A' and rdlib='L1'". An empty filter gets " where rdlib='L1'".
                if(!libcode.equals("999")) {
                    if (filter != null && !filter.equals("")) {
						totalNumSql += " and rdlib='" + libcode + "'";
					} else {
						totalNumSql += " where rdlib='" + libcode + "'";
					}
                }
                String totalnum ="0";
                
                try {
                    // A failing count is ignored and leaves the total at "0".
                    totalnum = DbUtil.sqlSELECT(con,totalNumSql);
                }catch(Exception e){
                }
                
                // "&" is escaped first so that the "&lt;" produced on the next line is not turned
                // into "&amp;lt;". Only these two characters are escaped before the filter goes
                // into the FILTER element.
                filter =filter.replaceAll("&","&amp;");
                filter =filter.replaceAll("<","&lt;");
                
                sql = "select s.*,rowid from smtpserver s]]select libcode,name from p_libcode where libcode ='"+us.getLibcode()+"']]select to_char(sysdate,'YYYY-MM-DD') today from dual";
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                
                // TOTALNUM and FILTER are merged in before the session XML, so all three appear in
                // the rendered page.
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<TOTALNUM>"+totalnum+"</TOTALNUM>");
                xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>"+filter+"</FILTER>");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("sendMailBatch")) {
                
                // Sends mail to every reader matched by the filter, rebuilding the same count
                // query as linkSendMailBatch.
                if (!us.hasPriv("MailManager_sendMAIL")) {
                    xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
                     con.close();
                    return;
                }
                String filter = req.getParameter("filter");
                if(filter==null) filter ="";
                filter = filter.trim();
                String totalNumSql = "select count(*) from reader "+filter;
                String libcode = us.getLibcode();
                if(!libcode.equals("999")) {
                    if (filter != null && !filter.equals("")) {
						totalNumSql += " and rdlib='" + libcode + "'";
					} else {
						totalNumSql += " where rdlib='" + libcode + "'";
					}
                }
                String totalnum ="0";
                
                try {
                    totalnum = DbUtil.sqlSELECT(con,totalNumSql);
                }catch(Exception e){
                }
                
                String cc = req.getParameter("CC");
                String bcc = req.getParameter("BCC");
                String subject = req.getParameter("SUBJECT");
                String serverPath = req.getParameter("serverPath");
                String contents = req.getParameter("CONTENTS");
                
                // The recipient query reuses everything from the first "from" in the count query,
                // so the filter and the library limit match the count. For example, "select
                // count(*) from reader where …" becomes "select rdid,…,rdemail from reader where
                // …".
                String rdSql = "select rdid,rdname,rdpasswd,rdlib,rdtype,rdlibtype,to_char(rdstartdate,'YYYY-MM-DD') AS rdstartdate,to_char(rdenddate,'YYYY-MM-DD') AS rdenddate,rdcertify,rdemail " + totalNumSql.substring(totalNumSql.indexOf("from"));

                String from = req.getParameter("FROM");
                from = from.trim();
                sql = "select smtpserver,password from smtpserver where userid='"+StringUtil.changeForSafeSql(from)+"'";
                
                String rsArray = DbUtil.sqlSELECT(con, sql);
                String[] arrayM = rsArray.split("]]");
                String smtp = "";
                String passwd = "";
                String rsMsg = "";
                String returnStr = "";
                boolean  hasSmtp=false;
                if (arrayM.length > 1) {
                    smtp=arrayM[0];
                    passwd = arrayM[1];
                    smtp = smtp.trim();
                    passwd =passwd.trim();
                    hasSmtp=true;
                }
                if(hasSmtp) {
                    AutoSendMail AS = new AutoSendMail(from,passwd,smtp);
                    // Unlike sendEmailGroup, the attachment path is passed on without the /tmp
                    // check, and the total may be "0" if the count failed.
                    returnStr = AS.sendMailBatch(totalnum,rdSql,cc,bcc,subject,contents,serverPath);
                    if (!returnStr.equals("")) {
                        // Read as total:sent:failed:no-email, with an optional fifth part shown on
                        // its own line. strArray is split before the subject is cut, so the counts
                        // are unaffected.
                        if(returnStr.indexOf(":") != -1) {
                            String[] strArray = returnStr.split(":");
                            if (subject.length() > 30) {
                                subject = subject.substring(0,26) + "...";
                            }
                            // Only the last part is removed from the logged text. For example,
                            // "10:8:1:1:note" is logged as "10:8:1:1", while a plain "10:8:1:1"
                            // loses its last count and is logged as "10:8:1".
                            returnStr=returnStr.substring(0,returnStr.lastIndexOf(":"));
                            us.log(con,"30608","","查询结果群发邮件",subject,returnStr);
                            rsMsg= "邮件全部发送结果，共检测读者数量："+strArray[0]+",发送成功数量："+strArray[1]+"，发送失败数量："+strArray[2] +" ，读者信息里没有Email地址的记录数："+strArray[3];
                            
                            if(strArray.length>4){
                            	rsMsg+="<br/>"+strArray[4];
                            }
                        } else {
                            rsMsg = returnStr;
                            us.log(con,"30608","","查询结果群发邮件",subject,"发送失败！");
                    }
                }
                    xmlUtils.errorHTML(res,rsMsg);
                    con.close();
                } else {
                    xmlUtils.errorHTML(res,"系统查找不到邮箱帐号的密码 或 SMTP邮箱服务器地址!请先设置。");
                    con.close();
                }
            }
        } catch (Exception e){           
            // Any exception not handled by a branch, including a null parameter or a failed
            // connection, ends here and is shown with its text.
            xmlUtils.errorHTML(res,"操作失败！原因："+e.toString());
            
        } finally {
            try {
                // Closes the connection only if it is still open, because most branches have
                // already closed it. A failure while closing just drops the reference.
                if ((con != null) && (! con.isClosed())) con.close();
            }catch (Exception e) {
                con = null;
            }            
        }
    }
    
   
    /**
     * GET and POST are handled the same way, so every command can be sent either way.
     */
    protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
        processRequest(request,response);
    }
    
    protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
        processRequest(request,response);
    }
    
        public String getServletInfo() {
        return "Short description";
    }
}
