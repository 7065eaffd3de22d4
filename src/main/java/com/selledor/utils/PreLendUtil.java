/*
 * Checks and updates network pre-lend records in prelendbook during loan, return and registration.
 * Static methods answer single questions or move a record from 2 to 3 on loan and from 3 to 5 on
 * return. Instance methods check a reader before registration and collect MSGROW XML messages in
 * msgBuf. processReader returns everything gathered so far, including messages from an earlier
 * isLoanExcess on the same instance, then clears the buffer. Database errors are printed and give
 * a neutral answer, except in preLendReturnBook.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 网络预借 (prelendbook) 处理类
 * prelendbook.state: 0 取消, 1 登记（待下架）, 2 已下架待取, 3 已借出, 5 已还回
 */
public class PreLendUtil {

	// 读者处理通过（未检查时视为通过，预借登记时不再检查）
	private boolean processFlag = true;
	/**
	 * Accumulates MSGROW entries until processReader returns and clears them.
	 */
	private StringBuffer msgBuf = new StringBuffer();

	public boolean isProcessFlag() {
		return processFlag;
	}

	private void addMsg(String code, String info) {
		msgBuf.append("<MSGROW><CODE>").append(code).append("</CODE><MSGINFO>").append(info)
				.append("</MSGINFO></MSGROW>");
	}

	/**
	 * Binds every argument as a string and returns the first column of the first row, or null when
	 * there is none; the statement is closed even on error.
	 */
	private static String queryString(Connection con, String sql, String... args) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				st.setString(i + 1, args[i]);
			}
			ResultSet rs = st.executeQuery();
			String ret = rs.next() ? rs.getString(1) : null;
			rs.close();
			return ret;
		} finally {
			st.close();
		}
	}

	private static int update(Connection con, String sql, String... args) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				st.setString(i + 1, args[i]);
			}
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	/**
	 * 借书时检查预借: 0 无预借, 1 已被其他读者预借, 2 本读者预借且已下架, 3 预借登记中（下架处理中）
	 */
	public static int checkPreLendLoanEnable(Connection con, String rdid, String barcode) {
		try {
			PreparedStatement st = con.prepareStatement(
					"select rdid,state from prelendbook where barcode=? and state in (1,2)");
			st.setString(1, barcode);
			ResultSet rs = st.executeQuery();
			int ret = 0;
			if (rs.next()) {
				// A record still in registration gives 3 whoever the borrower is; only state 2
				// tells this reader (2) from another reader (1). If several rows match, only the
				// first one read counts.
				if (rs.getInt("state") == 1) {
					ret = 3;
				} else {
					ret = rdid.equals(rs.getString("rdid")) ? 2 : 1;
				}
			}
			rs.close();
			st.close();
			return ret;
		} catch (SQLException e) {
			System.out.println("PreLendUtil.checkPreLendLoanEnable:" + e.toString());
			// A query error reports 0, the same as no pre-lend.
			return 0;
		}
	}

	// 取该预借的送书方式（expflag）
	public static String getBookWay(Connection con, String rdid, String barcode, String state) {
		try {
			String ret = queryString(con, "select expflag from prelendbook where rdid=? and barcode=? and state=?",
					rdid, barcode, state);
			return ret == null ? "" : ret;
		} catch (SQLException e) {
			System.out.println("PreLendUtil.getBookWay:" + e.toString());
			return "";
		}
	}

	// 预借图书借出后完成该预借
	public static boolean changePreLendState(Connection con, String rdid, String barcode) {
		try {
			// Only this reader's state-2 record for the barcode moves to 3; returns true when at
			// least one row changed.
			return update(con, "update prelendbook set state=3,handledate=sysdate where rdid=? and barcode=? and state=2",
					rdid, barcode) > 0;
		} catch (SQLException e) {
			System.out.println("PreLendUtil.changePreLendState:" + e.toString());
			return false;
		}
	}

	// 读者是否要求物流送书
	public static boolean isNeedExpress(Connection con, String rdid, String barcode) {
		try {
			// Uses the most recently registered record in state 2 or 3. Flag value 1 means express
			// delivery; any other value, or no row, gives false.
			return "1".equals(queryString(con,
					"select expflag from prelendbook where rdid=? and barcode=? and state in (2,3) order by registerdate desc",
					rdid, barcode));
		} catch (SQLException e) {
			System.out.println("PreLendUtil.isNeedExpress:" + e.toString());
			return false;
		}
	}

	// 还书时该书是否有借出中的预借
	public static boolean isHasPreLend(Connection con, String barcode) {
		try {
			// count(*) always returns a row, so the answer is true whenever the count is not 0.
			return !"0".equals(queryString(con, "select count(*) from prelendbook where barcode=? and state=3", barcode));
		} catch (SQLException e) {
			System.out.println("PreLendUtil.isHasPreLend:" + e.toString());
			return false;
		}
	}

	public static void preLendReturnBook(Connection con, String barcode) throws SQLException {
		// Moves every state-3 record of the barcode to 5; unlike the other methods, it passes
		// SQLException to the caller.
		update(con, "update prelendbook set state=5,handledate=sysdate where barcode=? and state=3", barcode);
	}

	// 本馆读者且图书馆设置了送书服务（p_expressage）时可以送书上门
	public boolean isLibEnableSendBook(Connection con, String rdLib, String orglib) {
		try {
			// Requires the reader's library to equal orglib and at least one p_expressage row for
			// it; a null rdLib gives false without a query.
			return rdLib != null && rdLib.equals(orglib)
					&& !"0".equals(queryString(con, "select count(*) from p_expressage where libcode=?", orglib));
		} catch (SQLException e) {
			System.out.println("PreLendUtil.isLibEnableSendBook:" + e.toString());
			return false;
		}
	}

	// 本馆读者按读者类型，外馆读者按馆际读者类型处理
	public String getReaderType(Connection con, String rdid, String rdLib, String orglib) {
		try {
			// The column name is one of two fixed names, never taken from the arguments, before it
			// goes into the SQL.
			String col = rdLib != null && rdLib.equals(orglib) ? "rdtype" : "rdlibtype";
			String ret = queryString(con, "select " + col + " from reader where rdid=?", rdid);
			return ret == null ? "" : ret;
		} catch (SQLException e) {
			System.out.println("PreLendUtil.getReaderType:" + e.toString());
			return "";
		}
	}

	/**
	 * 读者当前的预借（登记和待取）加在借册数达到读者类型的可借册数时不能再预借
	 */
	public boolean isLoanExcess(Connection con, String rdid, String rdLib, String orglib, String barcode) {
		try {
			String rdtype = getReaderType(con, rdid, rdLib, orglib);
			String max = queryString(con, "select borrownum from p_rctype where readertype=?", rdtype);
			// A reader type missing from p_rctype gives a limit of 0, so every request counts as
			// excess.
			int maxNum = max == null ? 0 : Integer.parseInt(max);
			// Adds pre-lends in states 1 and 2 to current loans. With a limit of 5, 2 pending and
			// 3 on loan make 5, which already refuses.
			int num = Integer.parseInt(queryString(con,
					"select count(*) from prelendbook where rdid=? and state in (1,2)", rdid))
					+ Integer.parseInt(queryString(con, "select count(*) from loan_work where rdid=?", rdid));
			if (num >= maxNum) {
				addMsg("104", "读者的预借和在借册数已达到" + maxNum + "册，条码号为〔" + barcode + "〕的文献不能预借！");
				return true;
			}
			return false;
		} catch (Exception e) {
			addMsg("104", "检查读者预借数量出错：" + e.toString());
			return true;
		}
	}

	/**
	 * 检查读者证和欠款、超期，返回累积的信息（MSGROW），可以预借时 isProcessFlag() 为 true
	 */
	public String processReader(Connection con, String rdid, int curfun, String orglib) {
		// Starts as not passed; only a found, valid, unexpired card sets it to true before the
		// overdue and fee checks.
		processFlag = false;
		try {
			PreparedStatement st = con.prepareStatement(
					"select rdcfstate,rdenddate from reader where rdid=?");
			st.setString(1, rdid);
			ResultSet rs = st.executeQuery();
			if (!rs.next()) {
				addMsg("101", "读者证号〔" + rdid + "〕不存在！");
			} else if (rs.getInt("rdcfstate") != 1) {
				addMsg("101", "读者证不在【有效】状态，不能预借！");
			} else if (rs.getDate("rdenddate") != null
					&& rs.getDate("rdenddate").before(new java.sql.Date(System.currentTimeMillis() - 86400000L))) {
				addMsg("101", "读者证已经过期，不能预借！");
			} else {
				processFlag = true;
			}
			rs.close();
			st.close();
			if (processFlag) {
				// The overdue check and the unpaid-fee check both run, so a reader with both
				// problems gets both messages.
				if (!"0".equals(queryString(con,
						"select count(*) from loan_work where rdid=? and returndate<sysdate", rdid))) {
					addMsg("102", "读者有超期未还的图书，不能预借！");
					processFlag = false;
				}
				// sum returns null when there is no unpaid row, which counts as no debt.
				String fee = queryString(con, "select sum(fee) from cir_fin where paysign=0 and rdid=?", rdid);
				if (fee != null && Double.parseDouble(fee) > 0) {
					addMsg("102", "读者有未交罚款" + fee + "元，不能预借！");
					processFlag = false;
				}
			}
		} catch (SQLException e) {
			addMsg("100", "读者处理出错：" + e.toString());
			processFlag = false;
		}
		String ret = msgBuf.toString();
		// Cleared after reading so the next call on this instance starts with an empty buffer.
		msgBuf.setLength(0);
		return ret;
	}
}
