/*
 * Serves the acquisitions screens for orders, cancellations, check-in (验收), reminders for missing
 * copies (催缺), recommendation lists, batch changes and vendor evaluation. Both GET and POST go to
 * processRequest, which requires a logged-in UserSession and takes one pooled Connection. It then
 * branches on the cmdACT parameter. Most branches check a privilege, build or accept SQL, and run
 * it through DbUtil or ReportQueryExten. They merge the resulting XML with the session XML and
 * render it as an XML or XSL page, stream an Excel file, or forward to a JSP. The connection is
 * closed in the finally block whatever branch ran.
 */
package com.selledor.servlets;

import com.selledor.utils.DAOFactory;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.DynaBean;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.ParamUtil;
import com.selledor.utils.ReportCodeBean;
import com.selledor.utils.ReportQueryExten;
import com.selledor.utils.StringUtil;
import com.selledor.utils.TableColumnBean;
import com.selledor.utils.UserSession;
import com.selledor.utils.WebHandler;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * 订货
 */

public class AskForm extends HttpServlet
{
    /**
     * Pool instance fetched once in init and shared by every request this servlet instance
     * handles; each request borrows its own Connection from it.
     */
    DbConnectionCache cp; //连接池

    /**
     * Runs once before any request; if the pool cannot be obtained, the exception is rethrown as a
     * ServletException, so the servlet never starts serving with a null cp.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        try
        {

            cp = DbConnectionCache.getInstance(); //获取连接池实例

        }
        catch (Exception e)
        {

            throw new ServletException(e.toString());
        }
    }

    public void destroy()
    {
    }

    /**
     * Single entry point for all commands. The order is: set the encoding and no-cache headers,
     * verify the session, derive the library filter, take a connection, then dispatch on cmdACT.
     * Any exception escaping a branch is rethrown as a ServletException, and the finally block
     * returns the connection even after an early return.
     */
    protected void processRequest(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException
    {
        // Must run before the first getParameter call, otherwise the container may already have
        // decoded the parameters with its default charset.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        //设定客户端不能缓存本页的内容,
        //也可能通过使用header("Expires: 0")实现;
        res.setHeader("Pragma", "no-cache");
        //用来说明应用程序不应该使用通过url得到的内容;
        res.setDateHeader("Expires", 0);
        //客户端在0秒后认为缓存无效,
        //也可能通过使用header("Expires: 0")实现;
        String xmlString = ""; //输出的XML字符串
        String retString = ""; //处理数据库操作后的返回信息
        String cmdACT = req.getParameter("cmdACT") ; //命令型变量
        String sql = req.getParameter("sql") ;
        String mod = req.getParameter("mod") ;
        String xsl = req.getParameter("xsl") ;
        String ROWID  = req.getParameter("ROWID") ; //一条记录的编号       
        String httpXML = ""; //从浏览器传递过来的信息
        HttpSession session = req.getSession(true) ;
        // The "op" session attribute is the only login check; without it the client is redirected
        // and no connection is taken.
        UserSession us = (  UserSession ) session.getAttribute("op") ; //从session中得到用户信息的XML字符串
        if( us==null )
        {
            res.sendRedirect("noLogin.html") ;
            return;
        }
        // Session XML is appended to nearly every response so the stylesheets can read operator
        // and library details; several branches extend it with TIME, BATCHNO, ROWNUM or CMDACT
        // elements first.
        String sessionXML = us.getSessionXML();
		String UserLib=us.getLibcode();
		// Library code compared against UserLib throughout. When they match, the lookup queries
		// run without a libcode condition; otherwise they are limited to the user's library plus
		// "999".
		String glib="999";//总馆号
        // reportID passes through StringUtil.changeForSafeSql before it is concatenated into the
        // p_report_config lookups below.
        String reportID = StringUtil.changeForSafeSql(req.getParameter("reportID"));
        String limit="";
        // For users outside "999", report configurations are restricted to their own library or
        // "999". Example: libcode "010" gives " and (libcode='010' or libcode='999') ", which is
        // appended after the config_id test.
        if(!UserLib.equals("999")){
		  limit=" and (libcode='"+us.getLibcode()+"' or libcode='999') ";
		}
        
        Connection con = null;
        try
        {
            // One connection per request. Branches that return early close it themselves, and the
            // finally block closes it again only if it is still open.
            con = cp.getConnection();  //从连接池获取连接
            // cmdACT is compared without a null check, so a request without it fails here and
            // surfaces as a ServletException through the outer catch.
            if( cmdACT.equals("ShowOrderSearch") )         //进入订货单
            {
            	// Privilege pattern used by most branches: on a missing privilege, write an error
            	// page, close the connection and return before any query runs.
            	if(!us.hasPriv("AskForm_ShowOrderSearch"))
                {
                	xmlUtils.errorHTML(res,"您没有进入订购单的权限！");
                    con.close();
                    return;
                }
            	// Configuration must be loaded from the database before the flag below is read.
            	LibraryConfig.loadConfig(con);
            	// When the configuration flag returns 1 and the orderForm report was requested,
            	// both the report id and the stylesheet are switched to the _tianjin variants.
            	// Other report ids pass through unchanged.
            	if(LibraryConfig.getIsTjCigaretteFactory()==1)
            	{
            		if(reportID!=null&&reportID.equals("orderForm"))
                	{
            			reportID="orderForm_tianjin";
            			xsl="OrderPrintSearch_tianjin.xsl";
                	}
            	}  
				// doSEL receives several statements joined by " ]] ". Both branches issue seven
				// statements in the same order (batches, vendors, operators, libraries or one
				// loginid, currencies, report formats, locations), so the stylesheet can address
				// the result sets by position.
				if(UserLib.equals(glib)){
                    sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
	                " ]] select vendorno,name from vendor "+
	                " ]] select loginid,name from p_operator "+
                    " ]] select libcode,simplename from p_libcode "+
                    " ]] select trim(substr(currency,0,3)) as currency, substr(currency,4) as remark from p_currency "+
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit+" ]] select localcode,name from p_local" ;	} 
				else{
					// For non-"999" users, the fourth statement selects at most one loginid row
					// instead of the p_libcode list, and the other lists are filtered to the
					// user's library or "999".
					sql = "select batchno,memoinfo from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"')  order by CREATEDATE desc "+
	                " ]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" +                                  
	                " ]] select loginid,name from p_operator where libcode='"+UserLib+"'" +
	                " ]] select loginid from p_operator where rownum<2" +
                    " ]] select trim(substr(currency,0,3)) as currency, substr(currency,4) as remark from p_currency" +
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit+
                    " ]] select localcode,name from p_local where (libcode='"+us.getLibcode()+"' or libcode='999') " ;	
				}	
				// mod and xsl come straight from the request and tell doSEL how to shape the
				// output.
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
				// The command name is echoed into the XML so a shared stylesheet can tell which
				// screen it is rendering.
				sessionXML+="<CMDACT>"+cmdACT+"</CMDACT>" ;
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
                xmlUtils.showXMLPage(res,xmlString);    
            }
            else if(cmdACT.equals("countTotal"))//按总记录数判断是否支持excel导出
            {
                if(!us.hasPriv("AskForm_OrderPrint"))
                {
                	xmlUtils.errorHTML(res,"您没有输出订购单的权限！");
                    con.close();
                    return;
                }
                // countSql comes from the client. It is handed to getCountTotal along with the
                // value 1000, which decides whether Excel export is offered.
                String countSql=req.getParameter("countSql");
                ReportQueryExten query=new ReportQueryExten();
                query.getCountTotal(req, res, con, countSql, 1000);
            }
            else if( cmdACT.equals("OrderPrintByOld") )     //输出订货单
            {
                if(!us.hasPriv("AskForm_OrderPrint"))
                {
                	xmlUtils.errorHTML(res,"您没有输出订购单的权限！");
                    con.close();
                    return;
                }
        		String batchno = req.getParameter("batchno") ; //批次号
                // rownum must be numeric; a missing or non-numeric value throws
                // NumberFormatException, which the outer catch turns into a ServletException.
                int rownum = Integer.parseInt( req.getParameter("rownum") ) ; //订单数量
                GregorianCalendar today = new GregorianCalendar() ;
                // Calendar.MONTH is zero-based, hence the +1; for example a month index of 2 is
                // written as 3月. Day and month are not zero-padded.
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                // Runs the request's sql with rownum passed to xmlQuery; chopHeader is applied
                // before the session XML is merged in.
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql,rownum)) ;
                sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>" ;
                sessionXML += "<CMDACT>"+cmdACT+"</CMDACT>" ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
                // Transformed with the stylesheet named by xsl.
                xmlUtils.showXSLPage(res,xmlString,xsl);
            }
            else if( cmdACT.equals("OrderPrint") )     //输出定义格式的订货单
            {
                if(!us.hasPriv("AskForm_OrderPrint"))
                {
                	xmlUtils.errorHTML(res,"您没有输出订购单的权限！");
                    con.close();
                    return;
                }
                String formatFile = req.getParameter("formatFile") ;
				String liblocal=req.getParameter("liblocal");
				if(liblocal==null){liblocal="";}
                ReportQueryExten query=new ReportQueryExten();	
				// liblocal defaults to "" so the liblocal overload of QueryList never receives
				// null.
				query.QueryList(req,res,con,reportID,formatFile,sql,liblocal);
            }
			else if(cmdACT.equals("orderExcel"))
			{
				// Exports the report query saved on the client (sessionSQL). Its #row# token is
				// replaced by the column list that the chosen report format defines.
				String sessionSql = req.getParameter("sessionSQL");
				String formatFile = req.getParameter("xlsFormatFile");
				String title = req.getParameter("title");
                String liblocal = req.getParameter("liblocal") ;
				if(liblocal==null){liblocal="";}
				// A blank or missing format id stops the export with a message that closes the
				// window; no query runs.
				if(formatFile==null||formatFile.trim().equals(""))
				{
					xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
					return;
				}
				StringBuffer rows = new StringBuffer(); //书目的字段
				Set columnBeans = new LinkedHashSet(); //报表格式列中定义的字段对象
				ReportCodeBean reportBean = new ReportCodeBean(); //报表对象
				String method = "0" ; //PAS格式
				
				//查询该报表格式
				try
				{
					//查询报表的全部信息
					ReportQueryExten query=new ReportQueryExten();					
					// Fills rows with a comma-prefixed column list and reportBean with the format
					// record, and returns the column definitions in display order.
					columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
					if (columnBeans.isEmpty()){ 
						xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
						return;
					}    
					// rows starts with a comma, so substring(1) drops it. For example ",a.x,b.y"
					// becomes "a.x,b.y" inside the select list.
					sessionSql=sessionSql.replaceAll("#row#", rows.substring(1));
					
					// Streams the export. method "0" is passed through as the format selector.
					query.expReport(req,res,con,sessionSql,method,title,columnBeans,liblocal);
				}
	            catch(Exception sqlE)
	            {
	               // Failures during export are only printed to stdout; the response is left to
	               // whatever expReport had already written.
	               System.out.println(sqlE.toString());
	            }
			}
			else if(cmdACT.equals("checkListByExcel"))
			{
				// Same flow as orderExcel, but without liblocal; the shorter expReport overload is
				// called.
				String sessionSql = req.getParameter("sessionSQL");
				String formatFile = req.getParameter("xlsFormatFile");
				String title = req.getParameter("title");
				
				if(formatFile==null||formatFile.trim().equals(""))
				{
					xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
					return;
				}
				StringBuffer rows = new StringBuffer(); //书目的字段
				Set columnBeans = new LinkedHashSet(); //报表格式列中定义的字段对象
				ReportCodeBean reportBean = new ReportCodeBean(); //报表对象
				String method = "0" ; //PAS格式
				
				//查询该报表格式
				try
				{
					//查询报表的全部信息
					ReportQueryExten query=new ReportQueryExten();					
					columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
					if (columnBeans.isEmpty()){ 
						xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
						return;
					}    
					sessionSql=sessionSql.replaceAll("#row#", rows.substring(1));
					query.expReport(req,res,con,sessionSql,method,title,columnBeans);
				}
	            catch(Exception sqlE)
	            {
	               System.out.println(sqlE.toString());
	            }
			}
            else if( cmdACT.equals("ShowOrderCancel") )     //进入退订单
            {
            	// Cancellation entry screen; it builds the same seven-statement lookup set as
            	// ShowOrderSearch.
            	if(!us.hasPriv("AskForm_ShowOrderCancel"))
                {
                	xmlUtils.errorHTML(res,"您没有进入退订单的权限！");
                    con.close();
                    return;
                }
            	if(UserLib.equals(glib)){
                    sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
	                " ]] select vendorno,name from vendor "+
	                " ]] select loginid,name from p_operator "+
                    " ]] select libcode,simplename from p_libcode "+
                    " ]] select trim(substr(currency,0,3)) as currency, substr(currency,4) as remark from p_currency "+
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit+" ]] select localcode,name from p_local" ;
				} 
				else{
					sql = "select batchno,memoinfo from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
	                " ]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" +                                  
	                " ]] select loginid,name from p_operator where libcode='"+UserLib+"'" +
	                " ]] select loginid from p_operator where rownum<2" +
	                " ]] select trim(substr(currency,0,3)) as currency, substr(currency,4) as remark from p_currency" +
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit+
                    " ]] select localcode,name from p_local where (libcode='"+us.getLibcode()+"' or libcode='999') " ;
			
				}
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
				sessionXML += "<CMDACT>"+cmdACT+"</CMDACT>" ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res,xmlString);
            }
            else if( cmdACT.equals("ShowOrderDelay") )     //进入订单催缺
            {
            	// Reminder entry screen; it uses the same lookup set as the order and cancellation
            	// screens.
            	if(UserLib.equals(glib)){
                    sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
	                " ]] select vendorno,name from vendor "+
	                " ]] select loginid,name from p_operator "+
                    " ]] select libcode,simplename from p_libcode "+
                    " ]] select trim(substr(currency,0,3)) as currency, substr(currency,4) as remark from p_currency "+
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit+" ]] select localcode,name from p_local" ;
				} 
				else{
					sql = "select batchno,memoinfo from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
	                " ]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" +                                  
	                " ]] select loginid,name from p_operator where libcode='"+UserLib+"'" +
	                " ]] select loginid from p_operator where rownum<2" +
                    " ]] select trim(substr(currency,0,3)) as currency, substr(currency,4) as remark from p_currency" +
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit+
                    " ]] select localcode,name from p_local where (libcode='"+us.getLibcode()+"' or libcode='999') " ;
			
				}
                xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
				sessionXML += "<CMDACT>"+cmdACT+"</CMDACT>" ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res,xmlString);
            }
            else if( cmdACT.equals("OrderCancelPrint") )     //输出退定单
            {
            	if(!us.hasPriv("AskForm_OrderCancelPrint"))
                {
                	xmlUtils.errorHTML(res,"您没有输出退订单的权限！");
                    con.close();
                    return;
                }
        		String batchno = req.getParameter("batchno") ; //批次号
                int rownum = Integer.parseInt( req.getParameter("rownum") ) ; //订单数量
                GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql,rownum)) ;
                sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>" ;
                sessionXML += "<CMDACT>"+cmdACT+"</CMDACT>" ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXSLPage(res,xmlString,xsl);
            }
            else if( cmdACT.equals("ShowCheckSearch") )     //进入验收单
            {
            	if(!us.hasPriv("AskForm_ShowCheckSearch"))
                {
                	xmlUtils.errorHTML(res,"您没有进入验收单的权限！");
                    con.close();
                    return;
                }
            	if(UserLib.equals(glib)){
            		// Check-in screens list batches with type=2, while order screens use type=1.
            		// This set has five statements, not seven, and has no currency or location
            		// list.
            		sql = "select batchno from p_batch where type=2 and sign!=-1 order by CREATEDATE desc "+
                        " ]] select vendorno,name from vendor "+
					    " ]] select loginid,name from p_operator "+
                        " ]] select libcode,simplename from p_libcode "+
                        " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit;
				}
				else{
					sql = "select batchno from p_batch where type=2 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
                    " ]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" +
					" ]] select loginid,name from p_operator where libcode='"+UserLib+"'" +
					" ]] select loginid from p_operator where rownum<2" +
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit ;			
				}
				
                xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res,xmlString);
            }
            else if( cmdACT.equals("CheckPrint") )     //输出定义格式的验收单
            {
            	if(!us.hasPriv("AskForm_CheckPrint"))
                {
                	xmlUtils.errorHTML(res,"您没有输出验收单的权限！");
                    con.close();
                    return;
                }
                String formatFile = req.getParameter("formatFile") ;
                ReportQueryExten query=new ReportQueryExten();
				// Check-in report in a user-defined format, using the overload without liblocal.
				query.QueryList(req,res,con,reportID,formatFile,sql);
            }
			else if( cmdACT.equals("BatchCheckPrint") )     //批量输出验收单
            {
            	if(!us.hasPriv("AskForm_CheckPrint"))
                {
                	xmlUtils.errorHTML(res,"您没有输出验收单的权限！");
                    con.close();
                    return;
                }
				String batchno = req.getParameter("batchno") ;
                int rownum = Integer.parseInt( req.getParameter("rownum") ) ; 
                GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                // Lists every book_check row of the requested batch, joined to its bibliographic
                // record. totalprice is computed as copies times singleprice, and the batch number
                // is passed through changeForSafeSql.
                sql = "select o.libcode,o.batchno, o.bookrecno,o.vendorno,o.orderbatch,o.recno,to_char(o.checktime,'YYYY-MM-DD')"+
                "as checktime,b.title,b.isbn,b.author,o.callno,o.copies,o.singleprice,(o.copies*o.singleprice) as totalprice" +
				" from  book_check o,biblios b,p_batch p where o.bookrecno=b.bookrecno and o.batchno=p.batchno and p.batchno='"+StringUtil.changeForSafeSql(batchno)+"' and p.type=2";
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql,rownum)) ;
                // Only the sanitized value goes into the query; the raw batchno is echoed into the
                // XML.
                sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>" ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXSLPage(res,xmlString,xsl);
            }
            else if( cmdACT.equals("userCheckList") )     //输出使用者定义格式的书目记录
            {
        		// Builds the check-in list in a user-defined format. It runs the column query
        		// once, then runs one holding query per row to gather that row's barcodes, and
        		// forwards the resulting DynaBeans to OrderReport.jsp.
        		String formatFile = req.getParameter("formatFile"); //报表格式的记录ID
        		//如果没有选择报表就不输出
        		if(formatFile==null||formatFile.trim().equals(""))
				{
					xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
					return;
				}
                Statement stmt = null; //数据库操作对象
                Statement hstmt = null; //数据库操作对象
                ResultSet rs = null; //结果集对象
                ResultSet hrs = null; //结果集对象
                Set columnBeans = new LinkedHashSet(); //报表格式列中定义的字段对象
                Set beans = new LinkedHashSet(); //报表中每条记录的集合
                StringBuffer rows = new StringBuffer(); //书目的字段
                Collection bookrecnoCo = new ArrayList();//存放书目记录号
                String sqlStr = "";
                String sqltem = "";
                
                DynaBean account; //动态Bean对象,存储报表中某条记录的信息
                //查询本批次的要输出验收单的书目信息    
                ReportCodeBean reportBean=new ReportCodeBean() ;				
				ReportQueryExten query=new ReportQueryExten();
                //查询报表的全部信息                    
                columnBeans = query.getColumnBeans(res,con,formatFile,rows,reportBean);
            	if (columnBeans.isEmpty())
            	{ 
            		xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
					return;
            	}
				// The barcode lookup below reads book_check.bookrecno and book_check.recno from
				// each row, so both are appended if the format does not already select them.
				if (rows.indexOf("book_check.bookrecno")==-1)
				{
		    		rows.append(",book_check.bookrecno");
				}
				if (rows.indexOf("book_check.recno")==-1)
				{
		    		rows.append(",book_check.recno");
				}
		    	// sql must contain #row#; otherwise it runs unchanged with whatever columns it
		    	// names.
		    	sqlStr = sql.replaceAll("#row#",rows.substring(1)); 
		    	try
		    	{  	                    
		    		stmt = con.createStatement();
		    		// A second Statement is needed because running the holding query on stmt would
		    		// close rs while the outer loop is still reading it.
		    		hstmt = con.createStatement();
		    		rs = stmt.executeQuery(sqlStr) ;                         	       		 
		    		while(rs.next() )
		    		{
		    			// Holding rows are matched by bibliographic record and by the check-in
		    			// record they belong to, so each check-in line gets only its own copies.
		    			String hsql = "select barcode from holding where bookrecno="+rs.getString("book_check.bookrecno")+" and checkrecno="+rs.getString("book_check.recno");
		    			ArrayList tema = new ArrayList();
		    			ArrayList temarr = new ArrayList();
        	  			hrs = hstmt.executeQuery(hsql);
        	  			int total=0;
						while(hrs.next()){
							tema.add(hrs.getString("barcode"));
							total++;
						 }
						String addBar = "";
						// When more than one barcode is found, the barcodes are sorted by
						// sortBarcode and joined with commas without a trailing separator. For
						// example, ["B2","B1"] sorts to "B1,B2" if sortBarcode orders them that
						// way.
						if(total>1){
							temarr = query.sortBarcode(tema);
							for(int i=0;i<temarr.size();i++){
								if(i+1==temarr.size()){
									addBar = addBar+temarr.get(i).toString();
								}
								else{
									addBar = addBar+temarr.get(i).toString()+",";
								}
							}
						}
						// One DynaBean per result row, keyed by the format's column names. A
						// column named barcode takes the joined list, and every other column is
						// read from the row by name.
						account = new DynaBean();
	            		Iterator it = columnBeans.iterator();
	            		String name="";
	            		//添加报表中的每条记录
	            		while(it.hasNext())
	            		{
	            			name = "";
	            			name =((TableColumnBean)it.next()).getColumnName();
	            			if(name.equals("barcode"))
	            			{
	            				account.setAttr(name,addBar);
	            			}
	            			else
	            			{
	            				// Null database values become "" so the JSP never receives null
	            				// attributes.
	            				account.setAttr(name,rs.getObject(name)!=null?rs.getObject(name).toString():"");
	            			}
	            		}
	            		beans.add(account);//添加本条记录
		    		}
		    	}
		    	catch( Exception w )
		    	{
		    		System.out.println(w.getMessage());
		    		// On any query error the page shows a generic message and returns; the finally
		    		// block below still closes both result sets and statements.
		    		xmlUtils.errorHTML(res,"查询出错！");
		    		return;
		    	}  
		    	finally
		    	{
		    		
		        	try{if(rs!=null){rs.close();}}catch(Exception e){System.out.println("Colse DB Error!");}
		        	try{if(stmt!=null){stmt.close();}}catch(Exception e){System.out.println("Colse DB Error!");}                 
		        	try{if(hrs!=null){hrs.close();}}catch(Exception e){System.out.println("Colse DB Error!");}
		        	try{if(hstmt!=null){hstmt.close();}}catch(Exception e){System.out.println("Colse DB Error!");}
		        }
		    	// Inserts a #rec# marker after the first "where" of the query, so each pass of the
		    	// next loop can add a bookrecno condition.
		    	sqlStr=sqlStr.replaceFirst("where", "where #rec# and ");
		    	// The loop iterates over the entries of bookrecnoCo and runs one query per
		    	// bibliographic record number.
		    	Iterator iter = bookrecnoCo.iterator();  //获取集合的迭代器
		    	while(iter.hasNext()) //是否存在下一个元素
		    	{
		    		 String bookrecno = (String)iter.next(); //获得当前元素
		    		 String temsql = sqlStr.replaceAll("#rec#","book_check.bookrecno="+bookrecno);    		 
		    		 // A scrollable statement is required because the code jumps to the last row
		    		 // to count rows and then rewinds.
		    		 stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		    		 rs = stmt.executeQuery(temsql) ; 
		    		 ArrayList tema = new ArrayList();
		    		 ArrayList retStr = new ArrayList();
		    		 String addBar = "";
					 // last() followed by getRow() gives the row count. beforeFirst() rewinds so
					 // the barcode loop starts at the first row.
					 rs.last();
					 int lastNum = rs.getRow();
					 rs.beforeFirst();
		    		 try
		    		 {	                    
		    		 
		    		 	if(lastNum>1){
		    		 		while(rs.next() )
		    		 		{
	        					try
								{
		    			 			// A row without a readable barcode column is skipped silently,
		    			 			// so it adds nothing to the list.
		    			 			tema.add(rs.getString("barcode"));
								}
								catch (Exception e) 
								{
								
								}
							}
		    			 	retStr=query.sortBarcode(tema); 
							for(int b=0;b<retStr.size();b++){
								if(b+1==retStr.size()){
									addBar = addBar+retStr.get(b).toString();
								}
								else{
								addBar = addBar+retStr.get(b).toString()+",";
								}
							}	
		    		 	}
		    		 	
		    			// The bean is built from the first row only. Only the barcode column, and
		    			// only when there are multiple rows, aggregates all rows.
		    			rs.first();
	            		account = new DynaBean();
	            		Iterator it = columnBeans.iterator();
	            		String name="";
	            		//添加报表中的每条记录
	            		while(it.hasNext())
	            		{
	            			name = "";
	            			name =((TableColumnBean)it.next()).getColumnName();  
	            			if(name.equals("barcode")&&lastNum>1)
	            			{
	            				account.setAttr(name,addBar);
	            			}            			
		    			 	else
		    			 	{
		    			 		account.setAttr(name,rs.getObject(name)!=null?rs.getObject(name).toString():"");
		    			 	}
	            		}
	            		beans.add(account);//添加本条记录	        			    		 			    			 
		    		 }
	            	catch(Exception e)
	            	{    	        		 
	            		System.out.println("ErrorMesg"+e.toString());
	            	} 
	            	finally
		        	{
	            		try
		        		{	        		        
	            			if(rs!=null)
		        			{
		        				rs.close();
		        			}
		        			if (stmt!=null)
		        			{
		        				stmt.close();
		        			}
		        		}
		        		catch( Exception e ){}
		        	}	
		    	}	
		        // These four attributes are what OrderReport.jsp reads; the forward happens after
		        // all statements are closed.
		        req.setAttribute("beans",beans);
		        req.setAttribute("columnBeans",columnBeans);
		        req.setAttribute("reportBean",reportBean);
		        req.setAttribute("formatFile",formatFile);
	        	RequestDispatcher forward = req.getRequestDispatcher("OrderReport.jsp");
	            forward.forward(req,res);				
			 
            }
            else if( cmdACT.equals("FormAsk_scr") )     //进入催缺单
            {
            	if(!us.hasPriv("AskForm_FormAsk_scr"))
                {
                	xmlUtils.errorHTML(res,"您没有进入催缺单的权限！");
                    con.close();
                    return;
                }
            	if(UserLib.equals(glib)){
            		// Reminder (催缺) entry screen. It uses order batches (type=1) and five
            		// statements; the non-"999" branch puts at most one p_libcode row in the
            		// fourth position.
            		sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
                        " ]] select vendorno,name from vendor "+
					    " ]] select loginid,name from p_operator "+
                        " ]] select libcode,simplename from p_libcode "+
                        " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit;
				}
				else{
					sql = "select batchno from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
                    "]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" +
					" ]] select loginid,name from p_operator where libcode='"+UserLib+"'" +
					" ]] select libcode from p_libcode where rownum<2" +
                    " ]] select id,report_code,report_name from p_report_config where trim(config_id)='"+reportID+"'"+limit ;			
				}
				
                xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXMLPage(res,xmlString);
            }
            else if( cmdACT.equals("FormAskByOld") )     //输出催缺单
            {
                if(!us.hasPriv("AskForm_FormAsk"))
                {
                	xmlUtils.errorHTML(res,"您没有输出催缺单的权限！");
                    con.close();
                    return;
                }
        		String batchno = req.getParameter("batchno") ; //批次号
                int rownum = Integer.parseInt( req.getParameter("rownum") ) ;
                GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                // The query has two parts joined by " ]] ". The first lists orders partly
                // received: copies minus the summed checked copies, kept by HAVING only while
                // positive. The second lists orders with no check-in rows at all. For example, 5
                // ordered and 3 checked gives copies 2, with totalprice 2 times the price.
                sql = " SELECT b.libcode,b.batchno,b.vendorno,b.orderno,to_char(b.ordertime,'YYYY-MM-DD') ordertime,"
                +"a.title,a.isbn,a.author,a.publisher,b.orderman,b.copies ocopies, "
                +"(b.copies-SUM(c.copies)) copies,b.price,(b.copies-SUM(c.copies))*b.price totalprice "
                +"FROM biblios a,book_order b, book_check c WHERE "
                +"(a.bookrecno=b.bookrecno and c.orderrecno=b.recno and b.batchno='"+batchno+"' and b.ordertype=1 and c.orderrecno is not null)"
                +" GROUP BY a.bookrecno,b.bookrecno,c.orderrecno,b.recno,b.copies,b.libcode,b.batchno,b.vendorno,b.orderno,b.ordertime,b.orderman,b.price,a.publisher,a.title,a.isbn,a.author"
                +" having ( b.copies>sum(c.copies))"
                +" ]] "
                +"select b.libcode,b.batchno,b.vendorno,b.orderno,to_char(b.ordertime,'YYYY-MM-DD') ordertime,a.title,a.isbn,a.author,a.publisher,b.orderman,b.copies,b.price,"
                +"b.copies*b.price totalprice from biblios a "
                +", book_order b where a.bookrecno=b.bookrecno "
                +"and b.recno not in(select c.orderrecno from book_check c where c.ORDERBATCH='"+batchno+"' and c.orderrecno is not null )"
                +" and b.batchno='"+batchno+"' and b.ordertype=1";
                // The split on "]]" leaves the surrounding spaces in each part, which does not
                // affect the SQL.
                String[] arry = sql.split("]]");
                String sql1 = arry[0];
                String sql2 = arry[1];
                // The first part becomes the main ROWSET of the response.
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql1,rownum)) ;
                String Str = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql2,rownum)) ;
                // The inner content of the second ROWSET is cut out: the start is 8 characters
                // past "<ROWSET>", the length of that tag. It is then re-wrapped as ROWSET2 so
                // both lists travel in one document. The indexOf test is > 0, not >= 0, so a
                // ROWSET tag at position 0 is not unwrapped.
                if(Str.indexOf("<ROWSET>")>0){
                	Str = Str.substring(Str.indexOf("<ROWSET>")+8,Str.indexOf("</ROWSET>"));
                }
                sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>"+ "<ROWSET2>"+Str+"</ROWSET2>";
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXSLPage(res,xmlString,xsl);
            }
            else if( cmdACT.equals("FormAsk") )     //输出催缺单
            {
            	if(!us.hasPriv("AskForm_FormAsk"))
                {
                	xmlUtils.errorHTML(res,"您没有输出催缺单的权限！");
                    con.close();
                    return;
                }
        		String batchno = req.getParameter("batchno") ; //批次号
                int rownum = Integer.parseInt( req.getParameter("rownum") ) ;
                // This version requires a report format and hands the two "]]"-separated queries
                // in the request's sql to QueryListByPressBook.
                String formatFile = req.getParameter("formatFile") ; //报表格式的记录ID 
                if(formatFile==null||formatFile.trim().equals(""))
				{
					xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
					return;
				}				
                ReportQueryExten query=new ReportQueryExten();
                GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                String[] arry = sql.split("]]");
  			  			
				query.QueryListByPressBook(req,res,con,reportID,formatFile,arry);
            }
            else if(cmdACT.equals("askFORMLIST")){
				// Exports the reminder list in a user-defined format. sqlFlag selects how the
				// virtual columns misscopies and totalprice are rewritten into real SQL
				// expressions.
				String  sessionSql = req.getParameter("sessionSQL");
                String formatFile = req.getParameter("xlsFormatFile") ;
				String title = req.getParameter("title") ;
				String sqlFlag = req.getParameter("sqlFlag") ;
				
				if(formatFile==null||formatFile.trim().equals("")){
					xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
					return;
				}
				StringBuffer rows = new StringBuffer(); //书目的字段
				Set columnBeans = new LinkedHashSet(); //报表格式列中定义的字段对象
				ReportCodeBean reportBean = new ReportCodeBean(); //报表对象
				String method = "0" ; //PAS格式				
				//查询该报表格式
				try{
					//查询报表的全部信息
					ReportQueryExten query=new ReportQueryExten();					
					columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
					if (columnBeans.isEmpty()){ 
						xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
						return;
					}    
					sessionSql=sessionSql.replaceAll("#row#", rows.substring(1));
					// With sqlFlag "1" the saved query is grouped, so missing copies are order
					// copies minus SUM of checked copies. For example, 5 ordered and 3 checked
					// gives 2, and totalprice is that result times the order price.
					if(sqlFlag.equals("1")){
						if(sessionSql.indexOf("book_check.misscopies")!=-1){
							sessionSql=sessionSql.replaceAll("book_check.misscopies", "(book_order.copies-SUM(book_check.copies)) misscopies");
						} 
						if(sessionSql.indexOf("book_order.totalprice")!=-1){
							sessionSql=sessionSql.replaceAll("book_order.totalprice", "(book_order.copies-SUM(book_check.copies))*book_order.price totalprice");
						}
					}else{
						if(sessionSql.indexOf("book_check.misscopies")!=-1){
							sessionSql=sessionSql.replaceAll("book_check.misscopies", "book_order.copies misscopies");
						}  
						if(sessionSql.indexOf("book_order.totalprice")!=-1){
							sessionSql=sessionSql.replaceAll("book_order.totalprice", "book_order.copies*book_order.price totalprice");
						}
						if(sessionSql.indexOf("book_check.singleprice,")!=-1){
							sessionSql=sessionSql.replaceAll("book_check.singleprice,", "");
						}
						if(sessionSql.indexOf("book_check.orderrecno,")!=-1){
							sessionSql=sessionSql.replaceAll("book_check.orderrecno,", "");
						}
					} 
					query.expReport(req,res,con,sessionSql,method,title,columnBeans);
				}catch(Exception e){
					System.out.println("askFORMLIST Error!");
				}
            }
            else if( cmdACT.equals("vendorno") ) //查询供应商
            {
                // Vendor query screen: it runs the client's sql and stamps today's date into the
                // XML.
                if(!us.hasPriv("BookCategory_vendorPingu"))
                {
                	xmlUtils.errorHTML(res,"您没有输出书商评估的权限！");
					con.close();
                    return;
                }
                xmlString=DbUtil.doSEL(con,sql,mod,xsl); //执行查询操作
                GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                sessionXML+="<TIME>"+todayStr+"</TIME>" ;
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
                xmlUtils.showXMLPage(res,xmlString);
            }
			else if( cmdACT.equals("vendornoPingu") ) //分供应商、分评估时间范围评估订购单和验收单
            {
                if(!us.hasPriv("BookCategory_vendorPingu"))
                {
                	xmlUtils.errorHTML(res,"您没有输出书商评估的权限！");
					con.close();
                    return;
                }
                String vendorno = req.getParameter("vendorno"); //供应商号
                String starDate =req.getParameter("STARDATE");
                String endDate =req.getParameter("ENDDATE");
                // Same rendering as the vendorno branch. The vendor number and the evaluation
                // period, written as start~end, are also echoed for the page header.
                xmlString=DbUtil.doSEL(con,sql,mod,xsl); //执行查询操作
                 GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
				sessionXML+="<TIME>"+todayStr+"</TIME>"+"<VENDORNO>"+vendorno+"</VENDORNO><PINGUTIMESCOPE>"+starDate+"~"+endDate+"</PINGUTIMESCOPE>" ;
				 xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
                xmlUtils.showXMLPage(res,xmlString);
            }
        		else if(cmdACT.equals("SearchCheckInfo"))//采访进程册信息历史查询
			{	
            	// Acquisition history search. It always renders the batch and vendor lists; the
            	// paged book query runs only when a filter is supplied.
            	if(!us.hasPriv("AskForm_SearchCheckInfo"))
                {
                	xmlUtils.errorHTML(res,"您没有进入采访信息历史查询的权限！");
					con.close();
                    return;
                }            		
			String filter = req.getParameter("filter");
			// showpage arrives 1-based and is converted to the 0-based page xmlAdmin expects. For
			// example, "3" becomes 2, and CURPAGE writes back 3.
			int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;   
			String sqlBatch = "";
			if(UserLib.equals(glib)){
					sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
                " ]] select vendorno,name from vendor";
			}
			else{
				sql = "select batchno from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
                    "]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" ;	
			}
			xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
			if(filter != null && !filter.equals(""))
			{
					// filter is appended as SQL text right after the join condition, so it must
					// begin with " and ". Books are grouped across their order lines, and only
					// those whose summed copies exceed zero are kept.
					sqlBatch = "select z.bookrecno,z.isbn,z.issn,z.author,z.title,z.price,z.address,z.classno,z.pubdate,z.language,z.page,z.publisher "+
					",z.booksize,z.subject,sum(b.copies) as copies from biblios z,book_order b where z.bookrecno=b.bookrecno"+filter+""+
					" group by z.bookrecno,z.isbn,z.issn,z.author,z.title,z.price,z.address,z.classno,z.pubdate,z.language,z.page,z.publisher,z.booksize,z.subject"+
					" having sum(b.copies)>0";
					// The count query wraps the listing query so xmlAdmin can compute the total
					// number of pages; 10 rows are shown per page.
					String sqlCount = "select /*+row_num*/ count(*) from ("+sqlBatch+")";
					String xmlBatch = DbUtil.xmlAdmin(con,sqlBatch,sqlCount,xsl,10,showpage);	
				
					// xmlAdmin results are read as follows: "-1" or "-2" means a database error
					// message, "0" means no matching records, and anything else is XML whose
					// ROWSET part is merged in.
					if(xmlBatch.equals("-1") || xmlBatch.equals("-2") )
								xmlString = xmlUtils.xmlMerg(xmlString,"\n<MESSAGE>数据库出错</MESSAGE>" );
					
					else if(xmlBatch.equals("0"))
								xmlString = xmlUtils.xmlMerg(xmlString, "\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
						else
						{
								if(xmlBatch.indexOf("<ROWSET>")>0){
								xmlBatch = xmlBatch.substring(xmlBatch.indexOf("<ROWSET>"));
								xmlString = xmlUtils.xmlMerg(xmlString,xmlBatch);
								}
								// The filter is echoed back for the next page request, so &, < and
								// > are escaped. & is replaced first; otherwise the & of the new
								// &lt; and &gt; entities would be escaped again.
								filter = filter.replaceAll("&","&amp;");
								filter = filter.replaceAll("<","&lt;");
								filter = filter.replaceAll(">","&gt;");
								xmlString = xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>"+(showpage+1)+"</CURPAGE>");
								xmlString = xmlUtils.xmlMerg(xmlString,"\n<FILTER>"+filter+"</FILTER>" );
						 }
			}
			xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
			// Search fields are echoed back only after a filtered search, and only those that were
			// non-empty, so the form can be refilled.
			if(filter!=null && !filter.equals(""))
			{
				String batchno = req.getParameter("BATCHNO");
				String vendorno = req.getParameter("VENDORNO");
				String stardate = req.getParameter("STARDATE");
				String neddate = req.getParameter("ENDDATE");
				
				if(batchno!=null && !batchno.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<BATCHNO>"+batchno+"</BATCHNO>" );
				if(vendorno!=null && !vendorno.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<VENDORNO>"+vendorno+"</VENDORNO>" );
				if(stardate!=null && !stardate.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<STARDATE>"+stardate+"</STARDATE>" );
				if(neddate!=null && !neddate.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>"+neddate+"</ENDDATE>" );
			}
			xmlUtils.showXMLPage(res,xmlString);
		}
		else if(cmdACT.equals("OrderReSearch"))//	重复下单查询
		{
			if(!us.hasPriv("AskForm_OrderReSearch"))
                {
                	xmlUtils.errorHTML(res,"您没有进入重复订购记录查询的权限！");
					con.close();
                    return;
                } 
            String filter = req.getParameter("filter");
			// Same 1-based to 0-based page conversion as the history search.
			int showpage = new Integer(req.getParameter("showpage")).intValue() -1;
			if(UserLib.equals(glib)){
					sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
                " ]] select vendorno,name from vendor";
			}
			else{
				sql = "select batchno from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
                    "]] select vendorno,name from vendor where libcode='999' or libcode='"+UserLib+"'" ;	
			}
			xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;			
			if(filter != null && !filter.equals(""))
			{
				// Finds books with order lines that match filter and also lines that do not,
				// meaning books ordered more than once across the filter's boundary. All order
				// lines of such books are listed. Here filter is a bare condition, used inside
				// where and inside not(...).
				String sqlBatch = "select z.bookrecno,z.isbn,z.issn,z.author,z.title,z.price,z.address,z.classno,z.pubdate,z.language,"
				+"z.page,z.publisher,z.finish ,z.booksize,z.subject,b.recno,b.batchno,b.copies from biblios z,book_order b "
				+"where  b.bookrecno in(select bookrecno from book_order where "+filter+" and libcode='"+UserLib+"')" 
				+" and b.bookrecno in(select bookrecno from book_order where not("+filter+") and libcode='"+UserLib+"')"
				+" and z.bookrecno=b.bookrecno order by b.bookrecno desc";
				// "999" users search across all libraries and also get order time, orderer and
				// libcode for each line.
				if(UserLib.equals("999")){
					sqlBatch = "select z.bookrecno,z.isbn,z.issn,z.author,z.title,z.price,z.address,z.classno,z.pubdate,z.language,"
				+"z.page,z.publisher,z.finish ,z.booksize,z.subject,b.recno,b.batchno,b.copies,to_char(b.ordertime,'YYYY-MM-DD') as ordertime,b.orderman,b.libcode from biblios z,book_order b "
				+"where  b.bookrecno in(select bookrecno from book_order where "+filter+")" 
				+" and b.bookrecno in(select bookrecno from book_order where not("+filter+"))"
				+" and z.bookrecno=b.bookrecno order by b.bookrecno desc";
				}										
				// This xmlAdmin overload takes no separate count query; its results are read the
				// same way as in the history search.
				String xmlBatch = DbUtil.xmlAdmin(con,sqlBatch,xsl,10,showpage);			
				if(xmlBatch.equals("-1") || xmlBatch.equals("-2") )
							xmlString = xmlUtils.xmlMerg(xmlString,"\n<MESSAGE>数据库出错</MESSAGE>" );							
				else if(xmlBatch.equals("0"))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
					else
					{
						if(xmlBatch.indexOf("<ROWSET>")>0){
						xmlBatch=xmlBatch.substring(xmlBatch.indexOf("<ROWSET>"));
					    xmlString = xmlUtils.xmlMerg(xmlString,xmlBatch);
						}
						filter = filter.replaceAll("&","&amp;");
						filter = filter.replaceAll("<","&lt;");
						filter = filter.replaceAll(">","&gt;");
						xmlString = xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>"+(showpage+1)+"</CURPAGE>");
						xmlString = xmlUtils.xmlMerg(xmlString,"\n<FILTER>"+filter+"</FILTER>" );
					}
			}		
			xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
			if(filter!=null && !filter.equals(""))
			{
				String batchno = req.getParameter("BATCHNO");
				String vendorno = req.getParameter("VENDORNO");
				String stardate = req.getParameter("STARDATE");
				String neddate = req.getParameter("ENDDATE");
				
				if(batchno!=null && !batchno.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<BATCHNO>"+batchno+"</BATCHNO>" );
				if(vendorno!=null && !vendorno.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<VENDORNO>"+vendorno+"</VENDORNO>" );
				if(stardate!=null && !stardate.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<STARDATE>"+stardate+"</STARDATE>" );
				if(neddate!=null && !neddate.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>"+neddate+"</ENDDATE>" );
			}
			xmlUtils.showXMLPage(res,xmlString);
		}
		else if(cmdACT.equals("GetOrderList")) {
				// Parsing through Long normalizes the record number; for example " 007 " becomes
				// "7". A non-numeric value throws, and the outer catch reports it.
				String bookrecno=String.valueOf(Long.parseLong(req.getParameter("bookrecno").trim()));
				// The total counts copies across all libraries, while the listing below is limited
				// to the user's library unless the user is "999".
				String totalsql="select sum(copies) from book_order where bookrecno="+bookrecno;
				String total=DbUtil.sqlSELECT(con,totalsql);
				sql="select * from book_order where libcode='"+UserLib+"' and bookrecno ="+bookrecno;
				if(UserLib.equals("999")){
					sql="select * from book_order where bookrecno ="+bookrecno;
				}
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
			    // TOTAL is placed before the session XML, and the result is merged into the order
			    // listing.
			    sessionXML="<TOTAL>"+total.trim()+"</TOTAL>"+sessionXML;	
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
				xmlUtils.showXMLPage(res,xmlString);	
		}
		else if(cmdACT.equals("getLibcode") ) {//	得到所属馆
			// No query is run; the session XML alone is wrapped in a ROWSET and transformed with
			// xsl.
			xmlString = "<ROWSET>"+sessionXML+"</ROWSET>";
			xmlUtils.showXSLPage(res,xmlString,xsl);
				
		}
		else if(cmdACT.equals("getCtrlNO"))
		{
			// This first query string is assigned to sql, but the lookup below builds its own
			// query that also reads endctrlno.
			sql = "select CURCTRLNO from p_ctrlno where areano=(select ctrlarea from p_operator where loginid='"+ us.getLoginID() +"')";
			String strRet="";
			try
			{
				// The operator's control area selects a single p_ctrlno row holding the current
				// and the last control number.
				String sqlStr = "select curctrlno,endctrlno from p_ctrlno where areano=(select ctrlarea from p_operator where loginid='"+us.getLoginID()+"')";
				xmlString=DbUtil.sqlSELECT(con,sqlStr);
				// sqlSELECT returns the two columns separated by "]]". A missing row or a missing
				// column leaves an empty piece or throws, and either case ends as "-2" or "-1".
				String [] arrRet = xmlString.split("]]");
				String startRdid = arrRet[0].trim();
				String endRdid = arrRet[1].trim();
				if(startRdid.equals(""))
				{
					strRet = "-2";
				}
				else if(endRdid.equals(""))
				{
					strRet = "-2";
				}
				else
				{
					// Scanning from the end finds where the trailing digits begin. For example,
					// "A0012" stops at 'A' at index 0, so startIndex is 1 and the numeric part is
					// "0012".
					char[] arrStartRdid = startRdid.toCharArray();
					int i=0;
					int startIndex = -1;
					for(i=arrStartRdid.length - 1;i>=0;i--){
					    if(arrStartRdid[i] < '0' || arrStartRdid[i] > '9'){
						startIndex = i + 1;
						break;
					    }
					}
					// When every character is a digit, leading zeros are skipped. For example,
					// "0012" gives startIndex 2 and the numeric part "12". A string that fails
					// Long.parseLong is marked with -1 and no number is issued.
					if(startIndex == -1){
						try{
							Long.parseLong(startRdid);
							startIndex = 0;
							for(i=0;i<arrStartRdid.length;i++){
								if(arrStartRdid[i] == '0'){
									startIndex = i + 1;
								}else{
									break;
								}
							}
						}catch (Exception e)
						{
							startIndex = -1;
						}
					}
					if(startIndex != -1){
						// endRdid is cut at the same positions as startRdid, so both must be the
						// same length. For example, "A0012" and "A0100" compare 12 with 100.
						long tmpVal = Long.parseLong(startRdid.substring(startIndex));
						if(tmpVal < Long.parseLong(endRdid.substring(startIndex, arrStartRdid.length)))
						{
							tmpVal = tmpVal + 1;
							// The incremented value is padded back to the original width using
							// startRdid's own prefix. For example, 13 has two digits, so the first
							// 5−2=3 characters "A00" are kept, and "A0013" is stored. The caller
							// receives the value before the increment.
							xmlString=DbUtil.sqlDML(con,"update p_ctrlno set curctrlno='" + startRdid.substring(0, arrStartRdid.length - String.valueOf(tmpVal).length()) + tmpVal + "' where areano=(select ctrlarea from p_operator where loginid='"+us.getLoginID()+"')");
							strRet = startRdid;
						}
						else if(tmpVal == Long.parseLong(endRdid.substring(startIndex, arrStartRdid.length)))
						{
							strRet = startRdid;
						}
						else 
						{
							// Result codes sent to the page: -1 is an exception, -2 is a missing
							// current or last number, -3 is a current number past the last one;
							// otherwise the control number itself is sent.
							strRet = "-3";
						}
					}
				}
			}
			catch(Exception e)
			{
				strRet = "-1";
				System.out.println("控制号获取错误"+e.toString());
			}
			

			// xmlString holds the sqlDML result only when an update ran; "-1" from it is logged,
			// but the control number already chosen is still returned.
			if(xmlString.matches("-1"))
			{
				System.out.println("Save curctrlno=curctrlno+1 error!");
			}
			// The response is a minimal ROWSET with CURCTRLNO, merged with the session XML.
			xmlString ="<ROWSET><CURCTRLNO>"+strRet+"</CURCTRLNO></ROWSET>";
			xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
            xmlUtils.showXMLPage(res,xmlString);
		}
		else if(cmdACT.equals("checkHoldInfo"))//验收结果检查
			{	
            	if(!us.hasPriv("AskForm_checkHoldInfo"))
                {
                	xmlUtils.errorHTML(res,"您没有进入验收结果检查的权限！");
					con.close();
                    return;
                }
			GregorianCalendar today = new GregorianCalendar() ;
			String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
			// Runs the client's check query as a normal doSEL page; the batch number and command
			// are echoed for the stylesheet.
			xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
			sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+req.getParameter("batchno")+"</BATCHNO>"+"<CMDACT>"+cmdACT+"</CMDACT>";
			xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
			xmlUtils.showXMLPage(res,xmlString);
		}
		else if(cmdACT.equals("checkInHolding"))//单批暨全批有重复条码的记录
			{				
            	if(!us.hasPriv("AskForm_checkHoldInfo"))
                {
                	xmlUtils.errorHTML(res,"您没有进入验收结果检查的权限！");
					con.close();
                    return;
                }
					String batchno = req.getParameter("batchno") ; //批次号
                	int rownum = Integer.parseInt( req.getParameter("rownum") ) ;
                	GregorianCalendar today = new GregorianCalendar() ;
                	String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
					// Lists records with duplicate barcodes using the client's sql, with the row
					// cap passed as rownum, and renders through xsl.
					xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql,rownum)) ;
					sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>"+"<CMDACT>"+cmdACT+"</CMDACT>";
					xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
					xmlUtils.showXSLPage(res,xmlString,xsl);
			}
			else if(cmdACT.equals("FormAsk_Commend"))//输出未购到荐购图书单
			{
				if(!us.hasPriv("NotBuyBook_Commend"))
                {
                	xmlUtils.errorHTML(res,"您没有进入输出未买到荐购图书单的权限！");
					con.close();
                    return;
                }
				if(UserLib.equals(glib)){
					// Two statements: libraries, then check-in batches (type=2). The non-"999"
					// form selects p_libcode with rownum<1, which returns no rows but keeps the
					// libraries result set in first position.
					sql = "select libcode,simplename from p_libcode]]select batchno from p_batch where type=2 and sign!=-1 order by CREATEDATE desc";
                } 
				else{
					sql = "select libcode from p_libcode where rownum<1]]select batchno from p_batch where type=2 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc";
                }
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ; 
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("FormAsk_CommendSearch"))//输出未购到荐购图书单步骤2
			{
				if(!us.hasPriv("NotBuyBook_Commend"))
                {
                	xmlUtils.errorHTML(res,"您没有输出未买到荐购图书单的权限！");
                    con.close();
                    return;
                }
        		String batchno = req.getParameter("batchno") ; //批次号
                int rownum = Integer.parseInt( req.getParameter("rownum") ) ;
                GregorianCalendar today = new GregorianCalendar() ;
                String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
                // The client's sql runs unchanged for the not-purchased recommendation list.
                String sql1=sql;
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql1,rownum)) ;
                sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>";
                xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
                xmlUtils.showXSLPage(res,xmlString,xsl);
			}
			else if(cmdACT.equals("Commend_prelend_src"))//输出荐购需要预借图书清单
			{
				if(!us.hasPriv("NeedPreLendBook_Commend"))
                {
                	xmlUtils.errorHTML(res,"您没有进入输出荐购需要预借图书清单的权限！");
					con.close();
                    return;
                }
				if(UserLib.equals(glib)){
					sql = "select libcode,simplename from p_libcode]]select batchno from p_batch where type=2 and sign!=-1 order by CREATEDATE desc";
                } 
				else{
					sql = "select libcode from p_libcode where rownum<1]]select batchno from p_batch where type=2 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc";
                }
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ; 
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("Commend_prelendSearch"))//输出荐购需要预借图书清单步骤2
			{
				if(!us.hasPriv("NeedPreLendBook_Commend"))
				{
					xmlUtils.errorHTML(res,"您没有输出荐购需要预借图书清单的权限！");
					con.close();
					return;
				}
				String batchno = req.getParameter("batchno") ; //批次号
				int rownum = Integer.parseInt( req.getParameter("rownum") ) ;
				GregorianCalendar today = new GregorianCalendar() ;
				String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
				String fitter = req.getParameter("fitter");
				
				Statement st = null;
				ResultSet rs = null;
				
				StringBuffer xmlStr = new StringBuffer("");
				try{
					st = con.createStatement();
					// sql must return bookrecno, isbn, title, author, classno, publisher, pubdate,
					// price, rdid, rdname, rdphone, rdloginid and rdunit, because each row reads
					// these columns by name.
					rs = st.executeQuery(sql);
					xmlStr.append("<ROWSET>\n");
					while(rs.next())
					{
						String bookrecno = rs.getString("bookrecno");
						// One extra query per book collects all its barcodes across the holding
						// table.
						String holdSql = "select barcode from holding where bookrecno="+bookrecno;
						String barcodes = DbUtil.sqlSELECT(con,holdSql);
						// sqlSELECT separates rows with " [["; turning that into "," gives a
						// comma-separated barcode list.
						barcodes = barcodes.replaceAll(" \\[\\[", ",");
						
						xmlStr.append("<ROW>\n");
						// notNULL turns null columns into empty elements instead of the text
						// "null". Values are appended without XML escaping.
						xmlStr.append("<ISBN>").append(notNULL(rs.getString("isbn"))).append("</ISBN>\n");
						xmlStr.append("<TITLE>").append(notNULL(rs.getString("title"))).append("</TITLE>\n");
						xmlStr.append("<AUTHOR>").append(notNULL(rs.getString("author"))).append("</AUTHOR>\n");
						xmlStr.append("<CLASSNO>").append(notNULL(rs.getString("classno"))).append("</CLASSNO>\n");
						xmlStr.append("<PUBLISHER>").append(notNULL(rs.getString("publisher"))).append("</PUBLISHER>\n");
						xmlStr.append("<PUBDATE>").append(notNULL(rs.getString("pubdate"))).append("</PUBDATE>\n");
						xmlStr.append("<PRICE>").append(notNULL(rs.getString("price"))).append("</PRICE>\n");
						xmlStr.append("<BOOKRECNO>").append(bookrecno).append("</BOOKRECNO>\n");
						xmlStr.append("<BARCODE>").append(barcodes).append("</BARCODE>\n");
						xmlStr.append("<RDID>").append(notNULL(rs.getString("rdid"))).append("</RDID>\n");
						xmlStr.append("<RDNAME>").append(notNULL(rs.getString("rdname"))).append("</RDNAME>\n");
						xmlStr.append("<RDPHONE>").append(notNULL(rs.getString("rdphone"))).append("</RDPHONE>\n");
						xmlStr.append("<RDLOGINID>").append(notNULL(rs.getString("rdloginid"))).append("</RDLOGINID>\n");
						xmlStr.append("<RDUNIT>").append(notNULL(rs.getString("rdunit"))).append("</RDUNIT>\n");
						xmlStr.append("</ROW>\n");
					}
					xmlStr.append("</ROWSET>\n");
				}catch(SQLException e)
				{
					// On an SQL error the partial XML so far is still rendered, possibly without
					// its closing ROWSET tag.
					e.printStackTrace();
				}finally{
					if(rs!=null)
      		        {
						try{rs.close();}catch(Exception e){rs = null;}
      		        }
      		        if(st!=null)
      		        {
						try{st.close();}catch(Exception e){st = null;}
      		        }						
				}
				
				sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>";
                xmlString = xmlUtils.xmlMerg(xmlStr.toString(),sessionXML);
                xmlUtils.showXSLPage(res,xmlString,xsl);
			}
			else if(cmdACT.equals("Commend_prelendExcel"))//输出荐购需要预借图书清单EXCEL
			{
				if(!us.hasPriv("NeedPreLendBook_Commend"))
				{
					xmlUtils.errorHTML(res,"您没有输出荐购需要预借图书清单的权限！");
					con.close();
					return;
				}
				String fitter = req.getParameter("fitter");
				
				Statement st = null;
      		    ResultSet rs = null;
      		    String eTitle = "";
				
				ServletOutputStream servletout = null;
				try{
					// The Excel file is plain tab-separated text: a title line, a header line,
					// then one line per record.
					eTitle = "\t\t\t荐购需要预借的图书清单\n";
					eTitle = eTitle+"条码号\tISBN\t书名\t著者\t分类号\t出版社\t出版日期\t价格\t书目记录号\t读者证号\t姓名\t电话\t手机\t单位\n";
					
					String str = "";
					// reset() drops the headers set earlier, including no-cache, before the
					// attachment headers and the Excel content type are set.
					res.reset();
					res.setHeader("Content-disposition","attachment;filename=report.xls;charset=GBK");
					res.setContentType("application/vnd.ms-excel;charset=GBK");
					servletout = res.getOutputStream();								
					// Every line is encoded as GBK to match the charset declared in the headers.
					servletout.write(eTitle.getBytes("GBK")) ; 
					servletout.flush() ;
					int num = 0;
					
					st = con.createStatement();
					rs = st.executeQuery(sql);
					while(rs.next())
					{
						// After 65533 data rows the loop stops with an error page written on the
						// already-started download stream.
						if(++num>65533){
							xmlUtils.errorHTML(res, "数据量太大，请重新制定查询条件！");
							return;
						}
						String bookrecno = rs.getString("bookrecno");
						String holdSql = "select barcode from holding where bookrecno="+bookrecno;
						String barcodes = DbUtil.sqlSELECT(con,holdSql);
						barcodes = barcodes.replaceAll(" \\[\\[", ",");
						String rdidSql = "select bc.rdid,r.rdname,r.rdphone,r.rdloginid from reader r,book_commend bc where "+fitter+" and bc.bookrecno="+bookrecno+" and r.rdid=bc.rdid";
						String rdidStr = DbUtil.sqlSELECT(con,rdidSql);
						rdidStr = rdidStr.replaceAll("]]", ",");
						rdidStr = rdidStr.replaceAll(" \\[\\[", ";");
						// Barcodes and the record number are wrapped in brackets, for example
						// "[B1,B2]" and "[1024]".
						str = str+"["+barcodes+"]"+"\t";
						str = str+notNULL(rs.getString("isbn"))+"\t"+notNULL(rs.getString("title"))+"\t";
						str = str+notNULL(rs.getString("author"))+"\t"+notNULL(rs.getString("classno"))+"\t"+notNULL(rs.getString("publisher"))+"\t";
						str = str+notNULL(rs.getString("pubdate"))+"\t"+notNULL(rs.getString("price"))+"\t["+bookrecno+"]"+"\t"+notNULL(rs.getString("rdid"))+"\t";
						str = str+notNULL(rs.getString("rdname"))+"\t"+notNULL(rs.getString("rdphone"))+"\t"+notNULL(rs.getString("rdloginid"))+"\t";
						str = str+notNULL(rs.getString("rdunit"))+"\n";
						// Each line is flushed as soon as it is written, and str is reset so lines
						// do not accumulate.
						servletout.write(str.getBytes("GBK")) ; 
						servletout.flush() ;
						str ="";
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("在输出到EXCEL的过程中出现错误，错误原因："+e.toString());
				}finally{
					if(rs!=null)
      		        {
						try{rs.close();}catch(Exception e){rs = null;}
      		        }
      		        if(st!=null)
      		        {
						try{st.close();}catch(Exception e){st = null;}
      		        }						
				}
				// servletout stays null if an exception occurs before getOutputStream, and this
				// final flush then throws into the outer catch.
				servletout.flush() ;
			}
			else if(cmdACT.equals("Batch_change_src"))//转换流程批次
			{
				if(!us.hasPriv("Order_batch_change"))
				{
					xmlUtils.errorHTML(res,"您没有转换批次的权限！");
					con.close();
					return;
				}
				// Counts the records that the client's selection would move; the selection must
				// expose a recno column.
				String tmpSql = " select count (recno) from ("+sql+")";
				String totalStr = DbUtil.sqlSELECT(con, tmpSql);
				String totalXml = "<TOTALXML>"+totalStr+"</TOTALXML>"; 
				// The selection is sent back inside SQL with < and > escaped, so the confirmation
				// step can post it again.
				String sqlXML = "<SQL>"+sql.replaceAll(">", "&gt;").replaceAll("<", "&lt;")+"</SQL>";
				
				if(UserLib.equals(glib)){
                    sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc ";
				} 
				else{
					sql = "select batchno from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc ";
				}
				
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
				// The batch list, the count and the echoed SQL are merged into one page.
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML+totalXml+sqlXML) ;
                xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("Batch_change"))//转换流程批次步骤2
			{
				if(!us.hasPriv("Order_batch_change"))
				{
					xmlUtils.errorHTML(res,"您没有转换批次的权限！");
					con.close();
					return;
				}
				
				Statement st = null;
				ResultSet rs = null;
				
				String total = req.getParameter("total");
				String batchno = req.getParameter("batchno");
				// The target batch, the selection and the total must all be present and non-empty
				// before any row is touched.
				if(batchno==null||batchno.equals("")||sql==null||sql.equals("")||total==null||total.equals(""))
				{
					xmlUtils.errorHTML(res,"传入参数错误！");
					con.close();
					return;
				}
				
				// num counts books already in the target batch; successNum counts moved rows;
				// failNum counts failed updates; unNeedChangeNum counts rows already in the target
				// batch. Their sum is the total processed.
				int num=0, successNum = 0, failNum = 0, unNeedChangeNum = 0;
				StringBuffer failXml = new StringBuffer("<FAILXML>");
				try{
					st = con.createStatement();
					rs = st.executeQuery(sql);
					while(rs.next())
					{
						// The selection must return recno, bookrecno, batchno and copies; rows are
						// read from these columns by name.
						String orderrecno = rs.getString("recno");
						String bookrecno = rs.getString("bookrecno");
						String batchnoOld = rs.getString("batchno");
						String copies = rs.getString("copies");
						if(batchnoOld==null) batchnoOld = "";
						
						// A null old batch is treated as "" so the comparison never throws.
						if(batchnoOld.equals(batchno))
						{
							unNeedChangeNum++;
						}
						else
						{
							// The same book may not appear twice in one batch. If the target batch
							// already has an order for it, the row is reported as 书目重复 and not
							// moved.
							String existsSql = "select recno from book_order where bookrecno="+bookrecno+" and batchno='"+StringUtil.changeForSafeSql(batchno)+"'";
							String recno = DbUtil.sqlSELECT(con,existsSql);
							if(!recno.equals(""))
							{
								num++;
								failXml.append("<ROW>");
								failXml.append("<BOOKRECNO>").append(bookrecno).append("</BOOKRECNO>");
								failXml.append("<BATCHNO>").append(batchnoOld).append("</BATCHNO>");
								failXml.append("<TYPE>书目重复</TYPE>");
								failXml.append("</ROW>");
							}
							else
							{
								// The update and the history insert go to batchDML together,
								// joined by "]]". The insert records the old and new batch, the
								// copies, the operator and the time.
								String upSql = "update book_order set batchno='"+StringUtil.changeForSafeSql(batchno)+"' where recno="+orderrecno;
								String insertSql = "insert into change_order_batch (orderrecno,bookrecno,batchnoold,batchno,uncopies,userid,changetime) values ("+orderrecno+","+bookrecno+",'"+StringUtil.changeForSafeSql(batchnoOld)+"','"+StringUtil.changeForSafeSql(batchno)+"','"+copies+"','"+us.getLoginID()+"',sysdate)";
								String returnStr = DbUtil.batchDML(con,upSql+"]]"+insertSql);
								
								// Only the exact result "1 1 " counts as success; any other return
								// is listed as 失败.
								if(returnStr.matches("1 1 "))
								{
									successNum++;
								}
								else
								{
									failNum++;
									failXml.append("<ROW>");
									failXml.append("<BOOKRECNO>").append(bookrecno).append("</BOOKRECNO>");
									failXml.append("<BATCHNO>").append(batchnoOld).append("</BATCHNO>");
									failXml.append("<TYPE>失败</TYPE>");
									failXml.append("</ROW>");
								}
							}
						}
					}
					// The log table must be set before log is called. The call records the total,
					// the target batch, the success count and the count of duplicates plus
					// failures.
					us.setLogtab("log_acq");
					us.log(con, "10313", (num+successNum+failNum+unNeedChangeNum),batchno,successNum+"",(num+failNum)+"");
				}catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("在批次转换过程中出现异常："+e.toString());
				}finally{
					if(rs!=null)
      		        {
						try{rs.close();}catch(Exception e){rs = null;}
      		        }
      		        if(st!=null)
      		        {
						try{st.close();}catch(Exception e){st = null;}
      		        }						
				}
				// The FAILXML block and the counters follow the failures, so the page can show a
				// summary.
				failXml.append("</FAILXML>");
				failXml.append("<BATCHNO>").append(batchno).append("</BATCHNO>");
				failXml.append("<TOTAL>").append((num+successNum+failNum+unNeedChangeNum)).append("</TOTAL>");
				failXml.append("<NUM>").append(num).append("</NUM>");
				failXml.append("<SUCCESSNUM>").append(successNum).append("</SUCCESSNUM>");
				failXml.append("<FAILNUM>").append(failNum).append("</FAILNUM>");
				failXml.append("<UNNEEDCHANGENUM>").append(unNeedChangeNum).append("</UNNEEDCHANGENUM>");
				
				// The query returns no rows; doSEL is called only to produce the XML shell that
				// the summary is merged into.
				sql = "select * from p_libcode where rownum<1";
				
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
				xmlString = xmlUtils.xmlMerg(xmlString,failXml.toString()+sessionXML) ;
                xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("batchChangeList_src"))//输出转换批次
			{
				if(!us.hasPriv("Order_batch_change_list"))
				{
					xmlUtils.errorHTML(res,"您没有输出转换批次清单的权限！");
					con.close();
					return;
				}
				
				// Batch-change list screen: batches, then operators, filtered to the user's
				// library unless the user is "999".
				if(UserLib.equals(glib)){
                    sql = "select batchno from p_batch where type=1 and sign!=-1 order by CREATEDATE desc "+
	                " ]] select loginid,name from p_operator";
				} 
				else{
					sql = "select batchno from p_batch where type=1 and sign!=-1 and (libcode='999' or libcode='"+UserLib+"') order by CREATEDATE desc "+
					" ]] select loginid,name from p_operator where libcode='"+UserLib+"'" ;
				}
				
				xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
                xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("batchChangeList"))//输出转换批次步骤2
			{
				if(!us.hasPriv("Order_batch_change_list"))
				{
					xmlUtils.errorHTML(res,"您没有输出转换批次清单的权限！");
					con.close();
					return;
				}
				
				String batchno = req.getParameter("batchno") ; //批次号
				int rownum = Integer.parseInt( req.getParameter("rownum") ) ; //订单数量
				GregorianCalendar today = new GregorianCalendar() ;
				String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
				// Renders the client's batch-change query, passing rownum to xmlQuery, with the
				// date, batch and row count in the header.
				xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql,rownum)) ;
				sessionXML += "<TIME>"+todayStr+"</TIME>"+"<BATCHNO>"+batchno+"</BATCHNO>"+"<ROWNUM>"+rownum+"</ROWNUM>" ;
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
				xmlUtils.showXSLPage(res,xmlString,xsl);				
			}
				else if( cmdACT.equals("vendorPingu") ) //书商评估表
				{
					if(!us.hasPriv("BookCategory_vendorPingu"))
					{
						xmlUtils.errorHTML(res,"您没有输出书商评估的权限！");
						con.close();
						return;
					}
					
					// vendornos lists the vendor codes, separated by colons. Per-vendor fields are
					// read from parameters named code_orderNum, code_checkNum, code_ratio,
					// code_rating and code_content.
					String vendorCode=ParamUtil.getParameter(req, "vendorno");
					String vendornos=ParamUtil.getParameter(req, "vendornos");
					String pinguTimeScope=ParamUtil.getParameter(req, "pinguTimeScope");
					String userLibCode=us.getLibcode();
					if(userLibCode==null)
						userLibCode="";
					// A trailing colon is removed first. For example, "V1:V2:" becomes "V1:V2",
					// which splits into two codes.
					if(vendornos.endsWith(":"))
						vendornos=vendornos.substring(0,vendornos.length()-1);
					String[] vendornoArray=vendornos.split(":");
					String message="";
					
					int count=0;
					for(int i=0;i<vendornoArray.length;i++)
					{
						try
						{
							String vendorCode2=vendornoArray[i];
							String orderNumStr=ParamUtil.getParameter(req,vendorCode2+"_orderNum");
							String checkNumStr=ParamUtil.getParameter(req,vendorCode2+"_checkNum");
							String ratioStr=ParamUtil.getParameter(req,vendorCode2+"_ratio");
							String ratingStr=ParamUtil.getParameter(req,vendorCode2+"_rating");
							String content=ParamUtil.getParameter(req,vendorCode2+"_content");
							// Order count, check count and rating must parse as integers; ratio is
							// stored as the raw string.
							int orderNum=Integer.parseInt(orderNumStr);
							int checkNum=Integer.parseInt(checkNumStr);
							
							int rating=Integer.parseInt(ratingStr);
							Timestamp createTime=DateUtil.getCurrentCNTimestamp();
	
							// Each vendor's evaluation is written separately. A parse or insert
							// failure for one vendor is printed and skipped, and the loop
							// continues.
							DAOFactory.getBookCategoryDAO().createVendorPing(con,userLibCode,vendorCode2,orderNum,checkNum,pinguTimeScope,rating,content,us.getLoginID(),createTime,ratioStr);
							count++;
						}
						catch(Exception e)
						{
							System.out.println("EEEEEEEEEEEEEEE:"+e.toString());
						}
					}
					// count includes only vendors whose insert did not throw, so the message
					// reports the number actually saved.
					xmlUtils.mesCloseHTML(res,"书商评估成功记录数量（"+count+"）！");
					con.close();
					return;
				}
		else if(cmdACT.equals("listVendorPingu")) //书商评估列表
		{
			String libcode=ParamUtil.getParameter(req, "libcode");//馆号
			String vendorCode=ParamUtil.getParameter(req, "vendorCode");//代码
			String cmd=ParamUtil.getParameter(req, "cmd");//命令
			String limitString="";
			String vendorLimit="";
			String message="";
			int deleteCount=0;
			
			String userLibCode=us.getLibcode();
			if(userLibCode==null)
				userLibCode="";
				 
			
			 // "999" users filter by the libcode parameter only when it is non-empty, and see all
			 // vendors. Other users are always limited to their own library, and vendor choices to
			 // theirs plus "999".
			 if(userLibCode.equals("999"))
			 {
				 if(libcode.length()!=0)
					 limitString="libcode = '"+libcode+"'";
			 }
			 else
			 {
				 limitString="libcode = '"+userLibCode+"'";
				 vendorLimit="libcode ='999' OR libcode ='"+userLibCode+"'";
			 }
			 
			 // The vendor condition is joined with AND when a library condition exists. For
			 // example, user "010" with vendor "V1" gives "libcode = '010' AND vendor_code =
			 // 'V1'".
			 if(vendorCode.length()!=0)
			 {
				 if(limitString.length()!=0)
					 limitString+=" AND ";
				 limitString+="vendor_code = '"+vendorCode+"'";
			 }
			 
			
			// Delete runs before listing, so the list shown afterwards no longer contains the
			// removed evaluations.
			if(cmd.equals("delete")) 
			{
				if(!us.hasPriv("BookCategory_delete_vendorPingu"))
				{
					xmlUtils.errorHTML(res,"您没有'删除书商评估的权限！");
					con.close();
					return;
				}
				String [] pinGuIDArray= req.getParameterValues("pinGuID");
				// Each checked pinGuID must be an integer; deleteCount counts the deletes issued.
				for(int i=0;i<pinGuIDArray.length;i++)
				{
					int pinGuID=Integer.parseInt(pinGuIDArray[i]);
					DAOFactory.getBookCategoryDAO().deleteVendorPingu(con,pinGuID);
					deleteCount++;
				}
				
				message="删除记录成功数量（"+deleteCount+"）！";
			}
			// An empty limit string is passed through when no condition applies.
			Collection vendorPinguBeans= DAOFactory.getBookCategoryDAO().getVendorPinguBeansLimit(con,limitString);
			Collection vendorBeans=DAOFactory.getBookCategoryDAO().getVendorBeansLimit(con,vendorLimit);
			req.setAttribute("Message",message);
			req.setAttribute("Libcode",libcode);
			req.setAttribute("VendorCode",vendorCode);
			req.setAttribute("VendorPinguBeans",vendorPinguBeans);
			req.setAttribute("VendorBeans",vendorBeans);
			
			// Forward path for the list page; the request attributes above are what it reads.
			WebHandler.findForward(req,res,"../order/listvendorpingu.jsp");//书商评估列表
			return;
		}
		else if(cmdACT.equals("commendEvaluate"))//进入图书荐购评估统计输出条件
				{	
					// The non-"999" form returns an empty library set in first position, so the
					// reader-type list stays second in both forms.
					if(UserLib.equals(glib)){
					sql = "select libcode,simplename from p_libcode]]"+
					"select readertype,descripe from P_RCTYPE";
					}
					else{
					sql = "select libcode from p_libcode where rownum<1]]"+
					"select readertype,descripe from P_RCTYPE where  (libcode='999' or libcode='"+UserLib+"') ";
					}
					// When the client sends no mod, doSEL is called with "batchXSL".
					if(mod==null||mod.equals("")){
					mod = "batchXSL";
					}
					xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
					xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;	
					xmlUtils.showXMLPage(res,xmlString);
				}
				else if(cmdACT.equals("staticCommendEvalt"))//输出图书荐购评估统计
				{
					if(mod==null||mod.equals("")){
					mod = "batchXSL";
					}
					GregorianCalendar today = new GregorianCalendar() ;
                	String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
					// The date goes inside a MSG element, merged before the session XML.
					String xmlMSG="<MSG><CURDATE>"+todayStr+"</CURDATE></MSG>";
					xmlString = DbUtil.doSEL(con,sql,mod,xsl) ;
					xmlString = xmlUtils.xmlMerg(xmlString,xmlMSG) ;
					xmlString = xmlUtils.xmlMerg(xmlString,sessionXML) ;
					xmlUtils.showXMLPage(res,xmlString);
                }
				else if( cmdACT.equals("listPackSeries") ) //显示书目的丛编信息
				{
					if(mod==null||mod.equals(""))
					{
						mod = "batchXSL";
					}
					String packNo=req.getParameter("packNo");
					GregorianCalendar today = new GregorianCalendar() ;
					String todayStr = String.valueOf(today.get(Calendar.YEAR)) + "年"+(today.get(Calendar.MONTH)+1) + "月"+today.get(Calendar.DATE) + "日" ;
					// The series number from packNo and the date are carried in MSG for the page
					// header.
					String xmlMSG="<MSG><PACKNO>"+packNo+"</PACKNO><CURDATE>"+todayStr+"</CURDATE></MSG>";
					xmlString = DbUtil.doSEL(con,sql,mod,xsl);
					xmlString = xmlUtils.xmlMerg(xmlString,xmlMSG);
					xmlString= xmlUtils.xmlMerg(xmlString,sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				}
        }       
        catch (Exception e)
        {
            // Only the exception text is kept; the stack trace is not passed on to the container.
            throw new ServletException(e.toString()) ;
        }
        finally
        {
            // Closes the connection only if it is still open, since early-return branches close it
            // themselves; a failure while closing is ignored.
            try{if(con!=null&&!con.isClosed()) con.close();}catch(SQLException e){}
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // GET and POST share the same handling; commands are read from parameters in either case.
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

    //设置消息XML字符串
    private String setMsgMXL( String message )
    {
    	// Wraps one message in a ROWSET/ROW/MESSAGE document with an XML declaration; the message
    	// text is inserted as given.
    	StringBuffer xml = new StringBuffer() ;
        xml.append("<?xml version='1.0'?>");
        xml.append("<ROWSET>");
        xml.append("<ROW><MESSAGE>"+message+"</MESSAGE></ROW>");
        xml.append("</ROWSET>");
    	return xml.toString() ;    	
    }
	
	/*
	 * 根据报表格式定义生成查询字段
	* @param con
	*/
    public Set getColumnBeans(HttpServletResponse res,Connection con, String formatFile, StringBuffer rows, ReportCodeBean reportBean)
    {
    	// Loads the report format record into reportBean and its columns in show_order into a
    	// LinkedHashSet, so display order is kept. It also appends each column's select expression
    	// to rows with a leading comma. On failure it returns whatever was collected so far.
    	Statement stmt = null; //数据库操作对象
        ResultSet rs = null; //结果集对象
        Set columnBeans = new LinkedHashSet(); //报表格式列中定义的字段对象  
        
        // formatFile is concatenated as a numeric id, so a non-numeric value makes the query fail.
        String tmpSQL = "select * from p_report_config where id="+formatFile;
        
        try
        {
            //查询报表的全部信息
            stmt = con.createStatement();
            rs = stmt.executeQuery(tmpSQL);
            // A missing format throws an exception with the marker message "aaa", which the catch
            // below recognizes in order to show 查询出错.
            if(!rs.next()) 
            	throw new Exception("aaa"); 
            // The column query depends on reportBean's id, so the format record must be loaded
            // first.
            reportBean.setReportObj(rs);
            
            //查询报表的列信息，按列的顺序排列
            stmt = con.createStatement();
            // The first ResultSet and Statement are replaced without being closed; only the last
            // pair is closed in finally.
            tmpSQL = "select * from p_report_column where report_id="+reportBean.getId()+" order by show_order";
            rs = stmt.executeQuery(tmpSQL);
                    
            //将每列的对象放到集合中
            String column_type = "";
            String column_name = "";
            while(rs.next()) 
            {
            	TableColumnBean columnBean = new TableColumnBean(); //报表格式每一列对象
                columnBean.setColumnObj(rs);
                column_type = rs.getString("column_type");
                column_name = rs.getString("column_name");
                // Names starting with COMBFIELD (case-insensitive) take their expression from the
                // combined column, aliased to the name. The length test (>8, so at least 9) keeps
                // substring(0,9) in range.
                if(column_name.length()>8&&column_name.substring(0,9).toUpperCase().equals("COMBFIELD"))
                {
                	rows.append(","+rs.getString("combined")+" as "+column_name);
                }
                else if(column_type.equals("DATE")||column_type.equals("TIMESTAMP"))
                {
					// DATE and TIMESTAMP columns are formatted as YYYY-MM-DD and aliased back to
					// their own name. For example, ", to_char(book_check.checktime,'YYYY-MM-DD')
					// checktime".
					rows.append(", to_char("+rs.getString("table_name")+"."+rs.getString("column_name")+",'YYYY-MM-DD') "+rs.getString("column_name"));
				}
                else
                {
                	// Any other column is selected as table.column, for example
                	// ",book_check.batchno".
                	rows.append(","+rs.getString("table_name")+"."+rs.getString("column_name"));
                }
                columnBeans.add(columnBean);
            } 
            // An empty format writes the close-window message here, so callers that also check
            // isEmpty would write it a second time.
            if (columnBeans.isEmpty())
            {
            	xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
            }
       }
       catch(Exception e)
       {
    	   // Only the not-found marker produces an error page. Other exceptions leave the response
    	   // untouched and return the partial set.
    	   if (e.getMessage().equals("aaa"))
    	   {
    		   try {
				xmlUtils.errorHTML(res,"查询出错！");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    	   } 
       }
       finally
       {
    	   try 
    	   {
    		   if (rs!=null)
    		   {
    			   rs.close();
    		   }
    		   if (stmt!=null)
    		   {
    			   stmt.close();
    		   }
    	   }
    	   catch(Exception e)
    	   {
    		   System.out.println("ClosetDBError!");
    	   }
       }
       // Callers test for emptiness; the set is never null.
       return columnBeans;    	   
    }

	/**
	 * Maps null to "" and returns any other string unchanged; the XML and Excel builders use it
	 * for every nullable column.
	 */
	public String notNULL(String str)
	{
		if(str==null)
			return "";
		else{
			return str;
		}
	}
}
