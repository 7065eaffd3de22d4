/*
 * Adds one to a circulation counter column of the holding row with a given barcode. Each public
 * method names a single column and delegates to incStatisticValue. That method refuses any other
 * column name, because the name is concatenated into the SQL. It treats NULL as zero, runs the
 * update through DbUtil.batchDML, and then logs the statement. SQL errors are printed and
 * swallowed, so callers are never told whether the count changed.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class loanSta {

    /**
     *
     * @param cn Connection
     * @param barcode String
     * @param fldname String
     * 数字型字段值增1, 该字段名只能是totalloannum（总图书借阅次数）
     *  totalresnum（总图书预约次数）, totalrenewnum（总图书续借次数）, totallibnum（总图书馆内借阅次数）.
     */
    protected static void incStatisticValue(Connection cn,
                                  String barcode,
                                  String fldname) {
        // The column name is matched without regard to case against the four allowed counters. Any
        // other name returns silently with no update.
        if (!fldname.equalsIgnoreCase("totalloannum") &&
            !fldname.equalsIgnoreCase("totalresnum") &&
            !fldname.equalsIgnoreCase("totalrenewnum") &&
            !fldname.equalsIgnoreCase("totallibnum")) {
            return;
        }
        boolean bExist=false;
        String bookrecno = "";
        Statement s = null;
        ResultSet res = null;
        try {
            s = cn.createStatement();
            // The CASE makes the first increment of a NULL counter store 1 instead of leaving
            // NULL. If no row has this barcode, nothing changes.
            String sql = "UPDATE holding SET " + fldname +
                " = CASE WHEN " + fldname + " IS NULL THEN 1 ELSE " +
                fldname + " + 1 END " + " WHERE barcode = '" +
                String.valueOf(barcode).replace("'", "''") +
                "'";
            DbUtil.batchDML(cn, sql);
            // Logging happens only after batchDML returns without throwing, so failed updates are
            // not logged.
            LogForCirUtil.logCirSql(sql);
        }
        catch (SQLException sqe) {
            System.out.println(sqe.toString());
        }
        finally {
            // Errors while closing are ignored.
            try {
                if (res != null) {
                    res.close();
                }
                if (s != null) {
                    s.close();
                }
            }
            catch (Exception e) {
                res = null;
                s = null;
            }
        }
    }

    /**
     * @param cn Connection
     * @param barcode String
     * 总图书借阅次数增１
     */
    public static void incTotalLoanNum(Connection cn, String barcode) {
        incStatisticValue(cn, barcode, "totalloannum");
    }

    /**
     *
     * @param cn Connection
     * @param barcode String
     * 图书预约次数增１
     */
    public static void incTotalResNum(Connection cn, String barcode) {
        incStatisticValue(cn, barcode, "totalresnum");
    }

    /**
     *
     * @param cn Connection
     * @param barcode String,
     * 图书续借次数增１
     */
    public static void incTotalRenewNum(Connection cn, String barcode) {
        incStatisticValue(cn, barcode, "totalrenewnum");
    }

    /**
     * @param cn Connection
     * @param barcode String
     * 图书馆内借阅次数增1
     */
    public static void incTotalLibNum(Connection cn, String barcode) {
        incStatisticValue(cn, barcode, "totallibnum");
    }

}
