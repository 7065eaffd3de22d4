/*
 * Adds cluster-facing overloads to circUtil that fill in the current library or default arguments
 * for the lost-book, lost-fee, allow-lost and pay calls. The cluster pay variant reads the
 * reader's unpaid fines first. For each fine it builds a CIR_FIN_CLUSTER insert and a log_cir
 * insert joined by ]], then adds them with SIGN 1 to the XML the base pay returns. Lookups go
 * through queryOne, which returns null for no row or an SQL error.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 集群中心转来的流通处理（circServiceRemote、ClusterLoanClient 用）：就是 circUtil，另加这里几种调用形式
 */
public class circUtilRemote extends circUtil {
	//脱机操作时间
	public String offtime = "";
	//集群分中心代码
	String localCentercode = "";

	public void setLocalCentercode(String code) {
		localCentercode = code;
	}

	public boolean isAllowLost(Connection con, String strBook) {
		// Uses the inherited sLibCode as the library.
		return isAllowLost(con, strBook, sLibCode);
	}

	//附件丢失
	public String LostBook(Connection con, String bookbarno, double rate) {
		return super.LostBook(con, bookbarno, rate, true);
	}

	public String LostBook(Connection con, String bookbarno, double rate, boolean isAllowLost) {
		return LostBook(con, bookbarno, rate, -1, 0, isAllowLost, false);
	}

	public String LostBook(Connection con, String bookbarno, double rate, double payMoney) {
		return LostBook(con, bookbarno, rate, payMoney, 0);
	}

	public double getLostFee(Connection con, String barcode, double rate) {
		return getLostFee(con, barcode, rate, 0);
	}

	//现金缴费
	public String pay(Connection con, String rdid, String barcode, String curfun) {
		return pay(con, rdid, barcode, curfun, "1");
	}

	//集群读者缴费：另返回 SIGN 与 OPERATORSQL，收款的分馆执行它记下所收的款（同 circFinUtil.colonyLog）
	public String pay(Connection con, String rdid, String barcode, String curfun, String paytype,
			String rdculstercode, String localcentercode, String SerialNo) {
		String opersql = "";
		// Unpaid rows, paysign=0, are read before the base pay runs; rdlib comes from the reader
		// row by a scalar subquery.
		try (PreparedStatement ps = con.prepareStatement("select (select rdlib from reader r where r.rdid=f.rdid) rdlib,feetype,fee,orglib,"
				+ "localcode,barcode,bookrecno,feememo,tranid from cir_fin f where rdid=? and paysign=0")) {
			ps.setString(1, rdid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String t = rs.getString("feetype"), fee = String.valueOf(rs.getDouble("fee"));
					// Fee types 107, 201, 202, 203, 206 and 117 each map to their own log type;
					// every other type logs as 30024.
					String logtype = "107".equals(t) ? "30023" : "201".equals(t) ? "30020" : "202".equals(t) ? "30021" : "203".equals(t) ? "30022"
							: "206".equals(t) ? "30026" : "117".equals(t) ? "30218" : "30024";
					// Values pass through lit, but fee, bookrecno and tranid are inserted bare, so
					// a null bookrecno or tranid becomes the SQL null.
					opersql += (opersql.equals("") ? "" : "]]") + "INSERT INTO CIR_FIN_CLUSTER (rdculstercode,rdlib,rdid,feetype,fee,regtime,regman,reglib,"
							+ "orglib,localcode,barcode,bookrecno,paysign,paytype,feememo,tranid) VALUES(" + lit(rdculstercode) + "," + lit(rs.getString("rdlib"))
							+ "," + lit(rdid) + "," + lit(t) + "," + fee + ",SYSDATE," + lit(us.getLoginID()) + "," + lit(sLibCode) + "," + lit(rs.getString("orglib"))
							+ "," + lit(rs.getString("localcode")) + "," + lit(rs.getString("barcode")) + "," + rs.getString("bookrecno") + ",1," + lit(paytype)
							+ "," + lit(rs.getString("feememo")) + "," + rs.getString("tranid") + ")]]insert into log_cir (logtype,libcode,userid,ipaddr,data1,"
							+ "data2,data3,data4,regtime) values ('" + logtype + "'," + lit(sLibCode) + "," + lit(us.getLoginID()) + "," + lit(us.getIP()) + ","
							+ lit(paytype) + "," + lit(rdid) + "," + lit(rs.getString("barcode")) + ",'" + fee + "',SYSDATE)";
				}
			}
		} catch (SQLException e) {
			// On a query error the pay still runs, with an empty OPERATORSQL.
			System.out.println("circUtilRemote: " + e);
		}
		// Every </RETURN> gets SIGN and OPERATORSQL inserted before it; a result without one comes
		// back unchanged.
		return pay(con, rdid, barcode, curfun, paytype, SerialNo).replace("</RETURN>", "<SIGN>1</SIGN><OPERATORSQL>" + opersql + "</OPERATORSQL></RETURN>");
	}

	private static String lit(String v) {
		// Null becomes the SQL keyword null; anything else is quoted with its quotes doubled, e.g.
		// it's gives 'it''s'.
		return v == null ? "null" : "'" + v.replace("'", "''") + "'";
	}

	//罚款登记到读者所属馆
	public String getCinFinLib(Connection con, String rdid) {
		String lib = queryOne(con, "select rdlib from reader where rdid=?", rdid);
		// Falls back to the current library when the reader is missing or the query fails.
		return lib == null ? sLibCode : lib;
	}

	//交来的金额是否等于读者未付罚款的合计
	public boolean isMoneyRight(Connection con, String rdid, String money) {
		try {
			String sum = queryOne(con, "select nvl(sum(fee),0) from cir_fin where rdid=? and paysign=0", rdid);
			// Compares as doubles, so 10 and 10.00 match; non-numeric money or a failed query
			// gives false.
			return sum != null && Double.parseDouble(sum) == Double.parseDouble(money);
		} catch (Exception e) {
			return false;
		}
	}

	private static String queryOne(Connection con, String sql, String arg) {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, arg);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			System.out.println("circUtilRemote: " + e);
			return null;
		}
	}
}
