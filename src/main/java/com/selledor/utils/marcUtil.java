package com.selledor.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.marc4j.util.AnselToUnicode;

public class marcUtil {

	/**
	 * These are the ISO 2709 record terminator (29), field terminator (30) and subfield delimiter
	 * (31).
	 */
	static String rDL_1 = Character.toString((char) 29);

	static String fDL_1 = Character.toString((char) 30);

	public static String sDL_1 = Character.toString((char) 31);

	String bookrecno  = ""; //书目主键,OPAC和系统不同
	String vendor     = ""; //图书厂商
	String batch      = ""; //批次
	String createman  = ""; //数据建立员
	String catlogman  = ""; //先编人员
	String checkman   = ""; //审校人员
	String libcode    = ""; //馆代码

	String mType       = "CNMARC"; //MARC类型
	String bType       = "1"; //书目类型
	String finished    = "1";
	int booksign     = 0;
	boolean findexist  = false;
	boolean right      = false; //记录是否解析成功
	boolean exist      = false; //记录是否存在
	boolean audit      = false;
	boolean catlog     = false;
	boolean isbnPrimary = false; //如果为true，以ISBN为主题索引

	boolean isOrderFindbook = false; //是否验收新书验收

	String sContent   = ""; //记录内容

	marcHeader mHeader;
	
	BulkTable fldBT    = new BulkTable(); //字段BT
	BulkTable uniBT    = new BulkTable(); //合成字段BT
	BulkTable idxBT    = new BulkTable(); //索引BT

	private String charsetOldZ3950 = "";
	public void setCharsetOldZ3950(String charset){
		if ( charset == null )
			charset = "";
		this.charsetOldZ3950 = charset;
	}

	public String getCharsetOldZ3950(){
		// A null charset is treated as empty, so equals checks on the result never meet null.
		if ( this.charsetOldZ3950 == null )
			this.charsetOldZ3950 = "";
		return this.charsetOldZ3950;
	}
	
	public marcUtil(String mtype, String btype, String srcDat, String fdl,
			String sdl, String rdl, String charset) throws IOException {

		// Input under 24 characters leaves every field at its default, and right stays false.
		if (srcDat.length() < 24)
			return;

		this.sContent = this.preParse(srcDat, fdl, sdl, rdl);
		this.mType = mtype;
		this.bType = btype;

		this.marcInit(charset);
	}

	public marcUtil(String mtype, String btype, Vector datV) throws IOException {
		this.sContent = this.mergMarc(datV);
		this.mType = mtype;
		this.bType = btype;

		this.marcInit("UTF8");
	}

	public marcUtil(Connection con, String bookid, String table)
			throws SQLException, IOException {
		String idLiteral = numericLiteral(bookid);
		String tableLiteral = tableIdentifier(table);
		String sql = "select marcformat,booktype,marccontent" + " from "
				+ tableLiteral + " where bookrecno = " + idLiteral;

		// book_vendor is keyed by recno rather than bookrecno.
		if (table.equals("book_vendor"))
			sql = "select marcformat,booktype,marccontent" + " from " + tableLiteral
					+ " where recno = " + idLiteral;

		if (table.equals("biblios"))
			sql = "select marcformat,booktype,marccontent,finish,createman,catalogman,checkman"
					+ " from " + tableLiteral + " where bookrecno = " + idLiteral;

		BulkTable marcBT = DbUtil.btQuery(con, 0, 0, sql);
		// Anything other than exactly one row leaves the object unparsed.
		if (marcBT.getRowCounts() != 1)
			return;
		this.bookrecno = bookid;
		this.sContent = (String) marcBT.getValue(0, "marccontent");
		this.mType = (String)marcBT.getValue(0, "marcformat");
		// Concatenating with "" turns a null column into the text "null".
		this.bType = marcBT.getValue(0, "booktype") + "";
		if (table.equals("biblios")) {
			this.finished = marcBT.getValue(0, "finish") + "";
			this.createman = marcBT.getValue(0, "createman") + "";
			this.catlogman = marcBT.getValue(0, "catalogman") + "";
			this.checkman = marcBT.getValue(0, "checkman") + "";
		}
		this.marcInit("UTF8");
	}

	private static String numericLiteral(String value) throws SQLException {
		if (value != null) {
			try {
				// Parsing through BigInteger means only a plain integer reaches the SQL, in
				// normalized form. For example, " 00123 " becomes "123". Null or non-numeric input
				// throws.
				return new BigInteger(value.trim()).toString();
			} catch (NumberFormatException e) {
			}
		}
		throw new SQLException("Invalid numeric value: " + value);
	}

	/**
	 * Only letters, digits, '_', '.' and '$' are accepted. Null or empty input throws.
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

		// The directory runs from the end of the 24-character header up to, but not including, the
		// field terminator just before datStart.
		String sIdx = sContent.substring(24, mHeader.datStart - 1);
		byte[] sDat = sContent.substring(mHeader.datStart).getBytes(charset);

		if (!parseField(sIdx, sDat, charset)) {
			System.out.println(bookrecno + "erro04");
			System.out.println(sContent);
			return;
		}

		// For any charset other than UTF8, sContent is rebuilt from the parsed fields.
		if (!charset.equals("UTF8")) {
			sContent = mergMarc(this.fldBT);
		}

		// This is set only after every step succeeds. Each early return leaves the record marked
		// unparsed.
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

	public String getMarcContent() {
		return sContent;
	}

	public void setMarcContent(String in) {
		this.sContent = in;
	}

	/**
	 * Content of 24 characters or fewer is returned whole.
	 */
	public String getHeader() {
		if (sContent.length() > 24)
			return sContent.substring(0, 24);
		else
			return sContent;
	}

	/**
	 * Price sources depend on format and type. USMARC uses 020c and 022c, with serials trying 022
	 * first. CNMARC uses 010d and 011d, with serials trying 011 first, then 091d, then 016d. It
	 * returns "0.00" when none is found.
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
		String tmpPrice = "0.00";
		// 获取biblios的price
		try {
			tmpPrice = DbUtil.sqlSELECT(con, "select price from biblios where bookrecno =" + numericLiteral(bookrecno));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// "-1", "null" and an empty result all count as no price. When the number id is rejected,
		// the price stays "0.00".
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

	public String getISBN() {
		if (this.bType.equals("2")) //if 连续出版物 then 011a else 010a
		{
			return this.getDAT(this.getFirstVAL("011"), "a");
		} else
			return this.getDAT(this.getFirstVAL("010"), "a");
	}

	// 获取题名
	public String getTITLE() {
		if (this.mType.equalsIgnoreCase("USMARC"))
			return this.getDAT(this.getFirstVAL("245"), "a");
		else
			return this.getDAT(this.getFirstVAL("200"), "a");
	}

	/**
	 * This returns the leading digits of the last 000 field. For example, "12345abc" gives
	 * "12345", and a value starting with a non-digit gives "".
	 */
	public String getOldBookrecno() {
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
		String tmpbookrecno = this.getLastVAL(cusMarcField);
		String oldBookrecno = "";

		while (tmpbookrecno.length() > 0
				&& Character.isDigit(tmpbookrecno.charAt(0))) {
			oldBookrecno += tmpbookrecno.charAt(0);
			tmpbookrecno = tmpbookrecno.substring(1);
		}
		return oldBookrecno;
	}
	
	public BulkTable getFldBT() {
		return this.fldBT;
	}

	public void setFldBT(BulkTable in) {
		this.fldBT = in;
	}

	/**
	 * A copy matches when subfield a, trimmed, equals libcode. CNMARC looks in 905 and USMARC in
	 * 950, and subfield f is returned.
	 */
	public String getCallnoThisLib(String libcode) {
		String tmpName = "";

		for (int i = 0; i < fldBT.getRowCounts(); i++) {
			tmpName = (String) fldBT.getValue(i, "name");
			if (this.getMType().equals("CNMARC") && tmpName.equals("905")
					&& getDAT((String) fldBT.getValue(i, "value"), "a").trim().equals(libcode)) {
				return (String) getDAT((String) fldBT.getValue(i, "value"), "f");
			}
			if (this.getMType().equals("USMARC") && tmpName.equals("950")
					&& getDAT((String) fldBT.getValue(i, "value"), "a").trim().equals(libcode)) {
				return (String) getDAT((String) fldBT.getValue(i, "value"), "f");
			}
		}
		return "";
	}

	// 通过图书馆代码取架位号，如果没有找到指定馆代码则返回第一个架位号。
	public String getCallnoThisLibGetFirst(String libcode) {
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
		String[] split;
		// This fallback applies only when the library code matched no field but at least one 905
		// or 950 field exists. The result is the text after the first letter 'f' in the first such
		// field.
		if (this.getMType().equals("CNMARC") && flag) {
			String firstVAL = this.getFirstVAL("905");
			split = firstVAL.split("f");
			return split[1];
		} else if (this.getMType().equals("USMARC") && flag) {
			String firstVAL = this.getFirstVAL("950");
			split = firstVAL.split("f");
			return split[1];
		}
		return "";
	}

	public String getShelfThisLib(String libcode, String field) {
		String fld = "905";  //CNMARC标准 收藏机构
		String sub = "f";  //架位号
		// "905f" means tag 905 with subfield f. The five-character form "905$f" skips the fourth
		// character.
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

	public String preParse(String srcDat, String fdl, String sdl, String rdl) {
		// The delimiters arrive as decimal character codes and are mapped onto the standard 30, 31
		// and 29.
		String tmpFDL_1 = Character.toString((char) (new Integer(fdl))
				.intValue());
		String tmpSDL_1 = Character.toString((char) (new Integer(sdl))
				.intValue());
		String tmpRDL_1 = Character.toString((char) (new Integer(rdl))
				.intValue());

		if (!tmpFDL_1.equals(fDL_1))
			srcDat = srcDat.replaceAll(tmpFDL_1, fDL_1);

		if (!tmpSDL_1.equals(sDL_1))
			srcDat = srcDat.replaceAll(tmpSDL_1, sDL_1);

		if (!tmpRDL_1.equals(rDL_1))
			srcDat = srcDat.replaceAll(tmpRDL_1, rDL_1);

		// This appends a record terminator if one is missing, so the record always ends with one.
		if (!srcDat.substring(srcDat.length() - 1).equals(rDL_1))
			srcDat += rDL_1;

		// Leading characters are dropped until the first five are digits, which is where the
		// record length starts.
		while (srcDat.length() > 5 && !Common.isDigitS(srcDat.substring(0, 5))) {
			srcDat = srcDat.substring(1);
		}
		//头标区超过24个字节时，将其中的双字节字符替换为空格。
		if(srcDat.length() < 24)return srcDat;
		String tmpHeader = srcDat.substring(0, 24);
		String newHeader = "";
		// Characters that take two bytes in the platform default charset become single spaces, so
		// the header stays 24 characters.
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
			// Single quotes are doubled so the MARC name stays inside its string literal.
			String safeMarctype = marctype == null ? null : marctype.replace("'", "''");
			String sql = "select * from p_m_unifield where marcname='"
					+ safeMarctype + "' and booktype=" + numericLiteral(booktype);
			BulkTable bt = DbUtil.btQuery(conn, 0, 0, sql);

			// If the book type has no row, the query falls back to one row for the same MARC name.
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

	public boolean parseField(String idx, byte[] dat, String charset) {
		int tmpStart, flen, fstart, fieldNum;
		String tmp;
		try {
			String tmpString = null;
			this.fldBT = new BulkTable();
			this.fldBT.setColumnCount(3);

			fieldNum = idx.length() / 12; //每个目次项12位，得出字段数
			tmpStart = 0;
			fstart = 0;
			flen = 0;

			for (int i = 0; i < fieldNum; i++) {

				RowHash onerow = new RowHash();

				// A directory entry is 12 characters: 3 for the tag, 4 for the length and 5 for
				// the start. For example, "200001200045" is tag 200, length 12, start 45.
				flen = Integer.parseInt(idx.substring(tmpStart + 3,
						tmpStart + 7));
				fstart = Integer.parseInt(idx.substring(tmpStart + 7,
						tmpStart + 12));
				tmp = idx.substring(tmpStart, tmpStart + 3);
				onerow.put("name", tmp);

				// If an entry runs past the end of the data, its length is clipped to what
				// remains.
				if (fstart + flen - 1 > dat.length) {
					flen = dat.length - fstart;
				}

				// Each directory entry's length counts the trailing field terminator, so flen - 1
				// drops it. The offsets are byte offsets, which is why the data is decoded from
				// bytes in the given charset.
				tmpString = new String(dat, fstart, flen - 1 , charset);
				// The position of the first subfield delimiter sets the indicator count: at 0
				// there are none (shown as two spaces), at 1 there is one (padded with a space),
				// and later there are two. A field with no delimiter gets empty indicators.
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

	public String outPutField() {
		String retString = "";
		String tmpS = "";
		String tmpS1 = "";
		// mHeader must already be set, which requires that marcInit got past the header check.
		retString = "HEA|  |" + mHeader.getDat() + "\n"; //头记录的标识符为HEA

		AnselToUnicode atu = null;
		// MARC-8 values are converted only when the Z39.50 charset was set to exactly "MARC-8".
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
			
			// A value over 60 bytes or 40 characters is wrapped into 30-character pieces ending in
			// "-". Each continuation line starts with a blank tag and blank indicators.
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
		
		// "<<" must be replaced before "<", or it would become two separate full-width signs.
		retString = retString.replaceAll("<<","《");
		retString = retString.replaceAll(">>","》");
		retString = retString.replaceAll("<","＜");
		retString = retString.replaceAll("<","＜");
		retString = retString.replaceAll(">","＞");
		retString = retString.replaceAll("--","－－");
		retString = retString.replaceAll("&","&amp;");
		retString = retString.replaceAll(sDL_1,"□");
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again.
		retString = retString.replaceAll("\\\\", "\\\\\\\\");
		retString = retString.replaceAll("'", "\\\\'");

		return retString;
	}
}
