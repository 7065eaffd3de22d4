/*
 * Drives the cataloguing back end at /catalog/superServ as the signed-in admin. Each call picks
 * its command with cmdACT and gets back XML fragments, which the tests pick apart as strings.
 * Class setup puts admin in control area SV under CNMARC and seeds a control-number range and a
 * field definition. It also adds two bibliographic records with titles in simplified and
 * traditional script, plus a holding and an order, and indexes them so index searches can find
 * them. The marc helpers build ISO 2709 records by hand, so translated output can be compared byte
 * for byte.
 */
package com.selledor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.interlib.solr.service.impl.BiblioSolrServiceImpl;
import com.interlib.solr.service.impl.HoldingSolrServiceImpl;

/**
 * superServ, the cataloguing client's back end: context and configuration, MARC, search (index
 * and database), USMARC/CNMARC translation, call numbers, batch review, distribution location,
 * order list and operation log, on records the test makes.
 */
public class SuperServTest extends WebAppTest {
	/**
	 * The ISO 2709 field terminator and subfield delimiter; marcIn adds the record terminator
	 * itself.
	 */
	static final String FT = "\u001e", SF = "\u001f";
	static final String S = "/catalog/superServ";

	/** An ISO 2709 record of tag, data pairs (lengths in UTF-8 bytes). */
	static String marc(String... f) throws Exception {
		return marcIn("UTF-8", f);
	}

	/**
	 * Takes tag, data pairs. Each directory entry is the 3-character tag, the field length
	 * including its terminator in 4 digits, and the start offset in 5 digits, both counted in
	 * bytes of the given charset. Example: 001 with 012000009011 is 12+1 = 13 bytes at offset 0,
	 * giving entry 001001300000, and the next field starts at 13.
	 */
	static String marcIn(String charset, String... f) throws Exception {
		StringBuilder dir = new StringBuilder(), data = new StringBuilder();
		int pos = 0;
		for (int i = 0; i < f.length; i += 2) {
			int len = (f[i + 1] + FT).getBytes(charset).length;
			dir.append(f[i]).append(String.format("%04d%05d", len, pos));
			data.append(f[i + 1]).append(FT);
			pos += len;
		}
		String body = dir + FT + data + "\u001d";
		// The 24-character leader holds total length, fixed status and type, base address and a
		// fixed entry map. The base address is 24 plus the directory plus its terminator; the five
		// fields of CNMARC_REC give a 60-character directory, so data starts at 85. The directory
		// is ASCII, so its character count equals its byte count.
		return String.format("%05d", 24 + body.getBytes(charset).length) + "nam0 22" + String.format("%05d", 25 + dir.length()) + "   450 " + body;
	}

	/**
	 * Built once in a static block because marc declares a checked exception. It is both stored in
	 * biblios for 9011 and fed to the translation test.
	 */
	static final String CNMARC_REC;
	static {
		try {
			CNMARC_REC = marc("001", "012000009011", "010", "  " + SF + "a7-5306-0001-2" + SF + "dCNY25.00", "200", "1 " + SF + "a红楼梦" + SF + "f曹雪芹著",
					"210", "  " + SF + "a北京" + SF + "c人民文学出版社" + SF + "d1982", "690", "  " + SF + "aI242.4");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeClass
	public static void records() throws Exception {
		update("update p_operator set ctrlarea='SV', marcname='CNMARC', booktype=1 where loginid='admin'");
		// Control numbers for area SV start at 100, which contextAndConfiguration expects to be
		// handed out and then advanced.
		update("insert into p_ctrlno(areano,curctrlno,endctrlno) values('SV','000000000100','000000009999')");
		update("insert into p_m_field(marcname,booktype,identify,fieldname,fixlen,need,len,remore) values('CNMARC',1,'200','题名','0','1','0','')");
		update("insert into biblios(bookrecno,marcformat,booktype,title,author,isbn,classno,finish,marccontent) values(9011,'CNMARC',1,'红楼梦','曹雪芹著','7530600012','I242.4',1,?)", CNMARC_REC);
		update("insert into biblios(bookrecno,marcformat,booktype,title,author,isbn,classno,finish) values(9012,'CNMARC',1,'紅樓夢研究','俞平伯','7530600020','I207.411',1)");
		update("insert into bib_titidx(bookrecno,marcformat,booktype,title) values(9011,'CNMARC',1,'红楼梦')");
		update("insert into holding(recno,bookrecno,barcode,callno,orglib,indate) values(9011,9011,'SV0001','I242.4/9','999',sysdate)");
		update("insert into book_order(recno,bookrecno,ordertype,batchno,orderno) values(9011,9011,1,'SVB','SVO1')");
		// Only 9011, 9012 and the holding of 9011 are indexed. 9013 is left out, so
		// cataloguingReachesTheIndexWhenItIsSwitchedOn can watch indexing happen.
		new BiblioSolrServiceImpl().index(9011);
		new BiblioSolrServiceImpl().index(9012);
		new HoldingSolrServiceImpl().index(9011);
	}

	@Before
	public void signIn() throws Exception {
		signInAdmin();
	}

	@Test
	public void withoutSignInItSendsToNoLogin() throws Exception {
		// A separate instance has had no @Before sign-in, so it has no session.
		WebAppTest anon = new WebAppTest() {
		};
		anon.get(S, "cmdACT", "getCtrlno");
		assertEquals(302, anon.status);
		assertTrue(anon.location.endsWith("/catalog/noLogin.html"));
	}

	@Test
	public void contextAndConfiguration() throws Exception {
		String ctrlno = get(S, "cmdACT", "getCtrlno");
		// 8 is the length of <CTRLNO>. The reply must be the current number 100 and the table must
		// move on to 101, so each call consumes one number.
		assertEquals(100, Long.parseLong(ctrlno.substring(ctrlno.indexOf("<CTRLNO>") + 8, ctrlno.indexOf("</CTRLNO>")).trim()));
		assertEquals(101, Long.parseLong(value("select curctrlno from p_ctrlno where areano='SV'").trim()));
		String info = get(S, "cmdACT", "getUserInfo");
		assertTrue(info.contains("<LOGINID>admin</LOGINID>") && info.contains("<CTRLAREA>SV</CTRLAREA>"));
		assertTrue(get(S, "cmdACT", "getMarcConfig", "marcname", "CNMARC", "booktype", "1").contains("<FIELDNAME>题名</FIELDNAME>"));
		update("insert into z3950add(name,server,port,database,authtype) values('svtarget','localhost','210','Default','0')");
		assertTrue(get(S, "cmdACT", "getZ3950Msg", "z3950address", "svtarget").contains("<DATABASE>Default</DATABASE>"));
		assertTrue(get(S, "cmdACT", "getBookrecnoMsg", "bookrecno", "9011").contains("<MARCFORMAT>CNMARC</MARCFORMAT>"));
		// Unknown commands get a fixed message rather than an error status.
		assertEquals("<MESSAGE>不正确的指令！</MESSAGE>", get(S, "cmdACT", "nothing").trim());
	}

	@Test
	public void fetchMarc() throws Exception {
		String x = get(S, "cmdACT", "getMarc", "bookrecno", "9011", "db", "bib");
		assertTrue(x.startsWith("<MARC>00") && x.contains(SF + "a红楼梦"));
		// The class number comes after the record, in its own element.
		assertTrue(x.endsWith("</MARC><CLASSNO>I242.4</CLASSNO>"));
	}

	@Test
	public void searchTheIndexAndTheDatabase() throws Exception {
		// the index: simplified and traditional forms alike
		assertTrue(get(S, "cmdACT", "srchBib", "idxname", "title", "keyval", "红楼梦", "booktype", "1", "marcname", "CNMARC")
				.startsWith("<SRCHRESULT><BIB>9011, 9012</BIB>"));
		assertTrue(get(S, "cmdACT", "srchBib", "idxname", "hld.barcode", "keyval", "SV0001", "booktype", "1", "marcname", "CNMARC")
				.startsWith("<SRCHRESULT><BIB>9011</BIB>"));
		// The hyphenated ISBN fragment still matches the stored 7530600020, and the empty third
		// key does not empty the result, leaving 9012 only.
		assertTrue(get(S, "cmdACT", "multiSearch", "idxname1", "title", "keyval1", "紅樓", "idxname2", "isbn", "keyval2", "7-5306-0002",
				"idxname3", "author", "keyval3", "", "booktype", "1", "marcname", "CNMARC").startsWith("<SRCHRESULT><BIB>9012</BIB>"));
		// A prefix of 9011's ISBN; 9012's number differs at the ninth digit, so it must not
		// appear.
		String book = get(S, "cmdACT", "searchBook", "idxname", "isbn", "keyval", "753060001", "booktype", "1", "marcname", "CNMARC");
		assertTrue(book.contains("<BOOKRECNO>9011</BOOKRECNO>") && !book.contains("<BOOKRECNO>9012</BOOKRECNO>"));
		book = get(S, "cmdACT", "searchBook", "idxname", "title", "keyval", "红楼梦", "booktype", "1", "marcname", "CNMARC");
		// The record whose title equals the key must come before the longer traditional title.
		int first = book.indexOf("<BOOKRECNO>9011</BOOKRECNO>");
		assertTrue(book, first >= 0 && first < book.indexOf("<BOOKRECNO>9012</BOOKRECNO>"));
		// the database
		assertTrue(get(S, "cmdACT", "srchBib", "idxname", "title", "keyval", "红楼梦", "booktype", "1", "marcname", "CNMARC", "searchDb", "1")
				.matches("<SRCHRESULT><BIB>([0-9]+,)*9011(,[0-9]+)*</BIB>.*")); // other classes' records may share the title
		assertTrue(get(S, "cmdACT", "searchBook", "idxname", "title", "keyval", "红楼梦", "booktype", "1", "marcname", "CNMARC", "searchDb", "1")
				.contains("<TITLE>红楼梦</TITLE>"));
	}

	@Test
	public void translateUsmarcAndCnmarc() throws Exception {
		String us = get(S, "cmdACT", "getTranslateMarc", "marcFormat", "USMARC", "marc", CNMARC_REC);
		assertTrue(us.contains("<TYPE>USMARC</TYPE>"));
		// CNMARC 200 $a and $f must appear in the USMARC output with indicators 10 as $a and $c,
		// and the class number keeps its $a.
		assertTrue(us.contains("10" + SF + "a红楼梦" + SF + "c曹雪芹著" + FT) && us.contains(SF + "aI242.4"));
		// 13 is the length of <MARCCONTENT>; what is cut out is the bare ISO 2709 string.
		String rec = us.substring(us.indexOf("<MARCCONTENT>") + 13, us.indexOf("</MARCCONTENT>"));
		assertTrue(rec.substring(24).startsWith("001001300000020")); // 001, then 020 from 010
		String cn = get(S, "cmdACT", "getTranslateMarc", "marcFormat", "CNMARC", "marc", rec);
		// Translating back must reproduce CNMARC_REC exactly, leader and directory included. Any
		// change to field order, indicators or lengths in either direction breaks this.
		assertEquals("<RETURN><MARCCONTENT>" + CNMARC_REC + "</MARCCONTENT><TYPE>CNMARC</TYPE></RETURN>", cn.trim());
	}

	@Test
	public void callNumbers() throws Exception {
		// 9011 already has a holding with this call number at library 999, and that number is what
		// comes back.
		assertEquals("<BOOK><CALLNO>I242.4/9</CALLNO></BOOK>",
				get(S, "cmdACT", "getCallnoFromBookrecno", "BOOKRECNO", "9011", "LIBCODE", "999", "CLASSNO", "I242.4").trim());
		assertTrue(get(S, "cmdACT", "getCallnoList", "libcode", "999", "callno", "I242.4/").contains("<BOOKRECNO>9011</BOOKRECNO>"));
		// the author number: the surname's number in authorno, after the initial of its reading in the shipped pinyin table
		update("merge into work_para(userid,callnosign,getauthororder) key(userid) values('admin','1','200$f')");
		// Record 9014 carries 鲁迅著 in 200 $f, the author source set in work_para just above.
		update("insert into biblios(bookrecno,marcformat,booktype,title,classno,finish,marccontent) values(9014,'CNMARC',1,'呐喊','I210.6',1,?)",
				marc("001", "012000009014", "200", "1 " + SF + "a呐喊" + SF + "f鲁迅著"));
		update("insert into authorno(id,hanzi,authorno,type) values(authorno_seq.nextval,'鲁',4731,0)");
		assertEquals("<AUTHORNO>L4731</AUTHORNO>", get(S, "cmdACT", "getAuthorMsg", "bookrecno", "9014").trim());
	}

	@Test
	public void batchReview() throws Exception {
		// Review sets finish to 9 and records the operator as checkman; the reply counts the
		// records it changed.
		assertEquals("<MESSAGE>审校成功！数量：1</MESSAGE>", get(S, "cmdACT", "batchFinsh", "bookrecnos", "9012").trim());
		assertEquals("9", value("select finish from biblios where bookrecno=9012"));
		assertEquals("admin", value("select checkman from biblios where bookrecno=9012"));
	}

	@Test
	public void distributionLocation() throws Exception {
		// The config string lands in admin's predistlocal. Clearing twice shows that the second
		// call finds nothing to clear.
		assertTrue(get(S, "cmdACT", "saveDistLocal", "config", "1]999|SV|2]]").contains("保存参数成功!"));
		assertTrue(value("select predistlocal from p_operator where loginid='admin'").contains("999|SV|2"));
		assertTrue(get(S, "cmdACT", "ClearDistLocal").contains("成功清除默认设置"));
		assertTrue(get(S, "cmdACT", "ClearDistLocal").contains("没有默认设置"));
	}

	@Test
	public void orderListAndOperationLog() throws Exception {
		String list = get(S, "cmdACT", "menOrderList", "batchno", "SVB", "showpage", "1");
		assertTrue(list.contains("<TITLE>红楼梦</TITLE>") && list.contains("<ORDERNO>SVO1</ORDERNO>"));
		get(S, "cmdACT", "LogManager", "tablename", "log_sys", "logtype", "77", "data1", "9011", "data2", "superServ");
		// LogManager must have written the given type and data into the named log table, stamped
		// with admin as userid.
		assertEquals("9011", value("select data1 from log_sys where logtype='77' and data2='superServ' and userid='admin'"));
	}

	@Test
	public void cataloguingReachesTheIndexWhenItIsSwitchedOn() throws Exception {
		update("insert into biblios(bookrecno,marcformat,booktype,title,finish) values(9013,'CNMARC',1,'索引',1)");
		update("insert into holding(recno,bookrecno,barcode,callno,orglib,indate) values(9013,9013,'SVIX1','I0/1','999',sysdate)");
		String[] find = { "cmdACT", "srchBib", "idxname", "hld.barcode", "keyval", "SVIX1", "booktype", "1", "marcname", "CNMARC" };
		String[] callno = { "cmdACT", "upDateCallno", "bookrecno", "9013", "recno", "9013", "orglib", "999", "BARCODE", "SVIX1", "callno", "I0/2" };
		// With indexing off, a call-number update must leave 9013 out of the index. The
		// half-second wait gives any background indexing time to show up before the barcode
		// search.
		update("update library_config set isbuildsolr=0");
		post("/catalog/holding", callno);
		Thread.sleep(500);
		assertTrue(get(S, find).startsWith("<SRCHRESULT><BIB></BIB>"));
		// With indexing on, the same update is posted again and the index is polled every 100 ms,
		// up to 50 times, since indexing may finish after the reply.
		update("update library_config set isbuildsolr=1");
		try {
			post("/catalog/holding", callno);
			String found = "";
			for (int i = 0; i < 50 && !found.startsWith("<SRCHRESULT><BIB>9013</BIB>"); i++) {
				Thread.sleep(100);
				found = get(S, find);
			}
			assertTrue(found, found.startsWith("<SRCHRESULT><BIB>9013</BIB>"));
		} finally {
			// Restored even on failure, so later tests see indexing off.
			update("update library_config set isbuildsolr=0");
		}
	}
}
