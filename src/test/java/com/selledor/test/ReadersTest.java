/*
 * Drives the reader desk servlets over HTTP, then reads the database to check what was stored:
 * deposits and refunds, card renewal, reading-room registration and charts, special loans,
 * e-reading sign-on, sign-off and fees, uploads, statistics and their privilege checks, and
 * receipts. setUp inserts the shared rows once, guarded by a static flag. The @Before step then
 * signs in as rdop, so a test that switches operator need not switch back. The two payment
 * settings that tests turn on are reset in finally blocks. Rows a test adds for itself are often
 * deleted before its assertions, so a failure leaves no open session or loan behind.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * Readers: the jobs of ReaderCommon, regRead, SerLoanService, EleReadingManager(CS), EleReadingListen,
 * PictureUpload, servletUpload and readerSta, then the rules they rest on (card validity, deposits
 * and refunds, e-reading time fees).
 * Data of its own: reader types RDA and RDB, reader RD1 (card valid) and RD2 (card expired), location
 * RRL1 with a free reading-room service and a 14-day special loan service, operator rdop at RRL1
 * with the admin's role, operator rdlim who may set reader categories only, e-reading rule ERR (2.0 an hour,
 * 5 minutes free over the last hour).
 */
public class ReadersTest extends WebAppTest {

	/**
	 * Set once the shared rows exist. Being static, it outlives the per-test instances JUnit
	 * creates, so the inserts run once per run of the class.
	 */
	private static boolean ready;

	@Before
	public void signIn() throws Exception {
		// Must come before the sign-in, because operator rdop is one of the rows setUp inserts.
		setUp();
		// rdop's admin role passes the privilege checks. Its worksite RRL1 is the desk the special
		// loans belong to, and its elereadrule ERR sets the sign-on fees.
		send("GET", "/common/SSOServlet", null, "rdop");
	}

	/**
	 * synchronized so that the check and the setting of ready cannot interleave between threads.
	 */
	private static synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		// The location name Reading room is what the return refusal in the special-loan test
		// names.
		update("insert into p_local(libcode,localcode,name) values('999','RRL1','Reading room')");
		// recno 951 links rdop to the admin role on the next line.
		update("insert into p_operator(recno,libcode,loginid,passwd,name,worksite,sign,elereadrule) values(951,'999','rdop','x','readers','RRL1',1,'ERR')");
		update("insert into p_op_roles(operatorrecno,roleno) values(951,'admin')");
		// Role rdsort grants only the LoanQuery_ReadType competence. rdlim holds just this role
		// and is refused by the statistics and query checks the later tests make.
		update("insert into p_roles(roleno,libcode,rolename,competno) values('rdsort','999','reader categories','LoanQuery_ReadType')");
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(952,'999','rdlim','x','categories',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(952,'rdsort')");
		update("insert into p_rctype(readertype,libcode,descripe,sign,libsign) values('RDA','999','student',1,1)");
		update("insert into p_rctype(readertype,libcode,descripe,sign,libsign) values('RDB','999','staff',1,1)");
		// RD1's card started 10 days ago and runs 300 more, so it is valid. RD2's card ended 5
		// days ago, so it is expired.
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate)"
				+ " values('RD1','Reader One','123','RD1','999','RDA',1,sysdate-10,sysdate+300)");
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate)"
				+ " values('RD2','Reader Two','456','RD2','999','RDB',1,sysdate-400,sysdate-5)");
		// RRFREE (type 1) and RRSER (type 2) both serve RDA and RDB at RRL1 with no price or
		// deposit. RRSER's borrowdate of 14 is the loan period checked later.
		update("insert into p_serloan(ruleno,sprdtype,spdesc,libcode,liblocal,price,rdtype,spdeposit,regtype,isautoopenwhenzero)"
				+ " values('RRFREE',1,'free reading','999','RRL1',0,'RDA;RDB',0,'1',1)");
		update("insert into p_serloan(ruleno,sprdtype,spdesc,libcode,liblocal,price,rdtype,spdeposit,borrowdate,loannum,renewnum,regtype,isautoopenwhenzero)"
				+ " values('RRSER',2,'periodicals','999','RRL1',0,'RDA;RDB',0,14,3,1,'2',1)");
		update("insert into biblios(bookrecno,title,author,isbn,price) values(97001,'Weekly','Editors','1000-0001','10')");
		// Rule ERR uses 60-minute units at 2 each, with overtime 5 as the free minutes, for types
		// RDA and RDB. Every fee figure in the tests follows from these numbers.
		update("insert into p_elereadingrule(ruleno,rulename,libcode,unittime,fee,overtime,freefee,rdtypestr,maxtime,predaymaxtime,intervaltime,predaytimes)"
				+ " values('ERR','hourly','999',60,2,5,0,'RDA;RDB',240,600,0,9)");
		update("insert into p_elereadingconf(libcode,isnopaycando) values('999',1)");
		// Set last, so a failing insert leaves the flag false and the next test tries again.
		ready = true;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void depositIsTakenAndRefundedWithinTheBalance() throws Exception {
		// A deposit of 100 is taken, a refund of 300 is refused as more than the balance, and a
		// refund of 30 is paid: 100 - 30 leaves 70.
		assertTrue(fin("101", "100").contains("押金存入读者账号成功"));
		assertTrue(fin("108", "300").contains("少于要求的退还金额"));
		assertTrue(fin("108", "30").contains("押金退还成功"));
		assertEquals(70, Double.parseDouble(value("select deposit from rdaccount where rdid='RD1'")), 0.001);
		// Only the accepted deposit and refund are ledgered, two rows, and the refund is stored as
		// a negative fee, -30.
		assertEquals("2", value("select count(*) from cir_fin where rdid='RD1' and feetype in ('101','108')"));
		assertEquals(-30, Double.parseDouble(value("select fee from cir_fin where rdid='RD1' and feetype='108'")), 0.001);
	}

	private String fin(String feetype, String fee) throws Exception {
		// Every call pays for RD1 at RRL1 with paysign 1; only the fee type and amount vary.
		return post("/loan/ReaderCommon", "cmdACT", "readerUpdFIN", "rdid", "RD1", "feetype", feetype, "fee", fee, "paysign", "1",
				"orgLib", "999", "localCode", "RRL1", "barcode", "", "feememo", "desk");
	}

	@Test
	public void aDepositIsStoredForACardNumberWithAnApostrophe() throws Exception {
		// The card number is quoted with a doubled apostrophe in SQL but sent and read back raw.
		// The stored 40 and its single ledger row show the apostrophe stayed part of the value.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('O''BRIEN','Reader OBrien','1','999','RDA',1,sysdate-1,sysdate+300)");
		assertTrue(post("/loan/ReaderCommon", "cmdACT", "readerUpdFIN", "rdid", "O'BRIEN", "feetype", "101", "fee", "40", "paysign", "1",
				"orgLib", "999", "localCode", "RRL1", "barcode", "", "feememo", "desk").contains("押金存入读者账号成功"));
		assertEquals(40, Double.parseDouble(value("select deposit from rdaccount where rdid=?", "O'BRIEN")), 0.001);
		assertEquals("1", value("select count(*) from cir_fin where rdid=? and feetype='101'", "O'BRIEN"));
	}

	@Test
	public void onlyAnExpiredCardIsExtendedByTheReader() throws Exception {
		String url = "/loan/ReaderCommon?cmdACT=readerDelaySelf&rdid=";
		// An unexpired card, an unknown card and an empty card number are each refused before RD2,
		// the expired card, is extended.
		assertTrue(get(url + "RD1").contains("借阅证未过期不可以核证"));
		assertTrue(get(url + "NOSUCH").contains("系统不存在证号为[NOSUCH]的读者"));
		assertTrue(get(url).contains("请输入读者证号"));
		assertTrue(get(url + "RD2").contains("核证成功"));
		// The new end date lies about 365 days ahead; rounding absorbs the part of a day between
		// the servlet's write and this query.
		assertEquals(365, Math.round(Double.parseDouble(value("select rdenddate - sysdate from reader where rdid='RD2'"))));
		// RD2 goes back to having ended 5 days ago, as setUp made it.
		update("update reader set rdenddate=sysdate-5 where rdid='RD2'");
	}

	@Test
	public void readingRoomRegistersAReaderAndCountsItInTheChart() throws Exception {
		get("/loan/regRead", "cmdACT", "initReadLogin");
		// object=reader with an empty barcode registers the reader alone at RRL1; only rdid
		// changes between the calls.
		String reg = "/loan/regRead?cmdACT=readLogin&object=reader&isDiscRdid=1&workLibLocal=RRL1&barcode=&rdid=";
		assertTrue(get(reg + "NOSUCH").contains("[NOSUCH]读者没有找到"));
		String r = get(reg + "RD1");
		// The two indexes are equal only when the answer has at most one XML declaration.
		assertTrue(r, r.contains("读者[RD1]登记处理成功") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
		assertEquals("1", value("select count(*) from reg_read where rdid='RD1' and liblocal='RRL1'"));
		// The date range is wide enough to take in today's registration; selecttext RD1 is matched
		// on r.rdid.
		String history = get("/loan/regRead", "cmdACT", "historyList", "xsl", "h.xsl", "showpagebib", "1", "selecttype", "r.rdid",
				"selecttext", "RD1", "STARDATE", "2000-01-01", "ENDDATE", "2099-12-31");
		assertTrue(history, history.contains("<RDID>RD1</RDID>") && history.contains("<LIBLOCAL>RRL1</LIBLOCAL>"));
		// the month's single row of counts reaches the line chart
		String year = value("select to_char(sysdate,'yyyy') from dual");
		int month = Integer.parseInt(value("select to_char(sysdate,'mm') from dual"));
		org.json.JSONObject chart = new org.json.JSONObject(get("/loan/regRead", "cmdACT", "outChar", "year", year, "flag", "1"));
		// values is indexed from zero by month, so March is index 2; the expected 1 is RD1's
		// single registration this month.
		assertEquals(1, chart.getJSONArray("elements").getJSONObject(0).getJSONArray("values").getJSONObject(month - 1).getInt("value"));
	}

	@Test
	public void aBookIsRegisteredForAReaderAtTheDeskOnAnEarlierDay() throws Exception {
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RRC1','Reader Desk','1','999','RDA',1,sysdate-1,sysdate+300)");
		update("insert into holding(recno,bookrecno,barcode,orglib,curlocal) values(97011,97001,'RRCB1','999','RRL1')");
		// RRC1 already has a single-registration row dated yesterday at RRL1. Registering a book
		// today must not be taken as a repeat of it.
		update("insert into reg_readsingle(rdid,libcode,liblocal,regdate) values('RRC1','999','RRL1',sysdate-1)");
		get("/loan/regRead", "cmdACT", "initReadLogin");
		String r = get("/loan/regRead", "cmdACT", "readLogin", "object", "book", "isDiscRdid", "0", "workLibLocal", "RRL1", "rdid", "RRC1", "barcode", "RRCB1");
		// The duplicate message must be absent, as well as the success message present.
		assertTrue(r, r.contains("图书[RRCB1]登记处理成功") && !r.contains("不允许重复登记"));
		assertEquals("1", value("select count(*) from reg_read where rdid='RRC1'"));
		update("delete from reg_read where rdid='RRC1'"); // the month's chart counts RD1 alone
	}

	@Test
	public void thePieChartCountsEachMonthOfTheYear() throws Exception {
		// One row in January and one in March of the year queried. Pie values are indexed by month
		// from zero, so they land at indexes 0 and 2.
		update("insert into reg_read(rdid,libcode,regdate) values('RD1','999',date '2033-01-05')");
		update("insert into reg_read(rdid,libcode,regdate) values('RD2','999',date '2033-03-05')");
		org.json.JSONArray v = new org.json.JSONObject(get("/loan/regRead", "cmdACT", "outPieChart", "year", "2033"))
				.getJSONArray("elements").getJSONObject(0).getJSONArray("values");
		assertEquals(1, v.getJSONObject(0).getInt("value"));
		assertEquals(1, v.getJSONObject(2).getInt("value"));
	}

	@Test
	public void aToysOpeningTimeCodeIsStoredOnce() throws Exception {
		// The same request array is posted twice. The first post adds code RRT1, the second is
		// refused as already present, and one row remains.
		String[] add = { "cmdACT", "addToysOpeningTime", "timeNo", "RRT1", "sql", "insert into p_toys_opening_time(time_no,libcode) values('RRT1','999')" };
		assertTrue(post("/loan/SerLoanService", add).contains("增加记录成功"));
		assertTrue(post("/loan/SerLoanService", add).contains("数据库里已有这条规则"));
		assertEquals("1", value("select count(*) from p_toys_opening_time where time_no='RRT1'"));
	}

	@Test
	public void prepayPaysTheDebtsAndTheDeductionIsLedgered() throws Exception {
		// RD4 has 50 prepaid and an unpaid (paysign 0) fine of 3.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD4','Reader Four','1','999','RDA',1,sysdate-1,sysdate+300)");
		update("insert into rdaccount(rdid,prepay) values('RD4',50)");
		update("insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign,tranid) values('RD4','201',3,sysdate,'rdop','999',0,1)");
		// payPre settles the debt from the prepayment: 50 - 3 leaves 47, and the deduction is
		// ledgered as type 115 with fee -3.
		post("/loan/SerLoanService", "cmdACT", "payPre", "rdid", "RD4", "workSite", "RRL1", "mod", "batchXSL", "xsl", "x.xsl");
		assertEquals(47, Double.parseDouble(value("select prepay from rdaccount where rdid='RD4'")), 0.001);
		assertEquals(-3, Double.parseDouble(value("select fee from cir_fin where rdid='RD4' and feetype='115'")), 0.001);
	}

	@Test
	public void aFeeBeyondThePrepayIsPaidInPartAndTheRestOwed() throws Exception {
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD7','Reader Seven','1','999','RDA',1,sysdate-1,sysdate+300)");
		// A prepayment of 5 against a fee of 8 (totalMoney).
		update("insert into rdaccount(rdid,prepay) values('RD7',5)");
		// The flag is set only for this call; the finally block clears it even if the post fails.
		update("update p_libpara set is_insuffic_pay_of_pre=1 where libcode='999'");
		try {
			post("/loan/SerLoanService", "cmdACT", "payMONEY", "rdid", "RD7", "payF", "3", "checkACT", "2", "totalMoney", "8",
					"workSite", "RRL1", "bookrecno", "97001", "mod", "batchXSL", "xsl", "x.xsl");
		} finally {
			update("update p_libpara set is_insuffic_pay_of_pre=null where libcode='999'");
		}
		// The 8 is split into a paid row of 5, which is all of the prepayment, and an owed row of
		// 3, leaving the prepayment at 0.
		assertEquals(5, Double.parseDouble(value("select fee from cir_fin where rdid='RD7' and feetype='201' and paysign=1")), 0.001);
		assertEquals(3, Double.parseDouble(value("select fee from cir_fin where rdid='RD7' and feetype='201' and paysign=0")), 0.001);
		assertEquals(0, Double.parseDouble(value("select prepay from rdaccount where rdid='RD7'")), 0.001);
	}

	@Test
	public void eReadingControlIsSetOnlyForAKnownReader() throws Exception {
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD5','Reader Five','1','999','RDA',1,sysdate-1,sysdate+300)");
		// states=1 is stored as elereadingnocontrol=1; an unknown card is refused first.
		String url = "/loan/EleReadingManager?cmdACT=changeelereadingTime&states=1&rdid=";
		assertTrue(get(url + "NOSUCH").contains("读者证号【NOSUCH】没有找到"));
		assertTrue(get(url + "RD5").contains("设置成功"));
		assertEquals("1", value("select elereadingnocontrol from reader where rdid='RD5'"));
	}

	@Test
	public void aNewDepartmentIsStoredOnceAndReachesTheNewReaderForm() throws Exception {
		// The sql parameter carries the insert itself. RRDEP is added here and later looked for on
		// the new-reader form.
		assertTrue(post("/loan/SerLoanService", "cmdACT", "addReadType", "DEPARTMANT", "RRDEP", "logstr", "", "sql",
				"insert into departmant(departmant) values('RRDEP')").contains("增加记录成功"));
		// The department name is sent raw while the SQL doubles the apostrophe. The repeat post is
		// refused as a duplicate, leaving one row.
		String[] add = { "cmdACT", "addReadType", "DEPARTMANT", "Children's", "logstr", "", "sql", "insert into departmant(departmant) values('Children''s')" };
		assertTrue(post("/loan/SerLoanService", add).contains("增加记录成功"));
		assertTrue(post("/loan/SerLoanService", add).contains("重复了"));
		assertEquals("1", value("select count(*) from departmant where departmant=?", "Children's"));
		// preAddReader with an empty rowid must list the departments, RRDEP among them.
		String form = get("/loan/readerSta", "cmdACT", "preAddReader", "rowid", "", "mod", "batchXSL", "xsl", "p.xsl");
		assertTrue(form, form.contains("<DEPARTMANT>RRDEP</DEPARTMANT>"));
	}

	@Test
	public void specialLoanIsLentAndReturnedAtTheOperatorsDesk() throws Exception {
		// One rule insert is posted under two rule numbers. Under RRSER, which setUp created, it
		// is refused; under RRSE2 it is added.
		String rule = "insert into p_serloan(ruleno,sprdtype,spdesc,libcode,liblocal,rdtype,borrowdate) values('RRSE2',2,'volumes','999','RRL1','RDB',30)";
		assertTrue(post("/loan/SerLoanService", "cmdACT", "addSerLoanType", "RULENO", "RRSER", "sql", rule).contains("数据库里已有这条规则"));
		assertTrue(post("/loan/SerLoanService", "cmdACT", "addSerLoanType", "RULENO", "RRSE2", "sql", rule).contains("增加记录成功"));
		// RD1 is type RDA, so of RRSER (14 days, RDA and RDB) and RRSE2 (30 days, RDB only) only
		// RRSER fits, and the loan runs 14 days.
		String lend = post("/loan/SerLoanService", "cmdACT", "lendBOOK", "mod", "batchXSL", "xsl", "x.xsl", "rdid", "RD1", "workSite", "RRL1",
				"bookrecno", "97001", "title", "Weekly", "serYear", "2026", "serCount", "5", "serMemo", "", "rdLib", "999", "barcodeNo", "", "titleFlag", "");
		assertTrue(lend, lend.contains("<ISLOG>true</ISLOG>"));
		assertEquals(14, Math.round(Double.parseDouble(value("select returndate - loandate from ser_loanwork where rdid='RD1'"))));
		// The loan's rowid tells returnBOOK which row to close.
		String rowid = value("select rowid from ser_loanwork where rdid='RD1'");
		String[] ret = { "cmdACT", "returnBOOK", "bookType", "2", "mod", "batchXSL", "xsl", "x.xsl", "rdid", "RD1", "workSite", "RRL1",
				"rowid", rowid, "bookrecno", "97001", "title", "Weekly", "year", "2026", "serNo", "5", "barcode", "", "totalMoney", "0", "checkACT", "payOfBook" };
		// an operator without the desk's location is sent there
		send("GET", "/common/SSOServlet", null, "admin");
		// The refusal names the desk by its p_local name.
		assertTrue(post("/loan/SerLoanService", ret).contains("请到【Reading room】处理"));
		send("GET", "/common/SSOServlet", null, "rdop");
		// Back as rdop, whose worksite is RRL1, the same return succeeds and the loan row is gone.
		assertTrue(post("/loan/SerLoanService", ret).contains("还回成功"));
		assertEquals("0", value("select count(*) from ser_loanwork where rdid='RD1'"));
	}

	@Test
	public void aSpecialLoanIsLentAndReturnedForACardNumberWithAnApostrophe() throws Exception {
		// RD'Q is bound as a parameter, so it is stored with its apostrophe as is.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values(?,'Reader Q','1','999','RDA',1,sysdate-1,sysdate+300)", "RD'Q");
		// checkRDID must offer RRSER, the type-2 rule for RDA at RRL1, with no ERROR element.
		String check = post("/loan/SerLoanService", "cmdACT", "checkRDID", "rdid", "RD'Q", "workSite", "RRL1", "mod", "batchXSL", "xsl", "x.xsl");
		assertTrue(check, check.contains("RRSER") && !check.contains("<ERROR>"));
		String lend = post("/loan/SerLoanService", "cmdACT", "lendBOOK", "mod", "batchXSL", "xsl", "x.xsl", "rdid", "RD'Q", "workSite", "RRL1",
				"bookrecno", "97001", "title", "Weekly", "serYear", "2026", "serCount", "6", "serMemo", "", "rdLib", "999", "barcodeNo", "", "titleFlag", "");
		assertTrue(lend, lend.contains("<ISLOG>true</ISLOG>") && !lend.contains("<ERROR>"));
		String rowid = value("select rowid from ser_loanwork where rdid=?", "RD'Q");
		String ret = post("/loan/SerLoanService", "cmdACT", "returnBOOK", "bookType", "2", "mod", "batchXSL", "xsl", "x.xsl", "rdid", "RD'Q", "workSite", "RRL1",
				"rowid", rowid, "bookrecno", "97001", "title", "Weekly", "year", "2026", "serNo", "6", "barcode", "", "totalMoney", "0", "checkACT", "payOfBook");
		assertTrue(ret, ret.contains("还回成功") && !ret.contains("<ERROR>"));
		assertEquals("0", value("select count(*) from ser_loanwork where rdid=?", "RD'Q"));
	}

	@Test
	public void overdueSpecialLoansAreNoticedByMail() throws Exception {
		// With no SMTP account for the given user, the mail job stops and asks for a system
		// mailbox.
		assertTrue(get("/loan/regRead", "cmdACT", "autoMailAsk", "emailUser", "nobody@example.org").contains("请您设置系统邮箱"));
		// SmtpSink collects the messages. Its address becomes the account's server after any
		// earlier row for that user is removed.
		SmtpSink smtp = new SmtpSink();
		update("delete from smtpserver where userid='rr@example.org'");
		update("insert into smtpserver(userid,smtpserver,password,libcode) values('rr@example.org',?,'','999')", smtp.address());
		update("update reader set rdemail='rd1@example.org' where rdid='RD1'");
		// Lent 30 days ago on the 14-day rule, the issue fell due 16 days ago, giving RD1 one
		// overdue loan.
		update("insert into ser_loanwork(rdid,bookrecno,title,year,serno,loandate,returndate,ruleno,liblocal) values('RD1',97001,'Weekly','2025','3',sysdate-30,sysdate-16,'RRSER','RRL1')");
		// condition limits the job to RD1, so other overdue rows cannot raise the count.
		String r = get("/loan/regRead", "cmdACT", "autoMailAsk", "emailUser", "rr@example.org", "condition", "where c.rdid='RD1'");
		// The loan is removed before the assertions, so a failure cannot leave it behind.
		update("delete from ser_loanwork where rdid='RD1'");
		assertTrue(r, r.contains("Email发送成功数量[1]"));
		assertEquals(1, smtp.messages.size());
		assertTrue(smtp.messages.get(0).contains("rd1@example.org"));
	}

	@Test
	public void eReadingSignsOnAndOffWithTheTimeFee() throws Exception {
		assertTrue(get("/loan/EleReadingManager", "cmdACT", "login", "rdid", "NOSUCH").contains("[NOSUCH]读者没有找到"));
		assertTrue(get("/loan/EleReadingManager", "cmdACT", "login", "rdid", "RD1").contains("上机成功"));
		// Oracle date arithmetic is in days, so 150.0/1440 moves the start 150 minutes back. Under
		// ERR that is two full units plus 30 minutes. The 30 exceed the 5 free minutes, so three
		// units of 2.0 give 6.0.
		update("update p_elereading set startdate=sysdate-150.0/1440 where rdid='RD1' and states=0");
		String fin = get("/loan/EleReadingManager", "cmdACT", "getLogOutFin", "rdid", "RD1");
		assertTrue(fin, fin.contains("<LOGFEE>6.0</LOGFEE>"));
		String rowid = value("select rowid from p_elereading where rdid='RD1' and states=0");
		// Sign-off with that fee closes the session (states 1) and ledgers 6 as fee type 117.
		assertTrue(get("/loan/EleReadingManager", "cmdACT", "logout", "rdid", "RD1", "rowid", rowid, "logfee", "6.0").contains("下机成功"));
		assertEquals("1", value("select states from p_elereading where rowid=?", rowid));
		assertEquals("1", value("select count(*) from cir_fin where rdid='RD1' and feetype='117' and fee=6"));
	}

	@Test
	public void aFeeEqualToThePrepaymentIsTakenFromIt() throws Exception {
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD8','Reader Eight','1','999','RDA',1,sysdate-1,sysdate+300)");
		// The prepayment of 6 exactly equals the 150-minute fee of 6.0.
		update("insert into rdaccount(rdid,prepay) values('RD8',6)");
		// The setting holds only for this sign-on and sign-off; finally turns it back to 0.
		update("update p_elereadingconf set ispreautoaccount=1 where libcode='999'");
		try {
			get("/loan/EleReadingManager", "cmdACT", "login", "rdid", "RD8");
			update("update p_elereading set startdate=sysdate-150.0/1440 where rdid='RD8' and states=0");
			String rowid = value("select rowid from p_elereading where rdid='RD8' and states=0");
			assertTrue(get("/loan/EleReadingManager", "cmdACT", "logout", "rdid", "RD8", "rowid", rowid, "logfee", "6.0").contains("下机成功"));
		} finally {
			update("update p_elereadingconf set ispreautoaccount=0 where libcode='999'");
		}
		assertEquals(0, Double.parseDouble(value("select prepay from rdaccount where rdid='RD8'")), 0.001);
	}

	@Test
	public void allSignOffChargesAReaderWithoutAnAccount() throws Exception {
		// RD9 gets no rdaccount row, unlike RD4, RD7 and RD8.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD9','Reader Nine','1','999','RDA',1,sysdate-1,sysdate+300)");
		get("/loan/EleReadingManager", "cmdACT", "login", "rdid", "RD9");
		update("update p_elereading set startdate=sysdate-150.0/1440 where rdid='RD9' and states=0");
		// allLogOut names no reader, yet it must close RD9's session although RD9 has no account.
		String r = get("/loan/EleReadingManager", "cmdACT", "allLogOut");
		assertTrue(r, r.contains("全部下机成功"));
		assertEquals("1", value("select states from p_elereading where rdid='RD9'"));
	}

	@Test
	public void aSeatedMachineRefusesASecondReader() throws Exception {
		// Machine RRM1 exists for this test only.
		update("insert into p_machine(machineno,libcode) values('RRM1','999')");
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD6','Reader Six','1','999','RDA',1,sysdate-1,sysdate+300)");
		String url = "/loan/EleReadingManager?cmdACT=logmachine&machineno=RRM1&rdid_before=";
		assertTrue(get(url + "RD1").contains("机器登记成功"));
		String rowid = value("select rowid from p_elereading where machineno='RRM1' and states=0");
		String r = get(url + "RD6");
		// Cleanup runs before the assertions, so a failure does not leave RRM1 occupied.
		update("delete from p_elereading where machineno='RRM1'");
		assertFalse(rowid, rowid.contains("-")); // the code reads a found rowid holding "-1" as no row
		assertTrue(r, r.contains("该机器已经被其他读者上机"));
	}

	@Test
	public void aMachineNamedWithAnApostropheIsAddedAndASeatedReaderMovesToIt() throws Exception {
		// mod oneDML with column-named fields stores the machine, and the name with its apostrophe
		// must come back unchanged.
		assertTrue(post("/loan/EleReadingManager", "cmdACT", "newMachine", "mod", "oneDML", "LIBCODE", "999", "MACHINENO", "RRM7",
				"MACHINENAME", "Tom's PC").contains("新增记录操作成功"));
		assertEquals("Tom's PC", value("select machinename from p_machine where machineno='RRM7'"));
		// A session for RD7 on RRM6 is inserted directly, and chMachineNo moves it by rowid to
		// RRM7.
		update("insert into p_elereading(rdid,libcode,machineno,startdate,states) values('RD7','999','RRM6',sysdate,0)");
		String rowid = value("select rowid from p_elereading where rdid='RD7'");
		String r = get("/loan/EleReadingManager", "cmdACT", "chMachineNo", "rowid", rowid, "machineno", "RRM7");
		update("delete from p_elereading where rdid='RD7'");
		assertTrue(r, r.contains("换机操作成功"));
	}

	@Test
	public void eReadingClientSignsOnWithThePasswordDigest() throws Exception {
		String url = "/loan/EleReadingManagerCS?cmdACT=login&loginid=rdop&rdid=RD1&rdpasswd=";
		// The CS servlet answers in GB2312, so the raw bytes are decoded with that charset; a
		// wrong password digest is refused.
		assertTrue(new String(raw(url + "WRONG"), "GB2312").contains("证号或者密码错误"));
		// The client sends the uppercase hex MD5 of the reader password, here RD1's 123.
		String md5 = org.apache.commons.codec.digest.DigestUtils.md5Hex("123").toUpperCase();
		String on = new String(raw(url + md5), "GB2312");
		assertTrue(on, on.contains("<success>1</success>"));
		// A successful sign-on leaves an open session with states 0, which is deleted next.
		assertEquals("0", value("select states from p_elereading where rdid='RD1'"));
		update("delete from p_elereading where rdid='RD1'");
	}

	@Test
	public void eReadingClientFindsTheRuleForTheLastTypeOfItsList() throws Exception {
		// RD3 is type RDB, the last entry of ERR's list RDA;RDB, and its password is 789.
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RD3','Reader Three','789','999','RDB',1,sysdate-1,sysdate+300)");
		String md5 = org.apache.commons.codec.digest.DigestUtils.md5Hex("789").toUpperCase();
		String on = new String(raw("/loan/EleReadingManagerCS?cmdACT=login&loginid=rdop&rdid=RD3&rdpasswd=" + md5), "GB2312");
		update("delete from p_elereading where rdid='RD3'");
		assertTrue(on, on.contains("<success>1</success>"));
	}

	@Test
	public void eReadingRecordsAreSearchedByDateAndADeskSignOnIsNotWatched() throws Exception {
		get("/loan/EleReadingManager", "cmdACT", "login", "rdid", "RD1");
		// the C/S client's auto sign-off watches only sign-ons whose client has checked in
		assertNull(value("select testtime from p_elereading where rdid='RD1' and states=0"));
		// Both ends of the range are today's date, so today's sign-on falls inside.
		String today = value("select to_char(sysdate,'yyyy-mm-dd') from dual");
		String r = get("/loan/EleReadingManager", "cmdACT", "eleReadingSearch", "filter", "", "selecttype", "e.startdate",
				"STARDATA", today, "ENDDATA", today, "showpage", "1");
		update("delete from p_elereading where rdid='RD1'");
		assertTrue(r, r.contains("<RDID>RD1</RDID>"));
	}

	@Test
	public void eReadingRecordsAreSearchedAndExportedByANameWithAnApostrophe() throws Exception {
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('RDON','O''Neil','1','999','RDA',1,sysdate-1,sysdate+300)");
		// A finished session (states 1) for a reader whose name has an apostrophe.
		update("insert into p_elereading(rdid,libcode,machineno,startdate,enddate,states) values('RDON','999','RRM9',sysdate-1,sysdate-1,1)");
		// With selecttype r.rdname, STARDATA carries the name rather than a date. The same query
		// goes to the Excel export, and a third search selects on states 1 with an extra filter.
		String r = get("/loan/EleReadingManager", "cmdACT", "eleReadingSearch", "filter", "", "selecttype", "r.rdname", "STARDATA", "O'Neil",
				"ENDDATA", "", "showpage", "1");
		String xls = get("/loan/EleReadingManager", "cmdACT", "eleReadingExcel", "filter", "", "selecttype", "r.rdname", "STARDATA", "O'Neil", "ENDDATA", "");
		String state = get("/loan/EleReadingManager", "cmdACT", "eleReadingSearch", "filter", " and e.rdid='RDON'", "selecttype", "e.states",
				"STARDATA", "1", "ENDDATA", "", "showpage", "1");
		update("delete from p_elereading where rdid='RDON'");
		assertTrue(r, r.contains("<RDID>RDON</RDID>"));
		assertTrue(xls, xls.contains("RDON"));
		assertTrue(state, state.contains("<MACHINENO>RRM9</MACHINENO>"));
	}

	@Test
	public void aPcWithoutClientChecksIsSignedOffAutomatically() throws Exception {
		// The session started 3 minutes ago, and its client last checked in 10 minutes ago.
		update("insert into p_elereading(rdid,libcode,startdate,testtime,regman,ruleno,states) values('RD2','999',sysdate-3.0/1440,sysdate-10.0/1440,'rdop','ERR',0)");
		// EleReadingListen checks every 60 seconds (eleReadingCS.properties)
		for (int i = 0; i < 90 && "0".equals(value("select states from p_elereading where rdid='RD2'")); i++) {
			Thread.sleep(1000);
		}
		assertEquals("1", value("select states from p_elereading where rdid='RD2'"));
		update("delete from p_elereading where rdid='RD2'");
	}

	@Test
	public void readerPhotoIsCompressedAndSaved() throws Exception {
		// A 300 by 200 image written as PNG. The upload must turn it into a JPEG named after the
		// card.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		// Sent without a session.
		String r = multipart("/loan/PictureUpload", false, "photo.png", png.toByteArray(), "rdid", "RD1", "xsl", "upload.xsl", "cmdACT", "loading");
		assertTrue(r, r.contains("<ISUPLOADED>true</ISUPLOADED>"));
		// 12 is the length of <SERVERPATH>, so the substring is the path between the tags.
		File saved = new File(r.substring(r.indexOf("<SERVERPATH>") + 12, r.indexOf("</SERVERPATH>")));
		assertEquals("_RD1.JPG", saved.getName());
		// ImageIO.read returns null when it finds no reader for the bytes, so a non-null result
		// shows a decodable picture was written.
		assertNotNull(javax.imageio.ImageIO.read(saved));
		saved.delete();
	}

	@Test
	public void fileUploadRefusesServerPages() throws Exception {
		// A .jsp file is refused for its extension. The change command refuses a .png of ten zero
		// bytes for not being JPG.
		String jsp = multipart("/loan/servletUpload", true, "page.jsp", "<% %>".getBytes(), "cmdACT", "uploadFile", "xsl", "u.xsl");
		assertTrue(jsp, jsp.contains("文件格式，系统拒绝上传"));
		assertTrue(multipart("/loan/servletUpload", true, "photo.png", new byte[10], "cmdACT", "change", "rdid", "RD1", "xsl", "u.xsl")
				.contains("不是jpg格式"));
		// A plain text file is accepted; delete returning true shows it was written at the
		// reported path.
		String r = multipart("/loan/servletUpload", true, "rdnote.txt", "hello".getBytes(), "cmdACT", "uploadFile", "xsl", "u.xsl");
		assertTrue(r, r.contains("<ISUPLOADED>true</ISUPLOADED>"));
		File saved = new File(r.substring(r.indexOf("<SERVERPATH>") + 12, r.indexOf("</SERVERPATH>")));
		assertTrue(saved.delete());
	}

	@Test
	public void readerStatisticsAndWebRegistrationApproval() throws Exception {
		// sqlTYPE selects the reader types to report, and each appears as description(type).
		String rise = get("/loan/readerSta", "cmdACT", "riseSTA", "startTime0", "2025-01-01", "endTime", "2026-12-31", "rise", "3",
				"sql", " and rdlib='999'", "sqlTYPE", "select readertype,descripe from p_rctype where readertype like 'RD%'", "rdtype", "all");
		assertTrue(rise, rise.contains("student(RDA)") && rise.contains("staff(RDB)"));
		// Without the date range and the type query, the request gets the parameter error.
		assertTrue(get("/loan/readerSta", "cmdACT", "riseSTA", "rise", "1").contains("传入参数错误"));
		// fines taken, by operator with the total row (group by rollup)
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(9801,'999','lfsop','x','LFS Op',1)");
		update("insert into cir_fin(rdid,feetype,fee,paysign,paytype,regtime,regman,reglib) values('LFS1','201',2.5,1,1,sysdate,'lfsop','999')");
		String fin = get("/loan/readerSta", "cmdACT", "loanFinSta", "filter", " and f.regman='lfsop'", "mod", "oneXSL", "xsl", "f.xsl");
		// 2.5 appears twice, once in the operator's row and once in the rollup total row labelled
		// totalize.
		assertTrue(fin, fin.contains("<TOTALIZE>LFS Op</TOTALIZE>") && fin.contains("<TOTALIZE>totalize</TOTALIZE>")
				&& fin.indexOf("<ZNFEE>2.5</ZNFEE>") != fin.lastIndexOf("<ZNFEE>2.5</ZNFEE>"));

		// A pending web registration (rdstate 0) that the list must show.
		update("insert into tmp_reader(rdloginid,rdpasswd,rdname,rdlib,rdstate) values('webrd','pw','Web Reader','999',0)");
		assertTrue(get("/loan/readerSta", "cmdACT", "tmpReaderList", "mod", "oneXSL", "xsl", "t.xsl", "searchName", "", "searchValue", "",
				"showpage", "1", "orderType", "").contains("<RDLOGINID>webrd</RDLOGINID>"));
		// Cards W0001 to W9999 are numbered automatically; taking W0001 moves the range start to
		// W0002.
		update("update p_libpara set startrdid='W0001',endrdid='W9999' where libcode='999'");
		assertEquals("1|0", get("/loan/readerSta", "cmdACT", "preBeforeSave", "isAutoCreateRdid", "1", "rdLib", "999", "rdId", "W0001", "rdMail", "").trim());
		assertEquals("W0002", value("select startrdid from p_libpara where libcode='999'"));
		// the approval mail goes out through the first SMTP account
		SmtpSink smtp = new SmtpSink();
		// All SMTP accounts are removed, so the one inserted next is the only one the approval
		// mail can use.
		update("delete from smtpserver");
		update("insert into smtpserver(userid,smtpserver,password,libcode) values('lib@example.org',?,'','999')", smtp.address());
		// Without automatic numbering and with a mail address, the answer is 0|1 and one message
		// to that address reaches the sink.
		assertEquals("0|1", get("/loan/readerSta", "cmdACT", "preBeforeSave", "rdLib", "999", "rdId", "W0002", "rdMail", "web@example.org",
				"rdName", "Web Reader", "rdPasswd", "pw").trim());
		assertEquals(1, smtp.messages.size());
		assertTrue(smtp.messages.get(0).contains("web@example.org"));
	}

	@Test
	public void readerStatisticsAnswerOnlyOperatorsWithTheStatisticsPrivilege() throws Exception {
		// Each statistics action below refuses rdlim with its own message.
		send("GET", "/common/SSOServlet", null, "rdlim");
		assertTrue(post("/loan/readerSta", "cmdACT", "sortSTA", "sql", "select readertype,descripe from p_rctype", "mod", "oneXSL", "xsl", "s.xsl")
				.contains("您没有读者分类统计的权限"));
		assertTrue(post("/loan/readerSta", "cmdACT", "riseSTA", "startTime0", "2025-01-01", "endTime", "2026-12-31", "rise", "3", "sql", " and rdlib='999'",
				"sqlTYPE", "select readertype,descripe from p_rctype", "rdtype", "all").contains("您没有读者增长统计的权限"));
		for (String act : new String[] { "bookLendSTA", "readerLendSTA" }) {
			assertTrue(act, post("/loan/readerSta", "cmdACT", act, "sql", "select logtype from log_cir where rownum<1", "mod", "batchXSL", "xsl", "l.xsl")
					.contains("您没有读者(文献)借还统计的权限"));
		}
		assertTrue(post("/loan/readerSta", "cmdACT", "passFinSTA", "sql", "select feetype from cir_fin where rownum<1", "mod", "batchXSL", "xsl", "f.xsl")
				.contains("您没有进入流通财经统计页面的权限"));
	}

	@Test
	public void theSpecialLoanRankingsAnswerOnlyOperatorsWithTheStatisticsPrivilege() throws Exception {
		// The ranking queries travel in sql. As rdop, the book ranking shows Weekly.
		String books = "select bookrecno,classno,title,author,isbn,publisher,pubdate,1 as totalnum from biblios where bookrecno=97001";
		String readers = "select rdid,rdname from reader where rdid='RD1'";
		assertTrue(post("/loan/regRead", "cmdACT", "bookPLACE", "rownum", "10", "sql", books, "xsl", "b.xsl").contains("Weekly"));
		send("GET", "/common/SSOServlet", null, "rdlim");
		for (String[] step : new String[][] { { "bookPLACE", books }, { "bookPLACE_EXCEL", books }, { "reaSerPLACE", readers }, { "readerReadPLACE", readers } }) {
			String r = post("/loan/regRead", "cmdACT", step[0], "rownum", "10", "sql", step[1], "mod", "batchXSL", "xsl", "b.xsl");
			// Each of the four actions must refuse and leak neither the title nor the card number.
			assertTrue(step[0], r.contains("您没有专项借阅统计的权限") && !r.contains("Weekly") && !r.contains("RD1"));
		}
	}

	@Test
	public void theReaderLoanQueryAnswersOnlyOperatorsWithItsPrivilege() throws Exception {
		// The same query runs first as rdop and then as rdlim, who must get the refusal and no
		// BOOKQUERY element.
		String[] query = { "cmdACT", "readerQUERY", "rdid", "RD1", "sql", "select * from p_booktype", "mod", "batchXSL", "xsl", "q.xsl" };
		assertTrue(post("/loan/ReaderCommon", query).contains("<BOOKQUERY>true</BOOKQUERY>"));
		send("GET", "/common/SSOServlet", null, "rdlim");
		String r = post("/loan/ReaderCommon", query);
		assertTrue(r, r.contains("您没有读者借阅查询的权限") && !r.contains("BOOKQUERY"));
	}

	@Test
	public void aWebRegistrationIsRefusedWithAReasonThatHasAnApostrophe() throws Exception {
		update("insert into tmp_reader(rdloginid,rdpasswd,rdname,rdlib,rdstate) values('webref','pw','Web Refused','999',0)");
		String id = value("select id from tmp_reader where rdloginid='webref'");
		// The id read from tmp_reader links the check row in which the refusal stores its reason.
		update("insert into reader_check(tmp_reader_id) values(" + id + ")");
		// Refusal sets rdstate to 2 and keeps the reason with its apostrophe unchanged.
		assertTrue(post("/loan/readerSta", "cmdACT", "refuseTmpReader", "tmpid", id, "content", "the photo isn't clear").contains("拒绝审批成功"));
		assertEquals("2", value("select rdstate from tmp_reader where id=" + id));
		assertEquals("the photo isn't clear", value("select content from reader_check where tmp_reader_id=" + id));
	}

	@Test
	public void depositsOfNewCardsAreReportedByReaderAsOneXmlDocument() throws Exception {
		update("insert into cir_fin(rdid,feetype,fee,paysign,regtime,regman,reglib) values('RD2','101',40,1,sysdate,'rdop','999')");
		// The filter limits the report to RD2's deposit of 40, and the index test allows at most
		// one XML declaration.
		String r = get("/loan/readerSta", "cmdACT", "reportAddReaderFin", "filter", "f.rdid='RD2'", "xsl", "r.xsl");
		assertTrue(r, r.contains("<YJFEE>40</YJFEE>") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
	}

	@Test
	public void businessReceiptIsNumberedByTheDay() throws Exception {
		// A circulation log row of type 30101 for RD1 today gives the receipt something to list.
		update("insert into log_cir(logtype,libcode,userid,data2,regtime) values('30101','999','rdop','RD1',sysdate)");
		// Today is formatted from the JVM clock, while the server stamps the library's regdate
		// from the database. Both must name the same day.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(get("/loan/ReaderCommon", "cmdACT", "listBusinessPrint", "rdid", "RD1", "printType", "addPrint", "xsl", "x.xsl")
				.contains("<SEQNUM>YT" + today));
		assertEquals(today, value("select to_char(regdate,'yyyyMMdd') from p_libpara where libcode='999'"));
	}

	@Test
	public void feeReceiptPrintSettingsAreKept() throws Exception {
		// savePrintRows with rdid 1 and fee 1 stores the row format; changeList then sets width
		// 60% and 2 copies.
		assertTrue(get("/loan/readerSta", "cmdACT", "savePrintRows", "rdid", "1", "fee", "1").contains("保存成功"));
		post("/loan/ReaderCommon", "cmdACT", "changeList", "rdid", "RD1", "listInfo", "", "returnF", "0", "ifChange", "1",
				"printWidth", "60%", "printNum", "2", "xsl", "x.xsl");
		// Three columns are joined, so the trailing 1|1 is the finprintformatrows value as saved.
		assertEquals("60%|2|1|1", String.join("|", rows("select width,num,finprintformatrows from fin_print where libcode='999'").get(0)));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void eReadingFeeCountsStartedUnitsBeyondTheFreeMinutes() throws Exception {
		// 4 minutes: within the 5 free minutes; 60: one unit; 63: still one; 66: two units
		int[][] cases = { { 4, 0 }, { 60, 2 }, { 63, 2 }, { 66, 4 } };
		// Each case signs RD1 on, moves the start back by its minutes and asks for the sign-off
		// fee.
		for (int[] c : cases) {
			get("/loan/EleReadingManager", "cmdACT", "login", "rdid", "RD1");
			// c[0] minutes divided by 1440 gives Oracle days.
			update("update p_elereading set startdate=sysdate-" + c[0] + ".0/1440 where rdid='RD1' and states=0");
			String fin = get("/loan/EleReadingManager", "cmdACT", "getLogOutFin", "rdid", "RD1");
			// In the free case no logout is sent, so the count below expects getLogOutFin alone to
			// leave no open session.
			if (c[1] > 0) {
				assertTrue(c[0] + " minutes: " + fin, fin.contains("<LOGFEE>" + c[1] + ".0</LOGFEE>"));
				String rowid = value("select rowid from p_elereading where rdid='RD1' and states=0");
				get("/loan/EleReadingManager", "cmdACT", "logout", "rdid", "RD1", "rowid", rowid, "logfee", c[1] + ".0");
			}
			assertEquals(c[0] + " minutes", "0", value("select count(*) from p_elereading where rdid='RD1' and states=0"));
		}
		// Removes every session RD1 opened in the loop.
		update("delete from p_elereading where rdid='RD1'");
	}

	// ------------------------------------------------------------------ helpers

	private byte[] raw(String path) throws Exception {
		// A bare connection with no cookie, which returns bytes so the caller chooses the charset.
		// The CS servlet gets the operator through loginid in the URL instead.
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.getInputStream().transferTo(out);
		return out.toByteArray();
	}

	/** Posts a multipart form (fields name, value..., then the file), signed in as rdop when asked. */
	private String multipart(String path, boolean signedIn, String fileName, byte[] file, String... fields) throws Exception {
		// Stays null when not signed in, so no Cookie header is sent.
		String cookie = null;
		if (signedIn) {
			HttpURLConnection s = (HttpURLConnection) new URL(base + "/common/SSOServlet").openConnection();
			// Redirects are not followed, so the Set-Cookie header of the sign-on response itself
			// is read.
			s.setInstanceFollowRedirects(false);
			// The iv-user header names the operator to sign on as.
			s.setRequestProperty("iv-user", "rdop");
			s.getResponseCode();
			for (String set : s.getHeaderFields().get("Set-Cookie")) {
				if (set.startsWith("JSESSIONID=")) {
					// Keeps only name=value, dropping the attributes after the first semicolon.
					cookie = set.substring(0, set.indexOf(';'));
				}
			}
		}
		// nanoTime makes it unlikely that the boundary appears inside the file bytes.
		String b = "----readers" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields go in name, value pairs; the i + 1 < length test drops an unpaired last name.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		// The file part is always named file and sent as octet-stream, so the server can judge it
		// only by its file name and bytes.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// With setDoOutput the connection sends a POST carrying the body.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		OutputStream os = c.getOutputStream();
		os.write(body.toByteArray());
		os.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.getInputStream().transferTo(out);
		// The reply is decoded as UTF-8, unlike raw, whose caller picks the charset.
		return out.toString("UTF-8");
	}
}
