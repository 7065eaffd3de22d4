package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public final class circUtil {
    /** 用户信息 */
    public UserSession us;
    /** 网上续借时读者所在馆代码 */
	String webReNewBook_libcode="";
    private String loan_time;
    private String return_time;

    /** 返回消息 */
    Vector vMsg;

    /**
     * 网上续借
     *
     * @param con Connection
     * @param bookbarno String 条码号
     * @return String
     */
    public String WebRenewBook(Connection con, String bookbarno, String ipAddr) {
        String xmlString = "";
        // 加载参数
        ClusterLoanClientUtil.loadParaments(con);
    	if (ClusterLoanClientUtil.isClusterLoan
    			&& (!ClusterLoanClientUtil.isBookInCenter(con, bookbarno) ||
    					!ClusterLoanClientUtil.isBookInLoanWork(con, bookbarno))) {
    		// 不是在中心平台进行续借，应该本馆读者不应该，调用中心平台进行续借
    		ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
    		return clcu.webRenewFromCenter(bookbarno, ipAddr);
    	} else {
        int success = 1;
        String rdbarno = "";
        String message = "";
        vMsg.clear();
        try { // 取参数
            circRules rules = new circRules();
            rules.circLoadParameters(con);
            setCircRules(rules);
        }
        catch (SQLException sqe) {
            addMsg("901","取参数， 因为 : " + sqe.toString());
            message = wrapMsg();
            success = 1;
            xmlString = wrapReturn(success, message, "", "", "",
                                   "barcode", 3, 0);
            return xmlString;
        }
        if (bookbarno.length() == 0) {
            success = 1;
            xmlString = wrapReturn(success, "", "", "", "",
                                   "barcode", 3, 0);
            return xmlString;
        }
        String reader = "", book = "", loanlist = "";
        String sql;
        Statement s = null;
        ResultSet res = null;

        try {
            // 资源类型图书判断
            boolean ret = isBookWebRenewable(con, bookbarno);
            s = con.createStatement();
            // 条码中的单引号需转义
            String barcodeSql = escapeSql(bookbarno);
            String ipAddrSql = escapeSql(ipAddr);
            sql = "select rdid , barcode from loan_work where barcode = '" +
                barcodeSql + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                rdbarno = getUtil.getString(res, "rdid");
                // 读者所在馆，用于取积分规则
               String rdlib = getRdlib(con,rdbarno);
                int days = canRenew(con, rdbarno, bookbarno);
                if (days < 0) {
                    addMsg("903", "条码[" + bookbarno + "]续借后的应还时间小于当前应还时间，不需要续借!");
                    success = 1;
                }
                else if (days == 0) {
                    addMsg("903", "条码[" + bookbarno + "]不需要续借!");
                    success = 1;
                }
                if(ret == true && days > 0){
                    double tempMoney = getReturnFee(con, bookbarno);
                    if(tempMoney > 0 && getIsOverdateRenew(con,rdbarno) != 1){
                        ret = false;
                        addMsg("303","条码[" + bookbarno + "]的图书已经过期请先还回!");
                    }
                }

                if (ret && days > 0) {
                	boolean isAutoSubmit=true;
                    try {
                    	/*逻辑：
                    	　＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
                    	 设置自动提交状态
                    	取研管费
                    	获取用户的还书时间
                    	loan_work续借次数加1，还书时间加上续借期限
                    	＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
                    	 */
                    	//设置自动提交状态
                    	isAutoSubmit=con.getAutoCommit();
                    	con.setAutoCommit(false);
                    	Timestamp loandate=new Timestamp(System.currentTimeMillis()),
                    	returndate=new Timestamp(System.currentTimeMillis());
                    	sql = "select loandate,returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + barcodeSql + "'";
                        res = s.executeQuery(sql);
                    	if (res.next()) {
                    		loandate=res.getTimestamp("loandate");
                    		returndate=res.getTimestamp("returndate");
                    	}
                    	String libCodeTmp=DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+rdbarno+"'");
                    	this.webReNewBook_libcode = libCodeTmp;
                    	success = 0;
                       // 取研管费
                        double money = getReturnFee(con, bookbarno);

                        if (money > 0) {
                        	Account.addCirFin(con, rdbarno, "201", money, rdbarno,libCodeTmp,bookbarno);
                        	//研管费记录
                        	String sqllog="INSERT INTO log_cir(logtype,libcode,userid,ipaddr, tablename,data2,data3,data4,loan_time,return_time,regtime)" +
							         "  VALUES ('30010','"+libCodeTmp+"','"+rdbarno+"','"+ipAddrSql+"','','"+rdbarno+"','"+barcodeSql+"','"+String.valueOf(money)+"'" +
							         ",to_date('"+this.loan_time+"','YYYY-MM-DD HH24:MI:SS'),to_date('"+this.return_time+"','YYYY-MM-DD HH24:MI:SS'),SYSDATE)";
							 try {
								xmlString=DbUtil.sqlDML(con, sqllog);
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
							} catch (SQLException e) {
							}
                        }
                        Timestamp time=new Timestamp(System.currentTimeMillis());
                    	sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "+days+") as returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + barcodeSql + "'";
                        res = s.executeQuery(sql);
                    	if (res.next()) {
                    		time=res.getTimestamp("returndate");
                    	}
                        String dateTimeStr = getDelayDateStr(con, time, libCodeTmp);

                        // 记录续借操作日志
                       String sql1 = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "'," +
                   	   		" loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END " +
                   	   		" WHERE barcode = '" + barcodeSql + "'" +
                   	   		" ]] insert into log_cir(logtype,libcode,userid,ipaddr,tablename,data2,data3,data4,regtime)" +
						   " values('"+(ipAddr!=null&&ipAddr.equals("telePhone")?"30009":"30007")+"','"+libCodeTmp+"','"+rdbarno+"','"+ipAddrSql+"','','"+rdbarno+"','"+barcodeSql+"','',SYSDATE)";
                       xmlString = DbUtil.batchDML(con, sql1);
                   	   LogForCirUtil.logCirSqlBatch(sql1);
                   	   if (xmlString.indexOf("-1") == -1) {
                   		loanSta.incTotalRenewNum(con,bookbarno);
                 	    String x = getreturndate(con, bookbarno);
                         x = x.replaceFirst("-", "年");
                         x = x.replaceFirst("-", "月");
                         x = x + "日。";
                   	    addMsg(0,"301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为" + x);
                	    //续借加分
                	    try {
							boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
							if (isUseScores) {
								String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores," +
										"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days," +
										"loan_limit_scores,loan_add_scores_type from p_integral where libcode = '" + rdlib + "'";
								String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
								loanScoresStr = loanScoresStr.trim();
								String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
								/* 超期分值 */					int overdueScores = 0;
								/* 每日超期扣分上限 */			int overdueLimitScores = 0;
								/* 积分扣完后冻结天数 */		int freezeDays = 0;
								/* 是否是复本规则 */			int overdueScoresType = 0;
								/* 超期复本应扣分值 */			int overdueCopyScores = 0;
								/* 续借，归还加分 */			int renewScores = 0;
								/*超期最大扣分值*/ 				int overdue_max_scores = 0;
								/*超期是否冻结*/				int is_overdue_freeze = 0;
								/*超期冻结天数*/ 				int overdue_freeze_days = 0;
								/*超期到底冻结天数*/ 			int overdue_copy_freeze_days = 0;
								/*超期最大冻结天数*/ 			int overdue_max_freeze_days = 0;
								/*最多可冻结天数*/ 				int overdue_limit_freeze_days = 0;
								/* 借书，归还加分最大限定 */ 	int loanLimitScores = 0;
								/* 借书加分规则 */		 		int loanAddScoresType = 0;
								if (integralArray.length == 14) {
									/* 超期分值 */				try { overdueScores = Integer.parseInt(integralArray[0]);				} catch (Exception e) {}
									/* 每日超期扣分上限 */		try { overdueLimitScores = Integer.parseInt(integralArray[1]); 			} catch (Exception e) {}
									/* 积分扣完后冻结天数 */	try { freezeDays = Integer.parseInt(integralArray[2]);					} catch (Exception e) {}
									/* 是否是复本规则 */			try { overdueScoresType = Integer.parseInt(integralArray[3]);			} catch (Exception e) {}
									/* 超期复本应扣分值 */		try { overdueCopyScores = Integer.parseInt(integralArray[4]);			} catch (Exception e) {}
									/* 续借，归还加分 */			try { renewScores = Integer.parseInt(integralArray[5]);					} catch (Exception e) {}
									/*超期最大扣分值*/			try { overdue_max_scores = Integer.parseInt(integralArray[6]);			} catch (Exception e) {}
									/*超期是否冻结*/			try { is_overdue_freeze = Integer.parseInt(integralArray[7]);			} catch (Exception e) {}
									/*超期冻结天数*/			try { overdue_freeze_days = Integer.parseInt(integralArray[8]);			} catch (Exception e) {}
									/*超期到底冻结天数*/		try { overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);	} catch (Exception e) {}
									/*超期最大冻结天数*/			try { overdue_max_freeze_days = Integer.parseInt(integralArray[10]);	} catch (Exception e) {}
									/*最多可冻结天数*/			try { overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);	} catch (Exception e) {}
									/* 借书，归还加分最大限定 */	try { loanLimitScores = Integer.parseInt(integralArray[12]);			} catch (Exception e) {}
									/* 借书加分规则 */			try { loanAddScoresType = Integer.parseInt(integralArray[13]);			} catch (Exception e) {}
								}
								if (renewScores > 0) {
									// 续借，归还加分
									try {
										Timestamp now = DateUtil.getCurrentCNTimestamp();
										String today = DateUtil.formatDate(now);
										String sumSql = "select sum(scores) as scores from integral_log where " +
												"log_type = '111' " +
												"and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
												"and rdid = '" + rdbarno + "'";
										boolean isPass = true;
										// 未超过限制分值
										if (loanLimitScores > 0 && loanAddScoresType == 1) {
											String sumScores = DbUtil.sqlSELECT(con, sumSql);
											sumScores = sumScores.trim();
											try {
												int totalScores = Integer.parseInt(sumScores);
												if (totalScores + renewScores > loanLimitScores) {
													isPass = false;
												}
											} catch (Exception e2) {
											}
										}
										if (loanAddScoresType == 2) {
											String readerSql = "select rdtype, rdlibtype from reader where rdid ='" + rdbarno + "'";
											String readerTypeStr = DbUtil.sqlSELECT(con, readerSql);
											String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
											int maxBorrowNumber = 0;
											if (readerTypeArray.length >= 1) {
												String rdtype = readerTypeArray[0];
												String rdlibtype = "";
												if (readerTypeArray.length == 2) {
													rdlibtype = readerTypeArray[1];
												}
												boolean isFind = false;
												String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='" + rdtype + "'";
												String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql);
												String[] borrownumArray = borrownumStr.split("]]");
													int maxloanandsernum=0;// 总借阅册数
													if (borrownumArray.length >= 1) {
														String borrowStr = borrownumArray[0];
														String maxBorrowStr = "0";
														if (borrownumArray.length >= 2) {
															maxBorrowStr = borrownumArray[1];
														}
														if (borrowStr == null) {
															borrowStr = "";
														}
														borrowStr = borrowStr.trim();
														if (borrowStr.length() == 0) {
															borrowStr = "0";
														}
														if (maxBorrowStr == null) {
															maxBorrowStr = "";
														}
														maxBorrowStr = maxBorrowStr.trim();
														if (maxBorrowStr.length() == 0) {
															maxBorrowStr = "0";
														}
														// 总借阅册数
														String maxloanandsernumStr="0";
														if(borrownumArray.length==3){
															maxloanandsernumStr=borrownumArray[2];
														}
														if(maxloanandsernumStr!=null&&!maxloanandsernumStr.trim().equals("")){
															maxloanandsernumStr=maxloanandsernumStr.trim();
														}else{
															maxloanandsernumStr="0";
														}
														try {
															int borrowNumber = Integer.parseInt(borrowStr);
															maxBorrowNumber += borrowNumber;
															// 总借阅册数
															maxloanandsernum=Integer.parseInt(maxloanandsernumStr);
															if(maxloanandsernum >0 ){
																maxBorrowNumber=maxloanandsernum;
															}
														} catch (Exception e2) {
														}
														try {
															int borrowNumber = Integer.parseInt(maxBorrowStr);
															if (borrowNumber > 0) {
																isFind = true;
																maxBorrowNumber = borrowNumber;
																if(maxloanandsernum>0){
																	if(maxloanandsernum>borrowNumber){
																		maxBorrowNumber=maxloanandsernum;
																	}
																}
															}
														} catch (Exception e2) {
														}
													}
													if (isFind == false && rdlibtype.equals("") == false) {
													// 查询借书证默认借书册数
													String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='" + rdlibtype + "'";
													String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql);
													String[] libBorrownumArray = libBorrownumStr.split("]]");
													if (libBorrownumArray.length >= 1) {
														String borrowStr = libBorrownumArray[0];
														String maxBorrowStr = "0";
														if (libBorrownumArray.length >= 2) {
															maxBorrowStr = libBorrownumArray[1];
														}
														if (borrowStr == null) {
															borrowStr = "";
														}
														if (borrowStr.length() == 0) {
															borrowStr = "0";
														}
														if (maxBorrowStr == null) {
															maxBorrowStr = "";
														}
														if (maxBorrowStr.length() == 0) {
															maxBorrowStr = "0";
														}
														try {
															int borrowNumber = Integer.parseInt(borrowStr);
															maxBorrowNumber += borrowNumber;
														} catch (Exception e2) {
														}
													}
												}
											}
											String countSql = "select count(scores) as scores from integral_log where " +
													"log_type = '111' " +
													"and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
													"and rdid = '" + rdbarno + "'";
											String countStr = DbUtil.sqlSELECT(con, countSql);
											countStr = countStr.trim();
											int count = 0;
											try {
												count = Integer.parseInt(countStr);
											} catch (Exception e2) {
											}
											if (count >= maxBorrowNumber) {
												isPass = false;
											}
										}
										if (isPass) {
											// 增加分值
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
											if (retStr3.equals("-1") == false) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
												String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
												String insertLogSql = "insert into integral_log " +
														"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values " +
														"('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '116', 0, " + renewScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','" + "续借加分，积分："+renewScores+"','"+barcodeSql+"')";
												DbUtil.sqlDML(con, insertLogSql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
												addMsg("JF", "续借加分：" + renewScores + "分");
											}
										}
									} catch (Exception e2) {
									}
								}
								/*超期计算并扣分*/
								String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + barcodeSql + "'");
								int overdate = getOverDate(con, orglib, loandate, returndate);
								System.out.println("getOverDate6:"+overdate);
								if (overdate > 0) {
									if (overdueScoresType == 0) {
										overdueScores = Math.abs(overdueScores) * overdate;
									} else if (overdate > 0) {
										overdueScores = overdueCopyScores;
									}
									if (overdueScoresType == 0 && overdueScores > overdue_max_scores && overdue_max_scores > 0) {
										overdueScores = overdue_max_scores;
									}
									overdueLimitScores = Math.abs(overdueLimitScores);
									// 超期扣分
									// 获取今天扣分情况，如果今天超过限制分值则不继续扣分
									Timestamp now = DateUtil.getCurrentCNTimestamp();
									String today = DateUtil.formatDate(now);
									String sumSql = "select sum(scores) as scores from integral_log where " +
											"log_type = '112' " +
											"and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
											"and rdid = '" + rdbarno + "'";
									boolean isPass = true;
									String sumScores = DbUtil.sqlSELECT(con, sumSql);
									sumScores = sumScores.trim();
									int totalScores = 0;
									try {
										totalScores = Integer.parseInt(sumScores);
										totalScores = Math.abs(totalScores);
										if (totalScores >= overdueLimitScores && overdueLimitScores != 0) {
											isPass = false;
										}
									} catch (Exception e2) {
									}
									// 扣分
									if (overdueScores > 0 && isPass == true) {
										if (overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores) {
											overdueScores = overdueLimitScores - totalScores;
										}
										// 不足的话需要扣没
										String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
										int rdscore = 0;
										try {
											rdscore = Integer.parseInt(rdscoreStr);
										} catch (Exception e2) {
										}
										if (rdscore < overdueScores) {
											overdueScores = rdscore;
										}
										if (rdscore > 0) {
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
											if (retStr3.equals("-1") == false) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
												String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
												String insertLogSql = "insert into integral_log " +
														"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values " +
														"('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','" + "借书超期扣分，积分："+(-overdueScores)+"','"+barcodeSql+"')";
												DbUtil.sqlDML(con, insertLogSql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
												addMsg("JF", "借书超期扣分:" + overdueScores + "分");
												// 如果被扣完，判断是否冻结
												if (overdueScores == rdscore && freezeDays > 0) {
													String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
													String count = DbUtil.sqlSELECT(con, countSql);
													count = count.trim();
													if (count.equals("0")) {// 还没有冻结天数的增加
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
													} else {// 已有冻结天数的增加
														String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
														freezeEndDayStr = freezeEndDayStr.trim();
														Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
														String todayStr = DateUtil.formatDate(todayTime);
														if (freezeEndDayStr.length() != 0) {
															int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
															if (isOverDate <= 0) {
																DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'");
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
															} else {
																DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'");
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
															}
														}
													}
													String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
													addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
												}
											}
										}
									}
									// 超期冻结
									if (is_overdue_freeze == 1) {
										int delay = 0;
										if (overdueScoresType == 0) {
											delay = overdue_freeze_days * overdate;
											if (delay > 0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days) {
												delay = overdue_max_freeze_days;
											}
										} else {
											delay = overdue_copy_freeze_days;
										}
										if (delay > 0 && overdue_limit_freeze_days > 0) {
											String totalFreezedaysStr = DbUtil.sqlSELECT(con,
													"select sum(freeze_days) from action_score_freeze_log " +
													"where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
													"and rdid = '" + rdbarno + "'");
											int totalFreezedays = 0;
											try {
												if (totalFreezedaysStr.trim().equals("")) {
													totalFreezedaysStr = "0";
												}
												totalFreezedays = Integer.parseInt(totalFreezedaysStr);
												if (totalFreezedays >= overdue_limit_freeze_days) {
													delay = 0;
												} else if (totalFreezedays + delay > overdue_limit_freeze_days) {
													delay = overdue_limit_freeze_days - totalFreezedays;
												}
											} catch (Exception e1) {
											}
										}
										if (delay > 0) {// 冻结
											String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
											freezeEndDayStr = freezeEndDayStr.trim();
											Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
											String todayStr = DateUtil.formatDate(todayTime);
											if (freezeEndDayStr.length() != 0) {
												int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
												if (isOverDate <= 0) {
													DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'");
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
												} else {
													DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'");
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
												}
											} else {
												DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")");
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
											}
											// 记录冻结天数
											String tmpsql="insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
											DbUtil.sqlDML(con,tmpsql);
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
											freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
											addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
										}
									}
								}
							}
						} catch (Exception e) {
						}
						con.commit();

                	   } else {
                   		con.rollback();
                   		addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
                	}
                    } catch (SQLException sqle) {
                        System.out.println("网上续借操作失败，sqle=" + sqle);
                        try {
                        	con.rollback();
                        }
                        catch (SQLException sqle1) {
                            System.out.println("网上续借操作失败，回滚失败：" + sqle1);
                        }
                        addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    } catch (Exception e) {
                    	System.out.println("网上续借操作失败，e="+e);
                        try {
                        	con.rollback();
                        }
                        catch (SQLException sqle) {
                        	System.out.println("网上续借操作失败，回滚失败："+e);
                        }
                        addMsg(0, "313", "图书条码号["+bookbarno+"]续借处理失败!");
                    }
                    finally{
                    	try {
                    		//重置提交状态
							con.setAutoCommit(isAutoSubmit);
	                        if (s != null)
	                            s.close();
                        } catch (Exception e) {
                        	System.out.println("网上续借操处理的时候，重置提交状态失败："+e);
                        }
                    }
                }
                reader = getReaderInfo(con, rdbarno);
                book = getBookInfo(con, bookbarno);
                loanlist = this.getLoanList(con, rdbarno);
            }
            else {
                success = 1;
                addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
            }

        }
        catch (SQLException sqe) {
            success = 1;
            addMsg("313", "查询失败， 因为 : " + sqe.toString());
        }
        finally {
            try {
                if (res != null)
                    res.close();
                if (s != null)
                    s.close();
            }
            catch (Exception e) {
            }
        }
        message = wrapMsg();
        int pay = 1;
        if (getReaderMoney(con, rdbarno) >= 0) {
            pay = 0;
        }
        xmlString = wrapReturn(success, message, reader, book, loanlist,
                               "barcode", 3, pay);

        return xmlString;
    	}
    }

    /**
     * 字符串常量中的单引号转义
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
