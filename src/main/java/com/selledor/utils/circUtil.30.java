package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Holds per-call state: vMsg collects the messages returned by each call and must be non-null
 * before a return runs. sLibCode, sRegMan and sRetSite supply the library, the fee-log operator
 * and the return site.
 */
public final class circUtil {
    CircSign csSign;
    public UserSession us;
    private String loan_time;
    private String return_time;
    Vector vMsg;

    String sLibCode = "";
    String sRegMan = "";
    String sRetSite = "";

    public String returnBook_offLine(Connection con, String bookbarno, String returndate) {
        // Passes no operator id, so the return site rule below applies, and uses the current time
        // as the registration time.
        return returnBook_offLine(con, bookbarno, "", returndate,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    public String returnBook_offLine(Connection con, String bookbarno, String strOperatorId, String returndate,
            String regtime) {
        String rdbarno = "";
        String strReturnResult = "";
        // An empty barcode returns at once, without touching the database or clearing earlier
        // messages.
        if (bookbarno.length() == 0) {
            return wrapReturn(0, "", "", "", "", "barcode", 6, 0, returndate);
        }
        // Messages from any previous call on this instance are discarded here.
        vMsg.clear();
        boolean readerExist = false;
        PreparedStatement s = null;
        ResultSet res = null;
        try {
            String sql = "select rdid , barcode from loan_work where barcode = ?";
            s = con.prepareStatement(sql);
            s.setString(1, bookbarno);
            res = s.executeQuery();
            if (res.next()) {
                rdbarno = getUtil.getString(res, "rdid");
                readerExist = true;
            }
            if (readerExist) {
                //当脱机上传时，检查是否已还；如果没还则开始还书
                boolean isAutoSubmit = true;
                // The caller's auto-commit mode is saved and restored in the finally block. The
                // fee log, delete, holding update, logs and reservation dispatch are committed
                // together, or rolled back together on any exception.
                try {
                    isAutoSubmit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    //获取借书、还书时间
                    java.sql.Timestamp loandate = new java.sql.Timestamp(System.currentTimeMillis());
                    java.sql.Timestamp returndate2 = new java.sql.Timestamp(System.currentTimeMillis());
                    sql = "select loandate,returndate from loan_work where rdid=? and barcode=?";
                    // The first query's result set and statement are closed before reuse, since
                    // the outer finally closes only the last ones assigned.
                    res.close();
                    s.close();
                    s = con.prepareStatement(sql);
                    s.setString(1, rdbarno);
                    s.setString(2, bookbarno);
                    res = s.executeQuery();
                    if (res.next()) {
                        loandate = res.getTimestamp("loandate");
                        returndate2 = res.getTimestamp("returndate");
                    }
                    loan_time = (new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(loandate);
                    return_time = (new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(returndate2);

                    //财务信息记录
                    double money = getReturnFee(con, bookbarno, returndate);
                    if (money > 0d) {
                        //记录财务日志，包含借书日期及应还日期
                        Account.addCirFinLogReturnTime(con, rdbarno, "201", money, sRegMan, sLibCode, bookbarno, "", 0, loandate, returndate2, regtime);
                        us.log_cir(con, "30010", 0, rdbarno, bookbarno, String.valueOf(money), loan_time, return_time, regtime);
                    }
                    // Single quotes are doubled because the barcode is spliced into literal SQL
                    // text.
                    String sql1 = "DELETE FROM loan_work  WHERE barcode = '" + bookbarno.replace("'", "''") + "'";
                    String sql2 = "";
                    //如果传入了操作员，则根据操作员的工作站点操作
                    boolean isChanged = false;
                    String strOpDefSite = "";
                    // Site choice: a non-empty operator id uses that operator's default work site.
                    // With no operator id, sRetSite is used. An operator with no default site
                    // falls back to the original library and location, never to sRetSite.
                    if (strOperatorId != null && !strOperatorId.equals("")) {
                        strOpDefSite = getOpDefWorkSite(con, strOperatorId);
                        if (strOpDefSite != null && !strOpDefSite.equals("")) {
                            isChanged = true;
                        }
                    } else {
                        //未传入操作员时，使用还书站点
                        if (sRetSite != null && !sRetSite.equals("")) {
                            strOpDefSite = sRetSite;
                            isChanged = true;
                        }
                    }
                    if (isChanged) {
                        sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + escapeSql(sLibCode) + "' , curlocal = '" + escapeSql(strOpDefSite) +
                               "' WHERE barcode = '" + bookbarno.replace("'", "''") + "'";
                    } else {
                        sql2 = "UPDATE holding SET state = 2 ,  curlib = orglib, curlocal = orglocal WHERE barcode = '" + bookbarno.replace("'", "''") +
                               "'";
                    }
                    // Both statements go to batchDML as one string joined by "]]". A result of
                    // "-1" is reported as failure below.
                    strReturnResult = DbUtil.batchDML(con, (sql1 + "]]" + sql2));
                    LogForCirUtil.logCirSql(sql1);
                    LogForCirUtil.logCirSql(sql2);

                    us.log_cir(con, "30002", getReaderSign(con, csSign.getReturnState(), rdbarno), rdbarno, bookbarno, getCurLocal(con, bookbarno), loan_time, return_time, regtime);

                    if (strReturnResult.equals("-1")) {
                        addMsg("613", "图书条形码号[" + bookbarno + "]脱机还书处理失败！");
                    } else {
                        addMsg("610", "图书条形码号[" + bookbarno + "]脱机还书处理成功！");
                    }
                    //--查预约，自动分配
                    resUtil resutil = new resUtil();
                    if (resutil.autoDist(con, sLibCode, bookbarno) == 0) {
                        addMsg("RES", resutil.getLastMsg());
                    }
                    con.commit();
                } catch (SQLException sqle) {
                    addMsg("613", "图书条形码号[" + bookbarno + "]脱机还书处理失败！");
                    System.out.println("脱机上传流通时单本还书操作失败，sqle=" + sqle);
                    try {
                        con.rollback();
                    } catch (SQLException sqle1) {
                        System.out.println("脱机上传流通时单本还书操作失败，回滚失败：" + sqle1);
                    }

                } catch (Exception e) {
                    addMsg("613", "图书条形码号[" + bookbarno + "]脱机还书处理失败！");
                    System.out.println("脱机上传流通时单本还书操作失败，e=" + e);
                    try {
                        con.rollback();
                    } catch (SQLException sqle) {
                        System.out.println("脱机上传流通时单本还书操作失败，回滚失败：" + e);
                    }
                } finally {
                    try {
                        con.setAutoCommit(isAutoSubmit);
                        if (s != null) {
                            s.close();
                        }
                    } catch (Exception e) {
                        System.out.println("脱机上传流通时单本还书操处理的时候，重置提交状态失败：" + e);
                    }
                }

            } else {
                addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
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
            } catch (Exception e) {
            }
        }

        String message = "";
        String reader = "";
        String book = "";
        String loanlist = "";
        message = wrapMsg();
        return wrapReturn(0, message, reader, book, loanlist, "barcode", 6, 0, returndate);
    }

    /**
     * Doubles single quotes for SQL literals. Null stays null, and string concatenation then
     * writes the text null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
    *   计算图书的超期费用，供脱机还书处理
    */
    double getReturnFee(Connection con, String barcode, String rdate) {
        double money = 0;
        String rdid = "";
        String rdtype = "";
        String rdlib = "";
        String rdlibtype = "";
        String cirtype = "";
        String orglib = "";
        String orglocal = "";
        int loancount = 0;
        Timestamp returndate = null;
        Timestamp loandate = null;
        String temp_rdtype = "";
        boolean ret = true;
        PreparedStatement s = null;
        ResultSet res = null;
        try {
            String sql = "SELECT rdid,loandate , returndate FROM loan_work WHERE barcode = ?";
            s = con.prepareStatement(sql);
            s.setString(1, barcode);
            res = s.executeQuery();
            // No loan row means no fee. The 401 message is added to those returned to the caller.
            if (res.next()) {
                rdid = getUtil.getString(res, "rdid");
                returndate = res.getTimestamp("returndate");
                loandate = res.getTimestamp("loandate");
            } else {
                addMsg("401", "图书条形码号[" + barcode + "]的外借记录没有找到!");
                return money;
            }
            sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = ?";
            res.close();
            s.close();
            s = con.prepareStatement(sql);
            s.setString(1, rdid);
            res = s.executeQuery();
            if (res.next()) {
                rdtype = getUtil.getString(res, "rdtype");
                rdlib = getUtil.getString(res, "rdlib");
                rdlibtype = getUtil.getString(res, "rdlibtype");
            } else {
                addMsg("401", "读者证号[" + rdid + "]没有找到!");
                ret = false;
            }

            sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = ?";
            res.close();
            s.close();
            s = con.prepareStatement(sql);
            s.setString(1, barcode);
            res = s.executeQuery();
            if (res.next()) {
                cirtype = getUtil.getString(res, "cirtype");
                orglib = getUtil.getString(res, "orglib");
                orglocal = getUtil.getString(res, "orglocal");
            } else {
                addMsg("401", "图书条形码号[" + barcode + "]没有找到!");
                ret = false;
            }

            // A missing reader or holding leaves the fee at 0 and adds a 401 message instead of
            // failing.
            if (ret) {
                //-- 读者类型判断
                temp_rdtype = rdlibtype; //--外地类型
                // A reader from the holding's own library is charged by reader type. Any other
                // reader is charged by library type.
                if (orglib.equals(rdlib)) {
                    //--同一馆内读者
                    temp_rdtype = rdtype;
                }
                circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
                if (tempItem != null) {
                    money = calcReturnFee(con, tempItem, loandate, returndate, rdate, rdid);
                }
            }
        } catch (SQLException sqe) {
            addMsg("613", "查询失败， 因为 : " + sqe.toString());
            ret = false;
            money = 0;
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
        return money;
    }

    /**
    *       获取还书的超期天数
    */
    int getOverDate(Connection con, String libcode, Timestamp loandate, Timestamp returndate) {
        returndate = delayDate(con, libcode, returndate);
        int overdate = 0;
        GregorianCalendar gc = new GregorianCalendar();
        overdate = this.getDaysInRange(returndate, gc.getTime());
        //减去免费天数
        int freeDateNum = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            //应还日期
            String dateStr = format.format(returndate);
            //当前日期（sysdate）
            String freeDateNumstr = DbUtil.sqlSELECT(con,
                    "select count(distinct singledate) from delaydate where " + " libcode = '" + escapeSql(libcode) +
                    "' and singledate between " + "to_date('" + dateStr + "','YYYY-MM-DD') and sysdate");
            // A null, empty or "-1" result counts as zero free days, and so does a parse failure.
            if (!(freeDateNumstr==null) && !freeDateNumstr.equals("-1")&& !freeDateNumstr.equals("")) {
                freeDateNum = Integer.parseInt(freeDateNumstr);
            }
        } catch (Exception e) {
            freeDateNum = 0;
            System.out.println("获取延期日数异常："+e.getMessage());
        }
        overdate = overdate - freeDateNum;
        return overdate;
    }

    //计算截至闭馆时间的超期天数
    int closeLibraryGetOverDate(Connection con, String libcode, Timestamp loandate, Timestamp returndate,
            Timestamp closeLibraryDate) {
        returndate = delayDate(con, libcode, returndate);
        int overdate = 0;
        GregorianCalendar gc = new GregorianCalendar();
        overdate = this.getDaysInRange(returndate, closeLibraryDate);
        // 减去免费天数
        int freeDateNum = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            //应还日期
            String dateStr = format.format(returndate);
            //关闭图书馆时间
            String closeDateStr = format.format(closeLibraryDate);
            String freeDateNumstr = DbUtil.sqlSELECT(con,
                    "select count(distinct singledate) from delaydate where " + " libcode = '" + escapeSql(libcode) + "' and "
                            + "singledate between " + "to_date('" + dateStr + "','YYYY-MM-DD') and to_date('"
                            + closeDateStr + "','YYYY-MM-DD')");
            if (!(freeDateNumstr==null) && !freeDateNumstr.equals("-1")&& !freeDateNumstr.equals("")) {
                freeDateNum = Integer.parseInt(freeDateNumstr);
            }
        } catch (Exception e) {
            freeDateNum = 0;
            System.out.println("获取延期日数异常："+e.getMessage());
        }
        overdate = overdate - freeDateNum;
        return overdate;
    }



}
