/*
 * Static helpers shared across the program: reading a MARC file into one string, issuing unique
 * financial transaction ids, unpacking QR reader-card codes, pinyin conversion through
 * caller-supplied tables, sorting MARC fields, building Z39.50 bib-1 queries, and writing MARC
 * template and script JavaScript files. The two static fields hold the id generator's state, and
 * only its synchronized method touches them. saveMARCTEMP and saveMARCSCRIPT both escape their
 * text with jsString and then write it through writeFile.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 公用方法
 */
public class Common {

	/**
	 * Millisecond of the last issued id; together with tranSeq it gives ids issued in the same
	 * millisecond distinct suffixes.
	 */
	private static long lastTranTime = 0;
	/**
	 * Counter within one millisecond, kept in 0..99 so it fits the two-digit suffix.
	 */
	private static int tranSeq = 0;

	/**
	 * 读出全部内容，去掉换行（MARC文件的记录以记录分隔符结束，记录间的换行不属于记录）
	 */
	public static String file2String(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine strips line terminators, so lines are joined with nothing between them; an
		// empty reader gives an empty string.
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * 财经流水号：yyyyMMddHHmmssSSS 加两位序号，同一毫秒内也不重复
	 */
	public static synchronized String getCirfinTranID() {
		long now = System.currentTimeMillis();
		// Same millisecond as the previous id bumps the counter; on the 101st call in one
		// millisecond it reaches 100, spins until the clock moves on and restarts at 0 for the new
		// millisecond.
		if (now == lastTranTime) {
			tranSeq++;
			if (tranSeq > 99) {
				while (now == lastTranTime) {
					now = System.currentTimeMillis();
				}
				tranSeq = 0;
			}
		} else {
			tranSeq = 0;
		}
		// Recorded before formatting so the next call compares against the millisecond actually
		// used in this id.
		lastTranTime = now;
		// Seventeen timestamp digits plus a zero-padded sequence, 19 digits in all; sequence 7
		// becomes 07. The timestamp uses the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now)) + (tranSeq < 10 ? "0" : "") + tranSeq;
	}

	/**
	 * 二维码读者证：内容为Base64编码的证号时解出证号，否则原样返回
	 */
	public static String getRdidFromDecode(String code) {
		try {
			// Any failure, such as a null code, lands in the catch. Decoded text is accepted only
			// when it is non-empty and all printable ASCII without spaces (0x21-0x7e); otherwise
			// the input is returned unchanged, and a null code returns null.
			byte[] b = org.apache.commons.codec.binary.Base64.decodeBase64(code.trim());
			String s = new String(b, "UTF-8").trim();
			if (s.length() > 0 && s.matches("[\\x21-\\x7e]+")) {
				return s;
			}
		} catch (Exception e) {
		}
		return code;
	}

	/**
	 * 是否全为数字（空串为否）
	 */
	public static boolean isDigitS(String str) {
		// Character.isDigit also accepts non-ASCII digits such as full-width ones.
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 按分隔串拆成Vector
	 */
	public static Vector str2vector(String str, String separator) {
		Vector v = new Vector();
		String[] items = StringUtil.getStringArray(str, separator);
		for (int i = 0; i < items.length; i++) {
			v.add(items[i]);
		}
		return v;
	}

	/**
	 * 收集字符串中在拼音表里有读音的汉字
	 */
	public static Hashtable preTranslate(Hashtable pinyinHT, Hashtable retHT, String str) {
		// Each UTF-16 character is looked up as a one-character key, and a null str leaves retHT
		// untouched. retHT is filled in place and returned, so it can gather readings for several
		// strings into a smaller table for Translate.
		for (int i = 0; str != null && i < str.length(); i++) {
			String c = str.substring(i, i + 1);
			Object py = pinyinHT.get(c);
			if (py != null) {
				retHT.put(c, py);
			}
		}
		return retHT;
	}

	/**
	 * 汉字转为拼音，以空格分隔；无读音的字照抄并记入pinyinV
	 */
	public static String Translate(Hashtable bHT, String str, Vector pinyinV) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; str != null && i < str.length(); i++) {
			String c = str.substring(i, i + 1);
			Object py = bHT.get(c);
			if (py != null) {
				// A known character gets a space before it, unless the buffer already ends in one,
				// and a space after it. Readings stay separated while unknown runs stay joined: A
				// followed by two known characters gives "A py1 py2" after trim.
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
				sb.append(py).append(' ');
			} else {
				sb.append(c);
				// Only non-ASCII characters without a reading are collected, each once; pinyinV
				// must be non-null when such a character appears.
				if (c.charAt(0) > 127 && !pinyinV.contains(c)) {
					pinyinV.add(c);
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * MARC字段按字段号排序（字段号相同保持原顺序）
	 */
	public static Vector sortVector(Vector datV) {
		// Collections.sort is stable, so fields with the same three-character tag keep their input
		// order. Entries must be Strings, and shorter ones compare on the characters they have.
		Collections.sort(datV, new Comparator() {
			public int compare(Object a, Object b) {
				String s1 = (String) a;
				String s2 = (String) b;
				return s1.substring(0, Math.min(3, s1.length())).compareTo(s2.substring(0, Math.min(3, s2.length())));
			}
		});
		return datV;
	}

	/**
	 * 检索项与检索词转为Z39.50 bib-1检索式
	 */
	public static String Filter2Bib(String filter, String value) {
		// The starting use value applies to any filter not listed below, including null.
		String use = "7";
		if ("title".equalsIgnoreCase(filter)) {
			use = "4";
		} else if ("author".equalsIgnoreCase(filter)) {
			use = "1003";
		} else if ("issn".equalsIgnoreCase(filter)) {
			use = "8";
		} else if ("subject".equalsIgnoreCase(filter)) {
			use = "21";
		} else if ("classno".equalsIgnoreCase(filter)) {
			use = "13";
		} else if ("publisher".equalsIgnoreCase(filter)) {
			use = "1018";
		} else if ("ctrlno".equalsIgnoreCase(filter)) {
			use = "12";
		}
		// Double quotes are removed so the term stays inside its quoted bib-1 term; a null value
		// throws NullPointerException.
		return "@attrset bib-1 @attr 1=" + use + " \"" + value.replace("\"", "") + "\"";
	}

	/**
	 * 生成MARC模版文件 &lt;path&gt;/&lt;name&gt;TEMP.js（采访模板与编目模板）
	 */
	public static boolean saveMARCTEMP(String path, String name, String aqutemp, String caltemp) {
		// Both templates become JavaScript string literals; a null template becomes an empty
		// string.
		String js = "var aquTemp = \"" + jsString(aqutemp) + "\";\n" + "var calTemp = \"" + jsString(caltemp) + "\";\n";
		return writeFile(path, name + "TEMP.js", js);
	}

	/**
	 * 由书目记录（biblios.bookrecno = marcrecno）的MARC生成脚本文件 &lt;path&gt;/&lt;name&gt;SCRIPT.js
	 */
	public static boolean saveMARCSCRIPT(Connection con, String path, String name, String marcrecno) {
		String marc = null;
		PreparedStatement ps = null;
		try {
			// When the record is missing or the query fails, marc stays null and the method
			// returns false without writing.
			ps = con.prepareStatement("select marccontent from biblios where bookrecno = ?");
			ps.setString(1, marcrecno);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				marc = rs.getString(1);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
		}
		if (marc == null) {
			return false;
		}
		return writeFile(path, name + "SCRIPT.js", "var marcScript = \"" + jsString(marc) + "\";\n");
	}

	/**
	 * Creates the directory chain first, then writes the file as UTF-8 and overwrites any existing
	 * file. Returns false for a null path or any I/O failure.
	 */
	private static boolean writeFile(String path, String fileName, String content) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		dir.mkdirs();
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
			out.write(content);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static String jsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 32 || c == '<') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
