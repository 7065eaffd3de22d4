/*
 * Drives the server's automatic notice mailing through HTTP posts to MailManager. It checks the
 * results in two places: a local SMTP sink that collects what it receives, and the counters the
 * mailing updates in the database. Class setup points the sending account at the sink and seeds
 * two readers, two titles and three arrived reservations; only one reader has an e-mail address.
 * The sink's message list grows across tests, so each test reads its size before posting and
 * compares afterwards, which keeps the tests independent of their order.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MailManager's automatic notices (AutoSendMail): arrived reservations and recommendations, group mail. */
public class AutoNoticeMailTest extends WebAppTest {
	/**
	 * Shared by every test for the life of the class. It is created in setup and closed once after
	 * all tests.
	 */
	static SmtpSink smtp;

	@BeforeClass
	public static void data() throws Exception {
		smtp = new SmtpSink();
		update("delete from smtpserver where userid='auto@example.org'");
		// The sink's address becomes the SMTP server of the account the tests pass as FROM, so
		// every notice sent for that account arrives in the sink.
		update("insert into smtpserver (userid, smtpserver, password, libcode) values ('auto@example.org', ?, '', '999')", smtp.address());
		update("delete from reader where rdid in ('A01','A02')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail) values ('A01', '甲', 'p', '999', 'T9', 'a01@example.org')");
		// A02 has an empty e-mail, so its notices must not be mailed and its counter must stay at
		// zero.
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail) values ('A02', '乙', 'p', '999', 'T9', '')");
		update("delete from biblios where bookrecno in (778001, 778002)");
		update("insert into biblios (bookrecno, title, isbn, author, subject, publisher, summary) values (778001, '红楼梦', '7-02-000220-X', '曹雪芹', '小说', '人民文学', '')");
		update("insert into biblios (bookrecno, title, isbn, author, subject, publisher, summary) values (778002, '水浒传', '7-02-000221-8', '施耐庵', '小说', '人民文学', '')");
		update("delete from reservation where rdid in ('A01','A02')");
		// Both readers' rows for 778001 start at notifynum 0; A01's row for 778002 already has
		// notifynum 3, which equals the Climit used below.
		update("insert into reservation (rdid, bookrecno, state, notifynum, resdate, canceldate) values ('A01', 778001, 2, 0, sysdate, sysdate+7)");
		update("insert into reservation (rdid, bookrecno, state, notifynum, resdate, canceldate) values ('A02', 778001, 2, 0, sysdate, sysdate+7)");
		update("insert into reservation (rdid, bookrecno, state, notifynum, resdate, canceldate) values ('A01', 778002, 2, 3, sysdate, sysdate+7)");
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.close();
	}

	@Test
	public void arrivedReservationsAreMailedUpToTheCountLimit() throws Exception {
		signInAdmin();
		int before = smtp.messages.size();
		// Tlimit is an SQL condition fragment that narrows the run to the two seeded readers.
		// Trace with Climit 3: A01/778001 at count 0 is mailed and goes to 1; A01/778002 at count
		// 3 has reached the limit; A02 has no address. The result is exactly one message.
		String r = post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "reserve", "Climit", "3", "Tlimit",
				" and rdid in ('A01','A02')", "FROM", "auto@example.org");
		assertEquals(r, before + 1, smtp.messages.size());
		assertTrue(smtp.messages.get(before).contains("To: a01@example.org"));
		assertTrue(r, r.contains("发送成功数量：1"));
		assertEquals("1", value("select notifynum from reservation where rdid='A01' and bookrecno=778001"));
		assertEquals("3", value("select notifynum from reservation where rdid='A01' and bookrecno=778002"));
		assertEquals("0", value("select notifynum from reservation where rdid='A02'"));
	}

	@Test
	public void arrivedRecommendationsAreMailedAndCounted() throws Exception {
		signInAdmin();
		update("delete from book_commend where rdid in ('A01','A02')");
		// One recommendation in state 1 with count 0, tied to a catalogue record through
		// bookrecno.
		update("insert into book_commend (rdid, bookrecno, state, count, libcode, regdate) values ('A01', 778002, 1, 0, '999', sysdate)");
		int before = smtp.messages.size();
		String r = post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "commend", "Climit", "1", "Tlimit",
				" and rdid='A01'", "FROM", "auto@example.org");
		assertEquals(r, before + 1, smtp.messages.size());
		assertEquals("1", value("select count from book_commend where rdid='A01'"));
		// A second run with Climit 1 finds the count already at 1, so nothing more is sent and the
		// total stays one above the start.
		post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "commend", "Climit", "1", "Tlimit", " and rdid='A01'", "FROM", "auto@example.org");
		assertEquals(before + 1, smtp.messages.size());
	}

	@Test
	public void aRecommendationOfAnAcquisitionRecordIsMailedOnce() throws Exception {
		signInAdmin();
		update("delete from book_vendor where recno=778101");
		update("insert into book_vendor (recno, title, isbn, author, subject, publisher, summary) values (778101, '西游记', '7-02-000222-6', '吴承恩', '小说', '人民文学', '')");
		update("delete from book_commend where rdid in ('A01','A02')");
		// This recommendation points at an acquisition record through bvrecno instead of a
		// catalogue record. Two runs must still give one mail and a count of 1.
		update("insert into book_commend (rdid, bvrecno, state, count, libcode, regdate) values ('A01', 778101, 1, 0, '999', sysdate)");
		int before = smtp.messages.size();
		post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "commend", "Climit", "1", "Tlimit", " and rdid='A01'", "FROM", "auto@example.org");
		post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "commend", "Climit", "1", "Tlimit", " and rdid='A01'", "FROM", "auto@example.org");
		assertEquals(before + 1, smtp.messages.size());
		assertEquals("1", value("select count from book_commend where rdid='A01'"));
	}

	@Test
	public void preLentBooksAreMailedAndCounted() throws Exception {
		signInAdmin();
		update("delete from holding where barcode in ('AP8001','AP8002')");
		update("insert into holding (recno, barcode, bookrecno, callno) values (holding_sq.nextval, 'AP8001', 778001, 'I1/8')");
		update("insert into holding (recno, barcode, bookrecno, callno) values (holding_sq.nextval, 'AP8002', 778002, 'I1/9')");
		update("delete from prelendbook where barcode in ('AP8001','AP8002')");
		update("insert into prelendbook (rdid, barcode, state, notifynum, libcode, registerdate) values ('A01', 'AP8001', 2, 0, '999', sysdate)");
		update("insert into prelendbook (rdid, barcode, state, notifynum, libcode, registerdate) values ('A01', 'AP8002', 2, 0, '999', sysdate)");
		int before = smtp.messages.size();
		// An empty Tlimit leaves the whole table in scope. With Climit 2 both pre-lent rows for
		// A01 are mailed, one message each, so the sink grows by two.
		String r = post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "prelend", "Climit", "2", "Tlimit", "",
				"FROM", "auto@example.org");
		assertEquals(r, before + 2, smtp.messages.size());
		// each notice found is counted, not only the last one
		assertEquals("2", value("select count(*) from prelendbook where barcode in ('AP8001','AP8002') and notifynum=1"));
	}

	@Test
	public void groupMailGoesToTheReadersOfTheType() throws Exception {
		signInAdmin();
		int before = smtp.messages.size();
		// rdtypeStr arrives already quoted as an SQL literal list. Library 999 and type T9 cover
		// both readers, but only A01 has an address, hence one message.
		String r = post("/common/MailManager", "cmdACT", "sendEmailGroup", "FROM", "auto@example.org", "sendType", "1",
				"libcode", "999", "rdtypeStr", "'T9'", "SUBJECT", "闭馆通知", "CONTENTS", "明日闭馆", "serverPath", "");
		assertEquals(r, before + 1, smtp.messages.size());
		assertTrue(r, r.contains("1"));
	}

	@Test
	public void unknownAccountIsReported() throws Exception {
		signInAdmin();
		// An account with no smtpserver row gets the server's missing-password message and no
		// mail.
		String r = post("/common/MailManager", "cmdACT", "autoSEND", "notifyFlag", "reserve", "Climit", "3", "Tlimit", "",
				"FROM", "none@example.org");
		assertTrue(r.contains("系统查找不到邮箱帐号的密码"));
	}
}
