/*
 * Builds a MIME message and sends it through Transport, using a Session made from the SMTP host,
 * an optional port and the account. The static helpers addresses, session and content are shared
 * with SendMailJoe. Authentication is switched on only when a password is given. Any exception,
 * from address parsing to delivery, is caught and its toString returned in place of OK.
 */
package com.selledor.utils;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 通过 SMTP 服务器发送邮件。smtp 为服务器地址，可写作 host 或 host:port。
 * send 成功返回 "OK"，否则返回失败原因。
 */
public class SendMail {
	/**
	 * smtp is trimmed and never null; email is the login user for authentication, while the sender
	 * is the from argument of send.
	 */
	private String smtp, email, passwd, port;

	public SendMail(String smtp, String email, String passwd) {
		this(smtp, email, passwd, null);
	}

	public SendMail(String smtp, String email, String passwd, String port) {
		this.smtp = smtp == null ? "" : smtp.trim();
		this.email = email;
		this.passwd = passwd;
		this.port = port;
	}

	public String send(String from, String to, String cc, String bcc, String subject, String body) {
		return send(from, to, cc, bcc, subject, body, null);
	}

	public String send(String from, String to, String cc, String bcc, String subject, String body, String file) {
		try {
			Session session = session(smtp, port, email, passwd);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			// The to list is required: a null list throws inside addresses, and send then returns
			// the exception text.
			msg.setRecipients(Message.RecipientType.TO, addresses(to));
			if (cc != null && cc.trim().length() > 0)
				msg.setRecipients(Message.RecipientType.CC, addresses(cc));
			if (bcc != null && bcc.trim().length() > 0)
				msg.setRecipients(Message.RecipientType.BCC, addresses(bcc));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			content(msg, body, file);
			Transport.send(msg);
			return "OK";
		} catch (Exception e) {
			return e.toString();
		}
	}

	static InternetAddress[] addresses(String list) throws Exception {
		// Semicolons are accepted as separators by turning them into commas, so two addresses
		// joined by ';' parse as two recipients.
		return InternetAddress.parse(list.replace(';', ','));
	}

	static Session session(String smtp, String port, final String user, final String passwd) {
		Properties props = new Properties();
		// A colon after position 0 splits host and port and overrides the port argument, e.g.
		// host:2525 gives host and 2525; a leading colon stays in the host.
		int i = smtp.lastIndexOf(':');
		if (i > 0) {
			port = smtp.substring(i + 1);
			smtp = smtp.substring(0, i);
		}
		props.put("mail.smtp.host", smtp);
		if (port != null && port.trim().length() > 0)
			props.put("mail.smtp.port", port.trim());
		// Without a password the session has no authenticator and mail.smtp.auth stays unset.
		if (passwd == null || passwd.length() == 0)
			return Session.getInstance(props);
		props.put("mail.smtp.auth", "true");
		return Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, passwd);
			}
		});
	}

	static void content(MimeMessage msg, String body, String file) throws Exception {
		// A null or non-file attachment path sends the body alone as HTML instead of failing.
		if (file == null || !new File(file).isFile()) {
			msg.setContent(body, "text/html;charset=UTF-8");
			return;
		}
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(body, "text/html;charset=UTF-8");
		mp.addBodyPart(text);
		MimeBodyPart att = new MimeBodyPart();
		FileDataSource fds = new FileDataSource(file);
		att.setDataHandler(new DataHandler(fds));
		// The attachment name is B-encoded UTF-8 so that non-ASCII file names survive in the
		// header.
		att.setFileName(MimeUtility.encodeText(fds.getName(), "UTF-8", "B"));
		mp.addBodyPart(att);
		msg.setContent(mp);
	}
}
