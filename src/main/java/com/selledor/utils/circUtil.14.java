package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public final class circUtil {
    CircSign csSign;
    public UserSession us;

    int isrenewbook = 0;
    int isrenewok = 0;
    Vector vMsg;
    
    String sLibCode = "";
    String sRegMan = "";
    
    /**
     * 方法说明：转义SQL字符串常量中的单引号
     */
    private static String sqlEscape(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
    
    
    /**
     * 方法说明：续借图书
     * @return 返回应答XML串
     */
    String RenewBook(Connection con, String bookbarno)
    {
        String rdbarno = "";
        String xmlString = "";
        if (bookbarno.length() == 0)
        {
            xmlString = wrapReturn(0, "", "", "", "", "barcode", 3, 0);
            return xmlString;
        }
        
        String message = "";
        String reader = "";
        String book = "";
        String loanlist = "";
        
        vMsg.clear();

        Statement s = null;
        ResultSet res = null;
        boolean ret = true;
     
        try {
            //可能传过来的是以|分割的图书条码串
            if (bookbarno.indexOf("|") != -1)
            {
                String[] barary = bookbarno.split("\\|");
                
                //不需要续借的图书
                String norebook = "";
                //成功续借的图书
                String resucbook = "";
                String nobarbook = "";
                String acbarbook = "";

                for (int i=0; i<barary.length; i++)
                {
                    isrenewok = 0;
                    bookbarno = barary[i];
                    
                    if (((i + 1) % 50) == 0)
                    {
                        try{
                            con.close();
                            DbConnectionCache cp;//获取连接池实例
                            cp = DbConnectionCache.getInstance();
                            //从连接池中获取连接
                            con = cp.getConnection();
                        } catch (Exception e) {
                            System.out.println("The method RenewBook for class circUtil Throws Exception:" + e.toString());
                        }
                    }
                    
                    //1、判断是否能续借
                    ret = isBookRenewable(con, bookbarno);
                    
                    s = con.createStatement();
                    
                    //转义单引号，只有存在的外借记录才会继续处理
                    String sql = "select rdid , barcode from loan_work where barcode = '" + bookbarno.replace("'", "''") + "'";
                    res = s.executeQuery(sql);
                    
                    if (res.next())
                    {
                       rdbarno = getUtil.getString(res, "rdid");
                       String rdlib = getRdlib(con, rdbarno);            
                       //2、通过canRenew取得可续借天数
                       int days = canRenew(con, rdbarno, bookbarno);
                       
                       if (days < 0)
                       {
                          if (isrenewbook == 1)
                          {
                              break;
                          }else if (isrenewok != 1 && days < -1){                        
                            norebook += "【" + bookbarno + "】";
                          }
                       }
                       else if (days == 0)
                       {
                            norebook += "【" + bookbarno + "】";
                       }
                       else if (ret)
                       {                    
                            //如果可以续借就更新loan_work表
                            //以下必须是一个完整的complete操作,要么全执行，要么都不执行
                            
                            boolean isAutoSubmit = true;
                            
                            try{
                                
                                isAutoSubmit = con.getAutoCommit();
                                con.setAutoCommit(false);
                                
                                Timestamp loandate = new Timestamp(System.currentTimeMillis());
                                Timestamp returndate = new Timestamp(System.currentTimeMillis());
                                
                                sql = "select loandate,returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + sqlEscape(bookbarno) + "'";
                                res = s.executeQuery(sql);
                                if ( res.next() )
                                 {
                                     loandate = res.getTimestamp("loandate");
                                     returndate = res.getTimestamp("returndate");
                                 }
                                 
                                //判断是否超期能续借
                                if (getIsOverdateRenew(con,rdbarno) == 1)
                                {
                                    double money = getReturnFee(con,bookbarno);
                                    if (money > 0)
                                    {
                                        //把款票信息插入流通欠费表
                                        Account.addCirFinLogReturnTime(con,rdbarno,"201",money,sRegMan,sLibCode,bookbarno,"",0,loandate,returndate);
                                        
                                        /*写日志*/
                                        writeLog(con,"30010",sLibCode,sRegMan,""/*accessIP*/,""/*sessionID*/,rdbarno,bookbarno,String.valueOf(money));
                                    }
                                }
                                
                                
                                Timestamp time = new Timestamp(System.currentTimeMillis());
                                sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "+ days +") as returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + sqlEscape(bookbarno) + "'";
                                res = s.executeQuery(sql);
                                if ( res.next() )
                                {
                                    time = res.getTimestamp("returndate");
                                }
                                
                                //取得延期后的还书日期
                                String dateTimeStr = getDelayDateStr(con,time,us.getLibcode());
                                
                                String sql1 =
                                    "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "'," +
                                    " loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END " +
                                    " WHERE barcode = '" + sqlEscape(bookbarno) + "'";

                                xmlString = DbUtil.batchDML(con, sql1);
                
                                if (xmlString.matches("-1"))
                                {                
                                    System.out.println("续借操作失败：" + sql1);
                                    throw new SQLException("SQL语句有误！" + sql1);
                                }
                
                                if (xmlString.indexOf("-1") == -1) 
                                {
                                    //续借日志
                                    LogForCirUtil.logCirSql(sql1);
                                    
                                    String local_log = getCurLocal(con,bookbarno);
                 
                                    getreturndate(con,bookbarno);
                                    
                                    writeLog(con,"30003", sLibCode,sRegMan,""/*accessIP*/,""/*sessionID*/,getReaderSign(con,csSign.getRenewState(),rdbarno),rdbarno,bookbarno,local_log);
                
                                    /*续借加分；借书超期扣分：根据超期天数乘以超期分值来确定*/
                                    try {
                                        boolean isUseScores = ScoreUtil.isUseScores(con,rdbarno,bookbarno);
                                        if (isUseScores)
                                        {
                                            String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing,loan_limit_scores,loan_add_scores_type from p_integral where libcode = '" + rdlib + "'";
                                            String loanScoresStr = DbUtil.sqlSELECT(con,integralSql);
                                            loanScoresStr = loanScoresStr.trim();
                 
                                            String[] integralArray = StringUtil.getStringArray(loanScoresStr,"]]");
                                            
                                            /*超期积分*/
                                            int overdueScores = 0;
                                            /*超期积分下限*/
                                            int overdueLimitScores = 0;
                                            /*冻结时长*/
                                            int freezeDays = 0;
                                            /*超期积分计算类型，0按超期天数，1是固定值*/
                                            int overdueScoresType = 0;
                                             /*复本固定超期积分*/
                                            int overdueCopyScores = 0;
                                             /*续借积分*/
                                            int renewScores = 0;
                                            /*每天封顶积分*/
                                            int overdue_max_scores = 0;
                                            /*是否启用借书超期冻结*/
                                            int is_overdue_freeze = 0;
                                            /*续借超期冻结天数/天*/
                                            int overdue_freeze_days = 0;
                                            /*续借超期复本固定冻结天数/天*/
                                            int overdue_copy_freeze_days = 0;
                                             /*超期冻结封顶天数/天*/
                                            int overdue_max_freeze_days = 0;
                                             /*超期冻结下限天数/天*/
                                            int overdue_limit_freeze_days = 0;
                                            /*是否零积分均冻结*/
                                            int is_zero_delay_freezing = 0;
                                            
                                            /*新增加分阈值*/
                                            int loanLimitScores = 0;
                                            /*新增加分封顶方式*/
                                            int loanAddScoresType = 0;
                 
                                            if (integralArray.length == 15)
                                            {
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
                                                    renewScores = Integer.parseInt(integralArray[5]);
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
                                                try {
                                                    loanLimitScores = Integer.parseInt(integralArray[13]);
                                                } catch (Exception e) {}
                                                try {
                                                    loanAddScoresType = Integer.parseInt(integralArray[14]);
                                                } catch (Exception e) {}
                                            }
                                            
                                            /*续借加分*/
                                            if (renewScores > 0)
                                            {
                                                try {
                                                    Timestamp now = DateUtil.getCurrentCNTimestamp();
                                                    String today = DateUtil.formatDate(now);
                                                    String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                                    boolean isPass = true;
                                                        //每天封顶积分
                                                       if (loanLimitScores > 0 && loanAddScoresType == 1)
                                                        {
                                                           String sumScores = DbUtil.sqlSELECT(con,sumSql);
                                                           sumScores = sumScores.trim();
                                                           try {
                                                                int totalScores = Integer.parseInt(sumScores);
                                                                if ((totalScores + renewScores) > loanLimitScores)
                                                                {
                                                                    isPass = false;
                                                                }
                                                           } catch (Exception e) {}
                                                        }
                                                    
                                                    if (loanAddScoresType == 2)
                                                    {
                                                        String readerSql = "select rdtype, rdlibtype from reader where rdid ='" + rdbarno + "'";
                                                        String readerTypeStr = DbUtil.sqlSELECT(con,readerSql);
                                                        String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr,"]]");
                                                        int maxBorrowNumber = 0;
                                                        if (readerTypeArray.length >= 1)
                                                        {
                                                            String rdtype = readerTypeArray[0];
                                                            String rdlibtype = "";
                                                            if (readerTypeArray.length == 2)
                                                            {
                                                                rdlibtype = readerTypeArray[1];
                                                            }
                                                            /*优先取通用读者类型*/
                                                            boolean isFind = false;
                                                            /*判断读者类型的可借数量是否大于0，大于则使用读者类型的可借数量*/
                                                            String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='" + rdtype + "'";
                                                            String borrownumStr = DbUtil.sqlSELECT(con,rdtypeSql);
                                                            /*如果使用读者类型的可借数量，则比较可借册和可续借册，取大值*/
                                                            String[] borrownumArray = borrownumStr.split("]]");
                                                            int maxloanandsernum = 0;
                                                            
                                                            if (borrownumArray.length >= 1)
                                                            {
                                                                String borrowStr = borrownumArray[0];
                                                                String maxBorrowStr = "0";
                                                               
                                                                if (borrownumArray.length >= 2)
                                                                {
                                                                     maxBorrowStr = borrownumArray[1];
                                                                }
                                                                if (borrowStr == null) borrowStr = "";
                                                                borrowStr = borrowStr.trim();
                                                                if (borrowStr.length() == 0) borrowStr = "0";
                                                                if (maxBorrowStr == null) maxBorrowStr = "";
                                                                maxBorrowStr = maxBorrowStr.trim();
                                                                if (maxBorrowStr.length() == 0) maxBorrowStr = "0";
                                                                
                                                                 String maxloanandsernumStr = "0";//可借可续借上限
                                                                if(borrownumArray.length == 3)
                                                                {
                                                                    maxloanandsernumStr = borrownumArray[2];
                                                                }
                                                                
                                                                if(maxloanandsernumStr != null && !maxloanandsernumStr.trim().equals(""))
                                                                {
                                                                   maxloanandsernumStr = maxloanandsernumStr.trim();
                                                                   
                                                                }
                                                                else
                                                                {
                                                                    maxloanandsernumStr = "0";
                                                                }
                                                                
                                                                try {
                                                                    int borrowNumber = Integer.parseInt(borrowStr);
                                                                    /* 拿可借册到最大可借累计册*/
                                                                    maxBorrowNumber += borrowNumber;   
                                                                
                                                                
                                                                  //可借可续借册水平线
                                                                   maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
                                                                   if(maxloanandsernum > 0)
                                                                   {
                                                                        maxBorrowNumber = maxloanandsernum;
                                                                   }
                                                                   
                                                                } catch (Exception e) {}
                                                                try {
                                                                    int borrowNumber = Integer.parseInt(maxBorrowStr);
                                                                    /*如果有，就采用*/
                                                                    if (borrowNumber > 0)
                                                                    {
                                                                        isFind = true;
                                                                        maxBorrowNumber = borrowNumber;
                                                                        
                                                                        
                                                                       
                                                                       if(maxloanandsernum > 0 && maxloanandsernum > borrowNumber)
                                                                       {
                                                                             maxBorrowNumber = maxloanandsernum;
                                                                       }
                                                                       
                                                                    }
                                                                    
                                                                } catch (Exception e) {} 
                                                            }
                                                            
                                                            /*累加读者图书馆类型的可借数量*/
                                                            if (isFind == false && !rdlibtype.equals(""))
                                                            {
                                                                String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='" + rdlibtype + "'";
                                                                String libBorrownumStr = DbUtil.sqlSELECT(con,rdlibtypeSql);
                                                                String[] libBorrownumArray = libBorrownumStr.split("]]");
                                                                
                                                                if (libBorrownumArray.length >= 1)
                                                                {
                                                                    String borrowStr = libBorrownumArray[0];
                                                                    String maxBorrowStr = "0";
                                                                    if (libBorrownumArray.length >= 2)
                                                                    {
                                                                        maxBorrowStr = libBorrownumArray[1];
                                                                    }
                                                                    if (borrowStr == null) borrowStr = "";
                                                                    if (borrowStr.length() == 0) borrowStr = "0";
                                                                    if (maxBorrowStr == null) maxBorrowStr = "";
                                                                    if (maxBorrowStr.length() == 0) maxBorrowStr = "0";
                                                                    try {
                                                                        int borrowNumber = Integer.parseInt(borrowStr);
                                                                        /* 累计可借*/
                                                                        maxBorrowNumber += borrowNumber;
                                                                    } catch (Exception e) {}
                                                                }
                                                            }
                                                        }
                                                        
                                                        String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                                        String countStr = DbUtil.sqlSELECT(con,countSql);
                                                        countStr = countStr.trim();
                                                        int count = 0;
                                                        try {
                                                            count = Integer.parseInt(countStr);
                                                        } catch (Exception e) {}
                                                        if (count >= maxBorrowNumber)
                                                        {
                                                            isPass = false;
                                                        }
                                                    }
                                                    
                                                    if (isPass)
                                                    {
                                                            //加分
                                                            String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                                            if (!retStr3.equals("-1"))
                                                            {
                                                                LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                                            
                                                                String rdname = DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'");
                                                                String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '116', 0, " + renewScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','续借加分，积分：" + renewScores +"','" + sqlEscape(bookbarno) + "')";
                                                                DbUtil.sqlDML(con,insertLogSql);
                                                                
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                                addMsg("JF","续借加分:" + renewScores + "分");
                                                            }
                                                    }
                                                } catch (Exception e) {}
                                            }
                                            
                                            String orglib = DbUtil.sqlSELECT(con,"select orglib from holding where barcode = '" + sqlEscape(bookbarno) + "'");
                                            int overdate = getOverDate(con,orglib,loandate,returndate);
                                            System.out.println("getOverDate2:"+overdate);
                                            
                                            /*超期天数大于0时扣分*/
                                            if (overdate > 0)
                                            {
                                                if (overdueScoresType == 0)
                                                {
                                                    overdueScores = Math.abs(overdueScores) * overdate;
                                                }
                                                else if (overdate > 0)
                                                {
                                                    /*固定值，超期天数大于0，就取固定值*/
                                                    overdueScores = overdueCopyScores;
                                                }
                                                /*如果超期封顶积分大于0，超出积分限制*/
                                                if (overdueScoresType == 0)
                                                {
                                                    if (overdueScores > overdue_max_scores && overdue_max_scores > 0)
                                                    {
                                                        overdueScores = overdue_max_scores; 
                                                    }
                                                }
                                                
                                                /*将超期积分下限转换为正数*/
                                                overdueLimitScores = Math.abs(overdueLimitScores);
                                                
                                                Timestamp now = DateUtil.getCurrentCNTimestamp();
                                                String today = DateUtil.formatDate(now);
                                                
                                                String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                                boolean isPass = true;
                                                
                                                String sumScores = DbUtil.sqlSELECT(con,sumSql);
                                                sumScores = sumScores.trim();
                                                int totalScores = 0;
                                                try {
                                                    totalScores = Integer.parseInt(sumScores);
                                                    totalScores = Math.abs(totalScores);
                                                    if (totalScores >= overdueLimitScores && overdueLimitScores != 0)
                                                    {
                                                        isPass = false;
                                                    }
                                                } catch (Exception e) {}
                                                   
                                                /*扣除积分*/
                                                if (overdueScores > 0 && isPass)
                                                {
                                                    if (overdueLimitScores > 0)
                                                    {
                                                        if ((overdueScores + totalScores) > overdueLimitScores)
                                                        {
                                                            overdueScores = overdueLimitScores - totalScores;
                                                        }
                                                    }
                                                    
                                                    String rdscoreStr = DbUtil.sqlSELECT(con,"select rdscore from reader where rdid ='" + rdbarno + "'");
                                                    int rdscore = 0;
                                                    try {
                                                        rdscore = Integer.parseInt(rdscoreStr);
                                                    } catch (Exception e) {}
                                                    
                                                    if (rdscore < overdueScores) overdueScores = rdscore; 
                                            
                                                    //扣分操作
                                                    if (rdscore > 0)
                                                    {
                                                        String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                        if (!retStr3.equals("-1"))
                                                        {
                                                            LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                            String rdname = DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'");
                                                            String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) +"','" + sqlEscape(bookbarno) + "')";
                                                            DbUtil.sqlDML(con,insertLogSql);
                                                            
                                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                            addMsg("JF","借书超期扣分:" + overdueScores + "分");
                                                            
                                                            /*全部扣完后，执行冻结*/
                                                            if (overdueScores == rdscore && freezeDays > 0)
                                                            {
                                                               String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
                                                                String count = DbUtil.sqlSELECT(con,countSql);
                                                                count = count.trim();
                                                                if (count.equals("0"))
                                                                {
                                                                    DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
                                                                    
                                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
                                                                }
                                                                else
                                                                {
                                                                    String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                                    freezeEndDayStr = freezeEndDayStr.trim();
                                                                    Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                                    String todayStr = DateUtil.formatDate(todayTime);
                                                                    if (freezeEndDayStr.length() != 0)
                                                                    {
                                                                        int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
                                                                        if (isOverDate <= 0)
                                                                        {
                                                                            DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                            
                                                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                                        }
                                                                        else
                                                                        {
                                                                            DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                            
                                                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                                        }
                                                                    }
                                                                }
                                                            
                                                                String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                                addMsg("DJ","读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
                                                            }
                                                        }
                                                    }
                                                }
                                                        
                                                if (is_overdue_freeze == 1)
                                                {
                                                    boolean isdelay = true;
                                                    if (is_zero_delay_freezing == 1)
                                                    {
                                                        String rdscoreStr = DbUtil.sqlSELECT(con,"select rdscore from reader where rdid ='" + rdbarno + "'");
                                                        int rdscore = 0;
                                                        try {
                                                            rdscore = Integer.parseInt(rdscoreStr);
                                                        } catch (Exception e) {}
                                                        if (rdscore > 0) isdelay = false;
                                                    }
                                                    
                                                    if (isdelay)
                                                    {
                                                        int delay = 0;
                                                        if (overdueScoresType == 0)
                                                        {   
                                                            delay = overdue_freeze_days * overdate;
                                                            if (delay > 0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days)
                                                            {
                                                                delay = overdue_max_freeze_days;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            /*固定值，超期天数大于0，就取固定值*/
                                                            delay = overdue_copy_freeze_days;
                                                        }
                                                        
                                                        if (delay > 0 && overdue_limit_freeze_days > 0)
                                                        {
                                                            String totalFreezedaysStr = DbUtil.sqlSELECT(con,"select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
                                                            int totalFreezedays = 0;
                                                            try {
                                                                if (totalFreezedaysStr.trim().equals("")) totalFreezedaysStr = "0";
                                                                totalFreezedays = Integer.parseInt(totalFreezedaysStr);  
                                                                if (totalFreezedays >= overdue_limit_freeze_days)
                                                                {
                                                                    delay = 0; 
                                                                }
                                                                else if ((totalFreezedays + delay) > overdue_limit_freeze_days){
                                                                    delay = overdue_limit_freeze_days - totalFreezedays;
                                                                } 
                                                            } catch (Exception e) {}
                                                        }
                                                        
                                                        if (delay > 0)
                                                        {
                                                            String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                            freezeEndDayStr = freezeEndDayStr.trim();
                                                            Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                            String todayStr = DateUtil.formatDate(todayTime);
                                                            if (freezeEndDayStr.length() != 0)
                                                            {
                                                                int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
                                                                if (isOverDate <= 0)
                                                                {
                                                                    DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'");
                                                                    
                                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
                                                                }
                                                                else
                                                                {
                                                                    DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'");
                                                                    
                                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
                                                                }
                                                            }
                                                            else
                                                            {
                                                                DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")");
                                                                    
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
                                                            }
                                                            
                                                            String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
                                                            DbUtil.sqlDML(con,tmpsql);
                                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
                                                            freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                            addMsg("DJ","借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
                                                        }
                                                    }
                                                }
                                            }
                                            
                                        }
                                    } catch (Exception e) {}
                
                                    loanSta.incTotalRenewNum(con,bookbarno);
                                    resucbook += "【" + bookbarno + "】";

                                    //事务提交
                                    con.commit();
                                 }
                                 else {
                                    con.rollback();
                                    addMsg("313","图书条码号["+bookbarno+"]续借失败");
                                 }
                            } catch (SQLException sqle_1) {

                                addMsg("313","图书条码号["+bookbarno+"]续借失败，因为："+sqle_1.toString());
                                
                                System.out.println("续借操作失败sqle_1:"+sqle_1);
                                try {
                                    con.rollback();
                                } catch (SQLException sqle_2) {
                                    System.out.println("续借操作失败，回滚失败："+sqle_2);
                                }
                            } catch (Exception e) {
                                addMsg("313","图书条码号["+bookbarno+"]续借失败，因为："+e.toString());
                                
                                System.out.println("续借操作失败e:"+e);
                                try {
                                    con.rollback();
                                } catch (SQLException sqle_2) {
                                    System.out.println("续借操作失败，回滚失败："+sqle_2);
                                }
                            }finally{
                                //恢复提交状态
                                try {
                                    con.setAutoCommit(isAutoSubmit);
                                    if (s != null)
                                        s.close();
                                } catch(Exception e){
                                    System.out.println("续借操处理的时候，重置提交状态失败："+e);
                                }
                            }
                         }
                    }else {
                       
                       
                       addMsg("303","图书条码号["+bookbarno+"]无对应外借记录!");
                    }
                }
               
                reader = getReaderInfo(con,rdbarno);
                book = getBookInfo(con,bookbarno);
                loanlist = getLoanList(con,rdbarno);
                
                if (!resucbook.equals("")) {
                    addMsg("301","图书条码号" + resucbook + "续借处理成功！");
                }
                
                if (!norebook.equals("")) {
                    addMsg("903","图书条码号" + norebook + "不需要续借!");
                }
            } 
            else //单笔续借处理
            {
            //1、判断是否能续借
                ret = isBookRenewable(con, bookbarno);
                
                s = con.createStatement();
                //2、通过canRenew取得可续借天数

                //可续借天数
                int days = -1;
                
                //转义单引号，只有存在的外借记录才会继续处理
                String sql = "select rdid , barcode from loan_work where barcode = '" + bookbarno.replace("'", "''") + "'";
                res = s.executeQuery(sql);
                if (res.next())
                {
                    rdbarno = getUtil.getString(res, "rdid");
                    String rdlib = getRdlib(con, rdbarno);               
                    days = canRenew(con, rdbarno, bookbarno);
                    if (days < 0)
                    {
                        if (days < -1)
                            addMsg("903","图书条码号[" + bookbarno + "]不需要续借!");
                    }
                    else if (days == 0)
                    {
                        addMsg("903","图书条码号[" + bookbarno + "]不需要续借!");
                    }
                    else if (ret) 
                    {
                        //如果可以续借就更新loan_work表
                        //以下必须是一个完整的complete操作,要么全执行，要么都不执行
                        
                        boolean isAutoSubmit = true;
                        
                        try {
                            isAutoSubmit = con.getAutoCommit();
                            con.setAutoCommit(false);
                            
                            Timestamp loandate = new Timestamp(System.currentTimeMillis());
                            Timestamp returndate = new Timestamp(System.currentTimeMillis());
                            
                            sql = "select loandate,returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + sqlEscape(bookbarno) + "'";
                            res = s.executeQuery(sql);
                            if ( res.next() )
                             {
                                 loandate = res.getTimestamp("loandate");
                                 returndate = res.getTimestamp("returndate");
                             }
                             
                            //判断是否超期能续借
                            if (getIsOverdateRenew(con,rdbarno) == 1)
                            {
                                double money = getReturnFee(con,bookbarno);
                                if (money > 0)
                                {
                                    //把款票信息插入流通欠费表
                                    Account.addCirFinLogReturnTime(con,rdbarno,"201",money,sRegMan,sLibCode,bookbarno,"",0,loandate,returndate);
                                    
                                    /*写日志*/
                                    writeLog(con,"30010",sLibCode,sRegMan,""/*accessIP*/,""/*sessionID*/,rdbarno,bookbarno,String.valueOf(money));
                                }
                            }
                            
                            
                            Timestamp time = new Timestamp(System.currentTimeMillis());
                            sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "+ days +") as returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + sqlEscape(bookbarno) + "'";
                            res = s.executeQuery(sql);
                            if ( res.next() )
                            {
                                time = res.getTimestamp("returndate");
                            }
                            
                            //取得延期后的还书日期
                            String dateTimeStr = getDelayDateStr(con,time,us.getLibcode());
                           
                            String sql1 =
                                "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "'," +
                                " loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END " +
                                " WHERE barcode = '" + sqlEscape(bookbarno) + "'";
                            
                            xmlString = DbUtil.batchDML(con, sql1);
    
                            if (xmlString.matches("-1"))
                            {                
                                System.out.println("续借处理失败：" + sql1);
                                throw new SQLException("SQL语句有误！" + sql1);
                            }
    
                            if (xmlString.indexOf("-1") == -1) 
                            {
                                //续借日志
                                LogForCirUtil.logCirSql(sql1);
                                String local_log = getCurLocal(con,bookbarno);
                 
                                getreturndate(con,bookbarno);
                                                
                                /*写日志*/
                               writeLog(con,"30003", sLibCode,sRegMan, ""/*accessIP*/,""/*sessionID*/,getReaderSign(con,csSign.getRenewState(),rdbarno),rdbarno,bookbarno,local_log);
                                
                                /*续借加分*/
                                try {
                                    boolean isUseScores = ScoreUtil.isUseScores(con,rdbarno,bookbarno);
                                    if (isUseScores)
                                    {
                                        String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,loan_limit_scores,loan_add_scores_type from p_integral where libcode = '" + rdlib + "'";
                                        String loanScoresStr = DbUtil.sqlSELECT(con,integralSql);
                                        loanScoresStr = loanScoresStr.trim();
                 
                                        String[] integralArray = StringUtil.getStringArray(loanScoresStr,"]]");
                                        
                                        /*超期积分*/
                                        int overdueScores = 0;
                                        /*超期积分下限*/
                                        int overdueLimitScores = 0;
                                        /*冻结时长*/
                                        int freezeDays = 0;
                                        /*超期积分计算类型，0按超期天数，1是固定值*/
                                        int overdueScoresType = 0;
                                         /*复本固定超期积分*/
                                        int overdueCopyScores = 0;
                                         /*续借积分*/
                                        int renewScores = 0;
                                        /*每天封顶积分*/
                                        int overdue_max_scores = 0;
                                        /*是否启用借书超期冻结*/
                                        int is_overdue_freeze = 0;
                                        /*续借超期冻结天数/天*/
                                        int overdue_freeze_days = 0;
                                        /*续借超期复本固定冻结天数/天*/
                                        int overdue_copy_freeze_days = 0;
                                         /*超期冻结封顶天数/天*/
                                        int overdue_max_freeze_days = 0;
                                         /*超期冻结下限天数/天*/
                                        int overdue_limit_freeze_days = 0;
                                        
                                        /*新增加分阈值*/
                                        int loanLimitScores = 0;
                                        /*新增加分封顶方式*/
                                        int loanAddScoresType = 0;
                 
                                        if (integralArray.length == 14)
                                        {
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
                                                renewScores = Integer.parseInt(integralArray[5]);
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
                                                loanLimitScores = Integer.parseInt(integralArray[12]);
                                            } catch (Exception e) {}
                                            try {
                                                loanAddScoresType = Integer.parseInt(integralArray[13]);
                                            } catch (Exception e) {}
                                        }
                                        
                                        /*续借加分*/
                                        if (renewScores > 0)
                                        {              
                                            
                                            try {
                                                Timestamp now = DateUtil.getCurrentCNTimestamp();
                                                String today = DateUtil.formatDate(now);
                                                String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                                boolean isPass = true;
                                                    //每天封顶积分
                                                   if (loanLimitScores > 0 && loanAddScoresType == 1)
                                                   {
                                                       String sumScores = DbUtil.sqlSELECT(con,sumSql);
                                                       sumScores = sumScores.trim();
                                                       try {
                                                            int totalScores = Integer.parseInt(sumScores);
                                                            if ((totalScores + renewScores) > loanLimitScores)
                                                            {
                                                                isPass = false;
                                                            }
                                                       } catch (Exception e) {}
                                                    }
                                                    
                                                if (loanAddScoresType == 2)
                                                {
                                                    String readerSql = "select rdtype, rdlibtype from reader where rdid ='" + rdbarno + "'";
                                                    String readerTypeStr = DbUtil.sqlSELECT(con,readerSql);
                                                    String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr,"]]");
                                                    int maxBorrowNumber = 0;
                                                    if (readerTypeArray.length >= 1)
                                                    {
                                                        String rdtype = readerTypeArray[0];
                                                        String rdlibtype = "";
                                                        if (readerTypeArray.length == 2)
                                                        {
                                                            rdlibtype = readerTypeArray[1];
                                                        }
                                                        /*优先取通用读者类型*/
                                                        boolean isFind = false;
                                                        /*判断读者类型的可借数量是否大于0，大于则使用读者类型的可借数量*/
                                                        String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='" + rdtype + "'";
                                                        String borrownumStr = DbUtil.sqlSELECT(con,rdtypeSql);
                                                        String[] borrownumArray = borrownumStr.split("]]");
                                                        int maxloanandsernum = 0;
                                                        
                                                        if (borrownumArray.length >= 1)
                                                        {
                                                            String borrowStr = borrownumArray[0];
                                                            String maxBorrowStr = "0";
                                                           
                                                            if (borrownumArray.length >= 2)
                                                            {
                                                                 maxBorrowStr = borrownumArray[1];
                                                            }
                                                            if (borrowStr == null) borrowStr = "";
                                                            borrowStr = borrowStr.trim();
                                                            if (borrowStr.length() == 0) borrowStr = "0";
                                                            if (maxBorrowStr == null) maxBorrowStr = "";
                                                            maxBorrowStr = maxBorrowStr.trim();
                                                            if (maxBorrowStr.length() == 0) maxBorrowStr = "0";
                                                            
                                                            //可借可续借上限
                                                            String maxloanandsernumStr = "0";
                                                            if(borrownumArray.length == 3)
                                                            {
                                                                maxloanandsernumStr = borrownumArray[2];
                                                            }
                                                            
                                                            if(maxloanandsernumStr != null && !maxloanandsernumStr.trim().equals(""))
                                                            {
                                                               maxloanandsernumStr = maxloanandsernumStr.trim();
                                                               
                                                            }
                                                            else
                                                            {
                                                                maxloanandsernumStr = "0";
                                                            }
                                                            
                                                            
                                                            try {
                                                                int borrowNumber = Integer.parseInt(borrowStr);
                                                                /* 拿可借册到最大可借累计册*/
                                                                maxBorrowNumber += borrowNumber;   
                                                            
                                                            maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
                                                            if(maxloanandsernum > 0)
                                                            {
                                                                maxBorrowNumber = maxloanandsernum;
                                                            }
                                                                
                                                                  
                                                                
                                                            } catch (Exception e) {}
                                                            
                                                            
                                                            
                                                            try {
                                                                int borrowNumber = Integer.parseInt(maxBorrowStr);
                                                                /*如果有，就采用*/
                                                                if (borrowNumber > 0)
                                                                {
                                                                    isFind = true;
                                                                    maxBorrowNumber = borrowNumber;
                                                                    
                                                                    if(maxloanandsernum > 0 && maxloanandsernum > borrowNumber)
                                                                    {
                                                                        maxBorrowNumber = maxloanandsernum;
                                                                    }
                                                                    
                                                                }
                                                                
                                                            } catch (Exception e) {} 
                                                        }
                                                        
                                                        /*累加读者图书馆类型的可借数量*/
                                                        if (isFind == false && !rdlibtype.equals(""))
                                                        {
                                                            String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='" + rdlibtype + "'";
                                                            String libBorrownumStr = DbUtil.sqlSELECT(con,rdlibtypeSql);
                                                            String[] libBorrownumArray = libBorrownumStr.split("]]");
                                                            
                                                            if (libBorrownumArray.length >= 1)
                                                            {
                                                                String borrowStr = libBorrownumArray[0];
                                                                String maxBorrowStr = "0";
                                                                if (libBorrownumArray.length >= 2)
                                                                {
                                                                    maxBorrowStr = libBorrownumArray[1];
                                                                }
                                                                if (borrowStr == null) borrowStr = "";
                                                                if (borrowStr.length() == 0) borrowStr = "0";
                                                                if (maxBorrowStr == null) maxBorrowStr = "";
                                                                if (maxBorrowStr.length() == 0) maxBorrowStr = "0";
                                                                try {
                                                                    int borrowNumber = Integer.parseInt(borrowStr);
                                                                    /* 累计可借*/
                                                                    maxBorrowNumber += borrowNumber;
                                                                } catch (Exception e) {}
                                                            }
                                                        }
                                                    }
                                                        
                                                    String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                                    String countStr = DbUtil.sqlSELECT(con,countSql);
                                                    countStr = countStr.trim();
                                                    int count = 0;
                                                    try {
                                                        count = Integer.parseInt(countStr);
                                                    } catch (Exception e) {}
                                                    if (count >= maxBorrowNumber)
                                                    {
                                                        isPass = false;
                                                    }
                                                }
                                                    
                                                if (isPass)
                                                {
                                                    //加分
                                                    String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                                    if (!retStr3.equals("-1"))                            
                                                    {
                                                        LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                                        String rdname = DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'");
                                                        String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '116', 0, " + renewScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','续借加分，积分：" + renewScores +"','" + sqlEscape(bookbarno) + "')";
                                                        DbUtil.sqlDML(con,insertLogSql);
                                                        
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                        addMsg("JF","续借加分:" + renewScores + "分");
                                                    }
                                                }
                                            } catch (Exception e) {}
                                        }
                    
                                        String orglib = DbUtil.sqlSELECT(con,"select orglib from holding where barcode = '" + sqlEscape(bookbarno) + "'");

                                        int overdate = getOverDate(con,orglib,loandate,returndate);
                                            
                                        System.out.println("getOverDate3:"+overdate);
                                                
                                        /*超期天数大于0时扣分*/
                                        if (overdate > 0)
                                        {
                                            if (overdueScoresType == 0)
                                            {
                                                overdueScores = Math.abs(overdueScores) * overdate;
                                            }
                                            else if (overdate > 0)
                                            {
                                                /*固定值，超期天数大于0，就取固定值*/
                                                overdueScores = overdueCopyScores;
                                            }
                                            /*如果超期封顶积分大于0，超出积分限制*/
                                            if (overdueScoresType == 0)
                                            {
                                                if (overdueScores > overdue_max_scores && overdue_max_scores > 0)
                                                {
                                                    overdueScores = overdue_max_scores; 
                                                }
                                            }
                                                    
                                            /*将超期积分下限转换为正数*/
                                            overdueLimitScores = Math.abs(overdueLimitScores);
                                                    
                                            Timestamp now = DateUtil.getCurrentCNTimestamp();
                                            String today = DateUtil.formatDate(now);
                                            String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                            boolean isPass = true;
                                                    
                                            String sumScores = DbUtil.sqlSELECT(con,sumSql);
                                            sumScores = sumScores.trim();
                                            int totalScores = 0;
                                            try {
                                                totalScores = Integer.parseInt(sumScores);
                                                totalScores = Math.abs(totalScores);
                                                if (totalScores >= overdueLimitScores && overdueLimitScores != 0)
                                                {
                                                    isPass = false;
                                                }
                                            } catch (Exception e) {}
                                                       
                                            /*扣除积分*/
                                            if (overdueScores > 0 && isPass)
                                            {
                                                if (overdueLimitScores > 0)
                                                {
                                                    if ((overdueScores + totalScores) > overdueLimitScores)
                                                    {
                                                        overdueScores = overdueLimitScores - totalScores;
                                                    }
                                                }
                                                
                                                String rdscoreStr = DbUtil.sqlSELECT(con,"select rdscore from reader where rdid ='" + rdbarno + "'");
                                                int rdscore = 0;
                                                try {
                                                    rdscore = Integer.parseInt(rdscoreStr);
                                                } catch (Exception e) {}
                                               
                                                if (rdscore < overdueScores) overdueScores = rdscore; 
                                            
                                                //扣分操作
                                                if (rdscore > 0)
                                                {
                                                    String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                    if (!retStr3.equals("-1"))                            
                                                    {
                                                        LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                        String rdname = DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'");
                                                        String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) +"','" + sqlEscape(bookbarno) + "')";
                                                        DbUtil.sqlDML(con,insertLogSql);
                                                            
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                        addMsg("JF","借书超期扣分:" + overdueScores + "分");
                                                            
                                                        /*全部扣完后，执行冻结*/
                                                        if (overdueScores == rdscore && freezeDays > 0)
                                                        {
                                                           String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
                                                            String count = DbUtil.sqlSELECT(con,countSql);
                                                            count = count.trim();
                                                            if (count.equals("0"))
                                                            {
                                                                DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
                                                                    
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
                                                            }
                                                            else
                                                            {
                                                                String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                                freezeEndDayStr = freezeEndDayStr.trim();
                                                                Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                                String todayStr = DateUtil.formatDate(todayTime);
                                                                if (freezeEndDayStr.length() != 0)
                                                                {
                                                                    int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
                                                                    if (isOverDate <= 0)
                                                                    {
                                                                        DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                        
                                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                                    }
                                                                    else
                                                                    {
                                                                        DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                        
                                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                                    }
                                                                }
                                                            }
                                                        
                                                            String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                            addMsg("DJ","读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
                                                        }
                                                    }
                                                }
                                            }
                                                    
                                            if (is_overdue_freeze == 1)
                                            {
                                                    int delay = 0;
                                                    if (overdueScoresType == 0)
                                                    {   
                                                        delay = overdue_freeze_days * overdate;
                                                        if (delay > 0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days)
                                                        {
                                                            delay = overdue_max_freeze_days;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        /*固定值，超期天数大于0，就取固定值*/
                                                        delay = overdue_copy_freeze_days;
                                                    }
                                                        
                                                    if (delay > 0 && overdue_limit_freeze_days > 0)
                                                    {
                                                        String totalFreezedaysStr = DbUtil.sqlSELECT(con,"select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
                                                        int totalFreezedays = 0;
                                                        try {
                                                            if (totalFreezedaysStr.trim().equals("")) totalFreezedaysStr = "0";
                                                            totalFreezedays = Integer.parseInt(totalFreezedaysStr);  
                                                            if (totalFreezedays >= overdue_limit_freeze_days)
                                                            {
                                                                delay = 0; 
                                                            }
                                                            else if ((totalFreezedays + delay) > overdue_limit_freeze_days){
                                                                delay = overdue_limit_freeze_days - totalFreezedays;
                                                            } 
                                                        } catch (Exception e) {}
                                                    }
                                                        
                                                    if (delay > 0)
                                                    {
                                                        String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                        freezeEndDayStr = freezeEndDayStr.trim();
                                                        Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                        String todayStr = DateUtil.formatDate(todayTime);
                                                        if (freezeEndDayStr.length() != 0)
                                                        {
                                                            int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
                                                            if (isOverDate <= 0)
                                                            {
                                                                DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'");
                                                                    
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
                                                            }
                                                            else
                                                            {
                                                                DbUtil.sqlDML(con,"update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'");
                                                                    
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
                                                            }
                                                        }
                                                        else
                                                        {
                                                            DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")");
                                                                
                                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
                                                        }
                                                  
                                                        String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
                                                        DbUtil.sqlDML(con,tmpsql);
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
                                                        freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                        addMsg("DJ","借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
                                                    }
                                                }
                                        }
                                                
                                    }
                                } catch (Exception e) {}
                
                                loanSta.incTotalRenewNum(con,bookbarno);
                            
                                addMsg("301","图书条码号[" + bookbarno + "]续借处理成功！");
                                
                                //事务提交
                                con.commit();
                                
                            }
                            else
                            {
                                con.rollback();
                                addMsg("313","图书条码号[" + bookbarno + "]续借失败。");
                            }
                        }catch (SQLException sqle_1) {
                            
                            addMsg("313","图书条码号["+bookbarno+"]续借失败，因为："+sqle_1.toString());
                            System.out.println("续借操作失败sqle_1:"+sqle_1);
                            try {
                                con.rollback();
                            } catch (SQLException sqle_2) {
                                System.out.println("续借操作失败，回滚失败："+sqle_2);
                            } 
                        }catch(Exception exc){
                            
                            addMsg("313","图书条码号["+bookbarno+"]续借失败，因为："+exc.toString());
                            System.out.println("续借操作失败e:"+exc);
                            try {
                                con.rollback();
                            } catch (SQLException exc2) {
                                System.out.println("续借操作失败，回滚失败："+exc2);
                            }
                        }finally{
                            //恢复提交状态
                            try {
                                con.setAutoCommit(isAutoSubmit);
                                if (s != null)
                                    s.close();
                            } catch(Exception exc1){
                                System.out.println("续借操处理的时候，重置提交状态失败："+exc1);
                            }
                        }
                    }
                    
                    reader = getReaderInfo(con,rdbarno);
                    book = getBookInfo(con,bookbarno);
                    
                    loanlist = getLoanList(con,rdbarno);
                }else {
                    addMsg("303","图书条码号["+bookbarno+"]无对应外借记录!");
                }
            }
        } catch (SQLException sqe) {
            
            addMsg("313","查询失败， 因为 : "+sqe.toString()); 
            
        } finally {
            try {
                if (res != null)
                    res.close();
                if (s != null)
                    s.close();
            } catch (Exception e) {}

        }
        
        message = wrapMsg(con, rdbarno);
        
        int pay = 1;
        
        if (getReaderMoney(con,rdbarno) >= 0)
            pay = 0;
        
        if (isNotLoanPay(con,sLibCode))
            pay = 0;
           
        xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 3, pay);
        
        return xmlString;
    }
    
}
