package com.interlib.solr.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.solr.common.SolrDocument;

/**
 * Stands in for com.interlib.solr.common.SolrUtils of the maker's Solr library (not served).
 */
public class SolrUtils {

	/** The record numbers of the documents, in their order. */
	public static List<Long> convertToBookrecnoList(List<SolrDocument> docs) {
		List<Long> list = new ArrayList<Long>();
		if (docs == null)
			return list;
		for (SolrDocument d : docs) {
			Object o = d.getFieldValue("bookrecno");
			if (o instanceof Collection)
				o = ((Collection<?>) o).iterator().next();
			if (o != null && !list.contains(Long.valueOf(o.toString().trim())))
				list.add(Long.valueOf(o.toString().trim()));
		}
		return list;
	}

	/**
	 * Puts the rows of the first rowset of xml in the order of the documents found (a row whose
	 * TITLE is the searched value first) and numbers them again; other rows keep their place.
	 */
	public static String handleXML(String xml, List<SolrDocument> docs, String keyval) {
		if (xml == null || docs == null)
			return xml;
		int start = xml.indexOf("<ROWSET1>");
		int end = xml.indexOf("</ROWSET1>");
		if (start < 0 || end < 0)
			return xml;
		start += "<ROWSET1>".length();
		List<String> rows = new ArrayList<String>();
		String body = xml.substring(start, end);
		int i;
		while ((i = body.indexOf("<ROW ")) > -1) {
			int j = body.indexOf("</ROW>", i) + "</ROW>".length();
			rows.add(body.substring(i, j));
			body = body.substring(j);
		}
		List<String> sorted = new ArrayList<String>();
		for (String r : rows)
			if (keyval != null && keyval.equalsIgnoreCase(tag(r, "TITLE")))
				sorted.add(r);
		for (Long recno : convertToBookrecnoList(docs))
			for (String r : rows)
				if (recno.toString().equals(tag(r, "BOOKRECNO")) && !sorted.contains(r))
					sorted.add(r);
		for (String r : rows)
			if (!sorted.contains(r))
				sorted.add(r);
		StringBuilder b = new StringBuilder();
		int num = 0;
		for (String r : sorted)
			b.append("\n<ROW num=\"").append(++num).append("\"").append(r.substring(r.indexOf('>')));
		return xml.substring(0, start) + b + "\n" + xml.substring(end);
	}

	private static String tag(String row, String name) {
		int i = row.indexOf("<" + name + ">");
		int j = row.indexOf("</" + name + ">");
		return i < 0 || j < 0 ? "" : row.substring(i + name.length() + 2, j).trim();
	}
}
