/*
 * Exercises the MailManager servlet end to end against a local SMTP sink. Class setup starts the
 * sink and seeds two readers and one reservation. Most tests first register a sender account whose
 * server is the sink's address, then post a command and check the reply text, the mail the sink
 * captured, or the rows the servlet wrote. The cmdACT parameter picks the action, and the SQL to
 * run travels in the request's sql parameter. Tests share the sink and the seeded rows.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Operators' mail to readers (MailManager) through the SMTP account of the smtpserver table. */
public class MailManagerTest extends WebAppTest {
	/**
	 * Shared by every test, so its messages list grows across the run; tests either read its last
	 * entry or compare against a size taken beforehand.
	 */
	static SmtpSink smtp;

	@BeforeClass
	public static void data() throws Exception {
		// Started before anything else because account() writes smtp.address() into the smtpserver
		// row as the server the servlet sends through.
		smtp = new SmtpSink();
		// Deleting first lets the inserts succeed on a database left over from an earlier run.
		update("delete from reader where rdid in ('E01','E02')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail) values ('E01', '王五', 'p', '999', '1', 'e01@example.org')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail) values ('E02', '赵六', 'p', '999', '1', 'e02@example.org')");
		update("delete from reservation where rdid='E01'");
		// State 2 with notifynum 0 is the row the notice test expects the servlet to count up to
		// 1; book record 7001 matches the BOOKRECNO it posts.
		update("insert into reservation (rdid, bookrecno, state, notifynum) values ('E01', 7001, 2, 0)");
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.close();
	}

	private void account() throws Exception {
		signInAdmin();
		update("delete from smtpserver where userid='lib@example.org'");
		String r = post("/common/MailManager", "cmdACT", "insertACCOUNT", "mod", "oneDML", "USERID", "lib@example.org",
				"sql", "insert into smtpserver (userid, smtpserver, password, libcode) values ('lib@example.org', '" + smtp.address() + "', '', '999')");
		assertTrue(r, r.contains("操作成功"));
	}

	@Test
	public void reservationNoticeIsMailedAndCounted() throws Exception {
		account();
		String r = post("/common/MailManager", "cmdACT", "sendMAIL", "NOTIFY", "reserve", "FROM", "lib@example.org",
				"ADDRESSEE", "e01@example.org", "CC", "", "BCC", "", "SUBJECT", "预约到书", "CONTENTS", "请来取书",
				"serverPath", "", "BOOKRECNO", "7001", "RDID", "E01");
		assertTrue(r, r.contains("邮件发送成功"));
		// The notice must be the sink's newest message and be addressed to the seeded reader E01.
		assertTrue(smtp.messages.get(smtp.messages.size() - 1).contains("To: e01@example.org"));
		// The send raised the seeded count from 0 to 1.
		assertEquals("1", value("select notifynum from reservation where rdid='E01'"));
		// A second insertACCOUNT for the same USERID must give the existing-account reply, even
		// though its sql is only a select.
		assertTrue(post("/common/MailManager", "cmdACT", "insertACCOUNT", "mod", "oneDML", "USERID", "lib@example.org",
				"sql", "select 1 from dual").contains("数据库已有"));
	}

	@Test
	public void batchMailWithAttachmentReachesEachReader() throws Exception {
		account();
		// The temporary file is sent as the attachment through serverPath, and the first new
		// message must carry its file name.
		File f = File.createTempFile("list", ".txt");
		Files.write(f.toPath(), "x".getBytes());
		// Taken before posting so the check counts only the messages this batch adds.
		int before = smtp.messages.size();
		// The filter is a where clause that picks both seeded readers.
		String r = post("/common/MailManager", "cmdACT", "sendMailBatch", "FROM", "lib@example.org", "SUBJECT", "通知",
				"CONTENTS", "{name}您好", "serverPath", f.getPath(),
				"filter", "where rdid in ('E01','E02')");
		// Exactly two new messages: one for E01 and one for E02.
		assertEquals(r, before + 2, smtp.messages.size());
		assertTrue(smtp.messages.get(before).contains(f.getName()));
	}

	@Test
	public void documentDeliveryReplyRecordsTheResultAndTakesTheFee() throws Exception {
		account();
		update("delete from rd_request where recno=501");
		update("delete from rd_result where resultno=501");
		// The merge keyed on nrdid resets N501 to state 0 with a prepaid fee of 10 on every run,
		// so the fee of 3 leaves 10 - 3 = 7.
		update("merge into net_reader (nrdid, rdstate, rdprefee) key(nrdid) values ('N501', 0, 10)");
		update("insert into rd_request (recno, nrdid, reqstate) values (501, 'N501', 0)");
		String r = post("/common/MailManager", "cmdACT", "TFsendMAIL", "FROM", "lib@example.org", "ADDRESSEE", "n501@example.org",
				"SUBJECT", "全文传递", "CONTENTS", "文献已传递", "recno", "501", "reqstate", "4", "REQFEE", "3", "nrdid", "N501",
				"localPath", "a.pdf", "serverPath", "");
		assertTrue(r, r.contains("邮件发送成功！") && r.contains("扣除读者[N501]预付费3元成功！"));
		assertEquals("4", value("select reqstate from rd_request where recno=501"));
		assertEquals("全文传递", value("select mailsub from rd_result where resultno=501"));
		assertEquals("7", value("select rdprefee from net_reader where nrdid='N501'"));
		assertTrue(post("/common/MailManager", "cmdACT", "TFsendMAIL", "FROM", "lib@example.org", "ADDRESSEE", "n501@example.org",
				"SUBJECT", "开通", "CONTENTS", "已开通", "recno", "", "reqstate", "PASS", "nrdid", "N501", "serverPath", "").contains("开通全文传递服务成功"));
		assertEquals("1", value("select rdstate from net_reader where nrdid='N501'"));
	}

	@Test
	public void apostrophesInTheSenderAndTheReplyAreKept() throws Exception {
		signInAdmin();
		update("delete from smtpserver where userid='o''brien@example.org'");
		assertTrue(post("/common/MailManager", "cmdACT", "insertACCOUNT", "mod", "oneDML", "USERID", "o'brien@example.org",
				"sql", "insert into smtpserver (userid, smtpserver, password, libcode) values ('o''brien@example.org', '" + smtp.address() + "', '', '999')")
				.contains("操作成功"));
		update("delete from rd_request where recno=502");
		update("delete from rd_result where resultno=502");
		update("insert into rd_request (recno, nrdid, reqstate) values (502, 'N502', 0)");
		String r = post("/common/MailManager", "cmdACT", "TFsendMAIL", "FROM", "o'brien@example.org", "ADDRESSEE", "n502@example.org",
				"SUBJECT", "O'Brien's reply", "CONTENTS", "It's here", "recno", "502", "reqstate", "5", "nrdid", "N502",
				"localPath", "a.pdf", "serverPath", "");
		assertTrue(r, r.contains("邮件发送成功"));
		// The reply contents go to rd_request.notes and the subject to rd_result.mailsub, both
		// with their apostrophes intact.
		assertEquals("It's here", value("select notes from rd_request where recno=502"));
		assertEquals("O'Brien's reply", value("select mailsub from rd_result where resultno=502"));
	}

	@Test
	public void senderAccountsAreListedChangedAndDeleted() throws Exception {
		account();
		String list = post("/common/MailManager", "cmdACT", "listACCOUNT", "mod", "oneXSL", "xsl", "listACCOUNT.xsl",
				"sql", "select s.*,rowid from smtpserver s");
		assertTrue(list, list.contains("<USERID>lib@example.org</USERID>"));
		assertTrue(post("/common/MailManager", "cmdACT", "updACCOUNT", "mod", "oneDML",
				"sql", "update smtpserver set sendport='25' where userid='lib@example.org'").contains("操作成功"));
		assertEquals("25", value("select sendport from smtpserver where userid='lib@example.org'"));
		assertTrue(post("/common/MailManager", "cmdACT", "delACCOUNT", "mod", "oneDML",
				"sql", "delete from smtpserver where userid='lib@example.org'").contains("操作成功"));
		assertNull(value("select userid from smtpserver where userid='lib@example.org'"));
	}

	@Test
	public void senderAccountsAnswerOnlyOperatorsWhoMaySendMail() throws Exception {
		account();
		// Deletes run child rows first (role links, then operator, then role) so the inserts below
		// work on reruns.
		update("delete from p_op_roles where operatorrecno=964");
		update("delete from p_operator where recno=964");
		update("delete from p_roles where roleno='nomail'");
		// The role's only competno is a log-query right, leaving operator 964 without mail
		// permission.
		update("insert into p_roles(roleno,libcode,rolename,competno) values('nomail','999','no mail','LogQuery_logquery_system')");
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(964,'999','nomailop','x','no mail',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(964,'nomail')");
		// Signs in as nomailop, so the posts that follow run as that operator rather than as
		// admin.
		send("GET", "/common/SSOServlet", null, "nomailop");
		assertTrue(post("/common/MailManager", "cmdACT", "listACCOUNT", "mod", "oneXSL", "xsl", "listACCOUNT.xsl",
				"sql", "select s.*,rowid from smtpserver s").contains("您没有发送邮件的权限"));
		assertTrue(post("/common/MailManager", "cmdACT", "updACCOUNT", "mod", "oneDML",
				"sql", "update smtpserver set sendport='26' where userid='lib@example.org'").contains("您没有发送邮件的权限"));
		// The refused update must not have written port 26.
		assertNotEquals("26", value("select sendport from smtpserver where userid='lib@example.org'"));
	}

	@Test
	public void unknownSenderAccountFails() throws Exception {
		signInAdmin();
		String r = post("/common/MailManager", "cmdACT", "sendMAIL", "NOTIFY", "commend", "FROM", "nobody@example.org",
				"ADDRESSEE", "e01@example.org", "SUBJECT", "s", "CONTENTS", "c", "serverPath", "", "BOOKRECNO", "1", "RDID", "E01");
		assertFalse(r, r.contains("邮件发送成功"));
	}

	@Test
	public void withoutOperatorGoesToNoLogin() throws Exception {
		get("/common/MailManager", "cmdACT", "linkLOGIN");
		// No operator has signed in on this request, so the servlet answers with a redirect to the
		// no-login page.
		assertEquals(302, status);
		assertTrue(location.endsWith("noLogin.html"));
	}
}
