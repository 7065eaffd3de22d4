package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Fee calculation helpers for circulation. Instance methods read the library code from us or from
 * webReNewBook_libcode, and report through addMsg. Static methods take the library code as an
 * argument.
 */
public final class circUtil {
    public UserSession us;
    String webReNewBook_libcode = "";

    //将double保留decimalDigits位小数（取舍方式由calculateMode指定）
    public static double calculate(double douVal, int decimalDigits,
                            int calculateMode) {
        // Scales by 10^decimalDigits, applies the chosen rounding, then scales back. Mode -1
        // floors, mode 1 takes the ceiling, and any other value rounds half up. Example: 1.234
        // with 2 digits gives 123.4; this becomes 1.23 with mode -1 and 1.24 with mode 1.
        double tempVal = Math.pow(10, decimalDigits);
        douVal *= tempVal;
        if (calculateMode == -1) {//舍去指定精度以后多余数据
            douVal = Math.floor(douVal);
        } else if(calculateMode == 1){//进一法
            douVal = Math.ceil(douVal);
        } else {//四舍五入
            douVal = Math.round(douVal);
        }
        // Only a positive digit count is divided back. With 0 digits the factor is 1, so the
        // rounded whole number is returned as is.
        if (decimalDigits > 0) {
            return douVal / tempVal;
        } else {
            return douVal;
        }
    }

    /**
     * Rounds a fee with the penalty digits and penaltyType of the current library in p_libpara.
     * The amount is returned unchanged when no library code is known, when there is no row, or
     * when either column is empty.
     */
    double handleFee(Connection con, double money) {
        String getParaLibcode = "";
        // A renewal library code set on this object takes precedence over the session's library.
        if (!webReNewBook_libcode.equals("")) {
            getParaLibcode = webReNewBook_libcode;
        } else {
            if (us != null) {
                getParaLibcode = us.getLibcode();
            }
        }
        if (getParaLibcode.equals("")) {
            return money;
        }
        String sql = "select penalty,penaltyType from p_libpara where libcode=?";
        String[] arrRet = null;
        try {
            arrRet = selectRow(con, sql, getParaLibcode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (arrRet == null || arrRet.length < 2) {
            return money;
        }
        // A column holding the literal text "null" is treated the same as an empty one, so the
        // amount is left unrounded.
        if (arrRet[0] == null || arrRet[0].trim().equals("") || arrRet[0].trim().equals("null")) {
            return money;
        }
        if (arrRet[1] == null || arrRet[1].trim().equals("") || arrRet[1].trim().equals("null")) {
            return money;
        }

        return calculate(money, Integer.parseInt(arrRet[0]),
                         Integer.parseInt(arrRet[1]));
    }

    /**
     * Static variant. It defaults to 2 digits and half-up rounding when the library has no row or
     * a column is blank.
     */
    public static double handleFee(Connection con, String libcode,
                            double money) {
        int decimalDigits = 2;
        int calculateMode = 0;
        if (!libcode.equals("")) {
            String sql =
                    "select penalty,penaltyType from p_libpara where libcode=?";
            String[] arrRet = null;
            try {
                arrRet = selectRow(con, sql, libcode);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (arrRet != null && arrRet.length > 0) {
                try {
                    // A parse failure keeps the defaults. A bad first column also skips reading
                    // the second, because both reads share one try.
                    if (arrRet[0] != null && !arrRet[0].trim().equals("")) {
                        decimalDigits = Integer.parseInt(arrRet[0]);
                    }
                    if (arrRet.length > 1) {
                        if (arrRet[1] != null && !arrRet[1].trim().equals("")) {
                            calculateMode = Integer.parseInt(arrRet[1]);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return calculate(money, decimalDigits, calculateMode);
    }

    /**
     * Returns true only while today falls inside the library's free-return period. Any error or a
     * blank library code gives false.
     */
    public static boolean isFreeDay(Connection con, String libcode) {
        boolean flag = false;
        if (libcode == null || libcode.trim().equals("")) {
            return flag;
        }
        // Both bounds are strict. Adding 1 to free_enddate lets the whole end day count.
        String sql = "select count(*) from p_libpara where libcode=? and sysdate >free_startdate and sysdate<free_enddate+1";
        String ret = "";
        try {
            String[] row = selectRow(con, sql, libcode);
            ret = row == null ? null : row[0];
            // Only a count of exactly "1" qualifies. No matching row, or several rows for the same
            // library code, gives false.
            if(ret != null && ret.equals("1")){
                flag = true;
            }
        } catch (Exception ignore) {
        }
        return flag;
    }

    /**
     * Binds every parameter as a string, in order, and returns the first row's columns as strings.
     * Any later rows are ignored. SQL errors from prepare or execute reach the caller.
     */
    private static String[] selectRow(Connection con, String sql,
                                      String... params) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            // An empty result gives null, so callers must check for it before indexing.
            if (!rs.next()) {
                return null;
            }
            int count = rs.getMetaData().getColumnCount();
            String[] row = new String[count];
            for (int i = 0; i < count; i++) {
                row[i] = rs.getString(i + 1);
            }
            return row;
        } finally {
            // Closing always runs, and close failures are swallowed so they cannot hide the result
            // or the original exception.
            if (rs != null) {
                try { rs.close(); } catch (SQLException ignore) { }
            }
            if (ps != null) {
                try { ps.close(); } catch (SQLException ignore) { }
            }
        }
    }

    /**
     * 当前罚金算法是当前日减去应还日进行计算。
     */
    double calcReturnFee(Connection con, circRuleItem cRI, Timestamp loandate,
                         Timestamp returndate, String rdid) {
        double money = 0;
        // Created once, so every rule below measures against the same moment.
        GregorianCalendar gc = new GregorianCalendar();
        if (cRI.lrItem.rulestate == 1) { //按天收费
            //根据返还日期获取顺延后的还书日期
            returndate = delayDate(con, cRI.libcode, returndate);
            // Overdue days are counted from the due date after delayDate has shifted it.
            int overdate = getDaysInRange(returndate, gc.getTime());
            int freeDateNum = 0;
			// Distinct dates in delaydate between the due date and now are subtracted. A lookup
			// error or a "-1" result counts as none.
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = format.format(returndate);
				StringBuilder sqlSb = new StringBuilder();
				sqlSb
						.append("select count(distinct singledate) from delaydate where  libcode = ?");
				sqlSb.append(" and singledate between ");
				sqlSb.append("to_date(?,'YYYY-MM-DD')");
				sqlSb.append(" and ");
				sqlSb.append("sysdate");// 免除罚息的时间是指本次延时还书包含的免除日期
				String[] freeDateRow = selectRow(con, sqlSb.toString(), cRI.libcode, dateStr);
				String freeDateNumstr = freeDateRow == null ? null : freeDateRow[0];
				if (freeDateNumstr != null && !freeDateNumstr.equals("-1")
						&& !freeDateNumstr.equals("")) {
					freeDateNum = Integer.parseInt(freeDateNumstr);
				}
			} catch (Exception e) {
				freeDateNum = 0;
				System.out.println("获取延期日数异常：" + e.getMessage());
			}
			// 按顺延日期来算
            overdate -= freeDateNum;
            
            if (overdate > 0) {
                addMsg("911", "图书超期【" + overdate + "】天!");
            }
            /* 超过免费天数才收 */
            if (overdate > cRI.lrItem.overfree) {
                // overfree only decides whether to charge. Once it is exceeded, every overdue day
                // is charged, including the free ones.
                int rate = 1;
                /* 超过超期收费标准天数 */
                if (overdate > cRI.lrItem.overrate && cRI.lrItem.overrate > 0) {
                    /* 超期双倍收费 */
                    if (cRI.lrItem.doublepaytype == 1) {
                        // Days up to overrate are charged at overfee, and later days at double.
                        // Example: overfee 0.1, overrate 10, 15 days gives 10*0.1 + 5*0.1*2 = 2.0.
                        money =
                                cRI.lrItem.overrate * rate * cRI.lrItem.overfee +
                                (overdate - cRI.lrItem.overrate) * cRI.lrItem.overfee *
                                2;
                    }
                    /* 超期固定收费 */
                    else {
                        // Every day is charged at double once past overrate. Example: 15 days at
                        // 0.1 gives 3.0.
                        rate = 2;
                        money = overdate * rate * cRI.lrItem.overfee;
                    }
                } else {
                    money = overdate * rate * cRI.lrItem.overfee;
                }
            }
            /* 最高收费限度 */
            if (money > cRI.lrItem.maxfee && cRI.lrItem.maxfee > 0) {
                money = cRI.lrItem.maxfee;
            }
            /*每日最高还款金额的判断*/
            if (money > 0 && cRI.lrItem.maxpayfeepreday > 0) {
                // Limits the total charged to this reader at this library today. Example: cap 5,
                // 3.5 already owed, new fee 2 gives 1.5. It is floored at 0 once the cap is used
                // up.
                double havecost = 0;
                //用户当天已经在该馆累积应还款金额
                havecost = overduefee(con, rdid, cRI.lrItem.libcode);
                if (money + havecost > cRI.lrItem.maxpayfeepreday) {
                    double tmpmoney = money;
                    // With nothing owed yet, this equals the general formula below.
                    if (havecost == 0) {
                        money = cRI.lrItem.maxpayfeepreday;
                    } else {
                        money = cRI.lrItem.maxpayfeepreday - havecost;
                        if (money < 0) {
                            money = 0;
                        }
                    }
                    addMsg("FIN",
                           "本应产生滞纳金【" + tmpmoney + "】元，由于馆【" +
                           cRI.lrItem.libcode + "】借阅规则【" + cRI.lrItem.ruleno +
                           "】设置了读者还书当天过期罚款最高金额：" +
                           cRI.lrItem.maxpayfeepreday + "元,今天读者所借馆【" +
                           cRI.lrItem.libcode + "】图书已产生滞纳金【" + havecost +
                           "】元,此次应收滞纳金【" + money + "】元");
                }
            }
            /* 输出提示信息 */
            if (money > 0) {
            	// Library rounding is applied after both caps, and only under rule state 1.
            	money = handleFee(con, money);
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日"); 
            	addMsg("FIN",
            			"过期" + overdate + "天(借还日期: "+ sdf.format(loandate)+ "-" + 
				sdf.format(returndate) + ")，罚款" + 
				Arith.round(money,2) + "元");
            }
        } else if (cRI.lrItem.rulestate == 2) { //按照定义的天数收费
            // Rental charges start from the loan date. They have no grace days, no delaydate
            // deduction and no library rounding.
            if (cRI.lrItem.renttype == 1) { //按天计费
                int overdate = getDaysInRange(loandate, gc.getTime());
                if (cRI.lrItem.rentfeetype == 9) {
                    // Type 9 also charges for the loan day itself.
                    overdate++;
                }
                money = overdate * cRI.lrItem.rentfee;
                /* 最高收费限度 */
                if (money > cRI.lrItem.maxfee && cRI.lrItem.maxfee > 0) {
                    money = cRI.lrItem.maxfee;
                }
                /*每日最高还款金额的判断*/
                if (money > 0 && cRI.lrItem.maxpayfeepreday > 0) {
                    double havecost = 0;
                    //用户当天已经在该馆累积应还款金额
                    havecost = overduefee(con, rdid, cRI.lrItem.libcode);
                    if (money + havecost > cRI.lrItem.maxpayfeepreday) {
                        double tmpmoney = money;
                        if (havecost == 0) {
                            money = cRI.lrItem.maxpayfeepreday;
                        } else {
                            money = cRI.lrItem.maxpayfeepreday - havecost;
                            if (money < 0) {
                                money = 0;
                            }
                        }
                        addMsg("FIN",
                               "本应产生滞纳金【" + tmpmoney + "】，由于馆【" +
                               cRI.lrItem.libcode + "】借阅规则【" + cRI.lrItem.ruleno +
                               "】设置了读者还书当天过期罚款最高金额：" +
                               cRI.lrItem.maxpayfeepreday + ",今天读者所借馆【" +
                               cRI.lrItem.libcode + "】图书已产生滞纳金【" + havecost +
                               "】,此次应收滞纳金【" + money + "】元");
                    }
                }
                if (money > 0) {
                    addMsg("FIN",
                           "租书" + overdate + "天，费用" + Arith.round(money, 2) + "元");
                }
            } else { //按小时收费
                // Hours are counted from the loan date, not the due date.
                int overhours = getHoursInRange(loandate, gc.getTime());
                money = overhours * cRI.lrItem.rentfee;
                /* 最高收费限度 */
                if (money > cRI.lrItem.maxfee && cRI.lrItem.maxfee > 0) {
                    money = cRI.lrItem.maxfee;
                }
                /*每日最高还款金额的判断*/
                if (money > 0 && cRI.lrItem.maxpayfeepreday > 0) {
                    double havecost = 0;
                    //用户当天已经在该馆累积应还款金额
                    havecost = overduefee(con, rdid, cRI.lrItem.libcode);
                    if (money + havecost > cRI.lrItem.maxpayfeepreday) {
                        double tmpmoney = money;
                        if (havecost == 0) {
                            money = cRI.lrItem.maxpayfeepreday;
                        } else {
                            money = cRI.lrItem.maxpayfeepreday - havecost;
                            if (money < 0) {
                                money = 0;
                            }
                        }
                        addMsg("FIN",
                               "本应产生滞纳金【" + tmpmoney + "】，由于馆【" +
                               cRI.lrItem.libcode + "】借阅规则【" + cRI.lrItem.ruleno +
                               "】设置了读者还书当天过期罚款最高金额：" +
                               cRI.lrItem.maxpayfeepreday + ",今天读者所借馆【" +
                               cRI.lrItem.libcode + "】图书已产生滞纳金【" + havecost +
                               "】,此次应收滞纳金【" + money + "】元");
                    }
                }
                if (money > 0) {
                    addMsg("FIN",
                           "租书" + overhours + "小时，费用" + Arith.round(money, 2) + "元");
                }
            }
        } else if (cRI.lrItem.rulestate == 3) { //按照定义的阶段计费
            // The hour mode is tested first, so it wins when both time and date pairs are set. It
            // counts from the unshifted due date. If neither pair is set, the fee stays 0.
            if (cRI.lrItem.endtime != null && cRI.lrItem.starttime != null) { //按照小时
                int overhours = getHoursInRange(returndate, gc.getTime());
                money = overhours * cRI.lrItem.overfee;
                /* 最高收费限度 */
                if (money > cRI.lrItem.maxfee && cRI.lrItem.maxfee > 0) {
                    money = cRI.lrItem.maxfee;
                }
                /*每日最高还款金额的判断*/
                if (money > 0 && cRI.lrItem.maxpayfeepreday > 0) {
                    double havecost = 0;
                    //用户当天已经在该馆累积应还款金额
                    havecost = overduefee(con, rdid, cRI.lrItem.libcode);
                    if (money + havecost > cRI.lrItem.maxpayfeepreday) {
                        double tmpmoney = money;
                        if (havecost == 0) {
                            money = cRI.lrItem.maxpayfeepreday;
                        } else {
                            money = cRI.lrItem.maxpayfeepreday - havecost;
                            if (money < 0) {
                                money = 0;
                            }
                        }
                        addMsg("FIN",
                               "本应产生滞纳金【" + tmpmoney + "】，由于馆【" +
                               cRI.lrItem.libcode + "】借阅规则【" + cRI.lrItem.ruleno +
                               "】设置了读者还书当天过期罚款最高金额：" +
                               cRI.lrItem.maxpayfeepreday + ",今天读者所借馆【" +
                               cRI.lrItem.libcode + "】图书已产生滞纳金【" + havecost +
                               "】,此次应收滞纳金【" + money + "】元");
                    }
                }
                if (money > 0) {
                    addMsg("FIN",
                           "过期" + overhours + "小时，罚款" + Arith.round(money, 2) + "元");
                }
            } else if (cRI.lrItem.enddate != null &&
                       cRI.lrItem.startdate != null) { //按照天数
              //根据返还日期获取顺延后的还书日期
                returndate = delayDate(con, cRI.libcode, returndate);
                // The day mode deducts delaydate days but has no overfree threshold, so every
                // remaining day is charged.
                int overdate = getDaysInRange(returndate, gc.getTime());
                
				int freeDateNum = 0;
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					String dateStr = format.format(returndate);
					StringBuilder sqlSb = new StringBuilder();
					sqlSb
							.append("select count(distinct singledate) from delaydate where  libcode = ?");
					sqlSb.append(" and singledate between ");
					sqlSb.append("to_date(?,'YYYY-MM-DD')");
					sqlSb.append(" and ");
					sqlSb.append("sysdate");// 免除罚息的时间是指本次延时还书包含的免除日期
					String[] freeDateRow = selectRow(con, sqlSb
							.toString(), cRI.libcode, dateStr);
					String freeDateNumstr = freeDateRow == null ? null : freeDateRow[0];
					if (freeDateNumstr != null && !freeDateNumstr.equals("-1")
							&& !freeDateNumstr.equals("")) {
						freeDateNum = Integer.parseInt(freeDateNumstr);
					}
				} catch (Exception e) {
					freeDateNum = 0;
					System.out.println("获取延期日数异常：" + e.getMessage());
				}

				overdate -= freeDateNum;
                money = overdate * cRI.lrItem.overfee;
                /* 最高收费限度 */
                if (money > cRI.lrItem.maxfee && cRI.lrItem.maxfee > 0) {
                    money = cRI.lrItem.maxfee;
                }
                /*每日最高还款金额的判断*/
                if (money > 0 && cRI.lrItem.maxpayfeepreday > 0) {
                    double havecost = 0;
                    //用户当天已经在该馆累积应还款金额
                    havecost = overduefee(con, rdid, cRI.lrItem.libcode);
                    if (money + havecost > cRI.lrItem.maxpayfeepreday) {
                        double tmpmoney = money;
                        if (havecost == 0) {
                            money = cRI.lrItem.maxpayfeepreday;
                        } else {
                            money = cRI.lrItem.maxpayfeepreday - havecost;
                            if (money < 0) {
                                money = 0;
                            }
                        }
                        addMsg("FIN",
                               "本应产生滞纳金【" + tmpmoney + "】，由于馆【" +
                               cRI.lrItem.libcode + "】借阅规则【" + cRI.lrItem.ruleno +
                               "】设置了读者还书当天过期罚款最高金额：" +
                               cRI.lrItem.maxpayfeepreday + ",今天读者所借馆【" +
                               cRI.lrItem.libcode + "】图书已产生滞纳金【" + havecost +
                               "】,此次应收滞纳金【" + money + "】元");
                    }
                }
                if (money > 0) {
                    addMsg("FIN",
                           "过期" + overdate + "天，罚款" + Arith.round(money, 2) + "元");
                }
            }
        }

        // This runs last, so a free-return period zeroes the fee whatever rule or cap applied. The
        // FIN messages already added stay, and FIN_01 follows them.
        if (isFreeDay(con,cRI.lrItem.libcode)){
            money = 0.0;
            addMsg("FIN_01","该书所属馆【"+cRI.lrItem.libcode+"】当前开展活动“还书免滞纳金”,免除该项滞纳金！");
        }
        return money;
    }

    /**
     * Finds the rdlibtype of the reader holding the given barcode through loan_work. It returns ""
     * when there is no loan or on an SQL error, and uses only the first row.
     */
    String getRdlibtype(Connection con, String bookbarno) {
        String sret = "";
        PreparedStatement s = null;
        ResultSet res = null;
        try {
            int num = 0;
            String sql =
                    "select r.rdlibtype type from reader r , loan_work l " +
                    " where l.barcode = ? and l.rdid = r.rdid";
            s = con.prepareStatement(sql);
            s.setString(1, bookbarno);
            res = s.executeQuery();
            if (res.next()) {
                sret = getUtil.getString(res, "type");
            }
        } catch (SQLException e) {
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception ignore) {
            }
        }
        return sret;
    }

   /**
    * Same lookup as getRdlibtype, but it returns the reader's rdtype.
    */
   String getRdtype(Connection con, String bookbarno) {
        String sret = "";
        PreparedStatement s = null;
        ResultSet res = null;
        try {
            int num = 0;
            String sql =
                    "select r.rdtype type from reader r , loan_work l " +
                    " where l.barcode = ? and l.rdid = r.rdid";
            s = con.prepareStatement(sql);
            s.setString(1, bookbarno);
            res = s.executeQuery();
            if (res.next()) {
                sret = getUtil.getString(res, "type");
            }
        } catch (SQLException e) {
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception ignore) {
            }
        }
        return sret;
    }
}
