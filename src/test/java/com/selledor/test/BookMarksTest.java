/*
 * Exercises the spine-label servlet over HTTP: saving and reading print layouts, label data looked
 * up by barcode, and the rights and sign-in checks in front of it. A class-level setup puts one
 * copy with a known barcode and call number in place and clears library 999's label settings, and
 * the tests read that data back through the responses.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Spine-label settings and label data (BookMarks). */
public class BookMarksTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		// Rows are deleted before being inserted so that a rerun on the same database does not
		// stop on an existing barcode or stale label settings; the merge only makes sure record
		// 779601 exists for the copy to point at.
		update("delete from holding where barcode='BM0001'");
		update("merge into biblios (bookrecno) key(bookrecno) values (779601)");
		update("insert into holding (recno, barcode, bookrecno, callno, orglocal) values (holding_sq.nextval, 'BM0001', 779601, 'I247.5/12', '')");
		update("delete from p_bookmark where libcode='999'");
	}

	@Test
	public void layoutSettingsAreSavedAndRead() throws Exception {
		signInAdmin();
		assertTrue(post("/catalog/BookMarks", "cmdACT", "BookPrintFormatSave", "formatXML", "<F>op</F>").contains("<ROWSET>1</ROWSET>"));
		assertTrue(post("/catalog/BookMarks", "cmdACT", "BookPrintFormatGet").contains("<MARKFORMAT><F>op</F>"));
		String r = post("/catalog/BookMarks", "cmdACT", "markSAVE", "xslPage", "msg.xsl",
				"insertSQL", "insert into p_bookmark (libcode, callsign, marksign, markrow, markcol) values ('999', '/', 1, 8, 5)",
				"updateSQL", "update p_bookmark set markrow=8 where libcode='999'");
		assertTrue(r, r.contains("书标打印设置参数存入成功!"));
		String set = post("/catalog/BookMarks", "cmdACT", "showSET", "currengroup", "1", "xsl", "showSET.xsl");
		assertTrue(set, set.contains("showSET.xsl") && set.contains("<SUPPLY>true</SUPPLY>"));
		assertTrue(post("/catalog/BookMarks", "cmdACT", "BookMarksPrintFormatSave", "formatXML", "<Z>zj</Z>").contains("<ROWSET>1</ROWSET>"));
		assertTrue(post("/catalog/BookMarks", "cmdACT", "getbookMark_zhongjinFormat").contains("<Z>zj</Z>"));
	}

	@Test
	public void labelDataByBarcode() throws Exception {
		signInAdmin();
		// Two barcode values are sent, one that exists and one that does not, and each marcCol
		// names a column of the label row; the second assertion shows that an unknown barcode
		// still yields a row, with a marker and the barcode in its call number column.
		String r = post("/catalog/BookMarks", "cmdACT", "BookMarkSearchBarcode", "barcode", "BM0001", "barcode", "NONE",
				"marcCol", "callno", "marcCol", "hold.barcode");
		assertTrue(r, r.contains("<_callno>I247.5/12</_callno><_hold.barcode>BM0001</_hold.barcode>"));
		assertTrue(r.contains("<_callno>无条码NONE</_callno>"));
	}

	@Test
	public void labelSearchPageAnswersOnlyOperatorsWhoMayPrintLabels() throws Exception {
		signInAdmin();
		String[] link = { "cmdACT", "linkSEARCH", "mod", "batchXML", "xsl", "x.xsl", "sql", "select localcode,name from p_local" };
		assertTrue(post("/catalog/BookMarks", link).contains("<LIBCODE>999</LIBCODE>"));
		update("delete from p_op_roles where operatorrecno=966");
		update("delete from p_operator where recno=966");
		update("delete from p_roles where roleno='nomark'");
		update("insert into p_roles(roleno,libcode,rolename,competno) values('nomark','999','no labels','LogQuery_logquery_system')");
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(966,'999','nomarkop','x','no labels',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(966,'nomark')");
		// Signing in again through the single sign-on servlet makes this session act as the new
		// operator, whose only role lacks the label right, so the same link request must be
		// refused.
		send("GET", "/common/SSOServlet", null, "nomarkop");
		String r = post("/catalog/BookMarks", link);
		assertTrue(r, r.contains("您没有书标打印的权限") && !r.contains("<LIBCODE>"));
	}

	@Test
	public void withoutOperatorGoesToTheLoginError() throws Exception {
		get("/catalog/BookMarks", "cmdACT", "showSET");
		assertEquals(302, status);
		assertTrue(location.endsWith("errorLogin.htm"));
	}
}
