/*
 * Reads a library reader's fine records from the cir_fin table and builds the XML a circulation
 * client shows: reader totals, outstanding rows (paysign 0) and paid rows (paysign 1), wrapped in
 * RETURN. It also changes fine state: payFin moves rows from paysign 0 to 1, cancelFin moves them
 * to 2, and unpayFin adds negative offsetting rows, each writing log entries through log or
 * colonyLog and then re-running listFin so the caller gets a fresh listing. SetUserSession must be
 * called first, because these paths read login id, library code, IP and session XML from it.
 * getSerFin and its helpers separately compute refund totals per reader type from service fees and
 * special rules.
 */
package com.selledor.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The session and the pay type are plain instance fields with no synchronization, so every call
 * made on one instance shares them.
 */
public class circFinUtil
{
	/**
	 * Null until SetUserSession runs; wrapReturn, payFin, cancelFin, unpayFin and log dereference
	 * it.
	 */
	UserSession us;
	/**
	 * Starts as "0" and is changed only by payFin, which stores its paytype here before any log
	 * call. log and colonyLog compare it with "3" to decide whether to also draw the fee from
	 * prepay, so the cluster cancelFin sees whatever pay type the last payFin on this instance
	 * left.
	 */
	String isPayPre="0"; //是否使用预付款
	public circFinUtil() {		
	}
	public void SetUserSession(UserSession ous)
	{
		us = ous;
	}
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Brien
	 * becomes O''Brien; null stays null, and string concatenation then writes it as the text null.
	 */
	private static String escapeLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * Collects one reader's name, library, loan counts and limits, unpaid total and prepay
	 * balance, then formats them with wrapReader. Each helper runs its own query on the same
	 * connection, and a counter that failed shows up as -1 inside the XML.
	 */
	String  getReaderInfo(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		String retStr="";		
		try
		{
			s = con.createStatement();			
			String sql;
			String rdname = "";
			String rdid = "";
			String libname = "";
			String rdlib = "";
			int borrownum = 0;
			int maxloannum = 0;
			int libborrownum = 0;
			int libmaxloannum = 0;
			// Sum of unpaid fees; a reader with no unpaid rows gives 0.0.
			double money=getReaderMoney(con,rdbarno);	

			sql = "SELECT a.rdname,a.rdid,a.rdlib , l.simplename libname  FROM reader a  , p_libcode l where a.rdid ='"+escapeLiteral(rdbarno)+"' AND a.rdlib = l.libcode";
			res = s.executeQuery(sql);
			// When no reader row joins to p_libcode, the name fields stay empty, but the counts
			// below still run and the READER element is still built.
			if (res.next())
			{
				rdname = getUtil.getString(res,"rdname");
				rdid = getUtil.getString(res,"rdid");
				libname = getUtil.getString(res,"libname");
				rdlib = getUtil.getString(res,"rdlib");
			}		

			
		//读者当前最大借阅量
			maxloannum = getMaxLoanNum(con,rdbarno);
			// Counts loans whose holding belongs to the reader's own library; libborrownum counts
			// the rest, so the two add up to the reader's loans that join to a holding.
			borrownum = getLocalLoanedNum(con,rdbarno);
			// Uses the reader's rdlibtype, not rdtype, to look up the second limit in p_rctype.
			libmaxloannum = getLibMaxLoanNum(con,rdbarno);
			libborrownum = getLibLoanedNum(con,rdbarno);
			// Passed through as the string DbUtil.sqlSELECT returns, not parsed as a number.
			String prePayMoney = DbUtil.sqlSELECT(con, "select nvl(prepay,0) as prepay from rdaccount where rdid='"+escapeLiteral(rdbarno)+"'");
						
			retStr = wrapReader(rdid,rdname,libname,Integer.toString(borrownum), Integer.toString(maxloannum),Integer.toString(libborrownum),Integer.toString(libmaxloannum),String.valueOf(money),prePayMoney,rdlib);
			
		}
		catch (SQLException sqe)
		{
			// The exception text replaces the whole READER element, so callers get plain text in
			// its place.
			retStr = sqe.toString();			
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return retStr;
	}
	//读者当前最大借阅量
	int getMaxLoanNum(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		int num=0;		
		try
		{
			s = con.createStatement();			
			String sql; 
			// Matches reader type codes after trimming both sides, so padded codes still join. The
			// result is 0 when no row matches and -1 when the query fails.
			sql = "SELECT b.borrownum num FROM reader a, p_rctype b where a.rdid ='"+escapeLiteral(rdbarno)+"' and trim(a.rdtype)  = trim(b.readertype)";
			res = s.executeQuery(sql);
			if (res.next())
			{
				num = res.getInt("num");
			}				
		}
		catch (SQLException sqe)
		{
			num = -1;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return num;
	}
	
	
	//读者当前最大借阅量
	int getLibMaxLoanNum(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		int num=0;		
		try
		{
			s = con.createStatement();			
			String sql;
			// Same lookup as getMaxLoanNum, but keyed by rdlibtype; it returns 0 when no row
			// matches and -1 on failure.
			sql = "SELECT b.borrownum num FROM reader a, p_rctype b where a.rdid ='"+escapeLiteral(rdbarno)+"' and trim(a.rdlibtype)  = trim(b.readertype)";
			res = s.executeQuery(sql);
			if (res.next())
			{
				num = res.getInt("num");
			}				
		}
		catch (SQLException sqe)
		{
			num = -1;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return num;
	}	
	

	 //读者借阅未还图书的数量（包括外馆）
	 int getLoanedNum(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		int num=0;		
		try
		{
			s = con.createStatement();			
			String sql;                                   
			// Counts every open loan_work row for the reader, whichever library owns the copy.
			sql = "SELECT count(barcode) AS num FROM loan_work WHERE rdid = '"+escapeLiteral(rdbarno)+"'";
			res = s.executeQuery(sql);
			if (res.next())
			{
				num = res.getInt("num");
			}						
		}
		catch (SQLException sqe)
		{
			num = -1;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return num;
	}
	//本馆借阅图书的数量（不包括外馆）
	 int getLocalLoanedNum(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		int num=0;		
		try
		{
			s = con.createStatement();			
			String sql;                                   
			// Compares the trimmed owning library of each loaned copy with the reader's library;
			// loans with no matching holding row drop out of the join.
			sql = "SELECT count(l.barcode) AS num  FROM loan_work l , holding h , reader r  WHERE l.rdid = '"+escapeLiteral(rdbarno)+"' AND l.rdid = r.rdid AND l.barcode = h.barcode "+
				  " AND trim(h.orglib) = trim(r.rdlib)";
			res = s.executeQuery(sql);
			if (res.next())
			{
				num = res.getInt("num");
			}						
		}
		catch (SQLException sqe)
		{
			num = -1;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return num;
	}	
	//外馆借阅图书的数量（不包括本馆）
	 int getLibLoanedNum(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		int num=0;		
		try
		{
			s = con.createStatement();			
			String sql;                                   
			// The complement of getLocalLoanedNum: only copies whose owning library differs from
			// the reader's are counted.
			sql = "SELECT count(l.barcode) AS num  FROM loan_work l , holding h , reader r  WHERE l.rdid = '"+escapeLiteral(rdbarno)+"' AND l.rdid = r.rdid AND l.barcode = h.barcode "+
				  " AND trim(h.orglib) != trim(r.rdlib)";
			res = s.executeQuery(sql);
			if (res.next())
			{
				num = res.getInt("num");
			}						
		}
		catch (SQLException sqe)
		{
			num = -1;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return num;
	}	




	/**
	 * Counts the reader's loans of one circulation type held at one library and location; all
	 * three must match exactly, without trimming. It returns -1 on failure.
	 */
	int getLoanedNum(Connection con,String rdid,String cirtype,String orglib,String orglocal )
	{	

		
		Statement s = null;		
		ResultSet res = null;
		int num=0;		
		try
		{
			s = con.createStatement();			
			String sql;
			sql = "SELECT count(l.barcode) AS num  FROM loan_work l, holding h WHERE rdid = '"+escapeLiteral(rdid)+"' and h.barcode = l.barcode AND h.cirtype = '"+escapeLiteral(cirtype)+"' AND h.orglib = '"+escapeLiteral(orglib)+"' AND h.orglocal = '"+escapeLiteral(orglocal)+"'";
			res = s.executeQuery(sql);
			if (res.next())
			{
				num = res.getInt("num");
			}				
		}
		catch (SQLException sqe)
		{
			num = -1;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return num;
	}	
	
	/**
	 * Reads the deposit from rdaccount joined to reader. It returns 0.0 both when no account row
	 * exists and when the query fails, so the two cases look the same.
	 */
	double  getReaderDeposit(Connection con,String rdbarno)
	{	
		Statement s = null;		
		ResultSet res = null;
		double money=0.00;
		String sql = "";
		try
		{
			s = con.createStatement();
			sql = "SELECT a.deposit as money  FROM reader r , rdaccount a WHERE r.rdid = '"+escapeLiteral(rdbarno)
						+"' AND r.rdid = a.rdid";
		
			res = s.executeQuery(sql);
			if (res.next())
			{
				money = res.getDouble("money");
			}
	
		}
		catch (SQLException sqe)
		{
			money=0.00;
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return money;
	}
	/**
	 * SUM over no rows yields SQL NULL, which ResultSet.getDouble reports as 0, so a reader with
	 * nothing outstanding gets 0.0. A failure also leaves 0.0.
	 */
	double  getReaderMoney(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		double money=0.00;		
		try
		{
			s = con.createStatement();			
			String sql;

			sql = "SELECT SUM(fee) money FROM cir_fin WHERE paysign = 0 AND rdid = '"+escapeLiteral(rdbarno)+"'";
			res = s.executeQuery(sql);
			if (res.next())
			{
				money = res.getDouble("money");
			}						
		}
		catch (SQLException sqe)
		{
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return money;
	}
	/**
	 * Lists the reader's paysign 0 rows as ROW elements inside FINLIST. Each row carries its
	 * rowid, the same form that payFin, cancelFin and unpayFin match in their WHERE clauses. Title
	 * and call number come from extra single-value queries per row.
	 */
	String  getFinList(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		String retStr="";


		try
		{
			String  rowid = "";
			String  rownum = "";
			String  barcode = "";
			String  title = "";
			String  feetype = "";
			String  fee = "";
			String  regtime = "";
			String  feememo = "";
			String  loandate =  "";
			String  returndate = "";
			String reglib = "";
			String callno = "";
			s = con.createStatement();
			String sql = "SELECT f.rowid ,rownum, t.describe feetype, f.barcode,  f.fee, f.feememo , " +
			"f.regtime , f.loandate , f.returndate,f.reglib FROM  cir_fin f ,fintype t " +
			" WHERE f.paysign = 0 AND f.feetype = t.feetype AND f.rdid = '"+escapeLiteral(rdbarno)+"'";
			res = s.executeQuery(sql);
			while (res.next())
			{	
				// The date strings are reset on every row so that a NULL timestamp prints as empty
				// rather than keeping the previous row's value.
				regtime="";
				loandate="";
				returndate="";
				rowid = getUtil.getString(res,"rowid");
				// rownum is the position of the row in this result set, not a stored column.
				rownum = String.valueOf(res.getInt("rownum"));
				barcode = getUtil.getString(res,"barcode");				
				if(!barcode.equals(null)||!barcode.equals(""))
				{
					// These two lookups run once per fine row, so a list of n fines issues 2n
					// extra queries.
					callno = DbUtil.sqlSELECT(con,"select callno from holding where barcode='"+escapeLiteral(barcode)+"'");
					title=DbUtil.sqlSELECT(con,"select title from biblios b where exists(select bookrecno from holding h where h.bookrecno=b.bookrecno and barcode='"+escapeLiteral(barcode)+"')");
				}							
				feetype = getUtil.getString(res,"feetype");
				feememo = getUtil.getString(res,"feememo");
				// The fee is printed with Double.toString, e.g. 5 becomes "5.0".
				fee = String.valueOf(res.getDouble("fee"));
				java.sql.Timestamp ts =  res.getTimestamp("regtime");
				if(ts!=null)
					regtime= ts.toString();
				Timestamp ts_loan = res.getTimestamp("loandate");
				if(ts_loan!=null)
					loandate= ts_loan.toString();
				Timestamp ts_return = res.getTimestamp("returndate");
				if(ts_return!=null)
					returndate= ts_return.toString();

				reglib =  getUtil.getString(res,"reglib");

				retStr +=wrapFinItem(rowid, rownum, barcode, title, callno,  feetype,   fee,   feememo,   regtime,   loandate,   returndate,reglib);
				
			}
		}
		catch (SQLException sqe)
		{
			// The rows built so far are dropped; the caller then receives <FINLIST>-1</FINLIST>.
			retStr="-1";
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		// Wrapping happens after the finally block, so even the error marker is placed inside
		// FINLIST.
		retStr = wrapFinList(retStr);
		return retStr;
	}
	
	/**
	 * Same as getFinList but also selects orglib and uses the thirteen-argument wrapFinItem, so
	 * each ROW gains an ORGLIB element; listFin with usXML uses this variant.
	 */
	String  getFinListAddORGlib(Connection con,String rdbarno)
	{	
		
		Statement s = null;		
		ResultSet res = null;
		String retStr="";


		try
		{
			String  rowid = "";
			String  rownum = "";
			String  barcode = "";
			String  title = "";
			String  feetype = "";
			String  fee = "";
			String  regtime = "";
			String  feememo = "";
			String  loandate =  "";
			String  returndate = "";
			String reglib = "";
			String orglib = "";
			String callno = "";
			s = con.createStatement();
			String sql = "SELECT f.rowid ,rownum, t.describe feetype, f.barcode,  f.fee, f.feememo , " +
			"f.regtime , f.loandate , f.returndate,f.reglib,f.orglib FROM  cir_fin f ,fintype t " +
			" WHERE f.paysign = 0 AND f.feetype = t.feetype AND f.rdid = '"+escapeLiteral(rdbarno)+"'";
			res = s.executeQuery(sql);
			while (res.next())
			{	
				regtime="";
				loandate="";
				returndate="";
				rowid = getUtil.getString(res,"rowid");
				rownum = String.valueOf(res.getInt("rownum"));
				barcode = getUtil.getString(res,"barcode");				
				if(!barcode.equals(null)||!barcode.equals(""))
				{
					callno = DbUtil.sqlSELECT(con,"select callno from holding where barcode='"+escapeLiteral(barcode)+"'");
					title=DbUtil.sqlSELECT(con,"select title from biblios b where exists(select bookrecno from holding h where h.bookrecno=b.bookrecno and barcode='"+escapeLiteral(barcode)+"')");
				}							
				feetype = getUtil.getString(res,"feetype");
				feememo = getUtil.getString(res,"feememo");
				fee = String.valueOf(res.getDouble("fee"));
				java.sql.Timestamp ts =  res.getTimestamp("regtime");
				if(ts!=null)
					regtime= ts.toString();
				Timestamp ts_loan = res.getTimestamp("loandate");
				if(ts_loan!=null)
					loandate= ts_loan.toString();
				Timestamp ts_return = res.getTimestamp("returndate");
				if(ts_return!=null)
					returndate= ts_return.toString();
				reglib =  getUtil.getString(res,"reglib");
				// Read per row and passed straight into the ORGLIB element.
				orglib = getUtil.getString(res,"orglib");
				retStr +=wrapFinItem(rowid, rownum, barcode, title, callno,  feetype,   fee,   feememo,   regtime,   loandate,   returndate,reglib,orglib);
				
			}
		}
		catch (SQLException sqe)
		{
			retStr="-1";
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		retStr = wrapFinList(retStr);
		return retStr;
	}
	/**
	 * Same row shape as getFinList but selects paysign 1 rows and wraps them in PAYEDLIST; the
	 * error marker is again "-1" inside the wrapper.
	 */
	String  getPayedList(Connection con,String rdbarno)
	{	

		
		Statement s = null;		
		ResultSet res = null;
		String retStr="";


		try
		{
			String  rowid = "";
			String  rownum = "";
			String  barcode = "";
			String  title = "";
			String  feetype = "";
			String  fee = "";
			String  regtime = "";
			String  feememo = "";
			String  loandate =  "";
			String  returndate = "";
			String reglib = "";
			String callno = "";
			s = con.createStatement();
			String sql = "SELECT f.rowid ,rownum, t.describe feetype, f.barcode,  f.fee, f.feememo , " +
			"f.regtime , f.loandate , f.returndate,f.reglib FROM  cir_fin f ,fintype t " +
			" WHERE f.paysign = 1 AND f.feetype = t.feetype AND f.rdid = '"+escapeLiteral(rdbarno)+"'";
			res = s.executeQuery(sql);
			while (res.next())
			{	

				regtime="";
				loandate="";
				returndate="";
				rowid = res.getString("rowid");
				rownum = String.valueOf(res.getInt("rownum"));
				
				barcode = getUtil.getString(res,"barcode");
								
				if(!barcode.equals(null)||!barcode.equals(""))
				{
					callno = DbUtil.sqlSELECT(con,"select callno from holding where barcode='"+escapeLiteral(barcode)+"'");
					title=DbUtil.sqlSELECT(con,"select title from biblios b where exists(select bookrecno from holding h where h.bookrecno=b.bookrecno and barcode='"+escapeLiteral(barcode)+"')");
				}
				
				

				feetype = getUtil.getString(res,"feetype");
				feememo = getUtil.getString(res,"feememo");
				fee = String.valueOf(res.getDouble("fee"));
				java.sql.Timestamp ts =  res.getTimestamp("regtime");
				if(ts!=null)
					regtime= ts.toString();
				Timestamp ts_loan = res.getTimestamp("loandate");
				if(ts_loan!=null)
					loandate= ts_loan.toString();
				Timestamp ts_return = res.getTimestamp("returndate");
				if(ts_return!=null)
					returndate= ts_return.toString();

				reglib = getUtil.getString(res,"reglib");
				
				retStr += wrapFinItem(rowid, rownum,barcode, title, callno,feetype,fee, feememo,regtime, loandate, returndate,reglib)  ;
				
			}
		}
		catch (SQLException sqe)
		{
			retStr="-1";
			System.out.println(sqe.toString());
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		retStr = wrapPayedList(retStr);
		return retStr;
	}


	/**
	 * Builds one ROW element. Only title, call number and memo go through
	 * xmlUtils.changeXMLToValue; the other values are inserted as given. A null memo becomes empty
	 * first, while a null in another field prints as the text null.
	 */
	String wrapFinItem(String rowid,String rownum,String   barcode,String   title,String  callno,String   feetype,String   fee,String   feememo,String   regtime,String   loandate,String   returndate,String reglib )
	{
		String retStr="";
		if (feememo == null)
			feememo = "";
		retStr= "<ROW><ROWID>"  + rowid + "</ROWID>" +
		"<ROWNUM>"  + rownum + "</ROWNUM>" +
		"<BARCODE>"  + barcode + "</BARCODE>" +
		"<TITLE>"  + xmlUtils.changeXMLToValue(title) + "</TITLE>" +
		"<CALLNO>"  + xmlUtils.changeXMLToValue(callno) + "</CALLNO>" +
		"<FEETYPE>"  + feetype + "</FEETYPE>" +
		"<FEE>"  + fee + "</FEE>" +
		"<FEEMEMO>"  + xmlUtils.changeXMLToValue(feememo) + "</FEEMEMO>" +
		"<REGTIME>"  + regtime + "</REGTIME>" +
		"<LOANDATE>"  + loandate + "</LOANDATE>" +
		"<RETURNDATE>"  + returndate + "</RETURNDATE>" +
		"<REGLIB>"  + reglib + "</REGLIB>" +
		"</ROW>";
		return retStr;
	}
	/**
	 * Identical to the twelve-argument form apart from the extra trailing ORGLIB element.
	 */
	String wrapFinItem(String rowid,String rownum,String   barcode,String   title,String  callno,String   feetype,String   fee,String   feememo,String   regtime,String   loandate,String   returndate,String reglib,String orglib )
	{
		String retStr="";
		if (feememo == null)
			feememo = "";
		retStr= "<ROW><ROWID>"  + rowid + "</ROWID>" +
		"<ROWNUM>"  + rownum + "</ROWNUM>" +
		"<BARCODE>"  + barcode + "</BARCODE>" +
		"<TITLE>"  + xmlUtils.changeXMLToValue(title) + "</TITLE>" +
		"<CALLNO>"  + xmlUtils.changeXMLToValue(callno) + "</CALLNO>" +
		"<FEETYPE>"  + feetype + "</FEETYPE>" +
		"<FEE>"  + fee + "</FEE>" +
		"<FEEMEMO>"  + xmlUtils.changeXMLToValue(feememo) + "</FEEMEMO>" +
		"<REGTIME>"  + regtime + "</REGTIME>" +
		"<LOANDATE>"  + loandate + "</LOANDATE>" +
		"<RETURNDATE>"  + returndate + "</RETURNDATE>" +
		"<REGLIB>"  + reglib + "</REGLIB>" +
		"<ORGLIB>"  + orglib + "</ORGLIB>" +
		"</ROW>";
		return retStr;
	}
	/**
	 * The FINLIST wrapper is also applied to the "-1" error marker.
	 */
	String wrapFinList(String items)
	{
		String retStr="";
		retStr= "<FINLIST>" + items + "</FINLIST>";
		return retStr;
	}
	String wrapPayedList(String items)
	{
		String retStr="";
		retStr= "<PAYEDLIST>" + items + "</PAYEDLIST>";
		return retStr;
	}
	/**
	 * The element order here is what the client receives; the numeric values arrive already
	 * converted to strings.
	 */
	String wrapReader(String rdid,String rdname,String libname,String loanednum,String maxloannum,String libloanednum,String libmaxloannum,String money,String prePayMoney,String rdLib)
	{
		String retStr="";
		retStr= "<READER><RDID>" + rdid +"</RDID>" +
		"<RDNAME>" + rdname + "</RDNAME>" +
		"<LIBRARYNAME>" + libname + "</LIBRARYNAME>" +
		"<LOANEDNUM>" +loanednum +"</LOANEDNUM>" +
		"<MAXLOANNUM>" +maxloannum +"</MAXLOANNUM>" +
		"<LIBLOANEDNUM>" +libloanednum +"</LIBLOANEDNUM>" +
		"<LIBMAXLOANNUM>" +libmaxloannum +"</LIBMAXLOANNUM>" +
		"<MONEY>" + money +"</MONEY>"+
		"<PREPAYMONEY>"+prePayMoney+"</PREPAYMONEY>"+
		"<RDLIB>"+rdLib+"</RDLIB>"+
		"</READER>";
		return retStr;
	}	
	/**
	 * Uses the given session XML instead of reading it from the stored UserSession.
	 */
	String wrapReturn(String reader,String finlist,String payedlist,String usXML)
	{
		String retStr="";
		retStr= "<RETURN>" + reader + finlist + payedlist + usXML + "</RETURN>";
		return retStr;		
	}
	/**
	 * Appends us.getSessionXML(), so this form needs SetUserSession to have been called, even for
	 * the empty reply.
	 */
	String wrapReturn(String reader,String finlist,String payedlist)
	{
		String retStr="";
		retStr= "<RETURN>" + reader + finlist + payedlist + us.getSessionXML() + "</RETURN>";
		return retStr;		
	}
	
	/**
	 * rdid must not be null, since length() is called on it. An empty id returns a RETURN element
	 * that holds only the session XML; otherwise the reader, unpaid list and paid list are queried
	 * in that order and joined.
	 */
	public String listFin(Connection con,String rdid)
	{
		String xmlString = "";
		// This early return still goes through the three-argument wrapReturn, so the session is
		// needed here too.
		if (rdid.length()==0)
		{
			xmlString = wrapReturn("","","");
			return xmlString;
		}
		String reader = getReaderInfo(con,rdid);
		String finlist = getFinList(con,rdid);
		String payedlist = getPayedList(con,rdid);
		xmlString = wrapReturn(reader, finlist, payedlist);
		return xmlString;	
	}
	
	/**
	 * Takes session XML from the caller for the full reply, but the empty-id branch still uses the
	 * stored session.
	 */
	public String listFin(Connection con,String rdid,String usXML)
	{
		String xmlString = "";
		if (rdid.length()==0)
		{
			xmlString = wrapReturn("","","");
			return xmlString;
		}
		String reader = getReaderInfo(con,rdid);
		String finlist = getFinListAddORGlib(con,rdid);
		String payedlist = getPayedList(con,rdid);
		xmlString = wrapReturn(reader, finlist, payedlist,usXML);
		return xmlString;	
	}		
	/**
	 * Marks the selected fine rows as paid with the given pay type and serial number, logs each
	 * changed row, optionally deducts reader score, and returns a fresh listFin.
	 */
	public String payFin(Connection con,String rdid,String[] rows,String moneyStr,String paytype,String serialno)
	{
		String xmlString = "";
		String sql="";		
		// Stored before any logging so that log can check for pay type "3" and draw from prepay.
		isPayPre=paytype; 
		
		// A null selection changes nothing and just returns the current listing.
		if (rows==null)
			return listFin(con,rdid);
				
		for(int i=0;i<rows.length;i++)
		{
			// Statements are joined with "]]", the separator this code hands to DbUtil.batchDML,
			// e.g. two rows give "UPDATE ...]]UPDATE ...".
			if (i>0)
				sql +="]]";
				sql +=  "UPDATE cir_fin SET paysign = 1  , regtime = SYSDATE , regman = '" + us.getLoginID() + "',reglib='"+us.getLibcode()
				+ "',paytype='"+escapeLiteral(paytype)+"',serialno='"+escapeLiteral(serialno)+"' WHERE rowid = '" + escapeLiteral(rows[i]) + "' and paysign =0 ";
			
		}
		if (rows.length>0)
		{
			try
			{

				// Only the first selected row is checked. If it is no longer paysign 0, no row is
				// updated; otherwise the "paysign = 0" condition in each UPDATE keeps rows that
				// are already paid from being changed again.
				String ps = DbUtil.sqlSELECT(con,"select paysign from cir_fin where rowid = '" + escapeLiteral(rows[0]) + "'");
				if(StringUtils.isNotBlank(ps)&&"0".equals(ps)){//ps是否等于0
					// The result is read as space-separated status tokens; the i-th token is
					// paired with rows[i], so the tokens must come back in statement order.
					String k = DbUtil.batchDML(con, sql);
					
					LogForCirUtil.logCirSqlBatch(sql);
					if(k.contains("1")){//判断sql语句是否执行成功
						// For example, "1 0 1" logs rows[0] and rows[2] with action 2 and skips
						// rows[1].
						String[] split = k.split(" ");//以空格为分隔符   获取成功状态
						for(int i =0;i<split.length;i++){
							if(split[i].equals("1")){//判断第i条语句是否执行成功
								log(con,rows[i],2);
							}
						}
					}
					
					
				}
				
				//使用积分抵扣
				if(paytype.equals("4") &&  !moneyStr.trim().equals("") && !moneyStr.equals("0")){
					// The amount is converted into points using this library's exchange_money from
					// p_integral as the divisor.
					String chk_sql="select exchange_money from p_integral where libcode='"+us.getLibcode()+"'";
					String exchange_money = DbUtil.sqlSELECT(con,chk_sql);
					double postScore = 0;
					// If the rate or amount does not parse, an exception is thrown before the
					// score update and the empty catch ignores it, so the score is left unchanged.
					try{
						double rate = Double.parseDouble(exchange_money);
						double money = Double.parseDouble(moneyStr);
						// For example, 15 owed at a rate of 10 gives 1.5 before rounding;
						// Math.ceil then makes the deduction a whole number of points.
						postScore = (money / rate);
						postScore = Math.ceil(circUtil.calculate(postScore,2,0));//向上取整
						// Subtracts directly from reader.rdscore; nothing here checks that the
						// balance covers the deduction.
						String jifenSql = "update reader set rdscore = rdscore - " + postScore+ " where rdid = '" + escapeLiteral(rdid) + "'";
						String  jifenResult = DbUtil.sqlDML(con, jifenSql);//执行改变积分库存语句
						// The log row is written only when DbUtil.sqlDML did not report "-1", and
						// it records the deduction as a negative score.
						if(!jifenResult.equals("-1")){//是否执行成功
							LogForCirUtil.logCirSql(jifenSql);
                            String rdname=DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='"+escapeLiteral(rdid) +"'");
							String insertLogSql = "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) "+
							"values ('"+us.getLibcode()+"', '"+escapeLiteral(rdid)+"','"+escapeLiteral(rdname)+"', 1, '004', 0, "+(-postScore)+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','积分抵扣欠款"+escapeLiteral(moneyStr)+"，扣除积分："+(-postScore)+"','')";
							DbUtil.sqlDML(con, insertLogSql);//执行日志添加语句
							LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
						}
								    
						}catch(Exception e){}
				}
				
			}
			catch (SQLException sqe)
			{
				xmlString = sqe.toString();
			}
		}
		
		// Whatever happened above, including a caught SQLException, the result is replaced by the
		// fresh listing.
		xmlString = listFin(con,rdid);
		return xmlString;
	}
	/**
	 * Sets the selected paysign 0 rows to 2 and logs each changed one with action 4. Unlike
	 * payFin, it does not check the first row beforehand; the per-row "paysign = 0" condition
	 * alone decides which rows change.
	 */
	public String cancelFin(Connection con,String rdid,String[] rows,String money)
	{
		String xmlString = "";
		String sql="";
		if (rows==null)
			return listFin(con,rdid);
		for(int i=0;i<rows.length;i++)
		{
			if (i>0)
				sql +="]]";
			// Registrar and library come from the stored session.
			sql +=  "UPDATE cir_fin SET paysign = 2  , regtime = SYSDATE , regman = '" + us.getLoginID() + "',reglib='"+us.getLibcode()
			+ "' WHERE rowid = '" + escapeLiteral(rows[i]) + "' and paysign = 0 ";

		}
		if (rows.length>0)
		{
			try
			{
				// Status tokens are paired with rows by index, as in payFin.
				String k = DbUtil.batchDML(con, sql);
				LogForCirUtil.logCirSqlBatch(sql);

				if(k.contains("1")){//判断sql语句是否执行成功
					String[] split = k.split(" ");//以空格为分隔符   获取成功状态
					for(int i=0;i<split.length;i++){
						if(split[i].equals("1")){//判断第i条语句是否执行成功
							log(con,rows[i],4);
							
						}
					}
				}
			}
			catch (SQLException sqe)
			{
				xmlString = sqe.toString();
			}
		}
		xmlString = listFin(con,rdid);
		return xmlString;
	}	
	//群际取消罚款。
	public String cancelFin(Connection con,String rdid,String[] rows,String money,String usXML,String rdclustercode,String localcentercode,String ip,String libcode,String usID)
	{
		// Cancels fines across a cluster using the caller's user id, library and IP instead of the
		// session. It collects the centre and operator SQL that colonyLog builds for each row and
		// adds it to the reply as CENTERSQLLIST and OPERATORSQLLIST, each item ending in "##".
		String xmlString = "";
		String info="";
		String sql="";
		String opersql = "";
		String centersql = "";
		if (rows!=null)
		{
			for(int i=0;i<rows.length;i++)
			{
				if (i>0)
					sql +="]]";
					// This UPDATE has no paysign condition, so a selected row is set to 2 whatever
					// its current state.
					sql +=  "UPDATE cir_fin SET paysign = 2  , regtime = SYSDATE , regman = '" + escapeLiteral(usID) + "',reglib='"+escapeLiteral(libcode)	+ "' WHERE rowid = '" + escapeLiteral(rows[i]) + "'";
			}
			if (rows.length>0)
			{
				try
				{
					String result = DbUtil.batchDML(con, sql);

					// Every selected row goes through colonyLog unless the batch returned "-1";
					// the individual status tokens are not examined here.
					if(!"-1".equals(result)){
						LogForCirUtil.logCirSqlBatch(sql);
						for(int i=0;i<rows.length;i++)
					{
						 // colonyLog returns an empty string only when its own query fails; such
						 // rows add nothing to the two lists.
						 info=this.colonyLog(con, rows[i], 4, localcentercode,rdclustercode,ip ,libcode,usID);
						 if(!"".equals(info)){
							 // match[0] is the CENTERSQL part and match[1] the OPERATORSQL part,
							 // taken from colonyLog's "##"-joined return value.
							 String[]match=info.split("##");
							 centersql+=match[0]+"##";
							 opersql+=match[1]+"##";
						 }
					}	
						
					}
					
				}
				catch (SQLException sqe)
				{
					xmlString = sqe.toString();
				}
			}
		}
		// The listing is taken after the updates, so it already shows the cancelled rows as gone
		// from the unpaid list.
		xmlString = listFin(con,rdid,usXML);
		// Inserts the extra elements just before the closing RETURN tag. replaceAll treats the
		// replacement as a pattern, in which "$" and "\" have special meaning.
		xmlString=xmlString.replaceAll("</RETURN>", "<SIGN>1</SIGN><CENTERSQLLIST>"+centersql+"</CENTERSQLLIST>"+"<OPERATORSQLLIST>"+opersql+"</OPERATORSQLLIST></RETURN>");
		return xmlString;
	}	

	
	/**
	 * Reverses selected fines: each row's memo is updated, and for each row a paysign 1 row with
	 * the negated fee is inserted. All of these go in one batch, and each row is then logged with
	 * action 3.
	 */
	public String unpayFin(Connection con,String rdid,String[] rows,String money)
	{		
		String xmlString = "";
		String sql="";
		if (rows==null)
			return listFin(con,rdid);
		for(int i=0;i<rows.length;i++)
		{
			if (i>0)
				sql +="]]";
			// These memo updates come first in the batch; the offsetting INSERTs are appended
			// after them in the loop below.
			sql +=  "UPDATE cir_fin SET feememo = '已经退款'   WHERE rowid = '" + escapeLiteral(rows[i]) + "'";
		}

		// Builds an IN list of quoted rowids, e.g. two rows give "IN ('a','b')"; an empty array
		// would give "IN ()", but that case skips the block below.
		String tsql = "SELECT rdid,feetype,fee,barcode,bookrecno FROM cir_fin WHERE rowid IN (";
		for(int i=0 ;i<rows.length;i++)
		{
			if (i>0)
				tsql += ",";
				tsql +="'"+escapeLiteral(rows[i])+"'";
		}
		tsql += ")";

		if (rows.length>0)
		{		
			
			Statement s = null;		
			ResultSet res = null;			
			try
			{	
				String sitem;			
				int k;
				String feetype="";
				s = con.createStatement();
				res = s.executeQuery(tsql);	
				sitem = "";
				while (res.next())
				{
					feetype = getUtil.getString(res,"feetype");
					// Deposit rows get fee type "108" in the offsetting entry and every other type
					// gets "205".
					if (feetype.equals(Account.DEPOSIT))
						feetype = "108";
					else
						feetype="205";
						// Only feetype = "205" belongs to the else branch; this INSERT is built
						// for every row.
						sitem = "INSERT INTO cir_fin (rdid , feetype,fee , barcode , "+
								"bookrecno,regtime,regman,reglib,paysign,tranid) VALUES('"+
								 escapeLiteral(getUtil.getString(res,"rdid")) + "'," +
								"'" + feetype  + "'," +
								"-" + res.getDouble("fee") + "," +
								"'" + escapeLiteral(getUtil.getString(res,"barcode")) + "'," +
								res.getString("bookrecno") + "," +
								"SYSDATE," +"'"+us.getLoginID()+"',"+"'"+us.getLibcode()+"',"+" 1,"+Common.getCirfinTranID()+")"; 
					// sql already holds the memo updates whenever rows is non-empty, so a
					// separator is always added before each INSERT.
					if (sql.length()>0 )
						sql +="]]";
					sql += sitem;
				}
				// The batch result is not checked; every row is logged afterwards either way.
				DbUtil.batchDML(con, sql);
				LogForCirUtil.logCirSqlBatch(tsql);
				for(int i=0;i<rows.length;i++)
					log(con,rows[i],3);			
			}catch (SQLException sqe)
			{
				xmlString = sqe.toString();
				System.out.println(xmlString);
			}
			finally
			{
				try
				{
					if(res!=null) res.close();
					if(s!=null) s.close();
				}
				catch(Exception e)
				{
					System.out.println(e.toString());
				}
			}					
		}
		xmlString = listFin(con,rdid);
		return xmlString;
	}
	/**
	 * Runs the caller's query, whose rows must provide rdid, rdtype, descripe, sprule, servicefee,
	 * valdate and rdenddate. It adds up refunds per "rdtype||descripe" key and counts the readers
	 * who get one. It returns ROWSET XML with one ROW per key, or the exception text if the query
	 * fails. days is the number of days in one billing month and date is the reference day.
	 */
	public String getSerFin(Connection con,String sql,String sql_spec,String days,String date)
	{
		
		double servicFee=0.0d;//办证费
		int valdate=0; //有效期
		String endDate="";  //过期时间
		String xmlString = "";
		Statement s = null;		
		ResultSet res = null;
		double leMons=0.0d;//过期月数
		double serMoney=0.00d;//应退金额
		double retSerMoney=0.00d;//读者类型 退款总金额
		double perMonFee=0.00d; //个人月金额
		Map rdtypes = new HashMap();
		Map totalNumers = new HashMap();
		boolean is_retSerFee=false;   //读者是否退款
		StringBuffer bf = new StringBuffer();
		int n = 0;
		double retSpecSermoney=0.00d;
		int totalNum=0;
		String rdtypeName="";
		// Grouping key; rows whose rdtype and description are both equal add into the same total.
		String key=""; //rdtype||rdtypeName		
		DecimalFormat   df   =new   DecimalFormat("#0.0");
		SimpleDateFormat   sdf=new   SimpleDateFormat("yyyy-MM-dd");

		try
		{
			// Loaded once per call so that getSpecMoney can look rules up without querying for
			// each reader.
			Map rulesMap=getAllSpecRule(con);
			
			s = con.createStatement();
			res = s.executeQuery(sql);
			while(res.next())
			{
				
				is_retSerFee=false;
				rdtypeName=getUtil.getString(res,"descripe");
				key=getUtil.getString(res,"rdtype")+"||"+rdtypeName;
				//先判断是否可以根据特殊规则退读者费用。
				if(!getUtil.getString(res,"sprule").equals("")&&rulesMap.size()!=0){
					// A special-rule refund is added to the key's total before the service-fee
					// check, so it counts even for readers who are skipped below.
					retSpecSermoney=getSpecMoney(con,getUtil.getString(res,"sprule"),days,date,rulesMap);
					if(retSpecSermoney!=0){		
						is_retSerFee=true;
						// On first sight the key is also appended to bf; for a key already
						// present, the stored one-decimal text is parsed and added to.
						if(!rdtypes.containsKey(key))
						{						
							rdtypes.put(key, df.format(retSpecSermoney));//四舍五入 保留1位小数
							bf.append(key);							
						}
						else{
							retSerMoney=Double.parseDouble(rdtypes.get(key).toString());
							retSerMoney+=retSpecSermoney;
							rdtypes.put(key, df.format(retSerMoney));
						}
					}
				}
				
				// A zero or blank service fee skips the reader unless a special rule could apply;
				// in that case the fee is taken as 0 and the reader goes on.
				if(getUtil.getString(res,"servicefee").equals("0")||getUtil.getString(res,"servicefee").equals("")){
					if(getUtil.getString(res,"sprule").equals("")||rulesMap.size()==0){
						continue;
					}
					servicFee=0.0d;
				}else{
					servicFee=Double.parseDouble(getUtil.getString(res,"servicefee"));
				}
			
				String valDate=getUtil.getString(res,"valdate"); 
				double mons=0.0d;	
				
				if(!getUtil.getString(res,"valdate").equals("")){	
					//同样先判读者类型是否维护应退月金额
					valdate=Integer.parseInt(getUtil.getString(res,"valdate"));			
					// For example, valdate 365 and days 30 give 12.17, which is rounded half-up to
					// 12 months; a fee of 120 then gives 10 per month.
					mons=(double)valdate/Integer.parseInt(days);
					mons=Integer.parseInt(new StringBuilder().append(new BigDecimal(mons).setScale(0, BigDecimal.ROUND_HALF_UP)).toString());
					perMonFee=servicFee/mons;
					// By default the whole period counts as used, so when the end date is not
					// after the reference day the refund works out to 120 - 12*10 = 0.
					leMons=mons;
					endDate=getUtil.getString(res,"rdenddate");				
					try{
						// Dates are parsed as yyyy-MM-dd; an unparsable one is printed and leaves
						// leMons at the full period.
						if(!endDate.equals("")&&sdf.parse(endDate).after(sdf.parse(date)))
						{
							int notUsedDays=0;
							try {
								notUsedDays = getIntervalDays(sdf.parse(date),sdf.parse(endDate));
								if(notUsedDays == -1)
									continue;
							} catch (ParseException e) {									
								e.printStackTrace();
							}								
							if(notUsedDays<0)
								continue;
							// Used months = floor((valdate - remaining days) / days); e.g. 365 -
							// 100 = 265, and 265 / 30 gives 8, so the refund is 120 - 8*10 = 40.
							leMons=(int)Math.floor((double)(Integer.parseInt(valDate)-notUsedDays) / Integer.parseInt(days));
						}
						
					}catch(NumberFormatException e){
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}							
					// A valdate of 0 makes mons 0 and perMonFee infinite or NaN, so this
					// difference is not a finite number in that case.
					serMoney=servicFee-(leMons*perMonFee);	
					// Rounds half-up to one decimal through BigDecimal, e.g. 39.96 becomes 40.0.
					serMoney = Double.parseDouble(new StringBuilder().append(new BigDecimal(new StringBuilder().append(serMoney).toString()).setScale(1, BigDecimal.ROUND_HALF_UP)).toString());
					if(serMoney>0)
					{
						is_retSerFee=true;
						
						if(!rdtypes.containsKey(key))
						{							
							rdtypes.put(key, df.format(serMoney));//四舍五入 保留1位小数
						}
						else{							
							retSerMoney=Double.parseDouble(rdtypes.get(key).toString());
							retSerMoney+=serMoney;
							// Once a key's total passes 100000000 the loop stops, and the ROWSET
							// below is still built from what has been collected.
							if(retSerMoney>100000000)
							{
								System.out.println("--------太大了----");
								break;
							}
							rdtypes.put(key, df.format(retSerMoney));//四舍五入 保留1位小数
						}						
					}
					// Readers with no refund from either path are printed to stdout and not
					// counted.
					if(!is_retSerFee||rdtypes.size()<=0){						
						System.out.println("rdid:"+getUtil.getString(res,"rdid"));
						continue;
					}						
					else{
						//记录该类型读者的读者人数					
						if(!totalNumers.containsKey(key)){
							// Counts are kept as strings and parsed back on each increment.
							totalNumers.put(key,"1");
						}else{
							n=Integer.parseInt(totalNumers.get(key).toString());
							n++;
							totalNumers.put(key, n+"");
						}
					}
					
				}
			}			
			int k=0;	
			int totals=0;
			// HashMap iteration order is not insertion order, so the num attributes follow
			// whatever order the map yields.
			xmlString = "<ROWSET>";
			Iterator   iter  =  rdtypes.entrySet().iterator();   
			while  (iter.hasNext())   
			{   
				Map.Entry  entry  =  (Map.Entry)iter.next();   
				Object  keyType  =  entry.getKey();   
				Object  val  =  entry.getValue();
				if(totalNumers.containsKey(keyType)){
					totals=Integer.parseInt(totalNumers.get(keyType).toString());
				}
				// totals keeps its last value when a key has no count entry, which can happen for
				// keys filled only by a special-rule refund.
				xmlString += "<ROW num='"+k+"'>"+
				"<RDTYPE>"+keyType.toString()+"</RDTYPE>"+"<SUM>"+val.toString()+"</SUM>"+"<TOTAL>"+totals+"</TOTAL>"+"</ROW>";
				k++;
			}
			xmlString += "</ROWSET>";
			
		}catch (SQLException sqe)
		{
			xmlString=sqe.toString();		
			System.out.println(xmlString);
		}
		finally
		{
			try
			{
				if(res!=null) res.close();
				if(s!=null) s.close();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}		
	
		return xmlString;
		
	}
		
		/**
		 * Parses sprule as "ruleId:startDate" pairs separated by ";" and prices each pair against
		 * rulesMap through computMoney. Each pair overwrites specMoney, so the result reflects the
		 * last pair: if that pair names an unknown rule, the result is 0. A value with no ";" at
		 * all also returns 0.
		 */
		public double getSpecMoney(Connection con,String sprule,String setDays,String setDate,Map rulesMap){
			double specMoney=0;		
			String ruleID="";
			String ruleDate="";
			String sql_check="";
			String date_price="";
			String days="";
			String price="";
			String[] Arr=null;
			// For example, "A:d1;B:d2" gives the pairs A/d1 and B/d2; a pair without ":" is
			// ignored.
			if(sprule.indexOf(";")!=-1){
				String[] spArr=sprule.split(";");
				for(int i=0;i<spArr.length;i++){
					String rules=spArr[i];
					if(rules.indexOf(":")!=-1){
						String[] rulesArr=rules.split(":");
						for(int k=0;k<rulesArr.length;k++){
							// Only the first two parts are used, so extra ":"-separated parts do
							// not change the outcome.
							ruleID=rulesArr[0];
							ruleDate=rulesArr[1];							
							if(rulesMap.containsKey(ruleID)){
								date_price=rulesMap.get(ruleID).toString();
								if(date_price.indexOf(":")!=-1){
									Arr=date_price.split(":");
									days=Arr[0];
									price=Arr[1];	
									// The rule's stored value is "validDays:price", as built by
									// getAllSpecRule.
									specMoney=computMoney(days,price,ruleDate,setDays,setDate);
									
								}
							}else{
								specMoney=0;
							}				
						}
					}
				}
			}
			// The same one-decimal half-up rounding used in getSerFin.
			specMoney = Double.parseDouble(new StringBuilder().append(new BigDecimal(new StringBuilder().append(specMoney).toString()).setScale(1, BigDecimal.ROUND_HALF_UP)).toString());
			return specMoney;
		}
		
		/**
		 * Refund for one special rule: the price is spread over whole months of validity and
		 * months already used, counted from ruleDate to setDate, are subtracted. It returns 0 when
		 * no months are left or the dates are in the wrong order.
		 */
		public double computMoney(String days,String price,String ruleDate,String setDays,String setDate){
			double serMoney=0.0d;
			SimpleDateFormat   sdf=new   SimpleDateFormat("yyyy-MM-dd");
			if(days.equals("")||days.equals("0"))
				return 0;
			// Integer division: days "365" with setDays "30" gives 12 months, and anything under
			// 30 days gives 0 and an early return.
			int mons=Integer.parseInt(days)/Integer.parseInt(setDays);
			if(mons==0)
				return 0;				
			double fee=Double.parseDouble(price)/mons;			
			double perFee=fee;
			if(perFee==0)
				return 0;
			try {
				Date endSerDate=sdf.parse(setDate);
				Date startDate=sdf.parse(ruleDate);
				// getIntervalDays returns -1 when the rule starts after the reference day, and
				// that case is treated as no refund.
				int useDate=this.getIntervalDays(startDate, endSerDate);
				if(useDate==-1)
					return 0;
				int useMons=useDate/Integer.parseInt(setDays);
				int usedmons=useMons;	
				// For example, 95 days used gives 3 months; with 12 months that is fine, but 12 or
				// more used months returns 0.
				if(mons-usedmons<0||usedmons==mons){
					return 0;
				}
				// For example, price 120 over 12 months with 3 used gives 120 - 3*10 = 90; a
				// negative result is clamped to 0.
				serMoney=Double.parseDouble(price)-(perFee*usedmons);
				if(serMoney<0){
					serMoney=0.0d;
				}				
			} catch (ParseException e) {
				e.printStackTrace();
			}	
			
			return serMoney;
		}
		/**
		 * Maps each rule number to "spvalidate:price" for rules priced above zero. A failed query
		 * returns the map filled so far, usually empty, which makes getSerFin skip special rules.
		 */
		public Map  getAllSpecRule(Connection con){
			Statement s = null;		
			ResultSet res = null;
			String sql_check="";
			String retStr="";
			Map ruleMap=new HashMap();
			try
			{
				sql_check="select ruleno,spvalidate,price from p_serloan where  price>0";
				s = con.createStatement();
				res = s.executeQuery(sql_check);
				while(res.next())
				{
					// A duplicate ruleno keeps the value from whichever row is read last.
					ruleMap.put(getUtil.getString(res,"ruleno"), getUtil.getString(res,"spvalidate")+":"+getUtil.getString(res,"price"));		
					
				}
			}catch (SQLException sqe)
			{
				retStr = "-1";
				System.out.println(sqe.toString());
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
					System.out.println(e.toString());
				}
			}
			return ruleMap;
		}
		//起始日期晚于结束日期时返回-1
		public int getIntervalDays(Date startday,Date endday){  
		      
		 // Equal dates give 0.
		 if(startday.after(endday)){           
		 return -1;        
		 }         
		 long sl=startday.getTime();       
		 long el=endday.getTime();        
		 long ei=el-sl;                 
		 // Whole days, truncated: for example, 10.5 days of milliseconds gives 10. Daylight-saving
		 // shifts can make a calendar-day gap come out one short.
		 return (int)(ei/(1000*60*60*24));  
		 }
		/**
		 * Logs one fine row under a code built from its fee type and the action (2 for pay, 3 for
		 * unpay, 4 for cancel). When the last pay type was "3" it also deducts the fee from the
		 * reader's prepay balance and records a paysign 1 row with the negated fee.
		 */
		public void log(Connection con,String rowid,int action)
		{	
			Statement s = null;		
			ResultSet res = null;
			try
			{	
				s = con.createStatement();
				String rdid="";
				String bar = "";
				String feetype="";
				double fee=0;
				String tmpsql = "SELECT rdid,feetype,fee,barcode FROM CIR_FIN  WHERE rowid = '" + escapeLiteral(rowid) + "'";
				res = s.executeQuery(tmpsql);
				if (res.next())
				{
					rdid = getUtil.getString(res,"rdid");
					bar = getUtil.getString(res,"barcode");
					feetype = getUtil.getString(res,"feetype");
					fee = getUtil.getDouble(res,"fee");

					// isPayPre is set only by payFin, so unpay and cancel calls on the same
					// instance also draw from prepay if the last payment used type "3".
					if(isPayPre.equals("3")){
			         	//从数据库中的预付余额扣除罚款
						String  presql="update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+escapeLiteral(rdid)+"'";
						String  upStr=DbUtil.sqlDML(con,presql);
						LogForCirUtil.logCirSql(presql);
						// Written whether or not the prepay update succeeded; the check below only
						// prints a message.
						String Csql  = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,tranid) values ('"+ escapeLiteral(rdid) + "','115',-" +fee +  ",sysdate,'"+us.getLoginID() + "','" + us.getLibcode() + "','"+ escapeLiteral(bar) +"',1,"+Common.getCirfinTranID()+")";
						DbUtil.sqlDML(con,Csql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));
			            // An empty, null or "null" result from sqlDML is taken as failure and only
			            // printed.
			            if ((upStr==null)||(upStr.equals(""))||(upStr.equals("null"))) {
			        		System.out.println("[" +  rdid +"]条码[" + bar +"]罚款从预付款扣除[" + fee + "]失败!");
			        	}			 
			        }
					
					String logtype = "";
					if(feetype.equals(Account.RENTFEE)){
						// The code is "300" + action + a fee-type digit, e.g. a rent fee paid with
						// action 2 gives "30023"; unknown fee types end in 4.
						logtype = "300"+action+"3";
					}else if(feetype.equals(Account.OVERDATE)){
						logtype = "300"+action+"0";
					}else if(feetype.equals(Account.DAMAGE)){
						logtype = "300"+action+"1";
					}else if(feetype.equals(Account.LOST)){
						logtype = "300"+action+"2";
					}else if(feetype.equals(Account.PROCESSING_FEE)){
						logtype = "300"+action+"6";
					}else{
						logtype = "300"+action+"4";
					}
					// The pay type is passed as the first data value alongside reader, barcode and
					// fee.
					us.log(con,logtype,isPayPre, rdid,  bar,String.valueOf(fee) );
				}


			}
			catch (SQLException sqe)
			{
				System.out.println(sqe.toString());
			}
			finally
			{
				try
				{
					if(res!=null) res.close();
					if(s!=null) s.close();
				}
				catch(Exception e)
				{
					System.out.println(e.toString());
				}
			}
		}	
		//群际
		public String colonyLog(Connection con,String rowid,int action ,String localcentercode,String rdclustercode,String ip,String libcode,String usID)
		{	
			// Cluster version of log: it applies the same prepay deduction and log code, writes
			// its own log_cir row through uslog, and returns the SQL for the centre and for the
			// operator side as "<CENTERSQL>…</CENTERSQL>##<OPERATORSQL>…</OPERATORSQL>". A rowid
			// with no row still returns both tags, with empty content.
			Statement s = null;		
			ResultSet res = null;
			String rdid="";
			String bar = "";
			String feetype="";
			double fee=0;
			String tmpsql;
			String xmlString="";
			try
			{	
				s = con.createStatement();
				tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,orglib,localcode,feememo,tranid FROM CIR_FIN  WHERE rowid = '" + escapeLiteral(rowid) + "'";
				res = s.executeQuery(tmpsql);
				String tmpCenterSql="";
				String tmpoperatorSql="";
				if (res.next())
				{
					rdid = getUtil.getString(res,"rdid");
					bar = getUtil.getString(res,"barcode");
					feetype = getUtil.getString(res,"feetype");
					fee = getUtil.getDouble(res,"fee");					
					String bookrecno = getUtil.getString(res,"bookrecno");
					
					String orglib = getUtil.getString(res,"orglib");
					String localcode = getUtil.getString(res,"localcode");
					String feememo = getUtil.getString(res,"feememo");
					String tranID = getUtil.getString(res,"tranid");

					// The reader's home library is looked up separately, because cir_fin only
					// holds the fine's own library columns.
					String rdlib = this.getRdlib(con, rdid);
					if(isPayPre.equals("3")){
			         	//从数据库中的预付余额扣除罚款
						String  presql="update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+escapeLiteral(rdid)+"'";
						String  upStr=DbUtil.sqlDML(con,presql);
						LogForCirUtil.logCirSql(presql);
						String Csql  = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,tranid) values ('"+ escapeLiteral(rdid) + "','115',-" +fee +  ",sysdate,'"+escapeLiteral(usID) + "','" + escapeLiteral(libcode) + "','"+ escapeLiteral(bar) +"',1,"+Common.getCirfinTranID()+")";
						DbUtil.sqlDML(con,Csql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));
			            if ((upStr==null)||(upStr.equals(""))||(upStr.equals("null"))) {
			        		System.out.println("[" +  rdid +"]条码[" + bar +"]罚款从预付款扣除[" + fee + "]失败!");
			        	}			 
			        }
					String logtype = "";
					if(feetype.equals(Account.RENTFEE)){
						logtype = "300"+action+"3";
					}else if(feetype.equals(Account.OVERDATE)){
						logtype = "300"+action+"0";
					}else if(feetype.equals(Account.DAMAGE)){
						logtype = "300"+action+"1";
					}else if(feetype.equals(Account.LOST)){
						logtype = "300"+action+"2";
					}else if(feetype.equals(Account.PROCESSING_FEE)){
						logtype = "300"+action+"6";
					}else{
						logtype = "300"+action+"4";
					}
				//logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,data6,remark
					if(!tmpCenterSql.equals("")){
						tmpCenterSql+=" ]] ";
					
					}
					// A log_cluster insert whose remark names the local centre; it is returned as
					// text and not run here.
					tmpCenterSql+=" insert into log_cluster (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,data6,remark,regtime) values ('"
								+logtype+"','"+escapeLiteral(libcode) +"','" + escapeLiteral(usID)+"','"+escapeLiteral(ip)+"','"+escapeLiteral(rdlib)+"','"+escapeLiteral(rdid) + "','"+escapeLiteral(orglib)+"','"+escapeLiteral(bookrecno)+"','"+escapeLiteral(bar)+"','"+String.valueOf(fee)+"','分集群"+escapeLiteral(localcentercode)+"取消罚款',SYSDATE)";
					if(!tmpoperatorSql.equals("")){
						tmpoperatorSql+=" ]] ";
					}
					// Mirrors the fine into CIR_FIN_CLUSTER with paysign 2 and the current pay
					// type; bookrecno is unquoted, so an empty value leaves a gap in the VALUES
					// list.
					tmpoperatorSql+="INSERT INTO CIR_FIN_CLUSTER  (  rdculstercode,rdlib,rdid,feetype,fee,regtime,regman,reglib,  orglib,localcode,barcode,bookrecno,  paysign ,paytype,feememo,tranid  )  VALUES('"
									+escapeLiteral(rdclustercode)+"','"+escapeLiteral(rdlib)+"','"+escapeLiteral(rdid)+"','"+escapeLiteral(feetype)+"',"+fee+" , SYSDATE ,'"+escapeLiteral(usID)+"' , '"+escapeLiteral(libcode)+"',"+"'"+escapeLiteral(orglib)+"','"+escapeLiteral(localcode)+"','"+escapeLiteral(bar)+"',"+bookrecno+","+"2,'"+escapeLiteral(isPayPre)+"','"+escapeLiteral(feememo)+"',"+Common.getCirfinTranID()+")";
					
					// Joined to the operator SQL with " ]] ", the same separator the batch
					// statements use.
					tmpoperatorSql+=" ]] insert into log_cir  (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,regtime) values ('"
									+logtype+"',"+"'"+escapeLiteral(libcode)+"',"+"'"+escapeLiteral(usID)+"',"+"'"+escapeLiteral(ip)+"','"+escapeLiteral(isPayPre)+"',"+"'"+escapeLiteral(rdid)+"',"+"'"+escapeLiteral(bar)+"',"+"'"+String.valueOf(fee)+"','群际取消罚款',SYSDATE)";
					// This log row is written immediately on this connection, unlike the returned
					// SQL; its SQLException is caught by the handler below.
					this.uslog(con, logtype,isPayPre, rdid,  bar,String.valueOf(fee),ip,usID,libcode);
				}
				// The "##" between the two parts is what cancelFin splits on.
				xmlString="<CENTERSQL>"+tmpCenterSql+"</CENTERSQL>##"+"<OPERATORSQL>"+tmpoperatorSql+"</OPERATORSQL>";

			}
			catch (SQLException sqe)
			{
				System.out.println(sqe.toString());
			}
			finally
			{
				try
				{
					if(res!=null) res.close();
					if(s!=null) s.close();
				}
				catch(Exception e)
				{
					System.out.println(e.toString());
				}
			}
			return xmlString;
		}				
		
		
		
		/**
		 * Writes one log_cir row using explicit user, library and IP instead of the session; the
		 * timestamp is the database SYSDATE.
		 */
		public void uslog(Connection con,String logtype,String dat1,String dat2, String dat3,String dat4,String ip,String usID,String libcode) throws SQLException
		{	
			// An empty first value becomes an unquoted SQL null; any other value is quoted and
			// escaped.
			if (dat1.equals("")) dat1 = "null";

			String logSQL  ;
			logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ('"
			+escapeLiteral(logtype)+"',"+"'"+escapeLiteral(libcode)+"',"+"'"+escapeLiteral(usID)+"',"+"'"+escapeLiteral(ip)+"',"+("null".equals(dat1) ? dat1 : "'"+escapeLiteral(dat1)+"'")+","+"'"+escapeLiteral(dat2)+"',"+"'"+escapeLiteral(dat3)+"',"+"'"+escapeLiteral(dat4)+"',SYSDATE)";
			DbUtil.sqlDML(con,logSQL);
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));

		}

		
		/**
		 * Returns the reader's library code, or an empty string when the reader is missing or the
		 * query fails; errors are not reported.
		 */
		String getRdlib(Connection con,String rdbarno)
		{	
			String sret = "";
			
			Statement s = null;		
			ResultSet res = null;
			
			try
			{
				
				int num=0;					
				s = con.createStatement();			
				
				String sql = "select rdlib  from reader  where rdid = '"+escapeLiteral(rdbarno) +"'";
				res = s.executeQuery(sql);
				if (res.next())
				{
					sret = getUtil.getString(res,"rdlib");
				}
				
			}
			catch (SQLException e)
			{
				
			}
			finally
			{
				try
				{
					if(res!=null) res.close();
					if(s!=null) s.close();
				}
				catch(Exception e)
				{
					
				}
			}
			
			return sret;
		}		
		
		/**
		 * Runs getFinList for one fixed reader id on a pooled connection and closes the connection
		 * afterwards; no session is set, which getFinList does not need.
		 */
		public static void main(String args[]) throws Exception 
	{
		
		DbConnectionCache cp = DbConnectionCache.getInstance();
		Connection con = cp.getConnection();
		circFinUtil cUtil = new circFinUtil();
		try
		{
			cUtil.getFinList(con,"0001");
		}
		catch (Exception e)
		{
			System.out.print(e.toString());
		}
		finally
		{
			try
			{
				if (con != null && !con.isClosed())
				{
					con.close();
				}
			}
			catch (SQLException e)
			{
				System.out.println("关闭连接出错：" + e.toString());
			}
		}
	}	
	
}
