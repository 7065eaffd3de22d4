/*
 * Runs SQL over a caller-supplied JDBC connection and returns the results in one of three shapes.
 * The first is a flat string with ]] between columns and [[ between rows. The second is Oracle XML
 * built by OracleXMLQuery, and the third is a BulkTable of per-row maps. Most helpers catch errors
 * and return the string "-1" instead of throwing, so callers must test for it. The paging xmlAdmin
 * methods first get a row count through sqlSELECT, then use it to clamp the page and build a
 * NAVBAR block that xmlUtils.xmlMerg joins to the XML. doDML and doSEL choose a helper from a mode
 * keyword, and the BLOB helpers move bytes through oracle.sql.BLOB streams; methods close the
 * statements, result sets and queries they open but never the connection.
 */
package com.selledor.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.xml.sql.OracleXMLSQLNoRowsException;
import oracle.xml.sql.query.OracleXMLQuery;

/**
 * Holds no state: every method is static and works only on the connection and strings passed in.
 */
public class DbUtil {
	//xml和sql合并为内部处理的未包装格式,是某些工具函数的参数格式

	/**
	 * <code>absQUOTE</code>
	 *
	 * @param chars 一个字符数组类型的sql语句
	 * @param pos 索引
	 * @return a String value
	 */
	private static String absQUOTE(char[] chars, int pos) {
		// Returns the text that replaces chars[pos] in the rebuilt statement. Any character other
		// than a single quote is passed through unchanged. A quote comes back either single, when
		// it is taken as a literal boundary, or doubled, when it is taken as a quote inside a
		// literal. A negative index, or one greater than the array length, returns an empty
		// string.
		if (0 > pos || pos > chars.length)
			return ("");
		else if (chars[pos] != '\'')
			return (new StringBuilder().append(chars[pos]).toString());
		// 是定义字符串还是转义字符
		boolean fwd = false;
		// 向前看
		int j = pos - 1;
		// Looks back past whitespace to the nearest earlier character. A quote that follows an
		// opening parenthesis, a comma or an equals sign is taken to open a literal; for ", 'abc'"
		// the scan lands on the comma, so the quote stays single.
		char tchar = chars[j];
		while (Character.isWhitespace(tchar) && j > 1)
			tchar = chars[j--];
		if (tchar == '(' || tchar == ',' || tchar == '=')
			fwd = true;
		else {
			// 向后看
			j = pos + 1;
			// Otherwise looks ahead past whitespace. A quote is taken to close a literal when it
			// is followed by a comma, ')', ']' or 'w', or when the scan reaches the end of the
			// array. It is also taken to close one when whitespace and then 'a' or 'o' follow it.
			tchar = chars[j];
			while (Character.isWhitespace(tchar) && j < chars.length)
				tchar = chars[j++];
			if (tchar == ',' || tchar == ')' || tchar == ']' || tchar == 'w' || j == chars.length
					|| (j > pos + 1 && (tchar == 'a' || tchar == 'o')))
				fwd = true;
		}
		// A quote matched by neither rule is doubled, which is how SQL writes a quote inside a
		// string literal. Tracing main's input: the quotes inside 'asdfasd'asdfdsaf'asdf' sit
		// between letters other than w, a and o, so each becomes ''. The outer pair follows a
		// comma and precedes ')', so both stay single.
		if (fwd)
			return ("'");
		else
			return ("''");
	}

	/**
	 * DbUtil 的静态 parseSQL 方法,目的是把sql语句中的divide字符转换为转义字符
	 *
	 * @param srcSQL
	 *            一个要检查的SQL语句
	 * @return String
	 */
	public static String parseSQL(String srcSQL) {
		// 没有单引号就不作处理
		if (srcSQL.indexOf("'") == -1)
			return srcSQL;
		String destSQL = "";
		// The added space gives absQUOTE's look-ahead a character to read after a quote that ends
		// the input; the returned text keeps that trailing space.
		srcSQL = srcSQL + " ";
		char[] sqlA = srcSQL.toCharArray();
		// Rebuilds the statement one character at a time, so only quotes can change and every
		// other character is copied as is.
		for (int i = 0; i < sqlA.length; ++i) {
			destSQL += absQUOTE(sqlA, i);
		}
		return (destSQL);
	}

	/**
	 * DbUtil 的静态 sqlSELECT 方法,目的是把sql语句作查询并返回非包装的字符串,[[为定界符,"-1"代表有错误
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个或多个SQL查询语句
	 * @return String
	 */
	public static String sqlSELECT(Connection con, String sql) throws SQLException {
		// Columns within a row are joined by ]] and rows by " [[ ". Two rows of (1, null) give
		// "1]]  [[ 1]] ", and an empty result gives an empty string rather than "-1".
		StringBuffer retBuffer = new StringBuffer();

		Statement s = null;
		ResultSet res = null;
		ResultSetMetaData meta = null;
		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			meta = res.getMetaData();
			int cols = meta.getColumnCount();
			int recNum = 0; // 总记录数
			// 以]]为字段定界符
			// 以[[为记录定界符
			while (res.next()) {
				// 先输出记录分隔符 [[
				if (recNum > 0) {
					retBuffer.append(" [[ ");
				}
				for (int i = 1; i <= cols; i++) {
					Object val = res.getObject(i);
					// A null, or a value that trims to nothing, becomes a single space, so every
					// column fills some text between separators.
					String valStr = " ";
					// 判空处理
					if (val == null) {
						valStr = " ";
					} else {
						// 并不一定是String
						valStr = val.toString().trim();
					}

					// 去掉""
					if (valStr.length() == 0) {
						valStr = " ";
					}
					// 如果是ROWID类型,特殊处理
					if (meta.getColumnName(i).toUpperCase().indexOf("ROWID") != -1) {
						// A column whose name contains ROWID is re-read with getString, replacing
						// the trimmed text; this value skips the blank handling above.
						valStr = res.getString(i);
					}
					retBuffer.append(valStr);
					// 以"]"结尾时补一个空格,避免与分隔符混淆
					if (valStr.endsWith("]")) {
						// A value ending in ] gets a trailing space so that it cannot run into the
						// following ]]. For example, "a]" is written "a] ]]" rather than "a]]]".
						retBuffer.append(" ");
					}
					// 输出列分隔符 ]]
					if (i < cols) {
						retBuffer.append("]]");
					}
				}
				recNum++;
			}
		}
		catch (SQLException sqe) {
			// SQLException and any other exception are printed and reported as "-1"; the statement
			// text is printed only for SQLException.
			System.out.print(sqe.toString() + sql);
			return ("-1");
		} catch (Exception sqe) {
			System.out.print("Exception:" + sqe.toString());
			return ("-1");
		} finally {
			// Closing in finally releases the result set and statement on success and on the "-1"
			// paths; a failure while closing is thrown as SQLException.
			if (res != null)
			{
				res.close();
				res = null;
			}
			if (s != null)
			{
				s.close();
				s = null;
			}
		}
		return (retBuffer.toString());
	}

	// =============everything below is about dml===============================

	/**
	 * DbUtil 的静态 sqlDML 方法,目的是把sql语句作处理,"-1"代表有错误
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL处理语句
	 * @return String
	 */
	public static String sqlDML(Connection con, String sql) throws SQLException {
		int retNum = 0;
		Statement s = null;
		try{
			s = con.createStatement();
			// Returns the row count reported by executeUpdate as text, for example "3" for three
			// changed rows; an SQLException is printed with the statement and becomes "-1".
			retNum = s.executeUpdate(sql);
		}
		catch (SQLException sqe) {
			System.out.println("sql错误" + sqe.toString() + "：" + sql);
			return ("-1");
		}
		finally {
			if (s != null)
			{
				s.close();
				s = null;
			}
		}
		return (Integer.toString(retNum));
	}

	/**
	 * DbUtil 的静态 batchDML 方法,目的是把多个sql语句作批量处理并返回非包装的字符串,"-1"代表有错误
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个或多个SQL处理语句,以]]分隔
	 * @return String
	 */
	public static String batchDML(Connection con, String sql) throws SQLException {
		String retStr = "";
		String tmpS = "";
		Statement s=null;
		int[] retA;
		try {
			// A blank input returns "-1" before any statement is created.
			if(sql.trim().equals("")){return ("-1");}
			// Statements are split on ]], the same separator sqlSELECT uses between columns. Blank
			// pieces are skipped, so "update a set x=1]] ]]update b set y=2" adds two statements
			// to the batch.
			String[] sqlA = sql.split("]]");
			s = con.createStatement();
			for (int i = 0; i < sqlA.length; i++) {
				tmpS = sqlA[i];
				if(!tmpS.trim().equals("")){
					s.addBatch(tmpS);
				}
			}
			// executeBatch returns one count per added statement, in the order they were added.
			retA = s.executeBatch();
		}
		catch (SQLException sqe) {
			System.out.println("sql异常：" + sql);
			return ("-1");
		}
		finally {
			if (s != null)
			{
				s.close();
				s = null;
			}
		}
		// Each count is followed by a space, so two statements touching 2 and 0 rows give "2 0 ".
		for (int i = 0; i < retA.length; ++i) {
			retStr += Integer.toString(retA[i]) + " ";
		}
		return retStr;
	}

	// =============everything below is about xml===============================

	/**
	 * <code>xmlAdmin</code>
	 * <p>
	 * 处理大量数据用的ADMIN,主要用于提供分页浏览数据,这个函数会自动建立NAVBAR节点,并连接到输出
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @param xsl
	 *            一个xsl定义作为样式
	 * @param pagerows
	 *            一个整数作为分页的每页行数
	 * @param page
	 *            一个整数作为要显示那一页
	 * @return String 包装的处理结果
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlAdmin(Connection con, String sql, String xsl, int pagerows, int page) throws SQLException {
		String xmlString = "";
		String xmlNavbar = "";
		int pageNUM = 0;
		int totalNUM = 0;
		String countsql = "";
		String tmpS = "";
		OracleXMLQuery qry = null;
		try {
			// The count query keeps everything from the first "from" in the lower-cased text
			// onward. "select a, b from t where c=1" becomes "select count(*) from t where c=1",
			// and the cut is made at the first occurrence of those four letters anywhere in the
			// text.
			countsql = "select count(*) " + sql.substring(sql.toLowerCase().indexOf("from"));
			tmpS = DbUtil.sqlSELECT(con,countsql);// 此函数能抛出异常
			// A failed count ("-1") or a count of "0" is returned as is, before any XML query is
			// built, so callers get "0" rather than XML when there are no rows.
			if (tmpS.equals("-1") || tmpS.equals("0"))
				return (tmpS);
			totalNUM = new Integer(tmpS).intValue();
			// 如果条件发生变化,就要作调整
			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}
			// The query skips page*pagerows rows and returns at most pagerows. The stylesheet
			// header and the row id attribute name cnt are set before getXMLString runs the query.
			qry = new OracleXMLQuery(con, sql);
			qry.setStylesheetHeader(xsl);
			qry.setSkipRows(page * pagerows);
			qry.setMaxRows(pagerows);
			qry.setRowIdAttrName("cnt");
			xmlString = qry.getXMLString();
			// The page count rounds up: 45 rows at 10 per page give 5 pages, and 40 rows give 4.
			if (totalNUM % pagerows == 0) {
				pageNUM = totalNUM / pagerows;
			} else {
				pageNUM = totalNUM / pagerows + 1;
			}
			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>" + "\n<PAGES>" + pageNUM + "</PAGES>" + "\n<PAGEROWS>" + pagerows
					+ "</PAGEROWS>" + "\n<CURPAGE>" + page + "</CURPAGE>";
			int pageNumtmp = pageNUM;
			// Only the first 50 page numbers become PAGE nodes, while PAGES still holds the full
			// count; with 120 pages, PAGES is 120 but the PAGE numbers run from 1 to 50.
			if (pageNUM > 50) {
				pageNumtmp = 50;
			}
			for (int i = 0; i < pageNumtmp; i++) {
				xmlNavbar += "\n<PAGE><NUM>" + (i + 1) + "</NUM></PAGE>";
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";
			// xmlUtils.xmlMerg combines the page XML with the NAVBAR element to form the returned
			// document.
			return xmlUtils.xmlMerg(xmlString,xmlNavbar);
		} catch (OracleXMLSQLNoRowsException e) {
			System.out.println("sql错误" + e.toString() + "：" + sql);
			return "-1";
		}
		finally {
			// Runs on every path, including the early returns, where qry is still null and nothing
			// is closed.
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
	}

	// 可设置导航栏
	/**
	 * <code>xmlAdmin</code>
	 * <p>
	 * 处理大量数据用的ADMIN,主要用于提供分页浏览数据,自动连接到导航栏
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @param countsql
	 *            一个SQL查询用于统计总行数
	 * @param xsl
	 *            一个xsl定义作为样式
	 * @param pagerows
	 *            一个整数作为分页的每页行数
	 * @param page
	 *            一个整数作为要显示那一页
	 * @return String 包装的处理结果
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlAdmin(Connection con, String sql, String countsql, String xsl, int pagerows, int page) throws SQLException {
		String xmlString = "";
		String xmlNavbar = "";
		int pageNUM = 0;
		int totalNUM = 0;
		String tmpS = "";
		OracleXMLQuery qry = null;
		try {
			// countsql must return a single value. sqlSELECT joins several columns or rows with
			// separators, and any text that is not a plain integer makes the Integer parse throw
			// NumberFormatException.
			tmpS = DbUtil.sqlSELECT(con,countsql);// 此函数能抛出异常
			if (tmpS.equals("-1") || tmpS.equals("0"))
				return (tmpS);
			totalNUM = new Integer(tmpS).intValue();
			// 如果条件发生变化
			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}
			qry = new OracleXMLQuery(con, sql);
			qry.setStylesheetHeader(xsl);
			qry.setSkipRows(page * pagerows);
			qry.setMaxRows(pagerows);
			qry.setRowIdAttrName("cnt");
			xmlString = qry.getXMLString();
			if (totalNUM % pagerows == 0) {
				pageNUM = totalNUM / pagerows;
			} else {
				pageNUM = totalNUM / pagerows + 1;
			}
			// Here the 50 cap is applied to pageNUM itself, so PAGES never exceeds 50 and matches
			// the number of PAGE nodes listed.
			if (pageNUM > 50) {
				pageNUM = 50;
			}
			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>" + "\n<PAGES>" + pageNUM + "</PAGES>" + "\n<PAGEROWS>" + pagerows
					+ "</PAGEROWS>" + "\n<CURPAGE>" + page + "</CURPAGE>";
			for (int i = 0; i < pageNUM; i++) {
				xmlNavbar += "\n<PAGE><NUM>" + (i + 1) + "</NUM></PAGE>";
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";
			return xmlUtils.xmlMerg(xmlString,xmlNavbar);
		} catch (OracleXMLSQLNoRowsException e) {
			System.out.println("sql错误" + e.toString() + "：" + sql);
			return "-1";
		}
		finally {
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
	}

	/**
	 * <code>xmlNavigate</code>
	 * <p>
	 * 处理大量数据用的游标,主要用于流动浏览数据(前面为数据,最后一行为导航栏)
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @param xsl
	 *            一个xsl定义作为样式
	 * @param pagerows
	 *            一个整数作为分页的每页行数
	 * @return Vector 从Vector[0]开始是XML数据包,最后一行为导航栏
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static Vector xmlNavigate(Connection con, String sql, String xsl, int pagerows) throws SQLException {
		Vector navVEC = new Vector();
		String xmlString = "";
		String xmlNavbar = "";
		long PC_rows = 0;
		int page = 0;
		long totalNUM = 0;
		OracleXMLQuery qry = null;
		try {
			qry = new OracleXMLQuery(con, sql);
			qry.setStylesheetHeader(xsl);
			qry.setMaxRows(pagerows);
			// keepObjectOpen keeps the query open between getXMLString calls, so each later call
			// continues with the next pagerows rows.
			qry.keepObjectOpen(true);
			qry.setRowIdAttrName("cnt");
			xmlString = qry.getXMLString();
			PC_rows = qry.getNumRowsProcessed();
			// Reading continues while a chunk is full. With 25 rows and 10 per page, two chunks of
			// 10 are added, and the third call processes 5 rows, which ends the loop.
			while (PC_rows == pagerows) {
				++page;
				navVEC.add(xmlString);
				qry.setRowIdAttrName("cnt");
				xmlString = qry.getXMLString();
				PC_rows = qry.getNumRowsProcessed();
			}
			qry.close();
			// A final partial chunk is added as the last page: for 25 rows, page becomes 3 and the
			// total is 2*10+5 = 25. When the last call processed no rows, its XML is dropped and
			// the total is page*pagerows.
			if (PC_rows > 0) {
				navVEC.add(xmlString);
				++page;
				totalNUM = (page - 1) * pagerows + PC_rows;
			} else {
				totalNUM = page * pagerows + PC_rows;
			}
			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>" + "\n<PAGES>" + page + "</PAGES>" + "\n<PAGEROWS>" + pagerows + "</PAGEROWS>";
			for (int i = 0; i < page; i++) {
				xmlNavbar += ("\n<PAGE><NUM>" + (i + 1) + "</NUM></PAGE>");
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";
			// The NAVBAR string is always the last element, after one XML string per page. Unlike
			// xmlAdmin, it has no CURPAGE and no 50-page cap.
			navVEC.add(xmlNavbar);
			return navVEC;
		} catch (OracleXMLSQLNoRowsException e) {
			// When the library reports no rows, the result is an empty Vector with no NAVBAR
			// element.
			return new Vector();
		}
		finally {
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
	}



	// SINGLE XML FUNCTION

	// 一句
	/**
	 * <code>xmlQuery</code>
	 * <p>
	 * 这是最基本的简单查询功能,来自ORACLE提供的类ORACLEXMLQuery,一次只能处理一条SQL查询
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @param xsl
	 *            一个xsl定义作为样式
	 * @return String 包装的数据包
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlQuery(Connection con, String sql, String xsl) throws SQLException {
		String xmlString = "";
		OracleXMLQuery qry = null;
		try {
			qry = new OracleXMLQuery(con, sql);
			qry.setStylesheetHeader(xsl);
			qry.setRowIdAttrName("cnt");
			// Runs the whole query in one pass. A no-rows result is printed and becomes "-1",
			// while other query failures propagate as SQLException.
			xmlString = qry.getXMLString();
		} catch (OracleXMLSQLNoRowsException e) {

			System.out.println("sql错误" + e.toString() + "：" + sql);

			return "-1";
		}
		finally {
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
		return xmlString;
	}

	// SINGLE XML LIMITED FUNCTION
	/**
	 * <code>xmlQuery</code>
	 * <p>
	 * 这是最基本的简单查询功能,来自ORACLE提供的类ORACLEXMLQuery,一次只能处理一条SQL查询
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @param xsl
	 *            一个xsl定义作为样式
	 * @param limit
	 *            一个整数作为最大限制
	 * @return String 包装的数据包
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlQuery(Connection con, String sql, String xsl, int limit) throws SQLException {
		String xmlString = "";
		OracleXMLQuery qry = null;
		try {
			qry = new OracleXMLQuery(con, sql);
			qry.setStylesheetHeader(xsl);
			qry.setRowIdAttrName("cnt");
			// Caps the returned rows at limit; the remaining settings match the overload above.
			qry.setMaxRows(limit);
			xmlString = qry.getXMLString();
		} catch (OracleXMLSQLNoRowsException e) {

			System.out.println("sql错误" + e.toString() + "：" + sql);

			return "-1";
		}
		finally {
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
		return xmlString;
	}

	/**
	 * <code>xmlQuery</code>
	 * <p>
	 * 这是最基本的简单查询功能,来自ORACLE提供的类ORACLEXMLQuery,一次只能处理一条SQL查询
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @return String 包装的数据包
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlQuery(Connection con, String sql) throws SQLException {
		String xmlString = "";
		OracleXMLQuery qry = null;
		try {
			qry = new OracleXMLQuery(con, sql);
			// No stylesheet header or row id attribute name is set, so the library's defaults
			// shape the XML.
			xmlString = qry.getXMLString();
		} catch (OracleXMLSQLNoRowsException e) {

			System.out.println("sql错误" + e.toString() + "：" + sql);

			return "-1";
		}
		finally {
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
		return xmlString;
	}

	/**
	 * <code>xmlQuery</code>
	 * <p>
	 * 这是最基本的简单查询功能,来自ORACLE提供的类ORACLEXMLQuery,一次只能处理一条SQL查询
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个SQL查询作为瀑布式桌面的数据源
	 * @param limit
	 *            一个整数作为最大限制
	 * @return String 包装的数据包
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlQuery(Connection con, String sql, int limit) throws SQLException {
		String xmlString = "";
		OracleXMLQuery qry = null;
		try {
			qry = new OracleXMLQuery(con, sql);
			qry.setRowIdAttrName("cnt");
			// Uses the cnt row id attribute and the row cap as above, but adds no stylesheet
			// header.
			qry.setMaxRows(limit);
			xmlString = qry.getXMLString();
		} catch (OracleXMLSQLNoRowsException e) {

			System.out.println("sql错误" + e.toString() + "：" + sql);

			return "-1";
		}
		finally {
			if (qry != null)
			{
				qry.close();
				qry = null;
			}
		}
		return xmlString;
	}

	// BATCH XML FUNCTIONS
	/**
	 * <code>xmlBatch</code>
	 * <p>
	 * 批量产生XML文档,默认文档为<ROWSET><ROW></ROW><ROW></ROW>...</ROWSET>
	 *
	 * 按]]的定界符来确定要处理的SQL数量，每个进行字符串累加，最后包装为下面的格式 ：
	 *
	 * &lt;ROWSET1&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;/ROWSET1&gt;
	 * &lt;ROWSET2&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;/ROWSET2&gt;
	 * ..........................................................................
	 * &lt;ROWSETn&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;/ROWSETn&gt;
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个或多个SQL查询语句
	 * @param xsl
	 *            一个xsl定义作为样式
	 * @return String 返回字符串的XML
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlBatch(Connection con, String sql, String xsl) throws SQLException {
		String xmlString = "";
		OracleXMLQuery qry = null;
		try {
			// Each ]]-separated statement runs on its own query whose rowset tag is numbered from
			// 1, so the rows of the second statement sit under ROWSET2. The results are
			// concatenated in statement order.
			String[] sqlA = sql.split("]]");
			for (int i = 0; i < sqlA.length; i++) {
				qry = null;
				try {
					qry = new OracleXMLQuery(con, sqlA[i]);
					qry.setRowsetTag("ROWSET" + (i + 1));
					xmlString += qry.getXMLString();
				} catch (OracleXMLSQLNoRowsException e) {
					System.out.println("sql错误" + e.toString() + "：" + sqlA[i]);
					// A statement that finds no rows aborts the whole batch with "-1", and the XML
					// already gathered is discarded.
					return "-1";
				}
				finally {
					if (qry != null)
					{
						qry.close();
						qry = null;
					}
				}
			}
			// The concatenated text goes through xmlUtils.chopHeader, then through xmlWARP with
			// "ROWSET". The XML declaration and an xml-stylesheet instruction pointing at xsl are
			// then put in front.
			xmlString = xmlUtils.chopHeader(xmlString);
			xmlString = xmlUtils.xmlWARP(xmlString,"ROWSET");

			xmlString = "<?xml version='1.0'?> \n<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n" + xmlString;
		} catch (OracleXMLSQLNoRowsException e) {

			return "-1";
		}

		return xmlString;
	}

	/**
	 * <code>xmlBatch</code>
	 * <p>
	 * 批量产生XML文档,默认文档为<ROWSET><ROW></ROW><ROW></ROW>...</ROWSET>
	 *
	 * 按]]的定界符来确定要处理的SQL数量，每个进行字符串累加，最后包装为下面的格式 ：
	 *
	 * &lt;ROWSET1&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;/ROWSET1&gt;
	 * &lt;ROWSET2&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;/ROWSET2&gt;
	 * ..........................................................................
	 * &lt;ROWSETn&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;/ROW&gt;&lt;/ROWSETn&gt;
	 * </p>
	 *
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个或多个SQL查询语句
	 * @return String 返回字符串的XML
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static String xmlBatch(Connection con, String sql) throws SQLException {
		String xmlString = "";
		OracleXMLQuery qry = null;
		try {
			String[] sqlA = sql.split("]]");
			for (int i = 0; i < sqlA.length; i++) {
				qry = null;
				try {
					qry = new OracleXMLQuery(con, sqlA[i]);
					qry.setRowsetTag("ROWSET" + (i + 1));
					xmlString += qry.getXMLString();
				} catch (OracleXMLSQLNoRowsException e) {

					// Prints the whole input rather than only the failing statement.
					System.out.println("sql错误" + e.toString() + "：" + sql);

					return "-1";
				}
				finally {
					if (qry != null)
					{
						qry.close();
						qry = null;
					}
				}
			}
			xmlString = xmlUtils.chopHeader(xmlString);
			xmlString = xmlUtils.xmlWARP(xmlString, "ROWSET");
			// Only the XML declaration is added; unlike the overload above, there is no stylesheet
			// instruction.
			xmlString = "<?xml version='1.0'?> \n" + xmlString;
		} catch (OracleXMLSQLNoRowsException e) {

			System.out.println("sql错误" + e.toString() + "：" + sql);

			return "-1";
		}

		return xmlString;
	}

	// =======高级处理区、、根据模式关键字处理：==================================

	/**
	 * <code>doDML</code>
	 * <p>
	 * 这个函数能正确转移到具体的处理过程
	 * </p>
	 *
	 * @param mod
	 *            模式 ->
	 *            顺序为：oneDML|batchDML|===================================
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个sql语句
	 * @exception SQLException
	 *                如果在查询时出现异常，那么就抛出。
	 */
	public static String doDML(Connection con, String sql, String mod) throws IOException, SQLException {
		String retString = "";
		try {
			// Modes are compared exactly and are case-sensitive. Any other mode returns the empty
			// string without touching the database, and a null mode throws NullPointerException.
			if (mod.equals("batchDML")) {
				retString = batchDML(con, sql);
			} else if (mod.equals("oneDML")) {
				retString = sqlDML(con, sql);
			}
		} catch (SQLException sqe) {
			return ("-1");
		}

		return retString;
	}

	/**
	 * <code>doSEL</code>
	 * <p>
	 * 这个函数能正确转移到具体的处理过程
	 * </p>
	 *
	 * @param mod
	 *            模式 ->
	 *            顺序为：oneXML|oneXSL|batchXML|batchXSL|nullXSL|=============================
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个sql语句
	 * @exception SQLException
	 *                如果在查询时出现异常，那么就抛出。
	 */
	public static String doSEL(Connection con, String sql, String mod, String xsl) throws IOException, SQLException {
		String xmlString = "";
		try {
			if (mod.equals("batchXML")) {
				xmlString = xmlBatch(con, sql);
			} else if (mod.equals("batchXSL")) {
				xmlString = xmlBatch(con, sql, xsl);
			} else if (mod.equals("oneXML")) {
				xmlString = xmlQuery(con, sql);
			} else if (mod.equals("oneXSL")) {
				xmlString = xmlQuery(con, sql, xsl);
			} else if (mod.equals("nullXSL")) {
				// nullXSL runs no query and ignores sql, returning an empty ROWSET document that
				// carries the stylesheet instruction.
				xmlString = "<?xml version='1.0'?> \n<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n<ROWSET></ROWSET>";
			}
		} catch (SQLException sqe) {
			return ("-1");
		}
		return xmlString;
	}

	// 这是带限制的

	/**
	 * <code>doSEL</code>
	 * <p>
	 * 这个函数能正确转移到具体的处理过程
	 * </p>
	 *
	 * @param mod
	 *            模式 ->
	 *            顺序为：limitXML|limitXSL|=============================
	 * @param con
	 *            一个数据库连接
	 * @param sql
	 *            一个sql语句
	 * @exception SQLException
	 *                如果在查询时出现异常，那么就抛出。
	 */
	public static String doSEL(Connection con, String sql, String mod, String xsl, int limit) throws IOException, SQLException {
		String xmlString = "";
		try {
			// Any mode other than these two returns the empty string.
			if (mod.equals("limitXML")) {
				xmlString = xmlQuery(con, sql, limit);
			} else if (mod.equals("limitXSL")) {
				xmlString = xmlQuery(con, sql, xsl, limit);
			}
		} catch (SQLException sqe) {

			return ("-1");
		}
		return xmlString;
	}

	/**
	 * Copies a window of rows into a BulkTable, one RowHash per row, keyed by the lower-cased
	 * column name. start is a 1-based row number and length is a row count; length 0 means every
	 * row from the first, and a start below 1 becomes 1. For example, start 11 and length 10 copy
	 * rows 11 to 20, fewer if the result ends first, and a start past the last row gives an empty
	 * table. The first next() only detects an empty result; absolute() then repositions the
	 * cursor, which needs the scrollable result set that btQuery creates.
	 */
	private static BulkTable getBulkTable(int start, int length, ResultSet rs) throws SQLException {
		// put results to bulkTable
		BulkTable bt = new BulkTable();
		if (!rs.next())
			return bt;
		RowHash onerow = null;
		ResultSetMetaData rsmd = rs.getMetaData();
		final int count = rsmd.getColumnCount();
		String colName = "";
		Object colVal = "";
		String[] name = new String[count];
		for (int i = 1; i <= count && rsmd != null; i++) {
			name[i - 1] = (rsmd.getColumnName(i)).toLowerCase();
		}
		if (length == 0) {
			start = 1;
			length = Integer.MAX_VALUE;
		}
		if (start <= 0) {
			start = 1;
		}
		rs.absolute(start);
		// Each pass copies the current row and then advances. The loop stops after length rows or
		// once the cursor is past the last row.
		for (int i = 1; !rs.isAfterLast() & i <= length; i++) {
			onerow = new RowHash();
			for (int j = 1; j <= count; j++) {
				colName = name[j - 1];
				colVal = rs.getObject(j);
				onerow.put(colName, colVal);
			}
			bt.putValueByRow(onerow);
			rs.next();
		}
		return bt;
	}

	/**
	 * <code>btQuery</code>
	 *
	 * @param conn
	 * @param start
	 * @param length
	 * @param sql
	 * @return
	 * @exception SQLException
	 */
	public static BulkTable btQuery(Connection conn, int start, int length, String sql) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// The scroll-insensitive, read-only statement lets getBulkTable jump with absolute().
			// The result set and statement are closed only after the table has been filled.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sql);
			return getBulkTable(start, length, rs);
		} catch (SQLException e) {
			throw (e);
		}
		finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
	}

	/**
	 * <code>setBLOB</code>
	 *
	 * @param conn
	 *            数据库连接
	 * @param tableName
	 *            表
	 * @param fieldName
	 *            字段
	 * @param condition
	 *            条件
	 * @param data
	 *            数据
	 * @exception IOException
	 *                if an error occurs
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static void setBLOB(Connection conn, String tableName, String fieldName, String condition, byte[] data) throws IOException, SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		// The current auto-commit setting is saved and auto-commit is switched off, so the
		// empty_blob update and the locking select run in one transaction.
		boolean autoCommit = conn.getAutoCommit();
		try {
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			if (condition != null && condition.trim().length() > 0)
				condition = " where " + condition;
			else
				condition = "";
			// The table, field and condition are joined into the SQL text as given. The field is
			// first reset with empty_blob(), then selected for update, so each matched row yields
			// a writable BLOB locator.
			String updateSQL = "update " + tableName + " set " + fieldName + "=empty_blob()" + condition;
			stmt.executeUpdate(updateSQL);
			String querySQL = "select " + fieldName + " from " + tableName + condition + " for update";
			rs = stmt.executeQuery(querySQL);
			// The whole data array is written through each matched row's locator, so every row
			// selected by condition ends up with the same bytes.
			while (rs.next() && !rs.isAfterLast()) {
				BLOB lob = (BLOB) rs.getBlob(1);
				OutputStream os = lob.getBinaryOutputStream();
				new BufferedOutputStream(os);
				os.write(data);
				os.flush();
				os.close();
			}
			// When auto-commit was on at entry, the work is committed on success. The finally
			// block then calls rollback and turns auto-commit back on, whether or not an exception
			// occurred. When it was off, nothing is committed or restored, and the changes stay in
			// the caller's transaction.
			if (autoCommit)
				conn.commit();
		} catch (SQLException sqle) {
			throw (sqle);
		} catch (IOException ioe) {
			throw (ioe);
		}
		finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (autoCommit) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		}
	}

	/**
	 * <code>getBLOB</code>
	 *
	 * @param conn
	 * @param sql
	 * @return
	 * @exception IOException
	 *                if an error occurs
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static byte[][] getBLOB(Connection conn, String sql) throws IOException, SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			Vector v = new Vector();

			// Reads the first column of every row as an Oracle BLOB and copies it into its own
			// byte array, keeping row order.
			while (rs.next() && !rs.isAfterLast()) {
				BLOB lob = (BLOB) rs.getBlob(1);

				InputStream stream = lob.getBinaryStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				OutputStream os = new BufferedOutputStream(bos);
				int nchars = 0;
				byte[] l_buffer = new byte[1024];
				// read returns -1 at end of stream. nchars limits each write, so a final chunk
				// shorter than 1024 bytes is copied exactly.
				while ((nchars = stream.read(l_buffer)) != -1) {
					os.write(l_buffer, 0, nchars);
				}
				os.flush();
				os.close();
				v.add(bos.toByteArray());

				stream.close();
				bos.close();
			}
			// No matching rows gives null, not an empty array.
			if (v.size() == 0) {
				return null;
			}

			byte[][] results = new byte[v.size()][];
			for (int i = 0; i < v.size(); i++) {
				results[i] = (byte[]) v.elementAt(i);
			}
			return results;
		} catch (SQLException sqle) {
			throw (sqle);
		} catch (IOException ioe) {
			throw (ioe);
		}
		finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
	}

	/**
	 * <code>getBLOB</code>
	 *
	 * @param conn
	 * @param tableName
	 * @param fieldName
	 * @param condition
	 * @return
	 * @exception IOException
	 *                if an error occurs
	 * @exception SQLException
	 *                if an error occurs
	 */
	public static byte[][] getBLOB(Connection conn, String tableName, String fieldName, String condition) throws IOException, SQLException {

		// A null or blank condition adds no where clause, so the column is read from every row of
		// the table.
		if (condition != null && condition.trim().length() > 0)
			condition = " where " + condition;
		else
			condition = "";
		String querySQL = "select " + fieldName + " from " + tableName + condition;
		return getBLOB(conn, querySQL);
	}

	/**
	 * Prints parseSQL's output for a sample insert whose third literal contains quotes.
	 */
	public static void main(String[] args) throws SQLException, IOException {
		String sql = "insert into test values (     'abc', 'abc', 'asdfasd'asdfdsaf'asdf'   )";
		System.out.println(parseSQL(sql));
	}
}
