/*
 * Drives ExtendServlet's actions over HTTP against rows the class setup writes once for all tests.
 * Two titles are written: one with a copy received 10 days ago and 50 loan log rows this month,
 * and one with a copy received 400 days ago. So only the first title belongs in the recent-books
 * list, and it tops the borrow ranking. The recommendation table is emptied only at setup, so the
 * count of one recommendation relies on no other test in this class recommending the title.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** Recent books to recommend, recommending a title and the rankings (ExtendServlet and its JSPs). */
public class ExtendServletTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		// Each insert is preceded by a delete, so the class can rerun on the same database without
		// key clashes.
		update("delete from biblios where bookrecno in (779201, 779202)");
		update("insert into biblios (bookrecno, title, author, isbn) values (779201, '边城', '沈从文', '7-5302-0001-1')");
		update("insert into biblios (bookrecno, title, author, isbn) values (779202, '旧书', '某人', '7-5302-0002-X')");
		update("delete from holding where barcode in ('EX9201', 'EX9202')");
		update("insert into holding (recno, barcode, bookrecno, indate) values (holding_sq.nextval, 'EX9201', 779201, sysdate-10)");
		// At 400 days back this copy falls outside the recent-books list, which the list test
		// checks by the absence of its title.
		update("insert into holding (recno, barcode, bookrecno, indate) values (holding_sq.nextval, 'EX9202', 779202, sysdate-400)");
		update("delete from log_cir where data3 in ('EX9201', 'EX9202')");
		for (int i = 0; i < 50; i++) { // ahead of the loans other test classes leave this month
			update("insert into log_cir (logtype, libcode, userid, data3, regtime) values ('30001', '999', 'admin', 'EX9201', sysdate)");
		}
		update("delete from bib_titidx where bookrecno in (779201, 779202)");
		update("insert into bib_titidx (bookrecno, title) values (779201, '边城')");
		// Both index titles start with the character searched below. The total of 1 therefore
		// shows that the second title is dropped on some ground other than its title.
		update("insert into bib_titidx (bookrecno, title) values (779202, '边角')");
		update("delete from t_recommendBook");
	}

	@Test
	public void recentBooksAreListedAndPagedThroughTheStoredSql() throws Exception {
		String page = get("/websearch/ExtendServlet", "action", "recommendBookList", "queryParam", "title", "queryParamText", "边");
		assertEquals(200, status);
		assertTrue(page, page.contains("<span id=\"total\">1</span>"));
		// The list page carries its query in a hidden field. 18 is the length of the marker text,
		// so the substring starts at the field's value.
		String sql = page.substring(page.indexOf("name=\"sql\" value=\"") + 18);
		// Undoes the HTML escaping of the attribute. &amp; is replaced last so that an escaped
		// "&amp;lt;" does not become "<".
		sql = sql.substring(0, sql.indexOf('"')).replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
		String json = post("/websearch/ExtendServlet", "action", "executeSql", "sql", sql, "pageNumber", "1", "pageSize", "10");
		assertTrue(json, json.contains("\"title\":\"边城\"") && !json.contains("旧书"));
		// SQL that did not come from the list page is answered with an empty body.
		assertEquals("", post("/websearch/ExtendServlet", "action", "executeSql", "sql", "select * from p_operator", "pageNumber", "1", "pageSize", "10"));
	}

	@Test
	public void operatorRecommendsATitleOnce() throws Exception {
		String r = send("GET", "/websearch/ExtendServlet?action=doRecommendBook&bookrecno=779201", null, "admin");
		assertTrue(r, r.contains("\"success\":true"));
		// A repeated request gets the already-recommended notice instead of a second row, as the
		// count below confirms.
		assertTrue(get("/websearch/ExtendServlet", "action", "doRecommendBook", "bookrecno", "779201").contains("您已经推荐过"));
		assertEquals("1", value("select count(*) from t_recommendBook where bookrecno=779201 and loginid='admin'"));
		assertTrue(get("/websearch/ExtendServlet", "action", "viewRecommendBook").contains("<td>边城</td><td>1</td>"));
	}

	@Test
	public void withoutSignOnRecommendingIsRefused() throws Exception {
		// Both an anonymous request and a login id that matches no operator get the no-permission
		// notice.
		assertTrue(get("/websearch/ExtendServlet", "action", "doRecommendBook", "bookrecno", "779201").contains("您暂无权限访问"));
		assertTrue(send("GET", "/websearch/ExtendServlet?action=doRecommendBook&bookrecno=779201", null, "nobody").contains("您暂无权限访问"));
	}

	@Test
	public void rankingsAreCachedForTheDay() throws Exception {
		// The first call fills the day's cache at 50 loans. The loan inserted next shows up only
		// through viewMore, as 51, while the plain call keeps returning 50.
		assertTrue(get("/websearch/ExtendServlet", "action", "hotBookRanking").contains("<td>779201</td><td>边城</td><td>50</td>"));
		update("insert into log_cir (logtype, libcode, userid, data3, regtime) values ('30001', '999', 'admin', 'EX9201', sysdate)");
		assertTrue(get("/websearch/ExtendServlet", "action", "hotBookRanking").contains("<td>779201</td><td>边城</td><td>50</td>"));
		assertTrue(get("/websearch/ExtendServlet", "action", "hotBookRanking", "viewMore", "true").contains("<td>779201</td><td>边城</td><td>51</td>"));
		for (String a : new String[] { "borrowBookRanking", "perCapitaBorrowBookRanking", "inHoldRanking", "perCapitaInHoldRanking" }) {
			// The other rankings are only checked to render a table.
			assertTrue(a, get("/websearch/ExtendServlet", "action", a).contains("<table"));
		}
	}
}
