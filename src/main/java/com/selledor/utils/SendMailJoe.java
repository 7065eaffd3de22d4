/*
 * Sends mail through SendMail's static helpers, with the login user as sender and no cc or bcc;
 * any error comes back as the exception text.
 */
package com.selledor.utils;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 以指定账号经 SMTP 服务器 smtp（host 或 host:port）发信，发件人即账号。成功返回 "OK"。
 */
public class SendMailJoe {
	private String smtp;

	public SendMailJoe(String smtp) {
		this.smtp = smtp == null ? "" : smtp.trim();
	}

	public String send(String user, String pass, String to, String subject, String body) {
		return send(user, pass, to, subject, body, null);
	}

	public String send(String user, String pass, String to, String subject, String body, String file) {
		try {
			// With a null port, only a colon in smtp sets the port; an empty or null pass leaves
			// authentication off.
			Session session = SendMail.session(smtp, null, user, pass);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(user));
			msg.setRecipients(Message.RecipientType.TO, SendMail.addresses(to));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			SendMail.content(msg, body, file);
			Transport.send(msg);
			return "OK";
		} catch (Exception e) {
			return e.toString();
		}
	}
}
