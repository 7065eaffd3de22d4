package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Loan checks for one library. sLibCode decides whether a reader is local or interlibrary, and
 * rdEndPreNotifyDay controls the expiry notice.
 */
public final class circUtil {

    /**
     * Compared with the reader's rdlib to choose local or interlibrary rules. It is also the
     * libcode used for p_libpara and isNotLoanPay, even for interlibrary readers.
     */
    String sLibCode = "";

    /**
     * Zero or less turns off the "400" expiry notice.
     */
    int rdEndPreNotifyDay = 0;

    // 101: 无此读者
    // 102: 读者状态不允许借书
    // 103: 读者证尚未进入使用期限
    // 104：读者证已经过期
    // 105：已经超过途径量
    // 106：该读者未开通或期类型读者暂停借书
    // 108: 读者借书欠款额超限
    // 109: 数据库错误
    public boolean isReaderLoanable(Connection con, String rdbarno) {
        // Every failed rule adds a message, and some notices ("400", "105-3", "108-1", "108-3",
        // "108-4") leave the result unchanged. The state names are indexed by rdcfstate when the
        // "102" message is built.
        String[] strState = getAllReaderStateType(con);

        boolean ret = true;

        // 读者借书欠款额
        double money;

        PreparedStatement stmt = null;
        ResultSet res = null;

        try {
            // 读者所在馆代码
            String rdlib = "";

            Date today = new Date();

            // 途径量
            int loanednum = 0, maxloannum = 0, maxlibloannum = 0, libloanednum = 0, maxloanandsernum = 0;
            int serloanednum = 0;

            // 读者类型、馆际借书，用来检察是否支持馆际借书
            String rdtype = "", rdlibtype = "";
            int rdglobal = 0;
            int rdscore = 0;

            // 检查卡片合法性
            String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib,  a.rdtype , a.rdglobal , a.rdlibtype, a.rdscore"
                    + " FROM reader a where a.rdid = ?";
            stmt = con.prepareStatement(sql);
            stmt.setString(1, rdbarno);
            res = stmt.executeQuery();

            if (res.next()) {
                // 读者所在馆
                rdlib = getUtil.getString(res, "rdlib");

                // 读者状态

                int fcstate = getUtil.getInt(res, "rdcfstate");
                rdscore = getUtil.getInt(res, "rdscore");

                // Only states 1 and 10 may borrow.
                if (fcstate != 1 && fcstate != 10) {
                    addMsg("102", "当前读者证处于状态： [" + strState[fcstate] + "]");
                    ret = false;
                }

                Date d1 = res.getDate("rdstartdate");
                if (d1.after(today)) {
                    addMsg("103", "读者证尚未进入使用有效期范围!");
                    ret = false;
                }

                Date d2 = res.getDate("rdenddate");
                if (compareDay(today, d2) > 0) {
                    addMsg("104", "读者证已经过期!");
                    ret = false;
                }

                // 读者类型
                rdtype = getUtil.getString(res, "rdtype");
                rdlibtype = getUtil.getString(res, "rdlibtype");
                rdglobal = getUtil.getInt(res, "rdglobal");

                // 读者证过期前提醒天数
                if (rdEndPreNotifyDay > 0) {
                    GregorianCalendar gc1 = new GregorianCalendar();
                    GregorianCalendar gc2 = new GregorianCalendar();
                    gc2.setTime(d2);

                    if (gc1.before(gc2)) {
                        // Runs only while now is before rdenddate. The "400" notice is shown when
                        // the remaining days are within rdEndPreNotifyDay, for example 3 days left
                        // with a setting of 7.
                        int days = this.getIntervalDays(gc1, gc2);
                        if (days <= rdEndPreNotifyDay) {
                            addMsg("400", "读者证距离到期仅剩：" + days + " 天！");
                        }
                    }
                }
            } else {
                addMsg("101", "[" + rdbarno + "]读者没有找到!");
                ret = false;
            }// end if

            // 检查是否为子证
            String cardIdSql = "select PRDID from READER_P_CHILD where CRDID='" + StringEscapeUtils.escapeSql(rdbarno) + "'";
            String strRet = DbUtil.sqlSELECT(con, cardIdSql);
            // A blank result or "-1" means no parent card was found. Any other value marks this
            // reader as a child card, and child cards are refused.
            if ((strRet != null) && (!strRet.trim().equals("")) && (!strRet.trim().equals("-1"))) {
                addMsg("101-1", "子证不能借书!");
                ret = false;
            }

            // 读者证无效时不再继续检查
            if (!ret) {

                // Card problems end the check here, so debt, overdue and count messages are not
                // added for an invalid card.
                return ret;
            }

            // 读者借书欠款额
            money = getReaderMoney(con, rdbarno);
            // 读者最大可借欠款额
            double maxduty = getMaxduty(con, rdbarno);
            double libmaxduty = getLibMaxduty(con, rdbarno);
            /* 检查过期 -start */
            int overs = hasOverdate(con, rdbarno);
            if (overs > 0) {
                // A value of 1 lets a reader with overdue books still borrow with only a notice.
                // Any other value refuses.
                if (getIsOverdateBorrow(con, rdbarno) == 1) {
                    addMsg("108-1", "读者有[" + overs + "]册图书过期!");
                } else {
                    addMsg("108-1", "读者有[" + overs + "]册图书过期，请先还回!");
                    ret = false;
                }

            }
            if (!ret) {

                return ret;
            }
            /* 检查过期 -end */

            // 最大借书量与已借数量

            maxloannum = getMaxLoanNum(con, rdbarno);
            loanednum = getLocalLoanedNum(con, rdbarno);

            maxlibloannum = getLibMaxLoanNum(con, rdbarno);
            libloanednum = getLibLoanedNum(con, rdbarno);

            serloanednum = getSerLoanedNum(con, rdbarno);
            // 对于本馆读者，需要检察本馆图书类型是否能够被读者借过
            if (rdlib.equals(sLibCode)) {
                if (!isTypeUsable(con, rdtype)) {
                    addMsg("106", "未开通或者该类型读者暂停借书!");
                    ret = false;
                }

                // A negative money is a debt, and a negative maxduty means no limit. For example,
                // money -12.5 with maxduty 10 gives 12.5 > 10, so the loan is refused. The
                // over-limit message takes precedence over the plain debt notices.
                if ((maxduty >= 0) && ((-money) > maxduty)) {
                    addMsg("108", "读者欠款额为: " + (-money) + "超过本馆欠款可借限额: " + maxduty + "! 请先交付!");
                    ret = false;
                } else if ((money < 0) && isNotLoanPay(con, sLibCode)) {
                    // 如果存在欠款，添加消息
                    addMsg("108-4", "读者欠款额为: " + (-money) + "!");
                } else if (money < 0) {
                    // 如果存在欠款，但未超额，则添加消息
                    addMsg("108", "读者欠款额为: " + (-money) + "!");
                }
            } else {
                // 对于馆际借书，需要先判断读者是否允许馆际借书,再判断是否许可借书
                if (rdglobal == 0) {
                    addMsg("106", "未开通馆际借书!");
                    ret = false;
                } else if (!isLibTypeUsable(con, rdlibtype)) {
                    addMsg("106", "未开通或者该类型读者暂停馆际借书!");
                    ret = false;
                } else if (maxlibloannum <= 0) {
                    addMsg("106", "未开通馆际借书!");
                    ret = false;
                }

                // Interlibrary debt is checked against libmaxduty, but isNotLoanPay still reads
                // this library's setting.
                if ((libmaxduty >= 0) && ((-money) > libmaxduty)) {
                    addMsg("108", "读者欠款额为: " + (-money) + "超过馆际欠款可借限额: " + libmaxduty + "! 请先交付!");
                    ret = false;
                } else if ((money < 0) && isNotLoanPay(con, sLibCode)) {
                    addMsg("108-4", "读者欠款额为: " + (-money) + "!");
                } else if (money < 0) {
                    addMsg("108", "读者欠款额为: " + (-money) + "!");
                }
            }// end if

            // 数量超限
            if (ret) {
                // 本馆
                if (loanednum >= maxloannum) {
                    addMsg("105-3", "本馆借书数已达最大借数[" + maxloannum + "]. 不能继续借本馆图书!");
                }
                // 馆际
                if ((maxlibloannum > 0) && (libloanednum >= maxlibloannum)) {
                    addMsg("105-3", "馆际借书数已达最大借数[" + maxlibloannum + "]. 不能继续借馆际图书!");
                }


                // Local and interlibrary counts share one total. For example, 5 of 5 local plus 1
                // of 3 interlibrary gives 6 < 8, so the reader can still borrow.
                if ((loanednum + libloanednum) >= (maxloannum + maxlibloannum)) {
                    addMsg("105", "读者借书数量已达最大借数[" + (maxloannum + maxlibloannum) + "]. 不能继续借书!");
                    ret = false;
                }
                int allMaxLoanNum = getAllMaxLoanNum(con, rdbarno);
                // Zero or less means no area-wide limit.
                if (allMaxLoanNum > 0) {
                    if ((loanednum + libloanednum) >= allMaxLoanNum) {
                        addMsg("105", "读者借书数量已达通借通还区域内总借书数量[" + allMaxLoanNum + "]. " + "不能继续借书!");
                        ret = false;
                    }
                }

                // 读者借普通外借和专项外借中的图书数量不超过:读者的最大借书数量
                maxloanandsernum = getMaxLoanAndSerNum(con, rdbarno);
                // Zero or less means no combined limit for normal and special loans.
                if (maxloanandsernum > 0) {
                    if ((loanednum + serloanednum) >= maxloanandsernum) {
                        addMsg("105", "读者借书数量已达到普通外借和专项外借总借书数量[" + maxloanandsernum
                                + "]. 不能继续借书!");
                        ret = false;
                    }
                }


                /**
                 * 读者被取消借书数量限制时仍可借书
                 */
                if (!ret) {
                    // ret was true when this block began, so only the count limits above can have
                    // cleared it. Cancelling the count limit restores it. The checks after this
                    // point are not overridden.
                    ret = isCancelLoanNumLimit(con, rdbarno);
                }

                // 读者的专项外借有图书超期
                if (this.isHasOverSer(con, rdbarno)) {
                    String tmpLibCode = sLibCode;

                    String tmpSql = "select is_ser_overdue_lend_fail from p_libpara where libcode ='" + StringEscapeUtils.escapeSql(tmpLibCode) + "'";
                    String isSerOverdueLendFail = DbUtil.sqlSELECT(con, tmpSql);
                    // Only "1" refuses the loan; any other value only adds a notice.
                    if(isSerOverdueLendFail.equals("1")){
                        addMsg("108-2", "读者专项外借有图书超期， 不能继续借书!");
                        ret = false;
                    }else{
                        addMsg("108-3", "读者专项外借有图书超期。");
                    }
                }


                // 积分信息
                try {
                    boolean isUseScores = ScoreUtil.isUseScores(con,rdbarno);
                    if (isUseScores) {
                        // The result holds both columns joined by "]]". For example, "10]]1" gives
                        // unlockScores 10 and unfreeze_type 1.
                        String unlockScoresStr = DbUtil.sqlSELECT(con, "select unlock_scores,unfreeze_type from p_integral where libcode='" + StringEscapeUtils.escapeSql(rdlib) + "'");
                        //"10]]1"
                        String[] arr = unlockScoresStr.split("\\]\\]");
                        //解冻所需积分
                        int unlockScores = 1;
                        //解冻类型 0：积分大于或等于封顶分时解冻 1：按日期解冻
                        int unfreeze_type = 0;
                        // If parsing fails, the defaults 1 and 0 stay. If only one field is
                        // present, unlockScores is still parsed and the type stays 0.
                        try {
                            unlockScores = Integer.parseInt(arr[0]);
                            unfreeze_type = Integer.parseInt(arr[1]);
                        }catch (Exception e){

                        }
                        if(unfreeze_type==1){
                            String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + StringEscapeUtils.escapeSql(rdbarno) + "'");
                            freezeEndDayStr = freezeEndDayStr.trim();
                            Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                            String todayStr = DateUtil.formatDate(todayTime);
                            // An empty freeze end day never refuses the loan. A comparison result
                            // of zero or less refuses it.
                            if(freezeEndDayStr.length() != 0){
                                int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
                                if(isOverDate <= 0){
                                    addMsg("102", "读者处于冻结状态，冻结终止日期：" + freezeEndDayStr + "!");
                                    ret = false;
                                }
                            }
                        }else{
                            // In score mode, the freeze end day is checked only when rdscore is
                            // below the unlock score.
                            if (rdscore < unlockScores) {
                                String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + StringEscapeUtils.escapeSql(rdbarno) + "'");
                                freezeEndDayStr = freezeEndDayStr.trim();
                                Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                String todayStr = DateUtil.formatDate(todayTime);
                                if(freezeEndDayStr.length() != 0){
                                    int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
                                    if(isOverDate <= 0){
                                        addMsg("102", "读者积分："+rdscore+", 处于冻结状态，冻结终止日期：" + freezeEndDayStr + "!");
                                        ret = false;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

            }// end if


        } catch (SQLException sqe) {
            // A database error records "109" and refuses the loan. The finally block still closes
            // the reader query.
            addMsg("109", sqe.toString());
            ret = false;
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * 查询并解析读者的预约单id
     */
    public static String[] getOrderIdList(Connection con, String rdbarno) {
        // [[id1[[id2[[id3]]]]]]
        String[] orderIdArr = null;
        try {
            String sql = "select id from (select * from express_order where create_man = '" + StringEscapeUtils.escapeSql(rdbarno) + "') where state < 3 and order_type = 1";
            String orderIdListStr = DbUtil.sqlSELECT(con, sql);
            // The result is null when the query gives "-1" or a blank string, so callers must
            // check for null.
            if (!"-1".equals(orderIdListStr)) {
                if(StringUtils.isNotBlank(orderIdListStr)){
                    orderIdArr = orderIdListStr.split("\\[\\[");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderIdArr;
    }

    /**
     * 查询并解析预约单明细获取预约图书barcode
     */
    public static String[] getBarcodeArrByOrderId(Connection con, String orderId) {
        // [[barcode1[[barcode2[[barcode3]]]]]]
        String[] barcodeArr = null;
        try {
            //查询预约单中的图书条码
            String sql = "select barcode from express_orderDetail where EXPRESS_ID = '" + StringEscapeUtils.escapeSql(orderId) + "'";
            String barcodeArrStr = DbUtil.sqlSELECT(con, sql);
            // The result is null for "-1", for a blank string, or after an exception.
            if (!"-1".equals(barcodeArrStr)) {
                if(StringUtils.isNotBlank(barcodeArrStr)){
                    barcodeArr = barcodeArrStr.split("\\[\\[");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return barcodeArr;
    }

    /**
     * 根据book barcode 查询orglib
     */
    public static String getOrglibByBarcode(Connection con, String barcode) {
        String orglib = "";
        try {
            String sql = "select orglib from holding where barcode='" + StringEscapeUtils.escapeSql(barcode) + "'";
            orglib = DbUtil.sqlSELECT(con, sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orglib;
    }

    /**
     * 处理预约单信息：按图书所属馆统计预约册数并累加到已借数量
     */
    public static Map<String, Integer> processOrderBook(Connection con, String rdbarno, String rdlib, int orderLoanNum, int orderLoanNum_lib, int cloanednum, int clibloanednum) {
        // This method counts the books in open orders (state < 3, order_type 1) by the library
        // that holds them. A book held by rdlib counts as local; any other library counts as
        // interlibrary.
        Map<String, Integer> numMap = new HashMap<String, Integer>();

        // [[id1[[id2[[id3]]]]]]
        String [] orderIdArr = getOrderIdList(con, rdbarno);

        if (orderIdArr != null && orderIdArr.length > 0) {
            for (String orderId : orderIdArr) {
                // [[barcode1[[barcode2[[barcode3]]]]]]
                String[] barcodeArr = getBarcodeArrByOrderId(con, orderId.trim());
                if (barcodeArr != null && barcodeArr.length > 0) {
                    for (String barcode : barcodeArr) {
                        String orglib = getOrglibByBarcode(con, barcode.trim());
                        // Books whose holding library is "-1" or blank are counted in neither
                        // total.
                        if (!"-1".equals(orglib)) {
                            if(StringUtils.isNotBlank(orglib)){
                                if (orglib.equals(rdlib)) {
                                    orderLoanNum++;
                                } else {
                                    orderLoanNum_lib++;
                                }
                            }
                        }
                    }
                }
            }
            // Whatever order counts were passed in are also added. For example, cloanednum 2 with
            // orderLoanNum starting at 0 and one local ordered book gives loanednum 3. When there
            // are no orders, the loaned counts are returned unchanged.
            cloanednum += orderLoanNum;
            clibloanednum += orderLoanNum_lib;
        }
        numMap.put("loanednum", cloanednum);
        numMap.put("libloanednum", clibloanednum);
        numMap.put("orderLoanNum", orderLoanNum);
        numMap.put("orderLoanNum_lib", orderLoanNum_lib);
        return numMap;
    }
}
