/*
 * Drives the cataloguing servlets through HTTP requests, signed in as the administrator before
 * each test, and checks both the responses and the database rows they leave behind. Test data
 * comes from three sources: CNMARC records built byte by byte by record, which importMarc loads
 * through a two-step upload and copy-creation sequence; spreadsheets written with jxl and uploaded
 * by uploadSheet; and rows inserted directly with update. Values cut out of one response, such as
 * a data file name, a row id or a search statement, are sent back in the next request, so the
 * order of calls within a test matters. Rights checks use extra operators signed in on their own
 * test instances.
 */
package com.selledor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.Before;
import org.junit.Test;

import com.interlib.solr.domain.Pager;
import com.interlib.solr.service.impl.BiblioSolrServiceImpl;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The cataloguing jobs through HTTP: MARC file import with holdings, duplicate check, MARC batch
 * change and export, copies, acceptance, batch holding changes, barcode files, spreadsheets,
 * covers, author numbers, subject headings, middles records, statistics.
 */
public class CataloguingTest extends WebAppTest {

	/**
	 * The ISO 2709 separators: field terminator (code 30), subfield delimiter (31) and record
	 * terminator (29); these codes are the fDL_1, sDL_1 and rDL_1 values the upload requests send.
	 */
	static final String FT = "\u001e", SF = "\u001f", RT = "\u001d";

	/**
	 * Runs before every test, so each test's requests go out as the administrator unless the test
	 * signs in otherwise.
	 */
	@Before
	public void signIn() throws Exception {
		signInAdmin();
	}

	/** An ISO 2709 CNMARC book record (UTF-8) with its copy's barcode in 905$b. */
	static byte[] record(String ctrl, String isbn, String title, String author, String cls, String barcode) throws Exception {
		// Each entry is a tag and its content; fields other than 001 start with two indicator
		// characters. The 905 field carries library 999, the barcode and the two call number parts
		// in $d and $e that importMarc joins.
		String[][] f = { { "001", ctrl }, { "010", "  " + SF + "a" + isbn + SF + "dCNY20.00" },
				{ "200", "1 " + SF + "a" + title + SF + "f" + author }, { "210", "  " + SF + "a北京" + SF + "c中华书局" + SF + "d2020" },
				{ "690", "  " + SF + "a" + cls }, { "905", "  " + SF + "a999" + SF + "b" + barcode + SF + "d" + cls + SF + "e1" } };
		// The directory and data are built together: each entry is the tag, the field's byte
		// length including its terminator in four digits, and its start offset in the data in five
		// digits. For 001 with IMP1 the entry is 001000500000, and the next field starts at offset
		// 5.
		StringBuilder dir = new StringBuilder();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String[] x : f) {
			// Lengths are counted in UTF-8 bytes, not characters, because Chinese text takes three
			// bytes per character and the record format counts bytes.
			byte[] b = (x[1] + FT).getBytes("UTF-8");
			dir.append(x[0]).append(String.format("%04d%05d", b.length, data.size()));
			data.write(b);
		}
		// Base address of the data: 24 leader bytes plus the directory plus its terminator; with
		// six 12-character entries that is 24 + 72 + 1 = 97. The directory is all ASCII, so its
		// character count equals its byte count.
		int base = 24 + dir.length() + 1;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		// The leader is 24 characters: the five-digit record length (base, data, and one byte for
		// the record terminator), fixed codes, the five-digit base address, then more fixed codes.
		r.write(String.format("%05dnam0 22%05d   45  ", base + data.size() + 1, base).getBytes("UTF-8"));
		r.write((dir + FT).getBytes("UTF-8"));
		r.write(data.toByteArray());
		r.write(RT.getBytes("UTF-8"));
		return r.toByteArray();
	}

	/** Imports records through Upload (upldMARCDAT_hold, then loadDB_hold adding a copy each). */
	String importMarc(String file, byte[] marc) throws Exception {
		// Uses 31 as the subfield delimiter code, matching SF in records built by record.
		return importMarc(file, marc, "31");
	}

	/** The same, for a file whose subfield delimiter has the character code sdl. */
	String importMarc(String file, byte[] marc, String sdl) throws Exception {
		// The first request uploads the file and answers with the name of a server-side data file;
		// the second loads that file into the catalogue and creates copies, so the two must run in
		// this order with the same delimiter and charset settings.
		String up = postFile("/catalog/Upload", file, marc, "cmdACT", "upldMARCDAT_hold", "rDL_1", "29", "fDL_1", "30", "sDL_1", sdl,
				"mType", "CNMARC", "bType", "1", "marc_file_charset_in", "UTF-8", "xsl", "x.xsl");
		// 9 is the length of the opening DATFILE tag, so the substring is the file name between
		// the tags.
		String dat = up.substring(up.indexOf("<DATFILE>") + 9, up.indexOf("</DATFILE>"));
		// Holding columns come in groups of sourceMarc, holdColStr, defaultMod, defaultValue and
		// isSameValue, one group per column: barcode is taken from 905$b, while orglib and curlib
		// get the fixed value 999. composeCallno 905d/e joins those subfields, so a record with
		// K204.2 and 1 gets call number K204.2/1; researchsign matches existing records on the
		// 010$a ISBN.
		return post("/catalog/Upload", "cmdACT", "loadDB_hold", "datFILE", dat, "rDL_1", "29", "fDL_1", "30", "sDL_1", sdl,
				"mType", "CNMARC", "bType", "1", "marc_file_charset_in", "UTF-8", "xsl", "x.xsl", "isDoHold", "1",
				"isDoWhenMore", "0", "composeCallno", "905d/e", "researchsign", "010$a:bib_isbnidx:isbn",
				"sourceMarc", "905b", "holdColStr", "barcode", "defaultMod", "0", "defaultValue", "", "isSameValue", "0",
				"sourceMarc", "", "holdColStr", "orglib", "defaultMod", "1", "defaultValue", "999", "isSameValue", "1",
				"sourceMarc", "", "holdColStr", "curlib", "defaultMod", "1", "defaultValue", "999", "isSameValue", "1");
	}

	/**
	 * Tests give every record its own ISBN, so this lookup yields a single record number.
	 */
	String bookrecno(String isbn) throws Exception {
		return value("select bookrecno from biblios where isbn=?", isbn);
	}

	@Test
	public void importMarcFileMakesRecordsIndexesAndCopies() throws Exception {
		// Two records written back to back form one file, since each ends with its own record
		// terminator.
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(record("IMP1", "7-101-00001-1", "史记", "司马迁", "K204.2", "IMP0001"));
		two.write(record("IMP2", "7-101-00002-2", "汉书", "班固", "K234.1", "IMP0002"));
		String r = importMarc("imp.iso", two.toByteArray());
		assertTrue(r, r.contains("<RIGHT>2</RIGHT>") && r.contains("<HOLDRIGHT>2</HOLDRIGHT>"));
		String rec = bookrecno("7-101-00001-1");
		assertEquals("史记", value("select title from biblios where bookrecno=?", rec));
		assertEquals("司马迁", value("select author from bib_autidx where bookrecno=? and fieldtype='200$f'", rec));
		// The call number shows composeCallno at work: 905$d K204.2 and $e 1 joined by the slash.
		assertEquals("K204.2/1", value("select callno from holding where barcode='IMP0001'"));
		// the same ISBN again is found as existing, not added
		r = importMarc("imp2.iso", record("IMP1", "7-101-00001-1", "史记", "司马迁", "K204.2", "IMP0003"));
		assertTrue(r, r.contains("<EXIST>1</EXIST>"));
		assertEquals("1", value("select count(*) from biblios where isbn='7-101-00001-1'"));
	}

	@Test
	public void importOfAFileWithDollarAsSubfieldDelimiterMakesRecordAndCopy() throws Exception {
		// The record is built normally, then every subfield delimiter is replaced by a dollar
		// sign, whose character code 36 is passed as the delimiter. Decoding and re-encoding
		// through UTF-8 keeps the multibyte text intact, and because both characters are one byte,
		// the directory lengths stay correct.
		byte[] marc = new String(record("DL1", "7-101-00061-1", "宋书", "沈约", "K239.11", "DL0001"), "UTF-8").replace(SF, "$").getBytes("UTF-8");
		String r = importMarc("dollar.iso", marc, "36");
		assertTrue(r, r.contains("<RIGHT>1</RIGHT>") && r.contains("<HOLDRIGHT>1</HOLDRIGHT>"));
		assertEquals("沈约", value("select author from bib_autidx where bookrecno=? and fieldtype='200$f'", bookrecno("7-101-00061-1")));
		assertEquals("K239.11/1", value("select callno from holding where barcode='DL0001'"));
	}

	@Test
	public void importAndCopiesWithSearchIndexOn() throws Exception {
		// Index building is switched on in the library configuration for this test only; the
		// finally block switches it off again whatever the outcome.
		update("update library_config set isbuildsolr=1");
		try {
			String r = importMarc("solr.iso", record("SOL1", "7-101-00101-1", "北史", "李延寿", "K239.2", "SOL0001"));
			assertTrue(r, r.contains("<RIGHT>1</RIGHT>"));
			String rec = bookrecno("7-101-00101-1");
			r = post("/catalog/holding", "cmdACT", "add", "bookrecno", rec, "BARCODE", "SOL0002", "CALLNO", "K239.2/1", "xsl", "h.xsl");
			assertTrue(r, r.contains("<BARCODE>SOL0002</BARCODE>"));
			Pager found = null;
			// The search index is read up to 50 times, 100 ms apart, until the title shows up,
			// since the index may lag behind the import. The assertion after the loop then expects
			// exactly one hit, although the record gained a second copy.
			for (int i = 0; i < 50 && (found == null || found.getTotalCount() == 0); i++) {
				Thread.sleep(100);
				found = new BiblioSolrServiceImpl().findByPager(new Pager(), new SolrQuery("title:北史"));
			}
			assertEquals(1, found.getTotalCount());
		} finally {
			// After the flag is reset in the table, the configuration is loaded again through a
			// pooled connection so later tests run with index building off; the connection is
			// closed after use.
			update("update library_config set isbuildsolr=0");
			java.sql.Connection con = com.selledor.utils.DbConnectionCache.getInstance().getConnection();
			com.selledor.utils.LibraryConfig.loadConfig(con);
			con.close();
		}
	}

	@Test
	public void vendorCatalogueImportAndExportByIsbnList() throws Exception {
		// The vendor batch is merged rather than inserted so that reruns keep a single batch row.
		update("merge into p_batch(batchno,libcode,vendorno,type,sign) key(batchno) values('VC2026','999','V1',1,0)");
		String up = postFile("/catalog/Upload", "vc.iso", record("VC1", "7-101-00131-1", "魏书", "魏收", "K239.21", "VC0001"),
				"cmdACT", "upldMARCDAT", "rDL_1", "29", "fDL_1", "30", "sDL_1", "31", "mType", "CNMARC", "bType", "1",
				"vendor", "V1", "batch", "VC2026", "marc_file_charset_in", "UTF-8", "xsl", "x.xsl");
		// Same two-step upload as importMarc, but with the loadDB action and a vendor and batch
		// given; the result is checked in book_vendor rather than in holding.
		String dat = up.substring(up.indexOf("<DATFILE>") + 9, up.indexOf("</DATFILE>"));
		String r = post("/catalog/Upload", "cmdACT", "loadDB", "datFILE", dat, "rDL_1", "29", "fDL_1", "30", "sDL_1", "31",
				"mType", "CNMARC", "bType", "1", "vendor", "V1", "batch", "VC2026", "marc_file_charset_in", "UTF-8", "delStr", "");
		assertTrue(r, r.contains("<RIGHT>1</RIGHT>"));
		assertEquals("魏书", value("select title from book_vendor where batchno='VC2026'"));
		importMarc("ex.iso", record("EX1", "7-101-00132-2", "北齐书", "李百药", "K239.22", "EX0001"));
		// The upload here is a plain text list of ISBNs, one per line, chosen by exptype isbn. The
		// response names an export file, which is then fetched through downLoad and must contain
		// the record's 001 value.
		r = postFile("/catalog/Upload", "isbn.txt", "7-101-00132-2\r\n".getBytes("UTF-8"), "cmdACT", "outMarcBatch", "exptype",
				"isbn", "xsl", "x.xsl");
		assertTrue(r, r.contains("<SUCCESS>1</SUCCESS>"));
		String out = r.substring(r.indexOf("<OUTFILE>") + 9, r.indexOf("</OUTFILE>"));
		assertTrue(get("/catalog/Upload", "cmdACT", "downLoad", "file", out).contains("EX1"));
		// the sheet of the copies of a title list, for a title with an apostrophe
		importMarc("ap.iso", record("AP1", "7-101-00133-3", "Children's Books", "Lee", "I561", "AP0001"));
		// The statement head travels URL-encoded in the query string while the uploaded file lists
		// titles. The title with an apostrophe must still be matched, and each output line starts
		// with the record number and ISBN separated by a tab.
		r = postFile("/catalog/Upload?exptype=title&sqlBB=" + java.net.URLEncoder.encode("select b.bookrecno,b.isbn,b.issn,b.title,"
				+ "b.author,b.publisher,b.pubdate,b.page,b.price,b.booksize,b.classno,min(callno),count(1) from holding hld,biblios b ",
				"UTF-8"), "titles.txt", "Children's Books\r\n".getBytes("UTF-8"), "cmdACT", "outMarcBatchExcel");
		assertTrue(r, r.contains(bookrecno("7-101-00133-3") + "\t7-101-00133-3"));
	}

	@Test
	public void vendorFileWithRecordsWrappedOverLinesLoadsEveryRecord() throws Exception {
		update("merge into p_batch(batchno,libcode,vendorno,type,sign) key(batchno) values('VW2026','999','V1',1,0)");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int i = 10; i < 27; i++) { // 17 records of three lines each: the 17th spans lines 49 to 51
			byte[] r = record("VW" + i, "7-101-002" + i + "-1", "书" + i, "著者", "K20" + i, "VW00" + i);
			// Decoding as ISO-8859-1 maps each byte to one character, so the index of the first
			// field terminator is a byte offset: the end of the directory.
			int dir = new String(r, "ISO-8859-1").indexOf(FT);
			// Each record is split into three lines: the 24-byte leader, the directory through its
			// terminator, and the data with the record terminator, each followed by a newline.
			file.write(r, 0, 24);
			file.write('\n');
			file.write(r, 24, dir + 1 - 24);
			file.write('\n');
			file.write(r, dir + 1, r.length - dir - 1);
			file.write('\n');
		}
		String up = postFile("/catalog/Upload", "vw.iso", file.toByteArray(), "cmdACT", "upldMARCDAT", "rDL_1", "29", "fDL_1",
				"30", "sDL_1", "31", "mType", "CNMARC", "bType", "1", "vendor", "V1", "batch", "VW2026", "marc_file_charset_in",
				"UTF-8", "xsl", "x.xsl");
		String dat = up.substring(up.indexOf("<DATFILE>") + 9, up.indexOf("</DATFILE>"));
		post("/catalog/Upload", "cmdACT", "loadDB", "datFILE", dat, "rDL_1", "29", "fDL_1", "30", "sDL_1", "31", "mType",
				"CNMARC", "bType", "1", "vendor", "V1", "batch", "VW2026", "marc_file_charset_in", "UTF-8", "delStr", "");
		// All 17 records must arrive, including the last one, i = 26, whose ISBN 7-101-00226-1 and
		// title are checked.
		assertEquals("17", value("select count(*) from book_vendor where batchno='VW2026'"));
		assertEquals("书26", value("select title from book_vendor where batchno='VW2026' and isbn='7-101-00226-1'"));
	}

	@Test
	public void duplicateCheckFindsRecordByTitle() throws Exception {
		importMarc("dup.iso", record("DUP1", "7-101-00011-1", "资治通鉴", "司马光", "K204.3", "DUP0001"));
		// A title prefix, an exact ISBN, and a title with no match are searched in turn; the last
		// must report zero rows rather than an error.
		String r = post("/catalog/Catalog", "cmdACT", "searchLOCAL", "xsl", "x.xsl", "showpagebib", "1", "showpagemid", "1",
				"col1", "title", "val1", "资治", "marctypes", "CNMARC-1");
		assertTrue(r, r.contains("<TITLE><![CDATA[资治通鉴]]></TITLE>"));
		r = post("/catalog/Catalog", "cmdACT", "searchLOCAL", "xsl", "x.xsl", "showpagebib", "1", "showpagemid", "1",
				"col1", "isbn", "val1", "7-101-00011-1", "marctypes", "CNMARC-1");
		assertTrue(r, r.contains("<TITLE><![CDATA[资治通鉴]]></TITLE>"));
		r = post("/catalog/Catalog", "cmdACT", "searchLOCAL", "xsl", "x.xsl", "showpagebib", "1", "showpagemid", "1",
				"col1", "title", "val1", "无此书名", "marctypes", "CNMARC-1");
		assertTrue(r, r.contains("<TOTALROWS>0</TOTALROWS>"));
	}

	@Test
	public void duplicateCheckByTitleIndexTakesAnApostrophe() throws Exception {
		// Rows are written directly: the doubled apostrophe in SQL stores a single one, and the
		// title index holds the upper-case form that the search with O'BRIEN must find.
		update("delete from bib_titidx where bookrecno=779911");
		update("delete from biblios where bookrecno=779911");
		update("insert into biblios (bookrecno, title, booktype, marcformat) values (779911, 'O''Brien诗选', 1, 'CNMARC')");
		update("insert into bib_titidx (bookrecno, title) values (779911, 'O''BRIEN诗选')");
		// The title is passed as its own title parameter rather than as a col1 and val1 pair.
		String r = post("/catalog/Catalog", "cmdACT", "searchLOCAL", "xsl", "x.xsl", "showpagebib", "1", "showpagemid", "1",
				"title", "O'BRIEN", "marctypes", "CNMARC-1");
		assertTrue(r, r.contains("<TITLE><![CDATA[O'Brien诗选]]></TITLE>"));
	}

	@Test
	public void reviewThenMergeDuplicateRecords() throws Exception {
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(record("MRG1", "7-101-00111-1", "旧唐书", "刘昫", "K242.04", "MRG0001"));
		two.write(record("MRG2", "7-101-00112-2", "旧唐书", "刘昫", "K242.04", "MRG0002"));
		importMarc("mrg.iso", two.toByteArray());
		String keep = bookrecno("7-101-00111-1"), dup = bookrecno("7-101-00112-2");
		// checkMARC on the second record reports -4 and sets its finish state to 9, and the merge
		// that follows is refused while that state holds.
		String r = post("/catalog/Catalog", "cmdACT", "checkMARC", "bookrecno", dup, "batchno", "");
		assertTrue(r, r.contains("<RESULT>-4</RESULT>"));
		assertEquals("9", value("select finish from biblios where bookrecno=?", dup));
		r = post("/catalog/Catalog", "cmdACT", "uniteBookrecno", "fbookrecno", dup, "gbookrecno", keep, "isDelrec", "true");
		assertTrue(r, r.contains("无法合并审校书目记录"));
		// Cancelling returns the finish state to 1. After that, the same merge request succeeds
		// with the bare answer 1, moves the copy to the kept record and deletes the duplicate.
		post("/catalog/Catalog", "cmdACT", "cancelFinish", "bookrecno", dup);
		assertEquals("1", value("select finish from biblios where bookrecno=?", dup));
		r = post("/catalog/Catalog", "cmdACT", "uniteBookrecno", "fbookrecno", dup, "gbookrecno", keep, "isDelrec", "true");
		assertEquals("1", r.trim());
		assertEquals(keep, value("select bookrecno from holding where barcode='MRG0002'"));
		assertEquals("0", value("select count(*) from biblios where bookrecno=?", dup));
	}

	@Test
	public void marcBatchChangeRewritesRecordAndIndexThenExports() throws Exception {
		importMarc("chg.iso", record("CHG1", "7-101-00021-1", "三国志", "陈寿", "K236", "CHG0001"));
		String rec = bookrecno("7-101-00021-1");
		// The search takes a full statement in sqlBIB; its count of 1 sets up the batch change
		// that follows.
		String r = post("/catalog/DataClear", "cmdACT", "listSearchBook", "xsl", "x.xsl", "showpagebib", "1",
				"sqlBIB", "select bookrecno from biblios where bookrecno=" + rec);
		assertTrue(r, r.contains("<TOTALNUM>1</TOTALNUM>"));
		// The change replaces 200$a with a new value; the assertions check that both the record's
		// title column and its 200$a title index row follow the MARC change.
		r = post("/catalog/DataClear", "cmdACT", "doMarcUpd", "xsl", "x.xsl", "showpagebib", "1", "totalNUM", "1",
				"bookrecno", rec, "marcNameUpd", "200a", "marcIdxUpd", "", "marcValueUpd", "", "marcValueUpdNew", "三国志注",
				"isRePart", "0");
		assertTrue(r, r.contains("<RIGHTNUM>1</RIGHTNUM>"));
		assertEquals("三国志注", value("select title from biblios where bookrecno=?", rec));
		assertEquals("三国志注", value("select title from bib_titidx where bookrecno=? and fieldtype='200$a'", rec));
		// The export answers with raw ISO 2709 text, so it starts with the five-digit record
		// length, which has leading zeros for a small record. The record still carries its copy's
		// barcode in 905.
		r = post("/catalog/DataClear", "cmdACT", "exportMarc", "totalNUM", "1");
		assertTrue(r.startsWith("00") && r.contains("CHG0001"));
		// A statement the database cannot run yields an error message in the page rather than a
		// failed request.
		r = post("/catalog/DataClear", "cmdACT", "listSearchBook", "xsl", "x.xsl", "showpagebib", "1", "sqlBIB", "select nothing");
		assertTrue(r, r.contains("查询有误"));
	}

	@Test
	public void exportedRecordKeepsOnlyItsOwnCallNumber() throws Exception {
		// AcqJobsTest.marc builds the MARC content for these rows; the first record's copy has a
		// call number and the second's has none.
		update("insert into biblios (bookrecno,marccontent,marcformat,booktype,title,finish) values (99471,?,'CNMARC',1,'陈书',1)",
				AcqJobsTest.marc("001", "CN1", "200", "1 $a陈书"));
		update("insert into biblios (bookrecno,marccontent,marcformat,booktype,title,finish) values (99472,?,'CNMARC',1,'南史',1)",
				AcqJobsTest.marc("001", "CN2", "200", "1 $a南史"));
		update("insert into holding (recno,bookrecno,barcode,callno) values (holding_sq.nextval,99471,'CN0001','K239.14/1')");
		update("insert into holding (recno,bookrecno,barcode) values (holding_sq.nextval,99472,'CN0002')");
		String r = post("/catalog/DataClear", "cmdACT", "outMarc", "outholding", "on", "isOutCallno", "true", "isOutbookrecno", "false",
				"retFormat", "", "marcCode", "", "character", "UTF-8", "limit", "where hld.bookrecno in (99471,99472) order by hld.bookrecno");
		// Everything from the second record's 001 value onward must lack the first record's call
		// number, so a call number does not carry over to a record whose copy has none.
		assertTrue(r, r.contains("K239.14/1") && !r.substring(r.indexOf("CN2")).contains("K239.14/1"));
	}

	@Test
	public void marcExportFormsAreOneXmlDocument() throws Exception {
		// Each export form page is passed through oneDocument and must list the CNMARC format.
		for (String act : new String[] { "searchOutMarc", "initOutMarcBatch", "searchOutMarcHB" }) {
			assertTrue(act, oneDocument(post("/catalog/DataClear", "cmdACT", act, "xsl", "o.xsl")).contains("<MARCNAME>CNMARC</MARCNAME>"));
		}
	}

	@Test
	public void purgeRemovesOnlyRecordsWithoutCopiesOrOrders() throws Exception {
		// There are two records in the range 99151 to 99152, and only the second has a copy; the
		// purge over that range must remove just the first and count one.
		update("insert into biblios (bookrecno,marcformat,booktype,title,finish) values (99151,'CNMARC',1,'无馆藏',1)");
		update("insert into biblios (bookrecno,marcformat,booktype,title,finish) values (99152,'CNMARC',1,'有馆藏',1)");
		update("insert into holding (recno,bookrecno,barcode) values (holding_sq.nextval,99152,'PG0001')");
		String r = post("/catalog/DataClear", "cmdACT", "BibClearDo", "booktype", "1", "start", "99151", "end", "99152", "xsl", "x.xsl");
		assertTrue(r, r.contains("<TOTALBIB>1</TOTALBIB>"));
		assertEquals("0", value("select count(*) from biblios where bookrecno=99151"));
		assertEquals("1", value("select count(*) from biblios where bookrecno=99152"));
	}

	@Test
	public void copiesAddUpdateDelete() throws Exception {
		importMarc("cp.iso", record("CP1", "7-101-00031-1", "后汉书", "范晔", "K234.2", "CP0001"));
		String rec = bookrecno("7-101-00031-1");
		// The first add creates barcode CP0002; the second, with the same barcode, is refused with
		// the duplicate barcode message.
		String r = post("/catalog/holding", "cmdACT", "add", "bookrecno", rec, "BARCODE", "CP0002", "CALLNO", "K234.2/1",
				"SINGLEPRICE", "20", "xsl", "h.xsl");
		assertTrue(r, r.contains("<BARCODE>CP0002</BARCODE>"));
		r = post("/catalog/holding", "cmdACT", "add", "bookrecno", rec, "BARCODE", "CP0002", "CALLNO", "K234.2/1", "xsl", "h.xsl");
		assertTrue(r, r.contains("请检查是否条码号重复"));
		// Update identifies the copy by its database rowid and delete by its record number; both
		// are read from the table rather than the response.
		String rowid = value("select rowid from holding where barcode='CP0002'");
		post("/catalog/holding", "cmdACT", "update", "bookrecno", rec, "ROWID", rowid, "BARCODE", "CP0002", "CALLNO", "K234.2/2",
				"ORGLOCAL", "", "SINGLEPRICE", "25", "orglib", "999", "xsl", "h.xsl");
		assertEquals("K234.2/2", value("select callno from holding where barcode='CP0002'"));
		String recno = value("select recno from holding where barcode='CP0002'");
		post("/catalog/holding", "cmdACT", "delete", "bookrecno", rec, "RECNO", recno, "BARCODE", "CP0002", "xsl", "h.xsl");
		assertEquals("0", value("select count(*) from holding where barcode='CP0002'"));
	}

	@Test
	public void aCopyDeletedByItemAloneAnswersTheList() throws Exception {
		importMarc("cpi.iso", record("CPI1", "7-101-00032-1", "三国志", "陈寿", "K236.2", "CPI0001"));
		String rec = bookrecno("7-101-00032-1");
		// Only the item parameter, the copy's record number, identifies the copy here, and the
		// request must still end with status 200.
		String r = post("/catalog/holding", "cmdACT", "delete", "bookrecno", rec, "item",
				value("select recno from holding where barcode='CPI0001'"), "xsl", "h.xsl");
		assertEquals(r, 200, status);
		assertEquals("0", value("select count(*) from holding where barcode='CPI0001'"));
	}

	@Test
	public void acceptanceThenCopyUnderIt() throws Exception {
		// the acceptance batch is read into the session's "cal" at its first use
		update("merge into p_batch(batchno,libcode,vendorno,budgetno,type,sign) key(batchno) values('ACC2026','999','V1','B1',2,0)");
		// The administrator's check batch is pointed at the new batch so that the acceptance
		// actions use it.
		update("update p_operator set checkbatch='ACC2026' where loginid='admin'");
		importMarc("acc.iso", record("ACC1", "7-101-00041-1", "晋书", "房玄龄", "K237", "ACC0001"));
		String rec = bookrecno("7-101-00041-1");
		// Two copies are accepted at a total price of 40, twice the single price of 20; the
		// book_check row must record 2 copies.
		String r = post("/catalog/dcheck", "cmdACT", "addCheck", "bookrecno", rec, "VENDORNO", "V1", "BATCHNO", "ACC2026", "CURRENCY", "CNY",
				"CURPRICE", "20", "SINGLEPRICE", "20", "TOTALPRICE", "40", "COPIES", "2", "LIBLOCAL", "", "VOLNUM", "1", "BUDGETNO", "B1",
				"CALLNO", "K237/1", "MARCFORMAT", "CNMARC", "BOOKTYPE", "1", "xsl", "d.xsl");
		// the copies are listed with their row numbers, the column selected twice labelled as Oracle labels it
		assertTrue(r, r.contains("<ROWNUM>1</ROWNUM>") && !r.contains("ROWNUM_x0028"));
		String check = value("select recno from book_check where bookrecno=? and batchno='ACC2026'", rec);
		assertEquals("2", value("select copies from book_check where recno=?", check));
		// The copy is added under the acceptance row by passing that row's record number as item,
		// and it must belong to the same bibliographic record.
		post("/catalog/dcheck", "cmdACT", "addHolding", "bookrecno", rec, "BARCODE", "ACC0002", "CALLNO", "K237/1", "SINGLEPRICE",
				"20", "VOLNUM", "1", "MARCFORMAT", "CNMARC", "BOOKTYPE", "1", "item", check, "xsl", "d.xsl");
		assertEquals(rec, value("select bookrecno from holding where barcode='ACC0002'"));
	}

	@Test
	public void acceptanceEditAddsACopyWhoseNoteHasAnApostrophe() throws Exception {
		update("merge into p_batch(batchno,libcode,vendorno,budgetno,type,sign) key(batchno) values('AM2026','999','V1','B1',2,0)");
		update("update p_operator set checkbatch='AM2026' where loginid='admin'");
		importMarc("am.iso", record("AM1", "7-101-00341-1", "宋书", "沈约", "K239.13", "AM0001"));
		String rec = bookrecno("7-101-00341-1");
		post("/catalog/dcheck", "cmdACT", "addCheck", "bookrecno", rec, "VENDORNO", "V1", "BATCHNO", "AM2026", "CURRENCY", "CNY", "CURPRICE",
				"20", "SINGLEPRICE", "20", "TOTALPRICE", "20", "COPIES", "1", "LIBLOCAL", "", "VOLNUM", "1", "BUDGETNO", "B1", "CALLNO",
				"K239.13/1", "MARCFORMAT", "CNMARC", "BOOKTYPE", "1", "xsl", "d.xsl");
		String check = value("select recno from book_check where bookrecno=? and batchno='AM2026'", rec);
		// This work setting is switched on so that the note part of LIBLOCAL is stored on the new
		// copy; the finally block switches it off again for later tests.
		update("merge into work_para(userid,isholdingmemoinfo) key(userid) values('admin','1')");
		try {
			// barcode:library:location:circulation type:registration no.:note
			post("/catalog/dcheck", "cmdACT", "updateCheck", "bookrecno", rec, "ROWID", value("select rowid from book_check where recno=?", check),
					"BATCHNO", "AM2026", "VENDORNO", "V1", "CURRENCY", "CNY", "COPIES", "1", "LIBLOCAL", "AM0002:999:L1:C1:R1:Smith's gift",
					"VOLNUM", "1", "CALLNO", "K239.13/1", "MARCFORMAT", "CNMARC", "BOOKTYPE", "1", "RECNO", check, "xsl", "d.xsl");
			assertEquals("Smith's gift", value("select memoinfo from holding where barcode='AM0002'"));
		} finally {
			update("update work_para set isholdingmemoinfo='0' where userid='admin'");
		}
	}

	@Test
	public void lowerCaseCallNumberIsFoundAsDuplicate() throws Exception {
		importMarc("lc.iso", record("LC1", "7-101-00351-1", "南齐书", "萧子显", "K239.14", "LC0001"));
		update("update holding set callno='K239.14/7' where barcode='LC0001'");
		// The call number is sent in lower case with a trailing space and must still match the
		// K239.14/7 set on the imported copy.
		String r = post("/catalog/dcheck", "cmdACT", "isCallnoExists", "callno", "k239.14/7 ", "marcformat", "CNMARC", "booktype", "1",
				"bookrecno", "0");
		assertTrue(r, r.contains("已存在重号"));
	}

	@Test
	public void copyDistributionHandOverAndReport() throws Exception {
		importMarc("ho.iso", record("HO1", "7-101-00141-1", "周书", "令狐德棻", "K239.23", "HO0001"));
		String rec = bookrecno("7-101-00141-1");
		// An acceptance row is inserted directly with the fixed record number 9141 so that later
		// requests and queries can name it.
		update("insert into book_check (recno,bookrecno,batchno,libcode,copies) values (9141,?,'HO2026','999',1)", rec);
		// copy distribution of the accepted title: barcode:library:location:circulation type
		post("/catalog/Catalog", "cmdACT", "updateCheck", "BATCHNO", "HO2026", "bookrecno", rec, "RECNO", "9141", "ROWID",
				value("select rowid from book_check where recno=9141"), "COPIES", "1", "LIBLOCAL", "HO0002:999:L1:C1", "SINGLEPRICE",
				"20", "TOTALPRICE", "20", "CURPRICE", "20", "VOLNUM", "1", "CALLNO", "K239.23/1", "MARCFORMAT", "CNMARC", "BOOKTYPE", "1",
				"CHECKTYPE", "2", "xsl", "c.xsl");
		// The distributed copy is tied to the acceptance row through checkrecno and starts in
		// state 1.
		assertEquals("1", value("select state from holding where barcode='HO0002' and checkrecno=9141"));
		// the batch's MARC review page: one XML declaration, before the stylesheet instruction
		String r = post("/catalog/Catalog", "cmdACT", "adminBATCHMARC", "batchno", "HO2026", "marcno", "1", "xsl", "m.xsl");
		assertTrue(r, r.contains("周书") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
		r = post("/catalog/Catalog", "cmdACT", "listBarcodeconsignment", "barcode1", "HO0001", "barcode2", "HO0009", "showpage", "1",
				"xsl", "x.xsl");
		assertTrue(r, r.contains("<BARCODE>HO0002</BARCODE>"));
		// The batch number is sent already wrapped in quotes. Handing over moves the copy to state
		// 2, and a second hand-over of the same batch is refused.
		r = post("/catalog/Catalog", "cmdACT", "DOconsignment", "BATCHNO", "'HO2026'", "xsl", "x.xsl");
		assertEquals("2", value("select state from holding where barcode='HO0002'"));
		r = post("/catalog/Catalog", "cmdACT", "DOconsignment", "BATCHNO", "'HO2026'", "xsl", "x.xsl");
		assertTrue(r, r.contains("已经交送过了"));
		// The print takes a ready statement in sql, and its response must also hold a single XML
		// declaration.
		r = post("/catalog/Catalog", "cmdACT", "consignmentPrint", "batchno", "HO2026", "rownum", "100", "xsl", "p.xsl", "sql",
				"select barcode from holding where checkrecno=9141");
		assertTrue(r, r.contains("<BARCODE>HO0002</BARCODE>") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
		// A report format 9141 is defined directly with two columns, barcode then title. Printing
		// with it yields a table row in that column order, and printing with no format chosen is
		// refused.
		update("insert into p_report_config (id,libcode,config_id,report_code,report_name) values (9141,'999','consignment','交送单','交送单')");
		update("insert into p_report_column (id,report_id,table_name,column_name,column_desc,column_type,show_order) values "
				+ "(91411,9141,'holding','barcode','条码','VARCHAR2',0),(91412,9141,'biblios','title','题名','VARCHAR2',1)");
		r = post("/catalog/Catalog", "cmdACT", "ConsignmentSEARCHPrint", "batchno", "HO2026", "rownum", "100", "formatFile", "9141",
				"sql", "select holding.barcode from holding,biblios where holding.bookrecno=biblios.bookrecno and holding.checkrecno=9141");
		assertTrue(r, r.contains("<td>HO0002</td><td>周书</td>"));
		r = post("/catalog/Catalog", "cmdACT", "ConsignmentSEARCHPrint", "batchno", "HO2026", "rownum", "100", "formatFile", "",
				"sql", "select holding.barcode from holding");
		assertTrue(r, r.contains("请先选择报表格式"));
	}

	@Test
	public void batchBrowsePagesWithTheStatementItBuilt() throws Exception {
		importMarc("cb1.iso", record("CB1", "7-101-00951-1", "隋书", "魏征", "K241", "CB0001"));
		importMarc("cb2.iso", record("CB2", "7-101-00952-1", "南史", "李延寿", "K239.1", "CB0002"));
		String r = post("/catalog/Catalog", "cmdACT", "adminCHKBATCHBOOK", "queryKey", "barcode", "start", "CB0001", "end", "CB0002",
				"batchno", "", "showpage", "1", "xsl", "b.xsl");
		assertTrue(r, r.contains("隋书") && r.contains("南史"));
		// 8 is the length of the opening SQLBIB tag; the statement the browse built is cut out so
		// it can be posted again.
		String own = r.substring(r.indexOf("<SQLBIB>") + 8, r.indexOf("</SQLBIB>"));
		// the next page sends the browse's statement back
		r = post("/catalog/Catalog", "cmdACT", "adminCHKBATCHBOOK", "batchno", "", "showpage", "1", "xsl", "b.xsl", "sqlBIB", own);
		assertTrue(r, r.contains("隋书") && r.contains("南史"));
		// a statement the browse did not build is not run: the request's own range is listed
		r = post("/catalog/Catalog", "cmdACT", "adminCHKBATCHBOOK", "queryKey", "barcode", "start", "CB0001", "end", "CB0002",
				"batchno", "", "showpage", "1", "xsl", "b.xsl", "sqlBIB", own.replace("between 'CB0001' and 'CB0002'", "= 'CB0002'"));
		// The altered statement would list only CB0002, so finding both titles shows that the
		// range given by start and end was used.
		assertTrue(r, r.contains("隋书") && r.contains("南史"));
		// a range whose end is longer than its start: the record's MARC page takes the browse's statement along
		r = post("/catalog/Catalog", "cmdACT", "adminCHKBATCHBOOK", "queryKey", "barcode", "start", "CB0001", "end", "CB00020",
				"batchno", "", "showpage", "1", "xsl", "b.xsl");
		// Inside the response, the statement's less-than sign is escaped as &lt;, so it is
		// unescaped before being sent back. The MARC page must report two records and show the
		// statement's <=7, where 7 is the length of the end value CB00020.
		own = r.substring(r.indexOf("<SQLBIB>") + 8, r.indexOf("</SQLBIB>")).replace("&lt;", "<");
		r = oneDocument(post("/catalog/Catalog", "cmdACT", "adminBATCHMARC", "queryKey", "barcode", "start", "CB0001", "end", "CB00020",
				"batchno", "", "marcno", "1", "xsl", "m.xsl", "sqlBIB", own));
		assertTrue(r, r.contains("<TOTAL>2</TOTAL>") && r.contains("&lt;=7"));
	}

	@Test
	public void serialRecallSettingOncePerOperator() throws Exception {
		// The same add request is sent twice; the second is refused, and the table keeps one row
		// for the operator.
		String[] add = { "cmdACT", "doSerRecallSetting", "action", "add", "loginid", "admin", "libcode", "999", "BIND", "", "VENDORNO",
				"V1", "CIRTYPE", "C1", "BUDGETNO", "B1", "ORGLOCAL", "ZK" };
		assertTrue(post("/catalog/holding", add).contains("增加期刊回溯参数成功"));
		assertTrue(post("/catalog/holding", add).contains("不能重复增加"));
		assertEquals("1", value("select count(*) from p_ser_recall where loginid='admin'"));
	}

	@Test
	public void holdingMaintenanceSearchAndSave() throws Exception {
		importMarc("hm.iso", record("HM1", "7-101-00211-1", "北史", "李延寿", "K239.2", "HM0001"));
		String rec = bookrecno("7-101-00211-1");
		// A known barcode gives the title, and an unknown one gives a message naming the barcode.
		// The save then changes the call number of the copy named by OLDBARCODE and OLDBOOKRECNO.
		String r = oneDocument(post("/catalog/holding", "cmdACT", "searchHolding", "searchword", "barcode", "keyword", "HM0001", "xsl", "h.xsl"));
		assertTrue(r, r.contains("<TITLE>北史</TITLE>"));
		r = oneDocument(post("/catalog/holding", "cmdACT", "searchHolding", "searchword", "barcode", "keyword", "HM0009", "xsl", "h.xsl"));
		assertTrue(r, r.contains("本馆不存在条码号为HM0009"));
		r = oneDocument(post("/catalog/holding", "cmdACT", "saveHolding", "OLDBARCODE", "HM0001", "OLDBOOKRECNO", rec, "BOOKRECNO", rec,
				"BARCODE", "HM0001", "CALLNO", "K239.2/2", "SINGLEPRICE", "20", "TOTALPRICE", "20", "VOLNUM", "1", "CURLOCAL", "ZK", "xsl", "h.xsl"));
		assertTrue(r, r.contains("修改成功"));
		assertEquals("K239.2/2", value("select callno from holding where barcode='HM0001'"));
		r = oneDocument(post("/catalog/holding", "cmdACT", "listSerRecallSetting", "xsl", "r.xsl"));
		assertTrue(r, r.contains("<LOCALCODE>ZK</LOCALCODE>"));
	}

	@Test
	public void serialBindingFormThenBoundVolume() throws Exception {
		importMarc("sb.iso", record("SB1", "7-101-00151-1", "文史", "中华书局", "K20", "SB0001"));
		String rec = bookrecno("7-101-00151-1");
		// The binding form echoes the record number as RECNO and the class number K20 given to
		// record.
		String r = oneDocument(post("/catalog/dcheck", "cmdACT", "addBIND", "bookrecno", rec, "xsl", "b.xsl"));
		assertTrue(r, r.contains("<RECNO>" + rec + "</RECNO>") && r.contains("<CLASSNO>K20</CLASSNO>"));
		// The insert statement travels in the request and runs on each post; sending it again must
		// fail on the duplicate barcode and say so.
		String[] ins = { "cmdACT", "insBIND", "mod", "oneDML", "BOOKRECNO", rec, "BARCODE", "SB0002", "LIBCODE", "999", "sql",
				"insert into ser_bind(bindrecno,barcode,bookrecno,libcode,volinfo) values(ser_bind_sq.nextval,'SB0002'," + rec + ",'999','2026')" };
		post("/catalog/dcheck", ins);
		assertEquals(rec, value("select bookrecno from ser_bind where barcode='SB0002'"));
		assertTrue(post("/catalog/dcheck", ins).contains("请检查条码号是否重复"));
		r = oneDocument(post("/catalog/dcheck", "cmdACT", "editBIND", "bindrecno", value("select bindrecno from ser_bind where barcode='SB0002'"),
				"xsl", "e.xsl"));
		assertTrue(r, r.contains("<BARCODE>SB0002</BARCODE>"));
	}

	@Test
	public void attachmentDistributionTemplateSavedAndCleared() throws Exception {
		// The first save sets a template and the second overwrites it; the stored value must be
		// the second one, and clearing afterwards reports success.
		post("/catalog/dcheck", "cmdACT", "saveAttachmentDistHold", "config", "2]ZK:1]]");
		assertTrue(post("/catalog/dcheck", "cmdACT", "saveAttachmentDistHold", "config", "2]ZK:2]]").contains("保存参数成功"));
		assertEquals("2]ZK:2]]", value("select attachment_disthold from p_operator where loginid='admin'"));
		assertTrue(post("/catalog/dcheck", "cmdACT", "QuitAttachmentDistHold").contains("成功清除默认设置"));
	}

	@Test
	public void recordWithCopiesIsNotDeleted() throws Exception {
		importMarc("del.iso", record("DEL1", "7-101-00191-1", "周书补", "令狐德棻", "K239.23", "DEL0001"));
		String rec = bookrecno("7-101-00191-1");
		// Deletion is refused while the imported copy exists and allowed once that copy is removed
		// directly from holding.
		assertTrue(post("/catalog/Catalog", "cmdACT", "delBOOK", "bookrecno", rec).contains("不允许删除"));
		update("delete from holding where barcode='DEL0001'");
		assertTrue(post("/catalog/Catalog", "cmdACT", "delBOOK", "bookrecno", rec).contains("成功删除"));
		assertEquals("0", value("select count(*) from biblios where bookrecno=?", rec));
	}

	@Test
	public void kindNumberAddedOnceListedAndDeleted() throws Exception {
		// The list statement serves both as sqlreturn after each change and as the search, and it
		// selects rowid so the row can be deleted by it.
		String list = "select a.*,rowid from kindno a where classno='KN1'";
		String[] add = { "cmdACT", "newKINDNO", "mod", "oneDML", "sqlreturn", list, "OUTSQL", "", "xsl", "k.xsl", "sql",
				"insert into kindno(libcode,marcformat,booktype,classno,kindnum) values('999','CNMARC',1,'KN1',5)" };
		post("/admin/SysPara", add);
		// A second insert of the same row is refused, so the rowid lookup below finds the row the
		// first add made.
		assertTrue(post("/admin/SysPara", add).contains("可能数据库中已存在此记录"));
		String rowid = value("select rowid from kindno where classno='KN1'");
		String r = post("/admin/SysPara", "cmdACT", "searchKINDNO", "mod", "batchXSL", "sql", list, "xsl", "k.xsl");
		assertTrue(r, r.contains("<ROWID>" + rowid + "</ROWID>"));
		post("/admin/SysPara", "cmdACT", "delKINDNO", "mod", "oneDML", "sqlreturn", list, "OUTSQL", "", "xsl", "k.xsl", "sql",
				"delete from kindno where rowid='" + rowid + "'");
		assertEquals("0", value("select count(*) from kindno where classno='KN1'"));
	}

	@Test
	public void batchHoldingChangeNeedsSearchFirst() throws Exception {
		importMarc("bh.iso", record("BH1", "7-101-00051-1", "宋书", "沈约", "K239.1", "BH0001"));
		// Sent before any search, the change is answered with a redirect to the form; the same
		// request after the search reports one changed copy.
		post("/catalog/HoldingUpd", "cmdACT", "resultHoldingUpd", "mod", "oneDML", "volinfo", "V9");
		assertEquals(302, status);
		assertTrue(location, location.contains("HoldingUpd?cmdACT=showHoldingUpd"));
		String r = post("/catalog/HoldingUpd", "cmdACT", "searchHoldingUpd", "xsl", "s.xsl", "pageNum", "0", "searchSign", "1",
				"match", "whole", "join_type", "and", "col1", "hd.barcode", "col1Val1", "BH0001", "col1Val2", "", "col2", "b.title",
				"col11", "b.author");
		assertTrue(r, r.contains("<TITLE>宋书</TITLE>"));
		r = post("/catalog/HoldingUpd", "cmdACT", "resultHoldingUpd", "mod", "oneDML", "volinfo", "V9");
		assertTrue(r, r.contains("修改条数：1"));
		assertEquals("V9", value("select volinfo from holding where barcode='BH0001'"));
	}

	@Test
	public void batchHoldingChangeTakesApostrophes() throws Exception {
		importMarc("bq.iso", record("BQ1", "7-101-00052-1", "O'Brien诗选", "奥布赖恩", "I561", "BQ0001"));
		// match head searches by title prefix, here O'BRIEN against the stored O'Brien title; the
		// new volume text also carries an apostrophe and must be stored as sent.
		String r = post("/catalog/HoldingUpd", "cmdACT", "searchHoldingUpd", "xsl", "s.xsl", "pageNum", "0", "searchSign", "1",
				"match", "head", "join_type", "and", "col1", "b.title", "col1Val1", "O'BRIEN", "col1Val2", "", "col2", "hd.barcode",
				"col11", "b.author");
		assertTrue(r, r.contains("<BARCODE>BQ0001</BARCODE>"));
		r = post("/catalog/HoldingUpd", "cmdACT", "resultHoldingUpd", "mod", "oneDML", "volinfo", "O'Brien卷");
		assertTrue(r, r.contains("修改条数：1"));
		assertEquals("O'Brien卷", value("select volinfo from holding where barcode='BQ0001'"));
	}

	@Test
	public void barcodeFileChangesState() throws Exception {
		importMarc("bf.iso", record("BF1", "7-101-00061-1", "南齐书", "萧子显", "K239.1", "BF0001"));
		// The file lists one real and one unknown barcode, one per line; the result counts one of
		// each, and the real copy takes state 3.
		String r = postFile("/catalog/BookBatchHandler", "bars.txt", "BF0001\r\nNOSUCH\r\n".getBytes("UTF-8"),
				"cmdACT", "assetStateBatchChange", "assetState", "3", "xsl", "r.xsl");
		assertTrue(r, r.contains("<RIGHTNUM>1</RIGHTNUM>") && r.contains("<ERRORNUM>1</ERRORNUM>"));
		assertEquals("3", value("select state from holding where barcode='BF0001'"));
	}

	@Test
	public void barcodeFileReplacesBarcodes() throws Exception {
		importMarc("br.iso", record("BR1", "7-101-00171-1", "南史", "李延寿", "K239.1", "BR0001"));
		// With prefix N, BR0001 becomes NBR0001, and the replacement is logged with type 20104,
		// with the new barcode in data2.
		String r = postFile("/catalog/BookBatchHandler", "bars.txt", "BR0001\r\n".getBytes("UTF-8"), "cmdACT", "assetBatchReplace",
				"prefix", "N", "isTranslate", "1", "xsl", "r.xsl");
		assertTrue(r, r.contains("<RIGHTNUM>1</RIGHTNUM>") && r.contains("<ERRORNUM>0</ERRORNUM>"));
		assertEquals("1", value("select count(*) from holding where barcode='NBR0001'"));
		assertEquals("1", value("select count(*) from log_hold where logtype='20104' and data2='NBR0001'"));
	}

	@Test
	public void barcodeReplacementNeedsItsRight() throws Exception {
		importMarc("bn.iso", record("BN1", "7-101-00291-1", "北史", "李延寿", "K239.2", "BN0001"));
		// Operator 971 gets a role holding only the batch-change right, not the replacement right,
		// so the replacement is refused and the old barcode remains.
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(971,'999','bbop','x','batch',1)");
		update("insert into p_roles(roleno,libcode,rolename,competno) values('bbch','999','batch','BookBatchHandler_assetBatchChange')");
		update("insert into p_op_roles(operatorrecno,roleno) values(971,'bbch')");
		// A second test instance carries this operator's sign-in, while this instance stays signed
		// in as the administrator.
		CataloguingTest op = new CataloguingTest();
		op.send("GET", "/common/SSOServlet", null, "bbop");
		String r = op.postFile("/catalog/BookBatchHandler", "bars.txt", "BN0001\r\n".getBytes("UTF-8"), "cmdACT", "assetBatchReplace",
				"prefix", "N", "isTranslate", "1", "xsl", "r.xsl");
		assertTrue(r, r.contains("您没有文献条码号替换的权限"));
		assertEquals("1", value("select count(*) from holding where barcode='BN0001'"));
	}

	/** Uploads a one-sheet workbook to XlsOperate; gives the server path it was saved under. */
	String uploadSheet(String sheet, String[][] cells) throws Exception {
		// A temporary .xls file is written with jxl, one label per cell at column c and row r,
		// then uploaded. The response must name the sheet and echo the stylesheet, and the saved
		// file name is cut out of it; 10 is the length of the opening FILENAME tag.
		File xls = File.createTempFile("sheet", ".xls");
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet s = wb.createSheet(sheet, 0);
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				s.addCell(new Label(c, r, cells[r][c]));
			}
		}
		wb.write();
		wb.close();
		String r = postFile("/catalog/XlsOperate", sheet + ".xls", java.nio.file.Files.readAllBytes(xls.toPath()), "xsl", "sel.xsl");
		assertTrue(r, r.contains("<SHEET>" + sheet + "</SHEET>") && r.contains("sel.xsl"));
		return r.substring(r.indexOf("<FILENAME>") + 10, r.indexOf("</FILENAME>"));
	}

	@Test
	public void spreadsheetImportsSubjects() throws Exception {
		// The first row holds the headers, and the import request maps each target field to a
		// header name, so the two data rows, one with an apostrophe, give a success total of 2.
		String file = uploadSheet("subjects", new String[][] { { "分类号", "主题词" }, { "K29", "地方史" }, { "K30", "O'Neill研究" } });
		String r = post("/catalog/XlsOperate", "cmdACT", "returnResultFormSubject", "xsl", "r.xsl", "filename", file, "sheetname",
				"subjects", "classno", "分类号", "subject", "主题词");
		assertTrue(r, r.contains("<SUCCESSTOTAL>2</SUCCESSTOTAL>"));
		assertEquals("地方史", value("select subject from subject where classno='K29'"));
		assertEquals("O'Neill研究", value("select subject from subject where classno='K30'"));
		// A file not in Excel format is refused with a message.
		r = postFile("/catalog/XlsOperate", "subj.txt", "x".getBytes("UTF-8"));
		assertTrue(r, r.contains("请选择Excel格式文件"));
	}

	@Test
	public void spreadsheetImportsPublishers() throws Exception {
		String file = uploadSheet("pubs", new String[][] { { "代码", "名称", "城市", "区号" }, { "XP01", "中华书局", "北京", "010" } });
		String r = post("/catalog/XlsOperate", "cmdACT", "returnResultFormPUB", "xsl", "r.xsl", "filename", file, "sheetname", "pubs",
				"pubcode", "代码", "name", "名称", "city", "城市", "areacode", "区号");
		assertTrue(r, r.contains("<SUCCESSTOTAL>1</SUCCESSTOTAL>"));
		// City and area code are read back joined by a bar, so one query checks both columns.
		assertEquals("北京|010", value("select city||'|'||areacode from publisher where pubcode='XP01'"));
	}

	@Test
	public void spreadsheetImportsReaders() throws Exception {
		String file = uploadSheet("readers", new String[][] { { "证号", "姓名", "馆" }, { "XR0001", "张三", "999" } });
		// With these settings the new reader's account is created with deposit 0.
		String r = post("/catalog/XlsOperate", "cmdACT", "returnResultForm", "xsl", "r.xsl", "filename", file, "sheetname",
				"readers", "rdglobal", "0", "isOnlyUnite", "no", "depositText", "0", "prdidText", "", "cardidText", "",
				"deposit", "-1", "rdid", "证号", "rdname", "姓名", "rdlib", "馆");
		assertTrue(r, r.contains("<SUCCESSTOTAL>1</SUCCESSTOTAL>"));
		assertEquals("张三", value("select rdname from reader where rdid='XR0001'"));
		assertEquals("0", value("select deposit from rdaccount where rdid='XR0001'"));
	}

	@Test
	public void readerSheetPreviewNeedsTheImportRightAndReadsOnlyUploads() throws Exception {
		String file = uploadSheet("preview", new String[][] { { "证号", "姓名" }, { "XR0101", "王五" } });
		String r = post("/catalog/XlsOperate", "cmdACT", "browseReader", "filename", file, "sheetname", "preview", "rdid", "证号", "rdname", "姓名");
		assertTrue(r, r.contains("<CONTENT>XR0101</CONTENT>") && r.contains("<CONTENT>王五</CONTENT>"));
		// a sheet that was not uploaded, named by its path elsewhere, is not read
		File other = File.createTempFile("other", ".xls");
		WritableWorkbook wb = Workbook.createWorkbook(other);
		wb.createSheet("preview", 0).addCell(new Label(0, 1, "XR0102"));
		wb.write();
		wb.close();
		r = post("/catalog/XlsOperate", "cmdACT", "browseReader", "filename", other.getPath(), "sheetname", "preview", "rdid", "证号");
		assertTrue(r, !r.contains("XR0102"));
		// Operator 972 is given no role here, so the preview of the uploaded sheet is refused and
		// none of its data is shown.
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(972,'999','xlsop','x','no import',1)");
		CataloguingTest op = new CataloguingTest();
		op.send("GET", "/common/SSOServlet", null, "xlsop");
		r = op.post("/catalog/XlsOperate", "cmdACT", "browseReader", "filename", file, "sheetname", "preview", "rdid", "证号");
		assertTrue(r, r.contains("您没有批导入读者信息的权限") && !r.contains("XR0101"));
	}

	@Test
	public void coverUploadAndDeleteAreLoggedAndLargeFileRefused() throws Exception {
		importMarc("cv.iso", record("CV1", "7-101-00071-1", "梁书", "姚思廉", "K239.13", "CV0001"));
		String rec = bookrecno("7-101-00071-1");
		// Random seeded with 1 gives the same 3000 bytes on every run, and the stored cover length
		// must equal that count. The 120000-byte file exceeds 100 KB whether that is counted as
		// 100000 or 102400 bytes.
		byte[] img = new byte[3000];
		new java.util.Random(1).nextBytes(img);
		postFile("/catalog/BookNew", "c.jpg", img, "cmdACT", "upload_page_pic", "bookrecno", rec, "moveurl", "BookNew?x=1");
		assertEquals(302, status);
		assertEquals("3000", value("select octet_length(cover) from b_s_cover where bookrecno=?", rec));
		String r = postFile("/catalog/BookNew", "big.jpg", new byte[120000], "cmdACT", "upload_page_pic", "bookrecno", rec,
				"moveurl", "x");
		assertTrue(r, r.contains("不能超过100KB"));
		post("/catalog/BookNew", "cmdACT", "del_page_pic", "bookrecno", rec, "rowid", value("select rowid from b_s_cover where bookrecno=?", rec),
				"moveurl", "BookNew?x=2");
		assertEquals("0", value("select count(*) from b_s_cover where bookrecno=?", rec));
		// the upload's log row is committed once its connection is handed back, after the redirect went out
		assertEquals("40h01,40h03", value("select listagg(logtype,',') within group (order by logtype) from log_sys where logtype like '40h%' and data1=?", rec));
	}

	@Test
	public void authorNumberTableAndCode() throws Exception {
		// The same add is sent twice: the first succeeds and the second is refused as a duplicate.
		// A search by the character then finds number 4521.
		String[] add = { "cmdACT", "addAuthorNo", "mod", "oneDML", "authorno", "4521", "pinyin", "cao", "hanzi", "曹", "dupno", "",
				"freq", "1", "type", "0", "authorno1", "" };
		assertTrue(post("/catalog/AuthorNO", add).contains("新增记录操作成功"));
		assertTrue(post("/catalog/AuthorNO", add).contains("可能已经存在相同的记录"));
		String r = post("/catalog/AuthorNO", "cmdACT", "searchAuthorNo", "xsl", "a.xsl", "sign", "search", "col", "hanzi", "val", "曹");
		assertTrue(r, r.contains("<AUTHORNO>4521</AUTHORNO>"));
		// a surname row without pinyin gives the surname's number, after the pinyin's initial
		post("/catalog/AuthorNO", "cmdACT", "addAuthorNo", "mod", "oneDML", "authorno", "4520", "pinyin", "", "hanzi", "曹",
				"dupno", "", "freq", "1", "type", "0", "authorno1", "");
		importMarc("au.iso", record("AU1", "7-101-00081-1", "红楼梦", "曹雪芹", "I242.4", "AU0001"));
		// The answer is plain text whose end is the author code, so it is trimmed before the
		// comparison.
		r = post("/catalog/dcheck", "cmdACT", "reGetAut", "bookrecno", bookrecno("7-101-00081-1"), "xsl", "d.xsl",
				"str", "曹 ]} cao ]}  ]}  ]}  ]} ");
		assertTrue(r, r.trim().endsWith("C4520"));
	}

	@Test
	public void authorNumberOfNameWithApostrophe() throws Exception {
		// Both the pinyin and the characters contain an apostrophe; a search by the prefix O'B
		// must find the row.
		assertTrue(post("/catalog/AuthorNO", "cmdACT", "addAuthorNo", "mod", "oneDML", "authorno", "4710", "pinyin", "o'brien",
				"hanzi", "O'Brien", "dupno", "", "freq", "1", "type", "0", "authorno1", "").contains("新增记录操作成功"));
		String r = post("/catalog/AuthorNO", "cmdACT", "searchAuthorNo", "xsl", "a.xsl", "sign", "search", "col", "hanzi", "val", "O'B");
		assertTrue(r, r.contains("<AUTHORNO>4710</AUTHORNO>"));
	}

	@Test
	public void middlesOfACataloguerWithApostrophe() throws Exception {
		// The doubled apostrophe in SQL stores the cataloguer name as O'Brien, and the search
		// sends it unescaped.
		update("insert into middles (bookrecno,marcformat,booktype,title,entryman) values (99191,'CNMARC',1,'中间库书','O''Brien')");
		String r = post("/catalog/MiddlesHandle", "cmdACT", "searchMiddles", "mod", "batchXML", "marcformat", "CNMARC;1", "entryman",
				"O'Brien", "regdateStartDate", "", "regdateEndDate", "", "col2", "-1", "col2Val1", "", "col2Val2", "", "match", "head");
		assertTrue(r, r.contains("<TITLE>中间库书</TITLE>"));
	}

	@Test
	public void fourCornerAuthorNumberOfCompoundSurname() throws Exception {
		// The work settings choose the call number scheme, the author fields to use in order, and
		// a rule string. The finally block resets the scheme to 0 so later imports are unaffected.
		update("merge into work_para(userid,callnosign,getauthororder,rulecallno) key(userid) values('admin','2','701$a,200$f',"
				+ "'1-a-12-12:12;2-a-123-1:1:1;3-a-12-1:12;4-a-1234-1:1:1:1;5-a-12-12:12')");
		try {
			// Codes for the three characters of the author's name are added, and 司马 is registered
			// as a compound surname; the dlist view must then show author number 177.
			update("insert into sjhm(hz,qh) values('司','1762'),('马','7712'),('迁','3130')");
			update("insert into dobsurname(familyname,nametype) values('司马',1)");
			importMarc("fc.iso", record("FC1", "7-101-00181-1", "史记选", "司马迁", "K204.2", "FC0001"));
			String r = post("/catalog/dcheck", "cmdACT", "dlist", "bookrecno", bookrecno("7-101-00181-1"), "xsl", "");
			assertTrue(r, r.contains("<AUTHORNO>177</AUTHORNO>"));
		} finally {
			update("update work_para set callnosign='0' where userid='admin'");
		}
	}

	@Test
	public void titleCallNumberFromTheShippedPinyin() throws Exception {
		// Scheme 3 takes one pinyin initial per title character, so 史记选 gives sjx; no pinyin rows
		// are added in this test.
		update("merge into work_para(userid,callnosign) key(userid) values('admin','3')");
		try {
			importMarc("tp.iso", record("TP1", "7-101-00281-1", "史记选", "司马迁", "K204.2", "TP0001"));
			String r = post("/catalog/dcheck", "cmdACT", "dlist", "bookrecno", bookrecno("7-101-00281-1"), "xsl", "");
			assertTrue(r, r.contains("<AUTHORNO>sjx</AUTHORNO>"));
		} finally {
			update("update work_para set callnosign='0' where userid='admin'");
		}
	}

	@Test
	public void subjectHeadingAddAndList() throws Exception {
		String r = post("/catalog/Subject", "cmdACT", "addSubject", "sign", "add", "mod", "oneDML", "classno", "I207", "subject",
				"诗歌评论");
		assertTrue(r, r.contains("新增记录操作成功"));
		// Adding the same class number a second time is refused; the search by class number then
		// finds the heading.
		r = post("/catalog/Subject", "cmdACT", "addSubject", "sign", "add", "mod", "oneDML", "classno", "I207", "subject", "诗歌评论");
		assertTrue(r, r.contains("不能增加相同分类号"));
		r = post("/catalog/Subject", "cmdACT", "searchSubject", "sign", "search", "xsl", "s.xsl", "col", "classno", "val", "I207");
		assertTrue(r, r.contains("<SUBJECT>诗歌评论</SUBJECT>"));
	}

	@Test
	public void subjectSearchWithoutHitsEchoesAnAmpersand() throws Exception {
		// The ampersand in the search value must come back escaped as &amp; in the echoed VAL
		// element.
		String r = oneDocument(post("/catalog/Subject", "cmdACT", "searchSubject", "sign", "search", "xsl", "s.xsl", "col", "subject",
				"val", "R&D"));
		assertTrue(r, r.contains("<VAL>R&amp;D</VAL>"));
	}

	@Test
	public void middlesImportAndSearch() throws Exception {
		// The middles upload and load follow importMarc's two steps with their own actions. The
		// record is then found by a title prefix in the middles title index, MiddleHdl lists the
		// administrator, and the delete takes its condition in psql.
		String up = postFile("/catalog/Upload", "mid.iso", record("MID1", "7-101-00091-1", "陈书", "姚察", "K239.14", "MID0001"),
				"cmdACT", "upldMIDDAT", "rDL_1", "29", "fDL_1", "30", "sDL_1", "31", "mType", "CNMARC", "bType", "1",
				"marc_file_charset_in", "UTF-8", "xsl", "x.xsl");
		String dat = up.substring(up.indexOf("<DATFILE>") + 9, up.indexOf("</DATFILE>"));
		String r = post("/catalog/Upload", "cmdACT", "loadMIDDB", "datFILE", dat, "rDL_1", "29", "fDL_1", "30", "sDL_1", "31",
				"mType", "CNMARC", "bType", "1", "marc_file_charset_in", "UTF-8", "xsl", "x.xsl", "delStr", "");
		assertTrue(r, r.contains("<RIGHT>1</RIGHT>"));
		r = post("/catalog/MiddlesHandle", "cmdACT", "searchMiddles", "xsl", "x.xsl", "mod", "batchXSL", "marcformat", "CNMARC;1",
				"entryman", "-1", "regdateStartDate", "", "regdateEndDate", "", "col2", "mid_titidx-title", "col2Val1", "陈",
				"col2Val2", "", "match", "head");
		assertTrue(r, r.contains("<TITLE>陈书</TITLE>"));
		r = post("/catalog/MiddlesHandle", "cmdACT", "MiddleHdl", "xsl", "x.xsl", "mod", "batchXSL");
		assertTrue(r, r.contains("<LOGINID>admin</LOGINID>"));
		post("/catalog/MiddlesHandle", "cmdACT", "deleteMiddles", "xsl", "x.xsl", "mod", "batchXSL", "psql",
				"bookrecno in(select bookrecno from mid_titidx where title like '陈%')");
		assertEquals("0", value("select count(*) from middles where title='陈书'"));
	}

	@Test
	public void collectorDataExportedToServerWorkbook() throws Exception {
		importMarc("ce.iso", record("CE1", "7-101-00161-1", "隋书", "魏徵", "K241.04", "CE0001"));
		// The export is not ready at once: the response names a file, and isCanDownloadExcel is
		// polled up to 50 times, 100 ms apart, until it reports true. The downloaded workbook then
		// starts with PK, the signature of a zip-based file.
		String r = post("/catalog/MiddlesHandle", "cmdACT", "expExcel", "fileStyle", "1", "LIBCODE", "999", "matching", "1", "isbnws",
				"1", "isbnhg", "1", "isbnNull", "0", "col1", "b.controlno", "separator", ",", "regdateStartCol1", "CE1", "regdateEndC0l1",
				"CE1", "regdateStartDate", "", "regdateEndDate", "", "outItems", "0", "inHoldingStartDate", "", "inHoldingEndDate", "",
				"marcformat", "CNMARC;1");
		String file = r.substring(r.indexOf("<filename>") + 10, r.indexOf("</filename>"));
		for (int i = 0; i < 50 && !r.contains("<candownflag>true"); i++) {
			Thread.sleep(100);
			r = post("/catalog/MiddlesHandle", "cmdACT", "isCanDownloadExcel", "filename", file);
		}
		assertTrue(r, r.contains("<candownflag>true"));
		assertTrue(get("/catalog/Upload", "cmdACT", "downLoad", "file", file).startsWith("PK"));
	}

	@Test
	public void newBookBulletinAndAccessionList() throws Exception {
		importMarc("nb.iso", record("NB1", "7-101-00121-1", "新唐书", "欧阳修", "K242.04", "NB0001"));
		String rec = bookrecno("7-101-00121-1");
		// The bulletin name is also the key under which the record is saved and later read back.
		post("/catalog/BookNew", "cmdACT", "updBOOK_NEW", "CATANAME", "2026年12月", "LIBCODE", "999", "BATCHNO", "", "doSign", "1",
				"SELID2", rec);
		assertEquals("新唐书", value("select title from book_new where cataname='2026年12月' and bookrecno=?", rec));
		String r = post("/catalog/BookNew", "cmdACT", "formBOOK_NEW", "CATANAME", "2026年12月", "xsl", "f.xsl");
		assertTrue(r, r.contains("<TITLE>新唐书</TITLE>") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
		// The listing runs the statement given in sql; a statement without rows answers with a
		// message rather than an empty list.
		r = post("/catalog/Listing", "cmdACT", "accountLIST", "xsl", "x.xsl", "pageNo", "1", "raws", "20", "outbar", "c",
				"sql", "select h.barcode,b.title from holding h,biblios b where h.bookrecno=b.bookrecno and h.barcode='NB0001'");
		assertTrue(r, r.contains("<TITLE>新唐书</TITLE>"));
		r = post("/catalog/Listing", "cmdACT", "accountLIST", "xsl", "x.xsl", "pageNo", "1", "raws", "20", "outbar", "c",
				"sql", "select barcode from holding where barcode='NONE'");
		assertTrue(r, r.contains("符合条件的记录不存在"));
	}

	@Test
	public void accessionRegisterNeedsItsRight() throws Exception {
		importMarc("ar.iso", record("AR1", "7-101-00301-1", "旧唐书", "刘昫", "K242.04", "AR0001"));
		// The same statement is reused for all three actions. The administrator's request shows
		// the copy and title, while operator 973, given no role, is refused on each action and
		// sees none of the data.
		String list = "select distinct y.bookrecno,y.title,y.author,y.isbn,y.page,y.publisher,y.booksize,0 as singleprice"
				+ " from biblios y where y.isbn='7-101-00301-1'";
		String[] byClass = { "cmdACT", "accountLISTByCalss", "raws", "20", "currentPage", "1", "temsql", "", "method", "m", "flag", "1",
				"secSql", " and orglib='999'", "sql", list };
		String r = oneDocument(post("/catalog/Listing", byClass));
		assertTrue(r, r.contains("<BARCODE>AR0001</BARCODE>") && r.contains("旧唐书"));
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(973,'999','arop','x','no register',1)");
		CataloguingTest op = new CataloguingTest();
		op.send("GET", "/common/SSOServlet", null, "arop");
		r = op.post("/catalog/Listing", byClass);
		assertTrue(r, r.contains("您没有进入(查询)个别登记帐的权限") && !r.contains("旧唐书"));
		r = op.post("/catalog/Listing", "cmdACT", "accountLIST", "xsl", "x.xsl", "pageNo", "1", "raws", "20", "outbar", "c", "sql", list);
		assertTrue(r, r.contains("您没有进入(查询)个别登记帐的权限") && !r.contains("旧唐书"));
		r = op.post("/catalog/Listing", "cmdACT", "expExcel", "sql", list);
		assertTrue(r, r.contains("您没有进入(查询)个别登记帐的权限") && !r.contains("AR0001"));
	}

	@Test
	public void aBulletinNameWithAnApostropheAndAnAmpersandIsEdited() throws Exception {
		// Rows with the same bulletin name are deleted first so the edit finds exactly one; the
		// name must come back with the ampersand and apostrophe escaped as entities.
		update("delete from book_new where cataname='R&D''s 新书'");
		update("insert into book_new (bookrecno, cataname, libcode, title) values (779601, 'R&D''s 新书', '999', '新书')");
		String r = oneDocument(post("/catalog/BookNew", "cmdACT", "editBOOK_NEW", "CATANAME", "R&D's 新书", "LIBCODE", "999",
				"BATCHNO", "", "mod", "batchXSL", "xsl", "e.xsl"));
		assertTrue(r, r.contains("<ALLROWS1>1</ALLROWS1>") && r.contains("<CATANAME>R&amp;D&apos;s 新书</CATANAME>"));
	}

	@Test
	public void acceptanceListShowsAMemoWithAnAmpersand() throws Exception {
		// The memo holds angle brackets and an ampersand, and it must come back unchanged inside a
		// CDATA section.
		update("delete from book_check where batchno='LM2026'");
		update("delete from biblios where bookrecno=779912");
		update("insert into biblios (bookrecno, title, isbn) values (779912, '梁书', '7-101-00054-1')");
		update("insert into book_check (recno, bookrecno, batchno, copies, singleprice, acqprice, checkmode, memoinfo)"
				+ " values (779912, 779912, 'LM2026', 1, 20, 20, 0, '赠书 <一册> & 光盘')");
		String r = oneDocument(post("/catalog/Listing", "cmdACT", "userCheckList", "sql", " and book_check.batchno='LM2026'"));
		assertTrue(r, r.contains("<MEMOINFO><![CDATA[赠书 <一册> & 光盘]]></MEMOINFO>"));
	}

	@Test
	public void classStatisticsForm() throws Exception {
		// The form passes as long as it lists the CNMARC format.
		String r = post("/catalog/CataSta", "cmdACT", "classSTA", "xsl", "x.xsl", "mod", "batchXSL");
		assertTrue(r, r.contains("<MARCNAME>CNMARC</MARCNAME>"));
	}
}
