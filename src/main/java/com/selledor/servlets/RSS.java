/*
 * Serves RSS 2.0 feeds for a library reader. Every GET or POST goes through processRequest, which
 * checks the rdid and pwd parameters against the reader table, stores a fresh WebSession under the
 * session attribute "rd", and then picks a branch by the cmd parameter. Most branches run one
 * paged query on a scrollable cursor and write the channel and its items by hand into a
 * StringBuffer. viewEmail instead marks a message read and hands a combined query to DbUtil and
 * xmlUtils for rendering, while missing credentials or a failed login produce a one-item error
 * feed from showError. The pool is obtained once in init, and each request's connection is closed
 * in its finally block.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 文件名称：RSS.java<br>
 *
 * 文件描述：<br>
 * RSS输出处理类<br>
 * 通用参数：                                   <br>
 *       cmd:命令关键字                         <br>
 *                                              <br>
 * 输出描述：                                   <br>
 *    RSS2.0                                    <br>
 *
 */
public class RSS extends HttpServlet
{

  //数据库连接池
  DbConnectionCache cp;

  //初始化Servlet
    public void init(ServletConfig config) throws ServletException {
      // Must run first so the base class keeps the container's config; without it getServletConfig
      // and getServletContext would return null for this servlet.
      super.init(config);
      //打开数据库连接池
      try
      {
        // The pool is fetched once and shared by all requests through the field cp; any failure is
        // rethrown as ServletException so the container does not put the servlet into service.
        cp = DbConnectionCache.getInstance();
      }catch (Exception e)
      {
          //失败时抛出异常
          throw new ServletException(e.toString());      }    }

  //结束Servlet
  public void destroy() {}

  //请求处理
  protected void processRequest(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException {

    // Must come before the first getParameter call, otherwise the container may already have
    // decoded the parameters with its default charset and non-ASCII values would be garbled.
    req.setCharacterEncoding("UTF-8");
    // These three headers together ask browsers and feed readers not to cache the response, so
    // every poll reaches the database; an Expires date of 0 lies in the past.
    res.setHeader("Cache-Control", "no-cache");
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0);
    StringBuffer xmlString = new StringBuffer("");

    // Only the viewEmail branch fills this, with the text result of DbUtil.sqlDML.
    String retString="";//返回数据定义
    String cmdACT=req.getParameter("cmd");//得到操作指令
    String rdid=req.getParameter("rdid");
    String pwd=req.getParameter("pwd");
    
    // Page size and start row keep these defaults when the parameter is missing or not an integer,
    // since Integer.parseInt throws NumberFormatException for null as well as for bad text and the
    // exception is swallowed; rows=5&offset=10 yields items 11 to 15.
    int rows=20;
    int offset=0;
    try{
        rows=Integer.parseInt(req.getParameter("rows"));
    }catch(Exception e)
    {
    	
    }
    try{
        offset=Integer.parseInt(req.getParameter("offset"));
    }catch(Exception e)
    {
    	
    }

    // Full request URL without the query string, used as the channel link and generator and to
    // derive the application base.
    String reqURI=req.getRequestURL().toString();
    String reqPath=req.getServletPath();
    if(reqPath==null)
    reqPath="";
    if(reqURI==null)
    reqURI="";
    String servletpath=reqURI.replaceAll(reqPath, "")+"/websearch/Login";
    // Each listing branch below reassigns rsspath before building its item links.
    String rsspath=reqURI.replaceAll(reqPath, "")+"/webemail/rss";


    // Both credentials are checked for presence before any connection is taken, so these early
    // returns need no cleanup; an empty string passes here and is rejected only by the database
    // lookup.
    if(rdid==null)
    {
    	// Error feeds link back to the login page derived above.
    	showError(res,"您是游客不能订阅此服务！",servletpath);
    	return;
    }
    if(pwd==null)
    {
    	showError(res,"密码不能为空！",servletpath);
    	return;
    }
    
    //定义变量
    String sql = "";                  //x sql执行语句
    String xmlStr = "";               //x 返回值xml数据
    WebSession us = null;             //x web session
    // Declared outside the try so the finally block can close them; any of them may still be null
    // there if an early step fails.
    Connection con=null;              //x 数据库连接
    PreparedStatement pstmt = null;   //x 数据库执行对象子
    ResultSet rs = null;              //x 数据库执行集

    // A missing cmd becomes empty so the equals checks below cannot throw; an empty or unknown cmd
    // matches no branch and, after a successful login, writes nothing to the response.
    if(cmdACT==null)
      cmdACT="";
    try
    {
        //获取当前Session
        HttpSession session=req.getSession(true);
        // Any WebSession stored earlier is read here but is always replaced below by a new one
        // built from the database row.
        us=(WebSession)session.getAttribute("rd");

        //创建处理对象
        con=cp.getConnection();

      //执行数据库提交
        sql="select rdlib,rdname,rdid,rdloginid,rdtype,rdscore from reader where rdid=? and rdPasswd=?";
        // Both credentials are bound as parameters; the row must match rdid and the stored
        // password exactly, and only the first matching row is used.
        pstmt=con.prepareStatement(sql);
        pstmt.setString(1,rdid);
        pstmt.setString(2,pwd);
        rs=pstmt.executeQuery();
        // No matching row means a wrong id or password; the return still runs the finally block,
        // which closes this result set, the statement and the connection.
        if(rs.next()==false)
        {
        	showError(res,"密码或用户名错误！",servletpath);
        	return;
        }
           //取出当前用户信息

          if(us==null)
          us=new WebSession();
            //WebSession赋值，并且传到Session中,创建当前用户WebSession
            us=new WebSession();
            // String.valueOf turns a NULL column into the text null rather than a null reference,
            // so every WebSession field set here is non-null.
            us.setRdLib(String.valueOf(rs.getString("rdlib")));
            us.setRdName(String.valueOf(rs.getString("rdname")));
            us.setRdId(String.valueOf(rs.getString("rdid")));
            us.setRdLoginid(String.valueOf(rs.getString("rdloginid")));
            us.setRdType(String.valueOf(rs.getString("rdtype")));
            us.setRdScore(String.valueOf(rs.getString("rdscore")));
            // The caller's remote address is kept with the reader data in the session.
            us.setRdIP(req.getRemoteAddr());
            // Builds the cached XML form of the session data that viewEmail later merges into its
            // output, so it must come after all the setters above.
            us.setSessionXML();     //创建Session的XML字符串备用
                                    //边界操作---如果还有其它操作,可写在此处
            session.setAttribute("rd",us);

    //释放数据库对象
    try{rs.close();pstmt.close();}catch(Exception e){;}


    //处理界面1---[cmd=viewEmail]--------------
    if(cmdACT.equals("viewEmail"))
    {
      //取得消息参数
        String messageID=req.getParameter("id");
        // Both ids are concatenated into the SQL text below, so they go through sqlNumber first; a
        // non-numeric value stops the branch with an error page.
        String folderID=req.getParameter("folderID");
        try
        {
          // sqlNumber returns canonical digits, so " 0042 " becomes 42, while a missing id becomes
          // the bare word null in the SQL.
          messageID=sqlNumber(messageID);
          folderID=sqlNumber(folderID);
        }catch(NumberFormatException nfe)
        {
          // This branch reports failures through xmlUtils.errorHTML, not through showError like
          // the login checks.
          xmlUtils.errorHTML(res,"重置邮件状态错误！");
          return;
        }

      //更新当前邮件,执行更新SQL语句
        sql="update forum_message set messageReadStatus=1 where messageID="+messageID+" and publicMessage=0"
           +" and folderID in (select id from message_folder where memberID='"+rdid.replace("'","''")+"')";
        // The update touches only private messages (publicMessage=0) in folders owned by this
        // reader, with single quotes in the reader id doubled so it stays one SQL string literal.
        // DbUtil.sqlDML reports failure as the text -1, which the check below compares as a
        // whole-string match.
        retString=DbUtil.sqlDML(con,sql);
      //如果发生错误
        if(retString.matches("-1"))
        {
          xmlUtils.errorHTML(res,"重置邮件状态错误！");
          return;
        }

      //批量取出指定邮件,执行查询SQL语句
        sql="select publicMessage,messageID,folderID,messageSenderID,messageSenderName,messageToList,"
           +"messageTopic,messageReadStatus,MessageIP,messageBody,"
           +"TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE "
           +"from forum_message where messageID="+messageID
           +" and (publicMessage<>0 or folderID in (select id from message_folder where memberID='"+rdid.replace("'","''")+"'))";
        // A second statement is appended after the ]] separator, so DbUtil.doSEL receives both
        // queries in one string. The first fetches the message if it is public or lies in one of
        // the reader's folders. The second fetches the reader's folders with folderOrder up to 4,
        // each with counts of all and unread private messages and with the requested folderID
        // echoed as a column.
        sql=sql+"]]"+"select "+folderID+" as FOLDERID,id,folderName,memberID,folderOrder,"
                   +"(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0) as ALLMESSAGE,"
                   +"(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0 and b.messageReadStatus=0) as NEWMESSAGE,"
                   +"TO_CHAR(folderCreationDate,'yyyy-mm-dd hh:mi:ss') as FOLDERCREATIONDATE,"
                   +"TO_CHAR(folderModifiedDate,'yyyy-mm-dd hh:mi:ss') as FOLDERMODIFIEDDATE "
                   +"from message_folder a where memberID='"+rdid.replace("'","''")+"' and folderOrder<=4 order by folderOrder,folderModifiedDate";
        // The batchXSL mode and the viewMAIL.xsl name are passed on to DbUtil.doSEL, and the
        // result is merged with the session XML built at login before it is sent.
        xmlStr=DbUtil.doSEL(con,sql,"batchXSL","viewMAIL.xsl");
        xmlStr=xmlUtils.xmlMerg(xmlStr,us.getSessionXML());
        //返回查询结果
        xmlUtils.showXMLPage(res,xmlStr);
    }else
    //处理界面2---[cmd=listEmail] 显示邮件列表-------------------------------
    if(cmdACT.equals("listEmail"))
    {
      // Lists every message in the reader's folders, newest first, with the reader id bound;
      // paging is done by the cursor below rather than in the SQL.
      sql = "select messageID,folderID,messageSenderID,messageSenderName,messageTopic,messageBody, TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as messageCreationDate from forum_message where folderID in (select id from message_folder where memberID=?) order by messageCreationDate DESC";
      // A scrollable cursor is needed because rs.absolute below jumps straight to the first row of
      // the page; a forward-only result set would reject that call.
      pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
      pstmt.setString(1,rdid);
	  // Caps the rows returned at the end of the requested page, so offset 40 with rows 20 returns
	  // at most 60 rows. A negative total makes setMaxRows throw, which ends in the outer catch,
	  // and a total of 0 means no limit.
	  pstmt.setMaxRows(offset+rows); 
	  try{ 
	     // Only a hint; drivers that refuse it throw SQLException, which is ignored so the query
	     // still runs.
	     pstmt.setFetchSize(rows); 
	  }catch(SQLException e){ 
	  //JDBC driver does not support this function 
	  }    

      // Next the cursor is moved to row offset+1, counted from 1, so offset 0 gives the first row.
      // absolute returns false when the page starts past the last row, and then the loop emits no
      // items while the channel stays well formed.
      rs=pstmt.executeQuery();

       //定位当前游标
      boolean loop=rs.absolute(offset+1);

      // The channel header is written as literal tags, with the reader id in title and description
      // and the request URL as link and generator.
      xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
      xmlString.append("<rss version=\"2.0\">\n");
      xmlString.append("\t<channel>\n")
                 .append("\t\t<title>"+rdid+"的邮箱</title>\n");
      xmlString.append("\t\t<description>")
                 .append(rdid+"的邮箱</description>\n");
      xmlString.append("\t\t<link>"+reqURI+"</link>\n");
      xmlString.append("\t\t<language>zh-cn</language>\n");
      xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
      xmlString.append("\t\t<ttl>5</ttl>\n");
      xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
      // Date.toGMTString gives text in the form d Mon yyyy hh:mm:ss GMT, with no weekday.
      xmlString.append("\t\t<pubDate>"+new Date().toGMTString()+"</pubDate>\n");
      xmlString.append("\t\t<category />\n");
      //邮箱路径 rsspath
      rsspath=reqURI.replaceAll(reqPath, "")+"/webemail/WebEMail";
      //循环输出数据
      String description=null;
      String link=null;
      int i=1;
      // rows>=(i++) compares before incrementing, so with rows 20 the body runs at most 20 times,
      // for i from 1 to 20; loop also turns false when rs.next passes the last row.
      while(loop && rows>=(i++))
      {
    	  // A NULL body becomes empty text, so the CDATA section below never receives the word
    	  // null.
    	  description=rs.getString("messageBody");
    	  if(description==null)
    	  description="";
    	  // Ampersands are written as &amp; because the link goes straight into the XML; each item
    	  // points at the mail page with this row's message and folder ids.
    	  link=rsspath+"?cmdACT=viewMAIL&amp;para="+rs.getInt("messageID")+"&amp;folderID="+rs.getInt("folderID")+"&amp;mod=batchXSL&amp;xsl=viewMAIL.xsl";
    	  xmlString.append("\t\t<item>\n\t\t\t<title>"+xmlUtils.formatXML(rs.getString("messageTopic"))+"</title>\n")
    	           .append("\t\t\t<link>"+link+"</link>\n")
    	           .append("\t\t\t<author>"+rs.getString("messageSenderID")+"</author>\n")
    	           .append("\t\t\t<pubDate>"+rs.getString("messageCreationDate")+"</pubDate>\n")
    	           .append("\t\t\t<description>\n")
    	           .append("\t\t\t\t<![CDATA[\n")
    	           .append(description+"\n")
    	           .append("\t\t\t\t]]>\n")
    	           .append("\t\t\t</description>\n")
    	           .append("\t\t</item>\n");
    	  // Advances the cursor; together with the counter this keeps the page within rows items.
    	  loop=rs.next();
      }
      xmlString.append("\t</channel>\n");
      xmlString.append("</rss>");

    	//返回查询结果
    	xmlUtils.showXMLPage(res,xmlString.toString());
    }else
    //处理界面2[cmdACT=listNewBook] 显示最新的新书通报-----------------------
    if(cmdACT.equals("listNewBook"))
    {
        // Lists new-book catalogue entries, newest first. The query has no bound parameters, so
        // apart from the login check it is the same for every reader.
        sql="select libcode, cataname, createman,to_char(createdate,'YYYY-MM-DD') as createdate, description from catalog_new order by createdate desc";
        pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
  	    pstmt.setMaxRows(offset+rows); 
		  try{ 
		     pstmt.setFetchSize(rows); 
		  }catch(SQLException e){ 
		  //JDBC driver does not support this function 
		  }    

        rs=pstmt.executeQuery();
//  	定位当前游标
        boolean loop=rs.absolute(offset+1);

        xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xmlString.append("<rss version=\"2.0\">\n");
        xmlString.append("\t<channel>\n")
                   .append("\t\t<title>新书通报列表</title>\n");
        xmlString.append("\t\t<description>")
                   .append("新书通报列表</description>\n");
        xmlString.append("\t\t<link>"+reqURI+"</link>\n");
        xmlString.append("\t\t<language>zh-cn</language>\n");
        xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
        xmlString.append("\t\t<ttl>5</ttl>\n");
        xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
        xmlString.append("\t\t<pubDate>"+new Date().toGMTString()+"</pubDate>\n");
        xmlString.append("\t\t<category />\n");
  	  //循环输出数据
        String description=null;
        String cataname=null;
        String title=null;
        int i=1;
        // Item links in this feed point at the new-book search page under the application base.
        rsspath=reqURI.replaceAll(reqPath, "")+"/websearch/WebBookNew";
        while(loop && rows>=(i++))
        {
        	description=rs.getString("description");
        	if(description==null)
        	description="";
        	
        	cataname=rs.getString("cataname");
        	if(cataname==null)
        	cataname="";
        	// The title keeps the raw catalogue name, escaped by formatXML, while the link gets
        	// the UTF-8 URL-encoded form, in which a space becomes +.
        	title=cataname;
        	if(cataname.length()>0)
        	cataname=URLEncoder.encode(cataname,"UTF-8");

        	xmlString.append("\t\t<item>\n")
        	           .append("\t\t\t<title>"+xmlUtils.formatXML(title)+"</title>\n")
        	           .append("\t\t\t<link>"+rsspath+"?cmdACT=search_BookNew&amp;columnID=5&amp;mod=oneXSL&amp;showpage=1&amp;cataname='"+cataname+"'</link>\n")
        	           .append("\t\t\t<author>"+xmlUtils.formatXML(rs.getString("createman"))+"</author>\n")
        	           .append("\t\t\t<pubDate>"+rs.getString("createdate")+"</pubDate>\n")
        	           .append("\t\t\t<description>\n")
        	           .append("\t\t\t\t<![CDATA[\n")
        	           .append(description+"\n")
        	           .append("\t\t\t\t]]>\n")
        	           .append("\t\t\t</description>\n")
        	           .append("\t\t</item>\n");
        	loop=rs.next();
        }
        xmlString.append("\t</channel>\n");
        xmlString.append("</rss>");

      	//返回查询结果
      	xmlUtils.showXMLPage(res,xmlString.toString());
    }else
    //处理界面3[cmdACT=listReloan] 显示最新的读者外借图书到期列表-----------------------
    if(cmdACT.equals("listReloan"))
    {
    	StringBuffer msgSqlBuff = new StringBuffer();
    	// Selects current loans of this reader whose due date is today or later and less than
    	// seven days ahead. Comparing YYYY-MM-DD strings follows date order, so the lower bound
    	// ignores the time of day but the upper bound against SYSDATE + 7 does not.
    	msgSqlBuff.append("select c.rdid,c.barcode,a.bookrecno,a.title,a.author,a.isbn,b.callno,to_char(c.loandate,'YYYY-MM-DD') loandate,to_char(c.returndate,'YYYY-MM-DD') returndate ");
    	msgSqlBuff.append("from biblios a join holding b on a.bookrecno=b.bookrecno join loan_work c on b.barcode=c.barcode ");
    	msgSqlBuff.append("where c.rdid=? and TO_CHAR(c.returndate,'YYYY-MM-DD') >= TO_CHAR(SYSDATE,'YYYY-MM-DD') and c.returndate < (SYSDATE + 7) ");
    	sql=msgSqlBuff.toString();
        pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
        pstmt.setString(1,rdid);
 	    pstmt.setMaxRows(offset+rows); 
	  try{ 
	     pstmt.setFetchSize(rows); 
	  }catch(SQLException e){ 
	  //JDBC driver does not support this function 
	  }    

        rs=pstmt.executeQuery();
  	  	//定位当前游标
        boolean loop=rs.absolute(offset+1);

        xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xmlString.append("<rss version=\"2.0\">\n");
        xmlString.append("\t<channel>\n")
                   .append("\t\t<title>读者外借图书到期列表</title>\n");
        xmlString.append("\t\t<description>")
                   .append("读者外借图书到期列表</description>\n");
        xmlString.append("\t\t<link>"+reqURI+"</link>\n");
        xmlString.append("\t\t<language>zh-cn</language>\n");
        xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
        xmlString.append("\t\t<ttl>5</ttl>\n");
        xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
        xmlString.append("\t\t<pubDate>"+new Date().toGMTString()+"</pubDate>\n");
        xmlString.append("\t\t<category />\n");
  	  		//循环输出数据
        String title=null;
        String description=null;
        String loanDate=null;
        String returnDate=null;
        int i=1;
        // Both loan feeds link each item to the renewal action of the reader page, keyed by the
        // item's barcode.
        rsspath=reqURI.replaceAll(reqPath, "")+"/websearch/WebReader";
        while(loop && rows>=(i++))
        {
        	title=rs.getString("title");
            loanDate=rs.getString("loandate");
            returnDate=rs.getString("returndate");
          // The description is built by plain string concatenation, so a NULL title or date shows
          // as the text null.
          description="书名："+title+"，外借日期："+loanDate+" 应还日期："+returnDate;
        	// In this feed the due date, not a publication time, fills the item pubDate.
        	xmlString.append("\t\t<item>\n")
        	           .append("\t\t\t<title>"+xmlUtils.formatXML(title)+"</title>\n")
        	           .append("\t\t\t<link>"+rsspath+"?cmdACT=DoReloan&amp;columnID=3&amp;xsl=circReloan_web.xsl&amp;barcode="+rs.getString("barcode")+"</link>\n")
        	           .append("\t\t\t<author>"+xmlUtils.formatXML(rs.getString("author"))+"</author>\n")
        	           .append("\t\t\t<pubDate>"+returnDate+"</pubDate>\n")
        	           .append("\t\t\t<description>\n")
        	           .append("\t\t\t\t<![CDATA[\n")
        	           .append(description+"\n")
        	           .append("\t\t\t\t]]>\n")
        	           .append("\t\t\t</description>\n")
        	           .append("\t\t</item>\n");
        	loop=rs.next();
        }
        xmlString.append("\t</channel>\n");
        xmlString.append("</rss>");

      	//返回查询结果
      	xmlUtils.showXMLPage(res,xmlString.toString());
    }else
    //处理界面4[cmdACT=listOverdue] 显示最新的过期列表-----------------------
    if(cmdACT.equals("listOverdue"))
    {
    	StringBuffer msgSqlBuff = new StringBuffer();
    	msgSqlBuff.append("select c.rdid,c.barcode,a.bookrecno,a.title,a.author,a.isbn,b.callno,to_char(c.loandate,'YYYY-MM-DD') loandate,to_char(c.returndate,'YYYY-MM-DD') returndate ");
    	msgSqlBuff.append("from biblios a join holding b on a.bookrecno=b.bookrecno join loan_work c on b.barcode=c.barcode ");
    	// A loan is overdue when its due day as YYYY-MM-DD text is strictly before today, so a
    	// loan due today is not listed here but appears in listReloan.
    	msgSqlBuff.append("where c.rdid=? and TO_CHAR(c.returndate,'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')");
    	sql=msgSqlBuff.toString();
        pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
        pstmt.setString(1,rdid);
 	    pstmt.setMaxRows(offset+rows); 
	  try{ 
	     pstmt.setFetchSize(rows); 
	  }catch(SQLException e){ 
	  //JDBC driver does not support this function 
	  }    

        rs=pstmt.executeQuery();
    	  //定位当前游标
        boolean loop=rs.absolute(offset+1);

        xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xmlString.append("<rss version=\"2.0\">\n");
        xmlString.append("\t<channel>\n")
                   .append("\t\t<title>读者外借图书过期列表</title>\n");
        xmlString.append("\t\t<description>")
                   .append("读者外借图书过期列表</description>\n");
        xmlString.append("\t\t<link>"+reqURI+"</link>\n");
        xmlString.append("\t\t<language>zh-cn</language>\n");
        xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
        xmlString.append("\t\t<ttl>5</ttl>\n");
        xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
        xmlString.append("\t\t<pubDate>"+new Date().toGMTString()+"</pubDate>\n");
        xmlString.append("\t\t<category />\n");
  	  		//循环输出数据
        String title=null;
        String description=null;
        String loanDate=null;
        String returnDate=null;
        int i=1;
        rsspath=reqURI.replaceAll(reqPath, "")+"/websearch/WebReader";
        while(loop && rows>=(i++))
        {
        	title=rs.getString("title");
            loanDate=rs.getString("loandate");
            returnDate=rs.getString("returndate");
          description="书名："+title+"，外借日期："+loanDate+" 应还日期："+returnDate;
        	xmlString.append("\t\t<item>\n")
        	           .append("\t\t\t<title>"+xmlUtils.formatXML(title)+"</title>\n")
        	           .append("\t\t\t<link>"+rsspath+"?cmdACT=DoReloan&amp;columnID=3&amp;xsl=circReloan_web.xsl&amp;barcode="+rs.getString("barcode")+"</link>\n")
        	           .append("\t\t\t<author>"+xmlUtils.formatXML(rs.getString("author"))+"</author>\n")
        	           .append("\t\t\t<pubDate>"+returnDate+"</pubDate>\n")
        	           .append("\t\t\t<description>\n")
        	           .append("\t\t\t\t<![CDATA[\n")
        	           .append(description+"\n")
        	           .append("\t\t\t\t]]>\n")
        	           .append("\t\t\t</description>\n")
        	           .append("\t\t</item>\n");
        	loop=rs.next();
        }
        xmlString.append("\t</channel>\n");
        xmlString.append("</rss>");

      	//返回查询结果
      	xmlUtils.showXMLPage(res,xmlString.toString());
    }else
    //处理界面5[cmdACT=listBooking] 显示最新的预约到书通知列表-----------------------
    if(cmdACT.equals("listBooking"))
    {
    	 StringBuffer msgSqlBuff = new StringBuffer();
    	    // Selects reservations in state 2 for this reader whose pickup window is still open,
    	    // joining the reader's type to p_rctype for the allowed number of days resdatenum.
    	    msgSqlBuff.append("select r.rdid,r.barcode,r.duetime,b.bookrecno,b.title,b.author,b.publisher,b.isbn,b.");
    	    // limitTime is resdatenum minus the whole days since duetime, both truncated to dates,
    	    // so resdatenum 7 with duetime two days ago gives 5. The where clause keeps only rows
    	    // whose elapsed days are at most resdatenum, so limitTime is never below 0.
    	    msgSqlBuff.append(" price,h.callno,lib.libcode,lib.simplename,(p.resdatenum-((to_date(to_char(sysdate,'YYYYMMDD'),'YYYYMMDD'))");
    	    msgSqlBuff.append(" -(to_date(to_char(r.duetime,'YYYYMMDD'),'YYYYMMDD')))) as limitTime ");
    	    msgSqlBuff.append(" from reservation r,reader rd,p_rctype p ,biblios b,holding h,p_libcode lib ");
    	    msgSqlBuff.append(" where r.rdid = ? and r.state=2 ");
    	    msgSqlBuff.append(" and ((to_date(to_char(sysdate,'YYYYMMDD'),'YYYYMMDD')) ");
    	    msgSqlBuff.append(" -(to_date(to_char(r.duetime,'YYYYMMDD'),'YYYYMMDD')))<=p.resdatenum and ");
    	    msgSqlBuff.append(" r.barcode=h.barcode and p.readertype=rd.rdtype and ");
    	    msgSqlBuff.append(" r.rdid=rd.rdid and b.bookrecno = r.bookrecno and h.curlib = lib.libcode ");
    	    sql=msgSqlBuff.toString();
           pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
           pstmt.setString(1,rdid);
 	    pstmt.setMaxRows(offset+rows); 
 	    try{ 
 	       pstmt.setFetchSize(rows); 
 	    }catch(SQLException e){ 
 	    //JDBC driver does not support this function 
 	    }    
           rs=pstmt.executeQuery();
    	  //定位当前游标
        boolean loop=rs.absolute(offset+1);

        xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xmlString.append("<rss version=\"2.0\">\n");
        xmlString.append("\t<channel>\n")
                   .append("\t\t<title>读者预约取书通知列表</title>\n");
        xmlString.append("\t\t<description>")
                   .append("读者预约取书通知列表</description>\n");
        xmlString.append("\t\t<link>"+reqURI+"</link>\n");
        xmlString.append("\t\t<language>zh-cn</language>\n");
        xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
        xmlString.append("\t\t<ttl>5</ttl>\n");
        xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
        // Unlike the other feeds this one uses toLocaleString, so the date text follows the
        // server's default locale.
        xmlString.append("\t\t<pubDate>"+new Date().toLocaleString()+"</pubDate>\n");
        xmlString.append("\t\t<category />\n");
  	  		//循环输出数据
        String title=null;
        String description=null;
        String libName=null;
        int limitTime=0;
        int i=1;
        rsspath=reqURI.replaceAll(reqPath, "")+"/websearch/WebReader";
        while(loop && rows>=(i++))
        {
          title=rs.getString("title");
          libName=rs.getString("simplename");
          // getInt reads the day count computed in the SQL.
          limitTime=rs.getInt("limitTime");
          description="您预约的图书："+title+" 已到馆，请到预约馆："+libName+" 取书，有效期："+limitTime+" 天。";
        	// The pubDate of each item is the current time, not a date taken from the row.
        	xmlString.append("\t\t<item>\n")
        	           .append("\t\t\t<title>"+xmlUtils.formatXML(title)+"</title>\n")
        	           .append("\t\t\t<link>"+rsspath+"?cmdACT=DoReloan&amp;columnID=3&amp;xsl=circReloan_web.xsl&amp;barcode="+rs.getString("barcode")+"</link>\n")
        	           .append("\t\t\t<author>"+xmlUtils.formatXML(rs.getString("author"))+"</author>\n")
        	           .append("\t\t\t<pubDate>"+ new Date().toLocaleString()+"</pubDate>\n")
        	           .append("\t\t\t<description>\n")
        	           .append("\t\t\t\t<![CDATA[\n")
        	           .append(description+"\n")
        	           .append("\t\t\t\t]]>\n")
        	           .append("\t\t\t</description>\n")
        	           .append("\t\t</item>\n");
        	loop=rs.next();
        }
        xmlString.append("\t</channel>\n");
        xmlString.append("</rss>");

      	//返回查询结果
      	xmlUtils.showXMLPage(res,xmlString.toString());
      }else
      //处理界面5[cmdACT=listRecommend] 显示新的图书荐购目录-----------------------
      if(cmdACT.equals("listRecommend"))
      {
          // Selects recommendation batches with type 3 and sign 0, newest first; like listNewBook,
          // this feed is not filtered by reader.
          sql="select rowid,batchno,libcode,vendorno,budgetno,type,sign,to_char(createdate,'YYYY-MM-DD') as createdate,memoinfo from p_batch where type=3 and sign=0 order by createdate desc";
          pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
    	    pstmt.setMaxRows(offset+rows); 
    	    try{ 
    	       pstmt.setFetchSize(rows); 
    	    }catch(SQLException e){ 
    	    //JDBC driver does not support this function 
    	    }    
          rs=pstmt.executeQuery();

  //    	定位当前游标
          boolean loop=rs.absolute(offset+1);

          xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
          xmlString.append("<rss version=\"2.0\">\n");
          xmlString.append("\t<channel>\n")
                     .append("\t\t<title>图书荐购目录</title>\n");
          xmlString.append("\t\t<description>")
                     .append("图书荐购目录</description>\n");
          xmlString.append("\t\t<link>"+reqURI+"</link>\n");
          xmlString.append("\t\t<language>zh-cn</language>\n");
          xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
          xmlString.append("\t\t<ttl>5</ttl>\n");
          xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
          xmlString.append("\t\t<pubDate>"+new Date().toGMTString()+"</pubDate>\n");
          xmlString.append("\t\t<category />\n");
  //    	  循环输出数据
          String description=null;
          String batchno=null;
          int i=1;
          rsspath=reqURI.replaceAll(reqPath, "")+"/websearch/WebReader";
          while(loop && rows>=(i++))
          {
          	description=rs.getString("memoinfo");
          	if(description==null)
          	description="";
          	
          	// The batch number is URL-encoded only for the link; the title reads the column again
          	// and so shows the raw value.
          	batchno=rs.getString("batchno");
          	if(batchno==null)
          	batchno="";
          	if(batchno.length()>0)
          	batchno=URLEncoder.encode(batchno,"UTF-8");

          	xmlString.append("\t\t<item>\n")
          	           .append("\t\t\t<title>"+rs.getString("batchno")+"</title>\n")
          	           .append("\t\t\t<link>"+rsspath+"?cmdACT=RdComBatchList&amp;showpagebib=1&amp;batchno="+batchno+"&amp;xsl=RdComBatchList.xsl&amp;batchlib="+rs.getString("libcode")+"</link>\n")
          	           .append("\t\t\t<author>"+rs.getString("vendorno")+"</author>\n")
          	           .append("\t\t\t<pubDate>"+rs.getString("createdate")+"</pubDate>\n")
          	           .append("\t\t\t<description>\n")
          	           .append("\t\t\t\t<![CDATA[\n")
          	           .append(description+"\n")
          	           .append("\t\t\t\t]]>\n")
          	           .append("\t\t\t</description>\n")
          	           .append("\t\t</item>\n");
          	loop=rs.next();
          }
          xmlString.append("\t</channel>\n");
          xmlString.append("</rss>");

        	//返回查询结果
        	xmlUtils.showXMLPage(res,xmlString.toString());
    }else
    //处理界面5[cmd=test] RSS测试功能目录-----------------------
    if(cmdACT.equals("test"))
    {
    	// Writes a fixed sample feed; apart from the login it reads nothing from the database.
    	xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xmlString.append("<rss version=\"2.0\">\n");
        xmlString.append("<channel><title><![CDATA[文化教育-焦点新闻]]></title><image><title><![CDATA[文化教育]]></title><link>http://edu.sina.com.cn/</link><url>http://www.sinaimg.cn/edu/images/jy01.gif</url></image><description><![CDATA[文化教育-焦点新闻]]></description><link>http://edu.sina.com.cn/rss/index.html</link><language>zh-cn</language><generator>WWW.SINA.COM.CN</generator><ttl>5</ttl><copyright><![CDATA[Copyright 1996 - 2008 SINA Inc. All Rights Reserved]]></copyright><pubDate>Tue, 26 Feb 2008 16:50:02 GMT</pubDate><category><![CDATA[]]></category><item><title><![CDATA[视频：新加坡旅游局官员新浪谈新加坡留学]]></title><link>http://video.sina.com.cn/edu/news/2008-02-26/19082242.shtml</link><author>WWW.SINA.COM.CN</author><guid>http://video.sina.com.cn/edu/news/2008-02-26/19082242.shtml</guid><category><![CDATA[文化教育-焦点新闻]]></category><pubDate>Tue, 26 Feb 2008 11:08:17 GMT</pubDate><comments>http://comment4.news.sina.com.cn/comment/comment4.html?channel=wj&amp;newsid=352-1-124314</comments><description><![CDATA[　　2008年第十三届中国国际教育巡回展将于2008年3月1日至3月16日于北京、大连、西安、重庆、上海、长沙、广州举办。届时将有来自超过27个国家和地区的350多所院校参加，为我国学生提供一个全面而规范的海外留学的咨询平台。作为教育展览会的网络合作伙伴，为了更好的服务网....]]></description></item><item><title><![CDATA[会计职称考试高效复习：14招教你提高注意力]]></title>	<link>http://edu.sina.com.cn/zgks/2008-02-26/1735124312.shtml</link><author>WWW.SINA.COM.CN</author><guid>http://edu.sina.com.cn/zgks/2008-02-26/1735124312.shtml</guid><category><![CDATA[文化教育-焦点新闻]]></category><pubDate>Tue, 26 Feb 2008 09:35:25 GMT</pubDate><comments>http://comment4.news.sina.com.cn/comment/comment4.html?channel=wj&amp;newsid=352-1-124312</comments><description><![CDATA[　　保持良好的注意力，是大脑进行感知、记忆、思维等认识活动的基本条件。在我们的学习过程中，注意力是打开我们心灵的门户，而且是唯一的门户。门开得越大，我们学到的东西就越多。而一旦注意力涣散了或无法集中，心灵的门户就关闭了，一切有用的知识信息都无法进入。正因为如此....]]></description></item>	</channel>");
        xmlString.append("</rss>\n");
      	//返回查询结果
      	xmlUtils.showXMLPage(res,xmlString.toString());
    }else
    if(cmdACT.equals("bookOrder")){
	  	  // Filters book_new to titles whose catalogue entry was created within the last days
	  	  // days, with optional class-number and column prefix filters; all three values are bound
	  	  // as parameters.
	  	  String classno = req.getParameter("classno"); //分类号
		  String days = req.getParameter("days");       //时间段
		  String col1 = req.getParameter("col1");
		  String val1 = req.getParameter("val1");
		  String categorydesc = "";
		  String filter = "";
		  String vsql = "";

		  //加入过滤查询新书条件
		   filter = "a.cataname in (select c.cataname from catalog_new c where TO_CHAR(c.createdate,'YYYY-MM-DD') <= TO_CHAR(SYSDATE,'YYYY-MM-DD') and c.createdate >= (SYSDATE - ?))";
		   // An empty parameter is treated like a missing one, so neither its condition nor its
		   // placeholder is added.
		   boolean hasClassno = classno!=null && !classno.equals("");
		   //列名不能绑定，只接受普通标识符
		   boolean hasVal1 = val1!=null && !val1.equals("") && col1!=null && col1.matches("\\w+");
		   // Case-insensitive prefix match, so classno K3 matches K30 and k3.1 alike.
		   if (hasClassno)
		     filter += " and upper(a.classno) like upper(?||'%')";
		   if (hasVal1)
			 filter += " and upper(a."+col1+") like upper(?||'%')";

           //拼凑SQL查询语句
           sql="select a.*,a.rowid from book_new a where "+filter+" order by bookrecno";

          xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
          xmlString.append("<rss version=\"2.0\">\n");
          xmlString.append("\t<channel>\n")
                     .append("\t\t<title>到馆新书订阅:</title>\n");
          xmlString.append("\t\t<link>"+reqURI+"</link>\n");
          xmlString.append("\t\t<description>到馆新书目录</description>\n");
          xmlString.append("\t\t<language>zh-cn</language>\n");
          xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
          xmlString.append("\t\t<pubdate>"+new Date().toGMTString()+"</pubdate>\n");
          xmlString.append("\t\t<category>新书列表</category>\n");
          xmlString.append("\t\t<generator>"+reqURI+"</generator>\n");
          xmlString.append("\t\t<ttl>5</ttl>\n");

          pstmt = con.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
          // Placeholders are filled in the order the filter was built: days first, then classno,
          // then val1, each only if its condition was added. The two flags therefore decide both
          // the SQL text and the binding, and must not change in between.
          int paramIndex=1;
          pstmt.setString(paramIndex++,days);
          if (hasClassno)
            pstmt.setString(paramIndex++,classno);
          if (hasVal1)
            pstmt.setString(paramIndex++,val1);
	 	    // Paging works as in the other feeds: at most offset+rows rows, then the cursor is
	 	    // moved to row offset+1.
	 	    pstmt.setMaxRows(offset+rows); 
	 	    try{ 
	 	       pstmt.setFetchSize(rows); 
 	    }catch(SQLException e){ 
 	    //JDBC driver does not support this function 
 	    }    
          rs=pstmt.executeQuery();

	      boolean loop=rs.absolute(offset+1);

          int i=1;
          // Base of the detail-page link, to which each item appends its bookrecno. A plain & is
          // used here because every value in this branch is escaped later with changeXMLToValue.
          rsspath=reqURI.replaceAll(reqPath, "")+"/websearch/bookSearch?cmdACT=detailmarc&xsl=listdetailmarc.xsl&bookrecno=";
          String comments_url="";
          String url_sql = "select LINK_URL from RESOURCE_LINK where LINK_NAME='douban搜索'";
          // DbUtil.sqlSELECT returns a single value as text; -1, an empty string or the word null
          // count as no configured link, and a built-in default URL is used instead.
          comments_url = DbUtil.sqlSELECT(con,url_sql);
          if (comments_url.equals("-1") || comments_url.equals("") || comments_url.equals("null")){
        	  comments_url="http://www.douban.com/isbn/";
          }

          while (loop && rows >=(i++))
          {
          	String bookrecno=rs.getString("BOOKRECNO");
          	String isbn=rs.getString("ISBN");
          	String booktype=rs.getString("BOOKTYPE");
          	rs.getString("LANGUAGE");
          	// Maps type codes 1, 2 and 3 to labels and leaves any other code as it is. A NULL
          	// BOOKTYPE throws NullPointerException, which ends in the outer catch as a
          	// ServletException.
          	if (booktype.equals("1"))
          		booktype = "图书";
          	else if (booktype.equals("2"))
          		booktype = "期刊";
          	else if (booktype.equals("3"))
          		booktype = "媒体";

		    //综合信息描述
		    xmlString.append("\t\t<item>\n");

			 //显示题名
		    xmlString.append("\t\t\t<title>").append(xmlUtils.changeXMLToValue(rs.getString("TITLE"))).append("</title>\n");

			 //链接地址,指向详细页面
		    xmlString.append("\t\t\t<link>").append(xmlUtils.changeXMLToValue(rsspath+bookrecno)).append("</link>\n");
		    //详细信息描述
			StringBuffer strBuf = new StringBuffer();
		    // Builds a tab-separated summary of catalogue name, branch, publisher, ISBN, subject,
		    // price, pages, class number and call number. NULL columns appear as the text null,
		    // and the whole string is escaped once when it is written.
		    strBuf.append("\t")
		          .append(rs.getString("CATANAME"))
		          .append("\t所属分馆:").append(rs.getString("LIBCODE"))
		          .append("\t出版社:").append(rs.getString("PUBLISHER"))
		          .append("\tISBN号:").append(isbn)
		          .append("\t主题:").append(rs.getString("SUBJECT"))
	        	  .append("\t价格:").append(rs.getString("PRICE"))
	        	  .append("\t页数:").append(rs.getString("PAGE"))
	        	  .append("\t分类号:").append(rs.getString("CLASSNO"))
	        	  .append("\t索书号:").append(rs.getString("CALLNO"));

		    xmlString.append("\t\t\t<description>").append(xmlUtils.changeXMLToValue(strBuf.toString())).append("</description>\n");

			 //文献作者,补充题名之用
		    xmlString.append("\t\t\t<author>").append(xmlUtils.changeXMLToValue(rs.getString("AUTHOR"))).append("</author>\n");

			 //分类号，用于条目的分类索引
		    xmlString.append("\t\t\t<category>").append(xmlUtils.changeXMLToValue(rs.getString("CLASSNO"))).append("</category>\n");

			 //评论URL地址,用于评论馆藏资源
		    xmlString.append("\t\t\t<comments>").append(xmlUtils.changeXMLToValue(comments_url+isbn)).append("</comments>\n");

			 //原子系列号,用于条目的编号索引
		    xmlString.append("\t\t\t<guid>").append(xmlUtils.changeXMLToValue(rsspath+bookrecno+"#"+i)).append("</guid>\n");

			 //文献发布日期
		    xmlString.append("\t\t\t<pubDate>").append(xmlUtils.changeXMLToValue(rs.getString("PUBDATE"))).append("</pubDate>\n");

			 //RSS的URL，用于条目的原始信息参考等
		    xmlString.append("\t\t\t<source>").append(xmlUtils.changeXMLToValue(reqURI)).append("</source>\n");

			 //结束items
		    xmlString.append("\t\t</item>\n");
          	// The loop test incremented i before the body ran, so the guid suffixes written above
          	// start at 2 for the first item.
          	loop=rs.next();
          }

          //结束主体内容
          xmlString.append("\t</channel>\n").append("</rss>\n");
          //返回查询结果
          xmlUtils.showXMLPage(res,xmlString.toString());
      }


  }catch(Exception e)
    {
        // Any failure, SQL or otherwise, is rethrown as ServletException carrying only the
        // original's toString text. Listing branches collect their items in memory and send them
        // only at the end, so a failure part-way through a feed sends none of it.
        throw new ServletException(e.toString());
    }finally{
        //释放数据库对象
        try{rs.close();}catch(Exception e){rs=null;}
        // rs or pstmt may still be null if the failure came before they were set, for example when
        // getConnection fails; the resulting NullPointerException is caught so the connection
        // below is still closed.
        try{pstmt.close();}catch(Exception e){pstmt=null;}
        // Runs on every path, including the early returns after a failed login or a bad id, so
        // each request releases the connection it took.
        try {if(con != null && ! con.isClosed()) con.close();} catch(SQLException se) { }
    }
  }

  //DoGet
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
        // GET and POST are handled identically, so the credentials may come from either the query
        // string or a form body.
        processRequest(request, response);
  }

  //DoPost
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
        // Delegates the same way as doGet.
        processRequest(request, response);
  }

  //描述
    public String getServletInfo() {
       return "Short description";
   }

    //数字参数转为SQL数值文本
    private static String sqlNumber(String value)
    {
    	// A missing value becomes the SQL keyword null instead of throwing.
    	if(value==null)
    		return "null";
    	// Parsing and reprinting leaves only an optional minus sign and digits. Text that is not a
    	// whole number, or that exceeds the long range, throws NumberFormatException, which the
    	// caller turns into an error page.
    	return String.valueOf(Long.parseLong(value.trim()));
    }

    //显示错误信息
    private void showError(HttpServletResponse res, String message,String path)
    throws ServletException, IOException
    {
    	// Builds a complete one-item feed, so a feed reader shows the message as an entry. path
    	// serves as the channel link and, with the current time after #, as an item link that
    	// differs from call to call.
    	StringBuffer xmlString = new StringBuffer("");
    	xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
    	xmlString.append("<rss version=\"2.0\">\n");
    	xmlString.append("\t<channel>\n")
            .append("\t\t<title>错误信息</title>\n");
    	xmlString.append("\t\t<description>")
                   .append(message+"</description>\n");
    	xmlString.append("\t\t<link>"+path+"</link>\n");
    	xmlString.append("\t\t<language>zh-cn</language>\n");
    	xmlString.append("\t\t<generator>"+path+"</generator>\n");
    	xmlString.append("\t\t<ttl>5</ttl>\n");
    	xmlString.append("\t\t<copyright>Copyright 2003 Example Corp. All Rights Reserved</copyright>\n");
    	// The channel date is fixed text, while the item below carries the current time.
    	xmlString.append("\t\t<pubDate>Wed, 12 Jul 2006 06:31:49 GMT</pubDate>\n");
    	xmlString.append("\t\t<category />\n");
    	xmlString.append("\t\t<item>\n")
    	           .append("\t\t\t<title>"+"错误信息"+"</title>\n")
    	           .append("\t\t\t<link>"+path+"#"+new Date().toGMTString()+"</link>\n")
    	           .append("\t\t\t<author>"+"系统管理员"+"</author>\n")
    	           .append("\t\t\t<pubDate>"+new Date().toGMTString()+"</pubDate>\n")
    	           .append("\t\t\t<description>"+message+"</description>\n")
    	           .append("\t\t</item>\n");

    	xmlString.append("\t</channel>\n");
    	xmlString.append("</rss>");

    	//返回查询结果
        xmlUtils.showXMLPage(res,xmlString.toString());
    }
}
