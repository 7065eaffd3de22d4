/*
 * Drives the web app's calls to outside services against OutsideServices, which listens on port
 * 18090 and keeps its state in static fields: a score table that the tests fill in, and a list of
 * received envelopes that they read back. Each test inserts its own rows, calls a servlet or
 * SmsMonitorListener, and then checks both the reply text and the database state the call left.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.SmsMonitorListener;

import standin.OutsideServices;

/**
 * Outside services through their stand-in on loopback (libraryConfig points at 127.0.0.1:18090):
 * invoicing a deposit, the credit score look-up and the monthly suspension, and the branch sync
 * of the identity system.
 */
public class OutsideServicesTest extends WebAppTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Runs once before any test, so every servlet call in the class finds the server already
		// listening. The two scores are one high and one low: the first card number keeps its
		// reader active and the second leads to a suspension in lowScoreSuspendsTheReader.
		OutsideServices.start(18090);
		OutsideServices.scores.put("350100200001010011", 720);
		OutsideServices.scores.put("350100200001010022", 480);
	}

	@Test
	public void aDepositIsInvoicedOnce() throws Exception {
		update("insert into reader(rdid,rdname,rdcertify,rdlib) values('kp1','Kp','350100200001010011','999')");
		update("insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,tranid) values('kp1','101',50,sysdate,'admin','999',90001)");
		signInAdmin();
		// A call with no rdid is refused with the empty-account message, so the check below is the
		// first one with a real account.
		assertTrue(get("/loan/WebServiceServlet", "cmdACT", "xmlkaipiao").contains("读者帐号为空"));
		String r = get("/loan/WebServiceServlet", "cmdACT", "xmlkaipiao", "rdid", "kp1");
		assertTrue(r, r.contains("<success>true</success>"));
		// A kp_sign of 1 on the fee row, found by its tranid, shows that the deposit is now marked
		// as invoiced.
		assertEquals("1", value("select kp_sign from cir_fin where tranid=90001"));
		// The newest envelope is the invoice. Its sequence is the fee row's tranid and hjzje is
		// the fee of 50 written with two decimals.
		String sent = OutsideServices.envelopes.get(OutsideServices.envelopes.size() - 1);
		assertTrue(sent.contains("<sequence>90001</sequence>") && sent.contains("<hjzje>50.00</hjzje>"));
		// Once kp1's only deposit is marked, asking again for kp1 gives the no-deposit message, so
		// the same deposit is never invoiced twice.
		assertTrue(get("/loan/WebServiceServlet", "rdid", "kp1").contains("没有缴纳押金"));
	}

	@Test
	public void creditScoreLookUp() throws Exception {
		String r = get("/loan/BlfServlet", "idcard", "350100200001010011", "name", "A", "serialNo", "1");
		// An idcard found in the scores map comes back with success 1 and its score as BLF. An
		// idcard missing from the map yields success 0.
		assertTrue(r, r.contains("\"success\":1") && r.contains("\"BLF\":720"));
		r = get("/loan/BlfServlet", "idcard", "350100200001019999", "name", "B", "serialNo", "2");
		assertTrue(r, r.contains("\"success\":0"));
	}

	@Test
	public void lowScoreSuspendsTheReader() throws Exception {
		update("insert into reader(rdid,rdname,rdcertify,rdlib,rdcfstate,rdremark) values('blf1','L','350100200001010022','999',1,'')");
		update("insert into reader(rdid,rdname,rdcertify,rdlib,rdcfstate,rdremark) values('blf2','H','350100200001010011','999',1,'')");
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			SmsMonitorListener l = new SmsMonitorListener();
			for (String rd : new String[] { "blf1", "blf2" }) {
				String[] c = rows("select rdname,rdcertify from reader where rdid=?", rd).get(0);
				// dueWithBlf is called straight on the listener with the shared connection,
				// library 999 and the score endpoint on loopback. The connection is closed in
				// finally even if a call throws.
				l.dueWithBlf(c[0], c[1], "999", rd, "interlib", "interlib-blf", "http://127.0.0.1:18090/smBlfH5/serverAction_api", con);
			}
		} finally {
			con.close();
		}
		// blf1 (score 480) ends in state 4 and blf2 (score 720) stays in state 1. Exactly one
		// log_cir row of type 30110 names blf1.
		assertEquals("4", value("select rdcfstate from reader where rdid='blf1'"));
		assertEquals("1", value("select rdcfstate from reader where rdid='blf2'"));
		assertEquals("1", value("select count(*) from log_cir where logtype='30110' and data2='blf1'"));
	}

	@Test
	public void branchSyncUpdatesAndDeletesButAddsNoBranch() throws Exception {
		// create is refused and adds no p_libcode row, so a branch must already exist before
		// update can succeed.
		assertTrue(get("/common/SSOServlet", "action", "create", "OrgId", "ORG9", "DisplayName", "B9", "Name", "Branch 9")
				.contains("<success>false</success>"));
		assertEquals("0", value("select count(*) from p_libcode where orgcode='ORG9'"));
		update("insert into p_libcode(libcode,simplename,name,workmode,orgcode) values('ORG9','B9','Branch 9',0,'ORG9')");
		assertTrue(get("/common/SSOServlet", "action", "update", "OrgId", "ORG9", "DisplayName", "B9x", "Name", "Branch 9")
				.contains("<success>true</success>"));
		assertEquals("B9x", value("select simplename from p_libcode where orgcode='ORG9'"));
		// Updating an unknown OrgId fails, deleting ORG9 succeeds, and an action the servlet does
		// not handle, such as move, fails.
		assertTrue(get("/common/SSOServlet", "action", "update", "OrgId", "NONE", "DisplayName", "x", "Name", "x")
				.contains("<success>false</success>"));
		assertTrue(get("/common/SSOServlet", "action", "delete", "OrgId", "ORG9").contains("<success>true</success>"));
		assertTrue(get("/common/SSOServlet", "action", "move", "OrgId", "ORG9").contains("<success>false</success>"));
	}
}
