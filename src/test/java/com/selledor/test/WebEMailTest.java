/*
 * Tests the reader mailbox servlet over HTTP against a database seeded with readers M01 and M02. A
 * reader signs in by asking the RSS feed for listEmail with a reader id and password. After that,
 * the mailbox pages answer for that reader instead of asking them to sign in. A second
 * WebEMailTest instance acts as the other reader's client, so sender and recipient can both act in
 * one test. Outcomes are checked in the returned page and by querying forum_message and
 * message_folder directly.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reader's mailbox (WebEMail), signed in through the RSS feed. */
public class WebEMailTest extends WebAppTest {

	@BeforeClass
	public static void readers() throws Exception {
		// Deleting first lets the inserts run again over rows left by an earlier run.
		update("delete from reader where rdid in ('M01','M02')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('M01', '张三', 'p1', '999', '1')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('M02', '李四', 'p2', '999', '1')");
	}

	private void signIn(String rdid, String pwd) throws Exception {
		// Only a page holding an RSS document passes; a wrong password gets an error text instead,
		// as wrongPasswordIsRefused shows.
		assertTrue(get("/webemail/rss", "rdid", rdid, "pwd", pwd, "cmd", "listEmail").contains("<rss"));
	}

	@Test
	public void sendReadMoveDelete() throws Exception {
		// M02 opens the mailbox before M01 sends, so the recipient's 收件箱 exists when the message's
		// folder is looked up.
		WebEMailTest other = new WebEMailTest();
		other.signIn("M02", "p2");
		other.get("/webemail/WebEMail"); // first visit makes the four folders
		signIn("M01", "p1");
		assertTrue(get("/webemail/WebEMail").contains("收件箱"));
		// savetosendbox asks for a copy in the sender's 发件箱, which the next query checks;
		// messageToList names the recipient by reader id.
		String r = post("/webemail/WebEMail", "cmdACT", "newMAIL", "mod", "batchDML", "sendmode", "发送",
				"savetosendbox", "savetosendbox", "messageToList", "M02", "messageTopic", "你好", "messageBody", "正文");
		assertTrue(r, r.contains("发送邮件成功"));
		assertEquals("发件箱", value("select f.folderName from forum_message m, message_folder f where m.folderID=f.id and f.memberID='M01'"));
		String id = value("select m.messageID from forum_message m, message_folder f where m.folderID=f.id and f.memberID='M02' and f.folderName='收件箱'");
		assertNotNull(id);

		String list = other.get("/webemail/WebEMail");
		assertTrue(list, list.contains("你好"));
		String view = other.get("/webemail/WebEMail", "cmdACT", "viewMAIL", "para", id, "mod", "batchXSL", "xsl", "viewMAIL.xsl");
		assertTrue(view, view.contains("正文"));
		assertEquals("1", value("select messageReadStatus from forum_message where messageID=?", id));

		String deleted = value("select id from message_folder where memberID='M02' and folderName='已删除'");
		// updMAIL's para is the target folder name and the message id joined by "|||", so this
		// moves the message into 已删除.
		assertTrue(other.get("/webemail/WebEMail", "cmdACT", "updMAIL", "mod", "oneDML", "para", "已删除|||" + id).contains("移动邮件成功"));
		assertEquals(deleted, value("select folderID from forum_message where messageID=?", id));
		assertTrue(other.get("/webemail/WebEMail", "cmdACT", "delMAIL", "mod", "oneDML", "para", id).contains("删除邮件成功"));
		assertNull(value("select messageID from forum_message where messageID=?", id));
	}

	@Test
	public void ownFoldersAreMadeRenamedClearedAndDeleted() throws Exception {
		signIn("M01", "p1");
		get("/webemail/WebEMail");
		String w = "/webemail/WebEMail";
		// Order 6 is accepted for a new folder; the same name is refused even with another order,
		// and order 3 is refused because user folders must be numbered above 5.
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "changeFolder", "folderName", "旅行", "folderOrder", "6").contains("新增邮件目录操作成功"));
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "changeFolder", "folderName", "旅行", "folderOrder", "7").contains("目录名或目录序号不能重复"));
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "changeFolder", "folderName", "其他", "folderOrder", "3").contains("用户自定义目录序号必须在5以上！"));
		String id = value("select id from message_folder where memberID='M01' and folderName='旅行'");
		// Passing the folder's id turns changeFolder from an insert into a rename.
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "changeFolder", "id", id, "folderName", "出行", "folderOrder", "6").contains("修改邮件目录操作成功"));
		// A message is written straight into the folder, so deleteFolder meets a non-empty folder
		// and refuses; only after clearMail is deletion accepted.
		update("insert into forum_message (messageID, folderID, messageSenderID, messageTopic, messageReadStatus, publicMessage) values (forum_message_seq.nextval, ?, 'M02', 't', 1, 0)", id);
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "deleteFolder", "id", id).contains("邮件目录不为空"));
		post(w, "mod", "oneDML", "cmdACT", "clearMail", "id", id);
		assertEquals("0", value("select count(*) from forum_message where folderID=?", id));
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "deleteFolder", "id", id).contains("删除邮件目录成功"));
		String inbox = value("select id from message_folder where memberID='M01' and folderName='收件箱'");
		assertTrue(post(w, "mod", "oneDML", "cmdACT", "deleteFolder", "id", inbox).contains("系统邮箱不允许删除！"));
		assertTrue(get(w, "cmdACT", "manaFOLDER", "mod", "batchXSL", "xsl", "manaFOLDER.xsl").contains("<FOLDERNAME>收件箱</FOLDERNAME>"));
	}

	@Test
	public void deletingLeavesAnotherReadersMessage() throws Exception {
		WebEMailTest other = new WebEMailTest();
		other.signIn("M01", "p1");
		other.get("/webemail/WebEMail");
		// The message sits in M01's inbox; M02, signed in on this instance, asks to delete it by
		// id, and the row must survive.
		String inbox = value("select id from message_folder where memberID='M01' and folderName='收件箱'");
		update("insert into forum_message (messageID, folderID, messageSenderID, messageTopic, messageReadStatus, publicMessage) values (forum_message_seq.nextval, ?, 'M02', 'keep', 0, 0)", inbox);
		String id = value("select messageID from forum_message where folderID=? and messageTopic='keep'", inbox);
		signIn("M02", "p2");
		get("/webemail/WebEMail", "cmdACT", "delMAIL", "mod", "oneDML", "para", id);
		assertEquals(id, value("select messageID from forum_message where messageID=?", id));
	}

	@Test
	public void withoutReaderSessionAsksToSignIn() throws Exception {
		assertTrue(get("/webemail/WebEMail").contains("请先登录。"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String r = get("/webemail/rss", "rdid", "M01", "pwd", "bad", "cmd", "listEmail");
		assertTrue(r.contains("密码或用户名错误！"));
	}
}
