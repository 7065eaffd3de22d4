package com.selledor.servlets;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.servlet.http.HttpServlet;

import oracle.xml.sql.OracleXMLSQLNoRowsException;

public final class Catalog extends HttpServlet
{
	/**
	 * These lookup tables are shared by all instances and requests. Each loads on first use and is
	 * not reloaded afterwards.
	 */
	private static BulkTable holdStateBt = null;

	private static BulkTable cirtypeBt = null;

	private static BulkTable localcodeBt = null;

	/**
	 * Returns "" if reading the record fails.
	 */
	public String getMarcContent(Connection con, String bookrecno)
	{
		String marcStr = "";
		try
		{
			marcUtil marc = new marcUtil(con, bookrecno, "biblios");
			marcStr = marc.editXML();
		}
		catch (SQLException sqle)
		{
			System.out.println("The method getMarcContent for class Catalog Throws SQLException:" + sqle);
		}
		catch (IOException ioe)
		{
			System.out.println("The method getMarcContent for class Catalog Throws IOException:" + ioe);
		}
		return marcStr;
	}

	/**
	 * Builds grid XML for the record's orders. totalCountStr is "own/all", e.g. 2 of 5 orders in
	 * UserLib gives "2/5".
	 */
	public StringBuffer getOrderList(Connection con, String bookrecno, String UserLib)
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		int selfLibCount = 0;
		int allLibCount = 0;
		try
		{
			st = con.prepareStatement("select libcode,batchno,recno,copies,to_char(ordertime,'YYYY-MM-DD') as ordertime,vendorno,orderno,memoinfo,volinfo from book_order where bookrecno=?");
			st.setString(1, bookrecno);
			rs = st.executeQuery();
			String recno = "";
			String libcode = "";
			while (rs.next())
			{
				recno = rs.getString("recno");
				libcode = rs.getString("libcode");
				sb.append("<row id=\"" + recno + "\">");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("batchno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(libcode) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("copies")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("ordertime")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("vendorno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("orderno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("volinfo")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("memoinfo")) + "</cell>");
				sb.append("</row>");
				if (libcode.equals(UserLib))
				{
					selfLibCount++;
				}
				allLibCount++;
			}
			sb.append("</rows>");
		}
		catch (SQLException sqle)
		{
			System.out.println("The method getOrderList for class Catalog Throws SQLException:" + sqle.toString());
		}
		catch (OracleXMLSQLNoRowsException e)
		{
			return new StringBuffer("<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\"></row>");
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException sqle)
				{
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + sqle.toString());
				}
			}
		}
		// The header is prepended only after the loop, since the counts are known only then.
		sb.insert(0, "<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\">");
		return sb;
	}

	/**
	 * Same layout as getOrderList, with holding rows. Location, circulation type and state codes
	 * are shown as names from the cached lookup tables.
	 */
	public StringBuffer getHoldingList(Connection con, String bookrecno, String UserLib)
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		int selfLibCount = 0;
		int allLibCount = 0;
		try
		{
			st = con.prepareStatement("select recno,barcode,orglib,orglocal,cirtype,state,volinfo,callno,regno,to_char(indate,'YYYY-MM-DD') as indate from holding where bookrecno=?");
			st.setString(1, bookrecno);
			rs = st.executeQuery();
			String recno = "";
			String libcode = "";
			while (rs.next())
			{
				recno = rs.getString("recno");
				libcode = rs.getString("orglib");
				sb.append("<row id=\"" + recno + "\">");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("barcode")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(libcode) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(translateLocalCode(con, rs.getString("orglocal"))) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(translateCirType(con, rs.getString("cirtype"))) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(translateHoldState(con, rs.getString("state"))) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("volinfo")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("callno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("regno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("indate")) + "</cell>");
				sb.append("</row>");
				if (libcode.equals(UserLib))
				{
					selfLibCount++;
				}
				allLibCount++;
			}
			sb.append("</rows>");
		}
		catch (SQLException sqle)
		{
			System.out.println("The method getHoldingList for class Catalog Throws SQLException:" + sqle.toString());
		}
		catch (OracleXMLSQLNoRowsException e)
		{
			return new StringBuffer("<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\"></row>");
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException sqle)
				{
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + sqle.toString());
				}
			}
		}
		sb.insert(0, "<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\">");
		return sb;
	}

	private static String translateHoldState(Connection con, String holdstate)
	{
		// A null code is compared as "", and codes missing from the table are returned unchanged.
		if (holdstate == null)
			holdstate = "";
		// A failed load leaves the field null, so the next call tries again. Until then codes are
		// shown untranslated.
		if (holdStateBt == null)
		{
			try
			{
				holdStateBt = DbUtil.btQuery(con, 0, 0, "select statetype,statename from p_holdstate");
			}
			catch (SQLException sqle)
			{
				System.out.println("The method translateHoldState for class Catalog Throws SQLException:" + sqle.toString());
				return holdstate;
			}
		}
		for (int i = 0; i < holdStateBt.getRowCounts(); i++)
		{
			// "" + turns a null table value into the text "null" before comparing.
			if (("" + holdStateBt.getValue(i, "statetype")).equals(holdstate))
			{
				return "" + holdStateBt.getValue(i, "statename");
			}
		}
		return holdstate;
	}

	private static String translateCirType(Connection con, String cir_type)
	{
		if (cir_type == null)
			cir_type = "";
		if (cirtypeBt == null)
		{
			try
			{
				cirtypeBt = DbUtil.btQuery(con, 0, 0, "select cirtype,name from p_bctype");
			}
			catch (SQLException sqle)
			{
				System.out.println("The method translateCirType for class Catalog Throws SQLException:" + sqle.toString());
				return cir_type;
			}
		}
		for (int i = 0; i < cirtypeBt.getRowCounts(); i++)
		{
			if (("" + cirtypeBt.getValue(i, "cirtype")).equals(cir_type))
			{
				return "" + cirtypeBt.getValue(i, "name");
			}
		}
		return cir_type;
	}

	private static String translateLocalCode(Connection con, String localcode)
	{
		if (localcode == null)
			localcode = "";
		if (localcodeBt == null)
		{
			try
			{
				localcodeBt = DbUtil.btQuery(con, 0, 0, "select localcode,name from p_local");
			}
			catch (SQLException sqle)
			{
				System.out.println("The method translateLocalCode for class Catalog Throws SQLException:" + sqle.toString());
				return localcode;
			}
		}
		for (int i = 0; i < localcodeBt.getRowCounts(); i++)
		{
			if (("" + localcodeBt.getValue(i, "localcode")).equals(localcode))
			{
				return "" + localcodeBt.getValue(i, "name");
			}
		}
		return localcode;
	}

	/**
	 * 合并书目：把表 tableName 中书目记录号 fbookrecno 改为 gbookrecno。
	 * 对于 book_commend、book_new 表，合并后可能出现重复记录，所以先删除重复的源记录。
	 * 此方法不提交事务。
	 * 
	 * @param con 数据库连接
	 * @param tableName 需要改变书目记录号的表名称
	 * @param fbookrecno 源书目记录号
	 * @param gbookrecno 目标书目记录号
	 * @return 更新的记录数，出错时为 -1
	 */
	private static String uniteUpdate(Connection con, String tableName, String fbookrecno, String gbookrecno)
	{
		// Only the two record numbers are bound; tableName goes into the SQL text as given.
		String temSql = "UPDATE " + tableName + " SET " + "BOOKRECNO=?" + " WHERE " + "bookrecno=?";
		int reStr = 0;
		PreparedStatement stmt = null;
		try
		{
			// Deleting first means the update below cannot give the target record a second row for
			// the same rdid. For book_new the key is cataname.
			if (tableName.equals("book_commend"))
			{
				String delSql = "delete from book_commend " + " b where b.bookrecno=?"
						+ " and exists (select bookrecno from book_commend a "
						+ "where b.rdid=a.rdid and a.bookrecno = ?)";
				stmt = con.prepareStatement(delSql);
				stmt.setString(1, fbookrecno);
				stmt.setString(2, gbookrecno);
				int num = stmt.executeUpdate();
				stmt.close();
				stmt = null;
				if (num < 0)
				{
					System.out.println("合并书目【" + fbookrecno + "】到【" + gbookrecno + "】时，删除book_commend重复记录出错!");
				}
			}
			else if (tableName.equals("book_new"))
			{
				String delSql = "delete from book_new b where b.bookrecno=?"
						+ " and exists (select bookrecno from book_new a " + "where b.cataname=a.cataname and a.bookrecno = "
						+ "?)";
				stmt = con.prepareStatement(delSql);
				stmt.setString(1, fbookrecno);
				stmt.setString(2, gbookrecno);
				int num = stmt.executeUpdate();
				stmt.close();
				stmt = null;
				if (num < 0)
				{
					System.out.println("合并书目【" + fbookrecno + "】到【" + gbookrecno + "】时，删除book_new重复记录出错!");
				}
			}
			// The first parameter is the target number and the second is the source number being
			// replaced.
			stmt = con.prepareStatement(temSql);
			stmt.setString(1, gbookrecno);
			stmt.setString(2, fbookrecno);
			reStr = stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Any failure, including one in the delete step, yields "-1". Statements already run
			// in this call are not undone here.
			return "-1";
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception e)
			{
				System.out.println("UniteUpdate_Close_Stmt_Error!");
			}
		}
		return Integer.toString(reStr);
	}

	/**
	 * 合并书目时处理订单表 book_order：
	 *       对源书目与目标书目中同批次的订单，把 book_check 中的订单指向改为目标订单；
	 *       采购方式相同时删除源订单并把复本数累加到目标订单；
	 *       采购方式不同时，删除采购方式为 2 的订单，若都不是 2 则删除源订单并累加复本数；
	 *       最后把 book_order 中其余的源书目记录号改为目标书目记录号。
	 * 
	 * @param con
	 * @param fbookrecno
	 * @param gbookrecno
	 * @return 批量执行的结果，出错时为 -1
	 */
	private static String uniteUpdateOrder(Connection con, String fbookrecno, String gbookrecno)
	{
		// Pairs each source order with every target order in the same batch, so one source order
		// can appear in several rows.
		String sql = "select f.recno,f.copies,f.ordertype,g.recno grecno,g.copies gcopies,"
				+ "g.ordertype gordertype from book_order f,book_order g where f.bookrecno =?"
				+ " and g.bookrecno=? and f.batchno=g.batchno";
		String retStr = "";
		PreparedStatement stmt = null;
		ResultSet res = null;
		String sqlStr = "";
		String frecno = "";
		String fordertype = "";
		String grecno = "";
		String gordertype = "";
		int fcopies = 0;
		int gcopies = 0;
		try
		{
			// Parsed before any statement runs, so a non-numeric record number ends the method
			// with "-1". The parsed forms are written into the closing update text.
			String fNo = numericValue(fbookrecno);
			String gNo = numericValue(gbookrecno);
			stmt = con.prepareStatement(sql);
			stmt.setString(1, fbookrecno);
			stmt.setString(2, gbookrecno);
			res = stmt.executeQuery();
			while (res.next())
			{
				frecno = res.getString("recno");
				fcopies = res.getInt("copies");
				fordertype = res.getString("ordertype");
				fordertype = CommonUtil.sqlValidate(fordertype);
				grecno = res.getString("grecno");
				gcopies = res.getInt("gcopies");
				gordertype = res.getString("gordertype");
				// Check rows are repointed first, so none still refers to a source order deleted
				// later in the same batch.
				String tmpSql = "update book_check set orderrecno=" + grecno + " where orderrecno=" + frecno;
				// Same purchase type: the source order is merged into the target. For example, 3
				// source copies and 2 target copies leave one order with 5.
				if (fordertype.equals(gordertype))
				{
					tmpSql += "]]delete from book_order where recno=" + frecno;
					tmpSql += "]]update book_order set copies=" + (fcopies + gcopies) + " where recno=" + grecno;
				}
				else
				{
					// Different types: an order of type "2" is dropped without adding its copies.
					// If neither order is "2", the source is merged into the target as above.
					if (fordertype.equals("2"))
					{
						tmpSql += "]]delete from book_order where recno=" + frecno;
					}
					else if (gordertype.equals("2"))
					{
						tmpSql += "]]delete from book_order where recno=" + grecno;
					}
					else
					{
						tmpSql += "]]delete from book_order where recno=" + frecno;
						tmpSql += "]]update book_order set copies=" + (fcopies + gcopies) + " where recno=" + grecno;
					}
				}
				// Statements in sqlStr are separated by "]]" for DbUtil.batchDML.
				if (sqlStr.equals(""))
				{
					sqlStr += tmpSql;
				}
				else
				{
					sqlStr += "]]" + tmpSql;
				}
			}
			// The closing update is always added. It moves source orders that had no batch match
			// onto the target record.
			if (sqlStr.equals(""))
			{
				sqlStr += "update book_order set " + "BOOKRECNO=" + gNo + " WHERE " + "bookrecno=" + fNo;
			}
			else
			{
				sqlStr += "]]" + "update book_order set " + "BOOKRECNO=" + gNo + " WHERE " + "bookrecno="
						+ fNo;
			}
			retStr = DbUtil.batchDML(con, sqlStr);
			if (retStr.matches("-1"))
			{
				retStr = "-1";
			}
		}
		catch (Exception e)
		{
			return "-1";
		}
		finally
		{
			try
			{
				if (res != null)
				{
					res.close();
					res = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception e)
			{
				System.out.println("UniteUpdateOrder_Close_Stmt_Error!");
			}
		}
		return retStr;
	}

	/**
	 * Trims and normalises a numeric string, e.g. " 0042 " becomes "42". Non-numeric text throws
	 * NumberFormatException and null throws NullPointerException, which the calling try blocks
	 * turn into their error result.
	 */
	private static String numericValue(String value)
	{
		return Long.toString(Long.parseLong(value.trim()));
	}

	/**
	 * 判断此书目记录是否属于某一图书馆
	 * 
	 * @param con
	 * @param bookrecno
	 * @param libcode
	 * @param booktype
	 * @return
	 */
	public String isBookMyLib(Connection con, String bookrecno, String libcode, String booktype)
	{
		// The result is the string "true" or "false", not a boolean.
		String mes = "false";
		// 引号内的馆代码需转义单引号
		String safeLibcode = String.valueOf(libcode).replace("'", "''");
		String sql;
		String ret;
		try
		{
			// A non-numeric bookrecno throws here and the method answers "false".
			String recno = numericValue(bookrecno);
			// 查询馆藏
			sql = "select count(bookrecno) from holding where orglib='" + safeLibcode + "' and bookrecno=" + recno;
			ret = DbUtil.sqlSELECT(con, sql);
			// A null result, "-1" or "0" all mean not found; any other count means the record
			// belongs to the library.
			if (ret == null || ret.equals("-1") || ret.equals("0"))
			{
				// booktype "2" searches the serial tables and any other value the monograph
				// tables. A null booktype throws, giving "false".
				if (!booktype.equals("2"))
				{
					// 查询 普通文献订单图书 分馆
					sql = "select count(bookrecno) from book_order where libcode='" + safeLibcode + "' and bookrecno="
							+ recno;
					ret = DbUtil.sqlSELECT(con, sql);
					if (ret == null || ret.equals("-1") || ret.equals("0"))
					{
						// 查询 普通文献验收图书 分馆
						sql = "select count(bookrecno) from book_check where libcode='" + safeLibcode + "' and bookrecno="
								+ recno;
						ret = DbUtil.sqlSELECT(con, sql);
						if (ret == null || ret.equals("-1") || ret.equals("0"))
						{
							return mes;
						}
						mes = "true";
						return mes;
					}
					mes = "true";
					return mes;
				}
				else
				{
					// 查询 期刊订单 分馆
					sql = "select count(bookrecno) from ser_order where libcode='" + safeLibcode + "' and bookrecno="
							+ recno;
					ret = DbUtil.sqlSELECT(con, sql);
					if (ret == null || ret.equals("-1") || ret.equals("0"))
					{
						// 查询期刊的验收图书
						sql = "select count(bookrecno) from ser_check where libcode='" + safeLibcode + "' and bookrecno="
								+ recno;
						ret = DbUtil.sqlSELECT(con, sql);
						if (ret == null || ret.equals("-1") || ret.equals("0"))
						{
							return mes;
						}
						mes = "true";
						return mes;
					}
					mes = "true";
					return mes;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("isBookMyLib 异常：" + e.toString());
			mes = "false";
			return mes;
		}
		// Reached only when the holding count was found.
		mes = "true";
		return mes;
	}

	public String getPreRdidByBar(Connection con, String barcode)
	{
		// Quotes are doubled for the literal, and a null barcode becomes the text "null".
		String sql = "select rdid from prelendbook where barcode='" + String.valueOf(barcode).replace("'", "''") + "'";
		String rdids = "";
		try
		{
			rdids = DbUtil.sqlSELECT(con, sql);
			// Multiple values separated by "]]" are returned comma-separated, e.g. "R1]]R2"
			// becomes "R1,R2".
			rdids = rdids.replaceAll("]]", ",");
			return rdids;
		}
		catch (Exception e)
		{
			System.out.println("getPreRdidByBar 异常：" + e.toString());
			return rdids;
		}
	}

	public static String getMarctypeName(Connection con, String marcname, String booktype)
	{
		String marctypeName = "";
		try
		{
			String sql = "select descripe from p_marc where marcname='" + String.valueOf(marcname).replace("'", "''")
					+ "' and booktype=" + numericValue(booktype) + " and rownum <2";
			marctypeName = DbUtil.sqlSELECT(con, sql);
		}
		catch (Exception e)
		{
			System.out.println("getMarctypeName 异常：" + e.toString());
		}
		// An exception leaves ""; a null result is passed through as null.
		if (marctypeName != null)
		{
			marctypeName = marctypeName.trim();
		}
		return marctypeName;
	}

	public static void main(String[] arg)
	{
		String[][] searchArr = { { "a.title", "java" }, { "b.isbn", "7-111" }, { "hld.barcode", "111111" } };
		Catalog c = new Catalog();
		String sql = c.getSearchSQL(searchArr, "1", "CNMARC", "WHUTL");
		System.out.println("sql=" + sql);
	}
}
