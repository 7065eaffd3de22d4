/*
 * Drives the acquisitions and serials servlets end to end over HTTP and checks their replies and
 * the rows they leave in the database. Most tests first build their own data with the helpers
 * below: catalogue creates a vendor, budget, catalogue batch and open order batch; subscription
 * places a twelve-issue serial order; format creates a report layout; listOnlyOperator supplies a
 * second, low-rights session. Each test then posts jobs with a cmdACT parameter and asserts on
 * marker text or on rows read back through value and rows. Tests share one database, so each uses
 * its own suffix in codes, and any shared parameter row is removed in a finally block.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/**
 * Acquisitions and serials: batches and budget position (SysBatch), ordering from a vendor
 * catalogue (BatchOrder), acquisition bills (CatalogAcqBill), order and claim forms with their
 * Excel export (AskForm, FormSeries), serial subscriptions with their predicted issues (SerOrder),
 * recommendations (BookCommend) and the Excel save (ACQSaveReport). Each test makes its own
 * vendors, budget, batches and titles under its own names.
 */
public class AcqJobsTest extends WebAppTest {

	/**
	 * Runs before every test, so each post below is made as the admin operator unless it goes
	 * through the session returned by listOnlyOperator.
	 */
	@Before
	public void signIn() throws Exception {
		signInAdmin();
	}

	/** An ISO 2709 record (fields: tag, then "ind" + subfields as "$a..." or a control value). */
	static String marc(String... fields) {
		// The directory gets one 12-character entry per field: the 3-character tag, a 4-digit
		// length and a 5-digit start offset. For example, marc("001","q1","200","1 $a季刊") yields
		// the entries "001" "0003" "00000" and "200" "0011" "00003".
		StringBuilder dir = new StringBuilder();
		StringBuilder body = new StringBuilder();
		// Running byte offset of the next field within the data area, which is also the running
		// total of the body length.
		int pos = 0;
		// Fields are taken as tag/value pairs. A trailing tag without a value is dropped, because
		// the loop needs i + 1 to be in range.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			// "$" becomes the subfield delimiter and each field ends with the field terminator, so
			// "1 $a季刊" becomes 11 bytes: 4 ASCII bytes, two 3-byte characters and the terminator.
			String f = fields[i + 1].replace('$', '\u001f') + '\u001e';
			// Lengths are counted in UTF-8 bytes rather than chars, because the record layout
			// measures bytes and CJK titles take three bytes per character.
			int len = f.getBytes(StandardCharsets.UTF_8).length;
			dir.append(fields[i]).append(String.format("%04d%05d", len, pos));
			body.append(f);
			pos += len;
		}
		// The directory ends with its own field terminator, which is why base below counts it.
		dir.append('\u001e');
		// Base address of the data area: the 24-character leader plus the directory. dir is all
		// ASCII, so its char count equals its byte count. With two fields, base is 24 + 25 = 49.
		int base = 24 + dir.length();
		// The total length adds 1 for the record terminator. In the two-field example it is 49 +
		// 14 + 1 = 64, giving a leader that starts "00064" and carries base "00049". Both numbers
		// are padded to the 5 digits the leader format needs.
		return String.format("%05dnam0 22%05d   450 ", base + pos + 1, base) + dir + body + '\u001d';
	}

	/** Vendor, budget, vendor-catalogue batch VND_x with two titles, open order batch ORD_x. */
	void catalogue(String x) throws Exception {
		// Every code below is built from x, so two tests calling this with different suffixes
		// never collide on vendor, budget or batch keys.
		String v = "V" + x;
		post("/admin/SysPara", "cmdACT", "newVENDOR", "mod", "oneDML", "VENDORNO", v, "sql",
				"insert into vendor (vendorno,name,libcode) values ('" + v + "','书商" + x + "','999')");
		// The vendor may not exist after the SysPara post, so it is inserted directly if the count
		// is still zero. Either way the later batches have a vendor to point to.
		if (value("select count(*) from vendor where vendorno=?", v).equals("0")) {
			update("insert into vendor (vendorno,name,libcode) values (?,?,'999')", v, "书商" + x);
		}
		// Budget Bx gets an amount of 10000, which batchesAndBudgetPosition expects back as
		// AMOUNT.
		update("insert into budget (budgetno,libcode,source,amount) values (?,'999','财政',10000)", "B" + x);
		// Type 3 is used for the vendor catalogue batch VND_x and type 1 for the order batch
		// ORD_x. These are the two batch kinds the ordering tests read from and write to.
		assertTrue(post("/admin/SysBatch", "cmdACT", "newVNDBATCH", "mod", "oneDML", "batchno", "VND_" + x, "libCode",
				"999", "VENDORNO", v, "type", "3", "MEMOINFO", "目录", "CREATEMAN", "admin").contains("增加记录操作成功"));
		assertTrue(post("/admin/SysBatch", "cmdACT", "newACQBATCH", "mod", "oneDML", "batchno", "ORD_" + x, "libCode",
				"999", "VENDORNO", v, "BUDGETNO", "B" + x, "type", "1", "MEMOINFO", "订单", "loginid", "admin")
				.contains("增加记录操作成功"));
		// The batchno value is sent already wrapped in quotes, and sign 1 with "0to1" switches the
		// batch on. addOrder later refuses batches that are not switched on.
		assertTrue(post("/admin/SysBatch", "cmdACT", "updACQSIGN", "mod", "oneDML", "batchno", "'ORD_" + x + "'", "sign",
				"1", "logDATA3", "0to1").contains("操作成功"));
		assertTrue(post("/admin/SysBatch", "cmdACT", "updVNDSIGN", "mod", "oneDML", "batchno", "'VND_" + x + "'", "sign",
				"1", "logDATA3", "0to1").contains("操作成功"));
		// Each row holds a title, a catalogue price with a currency prefix, and the copy count
		// that goes into field 960$a. orderTitlesSinglyAndInBatch depends on these copy counts
		// being 3 and 2.
		String[][] t = { { "数据库原理", "CNY35.00", "3" }, { "操作系统", "CNY48.50", "2" } };
		for (int i = 0; i < t.length; i++) {
			// The MARC record carries the price in 010$d and the copy count in 960$a. The price
			// column gets the price with its first three characters ("CNY") removed, so "35.00"
			// and "48.50" are stored.
			update("insert into book_vendor (recno,vendorno,batchno,marccontent,marcformat,booktype,title,price) values "
					+ "(book_vendor_sq.nextval,?,?,?,'CNMARC',1,?,?)", v, "VND_" + x,
					marc("001", x + i, "010", "  $a978-7-111-0000" + i + "$d" + t[i][1], "200", "1 $a" + t[i][0] + "$f作者",
							"960", "  $a" + t[i][2]), t[i][0], t[i][1].substring(3));
		}
	}

	/**
	 * Returns the recnos of the first and second catalogue titles of VND_x, found as the minimum
	 * and maximum. This relies on catalogue having inserted exactly two rows for that batch.
	 */
	String[] recnos(String x) throws Exception {
		return new String[] { value("select min(recno) from book_vendor where batchno=?", "VND_" + x),
				value("select max(recno) from book_vendor where batchno=?", "VND_" + x) };
	}

	@Test
	public void batchesAndBudgetPosition() throws Exception {
		catalogue("sb");
		// A type 2 acceptance batch is added so that listCHKBATCH has a batch of its own to list
		// next to the order batch.
		assertTrue(post("/admin/SysBatch", "cmdACT", "newCHKBATCH", "mod", "oneDML", "batchno", "CHK_sb", "libCode", "999",
				"VENDORNO", "Vsb", "BUDGETNO", "Bsb", "type", "2", "MEMOINFO", "验收", "loginid", "admin").contains("增加记录操作成功"));
		String list = post("/admin/SysBatch", "cmdACT", "listACQBATCH", "mod", "batchXML", "orderCol", "batchno");
		assertTrue(list, list.contains("<BATCHNO>ORD_sb</BATCHNO>"));
		assertTrue(post("/admin/SysBatch", "cmdACT", "listCHKBATCH", "mod", "batchXML", "orderCol", "batchno")
				.contains("<BATCHNO>CHK_sb</BATCHNO>"));
		// One order line of 4 copies at 12.5 is added, so the budget view of ORD_sb must report a
		// TOTAL of 4 × 12.5 = 50.00.
		update("insert into book_order (recno,bookrecno,batchno,budgetno,price,copies) values (book_order_sq.nextval,null,'ORD_sb','Bsb',12.5,4)");
		String b = post("/admin/SysBatch", "cmdACT", "LookBudget", "mod", "batchXML", "acqBATCH", "ORD_sb");
		assertTrue(b, b.contains("50.00</TOTAL>") && b.contains("10000.00</AMOUNT>"));
		// An unknown batch makes the job fail with its parameter-lookup message instead of showing
		// an empty budget.
		assertTrue(post("/admin/SysBatch", "cmdACT", "LookBudget", "mod", "batchXML", "acqBATCH", "NONE")
				.contains("系统取参数失败"));
	}

	@Test
	public void orderTitlesSinglyAndInBatch() throws Exception {
		catalogue("bo");
		String[] r = recnos("bo");
		// The operator's next order number is set to AB0099 so that the numbers used by the orders
		// below are known in advance.
		update("update p_operator set bookorderno='AB0099' where loginid='admin'");
		assertTrue(post("/order/BatchOrder", "cmdACT", "showVNDBATCH", "xsl", "a.xsl").contains("<BATCHNO>VND_bo</BATCHNO>"));
		// Splitting on the XML declaration and subtracting one counts the declarations in the
		// reply. Exactly one means the page is a single document.
		assertEquals(1, post("/order/BatchOrder", "cmdACT", "chooseSETTING", "xsl", "a.xsl").split("<\\?xml ").length - 1);
		String l = post("/order/BatchOrder", "cmdACT", "listBATCHMARC", "batchno", "VND_bo", "xsl", "a.xsl");
		assertTrue(l, l.contains("<title>数据库原理</title>") && l.contains("<ORDERNO>AB0099</ORDERNO>"));
		assertTrue(post("/order/BatchOrder", "cmdACT", "adminBATCHMARC", "batchno", "VND_bo", "marcno", "2", "xsl", "a.xsl")
				.contains("<TOTAL>2</TOTAL>"));
		// Both listing jobs must echo the filter back. The "<" is escaped as &lt;, while the ">"
		// is expected unescaped.
		for (String job : new String[] { "adminBATCHMARC", "listBATCHMARC" }) {
			String f = post("/order/BatchOrder", "cmdACT", job, "batchno", "VND_bo", "marcno", "1", "xsl", "a.xsl", "filter",
					" and recno<99999999 and recno>0");
			assertTrue(f, oneDocument(f).contains("<FILTER> and recno&lt;99999999 and recno>0</FILTER>"));
		}

		// liblocal pairs copy counts with locations, and these add up to the 5 copies ordered.
		String one = post("/order/BatchOrder", "cmdACT", "addOrder", "recno", r[0], "batchno", "ORD_bo", "copies", "5",
				"liblocal", "3:x:L1;2:x:L2");
		assertTrue(one, one.contains("<SUCCESS>1</SUCCESS>"));
		// The single order takes its price from 010$d (35), the operator's current number AB0099,
		// the liblocal as posted, and the vendor and budget of the batch.
		assertEquals("5|35|AB0099|3:x:L1;2:x:L2|Vbo|Bbo", String.join("|", rows(
				"select copies,cast(price as int),orderno,liblocal,vendorno,budgetno from book_order where batchno='ORD_bo'").get(0)));

		// No copies are given here; marcfield 960$a makes each title's copy count come from that
		// subfield, which is 3 and 2.
		String two = post("/order/BatchOrder", "cmdACT", "addOrder", "recno", r[0], "recno", r[1], "batchno", "ORD_bo",
				"marcfield", "960$a");
		assertTrue(two, two.contains("<SUCCESS>2</SUCCESS>"));
		// After three orders the total is 5 + 3 + 2 = 10 copies over 3 rows. There are also 3
		// distinct bookrecnos, even though r[0] was ordered twice. The spaces that the
		// concatenation puts in are stripped before comparing.
		assertEquals("10|3|3", value("select sum(copies)||'|'||count(*)||'|'||count(distinct bookrecno) from book_order where batchno='ORD_bo'")
				.replace(" ", ""));
		// Three orders used AB0099, AB0100 and AB0101, so the stored next number is AB0102.
		assertEquals("AB0102", value("select bookorderno from p_operator where loginid='admin'"));
		assertTrue(post("/order/BatchOrder", "cmdACT", "adminACQBATCHBOOK", "batchno", "ORD_bo", "xsl", "a.xsl")
				.contains("<TITLE>操作系统</TITLE>"));

		// Without any recno the job refuses with its prompt to choose a batch and titles.
		assertTrue(post("/order/BatchOrder", "cmdACT", "addOrder", "batchno", "ORD_bo").contains("请选择预订批次和征订书目"));
		// A catalogue batch used as the order batch is refused, because it is not an enabled order
		// batch.
		assertTrue(post("/order/BatchOrder", "cmdACT", "addOrder", "recno", r[0], "batchno", "VND_bo").contains("不存在或未启用"));
	}

	@Test
	public void acquisitionBills() throws Exception {
		// The array ends with the key "billno", so concat appends only the bill number that each
		// post needs.
		String[] f = { "mod", "oneDML", "billtype", "1", "billdate", "2026-12-01", "currency", "CNY", "bookmoney", "307",
				"acqmoney", "300", "money", "300", "kinds", "2", "copies", "8", "operator", "admin", "payway", "cash",
				"batchno", "ORD_ab", "abillno", "A1", "regdate", "2026-12-02", "vendorno", "Vab", "libcode", "999",
				"checkman", "admin", "cmdACT", "addnew", "billno" };
		assertTrue(post("/order/CatalogAcqBill", concat(f, "FP-1")).contains("新增成功"));
		assertTrue(post("/order/CatalogAcqBill", concat(f, "FP-2")).contains("新增成功"));
		String[] bad = concat(f, "FP-3");
		// Index 5 is the value of billdate. Non-date text there must make the insert fail.
		bad[5] = "明天";
		assertTrue(post("/order/CatalogAcqBill", bad).contains("新增失败"));
		String list = post("/order/CatalogAcqBill", "cmdACT", "search", "mod", "batchXML", "billtype", "1");
		assertTrue(list, list.contains("<BILLNO>FP-1</BILLNO>") && list.contains("<BILLNO>FP-2</BILLNO>"));
		// The Excel reply is checked only for the bracketed bill number FP-2.
		String xls = new String(post("/order/CatalogAcqBill", "cmdACT", "outExcel").getBytes(StandardCharsets.UTF_8));
		assertTrue(xls.contains("[FP-2]"));
		String id = value("select recno from acq_bill where billno='FP-2'");
		// Bills are deleted by their recno, which is looked up from the bill number.
		assertTrue(post("/order/CatalogAcqBill", "cmdACT", "delete", "mod", "oneDML", "id", id).contains("成功"));
		assertEquals("0", value("select count(*) from acq_bill where billno='FP-2'"));
	}

	static String[] concat(String[] a, String last) {
		// Copies into an array one slot longer, leaving the new last slot for last. The input
		// array is not changed, so f can be reused for each bill.
		String[] r = java.util.Arrays.copyOf(a, a.length + 1);
		r[a.length] = last;
		return r;
	}

	/** A report format with the given columns (table, column, description). */
	static String format(String name, String... cols) throws Exception {
		// The next id is taken as the highest existing id plus one, starting from 1 on an empty
		// table. Two parallel callers could get the same id.
		String id = value("select coalesce(max(id),0)+1 from p_report_config");
		// config_id is set to orderForm for every layout, whether it is used for book orders,
		// claims or serials.
		update("insert into p_report_config (id,libcode,config_id,report_code,report_name) values (?,'999','orderForm',?,?)", id, name, name);
		// Columns come in triples of table, column and heading. An incomplete trailing triple is
		// ignored, and calling with no columns gives a layout with no columns at all.
		for (int i = 0; i + 2 < cols.length; i += 3) {
			// show_order is the triple's start index (0, 3, 6, …), so columns keep the order they
			// were given in.
			update("insert into p_report_column (id,report_id,table_name,column_name,column_desc,column_type,show_order) values "
					+ "((select coalesce(max(id),0)+1 from p_report_column),?,?,?,?,'VARCHAR2',?)", id, cols[i], cols[i + 1], cols[i + 2], i);
		}
		// Returns the report id as text. The AskForm and FormSeries jobs receive it as formatFile
		// or xlsFormatFile.
		return id;
	}

	@Test
	public void orderFormAndItsExcel() throws Exception {
		catalogue("af");
		String[] r = recnos("af");
		// Both titles are ordered with 2 copies each, so the form has one row per title.
		post("/order/BatchOrder", "cmdACT", "addOrder", "recno", r[0], "recno", r[1], "batchno", "ORD_af", "copies", "2");
		String fmt = format("订购单af", "biblios", "title", "题名", "book_order", "copies", "册数", "book_order", "price", "单价");
		// #row# is left in the query for the report job to fill with the layout's columns. Without
		// it the query would not match the layout.
		String sql = "select #row# from biblios, book_order where biblios.bookrecno=book_order.bookrecno and book_order.batchno='ORD_af'";
		String page = post("/order/AskForm", "cmdACT", "OrderPrint", "formatFile", fmt, "sql", sql);
		assertTrue(page, page.contains("订购单af") && page.contains("<td>操作系统</td>") && page.contains("<td>48.5"));
		// The reply is turned back into bytes with ISO-8859-1, which maps each char to one byte,
		// so its length is measured as raw bytes.
		byte[] xls = post("/order/AskForm", "cmdACT", "orderExcel", "xlsFormatFile", fmt, "title", "订购单", "sessionSQL", sql)
				.getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(xls.length > 512);
		assertTrue(post("/order/AskForm", "cmdACT", "OrderPrint", "formatFile", "", "sql", sql).contains("请先选择报表格式"));
		// A layout with no columns must give the "no columns added" message instead of an empty
		// table.
		String fmt2 = format("空格式af");
		assertTrue(post("/order/AskForm", "cmdACT", "OrderPrint", "formatFile", fmt2, "sql", sql).contains("未添加要显示的列"));
	}

	@Test
	public void formsOfTheOlderPagesAreWellFormed() throws Exception {
		for (String job : new String[] { "OrderPrintByOld", "OrderCancelPrint", "BatchCheckPrint", "FormAskByOld", "checkInHolding",
				"FormAsk_CommendSearch", "batchChangeList" }) {
			String page = post("/order/AskForm", "cmdACT", job, "batchno", "PF", "rownum", "10", "xsl", "f.xsl", "sql",
					"select libcode from p_libcode where libcode='999'");
			assertTrue(job, page.contains("<BATCHNO>PF</BATCHNO>"));
			// Parsing with the JDK DOM parser throws on any page that is not well-formed XML, so
			// the loop fails on the first bad job.
			javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(page)));
		}
	}

	@Test
	public void duplicateBarcodeListNeedsTheAcceptanceCheckRight() throws Exception {
		String[] p = { "cmdACT", "checkInHolding", "batchno", "PF", "rownum", "10", "xsl", "f.xsl", "sql", "select libcode from p_libcode where libcode='999'" };
		// The list-only operator lacks the acceptance-check right and is refused. The same request
		// as admin returns the query's row.
		assertTrue(listOnlyOperator().post("/order/AskForm", p).contains("您没有进入验收结果检查的权限"));
		assertTrue(post("/order/AskForm", p).contains("<LIBCODE>999</LIBCODE>"));
	}

	@Test
	public void checkFormOfABatchNamedWithApostrophe() throws Exception {
		// The batch name contains an apostrophe, doubled inside the SQL literals. The post sends
		// it raw, and the page must still find the checked title.
		update("insert into p_batch (batchno,type,libcode) values ('CHK''ap',2,'999')");
		update("insert into biblios (bookrecno,title) values (99201,'验收书')");
		update("insert into book_check (recno,bookrecno,batchno,copies,singleprice) values (book_check_sq.nextval,99201,'CHK''ap',1,10)");
		String page = post("/order/AskForm", "cmdACT", "BatchCheckPrint", "batchno", "CHK'ap", "rownum", "10", "xsl", "f.xsl");
		assertTrue(page, page.contains("<TITLE>验收书</TITLE>"));
	}

	@Test
	public void claimFormOfMissingCopies() throws Exception {
		catalogue("cf");
		String[] r = recnos("cf");
		// Two titles are ordered with 5 copies each. Only the first order then gets a check of 2
		// copies, so 3 are missing on one title and all 5 on the other.
		post("/order/BatchOrder", "cmdACT", "addOrder", "recno", r[0], "recno", r[1], "batchno", "ORD_cf", "copies", "5");
		String first = value("select min(recno) from book_order where batchno='ORD_cf'");
		update("insert into book_check (recno,orderrecno,bookrecno,batchno,copies) select book_check_sq.nextval,recno,bookrecno,'CHK_cf',2 from book_order where recno=?", first);
		String fmt = format("催缺单cf", "biblios", "title", "题名", "book_check", "misscopies", "缺册数");
		// The first query covers orders that were partly checked in: grouped per title, with
		// ordered copies above the copies checked.
		String partly = "select #row# from biblios, book_order, book_check where biblios.bookrecno=book_order.bookrecno and "
				+ "book_check.orderrecno=book_order.recno and book_order.batchno='ORD_cf' group by biblios.title,book_order.copies "
				+ "having book_order.copies>sum(book_check.copies)";
		// The second query covers orders that have no check at all.
		String none = "select #row# from biblios, book_order where biblios.bookrecno=book_order.bookrecno and book_order.batchno='ORD_cf'"
				+ " and book_order.recno not in (select orderrecno from book_check where orderrecno is not null)";
		// The two queries are sent joined by "]]". The page must list both parts: 3 and 5 missing,
		// and 2 rows in total.
		String page = post("/order/AskForm", "cmdACT", "FormAsk", "batchno", "ORD_cf", "rownum", "100", "formatFile", fmt,
				"sql", partly + "]]" + none);
		assertTrue(page, page.contains("<td>3</td>") && page.contains("<td>5</td>") && page.contains("共 2 条"));
	}

	@Test
	public void serialSubscriptionWithItsIssues() throws Exception {
		update("insert into vendor (vendorno,name,libcode) values ('Vso','邮局','999')");
		// The cycle has 12 issues a year, so the order below must predict 12 issues.
		update("insert into p_cycle (cyclecode,cyclenum,descripe,serchecksign) values ('Mso',12,'月刊so',0)");
		assertTrue(post("/series/SerOrder", "cmdACT", "newVNDBATCH", "mod", "oneDML", "batchno", "SER_so", "libCode", "999",
				"VENDORNO", "Vso", "BUDGETNO", "", "type", "1", "MEMOINFO", "期刊征订", "CREATEMAN", "admin").contains("成功"));
		update("insert into ser_vendor (recno,vendorno,ordyear,batchno,marccontent,marcformat,booktype,title,issn) values "
				+ "(ser_vendor_sq.nextval,'Vso','2026','SER_so',?,'CNMARC',1,'图书馆杂志','1234-5678')",
				marc("001", "so1", "011", "  $a1234-5678$dCNY20.00", "200", "1 $a图书馆杂志"));
		String recno = value("select recno from ser_vendor where batchno='SER_so'");
		assertTrue(post("/series/SerOrder", "cmdACT", "showSingleOrder", "recno", recno, "batchno", "SER_so", "xsl", "a.xsl")
				.contains("<TITLE>图书馆杂志</TITLE>"));
		// {{orderrecno}}, {{ordertype}} and {{bookrecno}} are left as placeholders for the job to
		// fill; every other value is fixed in the statement.
		String sql = "insert into ser_order (orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,orderno,batchno,currency,"
				+ "curprice,singleprice,wholeprice,cyclecode,seriesnum,copies,local,orderman,ordertime) values ({{orderrecno}},"
				+ "{{ordertype}},{{bookrecno}},'999','2026','Vso','SO-1','SER_so','CNY',20,20,240,'Mso',12,2,'L1','admin',sysdate)";
		String[] p = { "cmdACT", "addOrder", "recno", recno, "ordyear", "2026", "ORDYEAR", "2026", "CYCLECODE", "Mso",
				"SERIESNUM", "12", "COPIES", "2", "CURRENCY", "CNY", "CURPRICE", "20", "SINGLEPRICE", "20", "VENDORNO", "Vso",
				"ORDERNO", "SO-1", "BATCHNO", "SER_so", "LOCAL", "2:x:L1", "sql", sql };
		assertTrue(post("/series/SerOrder", p).contains("订购操作成功"));
		String bookrecno = value("select bookrecno from ser_order where batchno='SER_so'");
		// The assertions on this and the next three lines expect 12 predicted issues, each with
		// its own due date, spread from the first to the last month of the order year.
		assertEquals("12", value("select count(*) from ser_check where bookrecno=?", bookrecno));
		assertEquals("12", value("select count(distinct intenddate) from ser_check where bookrecno=?", bookrecno));
		assertEquals("2026-01", value("select to_char(min(intenddate),'YYYY-MM') from ser_check where bookrecno=?", bookrecno));
		assertEquals("2026-12", value("select to_char(max(intenddate),'YYYY-MM') from ser_check where bookrecno=?", bookrecno));
		// Index 5 is the ordyear value. A non-numeric year must make the order fail.
		p[5] = "x";
		assertTrue(post("/series/SerOrder", p).contains("订购操作失败"));
	}

	/** A subscription of 12 monthly issues, 2 copies each, in serial batch SER_x; its bookrecno. */
	String subscription(String x) throws Exception {
		update("insert into vendor (vendorno,name,libcode) values (?,'邮局','999')", "V" + x);
		update("insert into p_cycle (cyclecode,cyclenum,descripe,serchecksign) values (?,12,?,0)", "M" + x, "月刊" + x);
		assertTrue(post("/series/SerOrder", "cmdACT", "newVNDBATCH", "mod", "oneDML", "batchno", "SER_" + x, "libCode", "999",
				"VENDORNO", "V" + x, "BUDGETNO", "", "type", "1", "MEMOINFO", "期刊征订", "CREATEMAN", "admin").contains("成功"));
		// 091$a carries the order number "2-x" and 326$a the frequency.
		// serialOrderEditShowsFrequencyAndOrderNumber expects both back.
		update("insert into ser_vendor (recno,vendorno,ordyear,batchno,marccontent,marcformat,booktype,title,issn) values "
				+ "(ser_vendor_sq.nextval,?,'2026',?,?,'CNMARC',1,'图书馆杂志','1234-5678')", "V" + x, "SER_" + x,
				marc("001", x, "010", "  $dCNY20.00", "011", "  $a1234-5678$dCNY20.00", "091", "  $a2-" + x, "200", "1 $a图书馆杂志" + x,
						"326", "  $a月刊"));
		String sql = "insert into ser_order (orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,orderno,batchno,currency,"
				+ "curprice,singleprice,wholeprice,cyclecode,seriesnum,copies,local,orderman,ordertime) values ({{orderrecno}},"
				+ "{{ordertype}},{{bookrecno}},'999','2026','V" + x + "','SO-" + x + "','SER_" + x + "','CNY',20,20,240,'M" + x
				+ "',12,2,'L1','admin',sysdate)";
		assertTrue(post("/series/SerOrder", "cmdACT", "addOrder", "recno", value("select recno from ser_vendor where batchno=?",
				"SER_" + x), "ordyear", "2026", "ORDYEAR", "2026", "CYCLECODE", "M" + x, "SERIESNUM", "12", "COPIES", "2",
				"CURRENCY", "CNY", "CURPRICE", "20", "SINGLEPRICE", "20", "VENDORNO", "V" + x, "ORDERNO", "SO-" + x, "BATCHNO",
				"SER_" + x, "LOCAL", "2:x:L1", "sql", sql).contains("订购操作成功"));
		// Returns the bookrecno of the new order, which identifies its predicted issues in
		// ser_check.
		return value("select bookrecno from ser_order where batchno=?", "SER_" + x);
	}

	@Test
	public void serialClaimFormAndItsExcel() throws Exception {
		String bookrecno = subscription("sc");
		// the first three issues checked in (the check-in desk is not in this code base)
		update("update ser_check set copies=ordernum, regstate=1 where bookrecno=? and seqnum<=3", bookrecno);
		String fmt = format("期刊催缺单sc", "biblios", "title", "题名", "ser_check", "serno", "期号", "ser_check", "notinnum", "缺册数",
				"ser_check", "totalprice", "缺金额");
		String sql = "select #row# from biblios, ser_check where biblios.bookrecno=ser_check.bookrecno and ser_check.batchno='SER_sc'"
				+ " and ser_check.copies<ser_check.ordernum order by ser_check.seqnum";
		String page = post("/series/FormSeries", "cmdACT", "FormSerAskOrder", "reportID", "serAskForm", "formatFile", fmt, "sql", sql);
		// Each open issue lacks 2 copies worth 2 × 20 = 40. Issue 3 is received, so no cell may
		// hold 3.
		assertTrue(page, page.contains("共 9 条") && page.contains("<td>2</td>") && page.contains("<td>40"));
		assertFalse(page.contains("<td>3</td>"));
		byte[] xls = post("/series/FormSeries", "cmdACT", "FormSerAskExcel", "xlsFormatFile", fmt, "title", "催缺单", "sessionSQL", sql)
				.getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(xls.length > 512);
		assertTrue(post("/series/FormSeries", "cmdACT", "FormSerAskOrder", "formatFile", "", "sql", sql).contains("请先选择报表格式"));
	}

	@Test
	public void serialLabelFormatWithAnApostropheIsSaved() throws Exception {
		String fmt = "<F font='宋体'>期刊</F>";
		// The layout contains apostrophes. ROWSET 1 means one operator row was updated, and the
		// stored text must match exactly.
		assertTrue(post("/series/FormSeries", "cmdACT", "SerPrintFormatSave", "formatXML", fmt).contains("<ROWSET>1</ROWSET>"));
		assertEquals(fmt, value("select serprint from p_operator where loginid='admin'"));
	}

	@Test
	public void serialOrderEditShowsFrequencyAndOrderNumber() throws Exception {
		String bookrecno = subscription("de");
		String r = post("/series/SerOrder", "cmdACT", "ser_DOrder_Edit", "bookrecno", bookrecno, "ORDERRECNO",
				value("select orderrecno from ser_order where batchno='SER_de'"), "ordyear", "2026", "budgetno", "", "xsl", "e.xsl");
		// Frequency comes from 326$a and the order number from 091$a of the subscription's record.
		assertTrue(r, r.contains("<FREQUENCY>月刊</FREQUENCY>") && r.contains("<ORDERNO>2-de</ORDERNO>"));
		update("insert into biblios (bookrecno,title) values (99171,'无频率')"); // no frequency, order number or price
		// A bibliographic record without those fields and order recno 0 must still give the tags,
		// left empty.
		r = post("/series/SerOrder", "cmdACT", "ser_DOrder_Edit", "bookrecno", "99171", "ORDERRECNO", "0", "ordyear", "2026", "xsl", "e.xsl");
		assertTrue(r, r.contains("<FREQUENCY></FREQUENCY>") && r.contains("<PRICE></PRICE>"));
	}

	@Test
	public void serialOrderPagesCarryOneXmlDeclaration() throws Exception {
		update("insert into ser_vendor (recno,vendorno,ordyear,batchno,marccontent,marcformat,booktype,title) values "
				+ "(ser_vendor_sq.nextval,'Vxd','2026','SER_xd',?,'CNMARC',1,'杂志xd')", marc("001", "xd", "200", "1 $a杂志xd"));
		for (String job : new String[] { "chooseSETTING", "serCheckSetting", "listSerCheckSetting", "adminBATCHMARC", "viewVNDMARC" }) {
			String r = post("/series/SerOrder", "cmdACT", job, "action", "add", "batchno", "SER_xd", "marcno", "1", "startno", "0",
					"totalno", "1", "xsl", "a.xsl");
			// The check on each reply is done inside oneDocument.
			oneDocument(r);
		}
		String f = post("/series/SerOrder", "cmdACT", "adminBATCHBOOK", "batchno", "SER_xd", "ordyear", "2026", "vendorno", "Vxd",
				"budgetno", "Bxd", "showpage", "1", "xsl", "a.xsl", "filter", " and a.recno<99999999 and a.recno>0");
		// Here both "<" and ">" of the echoed filter must be escaped.
		assertTrue(f, oneDocument(f).contains("<FILTER> and a.recno&lt;99999999 and a.recno&gt;0</FILTER>"));
	}

	@Test
	public void boundVolumesSentToHoldings() throws Exception {
		String bookrecno = subscription("bd");
		update("insert into ser_bind (bindrecno,barcode,bookrecno,libcode,vendorno,batchno,price,local,volinfo,callno,bindstat,cirtype) "
				+ "values (ser_bind_sq.nextval,'BD0001',?,'999','Vbd','BND_bd',120,'L1','2026 1-6','Z1',1,'C1')", bookrecno);
		// A second bound volume with a blank barcode is counted as NOBARCODE and is not sent to
		// holdings.
		update("insert into ser_bind (bindrecno,barcode,bookrecno,libcode,batchno,price,bindstat) values (ser_bind_sq.nextval,' ',?,'999','BND_bd',0,1)", bookrecno);
		assertTrue(post("/series/SerOrder", "cmdACT", "sendBind_src", "mod", "batchXML").contains("<BATCHNO>BND_bd</BATCHNO>"));
		String r = post("/series/SerOrder", "cmdACT", "SendBind", "BATCHNO", "BND_bd", "xsl", "a.xsl", "sql",
				"select * from ser_bind where batchno='BND_bd' order by bindrecno");
		// Of 2 bound volumes, 1 goes to holdings, 0 fail and 1 has no barcode.
		assertTrue(r, r.contains("<TOTAL>2</TOTAL><RIGHT>1</RIGHT><ERROR>0</ERROR><NOBARCODE>1</NOBARCODE>"));
		// The holding copies the volume info, takes the bind location as orglocal and the bind
		// price as singleprice.
		assertEquals("2026 1-6|L1|120", String.join("|", rows("select volinfo,orglocal,cast(singleprice as int) from holding where barcode='BD0001'").get(0)));
		// Once sent, the bound volume's bindstat is 9.
		assertEquals("9", value("select bindstat from ser_bind where barcode='BD0001'"));
	}

	@Test
	public void readerRecommendationProcessed() throws Exception {
		catalogue("rc");
		// The order gives a bookrecno that the recommendation can later be linked to.
		post("/order/BatchOrder", "cmdACT", "addOrder", "recno", recnos("rc")[0], "batchno", "ORD_rc");
		String bookrecno = value("select max(bookrecno) from book_order where batchno='ORD_rc'");
		update("insert into reader (rdid,rdname,rdlib) values ('R_rc','读者','999')");
		assertTrue(post("/order/BookCommend", "cmdACT", "RdCom_op", "mod", "oneDML", "rdid", "R_rc", "LIBCODE", "999",
				"BOOKTYPE", "1", "TITLE", "数据库原理", "ISBN", "978-7-111-00000", "AUTHOR", "作者", "PUBLISHER", "社",
				"PUBDATE", "2025", "CLASSNO", "TP311", "SUBJECT", "数据库").contains("荐购操作成功"));
		// The management list is refused until a working order batch is set for the operator
		// through initSETTING.
		assertTrue(post("/order/BookCommend", "cmdACT", "adminCommend", "showpage", "1", "xsl", "a.xsl").contains("请设置当前工作预订订单批次"));
		assertTrue(post("/order/BatchOrder", "cmdACT", "initSETTING", "acqbatch", "ORD_rc").contains("参数设置成功"));
		String list = post("/order/BookCommend", "cmdACT", "adminCommend", "showpage", "1", "xsl", "a.xsl", "filter", " and com.rdid='R_rc'");
		assertTrue(list, list.contains("<TITLE>数据库原理</TITLE>"));
		// The recommendation is addressed by its database rowid, which comMake then receives.
		String rowid = value("select rowid from commend where rdid='R_rc'");
		assertTrue(post("/order/BookCommend", "cmdACT", "comMake", "mod", "batchDML", "bookrecno", bookrecno, "rowid", rowid)
				.contains("添加到荐购库成功"));
		// Linking sets the recommendation's state to 2 and writes a book_commend row with the
		// linked bookrecno.
		assertEquals("2", value("select state from commend where rdid='R_rc'"));
		assertEquals(bookrecno, value("select bookrecno from book_commend where rdid='R_rc'"));
		String desk = post("/order/BookCommend", "cmdACT", "adminBookCommend", "booktype", "1", "showpage", "1", "xsl", "a.xsl",
				"filtercom", " and com.state<3", "filter", " and com.rdid='R_rc'");
		// The "<" of filtercom must come back escaped, and the one linked recommendation is
		// counted.
		assertTrue(desk, oneDocument(desk).contains("<FILTERCOM> and com.state&lt;3</FILTERCOM>") && desk.contains("<COMNUM>1</COMNUM>"));
		// Linking the same recommendation a second time fails.
		assertTrue(post("/order/BookCommend", "cmdACT", "comMake", "mod", "batchDML", "bookrecno", bookrecno, "rowid", rowid)
				.contains("添加到荐购库失败"));
	}

	@Test
	public void aRecommendedTitleWithAnApostropheIsStored() throws Exception {
		assertTrue(post("/order/BookCommend", "cmdACT", "RdCom_op", "mod", "oneDML", "rdid", "R_ap", "LIBCODE", "999",
				"BOOKTYPE", "1", "TITLE", "Hitchhiker's Guide", "ISBN", "", "AUTHOR", "D. O'Neil", "PUBLISHER", "", "PUBDATE", "",
				"CLASSNO", "", "SUBJECT", "").contains("荐购操作成功"));
		assertEquals("Hitchhiker's Guide", value("select title from commend where rdid='R_ap'"));
	}

	@Test
	public void readerRecommendsEachSerialOnceAndItsStateIsNamed() throws Exception {
		update("insert into reader (rdid,rdname,rdlib) values ('R_sv','读者','999')");
		// bookrecno is sent wrapped in colons. Index 9 is that value, so each post can recommend a
		// different serial.
		String[] p = { "cmdACT", "RdCommend_op", "mod", "batchDML", "rdid", "R_sv", "libcode", "999", "bookrecno", ":91:" };
		assertTrue(post("/order/BookCommend", p).contains("荐购操作成功"));
		p[9] = ":92:";
		assertTrue(post("/order/BookCommend", p).contains("荐购操作成功"));
		// Posting ":92:" a second time for the same reader is refused: a title may be recommended
		// only once.
		assertTrue(post("/order/BookCommend", p).contains("只能荐购同一书目一次"));
		// booktype 2 with recno 91 looks up the serial recommendation. A fresh one is shown with
		// the state name for "not yet handled".
		String d = post("/order/BookCommend", "cmdACT", "bookCommendDetail", "booktype", "2", "recno", "91", "bookrecno", "", "xsl", "d.xsl");
		assertTrue(d, d.contains("<RDID>R_sv</RDID>") && d.contains("<STATENAME>未处理</STATENAME>"));
	}

	@Test
	public void repeatedCodesAreRefused() throws Exception {
		// Each row pairs a SysPara add job with the insert it runs. Every insert is posted twice,
		// and the second time must fail on the repeated code.
		String[][] adds = { { "newVENDOR", "insert into vendor(vendorno,name) values('Vrp','书商')" },
				{ "newPUBLISHER", "insert into publisher(pubcode,name) values('Prp','出版社')" },
				{ "newCURRENCY", "insert into p_currency(currency,rate) values('Crp',7)" } };
		for (String[] a : adds) {
			assertTrue(post("/admin/SysPara", "cmdACT", a[0], "mod", "oneDML", "sql", a[1]).contains("新增记录操作成功"));
			assertTrue(post("/admin/SysPara", "cmdACT", a[0], "mod", "oneDML", "sql", a[1]).contains("新增记录操作失败"));
		}
		String[] batch = { "cmdACT", "newACQBATCH", "mod", "oneDML", "batchno", "ORD_rp", "libCode", "999", "VENDORNO", "Vrp",
				"BUDGETNO", "", "type", "1", "MEMOINFO", "", "loginid", "admin" };
		assertTrue(post("/admin/SysBatch", batch).contains("增加记录操作成功"));
		assertTrue(post("/admin/SysBatch", batch).contains("增加记录操作失败"));
		String[] serial = { "cmdACT", "newVNDBATCH", "mod", "oneDML", "batchno", "SER_rp", "libCode", "999", "VENDORNO", "Vrp",
				"BUDGETNO", "", "type", "1", "MEMOINFO", "", "CREATEMAN", "admin" };
		assertTrue(post("/series/SerOrder", serial).contains("增加记录操作成功"));
		assertTrue(post("/series/SerOrder", serial).contains("增加记录操作失败"));
	}

	@Test
	public void recommendationPagesCarryOneXmlDeclaration() throws Exception {
		for (String job : new String[] { "RdComBatchList_op", "RdComSearch_op", "Rdcom_ser_batch_op" }) {
			String r = post("/order/BookCommend", "cmdACT", job, "batchno", "VND_xd", "batchlib", "999", "showpagebib", "1",
					"sqlBIB", "select a.bookrecno,a.title from biblios a where rownum<51", "xsl", "c.xsl");
			oneDocument(r);
		}
	}

	/** Operator acqop, who may list serial catalogue batches only; signed in on a session of its own. */
	AcqJobsTest listOnlyOperator() throws Exception {
		// Rows are created only when the operator is missing, so later calls reuse them instead of
		// hitting duplicate keys.
		if (value("select count(*) from p_operator where loginid='acqop'").equals("0")) {
			// The role's only right is SerOrder_listVNDBATCH, which is why this operator is
			// refused by every other job tested with it.
			update("insert into p_roles(roleno,libcode,rolename,competno) values('acqlist','999','list','SerOrder_listVNDBATCH')");
			update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(981,'999','acqop','x','acq',1)");
			update("insert into p_op_roles(operatorrecno,roleno) values(981,'acqlist')");
		}
		// A second instance of the test class carries its own session, separate from the admin
		// one, so both can post in the same test.
		AcqJobsTest op = new AcqJobsTest();
		// A GET to the single sign-on servlet with login acqop signs this session in. The session
		// must be signed in before op.post is used.
		op.send("GET", "/common/SSOServlet", null, "acqop");
		return op;
	}

	@Test
	public void recommendationDealSearchesTitlesAndPagesThroughThem() throws Exception {
		// Both titles are also added to bib_titidx, because the search looks titles up there.
		update("insert into biblios (bookrecno,title,booktype,finish) values (99363,'编译原理',1,1),(99364,'离散数学',1,1)");
		update("insert into bib_titidx (bookrecno,title) values (99363,'编译原理'),(99364,'离散数学')");
		String[] deal = { "cmdACT", "commendDeal", "rowid", "x", "booktype", "1", "title", "编译原理", "showpage", "1", "xsl", "c.xsl", "sql", "" };
		String first = post("/order/BookCommend", deal);
		assertTrue(first, first.contains("<TITLE>编译原理</TITLE>"));
		// Index 7 is the title value and index 13 the sql value. Clearing the title and sending
		// back the <SQL> the first page returned, with &#39; turned back into an apostrophe, must
		// give the same hit. This is how later pages are fetched.
		deal[7] = "";
		deal[13] = first.substring(first.indexOf("<SQL>") + 5, first.indexOf("</SQL>")).replace("&#39;", "'");
		assertTrue(post("/order/BookCommend", deal).contains("<TITLE>编译原理</TITLE>"));
		// When a title is given, it is searched even though a different sql is sent, so the other
		// title must not appear.
		deal[7] = "编译原理";
		deal[13] = "select bookrecno,title from biblios where bookrecno=99364";
		String other = post("/order/BookCommend", deal);
		assertTrue(other, other.contains("<TITLE>编译原理</TITLE>") && !other.contains("离散数学"));
		update("insert into biblios (bookrecno,title,booktype,finish) values (99365,'Children''s Books',1,1)");
		// The index holds the upper-cased title, and the mixed-case search with an apostrophe must
		// still find it.
		update("insert into bib_titidx (bookrecno,title) values (99365,'CHILDREN''S BOOKS')");
		String apostrophe = post("/order/BookCommend", "cmdACT", "commendDeal", "rowid", "x", "booktype", "1", "title", "Children's",
				"showpage", "1", "xsl", "c.xsl");
		assertTrue(apostrophe, apostrophe.contains("<TITLE>Children's Books</TITLE>"));
		update("insert into biblios (bookrecno,title,booktype,finish) values (99366,'R&D管理',1,1)");
		update("insert into bib_titidx (bookrecno,title) values (99366,'R&D管理')");
		// A title with "&" must still give one well-formed page.
		assertTrue(oneDocument(post("/order/BookCommend", "cmdACT", "commendDeal", "rowid", "x", "booktype", "1", "title", "R&D",
				"showpage", "1", "xsl", "c.xsl")).contains("管理</TITLE>"));
	}

	@Test
	public void recommendationStateChangeNeedsTheRight() throws Exception {
		update("insert into book_commend (rdid,bookrecno,libcode,state) values ('R_ss',99171,'999',1)");
		String[] setSign = { "cmdACT", "bookCommendSetSign", "mod", "oneDML", "sql", "update book_commend set state=2 where bookrecno=99171",
				"bookrecno", "99171", "stateSign", "2", "xsl", "bookCommendDetail.xsl" };
		// The list-only operator is refused both the management list and the state change, and the
		// state stays 1 until admin changes it to 2.
		AcqJobsTest op = listOnlyOperator();
		assertTrue(op.post("/order/BookCommend", "cmdACT", "adminBookCommend", "booktype", "1", "showpage", "1", "xsl", "a.xsl",
				"filter", " and com.rdid='R_ss'").contains("您没有处理荐购图书的权限"));
		assertTrue(op.post("/order/BookCommend", setSign).contains("您没有处理荐购图书的权限"));
		assertEquals("1", value("select state from book_commend where bookrecno=99171"));
		assertTrue(post("/order/BookCommend", setSign).contains("改变状态操作成功"));
		assertEquals("2", value("select state from book_commend where bookrecno=99171"));
	}

	@Test
	public void readerNotificationStepsNeedTheRight() throws Exception {
		update("insert into book_commend (rdid,bookrecno,libcode,state) values ('R_nc',99367,'999',1)");
		String[] add = { "cmdACT", "addCOUNT", "bookrecno", "99367", "rdid", "R_nc", "pageNo", "1", "xsl", "n.xsl", "sql",
				"select rdid,bookrecno from book_commend where rdid='R_nc'" };
		String[] auto = { "cmdACT", "linkAutoMAIL", "mod", "oneXSL", "xsl", "m.xsl", "Tlimit", "7", "sendCount", "3", "sql",
				"select rdid from book_commend where rdid='R_nc'" };
		AcqJobsTest op = listOnlyOperator();
		assertTrue(op.post("/order/BookCommend", add).contains("您没有荐购通知读者的权限"));
		assertTrue(op.post("/order/BookCommend", auto).contains("您没有荐购通知读者的权限"));
		// The row was inserted without a count, and the test expects 1 before any notification.
		// Admin's addCOUNT then raises it to 2.
		assertEquals("1", value("select count from book_commend where rdid='R_nc'"));
		assertTrue(oneDocument(post("/order/BookCommend", add)).contains("荐购通知记数成功"));
		assertEquals("2", value("select count from book_commend where rdid='R_nc'"));
		assertTrue(oneDocument(post("/order/BookCommend", auto)).contains("<RDID>R_nc</RDID>"));
	}

	@Test
	public void serialCatalogueBatchFormsNeedTheirRights() throws Exception {
		AcqJobsTest op = listOnlyOperator();
		// The statement holds two queries joined by "]]", one for the vendor list and one for the
		// budget list of the form.
		String sql = "select vendorno,name from vendor ]] select budgetno from budget";
		assertTrue(op.post("/series/SerOrder", "cmdACT", "inputVNDBATCH", "mod", "batchXSL", "xsl", "x.xsl", "sql", sql)
				.contains("您没有增加期刊征订目录信息的权限"));
		assertTrue(op.post("/series/SerOrder", "cmdACT", "editVNDBATCH", "mod", "batchXSL", "xsl", "x.xsl", "sql", sql)
				.contains("您没有修改期刊征订目录信息的权限"));
		assertTrue(oneDocument(post("/series/SerOrder", "cmdACT", "inputVNDBATCH", "mod", "batchXSL", "xsl", "x.xsl", "sql", sql))
				.contains("<ROWSET>"));
	}

	@Test
	public void serialCatalogueBatchListEchoesItsFilter() throws Exception {
		update("insert into p_serbatch (batchno,libcode,vendorno,type,sign,createdate) values ('SER_fe','999','Vfe',1,0,date '2026-01-05')");
		String r = post("/series/SerOrder", "cmdACT", "AdminSerBatch", "xsl", "a.xsl", "showpage", "1", "filter",
				" and batchno='SER_fe' and createdate<=date '2026-12-31'");
		// The echoed "<=" must come back escaped as &lt;=.
		assertTrue(r, oneDocument(r).contains("<FILTER> and batchno='SER_fe' and createdate&lt;=date '2026-12-31'</FILTER>"));
	}

	@Test
	public void batchDeleteRemovesUnusedRecordsWithTheirOrders() throws Exception {
		update("insert into biblios (bookrecno,finish) values (99161,1),(99162,1)");
		// Both orders belong to batch IMP_cd, but only 99162 has a holding.
		update("insert into book_order (recno,ordertype,bookrecno,batchno) values (book_order_sq.nextval,2,99161,'IMP_cd'),"
				+ "(book_order_sq.nextval,2,99162,'IMP_cd')");
		update("insert into holding (recno,bookrecno,barcode) values (holding_sq.nextval,99162,'CD0001')");
		// The reply lists the removed bookrecnos starting with 99161. Its order goes, and of the
		// two records only the one with a holding is left.
		assertTrue(post("/admin/SysBatch", "cmdACT", "clearData", "batchno", "IMP_cd").startsWith("99161,"));
		assertEquals("0|1", value("select (select count(*) from book_order where bookrecno=99161)||'|'||"
				+ "(select count(*) from biblios where bookrecno in (99161,99162))"));
	}

	@Test
	public void listSavedAsExcel() throws Exception {
		catalogue("xl");
		String xls = post("/order/ACQSaveReport", "type", "listing", "listType", "all", "title", "征订目录", "fieldName", "题名,价格",
				"sessionSQL", "select title,price from book_vendor where batchno='VND_xl' order by recno");
		// Only the size of the reply is checked: more than 512 chars.
		assertTrue(xls.length() > 512);
	}

	@Test
	public void vendorEvaluation() throws Exception {
		update("insert into vendor (vendorno,name,libcode) values ('Vve','评估书商','999')");
		AcqJobsTest op = listOnlyOperator();
		// Both steps need the vendor-evaluation export right: the list-only operator is refused,
		// and admin gets the vendor's row.
		for (String step : new String[] { "vendorno", "vendornoPingu" }) {
			String[] p = { "cmdACT", step, "mod", "oneXSL", "xsl", "v.xsl", "sql", "select vendorno,name from vendor where vendorno='Vve'" };
			assertTrue(op.post("/order/AskForm", p).contains("您没有输出书商评估的权限"));
			assertTrue(oneDocument(post("/order/AskForm", p)).contains("<NAME>评估书商</NAME>"));
		}
		// vendornos lists codes each followed by a colon. Each vendor's fields are sent with the
		// code as prefix, and one evaluation is saved.
		assertTrue(post("/order/AskForm", "cmdACT", "vendorPingu", "vendornos", "Vve:", "pinguTimeScope", "2026", "Vve_orderNum", "10",
				"Vve_checkNum", "8", "Vve_ratio", "80%", "Vve_rating", "4", "Vve_content", "到书及时").contains("书商评估成功记录数量（1）"));
		String page = post("/order/AskForm", "cmdACT", "listVendorPingu", "libcode", "", "vendorCode", "Vve", "cmd", "");
		// The listing shows the vendor code, the order and check counts and the ratio in adjacent
		// cells.
		assertTrue(page, page.contains("<td>Vve</td><td>10</td><td>8</td><td>80%</td>") && page.contains("评估书商"));
		String id = value("select id from vendor_pingu where vendor_code='Vve'");
		assertTrue(post("/order/AskForm", "cmdACT", "listVendorPingu", "libcode", "", "vendorCode", "Vve", "cmd", "delete", "pinGuID", id)
				.contains("删除记录成功数量（1）"));
		assertEquals("0", value("select count(*) from vendor_pingu where vendor_code='Vve'"));
		// A non-numeric order count means no evaluation is saved, so the count is 0.
		assertTrue(post("/order/AskForm", "cmdACT", "vendorPingu", "vendornos", "Vve:", "pinguTimeScope", "2026", "Vve_orderNum", "十",
				"Vve_checkNum", "8", "Vve_rating", "4").contains("书商评估成功记录数量（0）"));
	}

	@Test
	public void orderHistorySearchEchoesItsFilter() throws Exception {
		update("insert into biblios (bookrecno,title,booktype,finish) values (99368,'R&D管理',1,1)");
		update("insert into book_order (recno,bookrecno,batchno,ordertype,copies,price) values (book_order_sq.nextval,99368,'ORD_hs',1,2,10)");
		String r = post("/order/AskForm", "cmdACT", "SearchCheckInfo", "mod", "batchXML", "xsl", "s.xsl", "showpage", "1", "filter",
				" and z.title like '%R&D%'");
		// The "&" in the echoed filter must come back as &amp;.
		assertTrue(r, oneDocument(r).contains("<FILTER> and z.title like '%R&amp;D%'</FILTER>"));
		update("insert into book_order (recno,bookrecno,batchno,ordertype,copies,price,memoinfo) values "
				+ "(book_order_sq.nextval,99368,'ORD_hs2',1,1,10,'R&D'),(book_order_sq.nextval,99368,'ORD_hs3',1,1,10,'-')");
		r = post("/order/AskForm", "cmdACT", "OrderReSearch", "mod", "batchXML", "xsl", "s.xsl", "showpage", "1", "filter", "memoinfo like '%R&D%'");
		assertTrue(r, oneDocument(r).contains("<FILTER>memoinfo like '%R&amp;D%'</FILTER>") && r.contains("<BATCHNO>ORD_hs3</BATCHNO>"));
	}

	// ---- rules the jobs rest on

	@Test
	public void nextOrderNumberKeepsPrefixAndWidth() throws Exception {
		// getNextBookOrderno is not public and is called through reflection. setAccessible is
		// needed before invoke.
		java.lang.reflect.Method next = com.selledor.servlets.BatchOrder.class.getDeclaredMethod("getNextBookOrderno", String.class);
		next.setAccessible(true);
		com.selledor.servlets.BatchOrder bo = new com.selledor.servlets.BatchOrder();
		// Each pair is an input number and the expected next one. AB0099 keeps its width as
		// AB0100, while 999 grows to 1000. The other pairs fix how trailing non-digits and inputs
		// without a final number come out.
		String[][] cases = { { "AB0099", "AB0100" }, { "999", "1000" }, { "SH-12x", "SH-13" }, { "AB.", "AB" }, { "1.5", "1.5" },
				{ "NO", "NO" } };
		for (String[] c : cases) {
			// The input is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], next.invoke(bo, c[0]));
		}
	}

	@Test
	public void catalogueSumsBecomePrices() {
		com.selledor.servlets.BatchOrder bo = new com.selledor.servlets.BatchOrder();
		// The delta is 0, so each price must match exactly. The currency prefix is dropped; 12.345
		// becomes 12.35; only "1.2" is taken from "1.2.3"; and text without digits, or an empty
		// string, gives 0.
		assertEquals(35.0, bo.getDigit("CNY35.00"), 0);
		assertEquals(12.35, bo.getDigit("12.345元"), 0);
		assertEquals(1.2, bo.getDigit("1.2.3"), 0);
		assertEquals(0.0, bo.getDigit("无价"), 0);
		assertEquals(0.0, bo.getDigit(""), 0);
	}

	@Test
	public void budgetPositionAddsOrdersDirectChecksAndSerials() throws Exception {
		update("insert into budget (budgetno,libcode,source,amount) values ('Bbp','999','财政',5000)");
		// Ordered amount: 3 copies at 10, giving a TOTAL of 30.00.
		update("insert into book_order (recno,bookrecno,batchno,budgetno,price,copies) values (book_order_sq.nextval,null,'ORD_bp','Bbp',10,3)");
		// Only the check with no order batch counts as a direct check: 2 × 7 = 14.00. The check
		// for ORD_bp, 5 × 7, is left out.
		update("insert into book_check (recno,bookrecno,budgetno,singleprice,copies,orderbatch) values (book_check_sq.nextval,null,'Bbp',7,2,null)");
		update("insert into book_check (recno,bookrecno,budgetno,singleprice,copies,orderbatch) values (book_check_sq.nextval,null,'Bbp',7,5,'ORD_bp')");
		// The type 1 serial order counts as 2 × 240 = 480.00. The type 3 order with 9 copies is
		// left out.
		update("insert into ser_order (orderrecno,ordertype,bookrecno,finsource,wholeprice,copies) values (ser_order_sq.nextval,1,1,'Bbp',240,2)");
		update("insert into ser_order (orderrecno,ordertype,bookrecno,finsource,wholeprice,copies) values (ser_order_sq.nextval,3,1,'Bbp',240,9)");
		String b = post("/admin/SysBatch", "cmdACT", "LookBudget", "mod", "batchXML", "budgetno", "Bbp").replace(" ", "");
		assertTrue(b, b.contains("<AMOUNT>5000.00</AMOUNT>") && b.contains("<TOTAL>30.00</TOTAL>")
				&& b.contains("<DCKECKTAL>14.00</DCKECKTAL>") && b.contains("<SER_TOTAL>480.00</SER_TOTAL>"));
	}

	@Test
	public void quarterlyIssuesDueWithTheCheckInDelay() throws Exception {
		// Any earlier serial parameters for admin are removed first, so the insert below does not
		// clash. The finally block removes the row again, so other serial tests run without the
		// 10-day delay.
		update("delete from p_ser_para where loginid='admin'");
		update("insert into p_ser_para (loginid,libcode,increase_num,delay_enddate_type,delay_days) values ('admin','999',1,3,10)");
		try {
			update("insert into ser_vendor (recno,vendorno,ordyear,batchno,marccontent,marcformat,booktype,title) values "
					+ "(ser_vendor_sq.nextval,'Vq','2026','SER_q',?,'CNMARC',1,'季刊')", marc("001", "q1", "200", "1 $a季刊"));
			// Cycle Q with 4 issues is not created by this test; the test relies on it already
			// existing.
			String sql = "insert into ser_order (orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,batchno,cyclecode,seriesnum,"
					+ "copies,singleprice,wholeprice) values ({{orderrecno}},{{ordertype}},{{bookrecno}},'999','2026','Vq','SER_q','Q',4,1,30,120)";
			assertTrue(post("/series/SerOrder", "cmdACT", "addOrder", "recno", value("select recno from ser_vendor where batchno='SER_q'"),
					"ordyear", "2026", "ORDYEAR", "2026", "CYCLECODE", "Q", "SERIESNUM", "4", "COPIES", "1", "SINGLEPRICE", "30",
					"VENDORNO", "Vq", "BATCHNO", "SER_q", "sql", sql).contains("订购操作成功"));
			String bookrecno = value("select bookrecno from ser_order where batchno='SER_q'");
			// Each of the 4 issues is expected on the tenth day of the first month of its quarter,
			// which matches delay_days 10 in the parameters above.
			assertEquals("1:2026-01-10 2:2026-04-10 3:2026-07-10 4:2026-10-10", String.join(" ", rows(
					"select serno||':'||to_char(intenddate,'YYYY-MM-DD') from ser_check where bookrecno=? order by seqnum", bookrecno)
					.stream().map(r -> r[0]).toArray(String[]::new)));
		} finally {
			update("delete from p_ser_para where loginid='admin'");
		}
	}
}
