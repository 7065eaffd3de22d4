package com.interlib.solr.dao.impl;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

import com.interlib.solr.domain.Pager;

/**
 * Stands in for the maker's Solr data access class (com.interlib.solr, not served) and for the
 * Solr server behind it: an index kept in this process, one per core ("biblio", "holding").
 * A document is built from the database rows of the record it is given (each column a field
 * named in lower case, marcType for the MARC format). Queries are the strings the callers build:
 * field:value terms with * and ? wildcards, joined by && / || (AND / OR, a blank meaning OR) and
 * grouped with parentheses. Text fields match anywhere in the value, other fields match whole.
 */
public class BiblioSolrDAOImpl {
	private static final Map<String, TreeMap<Long, SolrDocument>> CORES = new HashMap<String, TreeMap<Long, SolrDocument>>();
	private static final String[] TEXT = { "title", "author", "publisher", "subject", "notes", "summary" };

	private final String core;

	/** Callers catch MalformedURLException, the Solr server's address being a URL; this index has none. */
	public BiblioSolrDAOImpl() throws MalformedURLException {
		this("biblio");
	}

	public BiblioSolrDAOImpl(String core) {
		this.core = core;
	}

	private TreeMap<Long, SolrDocument> docs() {
		synchronized (CORES) {
			TreeMap<Long, SolrDocument> m = CORES.get(core);
			if (m == null) {
				m = new TreeMap<Long, SolrDocument>();
				CORES.put(core, m);
			}
			return m;
		}
	}

	/** Adds the rows that sql (one parameter: the record number) selects to doc; false when none. */
	public static boolean read(Connection con, String sql, long bookrecno, SolrDocument doc) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			ps.setLong(1, bookrecno);
			ResultSet rs = ps.executeQuery();
			boolean found = false;
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				found = true;
				for (int i = 1; i <= md.getColumnCount(); i++) {
					int t = md.getColumnType(i);
					if (t == Types.BLOB || t == Types.CLOB || t == Types.NCLOB || t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY)
						continue;
					String v = rs.getString(i);
					if (v == null)
						continue;
					String f = md.getColumnLabel(i).toLowerCase();
					if (f.equals("isbn"))
						v = v.toLowerCase().replaceAll("-", "");
					Object old = doc.getFieldValue(f);
					if (old == null || !(old instanceof Collection ? ((Collection<?>) old).contains(v) : old.equals(v)))
						doc.addField(f, v);
					if (f.equals("marcformat") && doc.getFieldValue("marcType") == null)
						doc.setField("marcType", v);
				}
			}
			rs.close();
			return found;
		} finally {
			ps.close();
		}
	}

	public void add(long bookrecno, SolrDocument doc) {
		TreeMap<Long, SolrDocument> m = docs();
		synchronized (m) {
			m.put(bookrecno, doc);
		}
	}

	public void delete(long bookrecno) {
		TreeMap<Long, SolrDocument> m = docs();
		synchronized (m) {
			m.remove(bookrecno);
		}
	}

	public Pager findByPager(Pager pager, SolrQuery solrQuery) {
		List<SolrDocument> hits = new ArrayList<SolrDocument>();
		String q = solrQuery.getQuery() == null ? "*:*" : solrQuery.getQuery();
		TreeMap<Long, SolrDocument> m = docs();
		synchronized (m) {
			// Hits come out in ascending record number, which is the TreeMap's key order, and any
			// sort set on solrQuery is ignored; Solr itself returns results by descending
			// relevance score unless a sort is given.
			for (SolrDocument d : m.values())
				if (new Query(q, d).or())
					hits.add(d);
		}
		pager.setTotalCount(hits.size());
		int size = pager.getPageSize() > 0 ? pager.getPageSize() : 10;
		int from = Math.max(0, (pager.getPageNumber() - 1) * size);
		pager.setList(new ArrayList<SolrDocument>(hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))));
		return pager;
	}

	private static boolean isText(String field) {
		for (String t : TEXT)
			if (t.equals(field))
				return true;
		return field.equals("*");
	}

	/** Text is compared in lower case with each run of other characters than letters and digits as one blank. */
	private static String norm(String s, boolean pattern) {
		StringBuilder b = new StringBuilder();
		boolean gap = false;
		for (char c : s.toLowerCase().toCharArray()) {
			if (Character.isLetterOrDigit(c) || (pattern && (c == '*' || c == '?'))) {
				if (gap && b.length() > 0)
					b.append(' ');
				b.append(c);
				gap = false;
			} else
				gap = true;
		}
		return b.toString();
	}

	/** One query evaluated against one document. */
	private static class Query {
		private final String s;
		private final SolrDocument d;
		private int p;

		Query(String s, SolrDocument d) {
			this.s = s;
			this.d = d;
		}

		private void skip() {
			while (p < s.length() && Character.isWhitespace(s.charAt(p)))
				p++;
		}

		private boolean take(String op) {
			skip();
			if (s.startsWith(op, p) && (Character.isLetter(op.charAt(0)) ? p + op.length() < s.length() && s.charAt(p + op.length()) == ' ' : true)) {
				p += op.length();
				return true;
			}
			return false;
		}

		boolean or() {
			boolean v = and();
			while (true) {
				skip();
				if (p >= s.length() || s.charAt(p) == ')')
					return v;
				if (!take("||"))
					take("OR");
				v |= and();
			}
		}

		private boolean and() {
			boolean v = unary();
			while (take("&&") || take("AND"))
				v &= unary();
			return v;
		}

		/**
		 * A leading - or NOT is not read as negation: "-title:x" is taken as a term on a field
		 * named "-title", and a bare NOT as the word "not" searched in every field, where Solr's
		 * standard query parser would exclude the documents that match the term.
		 */
		private boolean unary() {
			skip();
			if (p < s.length() && s.charAt(p) == '(') {
				p++;
				boolean v = or();
				skip();
				if (p < s.length() && s.charAt(p) == ')')
					p++;
				return v;
			}
			int start = p;
			while (p < s.length() && !Character.isWhitespace(s.charAt(p)) && s.charAt(p) != ')')
				p++;
			String term = s.substring(start, p);
			int c = term.indexOf(':');
			return c < 0 ? match("*", term) : match(term.substring(0, c), term.substring(c + 1));
		}

		private boolean match(String field, String value) {
			if (field.endsWith("Keyword"))
				field = field.substring(0, field.length() - "Keyword".length());
			if (field.equals("*") && value.equals("*"))
				return true;
			boolean text = isText(field);
			String pv = text ? norm(value, true) : value.toLowerCase();
			StringBuilder re = new StringBuilder(text ? ".*" : "");
			for (char ch : pv.toCharArray())
				re.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
			if (text)
				re.append(".*");
			Pattern pat = Pattern.compile(re.toString(), Pattern.DOTALL);
			for (String f : d.getFieldNames()) {
				if (!field.equals("*") && !f.equalsIgnoreCase(field))
					continue;
				Object o = d.getFieldValue(f);
				for (Object v : o instanceof Collection ? (Collection<?>) o : java.util.Collections.singleton(o)) {
					String sv = text ? norm(String.valueOf(v), false) : String.valueOf(v).toLowerCase();
					if (pat.matcher(sv).matches())
						return true;
				}
			}
			return false;
		}
	}
}
