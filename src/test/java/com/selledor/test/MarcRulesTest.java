/*
 * Checks the cataloguing helpers marcUtil, Isbn, compose_marc and kindnoUtil, mostly against one
 * record built by CataloguingTest.record and decoded as UTF-8. Parsing and composing are tested as
 * inverses: merging the parsed field table must give back the source string. The call-number test
 * also draws kind numbers from the database, which advances a counter kept for class I313.45 in
 * library 999. Its expected values of 1 then 2 assume that counter starts fresh.
 */
package com.selledor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Vector;

import org.junit.Test;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.Isbn;
import com.selledor.utils.compose_marc;
import com.selledor.utils.kindnoUtil;
import com.selledor.utils.marcUtil;

/** The rules the cataloguing jobs rest on: MARC parsing and composing, ISBN checks, call numbers. */
public class MarcRulesTest extends WebAppTest {

	static String record() throws Exception {
		return new String(CataloguingTest.record("R1", "978-7-5441-0506-4", "围城", "钱钟书", "I246.5", "R0001"), "UTF-8");
	}

	@Test
	public void parsesFieldsSubfieldsAndIndicators() throws Exception {
		marcUtil m = new marcUtil("CNMARC", "1", record(), "30", "31", "29", "UTF8");
		assertTrue(m.isRight());
		String f200 = m.getFirstVAL("200");
		assertEquals("围城", m.getDAT(f200, "a"));
		assertEquals("钱钟书", m.getDAT(f200, "f"));
		assertEquals("R1", m.getFirstVAL("001"));
		assertEquals("1 ", m.getFldBT().getValue(2, "idx"));
		// a record shorter than a header is not parsed
		assertFalse(new marcUtil("CNMARC", "1", "00010nam", "30", "31", "29", "UTF8").isRight());
	}

	@Test
	public void composesTheSameRecordItParsed() throws Exception {
		String src = record();
		marcUtil m = new marcUtil("CNMARC", "1", src, "30", "31", "29", "UTF8");
		// The round trip must match exactly, directory and lengths included.
		assertEquals(src, m.mergMarc(m.getFldBT()));
		// built from field strings: header row first, then tag + indicators + value
		Vector<String> v = new Vector<String>();
		v.add("000  " + src.substring(0, 24));
		v.add("001  R1");
		// "2001 " gives tag 200 with indicators "1 ", and sDL_1 opens each subfield.
		v.add("2001 " + marcUtil.sDL_1 + "a围城");
		marcUtil built = new marcUtil("CNMARC", "1", v);
		assertTrue(built.isRight());
		assertEquals("围城", built.getDAT(built.getFirstVAL("200"), "a"));
		Vector<String> bad = new Vector<String>();
		bad.add("001  R1");
		// Without the 000 row first, mergMarc returns an error code instead of a record.
		assertEquals("HDerr001", marcUtil.mergMarc(bad));
	}

	@Test
	public void isbnWithoutCheckDigitGetsHyphensAndIt() {
		// The 12-digit form gets check digit 4 and the 9-digit form gets 7, and both come back
		// hyphenated.
		assertEquals("978-7-5441-0506-4", Isbn.getBookIsbn_("978754410506"));
		assertEquals("7-5441-0506-7", Isbn.getBookIsbn_("754410506"));
	}

	@Test
	public void isbnCheckDigitsAndForms() {
		// Worked for ISBN-13: digits weighted 1,3,1,3… sum to 116, and 10 − 6 = 4. For ISBN-10,
		// weights 10 down to 2 give 213, 213 mod 11 = 4, and 11 − 4 = 7. For 080442957 the sum is
		// 199, the remainder is 1, and 11 − 1 = 10 is written X.
		assertEquals("4", Isbn.getCheckNumber_13("978754410506"));
		assertEquals("7", Isbn.getCheckNumber_10("754410506"));
		assertEquals("X", Isbn.getCheckNumber_10("080442957"));
		assertEquals("7544105067", Isbn.trim_("7-5441-0506-7"));
		// Adding the 978 prefix recomputes the check digit (7 becomes 4). Going back drops the
		// prefix and restores 7.
		assertEquals("9787544105064", Isbn.change_ISBN10_to_ISBN13_trim("7-5441-0506-7", "978"));
		assertEquals("7544105067", Isbn.change_ISBN13_to_ISBN10_trim("978-7-5441-0506-4"));
	}

	@Test
	public void callNumberFromRecordAndKindNumbers() throws Exception {
		marcUtil m = new marcUtil("CNMARC", "1", record(), "30", "31", "29", "UTF8");
		// The spec "905d/e" yields class and kind number joined by '/'. "90" names no full tag and
		// yields an empty string.
		assertEquals("I246.5/1", compose_marc.getMarcCallno(marcUtil.sDL_1, m.getFldBT(), "905d/e"));
		assertEquals("", compose_marc.getMarcCallno(marcUtil.sDL_1, m.getFldBT(), "90"));
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			// a class number ending in '/' takes the next kind number of that class and library
			assertEquals("I313.45/1", kindnoUtil.getCallno(con, "1", "CNMARC", "999", "I313.45/"));
			assertEquals("I313.45/2", kindnoUtil.getCallno(con, "1", "CNMARC", "999", "I313.45/"));
			// A class number that already carries a kind number is returned as given, without
			// drawing from the counter.
			assertEquals("I313.45/9", kindnoUtil.getCallno(con, "1", "CNMARC", "999", "I313.45/9"));
		} finally {
			con.close();
		}
	}
}
