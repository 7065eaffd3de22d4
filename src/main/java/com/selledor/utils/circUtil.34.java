package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class circUtil {
	public UserSession us;
	private String loan_time;
	private String return_time;
	Vector vMsg; // 信息串

	String sLibCode = "";
	String sRegMan = ""; // 记录最近流通操作员号

	public String cancel(Connection con, String rdid, String barcode, String curfun) {
		String sql = ""; // sql 语句
		sql += " UPDATE cir_fin SET paysign = 2  , regtime = SYSDATE , regman = '" + us.getLoginID() + "' WHERE rdid='" + String.valueOf(rdid).replace("'", "''") + "' and paysign = 0 AND regman='" + sRegMan + "' and"
				+ " regtime = (SELECT MAX(regtime) FROM cir_fin WHERE rdid='" + String.valueOf(rdid).replace("'", "''") + "' and regman='" + sRegMan + "')";

		Statement s = null;
		ResultSet res = null;
		try {
			// 为将被取消的每条费用记录写日志
			String tmpsql = "SELECT rdid,feetype,fee,barcode FROM CIR_FIN  WHERE rdid='" + String.valueOf(rdid).replace("'", "''") + "' and paysign = 0 AND regman='" + sRegMan + "' AND "
					+ " regtime = (SELECT MAX(regtime) FROM cir_fin WHERE rdid = '" + String.valueOf(rdid).replace("'", "''") + "' and regman='" + sRegMan + "')";
			s = con.createStatement();
			res = s.executeQuery(tmpsql);

			while (res.next()) {
				String bar = getUtil.getString(res, "barcode");
				String feetype = getUtil.getString(res, "feetype");
				double fee = getUtil.getDouble(res, "fee");
				String logtype = "";
				if (feetype.equals("107")) {
					logtype = "30043";
				} else if (feetype.equals("201")) {
					logtype = "30040";
				} else if (feetype.equals("202")) {
					logtype = "30041";
				} else if (feetype.equals("203")) {
					logtype = "30042";
				} else if (feetype.equals("206")) {
					logtype = "30046";
				}

				else {
					logtype = "30044"; // 取消罚款
				}
				us.log(con, logtype, 0, rdid, bar, String.valueOf(fee));
			}

			s.executeUpdate(sql);
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));

		} catch (SQLException sqe) {
			return sqe.toString();
		} catch (Exception e) {
			return e.toString();
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return finMsg(con, rdid, barcode, curfun, 0);
	}

	private String finMsg(Connection con, String rdid, String barcode, String curfun, int pay) {
		vMsg.clear();
		String message = "";
		String bookinfo = "";
		String sFocus = "barcode";
		int suc = 0;

		if (curfun.equals("1") && !isReaderLoanable1(con, rdid)) { // 借书功能下读者不可借时，焦点回到证号
			sFocus = "rdid";
			suc = 1;
		}

		message = wrapMsg(con, rdid); // 如果不可以借，返回提示信息
		String reader = getReaderInfo(con, rdid);

		if (barcode != null && barcode.length() > 0) {
			bookinfo = getBookInfo(con, barcode);
		}

		String loanlist = getLoanList(con, rdid);
		int cf = Integer.parseInt(curfun);
		String retStr = wrapReturn(suc, message, reader, bookinfo, loanlist, sFocus, cf, pay);

		return retStr;
	}

	private String finMsg(Connection con, String rdid, String barcode, String curfun, int pay, Vector vMsg) {
		String message = "";
		String bookinfo = "";
		String sFocus = "barcode";
		int suc = 0;

		if (curfun.equals("1") && !isReaderLoanable1(con, rdid)) { // 借书功能下读者不可借时，焦点回到证号
			sFocus = "rdid";
			suc = 1;
		}

		message = wrapMsg(con, rdid); // 如果不可以借，返回提示信息
		String reader = getReaderInfo(con, rdid);

		if (barcode != null && barcode.length() > 0) {
			bookinfo = getBookInfo(con, barcode);
		}

		String loanlist = getLoanList(con, rdid);
		int cf = Integer.parseInt(curfun);
		String retStr = wrapReturn(suc, message, reader, bookinfo, loanlist, sFocus, cf, pay);

		return retStr;
	}

	public String getLoanBookAttachment(Connection con, String rdbarno, String bookbarno) {
		String xmlString = "";

		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, "", reader, book, "", "barcode", 1, 0);

		return xmlString;
	}

	// 判断借书时是否需要附件借出
	public boolean needAttachmentLoan(Connection con, String rdbarno, String bookbarno) {

		if (bookbarno.length() == 0) {
			return false;
		}
		String retString = null;
		String sql = "SELECT attachment FROM p_libcode WHERE libcode = '" + this.sLibCode + "'";

		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || !retString.equals("1")) {
			return false;
		}

		// 判断题名记录是否有附件
		sql = "SELECT b.attachment " + " FROM biblios b , holding h " + " WHERE b.bookrecno = h.bookrecno AND h.barcode = '" + bookbarno.replace("'", "''")
				+ "' and h.isattachmentlost =0";
		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || retString.equals("-1") || retString.equals(" ") || retString.trim().length() <= 0) {
			return false;
		}

		// 判断是否可以借阅
		if (!isBookLoanable(con, bookbarno))
			return false;
		Timestamp time = canLoan(con, rdbarno, bookbarno);
		if (time == null)
			return false;

		return true;
	}

	// 判断是否包含附件
	public boolean hasAttachment(Connection con, String bookbarno) {

		String retString = null;
		if (bookbarno.length() == 0) {
			return false;
		}

		// 判断题名记录是否有附件
		String sql = "SELECT b.attachment " + " FROM biblios b , holding h " + " WHERE b.bookrecno = h.bookrecno AND h.barcode = '" + bookbarno.replace("'", "''") + "'";
		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || retString.equals("-1") || retString.equals(" ") || retString.trim().length() <= 0) {
			return false;
		}
		return true;

	}

	// 得到可还的附件信息
	public String getReturnBookAttachment(Connection con, String rdbarno, String bookbarno, int curfun) {
		String xmlString = "";

		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, "", reader, book, "", "barcode", curfun, 0);

		return xmlString;
	}

	// 得到带还书日期的附件信息
	public String getCloseReturnBookAttachment(Connection con, String rdbarno, String bookbarno, String returndate) {
		String xmlString = "";

		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, "", reader, book, "", "barcode", 6, 0, returndate);
		return xmlString;
	}

	// 判断还书时是否需要附件归还
	public boolean needAttachmentReturn(Connection con, String rdbarno, String bookbarno) {
		if (bookbarno.length() == 0) {
			return false;
		}

		// 判断是否可以还书
		if (!isBookReturnable(con, bookbarno))
			return false;

		String sql = "SELECT attachment FROM loan_work WHERE barcode = '" + bookbarno.replace("'", "''") + "'";
		String retString = null;

		try {
			retString = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
		}
		if (retString == null || retString.equals("0"))
			return false;
		return true;
	}

	// 得到可打印借阅信息
	public String getPrintInfo(Connection con, String rdbarno) {
		String reader = getReaderInfo(con, rdbarno);
		String loanlist = getLoanList(con, rdbarno);

		String xmlString = "<MSG>\n" + reader + loanlist + "</MSG>";

		return xmlString;
	}

	// 检测读者是否存在及密码是否正确
	public String checkReader(Connection con, String rdid, String passwd) {
		String msg = "";
		String sql = "";
		Statement s = null;
		ResultSet res = null;
		try {
			sql = "SELECT rdpasswd,rdcfstate,rdstartdate,rdenddate FROM reader where rdid ='" + String.valueOf(rdid).replace("'", "''") + "'";
			s = con.createStatement();
			res = s.executeQuery(sql);
			if (res.next()) {
				String rdpasswd = getUtil.getString(res, "rdpasswd");
				String rdcfstate = getUtil.getString(res, "rdcfstate");
				if (rdcfstate.equals("3"))
					msg = "登录失败，读者证已挂失";
				else if (rdcfstate.equals("4"))
					msg = "登录失败，读者证已暂停";
				else if (rdcfstate.equals("5"))
					msg = "登录失败，读者证已注销";
				else {
					// 检查密码是否正确
					if (passwd.equals(rdpasswd)) {
						Date d1 = res.getDate("rdstartdate");
						Date today = new Date();
						Date d2 = res.getDate("rdenddate");
						boolean ret = true; // 总的标志，如果为true，则检测通过，否者检测失败
						if (d1.after(today)) {
							msg = "登录失败，读者证尚未进入使用有效期范围";
							ret = false;
						}
						if (compareDay(today, d2) > 0) { // 判断已经过期
							msg = "登录失败，读者证已经过期";
							ret = false;
						}
						if (ret)
							msg = "0";
					} else
						msg = "登录失败，读者密码错误";
				}
			} else
				msg = "登录失败，读者证号输入错误";
		} catch (SQLException sqe) {
			msg = sqe.toString() + ":" + sql;
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		// 写入异步传输的xml
		String xmlString = "<MSG>\n" + msg + "\n</MSG>";

		return xmlString;
	}

	// 借阅清单
	public String getLoanlist(Connection con, String rdid) {
		String msg = getLoanList(con, rdid);
		// 写入异步传输的xml
		String xmlString = "<MSG>\n" + msg + "\n</MSG>";

		return xmlString;
	}

	// 特色服务借阅清单
	public String getSerLoanListMsg(Connection con, String rdid) {
		String serLoanListStr = getSerLoanList(con, rdid);
		String xmlString = "<MSG>\n" + serLoanListStr + "\n</MSG>";
		return xmlString;
	}

	// 预约单元
	String wrapResItem(String barcode, String title, String libname, String price, String loandate, String returndate, String orglocal, String cirtype, String volinfo) {
		String retStr = "<ROW><BARCODE>" + barcode + "</BARCODE>" + "<TITLE>" + htmlString(title) + "</TITLE>" + // 题名
				"<LIBRARYNAME>" + libname + "</LIBRARYNAME>" + // 图书所在馆
				"<PRICE>" + price + "</PRICE>" + "<RESDATE>" + loandate + "</RESDATE>" + "<DUEDATE>" + returndate + "</DUEDATE>" + "<ORGLOCAL>" + orglocal + "</ORGLOCAL>"
				+ "<CIRTYPE>" + cirtype + "</CIRTYPE>" + "<VOLINFO>" + htmlString(volinfo) + "</VOLINFO>" + "</ROW>";
		return retStr;
	}

	// 预约列表
	String wrapResList(String items) {
		String retStr = "<RESLIST>" + items + "</RESLIST>";
		return retStr;
	}

	// 取登记预约单元
	String getreslist1(Connection con, String rdbarno) {
		String retStr = "";
		Statement s = null;
		ResultSet res = null;
		try {
			String title = "";
			String libname = "";
			String resdate = "";
			String duetime = "";
			s = con.createStatement();
			String sql = "SELECT b.title , r.reslib , r.resdate , r.duetime " + " FROM biblios b , reservation r " + " WHERE r.rdid = '" + String.valueOf(rdbarno).replace("'", "''")
					+ "' and r.bookrecno = b.bookrecno and r.state = 1";

			res = s.executeQuery(sql);
			while (res.next()) {
				title = getUtil.getString(res, "title");
				libname = getUtil.getString(res, "reslib");
				libname = getLibraryName(con, libname);

				Timestamp ts = res.getTimestamp("resdate");
				resdate = ts.toString();
				ts = res.getTimestamp("duetime");
				if (ts != null)
					duetime = ts.toString();

				retStr += wrapResItem("", title, libname, "", resdate, duetime, "", "", "");
			}
		} catch (SQLException sqe) {
			retStr = "-1";

		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		retStr = wrapResList(retStr);
		return retStr;
	}

	// 取分馆预约单元
	String getreslist2(Connection con, String rdbarno) {
		String retStr = "";
		Statement s = null;
		ResultSet res = null;
		try {
			String barcode = "";
			String title = "";
			String libname = "";
			String resdate = "";
			String duetime = "";
			String orglocal = "";
			String cirtype = "";
			String volinfo = "";
			s = con.createStatement();
			String sql = "SELECT h.barcode , b.title , h.orglib, h.orglocal , h.cirtype ,  h.volinfo , h.SINGLEPRICE , h.totalprice , r.resdate , r.duetime "
					+ " FROM holding h , biblios b , reservation r " + " WHERE r.rdid = '" + String.valueOf(rdbarno).replace("'", "''")
					+ "' and r.barcode = h.barcode and h.bookrecno = b.bookrecno";

			res = s.executeQuery(sql);
			while (res.next()) {
				barcode = getUtil.getString(res, "barcode");
				title = getUtil.getString(res, "title");
				libname = getUtil.getString(res, "orglib");
				libname = getLibraryName(con, libname);
				orglocal = getUtil.getString(res, "orglocal");
				cirtype = getUtil.getString(res, "cirtype");
				volinfo = getUtil.getString(res, "volinfo");

				Timestamp ts = res.getTimestamp("resdate");
				resdate = ts.toString();
				ts = res.getTimestamp("duetime");
				if (ts != null)
					duetime = ts.toString();

				retStr += wrapResItem(barcode, title, libname, "", resdate, duetime, orglocal, cirtype, volinfo);
			}
		} catch (SQLException sqe) {
			retStr = "-1";

		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		retStr = wrapResList(retStr);
		return retStr;
	}

	// 预约清单
	public String getReslist(Connection con, String rdid) {

		String msg1 = getreslist1(con, rdid);
		String msg2 = getreslist2(con, rdid);
		// 写入异步传输的xml
		String xmlString = "<MSG>\n<REG>" + msg1 + "</REG>" + "\n<DIST>" + msg2 + "</DIST>" + "\n</MSG>";

		return xmlString;
	}

	// 罚款清单
	public String getFinlist(Connection con, String rdid) {

		double msg = getReaderMoney(con, rdid);
		msg = Math.abs(msg);
		String xmlString = "<MSG>\n";
		if (msg > 0) {
			xmlString += "您有欠款 ";
			xmlString += msg;
			xmlString += " 元";
		} else
			xmlString += "您没有欠款";

		xmlString += "\n</MSG>";
		return xmlString;
	}

	// 读者信息
	public String getReaderInfoSimple(Connection con, String rdid) {
		String xmlString = "<MSG>\n";
		String sql = "select r.rdcfstate,r.rdname,p.descripe as rdtype," + "to_char(r.rdstartdate,'YYYY-MM-DD') rdstartdate," + "to_char(r.rdenddate,'YYYY-MM-DD') rdenddate "
				+ "from reader r,p_rctype p " + "where trim(r.rdtype)=trim(p.readertype) and r.rdid='" + String.valueOf(rdid).replace("'", "''") + "'";

		try {
			String ret = DbUtil.sqlSELECT(con, sql);
			if (!ret.equals("-1")) {
				String[] array = ret.split("\\]\\]");
				String rdcfstate = array[0];
				String rdname = array[1];
				String rdtype = array[2];
				String rdstartdate = array[3];
				String rdenddate = array[4];
				xmlString += "读者姓名：" + rdname + ",";
				xmlString += "读者类型：" + rdtype + ",";
				xmlString += "读者证有效期：" + rdstartdate + " 至 " + rdenddate;
			}
		} catch (Exception e) {
		}

		xmlString += "\n</MSG>";
		return xmlString;
	}

	String getreturndate(Connection con, String bookbarno) {
		Timestamp ts = null;
		Statement s = null;
		ResultSet res = null;
		try {

			s = con.createStatement();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String sql = "SELECT loandate,returndate FROM loan_work  WHERE barcode = '" + String.valueOf(bookbarno).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				ts = res.getTimestamp("returndate");
				return_time = format.format(ts);

				loan_time = format.format(res.getTimestamp("loandate"));

			}
		} catch (SQLException sqe) {
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}

		String x = ts.toString();
		x = x.substring(0, x.indexOf(" "));
		return x;
	}

	// 续借一本书
	public String renewOne(Connection con, String barno) {
		WebRenewBook(con, barno, "telePhone");
		String msg = wrapMsg();
		String xmlString = "<MSG>\n" + msg + "\n</MSG>";
		return xmlString;
	}
}
