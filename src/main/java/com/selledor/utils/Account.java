/*
 * Reads and records a reader's money records. An instance loads the reader's rdaccount balances
 * and unpaid cir_fin rows once, in its constructor, and then serves them from fields. The static
 * methods write cir_fin fee rows: each looks up the holding row for the barcode to fill orglib,
 * localcode and bookrecno, builds one INSERT with the text fields passed through
 * StringUtil.changeForSafeSql, and sends it to DbUtil.batchDML. save adds money to a reader's
 * prepay balance. All of them use the caller's Connection, never close it, and report failure as
 * -1 and success as 0.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public final class Account {

	/**
	 * Fee-type codes stored as text in cir_fin.feetype, so callers can pass them straight to the
	 * addCirFin methods.
	 */
	public final static String DEPOSIT = "101";

	public final static String CARDFEE = "102";

	public final static String SERVICEFEE = "103";

	public final static String CARDCHANGEFEE = "104";

	public final static String CHECK = "105";

	public final static String PREPAY = "106"; // 预存款充值

	public final static String RENTFEE = "107";

	public final static String OVERDATE = "201";

	public final static String DAMAGE = "202";

	public final static String LOST = "203";

	public final static String OTHER = "204";

	public static final String PROCESSING_FEE = "206";

	static Logger log = Logger.getLogger("DB");

	/**
	 * Borrowed from the caller, and only used during construction by loadInfo.
	 */
	Connection con;

	/**
	 * Holds the reader id used as rdid in both queries of loadInfo.
	 */
	String Account = "";

	/**
	 * These three balances stay 0 when the reader has no rdaccount row or the query fails.
	 */
	double deposit = 0;

	double prepay = 0;

	double arrearage = 0;

	String allRecords = "";

	String payedRecords = "";

	String unpayRecords = "";

	public Account(Connection cn, String account) {
		this.con = cn;
		this.Account = account;
		// Loading happens only here, so later changes in the database are not reflected in this
		// instance.
		loadInfo();
	}

	/**
	 * Errors are logged under the reader id and not rethrown, so the constructor always completes,
	 * possibly with the default values.
	 */
	void loadInfo() {
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT deposit,prepay,arrearage FROM rdaccount WHERE rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, Account);
			res = s.executeQuery();
			if (res.next()) {
				deposit = res.getDouble("deposit");
				prepay = res.getDouble("prepay");
				arrearage = res.getDouble("arrearage");
			}

			// xmlQuery takes a finished SQL string rather than a bound parameter, so the reader id
			// is embedded after StringUtil.changeForSafeSql; only rows with paysign 0 are kept.
			sql = "SELECT rdid , feetype, fee ,paysign FROM cir_fin WHERE paysign = 0 AND rdid = '"
					+ StringUtil.changeForSafeSql(Account) + "'";
			unpayRecords = DbUtil.xmlQuery(con, sql);

		} catch (SQLException e) {
			log.error("读者账户信息加载失败:" + Account, e);
		} finally {
			try {
				// The result set is closed before its statement, and close errors are ignored so
				// they cannot mask the outcome.
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}

	}

	public String getAccountInfo() {
		String xmlString = "";
		return xmlString;
	}

	public double getDeposit() {
		return deposit;
	}

	public double getPrepay() {
		return prepay;
	}

	public double getArrearage() {
		return arrearage;
	}

	String getCirFinRecords(String flag) {
		String xmlString = "";
		if (flag.equals("all")) {

		} else if (flag.equals("payed")) {

		} else if (flag.equals("unpay")) {

		}
		return xmlString;
	}

	public String getPayedRecords() {
		return getCirFinRecords("payed");
	}

	public String getUnpayRecords() {
		return unpayRecords;
	}

	public String getAllRecords() {
		return getCirFinRecords("all");
	}

	public static int addCirFin(Connection cn, String rdid, String feetype,
			double fee, String regman, String reglib, String barcode) {
		// Delegates with an empty memo and paysign 0.
		return addCirFin( cn,  rdid,  feetype,
			 fee,  regman,  reglib,  barcode ,"",0);
	}
	/**
	 * If the barcode has no holding row, orglib and localcode are written as empty strings and
	 * bookrecno as NULL; an existing bookrecno is embedded unquoted, as a number. regtime is the
	 * database's SYSDATE and tranid comes from Common.getCirfinTranID.
	 */
	public static int addCirFin(Connection cn, String rdid, String feetype,
			double fee, String regman, String reglib, String barcode, String feememo , int paysign) {
		String orglib = "";
		String localcode = "";
		String bookrecno = "";
		boolean rdACexist = false;
		PreparedStatement s = null;
		ResultSet res = null;
		String sql = "";
		try {
			sql = "SELECT barcode,bookrecno,orglocal,orglib  FROM holding WHERE barcode = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			if (res.next()) {
				orglib = res.getString("orglib");
				localcode = res.getString("orglocal");
				bookrecno = res.getString("bookrecno");
			}

			sql = "INSERT INTO cir_fin  ("
					+ "  rdid,feetype,fee,regtime,regman,reglib, "
					+ " orglib,localcode,barcode,bookrecno, "
					+                  " paysign ,feememo,tranid "
					+ " )  VALUES('" + StringUtil.changeForSafeSql(rdid) + "','" + StringUtil.changeForSafeSql(feetype) + "'," + fee
					+ " , SYSDATE , '" + StringUtil.changeForSafeSql(regman) + "' , '" + StringUtil.changeForSafeSql(reglib) + "'," + "'"
					+ StringUtil.changeForSafeSql(orglib) + "','" + StringUtil.changeForSafeSql(localcode) + "','" + StringUtil.changeForSafeSql(barcode) + "',"
					+ ("".equals(bookrecno) ? "NULL" : bookrecno) + "," + paysign + ",'" + StringUtil.changeForSafeSql(feememo) + "',"+Common.getCirfinTranID()+")";
			
					
			// When the memo contains this marker text, a second UPDATE is appended after the "]]"
			// separator so that it runs in the same batchDML call and flags the holding's
			// attachment as lost.
			if (feememo != null && feememo.indexOf("附件丢失赔付") != -1){
				sql = sql + "]]update holding set isattachmentlost =1 where barcode='" + StringUtil.changeForSafeSql(barcode) + "'";
			}
			String result = DbUtil.batchDML(cn, sql);
			// Failure is detected by searching batchDML's result text for "-1"; a null result
			// counts as success.
			if (result != null && result.indexOf("-1") > -1) {
				log.debug("财经记录失败:" + sql);
				return -1;
			}
			else  
				log.info("财经记录成功:" + sql);  

		} catch (SQLException sqe) {

			// Nothing is rolled back here; the caller's connection decides what happens to partial
			// work.
			System.out.println(sqe.toString());
			log.debug("财经记录失败:" + sql + "\n" + sqe);
			return -1;
		} finally {

			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return 0;
	}

	/**
	 * Same as the basic addCirFin but also stores loandate and returndate; Timestamp.toString
	 * gives "yyyy-mm-dd hh:mm:ss.f…", which matches the 'YYYY-MM-DD HH24:MI:SS.FF' mask given to
	 * TO_TIMESTAMP.
	 */
	public static int addCirFinLogReturnTime(Connection cn, String rdid,
			String feetype, double fee, String regman, String reglib,
			String barcode, String feememo, int paysign,
			Timestamp loandate, Timestamp returndate) {
		String orglib = "";
		String localcode = "";
		String bookrecno = "";
		PreparedStatement s = null;
		ResultSet res = null;
		String sql = "";
		try {
			sql = "SELECT barcode,bookrecno,orglocal,orglib  FROM holding WHERE barcode = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			if (res.next()) {
				orglib = res.getString("orglib");
				localcode = res.getString("orglocal");
				bookrecno = res.getString("bookrecno");
			}

			sql = "INSERT INTO cir_fin  ("
					+ "  rdid,feetype,fee,regtime,regman,reglib, "
					+ " orglib,localcode,barcode,bookrecno, "
					+                  " paysign ,feememo ,loandate ,returndate, tranid"
					+ " )  VALUES('" + StringUtil.changeForSafeSql(rdid) + "','" + StringUtil.changeForSafeSql(feetype) + "'," + fee
					+ " , SYSDATE , '" + StringUtil.changeForSafeSql(regman) + "' , '" + StringUtil.changeForSafeSql(reglib) + "'," + "'"
					+ StringUtil.changeForSafeSql(orglib) + "','" + StringUtil.changeForSafeSql(localcode) + "','" + StringUtil.changeForSafeSql(barcode) + "',"
					+ ("".equals(bookrecno) ? "NULL" : bookrecno) + "," + paysign + ",'" + StringUtil.changeForSafeSql(feememo) + "',"
					                +  "TO_TIMESTAMP('"+ loandate +"','YYYY-MM-DD HH24:MI:SS.FF'),"
					                +  "TO_TIMESTAMP('"+ returndate  +"','YYYY-MM-DD HH24:MI:SS.FF'),"
									+                 Common.getCirfinTranID()+")";
			String result = DbUtil.batchDML(cn, sql);
			if (result != null && result.indexOf("-1") > -1) {
				log.debug("财经记录失败:" + sql);
				return -1;
			}
			else
				log.info("财经记录成功:" + sql);

		} catch (SQLException sqe) {

			System.out.println(sqe.toString());
			log.debug("财经记录失败:" + sql + "\n" + sqe);
			return -1;
		} finally {

			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return 0;
	}

	/**
	 * Like the overload above, but regtime comes from the caller as text in 'YYYY-MM-DD
	 * HH24:MI:SS' form instead of SYSDATE, so a value in any other layout makes to_date fail and
	 * the method return -1.
	 */
	public static int addCirFinLogReturnTime(Connection cn, String rdid,
			String feetype, double fee, String regman, String reglib,
			String barcode, String feememo, int paysign,
			Timestamp loandate, Timestamp returndate,String regtime) {
		String orglib = "";
		String localcode = "";
		String bookrecno = "";
		PreparedStatement s = null;
		ResultSet res = null;
		String sql = "";
		try {
			sql = "SELECT barcode,bookrecno,orglocal,orglib  FROM holding WHERE barcode = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			if (res.next()) {
				orglib = res.getString("orglib");
				localcode = res.getString("orglocal");
				bookrecno = res.getString("bookrecno");
			}

			sql = "INSERT INTO cir_fin  ("
					+ "  rdid,feetype,fee,regtime,regman,reglib, "
					+ " orglib,localcode,barcode,bookrecno, "
					+                  " paysign ,feememo ,loandate ,returndate, tranid"
					+ " )  VALUES('" + StringUtil.changeForSafeSql(rdid) + "','" + StringUtil.changeForSafeSql(feetype) + "'," + fee
					+ " , to_date('" + StringUtil.changeForSafeSql(regtime) + "','YYYY-MM-DD HH24:MI:SS') , '" + StringUtil.changeForSafeSql(regman) + "' , '" + StringUtil.changeForSafeSql(reglib) + "'," + "'"
					+ StringUtil.changeForSafeSql(orglib) + "','" + StringUtil.changeForSafeSql(localcode) + "','" + StringUtil.changeForSafeSql(barcode) + "',"
					+ ("".equals(bookrecno) ? "NULL" : bookrecno) + "," + paysign + ",'" + StringUtil.changeForSafeSql(feememo) + "',"
					                +  "TO_TIMESTAMP('"+ loandate +"','YYYY-MM-DD HH24:MI:SS.FF'),"
					                +  "TO_TIMESTAMP('"+ returndate  +"','YYYY-MM-DD HH24:MI:SS.FF'),"
									+                 Common.getCirfinTranID()+")";
			String result = DbUtil.batchDML(cn, sql);
			if (result != null && result.indexOf("-1") > -1) {
				log.debug("财经记录失败:" + sql);
				return -1;
			}
			else
				log.info("财经记录成功:" + sql);

		} catch (SQLException sqe) {

			System.out.println(sqe.toString());
			log.debug("财经记录失败:" + sql + "\n" + sqe);
			return -1;
		} finally {

			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return 0;
	}

	/**
	 * Adds money to the prepay balance: an existing row with prepay 20 and money 5 becomes 25, and
	 * a NULL prepay becomes 5; a reader with no row gets a new one with deposit 0, prepay money
	 * and arrearage 0. The amount is embedded as-is, so a negative value lowers the balance.
	 */
	public static int save(Connection cn, String rdid, double money) {
		boolean rdACexist = false;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT rdid  FROM rdaccount WHERE rdid = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next())
				rdACexist = true;

			if (rdACexist) {
				sql = "UPDATE RDACCOUNT SET PREPAY = CASE WHEN PREPAY IS NULL THEN "
						+ money
						+ " ELSE PREPAY + "
						+ money
						+ " END "
						+ " WHERE rdid = '" + StringUtil.changeForSafeSql(rdid) + "'";
			} else
				sql = "INSERT INTO RDACCOUNT (rdid , deposit, prepay , arrearage) values ('"
						+ StringUtil.changeForSafeSql(rdid) + "' , 0 , " + money + " , 0 )";
			String result = DbUtil.batchDML(cn, sql);
			if (result != null && result.indexOf("-1") > -1)
				return -1;
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
			return -1;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return 0;
	}

	public static int pay(Connection cn, String rdid) {
		boolean rdACexist = false;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT rdid  FROM rdaccount WHERE rdid = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				rdACexist = true;
			} else {
				// A reader with no rdaccount row returns -1 before cir_fin is read.
				return -1;
			}

			// select rows to pay
			sql = "SELECT rowid , fee,reglib,orglib,paysign FROM cir_fin  "
					+ " WHERE rdid = ? "
					+ " AND paysign <> 1 ORDER BY regtime ";
			// The first pair is closed before the variables are reused, because the finally block
			// can only close the second pair.
			res.close();
			s.close();
			s = cn.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			while (res.next()) {
				rdACexist = true;
			}

		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
			return -1;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return 0;
	}

	/**
	 * Static counterpart of the instance getter; it returns 0 when the reader has no row or the
	 * query fails.
	 */
	public static double getDeposit(Connection cn, String rdid) {
		double deposit = 0;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT deposit FROM rdaccount WHERE rdid = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				deposit = res.getDouble("deposit");
			}

		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
			return deposit;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return deposit;

	}

	/**
	 * Same insert as addCirFinLogReturnTime with SYSDATE, plus a title column.
	 */
	public static int addCirFinLogTitle(Connection cn, String rdid,
			String feetype, double fee, String regman, String reglib,
			String barcode, String feememo, int paysign, Timestamp loandate,
			Timestamp returndate, String title) {
		String orglib = "";
		String localcode = "";
		String bookrecno = "";
		PreparedStatement s = null;
		ResultSet res = null;
		String sql = "";
		try {
			sql = "SELECT barcode,bookrecno,orglocal,orglib  FROM holding WHERE barcode = ?";
			s = cn.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			if (res.next()) {
				orglib = res.getString("orglib");
				localcode = res.getString("orglocal");
				bookrecno = res.getString("bookrecno");
			}
			// Single quotes are doubled so the title stays inside its literal: O'Neil is written
			// as O''Neil.
			if (title != null)
				title = title.replaceAll("'", "''");
			sql = "INSERT INTO cir_fin  ("
					+ "  rdid,feetype,fee,regtime,regman,reglib, "
					+ " orglib,localcode,barcode,bookrecno, "
					+                  " paysign ,feememo ,loandate ,returndate, tranid,title"
					+ " )  VALUES('" + StringUtil.changeForSafeSql(rdid) + "','" + StringUtil.changeForSafeSql(feetype) + "'," + fee
					+ " , SYSDATE , '" + StringUtil.changeForSafeSql(regman) + "' , '" + StringUtil.changeForSafeSql(reglib) + "'," + "'"
					+ StringUtil.changeForSafeSql(orglib) + "','" + StringUtil.changeForSafeSql(localcode) + "','" + StringUtil.changeForSafeSql(barcode) + "',"
					+ ("".equals(bookrecno) ? "NULL" : bookrecno) + "," + paysign + ",'" + StringUtil.changeForSafeSql(feememo) + "',"
					                +  "TO_TIMESTAMP('"+ loandate +"','YYYY-MM-DD HH24:MI:SS.FF'),"
					                +  "TO_TIMESTAMP('"+ returndate  +"','YYYY-MM-DD HH24:MI:SS.FF'),"
									+                 Common.getCirfinTranID()+", '" + title + "' )";
			String result = DbUtil.batchDML(cn, sql);
			if (result != null && result.indexOf("-1") > -1) {
				log.debug("财经记录失败:" + sql);
				return -1;
			}
			else
				log.info("财经记录成功:" + sql);

		} catch (SQLException sqe) {

			System.out.println(sqe.toString());
			log.debug("财经记录失败:" + sql + "\n" + sqe);
			return -1;
		} finally {

			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (SQLException e) {
			}
		}
		return 0;
	}

}
