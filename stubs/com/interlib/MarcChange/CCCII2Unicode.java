package com.interlib.MarcChange;

import java.util.ArrayList;
import java.util.List;

import org.marc4j.converter.impl.AnselToUnicode;

/**
 * Stands in for com.interlib.MarcChange.CCCII2Unicode of the maker's library (not served):
 * turns the fields of an ISO 2709 record written in MARC-8, whose East Asian set (EACC) is the
 * MARC form of CCCII, into Unicode; marc4j's AnselToUnicode does the character work. The
 * directory is counted again in the bytes of the given charset.
 */
public class CCCII2Unicode {
	private static final CCCII2Unicode INSTANCE = new CCCII2Unicode();

	public static CCCII2Unicode getInstance() {
		return INSTANCE;
	}

	public String translate(String marc, String charset) throws Exception {
		List<String[]> in = MarcTranslate.parse(marc, "ISO-8859-1");
		AnselToUnicode conv = new AnselToUnicode();
		List<String[]> out = new ArrayList<String[]>();
		for (String[] f : in.subList(1, in.size()))
			out.add(new String[] { f[0], conv.convert(f[1]) });
		return MarcTranslate.build(in.get(0)[1], out, charset);
	}
}
