/*
 * Servlet that answers GET and POST alike through processRequest, which for
 * cmdACT=isReaderLoanable checks the reader card given as rdid and writes an XML reply.
 * isReaderLoanable reads the card from the reader table and appends one MSGSUB element per failed
 * check, so an empty string means the card may borrow. compareDay and normalCalendar compare dates
 * by calendar day only. getUtilDate and strToDate parse date text and return null when parsing
 * fails.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({ "unused", "deprecation", "unchecked" })
public class ToysManager extends HttpServlet {

	public void destroy() {
		super.destroy();
	}
	
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request,response);
	}
	
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request,response);
	}
	
	/**
	 * cmdACT=isReaderLoanable：验证读者证 rdid 是否可以借玩具，返回 MSGSUB 列出的拒绝原因
	 */
	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String cmdACT = req.getParameter("cmdACT");
		Connection con = null;
		try {
			con = DbConnectionCache.getInstance().getConnection();
			if ("isReaderLoanable".equals(cmdACT)) {
				String msg = isReaderLoanable(con, req.getParameter("rdid"));
				// LOANABLE is 1 only when no MSGSUB was produced; a found card with rdcfstate 2
				// gives LOANABLE 0 followed by the 101-1 element.
				xmlUtils.showXMLPage(res, "<RETURN><LOANABLE>" + (msg.length() == 0 ? 1 : 0) + "</LOANABLE>" + msg + "</RETURN>");
			}
		} catch (Exception e) {
			// Any exception, including failure to obtain a connection, yields an error page
			// instead of the XML reply.
			xmlUtils.errorHTML(res, e.toString());
		} finally {
			try {
				// Closing in finally releases the connection on both the success and error paths;
				// close failures are swallowed.
				con.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 判断读者证是否可以借阅，返回拒绝处理的原因，全部通过时返回空字符串
	 * @param con 数据库连接
	 * @param rdbarno 读者证号
	 * @return 由MSGSUB节点拼接成的提示信息
	 */
	public String isReaderLoanable(Connection con,String rdbarno){
		
		String returnMsg="";
		PreparedStatement stat = null;
		ResultSet rs = null;
		try { // 验证读者证是否有效，以满足业务逻辑

			// 今天的日期
			Date today = new Date();
			// 查询读者证信息的SQL语句
			String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib,  a.rdtype , a.rdglobal , rdlibtype  FROM reader a where a.rdid = ?";
			stat = con.prepareStatement(sql);
			stat.setString(1, rdbarno);
			// 执行SQL查询读者证信息
			rs = stat.executeQuery();

			// Only the first matching row is checked, and the three checks are independent, so one
			// card can yield several elements, such as 101-1 and 101-3 together.
			if (rs.next()) { // 找到读者证信息，可以开始进行验证
				int fcstate = rs.getInt("rdcfstate"); // 判断读者证是否处于有效状态
				if (fcstate!=1)
					returnMsg = returnMsg+"<MSGSUB><MSGNO>101-1</MSGNO><MSGINFO>该读者证不在【有效】状态，拒绝处理！</MSGINFO></MSGSUB>";
				// 判断读者证是否已经进入有效期
				Date d1 = rs.getDate("rdstartdate");
				// The start date is compared on full timestamps, but the end date goes through
				// compareDay, so a card whose end date is today still passes the 101-3 check.
				if (d1.after(today))
					returnMsg = returnMsg+"<MSGSUB><MSGNO>101-2</MSGNO><MSGINFO>该读者证尚未进入有效期，拒绝处理！</MSGINFO></MSGSUB>";
				// 判断读者证是否已经过期
				Date d2 = rs.getDate("rdenddate");
				if (compareDay(today, d2) > 0)
					returnMsg = returnMsg+"<MSGSUB><MSGNO>101-3</MSGNO><MSGINFO>该读者证已经过期，拒绝处理！</MSGINFO></MSGSUB>";

			} else { // 读者证号没有找到
				returnMsg = returnMsg+"<MSGSUB><MSGNO>101-0</MSGNO><MSGINFO>该读者证号没有找到，拒绝处理！</MSGINFO></MSGSUB>";
			}
		} catch (SQLException sqe) {
			// A SQL failure is reported as code 000 instead of being thrown, so the caller still
			// answers with LOANABLE 0.
			returnMsg = returnMsg+"<MSGSUB><MSGNO>000</MSGNO><MSGINFO>验证读者证号出错，拒绝处理！</MSGINFO></MSGSUB>";
			
		} finally {// 关闭结果集和语句块
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (Exception ex) {
				// ignore
			}
		}
		return returnMsg;
	}
	
	/**
	 * 进行两个时间的比较，如果day1>day2，返回1，如果day1==day2返回0，否则返回-1
	 */
	 int compareDay(java.util.Date day1, java.util.Date day2) {
		 java.util.GregorianCalendar gc1 = new java.util.GregorianCalendar();
		 java.util.GregorianCalendar gc2 = new java.util.GregorianCalendar();
		// 将日期转换成日历对象
		gc1.setTime(day1);
		gc2.setTime(day2);

		// 将两个日历的时间转换成0:00:00
		gc1 = normalCalendar(gc1);
		// Once both calendars are truncated to midnight, matching year, month and day return 0;
		// otherwise after() decides, so today at 9:00 against yesterday at 23:59 returns 1.
		gc2 = normalCalendar(gc2);
		// 进行比较
		if (gc1.get(java.util.GregorianCalendar.YEAR) == gc2
				.get(java.util.GregorianCalendar.YEAR)
				&& gc1.get(java.util.GregorianCalendar.MONTH) == gc2
						.get(java.util.GregorianCalendar.MONTH)
				&& gc1.get(java.util.GregorianCalendar.DAY_OF_MONTH) == gc2
						.get(java.util.GregorianCalendar.DAY_OF_MONTH)
		)
			return 0;
		else if (gc1.after(gc2))
			return 1;
		else
			return -1;
	}
	
	GregorianCalendar normalCalendar(
			java.util.GregorianCalendar gc) {
		// The fields are set on the given calendar itself, which is then returned; its date part
		// is unchanged.
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		return gc;
	}
	
	public Date getUtilDate(String dateText){
		// SimpleDateFormat parses leniently by default, so out-of-range fields roll over; month 13
		// becomes January of the next year.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date=null;
		try {
			date = df.parse(dateText);
		} catch (ParseException e) {
			// 无法解析时返回null
		}
		// Null here means the text did not start with a yyyy-MM-dd date.
		return date;
	}
	
	public Date strToDate(String dateText){
		// The text must carry both a date and hours:minutes; on mismatch the stack trace is
		// printed and null is returned.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date=null;
		try {
			date = df.parse(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}
