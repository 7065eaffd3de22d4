/*
 * Sends notification emails to library readers and returns a text summary of the counts. There are
 * three kinds of run: recommendation and reservation notices, pre-lend arrival notices, and bulk
 * mailings driven by a caller-supplied reader query. Each method runs a query through
 * DbUtil.sqlSELECT, which returns rows separated by "[[" and columns separated by "]]", and splits
 * that text into per-reader fields. It then fills a mail template and sends it with the sender
 * account held in the instance fields. For the first two kinds, a successful send bumps a notify
 * counter so that a later run's countLimit filter stops re-notifying that reader.
 */
package com.selledor.utils;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * <p>
 * 读者通知邮件：荐购、预约、预借到馆的自动通知，以及读者群发邮件。
 * </p>
 *
 */
public class AutoSendMail {
	/**
	 * Sender mailbox, its password and the SMTP host, given once in the constructor and reused for
	 * every mail this instance sends.
	 */
	private String email, passwd, smtp;
	/**
	 * Connection pool reference, fetched again at the start of every public method rather than in
	 * the constructor.
	 */
	DbConnectionCache cp;

	public AutoSendMail(String email, String passwd, String smtp) {
		this.email = email;
		this.passwd = passwd;
		this.smtp = smtp;
	}

	/**
	 * 
	 * @param notifyFlag
	 *            通知类型：commend（荐购）或 reserve（预约）
	 * @param timeLimit
	 *            追加到查询语句后的时间条件
	 * @param libCode
	 *            馆代码
	 * @param countLimit
	 *            通知次数上限
	 * @return 发送结果统计信息
	 */
	public String autoMail(String notifyFlag, String timeLimit, String libCode, String countLimit) {
		// A null time condition becomes empty so the string concatenation below never appends the
		// text "null".
		if (timeLimit == null)
			timeLimit = "";
		String CommendInfo = "";
		Connection con = null;
		// Only "commend" and "reserve" build a query; any other flag leaves CommendInfo empty, and
		// the later sends and counter updates are keyed to these same two values.
		if (notifyFlag.equals("commend"))
			CommendInfo = "select rdid,bookrecno,state,TO_CHAR(regdate,'YYYY-MM-DD') as regdate,bvrecno"
					+ " from book_commend where count<" + countLimit + " and libcode='" + libCode + "'" + timeLimit;
		if (notifyFlag.equals("reserve"))
			CommendInfo = "select rdid,bookrecno,state,"
					+ "TO_CHAR(resdate,'YYYY-MM-DD') as resdate,TO_CHAR(canceldate,'YYYY-MM-DD') as canceldate,barcode,pickuplocal"
					+ " from reservation where state=2 and notifynum<" + countLimit + " and RESLIB='" + libCode + "'"
					+ timeLimit;
		// For library code 999 the reservation query drops the RESLIB filter, so reservations of
		// every library are notified, while the library name below is still looked up for code
		// 999.
		if (libCode != null && libCode.equals("999")) {
			if (notifyFlag.equals("reserve"))
				CommendInfo = "select rdid,bookrecno,state,"
						+ "TO_CHAR(resdate,'YYYY-MM-DD') as resdate,TO_CHAR(canceldate,'YYYY-MM-DD') as canceldate,barcode,pickuplocal"
						+ " from reservation where state=2 and notifynum<" + countLimit + " " + timeLimit;
		}
		// Every reader row that reaches the field checks ends in exactly one of these three
		// counters; rows with too few fields are counted nowhere.
		int sendSuccess = 0, sendFail = 0, noEmail = 0;
		String rsMsg = "";
		// Prefix of the report part that lists readers whose counter update failed; it is cleared
		// at the end if no update failed.
		String msg = ",通知计数加1失败读者：";
		String readerStr = "";
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			String CommString = DbUtil.sqlSELECT(con, CommendInfo);// 需要通知的读者信息
			String libName = DbUtil.sqlSELECT(con,
					"select name from p_libcode where libcode='" + libCode + "'");// 获取图书馆名
			// StringTokenizer treats "[[" as a set of single characters, so every '[' separates
			// rows, and runs of them never yield empty tokens. Each array slot is therefore one
			// non-empty row.
			StringTokenizer st = new StringTokenizer(CommString, "[[");
			int mCount = st.countTokens();
			String[] commArray = new String[mCount];
			int k = 0;
			while (st.hasMoreTokens()) {
				commArray[k] = st.nextToken();
				k++;
			}
			// 邮件的标题和内容模板
			String model_contents = "", model_subject = "", sql = "";
			// Built-in templates for the two notice types, used unless P_LIBPARA holds non-blank
			// replacements for this library.
			if (notifyFlag.equals("commend")) {// 荐购
				model_contents = "{name}：\n\t您好！您在时间：{comDate} 荐购的书{comState}" + "\n{book}\n\t\t\t\t\t\t\t\t                "
						+ "{libName}\n                                 {date}";
				model_subject = "荐购邮件通知";
				sql = "select MODELCOMSUBJECT,MODELCOMMEND from P_LIBPARA where libcode='" + libCode + "'";
			}
			if (notifyFlag.equals("reserve")) {// 预约
				model_contents = "{name}：\n\t您好！您在时间：{resDate} 预约的书已到馆，取书截止日期为：{resCcDate}，请在取书截止日期前到{resLib}领取。"
						+ "\n{book}\n\t\t\t\t\t\t\t\t                " + "{libName}\n                                 {date}";
				model_subject = "预约邮件通知";
				sql = "select MODELRESSUBJECT,MODELPREPARE from P_LIBPARA where libcode='" + libCode + "'";
			}
			// P_LIBPARA returns subject and body as two columns. Each one replaces the built-in
			// text only when it is non-blank, so a library can override just one of them.
			if (!"".equals(sql)) {// 获取邮件标题、邮件内容的模板输出
				String rest = DbUtil.sqlSELECT(con, sql);
				if (rest != null && !"".equals(rest.trim()) && !rest.equals("-1")){
					String s = rest.split("\\]\\]")[0].trim();
					String c = rest.split("\\]\\]")[1].trim();
					if (!"".equals(s))
						model_subject = s;
					if (!"".equals(c))
						model_contents = c;
				}
			}
			String contents = "";
			// Each reader gets a fresh connection. The previous one is closed here when an early
			// continue skipped the inner finally, and the last one is closed by the outer finally.
			for (int i = 0; i < commArray.length; i++) {
				// 每个读者使用新的连接
				if (con != null && !con.isClosed())
					con.close();
				con = cp.getConnection();
				if (commArray[i] == null)
					continue;
				// Column order follows the SELECT: rdid, bookrecno, state, date, then bvrecno for
				// commend, or canceldate, barcode and pickuplocal for reserve.
				StringTokenizer infoST = new StringTokenizer(commArray[i], "]]");
				int Vlen = infoST.countTokens();
				String[] infoArray = new String[Vlen];
				int j = 0;
				while (infoST.hasMoreTokens()) {
					infoArray[j] = infoST.nextToken();
					j++;
				}
				// At least four columns are needed; shorter rows are skipped without being
				// counted.
				if (infoArray.length > 3) {
					String rdid = infoArray[0];// 读者号
					String bookrecno = infoArray[1];// 书目记录号
					String state = infoArray[2];// 当前状态
					String regdate_ = infoArray[3];
					String bvrecno = "";// 采访书目记录号
					if (infoArray.length > 4) {
						bvrecno = infoArray[4];
					}

					String canceldate = ""; // 取书截止日期
					String barcode = "";// 条形码
					String localName = "";// 所在藏书地
					String pickuplocal = ""; // 取书地点
					if (notifyFlag.equals("reserve")) {
						canceldate = infoArray[4];
						barcode = infoArray[5];// 条形码
						if (infoArray.length > 6)
							pickuplocal = infoArray[6].trim();
						// A blank barcode leaves the shelving location empty; otherwise the
						// location name comes from holding joined to p_local, and a "-1" or blank
						// result also counts as unknown.
						if (barcode == null || barcode.trim().equals("")) {
							barcode = "";
						} else {
							localName = DbUtil.sqlSELECT(con,
									"select p.name from p_local p,holding h where h.curlocal=p.localcode and h.barcode='"
											+ barcode.trim() + "'");
							if (localName == null || localName.trim().equals("-1") || localName.trim().equals(""))
								localName = "";
						}
					}

					if (rdid == null)
						rdid = "";
					if (bookrecno == null)
						bookrecno = "";
					rdid = rdid.trim();
					bookrecno = bookrecno.trim();
					String searchEmail = "select rdname,rdemail from reader where rdid='" + rdid + "'";
					String searchBook = "select title,isbn,author,subject,publisher,summary from biblios where bookrecno="
							+ bookrecno;

					// A blank bookrecno means the recommendation refers to an acquisition record,
					// so the book details come from book_vendor by bvrecno instead of biblios.
					if (bookrecno.equals(""))// 采访书目
						searchBook = "select title,isbn,author,subject,publisher,summary from book_vendor where recno="
								+ bvrecno;

					String title = "", isbn = "", author = "", subject = "", publisher = "", summary = "";
					// The numeric state is swapped for its display name from p_comstate; when that
					// lookup is blank or "-1", the raw number stays in the mail.
					String tmpState = DbUtil
							.sqlSELECT(con, "select statename  from p_comstate where statetype=" + state);// 获取状态对应字符
					if (!tmpState.trim().equals("") && !tmpState.trim().equals("-1"))
						state = tmpState;

					String rdName = "", rdEmail = "";// 最终读者姓名和Email地址
					// The reader row must give exactly two columns, name and email; a "-1" result,
					// an empty result or any other column count is recorded as no email.
					String infoRS = DbUtil.sqlSELECT(con, searchEmail);
					String[] rdInfo = infoRS.split("\\]\\]");
					if (infoRS.equals("-1") || infoRS.equals("") || rdInfo.length != 2) {
						noEmail++;
						continue;
					}
					rdName = rdInfo[0].trim();
					rdEmail = rdInfo[1].trim();
					if (rdEmail != null && !"".equals(rdEmail)) {
						rdName = rdInfo[0].trim();
						rdEmail = rdInfo[1].trim();
					} else {
						noEmail++;
						continue;
					}

					try {

						// A book lookup that yields nothing is counted as a send failure even
						// though no mail is attempted. The continue still runs the finally below,
						// which closes the connection.
						String bookRS = DbUtil.sqlSELECT(con, searchBook);
						bookRS = bookRS.trim();
						if (bookRS.equals("-1") || bookRS.equals("")) {
							sendFail++;
							continue;
						}
						// Book columns are read in SELECT order. Missing trailing columns leave
						// the corresponding fields empty.
						StringTokenizer bookST = new StringTokenizer(bookRS, "]]");
						if (bookST.hasMoreTokens())
							title = bookST.nextToken();
						if (bookST.hasMoreTokens())
							isbn = bookST.nextToken();
						if (bookST.hasMoreTokens())
							author = bookST.nextToken();
						if (bookST.hasMoreTokens())
							subject = bookST.nextToken();
						if (bookST.hasMoreTokens())
							publisher = bookST.nextToken();
						if (bookST.hasMoreTokens())
							summary = bookST.nextToken();
						// 发送邮件逻辑开始
						Date sendDate = new Date();// 时间戳
						// Only the part before the first space of the locale date text is kept, as
						// the date line of the mail. If the text has no space, substring throws
						// and the catch below counts the reader as a failure.
						String dateString = sendDate.toLocaleString();
						dateString = dateString.substring(0, dateString.indexOf(" "));
						StringBuffer bookBuff = new StringBuffer();
						bookBuff.append("============书目的简要信息===========\n");
						bookBuff.append("\n题名：" + title);
						bookBuff.append("\nISBN：" + isbn);
						bookBuff.append("\n著者：" + author);
						bookBuff.append("\n主题：" + subject);
						bookBuff.append("\n出版社：" + publisher);
						bookBuff.append("\n提要：" + summary);
						if (!barcode.equals(""))
							bookBuff.append("\n条码号：" + barcode);
						if (!localName.equals(""))
							bookBuff.append("\n所在馆藏地：" + localName);
						if (!pickuplocal.trim().equals(""))
							bookBuff.append("\n取书地点：" + DAOFactory.getBookNotifyDAO().getLocalName(con, pickuplocal.trim()));
						bookBuff.append("\n==================================\n");
						if (notifyFlag.equals("commend")) {// 荐购
							// Placeholders are swapped one after another on the template. For
							// example, "{name}：…{comDate}" with rdName "Li" and regdate_
							// "2020-01-05" gives "Li：…2020-01-05". In the reserve notice both
							// {resLib} and {libName} receive the library name.
							contents = model_contents.replaceAll("\\{name\\}", rdName).replaceAll("\\{comDate\\}", regdate_)
									.replaceAll("\\{comState\\}", state).replaceAll("\\{book\\}", bookBuff.toString())
									.replaceAll("\\{libName\\}", libName).replaceAll("\\{date\\}", dateString);

						}
						if (notifyFlag.equals("reserve")) {// 预约
							contents = model_contents.replaceAll("\\{name\\}", rdName).replaceAll("\\{resDate\\}", regdate_)
									.replaceAll("\\{resCcDate\\}", canceldate).replaceAll("\\{resLib\\}", libName)
									.replaceAll("\\{book\\}", bookBuff.toString()).replaceAll("\\{libName\\}", libName)
									.replaceAll("\\{date\\}", dateString);

						}

						SendMail sm = new SendMail(smtp, email, passwd);
						String cc = null, bcc = null;
						// Both CC and BCC are left null, so each notice goes only to the reader.
						// The send result is a success only when it is exactly "OK".
						String returnMsg = sm.send(email, rdEmail, cc, bcc, model_subject, contents);
						String RaddCountSQL = "update reservation set notifynum=notifynum+1 where state=2 and bookrecno="
								+ bookrecno + " and rdid='" + rdid + "'";
						// The recommendation counter is matched by bvrecno when there is no
						// bookrecno, mirroring the choice of book table above.
						String CaddCountSQL = "update book_commend set count=count+1 where "
								+ (bookrecno.equals("") ? "bvrecno=" + bvrecno.trim() : "bookrecno=" + bookrecno)
								+ " and rdid='" + rdid + "'";
						String addCountSQL = "";// 计数加1
						if (notifyFlag.equals("reserve"))
							addCountSQL = RaddCountSQL;
						if (notifyFlag.equals("commend"))
							addCountSQL = CaddCountSQL;
						// The counter is raised only after a successful send, so a failed mail
						// leaves the row eligible for the next run.
						if (returnMsg.equals("OK")) {
							sendSuccess++;
							if (notifyFlag.equals("reserve") || notifyFlag.equals("commend")) {
								String addF = DbUtil.doDML(con, addCountSQL, "oneDML");
								// A "-1" from doDML marks a failed counter update. The reader is
								// still counted as sent but is listed in the report. The comma is
								// skipped only for the last row, so the list can end with a comma.
								if (addF.equals("-1")) {
									if (i < (commArray.length - 1)) {
										readerStr += rdid + ",";
									} else
										readerStr += rdid;
								}
							}
						} else
							sendFail++;
					} catch (Exception e) {
						// Any exception while building or sending counts this reader as a failure
						// and moves on to the next reader.
						sendFail++;
						continue;
					} finally {
						if (con != null && !con.isClosed())
							con.close();
					}
				}

			}

		} catch (Exception e) {
			// An exception outside the per-reader try, such as a failed pool lookup or main query,
			// abandons the whole run and returns only the error text with no counts.
			return "邮件全部发送失败，原因：" + e.toString();
		} finally {
			try {// 关连接
				if (con != null && !con.isClosed())
					con.close();
			} catch (Exception e) {
			}
		}
		if (readerStr.equals("")) {
			msg = "";
		} else {
			msg += readerStr;
		}
		// The reported total is the sum of the three counters, not the number of rows fetched.
		rsMsg = "邮件全部发送结果，共检测读者数量：" + (sendSuccess + sendFail + noEmail) + "," + "发送成功数量：" + sendSuccess + "，发送失败数量："
				+ sendFail + " 。" + "读者信息里没有Email地址的记录数：" + noEmail + msg;
		return rsMsg;
	}

	/**
	 * 预借到馆的读者邮件通知。
	 * 预借记录按条码关联 holding 表，发送成功后按条码和读者号将 notifynum 加 1。
	 * 
	 * @param notifyFlag
	 *            通知类型
	 * @param timeLimit
	 *            追加到查询语句后的时间条件
	 * @param libCode
	 *            馆代码
	 * @param countLimit
	 *            通知次数上限
	 * @return 发送结果统计信息
	 */
	public String preLendAutoMail(String notifyFlag, String timeLimit, String libCode, String countLimit) {
		if (timeLimit == null)
			timeLimit = "";
		// Lets a caller reuse a reservation-style time condition. For example, " and resdate>=X"
		// becomes " and p.registerdate>=X", which matches the prelendbook alias.
		timeLimit = timeLimit.replaceAll("resdate", "p.registerdate");// 查询条件中的resdate换成预借登记日期
		String CommendInfo = "";
		Connection con = null;
		///////////// 找出是否存在需预借到期需提醒的读者///////////////////////////
		CommendInfo = "select p.rdid,h.bookrecno,p.state,TO_CHAR(p.registerdate,'YYYY-MM-DD') as resdate, p.barcode"
				+ " from prelendbook p,holding h where p.state=2 and p.barcode=h.barcode and p.notifynum<" + countLimit
				+ " and p.libcode='" + libCode + "'" + timeLimit;
		int sendSuccess = 0, sendFail = 0, noEmail = 0;// 邮件发送成功、失败与无邮件地址读者计数
		String rsMsg = "";
		String msg = ",通知计数加1失败读者：";
		String readerStr = "";// 通知计数加1失败读者号
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			String CommString = DbUtil.sqlSELECT(con, CommendInfo);// 需要通知的读者信息
			String libName = DbUtil.sqlSELECT(con,
					"select name from p_libcode where libcode='" + libCode + "'");// 获取图书馆名
			StringTokenizer st = new StringTokenizer(CommString, "[[");
			int mCount = st.countTokens();
			String[] commArray = new String[mCount];
			int k = 0;
			while (st.hasMoreTokens()) {
				commArray[k] = st.nextToken();
				k++;
			}
			for (int i = 0; i < commArray.length; i++) {

				// 每个读者使用新的连接
				if (con != null && !con.isClosed())
					con.close();
				con = cp.getConnection();
				if (commArray[i] == null)
					continue;
				StringTokenizer infoST = new StringTokenizer(commArray[i], "]]");
				int Vlen = infoST.countTokens();
				String[] infoArray = new String[Vlen];
				int j = 0;
				while (infoST.hasMoreTokens()) {
					infoArray[j] = infoST.nextToken();
					j++;
				}
				// Five columns are required: rdid, bookrecno, state, registration date and
				// barcode. Shorter rows are skipped without being counted.
				if (infoArray.length > 4) {// 预借记录信息(五项)
					String rdid = infoArray[0];// 读者号
					String bookrecno = infoArray[1];// 书目记录号
					String state = infoArray[2];// 当前状态
					String regdate_ = infoArray[3];// 预借登记日期
					String barcode = infoArray[4].trim();// 预借的条码
					if (rdid == null)
						rdid = "";
					if (bookrecno == null)
						bookrecno = "";
					rdid = rdid.trim();
					bookrecno = bookrecno.trim();
					String searchEmail = "select rdemail from reader where rdid='" + rdid + "'";
					String searchBook = "select title,isbn,author,subject,publisher,summary from biblios where bookrecno="
							+ bookrecno;
					String title = "", isbn = "", author = "", subject = "", publisher = "", summary = "";
					// The numeric state is turned into its label. Because the query keeps only
					// state=2 rows, the label is normally 已分配.
					if (state.equals("1"))// 状态对应字符：不订购、已分配、到馆
						state = "不订购";
					if (state.equals("2"))
						state = "已分配";
					if (state.equals("3"))
						state = "到馆";
					// Only the email column is fetched here. A "-1" result, a single space or an
					// empty string counts as no email.
					String rdEmail = DbUtil.sqlSELECT(con, searchEmail);
					if (rdEmail.equals("-1") || rdEmail.equals(" ") || rdEmail.length() == 0) {
						noEmail++;
						continue;
					}
					try {// 求邮件的内容

						String bookRS = DbUtil.sqlSELECT(con, searchBook);
						bookRS = bookRS.trim();
						if (bookRS.equals("-1") || bookRS.equals("")) {
							sendFail++;
							continue;
						}
						StringTokenizer bookST = new StringTokenizer(bookRS, "]]");
						if (bookST.hasMoreTokens())
							title = bookST.nextToken();
						if (bookST.hasMoreTokens())
							isbn = bookST.nextToken();
						if (bookST.hasMoreTokens())
							author = bookST.nextToken();
						if (bookST.hasMoreTokens())
							subject = bookST.nextToken();
						if (bookST.hasMoreTokens())
							publisher = bookST.nextToken();
						if (bookST.hasMoreTokens())
							summary = bookST.nextToken();

						Date sendDate = new Date();// 时间戳
						String dateString = sendDate.toLocaleString();
						dateString = dateString.substring(0, dateString.indexOf(" "));
						// The body is built inline rather than from a template, and it greets the
						// reader by reader number instead of by name.
						String stateInfo = " 预借的书 " + state;// 分配等
						String mailContent = rdid + ",你好。你在时间：" + regdate_ + stateInfo + "\n"
								+ "=====================书的简要信息======================\n" + "题名：" + title + "\n" + "ISBN："
								+ isbn + "\n" + "著者：" + author + "\n" + "主题：" + subject + "\n" + "出版社：" + publisher + "\n"
								+ "提要：" + summary + "\n" + "=======================================================\n"
								+ "                                         " + libName + " \n"
								+ "                                         " + dateString;

						SendMail sm = new SendMail(smtp, email, passwd);
						String cc = null, bcc = null;
						String mailSubject = "预借通知";
						String returnMsg = sm.send(email, rdEmail, cc, bcc, mailSubject, mailContent);
						// The counter row is matched by barcode and rdid rather than bookrecno,
						// because a pre-lend record is tied to one copy.
						String PreLendCountSQL = "update prelendbook set notifynum=notifynum+1 where state=2 and barcode='"
								+ barcode + "' and rdid='" + rdid + "'";
						if (returnMsg.equals("OK")) {
							sendSuccess++;
							String addF = DbUtil.doDML(con, PreLendCountSQL, "oneDML");// sql执行
							if (addF.equals("-1")) {// 返回-1时读者通知计数加1失败
								if (i < (commArray.length - 1)) {
									readerStr += rdid + ",";
								} else
									readerStr += rdid;
							}
						} else
							sendFail++;

					} catch (Exception e) {
						e.printStackTrace();
						sendFail++;
						continue;
					} finally {
						if (con != null && !con.isClosed())
							con.close();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return "邮件全部发送失败，原因：" + e.toString();
		} finally {
			try {// 关连接
				if (con != null && !con.isClosed())
					con.close();
			} catch (Exception e) {
			}
		}
		if (readerStr.equals("")) {
			msg = "";
		} else {
			msg += readerStr;
		}
		rsMsg = "邮件全部发送结果，共检测读者数量：" + (sendSuccess + sendFail + noEmail) + "," + "发送成功数量：" + sendSuccess + "，发送失败数量："
				+ sendFail + " 。" + "读者信息里没有Email地址的记录数：" + noEmail + msg;
		return rsMsg;
	}

	/**
	 * 给读者群发邮件
	 * 
	 * @param rdSql
	 *            取出读者号、姓名、邮件地址的SQL语句
	 * @param cc
	 *            抄送地址
	 * @param subject
	 *            邮件标题
	 * @param contents
	 *            邮件内容，其中的{rdName}会被替换为读者姓名
	 * @param serverPath
	 *            服务器上附件文件的绝对路径
	 * @return 用:分隔的字符串：读者总数:成功个数:失败个数:无邮件地址的读者个数
	 */
	public String sendMailGroup(String rdCount, String rdSql, String cc, String bcc, String subject, String contents,
			String serverPath) {
		// Here the connection serves only the reader query and is closed in the finally block.
		// rdCount is passed through into the result unchanged rather than computed.
		Connection con = null;
		int sendSuccess = 0, sendFail = 0, noEmail = 0;// 邮件成功、失败、无邮件
		String rsMsg = "";
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			boolean isServerFile = false;
			// The attachment is used only when serverPath names an existing regular file. A
			// missing or directory path silently sends the mail without an attachment.
			if (null != serverPath && serverPath.length() != 0) {
				File serverFile = new File(serverPath);
				if (serverFile.isFile()) {
					isServerFile = true;
				}
			}
			////// 取读者邮件地址开始//////////
			String rdStr = DbUtil.sqlSELECT(con, rdSql);
			// 有[[分割的，是逐一读者发送的邮件
			StringTokenizer st = new StringTokenizer(rdStr, "[[");
			int mCount = st.countTokens();
			String[] rdArray = new String[mCount];
			int k = 0;
			while (st.hasMoreTokens()) {
				rdArray[k] = st.nextToken();
				k++;
			}
			//////// 取读者邮件地址结束////////
			for (int i = 0; i < rdArray.length; i++) {
				if (rdArray[i] == null)
					continue;
				// 拆分为读者号、姓名、邮件地址等字段
				String[] infoArray = rdArray[i].split("\\]\\]");
				if (infoArray.length > 2) {
					String rdid = infoArray[0].trim();
					String rdName = infoArray[1];
					String rdEmail = infoArray[2];
					if (rdEmail != null && !rdEmail.trim().equals("")) {
						try {
							SendMail sm = new SendMail(smtp, email, passwd);
							// Only {rdName} is substituted; any other placeholder in contents
							// reaches the reader unchanged.
							String mailContent = contents.replaceAll("\\{rdName\\}", rdName);
							String returnMsg = "";
							if (isServerFile) {
								returnMsg = sm.send(email, rdEmail, cc, bcc, subject, mailContent, serverPath);
							} else {
								returnMsg = sm.send(email, rdEmail, cc, bcc, subject, mailContent);
							}
							if (returnMsg.equals("OK"))
								sendSuccess++;
							else
								sendFail++;
						} catch (Exception e) {
							e.printStackTrace();
							sendFail++;
							continue;
						}
					} else {
						noEmail++;
						continue;
					}
				} else {
					noEmail++;
					continue;
				}
			}
			//////////////// 发邮件结束////////////////
		} catch (Exception e) {
			e.printStackTrace();
			return "邮件全部发送失败，原因：" + e.toString();
		} finally {
			try {// 关连接
				if (con != null && !con.isClosed())
					con.close();
			} catch (Exception e) {
			}
		}
		// The result is a colon-separated string of count, successes, failures and readers without
		// email, for example "10:7:2:1".
		rsMsg = rdCount + ":" + sendSuccess + ":" + sendFail + ":" + noEmail;
		return rsMsg;
	}

	/**
	 * 给读者逐个发送邮件，每封之间按配置的秒数间隔
	 * 
	 * @param rdSql
	 *            取出读者信息及邮件地址的SQL语句
	 * @param cc
	 *            抄送地址
	 * @param subject
	 *            邮件标题
	 * @param contents
	 *            邮件内容模板，其中的读者变量会被替换
	 * @param serverPath
	 *            服务器上附件文件的绝对路径
	 * @return 用:分隔的字符串：读者总数:成功个数:失败个数:无邮件地址的读者个数，
	 *         有失败或无邮件地址的读者时再附上对应读者号
	 */
	public String sendMailBatch(String rdCount, String rdSql, String cc, String bcc, String subject, String contents,
			String serverPath) {
		Connection con = null;
		int sendSuccess = 0, sendFail = 0, noEmail = 0;// 邮件成功、失败、无邮件
		String noEmailStr = "";// 没有邮件地址的读者
		String failStr = "";// 发送失败的读者
		// One second is the default gap between mails and is also used when loading the
		// configuration throws. The configuration is loaded while con is still null, before any
		// pool connection is taken.
		int emailDelay = 1;
		try {
			LibraryConfig.loadConfig(con);
			emailDelay = LibraryConfig.getEmailDelaySecond();
		} catch (Exception e) {
			emailDelay = 1;
		}

		String rsMsg = "";
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			boolean isServerFile = false;
			if (null != serverPath && serverPath.length() != 0) {
				File serverFile = new File(serverPath);
				if (serverFile.isFile()) {
					isServerFile = true;
				}
			}
			////// 取读者邮件地址(含 姓名，地址等)开始//////////
			String rdStr = DbUtil.sqlSELECT(con, rdSql);
			// 有[[分割的，是逐一读者发送的邮件
			StringTokenizer st = new StringTokenizer(rdStr, "[[");
			int mCount = st.countTokens();
			String[] rdArray = new String[mCount];
			int k = 0;
			while (st.hasMoreTokens()) {
				rdArray[k] = st.nextToken();
				k++;
			}
			//////// 取读者信息结束////////
			String rdpasswd = "";
			String rdEmail = "";
			String rdid = "";// 读者号
			String rdname = "";
			String rdlib = "";
			String rdtype = "";
			String rdlibtype = "";
			String rdstartdate = "";
			String rdenddate = "";
			String rdcertify = "";
			for (int i = 0; i < rdArray.length; i++) {
				if (rdArray[i] == null)
					continue;
				// The row needs at least ten columns, in this order: rdid, name, password, library
				// code, reader type, library type, start date, end date, certificate type, email.
				String[] infoArray = rdArray[i].split("\\]\\]");
				if (infoArray.length > 9) {
					rdid = infoArray[0].trim();
					rdname = infoArray[1];
					rdpasswd = infoArray[2];
					rdlib = infoArray[3];// 读者所在馆代码
					rdtype = infoArray[4];// 读者类型
					rdlibtype = infoArray[5];// 读者馆类型
					rdstartdate = infoArray[6];// 开始时间
					rdenddate = infoArray[7];// 截止时间
					rdcertify = infoArray[8];// 证件类型
					rdEmail = infoArray[9].trim();
					if (rdEmail != null && !rdEmail.trim().equals("")) {
						try {// 替换模板变量后发送
							String mailContent = contents.replaceAll("\\{rdname\\}", rdname)
									.replaceAll("\\{rdid\\}", rdid).replaceAll("\\{rdpasswd\\}", rdpasswd)
									.replaceAll("\\{rdstartdate\\}", rdstartdate).replaceAll("\\{rdenddate\\}", rdenddate)
									.replaceAll("\\{rdcertify\\}", rdcertify);
							// The three lookup placeholders query the database only when the
							// template actually contains them, which saves up to three queries per
							// reader. {rdlibtype} is resolved from the same p_rctype table as
							// {rdtype}.
							if (mailContent.indexOf("{rdlib}") != -1) {
								String rdlibname = DbUtil
										.sqlSELECT(con, "select name from p_libcode where libcode='" + rdlib + "'");
								mailContent = mailContent.replaceAll("\\{rdlib\\}", rdlibname);
							}
							if (mailContent.indexOf("{rdtype}") != -1) {
								String rdtypename = DbUtil.sqlSELECT(con,
										"select descripe from p_rctype where readertype='" + rdtype + "'");
								mailContent = mailContent.replaceAll("\\{rdtype\\}", rdtypename);
							}
							if (mailContent.indexOf("{rdlibtype}") != -1) {
								String rdlibtypename = DbUtil.sqlSELECT(con,
										"select descripe from p_rctype where readertype='" + rdlibtype + "'");
								mailContent = mailContent.replaceAll("\\{rdlibtype\\}", rdlibtypename);
							}
							String returnMsg = "";
							if (isServerFile) {
								// Unlike the other methods, mails here go through SendMailJoe,
								// which takes the sender credentials per call and has no CC or
								// BCC. The cc and bcc parameters are therefore unused in this
								// method.
								SendMailJoe themail = new SendMailJoe(smtp);
								returnMsg = themail.send(email, passwd, rdEmail, subject, mailContent, serverPath);
							} else {
								SendMailJoe themail = new SendMailJoe(smtp);
								returnMsg = themail.send(email, passwd, rdEmail, subject, mailContent);
							}
							try {// 每封邮件之间的发送间隔
								// The pause follows every send that returns, whether or not it
								// succeeded, but is skipped when the send throws. For example, a
								// delay of 3 gives a 3000 ms wait between mails.
								Thread.sleep(emailDelay * 1000);
							} catch (Exception e) {
							}
							if (returnMsg.equals("OK"))
								sendSuccess++;
							else {
								sendFail++;
								// Failed and email-less reader numbers are gathered as
								// comma-terminated lists for both the console log and the returned
								// summary.
								failStr += rdid + ",";
							}
						} catch (Exception e) {
							e.printStackTrace();
							sendFail++;
							failStr += rdid + ",";
							continue;
						}
					} else {
						noEmail++;
						noEmailStr += rdid + ",";
						continue;
					}
				} else {
					noEmail++;
					noEmailStr += rdid + ",";
					continue;
				}
			}
			if (!failStr.equals("") || !noEmailStr.equals("")) {
				System.out.println("群发邮件失败信息\n没有邮件地址的读者："+noEmailStr+"\n发送失败的读者："+failStr);
			}
			//////////////// 发邮件结束////////////////
		} catch (Exception e) {
			e.printStackTrace();
			return "邮件全部发送失败，原因：" + e.toString();
		} finally {
			try {// 关连接
				if (con != null && !con.isClosed())
					con.close();
			} catch (Exception e) {
			}
		}
		// The base result has the same four-field form as sendMailGroup. When any reader failed or
		// lacked an email, the two id lists are appended after a further colon, separated by a
		// newline.
		rsMsg = rdCount + ":" + sendSuccess + ":" + sendFail + ":" + noEmail;
		if (!failStr.equals("") || !noEmailStr.equals("")) {
			rsMsg +=":没有邮件地址的读者："+noEmailStr+"\n发送失败的读者："+failStr;
		}

		return rsMsg;
	}

}
