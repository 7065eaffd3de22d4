package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public final class circUtil {

	Vector vMsg;

	/* 获取读者当前馆内借阅量 */
	int getLocalLoanedNum(Connection con, String rdbarno) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String rdLib = DbUtil.sqlSELECT(con,
					"select rdlib from reader where rdid='" + rdbarno + "'");
			/* 读者在本馆的借阅量 */
			String sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarno + "') and orglib='" + rdLib + "'";

			String sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0)";
			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");

			sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarno + "') and orglib='" + rdLib + "'";
			sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1)";

			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");
			
			//查询当前馆内关联中心借阅的图书
			//如果启用了中心,再查询中心借阅量
	    	if(ClusterLoanClientUtil.isClusterLoan) {
	    		//按册计数
				sql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid='"+rdbarno+"' and r.rdid=n.rdid and r.rdlib=n.orglib and loannumsign=0";
				res=s.executeQuery(sql);
				if(res.next())
					num+=getUtil.getInt(res, "num");
				//按书目记录计数
    			sql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid='"+rdbarno+"' and r.rdid=n.rdid and r.rdlib=n.orglib and loannumsign=1)";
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
			String rdLib = DbUtil.sqlSELECT(con,
					"select rdlib from reader where rdid='" + rdbarno + "'");
			/* 读者在其他馆的借阅量 */
			String sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarno + "') and orglib!='" + rdLib + "'";

			String sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0)";
			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");

			sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid='"
					+ rdbarno + "') and orglib!='" + rdLib + "'";
			sqlTemp = sql + " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1)";

			res = s.executeQuery(sqlTemp);
			if (res.next())
				num += getUtil.getInt(res, "num");
			
			//查询在其他馆关联中心借阅的图书
			//如果启用了中心,再查询中心借阅量
	    	if(ClusterLoanClientUtil.isClusterLoan) {
	    		//按册计数
				sql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid='"+rdbarno+"' and r.rdid=n.rdid and r.rdlib!=n.orglib and loannumsign=0";
				res=s.executeQuery(sql);
				if(res.next())
					num+=getUtil.getInt(res, "num");
				//按书目记录计数
    			sql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid='"+rdbarno+"' and r.rdid=n.rdid and r.rdlib!=n.orglib and loannumsign=1)";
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
					+ rdbarno + "'";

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

}
