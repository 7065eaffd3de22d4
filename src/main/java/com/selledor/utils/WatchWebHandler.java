/*
 * Runs unattended library circulation jobs: per-reader email notices about loans, reservations and
 * pre-lends; SMS messages about database sessions, processes and tablespace space; and batch
 * updates that suspend reader cards, add reader scores and expire reservations. Each job method
 * takes its own connection from the shared cache, does all its database work on it, and closes it
 * in a finally block. Email jobs read SMTP settings from the first smtpserver row, build a
 * plain-text body per reader, send it, pause emailDelay seconds, and then write one summary row to
 * log_cir. The emailDelay field is shared state: autoEmailMatureNotify overwrites it from library
 * configuration, and later email calls on the same instance use that value. Most of each method's
 * work sits inside a try block that catches Exception, so failures are printed or logged and the
 * method returns normally.
 */
package com.selledor.utils;

import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebResponse;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

class WatchWebHandler {

	/**
	 * Used only by the two SMS methods, to record gateway replies that are not accepted and
	 * exceptions raised while sending.
	 */
	private static Logger log = (Logger) Logger.getInstance(WatchWebHandler.class);

	/**
	 * Connection source for every job method; each connection taken from it is closed in that
	 * method's finally block.
	 */
	DbConnectionCache cp;

	/**
	 * Seconds to wait after each email is sent; the constructor keeps it at 1 or more.
	 */
	int emailDelay = 1;

	/**
	 * Reads the configured delay: null or blank keeps 1, a value below 1 becomes 1, and any parse
	 * or lookup failure resets it to 1. For example "3" gives 3, "0" gives 1 and "abc" gives 1.
	 */
	WatchWebHandler() {
		try {
			cp = DbConnectionCache.getInstance();
			String emailDelayStr = WatchConfig.getEmailDelay();
			if (emailDelayStr != null && !emailDelayStr.equals(""))
				this.emailDelay = Integer.parseInt(emailDelayStr);
			if (this.emailDelay < 1) {
				this.emailDelay = 1;
			}
		} catch (Exception e) {
			this.emailDelay = 1;
		}
	}

	// 自动email到期通知
	void autoEmailMatureNotify() throws Exception {
		// Sends each reader with loans flagged "mature" one email listing those books, then
		// records totals in log_cir. Counters are declared outside the try block so the finally
		// block can log whatever was reached before a failure.
		Connection con = null;
		int totalnum = 0;
		int readerCount = 0;
		int sendSuccess = 0;
		int sendFail = 0;
		String logSQL = "";
		try {
			con = cp.getConnection();
			// 获取系统参数
			LibraryConfig.loadConfig(con);
			// Replaces the constructor's value with the library setting; only zero is raised to 1
			// here. The new value stays in the field, so later email methods on this instance also
			// use it.
			this.emailDelay = LibraryConfig.getEmailDelaySecond();
			if (this.emailDelay == 0) {
				this.emailDelay = 1;
			}
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			// Formatted once per run, so every mail sent in the run carries the same date in its
			// footer.
			String dateStr = DateUtil.formatDate(today);
			// 获取所有等待email通知的读者的rdid的集合
			Vector allNotifyRdids = DAOFactory.getBookNotifyDAO()
					.getAllNotifyRdids(con, "mature");
			// 获取email参数
			String retString = DbUtil
					.sqlSELECT(con,
							"select userid, smtpserver, password from smtpserver where rownum = 1");
			// With no SMTP row the exception jumps to the catch below; readerCount stays 0, so the
			// finally block writes no log row.
			if (retString.length() == 0)
				throw new Exception("系统没有配置邮箱参数！");
			// Expects a single row whose three fields, in the selected column order, are joined by
			// "]]": sender account, server, password.
			String[] smtpInfo = retString.split("]]");
			String emailUser = smtpInfo[0];
			String smtpserver = smtpInfo[1];
			String stmppassword = smtpInfo[2];
			// totalnum counts every candidate reader, including those skipped below for a missing
			// record or email address.
			totalnum = allNotifyRdids.size();
			for (int i = 0; i < allNotifyRdids.size(); i++) {
				String rdid = (String) allNotifyRdids.get(i);
				// 处理每个读者的email
				StringBuffer notifyBuff = new StringBuffer();
				BookNotifyBean readerBean = DAOFactory.getBookNotifyDAO()
						.getReader(con, rdid);
				// Skipped readers are not counted in readerCount and do not trigger the pause
				// between mails.
				if (readerBean == null)
					continue;
				String rdemail = readerBean.getRdemail();
				if (rdemail == null || rdemail.length() == 0)
					continue;
				// 获取所有通知的book bean
				Collection notifyBookBeans = DAOFactory.getBookNotifyDAO()
						.getReaderNotifyBookBeans(con, rdid, "mature");
				notifyBuff.append(readerBean.getRdname() + "，您好！");
				// books and count together decide where separators go between book entries.
				int books = notifyBookBeans.size();
				int count = 0;
				notifyBuff.append("您所借出的图书：" + books + "本即将到期，请还回。\r\n");
				notifyBuff
						.append("=============================================================\r\n");
				for (Iterator notifyBookIter = notifyBookBeans.iterator(); notifyBookIter
						.hasNext();) {
					BookNotifyBean notifyBookBean = (BookNotifyBean) notifyBookIter
							.next();
					String barcode = notifyBookBean.getBarcode();
					String bookName = DAOFactory.getBookNotifyDAO()
							.getBookName(con, barcode);
					notifyBuff.append("书名：" + bookName + "\r\n");
					notifyBuff
							.append("借出日期：" + notifyBookBean.getLoanDate() + "\r\n");
					notifyBuff.append("应还日期：" + notifyBookBean.getReturnDate()
							+ "\r\n");
					count++;
					// A dash line goes only between entries: with 3 books, count becomes 1, 2, 3
					// and the line is added after the first and second books only.
					if (count < books) {
						notifyBuff
								.append("-------------------------------------------------------\r\n");
					}
				}
				notifyBuff
						.append("=============================================================\r\n");
				// The footer lines are indented with spaces so the library name and date sit
				// toward the right in plain-text mail.
				notifyBuff.append("                                       "
						+ readerBean.getRdlibName() + "\r\n");
				notifyBuff.append("                                       "
						+ dateStr);
				String notifyMessage = notifyBuff.toString();
				// A new sender is built for each reader, using the SMTP server read once above.
				SendMailJoe themail = new SendMailJoe(smtpserver);
				String returnMsg = themail.send(emailUser, stmppassword,
						rdemail, "图书到期通知", notifyMessage);
				// Only the exact reply "OK" counts as a success; any other returned text counts as
				// a failure.
				if (returnMsg.equals("OK")) {
					sendSuccess++;
				} else {
					sendFail++;
				}
				// readerCount counts readers for whom a send was attempted, whatever its outcome.
				readerCount++;
				// Thread.sleep takes milliseconds, hence the factor of 1000; an interrupted sleep
				// is ignored and the loop continues. The pause also follows the last reader.
				try {
					// 等待多少秒之后再发email
					Thread.sleep(this.emailDelay * 1000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop early; counters keep the values reached so far, and the
			// finally block still logs them.
			System.out.println("EXCEPTION:" + e.toString());
		} finally {
			// data3 holds totalnum and data4 holds "readerCount:sendSuccess:sendFail". For
			// example, 5 candidates, 3 with email and 2 accepted gives '5' and '3:2:1'.
			logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30604','999','system|系统自动','127.0.0.1',null,'图书即将到期通知','"
					+ totalnum
					+ "',"
					+ "'"
					+ readerCount
					+ ":"
					+ sendSuccess
					+ ":" + sendFail + "')";
			// The summary row is written only when at least one mail was attempted; a failed
			// insert is ignored.
			if (readerCount != 0) {
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {
				}
			}
			// Runs whether or not the try block completed, so the connection taken above is always
			// returned.
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 自动email过期通知
	void autoEmailOverdueNotify() throws Exception {
		// Same flow as autoEmailMatureNotify, but for loans flagged "overdue" and with an overdue
		// subject and header. It does not reload emailDelay, so it uses whatever the field holds
		// at the time of the call.
		Connection con = null;
		int totalnum = 0;
		int readerCount = 0;
		int sendSuccess = 0;
		int sendFail = 0;
		String logSQL = "";
		try {
			con = cp.getConnection();
			// 获取系统参数
			LibraryConfig.loadConfig(con);
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);
			// 获取所有等待email通知的读者的rdid的集合
			Vector allNotifyRdids = DAOFactory.getBookNotifyDAO()
					.getAllNotifyRdids(con, "overdue");
			// 获取email参数
			String retString = DbUtil
					.sqlSELECT(con,
							"select userid, smtpserver, password from smtpserver where rownum = 1");
			// A missing SMTP row ends the run with nothing sent and nothing logged; the catch
			// below prints nothing.
			if (retString.length() == 0)
				throw new Exception("系统没有配置邮箱参数！");
			String[] smtpInfo = retString.split("]]");
			String emailUser = smtpInfo[0];
			String smtpserver = smtpInfo[1];
			String stmppassword = smtpInfo[2];
			// Counts all candidates, including readers skipped later for lack of a record or email
			// address.
			totalnum = allNotifyRdids.size();
			for (int i = 0; i < allNotifyRdids.size(); i++) {
				String rdid = (String) allNotifyRdids.get(i);
				// 处理每个读者的email
				StringBuffer notifyBuff = new StringBuffer();
				BookNotifyBean readerBean = DAOFactory.getBookNotifyDAO()
						.getReader(con, rdid);
				if (readerBean == null)
					continue;
				String rdemail = readerBean.getRdemail();
				if (rdemail == null || rdemail.length() == 0)
					continue;
				// 获取所有通知的book bean
				Collection notifyBookBeans = DAOFactory.getBookNotifyDAO()
						.getReaderNotifyBookBeans(con, rdid, "overdue");
				notifyBuff.append(readerBean.getRdname() + "，您好！");
				int books = notifyBookBeans.size();
				int count = 0;
				notifyBuff.append("您所借出的图书：" + books + "本已经过期，请还回。\r\n");
				notifyBuff
						.append("=============================================================\r\n");
				for (Iterator notifyBookIter = notifyBookBeans.iterator(); notifyBookIter
						.hasNext();) {
					BookNotifyBean notifyBookBean = (BookNotifyBean) notifyBookIter
							.next();
					String barcode = notifyBookBean.getBarcode();
					String bookName = DAOFactory.getBookNotifyDAO()
							.getBookName(con, barcode);
					notifyBuff.append("书名：" + bookName + "\r\n");
					notifyBuff
							.append("借出日期：" + notifyBookBean.getLoanDate() + "\r\n");
					notifyBuff.append("应还日期：" + notifyBookBean.getReturnDate()
							+ "\r\n");
					count++;
					// Separator only between book entries, never after the last one.
					if (count < books) {
						notifyBuff
								.append("-------------------------------------------------------\r\n");
					}
				}
				notifyBuff
						.append("=============================================================\r\n");
				notifyBuff.append("                                       "
						+ readerBean.getRdlibName() + "\r\n");
				notifyBuff.append("                                       "
						+ dateStr);
				String notifyMessage = notifyBuff.toString();
				SendMailJoe themail = new SendMailJoe(smtpserver);
				String returnMsg = themail.send(emailUser, stmppassword,
						rdemail, "图书过期通知", notifyMessage);
				// Success is decided by an exact "OK" reply, as in the mature notice.
				if (returnMsg.equals("OK")) {
					sendSuccess++;
				} else {
					sendFail++;
				}
				readerCount++;
				try {
					// 等待多少秒之后再发email
					Thread.sleep(this.emailDelay * 1000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			// Uses the same log type code as the mature notice; only the data2 text tells the two
			// runs apart.
			logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30604','999','system|系统自动','127.0.0.1',null,'图书过期通知','"
					+ totalnum
					+ "',"
					+ "'"
					+ readerCount
					+ ":"
					+ sendSuccess
					+ ":" + sendFail + "')";
			// No row is written when no reader had an email address.
			if (readerCount != 0) {
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {
				}
			}
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 自动email热门书催还通知
	void autoEmailReserveNumNotify() throws Exception {
		// Emails readers whose loans are in demand by reservations. Candidate readers come from
		// getAllReserveNotifyRdids, and their books are fetched with the "ahead" flag.
		Connection con = null;
		int totalnum = 0;
		int readerCount = 0;
		int sendSuccess = 0;
		int sendFail = 0;
		String logSQL = "";
		try {
			con = cp.getConnection();
			// 获取系统参数
			LibraryConfig.loadConfig(con);
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);
			// 获取所有等待email通知的读者的rdid的集合
			Vector allNotifyRdids = DAOFactory.getBookNotifyDAO()
					.getAllReserveNotifyRdids(con);
			// 获取email参数
			String retString = DbUtil
					.sqlSELECT(con,
							"select userid, smtpserver, password from smtpserver where rownum = 1");
			// A missing SMTP row ends the run before any mail is sent.
			if (retString.length() == 0)
				throw new Exception("系统没有配置邮箱参数！");
			String[] smtpInfo = retString.split("]]");
			String emailUser = smtpInfo[0];
			String smtpserver = smtpInfo[1];
			String stmppassword = smtpInfo[2];
			totalnum = allNotifyRdids.size();
			for (int i = 0; i < allNotifyRdids.size(); i++) {
				String rdid = (String) allNotifyRdids.get(i);
				// 处理每个读者的email
				StringBuffer notifyBuff = new StringBuffer();
				BookNotifyBean readerBean = DAOFactory.getBookNotifyDAO()
						.getReader(con, rdid);
				if (readerBean == null)
					continue;
				String rdemail = readerBean.getRdemail();
				if (rdemail == null || rdemail.length() == 0)
					continue;
				// 获取所有通知的book bean
				Collection notifyBookBeans = DAOFactory.getBookNotifyDAO()
						.getReaderNotifyBookBeans(con, rdid, "ahead");
				// Unlike the due-date notices, the header line here has no book count.
				notifyBuff.append(readerBean.getRdname() + "，您好！");
				int books = notifyBookBeans.size();
				int count = 0;
				notifyBuff
						.append("您所借出的图书：比较多人预约，看完请还回，多谢合作！\r\n");
				notifyBuff
						.append("=============================================================\r\n");
				for (Iterator notifyBookIter = notifyBookBeans.iterator(); notifyBookIter
						.hasNext();) {
					BookNotifyBean notifyBookBean = (BookNotifyBean) notifyBookIter
							.next();
					String barcode = notifyBookBean.getBarcode();
					String bookName = DAOFactory.getBookNotifyDAO()
							.getBookName(con, barcode);
					// The number returned for this barcode is printed under the reservation-count
					// label in the entry.
					int reserveTotal = DAOFactory.getBookNotifyDAO()
							.getReserveRdids(con, barcode);
					notifyBuff.append("书名：" + bookName + "\r\n");
					notifyBuff
							.append("借出日期：" + notifyBookBean.getLoanDate() + "\r\n");
					notifyBuff.append("应还日期：" + notifyBookBean.getReturnDate()
							+ "\r\n");
					notifyBuff.append("预约人数为：" + reserveTotal + "\r\n");
					count++;
					// A dash line is added between entries only, as in the other notices.
					if (count < books) {
						notifyBuff
								.append("-------------------------------------------------------\r\n");
					}
				}
				notifyBuff
						.append("=============================================================\r\n");
				notifyBuff.append("                                       "
						+ readerBean.getRdlibName() + "\r\n");
				notifyBuff.append("                                       "
						+ dateStr);
				String notifyMessage = notifyBuff.toString();
				SendMailJoe themail = new SendMailJoe(smtpserver);
				String returnMsg = themail.send(emailUser, stmppassword,
						rdemail, "热门书催还通知", notifyMessage);
				if (returnMsg.equals("OK")) {
					sendSuccess++;
				} else {
					sendFail++;
				}
				// Counted only after a send attempt; readers skipped above are left out.
				readerCount++;
				try {
					// 等待多少秒之后再发email
					Thread.sleep(this.emailDelay * 1000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			// Has its own log type code and data2 text; data3 and data4 follow the same totals
			// layout as the other notices.
			logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30611','999','system|系统自动','127.0.0.1',null,'热门书催还通知','"
					+ totalnum
					+ "',"
					+ "'"
					+ readerCount
					+ ":"
					+ sendSuccess
					+ ":" + sendFail + "')";
			if (readerCount != 0) {
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {
				}
			}
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 自动email预约分配通知
	void autoEmailReserveNotify() throws Exception {
		// Emails readers whose reservations have been assigned a copy. Reader beans come straight
		// from the reserve DAO and already carry email, name and library, so there is no separate
		// reader lookup and no null-reader check.
		Connection con = null;
		int totalnum = 0;
		int readerCount = 0;
		int sendSuccess = 0;
		int sendFail = 0;
		String logSQL = "";
		try {
			con = cp.getConnection();
			// 获取系统参数
			LibraryConfig.loadConfig(con);
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);
			// 获取所有等待email通知的读者的rdid的集合
			Collection reserveNotifyRdidBeans = DAOFactory
					.getReserveANDPreLendNotifyDAO().getReserveNotifyRdidBeans(
							con);
			// 获取email参数
			String retString = DbUtil
					.sqlSELECT(con,
							"select userid, smtpserver, password from smtpserver where rownum = 1");
			if (retString.length() == 0)
				throw new Exception("系统没有配置邮箱参数！");
			String[] smtpInfo = retString.split("]]");
			String emailUser = smtpInfo[0];
			String smtpserver = smtpInfo[1];
			String stmppassword = smtpInfo[2];
			totalnum = reserveNotifyRdidBeans.size();
			for (Iterator notifyRdidsIter = reserveNotifyRdidBeans.iterator(); notifyRdidsIter
					.hasNext();) {
				ReserveNotifyBean readerBean = (ReserveNotifyBean) notifyRdidsIter
						.next();
				// 处理每个读者的email
				StringBuffer notifyBuff = new StringBuffer();
				String rdemail = readerBean.getRdemail();
				// The address is trimmed before the emptiness test, so an address made only of
				// spaces is also skipped.
				if (rdemail == null || rdemail.trim().length() == 0)
					continue;
				// 获取所有通知的book bean
				Collection reserveNotifyBookBeans = DAOFactory
						.getReserveANDPreLendNotifyDAO()
						.getReaderReserveNotifyBookBeans(con,
								readerBean.getRdid());
				notifyBuff.append(readerBean.getRdname() + "，您好！");
				int books = reserveNotifyBookBeans.size();
				int count = 0;
				notifyBuff.append("您所预约的：" + books + "本图书已分配完成！\r\n");
				notifyBuff
						.append("=============================================================\r\n");
				for (Iterator notifyBookIter = reserveNotifyBookBeans
						.iterator(); notifyBookIter.hasNext();) {
					ReserveNotifyBean notifyBookBean = (ReserveNotifyBean) notifyBookIter
							.next();
					// Book details are looked up by record number; barcode and dates come from the
					// reservation bean itself.
					int bookRecno = notifyBookBean.getBookRecno();
					BookLittleBean bookBean = DAOFactory
							.getReserveANDPreLendNotifyDAO().getBookBean(con,
									bookRecno);
					notifyBuff.append("书名：" + bookBean.getTitle() + "\r\n");
					notifyBuff.append("ISBN：" + bookBean.getIsbn() + "\r\n");
					notifyBuff.append("著者：" + bookBean.getAuthor() + "\r\n");
					// Subject and summary are passed through getShorterString with a limit of 200
					// to keep long catalogue text in check.
					notifyBuff.append("主题："
							+ StringUtil.getShorterString(
									bookBean.getSubject(), 200) + "\r\n");
					notifyBuff.append("出版社：" + bookBean.getPublisher() + "\r\n");
					notifyBuff.append("提要："
							+ StringUtil.getShorterString(
									bookBean.getSummary(), 200) + "\r\n");
					notifyBuff
							.append("预约日期：" + notifyBookBean.getResDate() + "\r\n");
					notifyBuff.append("到期日期：" + notifyBookBean.getCancelDate()
							+ "\r\n");
					notifyBuff
							.append("条码号：" + notifyBookBean.getBarcode() + "\r\n");
					// A non-blank pickup location is printed under the pickup label; otherwise the
					// return location's name is printed with a return-location suffix.
					if (notifyBookBean.getPickuplocal() != null
							&& !notifyBookBean.getPickuplocal().trim()
									.equals(""))
						notifyBuff.append("取书地点："
								+ DAOFactory
										.getBookNotifyDAO()
										.getLocalName(con,
												notifyBookBean.getPickuplocal())
								+ "\r\n");
					else
						notifyBuff
								.append("还书地点："
										+ DAOFactory
												.getBookNotifyDAO()
												.getLocalName(
														con,
														notifyBookBean
																.getReturnlocal())
										+ "(还书地点)\r\n");
					count++;
					// Separator only between entries.
					if (count < books) {
						notifyBuff
								.append("-------------------------------------------------------\r\n");
					}
				}
				notifyBuff
						.append("=============================================================\r\n");
				notifyBuff.append("                                       "
						+ readerBean.getRdlibName() + "\r\n");
				notifyBuff.append("                                       "
						+ dateStr);
				String notifyMessage = notifyBuff.toString();
				SendMailJoe themail = new SendMailJoe(smtpserver);
				String returnMsg = themail.send(emailUser, stmppassword,
						rdemail, "图书预约分配通知", notifyMessage);
				if (returnMsg.equals("OK")) {
					sendSuccess++;
				} else {
					sendFail++;
				}
				readerCount++;
				try {
					// 等待多少秒之后再发email
					Thread.sleep(this.emailDelay * 1000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Errors print a stack trace here, while the due-date notices print a single line or
			// nothing.
			e.printStackTrace();
		} finally {
			// data2 is empty for this log type; data3 and data4 hold the same totals as in the
			// other notices.
			logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30122','999','system|系统自动','127.0.0.1',null,'','"
					+ totalnum
					+ "',"
					+ "'"
					+ readerCount
					+ ":"
					+ sendSuccess + ":" + sendFail + "')";
			// A console summary is printed even when nothing was sent, so the run can be followed
			// without reading log_cir.
			System.out.println("预约分配邮件发送完成，"
					+ "读者数：" + totalnum
					+ ",有邮箱数(发送邮件数)：" + readerCount
					+ ",成功：" + sendSuccess
					+ ",失败：" + sendFail);
			// Log row only when at least one mail was attempted.
			if (readerCount != 0) {
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {
				}
			}
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 自动email预借分配通知
	void autoEmailPreLendNotify() throws Exception {
		// Emails readers whose pre-lend registrations have been assigned. The flow matches
		// autoEmailReserveNotify, except that book details are looked up by barcode and each entry
		// ends with delivery or pickup instructions.
		Connection con = null;
		int totalnum = 0;
		int readerCount = 0;
		int sendSuccess = 0;
		int sendFail = 0;
		String logSQL = "";
		try {
			con = cp.getConnection();
			// 获取系统参数
			LibraryConfig.loadConfig(con);
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);
			// 获取所有等待email通知的读者的rdid的集合
			Collection preLendNotifyRdidBeans = DAOFactory
					.getReserveANDPreLendNotifyDAO()
					.getPreLendNotifyRdidBeans(con);
			// 获取email参数
			String retString = DbUtil
					.sqlSELECT(con,
							"select userid, smtpserver, password from smtpserver where rownum = 1");
			if (retString.length() == 0)
				throw new Exception("系统没有配置邮箱参数！");
			String[] smtpInfo = retString.split("]]");
			String emailUser = smtpInfo[0];
			String smtpserver = smtpInfo[1];
			String stmppassword = smtpInfo[2];
			totalnum = preLendNotifyRdidBeans.size();
			for (Iterator notifyRdidsIter = preLendNotifyRdidBeans.iterator(); notifyRdidsIter
					.hasNext();) {
				PreLendNotifyBean readerBean = (PreLendNotifyBean) notifyRdidsIter
						.next();
				// 处理每个读者的email
				StringBuffer notifyBuff = new StringBuffer();
				String rdemail = readerBean.getRdemail();
				// Blank or whitespace-only addresses are skipped and not counted in readerCount.
				if (rdemail == null || rdemail.trim().length() == 0)
					continue;
				// 获取所有通知的book bean
				Collection preLendNotifyBookBeans = DAOFactory
						.getReserveANDPreLendNotifyDAO()
						.getReaderPreLendNotifyBookBeans(con,
								readerBean.getRdid());
				notifyBuff.append(readerBean.getRdname() + "，您好！");
				int books = preLendNotifyBookBeans.size();
				int count = 0;
				notifyBuff.append("您所预借登记的：" + books + "本图书已分配完成！。\r\n");
				notifyBuff
						.append("=============================================================\r\n");
				for (Iterator notifyBookIter = preLendNotifyBookBeans
						.iterator(); notifyBookIter.hasNext();) {
					PreLendNotifyBean notifyBookBean = (PreLendNotifyBean) notifyBookIter
							.next();
					String barcode = notifyBookBean.getBarcode();
					// The default text gives the pickup deadline. An expflag of 1 replaces it with
					// home-delivery text that includes the fee; otherwise a locationFlag of 1
					// replaces it with pickup-point delivery text. When both flags are 1, expflag
					// wins.
					String preLendInfo = "取书到期日期："
							+ notifyBookBean.getMatureDate()
							+ "\r\n 请尽快到图书馆取书！\r\n";
					if (notifyBookBean.getExpflag() == 1) {
						preLendInfo = "此书您选择送书上门。请等候物流公司送书，物流费用:"
								+ notifyBookBean.getExpfee() + "元。\r\n";
					} else if (notifyBookBean.getLocationFlag() == 1) {
						preLendInfo = "此书将通过物流公司送到您指定的取书点。请尽快取书。\r\n";
					}
					// Looked up by barcode here, whereas the reservation notice uses the record
					// number.
					BookLittleBean bookBean = DAOFactory
							.getReserveANDPreLendNotifyDAO().getBookBean(con,
									barcode);
					notifyBuff.append("书名：" + bookBean.getTitle() + "\r\n");
					notifyBuff.append("ISBN：" + bookBean.getIsbn() + "\r\n");
					notifyBuff.append("著者：" + bookBean.getAuthor() + "\r\n");
					notifyBuff.append("主题："
							+ StringUtil.getShorterString(
									bookBean.getSubject(), 200) + "\r\n");
					notifyBuff.append("出版社：" + bookBean.getPublisher() + "\r\n");
					notifyBuff.append("提要："
							+ StringUtil.getShorterString(
									bookBean.getSummary(), 200) + "\r\n");
					notifyBuff.append("预借登记日期："
							+ notifyBookBean.getRegisterDate() + "\r\n");
					notifyBuff.append(preLendInfo);
					count++;
					// Separator only between entries.
					if (count < books) {
						notifyBuff
								.append("-------------------------------------------------------\r\n");
					}
				}
				notifyBuff
						.append("=============================================================\r\n");
				notifyBuff.append("                                       "
						+ readerBean.getRdlibName() + "\r\n");
				notifyBuff.append("                                       "
						+ dateStr);
				String notifyMessage = notifyBuff.toString();
				SendMailJoe themail = new SendMailJoe(smtpserver);
				String returnMsg = themail.send(emailUser, stmppassword,
						rdemail, "图书预借分配通知", notifyMessage);
				if (returnMsg.equals("OK")) {
					sendSuccess++;
				} else {
					sendFail++;
				}
				readerCount++;
				try {
					// 等待多少秒之后再发email
					Thread.sleep(this.emailDelay * 1000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Has its own log type code; data2 is empty, as in the reservation notice.
			logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30123','999','system|系统自动','127.0.0.1',null,'','"
					+ totalnum
					+ "',"
					+ "'"
					+ readerCount
					+ ":"
					+ sendSuccess + ":" + sendFail + "')";
			// Console summary printed whether or not any mail went out.
			System.out.println("预借分配邮件发送完成，"
					+ "读者数：" + totalnum
					+ ",有邮箱数(发送邮件数)：" + readerCount
					+ ",成功：" + sendSuccess
					+ ",失败：" + sendFail);
			if (readerCount != 0) {
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {
				}
			}
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	/**
	 * Checks database sessions, processes and tablespace free rate against configured limits, and
	 * sends an SMS status line only when at least one limit is reached. Gateway settings,
	 * recipient and thresholds all come from WatchConfig on each call.
	 */
	void sendWatchNotifySms() throws Exception {
		// Tells HttpUnit not to throw on script errors in gateway responses, so only transport
		// failures reach the catch blocks.
		HttpUnitOptions.setExceptionsThrownOnScriptError(false);
		WebConversation WC = new WebConversation();
		String smsMonitorSmsUrl = WatchConfig.getSmsMonitorSmsUrl();
		String smsMonitorSmsCorpid = WatchConfig.getSmsMonitorSmsCorpid();
		String smsSendUser = WatchConfig.getSmsSendUser();
		String smsSendPassword = WatchConfig.getSmsSendPassword();
		String smsMonitorTablespaceName = WatchConfig
				.getSmsMonitorTablespaceName();
		String smsMonitorLibraryName = WatchConfig.getSmsMonitorLibraryName();
		String smsMonitorNotifyMobile = WatchConfig.getSmsMonitorNotifyMobile();
		String smsMonitorMaxSession = WatchConfig.getSmsMonitorMaxSession();
		String smsMonitorMaxProcess = WatchConfig.getSmsMonitorMaxProcess();
		String smsMonitorTablespaceFreeRate = WatchConfig
				.getSmsMonitorTablespaceFreeRate();

		// An unconfigured tablespace name falls back to INTERLIB; the name is then trimmed and
		// uppercased before it is queried.
		if (smsMonitorTablespaceName == null) {
			smsMonitorTablespaceName = "INTERLIB";
		}
		smsMonitorSmsUrl = smsMonitorSmsUrl.trim();
		smsMonitorSmsCorpid = smsMonitorSmsCorpid.trim();
		smsSendUser = smsSendUser.trim();
		smsSendPassword = smsSendPassword.trim();
		smsMonitorTablespaceName = smsMonitorTablespaceName.trim();
		smsMonitorNotifyMobile = smsMonitorNotifyMobile.trim();
		smsMonitorTablespaceName = smsMonitorTablespaceName.toUpperCase();

		Connection con = null;
		// 是否达到异常状态
		boolean isNotify = false;
		boolean isSessionOver = false;
		boolean isProcessOver = false;
		boolean isFreeRateOver = false;

		try {
			con = cp.getConnection();
			// 获取目前系统中session数量
			int sessionNumber = DbOracleWatch.getSessionNumber(con);
			int processNumber = DbOracleWatch.getProcessNumber(con);
			// Thresholds are parsed inside the try block; a non-numeric value goes to the outer
			// catch, and no SMS is sent.
			int maxSessonNumber = Integer.parseInt(smsMonitorMaxSession);
			int maxProcessNumber = Integer.parseInt(smsMonitorMaxProcess);

			// The configured rate loses its final character before parsing, so a value like "15%"
			// becomes 15.0. An empty value makes substring throw, which the outer catch handles.
			int minFreeRateLength = smsMonitorTablespaceFreeRate.length();
			String minFreeRateStr = smsMonitorTablespaceFreeRate.substring(0,minFreeRateLength - 1);
			float minFreeRateArith = Float.parseFloat(minFreeRateStr);

			float totalSize = 0;
			float usedSize = 0;
			float freeSize = 0;
			String freeRate = "";

			// 检测session指标
			if (sessionNumber >= maxSessonNumber) {
				isSessionOver = true;
				isNotify = true;
			}
			// 检测process指标
			if (processNumber >= maxProcessNumber) {
				isProcessOver = true;
				isNotify = true;
			}
			// 检测空间指标
			TableSpaceUseBean tableSpaceUseBean = DbOracleWatch
					.getTableSpaceUseBean(smsMonitorTablespaceName, con);
			// With no tablespace data the space check is skipped, and the message shows a free
			// size of 0.0 with an empty rate.
			if (tableSpaceUseBean != null) {// 说明有数据
				totalSize = tableSpaceUseBean.getTotalSize();
				usedSize = tableSpaceUseBean.getUsedSize();
				freeSize = tableSpaceUseBean.getFreeSize();
				freeRate = tableSpaceUseBean.getFreeRate();
				int freeRateLength = freeRate.length();
				// The reported rate is stripped of its last character the same way; a rate equal
				// to the minimum is flagged.
				String freeRateStr = freeRate.substring(0, freeRateLength - 1);
				float freeRateArith = Float.parseFloat(freeRateStr);
				if (freeRateArith <= minFreeRateArith) {
					isFreeRateOver = true;
					isNotify = true;
				}
			}

			// Each flagged metric gets the "(超)" marker right after its value.
			String content = smsMonitorLibraryName + ":"	+ "会话:" + sessionNumber + (isSessionOver ? "(超)" : "") + ","
					+ "进程:" + processNumber + (isProcessOver ? "(超)" : "") + ","
					+ "表空间剩余:" + freeSize + "M," + "剩余率:" + freeRate
					+ (isFreeRateOver ? "(超)" : "") + "．";
			System.out.println(content);
			int charLength = content.length();
			// count is the number of full 60-character pieces; the leftover is handled after the
			// loop.
			int count = charLength / 60;
			if (isNotify) {
				// Example: a 130-character text gives count 2, so characters 0–59 and 60–119 go
				// first, then the 10-character rest from 120 on.
				if (count > 0) {
					int position = 0;
					System.out.println("短信通知消息：" + content);
					for (int k = 0; k < count; k++) {
						String subContent = content.substring(position,	position + 60);
						position += 60;
						try {
							String url = smsMonitorSmsUrl	+ "?CorpID=" + URLEncoder.encode(smsMonitorSmsCorpid, "UTF-8") + "&LoginName="
									+ URLEncoder.encode(smsSendUser, "UTF-8") + "&passwd=" + URLEncoder.encode(smsSendPassword, "UTF-8")
									+ "&send_no=" + URLEncoder.encode(smsMonitorNotifyMobile, "UTF-8") + "&msg="
									+ URLEncoder.encode(subContent, "UTF-8");
							WebResponse webresp = WC.getResponse(url);
							String returnText = webresp.getText();
							// A reply beginning with "1," is taken as accepted; any other reply is
							// logged as an error and sending continues.
							if (!returnText.startsWith("1,")) {
								log.error("短信发送失败：" + returnText);
							}
						} catch (Exception e) {
							log.error("短信发送失败，原因：" + e.toString());
						}
					}
					// last is the number of characters after the full pieces; it is 0 when the
					// length is an exact multiple of 60.
					int last = charLength - count * 60;
					if (last > 0) {
						String subContent = content.substring(charLength - last);
						try {
							String url = smsMonitorSmsUrl	+ "?CorpID=" + URLEncoder.encode(smsMonitorSmsCorpid, "UTF-8") + "&LoginName="
									+ URLEncoder.encode(smsSendUser, "UTF-8") + "&passwd=" + URLEncoder.encode(smsSendPassword, "UTF-8")
									+ "&send_no=" + URLEncoder.encode(smsMonitorNotifyMobile, "UTF-8") + "&msg="
									+ URLEncoder.encode(subContent, "UTF-8");
							WebResponse webresp = WC.getResponse(url);
							String returnText = webresp.getText();
							if (!returnText.startsWith("1,")) {
								log.error("短信发送失败：" + returnText);
							}
						} catch (Exception e) {
							log.error("短信发送失败，原因：" + e.toString());
						}
					}
				}
				// After any pieces, the whole text is also sent as one message, so a text of 60 or
				// more characters goes out both in pieces and in full.
				if (content.length() > 0) {
					try {
						String url = smsMonitorSmsUrl + "?CorpID="
								+ URLEncoder.encode(smsMonitorSmsCorpid, "UTF-8") + "&LoginName="
								+ URLEncoder.encode(smsSendUser, "UTF-8") + "&passwd="
								+ URLEncoder.encode(smsSendPassword, "UTF-8") + "&send_no="
								+ URLEncoder.encode(smsMonitorNotifyMobile, "UTF-8") + "&msg="
								+ URLEncoder.encode(content, "UTF-8");
						WebResponse webresp = WC.getResponse(url);
						String returnText = webresp.getText();
						if (!returnText.startsWith("1,")) {
							log.error("短信发送失败：" + returnText);
						}
					} catch (Exception e) {
						log.error("短信发送失败，原因：" + e.toString());
					}
				}
			}
		} catch (Exception e) {
			// Any failure in querying or building the message ends the check here; the connection
			// is still closed in the finally block.
			System.out.println("程序运行发生异常：" + e.toString());
		} finally {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}

	}

	/**
	 * Sends the same session, process and tablespace status over SMS on every call, with no
	 * threshold check or over-limit markers.
	 */
	void sendMonitorInfoSms() throws Exception {
		HttpUnitOptions.setExceptionsThrownOnScriptError(false);
		WebConversation WC = new WebConversation();
		String smsMonitorSmsUrl = WatchConfig.getSmsMonitorSmsUrl();
		String smsMonitorSmsCorpid = WatchConfig.getSmsMonitorSmsCorpid();
		String smsSendUser = WatchConfig.getSmsSendUser();
		String smsSendPassword = WatchConfig.getSmsSendPassword();
		String smsMonitorTablespaceName = WatchConfig
				.getSmsMonitorTablespaceName();
		String smsMonitorLibraryName = WatchConfig.getSmsMonitorLibraryName();
		String smsMonitorNotifyMobile = WatchConfig.getSmsMonitorNotifyMobile();
		// Defaults to INTERLIB when no tablespace name is configured; the name is uppercased and
		// trimmed before the query.
		if (smsMonitorTablespaceName == null) {
			smsMonitorTablespaceName = "INTERLIB";
		}
		smsMonitorTablespaceName = smsMonitorTablespaceName.toUpperCase();
		smsMonitorSmsUrl = smsMonitorSmsUrl.trim();
		smsMonitorSmsCorpid = smsMonitorSmsCorpid.trim();
		smsSendUser = smsSendUser.trim();
		smsSendPassword = smsSendPassword.trim();
		smsMonitorTablespaceName = smsMonitorTablespaceName.trim();
		smsMonitorNotifyMobile = smsMonitorNotifyMobile.trim();
		Connection con = null;
		try {
			con = cp.getConnection();
			// 获取目前系统中session数量
			int sessionNumber = DbOracleWatch.getSessionNumber(con);
			int processNumber = DbOracleWatch.getProcessNumber(con);
			float totalSize = 0;
			float usedSize = 0;
			float freeSize = 0;
			String freeRate = "";
			// 检测空间指标
			TableSpaceUseBean tableSpaceUseBean = DbOracleWatch
					.getTableSpaceUseBean(smsMonitorTablespaceName, con);
			// Without tablespace data, free size stays 0.0 and the rate stays empty in the
			// message.
			if (tableSpaceUseBean != null) {// 说明有数据
				totalSize = tableSpaceUseBean.getTotalSize();
				usedSize = tableSpaceUseBean.getUsedSize();
				freeSize = tableSpaceUseBean.getFreeSize();
				freeRate = tableSpaceUseBean.getFreeRate();
			}

			String content = smsMonitorLibraryName + ":" + "会话:" + sessionNumber	+ "," + "进程:"
					+ processNumber	+ "," + "表空间剩余:" + freeSize	+ "M," + "剩余率:"
					+ freeRate + "．";
			System.out.println(content);
			int charLength = content.length();
			// Same 60-character split as sendWatchNotifySms; the full text is again sent after any
			// pieces.
			int count = charLength / 60;

			if (count > 0) {
				int position = 0;
				System.out.println("催还消息：" + content);
				for (int k = 0; k < count; k++) {
					String subContent = content.substring(position,
							position + 60);
					position += 60;
					try {
						String url = smsMonitorSmsUrl + "?CorpID="
								+ URLEncoder.encode(smsMonitorSmsCorpid, "UTF-8") + "&LoginName="
								+ URLEncoder.encode(smsSendUser, "UTF-8") + "&passwd="
								+ URLEncoder.encode(smsSendPassword, "UTF-8") + "&send_no="
								+ URLEncoder.encode(smsMonitorNotifyMobile, "UTF-8") + "&msg="
								+ URLEncoder.encode(subContent, "UTF-8");
						WebResponse webresp = WC.getResponse(url);
						String returnText = webresp.getText();
						// The raw gateway reply is printed only for the 60-character pieces.
						System.out.println("发短信返回：" + returnText);
						if (!returnText.startsWith("1,")) {
							log.error("短信发送失败：" + returnText);
						}
					} catch (Exception e) {
						System.out.println("催还失败：" + e.toString());
						log.error("短信发送失败，原因：" + e.toString());
					}
				}
				// Characters left after the full pieces; for 130 characters this is 10.
				int last = charLength - count * 60;
				if (last > 0) {
					String subContent = content.substring(charLength - last);
					try {
						String url = smsMonitorSmsUrl + "?CorpID="
								+ URLEncoder.encode(smsMonitorSmsCorpid, "UTF-8") + "&LoginName="
								+ URLEncoder.encode(smsSendUser, "UTF-8") + "&passwd="
								+ URLEncoder.encode(smsSendPassword, "UTF-8") + "&send_no="
								+ URLEncoder.encode(smsMonitorNotifyMobile, "UTF-8") + "&msg="
								+ URLEncoder.encode(subContent, "UTF-8");
						WebResponse webresp = WC.getResponse(url);
						String returnText = webresp.getText();
						if (!returnText.startsWith("1,")) {
							log.error("短信发送失败：" + returnText);
						}
					} catch (Exception e) {
						log.error("短信发送失败，原因：" + e.toString());
					}
				}
			}
			// Always true for the built text, so the full message is sent on every run.
			if (content.length() > 0) {
				try {
					String url = smsMonitorSmsUrl + "?CorpID="
							+ URLEncoder.encode(smsMonitorSmsCorpid, "UTF-8") + "&LoginName="
							+ URLEncoder.encode(smsSendUser, "UTF-8") + "&passwd="
							+ URLEncoder.encode(smsSendPassword, "UTF-8") + "&send_no="
							+ URLEncoder.encode(smsMonitorNotifyMobile, "UTF-8") + "&msg="
							+ URLEncoder.encode(content, "UTF-8");
					WebResponse webresp = WC.getResponse(url);
					String returnText = webresp.getText();
					if (!returnText.startsWith("1,")) {
						log.error("短信发送失败：" + returnText);
					}
				} catch (Exception e) {
					log.error("短信发送失败，原因：" + e.toString());
				}
			}
		} catch (Exception e) {
			// Failures here go to the logger at info level, while the other SMS method prints them
			// to the console.
			log.info("程序运行发生异常：" + e.toString());
		} finally {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 图书超期暂停读者证的处理
	void autoPauseRDID() {
		// For each library with a positive overdue-day setting, suspends active reader cards that
		// have a loan past that many days, and prints a per-library report at the end.
		Connection con = null;
		String message = "";
		try {
			con = cp.getConnection();
			// Library configuration is loaded before the per-library work, as in the email
			// notices.
			LibraryConfig.loadConfig(con);
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);

			//选取各个分馆的超期信息
			String retString = DbUtil.sqlSELECT(
					con,
					"select distinct libcode,bookoverreturndays from p_libpara where libcode in(select libcode from p_libcode)");
			// Expects rows separated by " [[ " and, within each row, libcode and
			// bookoverreturndays separated by "]]".
			String[] info = retString.split(" \\[\\[ ");
			for (int i = 0; i < info.length; i++) {
				String[] libinfo = info[i].split("]]");
				String libcode = libinfo[0].trim();
				String overdays = libinfo[1].trim();
				int days = 0;
				// A non-numeric day count becomes 0, so that library is skipped.
				try {
					days = Integer.parseInt(overdays);
				} catch (Exception e) {
					days = 0;
				}
				//参数天数大于零时比较返还日期是否已经大于超期天天数,如果大于则暂停读者证
				if (days > 0) {
					// Changes rdcfstate from 1 to 4 for the library's readers who have any
					// loan_work row with returndate earlier than sysdate minus days. With days =
					// 30, a loan due 31 days ago qualifies and one due 29 days ago does not.
					String sql = "update reader set rdcfstate = 4 where rdlib='"
							+ libcode
							+ "' "
							+ "and rdcfstate=1 "
							+ "and rdid in (select distinct rdid from loan_work where (sysdate-"
							+ days + ") > returndate)";
					String num = DbUtil.sqlDML(con, sql);
					// sqlDML returns the affected count as text: "-1" is reported as a failure
					// along with the SQL, "0" as no matching readers, anything else as that many
					// suspended.
					if (num.equals("-1")) {
						message = message + dateStr + "分馆[" + libcode
								+ "]图书超期[" + days + "]天暂停读者证：暂停失败!\n"
								+ "sql:" + sql + "\n";
					} else if (num.equals("0")) {
						message = message + dateStr + "分馆[" + libcode
								+ "]图书超期[" + days + "]天暂停读者证：没有图书超期达到要求的读者！\n";
					} else {
						message = message + dateStr + "分馆[" + libcode
								+ "]图书超期[" + days + "]天暂停读者证：暂停成功!此次暂停数量【"
								+ num + "】\n";
					}
				}
			}
		} catch (Exception e) {
			System.out
					.println("method autoPauseRDID() of WatchWebHandler.class:"
							+ e.getMessage());
		} finally {
			// Printed in finally, so the report for libraries processed before a failure is still
			// shown.
			System.out.println(message);
			System.out.println("图书超期天数暂停读者证处理结束！");
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 按各馆积分参数，为积分不高于冻结分数的读者增加积分
	void autoFreezeIntegralDays() {
		// For each active row in p_integral, adds that library's freeze_days_scores to every
		// reader in the library whose rdscore is at or below freeze_scores.
		Connection con = null;
		String message = "";
		Statement s = null;
		ResultSet res = null;
		try {
			con = cp.getConnection();
			s = con.createStatement();
			// Only parameter rows with state 1 are used; each row names one library.
			res = s.executeQuery("select libcode, freeze_scores, freeze_days_scores from p_integral where state = 1");
			String libcode = "";
			int freezeScores = 0;
			int freezeDaysScores = 0;
			while (res.next()) {
				libcode = getUtil.getString(res, "libcode");
				freezeScores = getUtil.getInt(res, "freeze_scores");
				freezeDaysScores = getUtil.getInt(res, "freeze_days_scores");
				try {
					// Example: with freeze_scores 60 and freeze_days_scores 2, a reader at 55 goes
					// to 57 and a reader at 61 is unchanged. A failed update is ignored and the
					// next library is processed.
					DbUtil.sqlDML(con, "update reader set rdscore = rdscore + " + freezeDaysScores + " where rdlib = '" + libcode + "' AND rdscore <=" + freezeScores);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			System.out.println("method autoPauseRDID() of WatchWebHandler.class:" + e.getMessage());
		} finally {
			try {
				// Result set and statement are closed before the connection; if they were never
				// created, the resulting exception is caught here and cleanup continues.
				res.close();
			} catch (Exception e) {}
			try {
				s.close();
			} catch (Exception e) {}
			System.out.println("autoFreezeIntegralDays处理结束！");
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 图书取消预约时间超期处理
	void autoCancelReserve() {
		// Expires reservations still in state 1 whose cancel date has passed, setting them to
		// state 0, and logs the count when any rows change.
		Connection con = null;
		String message = "";
		try {
			con = cp.getConnection();
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);
			//将取消日期已过的状态1预约改为状态0
			String sql = "update reservation set state=0 where state=1 and canceldate<to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')";
			// to_date(to_char(sysdate,...)) yields today's midnight, so only cancel dates before
			// today match; a reservation whose cancel date is today stays in state 1 until a run
			// on the next day.
			String num = DbUtil.sqlDML(con, sql);
			// "-1" is reported as a failure along with the SQL, "0" as nothing to cancel, and any
			// other value as the number cancelled.
			if (num.equals("-1")) {
				message = message + dateStr + "图书预约登记超期取消失败！\n" + "sql:"
						+ sql + "\n";
			} else if (num.equals("0")) {
				message = message + dateStr + "图书预约登记没有超期记录！\n";
			} else {
				message = message + dateStr + "图书预约登记超期取消成功，此次取消数量【"
						+ num + "】\n";
				// A log row is written only when rows changed; data3 holds the count and data4 is
				// empty.
				String logSQL = "insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30409','999','system|系统自动','127.0.0.1',null,'','"
						+ num
						+ "',"
						+ "'')";
				System.out.println("图书预约登记超期取消成功，取消记录数："+ num + "。");
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			System.out.println("method autoCancelReserve of WatchWebHandler.class:"+ e.getMessage());
		} finally {
			// The report and end line print even when the update threw.
			System.out.println(message);
			System.out.println("图书预约登记超期取消处理结束！");
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}

	// 图书分配完成超期处理
	void autoCancelReserveHaveBook() {
		// Expires assigned reservations (state 2 with a barcode) whose cancel date has passed,
		// setting them to state 4, and logs the count when any rows change.
		Connection con = null;
		String message = "";
		try {
			con = cp.getConnection();
			// 获取当前时间
			java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();
			String dateStr = DateUtil.formatDate(today);
			//将取消日期已过且已有条码的状态2预约改为状态4，并记录时间
			String sql = "update reservation set state=4,duetime = SYSDATE where state=2 and barcode is not null and canceldate<to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')";
			// Same before-today cutoff as autoCancelReserve; duetime is set to the database clock
			// at the moment of the update.
			String num = DbUtil.sqlDML(con, sql);
			// The returned count is read the same way: "-1" failure, "0" none, otherwise the
			// number of rows changed.
			if (num.equals("-1")) {
				message = message + dateStr	+ "图书预约分配超期取消失败！\n" + "sql:"	+ sql + "\n";
			} else if (num.equals("0")) {
				message = message + dateStr	+ "图书预约分配没有超期记录！\n";
			} else {
				message = message + dateStr	+ "图书预约分配超期取消成功，此次取消数量【" + num + "】\n";
				// Logged only on a positive count, with its own type code; data3 holds the count.
				String logSQL =
					"insert into log_cir (logtype,libcode,userid,ipaddr,data1,data2,data3,data4) values ('30410','999','system|系统自动','127.0.0.1',null,'','"
						+ num + "',"+ "'')";
				System.out.println("图书预约登记超期取消成功，取消记录数：" + num + "。");
				try {
					DbUtil.sqlDML(con, logSQL);
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			System.out.println("method autoCancelReserveHaveBook of WatchWebHandler.class:"+ e.getMessage());
		} finally {
			// Printed in finally, so the report also appears after a failure.
			System.out.println(message);
			System.out.println("图书预约分配超期取消处理结束！");
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
	}
}
