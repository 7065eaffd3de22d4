package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class circUtil {

	private static String getLoanNumSign(Connection con, String barcode)
			throws SQLException {
		PreparedStatement s = con
				.prepareStatement("select loannumsign from p_bctype where cirtype=(select cirtype from holding where barcode=?)");
		try {
			s.setString(1, barcode);
			ResultSet rs = s.executeQuery();
			try {
				return rs.next() ? rs.getString(1) : "";
			} finally {
				rs.close();
			}
		} finally {
			s.close();
		}
	}

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public boolean isCountByKind(Connection con, String barcode) {
		boolean isCountByKind = false;
		try {
			String loannumsign = getLoanNumSign(con, barcode);
			if (loannumsign.equals("1")) {
				isCountByKind = true;
			}
		} catch (Exception e) {
		}
		return (isCountByKind);
	}

	public boolean isCirTypeNotCount(Connection con, String barcode) {
		boolean isNotCount = false;
		try {
			String loannumsign = getLoanNumSign(con, barcode);
			if (loannumsign.equals("2")) {
				isNotCount = true;
			}
		} catch (Exception e) {
		}
		return (isNotCount);
	}

	boolean isBookLoanable(Connection con, String bookbarno) {
		String[] strState = getAllHoldStateType(con);
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT barcode,state  FROM holding WHERE barcode =?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);
			res = s.executeQuery();
			if (res.next()) {
				int state = getUtil.getInt(res, "state");
				if ((state != 2) && (state != 9) && (state != 10)) {
					addMsg("202", "图书条码号[" + bookbarno + "]状态为: ["
							+ strState[state] + "].不能外借!");
					ret = false;
				}
			} else {
				addMsg("201", "图书条码号[" + bookbarno + "]没有找到!");
				ret = false;
			}
			if (ret) {
				// the copy is on the shelf; make sure no reader holds it on loan
				res.close();
				s.close();
				sql = "select rdid from loan_work where barcode=?";
				s = con.prepareStatement(sql);
				s.setString(1, bookbarno);
				res = s.executeQuery();
				if (res.next()) {
					String loanRdid = getUtil.getString(res, "rdid");
					addMsg("202", "图书条码号[" + bookbarno + "] 被读者[" + loanRdid
							+ "]借出.不能外借!");
					ret = false;
				}
			}
		} catch (SQLException sqe) {
			addMsg("109", "查询失败,因为 : " + sqe.toString());
			ret = false;
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
		return (ret);
	}

	public String processBookByKindFirst(Connection con, String rdbarno,
			String bookbarno, int type) {
		String xmlString = null;
		String reader = getReaderInfo(con, rdbarno);
		String book = getBookInfo(con, bookbarno);
		String loanlist = getLoanList(con, rdbarno);
		if (type == 1) {
			if (isReaderLoanable1(con, rdbarno)) {
				if (isBookLoanable(con, bookbarno)) {
					if (canLoan(con, rdbarno, bookbarno) == null) {
						xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader,
								book, loanlist, "barcode", 1, 0);
					} else {
						if (getThisKindOfInLibBookList(con, bookbarno) == null) {
							xmlString = wrapReturn(0, wrapMsg(con, rdbarno),
									reader, book, loanlist, "barcode", 1, 0);
						} else {
							xmlString = wrapReturn(0, wrapMsg(con, rdbarno),
									reader, book, loanlist, "barcode", 1, 0);
							if (xmlString.indexOf("</RETURN>") != -1) {
								xmlString = xmlString.replace(
										"</RETURN>",
										getThisKindOfInLibBookList(con,
												bookbarno)
												+ "\n<PREVIOUS>"
												+ bookbarno
												+ "</PREVIOUS></RETURN>");
							}
						}
					}
				} else {
					xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader,
							book, loanlist, "barcode", 1, 0);
				}
			} else {
				xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader, book,
						loanlist, "rdid", 1, 0);
			}
		} else if (type == 2) {
			if (isBookReturnable(con, bookbarno)) {
				String sql = "select barcode from loan_work where rdid='"
						+ quoteLiteral(rdbarno)
						+ "' and barcode in"
						+ "(select barcode from holding where bookrecno="
						+ "(select bookrecno from holding where barcode='"
						+ quoteLiteral(bookbarno) + "'))";
				try {
					String strRet = DbUtil.sqlSELECT(con, sql);
					if (strRet.equals("-1") || strRet.equals("")) {
						addMsg("201", "该种图书没有图书条码号为[" + bookbarno
								+ "]的外借记录!");
					}
					xmlString = wrapReturn(0, wrapMsg(con, rdbarno), reader,
							book, loanlist, "barcode", 2, 0);
					if (xmlString.indexOf("</RETURN>") != -1) {
						xmlString = xmlString
								.replace(
										"</RETURN>",
										"<THISKIDNOFLOANINGBOOKBARNOS>[[ "
												+ strRet
												+ " [[</THISKIDNOFLOANINGBOOKBARNOS>\n<PREVIOUS>"
												+ bookbarno + "</PREVIOUS></RETURN>");
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				xmlString = wrapReturn(1, wrapMsg(con, rdbarno), reader, book,
						loanlist, "barcode", 2, 0);
			}
		}
		return (xmlString);
	}

	// Lists the loanable copies of the same title, library, location and
	// circulation type as the given copy; null when there are none.
	private String getThisKindOfInLibBookList(Connection con,
			String bookbarno) {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<THISKIDNOFINLIBBOOKLIST>");
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT h.bookrecno, h.barcode, h.orglib, h.orglocal, h.cirtype, h.volinfo, h.singleprice, h.totalprice, h.callno FROM holding h,holding h1 WHERE  h.orglib=h1.orglib and h.orglocal=h1.orglocal and h.cirtype=h1.cirtype and h.bookrecno=h1.bookrecno and (h.state=2 or h.state=9 or h.state=10) and h1.barcode=?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);
			rs = s.executeQuery();
			boolean isFirstRow = true;
			String orglib = "";
			String orglocal = "";
			String cirtype = "";
			String title = "";
			if (rs.next()) {
				do {
					if (isFirstRow) {
						title = DbUtil.sqlSELECT(con,
								"select title from biblios where bookrecno="
										+ getUtil.getString(rs, "bookrecno"));
						orglib = getLibraryName(con,
								getUtil.getString(rs, "orglib"));
						orglocal = getUtil.getString(rs, "orglocal");
						cirtype = getUtil.getString(rs, "cirtype");
						isFirstRow = false;
					}
					retStr.append("<ROW>").append("<BARCODE>")
							.append(getUtil.getString(rs, "barcode"))
							.append("</BARCODE>").append("<TITLE>")
							.append(htmlString(title)).append("</TITLE>")
							.append("<LIBRARYNAME>").append(orglib)
							.append("</LIBRARYNAME>").append("<ORGLOCAL>")
							.append(orglocal).append("</ORGLOCAL>")
							.append("<CIRTYPE>").append(cirtype)
							.append("</CIRTYPE>").append("<VOLINFO>")
							.append(htmlString(getUtil.getString(rs, "volinfo")))
							.append("</VOLINFO>").append("<CALLNO>")
							.append(htmlString(getUtil.getString(rs, "callno")))
							.append("</CALLNO>").append("<PRICE>")
							.append(String.valueOf(getUtil.getDouble(rs,
									"singleprice")))
							.append("/")
							.append(String.valueOf(getUtil.getDouble(rs,
									"totalprice"))).append("</PRICE>")
							.append("</ROW>");
				}while (rs.next());
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
		retStr.append("</THISKIDNOFINLIBBOOKLIST>");
		return (retStr.toString());
	}

	public boolean isLoanedByThisKindOfBook(Connection con, String rdid,
			String barcode, String orglib, String orglocal, String cirtype) {
		String sql = "select count(*) from holding where barcode=?"
				+ " and bookrecno in"
				+ "(select distinct bookrecno from holding where barcode in(select barcode from loan_work where rdid=?"
				+ ") and orglib=? and orglocal=?"
				+ " and cirtype=?)";
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			s.setString(2, rdid);
			s.setString(3, orglib);
			s.setString(4, orglocal);
			s.setString(5, cirtype);
			rs = s.executeQuery();
			if (rs.next() && rs.getInt(1) > 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
