/*
 * Manages the life cycle of book reservations over JDBC. It decides whether a reserved copy may be
 * renewed or lent, assigns a returned copy to the earliest eligible request, and marks assignments
 * as overdue, cancelled, in transit or finished. autoDist is the main path when a copy comes back:
 * it checks the holding state, expires overdue assignments and closes cancelled requests, then
 * calls distReservation. distReservation picks a candidate from getReserveRdid and writes the
 * reservation and holding updates together. Every query is built as a string with values passed
 * through sqlStr. The fields message and disRdid carry the outcome of the last call, so callers
 * read getLastMsg and getDistributionRdid on the same instance right afterwards.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class resUtil {
    /**
     * Reservation state codes kept in reservation.state. 1 marks a waiting request that
     * getReserveRdid may pick, 2 an assignment awaiting pickup, 6 an assignment in transit to the
     * pickup library, 3 picked up, 4 an expired pickup and 0 a cancellation; autoDist later turns
     * 0 into 5. The holding table uses its own literal values in this class: 2 is counted as on
     * shelf and 9 is written when a copy is assigned.
     */
    static final int STATE_CANCEL = 0;
    static final int STATE_REGIST = 1;
    static final int STATE_DIST = 2;
    static final int STATE_SUCCESS = 3;
    static final int STATE_OVERDATE = 4;
    static final int STATE_CANCEL_RETURN = 5;
    static final int STATE_TRANSPORT = 6;// 配送到馆中

    public resUtil() {
    }

    /**
     * Holds the user-facing text of the last result or error. Only autoDist clears it; other
     * methods overwrite it only when they have something to report, so text from an earlier call
     * can remain after a call that sets nothing.
     */
    private String message = "";

    public String getLastMsg() {
        return this.message;
    }

    /**
     * Reader id of the latest assignment. distReservation clears it on entry and sets it once a
     * candidate matches; autoResTransport sets it when a transit reservation is found.
     */
    private String disRdid = "";

    public String getDistributionRdid() {
        return this.disRdid;
    }

    /**
     * 预约是否可以续借，取决于参数设置和续借权限
     * 
     * @param con
     * @param libcode
     * @param barcode
     * @return
     * @throws SQLException
     */
    public boolean canRenew(Connection con, String libcode, String barcode)
            throws SQLException {
        // Renewal is allowed in three cases, checked in this order. First, no waiting request
        // matches this copy. Second, the library's renewres flag is non-zero. Third,
        // bookLocalCanRenew is non-zero and another copy of the same record is on the shelf at
        // this library. SQL errors are printed and rethrown.
        try {
            // 先检验是否有续借预约
            if (!hasReservation(con, libcode, barcode)) {
                return true;
            }
            // 是否可以跨馆续借
            if (isLibcodePermmit(con, libcode)) {
                return true;
            }
            if (isBookLocalCanRenew(con, libcode)) {
                if (isBookHasLocal(con, libcode, barcode)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            System.out.println(e.toString());
            throw e;
        }
    }

    /**
     * 判断是否可以续借本馆藏书
     * 
     * @param con
     * @param libcode
     * @return
     * @throws SQLException
     */
    public boolean isBookLocalCanRenew(Connection con, String libcode)
            throws SQLException {
        // The flag is read through getInt. A missing row or an empty value gives 0 and therefore
        // false, any non-zero integer gives true, and non-numeric text throws
        // NumberFormatException.
        String sql = "SELECT bookLocalCanRenew FROM p_libcode WHERE libcode = '"
                + sqlStr(libcode) + "'";
        String sret = "";
        try {

            sret = DbUtil.sqlSELECT(con, sql);

        } catch (SQLException e) {
            System.out.println(e.toString());
            throw e;
        }
        int ret = getInt(sret);
        if (ret == 0) {
            return false;
        }
        return true;

    }

    /**
     * 判断本馆是否还有同种在架图书
     * 
     * @param barcode
     * @return
     * @throws SQLException
     */
    public boolean isBookHasLocal(Connection con, String libcode, String barcode)
            throws SQLException {
        // Counts copies of the same bibliographic record, found through this barcode's bookrecno,
        // that have holding state 2 and belong to this library. Any true count makes the method
        // return true.
        String sql = "SELECT count(*) FROM holding WHERE bookrecno in (select bookrecno from holding where barcode='"
                + sqlStr(barcode) + "') and state=2 and orglib= '" + sqlStr(libcode) + "' ";
        String str = "";
        String sret = "";
        try {
            // 取出不参与统计的馆藏地, 拼接为排除条件
            String noloanLocal = DbUtil.sqlSELECT(con,
                    "select noloanlocal from p_libpara where libcode='"
                            + sqlStr(libcode) + "'");
            String[] array = null;
            // A value of -1 or a blank value means no location is excluded. Otherwise the
            // semicolon list becomes quoted codes: for example "A; B" turns into and orglocal not
            // in('A','B'), which is appended to the count query.
            if (!noloanLocal.equals("-1") && !noloanLocal.trim().equals("")) {
                array = noloanLocal.split(";");
                for (int i = 0; i < array.length; i++) {
                    if (!str.equals("")) {
                        str += ",";
                    }
                    str += "'" + sqlStr(array[i].trim()) + "'";
                }
            }
            if (!str.equals("")) {
                str = " and orglocal not in(" + str + ")";
            }
            sql += str;
            sret = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException e) {
            System.out.println(e.toString());
            throw e;
        }
        int ret = getInt(sret);
        if (ret == 0) {
            return false;
        }
        return true;
    }

    /**
     * 检查该图书可否外借
     * 
     * @param con
     * @param barcode
     * @param rdid
     * @return
     * @throws SQLException
     */
    public boolean canLoan(Connection con, String barcode, String rdid)
            throws SQLException
    {
        // 如果有读者预约此书,则只能被预约的读者外借
        String _rdid = "";
        // Only a copy with an assigned (2) or in-transit (6) reservation is held for one reader.
        // Otherwise _rdid stays empty and any reader may borrow the copy.
        if (isDisted(con, barcode)) {
            _rdid = DbUtil
                    .sqlSELECT(
                            con,
                            "SELECT rdid FROM reservation WHERE (state="
                                    + STATE_DIST + " or state="
                                    + STATE_TRANSPORT + ") and barcode = '"
                                    + sqlStr(barcode) + "'");
        }
        if (_rdid.trim().length() == 0) {
            return true;
        }
        // The lending reader must match the assigned rdid exactly. On a mismatch the message names
        // the holder. If that reservation is still state 2 and its canceldate is before today's
        // midnight, the message also says the copy should go back to stock.
        if (rdid.compareTo(_rdid) != 0) {
            message = "条码" + barcode + " 已经分配给读者" + _rdid + "，不能外借！";
            String isOverdate = DbUtil
                    .sqlSELECT(
                            con,
                            "select count(*) from reservation where barcode='"
                                    + sqlStr(barcode) + "' and rdid='" + sqlStr(_rdid)
                                    + "' and state=" + STATE_DIST
                                    + " and to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')>canceldate");
            if (getInt(isOverdate) > 0) {
                message += " 读者：" + _rdid + " 预约该书超期未取，应回库处理！";
            }
            return false;
        }
        return true;
    }

    /**
     * 自动分配图书
     * 
     * @param con
     * @param libcode
     * @param barcode
     * @return 0 分配成功 5 分配成功,需配送到取书馆 -1 没有可分配的预约或查询出错
     * @throws SQLException
     */
    public int distReservation(Connection con, String libcode, String barcode)
            throws SQLException {
        // Cleared first so that a call finding no candidate never leaves the previous reader in
        // getDistributionRdid.
        disRdid = "";
        String rdid = "";
        String rdname = "";
        String rdloginid = "";
        String rdphone = "";
        String returnlibcode = "";
        String curlocal = "";
        String rowid = "";
        // Candidates come ordered by reservation date, so the loop below tries the earliest
        // request first. An empty list ends the call with -1 before the holding is read.
        ArrayList<String[]> list = getReserveRdid(con, libcode, barcode);
        if (list.size() == 0) {
            return -1;
        }
        boolean flag = false;
        String _orglocal = "";
        String _cirtype = "";
        String _orglib = "";
        String _sql = "";
        Statement s = null;
        ResultSet res = null;
        boolean isLibCanloan = false;// 是否允许分配异馆预约
        try {
            // Reads the copy's circulation type, owning library and location, and its current
            // library and location. curlib and curlocal later become the reservation's
            // returnLibcode and returnLocal. Errors in this block are swallowed and leave these
            // fields empty.
            _sql = "SELECT cirtype,orglib,orglocal,curlib,curlocal FROM holding WHERE barcode = '"
                    + sqlStr(barcode) + "'";
            s = con.createStatement();
            res = s.executeQuery(_sql);
            if (res.next()) {
                _cirtype = getUtil.getString(res, "cirtype");
                _orglib = getUtil.getString(res, "orglib");
                _orglocal = getUtil.getString(res, "orglocal");
                returnlibcode = getUtil.getString(res, "curlib");
                curlocal = getUtil.getString(res, "curlocal");
            }
            String isLibCanRes = DbUtil.sqlSELECT(con,
                    "select RESSERVICE from p_libcode where libcode='"
                            + sqlStr(_orglib) + "'");
            // Only the exact text 1 in the owning library's RESSERVICE column lets readers from
            // other libraries receive this copy.
            if (isLibCanRes != null && isLibCanRes.equals("1")) {
                isLibCanloan = true;
            }
        } catch (Exception e) {
        } finally {
            if (res != null)
                try {
                    res.close();
                    res = null;
                } catch (Exception e) {
                }
            if (s != null)
                try {
                    s.close();
                    s = null;
                } catch (Exception e) {
                }
        }

        // Walks the candidates until one reader's type has a circulation rule for this copy's
        // library, circulation type and location. After the break, rdid and rowid still hold that
        // candidate, and the update below relies on them.
        for (int i = 0; i < list.size(); i++) {
            String[] array = list.get(i);
            rdid = array[0];
            rowid = array[1];
            try {
                String _rdtype = "";
                String _rdlib = "";
                String _rdlibtype = "";

                _sql = "SELECT rdtype, rdlib,rdlibtype,rdname,rdloginid,rdphone FROM reader WHERE rdid = '"
                        + sqlStr(rdid) + "'";
                s = con.createStatement();
                res = s.executeQuery(_sql);
                if (res.next()) {
                    _rdtype = getUtil.getString(res, "rdtype");
                    _rdlib = getUtil.getString(res, "rdlib");
                    _rdlibtype = getUtil.getString(res, "rdlibtype");
                    rdname = getUtil.getString(res, "rdname");
                    rdloginid = getUtil.getString(res, "rdloginid");
                    rdphone = getUtil.getString(res, "rdphone");
                }
                // A reader from another library is skipped unless cross-library assignment is on.
                // When it is on, that reader is matched by rdlibtype instead of rdtype.
                if (!_orglib.equals(_rdlib)) {
                    if (!isLibCanloan) {
                        continue;
                    }
                    // 读者类型为分馆类型
                    _rdtype = _rdlibtype;
                }
                _sql =
                        "SELECT cirtype , libcode , localcode from p_cirrule WHERE readertype ='"
                                + sqlStr(_rdtype) + "' and libcode='" + sqlStr(_orglib)
                                + "' and cirtype='" + sqlStr(_cirtype)
                                + "' and localcode='" + sqlStr(_orglocal) + "'";

                // Reuses the statement from the reader query. Re-executing a JDBC Statement closes
                // its previous ResultSet, and the finally block closes both before the next
                // candidate creates a new statement.
                res = s.executeQuery(_sql);
                if (res.next()) {
                    flag = true;
                }
                if (flag) {
                    break;
                }
            }

            catch (Exception e) {

                // A query failure for any candidate aborts the whole assignment instead of moving
                // on to the next reader.
                return -1;// 查询不正确

            } finally {
                if (res != null)
                    try {
                        res.close();
                        res = null;
                    } catch (Exception e) {
                    }
                if (s != null)
                    try {
                        s.close();
                        s = null;
                    } catch (Exception e) {
                    }
            }
        }
        if (!flag) {
            return -1;
        }
        // Reached only with a matching candidate. disRdid is set before the database writes, so it
        // stays set even when the batch below fails and -1 is returned.
        disRdid = rdid;
        // 计算未取日期
        int days = 7;
        // The pickup period is the reader type's RESDATENUM. It falls back to 7 days when the
        // value is empty or the query fails.
        days = getResDateNum(con, rowid);

        Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
        String dateStr = DateUtil.formatDate(todayTime);
        // Today is formatted and then parsed with the yyyy-MM-dd pattern, which reads only date
        // fields, so the calendar starts at midnight. With days = 7 the deadline is midnight seven
        // days ahead. That value is passed through circUtil.getDelayDateStr with the library code,
        // and the first ten characters of its result become addDateStr.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String addDateStr = "";
        String dateTimeStr = "";
        try {
            Date date2 = sdf.parse(dateStr);
            cal.setTime(date2);
            cal.add(Calendar.DATE, days);
            dateTimeStr = circUtil.getDelayDateStr(con,
                    new Timestamp(cal.getTimeInMillis()), libcode);
            addDateStr = dateTimeStr.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // By default the chosen reservation row becomes state 2. The computed deadline goes into
        // canceldate, the assignment time into duetime, and the copy's barcode and current library
        // and location are recorded on the row.
        String sql = "UPDATE reservation SET state = " + STATE_DIST
                + ", canceldate = TIMESTAMP '" + dateTimeStr + "',"
                + " duetime = SYSDATE ," + " barcode = '" + sqlStr(barcode) + "'"
                + ",returnLibcode='" + sqlStr(returnlibcode) + "'" + ",returnLocal='"
                + sqlStr(curlocal) + "'" + " WHERE rowid = '" + sqlStr(rowid) + "'";
        String mesStr = "";
        // 如果启用配送到馆功能，则要判断图书能否借阅而进行配送
        Boolean isTransport = false;
        // With transport enabled, the reservation becomes state 6 instead of 2 in two cases: the
        // pickup library differs from the copy's current library, or it is the same library but
        // the pickup location differs from curlocal. Apart from the state, the UPDATE text is the
        // same.
        int isResTransport = LibraryConfig.getIsResTransport();
        if (isResTransport == 1) {
            // Both lookups read from the reservation row chosen above. An empty pickup library
            // skips both transport branches and keeps state 2.
            String pickuplocalcode = getPickuplocalcode(con, rowid);
            String pickuplibcode = getPickupLibcode(con, rowid);
            if (!pickuplibcode.equals("")
                    && !pickuplibcode.equals(returnlibcode)) {
                sql = "UPDATE reservation SET state = " + STATE_TRANSPORT
                        + ", canceldate = TIMESTAMP '" + dateTimeStr + "',"
                        + " duetime = SYSDATE ," + " barcode = '" + sqlStr(barcode)
                        + "'" + ",returnLibcode='" + sqlStr(returnlibcode) + "'"
                        + ",returnLocal='" + sqlStr(curlocal) + "'"
                        + " WHERE rowid = '" + sqlStr(rowid) + "'";
                mesStr = "该册条码号为【"
                        + barcode
                        + "】的图书分配给预约读者["
                        + rdid
                        + "],取消日期["
                        + addDateStr
                        + "]，该书为【"
                        + getLibName(con, _orglib)
                        + "】馆图书，请配送到取书馆【"
                        + getLibName(con, pickuplibcode)
                        + "】,取书地点【"
                        + getLocalName(con, getPickuplocalcode(con, rowid))
                        + "】！";
                isTransport = true;
            }
            // 取书馆与还书馆相同(且不是zjlib)但取书地点不同时，需要配送
            else if ((pickuplibcode.equals("") || !pickuplibcode.equals(returnlibcode)
                    || !pickuplibcode.equals("zjlib"))
                    && !pickuplibcode.equals("")
                    && pickuplibcode.equals(returnlibcode)
                    && !pickuplocalcode.equals(curlocal)) {
                sql = "UPDATE reservation SET state = " + STATE_TRANSPORT
                        + ", canceldate = TIMESTAMP '" + dateTimeStr + "',"
                        + " duetime = SYSDATE ," + " barcode = '" + sqlStr(barcode)
                        + "'" + ",returnLibcode='" + sqlStr(returnlibcode) + "'"
                        + ",returnLocal='" + sqlStr(curlocal) + "'"
                        + " WHERE rowid = '" + sqlStr(rowid) + "'";
                mesStr = "该册条码号为【"
                        + barcode
                        + "】的图书分配给预约读者["
                        + rdid
                        + "],取消日期["
                        + addDateStr
                        + "]，该书为【"
                        + getLibName(con, _orglib)
                        + "】馆图书，请配送到取书馆【"
                        + getLibName(con, pickuplibcode)
                        + "】,取书地点【"
                        + getLocalName(con, getPickuplocalcode(con, rowid))
                        + "】！";
                isTransport = true;
            }
        }
        // The reservation update and the holding update to state 9 are joined with the ]] marker
        // and passed to DbUtil.batchDML as one string. The same combined text is logged on
        // success.
        sql += "]]";
        sql += "UPDATE holding SET state = 9"
                + " WHERE barcode = '" + sqlStr(barcode) + "'";
        String ret = DbUtil.batchDML(con, sql);

        // matches with the pattern -1 is true only when the whole result is exactly -1, the
        // failure value checked here.
        if (ret.matches("-1")) {
            message = "预约分配出错，请联系管理员查服务器日志!";
            System.out.println("预约分配出错:" + sql);
            return -1;

        } else {
            LogForCirUtil.logCirSqlBatch(sql);
            // The success message shows rdloginid, or rdphone when rdloginid is empty. It includes
            // the pickup location name only when the reservation's pickuplocal resolves to a name
            // in p_local.
            String pickupLocalSql = "select name from p_local where localcode in (select pickuplocal from reservation where rowid='"
                    + sqlStr(rowid) + "')";
            String pickuplocal = DbUtil.sqlSELECT(con, pickupLocalSql);
            message = "该册条码号为【" + barcode + "】的图书分配给预约读者[" + rdid
                    + "]，姓名[" + rdname + "]，电话["
                    + (rdloginid.equals("") ? rdphone : rdloginid) + "]"
                    + (pickuplocal.trim().equals("") ? "" : "，取书地点[" + pickuplocal + "]")
                    + "，取消日期[" + addDateStr + "]，请放到预约架上！";
        }
        // Returns 5 for a copy that must be shipped to the pickup library. This value equals
        // STATE_CANCEL_RETURN and is the code documented for autoDist.
        if (isTransport) {
            return STATE_CANCEL_RETURN;
        }
        return 0;
    }

    /**
     * 根据读者类型获取预约书籍的取书天数
     * 
     * @param con
     * @param resRowid
     * @return
     */
    private int getResDateNum(Connection con, String resRowid) {
        // Joins reservation to reader to the reader-type table to get the pickup period. An empty
        // result counts as 7 and a failed query leaves 7, while non-numeric text makes
        // Integer.parseInt throw.
        String sql = "select p.RESDATENUM from p_rctype p,reader rd,reservation rs "
                + "where p.readertype=rd.rdtype and rd.rdid=rs.rdid and rs.rowid='"
                + sqlStr(resRowid) + "'";
        String resDateNum = null;
        int returnValue = 7;
        try {
            resDateNum = DbUtil.sqlSELECT(con, sql);
            if (resDateNum == null || resDateNum.trim().equals("")) {
                resDateNum = "7";
            }
            returnValue = Integer.parseInt(resDateNum);
        } catch (SQLException sqle) {
            System.out.println(sqle);
        }
        return returnValue;
    }

    /**
     * Returns the library's display name, or an empty string when no row matches. When the query
     * fails it returns the SQLException text, so callers always get a string to put into messages.
     */
    public String getLibName(Connection con, String libcode) {
        String localname = "";
        Statement s = null;
        ResultSet res = null;

        try {
            s = con.createStatement();
            String sql = "SELECT name "
                    + " FROM p_libcode where libcode = '" + sqlStr(libcode.trim())
                    + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                localname = getUtil.getString(res, "name");
            }

        } catch (SQLException sqe) {
            localname = sqe.toString();
        } finally {
            try {
                if (res != null)
                    res.close();
                if (s != null)
                    s.close();
            } catch (Exception e) {
                // Ignore these exceptions
            }
        }

        return localname;
    }

    /**
     * Same contract as getLibName, but the code is compared against the trimmed localcode column,
     * so codes stored with padding still resolve.
     */
    public String getLocalName(Connection con, String localcode) {
        String localname = "";
        Statement s = null;
        ResultSet res = null;

        try {
            s = con.createStatement();
            String sql = "SELECT name "
                    + " FROM p_local where trim(localcode) = '" + sqlStr(localcode)
                    + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                localname = getUtil.getString(res, "name");
            }

        } catch (SQLException sqe) {
            localname = sqe.toString();
        } finally {
            try {
                if (res != null)
                    res.close();
                if (s != null)
                    s.close();
            } catch (Exception e) {
                // Ignore these exceptions
            }
        }

        return localname;
    }

    /**
     * 根据预约id，获取该预约的取书馆编码
     * 
     * @param con
     * @param resRowid
     * @return
     */
    private String getPickupLibcode(Connection con, String resRowid) {
        // Maps the reservation's pickup location to its owning library through p_local. A null or
        // blank value, or a failed query, yields an empty string, which distReservation treats as
        // having no pickup library.
        String sql = "select p.libcode from p_local p,reservation rs where rs.pickuplocal=p.localcode and rs.rowid='"
                + sqlStr(resRowid) + "'";
        String pickupLibcode = "";
        try {
            pickupLibcode = DbUtil.sqlSELECT(con, sql);
            if (pickupLibcode == null || pickupLibcode.trim().equals("")) {
                pickupLibcode = "";
            }
        } catch (SQLException sqle) {
            System.out.println(sqle);
        }
        return pickupLibcode;
    }

    /**
     * Returns the reservation's raw pickuplocal code, or an empty string when it is absent or the
     * query fails.
     */
    private String getPickuplocalcode(Connection con, String resRowid) {
        String sql = "select pickuplocal from reservation where rowid='"
                + sqlStr(resRowid) + "'";
        String pickupLibcode = "";
        try {
            pickupLibcode = DbUtil.sqlSELECT(con, sql);
            if (pickupLibcode == null || pickupLibcode.trim().equals("")) {
                pickupLibcode = "";
            }
        } catch (SQLException sqle) {
            System.out.println(sqle);
        }
        return pickupLibcode;
    }

    /**
     * 自动分配预约图书
     * 
     * @param con
     * @param libcode
     * @param barcode
     * @return 0 分配成功 1 已分配且未超过取书期限 2 没有可分配的预约,需入库 3 预约分配失败 4 图书状态不能分配 5 分配成功,需配送到取书馆
     * @throws SQLException
     */
    public int autoDist(Connection con, String libcode, String barcode)
            throws SQLException {
        // Cleared so that each return code carries only this call's text. Copies in holding state
        // 2 or 9 pass isBookAutodist; any other state returns 4 with the message set there.
        message = "";
        if (!isBookAutodist(con, barcode)) {
            return 4;
        }
        // 如果已经分配,检查是否超出取书时间,如果没有,错误
        if (isDisted(con, barcode)) {
            // 如果没有超期,返回1
            if (!isOverdate(con, barcode)) {
                // An assigned copy whose deadline has not passed is sent back to the reservation
                // shelf with code 1. This includes every state 6 transit assignment, because
                // isOverdate counts only state 2 rows.
                message = "[" + barcode + "]" + "还没有超过取书范围！请放回预约架！";
                return 1;
            } else {
                // 避免预约中超期的情况,直接修改为超期.
                overdateReservation(con, barcode);
            }

        }
        // 根据图书等级,查询读者等级,以及预约优先策略,得到该预约
        // 如果没有预约,或者没有可供分配的预约,错误
        if (!hasReservation(con, libcode, barcode)) {// 注意子函数中的是YYYY-MM-DD
            // No waiting request and a holding state other than 9: cancelled requests (state 0)
            // for this barcode are closed as 5, and code 2 tells the caller to put the copy back
            // in stock.
            if (!DbUtil
                    .sqlSELECT(
                            con,
                            "select state from holding where barcode='"
                                    + sqlStr(barcode) + "'").equals("9")) {
                DbUtil.sqlDML(
                        con,
                        "update reservation set state=5, duetime = SYSDATE WHERE state ="
                                + STATE_CANCEL
                                + " and barcode = '"
                                + sqlStr(barcode) + "'");
                LogForCirUtil.logCirSql(LogForCirUtil
                        .changSysdateToTime("update reservation set state=5, duetime = SYSDATE WHERE state ="
                                + STATE_CANCEL
                                + " and barcode = '"
                                + sqlStr(barcode) + "'"));
                message = "[" + barcode + "]" + "没有预约记录！请入库！";
                return 2;
            } else {
                // Holding state 9 with no active assignment: the copy is set back to holding state
                // 2 (the value of STATE_DIST), cancelled requests are closed, and code 2 is
                // returned.
                if (!isDisted(con, barcode)) {
                    DbUtil.sqlDML(
                            con,
                            "update holding set state=" + STATE_DIST
                                    + " where barcode='" + sqlStr(barcode) + "'");
                    LogForCirUtil
                            .logCirSql("update holding set state="
                                    + STATE_DIST + " where barcode='"
                                    + sqlStr(barcode) + "'");
                    DbUtil.sqlDML(
                            con,
                            "update reservation set state=5, duetime = SYSDATE WHERE state ="
                                    + STATE_CANCEL
                                    + " and barcode = '"
                                    + sqlStr(barcode) + "'");
                    LogForCirUtil
                            .logCirSql(LogForCirUtil
                                    .changSysdateToTime("update reservation set state=5, duetime = SYSDATE WHERE state ="
                                            + STATE_CANCEL
                                            + " and barcode = '"
                                            + sqlStr(barcode) + "'"));
                    message = "[" + barcode + "]" + "预约已经取消！请入库！";
                    return 2;
                }
                // 把已取消的预约标记为取消已回库
                DbUtil.sqlDML(
                        con,
                        "update reservation set state=5, duetime = SYSDATE WHERE state ="
                                + STATE_CANCEL
                                + " and barcode = '"
                                + sqlStr(barcode) + "'");
                LogForCirUtil
                        .logCirSql(LogForCirUtil
                                .changSysdateToTime("update reservation set state=5, duetime = SYSDATE WHERE state ="
                                        + STATE_CANCEL
                                        + " and barcode = '"
                                        + sqlStr(barcode) + "'"));
            }
        } else {
            // 如果已经有预约,如果分配状态没有处理,就更新分配状态
            if (DbUtil.sqlSELECT(con,
                    "select state from holding where barcode='" + sqlStr(barcode) + "'").equals("9")) {
                // A copy in holding state 9 that has waiting requests is reset to holding state 2.
                // distReservation writes 9 again only if it assigns the copy, so after a failed
                // assignment the copy stays at 2.
                DbUtil.sqlDML(
                        con,
                        "update holding set state="
                                + STATE_DIST
                                + " where barcode='"
                                + sqlStr(barcode) + "'");
                LogForCirUtil
                        .logCirSql("update holding set state="
                                + STATE_DIST + " where barcode='"
                                + sqlStr(barcode) + "'");
            }
            // 把已取消的预约标记为取消已回库
            DbUtil.sqlDML(
                    con,
                    "update reservation set state=5, duetime = SYSDATE WHERE state ="
                            + STATE_CANCEL
                            + " and barcode = '"
                            + sqlStr(barcode) + "'");
            LogForCirUtil
                    .logCirSql(LogForCirUtil
                            .changSysdateToTime("update reservation set state=5, duetime = SYSDATE WHERE state ="
                                    + STATE_CANCEL
                                    + " and barcode = '"
                                    + sqlStr(barcode) + "'"));
        }

        // 更新该图书预约的分配状态
        int distRet = distReservation(con, libcode, barcode);
        // distReservation's -1 becomes 3, while 0 and 5 pass through. When the copy is still
        // assigned but no request is waiting, the candidate list is empty and this path returns 3.
        if (distRet == 0 || distRet == STATE_CANCEL_RETURN) {
            return distRet;
        } else {
            return 3;
        }

    }

    /**
     * 预约取消
     * 
     * @param con
     * @param libcode
     * @param bookrecno
     * @param rdid
     * @throws SQLException
     */
    public void cancelReservation(Connection con, String libcode,
            String bookrecno, String rdid) throws SQLException {
        // Cancels every reservation by this reader for the bibliographic record at the given
        // reservation library, whatever its current state. canceldate and duetime are stamped with
        // the database time. autoDist later turns these state 0 rows into state 5 when the copy
        // comes back.
        String sql = "UPDATE reservation SET state = " + STATE_CANCEL
                + " , canceldate = SYSDATE , duetime = SYSDATE  WHERE reslib = '"
                + sqlStr(libcode) + "' " + " AND bookrecno = '" + sqlStr(bookrecno)
                + "' AND rdid = '" + sqlStr(rdid) + "'";
        DbUtil.batchDML(con, sql);
        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
    }

    /**
     * 预约配送到馆自动分配
     * 
     * @param barcode
     * @return
     */
    public String autoResTransport(Connection con, String barcode) {
        String rSql = "";
        String updateSql = "";
        String rdids = "";
        String num = "";
        try {
            // Completes a transit: the barcode's state 6 reservation becomes state 2 with a new
            // pickup period starting now. The return value is DbUtil.sqlDML's result. It stays
            // empty when no transit row exists or an exception occurs, and the success message is
            // set only when exactly one row changed.
            rSql = "select rdid from reservation where state="
                    + STATE_TRANSPORT + " and barcode='" + sqlStr(barcode) + "'";
            rdids = StringUtils.trimToEmpty(DbUtil.sqlSELECT(con, rSql));
            if (!rdids.equals("")) {
                // disRdid is set as soon as a transit reader is found, before the update runs.
                disRdid = rdids;
                // 根据读者id获取取书天数
                int days = 7;
                days = getResDateNumByRdid(con, rdids);
                // sysdate+days adds whole days to the current database time, so with days = 7 the
                // deadline falls at the same time of day a week later. distReservation instead
                // starts its deadline from today's midnight.
                updateSql = "update reservation set canceldate=sysdate+" + days
                        + ", DUETIME=sysdate,state=" + STATE_DIST
                        + " where state=" + STATE_TRANSPORT + " and barcode='"
                        + sqlStr(barcode) + "' ";
                num = DbUtil.sqlDML(con, updateSql);
                if (num.equals("1")) {
                    message = "该条码【" + barcode + "】分配成功！";
                }
            } else {
                message = "该条码【" + barcode + "】不存在配送中的预约记录，无法分配！";
            }
        } catch (Exception e) {
            System.out.println("预约配送到馆分配：" + rSql);
        }
        return num;
    }

    /**
     * 根据读者id获取读者类型的预约图书取书天数
     * 
     * @param con
     * @param rdid
     * @return
     */
    private int getResDateNumByRdid(Connection con, String rdid) {
        // Same lookup and 7-day fallback as getResDateNum, but keyed by reader id instead of
        // reservation rowid.
        String sql = "select p.RESDATENUM from p_rctype p,reader rd "
                + "where p.readertype=rd.rdtype and rd.rdid='" + sqlStr(rdid) + "'";
        String resDateNum = null;
        int returnValue = 7;
        try {
            resDateNum = DbUtil.sqlSELECT(con, sql);
            if (resDateNum == null || resDateNum.trim().equals("")) {
                resDateNum = "7";
            }
            returnValue = Integer.parseInt(resDateNum);
        } catch (SQLException sqle) {
            System.out.println("获取预约取书天数失败：" + sql);
        }
        return returnValue;
    }

    /**
     * 预约完成
     * 
     * @param con
     * @param barcode
     * @throws SQLException
     */
    public void finishReservation(Connection con, String barcode, String rdid)
            throws SQLException {
        // 如果没有预约,忽略
        if (!isDisted(con, barcode)) {
            return;
        }

        // Marks only this reader's assigned or in-transit reservation on the barcode as picked up.
        // If the copy is assigned to someone else, no row changes.
        String sql = "UPDATE reservation SET state = " + STATE_SUCCESS
                + ", duetime = SYSDATE WHERE barcode = '" + sqlStr(barcode)
                + "' and (state =" + STATE_DIST + " or state ="
                + STATE_TRANSPORT + ") and rdid='" + sqlStr(rdid) + "'";
        DbUtil.batchDML(con, sql);
        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
    }

    /**
     * 预约超期
     * 
     * @param con
     * @param barcode
     * @throws SQLException
     */
    private void overdateReservation(Connection con, String barcode)
            throws SQLException {
        // Reads one reader whose state 2 reservation on this barcode is past its canceldate before
        // the update runs; rownum<2 keeps the first row. This must happen first, because after the
        // update no state 2 row is left to identify the reader.
        String rdid = DbUtil
                .sqlSELECT(
                        con,
                        "select rdid from reservation WHERE barcode = '"
                                + sqlStr(barcode)
                                + "' and state="
                                + STATE_DIST
                                + " and canceldate < sysdate and rownum<2");

        // Moves every expired assignment on the barcode to state 4 and returns the holding to
        // state 2 in one batch.
        String sql = "UPDATE reservation SET state = " + STATE_OVERDATE
                + ", duetime = SYSDATE WHERE barcode = '" + sqlStr(barcode)
                + "' and state=" + STATE_DIST + " and canceldate < sysdate";

        sql += "]]";
        sql += "UPDATE holding SET state = 2"
                + " WHERE barcode = '" + sqlStr(barcode) + "'";
        String ret = DbUtil.batchDML(con, sql);
        LogForCirUtil.logCirSqlBatch(sql);
        // 读者不取书次数统计
        String upReaderSql = "update reader set NOTGETRESBOOKNUM=NOTGETRESBOOKNUM+1 where rdid='"
                + sqlStr(rdid) + "'";
        // The reader's not-collected counter goes up once per call. A failed counter update is
        // only printed and does not stop the return flow in autoDist.
        ret = DbUtil.sqlDML(con, upReaderSql);
        if (ret.equals("-1")) {
            System.out.println("读者增加预约不取书次数失败：" + upReaderSql);
        } else {
            LogForCirUtil.logCirSql(upReaderSql);
        }
    }

    /**
     * 预约是否逾期
     * 
     * @param con
     * @param barcode
     * @return
     * @throws SQLException
     */
    private boolean isOverdate(Connection con, String barcode)
            throws SQLException {

        // Compares canceldate with the current database time, time of day included. Only state 2
        // rows are counted, so an in-transit state 6 assignment is never reported overdue.
        String sql = "SELECT COUNT(*) FROM reservation WHERE "
                + " canceldate < sysdate " + "AND barcode = '" + sqlStr(barcode)
                + "' and state=" + STATE_DIST;
        String ret = DbUtil.sqlSELECT(con, sql);
        int i = getInt(ret);
        if (i > 0)
            return true;
        return false;

    }

    /**
     * 图书是否已经分配
     * 
     * @param con
     * @param barcode
     * @return
     * @throws SQLException
     */
    public boolean isDisted(Connection con, String barcode) throws SQLException {

        // A copy with an assigned (2) or in-transit (6) reservation counts as distributed. getInt
        // turns a missing count into 0.
        String sql = "SELECT COUNT(*) FROM reservation WHERE "
                + "(state =" + STATE_DIST + " or state =" + STATE_TRANSPORT
                + ") and barcode = '" + sqlStr(barcode) + "'";
        String ret = DbUtil.sqlSELECT(con, sql);
        int i = getInt(ret);
        if (i > 0)
            return true;
        return false;

    }

    /**
     * 根据图书信息,查询可分配给该图书的预约,按预约时间排序,没有任何预约,返回空列表
     * 
     * @param con
     * @param libcode
     * @param barcode
     * @return 每项为 {rdid, rowid}
     * @throws SQLException
     */
    public ArrayList<String[]> getReserveRdid(Connection con, String libcode,
            String barcode) throws SQLException {

        ArrayList<String[]> list = new ArrayList<String[]>();

        // Reloads the library configuration on every call. An IsAllowLibResAllot value of 0 limits
        // candidates to requests placed at libcode; any other value admits requests from all
        // libraries.
        LibraryConfig.loadConfig(con);
        int isAllow = LibraryConfig.getIsAllowLibResAllot();
        // 先判断是否为组合图书中的一本，如果组合中已有图书处于预约状态，则不再分配
        String packageno = "";
        try {
            // For a packaged copy, any package member in holding state 9 means the package is
            // already held, so the empty list is returned. Errors in this check are ignored and
            // the search continues.
            packageno = DbUtil.sqlSELECT(con,
                    "select packageno from holding where barcode='" + sqlStr(barcode)
                            + "'");
            packageno = packageno.trim();
            if (!packageno.trim().equals("")) {
                String count = DbUtil.sqlSELECT(con,
                        "select count(*) from holding where packageno='" + sqlStr(packageno)
                                + "' and state=9");
                if (!count.equals("0")) {
                    return list;
                }
            }
        } catch (Exception e) {
        }
        // 图书流通类型不提供预约服务(ispreviservice为0)时，不分配
        try {
            // A circulation type whose ispreviservice is exactly 0 gets no candidates. An empty or
            // failed lookup does not block the search.
            String cirtypeSQL = "select ispreviservice from p_bctype where CIRTYPE in (select cirtype from holding where barcode='"
                    + sqlStr(barcode) + "')";
            String isPreviService = DbUtil.sqlSELECT(con, cirtypeSQL);
            if (isPreviService.equals("0")) {
                return list;
            }
        } catch (SQLException e) {
        }
        // Selects waiting requests (state 1) for this copy's bibliographic record, earliest
        // resdate first. A request qualifies when its canceldate is after today's midnight, its
        // volume info equals the copy's or is null on both sides, and the copy is not in a
        // forbidden location.
        String sql = "SELECT r.rowid r_rowid,r.rdid r_rdid FROM holding h, reservation r  WHERE h.bookrecno = r.bookrecno ";
        // 如果参数允许,则可以分配异馆预约
        if (isAllow == 0) {
            sql += " AND r.reslib = '" + sqlStr(libcode) + "'";
        }
        sql += " AND r.state = " + STATE_REGIST + " AND h.barcode = '"
                + sqlStr(barcode) + "'"
                + " AND r.canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')"
                + " AND ((h.volinfo is null and r.volinfo is null) " + "OR (h.volinfo=r.volinfo))"
                + " AND h.orglocal not in (select localcode from forbidreservelocal)"
                + " ORDER BY resdate";
        // 当前图书是组合中的一本
        if (!packageno.equals("")) {
            // For a packaged copy the query is rebuilt with packageno equality in place of the
            // volume test, so a request matches the whole package rather than one volume.
            sql = "SELECT r.rowid r_rowid,r.rdid r_rdid FROM holding h, reservation r  WHERE h.bookrecno = r.bookrecno ";
            // 如果参数允许,则可以分配异馆预约
            if (isAllow == 0) {
                sql += " AND r.reslib = '" + sqlStr(libcode) + "'";
            }
            sql += " AND r.state = " + STATE_REGIST
                    + " AND h.barcode = '" + sqlStr(barcode) + "'"
                    + " AND r.canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')"
                    + " AND (h.packageno=r.packageno)"
                    + " AND h.orglocal not in (select localcode from forbidreservelocal)"
                    + " ORDER BY resdate";
        }

        Statement s = null;
        ResultSet res = null;
        String rowid = "";
        String rdid = "";
        try {
            s = con.createStatement();
            res = s.executeQuery(sql);
            // Each row becomes {rdid, rowid}, the order distReservation reads as array[0] and
            // array[1]. A query error is printed and the list is returned as collected so far.
            // Failures while closing in the finally block propagate as SQLException.
            while (res.next()) {
                String[] rdidArray = new String[2];
                rowid = res.getString("r_rowid");
                rdid = res.getString("r_rdid");
                rdidArray[0] = rdid;
                rdidArray[1] = rowid;
                list.add(rdidArray);
            }
        } catch (SQLException sqe) {
            System.out.print(sqe.toString());
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (s != null) {
                s.close();
                s = null;
            }
        }

        return list;
    }

    private String getFirst(Connection con, String libcode, String barcode)
            throws SQLException {

        LibraryConfig.loadConfig(con);
        int isAllow = LibraryConfig.getIsAllowLibResAllot();
        // 无论预约优先策略如何,都找到相关请求中最早的一个进行图书分配
        String sql = "select * from (" + "SELECT r.rowid r_rowid,r.rdid r_rdid "
                + "FROM holding h, reservation r  " + "WHERE h.bookrecno = r.bookrecno ";
        // 如果参数允许,则可以分配异馆预约
        if (isAllow == 0) {
            sql += " AND r.reslib = '" + sqlStr(libcode) + "'";
        }
        sql += " " + "AND r."
                + "state = "
                + STATE_REGIST
                + ""
                + " AND h.barcode = '"
                + sqlStr(barcode)
                + "'"
                + " AND r.canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')"
                + " AND ((h.volinfo is null and r.volinfo is null) "
                + "OR" + " (h.volinfo=r.volinfo))"
                + " AND h.orglocal not in (select localcode from forbidreservelocal)"
                + " " + "ORDER BY resdate"
                + ") where rownum<2";

        Statement s = null;
        ResultSet res = null;
        String rowid = "";
        String rdid = "";
        try {
            s = con.createStatement();
            res = s.executeQuery(sql);
            int recNum = 0;
            if (res.next()) {
                rowid = res.getString("r_rowid");
                rdid = res.getString("r_rdid");
                recNum++;
            }
        } catch (SQLException sqe) {
            System.out.print(sqe.toString());
            return "";
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (s != null) {
                s.close();
                s = null;
            }
        }

        return rowid;
    }

    private String getRdid(Connection con, String rowid) throws SQLException {
        return DbUtil.sqlSELECT(con,
                "SELECT rdid FROM reservation WHERE rowid = '" + sqlStr(rowid) + "'");
    }

    /**
     * Every COUNT(*) result and numeric flag in the class goes through here. null or blank text
     * counts as 0. Other text must be an integer, or Integer.parseInt throws
     * NumberFormatException, which none of the callers catch.
     */
    private int getInt(String str) {
        if (str == null) {
            return 0;
        }
        str = str.trim();
        if (str.length() == 0) {
            return 0;
        }
        return Integer.parseInt(str);
    }

    /**
     * Doubles each single quote so that a value such as it's stays inside its quoted SQL literal
     * as it''s.
     */
    private static String sqlStr(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    private double getDouble(String str) {
        if (str == null) {
            return 0;
        }
        str = str.trim();
        if (str.length() == 0) {
            return 0;
        }
        return Double.parseDouble(str);
    }

    /**
     * 判断是否有相应的预约
     * 
     * @param con
     * @param libcode
     * @param barcode
     * @return
     * @throws SQLException
     */
    public boolean hasReservation(Connection con, String libcode, String barcode)
            throws SQLException {
        // Applies the same filters as the non-package query in getReserveRdid but only counts
        // rows. It has neither the packaged-copy check nor the packageno match, so true here does
        // not guarantee that getReserveRdid returns a candidate; in that case distReservation
        // returns -1.
        LibraryConfig.loadConfig(con);
        int isAllow = LibraryConfig.getIsAllowLibResAllot();
        // 图书流通类型不提供预约服务(ispreviservice为0)时，视为没有预约
        try {
            String cirtypeSQL = "select ispreviservice from p_bctype where CIRTYPE in (select cirtype from holding where barcode='"
                    + sqlStr(barcode) + "')";
            String isPreviService = DbUtil.sqlSELECT(con, cirtypeSQL);
            if (isPreviService.equals("0")) {
                return false;
            }
        } catch (SQLException e) {
        }

        String sql = "SELECT COUNT(*) FROM holding h, reservation r  WHERE h.bookrecno = r.bookrecno ";
        // 如果参数允许,则可以分配异馆预约
        if (isAllow == 0) {
            sql += " AND r.reslib = '" + sqlStr(libcode) + "'";
        }
        sql += " AND r.state = " + STATE_REGIST + " AND h.barcode = '"
                + sqlStr(barcode) + "'"
                + " AND r.canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')"
                + " AND ((h.volinfo is null and r.volinfo is null) "
                + "OR (h.volinfo=r.volinfo))";
        sql += " AND h.orglocal not in (select localcode from forbidreservelocal)";
        int resnum = 0;
        try {
            String ret = DbUtil.sqlSELECT(con, sql);
            resnum = getInt(ret);
        } catch (SQLException e) {
            System.out.println(e.toString());
            throw e;
        }

        if (resnum > 0) {
            return true;
        }
        return false;
    }

    /**
     * 所属馆是否允许有预约的图书续借
     * 
     * @param con
     * @param libcode
     * @return
     * @throws SQLException
     */
    private boolean isLibcodePermmit(Connection con, String libcode)
            throws SQLException {
        // renewres is read through getInt. 0 or a missing value forbids renewing a reserved copy,
        // and any other number allows it. Query errors are printed and rethrown.
        String sql = "SELECT renewres FROM p_libcode WHERE libcode = '"
                + sqlStr(libcode) + "'";
        String sret = "";
        try {

            sret = DbUtil.sqlSELECT(con, sql);

        } catch (SQLException e) {
            System.out.println(e.toString());
            throw e;
        }
        int ret = getInt(sret);
        if (ret == 0) {
            return false;
        }
        return true;
    }

    /**
     * 判断图书是否能够预约分配,
     * 
     * @param con
     * @param bookbarno
     * @return true 如果是ON_SHELF,或者RESERVATION 状态的图书
     * @throws SQLException
     */
    boolean isBookAutodist(Connection con, String bookbarno) throws SQLException {
        // Holding state 2 or 9 may be processed. Any other positive state is refused with its
        // p_holdstate name in the message, and 0 or a missing copy produces a not-found message.
        // The name lookup runs before the check and uses the raw state text.
        boolean ret = true;
        int state = 0;
        String sql = "SELECT state FROM holding WHERE barcode ='" + sqlStr(bookbarno) + "'";
        String sstate = DbUtil.sqlSELECT(con, sql);
        String stateSql = "select statename from p_holdstate where statetype = "
                + sstate;
        String stateName = DbUtil.sqlSELECT(con, stateSql);

        state = getInt(sstate);
        if (state > 0) {
            if ((state == 2)
                    || (state == 9)) {
                ret = true;
            } else {
                message = "条码[" + bookbarno + "]状态为: ["
                        + stateName + "]."
                        + "不能做回库处理!";
                ret = false;
            }
        } else {
            message = "条码[" + bookbarno + "]"
                    + "没有找到!";
            ret = false;
        }
        return ret;
    }

    public void main(String[] args) throws Exception {
        DbConnectionCache cp = DbConnectionCache.getInstance();
        Connection con = null;
        con = cp.getConnection();

        try {

            isDisted(con, "A0001");

        } catch (Exception e) {
        } finally {
            if (con != null)
                con.close();
        }
    }

}
