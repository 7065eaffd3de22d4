/*
 * Serves the electronic reading room through one entry point that takes every GET and POST, reads
 * the cmdACT parameter and dispatches through a long if/else chain. The commands cover
 * registration and log-off, overtime lists, history search and Excel export, statistics, and
 * maintenance of rules, machines and per-library configuration. Each request first needs a
 * UserSession stored under the session attribute "op", then borrows one connection from the
 * DbConnectionCache obtained in init. Most branches check a named privilege, build SQL or call
 * EleReadingUtil, and render XML either through a named XSL stylesheet or as raw XML with session
 * data merged in. The finally block releases the connection whichever branch ran, and numeric form
 * values pass through num before being spliced into SQL.
 */
package com.selledor.servlets;

import com.selledor.utils.DBsta;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.EleReadingUtil;
import com.selledor.utils.StringUtil;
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

public class EleReadingManager extends HttpServlet {
	 /**
	  * Shared by every request thread. It is assigned once in init, which the container calls
	  * before any request, and only read afterwards; each request takes its own Connection from it
	  * rather than holding one in a field.
	  */
	 DbConnectionCache cp; //数据池类
	 public EleReadingManager() { }

	//初始化
	 public void init(ServletConfig config) throws ServletException {
	        super.init(config);
	        try	{
	           // Any failure to reach the pool is rethrown as ServletException. The servlet then
	           // never enters service, so processRequest never runs with cp still null.
	           cp = DbConnectionCache.getInstance();		   
	        }	catch (Exception e)	{
	            throw new ServletException(e.toString());
	        }		
	    }        
	  /**
	   * Nothing is released here because connections are closed per request in processRequest's
	   * finally block.
	   */
	  public void destroy() { 	    
	  }
	//处理 
	  
	  protected void processRequest( HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException	
      {
	   	  String xmlString,retString;
	   	  // This must come before the first getParameter call. Once parameters are parsed, the
	   	  // container has already decoded them, and Chinese form values such as messages or names
	   	  // would arrive garbled.
	   	  req.setCharacterEncoding("UTF-8");
	   	  res.setHeader("Cache-Control","no-cache");
	   	  res.setHeader("Pragma","no-cache");
	   	  res.setDateHeader ("Expires", 0);
	   	  xmlString="";
	   	  retString="";
		   	  
		   	  //命令参数
		   	  
		   	  String cmdACT = req.getParameter("cmdACT");					   	    	   	  
		   	  // sql, mod and xsl start as request values, but most branches overwrite them. The
		   	  // update and delete branches never assign mod, so the request's own mod value
		   	  // reaches doDML there.
		   	  String sql=req.getParameter("sql");
		   	  String mod=req.getParameter("mod");
		   	  String xsl=req.getParameter("xsl");
		   	  
		   	  //session取得初始化参数
		   	  UserSession us=null;
				// getSession(true) creates a session when none exists. A new session has no "op"
				// attribute, so a client that has not logged in is always sent to the redirect
				// below.
				HttpSession session = req.getSession(true);
				us = (UserSession)session.getAttribute("op");
				
				// The redirect happens before any connection is borrowed, so this early return has
				// nothing to release.
				if (us==null){
					res.sendRedirect("noLogin.html");
					return;
				}	
				String loginid=us.getLoginID();
				String UserLib=us.getLibcode();
				String sessionXML=us.getSessionXML();
				// The UserSession object lives across requests, so this resets any log table left
				// by an earlier request to log_sys. The circulation branches below switch it to
				// log_cir before their work.
				us.setLogtab("log_sys");
				Connection con=null;
				// Every branch runs inside this try, so the finally block closes con on every
				// path. This includes the early returns, which pass through finally after their
				// own explicit close; the isClosed check there prevents a second close.
				try {
					con = cp.getConnection();
					//电子阅览室系统参数
					String readingrule = req.getParameter("readingrule");
					// When the page sends no rule number, the operator's default rule is looked up
					// on this connection. Every later branch and every EleReadingUtil built below
					// therefore sees a rule value.
					if(readingrule==null){
						readingrule=EleReadingUtil.getDefaultRuleno(con,loginid);
					}
					//初始化电子阅览室界面
					if (cmdACT.equals("initPage")){
						// Each branch follows the same pattern: without the privilege it renders
						// an error page, closes con itself and returns; otherwise it does its work
						// and lets the finally block close con.
						if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
							con.close();
							return;
						}else{
							xsl="EleReadingRegister.xsl"; 	
							// A new EleReadingUtil is built per request, bound to this connection,
							// library, operator and rule. No helper state therefore survives
							// between requests, and setting eu to null afterwards only drops the
							// local reference.
							EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid, readingrule);
							xmlString=eu.wrapReturn(con,0,"rdid", "",sessionXML);
							xmlUtils.showXSLPage(res,xmlString,xsl);
							eu=null;
						}
					}else if (cmdACT.equals("login")){
						//电子阅览室登记
						if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
							con.close();
							return;
						}else{
							us.setLogtab("log_cir");
							xsl="EleReadingRegister.xsl"; 	
							String rdid=req.getParameter("rdid");
							if(rdid==null)rdid="";
							// The reader number defaults to an empty string when absent and goes
							// through changeForSafeSql before logOn receives it.
							rdid=StringUtil.changeForSafeSql(rdid);
							EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid, readingrule);
							xmlString=eu.logOn(us,con,rdid);
							xmlUtils.showXSLPage(res,xmlString,xsl);
							eu=null;
						}
					}else if (cmdACT.equals("logmachine")){
						//电子阅览室登记
						if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
							con.close();
							return;
						}else{
							us.setLogtab("log_cir");
							xsl="EleReadingRegister.xsl"; 	
							// This command takes the reader number from rdid_before rather than
							// rdid, together with the machine number chosen on the page.
							String rdid=req.getParameter("rdid_before");
							if(rdid==null)rdid="";
							rdid=StringUtil.changeForSafeSql(rdid);
							String machineno=req.getParameter("machineno");
							if(machineno==null)machineno="";
							EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid, readingrule);
							xmlString=eu.logMachine(us,con,rdid, machineno);
							xmlUtils.showXSLPage(res,xmlString,xsl);
							eu=null;
						}
					}else if(cmdACT.equals("getLogOutFin")){
						if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
							con.close();
							return;
						}else{
							us.setLogtab("log_cir");
							xsl="EleReadingRegister.xsl"; 
							String rdid=req.getParameter("rdid");
							if(rdid==null)rdid="";
							rdid=StringUtil.changeForSafeSql(rdid);
							String machineno=req.getParameter("machineno");
							if(machineno==null)machineno="";
							int isCanCheck=1;
							// CHECKVAL carries 1 when the operator holds
							// EleReadingManager_changeAccount and 0 otherwise, so the stylesheet
							// can decide what to offer on the log-off form.
							if (!us.hasPriv("EleReadingManager_changeAccount")){
								isCanCheck=0;
							}
							EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid, readingrule);
							xmlString=eu.getLogOutFee(us,con,rdid,machineno,false);
							// replaceAll inserts the CHECKVAL element before every closing RETURN
							// tag. The pattern contains no regex metacharacters, so it matches the
							// tag literally; if the result has no RETURN element, nothing is
							// added.
							xmlString=xmlString.replaceAll("</RETURN>","<CHECKVAL>"+isCanCheck+"</CHECKVAL>"+"</RETURN>");
							xmlUtils.showXSLPage(res,xmlString,xsl);	
							eu=null;
						}
					}else if(cmdACT.equals("allLogOut")){
						//电子阅览室登记
						if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");
							con.close();
							return;
						}else{
							us.setLogtab("log_cir");
							xsl="EleReadingRegister.xsl";

							System.out.println("开始全部下机");

							EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid,readingrule);
							System.out.println("初始化Util完成"+UserLib+","+loginid+","+readingrule);
							// doAllLogOut gets the rule number both through the constructor and as
							// an argument, and its returned XML is rendered directly. The console
							// lines around it trace start, helper setup and finish.
							String restr=eu.doAllLogOut(us,con,readingrule);
							System.out.println("全部下机完成" + restr);
							xmlUtils.showXSLPage(res,restr,xsl);
							eu=null;
						}
					}else if(cmdACT.equals("logout")){
						//电子阅览室登记
						if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限!");
							con.close();
							return;
							}else{
								us.setLogtab("log_cir");
								xsl="EleReadingRegister.xsl"; 
								String rdid=req.getParameter("rdid");
								if(rdid==null)rdid="";
								rdid=StringUtil.changeForSafeSql(rdid);
								String machineno=req.getParameter("machineno");
								if(machineno==null)machineno="";
								String rowid=req.getParameter("rowid");
								if(rowid==null)rowid="";								
								String log_fee=req.getParameter("logfee");
								// A missing fee counts as 0.0. A non-numeric value such as "abc"
								// throws NumberFormatException, which is not a
								// NullPointerException, so it reaches the generic handler and
								// becomes a ServletException.
								if(log_fee==null)log_fee="0";
								double logfee=Double.parseDouble(log_fee);
								String sFocus=req.getParameter("sFocus");
								if(sFocus==null)sFocus="";
								
								EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid, readingrule);
								us.setLogtab("log_cir");
								// The rowid, fee, reader, focus and machine values come straight
								// from the form; doLogOut produces the XML for the registration
								// stylesheet.
								xmlString=eu.doLogOut(us,con,rowid,logfee,rdid,sFocus,machineno,false,1);
							    xmlUtils.showXSLPage(res,xmlString,xsl);
							    eu=null;
							}
						
							//显示超时未下机的名单
						}else if(cmdACT.equals("inShowOverTimePage")){
							//电子阅览室登记
							if (!us.hasPriv("EleReadingUtil_login")) {
								xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
								con.close();
								return;
							}else{
								xsl="ShowReadingState.xsl"; 
								// No query runs here. The page gets only the session XML and the
								// current rule number wrapped in RETURN inside ROWSET.
								xmlUtils.showXSLPage(res,"<ROWSET>"+sessionXML+"<RETURN><READINGRULENO>"+readingrule+"</READINGRULENO></RETURN></ROWSET>",xsl);
							}
						}else if(cmdACT.equals("showOverTime")){
							//电子阅览室登记
							if (!us.hasPriv("EleReadingUtil_login")) {
								xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
								con.close();
								return;
							}else{
								xsl="ShowReadingState.xsl"; 
								EleReadingUtil eu=new EleReadingUtil(con,UserLib,loginid, readingrule);
								// The overtime readers from getOverTimeReader and the session XML
								// are concatenated into one ROWSET for ShowReadingState.xsl.
								xmlUtils.showXSLPage(res,"<ROWSET>"+	eu.getOverTimeReader(con)+sessionXML+"</ROWSET>",xsl);
							}
						}else if(cmdACT.equals("eleReadingSearch_in")){
							if (!us.hasPriv("EleReadingUtil_login")) {
								xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
								con.close();
								return;
							}else{
								// This is the search entry page: an empty ROWSET with the session
								// merged in. The branch closes con and returns itself, so the
								// shared code below is skipped.
								xmlString="<ROWSET></ROWSET>";
								xsl="EleReadingSearch.xsl"; 	
								xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
								xmlUtils.showXSLPage(res,xmlString,xsl);
								con.close();
								return;	
							}
						}else if(cmdACT.equals("eleReadingSearch")){
							//历史查询
							if (!us.hasPriv("EleReadingUtil_login")) {
								xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
								con.close();
								return;
							}else{
							    xsl="EleReadingSearch.xsl";
							    String filter= EleReadingUtil.initStr(req.getParameter("filter"));
							    String selecttype= EleReadingUtil.initStr(req.getParameter("selecttype"));
							    String startData= EleReadingUtil.initStr(req.getParameter("STARDATA"));
							    String endData= EleReadingUtil.initStr(req.getParameter("ENDDATA"));
							    EleReadingUtil.initStr(req.getParameter("STARDATE1"));
							    EleReadingUtil.initStr(req.getParameter("ENDDATE1"));
							    String isChangePage = EleReadingUtil.initStr(req.getParameter("isChangePage"));
							    String dueDateSql = EleReadingUtil.initStr(req.getParameter("dueDateSql"));
							    // When isChangePage is "1", the posted filter is used unchanged.
							    // Otherwise the type/date clause and dueDateSql are appended.
							    // Because the final filter is echoed back in FILTER below, posting
							    // it again with isChangePage 1 keeps the clause from being added
							    // twice.
							    if(!isChangePage.equals("1")){
							    String whereStr= EleReadingUtil.eleReadingSearchWhereStr(selecttype,startData, endData);
							filter=filter+whereStr+dueDateSql;
							}
							String libStr="";
					// Any library code other than "999" limits rows to the operator's library;
					// "999" adds no library condition at all.
					if(!UserLib.equals("999")){
						libStr=" e.libcode='"+UserLib+"'";
					}
					String selStr="select e.rowid,e.machineno,e.fee,e.states,e.libcode,to_char(e.startdate,'YYYY-MM-DD HH24:MI:SS') as startdate,to_char(e.enddate,'YYYY-MM-DD HH24:MI:SS') as enddate,e.regman,e.ruleno,r.rdid,r.rdname,r.rdtype,r.rdlib,r.rdunit,r.rdphone,r.rdemail,r.rdcfstate from reader r,p_elereading e";
					// The Oracle (+) marks an outer join on reader, so every p_elereading row is
					// listed even when its rdid has no reader row; the reader columns are then
					// null.
					String lastStr=" r.rdid(+)=e.rdid order by e.startdate desc";
					// The filter is expected to start with " and". substring(4) drops those four
					// characters and keeps the following space, so " and e.states=0" becomes "
					// e.states=0". The library condition is then joined with " and " only when
					// both parts are non-empty.
					String wherepart=(filter.length() > 4 ? filter.substring(4) : "") +(filter.equals("")||libStr.equals("") ? libStr : " and "+libStr);
					// Worked example: with UserLib "999" and an empty filter, wherepart is empty
					// and the query ends "where  r.rdid(+)=e.rdid order by e.startdate desc". With
					// library "01" and the same filter, it ends "where  e.libcode='01' and
					// r.rdid(+)=...".
					sql=selStr+" where "+wherepart+(wherepart.equals("")?"":" and ")+lastStr;
					// The page parameter is 1-based and xmlAdmin gets a 0-based index: showpage=3
					// passes 2, and CURPAGE below adds the 1 back. A missing or non-numeric
					// showpage throws NumberFormatException and ends as a ServletException.
					int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
                    xmlString = DbUtil.xmlAdmin(con,sql, xsl, 20, showpage);
					String message="";
					String xmlHeader="<?xml version='1.0'?><?xml-stylesheet href=\"EleReadingSearch.xsl\" type=\"text/xsl\"?>";
					// xmlAdmin signals a database error with "-1" or "-2" and an empty result with
					// "0". In each case the body is replaced by an empty ROWSET headed by a
					// stylesheet instruction, so the page still renders.
					if( xmlString.equals("-1") || xmlString.equals("-2")) 
					{message="数据库出错!";xmlString=xmlHeader+"<ROWSET></ROWSET>";}
					else 	if	(xmlString.equals("0"))  { message="符合条件的记录不存在!"; xmlString=xmlHeader+"<ROWSET></ROWSET>";}
			 		
					xmlString=xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>"+(showpage+1)+"</CURPAGE>");
					xmlString=xmlUtils.xmlMerg(xmlString,"\n<SELECTTYPE>"+selecttype+"</SELECTTYPE>");
					// These values are read raw from the request. A missing parameter concatenates
					// as the text "null" inside the element.
					xmlString=xmlUtils.xmlMerg(xmlString,"\n<STARDATA>"+req.getParameter("STARDATA")+"</STARDATA>");
					xmlString=xmlUtils.xmlMerg(xmlString,"\n<ENDDATA>"+req.getParameter("ENDDATA")+"</ENDDATA>");
					xmlString=xmlUtils.xmlMerg(xmlString,"<STARDATE1>"+req.getParameter("STARDATE1")+"</STARDATE1>");
					xmlString=xmlUtils.xmlMerg(xmlString,"<ENDDATE1>"+req.getParameter("ENDDATE1")+"</ENDDATE1>");
					// The filter holds SQL with quotes and possibly comparison operators. CDATA
					// keeps characters such as '<' and '&' from breaking the XML while the text
					// round-trips to the next page request.
					xmlString=xmlUtils.xmlMerg(xmlString,"\n<FILTER><![CDATA["+filter+"]]></FILTER>");
					xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
	    			xmlUtils.showXMLPage(res,xmlString);
			    	con.close();
					return;		
							}
						}else if(cmdACT.equals("eleReadingExcel")){
							//历史查询生成Excel
							if (!us.hasPriv("EleReadingUtil_login")) {
								xmlUtils.errorHTML(res, "您没有电子阅览室登记的权限！");
								xmlString = "您没有电子阅览室登记的权限！";
								con.close();
								return;
							}else{
						try{
						    String filter= EleReadingUtil.initStr(req.getParameter("filter"));
						    String selecttype= EleReadingUtil.initStr(req.getParameter("selecttype"));
						    String startData= EleReadingUtil.initStr(req.getParameter("STARDATA"));
						    String endData= EleReadingUtil.initStr(req.getParameter("ENDDATA"));
						    String isChangePage = EleReadingUtil.initStr(req.getParameter("isChangePage"));
						    // The Excel export builds the same where clause as the search, except
						    // that dueDateSql is never appended and no paging applies. All
						    // matching rows go to one file.
						    if(!isChangePage.equals("1")){
						    String whereStr= EleReadingUtil.eleReadingSearchWhereStr(selecttype,startData, endData);
						    filter=filter+whereStr;
						    }
						    String libStr="";
							if(!UserLib.equals("999")){
								libStr=" e.libcode='"+UserLib+"'";
							}
							// The select list and the fieldName labels below are positional:
							// nineteen columns, nineteen labels. Adding or moving a column means
							// changing the label at the same position.
							String selStr="select e.machineno,e.fee,e.states,e.libcode,to_char(e.startdate,'YYYY-MM-DD HH24:MI:SS') as startdate,to_char(e.enddate,'YYYY-MM-DD HH24:MI:SS') as enddate,e.regman,e.ruleno,r.rdid,r.rdname,r.rdtype,r.rdlib,r.rdunit,r.rdaddress,r.rdphone,r.rdemail,r.rdcfstate,r.rdloginid,e.rowid from reader r,p_elereading e";
							String lastStr=" r.rdid(+)=e.rdid order by e.startdate desc";
							String wherepart=(filter.length() > 4 ? filter.substring(4) : "") +(filter.equals("")||libStr.equals("") ? libStr : " and "+libStr);
							sql=selStr+" where "+wherepart+(wherepart.equals("")?"":" and ")+lastStr;
							String title = "上机记录清单";
							String fieldName = "机器号,上机收费,上机状态(1下机0上机中-1取消),上机分馆,上机时间,下机时间,登记人员,上机规则,读者证号,读者姓名,读者类型,开户馆,单位,地址,电话,email,证状态,手机," +
								"rowid";//导出excel的字段				
							// saveList returns the whole sheet as one string. It is sent as an
							// attachment named report.xls with the spreadsheet content type set
							// before the stream is opened.
							xmlString=DBsta.saveList(con, sql, title, fieldName);
							res.setHeader("Content-disposition", "attachment;filename=report.xls");		
							res.setContentType("application/vnd.ms-excel");
							res.setHeader("Cache-Control","no-cache");
							ServletOutputStream servletOut = res.getOutputStream();
							servletOut.flush();	
							// getBytes() without arguments encodes with the platform default
							// charset, so the bytes in the file depend on the server's default
							// encoding.
							byte b[] = xmlString.getBytes(); 						
							servletOut.write(b);
							servletOut.close();
							//释放内存空间
							xmlString = null;
							b = null;
							// Dropping both references and calling System.gc only asks the JVM to
							// reclaim the large string and byte array; collection is not
							// guaranteed.
							System.gc();
						}catch(OutOfMemoryError out){
							System.out.println("输出excel超出JVM内存："+out.toString());							
							xmlUtils.errorHTML(res,"查询记录量太大,超出系统内存，请重新定制查询条件!");
					    }								
							}
						}else if(cmdACT.equals("editEleReading")){
							//电子阅览室上机记录维护,查询界面
						if(!us.hasPriv("EleReadingManager_editEleReading")){
							xmlUtils.errorHTML(res,"您没有电子阅览室上机记录维护的权限！");	
							con.close();
							return;
						}else{
							xsl = "editEleReading.xsl";
							String rowid = req.getParameter("ROWID");
							// The record is selected by rowid. Outside library "999" it is also
							// matched by the operator's library, so a rowid from another library
							// returns no row.
							sql = "select a.rowid,a.RDID,a.LIBCODE,a.MACHINENO,to_char(a.STARTDATE,'YYYY-MM-DD HH24:MI:SS') as STARTDATE,"+
							"to_char(a.ENDDATE,'YYYY-MM-DD HH24:MI:SS') as ENDDATE,a.FEE,a.REGMAN,a.RULENO,a.STATES " +
							"from P_elereading a " +
							"where a.rowid='" + StringUtil.changeForSafeSql(rowid) + "' ";
							if(!UserLib.equals("999"))
						    	sql += " and a.libcode='" + UserLib + "'";
							// Queries joined by "]]" are handed to doSEL together in batchXSL
							// mode. The second query supplies the library code/name pairs for
							// editEleReading.xsl.
							sql += "]]select libcode,SIMPLENAME from p_libcode";							
							mod = "batchXSL";
							xmlString = DbUtil.doSEL(con,sql,mod,xsl);
							xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
							xmlUtils.showXMLPage(res,xmlString);
						}
					}else if(cmdACT.equals("updateEleReading")){
						//电子阅览室上机维护界面中的"修改记录"
						if(!us.hasPriv("EleReadingManager_editEleReading")){
							xmlUtils.errorHTML(res,"您没有电子阅览室上机记录维护的权限！");	
							con.close();
							return;
						}else{
							String rowid = StringUtil.changeForSafeSql(req.getParameter("ROWID"));
							String rdid = StringUtil.changeForSafeSql(req.getParameter("RDID"));
							String libcode=StringUtil.changeForSafeSql(req.getParameter("LIBCODE"));
							String machineno = StringUtil.changeForSafeSql(req.getParameter("MACHINENO"));
							String startdate = StringUtil.changeForSafeSql(req.getParameter("STARTDATE"));
							String enddate = StringUtil.changeForSafeSql(req.getParameter("ENDDATE"));
							// An empty end date writes SQL NULL; any other value must match
							// YYYY-MM-DD HH24:MI:SS, or the database rejects the update and doDML
							// reports the failure.
							if(enddate.equals("")){
							     enddate="null";
							}else{
							     enddate="to_date('"+enddate+"','YYYY-MM-DD HH24:MI:SS')";	
							}
							// num only checks the text. "12.5" or "-3" passes unchanged, while
							// "abc" throws IllegalArgumentException, which the generic handler
							// turns into a ServletException before any SQL runs.
							String fee = num(req.getParameter("FEE"));
							String regman = StringUtil.changeForSafeSql(req.getParameter("REGMAN"));
							String ruleno = StringUtil.changeForSafeSql(req.getParameter("RULENO"));
							String states = num(req.getParameter("STATES"));
							// This comes after num because num returns null and empty input
							// unchanged, and both must become SQL NULL for fee. A null states
							// value concatenates as the text null, which SQL also reads as NULL.
							if(fee == null || fee.equals("")) fee = "null";
							sql = "update p_elereading "+
								  "set rdid='" + rdid + "',libcode='" + libcode + "',machineno='" + machineno + "'" +
								  ",startdate=to_date('" + startdate + "','YYYY-MM-DD HH24:MI:SS'),enddate=" + enddate + 
								  ",fee=" + fee + ",regman='" + regman + "',ruleno='" + ruleno + "',states=" + states + " " +	
								  " where rowid='" + rowid + "'";
							retString = DbUtil.doDML(con,sql,mod);
							// matches with the pattern "-1" succeeds only when the whole result is
							// exactly "-1", so any other return value counts as success.
							if(retString.matches("-1")){
								xmlUtils.errorHTML(res,"修改记录操作失败!");
							    con.close();
							    return;
							}else{		    	
						    	//操作日志
						    	us.setLogtab("log_cir");
						    	// The log entry is built from RDID_OLD, LIBCODE_OLD and
						    	// STARTDATE_OLD posted by the form, not from the values just
						    	// written.
						    	us.log(con,"40e02","",req.getParameter("RDID_OLD"),req.getParameter("LIBCODE_OLD"),req.getParameter("STARTDATE_OLD"));   	
						    	xmlUtils.errorHTML(res,"修改记录操作成功!");
						    	con.close();
							    return;
							}	
						}
					}else if(cmdACT.equals("deleteEleReading")){
						//电子阅览室上机维护界面中的"删除记录"
						if(!us.hasPriv("EleReadingManager_editEleReading")){
							xmlUtils.errorHTML(res,"您没有电子阅览室上机记录维护的权限！");	
							con.close();
							return;
						}else{
							String rowid = req.getParameter("ROWID");		
							sql = "delete from p_elereading where rowid ='" + StringUtil.changeForSafeSql(rowid) + "'";
							retString = DbUtil.doDML(con,sql,mod);
							if(retString.matches("-1")){
								xmlUtils.errorHTML(res,"修改记录操作失败!");
							    con.close();
							    return;
							}else{		    	
						    	//操作日志
						    	us.setLogtab("log_cir");
						    	// Deletion is logged under its own code with the same _OLD
						    	// parameters, and con is closed explicitly before returning.
						    	us.log(con,"40e03","",req.getParameter("RDID_OLD"),req.getParameter("LIBCODE_OLD"),req.getParameter("STARTDATE_OLD"));   	
						    	xmlUtils.errorHTML(res,"修改记录操作成功!");
						    	con.close();
							    return;
							}	
						}						
					}else if(cmdACT.equals("eleReadingStat_in")){
						//统计表格初始化
						if(!us.hasPriv("EleReadingUtil_login")){
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
							con.close();
							return;
						}else{
							String startData = req.getParameter("STARDATA");
							String endData = req.getParameter("ENDDATA");
							String selLib = req.getParameter("LIBCODE");
							if(UserLib.equals("999"))
								sql = "select libcode,simplename from p_libcode";
							else
								sql = "select libcode,simplename from p_libcode]]select readertype,descripe from p_rctype where libcode='999' or libcode='"+UserLib+"'";
							// rownum<1 makes the first query return no rows, so the initial
							// statistics page opens with an empty result followed by the lookup
							// lists.
							sql = "select rdid from p_elereading where rownum<1]]" + sql;
							xsl = "EleReadingSta.xsl";
							mod = "batchXSL";
							xmlString = DbUtil.doSEL(con,sql,mod,xsl);
							// The session XML is rebuilt locally for this response only. The
							// echoed dates and the selected library go back to EleReadingSta.xsl,
							// and missing parameters show as the text null.
							sessionXML = "<SESSION>\n" +
							"<STYLE>" + us.getStyle() + "</STYLE>\n" +
							"<LIBCODE>" + UserLib + "</LIBCODE>\n" +
							"<STARDATA>" + startData + "</STARDATA>\n" +
							"<ENDDATA>" + endData + "</ENDDATA>\n" +
							"<MESSAGE>" + "</MESSAGE>\n" +
							"<SELLIB>" + selLib + "</SELLIB>\n" +
							"</SESSION>";
							xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
							xmlUtils.showXMLPage(res,xmlString);	
						}
					}else if(cmdACT.equals("eleReadingStat")){
						//统计
						if(!us.hasPriv("EleReadingUtil_login")){
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");	
							con.close();
							return;
						}else{
							String startData = req.getParameter("STARDATE");
							String endData = req.getParameter("ENDDATE");
							String selLib = req.getParameter("LIBCODE");	
							String isReReader=req.getParameter("isReReader");
							String countStr="*";
							// With isReReader equal to "1", each reader is counted once per
							// library via count(distinct rdid); otherwise every session row is
							// counted.
							if(isReReader!=null){
								if(isReReader.equals("1")){
									countStr="distinct rdid";
								}
							}
							String whereStr="";
							// Adding 1 to the end date in Oracle moves the bound one day later, so
							// sessions that start at any time on the end day are included.
							whereStr=" (startdate between to_date('"+StringUtil.changeForSafeSql(startData)+"','YYYY-MM-DD') and to_date('"+StringUtil.changeForSafeSql(endData)+"','YYYY-MM-DD')+1)";
							// A selected library restricts counts to readers whose home library
							// (rdlib) is that code. Rows stay grouped by the library where each
							// session took place.
							if((selLib != null) && (!selLib.equals(""))) whereStr+=(whereStr.equals("")?"":" and")+" rdid in(select rdid from reader where rdlib='"+StringUtil.changeForSafeSql(selLib)+"')";
							if(!UserLib.equals("999")){
								// whereStr is never empty here, so it always gets the " and "
								// prefix after the operator's library condition. Likewise the
								// "999" branch always gets " where ".
								whereStr=(whereStr.equals("") ? "" : " and ")+whereStr;
								sql = "select libcode,count("+countStr+") as num from p_elereading where libcode='"+UserLib+"'" + whereStr + " group by libcode]]select libcode,simplename from p_libcode";	
							}else{
								whereStr=(whereStr.equals("") ? "" : " where ")+whereStr;
								sql = "select libcode,count("+countStr+") as num from p_elereading" + whereStr + " group by libcode]]select libcode,simplename from p_libcode";	
							}
					    	xsl = "EleReadingSta.xsl";
							mod = "batchXSL";
							xmlString = DbUtil.doSEL(con,sql,mod,xsl);
							sessionXML = "<SESSION>\n" +
							"<STYLE>" + us.getStyle() + "</STYLE>\n" +
							"<LIBCODE>" + UserLib + "</LIBCODE>\n" +
							"<STARDATA>" + startData + "</STARDATA>\n" +
							"<ENDDATA>" + endData + "</ENDDATA>\n" +
							"<MESSAGE>" + "</MESSAGE>\n" +
							"<SELLIB>" + selLib + "</SELLIB>\n" +
							"<ISREREADER>" + isReReader + "</ISREREADER>\n" +
							"</SESSION>";
							xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
							xmlUtils.showXMLPage(res,xmlString);	
						 }
					}
				
					else if(cmdACT.equals("showconfigpage")){
						xsl="ShowReadingConfig.xsl"; 
						xmlUtils.showXSLPage(res,"<ROWSET>"+EleReadingUtil.getReadingRule(con, UserLib)+sessionXML+"</ROWSET>",xsl);
					}
					
					//电子阅览室读者容许时间设置
					else if(cmdACT.equals("getReadingConfig")){
						xsl="ShowReadingConfig.xsl";
						xmlUtils.showXSLPage(res,"<ROWSET>"+EleReadingUtil.getReadingConfig(con, UserLib)+sessionXML+"</ROWSET>",xsl);
					}
					
					//电子阅览室规则维护
					//列出列表 listReadingRule
		        	else if (cmdACT.equals("listReadingRule")){
		        			//电子阅览室规则维护
						if (!us.hasPriv("EleReadingManager_listReadingRule")) {
							xmlUtils.errorHTML(res,"您没有进入电子阅览室规则的权限！");	
							con.close();
							return;
						}else{
				        	// The rowid is selected alongside every column so the list page can
				        	// address single rows in the show, update and delete commands.
				        	sql="select a.rowid,a.* from P_elereadingrule a";
							if(!UserLib.equals("999"))
								sql += " where a.libcode ='" + UserLib + "'";
				        	mod="oneXSL";	
				        	xsl="listReadingRule.xsl";
				        	xmlString=DbUtil.doSEL(con,sql,mod,xsl);	
				        	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);	
				        	xmlUtils.showXMLPage(res,xmlString);
						}
					}   
		        	//显示维护界面 showReadingRule
		        	else if (cmdACT.equals("showReadingRule")){
		        	//电子阅览室规则维护
							if (!us.hasPriv("EleReadingManager_listReadingRule")) {
								xmlUtils.errorHTML(res,"您没有进入电子阅览室规则的权限！");	
								con.close();
								return;
							}else{
				        	xsl = "editReadingRule.xsl";
							String rowid = req.getParameter("ROWID");
				        	sql="select a.rowid,a.* from P_elereadingrule a where a.rowid='" + StringUtil.changeForSafeSql(rowid) + "'";	
							
							sql += "]]select libcode,SIMPLENAME from p_libcode";	
							// Reader types from library "999" are offered to every operator, plus
							// the operator's own library's types when it is not "999".
							sql += "]]select READERTYPE,DESCRIPE,libcode from p_rctype";
							if(!UserLib.equals("999"))
								sql +=" where libcode='999' or libcode='"+UserLib+"'";
				        	mod="batchXSL";	
				        	xmlString=DbUtil.doSEL(con,sql,mod,xsl);	
				        	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);	
				        	xmlUtils.showXMLPage(res,xmlString);
							}
					}
		
		        	//添加记录 newReadingRule ,p_elereadingrule
		        	else if (cmdACT.equals("newReadingRule")){
							if (!us.hasPriv("EleReadingManager_newReadingRule")) {
								xmlUtils.errorHTML(res,"您没有增加电子阅览室规则的权限！");	
								con.close();
								return;
							}else{
				           	String ruleno=req.getParameter("RULENO");
				           	String rulename=req.getParameter("RULENAME");
				           	String libcode=req.getParameter("LIBCODE");
				           	String unitime=req.getParameter("UNITTIME");
				           	String fee=req.getParameter("FEE");
				           	String overtime=req.getParameter("OVERTIME");
				           	String freefee=req.getParameter("FREEFEE");
				           	String rdtypestr=req.getParameter("RDTYPESTR");
				           	String maxtime=req.getParameter("MAXTIME");
				           	String predaymaxtime=req.getParameter("PREDAYMAXTIME");
				           	String intervaltime=req.getParameter("INTERVALTIME");
				           	String predaytimes=req.getParameter("PREDAYTIMES");
				           	// Text columns are quoted and passed through changeForSafeSql; the
				           	// unit time, fee, overtime and free fee values go unquoted through
				           	// num.
				           	sql="insert into p_elereadingrule(RULENO,RULENAME,LIBCODE,UNITTIME,FEE,OVERTIME,FREEFEE,RDTYPESTR," +
				           			"maxtime,predaymaxtime,intervaltime,predaytimes) values " +
				           			"('"+StringUtil.changeForSafeSql(ruleno)+"','"+StringUtil.changeForSafeSql(rulename)+"','"+StringUtil.changeForSafeSql(libcode)+"',"+num(unitime)+","+num(fee)+","+num(overtime)+","+num(freefee)+",'"+StringUtil.changeForSafeSql(rdtypestr)+"'," +
				           					"'"+StringUtil.changeForSafeSql(maxtime)+"','"+StringUtil.changeForSafeSql(predaymaxtime)+"','"+StringUtil.changeForSafeSql(intervaltime)+"','"+StringUtil.changeForSafeSql(predaytimes)+"')";
				                  
				        	// On failure only a message is shown; con is left for the finally
				        	// block to close.
				        	retString=DbUtil.doDML(con,sql,mod); 		
				        	if(retString.matches("-1")){
				        		xmlUtils.errorHTML(res,"新增记录操作失败!");				  
				        	}else{			
				        		//操作日志
				        		us.log(con,"02501","",libcode,ruleno,"");		        		
				        		xmlUtils.errorHTML(res,"新增记录操作成功!");
				        	}
							}
		        	}
		       
		        	//修改记录 updReadingRule ,p_elereadingrule
		        	else if (cmdACT.equals("updReadingRule")){
						if (!us.hasPriv("EleReadingManager_updReadingRule")) {
							xmlUtils.errorHTML(res,"您没有修改电子阅览室规则的权限！");	
							con.close();
							return;
						}else{
				        		String rowid=req.getParameter("ROWID");
				        		String ruleno=req.getParameter("RULENO");
				        		String rulename=req.getParameter("RULENAME");
				        		String libcode=req.getParameter("LIBCODE");
				        		String unittime=req.getParameter("UNITTIME");
				        		String fee=req.getParameter("FEE");
				        		String overtime=req.getParameter("OVERTIME");
				        		String freefee=req.getParameter("FREEFEE");
				        		String maxtime=req.getParameter("MAXTIME");
				        		String predaymaxtime=req.getParameter("PREDAYMAXTIME");
				        		String intervaltime=req.getParameter("INTERVALTIME");
				        		String predaytimes=req.getParameter("PREDAYTIMES");
				        		String rdtypestr=req.getParameter("RDTYPESTR");
				        		// The row is addressed by rowid, so RULENO and LIBCODE themselves
				        		// can be changed by this update.
				        		sql="update p_elereadingrule set RULENO='"+StringUtil.changeForSafeSql(ruleno)+"',RULENAME='"+StringUtil.changeForSafeSql(rulename)+"',LIBCODE='"+StringUtil.changeForSafeSql(libcode)+"'," +
				        				"UNITTIME="+num(unittime)+",FEE="+num(fee)+",OVERTIME="+num(overtime)+",FREEFEE="+num(freefee)+"," +
				        						"RDTYPESTR='"+StringUtil.changeForSafeSql(rdtypestr)+"',MAXTIME="+num(maxtime)+"," +
				        								"PREDAYMAXTIME="+num(predaymaxtime)+",INTERVALTIME="+num(intervaltime)+",PREDAYTIMES="+num(predaytimes)+" " +
				        										" where rowid='"+StringUtil.changeForSafeSql(rowid)+"'";
				        		retString=DbUtil.doDML(con,sql,mod); 		
				        		if(retString.matches("-1")){
				        			xmlUtils.errorHTML(res,"修改记录操作失败!");				  
				        		}else{			
				        			//操作日志
				        			us.log(con,"02502","",libcode,ruleno,"");		        		
				        			xmlUtils.errorHTML(res,"修改记录操作成功!");
				        		}
							}
		        	}
		        	
		        	//删除记录 delReadingRule
		        	else if (cmdACT.equals("delReadingRule")){
						if (!us.hasPriv("EleReadingManager_delReadingRule")) {
							xmlUtils.errorHTML(res,"您没有删除电子阅览室规则的权限！");	
							con.close();
							return;
						}else{
				        		String rowid=req.getParameter("ROWID");
				        		sql="delete from p_elereadingrule where rowid ='"+StringUtil.changeForSafeSql(rowid)+"'";
				        		retString=DbUtil.doDML(con,sql,mod);
				        		if(retString.matches("-1")){
				        			xmlUtils.errorHTML(res,"删除记录操作失败!");			  
				        		}else{			
				        			//操作日志
				        			us.log(con,"02503","",req.getParameter("LIBCODE"),req.getParameter("RULENO"),"");		        		
				        			xmlUtils.errorHTML(res,"删除记录操作成功!");
				        		}
							}
					}
		        	
		//电子阅览室机器维护
			        	else if (cmdACT.equals("listMachine")){
			        		if (!us.hasPriv("EleReadingManager_listMachine")) {
								xmlUtils.errorHTML(res,"您没有进入电子阅览室机器的权限！");	
								con.close();
								return;
							}else{
					        	// Machines follow the same list, show, add, update and delete
					        	// pattern as the rules, keyed by rowid and limited to the
					        	// operator's library unless it is "999".
					        	sql="select a.rowid,a.* from p_machine a";
					        	if(!UserLib.equals("999"))
									sql += " where a.libcode ='" + UserLib + "'";
					        	mod="oneXSL";	
					        	xsl="listMachine.xsl";
					        	xmlString=DbUtil.doSEL(con,sql,mod,xsl);		        
					        	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);	    
					        	xmlUtils.showXMLPage(res,xmlString);   
							}
			        	}
		        	else if (cmdACT.equals("showMachine")){
		        			//电子阅览室机器维护
		        			if (!us.hasPriv("EleReadingManager_listMachine")) {
							xmlUtils.errorHTML(res,"您没有进入电子阅览室机器的权限！");	
							con.close();
							return;
							}else{
				        		String rowid=req.getParameter("ROWID");
				        		xsl = "editMachine.xsl";
				        	sql="select a.rowid,a.* from p_machine a where a.rowid='"+StringUtil.changeForSafeSql(rowid)+"'";	
				        	sql += "]]select libcode,SIMPLENAME from p_libcode";	
				        	mod="batchXSL";	
				        	xmlString=DbUtil.doSEL(con,sql,mod,xsl);	  
				        	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);	    
				        	xmlUtils.showXMLPage(res,xmlString);	
							}
		        	}
		        	else if (cmdACT.equals("newMachine")){
						if (!us.hasPriv("EleReadingManager_newMachine")) {
							xmlUtils.errorHTML(res,"您没有增加电子阅览室机器的权限！");	
							con.close();
							return;
						}else{
		        		String libcode=req.getParameter("LIBCODE");            	
		        		String machineno=req.getParameter("MACHINENO");
		        		String machinename=req.getParameter("MACHINENAME");
		        		sql="insert into p_machine(LIBCODE,MACHINENO,MACHINENAME) values ('"+StringUtil.changeForSafeSql(libcode)+"','"+StringUtil.changeForSafeSql(machineno)+"','"+StringUtil.changeForSafeSql(machinename)+"')";
		        		retString=DbUtil.doDML(con,sql,mod);
		        		if(retString.matches("-1")){
		        			xmlUtils.errorHTML(res,"新增记录操作失败!");			  
		        		}else{			
		        			//操作日志
		        			us.log(con,"02601","",libcode,machineno,"");   		        		
		        			xmlUtils.errorHTML(res,"新增记录操作成功!");
		        		}	 
						}
		        	}
		        	else if (cmdACT.equals("updMachine")){
						if (!us.hasPriv("EleReadingManager_updMachine")) {
							xmlUtils.errorHTML(res,"您没有修改电子阅览室机器的权限！");	
							con.close();
							return;
						}else{
		        		String rowid=req.getParameter("ROWID");
		        		String libcode=req.getParameter("LIBCODE");            	
		        		String machineno=req.getParameter("MACHINENO");
		        		String machinename=req.getParameter("MACHINENAME");
		        		sql="update p_machine set LIBCODE='"+StringUtil.changeForSafeSql(libcode)+"',MACHINENO='"+StringUtil.changeForSafeSql(machineno)+"',MACHINENAME='"+StringUtil.changeForSafeSql(machinename)+"'"+
		        		" where rowid='"+StringUtil.changeForSafeSql(rowid) + "'";
		        		
		        		retString=DbUtil.doDML(con,sql,mod);
		        		if(retString.matches("-1")){
		        			xmlUtils.errorHTML(res,"修改记录操作失败!");			  
		        		}else{			
		        			//操作日志
		        			us.log(con,"02602","",libcode,machineno,"");		        		
		        			xmlUtils.errorHTML(res,"修改记录操作成功!");
		        		}
						}
		        	}
		        	else if (cmdACT.equals("delMachine")){
						if (!us.hasPriv("EleReadingManager_delMachine")) {
							xmlUtils.errorHTML(res,"您没有删除电子阅览室机器的权限！");	
							con.close();
							return;
						}else{
		        		String rowid=req.getParameter("ROWID");		        	
		        		// The LIBCODE and MACHINENO given to the log come from the request, not
		        		// from the deleted row.
		        		sql="delete from p_machine where rowid = '"+StringUtil.changeForSafeSql(rowid)+"'";
		        		retString=DbUtil.doDML(con,sql,mod);
		        		if(retString.matches("-1")){
		        			xmlUtils.errorHTML(res,"删除记录操作失败!");			  
		        		}else{			
		        			//操作日志
		        			us.log(con,"02603","",req.getParameter("LIBCODE"),req.getParameter("MACHINENO"),"");		        		
		        			xmlUtils.errorHTML(res,"删除记录操作成功!");
		        		}
						}
		        	}   
		//p_elereadingconf 参数配置 
		 	 	   else if (cmdACT.equals("listReadingConfig")){
		 	 		//电子阅览室配置维护
						if (!us.hasPriv("EleReadingManager_listReadingConfig")) {
							xmlUtils.errorHTML(res,"您没有进入电子阅览室配置的权限！");	
							con.close();
							return;
						}else{
				        		sql="select a.rowid,a.* from p_elereadingconf a";
				        	if(!UserLib.equals("999"))
								sql += " where a.libcode ='" + UserLib + "'";
				        	mod="oneXSL";	
				        	xsl="listReadingConfig.xsl";
				        	xmlString=DbUtil.doSEL(con,sql,mod,xsl);		        
				        	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);	    
				        	xmlUtils.showXMLPage(res,xmlString);	
						}
			        	}
		 	 	   else if (cmdACT.equals("showReadingConfig")){
		 	 		   	//电子阅览室配置维护
				   			if (!us.hasPriv("EleReadingManager_listReadingConfig")) {
							xmlUtils.errorHTML(res,"您没有进入电子阅览室配置的权限！");	
							con.close();
							return;
							}else{
				        		String rowid=req.getParameter("ROWID");
				        		xsl = "editReadingConfig.xsl";
				        	sql="select a.rowid,a.* from p_elereadingconf a where a.rowid='"+StringUtil.changeForSafeSql(rowid)+"'";	
				        	sql += "]]select libcode,SIMPLENAME from p_libcode";	
				        	mod="batchXSL";	
				        	xmlString=DbUtil.doSEL(con,sql,mod,xsl);	 
				        	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);	    
				        	xmlUtils.showXMLPage(res,xmlString);	
							}			        	
			        	}
		 	 	   else if (cmdACT.equals("newReadingConfig")){
						if (!us.hasPriv("EleReadingManager_newReadingConfig")) {
							xmlUtils.errorHTML(res,"您没有增加电子阅览室配置的权限！");	
							con.close();
							return;
						}else{
		            	String libcode=req.getParameter("LIBCODE");
		            	String isloginmachine=req.getParameter("ISLOGINMACHINE");
		            	String islogoutbymachine=req.getParameter("ISLOGOUTBYMACHINE");
		            	String beforetime=req.getParameter("BEFORETIME");
		            	String alerttime=req.getParameter("ALERTTIME");
		            	String predaymaxtime=req.getParameter("PREDAYMAXTIME");
		            	String maxtime=req.getParameter("MAXTIME");
		            	String intervaltime=req.getParameter("INTERVALTIME");
		            	String isnopaycando=req.getParameter("ISNOPAYCANDO");
		            	String isautochange=req.getParameter("ISAUTOCHANGE");
		            	String isautoaccount=req.getParameter("ISAUTOACCOUNT");
		            	String iS_Logout_Mine=req.getParameter("iS_Logout_Mine");
		            	String ispreautoaccount=req.getParameter("ISPREAUTOACCOUNT");
		            	String predaytimes=req.getParameter("PREDAYTIMES");
		            	String iscontrolbyprepay=req.getParameter("ISCONTROLBYPREPAY");
		            	String datecontent=req.getParameter("DATECONTENT");
		            	String iscountpretime=req.getParameter("ISCOUNTPRETIME");
		            	// Only one configuration row is allowed per library. A count of "1"
		            	// refuses the insert, and any other result lets it proceed.
		            	sql = "select count(*) from p_elereadingconf where libcode='"+StringUtil.changeForSafeSql(libcode)+"'";
		            	
		            	String ress=DbUtil.sqlSELECT(con, sql);
		            	if (ress.equals("1")){
		            		xmlUtils.errorHTML(res,"分馆"+libcode+"已经配置了参数，不能再配置！每个分馆只能配置一个参数！");
		            	}else {
			        		sql="insert into p_elereadingconf(LIBCODE,ISLOGINMACHINE,ISLOGOUTBYMACHINE," +
			        				"BEFORETIME,ALERTTIME,MAXTIME,INTERVALTIME,ISNOPAYCANDO,ISAUTOCHANGE,ISAUTOACCOUNT" +
			        						",ISPREAUTOACCOUNT,IS_LOGOUT_MINE,ISCONTROLBYPREPAY,DATECONTENT,PREDAYTIMES,PREDAYMAXTIME,iscountpretime) values " +
			        ("('"+StringUtil.changeForSafeSql(libcode)+"',"+num(isloginmachine)+","+num(islogoutbymachine)+","+num(beforetime)+","+num(alerttime)+"," +
			        		""+num(maxtime)+","+num(intervaltime)+","+num(isnopaycando)+","+num(isautochange)+","+num(isautoaccount)+"," +
			        		""+num(ispreautoaccount)+","+num(iS_Logout_Mine)+","+num(iscontrolbyprepay)+",'"+StringUtil.changeForSafeSql(datecontent)+"'," +
			        				""+num(predaytimes)+","+num(predaymaxtime)+","+num(iscountpretime)+")");
			        		retString=DbUtil.doDML(con,sql,mod); 	
			        		if(retString.matches("-1")){
			        			xmlUtils.errorHTML(res,"新增记录操作失败!");				  
			        		}else{			
			        			//操作日志
			        			us.log(con,"02701","",libcode,"","");		        		
			        			xmlUtils.errorHTML(res,"新增记录操作成功!");
			        		}	
		            	}
						}
		        	}
		        	else if (cmdACT.equals("updReadingConfig")){
		        			
						if (!us.hasPriv("EleReadingManager_updReadingConfig")) {
							xmlUtils.errorHTML(res,"您没有修改电子阅览室配置的权限！");	
							con.close();
							return;
						}else{
		        		String rowid=req.getParameter("ROWID");
		        		String libcode=req.getParameter("LIBCODE");
		            	String isloginmachine=req.getParameter("ISLOGINMACHINE");
		            	String islogoutbymachine=req.getParameter("ISLOGOUTBYMACHINE");
		            	String beforetime=req.getParameter("BEFORETIME");
		            	String alerttime=req.getParameter("ALERTTIME");
		            	String predaymaxtime=req.getParameter("PREDAYMAXTIME");
		            	String maxtime=req.getParameter("MAXTIME");
		            	String intervaltime=req.getParameter("INTERVALTIME");
		            	String isnopaycando=req.getParameter("ISNOPAYCANDO");
		            	String isautochange=req.getParameter("ISAUTOCHANGE");
		            	String isautoaccount=req.getParameter("ISAUTOACCOUNT");
		            	String iS_Logout_Mine=req.getParameter("iS_Logout_Mine");
		            	String ispreautoaccount=req.getParameter("ISPREAUTOACCOUNT");
		            	String predaytimes=req.getParameter("PREDAYTIMES");
		            	String iscontrolbyprepay=req.getParameter("ISCONTROLBYPREPAY");
		            	String datecontent=req.getParameter("DATECONTENT");
		            	String iscountpretime=req.getParameter("ISCOUNTPRETIME");
		        		sql="update p_elereadingconf set LIBCODE='"+StringUtil.changeForSafeSql(libcode)+"',ISLOGINMACHINE="+num(isloginmachine)+"," +
		        				"ISLOGOUTBYMACHINE="+num(islogoutbymachine)+",BEFORETIME="+num(beforetime)+"," +
		        				"ALERTTIME="+num(alerttime)+",MAXTIME="+num(maxtime)+",INTERVALTIME="+num(intervaltime)+"," +
		        				"ISNOPAYCANDO="+num(isnopaycando)+",ISAUTOCHANGE="+num(isautochange)+",ISAUTOACCOUNT="+num(isautoaccount)+"" +
		        				    ",ISPREAUTOACCOUNT="+num(ispreautoaccount)+",IS_LOGOUT_MINE="+num(iS_Logout_Mine)+"" +
		        				    		",ISCONTROLBYPREPAY="+num(iscontrolbyprepay)+"" +
		        				    				",DATECONTENT='"+StringUtil.changeForSafeSql(datecontent)+"',PREDAYTIMES="+num(predaytimes)+",PREDAYMAXTIME="+num(predaymaxtime)+"" +
		        				    						",iscountpretime="+num(iscountpretime)+" where rowid='"+StringUtil.changeForSafeSql(rowid)+"'";
		        		retString=DbUtil.doDML(con,sql,mod); 		
		        		
		        		if(retString.matches("-1")){
		        			xmlUtils.errorHTML(res,"修改记录操作失败!");				  
		        		}else{			
		        			//操作日志
		        			us.log(con,"02702","",libcode,"","");		        		
		        			xmlUtils.errorHTML(res,"修改记录操作成功!");
		        		} 
						}
		        	}
		        	
		        	else if (cmdACT.equals("delReadingConfig")){
						if (!us.hasPriv("EleReadingManager_delReadingConfig")) {
							xmlUtils.errorHTML(res,"您没有删除电子阅览室配置的权限！");	
							con.close();
							return;
						}else{
		        		String rowid=req.getParameter("ROWID");		        	
		        		sql="delete from p_elereadingconf where rowid = '"+StringUtil.changeForSafeSql(rowid)+"'";
		        		retString=DbUtil.doDML(con,sql,mod);
		        		if(retString.matches("-1")){
		        			xmlUtils.errorHTML(res,"删除记录操作失败!");			  
		        		}else{			
		        			//操作日志
		        			us.log(con,"02703","",req.getParameter("LIBCODE"),"","");		        		
		        			xmlUtils.errorHTML(res,"删除记录操作成功!");
		        		}
						}
		        	} 
		        	else if(cmdACT.equals("chMachineNo")){
		        		if (!us.hasPriv("EleReadingUtil_login")) {
							xmlString = "<MSG>您没有进入电子阅览室登记的权限！</MSG>";
							xmlUtils.showXMLPage(res,xmlString);
							con.close();
							return;
						}
		        		String rowid = req.getParameter("rowid");
		        		String machineNo = req.getParameter("machineno");
		        		// The new machine must be registered in the operator's own library; a
		        		// count of "0" stops the change.
		        		String checkSql = "select count(*) from p_machine where MACHINENO='"+StringUtil.changeForSafeSql(machineNo)+"' and  libcode='"+UserLib+"'";
		        		String retStr = DbUtil.sqlSELECT(con, checkSql);
		        		String msg = "";
		        		if (retStr.equals("0")){
		        			msg="本馆没有此机器号!";
		        		}else {
		        			// A row with states 0 on that machine counts as occupied, matching the
		        			// export header where 0 marks a session still in progress.
		        			String chStateSql = "select count(*) from p_elereading where states=0 and MACHINENO='"+StringUtil.changeForSafeSql(machineNo)+"' and  libcode='"+UserLib+"'";
		        			String retStates = DbUtil.sqlSELECT(con, chStateSql);
		        			if (retStates.equals("1")){
		        				msg = "已经被其他读者占用!";
		        			}else {
		        				sql = "update p_elereading set MACHINENO='"+StringUtil.changeForSafeSql(machineNo)+"' where rowid='"+StringUtil.changeForSafeSql(rowid)+"'";
		        				// sqlDML is used here instead of doDML and takes no mod argument.
		        				// Its "-1" result is read the same way.
		        				retString=DbUtil.sqlDML(con, sql);
		        				if(retString.matches("-1")){
		        					msg="换机操作失败!";			  
		        				}else{			
		        					msg="换机操作成功!";
		        				}
		        			}	 	
		        		}
		        		xmlString = "<MSG>"+msg+"</MSG>";
		        		xmlUtils.showXMLPage(res,xmlString);
		        	}else if(cmdACT.equals("elereadingTimeLink")){
		        		 //进入电子阅览室
			            xsl="changeelereadingTime.xsl";
			            // This command renders only the session XML and checks no privilege; the
			            // update happens in changeelereadingTime.
			            xmlUtils.showXSLPage(res,"<ROWSET>"+sessionXML+"</ROWSET>",xsl);
		        	}else if(cmdACT.equals("changeelereadingTime")){
		        		if (!us.hasPriv("EleReadingUtil_login")) {
							xmlUtils.errorHTML(res,"您没有电子阅览室登记的权限！");
							con.close();
							return;
						}
		        		 //设置电子阅览室
			            xsl="changeelereadingTime.xsl";
			            String mes="";
						String ret="";
						try{
						String rdid = req.getParameter("rdid");
						if(rdid==null) rdid="";
						
						String count="0";
						String countSql="select count(rdid) from reader where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
						count=DbUtil.sqlSELECT(con,countSql);
						// An unknown reader only sets the message. The update below still runs,
						// and because the success text is set only while mes is empty, the "not
						// found" message is the one shown.
						if(count.trim().equals("") || count.equals("0")){  
							mes="读者证号【"+rdid+"】没有找到！";
						}
						String states=req.getParameter("states");
						if (states==null) states="";
						// Any states value other than "1", including a missing one, is stored as
						// 0, so the column only ever receives 0 or 1 here.
						if (!states.equals("1")){
							states="0";
						}
						String tmpsql = "update reader set elereadingnocontrol="+states+" where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
						ret = DbUtil.sqlDML(con, tmpsql);
						if(ret.matches("-1")){
							mes="设置失败！";			  
						}else if(mes.equals("")){	
							mes="设置成功！";
						}
						}
						catch(Exception e){
							
						}
			            // Because exceptions above are caught and ignored, this page is always
			            // rendered, showing whatever message was set before the failure.
			            xmlUtils.showXSLPage(res,"<ROWSET><MESSAGE>"+mes+"</MESSAGE>"+sessionXML+"</ROWSET>",xsl);
		        	}
	        	}catch(java.lang.NullPointerException y){
					xmlUtils.errorHTML(res,"为安全期间此网页不可显示！！！"+y.getMessage());	
					return;
				}catch(Exception e){
					throw new ServletException(e.toString());
				}finally{
			        		// The isClosed check skips connections already closed by a branch's
			        		// early return; a close failure is only printed to the console.
			        		try { 
			        			if (con != null && !con.isClosed()) con.close(); 
			        		}catch (SQLException e) { 
			        			System.out.println("关闭连接出错："+e.toString());
			        		}
			    }
		 }
	  /**
	   * The pattern accepts an optional minus sign, digits, an optional dot and digits, or the
	   * literal null, all checked after trimming. "1.5", "-2" and "" pass, while "1e3" or "5 OR"
	   * throw. The untrimmed value is returned, and null is returned unchanged, which concatenates
	   * into SQL as NULL.
	   */
	  private static String num(String s) {
		if (s != null && !s.trim().matches("-?\\d*\\.?\\d*|null"))
			throw new IllegalArgumentException("invalid number: " + s);
		return s;
	  }
	  /**
	   * GET and POST share processRequest, so every command works with either method.
	   */
	  protected void doGet(HttpServletRequest request,
		                   HttpServletResponse response)
		                   throws ServletException, IOException {	       
		processRequest(request, response);
	    }
		protected void doPost(HttpServletRequest request,
		                      HttpServletResponse response)
		                      throws ServletException, IOException {	       
		processRequest(request, response);
	    }
		
		
		public String getServletInfo() {
		    return "Short description";
	    }
}
