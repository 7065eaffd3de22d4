/*
 * Builds the XML description of one copy, found by barcode, for the cluster center. The barcode
 * constructor fills the copy fields from holding. It takes the title from biblios and the name of
 * the orglib library from p_libcode. It then fills the borrower fields through loaned, reading
 * loan_work first and rdclusterloan only when no borrower was found. objectToXMLStr writes every
 * field, escaped through ReaderInfo.tag. The no-argument constructor leaves every field empty so a
 * caller can assign them directly.
 */
package com.selledor.clusterloan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 本馆图书的信息，发给集群中心：&lt;BOOKINFO&gt;&lt;BARCODE&gt;...&lt;/BOOKINFO&gt;。loaned_rdid 为借这本书的读者
 * （本馆借阅表或本馆读者的集群借阅表），图书不在本馆时 BARCODE 为空，loaned_rdid 仍可有值
 */
public class BookInfo {
	/**
	 * Every field starts as an empty string, and database values pass through ReaderInfo.str, so
	 * the constructors never leave a field null.
	 */
	public String barcode = "";
	public String bookrecno = "";
	public String title = "";
	public String callno = "";
	public String orglib = "";
	public String orglocal = "";
	public String curlib = "";
	public String curlocal = "";
	public String libname = "";
	public String cirtype = "";
	public String state = "";
	public String volinfo = "";
	public String singleprice = "";
	public String totalprice = "";
	public String attachment = "";
	public String loaned_rdid = "";
	public String loandate = "";
	public String returndate = "";

	public BookInfo() {
	}

	public BookInfo(Connection con, String strBarcode) {
		String sql = "select h.barcode,h.bookrecno,b.title,h.callno,h.orglib,h.orglocal,h.curlib,h.curlocal,p.name,h.cirtype,"
				+ "h.state,h.volinfo,h.singleprice,h.totalprice,h.attachment from holding h"
				+ " left join biblios b on b.bookrecno=h.bookrecno left join p_libcode p on p.libcode=h.orglib where h.barcode=?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, strBarcode == null ? "" : strBarcode);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// Columns are copied by position, so v[0] to v[14] must follow the select list
					// order; adding a column means changing the query, the array size and the
					// assignments together.
					String[] v = new String[15];
					for (int i = 0; i < v.length; i++) {
						v[i] = ReaderInfo.str(rs.getString(i + 1));
					}
					barcode = v[0]; bookrecno = v[1]; title = v[2]; callno = v[3]; orglib = v[4]; orglocal = v[5];
					curlib = v[6]; curlocal = v[7]; libname = v[8]; cirtype = v[9]; state = v[10]; volinfo = v[11];
					singleprice = v[12]; totalprice = v[13]; attachment = v[14];
				}
			}
			// These lookups run whether or not the holding query matched a row, and both dates
			// come back as YYYY-MM-DD text.
			loaned(con, "select rdid,to_char(loandate,'YYYY-MM-DD'),to_char(returndate,'YYYY-MM-DD') from loan_work where barcode=?", strBarcode);
			// rdclusterloan is read only when loan_work gave no borrower, so a loan_work row wins
			// if both tables hold the barcode; a row whose rdid is null or blank also counts as no
			// borrower.
			if (loaned_rdid.equals("")) {
				loaned(con, "select rdid,to_char(loandate,'YYYY-MM-DD'),to_char(returndate,'YYYY-MM-DD') from rdclusterloan where barcode=?", strBarcode);
			}
		} catch (SQLException e) {
			// An SQLException from any of the three queries is only printed; fields already set
			// keep their values, and a failure in the holding query skips both loan lookups.
			System.out.println("BookInfo " + strBarcode + ": " + e);
		}
	}

	/**
	 * Copies rdid and the two dates from the first row read; with no row the three fields keep
	 * their previous values, and errors go back to the constructor.
	 */
	private void loaned(Connection con, String sql, String strBarcode) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, strBarcode);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					loaned_rdid = ReaderInfo.str(rs.getString(1));
					loandate = ReaderInfo.str(rs.getString(2));
					returndate = ReaderInfo.str(rs.getString(3));
				}
			}
		}
	}

	public String objectToXMLStr() {
		return "<BOOKINFO>" + ReaderInfo.tag("BARCODE", barcode) + ReaderInfo.tag("BOOKRECNO", bookrecno)
				+ ReaderInfo.tag("TITLE", title) + ReaderInfo.tag("CALLNO", callno) + ReaderInfo.tag("ORGLIB", orglib)
				+ ReaderInfo.tag("ORGLOCAL", orglocal) + ReaderInfo.tag("CURLIB", curlib) + ReaderInfo.tag("CURLOCAL", curlocal)
				+ ReaderInfo.tag("LIBRARYNAME", libname) + ReaderInfo.tag("CIRTYPE", cirtype) + ReaderInfo.tag("STATE", state)
				+ ReaderInfo.tag("VOLINFO", volinfo) + ReaderInfo.tag("SINGLEPRICE", singleprice)
				+ ReaderInfo.tag("TOTALPRICE", totalprice) + ReaderInfo.tag("ATTACHMENT", attachment)
				+ ReaderInfo.tag("LOANED_RDID", loaned_rdid) + ReaderInfo.tag("LOANDATE", loandate)
				+ ReaderInfo.tag("RETURNDATE", returndate) + "</BOOKINFO>";
	}
}
