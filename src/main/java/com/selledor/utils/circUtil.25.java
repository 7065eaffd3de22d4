package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Circulation helpers: look up hold and reader state names, check whether a lost item
 * may be written off, and work out lost-item and overdue fees for a barcode.
 */
public final class circUtil {
	/**
	 * Passed as library code and operator to every fee log entry written below; both start empty.
	 */
	String sLibCode = "";
	String sRegMan = "";
	
	// Doubles single quotes so a value can be placed inside a SQL string literal
	private static String escapeSqlLiteral(String value) {
		// Example: a'b becomes a''b. A null value stays null and is concatenated into the SQL as
		// the text null.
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
	 * Set only by the five-argument getLostFee on a found loan row, as yyyy-MM-dd HH:mm:ss, and
	 * they keep the last call's values.
	 */
	private String loan_time;
	private String return_time;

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
						Account.addCirFinLogTitle(con, rdid, "206",processingFees, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30016", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(processingFees));
						addMsg("fin", "图书丢失加工费金额:"+Arith.round(processingFees,2));		
					}
						
					if(lostfee>0){
						//记录图书丢失应赔付金额
						Account.addCirFinLogTitle(con, rdid, "203", lostfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30012", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(lostfee));
						addMsg("fin", "应该丢失赔付金额:"+Arith.round(lostfee,2));
					}
					
					
					if(overfee>0){
						//记录图书丢失滞纳金
						Account.addCirFinLogTitle(con, rdid, "201", overfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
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
						Account.addCirFinLogTitle(con, rdid, "206",processingFees, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30016", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(processingFees));
						addMsg("fin", "图书丢失加工费金额:"+Arith.round(processingFees,2));		
					}
						
					if(lostfee>0){
						//记录图书丢失应赔付金额
						Account.addCirFinLogTitle(con, rdid, "203", lostfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
						writeLog(con, "30012", sLibCode, sRegMan, "", "", rdid, barcode,String.valueOf(lostfee));
						addMsg("fin", "应该丢失赔付金额:"+Arith.round(lostfee,2));
					}
					
					
					if(overfee>0){
						//记录图书丢失滞纳金
						Account.addCirFinLogTitle(con, rdid, "201", overfee, sRegMan, sLibCode, barcode, "", 0, loandate, returndate,title);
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

	
}
