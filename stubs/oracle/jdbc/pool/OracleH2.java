/*
 * Part of the Oracle stand-in (no Oracle class of this name): wraps a physical H2 connection so the
 * code's Oracle SQL and Oracle JDBC habits work on H2 in MODE=Oracle.
 * - SQL text is kept as given, except for forms H2 cannot run: the (+) outer join becomes
 *   LEFT JOIN ... ON, a date minus a date gives days (DATEDIFF), "select count(*) ... order by"
 *   loses its order by, an unaliased rownum column is labelled ROWNUM, sysdate-n/m keeps its
 *   fraction of a day, to_date and to_timestamp refuse a date that does not exist (as Oracle
 *   does), and a single-table "select ... for update" also fetches _ROWID_ so that an
 *   oracle.sql.BLOB/CLOB read from it can write its bytes back to that row.
 * - executeUpdate of a select runs it and gives its row count, as Oracle's driver does.
 * - getBlob/getClob hand out oracle.sql.BLOB/CLOB, so the code's casts hold.
 * - NUMBER values come back as Oracle gives them (no trailing zeros, no exponent).
 * - close() commits what is pending (as Oracle does on close) and returns the connection to the pool.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public final class OracleH2 {

	private OracleH2() {
	}

	static Connection wrap(Connection physical, OracleConnectionCacheImpl pool) {
		return (Connection) proxy(Connection.class, new Handler(physical, pool, null, null, null));
	}

	private static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(OracleH2.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	/** One handler for the connection, its statements and their result sets. */
	private static final class Handler implements InvocationHandler {
		final Object target;
		final OracleConnectionCacheImpl pool; // set on the connection only
		final Handler conn; // the connection's handler (null on the connection itself)
		final Object parent; // a result set's statement proxy
		String lobTable; // statement/result set of a "for update" select: its table
		Object self;
		boolean closed;
		final List<Statement> statements = new ArrayList<Statement>(); // the connection's, closed with it

		Handler(Object target, OracleConnectionCacheImpl pool, Handler conn, Object parent, String lobTable) {
			this.target = target;
			this.pool = pool;
			this.conn = conn;
			this.parent = parent;
			this.lobTable = lobTable;
		}

		public Object invoke(Object p, Method m, Object[] a) throws Throwable {
			self = p;
			String n = m.getName();
			Handler c = conn == null ? this : conn;
			if (target instanceof Connection) {
				if (n.equals("close")) {
					if (!closed) {
						closed = true;
						Connection pc = (Connection) target;
						try {
							for (Statement st : statements) {
								st.close();
							}
							if (!pc.getAutoCommit()) {
								try {
									pc.commit();
								} finally {
									pc.setAutoCommit(true);
								}
							}
						} finally {
							pool.release(pc);
						}
					}
					return null;
				}
				if (n.equals("isClosed")) {
					return closed || ((Connection) target).isClosed();
				}
				if ((n.equals("prepareStatement") || n.equals("prepareCall") || n.equals("nativeSQL")) && a != null && a[0] instanceof String) {
					String sql = sql((String) a[0]);
					String t = forUpdateTable(sql);
					a[0] = t == null ? sql : withRowid(sql);
					return statement(call(m, a), m, t);
				}
				return statement(call(m, a), m, null);
			}
			if (target instanceof Statement) {
				if (n.equals("getConnection")) {
					return c.self;
				}
				if (a != null && a.length > 0 && a[0] instanceof String && (n.startsWith("execute") || n.equals("addBatch"))) {
					String sql = sql((String) a[0]);
					lobTable = forUpdateTable(sql);
					a[0] = lobTable == null ? sql : withRowid(sql);
					if (n.equals("executeUpdate") && a.length == 1 && sql.trim().regionMatches(true, 0, "select", 0, 6)) {
						// Oracle's driver runs a select given to executeUpdate and gives its row count
						ResultSet rs = ((Statement) target).executeQuery(sql);
						int k = 0;
						while (rs.next()) {
							k++;
						}
						rs.close();
						return k;
					}
				}
				Object r = call(m, a);
				return r instanceof ResultSet ? proxy(ResultSet.class, new Handler(r, null, c, p, lobTable)) : r;
			}
			ResultSet rs = (ResultSet) target;
			if (n.equals("getStatement")) {
				return parent;
			}
			if (n.equals("getBlob") || n.equals("getClob")) {
				Object lob = call(m, a);
				if (lob == null) {
					return null;
				}
				Object rowid = null;
				String column = null;
				if (lobTable != null) {
					int col = a[0] instanceof String ? rs.findColumn((String) a[0]) : (Integer) a[0];
					rowid = rs.getObject(rs.getMetaData().getColumnCount());
					column = rs.getMetaData().getColumnName(col);
				}
				Connection pc = (Connection) c.target;
				return lob instanceof Blob ? new BLOB((Blob) lob, pc, lobTable, column, rowid) : new CLOB((Clob) lob, pc, lobTable, column, rowid);
			}
			if (n.equals("getString")) {
				Object o = a[0] instanceof String ? rs.getObject((String) a[0]) : rs.getObject((Integer) a[0]);
				if (o instanceof BigDecimal) {
					return number((BigDecimal) o).toPlainString();
				}
			}
			Object r = call(m, a);
			return r instanceof BigDecimal ? number((BigDecimal) r) : r;
		}

		private Object statement(Object r, Method m, String lobTable) {
			if (!(r instanceof Statement)) {
				return r;
			}
			statements.add((Statement) r);
			return proxy(m.getReturnType(), new Handler(r, null, this, null, lobTable));
		}

		private Object call(Method m, Object[] a) throws Throwable {
			try {
				return m.invoke(target, a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/** Oracle's NUMBER: no trailing zeros and no exponent (H2's DECFLOAT gives 1E+1 for 10). */
	static BigDecimal number(BigDecimal d) {
		d = d.stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0) : d;
	}

	// ------------------------------------------------------------------ functions (schema/oracle.sql)

	public static byte[] emptyBlob() {
		return new byte[0];
	}

	public static Clob emptyClob(Connection c) throws SQLException {
		return c.createClob(); // a "" would be NULL in MODE=Oracle
	}

	public static BigDecimal toNumber(String s) {
		return s == null ? null : number(new BigDecimal(s.trim()));
	}

	/**
	 * Oracle's to_date (the SQL's to_date( is turned into ORACLE_TO_DATE(): H2's TO_DATE keeps a date
	 * that does not exist (2026-02-30, month 13) as given; read as a LocalDateTime it is refused, as
	 * Oracle refuses it.
	 */
	public static LocalDateTime toDate(Connection c, String s, String f) throws SQLException {
		return read(c, "TO_DATE", s, f);
	}

	/** Oracle's to_timestamp (ORACLE_TO_TIMESTAMP(), refused as toDate refuses). */
	public static LocalDateTime toTimestamp(Connection c, String s, String f) throws SQLException {
		return read(c, "TO_TIMESTAMP", s, f);
	}

	private static LocalDateTime read(Connection c, String function, String s, String f) throws SQLException {
		try (PreparedStatement p = c.prepareStatement("SELECT " + function + "(?, ?)")) {
			p.setString(1, s);
			p.setString(2, f);
			ResultSet rs = p.executeQuery();
			rs.next();
			return rs.getObject(1, LocalDateTime.class);
		}
	}

	/** to_date(text, format, 'NLS_DATE_LANGUAGE = American') */
	public static LocalDateTime toDate(Connection c, String s, String f, String nls) throws SQLException {
		// The nls argument is ignored, so month or day names are read as H2's TO_DATE reads them,
		// not in the language Oracle would take from it.
		return toDate(c, s, f);
	}

	/** A sort key of the text: Chinese in pinyin order (NLS_SORT=SCHINESE_PINYIN_M). */
	public static byte[] nlssort(String s, String nls) {
		// The nls argument is ignored and every key comes from the Chinese collator, whereas
		// Oracle's NLSSORT orders by the NLS_SORT the argument names.
		return s == null ? null : Collator.getInstance(Locale.CHINA).getCollationKey(s).toByteArray();
	}

	/** Turns the table columns H2 made DECFLOAT (declared NUMBER) into NUMBER(38,10). */
	public static void numbers(Connection c) throws SQLException {
		List<String> alter = new ArrayList<String>();
		ResultSet rs = c.createStatement().executeQuery("SELECT C.TABLE_SCHEMA, C.TABLE_NAME, C.COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS C"
				+ " JOIN INFORMATION_SCHEMA.TABLES T ON T.TABLE_SCHEMA=C.TABLE_SCHEMA AND T.TABLE_NAME=C.TABLE_NAME"
				+ " WHERE C.DATA_TYPE='DECFLOAT' AND T.TABLE_TYPE='BASE TABLE' AND C.TABLE_SCHEMA<>'INFORMATION_SCHEMA'");
		while (rs.next()) {
			// NUMBER(38,10) keeps at most 10 decimals and 28 integer digits, so values beyond
			// these are rounded or refused, unlike an Oracle NUMBER declared without precision.
			alter.add("ALTER TABLE \"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\" ALTER COLUMN \"" + rs.getString(3) + "\" SET DATA TYPE NUMBER(38,10)");
		}
		rs.close();
		Statement st = c.createStatement();
		for (String a : alter) {
			st.execute(a);
		}
		st.close();
	}

	// ------------------------------------------------------------------ SQL rewrites

	private static final Pattern PLUS = Pattern.compile("\\(\\+\\)");
	private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^\\s*select\\s+(.+?)\\s+from\\s+([\\w$#.]+)(\\s+(?!where\\b|for\\b)[\\w$#]+)?\\s+(where\\b.*?\\s+)?for\\s+update\\b.*$");

	/** The table of a single-table "select ... for update", else null. */
	static String forUpdateTable(String sql) {
		Matcher m = FOR_UPDATE.matcher(sql);
		// A for update select with a parenthesis in its select list, a join or a second table gets
		// no _ROWID_, so its BLOB and CLOB are made with no table, column or rowid and have no row
		// to write their bytes back to, while Oracle's locators can be written whatever the
		// query's shape.
		return m.matches() && m.group(1).indexOf('(') < 0 ? m.group(2) : null;
	}

	static String withRowid(String sql) {
		Matcher m = FOR_UPDATE.matcher(sql);
		m.matches();
		return sql.substring(0, m.end(1)) + ", _ROWID_" + sql.substring(m.end(1));
	}

	/** The given SQL with the forms H2 can't run turned into ones it runs. */
	static String sql(String s) {
		s = countOrder(s);
		// Only a rollup that ends the statement is rewritten; one followed by having or order by
		// is left as written, though Oracle runs both.
		s = rollup(s);
		s = DISTINCT_ORDER.matcher(s).replaceAll("select * from (select distinct $1) z $2");
		s = DATE_PARAM.matcher(s).replaceAll("$1CAST(? AS NUMBER)");
		s = PLUS.matcher(s).find() ? outer(s) : s;
		s = ROWNUM_COL.matcher(s).replaceAll("$1rownum \"ROWNUM\"");
		// Only a fraction after sysdate gets its .0: a date column minus 5/1440 is left as
		// written, so H2 divides the integers to 0 where Oracle gives a fraction of a day.
		s = DAY_FRACTION.matcher(s).replaceAll("$1$2.0/$3");
		s = DATE_PLUS_PARAM.matcher(s).replaceAll("$1+CAST(? AS DOUBLE PRECISION)");
		s = SHORT_DATE.matcher(s).replaceAll("$1$2'");
		Matcher m = DATE_DIFF.matcher(s);
		// Only dates of the forms in DATE are rewritten: two date columns whose names hold no
		// "date" (testtime apart) are subtracted as written, and H2 gives an interval, not
		// Oracle's number of days.
		s = m.find() ? m.replaceAll("(DATEDIFF('SECOND', $2, $1) / 86400.0)") : s;
		return TO_DATE.matcher(s).replaceAll("ORACLE_TO_$1(");
	}

	// to_date( or to_timestamp( outside a literal: H2's TO_DATE and TO_TIMESTAMP take 2026-02-30, so
	// they are ORACLE_TO_DATE and ORACLE_TO_TIMESTAMP (see toDate)
	private static final Pattern TO_DATE = Pattern.compile("(?i)\\bto_(date|timestamp)\\s*\\((?=(?:[^']*+'[^']*+')*+[^']*+$)");

	// "select distinct z.. from .. z order by nlssort(z.col,..)": H2 wants the order by in the
	// distinct list, so the distinct rows are ordered outside, where z names them
	private static final Pattern DISTINCT_ORDER = Pattern.compile("(?is)^\\s*select\\s+distinct\\s+(.*)\\s+(order\\s+by\\s+nlssort\\s*\\(\\s*z\\.\\w+\\s*,\\s*'[^']*'\\s*\\)\\s*asc)\\s*$");

	// to_date('2020-01-31','YYYY-MM-DD HH24:MI:SS') (or to_timestamp): Oracle takes a date without its time, H2 not
	private static final Pattern SHORT_DATE = Pattern.compile("(?i)(to_(?:date|timestamp)\\s*\\(\\s*'\\d{4}-\\d{1,2}-\\d{1,2}'\\s*,\\s*')(yyyy-mm-dd)\\s+hh24:mi(?::ss)?'");

	// sysdate-5/1440: Oracle divides the integers to a fraction of a day, H2 to 0
	private static final Pattern DAY_FRACTION = Pattern.compile("(?i)(\\bsysdate\\s*[-+]\\s*)(\\d+)\\s*/\\s*(\\d+)\\b");

	// rownum selected without an alias is labelled ROWNUM, as Oracle labels it
	private static final Pattern ROWNUM_COL = Pattern.compile("(?i)(\\bselect\\s+|,\\s*)rownum(?=\\s*,|\\s+from\\b)");

	// A date minus a date is a number of days in Oracle, an interval in H2. A date here is
	// sysdate, to_date('..','..') or a parenthesized to_date(to_char(..),'..'), trunc() of one, or a
	// column whose name holds "date" (or is testtime, the e-reading room's last client check).
	private static final String DATE = "(?:sysdate|\\(\\s*to_date\\s*\\(\\s*to_char\\s*\\([^()]*\\)\\s*,\\s*'[^']*'\\s*\\)\\s*\\)|to_date\\s*\\(\\s*'[^']*'\\s*,\\s*'[^']*'\\s*\\)|trunc\\s*\\(\\s*(?:sysdate|[\\w.]*date\\w*)\\s*\\)|(?<![\\w'])(?:[a-z_][\\w.]*date\\w*|testtime))";
	// A date plus a parameter (days): H2 can't type the parameter, so it is cast to a number.
	private static final Pattern DATE_PLUS_PARAM = Pattern.compile("(?i)(" + DATE + ")\\s*\\+\\s*\\?");
	private static final Pattern DATE_DIFF = Pattern.compile("(?i)(" + DATE + ")\\s*-\\s*(" + DATE + ")(?![\\w(])");

	/** "sysdate - ?": Oracle takes the parameter as a number of days, H2 needs its type. */
	private static final Pattern DATE_PARAM = Pattern.compile("(?i)(\\bsysdate\\s*[-+]\\s*)\\?");

	private static final Pattern COUNT_ORDER = Pattern.compile("(?s)^\\s*select\\s+count\\(\\s*\\)\\s+from\\s.*?(\\sorder\\s+by\\s.*)$");

	// "select .. group by rollup(a, b)": H2 has no rollup, so the levels (a, b), (a) and the total
	// are put one after the other; in each, a column rolled up is null and grouping() of it is 1
	private static final Pattern ROLLUP = Pattern.compile("(?is)\\bgroup\\s+by\\s+rollup\\s*\\(([\\w.,\\s]+)\\)\\s*$");

	static String rollup(String s) {
		Matcher m = ROLLUP.matcher(s);
		if (!m.find()) {
			return s;
		}
		String[] cols = m.group(1).trim().split("\\s*,\\s*");
		String q = s.substring(0, m.start());
		Matcher from = FROM.matcher(mask(q));
		if (!from.find()) {
			return s;
		}
		String select = q.substring(0, from.start()), rest = q.substring(from.start());
		StringBuilder out = new StringBuilder();
		for (int k = cols.length; k >= 0; k--) {
			String level = select;
			for (int i = 0; i < cols.length; i++) {
				String x = Pattern.quote(cols[i]);
				level = level.replaceAll("(?i)grouping\\s*\\(\\s*" + x + "\\s*\\)", i < k ? "0" : "1");
				if (i >= k) {
					level = level.replaceAll("(?i)(?<![\\w.])" + x + "(?![\\w.(])", "NULL");
				}
			}
			out.append(k < cols.length ? " union all " : "").append(level).append(rest);
			if (k > 0) {
				out.append(" group by ").append(String.join(",", java.util.Arrays.copyOf(cols, k)));
			}
		}
		return out.toString();
	}

	/** "select count(*) from ... order by x": Oracle runs it, H2 wants x grouped, so the order by goes. */
	static String countOrder(String s) {
		Matcher m = COUNT_ORDER.matcher(mask(s));
		return m.matches() ? s.substring(0, m.start(1)) : s;
	}

	/** The SQL with literals blanked and everything inside parentheses blanked (parentheses kept). */
	private static String mask(String s) {
		StringBuilder b = new StringBuilder(s.length());
		int depth = 0;
		boolean quote = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (quote) {
				quote = ch != '\'';
				b.append(' ');
			} else if (ch == '\'') {
				quote = true;
				b.append(' ');
			} else if (depth == 0 && s.startsWith("(+)", i)) {
				b.append("(+)");
				i += 2;
			} else if (ch == '(') {
				b.append(depth++ == 0 ? '(' : ' ');
			} else if (ch == ')') {
				b.append(--depth == 0 ? ')' : ' ');
			} else {
				b.append(depth > 0 ? ' ' : Character.toLowerCase(ch));
			}
		}
		return b.toString();
	}

	/** Splits s at the matches of sep found in its mask (depth 0, outside literals). */
	private static List<String> split(String s, Pattern sep) {
		List<String> parts = new ArrayList<String>();
		Matcher m = sep.matcher(mask(s));
		int from = 0;
		while (m.find()) {
			parts.add(s.substring(from, m.start()));
			from = m.end();
		}
		parts.add(s.substring(from));
		return parts;
	}

	private static final Pattern FROM = Pattern.compile("\\bfrom\\b");
	private static final Pattern WHERE = Pattern.compile("\\bwhere\\b");
	private static final Pattern WHERE_END = Pattern.compile("\\b(group\\s+by|order\\s+by|having|union|minus|intersect|connect\\s+by|start\\s+with|for\\s+update)\\b");
	private static final Pattern COMMA = Pattern.compile(",");
	private static final Pattern AND = Pattern.compile("\\band\\b");
	private static final Pattern BETWEEN = Pattern.compile("\\bbetween\\b");
	private static final Pattern MARKED = Pattern.compile("([\\w$#]+)\\s*\\.\\s*[\\w$#]+\\s*\\(\\+\\)");
	private static final Pattern QUALIFIER = Pattern.compile("([\\w$#]+)\\s*\\.\\s*[\\w$#]");

	/** Oracle's (+) joins of one SELECT (and of its subqueries) as LEFT JOINs. */
	static String outer(String s) {
		// subqueries first
		StringBuilder b = new StringBuilder();
		String mk = mask(s);
		int last = 0;
		for (int i = 0; i < mk.length(); i++) {
			if (mk.charAt(i) == '(') {
				int close = mk.indexOf(')', i);
				String inner = s.substring(i + 1, close);
				if (inner.trim().toLowerCase().startsWith("select") && PLUS.matcher(inner).find()) {
					b.append(s, last, i + 1).append(outer(inner));
					last = close;
				}
				i = close;
			}
		}
		s = b.append(s.substring(last)).toString();
		mk = mask(s);
		Matcher f = FROM.matcher(mk);
		if (!f.find()) {
			return s;
		}
		Matcher w = WHERE.matcher(mk);
		if (!w.find(f.end())) {
			return s;
		}
		Matcher e = WHERE_END.matcher(mk);
		int end = e.find(w.end()) ? e.start() : s.length();
		String cond = s.substring(w.end(), end);
		// A statement whose FROM already holds a JOIN, or whose (+) column names no FROM alias,
		// comes back unchanged, though Oracle runs such joins.
		if (!PLUS.matcher(cond).find() || mk.substring(f.end(), w.start()).matches("(?s).*\\bjoin\\b.*")) {
			return s;
		}
		// the FROM items by alias
		Map<String, String> items = new LinkedHashMap<String, String>();
		for (String item : split(s.substring(f.end(), w.start()), COMMA)) {
			String[] t = item.trim().split("\\s+");
			String alias = t[t.length - 1];
			alias = alias.substring(alias.lastIndexOf('.') + 1).toLowerCase();
			items.put(alias, item.trim());
		}
		// the conditions: (+) ones go to the ON of their outer table
		List<String> where = new ArrayList<String>();
		Map<String, List<String>> on = new LinkedHashMap<String, List<String>>();
		List<String> conds = split(cond, AND);
		for (int i = 0; i < conds.size(); i++) {
			String c = conds.get(i);
			if (BETWEEN.matcher(mask(c)).find() && i + 1 < conds.size()) {
				c = c + "and" + conds.get(++i);
			}
			Matcher mm = MARKED.matcher(c);
			if (PLUS.matcher(mask(c)).find() || mm.find()) {
				mm.reset();
				if (!mm.find() || !items.containsKey(mm.group(1).toLowerCase())) {
					return s; // no table to join: left to H2
				}
				String alias = mm.group(1).toLowerCase();
				if (!on.containsKey(alias)) {
					on.put(alias, new ArrayList<String>());
				}
				on.get(alias).add(PLUS.matcher(c).replaceAll("").trim());
			} else {
				where.add(c.trim());
			}
		}
		// inner tables first, then each outer table once the tables its ON names are placed
		StringBuilder from = new StringBuilder();
		List<String> placed = new ArrayList<String>();
		for (Map.Entry<String, String> it : items.entrySet()) {
			if (!on.containsKey(it.getKey())) {
				from.append(placed.isEmpty() ? " " : " CROSS JOIN ").append(it.getValue());
				placed.add(it.getKey());
			}
		}
		List<String> rest = new ArrayList<String>(on.keySet());
		while (!rest.isEmpty()) {
			String next = rest.get(0);
			for (String alias : rest) {
				boolean ready = true;
				for (String c : on.get(alias)) {
					Matcher q = QUALIFIER.matcher(c);
					while (q.find()) {
						String r = q.group(1).toLowerCase();
						ready &= r.equals(alias) || placed.contains(r) || !items.containsKey(r);
					}
				}
				if (ready) {
					next = alias;
					break;
				}
			}
			rest.remove(next);
			placed.add(next);
			from.append(placed.size() == 1 ? " " : " LEFT JOIN ").append(items.get(next));
			if (placed.size() > 1) {
				from.append(" ON ").append(String.join(" AND ", on.get(next)));
			}
		}
		return s.substring(0, f.end()) + from + " " + (where.isEmpty() ? "" : "WHERE " + String.join(" AND ", where) + " ") + s.substring(end);
	}
}
