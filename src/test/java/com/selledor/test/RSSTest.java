/*
 * Checks the RSS servlet at /webemail/rss for reader S01. The class rebuilds its rows once: a loan
 * due in 3 days, one overdue by 3 days, a reservation waiting at the desk, and a new-book
 * catalogue, with mailbox rows added by one test. Every feed request goes through feed, which puts
 * S01's credentials and the cmd first and asserts that the reply is an RSS 2.0 document; the tests
 * then look for titles, links and what must be absent.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The RSS feeds of a reader (mailbox, due soon, overdue, reservations) and of library news. */
public class RSSTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		// Each insert follows a delete on the same keys, so a rerun on a database that still holds
		// earlier rows starts from the same state.
		update("delete from reader where rdid='S01'");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('S01', '订阅者', 'p', '999', 'RS')");
		update("delete from p_rctype where readertype='RS'");
		update("insert into p_rctype (readertype, libcode, descripe, resdatenum) values ('RS', '999', '订阅读者', 5)");
		update("delete from biblios where bookrecno in (779401, 779402, 779403)");
		update("delete from holding where barcode like 'RS94%'");
		update("delete from loan_work where barcode like 'RS94%'");
		String b = "insert into biblios (bookrecno, title, author, classno) values (?, ?, '作者', 'I24')";
		String h = "insert into holding (recno, barcode, bookrecno, callno, curlib) values (holding_sq.nextval, ?, ?, 'I24/1', '999')";
		// The return date is sysdate plus the day offset bound as the second parameter. The CAST
		// turns that bound value into an integer for the date arithmetic.
		String l = "insert into loan_work (rdid, barcode, loandate, returndate) values ('S01', ?, sysdate-20, sysdate+CAST(? AS INT))";
		// Each row holds bookrecno, title, barcode and days left. With 3 the loan is due soon and
		// with -3 it is already overdue; both loans started 20 days ago.
		Object[][] x = { { 779401, "即将到期的书", "RS9401", 3 }, { 779402, "已经超期的书", "RS9402", -3 } };
		for (Object[] r : x) {
			update(b, r[0], r[1]);
			update(h, r[2], r[0]);
			update(l, r[2], r[3]);
		}
		// The third book gets a holding but no loan. Its reservation, with state 2 and a duetime
		// of yesterday, is what listBooking must show.
		update(b, 779403, "预约到馆的书");
		update(h, "RS9403", 779403);
		update("delete from reservation where rdid='S01'");
		update("insert into reservation (rdid, bookrecno, barcode, state, duetime) values ('S01', 779403, 'RS9403', 2, sysdate-1)");
		update("delete from catalog_new where cataname='RSS新书'");
		update("insert into catalog_new (cataname, libcode, createman, createdate, description) values ('RSS新书', '999', 'admin', sysdate, '说明')");
		update("delete from book_new where cataname='RSS新书'");
		// book_new ties book 779401, of class I24, to the catalogue. bookOrder later finds it
		// under the class prefix I2 but not under TP.
		update("insert into book_new (bookrecno, cataname, libcode, title, classno, booktype) values (779401, 'RSS新书', '999', '即将到期的书', 'I24', 1)");
	}

	private String feed(String cmd, String... more) throws Exception {
		// The six fixed entries are three name/value pairs (rdid, pwd, cmd) and come first; any
		// extra pairs follow, so the array is 6 plus more.length long.
		String[] p = new String[6 + more.length];
		System.arraycopy(new String[] { "rdid", "S01", "pwd", "p", "cmd", cmd }, 0, p, 0, 6);
		System.arraycopy(more, 0, p, 6, more.length);
		String r = get("/webemail/rss", p);
		// The RSS 2.0 root is checked here once, so each caller only has to test the content.
		assertTrue(r, r.contains("<rss version=\"2.0\">"));
		return r;
	}

	@Test
	public void circulationAlerts() throws Exception {
		String due = feed("listReloan");
		// The due-soon feed lists only the loan that is still in date, and carries a renew link
		// for barcode RS9401 with each & written as &amp;.
		assertTrue(due, due.contains("即将到期的书") && !due.contains("已经超期的书"));
		assertTrue(due.contains("/websearch/WebReader?cmdACT=DoReloan&amp;columnID=3&amp;xsl=circReloan_web.xsl&amp;barcode=RS9401"));
		String over = feed("listOverdue");
		assertTrue(over, over.contains("已经超期的书") && !over.contains("即将到期的书"));
		assertTrue(feed("listBooking").contains("预约到馆的书"));
	}

	@Test
	public void libraryNews() throws Exception {
		String news = feed("listNewBook");
		assertTrue(news, news.contains("<title>RSS新书</title>"));
		// The catalogue link carries the name percent-encoded as UTF-8, while the title keeps it
		// as plain text.
		assertTrue(news.contains("cataname='RSS%E6%96%B0%E4%B9%A6'"));
		String order = feed("bookOrder", "days", "3", "classno", "I2");
		assertTrue(order, order.contains("即将到期的书"));
		assertFalse(feed("bookOrder", "days", "3", "classno", "TP").contains("即将到期的书"));
	}

	@Test
	public void aCatalogNameWithAnAmpersandKeepsTheFeedWellFormed() throws Exception {
		update("delete from catalog_new where cataname='R&D新书'");
		update("insert into catalog_new (cataname, libcode, createman, createdate, description) values ('R&D新书', '999', 'admin', sysdate, '')");
		// A catalogue whose name holds & must show up with &amp; in the title of the new-book
		// feed.
		assertTrue(oneDocument(feed("listNewBook")).contains("<title>R&amp;D新书</title>"));
	}

	@Test
	public void mailboxFeedMarksTheMailRead() throws Exception {
		update("delete from message_folder where memberID='S01'");
		update("insert into message_folder (id, folderName, memberID, folderOrder) values (message_folder_seq.nextval, '收件箱', 'S01', 1)");
		String folder = value("select id from message_folder where memberID='S01'");
		// The message goes into S01's inbox unread, with messageReadStatus 0. The folder id is
		// read back because it comes from a sequence.
		update("insert into forum_message (messageID, folderID, messageSenderID, messageTopic, messageBody, messageReadStatus, publicMessage) values (forum_message_seq.nextval, ?, 'S02', '站内信标题', '正文', 0, 0)", folder);
		String id = value("select messageID from forum_message where folderID=?", folder);
		assertTrue(feed("listEmail").contains("站内信标题"));
		assertTrue(get("/webemail/rss", "rdid", "S01", "pwd", "p", "cmd", "viewEmail", "id", id, "folderID", folder).contains("站内信标题"));
		// Viewing the message through the feed changes messageReadStatus to 1.
		assertEquals("1", value("select messageReadStatus from forum_message where messageID=?", id));
	}

	@Test
	public void credentialsAreNeeded() throws Exception {
		// With no rdid the guest refusal is returned; with an rdid but no pwd the empty-password
		// message comes back instead.
		assertTrue(get("/webemail/rss", "cmd", "listNewBook").contains("您是游客不能订阅此服务！"));
		assertTrue(get("/webemail/rss", "rdid", "S01", "cmd", "listNewBook").contains("密码不能为空！"));
	}
}
