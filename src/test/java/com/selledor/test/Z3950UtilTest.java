/*
 * Drives z3950Util directly against ZTarget's yaz-ztest, with no web application. zend sets the
 * host, port, database, USMARC syntax and element set F. Each test then sets a PQF query and calls
 * init with the first record number and the page size, and checks the return code and the fetched
 * page.
 */
package com.selledor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import com.selledor.utils.z3950Util;

/** z3950Util's search and present against a Z39.50 target on this machine, and its error codes. */
public class Z3950UtilTest {

	private z3950Util zend(int port) {
		Properties p = new Properties();
		p.put("ServiceHost", "localhost");
		p.put("ServicePort", String.valueOf(port));
		p.put("default_record_syntax", "usmarc");
		p.put("default_element_set_name", "F");
		p.put("charset", "utf-8");
		p.put("database", "Default");
		z3950Util z = new z3950Util();
		z.setProperties(p);
		return z;
	}

	@Test
	public void searchAndPresentAPage() throws Exception {
		z3950Util z = zend(ZTarget.port());
		z.setQuery("@attrset bib-1 @attr 1=7 \"7-111-02532-6\"");
		assertEquals(8, z.init(6, 5));
		assertEquals(7, z.getTotal());
		Vector recs = z.getMarcdat();
		assertEquals(2, recs.size()); // records 6 and 7 of 7
		String rec = (String) recs.get(0);
		// The first five characters of a MARC record give its length in bytes, so the check uses
		// the UTF-8 byte count; byte 0x1D ends a record.
		assertEquals(Integer.parseInt(rec.substring(0, 5)), rec.getBytes("utf-8").length);
		assertTrue(rec.endsWith("\u001d"));
		assertEquals("USMARC", z.getMarcType());
	}

	@Test
	public void errorCodes() throws Exception {
		z3950Util z = zend(ZTarget.port());
		z.setQuery("@attrset bib-1 @attr 1=7 \"0-00-000000-0\"");
		// No hits answer 0, a first record past the three hits answers -100, and an unreachable
		// target answers -1 with an empty page.
		assertEquals(0, z.init(1, 10));
		z.setQuery("@attrset bib-1 @attr 1=7 \"3-00-000000-0\"");
		assertEquals(-100, z.init(4, 10));
		z = zend(ZTarget.closedPort());
		z.setQuery("@attrset bib-1 @attr 1=7 \"7-111-02532-6\"");
		assertEquals(-1, z.init(1, 10));
		assertEquals(0, z.getMarcdat().size());
	}

	@Test
	public void detailFetchesTheFullRecord() throws Exception {
		z3950Util z = zend(ZTarget.port());
		z.setQuery("@attrset bib-1 @attr 1=4 \"12\"");
		z.setElement("B");
		assertEquals(8, z.init(1, 5));
		assertTrue(z.getDetail(1, 0, 5).endsWith("\u001d"));
		assertEquals(5, z.getMarcdat().size()); // the page is kept
		assertEquals("-2", z.getDetail(12, 0, 5));
	}
}
