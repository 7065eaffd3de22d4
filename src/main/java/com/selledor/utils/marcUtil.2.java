package com.selledor.utils;

import java.util.Vector;

import org.marc4j.util.AnselToUnicode;

/**
 * Holds one MARC record as rows of fldBT with the columns "name", "idx" and "value", and renders
 * it as XML or extracts fields and subfields from it.
 */
public class marcUtil {

	// subfield delimiter (0x1F)
	public static String sDL_1 = Character.toString((char) 31);

	String bookrecno = "";
	String createman = "";
	String catlogman = "";
	String checkman = "";
	String mType = "CNMARC";
	String bType = "1";
	String finished = "1";
	String sContent = "";
	marcHeader mHeader;
	/**
	 * Row order is kept as the field order of the record; getFirstVAL and getLastVAL depend on it.
	 */
	BulkTable fldBT = new BulkTable();
	BulkTable uniBT = new BulkTable();

	public String outPutXml() {
		String retString = "HEA";

		retString = "\n<MARC>\n<MARCTYPE>" + mType + "</MARCTYPE>\n" + "<BOOKTYPE>"
				+ bType + "</BOOKTYPE>\n" + "<SRC>" + sContent + "</SRC>\n"
				+ "<CONTENT>\n" + "<FLD><FLDNAME>" + "HEA" + "</FLDNAME><FLDIDX>"
				+ "  " + "</FLDIDX><FLDVAL>" + mHeader.getDat()
				+ "</FLDVAL></FLD>\n";

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			retString += "<FLD>";
			retString += "<FLDNAME>" + (String) fldBT.getValue(i, "name") + "</FLDNAME>";
			retString += "<FLDIDX>" + (String) fldBT.getValue(i, "idx") + "</FLDIDX>";
			retString += "<FLDVAL>" + (String) fldBT.getValue(i, "value") + "</FLDVAL>";
			retString += "</FLD>\n";
		}
		return retString + "</CONTENT></MARC>\n";
	}

	public String editXML() {
		BulkTable bulktable = getFldBT();
		String s = "<MARCDAT>\n";
		s = s + "<MARCNAME>" + mType + "</MARCNAME>";
		s = s + "<BOOKTYPE>" + bType + "</BOOKTYPE>";
		s = s + "<BOOKRECNO>" + bookrecno + "</BOOKRECNO>";
		s = s + "<FINISH>" + finished + "</FINISH>\n";
		s = s + "<CREATEMAN>" + createman + "</CREATEMAN>";
		s = s + "<CATALOGMAN>" + catlogman + "</CATALOGMAN>";
		s = s + "<CHECKMAN>" + checkman + "</CHECKMAN>\n";

		// record header as field 000
		s = s + "<FIELD>\n" + "<NAME>" + "000" + "</NAME>\n" + "<IDX>" + "  "
				+ "</IDX>\n" + "<VALUE>" + getHeader() + "</VALUE>\n" + "</FIELD>\n";

		// MARC-8 (ANSEL) values are converted to Unicode first
		if (getCharsetOldZ3950().equals("MARC-8")) {
			AnselToUnicode atu = new AnselToUnicode();
			for (int i = 0; i < bulktable.getRowCounts(); i++) {
				s = s + "<FIELD>\n" + "<NAME>"
						+ xmlUtils.changeXMLToValue((String) bulktable.getValue(i, "name"))
						+ "</NAME>\n<IDX>"
						+ xmlUtils.changeXMLToValue((String) bulktable.getValue(i, "idx"))
						+ "</IDX>\n"
						+ "<VALUE>"
						+ xmlUtils.changeXMLToValue(atu.convert((String) bulktable.getValue(
								i, "value"))) + "</VALUE></FIELD>\n";
			}
		} else {
			for (int i = 0; i < bulktable.getRowCounts(); i++) {
				s = s + "<FIELD>\n" + "<NAME>"
						+ xmlUtils.changeXMLToValue((String) bulktable.getValue(i, "name"))
						+ "</NAME>\n<IDX>"
						+ xmlUtils.changeXMLToValue((String) bulktable.getValue(i, "idx"))
						+ "</IDX>\n" + "<VALUE>"
						+ xmlUtils.changeXMLToValue((String) bulktable.getValue(i, "value"))
						+ "</VALUE></FIELD>\n";
			}
		}
		s = s + "</MARCDAT>\n";

		// escape backslashes and single quotes, drop line breaks
		s = s.replaceAll("\\\\", "\\\\\\\\");
		// This runs after backslash doubling, so the backslash added before each quote is not
		// doubled again.
		s = s.replaceAll("'", "\\\\'");
		s = s.replaceAll("\n", "");
		s = s.replaceAll("\r", "");

		return s;
	}

	public String getDetailXml() {
		String s = "";
		String s1 = "";
		s = "\n<MARC>\n<MARCTYPE>" + mType + "</MARCTYPE>\n" + "<BOOKTYPE>"
				+ bType + "</BOOKTYPE>\n" + "<HEAD>" + mHeader.getDat() + "</HEAD>\n";

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			s1 = "";
			s1 = "<FLD><FLDNAME>" + (String) fldBT.getValue(i, "name") + "</FLDNAME>"
					+ "<FLDIDX>" + (String) fldBT.getValue(i, "idx") + "</FLDIDX>";
			// The tag built just above is overwritten here. The & is replaced before < and >,
			// otherwise the & of the new &lt; and &gt; would be escaped a second time.
			s1 = (new StringBuilder()).append((String) fldBT.getValue(i, "value"))
					.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");
			// Values shorter than two characters produce no FLD element at all.
			if (s1.length() >= 2) {

				if (s1.indexOf(sDL_1) != -1) {
					// one <subX> element per subfield
					String[] strs = s1.split(sDL_1);
					s1 = "";
					for (int j = 0; j < strs.length; j++) {
						String subID = "";
						if (strs[j].length() <= 1) {
							continue;
						}
						subID = strs[j].substring(0, 1);
						s1 = s1 + "<sub" + subID + ">\n" + strs[j].substring(1) + "</sub"
								+ subID + ">\n";
					}
					s = s + "<FLD>" + "<FLDNAME>"
							+ (String) fldBT.getValue(i, "name") + "</FLDNAME>" + "<FLDIDX>"
							+ (String) fldBT.getValue(i, "idx") + "</FLDIDX>" + s1 + "</FLD>";
				} else {
					// A value with no subfield delimiter is wrapped whole in one subN element.
					s = s + "<FLD>" + "<FLDNAME>"
							+ (String) fldBT.getValue(i, "name") + "</FLDNAME>" + "<FLDIDX>"
							+ (String) fldBT.getValue(i, "idx") + "</FLDIDX>" + "<subN>" + s1
							+ "</subN></FLD>";
				}
			}
		}
		s = s + "</MARC>";
		return s;
	}
	
	/**
	 * This is the same as getDetailXml, but without the HEAD element, so mHeader is not read.
	 */
	public String getDetailXmlNoHeard() {
		String s = "";
		String s1 = "";
		s = "\n<MARC>\n<MARCTYPE>" + mType + "</MARCTYPE>\n" + "<BOOKTYPE>"
				+ bType + "</BOOKTYPE>\n" ;

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			s1 = "";
			s1 = "<FLD><FLDNAME>" + (String) fldBT.getValue(i, "name") + "</FLDNAME>"
					+ "<FLDIDX>" + (String) fldBT.getValue(i, "idx") + "</FLDIDX>";
			s1 = (new StringBuilder()).append((String) fldBT.getValue(i, "value"))
					.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");
			if (s1.length() >= 2) {

				if (s1.indexOf(sDL_1) != -1) {
					// one <subX> element per subfield
					String[] strs = s1.split(sDL_1);
					s1 = "";
					for (int j = 0; j < strs.length; j++) {
						String subID = "";
						if (strs[j].length() <= 1) {
							continue;
						}
						subID = strs[j].substring(0, 1);
						s1 = s1 + "<sub" + subID + ">\n" + strs[j].substring(1) + "</sub"
								+ subID + ">\n";
					}
					s = s + "<FLD>" + "<FLDNAME>"
							+ (String) fldBT.getValue(i, "name") + "</FLDNAME>" + "<FLDIDX>"
							+ (String) fldBT.getValue(i, "idx") + "</FLDIDX>" + s1 + "</FLD>";
				} else {
					s = s + "<FLD>" + "<FLDNAME>"
							+ (String) fldBT.getValue(i, "name") + "</FLDNAME>" + "<FLDIDX>"
							+ (String) fldBT.getValue(i, "idx") + "</FLDIDX>" + "<subN>" + s1
							+ "</subN></FLD>";
				}
			}
		}
		s = s + "</MARC>";
		return s;
	}

	/**
	 * Any exception while building the entry is printed and turns the result into an empty string.
	 * ISBN and ISSN are never converted from MARC-8.
	 */
	public String BriefXml(int index_num) {
		String retStr = "";
		// MARC-8 (ANSEL) values are converted to Unicode first
		if (getCharsetOldZ3950().equals("MARC-8")) {
			AnselToUnicode atu = new AnselToUnicode();
			try {
				retStr = "<BXML>\n" + "<RID>" + index_num + "</RID>\n"
						+ "<ISBN>" + xmlUtils.formatXML(getUFLD("isbn")) + "</ISBN>\n"
						+ "<ISSN>" + xmlUtils.formatXML(getUFLD("issn")) + "</ISSN>\n"
						+ "<AUTHOR>" + xmlUtils.formatXML(atu.convert(getUFLD("author")))
						+ "</AUTHOR>\n" + "<TITLE>"
						+ xmlUtils.formatXML(atu.convert(getUFLD("title"))) + "</TITLE>\n"
						+ "<PUBLISHER>" + xmlUtils.formatXML(atu.convert(getUFLD("publisher")))
						+ "</PUBLISHER>\n" + "</BXML>";
			} catch (Exception e) {
				retStr = "";
				System.out.println(e.toString());
			}
		} else {
			try {
				retStr = "<BXML>\n"
						+ "<RID>"
						+ index_num
						+ "</RID>\n"
						+ "<ISBN>" + xmlUtils.formatXML(getUFLD("isbn")) + "</ISBN>\n"
						+ "<ISSN>" + xmlUtils.formatXML(getUFLD("issn")) + "</ISSN>\n"
						+ "<AUTHOR>" + xmlUtils.formatXML(getUFLD("author")) + "</AUTHOR>\n"
						+ "<TITLE>" + xmlUtils.formatXML(getUFLD("title")) + "</TITLE>\n"
						+ "<PUBLISHER>" + xmlUtils.formatXML(getUFLD("publisher"))
						+ "</PUBLISHER>\n" + "</BXML>";
			} catch (Exception e) {
				retStr = "";
				System.out.println(e.toString());
			}
		}
		return retStr;
	}

	public String getFirstVAL(String fldName) {
		String tmpName = "";
		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (tmpName.equals(fldName)) {
				return (String) fldBT.getValue(i, "value");
			}
		}
		return "";
	}

	public String getFirstIdx(String fldName) {
		String tmpName = "";
		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (tmpName.equals(fldName)) {
				return (String) fldBT.getValue(i, "idx");
			}
		}
		return "";
	}

	public String getLastVAL(String fldName) {
		String tmpName = "";
		// Scans backwards, so the last field with this name wins.
		for (int i = fldBT.getRowCounts() - 1; i > -1; i--) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (tmpName.equals(fldName)) {
				if (tmpName.equals(fldName)) {
					return (String) fldBT.getValue(i, "value");
				}
			}
		}
		return "";
	}

	// values of all fields with this name, each prefixed with "]]"
	public String getAllVAL(String fldName) {
		String tmpName = "";
		String tmpVal = "";
		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (tmpName.equals(fldName)) {
				// For example, two matching fields "x" and "y" give "]]x]]y". No match gives "".
				tmpVal = tmpVal + "]]" + fldBT.getValue(i, "value");
			}
		}
		return tmpVal;
	}

	// first occurrence of subfield sfld in field fld
	public static String getDAT(String fld, String sfld) {
		int tmpI = 0;
		tmpI = fld.indexOf(sDL_1 + sfld);
		// The value starts after the delimiter and the code, so at least one character must follow
		// them. With fld "\x1FaAbc\x1Fbx" and sfld "a", tmpI is 0 and the result is "Abc".
		if (tmpI == -1 || fld.length() <= (tmpI + sfld.length() + 1)) {
			return "";
		}
		fld = fld.substring(tmpI + sfld.length() + 1);
		tmpI = fld.indexOf(sDL_1);
		if (tmpI == -1) {
			return fld.trim();
		}
		return fld.substring(0, tmpI).trim();
	}

	// last occurrence of subfield sfld in field fld
	public static String getDATLast(String fld, String sfld) {
		int tmpI = 0;
		tmpI = fld.lastIndexOf(sDL_1 + sfld);
		if (tmpI == -1 || fld.length() <= (tmpI + sfld.length() + 1)) {
			return "";
		}
		fld = fld.substring(tmpI + sfld.length() + 1);
		tmpI = fld.indexOf(sDL_1);
		if (tmpI == -1) {
			return fld.trim();
		}
		return fld.substring(0, tmpI).trim();
	}

	// all occurrences of subfield sfld, each followed by "]]"
	public static String getDAT_All(String fld, String sfld) {
		int tmpI = 0;
		String newVal = "";

		while (fld.indexOf(sDL_1 + sfld) != -1) {
			tmpI = fld.indexOf(sDL_1 + sfld);
			// Each pass cuts fld past the found code, so the loop always ends. "\x1Fax\x1Fay"
			// gives "x]]y]]", and an empty subfield still adds "]]".
			fld = fld.substring(tmpI + sfld.length() + 1);
			if (fld.indexOf(sDL_1) == -1) {
				newVal = newVal + fld.trim() + "]]";
			} else {
				newVal = newVal + fld.substring(0, fld.indexOf(sDL_1)).trim() + "]]";
			}
		}
		return newVal;
	}

	/**
	 * Collects the values of a field, or of one of its subfields.
	 * 
	 * @param fieldName_in
	 *            field tag of 3 characters, optionally followed by the subfield code
	 *            (4 characters) or by a separator and the subfield code (5 characters)
	 * @return the non-empty values, or null for an invalid field name
	 */
	public Vector getFieldVector(String fieldName_in) {
		Vector resultV = new Vector();
		if (fieldName_in == null || fieldName_in.equals("")
				|| fieldName_in.length() < 3)
			return null;
		String fieldName = "";
		String subField = "";
		fieldName = fieldName_in.substring(0, 3);
		// "200a" and "200$a" both mean subfield a of field 200. In the 5-character form the fourth
		// character is ignored. Any other length selects the whole field.
		if (fieldName_in.length() == 4) {
			subField = fieldName_in.substring(3);
		} else if (fieldName_in.length() == 5) {
			subField = fieldName_in.substring(4);
		}
		String tmpName = "";
		String tmpValue = "";
		String subFieldAll = "";
		String subFieldArr[] = null;
		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (tmpName.equals(fieldName)) {
				tmpValue = (String) fldBT.getValue(i, "value");
				if (tmpValue == null || tmpValue.equals(""))
					continue;
				if (subField.equals("")) {
					resultV.add(tmpValue);
				} else {
					subFieldAll = getDAT_All(tmpValue, subField);
					// split drops trailing empty strings, and blank entries are filtered below.
					subFieldArr = subFieldAll.split("]]");
					for (int j = 0; j < subFieldArr.length; j++) {
						if (subFieldArr[j] != null && !subFieldArr[j].trim().equals(""))
							resultV.add(subFieldArr[j]);
					}
				}
			}
		}
		return resultV;
	}

	/**
	 * First value found by getFieldVector, or an empty string.
	 * 
	 * @param fieldName
	 * @return
	 */
	public String getFieldValueOne(String fieldName) {
		String returnValue = "";
		Vector v = getFieldVector(fieldName);
		if (v != null && v.size() > 0) {
			if (v.get(0) != null)
				returnValue = (new StringBuilder()).append(v.get(0)).toString();
		}
		return returnValue;
	}

	// title text; fields 200 and 245 are assembled from several subfields
	private String getTIT(String sfield, String sfieldid) {
		String sret = "";
		// sfieldid must be exactly 5 characters, for example "200$a". For 200 and 245 its subfield
		// code is not used.
		if (sfieldid == null || sfieldid.length() != 5) {
			return sret;
		}
		if (sfieldid.substring(0, 3).equals("200")) {
			sret = chan_200_a(sfield);
		} else if (sfieldid.substring(0, 3).equals("245")) {
			sret = chan_245_a(sfield);
		} else {
			sret = getDAT(sfield, sfieldid.substring(4, 5));
		}
		return sret;
	}

	// joins subfields a, h, i and e of a 200 field
	private String chan_200_a(String sfld) {
		String sret = "";
		boolean h200 = false;
		String subFieldStr = "";
		String subFieldVal = "";
		boolean isGetE = false;
		// Each pass consumes one delimiter, one code and its value, and leaves sfld starting at
		// the next delimiter. "\x1FaMain\x1FhTwo\x1FiPart" gives "Main．Two，Part".
		while (sfld.indexOf(sDL_1) > -1) {
			sfld = sfld.substring(sfld.indexOf(sDL_1) + sDL_1.length());
			if (sfld.length() > 0) {
				subFieldStr = sfld.substring(0, 1);
				sfld = sfld.substring(1);
			}
			if (sfld.indexOf(sDL_1) > -1) {
				subFieldVal = sfld.substring(0, sfld.indexOf(sDL_1));
				sfld = sfld.substring(sfld.indexOf(sDL_1));
			} else {
				subFieldVal = sfld;
			}

			// A repeated subfield a is joined with ";".
			if (subFieldStr.equals("a")) {
				if (!sret.equals("")) {
					sret = sret + ";" + subFieldVal;
				} else {
					sret += subFieldVal;
				}
				isGetE = true;
			} else if (subFieldStr.equals("h")) {
				sret = sret + "．" + subFieldVal;
				h200 = true;
				isGetE = true;
			} else if (subFieldStr.equals("i")) {
				// After an h, the i part is joined with a full-width comma; otherwise it is joined
				// with a full-width full stop.
				if (h200) {
					sret = sret + "，" + subFieldVal;
				} else {
					sret = sret + "．" + subFieldVal;
				}
				isGetE = true;
			} else if (subFieldStr.equals("e")) {
				sret = sret + "：" + subFieldVal;
			} else if (subFieldStr.equals("9") || subFieldStr.equals("A")) {
				continue;
			} else {
				isGetE = false;
			}
		}
		return sret;
	}

	// joins subfields a, b, n and p of a 245 field
	private String chan_245_a(String sfld) {
		String sret = "";
		boolean h200 = false;
		// Only the first occurrence of each subfield is used. With a "Title", b "Sub", n "2" and p
		// "Part", the result is "Title: Sub. 2. Part".
		String suba = getDAT(sfld, "a");
		String subb = getDAT(sfld, "b");
		String subn = getDAT(sfld, "n");
		String subp = getDAT(sfld, "p");
		sret = suba;
		if (subb.length() > 0) {
			sret = sret + ": " + subb;
		}
		if (subn.length() > 0) {
			sret = sret + ". " + subn;
			h200 = true;
		}
		if (subp.length() > 0) {
			if (h200) {
				sret = sret + ". " + subp;
				
			} else {
				// Without n, p follows with ": ".
				sret = sret + ": " + subp;
			}
		}
		return sret;
	}
	public String getUFLD_Field(String colName){
		if (uniBT == null)
			return null;
		// Only row 0 of uniBT is read.
		return (String) uniBT.getValue(0, colName);
	}
}
