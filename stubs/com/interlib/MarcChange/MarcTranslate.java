package com.interlib.MarcChange;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for com.interlib.MarcChange.MarcTranslate of the maker's library (not served):
 * translates an ISO 2709 record from one MARC format to another (USMARC to CNMARC with
 * LC_CN.FMT, back with cn_lc.fmt) by a table of lines "source target [indicators]", where source
 * and target are a tag or tag$code ("245$a 200$a 1#"); '#' is a blank indicator and without
 * indicators the source field's are kept. A field or subfield the table does not name is left
 * out; the fields of the new record are in tag order and its directory is counted in the bytes
 * of the given charset.
 */
public class MarcTranslate {
	static final char FT = 30, SF = 31, RT = 29;
	private static final Map<String, MarcTranslate> INSTANCES = new HashMap<String, MarcTranslate>();

	private final List<String[]> rules = new ArrayList<String[]>();

	public static synchronized MarcTranslate getInstance(String name) {
		MarcTranslate mt = INSTANCES.get(name);
		if (mt == null) {
			mt = new MarcTranslate();
			INSTANCES.put(name, mt);
		}
		return mt;
	}

	public synchronized void load(String path) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			rules.clear();
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] p = line.split("\\s+");
				if (p.length >= 2)
					rules.add(new String[] { p[0], p[1], p.length > 2 ? p[2].replace('#', ' ') : null });
			}
		} finally {
			r.close();
		}
	}

	public synchronized String translate(String marc, String charset) throws IOException {
		List<String[]> in = parse(marc, charset);
		List<String[]> out = new ArrayList<String[]>();
		for (String[] f : in.subList(1, in.size())) {
			String tag = f[0], data = f[1];
			boolean control = tag.compareTo("010") < 0;
			Map<String, StringBuilder> made = new HashMap<String, StringBuilder>();
			List<String> order = new ArrayList<String>();
			for (String[] rule : rules) {
				if (!rule[0].startsWith(tag))
					continue;
				String ttag = rule[1].substring(0, 3);
				if (!made.containsKey(ttag)) {
					String ind = control ? "" : rule[2] != null ? rule[2] : data.length() >= 2 ? data.substring(0, 2) : "  ";
					made.put(ttag, new StringBuilder(ind));
					order.add(ttag);
				}
				StringBuilder t = made.get(ttag);
				if (rule[0].length() == 3) {
					t.append(control ? data : data.substring(Math.min(2, data.length())));
					continue;
				}
				char code = rule[0].charAt(4);
				String[] subs = data.split(String.valueOf(SF));
				for (int k = 1; k < subs.length; k++)
					if (subs[k].length() > 0 && subs[k].charAt(0) == code)
						t.append(SF).append(rule[1].length() > 4 ? rule[1].charAt(4) : code).append(subs[k].substring(1));
			}
			for (String ttag : order) {
				StringBuilder t = made.get(ttag);
				if (tag.compareTo("010") < 0 || t.indexOf(String.valueOf(SF)) > -1)
					out.add(new String[] { ttag, t.toString() });
			}
		}
		java.util.Collections.sort(out, (a, b) -> a[0].compareTo(b[0]));
		return build(in.get(0)[1], out, charset);
	}

	/** The record as [leader] then [tag, data] pairs; data without its field terminator. */
	static List<String[]> parse(String marc, String charset) throws IOException {
		byte[] b = marc.getBytes(charset);
		List<String[]> fields = new ArrayList<String[]>();
		fields.add(new String[] { "LDR", marc.substring(0, 24) });
		int base = Integer.parseInt(new String(b, 12, 5, "US-ASCII").trim());
		for (int i = 24; i + 12 <= b.length && b[i] != FT; i += 12) {
			String e = new String(b, i, 12, "US-ASCII");
			int len = Integer.parseInt(e.substring(3, 7)), start = Integer.parseInt(e.substring(7, 12));
			String data = new String(b, base + start, Math.min(len, b.length - base - start), charset);
			if (data.length() > 0 && data.charAt(data.length() - 1) == FT)
				data = data.substring(0, data.length() - 1);
			fields.add(new String[] { e.substring(0, 3), data });
		}
		return fields;
	}

	/** An ISO 2709 record of the leader and [tag, data] fields, lengths counted in charset bytes. */
	static String build(String leader, List<String[]> fields, String charset) throws IOException {
		StringBuilder dir = new StringBuilder(), data = new StringBuilder();
		int pos = 0;
		for (String[] f : fields) {
			String d = f[1] + FT;
			int len = d.getBytes(charset).length;
			dir.append(f[0]).append(String.format("%04d%05d", len, pos));
			data.append(d);
			pos += len;
		}
		dir.append(FT);
		int base = 24 + dir.length();
		String body = dir.toString() + data + RT;
		int total = 24 + body.getBytes(charset).length;
		return String.format("%05d", total) + leader.substring(5, 12) + String.format("%05d", base) + leader.substring(17) + body;
	}
}
