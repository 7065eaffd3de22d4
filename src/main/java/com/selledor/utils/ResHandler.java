/*
 * Reads and updates resource records in the resList, resUserList and log_res tables through DbUtil
 * on a connection the caller supplies. Each method builds SQL text with quoted values passed
 * through escapeSql, except batchAddUser, which uses a prepared statement. SELECT results come
 * back as one string with columns joined by "]]", and "" or "-1" means no result. Helper methods
 * format times, fill ${username} and ${password} into a login URL, and use jxl to read Excel
 * workbooks: getSheets and getSheetTitle expose the sheet names and header cells whose indexes
 * batchAddUser takes for its bulk insert.
 */
package com.selledor.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**资源操作
 * 
 * */
public class ResHandler
{
	/**
	 * These mark a placeholder in paraURL: text between the first "${" and the next "}" is the
	 * parameter name.
	 */
	private String PATTERN_BEFORE = "${";
	private String PATTERN_AFTER = "}";
	/**
	 * These three values equal the bindType strings that getBindDays compares, ignoring case.
	 */
	public String VALIDDAYS_ADD_LOANDAYS = "VALIDDAYS_ADD_LOANDAYS";
	public String VALIDDAYS = "VALIDDAYS";
	public String LOANDAYS = "LOANDAYS";
	//用户类型：绑定用户，临时用户
	public int SIGN_BIND = 0;
	public int SIGN_TEMP = 1;
	/**转义SQL字符串中的单引号，null按"null"处理*/
	private static String escapeSql(Object value)
	{
		// Doubling each single quote keeps the value inside its SQL string literal. A null becomes
		// the text "null", not SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}
	/**取得绑定天数*/
	public int getBindDays(Connection con,String resId,String bindType)
	{
		// Zero is returned for a blank bindType, a missing row, an unknown bindType or any parse
		// error.
		int day = 0;
		if(bindType == null || bindType.equals("") )
		{
			return day;
		}
		String sql;
		try
		{
			sql = "select validDays,loanDays from resList where resId='"+ escapeSql(resId) + "' and rownum<2";
			String days = DbUtil.sqlSELECT(con, sql);
			if(days.equals("") || days.equals("-1"))
			{
				return day;
			}
			else
			{
				// The row comes back as "validDays]]loanDays". For example, "30]]15" gives 45 for
				// VALIDDAYS_ADD_LOANDAYS, 30 for VALIDDAYS and 15 for LOANDAYS.
				String[] arrDays = days.split("]]");
				if(bindType.equalsIgnoreCase("VALIDDAYS_ADD_LOANDAYS"))
				{
					day = Integer.parseInt(arrDays[0]) + Integer.parseInt(arrDays[1]);
				}
				else if(bindType.equalsIgnoreCase("VALIDDAYS"))
				{
					day = Integer.parseInt(arrDays[0]);
				}
				else if(bindType.equalsIgnoreCase("LOANDAYS"))
				{
					day = Integer.parseInt(arrDays[1]);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return day;
	}
	/**绑定用户*/
	public String bindUser(Connection con,String resId,int hours,String rdId,String username) throws SQLException
	{
		String strTime = this.getTime(hours);
		String sql = "update resUserList set ";
		// With a null rdId, the bindRdid column keeps its old value and only expire is moved.
		if(rdId != null)
		{
			sql += "bindRdid='"+ escapeSql(rdId) + "',";
		}
		sql += "expire=to_date('"+ this.getTime(hours) + "','yyyy-mm-dd hh24:mi:ss') where resId='"+ escapeSql(resId) + "' and username='"+ escapeSql(username) + "'";
		System.out.println("绑定的帐号信息=" + sql);
		// The returned time string is given only when DbUtil reports at least one updated row.
		// Otherwise the result is null.
		if(Integer.parseInt(DbUtil.sqlDML(con, sql)) > 0)
		{
			return strTime;
		}
		return null;
	}
	/**验证资源是否开放*/
	public boolean isOpened(Connection con,String resId)
	{
		String sql = "select isOpened from resList where resId='"+ escapeSql(resId) + "'";
		boolean isOpened = false;
		try
		{
			// Only the value 1 counts as open. No row counts as closed; any other non-numeric
			// result is not caught here and propagates.
			String opened = DbUtil.sqlSELECT(con, sql);
			if(!opened.equals("") && Integer.parseInt(opened) == 1)
			{
				isOpened = true;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return isOpened;
	}
	/**验证资源允许借书证类型*/
	public boolean isAllowRdType(Connection con,String resId,String rdType)
	{
		// allowRdtype is matched as a comma-wrapped list. A stored ",A,B," matches rdType "B"
		// through '%,B,%', but "AB" does not match.
		String sql = "select count(*) from resList where resId='"+ escapeSql(resId) +"' and allowRdtype like '" + "%," + escapeSql(rdType) + ",%" + "'";
		boolean isAllow = false;
		try
		{
			if(Integer.parseInt(DbUtil.sqlSELECT(con, sql)) > 0)
			{
				isAllow = true;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return isAllow;
	}
	/**取得绑定用户*/
	public String getResUser(Connection con,String resId,String bindUser)
	{
		String retStr = "";
		try
		{
			// Only an unexpired account already bound to this reader with sign 0 qualifies. The
			// raw "username]]password]]expire" string is returned, or null if none.
			String sql = "select username,password,expire from resUserList where resId='"+ escapeSql(resId) + "' and expire>sysdate and bindRdid='"+ escapeSql(bindUser) + "' and sign="+ SIGN_BIND + " and rownum<2";
			retStr = DbUtil.sqlSELECT(con, sql);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		if(retStr.equals("-1") || retStr.equals(""))
		{
			return null;
		}
		return retStr;
	}
	/**取得资源帐号信息，返回:username,password,expire*/
	public String getResUser(Connection con,String resId,int sign)
	{
		String retStr = "";
		try
		{
			String sql = "select * from(select username,password,expire from resUserList where resId='"+ escapeSql(resId) + "'";
			if(sign == SIGN_BIND)//绑定用户
			{
				// Bound accounts are reusable once expired, never given an expiry, or not bound to
				// any reader. Other signs take any account with that sign.
				sql += " and (expire<sysdate or expire is null or bindRdId is null)";
			}
			// rownum is applied outside the ordered subquery, so the account with the earliest
			// expire is picked. Oracle sorts null expire values last in ascending order.
			sql += " and sign="+ sign + " order by expire) where rownum<2";
			retStr = DbUtil.sqlSELECT(con, sql);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		if(retStr.equals("-1") || retStr.equals(""))
		{
			return null;
		}
		return retStr;
	}
	/**取得资源URL数组，0：登录URL，1：跳转URL。如果出错，返回null*/
	public String[] getURL(Connection con,String resId,String username,String password)
	{
		String retStr = "";
		try
		{
			String sql = "select loginURL,linkURL from resList where resId='"+ escapeSql(resId) + "' and rownum<2";
			retStr = DbUtil.sqlSELECT(con, sql);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(retStr.equals("") || retStr.equals("-1"))
		{
			return null;
		}
		try
		{
			// Only the login URL gets its placeholders filled. A row without two columns, or a
			// substitution error, makes the method return null.
			String[] arrRet = retStr.split("]]");
			//解析URL参数
			arrRet[0] = paraURL(arrRet[0],username,password);
			return arrRet;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	/**取得资源列表*/
	public String getResList(Connection con)
	{
		String retStr = "";
		try
		{
			String sql = "select resId,resName from resList";
			retStr = DbUtil.sqlSELECT(con, sql);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(retStr.equals("") || retStr.equals("-1"))
		{
			return null;
		}
		return retStr;
	}
	/**解析带参URL，参数格式：${name}，其中name可以是：username、password，用户名及密码*/
	public String paraURL(String strURL,String username,String password)
	{
		StringBuffer strBuffer = new StringBuffer();
		String tempURL = strURL;
		int beforeIndex = -1;
		int afterIndex = -1;
		int tempIndex = -1;
		// Each pass cuts the processed prefix off strURL. The text before the placeholder and its
		// value are appended, and the loop ends when no "${" remains. For example,
		// "a?u=${username}&p=${password}" becomes "a?u=" + username + "&p=" + password.
		while((beforeIndex = strURL.indexOf(PATTERN_BEFORE)) != -1)
		{
			String parameter = "";
			//查找结束位置
			afterIndex = strURL.indexOf(PATTERN_AFTER);
			// With no closing "}", the loop stops. If nothing was replaced yet, the original URL
			// is returned unchanged.
			if(afterIndex == -1)
			{
				break;
			}
			tempIndex = afterIndex;
			//取得参数
			parameter = strURL.substring(beforeIndex + PATTERN_BEFORE.length(),afterIndex);
			// Names other than username and password are replaced by the bare name, with the
			// delimiters removed.
			if(parameter.equals("username"))
			{
				parameter = username;
			}
			else if(parameter.equals("password"))
			{
				parameter = password;
			}
			strBuffer.append(strURL.substring(0,beforeIndex)).append(parameter);
			strURL = strURL.substring(afterIndex + 1);
		}
		System.out.println(tempURL);
		// tempIndex stays -1 only when no placeholder was replaced, so the untouched input is
		// returned. Otherwise the text left after the last placeholder is appended.
		return (tempIndex == -1 ? tempURL : strBuffer.append(strURL).toString());
	}
	/**取得时间格式化值。hours给出要添加/减掉的小时数，若为空或0，则为系统时间*/
	public String getTime(int hours)
	{
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar nowCal = Calendar.getInstance();
		if(hours != 0)
		{
			// Adding to HOUR_OF_DAY rolls over days, so -21 gives the time 21 hours ago. The
			// pattern lines up with Oracle's 'yyyy-mm-dd hh24:mi:ss' used in bindUser.
			nowCal.add(Calendar.HOUR_OF_DAY,hours);
		}		
		return formatter.format(nowCal.getTime());
	}
	/**strTime是否为当前系统时间之前；minutes为strTime指定的时间距当前的分钟数，若为整数则距当前增加指定的分钟数*/
	public boolean isBeforeNowTime(String strTime,int minutes)
	{
		boolean isBeforeNowTime = false;;
		try
		{
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date testDate = formatter.parse(strTime);	 
			Calendar nowCal = Calendar.getInstance();							
			// The reference point is now plus minutes, which may be negative. A string that fails
			// to parse yields false.
			nowCal.add(Calendar.MINUTE,minutes);
			Date nowDate = nowCal.getTime();
			isBeforeNowTime = testDate.before(nowDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return isBeforeNowTime;
	}
	/**登录信息*/
	public void log(Connection con,String logType,WebSession us,String resId,String strTime)
	{
		// The log_res columns hold different data than their names suggest: userid stores resId,
		// data2 the reader id, data3 the reader type, and data4 strTime.
		String sql = "insert into log_res(logType,libcode,ipaddr,userid,data2,data3,data4,regtime) values('"+ escapeSql(logType) +"','"+ escapeSql(us.getRdLib()) +"','"+ escapeSql(us.getRdIP()) +"','"+ escapeSql(resId) +"','"+ escapeSql(us.getRdId()) +"','"+ escapeSql(us.getRdType()) +"','"+ escapeSql(strTime) +"',sysdate)";
		try
		{
			String strRet = DbUtil.sqlDML(con, sql);
			if(strRet.equals("-1"))
			{
				System.out.println("登录资源信息，记录日志失败！");
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	/**批量导入用户*/
	public String batchAddUser(Connection con,String filename,int sheetId,String resId,String usernameId,String passwordId,String signId)
	{		
		try
		{
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(filename));
			Workbook workbook = Workbook.getWorkbook(bufferedInputStream);
			int successCount = 0;//执行成功的记录数
			int failedCount = 0;//执行失败的记录数
			int rowCount = 0;
			StringBuffer strBuffer = new StringBuffer();
			PreparedStatement ps = con.prepareStatement("insert into resUserList(username,password,sign,resId) values(?,?,?,?)");	
			Sheet sheet = workbook.getSheet(sheetId);
			rowCount = sheet.getRows();
			System.out.println(rowCount);
			// Row 0 is the header row that getSheetTitle returns, so data starts at row 1. The
			// column arguments are zero-based cell indexes given as strings.
			for(int j = 1; j < rowCount; j++)
			{
				Cell[] cell = sheet.getRow(j);
				try
				{
					ps.setString(1,cell[Integer.parseInt(usernameId)].getContents().trim());
					ps.setString(2,cell[Integer.parseInt(passwordId)].getContents().trim());
					if(signId == null || signId.trim().equals(""))
					{
						ps.setInt(3,SIGN_BIND);
					}
					else
					{
						ps.setInt(3,Integer.parseInt(cell[Integer.parseInt(signId)].getContents()));
					}
					ps.setString(4,resId.trim());
					ps.execute();
					successCount += 1;
				}
				catch (Exception e)
				{
					// Each failed row is reported by its 1-based spreadsheet row number (j + 1)
					// with the exception message. The loop then moves on to the next row.
					failedCount += 1;
					strBuffer.append("<div>");
					strBuffer.append(j + 1);
					strBuffer.append("：");
					strBuffer.append(e.getMessage());
					strBuffer.append("</div>");
				}
			}
			ps.close();
			bufferedInputStream.close();
			workbook.close();
			System.out.println(rowCount);
			// The total excludes the header row. For example, 11 rows give "10" records, whatever
			// the success and failure counts.
			String strRet = "<div>操作完成！共有数据："+ (rowCount - 1) + "条。</div><div>其中执行成功："+ successCount + "条，执行失败："+ failedCount +"条。</div>";
			if(failedCount != 0)
			{
				strRet += "<div>失败信息："+ strBuffer.toString() +"</div>";
			}
			System.out.println(strRet);
			return strRet;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure to open the file or workbook, or to prepare the statement, returns null
			// instead of a summary.
			return null;
		}
	}
	/**取得sheet名称*/
	public String getSheets(String filename)
	{
		StringBuffer strBuffer = new StringBuffer();
		Workbook workbook = null;
		BufferedInputStream bufferedInputStream = null;
		try
		{
			bufferedInputStream = new BufferedInputStream(new FileInputStream(filename));
			workbook = Workbook.getWorkbook(bufferedInputStream);
			int sheetCount = workbook.getNumberOfSheets();
			for(int k = 0; k < sheetCount; k++)
			{
				Sheet sheet = workbook.getSheet(k);
				if(k != 0)
				{
					// Sheet names are joined with "]]", the same separator the SELECT results use.
					// Their order gives the sheetId values other methods expect.
					strBuffer.append("]]");
				}
				strBuffer.append(sheet.getName());
			}
			if(bufferedInputStream != null)
			{
				bufferedInputStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(workbook != null)
			{
				workbook.close();
			}
		}
		return strBuffer.toString();
	}
	/**取得sheet，第一行记录*/
	public String getSheetTitle(String filename,int sheetId)
	{
		StringBuffer strBuffer = new StringBuffer();
		Workbook workbook = null;
		BufferedInputStream bufferedInputStream = null;
		try
		{
			bufferedInputStream = new BufferedInputStream(new FileInputStream(filename));
			workbook = Workbook.getWorkbook(bufferedInputStream);
			int sheetCount = workbook.getNumberOfSheets();
			// An out-of-range sheetId yields an empty string, not an error.
			if(sheetCount > sheetId)
			{
				Sheet sheet = workbook.getSheet(sheetId);				
				Cell[] cell = sheet.getRow(0);				
				int colLength = cell.length;
				for(int k = 0; k < colLength; k++)
				{
					if(k != 0)
					{
						strBuffer.append("]]");
					}
					strBuffer.append(cell[k].getContents());
				}
			}
			if(bufferedInputStream != null)
			{
				bufferedInputStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(workbook != null)
			{
				workbook.close();
			}
		}
		return strBuffer.toString();
	}
	public static void main(String[] args)
	{
		ResHandler resHandler = new ResHandler();
		// 24 * 60 + 60 = 1500 minutes, so the date is compared with the time 25 hours from now.
		System.out.println(resHandler.isBeforeNowTime("2008-05-24 10:30:30", (24 * 60) + 60));
		System.out.println(resHandler.getTime(-21));
		System.out.println(Integer.MAX_VALUE);
		System.out.println(Integer.MIN_VALUE);
	}
}
