/*
 * Loads barcode rewriting rules from the p_barstru table into two ordered lists: book rules (sign
 * 1) and reader rules (sign 2). It uses them to turn a scanned barcode into its stored form. init
 * must run first; until then both lists are empty and translation returns the input unchanged.
 * List order decides which rule wins, because translateBar applies the first rule whose total
 * length and prefix match. The two public translate methods share that logic and differ only in
 * the list they pass.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * BarStru holds one p_barstru row; its fields are package-visible and read directly by
 * translateBar.
 */
public final class BarcodeUtil {	class BarStru {
		int sign; // 读者条码 = 2，图书条码 = 1
		/**
		 * Exact barcode length this rule applies to; translateBar skips the rule for any other
		 * length.
		 */
		int totallen;
		/**
		 * Characters the barcode must start with, where '*' accepts any character; translateBar
		 * strips it when non-empty and calls length() on it, so it must not be null.
		 */
		String prefix;
		int vallen;
		/**
		 * When 1, the last character is removed after the prefix is stripped; any other value
		 * keeps it.
		 */
		int checkcode;
		String barmemo; // 说明
		/**
		 * Prepended after the prefix and check character are removed; its length is read, so it
		 * must not be null.
		 */
		String addbefore;
		String libcode; // 图书馆编号
		int transformletter; // 1：大写； 0：不变； -1：小写
	};

	/**
	 * Reader rules in lookup order; replaced by a fresh Vector on each init call.
	 */
	Vector rdrBarStru = null;
	Vector bookBarStru = null;

	public BarcodeUtil() {
		// Starting with empty lists (capacity 10, growing by 5) makes translation before init
		// return barcodes unchanged instead of failing.
		rdrBarStru = new Vector(10, 5);
		bookBarStru = new Vector(10, 5);
	};

	/**
	 * Reloads both lists for the given library and returns false if any query fails; libcode must
	 * not be null. For a specific library, its own rows come before the shared '999' rows, so
	 * local rules win. For '999', the '999' rows come before every other library's rows. On
	 * failure the lists keep the rows read before the error.
	 */
	public boolean init(Connection con, String libcode) {
		rdrBarStru = new Vector(10, 5);
		bookBarStru = new Vector(10, 5);

		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet res = null;
		try {
			// One Statement serves the fixed queries, while the library-specific queries use a
			// PreparedStatement so libcode is bound as a parameter.
			stmt = con.createStatement();

			// choose the table p_barstru
			if (libcode.equals("999")) {
				// bookBarStru
				res = stmt.executeQuery("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 1 and libcode='999'");
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					bookBarStru.add(bs);
				};
				res.close();

				// Rows of every other library follow, so they are reached only when no '999' rule
				// of the same length and prefix matched.
				res = stmt.executeQuery("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 1 and libcode!='999'");
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					bookBarStru.add(bs);
				};
				res.close();
			} else {
				// 当前图书馆
				pstmt = con.prepareStatement("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 1 and libcode=?");
				pstmt.setString(1, libcode);
				res = pstmt.executeQuery();
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					bookBarStru.add(bs);
				};
				res.close();
				// pstmt is closed here because it is reassigned for the reader query below, and
				// the finally block closes only the last one.
				pstmt.close();

				// 公共设置
				res = stmt.executeQuery("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 1 and libcode='999'");
				// Shared '999' rows are appended after the local ones as a fallback.
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					bookBarStru.add(bs);
				};
				res.close();
			}

			// choose the table p_barstru
			if (libcode.equals("999")) {
				// rdrBarStru
				res = stmt.executeQuery("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 2 and libcode='999'");
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					rdrBarStru.add(bs);
				};
				res.close();

				res = stmt.executeQuery("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 2 and libcode!='999'");
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					rdrBarStru.add(bs);
				};
			} else {
				// 当前图书馆
				pstmt = con.prepareStatement("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 2 and libcode=?");
				pstmt.setString(1, libcode);
				res = pstmt.executeQuery();
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					rdrBarStru.add(bs);
				};
				res.close();
				pstmt.close();

				// 公共设置
				res = stmt.executeQuery("SELECT sign,totallen,prefix,vallen,checkcode,barmemo,addbefore,libcode,transformletter  FROM p_barstru WHERE sign = 2 and libcode='999'");
				while (res.next()) {
					BarStru bs = new BarStru();
					bs.sign = res.getInt("sign");
					bs.totallen = res.getInt("totallen");
					bs.prefix = getUtil.getString(res, "prefix");
					bs.vallen = res.getInt("vallen");
					bs.checkcode = res.getInt("checkcode");
					bs.barmemo = getUtil.getString(res, "barmemo");
					bs.addbefore = getUtil.getString(res, "addbefore");
					bs.libcode = getUtil.getString(res, "libcode");
					bs.transformletter = getUtil.getInt(res, "transformletter");

					rdrBarStru.add(bs);
				};
			}

		} catch (SQLException e) {
			// Returning false here still runs the finally block, so open resources are closed.
			e.printStackTrace();
			return false;
		} finally {
			// Closes whatever result set and statements remain; a failure while closing is only
			// printed and does not change the return value.
			try {
				if (res != null)
					res.close();
				if (pstmt != null)
					pstmt.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Returns true when barno begins with prefix position by position, with '*' accepting any
	 * character. For example, prefix "A*" matches "AX123" but not "BX123". A null prefix matches
	 * everything.
	 */
	private boolean matchPrefix(String barno, String prefix) {
		if (prefix == null) return true;
		if (prefix.length() < 0)
			return true;

		// Keeps charAt below from running past the end of barno.
		if (barno.length() < prefix.length())
			return false;

		// '*' in the prefix matches any character
		int len = prefix.length();
		for (int i = 0; i < len; i++) {
			char b = barno.charAt(i);
			char f = prefix.charAt(i);

			if (f != '*' && f != b)
				return false;
		}
		return true;
	}

	/**
	 * Applies the first rule in vt whose totallen equals the barcode length and whose prefix
	 * matches. If none applies, the barcode is returned unchanged, and null stays null. Example: a
	 * rule with totallen 10, prefix "A*", checkcode 1, addbefore "B" and transformletter 1 takes
	 * "AX12345678". Stripping the prefix gives "12345678", dropping the last character gives
	 * "1234567", and prepending gives "B1234567", which is then upper-cased.
	 */
	private String translateBar(Vector vt, String barno) throws Exception {
		if (barno == null)
			return null;
		String stmp = barno;
		int len = stmp.length();
		for (int l = 0; l < vt.size(); l++) {
			BarStru bs = (BarStru) vt.get(l);
			// A rule of the right length but a wrong prefix is skipped too, so later rules of the
			// same length still get a chance.
			if(len==bs.totallen){
				int prefixlen = bs.prefix.length();
				if(prefixlen>0){
					if(stmp.length()<prefixlen){
						continue;
					}else if(!matchPrefix(stmp,bs.prefix)){
						continue;
					}
					stmp = stmp.substring(prefixlen, stmp.length());
				}
				
				// drop the trailing check digit
				if(bs.checkcode==1){
					// At least one character must remain after the prefix; an empty remainder
					// makes substring throw.
					stmp = stmp.substring(0, stmp.length()-1);
				}

				if (bs.addbefore.length() > 0)
					stmp = bs.addbefore + stmp;

				// transformletter 0, or any value other than 1 and -1, leaves case unchanged.
				if (bs.transformletter == 1)
					stmp = stmp.toUpperCase();
				else if (bs.transformletter == -1)
					stmp = stmp.toLowerCase();

				// Stopping here means a later rule never rewrites an already translated value.
				break;
			}
		}
		return stmp;
	}

	public String translateBookbar(String barno) throws Exception {
		// Uses the book rules, loaded with sign 1.
		return translateBar(bookBarStru, barno);
	}

	public String translateReaderbar(String barno) throws Exception {
		// Uses the reader rules, loaded with sign 2.
		return translateBar(rdrBarStru, barno);
	}
}
