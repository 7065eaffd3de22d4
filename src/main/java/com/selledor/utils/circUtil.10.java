package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public final class circUtil {

	/* ****************************************
	 * Instance variable.
	 ******************************************/

	CircSign csSign;

	/** Current user info. */
	public UserSession us;

	/** Status of loan or return. 1 means other-library-return */
	int m_iOther;

	/** Message vector for circulation. */
	Vector vMsg;

	String sLibCode = "";
	String sRegMan = "";

	String userDefaultSite = "";

	/**
	 * The main inbound function for return circulation.
	 * 
	 * @param con
	 *            the JDBC connection.
	 * @param bookbarno
	 *            barcode of the book,"1111,222,333".
	 * @return xml type String.
	 */
	String ReturnBook(Connection con, String bookbarno) {
		String rdbarno = "";
		String xmlString = "";
		if (bookbarno.length() == 0) {
			xmlString = wrapReturn(0, "", "", "", "", "barcode", 2, 0);
			return xmlString;
		}
		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";

		vMsg.clear();

		Statement s = null;
		ResultSet res = null;
		try {
			// 逐本还回
			String[] arrBookbarno = bookbarno.split(",");
			StringBuffer strSuccessBarcode = new StringBuffer();
			StringBuffer shelfBuf = new StringBuffer();
			for (int i = 0; i < arrBookbarno.length; i++) {
				boolean ret = false;
				boolean readerExist = false;
				bookbarno = arrBookbarno[i];
				String barnoSql = sqlString(bookbarno);
				// 每处理50本更换一次数据库连接
				if ((i + 1) % 50 == 0) {
					try {
						con.close();
						DbConnectionCache cp = DbConnectionCache.getInstance();
						con = cp.getConnection();
					} catch (Exception e) {
						System.out.println("The method ReturnBook for class circUtil Throws Exception:"+e.toString());
					}
				}
				ret = isBookReturnable(con, bookbarno);

				// 先取得rdbarno;
				s = con.createStatement();
				String sql = "select rdid , barcode from loan_work where barcode = '"
						+ barnoSql + "'";
				res = s.executeQuery(sql);
				if (res.next()) {
					rdbarno = getUtil.getString(res,"rdid");
					readerExist = true;
				}
				if (!readerExist) {
					// 无对应外借记录
					addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
				} else {
					String rdlib = getRdlib(con, rdbarno);
					if (ret) {
						// 可直接还回正常处理
						boolean isAutoCommit = true;
						try {
							// 手动提交事务开始
							isAutoCommit = con.getAutoCommit();
							con.setAutoCommit(false);
							// 计算还书罚金
							double money = getReturnFee(con, bookbarno, i);

							//获取借阅日期、还回日期
							java.sql.Timestamp loandate = new java.sql.Timestamp(
									System.currentTimeMillis());
							java.sql.Timestamp returndate = new java.sql.Timestamp(
									System.currentTimeMillis());
							// 查询借阅日期
							sql = "select l.loandate,l.returndate,b.title from loan_work l,holding h,biblios b where l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.rdid='"
									+ rdbarno
									+ "' and l.barcode='"
									+ barnoSql + "'";
							res = s.executeQuery(sql);
							String title = "";
							if (res.next()) {
								loandate = res.getTimestamp("loandate");
								returndate = res.getTimestamp("returndate");
								title = res.getString("title");
							}
							if (money > 0) {
								Account.addCirFinLogTitle(con, rdbarno, "201",
										money, sRegMan, sLibCode, bookbarno,
										"", 0, loandate, returndate, title);
								writeLog(con, "30010", sLibCode, sRegMan,
										"", "", rdbarno, bookbarno,
										String.valueOf(money));
							}
							String sql1 = "DELETE FROM loan_work  WHERE barcode = '"
									+ barnoSql + "'";
							DbUtil
									.sqlSELECT(
											con,
											"select orglib from holding where barcode='"
													+ barnoSql + "'");
							String bookOrglocal = DbUtil
									.sqlSELECT(
											con,
											"select orglocal from holding where barcode='"
													+ barnoSql + "'");
							String sql2;
							if (m_iOther == 1) {// 异馆还回
								//按配置的还回方式设置阅读点
								if(us.getOutterlibreturnlocalway() == 0){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
										+ barnoSql + "'";   
									    
										if(userDefaultSite==null){                             
											userDefaultSite="";
									   }
									  userDefaultSite=userDefaultSite.trim();
									  if(isAutoRegisterSelfLibcode(con,sLibCode)&&userDefaultSite.length()!=0){
						     		sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+", curlocal = '"+ userDefaultSite +	 "' WHERE barcode = '" + barnoSql + "'";
						     		}
						     		//异馆还回允许指定阅读点站点
						     		String designatedsite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
						     		designatedsite = designatedsite.trim();
						     		if (designatedsite.length() != 0){
						     			sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
						     				+designatedsite+"')"+
						     				" , curlocal = '"+designatedsite+
						     				"' WHERE barcode = '"+barnoSql+"'";
						     		}			
						     		//操作站点优先级最高，所有异馆情况都不能影响到
						     		String opretsite=us.getOpretsite();
						     		if(opretsite!=null&&!"".equals(opretsite)){
						     			sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+opretsite+"')"+
			     				" , curlocal = '"+opretsite+"' WHERE barcode = '"+ barnoSql +	"'";	
						     		}
								}else if(us.getOutterlibreturnlocalway() == 1){
									userDefaultSite=userDefaultSite.trim();
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";	
								}else if(us.getOutterlibreturnlocalway() == 2){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = orglocal "
										+ " WHERE barcode = '" + barnoSql + "'"; 
								}else if(us.getOutterlibreturnlocalway() == 3){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
											+ barnoSql + "'";
								}else{
									//异馆还回允许指定阅读点站点
									String designatedsite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
									designatedsite = designatedsite.trim();
									//操作站点优先级最高，所有异馆情况都不能影响到
									String opretsite=us.getOpretsite();
									String site = "";
									if(opretsite!=null&&!"".equals(opretsite)){
										site = opretsite;
						     		}else{
						     			if(designatedsite!=null&&!"".equals(designatedsite)){
						     				site = designatedsite;
						     			}else{
						     				site = userDefaultSite;
						     			}
						     		}
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = '"
										+ site
										+ "' "
										+ " WHERE barcode = '"
										+ barnoSql
										+ "'";   
								}
							} else if (m_iOther == 2) {// 馆际还回
								//按配置的还回方式设置阅读点
								if(us.getInnerlibreturnlocalway() == 0){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = orglib  , "
										+ "curlocal = orglocal  WHERE barcode = '"
										+ barnoSql + "'";   
									
									if(userDefaultSite==null){                             
										userDefaultSite="";
							       }
							      userDefaultSite=userDefaultSite.trim();
							      	if(isAutoRegisterSelfLibcode(con,sLibCode)&&userDefaultSite.length()!=0){
					     		sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";	
					     	}
								}else if(us.getInnerlibreturnlocalway() == 1){
									userDefaultSite=userDefaultSite.trim();
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";
								}else if(us.getInnerlibreturnlocalway() == 2){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = orglocal "
										+ " WHERE barcode = '" + barnoSql + "'"; 
								}else if(us.getInnerlibreturnlocalway() == 3){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
											+ barnoSql + "'";
								}else{
									Map<String,Object> ihbolMap = getInHoldByOrglocalListMap(con,sLibCode);
									String site = userDefaultSite;
									if(ihbolMap.containsKey(bookOrglocal)){
										site = bookOrglocal;
									}
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = '"
										+ site
										+ "' "
										+ " WHERE barcode = '"
										+ barnoSql
										+ "'";  
								}
							} else {// 本馆还回
								//按配置的还回方式设置阅读点
								if(us.getInnerlibreturnlocalway() == 0){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
										+ barnoSql + "'";
							        if(userDefaultSite==null){                             
							        	userDefaultSite="";
							       }
							        userDefaultSite=userDefaultSite.trim();
							       	if(isAutoRegisterSelfLibcode(con,sLibCode)&&userDefaultSite.length()!=0){
							     		sql2 = "UPDATE holding SET curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+", curlocal='"+  userDefaultSite +"'"+", state = 2 WHERE barcode = '" + barnoSql + "'";	
							     	}
								}else if(us.getInnerlibreturnlocalway() == 1){
									userDefaultSite=userDefaultSite.trim();
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";
								}else if(us.getInnerlibreturnlocalway() == 2){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = orglocal "
										+ " WHERE barcode = '" + barnoSql + "'"; 
								}else if(us.getInnerlibreturnlocalway() == 3){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
											+ barnoSql + "'";
								}else{
									Map<String,Object> ihbolMap = getInHoldByOrglocalListMap(con,sLibCode);
									String site = userDefaultSite;
									if(ihbolMap.containsKey(bookOrglocal)){
										site = bookOrglocal;
									}
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = '"
										+ site
										+ "' "
										+ " WHERE barcode = '"
										+ barnoSql
										+ "'";
								}
							}
							
							xmlString = DbUtil.batchDML(con, sql1 + "]]" + sql2);
							if (xmlString.matches("-1") || xmlString.equals("1 0")) {
								String tmpSql = sql1 + "]]" + sql2;
								System.out.println("userDefaultSite:" + userDefaultSite );
								System.out.println("m_iOther:" + m_iOther);
								System.out.println("还书处理失败："+ tmpSql);
								System.out.println("xmlString:" + xmlString);
								throw new SQLException("SQL语句有误！" + tmpSql);
							}
							
							LogForCirUtil.logCirSql(sql1);
							LogForCirUtil.logCirSql(sql2);
							// 日志记录
							writeLog(con, "30002", sLibCode, sRegMan, "", "",
									getReaderSign(con, csSign.getReturnState(),
											rdbarno), rdbarno, bookbarno,
									getCurLocal(con, bookbarno)); 
							
							//积分相关
							try{
								boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
								if(isUseScores){//是否使用积分
									String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, " +
											"overdue_scores_type, overdue_copy_scores, return_on_time_scores," +
											"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days" +
											",overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing from p_integral where libcode = '" + rdlib + "'";
									String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
									loanScoresStr = loanScoresStr.trim();
									String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
									int overdueScores = 0; //还书超期扣分分值
									int overdueLimitScores = 0; //还书超期单日扣分限制 
									int freezeDays = 0; //还书超期冻结天数
									int overdueScoresType = 0; //0:单本 1：单次
									int overdueCopyScores = 0; //超期复本分值
									int returnOnTimeScores = 0;//按时还书加分分值
									int overdue_max_scores = 0;//单本超期扣分上限
									int is_overdue_freeze=0;
									int overdue_freeze_days=0;
									int overdue_copy_freeze_days=0;
									int overdue_max_freeze_days=0;
									int overdue_limit_freeze_days=0;
									int is_zero_delay_freezing=0;
									if(integralArray.length==13){
										try{overdueScores = Integer.parseInt(integralArray[0]);}catch(Exception e){}
										try{overdueLimitScores = Integer.parseInt(integralArray[1]);}catch(Exception e){}
										try{freezeDays = Integer.parseInt(integralArray[2]);}catch(Exception e){}
										try{overdueScoresType = Integer.parseInt(integralArray[3]);}catch(Exception e){}
										try{overdueCopyScores = Integer.parseInt(integralArray[4]);}catch(Exception e){}
										try{returnOnTimeScores = Integer.parseInt(integralArray[5]);}catch(Exception e){}
										try{overdue_max_scores = Integer.parseInt(integralArray[6]);}catch(Exception e){}
										try{is_overdue_freeze = Integer.parseInt(integralArray[7]);}catch(Exception e){}
										try{overdue_freeze_days = Integer.parseInt(integralArray[8]);}catch(Exception e){}
										try{overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);}catch(Exception e){}
										try{overdue_max_freeze_days = Integer.parseInt(integralArray[10]);}catch(Exception e){}
										try{overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);}catch(Exception e){}
										try{is_zero_delay_freezing = Integer.parseInt(integralArray[12]);}catch(Exception e){}
									}
																
									//自动增加按时还书分值
									String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + barnoSql + "'");
									//获取超期天数
	                                int overdate = getOverDate(con, orglib, loandate, returndate);
	                                if(returnOnTimeScores>0&&overdate<=0){
	                            		try{
	                            			String retStr3 = "";
	                            			retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + returnOnTimeScores + " where rdid = '" + rdbarno + "'");
	                            			if(!retStr3.equals("-1")){//成功
	                            				LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + returnOnTimeScores + " where rdid = '" + rdbarno + "'");
	                            				String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" +rdbarno+"'");
		                            			String insertLogSql = 	"insert into integral_log (libcode, rdid, rdname, reader_flag, " +
		                            			"log_type, action_id, scores, create_time, create_user, create_ip, " +
		                            			"content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" +rdname+"', 1, '115', " +
		                            			"0, " + returnOnTimeScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','按时还书加分，积分：" + returnOnTimeScores + "','"+barnoSql+"')";
		                            	    	DbUtil.sqlDML(con, insertLogSql);
		                            	    	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		                            	    	addMsg("JF", "按时还书加分:" + returnOnTimeScores + "分");
	                            			}
	                            		}catch(Exception e){}
	                                }
	                                
	                                //超期扣分
	                                System.out.println("getOverDate1:" + overdate);
									if(overdate>0){
										if(overdueScoresType==0){ 
											overdueScores = Math.abs(overdueScores) * overdate; 
										}else{
											if(overdate>0){
												overdueScores = overdueCopyScores;	
											}
										}
										if(overdueScoresType==0&&overdueScores>overdue_max_scores&&overdue_max_scores>0){//单本
											overdueScores = overdue_max_scores;
										}
										
										//未达到上限 扣分计算
										overdueLimitScores = Math.abs(overdueLimitScores);
										java.sql.Timestamp now = DateUtil.getCurrentCNTimestamp();
										String today = DateUtil.formatDate(now);
										String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
										boolean isPass = true;
										String sumScores = DbUtil.sqlSELECT(con, sumSql);
										sumScores = sumScores.trim();
										int totalScores = 0;
										try{
											totalScores = Integer.parseInt(sumScores);
											totalScores = Math.abs(totalScores);
											if(!(totalScores < overdueLimitScores || overdueLimitScores==0)){
												isPass = false;
											}
										}catch(Exception e){}	
										if(overdueScores>0&&isPass==true){
											if((overdueLimitScores > 0) && (overdueScores + totalScores > overdueLimitScores)){
												overdueScores = overdueLimitScores - totalScores;
											}
											
											String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno+"'");
											int rdscore = 0;
											try{rdscore = Integer.parseInt(rdscoreStr);}catch(Exception e){}
											if(rdscore < overdueScores){
												overdueScores = rdscore;
											}
											if(rdscore>0){
		                                		String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
		                                		if(!retStr3.equals("-1")){//成功
		                                			LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
		                                    	    String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" +rdbarno+"'");
		        	                            	String insertLogSql = 	"insert into integral_log (libcode, rdid, rdname, reader_flag, " +
		        	                            	"log_type, action_id, scores, create_time, create_user, create_ip, " +
		        	                            	"content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" +rdname+"', 1, '112', " +
		        	                            	"0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','"+barnoSql+"')";
		        	                            	DbUtil.sqlDML(con, insertLogSql);
		        	                            	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		        	                            	addMsg("JF", "借书超期扣分：" + overdueScores + "分");
		        	                            	//添加超期冻结记录
		        	                            	if(overdueScores == rdscore && freezeDays>0){
		        	                            		String countSql = "select count(*) from reader_freesze_day where rdid = '"+rdbarno+"'";
		        	                            		String count = DbUtil.sqlSELECT(con, countSql);
		        	                            		count = count.trim();
		        	                            		if(count.equals("0")){
		        	                            			DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + freezeDays + ")");
		        	                            			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + freezeDays + ")"));
		        	                            		}else{
		        	                            			String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
		        	        								freezeEndDayStr = freezeEndDayStr.trim();
		        	        								java.sql.Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		        	        								String todayStr = DateUtil.formatDate(todayTime);
		        	        								if(freezeEndDayStr.length()!=0){
		        	        									int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
		        	        									if(isOverDate<=0){
		        	        										DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '"+ rdbarno + "'");
		        	        										LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '"+ rdbarno + "'"));
		        	        									}else{
			        	        									DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays+ " where rdid = '"+ rdbarno + "'");
		        	        										LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays+ " where rdid = '"+ rdbarno + "'"));
			        	        								}
		        	        								}
		        	                            		}
		        	                            		String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
		        	                            		addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
		        	                            	}
		                                		}
											}
										}
										
										//超期冻结
										if(is_overdue_freeze == 1){
											boolean isdelay = true;
											if(is_zero_delay_freezing == 1){
												String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno+"'");
												int rdscore = 0;
												try{rdscore = Integer.parseInt(rdscoreStr);}catch(Exception e){}
												if(rdscore > 0){
													isdelay = false;
												}
											}
											if(isdelay){
												int delay = 0;
												if(overdueScoresType==0){
													delay = overdue_freeze_days * overdate; //借阅超期冻结延期天数:
													if(delay>0 && overdue_max_freeze_days>0 && delay>overdue_max_freeze_days ){
														delay = overdue_max_freeze_days;
													}
												}else{
													delay = overdue_copy_freeze_days;
												}
												if(delay > 0 && overdue_limit_freeze_days > 0){
													String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
													int totalFreezedays = 0;
													try{
														if(totalFreezedaysStr.trim().equals("")){
															totalFreezedaysStr = "0";
														}
														totalFreezedays = Integer.parseInt(totalFreezedaysStr);
														if(totalFreezedays>=overdue_limit_freeze_days){
															delay = 0;
														}else if(totalFreezedays + delay > overdue_limit_freeze_days){
															delay = overdue_limit_freeze_days - totalFreezedays;
														}		
													}catch(Exception e){}
												}
												if(delay>0){
													String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
													freezeEndDayStr = freezeEndDayStr.trim();
													java.sql.Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
													String todayStr = DateUtil.formatDate(todayTime);
													if(freezeEndDayStr.length()!=0){
														int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
														if(isOverDate<=0){
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '"+ rdbarno + "'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '"+ rdbarno + "'"));
														}else{
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay+ " where rdid = '"+ rdbarno + "'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay+ " where rdid = '"+ rdbarno + "'"));
														}
													}else{
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + delay + ")");
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + delay + ")"));	
													}
													String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" +rdbarno+"'," + delay + ", SYSDATE)";
													DbUtil.sqlDML(con, tmpsql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
													freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
													addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);				
												}
											}
										}
										
									}
	                                
								}
							}catch(Exception e){
								
							}
							
							// 返回流通信息
							strSuccessBarcode.append("【").append(bookbarno)
									.append("】");
							String shelfno = getShelfno(con, bookbarno);

							if (arrBookbarno.length > 1) {
								if (!shelfno.equals("")) {
									strSuccessBarcode.append("-架位[").append(
											shelfno).append("] ");
								}
							} else {
								if (!shelfno.equals("")) {
									shelfBuf.append("【").append(shelfno).append(
											"】");
								}
							}

							// 进行预约还回
							boolean isHasPreLendRec = PreLendUtil
									.isHasPreLend(con, bookbarno);
							if (isHasPreLendRec) {
								PreLendUtil.preLendReturnBook(con, bookbarno);
							}

							disResLocal(con, bookbarno, sLibCode);

							con.commit();
						} catch (SQLException sql_e) {
							addMsg("909", "还书处理失败,因为 : " + sql_e.toString());
							System.out.println("还书处理数据库的时候出错,下面进行回滚。"
									+ sql_e);
							try {
								con.rollback();
							} catch (SQLException sqlE) {
								System.out.println("还书处理数据库的时候出错，回滚出错："
										+ sqlE);
							}
						} catch (Exception e) {
							addMsg("909", "还书处理失败,因为 : " + e.toString());
							System.out.println("还书处理数据库的时候出错,下面进行回滚。"
									+ e);
							try {
								con.rollback();
							} catch (SQLException sql_e) {
								System.out.println("还书处理数据库的时候出错，回滚出错："
										+ sql_e);
							}
						} finally {
							try {
								con.setAutoCommit(isAutoCommit);
							} catch (SQLException sql_e) {
								System.out.println("还书处理数据库的时候出错,重置数据库提交状态出错！"
										+ sql_e);
							}
						}
					}

				}

			}
			String tempReturn = strSuccessBarcode.toString();
			String shelfnoStr = shelfBuf.toString();
			if (!shelfnoStr.equals("")) {
				shelfnoStr = "请放回" + shelfnoStr + "架上。";
			}
			if (!tempReturn.equals("")) {
				addMsg("910", "图书" + tempReturn + "还回处理成功！" + shelfnoStr);
			}

		} catch (SQLException sqe) {
			addMsg("909", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		message = wrapMsg(con, rdbarno);

		book = getBookInfo(con, bookbarno);
		reader = getReaderInfo(con, rdbarno);
		loanlist = getLoanList(con, rdbarno);

		// 读者是否欠费情况
		int pay = 1;
		if (getReaderMoney(con, rdbarno) >= 0)
			pay = 0;
		if (isNotReturnPay(con, sLibCode)) {
			pay = 0;
		}

		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode",
				2, pay);

		return xmlString;
	}

	/** Doubles single quotes so the value can stand inside a quoted SQL string literal. */
	private static String sqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
