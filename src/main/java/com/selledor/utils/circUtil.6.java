package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public final class circUtil {
	CircSign csSign;
	public UserSession us;
	Vector vMsg;
	
	String sLibCode = "";
	String sRegMan = "";
	
	private String loan_time; //借书时间
	private String return_time; //应还时间
	
	// 借书类型，写入 loan_work.rulestate
	int m_loantype;

	//是否馆际互借图书。默认0，表示否；1表示是。
	int m_bInterlib;
	
	/*---------------------------------------------------------
	   PUBLIC: LoanBook
	   PURPOSE:借书处理
	   INPUT:
		   Connection con
		   String rdbarno 读者证条码
		   String bookbarno  图书条码，多个条码用逗号隔开
		   String Attachment 附件
	   RETURN: wrapReturn 生成的结果字符串
	 ---------------------------------------------------------*/
	public String LoanBook(Connection con, String rdbarno, String bookbarno, String Attachment) {
		String xmlString = "";
		if (bookbarno.length() == 0){
			xmlString = wrapReturn(0,"","","","","rdid",1,0);
			return xmlString;
		}
		if (isReaderLoanable1(con, rdbarno) == false) {
			String reader = getReaderInfo(con, rdbarno);
			String book = getBookInfo(con, bookbarno);
			String loanlist = getLoanList(con, rdbarno);
			xmlString = wrapReturn(0,wrapMsg(con, rdbarno),reader,book,loanlist,"rdid",1,0);
			return xmlString;
		}
		String message = "";
		vMsg.clear();
		boolean isLoaned = false;
		String rdlib = getRdlib(con, rdbarno);
		String[] arrBookbarno = bookbarno.split(",");
		StringBuffer strSuccessBarcode = new StringBuffer();//存储借书成功的条码
		for (int j = 0; j < arrBookbarno.length; j++) {
			bookbarno = arrBookbarno[j];
			
			// 每处理50本重新获取一次连接
			if( (j+1) % 50 == 0 ){ 
				try{con.close(); //关闭掉当前的连接对象
				DbConnectionCache cp = DbConnectionCache.getInstance();
				con = cp.getConnection();}
				catch(Exception e){
					System.out.println("The method batch loanBook for class circUtil Throws Exception:"+e.toString());
				}
			}
			
			if (isBookLoanable(con, bookbarno) == false) {
				continue;
			}
			m_loantype = 0;
			m_bInterlib = 0;
			Timestamp isabel = canLoan(con, rdbarno, bookbarno);
			if ( isabel != null) {
							String ts = isabel.toString();
							try{
							
							String datestamp = new SimpleDateFormat("yyyy-MM-dd").format(isabel);
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                 Date date = format.parse(datestamp);
                                 
                                 String strResult="";
                                 
                                 boolean flag = true;
                                 while (flag) {
                                         //查询顺延日期记录
                                         String strDelayDatesSql = " select count(distinct(singledate)) from delaydate where singledate=to_date('"
                                                 +format.format(date)+ "','yyyy-MM-dd') and "
                                                 + " libcode='" + us.getLibcode()+"'";
                                         String countResult = DbUtil.sqlSELECT(con, strDelayDatesSql);
                                         
                                         int count = 0;
                                         if(!countResult.trim().equals("") && !countResult.equals("-1")){
                                                 count = Integer.parseInt(countResult);
                                         }
                                         
                                         //如果当前日期为顺延日期，则当前日期加一天
                                         if(count > 0){
                                                 
                                                 Calendar cal = Calendar.getInstance();  
                                                 
                                                 try {  
                                                     cal.setTime(date);  
                                                     cal.add(Calendar.DATE, 1);  
                                                     
                                                     date = format.parse(format.format(cal.getTime()));
                                                 } catch (Exception e) {  
                                                     e.printStackTrace();  
                                                 }
                                                 
                                                 flag = true;
                                         }else
                                         {
                                                 flag = false;
                                         }
                                 }
                                 
                                 strResult = format.format(date);
                                 
                                 if(!strResult.trim().equals(""))
                                 {
                                         ts = strResult + " " +ts.substring(11);
                                 }
						
			loan_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) ; //借书时间
			return_time = ts.substring(0,19) ; //应还书时间
		  }catch(Exception e2){
			System.out.println(e2.getMessage());
		  }
					
						under: {
							boolean isAutoSubmit = true;
							Statement s=null;
							try {
								isAutoSubmit = con.getAutoCommit();
								con.setAutoCommit( false );
								int num = 0;
								s = con.createStatement();
								String sql1="INSERT INTO loan_work (rdid, barcode, loancount, loandate, returndate, duetime , rulestate , attachment)  values( '" + rdbarno + "' , '" + bookbarno + "'"
										   + " , 0, SYSDATE , TIMESTAMP '" + ts + "', SYSDATE , " + m_loantype + "," + Attachment + " )";				
								String sql2;
								if (isClearShelfno(con,bookbarno))
									sql2="UPDATE holding SET state = 3,shelfno='' WHERE barcode = '" + bookbarno +"'";
								else 
									sql2="UPDATE holding SET state = 3 WHERE barcode = '" + bookbarno +"'";
								String sql3="update reader set totalloannum = CASE WHEN totalloannum IS NULL THEN 1 ELSE  totalloannum + 1 end WHERE rdid = '" + rdbarno + "'";
								xmlString=DbUtil.batchDML(con, sql1 + "]]" + sql2 + "]]" + sql3);
								if(xmlString.matches("-1")){
									String tmpSql=sql1 + "]]" + sql2 + "]]" + sql3;
									System.out.println("借书处理失败："+tmpSql);
									throw new SQLException("借书处理SQL语句有误！"+tmpSql);
								}
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql1));
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql2));
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql3));
								writeLog(con, "30001", sLibCode, sRegMan, "", "", getReaderSign(con, csSign.getLoanState(), rdbarno), rdbarno, bookbarno, getCurLocal(con, bookbarno));
								
								//开启积分情况下，加积分
								try{
									boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno,bookbarno);
									if(isUseScores){
										//取单册加分数，累计赋分上限，累计赋分上限配置方式，月份内累计赋分上限
										String integralStr = DbUtil.sqlSELECT(con,"select loan_scores, loan_limit_scores, loan_add_scores_type,loan_month_max_score from p_integral where  libcode='"+rdlib+"'");
										integralStr = integralStr.trim();
										String integralArray[] = StringUtil.getStringArray(integralStr, "]]");
										int loanScores = 0; //单册加分数
										int loanLimitScores = 0; //累计赋分配置
										int loanAddScoresType = 0; //累计赋分上限配置方式
										int loan_month_max_score = 0; //月份内累计赋分上限
										
										if (integralArray.length == 4){
											try{
												loanScores = Integer.parseInt(integralArray[0]);
											}catch(Exception e){}
											try{
												loanLimitScores = Integer.parseInt(integralArray[1]);
											}catch(Exception e){}
											try{
												loanAddScoresType = Integer.parseInt(integralArray[2]);
											}catch(Exception e){}
											try{
												loan_month_max_score = Integer.parseInt(integralArray[3]);
											}catch(Exception e){}
										}									
										loanScores = Math.abs(loanScores);
										loanLimitScores = Math.abs(loanLimitScores);
										
										//借书加分大于0时
										if(loanScores > 0){
											Timestamp now = DateUtil.getCurrentCNTimestamp();
											String today = DateUtil.formatDate(now);
											
											//今日加总SQL
											String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
											
											boolean isPass = true;
											
											if(loanLimitScores>0&&loanAddScoresType==1){
												String sumScores = DbUtil.sqlSELECT(con,sumSql);
												sumScores = sumScores.trim();
												try{
													int totalScores = Integer.parseInt(sumScores);
													if(totalScores+loanScores > loanLimitScores){
														isPass = false;
													}
												}catch(Exception e){}
											}
											
											//按照最大可借册数算
											if(loanAddScoresType==2){
												String readerSql = "select rdtype, rdlibtype from reader where rdid ='"+rdbarno+"'";
												String readerTypeStr = DbUtil.sqlSELECT(con,readerSql);
												String readerTypeArray[] = StringUtil.getStringArray(readerTypeStr,"]]");
												
												int maxBorrowNumber = 0;
												String rdtype = "";
												String rdlibtype = "";
												String borrowStr = "";
												String  maxBorrowStr = "";
												
												if(readerTypeArray.length>=1){
													rdtype = readerTypeArray[0];
													if(readerTypeArray.length==2){
													    rdlibtype = readerTypeArray[1];
													}
													boolean IsFind = false;
													
													String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='"+rdtype+"'";
													String borrownumStr = DbUtil.sqlSELECT(con,rdtypeSql);
													String borrownumArray[] = borrownumStr.split("]]");
													
													int maxloanandsernum = 0;
													String maxloanandsernumStr = "0";//普通外借和专项外借总借书册数
													if(borrownumArray.length>=1){
														borrowStr = borrownumArray[0];
														maxBorrowStr = "0";
														if(borrownumArray.length>=2){
															maxBorrowStr = borrownumArray[1];
														}
														if(borrowStr == null) borrowStr = "";
														borrowStr = borrowStr.trim();
														if(borrowStr.length() == 0) borrowStr = "0";
														
														if(maxBorrowStr == null) maxBorrowStr = "";
														maxBorrowStr = maxBorrowStr.trim();
														if(maxBorrowStr.length()==0) maxBorrowStr = "0";
														
														if(borrownumArray.length==3){
															maxloanandsernumStr = borrownumArray[2];
														}
														
														if(maxloanandsernumStr==null || maxloanandsernumStr.trim().equals("")){
															maxloanandsernumStr = "0";
														}
														maxloanandsernumStr = maxloanandsernumStr.trim();
														
														try{
															int borrowNumber = Integer.parseInt(borrowStr);
															   maxBorrowNumber += borrowNumber;
															   
															   maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
															   if(maxloanandsernum>0){ //配置了普通外借和专项外借总册数时，取该值
																  maxBorrowNumber = maxloanandsernum;  
															   }
														}catch(Exception e){}
														
														try{
															int borrowNumber = Integer.parseInt(maxBorrowStr);
															if(borrowNumber>0 ){
															   IsFind = true;
															   
															   maxBorrowNumber = borrowNumber;
															   
															   if(maxloanandsernum>0 && maxloanandsernum > borrowNumber){ //取最大值
																  maxBorrowNumber = maxloanandsernum;  
															   }
														    }
														}catch(Exception e){}
													}
													
													if(!IsFind && !rdlibtype.equals("")){
														String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='"+rdlibtype+"'";
														String libBorrownumStr = DbUtil.sqlSELECT(con,rdlibtypeSql);
														String libBorrownumArray[] = libBorrownumStr.split("]]");
														
														if(libBorrownumArray.length>=1){
															borrowStr = libBorrownumArray[0];
															maxBorrowStr = "0";
															if(libBorrownumArray.length>=2){
																maxBorrowStr = libBorrownumArray[1];
															}
															if(borrowStr == null) borrowStr = "";
															if(borrowStr.length() == 0) borrowStr = "0";
															
															if(maxBorrowStr == null) maxBorrowStr = "";
															if(maxBorrowStr.length()==0) maxBorrowStr = "0";
															try{
																int borrowNumber = Integer.parseInt(borrowStr);
																   maxBorrowNumber += borrowNumber;
															}catch(Exception e){}
														}
													}
												}
												
												String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
												String countStr = DbUtil.sqlSELECT(con,countSql);
												countStr = countStr.trim();
												int count = 0;
												try{
												 count = Integer.parseInt(countStr);
												 }catch(Exception e){}
												 if(count>=maxBorrowNumber){
													 isPass=false;	
										  	   	}
												
												}
												//判断月份内的加分上限
												if(loan_month_max_score>0){
													String sumMonthSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM') = '"
												 		+today.substring(0, 7)+"' and rdid = '"+rdbarno+"'";
											 		int countMon = 0;
											 		try{
														 String countStr = DbUtil.sqlSELECT(con,sumMonthSql);
														 countStr = countStr.trim();
														 countMon = Integer.parseInt(countStr);
														 if((loanScores+countMon)>loan_month_max_score){
															 isPass = false;
														}
													}catch(Exception e){
													}

												}
												
												
											if(isPass){
												String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore + "+loanScores+" where rdid = '"+rdbarno+"'");
												if(!retStr3.equals("-1")){
													LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "+loanScores+" where rdid = '"+rdbarno+"'");
												    String rdname = DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='"+rdbarno+"'");
												
											    	String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode)"+" values ('"+us.getLibcode()+"', '"+rdbarno+"','"
													+rdname+"', 1, '111', 0, "+loanScores+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书加分，积分："+loanScores+"','"+bookbarno+"')";
												
											    	DbUtil.sqlDML(con,insertLogSql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
												
												    addMsg("JF","借书加分:"+loanScores+"分");
												}
										
												//生日所在月份，额外增加积分
												String birthdayTimesStr = DbUtil.sqlSELECT(con,"select birthday_times from p_integral where libcode='"+rdlib+"'");
												if(birthdayTimesStr==null || "".equals(birthdayTimesStr) || "-1".equals(birthdayTimesStr)){
													birthdayTimesStr = "0";
												}
												int birthdayTimesScore = Integer.valueOf(birthdayTimesStr).intValue();
												
												if(birthdayTimesScore!=0){
													String todayStr = DateUtil.formatDate(DateUtil.getCurrentCNTimestamp());
													String[] dateArray = StringUtil.getStringArray(todayStr, "-");
													String currentMonth = dateArray[1];
													
													String ret = DbUtil.sqlSELECT(con,"select rdname,rdscore,rdborndate from reader where rdid='" + rdbarno+"'");
													String retArr[] = ret.split("]]");
													String rdname = retArr[0];
													String rdscore = retArr[1];
													String birthday = retArr[2].substring(0,11);
													String[] rdidDateArray = StringUtil.getStringArray(birthday, "-");
													String rdidMonth = rdidDateArray[1];
				
													if(currentMonth.equals(rdidMonth)){
														int score = birthdayTimesScore;
														//累计积分配置了上限
														if(loanLimitScores > 0){
															String todayTotalScoreSql ="select sum(scores) todayTotalScore from INTEGRAL_LOG where create_time BETWEEN TO_DATE('" + todayStr + " 00:00:00','YYYY-MM-DD HH24:MI:SS') AND TO_DATE('" + todayStr + " 23:59:59','YYYY-MM-DD HH24:MI:SS') AND rdid = '"+rdbarno+"' AND log_type = '111'";
															String todayTotalScoreStr = DbUtil.sqlSELECT(con, todayTotalScoreSql);
															int todayTotalScore = Integer.valueOf(todayTotalScoreStr).intValue(); 
															
															//超过总数，刚好加到上限的数值
															if(todayTotalScore + score >= loanLimitScores ){
																score = loanLimitScores - todayTotalScore;
															}
														}
														
														if(score > 0){
															String retStr4 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + "+score+" where rdid = '"+rdbarno+"'");
															if(!"-1".equals(retStr4)){
																LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "+score+" where rdid = '"+rdbarno+"'");
																
																String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode)"
																	+" values ('"+us.getLibcode()+"', '"+rdbarno+"','"
																	+rdname+"', 1, '111', 0, "+score+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','图书条码："+bookbarno+"，生日所在月份借书，额外增加积分："+score+"，当前积分："+(Integer.valueOf(rdscore).intValue()+score)+"','"
																	+" "+bookbarno+"')";
																     
																DbUtil.sqlDML(con,insertLogSql);
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
																
																addMsg("JF","生日所在月份借书，额外增加积分:"+score+"分");						
															}
														}
													}
												}
											}
										}
										
									}
								}catch (Exception iex){}
								
								loanSta.incTotalLoanNum(con, bookbarno);
								if (m_bInterlib == 1)
									loanSta.incTotalLibNum(con, bookbarno);
								isLoaned = true;
								//成功借书
								strSuccessBarcode.append("【" + bookbarno + "】");
								int returnPreLendNum=	PreLendUtil.checkPreLendLoanEnable(con, rdbarno,bookbarno);
								if (returnPreLendNum==2) 
								{
								  String getBookWay=PreLendUtil.getBookWay(con, rdbarno,bookbarno,"2");
									boolean preLendResult=PreLendUtil.changePreLendState(con, rdbarno,bookbarno);
									if (preLendResult==true)
									  us.log(con, "30a05", "", rdbarno, bookbarno, getBookWay);
									boolean isNeedExp=PreLendUtil.isNeedExpress(con, rdbarno,bookbarno);
									if (isNeedExp==true)
										addMsg("191","图书条码号["+bookbarno+"]读者有要求物流送书服务，请先把图书放到一边！");
								}
								
								//图书已分配给预约时，完成该预约
								resUtil resutil = new resUtil();
								if(resutil.isDisted(con,bookbarno)){
									resutil.finishReservation(con,bookbarno,rdbarno);
									writeLog(con, "30008", sLibCode, sRegMan, "", "", rdbarno, bookbarno, "");
								}
								
								con.commit();
								
							} catch (SQLException sqe){
								addMsg("109","借书处理失败,因为 : " + sqe.toString());
								try{
									con.rollback();         // 异常时回滚
									break under;
								}catch (SQLException sql){
									System.out.println("借书操作失败，回滚失败："+sql);
									break under;
								}
							} catch(Exception e){
								addMsg("109","借书处理失败,因为 : " + e.toString());
								try{
									con.rollback();         // 异常时回滚
									break under;
								}catch (SQLException sql){
									System.out.println("借书操作失败，回滚失败："+sql);
									break under;
								}
							}finally	{
									try{con.setAutoCommit(isAutoSubmit);
									if(s!=null) s.close();
									}catch(Exception e){System.out.println("借书操处理的时候，重置提交状态失败："+e);}
							}
						}
				}		
		}

		String strTempReturn = strSuccessBarcode.toString();
		if (!strTempReturn.equals("")) {
			addMsg("210", "图书条码号" + strTempReturn + "借书处理成功！");
		}
		String book = getBookInfo(con, arrBookbarno[0]);
		String reader = getReaderInfo(con, rdbarno);
		String loanlist = getLoanList(con, rdbarno);
		int loanednum = 0;
		int maxloannum = 0;
		int maxlibloannum = 0;
		int libloanednum = 0;
		int maxloanandsernum = 0;
		int serloanednum = 0;
		boolean ret = true;
		maxloannum = getMaxLoanNum(con, rdbarno);
		loanednum = getLocalLoanedNum(con, rdbarno);
		maxlibloannum = getLibMaxLoanNum(con, rdbarno);
		libloanednum = getLibLoanedNum(con, rdbarno);
		serloanednum = getSerLoanedNum(con, rdbarno);
		int orderLoanNum = 0;
		int orderLoanNum_lib = 0;
		// 计入送书上门的借书数
		Map<String, Integer> numMap = processOrderBook(con, rdbarno, rdlib, orderLoanNum, orderLoanNum_lib, loanednum, libloanednum);
		loanednum = numMap.get("loanednum").intValue();
		libloanednum = numMap.get("libloanednum").intValue();
		orderLoanNum = numMap.get("orderLoanNum").intValue();
		orderLoanNum_lib = numMap.get("orderLoanNum_lib").intValue();
		if (!rdlib.equals(sLibCode) && maxlibloannum <= 0) {
			addMsg("106", "未开通馆际借书!");
			ret = false;
		}
		if (isLoaned && ret) {
			if (loanednum >= maxloannum) {
				if (orderLoanNum > 0) {
					addMsg("_105-3", "本馆借书数和本馆送书上门借书数之和已达最大借数[" + maxloannum + "]. 不能继续借本馆图书!");
				} else {
					addMsg("_105-3", "本馆借书数已达最大借数[" + maxloannum + "]. 不能继续借本馆图书!");
				}
			}
			if (maxlibloannum > 0 && libloanednum >= maxlibloannum) {
				if (orderLoanNum_lib > 0) {
					addMsg("_105-3", "馆际借书数和馆际送书上门借书数之和已达最大借数[" + maxlibloannum + "]. 不能继续借馆际图书!");
				} else {
					addMsg("_105-3", "馆际借书数已达最大借数[" + maxlibloannum + "]. 不能继续借馆际图书!");
				}
			}
			if (loanednum + libloanednum >= maxloannum + maxlibloannum) {
				if (orderLoanNum + orderLoanNum_lib > 0) {
					addMsg("_105", "读者借书数量和送书上门借书数之和已达最大借数[" + (maxloannum + maxlibloannum) + "]. 不能继续借书!");
				} else {
					addMsg("_105", "读者借书数量已达最大借数[" + (maxloannum + maxlibloannum) + "]. 不能继续借书!");
				}
				ret = false;
			}
			int allMaxLoanNum = getAllMaxLoanNum(con, rdbarno);
			if (allMaxLoanNum > 0 && loanednum + libloanednum >= allMaxLoanNum) {
				if (orderLoanNum + orderLoanNum_lib > 0) {
					addMsg("_105", "读者借书数量和送书上门借书数之和已达通借通还区域内总借书数量[" + allMaxLoanNum + "]. 不能继续借书!");
				} else {
					addMsg("_105", "读者借书数量已达通借通还区域内总借书数量[" + allMaxLoanNum + "]. 不能继续借书!");
				}
				ret = false;
			}
			maxloanandsernum = getMaxLoanAndSerNum(con, rdbarno);
			if (maxloanandsernum > 0 && loanednum + serloanednum >= maxloanandsernum) {
				if (orderLoanNum > 0) {
					addMsg("_105", "读者借书数量和送书上门借书数之和已达到普通外借和专项外借总借书数量[" + maxloanandsernum + "]. 不能继续借书!");
				} else {
					addMsg("_105", "读者借书数量已达到普通外借和专项外借总借书数量[" + maxloanandsernum + "]. 不能继续借书!");
				}
				ret = false;
			}
			if (!ret && isCancelLoanNumLimit(con, rdbarno)) {
				ret = true;
			}
		}
		message = wrapMsg(con, rdbarno);
		if (ret) {
			xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 1, 0);
		} else {
			xmlString = wrapReturn(1, message, reader, book, loanlist, "rdid", 1, 0);
		}
		return xmlString;
	}

}
