/*
 * Drives MessageAdmin and WebIM over HTTP, using separate test instances so that the admin and a
 * reader or an outside service each send their own requests. The notice test creates, edits and
 * deletes a public message, and checks that a reader's mailbox shows the edited topic. The WebIM
 * tests change library_config and the admin's isaskweb1800 flag. They leave the library id set to
 * LIB001 and the web address set.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.Test;

/** Public notices (MessageAdmin) that every reader sees in WebEMail, and WebIM's pages. */
public class MessageAdminWebIMTest extends WebAppTest {

	@Test
	public void publicNoticeReachesEveryMailbox() throws Exception {
		signInAdmin();
		assertTrue(post("/common/MessageAdmin", "cmdACT", "new", "messageTopic", "闭馆通知", "messageBody", "国庆闭馆").contains("发送公共信息成功"));
		// The new message's id is taken as the largest one with this topic, for the update and
		// delete below.
		String id = value("select max(messageID) from forum_message where publicMessage=1 and messageTopic='闭馆通知'");
		assertTrue(get("/common/MessageAdmin").contains("闭馆通知"));
		assertTrue(post("/common/MessageAdmin", "cmdACT", "update", "mod", "oneDML", "id", id, "messageTopic", "开馆通知", "messageBody", "照常").contains("修改信息成功"));

		update("delete from reader where rdid='N01'");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('N01', '读者', 'p', '999', '1')");
		// A second instance is used for the reader so that the admin's requests that follow still
		// run as admin.
		MessageAdminWebIMTest reader = new MessageAdminWebIMTest();
		// The rss request with rdid and pwd signs the reader in before the mailbox is read.
		reader.get("/webemail/rss", "rdid", "N01", "pwd", "p", "cmd", "listEmail");
		assertTrue(reader.get("/webemail/WebEMail").contains("开馆通知"));

		assertTrue(post("/common/MessageAdmin", "cmdACT", "delete", "mod", "oneDML", "id", id).contains("删除信息成功"));
		assertNull(value("select messageID from forum_message where messageID=?", id));
	}

	@Test
	public void askNeedsTheLibraryIdThenGoesToTheServiceAndMarksTheOperator() throws Exception {
		signInAdmin();
		// With all three settings blank, ask refuses and asks for the library id first.
		update("update library_config set libraryid='', interlibweb1800='', web1800id=''");
		assertTrue(get("/common/WebIM", "cmd", "ask").contains("请在系统特殊参数中先设置图书馆唯一编号"));
		update("update library_config set libraryid='LIB001'");
		get("/common/WebIM", "cmd", "ask");
		assertEquals(302, status);
		// Once the library id is set, ask redirects to the check page with id and ud parameters
		// and sets the admin's asking flag to 1.
		assertTrue(location, location.contains("check800id.aspx?id=") && location.contains("&ud="));
		assertEquals("1", value("select isaskweb1800 from p_operator where loginid='admin'"));
		update("update library_config set interlibweb1800='http://127.0.0.1:9/web1800/', web1800id='T1'");
		// isNeedCycle reports the configured address and a user id formed as login:library id.
		assertTrue(get("/common/WebIM", "cmd", "isNeedCycle").contains("<result>1</result><web1800>http://127.0.0.1:9/web1800/</web1800><userid>admin:LIB001</userid>"));
		get("/common/WebIM", "cmd", "setAskStateFalse");
		assertEquals("0", value("select isaskweb1800 from p_operator where loginid='admin'"));
	}

	@Test
	public void presenceAndChatInvitation() throws Exception {
		signInAdmin();
		MessageAdminWebIMTest service = new MessageAdminWebIMTest();
		String online = service.get("/common/WebIM", "cmd", "isUsersOnline", "userIDs", "admin;nobody");
		// isUsersOnline takes ';'-separated ids and answers a status for each. admin is online
		// because of its sign-in above.
		assertTrue(online, online.contains("<userid>admin</userid>\n<status>true</status>"));
		assertTrue(online.contains("<userid>nobody</userid>\n<status>false</status>"));
		assertTrue(service.get("/common/WebIM", "cmd", "askUserToChat", "userID", "admin", "chatURL", "http://chat.invalid/x").contains("<status>true</status>"));
		// The invitation made by the other instance is picked up when admin polls isHaveAsk.
		assertTrue(get("/common/WebIM", "cmd", "isHaveAsk").contains("http://chat.invalid/x"));
		// With no userIDs the answer is the empty-user-name error.
		assertTrue(service.get("/common/WebIM", "cmd", "isUsersOnline").contains("用户名为空"));
	}

	@Test
	public void askWithoutOperatorGoesToNoLogin() throws Exception {
		get("/common/WebIM", "cmd", "ask");
		assertEquals(302, status);
		assertTrue(location.endsWith("common/noLogin.html"));
	}
}
