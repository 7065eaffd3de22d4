package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Title: 流通业务处理类
 * </p>
 * <p>
 * Description: 主要业务流程的后台处理
 * </p>
 */
public final class circUtil {

	CircSign csSign; // 流通标示
	public UserSession us;
	int m_iOther; // 借阅标志 1外借，2内部借阅
	private String loan_time;
	private String return_time;

	Vector vMsg; // 消息队列

	String sLibCode = "";
	String sRegMan = "";
	String userDefaultSite = "";


	public String CloseReturnBook(Connection con, String bookbarno, String returndate) {
		String rdbarno = ""; // 借阅证号
		String xmlString = "";

		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";

		if (bookbarno.length() == 0) {
			xmlString = wrapReturn(0, "", "", "", "", "barcode", 6,
					0, returndate);
			return xmlString;
		}

		// 转义单引号后用于拼接SQL
		String sqlBarcode = bookbarno.replace("'", "''");

		vMsg.clear();
		Statement s = null;
		ResultSet res = null;
		boolean readerExist = false;
		
		try {
			boolean ret = isBookReturnable(con, bookbarno); // 是否为借出图书
			s = con.createStatement();
			String sql = "select rdid , barcode from loan_work where barcode = '" + sqlBarcode + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdbarno = getUtil.getString(res, "rdid"); // 借阅证号
				readerExist = true;
			}

			if (readerExist) {
				String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode='" + sqlBarcode + "'");		// 图书的编目馆
				String orglocal = DbUtil.sqlSELECT(con, "select orglocal from holding where barcode='" + sqlBarcode + "'");	// 图书的编目分馆
				String rdlib = getRdlib(con, rdbarno);			// 借书证所属馆
				
				if (ret) { 
					// 图书的借出状态正常
					boolean isAutoSubmit = true;
					try {
						isAutoSubmit = con.getAutoCommit();
						con.setAutoCommit(false); 
						Timestamp loandate, returndate2, validdate;
						loandate = new Timestamp(System.currentTimeMillis());
						returndate2 = new Timestamp(System.currentTimeMillis());
						validdate = new Timestamp(System.currentTimeMillis());
						String title = "";
						sql = "select l.loandate,l.returndate,b.title from loan_work l,holding h,biblios b "
								+ "where l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.rdid='" + rdbarno
								+ "' and l.barcode='" + sqlBarcode + "'";
						res = s.executeQuery(sql);
						if (res.next()) {
							loandate = res.getTimestamp("loandate");
							returndate2 = res.getTimestamp("returndate");
							title = res.getString("title");
						}
						loan_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loandate);
						return_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(returndate2);
						
						// 图书超过还期的罚款
						double money = getReturnFee(con, bookbarno, returndate);
						if (money > 0) {
							addMsg("fin", "应该支付费用" + Arith.round(money, 2));
							Account.addCirFinLogTitle(con, rdbarno, "201", money, sRegMan, sLibCode, bookbarno, "",
									0, loandate, returndate2, title);
							writeLog(con, "30010", sLibCode, sRegMan, "", "", rdbarno, bookbarno, String
									.valueOf(money));
						}

						String sql1 = "DELETE FROM loan_work  WHERE barcode = '" + sqlBarcode + "'";
						String sql2;
						
						// 还书后恢复在馆状态，同时确定图书的当前位置
						if (m_iOther == 1) {// 外借
							if (us.getOutterlibreturnlocalway() == 0) {
								// 还到默认分馆
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";// 2在馆
								if (userDefaultSite == null) {
									userDefaultSite = "";
								}
								userDefaultSite = userDefaultSite.trim();
								if (userDefaultSite.length() > 0) {
									sql2 = "UPDATE holding SET state = 2"
											+ " ,  curlib=(select libcode from p_local where localcode ='"
											+ userDefaultSite + "')" + ", curlocal = '" + userDefaultSite
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								// 查询外馆还书的指定分馆
								String designatedSite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
								designatedSite = designatedSite.trim();
								if (designatedSite.length() != 0) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ designatedSite + "')" + " , curlocal = '" + designatedSite
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								
								// 跨馆外借交换的时候，还到交换分馆
								String returnLibcodeLocal = (String) us.getReturnLocalMap().get(orglib);
								if (!StringUtils.isBlank(returnLibcodeLocal) && !"".equals(returnLibcodeLocal)) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ returnLibcodeLocal + "')" + " , curlocal = '" + returnLibcodeLocal
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								
							} else if (us.getOutterlibreturnlocalway() == 1) {// 还到默认分馆
								userDefaultSite = userDefaultSite.trim();
								sql2 = "UPDATE holding SET state = 2"
										+ " ,  curlib=(select libcode from p_local where localcode ='"
										+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
										+ " WHERE barcode = '" + sqlBarcode + "'";
							} else if (us.getOutterlibreturnlocalway() == 2) {// 还到当前馆，位置为编目分馆
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode + "' " + " , curlocal = orglocal " + " WHERE barcode = '"
										+ sqlBarcode + "'";
							} else if (us.getOutterlibreturnlocalway() == 3) {// 保留当前位置不变
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
							} else {
								
								// 查询外馆还书的指定分馆
								String designatedSite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
								designatedSite = designatedSite.trim();
								
								String opretsite = us.getOpretsite();
								String site = "";
								if (opretsite != null && !"".equals(opretsite)) {
									site = opretsite;
								} else if (designatedSite != null && !"".equals(designatedSite)) {
									site = designatedSite;
								} else {
									site = userDefaultSite;
								}
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "' " 
										+ " , curlocal = '" + site + "' " + " WHERE barcode = '" + sqlBarcode + "'";
								
							}
							
						} else if (m_iOther == 2) {// 内部借阅
							if (us.getInnerlibreturnlocalway() == 0) {
								sql2 = "UPDATE holding SET state = 2 ,  curlib = orglib  , curlocal = orglocal " // 还到编目馆和编目分馆
										+ " WHERE barcode = '" + sqlBarcode + "'";
								if (userDefaultSite == null) {
									userDefaultSite = "";
								}
								userDefaultSite = userDefaultSite.trim();
								if (isAutoRegisterSelfLibcode(con, sLibCode) && userDefaultSite.length() != 0) {
									sql2 = "UPDATE holding SET state = 2"
											+ " ,  curlib=(select libcode from p_local where localcode ='"
											+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
											+ " WHERE barcode = '" + sqlBarcode + "'";
								}
								
								// 跨馆外借交换的时候，还到交换分馆
								String returnLibcodeLocal = (String) us.getReturnLocalMap().get(orglib);
								if (!StringUtils.isBlank(returnLibcodeLocal) && !"".equals(returnLibcodeLocal)) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ returnLibcodeLocal + "')" + " , curlocal = '" + returnLibcodeLocal
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}

							} else if (us.getInnerlibreturnlocalway() == 1) { // 还到默认分馆
								userDefaultSite = userDefaultSite.trim();
								sql2 = "UPDATE holding SET state = 2"
										+ " ,  curlib=(select libcode from p_local where localcode ='"
										+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
										+ " WHERE barcode = '" + sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 2) { // 还到当前馆，位置为编目分馆
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode + "' " + " , curlocal = orglocal " + " WHERE barcode = '"
										+ sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 3) { // 保留当前位置不变
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
							} else {
								// 当前馆对编目分馆有在馆图书监护权时还到编目分馆，否则还到默认分馆
								Map<String, Object> ihbolMap = getInHoldByOrglocalListMap(con, sLibCode);
								String site = userDefaultSite; 
								if (ihbolMap.containsKey(orglocal)) {
									site = orglocal;
								}
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "' " 
										+ " , curlocal = '" + site + "' " 
										+ " WHERE barcode = '" + sqlBarcode + "'";
							}
						} else {
							if (us.getInnerlibreturnlocalway() == 0) {
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
								if (userDefaultSite == null) {
									userDefaultSite = "";
								}
								userDefaultSite = userDefaultSite.trim();
								if (isAutoRegisterSelfLibcode(con, sLibCode) && userDefaultSite.length() != 0) {
									sql2 = "UPDATE holding SET "
											+ "curlib=(select libcode from p_local where localcode ='"
											+ userDefaultSite + "'), curlocal='" + userDefaultSite + "', state = 2"
											+ " WHERE barcode = '" + sqlBarcode + "'";
								}
								
								// 跨馆外借交换的时候，还到交换分馆
								String returnLibcodeLocal = (String) us.getReturnLocalMap().get(orglib);
								if (!StringUtils.isBlank(returnLibcodeLocal) && !"".equals(returnLibcodeLocal)) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ returnLibcodeLocal + "')" + " , curlocal = '" + returnLibcodeLocal
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								
							} else if (us.getInnerlibreturnlocalway() == 1) { // 还到默认分馆
								userDefaultSite = userDefaultSite.trim();
								sql2 = "UPDATE holding SET state = 2"
										+ " ,  curlib=(select libcode from p_local where localcode ='"
										+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
										+ " WHERE barcode = '" + sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 2) { // 还到当前馆，位置为编目分馆
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode + "' " + " , curlocal = orglocal " + " WHERE barcode = '"
										+ sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 3) { // 保留当前位置不变
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
							} else {
								// 当前馆对编目分馆有在馆图书监护权时还到编目分馆，否则还到默认分馆
								Map<String, Object> ihbolMap = getInHoldByOrglocalListMap(con, sLibCode);
								String site = userDefaultSite;
								if (ihbolMap.containsKey(orglocal)) {
									site = orglocal;
								}
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "' " 
										+ " , curlocal = '" + site + "' " 
										+ " WHERE barcode = '" + sqlBarcode + "'";
							}
						}// if
						xmlString = DbUtil.batchDML(con, sql1 +"]]"+ sql2);
						LogForCirUtil.logCirSql(sql1) ;
						LogForCirUtil.logCirSql(sql2) ;

						// 插入流通日志
						writeLog(con, "30002", sLibCode, sRegMan, "", "", getReaderSign(con, csSign
								.getReturnState(), rdbarno), rdbarno, bookbarno, getCurLocal(con, bookbarno));
						// 积分处理
						try {
							boolean isUseScores = ScoreUtil.isUseScores(con,rdbarno,bookbarno);
							if(isUseScores) {
								String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, return_on_time_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing from p_integral where libcode = '"
										+ rdlib + "'";
								String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
								loanScoresStr = loanScoresStr.trim();
								String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
								
								int overdueScores = 0, overdueLimitScores = 0, freezeDays = 0, overdueScoresType = 0, overdueCopyScores = 0, returnOnTimeScores = 0;
								int overdue_max_scores = 0, is_overdue_freeze = 0, overdue_freeze_days = 0, overdue_copy_freeze_days = 0;
								int overdue_max_freeze_days = 0, overdue_limit_freeze_days = 0, is_zero_delay_freezing = 0;
								
								if (integralArray.length == 13) {
									try {
										overdueScores = Integer.parseInt(integralArray[0]);
									} catch (Exception e) {}
									try {
										overdueLimitScores = Integer.parseInt(integralArray[1]);
									} catch (Exception e) {}
									
									try {
										freezeDays = Integer.parseInt(integralArray[2]);
									} catch (Exception e) {}
									try {
										overdueScoresType = Integer.parseInt(integralArray[3]);
									} catch (Exception e) {}
									try {
										overdueCopyScores = Integer.parseInt(integralArray[4]);
									} catch (Exception e) {}
									try {
										returnOnTimeScores = Integer.parseInt(integralArray[5]);
									} catch (Exception e) {}
									
									try {
										overdue_max_scores = Integer.parseInt(integralArray[6]);
									} catch (Exception e) {}
									try {
										is_overdue_freeze = Integer.parseInt(integralArray[7]);
									} catch (Exception e) {}
									try {
										overdue_freeze_days = Integer.parseInt(integralArray[8]);
									} catch (Exception e) {}
									try {
										overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
									} catch (Exception e) {}
									
									try {
										overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
									} catch (Exception e) {}
									try {
										overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
									} catch (Exception e) {}
									
									try {
										is_zero_delay_freezing = Integer.parseInt(integralArray[12]);
									} catch (Exception e) {}
								}
								
								Timestamp closeLibraryDate = DateUtil.changeTimestamp(returndate + " 01:00:00");
								int overdate = closeLibraryGetOverDate(con,orglib,loandate,returndate2,closeLibraryDate);
								System.out.println("closeLibraryGetOverDate overdate:" + overdate);
								if (returnOnTimeScores > 0 && overdate <=0) { // 按时还加分
									try {
										String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + "
												+ returnOnTimeScores + " where rdid = '" + rdbarno + "'"); // 加积分
										if (!retStr3.equals("-1")) {
											LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "
												+ returnOnTimeScores + " where rdid = '" + rdbarno + "'"); 
											String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
											String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"
													+ us.getLibcode() + "', '" + rdbarno + "','" + StringUtils.replace(rdname, "'", "''") + "', 1, '115', 0, "
													+ returnOnTimeScores	+ ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','按时还书加分，积分："	+ returnOnTimeScores + "','" + sqlBarcode + "')";
											DbUtil.sqlDML(con, insertLogSql);
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
											
											addMsg("JF", "按时还书加分:" + returnOnTimeScores + "分");
										}
									} catch (Exception e) {
										
									}
								}
								
								// 超期扣分, overdate 天数超期
								if (overdate > 0) {
									// 扣分规则：0 = 按天扣分；1 = 按次扣分
									if (overdueScoresType == 0) {
										overdueScores = Math.abs(overdueScores) * overdate;
									} else {
										if (overdate > 0) {
											overdueScores = overdueCopyScores;
										}
									}
									if (overdueScoresType == 0) {
										if (overdueScores > overdue_max_scores && overdue_max_scores > 0) {
											overdueScores = overdue_max_scores;
										}
									}
									
									overdueLimitScores = Math.abs(overdueLimitScores);
									Timestamp now = DateUtil.getCurrentCNTimestamp();
									String today = DateUtil.formatDate(now);
									String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '"
											+ today + "' and rdid = '" + rdbarno + "'";
									boolean isPass = true;
									String sumScores = DbUtil.sqlSELECT(con, sumSql); // 当日已扣积分
									sumScores = sumScores.trim();
									int totalScores = 0;
									try {
										totalScores = Integer.parseInt(sumScores);
										totalScores = Math.abs(totalScores);
										if (totalScores >= overdueLimitScores && overdueLimitScores != 0) { 
											// 已达到当日扣分限额
											isPass = false;
										}
									} catch (Exception e) {
										
									}
									
									if (overdueScores > 0 && isPass) {
										if (overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores) {
											overdueScores = overdueLimitScores - totalScores;
										}
										String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno
												+ "'");
										int rdscore = 0;
										try {
											rdscore = Integer.parseInt(rdscoreStr);
										} catch (Exception e) {}
										
										if (rdscore < overdueScores) {
											overdueScores = rdscore; // 积分为0了
										}
										
										if (rdscore > 0) {
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - "
													+ overdueScores + " where rdid = '" + rdbarno + "'"); // 扣积分
											if (!retStr3.equals("-1")) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore - "
														+ overdueScores + " where rdid = '" + rdbarno + "'"); // 扣积分
												String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno  + "'");
												String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"
														+ us.getLibcode() + "', '" + rdbarno + "','" + StringUtils.replace(rdname, "'", "''") + "', 1, '112', 0, "
														+ (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分："	 + (-overdueScores) + "','" + sqlBarcode + "')";
												DbUtil.sqlDML(con, insertLogSql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
												
												addMsg("JF", "借书超期扣分:" + overdueScores + "分");
												
												if (overdueScores == rdscore && freezeDays > 0) {
													// 增加读者冻结，先查询是否借证已经在冻结了，已经冻结需在现有的基础上再加，否则就新增一条记录
													String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
													String count = DbUtil.sqlSELECT(con, countSql);
													count = count.trim();
													if (count.equals("0")) { // 是否已经冻结，已经冻结需在现有的基础上再加
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno
																+ "', SYSDATE + " + freezeDays + ")"); // 冻结
														
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno
																+ "', SYSDATE + " + freezeDays + ")")); // 冻结
													} else {
														String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
																+ rdbarno + "'");
														freezeEndDayStr = freezeEndDayStr.trim();
														Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
														String todayStr=DateUtil.formatDate(todayTime);
														if (freezeEndDayStr.length() != 0) {
															int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
															if (isOverDate <= 0) {
																DbUtil.sqlDML(con,
																		"update reader_freesze_day set freeze_end_day = freeze_end_day + "
																				+ freezeDays + " where rdid = '" + rdbarno + "'"); // 冻结
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "
																				+ freezeDays + " where rdid = '" + rdbarno + "'")); // 冻结
															} else {
																DbUtil.sqlDML(con,
																		"update reader_freesze_day set freeze_end_day = SYSDATE + "
																				+ freezeDays + " where rdid = '" + rdbarno + "'"); // 冻结
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "
																								+ freezeDays + " where rdid = '" + rdbarno + "'")); // 冻结
															}
														}
													}
													
													String freezeEndDayStr = DbUtil.sqlSELECT(con,
															"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
																	+ rdbarno + "'");
													addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为"
															+ freezeEndDayStr);
												}
											}
										}
									}
									
									if (is_overdue_freeze == 1) {
										boolean isdelay = true; // 是否延期冻结
										if (is_zero_delay_freezing == 1) { // 仅积分为零时延期
											String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
											int rdscore = 0;
											try {
												rdscore = Integer.parseInt(rdscoreStr);
											} catch (Exception e) {}
											if (rdscore > 0) {
												isdelay = false;
											}
										}
										if (isdelay) {
											int delay = 0;
											if (overdueScoresType == 0) {
												delay = overdue_freeze_days * overdate;
												if (delay > 0 && overdue_max_freeze_days > 0) {
													if (delay > overdue_max_freeze_days) {
														delay = overdue_max_freeze_days;
													}
												}
											} else {
												delay = overdue_copy_freeze_days;
											}
											
											if (delay > 0 && overdue_limit_freeze_days > 0) {
												String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '"
																+ today + "' and rdid = '" + rdbarno + "'");
												int totalFreezedays = 0;
												try {
													if (totalFreezedaysStr.trim().equals("")) {
														totalFreezedaysStr = "0";
													}
													totalFreezedays = Integer.parseInt(totalFreezedaysStr);
													if (totalFreezedays >= overdue_limit_freeze_days) {
														delay = 0;
													} else {
														if (totalFreezedays + delay > overdue_limit_freeze_days) {
															delay = overdue_limit_freeze_days - totalFreezedays;
														}
													}
												} catch (Exception e) {}
											}

											if (delay > 0) {
												String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
												freezeEndDayStr = freezeEndDayStr.trim();
												Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
												String todayStr=DateUtil.formatDate(todayTime);
												if (freezeEndDayStr.length() != 0) {
													int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
													if (isOverDate <= 0) {
														DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"); // 冻结
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'")); // 冻结
													} else {
														DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"); // 冻结
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'")); // 冻结
													}
												} else {
													DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"); // 冻结
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")")); // 冻结
												}
												
												String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
												DbUtil.sqlDML(con,tmpsql); // 把记录插入到冻结log表中
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql)); // 把记录插入到冻结log表中
												
												freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
												addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr); 
											}
										}
									}
								}
							}
						} catch (Exception e) {
						
						}
						
						// 插入还书日志
						writeLog(con, "30006", sLibCode, sRegMan, "", "", rdbarno, bookbarno,
								returndate);
						addMsg("610", "图书条码号[" + bookbarno + "]闭馆还书处理成功！");
						resUtil resutil = new resUtil();
						if (resutil.autoDist(con, sLibCode, bookbarno) == 0) {
							addMsg("RES", resutil.getLastMsg());
						}
						
						con.commit();			// 提交
					} catch (SQLException sqle) {			// 单独捕获数据库的查询异常
						addMsg("613", "图书条码号[" + bookbarno + "]闭馆还书处理失败！");
						System.out.println("闭馆还书操作失败，sqle=" + sqle);
						try {
							con.rollback();
						} catch (SQLException sqle1) {
							System.out.println("闭馆还书操作失败，回滚失败：" + sqle1);
						}
					} catch (Exception e) {			// 单独捕获其他异常
						addMsg("613", "图书条码号[" + bookbarno + "]闭馆还书处理失败！");
						System.out.println("闭馆还书操作失败，e=" + e);
						try {
							con.rollback();
						} catch (SQLException sqle) {
							System.out.println("闭馆还书操作失败，回滚失败：" + e);
						}
					} finally {
						try {
							con.setAutoCommit(isAutoSubmit);			// 恢复之前的自动提交状态
							if (s != null) {
								s.close();								// 关闭语句
							}
						} catch (Exception e) {
							System.out.println("闭馆还书操处理的时候，重置提交状态失败：" + e);						
						}
					}
				}
				reader = getReaderInfo(con, rdbarno);
				loanlist = getLoanList(con, rdbarno);
			} else {
				addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
			}
		} catch (SQLException sqe) {
			addMsg("613", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {}
		}

		message = wrapMsg(con, rdbarno);
		book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 6, 0, returndate);
		return xmlString;

	}
}
