/*
 * Checks thematic bookcases from both sides. The administrator creates a bookcase, fills it with
 * two titles, then removes a title and the bookcase. A separate instance of the class signs in as
 * reader K01 to browse the same bookcase and to keep a private shelf. Setup seeds two titles, one
 * copy and the reader.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Staff thematic bookcases (BookcaseServlet) and the reader's side with the own bookshelf (BookcaseWebopac). */
public class BookcaseTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		update("delete from biblios where bookrecno in (779101, 779102)");
		update("insert into biblios (bookrecno, title, author) values (779101, '呐喊', '鲁迅')");
		update("insert into biblios (bookrecno, title, author) values (779102, '彷徨', '鲁迅')");
		update("delete from holding where barcode='BC9101'");
		update("insert into holding (recno, barcode, bookrecno, callno) values (holding_sq.nextval, 'BC9101', 779101, 'I210/1')");
		update("delete from reader where rdid='K01'");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('K01', '读者', 'p', '999', '1')");
	}

	@Test
	public void staffFillABookcaseAndReadersBrowseIt() throws Exception {
		signInAdmin();
		assertTrue(post("/common/BookcaseServlet", "cmdACT", "updateBookcase", "bookcase_name", "鲁迅专题", "description", "小说集").contains("成功添加数据"));
		// The response reports only success, so the new bookcase's id is read from the database.
		String id = value("select bookcase_id from special_bookcase_name where bookcase_name='鲁迅专题'");
		String created = value("select to_char(create_time,'YYYY-MM-DD HH24:MI:SS') from special_bookcase_name where bookcase_id=?", id);
		// The listing must show the creation time in exactly this format.
		assertTrue(get("/common/BookcaseServlet", "cmdACT", "listBookcase").contains("<CREATE_TIME>" + created + "</CREATE_TIME>"));
		assertTrue(get("/common/BookcaseServlet", "cmdACT", "listBookcaseContent", "bookcase_id", id, "bookcase_name", "鲁迅专题").contains("鲁迅专题"));
		// No bookcase id is sent here. The bookcase opened by the listing just before is the one
		// filled, as the count by id below confirms.
		assertTrue(post("/common/BookcaseServlet", "cmdACT", "updateBookcaseContent", "bookrecnos", "779101,779102").contains("成功添加数据"));
		// Adding 779101 a second time answers with that record number and leaves the count at two.
		assertTrue(post("/common/BookcaseServlet", "cmdACT", "updateBookcaseContent", "bookrecnos", "779101").contains("779101"));
		assertEquals("2", value("select count(*) from public_collection where bookcase_id=?", id));

		BookcaseTest reader = new BookcaseTest();
		// The reader instance signs in with K01's id and password through this request before
		// opening the OPAC bookcase.
		reader.get("/webemail/rss", "rdid", "K01", "pwd", "p", "cmd", "listEmail");
		String content = reader.get("/websearch/BookcaseWebopac", "cmdACT", "listBookcaseContent", "bookcase_id", id, "bookcase_name", "鲁迅专题");
		assertTrue(content, content.contains("呐喊") && content.contains("彷徨"));

		assertTrue(post("/common/BookcaseServlet", "cmdACT", "deleteBookcaseContent", "bookrecnos", "779102").contains("成功"));
		assertEquals("1", value("select count(*) from public_collection where bookcase_id=?", id));
		assertTrue(post("/common/BookcaseServlet", "cmdACT", "deleteBookcase", "bookcase_id", id).contains("成功删除数据"));
		// An id that is not a plain number must give the failure message instead of deleting rows.
		assertTrue(post("/common/BookcaseServlet", "cmdACT", "deleteBookcase", "bookcase_id", "1 or 1=1").contains("操作失败"));
	}

	@Test
	public void readersOwnBookshelf() throws Exception {
		get("/webemail/rss", "rdid", "K01", "pwd", "p", "cmd", "listEmail");
		// The reader adds a title to the private shelf, the listing shows the copy's call number,
		// and deleting it leaves no rows for K01.
		assertTrue(get("/websearch/BookcaseWebopac", "cmdACT", "updateBookcaseContentOfReader", "bookrecno", "779101").contains("成功"));
		assertTrue(get("/websearch/BookcaseWebopac", "cmdACT", "listBookcaseContentOfReader").contains("I210/1"));
		assertTrue(get("/websearch/BookcaseWebopac", "cmdACT", "deleteBookcaseContentOfReader", "bookrecnos", "779101").contains("成功删除数据"));
		assertEquals("0", value("select count(*) from private_collection where rdid='K01'"));
	}

	@Test
	public void withoutReaderTheShelfSendsToTheReaderLogin() throws Exception {
		get("/websearch/BookcaseWebopac", "cmdACT", "listBookcaseContentOfReader");
		// With no reader in session, the shelf redirects to the reader login form.
		assertEquals(302, status);
		assertTrue(location.contains("WebReader?cmdACT=ReaderInput_new"));
	}
}
