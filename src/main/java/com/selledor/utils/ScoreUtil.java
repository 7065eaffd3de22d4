/*
 * Adjusts a library reader's score (reader.rdscore) for circulation events: borrowing, renewing,
 * on-time return, overdue return, loss, damage and reissue of a lost card. Each change is recorded
 * as an integral_log row and echoed through LogForCirUtil. Every public entry point first reads
 * the reader's rdlib, asks isUseScores whether scoring applies, and then reads its rule values
 * from the p_integral row for that library; multi-column results from DbUtil.sqlSELECT arrive as
 * one string that the code splits on "]]". Deductions are clipped to the reader's current score,
 * and a deduction that takes the whole balance creates or moves a row in reader_freesze_day. Daily
 * and monthly caps are computed by summing or counting today's integral_log rows of the same
 * log_type, so the inserted log rows must stay in the shape those queries read back. Every method
 * swallows its exceptions, and nothing here rolls back statements that already ran when a later
 * step fails.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * All members are static and keep no state; callers pass the Connection and a UserSession on each
 * call, and the session's libcode, login ID and IP are stamped on every log row written.
 */
public class ScoreUtil {
	
	/**
	 * 借书加积分
	 * @param con
	 * @param us
	 * @param rdid
	 * @param bookrecno
	 */
	public static void serLendAddScore(Connection con, UserSession us,String rdid,String bookrecno) {
		// Awards loan_scores for one loan unless a cap blocks it. The caps are a per-reader daily
		// score limit (type 1), a daily award count tied to the reader's borrowing limit (type 2),
		// and a monthly score limit. Each check can only clear isPass, so any single failing check
		// denies the whole award.
		try {
			// The library code picks the p_integral row that supplies the rules. The raw rdid is
			// escaped inline here because the parameter itself is only escaped after the enable
			// check.
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ;
			// Escaping comes after isUseScores because that method escapes its own argument, and
			// escaping earlier would double every quote. From here on rdid and bookrecno appear
			// only inside SQL string literals.
			rdid = quoteSql(rdid);
			bookrecno = quoteSql(bookrecno);
			// Columns come back in select order: per-loan points, daily limit, cap type, monthly
			// limit.
			String integralStr = DbUtil.sqlSELECT(con, "select loan_scores, loan_limit_scores, loan_add_scores_type,loan_month_max_score from p_integral where  libcode='" + rdlib + "'");
			integralStr = integralStr.trim() ;
			String[] integralArray = StringUtil.getStringArray(integralStr, "]]");
			// today, in 'YYYY-MM-DD' form as the substring taken for the monthly check implies,
			// feeds the type-2 count and the monthly sum.
			Timestamp nowTime = DateUtil.getCurrentCNTimestamp() ;
			String today = DateUtil.formatDate(nowTime);
			int loanScores =0, loanLimitScores =0, loanAddScoresType = 0,loan_month_max_score=0;
			// Only a complete four-column result is parsed. Any other shape, or an unparseable
			// column, leaves that value at 0, and a zero loanScores ends the method at the check
			// below.
			if(integralArray.length == 4) {
				try{loanScores = Integer.parseInt(integralArray[0]) ;}catch(Exception ex) {};
				try{loanLimitScores = Integer.parseInt(integralArray[1]) ;}catch(Exception ex) {};
				try{loanAddScoresType = Integer.parseInt(integralArray[2]) ;}catch(Exception ex) {};
				try{loan_month_max_score = Integer.parseInt(integralArray[3]) ;}catch(Exception ex) {};
			}
			loanScores = Math.abs(loanScores) ;  //每次借书加积分值，始终为正数
			loanLimitScores = Math.abs(loanLimitScores) ; //每天加积分最大值，始终为正数
			
			// With nothing to award, no cap query runs and nothing is written.
			if(loanScores <= 0) return ;
			Timestamp now = DateUtil.getCurrentCNTimestamp();
	    	String todayStr = DateUtil.formatDate(now);
			// The daily sum covers only this reader's rows of log type '111', the type this method
			// writes. It compares to_char(create_time) against the formatted current date, so both
			// sides must use the same 'YYYY-MM-DD' form.
			String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + todayStr + "' and rdid = '" + rdid + "'";
			boolean isPass = true;
			if(loanLimitScores > 0 && loanAddScoresType == 1) { //根据读者计算，读者每天独立达到上限
				String sumScores = DbUtil.sqlSELECT(con, sumSql);
				sumScores = sumScores.trim();
				try {
					// The award is all or nothing. Example: limit 10, loanScores 3, 8 already
					// today gives 8+3=11>10, so nothing is given even though 2 points of room
					// remain. If the sum text does not parse, the check is skipped and isPass
					// stays true.
					int totalScores = Integer.parseInt(sumScores);
					if(totalScores + loanScores > loanLimitScores){
						isPass = false;
					}
				} catch (Exception e) {}
			}
			// Type 2 derives maxBorrowNumber from p_rctype rules for the reader's type, falling
			// back to the institution type, then blocks further awards once today's award count
			// reaches it.
			if (loanAddScoresType == 2) { //借书控制加分
				//查询该读者的所属规则
				String readerSql = "select rdtype, rdlibtype from reader where rdid ='"+rdid+"'";
				String readerTypeStr = DbUtil.sqlSELECT(con, readerSql) ;
				// The reader row is expected as rdtype]]rdlibtype. A missing second part leaves
				// rdlibtype empty, which disables the institution fallback.
				String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
				int maxBorrowNumber = 0;
				if(readerTypeArray.length >= 1) {
					String rdtype = readerTypeArray[0] ; //读者类型
					String rdlibtype = "";
					if(readerTypeArray.length == 2) {
						rdlibtype = readerTypeArray[1] ; //读者所属机构类型
					}
					boolean isFind = false ;
					//基础设置中的读者规则
					String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='"+rdtype+"'";
					String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql) ;
					// String.split drops trailing empty strings, so empty trailing columns shorten
					// the array; the length checks below default those columns to "0".
					String[] borrownumArray = borrownumStr.split("]]");
					int maxloanandsernum = 0;
					if(borrownumArray.length >= 1) {
						String borrowStr = borrownumArray[0] ;
						String maxBorrowStr = "0" ;
						if(borrownumArray.length >= 2) {
							maxBorrowStr = borrownumArray[1] ;
						}
						if(borrowStr == null) borrowStr = "" ;
						borrowStr = borrowStr.trim() ;
						if(borrowStr.length() == 0) {
							borrowStr = "0" ;
						}
						if(maxBorrowStr == null) maxBorrowStr = "" ;
						maxBorrowStr = maxBorrowStr.trim() ;
						if(maxBorrowStr.length() == 0) {
							maxBorrowStr = "0" ;
						}
						
						String maxloanandsernumStr = "0";
						if(borrownumArray.length == 3) {
							maxloanandsernumStr = borrownumArray[2];
						}
						if(maxloanandsernumStr==null || maxloanandsernumStr.trim().equals("")){
							maxloanandsernumStr = "0";
						}else {
							maxloanandsernumStr = maxloanandsernumStr.trim();
						}
						
						// First pass: maxBorrowNumber takes borrownum and is then replaced by
						// MAXLOANANDSERNUM when that is positive. If borrownum fails to parse, the
						// exception also skips the MAXLOANANDSERNUM parse, so maxloanandsernum
						// stays 0.
						try{
							int borrowNumber = Integer.parseInt(borrowStr) ;
							maxBorrowNumber += borrowNumber;
							
							maxloanandsernum = Integer.parseInt(maxloanandsernumStr) ;
							if(maxloanandsernum > 0) {
								maxBorrowNumber = maxloanandsernum;
							}
							 
						}catch(Exception ex) {} ;
						
						// Second pass: a positive maxborrownum wins and sets isFind, unless a
						// larger positive MAXLOANANDSERNUM overrides it. Example: borrownum 5,
						// maxborrownum 8 and MAXLOANANDSERNUM 10 move the value 5, 10, 8, 10. With
						// maxborrownum 0 the first-pass value stays and the fallback below may
						// run.
						try{
							int borrowNumber = Integer.parseInt(maxBorrowStr) ;
							if (borrowNumber > 0) {
								isFind = true;
								maxBorrowNumber = borrowNumber;
								if(maxloanandsernum > 0 && maxloanandsernum > borrowNumber) {
									maxBorrowNumber = maxloanandsernum;
								}
							}
						}catch(Exception ex) {} ;
					}
					if(!isFind && !rdlibtype.equals("")) { //读者类型上没有借阅上限时，采用所属机构上的借阅数量
						//读者所属机构上的读者规则
						String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='"+rdlibtype+"'";
						String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql) ;
						String[] libBorrownumArray = libBorrownumStr.split("]]");
						if(libBorrownumArray.length >= 1) {
							String borrowStr = libBorrownumArray[0] ;
							String maxBorrowStr = "0" ;
							if(libBorrownumArray.length >= 2) {
								maxBorrowStr = libBorrownumArray[1] ;
							}
							if(borrowStr == null) borrowStr = "" ;
							if(borrowStr.length() == 0) {
								borrowStr = "0" ;
							}
							if(maxBorrowStr == null) maxBorrowStr = "" ;
							if(maxBorrowStr.length() == 0) {
								maxBorrowStr = "0" ;
							}
							try{
								int borrowNumber = Integer.parseInt(borrowStr) ;
								maxBorrowNumber += borrowNumber;
							}catch(Exception ex) {} ;
						}
					}
				}
				// Each successful award writes one '111' row, so this count is the number of
				// awards made today. If no limit was found, maxBorrowNumber is 0 and count>=0
				// always holds, so type 2 then never awards. Example: limit 3 with three awards
				// already today blocks the fourth.
				String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdid + "'";
				String countStr = DbUtil.sqlSELECT(con, countSql) ;
				countStr = countStr.trim() ;
				int count = 0 ;
				try{ count = Integer.parseInt(countStr) ; }catch(Exception ex){};
				if(count >= maxBorrowNumber) {
					isPass = false ; //不加积分
				}
			}
			// today.substring(0, 7) turns 'YYYY-MM-DD' into 'YYYY-MM' to match
			// to_char(create_time, 'YYYY-MM'). Example: monthly max 20, 18 earned this month and
			// loanScores 3 gives 21>20, so the award is denied. A sum that fails to parse leaves
			// isPass unchanged.
			if(loan_month_max_score>0) {
				//判断读者每月加积分上限
				String sumMonthSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM') = '" + today.substring(0, 7) + "' and rdid = '" + rdid + "'";
				int countMon = 0 ;
				try{
					String countStr = DbUtil.sqlSELECT(con, sumMonthSql) ;
					countStr = countStr.trim() ;
					countMon = Integer.parseInt(countStr);
					if(loanScores+countMon>loan_month_max_score){
						isPass = false ; //不加积分
					}
				}catch(Exception ex){};
			}
			if(isPass){ //可以加积分
				// The score is incremented inside SQL, not by read-modify-write. A "-1" result
				// from sqlDML skips both the circulation log and the integral_log row, so the caps
				// above count only awards whose update went through.
				String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + loanScores + " where rdid = '" + rdid + "'");
				if(!retStr3.equals("-1")){
					LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + loanScores + " where rdid = '" + rdid + "'") ;
					// rdname is escaped because it comes back from the database and is embedded in
					// the insert literal.
					String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
					// The row stores the award as a positive score, with SYSDATE as its time and
					// the book record number in barcode. Log type '111' is the type the daily and
					// monthly caps read back, so changing it changes those caps.
					String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
					" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '111', 0, " + loanScores + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书加分，积分："+loanScores+"','"+bookrecno+"')";
					DbUtil.sqlDML(con, insertLogSql);
					// The insert text is passed through changSysdateToTime before logging, whereas
					// the update text above is logged as written.
					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
				}
			}
		}catch(Exception ex) {
			
		} ;
	}
	
	/**
	 * 续借加积分
	 * @param con
	 * @param us
	 * @param rdid
	 * @param bookrecno
	 */
	public static void serRenewAddScore(Connection con, UserSession us,String rdid,String bookrecno) {
		// Uses the same enable check and escaping order as loan awards, but reads a single value,
		// renew_scores, and applies no daily or monthly cap. An unparseable or non-positive value
		// awards nothing.
		try {
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ;
			rdid = quoteSql(rdid);
			bookrecno = quoteSql(bookrecno);
			String integralStr = DbUtil.sqlSELECT(con, "select renew_scores from p_integral where  libcode='" + rdlib + "'");
			integralStr = integralStr.trim() ;
			int renewScores = 0 ;
			try{
				renewScores = Integer.parseInt(integralStr);
			}catch(Exception ex) {} ;
			if(renewScores > 0) {
				String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdid + "'");
				if(!retStr3.equals("-1")){
					LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdid + "'") ;
					String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
					// Renewal rows use log type '116', which no cap query in this class reads.
					String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
					" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '116', 0, " + renewScores + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','续借加分，积分："+renewScores+"','"+bookrecno+"')";
					DbUtil.sqlDML(con, insertLogSql);
					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
				}
			}
		}catch(Exception ex) {
			
		} ;
	}
	
	/**
	 * 按时还书加积分
	 * @param con
	 * @param us
	 * @param rdid
	 * @param bookrecno
	 */
	public static void serReturnAddScore(Connection con, UserSession us,String rdid,String bookrecno) {
		// Awards return_on_time_scores under log type '115'. This method does not look at due
		// dates, so deciding that a return was on time is up to the caller.
		try {
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ;
			rdid = quoteSql(rdid);
			bookrecno = quoteSql(bookrecno);
			String integralSql = "select return_on_time_scores from p_integral where libcode = '" + rdlib + "'" ;
			String onTimeScoresStr = DbUtil.sqlSELECT(con, integralSql) ;
			onTimeScoresStr = onTimeScoresStr.trim() ;
			int onTimeScores = 0 ;
			try{ 
				// A parse failure is printed to standard output and leaves the award at 0, which
				// skips the update.
				onTimeScores = Integer.parseInt(onTimeScoresStr) ;
			}catch(Exception ex){
				System.out.println("按时还书加积分1："+ex.toString()) ;
			};
			// Declared outside the inner try so that its catch can print the statement being
			// built; it prints empty if the failure came before the insert text existed.
			String insertLogSql = "";
			if(onTimeScores > 0) {  //按时还书加积分
				try{
					String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + onTimeScores + " where rdid = '" + rdid + "'");
					if(!retStr3.equals("-1")){
						LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + onTimeScores + " where rdid = '" + rdid + "'") ;
						String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
						insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
						" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '115', 0, " + onTimeScores + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','按时还书加分，积分："+onTimeScores+"','"+bookrecno+"')";
						DbUtil.sqlDML(con, insertLogSql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
					}
				}catch(Exception ex) {
					System.out.println("按时还书加积分："+ex.toString()+insertLogSql) ;
				}
			}
		}catch(Exception ex) {
			
		} ;
	}
	
	/**
	 * 归还超期书减积分
	 * @param con 数据库连接
	 * @param us  当前登录用户
	 * @param rdid 读者卡号
	 * @param bookrecno 条码号
	 * @param overdate 超期天数
	 */
	public static void serReturnDeductScore(Connection con, UserSession us,String rdid,String bookrecno,int overdate){
		// Deducts score for an overdue return and may also freeze the reader, and both parts run
		// only when overdate is positive. The deduction is scaled by days or fixed per copy, then
		// capped by overdue_max_scores, by the daily limit over '112' rows and by the current
		// score. A deduction that uses up the whole balance triggers the freeze_days freeze, and
		// is_overdue_freeze applies its own freeze independently.
		try{
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ;
			rdid = quoteSql(rdid);
			bookrecno = quoteSql(bookrecno);
			String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores," +
					"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days " +
					"from p_integral where libcode = '" + rdlib + "'" ;
			String integralStr = DbUtil.sqlSELECT(con, integralSql) ;
			integralStr = integralStr.trim() ;
			int overdueScores = 0, overdueLimitScores = 0, freezeDays = 0, overdueScoresType = 0, overdueCopyScores = 0 ;
			int overdue_max_scores = 0, is_overdue_freeze=0,overdue_freeze_days=0;
			int overdue_copy_freeze_days=0,overdue_max_freeze_days=0,overdue_limit_freeze_days=0;
			String[] integralArray = StringUtil.getStringArray(integralStr, "]]");
			// All eleven columns must be present for any of them to be parsed. Otherwise every
			// rule stays 0, which zeroes the deduction in day mode and disables both freezes.
			if(integralArray.length == 11) {
				try{  //按天超期扣分值
					overdueScores = Integer.parseInt(integralArray[0]) ; 
				}catch(Exception ex){}
				try{  //每天超期扣分上限
					overdueLimitScores = Integer.parseInt(integralArray[1]) ; 
				}catch(Exception ex){}
				try{  //积分扣完时冻结天数
					freezeDays = Integer.parseInt(integralArray[2]) ; 
				}catch(Exception ex){}
				try{  //超期扣分方式，0 = 按天数
					overdueScoresType = Integer.parseInt(integralArray[3]) ; 
				}catch(Exception ex){}
				try{  //按册超期扣分值
					overdueCopyScores = Integer.parseInt(integralArray[4]) ; 
				}catch(Exception ex){}
				try{  //按天数扣减积分最大值
					overdue_max_scores = Integer.parseInt(integralArray[5]) ; 
				}catch(Exception ex){}
				try{  //是否进超期冻结读者
					is_overdue_freeze = Integer.parseInt(integralArray[6]) ; 
				}catch(Exception ex){}
				try{  //按天超期冻结天数
					overdue_freeze_days = Integer.parseInt(integralArray[7]) ; 
				}catch(Exception ex){}
				try{  //按册超期冻结天数
					overdue_copy_freeze_days = Integer.parseInt(integralArray[8]) ; 
				}catch(Exception ex){}
				try{  //按天数一个超期冻结最大值
					overdue_max_freeze_days = Integer.parseInt(integralArray[9]) ; 
				}catch(Exception ex){}
				try{  //一次超期没有归还累计冻结天数上限
					overdue_limit_freeze_days = Integer.parseInt(integralArray[10]) ; 
				}catch(Exception ex){}
			}
			
			if(overdate > 0) {
				// Any overdueScoresType other than 0 means per-copy mode: a fixed
				// overdueCopyScores regardless of days. Example: 2 points per day over 7 days
				// gives 14 in day mode, and with overdue_max_scores 10 it becomes 10.
				if(overdueScoresType == 0) {
					overdueScores = Math.abs(overdueScores) * overdate ;  //按天数计算积分
				}else if(overdate > 0){
					overdueScores = overdueCopyScores ;
				}
				if(overdueScoresType==0 && overdueScores > overdue_max_scores && overdue_max_scores>0) {
					overdueScores = overdue_max_scores;  //按天扣分不超过最大值
				}
				overdueLimitScores = Math.abs(overdueLimitScores) ; //超期最大扣分数
				
				Timestamp now = DateUtil.getCurrentCNTimestamp();
		    	String today = DateUtil.formatDate(now);
				// The overdue, loss and damage methods all write '112' rows, so they share this
				// daily limit. Those rows hold negative scores, which is why the sum is taken as
				// an absolute value below.
				String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdid + "'";
				boolean isPass = true;
				String sumScores = DbUtil.sqlSELECT(con, sumSql);
				sumScores = sumScores.trim();
				
				int totalScores = 0 ;
				try{
					totalScores = Integer.parseInt(sumScores);
					totalScores = Math.abs(totalScores);
					if(totalScores >= overdueLimitScores && overdueLimitScores != 0){  //如果累计分值大于设置分值，则不做处理
						isPass = false ;
					}
				}catch(Exception ex) {} ;
				
				// Trims the deduction to the room left under the daily limit. Example: limit 20,
				// 15 already deducted today and a new deduction of 8 gives 8+15>20, so only 5 is
				// deducted.
				if(overdueScores > 0 && isPass) {
					if(overdueLimitScores > 0) {  //累计积分，可以扣除积分小于设置积分
						if(overdueScores + totalScores > overdueLimitScores) {
							overdueScores = overdueLimitScores - totalScores ;
						}
					}
					//判断积分
					String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdid+"'");
					int rdscore = 0 ;
					try{ 
						rdscore = Integer.parseInt(rdscoreStr); 
					}catch(Exception ex) {} ;
					
					// Clipping to the balance read here keeps this path from taking rdscore below
					// zero. Example: rdscore 3 with 5 due deducts 3.
					if(rdscore < overdueScores) {
						overdueScores = rdscore ;
					}
					
					// A reader with no score left loses nothing and gets no zero-balance freeze,
					// but the is_overdue_freeze block below still runs.
					if(rdscore > 0) {
						String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdid + "'");
						if(!retStr3.equals("-1")){
							LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdid + "'") ;
							String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
							String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
							" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '112', 0, " + (0-overdueScores) + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书超期扣分，积分："+(0-overdueScores)+"','"+bookrecno+"')";
							DbUtil.sqlDML(con, insertLogSql);
							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
							// The two values are equal only when the deduction took the entire
							// remaining balance, leaving the score at zero. In that case the
							// reader is frozen for freezeDays.
							if(overdueScores==rdscore && freezeDays > 0){
								String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdid + "'";
								String count = DbUtil.sqlSELECT(con, countSql);
								count = count.trim();
								if(count.equals("0")) {
									// SYSDATE plus a number adds that many days, so the new row's
									// end date is freezeDays from now.
									DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")");
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")")) ;
								}else {
									// An existing row's end date is compared with today as
									// 'YYYY-MM-DD' strings. A result of 0 or less extends the
									// freeze from its stored end; anything else restarts it at
									// SYSDATE plus freezeDays. An empty end date leaves the row as
									// it is.
									String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdid+"'");
									freezeEndDayStr = freezeEndDayStr.trim() ;
									//如果过期后，重新计算时间
									Timestamp todayTime = DateUtil.getCurrentCNTimestamp() ;
									String todayStr = DateUtil.formatDate(todayTime) ;
									if(freezeEndDayStr.length() != 0) {
										int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr) ;
										if(isOverDate <= 0) {
											DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdid+"'");
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdid+"'")) ;
										}else {
											DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'");
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'")) ;
										}
									}

								}
							}
						}
					}
				}
				// This freeze does not depend on the deduction and runs even when nothing was
				// deducted. Day mode multiplies overdue_freeze_days by overdate and caps the
				// result at overdue_max_freeze_days when that is positive; per-copy mode uses
				// overdue_copy_freeze_days. Example: 2 days per overdue day over 10 days with a
				// cap of 14 turns 20 into 14.
				if(is_overdue_freeze==1){ 
					//处理冻结逻辑
					int delay = 0;
					if(overdueScoresType == 0) {
						delay = overdue_freeze_days*overdate;
						if(delay>0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days){
							delay = overdue_max_freeze_days; //冻结天数最大值
						}
					}else {
						delay = overdue_copy_freeze_days;
					}
					// This early return is the method's last step, so it behaves like the guarded
					// block used in the loss and damage methods.
					if(delay <= 0 ) return ;
					
					String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdid+"'");
					freezeEndDayStr = freezeEndDayStr.trim() ;
					//如果过期后，重新计算时间
					Timestamp todayTime = DateUtil.getCurrentCNTimestamp() ;
					String todayStr = DateUtil.formatDate(todayTime) ;
					// With no freeze row (empty end date) a row is inserted. The return keeps the
					// update branches below from also running on that row.
					if(freezeEndDayStr.length() == 0) {
						DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + delay + ")");
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + delay + ")")) ;
						return;
					}
					int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr) ;
					if(isOverDate <= 0) {
						DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdid+"'");
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdid+"'")) ;
					}else {
						DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdid+"'");
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdid+"'")) ;
					}
				}
			}
		}catch (Exception ex){}
	}
	
	/**
	 * 丢书扣分逻辑
	 * @param con 数据库连接
	 * @param us  当前登录用户
	 * @param rdid 读者卡号
	 * @param bookrecno 条码号
	 * @param overdate 超期天数
	 */
	public static void serLoseDeductScore(Connection con, UserSession us,String rdid,String bookrecno,int overdate){
		// Applies the same overdue deduction and freeze as serReturnDeductScore, logged under the
		// same '112' type. Then, whether or not overdate is positive, it deducts lost_scores under
		// '113', so a lost overdue book can lose score twice in one call.
		try{
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ;
			rdid = quoteSql(rdid);
			bookrecno = quoteSql(bookrecno);
			//超期扣积分
			String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores," +
					"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days " +
					"from p_integral where libcode = '" + rdlib + "'" ;
			String integralStr = DbUtil.sqlSELECT(con, integralSql) ;
			integralStr = integralStr.trim() ;
			int overdueScores = 0, overdueLimitScores = 0, freezeDays = 0, overdueScoresType = 0, overdueCopyScores = 0 ;
			int overdue_max_scores = 0, is_overdue_freeze=0,overdue_freeze_days=0;
			int overdue_copy_freeze_days=0,overdue_max_freeze_days=0,overdue_limit_freeze_days=0;
			String[] integralArray = StringUtil.getStringArray(integralStr, "]]");
			if(integralArray.length == 11) {
				try{  //按天超期扣分值
					overdueScores = Integer.parseInt(integralArray[0]) ; 
				}catch(Exception ex){}
				try{  //每天超期扣分上限
					overdueLimitScores = Integer.parseInt(integralArray[1]) ; 
				}catch(Exception ex){}
				try{  //积分扣完时冻结天数
					freezeDays = Integer.parseInt(integralArray[2]) ; 
				}catch(Exception ex){}
				try{  //超期扣分方式，0 = 按天数
					overdueScoresType = Integer.parseInt(integralArray[3]) ; 
				}catch(Exception ex){}
				try{  //按册超期扣分值
					overdueCopyScores = Integer.parseInt(integralArray[4]) ; 
				}catch(Exception ex){}
				try{  //按天数扣减积分最大值
					overdue_max_scores = Integer.parseInt(integralArray[5]) ; 
				}catch(Exception ex){}
				try{  //是否进超期冻结读者
					is_overdue_freeze = Integer.parseInt(integralArray[6]) ; 
				}catch(Exception ex){}
				try{  //按天超期冻结天数
					overdue_freeze_days = Integer.parseInt(integralArray[7]) ; 
				}catch(Exception ex){}
				try{  //按册超期冻结天数
					overdue_copy_freeze_days = Integer.parseInt(integralArray[8]) ; 
				}catch(Exception ex){}
				try{  //按天数一个超期冻结最大值
					overdue_max_freeze_days = Integer.parseInt(integralArray[9]) ; 
				}catch(Exception ex){}
				try{  //一次超期没有归还累计冻结天数上限
					overdue_limit_freeze_days = Integer.parseInt(integralArray[10]) ; 
				}catch(Exception ex){}
			}
			
			if(overdate > 0) {
				if(overdueScoresType == 0) {
					overdueScores = Math.abs(overdueScores) * overdate ;  //按天数计算积分
				}else if(overdate > 0){
					overdueScores = overdueCopyScores ;
				}
				if(overdueScoresType==0 && overdueScores > overdue_max_scores && overdue_max_scores>0) {
					overdueScores = overdue_max_scores;  //按天扣分不超过最大值
				}
				overdueLimitScores = Math.abs(overdueLimitScores) ; //超期最大扣分数
				
				Timestamp now = DateUtil.getCurrentCNTimestamp();
		    	String today = DateUtil.formatDate(now);
				String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdid + "'";
				boolean isPass = true;
				String sumScores = DbUtil.sqlSELECT(con, sumSql);
				sumScores = sumScores.trim();
				
				int totalScores = 0 ;
				try{
					totalScores = Integer.parseInt(sumScores);
					totalScores = Math.abs(totalScores);
					if(totalScores >= overdueLimitScores && overdueLimitScores != 0){  //如果累计分值大于设置分值，则不做处理
						isPass = false ;
					}
				}catch(Exception ex) {} ;
				
				if(overdueScores > 0 && isPass) {
					if(overdueLimitScores > 0) {  //累计积分，可以扣除积分小于设置积分
						if(overdueScores + totalScores > overdueLimitScores) {
							overdueScores = overdueLimitScores - totalScores ;
						}
					}
					//判断积分
					String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdid+"'");
					int rdscore = 0 ;
					try{ 
						rdscore = Integer.parseInt(rdscoreStr); 
					}catch(Exception ex) {} ;
					
					if(rdscore < overdueScores) {
						overdueScores = rdscore ;
					}
					
					if(rdscore > 0) {
						String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdid + "'");
						if(!retStr3.equals("-1")){
							LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdid + "'") ;
							String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
							String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
							" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '112', 0, " + (0-overdueScores) + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书超期扣分，积分："+(0-overdueScores)+"','"+bookrecno+"')";
							DbUtil.sqlDML(con, insertLogSql);
							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
							if(overdueScores==rdscore && freezeDays > 0){
								String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdid + "'";
								String count = DbUtil.sqlSELECT(con, countSql);
								count = count.trim();
								if(count.equals("0")) {
									DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")");
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")")) ;
								}else {
									String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdid+"'");
									freezeEndDayStr = freezeEndDayStr.trim() ;
									//如果过期后，重新计算时间
									Timestamp todayTime = DateUtil.getCurrentCNTimestamp() ;
									String todayStr = DateUtil.formatDate(todayTime) ;
									if(freezeEndDayStr.length() != 0) {
										int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr) ;
										if(isOverDate <= 0) {
											DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdid+"'");
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdid+"'")) ;
										}else {
											DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'");
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'")) ;
										}
									}
								}
							}
						}
					}
				}
				if(is_overdue_freeze==1){ 
					//处理冻结逻辑
					int delay=0;
					if(overdueScoresType == 0) {
						delay = overdue_freeze_days*overdate;
						if(delay>0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days){
							delay = overdue_max_freeze_days; //冻结天数最大值
						}
					}else {
						delay = overdue_copy_freeze_days;
					}
					// A guarded block is used here rather than an early return, because the loss
					// deduction below must still run when no freeze period applies.
					if(delay > 0) {
						String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdid+"'");
						freezeEndDayStr = freezeEndDayStr.trim() ;
						//如果过期后，重新计算时间
						Timestamp todayTime = DateUtil.getCurrentCNTimestamp() ;
						String todayStr = DateUtil.formatDate(todayTime) ;
						if(freezeEndDayStr.length() == 0) {
							DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + delay + ")");
							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + delay + ")")) ;
						}else {
							int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr) ;
							if(isOverDate <= 0) {
								DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdid+"'");
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdid+"'")) ;
							}else {
								DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdid+"'");
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdid+"'")) ;
							}
						}
					}
					
				}
			}
			//丢书扣积分逻辑
			integralSql = "select lost_scores from p_integral where libcode = '" + rdlib + "'" ;
			// Unlike the overdue values, lost_scores is parsed outside any local try. A missing or
			// non-numeric value throws to the outer catch, which skips the loss deduction after
			// the overdue steps have already been applied.
			String lostScoresStr = DbUtil.sqlSELECT(con, integralSql) ;
			lostScoresStr = lostScoresStr.trim() ;
			int lostScores = Integer.parseInt(lostScoresStr) ;
			lostScores = Math.abs(lostScores) ; 
			//判断积分
			
			String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdid+"'");
			int rdscore = 0 ;
			try{ 
				rdscore = Integer.parseInt(rdscoreStr); 
			}catch(Exception ex) {} ;
			
			// The loss deduction is clipped to the balance read here, as in the overdue branch.
			if(rdscore < lostScores) {
				lostScores = rdscore ;
			}
			
			// Returns when there is no balance or nothing to deduct, so no log row or freeze is
			// written.
			if(rdscore <= 0 || lostScores<=0) return ;
			
			//更新积分
			String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdid + "'");
			if(!retStr3.equals("-1")){
				LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdid + "'") ;
				String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
				String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
				" ('" + us.getLibcode() + "', '" + rdid + "', '"+rdname+"', 1, '113', 0, " + (0-lostScores) + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','丢书扣分，积分："+(0-lostScores)+"','"+bookrecno+"')";
				DbUtil.sqlDML(con, insertLogSql);
				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
				// freezeDays is the value parsed from the eleven-column row, so it is 0 if that
				// row was incomplete. Unlike the overdue branch, an existing freeze row is always
				// restarted at SYSDATE plus freezeDays, never extended.
				if(lostScores==rdscore && freezeDays > 0){
					String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdid + "'";
					String count = DbUtil.sqlSELECT(con, countSql);
					count = count.trim();
					if(count.equals("0")) {
						DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")");
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")")) ;
					}else {
						DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'");
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'")) ;
					}
				}
			}
		}catch (Exception ex){}
	}
	
	/**
	 * 损坏扣分逻辑
	 * @param con 数据库连接
	 * @param us  当前登录用户
	 * @param rdid 读者卡号
	 * @param bookrecno 条码号
	 * @param overdate 超期天数
	 */
	public static void serDamageDeductScore(Connection con, UserSession us,String rdid,String bookrecno,int overdate){
		// Mirrors serLoseDeductScore with damage_scores and log type '114'. In the overdue part,
		// the overdue_max_scores cap is applied after the daily-limit trim; since both are upper
		// bounds, the deduction is still the smallest of the two caps and the balance.
		try{
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ;
			rdid = quoteSql(rdid);
			bookrecno = quoteSql(bookrecno);
			//超期扣积分
			String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores," +
					"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days " +
					"from p_integral where libcode = '" + rdlib + "'" ;
			String integralStr = DbUtil.sqlSELECT(con, integralSql) ;
			integralStr = integralStr.trim() ;
			int overdueScores = 0, overdueLimitScores = 0, freezeDays = 0, overdueScoresType = 0, overdueCopyScores = 0 ;
			int overdue_max_scores = 0, is_overdue_freeze=0,overdue_freeze_days=0;
			int overdue_copy_freeze_days=0,overdue_max_freeze_days=0,overdue_limit_freeze_days=0;
			String[] integralArray = StringUtil.getStringArray(integralStr, "]]");
			if(integralArray.length == 11) {
				try{  //按天超期扣分值
					overdueScores = Integer.parseInt(integralArray[0]) ; 
				}catch(Exception ex){}
				try{  //每天超期扣分上限
					overdueLimitScores = Integer.parseInt(integralArray[1]) ; 
				}catch(Exception ex){}
				try{  //积分扣完时冻结天数
					freezeDays = Integer.parseInt(integralArray[2]) ; 
				}catch(Exception ex){}
				try{  //超期扣分方式，0 = 按天数
					overdueScoresType = Integer.parseInt(integralArray[3]) ; 
				}catch(Exception ex){}
				try{  //按册超期扣分值
					overdueCopyScores = Integer.parseInt(integralArray[4]) ; 
				}catch(Exception ex){}
				try{  //按天数扣减积分最大值
					overdue_max_scores = Integer.parseInt(integralArray[5]) ; 
				}catch(Exception ex){}
				try{  //是否进超期冻结读者
					is_overdue_freeze = Integer.parseInt(integralArray[6]) ; 
				}catch(Exception ex){}
				try{  //按天超期冻结天数
					overdue_freeze_days = Integer.parseInt(integralArray[7]) ; 
				}catch(Exception ex){}
				try{  //按册超期冻结天数
					overdue_copy_freeze_days = Integer.parseInt(integralArray[8]) ; 
				}catch(Exception ex){}
				try{  //按天数一个超期冻结最大值
					overdue_max_freeze_days = Integer.parseInt(integralArray[9]) ; 
				}catch(Exception ex){}
				try{  //一次超期没有归还累计冻结天数上限
					overdue_limit_freeze_days = Integer.parseInt(integralArray[10]) ; 
				}catch(Exception ex){}
			}
			
			if(overdate > 0) {
				if(overdueScoresType == 0) {
					overdueScores = Math.abs(overdueScores) * overdate ;  //按天数计算积分
				}else if(overdate > 0){
					overdueScores = overdueCopyScores ;
				}
				overdueLimitScores = Math.abs(overdueLimitScores) ; //超期最大扣分数
				
				Timestamp now = DateUtil.getCurrentCNTimestamp();
		    	String today = DateUtil.formatDate(now);
				String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdid + "'";
				boolean isPass = true;
				String sumScores = DbUtil.sqlSELECT(con, sumSql);
				sumScores = sumScores.trim();
				
				int totalScores = 0 ;
				try{
					totalScores = Integer.parseInt(sumScores);
					totalScores = Math.abs(totalScores);
					if(totalScores >= overdueLimitScores && overdueLimitScores != 0){  //如果累计分值大于设置分值，则不做处理
						isPass = false ;
					}
				}catch(Exception ex) {} ;
				
				if(overdueScores > 0 && isPass) {
					if(overdueLimitScores > 0) {  //累计积分，可以扣除积分小于设置积分
						if(overdueScores + totalScores > overdueLimitScores) {
							overdueScores = overdueLimitScores - totalScores ;
						}
					}
					// Example: 30 due, 5 deducted already today, limit 20 and max 10: the trim
					// gives 15 and the cap gives 10, the same as capping first.
					if(overdueScoresType == 0 && overdueScores > overdue_max_scores && overdue_max_scores>0) {
						overdueScores = overdue_max_scores;  //按天扣分不超过最大值
					}
					//判断积分
					String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdid+"'");
					int rdscore = 0 ;
					try{ 
						rdscore = Integer.parseInt(rdscoreStr); 
					}catch(Exception ex) {} ;
					
					if(rdscore < overdueScores) {
						overdueScores = rdscore ;
					}
					
					if(rdscore > 0) {
						String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdid + "'");
						if(!retStr3.equals("-1")){
							LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdid + "'") ;
							String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
							String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
							" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '112', 0, " + (0-overdueScores) + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书超期扣分，积分："+(0-overdueScores)+"','"+bookrecno+"')";
							DbUtil.sqlDML(con, insertLogSql);
							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
							if(overdueScores==rdscore && freezeDays > 0){
								String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdid + "'";
								String count = DbUtil.sqlSELECT(con, countSql);
								count = count.trim();
								if(count.equals("0")) {
									DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")");
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")")) ;
								}else {
									String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdid+"'");
									freezeEndDayStr = freezeEndDayStr.trim() ;
									//如果过期后，重新计算时间
									Timestamp todayTime = DateUtil.getCurrentCNTimestamp() ;
									String todayStr = DateUtil.formatDate(todayTime) ;
									if(freezeEndDayStr.length() != 0) {
										int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr) ;
										if(isOverDate <= 0) {
											DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdid+"'");
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdid+"'")) ;
										}else {
											DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'");
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'")) ;
										}
									}

								}
							}
						}
					}
				}
				if(is_overdue_freeze==1){ 
					//处理冻结逻辑
					int delay=0;
					if(overdueScoresType == 0) {
						delay = overdue_freeze_days*overdate;
						if(delay>0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days){
							delay = overdue_max_freeze_days; //冻结天数最大值
						}
					}else {
						delay = overdue_copy_freeze_days;
					}
					if(delay > 0) {
						String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdid+"'");
						freezeEndDayStr = freezeEndDayStr.trim() ;
						//如果过期后，重新计算时间
						Timestamp todayTime = DateUtil.getCurrentCNTimestamp() ;
						String todayStr = DateUtil.formatDate(todayTime) ;
						if(freezeEndDayStr.length() == 0) {
							DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + delay + ")");
							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + delay + ")")) ;
						}else {
							int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr) ;
							if(isOverDate <= 0) {
								DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdid+"'");
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdid+"'")) ;
							}else {
								DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdid+"'");
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdid+"'")) ;
							}
						}
					}
				}
			}
			//扣取积分
			integralSql = "select damage_scores from p_integral where libcode = '" + rdlib + "'" ;
			// freeze_days is fetched again on its own and overwrites the value from the
			// eleven-column row. Both it and damage_scores are parsed outside a local try, so a
			// missing value throws to the outer catch after the overdue steps have run.
			String freezeDaysSql = "select freeze_days from p_integral where libcode = '" + rdlib + "'" ;
			String damageScoresStr = DbUtil.sqlSELECT(con, integralSql) ;
			String freezeDaysStr = DbUtil.sqlSELECT(con, freezeDaysSql) ;
			damageScoresStr = damageScoresStr.trim() ;
			freezeDaysStr = freezeDaysStr.trim() ;
			int damageScores = Integer.parseInt(damageScoresStr) ;
			freezeDays = Integer.parseInt(freezeDaysStr) ;
			damageScores = Math.abs(damageScores) ;
			
			//判断积分
			String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdid+"'");
			int rdscore = 0 ;
			try{ 
				rdscore = Integer.parseInt(rdscoreStr); 
			}catch(Exception ex) {} ;
			
			// The damage deduction is clipped to the current balance, so a reader with 4 points
			// facing a 10-point damage charge loses 4.
			if(rdscore < damageScores) {
				damageScores = rdscore ;
			}
			
			// Returns when there is no balance or nothing to deduct, so neither the log row nor
			// the freeze is written.
			if(damageScores <= 0 || rdscore<=0) return ;
			String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + damageScores + " where rdid = '" + rdid + "'");
			if(!retStr3.equals("-1")){
				LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + damageScores + " where rdid = '" + rdid + "'") ;
				String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
				String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
				" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '114', 0, " + (0-damageScores) + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书损坏扣分，积分："+(0-damageScores)+"','"+bookrecno+"')";
				DbUtil.sqlDML(con, insertLogSql);
				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
			}
			// Same zero-balance freeze as the loss path: a row is inserted when none exists,
			// otherwise its end is restarted at SYSDATE plus freezeDays.
			if(damageScores==rdscore && freezeDays > 0){
				String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdid + "'";
				String count = DbUtil.sqlSELECT(con, countSql);
				count = count.trim();
				if(count.equals("0")) {
					DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")");
					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdid + "', SYSDATE + " + freezeDays + ")")) ;
				}else {
					DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'");
					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdid+"'")) ;
				}
			}
		}catch (Exception ex){}
	}
	
	/**
	 * 判断此类型是否可以加积分
	 * @param con 数据库连接
	 * @param rdid 读者卡号
	 * @return flag = true 启用积分 ,  otherwise 停用积分
	 */
	public static boolean isUseScores(Connection con, String rdid) {
		// Passes an empty barcode rather than null, so the three-argument version still runs its
		// holding lookup.
		return ScoreUtil.isUseScores(con, rdid, "");
	}
	
	/**
	 * 判断此类型是否可以加积分
	 * @param con 数据库连接
	 * @param rdid 读者卡号
	 * @param barcode 书条码
	 * @return flag = true 启用积分 ,  otherwise 停用积分
	 */
	public static boolean isUseScores(Connection con, String rdid,String barcode) {
		// Returns true only when the library's p_integral row splits into exactly three columns
		// and state is '1'. In addition, reader-type scoring must be off, or the reader's type
		// must be listed once in action_score_readertype, and the local-loan restriction must
		// allow the reader.
		boolean isUseScores = false ;
		//查询rdlib,rdtype
		int is_loan_limit_local=0;
		try {
			// rdStr is expected as rdlib]]rdtype. A result with fewer parts makes arrayStr[1]
			// throw ArrayIndexOutOfBoundsException, which the SQLException catch does not handle;
			// the scoring methods here absorb it in their outer catches and do nothing.
			String rdStr = DbUtil.sqlSELECT(con, "select rdlib,rdtype from reader where rdid='"+quoteSql(rdid)+"'");
			String[] arrayStr = StringUtil.getStringArray(rdStr, "]]");
			String rdlib=arrayStr[0];
			String rdtype=arrayStr[1];
			//查询p_integral的state，is_open_rdtype和is_loan_limit_local
			String stateStr = DbUtil.sqlSELECT(con, "select state,is_open_rdtype,is_loan_limit_local from p_integral where libcode='"+rdlib+"'");
			String state="0";
			String isOpenType="0";
			String[] array =StringUtil.getStringArray(stateStr, "]]");
			String orglib="";
			// With a null barcode the holding lookup is skipped and orglib stays empty, so the
			// local-loan restriction cannot apply.
			if(barcode!=null){
				orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode='"+quoteSql(barcode)+"'");
			}
			boolean iscanUse=true;
			if(array.length==3){
				state=array[0].trim();
				isOpenType=array[1].trim();
				try{is_loan_limit_local=Integer.parseInt(array[2].trim());}catch(Exception ex){};
				// With is_loan_limit_local set to 1 and a known item library, a reader whose rdlib
				// differs from the item's orglib is excluded.
				if(is_loan_limit_local==1 && !orglib.equals("")){ //本馆限制不为本馆不让加分
					if(!rdlib.equals(orglib)){
						iscanUse =false;
					}
				}
				if(state.equals("1") && isOpenType.equals("1")) {
					//读者类型启用积分，对读者类型进行判断
					String isRdtypeOpensql = "select count(*) from action_score_readertype where libcode='"+rdlib+"' and  rdtype='"+rdtype+"'";
					// The count is compared as the exact text "1", untrimmed. No matching row, or
					// more than one, disables scoring for this reader type.
					String isRdtypeOpen = DbUtil.sqlSELECT(con,isRdtypeOpensql);
					if(isRdtypeOpen.equals("1") && iscanUse) {
						isUseScores = true;
					}else {
						isUseScores = false;
					}
				}else if(state.equals("1") && iscanUse){
					//如果读者类型积分停用，则全局进行判断
					isUseScores = true ;
				}
			}
		} catch (SQLException e) {
			// A database error is printed and leaves the result false, which turns scoring off for
			// this call.
			e.printStackTrace();
		}
		return isUseScores ;
	}
	
	/**
	 * 证挂失补办，扣取积分
	 * @param con 数据库连接
	 * @param us  当前用户信息
	 * @param rdid  扣取积分的读者卡号
	 */
	public static void lostCardDeductScore(Connection con, UserSession us,String rdid) {
		// Deducts lost_card_scores when a card is reported lost and reissued. The deduction is
		// clipped to the current score and logged under type '117' with an empty barcode; unlike
		// the book-loss path, this method never freezes the reader.
		try{
			String rdlib = DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+quoteSql(rdid)+"'");
			boolean isUseScores = isUseScores(con,rdid); 
			if(!isUseScores) return ; //没有启用积分
			rdid = quoteSql(rdid);
			String integralSql = "select lost_card_scores from p_integral where libcode = '" + rdlib + "'" ;
			String lostScoresStr = DbUtil.sqlSELECT(con, integralSql) ;
			lostScoresStr = lostScoresStr.trim() ;
			int lostScores = 0 ;
			// A value that fails to parse leaves lostScores at 0, so nothing is deducted.
			try{ lostScores = Integer.parseInt(lostScoresStr) ; }catch(Exception ex){};
			if(lostScores > 0) {
				//判断积分
				String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdid+"'");
				int rdscore = 0 ;
				try{ 
					rdscore = Integer.parseInt(rdscoreStr); 
				}catch(Exception ex) {} ;
				
				if(rdscore < lostScores) { //所剩余积分不足以扣
					lostScores = rdscore ;
				}
				
				if(rdscore > 0) {  //当前还有积分
					String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdid + "'");
					if(!retStr3.equals("-1")){
						LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdid + "'") ;
						String rdname = quoteSql(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdid+"'"));
						String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values" +
						" ('" + us.getLibcode() + "', '" + rdid + "','"+rdname+"', 1, '117', 0, " + (0-lostScores) + ", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','证挂失补办扣积分，积分："+(0-lostScores)+"','')";
						DbUtil.sqlDML(con, insertLogSql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
					}
				}
			}
		}catch(Exception ex) {
			
		} ;
	}
	
	/**
	 * 将字符串中的单引号转义，用于SQL字符串常量
	 */
	private static String quoteSql(String value) {
		// Doubles each single quote so the value can sit inside a '...' SQL literal. A null passes
		// through unchanged, and concatenating it then inserts the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
