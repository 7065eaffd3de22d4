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
    private String loan_time ;			//图书的借书时间
	private String return_time ;		//图书的应还时间
    Vector vMsg;   //保存系统消息
    /**
     * 全部续借操作
     */
    public String renewBookUs(Connection con, String strRdid, String bookbarno, String ipAddr, UserSession us)
    {
        String xmlString = "";
        ClusterLoanClientUtil.loadParaments(con);
        if (ClusterLoanClientUtil.isClusterLoan)
        {
            //图书不在中心或不在借阅库时，转到中心续借
            if (!ClusterLoanClientUtil.isBookInCenter(con, bookbarno)
                    || !ClusterLoanClientUtil.isBookInLoanWork(con, bookbarno))
            {
                ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                if (ClusterLoanClientUtil.isBookInCenter(con, bookbarno))
                {
                    clcu.setOrglocal(ClusterLoanClientUtil.getOrgLocal(con, bookbarno));
                }
                return clcu.renewFromCenterUs(bookbarno, ipAddr, us, strRdid);
            }
        }
        int success = 1;
        String rdbarno = "";
        String message = "";
        vMsg.clear();
        if (bookbarno.length() == 0)
        {
            success = 1;
            xmlString = wrapReturn(success, "", "", "", "", "barcode", 3, 0);
            return xmlString;
        }
        String reader = "";
        String book = "";
        String loanlist = "";
        Statement s = null;
        PreparedStatement ps = null;
        ResultSet res = null;
        try
        {
            boolean ret = isBookWebRenewable(con, bookbarno);
            s = con.createStatement();
            // 查用户id
            String sql = "select rdid , barcode from loan_work where barcode = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, bookbarno);
            res = ps.executeQuery();
            if (res.next())
            {
                rdbarno = getUtil.getString(res, "rdid");
                //--以下进行操作权限的检测
                int days = telcanRenew(con, strRdid, rdbarno, bookbarno);
                if (days < 0)
                {
                	if(days != -1)
                	{
                		addMsg("903", "图书条码号[" + bookbarno + "]续借后的应还时间小于当前应还时间，不需要续借!");
                	}
                    success = 1;
                }
                else if (days == 0)
                {
                    addMsg("903", "图书条码号[" + bookbarno + "]不需要续借!");
                    success = 1;
                }
                if (ret && (days > 0))
                {
                    boolean isAutoSubmit = true;
                    try
                    {
                        isAutoSubmit = con.getAutoCommit();
                        con.setAutoCommit(false);
                                             
                        String libCodeTmp = getRdlib(con, rdbarno); // 获取读者所属馆
                        
                        success = 0;
						
						double money = getReturnFee(con, bookbarno);

						//添加罚金
						if (money > 0)
						{
							Account.addCirFin(con, rdbarno, "201", money, rdbarno, libCodeTmp, bookbarno);
							String sqllog = "INSERT INTO log_cir(logtype,libcode,userid,ipaddr, tablename,data2,data3,data4,loan_time,return_time,regtime) "
								+ " VALUES ('30010','"+us.getLibcode()+"','"+us.getLoginID()+"','"+ipAddr+"','','"+rdbarno+"','"+bookbarno+"','"+money+"'," 
								+ "to_date('"+loan_time+"','YYYY-MM-DD HH24:MI:SS'),to_date('"+return_time+"','YYYY-MM-DD HH24:MI:SS'),SYSDATE)";

							try 
							{
								xmlString = DbUtil.sqlDML(con, sqllog);
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
							} 
							catch (SQLException e)
							{
							}
						}
						try
                        {
                            boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                            if (isUseScores)
                            {
                                String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days from p_integral where libcode = '" + libCodeTmp + "'";
                                String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
                                loanScoresStr = loanScoresStr.trim();

                                String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
                                //借书超期扣分
                                //借书超期冻结
                                //借书续借加分 得到加多少分
                                int overdueScores = 0;
                                int overdueLimitScores = 0;
                                int freezeDays = 0;
                                int overdueScoresType = 0;
                                int overdueCopyScores = 0;
                                int renewScores = 0;
                                int overdue_max_scores = 0;//借书超期按每天从读者积分中扣除的积分的最大值
                                                           //0：表示无限制；非空表示限制的最大积分数值

                                int is_overdue_freeze = 0;// 借书超期是否冻结读者权限
                                                          //是按超期天数和每天冻结天数按比例冻结，还是固定天数冻结;0：否；1：是；

                                int overdue_freeze_days = 0;//借书超期按一天几天算
                                int overdue_copy_freeze_days = 0;//借书超期每册固定冻结几天
                                int overdue_max_freeze_days = 0;//借书超期按天冻结的最大天数
                                                                //0：表示无限制；非空表示冻结天数最大值
                                int overdue_limit_freeze_days = 0;//图书续借后进行冻结时，允许每天最大冻结天数，默
                                                                  //认为0；0：表示无限制；非空表示冻结最大天数值

                                if (integralArray.length == 12)
                                {
                                    try
                                    {
                                        overdueScores = Integer.parseInt(integralArray[0]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdueLimitScores = Integer.parseInt(integralArray[1]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        freezeDays = Integer.parseInt(integralArray[2]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdueScoresType = Integer.parseInt(integralArray[3]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdueCopyScores = Integer.parseInt(integralArray[4]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        renewScores = Integer.parseInt(integralArray[5]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_max_scores = Integer.parseInt(integralArray[6]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        is_overdue_freeze = Integer.parseInt(integralArray[7]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_freeze_days = Integer.parseInt(integralArray[8]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
                                    }
                                    catch (Exception e)
                                    {}
                                }

                                //借书续借加分
                                if (renewScores > 0)
                                {
                                    try
                                    {
                                        String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                        if (!retStr3.equals("-1"))
                                        {
                                            //更新SQL语句日志
                                            LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                            String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
                                            String insertLogSql = "insert into integral_log (libcode, " +
                                            		"rdid, rdname, reader_flag, log_type, action_id, " +
                                            		"scores, create_time, create_user, create_ip, content," +
                                            		" barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', " +
                                            		"1, '116', 0, " + renewScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "'," +
                                            				"'续借加分，积分：" + renewScores + "','" + bookbarno + "')";
                                            DbUtil.sqlDML(con, insertLogSql);
                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                            this.addMsg("JF", "续借加分:" + renewScores + "分");
                                        }
                                    }
                                    catch (Exception e)
                                    {}
                                }
                                //-------------------------判断超期---------------------------------
                                String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + bookbarno + "'");
                                int overdate = 0;
                                try
                                {
                                    Timestamp loandate = DateUtil.changeTimestamp(loan_time);
                                    Timestamp returndate2 = DateUtil.changeTimestamp(return_time);
                                    overdate = getOverDate(con, orglib, loandate, returndate2);
                                }
                                catch (Exception e)
                                {}
                                System.out.println("getOverDate7:" + overdate);
                                if (overdate > 0)
                                {
                                    //借书超期按固定天数扣分
                                    if (overdueScoresType == 0)
                                    {
                                        overdueScores = Math.abs(overdueScores) * overdate;
                                    }
                                    //借书超期按册扣分
                                    else if (overdate > 0)
                                    {
                                        overdueScores = overdueCopyScores;
                                    }

                                    //----------------借书超期按固定天数扣除的积分最大值------------
                                    if (overdueScoresType == 0 && overdueScores > overdue_max_scores && overdue_max_scores > 0)
                                    {
                                        overdueScores = overdue_max_scores;
                                    }
                                    overdueLimitScores = Math.abs(overdueLimitScores);
                                    //查询当天因为借书超期，扣除的积分是否大于最大限制
                                    Timestamp now = DateUtil.getCurrentCNTimestamp();
                                    String today = DateUtil.formatDate(now);
                                    String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" +
                                            today + "' and rdid = '" + rdbarno + "'";
                                    boolean isPass = true;
                                    String sumScores = DbUtil.sqlSELECT(con, sumSql);
                                    sumScores = sumScores.trim();
                                    int totalScores = 0;
                                    try
                                    {
                                        totalScores = Integer.parseInt(sumScores);
                                        totalScores = Math.abs(totalScores);
                                        if (totalScores >= overdueLimitScores && overdueLimitScores != 0)
                                        {
                                            isPass = false;
                                        }
                                    }
                                    catch (Exception e)
                                    {}
                                    //当天因为借书超期已经扣除积分大于最大限制，则不再从读者积分中扣除
                                    if (overdueScores > 0 && isPass)
                                    {
                                        //如果当前扣除超过限制积分，则只扣除限制积分
                                        if (overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores)
                                        {
                                            overdueScores = overdueLimitScores - totalScores;
                                        }
                                        String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
                                        int rdscore = 0;
                                        try
                                        {
                                            rdscore = Integer.parseInt(rdscoreStr);
                                        }
                                        catch (Exception e)
                                        {}
                                        //积分不足时只扣除剩余积分
                                        if (rdscore < overdueScores)
                                        {
                                            overdueScores = rdscore;
                                        }

                                        if (rdscore > 0)
                                        {
                                            //扣除读者积分
                                            String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                            if (!retStr3.equals("-1"))
                                            {
                                                //更新SQL语句日志
                                                LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
                                                String insertLogSql = "insert into integral_log (libcode, " +
                                                		"rdid, rdname, reader_flag, log_type, action_id," +
                                                		" scores, create_time, create_user, create_ip, content," +
                                                		" barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', " +
                                                		"1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "'," +
                                                				"'借书超期扣分，积分：" + (-overdueScores) + "','" + bookbarno + "')";
                                                DbUtil.sqlDML(con, insertLogSql);
                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                this.addMsg("JF", "借书超期扣分:" + overdueScores + "分");
                                                //如果积分扣完后剩余积分为0，并且“借书超期冻结权限天数”不为0，则读者被冻结
                                                if (overdueScores == rdscore && freezeDays > 0)
                                                {
                                                    String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
                                                    String count = DbUtil.sqlSELECT(con, countSql);
                                                    count = count.trim();
                                                    if (count.equals("0"))
                                                    {
                                                        //插入冻结表
                                                        DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
                                                    }
                                                    else
                                                    {
                                                        String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                        freezeEndDayStr = freezeEndDayStr.trim();
                                                        Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                        String todayStr = DateUtil.formatDate(todayTime);
                                                        if (freezeEndDayStr.length() != 0)
                                                        {
                                                            int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
                                                            if (isOverDate <= 0)
                                                            {
                                                                //更新冻结表
                                                                DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                            }
                                                            else
                                                            {
                                                                //更新冻结表
                                                                DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                            }
                                                        }
                                                    }

                                                    String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                    this.addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
                                                }
                                            }
                                        }
                                    }
                                    //如果冻结权限
                                    if (is_overdue_freeze == 1)
                                    {
                                        //借书超期按固定天数冻结
                                        int delay = 0;
                                        if (overdueScoresType == 0)
                                        {
                                            delay = overdue_freeze_days * overdate;
                                            //借书超期按天冻结---冻结天数最大值
                                            if (delay > 0)
                                            {
                                                if (overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days)
                                                {
                                                    delay = overdue_max_freeze_days;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            delay = overdue_copy_freeze_days;
                                        }

                                        //图书续借后进行冻结时，允许每天最大冻结天数
                                        if (delay > 0 && overdue_limit_freeze_days > 0)
                                        {
                                            String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
                                            int totalFreezedays = 0;
                                            try
                                            {
                                                if (totalFreezedaysStr.trim().equals(""))
                                                {
                                                    totalFreezedaysStr = "0";
                                                }
                                                totalFreezedays = Integer.parseInt(totalFreezedaysStr);
                                                if (totalFreezedays >= overdue_limit_freeze_days)
                                                {
                                                    delay = 0;
                                                }
                                                else if (totalFreezedays + delay > overdue_limit_freeze_days)
                                                {
                                                    delay = overdue_limit_freeze_days - totalFreezedays;
                                                }
                                            }
                                            catch (Exception e)
                                            {}
                                        }
                                        if (delay > 0)
                                        {
                                            String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                            freezeEndDayStr = freezeEndDayStr.trim();
                                            Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                            String todayStr = DateUtil.formatDate(todayTime);
                                            if (freezeEndDayStr.length() != 0)
                                            {
                                                int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
                                                if (isOverDate <= 0)
                                                {
                                                    //更新冻结表
                                                    DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'");
                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
                                                }
                                                else
                                                {
                                                    //更新冻结表
                                                    DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'");
                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
                                                }
                                            }
                                            else
                                            {
                                                //插入冻结表
                                                DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")");
                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
                                            }
                                            //插入冻结日志表
                                            String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
                                            DbUtil.sqlDML(con, tmpsql);

                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
                                            freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                            this.addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {}

                        java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
	                    sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + " + days + ") as returndate from loan_work where rdid=? and barcode=?";
	                    ps.close();
	                    ps = con.prepareStatement(sql);
	                    ps.setString(1, rdbarno);
	                    ps.setString(2, bookbarno);
	                    res = ps.executeQuery();
	                    if (res.next())
	                    {
	                        time = res.getTimestamp("returndate");
	                    }
	                    String dateTimeStr = getDelayDateStr(con, time, libCodeTmp);
	                    String sql1 = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "',"
	                        + " loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END "
	                        + " WHERE barcode = '" + bookbarno + "'"
	                        + " ]] insert into log_cir(logtype,libcode,userid,ipaddr,tablename,data2,data3,data4,regtime)"
	                        + " values('30003','" + us.getLibcode() + "','" + us.getLoginID() + "','" + ipAddr + "','','" +
	                        rdbarno + "','" + bookbarno + "','" + getCurLocal(con, bookbarno) + "',SYSDATE)";
	                    xmlString = DbUtil.batchDML(con, sql1);
	                    if (xmlString.indexOf("-1") == -1)
	                    {//表示执行成功了
	                        //日志批量执行的SQL语句
	                        LogForCirUtil.logCirSqlBatch(sql1);
	                        // 更新续借流通统计数据
	                        loanSta.incTotalRenewNum(con, bookbarno);
	                        String x = getreturndate(con, bookbarno);
	                        x = x.replaceFirst("-", "年");
	                        x = x.replaceFirst("-", "月");
	                        x = x + "日。";
	                        this.addMsg(0, "301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为" + x);
	                        con.commit();
	                    }
	                    else
	                    {
	                        con.rollback();
	                        this.addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
	                    }
                    }
                    catch (SQLException sqle)
                    {
                        System.out.println("全部续借操作失败，sqle=" + sqle);
                        try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle1)
                        {
                            System.out.println("全部续借操作失败，回滚失败：" + sqle1);
                        }
                        this.addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    }
                    catch (Exception e)
                    {
                        System.out.println("全部续借操作失败，e=" + e);
                        try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle)
                        {
                            System.out.println("全部续借操作失败，回滚失败：" + sqle);
                        }
                        this.addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");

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
                            System.out.println("全部续借操处理的时候，重置提交状态失败：" + e);
                        }
                    }
                }
                reader = getReaderInfo(con, rdbarno);			//	取得该用户的信息
                book = getBookInfo(con, bookbarno);				//	取得图书信息
                loanlist = getLoanList(con, rdbarno);			//	取得该用户的外借记录
            }
            else
            {
                success = 1;
                this.addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
            }
        }
        catch (SQLException sqe)
        {
            success = 1;
            this.addMsg("313", "查询失败， 因为 : " + sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {}
        }
        message=wrapMsg();
        try
        {
            String title = book.substring(book.indexOf("<TITLE>") + 7, book.indexOf("</TITLE>"));
            message = message.replaceAll("条码号\\[" + bookbarno + "\\]", title);
        }
        catch (Exception e)
        {}
        int pay = 1;
        //暂时将用户欠费金额定义在0.00上
        if (getReaderMoney(con, rdbarno) >= 0)
        {
            pay = 0;
        }
        xmlString = wrapReturn(success, message, reader, book, loanlist, "barcode", 3, pay);
        return xmlString;
    }
}
