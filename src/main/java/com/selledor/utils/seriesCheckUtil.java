/*
 * Handles periodical check-in: it lists a book's orders and each order's per-issue check rows, and
 * it creates, edits, receives, stops, suspends, marks lost, cancels, deletes and merges those
 * issues, keeping the ser_vol volume rows and ser_order orders behind them in step. An instance
 * carries the library code, the operator and a paraUtil, and setParaUtil must run before
 * setLibCode or any method that lists parameters. Most changing methods build SQL text, run it
 * through DbUtil.batchDML, write log entries through UserSession.log and the allocation loggers,
 * call updateVolFromCheck, and then return listCheck1's XML for the order. Replies from
 * DbUtil.sqlSELECT are parsed by splitting columns on ]] and rows on [[, and a reply of -1 is
 * treated as a failed lookup. updateVols, insertChecks, insertVols and updateIntendDate regenerate
 * an order's issues, and they keep checks and volumes aligned by giving both the same seqnum
 * values.
 */
package com.selledor.utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/** <p>Title: seriesCheckUtil.java</p> 
 *  <p>Description: 期刊到馆</p> 
 */
public final class seriesCheckUtil {
	
	/**
	 * <p>
	 * Description: 所属分馆
	 * </p>
	 * 
	 */
	private String sLibCode = "999";
	
	/**
	 * <p>
	 * Description: 操作员
	 * </p>
	 * 
	 */
	private String sOP = "admin";
	
	/**
	 * <p>
	 * Description: 参数工具
	 * </p>
	 * 
	 */
	private paraUtil parautil = null;
	

	public void seriesCheckUtil() {
	}

	/**
	 * 获取当前年
	 * @return 
	 */
	private String getOrdyear() {
		// Uses the application server's clock and default time zone, not the database SYSDATE that
		// the rest of the class uses for dates, so near a year boundary the two can differ.
		GregorianCalendar passage = new GregorianCalendar();
		return String.valueOf(passage.get(Calendar.YEAR));
	}
	
	/**
	 * <p>设置期刊参数工具</p>
	 */
	public void setParaUtil() {
		// Must be called before setLibCode and before any list or request method, because parautil
		// starts as null and those methods dereference it.
		parautil = new paraUtil();
	}

	/**
	 * <p>设置所属分馆</p>
	 * @param lib                                所属分馆代码
	 */
	public void setLibCode(String lib) {
		sLibCode = lib;
		// Forwards the code to parautil so that its parameter lists and the rows this class writes
		// refer to the same library; if setParaUtil has not run yet this line throws
		// NullPointerException.
		parautil.setLibCode(lib);
	}

	/**
	 * <p>设置帐号</p>
	 * @param op                                 当前帐号
	 */
	public void setOP(String op) {
		// sOP is written as checkman by the bulk status changes (receive, stop, suspend, lose,
		// cancel, merge) and is echoed as OP in the request replies.
		sOP = op;
	}

	/***********************************************************************
	 * listOrder: 列出订单列表：当前分馆的订单列表
	 * 
	 * @param con  Connection 数据库连接
	 * @param bookrecno String 书目记录号
	 * @return String 订单列表xml
	 * @throws SQLException                      sql异常
	 ***********************************************************************/
	public String listOrder(Connection con, String bookrecno) throws SQLException {
		String libcode = sLibCode;
        String userid=sOP;
        // 订单集中验收：默认验收馆藏地及是否只显示该馆藏地的订单
        String isOnlyshowchecklocal="0";
        String defaultchecklocal="";

		String xmlString = "";
		
        String tmpSql="";
        boolean isshowCheck=false;
        try {
            // Reads the current login's acceptance settings. The first column is the default check
            // location, and the second is a flag where 1 limits the list to orders with that
            // location.
            tmpSql="select defaultchecklocal,isonlyshowchecklocal from p_ser_para where loginid='"+userid+"'";
            String str=DbUtil.sqlSELECT(con, tmpSql);
            // An empty or -1 reply keeps the defaults, so a login with no settings row sees every
            // order of the book for this library.
            if(str.equals("")==false&&str.equals("-1")==false){
                String array[]=str.split("]]");
                // Both parts are needed. With only one part, for example when String.split drops
                // an empty trailing flag, the defaults are kept.
                if(array.length>1){
                    defaultchecklocal=array[0].trim();
                    isOnlyshowchecklocal=array[1].trim();
                }
            }
        } catch (Exception e) {
            // Any failure here is only printed, and the listing goes on unfiltered with the
            // defaults.
            System.out.println("seriesCheckUtil.listOrder异常，sql:"+tmpSql);
        }
		// The settings query above runs even when bookrecno is null; this check only keeps a null
		// id out of the order query and returns an empty string instead of a RETURN document.
		if (bookrecno == null) {
			return xmlString;
		}

		// Only order types 0, 1 and 2 of this library's orders are listed; bookrecno is inserted
		// without quotes, so it must be a numeric id.
		String sql = "SELECT bookrecno,orderrecno,vendorno,ordyear,memoinfo,checklocal  FROM ser_order "
				+ " WHERE libcode = '" + libcode	+ "'" + " AND bookrecno =" 
				+ bookrecno+" and ordertype in(0,1,2)";
		// The location filter is added only when a default location exists and the flag is exactly
		// 1. ISSHOWCHECK tells the caller whether the list was narrowed this way.
		if(defaultchecklocal.equals("")==false&&isOnlyshowchecklocal.equals("1")){
		    sql+=" and checklocal='"+defaultchecklocal+"'";
		    isshowCheck=true;
		}
		// xmlQuery returns the rows as XML text, which is wrapped unchanged, apart from its
		// header, inside ORDERLIST.
		xmlString = DbUtil.xmlQuery(con, sql);
	
		// bareXML removes everything before <ROWSET, so the rowset can be nested inside the
		// ORDERLIST element.
		String ret = "<RETURN><BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
				+ "<LIBCODE>" + libcode + "</LIBCODE>" + "<ORDERLIST>"
				+ bareXML(xmlString) + "</ORDERLIST>"
				+ "<ISSHOWCHECK>"+ isshowCheck + "</ISSHOWCHECK>"
				+ "</RETURN>";
			
		return ret;
	}
	
	/***********************************************************************
	 * listCheck: 列出订单记到
	 * @param con Connection                 数据库连接		
	 * @param orderrecno String              订单号
	 * @return String                        记到列表xmlstring
	 * @throws SQLException                  sql异常
	 ***********************************************************************/
	public String listCheck(Connection con, String orderrecno)
			throws SQLException {
		String libcode = sLibCode;

		String xmlString = "";
		// A null order id returns an empty string rather than a RETURN document, and callers
		// receive that value unchanged.
		if (orderrecno == null) {
			return xmlString;
		}

		// The rows are sorted by seqnum, so insertions, attachments and supplements with
		// fractional seqnums appear between the regular issues, and the last-memo extraction below
		// picks the highest seqnum.
		String sql = "SELECT bookrecno,checkrecno,copies,ordernum,seqnum, year,vol,serno,nosum,singleprice, "
				+ "mergesign,mergerecno,attachment, to_char(checkdate,'YYYY-MM-DD') checkdate, checkman,"
				+ "regstate,liblocal,memoinfo,to_char(INTENDDATE,'YYYY-MM-DD') intenddate"
				+ " FROM ser_check"
				+ " WHERE libcode = '"
				+ libcode	+ "'" 
				+ " AND orderrecno =" + orderrecno
				+" ORDER BY seqnum";

		xmlString = DbUtil.xmlQuery(con, sql);

		// The library code list and this library's location list are returned with the checks so
		// that the check-in form can offer allocation choices.
		String libcode_all = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list
		// 返回订单的复本分配情况和备注信息，供记到界面查看
		String orderlocal = DbUtil.sqlSELECT(con,
				"select copies,local,MEMOINFO,ordyear,singleprice from ser_order where orderrecno="
						+ orderrecno);
		String copies="";
		String memoinfo = "";
		String ordyear="";
		String singleprice="";
		// A -1 reply is treated as a failed lookup and leaves ORDERLOCAL, COPIES and the other
		// order fields empty.
		if (orderlocal != null && orderlocal.equals("-1") == false) {
			// String.split drops trailing empty strings, so the array length shows how many of the
			// last columns came back empty. Each branch copies only the columns present and leaves
			// the rest at their empty defaults.
			String tmpArr[] = orderlocal.split("]]");
				if(tmpArr.length==3)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					memoinfo = tmpArr[2];
				}
				else if(tmpArr.length==1)
				{
					copies=tmpArr[0];
					
				}
				else if(tmpArr.length==4)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					memoinfo = tmpArr[2];
					ordyear=tmpArr[3];
				}
				else if(tmpArr.length==5)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					memoinfo = tmpArr[2];
					ordyear=tmpArr[3];
					singleprice=tmpArr[4];
				}
		} else {
			orderlocal = "";
		}

		try {
			// The order memo goes through xmlUtils.formatXML before it is placed inside MEMOINFO.
			// If that throws, the error is printed and the unformatted memo is used.
			memoinfo = xmlUtils.formatXML(memoinfo);
		} catch (Exception e) {
			System.out.println("The method listCheck( Connection con , String orderrecno)  for class seriesCheckUtil Throws Exception:" + e);
		}
		
		// 把最后一次记到的备注返回给界面
		String check_memoinfo = "";
		// Takes the text between the last <MEMOINFO> and the last closing tag, which is the memo
		// of the check with the highest seqnum. The 10 added to the start is the length of
		// <MEMOINFO>.
		if (xmlString.lastIndexOf("<MEMOINFO>") != -1) {
			int memoStart = xmlString.lastIndexOf("<MEMOINFO>");
			int memoEnd = xmlString.lastIndexOf("</MEMOINFO");
			check_memoinfo = xmlString.substring(memoStart + 10, memoEnd);
		}
		
		
		// COPIES and ORDERLOCAL carry the order's copy count and allocation beside the check list,
		// so a new check can default to them.
		String ret = "<RETURN><ORDERRECNO>" + orderrecno
				+ "</ORDERRECNO>" + "<LIBCODE>" + libcode + "</LIBCODE>"
				+ "<CHECKLIST>" + bareXML(xmlString) + "</CHECKLIST>"
				+ "<LIBCODEALL>" + libcode_all + "</LIBCODEALL>"
				+ "<LOCALLIST>" + locallist + "</LOCALLIST>" + "<COPIES>"
				+ copies + "</COPIES>" + "<MEMOINFO>" + memoinfo
				+ "</MEMOINFO>" + "<ORDERLOCAL>" + orderlocal
				+ "</ORDERLOCAL>" + "<ORDYERA>"+ordyear+"</ORDYERA>"+"<ORDSINGLEPRICE>"+singleprice
				+"</ORDSINGLEPRICE>"
				+ "<LASTCHECK_MEMOINFO>" + check_memoinfo+ "</LASTCHECK_MEMOINFO>"
				+ "</RETURN>";

		return ret;
	}

	/***********************************************************************
	 * listCheck1: 列出订单记到，日刊按月份筛选
	 * @param con Connection                 数据库连接		
	 * @param orderrecno String              订单号
	 * @param remonth int                    月份，0或13时取当前月，13时不按月筛选
	 * @return String                        记到列表xmlstring
	 * @throws SQLException                  sql异常
	 ***********************************************************************/
	public String listCheck1(Connection con, String orderrecno,int remonth)
			throws SQLException {
		
		// Unlike listCheck, the order lookup also fetches cyclecode and shelfno. cyclecode decides
		// whether the month filter applies, and shelfno is echoed as SHELFNO.
		String libcode_all = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list
		String orderlocal = DbUtil
				.sqlSELECT(con,
						"select copies,local,cyclecode,ordyear,singleprice,MEMOINFO,shelfno from ser_order where orderrecno="
						+ orderrecno);
		
		String copies="";
		String memoinfo = "";
		String ordyear="";
		String singleprice="";
		String cyclecode="";
		String shelfno="";
		if (orderlocal != null && orderlocal.equals("-1") == false) {
			// Trailing empty columns are dropped by split, as in listCheck. The column order
			// differs here: cyclecode is third, the memo sixth and shelfno seventh, so a blank
			// shelfno gives six parts.
			String tmpArr[] = orderlocal.split("]]");
				if(tmpArr.length==3)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					cyclecode = tmpArr[2];
				}
				else if(tmpArr.length==1)
				{
					copies=tmpArr[0];
				}
				else if(tmpArr.length==4)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					cyclecode = tmpArr[2];
					ordyear=tmpArr[3];
				}
				else if(tmpArr.length==5)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					cyclecode = tmpArr[2];
					ordyear=tmpArr[3];
					singleprice=tmpArr[4];
				}
				else if(tmpArr.length==6)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					cyclecode = tmpArr[2];
					ordyear=tmpArr[3];
					singleprice=tmpArr[4];
					memoinfo = tmpArr[5];
				}
				else if(tmpArr.length==7)
				{
					copies=tmpArr[0];
					orderlocal = tmpArr[1];
					cyclecode = tmpArr[2];
					ordyear=tmpArr[3];
					singleprice=tmpArr[4];
					memoinfo = tmpArr[5];
					shelfno = tmpArr[6];					
				}
		} else {
			orderlocal = "";
		}

		// As in listCheck, a failure in formatXML is printed and the raw memo is kept.
		try {
			memoinfo = xmlUtils.formatXML(memoinfo);
		} catch (Exception e) {
			System.out.println("The method listCheck( Connection con , String orderrecno)  for class seriesCheckUtil Throws Exception:" + e);
		}
		
		// remonth selects the month whose daily issues are listed. 0 and 13 both fall back to the
		// current month for the range calculation, and 13 also turns the filter off further down.
		int month=remonth;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// When ordyear is all digits it replaces the current year, so the day ranges and the
		// leap-year choice follow the order's year and not today's.
		Pattern pattern = Pattern.compile("[0-9]*");
		boolean isnum=pattern.matcher(ordyear).matches();
		
		if(isnum){
			year = Integer.parseInt(ordyear);
		}
		
		// Calendar.MONTH counts from 0, hence the plus one that turns it into 1 to 12.
		if (month == 0 || month == 13)
			month = cal.get(Calendar.MONTH)+1;
		
		// Days per month for a common year; February becomes 29 under the Gregorian leap rule on
		// the next line.
		int[] ary = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};// 日期表
		if( (year%4==0 && year%100!=0) || year%400==0 )// 闰年
			ary[1]=29;
		 
		// serno ends as the day of the year of the month's first day, and lastserno as that of its
		// last day, which matches how daily issues are numbered. Example: month 3 in a non-leap
		// year has 31+28=59 days before it, so the range is 60 to 90; in a leap year it is 61 to
		// 91.
		int serno = 0;
		for(int i=0;i<month-1;i++)
			serno +=ary[i];
		//本月第一期与最后一期的期号
		int lastserno=serno+ary[month-1];
		serno = serno+1;
		
		String libcode = sLibCode;
		String xmlString = "";
		if(orderrecno == null)
			return xmlString;
		
		String rowid = "";
		
		// Only daily subscriptions (cyclecode D, in either case) are narrowed to one month, and
		// only when remonth is not 13.
		if(cyclecode.toUpperCase().equals("D")&&remonth!=13){
			//按数字期号查询出错时，逐条取期号的数字前缀进行比较
			String sernosql1="select serno from ser_check where serno>="+serno+" and serno<="+lastserno+" and libcode = '"
			+ libcode + "'" + " AND orderrecno =" + orderrecno;
			String sernoXml=DbUtil.xmlQuery(con, sernosql1);
			// The fallback reads every check of the order in this library together with its rowid,
			// and keeps the rowids whose issue number falls in the day range.
			if(sernoXml.indexOf("ERROR")!=-1){
				String sernosql="select rowid,serno from ser_check where libcode='"+ libcode + "'" + 
				" and orderrecno =" + orderrecno;
				
				Statement stmt = null;
				ResultSet rs = null;
				try {
					stmt = con.createStatement();
					rs  = stmt.executeQuery(sernosql);
					while(rs.next()){
						String sernoStr = rs.getString("serno").trim();
						//^[0-9]*[1-9][0-9]*$为正整数的正则表达式
						if(!sernoStr.matches("^[0-9]*[1-9][0-9]*$")){
							String valStr="";
							// Values that are not plain positive integers are compared by their
							// leading digits, for example 45A is read as 45. Values that start
							// with a non-digit are skipped.
							if(sernoStr.charAt(0)>='0'&&sernoStr.charAt(0)<='9'){
								for(int i=0;i<sernoStr.length();i++){
									if(sernoStr.charAt(i)>='0'&&sernoStr.charAt(i)<='9'){
										valStr+=sernoStr.charAt(i);
									}else{
										break;
									}
								}
								// The leading-digit value has to fall inside the inclusive range
								// to be kept; each rowid is quoted and followed by a comma for the
								// IN list built below.
								if(Integer.parseInt(valStr)>=serno&&Integer.parseInt(valStr)<=lastserno){
									rowid += "'" + rs.getString("rowid") + "',";
								}
							}
						}else{
							// Plain positive integers are compared directly against the same
							// inclusive range.
							if(Integer.parseInt(sernoStr)>=serno&&Integer.parseInt(sernoStr)<=lastserno){
								rowid += "'" + rs.getString("rowid") + "',";
							}
						}
					}
				} catch(Exception e) {
				} finally { 
					try {
						// Only the statement is closed here. Errors while reading are ignored, and
						// whatever rowids were collected before the error are still used.
						if(stmt != null) stmt.close();
					} catch(Exception e) { }
				}
			}
		}
		
		// Base query for the order's checks in this library; the month restriction is added below
		// in one of two forms, and the ORDER BY is added last.
		String sql = "SELECT bookrecno,checkrecno,copies,ordernum,seqnum, year,vol,serno,nosum,singleprice, "
				+ "mergesign,mergerecno,attachment, to_char(checkdate,'YYYY-MM-DD') checkdate, checkman,"
				+ "regstate,liblocal,memoinfo,to_char(INTENDDATE,'YYYY-MM-DD') intenddate"
				+ " FROM ser_check"
				+ " WHERE libcode = '"
				+ libcode	+ "'" 
				+ " AND orderrecno =" + orderrecno;
		// When no rowids were collected, the numeric serno range is added directly to the query.
		if(cyclecode.toUpperCase().equals("D")&&remonth!=13&&rowid.equals("")){
			sql +=" and serno>="+serno+" and serno<="+lastserno;
		}
		// When the Java fallback matched rows, the query is limited to their rowids. The trailing
		// comma from the collecting loop is removed first so the IN list is well formed.
		if(!rowid.equals("")){
			if(rowid.lastIndexOf(",")==rowid.length()-1){
				rowid = rowid.substring(0, rowid.length()-1);
			}
			sql += " and rowid in(" + rowid + ")";
		}
		sql +=" ORDER BY seqnum";

		// The listing uses the same query shape as listCheck, so the client reads both replies the
		// same way.
		xmlString = DbUtil.xmlQuery(con, sql);

		// 把最后一次记到的备注返回给界面
		String check_memoinfo = "";
		// The memo of the last listed check is returned as in listCheck. With the month filter,
		// that means the last check within the month.
		if (xmlString.lastIndexOf("<MEMOINFO>") != -1) {
			int memoStart = xmlString.lastIndexOf("<MEMOINFO>");
			int memoEnd = xmlString.lastIndexOf("</MEMOINFO");
			check_memoinfo = xmlString.substring(memoStart + 10, memoEnd);
		}
		
		// ISDAYPAGE gives the upper-cased cyclecode so the client can tell daily orders apart.
		// MONTH echoes 13 when the filter was off and otherwise the month actually used.
		String ret = "<RETURN><ORDERRECNO>" + orderrecno
				+ "</ORDERRECNO>" + "<LIBCODE>" + libcode + "</LIBCODE>"
				+ "<CHECKLIST>" + bareXML(xmlString) + "</CHECKLIST>"
				+ "<LIBCODEALL>" + libcode_all + "</LIBCODEALL>"
				+ "<LOCALLIST>" + locallist + "</LOCALLIST>" + "<COPIES>"
				+ copies + "</COPIES>" + "<MEMOINFO>" + memoinfo
				+ "</MEMOINFO>" + "<ORDERLOCAL>" + orderlocal
				+ "</ORDERLOCAL>" + "<ORDYERA>"+ordyear+"</ORDYERA>"+"<ORDSINGLEPRICE>"+singleprice
				+"</ORDSINGLEPRICE>"
				+ "<LASTCHECK_MEMOINFO>" + check_memoinfo+ "</LASTCHECK_MEMOINFO>"
				+"<ISDAYPAGE>"+cyclecode.toUpperCase() +"</ISDAYPAGE>"
				+"<MONTH>"+(remonth==13?13:month)+"</MONTH>"
				+"<SHELFNO>"+ shelfno +"</SHELFNO>"
				+ "</RETURN>";
		return ret;
	}
	
	/***********************************************************************
	 * reqAppendCheck: 申请期刊记到(增刊)
	 * @param con Connection       数据库连接
	 * @param orderrecno String    订单号
	 * @return String              申请期刊记到的xmlstring
	 * @throws SQLException        sql异常
	 ***********************************************************************/
	public String reqAppendCheck(Connection con, String orderrecno,int remonth)
			throws SQLException {
		String xmlString = "";
		// Loads the order fields used to prefill a new supplementary check, with today's database
		// date as cdate; the order id is inserted without quotes.
		String sql = "SELECT orderrecno,bookrecno,ordyear,vendorno,currency,curprice, "
				+ "singleprice,copies,seriesnum,local," 
				+ "to_char(SYSDATE,'YYYY-MM-DD') cdate FROM ser_order "
				+ "WHERE orderrecno = " + orderrecno;

		xmlString = DbUtil.xmlQuery(con, sql);
		// The LIBCODE element gets parautil's library list and not the instance library code.
		String libcode = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list

		String ret = "<RETURN>" + "<ORDERRECNO>" + orderrecno
				+ "</ORDERRECNO>" + "<OP>" + sOP + "</OP>" + "<LIBCODE>"
				+ libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist
				+ "</LOCALLIST>" + "<ORDERINFO>" + bareXML(xmlString)
				+ "</ORDERINFO>"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";

		return ret;
	}

	// 日期为空、格式不对或为当天时返回sysdate，否则返回to_date表达式
	private String getCheckdateStr(String checkdate) {
		try 
		{
			// g1 is today at midnight. The parsed date is cut to midnight the same way so that the
			// two can be compared by milliseconds.
			GregorianCalendar g1 = new GregorianCalendar();
			
			g1.set( Calendar.HOUR_OF_DAY, 0 );
			g1.set( Calendar.MINUTE, 0 );
			g1.set( Calendar.SECOND, 0 );
			g1.set( Calendar.MILLISECOND, 0 );
			
			// A null, empty or dash-less input gives sysdate, so an empty date field records the
			// moment of saving.
			if (checkdate == null || checkdate.equals("") || checkdate.indexOf("-") == -1) {
				return "sysdate";
			}
			String[] arr = checkdate.split("-");
			if (arr.length < 3) {
				return "sysdate";
			}
			// The parts are read as year, month and day, and Calendar months start at 0, hence the
			// minus one. GregorianCalendar is lenient by default, so an out-of-range day rolls
			// into the next month instead of throwing.
			GregorianCalendar g2 = new GregorianCalendar();
			g2.set(Calendar.YEAR, Integer.parseInt(arr[0]));
			g2.set(Calendar.MONTH, Integer.parseInt(arr[1])-1);
			g2.set(Calendar.DATE, Integer.parseInt(arr[2]));
			
			g2.set( Calendar.HOUR_OF_DAY, 0 );
			g2.set( Calendar.MINUTE, 0 );
			g2.set( Calendar.SECOND, 0 );
			g2.set( Calendar.MILLISECOND, 0 );
			
			// Today's date gives sysdate, so the stored value keeps the time of day. Any other day
			// is stored at midnight through to_date.
			if (g1.getTimeInMillis() == g2.getTimeInMillis()) {
				return "sysdate";
			}
			return "to_date('" + checkdate + "','YYYY-MM-DD')";
		} catch (Exception e) {
			// A part that does not parse as a number still returns the to_date expression with the
			// original text, and the database then decides whether that text is a valid date.
			return "to_date('" + checkdate + "','YYYY-MM-DD')";
		}
	}

	/***********************************************************************
	 * appendCheck: 增刊记到      增刊成功后更新当年的卷期
	 * @param con  Connection      数据库连接
	 * @param orderrecno String    订单号
	 * @param copies String        复本数
	 * @param singleprice String   单价
	 * @param serno String         期号
	 * @param vol String           卷
	 * @param nosum String         总号
	 * @param regstate String      状态
	 * @param liblocal String      复本分配
	 * @param memoinfo String      备注
	 * @param checkdate String     实到日期
	 * @param intenddate String    应到日期
	 * @param checkman String      记到人
	 * @param ordernum String      订购数量
	 * @param year String          年
	 * @param regyear String       登记年份
	 * @return String              记到后期刊列表
	 * @throws SQLException        sql异常
	 ***********************************************************************/
	public String appendCheck(Connection con, String orderrecno,
			String copies, String singleprice, String serno,
			String vol, String nosum, String regstate, String liblocal,
			String memoinfo, String checkdate, String intenddate,
			String checkman, String ordernum, String year, String regyear,
			UserSession us,int remonth)
			throws SQLException {
		String ret = "";

		// 获取新的记到号
		String checkrecno = DbUtil
				.sqlSELECT(con, "select ser_check_sq.nextval from dual");
		
		// The reply is expected as bookrecno]]orderno. Both values are copied into the new check
		// so it can be found by book and by order number.
		String bookrecnostr = DbUtil
				.sqlSELECT(con,
						"select bookrecno,orderno from ser_order  where orderrecno = "
						+ orderrecno);
		// tmpArr[1] is read without a length check, so the order must have an orderno; split would
		// drop an empty trailing column.
		String[] tmpArr = bookrecnostr.split("]]");
		String bookrecno = tmpArr[0];
		String orderno = tmpArr[1];

		// 获取-期刊记到自己排序号 0.01 递增
		String seqnum = getSeqnum(con, orderrecno);

		// An empty state counts as 0. getRegState then sets 0, 1 or 2 from copies and ordernum,
		// unless the given state is above 2.
		if (regstate.length() == 0)
			regstate = "0";
		// Example: copies 1 of ordernum 2 gives state 2 (partly received), and copies 2 gives
		// state 1.
		regstate = getRegState(regstate, copies, ordernum);

		// 插入记到表
		String sql = "INSERT INTO ser_check "
				+" (checkrecno,seqnum,orderrecno,bookrecno, copies,singleprice,serno, "
				+ "vol,nosum,regstate, liblocal,memoinfo,checkdate,intenddate, checkman, ordernum,year,regyear, "
				+"libcode,orderno) "
				+ "VALUES(" 
				+ checkrecno + "," 
				+ seqnum + "," 
				+ orderrecno + ","
				+ bookrecno + "," 
				+ copies + "," 
				+ singleprice + ",'" 
				+ serno + "'," 
				+ "'" + vol + "','"
				+ nosum + "'," 
				+ regstate + "," 
				+ "'" + StringUtil.changeForSafeSql(liblocal) + "','"
				+ StringUtil.changeForSafeSql(memoinfo) + "'," 
				+ getCheckdateStr(checkdate) + "," 
				+ getCheckdateStr(intenddate) + "," 
				+ "'" + checkman + "'," 
				+ ordernum + ",'" 
				+ year + "','" 
				+ regyear + "',"
				+ "'" + sLibCode + "'," 
				+ "'" + orderno	+"')";

		// batchDML's reply of -1 is treated as failure. Only on success is the action logged as
		// 40401 and each copy allocation logged through logInsertCheck.
		String res = DbUtil.batchDML(con, sql);
		if(!res.equals("-1")){
			// The 40401 entry carries the book, the order and the new check id.
			us.log(con, "40401", bookrecno, orderrecno, "", checkrecno);
			logInsertCheck(us, con, bookrecno, liblocal, copies, checkrecno);
		}
		
	    // Passing the new id as both the check and the screen list leaves no following issues to
	    // renumber. Only this check's own volume row is updated, or created and linked when the
	    // check has none.
	    updateVolFromCheck(us,con,checkrecno,checkrecno);

		// 记到后重新列出期刊列表
		ret = listCheck1(con, orderrecno,remonth);
		return ret;
	}
	private void logInsertCheck(UserSession us,Connection con, String bookrecno, String liblocal, String copies,String checkrecno)
	{
		try
		{
			// A null value or the literal text null both count as no allocation.
			if(liblocal==null||liblocal.equals("null"))
			{liblocal="";};
		
			if(liblocal.equals("")==false)
			{
				// Entries are separated by ; and their fields by :, with the copy count first and
				// the location key third. Entries with fewer than three fields are skipped.
				// Example: 2:m:A;1:m:B logs 2 for A and 1 for B under code 40501.
				String []libsplit=liblocal.split(";");
				String []tmpStr=null;	
				for(int i=0;i<libsplit.length;i++)
				{
					if(libsplit[i]!=null&&libsplit[i].equals("")==false)
					{
						tmpStr=libsplit[i].split(":");
						if(tmpStr.length>2)
						{
							us.log(con,"40501",bookrecno,tmpStr[2],tmpStr[0],checkrecno);
						}
					}
				}
			}
			else if(copies.equals("0")==false)
			{
				// Without an allocation, the whole copy count is logged with an empty location,
				// unless that count is 0.
				us.log(con,"40501",bookrecno,liblocal,copies,checkrecno);
			}
		}
		catch(Exception ex)
		{
			// Logging failures, including a copy count that does not parse, are printed and never
			// stop the calling operation.
			System.out.println("The methord of logInsertCheck for class seriesCheckUtil.class Throws Exception:"+ex);
		}
		
	}
	private void logUpdateCheck(UserSession us,Connection con, String bookrecno, String liblocal, String copies,String checkrecno,String copies_old,String liblocal_old)
	{
		try
		{
			// A null value or the literal text null counts as an empty allocation on both sides,
			// and the values are then trimmed.
			if(liblocal==null||liblocal.equals("null"))
			{liblocal="";};
			if(liblocal_old==null||liblocal_old.equals("null"))
			{liblocal_old="";}

			liblocal=liblocal.trim();
			liblocal_old=liblocal_old.trim();
			
		// When neither side has an allocation, only the change in total copies is logged. Example:
		// old 1 and new 3 logs 2; equal totals log nothing. Non-numeric totals throw and are
		// caught below.
		if(liblocal.equals("")&&liblocal_old.equals(""))
		{
			int changeCopies=Integer.parseInt(copies)-Integer.parseInt(copies_old);
			if(changeCopies!=0)
			{
				us.log(con,"40501",bookrecno,liblocal,String.valueOf(changeCopies),checkrecno);
			}
			return;
		}
			
			
		
			// First pass: each new entry logs its count minus the count the same location had
			// before. When the old total was 0, the whole new count is logged. Nothing is logged
			// in this pass when the new total is 0.
			String []libsplit=liblocal.split(";");
			String []tmpStr=null;	
			int diffNum=0;
			//log 新分配的或 修改分配的
			for(int i=0;i<libsplit.length;i++)
			{
				diffNum=0;
				// Entries whose new-minus-old difference is 0 write no log line.
				if(copies.equals("0")==false)
				{
					if(libsplit[i]!=null&&libsplit[i].equals("")==false)
					{
						tmpStr=libsplit[i].split(":");	
						if(tmpStr.length>2)
						{
							if(copies_old.equals("0"))
							{
								diffNum=Integer.parseInt(tmpStr[0])-0;
							                                                   
							}else
							{
								// getLocalCopies returns 0 for a location that was not in the old
								// allocation, so a newly added location logs its full count.
								diffNum=Integer.parseInt(tmpStr[0])-getLocalCopies(liblocal_old,tmpStr[2]);
								
							}
									
							if(diffNum!=0)
							{
								us.log(con,"40501",bookrecno,tmpStr[2],String.valueOf(diffNum),checkrecno);
							}
						}
					}
				}
			}
			
			//原复本数为0时没有需要减少的分配
			if(copies_old.equals("0"))
			{
				// An old total of 0 means there was no earlier allocation to reduce, so the second
				// pass is skipped.
				return;
			}
			
			//删除分配的，和分馆原本没有地从 1-->0
			String []oldLibSlit=liblocal_old.split(";");
				// Second pass: old locations missing from the new allocation, or every old
				// location when the new total is 0, are logged with their old count negated.
				// Example: old 2:m:A and new 1:m:B with old total 2 logs +1 for B above and -2 for
				// A here.
				for(int m=0;m<oldLibSlit.length;m++)
				{
					diffNum=0;
					if(oldLibSlit[m]!=null&&oldLibSlit[m].equals("")==false)
					{
						tmpStr=oldLibSlit[m].split(":");
						if(tmpStr.length>2)
						{
							//在本馆新登的刊期被全部删掉
							if(copies.equals("0"))
							{
								diffNum=0-Integer.parseInt(tmpStr[0]);
							}
							
							//新分配的地址中不包含该地址
							if(getLocalCopies(liblocal,tmpStr[2])==0)
							{
								diffNum=0-Integer.parseInt(tmpStr[0]);
							}
							
							if(diffNum!=0)
							{
								  us.log(con,"40501",bookrecno,tmpStr[2],diffNum+"",checkrecno);
							}

						}
						
					}
				
				}
			
		}
		catch(Exception ex)
		{
			System.out.println("The methord of logUpdateCheck for class seriesCheckUtil.class Throws Exception:"+ex);
		}
		
	}
	
	private int getLocalCopies(String liblocal,String selfLocal)
	{
		// Returns 0 for empty input or a location that is not found. Otherwise it returns the
		// count of the first entry whose third field equals selfLocal, and throws if that count is
		// not numeric.
		if(liblocal==null||liblocal.equals("")||selfLocal==null||selfLocal.equals(""))
		{return 0;}
		
		String []localSplit=liblocal.split(";");
		String []tmpSplit=null;
		for(int i=0;i<localSplit.length;i++)
		{
			if(localSplit[i]!=null&&localSplit.equals("")==false)
			{
				tmpSplit=localSplit[i].split(":");
				if(tmpSplit.length>2&&tmpSplit[2].equals(selfLocal))
				{	
					return Integer.parseInt(tmpSplit[0]);
				}
				
			}
		}
		return 0;
	}
	/***********************************************************************
	 * reqInsertCheck: 编辑已登录期刊
	 * @param con  Connection   数据库连接
	 * @param orderrecno String 订单号
	 * @param rows String[]     待编辑期刊
	 * @return String           
	 * @throws SQLException
	 ***********************************************************************/
	public String reqInsertCheck(Connection con, String orderrecno,
			String[] rows,int remonth) throws SQLException {
		String xmlString = "";
		String sql = "";
		// Exactly one non-empty selected id is required; anything else returns -1 before any query
		// runs.
		if (rows.length != 1 || rows[0].length() <= 0) {
			return "-1";
		}

		// regyear, ordernum and liblocal are returned under the names ordyear, copies and local,
		// the same names the order-based replies use, so one form can read both.
		sql = "SELECT orderrecno,checkrecno,bookrecno,regyear ordyear, "
				+ "vendorno,currency,curprice, "
				+ "singleprice,ordernum copies, "
				+ "liblocal local, "
				+ "to_char(SYSDATE,'YYYY-MM-DD') cdate "
				+ "FROM ser_check WHERE checkrecno = " + rows[0];

		xmlString = DbUtil.xmlQuery(con, sql);

		// As in reqAppendCheck, LIBCODE carries parautil's library list.
		String libcode = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list

		String ret = "<RETURN><ORDERRECNO>" + orderrecno
				+ "</ORDERRECNO>" + "<CHECKRECNO>" + rows[0]
				+ "</CHECKRECNO>" + "<OP>" + sOP + "</OP>" + "<LIBCODE>"
				+ libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist
				+ "</LOCALLIST>" + "<ORDERINFO>" + bareXML(xmlString)
				+ "</ORDERINFO>"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";
		
		return ret;
	}

	/***********************************************************************
	 * insertCheck: 插入记到
	 * @param con Connection        数据库连接
	 * @param checkrecno String     记到号
	 * @param orderrecno String     订单号
	 * @param copies String         复本
	 * @param singleprice String    单价
	 * @param serno String          期号
	 * @param vol String            卷
	 * @param nosum String          总号
	 * @param regstate String       状态
	 * @param liblocal String       分配信息
	 * @param memoinfo String       备注
	 * @param checkdate String      实到
	 * @param intenddate String     应到
	 * @param checkman String       记到人
	 * @param ordernum String       订购册数
	 * @param year String           年
	 * @param regyear String        登记年份
	 * @return String               插入后该订单的期刊列表
	 * @throws SQLException         sql异常
	 ***********************************************************************/
	public String insertCheck(UserSession us, Connection con, String checkrecno, String orderrecno,
			String copies, String singleprice, String serno,
			String vol, String nosum, String regstate,
			String liblocal, String memoinfo, String checkdate,
			String intenddate, String checkman, String ordernum,
			String year, String regyear,int remonth) throws SQLException {
		
		String ret = "";
		// 生成新的记到 Id
		String checkrecno_me = DbUtil.sqlSELECT(con,
				"select ser_check_sq.nextval from dual");
		
		// 获取订单 书目号
		String bookrecnostr = DbUtil
				.sqlSELECT(con,
				"select bookrecno,orderno from ser_order  where orderrecno = "
				+ orderrecno);
		// The reply is expected as bookrecno]]orderno, as in appendCheck.
		String[] tmpArr = bookrecnostr.split("]]");
		String bookrecno = tmpArr[0];
		String orderno = tmpArr[1];

		// -期刊记到自己排序号 checkrecno 不空，执行 getInsertSeqnum
		String seqnum;
		// Without an anchor check, the new row goes after the order's highest seqnum. With an
		// anchor, it gets a seqnum halfway between the anchor and the row before it, so it sorts
		// just ahead of the anchor.
		if (checkrecno == null || checkrecno.length() == 0) {
			seqnum = getSeqnum(con, orderrecno);
		} else {
			seqnum = getInsertSeqnum(con, orderrecno, checkrecno);
		}
		
		if (regstate.length() == 0)
			regstate = "0";
		// The state is derived from copies and ordernum in the same way as in appendCheck.
		regstate = getRegState(regstate, copies, ordernum);
		
		// 插入记到信息
		String sql = "INSERT INTO ser_check "
				+ " (checkrecno,seqnum,orderrecno,bookrecno, copies,singleprice,serno, "
				+ "vol,nosum,regstate, liblocal,memoinfo,checkdate,intenddate, checkman, ordernum,year,regyear, libcode,orderno) "
				+ "VALUES(" 
				+ checkrecno_me + "," 
				+ seqnum + "," 
				+ orderrecno + ","
				+ bookrecno + "," 
				+ copies + "," 
				+ singleprice + ",'"
				+ serno + "'," + "'"
				+ vol + "','" 
				+ nosum + "'," 
				+ regstate + "," + "'"
				+ liblocal + "','" 
				+ memoinfo + "'," 
				+ getCheckdateStr(checkdate) + "," 
				+ getCheckdateStr(intenddate) + ","
				+ "'" + checkman + "'," 
				+ ordernum + ",'" 
				+ year + "','" 
				+ regyear + "'," + "'"
				+ sLibCode + "'," + "'" 
				+ orderno + "')";

		// ret first holds batchDML's reply, where -1 suppresses the allocation log. It is then
		// replaced by the refreshed list.
		ret = DbUtil.batchDML(con, sql);
		
		// 记录分配日志
		if(!ret.equals("-1")){
			// Unlike appendCheck, no 40401 entry is written here; only the allocation is logged,
			// against the new id.
			logInsertCheck(us, con, bookrecno, liblocal, copies, checkrecno_me);
		}
	    // As in appendCheck, only the new check's own volume row is touched.
	    updateVolFromCheck(us,con,checkrecno_me,checkrecno_me);
	    
		//重新获取订单下的所有信息
		ret = listCheck1(con, orderrecno,remonth);
		return ret;
	}

	/***********************************************************************
	 * updateCheck: 编辑已登录期刊信息
	 * @param con Connection           数据库连接
	 * @param checkrecnos String       界面上的记到号列表，逗号分隔
	 * @param checkrecno String        记到号
	 * @param copies String            复本
	 * @param singleprice String       单价
	 * @param serno String             期号
	 * @param vol String               卷
	 * @param nosum String             总编号
	 * @param regstate String          状态
	 * @param liblocal String          复本分配信息
	 * @param memoinfo String          备注
	 * @param checkdate String         实到日期
	 * @param intenddate String        应到日期
	 * @param checkman String          记到人
	 * @param ordernum String          订购册数
	 * @param year String              年
	 * @param regyear String           登记年份
	 * @return String                  更新后该订单下的期刊列表
	 * @throws SQLException            sql异常
	 ***********************************************************************/
	public String updateCheck(UserSession us, Connection con, String checkrecnos, String checkrecno, String copies,
			String singleprice, String serno, String vol,
			String nosum, String regstate, String liblocal,
			String memoinfo, String checkdate, String intenddate,
			String checkman, String ordernum, String year, String regyear,int remonth)
			throws SQLException {
		String ret = "";
		String bookrecno="";
		String copies_old="";
		String liblocal_old="";
		String orderrecno="";
		// Only an all-digit check id is accepted; anything else returns -1 without changes.
		if (!isId(checkrecno)) {
			return "-1";
		}
		//更新之前的信息获取，用做logUpdateCheck方法参数
		ret=DbUtil.sqlSELECT(con, "select bookrecno,copies,liblocal,orderrecno from ser_check where checkrecno="+checkrecno);
		String retSplit[]=ret.split("]]");
		if(retSplit.length>3)
		{
		 bookrecno=retSplit[0];
		 copies_old=retSplit[1];
		 liblocal_old=retSplit[2];
		 orderrecno=retSplit[3];
		}
		if (regstate.length() == 0)
			regstate = "0";
		
		// The state is recomputed from the new copies and ordernum, so the stored state is kept
		// only when it is above 2.
		regstate = getRegState(regstate, copies, ordernum);

		// 编辑记到信息
		String sql = "UPDATE ser_check SET " + " copies = " + copies + ","
					+ " singleprice = "	+ singleprice + "," + " serno = '"
					+ StringUtil.changeForSafeSql(serno) + "'," + " vol = '" + StringUtil.changeForSafeSql(vol) + "'," + " nosum = '"
					+ StringUtil.changeForSafeSql(nosum) + "'," + " regstate = " + regstate + ","
					+ " liblocal = '" + StringUtil.changeForSafeSql(liblocal) + "'," + " memoinfo = '"
					+ StringUtil.changeForSafeSql(memoinfo) + "'," 
					+ " checkdate =" + getCheckdateStr(checkdate) + "," 
					+ " intenddate = TO_DATE('"
					+ StringUtil.changeForSafeSql(intenddate) + "','YYYY-MM-DD')," 
					+ " checkman = '"
					+ StringUtil.changeForSafeSql(checkman) + "'," 
					+ " year = '" + StringUtil.changeForSafeSql(year) 
					+ "'"
					+ " WHERE checkrecno = "+ checkrecno;

		// String fields pass through StringUtil.changeForSafeSql and checkdate through
		// getCheckdateStr. intenddate is always wrapped in TO_DATE with the text as given, and
		// copies, singleprice and regstate go in unquoted.
		ret = DbUtil.batchDML(con, sql);
		
				
		if(!ret.equals("-1")){
			// The edit is logged as 40402 before the allocation differences; neither is written
			// when the update returned -1.
			us.log(con, "40402", bookrecno, orderrecno, "", checkrecno);

			// The new allocation and copies are compared with the values read before the update.
			logUpdateCheck(us, con, bookrecno,liblocal,copies,checkrecno,copies_old,liblocal_old);
		}
		
	    // checkrecnos is the comma list of ids in screen order. Checks after this one in that list
	    // may get new vol, total number or issue number when those changed or the issue is
	    // stopped.
	    updateVolFromCheck(us,con,checkrecno,checkrecnos);


		// 重新获取订单下的所有信息
		ret = listCheck1(con, orderrecno,remonth);
		return ret;
	}

	/***********************************************************************
	 * registCheck: 期刊到馆
	 * @param con  Connection                 数据库连接
	 * @param rows String[]                   待到馆的期刊列表
	 * @param us UserSession                  数据库操作
	 * @return String                         该订单下所有期刊列表
	 * @throws SQLException                   sql异常
	 ***********************************************************************/
	public String registCheck(Connection con, String[] rows, UserSession us,int remonth)
	throws SQLException {
		
		// An empty or null selection returns -1.
		if (rows == null || rows.length == 0) {
			return "-1";
		}
		
		String xmlString = "";

		// 更改状态
		if (!isIdList(rows)) {
			// A selection with any non-numeric id returns -1 before the id is put into SQL.
			return "-1";
		}
		// Receiving sets copies to the ordered number, state 1, today's date and this operator for
		// every selected check.
		String sql = "UPDATE ser_check SET copies = ordernum "
				+ ",regstate = 1 , " + " checkdate = SYSDATE, checkman = '"
				+ sOP + "'" + " WHERE checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}
		sql += ")";

		String checkrecno = "";
		String bookrecno = "";
		String copies = "";
		String ordernum = "";
		String liblocal = "";
		String regstate = "";
		String orderrecno = "";
		
		//到馆信息记录之前的获取，用于修改log信息
		String selSql = "select checkrecno,bookrecno,liblocal,copies,ordernum,orderrecno from ser_check where checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				selSql += ",";
			selSql += rows[i];
		}
		selSql += ")";
		// The old values are read before the update so that the log can compare the old copies
		// with the ordered number.
		String selStr=DbUtil.sqlSELECT(con, selSql);
		
		// The update's reply decides whether the rows read above are logged.
		String dret = DbUtil.batchDML(con, sql);
		String oneStr = "";
		
		if(dret.equals("-1")==false){
		
			// StringTokenizer treats each [ character as a delimiter, so the two-character row
			// separator splits the rows and no empty tokens come back.
			StringTokenizer st = new StringTokenizer(selStr, "[[");
			while (st.hasMoreTokens()) {
				oneStr = st.nextToken();
				if(oneStr.trim().equals("")){continue;}
				String []splitStr=oneStr.split("]]");
				
				// Columns: check, book, allocation, old copies, ordered number and order; rows
				// with six or more parts are logged.
				if(splitStr.length>5)
				{
					checkrecno=splitStr[0].trim();
					bookrecno=splitStr[1];
					liblocal=splitStr[2];
					copies=splitStr[3];
					ordernum=splitStr[4];
					orderrecno=splitStr[5].trim();
					// Called with the new total set to ordernum and an empty old allocation. With
					// an allocation, each location's full count is logged; without one, the rise
					// from the old copies to ordernum is logged.
					logUpdateCheck(us, con, bookrecno,liblocal,ordernum,checkrecno,copies,"");
				}
				
			}
		}

		// orderrecno ends as the last row's order, and any text from [[ onward is cut off before
		// the order is listed again.
		if (orderrecno != null && orderrecno.indexOf("[[") != -1) {
			// 订单ID 从子列表中获取
			orderrecno = orderrecno.substring(0, orderrecno.indexOf("[[")).trim();
		}

		// 列出期刊列表，并返回结果集
		return listCheck1(con, orderrecno,remonth);
	}
	
	//停刊
	public String stopCheck(Connection con, String[] rows, UserSession us,int remonth)
	throws SQLException {
		
		if (rows == null || rows.length == 0) {
			return "-1";
		}
		// 更改状态
		if (!isIdList(rows)) {
			return "-1";
		}
		// Stopping sets copies to 0 and state 7. updateVolFromCheck treats state 7 as a stopped
		// issue when later edits renumber issues.
		String sql = "UPDATE ser_check SET copies =0 "
				+ ",regstate = 7 , " + " checkdate = SYSDATE, checkman = '"
				+ sOP + "'" + " WHERE checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}
		sql += ")";

		// Here the rows are read after the update; the columns read are not changed by it.
		String dret = DbUtil.batchDML(con, sql);

		String checkrecno = "";
		String bookrecno = "";
		String orderrecno = "";
		
		//获取记到信息，用于记录日志
		String selSql = "select checkrecno,bookrecno,orderrecno from ser_check where checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				selSql += ",";
			selSql += rows[i];
		}
		selSql += ")";
		// Columns: check, book and order, one row per selected check.
		String selStr=DbUtil.sqlSELECT(con, selSql);
		
		String oneStr = "";
		
		if(dret.equals("-1")==false){
			StringTokenizer st = new StringTokenizer(selStr, "[[");
			while (st.hasMoreTokens()) {
				oneStr = st.nextToken();
				if(oneStr.trim().equals("")){continue;}
				String []splitStr=oneStr.split("]]");
				
				if(splitStr.length>2)
				{
					checkrecno=splitStr[0];
					bookrecno=splitStr[1];
					orderrecno=splitStr[2];
					// Each stopped check is logged as 40406, one entry per row.
					us.log(con, "40406", bookrecno, orderrecno, "", checkrecno);
				}
				
			}
		}else{
			// A failed update prints the SQL, and nothing is logged.
			System.out.println("停刊"+sql);
		}

		// As in registCheck, the last row's order is listed again.
		if (orderrecno != null && orderrecno.indexOf("[[") != -1) {
			// 订单ID 从子列表中获取
			orderrecno = orderrecno.substring(0, orderrecno.indexOf("[[")).trim();
		}

		// 列出期刊列表，并返回结果集
		return listCheck1(con, orderrecno,remonth);
	}
	
	//休刊
	public String suspendCheck(Connection con, String[] rows, UserSession us,int remonth)
	throws SQLException {
		
		if (rows == null || rows.length == 0) {
			return "-1";
		}
		
		// 更改状态
		if (!isIdList(rows)) {
			return "-1";
		}
		// Suspension sets state 10 with today's date and this operator, and leaves copies
		// unchanged.
		String sql = "UPDATE ser_check SET "
				+ "regstate = 10 , " + " checkdate = SYSDATE, checkman = '"
				+ sOP + "'" + " WHERE checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}
		sql += ")";
		// The SQL and the reply read below are printed on every call.
		System.out.println(sql);
		String dret = DbUtil.batchDML(con, sql);

		String checkrecno = "";
		String bookrecno = "";
		String orderrecno = "";
		
		//获取记到信息，用于记录日志
		String selSql = "select checkrecno,bookrecno,orderrecno from ser_check where checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				selSql += ",";
			selSql += rows[i];
		}
		selSql += ")";
		String selStr=DbUtil.sqlSELECT(con, selSql);
		System.out.println(selStr);
		String oneStr = "";
		
		if(dret.equals("-1")==false){
			StringTokenizer st = new StringTokenizer(selStr, "[[");
			while (st.hasMoreTokens()) {
				oneStr = st.nextToken();
				if(oneStr.trim().equals("")){continue;}
				String []splitStr=oneStr.split("]]");
				if(splitStr.length>2)
				{
					checkrecno=splitStr[0];
					bookrecno=splitStr[1];
					orderrecno=splitStr[2];
					// Each suspended check is logged as 40407.
					us.log(con, "40407", bookrecno, orderrecno, "", checkrecno);
				}
				
			}
		}else{
			System.out.println("休刊"+sql);
		}

		if (orderrecno != null && orderrecno.indexOf("[[") != -1) {
			// 订单ID 从子列表中获取
			orderrecno = orderrecno.substring(0, orderrecno.indexOf("[[")).trim();
		}

		// 列出期刊列表，并返回结果集
		return listCheck1(con, orderrecno,remonth);
	}
	
	
	/***********************************************************************
	 * lostCheck: 期刊丢失
	 * @param con  Connection              数据库连接
	 * @param checkrecno String            记到号
	 * @param lostnum String               丢失数量
	 * @return String                      该订单下所有期刊
	 * @throws SQLException                sql异常
	 ***********************************************************************/
	public String lostCheck(Connection con, String checkrecno, String lostnum,int remonth) throws SQLException {
		
		String xmlString = "";

		// The new count is the current copies minus the lost number, floored at 0. Example: 3
		// copies with 1 lost leaves 2, and 5 lost leaves 0.
		String newcopy = DbUtil
				.sqlSELECT(con,
						"SELECT copies FROM ser_check WHERE checkrecno = " + checkrecno);

		// getInt returns 0 for blank text and throws NumberFormatException for other non-numeric
		// text.
		int copy = getInt(newcopy) - getInt(lostnum);
		if(copy<0)
			copy=0;

		// State 9 is set, and the memo is replaced by a note with the lost number, so any earlier
		// memo of the check is overwritten.
		String sql = "UPDATE ser_check SET copies = " + copy
				+ " ,regstate = 9 , "
				+ " checkdate = SYSDATE, checkman = '" + sOP + "',"
				+ " memoinfo = '丢失"
				+ lostnum + "份.'"
				+ " WHERE checkrecno = " + checkrecno;

		// The update's reply is not checked, and no log entry is written for a loss.
		DbUtil.batchDML(con, sql);

		// 更改后的期刊List
		String orderrecno = DbUtil
				.sqlSELECT(con,
						"SELECT orderrecno FROM ser_check  WHERE checkrecno = "
								+ checkrecno);

		return listCheck1(con, orderrecno,remonth);
	}

	/***********************************************************************
	 * cancelCheck: 期刊取消登到
	 * @param us  UserSession                 数据库操作
	 * @param con  Connection                 数据库连接
	 * @param rows String[]                   要取消的期刊列表
	 * @return String                         取消后的期刊列表
	 * @throws SQLException                   sql异常
	 ***********************************************************************/
	public String cancelCheck(UserSession us, Connection con, String[] rows,int remonth)
			throws SQLException {
		if (rows == null || rows.length == 0) {
			return "-1";
		}
		String orderrecno = "";
		String bookrecno = "";
		String copies = "";
		String liblocal = "";
		String regstate = "";
		
		if (!isIdList(rows)) {
			return "-1";
		}
		//取消登到信息修改之前的获取，用于日志记录
		String selSql = "SELECT orderrecno,bookrecno,copies,liblocal,regstate,checkrecno FROM ser_check  WHERE checkrecno in (";
		for(int i=0;i<rows.length;i++)
		{
			if(i>0)
			{selSql+=",";}
			
			selSql+=rows[i];
		}
		selSql+=")";
		// Old state, copies and allocation are read first, because the update below resets them.
		String selStr=DbUtil.sqlSELECT(con, selSql);
	
		String xmlString = "";
		// Cancelling clears copies, state and the merge fields, and stamps today's date and this
		// operator.
		String sql = "UPDATE ser_check SET copies = 0 ,regstate = 0 , " +
					" mergesign = 0," +
					"mergerecno = 0, " +
					"checkdate = SYSDATE, checkman = '"	+ sOP + "'" + " WHERE checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}
		sql += ")";
		String oneStr="";
		String checkrecno="";

		// Logs are written only when the update did not return -1.
		String dret = DbUtil.batchDML(con, sql);
		if(dret.equals("-1")==false){
			boolean isLog=false;
			StringTokenizer st = new StringTokenizer(selStr, "[[");
			while (st.hasMoreTokens()) {
				oneStr = st.nextToken();
				if(oneStr.trim().equals("")){continue;}
				String []splitStr=oneStr.split("]]");
				
				
				if(splitStr.length>5)
				{
					orderrecno=splitStr[0];
					bookrecno=splitStr[1];
					copies=splitStr[2];
					liblocal=splitStr[3];
					regstate=splitStr[4];
					checkrecno=splitStr[5];
							
					// The cancel action is logged once per call as 40404, using the first valid
					// row's book and order and no check id.
					if(isLog==false){
					us.log(con, "40404", bookrecno, orderrecno, "", "");
					isLog=true;
					}
				
					// Only checks that had been received (state not 0) get allocation reversals.
					// With a new total of 0, each old location's count is logged negated, or the
					// negated total when there was no allocation.
					if(regstate.equals("0")==false)
					{
					
						// Example: an old allocation 2:m:A logs -2 for A; with no allocation and 3
						// old copies, -3 is logged with an empty location.
						logUpdateCheck(us, con, bookrecno,"","0",checkrecno,copies,liblocal);
					}
				}
				
			}
		}
		
		// 更改后的期刊List				
		return listCheck1(con, orderrecno,remonth);
	}

	/***********************************************************************
	 * deleteCheck: 期刊删除
	 * @param us UserSession                  数据库操作
	 * @param con  Connection                 数据库连接
	 * @param rows String[]                   需删除的期刊列表
	 * @return String                         删除该订单下的期刊列表
	 * @throws SQLException                   sql异常
	 ***********************************************************************/
	public String deleteCheck(UserSession us, Connection con, String[] rows,int remonth) throws SQLException {

		if (rows == null || rows.length == 0) {
			return "-1";
		}
		String xmlString = "";

		if (!isIdList(rows)) {
			return "-1";
		}
		// The id list has been checked to be all digits, and is joined with commas into the IN
		// list.
		String sql = "DELETE FROM ser_check  WHERE checkrecno IN (";

		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}
		sql += ")";
		
		String orderrecno = "";
		String bookrecno = "";
		String copies = "";
		String liblocal = "";
		String regstate = "";
		//删除之前的数据获取
		String selSql = "SELECT orderrecno,bookrecno,copies,liblocal,regstate,checkrecno FROM ser_check  WHERE checkrecno in (";
		for(int i=0;i<rows.length;i++)
		{
			if(i>0)
			{selSql+=",";}
			
			selSql+=rows[i];
		}
		selSql+=")";
		// The values must be read before the DELETE runs, since the rows are gone afterwards.
		String selStr=DbUtil.sqlSELECT(con, selSql);
		
		String oneStr="";
		String checkrecno="";
		// Logs are written only when the delete did not return -1.
		String dret = DbUtil.batchDML(con, sql);
		if(dret.equals("-1")==false){
			boolean isLog=false;
			StringTokenizer st = new StringTokenizer(selStr, "[[");
			while (st.hasMoreTokens()) {
				oneStr = st.nextToken();
				if(oneStr.trim().equals("")){continue;}
				String []splitStr=oneStr.split("]]");
				
				
				if(splitStr.length>4)
				{
					orderrecno=splitStr[0];
					bookrecno=splitStr[1];
					copies=splitStr[2];
					liblocal=splitStr[3];
					regstate=splitStr[4];
					checkrecno=splitStr[5];

					
					
					// The delete action is logged once per call as 40403, using the first valid
					// row's book and order.
					if(isLog==false){
						us.log(con, "40403", bookrecno, orderrecno, "", "");
						isLog=true;
					}
				
					if(regstate.equals("0")==false)
					{
					
						// Received checks get the same allocation reversal as in cancelCheck.
						logUpdateCheck(us, con, bookrecno,"","0",checkrecno,copies,liblocal);
					}
				}
				
			}
		}

		// 更改后的期刊List
		return listCheck1(con, orderrecno,remonth);
	}

	/***********************************************************************
	 * combineCheck: 期刊合刊
	 * @param con  Connection                 数据库连接
	 * @param us UserSession                  数据库操作
	 * @param rows String[]                   待合刊的期刊
	 * @return String
	 * @throws SQLException
	 ***********************************************************************/
	public String combineCheck(UserSession us, Connection con, String[] rows,int remonth)
			throws SQLException {
		if (rows == null || rows.length == 0) {
			return "-1";
		}

		String xmlString = "";
		if (!isIdList(rows)) {
			return "-1";
		}
		// Collects the selected checks' serno values in seqnum order.
		String sql = "SELECT serno FROM ser_check  WHERE checkrecno IN (";
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}

		sql += ") ORDER BY seqnum";
		// The reply joins the rows with [[.
		String serno = DbUtil.sqlSELECT(con, sql);
		// 合成期号
		serno = serno.replaceAll("\\[\\[", ",");
		// The row separators become commas, spaces are removed, and the combined-issue suffix is
		// appended. Example: issues 3 and 4 become 3,4 followed by the suffix.
		serno = serno.replaceAll(" ", "");
		serno += "合刊";

		// 所选刊期合并到 rows[0]，并置为到馆
		sql = "UPDATE ser_check SET mergesign = 1,mergerecno = "
				+ rows[0] + "," 
				+ " copies = ordernum "
				+ ",regstate = 1 , "
				+ " checkdate = SYSDATE, checkman\t\t\t\t\t = '"
				+ sOP + "'," + " serno = '" + serno + "' " 
				+ " WHERE checkrecno IN (";

		// Every selected check, rows[0] included, is marked as merged into rows[0], set to
		// received with copies equal to ordernum, and given the combined serno.
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				sql += ",";
			sql += rows[i];
		}
		sql += ")";
		
		// Only the first selected check is read, before the update, and only it is logged.
		String sqlSel="select orderrecno,bookrecno,liblocal,copies,ordernum,checkrecno from ser_check where checkrecno="+rows[0];
		String retStr=DbUtil.sqlSELECT(con, sqlSel);
		
		// The update's reply decides whether the merge is logged.
		String dret = DbUtil.batchDML(con, sql);
		String orderrecno="";
		String bookrecno="";
		String liblocal="";
		String copies="";
		String ordernum="";
		String checkrecno="";
		String []splitArr=retStr.split("]]");
		if(splitArr.length>5)
		{orderrecno=splitArr[0];
		bookrecno=splitArr[1];
		liblocal=splitArr[2];
		copies=splitArr[3];
		ordernum=splitArr[4];
		checkrecno=splitArr[5];
		}
		if(dret.equals("-1")==false){
		
			
			us.log(con, "40503", bookrecno, orderrecno, "", checkrecno);
			
		
			// Logged with the same allocation on both sides and ordernum as the new total.
			// Location counts are logged only when the old copies were 0; without an allocation,
			// the rise from copies to ordernum is logged.
			logUpdateCheck(us, con, bookrecno,liblocal,ordernum,checkrecno,copies,liblocal);
		}


		// 记到后重新列出期刊列表
		return listCheck1(con, orderrecno,remonth);
	}

	/***********************************************************************
	 * reqAttachCheck: 附件登记申请
	 * @param con Connection        数据库连接
	 * @param orderrecno String     订单号
	 * @param rows String[]         期刊列表
	 * @return String               附件信息
	 * @throws SQLException         sql异常
	 ***********************************************************************/
	public String reqAttachCheck(Connection con, String orderrecno, String[] rows,int remonth)
			throws SQLException {
		String xmlString = "";
		// Exactly one non-empty selected id is required; anything else returns -1.
		if (rows.length != 1 || rows[0].length() <= 0) {
			return "-1";
		}

		// Prefills from the selected check, with serno and memo both set to its serno followed by
		// a fixed attachment label.
		String sql = "SELECT orderrecno,checkrecno,bookrecno,regyear ordyear,"
				+ " concat(serno,'期附件') serno, concat(serno,'期附件') memoinfo, vendorno,currency,curprice, "
				+ "singleprice,copies, ordernum, liblocal local, " 
					+ "to_char(SYSDATE,'YYYY-MM-DD') cdate FROM ser_check "
					+ "WHERE checkrecno = " + rows[0];

		xmlString = DbUtil.xmlQuery(con, sql);
		String libcode = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list

		String ret = "<RETURN><ORDERRECNO>" + orderrecno
				+ "</ORDERRECNO>" + "<CHECKRECNO>" + rows[0]
				+ "</CHECKRECNO>" + "<OP>" + sOP + "</OP>" + "<LIBCODE>"
				+ libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist
				+ "</LOCALLIST>" + "<ORDERINFO>" + bareXML(xmlString)
				+ "</ORDERINFO>"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";

		return ret;
	}

	/***********************************************************************
	 * attachCheck: 附件登记
	 * @param con  Connection                 数据库连接
	 * @param checkrecno String               
	 * @param orderrecno String
	 * @param copies String
	 * @param singleprice String
	 * @param serno String
	 * @param vol String
	 * @param nosum String
	 * @param regstate String
	 * @param liblocal String
	 * @param memoinfo String
	 * @param checkdate String
	 * @param intenddate String
	 * @param checkman String
	 * @param ordernum String
	 * @param year String
	 * @param regyear String
	 * @return String
	 * @throws SQLException
	 ***********************************************************************/
	public String attachCheck(UserSession us, Connection con, String checkrecno,
			String orderrecno, String copies, String singleprice,
			String serno, String vol, String nosum, String regstate,
			String liblocal, String memoinfo, String checkdate,
			String intenddate, String checkman, String ordernum,
			String year, String regyear,int remonth) throws SQLException {
		String ret = "";

		// 获取新的记到号
		String checkrecno_me = DbUtil
				.sqlSELECT(con, "select ser_check_sq.nextval from dual");

		String bookrecnostr = DbUtil
				.sqlSELECT(con,
						"select bookrecno,orderno from ser_order  where orderrecno = "
								+ orderrecno);
		String[] tmpArr = bookrecnostr.split("]]");
		String bookrecno = tmpArr[0];
		String orderno = tmpArr[1];

		// -期刊记到自己排序号 //0.01 递增
		String seqnum;
		// With an anchor, the attachment gets a seqnum halfway between the anchor and the next
		// check, so it sorts right after the anchor.
		if (checkrecno == null || checkrecno.length() == 0) {
			seqnum = getSeqnum(con, orderrecno);
		} else {
			seqnum = getSupplementSeqnum(con, orderrecno, checkrecno);
		}

		if (regstate.length() == 0)
			regstate = "0";
		// The state is derived from copies and ordernum as in the other inserts.
		regstate = getRegState(regstate, copies, ordernum);

		// 插入记到表
		String sql = "INSERT INTO ser_check "
				+ " (checkrecno,seqnum,orderrecno,bookrecno, copies,singleprice,serno, "
				+ "vol,nosum,regstate, liblocal,memoinfo,checkdate,intenddate, checkman, ordernum,year,regyear, libcode,attachment,orderno) "
				+ "VALUES(" 
				+ checkrecno_me + "," 
				+ seqnum + ","
				+ orderrecno + "," 
				+ bookrecno + "," 
				+ copies + "," 
				+ singleprice + ",'"
				+ serno + "'," + "'" 
				+ vol + "'," + "'" 
				+ nosum + "',"
				+ regstate + "," + "'" 
				+ liblocal + "'," + "'"
				+ memoinfo + "'," 
				+ getCheckdateStr(checkdate) + "," 
				+ getCheckdateStr(intenddate) + ","
				+ "'" + checkman + "'," 
				+ ordernum + ",'" 
				+ year + "'," 
				+ "'" + regyear + "',"
				+ "'" + sLibCode + "',"+1+","
				+ "'" + orderno + "')"
				+ "";
		
		// attachment is written as 1 in the insert, marking the new row as an attachment of the
		// anchor issue.
		ret = DbUtil.batchDML(con, sql);
		
		if(!ret.equals("-1")){
			// The 40601 entry uses the anchor checkrecno passed in, while the allocation log uses
			// the new id.
			us.log(con, "40601", bookrecno, orderrecno, "", checkrecno);

			// Allocation logging follows the same ; and : layout as elsewhere.
			logInsertCheck(us, con, bookrecno,liblocal,copies,checkrecno_me);
		}

	    // Only the new row's own volume row is touched.
	    updateVolFromCheck(us,con,checkrecno_me,checkrecno_me);


		// 记到后重新列出期刊列表
		ret = listCheck1(con, orderrecno,remonth);
		return ret;
	}

	/***********************************************************************
	 * detailCheck: 期刊记到信息
	 * @param con Connection             数据库连接
	 * @param checkrecno String          记到号
	 * @return String                    该记到信息
	 * @throws SQLException              sql异常
	 ***********************************************************************/
	public String detailCheck(Connection con, String checkrecno,int remonth)
			throws SQLException {
		// A null or empty id returns -1.
		if (checkrecno == null || checkrecno.length() == 0) {
			return "-1";
		}
		String xmlString = "";

		String sql = "SELECT checkrecno,volrecno,orderrecno,bookrecno, copies,singleprice,serno, "
				+ "vol,nosum,regstate, liblocal,memoinfo,TO_CHAR(checkdate,'YYYY-MM-DD') checkdate, TO_CHAR(intenddate,'YYYY-MM-DD') intenddate, checkman, ordernum,year, "
				+ "regyear, libcode " 
				+ " FROM ser_check WHERE checkrecno = " + checkrecno;

		// Loads the stored check, including its volume link, with both dates formatted as
		// YYYY-MM-DD text.
		xmlString = DbUtil.xmlQuery(con, sql);
		String libcode = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list
		
		//根据刊期ID找到订单 再获取订单的馆藏信息
		String sql_getOrdLocal = DbUtil
		.sqlSELECT(
				con,
				"select local from ser_order where orderrecno=(select orderrecno from ser_check where checkrecno="+checkrecno+")"
		
		);
		
		// ORDERlOCAL carries the owning order's allocation, found through the check's orderrecno,
		// so the form can compare it with the check's own allocation.
		String ret = "<RETURN><CHECKRECNO>" + checkrecno
				+ "</CHECKRECNO>" + "<OP>" + sOP + "</OP>" + "<LIBCODE>"
				+ libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist
				+ "</LOCALLIST>" + "<ORDERINFO>" + bareXML(xmlString)
				+ "</ORDERINFO>" //订单馆藏地信息
				+"<ORDERlOCAL>" + sql_getOrdLocal + "</ORDERlOCAL>"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";

		return ret;
	}

	/***********************************************************************
	 * reqSupplementCheck: 增列期刊申请
	 * @param con Connection                数据库连接
	 * @param orderrecno String             订单编号
	 * @param rows String[]                 选中的期刊
	 * @throws SQLException                 sql异常
	 ***********************************************************************/
	public String reqSupplementCheck(Connection con, String orderrecno,
			String[] rows,int remonth) throws SQLException {
		String xmlString = "";
		String sql;
		// Without exactly one selected check, the form is prefilled from the order as a yearly
		// supplement. With one, it is prefilled from that check and labelled as a supplement to
		// its issue.
		if (rows.length != 1 || rows[0].length() <= 0) {
			
			// Here serno is a fixed supplement label, and the memo is the order year followed by a
			// yearly-supplement label.
			sql = "SELECT orderrecno,ordyear,bookrecno,'增刊' serno, concat(ordyear,'年增刊') memoinfo, vendorno,currency,"
					+ "curprice, singleprice,copies,seriesnum,local,"
					+ " to_char(SYSDATE,'YYYY-MM-DD') cdate "
					+ "FROM ser_order WHERE orderrecno = " + orderrecno;
			
			
		} else {
			// Here the check's own regyear, ordernum and liblocal are returned under the
			// order-style names.
			sql = "SELECT orderrecno,checkrecno,bookrecno,regyear ordyear, "
					+ "concat(serno,'期增刊') serno, concat(serno,'期增刊') memoinfo, vendorno,currency,curprice, "
					+ "singleprice,copies, ordernum, liblocal local, "
					+ "to_char(SYSDATE,'YYYY-MM-DD') cdate "
					+ "FROM ser_check WHERE checkrecno = " + rows[0];
		}

		xmlString = DbUtil.xmlQuery(con, sql);
		String libcode = parautil.getLibcodeList(con);
		String locallist = parautil.getLocalList(con); // 本馆下的馆藏地list

		String ret;
		
		// Same condition as above; only the reply for a selected check carries CHECKRECNO.
		if (rows.length != 1 || rows[0].length() <= 0) {
			ret= "<RETURN><ORDERRECNO>" + orderrecno
				+ "</ORDERRECNO>" + "<OP>" + sOP + "</OP>"
				+ "<LIBCODE>"+ libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist
				+ "</LOCALLIST>" + "<ORDERINFO>" + bareXML(xmlString)
				+ "</ORDERINFO>"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";
		}else{
			ret= "<RETURN><ORDERRECNO>" + orderrecno
			+ "</ORDERRECNO>" + "<CHECKRECNO>" + rows[0]
			+ "</CHECKRECNO>" + "<OP>" + sOP + "</OP>" + "<LIBCODE>"
			+ libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist
			+ "</LOCALLIST>" + "<ORDERINFO>" + bareXML(xmlString)
			+ "</ORDERINFO>"
			+"<REMONTH>"+remonth+"</REMONTH>"
			+ "</RETURN>";
		}

		return ret;
	}

	/*************************************************************************************
	 * supplementCheck: 增期刊记到
	 * @param con Connection                   数据库连接
	 * @param checkrecno String                记到号
	 * @param orderrecno String                订单号
	 * @param copies String                    复本
	 * @param singleprice String               单价
	 * @param serno String                     期号
	 * @param vol String                       卷
	 * @param nosum String                     总号
	 * @param regstate String                  状态
	 * @param liblocal String                  复本分配信息
	 * @param memoinfo String                  备注
	 * @param checkdate String                 实到日期
	 * @param intenddate String                应到日期
	 * @param checkman String                  记到人
	 * @param ordernum String                  数量
	 * @param year String                      年
	 * @param regyear String                   登记年份
	 * @return String                          期刊
	 * @throws SQLException                    sql异常
	 *************************************************************************************/
	public String supplementCheck(UserSession us, Connection con, String checkrecno,
			String orderrecno, String copies, String singleprice,
			String serno, String vol, String nosum, String regstate,
			String liblocal, String memoinfo, String checkdate,
			String intenddate, String checkman, String ordernum,
			String year, String regyear,int remonth) throws SQLException {

		String ret = "";

		// 获取新的记到号
		String checkrecno_me = DbUtil
				.sqlSELECT(con, "select ser_check_sq.nextval from dual");
		String bookrecnostr = DbUtil
				.sqlSELECT(con,
						"select bookrecno,orderno from ser_order  where orderrecno = "
								+ orderrecno);
		String[] tmpArr = bookrecnostr.split("]]");
		String bookrecno = tmpArr[0];
		String orderno = tmpArr[1];
		//-期刊记到自己排序号
		String seqnum;
		// Seqnum placement as in attachCheck: with an anchor, the new row goes after it and before
		// the next check; without one, at the end.
		if (checkrecno == null || checkrecno.length() == 0)
			seqnum = getSeqnum(con, orderrecno);// 0.01 递增
		else {
			seqnum = getSupplementSeqnum(con, orderrecno, checkrecno);
		}

		if (regstate.length() == 0)
			regstate = "0";
		regstate = getRegState(regstate, copies, ordernum);// 根据复本调整状态

		// 插入记到表
		String sql = "INSERT INTO ser_check "
				+ " (checkrecno,seqnum,orderrecno,bookrecno, copies,singleprice,serno, "
				+ "vol,nosum,regstate, liblocal,memoinfo,checkdate,intenddate, checkman, ordernum,year,regyear, libcode,orderno) "
				+ "VALUES(" + checkrecno_me + "," + seqnum + "," + orderrecno
				+ "," + bookrecno + "," + copies + "," + singleprice + ",'"
				+ serno + "'," + "'" + vol + "'," + "'" + nosum + "',"
				+ regstate + "," + "'" + liblocal + "'," + "'" + memoinfo
				+ "'," 
				+ getCheckdateStr(checkdate) + "," 
				+ getCheckdateStr(intenddate)+ ","
				+ "'" + checkman + "'," + ordernum
				+ ",'" + year + "'," + "'" + regyear + "'," + "'" + sLibCode
				+ "'," + "'" + orderno + "')" + "";

		// batchDML's reply controls the logging below and is then replaced by the refreshed list.
		ret = DbUtil.batchDML(con, sql);
		// log		
		if(!ret.equals("-1")){
			// Logged as 40701 with the anchor id, and the allocation with the new id.
			us.log(con, "40701", bookrecno, orderrecno, "", checkrecno);

			logInsertCheck(us, con, bookrecno,liblocal,copies,checkrecno_me);
		}

	    // Only the new row's own volume row is touched.
	    updateVolFromCheck(us,con,checkrecno_me,checkrecno_me);

		// 记到后重新列出期刊列表
		ret = listCheck1(con, orderrecno,remonth);
		return ret;
	}

	/***********************************************************************
	 * reqInsertOrder: 新增订单申请
	 * @param con Connection            数据库连接
	 * @param bookrecno String          书目号
	 * @return String                   新增所需信息
	 * @throws SQLException             sql异常
	 ***********************************************************************/
	public String reqInsertOrder(Connection con, String bookrecno)
			throws SQLException {
		// Parameter lists for the new-order form, all read through parautil.
		String booksource = parautil.getBookSourceList(con);
		String mediatype = parautil.getMediaType(con);
		String bindinfo = parautil.getBindPara(con);
		String locallist = parautil.getLocalList(con);
		String currency = parautil.getCurrencyList(con);
		String vendor = parautil.getVendorList(con);
		String budget = parautil.getBudgetList(con);
		String cycle = parautil.getCycleList(con);
		// Spaces are removed from the cycle list before it is returned as RATE.
		cycle=cycle.replaceAll(" ", "");
		String sertype = parautil.getSertypeList(con);
		String libcode = parautil.getLibcodeList(con);
		// Today's database date prefills the order date.
		String date = DbUtil.sqlSELECT(con,
				"SELECT TO_CHAR(SYSDATE,'YYYY-MM-DD') cdate FROM dual");
		String curprice="";
		String singleprice="";
		String wholeprice="";
		String cyclecode="";
		String orderno="";
		try {
			//获取书目的最新价格和期次
			String pricestr_new=DbUtil.sqlSELECT(con, "SELECT price,frequency,orderno FROM biblios WHERE bookrecno ="+bookrecno);
			// Prices are prefilled from the bibliographic record's price, frequency text and
			// orderno. An empty or -1 reply leaves every price field empty.
			if(pricestr_new.equals("")==false&&pricestr_new.equals("-1")==false)
			{
			    String[] arr1=pricestr_new.split("]]");
				if(arr1.length>1){
					//得到字符串 数字 部分  例：36.00元/套  36.50元/套
					String price_new=arr1[0].trim();
					// An empty price becomes 0 before its numeric part is extracted.
					if(price_new.length()==0){
						price_new ="0";
					}
					// Keeps the first run of digits and dots, for example 36.50 from a price text
					// with a unit after it.
					price_new=getNumberSection(price_new);
					
					//刊期描述
					String cycleNum=arr1[1].trim();
					// The frequency text is matched against p_cycle.descripe to get the cycle code
					// and the number of issues per year.
					if(cycleNum.equals("")==false&&cycleNum.equals("-1")==false&&price_new.equals("")==false&&price_new.equals("-1")==false){
					    // Only the first matching p_cycle row is used.
					    String cyclestr_new=DbUtil.sqlSELECT(con, "select cyclecode,cyclenum from p_cycle where descripe ='"+cycleNum+"' and rownum=1");
						
						if(cyclestr_new.equals("")==false&&cyclestr_new.equals("-1")==false)//数据库里面有该期次
						{
						    String[] arr=cyclestr_new.split("]]");
						    // wholeprice is the number of issues per year times the unit price,
						    // with 0 issues counted as 1. Example: 12 issues at 20.5 gives 246.0.
						    int cyclenum=getInt(arr[1]);
							if(cyclenum==0)
							{
								cyclenum=1;
							}
							// new Float throws NumberFormatException for text that is not a
							// number, and the outer catch then leaves every price empty. isNaN
							// only rejects the literal NaN.
							Float priceOfNew_tmp=new Float(price_new.trim());
							float priceOfNew=Float.parseFloat(price_new.trim());
							if(priceOfNew_tmp.isNaN()){}else{   
								curprice=price_new.trim();
								singleprice=price_new.trim();
								wholeprice=(cyclenum*priceOfNew)+"";
								cyclecode=arr[0];
							}
						}else{//查找不到时，去掉或补上“刊”字再查
						    // When the description is not found, a final 刊 character is removed,
						    // or appended when absent, and the lookup is tried once more.
						    if(cycleNum.substring(cycleNum.length()-1,cycleNum.length()).equals("刊")){
						        cycleNum = cycleNum.substring(0,cycleNum.length()-1);
						    }else{
						        cycleNum+="刊";
						    }
						    cyclestr_new=DbUtil.sqlSELECT(con, "select cyclecode,cyclenum from p_cycle where descripe ='"+cycleNum+"' and rownum=1");
							
							if(cyclestr_new.equals("")==false&&cyclestr_new.equals("-1")==false)//数据库里面有该期次
							{
								String[] arr=cyclestr_new.split("]]");
								int cyclenum=getInt(arr[1]);
								if(cyclenum==0)
								{
									cyclenum=1;
								}
								Float priceOfNew_tmp=new Float(price_new.trim());
								float priceOfNew=Float.parseFloat(price_new.trim());
								if(priceOfNew_tmp.isNaN()){}else{   
									curprice=price_new.trim();
									singleprice=price_new.trim();
									wholeprice=(cyclenum*priceOfNew)+"";
									cyclecode=arr[0];
								}
							}
						}
					}
				}

				// orderno is taken only when the bibliographic reply has a third column.
				if(arr1.length>2){
					orderno=arr1[2];
				}

			}
		} catch (Exception e) {
			// Errors are printed, and the reply is still built with whatever fields were set
			// before the error.
			System.out.println("增加记到年出错："+e.toString());
			e.printStackTrace();
		}
		// ORDYEAR comes from the server clock through getOrdyear, and CDATE from the database.
		String ret = "<RETURN>" + "<BOOKRECNO>" + bookrecno
				+ "</BOOKRECNO>"
				+ "<OP>" + sOP + "</OP>" + "<CURRENCY>" + currency
				+ "</CURRENCY>" + "<VENDOR>" + vendor + "</VENDOR>"
				+ "<BUDGET>" + budget + "</BUDGET>" + "<LOCALLIST>"
				+ locallist + "</LOCALLIST>" + "<BOOKSOURCE>" + booksource
				+ "</BOOKSOURCE>" + "<MEDIATYPE>" + mediatype
				+ "</MEDIATYPE>" + "<BINDINFO>" + bindinfo + "</BINDINFO>"
				+ "<LIBCODE>" + libcode + "</LIBCODE>" + "<ORDYEAR>"
				+ getOrdyear() + "</ORDYEAR>" + "<RATE>" + cycle
				+ "</RATE>" + "<SERTYPE>" + sertype + "</SERTYPE>"
				+ "<CDATE>" + date + "</CDATE>" + "<MEMOINFO>直接记到</MEMOINFO>"
				//获取附带价格信息
				+ "<CURPRICE>" + curprice + "</CURPRICE>"
				+ "<SINGLEPRICE>" + singleprice + "</SINGLEPRICE>"
				+ "<WHOLEPRICE>" + wholeprice + "</WHOLEPRICE>"
				+ "<CYCLECODE>" + cyclecode + "</CYCLECODE>"
				+ "<ORDERNO>" + orderno + "</ORDERNO>"
				+ "</RETURN>";

		return ret;
	}

	/***********************************************************************
	 * insertOrder: 新增订单
	 * @param con Connection                       数据库连接
	 * @param bookrecno String                     书目号
	 * @param ordyear String                       年
	 * @param vendorno String                      订单供应商
	 * @param orderno String                       订单号
	 * @param copies String                        复本数
	 * @param local String                         配置信息
	 * @param batchno String                       批次号
	 * @param currency String                      币种
	 * @param curprice String                      当前价格
	 * @param singleprice String                   单价
	 * @param wholeprice String                    总价
	 * @param cyclecode String                     刊期
	 * @param seriesnum String                     订购数量            
	 * @param memoinfo String                      备注
	 * @param finsource String                     经费来源
	 * @param booksource String                    图书来源
	 * @param seriestype String                    期刊类型
	 * @param mediatype String                     介质类型
	 * @param bindinfo String                      装订信息
	 * @param ordertime String                     订购日期
	 * @param orderman String                      经办人
	 * @param shelfno String                       架位号
	 * @return String                              订单列表
	 * @throws Exception                           异常
	 ***********************************************************************/
	public String insertOrder(Connection con, String bookrecno, String ordyear,
			String vendorno, String orderno, String copies, String local,
			String batchno, String currency, String curprice,
			String singleprice, String wholeprice, String cyclecode,
			String seriesnum, String memoinfo, String finsource,
			String booksource, String seriestype, String mediatype,
			String bindinfo, String ordertime, String orderman,String UserLib,String shelfno,String checklocal) throws Exception {
		String ret = "";
		// The new order id is taken from ser_order_sq before the insert so that it can also be
		// passed to makeVolume.
		String orderrecno = DbUtil.sqlSELECT(con,
				"select ser_order_sq.nextval from dual");
		// ordertype is fixed at 0 for orders created here. Text values are quoted as given, and
		// prices and counts go in unquoted.
		String sql = "INSERT INTO ser_order  ( orderrecno , ordertype, bookrecno,"
				+ "ordyear,vendorno,orderno, copies,local,batchno,"
				+ "currency, curprice,singleprice,wholeprice, cyclecode,"
				+ "seriesnum, memoinfo,finsource,booksource, "
				+ "seriestype,mediatype,bindinfo, ordertime,orderman, "
				+ "libcode,shelfno,checklocal) "
				+ "VALUES("
				+ orderrecno + "," 
				+ "0,"
				+ bookrecno + "," + "'" 
				+ ordyear + "'," 
				+ "'" + vendorno + "','" 
				+ orderno + "'," 
				+ copies + "," 
				+ "'" + local	+"','" 
				+ batchno + "'," 
				+ "'" + currency + "'," 
				+ curprice + "," 
				+ singleprice + "," 
				+ wholeprice + "," 
				+ "'"+ cyclecode + "',"
				+ seriesnum + "," 
				+ "'" + memoinfo + "','" 
				+ finsource + "','" 
				+ booksource + "'," 
				+ "'"+ seriestype + "'," 
				+ "'" + mediatype + "'," 
				+ "'" + bindinfo + "'," 
				+ "TO_DATE('"	+ ordertime + "','YYYY-MM-DD'),'" 
				+ orderman + "'," 
				+ "'" + sLibCode + "'" 
				+ ",'" + shelfno + "'" 
				+ ",'" + checklocal + "'" 
				+ ")";
		// The null check applies only to the p_cycle lookup below; the insert text has already
		// been built.
		if (cyclecode == null)
			cyclecode = "";
				
		//获取刊期的serchecksign，查不到时为0
		String serchecksign=DbUtil.sqlSELECT(con, "select serchecksign from p_cycle where cyclecode='"+cyclecode+"'");
		if(serchecksign.equals("-1"))
		{
			serchecksign="0";
		}
		// makeVolume's result is appended to the insert text, so the order insert and whatever
		// statements makeVolume returns go to batchDML in one call, with the order insert first.
		sql += SerOrderUtil.makeVolume(con, bookrecno, orderrecno, UserLib, mediatype,
				currency, curprice, singleprice, memoinfo, bindinfo, ordyear,
				seriesnum, vendorno, orderno, batchno, copies, local,
				booksource, finsource,"", null, "", orderman,serchecksign);

		// The batch reply is not checked, and the refreshed order list is returned either way.
		DbUtil.batchDML(con, sql);
		// list order
		ret = listOrder(con, bookrecno);
		return ret;
	}

	/***********************************************************************
	 * delOrder: 删除订单
	 * @param us UserSession                   数据库操作
	 * @param con Connection                   数据库连接
	 * @param orderno String                   订单记录号
	 * @return String                          订单列表xmlstring
	 * @throws SQLException                    sql异常
	 ***********************************************************************/
	public String delOrder(UserSession us, Connection con, String orderno) throws SQLException {
		// Book and year are read before deleting, so they are still available for the log and the
		// relisting.
		String bookrecno = DbUtil.sqlSELECT(con,"SELECT bookrecno FROM ser_order WHERE orderrecno = "+ orderno);
		String year = DbUtil.sqlSELECT(con,"SELECT ordyear FROM ser_order WHERE orderrecno = "+ orderno);
		
		// Both deletes go to batchDML in one call, joined by ]]. The order's checks are removed
		// with it, while its ser_vol rows are not touched here.
		String del = "DELETE ser_order WHERE orderrecno = " + orderno;
		del += "]]"+ "DELETE ser_check WHERE orderrecno = "
				+ orderno;
		String ret = DbUtil.batchDML(con, del);
		// Any -1 in the reply suppresses the 40303 entry. That entry records the order year in the
		// slot other calls use for the order id.
		if(ret.indexOf("-1")==-1){
			us.log(con, "40303", bookrecno, year, "删记到年", orderno);
		}
		
		// Lists the book's remaining orders in this library.
		String xmlString = listOrder(con, bookrecno);
		
		return xmlString;
	}

	/***********************************************************************
	 * reqEditOrder: 申请编辑订单
	 * @param con Connection                  数据库连接
	 * @param bookrecno String                书目号
	 * @param orderrecno String               订单号
	 * @return String                         期刊订单列表
	 * @throws SQLException                   sql异常
	 ***********************************************************************/
	public String reqEditOrder(Connection con, String bookrecno,
			String orderrecno) throws SQLException {
		// Parameter lists for the edit form, the same set that reqInsertOrder returns.
		String booksource = parautil.getBookSourceList(con);
		String mediatype = parautil.getMediaType(con);
		String bindinfo = parautil.getBindPara(con);
		String locallist = parautil.getLocalList(con);
		String currency = parautil.getCurrencyList(con);
		String vendor = parautil.getVendorList(con);
		String budget = parautil.getBudgetList(con);
		String cycle = parautil.getCycleList(con);
		cycle=cycle.replaceAll(" ", "");
		String sertype = parautil.getSertypeList(con);
		String libcode = parautil.getLibcodeList(con);
		String xmlString = "";
		// ordertime is returned as YYYY-MM-DD text so the form can show it and send it back for
		// TO_DATE.
		String sql = "SELECT "
				+ " orderrecno ,  bookrecno,ordyear,vendorno,"
				+ "orderno, copies,local,batchno,currency, curprice,"
				+ "singleprice,wholeprice, cyclecode,seriesnum, memoinfo,"
				+ "finsource,booksource, seriestype,mediatype,bindinfo, "
				+ "TO_CHAR(ordertime,'YYYY-MM-DD') ordertime,orderman, libcode,shelfno,checklocal  "
				+ "FROM ser_order WHERE orderrecno = " + orderrecno;

		xmlString = DbUtil.xmlQuery(con, sql);

		// The reply has the same parameter elements as reqInsertOrder, plus ORDERINFO with the
		// stored order.
		String ret = "<RETURN><BOOKRECNO>"+ bookrecno + "</BOOKRECNO>"
				+ "<ORDERRECNO>" + orderrecno + "</ORDERRECNO>" + "<OP>"
				+ sOP + "</OP>" + "<CURRENCY>" + currency + "</CURRENCY>"
				+ "<VENDOR>" + vendor + "</VENDOR>" + "<BUDGET>" + budget
				+ "</BUDGET>" + "<LOCALLIST>" + locallist + "</LOCALLIST>"
				+ "<BOOKSOURCE>" + booksource + "</BOOKSOURCE>"
				+ "<MEDIATYPE>" + mediatype + "</MEDIATYPE>" + "<BINDINFO>"
				+ bindinfo + "</BINDINFO>" + "<LIBCODE>" + libcode
				+ "</LIBCODE>" + "<RATE>" + cycle + "</RATE>" + "<SERTYPE>"
				+ sertype + "</SERTYPE>" + "<ORDERINFO>"
				+ bareXML(xmlString) + "</ORDERINFO>" + "</RETURN>";

		return ret;
	}

	/***********************************************************************
	 * editOrder: 编辑订单
	 * @param con  Connection                       数据库连接
	 * @param orderrecno String                     订单号
	 * @param bookrecno String                      书目号
	 * @param ordyear String                        年
	 * @param vendorno String                       商家编码
	 * @param orderno String                        定单号
	 * @param copies String                         复本
	 * @param local String                          复本分配
	 * @param batchno String                        批次号
	 * @param currency String                       币种
	 * @param curprice String                       当前价
	 * @param singleprice String                    单价
	 * @param wholeprice String                     总价
	 * @param cyclecode String                      刊期
	 * @param seriesnum String                      订购数量
	 * @param memoinfo String                       备注
	 * @param finsource String                      经费来源
	 * @param booksource String                     出版来源
	 * @param seriestype String                     出版类型
	 * @param mediatype String                      载体类型
	 * @param bindinfo String                       装订类型 
	 * @param ordertime String                      订购日期
	 * @param orderman String                       经办人
	 * @param shelfno String                        架号
	 * @return String                               订单列表
	 * @throws Exception                            异常
	 ***********************************************************************/
	public String editOrder(Connection con, String orderrecno,
			String bookrecno, String ordyear, String vendorno, String orderno,
			String copies, String local, String batchno, String currency,
			String curprice, String singleprice, String wholeprice,
			String cyclecode, String seriesnum, String memoinfo,
			String finsource, String booksource, String seriestype,
			String mediatype, String bindinfo, String ordertime, String orderman,String UserLib,String shelfno,String checklocal) throws Exception {
		String ret = "";
		// Text fields pass through StringUtil.changeForSafeSql, numeric fields are inserted as
		// given, and libcode is left unchanged.
		String sql = "UPDATE ser_order SET "
				+ " ordyear = '"
				+ StringUtil.changeForSafeSql(ordyear)
				+ "',"
				+ " vendorno = '"
				+ StringUtil.changeForSafeSql(vendorno)
				+ "'"
				+ ","
				+ " orderno = '"
				+ StringUtil.changeForSafeSql(orderno)
				+ "',"
				+ " copies = "
				+ copies
				+ ","
				+ " local = '"
				+ StringUtil.changeForSafeSql(local)
				+ "',"
				+ " batchno = '"
				+ StringUtil.changeForSafeSql(batchno)
				+ "',"
				+ " currency = '"
				+ StringUtil.changeForSafeSql(currency)
				+ "',"
				+ " curprice = "
				+ curprice
				+ ","
				+ " singleprice = "
				+ singleprice
				+ ","
				+ " wholeprice = "
				+ wholeprice
				+ ","
				+ " cyclecode = '"
				+ StringUtil.changeForSafeSql(cyclecode)
				+ "',"
				+ " seriesnum = "
				+ seriesnum
				+ ","
				+ " memoinfo = '"
				+ StringUtil.changeForSafeSql(memoinfo)
				+ "',"
				+ " finsource = '"
				+ StringUtil.changeForSafeSql(finsource)
				+ "',"
				+ " booksource = '"
				+ StringUtil.changeForSafeSql(booksource)
				+ "',"
				+ " seriestype = '"
				+ StringUtil.changeForSafeSql(seriestype)
				+ "',"
				+ " mediatype = '"
				+ StringUtil.changeForSafeSql(mediatype)
				+ "',"
				+ " bindinfo = '"
				+ StringUtil.changeForSafeSql(bindinfo)
				+ "',"
				+ " ordertime = TO_DATE('"
				+ StringUtil.changeForSafeSql(ordertime)
				+ "','YYYY-MM-DD'),"
				+ " shelfno  = '"+ StringUtil.changeForSafeSql(shelfno)+ "',"
				+ " checklocal='"+StringUtil.changeForSafeSql(checklocal)+"',"
				+ " orderman = '" + StringUtil.changeForSafeSql(orderman)
				+ "'" + " WHERE orderrecno = " + orderrecno;

		//在之前订单数据的基础上更新卷期，获取刊期的serchecksign，查不到时为0
		String serchecksign=DbUtil.sqlSELECT(con, "select serchecksign from p_cycle where cyclecode='"+cyclecode+"'");
		if(serchecksign.equals("-1"))
		{
			serchecksign="0";
		}
		// makeVolume gets the edited values and the same serchecksign lookup as insertOrder, and
		// its statements run after the order update in the same batch.
		sql += SerOrderUtil.makeVolume(con, bookrecno, orderrecno, UserLib, mediatype,
				currency, curprice, singleprice, memoinfo, bindinfo, ordyear,
				seriesnum, vendorno, orderno, batchno, copies, local,
				booksource, finsource,"", null, "", orderman,serchecksign);
		
		// As in insertOrder, the batch reply is not checked before the list is returned.
		DbUtil.batchDML(con, sql);
		// list order
		ret = listOrder(con, bookrecno);
		return ret;
	}

	/***********************************************************************
	 * getReturn: 订单的持有信息
	 * @param con Connection      数据库连接
	 * @param bookrecno String    书目号
	 * @param xmlString String    馆藏列表
	 * @return String             持有信息的xml格式
	 ***********************************************************************/
	private String getReturn(Connection con, String bookrecno, String xmlString) {
		// Builds a lower-case return document with the parameter lists for holdings, bibliographic
		// data from parautil, and the given holding list placed without bareXML.
		String booksource = parautil.getBookSourceList(con);
		String mediatype = parautil.getMediaType(con);
		String bindinfo = parautil.getBindPara(con);
		String locals = parautil.getLocals(con);
		String locallist = parautil.getLocalList(con);
		String cirtype = parautil.getCirtypes(con);
		String cirtypelist = parautil.getCirtypeList(con);
		String currency = parautil.getCurrencyList(con);
		String vendor = parautil.getVendorList(con);
		String batch = parautil.getBatchList(con);
		String budget = parautil.getBudgetList(con);
		String libcode = parautil.getLibcodeList(con);
		// getBookInfo's text is placed directly inside the return element, ahead of bookrecno.
		String bookinfo = parautil.getBookInfo(con, bookrecno);
		String ret = "<return>" 
				+ bookinfo 
				+ "<bookrecno>" + bookrecno
				+ "</bookrecno>" + "<currency>" + currency + "</currency>"
				+ "<vendor>" + vendor + "</vendor>" + "<batch>" + batch
				+ "</batch>" + "<budget>" + budget + "</budget>"
				+ "<libcode>" + libcode + "</libcode>" + "<locallist>"
				+ locallist + "</locallist>" + "<cirtypelist>" + cirtypelist
				+ "</cirtypelist>" + "<local>" + locals + "</local>"
				+ "<cirtype>" + cirtype + "</cirtype>" + "<booksource>"
				+ booksource + "</booksource>" + "<mediatype>" + mediatype
				+ "</mediatype>" + "<bindinfo>" + bindinfo + "</bindinfo>"
				+ "<holdinglist>" + xmlString + "</holdinglist>" + "</return>";
		return ret;
	}

	/***********************************************************************
	 * bareXML: 去掉xml中<ROWSET之前的信息
	 * @param holds
	 * @return String
	 ***********************************************************************/
	private String bareXML(String holds) {
		String sret = holds;
		// With pos > 0, input that already starts with <ROWSET, or that has none (for example an
		// empty or error reply), is returned unchanged.
		int pos = holds.indexOf("<ROWSET");
		// Anything before the rowset, such as an XML declaration, is dropped so the rows can be
		// nested in a larger document.
		if (pos > 0) {
			sret = holds.substring(pos);
		}
		return sret;
	}

	/***********************************************************************
	 * getSeqnum: 获取期刊排列的自我序号
	 * @param conn Connection           数据库连接
	 * @param orderrecno String         订单号
	 * @return String                   最大seqnum+0.01
	 * @throws SQLException             sql异常
	 ***********************************************************************/
	private String getSeqnum(Connection conn, String orderrecno)
			throws SQLException {
		// Each new check gets the order's highest seqnum plus 0.01, so 12 becomes 12.01; a NULL
		// seqnum counts as 0.
		String sql = "SELECT MAX(CASE WHEN seqnum IS NULL THEN 0.01 ELSE seqnum+0.01 END) curnum "
				+ "FROM ser_check WHERE orderrecno = " + orderrecno;

		String ret = DbUtil.sqlSELECT(conn, sql);

		// With no checks, MAX returns no value and 0.01 is used.
		if(ret.trim().length()==0)
			ret="0.01";
		return ret;
	}
	
	/***********************************************************************
	 * getSupplementSeqnum: 增列期刊中获取期刊排列的自我序号
	 * @param conn Connection                数据库连接
	 * @param orderrecno String              订单号
	 * @param checkrecno String              记到号
	 * @return String                        比此卷期的排序号大，比后面期刊排列小
	 * @throws SQLException                  sql异常
	 ***********************************************************************/
	private String getSupplementSeqnum(Connection conn, String orderrecno, String checkrecno)
	throws SQLException {
		
		// val1 is the anchor's seqnum, or 0 when it is NULL or the anchor is missing.
		String sql = "SELECT CASE WHEN seqnum IS NULL THEN 0 ELSE seqnum END curnum FROM ser_check WHERE checkrecno = " + checkrecno;
		String val1 = DbUtil.sqlSELECT(conn, sql);

		if(val1.trim().length()==0)  //为空
			val1 = "0";
		
		//在此卷期之后的卷期
		sql = "SELECT MIN(CASE WHEN seqnum IS NULL THEN 0 ELSE seqnum END)  curnum FROM ser_check "
				+ "WHERE orderrecno = " + orderrecno 
				+ " AND seqnum > " + val1;
		
		// val2 is the smallest seqnum after the anchor within the same order, or 0 when there is
		// none.
		String val2 = DbUtil.sqlSELECT(conn, sql);
		if(val2.trim().length()==0)  //为空
			val2 = "0";

		//转化为整数（2位）
		int i1 = (int)(Double.parseDouble(val1)*100);
		int i2 = (int)(Double.parseDouble(val2)*100);
		// Both values are scaled by 100 and truncated. With nothing after the anchor, the upper
		// bound becomes the anchor plus 1. Example: 3 and 4 give (300+400)/2=350; 3 alone also
		// gives 350.
		if(i2<i1)     //后面没有卷期时
			i2 = i1 + 100;
		
		//小数点2位
		int i = (i1+i2)/2;
		// Division by 100.0 returns a decimal string such as 3.5 or 3.25.
		return String.valueOf(i/100.0);
	}
	
	/***********************************************************************
	 * getInsertSeqnum: 插入卷期
	 * @param conn Connection                 数据库连接
	 * @param orderrecno String               订单号
	 * @param checkrecno String               插入位置的记到号
	 * @return String                         最新的卷期编码(小数点2位)
	 * @throws SQLException
	 ***********************************************************************/
	private String getInsertSeqnum(Connection conn, String orderrecno, String checkrecno)
	throws SQLException {
		
		// val1 is the anchor's seqnum, with 0 for NULL or a missing row.
		String sql = "SELECT CASE WHEN seqnum IS NULL THEN 0 ELSE seqnum END curnum FROM ser_check WHERE checkrecno = " + checkrecno;
		String val1 = DbUtil.sqlSELECT(conn, sql);
		if(val1.trim().length()==0)  //为空
			val1 = "0";
		
		//在此卷期之前的卷期
		sql = "SELECT MAX(CASE WHEN seqnum IS NULL THEN 0 ELSE seqnum END)  curnum FROM ser_check "
				+ "WHERE orderrecno = " + orderrecno 
				+ " AND seqnum < " + val1;
		
		// val2 is the largest seqnum before the anchor in the same order; with none it stays 0.
		String val2 = DbUtil.sqlSELECT(conn, sql);
		if(val2.trim().length()==0)  //为空
			val2 = "0";

		//转化为整数（2位）
		int i1 = (int)(Double.parseDouble(val1)*100);
		// Halfway between the previous seqnum and the anchor, truncated to hundredths. Example: 2
		// and 3 give (200+300)/2=250, that is 2.5; an anchor of 1 with nothing before it gives
		// 0.5.
		int i2 = (int)(Double.parseDouble(val2)*100);
	
		//小数点2位
		int i = (i1+i2)/2;
		// The division returns a decimal string, for example 2.5.
		return String.valueOf(i/100.0);
	}
	
	/***********************************************************************
	 * getRegState: 根据复本数自动更正状态
	 * @param regstate String         状态
	 * @param copies String           复本数 >=  订购数量 为完成状态，>0 为部分完成
	 * @param ordernum String         订购数量
	 * @return String         状态             
	 ***********************************************************************/
	private String getRegState(String regstate, String copies, String ordernum) {
		// A null state gives 0 without looking at copies.
		if (regstate == null)
			return "0";
		// Integer.parseInt throws NumberFormatException for a non-numeric state, copies or
		// ordernum. Example: state 7 stays 7.
		if(Integer.parseInt(regstate) > 2)  //大于2 状态为特殊标志，不做变化
			return regstate;
		
		// Example: copies 2 of ordernum 3 gives 2, copies 3 or more gives 1, and copies 0 gives 0.
		if (Integer.parseInt(copies) >= Integer.parseInt(ordernum))
			return "1";// 完成

		if (Integer.parseInt(copies) > 0)
			return "2";// 部分完成

		return "0";
	}

	/***********************************************************************
	 * updateVols: 按订单期数更新卷期
	 * @param conn Connection                   数据库连接
	 * @param orderrecno String                 订单号
	 * @return String                           "0"，订单信息不全时返回"-1"
	 * @throws Exception                        异常
	 ***********************************************************************/
	public String updateVols(Connection conn, String orderrecno)throws Exception {
		
		// Reads the ordered issue count and copies; fewer than two columns returns -1.
		String s = DbUtil
				.sqlSELECT(conn,
						"SELECT seriesnum,copies FROM ser_order WHERE orderrecno = "
								+ orderrecno); // 订单期数
		// Both parts are used as integers below, so a missing or non-numeric value throws.
		String[] items = s.split("]]");
		if (items.length < 2)
			return "-1";

		// oldnum counts the ser_vol rows for the order's book and year. Those rows are shared by
		// every order of that book and year.
		int oldnum = getVolsCount(conn, orderrecno); // 已存在的卷期数量
		
		int newnum = Integer.parseInt(items[0]);
		// The parsed copies value is discarded; the call only throws NumberFormatException when
		// copies is not an integer.
		Integer.parseInt(items[1]);
		
		// 是否记到过，记到过则不增删卷期
		if (isRegitered(conn, orderrecno) == false) {
			
			// Volumes are added or removed only while no check of this book and year has a state
			// above 0. The check rows are synced in both branches.
			if (oldnum < newnum) {
				insertVols(conn, orderrecno);// 递增
			} else if (oldnum > newnum) {
				deleteVols(conn, orderrecno);// 删除
			}
				// updateChecks also adds or removes checks to match the ordered count.
				updateChecks(conn, orderrecno); 
		}else{
				updateChecks(conn, orderrecno); 
		}

		return "0";
	}

	/***********************************************************************
	 * insertVols: 递增的期数，产生新的卷期
	 * @param conn Connection           数据库连接
	 * @param orderrecno String         订单号
	 * @return String                   返回"0"
	 * @throws Exception                异常
	 ***********************************************************************/
	private String insertVols(Connection conn, String orderrecno)
			throws Exception {
		// select 结果集的列约定
		int ibookrecno = 0;
		// Positions of the columns in the ser_order reply below; the split on ]] must give them in
		// this order.
		int iordyear = 1;
		int ivendorno = 2;
		int icurrency = 3;
		int icurprice = 4;
		int isingleprice = 5;
		int iseriesnum = 6;
		int icopies = 7;
		int ilocal = 8;
		int ifinsource = 9;
		int ibooksource = 10;
		int iseriestype = 11;
		int ibindinfo = 12;
		int imediatype = 13;

		// 获取定单中的信息
		String baseinfo = DbUtil
				.sqlSELECT(conn,
						" SELECT bookrecno , ordyear , vendorno , currency , curprice , singleprice  ,  seriesnum "
								+ ", copies , local ,  finsource , booksource , seriestype ,  bindinfo , mediatype  "
								+ "FROM ser_order WHERE orderrecno = "
								+ orderrecno);

		// Trailing empty columns are dropped by split, so the indexes used here assume that every
		// column up to mediatype has a value.
		String[] items = baseinfo.split("]]");

		// vol 插入语句模板
		String insVolSql = 
			"INSERT INTO ser_vol "
				+ " (VOLRECNO,SEQNUM,BOOKRECNO, CURRENCY,CURPRICE,SINGLEPRICE, YEAR,VOL,SERNO,NOSUM,VOLNUM, INTENDDATE,MEDIATYPE, "
				+ "BINDINFO , ATTACHMENT) "
				+ " VALUES( "
				+ "ser_vol_sq.nextval , ? , "// 变量
				+ items[ibookrecno]
				+ ","
				+ "'"
				+ items[icurrency]	+ "'," 
				+ items[icurprice] + ","
				+ items[isingleprice] + "," 
				+ "'" + items[iordyear]	+ "'," // ----------> YEAR
				+ "?,"// ----------> VOL 
				+ "?,"// --->SERNO ，卷下的期号
				+ "?,"// --->NOSUM
				+ "1," // 卷数量 
				+ "TO_DATE('" 
				+ items[iordyear]	+ "-1-1','YYYY-MM-DD')," 
				+ "'" + items[imediatype]	+ "'," 
				+ "'" + items[ibindinfo] + "'," 
				+ "0" // 是否属于增刊卷期
				+ ")";

		// 最后一期卷期信息
		String v = getLastVolInfo(conn, orderrecno);
		// getLastVolInfo gives seqnum]]vol]]serno]]nosum for the last whole-numbered volume, or
		// -1]] ]]0]] when no volumes exist.
		String[] vitem = v.split("]]");

		// vol信息开始
		int seqnum = -1;
		String vol = "";
		String serno = "0";
		String nosum = "";

		// oldnum is counted again here instead of being passed in from updateVols.
		int oldnum = getVolsCount(conn, orderrecno); // 已存在的卷期数量      原订购数量
		int num = Integer.parseInt(items[iseriesnum].trim()); // 定单的新订购数量

		//基于之前定单最大的数据
		if (vitem.length == 4) {
			// The last seqnum is truncated to an integer, so 11.5 becomes 11.
			seqnum = Integer.parseInt(normalSeqnum(vitem[0].trim()));
			vol = vitem[1];
			serno = vitem[2];
			nosum = vitem[3];
		}
	
		// With no volumes for this book and year, numbering restarts: seqnum from 0 and serno from
		// 1. vol and nosum still continue from the latest earlier year found.
		if(oldnum==0) {
			seqnum=-1;
			serno="0";
		}
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(insVolSql);
			// num 定单的新的订购数量 大于0
			if(num>0){
				// The k-th new row, with k = i - oldnum + 1, gets seqnum last+k and serno and
				// nosum advanced by k through nextValStr. Example: last seqnum 11, serno 12, nosum
				// 240, with 12 existing and 14 ordered, gives seqnums 12 and 13, serno 13 and 14,
				// nosum 241 and 242.
				for (int i = oldnum; i < num; i++) {
					// 1、设置卷期信息
					pstmt.setInt(1, seqnum + i - oldnum + 1);
					pstmt.setString(2, vol);
					pstmt.setString(3, nextValStr(serno, i - oldnum + 1));
					pstmt.setString(4, nextValStr(nosum, i - oldnum + 1));
					// 2、加入 批量处理
					pstmt.addBatch();
				}
				// 3、执行
				pstmt.executeBatch();
				return "0";
			}
		} catch (SQLException e) {
			// SQL failures are printed and the method still returns 0.
			System.out.println(e.toString());
			System.out.println("插入卷期信息失败！");
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
		
		return "0";
	}

	/***********************************************************************
	 * deleteVols: 递减期数，执行删除操作
	 * @param conn Connection          数据库连接
	 * @param orderrecno String        订单号
	 * @return String                  返回"0"
	 * @throws Exception               异常
	 ***********************************************************************/
	private String deleteVols(Connection conn, String orderrecno)
			throws Exception {
		int i;
		// The new ordered count is read directly from the order.
		String s = DbUtil.sqlSELECT(conn,
				"SELECT seriesnum FROM ser_order WHERE orderrecno = "
						+ orderrecno); // 订单
		// 原订购数量
		int oldnum = getVolsCount(conn, orderrecno);

		// 定单的新订购数量
		int num = Integer.parseInt(s.trim());

		// Deletes the oldnum - num highest-seqnum volumes of the book and year. Example: 14
		// volumes with 12 ordered removes the top two.
		if (num < oldnum) {
			// 查询出最新的N个卷期ID
			String sql = "SELECT v.volrecno FROM ser_vol v , ser_order o "
					+ " WHERE v.bookrecno = o.bookrecno "
					+ " and v.year = o.ordyear "
					+ " and o.orderrecno = " + orderrecno
					+ " order by seqnum desc";
			// The reply joins the ids with [[, highest seqnum first.
			String sAll = DbUtil.sqlSELECT(conn, sql);
			sAll = sAll.trim();
			// 删除掉卷期
			sql = "DELETE FROM ser_vol WHERE volrecno IN (";
			
			//按[[切分成多行
			String[] sItem = sAll.split("\\[\\[");

			// Only the first oldnum - num ids are put into the IN list.
			for (i = 0; i < oldnum - num; i++) {
				if (i > 0)
					sql += ",";
				sql += sItem[i];
			}
			sql += ")";
			DbUtil.batchDML(conn, sql);
			return "0";
		}

		return "0";
	}

	/**
	 * isLeapYear: 判断是否闰年
	 * @param year int       年份
	 * @return boolean       是闰年为true
	 */
	private boolean isLeapYear(int year) {
		// Gregorian rule: century years are leap only when divisible by 400, other years when
		// divisible by 4.
		if (year % 100 == 0) {
			if (year % 400 == 0) {
				return true;
			}
		} else if (year % 4 == 0) {
			return true;
		}
		return false;
	}
	
	// 按年内期数计算各期距年初第一期的天数偏移
	private int[] getDays(int year, int size) {
		// A size of 0 is treated as one issue so the array is never empty.
		if (size == 0)
			size = 1;
		int[] days = new int[size];
		int i =0 ;
		int[] months = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		if (isLeapYear(year)) {
			months[1] = 29;
		}
		// Two, four, six and twelve issues a year are spaced by calendar months. Other counts are
		// spaced evenly by 365/size days with integer division, so 52 gives steps of 7 and 24
		// gives steps of 15.
		switch (size) {
		case 2:
			days[0] = 0;
			// Half-yearly: the second issue is six months in, 181 days in a non-leap year.
			days[1] = months[0]+months[1]+months[2]+months[3]+months[4]+months[5];
			break;
		case 4:
			days[0] = 0;
			// Quarterly offsets are 0, 90, 181 and 273 in a non-leap year, and one more after
			// February in a leap year.
			days[1] = months[0]+months[1]+months[2];
			days[2] = days[1]+months[3]+months[4]+months[5];
			days[3] = days[2]+months[6]+months[7]+months[8];
			break;
		case 6:
			days[0] = 0;
			// Bimonthly offsets are 0, 59, 120, 181, 243 and 304 in a non-leap year.
			days[1] = months[0]+months[1];
			days[2] = days[1]+months[2]+months[3];
			days[3] = days[2]+months[4]+months[5];
			days[4] = days[3]+months[6]+months[7];
			days[5] = days[4]+months[8]+months[9];
			break;	
		case 12:
			days[0]=0;
			// Monthly offsets are running sums of the month lengths: 0, 31, 59 and so on.
			for (i=1;i<12;i++){
				days[i]=days[i-1]+months[i-1];
			}
			break;
		default:
			// Example: 365 issues give one day apart; sizes above 365 give offset 0 for every
			// issue.
			for (i = 0; i < size; i++) {
				days[i] = i * (365 / size);
			}
			break;
		}
		return days;
	}


	/***********************************************************************
	 * updateIntendDate: 以第一期应到日期为基准，推算各期应到日期
	 * @param conn Connection                    数据库连接
	 * @param orderrecno String                  订单号
	 * @throws Exception                         异常
	 ***********************************************************************/
	private void updateIntendDate(Connection conn, String orderrecno)
			throws Exception {
		// 查询第一期日期
		String sql = "select TO_CHAR(nvl(v.intenddate,SYSDATE),'YYYY-MM-DD') from ser_vol v , ser_order o "
				+ " where v.bookrecno = o.bookrecno"
				+ " and v.year = o.ordyear"
				+ " and v.seqnum = "
				+ " (select min(seqnum) from ser_vol where year =  o.ordyear and bookrecno = o.bookrecno)"
				+ " and rownum < 2 "
				+ " and o.orderrecno = " + orderrecno;
		// The base date is the intended date of the first volume of the order's book and year, or
		// today when that date is unset.
		String s = DbUtil.sqlSELECT(conn, sql);

		sql = "SELECT v.volrecno FROM ser_vol v , ser_order o "
				+ " WHERE v.bookrecno = o.bookrecno "
				+ " and v.year = o.ordyear "
				+ " and o.orderrecno = " + orderrecno
				+ " order by seqnum asc";
		// All volume ids in seqnum order; the i-th one receives the base date plus the i-th offset
		// from getDays.
		String sAll = DbUtil.sqlSELECT(conn, sql);
		String[] sItem = sAll.split("\\[\\[");

		// TO_DATE(base)+n adds n days to the base date.
		sql = "UPDATE ser_vol SET intenddate = TO_DATE('" 
				+ s	+ "','YYYY-MM-DD')+?" 
				+ " WHERE volrecno = ?";

		PreparedStatement pstmt = null;
		// The year for the leap-year test is taken from the first four characters of the base
		// date.
		String year = s.substring(0,4);
		// The number of offsets equals the number of volumes, so every volume gets one.
		int[] days = getDays(Integer.parseInt(year), sItem.length);

		try {
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < sItem.length; i++) {
				pstmt.setInt(1, days[i]);
				pstmt.setInt(2, Integer.parseInt(sItem[i].trim()));
				pstmt.addBatch();
			}
			pstmt.executeBatch();

		} catch (SQLException e) {
			System.out.println(e.toString());
			System.out.println("修改应到日期失败！");
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/***********************************************************************
	 * updateChecks: 更新记到的卷期，如果为增加，增加记到（和vol一样的方针），反之，删除。
	 * @param conn Connection                数据库连接
	 * @param orderrecno String              订单号
	 * @return String                        批量更新结果，订单信息不全时返回"-1"
	 * @throws Exception                     异常
	 ***********************************************************************/
	private String updateChecks(Connection conn, String orderrecno)
			throws Exception {
		// 原有的订单期数量；复本数
		String s = DbUtil.sqlSELECT(conn,
				"SELECT seriesnum,copies,orderno,vendorno FROM ser_order WHERE orderrecno = "
						+ orderrecno);
		// Four columns are required: issue count, copies, orderno and vendorno.
		String[] items = s.split("]]"); // items[0] 订单期数；items[1] 复本数
		if (items.length < 4)
			return "-1";
		String orderno="";
		String vendorno="";
		if(items.length>2)
		{
			orderno=items[2];
		}
		if(items.length>3)
		{
		 vendorno=items[3];
		}
		// Counts only this library's checks of the order in its year, and compares that with the
		// ordered issue count.
		int oldnum = getChecksCount(conn, orderrecno); // 原来的订单期数量
		int newnum = Integer.parseInt(items[0]); // 新的订单期数量 
		int copies= Integer.parseInt(items[1]); // 新的订单复本数
		
		// After checks are added or removed, intended dates are recalculated on the volumes and
		// then copied into unreceived checks.
		if (oldnum < newnum) {
			insertChecks(conn, orderrecno);// 插入记到
			updateIntendDate(conn, orderrecno);// 应到日期
			updateCheckFromVol(conn, orderrecno);//从卷期更新记到
		} else if (oldnum > newnum) {
			deleteChecks(conn, orderrecno);
			updateIntendDate(conn, orderrecno);// 应到日期
			updateCheckFromVol(conn, orderrecno);//从卷期更新记到
		}

		// 更新该订单下所有记到的订购数、订单号和供应商
		String sql = "UPDATE ser_check SET "
				+ "ordernum = " + copies + ","+"orderno='"+orderno
				+ "',vendorno='"+vendorno
				+ "' WHERE orderrecno =  " + orderrecno;
		// Every check of the order, received or not, gets the current ordered copies as ordernum,
		// together with orderno and vendorno.
		String ret = DbUtil.batchDML(conn, sql);
		
		return ret;
	}

	/***********************************************************************
	 * insertChecks: 插入记录
	 * @param conn Connection               数据库连接
	 * @param orderrecno String             订单号
	 * @return String                       "0"
	 * @throws Exception                    异常
	 ***********************************************************************/
	private String insertChecks(Connection conn, String orderrecno)
			throws Exception {
		// select 结果集的列约定
		int ibookrecno = 0;//书目号
		// Positions of the columns in the ser_order reply below.
		int iordyear = 1;//年份
		int ivendorno = 2;//供应商
		int icurrency = 3;//币种
		int icurprice = 4;//当前价格
		int isingleprice = 5;//单价
		int iseriesnum = 6;//订购期数
		int icopies = 7;//复本数
		int ilocal = 8;//复本分配信息
		int ifinsource = 9;//经费来源
		int ibooksource = 10;//图书来源
		int iseriestype = 11;//期刊类型
		int ibindinfo = 12;//装订信息
		int imediatype = 13;//介质类型
		
		// 获取定单中的信息
		String baseinfo = DbUtil
				.sqlSELECT(conn,
						" SELECT bookrecno , ordyear , vendorno , currency , curprice , singleprice  ,  seriesnum "
								+ ", copies , local ,  finsource , booksource , seriestype ,  bindinfo , mediatype  "
								+ "FROM ser_order WHERE orderrecno = "
								+ orderrecno);

		String[] items = baseinfo.split("]]");

		// check 插入语句模板
		String insChkSql = 
			"INSERT INTO ser_check "
				+ " (checkrecno,SEQNUM,BOOKRECNO, CURRENCY,CURPRICE,SINGLEPRICE, REGYEAR,VOLNUM, INTENDDATE,CHECKDATE,MEDIATYPE, "
				+ "BINDINFO , ATTACHMENT, ORDERRECNO,ORDERNUM,COPIES, YEAR,LIBLOCAL,FINSOURCE,BOOKSOURCE, regstate,LIBCODE) "
				+ " VALUES( "
				+ "ser_check_sq.nextval , ? , "// 变量
				+ items[ibookrecno]
				+ ","
				+ "'"
				+ items[icurrency]	+ "'," 
				+ items[icurprice] + ","
				+ items[isingleprice] + "," 
				+ "'" + items[iordyear]	+ "'," // ----------> YEAR
				+ "1,"// ----------> volnum 
				+ "TO_DATE('" 
				+ items[iordyear]	+ "-1-1','YYYY-MM-DD')," // intenddate
				+ "TO_DATE('" 
				+ items[iordyear]	+ "-1-1','YYYY-MM-DD')," 
				+ "'" + items[imediatype]	+ "'," 
				+ "'" + items[ibindinfo] + "'," 
				+ "0," // 是否属于增刊卷期
				+ orderrecno+","// 订单号
				+ items[icopies]	+ ","// 订购数
				+ "0,"// 复本
				+ "'" + items[iordyear]	+ "'," // ----------> YEAR
				+ "'" + items[ilocal]	+ "'," 
				+ "'" + items[ifinsource]	+ "'," 
				+ "'" + items[ibooksource]	+ "'," 
				+ "0,"
				+ "'" + sLibCode	+ "'"
				+ ")";
		
		// seqnum runs from oldnum to num-1, the same numbers insertVols gives volumes when
		// starting from none, so updateCheckFromVol can join checks and volumes on seqnum.
		int oldnum = getChecksCount(conn, orderrecno); // 原订单期

		// 定单的新订单期数量
		int num = Integer.parseInt(items[iseriesnum].trim());

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(insChkSql);
			if(num>0){
				for (int i = oldnum; i < num; i++) {
					// Example: 12 existing checks and 14 ordered inserts seqnums 12 and 13, each
					// with copies 0, state 0 and both dates on the first day of the order year.
					pstmt.setInt(1, i);
					// 加入 批量处理
					pstmt.addBatch();
				}
				// 执行
				pstmt.executeBatch();
			
				return "0";
			}

		} catch (SQLException e) {
			System.out.println(e.toString());
			System.out.println("插入记到信息失败！");
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
		
		return "0";
	}

	/***********************************************************************
	 * deleteChecks: 递减期数，执行删除操作
	 * @param conn Connection               数据库连接
	 * @param orderrecno String             订单号
	 * @return String                       "0"
	 * @throws Exception                    异常
	 ***********************************************************************/
	private String deleteChecks(Connection conn, String orderrecno)
			throws Exception {
		int i;
		String s = DbUtil.sqlSELECT(conn,
				"SELECT seriesnum FROM ser_order WHERE orderrecno = "
						+ orderrecno); // 订单
		// 原订单数量
		int oldnum = getChecksCount(conn, orderrecno);
		// 定单的新订单数量
		int num = Integer.parseInt(s.trim());

		// Removes the oldnum - num checks with the highest seqnum.
		if (num < oldnum) {
			// 查询出最新的N个记到ID
			String sql = "SELECT c.checkrecno FROM ser_check c , ser_order o "
					+ " WHERE c.bookrecno = o.bookrecno "
					+ " and c.regyear = o.ordyear "
					+ " and c.orderrecno = " + orderrecno
					+ " order by seqnum desc";
			// The reply joins the ids with [[, highest seqnum first.
			String sAll = DbUtil.sqlSELECT(conn, sql);
			sAll = sAll.trim();
			// 删除掉记到
			sql = "DELETE FROM ser_check WHERE checkrecno IN (";
			// 按[[切分成多行
			String[] sItem = sAll.split("\\[\\[");

			// Only the surplus count of ids goes into the IN list.
			for (i = 0; i < oldnum - num; i++) {
				if (i > 0)
					sql += ",";
				sql += sItem[i];
			}
			sql += ")";
			DbUtil.batchDML(conn, sql);
			
			return "0";
			
		}
		return "0";
	}

	/***********************************************************************
	 * updateCheckFromVol: 从卷期更新未登记的记到
	 * @param conn Connection               数据库连接  
	 * @param orderrecno String             订单号
	 * @throws Exception                    异常
	 ***********************************************************************/
	private void updateCheckFromVol(Connection conn, String orderrecno)
			throws Exception {
		// 0 checkrecno
		// 1 volrecno
		// 2 vol
		// 3 serno
		// 4 nosum
		// 5 intend date
		String sql = 
		" select     c.checkrecno,v.volrecno,v.vol,v.serno,v.nosum,"
		+ "    to_char(v.intenddate,'YYYY-MM-DD') a "
		+ "from ser_vol v, ser_check c , ser_order o "
		+ "where     v.bookrecno = o.bookrecno "
		+ "   and v.year = o.ordyear "
		+ "   and c.bookrecno = o.bookrecno "
		+ "   and c.regyear = o.ordyear "
		+ "   and v.seqnum = c.seqnum "
		+ "   and o.orderrecno = " + orderrecno;
		// Only unreceived checks (state 0) are overwritten, so received ones keep their own
		// numbering and dates.
		String updSQL = "UPDATE ser_check "
				+ "SET volrecno = ?, vol = ? , serno = ? ,  nosum = ?, intenddate = TO_DATE(?,'YYYY-MM-DD')"
				+", checkdate = TO_DATE(?,'YYYY-MM-DD')"//实到日期与应到日期一致
				+" WHERE checkrecno = ? and regstate=0";
		// Rows join a check to the volume of the same book, year and seqnum.
		String all = DbUtil.sqlSELECT(conn, sql);
		String[] rows = all.split("\\[\\[");
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(updSQL);
			for (int i = 0; i < rows.length; i++) {
				String[] cols = rows[i].split("]]");
				// Rows with a column count other than six are skipped; a trailing empty intended
				// date, dropped by split, is one such case.
				if (cols.length == 6) {
					pstmt.setInt(1, Integer.parseInt(cols[1].trim()));
					pstmt.setString(2, cols[2]);
					pstmt.setString(3, cols[3]);
					pstmt.setString(4, cols[4]);
					pstmt.setString(5, cols[5]);
					// The same date is used for the intended and the actual date.
					pstmt.setString(6, cols[5]);
					pstmt.setInt(7, Integer.parseInt(cols[0].trim()));
					// 加入 批量处理
					pstmt.addBatch();
				}
			}
			// 执行
			pstmt.executeBatch();

		} catch (SQLException e) {
			System.out.println(e.toString());
			System.out.println("插入记到信息失败！");
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/***********************************************************************
	 * updateVolFromCheck: 从Check更新卷期
	 * @param us UserSession                    数据库操作
	 * @param conn Connection                   数据库连接
	 * @param checkrecno String                 记到ID
	 * @param checkrecnos String                界面上的记到ID列表，逗号分隔
	 * @throws SQLException                     sql异常
	 ***********************************************************************/
	private void updateVolFromCheck(UserSession us, Connection conn, String checkrecno, String checkrecnos)
			throws SQLException {
		// Reads the check's volume link and numbering. Columns 3 to 5 are vol, serno and nosum, 6
		// the book and 7 the order.
		String sql = "SELECT volrecno,seqnum,regyear,vol,serno,nosum, bookrecno,orderrecno,year FROM ser_check "
				+ " WHERE checkrecno = " + checkrecno;
		String all = DbUtil.sqlSELECT(conn, sql);
		// 将卷期的列放到 数组
		String[] items = all.split("]]");
		// All nine columns must be present, otherwise the method does nothing.
		if (items.length <= 8)
			return;

		// 判断卷期是否改动过
		if (isVolExist(conn, items[0])){
			// Each flag is true when the check's value differs from its ser_vol row.
			boolean isVolChg = isVolChange(conn, items[0], items[3]);
			boolean isNoChg = isNoChange(conn, items[0], items[4]);
			boolean isNosumChg = isNosumChange(conn, items[0], items[5]);
			
			//判断是否为停刊状态的刊期
			boolean isTingKan = false;
			// State 7 marks a stopped issue. A stopped issue is processed even when nothing
			// changed, so the issues after it are renumbered around it.
			String ret1=DbUtil.sqlSELECT(conn, "select regstate from ser_check where checkrecno = "+checkrecno);
			if("7".equals(ret1)) {
				isTingKan = true;
			}
			
			// With no change and no stop there is nothing to write.
			if(isVolChg ==false && isNoChg ==false && isNosumChg==false&&isTingKan==false)
				return;	
			// tingKanStr：当前刊期之前的记到号；checkrecnoStr：当前刊期之后的记到号
			String [] arrCheckrecno=checkrecnos.split(",");
			String checkrecnoStr="";
			String tingKanStr="";
			boolean flag=false;
			boolean flag2=false;
			// Walks the screen order once. Ids after the current check go to checkrecnoStr, and
			// for a stopped issue the ids before it go to tingKanStr. Example: list 5,6,7,8 with
			// current 6 gives 7,8 and 5.
			for (int i = 0; i < arrCheckrecno.length; i++) {
				if(isTingKan){
					if(checkrecno.equals(arrCheckrecno[i].trim())||flag2) {
                        flag2=true;
                    } else {
                        if("".equals(tingKanStr))
                            tingKanStr+=arrCheckrecno[i].trim();
                        else
                            tingKanStr+=","+arrCheckrecno[i].trim();
                    }
				}
				if(flag) {
                    if("".equals(checkrecnoStr))
                        checkrecnoStr+=arrCheckrecno[i].trim();
                    else
                        checkrecnoStr+=","+arrCheckrecno[i].trim();
                }
				if(checkrecno.equals(arrCheckrecno[i].trim()))
					flag=true;
			}
			// inosum starts from the check's own total number and ino from 1. A non-numeric total
			// is printed and left at 0.
			int inosum=0;
			int ino=1;
			if(!items[5].trim().equals("")) {
                try {
                    inosum=Integer.parseInt(items[5].trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			
			//对停刊情况下的在刊期次进行处理。
			if(isTingKan==true && !"".equals(tingKanStr)) {
                //从停刊刊期之前的序列末尾往前找，找到最近的在刊期次
                String[] str = tingKanStr.split(",");
                // Walking backwards, the first earlier issue not in state 7 supplies the total
                // number and issue number that the following issues continue from.
                for (int i = str.length-1; i > -1; i--) {
                    String ret2=DbUtil.sqlSELECT(conn, "select regstate from ser_check where checkrecno = "+ str[i].trim());   
                    if(!"7".equals(ret2)){
                        //该在刊期次的总号
                        String ret3=DbUtil.sqlSELECT(conn, "select nosum from ser_check where checkrecno = "+ str[i].trim());
                        if(ret3!=null && !"".equals(ret3.trim()) && !"-1".equals(ret3)){
                            try {
                                inosum=Integer.parseInt(ret3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //该在刊期次的期号
                        String ret=DbUtil.sqlSELECT(conn, "select serno from ser_check where checkrecno = "+ str[i].trim());
                        if(ret!=null && !"".equals(ret.trim()) && !"-1".equals(ret)){
                            try {
                                ino=Integer.parseInt(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
			
			// The check's own volume row always takes the check's vol, serno and nosum.
			String orderrecno = items[7].trim();
			// Further statements are appended with ]] and run in one batchDML call at the end.
			sql = "UPDATE ser_vol SET  vol = '" + items[3].trim()
					+ "'," + " serno = '" + items[4].trim() + "',"
					+ " nosum = '" + items[5].trim() + "'"
					+ " WHERE volrecno = " + items[0].trim();
			// Without following issues on screen, only the volume row is updated.
			if(!"".equals(checkrecnoStr)){
				//后续刊期都未到馆时，卷号改动才影响后续刊期
				String checkedNumStr=DbUtil.sqlSELECT(conn, "select count(*) from ser_check where checkrecno in("
						+ checkrecnoStr + ") and copies>0");
				// checkedNum counts following issues that already have copies.
				int checkedNum=0;
				if(checkedNumStr!=null&&!checkedNumStr.equals("")&&!checkedNumStr.equals("-1")) {
                    checkedNum=Integer.parseInt(checkedNumStr);
                }
				// A changed vol is copied to all following issues and their volumes only when none
				// of them has copies yet.
				if(isVolChg&&checkedNum==0){
					sql+=
						"]]update ser_check set vol='"+items[3].trim()+"' where orderrecno="+orderrecno
						+" and bookrecno="+items[6].trim()+" and checkrecno in ("+checkrecnoStr+")";
					sql+=
						"]]update ser_vol set vol='"+items[3].trim()+"' where volrecno in "
						+"(select volrecno from ser_check where orderrecno="+orderrecno+" and checkrecno in ("
						+checkrecnoStr+") and bookrecno="+items[6].trim()+")";
				}
				// Total numbers of following issues are rewritten when nosum changed or the issue
				// is stopped. A blank or 0 is copied as is, and a number starts a count-up by
				// INCREASE_NUM.
				if(isNosumChg||isTingKan){
					//后续刊期的总号随之重新编号
					if(items[5].trim().equals("")){
						sql+=
							"]]UPDATE ser_vol SET nosum = '' where volrecno in (select volrecno from ser_check where orderrecno="
							+orderrecno+" and checkrecno in ("+checkrecnoStr+") and bookrecno="+items[6].trim()+")";
						sql+=" ]]";
						sql+="UPDATE ser_check SET nosum = '' where "
							+"orderrecno="+orderrecno+" and checkrecno in ("+checkrecnoStr+") and bookrecno="+items[6].trim();
					}else if(items[5].trim().equals("0")){
						sql+=
							"]]UPDATE ser_vol SET nosum = 0 where volrecno in (select volrecno from ser_check where orderrecno="
							+orderrecno+" and checkrecno in ("+checkrecnoStr+") and bookrecno="+items[6].trim()+")";
						sql+=" ]]";
						sql+="UPDATE ser_check SET nosum = 0 where orderrecno="+orderrecno
							+" and checkrecno in ("+checkrecnoStr+") and bookrecno="+items[6].trim();
					}else if(Common.isDigitS(items[5].trim())){
						// INCREASE_NUM comes from this login's settings for its library and
						// defaults to 1.
						String sql1="select INCREASE_NUM from p_ser_para where loginid='"+us.getLoginID()+"' and libcode='"+us.getLibcode()+"'";
						String ret=DbUtil.sqlSELECT(conn, sql1);
						int increase_num=1;
						if(ret!=null&&!"".equals(ret)&&!"-1".equals(ret)) {
                            increase_num=Integer.parseInt(ret);
                        }
						String arr[]=checkrecnoStr.split(",");
						int len = arr.length;
						// A stopped issue with nothing before it on screen steps back one
						// increment, so the first following issue takes the stopped issue's total
						// number and issue number 1.
						if(isTingKan && "".equals(tingKanStr)){
							inosum-=increase_num;
							ino-=increase_num;
						}
						// Renumbering stops at the first following issue that already has copies.
						// Example: nosum 100, increment 1, two unreceived issues then a received
						// one gives 101 and 102 and leaves the rest.
						for (int i = 0; i < len; i++) {
							String copiesStr=DbUtil.sqlSELECT(conn, "select copies from ser_check where checkrecno ='"+arr[i].trim()+"'");
							int copies=0;
							if(copiesStr!=null&&!copiesStr.equals("")&&!copiesStr.equals("-1")) {
                                copies=Integer.parseInt(copiesStr);
                            }
							// Received issues keep their numbers, and so do all issues after them.
							if(copies>0) {
                                break;
                            } else {
								inosum+=increase_num;
								// For a stopped issue the issue number advances as well. Example:
								// previous active issue 5 with total 50 gives the next issues 6/51
								// and 7/52.
								if(isTingKan){
									ino+=increase_num;
									sql+="]]UPDATE ser_vol SET nosum = "+inosum+",serno = '"+
									ino+"' where volrecno in (select volrecno from ser_check where checkrecno='"+
									arr[i].trim()+"' and rownum<2)";
									sql+=" ]]";
									sql+="UPDATE ser_check SET nosum = "+inosum+",serno = '"+ino+"' where orderrecno="+orderrecno
											+" and checkrecno='"+arr[i].trim()+"'";
								}else{
									sql+=
										"]]UPDATE ser_vol SET nosum = "+inosum+" where volrecno in (select volrecno from ser_check where checkrecno='"
										+arr[i].trim()+"' and rownum<2)";
									sql+=" ]]";
									sql+="UPDATE ser_check SET nosum = "+inosum
											+" where orderrecno="+orderrecno+" and checkrecno='"+arr[i].trim()+"'";
								}
							}
						}
					}
				}
			}
			// All collected statements run together.
			DbUtil.batchDML(conn, sql);

		} else { 
			// 记到的卷不存在于卷期时，新增卷期并关联到记到
			sql = "SELECT ser_vol_sq.nextval FROM dual";
			// When the check has no ser_vol row, a new one is created from the check's seqnum, its
			// regyear as year, vol, serno and nosum, and linked to the check in the same batch.
			String volrecno = DbUtil.sqlSELECT(conn, sql);

			sql = "INSERT INTO ser_vol "
					+ "( volrecno,bookrecno,seqnum,year, vol,serno,nosum ) "
					+ "values("
					+ volrecno + "," 
					+ items[6] + "," // bookrecno
					+ items[1] + "," 
					+ "'" + items[2] + "'," 
					+ "'" + items[3] + "'," 
					+ "'" + items[4] + "'," 
					+ "'" + items[5] + "')";
			// The insert and the link update are joined with ]] into one batchDML call.
			sql += "]]";
			sql += "UPDATE ser_check "
					+ "SET  volrecno = " + volrecno 
					+ " WHERE checkrecno = " + checkrecno;
			DbUtil.batchDML(conn, sql);
		}
	}		

	/***********************************************************************
	 * isVolChange: 源信息的卷是否与新编辑过来的一致
	 * @param conn Connection              数据库连接
	 * @param volrecno String              源卷ID
	 * @param vol String                   新的卷
	 * @return boolean                     true为源数据不等于新输入的数据，反之
	 * @throws SQLException                sql异常
	 ***********************************************************************/
	private boolean isVolChange(Connection conn, String volrecno, String vol)
			throws SQLException {
		// Counts volume rows with the same id and vol, and 0 means changed. In Oracle an empty
		// literal is NULL, so an empty new vol never matches and counts as changed. A missing
		// volume reports no change.
		if (isVolExist(conn, volrecno)) {
			String ret = DbUtil.sqlSELECT(conn,
					"SELECT COUNT(*) FROM ser_vol WHERE vol = '" + vol 
					+ "'" + " AND volrecno = " + volrecno);
			if (ret.trim().length() != 0 && !ret.equals("0"))
				return false;
			return true;
		} else
			return false;
	}
	
	private boolean isNoChange(Connection conn, String volrecno, String no)
	throws SQLException {
	// Same test as isVolChange, for serno.
	if (isVolExist(conn, volrecno)) {
		String ret = DbUtil.sqlSELECT(conn,
				"SELECT COUNT(*) FROM ser_vol WHERE serno = '" + no
				+ "'" + " AND volrecno = " + volrecno);
		if (ret.trim().length() != 0 && !ret.equals("0"))
			return false;
		return true;
	} else
		return false;
	}
	
	private boolean isNosumChange(Connection conn, String volrecno, String nosum)
	throws SQLException {
	// Same test as isVolChange, for nosum.
	if (isVolExist(conn, volrecno)) {
		String ret = DbUtil.sqlSELECT(conn,
				"SELECT COUNT(*) FROM ser_vol WHERE nosum = '" + nosum
				+ "'" + " AND volrecno = " + volrecno);
		if (ret.trim().length() != 0 && !ret.equals("0"))
			return false;
		return true;
	} else
		return false;
	}

	/***********************************************************************
	 * changeSubsequenceVol: 修改后续卷期的卷
	 * @param conn Connection              数据库连接
	 * @param volrecno String              卷期表volrecno
	 * @param vol String                   卷
	 * @throws SQLException                sql异常
	 ***********************************************************************/
	@SuppressWarnings("unused")
	private void changeSubsequenceVol(Connection conn, String volrecno,
			String vol) throws SQLException {
		// 执行修改
		String sql;
		// Reads the volume's year, book and seqnum; any count other than three fields ends the
		// method.
		String all = DbUtil
				.sqlSELECT(conn,
						"SELECT year,bookrecno,seqnum FROM ser_vol WHERE volrecno = "
								+ volrecno);
		if (all.trim().length() == 0)
			return;

		String[] items = all.split("]]");
		if (items.length != 3)
			return;

		// 修改 卷期 vol
		sql = "UPDATE ser_vol SET vol = '" + vol + "'" 
				+ " WHERE seqnum = FLOOR(seqnum)"
				+ " AND seqnum > " + items[2] 
				+ " AND year = '" + items[0] + "'" 
				+ " AND bookrecno = " + items[1];
		// The vol goes to later whole-numbered volumes and checks of that book and year.
		// FLOOR(seqnum)=seqnum skips supplements and attachments with fractional seqnums.
		sql += " ]]";

		sql += "UPDATE ser_check SET vol = '" + vol + "'" 
				+ " WHERE seqnum = FLOOR(seqnum)" 
				+ " AND seqnum > " + items[2]
				+ " AND regyear = '" + items[0] + "'" 
				+ " AND bookrecno = " + items[1];

		DbUtil.batchDML(conn, sql);
	}

	/***********************************************************************
	 * changeSubsequenceNosum: 按排序号递增修改后续卷期的总编号
	 * @param conn Connection             数据库连接  
	 * @param volrecno String             volrecno
	 * @param nosum   String              总编号             
	 * @throws SQLException               sql异常
	 ***********************************************************************/
	@SuppressWarnings("unused")
	private void changeSubsequenceNosum(Connection conn, String volrecno,
			String nosum) throws SQLException {
		String stmp = nosum.trim();
		if (stmp.length() == 0)
			return;
		if (!Common.isDigitS(stmp))
			return;
		// Only a non-empty all-digit total is applied.
		int inosum = Integer.parseInt(stmp);

		// 执行修改
		String sql;
		String all = DbUtil
				.sqlSELECT(conn,
						"SELECT year,bookrecno,seqnum FROM ser_vol WHERE volrecno = "
								+ volrecno);
		if (all.trim().length() == 0)
			return;

		String[] items = all.split("]]");
		if (items.length != 3)
			return;

		// 修改 卷期 nosum
		sql = "UPDATE ser_vol SET " 
				+ "nosum = TO_CHAR(" + inosum
				+ "+ seqnum - " + items[2] + ")"
				+ " WHERE seqnum = FLOOR(seqnum)" 
				+ " AND seqnum > " + items[2]
				+ " AND year = '" + items[0] + "'"
				+ " AND bookrecno = " + items[1];
		// Later whole-numbered volumes and checks get nosum = base + (seqnum - base seqnum).
		// Example: base nosum 100 at seqnum 5 gives 101 at 6 and 102 at 7.
		sql += " ]]";

		sql += "UPDATE ser_check SET nosum =  TO_CHAR(" + inosum
		+ "+ seqnum - " + items[2] + ")"
				+ " WHERE seqnum = FLOOR(seqnum)" + " AND seqnum > "
				+ items[2] + " AND regyear = '" + items[0] + "'"
				+ " AND bookrecno = " + items[1];

		DbUtil.batchDML(conn, sql);
	}

	/***********************************************************************
	 * syncOtherLibCheck: 为同年同书目的其他订单生成该卷期的记到
	 * @param conn Connection                        数据库连接
	 * @param volrecno String                        卷
	 * @param orderrecno String                      当前订单号
	 * @throws SQLException                          sql异常
	 ***********************************************************************/
	@SuppressWarnings("unused")
	private void syncOtherLibCheck(Connection conn, String volrecno,
			String orderrecno) throws SQLException {
		String sql = "SELECT volrecno,seqnum,year,vol,serno,nosum, bookrecno FROM ser_vol "
				+ " WHERE volrecno = " + volrecno;
		String all = DbUtil.sqlSELECT(conn, sql);
		String[] items = all.split("]]");
		if (items.length != 7)
			return;
		// Template for one check per other order. Order id, library, price and ordered copies are
		// bound per row, and copies and state start at 0.
		String insSQL = "INSERT INTO ser_check "
				+ "( checkrecno,volrecno,orderrecno,bookrecno,seqnum,year, vol,serno,nosum, libcode,intenddate,checkdate ,SINGLEPRICE,ORDERNUM,COPIES,regstate) values( "
				+ "ser_check_sq.nextval," + volrecno + "," + "?,"
				+ items[6] + "," + items[1] + "," + "'" + items[2] + "',"
				+ "'" + items[3] + "'," + "'" + items[4] + "'," + "'"
				+ items[5] + "'," + "?," + "SYSDATE,SYSDATE," + "?,?,0,0"+ ")";

		// Every order of the volume's book and year is read, each as
		// orderrecno]]libcode]]singleprice]]copies.
		sql = "SELECT o.orderrecno,o.libcode ,o.singleprice, o.copies  FROM ser_order o ,"
				+ " ser_vol v  WHERE o.bookrecno = v.bookrecno "
				+ " and o.ordyear = v.year and v.volrecno  = "
				+ volrecno;
		String ords = DbUtil.sqlSELECT(conn, sql);
		String[] ord = ords.split("\\[\\[");

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(insSQL);
			for (int i = 0; i < ord.length; i++) {
				String[] orditem = ord[i].split("]]");
				// Each order of the same book and year, other than orderrecno, gets one row; rows
				// with other than four columns are skipped.
				if (orditem.length == 4
						&& !orditem[0].trim().equals(orderrecno.trim())) {
					pstmt.setInt(1, Integer.parseInt(orditem[0].trim()));
					pstmt.setString(2, orditem[1].trim());
					pstmt.setDouble(3, Double.parseDouble(orditem[2].trim()));
					pstmt.setInt(4,Integer.parseInt(orditem[3].trim()));
					pstmt.addBatch();
				}
			}
			pstmt.executeBatch();

		} catch (SQLException e) {
			System.out.println(e.toString());
			System.out.println("插入记到信息失败！");
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * isVolExist: 卷期是否存在
	 * @param conn Connection                     数据库连接
	 * @param volrecno String                     volrecno
	 * @return boolean                            存在为true
	 * @throws SQLException                       sql异常
	 */
	private boolean isVolExist(Connection conn, String volrecno)
			throws SQLException {
		if (volrecno == null || volrecno.trim().length() == 0)
			return false;

		// The volume counts as existing when the lookup returns any non-blank text.
		String sql = "SELECT volrecno FROM ser_vol WHERE volrecno = "
				+ volrecno;
		String sret = DbUtil.sqlSELECT(conn, sql);
		if (sret.trim().length() == 0)
			return false;
		else
			return true;
	}

	/**
	 * @param conn Connection             数据库连接
	 * @param orderrecno String           订单号
	 * @return boolean                    记到过为true
	 * @throws Exception                  数据库异常
	 */
	private boolean isRegitered(Connection conn, String orderrecno)
			throws Exception {
		// Any check of this book and the order's year with a state above 0 counts, including
		// checks of other orders or libraries.
		String sql = "SELECT COUNT(*) FROM ser_check c , ser_order o "
				+ " WHERE c.bookrecno = o.bookrecno "
				+ " AND c.regstate > 0" // 大于0代表登记过
				+ " AND c.regyear = o.ordyear"
				+ " AND o.orderrecno = " + orderrecno;
		String ret = DbUtil.sqlSELECT(conn, sql);

		// Integer.parseInt throws when the count reply is not a number.
		if (Integer.parseInt(ret.trim()) > 0)
			return true;
		return false;
	}

	/**
	 * @param conn Connection                   数据库连接
	 * @param orderrecno String                 订单号
	 * @return int                              订单上的卷数量
	 * @throws Exception                        异常
	 */
	public int getVolsCount(Connection conn, String orderrecno) throws Exception {
		
		// Counts volumes for the order's book and year, shared by all orders of that pair.
		String sql = "SELECT COUNT(*) FROM ser_vol v , ser_order o "
				+ " WHERE v.bookrecno = o.bookrecno "
				+ " AND v.year = o.ordyear "
				+ " and o.orderrecno = " + orderrecno;
		String ret = DbUtil.sqlSELECT(conn, sql);

		// Integer.parseInt throws when the count query fails.
		return Integer.parseInt(ret.trim());
	}

	/**
	 * @param conn Connection                 数据库连接
	 * @param orderrecno String               订单号
	 * @return int                            记到数量
	 * @throws Exception                      异常
	 */
	private int getChecksCount(Connection conn, String orderrecno)
	throws Exception {

		// Unlike getVolsCount, this counts only this library's checks that belong to this order.
		String sql = "SELECT COUNT(*) FROM ser_check c , ser_order o "
				+ " WHERE c.bookrecno = o.bookrecno "
				+ " AND c.regyear = o.ordyear"
				+ " AND c.libcode = '" + sLibCode + "'" // 只考虑本馆的
				+ " AND c.orderrecno = o.orderrecno " 
				+ " AND o.orderrecno = " + orderrecno;
		String ret = DbUtil.sqlSELECT(conn, sql);

		return Integer.parseInt(ret.trim());
	}

	/**
	 * 获取订单最后一期的卷期信息
	 * @param conn Connection                        数据库连接
	 * @param orderrecno String                      订单号
	 * @return String                                seqnum + "]]" + vol + "]]" + serno + "]]" + nosum
	 * @throws Exception                             异常
	 */
	public String getLastVolInfo(Connection conn, String orderrecno)
			throws Exception {
		// Default reply: seqnum -1, blank vol and nosum, serno 0. Split keeps four parts because
		// the last part is a space, not empty.
		String base = "-1]] ]]0]] ";

		// 0、获取最大的期刊年，此包括 增加刊期的可能
		String year = DbUtil
				.sqlSELECT(
						conn,
						"SELECT max(v.year) FROM ser_vol v , ser_order o "
								+ " WHERE v.bookrecno = o.bookrecno and v.year <= o.ordyear and o.orderrecno = "
								+ orderrecno
						 );
		// 卷期都不存在时返回默认值
		if (year.trim().length() == 0)
			return base;

		// 1、获取该年最后一期
		String sql = " select v.seqnum,v.vol,v.serno,v.nosum from ser_vol v , ser_order o "
				+ " where v.bookrecno = o.bookrecno "
				+ " and v.year = '" + year + "' "
				+ " and v.seqnum = "
				+ " (select max(floor(seqnum)) from ser_vol "
				+ " where year = '" + year + "' and bookrecno = o.bookrecno) "
				+ " and o.orderrecno = " + orderrecno;
		
		// The last volume of the latest year up to the order year, taken by whole-number seqnum.
		String volinfos = DbUtil.sqlSELECT(conn, sql);
		if (volinfos.length() == 0)
			volinfos = base;
		
		// If several rows match, only the first is kept.
		String tmp[]=volinfos.split("\\[\\[");
		if(tmp.length>0){
			volinfos=tmp[0];
		}

		return volinfos;
	}
	
	/**
	 * 将排序号取整，空时为-1
	 * 
	 * @param s
	 * @return
	 */
	private String normalSeqnum(String s) {
		if (s.trim().length() == 0)
			s = "-1";
		// Truncates toward zero, so 7.5 gives 7; blank text gives -1.
		int num = (int) Double.parseDouble(s);
		return String.valueOf(num);
	}

	/**
	 * @param val String                       一般序列基点
	 * @param next int                         顺延数量
	 * @return String                          下一个值 例如  1000000 -->1000001，非数字返回本身
	 */
	private String nextValStr(String val, int next) {
		if (val == null || val.length() == 0)
			return "";

		// Non-digit values such as 12A are returned unchanged.
		if (!Common.isDigitS(val))
			return val;

		// Example: 12 advanced by 3 gives 15.
		int i = Integer.parseInt(val.trim());
		return String.valueOf(i + next);
	}
	
	/**
	 * @param year String            年
	 * @param message String         消息
	 * @return String                错误消息
	 */
	private String getReturnString(String year, String message) {
		// Same shape as a CCDRegist reply with empty BIBDAT and REGDAT, plus MESSAGE.
		String ret = "<?xml version='1.0'?> \n" + 
			"<RETURN>\n" + 
			"<MESSAGE>"+message+"</MESSAGE>\n"+
			"<YEAR>"+year+"</YEAR>"+
			"<BIBDAT/>\n" +
			"<REGDAT/>\n" +
			"\n</RETURN>";
		return ret;
	}

	/**
	 * CCDRegist: 光笔记到
	 * @param us UserSession          数据库操作
	 * @param conn Connection         数据库连接
	 * @param year String             参加记到的年份
	 * @param key String              ISSN代码
	 * @param serno String            记到期号
	 * @return String                 记到结果或出错信息
	 * @throws SQLException           sql异常
	 */
	public String CCDRegist(UserSession us, Connection conn, String year, String key,
			String serno) throws SQLException {
		
		// If any argument is missing, an empty reply is returned that carries the database's
		// current year.
		if(year==null||key==null||serno==null){
			String DbYear=DbUtil.sqlSELECT(conn, "SELECT TO_CHAR(SYSDATE,'YYYY') as dbyear FROM dual");	
			return "<?xml version='1.0'?> \n" + 
				"<RETURN>\n" + 
				"<YEAR>"+DbYear+"</YEAR>"+
				"<BIBDAT/>\n" +
				"<REGDAT/>\n" +
				"\n</RETURN>";
		}
		
		// Finds serial records (booktype 2) whose upper-cased index value starts with key. The key
		// itself is not upper-cased.
		String bookrecno = DbUtil.sqlSELECT(conn,
				"select b.bookrecno "
				+ " from bib_isbnidx b"
				+ " where  b.booktype = 2 AND upper(b.isbn) like '"
				+ StringUtil.changeForSafeSql(key) + "%'");
		
		if (bookrecno.trim().length() == 0)
			return getReturnString(year, "没有对应期刊书目记录！");
		
			// More than one match comes back as rows joined by [[ and is refused.
			if (bookrecno.indexOf("[[") > 0) {
				return getReturnString(year, "在库中ISSN号为[" + key
				+ "]的书目多于一个，不能进行光笔记到！");
			}
			
			
			String no = "";
			serno = serno.trim();
			if (serno.length() == 0)
				return getReturnString(year, "商品码中的期号无效！");
			
			// The issue number is normalized through Integer.parseInt, so 007 becomes 7;
			// non-numeric input throws NumberFormatException.
			no = String.valueOf(Integer.parseInt(serno));
			
			// Regist adds one copy to the matching check.
			int checkrecno = Regist(us, conn, bookrecno, year, no);

			// Both -1 (several checks) and -2 (none) from Regist give the same message.
			if (checkrecno < 0) {
				return getReturnString(year, "期刊没做该年订购或者该年不只一次订购！");
			}

			String sql = "" 
			+ "SELECT z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR, "
			+ "z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE, "
			+ "z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE, "
			+ "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY, z.FINISH "
			+"from biblios z ";
			
			// 同时返回本馆索书号
			sql+=" where  z.bookrecno =" +bookrecno;
			marcUtil marcutil=null;
			String callno="";
			try {
				// marcUtil supplies this library's call number; an IOException leaves it empty.
				marcutil=new marcUtil(conn, bookrecno, "biblios");
				callno=marcutil.getCallnoThisLib(us.getLibcode());
			} catch (IOException ioe) {
				
				System.out.println("The method CCDRegist for class seriesCheckUtil throws IOException:"+ioe.toString());
			}
			// The reference is dropped right after the call number is read.
			marcutil=null;
			
			String xmlBib = DbUtil.xmlQuery(conn, sql);
			
			sql = "SELECT * FROM ser_check WHERE checkrecno = "
				+ checkrecno;
			String xmlReg = DbUtil.xmlQuery(conn, sql);
			
			// Everything before <ROWSET> is stripped from both parts so they can be nested.
			if(xmlBib.indexOf("<ROWSET>")!=-1)
				xmlBib=xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
			if(xmlReg.indexOf("<ROWSET>")!=-1)
				xmlReg=xmlReg.substring(xmlReg.indexOf("<ROWSET>"));
			
			String xmlString = "<?xml version='1.0'?> \n" + 
			"<RETURN>\n" + 
			"<YEAR>"+year+"</YEAR>"+
			"<BIBDAT>\n" +
			xmlBib+
			"\n</BIBDAT>\n" +
			"<REGDAT>\n" +
			xmlReg +
			"\n</REGDAT>\n"+
			"\n<CALLNO>"+callno+"</CALLNO>" +// 索书号
			"\n</RETURN>";
			
			return xmlString;
		}


	/***********************************************************************
	 * Regist: 登记到馆
	 * @param us UserSession           操作数据库
	 * @param conn Connection          数据库连接
	 * @param bookrecno String         书目号
	 * @param year String              年
	 * @param no String                期号
	 * @return int                     记到号，-1多条记录，-2无记录
	 * @throws SQLException            sql异常
	 ***********************************************************************/
	private int Regist(UserSession us, Connection conn, String bookrecno, String year,
			String no) throws SQLException {
		int ret = 0;

		// Matches the check by year, serno text, this library and book. serno must equal the
		// normalized number exactly.
		String sql = "SELECT checkrecno , ordernum , copies FROM ser_check "
				+ " WHERE year = '" + year + "'"
				+ " AND serno = '" + no	+ "'" 
				+ " AND libcode = '" + sLibCode + "'" // 只考虑本馆的
				+ " AND bookrecno = " + bookrecno;
		
		String all = DbUtil.sqlSELECT(conn, sql);

		// An index above 0 means a row separator after the first row, that is, more than one
		// check.
		if (all.indexOf("[[") > 0) // 返回多条记录
			return -1;

		// Anything other than three columns, including an empty reply, gives -2.
		String[] items = all.split("]]");
		if (items.length != 3)
			return -2;

		// Adds one copy and recomputes the state from 0, so a special state above 2 on the row is
		// replaced.
		String regstate = "0";
		String copies = String.valueOf(Integer.parseInt(items[2]) + 1);
		

		// Example: copies 1 of ordernum 2 becomes 2 with state 1.
		regstate = getRegState(regstate, copies, items[1]);

		sql = "UPDATE ser_check SET  copies = " + copies + ","
				+ " regstate = "+ regstate + "," 
				+ " checkdate = sysdate," 
				+ " checkman = '"	+ sOP + "'" 
				+ " WHERE checkrecno = " + items[0];

		String res = DbUtil.batchDML(conn, sql);
		
		//记日志
		if(res.indexOf("-1")>=0)
			;
		else
		{
			String liblocal="";
			copies="1";
			// One copy is logged with no location.
			logInsertCheck(us,conn,bookrecno,liblocal,copies,items[0]);
		}
		// The matched check id is returned to the caller.
		ret = Integer.parseInt(items[0].trim());
		return ret;
	}

	/**
	 * reqBindCheck method comment.
	 * @param conn Connection                       数据库连接
	 * @param libcode String                        所属分馆
	 * @param bs BindSession                        装订session
	 * @param checks String
	 * @param remonth int
	 * @param us UserSession
	 * @return String
	 * @throws Exception
	 */
	public String reqBindCheck(Connection conn, String libcode, BindSession bs, String checks, int remonth, UserSession us) throws Exception {
		
		// checks is a ]]-separated list of check ids.
		String[] check = checks.split("]]");
		String sql = "SELECT year,trim(vol) as vol,serno,nosum,singleprice,copies,ordernum,bindnum FROM ser_check WHERE checkrecno IN (";
	
		for (int i = 0; i < check.length; i++) {
			if (i > 0)
				sql += ",";
			sql += check[i];
		}
		// Within each trimmed vol, sorting by length(serno) before serno puts numeric text in
		// natural order, so 2 comes before 10.
		sql += ") ORDER BY trim(vol),length(serno),serno";
		
		// The book comes from the first listed check.
		String bookrecno = DbUtil.sqlSELECT(conn, "SELECT bookrecno FROM ser_check WHERE checkrecno = " + check[0]);
		String xmlReg = DbUtil.xmlQuery(conn, sql);
		
		if(xmlReg.indexOf("<ROWSET>")!=-1)
			xmlReg=xmlReg.substring(xmlReg.indexOf("<ROWSET>"));
		
		marcUtil marcTmp = new marcUtil(conn,bookrecno,"biblios");
	
		// Call number for the given library.
		String callno=marcTmp.getCallnoThisLib(libcode);
		// 书目没有本馆索书号时生成索书号
		if(callno.equals("-1")||callno.trim().length()==0) {
            // Generated by kindnoUtil when the record has no call number for this library (-1 or
            // blank).
            callno = kindnoUtil.prepareCallno(conn, libcode,bookrecno);
        }
		
		// Binding defaults come from the BindSession. ORDERNUMBER is the order's copies, and
		// BINDDAT holds the proposed volumes from getBindSet.
		String xmlString = "<?xml version='1.0'?> \n" 
				+ "<RETURN>\n"
				+ "\t<LOCALLIST>"+  parautil.getLocalList(conn)+ "</LOCALLIST>\n"
				+ "\t<CIRTYPELIST>"+ parautil.getCirtypeList(conn)+ "</CIRTYPELIST>\n"
				+ "\t<BINDINFOLIST>"+ getBindInfoList(conn)	+ "</BINDINFOLIST>\n"
				+ "\t<BINDINFO>"+ bs.getBindinfo() + "</BINDINFO>\n"
				+ "\t<BATCHNO>"+ bs.getBatchno() + "</BATCHNO>\n"
				+ "\t<BINDCOST>"+ bs.getBindcost() + "</BINDCOST>\n"
				+ "\t<VENDORNO>"+ bs.getVendorno() + "</VENDORNO>\n"
				+ "\t<CURRENCY>"+ bs.getCurrency() + "</CURRENCY>\n"
				+ "\t<LOCAL>"+ bs.getLocal() + "</LOCAL>\n"
				+ "\t<CIRTYPE>"+ bs.getCirtype() + "</CIRTYPE>\n"
				+ "\t<BINDCOPYS>"+ bs.getBindCopies() + "</BINDCOPYS>\n"
				+ "\t<ORDERNUMBER>"+ getOrderNum(conn, checks) + "</ORDERNUMBER>\n"
				+ "\t<REGNO>"+ bs.getRegno() + "</REGNO>\n"
				+ "\t<CALLNO>"+ callno + "</CALLNO>\n"
				+ "<BINDDAT>\n"
				+ getBindSet(conn, checks,us)
				+ "</BINDDAT>\n"
				+ "<REGDAT>\n"
				+ xmlReg
				+ "</REGDAT>\n"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";
		return xmlString;
	}
	
	/**
	 * 单条记到装订
	 * @param conn                        数据库连接
	 * @param libcode                     分馆
	 * @param bs                          记到装订参数信息封装
	 * @param checkrecno                  记到ID
	 * @param remonth                     月份
	 * @param us                          数据库操作
	 * @return                            记到反馈信息
	 * @throws Exception
	 */
	public String reqCheckHolding(Connection conn, String libcode, BindSession bs, String checkrecno, int remonth, UserSession us) throws Exception 
	{
		// The single check's numbering, price and counts for the holding form.
		String sql = "SELECT year,trim(vol) as vol,serno,nosum,singleprice,copies,ordernum FROM ser_check WHERE checkrecno ="+ checkrecno;
		
		String bookrecno = DbUtil.sqlSELECT(conn, "SELECT bookrecno FROM ser_check WHERE checkrecno = " + checkrecno);
		String xmlReg = DbUtil.xmlQuery(conn, sql);
		
		if(xmlReg.indexOf("<ROWSET>")!=-1)
			xmlReg=xmlReg.substring(xmlReg.indexOf("<ROWSET>"));
		
		marcUtil marcTmp = new marcUtil(conn,bookrecno,"biblios");
	
		String callno=marcTmp.getCallnoThisLib(libcode);
		if(callno.equals("-1")||callno.trim().length()==0) {
            callno = kindnoUtil.prepareCallno(conn, libcode,bookrecno);
        }
		
		// holdingUtil is set with the session's library and login before its lists are read.
		holdingUtil hUtil=new holdingUtil();
		hUtil.setLibCode(us.getLibcode());
		hUtil.setRegMan(us.getLoginID());
		
		// ORDERNUMBER here is the check's own copies, and HOLDINGDAT lists the existing holdings
		// and the rows still to create.
		String xmlString = "<?xml version='1.0'?> \n" 
				+ "<RETURN>\n"
				+ "\t<LIBCODELIST>"+  hUtil.getLibcodes(conn)+"</LIBCODELIST>\n"
				+ "\t<LOCALLIST>"+  hUtil.getLocals(conn)+ "</LOCALLIST>\n"
				+ "\t<CIRTYPELIST>"+ hUtil.getCirtypes(conn)	+ "</CIRTYPELIST>\n"
				+ "\t<BINDINFOLIST>"+ hUtil.getBindPara(conn)+ "</BINDINFOLIST>\n"
				+ "\t<BINDINFO>"+ bs.getBindinfo() + "</BINDINFO>\n"
				+ "\t<LOCAL>"+ bs.getLocal() + "</LOCAL>\n"
				+ "\t<CIRTYPE>"+ bs.getCirtype() + "</CIRTYPE>\n"
				+ "\t<ORDERNUMBER>"+ getCheckNum(conn, checkrecno) + "</ORDERNUMBER>\n"
				+ "\t<CALLNO>"+ callno + "</CALLNO>\n"
				+ getHoldingList(conn, checkrecno,us)
				+ "<REGDAT>\n"
				+ xmlReg
				+ "</REGDAT>\n"
				+ "<CHECKRECNO>"+checkrecno+"</CHECKRECNO>"
				+"<REMONTH>"+remonth+"</REMONTH>"
				+ "</RETURN>";
		
		return xmlString;
	}

	/**
	 * getBindInfoList method comment.
	 * @param conn Connection                数据库连接
	 * @return String
	 */
	public String getBindInfoList(Connection conn) {
		StringBuffer strBuffer=new StringBuffer();
		
		Statement st = null;
		try {
			st = conn.createStatement();
			ResultSet rs = st.executeQuery("select * from p_bindinfo");
			String typeName="";
			// Each binding type appears as name:name; so two types A and B give A:A;B:B;.
			while(rs!=null && rs.next()){
				typeName = rs.getString("typename");
				strBuffer.append(typeName);
				strBuffer.append(":");
				strBuffer.append(typeName);
				strBuffer.append(";");
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {		
				};
			}
		}
		
		return strBuffer.toString();
	}

	/**
	 * 获取装订的订购数量
	 * @param conn Connection                 数据库连接
	 * @param checks String                   待装订的期刊列表
	 * @return int                            订购数量
	 * @throws SQLException                   sql异常
	 */
	private int getOrderNum(Connection conn, String checks) throws SQLException {
		String[] check = checks.split("]]");
		// The order's copies, reached through the first check; an empty reply gives 0.
		String sql = "SELECT o.copies "
				+ "FROM ser_check c, ser_order o "
				+ " WHERE c.bookrecno = o.bookrecno AND c.orderrecno = o.orderrecno"
				+ " AND c.checkrecno = " + check[0];
		String ret = DbUtil.sqlSELECT(conn, sql);
		if (ret.trim().length() == 0)
			return 0;
		return Integer.parseInt(ret.trim());
	}
	/**
	 * 获取记到的复本数
	 * @param conn Connection            数据库连接
	 * @param checkrecno String          记到ID
	 * @return int                       复本数
	 * @throws SQLException              sql异常
	 */
	private int getCheckNum(Connection conn, String checkrecno) throws SQLException {
		// The check's copies; an empty reply gives 0.
		String sql = "SELECT copies FROM ser_check where checkrecno = " + checkrecno;
		String ret = DbUtil.sqlSELECT(conn, sql);
		
		if (ret.trim().length() == 0)
			return 0;
		return Integer.parseInt(ret.trim());
	}

	private String getBindSet(Connection conn, String checks, UserSession us) throws Exception {
		String xmlString = "";
		String[] check = checks.split("]]");
		// Each row gives id, copies and unit price, in the same order as reqBindCheck.
		String sql = "SELECT checkrecno,copies,singleprice FROM ser_check WHERE checkrecno IN (";
		for (int i = 0; i < check.length; i++) {
			if (i > 0)
				sql += ",";
			sql += check[i];
		}
		// Same sort as the REGDAT list, so the bound volumes list issues in the order shown.
		sql += ") ORDER BY trim(vol),length(serno),serno";
		
		String all = DbUtil.sqlSELECT(conn, sql);
		String[] rows = all.split("\\[\\[");
		
		//获取条码区号
		
		String barcodeSQL="select barcodeareano,isbind_autobar from p_ser_para where loginid='"+us.getLoginID()+"'";
		String str=DbUtil.sqlSELECT(conn, barcodeSQL);
		String areano="";
		String isbind_autobar="";
		// Barcodes are generated only when this login has an area number and isbind_autobar is 1;
		// otherwise areano is cleared.
		if(str!=null&&str.trim().equals("")==false)
		{
			String[] array=str.split("]]");
			 areano=array[0];
			if(array.length>1) {
                isbind_autobar=array[1];
            }
			// A flag other than 1 clears the area number, so no barcodes are taken.
			if(isbind_autobar.equals("1")==false){areano="";} //如果没有设置 自动生成条码
		}
		
		String barcode="";
		// Builds one bound volume per ordered copy: volume l holds every selected check with more
		// than l copies, priced at the sum of their unit prices. Example: copies 2, 2, 1 with 2
		// ordered gives volume 0 with all three and volume 1 with the first two.
		int num = getOrderNum(conn, checks);
		for (int l = 0; l < num; l++) {
			String binds = "";
			double price = 0;
			for (int i = 0; i < rows.length; i++) {
				String[] cols = rows[i].split("]]");
				// A check with copies above l contributes to volume l.
				if (getInt(cols[1]) > l) {
					if (binds.length() > 0)
						binds += "]]";
					binds += cols[0];
					price += getDouble(cols[2]);
				}
			}
			//当取不到条码区号的时候不生成条码
			if(areano!=null&&areano.trim().equals("")==false)
			{barcode=getCurBarcode(conn,areano,us);}
			
			// The loop ends at the first copy index that no check reaches.
			if (binds.length() == 0)
				break;
			// bindUtil turns the ]]-joined ids into the volume description.
			String bindstr = bindUtil.getBindString(conn, binds);
			xmlString += "    <ROW>\n" + "        <PRICE>" + price	+ "</PRICE>\n" 
					+ "        <BINDSTR>" + bindstr	+ "</BINDSTR>\n" 
					+ "        <BINDS>" + binds + "</BINDS>\n"
					+ "        <BARCODE>" + barcode + "</BARCODE>\n" 
					+ "    </ROW>\n";
		}
		return "<ROWSET>\n" + xmlString + "</ROWSET>\n";
	}
	
	private String getHoldingList(Connection conn, String checkrecno, UserSession us) throws Exception {
		String xmlString = "";
		String sql = "SELECT copies,singleprice FROM ser_check WHERE checkrecno =" + checkrecno;
		
		String all = DbUtil.sqlSELECT(conn, sql);
		
		//获取条码区号
		
		String barcodeSQL="select barcodeareano from p_ser_para where loginid='"+us.getLoginID()+"'";
		String areano=DbUtil.sqlSELECT(conn, barcodeSQL);
		
		String barcode="";
		String[] cols = all.split("]]");
		// Copies come first and the unit price second.
		int num = getInt(cols[0]);
		double price = getDouble(cols[1]);
		
		//已生成的馆藏数
		String count = DbUtil.sqlSELECT(conn, "select count(barcode) from holding where ser_checkrecno=" + checkrecno);
		// The check's copies minus the holdings already linked to it gives the number of new rows.
		// Example: 3 copies with 1 holding gives 2.
		int countNum = getInt(count);
		
		// Existing holdings are returned under HOLDING1, and the rows to create under HOLDING.
		String xml = DbUtil.xmlQuery(conn, "select recno,barcode,orglib,orglocal,cirtype,callno,singleprice,volinfo,bookrecno,ser_checkrecno,bindinfo from holding where ser_checkrecno="+checkrecno);
		
		// When the holdings already cover the copies, no new rows are produced.
		for (int l = 0; l < num - countNum; l++) {
			
			//当取不到条码区号的时候不生成条码
			if(areano!=null&&areano.trim().equals("")==false)
			{barcode=getCurBarcode(conn,areano,us);}
			
			String bindstr = bindUtil.getBindString(conn, checkrecno);
			xmlString += "    <ROW>\n" + "        <PRICE>" + price	+ "</PRICE>\n" 
					+ "        <VOLINFO>" + bindstr	+ "</VOLINFO>\n" 
					+ "        <SERCHECKRECNO>" + checkrecno + "</SERCHECKRECNO>\n" 
					+ "        <BARCODE>" + barcode + "</BARCODE>\n" 
					+ "    </ROW>\n";
		}
		// HOLDING1 is stripped by bareXML, while HOLDING wraps the rows built here.
		return "<HOLDINGDAT><HOLDING1>"+bareXML(xml)+"</HOLDING1>\n" + "<HOLDING><ROWSET>" + xmlString + "</ROWSET></HOLDING>\n</HOLDINGDAT>";
	}
	public String reqBarcode(Connection con,String binds,UserSession us)
	{
		
		String xml="<BINDS>"+binds+"</BINDS>";
		String message="";
		String barcodes="";
		try {
			//获取条码区号
			
			String barcodeSQL="select barcodeareano from p_ser_para where loginid='"+us.getLoginID()+"'";
			String areano=DbUtil.sqlSELECT(con, barcodeSQL);
			
			// One barcode is taken per comma-separated entry in binds. The first failure stops
			// with a message, and the barcodes already taken stay advanced.
			if(areano!=null&&areano.equals("")==false&&areano.equals("-1")==false){
				String array[]=binds.split(",");
				int num=array.length;
				String tmp="";
				for (int i = 0; i < num; i++)
				{
					tmp=getCurBarcode(con,areano,us);
					// An empty string from getCurBarcode means no barcode could be taken.
					if(tmp.equals("")){
						message="获取条码失败，请检查期刊验收参数条码区号是否正确，并且所属分馆和操作相同！";
						break;
					}else{
					if(barcodes.equals("")){barcodes+=tmp;}
					else{barcodes+=","+tmp;}
					}
				}
			}else{
				message="期刊验收参数未设置条码区号！";
			}
		} catch (Exception e) {
			message="出现异常："+e.toString();
		}
		
		xml+="<BARCODES>"+barcodes+"</BARCODES>";
		xml+="<MESSAGE>"+message+"</MESSAGE>";
		
		return xml;
		
	}
	
	public String getCurBarcode(Connection con,String areano,UserSession us)
	{
		
		try {
			// The barcode range is stored per library and area as a current and an end value.
			String sql="select curbarcode,endbarcode from p_barcode  where libcode='"+us.getLibcode()+"' and areano='"+areano+"'";
			String retBarcode="";
			retBarcode=DbUtil.sqlSELECT(con, sql);
			String curBarcode="";
			String endBarcode="";
			// An empty reply gives an empty string.
			if(retBarcode.length()<=0){return "";}
			else
			{
				String []barcodes=retBarcode.split("]]");
				curBarcode=barcodes[0];
				if(barcodes.length>1)
				{
				endBarcode=barcodes[1];}
			}
			// Advances the current value through StringUtil.getNextBarcode, stores it and returns
			// it, so each call returns the value after the stored one. When current equals end, or
			// is blank, the range is used up and an empty string is returned.
			if(curBarcode.length()>0&&curBarcode.equals(endBarcode)==false)
			{
				String tmpBarcode=StringUtil.getNextBarcode(curBarcode);
				curBarcode=tmpBarcode;
				DbUtil.sqlDML(con, "update p_barcode set curbarcode='"+curBarcode+"' where libcode='"+us.getLibcode()+"' and areano='"+areano+"'");
			}
			else
			{
				return "";
			}
			return curBarcode;
		} catch (SQLException e) {
			// SQL failures are printed and give an empty string.
			e.printStackTrace();
		}
		return "";
	}
	
	// 是否为数字ID
	private boolean isId(String s) {
		// Digits only after trimming: ' 12 ' passes, while '12a' and the empty string do not.
		return s != null && s.trim().matches("\\d+");
	}
	
	// 列表中是否全部为数字ID
	private boolean isIdList(String[] ids) {
		// An empty array passes; callers check for empty selections before calling this.
		for (int i = 0; i < ids.length; i++) {
			if (!isId(ids[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Null or blank text gives 0; other non-numeric text throws NumberFormatException.
	 */
	private int getInt(String str) {
		if(str == null)
			return 0;
		str = str.trim();
		if(str.length() ==0)
			return 0;
		return Integer.parseInt(str);
	}
	
	/**
	 * Null or blank text gives 0.0; other non-numeric text throws NumberFormatException.
	 */
	private double getDouble(String str) {
		if(str == null)
			return 0.0;
		str = str.trim();
		if(str.length() ==0)
			return 0.0;
		return Double.parseDouble(str);
	}
	
	// 取字符串中第一段数字（含小数点）
	private String getNumberSection(String str)
	{
		if(str==null){return "0";}
		int len=str.trim().length();
		String ret="";
		char c;
		boolean flag=false;
		// Collects the first run of digits and dots and stops at the next other character.
		// Example: 12.50 followed by a unit gives 12.50, and text without digits gives an empty
		// string.
		for (int i = 0; i < len; i++) 
		{
			c=str.charAt(i);
			if(Character.isDigit(c)||c=='.')
			{
				if(flag==false){flag=true;}
				ret+=c;
			}
			else{
				if(flag)
					{
					break;
					}
			}
		}
		return ret;
	}
		
	public static void main(String[] args) throws Exception {
		System.out.println("start");
		System.out.println("end");
	}
}
