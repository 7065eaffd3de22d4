package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public final class circUtil {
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

	public void setWorkSite(String lib) {
		sWorkSite = lib;
	}

	public void setRegMan(String lib) {
		sRegMan = lib;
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

}
