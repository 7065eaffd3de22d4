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
	private String loan_time;
	private String return_time;

 Vector vMsg;

 String sLibCode = "";
 String sRegMan = "";

	 public String LostBooks(Connection con, String allbarcode, double rate, double payMoney, double processingFees) {
	 String rdbarno = "";
	 String bookbarno ="";
	 String xmlString = "";
	 //批量丢失
	 if(allbarcode.length() == 0){
		 xmlString = wrapReturn( 0, "" , "" , "" , "" ,"rdid", 4 , 0 );
		 return xmlString;
	 }
	 String[] barcodeArray = allbarcode.split(",");
	 String message = "";
	 String reader = "";
	 String book = "";
	 String loanlist = "";
	 vMsg.clear();
	 boolean readerExist = false;
	 Statement s = null;
	 ResultSet res = null;
	 for( int i=0;i<barcodeArray.length;i++){
	    try {
	    	bookbarno = barcodeArray[i];
	    	boolean ret = isBookReturnable(con, bookbarno);

	      //查询需要丢失的信息
	      String sql = "select rdid , barcode,to_char(loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(returndate,'YYYY-MM-DD HH24:MI:SS') returndate from loan_work where barcode = ?";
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
        if( readerExist ) {

        	String rdlib = getRdlib(con,rdbarno);

          if( ret ) {
         	 boolean isAutoSubmit = true;
              //处理图书丢失操作
              try
               {
                   isAutoSubmit= con.getAutoCommit();
                   con.setAutoCommit(false);
                   //应付金额
                   double money = 0;
                   if( payMoney > 0 ){
                       money = getLostAndOverDateFee( con,bookbarno, payMoney , processingFees );
                   } else {
                       money = getLostFee( con,bookbarno,rate,processingFees);
                   }
                   Timestamp loandate = DateUtil.changeTimestamp(loan_time);
                   Timestamp returndate2 = DateUtil.changeTimestamp(return_time);
    		       String sql1 = "DELETE FROM loan_work  WHERE barcode = '" + sqlText(bookbarno) +"'";
                   //修改图书状态 丢失
    		       String sql2 = "UPDATE holding SET state = 4 WHERE barcode = '" + sqlText(bookbarno) + "'";
   		       xmlString = DbUtil.batchDML(con,sql1+"]]"+sql2);
   		       if(xmlString.matches("-1")) {
   		    	   String tmpSql = sql1+"]]"+sql2;
   		    	   System.out.println("丢失操作失败："+tmpSql);
   		       } else {
   		    	   LogForCirUtil.logCirSql(sql1);
   		    	   LogForCirUtil.logCirSql(sql2);
   		       }
                   String local_log = getUserDefaultWorkSite();
                   if (local_log == null || local_log.trim().equals("")) {
                       	local_log = getCurLocal(con, bookbarno);
                   }
                   writeLog(con, "30004", sLibCode, sRegMan, "", "",
                       rdbarno, bookbarno, local_log);
                   addMsg("510", "图书条码号[" + bookbarno + "]丢失处理成功！");
                   //针对丢失超期时，计算积分
                   try{
                	   boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                	   if(isUseScores){
		                   //查询积分扣分设置
		                   String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores," 
		                	   +"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days," 
		                	   +"is_zero_delay_freezing from p_integral where libcode = '" + rdlib + "'";
		                   String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
		                   loanScoresStr = loanScoresStr.trim();
		                   String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
		                   int overdueScores = 0;
		                   int overdueLimitScores = 0;
		                   int freezeDays = 0;
		                   int overdueScoresType = 0;//扣分方式：0：按倍数扣分 1：按每条扣分
		                   int overdueCopyScores = 0;//按每条扣分
		                   int overdue_max_scores=0;//每人超期最高扣分
		                   int is_overdue_freeze=0;//是否超期冻结
		                   int overdue_freeze_days=0;//按天数计算时，每天冻结天数
		         	       int overdue_copy_freeze_days=0;//按本计算时，每本冻结天数
		         	       int overdue_max_freeze_days=0;//每人超期最高冻结天数
		         	       int overdue_limit_freeze_days=0;//按日期循环周期累计超期最多冻结天数
		         	       int is_zero_delay_freezing = 0;//为1时只在积分不大于0时超期冻结
		                   if(integralArray.length == 12) {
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
			            		   overdue_max_scores = Integer.parseInt(integralArray[5]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   is_overdue_freeze = Integer.parseInt(integralArray[6]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_freeze_days = Integer.parseInt(integralArray[7]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_copy_freeze_days = Integer.parseInt(integralArray[8]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_max_freeze_days = Integer.parseInt(integralArray[9]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_limit_freeze_days = Integer.parseInt(integralArray[10]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   is_zero_delay_freezing = Integer.parseInt(integralArray[11]);
		            		   } catch (Exception e) {}
		                   }
		
		                   //检查是否存在超期记录
		                   String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + sqlText(bookbarno) + "'");
		                   int overdate = getOverDate(con, orglib, loandate, returndate2);
		                   System.out.println("getOverDate10:" + overdate);
		                   if(overdate>0) {
		                	   if(overdueScoresType == 0) {
		                		   overdueScores = Math.abs(overdueScores) * overdate;
		                	   } else {
		                		   if(overdate > 0) {
		                			   overdueScores = overdueCopyScores;
		                		   }
		                	   }
		                	   if(overdueScoresType == 0) {
		                		   if(overdueScores > overdue_max_scores && overdue_max_scores > 0) {
		                			   overdueScores = overdue_max_scores;
		                		   }
		                	   }
		                	   //检查读者当日累计超期扣分是否已达极限
		                	   overdueLimitScores = Math.abs(overdueLimitScores);
		                	   Timestamp now = DateUtil.getCurrentCNTimestamp();
		                	   String today = DateUtil.formatDate(now);
		                	   String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today +"'"
		                				   +" and rdid = '" + rdbarno + "'";
		                	   boolean isPass = true;
		                	   String sumScores = DbUtil.sqlSELECT(con, sumSql);
		                	   sumScores = sumScores.trim();
		                	   int totalScores = 0;
		                	   try {
	                			   totalScores = Integer.parseInt(sumScores);
	                			   totalScores = Math.abs(totalScores);
	                			   if(totalScores >= overdueLimitScores && overdueLimitScores!=0) {//判断极限分,为0时无极限分
	                				   isPass = false;
	                			   }
		                	   } catch (Exception e) {}
		                	   if(overdueScores > 0 && isPass) {
		                		   //如果超出极限分, 计算能扣的分数
		                		   if(overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores) {//能否超极限分，为0时无极限分
		                			   overdueScores = overdueLimitScores - totalScores;
		                		   }
		                		   //查到当前读者的总分
		   	                	   String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		   	                	   int rdscore = 0;
		   	                	   try {
		   	                		   rdscore = Integer.parseInt(rdscoreStr);
		   	                	   } catch (Exception e) {}
		   	                	   if(rdscore < overdueScores) {
		   	                		   overdueScores = rdscore;
		   	                	   }
		                		   if(rdscore > 0){
		                			   //修改读者的当前分数
		                			   String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores +" where rdid = '" + rdbarno +"'");
		                			   if(!retStr3.equals("-1")){
		                      				LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores +" where rdid = '" + rdbarno +"'");
		                      				String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
		                      				String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ("
		           							    +"'" + us.getLibcode() + "', '" + rdbarno + "','" + sqlText(rdname) + "', 1, '112'"
		        						        +", 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','" + sqlText(bookbarno) + "')";
		      		          				DbUtil.sqlDML(con, insertLogSql);
		      		          				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		                			   addMsg("JF", "借书超期扣分:" + overdueScores + "分");
		                				
		                				if(overdueScores == rdscore && freezeDays > 0) {
		                					//如果扣分正好为当前分值,积分为0时按设置冻结
		                					String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
		                					String count = DbUtil.sqlSELECT(con, countSql);
		             						count = count.trim();
		             						if(count.equals("0")) {
		             							DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")" );
		             							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
		             						}
		             						else {
		             							String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		             							freezeEndDayStr = freezeEndDayStr.trim();
		             							Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		             							String todayStr = DateUtil.formatDate(todayTime);
		             							if(freezeEndDayStr.length() != 0)
		             							{
		             								int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
		             								if(isOverDate<=0)
		             								{
		             									DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " +  freezeDays + " where rdid = '" + rdbarno + "'");
		             									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " +  freezeDays + " where rdid = '" + rdbarno + "'"));
		             								}
		             								else
		             								{
		             									DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'");
		             									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'"));
		             								}
		             							}
		             						}
		             						String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		             						addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
		                				}
		                			}
		                		}
		                	   }	
		                	   if(is_overdue_freeze==1)//借书超期冻结
		           				{
		           					 boolean isdelay=true;
		           					 if(is_zero_delay_freezing==1)//积分大于0时不冻结
		           					 {
		           						 //查询读者当前分值
		           						 String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		           	                	 int rdscore = 0;
		           	                	 try {
		           	                		 rdscore = Integer.parseInt(rdscoreStr);
		           	                	 } catch (Exception e) {}
		           	                	if(rdscore>0)
		           	                	{
		           	                		isdelay=false;
		           	                	}
		           					 }
		           					if(isdelay)
		           					{
		           						 //超期的本(天)数*每本(天)冻结天数
		           						int delay=0;
		           						if(overdueScoresType == 0) {
			           						delay=overdue_freeze_days* overdate;
			           						if(delay>0 && overdue_max_freeze_days>0) {//每人超期最高冻结天数
			           							if(delay>overdue_max_freeze_days){
			           								delay = overdue_max_freeze_days;
			           							}
			           						}
		           						} else {
		           							delay=overdue_copy_freeze_days;//按本计算时，每本冻结天数
		           						}
		           						if(delay>0 && overdue_limit_freeze_days>0) {//按日期循环周期累计超期最多冻结天数
		           							//检查读者当日累积超期冻结天数是否已达极限
		           							String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today +"'"
			                						   + " and rdid = '" + rdbarno + "'");
		           							int totalFreezedays = 0;
		           							
	           								try {
		           								if(totalFreezedaysStr.trim().equals("")) {
		           									totalFreezedaysStr = "0";
		           								}
		           								totalFreezedays = Integer.parseInt(totalFreezedaysStr);
		           								if(totalFreezedays>=overdue_limit_freeze_days) {//已注册的冻结期与要加的期超出极限期
		           									delay=0;
		           								} else if(totalFreezedays+delay>overdue_limit_freeze_days) {
		           									delay=overdue_limit_freeze_days-totalFreezedays;
		           								}
		           							} catch (Exception e) {}
		           							
		           						}
		           					//是否需要冻结判断
		           						if(delay>0)
		           						{
		           							//读者的冻结处理开始
		      	         		     		String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		      	         		     		freezeEndDayStr = freezeEndDayStr.trim();
		      	         		     		Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		      	         		     		String todayStr = DateUtil.formatDate(todayTime);
		      	         		     		if(freezeEndDayStr.length() != 0)
		      	         		     		{
		      	         		     			int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
		      	         		     			
		      	         		     			if(isOverDate<=0) //日期没有过
		      	         		     			{
		      	         		     				DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " +  delay + " where rdid = '" + rdbarno + "'");
		      	         		     				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " +  delay + " where rdid = '" + rdbarno + "'"));
		      	         		     			}
		      	         		     			else //日期过
		      	         		     			{
		      	         		     				DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " +  delay+ " where rdid = '" + rdbarno + "'");
		      	         		     				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " +  delay + " where rdid = '" + rdbarno + "'"));
		      	         		     			}
		      	         		     		}
		      	         		     		else //并没有被冻结
		      	         		     		{
		      	         		     			DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay+ ")" );
		      	         		     			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay +")"));
		      	         		     		}
		      		     					String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "',"+delay+", SYSDATE)";
		      		     					DbUtil.sqlDML(con, tmpsql);
		      		     					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
		      	         		     		freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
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
		                   //查到当前读者的总分
		                   String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		                   int rdscore = 0;
		                   try {
		                	   rdscore = Integer.parseInt(rdscoreStr);
		                   } catch (Exception e) {}
		                   if(rdscore < lostScores) {
		                	   lostScores = rdscore;
		                   }
		                   if(lostScores > 0 && rdscore >0){
		                	   String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + lostScores +" where rdid = '" + rdbarno +"'");
		      				   if(!retStr3.equals("-1")){
		      						LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + lostScores +" where rdid = '" + rdbarno +"'");
		      							String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
		      							String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ("
		      							    +"'" + us.getLibcode() + "', '" + rdbarno + "','" + sqlText(rdname) + "', 1, '113'"
		      						        +", 0, " + (-lostScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','丢书扣分，积分：" + (-lostScores) + "','" + sqlText(bookbarno) + "')";
		      		          				DbUtil.sqlDML(con, insertLogSql);
		      		          				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		      		          			if(lostScores==rdscore && freezeDays>0) {
		      		          				//如果扣分正好为当前分值,积分为0时按设置冻结
		      		          				String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
		      		          				String count = DbUtil.sqlSELECT(con, countSql);
		         		          				count = count.trim();
		         		          				if(count.equals("0")) {
		         		          					DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")" );
		         		          					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
		         		          				}
		         		          				else {
		         		          					DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'");
		         		          					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'"));
		         		          				}
		      		          			}
		      		          		}
		                	   			addMsg("JF", "丢书扣分:" + lostScores + "分");
		      		          		
		                   }
		                   }
		               } catch ( Exception e){

		               }
		               con.commit();
                   } catch ( SQLException sqle ) {
                       System.out.println( "丢书操作失败，sqle=" + sqle );
                       try{
               	       	con.rollback();
                       }catch(SQLException sqle1){
                           System.out.println("丢书操作失败，回滚失败："+sqle1);
                       }
             } catch (Exception e) {
                       System.out.println( "丢书操作失败，e=" + e );
                       try{
               	       	con.rollback();
                       }catch(SQLException sqle ){
                           System.out.println("丢书操作失败，回滚失败："+e);
                       }
             } finally {
            	 try{
             	  		con.setAutoCommit(isAutoSubmit);
                	  	if (s != null) {
         			      s.close();
         		        }
            	 }catch(Exception e ){
                     System.out.println("丢书操处理的时候，重置提交状态失败："+e);
            	 }
             }
          }
        }
          else
          {
        	 addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
          }
      } catch ( SQLException sqe) {
         addMsg("309", "查询失败， 因为 : " + sqe.toString());
      } finally {
         try {
           if (res != null) res.close();
           if (s != null) s.close();
         } catch (Exception e) {
           e.printStackTrace();
         }
       }
    }

    message = wrapMsg(con,rdbarno);

    book =getBookInfo(con, bookbarno);
    int pay = 1;

    if( getReaderMoney(con,rdbarno) >= 0 ) pay = 0;

    reader = getReaderInfo(con, rdbarno);
    loanlist = getLoanList(con,rdbarno);

    xmlString = wrapReturn( 0, message , reader , book , loanlist ,"barcode", 4 , pay);
	 return xmlString;
	}

	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
