package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Renewal checks for circulation. Each refusal queues a code and text through addMsg. The two int
 * fields are set to 1 on refusal, and nothing in the code here sets them back to 0.
 */
public final class circUtil {

    int isrenewbook = 0;
    int isrenewok = 0;

    /**
     * True only when the barcode exists in holding, has a loan record, and resUtil.canRenew allows
     * renewing. The early returns still pass through finally, so the statement is closed.
     */
    boolean isBookWebRenewable(Connection con, String bookbarno) {
        boolean ret = true;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            // Doubling single quotes keeps the value inside the SQL literal. A null barcode
            // becomes the text "null" through String.valueOf.
            String sql = "SELECT barcode,state,cirtype,orglocal,orglib  FROM holding WHERE barcode ='" + String.valueOf(bookbarno).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                int state = getUtil.getInt(res, "state");
                String ciretype = getUtil.getString(res, "cirtype");
                String orglib = getUtil.getString(res, "orglib");
                String orglocal = getUtil.getString(res, "orglocal");
                if (!(hasLoanRecord(con, bookbarno))) {
                    addMsg("313", "条码[" + bookbarno + "]无对应外借记录，不能续借！");
                    return false;
                }
                resUtil resutil = new resUtil();
                if (!resutil.canRenew(con, orglib, bookbarno)) {
                    addMsg("RES", "该图书有人预约，根据规则不能续借!");
                    return false;
                }

            } else {
                addMsg("302", "条码[" + bookbarno + "]没有找到!");
                ret = false;
            }

        } catch (SQLException sqe) {
            addMsg("313", "查询失败， 因为 : " + sqe.toString());
            ret = false;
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
        return ret;
    }

    /**
     * Allows renewal when there is no earlier loan or renew time, or when no waiting period is set
     * (below 1). Otherwise at least cannotRenewDate days must lie between now and the last action;
     * for example, with 7 and an action 5 days ago this returns false.
     */
    boolean isCanRenew(Date lastHandleTime, int cannotRenewDate) {
        if (lastHandleTime == null || cannotRenewDate < 1) {
            return true;
        }
        GregorianCalendar calNow = new GregorianCalendar();
        calNow.setTime(new Date());
        GregorianCalendar lastHandleTimeC = new GregorianCalendar();
        lastHandleTimeC.setTime(lastHandleTime);
        if (getIntervalDays(calNow, lastHandleTimeC) >= cannotRenewDate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the granted days, or -1 on refusal. Lookups keep running after a failure, so several
     * messages can be queued. The rule checks run only while ret is still true.
     */
    int canRenew(Connection con, String rdid, String barcode) {
        int days = 0;
        String rdtype = "";
        String rdlib = "";
        String rdlibtype = "";
        String cirtype = "";
        String orglib = "";
        String orglocal = "";
        int loancount = 0;
        Timestamp returndate = null;
        String temp_rdtype = "";
        boolean ret = true;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '" + String.valueOf(rdid).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                rdtype = getUtil.getString(res, "rdtype");
                rdlib = getUtil.getString(res, "rdlib");
                rdlibtype = getUtil.getString(res, "rdlibtype");
            } else {
                addMsg("401", "读者[" + rdid + "]没有找到!");
                isrenewbook = 1;
                days = -1;
                ret = false;
            }
            sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = '" + String.valueOf(barcode).replace("'", "''") + "'";
            // Running a new query on the same Statement closes its previous ResultSet under JDBC,
            // so the earlier res is not closed by hand.
            res = s.executeQuery(sql);
            if (res.next()) {
                cirtype = getUtil.getString(res, "cirtype");
                orglib = getUtil.getString(res, "orglib");
                orglocal = getUtil.getString(res, "orglocal");
            } else {
                addMsg("401", "图书条码号[" + barcode + "]没有找到!");
                isrenewok = 1;
                days = -1;
                ret = false;
            }
            // A null returndate is replaced by the database's SYSDATE, so an open loan counts as
            // due now. Only the first loan_work row for the barcode is read.
            sql = "SELECT loancount,CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end returndate FROM loan_work WHERE barcode = '" + String.valueOf(barcode).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                loancount = getUtil.getInt(res, "loancount");
                returndate = res.getTimestamp("returndate");
            } else {
                addMsg("401", "图书条码[" + barcode + "]的外借记录没有找到!");
                days = -1;
                isrenewok = 1;
                ret = false;
            }
            /*判读读者类型是否禁止逾期续借*/
            boolean isFobiddenOverDelayRenew = false;
            if (isForbidOverdateRenewgetOverdateBorrow(con, rdid)) {
                isFobiddenOverDelayRenew = true;
            }
            if (isFobiddenOverDelayRenew) {
                returndate = delayDate(con, orglib, returndate);
                // Formatting today and parsing it back gives today at 00:00. A book due at any
                // time today is therefore not before it and is not counted as overdue.
                if (returndate.before(getUtil.parseDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "yyyy-MM-dd"))) {
                    //逾期不允许续借
                    addMsg("404", "图书条码[" + barcode + "]已经过期，不可续借!");
                    days = -1;
                    ret = false;
                }
            }

            /**
             * 判断读者状态
             */
            if (!isReaderRenewable(con, rdid)) {
                days = -1;
                ret = false;
            }

            if (ret) {
                // The rules are looked up by the reader's library-level type. When the copy
                // belongs to the reader's own library, rdtype is used instead.
                temp_rdtype = rdlibtype;

                if (orglib.equals(rdlib)) {
                    temp_rdtype = rdtype;
                }

                circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
                if (tempItem != null) {
                    // A renewnum of 0 bans renewal outright. Otherwise renewals are left only
                    // while renewnum is greater than loancount; for example, renewnum 2 with
                    // loancount 2 is refused.
                    if (tempItem.lrItem.renewnum == 0) {
                        addMsg("205", "本读者不能续借该类文献!");
                        days = -1;
                        isrenewok = 1;
                        ret = false;
                    } else if (tempItem.lrItem.renewnum > loancount) {
                        // MAX returns one row even when nothing matches, with a null regtime, and
                        // isCanRenew treats null as allowed.
                        sql="select max(regtime) as regtime from log_cir where data2='" + String.valueOf(rdid).replace("'", "''") + "' and data3='" + String.valueOf(barcode).replace("'", "''") +
                                "' and logtype in ('30001','30003','30007','30009','30050','30051','30415','30420')";
                        res = s.executeQuery(sql);
                        Date lastHandleTime = null;
                        if (res.next()) {
                            lastHandleTime = res.getTimestamp("regtime");
                        }
                        if (isCanRenew(lastHandleTime, tempItem.lrItem.cannotRenewDate)) {
                            days = getRenewDate(tempItem, returndate);
                        } else {
                            // lastHandleTime is non-null here, because isCanRenew returns true for
                            // null.
                            addMsg("313", "本读者不能续借该图书，上次借书(续借)日期为: "+
                                    new SimpleDateFormat("yyyy-MM-dd").format(lastHandleTime)+"，借书(续借)后不能执行续借天数为:"
                            +tempItem.lrItem.cannotRenewDate+"天!");
                            days = -1;
                            isrenewok = 1;
                            ret = false;
                        }
                    } else {
                        addMsg("313", "读者已经续借图书[" + barcode + "]" + loancount + "次, 不能再续借!");
                        days = -1;
                        isrenewok = 1;
                        ret = false;
                    }
                } else {
                    addMsg("203", "读者类型[" + temp_rdtype + "] " + "不能续借分馆[" + orglib +
                            "] 馆藏地点[" + getLocalName(con, orglocal) + "] 流通类型[" + cirtype + "]的图书.");
                    days = -1;
                    isrenewok = 1;
                    ret = false;
                }
            }
        } catch (SQLException sqe) {
            addMsg("313", "查询失败， 因为 : " + sqe.toString());
            ret = false;
            isrenewok = 1;
            days = -1;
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

        return days;
    }

    /**
     * True only when the column holds exactly "1". An SQL error leaves the default "0", so it
     * gives false.
     */
    boolean isForbidOverdateRenewgetOverdateBorrow(Connection con, String rdbarno) {
        String sret = "0";
        try {
            sret = DbUtil.sqlSELECT(con, "SELECT t.forbidOverDateRenew from reader r, p_rctype t  WHERE r.rdtype = t.readertype AND r.rdid = '" + String.valueOf(rdbarno).replace("'", "''") + "'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (sret != null && sret.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only rulestate 1 grants days. States 2 and 3 queue a message but return 0, not -1, as does
     * any other state. The result is always measured from the current due date rdate, not from
     * today.
     */
    int getRenewDate(circRuleItem cRI, Timestamp rdate) {
        int days = 0;
        GregorianCalendar gc = new GregorianCalendar();
        GregorianCalendar gc1 = new GregorianCalendar();
        if (cRI.lrItem.rulestate == 1) {
            // With renewtype 1 the new due date is today plus renewdate. For example, if rdate is
            // 5 days away and renewdate is 30, the target is today+30.
            if (cRI.lrItem.renewtype == 1) {
                gc.add(Calendar.DAY_OF_MONTH, cRI.lrItem.renewdate);
                days = getDaysInRange(rdate, gc.getTime());
            } else { //未逾期从应还日期起算，已逾期从当前日期起算
                gc1.setTime(rdate);
                // gc holds now and gc1 the due date. When the loan is not yet due, the extension
                // is added to the due date, so with rdate 5 days away and renewdate 30 the target
                // is rdate+30.
                if (gc.before(gc1)) {
                    gc.setTime(rdate);
                    gc.add(Calendar.DAY_OF_MONTH, cRI.lrItem.renewdate);
                    days = getDaysInRange(rdate, gc.getTime());
                } else {
                    // When overdue, the extension starts from today, the same as renewtype 1.
                    gc.add(Calendar.DAY_OF_MONTH, cRI.lrItem.renewdate);
                    days = getDaysInRange(rdate, gc.getTime());
                }
            }
        } else if (cRI.lrItem.rulestate == 2) {
            addMsg("R02", "租书不允许续借!");
        } else if (cRI.lrItem.rulestate == 3) {
            addMsg("R02", "定期不允许续借!");
        }
        return days;
    }
    /*--------------------------------------续借(电话)----------------------------------------------------*/
    int telcanRenew( Connection con,String strRdid,String rdid, String barcode) {
        // Phone renewal. strRdid must own the loan in loan_work, while rdid drives the reader
        // lookup, the overdue ban, the status check and the rule choice.
        int days = 0;
        String rdtype = "";
        String rdlib = "";
        String rdlibtype = "";
        String cirtype = "";
        String orglib = "";
        String title = "";
        String orglocal = "";
        int loancount = 0;
        Timestamp returndate = null;
        String temp_rdtype = "";
        boolean ret = true;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '" + String.valueOf(rdid).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                rdtype = getUtil.getString(res, "rdtype");
                rdlib = getUtil.getString(res, "rdlib");
                rdlibtype = getUtil.getString(res, "rdlibtype");
            } else {
                addMsg("401", "读者证号[" + rdid + "]没有找到!");
                isrenewbook = 1;
                days = -1;
                ret = false;
            }
            sql = "SELECT cirtype,orglib,orglocal,bookrecno FROM holding WHERE barcode = '" + String.valueOf(barcode).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
               // The title is read only to fill in the messages below.
               title=DbUtil.sqlSELECT(con,"select title from biblios where bookrecno='"+String.valueOf(getUtil.getString(res, "bookrecno")).replace("'", "''")+"'");
                cirtype = getUtil.getString(res, "cirtype");
                orglib = getUtil.getString(res, "orglib");
                orglocal = getUtil.getString(res, "orglocal");
            } else {
                addMsg("401", "图书" + title + "没有找到!");
                isrenewok = 1;
                days = -1;
                ret = false;
            }
            // The loan is tied to this barcode and to strRdid, so a copy lent to someone else is
            // refused.
            sql = "SELECT rdid  FROM loan_work  where barcode ='"+String.valueOf(barcode).replace("'", "''")+"'and rdid='"+String.valueOf(strRdid).replace("'", "''")+"'";
            res = s.executeQuery(sql);
            if (!res.next()) {
                addMsg("401", "读者[" + strRdid + "]" + "没有图书"+ title +"的外借记录!");
                System.out.println("O，这里打印出来看看："+sql);
                ret = false;
            }
            sql = "SELECT loancount,CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end returndate FROM loan_work WHERE barcode = '" + String.valueOf(barcode).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                loancount = getUtil.getInt(res, "loancount");
                returndate = res.getTimestamp("returndate");
            } else {
                addMsg("401", "图书" + title + "的外借记录没有找到!");
                days = -1;
                isrenewok = 1;
                ret = false;
            }
            /*判读读者类型是否禁止逾期续借*/
            boolean isFobiddenOverDelayRenew = false;
            // Same overdue ban as canRenew, but keyed on rdid.
            if (isForbidOverdateRenewgetOverdateBorrow(con, rdid)) {
                isFobiddenOverDelayRenew = true;
            }
            if (isFobiddenOverDelayRenew) {
                returndate = delayDate(con, orglib, returndate);
                if (returndate.before(getUtil.parseDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "yyyy-MM-dd"))) {
                    //逾期不允许续借
                    addMsg("404", "图书条码[" + barcode + "]已经过期，不可续借!");
                    days = -1;
                    ret = false;
                }
            }

            /**
             * 判断读者状态
             */
            if (!isReaderRenewable_tel(con, rdid)) {
                days = -1;
                ret = false;
            }

            if (ret) {
                temp_rdtype = rdlibtype;

                if (orglib.equals(rdlib)) {
                    temp_rdtype = rdtype;
                }

                circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
                if (tempItem != null) {
                    if (tempItem.lrItem.renewnum == 0) {
                        addMsg("205", "本读者不能续借该类文献!");
                        days = -1;
                        isrenewok = 1;
                        ret = false;
                    } else if (tempItem.lrItem.renewnum > loancount) {
                        sql="select max(regtime) as regtime from log_cir where data2='" + String.valueOf(rdid).replace("'", "''") + "' and data3='" + String.valueOf(barcode).replace("'", "''") +
                                "' and logtype in ('30001','30003','30007','30009','30050','30051','30415','30420')";
                        res = s.executeQuery(sql);
                        Date lastHandleTime = null;
                        if (res.next()) {
                            lastHandleTime = res.getTimestamp("regtime");
                        }
                        if (isCanRenew(lastHandleTime, tempItem.lrItem.cannotRenewDate)) {
                            days = getRenewDate(tempItem, returndate);
                        } else {
                            addMsg("313", "本读者不能续借该图书，上次借书(续借)日期为: "+
                                    new SimpleDateFormat("yyyy-MM-dd").format(lastHandleTime)+"，借书(续借)后不能执行续借天数为:"
                            +tempItem.lrItem.cannotRenewDate+"天!");
                            days = -1;
                            isrenewok = 1;
                            ret = false;
                        }
                    } else {
                        addMsg("313", "读者已经续借图书" + title + loancount + "次, 不能再续借!");
                        days = -1;
                        isrenewok = 1;
                        ret = false;
                    }
                } else {
                    addMsg("203", "读者类型[" + temp_rdtype + "] " + "不能续借分馆[" + orglib +
                            "] 馆藏地点[" + getLocalName(con, orglocal) + "] 流通类型[" + cirtype + "]的图书.");
                    days = -1;
                    isrenewok = 1;
                    ret = false;
                }
            }
        } catch (SQLException sqe) {
            addMsg("313", "查询失败， 因为 : " + sqe.toString());
            ret = false;
            isrenewok = 1;
            days = -1;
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

        return days;
    }


}
