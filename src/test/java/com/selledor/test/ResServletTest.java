/*
 * Checks the e-resource account servlet over HTTP. Class setup writes readers R01 and R02 of type
 * 1 and R03 of type 9, an open resource apabi with one free account, and a closed resource. A
 * reader signs in by requesting /webemail/rss with its password. After that, getRes hands out the
 * free account and binds it to that reader. Later requests, by the same reader or by others, show
 * that the binding sticks and that reader type, openness, session and a missing action are each
 * refused.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** An e-resource account for a reader (ResServlet, ResHandler). */
public class ResServletTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		// Deleting first keeps the inserts below from failing on rows left by a previous run.
		update("delete from reader where rdid in ('R01','R02','R03')");
		String r = "insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values (?, '读者', 'p', '999', ?)";
		update(r, "R01", "1");
		update(r, "R02", "1");
		update(r, "R03", "9");
		update("delete from resList");
		update("delete from resUserList");
		update("insert into resList (resId, resName, isOpened, allowRdtype, validDays, loanDays) values ('apabi', '电子书', 1, ',1,2,', 30, 7)");
		update("insert into resList (resId, resName, isOpened, allowRdtype) values ('closed', '关闭', 0, ',1,')");
		update("insert into resUserList (resId, username, password, sign) values ('apabi', 'u1', 'pw1', 0)");
	}

	private void reader(String rdid) throws Exception {
		get("/webemail/rss", "rdid", rdid, "pwd", "p", "cmd", "listEmail");
	}

	@Test
	public void aReaderIsBoundToAFreeAccountAndKeepsIt() throws Exception {
		reader("R01");
		String r = get("/websearch/ResServlet", "action", "getRes");
		// Without resId the reply still names apabi, the only open resource, followed by the bound
		// username and password, with fields joined by ]].
		assertTrue(r, r.startsWith("apabi]]u1]]pw1]]"));
		assertEquals("R01", value("select bindRdid from resUserList where username='u1'"));
		assertEquals("16001", value("select logType from log_res where data2='R01'"));
		// Asking again by resId gives the identical reply, so the existing binding is reused
		// rather than replaced.
		assertEquals(r, get("/websearch/ResServlet", "action", "getRes", "resId", "apabi"));

		// A second test instance keeps its own session, so R02 asks while u1 is already bound to
		// R01; with no other account listed, it is turned away.
		ResServletTest other = new ResServletTest();
		other.reader("R02");
		assertTrue(other.get("/websearch/ResServlet", "action", "getRes").startsWith("message.login.noread"));
	}

	@Test
	public void closedResourceTypeAndSessionAreChecked() throws Exception {
		assertEquals("message.login.nologin", get("/websearch/ResServlet", "action", "getRes"));
		reader("R03");
		assertEquals("message.resource.noAllow", get("/websearch/ResServlet", "action", "getRes"));
		assertEquals("message.resource.noOpened", get("/websearch/ResServlet", "action", "getRes", "resId", "closed"));
		assertEquals("message.resource.noParameter", get("/websearch/ResServlet"));
		assertTrue(get("/websearch/ResServlet", "action", "getPage").contains("电子资源账号"));
	}
}
