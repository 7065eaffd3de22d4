/*
 * Reads lookup tables through a caller-supplied JDBC Connection and flattens each table into one
 * string, either as colon-separated entries ending in semicolons or as XML-like row fragments.
 * Every query method opens its own statement, walks the result set appending one piece per row,
 * then closes the result set and the statement in a finally block, leaving the connection open for
 * the caller. The only shared state is sLibCode, set through setLibCode and read at call time by
 * the library-scoped queries, so it must be set before those calls; the value "999" selects all
 * rows. On a SQLException the message is printed and whatever text was built so far is returned.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class paraUtil {
	/**
	 * Starts as the empty string, which is not "999", so a scoped query called before setLibCode
	 * takes the filtered branch and binds that empty string.
	 */
	private String sLibCode = "";
	
	/**
	 * There is no null check here: a null code makes the later sLibCode.equals("999") calls throw
	 * NullPointerException.
	 */
	public void setLibCode(String lib){sLibCode = lib;}

	/**
	 * Concatenates every p_bindinfo row as typeno:typename; in the order the database returns
	 * them. With rows (1,A) and (2,B) the result is 1:A;2:B;, and with no rows it is the empty
	 * string.
	 */
	public String getBindPara(Connection con) {
		String ret = "";
		String sql = "select * from p_bindinfo";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String typeno = res.getString("typeno");
				String typename = res.getString("typename");
				ret = ret + typeno + ":" + typename + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			// The result set is closed before the statement that produced it; any exception raised
			// while closing is swallowed, so the method still returns its text.
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}

	/**
	 * Looks up biblios by a bound bookrecno and wraps three columns in tags. Only the first
	 * matching row is used; with no match the empty string is returned rather than empty tags.
	 */
	public String getBookInfo(Connection con, String bookrecno) {
		String ret = "";
		String sql =
				"select marcformat,booktype,classno from biblios "+
				"WHERE bookrecno = ?";

		String marcformat = "";
		// The 0 default never reaches the output, because the tags are built only inside the
		// branch where a row was found.
		int booktype = 0;
		String classno = "";

		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			s.setString(1, bookrecno);
			res = s.executeQuery();
			
			if (res.next()) {
				marcformat = getUtil.getString(res, "marcformat");
				booktype = getUtil.getInt(res, "booktype");
				classno = getUtil.getString(res, "classno");

				// For a row with marcformat M, booktype 3 and classno C the result is
				// <MARCFORMAT>M</MARCFORMAT><BOOKTYPE>3</BOOKTYPE><CLASSNO>C</CLASSNO>.
				ret = "<MARCFORMAT>" + marcformat + "</MARCFORMAT>"
						+ "<BOOKTYPE>" + booktype + "</BOOKTYPE>" + "<CLASSNO>"
						+ classno + "</CLASSNO>";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}
		return ret;
	}

	/**
	 * Same typeno:typename; format as getBindPara, read from p_booksource.
	 */
	public String getBookSourceList(Connection con) {
		String ret = "";
		String sql = "select * from p_booksource";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String typeno = res.getString("typeno");
				String typename = res.getString("typename");
				ret = ret + typeno + ":" + typename + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}

	/**
	 * Same typeno:typename; format as getBindPara, read from p_mediatype.
	 */
	public String getMediaType(Connection con) {
		String ret = "";
		String sql = "select * from p_mediatype";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String typeno = res.getString("typeno");
				String typename = res.getString("typename");
				ret = ret + typeno + ":" + typename + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}

	/**
	 * Returns p_local rows as <row><code>…</code><name>…</name></row> fragments with no enclosing
	 * element. getLocalList runs the same query and differs only in producing code:name; entries.
	 */
	public String getLocals(Connection con) {
		String ret = "";
		String sql = "";
		
		// The SQL choice and the later setString must take the same branch. The filtered text has
		// one placeholder, and executing it unbound fails with a SQLException, which leaves an
		// empty result.
		if (sLibCode.equals("999"))
			sql = "select * from p_local";
		else
			sql = "select * from p_local where libcode=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String libcode = res.getString("libcode");
				String code = res.getString("localcode");
				String name = res.getString("name");
				ret = ret + "<row><code>" + code + "</code><name>" + name
						+ "</name></row>";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}
	
	/**
	 * Same rows as getLocals, formatted as localcode:name; so that a library "12" with one
	 * location yields, for example, L1:Main;.
	 */
	public String getLocalList(Connection con) {
		String ret = "";
		String sql = "";
		
		if (sLibCode.equals("999"))
			sql = "select * from p_local";
		else
			sql = "select * from p_local where libcode=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String libcode = res.getString("libcode");
				String code = res.getString("localcode");
				String name = res.getString("name");
				ret = ret + code+":"+name+";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}
	
	public String getCirtypes(Connection con) {
		String ret = "";
		String sql = "";
		// Unlike p_local, a specific library here also receives the shared rows tagged '999'. For
		// sLibCode "12" the query returns the rows whose libcode is '999' or '12'.
		if (sLibCode.equals("999"))
			sql = "SELECT * from p_bctype"; 
		else
			sql = "SELECT * from p_bctype where libcode='999' or libcode=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String libcode = res.getString("libcode");
				String code = res.getString("cirtype");
				String name = res.getString("name");
				ret = ret + "<row><code>" + code + "</code><name>" + name
						+ "</name></row>";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}
	
	/**
	 * Same rows and library scoping as getCirtypes, emitted as cirtype:name; entries instead of
	 * row fragments.
	 */
	public String getCirtypeList(Connection con) {
		String ret = "";
		String sql = "";
		if (sLibCode.equals("999"))
			sql = "SELECT * from p_bctype"; 
		else
			sql = "SELECT * from p_bctype where libcode='999' or libcode=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String libcode = res.getString("libcode");
				String code = res.getString("cirtype");
				String name = res.getString("name");
				ret = ret + code+":"+name+";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}

	/**
	 * Each p_currency row becomes nativecur:currency:rate;, with rate read through getString
	 * rather than as a number. The table is not filtered by sLibCode.
	 */
	public String getCurrencyList(Connection con) {
		String ret = "";
		String sql = "SELECT * from p_currency";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String nativecur = res.getString("nativecur");
				String currency = res.getString("currency");
				String rate = res.getString("rate");
				ret = ret + nativecur + ":" + currency + ":" + rate + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}
		return ret;
	}

	/**
	 * Emits libcode:name:vendorno; per row, trimming each field and turning null columns into
	 * empty strings. A row ('999',' N ','V1') yields 999:N:V1;.
	 */
	public String getVendorList(Connection con) {
		String ret = "";
		String sql = "";
		if (sLibCode.equals("999"))
			sql = "SELECT vendorno,libcode,name FROM vendor"; 
		else
			sql = "SELECT vendorno,libcode,name FROM vendor WHERE LIBCODE='999' or LIBCODE=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String libcode = res.getString("libcode");
				if (libcode == null)
					libcode = "";
				String name = res.getString("name");
				if (name == null)
					name = "";
				String vendorno = res.getString("vendorno");
				if (vendorno == null)
					vendorno = "";
				ret = ret + libcode.trim() + ":" + name.trim() + ":"
						+ vendorno.trim() + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		// The CDATA wrapper is added after the finally block, so it also applies on the
		// SQLException path; an empty result comes back as <![CDATA[]]>.
		ret = "<![CDATA["+ret+"]]>";
		return ret;
	}

	/**
	 * Reads only p_batch rows with type=2. For a specific library, the parentheses around the OR
	 * keep the type filter applied to both libcode branches; without them, AND would bind tighter
	 * and every row for that library would match regardless of type.
	 */
	public String getBatchList(Connection con) {
		String ret = "";
		String sql = "";
		if (sLibCode.equals("999"))
			sql = "SELECT libcode,batchno FROM p_batch WHERE type=2"; 
		else
			sql = "SELECT libcode,batchno FROM p_batch WHERE type=2 and (LIBCODE='999' or LIBCODE=?)";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String batchno = res.getString("batchno").trim();
				String libcode  = res.getString("libcode").trim();
				ret = ret + libcode+":"+batchno+";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}
	
	/**
	 * Each entry is ordered source:budgetno:libcode;, with the library code last, whereas
	 * getBatchList puts it first. A reader of both lists cannot assume the same field positions.
	 */
	public String getBudgetList(Connection con) {
		String ret = "";
		String sql = "";
		if (sLibCode.equals("999"))
			sql = "SELECT libcode,budgetno,source FROM budget"; 
		else
			sql = "SELECT libcode,budgetno,source FROM budget WHERE LIBCODE='999' or LIBCODE=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String budgetno = res.getString("budgetno").trim();
				String libcode  = res.getString("libcode").trim();
				String source  = res.getString("source").trim();
				ret = ret +source+":"+ budgetno+":"+libcode+";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}
	
	/**
	 * Ignores sLibCode and lists every p_libcode row as
	 * <ROW><LIBCODE>…</LIBCODE><LIBNAME>…</LIBNAME></ROW> fragments. getLibcodeList is the scoped
	 * counterpart with colon output.
	 */
	public String getLibcodes(Connection con) {
		String ret = "";
		String sql = "";
		sql = "SELECT libcode,simplename FROM p_libcode";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String simplename = res.getString("simplename").trim();
				String libcode  = res.getString("libcode").trim();
				ret = ret +"<ROW><LIBCODE>"+libcode+"</LIBCODE><LIBNAME>"+simplename+"</LIBNAME></ROW>";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}
	
	/**
	 * Unlike the other scoped lists, the '999' rows are not added for a specific library. The
	 * result holds only that library's own entry, for example 12:Name;.
	 */
	public String getLibcodeList(Connection con) {
		String ret = "";
		String sql = "";
		if (sLibCode.equals("999"))
			sql = "SELECT libcode,simplename FROM p_libcode"; 
		else
			sql = "SELECT libcode,simplename FROM p_libcode WHERE LIBCODE=?";
		PreparedStatement s = null;
		ResultSet res = null;

		try {
			s = con.prepareStatement(sql);
			if (!sLibCode.equals("999"))
				s.setString(1, sLibCode);
			res = s.executeQuery();
			while (res.next()) {
				String simplename = res.getString("simplename").trim();
				String libcode  = res.getString("libcode").trim();
				ret = ret +libcode+":"+simplename+";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}

		return ret;
	}


	/**
	 * Returns the orderno of the first row in the named table whose bookrecno matches, or the
	 * empty string when the name is rejected, no row matches or the query fails.
	 */
	public String getOrderno(Connection con, String table, String bookrecno) {
		String orderno = "";
		// The table name is concatenated into the SQL text because a placeholder can bind only
		// values. Any name not shaped like an identifier returns early before a statement is
		// prepared: "orders" passes, while "orders x" fails on the space.
		if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_.$#]*"))
			return orderno;
		String ordernosql = "select orderno from "+table+" where bookrecno=?";
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			s = con.prepareStatement(ordernosql);
			s.setString(1, bookrecno);
			res = s.executeQuery();
			if (res.next())
				orderno = getUtil.getString(res, "orderno");
		} catch (SQLException sqe) {
			System.out.print(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}
		return orderno;
	}
	
	/**
	 * DESCRIPE is null-guarded and trimmed, while CYCLECODE and CYCLENUM are appended exactly as
	 * returned. A row (A, 1, " x ") yields A:1:x;.
	 */
	public String getCycleList(Connection con) {
		String ret = "";
		String sql = "SELECT * from p_cycle";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String cyclecode = res.getString("CYCLECODE");
				String cyclenum = res.getString("CYCLENUM");
				String descripe = res.getString("DESCRIPE");
				if (descripe==null)descripe="";
				descripe = descripe.trim();
				ret = ret + cyclecode + ":" + cyclenum + ":" + descripe + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}
		return ret;
	}
	
	/**
	 * Each p_sertype row becomes SERTYPE:SERDESC;, with neither field trimmed nor null-guarded.
	 * The table is read unfiltered by sLibCode.
	 */
	public String getSertypeList(Connection con) {
		String ret = "";
		String sql = "SELECT * from p_sertype";
		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			res = s.executeQuery(sql);
			while (res.next()) {
				String sertype = res.getString("SERTYPE");
				String serdesc = res.getString("SERDESC");
				ret = ret + sertype + ":" + serdesc + ";";
			}
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
				res = null;
				s = null;
			}
		}
		return ret;
	}


	public void main(String args[]) throws Exception {

	}

}
