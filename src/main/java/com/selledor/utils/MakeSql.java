/*
 * Builds a select over biblios or middles (alias z) from up to three column/value pairs, joined
 * with and. Each pair becomes one of four conditions: a subquery on an index table chosen by table
 * prefix and column, a holding subquery for hld. columns, an exact bookrecno match, or a direct
 * like on z. The two shorter overloads pass "0" for isbn10_13 and isFrontMatch.
 */
package com.selledor.utils;

/**
 * 书目查重/检索的SQL：biblios 或 middles（别名 z），按至多三个检索项（列名，可带别名前缀，
 * 如 b.title、hld.callno）走各自的索引表；没有检索值时返回空串
 */
public class MakeSql {

	/**
	 * Ends in a comma because the table-specific tail is appended after it.
	 */
	private static final String COLS = "z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,"
			+ "z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,";

	public String makeSql(String val1, String val2, String val3, String col1, String col2, String col3, int matchType,
			String table, String booktype, String marctype) {
		return makeSql(val1, val2, val3, col1, col2, col3, matchType, table, booktype, marctype, "0", "0");
	}

	public String makeSql(String val1, String val2, String val3, String col1, String col2, String col3, int matchType,
			String table, String booktype, String marctype, String isbn10_13) {
		return makeSql(val1, val2, val3, col1, col2, col3, matchType, table, booktype, marctype, isbn10_13, "0");
	}

	/**
	 * @param matchType 1：前方一致，其他：包含
	 * @param isbn10_13 "1"：ISBN按10位与13位两种形式查
	 * @param isFrontMatch "1"：前方一致
	 */
	public String makeSql(String val1, String val2, String val3, String col1, String col2, String col3, int matchType,
			String table, String booktype, String marctype, String isbn10_13, String isFrontMatch) {
		// Front match applies when either the int flag or the string flag asks for it.
		boolean front = matchType == 1 || "1".equals(isFrontMatch);
		String[] vals = { val1, val2, val3 };
		String[] cols = { col1, col2, col3 };
		// Index tables are prefixed mid_ for middles and bib_ otherwise, so title on biblios uses
		// bib_titidx.
		String pre = "middles".equalsIgnoreCase(table) ? "mid_" : "bib_";
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Pairs with a blank value or blank column are skipped and the rest still combine; if
			// only val2 is set, there is a single condition.
			if (vals[i] == null || vals[i].trim().equals("") || cols[i] == null || cols[i].trim().equals("")) {
				continue;
			}
			String cond = condition(cols[i].trim(), vals[i].trim(), pre, front, "1".equals(isbn10_13));
			if (where.length() > 0) {
				where.append(" and ");
			}
			where.append(cond);
		}
		// No usable pair yields an empty string instead of a select without a where clause.
		if (where.length() == 0) {
			return "";
		}
		String sql = "select " + COLS;
		// The middles column list has no FINISH column.
		if ("middles".equalsIgnoreCase(table)) {
			sql += "z.FREQUENCY,z.marcformat,z.booktype,z.shelfno,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z";
		} else {
			sql += "z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.shelfno,'【ＢＩＢＬＩＯＳ书目库】' as source from biblios z";
		}
		return sql + " where " + where;
	}

	private String condition(String col, String val, String pre, boolean front, boolean isbn10_13) {
		// The alias prefix is dropped and the name lowercased, so B.TITLE and title map the same
		// way; the original col is still used to detect hld.
		String key = col.indexOf('.') != -1 ? col.substring(col.indexOf('.') + 1) : col;
		key = key.toLowerCase();
		// Quotes are doubled and the value uppercased to compare against upper(...). O'Neil with a
		// contains match gives like '%O''NEIL%'.
		String v = val.replace("'", "''").toUpperCase();
		String like = front ? "like '" + v + "%'" : "like '%" + v + "%'";
		// The hld. check is case-sensitive; matching columns are searched through the holding
		// table.
		if (col.startsWith("hld.")) {
			return "z.bookrecno in (select hld.bookrecno from holding hld where  upper(hld." + key + ") " + like + ")";
		}
		if (key.equals("bookrecno")) {
			// Parsed as a long, so a non-numeric value throws NumberFormatException.
			return "z.bookrecno = " + Long.parseLong(val);
		}
		String idx = null;
		String idxCol = key;
		if (key.equals("title")) {
			idx = "titidx";
		} else if (key.equals("author")) {
			idx = "autidx";
		} else if (key.equals("isbn")) {
			idx = "isbnidx";
		} else if (key.equals("subject")) {
			idx = "subidx";
		} else if (key.equals("classno")) {
			idx = "claidx";
		} else if (key.equals("ctrlno") || key.equals("controlno")) {
			// Both ctrlno and controlno map to the ctrlno column of the index table.
			idx = "ctrlidx";
			idxCol = "ctrlno";
		} else if (key.equals("publisher")) {
			idx = "pubidx";
		} else if (key.equals("orderno")) {
			idx = "ordidx";
		} else if (key.equals("unionno")) {
			idx = "uniidx";
		} else if (key.equals("shelfno")) {
			idx = "shelfnoidx";
		}
		// Columns without an index table are matched directly on z.
		if (idx == null) {
			return "upper(z." + key + ") " + like;
		}
		String match = "upper(a." + idxCol + ") " + (idx.equals("isbnidx") ? like.replace("-", "") : like); // the index keeps ISBNs without hyphens
		// With isbn10_13, a hyphenless value of 10 or 13 characters also matches its other-length
		// form and that form's hyphenated version through the Isbn helpers. These extra terms test
		// a.isbn; other lengths keep the single match.
		if (idx.equals("isbnidx") && isbn10_13) {
			String isbn = trim_(v);
			String other = isbn.length() == 13 ? Isbn.change_ISBN13_to_ISBN10_trim(isbn)
					: isbn.length() == 10 ? Isbn.change_ISBN10_to_ISBN13_trim(isbn, "978") : null;
			if (other != null) {
				match = "(" + match + " or upper(a.isbn) like '" + isbn + "%' or upper(a.isbn) like '" + other.toUpperCase()
						+ "%' or upper(a.isbn) like '" + Isbn.getBookIsbn_(other).toUpperCase() + "%')";
			}
		}
		return "z.bookrecno in (select a.bookrecno from " + pre + idx + " a where " + match + ")";
	}

	/**
	 * ISBN加横梁
	 */
	public String add_con(String isbn, String booktype, String marcformat) {
		return Isbn.getIsbn_(isbn, marcformat, booktype);
	}

	public String change_ISBN13_to_ISBN10(String isbn13) {
		return Isbn.change_ISBN13_to_ISBN10(isbn13);
	}

	public String trim_(String isbn) {
		return Isbn.trim_(isbn);
	}
}
