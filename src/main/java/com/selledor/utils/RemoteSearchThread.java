/*
 * Runs one search against many remote library centers at the same time and merges their rows and
 * paging totals with the local result into one InXML document. The constructor merges the local
 * result first. doRemoteSearch then starts one thread per center, and all of them share a single
 * Runnable. Each run takes the next center from getOneAddress, rewrites the filter with
 * convertFilter, posts the query through MyHttpConnection, and merges the reply under the object
 * lock with ResultParse. After one shared 30-second wait, searchClosed blocks any later remote
 * merge, and getStrResult builds the header, rows, NAVBAR and CENTERINFO.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import com.selledor.clusterloan.MyUrlEncode;

/**
 * 多线程并发式远程检索
 * 输入：Properties selP;	String[][] otherCenter;
 *	String[][] otherCenter = new String[n][6]  
 *	otherCenter记录远程馆信息列表，二维数组每行信息的排列为{中心号,馆代号,URLPATH,是否参加联合检索(true,false),总页数(空串表示未知),"馆名"},*
 * 输出：mergResult(null,selfXML)将第一次查询结果放入总结果列表
 *getStrResult()输出整个总结果（InXML类型）
 */

public class RemoteSearchThread {
	private Properties selProperties;//查询参数,属性表
	private String[][] centerInfo;//二维数组：馆信息：每个节点的长度应该至少为6，分别是：centerCode,centerlibSel,URLPATH,iscenterfastsearch,Centertotalpages,centername
	/**
	 * Shared cursor into centerInfo; it is advanced only inside the synchronized getOneAddress.
	 */
	private int addressNumber = 0 ;//To point to the next address for visitting
	/**
	 * Each merge appends its rows after a newline; while this stays empty, getStrResult returns an
	 * empty buffer.
	 */
	private String returnRowXML = "";//初始化null会出错
	private int	returnTotalrows	= 0;
	private int returnPagerows	= 0;
	private int	returnPages = 0;
	private int	returnCurpage = 0;
	/**
	 * Text before "<ROWSET>" from the first merged reply that has one.
	 */
	private String xmlHead = "";
	
	private StringBuffer centerInfoXMl = new StringBuffer();//记录远程馆信息列表，每个节点记录一个馆的信息，其内容为{中心号,馆代号,URLPATH,是否参加联合检索(true,false),总页数,"馆名"}	
	/**
	 * Once set, mergResult drops remote results; the local merge, which has p null, is not
	 * affected.
	 */
	private boolean searchClosed = false;//等待结束后不再合并远程馆结果
	
/**
 * 构造函数
 */
	public RemoteSearchThread(Properties selP,String[][] otherCenter,String selfXML){
		this.selProperties = selP;		
		this.centerInfo = otherCenter;				
		this.mergResult(null,selfXML);		
	}	
	
/**
 * 获得输出的字符串	
 * @return StringBuffer	格式:InXML类型
 */
	public StringBuffer getStrResult(){
		if (xmlHead.equals("")||returnRowXML.equals("")){return new StringBuffer();} //没有第一次检索的结果 
		
		String totalRows = (String)(this.selProperties.get("totalRows"));//是否有统计结果
		// A non-empty totalRows property replaces the summed row count, e.g. "250" gives TOTALROWS
		// 250 whatever the centers returned.
		if (!totalRows.equals("")){if (returnTotalrows < Integer.parseInt(totalRows)){}
			returnTotalrows = Integer.parseInt(totalRows);//用户传进来的总结果为合法数据
		}
		String totalPages = (String)(this.selProperties.get("totalPages"));//是否有统计结果
		if (!totalPages.equals("")){
			if (returnPages < Integer.parseInt(totalPages)){}
			returnPages = Integer.parseInt(totalPages);
			// Rows recorded during merges are dropped and rebuilt from centerInfo, so each
			// totalpages column then shows the caller's input value, not the computed one.
			centerInfoXMl = new StringBuffer();//清空
			this.mergCenterInfoXMl();
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(xmlHead)
		  .append("<ROWSET>")
				.append(this.returnRowXML)
				.append("<NAVBAR>")
					.append("<TOTALROWS>")
						.append(this.returnTotalrows)
					.append("</TOTALROWS>")
					.append("<PAGEROWS>")
						.append(this.selProperties.get("raws"))//每页结果数
					.append("</PAGEROWS>")
					.append("<PAGES>")
						.append(this.returnPages)
					.append("</PAGES>")
					.append("<CURPAGE>")
						.append(this.returnCurpage - 1)
					.append("</CURPAGE>")
				.append("</NAVBAR>")
			.append(getCenterInfXML())
		.append("</ROWSET>");
		return sb;
	}
	
	private StringBuffer getCenterInfXML(){
		return new StringBuffer().append("<CENTERINFO>").append(this.centerInfoXMl).append("</CENTERINFO>");
	}
	
	
	/**
	 * 提供每个馆自己的查询路径
	 * @return String 
	 * 格式为接收检索结果的网址
	 */	
	private String getQueryPath(String urlpath){
		return urlpath + "/bookSearch";
	}
	
	/**
	 * 提供每个馆自己的查询参数
	 * @return Properties 
	 */
	private synchronized Properties	getOneAddress(){
		// Past the last row it returns empty properties and does not advance. Each row needs at
		// least six columns.
		Properties p = new Properties();
		if (addressNumber < this.centerInfo.length){
			p.setProperty("centerAddress",this.centerInfo[addressNumber][0]);
			p.setProperty("centerLibSel",this.centerInfo[addressNumber][1]);
			p.setProperty("urlpath",this.centerInfo[addressNumber][2]);
			p.setProperty("queryPath",getQueryPath(this.centerInfo[addressNumber][2]));
			p.setProperty("iscenterfastsearch",this.centerInfo[addressNumber][3]);
			p.setProperty("totalpages",this.centerInfo[addressNumber][4]);
			p.setProperty("centerName",this.centerInfo[addressNumber][5]);
			addressNumber++;
		}
		
		return p;
	}	
	
	/**
	 * 在这里转换查询参数
	 * 去掉filter中的 AND (libcode:...) 部分，并加上 libsel
	 */
	private synchronized String convertFilter(String filter,String libsel){
		//原始的Query String例如:
	 	//(title:电子计算机 txtinfo:电子计算机 author:电子计算机 subject:电子计算机 keyword:电子计算机) AND (date:{9000 TO 9999}) AND (year:4)  AND (libcode:图书馆 AND (libcode:ALIB))
		//1.拼接libsel
		if(libsel.compareTo("") != 0){
			libsel = " AND " + libsel;
		}
		//2.重构filter
		String beforeStr,afterStr = "";
		beforeStr = "AND (libcode:"; afterStr = ")";
		// The test is "> 0", so a libcode clause at the very start of the filter is not matched,
		// and libsel is just appended.
		if (filter.indexOf(beforeStr) > 0 ){
			// Skips "AND " and finds the end of the balanced libcode group, then keeps the text
			// after it. Example: "(t:x) AND (libcode:A AND (libcode:B)) AND (y:4)" with libsel
			// "(libcode:C)" becomes "(t:x)  AND (libcode:C) AND (y:4)".
			String xxTmp = filter.substring(clauseEnd(filter,filter.indexOf(beforeStr) + "AND ".length()));
			if ( xxTmp.indexOf(" AND (") > -1 ){
				xxTmp = xxTmp.substring(xxTmp.indexOf(" AND ("));
				filter = filter.substring(0,filter.indexOf(beforeStr))  + libsel + xxTmp;
			}
			else{
				// With no later " AND (" clause, everything from the libcode clause on is replaced
				// by libsel; an empty libsel only removes it.
				filter = filter.substring(0,filter.indexOf(beforeStr)) + libsel;
			}
		}
		else{
			filter = filter + libsel;
		}
		return filter;
	}
	
	/**
	 * Counts parenthesis depth from open and returns the index just past the matching ")". For
	 * "(a(b))x" with open 0 it returns 6; with no match it returns s.length().
	 */
	private int clauseEnd(String s,int open){
		int depth = 0;
		for (int i = open; i < s.length(); i++){
			if (s.charAt(i) == '('){depth++;}
			else if (s.charAt(i) == ')' && --depth == 0){return i + 1;}
		}
		return s.length();
	}
	
	
	/**
	 *合并结果
	 */
	private synchronized void mergResult(Properties p,String centerXML){
		// Held under the same lock as the searchClosed update, so no remote merge can begin after
		// the wait ends.
		if (p != null && searchClosed){return;}
		ResultParse rs = new ResultParse(centerXML,p);
		
		// Current page and header come from the first merge that yields them; zero or empty values
		// let a later reply fill them in.
		if (this.returnCurpage == 0){this.returnCurpage = rs.getCurpage();} //以响应最快的为测试依据
		if (this.xmlHead.equals("")){this.xmlHead = rs.getXmlHeader();}
		int totalCenterRows = rs.getTotalrows();
		int totalCenterPages = rs.getPages();
		
		if (p != null){//不是本馆第一次检索的结果
			String totalpagesStr = (String)p.get("totalpages");
			if (!totalpagesStr.equals("")){
				// A known page count from the caller overrides the one parsed from the reply.
				// Example: center A parses 25 rows at 10 per page, giving 3; center B carries "5".
				// returnPages ends as 5.
				totalCenterPages = Integer.parseInt(totalpagesStr);
			}
		}
		if (totalCenterPages > this.returnPages){this.returnPages = totalCenterPages;}//记录最大的远程馆的总页数
		
		this.returnRowXML = this.returnRowXML + "\n" + rs.getRowContents() ;
		this.returnTotalrows = this.returnTotalrows + totalCenterRows;
		
		if (p != null){//不是本馆第一次检索的结果
		String totalpagesStr = (String)p.get("totalpages");
		// Only centers on their first search, with an empty totalpages, are recorded in
		// CENTERINFO, and the recorded value is the page count just computed.
		if (totalpagesStr.equals("")){//第一次检索结果，用做记录每个远程馆信息，以后每个馆不需要记录
		this.centerInfoXMl.append("<ROW>")
				.append("<CENTERCODE>").append(p.getProperty("centerAddress")).append("</CENTERCODE>")
				.append("<centerLibSel>").append(p.getProperty("centerLibSel")).append("</centerLibSel>")
				.append("<URLPATH>").append(p.getProperty("urlpath")).append("</URLPATH>")
				.append("<iscenterfastsearch>").append(p.getProperty("iscenterfastsearch")).append("</iscenterfastsearch>")
				.append("<totalpages>").append(totalCenterPages).append("</totalpages>")
				.append("<CENTERNAME>").append("<![CDATA[").append(p.getProperty("centerName")).append("]]>").append("</CENTERNAME>")
		 		.append("</ROW>");
		}
		}

	}
	
	private synchronized void mergCenterInfoXMl(){//用完用户传来的总结果，最后合并所有馆的结果
		for (int i=0;i<this.centerInfo.length;i++){
		this.centerInfoXMl.append("<ROW>")
				.append("<CENTERCODE>").append(this.centerInfo[i][0]).append("</CENTERCODE>")
				.append("<centerLibSel>").append(this.centerInfo[i][1]).append("</centerLibSel>")
				.append("<URLPATH>").append(this.centerInfo[i][2]).append("</URLPATH>")
				.append("<iscenterfastsearch>").append(this.centerInfo[i][3]).append("</iscenterfastsearch>")
				.append("<totalpages>").append(this.centerInfo[i][4]).append("</totalpages>")
				.append("<CENTERNAME>").append("<![CDATA[").append(this.centerInfo[i][5]).append("]]>").append("</CENTERNAME>")
		 		.append("</ROW>");
		}
	}
	
	
	/**
	 * 获取总页数
	 */
	private synchronized int getTotalPages(String totalRows) {
		// Empty or null inputs give 0 pages instead of a parse.
		String raws = (String)this.selProperties.get("raws");
		if (raws.equals("")){return 0;}
		if (totalRows == null){return 0;}
		if (totalRows.equals("")){return 0;}
		int onePageRow = Integer.parseInt(raws);
		int totalRowNum = Integer.parseInt(totalRows);
		return getTotalPages(totalRowNum,onePageRow);
	}
	
	/**
	 * 获取总页数:
	 */
	private synchronized int getTotalPages(int totalRows,int onePageRows) {
		// Rounds up: 25 rows at 10 per page gives 3, 20 gives 2; a page size of 0 gives 0.
		if(onePageRows ==0){
			return 0;
		}		
		if(totalRows%onePageRows == 0)
		   return totalRows/onePageRows;
		else
		   return totalRows/onePageRows + 1;
	}
	


	Runnable runnable = new Runnable(){
		public void run(){
			String xmlString = "";
			Properties p = getOneAddress();
			String iscenterfastsearch = (String)p.get("iscenterfastsearch");
			// Skipped centers return without merging, so they add no rows, totals or CENTERINFO
			// entry.
			if (iscenterfastsearch.equals("false") || iscenterfastsearch.equals("")){return;}
			
			String centerLibSel = (String)p.get("centerLibSel");
			String filter = (String)(selProperties.get("filter"));//查询参数
			if(centerLibSel.compareTo("") == 0){return;}
			// The all-libraries marker removes the libcode clause, so the whole center is
			// searched.
			if (centerLibSel.compareTo("{{=||ALLLIB||=}}") == 0){
				filter = convertFilter(filter,"");//选择所有馆将去掉查询串中的馆代号标记
			}
			else{
				filter = convertFilter(filter,centerLibSel);//不是选中全部馆，转换查询串,只查所选的馆
			}
			String totalpagesStr = (String)p.get("totalpages");
			int pageNo = Integer.parseInt((String)selProperties.get("pageNo"));
			if (!totalpagesStr.equals("")){//不是第一次检索的结果
				int totalpages = Integer.parseInt(totalpagesStr);
				if (pageNo > totalpages){
					// A requested page beyond this center's known page count merges an empty
					// reply. No rows are added, but the center's page count still counts toward
					// the maximum.
					mergResult(p,"");
					return;
				}
			}
		
		    MyUrlEncode myurl = new MyUrlEncode((String)p.get("queryPath"));
			
			myurl.setParameter("cmdACT","list");
			myurl.setParameter("raws",(String)selProperties.get("raws"));//一页显示多少条文献记录
			myurl.setParameter("pageNo",pageNo + "");
			myurl.setParameter("searchSign",(String)selProperties.get("searchSign"));//索引页
			myurl.setParameter("xsl","Book_List.xsl");//传送参数过去
			myurl.setParameter("classno",(String)selProperties.get("classno"));
			myurl.setParameter("filter",filter);//查询参数
			myurl.setParameter("sortSign",(String)selProperties.get("sortSign"));//排序索引
			myurl.setParameter("orderSign",(String)selProperties.get("orderSign"));//asc or desc排序索引

			try{
				MyHttpConnection mycon = new MyHttpConnection("POST",myurl.getBaseUrl(),myurl.getQuery("utf-8"));
				xmlString = mycon.getText("utf-8");
			}finally{
				// The finally block runs even if the request throws; since getText returns "" on
				// failure, a failed center merges an empty result.
				if (xmlString != null){
					mergResult(p,xmlString);
				}
			}
		}
	};
	
	//检索方法
	/**
	 * 多线程同步并发式
	 */
	public void doRemoteSearch(){
		
		int totalThread = this.centerInfo.length;
		Thread[] threads = new Thread[this.centerInfo.length];
		for(int i=0;i<totalThread;i++){
			threads[i] = new Thread(runnable, "threadName_" + i);
			threads[i].setPriority(6);
			threads[i].start();
		}
		//每个馆最多等待30秒
		long deadline = System.currentTimeMillis() + 1000*30;
		// The floor of 1 ms keeps the join bounded once the deadline has passed, because join(0)
		// would wait with no limit and a negative value throws.
		for(int i = 0;i<totalThread;i++){
			try {
				// All centers run at once and share one wait of up to 30 seconds.
				threads[i].join(Math.max(1, deadline - System.currentTimeMillis()));
			}catch(InterruptedException e) {
				System.out.println("Main thread Interrupted" + e.toString());
			}
		}
		//超时后还不返回结果的，不再合并其结果
		synchronized (this){searchClosed = true;}
		for(int i = 0;i<totalThread;i++){	
			// Any thread still alive after the wait is interrupted and its late result is not
			// merged, so its center may be missing from the result.
			if (threads[i].isAlive()){//in case the thread has terminated
				threads[i].interrupt();
			}	
		}
		
		for(int i=0;i<totalThread;i++){
			threads[i] = null;
		}
		threads = null;
	}
	

	
	  /**
	   * Pulls fields out of a reply by plain substring search between fixed tags, not with an XML
	   * parser. It is built inside mergResult, which already holds the outer lock, so its call to
	   * the synchronized getTotalPages re-enters that lock.
	   */
	  private class ResultParse{
	  	private String xmlStr;
	  	private int totalrows = 0;
		private int pagerows = 0;
		private int pages = 0;
		private int curpage = 0;
		private String rowContents ="";
		private String otherInfo = "";
		private String senterAddress = "";
		public ResultParse(String xmlString,Properties p){
			this.xmlStr = xmlString;
			if (p != null){
				// This code is inserted into each row tag, e.g. "<ROW cnt=" becomes "<ROW
				// code=\"C1\" cnt=".
				senterAddress = p.getProperty("centerAddress");
			}
			else{
				senterAddress = "localhost";
			}
			this.doParse();
			
		}
		
		public String getRowContents(){
			return rowContents;
		}
		
		public String getOtherInfo(){
			return this.otherInfo;
		}
		
		public int getTotalrows(){
			return this.totalrows;
		}
		
		public int getPagerows(){
			return this.pagerows;
		}
		
		public int getPages(){
			return this.pages;
		}
		
		public int getCurpage(){
			return this.curpage;
		}

		public String getXmlHeader(){//区分出第一个馆的xml头
			if (this.xmlStr.indexOf("<ROWSET>") > -1){
				return this.xmlStr.substring(0,this.xmlStr.indexOf("<ROWSET>"));
			}else{
				return "";
			}
			
		}
		
		private void doParse(){
			int flag = 0;
			String flagStr_start,flagStr_end;
			String tmpString = "";
			flagStr_start = "<ROWSET>";
			flagStr_end = "<NAVBAR>";
			if ((flag=this.xmlStr.indexOf(flagStr_start)) > -1){
				// Rows are the text between "<ROWSET>" and "<NAVBAR>", so a reply with "<ROWSET>"
				// needs a "<NAVBAR>" after it.
				rowContents = this.xmlStr.substring(flag + flagStr_start.length(),this.xmlStr.indexOf(flagStr_end));
				if (rowContents.indexOf("<ROW cnt=") > -1){
				rowContents = rowContents.replaceAll("<ROW cnt=","<ROW code=\"" + this.senterAddress + "\" cnt=");//这里得到了远程馆的记录行
				}
			}
				
			flagStr_start = "<SESSION>";
			flagStr_end = "</ROWSET>";
			if ((flag=this.xmlStr.indexOf(flagStr_start)) > -1){
				otherInfo = this.xmlStr.substring(flag,this.xmlStr.indexOf(flagStr_end));
			}
			
			flagStr_start = "<TOTALROWS>";
			flagStr_end = "</TOTALROWS>";
			if ((flag=this.xmlStr.indexOf(flagStr_start)) > -1){
				tmpString = this.xmlStr.substring(flag + flagStr_start.length(),this.xmlStr.indexOf(flagStr_end));
				totalrows = Integer.parseInt(tmpString);
			}
			
			flagStr_start = "<PAGEROWS>";
			flagStr_end = "</PAGEROWS>";
			if ((flag=this.xmlStr.indexOf(flagStr_start)) > -1){
				tmpString = this.xmlStr.substring(flag + flagStr_start.length(),this.xmlStr.indexOf(flagStr_end));
				pagerows = Integer.parseInt(tmpString);
			}
			// Pages are derived from the parsed totals, not read from the reply's PAGES element.
			pages = getTotalPages(totalrows,pagerows);
			
			flagStr_start = "<CURPAGE>";
			flagStr_end = "</CURPAGE>";
			// CURPAGE is searched only within the SESSION span, so a reply without SESSION leaves
			// curpage 0.
			if ((flag=this.otherInfo.indexOf(flagStr_start)) > -1){
				tmpString = this.otherInfo.substring(flag + flagStr_start.length(),this.otherInfo.indexOf(flagStr_end));
				curpage = Integer.parseInt(tmpString);
			}
			
		}
	}
	  
	  /**
	   * Sends the request as soon as it is built: the query string is written as the request body
	   * and the response stream is kept. On a connection error the message is printed and the
	   * stream stays null.
	   */
	  public class MyHttpConnection{
	  	private final String default_method = "POST";
	  	private final String default_charset = "ISO-8859-1";
		private InputStream resultStream = null;
		public MyHttpConnection(String method,String baseUrlStr,String queryStr){
			if (method == null || method.equals("")){method = default_method;}
			this.doConnection(method,baseUrlStr,queryStr);
		}
		private void doConnection(String method,String baseUrlStr,String queryStr){
			try{
				URL url = new URL(baseUrlStr);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();				
				connection.setRequestMethod(method);
				connection.setDoOutput(true);
				PrintWriter outt = new PrintWriter(connection.getOutputStream());
				outt.print(queryStr);
				outt.close();
				resultStream = connection.getInputStream();
			}catch(MalformedURLException me){
				System.out.println("MalformedURLException" + me.toString());
			}catch(IOException ie){
				System.out.println("IOException" + ie.toString());
			}
		}
		public InputStream getInputStream(){
			return resultStream;
		}
		public String getText(String charset){
			if(charset == null || charset.equals("")){charset = this.default_charset;}
			// With no stream, for example after a failed connection, the text is empty.
			if (this.resultStream == null){return "";}
			StringBuffer sb = new StringBuffer();
			try{
				 BufferedReader in = new BufferedReader(new InputStreamReader(resultStream,charset));
		
				 String line;
				 while ((line = in.readLine()) != null)
				 {
					 // Line ends are dropped, so multi-line replies come back as one line.
					 sb.append(line);
				 }
				 in.close();
				 return sb.toString();
			}catch(UnsupportedEncodingException ue){
				System.out.println("不支持字符集的异常:" + ue.toString());
			}catch(IOException ie){
				 System.out.println("I/O异常:" + ie.toString());
			}
			return "";
		}
	}
	
	  
	  /**
	   * Builds a request to the local search address with a repeated parameter, a long parameter
	   * name and the usual list parameters, then prints the reply text.
	   */
	  private void testHttpConnection(){
		  MyUrlEncode myurl = new MyUrlEncode("http://localhost:80/interlib/websearch/bookSearch");
			
			for (int i=0;i<409;i++){
				myurl.setParameter("e1dddeeesse","acdddd");
			}
		  
			String tmpStr = "e1dddeeesseddddddddddddddddddddddddddddddddddddssssssssdddddssssdddd";
			myurl.setParameter(tmpStr + tmpStr + tmpStr + tmpStr ,"");
			myurl.setParameter("cmdACT","list");
			myurl.setParameter("raws","10");
			myurl.setParameter("pageNo","1");
			myurl.setParameter("searchSign","");//索引页
			myurl.setParameter("xsl","Book_List.xsl");//传送参数过去
			myurl.setParameter("classno","");			
			myurl.setParameter("filter","(title:图书馆)");//查询参数
			myurl.getURL("utf-8");
			MyHttpConnection mycon = new MyHttpConnection("POST",myurl.getBaseUrl(),myurl.getQuery("utf-8"));
			System.out.println(mycon.getText("utf-8"));

	  }

	  
	public static void main(String[] args) {
		String[][] sss = new String[1][7];
		sss[0][0] = "centerCode" + 0;
		sss[0][1] = "{{=||ALLLIB||=}}";
 		sss[0][2] = "localhost";
 		sss[0][3] = "80";
 		sss[0][4] = "true";
 		sss[0][5] = "10";
 		sss[0][6] = "我的爱";
		Properties tmpP = new Properties();		
		tmpP.put("filter","(title:图书馆)");
		tmpP.put("raws","10");
		tmpP.put("pageNo","1");
		tmpP.put("searchSign","");//索引页
		tmpP.put("xsl","BookList.xsl");//传送参数过去
		tmpP.put("classno","");
		tmpP.put("linkLable","");
		Date old = new Date();
		long t1 = old.getTime();
		// "<ROWSET/ROW>" has no "<ROWSET>" tag, so the local merge adds no header or rows, and the
		// header comes from the first remote reply.
		RemoteSearchThread rs = new RemoteSearchThread(tmpP,sss,"<ROWSET/ROW>");
		rs.doRemoteSearch();
		System.out.println(rs.getStrResult());
		
		Date new_t = new Date();
		long t2 = new_t.getTime();
		System.out.println("总计耗时:" + (t2-t1));
	}
	
  }
