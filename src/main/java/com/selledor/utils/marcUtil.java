/*
 * Parses MARC bibliographic records into a per-field table, reads fields and subfields from it,
 * renders it as text or XML, rebuilds the record string from the table, and writes it to the
 * database along with its derived columns and index rows. A record enters through one of the
 * constructors, which normalize or fetch the raw string into sContent and call marcInit. marcInit
 * splits the directory and the data area with parseField into fldBT, whose rows hold name, idx and
 * value. getUFLD and the index writers read row 0 of uniBT and idxBT, which are filled through
 * setUniBT and setIdxBT, for example with the results of initUniBT and initIdxBT. The isExist*
 * checks set exist and bookrecno on a match, and insBib and insBib_a refuse to insert while exist
 * is true.
 */
package com.selledor.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.marc4j.util.AnselToUnicode;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;
import java.io.StringReader;
import java.util.Hashtable;

public class marcUtil {

	/**
	 * Character 29. It is appended once at the end of every record that mergMarc builds, and
	 * preParse maps the caller's record terminator to it.
	 */
	static String rDL_1 = Character.toString((char) 29);

	/**
	 * Character 30. mergMarc writes it after the directory and after the data of each field, so
	 * every directory length and the header's base address count it.
	 */
	static String fDL_1 = Character.toString((char) 30);

	/**
	 * Character 31, which starts every subfield. getDAT and its variants search for it followed by
	 * the subfield code, and parseField uses its first position to decide how many leading
	 * characters are indicators.
	 */
	public static String sDL_1 = Character.toString((char) 31);

	/**
	 * Used unquoted as the record number in every SQL statement this class builds. The insert
	 * methods overwrite it with a sequence value, and a successful duplicate check overwrites it
	 * with the matched record.
	 */
	String bookrecno  = ""; //书目主键,OPAC和系统不同
	String vendor     = ""; //图书厂商
	String batch      = ""; //批次
	String createman  = ""; //数据建立员
	String catlogman  = ""; //先编人员
	String checkman   = ""; //审校人员
	String libcode    = ""; //馆代码

	/**
	 * getPrice and getTITLE treat any value other than "USMARC" as CNMARC, while getCallnoThisLib
	 * and getCallnoThisLibGetFirst return "" for a value that is neither of the two.
	 */
	String mType       = "CNMARC"; //MARC类型
	/**
	 * The value "2" switches the ISBN, price and duplicate-check lookups to the serial fields.
	 * Several statements splice it without quotes, so it must be numeric text there.
	 */
	String bType       = "1"; //书目类型
	/**
	 * Written to the finish column by the biblios inserts. updBib's audit branch sets that column
	 * to 9, and delBib deletes only rows whose finish is not 9.
	 */
	String finished    = "1";
	/**
	 * Spliced into the insert statements as an integer and written only through setSign.
	 */
	int booksign     = 0;
	boolean findexist  = false;
	/**
	 * Set true only at the very end of marcInit, after the header, the directory and every field
	 * have parsed; each early return in marcInit leaves it false.
	 */
	boolean right      = false; //记录是否解析成功
	/**
	 * Cleared at the start of the duplicate checks and set true together with bookrecno when a
	 * match is found; insBib and insBib_a return "-2" while it is true.
	 */
	boolean exist      = false; //记录是否存在
	/**
	 * updBib tests audit before catlog, so when both are set only the audit branch (finish 9,
	 * checkman, checktime) runs.
	 */
	boolean audit      = false;
	boolean catlog     = false;
	/**
	 * When false, the duplicate checks also match an ISBN's ISBN-10 or ISBN-13 conversions; when
	 * true, they compare the value only as given. isExistBibFree(Connection,String) sets it on a
	 * "_ISBN" marker and never clears it.
	 */
	boolean isbnPrimary = false; //如果为true，以ISBN为主题索引

	/**
	 * When true, the duplicate-check queries are sent without the rownum<2 limit that otherwise
	 * restricts them to one row.
	 */
	boolean isOrderFindbook = false; //是否验收新书验收

	/**
	 * The whole record string. marcInit parses it; delField, replaceMarc and a non-UTF8 marcInit
	 * replace it with a rebuilt record; and it is what the insert and update methods store.
	 */
	String sContent   = ""; //记录内容

	/**
	 * Assigned in marcInit as soon as the content reaches 24 characters. outPutField, outPutXml,
	 * getDetailXml and the instance mergMarc methods read its header text, so they need a record
	 * that got that far.
	 */
	marcHeader mHeader;
	
	/**
	 * One row per directory entry, in directory order, with the columns name (3-character tag),
	 * idx (indicators) and value (data without indicators or terminator); every lookup scans it
	 * linearly.
	 */
	BulkTable fldBT    = new BulkTable(); //字段BT
	/**
	 * Row 0 maps each unified column name, such as isbn, title or price, to a tag string of 3
	 * characters, or of 5 (tag, separator, code); getUFLD and replaceMarc read that row.
	 */
	BulkTable uniBT    = new BulkTable(); //合成字段BT
	/**
	 * Row 0 holds one ';'-separated index specification per index column (autidx, claidx and so
	 * on), which fieldIDX and prepareFieldIDX read.
	 */
	BulkTable idxBT    = new BulkTable(); //索引BT

	/**
	 * When this equals "MARC-8", outPutField, editXML and BriefXml pass values through
	 * AnselToUnicode before output; any other value leaves the text as it is.
	 */
	private String charsetOldZ3950 = "";
	/**
	 * A null argument is stored as "", so the equals tests on the getter's result never meet null.
	 */
	public void setCharsetOldZ3950(String charset){
		if ( charset == null )
			charset = "";
		this.charsetOldZ3950 = charset;
	}

	public String getCharsetOldZ3950(){
		if ( this.charsetOldZ3950 == null )
			this.charsetOldZ3950 = "";
		return this.charsetOldZ3950;
	}
	
	/**
	 * Builds a record from raw text whose delimiters are given as decimal character codes in fdl,
	 * sdl and rdl. preParse maps those delimiters to this class's own before marcInit decodes the
	 * data area with charset. Input under 24 characters returns at once, leaving empty content,
	 * the default types and right false.
	 */
	public marcUtil(String mtype, String btype, String srcDat, String fdl,
			String sdl, String rdl, String charset) throws IOException {

		if (srcDat.length() < 24)
			return;

		// preParse can drop leading characters, so the normalized text may be shorter than srcDat;
		// marcInit repeats the 24-character check on it.
		this.sContent = this.preParse(srcDat, fdl, sdl, rdl);
		this.mType = mtype;
		this.bType = btype;

		this.marcInit(charset);
	}

	/**
	 * Each element is one field written as tag (3 characters), indicators (2) and data, with
	 * element 0 being "000  " followed by the header. If element 0 does not start that way,
	 * mergMarc returns "HDerr001", which marcInit rejects at its length check, so right stays
	 * false.
	 */
	public marcUtil(String mtype, String btype, Vector datV) throws IOException {
		this.sContent = this.mergMarc(datV);
		this.mType = mtype;
		this.bType = btype;

		this.marcInit("UTF8");
	}

	/**
	 * Loads one row from table and parses it as UTF8. book_vendor is keyed by recno, every other
	 * table by bookrecno, and only biblios also supplies finish and the three staff columns. Any
	 * row count other than exactly one returns with the object unparsed and right false.
	 */
	public marcUtil(Connection con, String bookid, String table)
			throws SQLException, IOException {
		// Both values are checked before being spliced. The id must parse as an integer, and the
		// table name may hold only letters, digits, '_', '.' and '$'; otherwise SQLException is
		// thrown before any query runs.
		String idLiteral = numericLiteral(bookid);
		String tableLiteral = tableIdentifier(table);
		String sql = "select marcformat,booktype,marccontent" + " from "
				+ tableLiteral + " where bookrecno = " + idLiteral;

		// The equals tests use the table argument exactly as passed, so they are case-sensitive.
		if (table.equals("book_vendor"))
			sql = "select marcformat,booktype,marccontent" + " from " + tableLiteral
					+ " where recno = " + idLiteral;

		if (table.equals("biblios"))
			sql = "select marcformat,booktype,marccontent,finish,createman,catalogman,checkman"
					+ " from " + tableLiteral + " where bookrecno = " + idLiteral;

		BulkTable marcBT = DbUtil.btQuery(con, 0, 0, sql);
		if (marcBT.getRowCounts() != 1)
			return;
		this.bookrecno = bookid;
		this.sContent = (String) marcBT.getValue(0, "marccontent");
		this.mType = (String)marcBT.getValue(0, "marcformat");
		// Concatenating with "" turns a numeric column value into text and a null one into the
		// string "null".
		this.bType = marcBT.getValue(0, "booktype") + "";
		if (table.equals("biblios")) {
			this.finished = marcBT.getValue(0, "finish") + "";
			this.createman = marcBT.getValue(0, "createman") + "";
			this.catlogman = marcBT.getValue(0, "catalogman") + "";
			this.checkman = marcBT.getValue(0, "checkman") + "";
		}
		this.marcInit("UTF8");
	}

	/**
	 * Returns the canonical integer text of the trimmed value, e.g. " 0042 " gives "42" and "-7"
	 * stays "-7". Null, blank, decimal or non-digit input throws SQLException instead of
	 * returning.
	 */
	private static String numericLiteral(String value) throws SQLException {
		if (value != null) {
			try {
				return new BigInteger(value.trim()).toString();
			} catch (NumberFormatException e) {
			}
		}
		throw new SQLException("Invalid numeric value: " + value);
	}

	/**
	 * Returns the name unchanged when it is non-empty and every character is a letter or digit (by
	 * Character.isLetterOrDigit, so non-ASCII letters pass too), '_', '.' or '$'. For example,
	 * "book_vendor" passes and "biblios x" fails on its space.
	 */
	private static String tableIdentifier(String table) throws SQLException {
		if (table != null && table.length() > 0) {
			for (int i = 0; i < table.length(); i++) {
				char c = table.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$')
					throw new SQLException("Invalid table name: " + table);
			}
			return table;
		}
		throw new SQLException("Invalid table name: " + table);
	}

	/**
	 * Decodes sContent through three checks. Each check, on failure, prints the record number with
	 * a tag and the content, then returns with right false: content under 24 characters, a header
	 * that marcHeader reports as not right, or content shorter than the header's data start. A
	 * failed parseField does the same.
	 */
	public void marcInit(String charset) throws IOException {
		String tmpString = "";

		if (sContent.length() < 24) {
			System.out.println(bookrecno + "erro01");
			System.out.println(sContent);
			return;
		}

		this.mHeader = new marcHeader(sContent.substring(0, 24));

		if (!mHeader.isRight()) {
			System.out.println(bookrecno + "erro02");
			System.out.println(sContent);
			return;
		}

		if (sContent.length() < mHeader.datStart) {
			System.out.println("lengthError:"+bookrecno+":erro03");
			System.out.println(sContent);
			return;
		}

		// The directory runs from position 24 up to one character before datStart, leaving out the
		// terminator that closes it. The data area is converted to bytes with charset, because the
		// directory's lengths and offsets count bytes, not characters.
		String sIdx = sContent.substring(24, mHeader.datStart - 1);
		byte[] sDat = sContent.substring(mHeader.datStart).getBytes(charset);

		if (!parseField(sIdx, sDat, charset)) {
			System.out.println(bookrecno + "erro04");
			System.out.println(sContent);
			return;
		}

		// For any charset name other than exactly "UTF8", the record is rebuilt from fldBT by
		// mergMarc(BulkTable), which counts lengths in UTF8 bytes. sContent then holds a record
		// whose directory matches its UTF8 encoding.
		if (!charset.equals("UTF8")) {
			sContent = mergMarc(this.fldBT);
		}

		this.right = true;
	}

	public void setBookRecno(String bkrecno) {
		this.bookrecno = bkrecno;
	}

	public void setMType(String mtype) {
		this.mType = mtype;
	}

	public void setBType(String btype) {
		this.bType = btype;
	}

	public void setVendor(String vd) {
		this.vendor = vd;
	}

	public void setBatch(String bth) {
		this.batch = bth;
	}

	public void setFinished(String fs) {
		this.finished = fs;
	}

	/**
	 * Same effect as setCreateman. The value is stored as createman in biblios, book_vendor and
	 * ser_vendor, and as entryman in middles.
	 */
	public void setCreator(String in) {
		this.createman = in;
	}

	public void setCreateman(String in) {
		this.createman = in;
	}

	public void setCatlogman(String in) {
		this.catlogman = in;
	}

	public void setCheckman(String in) {
		this.checkman = in;
	}

	public void setSign(int in) {
		this.booksign = in;
	}

	public void setFindExit(boolean in) {
		this.findexist = in;
	}

	public void setAudit(boolean in) {
		this.audit = in;
	}

	public void setCatlog(boolean in) {
		this.catlog = in;
	}

	/**
	 * Setting this true makes insBib and insBib_a return "-2" without inserting.
	 */
	public void setExit(boolean in) {
		this.exist = in;
	}

	public void setLibcode(String libcode) {
		this.libcode = libcode;
	}

	public void setIsOrderFindbook(boolean isOrderFindbook) {
		this.isOrderFindbook = isOrderFindbook;
	}

	public String getBookRecno() {
		return this.bookrecno;
	}

	public String getMType() {
		return this.mType;
	}

	public String getBType() {
		return this.bType;
	}

	public String getVendor() {
		return this.vendor;
	}

	public String getBatch() {
		return this.batch;
	}

	public String getFinished() {
		return this.finished;
	}

	/**
	 * After a non-UTF8 parse, delField or replaceMarc, this is the rebuilt record, not the text
	 * originally given.
	 */
	public String getMarcContent() {
		return sContent;
	}

	/**
	 * Replaces the text only. fldBT and mHeader keep the old parse until marcInit runs again, and
	 * the insert and update methods store this text while taking the index values from fldBT.
	 */
	public void setMarcContent(String in) {
		this.sContent = in;
	}

	/**
	 * Returns the first 24 characters, or the whole content when it has 24 or fewer; it reads
	 * sContent, so after a rebuild it shows the normalized header.
	 */
	public String getHeader() {
		if (sContent.length() > 24)
			return sContent.substring(0, 24);
		else
			return sContent;
	}

	/**
	 * Takes the first field with the preferred tag and, within it, the last occurrence of the
	 * price subfield. It falls back to the other standard-number field and, for CNMARC, then to
	 * 091$d and 016$d. A found text goes through compose_marc.getNumberStr; nothing found gives
	 * "0.00". For example, a CNMARC monograph with no 010$d but 011$d "CNY12.00" yields
	 * getNumberStr("CNY12.00").
	 */
	public String getPrice() {
		String retS = "";

		if (this.mType.equals("USMARC")) { //USMARC
			if (this.bType.equals("2")) { //if 连续出版物 then 022c else 020c
				retS = this.getDATLast(this.getFirstVAL("022"), "c");
				if (retS.equals("")) {
					retS = this.getDATLast(this.getFirstVAL("020"), "c");
				}
			} else {
				retS = this.getDATLast(this.getFirstVAL("020"), "c");
				if (retS.equals("")) {
					retS = this.getDATLast(this.getFirstVAL("022"), "c");
				}
			}
		} else { //CNMARC

			if (this.bType.equals("2")) { //if 连续出版物 then 011d else 010d
				retS = this.getDATLast(this.getFirstVAL("011"), "d");
				if (retS.equals("")) {
					retS = this.getDATLast(this.getFirstVAL("010"), "d");
				}
			} else {
				retS = this.getDATLast(this.getFirstVAL("010"), "d");
				if (retS.equals("")) {
					retS = this.getDATLast(this.getFirstVAL("011"), "d");
				}
			}

			if (retS == null || retS.equals("")) {
				retS = this.getDATLast(this.getFirstVAL("091"), "d");
			}

			if (retS == null || retS.equals("")) {
				retS = this.getDATLast(this.getFirstVAL("016"), "d");
			}
		}
		if (retS.equals(""))
			return "0.00";
		else {
			retS = compose_marc.getNumberStr(retS);
			return retS;
		}
	}

	// 以bookrecno为参数，从biblios获取价格
	public String getPrice(Connection con, String bookrecno) {
		// Reads the stored price column rather than the record. "-1", "null" and "" give "0.00". A
		// non-numeric bookrecno prints its SQLException and leaves "0.00" as the text passed to
		// getNumberStr. An exception from getNumberStr keeps the untouched text.
		String tmpPrice = "0.00";
		// 获取biblios的price
		try {
			tmpPrice = DbUtil.sqlSELECT(con, "select price from biblios where bookrecno =" + numericLiteral(bookrecno));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (tmpPrice.equals("-1") || tmpPrice.equals("null")
				|| tmpPrice.equals("")) {
			tmpPrice = "0.00";
		}
		else {
			try{
				tmpPrice = compose_marc.getNumberStr(tmpPrice);
			}catch(Exception e){}
		}
		
		return tmpPrice;
	}

	/**
	 * Uses the CNMARC tags whatever mType is: 011$a for serials (bType "2") and 010$a otherwise,
	 * taken from the first such field.
	 */
	public String getISBN() {
		if (this.bType.equals("2")) //if 连续出版物 then 011a else 010a
		{
			return this.getDAT(this.getFirstVAL("011"), "a");
		} else
			return this.getDAT(this.getFirstVAL("010"), "a");
	}

	// 获取题名
	public String getTITLE() {
		// Only subfield a of the first 245 or 200 field; getUFLD("title") instead assembles a
		// fuller title through getTIT.
		if (this.mType.equalsIgnoreCase("USMARC"))
			return this.getDAT(this.getFirstVAL("245"), "a");
		else
			return this.getDAT(this.getFirstVAL("200"), "a");
	}

	public String getOldBookrecno() {
		// Takes the last field tagged "000" and returns its leading run of digits. For example,
		// the value "123456abc" gives "123456", and a value beginning with a subfield delimiter
		// gives "".
		String tmpbookrecno = this.getLastVAL("000");
		String oldBookrecno = "";

		while (tmpbookrecno.length() > 0
				&& Character.isDigit(tmpbookrecno.charAt(0))) {
			oldBookrecno += tmpbookrecno.charAt(0);
			tmpbookrecno = tmpbookrecno.substring(1);
		}
		return oldBookrecno;
	}

	//传入自定义的MARC字段，取其开头的数字作为原书目记录号
	public String getOldBookrecno(String cusMarcField) {
		// Same digit scan on the last field with the given tag; an absent tag gives "".
		String tmpbookrecno = this.getLastVAL(cusMarcField);
		String oldBookrecno = "";

		while (tmpbookrecno.length() > 0
				&& Character.isDigit(tmpbookrecno.charAt(0))) {
			oldBookrecno += tmpbookrecno.charAt(0);
			tmpbookrecno = tmpbookrecno.substring(1);
		}
		return oldBookrecno;
	}
	
	/**
	 * Returns the live table, not a copy. Edits made through it change what the lookups and
	 * mergMarc see, but sContent is rebuilt only when a mergMarc result is stored.
	 */
	public BulkTable getFldBT() {
		return this.fldBT;
	}

	public void setFldBT(BulkTable in) {
		this.fldBT = in;
	}

	/**
	 * Returns $f of the first holdings field (905 for CNMARC, 950 for USMARC) whose $a, trimmed,
	 * equals libcode exactly. For example, with 905 $aA01$fTP311/12 and 905 $aB02$fTP311/15,
	 * libcode "B02" gives "TP311/15". No match gives "".
	 */
	public String getCallnoThisLib(String libcode) {
		String tmpName = "";

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (this.getMType().equals("CNMARC") && tmpName.equals("905")
					&& getDAT((String) fldBT.getValue(i, "value"), "a").trim().equals(libcode)) {
				return getDAT((String) fldBT.getValue(i, "value"), "f");
			}
			if (this.getMType().equals("USMARC") && tmpName.equals("950")
					&& getDAT((String) fldBT.getValue(i, "value"), "a").trim().equals(libcode)) {
				return getDAT((String) fldBT.getValue(i, "value"), "f");
			}
		}
		return "";
	}

	// 通过图书馆代码取架位号，如果没有找到指定馆代码则返回第一个架位号。
	public String getCallnoThisLibGetFirst(String libcode) {
		// Becomes true when any holdings field of the record's format was seen, and only then is
		// the first-field fallback below used.
		boolean flag = false;
		String tmpName = "";

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");

			if (this.getMType().equals("CNMARC") && tmpName.equals("905")) {
				if (getDAT((String) fldBT.getValue(i, "value"), "a").trim().equals(libcode)) {
					return getDAT((String) fldBT.getValue(i, "value"), "f");
				}
				flag = true;
			}

			if (this.getMType().equals("USMARC") && tmpName.equals("950")) {
				if (getDAT((String) fldBT.getValue(i, "value"), "a").trim().equals(libcode)) {
					return getDAT((String) fldBT.getValue(i, "value"), "f");
				}
				flag = true;
			}
		}
		// 取第一个架位号
		// This fallback applies only when the library code matched no field but at least one 905
		// or 950 field exists. The result is subfield f of the first such field.
		if (this.getMType().equals("CNMARC") && flag) {
			String firstVAL = this.getFirstVAL("905");
			return getDAT(firstVAL, "f");
		} else if (this.getMType().equals("USMARC") && flag) {
			String firstVAL = this.getFirstVAL("950");
			return getDAT(firstVAL, "f");
		}
		return "";
	}

	/**
	 * field names the tag and the subfield: 4 characters as tag plus code ("905f"), or 5 as tag,
	 * separator and code ("905$f"). Any other length keeps 905$f. Unlike getCallnoThisLib, mType
	 * is ignored; the match is still on $a being equal to libcode.
	 */
	public String getShelfThisLib(String libcode, String field) {
		String fld = "905";  //CNMARC标准 收藏机构
		String sub = "f";  //架位号
		if ( field.length() == 4 ) { 
			fld = field.substring(0,3);
			sub = field.substring(3);
		}
		else if ( field.length() == 5 ) {
			fld = field.substring(0,3);
			sub = field.substring(4);
		}
		
		String tmpName = "";
		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String)fldBT.getValue(i,"name");
			if (tmpName.equals(fld) && getDAT((String)fldBT.getValue(i,"value"),"a").trim().equals(libcode)) {
				return getDAT((String)fldBT.getValue(i,"value"),sub);
			}
		}
		return "";
	}

	public boolean isRight() {
		return this.right;
	}

	public boolean isExist() {
		return this.exist;
	}

	/**
	 * Normalizes raw record text. It maps the caller's delimiters to this class's own, appends the
	 * record terminator if it is missing, drops leading characters until the first five are
	 * digits, and blanks two-byte characters in the header. The terminator check must follow the
	 * mapping; otherwise a record ending in the caller's terminator would get a second one.
	 */
	public String preParse(String srcDat, String fdl, String sdl, String rdl) {
		// Each delimiter argument must be decimal text such as "30"; non-numeric text throws
		// NumberFormatException out of the constructor.
		String tmpFDL_1 = Character.toString((char) (new Integer(fdl))
				.intValue());
		String tmpSDL_1 = Character.toString((char) (new Integer(sdl))
				.intValue());
		String tmpRDL_1 = Character.toString((char) (new Integer(rdl))
				.intValue());

		if (!tmpFDL_1.equals(fDL_1))
			srcDat = srcDat.replace(tmpFDL_1, fDL_1);

		if (!tmpSDL_1.equals(sDL_1))
			srcDat = srcDat.replace(tmpSDL_1, sDL_1);

		if (!tmpRDL_1.equals(rDL_1))
			srcDat = srcDat.replace(tmpRDL_1, rDL_1);

		if (!srcDat.substring(srcDat.length() - 1).equals(rDL_1))
			srcDat += rDL_1;

		// Drops one character at a time until Common.isDigitS accepts the first five characters.
		// For example, text starting with a line break before the record length loses that break.
		// The loop stops once five or fewer characters remain.
		while (srcDat.length() > 5 && !Common.isDigitS(srcDat.substring(0, 5))) {
			srcDat = srcDat.substring(1);
		}
		//头标区超过24个字节时，将其中的双字节字符替换为空格。
		if(srcDat.length() < 24)return srcDat;
		String tmpHeader = srcDat.substring(0, 24);
		String newHeader = "";
		if (tmpHeader.getBytes().length > 24) {
			for (int i = 0; i < 24; i++) {
				if (tmpHeader.substring(i, 1 + i).getBytes().length == 2)
					newHeader = newHeader + " ";
				else
					newHeader = newHeader + tmpHeader.substring(i, 1 + i);
			}
			srcDat = newHeader + srcDat.substring(24);
			return srcDat;
		} else {
			return srcDat;
		}
	}

	/**
	 * @param conn
	 * @param marctype
	 * @param booktype
	 * @return
	 * @throws SQLException   
	 * @description 根据marc类型和图书类型对应的p_m_unifield取出相应的数据
	 */
	public static BulkTable initUniBT(Connection conn, String marctype,
			String booktype) throws SQLException {
		try {
			// The format name is quoted by doubling single quotes, and booktype must be an
			// integer. If no row matches the booktype, the first row for the format (rownum<2) is
			// returned instead; a null format becomes the literal 'null'.
			String safeMarctype = marctype == null ? null : marctype.replace("'", "''");
			String sql = "select * from p_m_unifield where marcname='"
					+ safeMarctype + "' and booktype=" + numericLiteral(booktype);
			BulkTable bt = DbUtil.btQuery(conn, 0, 0, sql);

			if (bt.getRowCounts() >= 1) {
				return bt;
			} else {
				sql = "select * from p_m_unifield where marcname='" + safeMarctype
						+ "' and rownum<2";
				return DbUtil.btQuery(conn, 0, 0, sql);
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setUniBT(BulkTable srcBT) {
		this.uniBT = srcBT;
	}

	/**
	 * Returns every p_marc row for the format and integer booktype, with no fallback row; the
	 * insert and update methods read only row 0 of the result.
	 */
	public static BulkTable initIdxBT(Connection conn, String marctype,
			String booktype) throws SQLException {
		try {
			String safeMarctype = marctype == null ? null : marctype.replace("'", "''");
			String sql = "select * from p_marc where marcname = '" + safeMarctype
					+ "' and booktype = " + numericLiteral(booktype);
			return DbUtil.btQuery(conn, 0, 0, sql);

		} catch (SQLException e) {
			throw e;
		}
	}

	public void setIdxBT(BulkTable srcBT) {
		this.idxBT = srcBT;
	}

	/**
	 * Rebuilds fldBT from the directory. Each 12-character entry gives the tag (3), the field
	 * length (4) and the start offset (5), both counted in bytes of dat; e.g. "200003400120" is
	 * tag 200, 34 bytes from offset 120. Each field's last byte, its terminator, is dropped. Any
	 * exception prints a message and returns false, leaving the rows parsed so far in fldBT.
	 */
	public boolean parseField(String idx, byte[] dat, String charset) {
		int tmpStart, flen, fstart, fieldNum;
		String tmp;
		try {
			String tmpString = null;
			this.fldBT = new BulkTable();
			this.fldBT.setColumnCount(3);

			// Integer division ignores a trailing partial entry, e.g. a 40-character directory
			// yields 3 fields.
			fieldNum = idx.length() / 12; //每个目次项12位，得出字段数
			tmpStart = 0;
			fstart = 0;
			flen = 0;

			for (int i = 0; i < fieldNum; i++) {

				RowHash onerow = new RowHash();

				flen = Integer.parseInt(idx.substring(tmpStart + 3,
						tmpStart + 7));
				fstart = Integer.parseInt(idx.substring(tmpStart + 7,
						tmpStart + 12));
				tmp = idx.substring(tmpStart, tmpStart + 3);
				onerow.put("name", tmp);

				// Clamps a field whose declared extent runs past the data, so the String
				// constructor stays in range. For example, start 100 and length 50 with 120 bytes
				// of data becomes length 20, of which 19 bytes are read.
				if (fstart + flen - 1 > dat.length) {
					flen = dat.length - fstart;
				}

				// This decode, one byte short so the terminator is excluded, serves only to find
				// the first delimiter; the stored value is decoded again from the matching offset.
				tmpString = new String(dat, fstart, flen - 1 , charset);
				// A delimiter at position 0 means no indicators; idx becomes two spaces and the
				// value keeps its leading delimiter.
				if (tmpString.indexOf(sDL_1) == 0) {
					onerow.put("idx", "  ");
					onerow.put("value", new String(dat, fstart, flen - 1, charset));
				} else if (tmpString.indexOf(sDL_1) == 1) {
					onerow.put("idx", new String(dat, fstart, 1, charset)+" " );
					onerow.put("value", new String(dat, fstart + 1, flen - 2, charset));
				} else if (tmpString.indexOf(sDL_1) != -1) {
					onerow.put("idx", new String(dat, fstart, 2, charset));
					onerow.put("value", new String(dat, fstart + 2, flen - 3, charset));
				} else {
					onerow.put("idx", "");
					onerow.put("value", new String(dat, fstart, flen - 1, charset));
				}
				
				this.fldBT.putValueByRow(onerow);

				tmpStart = tmpStart + 12;
			}
			
			return true;

		} catch (NumberFormatException ne) {

			System.out.println("marcUtil.parseField" + bookrecno + ne.toString());

			return false;
		} catch (Exception e) {
			System.out.println(bookrecno + e.toString());
			return false;
		}

	}

	/**
	 * Renders the record as lines of "tag|indicators|value", beginning with a HEA line for the
	 * header. Values over 40 characters or 60 default-charset bytes are split into 30-character
	 * pieces ending in "-", continued on lines prefixed with "   |  |". The whole text is then
	 * rewritten so it can be embedded: brackets and "--" become full-width forms, & becomes &amp;,
	 * the subfield delimiter becomes □, and backslashes and quotes are escaped.
	 */
	public String outPutField() {
		String retString = "";
		String tmpS = "";
		String tmpS1 = "";
		retString = "HEA|  |" + mHeader.getDat() + "\n"; //头记录的标识符为HEA

		AnselToUnicode atu = null;
		if ( this.getCharsetOldZ3950().equals("MARC-8")){
			atu = new AnselToUnicode();
		}

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpS1 = (String) fldBT.getValue(i, "name")
					+ "|"
					+ (((String) fldBT.getValue(i, "idx")).trim().equals("") ? "  "
					: (String) fldBT.getValue(i, "idx")) + "|";
			tmpS = (String) fldBT.getValue(i, "value");
			
			if ( this.getCharsetOldZ3950().equals("MARC-8") ){
				tmpS = atu.convert(tmpS);
			}
			
			// For example, a 75-character ASCII value prints characters 0-29 on the first line and
			// 30-59 on a second line, both ending in "-", and the last 15 on a third line without
			// "-". A value under 30 characters that still exceeds 60 bytes is printed whole on one
			// line ending in "-".
			if (tmpS.getBytes().length > 60 || tmpS.length() > 40) {
				if (tmpS.length() < 30) {
					tmpS1 = tmpS1 + tmpS.substring(0, tmpS.length()) + "-\n";
					tmpS = tmpS.substring(tmpS.length());
				} else {
					tmpS1 = tmpS1 + tmpS.substring(0, 30) + "-\n";
					tmpS = tmpS.substring(30);
				}
				while (tmpS.getBytes().length > 60 || tmpS.length() > 40) {
					if (tmpS.length() < 30) {
						tmpS1 = tmpS1 + "   |  |"
								+ tmpS.substring(0, tmpS.length()) + "-\n";
						tmpS = tmpS.substring(tmpS.length());
					} else {
						tmpS1 = tmpS1 + "   |  |" + tmpS.substring(0, 30)
								+ "-\n";
						tmpS = tmpS.substring(30);
					}
				}
				if (tmpS.length() != 0) {
					tmpS1 = tmpS1 + "   |  |" + tmpS + "\n";
				}
			} else {
				tmpS1 = tmpS1 + tmpS + "\n";
			}

			retString += tmpS1;
		}
		
		// The "<<" and ">>" pairs are replaced before the single brackets; otherwise each pair
		// would become two full-width brackets instead of 《 and 》.
		retString = retString.replaceAll("<<","《");
		retString = retString.replaceAll(">>","》");
		retString = retString.replaceAll("<","＜");
		retString = retString.replaceAll("<","＜");
		retString = retString.replaceAll(">","＞");
		retString = retString.replaceAll("--","－－");
		// The & is escaped after the bracket replacements, which add no ampersands, so nothing is
		// escaped twice.
		retString = retString.replaceAll("&","&amp;");
		retString = retString.replaceAll(sDL_1,"□");
		// Backslashes are doubled before quotes get their backslash, so the added backslashes are
		// not doubled again; e.g. it's becomes it\'s.
		retString = retString.replaceAll("\\\\", "\\\\\\\\");
		retString = retString.replaceAll("'", "\\\\'");

		return retString;
	}

	/**
	 * Wraps mType, bType, the raw sContent, the header and each field's name, idx and value in a
	 * flat XML shape, inserting them as they are; the initial "HEA" assigned to retString is
	 * replaced straight away.
	 */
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

	/**
	 * Produces the editor's XML: record metadata, the header as a pseudo-field 000, then every
	 * field with name, idx and value passed through xmlUtils.changeXMLToValue. Afterwards,
	 * backslashes and single quotes get a backslash and every CR and LF is removed, so the result
	 * is a single line that can sit inside a single-quoted string.
	 */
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
		s = s.replaceAll("'", "\\\\'");
		s = s.replaceAll("\n", "");
		s = s.replaceAll("\r", "");

		return s;
	}

	/**
	 * Emits one FLD element per field, with each subfield as its own element named after its code;
	 * a value without any delimiter becomes a single <subN>. Values under two characters are left
	 * out. For example, "$aRed$bBlue", with $ for sDL_1, gives
	 * "<suba>\nRed</suba>\n<subb>\nBlue</subb>\n".
	 */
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
			if (s1.length() >= 2) {

				if (s1.indexOf(sDL_1) != -1) {
					// one <subX> element per subfield
					String[] strs = s1.split(sDL_1);
					s1 = "";
					for (int j = 0; j < strs.length; j++) {
						String subID = "";
						// Pieces of one character or less produce no element; this covers the
						// empty piece before the first delimiter and a code with no data.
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
	 * Same rendering as getDetailXml without the HEAD element, so it does not read mHeader.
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
	 * Builds a brief entry from the unified columns isbn, issn, author, title and publisher, each
	 * through xmlUtils.formatXML, with index_num as RID. In MARC-8 mode only author, title and
	 * publisher are converted with AnselToUnicode. Any exception is printed and gives "".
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

	/**
	 * Returns the value of the first row whose tag equals fldName exactly, or "" when there is
	 * none, so "10" never matches "010".
	 */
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

	/**
	 * Returns "" both when no field matches and when the first match has no indicators.
	 */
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

	/**
	 * Scans from the last row backwards, so among repeated tags the one latest in directory order
	 * is returned.
	 */
	public String getLastVAL(String fldName) {
		String tmpName = "";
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
		// For example, two 701 fields "x" and "y" give "]]x]]y"; fieldIDX and prepareFieldIDX
		// split this text again on ']'.
		String tmpName = "";
		String tmpVal = "";
		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (tmpName.equals(fldName)) {
				tmpVal = tmpVal + "]]" + fldBT.getValue(i, "value");
			}
		}
		return tmpVal;
	}

	// first occurrence of subfield sfld in field fld
	public static String getDAT(String fld, String sfld) {
		// sfld may be longer than one character, and fieldIDX passes four-character embedded tags
		// such as "1200". The value runs from just after the match to the next delimiter, trimmed.
		// For example, "$aA$bB$aC" with "a", writing $ for sDL_1, gives "A"; a code at the very
		// end of the field gives "".
		int tmpI = 0;
		tmpI = fld.indexOf(sDL_1 + sfld);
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
		// For example, "$dCNY10$dCNY12" with "d", writing $ for sDL_1, gives "CNY12". getPrice and
		// getUFLD's price columns use this method.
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
		// Each pass cuts fld just after the matched code, so the loop always moves forward. For
		// example, "$aX$bY$aZ" with "a", writing $ for sDL_1, gives "X]]Z]]".
		int tmpI = 0;
		String newVal = "";

		while (fld.indexOf(sDL_1 + sfld) != -1) {
			tmpI = fld.indexOf(sDL_1 + sfld);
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
		// Returns null only for an invalid name; an absent tag gives an empty Vector.
		if (fieldName_in == null || fieldName_in.equals("")
				|| fieldName_in.length() < 3)
			return null;
		String fieldName = "";
		String subField = "";
		fieldName = fieldName_in.substring(0, 3);
		// Lengths other than 4 or 5 return whole field values. With 5 the code is taken from
		// position 4 whatever the separator is, e.g. "606$a" and "606 a" both read $a.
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
					// A field may add several entries, one per repeated subfield; blank pieces are
					// skipped. For example, a 606 value "$aHistory$aSources" gives "History" and
					// "Sources".
					subFieldAll = getDAT_All(tmpValue, subField);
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
		// The null of an invalid name and an empty result both give "".
		if (v != null && v.size() > 0) {
			if (v.get(0) != null)
				returnValue = (new StringBuilder()).append(v.get(0)).toString();
		}
		return returnValue;
	}

	// title text; fields 200 and 245 are assembled from several subfields
	private String getTIT(String sfield, String sfieldid) {
		String sret = "";
		// sfieldid must be exactly 5 characters, tag, separator and code, such as "200$a". The tag
		// chooses the assembler, and only tags other than 200 and 245 use the code at position 4.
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
		// Walks the subfields in order: repeated $a are joined with ";", $h follows "．", $i
		// follows "，" after an earlier $h and "．" otherwise, and $e follows "："; other codes add
		// nothing. For example, $aHistory$hVol. 2$iModern$eA survey gives "History．Vol. 2，Modern：A
		// survey".
		while (sfld.indexOf(sDL_1) > -1) {
			sfld = sfld.substring(sfld.indexOf(sDL_1) + sDL_1.length());
			if (sfld.length() > 0) {
				subFieldStr = sfld.substring(0, 1);
				sfld = sfld.substring(1);
			}
			// When no delimiter follows, sfld keeps the last value, contains no delimiter any
			// more, and the loop ends after this pass.
			if (sfld.indexOf(sDL_1) > -1) {
				subFieldVal = sfld.substring(0, sfld.indexOf(sDL_1));
				sfld = sfld.substring(sfld.indexOf(sDL_1));
			} else {
				subFieldVal = sfld;
			}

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
		String suba = getDAT(sfld, "a");
		String subb = getDAT(sfld, "b");
		String subn = getDAT(sfld, "n");
		String subp = getDAT(sfld, "p");
		// Joins ": " before $b, ". " before $n, and before $p either ". " when $n is present or ":
		// " when it is not. Each part is the first occurrence, trimmed. For example,
		// $aAnnals$nPart 2$pSources gives "Annals. Part 2. Sources".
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
				sret = sret + ": " + subp;
			}
		}
		return sret;
	}
	/**
	 * Returns the raw mapping string for a unified column, such as a tag with its subfield code,
	 * rather than a value from the record.
	 */
	public String getUFLD_Field(String colName){
		if (uniBT == null)
			return null;
		return (String) uniBT.getValue(0, colName);
	}

   	/**
   	 * Resolves a unified column through row 0 of uniBT. A 3-character mapping returns the whole
   	 * first field with that tag; a 5-character one returns one subfield of that field; title
   	 * always goes through getTIT, so a 3-character title mapping yields "". For example, the
   	 * mapping "010$d" with the first 010 being "$a123$dCNY25.00" gives "CNY25.00" for price.
   	 */
   	public String getUFLD(String col)
    {
		String tmpP = "";
		String tmpV = "";
		int tmpI = 0;
		
		// Serials read their price from the sprice mapping instead.
		if(col.equals("price") && bType.equals("2"))
			col = "sprice";
	 	tmpP = (String)uniBT.getValue(0, col);
	 	if(tmpP == null)
	 		return "";
    
	 	// A null mapping, or one of any length other than 3 or 5, gives "".
	 	if(tmpP.length() != 5 && tmpP.length() != 3)
		 	return "";
	
	 	tmpV = getFirstVAL(tmpP.substring(0, 3));
	 	if (col.equalsIgnoreCase("title"))
    	{
    		return getTIT(tmpV, tmpP);
    	}
    	else if (tmpP.length() == 3)
    	{
    		return tmpV;
    	}
    	else if (tmpP.length() == 5)
    	{
    		// Price columns take the last occurrence of their subfield and every other column the
    		// first.
    		if(col.equals("price") || col.equals("sprice"))
    			return getDATLast(tmpV, tmpP.substring(4, 5));
    		else
    		    return getDAT(tmpV, tmpP.substring(4, 5));
    	}
    	
    	return "";
    }
	
    public String trimIsbnIDX(String table,String dataStr)
	{
		// Only for the two ISBN index tables (names compared case-insensitively) is a non-empty
		// value trimmed and passed through Isbn.trim_. Every other table gets the value back
		// unchanged, null included.
		if((table.toLowerCase().equals("bib_isbnidx") || table.toLowerCase().equals("mid_isbnidx")) && dataStr != null && !dataStr.equals(""))
		{
			dataStr = dataStr.trim();
			return Isbn.trim_(dataStr);
		}		
		return dataStr;
	}

    /**
     * Builds insert statements for one index table from a ';'-separated specification and returns
     * them joined by " ]] " for DbUtil.batchDML. An item "###" indexes each whole field; an item
     * "@###..." reads an embedded field inside a linking field by fixed positions; any other item
     * containing "$" reads subfields. Values pass through trimIsbnIDX and MogolianCon.Mw2xm and
     * have quotes doubled, while bookrecno, mType and bType are spliced as they are.
     */
    public String fieldIDX(String volName,String table,String idxParameter)
    {
    	String tmpFD = "";
    	String tmpVAL = "";
    	String tmpSQL = "";
    	String tmpDAT = "";
    	int tmpI = 0;
    	String retSQL = "";
      	StringTokenizer st = new StringTokenizer(idxParameter, ";");
    	
      	if(st == null)
      		return "";
      	
      	StringTokenizer tmpST = null;
      	
        while (st.hasMoreTokens()) {
        	tmpFD 	= st.nextToken();
        	tmpVAL	= "";
	    	tmpSQL = "";
	    	tmpDAT = "";
	    	
	    	// Items under three characters are skipped before any substring is taken.
	    	if(tmpFD.length() < 3)
	    		continue;
	    	// tmpFD: "###" whole field, "@###..." embedded field, "###...$x" subfield
	    	if(tmpFD.substring(0, 1).equals("@"))
	    		tmpVAL = getAllVAL(tmpFD.substring(1, 4));
	    	else
	    		tmpVAL = getAllVAL(tmpFD.substring(0, 3));
	    	// A tag absent from the record adds nothing, not even an empty statement.
	    	if(tmpVAL.equals("")) continue;

	    	if (tmpFD.length() == 3)
	    	{
	        	// StringTokenizer splits on every ']' character and drops empty tokens, so the
	        	// leading "]]" from getAllVAL yields no empty value.
	        	tmpST = new StringTokenizer(tmpVAL, "]]");
		        while (tmpST.hasMoreTokens()) {
		        	tmpDAT=	tmpST.nextToken().trim();
			        	if(!tmpDAT.equals("")){
					        // Each statement starts with " ]] ", so consecutive statements stay
					        // separated when concatenated; fieldtype records the specification
					        // item that produced the row.
					        tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
					        			") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
					        			"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT))) + "')";
			        }
		        }
	    	}
		    	    	
        	else if (tmpFD.substring(0, 1).equals("@"))
        	{
        		tmpST = new StringTokenizer(tmpVAL, "]]");
        		while (tmpST.hasMoreTokens()){
	        		tmpDAT = tmpST.nextToken();
	        		// Characters 5-8 (5-11 or 5-12 in the longer forms) are the embedded tag as it
	        		// follows the delimiter, and the last character is the code to take. For
	        		// example, "@461$1200$a" finds "$1200" in a 461 value "$12001 $aSeries$vv.3",
	        		// with $ for sDL_1, and yields "Series". When the embedded tag is not found,
	        		// the lookup uses tag, delimiter and code directly.
	        		if(tmpFD.length() == 9)
	        		{
	        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9));
	        		}
	        		else if(tmpFD.length() == 11)
        			{
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
        				if(tmpI != -1 && tmpDAT.length() > tmpI+2){
        					tmpDAT = tmpDAT.substring(tmpI+2);
            				tmpDAT = getDAT(tmpDAT, tmpFD.substring(10, 11));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(10, 11));
        				}
        			}
        			else if (tmpFD.length() == 12)
            		{
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
        				if(tmpI != -1 && tmpDAT.length() > tmpI + 2){
        					tmpDAT = tmpDAT.substring(tmpI + 2);
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(11, 12));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(11, 12));
        				}
            		}
        			else if (tmpFD.length() == 14)
            		{
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 12));
        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
        					tmpDAT = tmpDAT.substring(tmpI + 1);
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(13, 14));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 12) + sDL_1 + tmpFD.substring(13, 14));
        				}
            		}
        			else if (tmpFD.length() == 17)
        			{
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
        					tmpDAT = tmpDAT.substring(tmpI + 1);
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(16, 17));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
        				}
        			}
        			else
        				tmpDAT = "";
	        		if(!tmpDAT.equals(""))
	        		{
						        tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
			        			") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
			        			"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT))) + "')";
			        	}      		
	        	}
        	}
        	else if (tmpFD.indexOf("$") != -1)
        	{
        		tmpST = new StringTokenizer(tmpVAL, "]]");
        		while (tmpST.hasMoreTokens()) {
        			tmpDAT = tmpST.nextToken();
        			if(!tmpDAT.trim().equals("")){
        				// A five-character item such as "606$a" emits one row per occurrence of
        				// the subfield in every field with that tag.
        				if (tmpFD.length() == 5)
	                	{
	        				tmpDAT = getDAT_All(tmpDAT, tmpFD.substring(4, 5));
	        				while(tmpDAT.indexOf("]]") != -1){
	        					String tmpStr = tmpDAT.substring(0, tmpDAT.indexOf("]]"));
	        					tmpDAT = tmpDAT.substring(tmpDAT.indexOf("]]") + 2);
	        					if(!tmpStr.trim().equals("")){
		        						tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
		    	        				") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
		    	        				"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpStr))) + "')";
	        					}
	        				}
	        				continue;
	                	}
	        			
	        			// Longer "$" items take the codes at positions 4 and 5 and join their
	        			// first occurrences without a separator. For example, "200$ae" on
	        			// "$aRed$eBlue", writing $ for sDL_1, gives "RedBlue".
	        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(4, 5)) + getDAT(tmpDAT, tmpFD.substring(5, 6));
	        			if(!tmpDAT.equals(""))
	        			{
			        					tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
			        					") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
			        					"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT))) + "')";
			        	}
        			}
        		}
        	} 
	    	// The first item's result starts retSQL; each later non-empty result is appended after
	    	// " ]] ", and empty ones are skipped.
	    	if(retSQL.equals("")){
		    	retSQL = tmpSQL;
		    }
		    else{
		    	if(!tmpSQL.equals("") && !retSQL.equals(""))
		            retSQL += " ]] " + tmpSQL;
		    }
        } // end while
	        
        return retSQL;
	}
    
    private static String quoteSQL(String s)
    {
    	// Doubles single quotes for use inside a quoted SQL literal, e.g. O'Brien becomes
    	// O''Brien; null stays null and would then be concatenated as the text "null".
    	if(s == null)
    		return null;
    	return s.replace("'", "''");
    }
    
    private String prepareFieldIDX(Connection conn,String volName,String table,String idxParameter) throws SQLException
    {
    	// Uses the same item parsing as fieldIDX, but binds fieldtype and the value to one
    	// prepared insert and sends every row with a single executeBatch after all items. Only
    	// table, volName, bookrecno, mType and bType are spliced into the statement. The returned
    	// text comes from tmpSQL, which is cleared for each item, so the result is "" whenever the
    	// loop completes.
    	String tmpFD = "";
    	String tmpVAL = "";
    	String tmpSQL = "";
    	String tmpDAT = "";
    	PreparedStatement stmt = null;
    	int tmpI = 0;
    	String retSQL = "";
      	StringTokenizer st = new StringTokenizer(idxParameter, ";");
    	
      	if(st == null)
      		return "";
      	
      	StringTokenizer tmpST = null;
      	
      	try{
      	
	      	tmpSQL = "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
				  	") values (" + bookrecno + ",'" + mType + "'," + bType + ",?," +
				  	  "?)";
		    // The statement is prepared once before the loop. An SQLException is printed and
		    // rethrown after finally closes the statement, so the calling insert or update method
		    // can roll back the transaction.
		    stmt = conn.prepareStatement(tmpSQL);
		    
	        while (st.hasMoreTokens()) {
	        	tmpFD 	= st.nextToken();
	        	tmpVAL	= "";
		    	tmpSQL = "";
		    	tmpDAT = "";
		    	
		    	if(tmpFD.length() < 3)
		    		continue;
		    	// tmpFD: "###" whole field, "@###..." embedded field, "###...$x" subfield
		    	if(tmpFD.substring(0, 1).equals("@"))
		    		tmpVAL = getAllVAL(tmpFD.substring(1, 4));
		    	else
		    		tmpVAL = getAllVAL(tmpFD.substring(0, 3));
		    	if(tmpVAL.equals("")) continue;
		
		    	if (tmpFD.length() == 3)
		    	{
		        	tmpST = new StringTokenizer(tmpVAL, "]]");
			        while (tmpST.hasMoreTokens()) {
			        	tmpDAT=	tmpST.nextToken().trim();
				        	if(!tmpDAT.equals("")){
						        stmt.setString(1, tmpFD);
						        stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT)));
						        stmt.addBatch();
				        }
			        }
		    	}
			    	    	
	        	else if (tmpFD.substring(0, 1).equals("@"))
	        	{
	        		tmpST = new StringTokenizer(tmpVAL, "]]");
	        		while (tmpST.hasMoreTokens()){
		        		tmpDAT = tmpST.nextToken();
		        		if(tmpFD.length() == 9)
		        		{
		        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9));
		        		}
		        		else if(tmpFD.length() == 11)
	        			{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI+2){
	        					tmpDAT = tmpDAT.substring(tmpI+2);
	            				tmpDAT = getDAT(tmpDAT, tmpFD.substring(10, 11));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(10, 11));
	        				}
	        			}
	        			else if (tmpFD.length() == 12)
	            		{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI + 2){
	        					tmpDAT = tmpDAT.substring(tmpI + 2);
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(11, 12));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(11, 12));
	        				}
	            		}
	        			else if (tmpFD.length() == 14)
	            		{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 12));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
	        					tmpDAT = tmpDAT.substring(tmpI + 1);
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(13, 14));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 12) + sDL_1 + tmpFD.substring(13, 14));
	        				}
	            		}
	        			else if (tmpFD.length() == 17)
	        			{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
	        					tmpDAT = tmpDAT.substring(tmpI + 1);
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(16, 17));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
	        				}
	        			}
	        			else
	        				tmpDAT = "";
		        		if(!tmpDAT.equals(""))
		        		{
							        stmt.setString(1, tmpFD);
							        stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT)));
							        stmt.addBatch();
		        	}
	        	}
	        	}else if (tmpFD.indexOf("$") != -1)
	        	{
	        		tmpST = new StringTokenizer(tmpVAL, "]]");
	        		while (tmpST.hasMoreTokens()) {
	        			tmpDAT = tmpST.nextToken();
	        			if(!tmpDAT.trim().equals("")){
	        				if (tmpFD.length() == 5)
		                	{
		        				tmpDAT = getDAT_All(tmpDAT, tmpFD.substring(4, 5));
		        				while(tmpDAT.indexOf("]]") != -1){
		        					String tmpStr = tmpDAT.substring(0, tmpDAT.indexOf("]]"));
		        					tmpDAT = tmpDAT.substring(tmpDAT.indexOf("]]") + 2);
		        					if(tmpStr != null && !tmpStr.trim().equals("")){
		        						//按索引表的字段长度截断超长的数据
		        						if(tmpStr.length()>30){
		        							if(table.toUpperCase().equals("BIB_CTRLIDX") || table.toUpperCase().equals("MID_CTRLIDX")){
		        								tmpStr = tmpStr.substring(0,30);
		        							}
		        							else if(table.toUpperCase().equals("MID_CLAIDX") 
		        									|| table.toUpperCase().equals("MID_ISBNIDX")
		        									|| table.toUpperCase().equals("MID_PUBIDX")
		        									|| table.toUpperCase().equals("MID_UNIIDX")){

		        								//上述表超过50个字符时只截取50
		        								if(tmpStr.length()>50)
		        									tmpStr = tmpStr.substring(0,50);
		        							}
		        							else if(table.toUpperCase().equals("BIB_SHELFNOIDX") 
			        									|| table.toUpperCase().equals("MID_SHELFNOIDX")
			        									|| table.toUpperCase().equals("MID_AUTIDX")){

			        								//上述表超过200个字符时只截取200
		        								if(tmpStr.length()>200)
		        									tmpStr = tmpStr.substring(0,200);
			        						}
		        							else {
		        								if(table.toUpperCase().equals("MID_TITIDX")){
		        									if(tmpStr.length()>255)
		        										tmpStr = tmpStr.substring(0,255);
		        								}
		        								else if(table.toUpperCase().equals("BIB_TITIDX")){
		        									if(tmpStr.length()>300)
		        										tmpStr = tmpStr.substring(0,300);
		        								}
		        								else if(tmpStr.length()>100)
		        									tmpStr = tmpStr.substring(0,100);							        								
	        								}   
		        						}
		        						stmt.setString(1, tmpFD);
							        	if(tmpStr != null)
									        tmpStr = tmpStr.trim();									        
		        						stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpStr)));
			        					stmt.addBatch();
		        					}
		        				}
		        				continue;
		                	}
		        			
		        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(4, 5)) + getDAT(tmpDAT, tmpFD.substring(5, 6));
		        			if(!tmpDAT.equals(""))
		        			{
			        					stmt.setString(1, tmpFD);
								        stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT)));
							        	stmt.addBatch();
				        	}
	        			}
	        			
	        		}
		    	} 
		    	if(retSQL.equals(""))
			    	retSQL = tmpSQL;
			    else{
			    	if(!tmpSQL.equals("") && !retSQL.equals(""))
			            retSQL += " ]] " + tmpSQL;
			    }
	        }
	        stmt.executeBatch();
      	}catch (SQLException sqle) {
            System.out.println(bookrecno + sqle.toString());
            throw sqle;
        }finally{
        	if(stmt != null)
        		stmt.close();
        }
	        
        return retSQL;
	}

  // 生成统一字段的update语句，字符串中的单引号按SQL规则转义

  public String uniFld(String table)
  {
    // Builds one update statement that copies the unified columns into table for bookrecno, each
    // value from getUFLD with single quotes doubled. isbn falls back to the first 016$a when the
    // ISBN column is blank. subject is cut to 333 characters, and notes and summary to 1333 each.
    String retSQL = "";

    String isbn = getUFLD("isbn");
    String isrc = getDAT( getFirstVAL("016"),"a");// 国际标准录音编码
    if( isbn.trim().equals(""))
    {
      isbn = isrc;
    }


    String tmpstr = "";
    tmpstr= getUFLD( "subject");
    if( tmpstr != null) {
      if( tmpstr.length() > 333) {
        tmpstr = tmpstr.substring( 0,333);
      }
    }
    String tmpstr2 = "";
    tmpstr2 = getUFLD("summary");
    if( tmpstr2 != null) {
      if( tmpstr2.length() > 1333) {
        tmpstr2 = tmpstr2.substring( 0,1333);
      }
    }
    String tmpstr3 = "";
    tmpstr3 = getUFLD( "notes");
    if( tmpstr3 != null) {
      if( tmpstr3.length() > 1333) {
        tmpstr3 = tmpstr3.substring( 0,1333);
      }
    }


    retSQL = "update "+table + " set address \t= '" + String.valueOf(getUFLD( "address")).replace("'", "''")     + "',"
           + " \tattachment\t= '" + String.valueOf(getUFLD( "attachment")).replace("'", "''") + "',"
           + " \tauthor\t\t= '" + String.valueOf(getUFLD( "author")).replace("'", "''")     + "',"
           + " \tclassno\t\t= '" + String.valueOf(getUFLD( "classno")).replace("'", "''")    + "',"
           + " \tpubdate\t\t= '" + String.valueOf(getUFLD( "pubdate")).replace("'", "''")    + "',"
           + " \tisbn\t\t= '" + String.valueOf(isbn).replace("'", "''")                   + "',"
           + " \tissn\t\t= '" + String.valueOf(getUFLD( "issn")).replace("'", "''")       + "',"
           + " \tlanguage\t= '" + String.valueOf(getUFLD( "language")).replace("'", "''")   + "',"
           + " \torderno\t\t= '" + String.valueOf(getUFLD( "orderno")).replace("'", "''")    + "',"
           + " \torderfor\t= '" + String.valueOf(getUFLD( "orderfor")).replace("'", "''")   + "',"
           + " \tpage\t\t= '" + String.valueOf(getUFLD( "page")).replace("'", "''")       + "',"
           + " \tprice\t\t= '" + String.valueOf(getUFLD( "price")).replace("'", "''")      + "',"
           + " \tbooksize\t= '" + String.valueOf(getUFLD( "booksize")).replace("'", "''") + "',"
           + " \ttitle\t\t= '" + String.valueOf(getUFLD( "title")).replace("'", "''")      + "',"
           + " \ttype\t\t= '" + String.valueOf(getUFLD( "type")).replace("'", "''")      + "',"
           + " \tunionno\t\t= '" + String.valueOf(getUFLD( "unionno")).replace("'", "''") + "',"
           + " \tedition\t\t= '" + String.valueOf(getUFLD( "edition")).replace("'", "''") + "',"
           + " \tpublisher\t= '" + String.valueOf(getUFLD( "publisher")).replace("'", "''")  + "',"
           + " \tnotes\t\t= '" + String.valueOf(tmpstr3).replace("'", "''")                  + "',"
           + " \tsubject\t\t= '" + String.valueOf(tmpstr).replace("'", "''")                  + "',"
           + " \tsummary\t\t= '" + String.valueOf(tmpstr2).replace("'", "''")                 + "',"
           + "\t\tcontrolno\t= '" + String.valueOf(getUFLD( "controlno")).replace("'", "''")   + "',"
           + "\t\tfrequency\t= '" + String.valueOf(getUFLD( "frequency")).replace("'", "''")    + "', "
           + "\t\tshelfno\t    = '" + String.valueOf(getUFLD( "shelfno")).replace("'", "''")       +"' " +
           "where "+ "bookrecno\t=  " + bookrecno ;
    return retSQL;
  }



  // 使用prepareStatement保存
  private void preparedUniFld( Connection con, String table) throws SQLException
  {
    // Binds the same 24 unified columns and length limits as uniFld to a prepared update of the
    // row keyed by bookrecno; only table and bookrecno are spliced. The parameter numbers must
    // follow the SET list exactly, e.g. 12 is price and 24 is shelfno. An SQLException is printed
    // and rethrown after finally closes the statement.
    String retSQL = "";
    String isbn = getUFLD("isbn");
    String isrc = getDAT(getFirstVAL("016"),"a");// 国际标准录音编码
    if( isbn.trim().equals(""))
    {
        isbn = isrc;
    }


    retSQL = "update "+table + " set address \t= ?,"
           + " \tattachment\t= ?,"
           + " \tauthor\t\t= ?,"
           + " \tclassno\t\t= ?,"
           + " \tpubdate\t\t= ?,"
           + " \tisbn\t\t= ?,"
           + " \tissn\t\t= ?,"
           + " \tlanguage\t= ?,"
           + " \torderno\t\t= ?,"
           + " \torderfor\t= ?,"
           + " \tpage\t\t= ?,"
           + " \tprice\t\t= ?,"
           + " \tbooksize\t= ?,"
           + " \ttitle\t\t= ?,"
           + " \ttype\t\t= ?,"
           + " \tunionno\t\t= ?,"
           + " \tedition\t\t= ?,"
           + " \tpublisher\t= ?,"
           + " \tnotes\t\t= ?,"
           + " \tsubject\t\t= ?,"
           + " \tsummary\t\t= ?,"
           + "\t\tcontrolno\t= ?,"
           + "\t\tfrequency\t= ?, "
           + "\t\tshelfno\t= ? " +
		   "where "+ "bookrecno\t=  " + bookrecno ;

		   PreparedStatement stmt = null ;
		   try
		   {
				String tmpstr = "";
				stmt = con.prepareStatement(retSQL);
				stmt.setString(1,getUFLD( "address"));
				stmt.setString(2,getUFLD( "attachment"));
				stmt.setString(3,getUFLD( "author"));
				stmt.setString(4,getUFLD( "classno"));
				stmt.setString(5,getUFLD( "pubdate"));
				stmt.setString(6,isbn);
				stmt.setString(7,getUFLD( "issn"));
				stmt.setString(8,getUFLD( "language"));
				stmt.setString(9,getUFLD( "orderno"));
				stmt.setString(10,getUFLD( "orderfor"));
				stmt.setString(11,getUFLD( "page"));
				stmt.setString(12,getUFLD( "price"));
				stmt.setString(13,getUFLD( "booksize"));
				stmt.setString(14,getUFLD( "title"));
				stmt.setString(15,getUFLD( "type"));
				stmt.setString(16,getUFLD( "unionno"));
				stmt.setString(17,getUFLD( "edition"));
				stmt.setString(18,getUFLD( "publisher"));
				tmpstr= getUFLD( "notes");
				if( tmpstr != null) {
					if( tmpstr.length() > 1333) {
						tmpstr = tmpstr.substring( 0,1333);
					}
                }
                stmt.setString(19,tmpstr);

                tmpstr= getUFLD( "subject");
                if( tmpstr !=null) {
                  if( tmpstr.length() > 333) {
                     tmpstr = tmpstr.substring( 0, 333);
                  }
                }
                stmt.setString(20,tmpstr);

                tmpstr = getUFLD( "summary");
                if(tmpstr !=null) {
                  if( tmpstr.length() > 1333) {
                    tmpstr = tmpstr .substring( 0, 1333);
                   }
                }
                stmt.setString(21,tmpstr);
                stmt.setString(22,getUFLD( "controlno"));
                stmt.setString(23,getUFLD( "frequency"));
                stmt.setString(24,getUFLD( "shelfno"));
                stmt.execute();
           }
          catch(SQLException sqle)
          {
              System.out.println( bookrecno+sqle.toString());
              throw sqle;
          }
          finally
          {
        	  if (stmt != null)
        	  {
        		  stmt.close();
        	  }
          }
   }

   // 按recno_col指定的列更新表
   private void preparedUniFld( Connection con, String table, String recno_col) throws SQLException
   { 
		 // Same binding as the two-argument version, keyed by recno_col instead of bookrecno. Here
		 // the SET list has 23 parameters, without shelfno, and gains a 24th for the series name
		 // on BOOK_VENDOR.
		 String retSQL = "";
		 String isbn = getUFLD("isbn");
		 String isrc = getDAT(getFirstVAL("016"),"a");// 国际标准录音编码
		 if( isbn.trim().equals(""))
		 {
				isbn = isrc;
		 }

		// The series name is the first 225$a, bound only when table is BOOK_VENDOR.
		String seriesName = getDAT(getFirstVAL("225"),"a");
		 // 不更新batchno,vendorno,bookrecno
		 retSQL = "update "+table + " set address \t= ?,"
				+ " \tattachment\t= ?,"
				+ " \tauthor\t\t= ?,"
				+ " \tclassno\t\t= ?,"
				+ " \tpubdate\t\t= ?,"
				+ " \tisbn\t\t= ?,"
				+ " \tissn\t\t= ?,"
				+ " \tlanguage\t= ?,"
				+ " \torderno\t\t= ?,"
				+ " \torderfor\t= ?,"
				+ " \tpage\t\t= ?,"
				+ " \tprice\t\t= ?,"
				+ " \tbooksize\t= ?,"
				+ " \ttitle\t\t= ?,"
				+ " \ttype\t\t= ?,"
				+ " \tunionno\t\t= ?,"
				+ " \tedition\t\t= ?,"
				+ " \tpublisher\t= ?,"
				+ " \tnotes\t\t= ?,"
				+ " \tsubject\t\t= ?,"
				+ " \tsummary\t\t= ?,"
				+ "\tcontrolno\t= ?,"
				+ "   frequency\t= ? ";

			// The table name is compared in upper case, so "book_vendor" from insBookVendor also
			// takes this branch.
			if(table.toUpperCase().equals("BOOK_VENDOR")) //增加seriesName支持
			{
			retSQL+= ", seriesname   = ? ";
			}

		   // recno_col is the key column, and bookrecno holds the value to match; insBookVendor
		   // and insBib_ser set it to the new recno before calling.
		   retSQL+="where "+ recno_col	+ " = " + bookrecno ;

		   PreparedStatement stmt = null ;
		   try
		   {
				String tmpstr = "";
				stmt = con.prepareStatement(retSQL);
				stmt.setString(1,getUFLD( "address"));
				stmt.setString(2,getUFLD( "attachment"));
				stmt.setString(3,getUFLD( "author"));
				stmt.setString(4,getUFLD( "classno"));
				stmt.setString(5,getUFLD( "pubdate"));
				stmt.setString(6,isbn);
				stmt.setString(7,getUFLD( "issn"));
				stmt.setString(8,getUFLD( "language"));
				stmt.setString(9,getUFLD( "orderno"));
				stmt.setString(10,getUFLD( "orderfor"));
				stmt.setString(11,getUFLD( "page"));
				stmt.setString(12,getUFLD( "price"));
				stmt.setString(13,getUFLD( "booksize"));
				stmt.setString(14,getUFLD( "title"));
				stmt.setString(15,getUFLD( "type"));
				stmt.setString(16,getUFLD( "unionno"));
				stmt.setString(17,getUFLD( "edition"));
				stmt.setString(18,getUFLD( "publisher"));
				tmpstr= getUFLD( "notes");
				if( tmpstr != null) {
					if( tmpstr.length() > 1333) {
						tmpstr = tmpstr.substring( 0,1333);
					}
                }
                stmt.setString(19,tmpstr);

                tmpstr= getUFLD( "subject");
                if( tmpstr !=null) {
                  if( tmpstr.length() > 333) {
                     tmpstr = tmpstr.substring( 0, 333);
                  }
                }
                stmt.setString(20,tmpstr);

                tmpstr = getUFLD( "summary");
                if(tmpstr !=null) {
                  if( tmpstr.length() > 1333) {
                    tmpstr = tmpstr .substring( 0, 1333);
                   }
                }
                stmt.setString(21,tmpstr);
                stmt.setString(22,getUFLD( "controlno"));
                stmt.setString(23,getUFLD( "frequency"));

                if(table.toUpperCase().equals("BOOK_VENDOR"))
                {
                stmt.setString(24,seriesName);
                }

                stmt.execute();
           }
          catch(SQLException sqle)
          {
              System.out.println( bookrecno+sqle.toString());
              throw sqle;
          }
          finally
          {
        	  if (stmt != null)
        	  {
        		  stmt.close();
        	  }
          }
   }




  // 保存到BOOK_VENDOR表
  public String insBookVendor(Connection conn,  String this_batchno,String this_vendorno, String bibbookrecno,
                              String holdcount, String libholdcount, String ordercount, String libordercount,
                              String orglocals ) throws SQLException
  {
    // Inserts one vendor-batch record and writes its unified columns in a single transaction:
    // commit on success, rollback and "-1" on SQLException, and the caller's auto-commit mode
    // restored in finally. The new recno from book_vendor_sq replaces this object's bookrecno,
    // while the bookrecno column gets bibbookrecno. A non-numeric count makes Integer.parseInt
    // throw NumberFormatException, which propagates after finally runs.
    PreparedStatement stmt = null;
    boolean bCommit = conn.getAutoCommit();
    conn.setAutoCommit(false);
    String sql = "";
    try
    {
      String recno = DbUtil.sqlSELECT( conn,
                                       "select book_vendor_sq.nextval from dual");
      setBookRecno( recno);

      String insSQL = " insert into book_vendor "+
                      " (recno,vendorno,batchno,bookrecno, "+
                      " marccontent,marcformat,booktype,booksign,createman,HOLDCOUNT,LIBHOLDCOUNT,ORDERCOUNT,LIBORDERCOUNT,ORGLOCALS"+
                      ") values ("+
                      " "+bookrecno +",?,?," +//vendorno,batchno
                      "?,"+//bibbookrecno
                      "?,"+//lob
                      "'"+mType+"',"+
                      " "+bType+" ,"+
                      booksign+" ,"+
                      "? " +//createman
                      ","+
                      "?,"+//holdcount
                      "?,"+//libholdcount
                      "?,"+//ordercount
                      "?"+//libordercount
                      ",?)";//orglocals

       stmt = conn.prepareStatement(insSQL);
       stmt.setString(1,this_vendorno);
       stmt.setString(2,this_batchno);
       stmt.setString(3,bibbookrecno);
       // The record goes to the LOB column as a character stream whose length is given in
       // characters of sContent.
       stmt.setCharacterStream( 4, new StringReader(sContent), sContent.length());
       stmt.setString(5,createman);
       stmt.setInt(6,Integer.parseInt(holdcount));
       stmt.setInt(7,Integer.parseInt(libholdcount));
       stmt.setInt(8,Integer.parseInt(ordercount));
       stmt.setInt(9,Integer.parseInt(libordercount));
       stmt.setString(10,orglocals);
       stmt.execute();
       stmt.close();
       preparedUniFld( conn,"book_vendor","recno");// 保存统一字段
       conn.commit();
    }
    catch (SQLException e)
    {
      System.out.println(e);
      conn.rollback();
      return "-1";
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }
        conn.setAutoCommit(bCommit);
      }
      catch (Exception ex)
      {
      }
    }
    return "0";

  }
  
  
  
  // book_vendor
  public StringBuffer listVendor( Connection con, String recno,StringBuffer ret ,int i)
  {  if (!isNumber(recno)) return ret;
     // Appends one ROW element for a book_vendor record to a ROWSET buffer, creating
     // "<ROWSET>\n</ROWSET>" on the first call, with i as the cnt attribute. A non-numeric recno
     // returns ret as given. The values come back from DbUtil.sqlSELECT as one text joined by
     // "]]", and each goes through xmlUtils.changeXMLToValue.
     String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,edition," +
     "pubdate,holdcount,libholdcount,ordercount,libordercount " +
     "from book_vendor where recno="+ recno;
     try {
		 	String retStr = DbUtil.sqlSELECT(con,listSql);
        	String retRow = "";
        	if (retStr.indexOf("]]")==-1)
        	{

          		return ret;
        	}
        
	        // split takes a regular expression, so the brackets are escaped. split also drops
	        // trailing empty strings, so empty final columns reduce the count checked next.
	        String[] arr = retStr.split("\\]\\]");
	        if(arr.length<13) return ret;
	        
			if(ret == null)
				ret = new StringBuffer( "<ROWSET>\n</ROWSET>");
	
			retRow = "<ROW cnt='"+i+"'>\n"+
	         ("<RECNO>"+ recno +"</RECNO>\n") +
	         ("<BOOKRECNO>"+ xmlUtils.changeXMLToValue(arr[0]) +"</BOOKRECNO>\n") +
	         ("<ISBN>"	 + xmlUtils.changeXMLToValue(arr[1]) +"</ISBN>\n") +
	         ("<ISSN>"	 + xmlUtils.changeXMLToValue(arr[2]) +"</ISSN>\n") +
	         ("<PRICE>"	 + xmlUtils.changeXMLToValue(arr[3]) +"</PRICE>\n") +
	         ("<TITLE>"	 + xmlUtils.changeXMLToValue(arr[4]) +"</TITLE>\n") +
	         ("<AUTOR>"	 + xmlUtils.changeXMLToValue(arr[5]) +"</AUTOR>\n") +
	         ("<PUBLISHER>"	 + xmlUtils.changeXMLToValue(arr[6]) +"</PUBLISHER>\n") +
	         ("<EDITION>"+ xmlUtils.changeXMLToValue(arr[7])+"</EDITION>\n") +
	         ("<PUBLISHERDATE>"+ xmlUtils.changeXMLToValue(arr[8])+"</PUBLISHERDATE>\n") +
	         ("<HOLDCOUNT>"+ xmlUtils.changeXMLToValue(arr[9])+"</HOLDCOUNT>\n") +
	         ("<LIBHOLDCOUNT>"+ xmlUtils.changeXMLToValue(arr[10])+"</LIBHOLDCOUNT>\n") +
			 ("<ORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[11])+"</ORDERCOUNT>\n") +
	         ("<LIBORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[12])+"</LIBORDERCOUNT>\n") +
	         "</ROW>\n";
	         
	        
	        // 用新行替换末尾的"</ROWSET>"，再补上结束标签
	        ret.replace( ret.length()-9 , ret.length(), (retRow+"</ROWSET>"));

     }catch(SQLException e)
     {
        // On a query failure the statement text is printed and the connection passed in is closed;
        // ret is returned unchanged.
        System.out.println("The method listVendor for class BatchOrder throws SQLException:"+listSql);
        try
        {
          con.close();
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
     }
     return ret;

  }
  
  //ser_vendor
  private static boolean isNumber(String s)
  {
    // Accepts anything BigDecimal parses after trimming, such as "12", "-3.5" or "1E3"; null and
    // blank text are rejected.
    if (s == null) return false;
    try
    {
      new java.math.BigDecimal(s.trim());
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  public StringBuffer listSerVendor( Connection con, String recno,StringBuffer ret ,int i)
  { 
		// Same ROWSET building as listVendor for a ser_vendor record, with the serial columns
		// UNIONNO, ORDERNO and FREQUENCY; it requires exactly 12 parts, where listVendor requires
		// at least 13.
		if (!isNumber(recno)) return ret;
		String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,UNIONNO,ORDERNO,FREQUENCY," +
		"ordercount,libordercount " +
		"from ser_vendor where recno="+ recno;
		try {
			String retStr = DbUtil.sqlSELECT(con,listSql);
			String retRow = "";
	        if (retStr.indexOf("]]")==-1)
	        {
	          return ret;
	        }
	        
	        String[] arr = retStr.split("\\]\\]");
	        if(arr.length != 12) return ret;
	        if(ret == null)
				ret = new StringBuffer( "<ROWSET>\n</ROWSET>");
	        
	    	retRow = "<ROW cnt='"+i+"'>\n"+
        	("<RECNO>"+ recno +"</RECNO>\n") +
         	("<BOOKRECNO>"+ xmlUtils.changeXMLToValue(arr[0]) +"</BOOKRECNO>\n") +
         	("<ISBN>"	 + xmlUtils.changeXMLToValue(arr[1]) +"</ISBN>\n") +
         	("<ISSN>"	 + xmlUtils.changeXMLToValue(arr[2]) +"</ISSN>\n") +
         	("<PRICE>"	 + xmlUtils.changeXMLToValue(arr[3]) +"</PRICE>\n") +
         	("<TITLE>"	 + xmlUtils.changeXMLToValue(arr[4]) +"</TITLE>\n") +
         	("<AUTOR>"	 + xmlUtils.changeXMLToValue(arr[5]) +"</AUTOR>\n") +
         	("<PUBLISHER>"	 + xmlUtils.changeXMLToValue(arr[6]) +"</PUBLISHER>\n") +
         	("<UNIONNO>"	 + xmlUtils.changeXMLToValue(arr[7]) +"</UNIONNO>\n") +
         	("<ORDERNO>"	 + xmlUtils.changeXMLToValue(arr[8]) +"</ORDERNO>\n") +
         	("<FREQUENCY>"	 + xmlUtils.changeXMLToValue(arr[9]) +"</FREQUENCY>\n") +
         	("<ORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[10])+"</ORDERCOUNT>\n") +
         	("<LIBORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[11])+"</LIBORDERCOUNT>\n") +
         	
         	"</ROW>\n";
	         
	        
		        ret.replace( ret.length()-9 , ret.length(), (retRow+"</ROWSET>"));

		}catch(SQLException e)
		{
		    System.out.println("The method listSerVendor for class marcUtil throws SQLException:"+listSql);
		    try
		    {
		      con.close();
		    }
		    catch (SQLException ex)
		    {
		      ex.printStackTrace();
		    }
		}
      return ret;
  }

    /**
     * 拼接SQL,以批处理方式新增书目记录及其索引。
     * @param conn Connection
     * @throws SQLException
     * @return String
     */
    public String insBib_a(Connection conn) throws SQLException {
        String sql = "";
        try {
            // Takes a new number from biblios_sq unless exist is set. It then builds the biblios
            // insert, the uniFld update and every index insert from fieldIDX, joins them with "]]"
            // and runs them through DbUtil.batchDML, returning its result. A result containing
            // "-1" also prints the whole batch text.
            if (exist) {
                return "-2";
            } else {
                this.bookrecno = DbUtil.sqlSELECT(conn,
                                                  "select biblios_sq.nextval from dual");
                this.setBookRecno(bookrecno);
            }
            String insSQL = " insert into biblios ( bookrecno, marccontent,marcformat,booktype,booksign,createman,finish,libcode) values ( " +
                            this.bookrecno + ", " + "\'" + quoteSQL(sContent) + "\'," +
                            "'" + mType + "'," +
                            " " + bType + " ," +
                            this.booksign + " ," +
                            "\'" + quoteSQL(createman) + "\'" + "," +
                            "\'" + quoteSQL(finished) + "\' " +
                            ",\'" + quoteSQL(this.libcode) + "\' " +
                            ")";
            String updSQL = uniFld("biblios");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String idxSQL = fieldIDX("AUTHOR", "BIB_AUTIDX", autIDX) +
                            "  ]] " +
                            fieldIDX("CLASSNO", "BIB_CLAIDX", claIDX) +
                            "  ]] " +
                            fieldIDX("CTRLNO", "BIB_CTRLIDX", ctrlIDX) +
                            "  ]] " +
                            fieldIDX("ISBN", "BIB_ISBNIDX", isbnIDX) +
                            "  ]] " +
                            fieldIDX("ORDERNO", "BIB_ORDIDX", ordIDX) +
                            "  ]] " +
                            fieldIDX("PUBLISHER", "BIB_PUBIDX", pubIDX) +
                            "  ]] " +
                            fieldIDX("SUBJECT", "BIB_SUBIDX", subIDX) +
                            "  ]] " +
                            fieldIDX("TITLE", "BIB_TITIDX", titIDX) +
                            "  ]] " +
                            fieldIDX("UNIONNO", "BIB_UNIIDX", uniIDX) +
                            "  ]] " +
                            fieldIDX("SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);
            //各条SQL之间以]]分隔
            sql = insSQL +
                  "  ]] " +
                  updSQL +
                  "  ]] " +
                  idxSQL;

            // Every "]]" that stands directly before a single quote is removed from the whole
            // batch text, so a stored value ending in "]]" loses it.
            sql=sql.replaceAll("]]'","'");
            String rets = DbUtil.batchDML(conn, sql);
            if (rets.indexOf("-1") != -1) {
                System.out.println(sql);
            }
            return rets;
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            return "-1";
        }
    }

    /**
     * 不取序列,使用已设定的bookrecno新增书目记录及其索引。
     * @param conn Connection
     * @return String
     * @throws SQLException
     */
    public String insBib_NoneSq(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        // Runs in one transaction on conn: the biblios row under the bookrecno already set, the
        // unified columns, then the index rows of the ten tables in fixed order. Any SQLException
        // rolls everything back and returns "-1", and finally restores the auto-commit mode found
        // on entry. Callers must set bookrecno first, as insBib does.
        conn.setAutoCommit(false);
        String sql = "";
        try {
            String insSQL = " insert into biblios ( bookrecno, marccontent,marcformat,booktype,booksign,createman,finish,libcode) values ( " +
                            "?, " +
                            "?,"+
                            "?," +
                            " ? ," +
                            " ? ," +
                            "?," +
                            "? " +
                            ",? " +
                            ")";
            stmt = conn.prepareStatement(insSQL);
            stmt.setString(1, this.bookrecno);
            stmt.setCharacterStream(2,
                                    new StringReader(sContent),
                                    sContent.length());
            stmt.setString(3, mType);
            stmt.setString(4, bType);
            stmt.setInt(5, this.booksign);
            stmt.setString(6, createman);
            stmt.setString(7, finished);
            stmt.setString(8, this.libcode);
            stmt.execute();
            stmt.close();

            preparedUniFld(conn, "biblios");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            prepareFieldIDX(conn, "AUTHOR", "BIB_AUTIDX", autIDX);
            prepareFieldIDX(conn, "CLASSNO", "BIB_CLAIDX", claIDX);
            prepareFieldIDX(conn, "CTRLNO", "BIB_CTRLIDX", ctrlIDX);
            prepareFieldIDX(conn, "ISBN", "BIB_ISBNIDX", isbnIDX);
            prepareFieldIDX(conn, "ORDERNO", "BIB_ORDIDX", ordIDX);
            prepareFieldIDX(conn, "PUBLISHER", "BIB_PUBIDX", pubIDX);
            prepareFieldIDX(conn, "SUBJECT", "BIB_SUBIDX", subIDX);
            prepareFieldIDX(conn, "TITLE", "BIB_TITIDX", titIDX);
            prepareFieldIDX(conn, "UNIONNO", "BIB_UNIIDX", uniIDX);
            prepareFieldIDX(conn, "SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);

            conn.commit();

            return "0";
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            conn.rollback();
            return "-1";
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                conn.setAutoCommit(bCommit);

            } catch (Exception e) {
            }
        }
    }

    /**
     * 从序列取得新的bookrecno后新增书目记录及其索引。
     * @param conn Connection
     * @return String
     * @throws SQLException
     */
    public String insBib(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        // Takes a new number from biblios_sq and delegates to insBib_NoneSq, which commits or
        // rolls back by itself. A set exist returns "-2" before the sequence is touched. This
        // method's finally then restores the auto-commit mode seen on entry, because insBib_NoneSq
        // only restores the false value it found.
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            if (exist) {
                return "-2";
            } else {
                this.bookrecno = DbUtil.sqlSELECT(conn,
                    "select biblios_sq.nextval from dual");
                this.setBookRecno(bookrecno);
            }
            return insBib_NoneSq(conn);
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            conn.rollback();
            return "-1";
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                conn.setAutoCommit(bCommit);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 拼接SQL,以批处理方式修改书目记录并重建其索引。
     * @param conn Connection
     * @return String
     * @throws SQLException
     */
    private String updBib_a(Connection conn) throws SQLException {
        String sql = "";
        try {
            // Batches the marccontent update, the uniFld update, a delete from each of the ten
            // BIB_ index tables and fresh index inserts, in that order, so the old index rows are
            // gone before the new ones are added.
            String updSQL = " update biblios set "+
                            " marccontent= \'" + sContent + "\'" +
                            " where bookrecno=" + bookrecno;
            String uniSQL = uniFld("biblios");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String dropIDX = " delete from BIB_AUTIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_CLAIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_CTRLIDX where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_ISBNIDX where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_ORDIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_PUBIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_SUBIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_TITIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_UNIIDX  where bookrecno\t= " +
                             bookrecno + "  ]] "+
                             " delete from BIB_SHELFNOIDX  where bookrecno\t= " +
                             bookrecno;


            String idxSQL = fieldIDX("AUTHOR", "BIB_AUTIDX", autIDX) +
                            "  ]] " +
                            fieldIDX("CLASSNO", "BIB_CLAIDX", claIDX) +
                            "  ]] " +
                            fieldIDX("CTRLNO", "BIB_CTRLIDX", ctrlIDX) +
                            "  ]] " +
                            fieldIDX("ISBN", "BIB_ISBNIDX", isbnIDX) +
                            "  ]] " +
                            fieldIDX("ORDERNO", "BIB_ORDIDX", ordIDX) +
                            "  ]] " +
                            fieldIDX("PUBLISHER", "BIB_PUBIDX", pubIDX) +
                            "  ]] " +
                            fieldIDX("SUBJECT", "BIB_SUBIDX", subIDX) +
                            "  ]] " +
                            fieldIDX("TITLE", "BIB_TITIDX", titIDX) +
                            "  ]] " +
                            fieldIDX("UNIONNO", "BIB_UNIIDX", uniIDX) +
                            "  ]] " +
                            fieldIDX("SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);
            //各条SQL之间以]]分隔
            sql = updSQL +
                  "  ]] " +
                  uniSQL +
                  "  ]] " +
                  dropIDX +
                  "  ]] " +
                  idxSQL;

            String rets = DbUtil.batchDML(conn, sql);
            if (rets.indexOf("-1") != -1) {
                System.out.println(sql);
            }
            return rets;
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            return "-1";
        }
    }

    /**
     * Stores the current record and rebuilds its derived data in one transaction. The biblios
     * update either sets finish 9 with checkman and checktime (audit), or catalogman and
     * catalogtime (catlog), or only marccontent. Then come the unified columns, a delete of this
     * record's rows in each BIB_ index table, and fresh index rows. It returns "0" after commit,
     * or "-1" after rollback.
     */
    public String updBib(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            String updSQL = "";
            if (audit) {
                updSQL = " update biblios set "+
                         " finish=9," + " checkman = ?" +
                         "," +
                         " checktime= SYSDATE ," + " marccontent= ?" +
                         " where bookrecno= ?";
            } else if (catlog) {
                updSQL = " update biblios set "+
                         " catalogman = ?," +
                         " catalogtime= SYSDATE ," + " marccontent= ?" +
                         " where bookrecno= ?";
            } else {
                updSQL = " update biblios set "+
                         " marccontent= ?" + " where bookrecno= ?";
            }
            stmt = conn.prepareStatement(updSQL);
            // paramIdx moves on only after a staff parameter, so the record content is parameter 2
            // in the audit and catalog branches and 1 otherwise.
            int paramIdx = 1;
            if (audit) {
                stmt.setString(paramIdx++, checkman);
            } else if (catlog) {
                stmt.setString(paramIdx++, catlogman);
            }
            stmt.setCharacterStream(paramIdx++,
                                    new StringReader(sContent),
                                    sContent.length());
            stmt.setString(paramIdx, bookrecno);
            stmt.execute();
            stmt.close();

            preparedUniFld(conn, "biblios");

            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            // Must list the tables that prepareFieldIDX fills below; a table missing here would
            // keep its old rows beside the new ones.
            String[] idxTables = {"BIB_AUTIDX", "BIB_CLAIDX", "BIB_CTRLIDX",
                                  "BIB_ISBNIDX", "BIB_ORDIDX", "BIB_PUBIDX",
                                  "BIB_SUBIDX", "BIB_TITIDX", "BIB_UNIIDX",
                                  "BIB_SHELFNOIDX"};
            for (int i = 0; i < idxTables.length; i++) {
                stmt = conn.prepareStatement(" delete from " + idxTables[i] +
                                             "  where bookrecno\t= ?");
                stmt.setString(1, bookrecno);
                stmt.execute();
                stmt.close();
            }

            prepareFieldIDX(conn, "AUTHOR", "BIB_AUTIDX", autIDX);
            prepareFieldIDX(conn, "CLASSNO", "BIB_CLAIDX", claIDX);
            prepareFieldIDX(conn, "CTRLNO", "BIB_CTRLIDX", ctrlIDX);
            prepareFieldIDX(conn, "ISBN", "BIB_ISBNIDX", isbnIDX);
            prepareFieldIDX(conn, "ORDERNO", "BIB_ORDIDX", ordIDX);
            prepareFieldIDX(conn, "PUBLISHER", "BIB_PUBIDX", pubIDX);
            prepareFieldIDX(conn, "SUBJECT", "BIB_SUBIDX", subIDX);
            prepareFieldIDX(conn, "TITLE", "BIB_TITIDX", titIDX);
            prepareFieldIDX(conn, "UNIONNO", "BIB_UNIIDX", uniIDX);
            prepareFieldIDX(conn, "SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);

            conn.commit();

            return "0";
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            conn.rollback();
            return "-1";
        }finally
       {
           try
           {
               if(stmt!=null)
                   stmt.close();
               conn.setAutoCommit(bCommit);

           }catch(Exception e){}
        }
    }

    public static String delBib(Connection conn, String bookrecno) throws
        SQLException {
        String sql = "";
        try {
            // Deletes the biblios row only while its finish is not 9, i.e. while it has not passed
            // updBib's audit branch. A non-numeric bookrecno or a database error prints and
            // returns "-1"; otherwise the result is that of DbUtil.sqlDML.
            sql = "delete from biblios where finish!=9 and bookrecno =" +
                  numericLiteral(bookrecno);
            return DbUtil.sqlDML(conn, sql);
        } catch (SQLException e) {
            System.out.println(e.toString());
            return "-1";
        }

    }

    public String insMid_a(Connection conn) throws SQLException {
        String sql = "";
        try {
            // Same batch construction as insBib_a for middles and the MID_ index tables, with
            // createman stored as entryman. A new number from middles_sq is always taken and exist
            // is not consulted.
            this.bookrecno = DbUtil.sqlSELECT(conn,
                                              "select middles_sq.nextval from dual");
            this.setBookRecno(bookrecno);
            String insSQL = " insert into middles ( bookrecno, marccontent,marcformat,booktype,entryman) values ( " +
                            this.bookrecno + ", " + "\'" + quoteSQL(sContent) + "\'," +
                            "'" + mType + "'," +
                            " " + bType + " ," +
                            "\'" + quoteSQL(createman) + "\' " +
                            ")";
            String updSQL = uniFld("middles");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String idxSQL = fieldIDX("AUTHOR", "MID_AUTIDX", autIDX) +
                            "  ]] " +
                            fieldIDX("CLASSNO", "MID_CLAIDX", claIDX) +
                            "  ]] " +
                            fieldIDX("CTRLNO", "MID_CTRLIDX", ctrlIDX) +
                            "  ]] " +
                            fieldIDX("ISBN", "MID_ISBNIDX", isbnIDX) +
                            "  ]] " +
                            fieldIDX("ORDERNO", "MID_ORDIDX", ordIDX) +
                            "  ]] " +
                            fieldIDX("PUBLISHER", "MID_PUBIDX", pubIDX) +
                            "  ]] " +
                            fieldIDX("SUBJECT", "MID_SUBIDX", subIDX) +
                            "  ]] " +
                            fieldIDX("TITLE", "MID_TITIDX", titIDX) +
                            "  ]] " +
                            fieldIDX("UNIONNO", "MID_UNIIDX", uniIDX) +
                            "  ]] " +
                            fieldIDX("SHELFNO", "MID_SHELFNOIDX", shelfnoIDX);

            //维护当前的内定的分离符]]
            sql = insSQL +
                  "  ]] " +
                  updSQL +
                  "  ]] " +
                  idxSQL;

            sql=sql.replaceAll("]]'","'");

            String rets = DbUtil.batchDML(conn, sql);
            if (rets.indexOf("-1") != -1) {
                System.out.println(sql);
            }
            return rets;
        } catch (SQLException e) {
            System.out.println(e);
            return "-1";
        }
    }

    /**
     * 插入中间表记录，并写入其字段和索引
     * @return 0为成功 -1为异常
     * */
    public String insMid(java.sql.Connection conn)throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            // The new number is set on this object before the insert, so preparedUniFld and
            // prepareFieldIDX key their rows to it; everything commits together or rolls back
            // together.
            bookrecno =DbUtil.sqlSELECT(conn, "select middles_sq.nextval from dual");
            setBookRecno(bookrecno);
            sql = new StringBuilder(" insert into middles ( bookrecno, marccontent")
	      		.append(",marcformat,booktype,entryman) values ( ")
	      		.append(bookrecno)
	      		.append(", ?, ?, ?, ?)")
	      		.toString();
            stmt = conn.prepareStatement(sql);
            stmt.setCharacterStream (1,new StringReader(sContent),sContent.length());
            stmt.setString(2, mType);
            stmt.setString(3, bType);
            stmt.setString(4, createman);
            stmt.execute();
            stmt.close();
            //插入域的字段
            preparedUniFld(conn, "middles");
            //插入分类索引值
            String autIDX,claIDX,ctrlIDX,isbnIDX,ordIDX,pubIDX,subIDX,titIDX,uniIDX,shelfnoIDX;
            autIDX = (String)idxBT.getValue(0,"autidx");      //author
            claIDX = (String)idxBT.getValue(0,"claidx");      //classno
            ctrlIDX = (String)idxBT.getValue(0,"ctrlidx");    //ctrlno
            isbnIDX = (String)idxBT.getValue(0,"isbnidx");    //isbn
            ordIDX = (String)idxBT.getValue(0,"ordidx");      //orderno
            pubIDX = (String)idxBT.getValue(0,"pubidx");      //publisher
            subIDX = (String)idxBT.getValue(0,"subidx");      //subject
            titIDX = (String)idxBT.getValue(0,"titidx");      //title
            uniIDX = (String)idxBT.getValue(0,"uniidx");      //unionno
            shelfnoIDX = (String)idxBT.getValue(0,"shelfnoidx");      //shelfno
            prepareFieldIDX(conn, "AUTHOR","MID_AUTIDX", autIDX);
            prepareFieldIDX(conn, "CLASSNO","MID_CLAIDX", claIDX);
            prepareFieldIDX(conn, "CTRLNO","MID_CTRLIDX", ctrlIDX);
            prepareFieldIDX(conn, "ISBN","MID_ISBNIDX", isbnIDX);
            prepareFieldIDX(conn, "ORDERNO","MID_ORDIDX", ordIDX);
            prepareFieldIDX(conn, "PUBLISHER","MID_PUBIDX", pubIDX);
            prepareFieldIDX(conn, "SUBJECT","MID_SUBIDX", subIDX);
            prepareFieldIDX(conn, "TITLE","MID_TITIDX", titIDX);
            prepareFieldIDX(conn, "UNIONNO","MID_UNIIDX", uniIDX);
            prepareFieldIDX(conn, "SHELFNO","MID_SHELFNOIDX", shelfnoIDX);
            conn.commit();
        } catch(SQLException  sqle){
            System.out.println(sqle);
            conn.rollback();
            return "-1";
        } finally {
            try {
                if (stmt != null) stmt.close();
                conn.setAutoCommit(bCommit);
            } catch(Exception e){
                // 关闭或恢复自动提交失败时忽略
            }
        }
        return "0";
    }
    
    
    /*提取字段的值
       优先提取isbn/issn,
    */
    private String[] getIsbn(){
    	String _colname = "";
    	String _colname_last = "";
    	String col_val = "isbn";
    	String get_value = "";
    	String isbn_col = (String)uniBT.getValue(0,"isbn");
    	String issn_col = (String)uniBT.getValue(0,"issn");
    	// Returns {column, mapping, value} for the first of isbn and issn whose mapping yields a
    	// non-empty value, or only {column, mapping} when none does. A mapping over four
    	// characters takes its code from position 4, e.g. "010$a" gives $a of the first 010; a
    	// shorter one returns the whole field.
    	if((isbn_col!=null&&!isbn_col.equals(""))||(issn_col!=null&&!issn_col.equals(""))){
    		_colname = isbn_col;
        	if(isbn_col.length()>4){
        		_colname_last = _colname.substring(4);
        		get_value = getDAT(getFirstVAL(isbn_col.substring(0,3)),_colname_last);
	        }else{
	        	get_value = getFirstVAL(isbn_col.substring(0,3));
	  		}
    			if(get_value==null||get_value.equals("")){
	    		col_val = "issn";
	    		_colname = issn_col;
	    		if(issn_col.length()>4){
	    			_colname_last = issn_col.substring(4);
	    			get_value = getDAT(getFirstVAL(issn_col.substring(0,3)),_colname_last);
	    		}else{
	    			get_value = getFirstVAL(issn_col.substring(0,3));
	    		}
    		}
    	}
    	String[] tmparr = null;
    	if(get_value!=null&&!get_value.trim().equals("")){
	   		tmparr = new String[]{col_val,_colname,get_value};
    	}else{
    		tmparr = new String[]{col_val,_colname};
    	}
    	return tmparr;
    }
    
    /*将 编目 录入的内码 转换成字段检索*/
    public String getMarcSubDat(String idxName){
    	// Resolves 3 characters as the whole first field, 4 as tag plus code ("010a") and 5 as
    	// tag, separator and code ("010$a"); other lengths give "". Only the first field with the
    	// tag is consulted.
    	if(idxName.length()==3){
    		return getFirstVAL(idxName);
    	}else if(idxName.length()==4){
    		return getDAT(getFirstVAL(idxName.substring(0,3)),idxName.substring(3));
    	}else if(idxName.length()==5){
    		return getDAT(getFirstVAL(idxName.substring(0,3)),idxName.substring(4));
    	}
    	return "";
    }
    /**
     * 根据马克思关键字段检查标准号
     * @param con 连接
     * @param marcIdxStr 检索配置
     * @return 1为存在 0为不存在-1为异常
     */
    public String isExistBibStandard(java.sql.Connection con,String marcIdxStr){
        // Looks for a biblios row with the same standard number, title, format and booktype.
        // Monographs need an ISBN and a title; serials need a title and an ISSN or 092$b order
        // number, ISSN preferred. A missing value returns "0" without a query. USMARC titles match
        // by prefix with LIKE and CNMARC titles by equality. On a match, exist and bookrecno are
        // set and "1" is returned.
        exist = false;
        boolean isUsmarc = false;
        if ( mType.toUpperCase().equals("USMARC")) {
        	isUsmarc = true;
        }
        String sql = "";
        String recno = "";
        try {
        	// getTIT with "200$a" assembles the CNMARC title from $a, $h, $i and $e, not from $a
        	// alone.
        	String tmp_title = getTIT(getFirstVAL("200"),"200$a");
            String tmp_isbn = getDAT(getFirstVAL("010"),"a");
            String tmp_issn = getDAT(getFirstVAL("011"),"a");
            String tmp_orderno = getDAT(getFirstVAL("092"),"b");
            if ( mType.toUpperCase().equals("USMARC")) {
            	tmp_title = getTIT(getFirstVAL("245"),"245$a");
                tmp_isbn = getDAT(getFirstVAL("020"),"a");
                tmp_issn = getDAT(getFirstVAL("022"),"a");
            }
            if (tmp_title == null) tmp_title = "";
            if (tmp_isbn == null) tmp_isbn = "";
            if (tmp_issn == null) tmp_issn = "";
            if (tmp_orderno == null) tmp_orderno = "";
            tmp_title = tmp_title.replaceAll("'","''");
            tmp_isbn = tmp_isbn.replaceAll("'","''");
            tmp_issn = tmp_issn.replaceAll("'","''");
            tmp_orderno = tmp_orderno.replaceAll("'","''");
            getUFLD_Field("edition");
            String tmp_edition_value = getUFLD("edition");
            String tmp_edition_sql = "";
            // The edition condition is added only when marcIdxStr contains "standardMore" and the
            // record has a non-empty edition.
            if(marcIdxStr.indexOf("standardMore")>-1&&tmp_edition_value!=null&&!tmp_edition_value.equals("")){
            	tmp_edition_sql = new StringBuilder(" and edition='")
			            			.append(tmp_edition_value.replaceAll("'","''"))
			            			.append("'")
			            			.toString();
            }
            String is_isbn = "isbn";
            if (bType.equals("2")){
                if (tmp_issn.equals("") && tmp_orderno.equals("")){
                    return "0";
                }
                if ( tmp_title.equals("")) {
                    return "0";
                }
                   is_isbn = "issn";
                   tmp_isbn = tmp_issn;
                   if ( tmp_isbn.equals("") ) {
                      is_isbn = "orderno";
                      tmp_isbn = tmp_orderno;
                   }
            } else{
                if ( tmp_isbn.equals("") || tmp_title.equals("")) {
                	return "0";
                }
                is_isbn = "isbn";
            }
            // These locals shadow the fields with quote-doubled copies for the SQL text, and bType
            // is also wrapped in quotes here.
            String mType = this.mType.replaceAll("'","''");
            String bType = new StringBuilder("'").append(this.bType.replaceAll("'","''")).append("'").toString();
            // With isbnPrimary false, a 13-digit trimmed ISBN is also searched as
            // Isbn.change_ISBN13_to_ISBN10 of itself. A 10-digit one is also searched in its 978
            // and 977 conversions, each with and without the _trim variant. Other lengths, ISSNs
            // and order numbers match exactly.
            if ( is_isbn.equals("isbn") && Isbn.trim_(tmp_isbn).length() == 13 ) {
	            if ( isbnPrimary )   {////isbn 优先
	               if (isUsmarc) {
	            	     sql =  new StringBuilder("select bookrecno from biblios where ")
	            	     .append( is_isbn ).append(" ='").append(tmp_isbn)
	            	     .append("'")
	            	     .append(" and title  like '").append(tmp_title).append("%'")
	            	     .append(tmp_edition_sql)
	             	     .append(" and MARCFORMAT = '").append(mType).append("'")
	             	     .append(" and BOOKTYPE   =  ").append( bType ).toString();
	            	     
	               } else {
	            	   sql = new StringBuilder("select bookrecno from biblios where ")
	            	           .append(is_isbn)
	            	           .append(" ='").append(tmp_isbn)
	            	           .append("'")
					           .append(" and title ='").append(tmp_title)
					           .append("'")
					           .append(tmp_edition_sql)
					           .append(" and MARCFORMAT = '").append(mType).append("'")
					           .append(" and BOOKTYPE   =  ").append( bType ).toString();
				   }
	            }else{
	                   if (isUsmarc) {
	                       sql =  new StringBuilder("select bookrecno from biblios where ")
	                               .append( is_isbn)
	                               .append(" in('").append(tmp_isbn)
	                               .append("','").append(Isbn.change_ISBN13_to_ISBN10(tmp_isbn))
	                               .append("')")
	                               .append(" and title like '").append(tmp_title).append("%'")
				            	   .append(tmp_edition_sql)
				            	   .append(" and MARCFORMAT = '").append(mType).append("'")
				            	   .append(" and BOOKTYPE   =  ").append( bType ).toString();
	                   } else {
	                       sql = new StringBuilder("select bookrecno from biblios where ")
					               .append( is_isbn)
					               .append(" in('").append(tmp_isbn)
					               .append("','").append(Isbn.change_ISBN13_to_ISBN10(tmp_isbn))
					               .append("')")
					               .append(" and title ='").append(tmp_title).append("'")
					               .append(tmp_edition_sql)
					               .append(" and MARCFORMAT = '").append(mType).append("'")
					               .append(" and BOOKTYPE   =  ").append( bType ).toString();
	                   }
	            }
            }else if (is_isbn.equals("isbn") && Isbn.trim_(tmp_isbn).length() == 10){
                   if (isbnPrimary) { //isbn 优先
                       if (isUsmarc){
                    	   sql = new StringBuilder("select bookrecno from biblios where ")
                    	   .append(is_isbn).append(" ='").append(tmp_isbn)
                    	   .append("'")
                    	   .append(" and title like '").append(tmp_title).append("%'")
                    	   .append(tmp_edition_sql)
                    	   .append(" and MARCFORMAT = '").append(mType).append("'")
                    	   .append(" and BOOKTYPE   =  ").append( bType ).toString();
                    	   
                       } else {
                    	   sql =new StringBuilder("select bookrecno from biblios where ")
                    	   .append(is_isbn).append(" ='").append(tmp_isbn)
                    	   .append("'").append(" and title ='").append(tmp_title).append("'")
					       .append(tmp_edition_sql)
					       .append(" and MARCFORMAT = '").append(mType).append("'")
					       .append(" and BOOKTYPE   =  ").append( bType ).toString();
                       }
                   } else {
                       if (isUsmarc){
		                	   sql = new StringBuilder("select bookrecno from biblios where ")
		                	   .append(is_isbn).append(" in('").append(tmp_isbn)
		                	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "978"))
		                	   
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "978"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "977"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "977"))
					    	   .append("')")
					    	   .append(" and title like '").append(tmp_title).append("%'")
					    	   .append(tmp_edition_sql)
					    	   .append(" and MARCFORMAT = '").append(mType).append("'")
					    	   .append(" and BOOKTYPE   =  ").append( bType).toString();
			           } else {
			        	   sql = new StringBuilder("select bookrecno from biblios where ")
					    	   .append(is_isbn).append(" in('").append(tmp_isbn)
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "978"))
					    	   
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "978"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "977"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "977"))
					    	   .append("')")
					    	   .append(" and title ='").append(tmp_title).append("'")
					           .append(tmp_edition_sql)
					           .append(" and MARCFORMAT = '").append(mType).append("'")
					           .append(" and BOOKTYPE   =  ")
					           .append( bType ).toString();
			           }
                   }
             }else{
                   if (isUsmarc) {
                	   sql =  new StringBuilder("select bookrecno from biblios where ")
                	   .append(is_isbn).append(" ='").append(tmp_isbn)
                	   .append("'").append(" and title like '").append(tmp_title).append("%'")
				       .append(tmp_edition_sql)
				       .append(" and MARCFORMAT = '").append(mType).append("'")
				       .append(" and BOOKTYPE   =  ").append( bType ).toString();
                	   
                   } else {
                	   sql =  new StringBuilder("select bookrecno from biblios where ")
											       .append(is_isbn).append(" ='").append(tmp_isbn)
											       .append("'")
											       .append(" and title ='").append(tmp_title).append("'")
											       .append(tmp_edition_sql)
											       .append(" and MARCFORMAT = '").append(mType).append("'")
											       .append(" and BOOKTYPE   =  ").append( bType ).toString();
                       
                   }
             }
        	 // Without isOrderFindbook the query is limited to one row; with it, the query goes to
        	 // DbUtil.sqlSELECT unlimited.
        	 if( !isOrderFindbook ){ //此判断是去掉 订购查重 
                   sql = new StringBuilder(sql).append(" and ROWNUM<2").toString();
             }
        	 recno = DbUtil.sqlSELECT(con, sql);
        } catch(SQLException  sqle){
            System.out.println(sqle.toString());
            recno = "-1";
        }catch(Exception e){
            System.out.println(e.toString());
            recno = "-1";
        }
        // "-1", from a query failure or any other exception, returns "-1"; "" returns "0"; any
        // other text is taken as the matched record number.
        if(recno.equals("-1")) return "-1";
        if(recno.equals("")) return "0";
        exist = true;
        setBookRecno(recno);
        return "1";
    }
    /**
     * 根据索类号精确匹配
     * @param callnoStr 索引号 String 
     * @param con 连接
     * @return 1为存在 0为不存在-1为异常
     */
    public String isExistCallno(java.sql.Connection con,String callnoStr){
    	// Matches the call number case-insensitively against holding and takes at most one row.
    	// exist is not cleared here, so a "0" or "-1" result leaves its previous value.
    	String researchSql = new StringBuilder("select bookrecno from holding where upper(callno)='")
    			                   .append(callnoStr.toUpperCase().replaceAll("'","''"))
    			                   .append("' and rownum<2").toString();
        String recno = "";
        try{
        	recno = DbUtil.sqlSELECT(con, researchSql);
        } catch(SQLException  sqle){
            System.out.println(sqle.toString());
            recno = "-1";
        }
        if(recno.equals("-1")){
            return "-1";
        }
        if(recno.equals("")){
            return "0";
        }
        exist = true;
        setBookRecno(recno);
        return "1";
    }
    /**
     * 根据检索配置查重
     * @param con 连接
     * @param researchSign 检索配置
     * @return String 查重结果
     */
    public String isExistBibFree(Connection con,String researchSign)throws SQLException{
    	// Parses a configuration "items]]logic", where items are ';'-separated
    	// "field:table:column" entries and logic is "and" or "or". Everything from "_ISBN" onwards
    	// is removed, and the marker turns isbnPrimary on. More than two items go to
    	// isExistBibFreeMore, otherwise to the two-item check. For example,
    	// "010$a:BIB_ISBNIDX:ISBN;200$a:BIB_TITIDX:TITLE]]and" requires both indexes to match.
    	if(researchSign!=null&&!researchSign.equals("")){
    	if(researchSign.indexOf("_ISBN")!=-1){
    		isbnPrimary = true;
    		researchSign = researchSign.substring(0,researchSign.indexOf("_ISBN"));
    	}
    	if(researchSign.indexOf("]]")!=-1){
    		String marcIdxStr = researchSign.substring(0,researchSign.indexOf("]]"));
    		String logicCon = researchSign.substring(researchSign.indexOf("]]")+2);
    		if(marcIdxStr.split(";").length>2){ //加权核查
    			return isExistBibFreeMore(con, marcIdxStr, logicCon);
    		}else{ 
    			return isExistBibFree(con, marcIdxStr, logicCon);  //精确核查
    		}
    	}
    	return isExistBibFree(con, researchSign,"");
    	}else{
    		exist = false;
    		return "0";
    	}
    }

    public String isExistBibFree(Connection con, String marcIdxStr, String logicCon) throws SQLException {
        // Checks up to two "field:table:column" items, each value read with getMarcSubDat and
        // upper-cased. A configuration containing "standard" goes to isExistBibStandard, and more
        // than two items go to isExistBibFreeMore. With both values present, "and" needs one
        // record in both indexes and "or" tries the first item, then the second; with one value,
        // only that index is queried. Each query is limited to this booktype and format and to
        // records still in biblios.
        exist = false;
        boolean isUsmarc = false;
        if (this.mType.toUpperCase().equals("USMARC")) {
            isUsmarc = true;
        }
        if (marcIdxStr.trim().equals("")) { // 索引栏位为空,则返回 0
            return "0";
        }
        if (marcIdxStr.indexOf("standard") > -1) { // 标准查重表达式
            return isExistBibStandard(con, marcIdxStr);
        }
        String[] tmpArr = marcIdxStr.split(";"); // 多栏位查重判断
        if (tmpArr.length > 2) {
            return isExistBibFreeMore(con, marcIdxStr, logicCon);
        }

        String sql = "";
        String recno = "";
        String idx_val_1 = "", idx_table_1 = "", idx_col_1 = "", idx_marc_val_1 = "";
        boolean isOne = true;
        String idx_val_2 = "", idx_table_2 = "", idx_col_2 = "", idx_marc_val_2 = "";

        // 索引 iso245$a:catidx:title_proper;010$a:catidx:isbn
        for (int i = 0; i < tmpArr.length; i++) {
            String[] tmp_Arr = tmpArr[i].split(":");
            String getFieVal = getMarcSubDat(tmp_Arr[0]).trim();
            if (getFieVal == null) {
                getFieVal = "";
            }
            // 010$a and 011$a stand in for each other, so a record with only the other number
            // still supplies a value for the item.
            if (tmp_Arr[0].equals("010$a") && getFieVal.equals("")) {
                getFieVal = this.getMarcSubDat("011$a").trim();
            }
            if (tmp_Arr[0].equals("011$a") && getFieVal.equals("")) {
                getFieVal = this.getMarcSubDat("010$a").trim();
            }
            if (i == 0) {
                idx_val_1 = tmp_Arr[0];
                idx_table_1 = tmp_Arr[1];
                idx_col_1 = tmp_Arr[2];
                idx_marc_val_1 = getFieVal;
            } else if (i == 1) {
                isOne = false;
                idx_val_2 = tmp_Arr[0];
                idx_table_2 = tmp_Arr[1];
                idx_col_2 = tmp_Arr[2];
                idx_marc_val_2 = getFieVal;
            }
        }
        idx_marc_val_1 = idx_marc_val_1.toUpperCase();
        idx_marc_val_2 = idx_marc_val_2.toUpperCase();
        // Whether a column is treated as ISBN, and elsewhere as title, is decided by its name
        // containing "ISBN" or "TITLE", case-insensitively; ISBN values are trimmed by Isbn.trim_
        // and other values have their quotes doubled.
        if (idx_col_1.toUpperCase().indexOf("ISBN") != -1) {
            idx_marc_val_1 = Isbn.trim_(idx_marc_val_1);
        } else {
            // 如果字段中有单引号', 则加单引号转义''
            if ((idx_marc_val_1.indexOf("'") != -1)) {
                idx_marc_val_1 = idx_marc_val_1.replaceAll("'", "''");
            }
        }
        if (idx_col_2.toUpperCase().indexOf("ISBN") != -1) {
            idx_marc_val_2 = Isbn.trim_(idx_marc_val_2);
        } else {
            // 如果字段中有单引号', 则加单引号转义''
            if ((idx_marc_val_2.indexOf("'") != -1)) {
                idx_marc_val_2 = idx_marc_val_2.replaceAll("'", "''");
            }
        }

        if (idx_marc_val_1.equals("") && idx_marc_val_2.equals("")) {
            return "0";
        } else if (!idx_marc_val_1.equals("") && !idx_marc_val_2.equals("")) {
            if (logicCon.equals("and")) { // 查重条件极其苛刻
                if (idx_marc_val_1.equals("") || idx_marc_val_2.equals("")) {
                    return "0";
                }
                // Selects from the first index and keeps rows whose bookrecno also appears in the
                // second index under its own value and fieldtype.
                sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ")";
                if (this.isbnPrimary) {// 启用ISBN查重主键
                    if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " like '" + idx_marc_val_1 + "%' and fieldtype = '" + idx_val_1 + "' ";
                    } else {
                        sql += "='" + idx_marc_val_1 + "' and fieldtype = '" + idx_val_1 + "' ";
                    }
                    if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    } else {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    }
                } else {
                    // Length 13 adds the ISBN-10 conversion and length 10 adds the 978 and 977
                    // ISBN-13 conversions; other values compare with =, or by LIKE prefix for
                    // USMARC titles.
                    if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 13) {
                        sql += " in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_1) + "')";
                    } else if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 10) {
                        sql += " in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "978") + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "977") + "')";
                    } else if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " like'" + idx_marc_val_1 + "%' and fieldtype = '" + idx_val_1 + "'";
                    } else {
                        sql += "='" + idx_marc_val_1 + "' and fieldtype = '" + idx_val_1 + "'";
                    }
                    if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 13) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_2)
                                + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "')";
                    } else if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 10) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "978") + "','"
                                + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "977") + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "')";
                    } else if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    } else {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    }
                }
                sql += " and booktype=" + bType + " and marcformat='" + mType + "'";
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_1 + ".bookrecno)";
            } else if (logicCon.equals("or")) { // 查重条件较宽松
                if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                    sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") like '" + idx_marc_val_1 + "%'" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                } else {
                    sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ")='" + idx_marc_val_1 + "'" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                }
                if (!this.isbnPrimary) {
                    if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 13) {
                        sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_1) + "')"
                                + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType + " and marcformat='" + mType + "'";
                    } else if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 10) {
                        sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "978") + "','"
                                + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "977") + "')" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType + " and marcformat='" + mType
                                + "'";
                    }
                }
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_1 + ".bookrecno)";
                try {
                    if (!isOrderFindbook) {
                        // 排序查重时不限定rownum
                        sql += " and rownum<2";
                    }
                    recno = DbUtil.sqlSELECT(con, sql);
                } catch (SQLException e) {
                    System.out.println(e.toString());
                    recno = "-1";
                }
                // A hit on the first index returns at once. A failed or empty first query falls
                // through to the second index, and only the second query's outcome decides between
                // "-1" and "0".
                if (recno != null && !recno.equals("-1") && !recno.equals("")) {
                    exist = true;
                    this.setBookRecno(recno);
                    return "1";
                }
                // 第一个索引未查到,再按第二个索引查重
                if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                } else {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                }
                if (!this.isbnPrimary) {
                    if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 13) {
                        sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_2)
                                + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "'";
                    } else if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 10) {
                        sql = "select bookrecno from " + idx_table_2 + "  where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "978")
                                + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "977") + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType
                                + "'";
                    }
                }
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_2 + ".bookrecno)";
                try {
                    if (!isOrderFindbook) {
                        // 排序查重时不限定rownum
                        sql += " and rownum<2";
                    }
                    recno = DbUtil.sqlSELECT(con, sql);
                } catch (SQLException e) {
                    System.out.println(e.toString());
                    recno = "-1";
                }
                if (recno.equals("-1")) {
                    return "-1";
                } else if (recno.equals("")) {
                    return "0";
                } else {
                    exist = true;
                    this.setBookRecno(recno);
                    return "1";
                }
            }
        } else if (!idx_marc_val_1.equals("")) {
            // Only the first value is present, so a single-index query is built and finished by
            // the shared execution below.
            if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ") like '" + idx_marc_val_1 + "%' and fieldtype = '" + idx_val_1 + "' and booktype=" + bType + " and marcformat='"
                        + mType + "'";
            } else {
                sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ")='" + idx_marc_val_1 + "' and fieldtype = '" + idx_val_1 + "' and booktype=" + bType + " and marcformat='"
                        + mType + "'";
            }
            if (!this.isbnPrimary) {
                if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 13) {
                    sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_1) + "')"
                            + " and fieldtype = '" + idx_val_1 + "' and booktype=" + bType + " and marcformat='" + mType + "'";
                } else if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 10) {
                    sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "978") + "','"
                            + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "977") + "')" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType + " and marcformat='" + mType + "'";
                }
            }
            sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_1 + ".bookrecno)";
        } else {
            if (idx_marc_val_2.equals("")) {
                return "0";
            } else {
                if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                } else {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                }
                if (!this.isbnPrimary) {
                    if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 13) {
                        sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_2) + "')"
                                + " and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "'";
                    } else if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 10) {
                        sql = "select bookrecno from " + idx_table_2 + "  where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "978")
                                + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "977") + "')" + " and fieldtype = '" + idx_val_2 + "'" + " and booktype=" + bType + " and marcformat='" + mType
                                + "'";
                    }
                }
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_2 + ".bookrecno)";
            }
        }
        try {
            // sql is still "" when both values are present but logicCon is neither "and" nor "or",
            // which gives "0".
            if (sql.equals("")) {
                return "0";
            }
            if (!isOrderFindbook) {
                // 排序查重时不限定rownum
                sql += " and rownum<2";
            }
            recno = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException e) {
            System.out.println(e.toString());
            recno = "-1";
        }
        if (recno.equals("-1")) {
            return "-1";
        } else if (recno.equals("")) {
            return "0";
        } else {
            exist = true;
            this.setBookRecno(recno);
            return "1";
        }
    }

	//con:数据连接对象; marcIdxStr:以";"分隔的"字段标识:表名:列名"列表; logicCon:and或者or的链接
	public String isExistBibFreeMore(Connection con,	String marcIdxStr, String logicCon)throws SQLException {
		// With "and", each item whose record value is non-empty adds an exists condition tied to
		// the first such item's alias a, and one query runs at the end. Items without a value are
		// left out, and if no item has one the result is "0". With "or", items are queried in
		// order and the first hit returns "1". Any other logic string gives "0".
		exist = false;
		boolean isUsmarc = false;
		if (mType.toUpperCase().equals("USMARC"))isUsmarc = true;
		if (marcIdxStr.trim().equals("")) return "0";
		String[] tmpArr = marcIdxStr.split(";");
		String sql = "";
		String recno = "";
		String idx_val = "";
		String idx_table = "";
		String idx_col = "";
		String idx_marc_val = "";
		for (int i = 0; i < tmpArr.length; i++) {
			recno = "";
			idx_val = "";
			idx_table = "";
			idx_col = "";
			idx_marc_val = "";
			String[] tmp_Arr = tmpArr[i].split(":");
			idx_val = tmp_Arr[0];
			String getFieVal = getMarcSubDat(idx_val).trim(); // 取指定的字段值
			if (getFieVal == null)
				getFieVal = "";
			if (tmp_Arr[0].equals("010$a") && getFieVal.equals(""))getFieVal = getMarcSubDat("011$a").trim();
			if (tmp_Arr[0].equals("011$a") && getFieVal.equals(""))getFieVal = getMarcSubDat("010$a").trim();
			idx_val = tmp_Arr[0];
			idx_table = tmp_Arr[1];
			idx_col = tmp_Arr[2];
			idx_marc_val = getFieVal;
			idx_marc_val = idx_marc_val.toUpperCase();
			if (idx_col.toUpperCase().indexOf("ISBN") != -1) {
				idx_marc_val = Isbn.trim_(idx_marc_val);
			}
			// Quotes are doubled here for every column, ISBN columns included, after the ISBN
			// trimming.
			if (idx_marc_val.indexOf("'") != -1)
				idx_marc_val = idx_marc_val.replaceAll("'", "''");
			if (logicCon.equals("and")) { // 所有条件同时满足
				if (isbnPrimary) { // 不做ISBN-10/ISBN-13的互换
					if (!idx_marc_val.equals("")) {
						if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
							if (sql.equals("")) {
								sql = "select a.bookrecno from " + idx_table + " a where upper(" + idx_col + ") like '" + idx_marc_val	+ "%' and fieldtype = '" + idx_val + "' and a.booktype=" + bType + " and a.marcformat='"	+ mType + "'"; 
								sql += " and exists (select bookrecno from biblios where bookrecno = a.bookrecno)"; 
							} else {
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ") like '" + idx_marc_val	+ "%' and fieldtype = '" + idx_val + "' and booktype=" + bType	+ " and marcformat='" + mType + "' and bookrecno = a.bookrecno)";
							}
						} else {
							if (sql.equals("")) {
								sql = "select a.bookrecno from " + idx_table + " a where upper(" + idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and a.booktype=" + bType + " and a.marcformat='" + mType + "'";
								sql += " and exists (select bookrecno from biblios where bookrecno = a.bookrecno)"; 
							} else {
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)";
							}
						}
					}
				} else {
					if (!idx_marc_val.equals("")) {
						if (sql.equals("")) {
							sql = "select a.bookrecno from " + idx_table + " a where upper(" + idx_col + ")";
							if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 13)) { // ISBN-13 to ISBN-10
								sql += " in('" + idx_marc_val + "','" +    quoteEsc(Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val)) + "')";
							} else if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 10)) { // ISBN-10 to ISBN-13
								sql += " in('" + idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val,"978")) + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val,"977")) + "')";
							} else {
								if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
									sql += " like '" + idx_marc_val + "%' ";
								} else {
									sql += "='" + idx_marc_val + "'";
								}
							}
							sql += " and fieldtype = '" + idx_val + "'";
							sql += " and a.booktype=" + bType + " and a.marcformat='" + mType + "'";
							sql += " and exists (select bookrecno from biblios where bookrecno = a.bookrecno)"; 
						} else {
							if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 13)) { // ISBN-13 to ISBN-10
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col	+ ") in('"	+ idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val))	+ "') and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)"; 
							} else if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 10)) { // ISBN-10 to ISBN-13
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ") in('" + idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "978")) + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "977")) + "') and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)"; 
							} else {
								if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
									sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ") like '" + idx_marc_val + "%' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)"; 
								} else {
									sql += " and exists (select bookrecno from " + idx_table + " where upper("	+ idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and booktype=" + bType	+ " and marcformat='" + mType + "' and bookrecno = a.bookrecno)";
								}
							}
						}
					}
				}
			} else if (logicCon.equals("or")) { // OR的设置
				if (!idx_marc_val.equals("")) {
					if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
						sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ") like '" + idx_marc_val + "%' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "'";
					} else {
						sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "'";
					}
					if (!isbnPrimary) { // 同时匹配ISBN-10和ISBN-13
						if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 13))
							sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ") in('"	+ idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val)) + "') and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "'"; 
						else if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 10)) {
							sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ") in('"
									+ idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "978"))	+ "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "977"))	+ "') and fieldtype = '" + idx_val + "' and booktype="	+ bType + " and marcformat='" + mType + "'";
						}
					}
					sql += " and exists (select bookrecno from biblios  where bookrecno = " + idx_table + ".bookrecno)"; 
					try {
						if (!isOrderFindbook) // 只取第一条记录
							sql += " and rownum<2";
						recno = DbUtil.sqlSELECT(con, sql);
					} catch (Exception e) {
						System.out.println(e.toString());
						recno = "-1"; //数据库错误
					}
					// A failed or empty query moves on to the next item, and only the last item's
					// outcome is returned. recno is reset for each item, so an error on an earlier
					// item is not reported when the last one finds nothing or has no value.
					if ((recno==null) || (recno.equals("-1")) || (recno.equals(""))) { //查找失败，找下一个索引
						if (i == (tmpArr.length - 1)) { //判断索引是否是最后一个
							if ((recno==null) || (recno.equals("-1"))) return "-1"; //数据库错误，直接退出
							if (recno.equals("")) return "0"; //不存在该书目数据记录
							return "0"; //不存在该书目数据记录
						}
					} else {
						exist = true;
						setBookRecno(recno);
						return "1"; //存在该MARC的便跳出,并返回存在
					}
				}
			}
		}
		if (logicCon.equals("or")) {
			if ((recno==null) || (recno.equals("-1"))) return "-1"; //错误
			if (recno.equals("")) return "0"; //不存在该数据
			return "0"; //不存在该数据
		}
		try {// and条件: 执行拼好的查询
			if (sql.equals(""))return "0";
			if (!isOrderFindbook) // 只取第一条记录
				sql += " and rownum<2";
			recno = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
			System.out.println(e.toString());
			recno = "-1"; //数据库错误，直接退出
		}
		if ((recno==null) || (recno.equals("-1"))) return "-1";
		if (recno.equals("")) return "0"; //不存在，直接退出
		exist = true;
		setBookRecno(recno);
		return "1"; 
	}
	
	//con:数据连接对象; year:订购年; bibbookrecno:书目数据的bookrecno; bookrecnos:书目记录号列表(超过2000字符时截断)
	//ordercount:订购数; libordercount:馆订购数
	public String insBib_ser(Connection conn, 	String year, String bibbookrecno, String bookrecnos,String ordercount,String libordercount) throws SQLException { 
		// Inserts a ser_vendor row with a new recno from ser_vendor_sq, which also becomes this
		// object's bookrecno, and then writes the unified columns keyed by recno, all in one
		// transaction. A bookrecnos value over 2000 characters keeps its first 1980 plus "..",
		// 1982 in all. vendor and batch come from the setters; bibbookrecno, ordercount and
		// libordercount are spliced as given.
		PreparedStatement stmt = null;
		boolean bCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		String sql = "";
		try {
			if (bookrecnos.length() > 2000)bookrecnos = bookrecnos.substring(0, (2000 - 20)) + "..";
			String recno = DbUtil.sqlSELECT(conn, "select ser_vendor_sq.nextval from dual");
			setBookRecno(recno);
            String insSQL = " insert into ser_vendor " + 
				"(recno,vendorno,ordyear,batchno,bookrecno, " +  
				"marccontent,marcformat,booktype,booksign," + 
				"createman,bookrecnos,ordercount,libordercount) " +
				"values ( " + bookrecno + ", ?,?,?," 
				+ bibbookrecno + "," + "?,"	+ "'" + mType + "'," + " " + bType	+ " ," + booksign + " ," 
				+ "?, " + "?, " + ordercount + ", " + libordercount + ")";
			stmt = conn.prepareStatement(insSQL);
			stmt.setString(1, vendor);
			stmt.setString(2, year);
			stmt.setString(3, batch);
			stmt.setCharacterStream(4, new StringReader(sContent), sContent.length());
			stmt.setString(5, createman);
			stmt.setString(6, bookrecnos);
			stmt.execute();
			stmt.close();
			preparedUniFld(conn, "ser_vendor", "recno"); //进行非文档字段入库
			conn.commit();
		} catch (SQLException e) {
			System.out.println(e);
			conn.rollback();
			return "-1";
		} finally {
			try {
				if (stmt != null)stmt.close();
				conn.setAutoCommit(bCommit);
			} catch (Exception e) {}
		}
		return "0";
	}
	
	public void setIsbnPrimary(boolean isbnPrimary) {
		this.isbnPrimary = isbnPrimary;
	}
	
	/**
	 * Same quote doubling as quoteSQL, applied to the converted ISBN forms in isExistBibFreeMore.
	 */
	private static String quoteEsc(String s) {
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * Builds a record from tokens split on any character of fldDL, each token being tag (3),
	 * indicators (2) and data, with the first token as the header. Unlike the other builders, it
	 * writes the indicators of every field as given and counts bytes in the default charset.
	 */
	public static String mergMarc(String srcDat, String fldDL) {
		BulkTable myBT = new BulkTable();
		String marcAll = "";
		String marcHd = "";
		String marcIdx = "";
		String marcDat = "";
		StringTokenizer st = new StringTokenizer(srcDat, fldDL);
		String tmpS = "";
		String tmpF = "";
		String tmpName = "";
		String tmpIDX = "";
		String tmpVAL = "";
		int tmpStart = 0;
		int len = 0;
		while (st.hasMoreTokens()) {
			tmpS = st.nextToken();
			RowHash onerow = new RowHash();
			onerow.put("name", tmpS.substring(0, 3));
			onerow.put("idx", tmpS.substring(3, 5));
			onerow.put("value", tmpS.substring(5));
			myBT.putValueByRow(onerow);
		}
		marcHd = (String) myBT.getValue(0, "name")
				+ (String) myBT.getValue(0, "idx")
				+ (String) myBT.getValue(0, "value");
		marcHd = normalHeader(marcHd);
		for (int i = 1; i < myBT.getRowCounts(); i++) {
			tmpName = (String) myBT.getValue(i, "name");
			tmpIDX = (String) myBT.getValue(i, "idx");
			tmpVAL = (String) myBT.getValue(i, "value");
			marcIdx += tmpName;
			// The length counts the data bytes plus two indicator characters and the field
			// terminator; e.g. data "$aRed", 5 bytes with the delimiter, gives "0008".
			len = tmpVAL.getBytes().length + 3;
			tmpS = (Integer.toString(len));
			// Lengths are zero-padded to four digits and offsets to five, forming the 12-character
			// entry that parseField reads; values that need more digits are not cut, so that entry
			// grows past 12 characters.
			while (tmpS.length() < 4) {
				tmpS = "0" + tmpS;
			}
			marcIdx += tmpS;
			tmpS = Integer.toString(tmpStart);
			while (tmpS.length() < 5) {
				tmpS = "0" + tmpS;
			}
			marcIdx += tmpS;
			tmpStart = tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL + fDL_1;
		}
		// Total length = 24 header + directory + 1 terminator + data + 1 record terminator; e.g.
		// two fields with a 24-character directory and 30 data bytes give 80, written as "00080".
		len = 24 + marcIdx.length() + 1 + marcDat.getBytes().length + 1;
		tmpS = Integer.toString(len);
		while (tmpS.length() < 5) {
			tmpS = "0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		// The base address is 24 + directory + 1, where the data begins; e.g. 24 + 24 + 1 = 49 is
		// written as "00049" into header positions 12-16.
		len = 24 + marcIdx.length()+1;
		tmpS = (Integer.toString(len));
		while (tmpS.length() < 5) {
			tmpS = "0" + tmpS;
		}
		marcHd = marcHd.substring(0, 12)+tmpS+marcHd.substring(17);
		marcAll = marcHd + marcIdx + fDL_1 + marcDat +	 rDL_1;
		return marcAll;
	}

	/**
	 * Element 0 must start with "000  ", or "HDerr001" is returned. A field whose data contains a
	 * delimiter gets its indicators normalized by testMarcIdx and a length of data + 3; a field
	 * without one loses its indicators and gets data + 1. Lengths count UTF8 bytes, matching the
	 * UTF8 decode in marcInit.
	 */
	public static String mergMarc( Vector datV ) throws IOException{
		BulkTable myBT= new BulkTable();
		String marcAll="";
		String marcHd="";
		String marcIdx="";
		String marcDat="";
		String tmpS="";
		String tmpF="";
		String tmpName="";
		String tmpIDX="";
		String tmpVAL="";
		int tmpStart=0;
		int len=0;

		for(int i=0; i<datV.size();i++){
			tmpS=(String)datV.get(i);
			RowHash onerow=new RowHash();
			onerow.put("name",tmpS.substring(0,3));
			onerow.put("idx",tmpS.substring(3,5));
			onerow.put("value",tmpS.substring(5));
			myBT.putValueByRow(onerow);
		}
		// 分别获取marc的header和索引、数据值
		marcHd=(String)myBT.getValue(0,"name") + (String)myBT.getValue(0,"idx") +(String)myBT.getValue(0,"value");
		if (marcHd.substring(0,5).equals("000  ")==false){
			return "HDerr001";
		}
		marcHd = normalHeader(marcHd);

		for(int i=1; i<myBT.getRowCounts();i++){
			tmpName=(String)myBT.getValue(i,"name");
			tmpIDX=(String)myBT.getValue(i,"idx");
			tmpVAL=(String)myBT.getValue(i,"value");
			marcIdx=marcIdx + tmpName;
			if ( tmpVAL.indexOf(sDL_1) !=-1){
				tmpIDX = testMarcIdx(tmpIDX);				
				// For example, data "$aRed" with indicators "1" becomes "1 " and gets length 8,
				// while a control value "ABC123" gets length 7.
				len = tmpVAL.getBytes("UTF8").length+3;				
			}else {
				len = tmpVAL.getBytes("UTF8").length+1;				
				tmpIDX="";
			}
			tmpS=Integer.toString(len);
			while (tmpS.length()<4){
				tmpS="0" + tmpS;
			}
			marcIdx = marcIdx + tmpS;
			tmpS=Integer.toString(tmpStart);
			while (tmpS.length()<5){
				tmpS="0" + tmpS;
			}
			marcIdx = marcIdx + tmpS;
			tmpStart=tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL +fDL_1;
		}
		//生成header和本条记录字段长度
		len=24+marcIdx.length()+1+marcDat.getBytes("UTF8").length+1;		
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		len=24+marcIdx.length()+1;
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = marcHd.substring(0,12)+tmpS +marcHd.substring(17);
		marcAll = marcHd + marcIdx + fDL_1 + marcDat + rDL_1;
		return marcAll;
	}

	/**
	 * Forces exactly two single-byte characters under the default charset: a multibyte character,
	 * or more than two bytes, resets the value to two spaces, and shorter values are padded with
	 * spaces. For example, "1" becomes "1 " and "" becomes "  ".
	 */
	public static String testMarcIdx(String marcIDX_tmp){
		if ((marcIDX_tmp.getBytes().length!=marcIDX_tmp.length())||(marcIDX_tmp.getBytes().length>2)){
			marcIDX_tmp="  ";
		}
		while( marcIDX_tmp.getBytes().length<2){
			marcIDX_tmp=marcIDX_tmp+" ";
		}
		return marcIDX_tmp;
	}

	// 合成marc记录字符串
	public String mergMarc( BulkTable bt ) throws IOException{
		// Takes the header from mHeader and every row of bt as a field, with the same indicator
		// and UTF8 length rules as mergMarc(Vector). The "000  " check always passes because the
		// prefix is added just before it.
		BulkTable myBT= new BulkTable();
		String marcAll="";
		String marcHd="";
		String marcIdx="";
		String marcDat="";
		String tmpS="";
		String tmpF="";
		String tmpName="";
		String tmpIDX="";
		String tmpVAL="";
		int tmpStart=0;
		int len=0;
		// 分别获取marc的header和索引、数据值
		marcHd="000  "+ mHeader.getDat();
		if (marcHd.substring(0,5).equals("000  ")==false){
			return "HDerr001";
		}
		marcHd = normalHeader(marcHd);

		for(int i=0; i<bt.getRowCounts();i++){
			tmpName=(String)bt.getValue(i,"name");
			tmpIDX=(String)bt.getValue(i,"idx");
			tmpVAL=(String)bt.getValue(i,"value");
				marcIdx=marcIdx + tmpName;
				if ( tmpVAL.indexOf(sDL_1) !=-1){
					tmpIDX = testMarcIdx(tmpIDX);				
					len = tmpVAL.getBytes("UTF8").length+3;				
				}else {
					len = tmpVAL.getBytes("UTF8").length+1;				
					tmpIDX="";
				}
				tmpS=Integer.toString(len);
				while (tmpS.length()<4){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
				tmpS=Integer.toString(tmpStart);
				while (tmpS.length()<5){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
			tmpStart=tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL +fDL_1;
		}
		//生成header和本条记录字段长度
		len=24+marcIdx.length()+1+marcDat.getBytes("UTF8").length+1;	
		
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		len=24+marcIdx.length()+1;
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = marcHd.substring(0,12)+tmpS +marcHd.substring(17);
		//加入marc的结束符0x1d
		marcAll = marcHd + marcIdx + fDL_1 + marcDat + rDL_1;
		return marcAll;
	}
	
	// 使该函数支持marc字段生成时自定义字符编码
	public String mergMarc( BulkTable bt,String charset ) throws IOException{
		// Identical to mergMarc(BulkTable) except that lengths are counted in bytes of charset, so
		// the directory fits a record encoded that way; for example, a CJK character counts 2
		// bytes in GBK and 3 in UTF8.
		BulkTable myBT= new BulkTable();
		String marcAll="";
		String marcHd="";
		String marcIdx="";
		String marcDat="";
		String tmpS="";
		String tmpF="";
		String tmpName="";
		String tmpIDX="";
		String tmpVAL="";
		int tmpStart=0;
		int len=0;
		// 分别获取marc的header和索引、数据值
		marcHd="000  "+ mHeader.getDat();
		if (marcHd.substring(0,5).equals("000  ")==false){
			return "HDerr001";
		}
		marcHd = normalHeader(marcHd);

		for(int i=0; i<bt.getRowCounts();i++){
			tmpName=(String)bt.getValue(i,"name");
			tmpIDX=(String)bt.getValue(i,"idx");
			tmpVAL=(String)bt.getValue(i,"value");
				marcIdx=marcIdx + tmpName;
				if ( tmpVAL.indexOf(sDL_1) !=-1){
					tmpIDX = testMarcIdx(tmpIDX);				
					len = tmpVAL.getBytes(charset).length+3;				
				}else {
					len = tmpVAL.getBytes(charset).length+1;				
					tmpIDX="";
				}
				tmpS=Integer.toString(len);
				while (tmpS.length()<4){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
				tmpS=Integer.toString(tmpStart);
				while (tmpS.length()<5){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
			tmpStart=tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL +fDL_1;
		}
		//生成header和本条记录字段长度
		len=24+marcIdx.length()+1+marcDat.getBytes(charset).length+1;	
		
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		len=24+marcIdx.length()+1;
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = marcHd.substring(0,12)+tmpS +marcHd.substring(17);
		//加入marc的结束符0x1d
		marcAll = marcHd + marcIdx + fDL_1 + marcDat + rDL_1;
		return marcAll;
	}
	
	
	/**
	 * Fills 200$f from the first two 700, 701 or 711 fields and 200$g from the first two 702 or
	 * 712 fields when the 200 lacks them. A vector whose 200 already has both is returned
	 * unchanged, as is one whose 200 sits at position 0. Three or more fields of a group give the
	 * first name followed by "等", without the second name.
	 */
	public static Vector autoAUTHOR( Vector datV ) {
		int tmpStart=0;
		int len=0;
		int idx200=0;
		int sum700=0;
		int sum702=0;
		String tmpS="";
		String F200f="";
		boolean exist200f=false;
		String F200g="";
		boolean exist200g=false;
		String F200_orign="";
		String tmp700_1a="";
		String tmp700_1b="";
		String tmp700_1c="";
		String tmp700_1e="";
		String tmp700_14="";
		String tmp700_2a="";
		String tmp700_2b="";
		String tmp700_2c="";
		String tmp700_2e="";
		String tmp700_24="";
		String tmp702_1a="";
		String tmp702_1b="";
		String tmp702_1c="";
		String tmp702_1e="";
		String tmp702_14="";
		String tmp702_2a="";
		String tmp702_2b="";
		String tmp702_2c="";
		String tmp702_2e="";
		String tmp702_24="";
		//处理子字段号，f代表并列责任者，g代表责任者附加说明, 4代表责任方式
		//1 先判断200是否存在f、g，如有，置标志
		//2  分别搜索700、702etc字段+4
		for(int i=0; i<datV.size();i++){
			tmpS=(String)datV.get(i);
			if (tmpS.substring(0,3).equals("200")){
				F200_orign=tmpS;
				if( tmpS.substring(5).indexOf(sDL_1+"f")!=-1){
					exist200f=true;
				}
				if( tmpS.substring(5).indexOf(sDL_1+"g")!=-1){
					exist200g=true;
				}
				// Returns as soon as a 200 holding both $f and $g is seen.
				if( exist200f && exist200g) return datV;
				idx200 = i;
			}
			if ( exist200f == false && (tmpS.substring(0,3).equals("700") || tmpS.substring(0,3).equals("701") || tmpS.substring(0,3).equals("711") )){
				//分别获取第一个和第二个责任者的子字段
				sum700=sum700 +1;
				if (sum700 == 1){
					tmp700_1a=getDAT( tmpS.substring(5),"a" );
					tmp700_1b=getDAT( tmpS.substring(5),"b" );
					tmp700_1c=getDAT( tmpS.substring(5),"c" );
					tmp700_1e=getDAT( tmpS.substring(5),"e" );
					tmp700_14=getDAT( tmpS.substring(5),"4" );
				}
				if (sum700 == 2){
					tmp700_2a=getDAT( tmpS.substring(5),"a" );
					tmp700_2b=getDAT( tmpS.substring(5),"b" );
					tmp700_2c=getDAT( tmpS.substring(5),"c" );
					tmp700_2e=getDAT( tmpS.substring(5),"e" );
					tmp700_24=getDAT( tmpS.substring(5),"4" );
				}
			}
			if ( exist200g == false && (tmpS.substring(0,3).equals("702") || tmpS.substring(0,3).equals("712") )){
				//分别获取第一个和第二个责任者的子字段
				sum702=sum702 +1;
				if (sum702 == 1){
					tmp702_1a=getDAT( tmpS.substring(5),"a" );
					tmp702_1b=getDAT( tmpS.substring(5),"b" );
					tmp702_1c=getDAT( tmpS.substring(5),"c" );
					tmp702_1e=getDAT( tmpS.substring(5),"e" );
					tmp702_14=getDAT( tmpS.substring(5),"4" );
				}
				if (sum702 == 2){
					tmp702_2a=getDAT( tmpS.substring(5),"a" );
					tmp702_2b=getDAT( tmpS.substring(5),"b" );
					tmp702_2c=getDAT( tmpS.substring(5),"c" );
					tmp702_2e=getDAT( tmpS.substring(5),"e" );
					tmp702_24=getDAT( tmpS.substring(5),"4" );
				}
			}
		}
		//Begin 200f
		if(( sum700 >= 1) && tmp700_1a.equals("")==false){
			F200f=F200f+tmp700_1a;
			if( tmp700_1e.equals("")==false) F200f="("+ tmp700_1e+")" + F200f;
			if( !tmp700_1b.equals("") || !tmp700_1c.equals("")) F200f=F200f+"(";
			if( !tmp700_1c.equals("")) F200f= F200f+ tmp700_1c;
			if( !tmp700_1b.equals("") && !tmp700_1c.equals("")) F200f= F200f+ ",";
			if( !tmp700_1b.equals("")) F200f= F200f+ tmp700_1b;
			if( !tmp700_1b.equals("") || !tmp700_1c.equals("")) F200f=F200f+")";
			if( sum700 > 2 ) F200f=F200f+"等";
		}
		if (sum700 == 2 && tmp700_2a.equals("")==false){
			F200f=F200f+",";
			if( tmp700_2e.equals("")==false) F200f= F200f+ "("+ tmp700_2e+")";
			F200f=F200f+tmp700_2a;
			if( !tmp700_2b.equals("") || !tmp700_2c.equals("")) F200f=F200f+"(";
			if( !tmp700_2c.equals("")) F200f= F200f+ tmp700_2c;
			if( !tmp700_2b.equals("") && !tmp700_2c.equals("")) F200f= F200f+ ",";
			if( !tmp700_2b.equals("")) F200f= F200f+ tmp700_2b;
			if( !tmp700_2b.equals("") || !tmp700_2c.equals("")) F200f=F200f+")";				
		}
		if(tmp700_14.equals("")==false) F200f= F200f+ tmp700_14;
		//End 200f		
		//Begin 200g
		if(( sum702 >= 1) && tmp702_1a.equals("")==false){
			F200g=F200g+tmp702_1a;
			if( tmp702_1e.equals("")==false) F200g="("+ tmp702_1e+")" + F200g;
			if( !tmp702_1b.equals("") || !tmp702_1c.equals("")) F200g=F200g+"(";
			if( !tmp702_1c.equals("")) F200g= F200g+ tmp702_1c;
			if( !tmp702_1b.equals("") && !tmp702_1c.equals("")) F200g= F200g+ ",";
			if( !tmp702_1b.equals("")) F200g= F200g+ tmp702_1b;
			if( !tmp702_1b.equals("") || !tmp702_1c.equals("")) F200g=F200g+")";
			if( sum700 > 2 ) F200g=F200g+"等";
		}
		if (sum702 == 2 && tmp702_2a.equals("")==false){
			F200g=F200g+",";
			if( tmp702_2e.equals("")==false) F200g= F200g+ "("+ tmp702_2e+")";
			F200g=F200g+tmp702_2a;
			if( !tmp702_2b.equals("") || !tmp702_2c.equals("")) F200g=F200g+"(";
			if( !tmp702_2c.equals("")) F200g= F200g+ tmp702_2c;
			if( !tmp702_2b.equals("") && !tmp702_2c.equals("")) F200g= F200g+ ",";
			if( !tmp702_2b.equals("")) F200g= F200g+ tmp702_2b;
			if( !tmp702_2b.equals("") || !tmp702_2c.equals("")) F200g=F200g+")";				
		}
		if(tmp702_14.equals("")==false) F200g= F200g+ tmp702_14;
		//End 200g
		if( F200f.equals("")==false) F200_orign=F200_orign+sDL_1+"f"+F200f;
		if( F200g.equals("")==false) F200_orign=F200_orign+sDL_1+"g"+F200g;
		if(idx200!=0)  datV.set(idx200,F200_orign);
		return datV;
	}

    /**************************************************************
     *
     * 记录的自动转台
     *
     *************************************************************/

    /***********************************************************************
     *
     * 根据010$a中的出版社编码，从pubBT中查找出版地点和出版社名称，建立210字段
     *
     ***********************************************************************/
    public static Vector autoPUB(BulkTable pubBT, Vector datV)
    {
       // Builds 210 $a city and $c publisher from pubBT when the 210 has neither $a nor $c. The
       // code matched against pubcode is the first 010$a up to its second hyphen, e.g.
       // "7-5600-1234-5" gives "7-5600". A 010 without $a, a 010 at position 0, a code not in
       // pubBT or a 210 that already has $a or $c returns the vector unchanged.
       int idx010=0,idx210=0, tmpI = 0;
       String tmpS = "", F010_orign = "", F210_orign = "",
              pubCODE="", pubNAME="", pubCITY="";
       boolean foundpub = false, exist010a = false, exist210c = false;

       for(int i=0; i<datV.size(); i++) {
           tmpS = (String)datV.get(i);
           if(tmpS.substring(0,3).equals("010")) {
             if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist010a = true;

             if(exist010a) {
               idx010 = i;
               F010_orign = tmpS;
             } else return datV;
           }
           if(tmpS.substring(0,3).equals("210")) {
             if(tmpS.substring(5).indexOf(sDL_1+"c") != -1
                || tmpS.substring(5).indexOf(sDL_1+"a") != -1)
                 exist210c = true;
             else exist210c = false;

             if(exist210c) return datV;
             else {
                idx210 = i;
                F210_orign = tmpS;
             }
           }//end if F210
       } //end for datV

       //从010中抽取出出版社编码
       if(idx010 != 0) {
            F010_orign = getDAT(F010_orign, "a");
            tmpI = F010_orign.indexOf("-");
            if(tmpI != -1) {
                tmpS = F010_orign.substring(0, tmpI+1);
                F010_orign = F010_orign.substring(tmpI+1);
            }
            tmpI = F010_orign.indexOf("-");
            if(tmpI != -1) {
                tmpS += F010_orign.substring(0,tmpI);
            }
            pubCODE = tmpS;
       }

       if(pubCODE.equals("")) return datV; //检查010$a是否为空

       //出版地点、出版社名称连接编码表
       for(int i=0; i<pubBT.getRowCounts(); i++) {
           tmpS = (String)pubBT.getValue(i, "pubcode");
           if(tmpS.equals(pubCODE)) {
               pubNAME = (String)pubBT.getValue(i,"name");
               pubCITY = (String)pubBT.getValue(i,"city");
               foundpub = true;
               break;
           }
       }//end for i

       if(!foundpub) return datV;//未从编码表中检索到相应的出版社

       //如果210字段存在则把210上加载出版地点和出版社名称信息
       if(idx210 != 0) {
           tmpS = F210_orign.substring(0,5) + sDL_1
                + "a" + pubCITY + sDL_1
                + "c" + pubNAME + F210_orign.substring(5);
           datV.set(idx210, tmpS);
           return datV;
       }
       //如果210字段不存在则创建新的210字段，并排序
       tmpS = "210  " + sDL_1 + "a" + pubCITY + sDL_1 + "c" + pubNAME;
       datV.add(tmpS);
       return Common.sortVector(datV);
   }

   /***********************************************************************
    *
    * 461建立功能   linkage to 225字段$a内容建立
    *
    ***********************************************************************/
   public static Vector autoLINK461(Vector datV)
   {
      // Copies 225$a into 461 as the text sDL_1 + "12001 " + sDL_1 + "a" + value. An existing 461
      // gets it after its indicators; otherwise a new 461 is appended and the vector sorted. A 225
      // without $a, a 461 already holding $1, or no 225 (or one at position 0) returns the vector
      // unchanged.
      int idx225=0,idx461=0, tmpI = 0;
      String tmpS = "", F225_orign = "", F461_orign = "";
      boolean foundpub = false, exist225a = false, exist4611 = false;

      for(int i=0; i<datV.size(); i++) {
          tmpS = (String)datV.get(i);

          if(tmpS.substring(0,3).equals("225")) {
            if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist225a = true;

            if(exist225a) {
              idx225 = i;
              F225_orign = tmpS;
            } else return datV; //如果225$a不存在则返回
          }
          if(tmpS.substring(0,3).equals("461")) {
              if(tmpS.substring(5).indexOf(sDL_1+"1") != -1) exist4611 = true;
              else exist4611 = false;

              if(exist4611) return datV;//如果461$1已存在，则返回。
              idx461 = i;
              F461_orign = tmpS;
          }
      } //end for

      if(idx225 == 0) return datV; //没有225字段则返回，不作461建立

      //提取225字段内容作为461字段内容
      F225_orign = getDAT(F225_orign, "a");

      if(idx461 != 0) {
          tmpS = F461_orign.substring(0,5) + sDL_1 + "12001 "
               + sDL_1 + "a" + F225_orign + F461_orign.substring(5);
          datV.set(idx461, tmpS);
          return datV;
      } //end if idx461
      //创建新461字段，并排序
      tmpS = "461  " + sDL_1 + "12001 " + sDL_1 + "a" + F225_orign;
      datV.add(tmpS);
      return Common.sortVector(datV);
  }

    /***********************************************************************
     *
     * 收集200及7xx字段中需要转换拼音的$a内容
     *
     ***********************************************************************/
    public static Hashtable prePINYIN(Hashtable pinyinHT, Vector datV)
    {
       // Passes the $a of 200 and of every 7xx field that has $a and neither $9 nor $A to
       // Common.preTranslate, collecting into a new Hashtable that is returned. Fields already
       // carrying $9 are skipped, so a vector converted by autoPINYIN contributes nothing more.
       Hashtable retHT = new Hashtable();
       String tmpS = "", F200_orign = "", F7xx_orign = "";
       boolean exist200a = false, exist7xxa = false,
               nexist2009 = false, nexist200A = false, nexist7xx9 = false;
       
       for(int i=0; i<datV.size(); i++) {
           tmpS = (String)datV.get(i);
           if(tmpS.substring(0,3).equals("200")) {
               F200_orign = tmpS;

               //判断是否存在200$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist200a = true;
               else exist200a = false;

               //判断是否存在200$9 2009
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist2009 = false;
               else nexist2009 = true;

               //判断是否存在200$A 200A
               if(tmpS.substring(5).indexOf(sDL_1+"A") != -1) nexist200A = false;
               else nexist200A = true;

               if(exist200a && nexist2009 && nexist200A) {
                   retHT = Common.preTranslate(pinyinHT, retHT, getDAT(tmpS, "a"));
               }
           } //end if 200

           //7xx fields
           if(tmpS.substring(0,1).equals("7")) {
               F7xx_orign = tmpS;

               //判断是否存在7xx$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist7xxa = true;
               else exist7xxa = false;

               //判断是否存在7xx$9
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist7xx9 = false;
               else nexist7xx9 = true;

               //判断是否存在7xx$A
               if(tmpS.substring(5).indexOf(sDL_1+"A") != -1) nexist200A = false;
               else nexist200A = true;

               if(exist7xxa && nexist7xx9 && nexist200A) {
                   tmpS = getDAT(tmpS, "a");
                   retHT = Common.preTranslate(pinyinHT, retHT, tmpS);
               }
           } //end if 7xx
       } //end for

       return retHT;
    }


    /***********************************************************************
     *
     * 为200及7xx字段的$a内容加上拼音$9子字段
     *
     ***********************************************************************/
    @SuppressWarnings("unchecked")
	public static Vector autoPINYIN(Hashtable bHT, Vector datV, Vector pinyinV)
    {
       // Appends a $9 to each 200 and 7xx field that has $a and no $9, its text from
       // Common.Translate of the first $a. The elements are replaced in the same vector, which is
       // returned. Unlike prePINYIN, a field with $A is still converted.
       int idx225=0, idx461=0, tmpI = 0;
       String tmpS = "", F200_orign = "", F7xx_orign = "";
       boolean exist200a = false, exist7xxa = false, nexist2009 = false, nexist7xx9 = false;

       for(int i=0; i<datV.size(); i++) {
           tmpS = (String)datV.get(i);

           if(tmpS.substring(0,3).equals("200")) {
               F200_orign = tmpS;
               //判断是否存在200$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist200a = true;
               else exist200a = false;

               //判断是否存在200$9 2009
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist2009 = false;
               else nexist2009 = true;

               if(exist200a && nexist2009) {
                   F200_orign += sDL_1 + "9" + Common.Translate(bHT, getDAT(tmpS, "a"), pinyinV);
                   datV.set(i, F200_orign);
               }
           } //end if 200

           //7xx fields
           if(tmpS.substring(0,1).equals("7")) {
               F7xx_orign = tmpS;
               //判断是否存在7xx$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist7xxa = true;
               else exist7xxa = false;

               //判断是否存在7xx$9
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist7xx9 = false;
               else nexist7xx9 = true;

               if(exist7xxa && nexist7xx9) {
                   tmpS = getDAT(tmpS, "a");
                   tmpS = Common.Translate(bHT, tmpS, pinyinV);
                   F7xx_orign += sDL_1 + "9" + tmpS;
                   datV.set(i, F7xx_orign);
               }
           } //end if 7xx
       } //end for

       return datV;
   }

  /*******************************************************
   *
   * 获得馆藏信息
   *
   *******************************************************/
  public static String getHLDXML(Connection con, String bookrecno) throws SQLException {

    // Returns the holding rows of a record as DbUtil.xmlQuery text with its first 23 characters
    // removed; a null, blank or "null" bookrecno gives "". Here the result must have at least 23
    // characters.
    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null")) return "";

    String sql = " select * from holding where bookrecno = " + sqlLiteral(bookrecno);
    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

  /*******************************************************
   *
   * 获得采访信息
   *
   *******************************************************/
  public static String getACQXML(Connection con, String bookrecno, String batchno) throws SQLException {

    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null")) return "";

    // Order rows of type 1 for one batch and record; batchno has its quotes doubled, and a null
    // batchno becomes the text 'null'.
    String sql = " select * from  book_order where batchno = '" + String.valueOf(batchno).replace("'", "''") + "' and bookrecno = " + sqlLiteral(bookrecno)+ " and ordertype =1";
    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }
  
  /*******************************************************
  *
  *  查询图书的有效采访信息
  * 
  *******************************************************/
 public static String getACQBatchXML(Connection con, String bookrecno, String UserLib) throws SQLException {

   if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null")) return "";

   String sql = "";
   // Joins orders to p_batch rows of type 1 and sign 1. Library code "999" sees every library's
   // batches; any other code sees its own batches and those of "999".
   if(UserLib.equals("999")){
	  sql = " select a.* from book_order a, p_batch b  where " +
	   		" a.batchno = b.batchno and b.type=1 and b.sign=1 and a.bookrecno = " + sqlLiteral(bookrecno) + " and a.ordertype =1";
   }else{
	   sql = " select a.* from book_order a, p_batch b  where " +
	   		" a.batchno = b.batchno and b.type=1 and b.sign=1 and a.bookrecno = " + sqlLiteral(bookrecno) + " and (b.libcode='999' or b.libcode='"+UserLib.replace("'", "''")+"')"
	   		+ " and a.ordertype =1";
 }

   String xmlRet = DbUtil.xmlQuery(con, sql);

   return xmlRet.substring(23);
 }
  
  /*******************************************************
   *
   * 查询采选历史信息
   *
   *******************************************************/
  public static String getOrderHistory(Connection con, String bookrecno)
  {
    // Returns selected order columns of type 1 with ORDERTIME formatted as yyyy-mm-dd. The
    // 23-character prefix is dropped only when the text is longer than that, and a query error is
    // printed and gives "".
    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null"))
      return "";

    try
    {
      String sql = "select RECNO,ORDERTYPE,BOOKRECNO,LIBCODE,VENDORNO,ORDERNO,BATCHNO,CURRENCY,CURPRICE,PRICE,COPIES,LIBLOCAL,VOLINFO,MEMOINFO,BUDGETNO,BOOKSOURCE,MEDIATYPE,BINDINFO,ORDERMAN,to_char(ORDERTIME,'yyyy-mm-dd ') as ORDERTIME," +
    				"ACQCY,ACQPRICE,REGCOPIES from book_order where bookrecno =" + sqlLiteral(bookrecno)+" and ordertype =1";
      String xmlRet = DbUtil.xmlQuery(con, sql);
      if (xmlRet.length() > 23)
        xmlRet = xmlRet.substring(23);
      return xmlRet;
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
      return "";
    }
  }

  public static String getOrderHistoryAll(Connection con, String bookrecno)
  {
    // All order rows of any type for the record, with the same prefix and error handling as
    // getOrderHistory.
    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null"))
      return "";

    try
    {
      String sql = "select * from book_order where bookrecno =" + sqlLiteral(bookrecno);
      String xmlRet = DbUtil.xmlQuery(con, sql);
      if (xmlRet.length() > 23)
        xmlRet = xmlRet.substring(23);
      return xmlRet;
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
      return "";
    }
  }

  public static String getCHKXML_bookrecno(Connection con, String bookrecno) throws SQLException {

    // Check rows for a record. There is no empty-value guard here, so a null bookrecno becomes the
    // literal 'null' through sqlLiteral.
    String sql = " select * from  book_check where bookrecno = " + sqlLiteral(bookrecno);

    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

  public static String getCHKXML(Connection con, String bookrecno, String batchno) throws SQLException {

    String sql = " select * from  book_check where batchno = '" + String.valueOf(batchno).replace("'", "''") + "' and bookrecno = " + sqlLiteral(bookrecno);

    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

    public static String getCHKXML(Connection con, String recno) throws SQLException {

    // One check row by recno, with its rowid added to the columns.
    String sql = " select a.*,rowid from book_check a where recno = " + sqlLiteral(recno);

    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

  /*****************************************************
   *
   * 替换所有marc字段
   *
   ******************************************************/
  public String replaceMarc(Connection con, String bkrecno,
                          String content) throws Exception,java.sql.SQLException {

    // Empty content only stores the current record under bkrecno through updBib. Otherwise each
    // field with the tag of uniBT's controlno mapping gets content as its value, keeping its
    // indicators; then the record is rebuilt and saved through updBib. An empty mapping returns
    // bkrecno without saving, and a mapping of another length matches no tag, so the record is
    // saved unchanged.
    if (content.equals("")) {
      setBookRecno(bkrecno);
      return updBib(con);
    }

    String cNo = (String) uniBT.getValue(0, "controlno");
    if(cNo.equals("")) return bkrecno; //如果没有controlno，则不保存

    String tmpS = "";
    BulkTable tmpBT = new BulkTable();

    if(cNo.length() == 5) {
      tmpS = cNo.substring(4,5);
      cNo = cNo.substring(0,3);
    }

    for (int i = 0; i < fldBT.getRowCounts(); i++) {
        if (((String) fldBT.getValue(i, "name")).equals(cNo)) {
            RowHash rh = new RowHash();
            rh.put("name", cNo);
            rh.put("idx", (String) fldBT.getValue(i, "idx"));
            rh.put("value", content);
            tmpBT.putValueByRow(rh);
        } else tmpBT.putValueByRow(fldBT.getRow(i + 1));

    }

    // fldBT is replaced before mergMarc, so the rebuilt sContent carries the new value that updBib
    // then stores and indexes.
    fldBT = tmpBT;
    sContent = mergMarc(fldBT);
    setBookRecno(bkrecno);
    return updBib(con);
  }

  /*****************************************************
   *
   * 删除某一字段
   *
   ******************************************************/
  public void delField(String fldname) {

    // Removes every field with the three-character tag and rebuilds sContent; an empty name or any
    // other length does nothing. If mergMarc fails, the error is printed and fldBT is already
    // replaced while sContent stays as before.
    if (fldname.equals("") || fldname.length() != 3) return;//如果字段名称为空，则返回

    String tmpS = "";
    BulkTable tmpBT = new BulkTable();

    for (int i = 0; i < fldBT.getRowCounts(); i++) {
      if (!((String) fldBT.getValue(i, "name")).equals(fldname)) {
        tmpBT.putValueByRow(fldBT.getRow(i + 1));
      }
    }

    try {
    fldBT = tmpBT;
    sContent = mergMarc(fldBT);
    } catch(Exception ioe) {
      System.out.println(ioe.toString());
    }

    return;
  }


  /**********************************************************
   *
   *  规格化记录头标题信息
   *
   **********************************************************/
  private static String normalHeader(String inStr) {

    // Returns the input from position 10 on, cut or padded to 19 characters: the 24-character
    // header without its 5-digit length, since callers pass "000  " plus the header. Short input
    // is padded from std_head at the same positions; e.g. 15 characters keep their last 5 and take
    // std_head from position 5. Input under 11 characters gives std_head itself.
    final int HEAD_LEN = 24; //记录头标题长度
    String std_head = "nam0 2200217   45  ";

    if (inStr.length()<11) return std_head;//如果没有11个字节长度，则返回标准头标

    String marcHd = inStr.substring(10);

    if(marcHd.length() > 19) { //如果超过标准长度，则截取标准长度
        marcHd = marcHd.substring(0,19);
    } else if(marcHd.length() < 19) {
        marcHd += std_head.substring(marcHd.length());
    }

    return marcHd;
  }


    /**
     * 获取期刊校核信息
     */
    public static String  getSeriesCheckInfo(Connection con, String bookrecno){
    		
    	// Serial check rows for a record ordered by regyear, with the same prefix and error
    	// handling as getOrderHistory.
    	try
    	{
    		String sql = "select rownum,orderno,regyear,orderrecno,year,vol,serno,nosum,liblocal,copies " +
    				",mergesign,checkman,intenddate,checkdate from  ser_check where bookrecno="+sqlLiteral(bookrecno)
    				+" order by regyear";
    		
    		
    		String xmlRet = DbUtil.xmlQuery(con, sql);
    		if (xmlRet.length() > 23)
    			xmlRet = xmlRet.substring(23);
    		return xmlRet;
    	}
    	catch (SQLException e)
    	{
    		System.out.println(e.toString());
    		return "";
    	} 
    }
  /**
   * 根据areano从p_ctrlno中取得当前控制号，并把curctrlno加1保存；
   * 当前控制号已达到ENDCTRLNO时返回"9"
   */
  public static String getNewCtrlNo(Connection con,String areano){
      // Returns the current control number, trimmed, and stores its successor. The digits from
      // returnCtrlnoSuitableIndex on are parsed, compared with ENDCTRLNO's digits, increased by 1
      // and written back over the same number of trailing characters. For example, "B000123"
      // stores "B000124" and returns "B000123"; "B000999" stores "B001000". A value made only of
      // letters and zeros, such as "B000", returns "" without storing.
      try{
          String areanoSql = String.valueOf(areano).replace("'", "''");
          String sql = "select CURCTRLNO from p_ctrlno where areano='"+areanoSql+"'";
          String curCtrlno = DbUtil.sqlSELECT(con, sql);
          sql = "select ENDCTRLNO from p_ctrlno where areano='"+areanoSql+"'";
          String endCtrlno = DbUtil.sqlSELECT(con, sql);
          curCtrlno = curCtrlno.trim();
          endCtrlno = endCtrlno.trim();
          if(curCtrlno == null||curCtrlno.trim().equals("-1")) curCtrlno="";
          int curCtrlnoIndex = returnCtrlnoSuitableIndex(curCtrlno);
          int endCtrlnoIndex = returnCtrlnoSuitableIndex(endCtrlno);
          if(curCtrlnoIndex>=curCtrlno.toCharArray().length){
        	  curCtrlnoIndex = -1;
        	  curCtrlno="";
          }
          String retString = "";
          long tempVal = 1;
          String tempValStr = "";
          if(curCtrlnoIndex==-1){
	          //如果当前图书编号为空
	          return curCtrlno.trim(); 
          }else{
              tempVal = Long.parseLong(curCtrlno.substring(curCtrlnoIndex));
              // Reaching or passing the end number returns "9" without updating.
              if(tempVal>=Long.parseLong(endCtrlno.trim().substring(endCtrlnoIndex))){
            	  return "9";
              }else{
                  tempVal=tempVal+1;
                  tempValStr = String.valueOf(tempVal);
                  retString = DbUtil.sqlDML(con, "update p_ctrlno set curctrlno = '"+(curCtrlno.trim().substring(0,curCtrlno.trim().length()-tempValStr.length()))+tempValStr+"' where areano = '"+areanoSql+"'");
              }
	          // An update result of "-1" is only printed; the number read is still returned.
	          if(retString.matches("-1")) System.out.println("Save curctrlno=curctrlno+1 error!");
          	return curCtrlno.trim();
          }
      }catch(SQLException sqle){
          System.out.println("The methord of getControlNo for class Biblios throws SQLException:"+sqle);
          return "";
      }
      
  }
  /**
   * 返回控制号中数字部分的起始位置（跳过前导字母和0）；空串返回-1
   */
  public static int returnCtrlnoSuitableIndex(String ctrlno){
	  // Scans leading characters matching [a-zA-Z0] and returns the position after the last of
	  // them. For example, "AB0012" gives 4, "123" gives 0, "A00" gives 3 (its length) and ""
	  // gives -1.
	  char[] ctrlnoArr = ctrlno.toCharArray();
	  int startIndex = -1;
	  for(int i=0;i<ctrlnoArr.length;i++){
		  if(String.valueOf(ctrlnoArr[i]).matches("[a-zA-Z0]")){
			  startIndex = i+1;
		  }else{
			  if(i==0){
				  if(String.valueOf(ctrlnoArr[i]).matches("[a-zA-Z0]")){
				  }else{
					  startIndex = i;
				  }
			  }
			  break;
		  }
	  }
	  return startIndex;
  }
  
  private static String sqlLiteral(String value) {
	  // Quotes a value as an SQL string literal after trimming and doubling quotes; e.g. " 12 "
	  // gives '12', and null gives 'null'.
	  return "'" + String.valueOf(value).trim().replace("'", "''") + "'";
  }

	/**
	 * Performs the same tail replacement that listVendor applies to "</ROWSET>": the last 9
	 * characters are replaced by new text plus the closing tag, giving
	 * "<rownum>kkkkkkkkk</rownum>"; only an exception is printed.
	 */
	public static void main(String[] args) throws Exception {
		try{
			StringBuffer bf = new StringBuffer();
			bf = bf.append("<rownum></rownum>");
			bf.replace(bf.toString().length()-9, bf.toString().length(), "kkkkkkkkk</rownum>");
		}catch(Exception e){
			System.out.print(e.toString());
		}
	}
}
