/*
 * Sends real SMTP traffic from SendMail and SendMailJoe to an in-process SmtpSink, which is
 * started once for the class and closed after it. Each test then reads the last captured message
 * to check headers, body and attachment. A third case points at an unused loopback port, to see a
 * failure reported as text.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selledor.utils.SendMail;
import com.selledor.utils.SendMailJoe;

public class SendMailTest {
	static SmtpSink smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = new SmtpSink();
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.close();
	}

	@Test
	public void sendsWithAttachmentThroughTheServerOfTheSetting() throws Exception {
		File f = File.createTempFile("notice", ".txt");
		Files.write(f.toPath(), "attached-text".getBytes("UTF-8"));
		String r = new SendMail(smtp.address(), "lib@example.org", "pw").send("lib@example.org",
				"a@example.org;b@example.org", "", "", "通知", "<b>body-text</b>", f.getPath());
		assertEquals("OK", r);
		// Messages accumulate across tests, so only the last one belongs to this send.
		String m = smtp.messages.get(smtp.messages.size() - 1);
		assertTrue(m.contains("To: a@example.org, b@example.org"));
		assertTrue(m.contains("body-text"));
		assertTrue(m.contains("filename=" + f.getName()) || m.contains(f.getName()));
	}

	@Test
	public void joeSendsAsTheAccount() throws Exception {
		assertEquals("OK", new SendMailJoe(smtp.address()).send("lib@example.org", "", "r@example.org", "到期", "due"));
		assertTrue(smtp.messages.get(smtp.messages.size() - 1).contains("From: lib@example.org"));
	}

	@Test
	public void unreachableServerGivesTheReasonNotOK() throws Exception {
		// Nothing in the test answers on loopback port 1, so send has to report a reason instead
		// of OK, even with null in place of the empty strings used above.
		String r = new SendMail("127.0.0.1:1", "lib@example.org", "").send("lib@example.org", "a@example.org", null, null, "s", "b");
		assertNotEquals("OK", r);
		assertTrue(r.length() > 0);
	}
}
