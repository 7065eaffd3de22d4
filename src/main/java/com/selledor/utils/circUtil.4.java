package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

/*
 * Loan and reader-limit helpers that query the database for borrowing counts,
 * maximum loan numbers, overdue status and loan-type usability.
 */
public final class circUtil {
	
	/**
	 * Set from outside. When null, the operator-level isloan_nocountbk exemption is never checked.
	 */
	public UserSession us; 
    String sLibCode="";
    /**
     * True when the per-reader loan limit should not be applied. Any circulation type with
     * LOANNUMSIGN 2 cancels it for every reader. Otherwise it is cancelled only if this reader
     * holds a copy of a LOANNUMSIGN 1 type. The cluster checks below can only set true, never
     * reset it.
     */
    public boolean isCancelLoanNumLimit(Connection con, String rdid) {
        boolean iscancel = false;
        try {
            // quotes doubled so the id stays inside its SQL literal
            String rdidLiteral = String.valueOf(rdid).replace("'", "''");
            String noCountCirtypeNum = DbUtil.sqlSELECT(con, "select count(*) from p_bctype where LOANNUMSIGN in(2)");
            String countByKindCirtpeNum = DbUtil.sqlSELECT(con, "select count(*) from p_bctype where LOANNUMSIGN in(1)");
            // Results are compared as strings, and both "-1" and "0" count as none.
            if ((!noCountCirtypeNum.equals("-1")) && (!noCountCirtypeNum.equals("0"))) {
                iscancel = true;
            } else if ((!countByKindCirtpeNum.equals("-1")) && (!countByKindCirtpeNum.equals("0"))) {
                String loanNum = DbUtil
                        .sqlSELECT(
                                con,
                                "select count(*) from p_bctype where LOANNUMSIGN =1 and CIRTYPE in (select cirtype from holding where barcode in(select barcode from loan_work where rdid='"
                                        + rdidLiteral + "'))");
                if ((!loanNum.equals("-1")) && (!loanNum.equals("0"))) {
                    iscancel = true;
                }
            }
            String rdglobal = DbUtil.sqlSELECT(con, "SELECT rdglobal FROM reader where rdid ='" + rdidLiteral + "'");
            if (ClusterLoanClientUtil.isClusterLoan && rdglobal.equals("1")) {
                String loanNum = DbUtil.sqlSELECT(con,
                        "select count(*) from rdclusterloan where LOANNUMSIGN =1 and rdid='" + rdidLiteral + "'");
                if ((!loanNum.equals("-1")) && (!loanNum.equals("0"))) {
                    iscancel = true;
                } else if (us != null) {
                     String isloan_nocountbk = DbUtil.sqlSELECT(con,
                                "select isloan_nocountbk from p_operator where loginid='"
                                        + String.valueOf(us.getLoginID()).replace("'", "''") + "'");
                     if (isloan_nocountbk.equals("1")) {
                         iscancel = true;
                     }
                }
            }
        } catch (Exception e) {
            System.out.println("circUtil.isCancelLoanNumLimit:" + e);
        }
        return iscancel;
    }

    /**
     * Maximum duty for the reader's rdtype, or 0.0 when the reader has no matching type row or the
     * query fails.
     */
    double getMaxduty(Connection con, String rdid) {
        double maxduty = 0.0D;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT r.rdid , t.maxduty FROM reader r , p_rctype t  WHERE r.rdid = '"
                    + String.valueOf(rdid).replace("'", "''")
                    + "' AND trim(r.rdtype) = trim(t.readertype)";
            res = s.executeQuery(sql);
            if (res.next()) {
                maxduty = getUtil.getDouble(res, "maxduty");
            }
        } catch (SQLException sqe) {
            System.out.println(sqe);
            try {
                if (res != null) {
                    res.close();
                    // References are nulled after closing so the finally block does not close them
                    // again.
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return maxduty;
    }

    /**
     * Same as getMaxduty but keyed on rdlibtype rather than rdtype.
     */
    double getLibMaxduty(Connection con, String rdid) {
        double maxduty = 0.0D;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT r.rdid , t.maxduty FROM reader r , p_rctype t  WHERE r.rdid = '"
                    + String.valueOf(rdid).replace("'", "''")
                    + "' AND trim(r.rdlibtype) = trim(t.readertype)";
            res = s.executeQuery(sql);
            if (res.next()) {
                maxduty = getUtil.getDouble(res, "maxduty");
            }
        } catch (SQLException e) {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e1) {
            }
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return maxduty;
    }

    /**
     * Counts the reader's loans that are overdue, as of the current time, across local loans and,
     * when cluster loan is on, cluster loans. On an SQLException it returns the count reached so
     * far, not -1.
     */
    int hasOverdate(Connection con, String rdbarno) {
        String rdbarnoLiteral = String.valueOf(rdbarno).replace("'", "''");
        // The CASE turns a null returndate into today, which never sorts before today, so loans
        // with no due date are never returned. Dates are compared as YYYY-MM-DD text, so time of
        // day is ignored.
        String sql = "select returndate from loan_work where rdid='" + rdbarnoLiteral
                + "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";

        Statement st = null;
        ResultSet res = null;
        Timestamp returndate = null;
        GregorianCalendar gc = new GregorianCalendar();
        int num = 0;
        int overdate = 0;
        int totalNum = 0;
        try {
            st = con.createStatement();
            res = st.executeQuery(sql);
            while (res.next()) {
                totalNum++;
                returndate = res.getTimestamp(1);
                // Only local loans have their due date passed through delayDate, with sLibCode as
                // the library code. Cluster loans below are compared with their raw returndate.
                returndate = delayDate(con, sLibCode, returndate);
                overdate = getDaysInRange(returndate, gc.getTime());
                if (overdate > 0) {
                    num++;
                }

            }

            if (ClusterLoanClientUtil.isClusterLoan) {
                sql = "select returndate from rdclusterloan where rdid='" + rdbarnoLiteral
                        + "'  AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
                // Running a new query on the same Statement closes the previous ResultSet, which
                // is why the first one is not closed here.
                res = st.executeQuery(sql);
                while (res.next()) {
                    totalNum++;
                    returndate = res.getTimestamp(1);
                    overdate = getDaysInRange(returndate, gc.getTime());
                    if (overdate > 0) {
                        num++;
                    }

                }

            }

        } catch (SQLException sqle) {
            System.out.println("The methord hasOverdate for class circUtil throws SQLException:" + sqle);
            return num;
        } finally {
            if (st != null)
                try {
                    st.close();
                } catch (SQLException se) {
                    System.out.println("(close statement)The methord hasOverdate for class circUtil throws SQLException:"
                            + se);
                }
        }
        return num;
    }

    /**
     * Only a stored "1" gives 1. A missing reader, any other value or an SQLException gives 0. The
     * type join here uses no trim, unlike the maximum lookups, so padded type codes do not match.
     */
    int getOverdateBorrow(Connection con, String rdbarno) {
        String sret = "0";
        String sql = "SELECT overdateborrow from reader r, p_rctype t  WHERE r.rdtype = t.readertype AND r.rdid = '"
                + String.valueOf(rdbarno).replace("'", "''") + "'";
        try {
            sret = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (sret.equals("1")) {
            return 1;
        }
        return 0;
    }

    /**
     * Same rule as getOverdateBorrow, applied to the isoverdateborrow column.
     */
    int getIsOverdateBorrow(Connection con, String rdbarno) {
        String sret = "0";
        String sql = "SELECT isoverdateborrow from reader r, p_rctype t  WHERE r.rdtype = t.readertype AND r.rdid = '"
                + String.valueOf(rdbarno).replace("'", "''") + "'";
        try {
            sret = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (sret.equals("1")) {
            return 1;
        }
        return 0;
    }

    /**
     * Same rule as getOverdateBorrow, applied to the isoverdaterenew column.
     */
    int getIsOverdateRenew(Connection con, String rdbarno) {
        String sret = "0";
        String sql = "SELECT isoverdaterenew from reader r, p_rctype t  WHERE r.rdtype = t.readertype AND r.rdid = '"
                + String.valueOf(rdbarno).replace("'", "''") + "'";
        try {
            sret = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (sret.equals("1")) {
            return 1;
        }
        return 0;
    }

    /**
     * borrownum for the reader's rdtype. Returns 0 when the reader or type row is missing and -1
     * on SQLException.
     */
    int getMaxLoanNum(Connection con, String rdbarno) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT b.borrownum num FROM reader a, p_rctype b where a.rdid ='"
                    + String.valueOf(rdbarno).replace("'", "''")
                    + "' and trim(a.rdtype)  = trim(b.readertype)";
            res = s.executeQuery(sql);
            if (res.next())
                num = getUtil.getInt(res, "num");
        } catch (SQLException sqe) {
            num = -1;
            System.out.println(sqe);
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return num;
    }

    /**
     * Same as getMaxLoanNum but keyed on rdlibtype.
     */
    int getLibMaxLoanNum(Connection con, String rdbarno) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT b.borrownum num FROM reader a, p_rctype b where a.rdid ='"
                    + String.valueOf(rdbarno).replace("'", "''")
                    + "' and trim(a.rdlibtype)  = trim(b.readertype)";

            res = s.executeQuery(sql);
            if (res.next())
                num = getUtil.getInt(res, "num");
        } catch (SQLException sqe) {
            num = -1;
            System.out.println(sqe);
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return num;
    }

    /**
     * MAXBORROWNUM for the reader's rdtype, with the same 0 and -1 conventions as getMaxLoanNum.
     */
    int getAllMaxLoanNum(Connection con, String rdbarno) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT b.MAXBORROWNUM num FROM reader a, p_rctype b where a.rdid ='"
                    + String.valueOf(rdbarno).replace("'", "''")
                    + "' and trim(a.rdtype)  = trim(b.readertype)";

            res = s.executeQuery(sql);
            if (res.next())
                num = getUtil.getInt(res, "num");
        } catch (SQLException sqe) {
            num = -1;
            System.out.println(sqe);
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return num;
    }

    /**
     * MAXLOANANDSERNUM for the reader's rdtype, with the same 0 and -1 conventions.
     */
    int getMaxLoanAndSerNum(Connection con, String rdbarno) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT b.MAXLOANANDSERNUM num FROM reader a, p_rctype b where a.rdid ='"
                    + String.valueOf(rdbarno).replace("'", "''")
                    + "' and trim(a.rdtype)  = trim(b.readertype)";

            res = s.executeQuery(sql);
            if (res.next())
                num = getUtil.getInt(res, "num");
        } catch (SQLException sqe) {
            num = -1;
            System.out.println(sqe);
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return num;
    }

    /**
     * True only when libsign is exactly 1. A missing type, another value or an SQL error (num -1)
     * all give false. readertype is matched untrimmed.
     */
    boolean isLibTypeUsable(Connection con, String libtype) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT libsign FROM p_rctype where readertype ='"
                    + String.valueOf(libtype).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next())
                num = getUtil.getInt(res, "libsign");
        } catch (SQLException sqe) {
            num = -1;
            System.out.println("isLibTypeUsable\u5904:" + sqe.toString());
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        if (num == 1) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isLibTypeUsable, applied to the sign column.
     */
    boolean isTypeUsable(Connection con, String rdtype) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String sql = "";
            sql = "SELECT sign FROM p_rctype where readertype ='"
                    + String.valueOf(rdtype).replace("'", "''") + "'";
            res = s.executeQuery(sql);
            if (res.next())
                num = getUtil.getInt(res, "sign");
        } catch (SQLException sqe) {
            num = -1;
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        if (num == 1) {
            return true;
        }
        return false;
    }

    /**
     * Borrowing count as it applies to the loan limit. Copies whose circulation type has
     * loannumsign 0 count one per barcode. Those with loannumsign 1 count one per distinct
     * bookrecno, so 3 plain copies plus 2 copies of the same title under sign 1 give 3 + 1 = 4.
     * Sign 2 loans are left out here and counted by getLoanedNotCountNum.
     */
    int getLoanedNum(Connection con, String rdbarno) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String rdbarnoLiteral = String.valueOf(rdbarno).replace("'", "''");
            String sql = "";
            sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
                    + rdbarnoLiteral + "')";
            // The suffix is appended after the closing parenthesis of the loan_work subquery, so
            // it filters holding rows by cirtype.
            res = s.executeQuery(sql
                    + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0)");

            if (res.next()) {
                num += getUtil.getInt(res, "num");
            }
            sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid='"
                    + rdbarnoLiteral + "')";
            res = s.executeQuery(sql
                    + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1)");

            if (res.next()) {
                num += getUtil.getInt(res, "num");
            }
            if (ClusterLoanClientUtil.isClusterLoan) {
                sql = "select count(barcode) as num from rdclusterloan where rdid='" + rdbarnoLiteral + "' and loannumsign=0";
                res = s.executeQuery(sql);
                if (res.next()) {
                    num += getUtil.getInt(res, "num");
                }
                // Cluster loans with sign 1 are counted per distinct bookrecno and orglib pair, so
                // the same title borrowed from two libraries counts twice.
                sql = "select count(bookrecno)as num from (select distinct bookrecno,orglib from rdclusterloan where rdid='"
                        + rdbarnoLiteral + "' and loannumsign=1)";
                res = s.executeQuery(sql);
                if (res.next()) {
                    num += getUtil.getInt(res, "num");
                }
            }
        } catch (SQLException sqe) {
            // Any SQL failure returns -1 and discards the partial sum, so callers must tell -1
            // apart from a real count.
            num = -1;
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return num;
    }

    /**
     * Counts loans under loannumsign 2, which are excluded from getLoanedNum, plus cluster loans
     * stored with sign 2. Returns -1 on SQL error.
     */
    int getLoanedNotCountNum(Connection con, String rdbarno) {
        int num = 0;
        Statement s = null;
        ResultSet res = null;
        try {
            s = con.createStatement();
            String rdbarnoLiteral = String.valueOf(rdbarno).replace("'", "''");
            String sql = "";
            sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
                    + rdbarnoLiteral + "')";
            res = s.executeQuery(sql
                    + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=2)");

            if (res.next()) {
                num += getUtil.getInt(res, "num");
            }
            if (ClusterLoanClientUtil.isClusterLoan) {
                sql = "select count(barcode) as num from rdclusterloan where rdid='" + rdbarnoLiteral + "' and loannumsign=2";
                res = s.executeQuery(sql);
                if (res.next()) {
                    num += getUtil.getInt(res, "num");
                }
            }
        } catch (SQLException sqe) {
            num = -1;
        } finally {
            try {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (s != null) {
                    s.close();
                    s = null;
                }
            } catch (Exception e) {
            }
        }
        return num;
    }
}
