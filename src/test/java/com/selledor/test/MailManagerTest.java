package com.selledor.test;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Operators' mail to readers (MailManager) through the SMTP account of the smtpserver table. */
public class MailManagerTest extends WebAppTest {
	static SmtpSink smtp;

	@BeforeClass
	public static void data() throws Exception {
		smtp = new SmtpSink();
		update("delete from reader where rdid in ('E01','E02')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail) values ('E01', '王五', 'p', '999', '1', 'e01@example.org')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdemail) values ('E02', '赵六', 'p', '999', '1', 'e02@example.org')");
		update("delete from reservation where rdid='E01'");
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
		assertTrue(smtp.messages.get(smtp.messages.size() - 1).contains("To: e01@example.org"));
		assertEquals("1", value("select notifynum from reservation where rdid='E01'"));
		assertTrue(post("/common/MailManager", "cmdACT", "insertACCOUNT", "mod", "oneDML", "USERID", "lib@example.org",
				"sql", "select 1 from dual").contains("数据库已有"));
	}

	@Test
	public void batchMailWithAttachmentReachesEachReader() throws Exception {
		account();
		File f = File.createTempFile("list", ".txt");
		Files.write(f.toPath(), "x".getBytes());
		int before = smtp.messages.size();
		String r = post("/common/MailManager", "cmdACT", "sendMailBatch", "FROM", "lib@example.org", "SUBJECT", "通知",
				"CONTENTS", "{name}您好", "serverPath", f.getPath(),
				"filter", "where rdid in ('E01','E02')");
		assertEquals(r, before + 2, smtp.messages.size());
		assertTrue(smtp.messages.get(before).contains(f.getName()));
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
		assertEquals(302, status);
		assertTrue(location.endsWith("noLogin.html"));
	}
}
