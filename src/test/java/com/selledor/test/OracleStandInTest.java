/*
 * Runs DbUtil's query, XML and BLOB helpers on a connection from DbConnectionCache, against two
 * scratch tables that every test rebuilds. Setup sends one batchDML string whose statements are
 * separated by ']]', and each test closes its connection afterwards. The checks fix the exact XML
 * layout, sqlSELECT's separators, Oracle forms such as the (+) outer join and date subtraction,
 * and BLOB round trips.
 */
package com.selledor.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;

/**
 * The database as the program uses it: DbUtil over the pool that DbConnectionCache opens from
 * Connection.properties, on H2 through the Oracle stand-in.
 */
public class OracleStandInTest extends WebAppTest {

	private Connection con;

	@Before
	public void open() throws Exception {
		con = DbConnectionCache.getInstance().getConnection();
		// Creates the tables only when they are missing and then empties them, so every test sees
		// the same three books and one holding. The third book has a null date.
		DbUtil.batchDML(con, "create table if not exists t_book(recno number, title varchar2(50), cover blob, regdate date)]]"
				+ "create table if not exists t_hold(barcode varchar2(20), recno number)]]delete from t_book]]delete from t_hold]]"
				+ "insert into t_book values(1, 'A & B', empty_blob(), to_date('2020-01-02','yyyy-mm-dd'))]]"
				+ "insert into t_book values(2, 'C', empty_blob(), to_date('2020-01-05','yyyy-mm-dd'))]]"
				+ "insert into t_book values(3, 'D', empty_blob(), null)]]insert into t_hold values('b1', 1)");
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	@Test
	public void xmlOfRowsPagesAsTheXmlSqlUtility() throws Exception {
		// The XML opens with the declaration and the stylesheet instruction. A cnt attribute
		// numbers each row across the whole result, and a NAVBAR carrying TOTALROWS closes the
		// ROWSET.
		String xml = DbUtil.xmlAdmin(con, "select recno, title, regdate from t_book order by recno", "book.xsl", 2, 1);
		assertTrue(xml, xml.startsWith("<?xml version = '1.0'?>\n<?xml-stylesheet href=\"book.xsl\" type=\"text/xsl\"?>\n<ROWSET>"));
		// page 1 (the second) holds the third row only; its null date is left out
		assertTrue(xml, xml.contains("<ROW cnt=\"3\">\n      <RECNO>3</RECNO>\n      <TITLE>D</TITLE>\n   </ROW>"));
		assertTrue(xml, !xml.contains("<RECNO>2</RECNO>"));
		assertTrue(xml, xml.contains("<TOTALROWS>3</TOTALROWS>") && xml.endsWith("</NAVBAR></ROWSET>"));
		xml = DbUtil.xmlQuery(con, "select title, regdate from t_book where recno=1");
		// Text is escaped for XML, and dates come out as month/day/year with unpadded time parts.
		assertTrue(xml, xml.contains("<TITLE>A &amp; B</TITLE>") && xml.contains("<REGDATE>1/2/2020 0:0:0</REGDATE>"));
	}

	@Test
	public void aPageOfAQueryWrittenInCapitals() throws Exception {
		// Page 0 of size 2 holds rows 1 and 2. The total of 3 must still be found when the SQL is
		// written in capitals.
		String xml = DbUtil.xmlAdmin(con, "SELECT RECNO, TITLE FROM T_BOOK ORDER BY RECNO", "book.xsl", 2, 0);
		assertTrue(xml, xml.contains("<TOTALROWS>3</TOTALROWS>") && xml.contains("<TITLE>C</TITLE>"));
	}

	@Test
	public void noRowsGiveAnEmptyRowset() throws Exception {
		String xml = DbUtil.xmlQuery(con, "select * from t_book where recno=0", "book.xsl");
		// With no rows, xmlQuery gives an empty ROWSET element while xmlAdmin returns just "0".
		// xmlNavigate still reports a total of 0.
		assertTrue(xml, xml.endsWith("<ROWSET/>\n"));
		assertEquals("0", DbUtil.xmlAdmin(con, "select * from t_book where recno=0", "book.xsl", 10, 0));
		assertTrue(DbUtil.xmlNavigate(con, "select * from t_book where recno=0", "book.xsl", 10).toString().contains("<TOTALROWS>0</TOTALROWS>"));
	}

	@Test
	public void outerJoinAndDateDifferenceRunAsInOracle() throws Exception {
		// Columns are joined with ']]' and rows with '[['. The null barcode from the outer join
		// shows up blank.
		assertEquals("1]]b1 [[ 2]]  [[ 3]] ", DbUtil.sqlSELECT(con,
				"select b.recno, h.barcode from t_book b, t_hold h where b.recno=h.recno(+) order by b.recno"));
		// Subtracting one date from another gives whole days, 3 here.
		assertEquals("3", DbUtil.sqlSELECT(con, "select regdate - to_date('2020-01-02','yyyy-mm-dd') from t_book where recno=2"));
	}

	@Test
	public void blobWrittenIsReadBack() throws Exception {
		byte[] data = "cover image bytes".getBytes("UTF-8");
		DbUtil.setBLOB(con, "t_book", "cover", "recno=2", data);
		con.commit();
		// getBLOB returns one byte array per matching row. The row still holding empty_blob reads
		// back as zero bytes.
		assertArrayEquals(data, DbUtil.getBLOB(con, "t_book", "cover", "recno=2")[0]);
		assertEquals(0, DbUtil.getBLOB(con, "t_book", "cover", "recno=1")[0].length);
	}
}
