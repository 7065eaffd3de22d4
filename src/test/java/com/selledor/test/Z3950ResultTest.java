/*
 * Tests Z3950Result, signed in as admin, against the local yaz-ztest target from ZTarget, which
 * each test registers in z3950add by name with its port. z39AutoFer takes a target name and ISBNs
 * one per line. The TOTAL in its answer counts the local records it matched, and those records are
 * also written to z39_result under the target name. z39ResultBook lists them with their MARC. An
 * unreachable target stops the check with nothing written, and the last test covers the
 * ZslibInterface end date.
 */
package com.selledor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Z3950Result: checks ISBNs against a Z39.50 target (yaz-ztest on this machine, named in
 * z3950add) and records the local records found there in z39_result; ZslibInterface's end date.
 */
public class Z3950ResultTest extends WebAppTest {
	static final String Z = "/catalog/Z3950Result";

	@Before
	public void signIn() throws Exception {
		signInAdmin();
	}

	@Test
	public void isbnsFoundAtTheTargetAreRecorded() throws Exception {
		update("insert into z3950add(name,server,port,database,authtype,charset) values('zr-local','localhost',?,'Default','0','utf-8')",
				String.valueOf(ZTarget.port()));
		update("insert into biblios(bookrecno,marcformat,booktype,title,isbn,marccontent) values(9751,'CNMARC',1,'书一','7-5306-0101-1',?)",
				SuperServTest.marc("001", "9751", "200", "1 " + SuperServTest.SF + "a书一"));
		update("insert into biblios(bookrecno,marcformat,booktype,title,isbn,marccontent) values(9752,'CNMARC',1,'书二','0-5306-0102-X',?)",
				SuperServTest.marc("001", "9752", "200", "1 " + SuperServTest.SF + "a书二"));
		// the ISBN index holds the numbers without hyphens, as cataloguing writes them
		update("insert into bib_isbnidx(bookrecno,isbn) values(9751,'7530601011')");
		update("insert into bib_isbnidx(bookrecno,isbn) values(9752,'053060102X')");
		// yaz-ztest finds the first (7 hits) and not the second (none)
		String x = post(Z, "cmdACT", "z39AutoFer", "z39add", "zr-local", "isbns", "7-5306-0101-1\n0-5306-0102-X");
		// TOTAL counts matched local records, not target hits: seven hits for the first ISBN still
		// give 1.
		assertTrue(x, x.contains("<TOTAL>1</TOTAL>") && x.contains("<BOOKRECNO>9751</BOOKRECNO>") && !x.contains("9752"));
		assertEquals("9751", value("select bookrecno from z39_result where name='zr-local'"));
		String list = get(Z, "cmdACT", "z39ResultBook", "z39add", "zr-local");
		assertTrue(list.contains("<TITLE>书一</TITLE>") && list.contains("<MARCCONTENT>"));
	}

	@Test
	public void aTargetNamedWithAnApostropheIsChecked() throws Exception {
		// The doubled quote stores the name St John's, so the name reaches the check with an
		// apostrophe in it; later it is bound as a parameter.
		update("insert into z3950add(name,server,port,database,authtype,charset) values('St John''s',?,?,'Default','0','utf-8')",
				"localhost", String.valueOf(ZTarget.port()));
		update("insert into biblios(bookrecno,marcformat,booktype,title,isbn,marccontent) values(9753,'CNMARC',1,'书三','7-5306-0103-8',?)",
				SuperServTest.marc("001", "9753", "200", "1 " + SuperServTest.SF + "a书三"));
		update("insert into bib_isbnidx(bookrecno,isbn) values(9753,'7530601038')");
		String x = post(Z, "cmdACT", "z39AutoFer", "z39add", "St John's", "isbns", "7-5306-0103-8");
		assertTrue(x, x.contains("<TOTAL>1</TOTAL>") && x.contains("<BOOKRECNO>9753</BOOKRECNO>"));
		assertEquals("9753", value("select bookrecno from z39_result where name=?", "St John's"));
	}

	@Test
	public void anUnreachableTargetStopsTheCheck() throws Exception {
		// closedPort gives a port with no listener, so the connection fails.
		update("insert into z3950add(name,server,port,database,authtype,charset) values('zr-down','localhost',?,'Default','0','utf-8')",
				String.valueOf(ZTarget.closedPort()));
		String x = post(Z, "cmdACT", "z39AutoFer", "z39add", "zr-down", "isbns", "7-5306-0101-1");
		assertTrue(x.contains("<TOTAL>0</TOTAL><MESSAGE>Z3950服务器联接错误</MESSAGE>"));
		assertEquals("0", value("select count(*) from z39_result where name='zr-down'"));
	}

	@Test
	public void zslibInterfaceIsPastItsEndDate() throws Exception {
		// Even the admin login gets the end-date message, and getRdInfo gets the same answer.
		String x = get("/common/ZslibInterface", "cmdACT", "verify", "loginid", "admin", "passwd", "admin");
		assertTrue(x.contains("<verified>0</verified>") && x.contains("您的API使用期限已到期!"));
		assertTrue(get("/common/ZslibInterface", "cmdACT", "getRdInfo").contains("您的API使用期限已到期!"));
	}
}
