/*
 * Hands out the next sequence ("kind") number for a call number that ends in '/', keeping one
 * counter per library, MARC format, book type and class number in the kindno table. The
 * five-argument getCallno reads the counter, appends it after the '/', and writes back the number
 * plus one, inserting a row when none exists. getNextCallno reads the counter the same way but
 * writes nothing. The four-argument overloads first look up booktype and marcformat in biblios by
 * bookrecno. prepareCallno builds the '/'-terminated prefix those calls expect, and isCallnoExists
 * checks holding for a clash.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class kindnoUtil {

    /*
     * 取种次号：索书号以'/'结尾时，按分类号从kindno表取当前种次号拼到索书号后，
     * 并将表中的种次号加1（无记录时新增一条）
     */
    public static synchronized String getCallno(Connection con, String booktype,
                                                String marcformat, String libcode, String callno) throws SQLException {
        String stmp = callno;
        stmp = stmp.trim();
        int num = 1;

        // Only a trimmed callno ending in '/' is numbered. "TP8" comes back unchanged, and a blank
        // value comes back as "". The '/' is dropped here so the prefix can be matched against
        // classno.
        if (stmp.length() > 0) {
            if (stmp.charAt(stmp.length() - 1) == '/') {
                stmp = stmp.substring(0, stmp.length() - 1);
            } else {
                return stmp;
            }
        } else {
            return stmp;
        }
        String sqle =
            "SELECT kindnum FROM kindno WHERE  libcode = ?"
            + " AND marcformat = ?" +
            " AND booktype = ?" +
            " AND classno= ?";
        PreparedStatement s1 = null;
        ResultSet res = null;
        try {
            s1 = con.prepareStatement(sqle);
            s1.setString(1, libcode);
            s1.setString(2, marcformat);
            s1.setString(3, booktype);
            s1.setString(4, stmp);
            res = s1.executeQuery();

            // A matching row holds the number to hand out now. The row is then bumped so the next
            // caller gets the following number.
            if (res.next()) {
                num = getUtil.getInt(res, "kindnum");
                stmp = stmp + "/" + num;
                sqle =
                    "UPDATE kindno SET kindnum = " + (num + 1) +
                    " WHERE " +
                    " libcode = " + sqlLiteral(libcode)
                    + " AND marcformat = " + sqlLiteral(marcformat) +
                    " AND booktype = " + sqlLiteral(booktype) +
                    " AND classno= " + sqlLiteral(stmp.substring(0, stmp.lastIndexOf("/")))
                    ;
                // Without this write the same number would be issued again on the next call.
                DbUtil.batchDML(con, sqle);
            } else {

                // num is still 1 here, so the first call returns "prefix/1" and the new row stores
                // 2 for the next call.
                stmp = stmp + "/" + num;
                sqle =
                    "INSERT INTO kindno(kindnum,libcode,marcformat,booktype,classno) " +
                    "values( " + (num + 1) + "," + sqlLiteral(libcode) + "," +
                    sqlLiteral(marcformat) + "," + sqlLiteral(booktype) + ","
                    + sqlLiteral(stmp.substring(0, stmp.lastIndexOf("/"))) + ")";
                DbUtil.batchDML(con, sqle);
            }

        }
        catch (SQLException sqe) {
            // sqle holds whichever statement was last built, the SELECT or the UPDATE/INSERT, so
            // the printed text shows which step was reached before the exception is rethrown.
            System.out.println(sqle);
            throw sqe;
        }
        finally {
            // Closed in finally so the statement and result set are released on both success and
            // failure.
            if (res != null) {
                res.close();
            }
            if (s1 != null) {
                s1.close();
            }
        }
        return stmp;
    }

    /*
     * 根据bookrecno取得文献类型和MARC格式，再取种次号
     */
    public static synchronized String getCallno(Connection con, String libcode,
                                                String bookrecno, String callno) throws SQLException {
        String sql = "SELECT booktype,marcformat  FROM biblios WHERE bookrecno = " +
            sqlLiteral(bookrecno);
        String ret = DbUtil.sqlSELECT(con, sql);
        // A result of "-1" or a blank result is treated as no biblio record, and "" is returned
        // without touching kindno.
        if (ret.equals("-1") || ret.trim().length() == 0) {
            return "";
        }
        else {
            String items[] = ret.split("]]");
            // The lookup result must split on "]]" into exactly two parts, booktype then
            // marcformat, in the order they are selected; any other shape yields "".
            if(items.length != 2){
                return "";
            }
            String booktype = items[0];
            String marcformat = items[1];
            return getCallno(con, booktype, marcformat, libcode, callno);
        }
    }

    //得到当前的callno
    public static synchronized String prepareCallno(Connection con,
                                                    String libcode, String bookrecno) throws SQLException {
        String callno = "";
        // Sources are tried in order: an existing holding callno for this library, then a ser_bind
        // callno, and only then a new prefix from the biblio class number. The rownum < 2
        // condition limits each query to one row.
        String sql = "SELECT callno FROM holding "
            + " WHERE orglib = " + sqlLiteral(libcode) + " AND bookrecno = "
            + sqlLiteral(bookrecno) +" AND rownum < 2";
        callno = DbUtil.sqlSELECT(con, sql);
        // A stored callno is returned as it is, so it is only numbered later if it already ends in
        // '/'.
        if (!callno.equals("-1") && callno.trim().length()!=0) {
            return callno;
        }
        sql = "SELECT callno FROM ser_bind "
            + " WHERE libcode = " + sqlLiteral(libcode) + " AND bookrecno = "
            + sqlLiteral(bookrecno) +" AND rownum < 2";
        callno = DbUtil.sqlSELECT(con, sql);
        if (!callno.equals("-1") && callno.trim().length()!=0) {
            return callno;
        }
        sql = "SELECT classno,booktype FROM biblios WHERE bookrecno = " +
            sqlLiteral(bookrecno);
        callno = DbUtil.sqlSELECT(con, sql);

        if (callno.equals("-1") || callno.trim().length()==0) {
            return "";
        }
        String tmpArr[] = callno.split("]]");
        // When the biblio result does not split into classno and booktype, the raw joined string
        // is returned unchanged rather than "".
        if(tmpArr.length !=2){
            return callno;
        }
        callno = tmpArr[0];
        // The class number and booktype go through dcheckUtil.getSUBClassno; "-1" or blank from it
        // ends the method with "".
        callno = dcheckUtil.getSUBClassno(con,callno,libcode,tmpArr[1]);
        if (callno.equals("-1") || callno.trim().length()==0) {
            return "";
        }

        // The trailing '/' marks the prefix for numbering by getCallno or getNextCallno.
        callno = callno + "/";

        return callno;

    }

    /*
     * 根据bookrecno取下一个种次号
     */
    public static String getNextCallno(Connection con, String libcode,
                                       String bookrecno, String callno) throws SQLException {
        String sql = "SELECT booktype,marcformat  FROM biblios WHERE bookrecno = " +
            sqlLiteral(bookrecno);
        String ret = DbUtil.sqlSELECT(con, sql);
        if (ret.equals("-1") || ret.trim().length()==0) {
            return "";
        }
        else {
            String items[] = ret.split("]]");
            if(items.length != 2){
                return "";
            }
            String booktype = items[0];
            String marcformat = items[1];
            return getNextCallno(con, booktype, marcformat, libcode, callno);
        }
    }

    /*
     * 取下一个种次号：索书号以'/'结尾时，按分类号从kindno表取当前种次号拼到索书号后，不修改表
     */
    public static String getNextCallno(Connection con, String booktype,
                                       String marcformat, String libcode, String callno) throws SQLException {
        String stmp = callno;
        stmp = stmp.trim();
        int num = 1;

        if (stmp.length() > 0) {
            if (stmp.charAt(stmp.length() - 1) == '/') {
                stmp = stmp.substring(0, stmp.length() - 1);
            } else {
                return stmp;
            }
        } else {
            return stmp;
        }
        String sqle =
            "SELECT kindnum FROM kindno WHERE  libcode = ?"
            + " AND marcformat = ?" +
            " AND booktype = ?" +
            " AND classno= ?";
        PreparedStatement s1 = null;
        ResultSet res = null;
        try {
            s1 = con.prepareStatement(sqle);
            s1.setString(1, libcode);
            s1.setString(2, marcformat);
            s1.setString(3, booktype);
            s1.setString(4, stmp);
            res = s1.executeQuery();

            if (res.next()) {
                num = getUtil.getInt(res, "kindnum");
                stmp = stmp + "/" + num;

            } else {
                stmp = stmp + "/" + num;
            }

        }
        catch (SQLException sqe) {
            System.out.println(sqle);
            throw sqe;
        }
        finally {
            if (res != null) {
                res.close();
            }
            if (s1 != null) {
                s1.close();
            }
        }
        return stmp;
    }

    //根据callno 判断书目记录是否重复，用于修改
    public static boolean isCallnoExists(Connection con, String callno,
                                         String libcode, String bookrecno, String marcformat,String booktype) throws
        SQLException {
        boolean isExists = false;
        String stmp = callno;
        stmp = stmp.trim();
        int num = 1;

        // A blank callno is reported as not existing without querying.
        if (stmp.length() > 0) {
        }
        else {
            return isExists;
        }
        // Counts holdings in the same library whose callno matches without regard to case and that
        // belong to a different bookrecno, whose biblio has the given marcformat and booktype. The
        // record being edited is therefore never counted against itself.
        String sqle =
            "SELECT count(*) num FROM holding WHERE  orglib = ?"
            + " AND upper(callno)= ?"
            +" AND bookrecno != ?"
            +" AND exists(select bookrecno from biblios where bookrecno=holding.bookrecno and marcformat=?"
            +" and booktype=?)";

        PreparedStatement s1 = null;
        ResultSet res = null;
        try {
            s1 = con.prepareStatement(sqle);
            s1.setString(1, libcode);
            // The trimmed callno is bound upper-cased and compared against upper(callno).
            s1.setString(2, stmp.toUpperCase());
            s1.setString(3, bookrecno);
            s1.setString(4, marcformat);
            s1.setString(5, booktype);
            res = s1.executeQuery();

            if (res.next()) {
                num = getUtil.getInt(res, "num");
                // Any positive count means another record already uses this call number.
                if(num>0)
                {
                    isExists = true;
                }

            }

        }
        catch (SQLException sqe) {
            System.out.println(sqle);
            throw sqe;
        }
        finally {
            if (res != null) {
                res.close();
            }
            if (s1 != null) {
                s1.close();
            }
        }
        return isExists;
    }

    /**
     * Quotes a value for string concatenation by doubling embedded single quotes, so O'Neil
     * becomes 'O''Neil'. String.valueOf turns null into the text null inside quotes.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Runs the four-argument getCallno once with fixed arguments and prints the result. This goes
     * through the writing path, so the matching kindno counter is advanced.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("start");
        DbConnectionCache db = DbConnectionCache.getInstance();
        Connection con = db.getConnection();
        String s = kindnoUtil.getCallno(con,"0001","362585","TP8/");
        System.out.println(s);
        con.close();
        System.out.println("end");
    }

}
