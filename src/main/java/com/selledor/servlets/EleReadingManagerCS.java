/*
 * Serves an electronic reading-room client. Each request names an operator (`loginid`) and a
 * command (`cmdACT`). `processRequest` borrows a pooled connection, loads the operator's settings
 * through `EleReadingCSUtil` and builds a `UserSession`, then runs the branch for the command.
 * Most branches look up the reader's rule, call one `EleReadingUtil` method and rebuild its
 * upper-case XML as a lower-case `rowset` reply. The `cp` and `el` fields are set once in `init`
 * and shared by every request thread. Every reply goes through `errorXML` or `showXML`, which
 * close the writer, so each branch writes one response and stops.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.EleReadingCSCache;
import com.selledor.utils.EleReadingCSUtil;
import com.selledor.utils.EleReadingListen;
import com.selledor.utils.EleReadingUtil;
import com.selledor.utils.MD5;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EleReadingManagerCS extends HttpServlet {
	/**
	 * Connection cache shared by all requests; each request takes its own connection from it and
	 * closes that connection in the `finally` block.
	 */
	DbConnectionCache cp = null;
	/**
	 * Listener singleton started in `init` and stopped in `destroy`; it is given the same
	 * connection cache.
	 */
	EleReadingListen el=null;
	/**
	 * The cache must exist before `setDbConnection` receives it, and `logoutTimeoutRdid` runs
	 * last. Any failure becomes a `ServletException`, so the container does not put the servlet
	 * into service.
	 */
	public void init(ServletConfig config) throws ServletException {
	        super.init(config);
	        try{
	            cp = DbConnectionCache.getInstance();
	            el=EleReadingListen.getInstance();
	            el.setDbConnection(cp);
	          el.logoutTimeoutRdid();

	        }catch (Exception e) {
	                throw new ServletException(e.toString());
	        }
	}
	/**
	 * Stops the work that `init` started through `logoutTimeoutRdid`.
	 */
	public void destroy() {
		el.closeLogoutTime();
	}
    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

		// Must run before the first `getParameter` call, or parameters may already have been
		// decoded with the container's default encoding.
		req.setCharacterEncoding("UTF-8");		
		
		// These three headers stop clients and proxies from caching replies, so repeated polls
		// always reach the server.
		res.setHeader("Cache-Control", "no-cache");
    	res.setHeader("Pragma", "no-cache"); 
    	res.setDateHeader ("Expires", 0); 
    	
		String xmlString = "";
		// A missing `cmdACT` makes the first `equals` call below throw `NullPointerException`,
		// which the handler at the end turns into an error reply. A value matching no branch
		// writes no body at all.
		String cmdACT = req.getParameter("cmdACT");
		
		String loginid = req.getParameter("loginid");
		loginid = StringUtil.changeForSafeSql(loginid);
		
		UserSession us = null;
		String UserLib = "";
		Connection con=null;
		try {
			// The connection is taken before any check, so every early return still passes through
			// the `finally` block that closes it.
			con = cp.getConnection();
			EleReadingCSUtil euCS = new EleReadingCSUtil();

			if(loginid == null || loginid.equals("")){
				errorXML(res,"错误！没有指定操作员！");
				return;
			}
			// `libcode`, `userid`, `readingconfig` and `roleno` on `euCS` are only meaningful
			// after this returns true.
			boolean flag = euCS.init(con, loginid);
			
			if(! flag){
				errorXML(res,"获取电子阅览室相关参数失败！");
				return;
			}
			UserLib = euCS.libcode;
			
	        // When the cache holds no address, the session falls back to the loopback address.
	        String usIP = EleReadingCSCache.getIP();
	        if(usIP == null || usIP.equals("")){
	        	usIP = "127.0.0.1";
	        }
	        us = euCS.getUserSession(con, usIP);
	        us.setLogtab("log_cir");
			
			// Starts as the operator's role number; every branch except `isAdmin` replaces it with
			// the reader's own rule before using it.
			String readingrule=euCS.roleno;
			
			if(cmdACT.equals("login")){//读者上机
				java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String sysdateStr = "<systemtime>" + df.format(new java.util.Date()) + "</systemtime>\n";
		        
				String message = "";
				String rdid=req.getParameter("rdid");
				rdid = StringUtil.changeForSafeSql(rdid);
				
				String passwd=req.getParameter("rdpasswd");
				
				if(passwd == null){
					passwd = "";
				}
				// Single quotes are doubled; then the value is compared with `getMD5ofStr` applied
				// to the stored password. The client must therefore send that digest string, not
				// the password itself.
				passwd = passwd.replaceAll("\'", "\'\'");
		        String tmppasswd = EleReadingCSUtil.getRdpassword(con,rdid);
				// The sentinel "-1" means no password was found for the card. Both failures give
				// nearly the same text, so the reply does not show whether the card or the
				// password was wrong.
				if(tmppasswd.equals("-1")){
					message = "证号或者密码错误！";
					errorXML(res,message);
					return;
				}else{
					MD5 md5 =new MD5();
					tmppasswd = md5.getMD5ofStr(tmppasswd);
					if(!passwd.equals(tmppasswd)){
						message = "证号或者密码错误！！\n";
						errorXML(res,message);
						return;
					}
				}
				// The rule depends on the reader, the operator's library and the operator; "-1"
				// means no rule, and the reader is refused.
				readingrule = EleReadingCSUtil.getRdidRuleNo(con, rdid,UserLib,loginid);
				if(readingrule.equals("-1")){
					message = "没有找到该证号对应的读者类型所使用的电子阅览室规则，拒绝上机！！\n";
					errorXML(res,message);
					return;
				}

				// A new `EleReadingUtil` is built per request from the operator settings plus this
				// reader's rule; nothing from it outlives the request.
				EleReadingUtil eu = new EleReadingUtil(con,euCS.libcode,euCS.userid,euCS.readingconfig,readingrule);
				String ip=req.getParameter("ip");
				xmlString = eu.logOn(us,con, rdid,ip);
				
				// Each fragment runs from its opening tag to the end of its closing tag. For
				// example, "</PREPAREFEE>" is 13 characters, so adding 13 ends the substring right
				// after it; the whole fragment is then lower-cased. If a tag is absent, `indexOf`
				// gives -1, `substring` throws, and the general catch replies with an error.
				String prepayStr =(xmlString.substring(xmlString.indexOf("<PREPAREFEE>"),xmlString.indexOf("</PREPAREFEE>") + 13)).toLowerCase()+"\n";
				String sparetimeStr =(xmlString.substring(xmlString.indexOf("<SPARETIME>"),xmlString.indexOf("</SPARETIME>") + 12)).toLowerCase()+"\n";
				String focusStr =(xmlString.substring(xmlString.indexOf("<FOCUS>"),xmlString.indexOf("</FOCUS>") + 8)).toLowerCase()+"\n";
				String readerStr ="";
				// Only the tag is renamed. Adding 8 skips "<RDNAME>", so the name itself keeps its
				// original case.
				String rdnameStr = "<rdname>" +xmlString.substring(xmlString.indexOf("<RDNAME>")+ 8, xmlString.indexOf("</RDNAME>"))+"</rdname>\n";
				String moneyStr =(xmlString.substring(xmlString.indexOf("<MONEY>"),xmlString.indexOf("</MONEY>") + 8)).toLowerCase()+ "\n";
				// Adding 9 skips "<SUCCESS>", leaving only the inner text.
				String success = xmlString.substring(xmlString.indexOf("<SUCCESS>")+ 9, xmlString.indexOf("</SUCCESS>"));
				message = eu.MsgtoString();
				String state = "-1";
				// State is 0 only when the message text contains one of these two codes; otherwise
				// it stays -1.
				if (message.indexOf("ER188:上机成功!") != -1 || message.indexOf("ER132")!= -1) {
					state="0";
				}
				// `state` and `focus` are joined with no newline between them; the client reads
				// elements, not lines.
				readerStr = "<reader>\n<rdid>"+rdid+"</rdid>\n"+rdnameStr+moneyStr+prepayStr+sparetimeStr+"<state>"+state+"</state>"+focusStr+"<success>"+success+"</success>\n</reader>";
				
				String xmlStr ="<rowset>\n<message>\n<isshow>true</isshow>\n<showmsg>"
					+ eu.MsgtoString() + "</showmsg>\n</message>"+sysdateStr+readerStr+"\n</rowset>";
				showXML(res,xmlStr);
				eu = null;
				
			}else if(cmdACT.equals("logmachine")){//切换机器号
				java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String sysdateStr = "<systemtime>" + df.format(new java.util.Date()) + "</systemtime>\n";

		        String message = "";
		        us.setLogtab("log_cir");
				String rdid=req.getParameter("rdid_before");
				rdid = StringUtil.changeForSafeSql(rdid);
				String machineno=req.getParameter("machineno");
				machineno = StringUtil.changeForSafeSql(machineno);
				
				readingrule = EleReadingCSUtil.getRdidRuleNo(con, rdid,UserLib,loginid);
				if(readingrule.equals("-1")){
					message = "没有找到该证号对应的读者类型所使用的电子阅览室规则，拒绝上机！！\n";
					errorXML(res,message);
					return;
				}

				EleReadingUtil eu = new EleReadingUtil(con,euCS.libcode,euCS.userid,euCS.readingconfig,readingrule);
				xmlString = eu.logMachine(us,con, rdid,machineno);
				
				String prepayStr =(xmlString.substring(xmlString.indexOf("<PREPAREFEE>"),xmlString.indexOf("</PREPAREFEE>") + 13)).toLowerCase() + "\n";
				String sparetimeStr =(xmlString.substring(xmlString.indexOf("<SPARETIME>"),xmlString.indexOf("</SPARETIME>") + 12)).toLowerCase() + "\n";
				String focusStr =(xmlString.substring(xmlString.indexOf("<FOCUS>"),xmlString.indexOf("</FOCUS>") + 8)).toLowerCase()+ "\n";
				String readerStr ="";
				String rdnameStr = "<rdname>" +xmlString.substring(xmlString.indexOf("<RDNAME>")+ 8, xmlString.indexOf("</RDNAME>"))+"</rdname>\n";
				String moneyStr =(xmlString.substring(xmlString.indexOf("<MONEY>"),xmlString.indexOf("</MONEY>") + 8)).toLowerCase()+ "\n";
				String success = xmlString.substring(xmlString.indexOf("<SUCCESS>")+ 9, xmlString.indexOf("</SUCCESS>"));
				message = eu.MsgtoString();
				String state = "-1";

				// State is 0 only for these two message prefixes; any other outcome leaves -1.
				if(message.indexOf("RE134:机器登记成功!") != -1 || message.indexOf("RE132:该读者") != -1) {
					state="0";
				}

				
				readerStr = "<reader>\n<rdid>"+rdid+"</rdid>\n"+rdnameStr+moneyStr+prepayStr+sparetimeStr+"<state>"+state+"</state>"+focusStr+"<success>"+success+"</success>\n</reader>";
				
				String xmlStr ="<rowset>\n<message>\n<isshow>true</isshow>\n<showmsg>"
					+ eu.MsgtoString() + "</showmsg>\n</message>"+sysdateStr+readerStr+"\n</rowset>";
				showXML(res,xmlStr);
				
				eu = null;
			}else if(cmdACT.equals("getLogOutFin")){//下机费用(财务)

		        String rdid = req.getParameter("rdid");
		        rdid = StringUtil.changeForSafeSql(rdid);
		        
		        String machineno = req.getParameter("machineno");
		        machineno = StringUtil.changeForSafeSql(machineno);

				String passwd=req.getParameter("rdpasswd");
				if(passwd == null){
					passwd = "";
				}
				passwd = passwd.replaceAll("\'", "\'\'");

				String tmppasswd = EleReadingCSUtil.getRdpassword(con,rdid);
				
				String message = "";
				if(tmppasswd.equals("-1")){
					message = "证号或者密码错误！";
					errorXML(res,message);
					return;
				}else{
					MD5 md5 =new MD5();
					tmppasswd = md5.getMD5ofStr(tmppasswd);
					if(!passwd.equals(tmppasswd)){
						message = "证号或者密码错误！！\n";
						errorXML(res,message);
						return;
					}
				}

				readingrule = EleReadingCSUtil.getRdidRuleNo(con, rdid,UserLib,loginid);
				if(readingrule.equals("-1")){
					message = "没有找到该证号对应的读者类型所使用的电子阅览室规则，拒绝查看费用！！\n";
					errorXML(res,message);
					return;
				}

				EleReadingUtil eu = new EleReadingUtil(con,euCS.libcode,euCS.userid,euCS.readingconfig,readingrule);
				xmlString = eu.getLogOutFee(us,con, rdid,machineno,true);
				String prepayStr =(xmlString.substring(xmlString.indexOf("<PREPAREFEE>"),xmlString.indexOf("</PREPAREFEE>") + 13)).toLowerCase()+"\n";
				String sparetimeStr =(xmlString.substring(xmlString.indexOf("<SPARETIME>"),xmlString.indexOf("</SPARETIME>") + 12)).toLowerCase()+"\n";
				String focusStr =(xmlString.substring(xmlString.indexOf("<FOCUS>"),xmlString.indexOf("</FOCUS>") + 8)).toLowerCase()+"\n";
				String readerStr ="";
				String rdnameStr = "<rdname>" +xmlString.substring(xmlString.indexOf("<RDNAME>")+ 8, xmlString.indexOf("</RDNAME>"))+"</rdname>\n";
				String moneyStr =(xmlString.substring(xmlString.indexOf("<MONEY>"),xmlString.indexOf("</MONEY>") + 8)).toLowerCase()+ "\n";
				String startdateStr = "";
				String success = "-1";
				// Here `SUCCESS` is optional; when it is absent the reply carries "-1".
				if(xmlString.indexOf("<SUCCESS>") != -1){
					success = xmlString.substring(xmlString.indexOf("<SUCCESS>")+ 9, xmlString.indexOf("</SUCCESS>"));
				}
				// With no `LOGOUTFEE` block, state is -1 when the message contains ER121 and 0
				// otherwise. With the block, the message comes from its `MESSAGE` child, the start
				// date, end date and fee are added, and state is always 0.
				if(xmlString.indexOf("<LOGOUTFEE>") == -1){
					String state = "-1";
					message =eu.MsgtoString();
					if(message.indexOf("ER121") != -1){
							state="-1";
					}else{
						state="0";
					}
					readerStr = "<reader>\n<rdid>"+rdid+"</rdid>\n"+rdnameStr+moneyStr+prepayStr+sparetimeStr+"<state>"+state+"</state>\n"+focusStr+startdateStr+"<success>"+success+"</success>\n</reader>";
					message = eu.MsgtoString();
				}else{
					// The block is cut without lower-casing. Only its `STARTDATE`, `ENDDATE` and
					// `LOGFEE` children are lower-cased as they are extracted, and adding 12
					// covers "</LOGOUTFEE>".
					String logFeeStr =(xmlString.substring(xmlString.indexOf("<LOGOUTFEE>"),xmlString.indexOf("</LOGOUTFEE>") + 12))+"\n";
					message = logFeeStr.substring(logFeeStr.indexOf("<MESSAGE>")+ 9, logFeeStr.indexOf("</MESSAGE>"))+"\n";
					startdateStr =(logFeeStr.substring(logFeeStr.indexOf("<STARTDATE>"),logFeeStr.indexOf("</STARTDATE>") + 12)).toLowerCase()+"\n";
					String enddateStr =(logFeeStr.substring(logFeeStr.indexOf("<ENDDATE>"),logFeeStr.indexOf("</ENDDATE>") + 10)).toLowerCase()+"\n";
					String logfeeStr =(logFeeStr.substring(logFeeStr.indexOf("<LOGFEE>"),logFeeStr.indexOf("</LOGFEE>") + 9)).toLowerCase()+"\n";
					readerStr = "<reader>\n<rdid>"+rdid+"</rdid>\n"+rdnameStr+moneyStr+prepayStr+sparetimeStr+"<state>0</state>\n"+focusStr+startdateStr+enddateStr+logfeeStr+"<success>"+success+"</success>\n</reader>";
				}
				java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String sysdateStr = "<systemtime>" + df.format(new java.util.Date()) + "</systemtime>\n";
		        String xmlStr ="<rowset>\n<message>\n<isshow>true</isshow>\n<showmsg>"
					+ message + "</showmsg>\n</message>"+sysdateStr+readerStr+"\n<machineno>"+machineno+"</machineno>\n</rowset>";
				showXML(res,xmlStr);

				eu = null;
			}else if(cmdACT.equals("logout")){//下机

		        String rdid = req.getParameter("rdid");
		        rdid = StringUtil.changeForSafeSql(rdid);
		        
		        String machineno=req.getParameter("machineno");
		        machineno = StringUtil.changeForSafeSql(machineno);

				String message = "";
				readingrule = EleReadingCSUtil.getRdidRuleNo(con, rdid,UserLib,loginid);
				if(readingrule.equals("-1")){
					message = "没有找到该证号对应的读者类型所使用的电子阅览室规则，拒绝下机！！\n";
					errorXML(res,message);
					return;
				}
				EleReadingUtil eu = new EleReadingUtil(con,euCS.libcode,euCS.userid,euCS.readingconfig,readingrule);
				xmlString = eu.doLogOut(us,con,rdid, "rdid",machineno, 4);
				String prepayStr =(xmlString.substring(xmlString.indexOf("<PREPAREFEE>"),xmlString.indexOf("</PREPAREFEE>") + 13)).toLowerCase()+"\n";
				String sparetimeStr =(xmlString.substring(xmlString.indexOf("<SPARETIME>"),xmlString.indexOf("</SPARETIME>") + 12)).toLowerCase()+"\n";
				String focusStr =(xmlString.substring(xmlString.indexOf("<FOCUS>"),xmlString.indexOf("</FOCUS>") + 8)).toLowerCase()+"\n";
				String readerStr ="";
				String rdnameStr = "<rdname>" +xmlString.substring(xmlString.indexOf("<RDNAME>")+ 8, xmlString.indexOf("</RDNAME>"))+"</rdname>\n";
				String moneyStr =(xmlString.substring(xmlString.indexOf("<MONEY>"),xmlString.indexOf("</MONEY>") + 8)).toLowerCase()+ "\n";
				String startdateStr = "";
				String success = "-1";
				message = eu.MsgtoString();
				String state = "-1";
					// The first matching code wins: ER121 gives -1, ER132 or RE135 gives 0, ER199
					// or ER136 gives 1. With no match, state stays -1.
					if(message.indexOf("ER121") != -1){
							state="-1";
					}else if(message.indexOf("ER132") != -1 || message.indexOf("RE135") != -1){
							state="0";
					}else if (message.indexOf("ER199") != -1 || message.indexOf("ER136") != -1){
							state="1";
					}
				// Only the exact text "<SUCCESS>1</SUCCESS>" selects the fee branch. Otherwise
				// `success` is read only if "SUCCESS" appears anywhere, and defaults to "-1".
				if(xmlString.indexOf("<SUCCESS>1</SUCCESS>") == -1){
					if(xmlString.indexOf("SUCCESS") != -1){
						success = xmlString.substring(xmlString.indexOf("<SUCCESS>")+ 9, xmlString.indexOf("</SUCCESS>"));
					}
					readerStr = "<reader>\n<rdid>"+rdid+"</rdid>\n"+rdnameStr+moneyStr+prepayStr+sparetimeStr+"<state>"+state+"</state>\n"+focusStr+startdateStr+"<success>"+success+"</success>\n</reader>";
				}else{
					// On success, state is forced to 1 whatever the message mapping gave, and the
					// current charge is reported as the fee.
					state="1";
					String logfeeStr =(xmlString.substring(xmlString.indexOf("<CURRENTFIN>"),xmlString.indexOf("</CURRENTFIN>") + 13)).toLowerCase()+ "\n";
					// the tag was lowercased above, so rename the lowercase form
					logfeeStr = logfeeStr.replaceAll("currentfin", "logfee");
					success = xmlString.substring(xmlString.indexOf("<SUCCESS>")+ 9, xmlString.indexOf("</SUCCESS>"));
					prepayStr =(xmlString.substring(xmlString.indexOf("<PREPAREFEE>"),xmlString.indexOf("</PREPAREFEE>") + 13)).toLowerCase()+"\n";
					
					readerStr = "<reader>\n<rdid>"+rdid+"</rdid>\n"+rdnameStr+moneyStr+prepayStr+sparetimeStr+"<state>"+state+"</state>\n"+focusStr+logfeeStr+"<success>"+success+"</success>\n</reader>";
				}

				java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String sysdateStr = "<systemtime>" + df.format(new java.util.Date()) + "</systemtime>\n";
		        String xmlStr ="<rowset>\n<message>\n<isshow>true</isshow>\n<showmsg>"
					+message + "</showmsg>\n</message>"+sysdateStr+readerStr+"\n<machineno>"+machineno+"</machineno>\n</rowset>";
				showXML(res,xmlStr);
				
				eu = null;
			}else if(cmdACT.equals("isReaderOverTime")){//判断是否超时
		        String rdid=req.getParameter("rdid");
		        rdid = StringUtil.changeForSafeSql(rdid);

		        readingrule = EleReadingCSUtil.getRdidRuleNo(con, rdid,UserLib,loginid);
				if(readingrule.equals("-1")){
					String message = "没有找到该证号对应的读者类型所使用的电子阅览室规则，错误！！\n";
					errorXML(res,message);
					return;
				}

				EleReadingUtil eu = new EleReadingUtil(con,euCS.libcode,euCS.userid,euCS.readingconfig,readingrule);
				xmlString = eu.isReaderOverTime(con,rdid);

				showXML(res,xmlString);
				
				eu = null; 
			}else if(cmdACT.equals("isAdmin")){//判断是否管理员密码
		        String passwd=req.getParameter("passwd");
				if(passwd == null){
				    passwd = "";
				}
				passwd=passwd.replaceAll("\'", "\'\'");
		    	String tmppasswd = EleReadingCSUtil.getAdminpassword(con,loginid);
		    	String message = "";
		    	if(tmppasswd.equals("-1")){
		    	    message = "账号或者密码错误！";
		    	    errorXML(res,message);
		    	    return;
		    	}else{
		    	    tmppasswd = tmppasswd.toUpperCase();
		    	    if(!passwd.equals(tmppasswd)){
		    	        message = "账号或者密码错误！！\n";
		    	        errorXML(res,message);
		    	        return;
		    	    }
		    	}
		    	message = "登录成功！";
		    	errorXML(res,message);
			}
		} catch (NullPointerException y) {
			errorXML(res,"异常！" + y.getMessage());
		} catch (Exception e) {
			errorXML(res,"异常！" + e.toString());
			throw new ServletException(e.toString());
		}finally{
		    // A failure while closing is only printed; the reply already written is unaffected.
		    try{
			    if (con != null && !con.isClosed()) {
			    	con.close();
				}
			}catch (SQLException e) {
				System.out.println("关闭连接出错：" + e.toString());
			}
		}
	}
	
	/**
	 * Status is 200 even for errors; the client tells failure from success by the content. Closing
	 * the writer means no second reply can follow in the same request.
	 */
	public void errorXML(HttpServletResponse res,String message) throws IOException{
		res.setStatus(200);
		res.setContentType("text/xml; charset=GB2312"); 
		PrintWriter out = res.getWriter();
		java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sysdateStr = "<systemtime>" + df.format(new java.util.Date()) + "</systemtime>\n";
		out.print("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n"
				+"<rowset>\n"
				+"<message>\n"
				+"<isshow>true</isshow>\n"
				+"<showmsg>"
				+message
				+"</showmsg>\n"
				+"</message>\n"
				+sysdateStr
				+"\n</rowset>");		
		out.close();
	}
	
	/**
	 * `xmlStr` must not carry its own XML declaration, because one is always prepended here.
	 */
	public void showXML(HttpServletResponse res,String xmlStr) throws IOException{
		res.setStatus(200);
		res.setContentType("text/xml; charset=GB2312");
		PrintWriter out = res.getWriter();
		out.print("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n" + xmlStr);
		out.close();
	}
	
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST are handled identically, so parameters may come from the query string or a
        // form body.
        processRequest(request, response);
    } 

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }
}
