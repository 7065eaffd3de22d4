package com.selledor.utils;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.selledor.clusterloan.XMLTools;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class circUtil {
	circRule cRule;
	circLocal cLocal;
	circReaderType cRdrType;
	circCirType cCirType;
	CircSign csSign;
	public UserSession us;

	public void setCsSign(CircSign csSign) {
		this.csSign = csSign;
	}

	int isrenewbook = 0;
	int isrenewok = 0;
	int isOverdue = 0;
	int isoutdate = 0;
	int isfederal = 0;
	int isReader101 = 0;
	int isReader102 = 0;
	int isReader103 = 0;
	int isReader104 = 0;
	int isReader400 = 0;

	int m_loantype;
	int m_bInterlib;
	String webReNewBook_libcode = "";
	int m_iOther;
	private String loan_time;
	private String return_time;
	int isLoanAbleMorePrice = 0;

	public void setMorePriceCanLoan(int isCanLoan) {
		isLoanAbleMorePrice = isCanLoan;
	}

	String payFromOtherCardNo = "";
	Vector vMsg;

	public void setpayFromOtherCardNo(String oldCardNo) {
		payFromOtherCardNo = oldCardNo;
	}

	/**
	 * 是否可以超出押金保障系数
	 * 
	 * @param con
	 * @param rdid
	 * @return
	 */
	public boolean isSetLoanAbleMorePrice(Connection con, String rdid) {

		String rdlib = "", rdtype = "", rdlibtype = "";
		String selLib = "select rdlib,rdtype,rdlibtype from reader where rdid=?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement(selLib);
			st.setString(1, String.valueOf(rdid));
			rs = st.executeQuery();
			if (rs.next()) {
				rdlib = getUtil.getString(rs, "rdlib");
				rdtype = getUtil.getString(rs, "rdtype");
				rdlibtype = getUtil.getString(rs, "rdlibtype");
			}

			// rdlib stays empty when no reader row exists, so the answer is false without the
			// second query.
			if (!rdlib.equals("")) {
				selLib = "select ratesign from p_rctype where readertype=?";

				rs.close();
				rs = null;
				st.close();
				st = con.prepareStatement(selLib);
				// Readers of the current library are looked up by their own type; readers of other
				// libraries by rdlibtype.
				if (rdlib.equals(sLibCode)) {
					st.setString(1, rdtype);
				} else {
					st.setString(1, rdlibtype);
				}
				rs = st.executeQuery();
				if (rs.next()) {
					int ratesign = getUtil.getInt(rs, "ratesign");
					if (ratesign == 1) {// 可超出
						return true;
					}
				}
				rs.close();
			}
		} catch (SQLException sqle) {
			System.out.println("判断是否可超出押金保障系数Exception：" + sqle.toString());
		} finally {
			try {
				st.close();
			} catch (SQLException sqle2) {
				System.out.println("判断是否可超出押金保障系数关闭Statement时Exception：" + sqle2.toString());
			}
		}
		// Also reached on an SQL error or a missing p_rctype row; only ratesign 1 allows going
		// over.
		return false;
	}

	class MSG {
		String code;
		String message;

		public String toString() {
			return "<CODE>" + code + "</CODE><MESSAGE>" + message + "</MESSAGE>";
		}
	}

	public void addMsg(String code, String message) {
		MSG msg = new MSG();
		msg.code = code;
		msg.message = message;
		vMsg.add(msg);
	}

	void addMsg(int position, String code, String message) {
		MSG msg = new MSG();
		msg.code = code;
		msg.message = message;
		vMsg.add(position, msg);// 在Vector指定位置上添加一个新的元素
	}

	void updateMsg(String code, String message) {
		MSG msg;
		int length = vMsg.size();
		int i = 0;
		for (i = 0; i < length; i++) {
			msg = (MSG) vMsg.get(i);
			if (msg.code.equals(code)) {
				vMsg.remove(i);
				break;
			}
		}
		// The loop stops early only on a match, so i < length means the message was found. The new
		// text goes back at the same index, keeping the order of the list; an unknown code adds
		// nothing.
		if (i < length) {
			addMsg(i, code, message);
		}
	}

	String sLibCode = "";
	String sWorkSite = "";
	String sRegMan = "";
	String sVersion = "";
	String sRetSite = "";
	String userDefaultSite = "";
	int rdEndPreNotifyDay = 0;

	public void setLibCode(String lib) {
		sLibCode = lib;
	}

	public void setWorkSite(String workSite) {
		sWorkSite = workSite;
	}

	public void setRegMan(String regMan) {
		sRegMan = regMan;
	}

	public void setUserDefaultSite() {
		String s1[] = sWorkSite.split(";");
		// ";" alone splits to an empty array, hence the length check.
		if (s1.length > 0)
			userDefaultSite = s1[0];

	}

	public void setRetSiteOfLib(Connection con, String libcode) {
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT retsite, rd_end_pre_notify_day FROM p_libcode  WHERE libcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, String.valueOf(libcode));
			res = s.executeQuery();
			if (res.next()) {
				sRetSite = getUtil.getString(res, "retsite");
				rdEndPreNotifyDay = getUtil.getInt(res, "rd_end_pre_notify_day");
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		// 未设置还书地点时取第一个工作地点
		if (sRetSite.length() == 0) {
			String s1[] = sWorkSite.split(";");
			if (s1.length > 0)
				sRetSite = s1[0];

		}
	}

	boolean isInWorkSite(String s) {
		// Both sides are wrapped in ';' so only a whole entry matches: "A1" is not found in
		// "A10;B2" but is found in "B2;A1".
		String tmpWorkSite = ";" + sWorkSite + ";";
		String stmp = ";" + s + ";";
		if (tmpWorkSite.indexOf(stmp) >= 0)
			return true;
		else
			return false;
	}

	String getUserDefaultWorkSite() {
		// The appended ';' guarantees a separator, so this returns the first entry, or "" when
		// sWorkSite is empty.
		String tmpWorkSite = sWorkSite + ";";
		if (tmpWorkSite.indexOf(";") > -1) {
			return tmpWorkSite.substring(0, tmpWorkSite.indexOf(";"));
		} else
			return tmpWorkSite;
	}

	String wrapMsg(Connection con, String rdbarno) {
		int loop;
		String ss;

		if (checkReader(con, rdbarno)) {
			int borrownum = getLocalLoanedNum(con, rdbarno);
			int libborrownum = getLibLoanedNum(con, rdbarno);
			try {
				String prePayLimitMoney = DbUtil
						.sqlSELECT(con,
								"select prePayLimitMoney from p_libpara where libcode='" + String.valueOf(sLibCode).replace("'", "''") + "'");
				// "-1" or "" means no limit is set; parse failures are swallowed and the prepay
				// warning is skipped.
				if (!prePayLimitMoney.equals("-1") && !prePayLimitMoney.equals("")) {
					Double m = Double.parseDouble(prePayLimitMoney);
					if (m > 0) {
						String prePayMoney = "";
						prePayMoney = DbUtil.sqlSELECT(con,
								"select nvl(prepay,0) as prepay from rdaccount where rdid='" + String.valueOf(rdbarno).replace("'", "''") + "'");

						Double preMoney = Double.parseDouble(prePayMoney);
						if (preMoney < m) {
							addMsg("701", "读者预付款不足【" + m + "】元,请及时充值！");
						}

					}
				}
			} catch (Exception e) {
			}

			// The total adds local loans and loans counted at library level.
			addMsg("105-4", "读者现时共借有图书【" + (borrownum + libborrownum) + "】册！" + getReaderLoanedMessageByCirtype(con, rdbarno));

		}
		ss = "<MESSAGE>";
		for (loop = 0; loop < vMsg.size(); loop++) {
			MSG msg = (MSG) vMsg.get(loop);
			ss += "<ROW>" + msg.toString() + "</ROW>";
		}
		ss += "</MESSAGE>";
		return ss;
	}

	String wrapMsg() {
		int loop;
		String ss;

		ss = "<MESSAGE>";
		for (loop = 0; loop < vMsg.size(); loop++) {
			MSG msg = (MSG) vMsg.get(loop);
			ss += "<ROW>" + msg.toString() + "</ROW>";
		}
		ss += "</MESSAGE>";
		return ss;
	}

	public circUtil() {
		// vMsg must exist before any addMsg call.
		vMsg = new Vector(10, 5);
	}

	static circRules allRules = null;

	public static void reloadCircRules() {
		DbConnectionCache cp = null;
		Connection con = null;
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			circRules circRules = new circRules();
			circRules.circLoadParametersAll(con);
			// Replaced only after a full load, so a failed reload keeps the previous rules.
			allRules = circRules;
		} catch (Exception e) {
			System.out.println("tang - circUtil.setCircRules:" + e.toString());
		} finally {
			try {
				con.close();
			} catch (Exception e) {

			}
		}

	}

	public circRules getCircRules() {
		// Loaded lazily on first use; may still be null if that load fails.
		if (allRules == null) {
			reloadCircRules();
		}
		return allRules;
	}

	public void setCircRules(circRules rules) {
		getCircRules();
		cRule = allRules.cRule;
		cLocal = allRules.cLocal;
		cRdrType = allRules.cRdrType;
		cCirType = allRules.cCirType;
	}

	public String processReader(Connection con, String rdbarno, int curfun) {
		String message = "";
		String sFocus = "barcode";
		int suc = 0;
		// Borrowing keeps earlier messages so they accumulate across scans; every other function
		// starts with an empty list.
		if (curfun != 1)// 如果不是借书
		{
			vMsg.clear();
		}
		if (curfun == 1) {
			if (!isReaderLoanable1(con, rdbarno)) {
				sFocus = "rdid";
				suc = 1;
			}
		} else if (curfun == 3) {
			if (!isReaderRenewable(con, rdbarno)) {
				sFocus = "rdid";
				suc = 1;
			}
		} else if (curfun == 4) {
			// Return needs at least one loan, counted or not, otherwise focus goes back to the
			// reader field.
			if (getLoanedNum(con, rdbarno) <= 0 && getLoanedNotCountNum(con, rdbarno) <= 0) { // getLoanedNotCountNum是指不计算册数但是在借的
				sFocus = "rdid";
				suc = 1;
			}
		}

		// 已分配的预约图书提醒
		try {
			String resCounts = DbUtil
					.sqlSELECT(con,
							"select count(barcode) from reservation where state=2" + " and to_char(CANCELDATE,'YYYYMMDD') >=to_char(sysdate,'YYYYMMDD') "
									+ " and rdid='" + String.valueOf(rdbarno).replace("'", "''") + "'");

			if (!resCounts.equals("-1") && !resCounts.equals("")) {
				int resCount = Integer.parseInt(resCounts);
				if (resCount > 0) {
					addMsg("RES", "读者有[" + resCount + "]册预约图书已经分配,请及时取书！");
				}
			}
		} catch (Exception e) {
		}

		message = wrapMsg(con, rdbarno);

		String reader = getReaderInfo(con, rdbarno);
		String loanlist = getLoanList(con, rdbarno);
		int pay = 1;
		// A non-negative balance means nothing is owed; the library setting can also waive
		// payment.
		if (getReaderMoney(con, rdbarno) >= 0)
			pay = 0;

		if (isNotLoanPay(con, sLibCode))
			pay = 0;

		String retStr = wrapReturn(suc, message, reader, "", loanlist, sFocus, curfun, pay);

		return retStr;
	}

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

	/**
	 * 检查读者是否可以借阅,MSGID: 101-读者没有找到 101-1:子证不能借书 102-当前读者证处于XX状态或处于冻结状态
	 * 103-读者证尚未生效 104-读者证已过期 106-未开通或者该类型读者暂停借书
	 * 108-读者欠款 108-1:读者有书逾期 108-2/108-3:专项外借有图书超期 108-4:读者欠款(仅提示)
	 * 105-借书数超过最大借数 105-3:本馆或馆际借书数已达最大借数 109-数据库错误 400-读者证即将到期
	 * @param con 数据库连接
	 * @param rdbarno 要检测的读者条码
	 * @return 是否可借阅
	 */
	public boolean isReaderLoanable1(Connection con, String rdbarno){
		final String sRdStop = "102";
		final String sRdNoFound = "101";
		final String sMsgState = "106";
		final String sMsgDate = "103";
		final String sMsgOver = "104";
		final String sMsgMaxLoanNum = "105";
		final String sMsgMaxDuty = "108";
		final String sCancelDuty = "108-4";

                String[] strState = getAllReaderStateType(con);
		String sql= "";
                boolean ret = true;
                //拼接到SQL中的读者条码，单引号需转义
                String rdbarnoSql = rdbarno == null ? null : rdbarno.replace("'", "''");

                PreparedStatement s = null;
                ResultSet res = null;

			try{
				String rdlib = "";	//读者所属机构(可能是本馆或者其它馆)
				java.util.Date today = new java.util.Date();
				int loanednum = 0;	//读者已借阅本馆图书量
				int maxloannum = 0;	//本馆借阅最大量
				int maxlibloannum = 0; //馆际借阅最大量
				int libloanednum = 0; //读者已借馆际图书量
				int maxloanandsernum = 0; //普通+专享外借图书量
				int serloanednum = 0; //读者专享外借图书量
				int orderLoanNum = 0;	//指定借书要借的本馆图书量
				int orderLoanNum_lib = 0; //指定借书要借的馆际图书量
				String rdtype = "";	//读者类型(本馆可借类型)
				String rdlibtype = "";	//馆际读者类型
				int rdglobal = 0;	// 用于判断本读者是否允许异地借书；
                int rdscore = 0;
				sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate";
				sql+= " , a.rdlib,  a.rdtype , a.rdglobal , a.rdlibtype, a.rdscore";
				sql+= " FROM reader a";
				sql+= " where a.rdid =?";

				s = con.prepareStatement(sql);
				s.setString(1, rdbarno);
				res = s.executeQuery();

				if (res.next()) {
                    //进行读者证状态判断
                    rdlib = getUtil.getString(res, "rdlib");
                    int fcstate = getUtil.getInt(res, "rdcfstate");
                    rdscore = getUtil.getInt(res, "rdscore");
                    // Only states 1 and 10 allow borrowing. strState is indexed by the state
                    // number to name the current state.
                    if(fcstate!=1 && fcstate!=10){
                        //禁止借阅
                        addMsg(sRdStop, "当前读者证处于状态： [" + strState[fcstate] + "]");
                        ret = false;
                    }
					java.util.Date d1= res.getDate("rdstartdate");
					if(d1.after(today)){
						addMsg(sMsgDate, "读者证尚未进入使用有效期范围!");
						ret = false;
					}
					java.util.Date d2= res.getDate("rdenddate");
					if(compareDay(today,d2)>0){
						addMsg(sMsgOver, "读者证已经过期!");
						ret = false;
					}
					rdtype= getUtil.getString(res, "rdtype");
					rdlibtype=getUtil.getString(res, "rdlibtype");
					rdglobal=getUtil.getInt(res, "rdglobal");
                    //前置天数提醒，如果提醒天数大于0
					if (rdEndPreNotifyDay > 0) {
						GregorianCalendar gc1 = new GregorianCalendar();
						GregorianCalendar gc2 = new GregorianCalendar();
						gc2.setTime(d2);
						//判断系统日期如果小于读者证到期日
						if (gc1.before(gc2)) {
							int days=0;
							days = getIntervalDays(gc1, gc2);
							//距离到期天数不超过提醒天数时进行提醒
							if (days <= rdEndPreNotifyDay) {
								addMsg("400", "读者证距离到期仅剩：" + days + " 天！");
							}
						}
					}
				}else{
					// A missing reader still reaches the child-card check, then returns false with
					// rdlib left unset.
					addMsg(sRdNoFound, "["+rdbarno+"]"+"读者没有找到!");
					ret = false;
				}


				//判断该读者是否为子证，如果是子证，不能借书
				String cardIdSql = "select PRDID from READER_P_CHILD where CRDID='" + rdbarnoSql + "'";
				String strRet = DbUtil.sqlSELECT(con, cardIdSql);
				if (strRet != null && (!strRet.trim().equals("")) && (!strRet.trim().equals("-1"))) {
					addMsg("101-1", "子证不能借书!");
					ret = false;
				}

				//读者欠款情况不需要判断子证
				if(ret == false){
					return ret;
				}
				double money = getReaderMoney(con, rdbarno);
				double maxduty = getMaxduty(con, rdbarno);	//额内欠款
				double libmaxduty = getLibMaxduty(con, rdbarno);	//额内欠款(馆际读者)
				int overs = hasOverdate(con, rdbarno);
				if(overs > 0){
                                    if (getIsOverdateBorrow(con, rdbarno) == 1) {//读者可以逾期借书
                                            addMsg(sMsgMaxDuty + "-1", "读者有["+ overs + "]册图书过期!");
                                    } else {
                                            addMsg(sMsgMaxDuty + "-1", "读者有["+ overs + "]册图书过期，请先还回!");
                                            ret = false;
                                    }
				}
				if(ret ==false){
					return ret ;
				}

				maxloannum = getMaxLoanNum(con, rdbarno);
				loanednum = getLocalLoanedNum(con, rdbarno);
				maxlibloannum = getLibMaxLoanNum(con, rdbarno);
				libloanednum = getLibLoanedNum(con, rdbarno);
				serloanednum = getSerLoanedNum(con, rdbarno);
				// The counts are replaced by the returned map. The messages below treat them as
				// loans plus home-delivery order books, and orderLoanNum/orderLoanNum_lib only
				// choose which message wording is used.
				Map<String, Integer> numMap = processOrderBook(con,rdbarno,rdlib,orderLoanNum,orderLoanNum_lib,loanednum,libloanednum);
				loanednum = numMap.get("loanednum");
				libloanednum =numMap.get("libloanednum");
				orderLoanNum = numMap.get("orderLoanNum");
				orderLoanNum_lib = numMap.get("orderLoanNum_lib");

				// A reader from this library is checked against local type and debt rules. Any
				// other library goes through the inter-library checks, which also require rdglobal
				// to be non-zero.
				if(rdlib.equals(sLibCode)){
					if(!isTypeUsable(con, rdtype)){
						addMsg(sMsgState, "未开通或者该类型读者暂停借书!");
						ret = false;
					}

					// money is negative when the reader owes. A negative maxduty turns the limit
					// off, and debt is then only reported. For example, money -30 with maxduty 20
					// blocks (30 > 20), while money -10 only adds 108-4 or 108.
					if(maxduty >=0 && -money > maxduty){
                                            addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money) + "超过本馆欠款可借限额: " + maxduty + "! 请先交付!");
                                            ret = false;
                                        } else if (money < 0 && isNotLoanPay(con, sLibCode)) {
						addMsg(sCancelDuty, "读者欠款额为: " + (-money)+ "!");
					} else if (money < 0) {
						addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money)+ "!");
					}
				}else{
					if (rdglobal == 0) {	//判断本读者是否允许异地借书
						addMsg(sMsgState, "未开通馆际借书!");
						ret = false;
					} else if(!isLibTypeUsable(con, rdlibtype)){
						addMsg(sMsgState, "未开通或者该类型读者暂停馆际借书!");
						ret = false;
					}else if (maxlibloannum <= 0) {
                        addMsg(sMsgState, "未开通馆际借书!");
                        ret = false;
                    }

					if(libmaxduty >=0 && -money > libmaxduty){
                                            addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money) + "超过馆际欠款可借限额: " + libmaxduty + "! 请先交付!");
                                            ret = false;
                                        } else if (money < 0 && isNotLoanPay(con, sLibCode)) {
						addMsg(sCancelDuty, "读者欠款额为: " + (-money) + "!");
					} else if (money < 0) {
						addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money) + "!");
					}
				}
				if(ret == true){
					// The per-library limits (105-3) only add a message and never block. Blocking
					// starts at the combined total below. For example, with maxloannum 5,
					// maxlibloannum 3, 5 local and 0 inter-library loans, 105-3 is reported but 5
					// < 8 keeps the reader loanable.
					if((loanednum >=maxloannum)){
                       if(orderLoanNum > 0){
                                addMsg(sMsgMaxLoanNum + "-3", "本馆借书数和本馆送书上门借书数之和已达最大借数["+ maxloannum + "]. 不能继续借本馆图书!"); 
                       }else{
                                addMsg(sMsgMaxLoanNum + "-3", "本馆借书数已达最大借数["+ maxloannum + "]. 不能继续借本馆图书!");
                       }
					}
					// A maxlibloannum of 0 or less means no inter-library quota, so no message is
					// added.
					if((maxlibloannum > 0) && (libloanednum >=maxlibloannum)){
                       if(orderLoanNum_lib > 0){
                                 addMsg(sMsgMaxLoanNum + "-3", "馆际借书数和馆际送书上门借书数之和已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
                       }else{
                                 addMsg(sMsgMaxLoanNum + "-3", "馆际借书数已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
                       }
					}
					if((loanednum+libloanednum) >= (maxloannum+maxlibloannum)){
                       if((orderLoanNum + orderLoanNum_lib) > 0){
                                addMsg(sMsgMaxLoanNum, "读者借书数量和送书上门借书数之和已达最大借数["+ (maxloannum+maxlibloannum) + "]. 不能继续借书!");
                        }else{
                              addMsg(sMsgMaxLoanNum, "读者借书数量已达最大借数["+ (maxloannum+maxlibloannum) + "]. 不能继续借书!");
                        }

						ret = false;
					}
					int allMaxLoanNum = getAllMaxLoanNum(con,rdbarno);
					// Zero or a negative value means no region-wide cap is applied.
					if((allMaxLoanNum > 0) && (loanednum+libloanednum)>=allMaxLoanNum){
                       if((orderLoanNum + orderLoanNum_lib) > 0){
                               addMsg(sMsgMaxLoanNum, "读者借书数量和送书上门借书数之和已达通借通还区域内总借书数量["+ allMaxLoanNum + "]. 不能继续借书!");
                       }else{
                               addMsg(sMsgMaxLoanNum, "读者借书数量已达通借通还区域内总借书数量["+ allMaxLoanNum + "]. 不能继续借书!");
                       }

						ret = false;
					}
					//读者借普通外借和专享外借图书最大量
					maxloanandsernum = getMaxLoanAndSerNum(con, rdbarno);
					// Counts local loans plus special loans only. Inter-library loans and
					// inter-library orders are not part of this total.
					if((maxloanandsernum > 0) && (loanednum+serloanednum)>=maxloanandsernum){
                       if((orderLoanNum) > 0){
                              addMsg(sMsgMaxLoanNum, "读者借书数量和本馆送书上门借书数之和已达到普通外借加专项外借总借书数量["+ maxloanandsernum + "]. 不能继续借书!");
                       }else{
                               addMsg(sMsgMaxLoanNum, "读者借书数量已达到普通外借和专项外借总借书数量["+ maxloanandsernum + "]. 不能继续借书!");
                       }
						ret = false;
					}
                    //取消借书数量限制的读者仍可借阅
                    if(ret == false && isCancelLoanNumLimit(con,rdbarno)){
                        ret = true;
                    }
                                        //专享外借逾期图书不能借阅
                                        if(isHasOverSer(con, rdbarno)) {
                                            String tmpSql="select is_ser_overdue_lend_fail from p_libpara where libcode ='" + escapeSqlLiteral(sLibCode) + "'";
                                            String isSerOverdueLendFail=DbUtil.sqlSELECT(con, tmpSql);
                                            // Only the value "1" blocks. Any other result,
                                            // including an empty one, just adds the 108-3 notice.
                                            if(isSerOverdueLendFail.equals("1")){
                                              addMsg(sMsgMaxDuty+"-2", "读者专项外借有图书超期， 不能继续借书!");
                                              ret = false;
                                            } else {
                                                addMsg(sMsgMaxDuty+"-3", "读者专项外借有图书超期。");
                                            }
                                        }

				//判断读者是否在冻结日期内，在冻结日期内不能借阅
					try {

						//判断读者积分功能是否启动
                            if (ScoreUtil.isUseScores(con, rdbarno)) {
                                String unlockScoresStr = DbUtil
                                        .sqlSELECT(
                                                con,
                                                "select unlock_scores,unfreeze_type from p_integral where libcode='"
                                                        + escapeSqlLiteral(rdlib) + "'");
                                // The two selected columns come back in one string joined by "]]".
                                // If parsing fails, the defaults unlockScores 1 and unfreeze_type
                                // 0 remain, which selects the score-based branch.
                                String[] arr = unlockScoresStr.split("\\]\\]");
                                int unlockScores = 1;
                                int unfreeze_type = 0;
                                try {
                                    unlockScores = Integer.parseInt(arr[0]);
                                    unfreeze_type = Integer.parseInt(arr[1]);
                                } catch (Exception ex) {
                                }

                                if (unfreeze_type == 1) {
                                    String freezeEndDayStr = DbUtil
                                            .sqlSELECT(
                                                    con,
                                                    "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
                                                            + rdbarnoSql + "'");

                                    freezeEndDayStr = freezeEndDayStr.trim();
                                    Timestamp todayTime = DateUtil
                                            .getCurrentCNTimestamp();
                                    String todayStr = DateUtil
                                            .formatDate(todayTime);
                                    if (freezeEndDayStr.length() != 0) {
                                        int isOverDate = DateUtil
                                                .comparisonDateStr(todayStr,
                                                        freezeEndDayStr);
                                        // 在冻结期内，不能借阅
                                        if (isOverDate <= 0) {
                                            addMsg(sRdStop, "读者处于冻结状态，冻结终止日期："
                                                    + freezeEndDayStr + "!");
                                            ret = false;
                                        }
                                    }
                                } else { // 按照分数冻结。如果大于解冻分数,正常借书。否则根据剩余分数是否在当前冻结期内
                                    // A score at or above unlockScores skips the freeze-date
                                    // lookup entirely.
                                    if (rdscore < unlockScores) {
                                        String freezeEndDayStr = DbUtil
                                                .sqlSELECT(
                                                        con,
                                                        "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
                                                                + rdbarnoSql + "'");

                                        freezeEndDayStr = freezeEndDayStr
                                                .trim();
                                        Timestamp todayTime = DateUtil
                                                .getCurrentCNTimestamp();
                                        String todayStr = DateUtil
                                                .formatDate(todayTime);
                                        if (freezeEndDayStr.length() != 0) {
                                            int isOverDate = DateUtil
                                                    .comparisonDateStr(
                                                            todayStr,
                                                            freezeEndDayStr);
                                            // 在冻结期内，不能借阅
                                            if (isOverDate <= 0) {
                                                addMsg(sRdStop, "读者积分："
                                                        + rdscore
                                                        + ", 处于冻结状态，冻结终止日期："
                                                        + freezeEndDayStr + "!");
                                                ret = false;
                                            }
                                        }
                                    }

                                }

                            }
					} catch (Exception e) {
					}
				}
			} catch(SQLException sqe){
				// Only SQLExceptions not caught by helpers arrive here. They are reported as 109
				// with the exception text.
				addMsg("109", sqe.toString());
				ret = false;
			}finally {
				// Close failures are ignored so they cannot replace the computed result.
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

        //拼接到SQL字符串常量中的值，单引号需转义
        private static String escapeSqlLiteral(String value) {
            // Doubles single quotes for values placed inside a quoted SQL literal.
            return value == null ? null : value.replace("'", "''");
        }

        //判断读者是否有专享外借的逾期数
        public boolean isHasOverSer(Connection con, String rdid){
            boolean ret = false;
            try{
                    String rdidSql = rdid == null ? null : rdid.replace("'", "''");
                    // A row counts when its return day, or today if it is still out, is earlier
                    // than today.
                    String overSerSQL = "SELECT count(rdid) num from ser_loanwork where rdid ='"
                            + rdidSql
                            + "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end,'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";

                    String overSerStr = DbUtil.sqlSELECT(con, overSerSQL);
                    overSerStr = overSerStr.trim();
                    int SoverCount = 0;
                    // An empty or "-1" result is treated as no overdue rows. Any exception is
                    // printed and the method reports false.
                    if (overSerStr.equals("-1") || overSerStr.equals("")) {} else {
                        SoverCount = Integer.parseInt(overSerStr);
                    }
                    if(SoverCount>0){
                        ret = true;
                    }
            } catch (Exception e) {
                    System.out.println("circUtil.isHasOverSer:" + e);
            }
            return ret;
        }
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

	/* 获取读者当前馆内借阅量 */
	int getLocalLoanedNum(Connection con, String rdbarno) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String rdbarnoLiteral = String.valueOf(rdbarno).replace("'", "''");
			String rdLib = DbUtil.sqlSELECT(con,
					"select rdlib from reader where rdid='" + rdbarnoLiteral + "'");
			/* 读者在本馆的借阅量 */
			String sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarnoLiteral + "') and orglib='" + rdLib + "'";

			String sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0)";
			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");

			sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarnoLiteral + "') and orglib='" + rdLib + "'";
			sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1)";

			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");
			
			//查询当前馆内关联中心借阅的图书
			//如果启用了中心,再查询中心借阅量
	    	if(ClusterLoanClientUtil.isClusterLoan) {
	    		//按册计数
				sql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid='"+rdbarnoLiteral+"' and r.rdid=n.rdid and r.rdlib=n.orglib and loannumsign=0";
				res=s.executeQuery(sql);
				if(res.next())
					num+=getUtil.getInt(res, "num");
				//按书目记录计数
    			sql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid='"+rdbarnoLiteral+"' and r.rdid=n.rdid and r.rdlib=n.orglib and loannumsign=1)";
    			res=s.executeQuery(sql);
    			if(res.next())
					num+=getUtil.getInt(res, "num");
    		}

		} catch (SQLException sqe) {
			num = -1;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return num;
	}
	
	/* 获取读者当前在其他馆的借阅量*/
	int getLibLoanedNum(Connection con, String rdbarno) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String rdbarnoLiteral = String.valueOf(rdbarno).replace("'", "''");
			String rdLib = DbUtil.sqlSELECT(con,
					"select rdlib from reader where rdid='" + rdbarnoLiteral + "'");
			/* 读者在其他馆的借阅量 */
			String sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarnoLiteral + "') and orglib!='" + rdLib + "'";

			String sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0)";
			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");

			sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarnoLiteral + "') and orglib!='" + rdLib + "'";
			sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1)";

			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");
			
			//查询在其他馆关联中心借阅的图书
			//如果启用了中心,再查询中心借阅量
	    	if(ClusterLoanClientUtil.isClusterLoan) {
	    		//按册计数
				sql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid='"+rdbarnoLiteral+"' and r.rdid=n.rdid and r.rdlib!=n.orglib and loannumsign=0";
				res=s.executeQuery(sql);
				if(res.next())
					num+=getUtil.getInt(res, "num");
				//按书目记录计数
    			sql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid='"+rdbarnoLiteral+"' and r.rdid=n.rdid and r.rdlib!=n.orglib and loannumsign=1)";
    			res=s.executeQuery(sql);
    			if(res.next())
					num+=getUtil.getInt(res, "num");
    		}
		} catch (SQLException sqe) {
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return num;
	}


	/* 获取读者当前总期刊借阅量*/
	int getSerLoanedNum(Connection con, String rdbarno) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String sql = "select count(*) as num from ser_loanwork where rdid='"
					+ String.valueOf(rdbarno).replace("'", "''") + "'";

			res = s.executeQuery(sql);
			if (res.next())
				num = getUtil.getInt(res, "num");

		} catch (SQLException sqe) {
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return num;
	}

	/* 获取读者指定类型和馆的当前借阅图书数量 */
	int getLoanedNum(Connection con, String rdid, String cirtype, String orglib, String orglocal) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			DbUtil.sqlSELECT(con,
					"select rdlib from reader where rdid='" + rdid + "'");
			/* 按流通类型、馆和馆藏地的借阅量 */
			String sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdid + "') and orglib='" + orglib + "' and cirtype='" + cirtype + "' and orglocal='" + orglocal + "'";

			String sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0)";
			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");

			sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdid + "') and orglib='" + orglib + "' and cirtype='" + cirtype + "' and orglocal='" + orglocal + "'";
			sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1)";

			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");
			
			//如果启用了中心,再查询中心借阅量
	    	if(ClusterLoanClientUtil.isClusterLoan) {
	    		//按册计数
				sql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid='"+rdid+"' and r.rdid=n.rdid  and  cirtype='"+cirtype+"' and orglib='"+orglib+"' and orglocal='" + orglocal + "'  and loannumsign=0";
				res=s.executeQuery(sql);
				if(res.next())
					num+=getUtil.getInt(res, "num");
				//按书目记录计数
    			sql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid='"+rdid+"' and r.rdid=n.rdid and  cirtype='"+cirtype+"' and orglib='"+orglib+"' and orglocal='" + orglocal + "'  and loannumsign=1)";
    			res=s.executeQuery(sql);
    			if(res.next())
					num+=getUtil.getInt(res, "num");
    		}
			
		} catch (SQLException sqe) {
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return num;
	}

	public String processBook(Connection con, String rdbarno,
			String bookbarno, int curfun) {
			//int curfun的值：1:借出 2:还回 3:续借
		vMsg.clear();
		String xmlString = "";
		if (curfun == 1) {// Loan
			xmlString = LoanBook(con, rdbarno, bookbarno, "0");
		} else if (curfun == 2)// return
			xmlString = ReturnBook(con, bookbarno);

		else if (curfun == 3) { // Renew
			xmlString = RenewBook(con, bookbarno);
		}
		return xmlString;
	}
	
	/*---------------------------------------------------------
	   PUBLIC: LoanBook
	   PURPOSE:借书处理
	   INPUT:
		   Connection con
		   String rdbarno 读者证条码
		   String bookbarno  图书条码，多个条码用逗号隔开
		   String Attachment 附件
	   RETURN: wrapReturn 生成的结果字符串
	 ---------------------------------------------------------*/
	public String LoanBook(Connection con, String rdbarno, String bookbarno, String Attachment) {
		String xmlString = "";
		if (bookbarno.length() == 0){
			xmlString = wrapReturn(0,"","","","","rdid",1,0);
			return xmlString;
		}
		if (isReaderLoanable1(con, rdbarno) == false) {
			String reader = getReaderInfo(con, rdbarno);
			String book = getBookInfo(con, bookbarno);
			String loanlist = getLoanList(con, rdbarno);
			xmlString = wrapReturn(0,wrapMsg(con, rdbarno),reader,book,loanlist,"rdid",1,0);
			return xmlString;
		}
		String message = "";
		vMsg.clear();
		boolean isLoaned = false;
		String rdlib = getRdlib(con, rdbarno);
		String[] arrBookbarno = bookbarno.split(",");
		StringBuffer strSuccessBarcode = new StringBuffer();//存储借书成功的条码
		for (int j = 0; j < arrBookbarno.length; j++) {
			bookbarno = arrBookbarno[j];
			
			// 每处理50本重新获取一次连接
			if( (j+1) % 50 == 0 ){ 
				try{con.close(); //关闭掉当前的连接对象
				DbConnectionCache cp = DbConnectionCache.getInstance();
				con = cp.getConnection();}
				catch(Exception e){
					System.out.println("The method batch loanBook for class circUtil Throws Exception:"+e.toString());
				}
			}
			
			if (isBookLoanable(con, bookbarno) == false) {
				continue;
			}
			m_loantype = 0;
			m_bInterlib = 0;
			Timestamp isabel = canLoan(con, rdbarno, bookbarno);
			if ( isabel != null) {
							String ts = isabel.toString();
							try{
							
							String datestamp = new SimpleDateFormat("yyyy-MM-dd").format(isabel);
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                 Date date = format.parse(datestamp);
                                 
                                 String strResult="";
                                 
                                 boolean flag = true;
                                 while (flag) {
                                         //查询顺延日期记录
                                         String strDelayDatesSql = " select count(distinct(singledate)) from delaydate where singledate=to_date('"
                                                 +format.format(date)+ "','yyyy-MM-dd') and "
                                                 + " libcode='" + us.getLibcode()+"'";
                                         String countResult = DbUtil.sqlSELECT(con, strDelayDatesSql);
                                         
                                         int count = 0;
                                         if(!countResult.trim().equals("") && !countResult.equals("-1")){
                                                 count = Integer.parseInt(countResult);
                                         }
                                         
                                         //如果当前日期为顺延日期，则当前日期加一天
                                         if(count > 0){
                                                 
                                                 Calendar cal = Calendar.getInstance();  
                                                 
                                                 try {  
                                                     cal.setTime(date);  
                                                     cal.add(Calendar.DATE, 1);  
                                                     
                                                     date = format.parse(format.format(cal.getTime()));
                                                 } catch (Exception e) {  
                                                     e.printStackTrace();  
                                                 }
                                                 
                                                 flag = true;
                                         }else
                                         {
                                                 flag = false;
                                         }
                                 }
                                 
                                 strResult = format.format(date);
                                 
                                 if(!strResult.trim().equals(""))
                                 {
                                         ts = strResult + " " +ts.substring(11);
                                 }
						
			loan_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) ; //借书时间
			return_time = ts.substring(0,19) ; //应还书时间
		  }catch(Exception e2){
			System.out.println(e2.getMessage());
		  }
					
						under: {
							boolean isAutoSubmit = true;
							Statement s=null;
							try {
								isAutoSubmit = con.getAutoCommit();
								con.setAutoCommit( false );
								int num = 0;
								s = con.createStatement();
								String sql1="INSERT INTO loan_work (rdid, barcode, loancount, loandate, returndate, duetime , rulestate , attachment)  values( '" + rdbarno + "' , '" + bookbarno + "'"
										   + " , 0, SYSDATE , TIMESTAMP '" + ts + "', SYSDATE , " + m_loantype + "," + Attachment + " )";				
								String sql2;
								if (isClearShelfno(con,bookbarno))
									sql2="UPDATE holding SET state = 3,shelfno='' WHERE barcode = '" + bookbarno +"'";
								else 
									sql2="UPDATE holding SET state = 3 WHERE barcode = '" + bookbarno +"'";
								String sql3="update reader set totalloannum = CASE WHEN totalloannum IS NULL THEN 1 ELSE  totalloannum + 1 end WHERE rdid = '" + rdbarno + "'";
								xmlString=DbUtil.batchDML(con, sql1 + "]]" + sql2 + "]]" + sql3);
								if(xmlString.matches("-1")){
									String tmpSql=sql1 + "]]" + sql2 + "]]" + sql3;
									System.out.println("借书处理失败："+tmpSql);
									throw new SQLException("借书处理SQL语句有误！"+tmpSql);
								}
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql1));
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql2));
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql3));
								writeLog(con, "30001", sLibCode, sRegMan, "", "", getReaderSign(con, csSign.getLoanState(), rdbarno), rdbarno, bookbarno, getCurLocal(con, bookbarno));
								
								//开启积分情况下，加积分
								try{
									boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno,bookbarno);
									if(isUseScores){
										//取单册加分数，累计赋分上限，累计赋分上限配置方式，月份内累计赋分上限
										String integralStr = DbUtil.sqlSELECT(con,"select loan_scores, loan_limit_scores, loan_add_scores_type,loan_month_max_score from p_integral where  libcode='"+rdlib+"'");
										integralStr = integralStr.trim();
										String integralArray[] = StringUtil.getStringArray(integralStr, "]]");
										int loanScores = 0; //单册加分数
										int loanLimitScores = 0; //累计赋分配置
										int loanAddScoresType = 0; //累计赋分上限配置方式
										int loan_month_max_score = 0; //月份内累计赋分上限
										
										if (integralArray.length == 4){
											try{
												loanScores = Integer.parseInt(integralArray[0]);
											}catch(Exception e){}
											try{
												loanLimitScores = Integer.parseInt(integralArray[1]);
											}catch(Exception e){}
											try{
												loanAddScoresType = Integer.parseInt(integralArray[2]);
											}catch(Exception e){}
											try{
												loan_month_max_score = Integer.parseInt(integralArray[3]);
											}catch(Exception e){}
										}									
										loanScores = Math.abs(loanScores);
										loanLimitScores = Math.abs(loanLimitScores);
										
										//借书加分大于0时
										if(loanScores > 0){
											Timestamp now = DateUtil.getCurrentCNTimestamp();
											String today = DateUtil.formatDate(now);
											
											//今日加总SQL
											String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
											
											boolean isPass = true;
											
											if(loanLimitScores>0&&loanAddScoresType==1){
												String sumScores = DbUtil.sqlSELECT(con,sumSql);
												sumScores = sumScores.trim();
												try{
													int totalScores = Integer.parseInt(sumScores);
													if(totalScores+loanScores > loanLimitScores){
														isPass = false;
													}
												}catch(Exception e){}
											}
											
											//按照最大可借册数算
											if(loanAddScoresType==2){
												String readerSql = "select rdtype, rdlibtype from reader where rdid ='"+rdbarno+"'";
												String readerTypeStr = DbUtil.sqlSELECT(con,readerSql);
												String readerTypeArray[] = StringUtil.getStringArray(readerTypeStr,"]]");
												
												int maxBorrowNumber = 0;
												String rdtype = "";
												String rdlibtype = "";
												String borrowStr = "";
												String  maxBorrowStr = "";
												
												if(readerTypeArray.length>=1){
													rdtype = readerTypeArray[0];
													if(readerTypeArray.length==2){
													    rdlibtype = readerTypeArray[1];
													}
													boolean IsFind = false;
													
													String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='"+rdtype+"'";
													String borrownumStr = DbUtil.sqlSELECT(con,rdtypeSql);
													String borrownumArray[] = borrownumStr.split("]]");
													
													int maxloanandsernum = 0;
													String maxloanandsernumStr = "0";//普通外借和专项外借总借书册数
													if(borrownumArray.length>=1){
														borrowStr = borrownumArray[0];
														maxBorrowStr = "0";
														if(borrownumArray.length>=2){
															maxBorrowStr = borrownumArray[1];
														}
														if(borrowStr == null) borrowStr = "";
														borrowStr = borrowStr.trim();
														if(borrowStr.length() == 0) borrowStr = "0";
														
														if(maxBorrowStr == null) maxBorrowStr = "";
														maxBorrowStr = maxBorrowStr.trim();
														if(maxBorrowStr.length()==0) maxBorrowStr = "0";
														
														if(borrownumArray.length==3){
															maxloanandsernumStr = borrownumArray[2];
														}
														
														if(maxloanandsernumStr==null || maxloanandsernumStr.trim().equals("")){
															maxloanandsernumStr = "0";
														}
														maxloanandsernumStr = maxloanandsernumStr.trim();
														
														try{
															int borrowNumber = Integer.parseInt(borrowStr);
															   maxBorrowNumber += borrowNumber;
															   
															   maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
															   if(maxloanandsernum>0){ //配置了普通外借和专项外借总册数时，取该值
																  maxBorrowNumber = maxloanandsernum;  
															   }
														}catch(Exception e){}
														
														try{
															int borrowNumber = Integer.parseInt(maxBorrowStr);
															if(borrowNumber>0 ){
															   IsFind = true;
															   
															   maxBorrowNumber = borrowNumber;
															   
															   if(maxloanandsernum>0 && maxloanandsernum > borrowNumber){ //取最大值
																  maxBorrowNumber = maxloanandsernum;  
															   }
														    }
														}catch(Exception e){}
													}
													
													if(!IsFind && !rdlibtype.equals("")){
														String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='"+rdlibtype+"'";
														String libBorrownumStr = DbUtil.sqlSELECT(con,rdlibtypeSql);
														String libBorrownumArray[] = libBorrownumStr.split("]]");
														
														if(libBorrownumArray.length>=1){
															borrowStr = libBorrownumArray[0];
															maxBorrowStr = "0";
															if(libBorrownumArray.length>=2){
																maxBorrowStr = libBorrownumArray[1];
															}
															if(borrowStr == null) borrowStr = "";
															if(borrowStr.length() == 0) borrowStr = "0";
															
															if(maxBorrowStr == null) maxBorrowStr = "";
															if(maxBorrowStr.length()==0) maxBorrowStr = "0";
															try{
																int borrowNumber = Integer.parseInt(borrowStr);
																   maxBorrowNumber += borrowNumber;
															}catch(Exception e){}
														}
													}
												}
												
												String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
												String countStr = DbUtil.sqlSELECT(con,countSql);
												countStr = countStr.trim();
												int count = 0;
												try{
												 count = Integer.parseInt(countStr);
												 }catch(Exception e){}
												 if(count>=maxBorrowNumber){
													 isPass=false;	
										  	   	}
												
												}
												//判断月份内的加分上限
												if(loan_month_max_score>0){
													String sumMonthSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM') = '"
												 		+today.substring(0, 7)+"' and rdid = '"+rdbarno+"'";
											 		int countMon = 0;
											 		try{
														 String countStr = DbUtil.sqlSELECT(con,sumMonthSql);
														 countStr = countStr.trim();
														 countMon = Integer.parseInt(countStr);
														 if((loanScores+countMon)>loan_month_max_score){
															 isPass = false;
														}
													}catch(Exception e){
													}

												}
												
												
											if(isPass){
												String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore + "+loanScores+" where rdid = '"+rdbarno+"'");
												if(!retStr3.equals("-1")){
													LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "+loanScores+" where rdid = '"+rdbarno+"'");
												    String rdname = sqlText(DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='"+rdbarno+"'"));
												
											    	String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode)"+" values ('"+us.getLibcode()+"', '"+rdbarno+"','"
													+rdname+"', 1, '111', 0, "+loanScores+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书加分，积分："+loanScores+"','"+bookbarno+"')";
												
											    	DbUtil.sqlDML(con,insertLogSql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
												
												    addMsg("JF","借书加分:"+loanScores+"分");
												}
										
												//生日所在月份，额外增加积分
												String birthdayTimesStr = DbUtil.sqlSELECT(con,"select birthday_times from p_integral where libcode='"+rdlib+"'");
												if(birthdayTimesStr==null || "".equals(birthdayTimesStr) || "-1".equals(birthdayTimesStr)){
													birthdayTimesStr = "0";
												}
												int birthdayTimesScore = Integer.valueOf(birthdayTimesStr).intValue();
												
												if(birthdayTimesScore!=0){
													String todayStr = DateUtil.formatDate(DateUtil.getCurrentCNTimestamp());
													String[] dateArray = StringUtil.getStringArray(todayStr, "-");
													String currentMonth = dateArray[1];
													
													String ret = DbUtil.sqlSELECT(con,"select rdname,rdscore,rdborndate from reader where rdid='" + rdbarno+"'");
													String retArr[] = ret.split("]]");
													String rdname = retArr[0];
													String rdscore = retArr[1];
													String birthday = retArr[2].substring(0,11);
													String[] rdidDateArray = StringUtil.getStringArray(birthday, "-");
													String rdidMonth = rdidDateArray[1];
				
													if(currentMonth.equals(rdidMonth)){
														int score = birthdayTimesScore;
														//累计积分配置了上限
														if(loanLimitScores > 0){
															String todayTotalScoreSql ="select sum(scores) todayTotalScore from INTEGRAL_LOG where create_time BETWEEN TO_DATE('" + todayStr + " 00:00:00','YYYY-MM-DD HH24:MI:SS') AND TO_DATE('" + todayStr + " 23:59:59','YYYY-MM-DD HH24:MI:SS') AND rdid = '"+rdbarno+"' AND log_type = '111'";
															String todayTotalScoreStr = DbUtil.sqlSELECT(con, todayTotalScoreSql);
															int todayTotalScore = Integer.valueOf(todayTotalScoreStr).intValue(); 
															
															//超过总数，刚好加到上限的数值
															if(todayTotalScore + score >= loanLimitScores ){
																score = loanLimitScores - todayTotalScore;
															}
														}
														
														if(score > 0){
															String retStr4 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + "+score+" where rdid = '"+rdbarno+"'");
															if(!"-1".equals(retStr4)){
																LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "+score+" where rdid = '"+rdbarno+"'");
																
																String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode)"
																	+" values ('"+us.getLibcode()+"', '"+rdbarno+"','"
																	+rdname+"', 1, '111', 0, "+score+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','图书条码："+bookbarno+"，生日所在月份借书，额外增加积分："+score+"，当前积分："+(Integer.valueOf(rdscore).intValue()+score)+"','"
																	+" "+bookbarno+"')";
																     
																DbUtil.sqlDML(con,insertLogSql);
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
																
																addMsg("JF","生日所在月份借书，额外增加积分:"+score+"分");						
															}
														}
													}
												}
											}
										}
										
									}
								}catch (Exception iex){}
								
								loanSta.incTotalLoanNum(con, bookbarno);
								if (m_bInterlib == 1)
									loanSta.incTotalLibNum(con, bookbarno);
								isLoaned = true;
								//成功借书
								strSuccessBarcode.append("【" + bookbarno + "】");
								int returnPreLendNum=	PreLendUtil.checkPreLendLoanEnable(con, rdbarno,bookbarno);
								if (returnPreLendNum==2) 
								{
								  String getBookWay=PreLendUtil.getBookWay(con, rdbarno,bookbarno,"2");
									boolean preLendResult=PreLendUtil.changePreLendState(con, rdbarno,bookbarno);
									if (preLendResult==true)
									  us.log(con, "30a05", "", rdbarno, bookbarno, getBookWay);
									boolean isNeedExp=PreLendUtil.isNeedExpress(con, rdbarno,bookbarno);
									if (isNeedExp==true)
										addMsg("191","图书条码号["+bookbarno+"]读者有要求物流送书服务，请先把图书放到一边！");
								}
								
								//图书已分配给预约时，完成该预约
								resUtil resutil = new resUtil();
								if(resutil.isDisted(con,bookbarno)){
									resutil.finishReservation(con,bookbarno,rdbarno);
									writeLog(con, "30008", sLibCode, sRegMan, "", "", rdbarno, bookbarno, "");
								}
								
								con.commit();
								
							} catch (SQLException sqe){
								addMsg("109","借书处理失败,因为 : " + sqe.toString());
								try{
									con.rollback();         // 异常时回滚
									break under;
								}catch (SQLException sql){
									System.out.println("借书操作失败，回滚失败："+sql);
									break under;
								}
							} catch(Exception e){
								addMsg("109","借书处理失败,因为 : " + e.toString());
								try{
									con.rollback();         // 异常时回滚
									break under;
								}catch (SQLException sql){
									System.out.println("借书操作失败，回滚失败："+sql);
									break under;
								}
							}finally	{
									try{con.setAutoCommit(isAutoSubmit);
									if(s!=null) s.close();
									}catch(Exception e){System.out.println("借书操处理的时候，重置提交状态失败："+e);}
							}
						}
				}		
		}

		String strTempReturn = strSuccessBarcode.toString();
		if (!strTempReturn.equals("")) {
			addMsg("210", "图书条码号" + strTempReturn + "借书处理成功！");
		}
		String book = getBookInfo(con, arrBookbarno[0]);
		String reader = getReaderInfo(con, rdbarno);
		String loanlist = getLoanList(con, rdbarno);
		int loanednum = 0;
		int maxloannum = 0;
		int maxlibloannum = 0;
		int libloanednum = 0;
		int maxloanandsernum = 0;
		int serloanednum = 0;
		boolean ret = true;
		maxloannum = getMaxLoanNum(con, rdbarno);
		loanednum = getLocalLoanedNum(con, rdbarno);
		maxlibloannum = getLibMaxLoanNum(con, rdbarno);
		libloanednum = getLibLoanedNum(con, rdbarno);
		serloanednum = getSerLoanedNum(con, rdbarno);
		int orderLoanNum = 0;
		int orderLoanNum_lib = 0;
		// 计入送书上门的借书数
		Map<String, Integer> numMap = processOrderBook(con, rdbarno, rdlib, orderLoanNum, orderLoanNum_lib, loanednum, libloanednum);
		loanednum = numMap.get("loanednum").intValue();
		libloanednum = numMap.get("libloanednum").intValue();
		orderLoanNum = numMap.get("orderLoanNum").intValue();
		orderLoanNum_lib = numMap.get("orderLoanNum_lib").intValue();
		if (!rdlib.equals(sLibCode) && maxlibloannum <= 0) {
			addMsg("106", "未开通馆际借书!");
			ret = false;
		}
		if (isLoaned && ret) {
			if (loanednum >= maxloannum) {
				if (orderLoanNum > 0) {
					addMsg("_105-3", "本馆借书数和本馆送书上门借书数之和已达最大借数[" + maxloannum + "]. 不能继续借本馆图书!");
				} else {
					addMsg("_105-3", "本馆借书数已达最大借数[" + maxloannum + "]. 不能继续借本馆图书!");
				}
			}
			if (maxlibloannum > 0 && libloanednum >= maxlibloannum) {
				if (orderLoanNum_lib > 0) {
					addMsg("_105-3", "馆际借书数和馆际送书上门借书数之和已达最大借数[" + maxlibloannum + "]. 不能继续借馆际图书!");
				} else {
					addMsg("_105-3", "馆际借书数已达最大借数[" + maxlibloannum + "]. 不能继续借馆际图书!");
				}
			}
			if (loanednum + libloanednum >= maxloannum + maxlibloannum) {
				if (orderLoanNum + orderLoanNum_lib > 0) {
					addMsg("_105", "读者借书数量和送书上门借书数之和已达最大借数[" + (maxloannum + maxlibloannum) + "]. 不能继续借书!");
				} else {
					addMsg("_105", "读者借书数量已达最大借数[" + (maxloannum + maxlibloannum) + "]. 不能继续借书!");
				}
				ret = false;
			}
			int allMaxLoanNum = getAllMaxLoanNum(con, rdbarno);
			if (allMaxLoanNum > 0 && loanednum + libloanednum >= allMaxLoanNum) {
				if (orderLoanNum + orderLoanNum_lib > 0) {
					addMsg("_105", "读者借书数量和送书上门借书数之和已达通借通还区域内总借书数量[" + allMaxLoanNum + "]. 不能继续借书!");
				} else {
					addMsg("_105", "读者借书数量已达通借通还区域内总借书数量[" + allMaxLoanNum + "]. 不能继续借书!");
				}
				ret = false;
			}
			maxloanandsernum = getMaxLoanAndSerNum(con, rdbarno);
			if (maxloanandsernum > 0 && loanednum + serloanednum >= maxloanandsernum) {
				if (orderLoanNum > 0) {
					addMsg("_105", "读者借书数量和送书上门借书数之和已达到普通外借和专项外借总借书数量[" + maxloanandsernum + "]. 不能继续借书!");
				} else {
					addMsg("_105", "读者借书数量已达到普通外借和专项外借总借书数量[" + maxloanandsernum + "]. 不能继续借书!");
				}
				ret = false;
			}
			if (!ret && isCancelLoanNumLimit(con, rdbarno)) {
				ret = true;
			}
		}
		message = wrapMsg(con, rdbarno);
		if (ret) {
			xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 1, 0);
		} else {
			xmlString = wrapReturn(1, message, reader, book, loanlist, "rdid", 1, 0);
		}
		return xmlString;
	}

	private static String getLoanNumSign(Connection con, String barcode)
			throws SQLException {
		PreparedStatement s = con
				.prepareStatement("select loannumsign from p_bctype where cirtype=(select cirtype from holding where barcode=?)");
		try {
			s.setString(1, barcode);
			ResultSet rs = s.executeQuery();
			try {
				return rs.next() ? rs.getString(1) : "";
			} finally {
				rs.close();
			}
		} finally {
			s.close();
		}
	}

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public boolean isCountByKind(Connection con, String barcode) {
		boolean isCountByKind = false;
		try {
			String loannumsign = getLoanNumSign(con, barcode);
			if (loannumsign.equals("1")) {
				isCountByKind = true;
			}
		} catch (Exception e) {
		}
		return (isCountByKind);
	}

	public boolean isCirTypeNotCount(Connection con, String barcode) {
		boolean isNotCount = false;
		try {
			String loannumsign = getLoanNumSign(con, barcode);
			if (loannumsign.equals("2")) {
				isNotCount = true;
			}
		} catch (Exception e) {
		}
		return (isNotCount);
	}

	boolean isBookLoanable(Connection con, String bookbarno) {
		String[] strState = getAllHoldStateType(con);
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT barcode,state  FROM holding WHERE barcode =?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);
			res = s.executeQuery();
			if (res.next()) {
				int state = getUtil.getInt(res, "state");
				if ((state != 2) && (state != 9) && (state != 10)) {
					addMsg("202", "图书条码号[" + bookbarno + "]状态为: ["
							+ strState[state] + "].不能外借!");
					ret = false;
				}
			} else {
				addMsg("201", "图书条码号[" + bookbarno + "]没有找到!");
				ret = false;
			}
			if (ret) {
				// the copy is on the shelf; make sure no reader holds it on loan
				res.close();
				s.close();
				sql = "select rdid from loan_work where barcode=?";
				s = con.prepareStatement(sql);
				s.setString(1, bookbarno);
				res = s.executeQuery();
				if (res.next()) {
					String loanRdid = getUtil.getString(res, "rdid");
					addMsg("202", "图书条码号[" + bookbarno + "] 被读者[" + loanRdid
							+ "]借出.不能外借!");
					ret = false;
				}
			}
		} catch (SQLException sqe) {
			addMsg("109", "查询失败,因为 : " + sqe.toString());
			ret = false;
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
		return (ret);
	}

	public String processBookByKindFirst(Connection con, String rdbarno,
			String bookbarno, int type) {
		String xmlString = null;
		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		String loanlist = getLoanList(con, rdbarno);
		if (type == 1) {
			if (isReaderLoanable1(con, rdbarno)) {
				if (isBookLoanable(con, bookbarno)) {
					if (canLoan(con, rdbarno, bookbarno) == null) {
						xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader,
								book, loanlist, "barcode", 1, 0);
					} else {
						if (getThisKindOfInLibBookList(con, bookbarno) == null) {
							xmlString = wrapReturn(0, wrapMsg(con, rdbarno),
									reader, book, loanlist, "barcode", 1, 0);
						} else {
							xmlString = wrapReturn(0, wrapMsg(con, rdbarno),
									reader, book, loanlist, "barcode", 1, 0);
							if (xmlString.indexOf("</RETURN>") != -1) {
								xmlString = xmlString.replace(
										"</RETURN>",
										getThisKindOfInLibBookList(con,
												bookbarno)
												+ "\n<PREVIOUS>"
												+ bookbarno
												+ "</PREVIOUS></RETURN>");
							}
						}
					}
				} else {
					xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader,
							book, loanlist, "barcode", 1, 0);
				}
			} else {
				xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader, book,
						loanlist, "rdid", 1, 0);
			}
		} else if (type == 2) {
			if (isBookReturnable(con, bookbarno)) {
				String sql = "select barcode from loan_work where rdid='"
						+ quoteLiteral(rdbarno)
						+ "' and barcode in"
						+ "(select barcode from holding where bookrecno="
						+ "(select bookrecno from holding where barcode='"
						+ quoteLiteral(bookbarno) + "'))";
				try {
					String strRet = DbUtil.sqlSELECT(con, sql);
					if (strRet.equals("-1") || strRet.equals("")) {
						addMsg("201", "该种图书没有图书条码号为[" + bookbarno
								+ "]的外借记录!");
					}
					xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader,
							book, loanlist, "barcode", 2, 0);
					if (xmlString.indexOf("</RETURN>") != -1) {
						xmlString = xmlString
								.replace(
										"</RETURN>",
										"<THISKIDNOFLOANINGBOOKBARNOS>[[ "
												+ strRet
												+ " [[</THISKIDNOFLOANINGBOOKBARNOS>\n<PREVIOUS>"
												+ bookbarno + "</PREVIOUS></RETURN>");
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				xmlString = wrapReturn(1, wrapMsg(con, rdbarno), reader, book,
						loanlist, "barcode", 2, 0);
			}
		}
		return (xmlString);
	}

	// Lists the loanable copies of the same title, library, location and
	// circulation type as the given copy; null when there are none.
	private String getThisKindOfInLibBookList(Connection con,
			String bookbarno) {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<THISKIDNOFINLIBBOOKLIST>");
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT h.bookrecno, h.barcode, h.orglib, h.orglocal, h.cirtype, h.volinfo, h.singleprice, h.totalprice, h.callno FROM holding h,holding h1 WHERE  h.orglib=h1.orglib and h.orglocal=h1.orglocal and h.cirtype=h1.cirtype and h.bookrecno=h1.bookrecno and (h.state=2 or h.state=9 or h.state=10) and h1.barcode=?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);
			rs = s.executeQuery();
			boolean isFirstRow = true;
			String orglib = "";
			String orglocal = "";
			String cirtype = "";
			String title = "";
			if (rs.next()) {
				do {
					if (isFirstRow) {
						title = DbUtil.sqlSELECT(con,
								"select title from biblios where bookrecno="
										+ getUtil.getString(rs, "bookrecno"));
						orglib = getLibraryName(con,
								getUtil.getString(rs, "orglib"));
						orglocal = getUtil.getString(rs, "orglocal");
						cirtype = getUtil.getString(rs, "cirtype");
						isFirstRow = false;
					}
					retStr.append("<ROW>").append("<BARCODE>")
							.append(getUtil.getString(rs, "barcode"))
							.append("</BARCODE>").append("<TITLE>")
							.append(htmlString(title)).append("</TITLE>")
							.append("<LIBRARYNAME>").append(orglib)
							.append("</LIBRARYNAME>").append("<ORGLOCAL>")
							.append(orglocal).append("</ORGLOCAL>")
							.append("<CIRTYPE>").append(cirtype)
							.append("</CIRTYPE>").append("<VOLINFO>")
							.append(htmlString(getUtil.getString(rs, "volinfo")))
							.append("</VOLINFO>").append("<CALLNO>")
							.append(htmlString(getUtil.getString(rs, "callno")))
							.append("</CALLNO>").append("<PRICE>")
							.append(String.valueOf(getUtil.getDouble(rs,
									"singleprice")))
							.append("/")
							.append(String.valueOf(getUtil.getDouble(rs,
									"totalprice"))).append("</PRICE>")
							.append("</ROW>");
				}while (rs.next());
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
		retStr.append("</THISKIDNOFINLIBBOOKLIST>");
		return (retStr.toString());
	}

	public boolean isLoanedByThisKindOfBook(Connection con, String rdid,
			String barcode, String orglib, String orglocal, String cirtype) {
		String sql = "select count(*) from holding where barcode=?"
				+ " and bookrecno in"
				+ "(select distinct bookrecno from holding where barcode in(select barcode from loan_work where rdid=?"
				+ ") and orglib=? and orglocal=?"
				+ " and cirtype=?)";
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			s.setString(2, rdid);
			s.setString(3, orglib);
			s.setString(4, orglocal);
			s.setString(5, cirtype);
			rs = s.executeQuery();
			if (rs.next() && rs.getInt(1) > 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	// 判断读者是否可以借书
	Timestamp canLoan(Connection con, String rdid, String barcode) {
		Timestamp time = null;

		String rdtype = "", rdlib = "", rdlibtype = "";
		String cirtype = "", orglib = "", orglocal = "";
		int rdglobal = 0;
		double singleprice = 0;
		int rate = 0;
		double deposit = 0;
		int age = 0;

		boolean ret = true;
		Statement s = null;
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			// Age is whole years from the YYYYMMDD difference: a difference of 139999 (birthday
			// not yet reached) floors to 13, and 140000 gives 14.
			String sql = "SELECT rdtype,rdlib,rdlibtype,rdglobal,floor((to_number(to_char(sysdate, 'YYYYMMDD'))-to_number(to_char(RDBORNDATE, 'YYYYMMDD')))/10000) as age FROM reader WHERE rdid = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, rdid);
			res = ps.executeQuery();
			if (res.next()) { // 查出读者所属借阅类型
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
				rdglobal = getUtil.getInt(res, "rdglobal");
				age = getUtil.getInt(res, "age");
			} else {
				addMsg("201", "读者证号[" + rdid + "]没有找到!");
				ret = false;
			}
			ps.close();

			sql = "SELECT singleprice,cirtype,orglib,orglocal FROM holding WHERE barcode = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, barcode);
			res = ps.executeQuery();
			if (res.next()) { // 查出书籍信息
				singleprice = getUtil.getDouble(res, "singleprice");
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				addMsg("201", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}

			// 限制 14周岁以下读者不能借阅五、六楼图书
			if (age < 14 && (orglocal.equals("YT_23") || orglocal.equals("YT_24"))) { // 读者年龄14周岁以下并且准备借阅五六楼图书时
				LibraryConfig.loadConfig(con);
				int isYueXiu = LibraryConfig.getIsYxlibPrint(); // 读取本馆是否启用该限制的标志
				if ( isYueXiu == 1) { // 本馆启用该限制
					addMsg("304", "14周岁以下读者不能借阅五、六楼图书!");
					ret = false;
				}
			}

			int returnPreLendNum = PreLendUtil.checkPreLendLoanEnable(con, rdid, barcode);
			if (returnPreLendNum == 3) {
				addMsg("201", "图书条码号[" + barcode + "]已被预借，且在下架状态，系统拒绝进行外借操作!");
				ret = false;
			} else if (returnPreLendNum == 1) {
				addMsg("201", "图书条码号[" + barcode + "]已被预借，当前读者[" + rdid + "]不是图书预借登记人，系统拒绝外借!");
				ret = false;
			}

			resUtil resutil = new resUtil();
			if (!resutil.canLoan(con, barcode, rdid)) {
				addMsg("RES", resutil.getLastMsg());
				ret = false;
			}

			if (sLibCode.equals("ycqlib")) { // 特定区馆
				String libraryID = LibraryConfig.getLibraryID(); // 当前图书馆ID
				if (libraryID.equals("P2ZJ0575024") && orglib.equals("sxslib")) { // 特定馆的图书
					addMsg("141", "示例市图书馆特别规则，示例区图书馆工作人员无权处理示例市图书馆图书外借!");
					ret = false;
				}
			}

			// The interlibrary reader type is the default. The reader's own type replaces it only
			// when the copy belongs to the reader's library. This choice drives both the value cap
			// and the rule lookup.
			String temp_rdtype = rdlibtype;
			if (orglib.equals(rdlib)) { // 本分馆读者借本地图书
				temp_rdtype = rdtype;

				// 判断书是本分馆图书，本分馆还是不允许处理
				if (orglib.equals(sLibCode) && !isInWorkSite(orglocal)) {
					addMsg("304", "图书条码号[" + barcode + "]是["
							+ getLocalName(con, orglocal) + "]本室图书，您不能处理!");
					ret = false;
				}
			} else { // 外馆读者借本分馆图书，判断 是否开放通馆还功能，是否跨越权限

				if (rdglobal == 0) {
					addMsg("141", "读者[" + rdid + "]没开通馆际借还功能!"
							+ "不能借阅分馆[" + orglib + "]的图书[" + barcode + "]！");
					ret = false;
				}

				// 判断书是本分馆图书，本分馆还是不允许处理
				if (orglib.equals(sLibCode) && !isInWorkSite(orglocal)) {
					addMsg("304", "图书条码号[" + barcode + "]是["
							+ getLocalName(con, orglocal) + "]本室图书，您不能处理!");
					ret = false;
				}
				// This flag is set only on the interlibrary path.
				m_bInterlib = 1;

			}		
			
			//判断当前读者借书累计金额是否超过限制
			double allValue = getLoanedValue(con, rdid);//借书总金额
			double maxValue = getMaxValue(con, temp_rdtype, rdid);//最大借书累计金额
			// A cap of 0 or less means no value limit. The new copy's price is included: 180
			// already on loan plus 30 against a cap of 200 gives 210, which is refused unless
			// isLoanAbleMorePrice is 1.
			if (maxValue > 0 && ((allValue +  singleprice > maxValue ) &&  isLoanAbleMorePrice != 1)) {					
				addMsg("333","读者借书累计金额不能超过："+maxValue);
				ret=false;
			}
			
			boolean bn2 = false;
			boolean bn3 = isCirTypeNotCount(con, barcode); // 判断图书流通类型是否不计入借阅量
			int maxCanLoanNum = 0; // 该类读者最多可以借的书总数

			if (ret) {

				if (isCountByKind(con, barcode)) {
					bn2 = isLoanedByThisKindOfBook(con, rdid, barcode, orglib, orglocal, cirtype);
				}

				// Quantity limits are skipped when the reader already holds this title under
				// by-kind counting, or when the copy's circulation type is not counted.
				if (!bn2 && !bn3) {
					// 判断所有可借的图书总数是否超过可借上限
					int maxloannum = getMaxLoanNum(con, rdid); // 本馆可借书数量
					int loanednum = getLocalLoanedNum(con, rdid); // 本馆已借图书数量
					int maxlibloannum = getLibMaxLoanNum(con, rdid); // 馆际可借的图书总数
					int libloanednum = getLibLoanedNum(con, rdid); // 馆际已借图书数量
					int serloanednum = getSerLoanedNum(con, rdid); // 专项外借已借图书数量
					int orderLoanNum = 0; // 本馆送书上门借书数量
					int orderLoanNum_lib = 0; // 馆际送书上门借书数量

					// 计入送书上门借书后的各项数量
					Map<String, Integer> numMap = processOrderBook(con, rdid, rdlib, orderLoanNum, orderLoanNum_lib, loanednum, libloanednum);
					loanednum = numMap.get("loanednum");
					libloanednum = numMap.get("libloanednum");
					orderLoanNum = numMap.get("orderLoanNum");
					orderLoanNum_lib = numMap.get("orderLoanNum_lib");

					if (orglib.equals(rdlib)) { // 分馆本地图书外借

						// There is no positive guard here, so a local maximum of 0 refuses every
						// local loan.
						if (loanednum >= maxloannum) {
							if (orderLoanNum > 0) {
								addMsg("105", "图书[" + barcode + "]不能借出!!本馆借书数和本馆送书上门借书数之和已达最大借数["
										+ maxloannum + "]. 不能继续借本馆图书!");
							} else {
								addMsg("105", "图书[" + barcode + "]不能借出!!本馆借书数已达最大借数["+ maxloannum + "]. 不能继续借本馆图书!");
							}
							ret = false;
						}

					} else { // 分馆馆际图书外借
						// An interlibrary maximum of 0 turns off the separate interlibrary limit,
						// but the combined check below still applies.
						if (maxlibloannum > 0 && libloanednum >= maxlibloannum) {
							if (orderLoanNum_lib > 0) {
								addMsg("105", "图书[" + barcode + "]不能借出!!馆际借书数和馆际送书上门借书数之和已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
							} else {
								addMsg("105", "图书[" + barcode + "]不能借出!!馆际借书数已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
							}
							ret = false;
						}
					}

					// For example, local max 10 and interlibrary max 5 allow 15 loans in total
					// across both.
					if (loanednum + libloanednum >= maxloannum + maxlibloannum) {
						if (orderLoanNum + orderLoanNum_lib > 0) {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量和送书上门借书数量之和已达最大借数["+ (maxloannum + maxlibloannum) + "]. 不能继续借书!");
						} else {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量已达最大借数["+ (maxloannum + maxlibloannum) + "]. 不能继续借书!");
						}
						ret = false;
					}

					int allMaxLoanNum = getAllMaxLoanNum(con, rdid); // 通借通还区域内所有借书总数
					if (allMaxLoanNum > 0 && loanednum + libloanednum >= allMaxLoanNum) {
						if (orderLoanNum + orderLoanNum_lib > 0) {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量和送书上门借书数量之和已达通借通还区域内总借书数量["
									+ allMaxLoanNum + "]. 不能继续借书!");
						} else {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量已达通借通还区域内总借书数量["
									+ allMaxLoanNum + "]. 不能继续借书!");
						}
						ret = false;
					}

					int maxloanandsernum = getMaxLoanAndSerNum(con, rdid);
					if (maxloanandsernum > 0 && loanednum + serloanednum >= maxloanandsernum) {
						if (orderLoanNum > 0) {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量和本馆借书数之和已达到普通外借和专项外借总借书数量["
									+ maxloanandsernum + "]. 不能继续借书!");
						} else {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量已达到普通外借和专项外借总借书数量["
									+ maxloanandsernum + "]. 不能继续借书!");
						}
						ret = false;
					}

					// 记录最大可借总数
					maxCanLoanNum = maxloannum + maxlibloannum;
					if (allMaxLoanNum > 0 && maxCanLoanNum > allMaxLoanNum) {
						maxCanLoanNum = allMaxLoanNum;
					}
				}
			}

			if (ret) {
				String kind = "本";
				boolean isLoanedByKind = false;
				if (isCountByKind(con, barcode)) {
					kind = "种";
					isLoanedByKind = true;
				}

				circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
				if (tempItem != null) {
					int number = 0;
					int type = tempItem.lrItem.limit_cirtype_number;

					// Type 3 skips the reserved-quota check. Here maxCanLoanNum is recomputed from
					// only the local or only the interlibrary maximum and replaces the earlier
					// combined value.
					if (tempItem.lrItem.limit_cirtype_number != 3 && !bn3 && !bn2) {
						if (orglib.equals(rdlib)) {
							maxCanLoanNum = getMaxLoanNum(con, rdid);
						} else {
							maxCanLoanNum = getLibMaxLoanNum(con, rdid);
						}
						int allMaxLoanNum = getAllMaxLoanNum(con, rdid);
						if (allMaxLoanNum > 0 && maxCanLoanNum > allMaxLoanNum) {
							maxCanLoanNum = allMaxLoanNum;
						}

						// The format is "type:count" or "type:count;type:count". An entry without
						// a colon or with a non-numeric count throws a runtime exception that the
						// SQLException handler does not catch.
						String cirtypeNumStr = getCirTypeNumStr(con, temp_rdtype);// 借阅文献流通类型控制
						if (!cirtypeNumStr.equals("")) {
							int otherLoanNum = 0;
							int num = 0;// 独占量
							String cirtypeStr = "";
							String message = "读者类型[" + temp_rdtype + "]可借书总数为["+ maxCanLoanNum + "]本，";
							String kindSql = "";

							// 独占量
							if (cirtypeNumStr.indexOf(";") != -1) {
								String[] arrayCirty = cirtypeNumStr.split(";");
								for (int i = 0; i < arrayCirty.length; i++) {
									String[] ary = arrayCirty[i].split(":");
									if (cirtypeStr.equals("")) {
										cirtypeStr = "'" + ary[0] + "'";
									} else {
										cirtypeStr += ",'" + ary[0] + "'";
									}
									// num is the total reserved for the listed types. For example,
									// "A:2;B:1" reserves 3.
									num += Integer.parseInt(ary[1]);
									message += "文件类型为[" + ary[0] + "]的图书要独占["
											+ ary[1] + "]本，";
								}
								sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=0 and cirtype not in("
										+ cirtypeStr + "))";
								kindSql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=1 and cirtype not in("
										+ cirtypeStr + "))";
							} else {
								String[] ary = cirtypeNumStr.split(":");
								cirtypeStr = "'" + ary[0] + "'";
								num += Integer.parseInt(ary[1]);
								message += "文件类型为[" + ary[0] + "]的图书要独占["
										+ ary[1] + "]本，";

								sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=0 and cirtype !="
										+ cirtypeStr + ")";
								kindSql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=1 and cirtype !="
										+ cirtypeStr + ")";
							}

							// 其它流通类型已借图书数量
							otherLoanNum = countOf(con, sql, rdid);

							// 其它流通类型按种计的已借数量
							otherLoanNum += countOf(con, kindSql, rdid);

							// 区域通借图书
							if (ClusterLoanClientUtil.isClusterLoan) {
								String clusterSql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid=?"
										+ " and r.rdid=n.rdid and n.cirtype not in ("
										+ cirtypeStr
										+ ") and n.loannumsign=0";
								String clusterkindSql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid=?"
										+ " and r.rdid=n.rdid and n.cirtype not in ("
										+ cirtypeStr
										+ ") and n.loannumsign=1)";

								otherLoanNum += countOf(con, clusterSql, rdid);
								otherLoanNum += countOf(con, clusterkindSql, rdid);
							}

							// With a max of 10 and 3 reserved, a reader holding 7 loans of other
							// types is refused.
							if (otherLoanNum >= maxCanLoanNum - num) {
								message += "其它文献类型图书可借总数为["
										+ (maxCanLoanNum - num)
										+ "]本，而读者已借这些图书总数为["
										+ otherLoanNum + "],达到最大可借数，拒绝外借非独占图书[" + barcode + "]！";
								addMsg("205-1", message);
								ret = false;
							}
						}
					}

					if (ret) {
						if (!bn3 && !bn2) {
							// Type 1 counts only loans of this circulation type from the reader's
							// own library, or only those from other libraries, depending on where
							// the copy comes from.
							if (tempItem.lrItem.limit_cirtype_number == 1) { // 1：按开户馆和馆际分别限制同流通类型图书的外借数量
								if (isLoanedByKind) {
									if (rdlib.equals(orglib)) {
										sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib=?"
												+ " and cirtype=?";
									} else {
										sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib<>?"
												+ " and cirtype=?";
									}
								} else {
									if (rdlib.equals(orglib)) {
										sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib=?"
												+ " and cirtype=?";
									} else {
										sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib<>?"
												+ " and cirtype=?";
									}
								}

								// rdlib is bound for both branches, so the second query counts
								// loans whose library differs from the reader's.
								number = countOf(con, sql, rdid, rdlib, cirtype);

								if (number >= tempItem.lrItem.loannum) {
									if (rdlib.equals(orglib)) {
										addMsg("205-1", "读者在开户馆[" + rdlib
												+ "]借文献流通类型[" + cirtype
												+ "]的图书[" + number + "]" + kind
												+ "，已达借阅规则[" + tempItem.ruleno
												+ "]规定的可借数["
												+ tempItem.lrItem.loannum
												+ "] , 不能再借[" + barcode + "]!");
										ret = false;
									} else {
										addMsg("205-1", "读者在馆际借文献流通类型["
												+ cirtype + "]的图书[" + number
												+ "]" + kind + "，已达借阅规则["
												+ tempItem.ruleno
												+ "]规定的可借数["
												+ tempItem.lrItem.loannum
												+ "] , 不能再借[" + barcode + "]!");
										ret = false;
									}
								}
							} else if (tempItem.lrItem.limit_cirtype_number == 2 || tempItem.lrItem.limit_cirtype_number == 3) { // 总的流通类型
								if (isLoanedByKind) {
									sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?";
								} else {
									sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?";
								}

								number = countOf(con, sql, rdid, cirtype);

								if (number >= tempItem.lrItem.loannum) {
									addMsg("205-1", "读者在开户馆和馆际借文献流通类型["
											+ cirtype + "]的图书共[" + number + "]"
											+ kind + "，已达相应借阅规则["
											+ tempItem.ruleno + "]规定的可借数["
											+ tempItem.lrItem.loannum
											+ "] , 不能再借[" + barcode + "]!");
									ret = false;
								}
							} else if (tempItem.lrItem.limit_cirtype_number == 4) { // 4：借阅流通类型和部分地点控制
								// Type 4 counts only loans held at locations listed for the same
								// reader type, rule and circulation type.
								if (isLoanedByKind) {
									sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?"
											+ " and orglocal in (select localcode from p_cirrule where readertype=?"
											+ " and ruleno=?"
											+ " and cirtype=?)";
								} else {
									sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?"
											+ " and orglocal in (select localcode from p_cirrule where readertype=?"
											+ " and ruleno=?"
											+ " and cirtype=?)";
								}

								// Parameters bind in the order the placeholders appear: rdid,
								// cirtype, then the three rule fields.
								number = countOf(con, sql, rdid, cirtype,
										String.valueOf(tempItem.readertype),
										String.valueOf(tempItem.ruleno),
										String.valueOf(tempItem.cirtype));

								if (number >= tempItem.lrItem.loannum) {
									addMsg("205-1", "读者借该流通规则指定地点的文献流通类型["
											+ cirtype + "]的图书共[" + number + "]"
											+ kind + "，已达相应借阅规则["
											+ tempItem.ruleno + "]规定的可借数["
											+ tempItem.lrItem.loannum
											+ "] , 不能再借[" + barcode + "]!");

									ret = false;
								}
							}
						}

						if (ret) {
							if (!bn2 && !bn3) {
								// This is a further limit per library and location. The due date
								// is assigned only when it passes.
								if (tempItem.lrItem.loannum <= getLoanedNum(con, rdid, cirtype, orglib, orglocal)) { // 借流通类型的图书馆不能超过x本
									addMsg("205", "读者在分馆[" + orglib + "] 馆藏地点["
											+ getLocalName(con, orglocal)
											+ "] 借流通类型[" + cirtype + "]的图书已经超过 ["
											+ tempItem.lrItem.loannum
											+ "] , 不能再借[" + barcode + "]!");
									ret = false;
								} else {
									time = getReturnDate(tempItem);
									m_loantype = tempItem.lrItem.rulestate; // 记录借阅规则状态
								}
							} else {
								// Uncounted or already-held kinds skip the limit but still get a
								// due date and rule state.
								time = getReturnDate(tempItem);
								m_loantype = tempItem.lrItem.rulestate; // 记录借阅规则状态
							}
						}
					}
				} else {
					// 借阅规则不存在，不能借阅
					addMsg("205", "类型为[" + temp_rdtype + "] 的读者不能借分馆["
							+ orglib + "] 馆藏地点["
							+ getLocalName(con, orglocal) + "] 借流通类型["
							+ cirtype + "]的图书[" + barcode + "]!");
					ret = false;
				}
			}
		} catch (SQLException sqe) {
			addMsg("109", "查询失败,因为 : " + sqe.toString());
			ret = false;
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception em) {
			}
		}
		// Reaching here with ret still true means getReturnDate gave null for an otherwise allowed
		// loan.
		if (time == null && ret) { // time==null 说明不能借书
			addMsg("203", "读者不能借分馆[" + orglib + "] 馆藏地点["
					+ getLocalName(con, orglocal) + "] 流通类型[" + cirtype + "]的图书.");
			ret = false;
		}

		return time;
	}

	/**
	 * Binds every parameter as a string in placeholder order and returns 0 when the query yields
	 * no row. Closing the statement also closes its ResultSet.
	 */
	private static int countOf(Connection con, String sql, String... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? getUtil.getInt(rs, "num") : 0;
		} finally {
			ps.close();
		}
	}

	/**
	 * 得到限制流通类型的馆藏数的限制字符串
	 */
	public String getCirTypeNumStr(Connection con,String temp_rdtype){
		// Only rules with limit_cirtype_number=3 count. MAX keeps the largest loannum per cirtype
		// when several rules match the reader type.
		String sql = "select c.cirtype,max(l.loannum) loannum from p_cirrule c,p_loanrule l where " +
				"c.readertype=? and c.ruleno=l.ruleno and l.limit_cirtype_number=3 " +
				"group by c.cirtype";
		// Result looks like "A:5;B:3", entries joined by ';'. It stays "" when no rule matches or
		// the query throws.
		String cirTypeNumStr = "";
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			s = con.prepareStatement(sql);
			s.setString(1, temp_rdtype);
			res = s.executeQuery();
			String cirtype = "";int num = 0;
			while(res.next()){
				cirtype = getUtil.getString(res, "cirtype");
				num = getUtil.getInt(res, "loannum");
				if(cirTypeNumStr.equals("")){
					cirTypeNumStr = cirtype+":"+num;
				}else{
					cirTypeNumStr = cirTypeNumStr+";"+cirtype+":"+num;
				}
			}
		} catch (Exception e) {
			System.out.println("cirUtil.getCirTypeNumStr() 发生异常！" + e.getMessage());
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
		return cirTypeNumStr;
	}

	/**
	 * 按给定的借出时间计算读者借该册图书的应还日期
	 */
	public Timestamp getReturnDate_offLine(Connection con, String rdid, String barcode,String dateStr) {
		Timestamp time = null;
		String rdtype = "";
		String rdlib = "";
		String rdlibtype = "";
		String cirtype = "";
		String orglib = "";
		String orglocal = "";
		int rdglobal = 0;
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT rdtype,rdlib,rdlibtype,rdglobal FROM reader WHERE rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
				rdglobal = getUtil.getInt(res, "rdglobal");
			} else {
				this.addMsg("201", "读者证号[" + rdid + "]没有找到!");
				ret = false;
			}
			// The first statement must be closed here because s and res are reused below, and
			// finally only closes the last pair.
			res.close();
			s.close();

			sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				this.addMsg("201", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}
			String temp_rdtype = rdtype;
			// A reader borrowing from another library's holdings is matched by rdlibtype instead
			// of rdtype.
			if (!orglib.equals(rdlib)) {
				temp_rdtype = rdlibtype;
			}
			// This runs even when a lookup failed, with "" in the missing fields. The result is
			// used only if ret is still true.
			circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);

			// time stays null whenever the reader, the item or the rule is not found. The reasons
			// are left through addMsg.
			if (ret == true) {
				if (tempItem != null) {
					time = offLineReturnDate(tempItem,dateStr);
					// m_loantype is updated only when a rule was found.
					m_loantype = tempItem.lrItem.rulestate;
				} else {
					this.addMsg("203", "类型为[" + temp_rdtype + "]的读者不能借分馆[" + orglib + "] 馆藏地点["+getLocalName(con, orglocal)+"] 流通类型[" + cirtype
							+ "]的图书.");
					ret = false;
				}

			}
		} catch (SQLException sqe) {
			this.addMsg("109", "查询失败,因为 : " + sqe.toString());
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
		return time;
	}

	/**
	 * Same as getReturnDate, but counts from the given loan time instead of now. Returns null for
	 * input shorter than 10 characters or with a year under 3 digits.
	 */
	Timestamp offLineReturnDate(circRuleItem cRI,String dateStr){
		Timestamp time = null;
		GregorianCalendar gc = new GregorianCalendar();
		if(dateStr==null || dateStr.length()<10)
			return null;
		if(dateStr.indexOf("-")<3)
			return null;
		// dateStr 形如 yyyy-MM-dd HH:mm:ss
		String sy = dateStr.substring(0, dateStr.indexOf("-"));
		dateStr = dateStr.substring(dateStr.indexOf("-")+1);
		String sm = dateStr.substring(0, dateStr.indexOf("-"));
		dateStr = dateStr.substring(dateStr.indexOf("-")+1);
		String sd = dateStr.substring(0, dateStr.indexOf(" "));
		dateStr = dateStr.substring(dateStr.indexOf(" ")+1);
		String sh = dateStr.substring(0, dateStr.indexOf(":"));
		dateStr = dateStr.substring(dateStr.indexOf(":")+1);
		String smi = dateStr.substring(0, dateStr.indexOf(":"));
		dateStr = dateStr.substring(dateStr.indexOf(":")+1);
		// Here dateStr holds just the seconds, so indexOf(":") is -1 and substring(0) keeps all of
		// it.
		String sSec = dateStr.substring(dateStr.indexOf(":")+1);
		int year = Integer.valueOf(sy);
		int month = Integer.valueOf(sm);
		int day = Integer.valueOf(sd);
		int hour = Integer.valueOf(sh);
		int min = Integer.valueOf(smi);
		int sec = Integer.valueOf(sSec);
		// GregorianCalendar months start at 0, so "03" becomes 2.
		gc = new GregorianCalendar(year, month-1, day, hour, min, sec);

		// rulestate 1 gives maxdate days, 2 gives 20 years, 3 gives a daily time window. Any other
		// value returns null.
		if (cRI.lrItem.rulestate == 1) {
			gc.add(GregorianCalendar.DATE, cRI.lrItem.maxdate);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 2)
		{
			gc.add(GregorianCalendar.YEAR, 20);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 3)
		{
			if(cRI.lrItem.endtime==null || cRI.lrItem.starttime==null){
				if(cRI.lrItem.enddate==null||cRI.lrItem.startdate==null){
					this.addMsg("R01", "参数设置不当，请系统管理人员检查流通规则!");
					return time;
				}else{
					GregorianCalendar g1 = new GregorianCalendar();
					g1.setTime(cRI.lrItem.starttime);
					GregorianCalendar g2 = new GregorianCalendar();
					g2.setTime(cRI.lrItem.endtime);
					if(gc.after(g2)){
						this.addMsg("R01", "当前已经过了当日借该类书的截止日期!");
					}else{
						if(gc.before(g1)){
							this.addMsg("R01", "该类图书每日外借日期为: "+g1.get(GregorianCalendar.YEAR)+"-"+g1.get(GregorianCalendar.MONTH)+g1.get(GregorianCalendar.DATE)+" 到 "+g2.get(GregorianCalendar.YEAR)+"-"+g2.get(GregorianCalendar.MONTH)+g2.get(GregorianCalendar.DATE));
						}else{
							time = new Timestamp(g2.getTimeInMillis());
						}
					}
				}
			}else{
				GregorianCalendar g1 = new GregorianCalendar();
				g1.setTime(cRI.lrItem.starttime);
				// Only the clock time of starttime/endtime is kept; the date is moved to the loan
				// day so that the comparison is by time of day.
				g1.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g1.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g1.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				GregorianCalendar g2 = new GregorianCalendar();
				g2.setTime(cRI.lrItem.endtime);
				g2.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g2.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g2.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				if(gc.after(g2)){
					this.addMsg("R01", "当前已经过了当日借该类书的截止时间!");
				}else{
					if(gc.before(g1)){
						this.addMsg("R01", "该类图书每日外借时间为: "+g1.get(GregorianCalendar.HOUR)+":"+g1.get(GregorianCalendar.MINUTE)+" - "+g2.get(GregorianCalendar.HOUR)+":"+g2.get(GregorianCalendar.MINUTE));
					}else{
						// Within the window the item is due at the window's end on the same day.
						time = new Timestamp(g2.getTimeInMillis());
					}
				}
			}
		}
		return time;
	}

	/**
	 * Due date counted from the current time. Returns null when the window is missed or
	 * misconfigured.
	 */
	Timestamp getReturnDate(circRuleItem cRI) {
		Timestamp time = null;
		GregorianCalendar gc = new GregorianCalendar();

		if (cRI.lrItem.rulestate == 1) {
			gc.add(GregorianCalendar.DATE, cRI.lrItem.maxdate);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 2)
		{
			gc.add(GregorianCalendar.YEAR, 20);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 3)
		{
			if(cRI.lrItem.endtime==null || cRI.lrItem.starttime==null){
				if(cRI.lrItem.enddate==null||cRI.lrItem.startdate==null){
					this.addMsg("R01", "参数设置不当，请系统管理人员检查流通规则!");
					return time;
				}else{
					GregorianCalendar g1 = new GregorianCalendar();
					g1.setTime(cRI.lrItem.starttime);
					GregorianCalendar g2 = new GregorianCalendar();
					g2.setTime(cRI.lrItem.endtime);
					if(gc.after(g2)){
						this.addMsg("R01", "当前已经过了当日借该类书的截止日期!");
					}else{
						if(gc.before(g1)){
							this.addMsg("R01", "该类图书每日外借日期为: "+g1.get(GregorianCalendar.YEAR)+"-"+g1.get(GregorianCalendar.MONTH)+g1.get(GregorianCalendar.DATE)+" 到 "+g2.get(GregorianCalendar.YEAR)+"-"+g2.get(GregorianCalendar.MONTH)+g2.get(GregorianCalendar.DATE));
						}else{
							time = new Timestamp(g2.getTimeInMillis());
						}
					}
				}
			}else{
				GregorianCalendar g1 = new GregorianCalendar();
				g1.setTime(cRI.lrItem.starttime);
				g1.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g1.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g1.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				GregorianCalendar g2 = new GregorianCalendar();
				g2.setTime(cRI.lrItem.endtime);
				g2.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g2.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g2.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				if(gc.after(g2)){
					this.addMsg("R01", "当前已经过了当日借该类书的截止时间!");
				}else{
					if(gc.before(g1)){
						this.addMsg("R01", "该类图书每日外借时间为: "+g1.get(GregorianCalendar.HOUR)+":"+g1.get(GregorianCalendar.MINUTE)+" - "+g2.get(GregorianCalendar.HOUR)+":"+g2.get(GregorianCalendar.MINUTE));
					}else{
						time = new Timestamp(g2.getTimeInMillis());
					}
				}
			}
		}
		return time;
	}

	/**
	 * Returns the first rule in _vlocalRules that matches all four keys, so list order decides
	 * between duplicates. Returns null if none matches.
	 */
	circRuleItem getCircRuleItem(String rdtype, String cirtype, String orglib,String orglocal) {
		circRuleItem ret = null;
		Vector tempV = cRule._vlocalRules;
		for (int i = 0; i < tempV.size(); i++) {
			circRuleItem cri = (circRuleItem) tempV.get(i);
			if (rdtype.equals(cri.readertype) && cirtype.equals(cri.cirtype) && orglib.equals(cri.libcode) && orglocal.equals(cri.localcode)) {
				ret = cri;
				break;
			}
		}
		return ret;
	}

	/**
	 * The main inbound function for return circulation.
	 * 
	 * @param con
	 *            the JDBC connection.
	 * @param bookbarno
	 *            barcode of the book,"1111,222,333".
	 * @return xml type String.
	 */
	String ReturnBook(Connection con, String bookbarno) {
		String rdbarno = "";
		String xmlString = "";
		if (bookbarno.length() == 0) {
			xmlString = wrapReturn(0, "", "", "", "", "barcode", 2, 0);
			return xmlString;
		}
		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";

		vMsg.clear();

		Statement s = null;
		ResultSet res = null;
		try {
			// 逐本还回
			String[] arrBookbarno = bookbarno.split(",");
			StringBuffer strSuccessBarcode = new StringBuffer();
			StringBuffer shelfBuf = new StringBuffer();
			for (int i = 0; i < arrBookbarno.length; i++) {
				boolean ret = false;
				boolean readerExist = false;
				bookbarno = arrBookbarno[i];
				String barnoSql = sqlString(bookbarno);
				// 每处理50本更换一次数据库连接
				if ((i + 1) % 50 == 0) {
					try {
						con.close();
						DbConnectionCache cp = DbConnectionCache.getInstance();
						con = cp.getConnection();
					} catch (Exception e) {
						System.out.println("The method ReturnBook for class circUtil Throws Exception:"+e.toString());
					}
				}
				ret = isBookReturnable(con, bookbarno);

				// 先取得rdbarno;
				s = con.createStatement();
				String sql = "select rdid , barcode from loan_work where barcode = '"
						+ barnoSql + "'";
				res = s.executeQuery(sql);
				if (res.next()) {
					rdbarno = getUtil.getString(res,"rdid");
					readerExist = true;
				}
				if (!readerExist) {
					// 无对应外借记录
					addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
				} else {
					String rdlib = getRdlib(con, rdbarno);
					if (ret) {
						// 可直接还回正常处理
						boolean isAutoCommit = true;
						try {
							// 手动提交事务开始
							isAutoCommit = con.getAutoCommit();
							con.setAutoCommit(false);
							// 计算还书罚金
							double money = getReturnFee(con, bookbarno, i);

							//获取借阅日期、还回日期
							java.sql.Timestamp loandate = new java.sql.Timestamp(
									System.currentTimeMillis());
							java.sql.Timestamp returndate = new java.sql.Timestamp(
									System.currentTimeMillis());
							// 查询借阅日期
							sql = "select l.loandate,l.returndate,b.title from loan_work l,holding h,biblios b where l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.rdid='"
									+ rdbarno
									+ "' and l.barcode='"
									+ barnoSql + "'";
							res = s.executeQuery(sql);
							String title = "";
							if (res.next()) {
								loandate = res.getTimestamp("loandate");
								returndate = res.getTimestamp("returndate");
								title = res.getString("title");
							}
							if (money > 0) {
								Account.addCirFinLogTitle(con, rdbarno, Account.OVERDATE,
										money, sRegMan, sLibCode, bookbarno,
										"", 0, loandate, returndate, title);
								writeLog(con, "30010", sLibCode, sRegMan,
										"", "", rdbarno, bookbarno,
										String.valueOf(money));
							}
							String sql1 = "DELETE FROM loan_work  WHERE barcode = '"
									+ barnoSql + "'";
							DbUtil
									.sqlSELECT(
											con,
											"select orglib from holding where barcode='"
													+ barnoSql + "'");
							String bookOrglocal = DbUtil
									.sqlSELECT(
											con,
											"select orglocal from holding where barcode='"
													+ barnoSql + "'");
							String sql2;
							if (m_iOther == 1) {// 异馆还回
								//按配置的还回方式设置阅读点
								if(us.getOutterlibreturnlocalway() == 0){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
										+ barnoSql + "'";   
									    
										if(userDefaultSite==null){                             
											userDefaultSite="";
									   }
									  userDefaultSite=userDefaultSite.trim();
									  if(isAutoRegisterSelfLibcode(con,sLibCode)&&userDefaultSite.length()!=0){
						     		sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+", curlocal = '"+ userDefaultSite +	 "' WHERE barcode = '" + barnoSql + "'";
						     		}
						     		//异馆还回允许指定阅读点站点
						     		String designatedsite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
						     		designatedsite = designatedsite.trim();
						     		if (designatedsite.length() != 0){
						     			sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
						     				+designatedsite+"')"+
						     				" , curlocal = '"+designatedsite+
						     				"' WHERE barcode = '"+barnoSql+"'";
						     		}			
						     		//操作站点优先级最高，所有异馆情况都不能影响到
						     		String opretsite=StringEscapeUtils.escapeSql(us.getOpretsite());
						     		if(opretsite!=null&&!"".equals(opretsite)){
						     			sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+opretsite+"')"+
			     				" , curlocal = '"+opretsite+"' WHERE barcode = '"+ barnoSql +	"'";	
						     		}
								}else if(us.getOutterlibreturnlocalway() == 1){
									userDefaultSite=userDefaultSite.trim();
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";	
								}else if(us.getOutterlibreturnlocalway() == 2){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = orglocal "
										+ " WHERE barcode = '" + barnoSql + "'"; 
								}else if(us.getOutterlibreturnlocalway() == 3){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
											+ barnoSql + "'";
								}else{
									//异馆还回允许指定阅读点站点
									String designatedsite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
									designatedsite = designatedsite.trim();
									//操作站点优先级最高，所有异馆情况都不能影响到
									String opretsite=StringEscapeUtils.escapeSql(us.getOpretsite());
									String site = "";
									if(opretsite!=null&&!"".equals(opretsite)){
										site = opretsite;
						     		}else{
						     			if(designatedsite!=null&&!"".equals(designatedsite)){
						     				site = designatedsite;
						     			}else{
						     				site = userDefaultSite;
						     			}
						     		}
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = '"
										+ site
										+ "' "
										+ " WHERE barcode = '"
										+ barnoSql
										+ "'";   
								}
							} else if (m_iOther == 2) {// 馆际还回
								//按配置的还回方式设置阅读点
								if(us.getInnerlibreturnlocalway() == 0){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = orglib  , "
										+ "curlocal = orglocal  WHERE barcode = '"
										+ barnoSql + "'";   
									
									if(userDefaultSite==null){                             
										userDefaultSite="";
							       }
							      userDefaultSite=userDefaultSite.trim();
							      	if(isAutoRegisterSelfLibcode(con,sLibCode)&&userDefaultSite.length()!=0){
					     		sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";	
					     	}
								}else if(us.getInnerlibreturnlocalway() == 1){
									userDefaultSite=userDefaultSite.trim();
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";
								}else if(us.getInnerlibreturnlocalway() == 2){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = orglocal "
										+ " WHERE barcode = '" + barnoSql + "'"; 
								}else if(us.getInnerlibreturnlocalway() == 3){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
											+ barnoSql + "'";
								}else{
									Map<String,Object> ihbolMap = getInHoldByOrglocalListMap(con,sLibCode);
									String site = userDefaultSite;
									if(ihbolMap.containsKey(bookOrglocal)){
										site = bookOrglocal;
									}
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = '"
										+ site
										+ "' "
										+ " WHERE barcode = '"
										+ barnoSql
										+ "'";  
								}
							} else {// 本馆还回
								//按配置的还回方式设置阅读点
								if(us.getInnerlibreturnlocalway() == 0){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
										+ barnoSql + "'";
							        if(userDefaultSite==null){                             
							        	userDefaultSite="";
							       }
							        userDefaultSite=userDefaultSite.trim();
							       	if(isAutoRegisterSelfLibcode(con,sLibCode)&&userDefaultSite.length()!=0){
							     		sql2 = "UPDATE holding SET curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+", curlocal='"+  userDefaultSite +"'"+", state = 2 WHERE barcode = '" + barnoSql + "'";	
							     	}
								}else if(us.getInnerlibreturnlocalway() == 1){
									userDefaultSite=userDefaultSite.trim();
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"+userDefaultSite+"')"+" , curlocal ='"+  userDefaultSite +"'"+" WHERE barcode = '" + barnoSql + "'";
								}else if(us.getInnerlibreturnlocalway() == 2){
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = orglocal "
										+ " WHERE barcode = '" + barnoSql + "'"; 
								}else if(us.getInnerlibreturnlocalway() == 3){
									sql2 = "UPDATE holding SET state = 2 WHERE barcode = '"
											+ barnoSql + "'";
								}else{
									Map<String,Object> ihbolMap = getInHoldByOrglocalListMap(con,sLibCode);
									String site = userDefaultSite;
									if(ihbolMap.containsKey(bookOrglocal)){
										site = bookOrglocal;
									}
									sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode
										+ "' "
										+ " , curlocal = '"
										+ site
										+ "' "
										+ " WHERE barcode = '"
										+ barnoSql
										+ "'";
								}
							}
							
							xmlString = DbUtil.batchDML(con, sql1 + "]]" + sql2);
							if (xmlString.matches("-1") || xmlString.equals("1 0")) {
								String tmpSql = sql1 + "]]" + sql2;
								System.out.println("userDefaultSite:" + userDefaultSite );
								System.out.println("m_iOther:" + m_iOther);
								System.out.println("还书处理失败："+ tmpSql);
								System.out.println("xmlString:" + xmlString);
								throw new SQLException("SQL语句有误！" + tmpSql);
							}
							
							LogForCirUtil.logCirSql(sql1);
							LogForCirUtil.logCirSql(sql2);
							// 日志记录
							writeLog(con, "30002", sLibCode, sRegMan, "", "",
									getReaderSign(con, csSign.getReturnState(),
											rdbarno), rdbarno, bookbarno,
									getCurLocal(con, bookbarno)); 
							
							//积分相关
							try{
								boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
								if(isUseScores){//是否使用积分
									String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, " +
											"overdue_scores_type, overdue_copy_scores, return_on_time_scores," +
											"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days" +
											",overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing from p_integral where libcode = '" + rdlib + "'";
									String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
									loanScoresStr = loanScoresStr.trim();
									String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
									int overdueScores = 0; //还书超期扣分分值
									int overdueLimitScores = 0; //还书超期单日扣分限制 
									int freezeDays = 0; //还书超期冻结天数
									int overdueScoresType = 0; //0:单本 1：单次
									int overdueCopyScores = 0; //超期复本分值
									int returnOnTimeScores = 0;//按时还书加分分值
									int overdue_max_scores = 0;//单本超期扣分上限
									int is_overdue_freeze=0;
									int overdue_freeze_days=0;
									int overdue_copy_freeze_days=0;
									int overdue_max_freeze_days=0;
									int overdue_limit_freeze_days=0;
									int is_zero_delay_freezing=0;
									if(integralArray.length==13){
										try{overdueScores = Integer.parseInt(integralArray[0]);}catch(Exception e){}
										try{overdueLimitScores = Integer.parseInt(integralArray[1]);}catch(Exception e){}
										try{freezeDays = Integer.parseInt(integralArray[2]);}catch(Exception e){}
										try{overdueScoresType = Integer.parseInt(integralArray[3]);}catch(Exception e){}
										try{overdueCopyScores = Integer.parseInt(integralArray[4]);}catch(Exception e){}
										try{returnOnTimeScores = Integer.parseInt(integralArray[5]);}catch(Exception e){}
										try{overdue_max_scores = Integer.parseInt(integralArray[6]);}catch(Exception e){}
										try{is_overdue_freeze = Integer.parseInt(integralArray[7]);}catch(Exception e){}
										try{overdue_freeze_days = Integer.parseInt(integralArray[8]);}catch(Exception e){}
										try{overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);}catch(Exception e){}
										try{overdue_max_freeze_days = Integer.parseInt(integralArray[10]);}catch(Exception e){}
										try{overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);}catch(Exception e){}
										try{is_zero_delay_freezing = Integer.parseInt(integralArray[12]);}catch(Exception e){}
									}
																
									//自动增加按时还书分值
									String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + barnoSql + "'");
									//获取超期天数
	                                int overdate = getOverDate(con, orglib, loandate, returndate);
	                                if(returnOnTimeScores>0&&overdate<=0){
	                            		try{
	                            			String retStr3 = "";
	                            			retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + returnOnTimeScores + " where rdid = '" + rdbarno + "'");
	                            			if(!retStr3.equals("-1")){//成功
	                            				LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + returnOnTimeScores + " where rdid = '" + rdbarno + "'");
	                            				String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" +rdbarno+"'"));
		                            			String insertLogSql = 	"insert into integral_log (libcode, rdid, rdname, reader_flag, " +
		                            			"log_type, action_id, scores, create_time, create_user, create_ip, " +
		                            			"content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" +rdname+"', 1, '115', " +
		                            			"0, " + returnOnTimeScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','按时还书加分，积分：" + returnOnTimeScores + "','"+barnoSql+"')";
		                            	    	DbUtil.sqlDML(con, insertLogSql);
		                            	    	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		                            	    	addMsg("JF", "按时还书加分:" + returnOnTimeScores + "分");
	                            			}
	                            		}catch(Exception e){}
	                                }
	                                
	                                //超期扣分
	                                System.out.println("getOverDate1:" + overdate);
									if(overdate>0){
										if(overdueScoresType==0){ 
											overdueScores = Math.abs(overdueScores) * overdate; 
										}else{
											if(overdate>0){
												overdueScores = overdueCopyScores;	
											}
										}
										if(overdueScoresType==0&&overdueScores>overdue_max_scores&&overdue_max_scores>0){//单本
											overdueScores = overdue_max_scores;
										}
										
										//未达到上限 扣分计算
										overdueLimitScores = Math.abs(overdueLimitScores);
										java.sql.Timestamp now = DateUtil.getCurrentCNTimestamp();
										String today = DateUtil.formatDate(now);
										String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
										boolean isPass = true;
										String sumScores = DbUtil.sqlSELECT(con, sumSql);
										sumScores = sumScores.trim();
										int totalScores = 0;
										try{
											totalScores = Integer.parseInt(sumScores);
											totalScores = Math.abs(totalScores);
											if(!(totalScores < overdueLimitScores || overdueLimitScores==0)){
												isPass = false;
											}
										}catch(Exception e){}	
										if(overdueScores>0&&isPass==true){
											if((overdueLimitScores > 0) && (overdueScores + totalScores > overdueLimitScores)){
												overdueScores = overdueLimitScores - totalScores;
											}
											
											String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno+"'");
											int rdscore = 0;
											try{rdscore = Integer.parseInt(rdscoreStr);}catch(Exception e){}
											if(rdscore < overdueScores){
												overdueScores = rdscore;
											}
											if(rdscore>0){
		                                		String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
		                                		if(!retStr3.equals("-1")){//成功
		                                			LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
		                                    	    String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" +rdbarno+"'"));
		        	                            	String insertLogSql = 	"insert into integral_log (libcode, rdid, rdname, reader_flag, " +
		        	                            	"log_type, action_id, scores, create_time, create_user, create_ip, " +
		        	                            	"content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" +rdname+"', 1, '112', " +
		        	                            	"0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','"+barnoSql+"')";
		        	                            	DbUtil.sqlDML(con, insertLogSql);
		        	                            	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		        	                            	addMsg("JF", "借书超期扣分：" + overdueScores + "分");
		        	                            	//添加超期冻结记录
		        	                            	if(overdueScores == rdscore && freezeDays>0){
		        	                            		String countSql = "select count(*) from reader_freesze_day where rdid = '"+rdbarno+"'";
		        	                            		String count = DbUtil.sqlSELECT(con, countSql);
		        	                            		count = count.trim();
		        	                            		if(count.equals("0")){
		        	                            			DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + freezeDays + ")");
		        	                            			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + freezeDays + ")"));
		        	                            		}else{
		        	                            			String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
		        	        								freezeEndDayStr = freezeEndDayStr.trim();
		        	        								java.sql.Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		        	        								String todayStr = DateUtil.formatDate(todayTime);
		        	        								if(freezeEndDayStr.length()!=0){
		        	        									int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
		        	        									if(isOverDate<=0){
		        	        										DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '"+ rdbarno + "'");
		        	        										LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '"+ rdbarno + "'"));
		        	        									}else{
			        	        									DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays+ " where rdid = '"+ rdbarno + "'");
		        	        										LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays+ " where rdid = '"+ rdbarno + "'"));
			        	        								}
		        	        								}
		        	                            		}
		        	                            		String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
		        	                            		addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
		        	                            	}
		                                		}
											}
										}
										
										//超期冻结
										if(is_overdue_freeze == 1){
											boolean isdelay = true;
											if(is_zero_delay_freezing == 1){
												String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno+"'");
												int rdscore = 0;
												try{rdscore = Integer.parseInt(rdscoreStr);}catch(Exception e){}
												if(rdscore > 0){
													isdelay = false;
												}
											}
											if(isdelay){
												int delay = 0;
												if(overdueScoresType==0){
													delay = overdue_freeze_days * overdate; //借阅超期冻结延期天数:
													if(delay>0 && overdue_max_freeze_days>0 && delay>overdue_max_freeze_days ){
														delay = overdue_max_freeze_days;
													}
												}else{
													delay = overdue_copy_freeze_days;
												}
												if(delay > 0 && overdue_limit_freeze_days > 0){
													String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
													int totalFreezedays = 0;
													try{
														if(totalFreezedaysStr.trim().equals("")){
															totalFreezedaysStr = "0";
														}
														totalFreezedays = Integer.parseInt(totalFreezedaysStr);
														if(totalFreezedays>=overdue_limit_freeze_days){
															delay = 0;
														}else if(totalFreezedays + delay > overdue_limit_freeze_days){
															delay = overdue_limit_freeze_days - totalFreezedays;
														}		
													}catch(Exception e){}
												}
												if(delay>0){
													String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
													freezeEndDayStr = freezeEndDayStr.trim();
													java.sql.Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
													String todayStr = DateUtil.formatDate(todayTime);
													if(freezeEndDayStr.length()!=0){
														int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
														if(isOverDate<=0){
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '"+ rdbarno + "'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '"+ rdbarno + "'"));
														}else{
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay+ " where rdid = '"+ rdbarno + "'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay+ " where rdid = '"+ rdbarno + "'"));
														}
													}else{
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + delay + ")");
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" +rdbarno+"', SYSDATE + " + delay + ")"));	
													}
													String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" +rdbarno+"'," + delay + ", SYSDATE)";
													DbUtil.sqlDML(con, tmpsql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
													freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
													addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);				
												}
											}
										}
										
									}
	                                
								}
							}catch(Exception e){
								
							}
							
							// 返回流通信息
							strSuccessBarcode.append("【").append(bookbarno)
									.append("】");
							String shelfno = getShelfno(con, bookbarno);

							if (arrBookbarno.length > 1) {
								if (!shelfno.equals("")) {
									strSuccessBarcode.append("-架位[").append(
											shelfno).append("] ");
								}
							} else {
								if (!shelfno.equals("")) {
									shelfBuf.append("【").append(shelfno).append(
											"】");
								}
							}

							// 进行预约还回
							boolean isHasPreLendRec = PreLendUtil
									.isHasPreLend(con, bookbarno);
							if (isHasPreLendRec) {
								PreLendUtil.preLendReturnBook(con, bookbarno);
							}

							disResLocal(con, bookbarno, sLibCode);

							con.commit();
						} catch (SQLException sql_e) {
							addMsg("909", "还书处理失败,因为 : " + sql_e.toString());
							System.out.println("还书处理数据库的时候出错,下面进行回滚。"
									+ sql_e);
							try {
								con.rollback();
							} catch (SQLException sqlE) {
								System.out.println("还书处理数据库的时候出错，回滚出错："
										+ sqlE);
							}
						} catch (Exception e) {
							addMsg("909", "还书处理失败,因为 : " + e.toString());
							System.out.println("还书处理数据库的时候出错,下面进行回滚。"
									+ e);
							try {
								con.rollback();
							} catch (SQLException sql_e) {
								System.out.println("还书处理数据库的时候出错，回滚出错："
										+ sql_e);
							}
						} finally {
							try {
								con.setAutoCommit(isAutoCommit);
							} catch (SQLException sql_e) {
								System.out.println("还书处理数据库的时候出错,重置数据库提交状态出错！"
										+ sql_e);
							}
						}
					}

				}

			}
			String tempReturn = strSuccessBarcode.toString();
			String shelfnoStr = shelfBuf.toString();
			if (!shelfnoStr.equals("")) {
				shelfnoStr = "请放回" + shelfnoStr + "架上。";
			}
			if (!tempReturn.equals("")) {
				addMsg("910", "图书" + tempReturn + "还回处理成功！" + shelfnoStr);
			}

		} catch (SQLException sqe) {
			addMsg("909", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		message = wrapMsg(con, rdbarno);

		book = getBookInfo(con, bookbarno);
		reader = getReaderInfo(con, rdbarno);
		loanlist = getLoanList(con, rdbarno);

		// 读者是否欠费情况
		int pay = 1;
		if (getReaderMoney(con, rdbarno) >= 0)
			pay = 0;
		if (isNotReturnPay(con, sLibCode)) {
			pay = 0;
		}

		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode",
				2, pay);

		return xmlString;
	}

	/** Doubles single quotes so the value can stand inside a quoted SQL string literal. */
	private static String sqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 判断本馆是否已设为暂不交费
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	boolean isNotReturnPay(Connection con, String userLibcode)
	{
		String result = "";
		// Single quotes are doubled so the code fits inside the SQL literal. A null code becomes
		// the text "null" and matches no row.
		String sql = "select nvl(NOTRETURNPAY,0) as NOTRETURNPAY from p_libpara where LIBCODE='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			// Only the value "1" counts as set. A null result, any other value or an SQLException
			// all give false.
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isNotReturnPay for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}

	private void disResLocal(Connection con, String bookbarno, String libcode) throws SQLException
	{
		String bookCurLocal = getCurLocal(con, bookbarno);
		String disResLocal = DbUtil.sqlSELECT(con, "select dis_reslocal from P_LIBPARA where libcode = '" + String.valueOf(libcode).replace("'", "''") + "'");
		// An empty dis_reslocal means every location of the library takes part in distribution.
		if(disResLocal == null || "".equals(disResLocal.trim()))
		{
			//对整个馆的地点都开放
			disRes(con, bookbarno, libcode);
		}
		else
		{
			// dis_reslocal holds a ';'-separated list of locations. Wrapping both the column and
			// the location in ';' matches whole entries only. For example, ';A1;B2;' matches
			// '%;B2;%' but not '%;B;%'.
			disResLocal = DbUtil.sqlSELECT(con, "select dis_reslocal from P_LIBPARA where libcode = '" + String.valueOf(libcode).replace("'", "''") + "' and (';'||dis_reslocal||';') like '%;" + String.valueOf(bookCurLocal).replace("'", "''") + ";%'");
			if(disResLocal != null && !"".equals(disResLocal.trim()))
			{
				//对指定地点开放
				disRes(con, bookbarno, libcode);
			}
		}
	}	
	
	
	private void disRes(Connection con, String bookbarno, String libcode) throws SQLException
	{
		resUtil resutil = new resUtil();
		// The message and the 30408 log entry are written when autoDist assigns the book (0, or 5 when it is to be transported).
		int distRet = resutil.autoDist(con, libcode, bookbarno);
		if (distRet == 0 || distRet == resUtil.STATE_CANCEL_RETURN)
		{
			addMsg("RES", resutil.getLastMsg());
			us.log(con, "30408", "", resutil.getDistributionRdid(), bookbarno, "", "");
		}
	}	
	
	/**
	 * 判断是否是暂不缴费
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	boolean isNotLoanPay(Connection con, String userLibcode)
	{
		String result = "";
		String sql = "select nvl(NOTLOANPAY,0) as NOTLOANPAY from p_libpara where LIBCODE='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isNotLoanPay for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	/**
	 * 判断是否能够自动交费（根据权限）
	 * 
	 * @return
	 */
	boolean isAutoPayPre(UserSession us) 
	{
		if (us.hasPriv("circFinance_autorPayPre")) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
		
	
	/**
	 * 获取图书所在架号
	 * @param con
	 * @param barcode
	 */
	public String getShelfno(Connection con, String barcode)
	{
		
		String sql = "select shelfno from holding where barcode='" + String.valueOf(barcode).replace("'", "''") + "'";
		String site = "";
		try
		{
			site = DbUtil.sqlSELECT(con, sql);
			// A blank value, "-1" and null all come back as "". Any SQLException also leaves "".
			if(site == null || site.trim().equals("") || site.equals("-1"))
				site = "";
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method getShelfno for class circUtil Throws SQLException:" + sqle);
		}
		return site;
	} 		
	
	/**
	 * 取出用户馆的他馆还回指定地点，未设置时返回空字符串
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	public static String getOtherLibraryReturnDesignatedSite(Connection con, String userLibcode){
		String sql = "select retsite from p_libcode where libcode='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		String site = "";
		try
		{
			site = DbUtil.sqlSELECT(con, sql);
			// Unlike getShelfno, a whitespace-only value is returned as it is.
			if(site == null || site.equals("-1"))
				site = "";
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isOtherLibraryReturnDesignated for class circUtil Throws SQLException:" + sqle);
		}
		return site;
	} 
	
	/**
	 * 判断本馆还回时是否自动入藏到当前工作地点
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	boolean isAutoRegisterSelfLibcode(Connection con, String userLibcode)
	{
		String result = "";
		String sql = "select nvl(AUTOREGISTER,0) as AUTOREGISTER from p_libpara where LIBCODE='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isAutoRegisterSelfLibcode for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}	
	
	/**
	 * 判断图书是否可以还回
	 * @param con	
	 * @param bookbarno
	 * @return
	 */
	boolean isBookReturnable(Connection con, String bookbarno)
	{
		// Reset on every call so a value from the previous book does not carry over. Set to 2 or 1
		// further down.
		m_iOther = 0;
		String[] strState = getAllHoldStateType(con);
		boolean ret = true;
		int state = 0;
		String cirtype = "";
		String orglib = "";
		String orglocal = "";
		String curlib = "";
		String rdlibtype = "";


		Statement s = null;
		ResultSet res = null;
		try
		{
			s = con.createStatement();
			String sql = "SELECT barcode,state,cirtype,orglocal,orglib,curlib  FROM holding WHERE barcode ='"
				+ String.valueOf(bookbarno).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next())
			{
				state = getUtil.getInt(res, "state");
				cirtype = getUtil.getString(res, "cirtype");	
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
				curlib = getUtil.getString(res, "curlib");

				Date loandate = getLoanDate(con, bookbarno);
				if(loandate == null)
				{
					if(state == 9)
					{
						// Keeps at most one row: the state-2 reservation with the latest duetime
						// whose canceldate is after today. It is read back below as
						// "rdid]]canceldate".
						String str = DbUtil.sqlSELECT(con, "select rdid,canceldate " + " from (select rdid,to_char(canceldate,'YYYY-MM-DD') AS canceldate from reservation where barcode='" + String.valueOf(bookbarno).replace("'", "''") +"' and state=2  and canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') order by duetime desc) where rownum<2");
						if(!str.equals("") && !str.equals("-1"))
						{
							String rdid = str.split("]]")[0];
							String addDateStr = str.split("]]")[1];
							addMsg("RES1", "该册图书分配给预约读者[" + rdid + "],取消日期[" + addDateStr + "]，请放到预约架上！");
						}
						else
						{
							// strState is indexed by the holding state, so state must lie within
							// the array returned by getAllHoldStateType.
							addMsg("311", "图书条码号[" + bookbarno + "]图书不是"
								+ strState[3] + "状态,而是"
								+ strState[state] + "状态,请工作人员注意！");
						}
					}
					else
					{
						addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录,不能进行还回！");
					}

					return false;
				}
				
				// A state other than 3 only adds a warning; it does not make the book
				// unreturnable.
				if (state != 3)
					addMsg("311", "图书条码号[" + bookbarno + "]图书不是"
							+ strState[3] + "状态,而是"
							+ strState[state] + "状态,请工作人员注意！");

					rdlibtype = getRdlibtype(con, bookbarno);
					circRuleItem tempItem=null;
					// A book from the operator's own library is matched with the reader's own
					// type. Any other library uses the reader's library-level type.
					if (orglib.equals(sLibCode))
						tempItem = getCircRuleItem(getRdtype(con, bookbarno),cirtype,orglib,orglocal);
					else
						tempItem = getCircRuleItem(rdlibtype,cirtype,orglib,orglocal);

					//最短借阅天数校验
					try{
						if(tempItem!=null){
							int tmpMinDate = tempItem.lrItem.mindate;
							
							GregorianCalendar calNow = new GregorianCalendar();
							GregorianCalendar lastHandleTimeC = new GregorianCalendar();
							lastHandleTimeC.setTime(loandate);
							// A mindate of 0 or less turns this check off. With mindate 7 and a
							// book loaned 5 days ago, the return is refused.
							if(tmpMinDate>0 && getIntervalDays(calNow, lastHandleTimeC)<tmpMinDate){
								addMsg("401","借阅规则中设置的最短借阅天数为 " + tmpMinDate + " 天，请至少在图书借出 " + tmpMinDate + " 天后还回!");
								ret = false;
							}
						}
					}
					catch(Exception e){
						System.out.println("添加最短借阅天数限制出现异常："+e);
					}
				if (orglib.equals(sLibCode))//同馆还书
				{
					if (!curlib.equals(sLibCode))
					{
						//本馆图书从其他分馆借出时提醒
						if(isOtherlibReturnAlert(con,sLibCode))
							addMsg("314", "本书是从【" + curlib + "】馆借出的，所属馆为本馆的图书!");
					}
					if (sWorkSite.trim().equals(""))
					{
						addMsg("308", "您未设置自己的工作地点,请设置!");
						// Without a work site, a same-library return is still allowed only when
						// innerlibreturnlocalway is 2 or 3.
						if (us.getInnerlibreturnlocalway()!=2&&us.getInnerlibreturnlocalway()!=3)
							ret = false;
					}

					if (!curlib.equals(orglib))
						m_iOther=2;

					if (!sWorkSite.trim().equals(""))
					{
						if(!isInWorkSite(orglocal))
						{//图书所属地点不在工作地点内
							addMsg("304", "图书条码号[" + bookbarno + "]不是本室图书，请去: ["
								+ getLocalName(con, orglocal) + "]还回!");
							ret = false;
						}else
						{	//登陆自设置地点，看还回图书工作地点是否是第一个工作地点
							// Appending ';' lets indexOf find a separator even when only one
							// location is set. For example, "A01" gives "A01", and "A01;B02" also
							// gives "A01".
							String tmpWorkSite = sWorkSite + ";";
							String firStWorkSite = tmpWorkSite.substring(0,tmpWorkSite.indexOf(";"));
							//第一地点也不是原开架地点，需要补录
							if(!firStWorkSite.equals(orglocal))
							{
								// && binds tighter than ||, so outterlibreturnlocalway==1 alone is
								// enough. Otherwise both the AUTOREGISTER flag and way==0 are
								// needed.
								if(isAutoRegisterSelfLibcode(con,sLibCode)&&us.getOutterlibreturnlocalway()==0||us.getOutterlibreturnlocalway()==1){	
								//允许入库,自动入藏
									addMsg("369", "图书条码号[" + bookbarno + "]原来位于藏书地点[" + getLocalName(con, orglocal) + "]，现自动入藏到本书库地点[" + getLocalName(con, firStWorkSite) + "]，可以入库!");
								}else if(isNotAlterCurlocal(con,sLibCode)){
								//不能补录
									addMsg("369", "图书条码号[" + bookbarno + "]不是默认还回地点["+getLocalName(con, firStWorkSite)+"]图书，请入藏到 ["+getLocalName(con, orglocal)+"]!");
								}else{
								//提醒补录	
									addMsg("368", "图书条码号[" + bookbarno + "]不是默认还回地点["+getLocalName(con, firStWorkSite)+"]图书，请入藏到 ["+getLocalName(con, orglocal)+"]!");
								}
							}
						}
					}

				}
				else
				{//跨馆还书
					//未设置工作地点且还回方式不是2、3时不能还回
					if(sWorkSite.trim().equals(""))
					{
						// For a cross-library return, only the outer return way counts here. The
						// 308 message appears only when the return is refused.
						if(us.getOutterlibreturnlocalway()!=2&&us.getOutterlibreturnlocalway()!=3){
							addMsg("308", "您未设置自己的工作地点,请设置!");
								ret = false;
						}
					}
					// Marked as another library's book even when the checks above have already
					// refused the return.
					m_iOther=1;
					
					if(tempItem == null)
					{
						addMsg("305", "该读者不能在馆际借还图书。请去分馆[" + orglib
								+ "]还回!");
						ret = false;
					}else{
						// A true result means the owning library set NOTINTERLIBRETURN=1, which
						// blocks returning here.
						if(isCanInterlibReturn(con,orglib)){
							addMsg("305", "该书通借不通还，您只能到该书的所属馆[" + orglib + "]还回该书。请去分馆[" + orglib + "]还回!");
						    ret = false;
						}else{
							addMsg("310", "该图书是外馆图书。请遵照规则处理!");
						}
					}
					
				}
			}
			else
			{
				addMsg("302", "图书条码号[" + bookbarno + "]没有找到!");
				ret = false;
			}
		}
		catch (SQLException sqe)
		{
			addMsg("909", "查询失败， 因为 : " + sqe.toString());
			ret = false;
		}finally
			{
				try{
					if (res != null)
							res.close();
					if (s != null)
							s.close();
				}catch(Exception e){}
			}
		return ret;
	}
	
	/**
	 * @param con
	 * @param orglib 某册图书的所属分馆
	 * @return 该分馆是否设置为通借不通还
	 */
	boolean isCanInterlibReturn(Connection con, String orglib){
		String result = "";
		String sql = "select nvl(NOTINTERLIBRETURN,0) as NOTINTERLIBRETURN from p_libpara where LIBCODE='" + String.valueOf(orglib).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isCanInterlibReturn for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	
	/**
	 * 判断还回由其他分馆借出的本馆图书时是否提醒
	 * @param con
	 * @param userlib
	 * @return
	 */
	boolean isOtherlibReturnAlert(Connection con,String userlib)
	{
		String result = "";
		String sql = "select nvl(is_otherlib_return,0) as is_otherlib_return from p_libpara where LIBCODE='" + String.valueOf(userlib).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isOtherlibReturnAlert for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	/**
	 * 判断是否设置为不修改当前位置
	 * @param con
	 * @param userlib
	 * @return
	 */
	boolean isNotAlterCurlocal(Connection con,String userlib)
	{
		String result = "";
		String sql = "select nvl(NOTALTERCURLOCAL,0) as NOTALTERCURLOCAL from p_libpara where LIBCODE='" + String.valueOf(userlib).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isNotAlterCurlocal for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	/**
	 * 获取图书还回时需要缴纳的超期费用
	 * 
	 * @param con
	 * @param barcode
	 * @return 超期费用
	 */
	double getReturnFee(Connection con, String barcode) {
		// count 0 means the fee is always calculated.
		return getReturnFee(con, barcode, 0);
	}

	/**
	 * 获取图书还回时需要缴纳的超期费用
	 * 
	 * @param con
	 * @param barcode
	 * @param count
	 *            非0且规则的overFeeCountType为1时不计算超期费用
	 * @return 超期费用
	 */
	double getReturnFee(Connection con, String barcode, int count) {
		double money = 0.0;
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

		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// An open loan has no returndate, so SYSDATE is used and the fee is counted up to now.
			String sql = "SELECT rdid,loandate , CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end returndate"
				+ " FROM loan_work WHERE barcode = '"
				+ String.valueOf(barcode).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate = res.getTimestamp("loandate");
				// Side effect: the loan and return times are kept in fields as "yyyy-MM-dd
				// HH:mm:ss" strings.
				loan_time = format.format(loandate);
				return_time = format.format(returndate);
			} else {
				addMsg("401", "图书条码号[" + barcode + "]的外借记录没有找到!");
				return money;
			}

			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '"
				+ String.valueOf(rdid).replace("'", "''") + "'";
			// Running a new query on the same Statement closes the previous ResultSet, so only the
			// last one needs closing in finally.
			res = s.executeQuery(sql);
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			} else {
				addMsg("401", "读者证号[" + rdid + "]没有找到!");
				// A missing reader or holding still lets the remaining lookups run, so every
				// message is collected. The fee stays 0.
				ret = false;
			}

			sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = '"
				+ String.valueOf(barcode).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}
			if (ret) {
				temp_rdtype = rdlibtype;
				// Same rule choice as in isBookReturnable, but compared against the reader's
				// library rather than the operator's.
				if (orglib.equals(rdlib))
					temp_rdtype = rdtype;

				circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
				if (tempItem != null) {
					// When count is non-zero and overFeeCountType is 1, no fee is charged. When
					// count is 0, a fee is always calculated if a rule exists.
					if (count == 0 || tempItem.lrItem.overFeeCountType != 1) {
						money = calcReturnFee(con, tempItem, loandate, returndate, rdid);
					}
				}
			}

		} catch (SQLException sqe) {
			addMsg("909", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			// On a query failure the caller gets 0, the same as no fee, and only the 909 message
			// tells the two apart.
			return 0;
		}finally
			{
				try{
					if (res != null)
							res.close();
					if (s != null)
							s.close();
				}catch(Exception e){}
			}
			
		return money;
	}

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
	
	/**
	 * Returns "" when no loan row matches or the query fails. The connection stays open for the
	 * caller.
	 */
	public static String getRdid(Connection con, String barcode) {
		String sret = "";
		PreparedStatement s = null; 
		ResultSet res = null;
		try {
			String sql = "select rdid from loan_work where barcode=?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			// the last matching row wins
			while (res.next()) {
				sret = res.getString("rdid");
			}
		} catch (SQLException sqe) {
		} finally {
			// The result set is closed before its statement, and close errors are ignored so both
			// closes run.
			try {if (res != null) res.close();} catch(Exception e) {};
			try {if (s != null) s.close();} catch (Exception e) {};
		}
		return sret;
	}
	
	/**
	 * Reads only the first reader row and returns "" when there is none.
	 */
	String getRdlib(Connection con, String rdbarno) {
		int num = 0;
		String sret = "";
		PreparedStatement s = null; 
		ResultSet res = null;
		try {
			String sql = "select rdlib "
					    +" from reader "
						+" where rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdbarno);
			res = s.executeQuery();
			if (res.next()) sret = getUtil.getString(res, "rdlib");
		} catch (SQLException e) {
		} finally {
			try {if (res != null) res.close();} catch(Exception e) {};
			try {if (s != null) s.close();} catch (Exception e) {};
		}
		return sret;
	}

	/**
	 * 取得读者类型
	 */
	public String getRdtypeByRdid(Connection con, String rdid) {
		String sret = "";
		PreparedStatement s = null; ResultSet res = null;
		try {
			String sql = "select rdtype from reader "
						+" where rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) sret = getUtil.getString(res, "rdtype");
		} catch (SQLException ignored) {
		} finally {
			try {if (res != null) res.close();} catch(Exception e) {};
			try {if (s != null) s.close();} catch (Exception e) {};
		}
		return sret;
    }
	
	/**
     * 获取操作员的缺省工作地点
     * @param con
     * @param strOperatorId
     * @return the first entry of the operator's ";"-separated work sites
     */
    public String getOpDefWorkSite(Connection con,String strOperatorId) {
    	String strResult = "";
    	PreparedStatement s = null;
    	ResultSet rs = null;
    	try  {
    		String sql = "select worksite from p_operator where loginid=?";
    		s = con.prepareStatement(sql);
    		s.setString(1, strOperatorId);
       		rs = s.executeQuery();
    		if (rs.next()) {
    			strResult = rs.getString("worksite");
    		}
    	} catch (SQLException sqe) {
    		strResult = "";
    	} finally {    		
    		try {if (rs != null) rs.close();} catch (Exception e) {};
    		try {if (s != null) s.close();} catch (Exception e) {};
    	}

        // Only the first ";"-separated entry is kept, so "A01;B02" gives "A01" and an empty value
        // stays "".
        String[] arrResult = strResult.split(";");
        // A value made only of separators, such as ";;", splits into no entries and is returned
        // unchanged.
        if (arrResult.length>0) strResult = arrResult[0];
        return strResult;
    } 
    
    /**
     * Applies the same first-entry rule to a work-site string that has already been fetched.
     */
    public String getOpDefWorkSite(String strResult ) {
        String[] arrResult = strResult.split(";");
        if (arrResult.length>0) strResult = arrResult[0];
        return strResult;
    }
    
    /**
     * Returns "" when no holding row has this barcode.
     */
    public String getCurLocal(Connection con,String barcode) {
        String strResult = "";
     	PreparedStatement s = null;
     	ResultSet rs = null;
     	try {
     		String sql = "select curlocal from holding where barcode=?";
     		s = con.prepareStatement(sql);
     		s.setString(1, barcode);
    		rs = s.executeQuery();
    		if (rs.next()) {
    			strResult = rs.getString("curlocal");
    		}
     	} catch (SQLException sqe) {
     	} finally {
     		try {if (rs != null) rs.close();} catch (Exception e) {};
     		try {if (s != null) s.close();} catch (Exception e) {};
     	}
        return strResult;
    }
    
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
                                        Account.addCirFinLogReturnTime(con,rdbarno,Account.OVERDATE,money,sRegMan,sLibCode,bookbarno,"",0,loandate,returndate);
                                        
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
                                                            
                                                                String rdname = sqlText(DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'"));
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
                                                            String rdname = sqlText(DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'"));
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
                                    Account.addCirFinLogReturnTime(con,rdbarno,Account.OVERDATE,money,sRegMan,sLibCode,bookbarno,"",0,loandate,returndate);
                                    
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
                                                        String rdname = sqlText(DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'"));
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
                                                        String rdname = sqlText(DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='" + rdbarno + "'"));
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
	
	
	/**
	 * 获取延期后到期时间
	 * @param con 数据库连接
	 * @param time 原到期时间
	 * @param libcode 延期规则发布图书馆
	 * @return 跳过延期日期后的到期时间字符串
	 */
	public static String getDelayDateStr(Connection con,Timestamp time,String libcode){
		String strTime = time.toString();	

		try{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String tmpDate = format.format(time);					
			Date date = format.parse(tmpDate);

		String strResult = "";
		// 单引号转义，防止SQL注入
		String safeLibcode = libcode == null ? null : libcode.replace("'", "''");
		
		boolean flag = true;
		while(true == flag){				
			String strDelayDatesSql = " select count(distinct(singledate)) from delaydate where singledate=to_date('"+format.format(date)+"','yyyy-MM-dd') and "+
										" libcode='"+safeLibcode+"'";				
										
			String countResult = DbUtil.sqlSELECT(con,strDelayDatesSql);
			int count = 0;
			if(!countResult.trim().equals("") && !countResult.equals("-1"))
				count = Integer.parseInt(countResult);
			if(0 < count){
				Calendar cal = Calendar.getInstance();
				try{
					cal.setTime(date);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					date = cal.getTime();
				}catch(Exception e){
					e.printStackTrace();
				}
				flag = true;
			}else{
				flag = false;	
			}							
		}
		
		strResult = format.format(date);	
		if(!strResult.trim().equals("")) strTime = strResult+" "+strTime.substring(11);
		}catch(Exception e){
			System.out.println("获取延期后的日期异常:"+e.getMessage());
		}
		return strTime;						
	}


	/**
	 * 功能: 判断读者是否有在流通中心借阅该条码的数据
	 * @param con  数据库连接
	 * @param bookbarno 条码号
	 * @return boolean 是否有在流通中心借阅该条码的数据
	 */
	boolean hasLoanRecord(Connection con,String bookbarno){
		String sql = "select rdid " + " , barcode " +
				"from loan_work where barcode = ?";
		
		PreparedStatement stmt =null;
		ResultSet res = null;
		try{
			stmt = con.prepareStatement(sql);
			stmt.setString(1, bookbarno);
			res = stmt.executeQuery();
			if(res.next())
				return true;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}finally{
			try{
				if(res!=null) res.close();
				if(stmt!=null) stmt.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;	
	}
	

    /**
     * 获取条码号对应图书的借阅时间
     * @param con   数据库连接
     * @param bookbarno 条码号
     * @return 借阅时间
     */
    Date getLoanDate(Connection con,String bookbarno){
        String sql = "select loandate from loan_work where barcode=?";
        java.util.Date loandate = null;
        PreparedStatement st = null;
        java.sql.ResultSet rs = null;
        try{
        st = con.prepareStatement(sql);
        st.setString(1, bookbarno);
        rs = st.executeQuery();
        if(rs.next()){
        	loandate = rs.getTimestamp(1);
           }
        }catch(SQLException e){
        }finally{
        	try{
            rs.close();
            st.close();
        	}catch(Exception e1){            
            }
        }
        return loandate;
    }
    

	/**
	 * 图书是否可以续借
	 * @param con 数据库连接
	 * @param bookbarno 条码号
	 * @return 是否可以续借
	 */
	boolean isBookRenewable(Connection con, String bookbarno) {
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		
		String sql = "";
		try {
			sql = "SELECT barcode,state,cirtype,orglocal,orglib "
					+ " FROM holding WHERE barcode =?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);

			res = s.executeQuery();
			if (res.next()) {
				String cirtype = getUtil.getString(res, "cirtype");
				String orglib = getUtil.getString(res, "orglib");//图书物主
				String orglocal = getUtil.getString(res, "orglocal");
				// 判断当前数据库中是否有外借记录
				if(!hasLoanRecord(con,bookbarno)){
					addMsg("313", "条码["+bookbarno+"]无对应外借记录，不能进行续借！");
					ret = false;
				} else {		
					if (!orglib.equals(sLibCode)) {//跨馆图书
						String rdlibtype = getRdlibtype(con,bookbarno);
						circRuleItem tempItem = getCircRuleItem(rdlibtype,cirtype,orglib,orglocal);
						if (tempItem == null) {
							addMsg("305", "该读者不能在馆际借还该类图书。请去: [" + orglib + "]续借!");
							ret = false;
						}
					} else{//本馆图书
						if (!isInWorkSite(orglocal)) {
							addMsg("304", "条码["+bookbarno+"]不是本室图书，请去: [" + this.getLocalName(con,orglocal) + "]续借!");
							ret = false;
						}
					}
					// 图书续借时对预约规则的判断
					resUtil resutil = new resUtil();
					if(!resutil.canRenew(con,sLibCode,bookbarno)){
						addMsg("RES", "该图书有人预约，根据本馆规则不能续借!");
						ret = false;
					}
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
				if (res != null) res.close();
				if (s != null) s.close();
			} catch (Exception e) {

			}
		}
		return ret;
	}

    /**
     * 网上续借
     *
     * @param con Connection
     * @param bookbarno String 条码号
     * @return String
     */
    public String WebRenewBook(Connection con, String bookbarno, String ipAddr) {
        String xmlString = "";
        // 加载参数
        ClusterLoanClientUtil.loadParaments(con);
    	if (ClusterLoanClientUtil.isClusterLoan
    			&& (!ClusterLoanClientUtil.isBookInCenter(con, bookbarno) ||
    					!ClusterLoanClientUtil.isBookInLoanWork(con, bookbarno))) {
    		// 不是在中心平台进行续借，应该本馆读者不应该，调用中心平台进行续借
    		ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
    		return clcu.webRenewFromCenter(bookbarno, ipAddr);
    	} else {
        int success = 1;
        String rdbarno = "";
        String message = "";
        vMsg.clear();
        try { // 取参数
            circRules rules = new circRules();
            rules.circLoadParameters(con);
            setCircRules(rules);
        }
        catch (SQLException sqe) {
            addMsg("901","取参数， 因为 : " + sqe.toString());
            message = wrapMsg();
            success = 1;
            xmlString = wrapReturn(success, message, "", "", "",
                                   "barcode", 3, 0);
            return xmlString;
        }
        if (bookbarno.length() == 0) {
            success = 1;
            xmlString = wrapReturn(success, "", "", "", "",
                                   "barcode", 3, 0);
            return xmlString;
        }
        String reader = "", book = "", loanlist = "";
        String sql;
        Statement s = null;
        ResultSet res = null;

        try {
            // 资源类型图书判断
            boolean ret = isBookWebRenewable(con, bookbarno);
            s = con.createStatement();
            // 条码中的单引号需转义
            String barcodeSql = escapeSql(bookbarno);
            String ipAddrSql = escapeSql(ipAddr);
            sql = "select rdid , barcode from loan_work where barcode = '" +
                barcodeSql + "'";
            res = s.executeQuery(sql);
            if (res.next()) {
                rdbarno = getUtil.getString(res, "rdid");
                // 读者所在馆，用于取积分规则
               String rdlib = getRdlib(con,rdbarno);
                int days = canRenew(con, rdbarno, bookbarno);
                if (days < 0) {
                    addMsg("903", "条码[" + bookbarno + "]续借后的应还时间小于当前应还时间，不需要续借!");
                    success = 1;
                }
                else if (days == 0) {
                    addMsg("903", "条码[" + bookbarno + "]不需要续借!");
                    success = 1;
                }
                if(ret == true && days > 0){
                    double tempMoney = getReturnFee(con, bookbarno);
                    if(tempMoney > 0 && getIsOverdateRenew(con,rdbarno) != 1){
                        ret = false;
                        addMsg("303","条码[" + bookbarno + "]的图书已经过期请先还回!");
                    }
                }

                if (ret && days > 0) {
                	boolean isAutoSubmit=true;
                    try {
                    	/*逻辑：
                    	　＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
                    	 设置自动提交状态
                    	取研管费
                    	获取用户的还书时间
                    	loan_work续借次数加1，还书时间加上续借期限
                    	＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
                    	 */
                    	//设置自动提交状态
                    	isAutoSubmit=con.getAutoCommit();
                    	con.setAutoCommit(false);
                    	Timestamp loandate=new Timestamp(System.currentTimeMillis()),
                    	returndate=new Timestamp(System.currentTimeMillis());
                    	sql = "select loandate,returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + barcodeSql + "'";
                        res = s.executeQuery(sql);
                    	if (res.next()) {
                    		loandate=res.getTimestamp("loandate");
                    		returndate=res.getTimestamp("returndate");
                    	}
                    	String libCodeTmp=DbUtil.sqlSELECT(con, "select rdlib from reader where rdid='"+rdbarno+"'");
                    	this.webReNewBook_libcode = libCodeTmp;
                    	success = 0;
                       // 取研管费
                        double money = getReturnFee(con, bookbarno);

                        if (money > 0) {
                        	Account.addCirFin(con, rdbarno, Account.OVERDATE, money, rdbarno,libCodeTmp,bookbarno);
                        	//研管费记录
                        	String sqllog="INSERT INTO log_cir(logtype,libcode,userid,ipaddr, tablename,data2,data3,data4,loan_time,return_time,regtime)" +
							         "  VALUES ('30010','"+libCodeTmp+"','"+rdbarno+"','"+ipAddrSql+"','','"+rdbarno+"','"+barcodeSql+"','"+String.valueOf(money)+"'" +
							         ",to_date('"+this.loan_time+"','YYYY-MM-DD HH24:MI:SS'),to_date('"+this.return_time+"','YYYY-MM-DD HH24:MI:SS'),SYSDATE)";
							 try {
								xmlString=DbUtil.sqlDML(con, sqllog);
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
							} catch (SQLException e) {
							}
                        }
                        Timestamp time=new Timestamp(System.currentTimeMillis());
                    	sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "+days+") as returndate from loan_work where rdid='" + rdbarno + "' and barcode='" + barcodeSql + "'";
                        res = s.executeQuery(sql);
                    	if (res.next()) {
                    		time=res.getTimestamp("returndate");
                    	}
                        String dateTimeStr = getDelayDateStr(con, time, libCodeTmp);

                        // 记录续借操作日志
                       String sql1 = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "'," +
                   	   		" loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END " +
                   	   		" WHERE barcode = '" + barcodeSql + "'" +
                   	   		" ]] insert into log_cir(logtype,libcode,userid,ipaddr,tablename,data2,data3,data4,regtime)" +
						   " values('"+(ipAddr!=null&&ipAddr.equals("telePhone")?"30009":"30007")+"','"+libCodeTmp+"','"+rdbarno+"','"+ipAddrSql+"','','"+rdbarno+"','"+barcodeSql+"','',SYSDATE)";
                       xmlString = DbUtil.batchDML(con, sql1);
                   	   LogForCirUtil.logCirSqlBatch(sql1);
                   	   if (xmlString.indexOf("-1") == -1) {
                   		loanSta.incTotalRenewNum(con,bookbarno);
                 	    String x = getreturndate(con, bookbarno);
                         x = x.replaceFirst("-", "年");
                         x = x.replaceFirst("-", "月");
                         x = x + "日。";
                   	    addMsg(0,"301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为" + x);
                	    //续借加分
                	    try {
							boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
							if (isUseScores) {
								String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores," +
										"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days," +
										"loan_limit_scores,loan_add_scores_type from p_integral where libcode = '" + rdlib + "'";
								String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
								loanScoresStr = loanScoresStr.trim();
								String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
								/* 超期分值 */					int overdueScores = 0;
								/* 每日超期扣分上限 */			int overdueLimitScores = 0;
								/* 积分扣完后冻结天数 */		int freezeDays = 0;
								/* 是否是复本规则 */			int overdueScoresType = 0;
								/* 超期复本应扣分值 */			int overdueCopyScores = 0;
								/* 续借，归还加分 */			int renewScores = 0;
								/*超期最大扣分值*/ 				int overdue_max_scores = 0;
								/*超期是否冻结*/				int is_overdue_freeze = 0;
								/*超期冻结天数*/ 				int overdue_freeze_days = 0;
								/*超期到底冻结天数*/ 			int overdue_copy_freeze_days = 0;
								/*超期最大冻结天数*/ 			int overdue_max_freeze_days = 0;
								/*最多可冻结天数*/ 				int overdue_limit_freeze_days = 0;
								/* 借书，归还加分最大限定 */ 	int loanLimitScores = 0;
								/* 借书加分规则 */		 		int loanAddScoresType = 0;
								if (integralArray.length == 14) {
									/* 超期分值 */				try { overdueScores = Integer.parseInt(integralArray[0]);				} catch (Exception e) {}
									/* 每日超期扣分上限 */		try { overdueLimitScores = Integer.parseInt(integralArray[1]); 			} catch (Exception e) {}
									/* 积分扣完后冻结天数 */	try { freezeDays = Integer.parseInt(integralArray[2]);					} catch (Exception e) {}
									/* 是否是复本规则 */			try { overdueScoresType = Integer.parseInt(integralArray[3]);			} catch (Exception e) {}
									/* 超期复本应扣分值 */		try { overdueCopyScores = Integer.parseInt(integralArray[4]);			} catch (Exception e) {}
									/* 续借，归还加分 */			try { renewScores = Integer.parseInt(integralArray[5]);					} catch (Exception e) {}
									/*超期最大扣分值*/			try { overdue_max_scores = Integer.parseInt(integralArray[6]);			} catch (Exception e) {}
									/*超期是否冻结*/			try { is_overdue_freeze = Integer.parseInt(integralArray[7]);			} catch (Exception e) {}
									/*超期冻结天数*/			try { overdue_freeze_days = Integer.parseInt(integralArray[8]);			} catch (Exception e) {}
									/*超期到底冻结天数*/		try { overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);	} catch (Exception e) {}
									/*超期最大冻结天数*/			try { overdue_max_freeze_days = Integer.parseInt(integralArray[10]);	} catch (Exception e) {}
									/*最多可冻结天数*/			try { overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);	} catch (Exception e) {}
									/* 借书，归还加分最大限定 */	try { loanLimitScores = Integer.parseInt(integralArray[12]);			} catch (Exception e) {}
									/* 借书加分规则 */			try { loanAddScoresType = Integer.parseInt(integralArray[13]);			} catch (Exception e) {}
								}
								if (renewScores > 0) {
									// 续借，归还加分
									try {
										Timestamp now = DateUtil.getCurrentCNTimestamp();
										String today = DateUtil.formatDate(now);
										String sumSql = "select sum(scores) as scores from integral_log where " +
												"log_type = '111' " +
												"and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
												"and rdid = '" + rdbarno + "'";
										boolean isPass = true;
										// 未超过限制分值
										if (loanLimitScores > 0 && loanAddScoresType == 1) {
											String sumScores = DbUtil.sqlSELECT(con, sumSql);
											sumScores = sumScores.trim();
											try {
												int totalScores = Integer.parseInt(sumScores);
												if (totalScores + renewScores > loanLimitScores) {
													isPass = false;
												}
											} catch (Exception e2) {
											}
										}
										if (loanAddScoresType == 2) {
											String readerSql = "select rdtype, rdlibtype from reader where rdid ='" + rdbarno + "'";
											String readerTypeStr = DbUtil.sqlSELECT(con, readerSql);
											String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
											int maxBorrowNumber = 0;
											if (readerTypeArray.length >= 1) {
												String rdtype = readerTypeArray[0];
												String rdlibtype = "";
												if (readerTypeArray.length == 2) {
													rdlibtype = readerTypeArray[1];
												}
												boolean isFind = false;
												String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='" + rdtype + "'";
												String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql);
												String[] borrownumArray = borrownumStr.split("]]");
													int maxloanandsernum=0;// 总借阅册数
													if (borrownumArray.length >= 1) {
														String borrowStr = borrownumArray[0];
														String maxBorrowStr = "0";
														if (borrownumArray.length >= 2) {
															maxBorrowStr = borrownumArray[1];
														}
														if (borrowStr == null) {
															borrowStr = "";
														}
														borrowStr = borrowStr.trim();
														if (borrowStr.length() == 0) {
															borrowStr = "0";
														}
														if (maxBorrowStr == null) {
															maxBorrowStr = "";
														}
														maxBorrowStr = maxBorrowStr.trim();
														if (maxBorrowStr.length() == 0) {
															maxBorrowStr = "0";
														}
														// 总借阅册数
														String maxloanandsernumStr="0";
														if(borrownumArray.length==3){
															maxloanandsernumStr=borrownumArray[2];
														}
														if(maxloanandsernumStr!=null&&!maxloanandsernumStr.trim().equals("")){
															maxloanandsernumStr=maxloanandsernumStr.trim();
														}else{
															maxloanandsernumStr="0";
														}
														try {
															int borrowNumber = Integer.parseInt(borrowStr);
															maxBorrowNumber += borrowNumber;
															// 总借阅册数
															maxloanandsernum=Integer.parseInt(maxloanandsernumStr);
															if(maxloanandsernum >0 ){
																maxBorrowNumber=maxloanandsernum;
															}
														} catch (Exception e2) {
														}
														try {
															int borrowNumber = Integer.parseInt(maxBorrowStr);
															if (borrowNumber > 0) {
																isFind = true;
																maxBorrowNumber = borrowNumber;
																if(maxloanandsernum>0){
																	if(maxloanandsernum>borrowNumber){
																		maxBorrowNumber=maxloanandsernum;
																	}
																}
															}
														} catch (Exception e2) {
														}
													}
													if (isFind == false && rdlibtype.equals("") == false) {
													// 查询借书证默认借书册数
													String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='" + rdlibtype + "'";
													String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql);
													String[] libBorrownumArray = libBorrownumStr.split("]]");
													if (libBorrownumArray.length >= 1) {
														String borrowStr = libBorrownumArray[0];
														String maxBorrowStr = "0";
														if (libBorrownumArray.length >= 2) {
															maxBorrowStr = libBorrownumArray[1];
														}
														if (borrowStr == null) {
															borrowStr = "";
														}
														if (borrowStr.length() == 0) {
															borrowStr = "0";
														}
														if (maxBorrowStr == null) {
															maxBorrowStr = "";
														}
														if (maxBorrowStr.length() == 0) {
															maxBorrowStr = "0";
														}
														try {
															int borrowNumber = Integer.parseInt(borrowStr);
															maxBorrowNumber += borrowNumber;
														} catch (Exception e2) {
														}
													}
												}
											}
											String countSql = "select count(scores) as scores from integral_log where " +
													"log_type = '111' " +
													"and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
													"and rdid = '" + rdbarno + "'";
											String countStr = DbUtil.sqlSELECT(con, countSql);
											countStr = countStr.trim();
											int count = 0;
											try {
												count = Integer.parseInt(countStr);
											} catch (Exception e2) {
											}
											if (count >= maxBorrowNumber) {
												isPass = false;
											}
										}
										if (isPass) {
											// 增加分值
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
											if (retStr3.equals("-1") == false) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
												String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
												String insertLogSql = "insert into integral_log " +
														"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values " +
														"('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '116', 0, " + renewScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','" + "续借加分，积分："+renewScores+"','"+barcodeSql+"')";
												DbUtil.sqlDML(con, insertLogSql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
												addMsg("JF", "续借加分：" + renewScores + "分");
											}
										}
									} catch (Exception e2) {
									}
								}
								/*超期计算并扣分*/
								String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + barcodeSql + "'");
								int overdate = getOverDate(con, orglib, loandate, returndate);
								System.out.println("getOverDate6:"+overdate);
								if (overdate > 0) {
									if (overdueScoresType == 0) {
										overdueScores = Math.abs(overdueScores) * overdate;
									} else if (overdate > 0) {
										overdueScores = overdueCopyScores;
									}
									if (overdueScoresType == 0 && overdueScores > overdue_max_scores && overdue_max_scores > 0) {
										overdueScores = overdue_max_scores;
									}
									overdueLimitScores = Math.abs(overdueLimitScores);
									// 超期扣分
									// 获取今天扣分情况，如果今天超过限制分值则不继续扣分
									Timestamp now = DateUtil.getCurrentCNTimestamp();
									String today = DateUtil.formatDate(now);
									String sumSql = "select sum(scores) as scores from integral_log where " +
											"log_type = '112' " +
											"and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
											"and rdid = '" + rdbarno + "'";
									boolean isPass = true;
									String sumScores = DbUtil.sqlSELECT(con, sumSql);
									sumScores = sumScores.trim();
									int totalScores = 0;
									try {
										totalScores = Integer.parseInt(sumScores);
										totalScores = Math.abs(totalScores);
										if (totalScores >= overdueLimitScores && overdueLimitScores != 0) {
											isPass = false;
										}
									} catch (Exception e2) {
									}
									// 扣分
									if (overdueScores > 0 && isPass == true) {
										if (overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores) {
											overdueScores = overdueLimitScores - totalScores;
										}
										// 不足的话需要扣没
										String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
										int rdscore = 0;
										try {
											rdscore = Integer.parseInt(rdscoreStr);
										} catch (Exception e2) {
										}
										if (rdscore < overdueScores) {
											overdueScores = rdscore;
										}
										if (rdscore > 0) {
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
											if (retStr3.equals("-1") == false) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
												String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
												String insertLogSql = "insert into integral_log " +
														"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values " +
														"('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','" + "借书超期扣分，积分："+(-overdueScores)+"','"+barcodeSql+"')";
												DbUtil.sqlDML(con, insertLogSql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
												addMsg("JF", "借书超期扣分:" + overdueScores + "分");
												// 如果被扣完，判断是否冻结
												if (overdueScores == rdscore && freezeDays > 0) {
													String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
													String count = DbUtil.sqlSELECT(con, countSql);
													count = count.trim();
													if (count.equals("0")) {// 还没有冻结天数的增加
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
													} else {// 已有冻结天数的增加
														String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
														freezeEndDayStr = freezeEndDayStr.trim();
														Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
														String todayStr = DateUtil.formatDate(todayTime);
														if (freezeEndDayStr.length() != 0) {
															int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
															if (isOverDate <= 0) {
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
									// 超期冻结
									if (is_overdue_freeze == 1) {
										int delay = 0;
										if (overdueScoresType == 0) {
											delay = overdue_freeze_days * overdate;
											if (delay > 0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days) {
												delay = overdue_max_freeze_days;
											}
										} else {
											delay = overdue_copy_freeze_days;
										}
										if (delay > 0 && overdue_limit_freeze_days > 0) {
											String totalFreezedaysStr = DbUtil.sqlSELECT(con,
													"select sum(freeze_days) from action_score_freeze_log " +
													"where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
													"and rdid = '" + rdbarno + "'");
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
											} catch (Exception e1) {
											}
										}
										if (delay > 0) {// 冻结
											String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
											freezeEndDayStr = freezeEndDayStr.trim();
											Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
											String todayStr = DateUtil.formatDate(todayTime);
											if (freezeEndDayStr.length() != 0) {
												int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
												if (isOverDate <= 0) {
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
											// 记录冻结天数
											String tmpsql="insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
											DbUtil.sqlDML(con,tmpsql);
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
											freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
											addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
										}
									}
								}
							}
						} catch (Exception e) {
						}
						con.commit();

                	   } else {
                   		con.rollback();
                   		addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
                	}
                    } catch (SQLException sqle) {
                        System.out.println("网上续借操作失败，sqle=" + sqle);
                        try {
                        	con.rollback();
                        }
                        catch (SQLException sqle1) {
                            System.out.println("网上续借操作失败，回滚失败：" + sqle1);
                        }
                        addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    } catch (Exception e) {
                    	System.out.println("网上续借操作失败，e="+e);
                        try {
                        	con.rollback();
                        }
                        catch (SQLException sqle) {
                        	System.out.println("网上续借操作失败，回滚失败："+e);
                        }
                        addMsg(0, "313", "图书条码号["+bookbarno+"]续借处理失败!");
                    }
                    finally{
                    	try {
                    		//重置提交状态
							con.setAutoCommit(isAutoSubmit);
	                        if (s != null)
	                            s.close();
                        } catch (Exception e) {
                        	System.out.println("网上续借操处理的时候，重置提交状态失败："+e);
                        }
                    }
                }
                reader = getReaderInfo(con, rdbarno);
                book = getBookInfo(con, bookbarno);
                loanlist = this.getLoanList(con, rdbarno);
            }
            else {
                success = 1;
                addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
            }

        }
        catch (SQLException sqe) {
            success = 1;
            addMsg("313", "查询失败， 因为 : " + sqe.toString());
        }
        finally {
            try {
                if (res != null)
                    res.close();
                if (s != null)
                    s.close();
            }
            catch (Exception e) {
            }
        }
        message = wrapMsg();
        int pay = 1;
        if (getReaderMoney(con, rdbarno) >= 0) {
            pay = 0;
        }
        xmlString = wrapReturn(success, message, reader, book, loanlist,
                               "barcode", 3, pay);

        return xmlString;
    	}
    }

    /**
     * 字符串常量中的单引号转义
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    public String  prePay(Connection con, String rdid,String price,String libcode,String workSite,String loginid) throws Exception {
        String s_sql="";

        double preFee=getPrepareFee(con, rdid);//预付款
        double servicePrice=Double.parseDouble(price);
        System.out.println(preFee+"||"+servicePrice);
        double downfee=0;
        String cirfinSql="";
        String retXML="";
        String money="";
            if((preFee-servicePrice)<0){
                retXML="<RETRURN><CODE>0</CODE><MSG>预付款不足</MSG></RETRURN>";
                return retXML;
            }
            else{
                downfee=servicePrice;
                money="预付款:"+downfee;
                cirfinSql="insert into cir_fin(rdid,feetype,fee,regtime," +
                        "regman,reglib," +
                        "paysign,LOCALCODE," +
                        "tranid,PAYTYPE)" +
                        " values" +
                        " (?,'"+"103"+"',?,sysdate,?,?,"+
                        "1,?,"+Common.getCirfinTranID()+",'3')";
                s_sql+=cirfinSql+"]] ";
            }
            String updateSql="update rdaccount set PREPAY=(nvl(PREPAY,0)-?) where rdid=? ";
            s_sql+=updateSql+"]] ";

            String cirfinRetSql="insert into cir_fin(rdid,feetype,fee," +
                    "regtime,regman,reglib," +
                    "paysign,LOCALCODE," +
                    "tranid)" +
                    " values" +
                    " (?,'"+"115"+"',?,sysdate,?,?,"+
                    "1,?," + Common.getCirfinTranID()+
                    ")";
            s_sql+=cirfinRetSql+"]] ";
            //log

            String logSql=" insert into log_cir  (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ('30204',?,'','','',?,?,?,SYSDATE)";
            s_sql+=logSql;

            //end log
        String ret="0";
        boolean autoCommit=con.getAutoCommit();
        try{
            con.setAutoCommit(false);
            executeUpdate(con, cirfinSql, rdid, downfee, loginid, libcode, workSite);
            executeUpdate(con, updateSql, downfee, rdid);
            executeUpdate(con, cirfinRetSql, rdid, -downfee, loginid, libcode, workSite);
            executeUpdate(con, logSql, libcode, rdid, workSite, String.valueOf(downfee));
            con.commit();
        }catch(SQLException e){
            con.rollback();
            ret="-1";
        }finally{
            con.setAutoCommit(autoCommit);
        }
        LogForCirUtil.logCirSqlBatch(s_sql);
        if(ret.equals("-1")){
            retXML="<RETRURN><CODE>0</CODE><MSG>扣预付款失败</MSG></RETRURN>";
        }
        else{
            retXML="<RETRURN><CODE>1</CODE><MSG>预付款扣除成功</MSG></RETRURN>";
        }
        return retXML;
    }

    private static void executeUpdate(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

	/**
	 * 电话续借图书
	 * @param con 数据库连接
	 * @param strRdid 读者id
	 * @param bookbarno 图书条码
	 * @param ipAddr ip地址
	 * @return 返回的XML字符串
	 */
	public String TelRenewBook(Connection con, String strRdid, String bookbarno, String ipAddr)
    {
        String xmlString = "";

        //集群借阅时，如果图书不在中心或不在馆内借阅库，到中心续借
        ClusterLoanClientUtil.loadParaments(con);
        if (ClusterLoanClientUtil.isClusterLoan)
        {
            if (!ClusterLoanClientUtil.isBookInCenter(con, bookbarno)
                    || !ClusterLoanClientUtil.isBookInLoanWork(con, bookbarno))
            {
                ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                return clcu.webRenewFromCenter(bookbarno, ipAddr);
            }
        }

        int success = 1;
        String rdbarno = "";
        String message = "";

        this.vMsg.clear();

        try
        {
            circRules rules = new circRules();
            rules.circLoadParameters(con);
            setCircRules(rules);
        }
        catch (SQLException sqe)
        {
            addMsg("901", "取参数， 因为 : " + sqe.toString());
            message = wrapMsg();
            success = 1;

            xmlString = wrapReturn(success, message, "", "", "",
                    "barcode", 3, 0);

            return xmlString;
        }

        if (bookbarno.length() == 0)
        {
            success = 1;
            xmlString = wrapReturn(success, "", "", "", "",
                    "barcode", 3, 0);
            return xmlString;
        }

        String reader = "", book = "", loanlist = "";
        PreparedStatement s = null;
        ResultSet res = null;

        try
        {
            //判读是否可续借
            boolean ret = isBookWebRenewable(con, bookbarno);

            String sql = "select rdid , barcode from loan_work where " +
                    "barcode = ?";

            s = con.prepareStatement(sql);
            s.setString(1, bookbarno);

            res = s.executeQuery();

            if (res.next()){
                rdbarno = getUtil.getString(res, "rdid");

                int days = this.telcanRenew(con, strRdid, rdbarno, bookbarno);
                if (days < 0)
                {
                    if (days != -1)
                    {
                        addMsg("903","图书条码号[" + bookbarno + "]续借后的应还时间小于当前应还时间，不需要续借!");
                    }

                    success = 1;
                }
                else if (days == 0)
                {
                    addMsg("903","图书条码号[" + bookbarno + "]不需要续借!");
                    success = 1;
                }

                //如果是可续借状态，并且可以续借，则先修改状态，后续借书
                if (ret && days > 0)
                {
                    boolean isAutoSubmit = true;
                    try
                    {
                        isAutoSubmit = con.getAutoCommit();
                        con.setAutoCommit(false);

                        //查找读者的归属馆,加入到日志表中
                        String libCodeTmp = getRdlib(con, rdbarno);
                        webReNewBook_libcode = libCodeTmp;

                        success = 0;

                        //续借时如有费用，进行交费处理
                        double money = getReturnFee(con, bookbarno);
                        if(money > 0) {

                            Account.addCirFin(con, rdbarno, Account.OVERDATE, money, rdbarno, libCodeTmp, bookbarno);
                            String sqllog = "INSERT INTO log_cir(logtype,libcode,userid,ipaddr, "
                                    + "tablename,data2,data3,data4,loan_time,return_time,regtime) "
                                    + " VALUES ('30010','" + libCodeTmp + "','" + rdbarno
                                    + "','" + ipAddr + "','','" + rdbarno
                                    + "','" + escapeSqlLiteral(bookbarno) + "','" + String.valueOf(money) + "'," 
                                    + "to_date('" + loan_time + "','YYYY-MM-DD HH24:MI:SS')"
                                    + ",to_date('" + return_time + "','YYYY-MM-DD HH24:MI:SS')"
                                    +",SYSDATE)";
                            try
                            {
                                xmlString = DbUtil.sqlDML(con,sqllog);
                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
                            }
                            catch(SQLException e)
                            {

                            }
                        }

                    		//续借加分 
                        	try
                        	{
                        		boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                        		if(isUseScores)
                        		{                        		
                        			String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, " +
                        			"overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze," +
                        			"overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days," +
                        			"overdue_limit_freeze_days,loan_limit_scores,loan_add_scores_type from p_integral " +
                        			"where libcode = '" + libCodeTmp + "'";
                        			String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
                        			loanScoresStr = loanScoresStr.trim();			
                        			String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
                        			int overdueScores = 0; 
                        			int overdueLimitScores = 0; 
                        			int freezeDays = 0;
                        			int overdueScoresType = 0;
                        			int overdueCopyScores = 0;
                        			int renewScores = 0;                        			
                        			//扩展参数
                        			int overdue_max_scores = 0;
                        			int is_overdue_freeze = 0;
                        			int overdue_freeze_days = 0;
                        			int overdue_copy_freeze_days = 0;
                        			int overdue_max_freeze_days = 0;
                        			int overdue_limit_freeze_days = 0;
                        			//续借加分参数
                        			int loanLimitScores = 0;
                        			int loanAddScoresType = 0;
                        			if(integralArray.length == 14)
                        			{
                        				try
                        				{
                        					overdueScores = Integer.parseInt(integralArray[0]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					overdueLimitScores = Integer.parseInt(integralArray[1]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					freezeDays = Integer.parseInt(integralArray[2]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					overdueScoresType = Integer.parseInt(integralArray[3]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					overdueCopyScores = Integer.parseInt(integralArray[4]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				try
                        				{
                        					renewScores = Integer.parseInt(integralArray[5]);
                        				}
                        				catch(Exception e)
                        				{
                        					
                        				}
                        				                     				
                        				try
                            			{
                        					overdue_max_scores = Integer.parseInt(integralArray[6]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				is_overdue_freeze = Integer.parseInt(integralArray[7]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				overdue_freeze_days = Integer.parseInt(integralArray[8]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}	
                            			try
                            			{
                            				overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			//续借加分参数
                            			try
                            			{
                            				loanLimitScores = Integer.parseInt(integralArray[12]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}
                            			try
                            			{
                            				loanAddScoresType = Integer.parseInt(integralArray[13]);
                            			}
                            			catch(Exception e)
                            			{
                            				
                            			}                            			                     				
                        			}
                        			/***************************续借加分begin******************************/
                        			if(renewScores>0){
                        				//续借加分:判断当天加分必须未达到借书加分数额
                        				try{
                        					//获取当前时间
                        					Timestamp now = DateUtil.getCurrentCNTimestamp();
                        					String today = DateUtil.formatDate(now);
                                			String sumSql = "select sum(scores) as scores from " +
	            						    		"integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
	            							    	"and rdid = '" + rdbarno + "'";
                                			boolean isPass = true;
                                			if(loanLimitScores>0&&loanAddScoresType==1){
                                				String sumScores = DbUtil.sqlSELECT(con, sumSql);
                                				sumScores = sumScores.trim();
                                				try{
                                					int totalScores = Integer.parseInt(sumScores);
                                					if((totalScores+renewScores)>loanLimitScores){
                                						//全天借书加分额度不够，则跳过加分
                                						isPass = false;
                                					}
                                				}catch(Exception e){}
                                			} 
                                			if(loanAddScoresType==2){
	            					            String readerSql = "select rdtype, rdlibtype from reader where rdid ='" + rdbarno + "'";
	            					            String readerTypeStr = DbUtil.sqlSELECT(con, readerSql);
	            					            String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
	            					            int maxBorrowNumber=0;
	            					            if(readerTypeArray.length >= 1){
	            					            	String rdtype = readerTypeArray[0];
	            					            	String rdlibtype = "";
	            					            	if(readerTypeArray.length==2)rdlibtype=readerTypeArray[1];
	            					                boolean isFind = false;
	            					                String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='" + rdtype + "'";         					            	
	            					            	String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql);
	            						            String[] borrownumArray = borrownumStr.split("]]");
	            					            	int maxloanandsernum=0;
	            					            	if(borrownumArray.length >= 1){
	            						        		String borrowStr =  borrownumArray[0];	    
	            						        		String maxBorrowStr = "0";  
	            						        		if(borrownumArray.length >= 2){
	            						        			maxBorrowStr = borrownumArray[1];
	            						        		}
	            						        		if(borrowStr == null) borrowStr = "";
	            						        		borrowStr = borrowStr.trim();
	            						        		if(borrowStr.length() == 0){
	            						        			borrowStr = "0";
	            						        		}
	            						        		if(maxBorrowStr == null) maxBorrowStr = "";
	            						        		maxBorrowStr = maxBorrowStr.trim();
	            						        		if(maxBorrowStr.length() == 0){
	            						        			maxBorrowStr = "0";
	            						        		}		
	                                                    String maxloanandsernumStr = "0";
		            						        	if(borrownumArray.length==3) maxloanandsernumStr = borrownumArray[2];
		            						        	if(maxloanandsernumStr==null || maxloanandsernumStr.trim().equals("")){
		            						        		maxloanandsernumStr="0";
		            						        	}else{
		            						        		maxloanandsernumStr=maxloanandsernumStr.trim();
		            						        	}
		            						        	
	                                                    try{
	            						                    int borrowNumber = Integer.parseInt(borrowStr);	            						               
	                                                    	maxBorrowNumber += borrowNumber;	            						               
	                                                    	maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
	                                                    	if(maxloanandsernum>0) maxBorrowNumber = maxloanandsernum;
	                                                    }catch(Exception e){}
	            						                
            						                    try{
		            						               int borrowNumber = Integer.parseInt(maxBorrowStr);
		            						               if(borrowNumber > 0)
		            						               {
		            						            	   isFind = true;
		            						            	   maxBorrowNumber = borrowNumber;
		            						            	   if(maxloanandsernum>0&&maxloanandsernum>borrowNumber)
		            						            		   maxBorrowNumber = maxloanandsernum;
		            						               }
		            						            }catch(Exception e){}
	            					            	}
	            					                     
	            					                if(!isFind && !rdlibtype.equals(""))
	            					                {
	            					                	String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='" + rdlibtype + "'";
	            					                	
	            					                	String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql);
	            					                	String[] libBorrownumArray = libBorrownumStr.split("]]");
	            					                	if(libBorrownumArray.length >= 1)
	            					                	{
	            					                		String borrowStr =  libBorrownumArray[0];
	            					                		String maxBorrowStr = "0";
	            					                		if(libBorrownumArray.length >= 2)
	            					                		{
	            					                			maxBorrowStr = libBorrownumArray[1];
	            					                		}
	            					            		
	            					                		if(borrowStr == null) borrowStr = "";
	            					                		if(borrowStr.length() == 0){
	            					                			borrowStr = "0";
	            					                		}
	            					                		if(maxBorrowStr == null) maxBorrowStr = "";
	            					                		if(maxBorrowStr.length() == 0){
	            					                			maxBorrowStr = "0";
	            					                		}
	            					                		
	            					                		try
	            					                		{
	            					                			int borrowNumber = Integer.parseInt(borrowStr);
	            					                			maxBorrowNumber += borrowNumber;
	            					                		}
	            					                		catch(Exception e){}
	            					                	}
	            					                }
	            					            }
                                			    String countSql = "select count(scores) as scores from " +
	            						    		"integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
	            							    	"and rdid = '" + rdbarno + "'";
	            					            String countStr = DbUtil.sqlSELECT(con, countSql);
	            					            countStr = countStr.trim();
	            					            int count = 0;
	            					            
	            					            try
	            					            {
	            					               count = Integer.parseInt(countStr);
	            					            }
	            					            catch(Exception e)
	            					            {
	            						            
	            					            }
	            					            
	            					            if(count >= maxBorrowNumber)
	            					            {
	            					            	//全天借书数达到最大本册数，则跳过加分
	            						            isPass = false;
	            					            }
                                			}
                                			
                                			if(isPass){
	            					            //进行修改
	            					            String sql3 = "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'";
	            					            String retStr3 = DbUtil.sqlDML(con, sql3);
	            					            if(!retStr3.equals("-1"))
	            					            {
	            					            	LogForCirUtil.logCirSql(sql3);
	            						            String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
	            						            
	            						            //记录日志类型 '116' --续借加分
	            						            String insertLogSql = "insert into integral_log " +
	            						            "(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, " +
	            						            "create_user, create_ip, content, barcode) values " +
	            						            "('" + us.getLibcode() + "', " +
	            						            "'" + rdbarno + "'," +
	            						            "'" + rdname + "'," +
	            						            " 1, " +
	            						            "'116', " +
	            						            "0, " +
	            						            renewScores + ", " +
	            						            "SYSDATE, " +
	            						            "'" + us.getLoginID() + "'," +
	            						            "'" + us.getIP() + "'," +
	            						            "'续借加分，积分：" + renewScores + "'," +
	            						            "'" + escapeSqlLiteral(bookbarno) + "')";
	            						            DbUtil.sqlDML(con, insertLogSql);
	            						            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
	            						            addMsg("JF", "续借加分:" + renewScores + "分");	
	            					            }
                                			}
                        				}catch(Exception e)
                        				{
                        					
                        				}	
                        				
                        			}
                        			/***************************续借加分end********************************/
	            					String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + escapeSqlLiteral(bookbarno) + "'");
	    	    				    int overdate = 0;
	    	    				    try{
	    	    				    	Timestamp loandate = DateUtil.changeTimestamp(loan_time);
	    		    				    
	    	    				    	Timestamp returndate2 = DateUtil.changeTimestamp(return_time);
	    	    				    	overdate = getOverDate(con,orglib,loandate,returndate2);
	    	    				    }catch(Exception e2){	    	    				    	
	    	    				    }                        				
                        			System.out.println("getOverDate7:"+overdate);	    	    				    
	    	    				    if (overdate > 0)
	    	    				    {
	    	    				    	//根据overdueScoresType判断超期扣分方式, 0:按超期天数扣分  1:只要超期，扣设定的分数
	    	    				    	if(overdueScoresType == 0){
	    	    				    		overdueScores = Math.abs(overdueScores) * overdate;     	    					    
	    	    				    	}else if(overdate>0){
	    	    				    		overdueScores = overdueCopyScores;
	    	    				    	}
	    	    					    
	    	    					    if(overdueScoresType==0&&overdueScores>overdue_max_scores
	    	    							    &&overdue_max_scores>0)
	    	    					    	overdueScores = overdue_max_scores;
	    	    					    
	    	    					    overdueLimitScores = Math.abs(overdueLimitScores);        					    

	    	    				    /***************************续借扣分begin******************************/
	    	    				    //当天已扣分数必须未达到每天最大超期扣分数
	    	    				    //获取当前时间
	    	    				    Timestamp now = DateUtil.getCurrentCNTimestamp();
	    	    				    String today = DateUtil.formatDate(now);
	    	    				    String sumSql = "select sum(scores) as scores from " +
	    						    		"integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' " +
	    							    	"and rdid = '" + rdbarno + "'";
	    	    				    boolean isPass = true;
	    	    				    String sumScores = DbUtil.sqlSELECT(con, sumSql);
	    	    				    sumScores = sumScores.trim();
	    	    				    int totalScores = 0;
	    	    				    try
	    	    				    {
	    	    				    	totalScores= Integer.parseInt(sumScores);
	    	    				    	totalScores = Math.abs(totalScores);
	    	    				    	if(totalScores >= overdueLimitScores && overdueLimitScores!=0)
	    	    				    	{
	    	    				    		//全天扣分数达到最大每天最大超期扣书分数，则跳过扣分
	    	    				    		isPass = false;
	    	    				    	}
	    	    				    }
	    	    				    catch(Exception e)
	    	    				    {
	    	    					    
	    	    				    }
	    	    				    
	    	    				    if(overdueScores > 0 && isPass)
	    	    				    {
	    	    				    	if(overdueLimitScores>0 && overdueScores+totalScores>overdueLimitScores){
	    	    				    		overdueScores = overdueLimitScores - totalScores;
	    	    				    	}
		    	    					//判断当前积分是否大于即将扣除的积分
		    	    					String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		    	    					
		    	    					int rdscore = 0;
		    	    					try
		    	    					{
		    	    						rdscore = Integer.parseInt(rdscoreStr);
		    	    					}
		    	    					catch(Exception e)
		    	    					{
		    						
		    	    					}
		    	    					
		    	    					if(rdscore < overdueScores)
		    	    					{
		    	    						overdueScores = rdscore;
		    	    					}
		    	    					
		    	    					if(rdscore > 0)
		    	    					{
		    	    						//开始进行扣除
		    	    						//扣除积分
		    	    						String sql2 = "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'";
		    	    						String retStr2 = DbUtil.sqlDML(con, sql2);
		    	    						if(!retStr2.equals("-1"))
		    	    						{
		    	    							LogForCirUtil.logCirSql(sql2);
		    	    							String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
		    	    							
		    	    							//记录日志类型 '112' --借阅扣分
		    	    							String insertLogSql = "insert into integral_log " +
		    	    							"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, " +
		    	    							"create_user, create_ip, content, barcode) values " +
		    	    							"('" + us.getLibcode() + "', " +
		    	    							"'" + rdbarno + "'," +
		    	    							"'" + rdname + "'," +
		    	    							" 1, " +
		    	    							"'112', " +
		    	    							"0, " +
		    	    							(-overdueScores) + ", " +
		    	    							"SYSDATE, " +
		    	    							"'" + us.getLoginID() + "'," +
		    	    							"'" + us.getIP() + "'," +
		    	    							"'借书超期扣分，积分：" + (-overdueScores) + "'," +
		    	    		    		            "'" + escapeSqlLiteral(bookbarno) + "')";
		    	    		    		    	DbUtil.sqlDML(con, insertLogSql);
		    	    		    		    	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		    	    		    		    	addMsg("JF", "借书超期扣分:" + overdueScores + "分");
		    	    		    		    	
		    	    		    		    	//如果读者分数等于零，则进行冻结
		    	    	    					if(overdueScores == rdscore && freezeDays > 0)
		    	    	    					{
		    	    	    						//开始进行积分的冻结
		    	    	    						
		    	    	    						//判断当前读者是否存在冻结，如果存在，则在原来的基础上延长冻结日期
		    	    	    						String sql3 = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
		    	    	    						String count = DbUtil.sqlSELECT(con, sql3);
		    	    	    						count = count.trim();    	    	    						
		    	    	    						
		    	    	    						if(count.equals("0"))
		    	    	    						{
		    	    	    							//不存在冻结，则新增冻结记录
		    	    	    							String insertFreeDaySql = "insert into reader_freesze_day (rdid, freeze_end_day) values " +
		    	    	    							"('" + rdbarno + "', SYSDATE + " + freezeDays + ")";
		    	    	    							DbUtil.sqlDML(con, insertFreeDaySql);
		    	    	    							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertFreeDaySql));
		    	    	    						}
		    	    	    						else
		    	    	    						{
		    	    	    							String freezeEndDaySql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from " +
		    	    	    							"reader_freesze_day where rdid='" + rdbarno + "'";
		    	    	    							String freezeEndDayStr = DbUtil.sqlSELECT(con, freezeEndDaySql);
		    	    	    							freezeEndDayStr = freezeEndDayStr.trim();
		    	    	    							Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		    	    	    							String todayStr = DateUtil.formatDate(todayTime);
		    	    	    							if(freezeEndDayStr.length() != 0)
		    	    	    							{
		    	    	    								//冻结终止日期长度不为0，则说明有日期存在
		    	    	    								
		    	    	    								int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
		    	    	    								if(isOverDate <= 0)
		    	    	    								{
		    	    	    									//如果没有过期，则需要在原来的基础上添加天数
		    	    	    									String updateSql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " 
		    	    	    									               + freezeDays + " where rdid = '" + rdbarno + "'"; 
		    	    	    									DbUtil.sqlDML(con, updateSql);
		    	    	    									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
		    	    	    								}
		    	    	    								else
		    	    	    								{
		    	    	    									//如果过期，则需要在当前系统的时间上加冻结天数
		    	    	    									String updateSql = "update reader_freesze_day set freeze_end_day = SYSDATE + " 
		    	    	    									               + freezeDays + " where rdid = '" + rdbarno + "'"; 
		    	    	    									DbUtil.sqlDML(con, updateSql);
		    	    	    									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
		    	    	    								}
		    	    	    							}
		    	    	    						}
		    	    	    						
		    	    	    						String freezeEndDaySql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from " +
		    	    	    							"reader_freesze_day where rdid='" + rdbarno + "'";
		    	    	    						
		    	    	    						String freezeEndDayStr = DbUtil.sqlSELECT(con, freezeEndDaySql);
		    	    	    						
		    	    	    						addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
		    	    	    					}
		    	    		    		    }
		    	    					}
	    	    				    }
	    	    				    //超期冻结：当天累计冻结天数不能超过每天最大冻结天数
	    	    				    if(is_overdue_freeze==1){
	    	    				    	int delay = 0;		    				    	
	    	    				    	if(overdueScoresType == 0)
	    		    				    {
	    		    					    //超期冻结延期  延长的天数=超期的天数*超期冻结延期天数
	    		    				    	delay = overdue_freeze_days*overdate;
	    		    				        if (delay>0 && overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days) {
	    		    				        	delay = overdue_max_freeze_days;
	    		    				        }
	    		    					     
	    		    				    }
	    		    				    else
	    		    				    {
	    		    				    	delay = overdue_copy_freeze_days;
	    		    				    }	    	    				    	
		    	    				    if(delay>0 && overdue_limit_freeze_days>0){
		    	    				    	String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where "+
		    	    				    			"to_char(create_time, 'YYYY-MM-DD') = '" + today + "' "+
	        									"and rdid = '" + rdbarno + "'");
		    	    				    	int totalFreezedays = 0;
		    	    				    	try{
		    	    				    		if(totalFreezedaysStr.trim().equals("")) totalFreezedaysStr = "0";
	        	    				    		totalFreezedays= Integer.parseInt(totalFreezedaysStr);
	        	    				    	
	        	    				    		if(totalFreezedays >= overdue_limit_freeze_days)
	        	    				    		{
	        	    				    		//超出每天最大冻结天数
	        	    				    			delay = 0;
	        	    				    		}else if(totalFreezedays+delay>overdue_limit_freeze_days){
	        	    				    			delay = overdue_limit_freeze_days - totalFreezedays;
	        	    				    		}	        	    				    
	    							    	}
		    	    				    	catch(Exception e)
		    	    				    	{
		    	    				    	}
		    	    				    }
	    	    				    	
	    	    				    if(delay > 0)
	    	    				    { 
	    	    				    	//判断当前读者是否存在冻结，如果存在，则在原来的基础上延长冻结日期
    	    	    					String sql3 = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'";
    	    	    					String freezeEndDayStr = DbUtil.sqlSELECT(con, sql3);
    	    	    					freezeEndDayStr = freezeEndDayStr.trim();
    	    	    					Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
    	    	    					String todayStr = DateUtil.formatDate(todayTime);
	    	    				    	if(freezeEndDayStr.length() != 0)
    	    	    					{
    	    	    						//冻结终止日期长度不为0，则说明有日期存在
    	    	    						
    	    	    						int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
    	    	    						if(isOverDate <= 0)
    	    	    						{
    	    	    							//如果没有过期，则需要在原来的基础上添加天数
    	    	    							String updateSql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " 
    	    	    							               + delay + " where rdid = '" + rdbarno + "'"; 
    	    	    							DbUtil.sqlDML(con, updateSql);
    	    	    							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
    	    	    						}
    	    	    						else
    	    	    						{
    	    	    							//如果过期，则需要在当前系统的时间上加冻结天数
    	    	    							String updateSql = "update reader_freesze_day set freeze_end_day = SYSDATE + " 
    	    	    							               + delay + " where rdid = '" + rdbarno + "'"; 
    	    	    							DbUtil.sqlDML(con, updateSql);
    	    	    							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updateSql));
    	    	    						}
    	    	    					}
    	    	    					else
    	    	    					{
    		    	    				    //不存在，则需要新增一条
    	    	    						String insertFreeDaySql = "insert into reader_freesze_day (rdid, freeze_end_day) values " +
    	    	    							"('" + rdbarno + "', SYSDATE + " + delay + ")";
    	    	    							DbUtil.sqlDML(con, insertFreeDaySql);
    	    	    						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertFreeDaySql));
    	    	    					}
	    	    				    	String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values " +
    	    	    							"('" + rdbarno + "',"+delay+", SYSDATE)";
    	    	    						DbUtil.sqlDML(con,tmpsql);
		    	    		    		    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
    	    	    						
    	    	    						freezeEndDayStr = DbUtil.sqlSELECT(con, sql3);
       	    	    						addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
	    	    				    	}
	    	    				    }
	    	    				    /***************************续借扣分end********************************/
	    	    				    }
                        		}
                        	}
                        	catch(Exception e)
                        	{
                        		
                        	}
                            //进行修改
                            Timestamp time = new Timestamp(System.currentTimeMillis());

                            //取得续借后的应还日期
                            sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "
                                    + days + ") as returndate from loan_work where rdid=?"
                                    + " and barcode=?";
                            PreparedStatement ps = con.prepareStatement(sql);
                            try
                            {
                                ps.setString(1, rdbarno);
                                ps.setString(2, bookbarno);
                                res = ps.executeQuery();
                                if (res.next())
                                {
                                    time = res.getTimestamp("returndate");
                                }
                            }
                            finally
                            {
                                ps.close();
                            }

                            //取常量休馆日
                            String dateTimeStr = getDelayDateStr(con, time, libCodeTmp);

                            String sql1 = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "',"
                                        + " loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END "
                                        + " WHERE barcode = '" + escapeSqlLiteral(bookbarno) + "'"
                                        + " ]] insert into log_cir(logtype,libcode,userid,ipaddr,"
                                        + "tablename,data2,data3,data4,regtime)"
                                        + " values('" + (ipAddr != null && ipAddr.equals("telePhone") ? "30009" : "30007") + "','" + libCodeTmp
                                        + "','" + rdbarno + "','" + ipAddr + "','','" + rdbarno
                                        + "','" + escapeSqlLiteral(bookbarno) + "','',SYSDATE)";

                            xmlString = DbUtil.batchDML(con, sql1);

                            if(xmlString.indexOf("-1") == -1)
                            {
                            	LogForCirUtil.logCirSqlBatch(sql1);
                            	
                               	loanSta.incTotalRenewNum(con,bookbarno);
                               	
                                String x=getreturndate(con, bookbarno);
						        x=x.replaceFirst("-","年");
						        x=x.replaceFirst("-","月");
						        x=x+"日。";
                                addMsg(0, "301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为"+x);
                               	con.commit();
                                
                            }
                            else
                            {
                            	con.rollback();
                                addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
                            }
                    }
                    catch (SQLException sqle)
                    {
                    	System.out.println("电话续借操作失败，sqle=" + sqle);                               
                        try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle1)
                        {
                            System.out.println("电话续借操作失败，回滚失败：" + sqle1);
                        }

                        addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    }
                    catch (Exception e)
                    {
                    	System.out.println("电话续借操作失败，e=" + e);
                    	try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle)
                        {
                            System.out.println("电话续借操作失败，回滚失败：" + e);
                        }
                    	addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    }
                    finally
                    {
                        try
                        {
                            con.setAutoCommit(isAutoSubmit);

                            if (s != null)
                            {
                            	s.close();
                            }
                        }
                        catch (Exception e)
                        {
                        	System.out.println("电话续借操处理的时候，重置提交状态失败：" + e);
                        }
                    }
                }

                reader = getReaderInfo(con, rdbarno);
                book   = getBookInfo(con, bookbarno);

                loanlist = getLoanList(con, rdbarno);
            }
            else
            {
                success = 1;
                addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
            }
        }
        catch (SQLException sqe)
        {
            success = 1;
            addMsg("313","查询失败， 因为 : " + sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                    res.close();

                if (s != null)
                    s.close();
            }
            catch (Exception e)
            {
            }
        }

        message = wrapMsg();
        try {
            String title = book.substring(book.indexOf("<TITLE>") + "<TITLE>".length(), book.indexOf("</TITLE>"));
            message = message.replaceAll("条码号\\[" + bookbarno + "\\]", title);
        } catch (Exception e) {}

        int pay = 1;
        if(getReaderMoney(con, rdbarno)>=0)
            pay=0;
        
        xmlString = wrapReturn(success, message, reader, book, loanlist,
                "barcode", 3, pay);

        return xmlString;
    }   //保存系统消息
    /**
     * 全部续借操作
     */
    public String renewBookUs(Connection con, String strRdid, String bookbarno, String ipAddr, UserSession us)
    {
        String xmlString = "";
        ClusterLoanClientUtil.loadParaments(con);
        if (ClusterLoanClientUtil.isClusterLoan)
        {
            //图书不在中心或不在借阅库时，转到中心续借
            if (!ClusterLoanClientUtil.isBookInCenter(con, bookbarno)
                    || !ClusterLoanClientUtil.isBookInLoanWork(con, bookbarno))
            {
                ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                if (ClusterLoanClientUtil.isBookInCenter(con, bookbarno))
                {
                    clcu.setOrglocal(ClusterLoanClientUtil.getOrgLocal(con, bookbarno));
                }
                return clcu.renewFromCenterUs(bookbarno, ipAddr, us, strRdid);
            }
        }
        int success = 1;
        String rdbarno = "";
        String message = "";
        vMsg.clear();
        if (bookbarno.length() == 0)
        {
            success = 1;
            xmlString = wrapReturn(success, "", "", "", "", "barcode", 3, 0);
            return xmlString;
        }
        String reader = "";
        String book = "";
        String loanlist = "";
        Statement s = null;
        PreparedStatement ps = null;
        ResultSet res = null;
        try
        {
            boolean ret = isBookWebRenewable(con, bookbarno);
            s = con.createStatement();
            // 查用户id
            String sql = "select rdid , barcode from loan_work where barcode = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, bookbarno);
            res = ps.executeQuery();
            if (res.next())
            {
                rdbarno = getUtil.getString(res, "rdid");
                //--以下进行操作权限的检测
                int days = telcanRenew(con, strRdid, rdbarno, bookbarno);
                if (days < 0)
                {
                	if(days != -1)
                	{
                		addMsg("903", "图书条码号[" + bookbarno + "]续借后的应还时间小于当前应还时间，不需要续借!");
                	}
                    success = 1;
                }
                else if (days == 0)
                {
                    addMsg("903", "图书条码号[" + bookbarno + "]不需要续借!");
                    success = 1;
                }
                if (ret && (days > 0))
                {
                    boolean isAutoSubmit = true;
                    try
                    {
                        isAutoSubmit = con.getAutoCommit();
                        con.setAutoCommit(false);
                                             
                        String libCodeTmp = getRdlib(con, rdbarno); // 获取读者所属馆
                        
                        success = 0;
						
						double money = getReturnFee(con, bookbarno);

						//添加罚金
						if (money > 0)
						{
							Account.addCirFin(con, rdbarno, Account.OVERDATE, money, rdbarno, libCodeTmp, bookbarno);
							String sqllog = "INSERT INTO log_cir(logtype,libcode,userid,ipaddr, tablename,data2,data3,data4,loan_time,return_time,regtime) "
								+ " VALUES ('30010','"+us.getLibcode()+"','"+us.getLoginID()+"','"+ipAddr+"','','"+rdbarno+"','"+bookbarno+"','"+money+"'," 
								+ "to_date('"+loan_time+"','YYYY-MM-DD HH24:MI:SS'),to_date('"+return_time+"','YYYY-MM-DD HH24:MI:SS'),SYSDATE)";

							try 
							{
								xmlString = DbUtil.sqlDML(con, sqllog);
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
							} 
							catch (SQLException e)
							{
							}
						}
						try
                        {
                            boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                            if (isUseScores)
                            {
                                String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days from p_integral where libcode = '" + libCodeTmp + "'";
                                String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
                                loanScoresStr = loanScoresStr.trim();

                                String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
                                //借书超期扣分
                                //借书超期冻结
                                //借书续借加分 得到加多少分
                                int overdueScores = 0;
                                int overdueLimitScores = 0;
                                int freezeDays = 0;
                                int overdueScoresType = 0;
                                int overdueCopyScores = 0;
                                int renewScores = 0;
                                int overdue_max_scores = 0;//借书超期按每天从读者积分中扣除的积分的最大值
                                                           //0：表示无限制；非空表示限制的最大积分数值

                                int is_overdue_freeze = 0;// 借书超期是否冻结读者权限
                                                          //是按超期天数和每天冻结天数按比例冻结，还是固定天数冻结;0：否；1：是；

                                int overdue_freeze_days = 0;//借书超期按一天几天算
                                int overdue_copy_freeze_days = 0;//借书超期每册固定冻结几天
                                int overdue_max_freeze_days = 0;//借书超期按天冻结的最大天数
                                                                //0：表示无限制；非空表示冻结天数最大值
                                int overdue_limit_freeze_days = 0;//图书续借后进行冻结时，允许每天最大冻结天数，默
                                                                  //认为0；0：表示无限制；非空表示冻结最大天数值

                                if (integralArray.length == 12)
                                {
                                    try
                                    {
                                        overdueScores = Integer.parseInt(integralArray[0]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdueLimitScores = Integer.parseInt(integralArray[1]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        freezeDays = Integer.parseInt(integralArray[2]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdueScoresType = Integer.parseInt(integralArray[3]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdueCopyScores = Integer.parseInt(integralArray[4]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        renewScores = Integer.parseInt(integralArray[5]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_max_scores = Integer.parseInt(integralArray[6]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        is_overdue_freeze = Integer.parseInt(integralArray[7]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_freeze_days = Integer.parseInt(integralArray[8]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
                                    }
                                    catch (Exception e)
                                    {}

                                    try
                                    {
                                        overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
                                    }
                                    catch (Exception e)
                                    {}
                                }

                                //借书续借加分
                                if (renewScores > 0)
                                {
                                    try
                                    {
                                        String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                        if (!retStr3.equals("-1"))
                                        {
                                            //更新SQL语句日志
                                            LogForCirUtil.logCirSql("update reader set rdscore = rdscore + " + renewScores + " where rdid = '" + rdbarno + "'");
                                            String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
                                            String insertLogSql = "insert into integral_log (libcode, " +
                                            		"rdid, rdname, reader_flag, log_type, action_id, " +
                                            		"scores, create_time, create_user, create_ip, content," +
                                            		" barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', " +
                                            		"1, '116', 0, " + renewScores + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "'," +
                                            				"'续借加分，积分：" + renewScores + "','" + bookbarno + "')";
                                            DbUtil.sqlDML(con, insertLogSql);
                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                            this.addMsg("JF", "续借加分:" + renewScores + "分");
                                        }
                                    }
                                    catch (Exception e)
                                    {}
                                }
                                //-------------------------判断超期---------------------------------
                                String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + bookbarno + "'");
                                int overdate = 0;
                                try
                                {
                                    Timestamp loandate = DateUtil.changeTimestamp(loan_time);
                                    Timestamp returndate2 = DateUtil.changeTimestamp(return_time);
                                    overdate = getOverDate(con, orglib, loandate, returndate2);
                                }
                                catch (Exception e)
                                {}
                                System.out.println("getOverDate7:" + overdate);
                                if (overdate > 0)
                                {
                                    //借书超期按固定天数扣分
                                    if (overdueScoresType == 0)
                                    {
                                        overdueScores = Math.abs(overdueScores) * overdate;
                                    }
                                    //借书超期按册扣分
                                    else if (overdate > 0)
                                    {
                                        overdueScores = overdueCopyScores;
                                    }

                                    //----------------借书超期按固定天数扣除的积分最大值------------
                                    if (overdueScoresType == 0 && overdueScores > overdue_max_scores && overdue_max_scores > 0)
                                    {
                                        overdueScores = overdue_max_scores;
                                    }
                                    overdueLimitScores = Math.abs(overdueLimitScores);
                                    //查询当天因为借书超期，扣除的积分是否大于最大限制
                                    Timestamp now = DateUtil.getCurrentCNTimestamp();
                                    String today = DateUtil.formatDate(now);
                                    String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" +
                                            today + "' and rdid = '" + rdbarno + "'";
                                    boolean isPass = true;
                                    String sumScores = DbUtil.sqlSELECT(con, sumSql);
                                    sumScores = sumScores.trim();
                                    int totalScores = 0;
                                    try
                                    {
                                        totalScores = Integer.parseInt(sumScores);
                                        totalScores = Math.abs(totalScores);
                                        if (totalScores >= overdueLimitScores && overdueLimitScores != 0)
                                        {
                                            isPass = false;
                                        }
                                    }
                                    catch (Exception e)
                                    {}
                                    //当天因为借书超期已经扣除积分大于最大限制，则不再从读者积分中扣除
                                    if (overdueScores > 0 && isPass)
                                    {
                                        //如果当前扣除超过限制积分，则只扣除限制积分
                                        if (overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores)
                                        {
                                            overdueScores = overdueLimitScores - totalScores;
                                        }
                                        String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
                                        int rdscore = 0;
                                        try
                                        {
                                            rdscore = Integer.parseInt(rdscoreStr);
                                        }
                                        catch (Exception e)
                                        {}
                                        //积分不足时只扣除剩余积分
                                        if (rdscore < overdueScores)
                                        {
                                            overdueScores = rdscore;
                                        }

                                        if (rdscore > 0)
                                        {
                                            //扣除读者积分
                                            String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                            if (!retStr3.equals("-1"))
                                            {
                                                //更新SQL语句日志
                                                LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
                                                String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
                                                String insertLogSql = "insert into integral_log (libcode, " +
                                                		"rdid, rdname, reader_flag, log_type, action_id," +
                                                		" scores, create_time, create_user, create_ip, content," +
                                                		" barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', " +
                                                		"1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "'," +
                                                				"'借书超期扣分，积分：" + (-overdueScores) + "','" + bookbarno + "')";
                                                DbUtil.sqlDML(con, insertLogSql);
                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
                                                this.addMsg("JF", "借书超期扣分:" + overdueScores + "分");
                                                //如果积分扣完后剩余积分为0，并且“借书超期冻结权限天数”不为0，则读者被冻结
                                                if (overdueScores == rdscore && freezeDays > 0)
                                                {
                                                    String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
                                                    String count = DbUtil.sqlSELECT(con, countSql);
                                                    count = count.trim();
                                                    if (count.equals("0"))
                                                    {
                                                        //插入冻结表
                                                        DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")");
                                                        LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
                                                    }
                                                    else
                                                    {
                                                        String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                        freezeEndDayStr = freezeEndDayStr.trim();
                                                        Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                                        String todayStr = DateUtil.formatDate(todayTime);
                                                        if (freezeEndDayStr.length() != 0)
                                                        {
                                                            int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
                                                            if (isOverDate <= 0)
                                                            {
                                                                //更新冻结表
                                                                DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                            }
                                                            else
                                                            {
                                                                //更新冻结表
                                                                DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'");
                                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
                                                            }
                                                        }
                                                    }

                                                    String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                                    this.addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
                                                }
                                            }
                                        }
                                    }
                                    //如果冻结权限
                                    if (is_overdue_freeze == 1)
                                    {
                                        //借书超期按固定天数冻结
                                        int delay = 0;
                                        if (overdueScoresType == 0)
                                        {
                                            delay = overdue_freeze_days * overdate;
                                            //借书超期按天冻结---冻结天数最大值
                                            if (delay > 0)
                                            {
                                                if (overdue_max_freeze_days > 0 && delay > overdue_max_freeze_days)
                                                {
                                                    delay = overdue_max_freeze_days;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            delay = overdue_copy_freeze_days;
                                        }

                                        //图书续借后进行冻结时，允许每天最大冻结天数
                                        if (delay > 0 && overdue_limit_freeze_days > 0)
                                        {
                                            String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
                                            int totalFreezedays = 0;
                                            try
                                            {
                                                if (totalFreezedaysStr.trim().equals(""))
                                                {
                                                    totalFreezedaysStr = "0";
                                                }
                                                totalFreezedays = Integer.parseInt(totalFreezedaysStr);
                                                if (totalFreezedays >= overdue_limit_freeze_days)
                                                {
                                                    delay = 0;
                                                }
                                                else if (totalFreezedays + delay > overdue_limit_freeze_days)
                                                {
                                                    delay = overdue_limit_freeze_days - totalFreezedays;
                                                }
                                            }
                                            catch (Exception e)
                                            {}
                                        }
                                        if (delay > 0)
                                        {
                                            String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                            freezeEndDayStr = freezeEndDayStr.trim();
                                            Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
                                            String todayStr = DateUtil.formatDate(todayTime);
                                            if (freezeEndDayStr.length() != 0)
                                            {
                                                int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
                                                if (isOverDate <= 0)
                                                {
                                                    //更新冻结表
                                                    DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'");
                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
                                                }
                                                else
                                                {
                                                    //更新冻结表
                                                    DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'");
                                                    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
                                                }
                                            }
                                            else
                                            {
                                                //插入冻结表
                                                DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")");
                                                LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
                                            }
                                            //插入冻结日志表
                                            String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
                                            DbUtil.sqlDML(con, tmpsql);

                                            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
                                            freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
                                            this.addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {}

                        java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
	                    sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + " + days + ") as returndate from loan_work where rdid=? and barcode=?";
	                    ps.close();
	                    ps = con.prepareStatement(sql);
	                    ps.setString(1, rdbarno);
	                    ps.setString(2, bookbarno);
	                    res = ps.executeQuery();
	                    if (res.next())
	                    {
	                        time = res.getTimestamp("returndate");
	                    }
	                    String dateTimeStr = getDelayDateStr(con, time, libCodeTmp);
	                    String sql1 = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '" + dateTimeStr + "',"
	                        + " loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END "
	                        + " WHERE barcode = '" + bookbarno + "'"
	                        + " ]] insert into log_cir(logtype,libcode,userid,ipaddr,tablename,data2,data3,data4,regtime)"
	                        + " values('30003','" + us.getLibcode() + "','" + us.getLoginID() + "','" + ipAddr + "','','" +
	                        rdbarno + "','" + bookbarno + "','" + getCurLocal(con, bookbarno) + "',SYSDATE)";
	                    xmlString = DbUtil.batchDML(con, sql1);
	                    if (xmlString.indexOf("-1") == -1)
	                    {//表示执行成功了
	                        //日志批量执行的SQL语句
	                        LogForCirUtil.logCirSqlBatch(sql1);
	                        // 更新续借流通统计数据
	                        loanSta.incTotalRenewNum(con, bookbarno);
	                        String x = getreturndate(con, bookbarno);
	                        x = x.replaceFirst("-", "年");
	                        x = x.replaceFirst("-", "月");
	                        x = x + "日。";
	                        this.addMsg(0, "301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为" + x);
	                        con.commit();
	                    }
	                    else
	                    {
	                        con.rollback();
	                        this.addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
	                    }
                    }
                    catch (SQLException sqle)
                    {
                        System.out.println("全部续借操作失败，sqle=" + sqle);
                        try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle1)
                        {
                            System.out.println("全部续借操作失败，回滚失败：" + sqle1);
                        }
                        this.addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");
                    }
                    catch (Exception e)
                    {
                        System.out.println("全部续借操作失败，e=" + e);
                        try
                        {
                            con.rollback();
                        }
                        catch (SQLException sqle)
                        {
                            System.out.println("全部续借操作失败，回滚失败：" + sqle);
                        }
                        this.addMsg(0, "313", "图书条码号[" + bookbarno + "]续借处理失败!");

                    }
                    finally
                    {
                        try
                        {
                            con.setAutoCommit(isAutoSubmit);
                            if (s != null)
                            {
                                s.close();
                            }
                        }
                        catch (Exception e)
                        {
                            System.out.println("全部续借操处理的时候，重置提交状态失败：" + e);
                        }
                    }
                }
                reader = getReaderInfo(con, rdbarno);			//	取得该用户的信息
                book = getBookInfo(con, bookbarno);				//	取得图书信息
                loanlist = getLoanList(con, rdbarno);			//	取得该用户的外借记录
            }
            else
            {
                success = 1;
                this.addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
            }
        }
        catch (SQLException sqe)
        {
            success = 1;
            this.addMsg("313", "查询失败， 因为 : " + sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {}
        }
        message=wrapMsg();
        try
        {
            String title = book.substring(book.indexOf("<TITLE>") + 7, book.indexOf("</TITLE>"));
            message = message.replaceAll("条码号\\[" + bookbarno + "\\]", title);
        }
        catch (Exception e)
        {}
        int pay = 1;
        //暂时将用户欠费金额定义在0.00上
        if (getReaderMoney(con, rdbarno) >= 0)
        {
            pay = 0;
        }
        xmlString = wrapReturn(success, message, reader, book, loanlist, "barcode", 3, pay);
        return xmlString;
    }

	public String WebBatchRenewBook(Connection con, String bookbarno,
			String ipAddr) {
		PreparedStatement pst = null;
		ResultSet res = null;
		String sql;
		String xmlString = "";
		String message = "";
		boolean isAutoSubmit = false;
		double money;
		String x;
		String libCodeTmp = "";
		String rdbarno = "";
		int success = 1;
		/*******************************
		 * 用来保存当前操作的卡/图书信息,用来返回用户
		 ********************************
		 */
		String reader = "";
		String book = "";
		String loanlist = "";
		/*
		 * 用来保存当前操作的错误信息和成功信息,用来返回用户
		 */
		vMsg.clear();
		Statement s = null;
		circRules rules;// 图书馆规则参数
		int isaddMsg = 1;
		int isaddMsg1 = 1;
		String norebook = "";
		String hasTrebook = "";
		String clusrebook = "";
		String clusrebookfail = "";
		try {
			rules = new circRules();
			// 对流通参数进行初始化
			rules.circLoadParameters(con);
			setCircRules(rules);
		} catch (SQLException sqe) {
			// 初始化参数出错
			addMsg("901", "取参数， 因为 : " + sqe.toString());
			message = wrapMsg();
			success = 1;
			xmlString = wrapReturn(success, message, "", "", "", "barcode", 3,
					0);
			return xmlString;
		}
		try {
			String[] barary = bookbarno.split("\\|");
			for (int i = 0; i < barary.length; i++) {
				bookbarno = barary[i];
				if (bookbarno.length() != 0) {

					// 集群管理
					ClusterLoanClientUtil.loadParaments(con);
					// 如果启用集群标识，且为流通分中心，则进行集群管理处理
					if (ClusterLoanClientUtil.isClusterLoan) {// 是分中心
						if (ClusterLoanClientUtil.isBookInCenter(con,
								bookbarno)
								&& ClusterLoanClientUtil.isBookInLoanWork(
										con, bookbarno)) {
							// 如果是本分馆图书,则进行普通续借操作
						} else {// 外借记录不存在,转向集群管理处理
							ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
							if (clcu.webRenewFromCenter(bookbarno, ipAddr) != null) {
								if (clcu.webRenewFromCenter(bookbarno, ipAddr)
										.indexOf("<SUCCESS>0</SUCCESS>") != -1) {
									clusrebook = clusrebook + "【" + bookbarno
											+ "】";
								} else if (clcu.webRenewFromCenter(bookbarno,
										ipAddr).indexOf("<SUCCESS>1</SUCCESS>") != -1) {
									clusrebookfail = clusrebookfail + "【"
											+ bookbarno + "】";
								}
							}
							continue;
						}
					}
					// 集群管理

					// 判断图书是否可以续借
					boolean ret = isBookWebRenewable(con, bookbarno);
					s = con.createStatement();
					sql = "select rdid , barcode from loan_work where barcode = ?";
					if (pst != null)
						pst.close();
					pst = con.prepareStatement(sql);
					pst.setString(1, bookbarno);
					res = pst.executeQuery();
					if (res.next()) {
						rdbarno = getUtil.getString(res, "rdid");
					} else {
						addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
						continue;
					}
					int c = canRenew(con, rdbarno, bookbarno);
					if (isrenewbook == 1) {// 当前读者有过期的图书则不能继续续借
						break;
					}
					if (c < 0) {
						hasTrebook = hasTrebook + "【" + bookbarno + "】";
						isaddMsg = 2;
					} else if (c == 0) {
						norebook = norebook + "【" + bookbarno + "】";
						isaddMsg1 = 2;
					}
					if (!ret || c <= 0)
						continue;// 进入下一个条码的循环
					// 做过期检查，如果本馆设置过期不允许续借，则本次续借失败
					double tempMoney = getReturnFee(con, bookbarno);
					if (tempMoney > 0) {// 有罚金，则不能续借
						if (getIsOverdateRenew(con, rdbarno) != 1) {// 如果续借参数值不为1，则提示该图书过期
							ret = false;
							addMsg("303", "条码[" + bookbarno + "]的图书已经过期请先还回!");
							isrenewbook = 1;// 该读者当前有过期图书，则其它的图书不能续借
							break;
						}
					}
					if (ret && c > 0) {
						// 初始化事务参数
						isAutoSubmit = true;
						try {
							// 不自动提交
							// 获取自动提交属性的原始值
							isAutoSubmit = con.getAutoCommit();
							// 将自动提交属性修改为false,控制事务
							con.setAutoCommit(false);
							// 获取读者所在馆
							libCodeTmp = getRdlib(con, rdbarno);
							webReNewBook_libcode = libCodeTmp;
							success = 0;
							money = getReturnFee(con, bookbarno);
							if (money > 0) {// 如果图书过期,则产生罚金且扣费
								Account.addCirFin(con, rdbarno,
										Account.OVERDATE,
										money, rdbarno, libCodeTmp, bookbarno);
								// 写借阅日志
								String sqllog = "INSERT INTO log_cir(logtype,libcode,userid,ipaddr, "
										+ "tablename,data2,data3,data4,loan_time,return_time,regtime) "
										+ " VALUES ('30010','"
										+ libCodeTmp
										+ "','"
										+ rdbarno
										+ "','"
										+ sqlQuote(ipAddr)
										+ "','','"
										+ rdbarno
										+ "','"
										+ sqlQuote(bookbarno)
										+ "','"
										+ String.valueOf(money)
										+ "',"
										+ "to_date('"
										+ loan_time
										+ "','YYYY-MM-DD HH24:MI:SS'),"
										+ "to_date('"
										+ return_time
										+ "','YYYY-MM-DD HH24:MI:SS'),SYSDATE)";
								try {
									xmlString = DbUtil.sqlDML(con, sqllog);
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sqllog));
								} catch (SQLException e) {
								}
							}
							// 将应还日期与续借天数累加

							Timestamp time = new Timestamp(System
									.currentTimeMillis());
							sql = "select (CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end + "
									+ c
									+ ") as returndate from loan_work where rdid='"
									+ rdbarno
									+ "' and barcode='"
									+ sqlQuote(bookbarno)
									+ "'" ;
							res = s.executeQuery(sql);
							if (res.next()) {
								time = res.getTimestamp("returndate");
							}

							String dateTimeStr=getDelayDateStr(con, time, libCodeTmp);
							// 更新应还日期并写续借日志
							String updateSql = "UPDATE loan_work SET RETURNDATE = TIMESTAMP '"+dateTimeStr+"',"+
									" loancount = CASE WHEN loancount IS NULL THEN 1 ELSE loancount + 1 END "+
									" WHERE barcode = '"+sqlQuote(bookbarno)+"'";
							String insertSql = "insert into log_cir(logtype,libcode,userid,ipaddr,tablename,data2,data3,data4,regtime)"
								+ " values('"
								+ (ipAddr!=null && ipAddr.equals("telePhone")?"30009":"30007")
								+ "','"
								+ libCodeTmp
								+ "','"
								+ rdbarno
								+ "','"
								+ sqlQuote(ipAddr)
								+ "','','"
								+ rdbarno
								+ "','"
								+ sqlQuote(bookbarno)
								+ "','',SYSDATE)";
							sql = updateSql + " ]] " + insertSql;
							xmlString = DbUtil.sqlDML(con, updateSql);
							if (xmlString.indexOf("-1") == -1) {
								xmlString = DbUtil.sqlDML(con, insertSql);
							}

							// 写日志
							if (xmlString.indexOf("-1") == -1) {
								LogForCirUtil.logCirSqlBatch(sql);
								// 更新续借统计
								loanSta.incTotalRenewNum(con, bookbarno);
								x = getreturndate(con, bookbarno);
								addMsg("301", "图书条码号[" + bookbarno + "]续借处理成功,还书日期为"
										+ x);

								// 判断续借加分
								try {
									boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
									if(isUseScores) {
										String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, renew_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,loan_limit_scores,loan_add_scores_type from p_integral where libcode = '" + libCodeTmp + "'";
										String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
										loanScoresStr = loanScoresStr.trim();
										String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
										int overdueScores = 0;
										int overdueLimitScores = 0;
										int freezeDays = 0;
										int overdueScoresType = 0;
										int overdueCopyScores = 0;
										int renewScores = 0;
										int overdue_max_scores = 0;
										int  is_overdue_freeze = 0;
										int  overdue_freeze_days = 0;
										int  overdue_copy_freeze_days = 0;
										int  overdue_max_freeze_days = 0;
										int  overdue_limit_freeze_days = 0;
										
										int loanLimitScores = 0;
										int loanAddScoresType = 0;
			
										if(integralArray.length == 14) {
											try {
												overdueScores = Integer.parseInt(integralArray[0]);
											}catch (Exception e) {								
											}
											try {
												overdueLimitScores = Integer.parseInt(integralArray[1]);
											}catch (Exception e) {
											}
												try {
													freezeDays = Integer.parseInt(integralArray[2]);
												}catch (Exception e) {	
												}
												try {
													overdueScoresType = Integer.parseInt(integralArray[3]);
												}catch (Exception e) {
												}
												try {
													overdueCopyScores = Integer.parseInt(integralArray[4]);
												}catch (Exception e) {
												}
												try {
													renewScores = Integer.parseInt(integralArray[5]);
												}catch (Exception e) {
												}
												try {
													overdue_max_scores = Integer.parseInt(integralArray[6]);
												}catch (Exception e) {
												}
												try {
													is_overdue_freeze = Integer.parseInt(integralArray[7]);
												}catch (Exception e) {
												}
												try {
													overdue_freeze_days = Integer.parseInt(integralArray[8]);
												}catch (Exception e) {
												}
												try {
													overdue_copy_freeze_days = Integer.parseInt(integralArray[9]);
												}catch (Exception e) {
												}
												try {
													overdue_max_freeze_days = Integer.parseInt(integralArray[10]);
												}catch (Exception e) {
												}
												try {
													overdue_limit_freeze_days = Integer.parseInt(integralArray[11]);
												}catch (Exception e) {
												}
												try {
													loanLimitScores = Integer.parseInt(integralArray[12]);
												}catch (Exception e) {
												}
												try {
													loanAddScoresType = Integer.parseInt(integralArray[13]);
												}catch (Exception e) {
												}
											}	 
										if(renewScores > 0){
											try {
												// 取当日时间
												Timestamp now = DateUtil.getCurrentCNTimestamp();
												String today = DateUtil.formatDate(now);
												// 计算当前读者当日累计加分且续借加分的分数
												String sumSql = "select sum(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
												boolean isPass = true;
												if(loanLimitScores > 0 && loanAddScoresType == 1){
													//实际按总分计算累计续借加分
													String sumScores = DbUtil.sqlSELECT(con, sumSql);	
													sumScores = sumScores.trim();
													try{
														int totalScores = Integer.parseInt(sumScores);
														if(totalScores+renewScores>loanLimitScores) {
															isPass= false;
														}
													}catch(Exception e){}
												}
												if(loanAddScoresType == 2){
													//按次数(可续借次数)计算
													String readerSql = "select rdtype, rdlibtype from reader where rdid ='"+rdbarno+"'";
													String readerTypeStr = DbUtil.sqlSELECT(con, readerSql);
													String[] readerTypeArray = StringUtil.getStringArray(readerTypeStr, "]]");
													int maxBorrowNumber = 0;
													if(readerTypeArray.length >= 1) {
														String rdtype = readerTypeArray[0];
														String rdlibtype = "";
														if(readerTypeArray.length == 2) {
															rdlibtype = readerTypeArray[1];
														}
														boolean isFind = false;
														String rdtypeSql = "select borrownum, maxborrownum,MAXLOANANDSERNUM from p_rctype where readertype ='"+rdtype+"'";
														String borrownumStr = DbUtil.sqlSELECT(con, rdtypeSql);
														String[] borrownumArray = borrownumStr.split("]]");
														
														int maxloanandsernum = 0;
														if(borrownumArray.length >= 1) {
															String borrowStr = borrownumArray[0];
															String maxBorrowStr = "0";
															if(borrownumArray.length >= 2) {
																maxBorrowStr = borrownumArray[1];
															}
															if(borrowStr == null)
																borrowStr = "";
															borrowStr = borrowStr.trim();
															if(borrowStr.length() == 0 )
																borrowStr = "0";
															if(maxBorrowStr == null)
																maxBorrowStr = "";
															maxBorrowStr = maxBorrowStr.trim();
															if(maxBorrowStr.length() == 0 )
																maxBorrowStr = "0";
															
															// 借阅与服务总数(MAXLOANANDSERNUM)
															String maxloanandsernumStr = "0";
															if(borrownumArray.length == 3)
															{															
																maxloanandsernumStr = borrownumArray[2];
															}
															
															if(maxloanandsernumStr == null || maxloanandsernumStr.trim().equals("")){
																maxloanandsernumStr = "0";
															}else{
																maxloanandsernumStr = maxloanandsernumStr.trim();
															}
															try {
																int borrowNumber = Integer.parseInt(borrowStr);
																maxBorrowNumber = maxBorrowNumber + borrowNumber;
																
																maxloanandsernum = Integer.parseInt(maxloanandsernumStr);
																if(maxloanandsernum>0)
																{
																	maxBorrowNumber = maxloanandsernum;
																}																																
															}catch(Exception e){}
															
															try {
																int borrowNumber = Integer.parseInt(maxBorrowStr);																
																if(borrowNumber > 0) {																	
																	isFind = true;
																	maxBorrowNumber = borrowNumber;
																	
																	if(maxloanandsernum>0&&maxloanandsernum>borrowNumber)
																	{
																		maxBorrowNumber = maxloanandsernum;																		
																	}
																}
															}catch(Exception e){}
														}
														if(!isFind && !rdlibtype.equals("")) {
															String rdlibtypeSql = "select borrownum, maxborrownum from p_rctype where readertype ='"+rdlibtype+"'";
															String libBorrownumStr = DbUtil.sqlSELECT(con, rdlibtypeSql);
															String[] libBorrownumArray = libBorrownumStr.split("]]");
															if(libBorrownumArray.length >= 1) {
																String borrowStr = libBorrownumArray[0];
																String maxBorrowStr = "0";
																if(libBorrownumArray.length >= 2) {
																	maxBorrowStr = libBorrownumArray[1];
																}
																if(borrowStr == null)
																	borrowStr = "";
																if(borrowStr.length() == 0 )
																	borrowStr = "0";
																if(maxBorrowStr == null)
																	maxBorrowStr = "";
																if(maxBorrowStr.length() == 0 )
																	maxBorrowStr = "0";
																	
																try {
																	int borrowNumber = Integer.parseInt(borrowStr);
																	maxBorrowNumber = maxBorrowNumber + borrowNumber;
																}catch(Exception e){}
															}
														}
													}
													String countSql = "select count(scores) as scores from integral_log where log_type = '111' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
													String countStr = DbUtil.sqlSELECT(con, countSql);	
													countStr = countStr.trim();
													int count = 0;
													try{
														count = Integer.parseInt(countStr);
													}catch(Exception e){
														count = 0;
													}
													if(count >= maxBorrowNumber) {
														isPass = false;
													}
												}
												if(isPass){
													// 加分
													String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + "+renewScores+" where rdid = '"+rdbarno+"'");
													if(!retStr3.equals("-1")){
														LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "+renewScores+" where rdid = '"+rdbarno+"'");
														String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdbarno+"'"));
														// 插入加分记录
														String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"+us.getLibcode()+"', '"+rdbarno+"','"+rdname+"', 1, '116', 0, "+renewScores+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','续借加分，积分："+renewScores+"','"+sqlQuote(bookbarno)+"')";
														DbUtil.sqlDML(con, insertLogSql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
														addMsg("JF", "续借加分:" + renewScores + "分");
													}
												}
											}catch(Exception e){}
										}

										String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '"+sqlQuote(bookbarno)+"'");
										int overdate = 0;
										try {
											// 当前借阅的借阅和归还时间
											java.sql.Timestamp loandate = DateUtil.changeTimestamp(loan_time);
											java.sql.Timestamp returndate = DateUtil.changeTimestamp(return_time);
											overdate = getOverDate(con, orglib, loandate, returndate);
											
										}catch(Exception e) {
										
										}
										System.out.println("getOverDate8:" + overdate);										
										if(overdate>0){
											if(overdueScoresType == 0){
											//按天累加
												overdueScores = Math.abs(overdueScores)*overdate;
											}else{
												//固定扣分
												if(overdate > 0){
													overdueScores = overdueCopyScores;
												}
											}
											if(overdueScoresType == 0 && overdueScores>overdue_max_scores && overdue_max_scores > 0){
												overdueScores = overdue_max_scores; 
											}
										
											overdueLimitScores = Math.abs(overdueLimitScores);
											
											// 计算超期扣分的上限
											// 取当日时间
											Timestamp now = DateUtil.getCurrentCNTimestamp();
											String today = DateUtil.formatDate(now);
											// 计算当前读者当日累计超期扣分的分数
											String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'";
											boolean isPass = true;
											String sumScores = DbUtil.sqlSELECT(con, sumSql);	
											sumScores = sumScores.trim();
											int totalScores = 0;
											try{
												totalScores = Integer.parseInt(sumScores);
												// 扣分记录为负数，取绝对值处理
												totalScores = Math.abs(totalScores);
												if(totalScores >= overdueLimitScores && overdueLimitScores != 0) {
													// 当日扣分已达上限
													isPass = false;
												}
											}catch(Exception e){}
											if(overdueScores > 0 && isPass){
												if(overdueLimitScores > 0 && overdueScores+totalScores>overdueLimitScores) {
													// 仅仅扣到最大阈值
													overdueScores = overdueLimitScores-totalScores;
												}
												String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='"+rdbarno+"'");
												int rdscore = 0;
												try{
													rdscore = Integer.parseInt(rdscoreStr);
												}catch(Exception e){}
												if(rdscore < overdueScores)//如果扣分超过积分，则扣到0分
													overdueScores = rdscore;
												if(rdscore > 0){
													// 扣分
													String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - "+overdueScores+" where rdid = '"+rdbarno+"'");
													if(!retStr3.equals("-1")){
														LogForCirUtil.logCirSql("update reader set rdscore = rdscore - "+overdueScores+" where rdid = '"+rdbarno+"'");
														String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='"+rdbarno+"'"));
														// 插入扣分记录
														String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"+us.getLibcode()+"', '"+rdbarno+"','"+rdname+"', 1, '112', 0, "+(-overdueScores)+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','借书超期扣分，积分："+(-overdueScores)+"','"+sqlQuote(bookbarno)+"')";	
														DbUtil.sqlDML(con, insertLogSql);
													    LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
														addMsg("JF", "借书超期扣分:" + overdueScores + "分");
														// 积分扣到0时冻结读者
														if(overdueScores == rdscore && freezeDays > 0){		
															String countSql = "select count(*) from reader_freesze_day where rdid = '"+rdbarno+"'";
															String count = DbUtil.sqlSELECT(con, countSql);	
															count = count.trim();
															if(count.equals("0")){
																DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+freezeDays+")");
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+freezeDays+")"));
															}else{
																String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
																freezeEndDayStr = freezeEndDayStr.trim();
																Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
																String todayStr = DateUtil.formatDate(todayTime);
																if(freezeEndDayStr.length() != 0){
																	int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
																	if(isOverDate <= 0 ){
																		// 当前日期不大于结束日期，在原来结束日期的基础上增加天数
																		DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdbarno+"'");
																		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+freezeDays+" where rdid = '"+rdbarno+"'"));
																	}else{
																		// 大于结束日期
																		DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdbarno+"'");
																		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+freezeDays+" where rdid = '"+rdbarno+"'"));
																	}
																}
															}
															String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
															addMsg("DJ", "读者积分为0，冻结延期:"+freezeDays+"天，冻结终止日期为"+freezeEndDayStr);
														}
													}
												}
											}
											
											// 超期冻结
											if(is_overdue_freeze == 1){
												int delay = 0;
											
												if(overdueScoresType == 0){
													//按天累加
													delay = overdue_freeze_days*overdate;
													if(delay>0 && overdue_max_freeze_days>0){
														if(delay > overdue_max_freeze_days) {
															delay = overdue_max_freeze_days;
														}
													}
												}else{
													//固定冻结天数
													delay = overdue_copy_freeze_days;
												}
												if(delay > 0){
													if(overdue_limit_freeze_days > 0){
														String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+rdbarno+"'");
														int totalFreezedays = 0;
														try{
															if(totalFreezedaysStr.trim().equals("")) {
																totalFreezedaysStr = "0";
															}
															totalFreezedays = Integer.parseInt(totalFreezedaysStr);
															if(totalFreezedays >= overdue_limit_freeze_days){
																delay = 0;
															}else if(totalFreezedays+delay > overdue_limit_freeze_days){
																delay = overdue_limit_freeze_days-totalFreezedays;
															}
														}catch(Exception e){}
													}
												}
												if(delay>0){
													String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
													freezeEndDayStr = freezeEndDayStr.trim();
													Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
													String todayStr = DateUtil.formatDate(todayTime);
													if(freezeEndDayStr.length() != 0){
														int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
														if(isOverDate <= 0 ){
															// 当前日期不大于结束日期，在原来结束日期的基础上增加天数
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdbarno+"'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "+delay+" where rdid = '"+rdbarno+"'"));
														}else{
															// 大于结束日期
															DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdbarno+"'");
															LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "+delay+" where rdid = '"+rdbarno+"'"));
														}
													}else{
														// 无冻结记录，新增
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+delay+")");
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('"+rdbarno+"', SYSDATE + "+delay+")"));
													}
													String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('"+rdbarno+"',"+delay+", SYSDATE)";
													DbUtil.sqlDML(con, tmpsql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
													
													freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"+rdbarno+"'");
													addMsg("DJ", "借书超期冻结延期:"+delay+"天，冻结终止日期为"+freezeEndDayStr);
												}
											}
										}
									}
								} catch (Exception e) {									
								}
								con.commit();
							} else {

								con.rollback();
								// 续借失败,事务回滚

								addMsg("313", "图书条码号[" + bookbarno + "]续借失败");
							}
						} catch (SQLException sqle) {// 捕获异常，告知用户，或事务回滚
							System.out.println("网上续借操作失败，sqle=" + sqle);
							try {
								con.rollback();
							} catch (SQLException sqle1) {
								System.out.println("网上续借操作失败，回滚失败：" + sqle1);
							}
						} catch (Exception e) {
							System.out.println("网上续借操作失败，e=" + e);
							try {
								con.rollback();
							} catch (SQLException sqle) {
								System.out.println("网上续借操作失败，回滚失败：" + e);
							}

						} finally {
							try {
								// 回复提交状态
								con.setAutoCommit(isAutoSubmit);
								// 关闭资源
								if (s != null)
									s.close();
							} catch (Exception e) {
								System.out.println("网上续借操处理的时候，重置提交状态失败：" + e);
							}
						}

					}

				}
			}
			if (isaddMsg == 2) {
				addMsg("903", "条码" + hasTrebook + "续借后的应还时间小于当前应还时间，不需要续借!");
			}
			if (isaddMsg1 == 2) {
				addMsg("903", "条码" + norebook + "不需要续借!");
			}
			if (!clusrebook.equals("")) {
				addMsg("301", "条码" + clusrebook + "馆际续借成功!");
			}
			if (!clusrebookfail.equals("")) {
				addMsg("313", "条码" + clusrebookfail + "馆际续借失败!");
			}
			reader = getReaderInfo(con, rdbarno);
			book = getBookInfo(con, bookbarno);
			loanlist = getLoanList(con, rdbarno);

		} catch (SQLException sqe) {
			success = 1;
			addMsg("313", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
				if (pst != null)
					pst.close();
			} catch (Exception e) {
			}
		}
		message = wrapMsg();// 将返回错误信息串成一段字符串
		int pay = 1;
		if (getReaderMoney(con, rdbarno) >= 0)
			pay = 0;
		xmlString = wrapReturn(success, message, reader, book, loanlist,
				"barcode", 3, pay);
		return xmlString;
	}

	private static String sqlQuote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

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
            if (isForbidOverdateRenew(con, rdid)) {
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
    boolean isForbidOverdateRenew(Connection con, String rdbarno) {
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
            if (isForbidOverdateRenew(con, rdid)) {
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

	/**
	 * 验证读者是否允许借书及其他流程。
	 * */
	boolean isReaderRenewable(Connection con,String rdbarno){
		String[] strState = getAllReaderStateType(con); 
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String rdlib = "";
			Date today = new Date();
			int loanednum = 0;
			int maxloannum = 0;
			int maxlibloannum = 0;
			int libloanednum = 0;

			String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib  FROM reader a where a.rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdbarno);
			res = s.executeQuery();

			if(res.next()){
				rdlib = getUtil.getString(res,"rdlib");
				int fcstate = getUtil.getInt(res, "rdcfstate");
				// Only states 1 and 10 count as usable. Any other state blocks and shows its name
				// from strState, indexed by rdcfstate.
				if(fcstate != 1 && fcstate !=10){
					//不是正常状态的读者
					if(isReader102 ==0){
						addMsg("102",new StringBuilder("当前读者证处于状态： [").append(strState[fcstate]).append("]").toString());
						isReader102 = 1;
					}
					ret = false;
				}

				//开始日期与现在比
				Date d1 = res.getDate("rdstartdate");
				if(d1.after(today)){
					if(isReader103 == 0){
						addMsg("103", "读者证尚未进入使用有效期范围!"); 
						isReader103 = 1;
					}
					ret = false;

				}
				//结束日期与现在比较
				Date d2 = res.getDate("rdenddate");
				if(compareDay(today,d2) > 0){
					if(isReader104 == 0){
						addMsg("104","读者证已经过期!"); 
						isReader104 = 1;
					}
					ret = false;
				}
				//验证结束时间的前可以提示，但不会阻止。
				//比较日子，什么时候开始提示到期
				if(rdEndPreNotifyDay >0){			
					GregorianCalendar gc1 = new GregorianCalendar();
					GregorianCalendar gc2 = new GregorianCalendar();
					gc2.setTime(d2);
					// The reminder applies only while the end date is still in the future. Expired
					// cards are handled by the check above.
					if(gc1.before(gc2)){
						//还没到期的。
						int days = this.getIntervalDays(gc1, gc2);
						if(days <= rdEndPreNotifyDay ){
							if(isReader400 ==0){
								addMsg("400", new StringBuilder("读者证距离到期仅剩：").append(days).append(" 天！").toString());
								isReader400 = 1;
							}
						}
					}
				}
			}else{
				if(isReader101 ==0){
					addMsg("101", "读者没有找到!"); 
					isReader101 = 1;
				}
				ret = false;

			}

			double money = getReaderMoney(con,rdbarno);
			//读者本馆借阅欠款最大允许额
			double maxduty = getMaxduty(con,rdbarno);
			//读者联合他馆借阅欠款最大允许额
			double libmaxduty = getLibMaxduty(con,rdbarno);			
			// A negative balance is debt, so -money is compared with the limit. A negative limit
			// switches the cap off and leaves only an informational message. Example: money -12.5
			// with maxduty 10 blocks, because 12.5 > 10.
			if(rdlib.equals(sLibCode)){
				//本馆读者
				if(maxduty>=0 && (-money) > maxduty){	
					// isfederal is shared by every "108" message in both methods. Once any debt
					// message is recorded, later over-limit hits only set ret to false.
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元,超过本馆欠款可借限额: ").append(maxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}
			else{
				//他馆读者
				if(libmaxduty >= 0 && (-money) > libmaxduty){
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元，超过馆际欠款可借限额: ").append(libmaxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}

			int overs = hasOverdate(con,rdbarno);
			if(overs >0){
				// Only r == 1 lets a reader with overdue items through, with a notice. Any other
				// value blocks.
				int r = getIsOverdateRenew(con,rdbarno);
				if(r==1){
					if(isoutdate == 0){
						addMsg("108-1", new StringBuilder("读者有[").append(overs).append("]册图书过期。").toString());
						isoutdate = 1;
					}
				} else {
					//过期不能续借
					if(isoutdate == 0){
						addMsg("108-1", new StringBuilder("读者有[").append(overs).append("]册图书过期，不能续借。请先把过期图书还回!").toString());
						isrenewbook = 1;
						isoutdate = 1;
					}
					ret = false;
				}

			}

		}catch(SQLException sqe){
			addMsg("109", sqe.toString());
			ret = false;
		}finally{
			// Close failures are ignored, so the computed result is still returned.
			try{if(res != null) res.close();if(s != null)s.close();}catch(Exception e){}
		}return ret;
	}

	/**
	 * 电话续借时的读者检查
	 * @param con db Connection
	 * @param rdbarno 证号
	 * @return 是否可用
	 */
	boolean isReaderRenewable_tel(Connection con,String rdbarno){
		boolean ret = true;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String rdlib = "";                                                  
			Date today = new Date();
			int loanednum = 0;
			int maxloannum = 0;
			int maxlibloannum = 0;
			int libloanednum = 0;

			// The phone renewal check skips the card state and date checks. It checks only debt
			// and overdue items, with shorter messages.
			double money = getReaderMoney(con,rdbarno);
			//读者本馆借阅欠款最大允许额
			double maxduty = getMaxduty(con,rdbarno);
			//读者联合他馆借阅欠款最大允许额
			double libmaxduty = getLibMaxduty(con,rdbarno);			
			if(rdlib.equals(rdlib)){
				//本馆读者
				if(maxduty>=0 && (-money) > maxduty){	
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元,超过本馆欠款可借限额: ").append(maxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}
			else{
				//他馆读者
				if(libmaxduty >= 0 && (-money) > libmaxduty){
					if
					(isfederal == 0){
						addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元，超过馆际欠款可借限额: ").append(libmaxduty).append("元! 请先交付!").toString());
						isrenewbook = 1;
						isfederal = 1;
					}
					ret = false;
				}else if(money <0 && isfederal == 0){
					addMsg("108", new StringBuilder("读者欠款额为: ").append(-money).append("元!").toString());
					isfederal = 1;
				}
			}

			int overs = hasOverdate(con,rdbarno);
			if(overs >0){
				int r = getIsOverdateRenew(con,rdbarno);
				if(r==1){
					if(isoutdate == 0){
						addMsg("108-1", "读者有图书过期。");
						isoutdate = 1;
					}
				} else {
					//过期不能续借
					if(isoutdate == 0){
						addMsg("108-1", "读者有图书过期，全部不能续借。");
						isrenewbook = 1;
						isoutdate = 1;
					}
					ret = false;
				}

			}

		}catch(SQLException sqe){
			addMsg("109", sqe.toString());
			ret = false;
		}finally{
			try{if(res != null) res.close();if(s != null)s.close();}catch(Exception e){}
		}return ret;
	}


	int getDaysInRange(long lowerTime,long upperTime){	
		// Integer division truncates toward zero. Example: 36 hours is 129600000 ms, which gives
		// 1. A reversed range gives a negative count.
		Long result = new Long((upperTime-lowerTime)/86400000);
		return result.intValue();	
	}

	int getDaysInRange(Date lwDate,Date upDate){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		return getDaysInRange(lwGc,upGc);
	}

	int getDaysInRange(Timestamp lwTs,Timestamp upTs){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upTs);
		lwGc.setTime(lwTs);
		return getDaysInRange(lwGc,upGc);
	}

	int getDaysInRange(GregorianCalendar lwGc , GregorianCalendar upGc){
		// This changes the caller's calendars in place by setting both to midnight, so only whole
		// calendar days are counted.
		this.normalCalendar(lwGc);
		normalCalendar(upGc);
		return getDaysInRange(lwGc.getTimeInMillis(),upGc.getTimeInMillis());		
	}

	/**
	 * 把日期置成00:00:00:000
	 * @param gc incoming GregorianCalendar.
	 * @return normaled GregorianCalendar.
	 */
	GregorianCalendar normalCalendar(GregorianCalendar gc ){
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc;
	}

	int getHoursInRange(long lowerTime,long upperTime){
		// Hours are not normalized first, so minutes are truncated. Example: 90 minutes gives 1.
		Long result = new Long((upperTime-lowerTime)/3600000);
		return result.intValue();
	}

	/**
	 * 小时，用于智能化图书馆。
	 */
	int getHoursInRange(Date lwDate,Date upDate){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		return getHoursInRange(lwGc,upGc);
	}

	int getHoursInRange(Timestamp lwTs,Timestamp upTs){
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upTs);
		lwGc.setTime(lwTs);
		return getHoursInRange(lwGc,upGc);
	}

	int getHoursInRange(GregorianCalendar lwGc , GregorianCalendar upGc){
		return getHoursInRange(lwGc.getTimeInMillis(),upGc.getTimeInMillis());		
	}	

	//遗失图书

	public String LostBook(Connection con,String bookbarno,double rate,boolean isAttach){
		// Passes -1 for payMoney and 0 for processingFees.
		return LostBook(con,bookbarno,rate,-1,0,true,isAttach);
	}
	/**
	 * 读者遗失图书，返回相关参数。
	 * @param con
	 * @param bookbarno
	 * @param rate
	 * @param payMoney
	 * @param processingFees
	 * @return
	 */
	public String LostBook(Connection con,String bookbarno,double rate,double payMoney,double processingFees){
		// Uses true and false for the two trailing flags of the full overload.
		return LostBook(con,bookbarno,rate,payMoney,processingFees,true,false);
	}


	/**
	 * 丢失处理
	 *
	 * @param con
	 * @param bookbarno 图书条码号
	 * @return 包装后的返回结果
	 */
	public String LostBook(Connection con, String bookbarno, double rate, double payMoney, double processingFees, boolean isAllowLost, boolean isAttach) {


		String sql, rdbarno = "", message = "", reader = "";
		String book = "", loanlist = "";
		String xmlString = "";
		if (bookbarno.length() == 0) {
			xmlString = wrapReturn(0, "", "", "", "", "rdid", 4, 0);
			return xmlString;
		}

		message = "";
		reader = "";
		book = "";
		loanlist = "";

		vMsg.clear();
		boolean readerExist = false;

		Statement s = null;
		ResultSet res = null;
		try {
			boolean ret = isBookReturnable(con, bookbarno);

			sql = "select rdid , barcode,to_char(loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(returndate,'YYYY-MM-DD HH24:MI:SS') returndate from loan_work where barcode = ?";
			PreparedStatement ps = con.prepareStatement(sql);
			s = ps;
			ps.setString(1, bookbarno);
			res = ps.executeQuery();
			if (res.next()) {
				rdbarno = getUtil.getString(res, "rdid");
				readerExist = true;
				loan_time = getUtil.getString(res, "loandate");
				return_time = getUtil.getString(res, "returndate");
			}
			if (!readerExist) {
				addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
			} else {
				String rdlib = getRdlib(con, rdbarno);
				if (ret && isAllowLost) {
					boolean isAutoSubmit = true;
					try {
						isAutoSubmit = con.getAutoCommit();
						con.setAutoCommit(false);
						double money = 0;
						if (payMoney > 0) {
							getLostAndOverDateFee(con, bookbarno, payMoney, processingFees);
						} else {
							money = getLostFee(con, bookbarno, rate, processingFees);
						}

						Timestamp loandate = DateUtil.changeTimestamp(loan_time);
						Timestamp returndate = DateUtil.changeTimestamp(return_time);
						sql = "DELETE FROM loan_work  WHERE barcode = '" + sqlLiteral(bookbarno) + "'";
						String sql1 = "UPDATE holding SET state = 4 WHERE barcode = '" + sqlLiteral(bookbarno) + "'";


						PreparedStatement psDelete = null;
						PreparedStatement psUpdate = null;
						try {
							psDelete = con.prepareStatement("DELETE FROM loan_work  WHERE barcode = ?");
							psDelete.setString(1, bookbarno);
							psDelete.executeUpdate();
							psUpdate = con.prepareStatement("UPDATE holding SET state = 4 WHERE barcode = ?");
							psUpdate.setString(1, bookbarno);
							psUpdate.executeUpdate();
							xmlString = "";
						} catch (SQLException e) {
							xmlString = "-1";
						} finally {
							try {
								if (psDelete != null) {
									psDelete.close();
								}
								if (psUpdate != null) {
									psUpdate.close();
								}
							} catch (SQLException e) {
							}
						}
						if (xmlString.matches("-1")) {
							String tmpSql = sql + "]]" + sql1;
							System.out.println("丢失操作失败：" + tmpSql);
						} else {
							LogForCirUtil.logCirSql(sql);
							LogForCirUtil.logCirSql(sql1);
						}

						String local_log = getUserDefaultWorkSite();
						if (local_log == null || local_log.trim().equals("")) {
							local_log = this.getCurLocal(con, bookbarno);
						}
						writeLog(con, "30004", sLibCode, sRegMan, "", "", rdbarno, bookbarno, local_log);

						addMsg("510", "图书条码号[" + bookbarno + "]丢失处理成功！");

						try {
							boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
							if (isUseScores) {
								String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing from p_integral where libcode = '" + rdlib + "'";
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
								String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + sqlLiteral(bookbarno) + "'");
								int overdate = getOverDate(con, orglib, loandate, returndate);
								System.out.println("getOverDate9:" + overdate);
								if (overdate > 0) {
									if (overdueScoresType == 0) {
										overdueScores = Math.abs(overdueScores) * overdate;
									} else if (overdate > 0) {
										overdueScores = overdueCopyScores;
									}
									if (overdueScoresType == 0 && (overdueScores > overdue_max_scores && overdue_max_scores > 0)) {
										overdueScores = overdue_max_scores;
									}

									overdueLimitScores = Math.abs(overdueLimitScores);
									Timestamp now = DateUtil.getCurrentCNTimestamp();
									String today = DateUtil.formatDate(now);
									sql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'";
									boolean isPass = true;
									String sumScores = DbUtil.sqlSELECT(con, sql);
									sumScores = sumScores.trim();
									int totalScores = 0;
									try {
										totalScores = Integer.parseInt(sumScores);
										totalScores = Math.abs(totalScores);
										if (totalScores < overdueLimitScores || overdueLimitScores == 0) {
											isPass = true;
										} else {
											isPass = false;
										}
									} catch (Exception e) {
									}
									if (overdueScores > 0 && isPass) {
										if (overdueLimitScores > 0 && (overdueScores + totalScores) > overdueLimitScores) {
											overdueScores = overdueLimitScores - totalScores;
										}
										String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
										int rdscore = 0;
										try {
											rdscore = Integer.parseInt(rdscoreStr);
										} catch (Exception e) {
										}
										if (rdscore < overdueScores) {
											overdueScores = rdscore;
										}

										if (rdscore > 0) {
											//借书超期扣分
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
											if (!retStr3.equals("-1")) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores + " where rdid = '" + rdbarno + "'");
												String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
												sql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "','" + rdname + "', 1, '112', 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','" + sqlLiteral(bookbarno) + "')";
												DbUtil.sqlDML(con, sql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
												addMsg("JF", "借书超期扣分:" + overdueScores + "分");
												//积分冻结
												if (overdueScores == rdscore && freezeDays > 0) {
													String freezeEndDayStr = "";
													sql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
													String count = DbUtil.sqlSELECT(con, sql);
													count = count.trim();
													if (count.equals("0")) {
														//无记录，插入

														sql = "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")";
														DbUtil.sqlDML(con, sql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
													} else {
														sql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'";
														freezeEndDayStr = DbUtil.sqlSELECT(con, sql);
														freezeEndDayStr = freezeEndDayStr.trim();

														Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
														String todayStr = DateUtil.formatDate(todayTime);

														if (freezeEndDayStr.length() != 0) {
															int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
															if (isOverDate <= 0) {
																sql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'";
																DbUtil.sqlDML(con, sql);
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + freezeDays + " where rdid = '" + rdbarno + "'"));
															} else {
																sql = "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'";
																DbUtil.sqlDML(con, sql);
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
															}


														}
													}
													freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");

													addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
												}
											}
										}
									}
									//借书超期冻结
									if (is_overdue_freeze == 1) {
										boolean isdelay = true;
										if (is_zero_delay_freezing == 1) {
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
											if (overdueScoresType == 0) {
												delay = overdue_freeze_days * overdate;
												if (delay > 0 && overdue_max_freeze_days > 0 && (delay > overdue_max_freeze_days)) {
													delay = overdue_max_freeze_days;
												}
											} else {
												delay = overdue_copy_freeze_days;
											}
											if (delay > 0 && overdue_limit_freeze_days > 0) {
												String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today + "' and rdid = '" + rdbarno + "'");
												int totalFreezedays = 0;
												try {
													if (totalFreezedaysStr.trim().equals("")) {
														totalFreezedaysStr = "0";
													}
													totalFreezedays = Integer.parseInt(totalFreezedaysStr);
													if (totalFreezedays >= overdue_limit_freeze_days) {
														delay = 0;
													} else {
														if (totalFreezedays + delay > overdue_limit_freeze_days) {
															delay = overdue_limit_freeze_days - totalFreezedays;
														}
													}

												} catch (Exception e) {
												}
											}
											if (delay > 0) {
												String freezeEndDayStr = "";
												String tmpsql;
												sql = "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'";
												freezeEndDayStr = DbUtil.sqlSELECT(con, sql);
												freezeEndDayStr = freezeEndDayStr.trim();
												Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
												String todayStr = DateUtil.formatDate(todayTime);
												if (freezeEndDayStr.length() != 0) {
													int isOverDate = DateUtil.comparisonDateStr(todayStr, freezeEndDayStr);
													if (isOverDate <= 0) {
														tmpsql = "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'";
														DbUtil.sqlDML(con, tmpsql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"));
													} else {
														tmpsql = "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'";
														DbUtil.sqlDML(con, tmpsql);
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"));
													}

												} else {
													tmpsql = "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")";
													DbUtil.sqlDML(con, tmpsql);
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"));
												}
												tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
												DbUtil.sqlDML(con, tmpsql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
												freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
												addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
											}
										}
									}
								}
								//丢失扣分
								integralSql = "select lost_scores from p_integral where libcode = '" + rdlib + "'";
								String lostScoresStr = DbUtil.sqlSELECT(con, integralSql);
								lostScoresStr = lostScoresStr.trim();
								int lostScores = Integer.parseInt(lostScoresStr);
								lostScores = Math.abs(lostScores);
								String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
								int rdscore = 0;
								try {
									rdscore = Integer.parseInt(rdscoreStr);
								} catch (Exception e) {
								}
								if (rdscore < lostScores) {
									lostScores = rdscore;
								}
								if (rdscore > 0 && lostScores > 0) {
									//丢书扣分
									String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdbarno + "'");
									if (!retStr3.equals("-1")) {
										LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + lostScores + " where rdid = '" + rdbarno + "'");
										String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));
										sql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + us.getLibcode() + "', '" + rdbarno + "', '" + rdname + "', 1, '113', 0, " + (-lostScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','丢书扣分，积分：" + (-lostScores) + "','" + sqlLiteral(bookbarno) + "')";
										DbUtil.sqlDML(con, sql);
										LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
										//积分冻结
										if (lostScores == rdscore && freezeDays > 0) {
											sql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
											String count = DbUtil.sqlSELECT(con, sql);
											count = count.trim();
											if (count.equals("0")) {
												//无记录，插入
												sql = "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")";
												DbUtil.sqlDML(con, sql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
											} else {
												sql = "update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'";
												DbUtil.sqlDML(con, sql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + freezeDays + " where rdid = '" + rdbarno + "'"));
											}

										}
									}
									addMsg("JF", "丢书扣分:" + lostScores + "分");
								}
							}
						} catch (Exception e) {
						}
						con.commit();
					} catch (SQLException sqle) {
						System.out.println("丢书操作失败，sqle=" + sqle);

						try {
							con.rollback();
						} catch (SQLException sqle1) {
							System.out.println("丢书操作失败，回滚失败：" + sqle1);
						}
					} catch (Exception e) {
						System.out.println("丢书操作失败，e=" + e);

						try {
							con.rollback();
						} catch (SQLException sqle) {
							System.out.println("丢书操作失败，回滚失败：" + e);
						}
					} finally {
						try {
							con.setAutoCommit(isAutoSubmit);
							if (s != null) {
								s.close();
							}
						} catch (Exception e) {
							System.out.println("丢书操处理的时候，重置提交状态失败：" + e);
						}
					}
				}
				if (!isAllowLost) {
					updateMsg("310", "丢失失败，条码号[" + bookbarno + "]所属馆不允许其他馆对该馆图书做丢失处理！");
				}
				reader = getReaderInfo(con, rdbarno);
				loanlist = getLoanList(con, rdbarno);
			}

		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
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
		message = wrapMsg(con, rdbarno);
		book = getBookInfo(con, bookbarno);
		int pay = 1;
		if (getReaderMoney(con, rdbarno) >= 0) {
			pay = 0;
		}
		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 4, pay);
		return xmlString;
	}

	private static String sqlLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	 public String LostBooks(Connection con, String allbarcode, double rate, double payMoney, double processingFees) {
	 String rdbarno = "";
	 String bookbarno ="";
	 String xmlString = "";
	 //批量丢失
	 if(allbarcode.length() == 0){
		 xmlString = wrapReturn( 0, "" , "" , "" , "" ,"rdid", 4 , 0 );
		 return xmlString;
	 }
	 String[] barcodeArray = allbarcode.split(",");
	 String message = "";
	 String reader = "";
	 String book = "";
	 String loanlist = "";
	 vMsg.clear();
	 boolean readerExist = false;
	 Statement s = null;
	 ResultSet res = null;
	 for( int i=0;i<barcodeArray.length;i++){
	    try {
	    	bookbarno = barcodeArray[i];
	    	boolean ret = isBookReturnable(con, bookbarno);

	      //查询需要丢失的信息
	      String sql = "select rdid , barcode,to_char(loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(returndate,'YYYY-MM-DD HH24:MI:SS') returndate from loan_work where barcode = ?";
	    	PreparedStatement ps = con.prepareStatement(sql);
	    	s = ps;
	    	ps.setString(1, bookbarno);
        res = ps.executeQuery();
        if (res.next()) {
          rdbarno = getUtil.getString(res, "rdid");
          readerExist = true;

          loan_time = getUtil.getString(res, "loandate");
          return_time = getUtil.getString(res, "returndate");
        }
        if( readerExist ) {

        	String rdlib = getRdlib(con,rdbarno);

          if( ret ) {
         	 boolean isAutoSubmit = true;
              //处理图书丢失操作
              try
               {
                   isAutoSubmit= con.getAutoCommit();
                   con.setAutoCommit(false);
                   //应付金额
                   double money = 0;
                   if( payMoney > 0 ){
                       money = getLostAndOverDateFee( con,bookbarno, payMoney , processingFees );
                   } else {
                       money = getLostFee( con,bookbarno,rate,processingFees);
                   }
                   Timestamp loandate = DateUtil.changeTimestamp(loan_time);
                   Timestamp returndate2 = DateUtil.changeTimestamp(return_time);
    		       String sql1 = "DELETE FROM loan_work  WHERE barcode = '" + sqlText(bookbarno) +"'";
                   //修改图书状态 丢失
    		       String sql2 = "UPDATE holding SET state = 4 WHERE barcode = '" + sqlText(bookbarno) + "'";
   		       xmlString = DbUtil.batchDML(con,sql1+"]]"+sql2);
   		       if(xmlString.matches("-1")) {
   		    	   String tmpSql = sql1+"]]"+sql2;
   		    	   System.out.println("丢失操作失败："+tmpSql);
   		       } else {
   		    	   LogForCirUtil.logCirSql(sql1);
   		    	   LogForCirUtil.logCirSql(sql2);
   		       }
                   String local_log = getUserDefaultWorkSite();
                   if (local_log == null || local_log.trim().equals("")) {
                       	local_log = getCurLocal(con, bookbarno);
                   }
                   writeLog(con, "30004", sLibCode, sRegMan, "", "",
                       rdbarno, bookbarno, local_log);
                   addMsg("510", "图书条码号[" + bookbarno + "]丢失处理成功！");
                   //针对丢失超期时，计算积分
                   try{
                	   boolean isUseScores = ScoreUtil.isUseScores(con, rdbarno, bookbarno);
                	   if(isUseScores){
		                   //查询积分扣分设置
		                   String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores," 
		                	   +"overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days," 
		                	   +"is_zero_delay_freezing from p_integral where libcode = '" + rdlib + "'";
		                   String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
		                   loanScoresStr = loanScoresStr.trim();
		                   String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
		                   int overdueScores = 0;
		                   int overdueLimitScores = 0;
		                   int freezeDays = 0;
		                   int overdueScoresType = 0;//扣分方式：0：按倍数扣分 1：按每条扣分
		                   int overdueCopyScores = 0;//按每条扣分
		                   int overdue_max_scores=0;//每人超期最高扣分
		                   int is_overdue_freeze=0;//是否超期冻结
		                   int overdue_freeze_days=0;//按天数计算时，每天冻结天数
		         	       int overdue_copy_freeze_days=0;//按本计算时，每本冻结天数
		         	       int overdue_max_freeze_days=0;//每人超期最高冻结天数
		         	       int overdue_limit_freeze_days=0;//按日期循环周期累计超期最多冻结天数
		         	       int is_zero_delay_freezing = 0;//为1时只在积分不大于0时超期冻结
		                   if(integralArray.length == 12) {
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
			            		   overdue_max_scores = Integer.parseInt(integralArray[5]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   is_overdue_freeze = Integer.parseInt(integralArray[6]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_freeze_days = Integer.parseInt(integralArray[7]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_copy_freeze_days = Integer.parseInt(integralArray[8]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_max_freeze_days = Integer.parseInt(integralArray[9]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   overdue_limit_freeze_days = Integer.parseInt(integralArray[10]);
		            		   } catch (Exception e) {}
		            		   try {
			            		   is_zero_delay_freezing = Integer.parseInt(integralArray[11]);
		            		   } catch (Exception e) {}
		                   }
		
		                   //检查是否存在超期记录
		                   String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode = '" + sqlText(bookbarno) + "'");
		                   int overdate = getOverDate(con, orglib, loandate, returndate2);
		                   System.out.println("getOverDate10:" + overdate);
		                   if(overdate>0) {
		                	   if(overdueScoresType == 0) {
		                		   overdueScores = Math.abs(overdueScores) * overdate;
		                	   } else {
		                		   if(overdate > 0) {
		                			   overdueScores = overdueCopyScores;
		                		   }
		                	   }
		                	   if(overdueScoresType == 0) {
		                		   if(overdueScores > overdue_max_scores && overdue_max_scores > 0) {
		                			   overdueScores = overdue_max_scores;
		                		   }
		                	   }
		                	   //检查读者当日累计超期扣分是否已达极限
		                	   overdueLimitScores = Math.abs(overdueLimitScores);
		                	   Timestamp now = DateUtil.getCurrentCNTimestamp();
		                	   String today = DateUtil.formatDate(now);
		                	   String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '" + today +"'"
		                				   +" and rdid = '" + rdbarno + "'";
		                	   boolean isPass = true;
		                	   String sumScores = DbUtil.sqlSELECT(con, sumSql);
		                	   sumScores = sumScores.trim();
		                	   int totalScores = 0;
		                	   try {
	                			   totalScores = Integer.parseInt(sumScores);
	                			   totalScores = Math.abs(totalScores);
	                			   if(totalScores >= overdueLimitScores && overdueLimitScores!=0) {//判断极限分,为0时无极限分
	                				   isPass = false;
	                			   }
		                	   } catch (Exception e) {}
		                	   if(overdueScores > 0 && isPass) {
		                		   //如果超出极限分, 计算能扣的分数
		                		   if(overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores) {//能否超极限分，为0时无极限分
		                			   overdueScores = overdueLimitScores - totalScores;
		                		   }
		                		   //查到当前读者的总分
		   	                	   String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		   	                	   int rdscore = 0;
		   	                	   try {
		   	                		   rdscore = Integer.parseInt(rdscoreStr);
		   	                	   } catch (Exception e) {}
		   	                	   if(rdscore < overdueScores) {
		   	                		   overdueScores = rdscore;
		   	                	   }
		                		   if(rdscore > 0){
		                			   //修改读者的当前分数
		                			   String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + overdueScores +" where rdid = '" + rdbarno +"'");
		                			   if(!retStr3.equals("-1")){
		                      				LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + overdueScores +" where rdid = '" + rdbarno +"'");
		                      				String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
		                      				String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ("
		           							    +"'" + us.getLibcode() + "', '" + rdbarno + "','" + sqlText(rdname) + "', 1, '112'"
		        						        +", 0, " + (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分：" + (-overdueScores) + "','" + sqlText(bookbarno) + "')";
		      		          				DbUtil.sqlDML(con, insertLogSql);
		      		          				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		                			   addMsg("JF", "借书超期扣分:" + overdueScores + "分");
		                				
		                				if(overdueScores == rdscore && freezeDays > 0) {
		                					//如果扣分正好为当前分值,积分为0时按设置冻结
		                					String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
		                					String count = DbUtil.sqlSELECT(con, countSql);
		             						count = count.trim();
		             						if(count.equals("0")) {
		             							DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")" );
		             							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
		             						}
		             						else {
		             							String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		             							freezeEndDayStr = freezeEndDayStr.trim();
		             							Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		             							String todayStr = DateUtil.formatDate(todayTime);
		             							if(freezeEndDayStr.length() != 0)
		             							{
		             								int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
		             								if(isOverDate<=0)
		             								{
		             									DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " +  freezeDays + " where rdid = '" + rdbarno + "'");
		             									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " +  freezeDays + " where rdid = '" + rdbarno + "'"));
		             								}
		             								else
		             								{
		             									DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'");
		             									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'"));
		             								}
		             							}
		             						}
		             						String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		             						addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为" + freezeEndDayStr);
		                				}
		                			}
		                		}
		                	   }	
		                	   if(is_overdue_freeze==1)//借书超期冻结
		           				{
		           					 boolean isdelay=true;
		           					 if(is_zero_delay_freezing==1)//积分大于0时不冻结
		           					 {
		           						 //查询读者当前分值
		           						 String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		           	                	 int rdscore = 0;
		           	                	 try {
		           	                		 rdscore = Integer.parseInt(rdscoreStr);
		           	                	 } catch (Exception e) {}
		           	                	if(rdscore>0)
		           	                	{
		           	                		isdelay=false;
		           	                	}
		           					 }
		           					if(isdelay)
		           					{
		           						 //超期的本(天)数*每本(天)冻结天数
		           						int delay=0;
		           						if(overdueScoresType == 0) {
			           						delay=overdue_freeze_days* overdate;
			           						if(delay>0 && overdue_max_freeze_days>0) {//每人超期最高冻结天数
			           							if(delay>overdue_max_freeze_days){
			           								delay = overdue_max_freeze_days;
			           							}
			           						}
		           						} else {
		           							delay=overdue_copy_freeze_days;//按本计算时，每本冻结天数
		           						}
		           						if(delay>0 && overdue_limit_freeze_days>0) {//按日期循环周期累计超期最多冻结天数
		           							//检查读者当日累积超期冻结天数是否已达极限
		           							String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '" + today +"'"
			                						   + " and rdid = '" + rdbarno + "'");
		           							int totalFreezedays = 0;
		           							
	           								try {
		           								if(totalFreezedaysStr.trim().equals("")) {
		           									totalFreezedaysStr = "0";
		           								}
		           								totalFreezedays = Integer.parseInt(totalFreezedaysStr);
		           								if(totalFreezedays>=overdue_limit_freeze_days) {//已注册的冻结期与要加的期超出极限期
		           									delay=0;
		           								} else if(totalFreezedays+delay>overdue_limit_freeze_days) {
		           									delay=overdue_limit_freeze_days-totalFreezedays;
		           								}
		           							} catch (Exception e) {}
		           							
		           						}
		           					//是否需要冻结判断
		           						if(delay>0)
		           						{
		           							//读者的冻结处理开始
		      	         		     		String freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		      	         		     		freezeEndDayStr = freezeEndDayStr.trim();
		      	         		     		Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
		      	         		     		String todayStr = DateUtil.formatDate(todayTime);
		      	         		     		if(freezeEndDayStr.length() != 0)
		      	         		     		{
		      	         		     			int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
		      	         		     			
		      	         		     			if(isOverDate<=0) //日期没有过
		      	         		     			{
		      	         		     				DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " +  delay + " where rdid = '" + rdbarno + "'");
		      	         		     				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " +  delay + " where rdid = '" + rdbarno + "'"));
		      	         		     			}
		      	         		     			else //日期过
		      	         		     			{
		      	         		     				DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " +  delay+ " where rdid = '" + rdbarno + "'");
		      	         		     				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " +  delay + " where rdid = '" + rdbarno + "'"));
		      	         		     			}
		      	         		     		}
		      	         		     		else //并没有被冻结
		      	         		     		{
		      	         		     			DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay+ ")" );
		      	         		     			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay +")"));
		      	         		     		}
		      		     					String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "',"+delay+", SYSDATE)";
		      		     					DbUtil.sqlDML(con, tmpsql);
		      		     					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql));
		      	         		     		freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno +"'");
		      	         		     		addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr);
		           						}
		           					}
		           				}
		                   }


		                   //丢失扣分
		                   integralSql = "select lost_scores from p_integral where libcode = '" + rdlib + "'";
		                   String lostScoresStr = DbUtil.sqlSELECT(con, integralSql);
		                   lostScoresStr = lostScoresStr.trim();
		                   int lostScores = Integer.parseInt(lostScoresStr);
		                   lostScores = Math.abs(lostScores);
		                   //查到当前读者的总分
		                   String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
		                   int rdscore = 0;
		                   try {
		                	   rdscore = Integer.parseInt(rdscoreStr);
		                   } catch (Exception e) {}
		                   if(rdscore < lostScores) {
		                	   lostScores = rdscore;
		                   }
		                   if(lostScores > 0 && rdscore >0){
		                	   String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - " + lostScores +" where rdid = '" + rdbarno +"'");
		      				   if(!retStr3.equals("-1")){
		      						LogForCirUtil.logCirSql("update reader set rdscore = rdscore - " + lostScores +" where rdid = '" + rdbarno +"'");
		      							String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
		      							String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ("
		      							    +"'" + us.getLibcode() + "', '" + rdbarno + "','" + sqlText(rdname) + "', 1, '113'"
		      						        +", 0, " + (-lostScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','丢书扣分，积分：" + (-lostScores) + "','" + sqlText(bookbarno) + "')";
		      		          				DbUtil.sqlDML(con, insertLogSql);
		      		          				LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
		      		          			if(lostScores==rdscore && freezeDays>0) {
		      		          				//如果扣分正好为当前分值,积分为0时按设置冻结
		      		          				String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
		      		          				String count = DbUtil.sqlSELECT(con, countSql);
		         		          				count = count.trim();
		         		          				if(count.equals("0")) {
		         		          					DbUtil.sqlDML(con,"insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")" );
		         		          					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + freezeDays + ")"));
		         		          				}
		         		          				else {
		         		          					DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'");
		         		          					LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " +  freezeDays + " where rdid = '" + rdbarno + "'"));
		         		          				}
		      		          			}
		      		          		}
		                	   			addMsg("JF", "丢书扣分:" + lostScores + "分");
		      		          		
		                   }
		                   }
		               } catch ( Exception e){

		               }
		               con.commit();
                   } catch ( SQLException sqle ) {
                       System.out.println( "丢书操作失败，sqle=" + sqle );
                       try{
               	       	con.rollback();
                       }catch(SQLException sqle1){
                           System.out.println("丢书操作失败，回滚失败："+sqle1);
                       }
             } catch (Exception e) {
                       System.out.println( "丢书操作失败，e=" + e );
                       try{
               	       	con.rollback();
                       }catch(SQLException sqle ){
                           System.out.println("丢书操作失败，回滚失败："+e);
                       }
             } finally {
            	 try{
             	  		con.setAutoCommit(isAutoSubmit);
                	  	if (s != null) {
         			      s.close();
         		        }
            	 }catch(Exception e ){
                     System.out.println("丢书操处理的时候，重置提交状态失败："+e);
            	 }
             }
          }
        }
          else
          {
        	 addMsg("303", "条码[" + bookbarno + "]无对应外借记录!");
          }
      } catch ( SQLException sqe) {
         addMsg("309", "查询失败， 因为 : " + sqe.toString());
      } finally {
         try {
           if (res != null) res.close();
           if (s != null) s.close();
         } catch (Exception e) {
           e.printStackTrace();
         }
       }
    }

    message = wrapMsg(con,rdbarno);

    book =getBookInfo(con, bookbarno);
    int pay = 1;

    if( getReaderMoney(con,rdbarno) >= 0 ) pay = 0;

    reader = getReaderInfo(con, rdbarno);
    loanlist = getLoanList(con,rdbarno);

    xmlString = wrapReturn( 0, message , reader , book , loanlist ,"barcode", 4 , pay);
	 return xmlString;
	}

	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns 100 names indexed by statetype, each starting as the unknown-state text. A statetype
	 * outside 0-99 throws an exception that is not caught here. On a query failure the rows read
	 * so far are kept.
	 */
	public String[] getAllHoldStateType(Connection con) {
		
		//初始化100个保留状态
		String strState[] = new String[100]; //0-99类型状态
		for(int i=0;i<100; i++)
		{
			strState[i] = "未知状态";
			
		}
		
		Statement s = null;
		ResultSet res = null;
		
		try {
			s = con.createStatement();
			String sql = "select statetype,statename from p_holdstate";
			res = s.executeQuery(sql);
			while (res.next()) {
				//对应类型代码名称
				strState[res.getInt("statetype")] = res.getString("statename");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
				res = null;
				s = null;
			}
		}
		 
		return  strState;
	}
	
	/**
	 * Same layout as the hold states, keyed by the type column of p_rdstate and limited to 0-99.
	 */
	public String[] getAllReaderStateType(Connection con) {
		
		//初始化100个读者状态
		String strState[] = new String[100]; //0-99类型状态
		for(int i=0;i<100; i++)
		{
			strState[i] = "未知状态";
			
		}
		
		Statement s = null;
		ResultSet res = null;
		
		try {
			s = con.createStatement();
			String sql = "select type,statename from p_rdstate";
			res = s.executeQuery(sql);
			while (res.next()) {
				//对应类型代码名称
				strState[res.getInt("type")] = res.getString("statename");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
				res = null;
				s = null;
			}
		}
		 
		return  strState;
	}
	
	//检查图书是否可以"遗失"，如果不允许，不能继续处理
	public boolean isAllowLost(Connection conn,String strBook,String libcode){
		//图书原属类型
		//1是可以遗失，0是不允许
		String isAllowLostSql="select islost,libcode from p_libcode where libcode=(select orglib from holding where barcode='"+escapeSqlLiteral(strBook)+"')";
		boolean isAllowLost=false;
		try {
			String strRet=DbUtil.sqlSELECT(conn, isAllowLostSql);
			String[] arrRet=strRet.split("]]");
			
			//判断是否相应操作
			if(arrRet[0].trim().equals("1")||arrRet[1].trim().equals(libcode)){
				isAllowLost=true;
			}
			
		} catch (Exception e) {
			
		}

		return isAllowLost;
	}

	/**
	 * Passes isAttach as false, so the overdue fee is included unless losefeetype is 1.
	 */
	public double getLostFee(Connection con, String barcode,double rate,double processingFees) {
		return getLostFee(con, barcode,rate,processingFees, false);
	}

	public double getLostFee(Connection con, String barcode,double rate,double processingFees, boolean isAttach) {
		double money = 0.0;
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
		
		double singleprice = 0;
		double totalprice = 0;

		String temp_rdtype = "";
		boolean ret = true;
		Statement s = null;
		ResultSet res = null;
		String title="";
	
		try {
			s = con.createStatement();

			//转换时间格式
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Get RdID, loandate and returndate from Loan table
			String sql = "SELECT l.rdid,l.loandate , CASE WHEN l.returndate IS NULL THEN SYSDATE ELSE l.returndate end returndate,b.title FROM loan_work l,holding h,biblios b WHERE l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.barcode = '"	+ escapeSqlLiteral(barcode) + "'";
			// An unreturned loan takes SYSDATE as its return date, so the overdue fee runs up to
			// the query time.
			res = s.executeQuery(sql);
			if (res.next()) {
				
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate = res.getTimestamp("loandate");
				loan_time=df.format(loandate);
				return_time=df.format(returndate);
				title=res.getString("title");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]的外借记录没有找到!");
				// With no loan row only the processing fee is returned, and nothing is written to
				// the fee log.
				return money+processingFees;
			}

			// Get Rdtype, Rdlib, Rdlibtype from Reader table
			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '" + escapeSqlLiteral(rdid) + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			} else {
				addMsg("401", "读者证号[" + rdid + "]没有找到!");
				ret = false;
			}

			// Get Cirtype, Orglib, Orglocal from Holding table
			sql = "SELECT cirtype,orglib,orglocal,singleprice,totalprice FROM holding WHERE barcode = '" + escapeSqlLiteral(barcode)
					+ "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
				singleprice = getUtil.getDouble(res,"singleprice");
				totalprice = getUtil.getDouble(res,"totalprice");
			} else {
				addMsg("401", "图书条码[" + barcode + "]没有找到!");
				ret = false;
			}

			// A missing reader or holding skips every fee and log entry, but processingFees is
			// still added to the result below.
			if (ret) {
				// 获取当前读者借阅规则
				temp_rdtype = rdlibtype;

				// The reader's own type picks the rule only when the copy belongs to the reader's
				// library; otherwise the library-level type is used.
				if (orglib.equals(rdlib)) {
					temp_rdtype = rdtype;
				}

				circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);

				if (tempItem != null) {
					double lostfee=0;
					double overfee=0;
					// losefeetype 1 charges the lost fee alone. Any other value also adds the
					// overdue fee unless isAttach is set.
					if(tempItem.lrItem.losefeetype==1){
						lostfee = calcLostFee(con, tempItem, singleprice, totalprice,rate);
						money = lostfee;
					}
					else{
						lostfee = calcLostFee(con, tempItem, singleprice, totalprice,rate);
						//计滞纳金
						overfee=0;
						if(!isAttach)
						{
							overfee = calcReturnFee(con, tempItem, loandate, returndate,rdid);
						}
						money=lostfee + overfee;
					
					}
					
					// Entries are written in the order processing (206), lost (203), overdue
					// (201), and only for amounts above zero.
					if(processingFees>0){
						//图书丢失加工费
						Account.addCirFinLogTitle(con, rdid, Account.PROCESSING_FEE,processingFees, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30016", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(processingFees));
						addMsg("fin", "图书丢失加工费金额:"+Arith.round(processingFees,2));		
					}
						
					if(lostfee>0){
						//记录图书丢失应赔付金额
						Account.addCirFinLogTitle(con, rdid, Account.LOST, lostfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30012", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(lostfee));
						addMsg("fin", "应该丢失赔付金额:"+Arith.round(lostfee,2));
					}
					
					
					if(overfee>0){
						//记录图书丢失滞纳金
						Account.addCirFinLogTitle(con, rdid, Account.OVERDATE, overfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30010", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(overfee));
						addMsg("fin", "滞纳金:"+Arith.round(overfee,2));	
					}
					
				}
			}

			money=money+processingFees;
			
		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			// A query failure returns 0 even if some fee entries were already written above.
			money = 0;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e1) {
			}
		}

		return money;
	}


	
	//开放重新获取丢失价格
	public double getLostAndOverDateFee(Connection con, String barcode,double money,double processingFees) {
		// Passes isAttach as false, so the overdue fee is included unless losefeetype is 1.
		return getLostAndOverDateFee(con, barcode, money, processingFees,false);
	}
	
	/**
	 * money is taken as the lost fee already decided and is not recalculated. Example: money 30,
	 * processingFees 5 and an overdue fee of 2.5 return 37.5, with log entries of 5, 30 and 2.5.
	 * With losefeetype 1 the same inputs return 35.
	 */
	public double getLostAndOverDateFee(Connection con, String barcode,double money,double processingFees, boolean isAttach) {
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
		Statement s = null;
		ResultSet res = null;
		String title="";
	
		try {
			s = con.createStatement();

			// Get RdID, loandate and returndate from Loan table
			String sql = "SELECT l.rdid,l.loandate , CASE WHEN l.returndate IS NULL THEN SYSDATE ELSE l.returndate end returndate,b.title FROM loan_work l,holding h,biblios b WHERE l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.barcode = '"	+ escapeSqlLiteral(barcode) + "'";
			// An unreturned loan takes SYSDATE as its return date, so the overdue fee runs up to
			// the query time.
			res = s.executeQuery(sql);
			if (res.next()) {
				
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate = res.getTimestamp("loandate");
			
				title=res.getString("title");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]的外借记录没有找到!");
				// Unlike getLostFee, a missing loan row returns money without adding
				// processingFees.
				return money;
			}

			// Get Rdtype, Rdlib, Rdlibtype from Reader table
			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '" + escapeSqlLiteral(rdid) + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			} else {
				addMsg("401", "读者[" + rdid + "]没有找到!");
				ret = false;
			}

			// Get Cirtype, Orglib, Orglocal from Holding table
			sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = '" + escapeSqlLiteral(barcode)
					+ "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}

			if (ret) {
				// 获取当前读者借阅规则
				temp_rdtype = rdlibtype;

				if (orglib.equals(rdlib)) {
					temp_rdtype = rdtype;
				}

				circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);

				if (tempItem != null) {
					double lostfee=money;
					double overfee=0;
					// Only losefeetype values other than 1 add an overdue fee, and only when
					// isAttach is false.
					if(tempItem.lrItem.losefeetype!=1){
						//计滞纳金
						overfee=0;
						if(!isAttach)
						{
							overfee = calcReturnFee(con, tempItem, loandate, returndate,rdid);
						}
						money=lostfee + overfee;
					}
					
					if(processingFees>0){
						//图书丢失加工费
						Account.addCirFinLogTitle(con, rdid, Account.PROCESSING_FEE,processingFees, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30016", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(processingFees));
						addMsg("fin", "图书丢失加工费金额:"+Arith.round(processingFees,2));		
					}
						
					if(lostfee>0){
						//记录图书丢失应赔付金额
						Account.addCirFinLogTitle(con, rdid, Account.LOST, lostfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30012", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(lostfee));
						addMsg("fin", "应该丢失赔付金额:"+Arith.round(lostfee,2));
					}
					
					
					if(overfee>0){
						//记录图书丢失滞纳金
						Account.addCirFinLogTitle(con, rdid, Account.OVERDATE, overfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30010", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(overfee));
						addMsg("fin", "滞纳金:"+Arith.round(overfee,2));	
					}
					
				}
			}

			money=money+processingFees;
			
		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			money = 0;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e1) {
			}
		}

		return money;
	}

	/**
	 * Returns the rule's loserate, 1 when the loan, reader, holding or rule is missing, and 0 on a
	 * query failure.
	 */
	double getLostRate(Connection con, String barcode)
	{
		double loserate = 1;
		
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
		
		double singleprice = 0;
		double totalprice = 0;

		String temp_rdtype = "";
		boolean ret = true;
		Statement s = null;
		ResultSet res = null;
		
		try {
			s = con.createStatement();

			// Get RdID, loandate and returndate from Loan table
			String sql = "SELECT rdid,loandate , returndate FROM loan_work WHERE barcode = '"	+ escapeSqlLiteral(barcode) + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate = res.getTimestamp("loandate");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]的外借记录没有找到!");
				return loserate;
			}

			// Get Rdtype, Rdlib, Rdlibtype from Reader table
			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '" + escapeSqlLiteral(rdid) + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			} else {
				addMsg("401", "读者[" + rdid + "]没有找到!");
				ret = false;
			}

			// Get Cirtype, Orglib, Orglocal from Holding table
			sql = "SELECT cirtype,orglib,orglocal,singleprice,totalprice FROM holding WHERE barcode = '" + escapeSqlLiteral(barcode)
					+ "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
				singleprice = getUtil.getDouble(res,"singleprice");
				totalprice = getUtil.getDouble(res,"totalprice");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}

			if (!ret) return loserate;

			// 获取当前读者借阅规则
			temp_rdtype = rdlibtype;

			if (orglib.equals(rdlib)) {
				temp_rdtype = rdtype;
			}

			circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);

			if (tempItem != null)
			{
				loserate = tempItem.lrItem.loserate;
			}
			
		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			loserate = 0;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e1) {
			}
		}

		return loserate;
	}

	/**
	 * Looks up the loan record, the reader and the holding for a barcode and
	 * returns the lost rate (index 0) and the processing fees (index 1) from
	 * the matching circulation rule.
	 */
	double[] getLostRateAndProcessingFees(Connection con, String barcode){
		// Default of full price rate and no fee, returned unchanged when the loan, reader, holding
		// or rule is not found.
		double[] rate = new double[2];
		rate[0] = 1.0;
		rate[1] = 0.0;
		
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
		double singleprice = 0.0;
		double totalprice = 0.0;
		
		String temp_rdtype = "";

		boolean ret = true;

		PreparedStatement s      = null;
		ResultSet res            = null;
		String sql               = "";

		try {
			sql =
				"SELECT rdid,loandate , returndate FROM loan_work WHERE barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			
			if (res.next()) {
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate   = res.getTimestamp("loandate");
			}
			else{
				this.addMsg("401", "图书条码号["+barcode+"]的外借记录没有找到!");
				return rate;
			}
			// Close before reuse, because the finally block only closes the last statement and
			// result set.
			res.close();
			s.close();
			
			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				rdtype    = getUtil.getString(res, "rdtype");
				rdlib     = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			}
			else{
				this.addMsg("401", "读者["+rdid+"]没有找到!");
				ret = false;
			}		
			res.close();
			s.close();
			
			sql =  "SELECT cirtype,orglib,orglocal,singleprice,totalprice FROM holding "
				+ "WHERE barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();

			if (res.next()) {			
				cirtype     = getUtil.getString(res,"cirtype");
				orglib      = getUtil.getString(res,"orglib");
				orglocal    = getUtil.getString(res,"orglocal");
				singleprice = getUtil.getDouble(res,"singleprice");
				totalprice  = getUtil.getDouble(res,"totalprice");
			}
			else{
				this.addMsg("401", "图书条码号["+barcode+"]没有找到!");
				ret = false;
			}

			// Both reader and holding are looked up first so that a message is recorded for each
			// one missing.
			if (ret == false) {
				return rate;
			}
			
			temp_rdtype = rdlibtype;
			
			// the reader's own type applies when the item belongs to the reader's library
			if(orglib.equals(rdlib)){
				temp_rdtype = rdtype;
			}			
			
			circRuleItem tempItem = this.getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
			if(tempItem == null)
				return rate;

			rate[0] = tempItem.lrItem.loserate;
			rate[1] = tempItem.lrItem.processing_fees;

			return rate;

		} catch (SQLException sqe) {
			this.addMsg("309", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			// On a query error the rate becomes 0, so the lost fee works out to 0 rather than the
			// full price.
			rate[0] = 0;
			return rate;
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
	}


	double calcLostFee(
		Connection con,
		circRuleItem cRI,
		double singleprice,
		double totalprice,
		double rate) {
		double money = 0.0;
		double price = 0.0;

		// Losetype 1 charges on the total price, anything else on the single price; for example, a
		// price of 40 at rate 1.5 gives 60.
		if (cRI.lrItem.losetype == 1)
			price = totalprice;
		else
			price = singleprice;

		money = price * rate;
		return money;
	}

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
                                        String returnLibcodeLocal = us.getReturnLocalMap().get(orglib);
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
                                        String opretsite = StringEscapeUtils.escapeSql(us.getOpretsite());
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
                                        String returnLibcodeLocal = us.getReturnLocalMap().get(orglib);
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
                                        String returnLibcodeLocal = us.getReturnLocalMap().get(orglib);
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
                                                String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));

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

                                    Account.addCirFinLogTitle(con, rdbarno, Account.OVERDATE, overmoney, sRegMan, sLibCode, bookbarno, "", 0,
                                            loandate, returndate, title);
                                    writeLog(con, "30010", sLibCode, sRegMan, "", "", rdbarno, bookbarno, String.valueOf(overmoney));
                                }

                                if (damagemoney > 0) {
                                    addMsg("fin", "图书损坏赔付金额:" + Arith.round(damagemoney,2));
                                    Account.addCirFinLogTitle(con, rdbarno, Account.DAMAGE, damagemoney, sRegMan, sLibCode, bookbarno, "", 0,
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
                                                        String rdname = sqlText(DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'"));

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
                                int distRet = resutil.autoDist(con, sLibCode, bookbarno);
                                if (distRet == 0 || distRet == resUtil.STATE_CANCEL_RETURN) { //无法分配处理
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

	/**
	 * Returns true only for a non-empty barcode that isBookReturnable accepts. A null or empty
	 * barcode returns false without touching the connection.
	 */
	public boolean needShowDamageBookInfo(Connection con,String bookbarno) {
		if (bookbarno != null && bookbarno.length() > 0) {
			if(isBookReturnable(con,bookbarno)){				
			}else{
				return false;
			}			
		} else {
			return false;
		}
		return true;
	}	

	/**
	 * 显示损坏图书信息
	 * @param bookbarno 册条码号
	 * @return xmlString 页面信息
	 */
	public String showDamageBookInfo(Connection con, String bookbarno) {
		String rdbarno = "";
		String xmlString = "";
		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";
		// vMsg belongs to the instance, so clearing it keeps messages from an earlier call out of
		// this reply.
		vMsg.clear();
		boolean readerExist = false;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			isBookReturnable(con, bookbarno);
			getReturnFee(con, bookbarno);
			String sql = "select rdid , barcode from loan_work where barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);
			res = s.executeQuery();
			// Only a missing loan_work row adds message 303. A found row adds nothing.
			if (!res.next()) {
				addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
			}
		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception ee) {
			}
		}
		message = wrapMsg();
		book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode",5,0);
		return xmlString;
	}
	
	public boolean needShowLostBookInfo(Connection con,String bookbarno){
		if (bookbarno != null && bookbarno.length() > 0) {
			if(isBookReturnable(con,bookbarno)){				
			}else{
				return false;
			}			
		} else {
			return false;
		}
		return true;		
	}

	public String showLostBookInfo(Connection con, String bookbarno) {
		String rdbarno = "";
		String xmlString = "";
		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";
		vMsg.clear();
		double[] rate = getLostRateAndProcessingFees(con, bookbarno);// 获取赔款比率和手续费
		double lostRate = 0;

		// An empty array leaves the lost rate at 0.
		if (rate.length > 0)
			lostRate = rate[0];
		message = wrapMsg();
		book = getBookInfo(con, bookbarno);
		xmlString = wrapLostReturn(0, message, reader, book, loanlist, "barcode",4,0,lostRate);
		// Only a positive fee is added, inserted before every closing RETURN tag.
		if (rate[1] > 0) {
			xmlString = xmlString.replace("</RETURN>",
					"<PROCESSING_FEES>" + rate[1] + "</PROCESSING_FEES></RETURN>");
		}
		return xmlString;
	}


	public String CloseReturnBook(Connection con, String bookbarno, String returndate) {
		String rdbarno = ""; // 借阅证号
		String xmlString = "";

		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";

		if (bookbarno.length() == 0) {
			xmlString = wrapReturn(0, "", "", "", "", "barcode", 6,
					0, returndate);
			return xmlString;
		}

		// 转义单引号后用于拼接SQL
		String sqlBarcode = bookbarno.replace("'", "''");

		vMsg.clear();
		Statement s = null;
		ResultSet res = null;
		boolean readerExist = false;
		
		try {
			boolean ret = isBookReturnable(con, bookbarno); // 是否为借出图书
			s = con.createStatement();
			String sql = "select rdid , barcode from loan_work where barcode = '" + sqlBarcode + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdbarno = getUtil.getString(res, "rdid"); // 借阅证号
				readerExist = true;
			}

			if (readerExist) {
				String orglib = DbUtil.sqlSELECT(con, "select orglib from holding where barcode='" + sqlBarcode + "'");		// 图书的编目馆
				String orglocal = DbUtil.sqlSELECT(con, "select orglocal from holding where barcode='" + sqlBarcode + "'");	// 图书的编目分馆
				String rdlib = getRdlib(con, rdbarno);			// 借书证所属馆
				
				if (ret) { 
					// 图书的借出状态正常
					boolean isAutoSubmit = true;
					try {
						isAutoSubmit = con.getAutoCommit();
						con.setAutoCommit(false); 
						Timestamp loandate, returndate2, validdate;
						loandate = new Timestamp(System.currentTimeMillis());
						returndate2 = new Timestamp(System.currentTimeMillis());
						validdate = new Timestamp(System.currentTimeMillis());
						String title = "";
						sql = "select l.loandate,l.returndate,b.title from loan_work l,holding h,biblios b "
								+ "where l.barcode=h.barcode and h.bookrecno=b.bookrecno and l.rdid='" + rdbarno
								+ "' and l.barcode='" + sqlBarcode + "'";
						res = s.executeQuery(sql);
						if (res.next()) {
							loandate = res.getTimestamp("loandate");
							returndate2 = res.getTimestamp("returndate");
							title = res.getString("title");
						}
						loan_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loandate);
						return_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(returndate2);
						
						// 图书超过还期的罚款
						double money = getReturnFee(con, bookbarno, returndate);
						if (money > 0) {
							addMsg("fin", "应该支付费用" + Arith.round(money, 2));
							Account.addCirFinLogTitle(con, rdbarno, Account.OVERDATE, money, sRegMan, sLibCode, bookbarno, "",
									0, loandate, returndate2, title);
							writeLog(con, "30010", sLibCode, sRegMan, "", "", rdbarno, bookbarno, String
									.valueOf(money));
						}

						String sql1 = "DELETE FROM loan_work  WHERE barcode = '" + sqlBarcode + "'";
						String sql2;
						
						// 还书后恢复在馆状态，同时确定图书的当前位置
						if (m_iOther == 1) {// 外借
							if (us.getOutterlibreturnlocalway() == 0) {
								// 还到默认分馆
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";// 2在馆
								if (userDefaultSite == null) {
									userDefaultSite = "";
								}
								userDefaultSite = userDefaultSite.trim();
								if (userDefaultSite.length() > 0) {
									sql2 = "UPDATE holding SET state = 2"
											+ " ,  curlib=(select libcode from p_local where localcode ='"
											+ userDefaultSite + "')" + ", curlocal = '" + userDefaultSite
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								// 查询外馆还书的指定分馆
								String designatedSite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
								designatedSite = designatedSite.trim();
								if (designatedSite.length() != 0) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ designatedSite + "')" + " , curlocal = '" + designatedSite
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								
								// 跨馆外借交换的时候，还到交换分馆
								String returnLibcodeLocal = us.getReturnLocalMap().get(orglib);
								if (!StringUtils.isBlank(returnLibcodeLocal) && !"".equals(returnLibcodeLocal)) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ returnLibcodeLocal + "')" + " , curlocal = '" + returnLibcodeLocal
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								
							} else if (us.getOutterlibreturnlocalway() == 1) {// 还到默认分馆
								userDefaultSite = userDefaultSite.trim();
								sql2 = "UPDATE holding SET state = 2"
										+ " ,  curlib=(select libcode from p_local where localcode ='"
										+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
										+ " WHERE barcode = '" + sqlBarcode + "'";
							} else if (us.getOutterlibreturnlocalway() == 2) {// 还到当前馆，位置为编目分馆
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode + "' " + " , curlocal = orglocal " + " WHERE barcode = '"
										+ sqlBarcode + "'";
							} else if (us.getOutterlibreturnlocalway() == 3) {// 保留当前位置不变
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
							} else {
								
								// 查询外馆还书的指定分馆
								String designatedSite = getOtherLibraryReturnDesignatedSite(con, sLibCode);
								designatedSite = designatedSite.trim();
								
								String opretsite = StringEscapeUtils.escapeSql(us.getOpretsite());
								String site = "";
								if (opretsite != null && !"".equals(opretsite)) {
									site = opretsite;
								} else if (designatedSite != null && !"".equals(designatedSite)) {
									site = designatedSite;
								} else {
									site = userDefaultSite;
								}
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "' " 
										+ " , curlocal = '" + site + "' " + " WHERE barcode = '" + sqlBarcode + "'";
								
							}
							
						} else if (m_iOther == 2) {// 内部借阅
							if (us.getInnerlibreturnlocalway() == 0) {
								sql2 = "UPDATE holding SET state = 2 ,  curlib = orglib  , curlocal = orglocal " // 还到编目馆和编目分馆
										+ " WHERE barcode = '" + sqlBarcode + "'";
								if (userDefaultSite == null) {
									userDefaultSite = "";
								}
								userDefaultSite = userDefaultSite.trim();
								if (isAutoRegisterSelfLibcode(con, sLibCode) && userDefaultSite.length() != 0) {
									sql2 = "UPDATE holding SET state = 2"
											+ " ,  curlib=(select libcode from p_local where localcode ='"
											+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
											+ " WHERE barcode = '" + sqlBarcode + "'";
								}
								
								// 跨馆外借交换的时候，还到交换分馆
								String returnLibcodeLocal = us.getReturnLocalMap().get(orglib);
								if (!StringUtils.isBlank(returnLibcodeLocal) && !"".equals(returnLibcodeLocal)) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ returnLibcodeLocal + "')" + " , curlocal = '" + returnLibcodeLocal
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}

							} else if (us.getInnerlibreturnlocalway() == 1) { // 还到默认分馆
								userDefaultSite = userDefaultSite.trim();
								sql2 = "UPDATE holding SET state = 2"
										+ " ,  curlib=(select libcode from p_local where localcode ='"
										+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
										+ " WHERE barcode = '" + sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 2) { // 还到当前馆，位置为编目分馆
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode + "' " + " , curlocal = orglocal " + " WHERE barcode = '"
										+ sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 3) { // 保留当前位置不变
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
							} else {
								// 当前馆对编目分馆有在馆图书监护权时还到编目分馆，否则还到默认分馆
								Map<String, Object> ihbolMap = getInHoldByOrglocalListMap(con, sLibCode);
								String site = userDefaultSite; 
								if (ihbolMap.containsKey(orglocal)) {
									site = orglocal;
								}
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "' " 
										+ " , curlocal = '" + site + "' " 
										+ " WHERE barcode = '" + sqlBarcode + "'";
							}
						} else {
							if (us.getInnerlibreturnlocalway() == 0) {
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
								if (userDefaultSite == null) {
									userDefaultSite = "";
								}
								userDefaultSite = userDefaultSite.trim();
								if (isAutoRegisterSelfLibcode(con, sLibCode) && userDefaultSite.length() != 0) {
									sql2 = "UPDATE holding SET "
											+ "curlib=(select libcode from p_local where localcode ='"
											+ userDefaultSite + "'), curlocal='" + userDefaultSite + "', state = 2"
											+ " WHERE barcode = '" + sqlBarcode + "'";
								}
								
								// 跨馆外借交换的时候，还到交换分馆
								String returnLibcodeLocal = us.getReturnLocalMap().get(orglib);
								if (!StringUtils.isBlank(returnLibcodeLocal) && !"".equals(returnLibcodeLocal)) {
									sql2 = "UPDATE holding SET state = 2 ,  curlib=(select libcode from p_local where localcode ='"
											+ returnLibcodeLocal + "')" + " , curlocal = '" + returnLibcodeLocal
											+ "' WHERE barcode = '" + sqlBarcode + "'";
								}
								
							} else if (us.getInnerlibreturnlocalway() == 1) { // 还到默认分馆
								userDefaultSite = userDefaultSite.trim();
								sql2 = "UPDATE holding SET state = 2"
										+ " ,  curlib=(select libcode from p_local where localcode ='"
										+ userDefaultSite + "')" + " , curlocal ='" + userDefaultSite + "'"
										+ " WHERE barcode = '" + sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 2) { // 还到当前馆，位置为编目分馆
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '"
										+ sLibCode + "' " + " , curlocal = orglocal " + " WHERE barcode = '"
										+ sqlBarcode + "'";
							} else if (us.getInnerlibreturnlocalway() == 3) { // 保留当前位置不变
								sql2 = "UPDATE holding SET state = 2 WHERE barcode = '" + sqlBarcode + "'";
							} else {
								// 当前馆对编目分馆有在馆图书监护权时还到编目分馆，否则还到默认分馆
								Map<String, Object> ihbolMap = getInHoldByOrglocalListMap(con, sLibCode);
								String site = userDefaultSite;
								if (ihbolMap.containsKey(orglocal)) {
									site = orglocal;
								}
								sql2 = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "' " 
										+ " , curlocal = '" + site + "' " 
										+ " WHERE barcode = '" + sqlBarcode + "'";
							}
						}// if
						xmlString = DbUtil.batchDML(con, sql1 +"]]"+ sql2);
						LogForCirUtil.logCirSql(sql1) ;
						LogForCirUtil.logCirSql(sql2) ;

						// 插入流通日志
						writeLog(con, "30002", sLibCode, sRegMan, "", "", getReaderSign(con, csSign
								.getReturnState(), rdbarno), rdbarno, bookbarno, getCurLocal(con, bookbarno));
						// 积分处理
						try {
							boolean isUseScores = ScoreUtil.isUseScores(con,rdbarno,bookbarno);
							if(isUseScores) {
								String integralSql = "select overdue_scores, overdue_limit_scores, freeze_days, overdue_scores_type, overdue_copy_scores, return_on_time_scores,overdue_max_scores,is_overdue_freeze,overdue_freeze_days,overdue_copy_freeze_days,overdue_max_freeze_days,overdue_limit_freeze_days,is_zero_delay_freezing from p_integral where libcode = '"
										+ rdlib + "'";
								String loanScoresStr = DbUtil.sqlSELECT(con, integralSql);
								loanScoresStr = loanScoresStr.trim();
								String[] integralArray = StringUtil.getStringArray(loanScoresStr, "]]");
								
								int overdueScores = 0, overdueLimitScores = 0, freezeDays = 0, overdueScoresType = 0, overdueCopyScores = 0, returnOnTimeScores = 0;
								int overdue_max_scores = 0, is_overdue_freeze = 0, overdue_freeze_days = 0, overdue_copy_freeze_days = 0;
								int overdue_max_freeze_days = 0, overdue_limit_freeze_days = 0, is_zero_delay_freezing = 0;
								
								if (integralArray.length == 13) {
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
										returnOnTimeScores = Integer.parseInt(integralArray[5]);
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
								}
								
								Timestamp closeLibraryDate = DateUtil.changeTimestamp(returndate + " 01:00:00");
								int overdate = closeLibraryGetOverDate(con,orglib,loandate,returndate2,closeLibraryDate);
								System.out.println("closeLibraryGetOverDate overdate:" + overdate);
								if (returnOnTimeScores > 0 && overdate <=0) { // 按时还加分
									try {
										String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore + "
												+ returnOnTimeScores + " where rdid = '" + rdbarno + "'"); // 加积分
										if (!retStr3.equals("-1")) {
											LogForCirUtil.logCirSql("update reader set rdscore = rdscore + "
												+ returnOnTimeScores + " where rdid = '" + rdbarno + "'"); 
											String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno + "'");
											String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"
													+ us.getLibcode() + "', '" + rdbarno + "','" + StringUtils.replace(rdname, "'", "''") + "', 1, '115', 0, "
													+ returnOnTimeScores	+ ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','按时还书加分，积分："	+ returnOnTimeScores + "','" + sqlBarcode + "')";
											DbUtil.sqlDML(con, insertLogSql);
											LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
											
											addMsg("JF", "按时还书加分:" + returnOnTimeScores + "分");
										}
									} catch (Exception e) {
										
									}
								}
								
								// 超期扣分, overdate 天数超期
								if (overdate > 0) {
									// 扣分规则：0 = 按天扣分；1 = 按次扣分
									if (overdueScoresType == 0) {
										overdueScores = Math.abs(overdueScores) * overdate;
									} else {
										if (overdate > 0) {
											overdueScores = overdueCopyScores;
										}
									}
									if (overdueScoresType == 0) {
										if (overdueScores > overdue_max_scores && overdue_max_scores > 0) {
											overdueScores = overdue_max_scores;
										}
									}
									
									overdueLimitScores = Math.abs(overdueLimitScores);
									Timestamp now = DateUtil.getCurrentCNTimestamp();
									String today = DateUtil.formatDate(now);
									String sumSql = "select sum(scores) as scores from integral_log where log_type = '112' and to_char(create_time, 'YYYY-MM-DD') = '"
											+ today + "' and rdid = '" + rdbarno + "'";
									boolean isPass = true;
									String sumScores = DbUtil.sqlSELECT(con, sumSql); // 当日已扣积分
									sumScores = sumScores.trim();
									int totalScores = 0;
									try {
										totalScores = Integer.parseInt(sumScores);
										totalScores = Math.abs(totalScores);
										if (totalScores >= overdueLimitScores && overdueLimitScores != 0) { 
											// 已达到当日扣分限额
											isPass = false;
										}
									} catch (Exception e) {
										
									}
									
									if (overdueScores > 0 && isPass) {
										if (overdueLimitScores > 0 && overdueScores + totalScores > overdueLimitScores) {
											overdueScores = overdueLimitScores - totalScores;
										}
										String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno
												+ "'");
										int rdscore = 0;
										try {
											rdscore = Integer.parseInt(rdscoreStr);
										} catch (Exception e) {}
										
										if (rdscore < overdueScores) {
											overdueScores = rdscore; // 积分为0了
										}
										
										if (rdscore > 0) {
											String retStr3 = DbUtil.sqlDML(con, "update reader set rdscore = rdscore - "
													+ overdueScores + " where rdid = '" + rdbarno + "'"); // 扣积分
											if (!retStr3.equals("-1")) {
												LogForCirUtil.logCirSql("update reader set rdscore = rdscore - "
														+ overdueScores + " where rdid = '" + rdbarno + "'"); // 扣积分
												String rdname = DbUtil.sqlSELECT(con, "select rdname from reader where rdid ='" + rdbarno  + "'");
												String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('"
														+ us.getLibcode() + "', '" + rdbarno + "','" + StringUtils.replace(rdname, "'", "''") + "', 1, '112', 0, "
														+ (-overdueScores) + ", SYSDATE, '" + us.getLoginID() + "','" + us.getIP() + "','借书超期扣分，积分："	 + (-overdueScores) + "','" + sqlBarcode + "')";
												DbUtil.sqlDML(con, insertLogSql);
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql)) ;
												
												addMsg("JF", "借书超期扣分:" + overdueScores + "分");
												
												if (overdueScores == rdscore && freezeDays > 0) {
													// 增加读者冻结，先查询是否借证已经在冻结了，已经冻结需在现有的基础上再加，否则就新增一条记录
													String countSql = "select count(*) from reader_freesze_day where rdid = '" + rdbarno + "'";
													String count = DbUtil.sqlSELECT(con, countSql);
													count = count.trim();
													if (count.equals("0")) { // 是否已经冻结，已经冻结需在现有的基础上再加
														DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno
																+ "', SYSDATE + " + freezeDays + ")"); // 冻结
														
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno
																+ "', SYSDATE + " + freezeDays + ")")); // 冻结
													} else {
														String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
																+ rdbarno + "'");
														freezeEndDayStr = freezeEndDayStr.trim();
														Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
														String todayStr=DateUtil.formatDate(todayTime);
														if (freezeEndDayStr.length() != 0) {
															int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
															if (isOverDate <= 0) {
																DbUtil.sqlDML(con,
																		"update reader_freesze_day set freeze_end_day = freeze_end_day + "
																				+ freezeDays + " where rdid = '" + rdbarno + "'"); // 冻结
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + "
																				+ freezeDays + " where rdid = '" + rdbarno + "'")); // 冻结
															} else {
																DbUtil.sqlDML(con,
																		"update reader_freesze_day set freeze_end_day = SYSDATE + "
																				+ freezeDays + " where rdid = '" + rdbarno + "'"); // 冻结
																LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + "
																								+ freezeDays + " where rdid = '" + rdbarno + "'")); // 冻结
															}
														}
													}
													
													String freezeEndDayStr = DbUtil.sqlSELECT(con,
															"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
																	+ rdbarno + "'");
													addMsg("DJ", "读者积分为0，冻结延期:" + freezeDays + "天，冻结终止日期为"
															+ freezeEndDayStr);
												}
											}
										}
									}
									
									if (is_overdue_freeze == 1) {
										boolean isdelay = true; // 是否延期冻结
										if (is_zero_delay_freezing == 1) { // 仅积分为零时延期
											String rdscoreStr = DbUtil.sqlSELECT(con, "select rdscore from reader where rdid ='" + rdbarno + "'");
											int rdscore = 0;
											try {
												rdscore = Integer.parseInt(rdscoreStr);
											} catch (Exception e) {}
											if (rdscore > 0) {
												isdelay = false;
											}
										}
										if (isdelay) {
											int delay = 0;
											if (overdueScoresType == 0) {
												delay = overdue_freeze_days * overdate;
												if (delay > 0 && overdue_max_freeze_days > 0) {
													if (delay > overdue_max_freeze_days) {
														delay = overdue_max_freeze_days;
													}
												}
											} else {
												delay = overdue_copy_freeze_days;
											}
											
											if (delay > 0 && overdue_limit_freeze_days > 0) {
												String totalFreezedaysStr = DbUtil.sqlSELECT(con, "select sum(freeze_days) from action_score_freeze_log where to_char(create_time, 'YYYY-MM-DD') = '"
																+ today + "' and rdid = '" + rdbarno + "'");
												int totalFreezedays = 0;
												try {
													if (totalFreezedaysStr.trim().equals("")) {
														totalFreezedaysStr = "0";
													}
													totalFreezedays = Integer.parseInt(totalFreezedaysStr);
													if (totalFreezedays >= overdue_limit_freeze_days) {
														delay = 0;
													} else {
														if (totalFreezedays + delay > overdue_limit_freeze_days) {
															delay = overdue_limit_freeze_days - totalFreezedays;
														}
													}
												} catch (Exception e) {}
											}

											if (delay > 0) {
												String freezeEndDayStr = DbUtil.sqlSELECT(con, "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
												freezeEndDayStr = freezeEndDayStr.trim();
												Timestamp todayTime = DateUtil.getCurrentCNTimestamp();
												String todayStr=DateUtil.formatDate(todayTime);
												if (freezeEndDayStr.length() != 0) {
													int isOverDate = DateUtil.comparisonDateStr(todayStr,freezeEndDayStr);
													if (isOverDate <= 0) {
														DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'"); // 冻结
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = freeze_end_day + " + delay + " where rdid = '" + rdbarno + "'")); // 冻结
													} else {
														DbUtil.sqlDML(con, "update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'"); // 冻结
														LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("update reader_freesze_day set freeze_end_day = SYSDATE + " + delay + " where rdid = '" + rdbarno + "'")); // 冻结
													}
												} else {
													DbUtil.sqlDML(con, "insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")"); // 冻结
													LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime("insert into reader_freesze_day (rdid, freeze_end_day) values ('" + rdbarno + "', SYSDATE + " + delay + ")")); // 冻结
												}
												
												String tmpsql = "insert into action_score_freeze_log (rdid, freeze_days,create_time) values ('" + rdbarno + "'," + delay + ", SYSDATE)";
												DbUtil.sqlDML(con,tmpsql); // 把记录插入到冻结log表中
												LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(tmpsql)); // 把记录插入到冻结log表中
												
												freezeEndDayStr = DbUtil.sqlSELECT(con,"select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='" + rdbarno + "'");
												addMsg("DJ", "借书超期冻结延期:" + delay + "天，冻结终止日期为" + freezeEndDayStr); 
											}
										}
									}
								}
							}
						} catch (Exception e) {
						
						}
						
						// 插入还书日志
						writeLog(con, "30006", sLibCode, sRegMan, "", "", rdbarno, bookbarno,
								returndate);
						addMsg("610", "图书条码号[" + bookbarno + "]闭馆还书处理成功！");
						resUtil resutil = new resUtil();
						int distRet = resutil.autoDist(con, sLibCode, bookbarno);
						if (distRet == 0 || distRet == resUtil.STATE_CANCEL_RETURN) {
							addMsg("RES", resutil.getLastMsg());
						}
						
						con.commit();			// 提交
					} catch (SQLException sqle) {			// 单独捕获数据库的查询异常
						addMsg("613", "图书条码号[" + bookbarno + "]闭馆还书处理失败！");
						System.out.println("闭馆还书操作失败，sqle=" + sqle);
						try {
							con.rollback();
						} catch (SQLException sqle1) {
							System.out.println("闭馆还书操作失败，回滚失败：" + sqle1);
						}
					} catch (Exception e) {			// 单独捕获其他异常
						addMsg("613", "图书条码号[" + bookbarno + "]闭馆还书处理失败！");
						System.out.println("闭馆还书操作失败，e=" + e);
						try {
							con.rollback();
						} catch (SQLException sqle) {
							System.out.println("闭馆还书操作失败，回滚失败：" + e);
						}
					} finally {
						try {
							con.setAutoCommit(isAutoSubmit);			// 恢复之前的自动提交状态
							if (s != null) {
								s.close();								// 关闭语句
							}
						} catch (Exception e) {
							System.out.println("闭馆还书操处理的时候，重置提交状态失败：" + e);						
						}
					}
				}
				reader = getReaderInfo(con, rdbarno);
				loanlist = getLoanList(con, rdbarno);
			} else {
				addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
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
			} catch (Exception e) {}
		}

		message = wrapMsg(con, rdbarno);
		book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode", 6, 0, returndate);
		return xmlString;

	}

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
                        Account.addCirFinLogReturnTime(con, rdbarno, Account.OVERDATE, money, sRegMan, sLibCode, bookbarno, "", 0, loandate, returndate2, regtime);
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
                    int distRet = resutil.autoDist(con, sLibCode, bookbarno);
                    if (distRet == 0 || distRet == resUtil.STATE_CANCEL_RETURN) {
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
	
	double calcReturnFee(Connection con,circRuleItem cRI,
			Timestamp loandate, Timestamp returndate,String rdate,String rdid){
		double money = 0.0;
		GregorianCalendar gc = new GregorianCalendar();
		setTime2GC(rdate, gc);
		
		//如果规则出自借阅规则
		if(cRI.lrItem.rulestate==1){
			//顺延应还日期
			returndate = delayDate(con,cRI.libcode,returndate);
			
			int overdate=getDaysInRange(returndate,gc.getTime());
				
			//减去期间内的延期日数
			int freeDateNum = 0;
			try{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = format.format(returndate);
				// 单引号转义
				String freeDateNumstr = DbUtil.sqlSELECT(con,"select count(distinct singledate) from delaydate where  libcode = '"+String.valueOf(cRI.libcode).replace("'", "''")+"' and singledate between to_date('"+dateStr+"','YYYY-MM-DD') and to_date('"+String.valueOf(rdate).replace("'", "''")+"','YYYY-MM-DD')");
				if (freeDateNumstr != null && !freeDateNumstr.equals("-1") && !freeDateNumstr.equals("") )
					freeDateNum = Integer.parseInt(freeDateNumstr);
				
			}catch(Exception e){
				freeDateNum=0;
				System.out.println("获取延期日数异常："+e.getMessage());
			}
			overdate = overdate - freeDateNum;
			
			
			//如果超期天数大于允许免交期限
			if(overdate>cRI.lrItem.overfree){
				int rate = 1;
				if(overdate>cRI.lrItem.overrate && cRI.lrItem.overrate>0){
					// 加倍罚款选项：1.超过加倍期部分罚款费率×2  2.全部天数罚款费率×2
					if(cRI.lrItem.doublepaytype==1){
						money =  (cRI.lrItem.overrate*rate*cRI.lrItem.overfee+
								(overdate-cRI.lrItem.overrate)*cRI.lrItem.overfee*2);
					} else {
						rate = 2;
						money = overdate*rate*cRI.lrItem.overfee;
					}
				} else {
					money = overdate*rate*cRI.lrItem.overfee;
				}
			}
			
		//如果规则为租借收费
		} else if(cRI.lrItem.rulestate==2){
			//如果按天收取
			if(cRI.lrItem.renttype==1){
				int overdate = getDaysInRange(loandate,gc.getTime());
				// rentfeetype为9时多计一天
				if(cRI.lrItem.rentfeetype==9) overdate +=1;
				money = overdate*cRI.lrItem.rentfee;
			//按小时收取
			} else {
				int overhours = getHoursInRange(loandate,gc.getTime());
				money = overhours*cRI.lrItem.rentfee;
			}
			
		//如果规则出自时段规则
		} else if(cRI.lrItem.rulestate==3){
			//按时段，每小时费率收取
			if(cRI.lrItem.endtime!=null && cRI.lrItem.starttime!=null){
				int overhours = getHoursInRange(returndate,gc.getTime());
				money = overhours*cRI.lrItem.overfee;
			//按时段，每天费率收取
			} else if(cRI.lrItem.enddate!=null && cRI.lrItem.startdate!=null){
				//顺延应还日期
				returndate = delayDate(con,cRI.libcode,returndate);
				
				int overdate=getDaysInRange(returndate,gc.getTime());
				
				//减去期间内的延期日数
				int freeDateNum = 0;
				try{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					String dateStr = format.format(returndate);
					// 单引号转义
					String freeDateNumstr = DbUtil.sqlSELECT(con,"select count(distinct singledate) from delaydate where  libcode = '"+String.valueOf(cRI.libcode).replace("'", "''")+"' and singledate between to_date('"+dateStr+"','YYYY-MM-DD') and to_date('"+String.valueOf(rdate).replace("'", "''")+"','YYYY-MM-DD')");
					if (freeDateNumstr != null && !freeDateNumstr.equals("-1") && !freeDateNumstr.equals("") )
						freeDateNum = Integer.parseInt(freeDateNumstr);
					
				}catch(Exception e){
					freeDateNum=0;
					System.out.println("获取延期日数异常："+e.getMessage());
				}
				overdate = overdate - freeDateNum;
				
				
				money = overdate*cRI.lrItem.overfee;
			}
		}
		
		//如果滞纳金超过限制，按最大值收取
		if( money > cRI.lrItem.maxfee  && cRI.lrItem.maxfee > 0.0d) {
			money = cRI.lrItem.maxfee;
		}
		
		//判断读者还书当天过期罚款最高金额(<=0表示不限制)
		if(money>0&&cRI.lrItem.maxpayfeepreday>0.0d){
				double havecost=0.0d;
				//获取当天已产生的过期罚款
				havecost=overduefee(con,rdid,cRI.lrItem.libcode);
				//超出当天最高金额
				if(money+havecost>cRI.lrItem.maxpayfeepreday){					
					double tmpmoney=money;
					if(havecost==0.0d){
						money=cRI.lrItem.maxpayfeepreday;						
					}else{
						money=cRI.lrItem.maxpayfeepreday-havecost;	
						if(money<0.0d){
							money=0.0d;
						}
					}
					addMsg("FIN","本应产生滞纳金【"+
							tmpmoney+
							"】，由于馆【"+cRI.lrItem.libcode+"】借阅规则【"+
							cRI.lrItem.ruleno+
							"】设置了读者还书当天过期罚款最高金额："+
							cRI.lrItem.maxpayfeepreday+
							",今天读者所借馆【"+cRI.lrItem.libcode+"】图书已产生滞纳金【"+
							havecost+
							"】,此次应收滞纳金【"+
							money+"】元");
				}
		}
		//判断当前日期是否还书免费当前日期
		if(isFreeDay(con,cRI.lrItem.libcode)){
			money = 0.0;
			addMsg("FIN_01","该书所属馆【"+cRI.lrItem.libcode+"】当前开展活动“还书免滞纳金”,免除该项滞纳金！");
		}
		return money;
	}
	//取读者当天在指定馆的过期罚款
	public static double overduefee(
			Connection con,
			String rdid,
			String libcode){
		double costfee=0.0d;
		String sql="select sum(fee) from cir_fin where " +
				   "rdid='"+String.valueOf(rdid).replace("'", "''")+"' and "+
				   "feetype='201' and "+
				   "orglib='"+String.valueOf(libcode).replace("'", "''")+"' and "+
 					"(regtime between to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') and sysdate)";
		
		try{
			String ret=DbUtil.sqlSELECT(con,sql);
			if(ret.trim().equals("")||ret.equals("-1"))ret="0";
			costfee=Double.parseDouble(ret);
		}catch(Exception e){
			System.out.println("circUtil.overduefee异常："+e.toString());
		}
		
		return 	costfee;
	}
	public void setTime2GC(String rdate, GregorianCalendar gc){
		int year, month, day;
    	String tp;
    	
    	int pos1 = rdate.indexOf("-");
    	int pos2 = rdate.lastIndexOf("-");
    	if(pos1<=0||pos1==pos2) return;
    	
    	tp = rdate.substring(0,pos1);
    	year = Integer.valueOf(tp).intValue();
    	
    	tp = rdate.substring(pos1+1,pos2);
    	month = Integer.valueOf(tp).intValue();
    	
    	tp = rdate.substring(pos2+1);
    	day = Integer.valueOf(tp).intValue();
    	
    	gc.set(year, month-1, day);
	}
	
	//取读者信息与借阅信息
	String getReaderInfo(Connection con, String rdbarno){
		String retStr ="";
		String sql = "";
		Statement s = null;
		ResultSet res = null;
		try{
			//取出数据库信息
		    s = con.createStatement();
		    String rdname = "";
		    String rdid = "";
		    String libname = "";
		    String rdunit = "";
		    int borrownum = 0;
		    int maxloannum = 0;
		    int libborrownum = 0;
		    int libmaxloannum = 0;
			//判断是否含有滞纳金
			double money = getReaderMoney(con,rdbarno);
			double deposit = 0.0;
		    int rdglobal = 0;
		    String rdtype = "";
		    int rdcfstate = 0;
		    Date rdstartdate = new Date();
		    Date rdenddate = new Date();
		    int rdscore = 0;
		    String remark = "";
		    int isShowRemark = 0;
		    
		    String customRemark = "";
	    	int isShowCustomRemark = 0;
	    	String period = "";
  	   	    String class_num = "";
		    //读者基本信息
		    sql = "SELECT a.rdname,a.rdid,a.rdlib, a.rdglobal, a.rdstartdate , a.rdenddate," +
		    		"a.rdcfstate,a.rdunit,a.rdscore, l.simplename libname , p.descripe descripe, r.deposit deposit,a.isshowremark, a.rdremark,a.isshowcustomremark, a.rdcustomremark, a.period,a.class_num,departmant,rdsort1,grade" +
		    	      " FROM p_libcode l , p_rctype p right outer join reader a on a.rdtype=p.readertype left outer join rdaccount r on a.rdid = r.rdid where a.rdid ='"+ String.valueOf(rdbarno).replace("'", "''") +"' AND a.rdlib = l.libcode";
			res = s.executeQuery(sql);
			if(res.next()){
				rdname  = getUtil.getString(res,"rdname");
				rdid    = getUtil.getString(res,"rdid"); 
				libname = getUtil.getString(res,"libname") + sVersion;
				rdstartdate = res.getDate("rdstartdate");      
	        	rdenddate = res.getDate("rdenddate");      
	        	rdglobal = getUtil.getInt(res,"rdglobal");
	        	rdcfstate = getUtil.getInt(res,"rdcfstate");
				rdtype = getUtil.getString(res,"descripe");
	        	deposit = getUtil.getDouble(res,"deposit");
	        	rdunit = getUtil.getString(res,"rdunit");
	        	rdscore = getUtil.getInt(res,"rdscore"); 
	        	isShowRemark = getUtil.getInt(res,"isshowremark");
	        	remark = getUtil.getString(res,"rdremark");
	        	isShowCustomRemark = getUtil.getInt(res,"isshowcustomremark");
	        	customRemark = getUtil.getString(res,"rdcustomremark");
	        	period = getUtil.getString(res,"period");
	        	class_num = getUtil.getString(res,"class_num");
	        }
			
			//借阅权限
			maxloannum = getMaxLoanNum(con,rdbarno);
	    	//借阅数量
	    	borrownum =getLocalLoanedNum(con,rdbarno);
	    	
			libmaxloannum = getLibMaxLoanNum(con,rdbarno);
			//借当前分馆本数
	    	libborrownum = getLibLoanedNum(con,rdbarno);
	        
	        //取得读者账号里预付款余额，目前显示预付款金额(单位:元)
	        String prePayMoney = "";
	    	prePayMoney = DbUtil.sqlSELECT(con,"select nvl(prepay,0) as prepay from rdaccount where rdid='"+String.valueOf(rdbarno).replace("'", "''")+"'");
	    	
	        retStr = wrapReader(rdid, rdname, libname, Integer.toString(borrownum), 
	        		Integer.toString(maxloannum), Integer.toString(libborrownum), 
					Integer.toString(libmaxloannum), String.valueOf(money), rdstartdate.toString(), rdenddate.toString(), 
					Integer.toString(rdglobal), Integer.toString(rdcfstate),rdtype,
					String.valueOf(deposit),rdunit,prePayMoney,String.valueOf(rdscore),isShowRemark,remark,isShowCustomRemark,
					   customRemark,period,class_num); 
		} catch(SQLException sqe) {
			retStr = sqe.toString() + ":" + sql;
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}				
		return retStr;
	}
	
	String getLibraryName(Connection con, String libcode){
		String libname = "";
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT simplename libname  FROM p_libcode where trim(libcode) ='"+ String.valueOf(libcode).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if(res.next()){
				libname = getUtil.getString(res,"libname");
			}
		} catch(SQLException sqe) {
			libname = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return libname;
	}
	
	String getLocalName(Connection con, String libcode, String localcode){
		String localname = "";
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT name  FROM p_local where trim(libcode) ='"+ String.valueOf(libcode).replace("'", "''") + "' AND trim(localcode) = '"+String.valueOf(localcode).replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				localname = getUtil.getString(res,"name");
			}
		} catch(SQLException sqe) {
			localname = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return localname;
	}
	
	public String getLocalName(Connection con, String localcode){
		String localname = "";
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT name  FROM p_local where trim(localcode) = '"+String.valueOf(localcode).replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				localname = getUtil.getString(res,"name");
			}
		} catch(SQLException sqe) {
			localname = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return localname;
	}
	
	public String getCirtypeName(Connection con, String cirtype){
		String cirtypeName = "";
		cirtype=cirtype.trim();
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT name  FROM p_bctype where trim(cirtype) = '"+cirtype.replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				cirtypeName = getUtil.getString(res,"name");
			}
		} catch(SQLException sqe) {
			cirtypeName = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return cirtypeName;
	}
	
	
	
	double getReaderDeposit(Connection con, String rdbarno){
		double money = 0.0;
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT a.deposit as money  FROM reader r , rdaccount a WHERE r.rdid = '"+
		    	     String.valueOf(rdbarno).replace("'", "''") + "' AND r.rdid = a.rdid";
			res = s.executeQuery(sql);
			if(res.next()){
				money = getUtil.getDouble(res,"money"); 
			}
		} catch(SQLException sqe) {
			money = 0.0;
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return money;
	}
	
	public double getReaderMoney(Connection con, String rdbarno){
		double money = 0.0;
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+String.valueOf(rdbarno).replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				money = getUtil.getDouble(res,"money");
			}
		} catch(SQLException sqe) {
			// 查询失败时返回0
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return money;
	}
	
	
	//取书目信息
	public String getBookInfo(Connection con, String barcode){
		String retStr = "";
		Statement s = null;
		ResultSet res = null;
		try{
			String title = "";
			String isbn = "";
			String issn = "";
			String publish = "";
			String pubdate = "";
			String author = "";
			String attachment = "";
			String libname = "";
			String liblocal = "";
			String callno = "";
			double price1 = 0.0;
			double price2 = 0.0;
			s = con.createStatement();
			
			//获取书目信息
			String sql = "SELECT b.title ,  b.publisher , b.isbn , b.issn , b.pubdate,b.author, "
				+ "(b.attachment || (case when h.isattachmentlost =1 then '(已丢失)'else '' end)) as attachment,"
				+ "  h.singleprice , h.totalprice , h.orglib , h.orglocal , h.callno ,  h.barcode  "
				+ "FROM biblios b , holding h  " 
				+ "WHERE b.bookrecno = h.bookrecno AND h.barcode = '" + String.valueOf(barcode).replace("'", "''") + "'";

			res = s.executeQuery(sql);
			if(res.next()){
				title  = getUtil.getString(res,"title");
				isbn = getUtil.getString(res, "isbn");
				issn = getUtil.getString(res, "issn");
				publish = getUtil.getString(res, "publisher");
				pubdate = getUtil.getString(res, "pubdate");
				author = getUtil.getString(res,"author");
				attachment = getUtil.getString(res,"attachment");
				libname = getUtil.getString(res, "orglib");
		    	liblocal = getUtil.getString(res,"orglocal");
		    	callno = getUtil.getString(res, "callno");
		    	price1 = getUtil.getDouble(res,"singleprice");
		    	price2 = getUtil.getDouble(res,"totalprice");
			}		
			liblocal = getLocalName(con, libname, liblocal);
			libname = getLibraryName(con,libname);
			
			if(isbn != null && isbn.trim().length() > 0)
				retStr = wrapBook(barcode, title, isbn, publish, pubdate, author, 
						attachment, libname, liblocal, callno, String.valueOf(price1) + "/" + String.valueOf(price2));
			else
				retStr = wrapBook(barcode, title, issn, publish, pubdate, author, 
						attachment, libname, liblocal, callno, String.valueOf(price1) + "/" + String.valueOf(price2));
		} catch(SQLException sqe) {
			retStr = "-1";
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}		
		return retStr;
	}
	
	public String getSingleTotalPrice(Connection con, String barcode){
			String retStr = "";
			Statement s = null;
			ResultSet res = null;
			try {
				double d_singleprice=0,d_totalprice=0;
				s = con.createStatement();
				// 单引号转义，防止SQL注入
				String safeBarcode = barcode == null ? null : barcode.replace("'", "''");
				String sql = "SELECT singleprice , totalprice FROM holding h WHERE barcode = '" + safeBarcode + "'";
				res = s.executeQuery(sql);
				if(res.next()){
					d_singleprice = getUtil.getDouble(res,"singleprice");
					d_totalprice = getUtil.getDouble(res,"totalprice");
				}
				retStr = String.valueOf(d_singleprice)+"/"+String.valueOf(d_totalprice);
			} catch (SQLException sqe) {
				retStr = "-1/-1";
			} finally {
				try{
					if(res!=null)
						res.close();
					if(s!=null)
						s.close();
				}
				catch(Exception e){}
			}
			return retStr;
	}

	String getLoanList(Connection con, String rdbarno) {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<LOANLIST>");
		Statement s = null;
		ResultSet res = null;
		int  totalLimitRow = 50;
		int totalShowRow = 10;
		//查询系统参数：读者借书数超过totalLimitRow时，只显示部分借阅记录
		if(us != null){
			String libcode = us.getLibcode();
			String limitSql = "select loan_limit_num from p_libpara where libcode ='"+libcode+"'";
			try {
				String loanLimitNumStr = DbUtil.sqlSELECT(con, limitSql);
				loanLimitNumStr = loanLimitNumStr.trim();
				if(loanLimitNumStr.length()==0)
					loanLimitNumStr = "10";
				totalShowRow = Integer.parseInt(loanLimitNumStr);
				if (totalShowRow < 0){
					totalShowRow = 10;
				}
			} catch (Exception e) {
				//设为默认值
			}
		}
		// 单引号转义，防止SQL注入
		String safeRdbarno = rdbarno == null ? null : rdbarno.replace("'", "''");
		try {
			String barcode = "", bookrecno = "", title = "", libname = "",orglocal = "",cirtype = "", volinfo = "",
				   sinprice = "", totalprice = "", loandate = "", returndate = "";
			String callno="";
			String attachment = "";
			String haveAttachment="";
			int loancount = 0;
			s = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			String sql = "SELECT h.barcode,h.bookrecno, h.orglib, h.orglocal , h.cirtype ,  h.volinfo , h.SINGLEPRICE , h.totalprice , l.loandate , l.returndate,l.loancount,l.attachment ,h.callno"
					+ " FROM holding h , loan_work l "
					+ " WHERE l.rdid = '" + safeRdbarno + "' and l.barcode = h.barcode order by l.loandate desc";
			res = s.executeQuery(sql);
			int i_count = 0;
			res.last();
			int totalNUM = res.getRow();
			res.beforeFirst();
			while (res.next()) {
				barcode = getUtil.getString(res, "barcode");   
				bookrecno = getUtil.getString(res, "bookrecno");
				title = DbUtil.sqlSELECT(con, "select title from biblios where bookrecno="+bookrecno);
				haveAttachment = DbUtil.sqlSELECT(con,"select attachment from biblios where bookrecno="+bookrecno);
				libname = getUtil.getString(res, "orglib");
				libname = getLibraryName(con, libname);
				orglocal = getUtil.getString(res, "orglocal");
				cirtype = getUtil.getString(res, "cirtype");
				volinfo = getUtil.getString(res, "volinfo");
				sinprice = String.valueOf(getUtil.getDouble(res, "singleprice"));
				totalprice = String.valueOf(getUtil.getDouble(res, "totalprice"));
				Timestamp ts = res.getTimestamp("loandate");  
				loandate = ts.toString();
				ts = res.getTimestamp("returndate");
				if(ts != null){
					returndate = ts.toString();
				}
				callno = getUtil.getString(res,"callno");
				loancount = getUtil.getInt(res,"loancount");
				attachment = getUtil.getString(res,"attachment");
				if (haveAttachment!=null && !"-1".equals(haveAttachment) && haveAttachment.trim().length()==0){
					attachment = "";
				}
				retStr.append(wrapLoanItem_StringBuffer(barcode,title,bookrecno,libname,sinprice + "/" + totalprice ,loandate,returndate,orglocal,cirtype,volinfo,callno,loancount,attachment));
				//检查一下当前读者的借阅书本数量
				if(totalNUM > totalLimitRow && totalShowRow != 0){
					if (i_count++ >= totalShowRow){
						break;
					}
				}
			}
			if (ClusterLoanClientUtil.isClusterLoan){
				sql = "select  rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,to_char(loandate,'YYYY-MM-DD') as loandate,to_char(returndate,'YYYY-MM-DD') as returndate," +
						"volinfo,callno,loancount,attachment from rdclusterloan where rdid='"+safeRdbarno+"'  order by loandate desc";
				try{
					res = s.executeQuery(sql);
					i_count = 0;
					res.last();
					 totalNUM = res.getRow();
					 res.beforeFirst();
					while(res.next()){
						barcode = getUtil.getString(res, "barcode");   
						
						title =getUtil.getString(res, "title");
						bookrecno = DbUtil.sqlSELECT(con, "select bookrecno from holding where barcode='"+barcode+"'");
						libname = getUtil.getString(res, "libname");
						orglocal = getUtil.getString(res, "orglocal");
						cirtype = getUtil.getString(res, "cirtype");
						volinfo = getUtil.getString(res, "volinfo");
						sinprice = String.valueOf(getUtil.getDouble(res, "singleprice"));
						totalprice = String.valueOf(getUtil.getDouble(res, "totalprice"));
						 loandate = getUtil.getString(res, "loandate");  
						
						returndate = getUtil.getString(res, "returndate");
						callno = getUtil.getString(res,"callno");
						loancount = getUtil.getInt(res,"loancount");
						attachment = getUtil.getString(res,"attachment");
						retStr.append(wrapLoanItem_StringBuffer(barcode,title,bookrecno,libname,sinprice + "/" + totalprice ,loandate,returndate,orglocal,cirtype,volinfo,callno,loancount,attachment));
						if(totalNUM > totalLimitRow && totalShowRow != 0){
							if (i_count++ >= totalShowRow){
								break;
							}
						}
					}
				}catch(java.sql.SQLException sqle){
					System.out.println(sqle+"sqle:"+sql);
				}
			}
			
		} catch (SQLException sqe) {
			System.out.println("sqle:"+sqe);
		} finally {
			try{
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception e){}
		}
		retStr.append("</LOANLIST>");
		return retStr.toString();
	}

	String wrapMessage(String code, String message) {
		String retStr = "<MESSAGE><CODE>" + code + "</CODE>" + "<MESSAGE>"
				+ message + "</MESSAGE>" + "</MESSAGE>";
		return retStr;
	}

	String setFocus(String orgstr) {
		String retStr;
		retStr = "<FOCUS>" + orgstr + "</FOCUS>";
		return retStr;
	}
	
	String setCurFun(int curfun) {
		String retStr;
		retStr = "<CURFUN>" + curfun + "</CURFUN>";
		return retStr;
	}

	String wrapReader(String rdid, String rdname, String libname,
			String loanednum, String maxloannum, String libloanednum,
			String libmaxloannum, String money, String rdstartdate,
			String rdenddate, String rdglobal, String rdcfstate, String rdscore) {
	    return wrapReader(rdid, rdname, libname, loanednum, maxloannum, libloanednum, libmaxloannum, money, rdstartdate, rdenddate, rdglobal, rdcfstate, "", "", "", "", rdscore, 0 , "", 0, "","", ""); //对于所以不需要rdtype信息的显示 rdtype都为默认 ""
	}
	
	String wrapReader(String rdid, String rdname, String libname,
			String loanednum, String maxloannum, String libloanednum,
			String libmaxloannum, String money, String rdstartdate,
			String rdenddate, String rdglobal, String rdcfstate, String rdscore, int isShowRemark, String remark) {
		return wrapReader(rdid, rdname, libname, loanednum, maxloannum, libloanednum, libmaxloannum, money, rdstartdate, rdenddate, rdglobal, rdcfstate, "", "", "", "", rdscore, isShowRemark, remark, 0, "","","");
	}
	
	String wrapReader(String rdid, String rdname, String libname,
			String loanednum, String maxloannum, String libloanednum,
			String libmaxloannum, String money, String rdstartdate,
			String rdenddate, String rdglobal, String rdcfstate, String rdtype, String deposit,
			String rdunit, String prePayMoney, String rdscore, int isShowRemark, String remark, int isShowCustomRemark, String customRemark, String period, String class_num) {
						
		String retStr = "<READER><RDID>" + xmlValue(rdid) + "</RDID>" + "<RDNAME>"
				+ xmlValue(rdname) + "</RDNAME>" + "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>"
				+ "<LOANEDNUM>" + loanednum + "</LOANEDNUM>"
				+ "<MAXLOANNUM>" + maxloannum + "</MAXLOANNUM>"
				+ "<LIBLOANEDNUM>" + libloanednum + "</LIBLOANEDNUM>"
				+ "<LIBMAXLOANNUM>" + libmaxloannum + "</LIBMAXLOANNUM>"
				+ "<RDSTARTDATE>" + rdstartdate + "</RDSTARTDATE>"
				+ "<RDENDDATE>" + rdenddate + "</RDENDDATE>"
				+ "<RDGLOBAL>" + rdglobal + "</RDGLOBAL>"
				+ "<RDCFSTATE>" + rdcfstate + "</RDCFSTATE>"
				+ "<MONEY>" + money + "</MONEY>"
			    + "<PREPAYMONEY>" + prePayMoney + "</PREPAYMONEY>"  
			    + "<PHOTO>ShowPhoto?RDID=" + xmlValue(rdid) + "</PHOTO>"
			    + "<RDTYPE>" + xmlValue(rdtype) + "</RDTYPE>" //读者卡类型
			    + "<DEPOSIT>" + deposit + "</DEPOSIT>" //押金数额
			    + "<RDUNIT>" + xmlUtils.changeXMLToValue(rdunit) + "</RDUNIT>"
			    + "<RDSCORE>" + rdscore + "</RDSCORE>" //读者积分
			    + "<ISSHOWREMARK>" + isShowRemark + "</ISSHOWREMARK>" //是否显示备注信息
			    + "<REMARK>"+ xmlUtils.changeXMLToValue(remark) + "</REMARK>" //备注信息
			    + "<ISSHOWCUSTOMREMARK>" + isShowCustomRemark + "</ISSHOWCUSTOMREMARK>" //是否显示自定义备注信息
			    + "<RDCUSTOMREMARK>"+ xmlUtils.changeXMLToValue(customRemark) + "</RDCUSTOMREMARK>" //自定义备注信息
			    + "<PERIOD>"+ xmlUtils.changeXMLToValue(period) + "</PERIOD>"
			    + "<CLASS_NUM>"+ xmlUtils.changeXMLToValue(class_num) + "</CLASS_NUM>"
				+ "</READER>";
		return retStr;
	}

	String htmlString(String orgstr){
		String retStr = orgstr;
		retStr = retStr.replaceAll("&", "&amp;");
		retStr = retStr.replaceAll("<", "&lt;");
		retStr = retStr.replaceAll(">", "&gt;");
		retStr = retStr.replaceAll("\"", "&quot;");
		return retStr;
	}

	private String xmlValue(String orgstr){
		return orgstr == null ? null : htmlString(orgstr);
	}
	
	String wrapBook(String barcode, String title, String isbn,
			String publish, String pubdate, String author, String attachment,
			String libname, String liblocal, String callno, String price) {
		String retStr = "<BOOK><BARCODE>" + xmlValue(barcode) + "</BARCODE>"
				+ "<TITLE>" + htmlString(title) + "</TITLE>" + "<ISBN>" + xmlValue(isbn) + "</ISBN>"
				+ "<PUBLISH>" + htmlString(publish) + "</PUBLISH>"
				+ "<PUBDATE>" + pubdate + "</PUBDATE>"
				+ "<AUTHOR>" + htmlString(author) + "</AUTHOR>"
				+ "<ATTACHMENT>" + htmlString(attachment) + "</ATTACHMENT>"
				+ "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>" + "<LIBLOCAL>" + xmlValue(liblocal) + "</LIBLOCAL>"
				+ "<CALLNO>" + htmlString(callno) + "</CALLNO>"
				+ "<PRICE>" + price + "</PRICE>" + "</BOOK>";
		return retStr;
	}
	
	StringBuffer wrapLoanItem_StringBuffer(String barcode, String title,
			String bookrecno, String libname, String price, String loandate,
			String returndate, String orglocal, String cirtype, String volinfo,
			String callno, int loancount, String attachment) {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<ROW>" + "<BARCODE>" + xmlValue(barcode) + "</BARCODE>" + "<TITLE>"
				+ htmlString(title) + "</TITLE>" + "<BOOKRECNO>" + xmlValue(bookrecno)
				+ "</BOOKRECNO>" + "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>"
				+ "<PRICE>" + price + "</PRICE>" + "<LOANDATE>" + loandate
				+ "</LOANDATE>" + "<RETURNDATE>" + returndate + "</RETURNDATE>"
				+ "<ORGLOCAL>" + xmlValue(orglocal) + "</ORGLOCAL>" + "<CIRTYPE>"
				+ xmlValue(cirtype) + "</CIRTYPE>" + "<VOLINFO>" + htmlString(volinfo)
				+ "</VOLINFO>" + "<CALLNO>" + htmlString(callno)
				+ "</CALLNO>"
				+ "<LOANCOUNT>" + loancount + "</LOANCOUNT>"
				+ "<ATTACHMENT>"+xmlValue(attachment)+"</ATTACHMENT>"
				+ "</ROW>");
		return retStr;
	}
	
	String wrapLoanItem(String barcode, String title,
			String libname, String price, String loandate,
			String returndate, String orglocal, String cirtype, String volinfo,
			String callno, int loancount) {
		String retStr;
		retStr = "<ROW>" + "<BARCODE>" + xmlValue(barcode) + "</BARCODE>"
				+ "<TITLE>" + htmlString(title) + "</TITLE>" + "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>"
				+ "<PRICE>" + price + "</PRICE>"
				+ "<LOANDATE>" + loandate + "</LOANDATE>"
				+ "<RETURNDATE>" + returndate + "</RETURNDATE>"
				+ "<ORGLOCAL>" + xmlValue(orglocal) + "</ORGLOCAL>"
				+ "<CIRTYPE>" + xmlValue(cirtype) + "</CIRTYPE>"
				+ "<VOLINFO>" + htmlString(volinfo) + "</VOLINFO>"
				+ "<CALLNO>" + htmlString(callno) + "</CALLNO>"
				+ "<LOANCOUNT>" + loancount + "</LOANCOUNT>"
				+ "</ROW>";
		return retStr;
	}

	String wrapLoanList(String items) {
		return "<LOANLIST>" + items + "</LOANLIST>";
	}

	String wrapReturn(int success, String message, String reader, String book,
			String loanlist, String sFocus, int curfun, int pay) {
		String retStr = "<RETURN><SUCCESS>" + success + "</SUCCESS>" + setFocus(sFocus) + setCurFun(curfun) + "<PAY>" + pay + "</PAY>" + message + reader + book
				+ loanlist + "</RETURN>";
		return retStr;
	}
	
	String wrapLostReturn(int success, String message, String reader, String book,
			String loanlist, String sFocus, int curfun, int pay,double lostrate) {
		String retStr = "<RETURN><SUCCESS>" + success + "</SUCCESS>" + setFocus(sFocus)
			 + setCurFun(curfun)
			 + "<PAY>" + pay + "</PAY>"
			 + "<LOSTRATE>" +lostrate + "</LOSTRATE>"
			 + message + reader + book + loanlist + "</RETURN>";
		return retStr;
	}
	
	String wrapReturn(int success, String message, String reader, String book,
			String loanlist, String sFocus, int curfun, int pay,String returndate) {
		String retStr = "<RETURN><SUCCESS>" + success + "</SUCCESS>" + setFocus(sFocus)
				 + setCurFun(curfun)
				 + "<PAY>" + pay + "</PAY>"
				 + "<RETURNDATE>" +returndate + "</RETURNDATE>"
				 + message + reader + book
				 + loanlist + "</RETURN>";
		return retStr;
	}

	boolean checkReader(Connection con, String rdbarno) {
		boolean flag = false;
		// 单引号转义，防止SQL注入
		String safeRdbarno = rdbarno == null ? null : rdbarno.replace("'", "''");
		String sql = "select count(rdid) from reader where rdid='" + safeRdbarno +"'";
		try{
			String num = DbUtil.sqlSELECT(con, sql);
			if(!num.equals("0") && !num.equals("-1"))
				flag = true;
		}catch(Exception e){
		}
		return flag;
	}

	boolean isTomorrow(Timestamp day1, Timestamp day2){
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		gc1.add(Calendar.DATE,1);
		if( gc1.get(Calendar.YEAR)==gc2.get(Calendar.YEAR)
				&& gc1.get(Calendar.MONTH)==gc2.get(Calendar.MONTH)
				&& gc1.get(Calendar.DAY_OF_MONTH)==gc2.get(Calendar.DAY_OF_MONTH) )
			return true;
		else
			return false;
	}
	
	// day1 与 day2 的精确到天 的比较
	int compareDay(Timestamp day1, Timestamp day2){
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		if( gc1.get(Calendar.YEAR)==gc2.get(Calendar.YEAR)
				&& gc1.get(Calendar.MONTH)==gc2.get(Calendar.MONTH)
				&& gc1.get(Calendar.DAY_OF_MONTH)==gc2.get(Calendar.DAY_OF_MONTH) )
			return 0;
		else{
			if(gc1.after(gc2))
				return 1;
			else
				return -1;
		}
	}
	
	int compareDay(Date day1, Date day2){
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		gc1 = normalCalendar(gc1);
		gc2 = normalCalendar(gc2);
		if( gc1.get(Calendar.YEAR)==gc2.get(Calendar.YEAR)
				&& gc1.get(Calendar.MONTH)==gc2.get(Calendar.MONTH)
				&& gc1.get(Calendar.DAY_OF_MONTH)==gc2.get(Calendar.DAY_OF_MONTH) )
			return 0;
		else{
			if(gc1.after(gc2))
				return 1;
			else
				return -1;
		}
	}
	
	public int getIntervalDays(GregorianCalendar startday, GregorianCalendar endday) {
	    //确保startday在endday之前
		normalCalendar(startday);
		normalCalendar(endday);
	    if (startday.after(endday)) {
	        GregorianCalendar cal = startday;
	        startday = endday;
	        endday = cal;
	    }
	    //获取相差毫秒数
	    long sl = startday.getTimeInMillis();
	    long el = endday.getTimeInMillis();
	    long ei = el - sl;
	    
	    //根据毫秒数计算相差天数
	    return (int) (ei / (1000 * 60 * 60 * 24));
	}
	
	int isInRange(Timestamp day, Timestamp day1, Timestamp day2){
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc.setTime(day);
		if(day1.after(day2)){
			gc1.setTime(day2);
			gc2.setTime(day1);
		}else{
			gc1.setTime(day1);
			gc2.setTime(day2);
		}
		normalCalendar(gc);
		normalCalendar(gc1);
		normalCalendar(gc2);
		if(gc.before(gc1))
			return -1;
		if(gc.after(gc2))
			return 1;
		return 0;
	}
	
	//根据已知日期,计算出应该顺延的日期
	/// <param name="con">数据库链接</param>
	/// <param name="libcode">图书馆号</param>
	/// <param name="d">日期</param>
	Timestamp delayDate(Connection con,String libcode, Timestamp d)
	{	
		Timestamp ret = d;		;
		GregorianCalendar   gc=new GregorianCalendar(); 
		gc.setTime(ret); 		

		Timestamp singledate = null;
		int delaytype = 1;
		
		String sDate = gc.get(Calendar.YEAR)+"-"+(gc.get(Calendar.MONTH)+1)+"-"+gc.get(Calendar.DATE);				
		
		String sql = "SELECT (singledate+1) as singledate FROM delaydate WHERE "
									+ " libcode = '"+libcode+"' AND (singledate+1) > TO_DATE('"+sDate+"','YYYY-MM-DD','NLS_DATE_LANGUAGE = American')"
									+ " ORDER BY singledate";
									
		boolean overtype1 = false;
		boolean overtype2 = false;
		Statement s = null;
		ResultSet res = null;
		try
		{	
			s = con.createStatement();
			res = s.executeQuery(sql);
			boolean bt = false;
			while(res.next())
			{
				singledate = res.getTimestamp("singledate");
				bt = isTomorrow(ret,singledate);
												 		
				if(compareDay(ret,singledate)<0 && !bt)
				{	
					break;
				}
				else if(bt)
				{			
					ret = singledate;		
				}		
			}	
		}
		catch(SQLException e)
		{	
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}	
		return ret;
	}

	//以今天为准计算顺延日期
	/// <param name="con">数据库链接</param>
	/// <param name="libcode">图书馆号</param>
	Timestamp delayDate(Connection con,String libcode)
	{
		Date today = new Date();
		GregorianCalendar   gc=new GregorianCalendar(); 
		gc.setTime(today); 
		Timestamp d = new Timestamp(gc.getTimeInMillis()); 
		return delayDate(con,libcode,d);
	}

	//已借书的总金额
	double getLoanedValue(Connection con,String rdid)
	{
		double allValue = 0;
		Statement s = null;
		ResultSet res = null;
		try
		{	
			s = con.createStatement();
			String sql = "SELECT SUM(h.singleprice) allvalue " +
								" FROM loan_work l , holding h " +
								" WHERE l.rdid = '"+rdid+"' AND l.barcode = h.barcode";
			res = s.executeQuery(sql);
			if(res.next())
				allValue = getUtil.getDouble(res,"allvalue");
			//加上集群读者的
			if(ClusterLoanClientUtil.isClusterLoan){
				sql = "select sum(singleprice) as  allvalue from rdclusterloan where rdid='" + rdid + "'";
				res = s.executeQuery(sql);
				if(res.next())
					allValue = allValue +  getUtil.getDouble(res,"allvalue");
			}
		}
		catch(SQLException sqe)
		{
			
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}		
		return allValue;
	}

	//最大钱数
	double getMaxValue(Connection con,String rdtype,String rdid)
	{
		double maxValue = 0;		
		double rate = 0;
		double deposite = 0;
		Statement s = null;
		ResultSet res = null;
		try
		{	
			s = con.createStatement();
			String sql = "SELECT rate FROM p_rctype  WHERE readertype = '"+rdtype+"'";
			res = s.executeQuery(sql);
			if(res.next())
				rate = getUtil.getDouble(res,"rate");
			sql = "select deposit from rdaccount where rdid='"+rdid+"'";
			res = s.executeQuery(sql);
			if(res.next())
				deposite = getUtil.getDouble(res,"deposit");
			maxValue = rate*deposite;
		}
		catch(SQLException sqe)
		{
			System.out.println("判断读者借阅最大钱数:rate="+rate+"deposite="+deposite+"maxValue="+maxValue+"异常"+sqe.toString());
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}		
		return maxValue;
	}

	//写circlog的操作日志信息
	void writeLog(Connection con,String logtype,String libcode,String userid
		,String sessionid,String tablename,String data2,String data3,String data4) throws SQLException
	{	
		writeLog( con,logtype,libcode,userid,sessionid,tablename,0,data2,data3,data4);
	}

	void writeLog(Connection con,String logtype,String libcode,String userid
		,String sessionid,String tablename,int data1,String data2,String data3,String data4) throws SQLException
	{	
		us.log_cir(con,logtype,data1,data2,data3,data4,loan_time,return_time);
	}
	
	//页面初始化	
	/// <param name="curfun">操作类型</param>
	public String initPage(int curfun)
	{
		String xmlString = "";		

		if(curfun==1||curfun==4)
			xmlString = wrapReturn(0,"","","","","rdid",curfun,0);
		else
			xmlString = wrapReturn(0,"","","","","barcode",curfun,0);

		return xmlString;
	}

	//缴费	
	//<param name="rdid">读者ID</param>
	//<param name="barcode">条码号</param>
	//<param name="curfun">操作类型</param>
	/// <param name="paytype">付款方式</param>
	public String pay(Connection con,String rdid,String barcode,String curfun,String paytype)
	{
		vMsg.clear();
		String xmlString = "";
		String rdidLiteral = String.valueOf(rdid).replace("'", "''");
		
		String sql = "";
		String updateFeememo = "";
		if (payFromOtherCardNo != null && !payFromOtherCardNo.equals("")) {
			updateFeememo = ",feememo=feememo||'"+payFromOtherCardNo.replace("'", "''")+"'";
		}
		
		
		sql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE\t,regman = '"+ us.getLoginID()+"',reglib='"+sLibCode+"',paytype='"+String.valueOf(paytype).replace("'", "''")+"'"+updateFeememo
				+ " WHERE paysign = 0 AND rdid = '"+rdidLiteral+"'";	
		Statement s = null;
		ResultSet res = null;
		boolean isDetBalance = false;
		int pay = 0;
		try
		{
			s = con.createStatement();
			String tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,tranid FROM CIR_FIN "
				+" WHERE paysign = 0 AND rdid = '"+rdidLiteral+"' order by fee asc";
			res = s.executeQuery(tmpsql);
			String moneyStr = "0";
			if(paytype.equals("4")){
				moneyStr = DbUtil.sqlSELECT(con,"select sum(fee) FROM CIR_FIN "
						+" WHERE paysign = 0 AND rdid = '"+rdidLiteral+"'");
			}
				
			while(res.next())
			{	
				String bar = getUtil.getString(res,"barcode");
				String feetype = getUtil.getString(res,"feetype");
				String bookrecno = getUtil.getString(res,"bookrecno");
				String tranid = getUtil.getString(res,"tranid");
				double fee = getUtil.getDouble(res,"fee");
				
				if (paytype.equals("3")) { // 预付费的情况
					String chk_sql = "select is_insuffic_pay_of_pre from p_libpara where libcode='"
							+ us.getLibcode() + "'";
					String chkprePay = DbUtil.sqlSELECT(con, chk_sql);
					if (chkprePay.equals("1")) { // 允许余额不足的情况下预付费
						String pre_sql = "select nvl(PREPAY,'0') as prepay from rdaccount where rdid='"
								+ rdidLiteral + "'";
						String balanceStr = DbUtil.sqlSELECT(con, pre_sql);
						double premoney = Double.parseDouble(balanceStr);
						if (premoney < fee) {// 余额不足，先扣尽余额
							isDetBalance = true;
							if (premoney != 0) {
								String presql = "update rdaccount set PREPAY=0 where rdid='"
										+ rdidLiteral + "'";

								String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) "
										+ "values ('"
										+ rdidLiteral
										+ "','115',-"
										+ premoney
										+ ",sysdate,'"
										+ us.getLoginID()
										+ "','"
										+ us.getLibcode()
										+ "','"
										+ bar + "','" + bookrecno + "',1," + Common.getCirfinTranID() +")";
								DbUtil.sqlDML(con, Csql);
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));

								String upStr = DbUtil.sqlDML(con, presql);
								LogForCirUtil.logCirSql(presql);
								if (upStr == null || upStr.equals("")
										|| upStr.equals("-1")) {
									System.out.println("[" + rdid + "]条码["
											+ bar + "]罚款从预付款扣除[" + fee
											+ "]失败!");
								}

								String insertsql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paytype,paysign,tranid) "
										+ "values ('"
										+ rdidLiteral
										+ "','"
										+ feetype
										+ "',"
										+ premoney
										+ ",sysdate,'"
										+ us.getLoginID()
										+ "','"
										+ us.getLibcode()
										+ "','"
										+ bar
										+ "','"
										+ bookrecno + "',3,1," + Common.getCirfinTranID() +")";

								String sql_tmp = "UPDATE cir_fin SET  fee=fee-"
										+ premoney
										+ "  WHERE  paysign = 0 and rdid = '"
										+ rdidLiteral
										+ "' and tranid='" + tranid+ "'";
								sql_tmp += " ]] " + insertsql;
								DbUtil.batchDML(con, sql_tmp);
								LogForCirUtil.logCirSqlBatch(sql_tmp);

								// 减完之后
								fee = premoney;

								addMsg("205-2", "罚款从预付款扣除" + premoney + "成功！");
							} else {
								break;
							}
						} else {//钱够
								if(premoney != 0){
									String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+rdidLiteral+"'";					
									String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) "+
													"values ('"+rdidLiteral+"','115',-"+fee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+
													bar+"','"+bookrecno+"',1," + Common.getCirfinTranID() + ")";
									DbUtil.sqlDML(con,Csql);
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));
									String upStr = DbUtil.sqlDML(con, presql);
									LogForCirUtil.logCirSql(presql);
									if (upStr == null || upStr.equals("")
											|| upStr.equals("-1")) {
										System.out.println("[" + rdid + "]条码["
												+ bar + "]罚款从预付款扣除[" + fee
												+ "]失败!");
									}
									
									String updsql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE"
										+ "\t,regman = '"+ us.getLoginID()+"',reglib='"+sLibCode+"',paytype='"+String.valueOf(paytype).replace("'", "''")+"'"
										+ " WHERE paysign = 0 AND rdid = '"+rdidLiteral+"' and tranid='"+tranid+"'";
									DbUtil.sqlDML(con, updsql);
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updsql));
									addMsg("205-2", "罚款从预付款扣除" + fee + "成功！");
								} else {
									break;
								}
							}
					}else{
						String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+rdidLiteral+"'";					
						String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) "+
										"values ('"+rdidLiteral+"','115',-"+fee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+
										bar+"','"+bookrecno+"',1," + Common.getCirfinTranID() + ")";
						DbUtil.sqlDML(con,Csql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));
						String upStr = DbUtil.sqlDML(con, presql);
						LogForCirUtil.logCirSql(presql);
						if (upStr == null || upStr.equals("") || upStr.equals("-1")) {
							System.out.println("[" + rdid + "]条码[" + bar + "]罚款从预付款扣除[" + fee + "]失败!");
						}
					}
				}
				
				String logtype = "";
				if(feetype.equals("107"))
					logtype = "30023";
				else if(feetype.equals("201"))
					logtype = "30020";
				else if(feetype.equals("202"))
					logtype = "30021";
				else if(feetype.equals("203"))
					logtype = "30022";
				else if(feetype.equals("206"))
					logtype = "30026";
				else if(feetype.equals("117"))
					logtype = "30218";
				else
					logtype = "30024";
				us.log(con,logtype,paytype,rdid,bar,String.valueOf(fee));
			}
			
			System.out.println("isDetBalance:"+isDetBalance);
			if(!isDetBalance){
				DbUtil.batchDML(con,sql);
			}else{
				pay = 1;
			}
			if(paytype.equals("4") && !moneyStr.trim().equals("") && !moneyStr.equals("0")){
				String chk_sql = "select exchange_money from p_integral where libcode='"+us.getLibcode()+ "'";	
				String exchange_money = DbUtil.sqlSELECT(con, chk_sql);
				double postScore = 0;
				try{
					double rate = Double.parseDouble(exchange_money);		
					double money = Double.parseDouble(moneyStr);
					postScore = money / rate;
					postScore = Math.ceil(calculate(postScore, 2, BigDecimal.ROUND_UP));
					String jifenSql = "update reader set rdscore = rdscore - "+postScore+" where rdid = '"+rdidLiteral+"'";
					String retStr3 = DbUtil.sqlDML(con, jifenSql);
					if(!retStr3.equals("-1")){
						LogForCirUtil.logCirSql(jifenSql);
						String rdname = sqlText(DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='"+rdidLiteral+"'"));
						String insertLogSql = "insert into integral_log " +
								"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode)" +
								" values ('"+us.getLibcode()+"', '"+rdidLiteral+"','"+rdname+"', 1, '004', 0, "+(-postScore)+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','积分抵扣欠款"+moneyStr+"，扣除积分："+(-postScore)+"','')";
						DbUtil.sqlDML(con,insertLogSql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
						addMsg("JF", "积分抵扣欠款"+moneyStr+"，扣除积分："+(-postScore));
					}
				}catch(Exception ex){	
				}				
			}
		}
		catch(SQLException sqe)
		{	
			xmlString = sqe.toString();
			return xmlString;
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}
		 
		return finMsg(con,rdid,barcode,curfun,pay,vMsg);
	}

	//缴费	
	//<param name="rdid">读者ID</param>
	//<param name="barcode">条码号</param>
	//<param name="curfun">操作类型</param>
	/// <param name="paytype">付款方式</param>
	public String pay(Connection con,String rdid,String barcode,String curfun,String paytype, String SerialNo)
	{
		vMsg.clear();
		String xmlString = "";
		String rdidLiteral = String.valueOf(rdid).replace("'", "''");
		
		String sql = "";
		String updateFeememo = "";
		if (payFromOtherCardNo != null && !payFromOtherCardNo.equals("")) {
			updateFeememo = ",feememo=feememo||'"+payFromOtherCardNo.replace("'", "''")+"'";
		}
		if(SerialNo == null) SerialNo = "";
		
		sql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE\t,regman = '"+ us.getLoginID()+"',reglib='"+sLibCode+"',paytype='"+String.valueOf(paytype).replace("'", "''")+"'"+updateFeememo
			+ " , SerialNo='"+SerialNo.replace("'", "''")+"'"
				+ " WHERE paysign = 0 AND rdid = '"+rdidLiteral+"'";	
		Statement s = null;
		ResultSet res = null;
		boolean isDetBalance = false;
		int pay = 0;
		try
		{
			s = con.createStatement();
			String tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,tranid FROM CIR_FIN "
				+" WHERE paysign = 0 AND rdid = '"+rdidLiteral+"' order by fee asc";
			res = s.executeQuery(tmpsql);
			
			while(res.next())
			{	
				String bar = getUtil.getString(res,"barcode");
				String feetype = getUtil.getString(res,"feetype");
				String bookrecno = getUtil.getString(res,"bookrecno");
				String tranid = getUtil.getString(res,"tranid");
				double fee = getUtil.getDouble(res,"fee");
				
				if (paytype.equals("3")) { // 预付费的情况
					
				}
				
				String logtype = "";
				if(feetype.equals("107"))
					logtype = "30023";
				else if(feetype.equals("201"))
					logtype = "30020";
				else if(feetype.equals("202"))
					logtype = "30021";
				else if(feetype.equals("203"))
					logtype = "30022";
				else if(feetype.equals("206"))
					logtype = "30026";
				else if(feetype.equals("117"))
					logtype = "30218";
				else
					logtype = "30024";
				us.log(con,logtype,paytype,rdid,bar,String.valueOf(fee));
			}
			
			if(!isDetBalance){
				DbUtil.batchDML(con,sql);
			}else{
				pay = 1;
			}
		}
		catch(SQLException sqe)
		{	
			xmlString = sqe.toString();
			return xmlString;
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}
		 
		return finMsg(con,rdid,barcode,curfun,pay,vMsg);
	}

	//跳过并返回
	public String skip(Connection con,String rdid,String barcode,String curfun)
	{
		return finMsg(con,rdid,barcode,curfun,0);
	} // 记录最近流通操作员号

	public String cancel(Connection con, String rdid, String barcode, String curfun) {
		String sql = ""; // sql 语句
		sql += " UPDATE cir_fin SET paysign = 2  , regtime = SYSDATE , regman = '" + us.getLoginID() + "' WHERE rdid='" + String.valueOf(rdid).replace("'", "''") + "' and paysign = 0 AND regman='" + sRegMan + "' and"
				+ " regtime = (SELECT MAX(regtime) FROM cir_fin WHERE rdid='" + String.valueOf(rdid).replace("'", "''") + "' and regman='" + sRegMan + "')";

		Statement s = null;
		ResultSet res = null;
		try {
			// 为将被取消的每条费用记录写日志
			String tmpsql = "SELECT rdid,feetype,fee,barcode FROM CIR_FIN  WHERE rdid='" + String.valueOf(rdid).replace("'", "''") + "' and paysign = 0 AND regman='" + sRegMan + "' AND "
					+ " regtime = (SELECT MAX(regtime) FROM cir_fin WHERE rdid = '" + String.valueOf(rdid).replace("'", "''") + "' and regman='" + sRegMan + "')";
			s = con.createStatement();
			res = s.executeQuery(tmpsql);

			while (res.next()) {
				String bar = getUtil.getString(res, "barcode");
				String feetype = getUtil.getString(res, "feetype");
				double fee = getUtil.getDouble(res, "fee");
				String logtype = "";
				if (feetype.equals("107")) {
					logtype = "30043";
				} else if (feetype.equals("201")) {
					logtype = "30040";
				} else if (feetype.equals("202")) {
					logtype = "30041";
				} else if (feetype.equals("203")) {
					logtype = "30042";
				} else if (feetype.equals("206")) {
					logtype = "30046";
				}

				else {
					logtype = "30044"; // 取消罚款
				}
				us.log(con, logtype, 0, rdid, bar, String.valueOf(fee));
			}

			s.executeUpdate(sql);
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));

		} catch (SQLException sqe) {
			return sqe.toString();
		} catch (Exception e) {
			return e.toString();
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return finMsg(con, rdid, barcode, curfun, 0);
	}

	private String finMsg(Connection con, String rdid, String barcode, String curfun, int pay) {
		vMsg.clear();
		String message = "";
		String bookinfo = "";
		String sFocus = "barcode";
		int suc = 0;

		if (curfun.equals("1") && !isReaderLoanable1(con, rdid)) { // 借书功能下读者不可借时，焦点回到证号
			sFocus = "rdid";
			suc = 1;
		}

		message = wrapMsg(con, rdid); // 如果不可以借，返回提示信息
		String reader = getReaderInfo(con, rdid);

		if (barcode != null && barcode.length() > 0) {
			bookinfo = getBookInfo(con, barcode);
		}

		String loanlist = getLoanList(con, rdid);
		int cf = Integer.parseInt(curfun);
		String retStr = wrapReturn(suc, message, reader, bookinfo, loanlist, sFocus, cf, pay);

		return retStr;
	}

	private String finMsg(Connection con, String rdid, String barcode, String curfun, int pay, Vector vMsg) {
		String message = "";
		String bookinfo = "";
		String sFocus = "barcode";
		int suc = 0;

		if (curfun.equals("1") && !isReaderLoanable1(con, rdid)) { // 借书功能下读者不可借时，焦点回到证号
			sFocus = "rdid";
			suc = 1;
		}

		message = wrapMsg(con, rdid); // 如果不可以借，返回提示信息
		String reader = getReaderInfo(con, rdid);

		if (barcode != null && barcode.length() > 0) {
			bookinfo = getBookInfo(con, barcode);
		}

		String loanlist = getLoanList(con, rdid);
		int cf = Integer.parseInt(curfun);
		String retStr = wrapReturn(suc, message, reader, bookinfo, loanlist, sFocus, cf, pay);

		return retStr;
	}

	public String getLoanBookAttachment(Connection con, String rdbarno, String bookbarno) {
		String xmlString = "";

		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, "", reader, book, "", "barcode", 1, 0);

		return xmlString;
	}

	// 判断借书时是否需要附件借出
	public boolean needAttachmentLoan(Connection con, String rdbarno, String bookbarno) {

		if (bookbarno.length() == 0) {
			return false;
		}
		String retString = null;
		String sql = "SELECT attachment FROM p_libcode WHERE libcode = '" + this.sLibCode + "'";

		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || !retString.equals("1")) {
			return false;
		}

		// 判断题名记录是否有附件
		sql = "SELECT b.attachment " + " FROM biblios b , holding h " + " WHERE b.bookrecno = h.bookrecno AND h.barcode = '" + bookbarno.replace("'", "''")
				+ "' and h.isattachmentlost =0";
		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || retString.equals("-1") || retString.equals(" ") || retString.trim().length() <= 0) {
			return false;
		}

		// 判断是否可以借阅
		if (!isBookLoanable(con, bookbarno))
			return false;
		Timestamp time = canLoan(con, rdbarno, bookbarno);
		if (time == null)
			return false;

		return true;
	}

	// 判断是否包含附件
	public boolean hasAttachment(Connection con, String bookbarno) {

		String retString = null;
		if (bookbarno.length() == 0) {
			return false;
		}

		// 判断题名记录是否有附件
		String sql = "SELECT b.attachment " + " FROM biblios b , holding h " + " WHERE b.bookrecno = h.bookrecno AND h.barcode = '" + bookbarno.replace("'", "''") + "'";
		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || retString.equals("-1") || retString.equals(" ") || retString.trim().length() <= 0) {
			return false;
		}
		return true;

	}

	// 得到可还的附件信息
	public String getReturnBookAttachment(Connection con, String rdbarno, String bookbarno, int curfun) {
		String xmlString = "";

		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, "", reader, book, "", "barcode", curfun, 0);

		return xmlString;
	}

	// 得到带还书日期的附件信息
	public String getCloseReturnBookAttachment(Connection con, String rdbarno, String bookbarno, String returndate) {
		String xmlString = "";

		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, "", reader, book, "", "barcode", 6, 0, returndate);
		return xmlString;
	}

	// 判断还书时是否需要附件归还
	public boolean needAttachmentReturn(Connection con, String rdbarno, String bookbarno) {
		if (bookbarno.length() == 0) {
			return false;
		}

		// 判断是否可以还书
		if (!isBookReturnable(con, bookbarno))
			return false;

		String sql = "SELECT attachment FROM loan_work WHERE barcode = '" + bookbarno.replace("'", "''") + "'";
		String retString = null;

		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || retString.equals("0"))
			return false;
		return true;
	}

	// 得到可打印借阅信息
	public String getPrintInfo(Connection con, String rdbarno) {
		String reader = getReaderInfo(con, rdbarno);
		String loanlist = getLoanList(con, rdbarno);

		String xmlString = "<MSG>\n" + reader + loanlist + "</MSG>";

		return xmlString;
	}

	// 检测读者是否存在及密码是否正确
	public String checkReader(Connection con, String rdid, String passwd) {
		String msg = "";
		String sql = "";
		Statement s = null;
		ResultSet res = null;
		try {
			sql = "SELECT rdpasswd,rdcfstate,rdstartdate,rdenddate FROM reader where rdid ='" + String.valueOf(rdid).replace("'", "''") + "'";
			s = con.createStatement();
			res = s.executeQuery(sql);
			if (res.next()) {
				String rdpasswd = getUtil.getString(res, "rdpasswd");
				String rdcfstate = getUtil.getString(res, "rdcfstate");
				if (rdcfstate.equals("3"))
					msg = "登录失败，读者证已挂失";
				else if (rdcfstate.equals("4"))
					msg = "登录失败，读者证已暂停";
				else if (rdcfstate.equals("5"))
					msg = "登录失败，读者证已注销";
				else {
					// 检查密码是否正确
					if (passwd.equals(rdpasswd)) {
						Date d1 = res.getDate("rdstartdate");
						Date today = new Date();
						Date d2 = res.getDate("rdenddate");
						boolean ret = true; // 总的标志，如果为true，则检测通过，否者检测失败
						if (d1.after(today)) {
							msg = "登录失败，读者证尚未进入使用有效期范围";
							ret = false;
						}
						if (compareDay(today, d2) > 0) { // 判断已经过期
							msg = "登录失败，读者证已经过期";
							ret = false;
						}
						if (ret)
							msg = "0";
					} else
						msg = "登录失败，读者密码错误";
				}
			} else
				msg = "登录失败，读者证号输入错误";
		} catch (SQLException sqe) {
			msg = sqe.toString() + ":" + sql;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		// 写入异步传输的xml
		String xmlString = "<MSG>\n" + msg + "\n</MSG>";

		return xmlString;
	}

	// 借阅清单
	public String getLoanlist(Connection con, String rdid) {
		String msg = getLoanList(con, rdid);
		// 写入异步传输的xml
		String xmlString = "<MSG>\n" + msg + "\n</MSG>";

		return xmlString;
	}

	// 特色服务借阅清单
	public String getSerLoanListMsg(Connection con, String rdid) {
		String serLoanListStr = getSerLoanList(con, rdid);
		return "<MSG>\n" + serLoanListStr + "\n</MSG>";
	}

	// 预约单元
	String wrapResItem(String barcode, String title, String libname, String price, String loandate, String returndate, String orglocal, String cirtype, String volinfo) {
		String retStr = "<ROW><BARCODE>" + barcode + "</BARCODE>" + "<TITLE>" + htmlString(title) + "</TITLE>" + // 题名
				"<LIBRARYNAME>" + libname + "</LIBRARYNAME>" + // 图书所在馆
				"<PRICE>" + price + "</PRICE>" + "<RESDATE>" + loandate + "</RESDATE>" + "<DUEDATE>" + returndate + "</DUEDATE>" + "<ORGLOCAL>" + orglocal + "</ORGLOCAL>"
				+ "<CIRTYPE>" + cirtype + "</CIRTYPE>" + "<VOLINFO>" + htmlString(volinfo) + "</VOLINFO>" + "</ROW>";
		return retStr;
	}

	// 预约列表
	String wrapResList(String items) {
		return "<RESLIST>" + items + "</RESLIST>";
	}

	// 取登记预约单元
	String getreslist1(Connection con, String rdbarno) {
		String retStr = "";
		Statement s = null;
		ResultSet res = null;
		try {
			String title = "";
			String libname = "";
			String resdate = "";
			String duetime = "";
			s = con.createStatement();
			String sql = "SELECT b.title , r.reslib , r.resdate , r.duetime " + " FROM biblios b , reservation r " + " WHERE r.rdid = '" + String.valueOf(rdbarno).replace("'", "''")
					+ "' and r.bookrecno = b.bookrecno and r.state = 1";

			res = s.executeQuery(sql);
			while (res.next()) {
				title = getUtil.getString(res, "title");
				libname = getUtil.getString(res, "reslib");
				libname = getLibraryName(con, libname);

				Timestamp ts = res.getTimestamp("resdate");
				resdate = ts.toString();
				ts = res.getTimestamp("duetime");
				if (ts != null)
					duetime = ts.toString();

				retStr += wrapResItem("", title, libname, "", resdate, duetime, "", "", "");
			}
		} catch (SQLException sqe) {
			retStr = "-1";

		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		retStr = wrapResList(retStr);
		return retStr;
	}

	// 取分馆预约单元
	String getreslist2(Connection con, String rdbarno) {
		String retStr = "";
		Statement s = null;
		ResultSet res = null;
		try {
			String barcode = "";
			String title = "";
			String libname = "";
			String resdate = "";
			String duetime = "";
			String orglocal = "";
			String cirtype = "";
			String volinfo = "";
			s = con.createStatement();
			String sql = "SELECT h.barcode , b.title , h.orglib, h.orglocal , h.cirtype ,  h.volinfo , h.SINGLEPRICE , h.totalprice , r.resdate , r.duetime "
					+ " FROM holding h , biblios b , reservation r " + " WHERE r.rdid = '" + String.valueOf(rdbarno).replace("'", "''")
					+ "' and r.barcode = h.barcode and h.bookrecno = b.bookrecno";

			res = s.executeQuery(sql);
			while (res.next()) {
				barcode = getUtil.getString(res, "barcode");
				title = getUtil.getString(res, "title");
				libname = getUtil.getString(res, "orglib");
				libname = getLibraryName(con, libname);
				orglocal = getUtil.getString(res, "orglocal");
				cirtype = getUtil.getString(res, "cirtype");
				volinfo = getUtil.getString(res, "volinfo");

				Timestamp ts = res.getTimestamp("resdate");
				resdate = ts.toString();
				ts = res.getTimestamp("duetime");
				if (ts != null)
					duetime = ts.toString();

				retStr += wrapResItem(barcode, title, libname, "", resdate, duetime, orglocal, cirtype, volinfo);
			}
		} catch (SQLException sqe) {
			retStr = "-1";

		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		retStr = wrapResList(retStr);
		return retStr;
	}

	// 预约清单
	public String getReslist(Connection con, String rdid) {

		String msg1 = getreslist1(con, rdid);
		String msg2 = getreslist2(con, rdid);
		// 写入异步传输的xml
		String xmlString = "<MSG>\n<REG>" + msg1 + "</REG>" + "\n<DIST>" + msg2 + "</DIST>" + "\n</MSG>";

		return xmlString;
	}

	// 罚款清单
	public String getFinlist(Connection con, String rdid) {

		double msg = getReaderMoney(con, rdid);
		msg = Math.abs(msg);
		String xmlString = "<MSG>\n";
		if (msg > 0) {
			xmlString += "您有欠款 ";
			xmlString += msg;
			xmlString += " 元";
		} else
			xmlString += "您没有欠款";

		xmlString += "\n</MSG>";
		return xmlString;
	}

	// 读者信息
	public String getReaderInfoSimple(Connection con, String rdid) {
		String xmlString = "<MSG>\n";
		String sql = "select r.rdcfstate,r.rdname,p.descripe as rdtype," + "to_char(r.rdstartdate,'YYYY-MM-DD') rdstartdate," + "to_char(r.rdenddate,'YYYY-MM-DD') rdenddate "
				+ "from reader r,p_rctype p " + "where trim(r.rdtype)=trim(p.readertype) and r.rdid='" + String.valueOf(rdid).replace("'", "''") + "'";

		try {
			String ret = DbUtil.sqlSELECT(con, sql);
			if (!ret.equals("-1")) {
				String[] array = ret.split("\\]\\]");
				String rdcfstate = array[0];
				String rdname = array[1];
				String rdtype = array[2];
				String rdstartdate = array[3];
				String rdenddate = array[4];
				xmlString += "读者姓名：" + rdname + ",";
				xmlString += "读者类型：" + rdtype + ",";
				xmlString += "读者证有效期：" + rdstartdate + " 至 " + rdenddate;
			}
		} catch (Exception e) {
		}

		xmlString += "\n</MSG>";
		return xmlString;
	}

	String getreturndate(Connection con, String bookbarno) {
		Timestamp ts = null;
		Statement s = null;
		ResultSet res = null;
		try {

			s = con.createStatement();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String sql = "SELECT loandate,returndate FROM loan_work  WHERE barcode = '" + String.valueOf(bookbarno).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				ts = res.getTimestamp("returndate");
				return_time = format.format(ts);

				loan_time = format.format(res.getTimestamp("loandate"));

			}
		} catch (SQLException sqe) {
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		String x = ts.toString();
		x = x.substring(0, x.indexOf(" "));
		return x;
	}

	// 续借一本书
	public String renewOne(Connection con, String barno) {
		WebRenewBook(con, barno, "telePhone");
		String msg = wrapMsg();
		return "<MSG>\n" + msg + "\n</MSG>";
	}
	
	/**
	 * 电话续借传入rdid和条码
	 * @param barno String
	 * @return String
	 */
	public String telrenewOne(Connection con, String strRdid, String barno){

		String xml = TelRenewBook(con, strRdid, barno, "telePhone");//电话续借，
		
		//MSGlist，内容为消息
		String msg = wrapMsg();
		//bookTitle:图书的名称
		String title = "";
		try{

			title = DbUtil.sqlSELECT(con,"select title from biblios where bookrecno in " +
											"(select bookrecno from holding where barcode='"+escapeLiteral(barno)+"') and rownum<2");
			
			msg = msg.replaceAll("条码号\\["+barno+"\\]",title);
			// 修改点号
			msg = msg.replaceAll("\\.","点");
			
		}catch(Exception e){}
		
		/**
		 * 没有消息时，从续借返回的XML中取出<MESSAGE>部分
		 */
		if(msg.equals("") || msg.equals("<MESSAGE></MESSAGE>"))
		{
			if(xml!=null)
			{
				if(xml.indexOf("<SUCCESS>")!=-1)
				{
					int startindex = xml.indexOf("<MESSAGE>");
					int lastindex=xml.lastIndexOf("</MESSAGE>");
					if(startindex!=-1 && lastindex!=-1 && startindex<lastindex+10)
						msg = xml.substring(startindex,lastindex+10);
				}
			}
		}
		return "<MSG>\n"+msg+"\n</MSG>";
		
	}
	
	
	
	/**
	 * 全部续借，
	 * @param rdid String
	 * @throws Exception
	 * @return String
	 */
	public String renewAll(Connection con, String rdid)
	throws Exception{
		/**
		 * 先取出读者所有的loan_work.barcode
		 */
		String sql = "SELECT barcode FROM loan_work WHERE rdid = '" + escapeLiteral(rdid) + "'";
		String all = DbUtil.sqlSELECT(con,sql);
		String[] s = all.split("\\[\\[");
		// 记录续借书目的数量
		int success = 0;
		String xmlString = "<MSG>\n";
		int l1; int l2;
		/**
		 * 判断群际
		 */
		
		ClusterLoanClientUtil.loadParaments(con);
		if(ClusterLoanClientUtil.isClusterLoan){
			sql = "select barcode from rdclusterloan where rdid ='"+escapeLiteral(rdid)+"'";
			String all2 = DbUtil.sqlSELECT(con,sql);
			String[] s2 = all2.split(" \\[\\[ ");
			if(!all2.trim().equals("") && s2!=null && s2.length!=0){
				if(s.length!=0 && !all.trim().equals("")){
					l1 = s.length;
					l2 = s2.length;
					String[] sNew = new String[l1+l2];
					for (int i = 0 ; i < l1 ; i++) {
						sNew[i] = s[i];
					}
					for (int i = 0 ; i < l2 ; i++) {
						sNew[i+l1] = s2[i];
					}
					s = sNew;
				}else{
					s = s2;
					all = all2;
				}
			}
		}
	//图书的条码为空时不进行续借处理
		if(s.length!=0 && !all.trim().equals("")){
			for (int loop = 0 ; loop < s.length ; loop++) {
				vMsg.clear();
				
				//msg format: <MESSAGE> MSG </MESSAGE>
				//msg format: <SUCCESS>{<MESSAGE>MSG</MESSAGE>}*</SUCCESS>
				String xml = TelRenewBook(con, rdid,s[loop].trim(),"telePhone");
				
				int startindex = xml.indexOf("<MESSAGE>");
				int lastindex=xml.lastIndexOf("</MESSAGE>");
				if(startindex!=-1 && lastindex!=-1 && startindex+9<lastindex){
					String messageXML = xml.substring(startindex+9,lastindex);
					while((messageXML.indexOf("<MESSAGE>")!=-1) && (messageXML.indexOf("</MESSAGE>")!=-1)){
						String tmp = messageXML.substring(messageXML.indexOf("<MESSAGE>")+9,messageXML.indexOf("</MESSAGE>"));
						if(tmp.indexOf("续借处理成功") != -1){
							success++;	
						}
						// 修改点号
						tmp = tmp.replaceAll("\\.","点");
						xmlString += tmp;
						
						//to the end of the string
						messageXML = messageXML.substring(messageXML.indexOf("</MESSAGE>")+10);
					}
				}
			}
		} else {
			xmlString += "您没有借书！";
		}
	
		if(success == s.length && s.length > 0){
			xmlString = "<MSG>\n全部"+success+"册图书续借成功。详情：" + xmlString.substring(6);
		} else if(success > 0 && success < s.length){
			xmlString = "<MSG>\n读者共借"+s.length+"册图书，其中"+success+"册图书续借成功。详情：" + xmlString.substring(6);
		} else if (!all.trim().equals("")){
			xmlString = "<MSG>\n全部"+s.length+"册图书续借失败。详情：" + xmlString.substring(6);
		}
		xmlString += "\n</MSG>";
		return xmlString;
	}
	
	/**
	 * 只针对续借群内借阅的图书
	 * @param rdid String
	 * @return String
	 * @throws Exception
	 */
	public String renewAllCulter(Connection con, String rdid)
	throws Exception{
		String xmlString = "<MSG>\n";
		
		ClusterLoanClientUtil.loadParaments(con);
		if(!ClusterLoanClientUtil.isClusterLoan){
			xmlString += "本中心没有开通群际互借！";
		}
		String sql = "select barcode from rdclusterloan where rdid ='"+escapeLiteral(rdid)+"'";
		String all = DbUtil.sqlSELECT(con,sql);
		String[] s = all.split(" \\[\\[ ");
		
		if(s!=null && !all.trim().equals("") && !all.trim().equals("-1") && s.length!=0){
			for (int loop = 0 ; loop < s.length ; loop++) {
				//msg format: <MESSAGE> MSG </MESSAGE>
				//msg format: <SUCCESS>{<MESSAGE>MSG</MESSAGE>}*</SUCCESS>
				String xml = TelRenewBook(con, rdid,s[loop].trim(),"telePhone");
				int startindex = xml.indexOf("<MESSAGE>");
				int lastindex=xml.lastIndexOf("</MESSAGE>");
				if(startindex!=-1 && lastindex!=-1 && startindex+9<lastindex){
					String messageXML = xml.substring(startindex+9,lastindex);
					while((messageXML.indexOf("<MESSAGE>")!=-1) && (messageXML.indexOf("</MESSAGE>")!=-1)){
						xmlString += messageXML.substring(messageXML.indexOf("<MESSAGE>")+9,messageXML.indexOf("</MESSAGE>"));
						//to the end of the string
						messageXML = messageXML.substring(messageXML.indexOf("</MESSAGE>")+10);
					}
				}
			}
		} else {
			xmlString += "群际您没有借书！";
		}
		xmlString += "\n</MSG>";
		return xmlString;
	}

	/**
	 * 取消单个预约信息
	 * @param rdid String
	 * @param bookrecno String
	 * @throws Exception
	 * @return String
	 */
	public String cancelOne(Connection con, String rdid, String bookrecno)
	throws Exception{
		//取消预约
		String sql = "UPDATE reservation SET state = 0 , canceldate = SYSDATE , duetime = SYSDATE  WHERE bookrecno = " + bookrecno + " AND rdid = '"+escapeLiteral(rdid)+"'";
		DbUtil.batchDML(con, sql);
		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
		//获取标题
		String msg = DbUtil.sqlSELECT(con,"SELECT title FROM biblios WHERE bookrecno = " + bookrecno);
		return "<MSG>\n"+msg+"已经取消预约"+"\n</MSG>";
	}

	/**
	 * 取消所有预约（包含预借和待领的）
	 * @param rdid String
	 * @throws Exception
	 * @return String
	 */
	public String cancelAll(Connection con, String rdid)
	throws Exception{
		String sql = "SELECT title FROM biblios WHERE bookrecno IN (SELECT  bookrecno FROM reservation WHERE rdid = '" + escapeLiteral(rdid) + "' AND (state = 1 OR state = 2))" ;
		String msg = DbUtil.sqlSELECT(con,sql);
		
		sql = "UPDATE reservation SET state = 0 , canceldate = SYSDATE , duetime = SYSDATE  WHERE rdid = '" + escapeLiteral(rdid) +"' AND (state = 1 OR state = 2)";
		DbUtil.batchDML(con, sql);
		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
		String xmlString = "<MSG>\n";
		if(msg.trim().length()==0){
			xmlString += "您没有需要处理的预约！";
		}else{
			msg = msg.replaceAll("\\[\\[","  ");
			xmlString += msg+"已经取消预约";
		}
		xmlString += "\n</MSG>";
		
		return xmlString;
	}

	/**
	 * 修改读者密码
	 * @param rdid String
	 * @param passwd String
	 * @throws Exception
	 * @return String
	 */
	public String updateReader(Connection con, String rdid, String passwd)
	throws Exception{
		String sql = "UPDATE reader SET rdpasswd = '" + escapeLiteral(passwd) + "'" +
		" WHERE rdid = '" + escapeLiteral(rdid) + "'";
		String ret = DbUtil.batchDML(con, sql);
		String xmlString = "";
		//数据库没有更新
		if(ret.equals("-1")){
			xmlString = "<MSG>\n更改密码失败！\n</MSG>";
		} else {
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
			xmlString = "<MSG>\n0\n</MSG>";
		}
		return xmlString;
	}
	
	/**
	 * 更改读者状态至已挂失
	 * @throws Exception
	 */
	public String lostReader(Connection con, String rdid)
	throws Exception{
		//更改状态
		String sql = "UPDATE reader SET rdcfstate = 3 WHERE rdid = '"+ escapeLiteral(rdid) + "'";
		String ret = DbUtil.batchDML(con, sql);
		String xmlString = "";
		if(ret.equals("-1")){
			xmlString = "<MSG>\n您的读者证挂失失败！\n</MSG>";
		} else {
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
			xmlString = "<MSG>\n0\n</MSG>";
		}
		return xmlString;
	}
	
	/**
	 * 预付款扣除
	 */
	public String prePay(Connection con, String rdid,String price,String libcode, String workSite) 
	throws Exception
	{
		double preFee;
		double servicePrice;			
		double downfee = 0; /*此次借书扣划金额*/
		String retXML = "";
		//预付款小于价格
		preFee  = getPrepareFee(con, rdid);
		servicePrice = Double.parseDouble(price);
		String feeSource = "";
		
		if (preFee <  servicePrice) {
			retXML = "<RETRURN><CODE>0</CODE><MSG>预付款不足</MSG></RETRURN>";
			return retXML;
		}
		
		downfee  = servicePrice;					

		String sql = "";
		
		sql +="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign,LOCALCODE,tranid,PAYTYPE) values" ;
		sql +=" ('"+escapeLiteral(rdid)+"','103',"+downfee+",sysdate,'"+escapeLiteral(us.getLoginID())+"','"+escapeLiteral(libcode)+"'" +
				",1,"+"'"+escapeLiteral(workSite)+"',"+Common.getCirfinTranID()+",'3')]] ";
	
		sql += "update rdaccount set PREPAY=(nvl(PREPAY,0)-"+downfee+") where rdid='"+escapeLiteral(rdid)+"' ]] ";
			
		feeSource = "预付款:"+downfee ;
				
		sql += "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign,LOCALCODE,tranid) values" ;
		sql += " ('"+escapeLiteral(rdid)+"','115',-"+downfee+",sysdate,'"+escapeLiteral(us.getLoginID())+"','"+escapeLiteral(libcode)+"',1" +
				","+"'"+escapeLiteral(workSite)+"',"+Common.getCirfinTranID()+")]] ";
		sql +=" insert into log_cir  (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ('30204','"+escapeLiteral(libcode)+"','','','','"+escapeLiteral(rdid)+"','"+escapeLiteral(workSite)+"','"+downfee+"',SYSDATE)";
		System.out.println("sql:"+sql);
		String ret = DbUtil.batchDML(con, sql);
		LogForCirUtil.logCirSqlBatch(sql);
		//扣款失败
		if(ret.equals("-1")){
			retXML = "<RETRURN><CODE>0</CODE><MSG>预付款不足</MSG></RETRURN>";
		}
        else{
        
       		retXML = "<RETRURN><CODE>1</CODE><MSG>预付款扣除成功</MSG></RETRURN>";
        }
           
        return retXML;
	}	
	/**
	 * 获取读者预付款金额，出错或没有时返回0
	 */
	private double getPrepareFee(Connection con ,String rdid) {

		/*获取读者预付款金额*/
		String sql = "select PREPAY from rdaccount where rdid='"+escapeLiteral(rdid)+"'";		
		String val = "";
		
		try {
			val = DbUtil.sqlSELECT(con,sql);
		
			if (val == null || val.equals("-1") || val.trim().equals("") || val.equals("0"))
				return 0;
			return Double.parseDouble(val);
		} catch(SQLException sqle) {
			System.out.println("The method getPrepareFee for class readerAdmin throws SQLException:" + sqle.toString());
			return 0;			
		} catch(Exception e) {
			System.out.println("The method getPrepareFee for class readerAdmin throws Exception:" + e.toString());
			return 0;
		}									
	}
	
	
	public int getReaderSign(Connection con, int sign, String rdid)
	{
		//sign 0 means the reader is adult; otherwise returns the reader's childnum.
		//if error or no value, returns 1
		if (sign == 0) return 0;
		String sql = "select childnum from reader where rdid='"+escapeLiteral(rdid)+"'";		
		String val = "";
		
		try {
			val = DbUtil.sqlSELECT(con,sql);
		
			if (val == null || val.equals("-1") || val.trim().equals("") || val.equals("0"))
				return 1;
			return Integer.parseInt(val);
		} catch(SQLException sqle) {
			System.out.println("The method getReaderSign for class circUitl throws SQLException:" + sqle.toString());		
		} catch(Exception e) {
			System.out.println("The method getReaderSign for class circUitl throws SQLException:" + e.toString());
		}			
		return 1;
			
	}
	
	public boolean isClearShelfno(Connection con, String barcode)
	{
		//param barcode , barcode of the holding
		//return a boolean variable, "true" means clear shelfno
		boolean isClearShelfno = false;
		
		String sql = "select IS_LOAN_CLEAR_SHELFNO from P_LIBPARA where libcode in (select orglib from holding where " +
		"barcode='"+escapeLiteral(barcode)+"')";		
		String val = "";
		
		try {
			val = DbUtil.sqlSELECT(con,sql);
		
			if (val != null && val.equals("1"))
				isClearShelfno = true;
			
		} catch(SQLException sqle) {
			System.out.println("The method isClearShelfno for class circUitl throws SQLException:" + sqle.toString());		
		} catch(Exception e) {
			System.out.println("The method isClearShelfno for class circUitl throws SQLException:" + e.toString());
		}			
	    
		return isClearShelfno;
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 按流通类型统计读者的在借图书，返回计数图书和不计数图书的提示信息
	 * @param con
	 * @param rdbarno
	 * @return
	 */
    public String getReaderLoanedMessageByCirtype(Connection con, String rdbarno) {
        String message = "";
        
        PreparedStatement state = null;
        ResultSet rs = null;
        // 证号作为查询参数绑定
        String rdid = rdbarno == null ? "null" : rdbarno;
        // A null card number is bound as the text "null", so every query below compares rdid with
        // that string and not with SQL NULL.
        try {
            // m1 collects the counted loans, keyed by circulation type: loannumsign 0 and 1, both
            // local and cluster. m2 collects the uncounted ones (loannumsign 2). A type that shows
            // up in more than one query is summed into one entry.
            Map<String, Integer> m1 = new HashMap<String, Integer>();
            Map<String, Integer> m2 = new HashMap<String, Integer>();
            //根据证号查询出loannumsign=0的在借图书，按流通类型统计
            String sql = "select cirtype, count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?)";
            sql += " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0) group by cirtype";
            state = con.prepareStatement(sql);
            state.setString(1, rdid);
            rs = state.executeQuery();
            while(rs.next()){
            	m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
            }
            // 不计数的在借图书(loannumsign=2)
            sql = "select cirtype, count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?)";
            sql += " and cirtype in (select CIRTYPE from p_bctype where loannumsign=2) group by cirtype";
            // The previous cursor and statement are closed before each new prepare. The finally
            // block can only reach the last pair, so each earlier pair has to be released here.
            rs.close();
            state.close();
            state = con.prepareStatement(sql);
            state.setString(1, rdid);
            rs = state.executeQuery();
            while(rs.next()){
            	m2.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
            }
            
            // loannumsign=1的在借图书按书目记录号计数
            sql = "select cirtype,count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?)";
            sql += " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1) group by cirtype";
            rs.close();
            state.close();
            state = con.prepareStatement(sql);
            state.setString(1, rdid);
            // For loannumsign 1, copies that share a bookrecno count once. Three copies of one
            // record plus one copy of another give 2.
            rs = state.executeQuery();
            int i = 0;
            while(rs.next()){
                // The type may already be in m1 from the loannumsign 0 query, so its count is
                // added to the existing value rather than replacing it.
                if(m1.containsKey(getUtil.getString(rs, "cirtype"))){
            		m1.put(getUtil.getString(rs, "cirtype"), m1.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
            	}else{
            		m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
            	}
            }
            if(ClusterLoanClientUtil.isClusterLoan){
	            //启用群集跨馆借阅时，再查询一次本馆读者在外馆的在借信息
	            sql = "select cirtype,count(n.barcode) as num from rdclusterloan n,reader r where r.rdid=? and r.rdid=n.rdid and loannumsign=0 group by cirtype";
	            rs.close();
	            state.close();
	            state = con.prepareStatement(sql);
	            state.setString(1, rdid);
	            rs = state.executeQuery();
	            while(rs.next()){
	                if(m1.containsKey(getUtil.getString(rs, "cirtype"))){
	            		m1.put(getUtil.getString(rs, "cirtype"), m1.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
	            	}else{
	            		m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
	            	}
	            }
	            // 外馆不计数的在借图书(loannumsign=2)
	            sql = "select cirtype,count(n.barcode) as num from rdclusterloan n,reader r where r.rdid=? and r.rdid=n.rdid and loannumsign=2 group by cirtype";
	            rs.close();
	            state.close();
	            state = con.prepareStatement(sql);
	            state.setString(1, rdid);
	            rs = state.executeQuery();
	            while(rs.next()){
	                if(m2.containsKey(getUtil.getString(rs, "cirtype"))){
	            		m2.put(getUtil.getString(rs, "cirtype"), m2.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
	            	}else{
	            		m2.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
	            	}
	            }
	            // 外馆loannumsign=1的在借图书按书目记录号计数
	            sql = "select cirtype,count(bookrecno)as num from (select distinct n.bookrecno,n.orglib,n.cirtype from rdclusterloan n,reader r where r.rdid=? and r.rdid=n.rdid and loannumsign=1) group by cirtype";
	            // Cluster loans are made distinct on bookrecno together with orglib. The same
	            // record borrowed from two different libraries therefore counts 2, not 1.
	            rs.close();
	            state.close();
	            state = con.prepareStatement(sql);
	            state.setString(1, rdid);
	            rs = state.executeQuery();
	            while(rs.next()){
	                if(m1.containsKey(getUtil.getString(rs, "cirtype"))){
	            		m1.put(getUtil.getString(rs, "cirtype"), m1.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
	            	}else{
	            		m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
	            	}
	            }
            }
            // At this point i is still 0. The m1 loop leaves it equal to the number of counted
            // types, and the label choice below depends on it.
            i= 0;
            //合并计数图书的信息
            String mes = "";
            // HashMap gives no fixed iteration order, so the order of types in the message can
            // vary between calls.
            Iterator<Map.Entry<String, Integer>> iter = m1.entrySet().iterator();
            while(iter.hasNext()){
            	
            	Map.Entry<String, Integer> m = iter.next();
            	String val = m.getKey();
            	//根据流通类型代码取名称，取不到时用代码
            	String Name = getCirtypeName(con, val);
            	// getCirtypeName is called once for each type. When the name is empty, the type
            	// code is shown instead.
            	if(Name.equals("")){
            		Name = val;
            	}

            	if(message.equals("")){
            		message += Name + "【" + m.getValue() + "】";
            	}else{
            		message += "," + Name + "【" + m.getValue() + "】";
            	}
            	i ++;
            }
            // 合并不计数图书的信息
			iter = m2.entrySet().iterator();
            
            while(iter.hasNext()){
            	
            	Map.Entry<String, Integer> m = iter.next();
            	String val = m.getKey();
            	//根据流通类型代码取名称，取不到时用代码
            	String Name = getCirtypeName(con, val);
            	if(Name.equals("")){
            		Name = val;
            	}
            		
            	if(mes.equals("")){
            		mes += Name + "【" + m.getValue() + "】";
            	}else{
            		mes += "," + Name + "【" + m.getValue() + "】";
            	}
            }

            
            // Counted {A:2} and uncounted {B:1} give " 计数图书：A【2】 不计数图书：B【1】". With no counted
            // types, only the uncounted section appears. With no uncounted types, the result is
            // the counted list with a leading space and no label. With neither, the result is "".
            if(!mes.equals("")){
            	if(i == 0){
            		message = " 不计数图书："+mes;
            	}else{
            		message = " 计数图书："+message + " 不计数图书："+mes;
            	}
            }else{
            	if(!message.equals("")){
            		message = " " +message;
            	}
            }
            
        }catch (SQLException sqe) {
        	// A database error also returns "", so a caller cannot tell it apart from a reader
        	// with no loans.
        	return "";
		} finally {
			try {
    			if (rs != null) rs.close();
    			if (state != null) state.close();
			} catch (Exception ee) {  }				
		}
        return message;
	}
	/**
	 * 测试代码
	 */
	public static void main(String[] args) throws Exception{

			String xml = "<RETURN><RDCULSTERCODE>YGSW_CLUSTER</RDCULSTERCODE><SUCCESS>0</SUCCESS><FOCUS>barcode</FOCUS><CURFUN>3</CURFUN><PAY>0</PAY><MESSAGE><ROW><CODE>301</CODE><MESSAGE>图书条码号[10001692]续借处理成功！</MESSAGE></ROW></MESSAGE><READER><RDID>8000000</RDID><RDNAME>测试读者</RDNAME><LIBRARYNAME>产品研发部</LIBRARYNAME><RDTYPE>999_GJ</RDTYPE><LOANEDNUM>0</LOANEDNUM><MAXLOANNUM>50</MAXLOANNUM><LIBLOANEDNUM>1</LIBLOANEDNUM><RDLIBTYPE>群际读者类型1</RDLIBTYPE><LIBMAXLOANNUM>100</LIBMAXLOANNUM><RDSTARTDATE>2016-04-10</RDSTARTDATE><RDENDDATE>2019-04-18</RDENDDATE><RDGLOBAL>1</RDGLOBAL><RDCFSTATE>1</RDCFSTATE><MONEY>0.0</MONEY><PHOTO>ShowPhoto?RDID=8000000</PHOTO><RDPASSWD>PLACEHOLDER</RDPASSWD><LOANNUMBER>1</LOANNUMBER><LOANEDBARCODE>10001692</LOANEDBARCODE><RDLOGINID>12345</RDLOGINID><RDCERTIFY>110101199001010011</RDCERTIFY><RDBORNDATE>1993-08-05</RDBORNDATE><RDSEX>1</RDSEX><RDLIB>CPB</RDLIB><RDADDRESS>地址</RDADDRESS><RDPOSTCODE>邮编</RDPOSTCODE><RDEMAIL>reader@mail.example</RDEMAIL><RDPHONE>1</RDPHONE><RDUNIT>单位</RDUNIT><RDREMARK>110101199001010022;该证已经退还 2016-7-21 9:52:29 operator;该证已经退还 2016-7-21 10:6:43 operator;该证已经退还 2016-7-21 10:22:19 operator;该证已经退还 2016-7-21 11:5:14 operator此读者证已经换证为8000000P 2016-10-19 14:40:10 operator;该证已恢复 2016-10-19 15:17:42 operator此读者证已经换证为8000000P 2016-11-16 12:51:40 operator;该证已恢复 2016-11-16 12:59:5 operator此读者证已经换证为8000000P 2016-11-16 12:59:34 operator;该证已恢复 2016-11-16 13:0:35 operator此读者证已经换证为8000000P 2016-11-16 13:1:9 operator;该证已恢复 2016-11-16 13:45:21 operator此读者证已经补办为8000000P 2016-11-16 13:45:33 operator此读者证已经补办为8000000P1 2016-11-16 13:46:48 operator;该证已恢复 2016-11-16 13:47:35 operator此读者证已经换证为8000000P 2016-11-16 16:31:13 operator此读者证已经补办为800000011 2016-11-16 16:31:45 operator;该证已恢复 2016-11-16 16:32:17 operator此读者证已经换证为8000000P 2017-2-15 14:35:1 operator此读者证已经换证为8000000A 2017-2-20 11:46:38 operator;该证已恢复 2017-3-6 9:4:6 operator</RDREMARK><RDINTEREST>兴趣</RDINTEREST><RDSPECIALTY>24</RDSPECIALTY><RDSORT1>其它</RDSORT1><RDSORT2>其它</RDSORT2><RDSORT3>其它</RDSORT3><RDSORT4>教授</RDSORT4><RDSORT5>其它</RDSORT5><RDNATION>民族</RDNATION><RDNATIVE>籍贯</RDNATIVE><RDINTIME>2016-04-10</RDINTIME><RDSCORE>1012</RDSCORE><TOTALLOANNUM>244</TOTALLOANNUM><TOTALRESNUM>14</TOTALRESNUM><TOTALRENEWNUM>15</TOTALRENEWNUM><TOTALINTERLIBNUM>216</TOTALINTERLIBNUM><TOTALPECCANCY>0</TOTALPECCANCY><OPERATOR></OPERATOR><DUETIME>2017-10-16</DUETIME><SPRULE>YL_01:2017-6-7;</SPRULE><LOANEDMONEY>88.0</LOANEDMONEY><DEPOSIT>100</DEPOSIT><SPDEPOSIT>100</SPDEPOSIT></READER><BOOK><BARCODE>10001692</BARCODE><TITLE>三侠五义（上下册）</TITLE><ISBN>978-7-5008-5698-6</ISBN><PUBLISH></PUBLISH><PUBDATE></PUBDATE><AUTHOR></AUTHOR><ATTACHMENT></ATTACHMENT><LIBRARYNAME>示例图书馆</LIBRARYNAME><LIBLOCAL>TH</LIBLOCAL><CALLNO>I247.5/3</CALLNO><PRICE>88/88</PRICE><STATE>3</STATE></BOOK><LOANLIST><ROW><BARCODE>10001692</BARCODE><TITLE>三侠五义（上下册）</TITLE><LIBRARYNAME>示例图书馆</LIBRARYNAME><PRICE>88.0/88.0</PRICE><LOANDATE>2017-10-20</LOANDATE><RETURNDATE>2018-07-17</RETURNDATE><ORGLIB>EXAMPLE_LIB</ORGLIB><ORGLOCAL>TH</ORGLOCAL><CIRTYPE>999_CN01</CIRTYPE><VOLINFO>1</VOLINFO><CALLNO>I247.5/3</CALLNO><LOANCOUNT>8</LOANCOUNT><ATTACHMENT>0</ATTACHMENT></ROW></LOANLIST></RETURN>";
			
			String msg = "";
			DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();  
			DocumentBuilder builder = null;  
			try {  
			  builder = factory.newDocumentBuilder();  
			} catch (ParserConfigurationException e) {  
			  e.printStackTrace();  
			 } 
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			// getElementsByTagName matches ROW at any depth, so this picks up both the MESSAGE
			// rows and the LOANLIST rows.
			NodeList msgRow = doc.getElementsByTagName("ROW"); 
			for(int i=0; i < msgRow.getLength();i++){
				// The filter tests the row's XML text.
				String rowText = toXML(msgRow.item(i));
				if((rowText.indexOf("<ROW><BARCODE>")) == -1){
					msg += rowText;
				}
				
			}
			System.out.println(msg);
			
		}

		/**
		 * Builds a SERLOANLIST fragment with one ROW for each SER_LOANWORK record of the reader.
		 * With no records, the result is an empty <SERLOANLIST></SERLOANLIST>.
		 */
		public String getSerLoanList(Connection con,String rdid){
			StringBuffer  serLoanList = new StringBuffer();
			serLoanList.append("<SERLOANLIST>");
			String sql = "select rdid,bookrecno,title,year,serno,memoinfo,loancount,loandate,RETURNDATE,DUEDATE,RULENO,LIBLOCAL,BARCODE,RECNO from SER_LOANWORK where rdid=?";
			PreparedStatement state = null;
			ResultSet rs = null;  
			try {
				state = con.prepareStatement(sql);
				// A null rdid is bound as the text "null", which gives the same behaviour as
				// getReaderLoanedMessageByCirtype.
				state.setString(1, rdid == null ? "null" : rdid);
				rs = state.executeQuery();
				while(rs.next()){
					serLoanList.append("<ROW>");
					// Null string and timestamp columns appear as the text "null". Null numeric
					// columns become 0 through getLong and getInt, per JDBC.
					serLoanList.append("<RDID>"+rs.getString("rdid")+"</RDID>");
					serLoanList.append("<BOOKRECNO>"+rs.getLong("bookrecno")+"</BOOKRECNO>");
					serLoanList.append("<TITLE>"+rs.getString("title") +"</TITLE>");
					serLoanList.append("<YEAR>"+rs.getString("year")+"</YEAR>");
					serLoanList.append("<SERNO>"+rs.getString("serno") +"</SERNO>");
					serLoanList.append("<MEMOINFO>"+rs.getString("memoinfo")+"</MEMOINFO>");
					serLoanList.append("<LOANCOUNT>"+rs.getInt("loancount")+"</LOANCOUNT>");
					serLoanList.append("<LOANDATE>"+rs.getTimestamp("loandate")+"</LOANDATE>");
					serLoanList.append("<RETURNDATE>"+rs.getTimestamp("RETURNDATE")+"</RETURNDATE>");
					serLoanList.append("<DUEDATE>"+rs.getTimestamp("DUEDATE")+"</DUEDATE>");
					serLoanList.append("<RULENO>"+rs.getString("RULENO")+"</RULENO>");
					serLoanList.append("<LIBLOCAL>"+rs.getString("LIBLOCAL")+"</LIBLOCAL>");
					serLoanList.append("<RECNO>"+rs.getInt("RECNO")+"</RECNO>");
					serLoanList.append("</ROW>");
				}
			} catch (SQLException e) {
				// After an error the closing tag is still added below. The caller receives
				// whatever rows were appended before the failure, inside a complete wrapper.
				System.out.println("sql:"+sql);
				e.printStackTrace();
			}finally{
				if(rs != null){
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if(state != null){
					try {
						state.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			serLoanList.append("</SERLOANLIST>");
			return serLoanList.toString();
		}

	// 元素的 XML 文本（JDK 的 Node.toString 只给出 "[ROW: null]"）
	private static String toXML(org.w3c.dom.Node node) {
		org.w3c.dom.ls.LSSerializer s = ((org.w3c.dom.ls.DOMImplementationLS) node.getOwnerDocument().getImplementation()).createLSSerializer();
		s.getDomConfig().setParameter("xml-declaration", false);
		return s.writeToString(node);
	}

	/**
	 * 馆际续借：逐个续借条码，汇总各条码返回的消息
	 * 
	 * @param strRdid
	 *            读者证号
	 * @param BookArr
	 *            需续借的书的条码号
	 */
	public String renewClusterBookArr(Connection con, String[] BookArr, String strRdid) {
		String Msg = "";
		String strCurrCircInfo = "";
		Msg = "<MSSAGE>";

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			// 禁止 DOCTYPE，防止外部实体注入
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		String xmlCircInfo = "";
		for (int loop = 0; loop < BookArr.length; loop++) {
			if (!"".equals(BookArr[loop].trim())) {
				// The us field must be set before calling, since its IP and the session itself go
				// into each renewal.
				xmlCircInfo = renewBookUs(con, strRdid, BookArr[loop].trim(), us.getIP(), us);
				if (!"".equals(xmlCircInfo)) {
					try {
						Document doc = db.parse(new InputSource(new StringReader(xmlCircInfo)));
						NodeList msgRow = doc.getElementsByTagName("ROW");
						for (int i = 0; i < msgRow.getLength(); i++) {
							String msgR = toXML(msgRow.item(i));
							// Rows whose XML contains "<ROW><BARCODE>" are left out, so
							// only the remaining rows are gathered into the summary.
							if (msgR.indexOf("<ROW><BARCODE>") == -1) {
								Msg = Msg + msgR;
							}
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Msg = Msg + "</MSSAGE>";

		// 读者、借阅清单、图书及付费信息取自最后一次续借的返回结果
		String strReader = "";
		String strLoanlist = "";
		String strBook = "";
		// Blank barcodes are skipped, so this is the response for the last non-blank barcode, even
		// when that response was empty.
		strReader = "<READER>" + XMLTools.getValueFromXMLString(xmlCircInfo, "READER") + "</READER>";
		strLoanlist = "<LOANLIST>" + XMLTools.getValueFromXMLString(xmlCircInfo, "LOANLIST") + "</LOANLIST>";
		strBook = "<BOOK>" + XMLTools.getValueFromXMLString(xmlCircInfo, "BOOK") + "</BOOK>";
		int bolPay = 1;
		String Pay = XMLTools.getValueFromXMLString(xmlCircInfo, "PAY");
		// An absent PAY value counts as 1. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if ("".equals(Pay)) {
			Pay = "1";
		}
		bolPay = Integer.valueOf(Pay);
		strCurrCircInfo = wrapReturn(0, Msg, strReader, strBook, strLoanlist, "barcode", 3, bolPay);
		return strCurrCircInfo;
	}

	/**
	 * 获取P_LIBPARA中inholdbyorglocallist设置的馆藏地清单（以分号分隔），以Map返回
	 */
	public Map<String, Object> getInHoldByOrglocalListMap(Connection con, String libcode) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String holdLocalList = DbUtil.sqlSELECT(con,
					"select inholdbyorglocallist from p_libpara where libcode='"
							+ (libcode == null ? null : libcode.replace("'", "''")) + "'");
			holdLocalList = holdLocalList.trim();
			// An empty list and "-1" both give an empty map.
			if (!"".equals(holdLocalList) && !"-1".equals(holdLocalList)) {
				// Key and value are the same trimmed entry, so duplicates collapse. For example,
				// "A; B;A" gives the keys A and B.
				String[] inOrgLocalList = holdLocalList.split(";");
				for (String local : inOrgLocalList) {
					map.put(local.trim(), local.trim());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static String getInHoldByOrglocalListStr(Connection con, String libcode) {
		String holdLocalList = "";
		try {
			holdLocalList = DbUtil.sqlSELECT(con,
					"select inholdbyorglocallist from p_libpara where libcode='"
							+ (libcode == null ? null : libcode.replace("'", "''")) + "'");
			// "-1" is returned as an empty string.
			if ("-1".equals(holdLocalList)) {
				holdLocalList = "";
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return holdLocalList.trim();
	}

}
