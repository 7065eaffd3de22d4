/*
 * Serves a library's reader-statistics and reader-administration screens. processRequest reads the
 * cmdACT parameter and runs one branch. A typical branch checks a UserSession privilege, builds
 * Oracle SQL (often several statements joined with "]]") and runs it through DbUtil on one pooled
 * connection. It then merges the resulting XML with session XML before xmlUtils writes the page; a
 * few branches instead write plain text, stream an Excel workbook through jxl, or forward bean
 * lists to readerRiseSta.jsp. Every request needs a UserSession under the session attribute "op",
 * and its connection, taken from the DbConnectionCache set in init, is closed before the request
 * ends, by the branch or by the final finally. The helpers turn a date range into period labels
 * and matching rdstartdate conditions, merge log and fee aggregates into a FINLIST fragment, and
 * build quoted value lists and escaped SQL text.
 */
package com.selledor.servlets;

import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.RdAddBigstaBean;
import com.selledor.utils.RdAddLittlestaBean;
import com.selledor.utils.SendMail;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

public class readerSta extends HttpServlet {
	/**
	 * Shared by every request thread: it is assigned once in init and only read afterwards, each
	 * request taking its own Connection from it.
	 */
	DbConnectionCache  cp;
	
	/**
	 * Runs once before any request. Wrapping a failure in ServletException keeps the container
	 * from putting the servlet into service, so processRequest can rely on cp being set.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		try
		{
			// Obtained once and kept for the life of the servlet; requests borrow connections from
			// it rather than opening their own.
			cp = DbConnectionCache.getInstance();			
		}
		catch (Exception e)                 {
			throw new ServletException(e.toString());
		}
	}
	
	/**
	 * Empty: the servlet keeps only the cache reference, and connections are closed per request.
	 */
	public void destroy() {

	}
	
	/**
	 * Dispatches on cmdACT through one long else-if chain; an unmatched value falls through to the
	 * trailing con.close with nothing written. Any exception inside the try ends in the generic
	 * "操作失败" error page with the exception text. That includes a NullPointerException from a
	 * missing parameter and a NumberFormatException from a bad page number. The finally then
	 * closes the connection if a branch has not already done so.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException{
        // Must come before the first getParameter call, because the container decodes the request
        // body with the encoding set when parameters are first parsed.
        req.setCharacterEncoding( "UTF-8" );
        //防止浏览器缓存造成错误数据
        res.setHeader("Cache-Control", "no-cache");
    	res.setHeader("Pragma", "no-cache");
    	res.setDateHeader("Expires",0);
        
    	String xmlString="";
        String libCode="";
        String sql_count="";
        String sessionXML="",initSQL="";
        // cmdACT selects the branch. sql, mod and xsl are handed to DbUtil by several branches
        // (sortSTA, gathSTA, test, finSEARCH, outPrint and others), so the posting page supplies
        // the query text, the DbUtil mode and the stylesheet name.
        String cmdACT=req.getParameter("cmdACT");     
        String sql=req.getParameter("sql");
        String mod=req.getParameter("mod");
        String xsl=req.getParameter("xsl");
        HttpSession session;
        UserSession us;
        //检查用户是否登陆
        session=req.getSession(true);
        // getSession(true) never returns null, so the login test rests only on whether the "op"
        // attribute holds a UserSession.
        us=(UserSession)session.getAttribute("op");
        // Redirects before any connection is borrowed, so this early return has nothing to close.
        if (us==null){
            res.sendRedirect("noLogin.html");
            return;
        }

        Connection con=null;
        try
        {
       		// Every later return must leave this connection closed or reach the outer finally. The
       		// denial branches close it themselves, and the finally then sees isClosed() and skips
       		// it.
       		con=cp.getConnection();
       		// 根据当前连接加载系统参数
       		LibraryConfig.loadConfig(con);
       		// Compared later with one fixed library ID to add the socialsecuritycard column to
       		// tmp_reader selects.
       		String libraryID=LibraryConfig.getLibraryID();
       		// The code "999" is treated as covering all libraries: where a branch tests it, it
       		// drops or widens the libcode or rdlib condition instead of restricting to this value.
       		libCode=us.getLibcode();
       		sessionXML=us.getSessionXML();
       		
       		// A request without cmdACT throws a NullPointerException here, which the outer catch
       		// turns into the generic failure page.
       		if (cmdACT.equals("linkSORT"))
       		{
       			//检查当前操作是否有权限
       			if (!us.hasPriv("readerSta_linkSORT"))
			    {
			    	// The denial pattern repeated in each guarded branch is: write the error page,
			    	// close the connection, return. The outer finally then finds the connection
			    	// already closed.
			    	xmlUtils.errorHTML(res,"您没有读者分类统计的权限！");
			    	con.close();
			    	return;
			    }
			    
       			// Two statements joined by "]]": reader types visible to this library (shared
       			// "999" types plus its own) and all reader states.
       			sql="select readertype,descripe from p_rctype "
       				+"where libcode='999' or libcode='"
       				+libCode
       				+"' ]] select * from p_rdstate";
       			// The all-libraries operator gets every reader type with no libcode condition.
       			if(libCode.equals("999"))
       				sql="select readertype,descripe from p_rctype ]] select * from p_rdstate";
       			
				// The usual rendering path: DbUtil.doSEL runs the statements in the mode named by
				// mod with stylesheet xsl. The session XML is then merged into the result before
				// the page is written.
				xmlString = DbUtil.doSEL(con,sql,mod,xsl);
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
       		}
    
       		else if(cmdACT.equals("getRdScore"))
			{				       			
			    // A missing rdid becomes "", so the lookup simply finds no reader rather than
			    // throwing.
			    String rdid = req.getParameter("rdid");
			    if(rdid == null)
			    	rdid = "";
			    // The id goes through sqlText so it stays one quoted literal. The selected value
			    // is then wrapped in a single rdscore element of a hand-built XML document.
			    String rdscore = DbUtil.sqlSELECT(con,"select rdscore from reader where rdid = '"+sqlText(rdid)+"'");
			    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
							 "<rdscore>"+rdscore+"</rdscore>";
				xmlUtils.showXMLPage(res,xml);
			}        		
       		
       		else if(cmdACT.equals("tmpReaderList"))
       		{
       			// Listing web-registered readers uses the general reader-search privilege.
       			if (!us.hasPriv("readerAdmin_searchREADER"))
       			{
       				xmlUtils.errorHTML(res,"您没有读者查询的权限！");
       				con.close();
       				return;
       			}
       			
       			String searchName = req.getParameter("searchName");
	       		String searchValue = req.getParameter("searchValue");
	       		// searchValue passes through CommonUtil.sqlValidate before it is placed inside
	       		// quotes below. searchName is handled by the chain that follows: known names map
	       		// to fixed clauses, and any other must match \w+.
	       		searchValue = CommonUtil.sqlValidate(searchValue);

	       		String searchStr = "";
	       		// searchName must be present, or equals throws. Name, login id, certificate and
	       		// host IP get exact matches, and rdremark a prefix LIKE. creationdate gets a
	       		// one-day window from TO_DATE of the value up to that date plus one. Any other
	       		// name made only of word characters becomes a prefix LIKE on that column:
	       		// searchName=rdphone with value 139 gives " and a.rdphone like '139%'". An empty
	       		// name adds no condition.
	       		if(searchName.equals("rdname"))
	       			searchStr = " and a.rdname='"+searchValue+"'";
	       		else if(searchName.equals("rdloginid"))
	       			searchStr = " and a.rdloginid='"+searchValue+"'";
	       		else if(searchName.equals("rdcertify"))
	       			searchStr = " and a.rdcertify='"+searchValue+"'";
	       		else if(searchName.equals("creationdate"))
	       			searchStr = " and (a.creationdate between TO_DATE('"+searchValue+"','YYYY-MM-DD') and (TO_DATE('"+searchValue+"','YYYY-MM-DD') + 1))";
	       		else if(searchName.equals("rdhostip"))
	       			searchStr = " and a.rdhostip='"+searchValue+"'";
	       		else if(searchName.equals("rdremark"))
	       			searchStr = " and a.rdremark like '"+searchValue+"%'";
	       		else if(!searchName.equals("") && searchName.matches("\\w+"))	//只接受字段名
	       			searchStr = " and a."+searchName+" like '"+searchValue+"%'";
	       		
	       		// Operators of a library other than "999" only see registrations made for their
	       		// own library.
	       		String addLibStr = "";
	       		if (!libCode.equals("999"))
	       			addLibStr = " and a.rdlib='"+libCode+"'";
	       		
				// The column list varies: one specific library ID also gets socialsecuritycard.
				sql = "select a.id,a.rowid,a.rdloginid,a.rdname,a.rdsex,a.rdcertify,a.rdlib,TO_CHAR(a.creationdate,'YYYY-MM-DD HH24:MI:SS') as creationdate,a.rdhostip,a.rdremark ";
				if(libraryID.equals("P2FJ0592021"))
					sql += ",a.socialsecuritycard ";
				// Only rdstate=0 rows are listed here (the history branch lists rdstate>0); the
				// order direction is appended after "order by a.creationdate" below.
				sql += "from tmp_reader a where a.rdstate=0"+addLibStr+searchStr+" order by a.creationdate";
				
				// Only ASC or DESC, in any letter case, is accepted; a missing or other value
				// falls back to DESC, so only those two words reach the ORDER BY.
				String order=req.getParameter("orderType");
				if(order==null || !(order.equalsIgnoreCase("ASC") || order.equalsIgnoreCase("DESC")))
					order = "DESC";
				sql += " "+order;
				
				String libSql="select libcode,simplename from p_libcode";
				
				String curpage=req.getParameter("showpage");
	       		curpage = CommonUtil.sqlValidate(curpage);
	       		// showpage is 1-based in the request and 0-based for DbUtil.xmlAdmin, so "1"
	       		// becomes 0. A missing or non-numeric value throws and ends in the generic error
	       		// page.
	       		int showpage=Integer.parseInt(curpage)-1;
	       		// Fifteen rows per page.
	       		xmlString=DbUtil.xmlAdmin(con,sql,xsl,15,showpage);

	       		// xmlAdmin's "-1" and "-2" are shown as a database error and "0" as no matching
	       		// records; anything else is the page XML.
	       		if(xmlString.equals("-1") || xmlString.equals("-2")){
	       	       	xmlUtils.errorHTML(res,"数据库出错!");
	       	       	con.close();
	       	       	return;
	       	    }
	       	    if(xmlString.equals("0")){
	       	       	xmlUtils.errorHTML(res,"符合条件的记录不存在!");
	       	       	con.close();
	       	       	return;
	       	    }	
	       	    
	       	    // Only the text from the first <ROWSET> on is kept and wrapped in LIBNAMEXML. If
	       	    // the lookup returns no <ROWSET>, no library names are merged.
	       	    String libNameXML=DbUtil.xmlQuery(con,libSql);
	       	 	if(libNameXML.indexOf("<ROWSET>")!=-1){
	       	       	libNameXML=libNameXML.substring(libNameXML.indexOf("<ROWSET>"));
	       	       	libNameXML="<LIBNAMEXML>"+libNameXML+"</LIBNAMEXML>";
	       	       	xmlString=xmlUtils.xmlMerg(xmlString,libNameXML);
	       	   	}
	       	 	
	       	 	// Echoes the search field, the value after sqlValidate and the 1-based page back
	       	 	// into the page XML.
	       	 	String searchTmpXML = "<SEARCHTMP>" +
	       	 						  "<SEARCHNAME>" +searchName+ "</SEARCHNAME>" +
	       	 						  "<SEARCHVALUE>" +searchValue+ "</SEARCHVALUE>" +
	       	 						  "<CURPAGE>"+(showpage+1)+"</CURPAGE>\n" +
	       	 						  "</SEARCHTMP>";
	       	 	xmlString=xmlUtils.xmlMerg(xmlString,searchTmpXML);
	       	 	//得到排序值
	       	 	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML+"<ORDERTYPE>"+order+"</ORDERTYPE>");
	       	    xmlUtils.showXMLPage(res,xmlString);
		    }
			else if (cmdACT.equals("tmpReaderHistoryList"))
            {
			    // History view: the same search rules as the list above, but over rdstate>0 rows,
			    // newest first with no order choice, and ten per page. It adds rdid, rdunit and
			    // rdstate and echoes no ORDERTYPE.
			    if (!us.hasPriv("readerAdmin_searchREADER"))
				{
			    	xmlUtils.errorHTML(res,"您没有读者查询的权限！");
			    	con.close();
			    	return;
			    }
			    
			    //得到请填写的查询条件
		       	String searchName = req.getParameter("searchName");		
			    String searchValue = req.getParameter("searchValue");
			    //验证
			    searchValue = CommonUtil.sqlValidate(searchValue);
			    String searchStr = "";
			    
			    if(searchName.equals("rdname"))
			       	searchStr = " and a.rdname='"+searchValue+"'";
			    else if(searchName.equals("rdloginid"))
			    	searchStr = " and a.rdloginid='"+searchValue+"'";
			    else if(searchName.equals("rdcertify"))
			    	searchStr = " and a.rdcertify='"+searchValue+"'";
			    else if(searchName.equals("creationdate"))
			       	searchStr = " and (a.creationdate between TO_DATE('"+searchValue+"','YYYY-MM-DD') and (TO_DATE('"+searchValue+"','YYYY-MM-DD') + 1))";
			    else if(searchName.equals("rdhostip"))
			    	searchStr = " and a.rdhostip='"+searchValue+"'";
			    else if(searchName.equals("rdremark"))
			    	searchStr = " and a.rdremark like '"+searchValue+"%'";
			    else if(!searchName.equals("") && searchName.matches("\\w+"))	//只接受字段名
			       	searchStr = " and a."+searchName+" like '"+searchValue+"%'";
			    //加入读者馆代码限制
			    String addLibStr = "";
			    if (!libCode.equals("999"))
			       	addLibStr = " and a.rdlib='"+libCode+"'";
			    
			    sql = "select a.id,a.rowid,a.rdid,a.rdunit,a.rdloginid,a.rdname,a.rdsex,a.rdcertify,a.rdlib,TO_CHAR(a.creationdate,'YYYY-MM-DD HH24:MI:SS') as creationdate,a.rdhostip,a.rdremark,a.rdstate ";
				if(libraryID.equals("P2FJ0592021"))
					sql += ",a.socialsecuritycard ";
				sql += "from tmp_reader a where a.rdstate>0 "+addLibStr+searchStr+" order by a.creationdate desc";
			    
			    String libSql="select libcode,simplename from p_libcode";
				
				String curpage=req.getParameter("showpage");
	       		curpage = CommonUtil.sqlValidate(curpage);
	       		int showpage=Integer.parseInt(curpage)-1;
				// Ten rows per page here, against fifteen in tmpReaderList.
				xmlString=DbUtil.xmlAdmin(con,sql,xsl,10,showpage);
				
				if(xmlString.equals("-1") || xmlString.equals("-2")){
	       	       	xmlUtils.errorHTML(res,"数据库出错!");
	       	       	con.close();
	       	       	return;
	       	    }
	       	    if(xmlString.equals("0")){
	       	       	xmlUtils.errorHTML(res,"符合条件的记录不存在!");
	       	       	con.close();
	       	       	return;
	       	    }	
	       	    
	       	    String libNameXML=DbUtil.xmlQuery(con,libSql);
	       	 	if(libNameXML.indexOf("<ROWSET>")!=-1){
	       	       	libNameXML=libNameXML.substring(libNameXML.indexOf("<ROWSET>"));
	       	       	libNameXML="<LIBNAMEXML>"+libNameXML+"</LIBNAMEXML>";
	       	       	xmlString=xmlUtils.xmlMerg(xmlString,libNameXML);
	       	   	}
	       	 	
	       	 	String searchTmpXML = "<SEARCHTMP>" +
	       	 						  "<SEARCHNAME>" +searchName+ "</SEARCHNAME>" +
	       	 						  "<SEARCHVALUE>" +searchValue+ "</SEARCHVALUE>" +
	       	 						  "<CURPAGE>"+(showpage+1)+"</CURPAGE>\n" +
	       	 						  "</SEARCHTMP>";
	       	 	xmlString=xmlUtils.xmlMerg(xmlString,searchTmpXML);
	       	 	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
	       	    xmlUtils.showXMLPage(res,xmlString);
            }
		    else if (cmdACT.equals("viewTmpReader"))
            {
		    	// The print stylesheet comes from LibraryConfig and replaces any xsl parameter;
		    	// null or empty falls back to viewReaderPrint.xsl.
		    	xsl = LibraryConfig.getPrintFileName();
		    	//打印时使用照片，取得库类型参数
		 		int is_gzlib=LibraryConfig.getIsGzlib();
		 		
		    	if(xsl == null)
			    	xsl = "";
			    if(xsl.length()==0)
			    	xsl = "viewReaderPrint.xsl";	//使用默认模版
		 		// The registration is addressed by its Oracle rowid, taken from rdloginidSelect
		 		// and escaped through sqlText.
		 		String rowid = sqlText(req.getParameter("rdloginidSelect"));
		 		StringBuffer sqlBuffer = new StringBuffer();
			    sqlBuffer.append("select rdid,rdname,rdloginid,rdsex,rdcertify,rdlib,rdaddress,rdpostcode,TO_CHAR(rdborndate,'YYYY-MM-DD') as rdborndate,");
		    	sqlBuffer.append("rdemail,rdphone,rdunit,rdremark,rdinterest,rdspecialty,rdsort1,rdsort2,");
			    sqlBuffer.append("rdsort3,rdsort4,rdsort5,rdnation,rdnative,TO_CHAR(creationdate,'YYYY-MM-DD HH24:MI:SS') as creationdate,rdhostip ");
				if(libraryID.equals("P2FJ0592021"))
					sqlBuffer.append(",socialsecuritycard ");
			    sqlBuffer.append("from tmp_reader where rowid='"+rowid+"'");
			    // The second statement of the batch lists all library codes.
			    sqlBuffer.append(" ]] select * from p_libcode");
			    
			    String tmpid = "",readerXML = "";
				// A failed id lookup is swallowed and leaves tmpid empty, so the photo path
				// becomes "ShowPhoto?tmpid=" with no id.
				try{
					tmpid = DbUtil.sqlSELECT(con,"select id from tmp_reader where rowid='"+rowid+"'");
				}catch(Exception e){}
				readerXML = "<READER>" +
							"<PATH>ShowPhoto?tmpid="+tmpid+"</PATH>" +
							"<WIDTH>140</WIDTH>" +
							"<HEIGHT>165</HEIGHT>" +
							"</READER>";
				//读取头像路径
				if (is_gzlib==1)
				{
					// With the gzlib flag set the avatar variant is requested. The ampersand is
					// written as &amp; because the path sits inside XML text.
					readerXML = "<READER>" +
					"<PATH>ShowPhoto?tmpid="+tmpid+"&amp;isavatar=1</PATH>" +
					"<WIDTH>140</WIDTH>" +
					"<HEIGHT>165</HEIGHT>" +
					"</READER>";
				}
		 		
		 		// The mode is fixed at batchXSL here, whatever mod was sent.
		 		xmlString=DbUtil.doSEL(con,sqlBuffer.toString(),"batchXSL",xsl);
		 		xmlString = xmlUtils.xmlMerg(xmlString, "<LIBRARYID>" + libraryID + "</LIBRARYID>"+sessionXML+readerXML);
		 		xmlUtils.showXMLPage(res,xmlString);
            }
		    else if (cmdACT.equals("deleteTmpReader"))
            {
		    	// Deleting and refusing registrations share this privilege.
		    	if (!us.hasPriv("readerAdmin_delTMPREADER"))
				{
			    	xmlUtils.errorHTML(res,"您没有删除网上注册读者的权限！");
			    	con.close();
			    	return;
			    }
		    	
		    	String rowid = req.getParameter("rdloginidSelect");
		    	String deleteSql = "delete from tmp_reader where rowid='"+sqlText(rowid)+"'";
		    	// "oneDML" runs the single delete, and only the result "-1" is treated as failure
		    	// below.
		    	String returnStr = DbUtil.doDML(con,deleteSql,"oneDML");
		    	String tmpid = req.getParameter("tmpid");
		    	String mes = "";
		    	// The linked check record is marked checkstate=2 only when the delete did not fail
		    	// and a tmpid was sent. A failure there only adds a note to the success text.
		    	if(!returnStr.equals("-1") && tmpid != null && !tmpid.equals("")){
		    		String tmp = DbUtil.sqlDML(con,"update reader_check set checkstate=2 where tmp_reader_id='"+sqlText(tmpid)+"'");
		    		if(tmp.equals("-1"))
		    			mes = "更改审核状态失败！";
		    	}
		    	// errorHTML is used for both outcomes, so success is also shown as a message page.
		    	xmlUtils.errorHTML(res,returnStr.equals("-1")?"删除记录失败！":"删除记录成功！"+mes);
            }
		    else if (cmdACT.equals("refuseTmpReader"))		//拒绝审批
            {
		    	if (!us.hasPriv("readerAdmin_delTMPREADER"))
				{
			    	xmlUtils.errorHTML(res,"您没有删除网上注册读者的权限！");
			    	con.close();
			    	return;
			    }
		    	
		    	// tmpid is escaped once and reused in both statements; a missing tmpid stays null
		    	// and becomes the text null inside the SQL.
		    	String tmpid=sqlText(req.getParameter("tmpid"));
		    	String content = req.getParameter("content");
		    	String updateSql = "update tmp_reader set rdstate=2 where id='"+tmpid+"'";
		    	// Two updates go in one batchDML call: the registration moves to rdstate 2, and
		    	// its check record to checkstate 2 with the refusal text.
		    	updateSql += "]]update reader_check set checkstate=2,content='"+ sqlText(content) +"' where tmp_reader_id='"+tmpid+"'";
		    	String returnStr = DbUtil.doDML(con,updateSql,"batchDML");
		    	
		    	// matches("-1") is a whole-string match, so only the literal "-1" counts as
		    	// failure.
		    	if(returnStr.matches("-1"))
		    		xmlUtils.errorHTML(res,"拒绝审批失败！");
		    	else{
		    		// The result page is written before any mail is tried, so mail problems never
		    		// change what the operator sees; they only affect the logged result.
		    		xmlUtils.errorHTML(res,"拒绝审批成功！");
		    		String rdid="";
		    		// Fixed to "1", so the notification part always runs after a successful
		    		// update.
		    		String isSendMail = "1";
		    		if(isSendMail!=null && isSendMail.equals("1"))
		    		{
		    			// Reads the first smtpserver row; the result is split on "]]" into server,
		    			// password and sender account in select order.
		    			sql="select smtpserver,password,userid from smtpserver where rownum<2";
		    			String[] arry = DbUtil.sqlSELECT(con,sql).split("]]");
		    			// At least two pieces are required before mail is tried, and the sender is
		    			// read from the third.
		    			if(arry.length>1){
		    				// Mail goes only to registrations whose third field, the email, is not
		    				// blank.
		    				String[] readerArray = DbUtil.sqlSELECT(con,"select rdname,rdpasswd,rdemail from tmp_reader where id='"+tmpid+"'").split("]]");
		    				if(readerArray.length>2 && !readerArray[2].trim().equals("")){
		    					String rdName = readerArray[0];
		    					String rdPasswd = readerArray[1];
		    					String smtp = arry[0].trim();
		    					String passwd = arry[1].trim();
		    					String from=arry[2].trim();
		    					SendMail sm =new SendMail(smtp,from,passwd);
		    					Calendar c = Calendar.getInstance();
		    					SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日");
		    					String strNowDate = f.format(c.getTime());
		    					// The reason line appears only when a refusal text was sent. The
		    					// library name and today's date in yyyy年MM月dd日 form close the
		    					// letter.
		    					String contents = "亲爱的"+ rdName + "：\n" + "您好！\n" + "       非常抱歉，您所申请的读者证未能通过审核，" + ((content==null||content.equals(""))?"":"原因："+content+"\n") + "请您仔细核对资料后再申请或带上您的身份证亲临" + us.getLibName() + "办理。\n" + "       谢谢您的理解和支持\n"	+ "                            " + us.getLibName() + "\n"+ "                            " + strNowDate;                      	
		    					xmlString=sm.send(from,readerArray[2],"","",us.getLibName()+"读者证开通失败通知",contents);				
		    					String ret = "0";
		    					// Only the reply "OK" counts as sent; the log gets "1" for sent
		    					// and "0" otherwise.
		    					if(xmlString.equals("OK")){
		    						ret = "1";
		    					}else{
		    						ret = "0";
		    					}
		    					// The log table is set before log() is called. The entry uses the
		    					// same code as the approval mail in preBeforeSave, with rdid
		    					// empty, so its text is just the refusal phrase.
		    					us.setLogtab("log_cir");		    					
		    					us.log(con,"30609","",rdid+"拒绝审批",rdName,ret);
		    				}
		    			}
		    		}
		    	}
            }
			else if (cmdACT.equals("preAddReader"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerAdmin_addREADER"))
				{
					xmlUtils.errorHTML(res,"您没有增加读者的权限！");
					con.close();
					return;
				}
				
				// Each LibraryConfig flag equal to 1 becomes "true" and anything else "false", in
				// the form the XML below carries.
				String isCardidChangeRdid="false";
				String isShowCardPrint="false";
				String isOpenClusterLoan ="false";
				String isGZLib="false";
				String isSchool="false";
				int isGZLibFlag = LibraryConfig.getIsGzlib();
				int isSchoolFlag = LibraryConfig.getIsSchool();
				int isCardidChangeRdidFlag = LibraryConfig.getIsHnlibCardidChangeRdid();
				int isShowCardPrintFlag = LibraryConfig.getIsYxlibPrint();
				int isOpenClusterLoanFlag = LibraryConfig.getIsOpenClusterLoan();
				if (isGZLibFlag==1)	isGZLib="true";
				if (isSchoolFlag==1) isSchool="true";
				if (isCardidChangeRdidFlag==1) isCardidChangeRdid="true";
				if (isShowCardPrintFlag==1) isShowCardPrint="true";
				if (isOpenClusterLoanFlag==1) isOpenClusterLoan="true";

				// These flag elements go in front of the user's own session XML; the FKEYXML block
				// may be placed before them next.
				sessionXML="<ISSCHOOL>"+isSchool+"</ISSCHOOL><ISGZLIB>"+isGZLib+"</ISGZLIB>"+"<LIBRARYID>"+libraryID+"</LIBRARYID><ISOPENCLUSTERLOAN>"+isOpenClusterLoan+"</ISOPENCLUSTERLOAN>"+"<ISCARDIDCHANGERDID>"+isCardidChangeRdid.trim()+"</ISCARDIDCHANGERDID>"+"<ISSHOWCARDPRINT>"+isShowCardPrint.trim()+"</ISSHOWCARDPRINT>"+us.getSessionXML();
				// Only when the gzlib flag is set: rdtype_fuction rows, all of them for "999" and
				// otherwise the shared "999" rows plus this library's.
				if(isGZLib.equals("true"))
				{
					String tmpSql = "";
					if(us.getLibcode().equals("999"))
						tmpSql = "select f_key,f_name,libcode,deposit from rdtype_fuction order by libcode asc,f_key asc";
					else
						tmpSql = "select f_key,f_name,libcode,deposit from rdtype_fuction where libcode='999' or libcode ='"+us.getLibcode()+"' order by libcode asc,f_key asc";
					String fkeyXml = DbUtil.xmlQuery(con, tmpSql);					
					// Drops the first 23 characters of the query result when it is longer than
					// that; a shorter result is used whole.
					if(fkeyXml.length() > 23)
						fkeyXml = fkeyXml.substring(23);
					sessionXML = "<FKEYXML>"+fkeyXml+"</FKEYXML>"+sessionXML;
				}
				String rowid=req.getParameter("rdloginidSelect");
				String tmpid=req.getParameter("tmpid");
				//查询此网上用户所注册的读者馆以及检索出默认读者类别
				String defaultType = "";
				// Looks up the default reader type of the library the applicant chose: rdlib is
				// read from the tmp_reader row, then that library's defaultWebRdtype. A "-1"
				// result or any exception leaves it empty.
				try{
					String lib = DbUtil.sqlSELECT(con,"select rdlib from tmp_reader where rowid='"+rowid+"'");
					defaultType = DbUtil.sqlSELECT(con,"select defaultWebRdtype from p_libpara where libcode='"+lib+"'"); 
					if(defaultType.equals("-1"))	defaultType= "";
				}catch(Exception e){
					defaultType = "";
				}
				
				StringBuffer sqlBuffer=new StringBuffer();
				// When a default type exists, it is selected as a constant column named rdtype, so
				// the applicant row carries that type as if it were stored.
				sqlBuffer.append("select id as tmp_reader_id,rdid as tmprdid,rowid,rdname,rdloginid,rdpasswd,rdsex,rdcertify,rdlib,rdaddress,rdpostcode,TO_CHAR(rdborndate,'YYYY-MM-DD') as rdborndate,");
				
				//设置默认读者类型
				if(!defaultType.equals(""))
					sqlBuffer.append("'"+defaultType+"' as rdtype,");
				
				sqlBuffer.append("rdemail,rdphone,rdunit,rdremark,rdinterest,rdspecialty,rdsort1,rdsort2,");
				sqlBuffer.append("rdsort3,rdsort4,rdsort5,rdnation,rdnative,TO_CHAR(creationdate,'YYYY-MM-DD HH24:MI:SS') as creationdate,rdhostip,rdscore ");
				if(libraryID.equals("P2FJ0592021"))
					sqlBuffer.append(",socialsecuritycard ");
				sqlBuffer.append("from tmp_reader where rowid='"+rowid+"'");
				// Both arms emit the same sixteen statements in the same order. For other
				// libraries only the first p_rctype statement, reader_fee and p_libpara are
				// narrowed.
				if(libCode.equals("999"))
				{
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select b.*,TO_CHAR(sysdate,'YYYY-MM-DD') as startdate,TO_CHAR(sysdate+valdate,'YYYY-MM-DD') as A from p_rctype b");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select b.*,TO_CHAR(sysdate,'YYYY-MM-DD') as startdate,TO_CHAR(sysdate+valdate,'YYYY-MM-DD') as A from p_rctype b where libsign=1");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select libcode,simplename from p_libcode");
					sqlBuffer.append(" ]] ");
					// rownum < 1 matches no READER row, so the subquery yields no rdid. The
					// rdaccount select then returns no rows, the counts return 0 and the fee sum
					// returns null.
					sqlBuffer.append("select deposit,arrearage,prepay,nvl(spdeposit,0) as spdeposit from rdaccount where rdid =(select rdid from READER where rownum <1)");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select count(*) as loannum from loan_work where rdid =(select rdid from READER where rownum <1)");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select LIBCODE,CARDFEE,RENEWFEE,CHECKFEE,LOSSFEE,STOPFEE,LOGOUTFEE,QUITFEE,REPAIRFEE,DEFERFEE from reader_fee");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select sum(fee) as arrearage from cir_fin where paysign=0 and rdid=(select rdid from READER where rownum <1)");		
					sqlBuffer.append(" ]] select * from rdsort1 ]] select * from rdsort2 ]] select * from rdsort3 ]] select * from rdsort4 ]] select * from rdsort5");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select count(*) as ser_loannum from ser_loanwork where rdid =(select rdid from READER where rownum <1)");
					sqlBuffer.append(" ]] select libcode,isSendMailAfterChecked,isAutoCreateRdid,startRdid from p_libpara");
					sqlBuffer.append(" ]] select * from departmant ");
				}
				else{
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select b.*,TO_CHAR(sysdate,'YYYY-MM-DD') as startdate,TO_CHAR(sysdate+valdate,'YYYY-MM-DD') as A from p_rctype b where libcode='999' or libcode='"+libCode+"'");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select b.*,TO_CHAR(sysdate,'YYYY-MM-DD') as startdate,TO_CHAR(sysdate+valdate,'YYYY-MM-DD') as A from p_rctype b where libsign=1");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select libcode,simplename from p_libcode");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select deposit,arrearage,prepay,nvl(spdeposit,0) as spdeposit from rdaccount where rdid =(select rdid from READER where rownum < 1)");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select count(*) as loannum from loan_work where rdid =(select rdid from READER where rownum < 1)");
					
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select LIBCODE,CARDFEE,RENEWFEE,CHECKFEE,LOSSFEE,STOPFEE,LOGOUTFEE,QUITFEE,REPAIRFEE,DEFERFEE from reader_fee where libcode='999' or libcode='"+libCode+"'");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select sum(fee) as arrearage from cir_fin where paysign=0 and rdid=(select rdid from READER where rownum < 1)");		
					sqlBuffer.append(" ]] select * from rdsort1 ]] select * from rdsort2 ]] select * from rdsort3 ]] select * from rdsort4 ]] select * from rdsort5");
					sqlBuffer.append(" ]] ");
					sqlBuffer.append("select count(*) as ser_loannum from ser_loanwork where rdid =(select rdid from READER where rownum < 1)");
					// p_libpara is read for the library the applicant registered in, found through
					// the same rowid.
					sqlBuffer.append(" ]] select libcode,isSendMailAfterChecked,isAutoCreateRdid,startRdid from p_libpara where libcode=(select rdlib from tmp_reader where rowid='"+rowid+"')");
					sqlBuffer.append(" ]] select * from departmant ");
				}
				
				// Runs with the mod and xsl sent by the page.
				xmlString=DbUtil.doSEL(con,sqlBuffer.toString(),mod,xsl);		
				// Photo element for the applicant, switched to the avatar variant when gzlib is
				// set, as in viewTmpReader.
				String readerXML = "<READER>" +
							"<PATH>ShowPhoto?tmpid="+tmpid+"</PATH>" +
							"<WIDTH>140</WIDTH>" +
							"<HEIGHT>165</HEIGHT>" +
							"</READER>";
				//读取头像路径
				if (isGZLib.equals("true"))
				{
					readerXML = "<READER>" +
					"<PATH>ShowPhoto?tmpid="+tmpid+"&amp;isavatar=1</PATH>" +
					"<WIDTH>140</WIDTH>" +
					"<HEIGHT>165</HEIGHT>" +
					"</READER>";
				}
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML + readerXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
		    else if (cmdACT.equals("preBeforeSave")){
		        // Answers in plain text as "<counter result>|<mail result>". For example, "0|0"
		        // when neither auto numbering nor mail was requested.
		        String rdMail = req.getParameter("rdMail");
		        String rdLib = req.getParameter("rdLib");
		        String rdId = req.getParameter("rdId");
		        String isAutoCreateRdid = req.getParameter("isAutoCreateRdid");
		        String passwd = "";
		        String smtp = "";
		        String from="";
		        String strRet = "0";
		        // The library's automatic card number is advanced only when isAutoCreateRdid is
		        // "1".
		        if(isAutoCreateRdid != null && isAutoCreateRdid.trim().equals("1")){ //判断当前操作是否做了使用自动证编号
		        	try{
						// Reads the first p_libpara row of rdLib; its two columns arrive joined by
						// "]]" and are split below.
						xmlString = DbUtil.sqlSELECT(con,"select startRdid,endRdid from p_libpara where libcode='" + rdLib + "' and rownum<2");
						String[] arrRet = xmlString.split("]]");
						String startRdid = arrRet[0].trim();
						// Advancing happens only when the number just used equals the stored next
						// number, so a differently typed rdId leaves the counter alone.
						if(rdId != null && startRdid.equals(rdId)){
							String endRdid = arrRet[1];
							char[] arrStartRdid = startRdid.toCharArray();
							int startIndex = -1;
							// Scans from the end for the last non-digit; the numeric suffix starts
							// right after it. For "A00099" that is index 1, suffix "00099".
							for(int i=arrStartRdid.length-1; i>=0; i--){
								if(arrStartRdid[i] < '0' || arrStartRdid[i] > '9'){
									startIndex = i+1;
									break;
								}
							}
							// An all-digit number has its leading zeros skipped instead: "000123"
							// gives index 3. A value Long cannot parse leaves -1, and nothing is
							// advanced.
							if(startIndex == -1){
								try{
									Long.parseLong(startRdid);
									startIndex = 0;
									for(int i=0; i<arrStartRdid.length; i++){
										if(arrStartRdid[i] == '0')
											startIndex = i + 1;
										else 
											break;
									}
								}catch(Exception e){
									startIndex = -1;
								}
							}
							// Nothing is advanced when no suffix was found or when it starts at
							// the last character (index equal to length - 1).
							if(startIndex != -1 && startIndex != (arrStartRdid.length - 1)){
								long tmpVal = Long.parseLong(startRdid.substring(startIndex));
								if(tmpVal < Long.parseLong(endRdid.substring(startIndex, arrStartRdid.length))){
									tmpVal = tmpVal + 1;
									// The incremented value keeps the original width by reusing
									// the leading characters. "A00099" with end "A00200" becomes
									// 99+1=100 and is stored as "A00" + "100" = "A00100". At the
									// end value nothing is stored.
									xmlString = DbUtil.sqlDML(con, "update p_libpara set startRdid='" + startRdid.substring(0, arrStartRdid.length-String.valueOf(tmpVal).length()) + tmpVal + "' where libcode='" + rdLib + "'");
									// The counter part of the answer is the sqlDML result of the
									// update, or "0" when nothing was updated.
									strRet = xmlString;
								}
							
							}
						}
		        	}catch(Exception e){
		        		// Any failure, such as a short or missing p_libpara row, reports "-1" as
		        		// the counter part.
		        		strRet = "-1";
		        	}		        	
		        }		      
		    	// Mail is handled only when an address was given, and only then is
		    	// MailManager_sendMAIL checked; a denial returns an error page instead of the text
		    	// answer.
		    	if(rdMail != null && !rdMail.equals("")){ //判断当前操作是否发送邮件
		    		//检查当前操作是否有权限
					if (!us.hasPriv("MailManager_sendMAIL"))
					{
						xmlUtils.errorHTML(res,"您没有发送邮件的权限！");
						con.close();
						return;
					}
		    		// First smtpserver row, split on "]]" into server, password and sender as in
		    		// refuseTmpReader.
		    		sql="select smtpserver,password,userid from smtpserver where rownum<2";
		    		String[] arry = DbUtil.sqlSELECT(con,sql).split("]]");
		    		if(arry.length>1){
		    			String rdName = req.getParameter("rdName");						
						String rdPasswd = req.getParameter("rdPasswd");					
						smtp = arry[0].trim();
						passwd = arry[1].trim();
						from=arry[2].trim();    			
						SendMail sm =new SendMail(smtp,from,passwd);
						
		        		Calendar c = Calendar.getInstance();
			        	SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日");    
		            	String strNowDate = f.format(c.getTime());
		        		// The message carries rdId, the rdPasswd parameter, the library name and
		        		// today's date.
		        		String contents = rdName + ",您好： " + "您所申请的读者证号已批准。 "
						+ "       证号：" + rdId
						+ "       密码：" + rdPasswd
						+ "                 " + us.getLibName()
						+ "                 " + strNowDate;                      	
				        xmlString=sm.send(from,rdMail,"","",us.getLibName()+"读者证开通通知",contents);
				        String ret = "0";
						// "|1" is appended for a sent mail and "|-1" otherwise. When the
						// smtpserver row has fewer than two pieces nothing is appended, and the
						// answer has no mail part.
						if(xmlString.equals("OK")){
							strRet = strRet + "|1";
							ret = "1";
						}else{
						    strRet = strRet  + "|-1";
						    ret = "0";
						}
						us.setLogtab("log_cir");
						us.log(con,"30609","",rdId,rdName,ret);
		    		} 	
		    	}else{
		    		// No mail address gives "|0".
		    		strRet = strRet  + "|0";
		    	}
		    	// Written with println, so a line separator follows the value.
		    	PrintWriter out = res.getWriter();		    
		    	out.println(strRet);
		    	out.close();
		    }else if (cmdACT.equals("linkRISE"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_linkRISE"))
				{
					xmlUtils.errorHTML(res,"您没有读者增长统计的权限！");
					con.close();
					return;
				}	
				
				// Reader types for the growth form: every type for "999", otherwise shared plus
				// own.
				sql="select readertype,descripe from p_rctype";			
				if(!libCode.equals("999"))
					sql=sql + " where libcode='999' or libcode='"+libCode+"'";
				
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
        
			else if (cmdACT.equals("linkLendSTA"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_linkLendSTA"))
				{
					xmlUtils.errorHTML(res,"您没有读者(文献)借还统计的权限！");
					con.close();
					return;
				}
				//查询出图书馆操作员所在的馆
				if(libCode.equals("999"))
					initSQL="select libcode,simplename from p_libcode ";
				else
					initSQL="select libcode,simplename from p_libcode ";
				// Both arms above pick all library codes, so this form lists every library
				// whatever the operator's code. The two log_cir selects use rownum<1 and return no
				// rows.
				sql="select logtype from log_cir where rownum<1 ]] select logtype from log_cir where rownum<1 ]] "+initSQL
					+" ]] select readertype,descripe from p_rctype";
				if(libCode.equals("999"))
				{
					// Operators, locations and circulation types: all for "999", otherwise this
					// library's (circulation types also include shared "999" rows).
					sql=sql+"]]select loginid,name from p_operator ]] select localcode,name from p_local ";
					sql=sql+" ]] select cirtype,name from p_bctype";
				}
				else
				{
					sql=sql+"]]select loginid,name from p_operator where libcode='"+libCode+"' ]] select localcode,name from p_local where libcode='"+libCode+"'";
					sql=sql+" ]]select cirtype,name from p_bctype where libcode='999' or libcode='"+libCode+"'";
				}	
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
        
			else if (cmdACT.equals("linkFinSTA"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_linkFinSTA"))
				{
					xmlUtils.errorHTML(res,"您没有进入流通财经统计页面的权限！");
					con.close();
					return;
				}
				//查询出图书馆操作员所在的馆
				String workSiteSQL;
				String operatorSQL;
				// Libraries, operators and worksites are narrowed to the operator's own library
				// unless the code is "999".
				if(libCode.equals("999"))
				{
					initSQL="select libcode,simplename from p_libcode";
					operatorSQL="select loginid,name,worksite from p_operator";
					workSiteSQL="select * from p_local";
				}
				else
				{
					initSQL="select libcode,simplename from p_libcode where libcode='"+libCode+"'";
					operatorSQL="select loginid,name,worksite from p_operator where libcode='"+libCode+"'";
					workSiteSQL="select * from p_local where libcode='"+libCode+"'";
				}
				String paytypeSql="select typeno,typename from p_paytype";
				// A missing or empty sql parameter is replaced by a cir_fin select that returns no
				// rows, so the batch always starts with a fee-type statement.
				if (sql==null)
					sql="";
				if (sql.length()==0)
					sql="select feetype from cir_fin where rownum<1";
				// Batch order: the sql statement, libraries, operators, worksites, all fintype
				// rows, payment types.
				sql=sql+" ]] "+initSQL+" ]] "+operatorSQL+" ]] "+workSiteSQL+" ]] select * from fintype ]]"+paytypeSql;
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("linkFinSTA_log"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_linkFinSTA"))
				{
					xmlUtils.errorHTML(res,"您没有进入日志财经统计页面的权限！");
					con.close();
					return;
				}
				//查询出图书馆操作员所在的馆
				String operatorSQL;
				if(libCode.equals("999"))
				{
					initSQL="select libcode,simplename from p_libcode";
					operatorSQL="select loginid,name,worksite from p_operator";
				}
				else
				{
					initSQL="select libcode,simplename from p_libcode where libcode='"+libCode+"'";
					operatorSQL="select loginid,name,worksite from p_operator where libcode='"+libCode+"'";
				}
				String paytypeSql="select typeno,typename from p_paytype";
				if (sql==null)
					sql="";
				if (sql.length()==0)
					sql="select feetype from cir_fin where rownum<1";
				// Same pieces without worksites and fintype, and here the sql statement moves to
				// the end of the batch.
				sql=initSQL+" ]] "+operatorSQL+" ]] "+paytypeSql+" ]] "+sql;
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if (cmdACT.equals("linkGathSTA"))
			{
				// The page's sql text opens the batch, followed by libraries (all for "999",
				// otherwise own) and all fintype rows.
				String typeSQL;
				typeSQL="select * from fintype";
			
				if(libCode.equals("999"))
					initSQL="select libcode,simplename from p_libcode";
				else
					initSQL="select libcode,simplename from p_libcode where libcode='"+libCode+"'";
						
				sql=sql+" ]] "+initSQL+" ]] "+typeSQL;
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("gathSTA"))
			{
				// Runs the sql parameter as sent. The form values and the current time, formatted
				// by the server's default locale, go into a GATHSESSION block that replaces the
				// usual session XML.
				String regLib = req.getParameter("LIBCODE");
				String startDate = req.getParameter("STARDATE");
				String endDate = req.getParameter("ENDDATE");
				java.util.Date today = new java.util.Date();
				String todayString = today.toLocaleString() ;
				
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				sessionXML="<GATHSESSION>\n"			
				+"<STYLE>"+us.getStyle()+"</STYLE>\n"
				+"<LIBCODE>"+regLib+"</LIBCODE>\n"
				+"<STARDATE>"+startDate+"</STARDATE>\n"
				+"<ENDDATE>"+endDate+"</ENDDATE>\n"
				+"<TODATE>"+todayString+"</TODATE>\n"
				+"</GATHSESSION>";
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				
			}
			else if (cmdACT.equals("sortSTA"))
			{
				// Runs the page's sql text under the same privilege as linkSORT.
				if (!us.hasPriv("readerSta_linkSORT"))
				{
					xmlUtils.errorHTML(res,"您没有读者分类统计的权限！");
					con.close();
					return;
				}
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("riseSTA"))
			{					
				if (!us.hasPriv("readerSta_linkRISE"))
				{
					xmlUtils.errorHTML(res,"您没有读者增长统计的权限！");
					con.close();
					return;
				}
				// Growth report: startTime0 and endTime bound the periods, while startTime and
				// endTime only label the rise "4" range. sql, sqlTWO and sqlTYPE are query texts
				// from the page. rise picks 1 month, 2 quarter, 3 year, or 4 two fixed totals.
				String startTime0 = req.getParameter("startTime0");
				req.getParameter("endTime0");
				String startTime = req.getParameter("startTime");
				String endTime = req.getParameter("endTime");
				String sql2=req.getParameter("sqlTWO");
				String sqlType = req.getParameter("sqlTYPE");
				String rise = req.getParameter("rise");
				
				// These must be present, with endTime and rise non-empty; startTime and sqlTWO are
				// not checked here.
				if(startTime0 == null || endTime == null || endTime.equals("") || rise == null || rise.equals("") || sql == null || sqlType == null)
				{
					xmlUtils.errorHTML(res,"传入参数错误！");
					con.close();
					return;
				}
				
				ArrayList rdaddBigstaBeanList = new ArrayList();
				Collection rdTypeCodeColl  = new ArrayList();
				String timeStr = "";
				String timeSqlStr = "";
				ArrayList timeStrList = new ArrayList();
				ArrayList tmpSqlStrList = new ArrayList();
				
				Statement st = null;
				ResultSet rs = null;
				String timeStr2 = "";
				String timeStr0 = "";
				String timeStr1 = "";
				// Rise "4" uses the fixed labels "all" and the typed range instead of period
				// lists.
				if(rise.equals("4")){
					timeStrList = new ArrayList();
					timeStrList.add("all");
					timeStrList.add(startTime+"至"+endTime);
				}else{
					// Either date failing to parse as yyyy-MM-dd ends the request with a parameter
					// error.
					Date date1 = strToDate(startTime0);
					Date date2 = strToDate(endTime);
					if(date1 == null || date2 == null){
						xmlUtils.errorHTML(res,"传入时间参数错误！");
						con.close();
						return;
					}
					// Labels and SQL conditions come from the same dates and rise. The loop below
					// walks the SQL list and reads the label at the same index, so the two must
					// line up entry by entry.
					timeStrList = timeStr(date1,date2,rise);
					tmpSqlStrList = timeStrForSql(date1,date2,rise);
				}
				 try{
						// One Statement serves every query; each executeQuery on it closes the
						// ResultSet it returned before, as JDBC defines.
						st = con.createStatement();
						// sqlTYPE must return readertype and descripe columns; these seed the type
						// list in query order.
						rs = st.executeQuery(sqlType);
						while(rs.next()){
							RdAddLittlestaBean rdLittleStaBean = new RdAddLittlestaBean();
							rdLittleStaBean.setRdType(rs.getString("readertype"));
							rdLittleStaBean.setRdTypeName(rs.getString("descripe"));
							rdTypeCodeColl.add(rdLittleStaBean);
						}
						rs.close();
						// Builds two beans, "all" from sqlTWO and the start-to-end range from sql;
						// each result row must supply rdtype and num.
						if(rise.equals("4")){
							rs = st.executeQuery(sql2);
							RdAddBigstaBean rdAddBigstaBean = new RdAddBigstaBean();
							rdAddBigstaBean.setTimeStr("all");
							Collection rdLittleStaBeanColl = new ArrayList();
							rdAddBigstaBean.setRdLittleStaBeanColl(rdLittleStaBeanColl);
							while(rs.next()){
								String tmprdtype = rs.getString("rdtype");
								int tmpnum = rs.getInt("num");
								boolean exists = false;
								Iterator rdTpeCodeIterator = rdTypeCodeColl.iterator();
								while(rdTpeCodeIterator.hasNext()){
									RdAddLittlestaBean tmprdLittleStaBean = (RdAddLittlestaBean)rdTpeCodeIterator.next();
									if(tmprdtype.equals(tmprdLittleStaBean.getRdType())){
										exists = true;
										break;
									}
								}
								// A type that appears in counts but not in sqlTYPE is appended
								// with an empty name, so rdTypeCodeColl covers every type any bean
								// mentions.
								if(!exists){
									RdAddLittlestaBean tmprdLittleStaBean = new RdAddLittlestaBean();
									tmprdLittleStaBean.setRdType(tmprdtype);
									tmprdLittleStaBean.setRdTypeName("");
									rdTypeCodeColl.add(tmprdLittleStaBean);
								}							
								RdAddLittlestaBean rdLittleStaBean = new RdAddLittlestaBean();
								rdLittleStaBean.setRdType(tmprdtype);
								rdLittleStaBean.setNum(tmpnum);
								rdAddBigstaBean.getRdLittleStaBeanColl().add(rdLittleStaBean);								
							}
							rdaddBigstaBeanList.add(rdAddBigstaBean);
							rs.close();
							rs = st.executeQuery(sql);
							rdAddBigstaBean = new RdAddBigstaBean();
							rdAddBigstaBean.setTimeStr(startTime+"至"+endTime);
							rdLittleStaBeanColl = new ArrayList();
							rdAddBigstaBean.setRdLittleStaBeanColl(rdLittleStaBeanColl);
							while(rs.next()){
								String tmprdtype = rs.getString("rdtype");
								int tmpnum = rs.getInt("num");
								boolean exists = false;
								Iterator rdTpeCodeIterator = rdTypeCodeColl.iterator();
								while(rdTpeCodeIterator.hasNext()){
									RdAddLittlestaBean tmprdLittleStaBean = (RdAddLittlestaBean)rdTpeCodeIterator.next();
									if(tmprdtype.equals(tmprdLittleStaBean.getRdType())){
										exists = true;
										break;
									}
								}
								if(!exists){
									RdAddLittlestaBean tmprdLittleStaBean = new RdAddLittlestaBean();
									tmprdLittleStaBean.setRdType(tmprdtype);
									tmprdLittleStaBean.setRdTypeName("");
									rdTypeCodeColl.add(tmprdLittleStaBean);
								}							
								RdAddLittlestaBean rdLittleStaBean = new RdAddLittlestaBean();
								rdLittleStaBean.setRdType(tmprdtype);
								rdLittleStaBean.setNum(tmpnum);
								rdAddBigstaBean.getRdLittleStaBeanColl().add(rdLittleStaBean);								
							}
							rdaddBigstaBeanList.add(rdAddBigstaBean);	
							timeStr2 = "按所有读者";
							timeStr0 = "所有读者";
							timeStr1 = startTime+"至"+endTime+"新增";
						}else{
							// The page's sql text is appended right after each period condition,
							// so it must be empty or start with its own connective such as " and
							// ".
							String fitter = req.getParameter("sql");

							String headSql = "select rdtype,count(*) as num from reader where ";
							String endSql = " group by rdtype order by rdtype asc";
							
							// A specific rdtype switches to one total count per period, and the
							// type is taken from the parameter instead of a column.
							String tmpType = req.getParameter("rdtype");
							if(tmpType != null && !tmpType.equals("all"))
							{
								headSql = "select count(*) as num from reader where ";
								endSql = "";
							}	
							
							
							for(int i=0; i<tmpSqlStrList.size(); i++){
								timeSqlStr = tmpSqlStrList.get(i).toString();								
								timeStr = timeStrList.get(i).toString();
								RdAddBigstaBean rdAddBigstaBean = new RdAddBigstaBean();
								rdAddBigstaBean.setTimeStr(timeStr);
								Collection rdLittleStaBeanColl = new ArrayList();
								rdAddBigstaBean.setRdLittleStaBeanColl(rdLittleStaBeanColl);
								// For rise "1", one month and rdtype "all", this reads "select
								// rdtype,count(*) as num from reader where rdstartdate between
								// TO_DATE('<first of month>','YYYY-MM-DD') and TO_DATE('<first of
								// next month>','YYYY-MM-DD')-1" + fitter + " group by rdtype order
								// by rdtype asc".
								String tmpSql = headSql + timeSqlStr + fitter + endSql;
								rs = st.executeQuery(tmpSql);
								while(rs.next()){
																		
									String tmprdtype = "";
									int tmpnum = rs.getInt("num");	
									if(tmpType != null && !tmpType.equals("all"))
									{
										tmprdtype=tmpType;
									}
									else
										tmprdtype = rs.getString("rdtype");
									
																		
									boolean exists = false;
									Iterator rdTpeCodeIterator = rdTypeCodeColl.iterator();
									while(rdTpeCodeIterator.hasNext()){
										RdAddLittlestaBean tmprdLittleStaBean = (RdAddLittlestaBean)rdTpeCodeIterator.next();
										if(tmprdtype.equals(tmprdLittleStaBean.getRdType())){
											exists = true;
											break;
										}
									}
									if(!exists){
										RdAddLittlestaBean tmprdLittleStaBean = new RdAddLittlestaBean();
										tmprdLittleStaBean.setRdType(tmprdtype);
										tmprdLittleStaBean.setRdTypeName("");
										rdTypeCodeColl.add(tmprdLittleStaBean);
									}							
									RdAddLittlestaBean rdLittleStaBean = new RdAddLittlestaBean();
									rdLittleStaBean.setRdType(tmprdtype);
									rdLittleStaBean.setNum(tmpnum);

									
									rdAddBigstaBean.getRdLittleStaBeanColl().add(rdLittleStaBean);								
								}
								rdaddBigstaBeanList.add(rdAddBigstaBean);						
							}
							// Column captions for the JSP; any rise other than 1, 2 or 3 gets the
							// all-readers captions.
							if(rise.equals("1")){
								timeStr0 = "上个月";
								timeStr1 = "当前月";
								timeStr2 = "按月";
							}else if(rise.equals("2")){
								timeStr0 = "上个季度";
								timeStr1 = "当前季度";
								timeStr2 = "按季度";	
							}else if(rise.equals("3")){
								timeStr0 = "上一年";
								timeStr1 = "当前年";
								timeStr2 = "按年";
							}else{
								timeStr0 = "所有读者";
								timeStr1 = "当前时间段新增";
								timeStr2 = "按所有读者";
							}
						}	
	    			}catch(Exception e){
	    				e.printStackTrace();
	    				xmlUtils.errorHTML(res,"查询出错,请重新查询!");
	    				return;
	    			}finally{
	    				try {
	    					if(rs != null)
	    						rs.close();
	    					if(st != null)
	    						st.close();
	    					if(con != null)
	    						con.close();
	    			    } catch(Exception e) {}
	    			}
	   			// Reached only after success. The connection is already closed, so the JSP
	   			// receives only beans and strings.
	   			req.setAttribute("timeStr0",timeStr0);
	   			req.setAttribute("timeStr1",timeStr1);
	   			req.setAttribute("timeStr2",timeStr2);
				req.setAttribute("rdaddBigstaBeanList",rdaddBigstaBeanList);
				req.setAttribute("rdTypeCodeColl",rdTypeCodeColl);	
				req.setAttribute("style",us.getStyle());	
				// "999" is shown with the note that all libraries are counted.
				if(us.getLibcode().equals("999"))
					req.setAttribute("libcode","999(统计所有馆)");
				else
					req.setAttribute("libcode",us.getLibcode());
								
				req.setAttribute("rise",rise);	
				// Returns straight after forwarding, skipping the trailing con.close; the outer
				// finally finds the connection closed.
				req.getRequestDispatcher("readerRiseSta.jsp").forward(req,res);
				return;
           }
		   else if (cmdACT.equals("bookLendSTA"))
		   {
			   if (!us.hasPriv("readerSta_linkLendSTA"))
			   {
				   xmlUtils.errorHTML(res,"您没有读者(文献)借还统计的权限！");
				   con.close();
				   return;
			   }
			   // Renders the query result plus lookup lists, with a SESSION block echoing the
			   // dates, selected library and user location in place of the user's session XML.
			   String startDate = req.getParameter("STARDATE");
			   String endDate = req.getParameter("ENDDATE");
			   String selLib = req.getParameter("LIBCODE");
			   String userlocal = req.getParameter("userlocal");
			   xmlString=DbUtil.doSEL(con,sql,mod,xsl);
			   //查询出图书馆操作员所在的馆
			   if(libCode.equals("999"))
				   initSQL="select libcode,simplename from p_libcode";
			   else
				   initSQL="select libcode,simplename from p_libcode";
			   // The page's sql text is extended into a batch: all libraries, all p_class rows,
			   // then operators, locations and circulation types, narrowed unless "999".
			   sql=sql+" ]] "
					+initSQL
					+" ]] select * from p_class";
			   if(libCode.equals("999"))
			   {
				   sql=sql+"]]select loginid,name from p_operator ]] select localcode,name from p_local ]] select cirtype,name from p_bctype";
			   }
			   else
			   {
				   sql=sql+"]]select loginid,name from p_operator where libcode='"+libCode+"' ]] select localcode,name from p_local where libcode='"+libCode+"' ]] select cirtype,name from p_bctype where libcode='"+libCode+"' or libcode='999'";
			   }
			   // This second run over the extended batch supplies the page data.
			   xmlString=DbUtil.doSEL(con,sql,mod,xsl);

			   sessionXML="<SESSION>\n<STYLE>"+us.getStyle()+"</STYLE>\n"
					+"<LIBCODE>"+libCode+"</LIBCODE>\n"
					+"<STARDATE>"+startDate+"</STARDATE>\n"
					+"<ENDDATE>"+endDate+"</ENDDATE>\n"
					+"<MESSAGE>"+"show"+"</MESSAGE>\n"
					+"<SELLIB>"+selLib+"</SELLIB>\n"
					+"<USERLOCAL>"+userlocal+"</USERLOCAL>\n"
					+"</SESSION>";
			   xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
			   xmlUtils.showXMLPage(res,xmlString);
			   
		   }
			else if(cmdACT.equals("readerLendSTA"))
			{
				if (!us.hasPriv("readerSta_linkLendSTA"))
				{
					xmlUtils.errorHTML(res,"您没有读者(文献)借还统计的权限！");
					con.close();
					return;
				}
				// Same shape as bookLendSTA but with reader types and operators, and no location
				// or circulation types.
				String startDate = req.getParameter("STARDATE");
				String endDate = req.getParameter("ENDDATE");
				String selLib = req.getParameter("LIBCODE");
				//查询出图书馆操作员所在的馆
				if(libCode.equals("999"))
					initSQL="select libcode,simplename from p_libcode";
				else
					initSQL="select libcode,simplename from p_libcode ";
				sql=sql+" ]] "
				+initSQL
				+" ]] select readertype,descripe from p_rctype";
				if(libCode.equals("999"))
				{
					sql=sql+"]]select loginid,name from p_operator";
				}
				else
				{
					sql=sql+"]]select loginid,name from p_operator where libcode='"+libCode+"'";
				}
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				
				sessionXML="<SESSION>\n<STYLE>"+us.getStyle()+"</STYLE>\n"
				+"<LIBCODE>"+libCode+"</LIBCODE>\n"
				+"<STARDATE>"+startDate+"</STARDATE>\n"
				+"<ENDDATE>"+endDate+"</ENDDATE>\n"
				+"<MESSAGE>"+"show"+"</MESSAGE>\n"
				+"<SELLIB>"+selLib+"</SELLIB>\n"
				+"</SESSION>";
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
				
			}
			else if(cmdACT.equals("passFinSTA"))
			{
				if (!us.hasPriv("readerSta_linkFinSTA"))
				{
					xmlUtils.errorHTML(res,"您没有进入流通财经统计页面的权限！");
					con.close();
					return;
				}
				// Same lookups as linkFinSTA are appended after the page's query text, with a
				// SESSION block echoing the dates.
				String startDate = req.getParameter("STARDATE");
				String endDate = req.getParameter("ENDDATE");
				
				String workSiteSQL;
				String operatorSQL;
				if(libCode.equals("999"))
				{
					initSQL="select libcode,simplename from p_libcode";
					operatorSQL="select loginid,name,worksite from p_operator";
					workSiteSQL="select * from p_local";
				}
				else
				{
					initSQL="select libcode,simplename from p_libcode where libcode='"+libCode+"'";
					operatorSQL="select loginid,name,worksite from p_operator where libcode='"+libCode+"'";
					workSiteSQL="select * from p_local where libcode='"+libCode+"'";
				}
				String paytypeSql="select typeno,typename from p_paytype";
				// Batch order: the sql statement, libraries, operators, worksites, all fintype
				// rows, payment types.
				sql=sql+" ]] "+initSQL+" ]] "+operatorSQL+" ]] "+workSiteSQL+" ]]  select * from fintype"+"]]"+paytypeSql;
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				sessionXML="<SESSION>\n<STYLE>"+us.getStyle()+"</STYLE>\n"
				+"<LIBCODE>"+libCode+"</LIBCODE>\n"
				+"<STARDATE>"+startDate+"</STARDATE>\n"
				+"<ENDDATE>"+endDate+"</ENDDATE>\n"
				+"<MESSAGE>"+"show"+"</MESSAGE>\n"
				+"</SESSION>";
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("arrearageREADER"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_arrearageREADER"))
				{
					xmlUtils.errorHTML(res,"您没有输出欠款读者的权限！");
					con.close();
					return;
				}
				
				// filter is SQL text from the page that is appended to both queries below.
				String filter = req.getParameter("filter");
				System.out.println(filter);
				String curpage=req.getParameter("showpage");
	       		curpage = CommonUtil.sqlValidate(curpage);
	       		int showpage=Integer.parseInt(curpage)-1;
				String libStr = "";
				// Builds one row per reader with unpaid (paysign=0) positive fees, summed. libStr
				// is empty, so the text after "where" starts with the paysign condition.
				sql="select a.rdid,a.rdname,a.rdtype,a.rdphone,a.rdcertify,a.rdsex,a.rdloginid,a.rdemail,a.rdunit,a.rdaddress,sum(b.fee) as fee  "+
					"from reader a,cir_fin b where "+libStr+" b.paysign=0 and a.rdid=b.rdid and (fee>0) ";
				// The count runs over readers whose unpaid fees sum above zero, so paging counts
				// readers, not fee rows.
				sql_count="select count(*) from reader a where "+libStr+" rdid in(select rdid from cir_fin where paysign=0 group by rdid having sum(fee)>0) ";
	    		
	    		// "&" and "<" are escaped first, and the same escaped text is appended to the SQL
	    		// and later echoed in FILTER.
	    		if(filter!=null && !filter.equals("")){
	    			filter = filter.replaceAll("&","&amp;");
	    			filter = filter.replaceAll("<","&lt;");
	    		}
	    	
	    		
	    		if(filter!=null && !filter.equals("")){
					sql+=filter;
					sql_count+=filter;
				}
				
				// rdlib is added after the filter, so the filter has to leave the WHERE clause
				// open for it.
				if (!libCode.equals("999"))
				{
					sql+=" and rdlib='"+libCode+"'";
					sql_count+=" and rdlib='"+libCode+"'";
				}
				// GROUP BY comes last, after every condition.
				sql+=" group by (a.rdid,a.rdname,a.rdtype,a.rdphone,a.rdcertify,a.rdsex,a.rdloginid,a.rdemail,a.rdunit,a.rdaddress)";
				// xmlAdmin gets the separate count query and 20 rows per page.
				xmlString=DbUtil.xmlAdmin(con,sql,sql_count,xsl,20,showpage);

				if(xmlString.equals("-1") || xmlString.equals("-2")){	
					xmlUtils.errorHTML(res,"数据库出错!");
					con.close();
					return;
				}
				if(xmlString.equals("0")){
					xmlUtils.errorHTML(res,"符合条件的记录不存在!");
					con.close();
					return;
				}

				// CURPAGE echoes the 1-based page.
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>"+(showpage+1)+"</CURPAGE>");
				if(filter!=null && !filter.equals("")){
					xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>"+filter+"</FILTER>");
				}			
					// Loaded again here, after which only the school flag is read.
					LibraryConfig.loadConfig(con);
					int isSchoolFlag = LibraryConfig.getIsSchool();
					String isSchool="false";
					if (isSchoolFlag==1) isSchool="true";
					// The school flag is placed in front of the session XML merged next.
					sessionXML="<ISSCHOOL>"+isSchool+"</ISSCHOOL>"+sessionXML;
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if(cmdACT.equals("arrearageREADERList"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_arrearageREADERList"))
				{
					xmlUtils.errorHTML(res,"您没有输出读者欠款明细的权限！");
					con.close();
					return;
				}
				String filter = req.getParameter("filter");
				String index = req.getParameter("index");
				String curpage=req.getParameter("showpage");
	       		curpage = CommonUtil.sqlValidate(curpage);
	       		int showpage=Integer.parseInt(curpage)-1;
				
				                                            
	    		// The outer join (+) on reader keeps unpaid fee rows whose rdid has no matching
	    		// reader row, with the reader columns empty.
	    		sql="select b.rdid,a.rdname,a.rdunit,a.grade,a.period,a.departmant,a.workcardno,a.othercardno,b.feetype,b.fee,to_char(b.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,b.regman,b.reglib,b.orglib,b.localcode,b.barcode,b.bookrecno,b.paysign,b.feememo"+
	    			" from reader a,cir_fin b where "+
	    				" b.paysign=0 and a.rdid(+)=b.rdid and (fee>0) ";
	    		sql_count="select count(*) "+
					" from reader a,cir_fin b where "+
					" b.paysign=0 and a.rdid(+)=b.rdid and (fee>0) ";
				
				if(filter!=null && !filter.equals("")){
	    			filter = filter.replaceAll("&","&amp;");
	    			filter = filter.replaceAll("<","&lt;");
	    		}
	    			
	    		if(filter!=null && !filter.equals("")){
	    			sql+=filter;
	    			sql_count+=filter;
	    		}
	    		
	    		
				if (!libCode.equals("999"))
				{
					sql = sql + " and rdlib='"+libCode+"' ";
					sql_count = sql_count + " and rdlib='"+libCode+"' ";
					
				}
	    		// Sorted by reader id and registration time.
	    		sql=sql+
	    			" order by b.rdid asc,regtime asc";
				String message = "";
				
				// index "1" skips the query and returns an empty ROWSET, leaving only the lookup
				// lists and form data.
				if(index!=null && index.equals("1")) {
					// Header, stylesheet reference and an empty ROWSET, so the stylesheet still
					// gets a document to render.
					xmlString=xmlUtils.XMLHEADER+xmlUtils.xslStyle(xsl)+"<ROWSET></ROWSET>";
				}else{
					xmlString=DbUtil.xmlAdmin(con,sql,sql_count,xsl,20,showpage);
					if(xmlString.equals("-1") || xmlString.equals("-2")){
						// On a database error the page still renders, empty, with a message that
						// includes both query texts.
						message="数据库出错!"+sql+";"+sql_count;
						xmlString=xmlUtils.XMLHEADER+xmlUtils.xslStyle(xsl)+"<ROWSET></ROWSET>";
					}
					
					if(xmlString.equals("0")){
						message="符合条件的记录不存在!";
						xmlString=xmlUtils.XMLHEADER+xmlUtils.xslStyle(xsl)+"<ROWSET></ROWSET>";
					}
				}
				
				String sql2="select * from fintype ]] select libcode,simplename from p_libcode ]] select localcode,NAME from p_local";
				// Fee types, libraries and locations in one batch. Only the text from the first
				// <ROWSET> on is kept, and only when that tag is not at position 0.
				String xmlBatch=DbUtil.xmlBatch(con,sql2);
				if (xmlBatch.indexOf("<ROWSET>")>0)
					xmlBatch=xmlBatch.substring(xmlBatch.indexOf("<ROWSET>"));
				xmlString=xmlUtils.xmlMerg(xmlString,"<XML>"+xmlBatch+"</XML>");
				xmlString=xmlUtils.xmlMerg(xmlString,"<MESSAGE>"+message+"</MESSAGE>");
				
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>"+(showpage+1)+"</CURPAGE>");
				if(filter!=null && !filter.equals("")){
					xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>"+filter+"</FILTER>");
				}
					int isSchoolFlag = LibraryConfig.getIsSchool();
					String isSchool="false";
					if (isSchoolFlag==1) isSchool="true";
					sessionXML="<ISSCHOOL>"+isSchool+"</ISSCHOOL>"+sessionXML;
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			
			else if(cmdACT.equals("ReaderLoanList"))
            {
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_ReaderLoanList"))
				{
					xmlUtils.errorHTML(res,"您没有输出读者未还书清单的权限！");
					con.close();
					return;
				}
				
            	String filter = req.getParameter("filter");
            	String index = req.getParameter("index");
            	//读取查询数据的类型，为空默认为图书
            	String loanType = req.getParameter("loanType");
            	// A missing loanType means "1", loans from loan_work joined to holding and
            	// biblios; "2" reads ser_loanwork, and "3" reads rdclusterloan.
            	if(loanType==null || loanType.equals(""))	  loanType="1";
            	
            	String curpage=req.getParameter("showpage");
	       		curpage = CommonUtil.sqlValidate(curpage);
	       		int showpage=Integer.parseInt(curpage)-1;
				String message = "";
				
				                                   
				// Each variant outer-joins the reader (type 1 also holding and biblios), so loans
				// stay listed when a joined row is missing.
				if(loanType.equals("2"))
				{
					sql="select b.rdid,d.rdname,d.workcardno,b.barcode,b.title,b.year,b.serno,b.bookrecno,b.LOANCOUNT,TO_CHAR(b.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(b.returndate,'YYYY-MM-DD') as returndate  "+
		    			"from ser_loanwork b,reader d where "+
		    			" b.rdid=d.rdid(+) ";
					sql_count="select count(*)  "+
		    			"from ser_loanwork b,reader d where "+
		    			" b.rdid=d.rdid(+) ";
				}
				else if(loanType.equals("3"))
				{
					sql="select b.rdid,d.rdname,d.workcardno,b.barcode,b.bookrecno,b.title,b.callno,b.cirtype,b.orglib,b.libname,b.orglocal,b.singleprice,b.totalprice,b.LOANCOUNT,to_char(b.loandate,'YYYY-MM-DD') as loandate,to_char(b.returndate,'YYYY-MM-DD') as returndate  "+
				    "from rdclusterloan b,reader d where "+
				    " b.rdid=d.rdid(+) ";
					sql_count="select count(*)  "+
				    "from rdclusterloan b,reader d where "+
				    " b.rdid=d.rdid(+) ";
				}
				else
				{
					sql="select b.rdid,d.rdname,d.workcardno,c.barcode,c.bookrecno,a.title,a.author,c.singleprice,c.totalprice,"+
	    			"c.callno,c.orglib,c.orglocal,c.cirtype,b.LOANCOUNT,to_char(LOANDATE,'YYYY-MM-DD') LOANDATE,to_char(RETURNDATE,'YYYY-MM-DD') RETURNDATE  "+
	    			"from loan_work b,holding c,reader d,biblios a where "+
	    			" b.rdid=d.rdid(+) and b.barcode=c.barcode(+) and c.bookrecno=a.bookrecno(+) ";
					sql_count="select count(*)  "+
					"from loan_work b,holding c,reader d,biblios a where "+
					" b.rdid=d.rdid(+) and b.barcode=c.barcode(+) and c.bookrecno=a.bookrecno(+) ";
				}
				
	        		
	    		if(filter!=null && !filter.equals("")){
	    			filter = filter.replaceAll("&","&amp;");
	    			filter = filter.replaceAll("<","&lt;");
	    		}
	    			
	    		if(filter!=null && !filter.equals("")){
	    			sql+=filter;
	    			sql_count+=filter;
	    		}
	    			
				if (!libCode.equals("999")){
					sql+=" and rdlib='"+libCode+"' ";
					sql_count+=" and rdlib='"+libCode+"' ";
				}
				// Sorted by reader id and loan date.
				sql+=" order by b.rdid asc,LOANDATE asc";
				
				if(index!=null && index.equals("1")) {
					xmlString=xmlUtils.XMLHEADER+xmlUtils.xslStyle(xsl)+"<ROWSET></ROWSET>";
				}else{
					xmlString=DbUtil.xmlAdmin(con,sql,sql_count,xsl,20,showpage);
					if(xmlString.equals("-1") || xmlString.equals("-2")){
						message="数据库出错!"+sql+";"+sql_count;
						xmlString=xmlUtils.XMLHEADER+xmlUtils.xslStyle(xsl)+"<ROWSET></ROWSET>";
					}
					
					if(xmlString.equals("0")){
						message="符合条件的记录不存在!";
						xmlString=xmlUtils.XMLHEADER+xmlUtils.xslStyle(xsl)+"<ROWSET></ROWSET>";
					}
				}
				
				String sql2="select * from fintype ]] select libcode,simplename from p_libcode ]] select localcode,NAME from p_local";
				String xmlBatch=DbUtil.xmlBatch(con,sql2);
				if (xmlBatch.indexOf("<ROWSET>")>0)
					xmlBatch=xmlBatch.substring(xmlBatch.indexOf("<ROWSET>"));
				xmlString=xmlUtils.xmlMerg(xmlString,"<XML>"+xmlBatch+"</XML>");
				
				xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>"+(showpage+1)+"</CURPAGE>");
				if(filter!=null && !filter.equals(""))
					xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>"+filter+"</FILTER>");
				// LOANTYPE echoes the chosen type.
				xmlString = xmlUtils.xmlMerg(xmlString, "<LOANTYPE>"+loanType+"</LOANTYPE>");
				xmlString = xmlUtils.xmlMerg(xmlString, "<MESSAGE>"+message+"</MESSAGE>");
					int isSchoolFlag = LibraryConfig.getIsSchool();
					String isSchool="false";
					if (isSchoolFlag==1) isSchool="true";
					sessionXML="<ISSCHOOL>"+isSchool+"</ISSCHOOL>"+sessionXML;
				
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
	       	    xmlUtils.showXMLPage(res,xmlString);
            }
			else if(cmdACT.equals("finSEARCH"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_finSEARCH"))
				{
					xmlUtils.errorHTML(res,"您没有读者财经历史查询的权限！");
					con.close();
					return;
				}
				String searchType = req.getParameter("searchType");
				// A reader id other than empty or the text "null" selects the results page;
				// otherwise the search form is shown.
				String rdid = req.getParameter("rdid");
				
				//有证号时查询财经记录，否则显示查询条件界面
				if(rdid!=null&&!rdid.equals("")&&!rdid.equals("null")){
					String startTime = req.getParameter("startTime");
					String endTime = req.getParameter("endTime");
					String curpage=req.getParameter("pageNo");
				
					if(startTime==null)	startTime="";
					if(endTime==null)	endTime="";
					// pageNo is 1-based; a missing or non-numeric value ends in the generic error
					// page.
					int showpage=Integer.parseInt(curpage)-1;
					// The page's sql text is the query, 20 rows per page.
					xmlString = DbUtil.xmlAdmin(con,sql,xsl,20,showpage);
					if(xmlString.equals("-1") || xmlString.equals("-2")){
			       	    xmlUtils.errorHTML(res,"数据库出错!");
			       	    con.close();
			       	    return;
			       	}
			       	if(xmlString.equals("0")){
			       	    xmlUtils.errorHTML(res,"符合条件的记录不存在!");
			       	    con.close();
			       	    return;
	
			       	}
			       	
			       	// Fee type and payment type lists lose their first 23 characters when longer,
			       	// then are nested in RDSESSION.
			       	String searchXML = DbUtil.xmlQuery(con, "select feetype,describe from fintype");
					if (searchXML.length()>23)
						searchXML = searchXML.substring(23);
					
					String paytypeXML = DbUtil.xmlQuery(con,"select typeno,typename from p_paytype");
					if(paytypeXML.length() > 23)
						paytypeXML = paytypeXML.substring(23);
					
					// FILTER echoes the query text itself along with the search inputs and page.
					searchXML = "<RDSESSION>\n"
					+"<SEARCHTYPE>"+searchType+"</SEARCHTYPE>\n"
					+"<RDID>"+rdid+"</RDID>\n"
					+"<STARTTIME>"+startTime+"</STARTTIME>\n"
					+"<ENDTIME>"+endTime+"</ENDTIME>\n"
					+"<CURPAGE>"+(showpage+1)+"</CURPAGE>\n"
					+"<FILTER>"+sql+"</FILTER>"
					+"<FINTYPE>"+searchXML+"</FINTYPE>"
					+"<PAYTYPE>"+paytypeXML+"</PAYTYPE>"
					+"</RDSESSION>\n";
					xmlString = xmlUtils.xmlMerg(xmlString,searchXML);
					xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				}
				else{
						// The form page holds only the user's session XML inside a ROWSET,
						// rendered with the stylesheet named by xsl.
						xmlString = "<ROWSET>"+us.getSessionXML()+"</ROWSET>";
		        		
						xmlUtils.showXSLPage(res,xmlString, xsl);
			        	return;
				}
			}
			else if(cmdACT.equals("outPrint"))
			{	//检查当前操作是否有权限
				if (!us.hasPriv("readerSta_finSEARCH"))
				{
					xmlUtils.errorHTML(res,"您没有读者财经历史查询的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("rdid");

				if(rdid!=null&&!rdid.equals("")&&!rdid.equals("null")){
					String startTime = req.getParameter("startTime");
					String endTime = req.getParameter("endTime");
				
					if(startTime==null)	startTime="";
					if(endTime==null)	endTime="";
					
	
					// Unlike finSEARCH this runs the whole query without paging.
					xmlString = DbUtil.doSEL(con,sql,mod,xsl);
					if(xmlString.equals("-1") || xmlString.equals("-2")){
			       	    xmlUtils.errorHTML(res,"数据库出错!");
			       	    con.close();
			       	    return;
			       	}
			       	if(xmlString.equals("0")){
			       	    xmlUtils.errorHTML(res,"符合条件的记录不存在!");
			       	    con.close();
			       	    return;
	
			       	}
			       	//读取配置表，查看要输出的行数
			       	String print_sql = "select finprintformatrows from fin_print where libcode='"+libCode+"'";
			       	String printRowsXML = "";
			       	int rowNum = 0;
			       	// Reads the library's print layout; an empty value gives the twelve default
			       	// fields.
			       	String printRowsStr = DbUtil.sqlSELECT(con,print_sql);
			       	if(printRowsStr == null || printRowsStr.trim().equals("")){
			       		//无记录，设置默认12行
			       		rowNum = 12;
			       		printRowsXML="<rdid>rdid</rdid><feetype>feetype</feetype><fee>fee</fee><dueTime>dueTime</dueTime>" +
           							 "<operator>operator</operator><paytype>paytype</paytype><curlib>curlib</curlib>" +
           							 "<orglib>orglib</orglib><curlocal>curlocal</curlocal><barcode>barcode</barcode>" +
           							 "<bookrecno>bookrecno</bookrecno><paysign>paysign</paysign>";
			       	}else if(printRowsStr.indexOf("|") != -1){
			       		//有分割符
			       		String[] arr = printRowsStr.split("\\|");
			       		String printRow = "";
			       		// A "|" list becomes one element per field, named after itself:
			       		// "rdid|fee|barcode" gives
			       		// <rdid>rdid</rdid><fee>fee</fee><barcode>barcode</barcode> and ROWNUM 3.
			       		for(int i=0; i<arr.length; i++){
			       			rowNum++;
			       			printRow = arr[i];
			       			printRowsXML += "<"+printRow+">"+printRow+"</"+printRow+">";
			       		}
			       	}else{
			       		//没有分割符
			       		rowNum = 1;
			       		// One field without a separator gives one element and ROWNUM 1.
			       		String printRow = printRowsStr;
		       			printRowsXML = "<"+printRow+">"+printRow+"</"+printRow+">";
			       	}
			       	printRowsXML += "<ROWNUM>"+rowNum+"</ROWNUM>";
			       	String searchXML = DbUtil.xmlQuery(con, "select feetype,describe from fintype");
					if (searchXML.length()>23)
						searchXML = searchXML.substring(23);
					
					String paytypeXML = DbUtil.xmlQuery(con,"select typeno,typename from p_paytype");
					if(paytypeXML.length() > 23)
						paytypeXML = paytypeXML.substring(23);
					
					searchXML = "<RDSESSION>\n"
					+"<RDID>"+rdid+"</RDID>\n"
					+"<STARTTIME>"+startTime+"</STARTTIME>\n"
					+"<ENDTIME>"+endTime+"</ENDTIME>\n"
					+"<FILTER>"+sql+"</FILTER>"
					+"<FINTYPE>"+searchXML+"</FINTYPE>"
					+"<PAYTYPE>"+paytypeXML+"</PAYTYPE>"
					+"<PRINTROWS>"+printRowsXML+"</PRINTROWS>"
					+"</RDSESSION>\n";
	
					xmlString = xmlUtils.xmlMerg(xmlString,searchXML);
					xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				}
				else{
					xmlString = "<ROWSET>"+us.getSessionXML()+"</ROWSET>";
					
					xmlUtils.showXSLPage(res,xmlString, xsl);
					return;
				}
			}
			//********************** start 财经明细表输出样式配置 ********************
			else if(cmdACT.equals("configPrintRows")){
				// Shows the stored print layout of the operator's library in oneXSL mode, whatever
				// mod was sent.
				sql = "select finprintformatrows from fin_print where libcode='"+us.getLibcode()+"'";
				mod = "oneXSL";
				xmlString = DbUtil.doSEL(con,sql,mod,xsl);
		    	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
		        xmlUtils.showXMLPage(res, xmlString);
			}
			else if(cmdACT.equals("savePrintRows")){
				String printStr = "";
				// Twelve fields in a fixed order; each non-blank parameter value is kept.
				String[] arr = new String[12];
				arr[0] = req.getParameter("rdid");
				arr[1] = req.getParameter("feetype");
				arr[2] = req.getParameter("fee");
				arr[3] = req.getParameter("dueTime");
				arr[4] = req.getParameter("operator");
				arr[5] = req.getParameter("paytype");
				arr[6] = req.getParameter("curlib");
				arr[7] = req.getParameter("orglib");
				arr[8] = req.getParameter("curlocal");
				arr[9] = req.getParameter("barcode");
				arr[10] = req.getParameter("bookrecno");
				arr[11] = req.getParameter("paysign");
				// Values are joined with "|" in that order, skipping blanks: rdid="rdid",
				// fee="fee" and the rest empty give "rdid|fee". If all are blank, the result is
				// "".
				for (int i = 0; i < arr.length; i++) {
					if(arr[i]!=null && !arr[i].trim().equals("")) {
						if("".equals(printStr))
							printStr=arr[i];
						else
							printStr+="|"+arr[i];
					}
				}
				
				String printWidth = "46%";
				String printNum = "1";
				
				//保存到配置表
				String isExistSQL = "select count(*) from fin_print where libcode='"+libCode+"'";
				String isExist = DbUtil.sqlSELECT(con,isExistSQL);
				String executeSQL = "";
				// Updates only when the count is exactly "1"; any other answer inserts a new row
				// with width 46% and num 1.
				if(isExist.equals("1")){
					executeSQL = "update fin_print set finprintformatrows='"+printStr+"' where libcode='"+libCode+"'";
				}else{
					executeSQL = "insert into fin_print (libcode,width,num,finprintformatrows) values ('"+libCode+"','"+printWidth+"','"+printNum+"','"+printStr+"')";
				}
				// Both outcomes are reported as a message page.
				String ret = DbUtil.doDML(con, executeSQL, "oneDML");
				if(ret.equals("-1"))
					xmlUtils.errorHTML(res,"保存失败");
				else
					xmlUtils.errorHTML(res,"保存成功");
			}
			else if (cmdACT.equals("test"))
	    	{
				// Runs the page's sql as sent and renders it with the session XML.
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
		    	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
		        xmlUtils.showXMLPage(res, xmlString);
			}
			//********************** end 财经明细表输出样式配置 ********************
			//********************* 读者点菜式功能统计开始 ********************************
			else if (cmdACT.equals("linkReaderFunSta"))
			{
				//检查当前操作是否有权限
				if (!us.hasPriv("readerFunctionSta"))
				{
					xmlUtils.errorHTML(res,"您没有读者点菜式功能统计的权限！");
					con.close();
					return;
				}	
				
				// Reader types, states, libraries and operators (shared "999" and own for others);
				// operators are sorted by login id.
				sql="select readertype,descripe from p_rctype "
       				+"where libcode='999' or libcode='"
       				+libCode
       				+"' ]] select * from p_rdstate"
       				+"]]select libcode,simplename,name from p_libcode"
       				+"]]select libcode,loginid,name from p_operator where (libcode='999' or libcode='"+libCode+"') order by loginid asc";
       			if(libCode.equals("999"))
       				sql="select readertype,descripe from p_rctype ]] select * from p_rdstate]]select libcode,simplename,name from p_libcode]]select libcode,loginid,name from p_operator order by loginid asc";
       			
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);
				xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if (cmdACT.equals("listReaderAddSta"))
			{
				// Form data for the reader-add statistics, forced to batchXSL.
				mod="batchXSL";
				sql="select libcode,simplename,name from p_libcode "
					+"]]select libcode,loginid,name from p_operator where (libcode='999' or libcode='"+libCode+"') order by loginid asc"
					+"]] select readertype,descripe from p_rctype where (libcode='999' or libcode='"+libCode+"')"
					//获取本馆的操作站点
				    + "]] select p.localcode,p.name from p_local p where  p.libcode='"+libCode+"'";
					
				if(libCode.equals("999"))
					sql="select libcode,simplename,name from p_libcode"
						+"]]select libcode,loginid,name from p_operator order by loginid asc"
						+"]] select readertype,descripe from p_rctype"
						+"]] select p.localcode,p.name from p_local p   ";
					
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

				String DateXML = "";
				Calendar c=Calendar.getInstance();
				// Default range from today 00:00:00 to tomorrow 00:00:00, as yyyy-MM-dd HH:mm:ss
				// text.
				String startDate = format.format(c.getTime())+" 00:00:00";
				c.add(Calendar.DATE,1);
				String endDate = format.format(c.getTime())+" 00:00:00";
				DateXML += "<NOWDATE>"+startDate+"</NOWDATE><ENDDATE>"+endDate+"</ENDDATE>";
					
				xmlString=DbUtil.doSEL(con,sql,mod,xsl);				
				xmlString = xmlUtils.xmlMerg(xmlString,DateXML);
				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
				xmlUtils.showXMLPage(res,xmlString);
			}
			else if (cmdACT.equals("staticAddReaderFin"))
			{
				// Builds the card fee summary for a period: sumFeeSql totals paid fees by fee and
				// payment type, and logJoinFin adds per-reader-type log counts and fee columns.
				String startDate = req.getParameter("STARDATE");
				String endDate = req.getParameter("ENDDATE");
				String startIp = req.getParameter("startIP");
				String endIp = req.getParameter("endIP");
				String[] workMans=req.getParameterValues("OPERATOR");
				String filter = req.getParameter("filter");
				String selLibcode = req.getParameter("LIBCODE");
				String[] workPlace = req.getParameterValues("workPlace");
				String workPlaces="";
				String workMan="";
				workMan=req.getParameter("workmans");
				String log_filter = req.getParameter("log_filter");
				int newCardnum=0;
				// With OPERATOR values and a non-empty workmans, the login ids are quoted into a
				// list (a, b gives 'a','b'). They are then replaced by their names, with "[["
				// turned into ";", for the WORKMAN display only.
				if(workMans==null||workMan.equals(""))
				{
					workMan="所有";
				}
				else
				{
					for(int k=0;k<workMans.length ;k++)
					{
						if(k==0) 
						{
							workMan="'";
						}
						else 
						{
							workMan+=",'";
						}
						workMan+=workMans[k].trim()+"'";
						
					}
					
					String manSql="select name from p_operator where loginid in("+workMan+")";
					workMan=DbUtil.sqlSELECT(con,manSql);
					workMan=workMan.replaceAll("\\[\\[",";");
				}
				mod = "batchXSL";
				// The filter is built from the dates only when the page sent none. A sent filter
				// is used as is and must be a bare condition, since " and " is placed before it
				// below.
				if(filter==null){
					filter = "  f.regtime between to_date('"+startDate+"','YYYY-MM-DD HH24:MI:SS') and to_date('"+endDate+"','YYYY-MM-DD HH24:MI:SS')";	
					// When both startIP and endIP are non-empty, the filter also requires a
					// log_cir entry of the listed types for the reader within the same period.
					if(startIp!=null&&!startIp.equals("")&&endIp!=null&&!endIp.equals(""))
					{
						filter+="  and exists(select data3 from log_cir where data2=f.rdid and regtime between to_date('"+startDate+"','YYYY-MM-DD HH24:MI:SS') and to_date('"+endDate+"','YYYY-MM-DD HH24:MI:SS') and logtype in('30203','30206','30207','30208','30209','30210','30217','30309','30310'))";
						
					}
				}
			if(workPlace==null||workPlace.equals(""))
			{
				workPlaces="所有";
			}
			else
			{
				// Selected work place codes become a quoted list; a single blank selection gives
				// "''", which is treated as all.
				for(int k=0;k<workPlace.length ;k++)
				{
					if(k==0) 
					{
						workPlaces="'";
					}
					else 
					{
						workPlaces+=",'";
					}
					workPlaces+=workPlace[k].trim()+"'";
					
				}
				if(workPlaces.equals("''"))
				{
					workPlaces="所有";	
				}
			
			}
			String ipSql="";
			String ipstr="";
			
			ipSql="select ipaddr from local_ipaddr where localcode in("+workPlaces+")";
			// A concrete list narrows both queries by IP: the filter through a log_cir exists
			// clause, and log_filter through the log rows' own ipaddr. The codes are then replaced
			// by names for display.
			if(workPlaces!=null&&!workPlaces.equals("''")&&!workPlaces.equals("所有"))
			{
				ipstr = DbUtil.sqlSELECT(con,ipSql);
				ipstr = getIPAddr(ipstr);
				filter+=" and exists(select data2 from log_cir where data2=f.rdid and logtype in('30203','30206','30207','30208','30209','30210','30217','30309','30310')and ipaddr in("+ipstr+") and regtime between to_date('"+startDate+"','YYYY-MM-DD HH24:MI:SS') and to_date('"+endDate+"','YYYY-MM-DD HH24:MI:SS'))";//筛选读者证所有类型
				log_filter+=" and  f.ipaddr in("+ipstr+") ";
				
				String localNameSql="select name from p_local where localcode in("+workPlaces+")";
				workPlaces=DbUtil.sqlSELECT(con,localNameSql);
				workPlaces=workPlaces.replaceAll("\\[\\[",";");
			}
				//判断操作者为总馆还是分馆，确定图书馆
				String filterLIB="";
			    String filterLIBCODE="";
			    // filterLIB applies to cir_fin's reglib and filterLIBCODE to log_cir's libcode.
			    // For "999" they are added only when a library was chosen.
			    if(libCode.equals("999"))
			    {
			    	if(selLibcode!=null&&!selLibcode.equals(""))
			    	{
			    		filterLIB=" and f.reglib='"+selLibcode+"'";
			    		filterLIBCODE=" and f.libcode='"+selLibcode+"'";
			    	}
		    	}						
			    else
			    {						
			    	filterLIB=" and  f.reglib='"+selLibcode+"'";
			    	filterLIBCODE=" and f.libcode='"+selLibcode+"'";
			    }
			    // Sums paid fees (paysign=1) by fee type and payment type, each formatted with two
			    // decimals. Sums without "else 0" are null when no row matches, while tyfFee and
			    // syFee give a formatted zero.
			    String sumFeeSql="select to_char(sum(case  when f.feetype='101'  then f.fee  end),'9,999,999,990.99') yjFee, "
			    +"to_char(sum(case  when f.feetype='108'  then f.fee  end),'9,999,999,990.99') tyFee,"
			    +"to_char(sum(case  when f.feetype='102'  then f.fee  end),'9,999,999,990.99') gbFee,"
			    +"to_char(sum(case  when f.feetype='114'  then f.fee else 0  end),'9,999,999,990.99') tyfFee,"
			    +"to_char(sum(case  when f.feetype in('101','108','109','110')  then f.fee  end),'9,999,999,990.99') ssyjFee,"
			    +"to_char(sum(case  when f.feetype='105'  then f.fee  end),'9,999,999,990.99') yzFee,"
			    +"to_char(sum(case  when f.paytype=1  then f.fee  end),'9,999,999,990.99') ssFee,"
				+"to_char(sum(case  when f.paytype=3  then f.fee else 0  end),'9,999,999,990.99') syFee,"
			    +"to_char(sum(case  when f.paytype=1 or f.feetype='105'  then f.fee  end),'9,999,999,990.99') hzFee "
			    +"from cir_fin f where f.feetype in('101','102','105','108','109','110','114') and f.paysign=1";
			    // The filter must be a bare condition here, since " and " is placed before it.
			    sumFeeSql+=" and "+filter+"  "+filterLIB;
			    						
						String chgeRdTypeSql="select sum(case when substr(data4,1,length(data4)/2-1)=substr(data4,length(data4)/2+2,length(data4)) then 0 else 1 end )as chgeNum from log_cir f where f.logtype='30102'";
						chgeRdTypeSql+=" and "+filter+filterLIBCODE;
							// The batch holds operators, all reader types and the fee sums; the
							// per-type table is merged separately.
							sql="select libcode,loginid,name from p_operator where (libcode='999' or libcode='"+libCode+"') order by loginid asc"
							+" ]] select readertype,descripe from p_rctype"
							+" ]]"+sumFeeSql;
						
						// log_filter drives the log counts and filter the fee counts; inside
						// logJoinFin both follow directly after "and".
						String ret = logJoinFin(con,filter,log_filter,filterLIB,filterLIBCODE);
						
						// Echoes the period, the work place names and the operator names.
						String retXML = "<PARAMETER><STARTTIME>"+startDate+"</STARTTIME>"
							+"<ENDTIME>"+endDate+"</ENDTIME>"
							+"<IP>"+workPlaces+"</IP>"
							+"<WORKMAN>"+workMan+"</WORKMAN>"
							+"</PARAMETER>";
						xmlString = DbUtil.doSEL(con,sql,mod,xsl);					
						xmlString = xmlUtils.xmlMerg(xmlString,retXML);
						xmlString = xmlUtils.xmlMerg(xmlString,ret);
						xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
						xmlUtils.showXMLPage(res,xmlString);
					}
					else if (cmdACT.equals("outExcel"))
					{
						// Excel export of per-reader fee sums, the same query as
						// reportAddReaderFin, sent as report.xls.
						String filter = req.getParameter("filter");
						String startDate = req.getParameter("STARDATE");
						String endDate = req.getParameter("ENDDATE");
						String startIp = req.getParameter("startIP");
						String endIp = req.getParameter("endIP");
						String[] workMans=req.getParameterValues("OPERATOR");
						String selLibcode = req.getParameter("LIBCODE");
						
						Statement stmt=null;
						ResultSet rs=null;
						String[] workPlace;
						// Non-"999" operators are limited to their own reglib and "999" operators
						// to the chosen library, in both cases only when a filter was sent.
						if(!us.getLibcode().equals("999"))
						{
							if(filter!=null&&!filter.equals(""))
							{
								filter+=" and f.reglib='"+us.getLibcode()+"'";
							}
						}
						else
						{
							if(selLibcode!=null&&!selLibcode.equals(""))
							{
								if( filter!=null&&!filter.equals(""))
								{
									filter+=" and f.reglib='"+selLibcode+"'";
								}
							}
						}
						
						// Work place codes become a quoted list as in staticAddReaderFin; a single
						// blank selection means all.
						workPlace = req.getParameterValues("workPlace");
						String workPlaces="";
						if(workPlace!=null&&!workPlace.equals(""))
						{
							for(int k=0;k<workPlace.length ;k++)
							{
								if(k==0) 
								{
									workPlaces="'";
								}
								else 
								{
									workPlaces+=",'";
								}
								workPlaces+=workPlace[k].trim()+"'";
							}
							if(workPlaces.equals("''"))
							{
								workPlaces="所有";	
							}	
						}
						else
						{
							workPlaces="所有";
						}
						String ipSql="";
						String ipstr="";
						ipSql="select ipaddr from local_ipaddr where localcode in("+workPlaces+")";
						// Restricts by the IPs of the chosen work places through log_cir entries
						// of the listed types within the period.
						if(!workPlaces.equals("所有")&&!workPlaces.equals(""))
						{
							ipstr = DbUtil.sqlSELECT(con,ipSql);
							ipstr = getIPAddr(ipstr);
							filter+=" and exists(select data2 from log_cir where data2=f.rdid and logtype in('30101', '30102', '30109', '30112','30309','30310')and ipaddr in("+ipstr+") and regtime between to_date('"+startDate+"','YYYY-MM-DD HH24:MI:SS') and to_date('"+endDate+"','YYYY-MM-DD HH24:MI:SS'))";
							
						}
						
						try{
							stmt=con.createStatement();
							// Builds one row per reader, operator and day, with separate sums per
							// fee type. Fee type 102 is split by feememo into gbFee and gbtFee.
							sql=" select r.rdid,r.rdname,r.rdtype," +
							"sum(case when f.feetype='102' and f.feememo  is null  then f.fee else 0 end) gbFee,"
							+"sum(case when f.feetype='101' then f.fee else 0 end) yjFee,"
							+"sum(case when f.feetype='108' then f.fee else 0 end) tyjFee,"
							+"sum(case when f.feetype='109' then f.fee else 0 end) bjyjFee,"
							+"sum(case when f.feetype='110' then f.fee else 0 end) jsyjFee,"
							+"sum(case when f.feetype='105' then f.fee else 0 end) yzFee," +
										"sum(case when f.feetype='102' and  f.feememo like '%已经退款%' then f.fee else 0 end) gbtFee," 
								+"f.regman,to_char(f.regtime,'yyyy-MM-dd') as regtime from cir_fin f,reader r where r.rdid=f.rdid and f.feetype in('101','102','105','108','109','110')";
							if(filter != null && !filter.equals(""))
								sql = sql + " and "+filter;
							// Orders by gbtFee, yzFee, gbFee and yjFee descending, then tyjFee
							// ascending, then day descending.
							sql=sql+"group by r.rdid,r.rdname,r.rdtype,f.regman,to_char(f.regtime,'yyyy-MM-dd') order by gbtFee desc,yzFee desc,gbFee desc,yjFee desc,tyjFee,regtime desc"; 	
							System.out.println("sql:"+sql);	
							
							rs=stmt.executeQuery(sql);

	          		     	ServletOutputStream servletout = null;
	          		     	String eTitle = "			明细报表\n" ;
	          		     	
	          		     	// reset() clears buffered output, headers and status before the
	          		     	// attachment headers are set; it throws if the response is already
	          		     	// committed.
	          		     	res.reset();
	          		     	res.setHeader("Content-disposition","attachment;filename=report.xls;charset=UTF-8");
	          		     	res.setContentType("application/vnd.ms-excel;charset=UTF-8");
	          		     	servletout = res.getOutputStream();
	          		
	          		     	// The workbook writes directly into the response stream.
	          		     	WritableWorkbook workbook = Workbook.createWorkbook(servletout);
	          		     	WritableSheet sheet = workbook.createSheet("办证明细表",0);
	          		     	// Sets widths for the first six columns only; the rest keep the
	          		     	// default.
	          		     	sheet.setColumnView(0,20);
	          		     	sheet.setColumnView(1,20);
	          		     	sheet.setColumnView(2,15);
	          		     	sheet.setColumnView(3,15);
	          		     	sheet.setColumnView(4,15);
	          		     	sheet.setColumnView(5,15);
	          		     	
	          		     	WritableFont NormalFont = new WritableFont(WritableFont.ARIAL,10);
	          		     	WritableFont BoldFont = new WritableFont(WritableFont.ARIAL,14,WritableFont.BOLD);

	          		     	// Three formats: a bold 14-point centred title, grey centred header
	          		     	// cells with thin borders, and thin-bordered, left-aligned, wrapping
	          		     	// data cells.
	          		     	WritableCellFormat wcf_title = new WritableCellFormat(BoldFont);
	          		     	wcf_title.setBorder(Border.NONE,BorderLineStyle.THIN);
	          		     	wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
	          		     	wcf_title.setAlignment(Alignment.CENTRE);
	          		     	wcf_title.setWrap(false);	
	          		     
	          		     	WritableCellFormat wcf_head = new WritableCellFormat(NormalFont);
	          		     	wcf_head.setBackground(Colour.GRAY_25);    
	          		     	wcf_head.setBorder(Border.ALL,BorderLineStyle.THIN);
	          		     	wcf_head.setVerticalAlignment(VerticalAlignment.CENTRE);
	          		     	wcf_head.setAlignment(Alignment.CENTRE);
	          		     	wcf_head.setWrap(false);	
	          		     	
	          		     	WritableCellFormat wcf_left=new WritableCellFormat(NormalFont);
	          		     	wcf_left.setBorder(Border.ALL,BorderLineStyle.THIN);
	          		     	wcf_left.setVerticalAlignment(VerticalAlignment.CENTRE);
	          		     	wcf_left.setAlignment(Alignment.LEFT);
	          		     	wcf_left.setWrap(true);
	          		     
	          		     	// The title spans columns 0 to 10 of row 0.
	          		     	sheet.mergeCells(0,0,10,0);
	          		     		
	          		     	sheet.addCell(new Label(0,0,"办证明细表",wcf_title));
	          		     
	          		     	
	          		     	// Header in row 1, twelve columns in the same order as the cells
	          		     	// written per result row.
	          		     	sheet.addCell(new Label(0,1,"证号",wcf_head));
	          		     	sheet.addCell(new Label(1,1,"姓名",wcf_head));
	          		     	sheet.addCell(new Label(2,1,"读者类型",wcf_head));
	          		     	sheet.addCell(new Label(3,1,"工本费(元)",wcf_head));
	          		     	sheet.addCell(new Label(4,1,"押金(元)",wcf_head));
	          		     	sheet.addCell(new Label(5,1,"退押金(元)",wcf_head));
	          		     	sheet.addCell(new Label(6,1,"增加押金(元)",wcf_head));
	          		     	sheet.addCell(new Label(7,1,"减少押金(元)",wcf_head));
	          		     	sheet.addCell(new Label(8,1,"验证费(元)",wcf_head));
	          		     	sheet.addCell(new Label(9,1,"特殊补卡退费(元)",wcf_head));
	          		     	sheet.addCell(new Label(10,1,"工作人员",wcf_head));
	          		     	sheet.addCell(new Label(11,1,"操作时间",wcf_head));
	          		     
	          		     	
	          		     	// jxl's Label takes the column first and the row second, so "row" here
	          		     	// counts columns and "col" counts rows. The first result goes to sheet
	          		     	// row 2, columns 0 to 11.
	          		     	int count =0,row=0,col=1;
	          		     	
	          		     	while(rs.next()){	
	          		     		col++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("rdid") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("rdname") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("rdtype") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("gbFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("yjFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("tyjFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("bjyjFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("jsyjFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("yzFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("gbtFee") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("regman") , wcf_left));
	          		     		row++;
	          		     		sheet.addCell(new Label(row, col,rs.getString("regtime") , wcf_left));
	          		     		row = 0;
	          		     		count++;
	          		     		// After 65534 data rows, plus the title and header rows, an xls
	          		     		// sheet's 65536 rows are full, so the export stops with a message
	          		     		// instead of the file.
	          		     		if(count > 65533){ 
      			     					xmlUtils.errorHTML(res, "数据量太大，请重新制定查询条件！");
      			     					return;
	          		     		}
	          		     	} 
	          		     	// write() must come before close(); close() then releases the
	          		     	// workbook, and the stream is flushed.
	          		     	workbook.write();
	          		     	workbook.close();
	          		     	servletout.flush();
           		  	}catch(Exception sqlE){
           		  		sqlE.printStackTrace();
           		  		System.out.println("在输出到EXCEL的过程中出现错误，错误原因："+sqlE.toString());
           		  	}finally{
           		  		// rs is still null if createStatement or the query failed; the catch
           		  		// absorbs that.
           		  		try {rs.close();}catch(Exception dbe){}
           		  		try {if(stmt!=null) stmt.close();}catch(Exception dbe){}
           		  	}					
					}
					else if (cmdACT.equals("reportAddReaderFin"))
					{
						// Same per-reader fee query as outExcel, rendered through XSL with display
						// values for operators, work places and reader types.
						String startDate = req.getParameter("STARDATE");
						String endDate = req.getParameter("ENDDATE");
						String[] workMans=req.getParameterValues("OPERATOR");
						String workmanStr ="";
						
						String filter = req.getParameter("filter");
						String selLibcode = req.getParameter("LIBCODE");
						String rdtypeStr = "";
		
						String[] rdtypes = req.getParameterValues("readertype");
						// Operator names only fill the OPERATOR display; "所有" stands for all when
						// none were chosen or no names were found.
						if(workMans==null||workMans.equals(""))
						{
							workmanStr = "所有";
						}
						else
						{
							for(int k=0; k<workMans.length ;k++){
							      	if(k==0) workmanStr="'";
							      	else workmanStr+=",'";
							      	workmanStr+=workMans[k].trim()+"'";
							}
							String sql0="select name from p_operator where loginid in("+workmanStr+")";
							workmanStr=DbUtil.sqlSELECT(con,sql0);
							workmanStr = workmanStr.replaceAll("\\[\\[",";");
							if(workmanStr.equals(""))	workmanStr = "所有";
						}
						//读者类型过滤输出
						if(rdtypes != null){
							// Reader type descriptions fill the RDTYPE display, with "所有" when
							// none were chosen or none were found.
							for(int k=0; k<rdtypes.length ;k++){
							      	if(k==0)	rdtypeStr="'";
							      	else		rdtypeStr+=",'";
							      	rdtypeStr+=rdtypes[k].trim()+"'";
							}
							String sqlType = "select descripe from p_rctype where readertype in( "+rdtypeStr+")";
							rdtypeStr=DbUtil.sqlSELECT(con,sqlType);
							rdtypeStr = rdtypeStr.replaceAll("\\[\\[",";");
							if(rdtypeStr.equals(""))	rdtypeStr = "所有";
						}
						else
							rdtypeStr = "所有";
						// Only an empty filter is rebuilt from the dates and library; a missing
						// filter stays null, and a sent filter gets the chosen library added.
						if(filter != null && filter.equals("")){
							filter = " and (regtime between to_date('"+startDate+"','YYYY-MM-DD HH24:MI:SS') and to_date('"+endDate+"','YYYY-MM-DD HH24:MI:SS'))";
							
							if(!us.getLibcode().equals("999"))
								{
									if(filter != null && !filter.equals(""))
										filter+=" and f.reglib='"+us.getLibcode()+"'";
								}
								else
								{
									if(selLibcode != null && !selLibcode.equals("") && filter != null && !filter.equals(""))
										filter+=" and f.reglib='"+selLibcode+"'";
								}
						}else if(selLibcode != null && !selLibcode.equals(""))
						{
							filter+=" and f.reglib='"+selLibcode+"'";
						}
						String workPlaces = "";
						String[] workPlace=req.getParameterValues("workPlace");
							
						if(workPlace==null || workPlace.equals(""))
						{
							workPlaces="所有";
						}else{
							for(int k=0; k<workPlace.length ;k++){
							      	if(k==0)	workPlaces="'";
							      	else		workPlaces+=",'";
							      	workPlaces+=workPlace[k].trim()+"'";
							}
							if(workPlaces.equals("''"))
								workPlaces="所有";
						}
						String ipSql="";
						String ipstr="";
						ipSql="select ipaddr from local_ipaddr where localcode in("+workPlaces+")";
						// Work place codes narrow by IP through log_cir entries whose day, as
						// yyyy-MM-dd text, falls between the start and end strings.
						if(!workPlaces.equals("所有")&&!workPlaces.equals("") && workPlace != null)
						{
							ipstr = DbUtil.sqlSELECT(con,ipSql);
							ipstr = getIPAddr(ipstr);
							filter+=" and exists(select data2 from log_cir where data2=f.rdid and logtype in('30101', '30102', '30109', '30112','30309','30310')and ipaddr in("+ipstr+") and to_char(regtime,'yyyy-MM-dd') between '"+startDate+"' and '"+endDate+"')";
							//查询出所有操作站点
							String localNameSql="select name from p_local where localcode in("+workPlaces+")";
							workPlaces=DbUtil.sqlSELECT(con,localNameSql);
							workPlaces=workPlaces.replaceAll("\\[\\[",";");
						}
							sql=" select r.rdid,r.rdname,r.rdtype," +
							"sum(case when f.feetype='102' and f.feememo  is null  then f.fee else 0 end) gbFee,"
							+"sum(case when f.feetype='101' then f.fee else 0 end) yjFee,"
							+"sum(case when f.feetype='108' then f.fee else 0 end) tyjFee,"
							+"sum(case when f.feetype='109' then f.fee else 0 end) bjyjFee,"
							+"sum(case when f.feetype='110' then f.fee else 0 end) jsyjFee,"
							+"sum(case when f.feetype='105' then f.fee else 0 end) yzFee," +
							"sum(case when f.feetype='102' and  f.feememo like '%已经退款%' then f.fee else 0 end) gbtFee," 
							+"f.regman,to_char(f.regtime,'yyyy-MM-dd') as regtime from cir_fin f,reader r where r.rdid=f.rdid and f.feetype in('101','102','105','108','109','110')";
							if(filter != null && !filter.equals(""))
								sql = sql + " and "+filter;
							sql=sql+"group by r.rdid,r.rdname,r.rdtype,f.regman,to_char(f.regtime,'yyyy-MM-dd') order by gbtFee desc,yzFee desc,gbFee desc,yjFee desc,tyjFee,regtime desc"; 
							// Reader types follow as the second statement: all for "999", shared
							// plus own otherwise.
							if(!us.getLibcode().equals("999"))
			       				sql+="]] select readertype,descripe from p_rctype where libcode='999' or libcode='"+us.getLibcode()+"'";  
			       			else
			       				sql+="]] select readertype,descripe from p_rctype ";  
							// A missing or empty mod defaults to batchXSL.
							if(mod == null || mod.equals(""))
								mod = "batchXSL";
							String retXML = "<PARAMETER><STARTDATE>"+startDate+"</STARTDATE>"
							+"<ENDDATE>"+endDate+"</ENDDATE>"
							+"<OPERATOR>"+workmanStr+"</OPERATOR>"
							+"<LOCALS>"+workPlaces+"</LOCALS>"
							+"<RDTYPE>"+rdtypeStr+"</RDTYPE>"
							+"</PARAMETER>";
							xmlString = DbUtil.doSEL(con,sql,mod,xsl);					
							xmlString = xmlUtils.xmlMerg(xmlString,retXML);
							xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
					   		xmlUtils.showXMLPage(res,xmlString);
					}
					else if (cmdACT.equals("listLoanFinSta"))
					{
						// Form data for the loan fee statistics: libraries, operators and
						// locations, forced to batchXSL.
						mod = "batchXSL";
						sql="select libcode,simplename,name from p_libcode "
							+"]]select libcode,loginid,name from p_operator where (libcode='999' or libcode='"+libCode+"') order by loginid asc"
							+" ]] select localcode,name from p_local where (localcode='999' or libcode='"+libCode+"') order by localcode asc";
						// For other libraries, locations with localcode "999" are kept besides the
						// library's own.
						if(libCode.equals("999"))
							sql="select libcode,simplename,name from p_libcode]]select libcode,loginid,name from p_operator order by loginid asc ]] select localcode,name from p_local order by localcode asc";

						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

						String DateXML = "";
						Calendar c=Calendar.getInstance();
						// Same today-to-tomorrow default range as listReaderAddSta.
						String startDate = format.format(c.getTime())+" 00:00:00";
						c.add(Calendar.DATE,1);
						String endDate = format.format(c.getTime())+" 00:00:00";
						DateXML += "<NOWDATE>"+startDate+"</NOWDATE><ENDDATE>"+endDate+"</ENDDATE>";
						
						xmlString=DbUtil.doSEL(con,sql,mod,xsl);
						xmlString = xmlUtils.xmlMerg(xmlString,DateXML);
						xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
						xmlUtils.showXMLPage(res,xmlString);
					}
					else if (cmdACT.equals("loanFinSta"))
					{
						// Paid loan-related fees per operator for a period, with optional work
						// place narrowing.
						String filter = req.getParameter("filter");
						String startDate = req.getParameter("STARDATE");
						String endDate = req.getParameter("ENDDATE");
						String[] workMan=null;
						workMan = req.getParameterValues("OPERATOR");
						String workmanStr="";
						String[] workPlace;
						workPlace = req.getParameterValues("LOCAL");
						String workPlaces="";
						// Operator names only fill the OPERATOR display.
						if(workMan!=null&&!workMan.equals("")){
							for(int k=0;k<workMan.length ;k++){
								if(k==0) workmanStr="'";
								else workmanStr+=",'";
								workmanStr+=workMan[k].trim()+"'";
							}
							String sql0="select name from p_operator where loginid in("+workmanStr+")";
							workmanStr=DbUtil.sqlSELECT(con,sql0);
							workmanStr=workmanStr.replaceAll("\\[\\[",";");
							if(workmanStr.equals(""))	workmanStr="所有";
						}
						else
							workmanStr="所有";
						// Paid amounts per operator, by fee type and payment type. rollup adds a
						// final total row whose grouping(p.name) is 1, so decode labels it
						// "totalize".
						sql="select p.name,decode(grouping(p.name),1,'totalize',p.name) as totalize,"
							+"sum(case when feetype='201' and paysign=1  then f.fee else 0 end) as znfee,"
							+"sum(case when feetype='201' and paytype=1 and paysign=1 then f.fee else 0 end) as znxfee,"
							+"sum(case when feetype='201' and paytype='3' and paysign=1 then f.fee else 0 end) as znyfee,"
							
							+"sum(case when feetype='202' and  paysign=1 then f.fee else 0 end) as shfkfee,"
							+"sum(case when feetype='203' and  paysign=1 then f.fee else 0 end) as dsfkfee,"
							
							+"sum(case when feetype='202' and paytype=1 and  paysign=1 then f.fee else 0  end) as shfkxfee,"	
							+"sum(case when feetype='202' and paytype=3 and  paysign=1 then f.fee else 0  end) as shfkyfee,"
							+"sum(case when feetype='203' and paytype=1 and  paysign=1 then f.fee else 0  end) as dsfkxfee,"
							+"sum(case when feetype='203' and paytype=3 and  paysign=1 then f.fee else 0  end) as dsfkyfee ,"
							+"sum(case when feetype='113' and  paysign=1 then f.fee else 0 end ) as syfee, "
							+"sum(case when feetype='114' and  paysign=1 then f.fee else 0 end ) as tyfee,"
							+"sum(case when   paytype=3 and  paysign=1 then f.fee else 0  end) as yfkfee,"	
							+"sum(case when   feememo like '%已经退款%' and  paysign=1 then f.fee else 0  end) as tkfee"	
							+" from cir_fin f ,p_operator p where f.regman = p.loginid and feetype in('201','202','203','113','114')  "
							;
						// A missing filter becomes empty; non-"999" operators are limited to their
						// own reglib.
						if(filter == null)	filter = "";
						if(!us.getLibcode().equals("999")){
							filter+=" and f.reglib='"+us.getLibcode()+"'";
						}
						
						if(workPlace != null && !workPlace.equals("")){
							for(int k=0;k<workPlace.length ;k++)
							{
								if(k==0) workPlaces="'";
								else workPlaces+=",'";
								workPlaces+=workPlace[k].trim()+"'";
							}
							if(workPlaces.equals("''"))
								workPlaces="所有";
						}
						else
							workPlaces="所有";
						String ipSql="";
									String ipstr="";
									ipSql="select ipaddr from local_ipaddr where localcode in("+workPlaces+")";
									// A work place selection narrows through log_cir entries of
									// the listed types from those IPs, compared as day text. The
									// codes are then replaced by names, or "所有" when none are
									// found.
									if(workPlace!=null&&!workPlaces.equals("所有"))
									{
										ipstr = DbUtil.sqlSELECT(con,ipSql);
										ipstr = getIPAddr(ipstr);
										filter+=" and exists(select data2 from log_cir where data2=f.rdid and logtype in('30203','30206','30207','30208','30209','30210','30217','30309','30310')and ipaddr in("+ipstr+") and to_char(regtime,'yyyy-MM-dd') between '"+startDate+"' and '"+endDate+"')";
										//查询出所有操作站点
										String localNameSql="select name from p_local where localcode in("+workPlaces+")";
										workPlaces=DbUtil.sqlSELECT(con,localNameSql);
										workPlaces=workPlaces.replaceAll("\\[\\[",";");
										if(workPlaces.equals("")) workPlaces="所有";
									}
						sql+=filter;
						// mod defaults to oneXSL only when missing, not when empty.
						if(mod == null)										
							mod = "oneXSL";
						// Rolls up over operator names; the filter text sits directly before this
						// clause.
						sql+=
							"group by rollup(p.name)";
			       		String retXML = "<PARAMETER><STARDATE>"+startDate+"</STARDATE>"
							+"<ENDDATE>"+endDate+"</ENDDATE>"
							+"<OPERATOR>"+workmanStr+"</OPERATOR>"
							+"<LOCALS>"+workPlaces+"</LOCALS>"
							+"</PARAMETER>";
			       		xmlString = DbUtil.doSEL(con,sql,mod,xsl);		        	
						xmlString = xmlUtils.xmlMerg(xmlString,retXML);
						xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
						xmlUtils.showXMLPage(res,xmlString);
					}else if(cmdACT.equals("getNewRdidNo")){ //获取最新证编号
						// Hands out the library's next manual card number and advances
						// startrdid_hand. The plain-text answer is the issued number, "-1" on
						// error, "-2" when the range is not set, or "-3" when it is used up.
						String libcode = sqlText(req.getParameter("libcode"));
						String tmpRdid = "";
						String strRet = "";
						try{
							// The two columns arrive joined by "]]"; a missing row or column
							// throws and gives "-1".
							xmlString = DbUtil.sqlSELECT(con,"select startrdid_hand,endrdid_hand from p_libpara where libcode='" + libcode + "' and rownum<2");
							String[] arrRet = xmlString.split("]]");
							String startRdid = arrRet[0];
							String endRdid = arrRet[1];
							if(startRdid.trim().equals("") || endRdid.trim().equals("")){
								strRet = "-2";	//获取证编号范围失败
							}else{
								char[] arrStartRdid = startRdid.toCharArray(); //取得起始证号
								int startIndex = -1;
								for(int i=arrStartRdid.length-1; i>=0; i--){ //从末尾字符开始找到第一个不是数字的字符
									if(arrStartRdid[i] < '0' || arrStartRdid[i] > '9'){
										startIndex = i + 1;
										break;
									}
								}
								// For all-digit numbers, the suffix starts after the leading
								// zeros. An all-zero number leaves an empty suffix, whose parse
								// throws and gives "-1".
								if(startIndex == -1){
									try{
										Long.parseLong(startRdid);
										startIndex = 0;
										for(int i=0; i<arrStartRdid.length; i++){
											if(arrStartRdid[i] == '0')
												startIndex = i + 1;
											else 
												break;
										}
									}catch(Exception e){
										startIndex = -1;
									}
								}
								if(startIndex != -1){ //证编号格式检查正确则执行
									long tmpVal = Long.parseLong(startRdid.substring(startIndex));
									// The suffix of endRdid at the same positions is the upper
									// bound; endRdid must be at least as long as startRdid, or
									// substring throws and gives "-1".
									if(tmpVal < Long.parseLong(endRdid.substring(startIndex, arrStartRdid.length))){
										tmpVal = tmpVal + 1;
										// Stores start + 1, reusing the leading part for width:
										// "B0009" with end "B0050" stores "B0010" and answers
										// "B0009".
										xmlString = DbUtil.sqlDML(con, "update p_libpara set startRdid_hand='" + startRdid.substring(0, arrStartRdid.length-String.valueOf(tmpVal).length()) + tmpVal + "' where libcode='" + libcode + "'");
										strRet = startRdid;
									}else if(tmpVal == Long.parseLong(endRdid.substring(startIndex, arrStartRdid.length))){
										strRet = startRdid;
									}else{
										strRet = "-3";  //已生成完全部的证编号
									}
								}
							}
						}catch(Exception e){
							strRet = "-1";  //出错
						}
						// Written with println, so a line separator follows the value.
						PrintWriter out = res.getWriter();		    
				    	out.println(strRet);
				    	out.close();
					}
       	// Normal end of every branch that did not return early.
       	con.close();
       }
       catch (Exception e)
       {
          // Any exception from a branch ends here with its text, and the finally still closes the
          // connection.
          xmlUtils.errorHTML(res,"操作失败!原因："+e.toString());
          return;
       } finally {
       	// Closes only a connection that is still open, so branches that closed it early are not
       	// closed twice.
       	try {if(con!=null && !con.isClosed()) con.close();} catch(SQLException e) {}
       }
    }

    /**
     * GET and POST are handled identically, so every cmdACT works with either method.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        processRequest(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        processRequest(request, response);
    }
    
    /**
     * Builds display labels by rise: "1" monthly "yyyy-MM", "2" by quarter, "3" by year. Null
     * input or any other rise gives an empty list.
     */
    public ArrayList timeStr(Date date1,Date date2,String rise){
        ArrayList timeStrList = new ArrayList();
        if(date1 == null || date2 == null || rise == null){
            return timeStrList;
        }
        // c1 steps forward from date1, while c2 stays fixed as the inclusive bound and is compared
        // with its time of day.
        Calendar c1 =  Calendar.getInstance();;  
        Calendar c2 =  Calendar.getInstance();;  
        c1.setTime(date1);  
        c2.setTime(date2);  
        
        if(rise.equals("1")){
            // The bound is compared as a full date and time, so a start on day 15 and an end of
            // 2020-03-01 yield only 2020-01 and 2020-02.
            while(c1.compareTo(c2)<=0){  
                // Months are padded to two digits: month index 2 gives "03".
                String month = (c1.get(Calendar.MONTH) + 1) < 10 ? "0"+(c1.get(Calendar.MONTH) + 1) : ((c1.get(Calendar.MONTH) + 1))+"";
                timeStrList.add(c1.get(Calendar.YEAR) + "-" + month);
                c1.add(Calendar.MONTH,1);  
            } 
            return timeStrList;
        }else if(rise.equals("2")){
            while(c1.compareTo(c2)<=0){ 
                // Only months 1, 4, 7 and 10 get a label; any other start month leaves it empty,
                // and each 3-month step keeps that same offset.
                String quarter = "";
                if(c1.get(Calendar.MONTH) + 1 == 1){
                    quarter = "第一季度";
                }else if(c1.get(Calendar.MONTH) + 1 == 4){
                    quarter = "第二季度";
                }else if(c1.get(Calendar.MONTH) + 1 == 7){
                    quarter = "第三季度";
                }else if(c1.get(Calendar.MONTH) + 1 == 10){
                    quarter = "第四季度";
                }
                // A quarter label is the year, "年" and the quarter name; a start in July gives
                // "<year>年第三季度".
                timeStrList.add(c1.get(Calendar.YEAR) + "年" + quarter);
                c1.add(Calendar.MONTH,3);  
            }
            return timeStrList;
        }else if(rise.equals("3")){
            while(c1.compareTo(c2)<=0){ 
                // One label per calendar year reached, so a range within one year gives a single
                // label.
                timeStrList.add(c1.get(Calendar.YEAR) + "");
                c1.add(Calendar.YEAR,1);  
            }
            return timeStrList;
        }
        
        return timeStrList; 
    }
    
    /**
     * Builds one Oracle rdstartdate range condition per period, using the same rise codes and
     * stepping as timeStr.
     */
    public ArrayList timeStrForSql(Date date1,Date date2,String rise){
        ArrayList timeStrList = new ArrayList();
        if(date1 == null || date2 == null || rise == null){
            return timeStrList;
        }
        Calendar c1 =  Calendar.getInstance();;  
        Calendar c2 =  Calendar.getInstance();;  
        c1.setTime(date1);  
        c2.setTime(date2);  
        
        if(rise.equals("1")){
            while(c1.compareTo(c2)<=0){  
                String month = (c1.get(Calendar.MONTH) + 1) < 10 ? "0"+(c1.get(Calendar.MONTH) + 1) : ((c1.get(Calendar.MONTH) + 1))+"";
                // month2 is the next month number, padded the same way; for December it comes out
                // as "13" and is replaced below.
                String month2 = (c1.get(Calendar.MONTH) + 2) < 10 ? "0"+(c1.get(Calendar.MONTH) + 2) : ((c1.get(Calendar.MONTH) + 2))+"";
                String str1 = c1.get(Calendar.YEAR) + "-" + month + "-01";
                String str2 = c1.get(Calendar.YEAR) + "-" + month2 + "-01";
                // For December month2 comes out as "13", so the end date is replaced by January 1
                // of the next year, e.g. 2020-12-01 to 2021-01-01.
                if(month.equals("12")){
                    str2 = c1.get(Calendar.YEAR)+1 + "-01-01";
                }
                // TO_DATE(...)-1 steps back one day, so BETWEEN ends on the month's last day. For
                // 2020-02 the range is 2020-02-01 to 2020-02-29.
                String str = "rdstartdate between TO_DATE('"+ str1 + "','YYYY-MM-DD') and TO_DATE('" + str2 + "','YYYY-MM-DD')-1";
                timeStrList.add(str);
                c1.add(Calendar.MONTH,1);  
            } 
            return timeStrList;
        }else if(rise.equals("2")){
            // Quarters start only at months 1, 4, 7 and 10, and each range ends the day before the
            // next quarter starts; the July quarter ends on the last day of September.
            while(c1.compareTo(c2)<=0){ 
                int year = c1.get(Calendar.YEAR);  
                String str = "";
                if(c1.get(Calendar.MONTH) + 1 == 1){
                    str = "rdstartdate between TO_DATE('"+ year + "-01-01','YYYY-MM-DD') and TO_DATE('" + year + "-04-01','YYYY-MM-DD')-1";
                }else if(c1.get(Calendar.MONTH) + 1 == 4){
                    str = "rdstartdate between TO_DATE('"+ year + "-04-01','YYYY-MM-DD') and TO_DATE('" + year + "-07-01','YYYY-MM-DD')-1";
                }else if(c1.get(Calendar.MONTH) + 1 == 7){
                    str = "rdstartdate between TO_DATE('"+ year + "-07-01','YYYY-MM-DD') and TO_DATE('" + year + "-10-01','YYYY-MM-DD')-1";
                }else{
                    if(c1.get(Calendar.MONTH) + 1 != 10){
                        // not the first month of a quarter: skip it
                        c1.add(Calendar.MONTH,3);
                        continue;
                    }
                    // The October quarter ends the day before January 1 of the following year.
                    str = "rdstartdate between TO_DATE('"+ year + "-10-01','YYYY-MM-DD') and TO_DATE('" + (year+1) + "-01-01','YYYY-MM-DD')-1";
                }
                timeStrList.add(str);
                c1.add(Calendar.MONTH,3);  
            }
            return timeStrList;
        }else if(rise.equals("3")){
            while(c1.compareTo(c2)<=0){ 
                int year = c1.get(Calendar.YEAR);  
                // Whole calendar years, each ending the day before the next year begins.
                String str = "rdstartdate between TO_DATE('"+ year + "-01-01','YYYY-MM-DD') and TO_DATE('" + (year+1) + "-01-01','YYYY-MM-DD')-1";
                timeStrList.add(str);
                c1.add(Calendar.YEAR,1);  
            }
            return timeStrList;
        }
        
       return timeStrList; 
    }

    /**
     * Returns null when the text does not parse as yyyy-MM-dd; the list builders then return an
     * empty list.
     */
    public Date strToDate(String str){
             Date date = null;
        // SimpleDateFormat is lenient by default, so an out-of-range part such as month 13 rolls
        // over instead of failing, and text after a valid date is ignored.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");  
        try {  
         date = df.parse(str);
        } catch (ParseException e) {  
         // A parse failure is printed and leaves date null.
         e.printStackTrace(); 
        } 
        return date;
    }

    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Builds the reader statistics as an XML fragment, joining the circulation
     * log counts with the fee totals for each reader type.
     */
    public String logJoinFin(Connection con, String filter, String log_filter,
            String libFilter, String libFliter1) {
        String finStr = "";
        Statement stmt = null;
        ResultSet res = null;
        // Gives one row per reader type description from the log joined to reader and p_rctype,
        // plus a rollup total row whose rdtype is null. chgeNum counts 30102 entries whose data4
        // halves differ, skipping two middle characters: "AB->CD" compares "AB" with "CD" and
        // counts 1. log_filter must be a bare condition and libFliter1 must start with " and".
        String logSql =
                "select p.descripe as rdtype," + "sum(case when  f.logtype='30102' and substr(data4,1,length(data4)/2-1)!=substr(data4,length(data4)/2+2,length(data4)) then 1 else 0 end )"
                        +
                        "as chgeNum," +
                        " count(case when f.logtype='30109' then  f.logtype end ) retireRD,"
                        +
                        " count(case when f.logtype='30112' then  f.logtype end ) verifyRD,"
                        +
                        " count(case when f.logtype='30101' then  f.logtype end ) addRD,"
                        +
                        " count(case when f.logtype='30310' then  f.logtype end ) reAddRD,"
                        +
                        "count(case when f.logtype='30309' then  f.logtype end ) chgeRD from log_cir f "
                        + ",reader r ,p_rctype p where f.data2=r.rdid and r.rdtype=p.readertype and "
                        + log_filter + libFliter1 + " group by rollup(p.descripe)";
        // Fee counts and sums per reader type for paid rows (paysign=1), with the same rollup
        // total row; filter must be a bare condition and libFilter must start with " and".
        String finSql =
                "select p.descripe as rdtype," +
                        "count(case  when f.feetype='101'  then f.feetype  end) as bz_total,"
                        + "count(case  when f.feetype='102'  then f.feetype  end) as bb_total,"
                        + "count(case  when f.feetype='108'  then f.feetype  end) as tk_total,"
                        + "count(case  when f.feetype='105' and nvl(f.feememo,'xxxx')<> '已经退款'  then f.feetype end) as yz_total ,"
                        + "  sum(case  when f.feetype='101'    then f.fee else 0 end ) as yj_fee,"
                        + " sum(case  when f.feetype='102' and f.paytype=1   then f.fee else 0 end ) as gbx_fee,"
                        + " sum(case  when f.feetype='102' and f.paytype=3   then f.fee else 0 end ) as gby_fee,sum(case  when f.feetype='102' and f.feememo='已经退款'   then f.fee else 0 end ) as gbt_fee,"
                        + " sum(case  when f.feetype='105' and f.paytype=1   then f.fee else 0 end ) as yzx_fee,"
                        + " sum(case  when f.feetype='105' and f.paytype=3   then f.fee else 0 end ) as yzy_fee,sum(case  when f.feetype='105' and f.feememo='已经退款'   then f.fee else 0 end ) as yzt_fee,"
                        + " sum(case  when f.feetype='108'   then f.fee else 0 end ) as tyj_fee,"
                        + " sum(case  when f.feetype='114'   then f.fee else 0 end ) as tyk_fee,sum(case  when f.feetype='110'   then f.fee else 0 end ) as jyj_fee,sum(case  when f.feetype='109'   then f.fee else 0 end ) as byj_fee from cir_fin f,reader r,p_rctype p "
                        + "where  f.rdid=r.rdid and r.rdtype=p.readertype and feetype in('101','102','105','108','109','110','114') and f.paysign=1  and "
                        + filter + libFilter + " group by rollup(p.descripe)";

        // Log rows are stored under the column name plus the row index, e.g. "addRD2" for the
        // third log row.
        HashMap map = new HashMap();
        List lst = new ArrayList();
        int i = 0;
        boolean isEql = false;
        boolean isCount = false;
        int num = 0;
        // Output row numbers start at 1; the total row is written without advancing the counter.
        int row = 1;
        StringBuffer bf = new StringBuffer();
        String rdtypeStr = "";
        try {
            bf.append("<FINLIST>\n");
            stmt = con.createStatement();
            res = stmt.executeQuery(logSql);
            // Remember the log counts of each reader type under its row index
            while (res.next()) {
                // The rollup total row has a null rdtype and is stored under "".
                if (res.getString("rdtype") == null) {
                    rdtypeStr = "";
                } else {
                    rdtypeStr = res.getString("rdtype");
                }
                map.put("rdtype" + i, rdtypeStr);
                map.put("retireRD" + i, res.getString("retireRD"));
                map.put("verifyRD" + i, res.getString("verifyRD"));
                map.put("addRD" + i, res.getString("addRD"));
                map.put("reAddRD" + i, res.getString("reAddRD"));
                map.put("chgeNum" + i, res.getString("chgeNum"));
                map.put("chgeRD" + i, res.getString("chgeRD"));
                // lst holds, as strings, the indices of log rows not yet paired with a fee row.
                lst.add(i + "");
                i++;
            }
            res.close();
            // Example: log rows A, B and the total, and fee rows A, C and the total. They give ROW
            // 1 for A with both parts, ROW 2 for C with zero log columns and RDTYPE "0", ROW 3 for
            // B with zero fees, and the total as ROW 4.
            res = stmt.executeQuery(finSql);
            // When lst is already empty no match is tried, and the fee row is written by the else
            // branches below.
            while (res.next()) {
                // Find the remembered log row of the same reader type
                for (int h = 0; h < lst.size(); h++) {
                    if (res.getString("rdtype") == null) {
                        rdtypeStr = "";
                    } else {
                        rdtypeStr = res.getString("rdtype");
                    }
                    if (!rdtypeStr
                            .equals(map.get("rdtype" + lst.get(h).toString()))) {
                        continue;
                    } else {
                        isEql = true;
                        num = Integer.parseInt(lst.get(h).toString());
                        // The paired index is removed by value, so each log row is used at most
                        // once.
                        lst.remove(lst.get(h) + "");
                        // The rollup total row has no reader type
                        if (rdtypeStr.equals("")) {
                            // The total pairs with the log total but is written by the isCount
                            // branch, not as a normal row.
                            isEql = false;
                            isCount = true;
                        }
                        break;
                    }
                }
                // A fee row with a matching log row takes its log counts from the map and its fee
                // values from the result set.
                if (isEql) {
                    bf.append("<ROW num=\"" + row + "\">\n");
                    bf.append("<RDTYPE>" +

                            map.get("rdtype" + num) + "</RDTYPE>\n");
                    bf.append("<RETIRERD>" +
                            map.get("retireRD" + num) +
                            "</RETIRERD>\n");
                    bf.append("<VERIFYRD>" +
                            map.get("verifyRD" + num) +
                            "</VERIFYRD>\n");
                    bf.append("<ADDRD>" +
                            map.get("addRD" + num) + "</ADDRD>\n");
                    bf.append("<READDRD>" +
                            map.get("reAddRD" + num) + "</READDRD>\n");
                    bf.append("<CHGENUM>" +
                            map.get("chgeNum" + num) + "</CHGENUM>\n");
                    bf.append("<CHGERD>" +
                            map.get("chgeRD" + num) + "</CHGERD>\n");
                    bf.append("<BZ_TOTAL>" +
                            res.getString("BZ_TOTAL") +
                            "</BZ_TOTAL>\n");
                    bf.append("<BB_TOTAL>" +
                            res.getString("BB_TOTAL") +
                            "</BB_TOTAL>\n");
                    bf.append("<TK_TOTAL>" +
                            res.getString("TK_TOTAL") +
                            "</TK_TOTAL>\n");
                    bf.append("<YZ_TOTAL>" +
                            res.getString("YZ_TOTAL") +
                            "</YZ_TOTAL>\n");
                    bf.append("<YJ_FEE>" +
                            res.getString("YJ_FEE") + "</YJ_FEE>\n");
                    bf.append("<GBX_FEE>" +
                            res.getString("GBX_FEE") +
                            "</GBX_FEE>\n");
                    bf.append("<GBY_FEE>" +
                            res.getString("GBY_FEE") +
                            "</GBY_FEE>\n");
                    bf.append("<GBT_FEE>" +
                            res.getString("GBT_FEE") +
                            "</GBT_FEE>\n");
                    bf.append("<YZX_FEE>" +
                            res.getString("YZX_FEE") +
                            "</YZX_FEE>\n");
                    bf.append("<YZY_FEE>" +
                            res.getString("YZY_FEE") +
                            "</YZY_FEE>\n");
                    bf.append("<YZT_FEE>" +
                            res.getString("YZT_FEE") +
                            "</YZT_FEE>\n");
                    bf.append("<TYJ_FEE>" +
                            res.getString("TYJ_FEE") +
                            "</TYJ_FEE>\n");
                    bf.append("<TYK_FEE>" +
                            res.getString("TYK_FEE") +
                            "</TYK_FEE>\n");
                    bf.append("<JYJ_FEE>" +
                            res.getString("JYJ_FEE") +
                            "</JYJ_FEE>\n");
                    bf.append("<BYJ_FEE>" +
                            res.getString("BYJ_FEE") +
                            "</BYJ_FEE>\n");
                    bf.append("</ROW>\n");
                    row++;
                } else {
                    if (isCount) {
                        // Reader types without fees come before the total row
                        if (lst.size() != 0) {
                            // Before the total row, every log type still unpaired is written with
                            // zero fees and lst is cleared, so those types come before the total.
                            for (int k = 0; k < lst.size(); k++) {
                                bf.append("<ROW num=\"" + row + "\">\n");
                                bf.append("<RDTYPE>" +
                                        map.get("rdtype" +
                                        lst.get(k)) + "</RDTYPE>\n");
                                bf.append("<RETIRERD>" +
                                        map.get("retireRD" + lst.get(k)) +
                                        "</RETIRERD>\n");
                                bf.append("<VERIFYRD>" +
                                        map.get("verifyRD" + lst.get(k)) +
                                        "</VERIFYRD>\n");
                                bf.append("<ADDRD>" +
                                        map.get("addRD" +
                                        lst.get(k)) + "</ADDRD>\n");
                                bf.append("<READDRD>" +
                                        map.get("reAddRD" + lst.get(k)) +
                                        "</READDRD>\n");
                                bf.append("<CHGENUM>" +
                                        map.get("chgeNum" + lst.get(k)) +
                                        "</CHGENUM>\n");
                                bf.append("<CHGERD>" +
                                        map.get("chgeRD" + lst.get(k)) +
                                        "</CHGERD>\n");
                                bf.append("<BZ_TOTAL>" +
                                        "0" +
                                        "</BZ_TOTAL>\n");
                                bf.append("<BB_TOTAL>" +
                                        "0" +
                                        "</BB_TOTAL>\n");
                                bf.append("<TK_TOTAL>" +
                                        "0" +
                                        "</TK_TOTAL>\n");
                                bf.append("<YZ_TOTAL>" +
                                        "0" +
                                        "</YZ_TOTAL>\n");
                                bf.append("<YJ_FEE>" +
                                        "0" +
                                        "</YJ_FEE>\n");
                                bf.append("<GBX_FEE>" +
                                        "0" +
                                        "</GBX_FEE>\n");
                                bf.append("<GBY_FEE>" +
                                        "0" +
                                        "</GBY_FEE>\n");
                                bf.append("<GBT_FEE>" +
                                        "0" +
                                        "</GBT_FEE>\n");
                                bf.append("<YZX_FEE>" +
                                        "0" +
                                        "</YZX_FEE>\n");
                                bf.append("<YZY_FEE>" +
                                        "0" +
                                        "</YZY_FEE>\n");
                                bf.append("<YZT_FEE>" +
                                        "0" +
                                        "</YZT_FEE>\n");
                                bf.append("<TYJ_FEE>" +
                                        "0" +
                                        "</TYJ_FEE>\n");
                                bf.append("<TYK_FEE>" +
                                        "0" +
                                        "</TYK_FEE>\n");
                                bf.append("<JYJ_FEE>" +
                                        "0" +
                                        "</JYJ_FEE>\n");
                                bf.append("<BYJ_FEE>" +
                                        "0" +
                                        "</BYJ_FEE>\n");
                                bf.append("</ROW>\n");
                                row++;
                            }
                            lst.clear();
                        }
                        // The total row itself; row is not advanced after it.
                        bf.append("<ROW num=\"" + row + "\">\n");
                        bf.append("<RDTYPE>" +
                                map.get("rdtype" + num) + "</RDTYPE>\n");
                        bf.append("<RETIRERD>" +
                                map.get("retireRD" + num) +
                                "</RETIRERD>\n");
                        bf.append("<VERIFYRD>" +
                                map.get("verifyRD" + num) +
                                "</VERIFYRD>\n");
                        bf.append("<ADDRD>" +
                                map.get("addRD" + num) + "</ADDRD>\n");
                        bf.append("<READDRD>" +
                                map.get("reAddRD" + num) +
                                "</READDRD>\n");
                        bf.append("<CHGENUM>" +
                                map.get("chgeNum" + num) +
                                "</CHGENUM>\n");
                        bf.append("<CHGERD>" +
                                map.get("chgeRD" + num) +
                                "</CHGERD>\n");
                        bf.append("<BZ_TOTAL>" +
                                res.getString("BZ_TOTAL") +
                                "</BZ_TOTAL>\n");
                        bf.append("<BB_TOTAL>" +
                                res.getString("BB_TOTAL") +
                                "</BB_TOTAL>\n");
                        bf.append("<TK_TOTAL>" +
                                res.getString("TK_TOTAL") +
                                "</TK_TOTAL>\n");
                        bf.append("<YZ_TOTAL>" +
                                res.getString("YZ_TOTAL") +
                                "</YZ_TOTAL>\n");
                        bf.append("<YJ_FEE>" +
                                res.getString("YJ_FEE") +
                                "</YJ_FEE>\n");
                        bf.append("<GBX_FEE>" +
                                res.getString("GBX_FEE") +
                                "</GBX_FEE>\n");
                        bf.append("<GBY_FEE>" +
                                res.getString("GBY_FEE") +
                                "</GBY_FEE>\n");
                        bf.append("<GBT_FEE>" +
                                res.getString("GBT_FEE") +
                                "</GBT_FEE>\n");
                        bf.append("<YZX_FEE>" +
                                res.getString("YZX_FEE") +
                                "</YZX_FEE>\n");
                        bf.append("<YZY_FEE>" +
                                res.getString("YZY_FEE") +
                                "</YZY_FEE>\n");
                        bf.append("<YZT_FEE>" +
                                res.getString("YZT_FEE") +
                                "</YZT_FEE>\n");
                        bf.append("<TYJ_FEE>" +
                                res.getString("TYJ_FEE") +
                                "</TYJ_FEE>\n");
                        bf.append("<TYK_FEE>" +
                                res.getString("TYK_FEE") +
                                "</TYK_FEE>\n");
                        bf.append("<JYJ_FEE>" +
                                res.getString("JYJ_FEE") +
                                "</JYJ_FEE>\n");
                        bf.append("<BYJ_FEE>" +
                                res.getString("BYJ_FEE") +
                                "</BYJ_FEE>\n");
                        bf.append("</ROW>\n");
                    } else {
                        // A fee row with no matching log row: every log column, RDTYPE included,
                        // is written as "0".
                        bf.append("<ROW num=\"" + row + "\">\n");
                        bf.append("<RDTYPE>" +
                                "0" + "</RDTYPE>\n");
                        bf.append("<RETIRERD>" +
                                "0" +
                                "</RETIRERD>\n");
                        bf.append("<VERIFYRD>" +
                                "0" +
                                "</VERIFYRD>\n");
                        bf.append("<ADDRD>" +
                                "0" + "</ADDRD>\n");
                        bf.append("<READDRD>" +
                                "0" +
                                "</READDRD>\n");
                        bf.append("<CHGENUM>" +
                                "0" +
                                "</CHGENUM>\n");
                        bf.append("<CHGERD>" +
                                "0" +
                                "</CHGERD>\n");
                        bf.append("<BZ_TOTAL>" +
                                res.getString("BZ_TOTAL") +
                                "</BZ_TOTAL>\n");
                        bf.append("<BB_TOTAL>" +
                                res.getString("BB_TOTAL") +
                                "</BB_TOTAL>\n");
                        bf.append("<TK_TOTAL>" +
                                res.getString("TK_TOTAL") +
                                "</TK_TOTAL>\n");
                        bf.append("<YZ_TOTAL>" +
                                res.getString("YZ_TOTAL") +
                                "</YZ_TOTAL>\n");
                        bf.append("<YJ_FEE>" +
                                res.getString("YJ_FEE") +
                                "</YJ_FEE>\n");
                        bf.append("<GBX_FEE>" +
                                res.getString("GBX_FEE") +
                                "</GBX_FEE>\n");
                        bf.append("<GBY_FEE>" +
                                res.getString("GBY_FEE") +
                                "</GBY_FEE>\n");
                        bf.append("<GBT_FEE>" +
                                res.getString("GBT_FEE") +
                                "</GBT_FEE>\n");
                        bf.append("<YZX_FEE>" +
                                res.getString("YZX_FEE") +
                                "</YZX_FEE>\n");
                        bf.append("<YZY_FEE>" +
                                res.getString("YZY_FEE") +
                                "</YZY_FEE>\n");
                        bf.append("<YZT_FEE>" +
                                res.getString("YZT_FEE") +
                                "</YZT_FEE>\n");
                        bf.append("<TYJ_FEE>" +
                                res.getString("TYJ_FEE") +
                                "</TYJ_FEE>\n");
                        bf.append("<TYK_FEE>" +
                                res.getString("TYK_FEE") +
                                "</TYK_FEE>\n");
                        bf.append("<JYJ_FEE>" +
                                res.getString("JYJ_FEE") +
                                "</JYJ_FEE>\n");
                        bf.append("<BYJ_FEE>" +
                                res.getString("BYJ_FEE") +
                                "</BYJ_FEE>\n");
                        bf.append("</ROW>\n");
                        row++;
                    }
                }
                // Reset for each fee row, while isCount stays set once the total has been seen.
                isEql = false;
            }
            // Reader types that had no fee row at all
            if (lst.size() != 0) {
                // Log types still unpaired after all fee rows are written with zero fees.
                for (int k = 0; k < lst.size(); k++) {
                    bf.append("<ROW num=\"" + row + "\">\n");
                    bf.append("<RDTYPE>" +
                            map.get("rdtype" +
                            lst.get(k)) + "</RDTYPE>\n");
                    bf.append("<RETIRERD>" +
                            map.get("retireRD" + lst.get(k)) +
                            "</RETIRERD>\n");
                    bf.append("<VERIFYRD>" +
                            map.get("verifyRD" + lst.get(k)) +
                            "</VERIFYRD>\n");
                    bf.append("<ADDRD>" +
                            map.get("addRD" +
                            lst.get(k)) + "</ADDRD>\n");
                    bf.append("<READDRD>" +
                            map.get("reAddRD" + lst.get(k)) +
                            "</READDRD>\n");
                    bf.append("<CHGENUM>" +
                            map.get("chgeNum" + lst.get(k)) +
                            "</CHGENUM>\n");
                    bf.append("<CHGERD>" +
                            map.get("chgeRD" + lst.get(k)) +
                            "</CHGERD>\n");
                    bf.append("<BZ_TOTAL>" +
                            "0" +
                            "</BZ_TOTAL>\n");
                    bf.append("<BB_TOTAL>" +
                            "0" +
                            "</BB_TOTAL>\n");
                    bf.append("<TK_TOTAL>" +
                            "0" +
                            "</TK_TOTAL>\n");
                    bf.append("<YZ_TOTAL>" +
                            "0" +
                            "</YZ_TOTAL>\n");
                    bf.append("<YJ_FEE>" +
                            "0" +
                            "</YJ_FEE>\n");
                    bf.append("<GBX_FEE>" +
                            "0" +
                            "</GBX_FEE>\n");
                    bf.append("<GBY_FEE>" +
                            "0" +
                            "</GBY_FEE>\n");
                    bf.append("<GBT_FEE>" +
                            "0" +
                            "</GBT_FEE>\n");
                    bf.append("<YZX_FEE>" +
                            "0" +
                            "</YZX_FEE>\n");
                    bf.append("<YZY_FEE>" +
                            "0" +
                            "</YZY_FEE>\n");
                    bf.append("<YZT_FEE>" +
                            "0" +
                            "</YZT_FEE>\n");
                    bf.append("<TYJ_FEE>" +
                            "0" +
                            "</TYJ_FEE>\n");
                    bf.append("<TYK_FEE>" +
                            "0" +
                            "</TYK_FEE>\n");
                    bf.append("<JYJ_FEE>" +
                            "0" +
                            "</JYJ_FEE>\n");
                    bf.append("<BYJ_FEE>" +
                            "0" +
                            "</BYJ_FEE>\n");
                    bf.append("</ROW>\n");
                    row++;
                }
            }
            bf.append("</FINLIST>");
        } catch (SQLException e) {
            // A SQLException is printed and the text built so far is returned, which may lack the
            // closing FINLIST tag.
            e.printStackTrace();
        } finally {
            try {
                if (res != null)
                    res.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        finStr = bf.toString();
        return finStr;
    }

	
	// Turns a "[["- and/or ";"-separated address string into a comma-separated list of quoted values
	private String getIPAddr(String ipstr){
		String retIP = "";
		// Example: "a[[b; c" gives 'a','b','c'; pieces split on ";" are trimmed, while whole "[["
		// pieces are not.
		if(ipstr.indexOf("[[")!=-1){
			String[] arr = ipstr.split("\\[\\[");
			for (int i = 0; i < arr.length; i++) {
				if(arr[i].indexOf(";")!=-1){
					String[] arr_ip = arr[i].split(";");
					for (int j = 0; j < arr_ip.length; j++) {
						// Emptiness of retIP, not j, marks the first value, because pieces from
						// several "[[" parts share one list.
						if(retIP.equals("")){
							retIP = "'";
						}else{
							retIP += ",'";
						}
						retIP += arr_ip[j].trim() + "'";
					}
				}else{
					if(retIP.equals("")){
						retIP = "'";
					}else{
						retIP += ",'";
					}
					// An "[[" piece without ";" is quoted untrimmed.
					retIP += arr[i] + "'";
				}
			}
		}else{
			if(ipstr.indexOf(";")!=-1){
				// Split drops trailing empty pieces, so "a; b;" gives 'a','b'.
				String[] arr_ip = ipstr.split(";");
				for (int j = 0; j < arr_ip.length; j++) {
					if(j==0){
						retIP = "'";
					}else{
						retIP += ",'";
					}
					retIP += arr_ip[j].trim() + "'";
				}
			}else{
				// With neither separator the whole input is quoted untrimmed; an empty input gives
				// ''.
				retIP = "'" + ipstr + "'";
			}
		}
		return retIP;
	}
	
	// Doubles single quotes and splits each ']' off with concatenation, so the text stays one quoted SQL literal
	private String sqlText(String s){
		// Null passes through as null; concatenated into a query it becomes the text null.
		if(s == null)
			return null;
		// For a]]b the literal becomes 'a]'||']'||'b', so the text no longer holds a "]]" pair,
		// the separator this servlet uses between batched statements.
		return StringUtil.changeForSafeSql(s).replace("]", "]'||'");
	}
	
	// The split result is discarded; the input is returned unchanged
	public String retXML(String xml){
		xml.split("]]");
		return xml;
	}

}
