package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * 流通处理类
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class circUtil {
	public UserSession us;

	String sLibCode = "";
	String sRegMan = "";

	Vector vMsg;

	private String loan_time;

	private String return_time;


	/**
	 * 丢失处理
	 *
	 * @param con
	 * @param bookbarno 图书条码号
	 * @return 包装后的返回结果
	 */
	public String LostBook(Connection con, String bookbarno, double rate, double payMoney, double processingFees, boolean isAllowLost, boolean isAttach) {


		String sql, rdbarno = "", message = "", reader = "";
		String book = "", loanlist = "";
		String xmlString = "";
		if (bookbarno.length() == 0) {
			xmlString = wrapReturn(0, "", "", "", "", "rdid", 4, 0);
			return xmlString;
		}

		message = "";
		reader = "";
		book = "";
		loanlist = "";

		vMsg.clear();
		boolean readerExist = false;

		Statement s = null;
		ResultSet res = null;
		try {
			boolean ret = isBookReturnable(con, bookbarno);

			sql = "select rdid , barcode,to_char(loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(returndate,'YYYY-MM-DD HH24:MI:SS') returndate from loan_work where barcode = ?";
			PreparedStatement ps = con.prepareStatement(sql);
			s = ps;
			ps.setString(1, bookbarno);
			res = ps.executeQuery();
			if (res.next()) {
				rdbarno = getUtil.getString(res, "rdid");
				readerExist = true;
				loan_time = getUtil.getString(res, "loandate");
				return_time = getUtil.getString(res, "returndate");
			}
			if (!readerExist) {
				addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
			} else {
				String rdlib = getRdlib(con, rdbarno);
				if (ret && isAllowLost) {
					boolean isAutoSubmit = true;
					try {
						isAutoSubmit = con.getAutoCommit();
						con.setAutoCommit(false);
						double money = 0;
						if (payMoney > 0) {
							getLostAndOverDateFee(con, bookbarno, payMoney, processingFees);
						} else {
							money = getLostFee(con, bookbarno, rate, processingFees);
						}

						Timestamp loandate = DateUtil.changeTimestamp(loan_time);
						Timestamp returndate = DateUtil.changeTimestamp(return_time);
						sql = "DELETE FROM loan_work  WHERE barcode = '" + sqlLiteral(bookbarno) + "'";
						String sql1 = "UPDATE holding SET state = 4 WHERE barcode = '" + sqlLiteral(bookbarno) + "'";


						PreparedStatement psDelete = null;
						PreparedStatement psUpdate = null;
						try {
							psDelete = con.prepareStatement("DELETE FROM loan_work  WHERE barcode = ?");
							psDelete.setString(1, bookbarno);
							psDelete.executeUpdate();
							psUpdate = con.prepareStatement("UPDATE holding SET state = 4 WHERE barcode = ?");
							psUpdate.setString(1, bookbarno);
							psUpdate.executeUpdate();
							xmlString = "";
						} catch (SQLException e) {
							xmlString = "-1";
						} finally {
							try {
								if (psDelete != null) {
									psDelete.close();
								}
								if (psUpdate != null) {
									psUpdate.close();
								}
							} catch (SQLException e) {
							}
						}
						if (xmlString.matches("-1")) {
							String tmpSql = sql + "]]" + sql1;
							System.out.println("丢失操作失败：" + tmpSql);
						} else {
							LogForCirUtil.logCirSql(sql);
							LogForCirUtil.logCirSql(sql1);
						}

						String local_log = getUserDefaultWorkSite();
						if (local_log == null || local_log.trim().equals("")) {
							local_log = this.getCurLocal(con, bookbarno);
						}
						writeLog(con, "30004", sLibCode, sRegMan, "", "", rdbarno, bookbarno, local_log);

						addMsg("510", "图书条码号[" + bookbarno + "]丢失处理成功！");

						try {
							boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
							if (isUseScores) {
								String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing from p_integral where libcode = '" + rdlib + "'";
								String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
								loanScoresStr = loanScoresStr.trim();
								String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
								int overdueScores = 0;
								int overdueLimitScores = 0;
								int freezeDays = 0;
								int overdueScoresType = 0;
								int overdueCopyScores = 0;

								int overdue_max_scores = 0;
								int is_overdue_freeze = 0;
								int overdue_freeze_days = 0;
								int overdue_copy_freeze_days = 0;
								int overdue_max_freeze_days = 0;
								int overdue_limit_freeze_days = 0;
								int is_zero_delay_freezing = 0;
								if (integralArray.length == 12) {
									try {
										overdueScores = Integer.parseInt(integralArray[0]);
									} catch (Exception e) {

									}
									try {
										overdueLimitScores = Integer.parseInt(integralArray[1]);
									} catch (Exception e) {

									}
									try {
										freezeDays = Integer.parseInt(integralArray[2]);
									} catch (Exception e) {

									}
									try {
										overdueScoresType = Integer.parseInt(integralArray[3]);
									} catch (Exception e) {

									}
									try {
										overdueCopyScores = Integer.parseInt(integralArray[4]);
									} catch (Exception e) {

									}
									try {
										overdue_max_scores = Integer.parseInt(integralArray[5]);
									} catch (Exception e) {
									}

									try {
										is_overdue_freeze = Integer.parseInt(integralArray[6]);
									} catch (Exception e) {
									}
									try {
										overdue_freeze_days = Integer.parseInt(integralArray[7]);
									} catch (Exception e) {
									}
									try {
										overdue_copy_freeze_days = Integer.parseInt(integralArray[8]);
									} catch (Exception e) {
									}
									try {
										overdue_max_freeze_days = Integer.parseInt(integralArray[9]);
									} catch (Exception e) {
									}
									try {
										overdue_limit_freeze_days = Integer.parseInt(integralArray[10]);
									} catch (Exception e) {
									}
									try {
										is_zero_delay_freezing = Integer.parseInt(integralArray[11]);
									} catch (Exception e) {
									}
								}
								String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + sqlLiteral(bookbarno) + "'");
								int overdate = getOverDate(con, orglib, loandate, returndate);
								System.out.println("getOverDate9:" + overdate);
								if (overdate > 0) {
									if (overdueScoresType == 0) {
										overdueScores = Math.abs(overdueScores) * overdate;
									} else if (overdate > 0) {
										overdueScores = overdueCopyScores;
									}
									if (overdueScoresType == 0 && (overdueScores > overdue_max_scores && overdue_max_scores > 0)) {
										overdueScores = overdue_max_scores;
									}

									overdueLimitScores = Math.abs(overdueLimitScores);
									Timestamp now = DateUtil.getCurrentCNTimestamp();
									String today = DateUtil.formatDate(now);
									sql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
									boolean isPass = true;
									String sumScores = DbUtil.sqlSELECT(con, sql);
									sumScores = sumScores.trim();
									int totalScores = 0;
									try {
										totalScores = Integer.parseInt(sumScores);
										totalScores = Math.abs(totalScores);
										if (totalScores < overdueLimitScores || overdueLimitScores == 0) {
											isPass = true;
										} else {
											isPass = false;
										}
									} catch (Exception e) {
									}
									if (overdueScores > 0 && isPass) {
										if (overdueLimitScores > 0 && (overdueScores + totalScores) > overdueLimitScores) {
											overdueScores = overdueLimitScores - totalScores;
										}
										String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
										int rdscore = 0;
										try {
											rdscore = Integer.parseInt(rdscoreStr);
										} catch (Exception e) {
										}
										if (rdscore < overdueScores) {
											overdueScores = rdscore;
										}

										if (rdscore > 0) {
											//借书超期扣分
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
											if (!retStr3.equals("-1")) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
												String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
												sql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','" + sqlLiteral(bookbarno) + "')";
												DbUtil.sqlDML(con, sql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
												addMsg("JF", "借书超期扣分:" + overdueScores + "分");
												//积分冻结
												if (overdueScores == rdscore && freezeDays > 0) {
													String freezeEndDayStr = "";
													sql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
													String count = DbUtil.sqlSELECT(con, sql);
													count = count.trim();
													if (count.equals("0")) {
														//无记录，插入

														sql = "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")";
														DbUtil.sqlDML(con, sql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
													} else {
														sql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'";
														freezeEndDayStr = DbUtil.sqlSELECT(con, sql);
														freezeEndDayStr = freezeEndDayStr.trim();

														Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
														String todayStr = DateUtil.formatDate(todayTime);

														if (freezeEndDayStr.length() != 0) {
															int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
															if (isOverDate <= 0) {
																sql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'";
																DbUtil.sqlDML(con, sql);
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
															} else {
																sql = "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'";
																DbUtil.sqlDML(con, sql);
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
															}


														}
													}
													freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");

													addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
												}
											}
										}
									}
									//借书超期冻结
									if (is_overdue_freeze == 1) {
										boolean isdelay = true;
										if (is_zero_delay_freezing == 1) {
											String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
											int rdscore = 0;
											try {
												rdscore = Integer.parseInt(rdscoreStr);
											} catch (Exception e) {
											}
											if (rdscore > 0) {
												isdelay = false;
											}
										}
										if (isdelay) {
											int delay = 0;
											if (overdueScoresType == 0) {
												delay = overdue_freeze_days * overdate;
												if (delay > 0 && overdue_max_freeze_days > 0 && (delay > overdue_max_freeze_days)) {
													delay = overdue_max_freeze_days;
												}
											} else {
												delay = overdue_copy_freeze_days;
											}
											if (delay > 0 && overdue_limit_freeze_days > 0) {
												String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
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

												} catch (Exception e) {
												}
											}
											if (delay > 0) {
												String freezeEndDayStr = "";
												String tmpsql;
												sql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'";
												freezeEndDayStr = DbUtil.sqlSELECT(con, sql);
												freezeEndDayStr = freezeEndDayStr.trim();
												Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
												String todayStr = DateUtil.formatDate(todayTime);
												if (freezeEndDayStr.length() != 0) {
													int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
													if (isOverDate <= 0) {
														tmpsql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'";
														DbUtil.sqlDML(con, tmpsql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
													} else {
														tmpsql = "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'";
														DbUtil.sqlDML(con, tmpsql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
													}

												} else {
													tmpsql = "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")";
													DbUtil.sqlDML(con, tmpsql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
												}
												tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
												DbUtil.sqlDML(con, tmpsql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
												freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
												addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
											}
										}
									}
								}
								//丢失扣分
								integralSql = "select lost_scores from p_integral where libcode = '" + rdlib + "'";
								String lostScoresStr = DbUtil.sqlSELECT(con, integralSql);
								lostScoresStr = lostScoresStr.trim();
								int lostScores = Integer.parseInt(lostScoresStr);
								lostScores = Math.abs(lostScores);
								String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
								int rdscore = 0;
								try {
									rdscore = Integer.parseInt(rdscoreStr);
								} catch (Exception e) {
								}
								if (rdscore < lostScores) {
									lostScores = rdscore;
								}
								if (rdscore > 0 && lostScores > 0) {
									//丢书扣分
									String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdbarno + "'");
									if (!retStr3.equals("-1")) {
										LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdbarno + "'");
										String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
										sql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "', '" + rdname + "', 1, '113', 0, " + (-lostScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','丢书扣分，积分：" + (-lostScores) + "','" + sqlLiteral(bookbarno) + "')";
										DbUtil.sqlDML(con, sql);
										LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
										//积分冻结
										if (lostScores == rdscore && freezeDays > 0) {
											sql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
											String count = DbUtil.sqlSELECT(con, sql);
											count = count.trim();
											if (count.equals("0")) {
												//无记录，插入
												sql = "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")";
												DbUtil.sqlDML(con, sql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
											} else {
												sql = "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'";
												DbUtil.sqlDML(con, sql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
											}

										}
									}
									addMsg("JF", "丢书扣分:" + lostScores + "分");
								}
							}
						} catch (Exception e) {
						}
						con.commit();
					} catch (SQLException sqle) {
						System.out.println("丢书操作失败，sqle=" + sqle);

						try {
							con.rollback();
						} catch (SQLException sqle1) {
							System.out.println("丢书操作失败，回滚失败：" + sqle1);
						}
					} catch (Exception e) {
						System.out.println("丢书操作失败，e=" + e);

						try {
							con.rollback();
						} catch (SQLException sqle) {
							System.out.println("丢书操作失败，回滚失败：" + e);
						}
					} finally {
						try {
							con.setAutoCommit(isAutoSubmit);
							if (s != null) {
								s.close();
							}
						} catch (Exception e) {
							System.out.println("丢书操处理的时候，重置提交状态失败：" + e);
						}
					}
				}
				if (!isAllowLost) {
					updateMsg("310", "丢失失败，条码号[" + bookbarno + "]所属馆不允许其他馆对该馆图书做丢失处理！");
				}
				reader = getReaderInfo(con, rdbarno);
				loanlist = getLoanList(con, rdbarno);
			}

		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}

		}
		message = wrapMsg(con, rdbarno);
		book = getBookInfo(con, bookbarno);
		int pay = 1;
		if (getReaderMoney(con, rdbarno) >= 0) {
			pay = 0;
		}
		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 4, pay);
		return xmlString;
	}

	private static String sqlLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}
}
