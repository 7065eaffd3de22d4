/*
 * Loads one reader by rdid and renders the result as XML for the cluster center. The constructor
 * reads the reader row with the library name, the count of current loans in loan_work and
 * rdclusterloan, and the sum of unpaid fees. The static helpers str and tag are shared with
 * BookInfo for null-to-empty trimming and escaped element output.
 */
package com.selledor.clusterloan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 本馆读者的信息，发给集群中心：&lt;RETURN&gt;&lt;RDID&gt;...&lt;/RETURN&gt;；读者不存在时 RDID 为空
 */
public class ReaderInfo {
	public String rdid = "";
	public String rdname = "";
	public String rdlib = "";
	public String libname = "";
	public String rdtype = "";
	public String rdcfstate = "";
	public String rdstartdate = "";
	public String rdenddate = "";
	public String rdglobal = "";
	public int loanednum = 0;
	public double money = 0;

	public ReaderInfo() {
	}

	public ReaderInfo(Connection con, String strRdid) {
		String sql = "select r.rdid,r.rdname,r.rdlib,p.name,r.rdtype,r.rdcfstate,to_char(r.rdstartdate,'YYYY-MM-DD'),"
				+ "to_char(r.rdenddate,'YYYY-MM-DD'),r.rdglobal,"
				+ "(select count(*) from loan_work where rdid=r.rdid)+(select count(*) from rdclusterloan where rdid=r.rdid),"
				+ "(select nvl(sum(fee),0) from cir_fin where rdid=r.rdid and paysign=0)"
				+ " from reader r left join p_libcode p on p.libcode=r.rdlib where r.rdid=?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, strRdid == null ? "" : strRdid);
			try (ResultSet rs = ps.executeQuery()) {
				// With no matching row all fields keep their defaults: empty text, 0 loans and 0.0
				// money.
				if (rs.next()) {
					rdid = str(rs.getString(1));
					rdname = str(rs.getString(2));
					rdlib = str(rs.getString(3));
					libname = str(rs.getString(4));
					rdtype = str(rs.getString(5));
					rdcfstate = str(rs.getString(6));
					rdstartdate = str(rs.getString(7));
					rdenddate = str(rs.getString(8));
					rdglobal = str(rs.getString(9));
					// Column 10 adds both loan counts, so 2 local loans and 1 cluster loan give 3.
					// Column 11 sums the fee rows with paysign=0, and nvl makes a reader with none
					// read 0.
					loanednum = rs.getInt(10);
					money = rs.getDouble(11);
				}
			}
		} catch (SQLException e) {
			System.out.println("ReaderInfo " + strRdid + ": " + e);
		}
	}

	static String str(String s) {
		return s == null ? "" : s.trim();
	}

	static String tag(String name, Object value) {
		// & is replaced first so the &lt; and &gt; inserted afterwards are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c". Numbers go through String.valueOf, so money 12.5 is
		// written as 12.5 and zero as 0.0.
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	public String objectToXMLStr() {
		return "<RETURN>" + tag("RDID", rdid) + tag("RDNAME", rdname) + tag("RDLIB", rdlib) + tag("LIBRARYNAME", libname)
				+ tag("RDTYPE", rdtype) + tag("RDCFSTATE", rdcfstate) + tag("RDSTARTDATE", rdstartdate)
				+ tag("RDENDDATE", rdenddate) + tag("RDGLOBAL", rdglobal) + tag("LOANEDNUM", loanednum)
				+ tag("MONEY", money) + "</RETURN>";
	}
}
