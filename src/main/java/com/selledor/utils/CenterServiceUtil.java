/*
 * Runs the eligibility checks and record updates for cross-library ("center") lending: reader card
 * checks, local and center holding checks, loan-count, overdue and arrear limits from the rule
 * table p_centerloan, and the lend, return, renew, lost and damaged handling in center_loanwork,
 * center_holding and fin_center_host. Each check appends coded messages to the shared vCenterMsg
 * list and returns a boolean. The public entry methods run their checks first, then call
 * wrapCenterMsg and append PROCESSFLAG and other tags. The list is kept per instance and is only
 * cleared inside hostHandleLend, so messages from earlier calls on the same object appear in later
 * replies. Multi-column query results are split on "]]", and the code treats "-1" or an empty
 * string as "no row".
 */
package com.selledor.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CenterServiceUtil {

	class CenterMsg
	{
		//<CODE>ERROR</CODE>
		//<MSG>你的流通操作发生错误！</MSG>
		String centerCode;
		String centerMessage;
		public String toString()
		{
			return "<CODE>" + centerCode + "</CODE><MSG>" + centerMessage + "</MSG>";
		}
	}
	/**
	 * Message list shared by every method on this instance, in insertion order. wrapCenterMsg
	 * reads it without clearing it, so an instance reused across requests keeps adding to the same
	 * list.
	 */
	private Vector vCenterMsg = new Vector();

	/**
	 * Appends one code/text pair. Duplicates are kept, so running the same check twice reports its
	 * message twice.
	 */
	void addCenterMsg(String centerCode,String centerMessage)
	{
		CenterMsg cMsg = new CenterMsg();
		cMsg.centerCode = centerCode;
		cMsg.centerMessage = centerMessage;
		vCenterMsg.add(cMsg);
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
	 * becomes it''s. A null input returns null, which string concatenation then writes as the text
	 * null inside the quotes.
	 */
	private static String sqlText(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Trims the value and reparses it as BigDecimal so the insert gets plain decimal text, e.g. "
	 * 1.5E2" becomes "150". Non-numeric text throws NumberFormatException. A null input returns
	 * null, which is written unquoted into the SQL as the null keyword.
	 */
	private static String sqlNumber(String value)
	{
		return value == null ? null : new BigDecimal(value.trim()).toPlainString();
	}
	

	/**
	 * Wraps each queued message in MSGROW tags, each followed by a newline, inside a single
	 * MESSAGE element. One message with code 101 gives
	 * <MESSAGE><MSGROW><CODE>101</CODE><MSG>…</MSG></MSGROW>\n</MESSAGE>\n. An empty list gives
	 * <MESSAGE></MESSAGE>\n.
	 */
	public String wrapCenterMsg()
	{
		String messageXML = "";
		StringBuffer msgBuffer = new StringBuffer();
		for(int i = 0; i < vCenterMsg.size();i++)
		{
			CenterMsg cmsg = (CenterMsg)vCenterMsg.get(i);
			msgBuffer.append("<MSGROW>").append(cmsg.toString()).append("</MSGROW>\n");
		}

		messageXML = "<MESSAGE>" + msgBuffer.toString() + "</MESSAGE>\n";	
		return messageXML;
	}


	/**
	 * Only curfun 1 runs the reader card check. Any other value returns PROCESSFLAG true plus
	 * whatever messages are already queued on this instance.
	 */
	public String processReader(Connection con,String rdid,int curfun)
	{
		String message = "";

		String cFocus = "barcode";//焦点置于？
		String processF = "true";

		String ruleAndDate = "";
		int suc = 1;

		if(curfun == 1)//借阅
		{
			if(!isReaderLendEnable(con,rdid))
			{
				processF = "false";
				suc = 1;
			}
		
		}

		// Messages are rendered after the check has run, so its reasons appear in this reply.
		message = wrapCenterMsg();
		message += "<PROCESSFLAG>" + processF + "</PROCESSFLAG>\n";
		return message;

	}

	/**
	 * Check on the reader's own library for fun 2. Whether the barcode exists sets BOOKEXIST, and
	 * the local lending rules set PROCESSFLAG. The two are evaluated independently, so a missing
	 * book gives BOOKEXIST false and also a 201 message from isCanLendLocal.
	 */
	public String homeExcuteCheck(Connection con,String rdid,int fun,String libCode,String barCode)
	{
		String message = "";

		String cFocus = "barcode";//焦点置于？
		String processF = "true";
		String isExist = "true";

		int suc = 1;

		if(fun == 2)//外借
		{
			// false selects the local holding table. The result is true only when the count is
			// exactly "1", so two rows with the same barcode also give false.
			if(!isExistBarcode(con,barCode,false))//本馆馆藏中没有
			{
				isExist = "false";
			}

			if(!isCanLendLocal(con,libCode,barCode))
			{
				processF = "false";
			}
		
		}

		message = wrapCenterMsg();
		message += "<PROCESSFLAG>" + processF + "</PROCESSFLAG>\n" + "<BOOKEXIST>" + isExist + "</BOOKEXIST>\n";
		return message;

	}

	/**
	 * Center-side check for fun 2. All four checks run even after one fails, so every reason is
	 * collected, and any single false sets PROCESSFLAG false. isHaveArrear returns true when the
	 * arrears are within the limit, so it is negated in the same way as the other checks.
	 */
	public String hostExcuteCheck(Connection con,String rdid,int fun,String libCode,String barCode,String centerRule)
	{
		String message = "";

		String cFocus = "barcode";//焦点置于？
		String processF = "true";
		String isExist = "true";

		int suc = 1;

		if(fun == 2)//外借
		{
			
			if(!isExistBarcode(con,barCode,true))//在中心系统流通
			{
				isExist = "false";
			}

			if(!isCanLendHost(con,barCode))
			{
				processF = "false";
			}

			if(!isLendCountEnable(con,rdid,centerRule))
			{
				processF = "false";
			}

			if(!isHaveArrear(con,rdid,centerRule))
			{
				processF = "false";
			}
		}

		message = wrapCenterMsg();
		message += "<PROCESSFLAG>" + processF + "</PROCESSFLAG>\n" + "<BOOKEXIST>" + isExist + "</BOOKEXIST>\n";
		return message;

	}


	/**
	 * Looks the reader up with one prepared query. Card state, start date, end date, the center
	 * service flag and the center rule are each tested independently, so one reader can get
	 * several of messages 102 to 106. A missing row gives 101, and a SQLException gives 109_error.
	 * Any of these makes the result false.
	 */
	public boolean isReaderLendEnable(Connection con,String rdid)//读者是否能借？
	{
		// Labels for rdcfstate values 1 to 5, indexed by value-1. State 1 is the only state that
		// passes; for example, state 4 reports the fourth label.
		String cardState[] = {"有效","验证","丢失","暂停","注销"};
		
		boolean ret = true;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		
		try
		{
			String sql = "";
			String rdLib = "";
			Date today = new Date();
			String rdtype = "";
			String rdlibtype = "";
			String centerrule = "";
			String readerRule = "";
			int rdcenter = 0;
			sql = "SELECT rdcfstate,rdstartdate,rdenddate,rdlib,rdtype,rdcenter,centerrule FROM reader WHERE rdid=?";
			stmt = con.prepareStatement(sql);
			stmt.setString(1, rdid);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				rdLib = rs.getString("rdlib");//可能有用
				int fcstate = rs.getInt("rdcfstate");
				if(fcstate != 1)// 不是有效卡
				{
					addCenterMsg("102","当前读者证处于：[" + cardState[fcstate-1] + "] 状态！");
					ret = false;
				}

				// today holds the current time of day, so the card dates are compared against the
				// present moment, not against midnight.
				Date d1 = rs.getDate("rdstartdate");
				if(d1.after(today))
				{
					addCenterMsg("103","读者证尚未进入使用有效期范围！");
					ret = false;
				}

				Date d2 = rs.getDate("rdenddate");
				if(d2.before(today))
				{
					addCenterMsg("104","读者证已经过期！");
					ret = false;

				}

				rdcenter = rs.getInt("rdcenter");
				if(rdcenter == 0)// 未开通分中心服务
				{
					addCenterMsg("105","读者未开通分中心通借通还服务！");
					ret = false;
				}

				// A null rule is turned into an empty string before trim so it cannot throw. A
				// rule made only of spaces then also counts as not configured.
				centerrule = rs.getString("centerrule");
				if(centerrule == null)
				{
					centerrule = "";
					
				}
				centerrule = centerrule.trim();
				if(centerrule.length() == 0 )// 没有分中心流通规则
				{
					addCenterMsg("106","此读者没有配置分中心流通规则！");
					ret = false;
				}


			}//rs has data
			else
			{
				addCenterMsg("101","[" + rdid + "]读者没有找到！请您确认您输入的读者分中心代码号是否正确！");
				ret = false;
			}
		}
		catch(SQLException sqe)
		{
			addCenterMsg("109_error",sqe.toString());
			ret = false;
		}
		finally
		{
			// Errors while closing are ignored so they cannot replace the result already decided.
			try
			{
				rs.close();
				stmt.close();
				
			}
			catch(Exception e)
			{
			}
		}	


		return ret;
	}


	/**
	 * For fun 1 all three center-rule checks run before the test, so each one contributes its
	 * messages. If any of them returns false, PROCESSFLAG is false.
	 */
	public String excuteCheck(Connection con,String rdid,int fun,String centerRule)
	{
		String message = "";

		String sFocus = "barcode";//焦点置于？
		String processF = "true";

		String ruleAndDate = "";
		int suc = 1;

		if(fun == 1)//借阅
		{
			boolean isCountEnable = isLendCountEnable(con,rdid,centerRule);
			boolean isArrear = isHaveArrear(con,rdid,centerRule);
			boolean isOverBook = isHaveOverBook(con,rdid,centerRule);

			if(!isCountEnable || !isArrear || !isOverBook) 
			{
				processF = "false";
				suc = 1;
			}
		}
		message = wrapCenterMsg();
		message += "<PROCESSFLAG>" + processF + "</PROCESSFLAG>\n";

		return message;
	}



	/**
	 * Counts the reader's center loans whose returndate is before today. The overborrow flag from
	 * the rule decides the outcome: when it is "1", overdue books only produce a warning; any
	 * other value, including a missing rule, blocks lending. Any exception, such as a non-numeric
	 * count, adds 106-host and returns false.
	 */
	public boolean isHaveOverBook(Connection con,String rdid,String centerRule)//是否有逾期图书？
	{
		String overBorrowSQL = "";
		
		boolean ret = true;
		overBorrowSQL = "SELECT overborrow FROM p_centerloan WHERE c_ruleno='" + sqlText(centerRule) + "'";
		String isOverBorrow = "";

		try
		{
			
			isOverBorrow = DbUtil.sqlSELECT(con,overBorrowSQL);
		// Both sides are formatted as YYYY-MM-DD, so text order matches date order and only whole
		// past days count. A null returndate is replaced by SYSDATE and therefore never counts as
		// overdue.
		String overCenterSQL = "SELECT count(rdid) num from center_loanwork where rdid ='" +
			 sqlText(rdid) + "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end,'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
			String overCenterStr = DbUtil.sqlSELECT(con,overCenterSQL);
			overCenterStr = overCenterStr.trim();
			int overCount = 0;
			// The "-1" no-row marker and an empty result both count as zero overdue loans.
			if(!overCenterStr.equals("-1") && overCenterStr.length() != 0)
			{
				overCount = Integer.parseInt(overCenterStr);
			}

			if(overCount > 0)
			{
				// Example: with 2 overdue loans and overborrow "1", only the 108_host warning is
				// added and the result stays true. With overborrow "0", the "return first" text is
				// added and the result is false.
				if(isOverBorrow.equals("1"))
				{
					addCenterMsg("108_host","读者在分中心借出有" + "[" + overCount + "]册文献过期！");
					
				}
				else
				{
					addCenterMsg("108_host","读者在分中心借出有" + "[" + overCount + "]册文献过期，请先还回！");
					ret = false;
				
				}
			}
		}
		catch(Exception e)
		{
			addCenterMsg("106-host","读者分中心借出过期检查错误！");
			ret = false;
		}

		return ret;



	}//end of isHaveOverBook(Connection,String,String)

	/**
	 * Compares the reader's unpaid fees (paysign 0, summed and taken as an absolute value) with
	 * maxduty from the rule. A maxduty of 0 means there is no cap. Examples: arrears 12.5 with
	 * limit 10 gives 203_host and false; arrears 5 with limit 10 gives the 202_host note and true;
	 * arrears of exactly 10 with limit 10 add no message and return true.
	 */
	public boolean isHaveArrear(Connection con,String rdid,String centerRule)//读者是否有欠款？
	{
		String arrearSQL = "select sum(fee) from fin_center_host where rdid='" + sqlText(rdid) + "' and paysign=0";
		String arrearLendSQL = "";
		
		double rdArrear = 0;
		double canLendMoney = 0;

		boolean ret = true;


		arrearLendSQL = "select maxduty from p_centerloan where c_ruleno='" + sqlText(centerRule) + "'";


		try
		{
			
			String arrearStr = DbUtil.sqlSELECT(con,arrearSQL);
			// Both queries run before any parsing, and an empty result from either leaves its
			// value at 0.
			String arrearLend = DbUtil.sqlSELECT(con,arrearLendSQL);
			arrearStr = arrearStr.trim();
			arrearLend = arrearLend.trim();

			

			if(arrearStr.length() != 0)
			{
				rdArrear = Double.parseDouble(arrearStr);

				rdArrear = Math.abs(rdArrear);
				
				
			}
			if(arrearLend.length() != 0)
			{
				canLendMoney = Double.parseDouble(arrearLend);

				
			}
			if(rdArrear > canLendMoney && canLendMoney != 0)
			{
				addCenterMsg("203_host","[" + rdid + "]读者在分中心借阅欠款" + rdArrear + " 元，已超过欠款可借限额: " + canLendMoney + " 元，请先交付！");
				ret = false;
				
			}
			if( rdArrear > 0 && ( rdArrear < canLendMoney || canLendMoney == 0 ) )
			{
				addCenterMsg("202_host","[" + rdid + "]读者在分中心借阅欠款额为: " + rdArrear + " 元！");
				
			}
			
		}
		catch(Exception e)
		{
			addCenterMsg("205_host","读者在分中心欠款检查发生错误！");
			ret = false;
		}

		return ret;

	}//end of isHaveArrear(Connection,String,String)


	/**
	 * Same unpaid-fee sum as isHaveArrear but without any limit. It returns the absolute value, or
	 * 0 when there is no result or an error, and on error it adds 108_HOST.
	 */
	public double getArrear(Connection con,String rdid)
	{
		String arrearSQL = "select sum(fee) from fin_center_host where rdid='" + sqlText(rdid) + "' and paysign=0";
		String arrearLendSQL = "";
		
		double rdArrear = 0;

		boolean ret = true;



		try
		{
			
			String arrearStr = DbUtil.sqlSELECT(con,arrearSQL);
			arrearStr = arrearStr.trim();
			
			if(arrearStr.length() != 0)
			{
				rdArrear = Double.parseDouble(arrearStr);

				rdArrear = Math.abs(rdArrear);
				
				
			}
			
		}
		catch(Exception e)
		{
			addCenterMsg("108_HOST","读者在分中心欠款检查发生错误！");
		}

		return rdArrear;
	}


	/**
	 * Compares the reader's number of rows in center_loanwork with loannum from the rule, where 0
	 * means unlimited. Example: with a limit of 5 and 5 books out, it adds 206_host and returns
	 * false. With 3 books out, it adds only the 207_host count note. An exception adds 109 but
	 * leaves the result true.
	 */
	public boolean isLendCountEnable(Connection con,String rdid,String centerRule)//是否可借？
	{
		
		String maxLoanSQL = "";
		String maxCenterLoanSQL = "";
		String lendBookSQL = "";
		
		boolean ret = true;
		
		maxCenterLoanSQL = "select loannum from p_centerloan where c_ruleno='" + sqlText(centerRule) + "'";

		try
		{
			int maxCenterLoanNum = 0;
			String maxCenterLoanStr = DbUtil.sqlSELECT(con,maxCenterLoanSQL);
			maxCenterLoanStr = maxCenterLoanStr.trim();
			if(!maxCenterLoanStr.equals("-1") && maxCenterLoanStr.length() != 0)
			{
				maxCenterLoanNum = Integer.parseInt(maxCenterLoanStr);
			}
			String lendCenterSQL = "select count(rdid) from center_loanwork where rdid='" + sqlText(rdid) + "'";
			String lendCenterStr = DbUtil.sqlSELECT(con,lendCenterSQL);
			lendCenterStr = lendCenterStr.trim();
			int lendCenterNum = 0;
			if(!lendCenterStr.equals("-1") && lendCenterStr.length() != 0)
			{
				lendCenterNum = Integer.parseInt(lendCenterStr);
			}

			if( lendCenterNum >= maxCenterLoanNum && maxCenterLoanNum != 0 )
			{
				addCenterMsg("206_host","读者在分中心文献已借数[" + lendCenterNum + "]册.已达到最大可借数[" + maxCenterLoanNum + "]册，不能继续外借！" );
				ret = false;
			}
			// The count note is added when 0 < count < limit, or when the limit is 0 (for any
			// count, even 0). With a nonzero limit and no loans, no note is added.
			if( (lendCenterNum > 0 && lendCenterNum < maxCenterLoanNum ) || (lendCenterNum >= maxCenterLoanNum && maxCenterLoanNum == 0) )
			{
				addCenterMsg("207_host","读者在分中心借阅数共计[" + lendCenterNum + "]册.");
			}
		}
		catch(Exception e)
		{

			addCenterMsg("109","借书操作出现错误，原因：" + e.toString());
		}
		return ret;

	}//end of isLendCountEnable(Connection,String,String)


	/**
	 * Works in stages and returns as soon as a stage fails. First, the holding row for the barcode
	 * must exist, have at least four fields, and have state 2. Next, the p_localloan row for
	 * libCode is read; if it is missing, a note is added but lending is still allowed. If pass is
	 * "0", the service is off. Otherwise the book's curlocal and cirtype must each appear in the
	 * semicolon-separated liblocal and booktype lists.
	 */
	public boolean isCanLendLocal(Connection con,String libCode,String barcode)//是否可借？
	{
		
		String holdingSql = "select bookrecno,curlocal,cirtype,state from holding where barcode='" + sqlText(barcode) + "'";
		
		boolean ret = true;
		String bookrecno = "";
		String curlocal = "";
		String cirtype = "";
		String state = "";
		// Labels for holding states 1 to 9, indexed by state-1. State 10 has its own label in the
		// message below.
		String[] bookState={"编目","在馆","借出","丢失","剔除","交换","赠送","装订","其它"};
		try
		{
			String holding = DbUtil.sqlSELECT(con,holdingSql);

			holding = holding.trim();

			if( holding.length() == 0 || holding.equals("-1") )
			{
				addCenterMsg("201","本馆没有条码号为 [" + barcode + "] 的文献！"); 
				
				ret = false;
				return ret;
			}
			else
			{
				String[] holdArray = holding.split("]]");

				// Fields are bookrecno, curlocal, cirtype and state, in select order. Fewer than
				// four fields are treated as a faulty holding record.
				if(holdArray.length > 3)
				{
					bookrecno = holdArray[0];
					if(bookrecno == null)
					{
						bookrecno = "";
					}

					curlocal = holdArray[1];
					if(curlocal == null)
					{
						curlocal = "";
					}

					cirtype = holdArray[2];
					if(cirtype == null)
					{
						cirtype = "";
					}

					state = holdArray[3];
					if(state == null)
					{
						state = "";
					}

					bookrecno = bookrecno.trim();
					curlocal = curlocal.trim();
					cirtype = cirtype.trim();
					state = state.trim();

					// stateNum starts at 1. An empty state skips the state test entirely, while
					// non-numeric text keeps 1 and is therefore rejected with the first label.
					int stateNum = 1;
					if(state.length() != 0)
					{
						try
						{
							 stateNum = Integer.parseInt(state);
						}
						catch(Exception e)
						{

						}

						if(stateNum != 2)//非在馆状态
						{
							addCenterMsg("201_LOCAL","条码号为 [" + barcode + "] 的文献处于" + (stateNum == 10?"预借":bookState[stateNum-1]) + " 状态，拒绝外借！"); 
						
							ret = false;
							return ret;
						}
					}

				}
				else
				{
					addCenterMsg("201_LOCAL","本馆没有条码号为 [" + barcode + "] 的文献馆藏信息有误，拒绝外借！"); 
						
					ret = false;
					return ret;
				}
			}//end of have holding 

			String localLoanSQL = "select liblocal,booktype,pass from p_localloan where libcode='" + sqlText(libCode) + "'";

			String localLoan = DbUtil.sqlSELECT(con,localLoanSQL);
			localLoan = localLoan.trim();
			// When no parameters are set, the method returns the current ret, which is still true
			// at this point, so lending goes ahead.
			if(localLoan.equals("-1") || localLoan.length() == 0)
			{
				addCenterMsg("202_LOCAL","本馆没有设置分中心外借限制参数！"); 
						
				return ret;
			}

			String[] loan = localLoan.split("]]");

			String libLocal = "";
			String bookType = "";
			String pass = "";

			// With fewer than three fields, the whole rule block is skipped and ret stays true.
			if(loan.length > 2)
			{
				libLocal = loan[0];
				if(libLocal == null)
				{
					libLocal = "";
				}

				
				bookType = loan[1];
				
				if(bookType == null)
				{
					bookType = "";
				}

				pass = loan[2];

				// Example: liblocal "A;B" with curlocal "B" sets localCanLend. An empty list
				// leaves the flag false, so the book is rejected, and both 204 and 205 can be
				// added together.
				if(!pass.equals("0"))//允许
				{
					boolean localCanLend = false,typeCanLend = false;

					if(libLocal.length() > 0)
					{
						String[] localArray = libLocal.split(";");
						if(localArray.length > 0)
						{
							for(int i = 0; i < localArray.length; i++)
							{
								if(curlocal.equals(localArray[i]))
								{
									localCanLend = true;
									break;
								}
							}
						}
					}

					if(bookType.length() > 0)
					{
										
						String[] typeArray = bookType.split(";");
						if(typeArray.length > 0)
						{
							for(int i = 0; i < typeArray.length; i++)
							{
								if(cirtype.equals(typeArray[i]))
								{
									typeCanLend = true;
									break;
								}
							}
						}
					}

					if(!localCanLend)
					{
						addCenterMsg("204_LOCAL","本馆规则不允许馆藏地点 [" + curlocal + "] 的文献外借！" );
						ret = false;
					}
					if(!typeCanLend)
					{
						addCenterMsg("205_LOCAL","本馆规则不允许文献流通类型 [" + cirtype + "] 的文献外借！" );
						ret = false;
					}	
				}
				else
				{
					addCenterMsg("203_local","本馆没有开通分中心外借服务！" ); 
					ret = false;
					
				}
			}//loan[] length
			
		}//outer try
		catch(Exception e)
		{
			addCenterMsg("201_LOCAL_ERROR","发生错误：" + e.toString()); 
						
			ret = false;
		}

		return ret;

	}//end of isCanLendLocal



	/**
	 * Rejects the barcode if center_loanwork already holds any row for it, or if center_holding
	 * has state "0". hostHandleLend sets state 0 when it lends, and hostHandleBook sets 2 to 5
	 * afterwards. When there is no holding row the result is not "0", so that test passes.
	 */
	public boolean isCanLendHost(Connection con,String barCode)//是否可借？
	{
		
		String isLoanSql = "select count(*) from center_loanwork where barcode='" + sqlText(barCode) + "'";
		String holdingSql = "select state from center_holding where barcode='" + sqlText(barCode) + "'";
		
		boolean ret = true;
		String bookrecno = "";
		String curlocal = "";
		String cirtype = "";
		String state = "";
		String[] bookState={"在馆","借出"};
		try
		{
			String isLoan = DbUtil.sqlSELECT(con,isLoanSql);
			String isHold = DbUtil.sqlSELECT(con,holdingSql);

			isLoan = isLoan.trim();
			isHold = isHold.trim();

			if( !isLoan.equals("0") )
			{
				addCenterMsg("201_HOST","分中心流通记录已经有条码号为 [" + barCode + "] 的文献，如果条码有重，请将要外借的文献进行条码置换处理！"); 
				
				ret = false;
			}

			if( isHold.equals("0") )
			{
				addCenterMsg("202_HOST","分中心流通条码号为 [" + barCode + "] 的文献处于借出状态！"); 
				ret = false;
			}
			
		}//outer try
		catch(Exception e)
		{
			addCenterMsg("201_HOST","发生错误：" + e.toString()); 
						
			ret = false;
		}
		return ret;
	}


	/**
	 * Static and does not touch the message list. Only a count of exactly "1" returns true, and
	 * any exception returns false.
	 */
	public static boolean isExistBarcode(Connection con,String barcode,boolean isHost)
	{
		String bookSql = "select count(*) from holding where barcode='" + sqlText(barcode) + "'";

		if(isHost)
		{
			bookSql = "select count(*) from center_holding where barcode='" + sqlText(barcode) + "'";
		}


		boolean ret = false;

		try
		{
			String bookNum = DbUtil.sqlSELECT(con,bookSql);
			if(bookNum.trim().equals("1"))
			{
				ret = true;
			}
		}
		catch(Exception e)
		{
		}

		return ret;
	}//end of isExistBarcode()





	/**
	 * Reads the loan's returndate (the due date) for the barcode. When there is no row or the date
	 * is null, the current time is used, which gives zero days. When at least one whole day is
	 * overdue, it multiplies the daily fine overfee by the days and caps the result at maxfee.
	 * Example: 0.1 per day for 12 days gives 1.2, capped to 1.0 by a maxfee of 1. Exceptions are
	 * swallowed and the amount computed so far is returned.
	 */
	public double timeOverFee(Connection con,String barCode,String title,String centerRule)
	{
		PreparedStatement stmt = null;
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
		long nowTime = 0;


		String returnDateSQL = "select returndate from center_loanwork where barcode=?";
		

		try
		{
			stmt = con.prepareStatement(returnDateSQL);
			stmt.setString(1, barCode);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				returnDate = rs.getTimestamp("returndate");
				
			}


			if(returnDate == null)
			{
				returnTime = System.currentTimeMillis();//now
			}
			else//date exist, check
			{
				returnTime = returnDate.getTime();
			}
			nowTime = System.currentTimeMillis();

			// The long overload uses integer division, so 1.9 days counts as 1. A due date in the
			// future gives zero or a negative number, so no fine is charged.
			int dateNum = getDaysInRange(returnTime,nowTime);//int days
				
			if(dateNum >= 1)//超期天数
			{
				String overFeeSQL = "select overfee,maxfee from p_centerloan where c_ruleno='" + sqlText(centerRule) + "'";
				String overFeeStr = DbUtil.sqlSELECT(con,overFeeSQL);
				if(overFeeStr.length() == 0 || overFeeStr.equals("-1" ))
				{
				addCenterMsg("203_HOST","提取分中心流通参数失败，系统没有设置！"); 
				}
				else//overFeeStr is OK
				{
					// Fields are overfee then maxfee, in select order.
					String[] overFeeArray = overFeeStr.split("]]");

					if(overFeeArray.length > 0)
					{
						overFee = overFeeArray[0];
						if(overFee == null)
						{
							overFee = "";
						}
						overFee = overFee.trim();
						if(overFee.length() != 0)
						{
							overF = Double.parseDouble(overFee);
							
						}
					}
					else
					{
				addCenterMsg("201_HOST","提取分中心规则参数〔过期日罚〕失败，系统没有设置！"); 
					}

					if(overFeeArray.length > 1)
					{
						maxFee = overFeeArray[1];
						if(maxFee == null)
						{
							maxFee = "";
						}
						maxFee = maxFee.trim();
						if(maxFee.length() != 0)
						{
							maxF = Double.parseDouble(maxFee);
						
						}
					}
					else
					{
					addCenterMsg("201B_HOST","提取分中心规则参数〔过期最高罚款额度〕失败，系统没有设置！"); 
					}



					// A daily fine of 0 only adds a note. A negative value is reported as a
					// missing parameter, and in both cases the fine stays 0.
					if(overF > 0 )
					{
						
						totalFee = overF * dateNum;

						if(totalFee > maxF)
						{
							totalFee = maxF;
						}

						
					addCenterMsg("201_FIN_HOST","《" + title + "》超期" + dateNum + "天，罚款" + totalFee + "元！"); 
					}
					else if(overF == 0)
					{
						addCenterMsg("201C_HOST","过期日罚为0！"); 
							
					}
					else
					{
				addCenterMsg("201C_HOST","提取分中心流通参数〔过期日罚〕失败，系统没有设置！"); 
							
					}

				}
			}


		}
		catch(Exception e)
		{

			
		}
		finally
		{
			try
			{
				rs.close();
				stmt.close();
				
			}
			catch(Exception e)
			{
			}
		}


		return totalFee;

	}


	/**
	 * Handles fun 2 (return), 3 (renew), 4 (lost) and 5 (damaged) for a center loan. It reads the
	 * loan and holding rows, sets the holding state (except for renew), records any overdue fine
	 * as unpaid, then renews or deletes the loan. It then reruns the overdue and arrear checks for
	 * the reply. The reply adds AMERCEMENT with the fine and BOOKPRICE, which is "0" unless a
	 * holding row gave a price.
	 */
	public String hostHandleBook(Connection con,String barCode,String admin,String IPaddress,String curLib,String curLocal,int fun)
	{
		
		String loanSql = "select rdid,rdlibcode,title,ruleno,loancount from center_loanwork where barcode='" + sqlText(barCode) + "'";
		String holdSql = "select bookrecno,orglib,price from center_holding where barcode='" + sqlText(barCode) + "' and rownum=1";
		
		String handle = "true";
		
		String bookPrice = "0";
		String state = "";

		String message = "";


		double fee = 0;

		if( fun == 2 )//还回处理
		{
			// The holding state digit written to center_holding is the same number as fun for 2 to
			// 5.
			state = "2";
		}
		else if ( fun == 3 )//续借处理
		{
			state = "3";
			
		}
		else if ( fun == 4 )//丢书处理
		{
			state = "4";
		}
		else if ( fun == 5 )//污损处理
		{
			state = "5";
		}


		try
		{
			String loan = DbUtil.sqlSELECT(con,loanSql);
			String hold = DbUtil.sqlSELECT(con,holdSql);

			if(loan.trim().length() == 0 )
			{
				
				addCenterMsg("202_HOST","分中心流通外借记录没有条码号为 [" + barCode + "] 的文献！"); 
				
				handle = "false";
			}
			else
			{
				String bookrecno = "";
				String orglib = "";
				String price = "";


				if(hold.length() == 0)
				{
					addCenterMsg("203_HOST","分中心临时馆藏库没有条码号为 [" + barCode + "] 的文献！"); 
				}
				else
				{
					String[] holdArray = hold.split("]]");

					if(holdArray.length > 2)
					{
						bookrecno = holdArray[0];
						orglib = holdArray[1];
						price = holdArray[2];

						bookPrice = price;
					}
					else
					{
						addCenterMsg("203_HOST","分中心馆藏库没有条码号为 [" + barCode + "] 文献的价格信息！"); 
					}

					//更新馆藏状态
					String changeStateSql = "update center_holding set state=" + state + ",curlib='" + sqlText(curLib) + "',curlocal='" + sqlText(curLocal) + "' " +
						"where barcode='" + sqlText(barCode) + "'";

					
					// For renewal the state is only changed after the renewal update succeeds.
					if( fun != 3 )//续借时在续借成功后更新
					{
						try
						{
							DbUtil.doDML(con,changeStateSql,"oneDML");
						}
						catch(Exception e)
						{

						}
					}


				}
				String rdid = "",rdlibcode = "",title = "",ruleno = "",loancount = "";
				// Loan fields are rdid, rdlibcode, title, ruleno and loancount, in select order.
				// Missing trailing fields stay empty.
				String[] loanArray = loan.split("]]");

				if(loanArray.length > 0)
				{
					rdid = loanArray[0];
				}
				if(loanArray.length > 1)
				{
					rdlibcode = loanArray[1];
				}
				if(loanArray.length > 2)
				{
					title = loanArray[2];
				}
				if(loanArray.length > 3)
				{
					ruleno = loanArray[3];
				}
				if(loanArray.length > 4)
				{
					loancount = loanArray[4];
				}


				// The fine must be computed before the loan row is renewed or deleted, because
				// timeOverFee reads returndate from that row. Deleting first would make it find no
				// row and charge nothing.
				fee = timeOverFee(con,barCode,title,ruleno);

				if( fee > 0 )
				{

					
					// Stores the fine as unpaid (paysign 0) with feetype '201'. hostHandleFinance
					// fun 2 later marks these rows paid, and isHaveArrear sums them.
					String feeSql = "insert into fin_center_host (rdid,rdlibcode,feetype,fee,regtime,regman,reglib,orglib,barcode,bookrecno,paysign)" +
						" values ('" + 
						sqlText(rdid) + "','" + sqlText(rdlibcode) + "','201'," +
						fee + ",SYSDATE,'" + sqlText(admin) + "','" + sqlText(curLib) + "','" + sqlText(orglib) + "','" + sqlText(barCode) + "','" + sqlText(bookrecno) + "',0)" ;

					try
					{
						String finRet = DbUtil.doDML(con,feeSql,"oneDML");
						if(!finRet.equals("-1"))//success
						{
							addCenterMsg("200_FIN_HOST","分中心文献 《" + title + "》 超期罚款 " + fee + " 元，登记完成！" ); 

							CenterUtil.hostLog(con,"90501",curLib,admin,IPaddress,"",0,rdid,fee + "","");
							

						}
						else
						{
							addCenterMsg("202_HOST_ERROR","分中心文献 《" + title + "》 超期罚款 " + fee + " 元，登记失败！" ); 
						}
					}
					catch(Exception e)
					{
						addCenterMsg("202_HOST_ERROR","分中心文献超期罚款失败，原因：" + e.toString() ); 
					}





				}// fee>0


				//处理续借
				if(fun == 3)
				{
					
					// The renewal limit and loan period come from the loan's own rule. The period
					// defaults to 30 days when the rule is missing.
					String ruleSql = "select renewnum,borrowdate from p_centerloan where c_ruleno='" + sqlText(ruleno) + "'";
					String ruleStr = DbUtil.sqlSELECT(con,ruleSql);

					int num = 0,loanNum = 0;
					String numStr = "";
					String borrow = "30";
					if(ruleStr.trim().length() != 0)
					{
						String[] ruleArray = ruleStr.split("]]");

						if(ruleArray.length > 0)
						{
							numStr = ruleArray[0];
						}
						if(ruleArray.length > 1)
						{
							borrow = ruleArray[1];
						}

						try
						{
							num = Integer.parseInt(numStr);
						}
						catch(Exception e)
						{
						}



					}
					
					
					if(loancount.trim().length() != 0)
					{
						loanNum = Integer.parseInt(loancount);
					}
					// Example: with renewnum 2 and loancount 2 the renewal is refused. A renewnum
					// of 0 or one that cannot be parsed means unlimited renewals.
					if(loanNum >= num && num != 0)
					{
						addCenterMsg("301_HOST","分中心文献 《" + title + "》 续借次数达到分中心流通规则可续借次数最大值 " + num + " ，拒绝续借处理！" ); 
						handle = "false";
						
					}
					else//续借
					{
						try
						{
							// Adds the loan period to the current returndate rather than to today,
							// e.g. a book due on the 10th moves to the 10th plus 30 days. It also
							// sets duedate to now and increments the loancount that the limit
							// above compares.
							String renewSql = "update center_loanwork set loancount=loancount+1,duedate=SYSDATE,returndate=returndate+" + borrow + " " +
								"where barcode='" + sqlText(barCode) + "'";
							String changeStateSql = "update center_holding set state=" + state + ",curlib='" + sqlText(curLib) + "',curlocal='" + sqlText(curLocal) + "' " +
								"where barcode='" + sqlText(barCode) + "'";
							
							String renewRet = DbUtil.doDML(con,renewSql,"oneDML");
							if(!renewRet.equals("-1"))//success
							{
								CenterUtil.hostLog(con,"90403",curLib,admin,IPaddress,"",0,rdid,barCode,"");
								addCenterMsg("303_HOST","分中心文献 《" + title + "》 续借处理成功！" ); 
								DbUtil.doDML(con,changeStateSql,"oneDML");

							}
							else
							{
								addCenterMsg("303_HOST","分中心文献 《" + title + "》 续借处理失败！" ); 
								handle = "false";
							}
						}
						catch(Exception e)
						{
							addCenterMsg("303_HOST","分中心文献 《" + title + "》 续借处理失败！原因：" + e.toString() ); 
							handle = "false";
						}
						
					}

				}//if 续借end






				// Return, lost and damaged all end the loan by deleting its center_loanwork row.
				// Each action has its own text and log type.
				if(fun == 2 || fun == 4 || fun == 5)
				{	
					String delLoanSql = "delete from center_loanwork where barcode='" + sqlText(barCode) + "'";
					String doAction = "";
					String logType = "";
					if( fun == 2 )//还回处理
					{
						doAction = "还回处理";
						logType = "90402";
					}
					if( fun == 4 )//丢书处理
					{
						doAction = "丢书处理";
						logType = "90404";
					}
					if( fun == 5 )//污损处理
					{
						doAction = "污损处理";
						logType = "90405";
					}
					
					try
					{
						String delRet = DbUtil.doDML(con,delLoanSql,"oneDML");
						
						if(!delRet.equals("-1"))//success
						{
							addCenterMsg("200_HOST","分中心外借文献 《" + title + "》 " + doAction + "成功！" ); 

							CenterUtil.hostLog(con,logType,curLib,admin,IPaddress,"",0,rdid,barCode,"");
							

						}
						else
						{
							addCenterMsg("200_HOST","分中心外借文献 《" + title + "》 " + doAction + "失败！" ); 
							handle = "false";
						}
					}
					catch(Exception e)
					{
						addCenterMsg("200_HOST_ERROR","分中心外借文献 《" + title + "》 " + doAction + "失败！原因：" + e.toString() ); 
						handle = "false";
					}	
				}

				// Reruns the checks only to add the reader's remaining overdue and arrear status
				// to the reply; their boolean results are ignored.
				isHaveOverBook(con,rdid,ruleno);
				isHaveArrear(con,rdid,ruleno);

				if( fun == 4 || fun == 5 )
				{
					addCenterMsg("200_HOST_FIN","分中心文献 《" + title + "》 单册价格为 " + bookPrice + " 元！" ); 
				}


			}
		}
		catch(Exception e)
		{
			addCenterMsg("200_HOST_ERROR","分中心文献处理失败！原因：" + e.toString() ); 
			handle = "false";
		}
		StringBuffer msgBuff = new StringBuffer();
		msgBuff.append(wrapCenterMsg());
		msgBuff.append("<PROCESSFLAG>" + handle + "</PROCESSFLAG>\n");
		msgBuff.append("<AMERCEMENT>" + fee + "</AMERCEMENT>\n");
		msgBuff.append("<BOOKPRICE>" + bookPrice + "</BOOKPRICE>\n");

		return msgBuff.toString();
	 
	}//end of hostHandleBook()

	/**
	 * Settles money for a reader. For fun 2, every unpaid fee row of the reader is marked paid.
	 * For fun 4 and 5, a compensation row of bookFee is inserted as unpaid (paySign 0) or paid
	 * (paySign 1); when paying with amerceFee > 0, the outstanding fines are marked paid first.
	 * The reply always reports AMERCEMENT 0 and BOOKPRICE "0".
	 */
	public String hostHandleFinance(Connection con,String rdid,String centerRule,String rdlibcode,String barCode,String admin,String IPaddress,String curLib,String curLocal,double bookFee,double amerceFee,int fun,int paySign)
	{
		
		String handle = "true";
		
		String bookPrice = "0";
		String state = "";

		String message = "";

		String handleName = "";


		double fee = 0;

		String finType = "";

		if( fun == 2 )//还回处理
		{
			finType = "201";//amerce
			handleName = "过期罚款交付";
		}
		else if ( fun == 4 )//丢书处理
		{
			finType = "203";//lost book
			handleName = "丢书罚款交付";
		}
		else if ( fun == 5 )//污损处理
		{
			finType = "202";//damaged book
			handleName = "污损罚款交付";
		}


		try
		{
			// If this lookup fails, orglib and bookrecno stay empty and the fee row is still
			// written.
			String bookSql = "select orglib,bookrecno from center_holding where barcode='" + sqlText(barCode) + "'"; 
			String bookStr = "";
			String orglib = "";
			String bookrecno = "";
			try
			{
				bookStr = DbUtil.sqlSELECT(con,bookSql);
			
				if(bookStr.trim().length() != 0)
				{
					String[] bookArray = bookStr.split("]]");

					if(bookArray.length > 0)
					{
						orglib = bookArray[0];
					}
					if(bookArray.length > 1)
					{
						bookrecno = bookArray[1];
					}
				}
			}
			catch(Exception error)
			{
				
			}
			if( fun == 2 )//还回过期罚款处理
			{
				// Marks every unpaid row for the reader, not only those for this barcode, and sets
				// regtime to the payment time.
				String updAmerceSql = "update fin_center_host set paysign=1,regtime=SYSDATE where rdid='" + sqlText(rdid) + "' and paysign=0";
				try
				{
					String amerceRet = DbUtil.doDML(con,updAmerceSql,"oneDML");
					if(!amerceRet.equals("-1"))//success
					{
						addCenterMsg("200_FIN_HOST","罚款 " + amerceFee + " 元，交付成功！" ); 
						CenterUtil.hostLog(con,"90504",curLib,admin,IPaddress,"",0,rdid,barCode,amerceFee + "");
						

					}
					else
					{
						addCenterMsg("200_FIN_HOST","罚款 " + amerceFee + " 元，交付失败！" ); 
						handle = "false";
					}
				}
				catch(Exception error)
				{
					addCenterMsg("200_HOST_ERROR","罚款处理失败！原因：" + error.toString() ); 
					handle = "false";
				}

					

			}
			if( fun == 4 || fun == 5)//丢书,污损赔款处理
			{
				String payOffSql = "insert into fin_center_host (rdid,rdlibcode,feetype,fee,regtime,regman,reglib,orglib,barcode,bookrecno,paysign)" +
					" values ('" + 
					sqlText(rdid) + "','" + sqlText(rdlibcode) + "','" + finType + "'," +
					bookFee + ",SYSDATE,'" + sqlText(admin) + "','" + sqlText(curLib) + "','" + sqlText(orglib) + "','" + sqlText(barCode) + "','" + sqlText(bookrecno) + "',0)" ;
					//0 for paysign

				String payOnSql = "insert into fin_center_host (rdid,rdlibcode,feetype,fee,regtime,regman,reglib,orglib,barcode,bookrecno,paysign)" +
					" values ('" + 
					sqlText(rdid) + "','" + sqlText(rdlibcode) + "','" + finType + "'," +
					bookFee + ",SYSDATE,'" + sqlText(admin) + "','" + sqlText(curLib) + "','" + sqlText(orglib) + "','" + sqlText(barCode) + "','" + sqlText(bookrecno) + "',1)" ;
					//1 for paysign

				String totalSql = "";

				String mod = "";

				String logType = "";
				String payFlag = "";


				// finType and handleName come from fun, and payFlag is only filled for the unpaid
				// case. The paid branch's message therefore shows handleName alone.
				if(paySign == 0)//insert into FIN with paysign = 0
				{
					totalSql = payOffSql;
					mod = "oneDML";
					payFlag = "登记";
					if( fun == 4 )
					{
						logType = "90503";
					}
					if( fun == 5 )
					{
						logType = "90502";
					}
				}
				else//insert into FIN with paysign = 1
				{
					totalSql = payOnSql;
					mod = "oneDML";

					if( fun == 4 )
					{
						logType = "90506";
					}
					if( fun == 5 )
					{
						logType = "90505";
					}
				}
				try
				{
					// Outstanding fines are settled before the new row is inserted. An update
					// failure clears the flag, but the compensation insert still runs.
					if(paySign == 1)//is in pay amerceFee status
					{
						if(amerceFee > 0)
						{
							String updAmerceSql = "update fin_center_host set paysign=1,regtime=SYSDATE where rdid='" + sqlText(rdid) + "' and paysign=0";
							String amerceRet = DbUtil.doDML(con,updAmerceSql,"oneDML");
							if(!amerceRet.equals("-1"))//success
							{
								addCenterMsg("205_FIN_HOST","读者欠款 " + amerceFee + " 元，交付罚款成功！" ); 
								CenterUtil.hostLog(con,"90504",curLib,admin,IPaddress,"",0,rdid,barCode,amerceFee + "");
								

							}
							else
							{
								addCenterMsg("205_FIN_HOST","读者欠款 " + amerceFee + " 元，交付罚款失败！" ); 
								handle = "false";
							}
						}
					}
				

					String finRet = DbUtil.doDML(con,totalSql,mod);
					if(!finRet.equals("-1"))//success
					{
						addCenterMsg("200_FIN_HOST","财经费用 " + bookFee + " 元，" + handleName + payFlag + "成功！" ); 
						CenterUtil.hostLog(con,logType,curLib,admin,IPaddress,"",0,rdid,barCode,bookFee + "");
						

					}
					else
					{
						addCenterMsg("200_FIN_HOST","财经费用 " + bookFee + " 元，" + handleName + payFlag + "失败！" ); 
						handle = "false";
					}
					
				}
				catch(Exception error)
				{
					addCenterMsg("205_HOST_ERROR","财经费用交付罚款失败！" ); 
					handle = "false";
				}


				
			}


			

			isHaveOverBook(con,rdid,centerRule);
			isHaveArrear(con,rdid,centerRule);

			

		}
		catch(Exception error)
		{
			addCenterMsg("205_HOST_ERROR","财经费用交付罚款失败！原因：" + error.toString() ); 
			handle = "false";
		}
		StringBuffer msgBuff = new StringBuffer();
		msgBuff.append(wrapCenterMsg());
		msgBuff.append("<PROCESSFLAG>" + handle + "</PROCESSFLAG>\n");
		msgBuff.append("<AMERCEMENT>" + fee + "</AMERCEMENT>\n");
		msgBuff.append("<BOOKPRICE>" + bookPrice + "</BOOKPRICE>\n");

		return msgBuff.toString();
	 
	}

	/**
	 * Lends a book through the center. It inserts a center_loanwork row with loancount 0, duedate
	 * now and returndate now plus the rule's borrowdate (30 days by default). It then makes sure a
	 * center_holding row exists in state 0, logs the lend, and appends the reader's loan count.
	 * The reply contains only PROCESSFLAG and the messages.
	 */
	public String hostHandleLend(Connection con,String rdid,
										String rdlibcode,
										String rdlibname,
										String liblocalname,
										String booklibname,
						String barcode,String centerRule,String bookrecno,String title,String attachment,String isbn,
						String publisher,String pubdate,String author,
						String classno,String price,String orglib,String orglocal,String curlib,String curlocal,
						String userID,String userLibCode,String ipAddress)
	{
		
		String borrowDateSql = "select borrowdate from p_centerloan where c_ruleno='" + sqlText(centerRule.trim()) + "'";
		String borrowDateNum = "30";
		String borrowDateStr = "";
		String handle = "true";

		String message = "";

		try
		{
			borrowDateStr = DbUtil.sqlSELECT(con,borrowDateSql);

			borrowDateStr = borrowDateStr.trim();
			// A missing rule or a result of "-1" keeps the 30-day default.
			if(!borrowDateStr.equals("-1") && borrowDateStr.length() != 0)
			{
				borrowDateNum = borrowDateStr;
			}

			// borrowDateNum is written unquoted, so the database adds that many days to SYSDATE.
			// returndate is the date that isHaveOverBook and timeOverFee treat as due.
			String insertSql = "insert into center_loanwork " +
					"(rdid,rdlibcode,rdlibname,liblocalname,booklibname," +
					"barcode,title,loancount,loandate,returndate,duedate,ruleno,attachment) values (" + 
					"'" + sqlText(rdid) + "','" + sqlText(rdlibcode) + "','" + sqlText(rdlibname) + "','" + sqlText(liblocalname) + "','" + sqlText(booklibname) + "',"
			        + "'" + sqlText(barcode) + "','" + sqlText(title) + "',0,SYSDATE,"
					+ "SYSDATE+" + borrowDateNum + ","
					+ "SYSDATE,'" + sqlText(centerRule) + "',0)"; 

			String isLended = DbUtil.doDML(con,insertSql,"oneDML");
			if(isLended.equals("-1"))
			{
				addCenterMsg("201_HOST","分中心文献《" + title + "》借出处理失败！" ); 
				handle = "false";
			}
			else
			{
				
				// Discards messages queued earlier on this instance, such as those from a
				// preceding hostExcuteCheck, so the reply reports only the lend outcome and what
				// follows.
				vCenterMsg.clear();
				String haveHoldSql = "select count(*) from center_holding where barcode='" + sqlText(barcode) + "'";
				String haveHold = DbUtil.sqlSELECT(con,haveHoldSql);

				// An existing holding row is reused and reset to state 0, which isCanLendHost
				// reads as lent out.
				if(!haveHold.equals("0"))//already have this barcode
				{
					addCenterMsg("208_HOST","分中心馆藏库已有条码号为[" + barcode + "]文献《" + title + "》记录的信息！");
					
					String updateSql = "update center_holding set state=0 where barcode='" + sqlText(barcode) + "'";

					try 
					{
						
						String updateStr = DbUtil.doDML(con,updateSql,"oneDML");
						if(updateStr.equals("-1"))
						{
							addCenterMsg("209_HOST","分中心馆藏库条码号为[" + barcode + "]的文献《" + title + "》馆藏状态改变失败！");
						}
					}
					catch(Exception e)
					{
						addCenterMsg("209_HOST","分中心馆藏库条码号为[" + barcode + "]的文献《" + title + "》馆藏状态改变失败！");
					}
				}
				else//insert into holding
				{
					try
					{
						// A new holding row starts in state 0. price passes through sqlNumber and
						// is written unquoted, so non-numeric text throws and is reported as
						// 206_HOST.
						String insertHoldingSql = "insert into center_holding " +
						"(bookrecno,barcode,title,attachment,isbn,publisher,pubdate,author," +
						"classno,price,state,orglib,orglocal,curlib,curlocal) values (" + 
						"'" + sqlText(bookrecno) + "','" + sqlText(barcode) + "','" + sqlText(title)  + "',0,'" + sqlText(isbn) + 
						"','" + sqlText(publisher) + "','" + sqlText(pubdate) + "','" + sqlText(author) + 
						"','" + sqlText(classno) + "'," + sqlNumber(price) + ",0,'" + sqlText(orglib) +
						"','" + sqlText(orglocal) + "','" + sqlText(curlib) + "','" + sqlText(curlocal) + "')"; 

						DbUtil.doDML(con,insertHoldingSql,"oneDML");
					}
					catch(Exception e)
					{
						addCenterMsg("206_HOST","分中心文献《" + title + "》借出存储馆藏信息失败！");
					}
				}
			
				addCenterMsg("207_HOST","分中心文献《" + title + "》借出处理成功！" ); 


				CenterUtil.hostLog(con,"90401",userLibCode,userID,ipAddress,"",0,rdid,barcode,"");
						

				// Run after the loan is stored, so the count it reports includes this book.
				isLendCountEnable(con,rdid,centerRule);//已借，与可借数目
			}

			
			
		}
		catch(Exception e)
		{
			addCenterMsg("200_HOST","分中心文献《" + title + "》借出处理失败！原因：" + e.toString());
			handle = "false"; 
		}
		message = wrapCenterMsg();
		message += "<PROCESSFLAG>" + handle + "</PROCESSFLAG>\n";
		return message;
	 
	}
	
	/**
	*返回两个时间之间相差的天
	*@param lowerTime
	*@param upperTime
	*@return
	*/
	int getDaysInRange(long lowerTime,long upperTime)//返回整天数
	{
		// Divides the millisecond span by 86,400,000 with integer division, which truncates toward
		// zero. For example, 36 hours gives 1 and minus 36 hours gives -1.
		Long e = new Long((upperTime - lowerTime)/(1000*60*60*24));
		return e.intValue();
	}
	
	/**
	 * Converts both dates to calendars so that the time fields can be cleared before the
	 * difference is taken.
	 */
	int getDaysInRange(Date lwDate,Date upDate)//返回整天数
	{
		
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		
		return getDaysInRange(lwGc,upGc);
	}

	int getDaysInRange(Timestamp lwTs,Timestamp upTs)//返回整天数
	{
		
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		
		upGc.setTime(upTs);
		lwGc.setTime(lwTs);
		
		return getDaysInRange(lwGc,upGc);
	}

	/**
	 * Both calendars are normalized in place before the difference is taken, so the result counts
	 * calendar days rather than elapsed 24-hour periods.
	 */
	int getDaysInRange(GregorianCalendar lwGc,GregorianCalendar upGc)//返回整天数
	{
		normalCalendar(lwGc);
		normalCalendar(upGc);
		
		return getDaysInRange(lwGc.getTimeInMillis(),upGc.getTimeInMillis());
	}

	/**
	 * Changes the given calendar in place, setting the 12-hour HOUR field, minutes, seconds and
	 * milliseconds to 0, and returns the same object.
	 */
	GregorianCalendar normalCalendar(GregorianCalendar gc)//时分秒清零
	{
		gc.set(Calendar.HOUR,0);
		gc.set(Calendar.MINUTE,0);
		gc.set(Calendar.SECOND,0);
		gc.set(Calendar.MILLISECOND,0);
		return gc;
	}
}//end of CenterServiceUtil
