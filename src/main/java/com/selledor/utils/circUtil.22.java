package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class circUtil {

	/**
	 * Each flag below lets its message be added at most once per instance. No shown code resets
	 * them, so on a reused instance a later failing check still returns false but adds no message.
	 */
	int isrenewbook = 0;
	int isoutdate = 0;
	int isfederal = 0;
	int isReader101 = 0;
	int isReader102 = 0;
	int isReader103 = 0;
	int isReader104 = 0;
	int isReader400 = 0;

	/** 本馆代码。 */
	String sLibCode = "";
	/** 到期提醒。规定有效期到期之前几天，开始给予程序给予提示。
	 *  0表示本功能不启用
	 */
	int rdEndPreNotifyDay = 0;

	/**
	 * 验证读者是否允许借书及其他流程。
	 * */
	boolean isReaderRenewable(Connection con,String rdbarno){
		String[] strState = getAllReaderStateType(con); 
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String rdlib = "";
			Date today = new Date();
			int loanednum = 0;
			int maxloannum = 0;
			int maxlibloannum = 0;
			int libloanednum = 0;

			String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib  FROM reader a where a.rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdbarno);
			res = s.executeQuery();

			if(res.next()){
				rdlib = getUtil.getString(res,"rdlib");
				int fcstate = getUtil.getInt(res, "rdcfstate");
				// Only states 1 and 10 count as usable. Any other state blocks and shows its name
				// from strState, indexed by rdcfstate.
				if(fcstate != 1 && fcstate !=10){
					//不是正常状态的读者
					if(isReader102 ==0){
						addMsg("102",new StringBuilder("当前读者证处于状态： [").append(strState[fcstate]).append("]").toString());
						isReader102 = 1;
					}
					ret = false;
				}

				//开始日期与现在比
				Date d1 = res.getDate("rdstartdate");
				if(d1.after(today)){
					if(isReader103 == 0){
						addMsg("103", "读者证尚未进入使用有效期范围!"); 
						isReader103 = 1;
					}
					ret = false;

				}
				//结束日期与现在比较
				Date d2 = res.getDate("rdenddate");
				if(compareDay(today,d2) > 0){
					if(isReader104 == 0){
						addMsg("104","读者证已经过期!"); 
						isReader104 = 1;
					}
					ret = false;
				}
				//验证结束时间的前可以提示，但不会阻止。
				//比较日子，什么时候开始提示到期
				if(rdEndPreNotifyDay >0){			
					GregorianCalendar gc1 = new GregorianCalendar();
					GregorianCalendar gc2 = new GregorianCalendar();
					gc2.setTime(d2);
					// The reminder applies only while the end date is still in the future. Expired
					// cards are handled by the check above.
					if(gc1.before(gc2)){
						//还没到期的。
						int days = this.getIntervalDays(gc1, gc2);
						if(days <= rdEndPreNotifyDay ){
							if(isReader400 ==0){
								addMsg("400", new StringBuilder("读者证距离到期仅剩：").append(days).append(" 天！").toString());
								isReader400 = 1;
							}
						}
					}
				}
			}else{
				if(isReader101 ==0){
					addMsg("101", "读者没有找到!"); 
					isReader101 = 1;
				}
				ret = false;

			}

			double money = getReaderMoney(con,rdbarno);
			//读者本馆借阅欠款最大允许额
			double maxduty = getMaxduty(con,rdbarno);
			//读者联合他馆借阅欠款最大允许额
			double libmaxduty = getLibMaxduty(con,rdbarno);			
			// A negative balance is debt, so -money is compared with the limit. A negative limit
			// switches the cap off and leaves only an informational message. Example: money -12.5
			// with maxduty 10 blocks, because 12.5 > 10.
			if(rdlib.equals(sLibCode)){
				//本馆读者
				if(maxduty>=0 && (-money) > maxduty){	
					// isfederal is shared by every "108" message in both methods. Once any debt
					// message is recorded, later over-limit hits only set ret to false.
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元,超过本馆欠款可借限额: ").append(maxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}
			else{
				//他馆读者
				if(libmaxduty >= 0 && (-money) > libmaxduty){
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元，超过馆际欠款可借限额: ").append(libmaxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}

			int overs = hasOverdate(con,rdbarno);
			if(overs >0){
				// Only r == 1 lets a reader with overdue items through, with a notice. Any other
				// value blocks.
				int r = getIsOverdateRenew(con,rdbarno);
				if(r==1){
					if(isoutdate == 0){
						addMsg("108-1", new StringBuilder("读者有[").append(overs).append("]册图书过期。").toString());
						isoutdate = 1;
					}
				} else {
					//过期不能续借
					if(isoutdate == 0){
						addMsg("108-1", new StringBuilder("读者有[").append(overs).append("]册图书过期，不能续借。请先把过期图书还回!").toString());
						isrenewbook = 1;
						isoutdate = 1;
					}
					ret = false;
				}

			}

		}catch(SQLException sqe){
			addMsg("109", sqe.toString());
			ret = false;
		}finally{
			// Close failures are ignored, so the computed result is still returned.
			try{if(res != null) res.close();if(s != null)s.close();}catch(Exception e){}
		}return ret;
	}

	/**
	 * 电话续借时的读者检查
	 * @param con db Connection
	 * @param rdbarno 证号
	 * @return 是否可用
	 */
	boolean isReaderRenewable_tel(Connection con,String rdbarno){
		boolean ret = true;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String rdlib = "";                                                  
			Date today = new Date();
			int loanednum = 0;
			int maxloannum = 0;
			int maxlibloannum = 0;
			int libloanednum = 0;

			// The phone renewal check skips the card state and date checks. It checks only debt
			// and overdue items, with shorter messages.
			double money = getReaderMoney(con,rdbarno);
			//读者本馆借阅欠款最大允许额
			double maxduty = getMaxduty(con,rdbarno);
			//读者联合他馆借阅欠款最大允许额
			double libmaxduty = getLibMaxduty(con,rdbarno);			
			if(rdlib.equals(rdlib)){
				//本馆读者
				if(maxduty>=0 && (-money) > maxduty){	
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元,超过本馆欠款可借限额: ").append(maxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}
			else{
				//他馆读者
				if(libmaxduty >= 0 && (-money) > libmaxduty){
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元，超过馆际欠款可借限额: ").append(libmaxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}

			int overs = hasOverdate(con,rdbarno);
			if(overs >0){
				int r = getIsOverdateRenew(con,rdbarno);
				if(r==1){
					if(isoutdate == 0){
						addMsg("108-1", "读者有图书过期。");
						isoutdate = 1;
					}
				} else {
					//过期不能续借
					if(isoutdate == 0){
						addMsg("108-1", "读者有图书过期，全部不能续借。");
						isrenewbook = 1;
						isoutdate = 1;
					}
					ret = false;
				}

			}

		}catch(SQLException sqe){
			addMsg("109", sqe.toString());
			ret = false;
		}finally{
			try{if(res != null) res.close();if(s != null)s.close();}catch(Exception e){}
		}return ret;
	}


	int getDaysInRange(long lowerTime,long upperTime){	
		// Integer division truncates toward zero. Example: 36 hours is 129600000 ms, which gives
		// 1. A reversed range gives a negative count.
		Long result = new Long((upperTime-lowerTime)/86400000);
		return result.intValue();	
	}

	int getDaysInRange(Date lwDate,Date upDate){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		return getDaysInRange(lwGc,upGc);
	}

	int getDaysInRange(Timestamp lwTs,Timestamp upTs){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upTs);
		lwGc.setTime(lwTs);
		return getDaysInRange(lwGc,upGc);
	}

	int getDaysInRange(GregorianCalendar lwGc , GregorianCalendar upGc){
		// This changes the caller's calendars in place by setting both to midnight, so only whole
		// calendar days are counted.
		this.normalCalendar(lwGc);
		normalCalendar(upGc);
		return getDaysInRange(lwGc.getTimeInMillis(),upGc.getTimeInMillis());		
	}

	/**
	 * 把日期置成00:00:00:000
	 * @param gc incoming GregorianCalendar.
	 * @return normaled GregorianCalendar.
	 */
	GregorianCalendar normalCalendar(GregorianCalendar gc ){
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc;
	}

	int getHoursInRange(long lowerTime,long upperTime){
		// Hours are not normalized first, so minutes are truncated. Example: 90 minutes gives 1.
		Long result = new Long((upperTime-lowerTime)/3600000);
		return result.intValue();
	}

	/**
	 * 小时，用于智能化图书馆。
	 */
	int getHoursInRange(Date lwDate,Date upDate){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		return getHoursInRange(lwGc,upGc);
	}

	int getHoursInRange(Timestamp lwTs,Timestamp upTs){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upTs);
		lwGc.setTime(lwTs);
		return getHoursInRange(lwGc,upGc);
	}

	int getHoursInRange(GregorianCalendar lwGc , GregorianCalendar upGc){
		return getHoursInRange(lwGc.getTimeInMillis(),upGc.getTimeInMillis());		
	}	

	//遗失图书

	public String LostBook(Connection con,String bookbarno,double rate,boolean isAttach){
		// Passes -1 for payMoney and 0 for processingFees.
		return LostBook(con,bookbarno,rate,-1,0,true,isAttach);
	}
	/**
	 * 读者遗失图书，返回相关参数。
	 * @param con
	 * @param bookbarno
	 * @param rate
	 * @param payMoney
	 * @param processingFees
	 * @return
	 */
	public String LostBook(Connection con,String bookbarno,double rate,double payMoney,double processingFees){
		// Uses true and false for the two trailing flags of the full overload.
		return LostBook(con,bookbarno,rate,payMoney,processingFees,true,false);
	}


}
