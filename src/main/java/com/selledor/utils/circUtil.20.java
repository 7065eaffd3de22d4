package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public final class circUtil {

  public UserSession us;

  int isrenewbook = 0;
  String webReNewBook_libcode = "";
  private String loan_time, return_time;
  Vector vMsg;

	public String WebBatchRenewBook(Connection con, String bookbarno,
			String ipAddr) {
		PreparedStatement pst = null;
		ResultSet res = null;
		String sql;
		String xmlString = "";
		String message = "";
		boolean isAutoSubmit = false;
		double money;
		String x;
		String libCodeTmp = "";
		String rdbarno = "";
		int success = 1;
		/*******************************
		 * 用来保存当前操作的卡/图书信息,用来返回用户
		 ********************************
		 */
		String reader = "";
		String book = "";
		String loanlist = "";
		/*
		 * 用来保存当前操作的错误信息和成功信息,用来返回用户
		 */
		vMsg.clear();
		Statement s = null;
		circRules rules;// 图书馆规则参数
		int isaddMsg = 1;
		int isaddMsg1 = 1;
		String norebook = "";
		String hasTrebook = "";
		String clusrebook = "";
		String clusrebookfail = "";
		try {
			rules = new circRules();
			// 对流通参数进行初始化
			rules.circLoadParameters(con);
			setCircRules(rules);
		} catch (SQLException sqe) {
			// 初始化参数出错
			addMsg("901", "取参数， 因为 : " + sqe.toString());
			message = wrapMsg();
			success = 1;
			xmlString = wrapReturn(success, message, "", "", "", "barcode", 3,
					0);
			return xmlString;
		}
		try {
			String[] barary = bookbarno.split("\\|");
			for (int i = 0; i < barary.length; i++) {
				bookbarno = barary[i];
				if (bookbarno.length() != 0) {

					// 集群管理
					ClusterLoanClientUtil.loadParaments(con);
					// 如果启用集群标识，且为流通分中心，则进行集群管理处理
					if (ClusterLoanClientUtil.isClusterLoan) {// 是分中心
						if (ClusterLoanClientUtil.isBookInCenter(con,
								bookbarno)
								&& ClusterLoanClientUtil.isBookInLoanWork(
										con, bookbarno)) {
							// 如果是本分馆图书,则进行普通续借操作
						} else {// 外借记录不存在,转向集群管理处理
							ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
							if (clcu.webRenewFromCenter(bookbarno, ipAddr) != null) {
								if (clcu.webRenewFromCenter(bookbarno, ipAddr)
										.indexOf("<SUCCESS>0</SUCCESS>") != -1) {
									clusrebook = clusrebook + "【" + bookbarno
											+ "】";
								} else if (clcu.webRenewFromCenter(bookbarno,
										ipAddr).indexOf("<SUCCESS>1</SUCCESS>") != -1) {
									clusrebookfail = clusrebookfail + "【"
											+ bookbarno + "】";
								}
							}
							continue;
						}
					}
					// 集群管理

					// 判断图书是否可以续借
					boolean ret = isBookWebRenewable(con, bookbarno);
					s = con.createStatement();
					sql = "select rdid , barcode from loan_work where barcode = ?";
					if (pst != null)
						pst.close();
					pst = con.prepareStatement(sql);
					pst.setString(1, bookbarno);
					res = pst.executeQuery();
					if (res.next()) {
						rdbarno = getUtil.getString(res, "rdid");
					} else {
						addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
						continue;
					}
					int c = canRenew(con, rdbarno, bookbarno);
					if (isrenewbook == 1) {// 当前读者有过期的图书则不能继续续借
						break;
					}
					if (c < 0) {
						hasTrebook = hasTrebook + "【" + bookbarno + "】";
						isaddMsg = 2;
					} else if (c == 0) {
						norebook = norebook + "【" + bookbarno + "】";
						isaddMsg1 = 2;
					}
					if (!ret || c <= 0)
						continue;// 进入下一个条码的循环
					// 做过期检查，如果本馆设置过期不允许续借，则本次续借失败
					double tempMoney = getReturnFee(con, bookbarno);
					if (tempMoney > 0) {// 有罚金，则不能续借
						if (getIsOverdateRenew(con, rdbarno) != 1) {// 如果续借参数值不为1，则提示该图书过期
							ret = false;
							addMsg("303", "条码[" + bookbarno + "]的图书已经过期请先还回!");
							isrenewbook = 1;// 该读者当前有过期图书，则其它的图书不能续借
							break;
						}
					}
					if (ret && c > 0) {
						// 初始化事务参数
						isAutoSubmit = true;
						try {
							// 不自动提交
							// 获取自动提交属性的原始值
							isAutoSubmit = con.getAutoCommit();
							// 将自动提交属性修改为false,控制事务
							con.setAutoCommit(false);
							// 获取读者所在馆
							libCodeTmp = getRdlib(con, rdbarno);
							webReNewBook_libcode = libCodeTmp;
							success = 0;
							money = getReturnFee(con, bookbarno);
							if (money > 0) {// 如果图书过期,则产生罚金且扣费
								Account.addCirFin(con, rdbarno,
										"201",
										money, rdbarno, libCodeTmp, bookbarno);
								// 写借阅日志
								String sqllog = "INSERT INTO log_cir(logtype,libcode,userid,ipaddr, "
										+ "tablename,data2,data3,data4,loan_time,return_time,regtime) "
										+ " VALUES ('30010','"
										+ libCodeTmp
										+ "','"
										+ rdbarno
										+ "','"
										+ sqlQuote(ipAddr)
										+ "','','"
										+ rdbarno
										+ "','"
										+ sqlQuote(bookbarno)
										+ "','"
										+ String.valueOf(money)
										+ "',"
										+ "to_date('"
										+ loan_time
										+ "','YYYY-MM-DD HH24:MI:SS'),"
										+ "to_date('"
										+ return_time
										+ "','YYYY-MM-DD HH24:MI:SS'),SYSDATE)";
								try {
									xmlString = DbUtil.sqlDML(con, sqllog);
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
								} catch (SQLException e) {
								}
							}
							// 将应还日期与续借天数累加

							Timestamp time = new Timestamp(System
									.currentTimeMillis());
							sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "
									+ c
									+ ") as returndate from loan_work where rdid='"
									+ rdbarno
									+ "' and barcode='"
									+ sqlQuote(bookbarno)
									+ "'" ;
							res = s.executeQuery(sql);
							if (res.next()) {
								time = res.getTimestamp("returndate");
							}

							String dateTimeStr=getDelayDateStr(con, time, libCodeTmp);
							// 更新应还日期并写续借日志
							String updateSql = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '"+dateTimeStr+"',"+
									" loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END "+
									" WHERE barcode = '"+sqlQuote(bookbarno)+"'";
							String insertSql = "insert into log_cir(logtype,libcode,userid,ipaddr,tablename,data2,data3,data4,regtime)"
								+ " values('"
								+ (ipAddr!=null && ipAddr.equals("telePhone")?"30009":"30007")
								+ "','"
								+ libCodeTmp
								+ "','"
								+ rdbarno
								+ "','"
								+ sqlQuote(ipAddr)
								+ "','','"
								+ rdbarno
								+ "','"
								+ sqlQuote(bookbarno)
								+ "','',SYSDATE)";
							sql = updateSql + " ]] " + insertSql;
							xmlString = DbUtil.sqlDML(con, updateSql);
							if (xmlString.indexOf("-1") == -1) {
								xmlString = DbUtil.sqlDML(con, insertSql);
							}

							// 写日志
							if (xmlString.indexOf("-1") == -1) {
								LogForCirUtil.logCirSqlBatch(sql);
								// 更新续借统计
								loanSta.incTotalRenewNum(con, bookbarno);
								x = getreturndate(con, bookbarno);
								addMsg("301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为"
										+ x);

								// 判断续借加分
								try {
									boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
									if(isUseScores) {
										String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,loan_limit_scores,loan_add_scores_type from p_integral where libcode = '" + libCodeTmp + "'";
										String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
										loanScoresStr = loanScoresStr.trim();
										String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
										int overdueScores = 0;
										int overdueLimitScores = 0;
										int freezeDays = 0;
										int overdueScoresType = 0;
										int overdueCopyScores = 0;
										int renewScores = 0;
										int overdue_max_scores = 0;
										int  is_overdue_freeze = 0;
										int  overdue_freeze_days = 0;
										int  overdue_copy_freeze_days = 0;
										int  overdue_max_freeze_days = 0;
										int  overdue_limit_freeze_days = 0;
										
										int loanLimitScores = 0;
										int loanAddScoresType = 0;
			
										if(integralArray.length == 14) {
											try {
												overdueScores = Integer.parseInt(integralArray[0]);
											}catch (Exception e) {								
											}
											try {
												overdueLimitScores = Integer.parseInt(integralArray[1]);
											}catch (Exception e) {
											}
												try {
													freezeDays = Integer.parseInt(integralArray[2]);
												}catch (Exception e) {	
												}
												try {
													overdueScoresType = Integer.parseInt(integralArray[3]);
												}catch (Exception e) {
												}
												try {
													overdueCopyScores = Integer.parseInt(integralArray[4]);
												}catch (Exception e) {
												}
												try {
													renewScores = Integer.parseInt(integralArray[5]);
												}catch (Exception e) {
												}
												try {
													overdue_max_scores = Integer.parseInt(integralArray[6]);
												}catch (Exception e) {
												}
												try {
													is_overdue_freeze = Integer.parseInt(integralArray[7]);
												}catch (Exception e) {
												}
												try {
													overdue_freeze_days = Integer.parseInt(integralArray[8]);
												}catch (Exception e) {
												}
												try {
													overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
												}catch (Exception e) {
												}
												try {
													overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
												}catch (Exception e) {
												}
												try {
													overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
												}catch (Exception e) {
												}
												try {
													loanLimitScores = Integer.parseInt(integralArray[12]);
												}catch (Exception e) {
												}
												try {
													loanAddScoresType = Integer.parseInt(integralArray[13]);
												}catch (Exception e) {
												}
											}	 
										if(renewScores > 0){
											try {
												// 取当日时间
												Timestamp now = DateUtil.getCurrentCNTimestamp();
												String today = DateUtil.formatDate(now);
												// 计算当前读者当日累计加分且续借加分的分数
												String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
												boolean isPass = true;
												if(loanLimitScores > 0 && loanAddScoresType == 1){
													//实际按总分计算累计续借加分
													String sumScores = DbUtil.sqlSELECT(con, sumSql);	
													sumScores = sumScores.trim();
													try{
														int totalScores = Integer.parseInt(sumScores);
														if(totalScores+renewScores>loanLimitScores) {
															isPass= false;
														}
													}catch(Exception e){}
												}
												if(loanAddScoresType == 2){
													//按次数(可续借次数)计算
													String readerSql = "select rdtype, rdlibtype from reader where rdid ='"+rdbarno+"'";
													String readerTypeStr = DbUtil.sqlSELECT(con, readerSql);
													String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
													int maxBorrowNumber = 0;
													if(readerTypeArray.length >= 1) {
														String rdtype = readerTypeArray[0];
														String rdlibtype = "";
														if(readerTypeArray.length == 2) {
															rdlibtype = readerTypeArray[1];
														}
														boolean isFind = false;
														String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='"+rdtype+"'";
														String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql);
														String[] borrownumArray = borrownumStr.split("]]");
														
														int maxloanandsernum = 0;
														if(borrownumArray.length >= 1) {
															String borrowStr = borrownumArray[0];
															String maxBorrowStr = "0";
															if(borrownumArray.length >= 2) {
																maxBorrowStr = borrownumArray[1];
															}
															if(borrowStr == null)
																borrowStr = "";
															borrowStr = borrowStr.trim();
															if(borrowStr.length() == 0 )
																borrowStr = "0";
															if(maxBorrowStr == null)
																maxBorrowStr = "";
															maxBorrowStr = maxBorrowStr.trim();
															if(maxBorrowStr.length() == 0 )
																maxBorrowStr = "0";
															
															// 借阅与服务总数(MAXLOANANDSERNUM)
															String maxloanandsernumStr = "0";
															if(borrownumArray.length == 3)
															{															
																maxloanandsernumStr = borrownumArray[2];
															}
															
															if(maxloanandsernumStr == null || maxloanandsernumStr.trim().equals("")){
																maxloanandsernumStr = "0";
															}else{
																maxloanandsernumStr = maxloanandsernumStr.trim();
															}
															try {
																int borrowNumber = Integer.parseInt(borrowStr);
																maxBorrowNumber = maxBorrowNumber + borrowNumber;
																
																maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
																if(maxloanandsernum>0)
																{
																	maxBorrowNumber = maxloanandsernum;
																}																																
															}catch(Exception e){}
															
															try {
																int borrowNumber = Integer.parseInt(maxBorrowStr);																
																if(borrowNumber > 0) {																	
																	isFind = true;
																	maxBorrowNumber = borrowNumber;
																	
																	if(maxloanandsernum>0&&maxloanandsernum>borrowNumber)
																	{
																		maxBorrowNumber = maxloanandsernum;																		
																	}
																}
															}catch(Exception e){}
														}
														if(!isFind && !rdlibtype.equals("")) {
															String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='"+rdlibtype+"'";
															String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql);
															String[] libBorrownumArray = libBorrownumStr.split("]]");
															if(libBorrownumArray.length >= 1) {
																String borrowStr = libBorrownumArray[0];
																String maxBorrowStr = "0";
																if(libBorrownumArray.length >= 2) {
																	maxBorrowStr = libBorrownumArray[1];
																}
																if(borrowStr == null)
																	borrowStr = "";
																if(borrowStr.length() == 0 )
																	borrowStr = "0";
																if(maxBorrowStr == null)
																	maxBorrowStr = "";
																if(maxBorrowStr.length() == 0 )
																	maxBorrowStr = "0";
																	
																try {
																	int borrowNumber = Integer.parseInt(borrowStr);
																	maxBorrowNumber = maxBorrowNumber + borrowNumber;
																}catch(Exception e){}
															}
														}
													}
													String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
													String countStr = DbUtil.sqlSELECT(con, countSql);	
													countStr = countStr.trim();
													int count = 0;
													try{
														count = Integer.parseInt(countStr);
													}catch(Exception e){
														count = 0;
													}
													if(count >= maxBorrowNumber) {
														isPass = false;
													}
												}
												if(isPass){
													// 加分
													String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + "+renewScores+" where rdid = '"+rdbarno+"'");
													if(!retStr3.equals("-1")){
														LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "+renewScores+" where rdid = '"+rdbarno+"'");
														String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdbarno+"'");
														// 插入加分记录
														String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"+us.getLibcode()+"', '"+rdbarno+"','"+rdname+"', 1, '116', 0, "+renewScores+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','续借加分，积分："+renewScores+"','"+sqlQuote(bookbarno)+"')";
														DbUtil.sqlDML(con, insertLogSql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
														addMsg("JF", "续借加分:" + renewScores + "分");
													}
												}
											}catch(Exception e){}
										}

										String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '"+sqlQuote(bookbarno)+"'");
										int overdate = 0;
										try {
											// 当前借阅的借阅和归还时间
											java.sql.Timestamp loandate = DateUtil.changeTimestamp(loan_time);
											java.sql.Timestamp returndate = DateUtil.changeTimestamp(return_time);
											overdate = getOverDate(con, orglib, loandate, returndate);
											
										}catch(Exception e) {
										
										}
										System.out.println("getOverDate8:" + overdate);										
										if(overdate>0){
											if(overdueScoresType == 0){
											//按天累加
												overdueScores = Math.abs(overdueScores)*overdate;
											}else{
												//固定扣分
												if(overdate > 0){
													overdueScores = overdueCopyScores;
												}
											}
											if(overdueScoresType == 0 && overdueScores>overdue_max_scores && overdue_max_scores > 0){
												overdueScores = overdue_max_scores; 
											}
										
											overdueLimitScores = Math.abs(overdueLimitScores);
											
											// 计算超期扣分的上限
											// 取当日时间
											Timestamp now = DateUtil.getCurrentCNTimestamp();
											String today = DateUtil.formatDate(now);
											// 计算当前读者当日累计超期扣分的分数
											String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
											boolean isPass = true;
											String sumScores = DbUtil.sqlSELECT(con, sumSql);	
											sumScores = sumScores.trim();
											int totalScores = 0;
											try{
												totalScores = Integer.parseInt(sumScores);
												// 扣分记录为负数，取绝对值处理
												totalScores = Math.abs(totalScores);
												if(totalScores >= overdueLimitScores && overdueLimitScores != 0) {
													// 当日扣分已达上限
													isPass = false;
												}
											}catch(Exception e){}
											if(overdueScores > 0 && isPass){
												if(overdueLimitScores > 0 && overdueScores+totalScores>overdueLimitScores) {
													// 仅仅扣到最大阈值
													overdueScores = overdueLimitScores-totalScores;
												}
												String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdbarno+"'");
												int rdscore = 0;
												try{
													rdscore = Integer.parseInt(rdscoreStr);
												}catch(Exception e){}
												if(rdscore < overdueScores)//如果扣分超过积分，则扣到0分
													overdueScores = rdscore;
												if(rdscore > 0){
													// 扣分
													String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - "+overdueScores+" where rdid = '"+rdbarno+"'");
													if(!retStr3.equals("-1")){
														LogForCirUtil.logCirSql("update reader set rdscore = rdscore - "+overdueScores+" where rdid = '"+rdbarno+"'");
														String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdbarno+"'");
														// 插入扣分记录
														String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"+us.getLibcode()+"', '"+rdbarno+"','"+rdname+"', 1, '112', 0, "+(-overdueScores)+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书超期扣分，积分："+(-overdueScores)+"','"+sqlQuote(bookbarno)+"')";	
														DbUtil.sqlDML(con, insertLogSql);
													    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
														addMsg("JF", "借书超期扣分:" + overdueScores + "分");
														// 积分扣到0时冻结读者
														if(overdueScores == rdscore && freezeDays > 0){		
															String countSql = "select count(*) from reader_freesze_day where rdid = '"+rdbarno+"'";
															String count = DbUtil.sqlSELECT(con, countSql);	
															count = count.trim();
															if(count.equals("0")){
																DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+freezeDays+")");
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+freezeDays+")"));
															}else{
																String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
																freezeEndDayStr = freezeEndDayStr.trim();
																Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
																String todayStr = DateUtil.formatDate(todayTime);
																if(freezeEndDayStr.length() != 0){
																	int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
																	if(isOverDate <= 0 ){
																		// 当前日期不大于结束日期，在原来结束日期的基础上增加天数
																		DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdbarno+"'");
																		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdbarno+"'"));
																	}else{
																		// 大于结束日期
																		DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdbarno+"'");
																		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdbarno+"'"));
																	}
																}
															}
															String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
															addMsg("DJ", "读者积分为0，冻结延期:"+freezeDays+"天，冻结终止日期为"+freezeEndDayStr);
														}
													}
												}
											}
											
											// 超期冻结
											if(is_overdue_freeze == 1){
												int delay = 0;
											
												if(overdueScoresType == 0){
													//按天累加
													delay = overdue_freeze_days*overdate;
													if(delay>0 && overdue_max_freeze_days>0){
														if(delay > overdue_max_freeze_days) {
															delay = overdue_max_freeze_days;
														}
													}
												}else{
													//固定冻结天数
													delay = overdue_copy_freeze_days;
												}
												if(delay > 0){
													if(overdue_limit_freeze_days > 0){
														String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'");
														int totalFreezedays = 0;
														try{
															if(totalFreezedaysStr.trim().equals("")) {
																totalFreezedaysStr = "0";
															}
															totalFreezedays = Integer.parseInt(totalFreezedaysStr);
															if(totalFreezedays >= overdue_limit_freeze_days){
																delay = 0;
															}else if(totalFreezedays+delay > overdue_limit_freeze_days){
																delay = overdue_limit_freeze_days-totalFreezedays;
															}
														}catch(Exception e){}
													}
												}
												if(delay>0){
													String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
													freezeEndDayStr = freezeEndDayStr.trim();
													Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
													String todayStr = DateUtil.formatDate(todayTime);
													if(freezeEndDayStr.length() != 0){
														int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
														if(isOverDate <= 0 ){
															// 当前日期不大于结束日期，在原来结束日期的基础上增加天数
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdbarno+"'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdbarno+"'"));
														}else{
															// 大于结束日期
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdbarno+"'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdbarno+"'"));
														}
													}else{
														// 无冻结记录，新增
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+delay+")");
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+delay+")"));
													}
													String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('"+rdbarno+"',"+delay+", SYSDATE)";
													DbUtil.sqlDML(con, tmpsql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
													
													freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
													addMsg("DJ", "借书超期冻结延期:"+delay+"天，冻结终止日期为"+freezeEndDayStr);
												}
											}
										}
									}
								} catch (Exception e) {									
								}
								con.commit();
							} else {

								con.rollback();
								// 续借失败,事务回滚

								addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
							}
						} catch (SQLException sqle) {// 捕获异常，告知用户，或事务回滚
							System.out.println("网上续借操作失败，sqle=" + sqle);
							try {
								con.rollback();
							} catch (SQLException sqle1) {
								System.out.println("网上续借操作失败，回滚失败：" + sqle1);
							}
						} catch (Exception e) {
							System.out.println("网上续借操作失败，e=" + e);
							try {
								con.rollback();
							} catch (SQLException sqle) {
								System.out.println("网上续借操作失败，回滚失败：" + e);
							}

						} finally {
							try {
								// 回复提交状态
								con.setAutoCommit(isAutoSubmit);
								// 关闭资源
								if (s != null)
									s.close();
							} catch (Exception e) {
								System.out.println("网上续借操处理的时候，重置提交状态失败：" + e);
							}
						}

					}

				}
			}
			if (isaddMsg == 2) {
				addMsg("903", "条码" + hasTrebook + "续借后的应还时间小于当前应还时间，不需要续借!");
			}
			if (isaddMsg1 == 2) {
				addMsg("903", "条码" + norebook + "不需要续借!");
			}
			if (!clusrebook.equals("")) {
				addMsg("301", "条码" + clusrebook + "馆际续借成功!");
			}
			if (!clusrebookfail.equals("")) {
				addMsg("313", "条码" + clusrebookfail + "馆际续借失败!");
			}
			reader = getReaderInfo(con, rdbarno);
			book = getBookInfo(con, bookbarno);
			loanlist = getLoanList(con, rdbarno);

		} catch (SQLException sqe) {
			success = 1;
			addMsg("313", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
				if (pst != null)
					pst.close();
			} catch (Exception e) {
			}
		}
		message = wrapMsg();// 将返回错误信息串成一段字符串
		int pay = 1;
		if (getReaderMoney(con, rdbarno) >= 0)
			pay = 0;
		xmlString = wrapReturn(success, message, reader, book, loanlist,
				"barcode", 3, pay);
		return xmlString;
	}

	private static String sqlQuote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
