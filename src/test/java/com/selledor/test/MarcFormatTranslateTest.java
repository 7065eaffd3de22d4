/*
 * Checks that MarcFormatTranslate maps a USMARC record to CNMARC through the format table in the
 * webapp's classes directory. It also checks that the output's leader and directory count bytes in
 * GBK. The input is built by SuperServTest.marcIn with SF and FT as subfield and field
 * terminators, and tags() walks the output directory to list its tags in order.
 */
package com.selledor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.selledor.utils.MarcFormatTranslate;

/** USMARC to CNMARC by the format table LC_CN.FMT, counted in GBK as MarcFormatTranslate asks. */
public class MarcFormatTranslateTest {
	/**
	 * Uses the basedir property when it is set; otherwise the path falls back to two levels up.
	 */
	static final String DIR = new java.io.File(System.getProperty("basedir", "../.."), "src/main/webapp/WEB-INF/classes").getPath();
	static final String SF = SuperServTest.SF, FT = SuperServTest.FT;

	@Test
	public void usmarcBecomesCnmarc() throws Exception {
		String us = SuperServTest.marcIn("GBK", "001", "ocm1", "020", "  " + SF + "a7-5306-0001-2" + SF + "c$12.00", "100", "1 " + SF + "a曹雪芹",
				"245", "10" + SF + "a红楼梦" + SF + "b小说" + SF + "c曹雪芹著", "650", " 0" + SF + "a小说" + SF + "z中国", "999", "  " + SF + "alocal");
		String cn = MarcFormatTranslate.getCNMARC(us, DIR);
		assertTrue(cn.contains(FT + "  " + SF + "a7-5306-0001-2" + SF + "d$12.00" + FT)); // 010
		assertTrue(cn.contains(FT + "1 " + SF + "a红楼梦" + SF + "e小说" + SF + "f曹雪芹著" + FT)); // 200
		assertTrue(cn.contains(FT + " 1" + SF + "a曹雪芹" + FT)); // 700
		assertTrue(cn.contains(FT + "0 " + SF + "a小说" + SF + "y中国" + FT)); // 606
		assertTrue(!cn.contains("local"));
		// the directory names the fields in tag order, lengths and offsets in GBK bytes
		assertEquals("001010200606700", tags(cn));
		// Leader positions 0–4 hold the record length and 12–16 the base address of the data, both
		// in GBK bytes. Counting the Chinese text as characters would fail these checks.
		byte[] b = cn.getBytes("GBK");
		assertEquals(Integer.parseInt(cn.substring(0, 5)), b.length);
		int base = Integer.parseInt(cn.substring(12, 17));
		assertEquals(0x1e, b[base - 1]);
		// The third directory entry (tag 200) starts at 24+24, and its characters 7–11 give the
		// field's offset from the base. The field starts with its two indicators.
		assertEquals("1 ", new String(b, base + Integer.parseInt(cn.substring(24 + 24 + 7, 24 + 24 + 12)), 2, "GBK"));
	}

	@Test
	public void withoutItsTableTheRecordStaysAsItIs() {
		String us = "00000nam";
		// With no table in the directory, both directions return the input unchanged.
		assertEquals(us, MarcFormatTranslate.getCNMARC(us, "no-such-dir"));
		assertEquals(us, MarcFormatTranslate.getUSMARC(us, "no-such-dir"));
	}

	/**
	 * Reads the 3-character tag at the start of each 12-character directory entry from position
	 * 24, until the field terminator. A record without that terminator would run off the end.
	 */
	static String tags(String rec) {
		StringBuilder t = new StringBuilder();
		for (int i = 24; rec.charAt(i) != 0x1e; i += 12)
			t.append(rec, i, i + 3);
		return t.toString();
	}
}
