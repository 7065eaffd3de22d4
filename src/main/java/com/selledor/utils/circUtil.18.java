package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public final class circUtil
{
	public UserSession us;
	String webReNewBook_libcode = "";
	private String loan_time;
    private String return_time;
	Vector vMsg;

	/**
	 * 电话续借图书
	 * @param con 数据库连接
	 * @param strRdid 读者id
	 * @param bookbarno 图书条码
	 * @param ipAddr ip地址
	 * @return 返回的XML字符串
	 */
	public String TelRenewBook(Connection con, String strRdid, String bookbarno, String ipAddr)
    {
        String xmlString = "";

        //集群借阅时，如果图书不在中心或不在馆内借阅库，到中心续借
        ClusterLoanClientUtil.loadParaments(con);
        if (ClusterLoanClientUtil.isClusterLoan)
        {
            if (!ClusterLoanClientUtil.isBookInCenter(con, bookbarno)
                    || !ClusterLoanClientUtil.isBookInLoanWork(con, bookbarno))
            {
                ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                return clcu.webRenewFromCenter(bookbarno, ipAddr);
            }
        }

        int success = 1;
        String rdbarno = "";
        String message = "";

        this.vMsg.clear();

        try
        {
            circRules rules = new circRules();
            rules.circLoadParameters(con);
            setCircRules(rules);
        }
        catch (SQLException sqe)
        {
            addMsg("901", "取参数， 因为 : " + sqe.toString());
            message = wrapMsg();
            success = 1;

            xmlString = wrapReturn(success, message, "", "", "",
                    "barcode", 3, 0);

            return xmlString;
        }

        if (bookbarno.length() == 0)
        {
            success = 1;
            xmlString = wrapReturn(success, "", "", "", "",
                    "barcode", 3, 0);
            return xmlString;
        }

        String reader = "", book = "", loanlist = "";
        PreparedStatement s = null;
        ResultSet res = null;

        try
        {
            //判读是否可续借
            boolean ret = isBookWebRenewable(con, bookbarno);

            String sql = "select rdid , barcode from loan_work where " +
                    "barcode = ?";

            s = con.prepareStatement(sql);
            s.setString(1, bookbarno);

            res = s.executeQuery();

            if (res.next()){
                rdbarno = getUtil.getString(res, "rdid");

                int days = this.telcanRenew(con, strRdid, rdbarno, bookbarno);
                if (days < 0)
                {
                    if (days != -1)
                    {
                        addMsg("903","图书条码号[" + bookbarno + "]续借后的应还时间小于当前应还时间，不需要续借!");
                    }

                    success = 1;
                }
                else if (days == 0)
                {
                    addMsg("903","图书条码号[" + bookbarno + "]不需要续借!");
                    success = 1;
                }

                //如果是可续借状态，并且可以续借，则先修改状态，后续借书
                if (ret && days > 0)
                {
                    boolean isAutoSubmit = true;
                    try
                    {
                        isAutoSubmit = con.getAutoCommit();
                        con.setAutoCommit(false);

                        //查找读者的归属馆,加入到日志表中
                        String libCodeTmp = getRdlib(con, rdbarno);
                        webReNewBook_libcode = libCodeTmp;

                        success = 0;

                        //续借时如有费用，进行交费处理
                        double money = getReturnFee(con, bookbarno);
                        if(money > 0) {

                            Account.addCirFin(con, rdbarno, "201", money, rdbarno, libCodeTmp, bookbarno);
                            String sqllog = "INSERT INTO log_cir(logtype,libcode,userid,ipaddr, "
                                    + "tablename,data2,data3,data4,loan_time,return_time,regtime) "
                                    + " VALUES ('30010','" + libCodeTmp + "','" + rdbarno
                                    + "','" + ipAddr + "','','" + rdbarno
                                    + "','" + escapeSqlLiteral(bookbarno) + "','" + String.valueOf(money) + "'," 
                                    + "to_date('" + loan_time + "','YYYY-MM-DD HH24:MI:SS')"
                                    + ",to_date('" + return_time + "','YYYY-MM-DD HH24:MI:SS')"
                                    +",SYSDATE)";
                            try
                            {
                                xmlString = DbUtil.sqlDML(con,sqllog);
                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
                            }
                            catch(SQLException e)
                            {

                            }
                        }

                    		//续借加分 
                        	try
                        	{
                        		boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                        		if(isUseScores)
                        		{                        		
                        			String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, " +
                        			"overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze," +
                        			"overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days," +
                        			"overdue_limit_freeze_days,loan_limit_scores,loan_add_scores_type from p_integral " +
                        			"where libcode = '" + libCodeTmp + "'";
                        			String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
                        			loanScoresStr = loanScoresStr.trim();			
                        			String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
                        			int overdueScores = 0; 
                        			int overdueLimitScores = 0; 
                        			int freezeDays = 0;
                        			int overdueScoresType = 0;
                        			int overdueCopyScores = 0;
                        			int renewScores = 0;                        			
                        			//扩展参数
                        			int overdue_max_scores = 0;
                        			int is_overdue_freeze = 0;
                        			int overdue_freeze_days = 0;
                        			int overdue_copy_freeze_days = 0;
                        			int overdue_max_freeze_days = 0;
                        			int overdue_limit_freeze_days = 0;
                        			//续借加分参数
                        			int loanLimitScores = 0;
                        			int loanAddScoresType = 0;
                        			if(integralArray.length == 14)
                        			{
                        				try
                        				{
                        					overdueScores = Integer.parseInt(integralArray[0]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					overdueLimitScores = Integer.parseInt(integralArray[1]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					freezeDays = Integer.parseInt(integralArray[2]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					overdueScoresType = Integer.parseInt(integralArray[3]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					overdueCopyScores = Integer.parseInt(integralArray[4]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					renewScores = Integer.parseInt(integralArray[5]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				                     				
                        				try
                            			{
                        					overdue_max_scores = Integer.parseInt(integralArray[6]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				is_overdue_freeze = Integer.parseInt(integralArray[7]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				overdue_freeze_days = Integer.parseInt(integralArray[8]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}	
                            			try
                            			{
                            				overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			//续借加分参数
                            			try
                            			{
                            				loanLimitScores = Integer.parseInt(integralArray[12]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				loanAddScoresType = Integer.parseInt(integralArray[13]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}                            			                     				
                        			}
                        			/***************************续借加分begin******************************/
                        			if(renewScores>0){
                        				//续借加分:判断当天加分必须未达到借书加分数额
                        				try{
                        					//获取当前时间
                        					Timestamp now = DateUtil.getCurrentCNTimestamp();
                        					String today = DateUtil.formatDate(now);
                                			String sumSql = "select sum(scores) as scores from " +
	            						    		"integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
	            							    	"and rdid = '" + rdbarno + "'";
                                			boolean isPass = true;
                                			if(loanLimitScores>0&&loanAddScoresType==1){
                                				String sumScores = DbUtil.sqlSELECT(con, sumSql);
                                				sumScores = sumScores.trim();
                                				try{
                                					int totalScores = Integer.parseInt(sumScores);
                                					if((totalScores+renewScores)>loanLimitScores){
                                						//全天借书加分额度不够，则跳过加分
                                						isPass = false;
                                					}
                                				}catch(Exception e){}
                                			} 
                                			if(loanAddScoresType==2){
	            					            String readerSql = "select rdtype, rdlibtype from reader where rdid ='" + rdbarno + "'";
	            					            String readerTypeStr = DbUtil.sqlSELECT(con, readerSql);
	            					            String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
	            					            int maxBorrowNumber=0;
	            					            if(readerTypeArray.length >= 1){
	            					            	String rdtype = readerTypeArray[0];
	            					            	String rdlibtype = "";
	            					            	if(readerTypeArray.length==2)rdlibtype=readerTypeArray[1];
	            					                boolean isFind = false;
	            					                String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='" + rdtype + "'";         					            	
	            					            	String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql);
	            						            String[] borrownumArray = borrownumStr.split("]]");
	            					            	int maxloanandsernum=0;
	            					            	if(borrownumArray.length >= 1){
	            						        		String borrowStr =  borrownumArray[0];	    
	            						        		String maxBorrowStr = "0";  
	            						        		if(borrownumArray.length >= 2){
	            						        			maxBorrowStr = borrownumArray[1];
	            						        		}
	            						        		if(borrowStr == null) borrowStr = "";
	            						        		borrowStr = borrowStr.trim();
	            						        		if(borrowStr.length() == 0){
	            						        			borrowStr = "0";
	            						        		}
	            						        		if(maxBorrowStr == null) maxBorrowStr = "";
	            						        		maxBorrowStr = maxBorrowStr.trim();
	            						        		if(maxBorrowStr.length() == 0){
	            						        			maxBorrowStr = "0";
	            						        		}		
	                                                    String maxloanandsernumStr = "0";
		            						        	if(borrownumArray.length==3) maxloanandsernumStr = borrownumArray[2];
		            						        	if(maxloanandsernumStr==null || maxloanandsernumStr.trim().equals("")){
		            						        		maxloanandsernumStr="0";
		            						        	}else{
		            						        		maxloanandsernumStr=maxloanandsernumStr.trim();
		            						        	}
		            						        	
	                                                    try{
	            						                    int borrowNumber = Integer.parseInt(borrowStr);	            						               
	                                                    	maxBorrowNumber += borrowNumber;	            						               
	                                                    	maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
	                                                    	if(maxloanandsernum>0) maxBorrowNumber = maxloanandsernum;
	                                                    }catch(Exception e){}
	            						                
            						                    try{
		            						               int borrowNumber = Integer.parseInt(maxBorrowStr);
		            						               if(borrowNumber > 0)
		            						               {
		            						            	   isFind = true;
		            						            	   maxBorrowNumber = borrowNumber;
		            						            	   if(maxloanandsernum>0&&maxloanandsernum>borrowNumber)
		            						            		   maxBorrowNumber = maxloanandsernum;
		            						               }
		            						            }catch(Exception e){}
	            					            	}
	            					                     
	            					                if(!isFind && !rdlibtype.equals(""))
	            					                {
	            					                	String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='" + rdlibtype + "'";
	            					                	
	            					                	String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql);
	            					                	String[] libBorrownumArray = libBorrownumStr.split("]]");
	            					                	if(libBorrownumArray.length >= 1)
	            					                	{
	            					                		String borrowStr =  libBorrownumArray[0];
	            					                		String maxBorrowStr = "0";
	            					                		if(libBorrownumArray.length >= 2)
	            					                		{
	            					                			maxBorrowStr = libBorrownumArray[1];
	            					                		}
	            					            		
	            					                		if(borrowStr == null) borrowStr = "";
	            					                		if(borrowStr.length() == 0){
	            					                			borrowStr = "0";
	            					                		}
	            					                		if(maxBorrowStr == null) maxBorrowStr = "";
	            					                		if(maxBorrowStr.length() == 0){
	            					                			maxBorrowStr = "0";
	            					                		}
	            					                		
	            					                		try
	            					                		{
	            					                			int borrowNumber = Integer.parseInt(borrowStr);
	            					                			maxBorrowNumber += borrowNumber;
	            					                		}
	            					                		catch(Exception e){}
	            					                	}
	            					                }
	            					            }
                                			    String countSql = "select count(scores) as scores from " +
	            						    		"integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
	            							    	"and rdid = '" + rdbarno + "'";
	            					            String countStr = DbUtil.sqlSELECT(con, countSql);
	            					            countStr = countStr.trim();
	            					            int count = 0;
	            					            
	            					            try
	            					            {
	            					               count = Integer.parseInt(countStr);
	            					            }
	            					            catch(Exception e)
	            					            {
	            						            
	            					            }
	            					            
	            					            if(count >= maxBorrowNumber)
	            					            {
	            					            	//全天借书数达到最大本册数，则跳过加分
	            						            isPass = false;
	            					            }
                                			}
                                			
                                			if(isPass){
	            					            //进行修改
	            					            String sql3 = "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'";
	            					            String retStr3 = DbUtil.sqlDML(con, sql3);
	            					            if(!retStr3.equals("-1"))
	            					            {
	            					            	LogForCirUtil.logCirSql(sql3);
	            						            String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
	            						            
	            						            //记录日志类型 '116' --续借加分
	            						            String insertLogSql = "insert into integral_log " +
	            						            "(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, " +
	            						            "create_user, create_ip, content, barcode) values " +
	            						            "('" + us.getLibcode() + "', " +
	            						            "'" + rdbarno + "'," +
	            						            "'" + rdname + "'," +
	            						            " 1, " +
	            						            "'116', " +
	            						            "0, " +
	            						            renewScores + ", " +
	            						            "SYSDATE, " +
	            						            "'" + us.getLoginID() + "'," +
	            						            "'" + us.getIP() + "'," +
	            						            "'续借加分，积分：" + renewScores + "'," +
	            						            "'" + escapeSqlLiteral(bookbarno) + "')";
	            						            DbUtil.sqlDML(con, insertLogSql);
	            						            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
	            						            addMsg("JF", "续借加分:" + renewScores + "分");	
	            					            }
                                			}
                        				}catch(Exception e)
                        				{
                        					
                        				}	
                        				
                        			}
                        			/***************************续借加分end********************************/
	            					String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + escapeSqlLiteral(bookbarno) + "'");
	    	    				    int overdate = 0;
	    	    				    try{
	    	    				    	Timestamp loandate = DateUtil.changeTimestamp(loan_time);
	    		    				    
	    	    				    	Timestamp returndate2 = DateUtil.changeTimestamp(return_time);
	    	    				    	overdate = getOverDate(con,orglib,loandate,returndate2);
	    	    				    }catch(Exception e2){	    	    				    	
	    	    				    }                        				
                        			System.out.println("getOverDate7:"+overdate);	    	    				    
	    	    				    if (overdate > 0)
	    	    				    {
	    	    				    	//根据overdueScoresType判断超期扣分方式, 0:按超期天数扣分  1:只要超期，扣设定的分数
	    	    				    	if(overdueScoresType == 0){
	    	    				    		overdueScores = Math.abs(overdueScores) * overdate;     	    					    
	    	    				    	}else if(overdate>0){
	    	    				    		overdueScores = overdueCopyScores;
	    	    				    	}
	    	    					    
	    	    					    if(overdueScoresType==0&&overdueScores>overdue_max_scores
	    	    							    &&overdue_max_scores>0)
	    	    					    	overdueScores = overdue_max_scores;
	    	    					    
	    	    					    overdueLimitScores = Math.abs(overdueLimitScores);        					    

	    	    				    /***************************续借扣分begin******************************/
	    	    				    //当天已扣分数必须未达到每天最大超期扣分数
	    	    				    //获取当前时间
	    	    				    Timestamp now = DateUtil.getCurrentCNTimestamp();
	    	    				    String today = DateUtil.formatDate(now);
	    	    				    String sumSql = "select sum(scores) as scores from " +
	    						    		"integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
	    							    	"and rdid = '" + rdbarno + "'";
	    	    				    boolean isPass = true;
	    	    				    String sumScores = DbUtil.sqlSELECT(con, sumSql);
	    	    				    sumScores = sumScores.trim();
	    	    				    int totalScores = 0;
	    	    				    try
	    	    				    {
	    	    				    	totalScores= Integer.parseInt(sumScores);
	    	    				    	totalScores = Math.abs(totalScores);
	    	    				    	if(totalScores >= overdueLimitScores && overdueLimitScores!=0)
	    	    				    	{
	    	    				    		//全天扣分数达到最大每天最大超期扣书分数，则跳过扣分
	    	    				    		isPass = false;
	    	    				    	}
	    	    				    }
	    	    				    catch(Exception e)
	    	    				    {
	    	    					    
	    	    				    }
	    	    				    
	    	    				    if(overdueScores > 0 && isPass)
	    	    				    {
	    	    				    	if(overdueLimitScores>0 && overdueScores+totalScores>overdueLimitScores){
	    	    				    		overdueScores = overdueLimitScores - totalScores;
	    	    				    	}
		    	    					//判断当前积分是否大于即将扣除的积分
		    	    					String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		    	    					
		    	    					int rdscore = 0;
		    	    					try
		    	    					{
		    	    						rdscore = Integer.parseInt(rdscoreStr);
		    	    					}
		    	    					catch(Exception e)
		    	    					{
		    						
		    	    					}
		    	    					
		    	    					if(rdscore < overdueScores)
		    	    					{
		    	    						overdueScores = rdscore;
		    	    					}
		    	    					
		    	    					if(rdscore > 0)
		    	    					{
		    	    						//开始进行扣除
		    	    						//扣除积分
		    	    						String sql2 = "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'";
		    	    						String retStr2 = DbUtil.sqlDML(con, sql2);
		    	    						if(!retStr2.equals("-1"))
		    	    						{
		    	    							LogForCirUtil.logCirSql(sql2);
		    	    							String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
		    	    							
		    	    							//记录日志类型 '112' --借阅扣分
		    	    							String insertLogSql = "insert into integral_log " +
		    	    							"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, " +
		    	    							"create_user, create_ip, content, barcode) values " +
		    	    							"('" + us.getLibcode() + "', " +
		    	    							"'" + rdbarno + "'," +
		    	    							"'" + rdname + "'," +
		    	    							" 1, " +
		    	    							"'112', " +
		    	    							"0, " +
		    	    							(-overdueScores) + ", " +
		    	    							"SYSDATE, " +
		    	    							"'" + us.getLoginID() + "'," +
		    	    							"'" + us.getIP() + "'," +
		    	    							"'借书超期扣分，积分：" + (-overdueScores) + "'," +
		    	    		    		            "'" + escapeSqlLiteral(bookbarno) + "')";
		    	    		    		    	DbUtil.sqlDML(con, insertLogSql);
		    	    		    		    	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		    	    		    		    	addMsg("JF", "借书超期扣分:" + overdueScores + "分");
		    	    		    		    	
		    	    		    		    	//如果读者分数等于零，则进行冻结
		    	    	    					if(overdueScores == rdscore && freezeDays > 0)
		    	    	    					{
		    	    	    						//开始进行积分的冻结
		    	    	    						
		    	    	    						//判断当前读者是否存在冻结，如果存在，则在原来的基础上延长冻结日期
		    	    	    						String sql3 = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
		    	    	    						String count = DbUtil.sqlSELECT(con, sql3);
		    	    	    						count = count.trim();    	    	    						
		    	    	    						
		    	    	    						if(count.equals("0"))
		    	    	    						{
		    	    	    							//不存在冻结，则新增冻结记录
		    	    	    							String insertFreeDaySql = "insert into reader_freesze_day (rdid, freeze_end_day) values " +
		    	    	    							"('" + rdbarno + "', SYSDATE + " + freezeDays + ")";
		    	    	    							DbUtil.sqlDML(con, insertFreeDaySql);
		    	    	    							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertFreeDaySql));
		    	    	    						}
		    	    	    						else
		    	    	    						{
		    	    	    							String freezeEndDaySql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from " +
		    	    	    							"reader_freesze_day where rdid='" + rdbarno + "'";
		    	    	    							String freezeEndDayStr = DbUtil.sqlSELECT(con, freezeEndDaySql);
		    	    	    							freezeEndDayStr = freezeEndDayStr.trim();
		    	    	    							Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		    	    	    							String todayStr = DateUtil.formatDate(todayTime);
		    	    	    							if(freezeEndDayStr.length() != 0)
		    	    	    							{
		    	    	    								//冻结终止日期长度不为0，则说明有日期存在
		    	    	    								
		    	    	    								int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
		    	    	    								if(isOverDate <= 0)
		    	    	    								{
		    	    	    									//如果没有过期，则需要在原来的基础上添加天数
		    	    	    									String updateSql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " 
		    	    	    									               + freezeDays + " where rdid = '" + rdbarno + "'"; 
		    	    	    									DbUtil.sqlDML(con, updateSql);
		    	    	    									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
		    	    	    								}
		    	    	    								else
		    	    	    								{
		    	    	    									//如果过期，则需要在当前系统的时间上加冻结天数
		    	    	    									String updateSql = "update reader_freesze_day set freeze_end_day = SYSDATE + " 
		    	    	    									               + freezeDays + " where rdid = '" + rdbarno + "'"; 
		    	    	    									DbUtil.sqlDML(con, updateSql);
		    	    	    									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
		    	    	    								}
		    	    	    							}
		    	    	    						}
		    	    	    						
		    	    	    						String freezeEndDaySql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from " +
		    	    	    							"reader_freesze_day where rdid='" + rdbarno + "'";
		    	    	    						
		    	    	    						String freezeEndDayStr = DbUtil.sqlSELECT(con, freezeEndDaySql);
		    	    	    						
		    	    	    						addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
		    	    	    					}
		    	    		    		    }
		    	    					}
	    	    				    }
	    	    				    //超期冻结：当天累计冻结天数不能超过每天最大冻结天数
	    	    				    if(is_overdue_freeze==1){
	    	    				    	int delay = 0;		    				    	
	    	    				    	if(overdueScoresType == 0)
	    		    				    {
	    		    					    //超期冻结延期  延长的天数=超期的天数*超期冻结延期天数
	    		    				    	delay = overdue_freeze_days*overdate;
	    		    				        if (delay>0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days) {
	    		    				        	delay = overdue_max_freeze_days;
	    		    				        }
	    		    					     
	    		    				    }
	    		    				    else
	    		    				    {
	    		    				    	delay = overdue_copy_freeze_days;
	    		    				    }	    	    				    	
		    	    				    if(delay>0 && overdue_limit_freeze_days>0){
		    	    				    	String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where "+
		    	    				    			"to_char(create_time, 'YYYY-MM-DD') = '" + today + "' "+
	        									"and rdid = '" + rdbarno + "'");
		    	    				    	int totalFreezedays = 0;
		    	    				    	try{
		    	    				    		if(totalFreezedaysStr.trim().equals("")) totalFreezedaysStr = "0";
	        	    				    		totalFreezedays= Integer.parseInt(totalFreezedaysStr);
	        	    				    	
	        	    				    		if(totalFreezedays >= overdue_limit_freeze_days)
	        	    				    		{
	        	    				    		//超出每天最大冻结天数
	        	    				    			delay = 0;
	        	    				    		}else if(totalFreezedays+delay>overdue_limit_freeze_days){
	        	    				    			delay = overdue_limit_freeze_days - totalFreezedays;
	        	    				    		}	        	    				    
	    							    	}
		    	    				    	catch(Exception e)
		    	    				    	{
		    	    				    	}
		    	    				    }
	    	    				    	
	    	    				    if(delay > 0)
	    	    				    { 
	    	    				    	//判断当前读者是否存在冻结，如果存在，则在原来的基础上延长冻结日期
    	    	    					String sql3 = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'";
    	    	    					String freezeEndDayStr = DbUtil.sqlSELECT(con, sql3);
    	    	    					freezeEndDayStr = freezeEndDayStr.trim();
    	    	    					Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
    	    	    					String todayStr = DateUtil.formatDate(todayTime);
	    	    				    	if(freezeEndDayStr.length() != 0)
    	    	    					{
    	    	    						//冻结终止日期长度不为0，则说明有日期存在
    	    	    						
    	    	    						int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
    	    	    						if(isOverDate <= 0)
    	    	    						{
    	    	    							//如果没有过期，则需要在原来的基础上添加天数
    	    	    							String updateSql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " 
    	    	    							               + delay + " where rdid = '" + rdbarno + "'"; 
    	    	    							DbUtil.sqlDML(con, updateSql);
    	    	    							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
    	    	    						}
    	    	    						else
    	    	    						{
    	    	    							//如果过期，则需要在当前系统的时间上加冻结天数
    	    	    							String updateSql = "update reader_freesze_day set freeze_end_day = SYSDATE + " 
    	    	    							               + delay + " where rdid = '" + rdbarno + "'"; 
    	    	    							DbUtil.sqlDML(con, updateSql);
    	    	    							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
    	    	    						}
    	    	    					}
    	    	    					else
    	    	    					{
    		    	    				    //不存在，则需要新增一条
    	    	    						String insertFreeDaySql = "insert into reader_freesze_day (rdid, freeze_end_day) values " +
    	    	    							"('" + rdbarno + "', SYSDATE + " + delay + ")";
    	    	    							DbUtil.sqlDML(con, insertFreeDaySql);
    	    	    						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertFreeDaySql));
    	    	    					}
	    	    				    	String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values " +
    	    	    							"('" + rdbarno + "',"+delay+", SYSDATE)";
    	    	    						DbUtil.sqlDML(con,tmpsql);
		    	    		    		    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
    	    	    						
    	    	    						freezeEndDayStr = DbUtil.sqlSELECT(con, sql3);
       	    	    						addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
	    	    				    	}
	    	    				    }
	    	    				    /***************************续借扣分end********************************/
	    	    				    }
                        		}
                        	}
                        	catch(Exception e)
                        	{
                        		
                        	}
                            //进行修改
                            Timestamp time = new Timestamp(System.currentTimeMillis());

                            //取得续借后的应还日期
                            sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "
                                    + days + ") as returndate from loan_work where rdid=?"
                                    + " and barcode=?";
                            PreparedStatement ps = con.prepareStatement(sql);
                            try
                            {
                                ps.setString(1, rdbarno);
                                ps.setString(2, bookbarno);
                                res = ps.executeQuery();
                                if (res.next())
                                {
                                    time = res.getTimestamp("returndate");
                                }
                            }
                            finally
                            {
                                ps.close();
                            }

                            //取常量休馆日
                            String dateTimeStr = getDelayDateStr(con, time, libCodeTmp);

                            String sql1 = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "',"
                                        + " loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END "
                                        + " WHERE barcode = '" + escapeSqlLiteral(bookbarno) + "'"
                                        + " ]] insert into log_cir(logtype,libcode,userid,ipaddr,"
                                        + "tablename,data2,data3,data4,regtime)"
                                        + " values('" + (ipAddr != null && ipAddr.equals("telePhone") ? "30009" : "30007") + "','" + libCodeTmp
                                        + "','" + rdbarno + "','" + ipAddr + "','','" + rdbarno
                                        + "','" + escapeSqlLiteral(bookbarno) + "','',SYSDATE)";

                            xmlString = DbUtil.batchDML(con, sql1);

                            if(xmlString.indexOf("-1") == -1)
                            {
                            	LogForCirUtil.logCirSqlBatch(sql1);
                            	
                               	loanSta.incTotalRenewNum(con,bookbarno);
                               	
                                String x=getreturndate(con, bookbarno);
						        x=x.replaceFirst("-","年");
						        x=x.replaceFirst("-","月");
						        x=x+"日。";
                                addMsg(0, "301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为"+x);
                               	con.commit();
                                
                            }
                            else
                            {
                            	con.rollback();
                                addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
                            }
                    }
                    catch (SQLException sqle)
                    {
                    	System.out.println("电话续借操作失败，sqle=" + sqle);                               
                        try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle1)
                        {
                            System.out.println("电话续借操作失败，回滚失败：" + sqle1);
                        }

                        addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    }
                    catch (Exception e)
                    {
                    	System.out.println("电话续借操作失败，e=" + e);
                    	try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle)
                        {
                            System.out.println("电话续借操作失败，回滚失败：" + e);
                        }
                    	addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    }
                    finally
                    {
                        try
                        {
                            con.setAutoCommit(isAutoSubmit);

                            if (s != null)
                            {
                            	s.close();
                            }
                        }
                        catch (Exception e)
                        {
                        	System.out.println("电话续借操处理的时候，重置提交状态失败：" + e);
                        }
                    }
                }

                reader = getReaderInfo(con, rdbarno);
                book   = getBookInfo(con, bookbarno);

                loanlist = getLoanList(con, rdbarno);
            }
            else
            {
                success = 1;
                addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
            }
        }
        catch (SQLException sqe)
        {
            success = 1;
            addMsg("313","查询失败， 因为 : " + sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                    res.close();

                if (s != null)
                    s.close();
            }
            catch (Exception e)
            {
            }
        }

        message = wrapMsg();
        try {
            String title = book.substring(book.indexOf("<TITLE>") + "<TITLE>".length(), book.indexOf("</TITLE>"));
            message = message.replaceAll("条码号\\[" + bookbarno + "\\]", title);
        } catch (Exception e) {}

        int pay = 1;
        if(getReaderMoney(con, rdbarno)>=0)
            pay=0;
        
        xmlString = wrapReturn(success, message, reader, book, loanlist,
                "barcode", 3, pay);

        return xmlString;
    }

    private static String escapeSqlLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
