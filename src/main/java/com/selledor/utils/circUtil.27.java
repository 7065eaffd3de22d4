package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

// This file shows one part of the circUtil class. This part handles the damaged-book return flow:
// it updates the loan and holding records, applies reader score and freeze penalties, and builds the result message.
// Members used here that are declared elsewhere in the class:
//   public void addMsg(String code, String message)
//   public static String getOtherLibraryReturnDesignatedSite(Connection con, String userLibcode)
//   boolean isAutoRegisterSelfLibcode(Connection con, String userLibcode)
//   public String getBookInfo(Connection con, String barcode)
//   void writeLog(Connection con, String logtype, String libcode, String userid, String sessionid, String tablename, String data2, String data3, String data4) throws SQLException
//   void writeLog(Connection con, String logtype, String libcode, String userid, String sessionid, String tablename, int data1, String data2, String data3, String data4) throws SQLException
//   public Map<String, Object> getInHoldByOrglocalListMap(Connection con, String libcode)
public final class circUtil {
    CircSign csSign;
    public UserSession us;
    int m_iOther;
    Vector vMsg;

    String sLibCode = "";
    String sRegMan = "";
    String userDefaultSite = "";

    //-------------------------------------------------------------------------
    // 图书破损处理
    //-------------------------------------------------------------------------
    public String DamageBook(Connection con, String bookbarno, String damage) {
        String rdbarno = "";
        String xmlString = "";
        String message = "";
        String reader = "";
        String book = "";
        String loanlist = "";
        vMsg.clear();
        ResultSet res = null;
        String sql;
        Statement s = null;
        boolean readerExist = false;
        String barcodeLiteral = String.valueOf(bookbarno).replace("'", "''");
        try {
            boolean ret = isBookReturnable(con, bookbarno);
            s = con.createStatement();
            sql = "select rdid , barcode from loan_work where barcode = '" + barcodeLiteral + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                rdbarno = getUtil.getString(res, "rdid");
                readerExist = true;
            }
            if (readerExist) {
                String rdlib = getRdlib(con, rdbarno);
                String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + barcodeLiteral + "'");
                String orglocal = DbUtil.sqlSELECT(con, "select orglocal from holding where barcode = '" + barcodeLiteral + "'");
                if (ret) {
                            boolean isAutoSubmit = true;
                            try {
                                isAutoSubmit = con.getAutoCommit();
                                con.setAutoCommit(false);

                                double overmoney = getReturnFee(con, bookbarno);   //超期罚款金额
                                double damagemoney = Double.parseDouble(damage);     //图书损坏赔偿金额

                                Timestamp loandate = new java.sql.Timestamp(System.currentTimeMillis());
                                Timestamp returndate = new java.sql.Timestamp(System.currentTimeMillis());
                                String title = "";  //记账时用

                                sql = "select l.loandate,l.returndate,b.title from loan_work l,holding h,biblios b where l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.rdid='" + rdbarno + "' and l.barcode='" + barcodeLiteral + "'";
                                res = s.executeQuery(sql);
                                if (res.next()) {
                                    loandate = res.getTimestamp("loandate");
                                    returndate = res.getTimestamp("returndate");
                                    title = res.getString("title");
                                }

                                String sql1 = "DELETE FROM loan_work  WHERE barcode = '" + barcodeLiteral + "'";

                                String sql2 = "";
                                //按还书馆藏地方式确定图书归还后的馆藏位置
                                if (m_iOther == 1) {
                                    if (us.getOutterlibreturnlocalway() == 0) {
                                        sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + barcodeLiteral + "'";
                                        if (this.userDefaultSite == null) {
                                            this.userDefaultSite = "";
                                        }
                                        userDefaultSite = userDefaultSite.trim();
                                        if (userDefaultSite.length() > 0) {
                                            sql2 = "UPDATE holding SET state = 2" +
                                                    " ,  curlib=(select libcode from p_local where localcode ='" + userDefaultSite + "')" +
                                                    ", curlocal = '" + userDefaultSite +
                                                    "' WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                        String designatedSite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
                                        designatedSite = designatedSite.trim();
                                        if (designatedSite.length() != 0) {
                                            sql2 = "UPDATE holding SET state = 2" +
                                                    " ,  curlib=(select libcode from p_local where localcode ='" + designatedSite + "')" +
                                                    " , curlocal = '" + designatedSite + "' WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                        //归还点
                                        String returnLibcodeLocal = (String)us.getReturnLocalMap().get(orglib);
                                        if (!StringUtils.isBlank(returnLibcodeLocal)&& !"".equals(returnLibcodeLocal)) {
                                            sql2 = "UPDATE holding SET state = 2" +
                                                    " ,  curlib=(select libcode from p_local where localcode ='" + returnLibcodeLocal + "')" +
                                                    " , curlocal = '" + returnLibcodeLocal + "' WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                    } else if (us.getOutterlibreturnlocalway() == 1) {
                                        userDefaultSite = userDefaultSite.trim();
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib=(select libcode from p_local where localcode ='" + userDefaultSite + "')" +
                                                " , curlocal ='" + userDefaultSite + "'" + " WHERE barcode = '" + barcodeLiteral + "'";
                                    } else if (us.getOutterlibreturnlocalway() == 2) {
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = '" + sLibCode + "' " +
                                                " , curlocal = orglocal " + " WHERE barcode = '" + barcodeLiteral + "'";
                                    }else if(us.getOutterlibreturnlocalway()==3){
                                        sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + barcodeLiteral + "'";
                                    }
                                    else {
                                        String designatedSite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
                                        designatedSite = designatedSite.trim();
                                        String opretsite = us.getOpretsite();
                                        String site="";
                                        if(opretsite != null && !"".equals(opretsite)){
                                            site = opretsite;
                                        }else if (designatedSite!=null && !"".equals(designatedSite)){
                                            site = designatedSite;
                                        }else{
                                            site = this.userDefaultSite;
                                        }
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = '" + sLibCode + "' " +
                                                " , curlocal = '" + site + "' " + " WHERE barcode = '" + barcodeLiteral + "'";
                                    }
                                } else if (m_iOther == 2) {
                                    if (us.getInnerlibreturnlocalway() == 0) {
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = orglib " + " , curlocal = orglocal " +
                                                " WHERE barcode = '" + barcodeLiteral + "'";
                                        //归还点
                                        if (this.userDefaultSite == null) {
                                            this.userDefaultSite = "";
                                        }
                                        userDefaultSite = userDefaultSite.trim();
                                        if (isAutoRegisterSelfLibcode(con, sLibCode) && userDefaultSite.length() != 0) {
                                            sql2 = "UPDATE holding SET state = 2" +
                                                    " ,  curlib=(select libcode from p_local where localcode ='" + userDefaultSite + "')" +
                                                    " , curlocal ='" + userDefaultSite +
                                                    "'" + " WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                        String returnLibcodeLocal = (String)us.getReturnLocalMap().get(orglib);
                                        if (!StringUtils.isBlank(returnLibcodeLocal)
                                                && !"".equals(returnLibcodeLocal)) {
                                            sql2 = "UPDATE holding SET state = 2" +
                                                    " ,  curlib=(select libcode from p_local where localcode ='" + returnLibcodeLocal + "')" +
                                                    " , curlocal = '" + returnLibcodeLocal + "' WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                    } else if (us.getInnerlibreturnlocalway() == 1) {
                                        userDefaultSite = userDefaultSite.trim();
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib=(select libcode from p_local where localcode ='" + userDefaultSite + "')" +
                                                " , curlocal ='" + userDefaultSite +
                                                "'" + " WHERE barcode = '" + barcodeLiteral + "'";
                                    } else if (us.getInnerlibreturnlocalway() == 2) {
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = '" + sLibCode + "' " +
                                                " , curlocal = orglocal " + " WHERE barcode = '" + barcodeLiteral + "'";
                                    }else if (us.getInnerlibreturnlocalway()==3){
                                        sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + barcodeLiteral + "'";
                                    }
                                    else {
                                        Map<String, Object> ihbolMap = getInHoldByOrglocalListMap(con,sLibCode);
                                        String site = userDefaultSite;
                                        if(ihbolMap.containsKey(orglocal)){
                                        	site = orglocal;
                                        }
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = '" + sLibCode + "' " +
                                                " , curlocal = '" + site + "' " + " WHERE barcode = '" + barcodeLiteral + "'";
                                    }
                                } else {
                                    if (us.getInnerlibreturnlocalway() == 0) {
                                        sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + barcodeLiteral + "'";
                                        //归还点
                                        if (this.userDefaultSite == null) {
                                            this.userDefaultSite = "";
                                        }
                                        userDefaultSite = userDefaultSite.trim();
                                        if (isAutoRegisterSelfLibcode(con, sLibCode) && userDefaultSite.length() != 0) {
                                            sql2 = "UPDATE holding SET curlib=(select libcode from p_local where localcode ='" + userDefaultSite + "'), " +
                                                    "curlocal='" + userDefaultSite + "', state = 2 " + "WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                        //归还点
                                        String returnLibcodeLocal = (String)us.getReturnLocalMap().get(orglib);
                                        if (!StringUtils.isBlank(returnLibcodeLocal)
                                                && !"".equals(returnLibcodeLocal)) {
                                            sql2 = "UPDATE holding SET state = 2" +
                                                    " ,  curlib=(select libcode from p_local where localcode ='" + returnLibcodeLocal + "')" +
                                                    " , curlocal = '" + returnLibcodeLocal + "' WHERE barcode = '" + barcodeLiteral + "'";
                                        }
                                    } else if (us.getInnerlibreturnlocalway() == 1) {
                                        userDefaultSite = userDefaultSite.trim();
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib=(select libcode from p_local where localcode ='" + userDefaultSite + "')" +
                                                " , curlocal ='" + userDefaultSite +
                                                "'" + " WHERE barcode = '" + barcodeLiteral + "'";
                                    } else if (us.getInnerlibreturnlocalway() == 2) {
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = '" + sLibCode + "' " +
                                                " , curlocal = orglocal " + " WHERE barcode = '" + barcodeLiteral + "'";
                                    } else if(us.getInnerlibreturnlocalway()==3){
                                    	sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + barcodeLiteral + "'";
                                    }else {
                                        Map<String, Object> ihbolMap = getInHoldByOrglocalListMap(con,sLibCode);
                                        String site = userDefaultSite;
                                        if(ihbolMap.containsKey(orglocal)){
                                        	site = orglocal;
                                        }
                                        sql2 = "UPDATE holding SET state = 2" +
                                                " ,  curlib = '" + sLibCode + "' " +
                                                " , curlocal = '" + site + "' " + " WHERE barcode = '" + barcodeLiteral + "'";
                                    }
                                }
                                xmlString = DbUtil.batchDML(con,sql1+"]]"+sql2);
                                LogForCirUtil.logCirSql(sql1);
                                LogForCirUtil.logCirSql(sql2);

                                writeLog(con, "30002", sLibCode, sRegMan, "", "",
                                        getReaderSign(con, csSign.getReturnState(), rdbarno), rdbarno, bookbarno,getCurLocal(con,bookbarno));
                                writeLog(con, "30005", sLibCode, sRegMan, "", "", rdbarno, bookbarno, "");

                                //图书损坏,扣分
                                try {
                                    boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                                    if (isUseScores) {
                                        String integralSql = "select damage_scores from p_integral where libcode = '" + rdlib + "'";
                                        String freezeDaysSql = "select freeze_days from p_integral where libcode = '" + rdlib + "'";
                                        String damageScoresStr = DbUtil.sqlSELECT(con, integralSql);
                                        String freezeDaysStr = DbUtil.sqlSELECT(con, freezeDaysSql);
                                        damageScoresStr = damageScoresStr.trim();
                                        freezeDaysStr = freezeDaysStr.trim();
                                        int damageScores = Integer.parseInt(damageScoresStr);
                                        int freezeDays = Integer.parseInt(freezeDaysStr);
                                        damageScores = Math.abs(damageScores);   //扣分时只允许输入正数

                                        String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
                                        int rdscore = 0;
                                        try {
                                            rdscore = Integer.parseInt(rdscoreStr);
                                        } catch (Exception e) {
                                        }

                                        //书籍扣的分数不能超过读者拥有的分数，如果超过，则最多只能扣除读者所有的分数
                                        if (rdscore < damageScores) {
                                            damageScores = rdscore;
                                        }

                                        if (damageScores > 0 && rdscore > 0) {
                                            String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + damageScores + " where rdid = '" + rdbarno + "'");

                                            if (!retStr3.equals("-1")) {//如果读者积分变换成功 ，记录读者积分日志表
                                                LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + damageScores + " where rdid = '" + rdbarno + "'");
                                                String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");

                                                String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '114', 0, " + (-damageScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书损坏扣分，积分：" + (-damageScores) + "','" + barcodeLiteral + "')";
                                                DbUtil.sqlDML(con, insertLogSql);
                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                            }

                                            if (damageScores == rdscore) {

                                                //读者积分为0,并且设置了冻结延期时间，则进行冻结
                                                if (freezeDays > 0) {
                                                    String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
                                                    String count = DbUtil.sqlSELECT(con, countSql);
                                                    count = count.trim();
                                                    if (count.equals("0")) { //读者不存在冻结延期
                                                        DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
                                                    } else {
                                                        DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                    }
                                                }
                                            }
                                            addMsg("JF", "借书损坏扣分:" + damageScores + "分");
                                        }
                                    }
                                } catch (Exception e) {

                                }

                                if (overmoney > 0) { //产生超期金额。
                                    addMsg("fin", "过期罚款金额:" + Arith.round(overmoney,2));

                                    Account.addCirFinLogTitle(con, rdbarno, "201", overmoney, sRegMan, sLibCode, bookbarno, "", 0,
                                            loandate, returndate, title);
                                    writeLog(con, "30010", sLibCode, sRegMan, "", "", rdbarno, bookbarno, String.valueOf(overmoney));
                                }

                                if (damagemoney > 0) {
                                    addMsg("fin", "图书损坏赔付金额:" + Arith.round(damagemoney,2));
                                    Account.addCirFinLogTitle(con, rdbarno, "202", damagemoney, sRegMan, sLibCode, bookbarno, "", 0,
                                            loandate, returndate, title);
                                    writeLog(con, "30011", sLibCode, sRegMan, "", "", rdbarno, bookbarno, String.valueOf(damagemoney));
                                }

                                addMsg("410", "图书条码号[" + bookbarno + "]损坏处理成功！");

                                //超期罚分处理
                                try {
                                    boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                                    if (isUseScores) {
                                        String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores," +
                                                "overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing " +
                                                "from p_integral where libcode = '" + rdlib + "'";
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

                                        //获取超期天数，采用图书所属馆的日期规则
                                        int overdate = getOverDate(con, orglib, loandate, returndate);
                                        System.out.println("getOverDate121:" + overdate);

                                        if (overdate > 0) {
                                            if (overdueScoresType == 0) {    //按天
                                                overdueScores = Math.abs(overdueScores) * overdate;
                                            } else {   //按次
                                                if (overdate > 0) { //有超期的情况下，才扣分
                                                    overdueScores = overdueCopyScores;
                                                }
                                            }
                                            overdueLimitScores = Math.abs(overdueLimitScores);

                                            //判断当天超期扣分是否已到上限
                                            Timestamp now = DateUtil.getCurrentCNTimestamp();
                                            String today = DateUtil.formatDate(now);
                                            String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                            boolean isPass = true;
                                            String sumScores = DbUtil.sqlSELECT(con, sumSql);
                                            sumScores = sumScores.trim();
                                            int totalScores = 0;
                                            try {
                                                totalScores = Integer.parseInt(sumScores);
                                                //读者操作完被扣分后,totalScores可能为负数，要改为绝对值进行比较
                                                totalScores = Math.abs(totalScores);
                                                if ((totalScores >= overdueLimitScores) && overdueLimitScores != 0) {
                                                    isPass = false;
                                                }
                                            } catch (Exception e) {
                                                isPass = true;
                                                totalScores = 0;
                                            }

                                            if (overdueScores > 0 && isPass) {
                                                if (overdueLimitScores > 0 && (overdueScores + totalScores) > overdueLimitScores) {
                                                    overdueScores = overdueLimitScores - totalScores;
                                                }

                                                //按天扣分时，扣分数不能超过单本最大扣分数
                                                if (overdueScoresType == 0) {
                                                    if (overdueScores > overdue_max_scores && overdue_max_scores > 0)
                                                        overdueScores = overdue_max_scores;
                                                }
                                                String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
                                                int rdscore = 0;
                                                try {
                                                    rdscore = Integer.parseInt(rdscoreStr);
                                                } catch (Exception e) {
                                                }

                                                //书籍扣的分数不能超过读者拥有的分数，如果超过，则最多只能扣除读者所有的分数
                                                if (rdscore < overdueScores) {
                                                    overdueScores = rdscore;
                                                }
                                                if (rdscore > 0) {
                                                    String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");

                                                    if (!retStr3.equals("-1")) {//如果读者积分变换成功 ，记录读者积分日志表
                                                        LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                        String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");

                                                        String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','" + barcodeLiteral + "')";
                                                        DbUtil.sqlDML(con, insertLogSql); //增加日志
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                        addMsg("JF", "借书超期扣分" + overdueScores + "分");
                                                        if (overdueScores == rdscore) {
                                                            if (freezeDays > 0) {
                                                                //读者积分为0,要冻结，首先查询reader_freesze_day是否存在该读者
                                                                String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
                                                                String count = DbUtil.sqlSELECT(con, countSql);
                                                                count = count.trim();
                                                                if (count.equals("0")) { //读者不存在冻结延期
                                                                    DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
                                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
                                                                } else {
                                                                    String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                                    freezeEndDayStr = freezeEndDayStr.trim();

                                                                    Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                                    String todayStr = DateUtil.formatDate(todayTime);
                                                                    if (freezeEndDayStr.length() != 0) {
                                                                        int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);

                                                                        if (isOverDate <= 0) { //读者还在冻结期间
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
                                            }

                                            //超期冻结
                                            if (is_overdue_freeze == 1) {
                                                boolean isdelay = true;
                                                if (is_zero_delay_freezing == 1) {//仅在读者积分为0时冻结延期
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
                                                    //计算延期天数
                                                    if (overdueScoresType == 0) { //按天
                                                        delay = overdue_freeze_days * overdate;
                                                        if (delay > 0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days) {
                                                            delay = overdue_max_freeze_days;
                                                        }
                                                    } else {
                                                        delay = overdue_copy_freeze_days;
                                                    }

                                                    if (delay > 0 && overdue_limit_freeze_days > 0) {
                                                        //判断总延期天数是不是已到上限
                                                        String sumFreezedaysSql = "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
                                                        String totalFreezedaysStr = DbUtil.sqlSELECT(con, sumFreezedaysSql);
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
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                    if (delay > 0) { //要延期
                                                        String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                        freezeEndDayStr = freezeEndDayStr.trim();
                                                        Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                        String todayStr = DateUtil.formatDate(todayTime);
                                                        if (freezeEndDayStr.length() != 0) {
                                                            int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);

                                                            if (isOverDate <= 0) { //读者还在冻结期间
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
                                                        String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
                                                        DbUtil.sqlDML(con, tmpsql);
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
                                                        freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                        addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }

                                //处理预约分配
                                resUtil resutil = new resUtil();
                                if (resutil.autoDist(con, sLibCode, bookbarno) == 0) { //无法分配处理
                                    addMsg("RES", resutil.getLastMsg());
                                }

                                con.commit();
                            } catch (SQLException sqle) {
                                System.out.println("损坏操作失败，sqle="+sqle);
                                try {
                                    con.rollback();
                                } catch (SQLException sqle2	) {
                                    System.out.println("损坏操作失败，回滚失败："+sqle2);
                                }
                            } catch (Exception e) {
                                System.out.println("损坏操作失败，e="+e);
                                try {
                                    con.rollback();
                                } catch (SQLException sqle2	) {
                                    System.out.println("损坏操作失败，回滚失败："+e);
                                }
                            } finally {
                                try {
                                    con.setAutoCommit(isAutoSubmit);
                                    if (s != null) {
                                        s.close();
                                    }
                                } catch (Exception e1) {
                                    System.out.println("损坏操处理的时候，重置提交状态失败："+e1);
                                }
                                
                            }
                }
                reader = getReaderInfo(con, rdbarno);
                loanlist = getLoanList(con, rdbarno);
            }else{
                addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
            }

        } catch (SQLException sqe) {
            addMsg("309", "查询失败， 因为 : " + sqe.toString());
        } finally {
            try {
                if (res != null) res.close();
                if (s != null) s.close();
            } catch (Exception e) {
            }
        }
        message = wrapMsg(con, rdbarno);
        book = getBookInfo(con, bookbarno);
        int pay = 1;
        if (getReaderMoney(con, rdbarno) >= 0) pay = 0;
        xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 5, pay);
        return xmlString;
    }
    //---------------------------DamageBook----------------------------
}
