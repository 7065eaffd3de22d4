/*
 * Checks the OpenURL servlet in two ways. With cmdACT=list it searches the bibliographic list by a
 * filter clause and answers with the named XSL. Without cmdACT it turns a genre plus a title or
 * author into a 302 to DistributedSearch's localSearch, whose page the test then fetches. data
 * seeds two records once, before any test runs.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** OpenURL entry point and the bibliographic list search (OpenUrlSearch). */
public class OpenUrlSearchTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		// Each row is deleted before it is inserted, so a rerun against the same database does not
		// meet an existing key. Record 779501 also gets a title-index row for the index search.
		update("delete from biblios where bookrecno=779501");
		update("insert into biblios (bookrecno, title, author) values (779501, '呼兰河传', '萧红')");
		update("delete from bib_titidx where bookrecno=779501");
		update("insert into bib_titidx (bookrecno, title) values (779501, '呼兰河传')");
		update("delete from biblios where bookrecno=779502");
		// The doubled quotes are SQL escapes, so the stored title and author each hold one
		// apostrophe, which the OpenURL checks below look for.
		update("insert into biblios (bookrecno, title, author) values (779502, 'O''REILLY指南', 'O''BRIEN')");
	}

	@Test
	public void quickListSearchThroughTheTitleIndex() throws Exception {
		String r = get("/websearch/OpenUrlSearch", "cmdACT", "list", "linkLable", "linkSearch", "xsl", "BOOK_list.xsl",
				"pageNo", "1", "filter", "title like '呼兰%'");
		assertTrue(r, r.contains("<TITLE>呼兰河传</TITLE>") && r.contains("BOOK_list.xsl"));
		// A prefix that matches no title must give the not-found message, not an empty list.
		assertTrue(get("/websearch/OpenUrlSearch", "cmdACT", "list", "linkLable", "linkSearch", "xsl", "BOOK_list.xsl",
				"pageNo", "1", "filter", "title like '无此%'").contains("查找不到记录"));
	}

	@Test
	public void aFilterWithAngleBracketsKeepsTheListWellFormed() throws Exception {
		// The "<>" in the filter must still leave one well-formed document that holds the matching
		// title.
		String r = oneDocument(get("/websearch/OpenUrlSearch", "cmdACT", "list", "linkLable", "linkSearch", "xsl", "BOOK_list.xsl",
				"pageNo", "1", "filter", "title like '呼兰%' and bookrecno<>0"));
		assertTrue(r, r.contains("<TITLE>呼兰河传</TITLE>"));
	}

	@Test
	public void aLocalSearchFilterWithAngleBracketsKeepsTheListWellFormed() throws Exception {
		String r = oneDocument(get("/websearch/DistributedSearch", "cmdACT", "localSearch", "xsl", "BOOK_list.xsl", "raws", "10",
				"pageNo", "1", "filter", "title like '呼兰%' and bookrecno<>0"));
		assertTrue(r, r.contains("<TITLE>呼兰河传</TITLE>"));
	}

	@Test
	public void openUrlGoesToTheLocalSearch() throws Exception {
		get("/websearch/OpenUrlSearch", "genre", "book", "title", "呼兰");
		// The OpenURL form answers with a redirect, not a page. Its target carries the localSearch
		// command, the list XSL and an upper(title) condition.
		assertEquals(302, status);
		assertTrue(location, location.contains("DistributedSearch?cmdACT=localSearch&xsl=BOOK_list.xsl") && location.contains("upper(title)"));
		// Only the part from /websearch/ on is requested, as get takes a path.
		String found = get(location.substring(location.indexOf("/websearch/")));
		assertTrue(found, found.contains("<TITLE>呼兰河传</TITLE>") && found.contains("BOOK_list.xsl"));
		// an apostrophe in the title or author is part of the value looked for
		for (String[] q : new String[][] { { "title", "O'REILLY" }, { "aufirst", "O'BRIEN" } }) {
			get("/websearch/OpenUrlSearch", "genre", "book", q[0], q[1]);
			found = get(location.substring(location.indexOf("/websearch/")));
			assertTrue(found, found.contains("<BOOKRECNO>779502</BOOKRECNO>"));
		}
		// Without genre the servlet asks for the media type. With genre but no title or author it
		// reports no result.
		assertTrue(get("/websearch/OpenUrlSearch", "title", "呼兰").contains("请输入请求媒体类型"));
		assertTrue(get("/websearch/OpenUrlSearch", "genre", "book").contains("no result"));
	}
}
