/*
 * Tests the daily notice run and the notice queries against readers, loans and reservations set up
 * once for the class. data points mail at a local SMTP sink and places loan return dates at fixed
 * day offsets from DateUtil's current time: +3 (due soon), -1 (just overdue) and -40 (long
 * overdue). The first test starts EmailNotifyTask a couple of seconds ahead, then polls the sink
 * until the run has mailed, and checks reader states, reservation states and recipients. The other
 * tests call the DAO queries directly on a pooled connection.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selledor.utils.BookNotifyDAOImplJDBC;
import com.selledor.utils.DAOFactory;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.EmailNotifyTask;
import com.selledor.utils.ReserveNotifyBean;
import com.selledor.utils.WatchConfig;

/** The daily run (EmailNotifyTask through WatchWebHandler) with its hour set to now, and its rules. */
public class DailyNoticeTest extends WebAppTest {
	/**
	 * Shared by all tests and closed once after the class.
	 */
	static SmtpSink smtp;

	@BeforeClass
	public static void data() throws Exception {
		smtp = new SmtpSink();
		WatchConfig.setConfigFilePath(System.getProperty("basedir", "../..") + "/src/main/webapp/WEB-INF/classes/watchconfig.xml");
		update("delete from smtpserver");
		update("insert into smtpserver (userid, smtpserver, password, libcode) values ('daily@example.org', ?, '', '999')", smtp.address());
		// With 30 allowed overdue days, D03's loan, 40 days overdue, is past the limit, while
		// D02's, 1 day overdue, is not.
		update("update p_libpara set bookoverreturndays=30 where libcode='999'");
		update("delete from reader where rdid like 'D0%'");
		String r = "insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail, rdcfstate) values (?, ?, 'p', '999', '1', ?, 1)";
		update(r, "D01", "到期", "d01@example.org");
		update(r, "D02", "过期", "d02@example.org");
		update(r, "D03", "久超期", "d03@example.org");
		update(r, "D04", "无邮箱", "");
		update("delete from biblios where bookrecno=779001");
		update("insert into biblios (bookrecno, title) values (779001, '围城')");
		update("delete from holding where barcode like 'DB%'");
		update("delete from loan_work where barcode like 'DB%'");
		String h = "insert into holding (recno, barcode, bookrecno) values (holding_sq.nextval, ?, 779001)";
		// return dates on the days the notices compute from DateUtil's today
		String l = "insert into loan_work (rdid, barcode, loandate, returndate) values (?, ?, sysdate-20, to_date(?, 'YYYY-MM-DD'))";
		for (String[] x : new String[][] { { "D01", "DB1", "3" }, { "D02", "DB2", "-1" }, { "D03", "DB3", "-40" }, { "D04", "DB4", "3" } }) {
			update(h, x[1]);
			// The offset is added to the current time in days of 86400000 ms, so "-40" gives a
			// return date 40 days back, formatted as YYYY-MM-DD for to_date.
			update(l, x[0], x[1], DateUtil.formatDate(new Timestamp(DateUtil.getCurrentCNTimestamp().getTime() + 86400000L * Integer.parseInt(x[2]))));
		}
		update("delete from reservation where rdid like 'D0%'");
		update("insert into reservation (rdid, bookrecno, state, notifynum, resdate, canceldate) values ('D01', 779001, 1, 0, sysdate-10, trunc(sysdate)-1)");
		update("insert into reservation (rdid, bookrecno, state, notifynum, resdate, canceldate) values ('D02', 779001, 1, 0, sysdate-10, trunc(sysdate)+5)");
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.close();
	}

	@Test
	public void runAtTheSetHourSuspendsCancelsAndMails() throws Exception {
		Calendar at = Calendar.getInstance();
		// Calendar.add carries the two seconds over into the minute and hour, so the start time
		// stays valid at a minute boundary.
		at.add(Calendar.SECOND, 2);
		new EmailNotifyTask(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)).start();
		// Polls every 300 ms for at most 30 seconds, and waits for D02's mail as the sign that the
		// run has finished.
		long end = System.currentTimeMillis() + 30000;
		while (!mails().contains("To: d02@example.org")) { // the run also mails other classes' readers
			assertTrue("daily run did not finish", System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
		// D03, past the 30 overdue days, changes to rdcfstate 4; D02 remains at 1.
		assertEquals("4", value("select rdcfstate from reader where rdid='D03'"));
		assertEquals("1", value("select rdcfstate from reader where rdid='D02'"));
		assertEquals("0", value("select state from reservation where rdid='D01'"));
		assertEquals("1", value("select state from reservation where rdid='D02'"));
		String all = mails();
		assertTrue(all, all.contains("To: d01@example.org"));
		assertTrue(all.contains("To: d02@example.org"));
		// D03 is 40 days overdue, which is neither the due-soon day nor the overdue day, so it
		// gets no mail.
		assertFalse(all.contains("To: d03@example.org"));
	}

	private static String mails() {
		// The join is done while holding the list's monitor, so any writer that also locks the
		// list cannot change it during the join.
		synchronized (smtp.messages) {
			return String.join("\n====\n", smtp.messages);
		}
	}

	@Test
	public void dueSoonAndOverdueAreTheLoansOnTheConfiguredDays() throws Exception {
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			BookNotifyDAOImplJDBC dao = new BookNotifyDAOImplJDBC();
			Vector mature = dao.getAllNotifyRdids(con, "mature"); // due in email_book_notify_mature_day (3) days
			Vector overdue = dao.getAllNotifyRdids(con, "overdue"); // due email_book_notify_overdue_day (1) day ago
			assertTrue(mature.contains("D01"));
			assertFalse(mature.contains("D04")); // no e-mail address
			assertFalse(mature.contains("D02"));
			assertTrue(overdue.contains("D02"));
			assertFalse(overdue.contains("D03"));
			// D01 has one loan, DB1, due on the due-soon day.
			assertEquals(1, dao.getReaderNotifyBookBeans(con, "D01", "mature").size());
		} finally {
			con.close();
		}
	}

	@Test
	public void arrivedReservationsAreNoticedOnTheReserveDays() throws Exception {
		// Changes the configured days for this test only; they are set back to 0 in the finally
		// block.
		update("update library_config set emailbooknotifymatureday=1, emailresnotifymatureday=5");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail, rdcfstate) values ('D05', '预约到书', 'p', '999', '1', 'd05@example.org', 1)");
		// State 2 with a due time three days ago lies inside the 5 reserve-notice days.
		update("insert into reservation (rdid, bookrecno, state, notifynum, resdate, duetime) values ('D05', 779001, 2, 0, sysdate-10, sysdate-3)");
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			// arrived 3 days ago: inside the 5 reserve days, outside the 1 book-notice day
			String rdids = "";
			// The DAO returns an untyped collection, so each element is cast to ReserveNotifyBean.
			for (Object b : DAOFactory.getReserveANDPreLendNotifyDAO().getReserveNotifyRdidBeans(con))
				rdids += ((ReserveNotifyBean) b).getRdid() + " ";
			assertTrue(rdids, rdids.contains("D05"));
		} finally {
			con.close();
			update("delete from reservation where rdid='D05'");
			update("delete from reader where rdid='D05'");
			update("update library_config set emailbooknotifymatureday=0, emailresnotifymatureday=0");
		}
	}
}
