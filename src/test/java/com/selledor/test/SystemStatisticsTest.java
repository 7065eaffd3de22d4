/*
 * Drives the library system's admin, statistics and OPAC servlets over HTTP and checks both their
 * answers and the database rows they leave behind. Before every test, setUp inserts the shared
 * fixture once, guarded by the static ready flag, and the test is then signed in as sysop through
 * the SSO servlet. A test that needs another operator signs in again in its own body, and the next
 * @Before switches back to sysop. Job tests send page commands and match XML fragments or stored
 * values. Rule tests check privilege refusals, the SQL that StatisEngenderSQL builds and the chart
 * JSON from regRead, and upload builds its own multipart request and session cookie for image
 * posts.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.selledor.utils.StatisEngenderSQL;
import com.selledor.utils.StatisModel;

/**
 * System parameters, logs and statistics: the jobs of SysPara, SysLib (branch page), Config, LogQuery, StatisServlet,
 * seriesSta, OpacStaAnalyse, WebSta and DispUsers, then the rules they rest on (statistics SQL,
 * chart JSON, log tables by privilege).
 * Data of its own: operator sysop (admin's role), operator logop who may query the system log only,
 * operator sytop (admin's role at branch SYT),
 * reader types SYA and SYB with readers SY1 and SY2 and their loans in log_cir.
 */
public class SystemStatisticsTest extends WebAppTest {

	/**
	 * Static because JUnit makes a new instance for each test method, so an instance field would
	 * repeat the inserts and hit duplicate keys; it is set only after the last insert has run.
	 */
	private static boolean ready;

	@Before
	public void signIn() throws Exception {
		// The fixture must exist before signing in, because the operators signed in here are
		// inserted by setUp.
		setUp();
		// Signing in again before each test means an operator switch made inside one test never
		// carries over into the next.
		send("GET", "/common/SSOServlet", null, "sysop");
	}

	/**
	 * Synchronized together with the ready check, so a second caller returns at once and the
	 * inserts run only once per class load.
	 */
	private static synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(961,'999','sysop','x','system',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(961,'admin')");
		// The logsys role grants just the right LogQuery_logquery_system, and every refusal logop
		// meets in the rule tests rests on this single right.
		update("insert into p_roles(roleno,libcode,rolename,competno) values('logsys','999','system log','LogQuery_logquery_system')");
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(962,'999','logop','x','logs',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(962,'logsys')");
		// sytop has the admin role but sits at library SYT, so the branch tests can show an admin
		// refused outside its own library.
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(963,'SYT','sytop','x','branch',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(963,'admin')");
		update("insert into p_rctype(readertype,libcode,descripe,sign,libsign) values('SYA','999','pupil',1,1)");
		update("insert into p_rctype(readertype,libcode,descripe,sign,libsign) values('SYB','999','teacher',1,1)");
		// The readers are valid from ten days ago to three hundred days ahead, so both count as
		// current on any run day.
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate)"
				+ " values('SY1','System One','123','SY1','999','SYA',1,sysdate-10,sysdate+300)");
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate)"
				+ " values('SY2','System Two','123','SY2','999','SYB',1,sysdate-10,sysdate+300)");
		// two loans of SY1 in one visit (data1 1 for the first, 0 for the next) and one of SY2
		update("insert into log_cir(logtype,libcode,userid,data2,data1,data3,regtime) values('30001','999','sysop','SY1',1,'SYBAR',sysdate),"
				+ "('30001','999','sysop','SY1',0,'SYBAR',sysdate),('30001','999','sysop','SY2',1,'SYBAR',sysdate)");
		ready = true;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void referenceTablesAreWrittenWithThePagesSql() throws Exception {
		// A valid insert is expected to return the page's success text, while the next insert
		// names a column that does not exist and must return the failure text instead of an error
		// page.
		assertTrue(post("/admin/SysPara", "cmdACT", "newVENDOR", "mod", "oneDML", "sql",
				"insert into vendor(vendorno,name,libcode) values('SYV1','Bookseller','999')").contains("新增记录操作成功"));
		assertTrue(post("/admin/SysPara", "cmdACT", "newVENDOR", "mod", "oneDML", "sql",
				"insert into vendor(nosuch) values('x')").contains("新增记录操作失败"));
		// Listed columns come back as upper-case XML elements, so the NAME column is matched as
		// <NAME>.
		assertTrue(post("/admin/SysPara", "cmdACT", "listVENDOR", "mod", "oneXSL", "xsl", "v.xsl", "sql",
				"select a.*,rowid from vendor a where vendorno='SYV1'").contains("<NAME>Bookseller</NAME>"));
		String budget = "insert into budget(budgetno,libcode,source,amount) values('SYB1','999','city',100)";
		assertTrue(post("/admin/SysPara", "cmdACT", "newBUDGET", "mod", "oneDML", "sql", budget).contains("新增记录操作成功"));
		// The same budget insert is sent twice; the second repeats budgetno SYB1, and the page
		// must report a possible duplicate number.
		assertTrue(post("/admin/SysPara", "cmdACT", "newBUDGET", "mod", "oneDML", "sql", budget).contains("请查看预算编号是否重复"));
		// The result of this post is not asserted; the list request on the next line checks that
		// the row was written.
		post("/admin/SysPara", "cmdACT", "newPUBLISHER", "mod", "oneDML", "sql", "insert into publisher(isbn,name) values('7-SY','System press')");
		assertTrue(get("/admin/SysPara", "cmdACT", "listPUBLISHER", "mod", "oneXSL", "xsl", "p.xsl").contains("<NAME>System press</NAME>"));
		post("/admin/SysPara", "cmdACT", "newPINYIN", "mod", "oneDML", "sql", "insert into pinyin(hzcode,gbk) values('SY','sy')");
		assertTrue(get("/admin/SysPara", "cmdACT", "listPINYIN", "mod", "oneXSL", "xsl", "p.xsl").contains("<HZCODE>"));
	}

	@Test
	public void kindNumbersExpressFeesAndLocationAddresses() throws Exception {
		update("insert into kindno(libcode,marcformat,booktype,classno,kindnum) values('999','CNMARC',1,'SYK1',12)");
		// With fileType 2 the export is plain text, one tab-separated row per line, as the next
		// assertion shows for the kindno row.
		String out = get("/admin/SysPara", "cmdACT", "outKindNO", "fileType", "2", "sql", "select * from kindno where classno='SYK1'");
		assertTrue(out, out.contains("999\tCNMARC\t1\tSYK1\t12\n"));
		// The same fee form is posted twice: the first call inserts SYF1 and the second must be
		// refused because feeno SYF1 already exists.
		String[] fee = { "cmdACT", "insertPreLendParameter", "mod", "oneDML", "feeno", "SYF1", "company", "Courier", "address", "here",
				"phone", "1", "fee", "8", "libcode", "999", "libcodeNew", "999", "remark", "" };
		assertTrue(post("/admin/SysPara", fee).contains("新增记录操作成功"));
		assertTrue(post("/admin/SysPara", fee).contains("费用参数代码[SYF1]已经存在"));
		// Two addresses are joined with a semicolon in one ipaddr value, and the assertion below
		// shows they are stored exactly as sent.
		assertTrue(post("/admin/SysPara", "cmdACT", "updLocalIP", "action", "new", "mod", "oneDML", "sql",
				"insert into local_ipaddr(libcode,localcode,ipaddr) values('999','SYL','10.0.0.1;10.0.0.2')").contains("新增记录操作成功"));
		assertEquals("10.0.0.1;10.0.0.2", value("select ipaddr from local_ipaddr where localcode='SYL'"));
	}

	/**
	 * Form fields for the icon upload; ROWID "97" matches the typeno that the icon test inserts
	 * into p_booktype.
	 */
	private static final String[] ICON = { "cmdACT", "addPBOOKTYPEICON", "ROWID", "97", "sql", "", "mod", "oneDML" };

	@Test
	public void materialTypeIconOver50KbIsRefused() throws Exception {
		update("insert into p_booktype(typeno,typename) values('97','maps')");
		// 60 * 1024 = 61440 bytes is above the 50 * 1024 = 51200 limit, so the upload is refused
		// and the icon column stays null.
		assertTrue(upload(60 * 1024, ICON).contains("图片大小不能超过50KB"));
		assertNull(value("select icon from p_booktype where typeno='97'"));
		// 20 * 1024 = 20480 bytes is within the limit, and octet_length shows that every byte was
		// stored.
		assertTrue(upload(20 * 1024, ICON).contains("<CHANGEPIC>successpic</CHANGEPIC>"));
		assertEquals("20480", value("select octet_length(icon) from p_booktype where typeno='97'"));
	}

	@Test
	public void opacResourceLinkKeepsItsImageAndCoversTheirTime() throws Exception {
		// The same multipart helper serves this form as well; its file part, named icon, carries
		// the 10240-byte link image.
		String r = upload(10 * 1024, "cmdACT", "newRESOURCELINK", "mod", "oneDML", "link_name", "Maps", "sql",
				"insert into resource_link(recno,link_name,link_url,show_order) values({{recno}},'Maps','http://localhost/maps',1)");
		// Either the insert message or the echoed link name counts as success.
		assertTrue(r, r.contains("新增记录操作成功") || r.contains("<LINK_NAME>Maps</LINK_NAME>"));
		assertEquals("10240", value("select octet_length(link_image) from resource_link where link_name='Maps'"));
		// resulttime is sent along with the SQL; the check below reads the value the SQL stored in
		// sysconfig row 1.
		assertTrue(post("/admin/SysPara", "cmdACT", "updBOOKCOVER", "mod", "oneDML", "resulttime", "30", "sql",
				"update sysconfig set bookcoverconfig='30' where id=1").contains("修改记录操作成功"));
		assertEquals("30", value("select bookcoverconfig from sysconfig where id=1"));
	}

	@Test
	public void branchPageListsTheReaderTypesThatMayAddReaders() throws Exception {
		update("update p_rctype set is_can_add_reader=1, default_lib_rdtype=1 where readertype='SYA'");
		// The branch page for library 999 is addressed by the rowid of its p_libcode row, which is
		// read from the database first.
		String page = get("/admin/SysLib", "cmdACT", "editLIBCODE", "mod", "batchXSL", "xsl", "x.xsl", "ROWID",
				value("select rowid from p_libcode where libcode='999'"));
		assertTrue(page, page.contains("<DEFAULT_LIB_RDTYPE>1</DEFAULT_LIB_RDTYPE>") && !page.contains("<ERROR>"));
	}

	@Test
	public void branchParametersRefuseADateThatDoesNotExist() throws Exception {
		// Index 5 holds the LIBCODE value and the last index holds free_startdate; later steps
		// change exactly these two slots.
		String[] upd = { "cmdACT", "updLIBCODE", "mod", "oneDML", "LIBCODE", "SYT", "sql", "update p_libcode set name='t' where libcode='SYT'",
				"free_startdate", "2026-02-30" };
		// 30 February does not exist: the p_libcode update still reports success, but the
		// p_libpara part fails and no p_libpara row is written for SYT.
		assertTrue(post("/admin/SysLib", upd).contains("修改记录操作成功!分馆p_libpara参数设置失败！"));
		assertEquals("0", value("select count(*) from p_libpara where libcode='SYT'"));
		// 28 February is a real date, so the same form now also stores the branch parameters.
		upd[upd.length - 1] = "2026-02-28";
		assertTrue(post("/admin/SysLib", upd).contains("修改记录操作成功!<"));
		assertEquals("2026-02-28", value("select to_char(free_startdate,'yyyy-mm-dd') from p_libpara where libcode='SYT'"));
		// As sytop, who belongs to SYT, the update of its own branch is accepted.
		send("GET", "/common/SSOServlet", null, "sytop");
		assertTrue(post("/admin/SysLib", upd).contains("修改记录操作成功!<"));
		// The form is switched to library 999, which sytop does not belong to; the request must be
		// refused and 999's date left unchanged.
		upd[5] = "999";
		assertTrue(post("/admin/SysLib", upd).contains("您没有操作此分馆的权限"));
		assertFalse("2026-02-28".equals(value("select to_char(free_startdate,'yyyy-mm-dd') from p_libpara where libcode='999'")));
	}

	@Test
	public void aBranchOperatorsBatchQuotaChangeLeavesOtherLibrariesReaders() throws Exception {
		update("insert into reader_recommend_config(rdid,rdlib,amount) values('SY1','999',3)");
		// filter is the literal text "null"; the same request is sent first by sytop and then by
		// sysop.
		String[] batch = { "cmdACT", "batchUpdReaderCommend", "amount", "5", "filter", "null" };
		send("GET", "/common/SSOServlet", null, "sytop");
		// sytop works at SYT and SY1 belongs to 999, so RESULT 0 comes back and SY1's quota stays
		// at 3.
		assertTrue(post("/admin/SysLoan", batch).contains("<RESULT>0</RESULT>"));
		assertEquals("3", value("select amount from reader_recommend_config where rdid='SY1'"));
		send("GET", "/common/SSOServlet", null, "sysop");
		// sysop is at 999, so the same batch reaches SY1 and raises its quota from 3 to 5.
		assertTrue(post("/admin/SysLoan", batch).contains("<RESULT>1</RESULT>"));
		assertEquals("5", value("select amount from reader_recommend_config where rdid='SY1'"));
	}

	@Test
	public void deletedTagsEntriesMoveToTheReadersDefaultTag() throws Exception {
		update("insert into tags(tagid,tagname,rdid) values(9701,'maps','SY1')");
		update("insert into biblios_tags(bookrecno,rdid,tagid) values(97011,'SY1',9701)");
		get("/admin/SysPara", "cmdACT", "deleteTag", "tagid", "9701", "tagname", "maps", "rdid", "SY1", "mod", "oneXSL", "xsl", "t.xsl");
		// Deleting tag 9701 removes the tag row, yet book 97011 stays tagged: the check below
		// finds it under the reader's default tag name.
		assertEquals("0", value("select count(*) from tags where tagid=9701"));
		assertEquals("默认", value("select t.tagname from biblios_tags b, tags t where b.tagid=t.tagid and b.bookrecno=97011"));
	}

	@Test
	public void readerGuideAndBookReviewModeration() throws Exception {
		String[] nav = { "cmdACT", "addNavigator", "LIBCODE", "999", "LOCALCODE", "", "HTTPURL", "http://localhost/guide", "SIGN", "1",
				"CONTENT", "guide", "mod", "oneXSL", "xsl", "n.xsl" };
		// The first add answers with the guide's URL, and the identical second add must be refused
		// as a duplicate.
		assertTrue(post("/admin/Config", nav).contains("<HTTPURL>http://localhost/guide</HTTPURL>"));
		assertTrue(post("/admin/Config", nav).contains("不能重复添加"));

		update("insert into biblios(bookrecno,title) values(97012,'Atlas')");
		update("insert into book_review(bookrecno,rdid,title,rate,checkup,content) values(97012,'SY1','Good maps',5,0,'Clear')");
		String id = value("select id from book_review where bookrecno=97012");
		// checkup 0 lists reviews still awaiting approval; the wide date range keeps the creation
		// time from excluding them.
		String list = get("/admin/Config", "cmdACT", "bookReviewList", "checkup", "0", "STARDATE", "2000-01-01 00:00:00", "ENDDATE", "2099-01-01 00:00:00");
		assertTrue(list, list.contains("Good maps") && list.contains("Atlas"));
		// Approval with checkup 1 must show the success text and store 1 in the review row.
		assertTrue(get("/admin/Config", "cmdACT", "checkupBookReview", "id", id, "checkup", "1").contains("审批成功"));
		assertEquals("1", value("select checkup from book_review where id=?", id));
	}

	@Test
	public void bookReviewPageEchoesItsDatesAsText() throws Exception {
		update("insert into biblios(bookrecno,title) values(97013,'Globe')");
		update("insert into book_review(bookrecno,rdid,title,rate,checkup,content,createtime) values(97013,'SY2','Round',4,0,'Blue',sysdate)");
		// STARDATE carries an ampersand in place of the space, so the echoed value tests XML
		// escaping.
		String list = get("/admin/Config", "cmdACT", "bookReviewList2", "checkup", "2", "raws", "10", "pageNo", "1", "xsl", "r.xsl",
				"STARDATE", "2000-01-01&00:00:00", "ENDDATE", "2099-01-01 00:00:00");
		// The page echoes the start date under the element name STARTDATE, with & written as
		// &amp;.
		assertTrue(list, oneDocument(list).contains("<STARTDATE>2000-01-01&amp;00:00:00</STARTDATE>") && list.contains("Round"));
	}

	@Test
	public void logsAreQueriedAndCounted() throws Exception {
		get("/admin/Config", "cmdACT", "addNavigator", "LIBCODE", "999", "LOCALCODE", "SYL", "HTTPURL", "u", "SIGN", "0", "CONTENT", "c",
				"mod", "oneXSL", "xsl", "n.xsl");
		// The query expects a log_sys row of type 03101 written by sysop, which the addNavigator
		// request just above is relied on to produce.
		String q = get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "log_sys", "filter", "logtype='03101'", "showpage", "1", "xsl", "l.xsl");
		assertTrue(q, q.contains("<LOGTYPE>03101</LOGTYPE>") && q.contains("<USERID>sysop</USERID>"));
		// logsta on log_cir over all rows (filter 1=1) must still answer with a ROWSET element.
		assertTrue(get("/admin/LogQuery", "cmdACT", "logsta", "TABLE", "log_cir", "filter", "1=1", "xsl", "l.xsl").contains("<ROWSET"));
		// the circulation log, written without a time as most of the code does, is found by its time
		update("insert into log_cir(logtype,libcode,userid,data2) values('30106','999','sysop','SYLOG')");
		q = get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "log_cir", "filter", "data2='SYLOG' and regtime>sysdate-1", "showpage", "1", "xsl", "l.xsl");
		assertTrue(q, q.contains("<DATA2>SYLOG</DATA2>"));
	}

	@Test
	public void logFilterWithTwoAngleBracketsIsEchoedAsText() throws Exception {
		// The filter contains >, < and <>, each of which must come back escaped so the echoed
		// filter stays inside its element as text.
		String q = get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "log_sys", "filter", "regtime>sysdate-1 and regtime<sysdate+1 and logtype<>'x'",
				"showpage", "1", "xsl", "l.xsl");
		assertTrue(q, oneDocument(q).contains("<FILTER>regtime&gt;sysdate-1 and regtime&lt;sysdate+1 and logtype&lt;&gt;'x'</FILTER>"));
	}

	@Test
	public void weeklyDelayWithoutValidityYearCoversTheRestOfTheYear() throws Exception {
		// valYear is empty, so the delay has no validity year; the test expects dates from today
		// to the end of the current year.
		assertTrue(post("/admin/SysLoan", "cmdACT", "newDELAY", "mod", "oneDML", "LIBCODE", "999", "DELAYTYPE", "3", "DELAYDATE", "1234567",
				"valYear", "").contains("新增记录操作成功"));
		// The highest recno with this type and date is the p_delay row just created.
		String recno = value("select max(recno) from p_delay where delaytype=3 and delaydate='1234567'");
		try {
			java.time.LocalDate today = java.time.LocalDate.now();
			// Days from today to the last day of the year, counting both ends; for example on 1
			// January of a 365-day year this is 364 + 1 = 365, and on 31 December it is 0 + 1 = 1.
			long days = java.time.temporal.ChronoUnit.DAYS.between(today, today.withDayOfYear(today.lengthOfYear())) + 1;
			assertEquals(String.valueOf(days), value("select count(*) from delaydate where recno=?", recno));
		} finally {
			// The generated dates are removed before their p_delay row, so a later run starts
			// without them.
			update("delete from delaydate where recno=?", recno);
			update("delete from p_delay where recno=?", recno);
		}
	}

	@Test
	public void batchMemoMayHoldAnApostrophe() throws Exception {
		// VENDORNO SYV1 is the vendor that referenceTablesAreWrittenWithThePagesSql inserts, and
		// MEMOINFO holds two apostrophes that must be stored unchanged.
		assertTrue(post("/admin/SysBatch", "cmdACT", "newVNDBATCH", "mod", "oneDML", "batchno", "SYVB", "libCode", "999", "VENDORNO", "SYV1",
				"type", "3", "MEMOINFO", "O'Brien's list", "CREATEMAN", "sysop").contains("增加记录操作成功"));
		assertEquals("O'Brien's list", value("select memoinfo from p_batch where batchno='SYVB'"));
	}

	@Test
	public void readerAndCopyLookUpsAreOneXmlDocument() throws Exception {
		// Each pair holds a command and the name of its extra field; both commands must return
		// reader SY1's name.
		for (String[] q : new String[][] { { "queryFiled", "barcode" }, { "querySerFiled", "bookrecno" } }) {
			String r = get("/admin/LogQuery", "cmdACT", q[0], "rdid", "SY1", q[1], "1");
			assertTrue(r, oneDocument(r).contains("<RDNAME>System One</RDNAME>"));
		}
	}

	@Test
	public void configuredStatisticCountsLoansByReaderType() throws Exception {
		// Only the three SYBAR loans are counted: SY1's two give SYA a value of 2 and SY2's one
		// gives SYB a value of 1, each against library 999.
		String r = get("/admin/StatisServlet", "cmdACT", "doStatis", "statisId", "readLoanManTimesSta", "whereSQL", "log_cir.data3='SYBAR'");
		assertTrue(r, r.contains("<ROWLINE code=\"SYA\"><![CDATA[pupil]]></ROWLINE><COLLINE code=\"999\">") && r.contains("<VAL2 code=\"2\">"));
		assertTrue(r.contains("<ROWLINE code=\"SYB\"><![CDATA[teacher]]></ROWLINE>") && r.contains("<VAL2 code=\"1\">"));
		// An unknown statisId must yield the message that the statistic configuration could not be
		// read.
		assertTrue(get("/admin/StatisServlet", "cmdACT", "doStatis", "statisId", "nosuch", "whereSQL", "").contains("获取统计配置参数失败"));
	}

	@Test
	public void statisticsOfReadersFeesAndRegisteredCopies() throws Exception {
		String s = "/admin/StatisServlet";
		String r = get(s, "cmdACT", "doStatis", "statisId", "readLoanManNumberSta", "whereSQL", "log_cir.data3='SYBAR'");
		// This statistic counts readers, not loans, so SY1 with two SYBAR loans gives SYA a value
		// of 1.
		assertTrue(r, r.contains("<ROWLINE code=\"SYA\"><![CDATA[pupil]]></ROWLINE><COLLINE code=\"999\"><![CDATA[中心馆]]></COLLINE><VAL2 code=\"1\">"));
		// with the condition data1>0 (doStatis then sums the readers' data1) a reader with two loans is still one
		update("insert into log_cir(logtype,libcode,userid,data2,data1,data3,regtime) values('30001','999','sysop','SY2',1,'SYN',sysdate),"
				+ "('30001','999','sysop','SY2',1,'SYN',sysdate)");
		// SY2 has two SYN loans, each with data1 = 1; with or without data1>0 the result is one
		// reader of type SYB, not two.
		for (String where : new String[] { "log_cir.data3='SYN'", "log_cir.data3='SYN' and data1>0" }) {
			r = get(s, "cmdACT", "doStatis", "statisId", "readLoanManNumberSta", "whereSQL", where);
			assertTrue(r, r.contains("<ROWLINE code=\"SYB\"><![CDATA[teacher]]></ROWLINE><COLLINE code=\"999\"><![CDATA[中心馆]]></COLLINE><VAL2 code=\"1\">"));
		}
		// Two fees for SY1: 1.5 yesterday and 2 today.
		update("insert into cir_fin(rdid,feetype,fee,regtime) values('SY1','201',1.5,sysdate-1),('SY1','201',2,sysdate)");
		r = get(s, "cmdACT", "doStatis", "statisId", "loanFinanceSta", "whereSQL", "cir_fin.rdid='SY1'");
		// Today's row (value 2) must come before yesterday's (value 1.5).
		assertTrue(r, r.indexOf("<VAL2 code=\"2\">") > 0 && r.indexOf("<VAL2 code=\"2\">") < r.indexOf("<VAL2 code=\"1.5\">")); // the latest day first
		update("insert into biblios(bookrecno,title) values(96601,'Register')");
		update("insert into holding(recno,bookrecno,barcode,orglib) values(96601,96601,'SYH1','999')");
		// Two log_hold entries of different types name barcode SYH1, yet the day's row is expected
		// to count the copy once.
		update("insert into log_hold(logtype,data2,regtime) values('10601','SYH1',sysdate),('10602','SYH1',sysdate)");
		r = get(s, "cmdACT", "doStatis", "statisId", "assetLoginSta", "whereSQL", "holding.barcode in (select data2 from log_hold where log_hold.data2='SYH1')");
		// The row code is today's date as yyyymmdd, read from the database clock so it matches the
		// database's sysdate even if the test machine's clock differs.
		assertTrue(r, r.contains("<ROWLINE code=\"" + value("select to_char(sysdate,'yyyymmdd') from dual") + "\">") && r.contains("<VAL2 code=\"1\">"));
	}

	@Test
	public void aConditionOnAColumnBeginningWithOrIsJoinedWithAnd() throws Exception {
		update("insert into biblios(bookrecno,title) values(96602,'Register two')");
		update("insert into holding(recno,bookrecno,barcode,orglib) values(96602,96602,'SYH2','999')");
		update("insert into log_hold(logtype,data2,regtime) values('10601','SYH2',sysdate)");
		// The condition begins with orglib, a column whose name starts with the letters or; the
		// statistic must still join it with and and find copy SYH2 at library 999.
		String r = get("/admin/StatisServlet", "cmdACT", "doStatis", "statisId", "assetLoginSta", "whereSQL", "orglib='999' and holding.barcode='SYH2'");
		assertTrue(r, r.contains("<COLLINE code=\"999\">") && r.contains("<VAL2 code=\"1\">"));
	}

	@Test
	public void aStatisticTitleWithAnAmpersandIsEscaped() throws Exception {
		send("GET", "/common/SSOServlet", null, "admin"); // settings of its own operator
		String s = "/admin/StatisServlet";
		// The title contains an ampersand, and the settings give rows by reader library, columns
		// by loan library and loan times as the value.
		post(s, "cmdACT", "saveDefaultconfig", "statisid", "readLoanManTimesSta", "statistitle", "Loans & returns", "isNewSetting", "true",
				"user_setting", "<defaultconfig><rowset fieldid=\"rdlib\"/><colset fieldid=\"loanlib\"/><valset statisVal2=\"times\"/></defaultconfig>");
		try {
			String r = post(s, "cmdACT", "doStatis", "statisId", "readLoanManTimesSta", "whereSQL", "log_cir.data3='SYBAR'");
			// With rows by library, all three SYBAR loans fall into library 999, so the one value
			// is 3.
			assertTrue(r, r.contains("title=\"Loans &amp; returns\"") && r.contains("<VAL2 code=\"3\">"));
		} finally {
			// The reset runs even when the assertion fails, so tests that expect the default
			// layout are not affected.
			post(s, "cmdACT", "resetXMLConfig", "statisid", "readLoanManTimesSta");
		}
	}

	@Test
	public void operatorsOwnStatisticSettingsOverrideTheDefaultUntilReset() throws Exception {
		String s = "/admin/StatisServlet";
		// The same settings are saved as sysop's own; the save must answer with the page's text
		// for an added record.
		assertTrue(post(s, "cmdACT", "saveDefaultconfig", "statisid", "readLoanManTimesSta", "statistitle", "By library", "isNewSetting", "true",
				"user_setting", "<defaultconfig><rowset fieldid=\"rdlib\"/><colset fieldid=\"loanlib\"/><valset statisVal2=\"times\"/></defaultconfig>")
				.contains("成功添加数据"));
		String r = post(s, "cmdACT", "doStatis", "statisId", "readLoanManTimesSta", "whereSQL", "log_cir.data3='SYBAR'");
		// The saved layout replaces the default: rows are keyed by library 999 and the three SYBAR
		// loans are counted together.
		assertTrue(r, r.contains("title=\"By library\"") && r.contains("<ROWLINE code=\"999\">") && r.contains("<VAL2 code=\"3\">"));
		assertTrue(post(s, "cmdACT", "toSettingPage", "statisid", "readLoanManTimesSta").contains("title=\"By library\""));
		// After the reset the default layout is back, with rows keyed by reader type such as SYA.
		post(s, "cmdACT", "resetXMLConfig", "statisid", "readLoanManTimesSta");
		assertTrue(post(s, "cmdACT", "doStatis", "statisId", "readLoanManTimesSta", "whereSQL", "").contains("<ROWLINE code=\"SYA\">"));
	}

	@Test
	public void statisticSettingsListOnlyTheDictionariesOfTheConfiguration() throws Exception {
		String s = "/admin/StatisServlet";
		// The description SQL contains a [liblimit] block with {userlib}; with it, the answer
		// lists the code-display pair SYA-pupil.
		assertTrue(post(s, "cmdACT", "getDefaultconfig", "statisid", "readLoanManTimesSta", "describeSQL",
				"select readertype as code,descripe as display from p_rctype[liblimit] where libcode='{userlib}'[/liblimit]").contains("SYA-pupil"));
		// The same SQL without the block is expected not to list SYA-pupil.
		assertFalse(post(s, "cmdACT", "getDefaultconfig", "statisid", "readLoanManTimesSta", "describeSQL",
				"select readertype as code,descripe as display from p_rctype").contains("SYA-pupil"));
	}

	@Test
	public void serialsLogStatistics() throws Exception {
		update("insert into log_ser(logtype,libcode,userid,regtime) values('50101','999','sysop',sysdate)");
		String r = get("/series/seriesSta", "cmdACT", "logSTA", "mod", "batchXSL", "xsl", "s.xsl", "sql",
				"select logtype,count(*) as num from log_ser where userid='sysop' group by logtype");
		assertTrue(r, r.contains("<LOGTYPE>50101</LOGTYPE>") && r.contains("<NUM>1</NUM>"));
		r = get("/series/seriesSta", "cmdACT", "orderSTA", "mod", "batchXSL", "xsl", "s.xsl", "sql", "select count(*) as num from ser_order");
		// The order statistic must answer with an empty ROWSET2 element.
		assertTrue(r, r.contains("<ROWSET2/>"));
	}

	@Test
	public void opacVisitsAndPopularSearches() throws Exception {
		update("insert into visit_detail(membername,ip,area,os,browsername,visittime,visitpagetype) values('SY1','127.0.0.1','here','Linux','Firefox',sysdate,1)");
		String v = get("/admin/OpacStaAnalyse", "cmdACT", "listVisitDetail");
		assertTrue(v, v.contains("Firefox"));
		// The page-type summary is HTML, and the visit inserted above must appear as a table row
		// starting with 1.
		assertTrue(get("/admin/OpacStaAnalyse", "cmdACT", "visitPageSta").contains("<tr><td>1</td>"));
		update("insert into hot_search(search_key,search_count,search_time) values('maps',3,sysdate)");
		assertTrue(get("/admin/OpacStaAnalyse", "cmdACT", "hotSearchSta").contains("maps"));
		get("/admin/OpacStaAnalyse", "cmdACT", "hotSearchSta", "actionCmd", "delete", "searchKey", "maps");
		assertEquals("0", value("select count(*) from hot_search where search_key='maps'"));
	}

	@Test
	public void webChartDataCountsReadersByType() throws Exception {
		String r = get("/admin/WebSta", "cmdACT", "getRdInf", "mod", "batchXSL", "xsl", "w.xsl");
		// getRdInf also fills reader_sta, where type SYA holds one reader, SY1.
		assertTrue(r, r.contains("<READERTYPE>SYA</READERTYPE>"));
		assertEquals("1", value("select totalnum from reader_sta where rdtype='SYA'"));
	}

	@Test
	public void onlineUsersListsTheSignedInReader() throws Exception {
		// Before a reader signs in, the online list answers with the sign-in prompt.
		assertTrue(get("/websearch/DispUsers").contains("请先登录"));
		get("/websearch/NetPreLend", "cmdACT", "readerLOGIN", "loginID", "SY2", "passwd", "123");
		String r = get("/websearch/DispUsers");
		assertTrue(r, r.contains("<USERID>SY2</USERID>") && r.contains("<USERNAME>System Two</USERNAME>") && r.contains("<ONLINE>true</ONLINE>"));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void logTablesFollowTheOperatorsPrivileges() throws Exception {
		send("GET", "/common/SSOServlet", null, "logop");
		// logop may query the system log, so this answer is a normal list.
		assertTrue(get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "log_sys", "filter", "1=1", "showpage", "1", "xsl", "l.xsl").contains("<XMLLIST>"));
		// The circulation, cataloguing and non-log tables each bring their own refusal message,
		// because logop holds the right for the system log only.
		assertTrue(get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "log_cir", "filter", "1=1", "showpage", "1", "xsl", "l.xsl").contains("您没有流通日志查询的权限"));
		assertTrue(get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "log_acq", "filter", "1=1", "showpage", "1", "xsl", "l.xsl").contains("您没有采编日志查询的权限"));
		assertTrue(get("/admin/LogQuery", "cmdACT", "logquery", "TABLE", "p_operator", "filter", "1=1", "showpage", "1", "xsl", "l.xsl").contains("您没有日志查询的权限"));
		// Counting the system log needs a right separate from querying it, so byMoreOpe on log_sys
		// is refused even though logquery on the same table works.
		assertTrue(get("/admin/LogQuery", "cmdACT", "byMoreOpe", "TABLE", "log_sys", "xsl", "l.xsl", "sql", "select userid,count(*) as num from {{table}} group by userid")
				.contains("您没有系统日志统计的权限"));
		assertTrue(get("/admin/LogQuery", "cmdACT", "logsta", "TABLE", "log_cluster", "xsl", "l.xsl", "sql", " ]] select logtype,count(*) as num from log_cluster group by logtype")
				.contains("您没有日志统计的权限"));
	}

	@Test
	public void settingsPagesAnswerOnlyOperatorsWithTheirRight() throws Exception {
		send("GET", "/common/SSOServlet", null, "logop");
		// logop lacks the card-fee right; the count below confirms the update never ran.
		assertTrue(post("/admin/SysLoan", "cmdACT", "updateFEE", "mod", "oneDML", "sql", "update reader_fee set cardfee='77'").contains("您没有办证收费管理参数设置的权限"));
		assertEquals("0", value("select count(*) from reader_fee where cardfee='77'"));
		// Each following request asks for a different settings page and must return its own
		// refusal message.
		assertTrue(post("/admin/SysLoan", "cmdACT", "newBARSTRU", "mod", "oneDML", "sql", "insert into p_barstru(libcode) values('SYX')").contains("您没有条码结构参数设置的权限"));
		assertTrue(get("/admin/SysLoan", "cmdACT", "showRCTYPE", "mod", "oneXSL", "xsl", "x.xsl", "sql", "select a.*,rowid from p_rctype a")
				.contains("您没有读者流通类型管理的权限"));
		assertTrue(get("/admin/SysLoan", "cmdACT", "editBCTYPE", "mod", "oneXSL", "xsl", "x.xsl", "sql", "select a.*,rowid from p_bctype a")
				.contains("您没有文献流通类型管理的权限"));
		assertTrue(get("/admin/SysLoan", "cmdACT", "showDELAY", "mod", "oneXSL", "xsl", "x.xsl", "sql", "select * from p_delay")
				.contains("您没有流通延期参数管理的权限"));
		assertTrue(get("/admin/SysLoan", "cmdACT", "editLibCommend", "mod", "oneXSL", "xsl", "x.xsl", "sql", "select * from lib_recommend_config")
				.contains("您没有图书馆荐购参数设置的权限"));
		assertTrue(get("/admin/Config", "cmdACT", "bookReviewList2", "checkup", "2", "STARDATE", "2000-01-01 00:00:00", "ENDDATE", "2099-01-01 00:00:00")
				.contains("您没有输出读者书评列表的权限"));
		// The statistics servlet refuses getBarcodes without the right to run statistics, whatever
		// whereSQL says.
		assertTrue(get("/admin/StatisServlet", "cmdACT", "getBarcodes", "whereSQL", "1=1").contains("您没有执行统计的权限"));
		assertTrue(get("/catalog/DataClear", "cmdACT", "outMarcTip", "limit", "rownum<100").contains("您没有馆藏书目输出的权限"));
		assertTrue(get("/admin/SysBatch", "cmdACT", "editVNDBATCH", "mod", "batchXSL", "rid", "VND_x").contains("您没有查看书商征订目录的权限"));
		assertTrue(get("/series/seriesSta", "cmdACT", "linkNewSTA", "mod", "batchXSL", "xsl", "s.xsl", "sql", "select count(*) as num from ser_order")
				.contains("您没有期刊统计的权限"));
	}

	@Test
	public void settingPagesAnswerOnlyOperatorsWithTheirRight() throws Exception {
		String[] vendor = { "cmdACT", "showVENDOR", "mod", "oneXSL", "xsl", "v.xsl", "sql", "select vendorno,name from vendor" };
		String[] pinyin = { "cmdACT", "editPINYIN", "mod", "oneXSL", "xsl", "p.xsl", "sql", "select hzcode,gbk from pinyin" };
		String[] branch = { "cmdACT", "showLIBCODE", "mod", "oneXSL", "xsl", "l.xsl", "sql", "select a.*,rowid from p_libcode a where libcode='999'" };
		String[] local = { "cmdACT", "showLOCAL", "mod", "oneXSL", "xsl", "l.xsl", "sql", "select a.*,rowid from p_local a" };
		// As sysop every page answers without a refusal message, and the branch pages return rows.
		assertFalse(get("/admin/SysPara", vendor).contains("您没有"));
		assertFalse(get("/admin/SysPara", pinyin).contains("您没有"));
		assertTrue(get("/admin/SysLib", branch).contains("<LIBCODE>999</LIBCODE>"));
		assertTrue(get("/admin/SysLib", local).contains("<LOCALCODE>"));
		// As logop, the same four requests and an IP delete are each refused with their page's
		// message.
		send("GET", "/common/SSOServlet", null, "logop");
		assertTrue(get("/admin/SysPara", vendor).contains("您没有书商管理的权限"));
		assertTrue(get("/admin/SysPara", pinyin).contains("您没有拼音库管理的权限"));
		assertTrue(post("/admin/SysPara", "cmdACT", "updLocalIP", "action", "del", "mod", "oneDML",
				"sql", "delete from local_ipaddr").contains("您没有馆藏地IP地址管理的权限"));
		assertTrue(get("/admin/SysLib", branch).contains("您没有分馆管理的权限"));
		assertTrue(get("/admin/SysLib", local).contains("您没有馆藏管理的权限"));
	}

	@Test
	public void statisticsSqlPlacesDimensionsAndLimits() {
		StatisModel m = new StatisModel();
		// [ROW1] and [COL1] become the row and column field names in the select list, and [ROW2]
		// and [COL2] become the same names in GROUP BY.
		m.setSql_segment("SELECT [ROW1] rowline,[COL1] colline,count(*) val2 FROM reader WHERE rdcfstate=1 GROUP BY [ROW2],[COL2]");
		m.setRowName("rdtype");
		// The apostrophe in O'B must come out doubled inside the in-list.
		m.setRowValue(new String[] { "SYA", "O'B" });
		m.setRowOther(false);
		m.setColName("rdlib");
		// No column values and colOther true, so the column adds no condition of its own.
		m.setColValue(new String[0]);
		m.setColOther(true);
		String sql = new StatisEngenderSQL(m).engenderSQL("rdlib='999'");
		// Runs of whitespace are folded into single spaces, so the assertions do not depend on how
		// the generated SQL is laid out.
		sql = sql.replaceAll("\\s+", " ");
		assertTrue(sql, sql.startsWith("SELECT rdtype rowline,rdlib colline,count(*) val2 FROM reader WHERE"));
		// The row condition comes first, then the caller's rdlib='999', then the segment's own
		// rdcfstate=1, all joined with and.
		assertTrue(sql, sql.contains("WHERE rdtype in ('SYA','O''B') and rdlib='999' and rdcfstate=1 GROUP BY rdtype,rdlib"));
	}

	@Test
	public void chartJsonCarriesEachMonthsCount() throws Exception {
		// Two registrations in March 2031 at location SYL, one by each reader.
		update("insert into reg_read(rdid,libcode,liblocal,regdate,readtype) values('SY1','999','SYL',to_date('2031-03-05','yyyy-mm-dd'),'1')");
		update("insert into reg_read(rdid,libcode,liblocal,regdate,readtype) values('SY2','999','SYL',to_date('2031-03-09','yyyy-mm-dd'),'1')");
		JSONObject bar = new JSONObject(get("/loan/regRead", "cmdACT", "outChar", "year", "2031", "flag", "0"));
		JSONObject el = bar.getJSONArray("elements").getJSONObject(0);
		assertEquals("bar_stack", el.getString("type"));
		// One entry per month; index 2 is March, holding both registrations, and index 3 is April,
		// with none.
		assertEquals(12, el.getJSONArray("values").length());
		assertEquals(2, el.getJSONArray("values").getJSONArray(2).getJSONObject(0).getInt("val"));
		assertEquals(0, el.getJSONArray("values").getJSONArray(3).getJSONObject(0).getInt("val"));
		// The x-axis label at index 2 is the March label.
		assertEquals("3月份", bar.getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels").getString(2));
		// the y axis reaches twice the peak plus 40
		assertEquals(44, bar.getJSONObject("y_axis").getDouble("max"), 0.001);
	}

	// ------------------------------------------------------------------ helpers

	/** Posts a multipart form of SysPara (fields name, value...) with an image of the given size, signed in as sysop. */
	private String upload(int size, String... fields) throws Exception {
		// The session is made by hand because this helper uses its own connections; redirects are
		// not followed so that the Set-Cookie of the SSO response itself can be read.
		HttpURLConnection s = (HttpURLConnection) new URL(base + "/common/SSOServlet").openConnection();
		s.setInstanceFollowRedirects(false);
		// The iv-user header names the operator to sign in, the same value send passes for sysop.
		s.setRequestProperty("iv-user", "sysop");
		s.getResponseCode();
		String cookie = null;
		// Only the JSESSIONID cookie is kept, cut at the first semicolon so its attributes are
		// dropped; the response must carry a Set-Cookie header.
		for (String set : s.getHeaderFields().get("Set-Cookie")) {
			if (set.startsWith("JSESSIONID=")) {
				cookie = set.substring(0, set.indexOf(';'));
			}
		}
		// The boundary contains the current nanosecond clock, so it is unlikely to appear in the
		// field text.
		String b = "----system" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come in name and value pairs, so fields must have an even length; each pair
		// becomes one text part.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		// The file part is always named icon with filename icon97.gif and has no content type of
		// its own.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"icon\"; filename=\"icon97.gif\"\r\n\r\n").getBytes("UTF-8"));
		// The image is size zero bytes, so only its length matters to the server, as the
		// octet_length checks show.
		body.write(new byte[size]);
		// The closing boundary begins with CRLF to end the file part and carries the trailing --
		// that ends the form.
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/admin/SysPara").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setRequestProperty("Cookie", cookie);
		OutputStream os = c.getOutputStream();
		os.write(body.toByteArray());
		os.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getInputStream throws for an HTTP error status, so a failed upload fails the calling
		// test and never returns a page.
		c.getInputStream().transferTo(out);
		return out.toString("UTF-8");
	}
}
