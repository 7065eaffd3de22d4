/*
 * Serves the spot-loan counter of a library: it checks readers, lends, renews, returns and settles
 * lost or damaged items kept in ser_loanwork, and computes overdue fines from the p_serloan rule
 * of each loan and the delay days in delaydate. Each public operation queues coded messages
 * through addSerMsg into the shared vSerMsg vector, then wrapSerMsg renders them as MESSAGE XML,
 * followed by FOCUS, TITLEFLAG and PROCESSFLAG tags and sometimes fee tags. Only doLendBook's
 * success path clears that vector, so messages build up across calls on one instance.
 * setUserSession must be called first on any path that reaches payOfPre, the score calls or the
 * circUtil used in isReaderLendEnable.
 */
package com.selledor.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SerLoanUtil {
	/**
	 * Session of the operator; payOfPre reads its privilege, login ID and library code, and the
	 * score and log calls pass it on, so these paths dereference it and need setUserSession to
	 * have run first.
	 */
	private UserSession us = null;

	public void setUserSession(UserSession user) {
		this.us = user;
	}

	/**
	 * One queued reply line: a code such as "101-C" and its text; toString emits them as CODE and
	 * MSG elements with no escaping of its own, so addSerMsg has to prepare the text beforehand.
	 */
	class SerMsg {
		String serCode;

		String serMessage;

		public String toString() {
			return "<CODE>" + serCode + "</CODE><MSG>" + serMessage
					+ "</MSG>";
		}
	}

	/**
	 * Reply messages shared by every method of this instance, kept in insertion order; wrapSerMsg
	 * reads it without emptying it, so a second operation on the same object repeats the earlier
	 * lines unless doLendBook's success path cleared it.
	 */
	private Vector vSerMsg = new Vector();

	/**
	 * 把信息放入vSerMsg（Vector类型）对象
	 * 
	 * @param serCode
	 *            - String - 信息代码
	 * @param serMessage
	 *            - String - 具体信息
	 */
	void addSerMsg(String serCode, String serMessage) {
		// CDATA open and close markers are stripped before the value conversion, so the text that
		// ends up between MSG tags holds no section delimiters of its own; replaceAll takes a
		// regex, which is why the brackets of the opening marker are escaped.
		if (serMessage.indexOf("<![CDATA[")>-1){
			serMessage = serMessage.replaceAll("<!\\[CDATA\\[","");
		}
		if (serMessage.indexOf("]]>")>-1)
			serMessage = serMessage.replaceAll("]]>","");
		// 变换serMessage中的<>""
		serMessage = xmlUtils.changeXMLToValue(serMessage);
		SerMsg sMsg = new SerMsg();
		sMsg.serCode = serCode;
		sMsg.serMessage = serMessage;
		vSerMsg.add(sMsg);
	}

	/**
	 * Renders every queued message as one MSGROW line in insertion order; with nothing queued the
	 * result is just an empty MESSAGE element plus a newline.
	 */
	public String wrapSerMsg() {
		String messageXML = "";
		for (int i = 0; i < vSerMsg.size(); i++) {
			SerMsg Smsg = (SerMsg) vSerMsg.get(i);
			messageXML += "<MSGROW>" + Smsg.toString() + "</MSGROW>\n";
		}
		messageXML = "<MESSAGE>" + messageXML + "</MESSAGE>\n";
		return messageXML;
	}

	/**
	 * Only curfun 1 (lending) runs the full reader check; when it fails, focus moves to the rdid
	 * field and PROCESSFLAG becomes false. Any other curfun just wraps what is already queued, and
	 * TITLEFLAG is 1 in both cases.
	 */
	public String processReader(Connection con, String rdid, int curfun,
			String currenLib, String workSite) {
		String message = "";
		String sFocus = "serValue";
		String processF = "true";
		String ruleAndDate = "";
		int suc = 1;

		// 外借时先检查读者是否可以进行专项外借
		if (curfun == 1) {
			if (!isReaderLendEnable(con, rdid, currenLib, workSite)) {
				sFocus = "rdid";
				processF = "false";
				suc = 1;
			}
		}
		message = wrapSerMsg();
		message += "<FOCUS>" + sFocus + "</FOCUS>\n" + "<TITLEFLAG>" + suc
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processF
				+ "</PROCESSFLAG>\n" + "<BOOKPRICE>" + "</BOOKPRICE>\n";
		return message;
	}

	/*
	 * 检查读者是否存在，如果读者不存在返回false 否则返回true
	 */
	public boolean isReader(Connection con, String rdid) {
		// A reader counts as present when the lookup returns a non-blank value.
		String isReaderSQL = "select rdid from reader where rdid='" + StringUtil.changeForSafeSql(rdid)
				+ "'";
		boolean isReader = true;
		try {
			// An exception queues code 301 but leaves isReader true, so callers carry on as if the
			// reader exists.
			String isReaderStr = DbUtil.sqlSELECT(con, isReaderSQL);
			isReaderStr = isReaderStr.trim();
			if (isReaderStr.equals("")) {
				addSerMsg("300", "数据库里没有[" + rdid + "]读者的记录！");
				isReader = false;
			}
		} catch (Exception e) {
			addSerMsg("301", "检查读者[" + rdid + "]失败！");
		}
		return isReader;
	}

	/**
	 * 读者检查 1、检查rdid是否存在 2、检查读者是否有欠款 3、检查读者借出及过期的专项
	 */
	public String readerCheck(Connection con, String rdid, int flag) {

		String isHaveLendSQL = "select count(*) from ser_loanwork where rdid='"
				+ StringUtil.changeForSafeSql(rdid) + "'";
		
		// Counts loans whose due day sorts before today as a YYYY-MM-DD string; a null returndate
		// is replaced by SYSDATE and so never counts. A loan due yesterday counts as 1, one due
		// today does not.
		String overSerSQL = "SELECT count(rdid) num from ser_loanwork where rdid = '"
				+ StringUtil.changeForSafeSql(rdid)
				+ "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";

		boolean isPayOff = false;

		try {
			// 检查读者证号在读者表中是否存在
			boolean isRD = isReader(con, rdid);
			if (isRD) {
				String arrearSQL = "select sum(fee) from cir_fin where rdid='"
						+ StringUtil.changeForSafeSql(rdid) + "' and paysign=0";

				String arrearStr = DbUtil.sqlSELECT(con, arrearSQL);
				double rdArrear = 0;
				arrearStr = arrearStr.trim();
				// A blank sum (no unpaid rows) leaves the arrears at 0, so payOfPre is not
				// reached.
				if (!arrearStr.equals("")) {
					rdArrear = Double.parseDouble(arrearStr);
				}
				if (rdArrear > 0) {

					// payOfPre may move prepayment into paid fines, so after a true result the
					// unpaid total is queried again instead of reusing rdArrear.
					isPayOff = payOfPre(rdArrear, rdid, con);

					if (isPayOff) {

						String notPayFee_sql = "select sum(fee) from cir_fin  where paysign = 0 and rdid = '"
								+ StringUtil.changeForSafeSql(rdid) + "'";
						String notPayFee = DbUtil.sqlSELECT(con, notPayFee_sql);
						// The message is queued only when the re-queried sum is not the literal
						// string "0".
						if(!notPayFee.equals("0")){
						addSerMsg("201", "读者[" + rdid
								+ "]欠款: -" + notPayFee + "元！");
						}
					} else {
						addSerMsg("201", "读者[" + rdid
								+ "]欠款" + rdArrear + "元！");
					}
				}

				String isHaveLend = DbUtil.sqlSELECT(con, isHaveLendSQL);
				// 检查读者外借的专项
				if (isHaveLend.equals("0")) {
					addSerMsg("302", "读者[" + rdid + "]没有借出专项的记录！");
				}

				// 检查读者超期专项
				String overSerStr = DbUtil.sqlSELECT(con, overSerSQL);
				overSerStr = overSerStr.trim();
				int SoverCount = 0;
				// "-1" and an empty result are both read as zero overdue loans, so parseInt is
				// only reached for a real count.
				if (!overSerStr.equals("-1") && !overSerStr.equals("")) {
					SoverCount = Integer.parseInt(overSerStr);
				}
				if (SoverCount > 0) {
					addSerMsg("307", "读者[" + rdid + "]有过期专项 "
							+ SoverCount + " 册！");
				}
			}
		} catch (Exception e) {
			addSerMsg("303", "读者[" + rdid + "]检查失败！");
		}

		String message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + flag
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + "true"
				+ "</PROCESSFLAG>\n" + "<BOOKPRICE>" + "</BOOKPRICE>\n";
		return message;
	}

	// 检查读者是否允许续借专项
	public boolean checkRenew(Connection con, String rdid, String rdLib,
			String currenLib, String ruleNo) {
		boolean ret = true;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			String sql = "select rdlib from reader where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The loop keeps the rdlib of the last row returned; with no row the passed rdLib
			// stays in use.
			while (rs.next()) {
				rdLib = rs.getString("rdlib");
			}
			boolean isOverSer = isHasOverSer(con, rdid, rdLib, currenLib);
			if (!isOverSer) {
				// 有过期专项时，按规则判断是否不允许续借
				try {
					int num = 0;
					String isBookOverdueLendFail = DbUtil.sqlSELECT(con,
							"select is_book_overdue_lend_fail from p_serloan where ruleno='"
									+ ruleNo + "'");
					if (isBookOverdueLendFail != null
							&& isBookOverdueLendFail.equals("1")) {
						addSerMsg("101-H", "读者流通处有" + num
								+ "册图书超期，本馆不允许续借！");
						ret = false;
					}
				} catch (SQLException e) {
					// A failure reading the rule flag is printed only, so renewal stays allowed.
					e.printStackTrace();
				}
			}
		} catch (SQLException sqe) {
			addSerMsg("109", sqe.toString());
			ret = false;
		} finally {
			try {
				// The empty catches absorb a null rs or stmt when createStatement or the query
				// failed before they were assigned.
				rs.close();
			} catch (Exception f) {
			}
			try {
				stmt.close();
			} catch (Exception f) {
			}
		}
		return ret;
	}

	// 专项续借操作
	public String doRenew(Connection con, String rdid, String currenLib,
			String bookrecno, String title, String rowid) {

		String countSQL = "select count(*) from ser_loanwork where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
		String ruleNoSQL = "select ruleno,loancount from ser_loanwork where rowid='"+rowid+"'";
		String processF = "false";
		double totalFee = 0;
		double lendFeeN = 0;
		boolean isCanRenew = true;
		try {
			// 取ser_loanwork中对应的ruleno
			String ruleStr = DbUtil.sqlSELECT(con, ruleNoSQL);
			ruleStr = ruleStr.trim();
			String ruleNo = "";
			String loanCountStr = "";
			int loanCount = 0;
			if (!ruleStr.equals("")) {
				// The lookup result is split on "]]", which this code treats as the column
				// separator, so index 0 is ruleno and index 1 is loancount.
				String[] ruleArray = ruleStr.split("]]");
				if (ruleArray.length > 0) {
					ruleNo = ruleArray[0];
					if (ruleNo == null) {
						ruleNo = "";
					}
					ruleNo = ruleNo.trim();
				}
				if (ruleArray.length > 1) {
					loanCountStr = ruleArray[1];
					if (loanCountStr == null) {
						loanCountStr = "";
					}
					loanCountStr = loanCountStr.trim();
				}
			}
			// 专项超期，罚款
			totalFee = isTimeOver(con, rdid, currenLib, bookrecno, title, rowid);
			// 过期天数
			int overdate = getTimeOverDays(con, rdid, currenLib, bookrecno, title, rowid);
			// 读者外借费用
			lendFeeN = lendFee(con, rdid, bookrecno);
			if (lendFeeN > 0) {
				addSerMsg("301-FIN", "专项《" + title + "》借阅费用 "
						+ lendFeeN + " 元！");
			}
			String borrowDateStr = "";
			String borrowDate = "";
			String renewNumStr = "";
			String renewType = "0";
			int renewNum = 0;
			if (!loanCountStr.equals("")) {
				loanCount = Integer.parseInt(loanCountStr);
			}
			// 从p_serloan专项流通分册页中取借阅时间
			if (!ruleNo.equals("")) {
				// Borrow days, allowed renewals and renew type come from the rule at the current
				// library, not from the library where the loan was made.
				String borrowDateSQL = "select borrowdate,renewnum,renew_type from p_serloan where libcode='"
						+ currenLib + "' " + "and ruleno='" + ruleNo + "'";
				borrowDateStr = DbUtil.sqlSELECT(con, borrowDateSQL);
				borrowDateStr = borrowDateStr.trim();
				if (!borrowDateStr.equals("")) {
					String[] borrowArray = borrowDateStr.split("]]");
					if (borrowArray.length > 0) {
						borrowDate = borrowArray[0].trim();
						if (borrowDate == null) {
							borrowDate = "";
						}
					}
					if (borrowArray.length > 1) {
						renewNumStr = borrowArray[1];
						if (renewNumStr == null) {
							renewNumStr = "";
						}
						if (borrowArray.length > 2) {
							renewType = borrowArray[2];
							if (renewType == null) {
								renewType = "0";
							}
						}
					}
				}
				
				// 查询专项是否允许续借
				isCanRenew = checkRenew(con, rdid, currenLib, currenLib, ruleNo);
				borrowDate = borrowDate.trim();
				renewNumStr = renewNumStr.trim();
				// Renewals are parsed only when checkRenew passed; otherwise renewNum stays 0 and
				// none of the branches below runs.
				if (isCanRenew && !renewNumStr.equals("")) {
					renewNum = Integer.parseInt(renewNumStr);
				}
				
				if (isCanRenew ) {
					// Renewal is allowed while the used count is below the limit: with renewnum 2,
					// a loancount of 0 or 1 renews and a loancount of 2 falls to the "maximum
					// reached" message.
					if(renewNum > loanCount) {
						if (!borrowDate.equals("")) {

							// 续借专项
							int deldate = 0;
							// A borrowdate that is not an integer falls back to 30 days after
							// printing a notice.
							int borrowDateNum = 30;
							try {
								borrowDateNum = Integer.parseInt(borrowDate);
							} catch (Exception e) {
								System.out.println("借期转换错误！");
							}
							
							String renewSQL = "";
							// renew_type "1" extends from the current due date: getReturnDate
							// gives returndate plus the borrow days, delayDate adds any chain of
							// delay days starting at that day, and the total is added to
							// returndate. With 30 borrow days and no delay days the due date moves
							// 30 days later.
							if(renewType.equals("1")) {
								Timestamp retDay = getReturnDate(con,
										rowid, borrowDateNum);
								deldate = delayDate(con, currenLib, retDay,
										borrowDateNum);
								renewSQL = "update ser_loanwork set returndate=returndate+"
										+ deldate + ",loancount=loancount+1 where rowid='" + rowid + "'";
							} else {
								try {
									deldate = borrowDateNum;
									// The 1000L factor widens the product to long before it
									// becomes milliseconds; 30 days is 2,592,000 seconds times
									// 1000, which is 2,592,000,000 ms and beyond the int range.
									long borrowDay = borrowDateNum * 24 * 60
											* 60 * 1000L;
									Timestamp retDay = new Timestamp(new Date()
											.getTime()
											+ borrowDay);
									// When the delay-day lookup fails, deldate keeps the plain
									// borrow days assigned just above, so the renewal still
									// proceeds.
									deldate = delayDate(con, currenLib, retDay, borrowDateNum);
								} catch(Exception e) {
									System.out.println("续借计算延期失败！");
								}
								// Any other renew_type restarts the period from today: returndate
								// becomes SYSDATE plus the borrow days and any delay days that
								// follow.
								renewSQL = "update ser_loanwork set returndate=sysdate+" + deldate + ",loancount=loancount+1 where rowid='" + rowid + "'";
							}
							String isOK = DbUtil.doDML(con, renewSQL, "oneDML");
							// 写入数据库失败
							if (isOK.equals("-1")) {
								addSerMsg("304", "专项《" + title + "》续借失败！");
							} else {
								// 记录续借成功信息
								addSerMsg("304", "专项《" + title + "》续借成功！");
								processF = "true";
								// 加分数
								ScoreUtil.serRenewAddScore(con, us, rdid,bookrecno);
								// 扣分
								if(overdate > 0) {
									ScoreUtil.serReturnDeductScore(con, us, rdid,bookrecno, overdate);
								}
								// SYSDATE in the statement is replaced with the concrete time
								// before it is logged, so the log keeps the value that was used.
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(renewSQL));
							}
						} else {
							addSerMsg("305", "专项流通参数里提取不到借阅天数，续借失败！");
						}
					} else if(renewNum == 0) {
						addSerMsg("309", "专项《" + title + "》续借不允许续借，续借失败！");
					} else {
						addSerMsg("309", "专项《" + title
								+ "》续借已到达可续借次数最大值[" + renewNum
								+ "]了，续借失败！");
					}
				}
			} else {
				addSerMsg("306", "读者专项流通参数里提取不到借阅规则号，续借失败！");
			}
		} catch (Exception e) {
			addSerMsg("307", "续借失败！原因："
				+ e.toString());
		}
	
		String message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + 3
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processF
				+ "</PROCESSFLAG>\n" + "<TOTALFEE>" + totalFee
				+ "</TOTALFEE>\n" + "<LENDFEE>" + lendFeeN + "</LENDFEE>"
				+ "<BOOKPRICE>" + "</BOOKPRICE>\n";
		return message;
	}

	/**
	 * 全选专项续借操作 返回文本框中显示的信息内容。
	 * 
	 * @param con -
	 *            Conncetion - 数据库连接
	 */
	public String doAllRenew(Connection con, UserSession us,
			String rdid, String currenLib, String[] bookrecnos, String[] titles,
			String[] rowids, String[] years, String[] serNos,
			CircSign csSign, String workSiteName) {

		String ruleNoSQL = "";
		String message = "";
		String processF = "false";
		double totalFee = 0;
		double totalLendFeeN = 0;
		// 提示一次
		String lendFeeN_Str = "";
		// 提示一次
		String _304_Str = "";
		// 提示一次
		String _305_Str = "";
		// 提示一次
		String _306_Str = "";
		// 提示一次
		String _307_Str = "";
		// 提示一次
		String _309_Str = "";
		// Log type written to log_cir for each successful renewal.
		String logType = "40a03";

		for (int i = 0; i < bookrecnos.length; i++) {
			// 检查所在的工作地点是否允许操作本书。
			if (!isAllowedWorkSite(con,rowids[i].trim(), us.getLibcode(), us
					.getLoginID())) {
				continue;
			}
			ruleNoSQL = "select ruleno,loancount from ser_loanwork where rowid='"
					+ rowids[i].trim() + "'";
			try {
				String ruleStr = DbUtil.sqlSELECT(con, ruleNoSQL);
				ruleStr = ruleStr.trim();
				String ruleNo = "";
				String loanCountStr = "";
				int loanCount = 0;
				if (!ruleStr.equals("")) {
					String[] ruleArray = ruleStr.split("]]");
					if (ruleArray.length > 0) {
						ruleNo = ruleArray[0];
						if (ruleNo == null) {
							ruleNo = "";
						}
						ruleNo = ruleNo.trim();
					}
					if (ruleArray.length > 1) {
						loanCountStr = ruleArray[1];
						if (loanCountStr == null) {
							loanCountStr = "";
						}
						loanCountStr = loanCountStr.trim();
					}
				}
				// 专项超期，罚款
				totalFee = totalFee
						+ isTimeOver(con, rdid, currenLib, bookrecnos[i]
								.trim(), titles[i].trim(), rowids[i].trim());
				// 过期天数
				int overdate = getTimeOverDays(con, rdid, currenLib, bookrecnos[i]
						.trim(), titles[i].trim(), rowids[i].trim());
				// 读者外借费用
				double lendFeeN = lendFee(con, rdid, bookrecnos[i].trim());
				if (lendFeeN > 0) {
					// The == test works because the variable starts as the interned "" literal and
					// each append creates a new string, so it is true only until the first fee
					// text has been added.
					if (lendFeeN_Str == "") {
						lendFeeN_Str = lendFeeN_Str + "专项《" + titles[i].trim()
								+ "》借阅费用 " + lendFeeN + " 元";
					} else {
						lendFeeN_Str = lendFeeN_Str + "；专项《" + titles[i].trim()
								+ "》借阅费用 " + lendFeeN + " 元";
					}
					totalLendFeeN = totalLendFeeN + lendFeeN;
				}

				String borrowDateStr = "";
				String borrowDate = "";
				String renewNumStr = "";
				String renewType = "";
				int renewNum = 0;
				if (!loanCountStr.equals("")) {
					loanCount = Integer.parseInt(loanCountStr);
				}
				String str = "";
				// 从p_serloan专项流通分册页中取借阅时间
				if (!ruleNo.equals("")) {
					String borrowDateSQL = "select borrowdate,renewnum,renew_type from p_serloan where libcode='"
							+ currenLib + "' " + "and ruleno='" + ruleNo + "'";
					borrowDateStr = DbUtil.sqlSELECT(con, borrowDateSQL);
					borrowDateStr = borrowDateStr.trim();
					if (!borrowDateStr.equals("")) {
						String[] borrowArray = borrowDateStr.split("]]");
						if (borrowArray.length > 0) {
							borrowDate = borrowArray[0];
							if (borrowDate == null) {
								borrowDate = "";
							}
						}
						if (borrowArray.length > 1) {
							renewNumStr = borrowArray[1];
							if (renewNumStr == null) {
								renewNumStr = "";
							}
							if (borrowArray.length > 2) {
								renewType = borrowArray[2];
								if (renewType == null) {
									renewType = "0";
								}
							}
						}
					}
					borrowDate = borrowDate.trim();
					renewNumStr = renewNumStr.trim();
					if (!renewNumStr.equals("")) {
						renewNum = Integer.parseInt(renewNumStr);
					}
					
					// Unlike doRenew, checkRenew is not called, so overdue spot loans or overdue
					// circulation books do not block renewal here.
					if(renewNum > loanCount) {
					
						if (!borrowDate.equals("")) {

							// 续借专项
							int borrowDateNum = 30;
							try {
								// A non-numeric borrowdate keeps the default of 30 days.
								borrowDateNum = Integer.parseInt(borrowDate);
							} catch (Exception e) {
								System.out.println("借期转换错误！");
							}
							
							// The renewed due date is computed from the current returndate for
							// every rule, so the delay-day extension is looked up from old due
							// date plus borrow days even when the update below restarts from
							// SYSDATE. With 30 days and a delay day on that computed date, deldate
							// is 31.
							Timestamp retDay = getReturnDate(con,
									rowids[i], borrowDateNum);
							int deldate = delayDate(con, currenLib, retDay,
									borrowDateNum);
							String renewSQL = "update ser_loanwork set returndate=sysdate+"
										+ deldate + ",loancount=loancount+1 where rowid='" + rowids[i] + "'";
							// renew_type "1" replaces the SYSDATE-based statement with one that
							// extends the existing due date.
							if(renewType.equals("1")) {
								renewSQL = "update ser_loanwork set returndate=returndate+"
										+ deldate + ",loancount=loancount+1 where rowid='" + rowids[i] + "'";
							} 
							String isOK = DbUtil.doDML(con, renewSQL, "oneDML");
							// 写入数据库失败
							if (isOK.equals("-1")) {
								str = "专项《" + titles[i].trim() + "》续借失败";
							} else {
								// 记录续借成功信息
								str = "专项【" + titles[i].trim() + "】续借成功";
								processF = "true";
								// Records the reader on the circulation sign object so later
								// screens see who renewed.
								csSign.setRdid(rdid);

								LogForCirUtil.logCirSql(renewSQL);
								ScoreUtil.serRenewAddScore(con, us, rdid,bookrecnos[i]);
								if(overdate > 0) {
									ScoreUtil.serReturnDeductScore(con, us, rdid,bookrecnos[i], overdate);
								}
								
								// Writes a log_cir row: csSign.getRenewState() fills the tablename
								// column, and bookrecno, reader, year, serial number and work site
								// name fill data1 to data5; log puts data1 into the SQL unquoted.
								log(con, "log_cir", logType, us.getLibcode(),
										us.getLoginID(), us.getIP(),
										csSign.getRenewState() + "", bookrecnos[i].trim(), StringUtil.changeForSafeSql(rdid), years[i].trim(),
										serNos[i].trim(), workSiteName);
							}

							// 拼字符串
							if (_304_Str == "") {
								_304_Str = _304_Str + str;
							} else {
								_304_Str = _304_Str + "；" + str;
							}
						} else {
							// 专项流通参数里提取不到借阅天数，续借失败
							str = "续借《" + titles[i].trim()
									+ "》时，专项流通参数里提取不到借阅天数，续借失败";
							// 拼字符串
							if (_305_Str == "") {
								_305_Str = _305_Str + str;
							} else {
								_305_Str = _305_Str + "；" + str;
							}
						}
					} else if(renewNum == 0) {
							str = "专项《" + titles[i].trim()
							+ "》不允许续借，续借失败";
							// 拼字符串
							if (_309_Str == "") {
								_309_Str = _309_Str + str;
							} else {
								_309_Str = _309_Str + "；" + str;
							}
					} else {
						str = "专项《" + titles[i].trim()
						+ "》续借已到达可续借次数最大值[" + renewNum
						+ "]了，续借失败";
						// 拼字符串
						if (_309_Str == "") {
							_309_Str = _309_Str + str;
						} else {
							_309_Str = _309_Str + "；" + str;
						}
					}
				} else {
					str = "续借《" + titles[i].trim()
							+ "》时，读者专项流通参数里提取不到借阅规则号，续借失败";
					// 拼字符串
					if (_306_Str == "") {
						_306_Str = _306_Str + str;
					} else {
						_306_Str = _306_Str + "；" + str;
					}
				}
			} catch (Exception e) {
				String str_e = "续借《" + titles[i].trim()
						+ "》时失败，原因："
						+ e.toString();
				// 拼字符串
				if (_307_Str == "") {
					_307_Str = _307_Str + str_e;
				} else {
					_307_Str = _307_Str + "；" + str_e;
				}
			}
		}
		// The joined messages are queued in a fixed order, lending fees first, then successes,
		// then each failure kind, one MSGROW per code.
		if (lendFeeN_Str != "") {
			addSerMsg("301-FIN", lendFeeN_Str + "，共"
					+ new BigDecimal(totalLendFeeN).setScale(2, BigDecimal.ROUND_HALF_UP)
					+ " 元");
		}
		if (_304_Str != "") {
			// 记录续借成功信息
			addSerMsg("304", _304_Str);
		}
		if (_305_Str != "") {
			// 记录续借失败信息
			addSerMsg("305", _305_Str);
		}
		if (_306_Str != "") {
			// 记录续借失败信息
			addSerMsg("306", _306_Str);
		}
		if (_307_Str != "") {
			// 记录续借失败信息
			addSerMsg("307", _307_Str);
		}
		if (_309_Str != "") {
			// 记录续借失败信息
			addSerMsg("309", _309_Str);
		}

		message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + 3
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processF
				+ "</PROCESSFLAG>\n" + "<TOTALFEE>"
				+ new BigDecimal(totalFee).setScale(2, BigDecimal.ROUND_HALF_UP)
				+ "</TOTALFEE>\n" + "<LENDFEE>"
				+ new BigDecimal(totalLendFeeN).setScale(2, BigDecimal.ROUND_HALF_UP)
				+ "</LENDFEE>" + "<BOOKPRICE>" + "</BOOKPRICE>\n";
		// 返回文本框中显示的信息内容。
		return message;
	}

	// 丢失/损坏处理，flag：4 丢失，5 损坏
	public String doIndemnity(Connection con, String rdid, String currenLib,
			String bookrecno, String title, int flag, String rowid) {
		
		String barcodeSQL = "select BARCODE from ser_loanwork where rowid='"+rowid+"'";
		String barcode="";
		try {
			barcode= DbUtil.sqlSELECT(con, barcodeSQL);
			// A "-1" lookup result or any exception leaves the barcode empty, so the holding price
			// is skipped and the bibliographic price is used.
			if(barcode.equals("-1")){
				barcode="";
			}
			barcode=barcode.trim();
		} catch (Exception e) {
			barcode="";
		}
		
		String bookPriceSQL = "select price from biblios where bookrecno='"
				+ bookrecno + "'";
		String holdPriceSQL = "select singleprice from holding where bookrecno='"
				+ bookrecno + "' and barcode='"+barcode+"' and rownum=1";
		String doName = "";
		String processF = "false";
		String bookPriceStr = "";
		String holdPriceStr = "";
		double lendFeeN = 0;
		double totalFee = 0;
		String price ="0";

		// Any flag other than 4 or 5 leaves doName empty, so the state update below uses 2, as for
		// damage.
		if (flag == 4) {
			doName = "丢失";
		}
		if (flag == 5) {
			doName = "损坏";
		}
		try {
			// 过期天数
			int overdate = getTimeOverDays(con, rdid, currenLib, bookrecno, title, rowid);
			// 过期罚款
			totalFee = isTimeOver(con, rdid, currenLib, bookrecno, title, rowid);
			// 读者外借费用
			lendFeeN = lendFee(con, rdid, bookrecno);
			if (lendFeeN > 0) {
				addSerMsg("401-FIN", "专项《" + title + "》借阅费用 "
						+ lendFeeN + " 元！");
			}
			// The holding price is read only when the loan has a barcode; with none, holdPriceStr
			// stays empty and the biblios branch runs.
			if(!barcode.trim().equals("")){
				// 取馆藏价格
				holdPriceStr = DbUtil.sqlSELECT(con, holdPriceSQL);
				holdPriceStr = holdPriceStr.trim();
			}
			if (!holdPriceStr.equals("")) {
				bookPriceStr = holdPriceStr;
				price = holdPriceStr;
			} else {
				// 取书目价格
				bookPriceStr = DbUtil.sqlSELECT(con, bookPriceSQL);
				bookPriceStr = bookPriceStr.trim();
				if (!bookPriceStr.equals("")) {
					price = compose_marc.getNumberStr(bookPriceStr);
					bookPriceStr = price;
				} else {
					// With no price anywhere, price stays "0" and the 401 message reports 0 yuan.
					addSerMsg("403", "书目表查找不到本书价格！");
				}
			}
			addSerMsg("401", "专项《" + title + "》价格是" + price
					+ " 元！");
			
			// 删除专项外借记录
			String delSQL = "delete from ser_loanwork where rowid='" + rowid + "'";
			
			// 更新馆藏状态：丢失为4，否则为2
			String upStateSql="update holding set state="+(("丢失".equals(doName))?4:2)+" where barcode=" +
					"(select barcode from ser_loanwork where rowid='" + rowid + "')";
			String isUpState = DbUtil.doDML(con, upStateSql, "oneDML");
			// The delete is attempted only after the state update reported success; otherwise the
			// fees are zeroed so the reply shows nothing owed for the failed settlement.
			if (!isUpState.equals("-1")) {
				LogForCirUtil.logCirSqlBatch(upStateSql);
				String isOK = DbUtil.doDML(con, delSQL, "oneDML");
				// 写入数据库失败
				if (!isOK.equals("-1")) {
					addSerMsg("402", "专项《" + title + "》" + doName
							+ "处理成功！");
					processF = "true";
					// The score deduction takes the overdue days, with loss and damage using
					// separate deductions.
					if(flag == 4) {
						ScoreUtil.serLoseDeductScore(con, us, rdid,bookrecno, overdate);
					}
					if(flag == 5) {
						ScoreUtil.serDamageDeductScore(con, us, rdid,bookrecno, overdate); 
					}
					LogForCirUtil.logCirSqlBatch(delSQL);
				} else {
					addSerMsg("402", "专项《" + title + "》" + doName
							+ "处理失败！");
				}
			} else {
				totalFee = 0;
				lendFeeN = 0;
				addSerMsg("402", "专项《" + title + "》" + doName
						+ "处理失败！");
			}
			
		} catch (Exception e) {
			addSerMsg("405", doName + "处理失败！原因："
					+ e.toString());
		}

		String message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + flag
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processF
				+ "</PROCESSFLAG>\n" + "<TOTALFEE>" + totalFee
				+ "</TOTALFEE>\n" + "<LENDFEE>" + lendFeeN + "</LENDFEE>\n"
				+ "<BOOKPRICE>" + bookPriceStr + "</BOOKPRICE>\n" + "<PRICE>" + price
				+ "</PRICE>\n";
		return message;
	}

	/**
	 * Reads how many days before card expiry a reminder is shown; with several rows the last one
	 * wins, and no row or any error gives 0, which turns the reminder off.
	 */
	public int getRdEndPreNotifyDay(Connection con, String libcode) {
		// 读者到期前几天通知
		Statement stmt = null;
		ResultSet rs = null;
		int rdEndPreNotifyDay = 0;
		String sql = "SELECT rd_end_pre_notify_day FROM p_libcode "
				+ " WHERE libcode = '" + libcode + "'";
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				 rdEndPreNotifyDay = rs.getInt("rd_end_pre_notify_day");
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception f) {
			}
			try {
				stmt.close();
			} catch (Exception f) {
			}
		}
		return rdEndPreNotifyDay;
	}

	
	/**
	 * 返回信息是否可以借书的标记
	 * 
	 * @param con -
	 *            Conncetion - 数据库连接
	 * @return boolean - 是否可以借书
	 */
	public boolean isReaderLendEnable(Connection con, String rdid,
			String currenLib, String workSite) {
		String[] cardState = { "有效", "验证", "丢失", "暂停", "注销" };
		// 是否可以借书的标记
		boolean ret = true;
		// SQL语句
		String sql = "";
		String typeEnableSQL = "";
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.createStatement();
			// 读者的开户馆
			String rdLib = "";
			// 今日日期
			Date today = new Date();
			// 读者类型
			String rdtype = "";
			// 读者的所属读者类型
			String rdlibtype = "";
			// 专项定义ID
			String sprule = "";
			// 读者专项定义规则号
			String readerRule = "";
			// 非本馆读者：如果同一个客户端“代还他馆的”，是否允许本馆操作员操作。0，不允许；1,允许。
			int rdglobal = 0;
			// 积分
			int rdscore = 0;

			// 获取本馆读者证到期前提前提醒天数
			int rdEndPreNotifyDay = getRdEndPreNotifyDay(con, currenLib);
			// 获取读者信息
			sql = "SELECT rdcfstate,rdstartdate,rdenddate,rdlib,rdtype,rdglobal,rdlibtype,sprule,rdscore FROM reader where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
			rs = stmt.executeQuery(sql);
			// Only the first reader row is used; with no row rdLib stays empty and the whole rule
			// block after it is skipped.
			if(rs.next()) {
				// 读者开户馆
				rdLib = rs.getString("rdlib");
				// 读者证状态
				int fcstate = rs.getInt("rdcfstate");
				// 获取积分
				rdscore = rs.getInt("rdscore");
				// States other than 1 are named from cardState at index fcstate-1, so state 4
				// shows the fourth label.
				if (fcstate != 1) {
					addSerMsg("102", "当前读者证处于：[" + cardState[fcstate - 1]
							+ "] 状态！");
					ret = false;
				}
				Date d1 = rs.getDate("rdstartdate");
				if (d1.after(today)) {
					addSerMsg("103", "读者证尚未进入使用有效期范围！");
					ret = false;
				}
				Date d2 = rs.getDate("rdenddate");
				if (d2.before(today)) {
					addSerMsg("104", "读者证已经过期！");
					ret = false;
				}
				// 本馆读者证号到期前几天提醒通知
				if(rdEndPreNotifyDay > 0) {
					GregorianCalendar gc1 = new GregorianCalendar();
					GregorianCalendar gc2 = new GregorianCalendar();
					gc2.setTime(d2);
					if (gc1.before(gc2)) {
						int days = getIntervalDays(gc1, gc2);
						if (days <= rdEndPreNotifyDay) {
							addSerMsg("400", "读者证距离到期仅剩：" + days + " 天！");
						}
					}
				}
				rdtype = rs.getString("rdtype");

				rdlibtype = rs.getString("rdlibtype");
				// （目前本字段暂时不用进行判断）
				rdglobal = rs.getInt("rdglobal");
				sprule = rs.getString("sprule");

				if (rdtype == null) {
					rdtype = "";
				}
				if (rdlibtype == null) {
					rdlibtype = "";
				}
				if (sprule == null) {
					sprule = "";
				}

				rdtype = rdtype.trim();
				rdlibtype = rdlibtype.trim();
				sprule = sprule.trim();

				String isSPELENDWHOLESIGN = DbUtil.sqlSELECT(con,
						"select SPELENDWHOLESIGN from p_libcode where libcode='"
								+ currenLib + "'");
				// A SPELENDWHOLESIGN of "1" lets readers from other libraries borrow; otherwise a
				// reader whose home library differs from the current one is refused.
				if (!isSPELENDWHOLESIGN.equals("1")) {
					if (!rdLib.equals(currenLib)) {
						// 非本馆读者，不能进行专项外借！
						addSerMsg("101", "证号为[" + rdid + "]的读者开户馆是[" + rdLib
								+ "],非本馆读者，不能进行专项外借！");
						ret = false;
					}
				}

			} else {
				addSerMsg("101", "本馆没有证号为[" + rdid + "]的读者！");
				ret = false;
			}

			if (!rdLib.equals("")) {
				// 此读者类型的流通规则状态是否启用
				typeEnableSQL = "";
				// The reader type rule is looked up by rdtype even for readers from other
				// libraries.
				typeEnableSQL = "select sign from p_rctype where readertype='"
						+ rdtype + "'";
				String isTypeEnable = DbUtil.sqlSELECT(con, typeEnableSQL);
				isTypeEnable = isTypeEnable.trim();
				if (isTypeEnable.equals("")) {
					addSerMsg("101-E", "本馆没有此读者类型[" + rdtype
							+ "]的流通规则！");
					ret = false;
				}
				// An empty sign means the type has no rule at all (101-E); "0" means it exists but
				// is switched off.
				if (isTypeEnable.equals("0")) {
					addSerMsg("101", "未开通或者该类型读者暂停借书！");
					ret = false;
				}
				String ruleInfo = "";
				String subRule = "";
				String ruleDate = "";
				// workSiteRule returns a negative code, "ruleno:date" for a rule the reader holds,
				// or a bare free rule number; the branches below handle each form.
				String ruleAndDate = workSiteRule(con, rdid, currenLib,
						workSite);
				// 如果为-1，则读者无此工作地点的定义
				if(ruleAndDate.equals("-1")) {
					addSerMsg("101-C", "读者没有开通当前工作地点的专项流通功能！");
					ret = false;
				} else if(ruleAndDate.equals("-2")) {
					addSerMsg("101-C", "当前工作地点的没有设置专项流通参数！");
					ret = false;
				// 如果为-3，则读者没有开通当前工作地点的专项规则
				} else if(ruleAndDate.equals("-3")) {
					addSerMsg("101-C", "读者还未开通当前工作地点的专项流通功能！");
					ret = false;
				// 如果读者此工作地点定义了专项流通功能，则ruleAndDate里的内容是：规则号：专项规则有效期
				// 其他情况都是免费规则
				} else if(ruleAndDate.indexOf(":") != -1) {
					subRule = ruleAndDate.substring(0, ruleAndDate.indexOf(":"));
					ruleDate = ruleAndDate.substring(ruleAndDate.indexOf(":")+1);
					// 把读者的专项流通规则号给变量
					readerRule = subRule.trim();
					ruleDate = ruleDate.trim();
					
					// 查专项流通参数表专项规则有效时间，用来判断读者的专项流通规则是否过期
					String spValiDateSQL = "select spvalidate from p_serloan where libcode='"
							+ currenLib + "' and ruleno='" + subRule + "'";
					String spValiDate = DbUtil.sqlSELECT(con, spValiDateSQL);
					spValiDate = spValiDate.trim();
					if (spValiDate.equals("")) {
						spValiDate = "0";
					}
					// The database computes opening date plus validity days minus now as a
					// fractional day count; opened 10 days ago with 7 days of validity gives about
					// -3, so the rule has expired.
					String checkDateSQL = "select TO_DATE('" + ruleDate
							+ "','YYYY-MM-DD')+" + spValiDate + "-SYSDATE from dual";
					String checkDateStr = DbUtil.sqlSELECT(con, checkDateSQL);
					float checkDateNum = 0;
					if(!checkDateStr.equals("")) {
						checkDateNum = Float.parseFloat(checkDateStr);
					}
					// 表示规则过期了
					if(checkDateNum < 0) {
						// A validity of 0, including a missing one, is treated as no expiry, so a
						// negative count alone does not block lending.
						if(!spValiDate.equals("0")) {
							addSerMsg("101-D", "当前工作地点的专项流通规则[" + ruleAndDate  + "]过期！");
							ret = false;
						}
					}
				} else {
					readerRule = ruleAndDate;
					addSerMsg("101-Free", "默认当前工作地点的免费专项流通规则[" + ruleAndDate  + "]！");
				}

				//读者欠款额是否达到最大金额，如果达到则不允许读者外借，否则可以继续进行专项外借
				boolean isReaderArrear = isHasArrear(con, rdid, rdLib, currenLib);
				if (!isReaderArrear) {
					addSerMsg("101-E", "读者欠款达到最大限额，本馆不允许读者["
							+ rdid + "]外借！");
					ret = false;
				}
				// 检查专项外借数量。
				boolean isCountEnable = isLendCountEnable(con, rdid,
						readerRule, currenLib, workSite);
				if (!isCountEnable) {
					addSerMsg("101-F", "读者借出专项数量已达到最大可借数，或本馆不允许读者["
							+ rdid + "]外借！");
					ret = false;
				}
				// 检查读者专项流通超期未还,不允许读者外借  
				boolean isOverSer = isHasOverSer(con, rdid, rdLib, currenLib);
				if (!isOverSer) {
					addSerMsg("101-G", "本馆不允许读者[" + rdid + "]继续外借！");
					ret = false;
				}
				
				// 检查读者在普通流通处的超期图书
				circUtil cUtil = new circUtil();
				cUtil.us = us;
				cUtil.setLibCode(us.getLibcode());
				int num = cUtil.hasOverdate(con, rdid);
				if (num > 0) {
					String isBookOverdueLendFail = DbUtil
							.sqlSELECT(con,
									"select is_book_overdue_lend_fail from p_serloan where ruleno='"
											+ readerRule + "'");
					// Overdue circulation books block spot lending only when the reader's rule
					// sets is_book_overdue_lend_fail to "1"; otherwise the count is shown as a
					// notice.
					if (isBookOverdueLendFail != null
							&& isBookOverdueLendFail.equals("1")) {
						addSerMsg("101-H", "读者流通处有" + num + "册图书超期，本馆不允许外借！");
						ret = false;
					} else {
						addSerMsg("101-H", "读者流通处有" + num
								+ "册图书超期。");
					}
				}
			}
			
			// The freeze checks sit in their own try, so any failure in them is swallowed and
			// leaves ret as the earlier checks set it.
			try {
				// 读者积分解锁
				boolean isUseScores = ScoreUtil.isUseScores(con, rdid);
				// 如果启用积分功能，则判断读者账户是否处于冻结状态
				if (isUseScores) {
					// 获取解锁积分额及解冻方式
					String unlockScoresStr = DbUtil
							.sqlSELECT(
									con,
									"select unlock_scores,unfreeze_type from p_integral where libcode='"
											+ rdLib + "'");
					// The setting is split on "]]" into unlock score and unfreeze type; if either
					// parse fails, the defaults 1 and 0 stay for whichever value was not yet
					// parsed.
					String[] arr = unlockScoresStr.split("\\]\\]");

					int unlockScores = 1;
					int unfreeze_type = 0;
					try {
						unlockScores = Integer.parseInt(arr[0]);
						unfreeze_type = Integer.parseInt(arr[1]);
					} catch (Exception e) {
					}
					// Unfreeze type 1 checks the freeze end day for every reader; any other type
					// checks it only when the reader's score is below the unlock score.
					if (unfreeze_type == 1) {
						// 当前解锁模式为解锁天数解锁
						
						// 获取解锁到期天数
						String freezeEndDayStr = DbUtil
								.sqlSELECT(
										con,
										"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
												+ StringUtil.changeForSafeSql(rdid) + "'");
						freezeEndDayStr = freezeEndDayStr.trim();

						Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
						String todayStr = DateUtil.formatDate(todayTime);
						if (freezeEndDayStr.length() != 0) {
							int isOverDate = DateUtil.comparisonDateStr(
									todayStr, freezeEndDayStr);
							// A comparison result of zero or less between today and the freeze end
							// day blocks lending with code 102.
							if (isOverDate <= 0) {
								addSerMsg("102",
										"读者处于冻结状态，冻结终止日期："
												+ freezeEndDayStr + "!");
								ret = false;
							}
						}
					} else if (rdscore < unlockScores) {
						String freezeEndDayStr = DbUtil
								.sqlSELECT(
										con,
										"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
												+ StringUtil.changeForSafeSql(rdid) + "'");
						freezeEndDayStr = freezeEndDayStr.trim();

						Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
						String todayStr = DateUtil.formatDate(todayTime);
						if (freezeEndDayStr.length() != 0) {
							int isOverDate = DateUtil.comparisonDateStr(
									todayStr, freezeEndDayStr);
							if (isOverDate <= 0) {
								addSerMsg("102",
										"读者积分：" + rdscore
												+ ", 处于冻结状态，冻结终止日期："
												+ freezeEndDayStr + "!");
								ret = false;
							}
						}
					}
				}
			} catch (Exception e) {

			}
		} catch (SQLException sqe) {
			addSerMsg("109", sqe.toString());
			ret = false;
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception f) {
			}
		}
		return ret;
	}
	
	//是否有过期专项
	public boolean isHasOverSer(Connection con, String rdid, String rdLib,
			String currenLib) {
		// 读者类型是否允许过期借阅
		String overBorrowSQL = "";
		boolean ret = true;
		if (rdLib.equals(currenLib)) {
			overBorrowSQL = "SELECT overdateborrow from reader r,p_rctype t WHERE trim(r.rdtype)=trim(t.readertype) AND r.rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
		} else {
			overBorrowSQL = "SELECT overdateborrow from reader r,p_rctype t WHERE trim(r.rdlibtype)=trim(t.readertype) AND r.rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
		}
		try {
			String isOverBorrow = DbUtil.sqlSELECT(con, overBorrowSQL);
			String overSerSQL = "SELECT count(rdid) num from ser_loanwork where rdid ='"
					+ StringUtil.changeForSafeSql(rdid)
					+ "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end,'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
			
			String overSerStr = DbUtil.sqlSELECT(con, overSerSQL);
			overSerStr = overSerStr.trim();
			int SoverCount = 0;
			if (!overSerStr.equals("-1") && !overSerStr.equals("")) {
				SoverCount = Integer.parseInt(overSerStr);
			}
			if (SoverCount > 0) {
				if (isOverBorrow.equals("1")) {
					addSerMsg("108", "读者有[" + SoverCount + "]册专项过期！");
				} else {
					addSerMsg("108", "读者有[" + SoverCount
							+ "]册专项过期，请先还回！");
					ret = false;
				}
			}
		} catch (Exception e) {
			addSerMsg("108-E", "读者书刊借出过期检查错误！");
		}
		return ret;
	}
	
	// 检查读者欠款：先尝试用预付款抵扣，再与读者类型的可借欠款限额比较，超限时返回false
	public boolean isHasArrear(Connection con, String rdid, String rdLib, String currenLib) {

		String arrearSQL = "select sum(fee) from cir_fin where rdid='" + StringUtil.changeForSafeSql(rdid) + "' and paysign=0";
		String arrearLendSQL = "";
		double rdArrear = 0;
		double canLendMoney = 0;
		boolean ret = true;
		boolean isPayOff = false;
		// 查询本馆和他馆读者类型流通表中的单位是元的欠款最大额度
		if (rdLib.equals(currenLib)) {
			arrearLendSQL = "select t.maxduty from p_rctype t,reader r where trim(t.readertype)=trim(r.rdtype) and r.rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
		} else {
			arrearLendSQL = "select t.maxduty from p_rctype t,reader r where trim(t.readertype)=trim(r.rdlibtype) and r.rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
		}
		try {
			String arrearStr = DbUtil.sqlSELECT(con, arrearSQL);
			String arrearLend = DbUtil.sqlSELECT(con, arrearLendSQL);
			arrearStr = arrearStr.trim();
			arrearLend = arrearLend.trim();
			if(!arrearStr.equals("")){
				rdArrear = Double.parseDouble(arrearStr);
			}
			if(!arrearLend.equals("")){
				canLendMoney = Double.parseDouble(arrearLend);
			}
			if (rdArrear > 0) {
				// 使用读者对应的预付款，对欠款进行减免
				isPayOff = payOfPre(rdArrear, rdid, con);
				
				String notPayFee_sql = "select sum(fee) as fee from cir_fin  where paysign = 0 and rdid = '"
						+ StringUtil.changeForSafeSql(rdid) + "'";
				
				// payOfPre returns true even when it deducted nothing, so the re-queried sum
				// decides; with 12 owed, a limit of 10 and no prepayment, 12 is re-read and
				// exceeds 10, giving code 203.
				if (isPayOff==true) {
					String notPayFee = DbUtil.sqlSELECT(con, notPayFee_sql);
					if(notPayFee!=null && !(notPayFee.trim()).equals("")){
						rdArrear = Double.parseDouble(notPayFee);
					}else{
						rdArrear = 0;
					}
					if (canLendMoney > 0) {
						if (rdArrear > canLendMoney) {
							addSerMsg("203", "[" + rdid + "]读者欠款" + rdArrear
									+ " 元，已超过欠款可借限额: " + canLendMoney + " 元，请先交付！");
							ret = false;
						}
					} else {
						if (rdArrear > 0) {
							addSerMsg("108", "[" + rdid + "]读者欠款额为: "
									+ rdArrear + " 元！请先交付！");
							ret = false;
						}
					}
				} else {
					// payOfPre returns false only without the auto-pay privilege or on a
					// SQLException, and then the original sum is compared as is.
					if (canLendMoney > 0) {
						if (rdArrear > canLendMoney) {
							addSerMsg("203", "[" + rdid + "]读者欠款" + rdArrear
									+ " 元，已超过欠款可借限额: " + canLendMoney + " 元，请先交付！");
							ret = false;
						}
					} else {
						addSerMsg("108", "[" + rdid + "]读者欠款额为: " + rdArrear
								+ " 元！请先交付！");
						ret = false;
					}
				}
			}
		} catch (Exception e) {
			addSerMsg("108-E", "读者欠款检查发生错误！");
			ret = false;
		}
		return ret;
	}
	
	// 用读者预付款抵扣未交的罚款
	public boolean payOfPre(double rdFee, String rdid, Connection con) {
		if(!us.hasPriv("circFinance_autorPayPre")) return false;
		
		String paytype = "3";
		
		String fee_sql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE"
				+ "\t,regman = '" + us.getLoginID() + "',reglib='"
				+ us.getLibcode() +"',paytype='"+paytype+"'" + " WHERE paysign = 0 AND rdid = '" + StringUtil.changeForSafeSql(rdid)
				+ "'";
		
		Statement s = null;
		ResultSet res = null;
		boolean isDetBalance = false;
		int pay = 0;

		try {
			// 提取系统参数(预付款抵欠款的缺额是否缴现功能)
			String chk_sql = "select is_insuffic_pay_of_pre from p_libpara where libcode='" + us.getLibcode() + "'";
			// A value of "1" for is_insuffic_pay_of_pre allows a partial payment when the balance
			// is short; any other value pays only fines the balance fully covers.
			String chkprePay = DbUtil.sqlSELECT(con, chk_sql);
			
			s = con.createStatement();
			String tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,tranid,orglib,localcode FROM CIR_FIN " 
				 + " WHERE paysign = 0 AND rdid = '" + StringUtil.changeForSafeSql(rdid) + "'";
			res = s.executeQuery(tmpsql);
			double fee = 0;
			double premoney = 0;
			while (res.next()) {
				String bar = getUtil.getString(res, "barcode");
				String feetype = getUtil.getString(res, "feetype");
				String bookrecno = getUtil.getString(res, "bookrecno");
				String tranid = getUtil.getString(res, "tranid");
				String orglib = getUtil.getString(res, "orglib");
				String localcode = getUtil.getString(res, "localcode");
				// 获取罚款金额
				fee = getUtil.getDouble(res, "fee");
				//获取预付款项数
				String pre_sql = "select nvl(PREPAY,'0') as prepay from rdaccount where rdid='"+StringUtil.changeForSafeSql(rdid)+"'" ;
				String balanceStr = DbUtil.sqlSELECT(con, pre_sql);
				premoney = (balanceStr == null || balanceStr.trim().equals("")) ? 0 : Double.parseDouble(balanceStr.trim());
				
				// 预付款不足时是否先扣除现有预付款
				if(chkprePay.equals("1")){
					// Partial mode with a short balance: for a fine of 8 and a balance of 5, a 115
					// row of -5 is written, PREPAY becomes 0, the unpaid row drops to 3 and a paid
					// row of 5 is inserted. A zero balance returns at once, leaving this and all
					// later rows unpaid.
					if(premoney<fee){
							isDetBalance = true;
							if(premoney==0){
								return true;
							}
							//更新读者预付款余额欠费金额
							String presql = "update rdaccount set PREPAY=0 where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
							//记录读者财经
							String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) " +
									"values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+premoney+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"'," +
											"'"+ bar + "','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
							DbUtil.sqlDML(con,Csql);
							String upStr = DbUtil.sqlDML(con,presql);
							if (upStr == null || upStr.equals("") || upStr.equals("-1")) {
							System.out.println("[" + rdid + "]条码[" + bar + "]罚款从预付款扣除[" + fee + "]失败!");
							}		
							
							//由于读者预付款余额欠费金额，拆分当前欠费记录
							
							String insertsql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paytype,paysign,orglib,localcode,tranid) " +
									"values ('"+StringUtil.changeForSafeSql(rdid)+"','"+feetype+"',"+premoney+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+ bar + "','"+bookrecno+"',3,1,'"+orglib+"','"+localcode+"',"+Common.getCirfinTranID()+")";
							String sql_tmp = "UPDATE cir_fin SET  fee=fee-"+premoney+"  WHERE  paysign = 0 and rdid = '" +  StringUtil.changeForSafeSql(rdid) + "' and tranid='"+tranid+"'";
							// The update and the insert are joined with " ]] ", which this code
							// treats as the statement separator for batchDML.
							sql_tmp = sql_tmp + " ]] " + insertsql;
							DbUtil.batchDML(con,sql_tmp);
							// fee now holds the amount actually paid, so the log written after the
							// branch records 5, not 8.
							fee = premoney;
							addSerMsg("205-2", "罚款从预付款扣除" + premoney + "成功！");

					}else{
						// The balance covers the whole fine here: PREPAY is lowered by the fine, a
						// -fee 115 row is added, and the fine row is marked paid with paytype 3.
						if(premoney==0){
							return true;
						}
						//更新读者预付款余额

						String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";

						String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) " +
						"values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+fee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+ bar + "','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
						DbUtil.sqlDML(con,Csql);
						String upStr = DbUtil.sqlDML(con,presql);
						if (upStr == null || upStr.equals("") || upStr.equals("-1")) {
							System.out.println("[" + rdid + "]条码[" + bar + "]罚款从预付款扣除[" + fee + "]失败!");
						}		
						
						// 罚款不大于预付款金额，整笔标记为已交
						String updsql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE"
								+ "\t,regman = '" + us.getLoginID() + "',reglib='"
								+ us.getLibcode() +"',paytype='"+paytype+"'"     
								+ " WHERE paysign = 0 AND rdid = '" + StringUtil.changeForSafeSql(rdid) + "' and tranid='"+tranid+"'";

						DbUtil.batchDML(con,updsql);
						
						addSerMsg("205-2", "罚款从预付款扣除" + fee + "成功！");
					}
					
				}else{
					// 预付款不足以扣除罚款时不扣除
					if(premoney<fee){
						// Without partial payment, the first fine larger than the balance stops
						// the loop and leaves that row and any later rows unpaid.
						return true;
					}else{
						String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";

						String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) " +
						"values ('"+StringUtil.changeForSafeSql(rdid)+"','115',-"+fee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+ bar + "','"+bookrecno+"',1,"+Common.getCirfinTranID()+")";
						DbUtil.sqlDML(con,Csql);
						String upStr = DbUtil.sqlDML(con,presql);
						if (upStr == null || upStr.equals("") || upStr.equals("-1")) {
							System.out.println("[" + rdid + "]条码[" + bar + "]罚款从预付款扣除[" + fee + "]失败!");
						}		
						
						String updsql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE"
							+ "\t,regman = '" + us.getLoginID() + "',reglib='"
							+ us.getLibcode() +"',paytype='"+paytype+"'"     
							+ " WHERE paysign = 0 AND rdid = '" + StringUtil.changeForSafeSql(rdid) + "' and tranid='"+tranid+"'";

						DbUtil.batchDML(con,updsql);
						
						addSerMsg("205-2", "罚款从预付款扣除" + fee + "成功！");
					}
				}
				
				
				// Fee types 107, 201, 202 and 203 get their own log types; every other fee type is
				// logged as 30024.
				String logtype="";
				if(feetype.equals("107")){
					logtype = "30023";
				}else if(feetype.equals("201")){					
					logtype = "30020";
				}else if(feetype.equals("202")){
					logtype = "30021";
				}else if(feetype.equals("203")){
					logtype = "30022";
				}else{
					logtype = "30024";
				}
				// 记录罚款从预付款里扣除的日志
				us.log(con,logtype,paytype,rdid, bar, fee + "");
			}
		} catch (java.sql.SQLException sqe) {
			return false;
			}finally{
			try{
			if(res!=null)
			res.close();
			if(s!=null)
			s.close();
			}catch(Exception e){						}
			}
			return true;

	}
			
	
	//检查读者借阅数量
	public boolean isLendCountEnable(Connection con, String rdid, String readerRule,
			String currenLib, String workSite) {
		String maxLoanSQL = "";
		String maxSerLoanSQL = "";
		String lendBookSQL = "";
		boolean ret = true;
		// 本工作地点规则的专项可借数
		maxSerLoanSQL = "select loannum from p_serloan where libcode='"
				+ currenLib + "' and " + "ruleno='" + readerRule
				+ "' and sprdtype=2";

		try {
			// p_serloan里的借书数量
			int maxSerLoanNum = 0;
			String maxSerLoanStr = DbUtil.sqlSELECT(con, maxSerLoanSQL);

			maxSerLoanStr = maxSerLoanStr.trim();
			if (!maxSerLoanStr.equals("-1") && !maxSerLoanStr.equals("")) {
				maxSerLoanNum = Integer.parseInt(maxSerLoanStr);
			}

			// 读者借出专项数（合并所有馆的专项数量）
			String lendSerSQL = "select count(rdid) from ser_loanwork where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
			// 读者在本工作地点借出专项数
			String localLendSerSQL = "select count(rdid) from ser_loanwork where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "' and liblocal='"+workSite+"'";

			String lendSerStr = DbUtil.sqlSELECT(con, lendSerSQL);
			String localLendSerStr = DbUtil.sqlSELECT(con, localLendSerSQL);
			lendSerStr = lendSerStr.trim();
			localLendSerStr = localLendSerStr.trim();
			int lendSerNum = 0;
			int localLendSerNum = 0;
			if (!lendSerStr.equals("-1") && !lendSerStr.equals("")) {
				lendSerNum = Integer.parseInt(lendSerStr);

			}
			if (!localLendSerStr.equals("-1") && !localLendSerStr.equals("")) {
				localLendSerNum = Integer.parseInt(localLendSerStr);
			}

			// At or above a non-zero limit lending is refused: with loannum 3, a local count of 3
			// blocks and 2 only reports.
			if (localLendSerNum >= maxSerLoanNum && maxSerLoanNum != 0) {
				addSerMsg("206", "在本工作地点读者专项已借数["
						+ localLendSerNum + "]册.已达到本工作地点专项最大可借数["
						+ maxSerLoanNum + "]册，不能继续借专项！");
				ret = false;
			}
			// By && binding tighter than ||, this reports the local count either when it is below
			// a non-zero limit or, with no limit set, whenever it is positive.
			if (localLendSerNum > 0
					&& localLendSerNum < maxSerLoanNum
					|| (localLendSerNum > 0 && localLendSerNum >= maxSerLoanNum && maxSerLoanNum == 0)) {
				addSerMsg("206", "在本工作地点读者专项已借数[" + localLendSerNum
						+ "]册.");
			}
			if (lendSerNum > 0) {
				addSerMsg("207", "读者专项借阅数共计["
						+ lendSerNum + "]册.");
			}
			// 检查普通外借和专项外借图书总数是否达到读者外借综合数量策略
			circUtil cUtil = new circUtil();
			int maxloanandsernum = cUtil.getMaxLoanAndSerNum(con, rdid);
			// A combined limit of 0 disables the check; with a limit of 10, 6 ordinary plus 4 spot
			// loans already block.
			if(maxloanandsernum > 0) {
				int loanednum = cUtil.getLocalLoanedNum(con, rdid);
				int serloanednum = cUtil.getSerLoanedNum(con, rdid);
				if(loanednum+serloanednum >= maxloanandsernum){
					addSerMsg("101-I", "读者借书数量已达到普通外借和专项外借总数[" + maxloanandsernum + "]！"); 
					ret = false;
				}
			}
		} catch (Exception e) {
			addSerMsg("109", "借书操作出现错误，原因："
					+ e.toString());
		}
		return ret;
	}
	
	/**
	 * 本馆读者和他馆读者的读者类型。
	 */
	public String readerType(Connection con, String rdid,
			String rdLib, String currenLib) {

		Statement stmt = null;
		ResultSet rs = null;
		// 读者类型
		String rdtype = "";
		// 他馆读者类型
		String rdlibtype = "";

		String sql = "select rdtype,rdlibtype from reader where rdid='" + StringUtil.changeForSafeSql(rdid)
				+ "'";
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				rdtype = rs.getString("rdtype");
				rdlibtype = rs.getString("rdlibtype");
				if (rdlibtype == null) {
					rdlibtype = "";
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception e) {
			}
		}

		if (rdLib.equals(currenLib)) {
			return rdtype;
		} else {
			return rdlibtype;
		}
	}

	/**
	 * 返回值为-1，则读者没有专项流通定义；返回值为-2，当前工作地点的没有设置专项流通参数定义；
	 * 返回值为-3，读者没有开通当前工作地点的专项规则。
	 * 否则返回免费规则号，或读者此工作地点的专项规则内容（规则号:日期）
	 */
	public String workSiteRule(Connection con, String rdid, String currenLib,
			String workSite) {
		boolean isHasRule = false;
		String readerRule = "";
		try {
			String rdType = "";
			String rdSpruleSQL = "select sprule,rdtype,rdglobal,rdlibtype from reader where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";
			// 读者定义的专项规则及读者类型
			String rdSpruleALL = DbUtil.sqlSELECT(con, rdSpruleSQL);

			String rdSpruleStr = "";
			String[] rdSpruleArr = rdSpruleALL.split("]]");
			// The lookup is split on "]]" into sprule and rdtype; with fewer than two fields both
			// stay empty and the type patterns match nothing useful.
			if (rdSpruleArr.length > 1) {
				rdSpruleStr = rdSpruleArr[0];
				rdType = rdSpruleArr[1];
			}
			// 查询专项流通参数里此类型读者的规则数
			String ruleCountSQL = "select count(*) from p_serloan where libcode='" + currenLib
			+ "' and liblocal='" + workSite + "' and sprdtype=2 and (rdtype like '%;" 
			+ rdType + ";%' or rdtype like '" + rdType + ";%')";
			
			// 免费专项规则ID
			String freeSpruleSQL = "select ruleno from p_serloan where libcode='"
					+ currenLib + "' and liblocal='" + workSite + "' and sprdtype=2 and spdeposit=0"
					+ " and rownum=1 and (rdtype like '%;" 
					+ rdType + ";%' or rdtype like '" + rdType + ";%')";
			// 此工作地点的专项流通规则ID
			String workSpruleSQL = "select ruleno from p_serloan where libcode='"
					+ currenLib + "' and liblocal='" + workSite + "' and sprdtype=2"
					+ " and (rdtype like '%;" 
					+ rdType + ";%' or rdtype like '" + rdType + ";%')";
			
			String freeSpruleStr = DbUtil.sqlSELECT(con, freeSpruleSQL);
			String ruleCountStr = DbUtil.sqlSELECT(con, ruleCountSQL);
			
			rdSpruleStr = rdSpruleStr.trim();
			freeSpruleStr = freeSpruleStr.trim();
			int ruleCount = 0;
			if(!ruleCountStr.equals("")) {
				ruleCount = Integer.parseInt(ruleCountStr);
			}
			// A free rule is returned only when the reader's stored rdtype equals one of its
			// ";"-split entries; if none matches, control falls through to the reader's own rules.
			if(!freeSpruleStr.equals("")) {
				String typeSQL = "select rdtype from p_serloan where libcode='"
						+ currenLib + "' and ruleno='" + freeSpruleStr + "'";
				String rdTypeSQL = "select rdtype from reader where rdid='"
						+ StringUtil.changeForSafeSql(rdid) + "'";
				String typeStr = DbUtil.sqlSELECT(con, typeSQL);
				String rdTypeStr = DbUtil.sqlSELECT(con, rdTypeSQL);
				// 读者类型在此规则的读者类型参数中时返回免费规则
				if (typeStr.length() != 0) {
					String[] typeArray = typeStr.split(";");
					boolean isHas = false;
					String typeA = "";
					for (int i = 0; i < typeArray.length; i++) {
						typeA = typeArray[i];
						if (typeA == null) {
							typeA = "";
						}
						if (typeA.equals(rdTypeStr)) {
							isHas = true;
							break;
						}
					}
					if (isHas) {
						return freeSpruleStr;
					}
				} 
			} else {
				// 专项参数中没有此读者类型的借书规则参数
				if (ruleCount == 0) {
					System.out.println("专项规则sql："+ruleCountSQL);
					return "-2";
				}
				// 读者没有定义专项流通规则
				if (rdSpruleStr.equals("")) {
					return "-1";
				}
			}
			String workSpruleStr = DbUtil.sqlSELECT(con, workSpruleSQL);
			workSpruleStr = workSpruleStr.trim();
			String ruleInfo = "";
			String subRule = "";
			String ruleDate = "";
			// 如果此工作地点只定义了一条专项规则，则只比较这个专项规则id是否在读者的规则中
			if(ruleCount == 1) {
				StringTokenizer st = new StringTokenizer(
						rdSpruleStr, ";");
				while (st.hasMoreTokens()) {
					// 取读者的专项流通规则内容
					ruleInfo = st.nextToken();
					if (ruleInfo.indexOf(":") != -1) {
						// 取读者的专项流通规则号
						subRule = ruleInfo.substring(0, ruleInfo.indexOf(":"));
						subRule = subRule.trim();
						if (subRule.equals(workSpruleStr)) {
							isHasRule = true;
							readerRule = ruleInfo;
						}
					}
				}
			}
			// 如果工作地点定义了多条专项规则
			if(ruleCount > 1) {
				StringTokenizer ruleInfoST = new StringTokenizer(rdSpruleStr, ";");
				// 取出此工作地点的所有规则
				StringTokenizer ruleWorkST = new StringTokenizer(workSpruleStr, "[[");
				int Rcount = ruleWorkST.countTokens();
				String[] ruleArray = new String[Rcount];
				int k = 0;
				while (ruleWorkST.hasMoreTokens()) {
					ruleArray[k] = ruleWorkST.nextToken().trim();
					k++;
				}
				// For each site rule the first matching reader token is taken, and a later site
				// rule that also matches overwrites it, so the last matching site rule decides.
				for(int i = 0; i<ruleArray.length; i++) {
					ruleInfoST = new StringTokenizer(rdSpruleStr, ";");
					while (ruleInfoST.hasMoreTokens()) {
						// 取读者的专项流通规则内容
						ruleInfo = ruleInfoST.nextToken();
						if (ruleInfo.indexOf(":") != -1) {
							// 取读者的专项流通规则号
							subRule = ruleInfo.substring(0, ruleInfo.indexOf(":"));
							subRule = subRule.trim();
							if (subRule.equals(ruleArray[i].trim())) {
								isHasRule = true;
								readerRule = ruleInfo;
								break;
							}
						}
					}
				}
			}
			
			
		} catch (Exception e) {
			System.out.println("获取读者开通的专项失败！");
		}

		if (isHasRule) {
			return readerRule;
		} else {
			return "-3";
		}
	}

	/**
	 * 专项外借的主逻辑代码，包含： １、检查图书状态是否可借； ２、调用workSiteRule()，取读者在当前工作地点的专项流通规则；
	 * ３、调用isLendCountEnable()，检查借书数量是否达到最大可借数； ４、往ser_loanwork表中插入记录，并给读者加积分
	 * 返回值： message - String - 借书信息，TITLEFLAG总是1；
	 * PROCESSFLAG - 借书成功后再次检查借书数量，未达到最大可借数时为true，否则为false
	 */
	public String doLendBook(Connection con, String rdid, String rdLib,
			String currenLib, String workSite, String bookrecno, String title,
			String barCode, String serYear, String serCount, String serMemo) {
		String borrowDate = "";
		String message = "";
		String processflag = "false";
		String successLoan = "false";
		String ruleAndDate = "";
		String subRule = "";
		// 作为流程控制变量。出错时，该变量设为false，则不执行下面的操作
		boolean haveP = true;
		int borrowDateNum = 30;
		// 作为记录专项规则的一个变量
		String ruleNo = "";
		String borrowStr = "";
		try {
			// 检查图书是否可以外借
			if (!isTheSerCanLoan(con, bookrecno, barCode)) {
				// An item that cannot be lent returns at once with PROCESSFLAG true and
				// THESERHAVEBEANLOAN set, so no rule or count checks run.
				processflag = "true";
				successLoan = "false";
				message = wrapSerMsg();
				message += "<FOCUS>" + "sFocus" + "</FOCUS>\n"
						+ "<TITLEFLAG>" + 1 + "</TITLEFLAG>\n"
						+ "<PROCESSFLAG>" + processflag + "</PROCESSFLAG>\n"
						+ "<ISLOG>" + successLoan + "</ISLOG>\n"
						+ "<THESERHAVEBEANLOAN>" + true
						+ "</THESERHAVEBEANLOAN>\n";
				return message;
			}
			// 首先查出读者在当前馆该工作地点的专项流通规则号，查询专项流通规则，找到对应可借天数借书。
			ruleAndDate = workSiteRule(con, rdid, currenLib, workSite);
			// 如果读者此工作地点定义了专项流通功能，则ruleAndDate里的内容是:规则号:日期
			if(ruleAndDate.indexOf(":") != -1) {
				subRule = ruleAndDate.substring(0, ruleAndDate.indexOf(":"));
				subRule = subRule.trim();
				borrowDate = "select ruleno,borrowdate from p_serloan where libcode='"
						+ currenLib + "' " + "and liblocal='" + workSite
						+ "' and ruleno='" + subRule + "'";
				// 检查读者专项借阅数量
				boolean isCountEnable = isLendCountEnable(con, rdid, subRule,
						currenLib, workSite);
				if (isCountEnable) {
					String borrowDateStr = DbUtil.sqlSELECT(con, borrowDate);
					// The rule lookup is split on "]]" into ruleno and borrowdate; an empty ruleno
					// stops lending, while an empty borrowdate keeps the 30-day default.
					if (!borrowDateStr.equals("-1")
							&& !borrowDateStr.equals("")) {
						String[] Sarray = borrowDateStr.split("]]");
						if (Sarray.length > 1) {
							ruleNo = Sarray[0];
							borrowStr = Sarray[1];
							if (ruleNo == null) {
								ruleNo = "";
							}
							if (borrowStr == null) {
								borrowStr = "";
							}
						}
						ruleNo = ruleNo.trim();
						if (ruleNo.equals("")) {
							addSerMsg("108", "当前工作地点还未设置专项流通参数！");
							haveP = false;
						}
						borrowStr = borrowStr.trim();
						if (!borrowStr.equals("")) {
							borrowDateNum = Integer.parseInt(borrowStr);
						} else {
							addSerMsg("106", "系统还没有设置专项流通规则参数的可借天数，默认30天！");
						}
					} else {
						addSerMsg("107", "系统还没有设置专项流通规则参数，请先设置！");
						haveP = false;
					}
				} else {
					haveP = false;
				}
			} else {
				// 如果ruleAndDate里的内容是：-1则读者没有专项流通定义
				if(ruleAndDate.equals("-1")) {
					addSerMsg("101-C", "读者没有开通当前工作地点的专项流通功能！");
					haveP = false;
				// 如果读者没有开通当前工作地点的专项规则
				} else if(ruleAndDate.equals("-3")) {
					addSerMsg("101-C", "读者还未开通当前工作地点的专项流通功能！");
					haveP = false;
				// 如果ruleAndDate里的内容是：-2,则当前工作地点的没有设置专项流通参数定义	
				} else if(ruleAndDate.equals("-2")) {
					addSerMsg("101-C", "当前工作地点的没有设置专项流通参数！");
					haveP = false;
				// 否则ruleAndDate里的内容是免费规则号
				} else {
					addSerMsg("101-C", "默认当前工作地点的免费专项流通规则[" + ruleAndDate  + "]！");
					// A free rule number is used as the loan's rule, and its single borrowdate
					// column is parsed directly.
					ruleNo = ruleAndDate;
					subRule = ruleNo;
					borrowDate = "select borrowdate from p_serloan where libcode='"
							+ currenLib + "' " + "and liblocal='" + workSite
							+ "' and ruleno='" + subRule + "'";
					
					String borrowDateStr = DbUtil.sqlSELECT(con, borrowDate);
					if (borrowDateStr != null && !borrowDateStr.equals("")) {
						// 借期
						borrowDateNum = Integer.parseInt(borrowDateStr);
					} else {
						addSerMsg("106", "系统还没有设置专项流通规则参数的可借天数，默认30天！");
					}
					// 检查读者专项借阅数量
					haveP = isLendCountEnable(con, rdid, subRule,
							currenLib, workSite);
				}
			}
			// 借期
			Timestamp today = new Timestamp(System.currentTimeMillis());
			// 30 borrow days give 2,592,000,000 ms; the 1000L factor keeps this in long
			// arithmetic.
			long borrowDay = borrowDateNum * 24 * 60 * 60 * 1000L;
			Timestamp retDay = new Timestamp(today.getTime() + borrowDay); 
			// 调用延期日，延期日处理
			int deldate = delayDate(con, currenLib, retDay, borrowDateNum);

			if (haveP) {
				// A title with single quotes is doubled for the SQL literal, as O'Neil becomes
				// O''Neil, unless it already holds a doubled quote.
				if(title!=null&&title.indexOf("''")==-1&&title.indexOf("'")>-1){
					title = title.replaceAll("'","''");
				}
				
				// 事务开始
				boolean isAutoCommit = true;
				try {
					// The previous auto-commit mode is saved so the finally block can restore it
					// on the shared connection.
					isAutoCommit = con.getAutoCommit();
					con.setAutoCommit(false);
					// 插入到ser_loanwork表中
					String sql = "insert into ser_loanwork(rdid,bookrecno,title,barcode,year,serno,memoinfo,loancount,loandate,returndate,ruleno,liblocal) values('"
							+ StringUtil.changeForSafeSql(rdid)
							+ "','"
							+ bookrecno
							+ "','"
							+ title
							+ "','"
							+ barCode
							+ "','"
							+ StringUtil.changeForSafeSql(serYear)
							+ "','"
							+ StringUtil.changeForSafeSql(serCount)
							+ "','"
							+ StringUtil.changeForSafeSql(serMemo)
							+ "',0," + "SYSDATE,SYSDATE+" + deldate + ",'" + ruleNo + "','" + workSite + "')";
					// 有条码时把馆藏状态改为3
					String isUpdHold = "";
					if(barCode != null && !barCode.equals("")) {
						isUpdHold = DbUtil
							.sqlDML(con,"update holding set state=3 where " + "barcode='"+barCode+"'");
						loanSta.incTotalLoanNum(con,barCode);
					}
						// With no barcode isUpdHold stays "" and the insert proceeds; "-1" from
						// the holding update rolls back before the insert is tried.
						if (isUpdHold.equals("-1")) {
							addSerMsg("107", "专项《" + title + "》借出处理失败！在修改馆藏状态时失败!");
							// 回滚
							con.rollback();
						} else {
							String isLended = DbUtil.doDML(con, sql, "oneDML");
							// 写入数据库失败
							if (isLended.equals("-1")) {
								addSerMsg("107", "专项《" + title + "》借出处理失败！");
								// 回滚
								con.rollback();
							} else {
								// 刷新要送到客户端的提示
								vSerMsg.clear();
								addSerMsg("107", "专项《" + title + "》借出处理成功！");
								// 再次判断借书数量是否达到最大可借数
								boolean isCountEnable = isLendCountEnable(con,
										rdid, subRule, currenLib, workSite);
								if (isCountEnable) {
									processflag = "true";
								} else {
									processflag = "false";
								}
								successLoan = "true";
								// Logging and score run only after the commit, so a rollback never
								// leaves log or score entries for a loan that was not written.
								con.commit();
								if(barCode != null && !barCode.equals("")) {
									LogForCirUtil.logCirSql("update holding set state=3 where " + "barcode='"+barCode+"'");
								}
								ScoreUtil.serLendAddScore(con, us, rdid,bookrecno);
								// 记录日志时把sysdate换成具体时间
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
							}
						}
				} catch (SQLException sqle) {
					System.out
							.println("The method doLendBook for class SerLoanUtil throws SQLException:"
									+ sqle);
					// A rollback failure here escapes to the outer catch, which queues code 102.
					con.rollback();
				} catch (Exception e) {
					System.out
							.println("The method doLendBook for class SerLoanUtil throws Exception:"
									+ e);
					con.rollback();
				} finally {
					con.setAutoCommit(isAutoCommit);
				}
			}
		} catch (Exception e) {
			addSerMsg("102", "专项《" + title + "》借出处理失败！原因："
					+ e.toString());
		}

		message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + 1
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processflag
				+ "</PROCESSFLAG>\n" + "<ISLOG>" + successLoan + "</ISLOG>\n";
		return message;
	}

	/**
	 * 读者专项外借图书还回之前检查
	 * @param con - Conncetion - 数据库连接
	 */
	public String returnCheck(Connection con, String rdid) {
		String[] cardState = { "有效", "验证", "丢失", "暂停", "注销" };
		boolean ret = true;
		// Update,Delete,Insert,Select的Statement
		Statement stmt = null;
		ResultSet rs = null;
		// 输出要送到客户端的返回信息
		String message = "";
		String processflag = "true";

		try {
			stmt = con.createStatement();
			// 读者的开户馆
			String rdlib = "";
			// 今日日期
			Date today = new Date();
			// 读者类型
			String rdtype = "";
			// 读者的所属读者类型
			String rdlibtype = "";
			// 非本馆读者：如果同一个客户端“代还他馆的”，是否允许本馆操作员操作。0，不允许；1,允许。
			int rdglobal = 0;
			// 读者当前已借出专项（合并所有馆的图书数量）
			String countSQL = "select count(*) from ser_loanwork where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";

			// SQL语句
			String sql = "select rdcfstate,rdstartdate,rdenddate,rdlib,rdtype,rdglobal,rdlibtype from reader where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";

			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				// 读者开户馆
				rdlib = rs.getString("rdlib");
				// 读者证状态
				int fcstate = rs.getInt("rdcfstate");
				if (fcstate != 1) {
					addSerMsg("102", "当前读者证处于： [" + cardState[fcstate - 1]
							+ "]状态！");
				}
				Date d1 = rs.getDate("rdstartdate");
				if (d1.after(today)) {
					addSerMsg("103", "读者证尚未进入使用有效期范围！");
				}
				Date d2 = rs.getDate("rdenddate");
				if (d2.before(today)) {
					addSerMsg("104", "读者证已经过期！");
				}
				rdtype = rs.getString("rdtype");

				rdlibtype = rs.getString("rdlibtype");
				// （目前本对字段暂时不用进行判断）
				rdglobal = rs.getInt("rdglobal");
			} else {
				addSerMsg("101", "[" + rdid + "]读者没有找到！");
			}

			// 读者欠款判断（不判断借书数量）
			boolean isPayOff = false;
			if (!rdlib.equals("")) {
				String arrearSQL = "select sum(fee) from cir_fin where rdid='"
						+ StringUtil.changeForSafeSql(rdid) + "' and paysign=0";
				String arrearStr = DbUtil.sqlSELECT(con, arrearSQL);

				double rdArrear = 0;
				arrearStr = arrearStr.trim();
				if (!arrearStr.equals("")) {
					rdArrear = Double.parseDouble(arrearStr);
				}
				if (rdArrear > 0) {

					isPayOff = payOfPre(rdArrear, rdid, con);
					if (isPayOff) {
						String notPayFee_sql = "select sum(fee) from cir_fin  where paysign = 0 and rdid = '"
								+ StringUtil.changeForSafeSql(rdid) + "'";
						String notPayFee = DbUtil
								.sqlSELECT(con, notPayFee_sql);
						if(!notPayFee.equals("0")){
						addSerMsg("201", "读者[" + rdid + "]欠款: " + notPayFee
								+ "元！");
						}
					} else {

						addSerMsg("201", "读者[" + rdid + "]欠款" + rdArrear
								+ "元！");
					}
				}
				
				// 检查读者专项流通超期未还
				String overSerSQL = "SELECT count(rdid) num from ser_loanwork where rdid = '"
						+ StringUtil.changeForSafeSql(rdid)
						+ "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
				String overSerStr = DbUtil.sqlSELECT(con, overSerSQL);
				overSerStr = overSerStr.trim();
				int SoverCount = 0;
				if (!overSerStr.equals("-1") && !overSerStr.equals("")) {
					SoverCount = Integer.parseInt(overSerStr);
				}
				if (SoverCount > 0) {
					addSerMsg("108", "读者有[" + SoverCount + "]册专项过期！");
				}

				String countSerStr = DbUtil.sqlSELECT(con, countSQL);
				// A count of "0" or "-1" is reported as having no spot loans.
				if (countSerStr.equals("0") || countSerStr.equals("-1")) {
					addSerMsg("205", "读者[" + rdid + "]没有借出专项的记录！");
				} else {
					addSerMsg("205", "读者[" + rdid + "]借出专项"
							+ countSerStr + " 册！");
				}
			}
		} catch (Exception e) {
			addSerMsg("208", "还书检测失败！");
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception f) {
			}
		}
		message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + 2
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processflag
				+ "</PROCESSFLAG>\n" + "<BOOKPRICE>" + "</BOOKPRICE>\n";
		return message;
	}

	/**
	 * 读者专项外借图书还回之前检查，非本馆读者在不允许专项通借通还时不能还回
	 * @param con -
	 *            Conncetion - 数据库连接
	 */
	public String returnCheck(Connection con, String rdid, String currenLib) {
		String[] cardState = { "有效", "验证", "丢失", "暂停", "注销" };
		boolean ret = true;
		// Update,Delete,Insert,Select的Statement
		Statement stmt = null;
		ResultSet rs = null;
		// 输出要送到客户端的返回信息
		String message = "";
		String processflag = "true";

		try {
			stmt = con.createStatement();
			// 读者的开户馆
			String rdlib = "";
			// 今日日期
			Date today = new Date();
			// 读者类型
			String rdtype = "";
			// 读者的所属读者类型
			String rdlibtype = "";
			// 非本馆读者：如果同一个客户端“代还他馆的”，是否允许本馆操作员操作。0，不允许；1,允许。
			int rdglobal = 0;
			// 读者当前已借出专项
			String countSQL = "select count(*) from ser_loanwork where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";

			// SQL语句
			String sql = "select rdcfstate,rdstartdate,rdenddate,rdlib,rdtype,rdglobal,rdlibtype from reader where rdid='"
					+ StringUtil.changeForSafeSql(rdid) + "'";

			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				// 读者开户馆
				rdlib = rs.getString("rdlib");
				// 读者证状态
				int fcstate = rs.getInt("rdcfstate");
				if (fcstate != 1) {
					addSerMsg("102", "当前读者证处于： [" + cardState[fcstate - 1]
							+ "]状态！");
				}
				Date d1 = rs.getDate("rdstartdate");
				if (d1.after(today)) {
					addSerMsg("103", "读者证尚未进入使用有效期范围！");
				}
				Date d2 = rs.getDate("rdenddate");
				if (d2.before(today)) {
					addSerMsg("104", "读者证已经过期！");
				}
				rdtype = rs.getString("rdtype");

				rdlibtype = rs.getString("rdlibtype");
				// （目前本对字段暂时不用进行判断）
				rdglobal = rs.getInt("rdglobal");

				String isSPELENDWHOLESIGN = DbUtil
						.sqlSELECT(
								con,
								"select SPELENDWHOLESIGN from p_libcode where libcode='"
										+ currenLib + "'");
				if (!isSPELENDWHOLESIGN.equals("1")) {
					if (!rdlib.equals(currenLib)) {
						// 非本馆读者，不能进入专项流通还回操作！
						addSerMsg("101", "证号为[" + rdid + "]的读者开户馆是["
								+ rdlib + "],非本馆读者，不能进行专项还回！");
						processflag = "false";
					}
				}
			} else {
				addSerMsg("101", "[" + rdid + "]读者没有找到！");
			}

			// 读者欠款判断（不判断借书数量）
			boolean isPayOff = false;
			if (!rdlib.equals("")) {
				String arrearSQL = "select sum(fee) from cir_fin where rdid='"
						+ StringUtil.changeForSafeSql(rdid) + "' and paysign=0";
				String arrearStr = DbUtil.sqlSELECT(con, arrearSQL);

				double rdArrear = 0;
				arrearStr = arrearStr.trim();
				if (!arrearStr.equals("")) {
					rdArrear = Double.parseDouble(arrearStr);
				}
				if (rdArrear > 0) {
					// 用预付款抵扣欠款
					isPayOff = payOfPre(rdArrear, rdid, con);

					if (isPayOff) {
						String notPayFee_sql = "select sum(fee) from cir_fin  where paysign = 0 and rdid = '"
								+ StringUtil.changeForSafeSql(rdid) + "'";
						String notPayFee = DbUtil
								.sqlSELECT(con, notPayFee_sql);
						if(!notPayFee.equals("0")){
						addSerMsg("201", "读者[" + rdid + "]欠款: " + notPayFee
								+ "元！");
						}
					} else {

						addSerMsg("201", "读者[" + rdid + "]欠款" + rdArrear
								+ "元！");
					}
				}
			
				// 检查读者专项流通超期未还
				String overSerSQL = "SELECT count(rdid) num from ser_loanwork where rdid = '"
						+ StringUtil.changeForSafeSql(rdid)
						+ "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
				String overSerStr = DbUtil.sqlSELECT(con, overSerSQL);
				overSerStr = overSerStr.trim();
				int SoverCount = 0;
				if (!overSerStr.equals("-1") && !overSerStr.equals("")) {
					SoverCount = Integer.parseInt(overSerStr);
				}
				if (SoverCount > 0) {
					addSerMsg("108", "读者有[" + SoverCount + "]册专项过期！");
				}

				String countSerStr = DbUtil.sqlSELECT(con, countSQL);
				if (countSerStr.equals("0") || countSerStr.equals("-1")) {
					addSerMsg("205", "读者[" + rdid + "]没有借出专项的记录！");
				} else {
					addSerMsg("205", "读者[" + rdid + "]借出专项"
							+ countSerStr + " 册！");
				}

			}
		} catch (Exception e) {
			addSerMsg("208", "还书检测失败！");
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception f) {
			}
		}
		message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + 2
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processflag
				+ "</PROCESSFLAG>\n" + "<BOOKPRICE>" + "</BOOKPRICE>\n";
		return message;
	}

	// 返回超期罚款金额
	public double isTimeOver(Connection con, String rdid, String currenLib,
			String bookrecno, String title, String rowid) {
		/* 超期天数=顺延后的应还日期到当前日期的天数，扣除其间的延期日；
		   超过免罚天数时按过期日罚计算罚款，超过最高罚款额度时按最高额度计 */
		Statement stmt = null;
		ResultSet rs = null;
		Timestamp returnDate = null;
		String message = "";
		String ruleNo = "";
		String overFee = "";
		String maxFee = "";
		double overF = 0;
		double maxF = 0;
		double totalFee = 0;
		long returnTime = 0;
		// 应归还日期
		String returnDateSQL = "select returndate,ruleno from ser_loanwork where rdid ='"
				+ StringUtil.changeForSafeSql(rdid)
				+ "' and bookrecno='"
				+ bookrecno
				+ "' and rowid='"
				+ rowid + "' and rownum=1";
		// 读者正在借书的数量
		String countSQL = "select count(*) from ser_loanwork where rdid='"
				+ StringUtil.changeForSafeSql(rdid) + "'";
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(returnDateSQL);
			if (rs.next()) {
				returnDate = rs.getTimestamp("returndate");
				// p_serloan里规则号
				ruleNo = rs.getString("ruleno");
			}
			GregorianCalendar gc = new GregorianCalendar();
			// 如果返回日期为空，则用当前日期，避免报空指针异常
			if (returnDate == null) {
				returnDate = new Timestamp(gc.getTimeInMillis());
			}
			ruleNo = ruleNo.trim();
			// The three-argument delayDate only moves the date; a due day falling on delay days D
			// and D+1 moves to D+2.
			returnDate = delayDate(con, currenLib, returnDate);

			// 超期了的天数
			int dateNum = getDaysInRange(returnDate, gc.getTime());
			
			// 获取应还日期到今天之间的延期日天数
			int freeDateNum = 0;
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = format.format(returnDate);
				
				// Counts distinct delay days from the shifted due day through now, so those days
				// are not charged.
				String freeDateNumstr = DbUtil
						.sqlSELECT(
								con,
								"select count(distinct singledate) from delaydate where  libcode = '"
										+ currenLib + "' and singledate between to_date('" + dateStr + "','YYYY-MM-DD') and sysdate");
				if(freeDateNumstr != null && !freeDateNumstr.equals("-1") && !freeDateNumstr.equals("")) {
					freeDateNum = Integer.parseInt(freeDateNumstr);
				}
			} catch(Exception e) {
				freeDateNum = 0;
				System.out.println("获取延期日数异常："+ e.getMessage());
			}
			
			// 过期免罚天数 P_SERLOAN.OVERFREE
			String overFreeSQL = "select OVERFREE from p_serloan where libcode='"
				+ currenLib
				+ "' "
				+ "and ruleno='"
				+ ruleNo
				+ "'"; 
			System.out.println("overFreeSQL:"+ overFreeSQL);
			String overFreeDays = DbUtil.sqlSELECT(con, overFreeSQL);
			int freeDays = 0;
			
			if(overFreeDays == null || overFreeDays.equals("") || overFreeDays.equals("-1") || overFreeDays.equals("0")) {
				// 默认免罚天数为0
			} else {
				try {
					freeDays = Integer.parseInt(overFreeDays);
				} catch(Exception e) {
					freeDays = 0;
				}
			}
			
			// 超期的天数要去除掉延期日的天数
			dateNum = dateNum - freeDateNum;
			
			// The grace days decide whether a fine is due, not how many days are charged: with 10
			// days late and 3 grace days all 10 are multiplied.
			if (dateNum >= 1 && (dateNum - freeDays) > 0) {
				// 查询过期日罚和过期最高罚款额度
				String overFeeSQL = "select overfee,maxfee from p_serloan where libcode='"
						+ currenLib
						+ "' "
						+ "and ruleno='"
						+ ruleNo
						+ "'"; 
				String overFeeStr = DbUtil.sqlSELECT(con, overFeeSQL);

				if (!overFeeStr.equals("") && !overFeeStr.equals("-1") ) {
					// The rule lookup is split on "]]" into overfee and maxfee; a missing or zero
					// maxfee means no cap.
					String[] overFeeArray = overFeeStr.split("]]");
					if (overFeeArray.length > 0) {
						overFee = overFeeArray[0];
						if (overFee == null) {
							overFee = "";
						}
						overFee = overFee.trim();

						if (!overFee.equals("")) {
							overF = Double.parseDouble(overFee);
						}
					} else {
						addSerMsg("201A", "提取专项流通系数〔过期日罚〕失败，系统没有设置！");
					}
					if (overFeeArray.length > 1) {
						maxFee = overFeeArray[1];
						if (maxFee == null) {
							maxFee = "";
						}
						
						maxFee = maxFee.trim();
						if (!maxFee.equals("")) {
							maxF = Double.parseDouble(maxFee);
						}
					} else {
						addSerMsg("201B", "提取专项流通系数〔过期最高罚款额度〕失败，系统没有设置！");

					}

					// 过期天数乘以每天要罚的金额,就是总的罚款金额
					if (overF > 0) {
						totalFee = overF * dateNum;
						if (totalFee > maxF && maxF > 0) {
							totalFee = maxF;
						}

						// The helper gets the current library before handleFee adjusts the amount.
						circUtil circutil = new circUtil();
						circutil.webReNewBook_libcode = currenLib;
						totalFee = circutil.handleFee(con, totalFee);
						addSerMsg("201\uff0dFIN", "《" + title + "》超期" + dateNum
								+ "天，罚款" + totalFee + "元！");
					} else if (overF == 0) {
						addSerMsg("201C", "过期日罚为0！");
					} else {
						addSerMsg("201C", "提取专项流通系数〔过期日罚〕失败，系统没有设置！");
					}
				} else {
						addSerMsg("203", "提取专项流通系数失败，系统没有设置！");
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception f) {
			}
		}
		return totalFee;
	}

	/**
	 * 返回超期天数（扣除延期日和过期免罚天数）
	 */
	public int getTimeOverDays(Connection con, String rdid, String currenLib,
			String bookrecno, String title, String rowid) {
		Statement stmt = null;
		ResultSet rs = null;
		Timestamp returnDate = null;
		String message = "";
		String ruleNo = "";
		String overFee = "";
		String maxFee = "";
		double overF = 0;
		double maxF = 0;
		double totalFee = 0;
		long returnTime = 0;
		// 应归还日期
		String returnDateSQL = "select returndate,ruleno from ser_loanwork where rdid ='"
				+ StringUtil.changeForSafeSql(rdid)
				+ "' and bookrecno='"
				+ bookrecno
				+ "' and rowid='"
				+ rowid + "' and rownum=1";
		// 读者正在借书的数量
		String countSQL = "select count(*) from ser_loanwork where rdid='"
				+ StringUtil.changeForSafeSql(rdid) + "'";
		
		int dateNum = 0;
		
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(returnDateSQL);
			if (rs.next()) {
				returnDate = rs.getTimestamp("returndate");
				// p_serloan里规则号
				ruleNo = rs.getString("ruleno");
			}
			GregorianCalendar gc = new GregorianCalendar();
			// 如果返回日期为空，则用当前日期，避免报空指针异常
			if (returnDate == null) {
				returnDate = new Timestamp(gc.getTimeInMillis());
			}
			ruleNo = ruleNo.trim();
			returnDate = delayDate(con, currenLib, returnDate);

			// 超期了的天数
			dateNum = getDaysInRange(returnDate, gc.getTime());
			
			// 获取应还日期到今天之间的延期日天数
			int freeDateNum = 0;
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = format.format(returnDate);
				
				String freeDateNumstr = DbUtil
						.sqlSELECT(
								con,
								"select count(distinct singledate) from delaydate where  libcode = '"
										+ currenLib + "' and singledate between to_date('" + dateStr + "','YYYY-MM-DD') and sysdate");
				if(freeDateNumstr != null && !freeDateNumstr.equals("-1") && !freeDateNumstr.equals("")) {
					freeDateNum = Integer.parseInt(freeDateNumstr);
				}
			} catch(Exception e) {
				freeDateNum = 0;
				System.out.println("获取延期日数异常："+ e.getMessage());
			}
			
			// 过期免罚天数 P_SERLOAN.OVERFREE
			String overFreeSQL = "select OVERFREE from p_serloan where libcode='"
				+ currenLib
				+ "' "
				+ "and ruleno='"
				+ ruleNo
				+ "'"; 
			System.out.println("overFreeSQL:"+ overFreeSQL);
			String overFreeDays = DbUtil.sqlSELECT(con, overFreeSQL);
			int freeDays = 0;
			
			if(overFreeDays == null || overFreeDays.equals("") || overFreeDays.equals("-1") || overFreeDays.equals("0")) {
				// 默认免罚天数为0
			} else {
				try {
					freeDays = Integer.parseInt(overFreeDays);
				} catch(Exception e) {
					freeDays = 0;
				}
			}
			
			// 超期的天数要去除掉延期日的天数以及超期免罚天数
			dateNum = dateNum - freeDateNum - freeDays ;
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
				stmt.close();
			} catch (Exception f) {
			}
		}
		return dateNum;
	}
	
	/**
	 * 
	 * @param con - Conncetion - 数据库连接
	 * @param bookrecno -
	 *            String - 书目记录号
	 * @return double - 读者外借费用，保留两位小数
	 */
	public double lendFee(Connection con, String rdid, String bookrecno) {
		String ruleNoSQL = "select ruleno from ser_loanwork where rdid='"
				+ StringUtil.changeForSafeSql(rdid) + "' and bookrecno='" + bookrecno
				+ "' and rownum=1";

		double lendFeeNum = 0;
		try {
			String ruleNoStr = DbUtil.sqlSELECT(con, ruleNoSQL);
			ruleNoStr = ruleNoStr.trim();
			// A reader without a loan of this bookrecno returns 0 before any rule is read.
			if(ruleNoStr.equals("")){
				return 0;
			}
			double lendFeeC = 0;
			String lendFeeSQL = "select price,FEENUMBER from p_serloan where ruleno='"
					+ ruleNoStr
					+ "' and rownum=1";
			// price大于0但FEENUMBER为空或为0时不收费
			String lendFeeStr = DbUtil.sqlSELECT(con, lendFeeSQL);
			
			if(!lendFeeStr.equals("")) {
				// The lookup is split on "]]"; with only one field returned, the fee stays 0.
				String[] tmp_StrArr = lendFeeStr.split("]]");
				String feenumber = "";
				if(tmp_StrArr.length>1){
					lendFeeC=Double.parseDouble(tmp_StrArr[0]);
					if(lendFeeC>0){
						feenumber = tmp_StrArr[1].trim();
						if(feenumber==null||feenumber.equals("null")||feenumber.equals("")||feenumber.equals("0")){
							lendFeeC=0;
						}
					}

				}
				lendFeeNum = lendFeeC;
			}
		} catch (Exception e) {
		}
		// 保留两位，并四舍五入
		return Arith.round(lendFeeNum, 2);
	}

	/**
	 * 专项还回：计算超期罚款和借阅费用，删除外借记录并登记财经
	 * @param con - Conncetion - 数据库连接
	 * @return message - String - 还书信息
	 */
	public String timeOverCheck(Connection con, String rdid, String currenLib,
			String bookrecno, String title, String rowid, String workSiteName, String loginID) {

		String returnSQL = "delete from ser_loanwork where " + "rowid='"
				+ rowid + "'";
		String countSQL = "select count(*) from ser_loanwork where rdid='"
				+ StringUtil.changeForSafeSql(rdid) + "'";
		double totalFee = 0;
		double lendFeeN = 0;
		String message = "";
		String processF = "false";
		Statement s = null;
		ResultSet rs = null;
		//罚款相关
		String tranid="";
		String cirReged = "";
		double totalMoney = 0;
		
		boolean isAutoCommit = true;
		try {
			s = con.createStatement();
			totalFee = isTimeOver(con, rdid, currenLib, bookrecno, title, rowid);
			if (totalFee != 0) {
				System.out.println("[" + rdid + "]在[" + bookrecno + "]进行归还时有罚金[" + totalFee + "]元");
			}
			lendFeeN = lendFee(con, rdid, bookrecno);
			if (lendFeeN > 0) {
				addSerMsg("201-FIN", "专项《" + title + "》借阅费用 "
						+ lendFeeN + " 元！");
			}

			totalMoney = lendFeeN + totalFee;
			
			isAutoCommit = con.getAutoCommit();
			// The holding update runs on this connection after auto-commit is off, so a later
			// rollback also undoes the state change.
			con.setAutoCommit(false);
			
			// 还回后更新馆藏状态为2
			String barcode = "";
			rs = s.executeQuery("select barcode from ser_loanwork where rowid='"+rowid+"'");			
			if(rs.next()){
				barcode = rs.getString(1);
			}
			// rs and s are closed here and again in finally; closing an already closed JDBC object
			// has no effect.
			rs.close();
			if(barcode != null && !barcode.equals("")){
				s.executeUpdate("update holding set state=2 where barcode='"+barcode+"'");		
			}
			s.close();
			
			totalMoney = circUtil.handleFee(con, currenLib, totalMoney);
			if(totalMoney>0){
				tranid=Common.getCirfinTranID();
				// 结算金额登记到财经数据
				String insAccountS = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,localcode,paysign,tranid,bookrecno)" +
				" values ('"+StringUtil.changeForSafeSql(rdid)+"','201'," +
				""+totalMoney+", SYSDATE,'"+loginID+"','"+currenLib+"','"+workSiteName+"',0," +
						""+tranid+",'"+bookrecno+"')";
				// The fee insert is appended with "]]", which this code treats as the statement
				// separator, so the delete and the fee record are submitted in one batchDML call.
				returnSQL = returnSQL + "]]"+ insAccountS;
			}
			// 事务处理
			String isReturn = DbUtil
					.doDML(con, returnSQL, "batchDML");
			// A result of "-1" or "0" is treated as failure and rolls back the delete, the fee row
			// and the holding state.
			if (isReturn.matches("-1") || isReturn.matches("0")) {
				addSerMsg("200-1", "专项《" + title + "》还回失败！");
				if(totalMoney > 0) {
					tranid = "";
					cirReged = "false";
					addSerMsg("201", "专项《" + title + "》产生财经: " + totalMoney + " 元，财经登记失败！");
				}
				con.rollback();
			} else {
				//成功
				
				addSerMsg("200-2", "专项《" + title + "》还回成功！");
				con.commit();
				LogForCirUtil.logCirSqlBatch(returnSQL);

				if(barcode != null && !barcode.equals("")){
					LogForCirUtil.logCirSql("update holding set state=2 where barcode='"+barcode+"'");
				}
				if(totalMoney > 0) {
					cirReged = "true";
					addSerMsg("201", "专项《" + title + "》产生财经：" + totalMoney + " 元，财经登记成功！");
				}
				processF = "true";
			}

		} catch (java.sql.SQLException sqle) {
			System.out.println("The method timeOverCheck for class SerLoanUtil Throws SQLException:" + sqle);
			System.out.println("专项还回异常SQL:"+returnSQL);
			// 回滚
			try {
				con.rollback();
			} catch (java.sql.SQLException sqlep) {
				System.out.println("The method timeOverCheck for class SerLoanUtil do Rollback Throws SQLException:" + sqlep);
			}

		} catch (Exception e) {
			System.out.println("The method timeOverCheck for class SerLoanUtil Throws Exception:" + e);
			System.out.println("专项还回异常SQL:"+returnSQL);
			// 回滚
			try {
				con.rollback();
			} catch (java.sql.SQLException sqlep) {
				System.out.println("The method timeOverCheck for class SerLoanUtil do Rollback Throws SQLException:" + sqlep);
			}
		} finally {
			try {
				if(rs != null) rs.close();
				if(s != null) s.close();
			} catch (Exception f) {}
			try {
				con.setAutoCommit(isAutoCommit);
			} catch (java.sql.SQLException sqlep) {
				System.out.println("The method timeOverCheck for class SerLoanUtil do finally Throws SQLException:" + sqlep);
			}
		}

		// The count is read after the transaction ends, so a successful return already shows one
		// loan fewer.
		try {
			// 再次取读者正在借书的数量，封装到message中
			String countSerStr = DbUtil.sqlSELECT(con, countSQL);
			if (countSerStr.equals("0")) {
				addSerMsg("205", "读者[" + rdid + "]没有借出专项的记录！");
			} else {
				addSerMsg("205", "读者[" + rdid + "]借出专项"
						+ countSerStr + " 册！");
			}
		} catch (Exception e) {
			addSerMsg("204", "专项《" + title + "》超期检查失败！");
		}

		message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + 2
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + processF
				+ "</PROCESSFLAG>\n" + "<TOTALFEE>" + totalFee
				+ "</TOTALFEE>\n" + "<LENDFEE>" + lendFeeN + "</LENDFEE>"
				+ "<TRANID>" + tranid + "</TRANID>" + "<CIRREGED>" + cirReged + "</CIRREGED>"
				+ "<TOTALM>" + totalMoney + "</TOTALM>";
		return message;
	}

	/**
	 * 根据delaydate表中的延期日，把归还日期顺延到紧接其后的连续延期日
	 * @param d -
	 *            Timestamp - 原归还日期
	 * @return ret - Timestamp - 实际的归还日期
	 */
	Timestamp delayDate(Connection con, String libcode, Timestamp d) {
		Timestamp ret = d;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(ret);
		// 从数据库中取出的日期
		Timestamp singledate = null;
		int delaytype = 1;
		String sDate = (gc.get(Calendar.YEAR)) + "-" + (gc.get(Calendar.MONTH)+1)
				+ "-" + (gc.get(Calendar.DATE));

		String sql = "SELECT (singledate+1) as singledate FROM delaydate "
				+ "WHERE  libcode = '" + libcode + "' AND (singledate+1) > "
				+ "TO_DATE('" + sDate
				+ "','YYYY-MM-DD','NLS_DATE_LANGUAGE = American') "
				+ "ORDER BY singledate";
		boolean overtype1 = false;
		boolean overtype2 = false;
		// SQL的Statement和ResultSet
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			boolean bt;
			while(res.next()) {

				singledate = res.getTimestamp("singledate");
				bt = isTomorrow(ret,singledate);

				if(compareDay(ret,singledate) < 0 && !bt) {
					break;
				}
				if(bt) {
					ret = singledate;
				}
			}
		} catch (SQLException sqle) {
		} finally {
			try {
				if(res != null) res.close();
				if(s != null) s.close();
			} catch (Exception f) {
			}
		}
		return ret;
	}
	/**
	 * 返回借期加上紧接其后的连续延期日的天数
	 * @param d -
	 *            Timestamp - 按借期计算的归还日期
	 * @return int - 实际借阅天数
	 */
	int delayDate(Connection con, String libcode, Timestamp d, int lenddate) {
		Date datee = new Date();
		// 延期天数
		int delDate = 0;
		Timestamp ret = d;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(ret);
		// 从数据库中取出的日期
		Timestamp singledate = null;
		int delaytype = 1;
		String sDate = (gc.get(Calendar.YEAR)) + "-" + (gc.get(Calendar.MONTH)+1)
				+ "-" + (gc.get(Calendar.DATE));
		String sql = "SELECT (singledate+1) as singledate FROM delaydate "
				+ "WHERE  libcode = '" + libcode + "' AND (singledate+1) > "
				+ "TO_DATE('" + sDate
				+ "','YYYY-MM-DD','NLS_DATE_LANGUAGE = American') "
				+ "ORDER BY singledate";

		boolean overtype1 = false;
		boolean overtype2 = false;
		// SQL的Statement和ResultSet
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			boolean bt;
			while(res.next()) {
				singledate = res.getTimestamp("singledate");
				bt = isTomorrow(ret, singledate);
				
				if(compareDay(ret,singledate) < 0 && !bt) {
					break;
				}
				if(bt) {
					ret = singledate;
					delDate++;
				}
			}
		} catch (SQLException sqle) {
		} finally {
			try {
				if(res != null) res.close();
				if(s != null) s.close();
			} catch (Exception f) {
			}
		}
		// 延期天数加上借期
		delDate = delDate + lenddate;
		return delDate;
	}

	/**
	 * 计算应还时间：外借表中的归还日期加上借期
	 */
	Timestamp getReturnDate(Connection con, String rowid, int borrowDateNum)
	{
		Timestamp returndate = null;
		// 取在外借表中的归还日期
		String sql = "SELECT (returndate + " + borrowDateNum
				+ ") as returndate from ser_loanwork where " + "rowid='" + rowid
				+ "'";
		// SQL的Statement和ResultSet
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			if(res.next()) {
				returndate = res.getTimestamp("returndate");
			}
		} catch (SQLException sqle) {
		} finally {
			try {
				if(res != null) res.close();
				if(s != null) s.close();
			} catch (Exception f) {
			}
		}
		return returndate;
	}

	/**
	 * 返回某日期之后day天的时间
	 */
	public Timestamp getDateAfter(Date d, int day) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
		return new Timestamp(now.getTimeInMillis());
	}

	/**
	 * 比较两天是否相连
	 * 
	 * @param day1-Timestamp
	 *            date2-Timestamp
	 * 
	 * @return true - 两天相连 false - 两天不相连
	 */
	boolean isTomorrow(Timestamp day1, Timestamp day2) {
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		gc1.add(Calendar.DATE, 1);
		if((gc1.get(Calendar.YEAR) == gc2.get(Calendar.YEAR)) 
				&& (gc1.get(Calendar.MONTH) == gc2.get(Calendar.MONTH)) 
				&& (gc1.get(Calendar.DATE) == gc2.get(Calendar.DATE))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True when day2 falls exactly lendnum+1 calendar days after day1.
	 */
	boolean isTomorrow(Timestamp day1, Timestamp day2, int lendnum) {
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		gc1.add(Calendar.DATE, lendnum+1);
		System.out.println("day1:"+Calendar.DATE+"||date2:"+Calendar.DATE);
		if((gc1.get(Calendar.YEAR) == gc2.get(Calendar.YEAR)) 
				&& (gc1.get(Calendar.MONTH) == gc2.get(Calendar.MONTH)) 
				&& (gc1.get(Calendar.DATE) == gc2.get(Calendar.DATE))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 比较两天的大小
	 * 
	 * @param day1-Timestamp
	 *            date2-Timestamp
	 * 
	 * @return 0 - 同一天 1 - 第1天在第2天之后 -1 - 第1天在第2天之前
	 */
	int compareDay(Timestamp day1, Timestamp day2) {
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		if((gc1.get(Calendar.YEAR) == gc2.get(Calendar.YEAR)) 
				&& (gc1.get(Calendar.MONTH) == gc2.get(Calendar.MONTH))	
				&& (gc1.get(Calendar.DATE) == gc2.get(Calendar.DATE))) {
			return 0;
		} else {
			if(gc1.after(gc2))
				return 1;
			else
				return -1;
		}
	}
	
	/** 
	 * 检查所在的工作地点是否允许操作本书。
	 * @param rowid 外借记录的rowid
	 * @return
	 * 			true  针对本工作地点进行操作
	 * 			false 其他情况
	 */
	public boolean isAllowedWorkSite(Connection con,String rowid, String libcode, String loginid){
		boolean isAllowedWorkSite = false;
		try {
			int tmpCount = 0;
			String tmpSql = "select liblocal from ser_loanwork where rowid='"+rowid+"'";
			String strRet = DbUtil.sqlSELECT(con,tmpSql);
			// 根据图书的借书地点，判断操作员能否处理
			if(strRet.equals("-1")){
				addSerMsg("200-1", "获取借书地点失败！");
			} else {
				String strLocalcode = strRet;
				tmpSql = "select count(*) from p_local where libcode='"+libcode+"' and localcode='"+strRet+"'";
			    strRet = DbUtil.sqlSELECT(con,tmpSql);
			    tmpCount = strRet.equals("")?-1:Integer.parseInt(strRet);
			    if(tmpCount>0){// 如果存在工作地点，才进行下一步处理！
			    
		        	tmpSql = "select count(*) from p_operator where loginid='" + loginid + "'"
		        		+ " and ';'||worksite||';' like '%;'||'" + strLocalcode+"'||';%'";
				    strRet = DbUtil.sqlSELECT(con,tmpSql);
				    tmpCount = strRet.equals("")?-1:Integer.parseInt(strRet);
				    if(tmpCount>0){// 如果操作员拥有此工作地点－才可以进行接下来的操作
				    	isAllowedWorkSite = true;
				    } else {
				    	tmpSql = "select name from p_local where libcode='"+libcode+"' and localcode='"+strLocalcode+"'";
				    	strRet = DbUtil.sqlSELECT(con,tmpSql);
						addSerMsg("200-1", "该书是本馆图书，请到【"+strRet+"】处理！");
				    }
			    } else {
					isAllowedWorkSite = true;
			    }
			}
		} catch (Exception e) {
			System.out.println("SerLoanUtil.isAllowedWorkSite获取错误"+e.getMessage());
		}

		return isAllowedWorkSite;
	}
	
	/**
	 * Wraps queued messages with PROCESSFLAG false, so the caller can reject an operation with the
	 * given TITLEFLAG.
	 */
	public String getNotAllowedMessage(int flag){
		// 输出要送到客户端的返回信息
		String message = "";

		message = wrapSerMsg();
		message += "<FOCUS>" + "sFocus" + "</FOCUS>\n" + "<TITLEFLAG>" + flag
				+ "</TITLEFLAG>\n" + "<PROCESSFLAG>" + "false"
				+ "</PROCESSFLAG>\n" + "<BOOKPRICE>" + "</BOOKPRICE>\n";
		return message;
	}

	/**
	 * Integer division truncates toward zero, so 1.9 days of difference gives 1; 1000*86400 is
	 * 86,400,000 and still fits in an int.
	 */
	int getDaysInRange(long lowerTime, long upperTime) {
		Long result = new Long((upperTime - lowerTime) / (1000 * 86400));
		return result.intValue();
	}
	
	/**
	 * Fresh calendars are built here, so the caller's Date objects are not changed by the midnight
	 * normalisation.
	 */
	int getDaysInRange(Date lwDate,Date upDate) {
		GregorianCalendar upGc=new GregorianCalendar();
		GregorianCalendar lwGc=new GregorianCalendar();
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		return getDaysInRange(lwGc, upGc);
	}
	int getDaysInRange(Timestamp lwTs,Timestamp upTs){
		GregorianCalendar upGc=new GregorianCalendar();
		GregorianCalendar lwGc=new GregorianCalendar();
		upGc.setTime(upTs);
		lwGc.setTime(lwTs);
		return getDaysInRange(lwGc, upGc);
	}
	/**
	 * Both calendars are set to midnight in place before subtracting: due yesterday 18:00 and now
	 * 09:00 give exactly 1 day.
	 */
	int getDaysInRange(GregorianCalendar lwGc,GregorianCalendar upGc){
		normalCalendar(lwGc);
		normalCalendar(upGc);
		return getDaysInRange(lwGc.getTimeInMillis(),upGc.getTimeInMillis()); 
	}
	/**
	 * Changes the given calendar in place and returns the same object.
	 */
	GregorianCalendar normalCalendar(GregorianCalendar gc) {
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc;
	}
	
	/**
	 * 向logtab指定的日志表记录日志。
	 * @param con
	 * @param logtab 日志表名
	 * @param logtype 日志信息类型码
	 * @param libcode 馆代码
	 * @param loginID 
	 * @param ip
	 * @param tablename 表名
	 * @param dat1 数据1，为空时写入null
	 * @param dat2 数据2
	 * @param dat3 数据3
	 * @param dat4 数据4
	 * @param dat5 数据5
	 * @throws SQLException 
	 */
	public void log(Connection con, final String logtab, final String logtype,
			final String libcode, final String loginID, final String ip,
			final String tablename, String dat1, final String dat2,
			final String dat3, final String dat4, final String dat5)
			throws SQLException {
		if (dat1.equals("")) {
			dat1 = "null";
		}
		String logSQL = "insert into " + logtab + " (logtype,libcode,"
				+ "userid,ipaddr,tablename,data1,data2,"
				+ "data3,data4,data5) values ("
				+ "'" + logtype + "'," + "'" + libcode + "'," + "'" + loginID
				+ "'," + "'" + ip + "'," + "'" + tablename + "'," + dat1 + ","
				+ "'" + dat2 + "'," + "'" + dat3 + "'," + "'" + dat4 + "',"
				+ "'" + dat5 + "')";
		DbUtil.sqlDML(con, logSQL);
	}
	
	/**
	 * 向logtab指定的日志表记录日志。
	 * @param con
	 * @param logtab 日志表名
	 * @param logtype 日志信息类型码
	 * @param libcode 馆代码
	 * @param loginID 
	 * @param ip
	 * @param tablename 表名
	 * @param dat1 数据1，为空时写入null
	 * @param dat2 数据2
	 * @param dat3 数据3
	 * @param dat4 数据4
	 * @throws SQLException 
	 */
	public void log(Connection con, final String logtab, final String logtype,
			final String libcode, final String loginID, final String ip,
			final String tablename, String dat1, final String dat2,
			final String dat3, final String dat4)
			throws SQLException {
		if (dat1.equals("")) {
			dat1 = "null";
		}
		String logSQL = "insert into " + logtab + " (logtype,libcode,"
				+ "userid,ipaddr,tablename,data1,data2,"
				+ "data3,data4) values ("
				+ "'" + logtype + "'," + "'" + libcode + "'," + "'" + loginID
				+ "'," + "'" + ip + "'," + "'" + tablename + "'," + dat1 + ","
				+ "'" + dat2 + "'," + "'" + dat3 + "'," + "'" + dat4 + "')";
		DbUtil.sqlDML(con, logSQL);
	}
	
	/**
	 * Sets both calendars to midnight in place and swaps them when reversed, so the result is
	 * never negative: today to a card ending in 3 days gives 3, either way round.
	 */
	public int getIntervalDays(GregorianCalendar startday,GregorianCalendar endday){
		normalCalendar(startday);
		normalCalendar(endday);
		if(startday.after(endday)){
			 
				GregorianCalendar cal=startday;
				startday=endday;
				endday=cal;
			 
		}
		long sl=startday.getTimeInMillis();
		long el=endday.getTimeInMillis();
		
		long ei=el-sl;
		
		return (int)(ei/(1000*60*60*24));
	}
	
	/**
	 * An item can be lent when its holding state is blank or "2"; any other state is named from
	 * getAllHoldStateType, and a count of exactly "1" loans on the barcode means it is already
	 * out. Exceptions are printed and leave the flag as set before them.
	 */
	public boolean isTheSerCanLoan(Connection con,String bookrecno,String barcode){
		boolean flag = true;
		String[] strState = this.getAllHoldStateType(con);
		try{
			if(null != barcode && !"".equals(barcode)){
				String state = DbUtil.sqlSELECT(con, "select state from holding where barcode='"+barcode+"'");
				if(!StringUtils.isBlank(state) && !"2".equals(state)){
					this.addSerMsg("500", "专项条码号["+barcode+"]状态为: ["+strState[Integer.parseInt(state)] + "].不能外借!");
					flag = false;
				}
			}
			if(flag){
				// This count runs even with an empty barcode, in which case it counts loans stored
				// with an empty barcode.
				String count = DbUtil.sqlSELECT(con, "select count(*)from ser_loanwork where barcode='"+barcode+"'");
				if(count.equals("1")){
					this.addSerMsg("500", "专项条码号["+barcode+"]已经被其他人借出，不能外借!");
					flag = false;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return flag;
	}
	
	/** 获取定义的状态类型。<br><br>
	 * 从参数表读取馆藏的所有状态，未定义的状态为“未知状态”
	 * */
	public String[] getAllHoldStateType(Connection con){

		// 100 slots pre-filled with the unknown-state label, so state codes without a p_holdstate
		// row still get a name.
		String[] strState = new String[100];
		for (int i=0;i<100;i++){
			strState[i] = "未知状态";
		}
		
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String sql = "select statetype,statename from p_holdstate";
			res = s.executeQuery(sql);
			while (res.next()){
				strState[res.getInt("statetype")] = res.getString("statename");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			try{
				res.close();
				s.close();
			} catch (SQLException e) {
				res = null;
				s = null;
			}
		}
		return strState;
	}
	
	/**
	 * Demonstrates the CDATA stripping of addSerMsg: it prints 1, then
	 * "before<<<&&&''':::>>>]]>after", then 2, then "before<<<&&&''':::>>>after".
	 */
	public static void main(String[] args){
		String xxx = "before<![CDATA[<<<&&&''':::>>>]]>after";
		if (xxx.indexOf("<![CDATA[")>-1){
			System.out.println("1");
			xxx = xxx.replaceAll("<!\\[CDATA\\[","");
		}
		System.out.println(xxx);
		if (xxx.indexOf("]]>")>-1){
			System.out.println("2");
			xxx = xxx.replaceAll("]]>","");
		}
		System.out.println(xxx);
	}
}
