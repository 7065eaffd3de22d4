/*
 * Serves the staff pages for lending, returning and fining across branch centers, choosing the
 * action from the cmdACT parameter inside one processRequest that both doGet and doPost call. Each
 * action checks a session privilege and borrows one pooled JDBC connection. It then either builds
 * a page from local queries, or logs in to a remote center server through an HttpUnit
 * WebConversation and calls that server's service URL with query parameters. Replies are scanned
 * as plain text for tags such as PROCESSFLAG, MESSAGE and ROWSET, cut out with substring and
 * spliced together with local XML and the user's session XML, then rendered through xmlUtils with
 * the requested xsl. When a remote action succeeds, the matching local holding or fin_center_home
 * row is written and a CenterUtil.homeLog entry is added.
 */
package com.selledor.servlets;

import com.selledor.utils.Account;
import com.selledor.utils.CenterServiceUtil;
import com.selledor.utils.CenterUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no per-request state besides the pool handle; every action creates its own WebConversation
 * as a local variable, so nothing from one remote login carries over to another request.
 */
public class CenterRemoteService extends HttpServlet
{
	/**
	 * Pool handle set once in init and shared by all requests; processRequest borrows one
	 * connection per request from it.
	 */
	DbConnectionCache cp;
	/**
	 * Fetches the pool singleton when the container starts the servlet; any failure is rethrown as
	 * ServletException, so the container does not put the servlet into service with a null pool.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Must run first so the inherited GenericServlet keeps the config; without it
		// getServletConfig() would return null.
		super.init(config);
		try
		{
			cp=DbConnectionCache.getInstance();
		}
		catch(Exception e)
		{
			throw new ServletException(e.toString());
		}
	}
	public void destroy()
	{
		
	}
	// 转义SQL字符串中的单引号
	private static String sqlText(String value)
	{
		// Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; a null argument is turned by String.valueOf into the four-letter text
		// null rather than throwing.
		return String.valueOf(value).replace("'","''");
	}
	// 数值参数：非数字内容作为字符串字面量传入，避免拼接注入
	private static String sqlNumber(String value)
	{
		// Null becomes the bare SQL keyword null, not a quoted string.
		if(value==null)
			return "null";
		// Matches an optional minus sign and digits with an optional decimal point and fraction,
		// or a leading-dot fraction, so values such as 12, -3., 4.25 and -.5 are returned
		// unquoted.
		if(value.matches("-?\\d+\\.?\\d*|-?\\.\\d+"))
			return value;
		// Everything else, including the empty string and forms such as 1e5 or 3,5, goes in as a
		// quoted text literal, e.g. abc becomes 'abc'.
		return "'"+sqlText(value)+"'";
	}
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException 
	{
		// Must run before the first getParameter call, because once parameters are parsed the
		// request encoding no longer affects how they decode.
		req.setCharacterEncoding("UTF-8");
		// These three headers keep browsers and proxies from caching the per-user pages; an
		// Expires date of 0 lies in the past.
		res.setHeader("Cache-Control","no-cache");
	    res.setHeader("Pragma","no-cache");
	    res.setDateHeader ("Expires", 0);
	    HttpSession session=req.getSession(true);
		// The logged-in user is stored under the session attribute op; without it every command is
		// refused by a redirect to noLogin.html before any connection is taken.
		UserSession us=(UserSession)session.getAttribute("op");
		if(us==null)
		{
			res.sendRedirect("noLogin.html");
			return;
		}
		String libCode=us.getLibcode();
		String sessionXML=us.getSessionXML();
		// Worksite is a semicolon-separated list and only its first entry is used, sent later as
		// curLocal or localName; e.g. A;B gives A, while null, an empty value or ;B all give an
		// empty string.
		String workSiteStr=us.getWorkSite()==null?"":us.getWorkSite();
		String workSite="";
		if(workSiteStr.length()>0)
		{
			String[] workSiteArray=workSiteStr.split(";");
			if(workSiteArray.length>0)
			{
				workSite=workSiteArray[0];
			}
		}
		String xmlString="";
		String sql="";
		String barCode="";
		Connection con=null;
		try
		{
			// One connection serves the whole request, including the getRemoteHttp lookups and the
			// homeLog writes; branches that are refused close it themselves, and the finally block
			// closes it only if it is still open.
			con=cp.getConnection();
			// A missing cmdACT makes the first equals call throw NullPointerException, which the
			// outer catch reports as a ServletException.
			String cmdACT=req.getParameter("cmdACT");
			String xsl=req.getParameter("xsl");
			String titleFlag=req.getParameter("titleFlag");
			String message="";
			// 群际互借
			// 游览部际馆
			if(cmdACT.equals("linkCenterPage"))
			{
				
				// Every action checks its own privilege name with hasPriv before touching any
				// data; on denial it renders an error page and closes the connection early.
				if(!us.hasPriv("Center_linkCenterPage"))
				{
					xmlUtils.errorHTML(res,"您没有群际互借管理权限！");
					con.close();
					return;
				}
				sql="";
				// doSEL runs with an empty statement in nullXSL mode, and its result is the base
				// document to which the flags and the session XML are merged.
				xmlString=DbUtil.doSEL(con,sql,"nullXSL",xsl);
				// TITLEFLAG and FOCUS both carry the titleFlag request value unchanged.
				String msgXML="<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n"
							 +"<FOCUS>"+titleFlag+"</FOCUS>\n"
							 +sessionXML;
				xmlString=xmlUtils.xmlMerg(xmlString,msgXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			//归还页面
			if(cmdACT.equals("linkBookReturnDepot"))
			{
				if(!us.hasPriv("Center_returnDepot"))
				{
					xmlUtils.errorHTML(res,"您没有回库处理权限！");
					con.close();
					return;
				}
				sql="";
				xmlString=DbUtil.doSEL(con,sql,"nullXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			//归还处理
			if(cmdACT.equals("bookReturnDepot"))
			{
				if(!us.hasPriv("Center_returnDepot"))
				{
					xmlUtils.errorHTML(res,"您没有回库处理权限！");
					con.close();
					return;
				}
				// A return to the depot goes in stages: find the local holding row, require it to
				// be lent out, ask the home server to delete its record, then mark the holding
				// locally. Each stage adds a MSGROW with a code such as LOCAL-101 or HOST-203 to
				// msgBuffer, and all rows are shown together on one page.
				barCode=req.getParameter("barCode");
				String holdingSql="select state,bookrecno from holding where barcode='"+sqlText(barCode)+"'";
				String holdingStr="";
				String msg="";
				String localHandle="false";
				String serverHandle="false";
				String serverMessage="";
				String localMessage="";
				String bookInfoXML="";
				String bookrecno="";
				StringBuffer msgBuffer=new StringBuffer();
				try
				{
					// The result is split into fields joined by ]] in the order of the select
					// list, e.g. 3]]1024 gives state 3 and bookrecno 1024; an empty result means
					// no holding has this barcode.
					holdingStr=DbUtil.sqlSELECT(con,holdingSql);
					holdingStr=holdingStr.trim();
					String stateStr="";
					if(holdingStr.length()==0)
					{
						msgBuffer.append("<MSGROW><CODE>LOCAL-101</CODE><MESSAGE>本分中心没有条码号为["+barCode+"]的文献。系统拒绝文献回库处理！</MESSAGE></MSGROW>");
					}
					else
					{
						String []holdArray=holdingStr.split("]]");
						if(holdArray.length>0)
							stateStr=holdArray[0];
						if(holdArray.length>1)
							bookrecno=holdArray[1];
						// Only state 3 is accepted, which is the lent-out state named in the
						// LOCAL-102 message and set by the lendBook action.
						if(!stateStr.equals("3"))
						{
							msgBuffer.append("<MSGROW><CODE>LOCAL-102</CODE><MESSAGE>条码号为["+barCode+"]的文献不处于外借状态。系统拒绝文献回库处理！</MESSAGE></MSGROW>");
						}
						else
						{
							// An empty sign with type 1 and true asks for the login address of the
							// home server, the same lookup every remote action here uses; the code
							// treats a result of -1 as no configured address.
							String loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
							// HttpUnitOptions is static, so this switch applies to every
							// WebConversation in the JVM and not only to this one.
							HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
							WebConversation WC=new WebConversation();
							String handleXML="";
							if(!loginHostHttp.equals("-1"))
							{
								try
								{
									WebRequest request=new GetMethodWebRequest(loginHostHttp);
									// Fetching the login URL performs the login; any reply whose
									// text lacks the phrase 登陆失败 is treated as a successful login.
									WebResponse resp=WC.getResponse(request);
									String returnText=resp.getText();
									if(returnText.indexOf("登陆失败")==-1)
									{
										String homeServiceHttp=CenterUtil.getRemoteHttp(con,"",2,true);
										StringBuffer paraBuff=new StringBuffer();
										paraBuff.append(homeServiceHttp);
										paraBuff.append("cmdACT=deleteBook");
										paraBuff.append("&barCode="+URLEncoder.encode(barCode,"UTF-8"));
										paraBuff.append("&userID="+us.getLoginID());
										paraBuff.append("&userLibCode="+us.getLibcode());
										// The service call reuses WC, the conversation that
										// performed the login, and the barcode is URL-encoded
										// because it becomes part of the query string.
										WebResponse webresp=WC.getResponse(paraBuff.toString());
										handleXML=webresp.getText();
										// The flag is found by plain substring search, so the
										// exact text <PROCESSFLAG>true</PROCESSFLAG> must appear
										// in the reply.
										if(handleXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1)
										{
											serverHandle="true";
										}
										if(handleXML.indexOf("<MESSAGE>")!=-1)
										{
											// Takes the text after the 9-character <MESSAGE> up to
											// </MESSAGE>; a reply with an opening tag but no
											// closing tag makes substring throw, which lands in
											// the HOST-202 catch below.
											serverMessage=handleXML.substring(handleXML.indexOf("<MESSAGE>")+9,
																			  handleXML.indexOf("</MESSAGE>"));
											msgBuffer.append("<MSGROW><CODE>HOST-200</CODE><MESSAGE>"+serverMessage+"</MESSAGE></MSGROW>");
										}
									}
									else//登陆失败
									{
										// The login was refused, so the local update below still
										// runs and only this message row records the remote
										// outcome.
										msgBuffer.append("<MSGROW><CODE>HOST-201</CODE><MESSAGE>系统访问远程分中心主服务器失败，请检查分中心地址配置是否正确！</MESSAGE></MSGROW>");
									}
								}
								catch(Exception e)
								{
									msgBuffer.append("<MSGROW><CODE>HOST-202</CODE><MESSAGE>系统访问远程分中心主服务器失败！</MESSAGE></MSGROW>");
								}
							}
							else
							{
								msgBuffer.append("<MSGROW><CODE>HOST-203</CODE><MESSAGE>分中心主服务器地址检索不到，请检查分中心地址配置是否正确！</MESSAGE></MSGROW>");
							}
							
							// This update runs whenever the holding was lent out, whatever
							// happened remotely; it sets state 2 and curlib to the operator's
							// library, and PROCESSFLAG on the page reports only this local step.
							String updateSql="update holding set state=2,curlib='"+us.getLibcode()+"' where barcode='"+sqlText(barCode)+"'";
							// The code treats a result of -1 from doDML as failure, and any other
							// result counts as success.
							String retStr=DbUtil.doDML(con,updateSql,"oneDML");
							if(!retStr.equals("-1"))
							{
								localHandle="true";
								int bookNo=0;
								try
								{
									// bookrecno from the holding row is logged as a number; an
									// empty or non-numeric value leaves bookNo at 0 instead of
									// failing the return.
									bookNo=Integer.parseInt(bookrecno);
								}
								catch(Exception e){}
								CenterUtil.homeLog(con,"90406",us.getLibcode(),us.getLoginID(),
													req.getRemoteAddr(),"",bookNo,"",barCode,"");
								msgBuffer.append("<MSGROW><CODE>LOCAL-105</CODE><MESSAGE>文献回库处理成功！</MESSAGE></MSGROW>");
							}
						}
						// Book details are fetched whenever the barcode exists, including refused
						// returns, so the page can still show the item.
						bookInfoXML=CenterUtil.getBookInfoXML(con,barCode,1);
					}
				}
				catch(Exception e){}
				// Any exception in the stages above was swallowed, so this page is built from
				// whatever messages had been collected, and PROCESSFLAG stays false unless the
				// local update succeeded.
				StringBuffer xmlBuff=new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<SHOW>YES</SHOW>");
				xmlBuff.append("<MSG>"+msgBuffer.toString()+"</MSG>\n");
				xmlBuff.append("<PROCESSFLAG>"+localHandle+"</PROCESSFLAG>\n");
				xmlBuff.append(bookInfoXML);
				xmlBuff.append(sessionXML);
				xmlBuff.append("</ROWSET>");
				xmlUtils.showXSLPage(res,xmlUtils.chopHeader(xmlBuff.toString()),xsl);
				return;
			}
			// 馆际图书检索跟踪查询页面
			if(cmdACT.equals("linkCenterBookQuery"))
			{
				if(!us.hasPriv("Center_bookQuery"))
				{
					xmlUtils.errorHTML(res,"您没有文献跟踪查询权限！");
					con.close();
					return;
				}
				sql="";
				xmlString=DbUtil.doSEL(con,sql,"nullXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			
			// 部际馆文献跟踪查询
			if(cmdACT.equals("centerBookQuery"))
			{
				
				if(!us.hasPriv("Center_bookQuery"))
				{
					xmlUtils.errorHTML(res,"您没有文献跟踪查询权限！");
					con.close();
					return;
				}
				barCode=req.getParameter("barCode");
				// Tracking runs only on the home server: after login, getCenterHoldingInfo is
				// asked for the URL-encoded barcode, and the reply is shown only when it contains
				// <ROWSET>, merged with the session XML.
				String loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				String bookXML="";
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);
						WebResponse resp=WC.getResponse(request);
						String returnText=resp.getText();
						if(returnText.indexOf("登陆失败")==-1)
						{
							String homeServiceHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							String prarameterStr=homeServiceHttp+"cmdACT=getCenterHoldingInfo&barCode="+URLEncoder.encode(barCode,"UTF-8");
							WebResponse webresp=WC.getResponse(prarameterStr);
							bookXML=webresp.getText();
							if(bookXML.indexOf("<ROWSET>")!=-1)
							{
								xmlString=xmlUtils.xmlMerg(bookXML,sessionXML);
								xmlUtils.showXSLPage(res,xmlUtils.chopHeader(xmlString),xsl);
								return;
							}
						}
						else
						{
							message="远程分中心系统访问登录失败！";//登陆失败
						}
					}
					catch(Exception e)
					{
						// Any network or parsing failure in this exchange is reported with the
						// same login-failure page.
						xmlUtils.errorHTML(res,"远程分中心系统访问登录失败！");
						return;
					}
				}
				else
				{
					xmlUtils.errorHTML(res,"分中心主服务器地址配置出错，访问分中心服务器失败！");
					return;
				}
			}
			// 分中心业务统计查询
			// 进入统计页面
			if(cmdACT.equals("linkHostFinSta"))
			{
				if(!us.hasPriv("Center_hostFinSta"))
				{
					xmlUtils.errorHTML(res,"您没有群际财经统计权限！");
					con.close();
					return;
				}
				String libCodeSql="";
				String operatorSql="";
				// Library code 999 lists every library and every operator; any other code limits
				// both lists to the user's own library.
				if(libCode.equals("999"))
				{
					libCodeSql="select libcode,simplename from p_libcode";
					operatorSql="select loginid,name,worksite from p_operator";
				}
				else
				{
					libCodeSql="select libcode,simplename from p_libcode where libcode='"+libCode+"'";
					operatorSql="select loginid,name,worksite from p_operator where libcode='"+libCode+"'";
				}
				sql="select * from fintype";
				// The three selects are joined with ]] separators and handed to doSEL together in
				// batchXSL mode, the form this class uses whenever one page needs several lists.
				sql=libCodeSql+" ]] "+operatorSql+" ]] "+sql;
				xmlString=DbUtil.doSEL(con,sql,"batchXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			// 进行业务统计
			if(cmdACT.equals("hostFinSta"))
			{
				if(!us.hasPriv("Center_hostFinSta"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通财经统计权限！");
					con.close();
					return;
				}
				String startDate=req.getParameter("STARDATE");
				String endDate=req.getParameter("ENDDATE");
				String libcode=req.getParameter("LIBCODE");
				String paySign=req.getParameter("paySign");
				String operator=req.getParameter("OPERATOR");
				// Instead of the user's session XML, a SESSION block is rebuilt from the request
				// so the page shows the chosen criteria again; CURLIB holds the requested library,
				// LIBCODE the operator's own library and PLAYSIGN the paySign value.
				StringBuffer sesionBuff=new StringBuffer();
				sesionBuff.append("<SESSION>\n");
				sesionBuff.append("<STYLE>"+us.getStyle()+"</STYLE>\n");
				sesionBuff.append("<CURLIB>"+libcode+"</CURLIB>\n");
				sesionBuff.append("<LIBCODE>"+libCode+"</LIBCODE>\n");
				sesionBuff.append("<STARDATE>"+startDate+"</STARDATE>\n");
				sesionBuff.append("<ENDDATE>"+endDate+"</ENDDATE>\n");
				sesionBuff.append("<MESSAGE>"+"show"+"</MESSAGE>\n");
				sesionBuff.append("<PLAYSIGN>"+paySign+"</PLAYSIGN>\n");
				sesionBuff.append("<OPERATOR>"+operator+"</OPERATOR>\n");
				sesionBuff.append("</SESSION>");
				String libCodeSql="";
				String operatorSql="";
				if(libCode.equals("999"))
				{
					libCodeSql="select libcode,simplename from p_libcode";
					operatorSql="select loginid,name,worksite from p_operator";
				}
				else
				{
					libCodeSql="select libcode,simplename from p_libcode where libcode='"+libCode+"'";
					operatorSql="select loginid,name,worksite from p_operator where libcode='"+libCode+"'";
				}
				sql="select * from fintype";
				sql=libCodeSql+" ]] "+operatorSql+" ]] "+sql;
				// The local lists are built before the remote call, so the page can still draw the
				// form when the remote reply has no rows.
				xmlString=DbUtil.doSEL(con,sql,"batchXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sesionBuff.toString());
				String loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);//创建URL记录
						WebResponse resp=WC.getResponse(request);
						String returnText=resp.getText();
						String hostXML="";
						if(returnText.indexOf("登陆失败")==-1)//登陆成功相房间机器发出查询请求
						{
							String homeServiceHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							StringBuffer praraBuff=new StringBuffer();
							praraBuff.append(homeServiceHttp);
							praraBuff.append("cmdACT=finSta");
							praraBuff.append("&libCode="+libcode);
							praraBuff.append("&operator="+operator);
							praraBuff.append("&startDate="+startDate);
							praraBuff.append("&endDate="+endDate);
							praraBuff.append("&paySign="+paySign);
							praraBuff.append("&userLib="+us.getLibcode());
							WebResponse webresp=WC.getResponse(praraBuff.toString());
							hostXML=webresp.getText();
							// Rows are merged only when the reply has a <ROWSET> and is not the
							// empty <ROWSET/>; otherwise the page shows just the local lists.
							if(hostXML.indexOf("<ROWSET>")!=-1&&hostXML.indexOf("<ROWSET/>")==-1)//数据交换处理完成
							{
								//解析取得的xml数据得到<ROWSET>到</ROWSET>之间的内容。
								hostXML="<ROWSET4>"+hostXML.substring(hostXML.indexOf("<ROWSET>")+8,hostXML.indexOf("</ROWSET>"))+"</ROWSET4>";
								xmlString=xmlUtils.xmlMerg(xmlString,hostXML);
							}
							xmlUtils.showXMLPage(res,xmlString);
							return;
						}
						else//登陆失败
						{
							xmlUtils.errorHTML(res,"访问分中心服务器失败！");
							return;
						}
					}
					catch(Exception e)
					{
						return;
					}
				}
				else
				{
					xmlUtils.errorHTML(res,"访问分中心服务器失败，请检查分中心服务器地址配置是否正确！");
					return;
				}
			}
			
			// 群际流通-财经查询
			// 进入查询页面
			if(cmdACT.equals("linkHostFinQuery"))
			{
				if(!us.hasPriv("Center_hostFinQuery"))
				{
					xmlUtils.errorHTML(res,"您没有群际财经查询权限！");
					con.close();
					return;
				}
				// An empty statement in nullXSL mode gives the base document for the query form.
				xmlString=DbUtil.doSEL(con,"","nullXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			// 群际流通-财经查询
			// 进行财经查询
			if(cmdACT.equals("hostFinQuery"))
			{
				if(!us.hasPriv("Center_hostFinQuery"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通财经查询权限！");
					con.close();
					return;
				}
				String rdid=req.getParameter("rdid");
				String startTime=req.getParameter("startTime");
				String endTime=req.getParameter("endTime");
				String pageNo=req.getParameter("pageNo");
				// Null time bounds become empty strings, so the text null is neither echoed into
				// SEARCHXML nor sent to the remote query; rdid gets no such default.
				startTime=startTime==null?"":startTime;
				endTime=endTime==null?"":endTime;
				sql="select feetype,describe from fintype";
				xmlString=DbUtil.doSEL(con,sql,"oneXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				StringBuffer searchBuff=new StringBuffer();
				searchBuff.append("<SEARCHXML>\n");
				searchBuff.append("<RDID>"+rdid+"</RDID>\n");
				searchBuff.append("<STARTTIME>"+startTime+"</STARTTIME>\n");
				searchBuff.append("<ENDTIME>"+endTime+"</ENDTIME>\n");
				searchBuff.append("</SEARCHXML>\n");
				// SEARCHXML echoes the search criteria back into the page.
				xmlString=xmlUtils.xmlMerg(xmlString,searchBuff.toString());
				String loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);
						WebResponse resp=WC.getResponse(request);
						String returnText=resp.getText();
						String hostXML="";
						if(returnText.indexOf("登陆失败")==-1)
						{
							String homeServiceHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							StringBuffer praraBuff=new StringBuffer();
							praraBuff.append(homeServiceHttp);
							praraBuff.append("cmdACT=finQuery");
							praraBuff.append("&rdid="+rdid);
							praraBuff.append("&startTime="+startTime);
							praraBuff.append("&endTime="+endTime);
							praraBuff.append("&xsl="+xsl);
							praraBuff.append("&userLib="+us.getLibcode());
							WebResponse webresp=WC.getResponse(praraBuff.toString());
							hostXML=webresp.getText();
							if(hostXML.indexOf("<ROWSET>")!=-1&&hostXML.indexOf("<ROWSET/>")==-1)
							{
								// Same cut as in the statistics action, but the remote rows are
								// wrapped as FINLIST this time.
								hostXML="<FINLIST>"+hostXML.substring(hostXML.indexOf("<ROWSET>")+8,
																	  hostXML.indexOf("</ROWSET>"))+"</FINLIST>";
								xmlString=xmlUtils.xmlMerg(xmlString,hostXML);
							}
							xmlUtils.showXMLPage(res,xmlString);
							return;
						}
						else
						{
							xmlUtils.errorHTML(res,"访问分中心服务器失败！");
							return;
						}
					}
					catch(Exception e)
					{
						return;
					}
				}
				else
				{
					xmlUtils.errorHTML(res,"访问分中心服务器失败，请检查分中心服务器地址配置是否正确！");
					return;
				}
			}
			// 进入群际业务统计页面
			if(cmdACT.equals("linkHostLogSta"))
			{
				if(!us.hasPriv("Center_hostLogSta"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通日志统计权限！");
					con.close();
					return;
				}
				sql="";
				// For a user whose library is not 999, the library list uses libcode=null, which
				// in SQL matches no row, so that list comes back empty while the operator list is
				// limited to the user's library.
				if(us.getLibcode().equals("999"))
				{
					sql="select loginid,name,roleno,libcode from p_operator ]] select logtype,typename from log_centertype ]] select libcode,simplename from p_libcode";
				}
				else
				{
					sql="select loginid,name,roleno,libcode from p_operator where libcode='"+us.getLibcode()+"'"+
					" ]] select logtype,typename from log_centertype"+
					" ]] select libcode,simplename from p_libcode where libcode=null";
				}
				xmlString=DbUtil.doSEL(con,sql,"batchXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			// 群际业务-日志统计
			// 进行日志统计
			if(cmdACT.equals("hostLogSta"))
			{
				if(!us.hasPriv("Center_hostLogSta"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通日志统计权限！");
					con.close();
					return;
				}
				// The sql parameter goes to the remote logSta service together with the filter
				// fields, and the log table is fixed to log_center_host; listsql only feeds the
				// local selection lists.
				sql=req.getParameter("sql");
				String userid=req.getParameter("USERID");
				String stardate=req.getParameter("STARDATE");
				String enddate=req.getParameter("ENDDATE");
				String libcode=req.getParameter("LIBCODE");
				String check=req.getParameter("CHECK");
				String listsql="";
				if(us.getLibcode().equals("999"))
				{
					listsql="select loginid,name,roleno,libcode from p_operator ]] select logtype,typename from log_centertype ]] select libcode,simplename from p_libcode";
				}
				else
				{
					listsql="select loginid,name,roleno,libcode from p_operator where libcode='"+us.getLibcode()+"'"+
							" ]] select logtype,typename from log_centertype"+
							" ]] select libcode,simplename from p_libcode where libcode=null";
				}
				xmlString=DbUtil.doSEL(con,listsql,"batchXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				String loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);
						WebResponse resp=WC.getResponse(request);
						String returnText=resp.getText();
						String logStaXML="";
						if(returnText.indexOf("登陆失败")==-1)
						{
							String homeServiceHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							StringBuffer praraBuff=new StringBuffer();
							praraBuff.append(homeServiceHttp);
							praraBuff.append("cmdACT=logSta");
							praraBuff.append("&table="+"log_center_host");
							praraBuff.append("&xsl="+xsl);
							praraBuff.append("&sql="+sql);
							praraBuff.append("&USERID="+userid);
							praraBuff.append("&STARDATE="+stardate);
							praraBuff.append("&ENDDATE="+enddate);
							praraBuff.append("&LIBCODE="+libcode);
							praraBuff.append("&CHECK="+check);
							WebResponse webresp=WC.getResponse(praraBuff.toString());
							logStaXML=webresp.getText();
							// Here the empty case is tested as <ROWSET></ROWSET> rather than
							// <ROWSET/>, and the rows are merged without a wrapper element.
							if(logStaXML.indexOf("<ROWSET>")!=-1&&logStaXML.indexOf("<ROWSET></ROWSET>")==-1)
							{
								logStaXML=logStaXML.substring(logStaXML.indexOf("<ROWSET>")+8,logStaXML.indexOf("</ROWSET>"));
								xmlString=xmlUtils.xmlMerg(xmlString,logStaXML);
							}
							xmlUtils.showXMLPage(res,xmlString);
							return;
						}
						else
						{
							xmlUtils.errorHTML(res,"访问分中心服务器失败！");
							return;
						}
					}
					catch(Exception e)
					{
						return;
					}
				}
				else
				{
					xmlUtils.errorHTML(res,"访问分中心服务器失败，请检查分中心服务器地址配置是否正确！");
					return;
				}
			}
			// 进入群际流通日志
			if(cmdACT.equals("linkHostLogQuery"))
			{
				if(!us.hasPriv("Center_hostLogQuery"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通日志查询权限！");
					con.close();
					return;
				}
				String filter=req.getParameter("filter");
				String table=req.getParameter("table");
				String listsql="";
				if(us.getLibcode().equals("999"))
				{
					listsql="select loginid,name,roleno,libcode from p_operator ]] select logtype,typename from log_centertype ]] select libcode,simplename from p_libcode";
				}
				else
				{
					// Non-999 users get only the operator and log-type lists here; no library list
					// is queried.
					listsql="select loginid,name,roleno,libcode from p_operator where libcode='"+us.getLibcode()+"'"+
							" ]] select logtype,typename from log_centertype";
				}
				xmlString=DbUtil.doSEL(con,listsql,"batchXSL",xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				return;
			}
			// 群际业务-日志查询
			if(cmdACT.equals("hostLogQuery"))
			{
				if(!us.hasPriv("Center_hostLogQuery"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通日志查询权限！");
					con.close();
					return;
				}
				// The remote log query sends the paging and filter fields plus linkFlag=1 and the
				// operator's library, with the log table fixed to log_center_host.
				String filter=req.getParameter("filter");
				String showpage=req.getParameter("showpage");
				String logtype=req.getParameter("LOGTYPE");
				String userid=req.getParameter("USERID");
				String stardate=req.getParameter("STARDATE");
				String enddate=req.getParameter("ENDDATE");
				String libcode=req.getParameter("LIBCODE");
				String sel_type=req.getParameter("sel_type");
				String sel_content=req.getParameter("sel_content");
				String userLibCode=us.getLibcode();
				String listsql="";
				if(us.getLibcode().equals("999"))
				{
					listsql="select loginid,name,roleno,libcode from p_operator ]] select logtype,typename from log_centertype ]] select libcode,simplename from p_libcode";
				}
				else
				{
					listsql="select loginid,name,roleno,libcode from p_operator where libcode='"+us.getLibcode()+"'"+
							" ]] select logtype,typename from log_centertype";
				}
				// Unlike most actions, the session XML is merged only on the success path, after
				// the remote rows.
				xmlString=DbUtil.doSEL(con,listsql,"batchXSL",xsl);
				String loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);
						WebResponse resp=WC.getResponse(request);//给URL发送请求并获取服务器的反馈;
						String returnText=resp.getText();
						String logXML="";
						if(returnText.indexOf("登陆失败")==-1)
						{
							String homeServiceHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							StringBuffer paraBuff=new StringBuffer();
							paraBuff.append(homeServiceHttp);
							paraBuff.append("cmdACT=logQuery");
							paraBuff.append("&table="+"log_center_host");
							paraBuff.append("&xsl="+xsl);
							paraBuff.append("&linkFlag=1");
							paraBuff.append("&showpage="+showpage);
							paraBuff.append("&LOGTYPE="+logtype);
							paraBuff.append("&USERID="+userid);
							paraBuff.append("&STARDATE="+stardate);
							paraBuff.append("&ENDDATE="+enddate);
							paraBuff.append("&LIBCODE="+libcode);
							paraBuff.append("&userLibCode="+userLibCode);
							paraBuff.append("&sel_type="+sel_type);
							paraBuff.append("&sel_content="+sel_content);
							WebResponse webresp=WC.getResponse(paraBuff.toString());
							logXML=webresp.getText();
							if(logXML.indexOf("<ROWSET>")!=-1&&logXML.indexOf("<ROWSET></ROWSET>")==-1)
							{
								logXML=logXML.substring(logXML.indexOf("<ROWSET>")+8,logXML.indexOf("</ROWSET>"));
								xmlString=xmlUtils.xmlMerg(xmlString,logXML);
							}
							xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
							xmlUtils.showXMLPage(res,xmlString);
							return;
						}
						else
						{
							xmlUtils.errorHTML(res,"访问分中心服务器失败，请检查分中心服务器地址配置是否正确！");
							return;
						}
					}
					catch(Exception e)
					{
						xmlUtils.errorHTML(res,"访问分中心服务器失败，请检查分中心服务器地址配置是否正确！");
						return;
					}
				}
				else
				{
					xmlUtils.errorHTML(res,"分中心主服务器地址配置出错，访问分中心服务器失败！");
					return;
				}
				
				
			}
			// 检索外馆读者信息
			if(cmdACT.equals("checkRemoteRdid"))
			{
				
				if(!us.hasPriv("Center_loan"))
				{
					xmlUtils.errorHTML(res,"您没有群际流通管理权限！");
					con.close();
					return;
				}
				String rdid=req.getParameter("rdid");
				// The first four characters of rdid form the reader's library sign, so shorter ids
				// are refused before substring(0,4) could throw.
				if(rdid.length()<4)
				{
					xmlUtils.errorHTML(res,"您输入的读者证号少于4位字符，无效！");
					con.close();
					return;
				}
				String loginHostHttp="";//取得登陆服务器URL
				String checkReaderHttp="";//访问远程分中心服务器URL
				String connectFlag="true";
				String readerXML="";
				boolean serverProcessFlag=false;//默认处理标志为false
				boolean readerProcessFlag=false;
				String centerName=CenterUtil.getCenterName(con,rdid);
				String libSign=rdid.substring(0,4);
				//地址类型：1登陆地址，2服务地址，3照片地址
				loginHostHttp=CenterUtil.getRemoteHttp(con,libSign,1,false);
				String photoHttp=CenterUtil.getRemoteHttp(con,libSign,3,false);
				// RDID is appended to the photo URL only when an address was found; otherwise the
				// text -1 itself ends up in PHOTOHTTP.
				if(!photoHttp.equals("-1"))
				{
					photoHttp+="RDID="+rdid;
				}
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				String readerInfoXML="";
				String arrear="";
				String loanXML="";
				if(!loginHostHttp.equals("-1"))//loginHostHttp登陆服务器URL
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);//创建URL记录
						WebResponse resp=WC.getResponse(request);//给URL记录登陆分中心服务器，
						String returnText=resp.getText();//url与返回文本信息的关系可以查看httpunit的文档。
						// Two logins follow in a fixed order: the reader's center supplies the
						// reader data and its CENTERRULE, and that rule is then passed to the home
						// server's getHostInfo, so the second call cannot start before the first
						// reply has been parsed.
						if(returnText.indexOf("登陆失败")==-1)//登陆成功
						{
							connectFlag="true";
							checkReaderHttp=CenterUtil.getRemoteHttp(con,libSign,2,false);
							String prarameterStr=checkReaderHttp+"cmdACT=getReaderInfo&remoteRdid="+rdid;
							WebResponse webresp=WC.getResponse(prarameterStr);//访问访问远程分中心服务器URL并取得服务器的反馈；
							readerXML=webresp.getText();
							readerInfoXML=readerXML;
							String centerRule="";
							if(readerXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1)//在读者信息读取回来后的数据中检索是否存在<PROCESSFLAG>true</PROCESSFLAG>,如果存在读者则处理标示为true
							{
								readerProcessFlag=true;
							}
							if(readerXML.indexOf("<CENTERRULE>")!=-1)//从<CENTERRULE>中取出规则信息，并赋值对centerRule
							{
								// 12 is the length of <CENTERRULE>, e.g.
								// <CENTERRULE>R1</CENTERRULE> yields R1; without the tag the rule
								// stays empty and is still sent.
								centerRule=readerXML.substring(readerXML.indexOf("<CENTERRULE>")+12, readerXML.indexOf("</CENTERRULE>"));
							}
							// The second login to the home server reuses the same WC.
							String loginHostCenterHttp=CenterUtil.getRemoteHttp(con,"",1,true);//取得登陆服务器URL
							WebRequest request2=new GetMethodWebRequest(loginHostCenterHttp);//创建URL记录
							WebResponse resp2=WC.getResponse(request2);//给URL记录登陆分中心服务器，                      
						    returnText=resp2.getText();
							String hostInfoXML="";
							String serverInfo="";
							String readerInfo="";
							if(returnText.indexOf("登陆失败")==-1)//登陆成功
							{
								String checkHostHttp=CenterUtil.getRemoteHttp(con,"",2,true);
								String prarameterStr2=checkHostHttp+"cmdACT=getHostInfo&remoteRdid="+rdid+"&rule="+centerRule;
								WebResponse webresp2=WC.getResponse(prarameterStr2);//访问访问远程分中心服务器URL并取得服务器的反馈；
								hostInfoXML=webresp2.getText();
								if(hostInfoXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1)
								{
									serverProcessFlag=true;
								}
								// An empty <MESSAGE></MESSAGE> from the host is skipped; otherwise
								// its text is inserted just before the reader reply's </MESSAGE>,
								// e.g. <MESSAGE>A</MESSAGE> plus host text B gives
								// <MESSAGE>AB</MESSAGE>.
								if(hostInfoXML.indexOf("<MESSAGE></MESSAGE>")==-1&&hostInfoXML.indexOf("<MESSAGE>")!=-1)
								{
									//解析读者信息，并合并读者与查询XML
									serverInfo=hostInfoXML.substring(hostInfoXML.indexOf("<MESSAGE>")+9, hostInfoXML.indexOf("</MESSAGE>"));
									if(readerInfoXML.indexOf("</MESSAGE>")!=-1)
									{
										readerInfo=readerInfoXML.substring(0,readerInfoXML.indexOf("</MESSAGE>"))+
															   serverInfo+
															   readerInfoXML.substring(readerInfoXML.indexOf("</MESSAGE>"));
										readerInfoXML=readerInfo;
									}
								}
								if(hostInfoXML.indexOf("<READERLOAN></READERLOAN>")==-1&&hostInfoXML.indexOf("<READERLOAN>")!=-1)
								{
									//解析当前借阅文献数据
									loanXML=hostInfoXML.substring(hostInfoXML.indexOf("<READERLOAN>"),hostInfoXML.indexOf("</READERLOAN>")+13);
								}
								if(hostInfoXML.indexOf("<ARREAR></ARREAR>")==-1&&hostInfoXML.indexOf("<ARREAR>")!=-1)
								{
									// +8 is the length of <ARREAR>, so only the inner text is
									// kept; it is wrapped in ARREAR again below.
									arrear=hostInfoXML.substring(hostInfoXML.indexOf("<ARREAR>")+8,hostInfoXML.indexOf("</ARREAR>"));
								}
							}
						}
						else
						{
							connectFlag="false";
						}
					}
					catch(Exception e)
					{
						// Any failure, including a missing closing tag that makes substring throw,
						// marks the connection as false, while flags set before the failure keep
						// their values.
						connectFlag="false";
					}
				}
				String processFlag="";
				String setFocus="";
				String setXML="";
				// The reader may proceed only when both servers answered PROCESSFLAG true; the
				// focus then moves to the barcode field, otherwise back to rdid.
				if(readerProcessFlag&&serverProcessFlag)//analyze the flag of serverside and readerside
				{
					processFlag="true";
					setFocus="barcode";
				}
				else
				{
					processFlag="false";
					setFocus="rdid";
				}
				//format the append xml;
				StringBuffer setBuffer=new StringBuffer();
				setBuffer.append("<FOCUS>"+setFocus+"</FOCUS>\n");
				setBuffer.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
				setBuffer.append("<CENTERPROCESS>"+processFlag+"</CENTERPROCESS>\n");
				setBuffer.append("<CENTERNAME>"+centerName+"</CENTERNAME>\n");
				setBuffer.append("<PHOTOHTTP>"+photoHttp+"</PHOTOHTTP>\n");
				setBuffer.append("<ARREAR>"+arrear+"</ARREAR>\n");
				setBuffer.append(loanXML);
				StringBuffer readerXmlBuff=new StringBuffer();
				// The extra elements are spliced in just before the reader reply's closing
				// </ROWSET>, keeping everything under one root; without that tag, e.g. after a
				// failed login, a minimal document with the connection flag and a message is built
				// instead.
				if(readerInfoXML.indexOf("</ROWSET>")!=-1)
				{
					readerXmlBuff.append(readerInfoXML.substring(0,readerInfoXML.indexOf("</ROWSET>")));
					readerXmlBuff.append(setBuffer.toString());
					readerXmlBuff.append("<ACTION>CHECKRDID</ACTION>\n");
					readerXmlBuff.append(readerInfoXML.substring(readerInfoXML.indexOf("</ROWSET>")));//</ROWSET>
				}
				else
				{
					message="系统检索不到分中心读者的信息，请确认该读者的分馆标示代码已经配置！";
					connectFlag="false";
					readerXmlBuff.append("<?xml version = '1.0'?>\n");
					readerXmlBuff.append("<ROWSET>\n");
					readerXmlBuff.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
					readerXmlBuff.append("<FOCUS>"+titleFlag+"</FOCUS>\n");
					readerXmlBuff.append("<CONNECTION>"+connectFlag+"</CONNECTION>\n");
					readerXmlBuff.append("<SYSINFO>"+message+"</SYSINFO>\n");
					readerXmlBuff.append("</ROWSET>\n");
				}
				readerInfoXML=xmlUtils.xmlMerg(readerXmlBuff.toString(),sessionXML);
				xmlUtils.showXSLPage(res,xmlUtils.chopHeader(readerInfoXML),xsl);
				return;
			}
			// 文献处理：还书、续借、丢书、污损
			if(cmdACT.equals("handleBook"))
			{
				String handleAction=req.getParameter("handleAction");
				// Each of the four known actions needs its own privilege; handleAction is then
				// sent as is to the home server's handleBook service together with the barcode,
				// operator, library and first worksite entry.
				if(handleAction.equals("returnBook"))
				{
					if(!us.hasPriv("Center_returnBook"))
					{
						xmlUtils.errorHTML(res,"您没有处理群际还书的权限！");
						con.close();
						return;
					}
				}
				if(handleAction.equals("renewBook"))
				{
					if(!us.hasPriv("Center_renewBook"))
					{
						xmlUtils.errorHTML(res,"您没有处理群际续借图书的权限！");
						con.close();
						return;
					}
				}
				if(handleAction.equals("lossBook"))
				{
					if(!us.hasPriv("Center_lossBook"))
					{
						xmlUtils.errorHTML(res,"您没有处理群际丢书的权限！");
						con.close();
						return;
					}
				}
				if(handleAction.equals("defileBook"))
				{
					if(!us.hasPriv("Center_defileBook"))
					{
						xmlUtils.errorHTML(res,"您没有图书污损处理的权限！");
						con.close();
						return;
					}
				}
				barCode=req.getParameter("barCode");
				String handleACT="";
				String loginHostHttp="";
				String hostHandleHttp="";
				String hostReturnXML="";
				String connectFlag="true";
				StringBuffer readerBuff=new StringBuffer();
				readerBuff.append("<?xml version = '1.0'?>\n");
				readerBuff.append("<ROWSET>\n");
				readerBuff.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
				readerBuff.append("<FOCUS>"+titleFlag+"</FOCUS>\n");
				readerBuff.append("</ROWSET>\n");
				loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);//创建URL记录
						WebResponse resp=WC.getResponse(request);//给URL记录登陆分中心服务器，
						String returnText=resp.getText();//url与返回文本信息的关系可以查看httpunit的文档。
						if(returnText.indexOf("登陆失败")==-1)//登陆成功
						{
							connectFlag="true";
							hostHandleHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							StringBuffer praraBuff=new StringBuffer();
							praraBuff.append(hostHandleHttp);
							praraBuff.append("cmdACT=handleBook");
							praraBuff.append("&handleAction="+handleAction);
							praraBuff.append("&barCode="+URLEncoder.encode(barCode,"UTF-8"));
							praraBuff.append("&admin="+us.getLoginID());
							praraBuff.append("&curLib="+us.getLibcode());
							praraBuff.append("&curLocal="+workSite);
							WebResponse webresp=WC.getResponse(praraBuff.toString());
							hostReturnXML=webresp.getText();
						}
						else
						{
							connectFlag="false";
						}
					}
					catch(Exception e)
					{
						connectFlag="false";
					}
				}
				// Only a reply containing PROCESSFLAG true is logged; the log code is chosen from
				// handleAction, e.g. renewBook gives 90403, and the book number is logged as 0.
				String hostProcessFlag="false";
				if(hostReturnXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1)
				{
					hostProcessFlag="true";
					//图书处理成功并记录相关的日志过程
					String logCode="";
					if(handleAction.equals("returnBook"))
					{
						logCode="90402";
					}
					else if(handleAction.equals("renewBook"))
					{
						logCode="90403";
					}
					else if(handleAction.equals("lossBook"))
					{
						logCode="90404";
					}
					else if(handleAction.equals("defileBook"))
					{
						logCode="90405";
					}
					CenterUtil.homeLog(con, logCode, us.getLibcode(), us.getLoginID(), req.getRemoteAddr(), "", 0, barCode, "", "");
				}
				StringBuffer xmlBuff=new StringBuffer();
				// When the host sent a ROWSET, its content up to but not including </ROWSET> is
				// kept so the local flags can be added before a new closing tag; otherwise a
				// minimal document reports CENTERPROCESS false and the connection flag.
				if(hostReturnXML.indexOf("<ROWSET>")!=-1)
				{
					xmlBuff.append("<?xml version = '1.0'?>\n");
					// If </ROWSET> is missing, substring throws here and the outer catch turns it
					// into a ServletException.
					xmlBuff.append(hostReturnXML.substring(hostReturnXML.indexOf("<ROWSET>"),hostReturnXML.indexOf("</ROWSET>")));
					xmlBuff.append("<CENTERPROCESS>"+hostProcessFlag+"</CENTERPROCESS>\n");
                    xmlBuff.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
                    xmlBuff.append("<FOCUS>"+titleFlag+"</FOCUS>\n");
                    xmlBuff.append("<CONNECTION>"+connectFlag+"</CONNECTION>\n");
                    xmlBuff.append("<ACTION>"+handleAction+"</ACTION>\n");
					xmlBuff.append("<BARCODE>"+barCode+"</BARCODE>\n");
                    xmlBuff.append("</ROWSET>\n");
				}
				else
				{
					xmlBuff.append("<?xml version = '1.0'?>\n");
					xmlBuff.append("<ROWSET>\n");
					xmlBuff.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
					xmlBuff.append("<CENTERPROCESS>"+"false"+"</CENTERPROCESS>\n");
                    xmlBuff.append("<FOCUS>"+titleFlag+"</FOCUS>\n");
                    xmlBuff.append("<BARCODE>"+barCode+"</BARCODE>\n");
                    xmlBuff.append("<CONNECTION>"+connectFlag+"</CONNECTION>\n");
                    xmlBuff.append("</ROWSET>\n");
				}
				xmlString=xmlUtils.xmlMerg(xmlBuff.toString(),sessionXML);
				xmlUtils.showXSLPage(res,xmlUtils.chopHeader(xmlString),xsl);
				return;
			}
			// 进行传递过来的读者财经处理
			if(cmdACT.equals("handleFinance"))
			{
				if(!us.hasPriv("Center_handleFin"))
				{
					xmlUtils.errorHTML(res,"您没有财经处理的权限！");
					con.close();
					return;
				}
				// The hidden fields carry reader data from the previous page; they are echoed back
				// in READERINFO and sent to the home server's handleFinance service, and
				// fin_center_home is written only after the host returns PROCESSFLAG true.
				String financeType=req.getParameter("financeType");//记录上一个页面的财经处理类型
				String hiddenBarCode=req.getParameter("hiddenBarCode");
				
				String hiddenAmerceMoney=req.getParameter("hiddenAmerceMoney");
				String hiddenBookMoney=req.getParameter("hiddenBookMoney");
				String hiddenPaySign=req.getParameter("hiddenPaySign");
				
				String hiddenCenterName=req.getParameter("hiddenCenterName");
				String hiddenRdid=req.getParameter("hiddenRdid");
				String hiddenRdname=req.getParameter("hiddenRdname");
				String hiddenRdLibCode=req.getParameter("hiddenRdLibCode");
				String hiddenRdLib=req.getParameter("hiddenRdLib");
				String hiddenRdState=req.getParameter("hiddenRdState");
				String hiddenRdEnddate=req.getParameter("hiddenRdEnddate");
				String hiddenRdCenter=req.getParameter("hiddenRdCenter");
				String hiddenCenterRule=req.getParameter("hiddenCenterRule");
				String hiddenPhotoHttp=req.getParameter("hiddenPhotoHttp");
				StringBuffer readerBuffer=new StringBuffer();
				readerBuffer.append("<READERINFO>\n");
				readerBuffer.append("<RDID>"+hiddenRdid+"</RDID>\n");
				readerBuffer.append("<RDNAME>"+hiddenRdname+"</RDNAME>\n");
				readerBuffer.append("<RDLIB>"+hiddenRdLibCode+"</RDLIB>\n");
				readerBuffer.append("<NAME>"+hiddenRdLib+"</NAME>\n");
				readerBuffer.append("<RDCFSTATE>"+hiddenRdState+"</RDCFSTATE>\n");
				readerBuffer.append("<RDENDDATE>"+hiddenRdEnddate+"</RDENDDATE>\n");
				readerBuffer.append("<RDCENTER>"+hiddenRdCenter+"</RDCENTER>\n");
				readerBuffer.append("<CENTERRULE>"+hiddenCenterRule+"</CENTERRULE>\n");
				readerBuffer.append("</READERINFO>\n");
				String readerInfoXML=readerBuffer.toString();
				String loanRecordXML="";
				String hostMessageXML="";
				boolean hostProcessFlag=false;
				String loginHostHttp="";
				String hostProcessHttp="";
				String hostProcessXML="";
				String connectFlag="true";
				loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
				HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
				WebConversation WC=new WebConversation();
				if(!loginHostHttp.equals("-1"))
				{
					try
					{
						WebRequest request=new GetMethodWebRequest(loginHostHttp);
						WebResponse resp=WC.getResponse(request);
						String returnText=resp.getText();
						if(returnText.indexOf("登陆失败")==-1)
						{
							connectFlag="true";
							hostProcessHttp=CenterUtil.getRemoteHttp(con,"",2,true);
							StringBuffer paraBuff=new StringBuffer();
							paraBuff.append(hostProcessHttp);
							paraBuff.append("cmdACT=handleFinance");
							paraBuff.append("&financeType="+financeType);
							paraBuff.append("&remoteRdid="+hiddenRdid);
							paraBuff.append("&amerceMoney="+hiddenAmerceMoney);
							paraBuff.append("&bookMoney="+hiddenBookMoney);
							paraBuff.append("&paySign="+hiddenPaySign);
							paraBuff.append("&barCode="+URLEncoder.encode(hiddenBarCode,"UTF-8"));
							paraBuff.append("&rdLibCode="+hiddenRdLibCode);
							paraBuff.append("&rdLibName="+hiddenRdLib);
							paraBuff.append("&curLib="+us.getLibcode());
							paraBuff.append("&curLocal="+workSite);
							paraBuff.append("&admin="+us.getLoginID());
							WebResponse webresp=WC.getResponse(paraBuff.toString());
							hostProcessXML=webresp.getText();
						}
						else
						{
							connectFlag="false";
						}
					}
					catch(Exception e)
					{
						connectFlag="false";
					}
				}
				//服务器端没有执行处理的返回处理标示MESSAGE
				if(hostProcessXML.indexOf("<MESSAGE>")!=-1)
				{
					// The opening <MESSAGE> tag is kept and a closing tag is added again, so
					// SYSMSG receives a whole MESSAGE element; READERLOAN is cut the same way
					// below.
					hostMessageXML=hostProcessXML.substring(hostProcessXML.indexOf("<MESSAGE>"),hostProcessXML.indexOf("</MESSAGE>"))+"</MESSAGE>";
				}
				if(hostProcessXML.indexOf("<READERLOAN>")!=-1)
				{
					loanRecordXML=hostProcessXML.substring(hostProcessXML.indexOf("<READERLOAN>"),hostProcessXML.indexOf("</READERLOAN>"))+"</READERLOAN>";
				}
				//服务器端执行处理了返回处理标示true
				if(hostProcessXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1)
				{
					hostProcessFlag=true;
					//下列是记录相关的日志记录
					String handleName="";
					String finType="";
					double fee=0;
					// Types 2, 4 and 5 choose the Account fee type; any other type leaves finType
					// empty, and none of the writes below apply to it.
					if(financeType.equals("2"))
					{
						finType=Account.OVERDATE;
						handleName="过期罚款交付";
					}
					else if(financeType.equals("4"))
					{
						finType=Account.LOST;
						handleName="丢书罚款交付";
					}
					else if(financeType.equals("5"))
					{
						finType=Account.DAMAGE;
						handleName="污损罚款交付";
					}
					//处理罚款的罚数
					//如果財務類型為罚款，并且罚款数据库未付款，在财务库中记录罚款纪录。	 
					if(financeType.equals("2")&&hiddenPaySign.equals("1"))
					{
						//先在fin_center_home表中查看该读者是否有逾期还没处理的记录。如果没有则需要记录，否则只需要更新处理时间就可以了。
						String amerceCountSql="select count(*) from fin_center_home where rdid='"+sqlText(hiddenRdid)+"' and paysign=0";
						String amerceCountStr=DbUtil.sqlSELECT(con,amerceCountSql);
						amerceCountStr=amerceCountStr.trim();
						String amerceSql="";
						if(amerceCountStr.equals("0"))//没有未处理的罚款
						{
							// The row has an empty orglib, bookrecno 0 and paysign 1, and its fee
							// goes through sqlNumber, so 1.5 is stored unquoted as a number.
							amerceSql="insert into fin_center_home(rdid,rdlibcode,feetype,fee,regtime,regman,"+
										   "reglib,orglib,barcode,bookrecno,paysign) values ('"+
										   sqlText(hiddenRdid)+"','"+sqlText(hiddenRdLibCode)+"','"+finType+
										   "',"+sqlNumber(hiddenAmerceMoney)+",SYSDATE,'"+us.getLoginID()+"','"+
										   us.getLibcode()+"','"+""+"','"+
										   sqlText(hiddenBarCode)+"'"+","+0+","+1+")";
							
						}
						else//有未处理的过期罚款记录
						{
							amerceSql="update fin_center_home set paysign=1,regtime=SYSDATE where rdid='"+sqlText(hiddenRdid)+"' and paysign=0";
						}
						try
						{
							// A failed write is swallowed so the page still reports the host
							// result, and only a result other than -1 is logged.
							String amerceRet=DbUtil.doDML(con,amerceSql,"oneDML");
							if(!amerceRet.equals("-1"))
							{
								CenterUtil.homeLog(con,"90504",us.getLibcode(),us.getLoginID(),req.getRemoteAddr(),"",
													0,hiddenRdid,hiddenBarCode,""+hiddenAmerceMoney);
							}
						}
						catch(Exception e){}
					}
					// Types 4 and 5 always add a new row for the book money; paySign 0 records it
					// as unpaid and any other value as paid, each with its own log code.
					if(financeType.equals("4")||financeType.equals("5"))
					{
						String payOffSql="insert into fin_center_home (rdid,rdlibcode,feetype,fee,regtime,regman,reglib,orglib,barcode,bookrecno,paysign) "
													+"values ('"+sqlText(hiddenRdid)+"','"+sqlText(hiddenRdLibCode)+"','"+finType+"',"+sqlNumber(hiddenBookMoney)+",SYSDATE,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+""+"',"+"'"+sqlText(hiddenBarCode)+"',"+0+","+0+")";
						// payOffSql and payOnSql differ only in the final paysign value, 0 versus
						// 1.
						String payOnSql="insert into fin_center_home (rdid,rdlibcode,feetype,fee,regtime,regman,reglib,orglib,barcode,bookrecno,paysign) "
													+"values ('"+sqlText(hiddenRdid)+"','"+sqlText(hiddenRdLibCode)+"','"+finType+"',"+sqlNumber(hiddenBookMoney)+",SYSDATE,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+""+"',"+"'"+sqlText(hiddenBarCode)+"',"+0+","+1+")";
						String totalSql="";
						String mod="";
						String logType="";
						if(hiddenPaySign.equals("0"))
						{
							totalSql=payOffSql;
							mod="oneDML";
							if(financeType.equals("4"))
								logType="90503";
							if(financeType.equals("5"))
								logType="90502";
						}
						else
						{
							totalSql=payOnSql;
							mod="oneDML";
							if(financeType.equals("4"))
								logType="90506";
							if(financeType.equals("5"))
								logType="90505";
						}
						try
						{
							//如果財務類型為过期罚款+丢书罚款，现金付款，并且罚款数据库未付款，在财务库中记录罚款纪录。
							double amerceMoney=0;
							// An overdue fine can come with a lost or damaged book: 1.5 parses to
							// 1.5 and, when paySign is 1, triggers the settlement below, while an
							// empty or non-numeric value such as abc leaves amerceMoney at 0 and
							// skips it.
							if(hiddenAmerceMoney.length()!=0)
							{
								try
								{
									amerceMoney=Double.parseDouble(hiddenAmerceMoney);
								}
								catch(Exception e)
								{
								}
							}
							if((amerceMoney>0)&&hiddenPaySign.equals("1"))
							{
								//先在fin_center_home表中查看该读者是否有逾期还没处理的记录。如果没有则需要记录，否则只需要更新处理时间就可以了。
								String amerceCountSql="select count(*) from fin_center_home where rdid='"+sqlText(hiddenRdid)+"' and paysign=0";
								String amerceCountStr=DbUtil.sqlSELECT(con,amerceCountSql);
								amerceCountStr=amerceCountStr.trim();
								String amerceSql="";
								if(amerceCountStr.equals("0"))//没有未处理的罚款
								{ 
									// Same settlement as for type 2, except that the fee type is
									// written as the literal 201 instead of finType.
									amerceSql="insert into fin_center_home(rdid,rdlibcode,feetype,fee,regtime,regman,"+
										   "reglib,orglib,barcode,bookrecno,paysign) values ('"+
										   sqlText(hiddenRdid)+"','"+sqlText(hiddenRdLibCode)+"','"+"201"+
										   "',"+sqlNumber(hiddenAmerceMoney)+",SYSDATE,'"+us.getLoginID()+"','"+
										   us.getLibcode()+"','"+""+"','"+
										   sqlText(hiddenBarCode)+"'"+","+0+","+1+")";
								}
								else//有未处理的过期罚款记录
								{
									amerceSql="update fin_center_home set paysign=1,regtime=SYSDATE where rdid='"+sqlText(hiddenRdid)+"' and paysign=0";
								}
								String amerceRet=DbUtil.doDML(con,amerceSql,"oneDML");
								if(!amerceRet.equals("-1"))
								{
									CenterUtil.homeLog(con,"90504",us.getLibcode(),us.getLoginID(),req.getRemoteAddr(),"",
														0,hiddenRdid,hiddenBarCode,""+amerceMoney);
								}
							}
							// The book-money row is written after any overdue settlement; an
							// exception in either step silently ends the rest of this block.
							String finRet=DbUtil.doDML(con,totalSql,mod);
							if(!finRet.equals("-1"))
							{
								CenterUtil.homeLog(con,logType,us.getLibcode(),us.getLoginID(),req.getRemoteAddr(),"",
													0,hiddenRdid,hiddenBarCode,""+hiddenBookMoney);
							}
						}
						catch(Exception e){}
					}
				}
				// The page is built from the echoed hidden fields plus the host's message and loan
				// list, with ACTION set to LENDBOOK.
				StringBuffer lastXmlBuff=new StringBuffer();
				lastXmlBuff.append("<?xml version = '1.0'?>\n");
				lastXmlBuff.append("<ROWSET>");
				lastXmlBuff.append(readerInfoXML);//读者信息XML
				lastXmlBuff.append("<SYSMSG>"+hostMessageXML+"</SYSMSG>\n");
                lastXmlBuff.append("<CENTERPROCESS>"+hostProcessFlag+"</CENTERPROCESS>\n");
                lastXmlBuff.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
				lastXmlBuff.append(sessionXML);
				lastXmlBuff.append("<PHOTOHTTP>"+hiddenPhotoHttp+"</PHOTOHTTP>\n");
				lastXmlBuff.append("<CENTERNAME>"+hiddenCenterName+"</CENTERNAME>\n");
				lastXmlBuff.append("<CONNECTION>"+connectFlag+"</CONNECTION>\n");
				lastXmlBuff.append("<ACTION>LENDBOOK</ACTION>\n");
				lastXmlBuff.append(loanRecordXML);
				lastXmlBuff.append("</ROWSET>");
				xmlUtils.showXSLPage(res,xmlUtils.chopHeader(lastXmlBuff.toString()),xsl);
				return;
			}
			// 群际流通管理-图书外借：数据处理
			if(cmdACT.equals("lendBook"))
			{
				if(!us.hasPriv("Center_lendBook"))
				{
					xmlUtils.errorHTML(res,"您没有群际图书外借处理的权限！");
					con.close();
					return;
				}
				barCode=req.getParameter("barCode");
				String hiddenCenterName=req.getParameter("hiddenCenterName");
				String hiddenRdid=req.getParameter("hiddenRdid");
				String hiddenRdname=req.getParameter("hiddenRdname");
				String hiddenRdLibCode=req.getParameter("hiddenRdLibCode");
				String hiddenRdLib=req.getParameter("hiddenRdLib");
				String hiddenRdState=req.getParameter("hiddenRdState");
				String hiddenRdEnddate=req.getParameter("hiddenRdEnddate");
				String hiddenRdCenter=req.getParameter("hiddenRdCenter");
				String hiddenCenterRule=req.getParameter("hiddenCenterRule");
				String hiddenPhotoHttp=req.getParameter("hiddenPhotoHttp");
				StringBuffer readerBuffer=new StringBuffer();
				readerBuffer.append("<READERINFO>\n");
				readerBuffer.append("<RDID>"+hiddenRdid+"</RDID>\n");
				readerBuffer.append("<RDNAME>"+hiddenRdname+"</RDNAME>\n");
				readerBuffer.append("<RDLIB>"+hiddenRdLibCode+"</RDLIB>\n");
				readerBuffer.append("<NAME>"+hiddenRdLib+"</NAME>\n");
				readerBuffer.append("<RDCFSTATE>"+hiddenRdState+"</RDCFSTATE>\n");
				readerBuffer.append("<RDENDDATE>"+hiddenRdEnddate+"</RDENDDATE>\n");
				readerBuffer.append("<RDCENTER>"+hiddenRdCenter+"</RDCENTER>\n");
				readerBuffer.append("<CENTERRULE>"+hiddenCenterRule+"</CENTERRULE>\n");
				readerBuffer.append("</READERINFO>\n");
				String readerInfoXML=readerBuffer.toString();
				CenterServiceUtil serviceUtil=new CenterServiceUtil();
				// The local check must report both PROCESSFLAG true and BOOKEXIST true before the
				// host is asked to lend; otherwise only the reader's current loans are fetched for
				// display.
				String localMessageXML=serviceUtil.homeExcuteCheck(con,hiddenRdid,2,libCode,barCode);
				String bookInfoXML=CenterUtil.getBookInfoXML(con,barCode,1);
				String loanRecordXML="";
				String hostMessageXML="";
				String serverInfo="";
				String bookInfo="";
				boolean localProcessFlag=false;
				boolean hostProcessFlag=false;
				String loginHostHttp="";
				String hostProcessHttp="";
				String hostProcessXML="";
				String connectFlag="true";
				if(localMessageXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1&&
					  localMessageXML.indexOf("<BOOKEXIST>true</BOOKEXIST>")!=-1)
				{
					// getBookLocalString supplies the book description sent to the host as
					// bookInfo.
					String bookInfoStr=CenterUtil.getBookLocalString(con,barCode);
					loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
					HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
					WebConversation WC=new WebConversation();
					if(!loginHostHttp.equals("-1"))
					{
						try
						{
							WebRequest request=new GetMethodWebRequest(loginHostHttp);
							WebResponse resp=WC.getResponse(request);
							String returnText=resp.getText();
							if(returnText.indexOf("登陆失败")==-1)
							{
								connectFlag="true";
								hostProcessHttp=CenterUtil.getRemoteHttp(con,"",2,true);
								StringBuffer paraBuffer=new StringBuffer();
								paraBuffer.append(hostProcessHttp);
								paraBuffer.append("cmdACT=remoteLendBook");
								paraBuffer.append("&operator="+us.getLoginID());
								paraBuffer.append("&workLib="+us.getLibcode());
								paraBuffer.append("&remoteRdid="+hiddenRdid);
								paraBuffer.append("&rdLibCode="+hiddenRdLibCode);
								paraBuffer.append("&rdLibName="+URLEncoder.encode(hiddenRdLib,"UTF-8"));
								paraBuffer.append("&localName="+URLEncoder.encode(workSite,"UTF-8"));
								paraBuffer.append("&centerRule="+URLEncoder.encode(hiddenCenterRule,"UTF-8"));
								paraBuffer.append("&barCode="+URLEncoder.encode(barCode,"UTF-8"));
								paraBuffer.append("&bookInfo="+URLEncoder.encode(bookInfoStr,"UTF-8"));
								WebResponse webresp=WC.getResponse(paraBuffer.toString());
								hostProcessXML=webresp.getText();
							}
							else
							{
								connectFlag="false";
							}
							// localProcessFlag becomes true once the exchange ends without an
							// exception, even if the login was refused; handled below also needs
							// hostProcessFlag, so a refused login still ends as not handled.
							localProcessFlag=true;
						}
						catch(Exception e)
						{
							connectFlag="false";
						}
					}
					if(hostProcessXML.indexOf("<READERLOAN>")!=-1)
					{
						loanRecordXML=hostProcessXML.substring(hostProcessXML.indexOf("<READERLOAN>"),hostProcessXML.indexOf("</READERLOAN>"))+"</READERLOAN>";
					}
					if(hostProcessXML.indexOf("<MESSAGE></MESSAGE>")==-1&&hostProcessXML.indexOf("<MESSAGE>")!=-1)
					{
						hostMessageXML=hostProcessXML.substring(hostProcessXML.indexOf("<MESSAGE>")+9,hostProcessXML.indexOf("</MESSAGE>"));
					}
					//执行完毕后返回处理标示true;执行完毕后执行本地更新外借状态
					if(hostProcessXML.indexOf("<PROCESSFLAG>true</PROCESSFLAG>")!=-1)
					{
						hostProcessFlag=true;
						//下列是记录相关的日志记录
						//holding表的状态外借
						String changeHoldingSql="update holding set state=3 where barcode='"+sqlText(barCode)+"'";
						String changeHoldingRet=DbUtil.doDML(con,changeHoldingSql,"oneDML");
						//图书借阅成功并记录相关的日志过程
						if(changeHoldingRet.length()!=0&&!changeHoldingRet.equals("-1"))
						{
							CenterUtil.homeLog(con,"90401",us.getLibcode(),us.getLoginID(),req.getRemoteAddr(),"",
											   0,barCode,hiddenRdid,"");
						 }
					}
				}
				else
				{
					loginHostHttp=CenterUtil.getRemoteHttp(con,"",1,true);
					HttpUnitOptions.setExceptionsThrownOnScriptError(false);//关闭js加载中出现的错误信息
					WebConversation WC=new WebConversation();
					if(!loginHostHttp.equals("-1"))
					{
						try
						{
							WebRequest request=new GetMethodWebRequest(loginHostHttp);
							WebResponse resp=WC.getResponse(request);
							String returnText=resp.getText();
							if(returnText.indexOf("登陆失败")==-1)
							{
								connectFlag="true";
								hostProcessHttp=CenterUtil.getRemoteHttp(con,"",2,true);
								// The local check failed, so the host is asked only for the
								// reader's loan list, which lets the page show current loans next
								// to the local refusal message.
								String parameterStr="cmdACT=getLoanInfo&remoteRdid="+hiddenRdid;
								WebResponse webresp=WC.getResponse(hostProcessHttp+parameterStr);
								hostProcessXML=webresp.getText();
							}
							else
							{
								connectFlag="false";
							}
						}
						catch(Exception e)
						{
							connectFlag="false";
						}
					}
					if(hostProcessXML.indexOf("<READERLOAN>")!=-1)
					{
						loanRecordXML=hostProcessXML.substring(hostProcessXML.indexOf("<READERLOAN>"),hostProcessXML.indexOf("</READERLOAN>"))+"</READERLOAN>";
					}
				}
				String systemMsgXML=localMessageXML;//系统提示代表的是借书阅的处理数据，这个数据执行执行本地处理，主机处理状态的时候才会从切割本地XML在组合主机XML。
				// A non-empty host message is spliced before the local </MESSAGE>, e.g. local
				// <MESSAGE>A</MESSAGE> and host text B give <MESSAGE>AB</MESSAGE>.
				if(hostMessageXML.length()!=0&&localMessageXML.indexOf("<MESSAGE>")!=-1)
				{
					systemMsgXML=localMessageXML.substring(0,localMessageXML.indexOf("</MESSAGE>"))+
								 hostMessageXML+
								 localMessageXML.substring(localMessageXML.indexOf("</MESSAGE>"));
				}
				String handled="false";
				if(localProcessFlag&&hostProcessFlag)
				{
					handled="true";
				}
				StringBuffer lastXmlBuff=new StringBuffer();
				lastXmlBuff.append("<?xml version = '1.0'?>\n");
				lastXmlBuff.append("<ROWSET>");
				lastXmlBuff.append(readerInfoXML);//读者信息XML
				lastXmlBuff.append("<SYSMSG>"+systemMsgXML+"</SYSMSG>\n");
                lastXmlBuff.append("<CENTERPROCESS>"+handled+"</CENTERPROCESS>\n");
                lastXmlBuff.append("<TITLEFLAG>"+titleFlag+"</TITLEFLAG>\n");
				lastXmlBuff.append(sessionXML);
				lastXmlBuff.append("<PHOTOHTTP>"+hiddenPhotoHttp+"</PHOTOHTTP>\n");
				lastXmlBuff.append("<CENTERNAME>"+hiddenCenterName+"</CENTERNAME>\n");
				lastXmlBuff.append("<CONNECTION>"+connectFlag+"</CONNECTION>\n");
				lastXmlBuff.append("<ACTION>LENDBOOK</ACTION>\n");
				lastXmlBuff.append(bookInfoXML);
				lastXmlBuff.append(loanRecordXML);
				lastXmlBuff.append("</ROWSET>");
				xmlUtils.showXSLPage(res,xmlUtils.chopHeader(lastXmlBuff.toString()),xsl);
				return;
			}
			
		}
		catch(Exception e)
		{
			// Any uncaught exception, including a null cmdACT or a failed substring, is rethrown
			// as ServletException carrying only its toString text, not the original exception as
			// cause.
			throw new ServletException(e.toString());
		}
		finally
		{
			try
			{
				// The isClosed check covers the branches that already closed the connection after
				// a failed privilege check.
				if(con!=null&&!con.isClosed())
					con.close();
			}
			catch(SQLException e){}
		}
	}
	public String checkLocalReader(String rdid)
	{
		return null;
	}
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
	{
		// GET and POST requests are handled the same way.
		processRequest(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
	{
		processRequest(request, response);
	}
	
	public String getServletInfo() 
	{
		return "Short description";
	}
	
}
