/*
 * Integration tests for the library circulation servlets. Each test sends real HTTP requests to
 * the running application and then checks both the reply text and the database rows. The rows come
 * from the small builders below. setUp inserts the fixed rules once. reader, book and copy make
 * fresh rows, and a shared counter keeps their ids unique. Each test runs as operator circop,
 * signed in by signIn before it starts. Tests that need a reader's own session or a second
 * operator use separate CirculationTest instances, each signed in on its own. The fixtures are
 * inserted once and never removed, so the tests do not depend on the order they run in.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.selledor.utils.CircRulesLoadListen;
import com.selledor.utils.circUtil;

/**
 * Circulation: the jobs of SysLoan, circService, circFinance, NetReserve, NetPreLend, OutReservation,
 * phoneService, ToysManager, LoanQuery, OffLineUpload and CircRulesLoadListen, then the rules they
 * rest on (holiday delays, overdue fines, quotas, renew limits, lost-book fees).
 * Data of its own: location CQL1, reader type CQR, item type CQC, loan rule CQL (30 days, 2 books,
 * one renewal of 15 days from the due date, 0.1 a day overdue up to 10, lost at twice the price),
 * operator circop at CQL1 with the admin's privileges less the two that forbid collecting fines.
 */
public class CirculationTest extends WebAppTest {

	/**
	 * Set once the shared fixtures exist. Every later test instance in the same JVM then skips the
	 * inserts, which would otherwise collide on their keys.
	 */
	private static boolean ready;
	/**
	 * One counter feeds reader ids, barcodes, title numbers and holding record numbers. Each value
	 * is therefore used at most once per run, whichever builder takes it.
	 */
	private static int seq;

	/**
	 * Runs before every test: it makes sure the fixtures exist, then signs this instance in as
	 * circop, so the tests' plain post and get calls act as that operator.
	 */
	@Before
	public void signIn() throws Exception {
		setUp();
		send("GET", "/common/SSOServlet", null, "circop");
	}

	/**
	 * Synchronized together with the ready flag, so the inserts happen exactly once even if
	 * several instances reach here.
	 */
	private static synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		update("insert into p_local(libcode,localcode,name) values('999','CQL1','Circulation stack')");
		// The circ role copies every privilege code the admin role has, except the two listed.
		// Leaving out exactly those two is what lets circop take fines in the finance tests.
		update("insert into p_roles(roleno,libcode,rolename,competno) select 'circ','999','circ',competno from p_roles"
				+ " where roleno='admin' and competno not in ('circFinance_prohibited','SerLoanService_Forbid_PayMONEY')");
		// The operator's worksite is CQL1, the location that the p_cirrule row below ties to the
		// CQR/CQC rule.
		update("insert into p_operator(recno,libcode,loginid,passwd,name,worksite,sign) values(901,'999','circop','x','circ','CQL1',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(901,'circ')");
		// CQR allows two books (borrownum 2). This is the quota that the third loan in the desk
		// test runs into.
		update("insert into p_rctype(readertype,libcode,descripe,borrownum,maxborrownum,sign,libsign,maxresnum,ressign,resdatenum)"
				+ " values('CQR','999','adult',2,4,1,1,3,1,7)");
		update("insert into p_bctype(cirtype,libcode,name,loannumsign,ispreviservice) values('CQC','999','general',0,1)");
		// Rule CQL lends for 30 days and allows one renewal of 15 days, so a renewed loan is due
		// at 30 + 15 = 45 days. Fines are 0.1 a day, capped at 10, and a lost item costs twice the
		// price.
		update("insert into p_loanrule(ruleno,libcode,descripe,rulestate,maxdate,loannum,renewtype,renewnum,renewdate,overfee,maxfee,losetype,loserate)"
				+ " values('CQL','999','30 days',1,30,2,2,1,15,0.1,10,1,2)");
		// The matrix row that makes reader type CQR with item type CQC at location CQL1 use rule
		// CQL.
		update("insert into p_cirrule(libcode,readertype,cirtype,ruleno,localcode) values('999','CQR','CQC','CQL','CQL1')");
		// The rows above were written straight to the database, so the cached rules are reloaded;
		// without this, loans would not find rule CQL.
		circUtil.reloadCircRules();
		ready = true;
	}

	/** A reader of type rdtype whose card ends in `days` days, with password 123 and an e-mail. */
	private static String reader(String rdtype, int days) throws Exception {
		// The card number doubles as the login id, so the OPAC tests log in with rdid and password
		// 123.
		String rdid = "CQRD" + (++seq);
		// The card started 30 days ago and ends `days` days from now. A negative `days` therefore
		// gives a card that has already expired, as the expired-reader tests rely on.
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdlibtype,rdcfstate,rdstartdate,rdenddate,rdemail)"
				+ " values(?,?,'123',?,'999',?,?,1,sysdate-30,sysdate+" + days + ",'r@example.org')", rdid, "Reader " + rdid, rdid, rdtype, rdtype);
		return rdid;
	}

	/** A copy on the shelf at CQL1 of a new title; returns the barcode (the title's bookrecno is 90000+n). */
	private static String book(String cirtype) throws Exception {
		// n numbers the title, and copy takes the next counter value for its barcode, so a title
		// and its first copy never share a number.
		int n = ++seq;
		// Every title is priced 20, which is the base for the lost-book fee of 40.
		update("insert into biblios(bookrecno,title,author,isbn,price) values(?,?,'Author','978','20')", 90000 + n, "Title " + n);
		return copy(90000 + n, cirtype);
	}

	private static String copy(int bookrecno, String cirtype) throws Exception {
		// The barcode number and the holding recno (90000 + seq) come from the same counter value,
		// so barcode CQB7 gets recno 90007.
		String barcode = "CQB" + (++seq);
		// Each copy starts in state 2 at CQL1 with price 20. The tests treat 2 as on the shelf,
		// against 3 after a loan and 4 when lost.
		update("insert into holding(recno,barcode,bookrecno,callno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice)"
				+ " values(?,?,?,'I24/1','999','CQL1','999','CQL1',?,2,20,20)", 90000 + seq, barcode, bookrecno, cirtype);
		return barcode;
	}

	/**
	 * params are alternating names and values. The result is cmdACT and its value, followed by
	 * those pairs in order, all posted to the circulation desk servlet.
	 */
	private String desk(String cmdACT, String... params) throws Exception {
		String[] p = new String[params.length + 2];
		p[0] = "cmdACT";
		p[1] = cmdACT;
		// Copies the pairs in behind the cmdACT pair, from position 2.
		System.arraycopy(params, 0, p, 2, params.length);
		return post("/loan/circService", p);
	}

	private String lend(String rdid, String barcode) throws Exception {
		return desk("loan", "object", "book", "rdid", rdid, "barcode", barcode);
	}

	/** Days from now to the loan's due date, rounded. */
	private static long dueInDays(String barcode) throws Exception {
		// Subtracting two Oracle dates gives fractional days. Rounding turns, for example, 29.9997
		// days into 30, so a due date set at lending time compares equal to the rule's day count.
		return Math.round(Double.parseDouble(value("select (returndate - sysdate) from loan_work where barcode=?", barcode)));
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void sysLoanSetsTypesRulesMatrixDelaysAndCardFees() throws Exception {
		// SysLoan takes the insert statement itself as a parameter. Success is judged by the
		// expected message text in the reply.
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRCTYPE", "mod", "oneDML", "sql",
				"insert into p_rctype(readertype,libcode,descripe,borrownum,sign,libsign) values('CQS','999','staff',5,1,1)").contains("新增记录操作成功"));
		assertTrue(post("/admin/SysLoan", "cmdACT", "newBCTYPE", "mod", "oneDML", "sql",
				"insert into p_bctype(cirtype,libcode,name,loannumsign) values('CQT','999','reference',0)").contains("新增记录操作成功"));
		assertTrue(post("/admin/SysLoan", "cmdACT", "newLOANRULE", "mod", "oneDML", "RULENO", "CQM", "sql",
				"insert into p_loanrule(ruleno,libcode,descripe,rulestate,maxdate,loannum) values('CQM','999','20 days',1,20,5)").contains("新增记录操作成功"));
		assertTrue(post("/admin/SysLoan", "cmdACT", "newCIRRULE", "READERTYPE", "CQS", "CIRTYPE", "CQT", "RULENO", "CQM",
				"addOptions", "999]]CQL1").contains("新增记录操作成功"));
		// The list is asked for as XML, and the new matrix row is found by its READERTYPE element.
		assertTrue(get("/admin/SysLoan", "cmdACT", "listCIRRULE", "mod", "batchXSL", "xsl", "x.xsl")
				.contains("<READERTYPE>CQS</READERTYPE>"));

		// the new matrix entry lends at once; a rule change is picked up by the next loan
		String rdid = reader("CQS", 300);
		// Two copies of type CQT, lent under the new CQS/CQT entry, which points to rule CQM.
		String b1 = book("CQT"), b2 = book("CQT");
		assertTrue(lend(rdid, b1).contains("<CODE>210</CODE>"));
		// CQM lends for 20 days, and this loan already uses it, with no explicit reload in
		// between.
		assertEquals(20, dueInDays(b1));
		// Changing maxdate through SysLoan, unlike the direct update in the rule-watcher test, is
		// expected to take effect on the next loan.
		assertTrue(post("/admin/SysLoan", "cmdACT", "updLOANRULE", "mod", "oneDML", "ruleno", "CQM", "sql",
				"update p_loanrule set maxdate=5 where ruleno='CQM'").contains("修改记录操作成功"));
		assertTrue(lend(rdid, b2).contains("<CODE>210</CODE>"));
		// The second loan is due in 5 days, the new maxdate.
		assertEquals(5, dueInDays(b2));

		// a closure period becomes one delay date a day; card fees
		assertTrue(post("/admin/SysLoan", "cmdACT", "newDELAY", "mod", "oneDML", "LIBCODE", "999", "DELAYTYPE", "2",
				"DELAYDATE", "2031-05-01/2031-05-03").contains("新增记录操作成功"));
		// A range of three days, given as the start and end days joined by a slash, must become
		// three delaydate rows, one for each day.
		assertEquals("3", value("select count(*) from delaydate where singledate between date '2031-05-01' and date '2031-05-03'"));
		// The card and lost-card fees are posted as an insert, and the listing below must then
		// show a card fee of 10.
		assertTrue(post("/admin/SysLoan", "cmdACT", "updateFEE", "mod", "oneDML", "sql",
				"insert into reader_fee(libcode,cardfee,lossfee) values('999',10,5)").contains("成功"));
		assertTrue(get("/admin/SysLoan", "cmdACT", "listCARDFEE", "mod", "oneXSL", "xsl", "x.xsl").contains("<CARDFEE>10</CARDFEE>"));

		// a library's recommendation quota with its period
		assertTrue(post("/admin/SysLoan", "cmdACT", "newLibCommend", "mod", "oneDML", "libcode", "999", "sql",
				"insert into lib_recommend_config(libcode,start_time,end_time,recommend_num) values('999',date '2031-01-01',date '2031-12-31',5)").contains("新增记录操作成功"));
		// The end of the recommendation period comes back formatted as yyyy-mm-dd.
		assertTrue(get("/admin/SysLoan", "cmdACT", "listLibCommend", "mod", "oneXSL", "xsl", "x.xsl").contains("<END_TIME>2031-12-31</END_TIME>"));
	}

	@Test
	public void deskLendsAndRefusesUnknownExpiredAndOverQuotaReaders() throws Exception {
		// A fresh reader of type CQR, so its two-book quota starts empty.
		String rdid = reader("CQR", 300);
		String b1 = book("CQC"), b2 = book("CQC"), b3 = book("CQC");
		assertTrue(lend(rdid, b1).contains("<CODE>210</CODE>"));
		// Lending moves the copy from state 2 to state 3.
		assertEquals("3", value("select state from holding where barcode=?", b1));
		// Rule CQL: due in 30 days.
		assertEquals(30, dueInDays(b1));
		assertTrue(lend(rdid, b2).contains("<CODE>210</CODE>"));
		// the quota of the reader type is two books
		assertTrue(lend(rdid, b3).contains("<CODE>105</CODE>"));
		// The refused third loan leaves no loan row behind.
		assertNull(value("select rdid from loan_work where barcode=?", b3));

		// A card number that was never inserted gets code 101.
		assertTrue(lend("CQ-NOBODY", b3).contains("<CODE>101</CODE>"));
		// A card that ended five days ago gets code 104. The refused copy stays on the shelf in
		// state 2.
		assertTrue(lend(reader("CQR", -5), b3).contains("<CODE>104</CODE>"));
		assertEquals("2", value("select state from holding where barcode=?", b3));
	}

	@Test
	public void theDeskCountsTheLoansOfACardNumberWithAnApostrophe() throws Exception {
		// A card number containing an apostrophe checks that the desk's reader lookups cope with a
		// quote in the value.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdlibtype,rdcfstate,rdstartdate,rdenddate) values(?,'Reader Q','1','999','CQR','CQR',1,sysdate-30,sysdate+300)", "CQ'RD");
		String b = book("CQC");
		update("insert into loan_work(rdid,barcode,loandate,returndate) values(?,?,sysdate,sysdate+30)", "CQ'RD", b);
		// Asking for the reader object must count the one loan inserted directly for this card.
		String r = desk("loan", "object", "reader", "rdid", "CQ'RD");
		assertTrue(r, r.contains("<LOANEDNUM>1</LOANEDNUM>"));
	}

	@Test
	public void theDeskTakesTheFinesOfACardNumberWithAnApostropheAndFromAnotherCard() throws Exception {
		// Same apostrophe case, this time for taking fines.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdlibtype,rdcfstate,rdstartdate,rdenddate) values(?,'Reader F','1','999','CQR','CQR',1,sysdate-30,sysdate+300)", "CQ'FN");
		update("insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign) values(?,'201',2.5,sysdate,'circop','999',0)", "CQ'FN");
		// Paying with an empty barcode and curfun 1 must settle this reader's open fine, setting
		// paysign to 1.
		desk("pay", "rdid", "CQ'FN", "barcode", "", "curfun", "1");
		assertEquals("1", value("select paysign from cir_fin where rdid=?", "CQ'FN"));
		String rdid = reader("CQR", 300);
		update("insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign) values(?,'201',1.5,sysdate,'circop','999',0)", rdid);
		// cardPay settles the fine from another card. That card's number, itself containing an
		// apostrophe, must be stored in feememo on the paid row.
		desk("cardPay", "rdid", rdid, "barcode", "", "curfun", "1", "payCardId", "CQ'OLD", "SerialNo", "S1");
		assertEquals("CQ'OLD", value("select feememo from cir_fin where rdid=? and paysign=1", rdid));
	}

	@Test
	public void deskRenewsOneAndAllAndAnOverdueReturnMakesAFine() throws Exception {
		String rdid = reader("CQR", 300);
		String b1 = book("CQC"), b2 = book("CQC");
		lend(rdid, b1);
		lend(rdid, b2);
		// Renewing adds 15 days to the due date, so the loan is now due in 30 + 15 = 45 days.
		assertTrue(desk("renew", "object", "book", "rdid", rdid, "barcode", b1).contains("<CODE>301</CODE>"));
		assertEquals(45, dueInDays(b1));
		// one renewal is allowed; renewing all renews the other one only
		assertTrue(desk("renew", "object", "book", "rdid", rdid, "barcode", b1).contains("<CODE>313</CODE>"));
		// allbarcode -1 asks to renew every loan of the reader. b1 has used up its single renewal,
		// so only b2 changes.
		desk("renew", "object", "reader", "rdid", rdid, "allbarcode", "-1");
		// loancount records b2's single renewal, and b2 is now due in 45 days as well.
		assertEquals("1", value("select loancount from loan_work where barcode=?", b2));
		assertEquals(45, dueInDays(b2));

		// Moves b1 ten days past its due date, so returning it produces a fine.
		update("update loan_work set loandate=sysdate-40, returndate=sysdate-10 where barcode=?", b1);
		String r = desk("return", "object", "book", "barcode", b1);
		assertTrue(r.contains("<CODE>910</CODE>"));
		assertNull(value("select rdid from loan_work where barcode=?", b1));
		// 10 days overdue × 0.1 a day = 1, well under the cap of 10.
		assertEquals("1", value("select fee from cir_fin where rdid=? and barcode=? and feetype='201'", rdid, b1));
	}

	@Test
	public void lostAndDamagedItemsAreChargedAndFinesPaidSkippedOrCancelled() throws Exception {
		String rdid = reader("CQR", 300);
		String lost = book("CQC"), damaged = book("CQC");
		lend(rdid, lost);
		lend(rdid, damaged);
		// lost at twice the price of 20
		assertTrue(desk("lost", "object", "paydamage", "barcode", lost, "damage", "2").contains("<CODE>510</CODE>"));
		// Lost fee = loserate 2 × price 20 = 40. The copy goes to state 4.
		assertEquals("40", value("select fee from cir_fin where rdid=? and barcode=?", rdid, lost));
		assertEquals("4", value("select state from holding where barcode=?", lost));
		assertTrue(desk("damage", "object", "paydamage", "barcode", damaged, "damage", "5").contains("<CODE>410</CODE>"));
		assertEquals("5", value("select fee from cir_fin where rdid=? and barcode=?", rdid, damaged));
		// Both the lost and the damaged copy leave loan_work, so the reader has no loans left.
		assertNull(value("select rdid from loan_work where rdid=?", rdid));

		// skip leaves the fines, cancel drops the latest one, pay settles the rest
		update("update cir_fin set regtime=sysdate-1 where rdid=? and barcode=?", rdid, lost);
		// The lost fine is backdated a day, so the damaged fine is the latest one, which is the
		// one cancel must pick.
		desk("skip", "rdid", rdid, "barcode", damaged, "curfun", "5");
		// Skip changes nothing: both fines are still unpaid.
		assertEquals("2", value("select count(*) from cir_fin where rdid=? and paysign=0", rdid));
		desk("cancel", "rdid", rdid, "barcode", damaged, "curfun", "5");
		// A cancelled fine ends with paysign 2, whereas a paid one has 1.
		assertEquals("2", value("select paysign from cir_fin where rdid=? and barcode=?", rdid, damaged));
		desk("pay", "rdid", rdid, "barcode", lost, "curfun", "4");
		assertEquals("1", value("select paysign from cir_fin where rdid=? and barcode=?", rdid, lost));
	}

	@Test
	public void circFinanceListsAndTakesAReadersFines() throws Exception {
		String rdid = reader("CQR", 300);
		String b = book("CQC");
		update("insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign) values(?,'201',2.5,sysdate,'circop','999',?,0)", rdid, b);
		String list = get("/loan/circFinance", "cmdACT", "list", "rdid", rdid, "xsl", "x.xsl");
		assertTrue(list.contains("<FEETYPE>超期罚款</FEETYPE><FEE>2.5</FEE>"));
		// The fine's Oracle rowid must appear in the list. Paying passes it as the rownum
		// parameter to choose the row.
		String rowid = value("select rowid from cir_fin where rdid=?", rdid);
		assertTrue(list.contains(rowid));
		// Pays the whole 2.5 with payType 1.
		post("/loan/circFinance", "cmdACT", "pay", "rdid", rdid, "rownum", rowid, "payType", "1", "money", "2.5");
		assertEquals("1", value("select paysign from cir_fin where rdid=?", rdid));
	}

	@Test
	public void aRepeatedReaderTypeIsRefusedAndTheServiceFeeRefundIsWorkedOut() throws Exception {
		// The same insert is posted twice. The second time the type already exists, so SysLoan
		// must answer with its failure message.
		String add = "insert into p_rctype(readertype,libcode,descripe,servicefee,valdate,sign,libsign) values('CQF','999','fee',120,360,1,1)";
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRCTYPE", "mod", "oneDML", "sql", add).contains("新增记录操作成功"));
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRCTYPE", "mod", "oneDML", "sql", add).contains("新增记录操作失败"));
		// 120 for 360 days, 300 days left: 10 months of 10 are refunded
		String rdid = reader("CQF", 300);
		// The dates are truncated to midnight so the days left come out whole. 300 of the 360 days
		// remain, and 300/360 × 120 = 100.
		update("update reader set rdstartdate=trunc(sysdate)-30, rdenddate=trunc(sysdate)+300 where rdid=?", rdid);
		String r = get("/loan/circFinance", "cmdACT", "listRetSerChge", "rdid", rdid, "xsl", "x.xsl", "setSerDate",
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Besides the amount, the reply must contain exactly one XML declaration, because the
		// first and last positions of it are the same.
		assertTrue(r, r.contains("<RETSERFEE>100.0</RETSERFEE>") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
	}

	@Test
	public void theServiceFeeIsRefundedOnlyByAnOperatorWhoMayRefund() throws Exception {
		update("insert into p_roles(roleno,libcode,rolename,competno) values('cqnr','999','fines list','circFinance_list')");
		update("insert into p_operator(recno,libcode,loginid,passwd,name,worksite,sign) values(904,'999','cqnr','x','fines','CQL1',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(904,'cqnr')");
		String rdid = reader("CQR", 300);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// A second instance has its own session. It signs in as cqnr, whose only privilege is
		// circFinance_list.
		CirculationTest other = new CirculationTest();
		other.send("GET", "/common/SSOServlet", null, "cqnr");
		assertTrue(other.post("/loan/circFinance", "cmdACT", "retSerFee", "rdid", rdid, "retSerFee", "100", "setSerDate", today, "xsl", "x.xsl")
				.contains("您没有退还服务费的权限"));
		// The refused refund writes no fee row of type 301.
		assertEquals("0", value("select count(*) from cir_fin where rdid=? and feetype='301'", rdid));
		assertTrue(post("/loan/circFinance", "cmdACT", "retSerFee", "rdid", rdid, "retSerFee", "100", "setSerDate", today, "xsl", "x.xsl")
				.contains("成功退费"));
	}

	@Test
	public void aReaderTypeTakesOneFunctionPairAndAPairOneReaderType() throws Exception {
		// The insert is a template. The id stays a placeholder, and the reader type and the two
		// function codes are filled in per call.
		String add = "insert into function_relevance(id,libcode,rdtype,funcode1,funcode2) values(?,'999','%s','%s','%s')";
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRdtypeRelevance", "RDTYPE", "CQR", "sql", String.format(add, "CQR", "CQF1", "CQF2"))
				.contains("新增记录操作成功"));
		// A second pair for a type that already has one is refused.
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRdtypeRelevance", "RDTYPE", "CQR", "sql", String.format(add, "CQR", "CQF3", "CQF4"))
				.contains("同一个馆同一读者类型或者同一功能代码组合"));
		// The pair CQF1/CQF2 is refused for another type too, because it already belongs to CQR.
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRdtypeRelevance", "RDTYPE", "CQS", "sql", String.format(add, "CQS", "CQF1", "CQF2"))
				.contains("同一个馆同一读者类型或者同一功能代码组合"));
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRdtypeRelevance", "RDTYPE", "CQS", "sql", String.format(add, "CQS", "CQF3", "CQF4"))
				.contains("新增记录操作成功"));
		// Only the two accepted rows exist.
		assertEquals("2", value("select count(*) from function_relevance where funcode1 like 'CQF%'"));
	}

	@Test
	public void opacHotLabelCategoriesAndRegistrationAgreementAreListed() throws Exception {
		update("insert into hot_lable_name(id,p_id,name,content) values(71,0,'Novels','novel')");
		update("insert into hot_label_category(hot_label_id,book_class) values(71,'I')");
		assertTrue(get("/admin/SysLoan", "cmdACT", "listHotLableCategory", "showpagebib", "1", "xsl", "x.xsl")
				.contains("<BOOK_CLASS>I</BOOK_CLASS>"));
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRegisterConfirm", "mod", "oneDML", "sql",
				"insert into opac_register_confirm(id,libcode,parentid,content,show_order) values({{ID}},'999',0,'Rules',1)").contains("新增记录操作成功"));
		assertTrue(get("/admin/SysLoan", "cmdACT", "listRegisterConfirm", "showpagebib", "1", "xsl", "x.xsl")
				.contains("<CONTENT>Rules</CONTENT>"));
	}

	@Test
	public void circFinanceReportsTheServiceFeesToRefundAsOneXmlDocument() throws Exception {
		// CQG charges 120 for 365 days. Its reader is given 200 days left.
		update("insert into p_rctype(readertype,libcode,descripe,servicefee,valdate,sign,libsign) values('CQG','999','fee',120,365,1,1)");
		reader("CQG", 200);
		String r = get("/loan/circFinance", "cmdACT", "staticServiceFee", "days", "31", "date", value("select to_char(sysdate,'yyyy-mm-dd') from dual"));
		// Parsing throws if the reply is not a single well-formed XML document, which fails the
		// test.
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(r)));
		assertTrue(r, r.contains("<RDTYPE>CQG||fee</RDTYPE>"));
	}

	@Test
	public void circFinanceAsksForAFineWhenNoneIsChosenForTheClusterCancel() throws Exception {
		// money 0 with no fine row chosen.
		String r = post("/loan/circFinance", "cmdACT", "colonyCancel", "rdid", reader("CQR", 30), "money", "0");
		// The refusal is an ordinary page with status 200 that carries the message, not an error
		// status.
		assertEquals(r, 200, status);
		assertTrue(r, r.contains("必须要选择一个罚款记录"));
	}

	@Test
	public void circFinanceGivesAReadersDebtsAsJson() throws Exception {
		String rdid = reader("CQR", 300);
		// A reader with no fines reports a totalFee of 0.
		assertEquals(0, new org.json.JSONObject(get("/loan/circFinance", "cmdACT", "getFinJson", "rdid", rdid)).getInt("totalFee"));
		update("insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign) values(?,'201',2.5,sysdate,'circop','999',0)", rdid);
		org.json.JSONObject j = new org.json.JSONObject(get("/loan/circFinance", "cmdACT", "getFinJson", "rdid", rdid));
		assertEquals(2.5, j.getDouble("totalFee"), 0.001);
		assertEquals(1, j.getJSONArray("orderDetail").length());
	}

	@Test
	public void aReaderReservesOnlineAndTheReturnedCopyIsSetAsideAndListed() throws Exception {
		// holder borrows the title's only copy. Since no copy is left on the shelf, the
		// reservation has something to wait for.
		String holder = reader("CQR", 300), rdid = reader("CQR", 300);
		String b = book("CQC");
		int bookrecno = Integer.parseInt(value("select bookrecno from holding where barcode=?", b));
		lend(holder, b);

		// A separate session for the reader on the OPAC side, logged in with card number and
		// password 123.
		CirculationTest opac = new CirculationTest();
		assertTrue(opac.post("/websearch/NetPreLend", "cmdACT", "readerLOGIN", "loginID", rdid, "passwd", "123").contains("登录成功"));
		assertTrue(opac.post("/websearch/NetReserve", "cmdACT", "netRESERVATION", "bookrecno", "" + bookrecno, "orglib", "999",
				"mod", "batchXSL", "xsl", "x.xsl").contains("<ISPREVI>true</ISPREVI>"));
		assertTrue(opac.post("/websearch/NetReserve", "cmdACT", "netREGISTER", "bookrecno", "" + bookrecno, "rdlib", "999",
				"notifyNum", "1", "cancelDate", "2031-12-31", "title", "t", "mod", "batchXSL", "xsl", "x.xsl").contains("预约登记成功"));
		// The registered reservation starts in state 1.
		assertEquals("1", value("select state from reservation where rdid=?", rdid));

		// a copy of the title coming back to the desk is set aside for the reader
		String c2 = copy(bookrecno, "CQC");
		// A new copy of the same title is handed to autodist. It must be set aside for the waiting
		// reader, putting the reservation in state 2 with that barcode.
		assertTrue(desk("autodist", "barcode", c2).contains("<CODE>0</CODE>"));
		assertEquals(c2, value("select barcode from reservation where rdid=? and state=2", rdid));
		assertTrue(opac.post("/websearch/OutReservation", "cmdACT", "listAndSearch", "pageNum", "0", "searchSign", "no")
				.contains("<BARCODE>" + c2 + "</BARCODE>"));
	}

	@Test
	public void aReaderPreLendsAShelvedCopyWhichTheDeskKeepsForHim() throws Exception {
		String rdid = reader("CQR", 300), other = reader("CQR", 300);
		String b = book("CQC");
		String bookrecno = value("select bookrecno from holding where barcode=?", b);
		// A courier option, code CQE, that the pre-lend request below names.
		update("insert into p_expressage(libcode,code,name,fee) values('999','CQE','courier',5)");

		CirculationTest opac = new CirculationTest();
		opac.post("/websearch/NetPreLend", "cmdACT", "readerLOGIN", "loginID", rdid, "passwd", "123");
		assertTrue(opac.post("/websearch/NetPreLend", "cmdACT", "netPreLend", "checkACT", "check", "bookrecno", bookrecno,
				"orglib", "999", "mod", "batchXSL", "xsl", "x.xsl").contains("<ISPRELEND>true</ISPRELEND>"));
		assertTrue(opac.post("/websearch/NetPreLend", "cmdACT", "netPreLend", "checkACT", "register", "bookrecno", bookrecno,
				"orglib", "999", "barcode", b, "bookName", "t", "expflag", "0", "expfee", "0", "expfeeCode", "CQE",
				"mod", "batchXSL", "xsl", "x.xsl").contains("<ISPRELENDOK>true</ISPRELENDOK>"));
		// The pre-lend row starts in state 1, and the desk then refuses to lend the copy to anyone
		// else.
		assertEquals("1", value("select state from prelendbook where rdid=? and barcode=?", rdid, b));
		// while the copy is being taken off the shelf no one can borrow it
		assertTrue(lend(other, b).contains("已被预借"));
	}

	@Test
	public void aReaderCancelsOnlyHisOwnPreLend() throws Exception {
		String rdid = reader("CQR", 300), other = reader("CQR", 300);
		String b = book("CQC");
		// The pre-lend belongs to rdid, but another reader tries to cancel it.
		update("insert into prelendbook(rdid,libcode,barcode,bookname,state,registerdate) values(?,'999',?,'t',1,sysdate)", rdid, b);

		CirculationTest opac = new CirculationTest();
		opac.post("/websearch/NetPreLend", "cmdACT", "readerLOGIN", "loginID", other, "passwd", "123");
		oneDocument(opac.post("/websearch/NetPreLend", "cmdACT", "cancelPreLend", "checkACT", "cancel", "barcode", b,
				"title", "Tom & Jerry", "mod", "batchXSL", "xsl", "x.xsl"));
		// After the other reader's attempt the pre-lend is still active in state 1.
		assertEquals("1", value("select state from prelendbook where rdid=? and barcode=?", rdid, b));
		// a card number with an apostrophe sees the pre-lend it cancelled among its records
		String b2 = book("CQC");
		// A card number with an apostrophe that also serves as its login id.
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdlibtype,rdcfstate,rdstartdate,rdenddate) values(?,'Reader P','123',?,'999','CQR','CQR',1,sysdate-30,sysdate+300)", "CQ'PL", "CQ'PL");
		update("insert into prelendbook(rdid,libcode,barcode,bookname,state,registerdate) values(?,'999',?,'t',1,sysdate)", "CQ'PL", b2);
		CirculationTest own = new CirculationTest();
		own.post("/websearch/NetPreLend", "cmdACT", "readerLOGIN", "loginID", "CQ'PL", "passwd", "123");
		String r = own.post("/websearch/NetPreLend", "cmdACT", "cancelPreLend", "checkACT", "cancel", "barcode", b2, "title", "t", "mod", "batchXSL", "xsl", "x.xsl");
		// Cancelling its own pre-lend must list the copy, not the message that the reader has no
		// pre-lend records.
		assertTrue(r, r.contains("<BARCODE>" + b2 + "</BARCODE>") && !r.contains("该读者没有预借记录"));
	}

	@Test
	public void phoneServiceAnswersButItsLicenceCheckHolds() throws Exception {
		String rdid = reader("CQR", 300);
		// select 4 is passed as sent. The reply must name the reader.
		assertTrue(post("/loan/phoneService", "cmdACT", "query", "reader", rdid, "select", "4").contains("Reader " + rdid));
		// Prepaying is refused with the licence message, and no rdaccount row is created.
		assertTrue(post("/loan/phoneService", "cmdACT", "prePay", "reader", rdid, "price", "10").contains("验证码不正确不能使用"));
		assertNull(value("select prepay from rdaccount where rdid=?", rdid));
		// Operator login through phoneService is refused with the same kind of licence message.
		assertTrue(post("/loan/phoneService", "cmdACT", "operatorLogin", "loginid", "circop", "passwd", "x").contains("验证码不正确!"));
	}

	@Test
	public void toysManagerChecksTheCard() throws Exception {
		// A card that ended yesterday gives message 101-3. A card with 30 days left is loanable.
		assertTrue(post("/loan/ToysManager", "cmdACT", "isReaderLoanable", "rdid", reader("CQR", -1)).contains("<MSGNO>101-3</MSGNO>"));
		assertTrue(post("/loan/ToysManager", "cmdACT", "isReaderLoanable", "rdid", reader("CQR", 30)).contains("<LOANABLE>1</LOANABLE>"));
	}

	@Test
	public void loanQueryListsTheCirculationLog() throws Exception {
		String rdid = reader("CQR", 300), b = book("CQC");
		lend(rdid, b);
		// The SQL is sent as a parameter. The generated barcode contains no quote, so pasting it
		// into the string is enough.
		assertTrue(post("/loan/LoanQuery", "cmdACT", "linkLOAN", "xsl", "x.xsl", "sql",
				"select logtype,data2,data3,regtime,userid from log_cir where data3='" + b + "'").contains("<DATA3>" + b + "</DATA3>"));
		// the reader's history: each logged loan with its copy and title
		String h = post("/loan/LoanQuery", "cmdACT", "readerHQUERY", "xsl", "x.xsl", "sql",
				"select logtype,data2,data3,regtime,userid from log_cir where data2='" + rdid + "'");
		assertTrue(h, h.contains("<BARCODE><![CDATA[" + b + "]]></BARCODE><CALLNO><![CDATA[I24/1]]></CALLNO><TITLE><![CDATA[Title "));
		// a column report in the layout of a report format
		update("insert into p_report_config(id,libcode,report_name) values(9901,'999','CQ holdings')");
		update("insert into p_report_column(id,report_id,table_name,column_name,column_desc,column_type,show_order)"
				+ " values(9901,9901,'holding','barcode','Barcode','varchar',1)");
		String report = post("/loan/LoanQuery", "cmdACT", "report", "formatFile", "9901", "sql",
				"select #row# from holding where barcode='" + b + "'");
		assertTrue(report, report.contains("<td>" + b + "</td>"));
	}

	@Test
	public void theReaderHistoryShowsEveryRowAcrossItsPages() throws Exception {
		String rdid = reader("CQR", 300), b1 = book("CQC"), b2 = book("CQC");
		// Two log rows of type 30001 are written directly, one per copy, for the same reader.
		for (String b : new String[] { b1, b2 }) {
			update("insert into log_cir(logtype,libcode,userid,regtime,data2,data3) values('30001','999','circop',sysdate,?,?)", rdid, b);
		}
		String pages = "";
		// One row per page, pages 0 and 1: between them the two pages must show both copies.
		for (String page : new String[] { "0", "1" }) {
			pages += post("/loan/LoanQuery", "cmdACT", "readerHQUERY", "xsl", "x.xsl", "rows", "1", "page", page, "sql",
					"select logtype,data2,data3,regtime,userid from log_cir where data2='" + rdid + "'");
		}
		assertTrue(pages, pages.contains("[" + b1 + "]") && pages.contains("[" + b2 + "]"));
	}

	@Test
	public void offLineUploadAppliesTheLoggedLoansAndReturns() throws Exception {
		String rdid = reader("CQR", 300), b1 = book("CQC"), b2 = book("CQC");
		lend(rdid, b2);
		// The first line holds an address and a time. Then come one loan (l) of b1 and one return
		// (r) of b2, which was lent beforehand.
		String log = "0.0.0.0 2026-12-14 10:00:00\n" + record("l", rdid, b1, "2026-12-14 10:00:00") + "\n"
				+ record("r", rdid, b2, "2026-12-14 10:05:00") + "\n";
		// Two records are read, of which one is a loan. Afterwards b1 is on loan to the reader and
		// b2 is back.
		String r = upload("/loan/OffLineUpload", "loanUpload", log);
		assertTrue(r, r.contains("<TOTALNUM>2</TOTALNUM>") && r.contains("<LENDNUM>1</LENDNUM>"));
		assertEquals(rdid, value("select rdid from loan_work where barcode=?", b1));
		assertNull(value("select rdid from loan_work where barcode=?", b2));
	}

	/**
	 * Builds one fixed-width record of the offline log.
	 */
	private static String record(String type, String rdid, String barcode, String time) {
		// The type is padded to 4 characters, card number, barcode and operator to 30 each, and
		// the time follows. For example, l plus three spaces, then the card number padded to 30.
		return String.format("%-4s%-30s%-30s%-30s%s", type, rdid, barcode, "circop", time);
	}

	/** A multipart upload of one file with cmdACT, in a session of its own signed in as circop. */
	private static String upload(String path, String cmdACT, String content) throws Exception {
		// A raw connection is used, because the multipart body is built by hand. The session is
		// therefore opened and its cookie carried here, not taken from the instance.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/common/SSOServlet").openConnection();
		// Redirects are not followed, so the Set-Cookie of the sign-in reply is read from this
		// response itself.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("iv-user", "circop");
		c.getResponseCode();
		String cookie = null;
		// Keeps only the JSESSIONID=value part, before the first semicolon.
		for (String s : c.getHeaderFields().get("Set-Cookie")) {
			if (s.startsWith("JSESSIONID=")) {
				cookie = s.substring(0, s.indexOf(';'));
			}
		}
		// The boundary includes the current nanosecond time, so it is unlikely to occur in the
		// content.
		String bd = "----cq" + System.nanoTime();
		// Two form parts: cmdACT as a field, and the log as the text file offline.txt. The closing
		// boundary ends with two dashes.
		String body = "--" + bd + "\r\nContent-Disposition: form-data; name=\"cmdACT\"\r\n\r\n" + cmdACT + "\r\n--" + bd
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"offline.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ content + "\r\n--" + bd + "--\r\n";
		c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bd);
		OutputStream os = c.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		// Statuses of 400 and above put their body on the error stream, so the reply is read from
		// there instead of failing.
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void circRulesLoadListenReloadsTheRulesAfterALoggedRuleChange() throws Exception {
		// A separate reader type and rule, CQW with CQN for 12 days, so changing the rule does not
		// touch the rules other tests use.
		update("insert into p_rctype(readertype,libcode,descripe,borrownum,sign,libsign) values('CQW','999','watch',5,1,1)");
		update("insert into p_loanrule(ruleno,libcode,descripe,rulestate,maxdate,loannum) values('CQN','999','watch',1,12,5)");
		update("insert into p_cirrule(libcode,readertype,cirtype,ruleno,localcode) values('999','CQW','CQC','CQN','CQL1')");
		// Reloaded once so the first loan already uses CQN's 12 days.
		circUtil.reloadCircRules();
		String rdid = reader("CQW", 300), b1 = book("CQC"), b2 = book("CQC");
		lend(rdid, b1);
		assertEquals(12, dueInDays(b1));

		// changed behind the servlets' back, with the log row a rule change writes
		update("update p_loanrule set maxdate=3 where ruleno='CQN'");
		update("insert into log_sys(logtype,libcode,userid,regtime) values('01202','999','circop',sysdate)");
		// a watcher of its own (the application's one may already be asleep between two checks)
		Constructor<CircRulesLoadListen> c = CircRulesLoadListen.class.getDeclaredConstructor(int.class);
		c.setAccessible(true);
		CircRulesLoadListen listen = c.newInstance(1);
		listen.loadRules();
		// Waits three seconds after loadRules starts, giving the watcher time to see the 01202 log
		// row and reload. setFlag(false) then stops it before the next loan.
		Thread.sleep(3000);
		listen.setFlag(false);
		lend(rdid, b2);
		// A due date of 3 days shows that the watcher applied the change made directly in the
		// database.
		assertEquals(3, dueInDays(b2));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void aHolidayAfterTheDueDateIsNotCharged() throws Exception {
		// The loan is moved to four days back, at noon on its due day. delaydate marks the due day
		// and the next one as closed.
		String rdid = reader("CQR", 300), b = book("CQC");
		lend(rdid, b);
		// due four days ago; the library was closed on that day and the day after
		update("update loan_work set loandate=trunc(sysdate)-34, returndate=trunc(sysdate)-4+0.5 where barcode=?", b);
		update("insert into delaydate(recno,libcode,singledate) values(-1,'999',trunc(sysdate)-4)");
		update("insert into delaydate(recno,libcode,singledate) values(-1,'999',trunc(sysdate)-3)");
		desk("return", "object", "book", "barcode", b);
		// The closed days are removed again by their marker recno -1, so other tests' fines are
		// not shortened.
		update("delete from delaydate where recno=-1");
		// Four days late, less two closed days, gives 2 × 0.1 = 0.2.
		assertEquals("0.2", value("select fee from cir_fin where barcode=? and feetype='201'", b));
	}

	@Test
	public void aCopyInAStateNotLentIsRefusedByTheStatesName() throws Exception {
		String rdid = reader("CQR", 300), b = book("CQC");
		// A copy in state 4, the same state a lost copy gets in the lost-items test.
		update("update holding set state=4 where barcode=?", b);
		String r = lend(rdid, b);
		// The refusal quotes the name of the copy's state.
		assertTrue(r, r.contains("状态为: [丢失].不能外借!"));
	}

	@Test
	public void theOverdueFineStopsAtTheRulesMaximum() throws Exception {
		String rdid = reader("CQR", 300), b = book("CQC");
		lend(rdid, b);
		// 200 days overdue × 0.1 = 20, over the rule's cap of 10.
		update("update loan_work set loandate=sysdate-230, returndate=sysdate-200 where barcode=?", b);
		assertTrue(desk("return", "object", "book", "barcode", b).contains("<CODE>911</CODE>"));
		// The fine is capped at 10, and the return answers 911, where a fine under the cap gave
		// 910.
		assertEquals("10", value("select fee from cir_fin where barcode=? and feetype='201'", b));
	}
}
