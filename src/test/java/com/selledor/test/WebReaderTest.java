/*
 * Tests the OPAC reader space servlet /websearch/WebReader for one seeded reader, Y01. The setup
 * gives Y01 a current loan of YR9701 due two days ago, a past loan of YR9702 in the circulation
 * log, and an unpaid fine of 1.5. Sign-in goes through the mailbox RSS feed, after which WebReader
 * answers for Y01 instead of sending the login page. Most commands answer with XML naming a
 * stylesheet, so checks look for stylesheet names and upper-case element text. Writes are checked
 * by reading the tables back.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reader's own space in the OPAC (WebReader), signed in through the RSS feed. */
public class WebReaderTest extends WebAppTest {

	@BeforeClass
	public static void data() throws Exception {
		// Each insert follows a delete of the same keys, so reruns start from the same rows; the
		// tmp_reader delete clears the card applications onlineCardApplication leaves.
		update("delete from reader where rdid in ('Y01','Y02')");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype, rdcertify, rdcfstate, rdemail) values ('Y01', '空间读者', 'secret1', '999', '1', '110101199001011234', 1, 'y01@example.org')");
		update("delete from biblios where bookrecno in (779701, 779702)");
		update("insert into biblios (bookrecno, title, author, isbn) values (779701, '借着的书', '某甲', '7-1')");
		update("insert into biblios (bookrecno, title, author, isbn) values (779702, '还过的书', '某乙', '7-2')");
		update("delete from holding where barcode in ('YR9701','YR9702')");
		update("insert into holding (recno, barcode, bookrecno, callno, curlib, curlocal, cirtype) values (holding_sq.nextval, 'YR9701', 779701, 'I1/1', '999', '999', '1')");
		update("insert into holding (recno, barcode, bookrecno, callno, curlib, curlocal, cirtype) values (holding_sq.nextval, 'YR9702', 779702, 'I1/2', '999', '999', '1')");
		update("delete from loan_work where rdid='Y01'");
		// Borrowed ten days ago and due two days ago, so the loan is overdue whenever the tests
		// run.
		update("insert into loan_work (rdid, barcode, loandate, returndate, loancount) values ('Y01', 'YR9701', sysdate-10, sysdate-2, 0)");
		update("delete from log_cir where data2='Y01'");
		// The history row that RdHLoan shows as 还过的书: the reader in data2, the barcode in data3.
		update("insert into log_cir (logtype, libcode, userid, data2, data3, regtime) values ('30002', '999', 'admin', 'Y01', 'YR9702', sysdate-30)");
		update("delete from cir_fin where rdid='Y01'");
		// paysign 0 leaves the fine unpaid, so RdCirfin lists it with the loaned book's title.
		update("insert into cir_fin (rdid, feetype, fee, regtime, barcode, paysign) values ('Y01', '102', 1.5, sysdate, 'YR9701', 0)");
		update("delete from book_commend where rdid='Y01'");
		update("delete from book_review where rdid='Y01'");
		update("delete from tmp_reader where rdcertify='440101200001010000'");
	}

	/**
	 * Unlike in the mailbox tests, the answer is not checked; a failed sign-in shows up later as
	 * the login page.
	 */
	private void signIn() throws Exception {
		get("/webemail/rss", "rdid", "Y01", "pwd", "secret1", "cmd", "listEmail");
	}

	@Test
	public void homePageShowsOverdueLoans() throws Exception {
		assertTrue(get("/websearch/WebReader", "cmdACT", "ReaderInput_new").contains("RdLogin_new.xsl"));
		signIn();
		String home = get("/websearch/WebReader", "cmdACT", "ReaderInput_new");
		assertTrue(home, home.contains("RdService.xsl") && home.contains("借着的书") && home.contains("<CHANGEPASSWD>NO</CHANGEPASSWD>"));
	}

	@Test
	public void onlineCardApplication() throws Exception {
		// With web registration off for every library the form is refused; enabling it for library
		// WR1 alone makes the form list that library.
		update("update p_libpara set iswebregister=0");
		assertTrue(get("/websearch/WebReader", "cmdACT", "readerRegister").contains("很抱歉，系统暂未开通网上办证功能！"));
		update("merge into p_libcode (libcode, name, simplename) key(libcode) values ('WR1', '网上办证分馆', '网办')");
		update("merge into p_libpara (libcode, iswebregister) key(libcode) values ('WR1', 1)");
		String page = get("/websearch/WebReader", "cmdACT", "readerRegister");
		assertTrue(page, page.contains("网上办证分馆"));
		String[] form = { "rdname", "申请人", "rdloginid", "sq01", "rdpasswd", "pw", "rdsex", "1", "rdcertify", "440101200001010000",
				"rdborndate", "2000-01-01", "rdlib", "WR1", "rdemail", "sq@example.org", "cmdACT", "readerADD_new", "randomCode", "0" };
		// code indexes the last value, randomCode; code - 2 indexes the value of cmdACT.
		int code = form.length - 1;
		// A PNG file starts with one byte followed by "PNG", so characters 1 to 3 show an image
		// came back.
		assertEquals("PNG", get("/websearch/randomCode.jsp").substring(1, 4));
		// "0" is not the code the image put in the session, so this post is refused; fetching a
		// new image then puts a fresh code there.
		assertTrue(post("/websearch/WebReader", form).contains("验证码输入错误!"));
		get("/websearch/randomCode.jsp");
		form[code] = (String) sessionAttribute("randomCode"); // the image's code: the program shows it nowhere else
		assertTrue(post("/websearch/WebReader", form).contains("读者信息注册成功。"));
		// The same form goes again under readerADD; each success adds a pending tmp_reader row
		// with rdstate 0, hence the count of 2.
		form[code - 2] = "readerADD";
		assertTrue(post("/websearch/WebReader", form).contains("读者信息注册成功。"));
		assertEquals("2", value("select count(*) from tmp_reader where rdcertify='440101200001010000' and rdname='申请人' and rdstate=0"));
		// rdcertifyFindRDID answers with the bare reader id, and with an empty body when no
		// certificate number matches.
		assertEquals("Y01", get("/websearch/WebReader", "cmdACT", "rdcertifyFindRDID", "rdcertify", "110101199001011234"));
		assertEquals("", get("/websearch/WebReader", "cmdACT", "rdcertifyFindRDID", "rdcertify", "000"));
	}

	@Test
	public void ownProfileAndLoanRights() throws Exception {
		signIn();
		String profile = get("/websearch/WebReader", "cmdACT", "listReader");
		assertTrue(profile, profile.contains("<RDNAME>空间读者</RDNAME>"));
		String r = post("/websearch/WebReader", "cmdACT", "updatereader", "RDPASSWD", "secret1", "datestr", "null", "rcsex", "1",
				"RDADDRESS", "新地址", "RDEMAIL", "y01@example.org", "RDLOGINID", "Y01");
		assertTrue(r, r.contains("修改操作成功!"));
		assertEquals("新地址", value("select rdaddress from reader where rdid='Y01'"));
		assertTrue(get("/websearch/WebReader", "cmdACT", "RdCompetsList").contains("listCIRRULE_web.xsl"));
	}

	@Test
	public void loansHistoryAndFines() throws Exception {
		signIn();
		String loans = get("/websearch/WebReader", "cmdACT", "RdLoan");
		assertTrue(loans, loans.contains("<BARCODE>YR9701</BARCODE>"));
		String history = get("/websearch/WebReader", "cmdACT", "RdHLoan");
		assertTrue(history, history.contains("<TITLE>还过的书</TITLE>") && history.contains("<RDNAME>空间读者</RDNAME>"));
		String fin = get("/websearch/WebReader", "cmdACT", "RdCirfin");
		assertTrue(fin, fin.contains("<FEE>1.5</FEE>") && fin.contains("借着的书"));
		assertTrue(get("/websearch/WebReader", "cmdACT", "RdReloan").contains("<BARCODE>YR9701</BARCODE>"));
		// Renewing a barcode with no loan answers SUCCESS 1 with a message naming the barcode.
		String renew = get("/websearch/WebReader", "cmdACT", "DoReloan", "barcode", "NOLOAN1");
		assertTrue(renew, renew.contains("<SUCCESS>1</SUCCESS>") && renew.contains("条码[NOLOAN1]无对应外借记录!"));
	}

	@Test
	public void recommendationAndItsHistory() throws Exception {
		signIn();
		// The recommendation is stored under library 999, which is Y01's library.
		assertTrue(post("/websearch/WebReader", "cmdACT", "RdCommend", "mod", "oneDML", "bookrecno", "779702").contains("荐购操作成功!"));
		assertEquals("999", value("select libcode from book_commend where rdid='Y01' and bookrecno=779702"));
		String h = get("/websearch/WebReader", "cmdACT", "RdComHistory", "showpagebib", "1", "xsl", "RdComHistory.xsl");
		assertTrue(h, h.contains("还过的书"));
	}

	@Test
	public void recommendingFromAnAcquisitionBatch() throws Exception {
		update("delete from p_batch where batchno='OPACB1'");
		update("insert into p_batch (batchno, libcode, type, sign, createdate) values ('OPACB1', '999', 3, 0, sysdate)");
		update("delete from book_vendor where recno=7790001");
		update("insert into book_vendor (recno, batchno, title, author) values (7790001, 'OPACB1', '待采图书', '某丙')");
		signIn();
		assertTrue(get("/websearch/WebReader", "cmdACT", "RdComBatch").contains("<BATCHNO>OPACB1</BATCHNO>"));
		String list = get("/websearch/WebReader", "cmdACT", "RdComBatchList", "batchno", "OPACB1", "batchlib", "999", "showpagebib", "1", "xsl", "RdComBatchList.xsl");
		assertTrue(list, list.contains("待采图书"));
		// Here bookrecno is "::" followed by a book_vendor recno, and the vendor-side history then
		// shows that record's title.
		assertTrue(post("/websearch/WebReader", "cmdACT", "RdCommend", "mod", "oneDML", "bookrecno", "::7790001").contains("荐购操作成功!"));
		String h = get("/websearch/WebReader", "cmdACT", "RdComHistory_ven", "showpagebib", "1", "xsl", "RdComHistory_ser.xsl");
		assertTrue(h, h.contains("待采图书"));
	}

	@Test
	public void recommendationListsCarryOneXmlDeclaration() throws Exception {
		signIn();
		// OPACB2 is never inserted, and sqlBIB travels as a request value; each answer goes to
		// oneDocument, the check this test is named for.
		for (String job : new String[] { "RdComBatchList", "RdComSearch", "Rdcom_ser_batch" }) {
			String r = get("/websearch/WebReader", "cmdACT", job, "batchno", "OPACB2", "batchlib", "999", "showpagebib", "1",
					"sqlBIB", "select a.bookrecno,a.title from biblios a where rownum<51", "xsl", "c.xsl");
			oneDocument(r);
		}
	}

	@Test
	public void bookReviews() throws Exception {
		signIn();
		// A new review waits with checkup 0, and its rowid then keys the update and the delete.
		String r = post("/websearch/WebReader", "cmdACT", "addBookReview", "bookrecno", "779702", "title", "好书", "rate", "5", "content", "值得一读");
		assertTrue(r, r.contains("请等待图书馆工作人员审批"));
		assertEquals("0", value("select checkup from book_review where rdid='Y01'"));
		String rowid = value("select rowid from book_review where rdid='Y01'");
		assertTrue(post("/websearch/WebReader", "cmdACT", "updateBookReview", "rowid", rowid, "title", "很好", "rate", "4", "content", "再读").contains("请等待"));
		assertEquals("很好", value("select title from book_review where rdid='Y01'"));
		post("/websearch/WebReader", "cmdACT", "deleteBookReview", "rowid", rowid);
		assertEquals("0", value("select count(*) from book_review where rdid='Y01'"));
	}

	@Test
	public void withoutReaderTheLoginPageComes() throws Exception {
		// Without a reader, RdLoan answers with the login stylesheet, while ReaderInput redirects
		// to RdLogin.xml instead.
		assertTrue(get("/websearch/WebReader", "cmdACT", "RdLoan").contains("RdLogin_new.xsl"));
		get("/websearch/WebReader", "cmdACT", "ReaderInput");
		assertEquals(302, status);
		assertTrue(location.endsWith("RdLogin.xml"));
	}
}
