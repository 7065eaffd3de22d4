/*
 * Integration tests for the public book pages served at /websearch/WebBookNew. A one-time setup
 * seeds two titles, their copies, a new-book catalogue, a reader, loan log rows, an overdue loan
 * and a cover image. Each test then requests one or more cmdACT actions and checks markers in the
 * returned text. The tests share that seeded data, so deleting or renaming any of it breaks
 * assertions in several tests at once.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selledor.utils.DbConnectionCache;

/** Public OPAC book pages (WebBookNew): new books, portal, top lists, overdue list, loan rules, covers. */
public class WebBookNewTest extends WebAppTest {
	/**
	 * The test compares the second and last bytes of this array with the image endpoint's
	 * response, so changing its length or contents changes what coverListImageAndWidget expects.
	 */
	static final byte[] JPG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	/**
	 * Runs once before every test in the class. Each insert is preceded by a delete of the same
	 * keys, so a rerun against a database left over from a failed run does not hit duplicate rows.
	 */
	@BeforeClass
	public static void data() throws Exception {
		update("delete from biblios where bookrecno in (779301, 779302)");
		update("insert into biblios (bookrecno, title, author, isbn) values (779301, '骆驼祥子', '老舍', '7-02-1')");
		update("insert into biblios (bookrecno, title, author, isbn) values (779302, '茶馆', '老舍', '7-02-2')");
		update("delete from holding where barcode in ('WB9301', 'WB9302')");
		update("insert into holding (recno, barcode, bookrecno, callno) values (holding_sq.nextval, 'WB9301', 779301, 'I246/1')");
		update("insert into holding (recno, barcode, bookrecno, callno) values (holding_sq.nextval, 'WB9302', 779302, 'I234/2')");
		update("delete from catalog_new where cataname='2026年12月新书'");
		update("insert into catalog_new (cataname, libcode, createman, description) values ('2026年12月新书', '999', 'admin', '本月新书')");
		update("delete from book_new where cataname='2026年12月新书'");
		update("insert into book_new (bookrecno, cataname, libcode) values (779301, '2026年12月新书', '999')");
		update("delete from reader where rdid='W01'");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('W01', '读者甲', 'p', '999', '1')");
		update("delete from log_cir where data3 in ('WB9301', 'WB9302')");
		// Two loan rows for WB9301 and one for WB9302 give counts of 2 and 1. The top list must
		// therefore put 骆驼祥子 before 茶馆 and report TOTALNUM 2.
		for (int i = 0; i < 2; i++) {
			update("insert into log_cir (logtype, libcode, userid, data1, data2, data3, regtime) values ('30001', '999', 'admin', '0', 'W01', 'WB9301', sysdate)");
		}
		update("insert into log_cir (logtype, libcode, userid, data1, data2, data3, regtime) values ('30001', '999', 'admin', '0', 'W01', 'WB9302', sysdate)");
		update("delete from loan_work where barcode in ('WB9301', 'WB9302')");
		// The return date is twenty days in the past, which is what places WB9302 on the overdue
		// list checked in overdueListAndLoanRules.
		update("insert into loan_work (rdid, barcode, loandate, returndate) values ('W01', 'WB9302', sysdate-1, sysdate-20)");
		update("delete from b_s_cover where bookrecno=779301");
		// The image bytes are bound as statement parameters instead of being written into SQL
		// text. The connection and statement are closed once the row is written.
		Connection con = DbConnectionCache.getInstance().getConnection();
		PreparedStatement ps = con.prepareStatement("insert into b_s_cover (bookrecno, cover, covernail, regdate) values (779301, ?, ?, sysdate)");
		ps.setBytes(1, JPG);
		ps.setBytes(2, JPG);
		ps.executeUpdate();
		ps.close();
		con.close();
	}

	@Test
	public void newBookCataloguesAndTheirBooks() throws Exception {
		assertTrue(get("/websearch/WebBookNew", "cmdACT", "list_catalogNew").contains("<DESCRIPTION>本月新书</DESCRIPTION>"));
		// The catalogue name is sent wrapped in single quotes, exactly as the request parameter
		// value.
		String r = get("/websearch/WebBookNew", "cmdACT", "search_BookNew", "cataname", "'2026年12月新书'", "showpage", "1");
		assertTrue(r, r.contains("<BOOKRECNO>779301</BOOKRECNO>") && r.contains("<CATANAME>2026年12月新书</CATANAME>"));
		assertTrue(get("/websearch/WebBookNew", "cmdACT", "search_BookNew", "cataname", "'无此目录'", "showpage", "1").contains("符合条件的记录不存在。"));
	}

	@Test
	public void aCatalogueNameWithAnApostropheListsItsBooks() throws Exception {
		// The SQL literal doubles the apostrophe, while the request below sends it once. The test
		// checks that the name is matched as written and that only 779302, not the first
		// catalogue's book, comes back.
		update("delete from catalog_new where cataname='Children''s books'");
		update("insert into catalog_new (cataname, libcode, createman, description) values ('Children''s books', '999', 'admin', 'kids')");
		update("delete from book_new where cataname='Children''s books'");
		update("insert into book_new (bookrecno, cataname, libcode) values (779302, 'Children''s books', '999')");
		String r = get("/websearch/WebBookNew", "cmdACT", "search_BookNew", "cataname", "'Children's books'", "showpage", "1");
		assertTrue(r, r.contains("<BOOKRECNO>779302</BOOKRECNO>") && !r.contains("<BOOKRECNO>779301</BOOKRECNO>"));
	}

	@Test
	public void portalPages() throws Exception {
		assertTrue(get("/websearch/WebBookNew", "cmdACT", "index").contains("main.xsl"));
		assertTrue(get("/websearch/WebBookNew", "cmdACT", "bookCategory").contains("<headerInfos>"));
		String time = get("/websearch/WebBookNew", "cmdACT", "getServerTime");
		assertTrue(time, time.matches("(?s).*<SERVERTIME>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</SERVERTIME>.*"));
		assertTrue(get("/websearch/WebBookNew", "cmdACT", "ebookSearch", "target", "superstar").contains("ebookSearch.xsl"));
	}

	@Test
	public void topListsCountLoans() throws Exception {
		// Both bounds come from the database clock, one day either side of the sysdate used for
		// the seeded loan rows, so those rows fall inside the range whatever the client's time
		// zone.
		String from = value("select to_char(sysdate-1,'YYYY-MM-DD') from dual"), to = value("select to_char(sysdate+1,'YYYY-MM-DD') from dual");
		String books = get("/websearch/WebBookNew", "cmdACT", "bookPLACE", "startDay", from, "endDay", to, "rownum", "10");
		assertTrue(books, books.indexOf("骆驼祥子") < books.indexOf("茶馆") && books.contains("<TOTALNUM>2</TOTALNUM>"));
		String readers = get("/websearch/WebBookNew", "cmdACT", "readerPLACE", "startDay", from, "endDay", to, "rownum", "10");
		assertTrue(readers, readers.contains("<RDNAME>读者甲</RDNAME>"));
		oneDocument(books);
		oneDocument(readers);
	}

	@Test
	public void overdueListAndLoanRules() throws Exception {
		String r = get("/websearch/WebBookNew", "cmdACT", "webbookASK", "showpage", "1", "queRdName", "1", "rdnameTxt", "读者甲");
		assertTrue(r, r.contains("<BARCODE>WB9302</BARCODE>"));
		assertTrue(get("/websearch/WebBookNew", "cmdACT", "webbookASK", "showpage", "1", "queRdName", "1", "rdnameTxt", "无人").contains("没有图书催还通知的记录。"));
		// status is read right after the preceding get, so it refers to the "无人" request.
		assertEquals(200, status);
		get("/websearch/WebBookNew", "cmdACT", "RdCompetsList", "mod", "oneXSL");
		assertEquals(200, status);
	}

	@Test
	public void coverListImageAndWidget() throws Exception {
		String list = get("/websearch/WebBookNew", "cmdACT", "book_cover_list", "showpage", "1");
		assertTrue(list, list.contains("<BOOKRECNO>779301</BOOKRECNO>"));
		// The rowid is read from the table so the request targets the exact cover row inserted in
		// setup.
		String rowid = value("select rowid from b_s_cover where bookrecno=779301");
		// A raw connection is used here because the response is binary image data rather than
		// text.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/websearch/WebBookNew?cmdACT=book_cover_pic&bookrecno=779301&rowid=" + rowid).openConnection();
		InputStream in = c.getInputStream();
		byte[] got = in.readAllBytes();
		in.close();
		assertEquals("Image/jpg", c.getContentType());
		assertEquals(JPG[1], got[1]);
		assertEquals(JPG[JPG.length - 1], got[JPG.length - 1]);
		// columns 2 and maxnum 2 are small enough for the seeded cover book 779301 to be expected
		// inside the generated document.write output.
		String js = get("/websearch/WebBookNew", "cmdACT", "bookwidget", "columns", "2", "maxnum", "2");
		assertTrue(js, js.contains("document.write(") && js.contains("779301"));
	}
}
