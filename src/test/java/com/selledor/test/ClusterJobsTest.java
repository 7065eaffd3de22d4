/*
 * Runs cluster lending and inter-center lending end to end over HTTP against two instances of the
 * web application in one JVM, joined by a ClusterCenter. startCluster starts instance B, which has
 * its own class loader and database. It then starts the center with both member URLs and registers
 * the center at each branch through the P_Cluster admin page. It waits until each branch's
 * ClusterLoanClientUtil.isRemoteClusterLoan is 1, then seeds readers, holdings and loan rules on
 * both sides. Each test drives a desk of A, of B through onB(), or of the center, and checks rows
 * with SQL on A or through onB(String) on B. Tests share the seeded rows and reset the ones they
 * reuse, such as the state of CLB0001.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import clustercenter.ClusterCenter;

import com.selledor.clusterloan.BookInfo;
import com.selledor.clusterloan.ReaderInfo;
import com.selledor.clusterloan.XMLTools;
import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.DbConnectionCache;

/**
 * Lending across a cluster and between centers, on two instances: A is the harness's, B a second
 * WebAppContext in this JVM with its own class loader (own DbConnectionCache and cluster state) and
 * its own database (./data-b, from a Connection.properties placed before target/classes), and the
 * center stand-in between them.
 */
public class ClusterJobsTest extends WebAppTest {

	/**
	 * Jetty server for instance B, created on port 0 so a free port is bound at start; the port is
	 * read back once the server is running.
	 */
	static Server serverB;
	/**
	 * B's web context; its class loader is the route that waitForCluster and onB(String) use to
	 * reach B's own static copies of the application classes.
	 */
	static WebAppContext ctxB;
	static String baseB;
	/**
	 * Center process shared by all tests; its port is read through getPort() for the branch
	 * registrations, the OPAC renew requests and the redirect checks.
	 */
	static ClusterCenter center;

	/**
	 * The order matters: B must be up before its URL goes to the center, and the center must be up
	 * before the branches register it, because the second signInAdmin pulls the cluster parameters
	 * from it.
	 */
	@BeforeClass
	public static void startCluster() throws Exception {
		// Directory that holds B's Connection.properties; it comes first on B's extra class path,
		// so B finds that file before the copy in target/classes.
		File run = new File("cluster-b").getAbsoluteFile();
		// Removes B's database from an earlier run, so that the fixed keys inserted below do not
		// collide with old rows.
		delete(new File("data-b"));
		run.mkdirs();
		InputStream in = ClusterJobsTest.class.getResourceAsStream("/Connection.properties");
		// ISO-8859-1 keeps every byte of the properties file unchanged through the String round
		// trip. Only the text ./data/library is rewritten; if that exact text were absent, the
		// file would be copied unchanged.
		String props = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("./data/library", "./data-b/library");
		Files.write(new File(run, "Connection.properties").toPath(), props.getBytes(StandardCharsets.ISO_8859_1));
		// The basedir system property gives the project root; without it the path falls back to
		// ../.. relative to the working directory.
		File dir = new File(System.getProperty("basedir", "../.."));
		serverB = new Server(0);
		// B serves the same webapp sources under the same /interlib path as A;
		// interCenterLendRenewReturnAtTheHost depends on that path when it cuts ports out of the
		// URLs.
		ctxB = new WebAppContext(new File(dir, "src/main/webapp").getPath(), "/interlib");
		// Child-first loading makes B load the application classes itself, so static state such as
		// DbConnectionCache and the ClusterLoanClientUtil flags is held apart from A's copy.
		ctxB.setParentLoaderPriority(false);
		ctxB.setExtraClasspath(run.getPath() + ";" + new File(dir, "target/classes").getAbsolutePath());
		// JSP pages in embedded Jetty need Jasper's InstanceManager attribute and the
		// JettyJasperInitializer, run at startup by ServletContainerInitializersStarter. Without
		// these, B could not serve its JSP views.
		ctxB.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctxB.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctxB.addBean(new ServletContainerInitializersStarter(ctxB), true);
		serverB.setHandler(ctxB);
		serverB.start();
		// The connector's local port is only known after start() because the server was created
		// with port 0.
		baseB = "http://127.0.0.1:" + ((ServerConnector) serverB.getConnectors()[0]).getLocalPort() + "/interlib";

		// Member codes A and B are the LOCALCENTERCODE values registered below, and the
		// rdculstercode values that the clusterPay calls pass.
		Map<String, String> members = new LinkedHashMap<String, String>();
		members.put("A", base.replace("localhost", "127.0.0.1"));
		members.put("B", baseB);
		// Port 0 again lets the center bind any free port; the branch registrations read it back
		// with getPort().
		center = new ClusterCenter(0, members);
		center.start();

		// 集群参数：两馆各自登记集群中心（P_Cluster）
		ClusterJobsTest a = new ClusterJobsTest(), b = new ClusterJobsTest().onB();
		// Client a targets A and client b targets B. They post the same center record and differ
		// only in LOCALCENTERCODE, so each branch knows which member it is.
		for (ClusterJobsTest t : new ClusterJobsTest[] { a, b }) {
			t.signInAdmin();
			assertTrue(t.post("/admin/P_Cluster", "cmdACT", "newP_Cluster_Center", "mod", "oneDML", "CLUSTERCODE", "CENTER",
					"CLUSTERNAME", "中心", "PROTOCOL", "http", "IPADDRESS", "127.0.0.1", "PORT", "" + center.getPort(), "ROOTDIR",
					"interlib", "LOCALCENTERCODE", t == a ? "A" : "B").contains("增加记录操作成功"));
			t.signInAdmin(); // 登录时向中心取集群参数
		}
		// The seeding below and every test assume that both branches already have cluster lending
		// switched on.
		a.waitForCluster();
		b.waitForCluster();
		// CLRA1 is A's reader for cluster loans. rdcenter 1 with centerrule C1 makes it eligible
		// for inter-center service, and its password 123 is the one clusterCheckReader accepts.
		update("insert into reader(rdid,rdname,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate,rdpasswd,rdcenter,centerrule)"
				+ " values('CLRA1','甲读者','999','T',1,sysdate-10,sysdate+365,'123',1,'C1')");
		update("insert into biblios(bookrecno,title) values(91001,'通借图书')");
		// CLA0001 is A's own item, in state 2 with price 30; the inter-center tests lend it and
		// return it to the depot.
		update("insert into holding(recno,barcode,bookrecno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice)"
				+ " values(91001,'CLA0001',91001,'999','TH','999','TH','T',2,30,30)");
		onB("insert into biblios(bookrecno,title) values(91002,'集群图书')");
		// CLB0001 belongs to B and has location TH; A's reader borrows it through the cluster in
		// several tests, each of which first resets its state to 2.
		onB("insert into holding(recno,barcode,bookrecno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice)"
				+ " values(91002,'CLB0001',91002,'999','TH','999','TH','T',2,20,20)");
		// CLRB1 is B's reader; A's desk forwards requests for this reader to B.
		onB("insert into reader(rdid,rdname,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('CLRB1','乙读者','999','T',1,sysdate,sysdate+365)");
		// 乙馆的流通规则和书、读者：读者和书都在乙馆时由乙馆的 circServiceRemote 办理
		onB("insert into p_rctype(readertype,libcode,descripe,borrownum,maxborrownum,sign,libsign) values('T','999','adult',5,10,1,1)");
		onB("insert into p_bctype(cirtype,libcode,name,loannumsign) values('T','999','general',0)");
		onB("insert into p_loanrule(ruleno,libcode,descripe,rulestate,maxdate,loannum,renewtype,renewnum,renewdate,overfee,maxfee)"
				+ " values('CL1','999','30 days',1,30,5,2,3,15,0.1,10)");
		// The rule row links reader type T, item type T and location ZK to loan rule CL1 (30 days,
		// 0.1 overdue fee). It therefore matches the ZK items made by the loop below and not the
		// TH item CLB0001.
		onB("insert into p_cirrule(libcode,readertype,cirtype,ruleno,localcode) values('999','T','T','CL1','ZK')");
		// CLRB2 is a second B reader, kept for the damage test so that it does not share loans
		// with CLRB1.
		onB("insert into reader(rdid,rdname,rdlib,rdtype,rdcfstate,rdstartdate,rdenddate) values('CLRB2','乙读者二','999','T',1,sysdate,sysdate+365)");
		// For i = 2 to 4 this yields recno 91003 to 91005 and barcodes CLB0002 to CLB0004. The i +
		// 1 skips recno 91002, which CLB0001 already uses.
		for (int i = 2; i <= 4; i++) {
			onB("insert into holding(recno,barcode,bookrecno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice)"
					+ " values(9100" + (i + 1) + ",'CLB000" + i + "',91002,'999','ZK','999','ZK','T',2,20,20)");
		}
	}

	/**
	 * Runs once after all tests. It empties A's cluster tables and reloads the parameters from
	 * them, so A's static cache matches the empty tables. The three flags are then forced to 0
	 * before the center and B are stopped.
	 */
	@AfterClass
	public static void stopCluster() throws Exception {
		update("delete from p_cluster_center");
		update("delete from p_centeraddress");
		update("delete from p_cluster_info");
		ClusterLoanClientUtil.loadParaments(DbConnectionCache.getInstance().getConnection());
		ClusterLoanClientUtil.isRemoteClusterLoan = 0;
		ClusterLoanClientUtil.isRemoteClusterReturn = 0;
		ClusterLoanClientUtil.isStaticIp = 0;
		center.stop();
		serverB.stop();
	}

	/**
	 * Null means this client talks to A through the inherited base. Otherwise the value is the URL
	 * used instead: B's URL set by onB(), or the center's root set directly by the OPAC renew
	 * tests.
	 */
	private String savedBase;

	/** This client sends to instance B. */
	ClusterJobsTest onB() {
		savedBase = baseB;
		return this;
	}

	/**
	 * Every request of this client passes through here, so a client created by onB() or with a
	 * center URL reaches that host while get, post and the other helpers stay unchanged.
	 */
	@Override
	protected String send(String method, String path, String body, String ivUser) throws java.io.IOException {
		// The inherited base is also read by the static code in startCluster. It is swapped only
		// for this one call and restored in finally, so other clients keep A's URL even if the
		// request throws.
		String a = base;
		if (savedBase != null) {
			base = savedBase;
		}
		try {
			return super.send(method, path, body, ivUser);
		} finally {
			base = a;
		}
	}

	/** The branch has loaded the members from the center (SSOServlet does it after its answer). */
	void waitForCluster() throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds in all. Running out of tries is not a
		// failure here; the flag check below decides.
		for (int i = 0; i < 100 && !get("/loan/ClusterLoanClient", "cmdACT", "isConnect").contains("true"); i++) {
			Thread.sleep(100);
		}
		// Picks the copy of ClusterLoanClientUtil that belongs to the instance being waited on:
		// A's comes from the test class path, and B's is loaded through B's class loader because B
		// holds its own static field.
		Class<?> u = savedBase == null ? ClusterLoanClientUtil.class
				: ctxB.getClassLoader().loadClass("com.selledor.utils.ClusterLoanClientUtil");
		for (int i = 0; i < 100 && u.getField("isRemoteClusterLoan").getInt(null) != 1; i++) {
			Thread.sleep(100);
		}
		// Fails the setup if the branch still has cluster lending off after about ten seconds.
		assertEquals(1, u.getField("isRemoteClusterLoan").getInt(null));
	}

	/** SQL on instance B's database, through B's own connection pool. */
	static void onB(String sql) throws Exception {
		// B's DbConnectionCache is a different class from the one imported here, so it is reached
		// by reflection. The cast to java.sql.Connection works because that interface is a JDK
		// class shared by both loaders.
		Object cache = ctxB.getClassLoader().loadClass("com.selledor.utils.DbConnectionCache").getMethod("getInstance").invoke(null);
		Connection con = (Connection) cache.getClass().getMethod("getConnection").invoke(cache);
		// The connection is closed in finally, so a failing statement, for example one that breaks
		// a constraint, still gives it back.
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();
			ps.close();
		} finally {
			con.close();
		}
	}

	/**
	 * Posts to the circulation desk servlet of whichever instance this client targets.
	 */
	String desk(String... params) throws Exception {
		return post("/loan/circService", params);
	}

	/**
	 * A's reader borrows B's item at A. The loan is recorded in A's rdclusterloan and B marks the
	 * item as state 3. A second loan of the same copy is then refused because the item is not in
	 * the library.
	 */
	@Test
	public void clusterLoanReturnAndFinePaidAtTheOtherDesk() throws Exception {
		signInAdmin();
		String r = desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001");
		assertTrue(r, r.contains("借书处理成功"));
		assertEquals("1", value("select count(*) from rdclusterloan where rdid='CLRA1' and barcode='CLB0001'"));
		assertTrue(new ClusterJobsTest().onB().get("/loan/ClusterLoanClient", "cmdACT", "getBookInfo_XML", "barcode", "CLB0001")
				.contains("<STATE>3</STATE>"));
		assertTrue(desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001").contains("不在馆"));

		// 逾期10天，在乙馆还书：罚款记在甲馆读者名下
		update("update rdclusterloan set returndate=trunc(sysdate)-10 where barcode='CLB0001'");
		ClusterJobsTest b = new ClusterJobsTest().onB();
		b.signInAdmin();
		r = b.post("/loan/circService", "cmdACT", "return", "object", "book", "barcode", "CLB0001");
		assertTrue(r, r.contains("还书处理成功") && r.contains("<LOSTMONEY>1.0</LOSTMONEY>"));
		assertEquals("0", value("select count(*) from rdclusterloan where rdid='CLRA1'"));
		// The fine is kept at the reader's home branch A, as an unpaid row of feetype 201,
		// although the book was returned at B.
		assertEquals("1", value("select fee from cir_fin where rdid='CLRA1' and feetype='201' and paysign=0"));

		// 乙馆前台收取集群读者欠款：金额不对时只列出欠款，对时收讫
		r = b.post("/loan/circService", "cmdACT", "clusterPay", "rdid", "CLRA1", "money", "5", "rdculstercode", "A", "payType", "1", "curfun", "2");
		// With 5 sent against the 1 owed, the fine stays unpaid; sending exactly 1 below settles
		// it.
		assertEquals("1", value("select count(*) from cir_fin where rdid='CLRA1' and feetype='201' and paysign=0"));
		b.post("/loan/circService", "cmdACT", "clusterPay", "rdid", "CLRA1", "money", "1", "rdculstercode", "A", "payType", "1", "curfun", "2");
		assertEquals("0", value("select count(*) from cir_fin where rdid='CLRA1' and feetype='201' and paysign=0"));
	}

	/**
	 * Renews at the desk, then through the center as an OPAC request, then declares the item lost,
	 * then lends it again and pays damage. Each step is checked in A's rdclusterloan and cir_fin
	 * and in B's item state.
	 */
	@Test
	public void renewLostAndDamagedItemWithFees() throws Exception {
		signInAdmin();
		// Resets CLB0001 to state 2 so this test can lend it whatever an earlier test left behind.
		onB("update holding set state=2 where barcode='CLB0001'");
		assertTrue(desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001").contains("借书处理成功"));
		String due = value("select to_char(returndate,'YYYY-MM-DD') from rdclusterloan where barcode='CLB0001'");
		assertTrue(desk("cmdACT", "renew", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001").contains("续借处理成功"));
		// The earlier due date is a bind value; the renewal must push returndate past it and raise
		// loancount to 1.
		assertEquals("1", value("select count(*) from rdclusterloan where barcode='CLB0001' and returndate>to_date(?,'YYYY-MM-DD') and loancount=1", due));
		// 读者在OPAC续借（ClusterLoanClientUtil.webRenewFromCenter 发给中心的请求）
		ClusterJobsTest c = new ClusterJobsTest();
		// Points at the center's root, without /interlib, so this post reaches the center's
		// ReceiveRequestFromClient handler.
		c.savedBase = "http://127.0.0.1:" + center.getPort();
		assertTrue(c.post("/loan/ReceiveRequestFromClient", "cmdACT", "webRenewBook", "barcode", "CLB0001", "cluster_ip", "127.0.0.1")
				.contains("续借处理成功"));
		// loancount is 2: one desk renewal plus one OPAC renewal.
		assertEquals("2", value("select loancount from rdclusterloan where barcode='CLB0001'"));
		String r = desk("cmdACT", "lost", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001", "damage", "1.5");
		// The expected 30.0 is 1.5 times CLB0001's price of 20; it is recorded as feetype 203.
		assertTrue(r, r.contains("丢失处理成功") && r.contains("<LOSTMONEY>30.0</LOSTMONEY>"));
		assertEquals("30", value("select fee from cir_fin where rdid='CLRA1' and barcode='CLB0001' and feetype='203'"));
		assertTrue(new ClusterJobsTest().onB().get("/loan/ClusterLoanClient", "cmdACT", "getBookInfo_XML", "barcode", "CLB0001")
				.contains("<STATE>4</STATE>"));

		onB("update holding set state=2 where barcode='CLB0001'");
		assertTrue(desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001").contains("借书处理成功"));
		assertTrue(desk("cmdACT", "damage", "object", "paydamage", "rdid", "CLRA1", "barcode", "CLB0001", "damage", "5").contains("污损处理成功"));
		assertEquals("5", value("select fee from cir_fin where rdid='CLRA1' and barcode='CLB0001' and feetype='202'"));
		// Paying damage also ends the loan, so no rdclusterloan row is left for the barcode.
		assertEquals("0", value("select count(*) from rdclusterloan where barcode='CLB0001'"));
		// Marks all of CLRA1's fines paid, so the unpaid-fine counts in
		// clusterLoanReturnAndFinePaidAtTheOtherDesk hold whichever order the tests run in.
		update("update cir_fin set paysign=1 where rdid='CLRA1'");
	}

	@Test
	public void theReaderSideIsRolledBackWhenTheItemSideFails() throws Exception {
		signInAdmin();
		onB("update holding set state=2 where barcode='CLB0001'");
		// The check constraint makes B's update to state 3 fail for CLB0001 only. A has already
		// written the reader side, so the reply must report that side withdrawn and leave no
		// rdclusterloan row.
		onB("alter table holding add constraint cl_no_loan check (state<>3 or barcode<>'CLB0001')");
		try {
			String r = desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0001");
			assertTrue(r, r.contains("读者一方已撤回"));
			assertEquals("0", value("select count(*) from rdclusterloan where barcode='CLB0001'"));
		} finally {
			// Dropped in finally so that other tests can still lend CLB0001 even if the assertions
			// above fail.
			onB("alter table holding drop constraint cl_no_loan");
		}
		// A barcode held by no member gets the "not found in the cluster" reply rather than an
		// error.
		assertTrue(desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "NOSUCH").contains("集群中找不到读者或图书"));
	}

	@Test
	public void returnOfABarcodeNoMemberHoldsIsNotFound() throws Exception {
		signInAdmin();
		String r = desk("cmdACT", "return", "object", "book", "barcode", "NOSUCH");
		assertTrue(r, r.contains("集群中找不到读者或图书"));
	}

	@Test
	public void otherBranchReaderAtThisDeskGoesToItsBranch() throws Exception {
		signInAdmin();
		// Asking A's desk for B's reader CLRB1 returns that reader's data, fetched from B.
		String r = desk("cmdACT", "loan", "object", "reader", "rdid", "CLRB1");
		assertTrue(r, r.contains("<RDID>CLRB1</RDID>") && r.contains("乙读者"));
	}

	@Test
	public void linkStatusAndDataGivenToTheCenter() throws Exception {
		signInAdmin();
		// Adds member B with port 1; the calls below only change and read its link status and do
		// not depend on reaching that port.
		assertTrue(post("/admin/P_Cluster", "cmdACT", "newP_Cluster_Info", "mod", "oneDML", "CLUSTERCODE", "B", "CLUSTERNAME", "乙",
				"PROTOCOL", "http", "IPADDRESS", "127.0.0.1", "PORT", "1", "ROOTDIR", "interlib", "ISSTATICIP", "1", "ISCLUSTERLOAN", "1",
				"ISCLUSTERRETURN", "1", "ISUNIONOPAC", "1").contains("增加记录操作成功"));
		// isNotConnect marks B as unreachable, which sets iscannotconnect to 1 in p_cluster_info.
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "isNotConnect", "clustercode", "B").contains("true"));
		assertEquals("1", value("select iscannotconnect from p_cluster_info where clustercode='B'"));
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "isCanConnect", "clustercode", "B").contains("true"));
		// An empty cluster code answers false.
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "isCanConnect", "clustercode", "").contains("false"));
		// SIGN 1 for the right password 123 and SIGN 2 for a wrong one.
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "clusterCheckReader", "rdid", "CLRA1", "rdpasswd", "123")
				.contains("<SIGN>1</SIGN>"));
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "checkReaderPasswd", "rdid", "CLRA1", "rdpasswd", "x")
				.contains("<SIGN>2</SIGN>"));
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "getReaderInfo_XML", "rdid", "CLRA1").contains("<RDNAME>甲读者</RDNAME>"));
		// getUIDBarcode finds the holding by its labelno.
		update("update holding set labelno='CLUID1' where barcode='CLA0001'");
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "getUIDBarcode", "uid", "CLUID1").contains("<BARCODE>CLA0001</BARCODE>"));
		assertTrue(get("/loan/ClusterLoanClient", "cmdACT", "updateBookLoanedInfo_rollback", "barcode", "CLA0001", "m_bInterlib", "1")
				.contains("<MESSAGE>true</MESSAGE>"));
	}

	@Test
	public void clusterLoanRecordsAndLogs() throws Exception {
		signInAdmin();
		update("insert into cluster_loanwork(rdid,rdlib,orglib,barcode,loandate,returndate,duetime) values('CLRA1','999','999','CLX1',sysdate,sysdate+30,sysdate+30)");
		update("insert into log_cluster(logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,data6,remark)"
				+ " values('30001','999','admin','127.0.0.1','CLX1','CLRA1','-','-','-','-','-')");
		// The listing must include the cluster_loanwork row inserted above.
		assertTrue(get("/admin/P_Cluster", "cmdACT", "listCluster_Loanwork", "sql", "initLinkLoan", "pageNo", "1", "mod", "oneXSL", "xsl", "x.xsl")
				.contains("<BARCODE>CLX1</BARCODE>"));
		update("insert into rdclusterloan(rdid,barcode,loandate,returndate) values('CLRL1','CLX2',sysdate,sysdate)");
		// The first listing returns the filter it built in a FILTER element. The text between the
		// tags (indexOf plus 8, the length of "<FILTER>") is sent back as sql, and it must contain
		// r.rdid='CLRL1'.
		String l = get("/admin/P_Cluster", "cmdACT", "listRdclusterloan", "searchKey", "rdid", "searchCOL", "CLRL1", "mod", "oneXSL", "xsl", "x.xsl");
		l = get("/admin/P_Cluster", "cmdACT", "listRdclusterloan", "sql", l.substring(l.indexOf("<FILTER>") + 8, l.indexOf("</FILTER>")), "pageNo", "1",
				"mod", "oneXSL", "xsl", "x.xsl");
		assertTrue(l, l.contains("<BARCODE>CLX2</BARCODE>") && l.contains("r.rdid='CLRL1'"));
		update("delete from rdclusterloan where barcode='CLX2'");
		String x = get("/admin/P_Cluster", "cmdACT", "logqueryLog_ClusterToExcel", "filter", "data1='CLX1'");
		// The Excel export is checked only for an HTTP 200 status.
		assertEquals(x, 200, status);
		assertTrue(get("/admin/P_Cluster", "cmdACT", "logqueryLog_Cluster", "showpage", "1", "filter", "", "mod", "oneXSL", "xsl", "x.xsl")
				.contains("<TABLE>log_cluster</TABLE>"));
	}

	@Test
	public void clusterLoanRecordsRefuseADateThatDoesNotExist() throws Exception {
		signInAdmin();
		String[] add = { "cmdACT", "newRdclusterloan", "mod", "oneDML", "RDID", "CLRD9", "BARCODE", "CLD1", "CIRTYPE", "C", "ORGLIB", "999",
				"ORGLOCAL", "L", "SINGLEPRICE", "20", "TOTALPRICE", "20", "LIBNAME", "甲", "LOANCOUNT", "0", "RETURNDATE", "2027-02-29 00:00:00" };
		assertTrue(post("/admin/P_Cluster", add).contains("增加记录操作失败"));
		add[add.length - 1] = "2027-02-28 10:00:00";
		assertTrue(post("/admin/P_Cluster", add).contains("增加记录操作成功"));
		// The rowid of the added row identifies the record that the updates below change.
		String rowid = value("select rowid from rdclusterloan where barcode='CLD1'");
		for (String[] t : new String[][] { { "2026-11-31 09:00:00", "修改记录操作失败" }, { "2026-11-30 09:00:00", "修改记录操作成功" } }) {
			assertTrue(t[0], post("/admin/P_Cluster", "cmdACT", "updRdclusterloan", "mod", "oneDML", "ROWID", rowid, "RDID", "CLRD9",
					"BARCODE", "CLD1", "CIRTYPE", "C", "ORGLIB", "999", "ORGLOCAL", "L", "SINGLEPRICE", "20", "TOTALPRICE", "20", "LIBNAME", "甲",
					"LOANCOUNT", "0", "LOANDATE", t[0], "RETURNDATE", "2027-02-28 10:00:00").contains(t[1]));
		}
		// Both dates are stored exactly as posted, compared here to the minute.
		assertEquals("2026-11-30 09:00 2027-02-28 10:00",
				value("select to_char(loandate,'yyyy-mm-dd hh24:mi')||' '||to_char(returndate,'yyyy-mm-dd hh24:mi') from rdclusterloan where barcode='CLD1'"));
	}

	@Test
	public void jumpToTheCenterAdministration() throws Exception {
		signInAdmin();
		get("/loan/ColonyCenter", "loginid", "admin", "keyword", "k1");
		// ColonyCenter answers with a redirect to the center's login page that carries the
		// operator and the keyword as passwd.
		assertEquals(302, status);
		assertEquals("http://127.0.0.1:" + center.getPort() + "/interlib/common/Login?cmdACT=opLOGIN&furl=../loan/colonyCenter.jsp"
				+ "&passwd=k1&competno=999libcodeadmin&loginid=admin", location);
	}

	@Test
	public void jumpCarriesAPasswordWithAnAmpersandWhole() throws Exception {
		signInAdmin();
		get("/loan/ColonyCenter", "loginid", "admin", "keyword", "k1&k2");
		// An ampersand in the password must be sent as %26; otherwise the center would read the
		// text after it as a separate parameter.
		assertTrue(location, location.endsWith("&passwd=k1%26k2&competno=999libcodeadmin&loginid=admin"));
	}

	@Test
	public void clusterLoanOfAnItemWhoseCallNumberHasAnApostrophe() throws Exception {
		signInAdmin();
		// The doubled quote in the SQL literal stores a single apostrophe; the cluster loan must
		// copy I561/O'Brien into A's rdclusterloan intact.
		onB("insert into holding(recno,barcode,bookrecno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice,callno)"
				+ " values(91009,'CLB0009',91002,'999','TH','999','TH','T',2,20,20,'I561/O''Brien')");
		String r = desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0009");
		assertTrue(r, r.contains("借书处理成功"));
		assertEquals("I561/O'Brien", value("select callno from rdclusterloan where barcode='CLB0009'"));
		assertTrue(desk("cmdACT", "return", "object", "book", "barcode", "CLB0009").contains("还书处理成功"));
	}

	@Test
	public void clusterMemberNamedWithAnApostropheIsAdded() throws Exception {
		signInAdmin();
		assertTrue(post("/admin/P_Cluster", "cmdACT", "newP_Cluster_Info", "mod", "oneDML", "CLUSTERCODE", "C9", "CLUSTERNAME", "St. Mary's",
				"PROTOCOL", "http", "IPADDRESS", "127.0.0.1", "PORT", "1", "ROOTDIR", "interlib", "ISSTATICIP", "1", "ISCLUSTERLOAN", "0",
				"ISCLUSTERRETURN", "0", "ISUNIONOPAC", "0").contains("增加记录操作成功"));
		// The apostrophe must be stored as given; the row is removed afterwards so that member
		// lists elsewhere are unchanged.
		assertEquals("St. Mary's", value("select clustername from p_cluster_info where clustercode='C9'"));
		update("delete from p_cluster_info where clustercode='C9'");
	}

	@Test
	public void clusterLocationNamedWithAnApostropheIsAdded() throws Exception {
		signInAdmin();
		assertTrue(post("/admin/P_Cluster", "cmdACT", "newP_Cluster_Local", "mod", "oneDML", "LIBCODE", "999", "LOCALCODE", "SM9",
				"NAME", "St. Mary's", "CIRTYPE", "T").contains("新增记录操作成功"));
		assertEquals("St. Mary's", value("select name from p_cluster_local where localcode='SM9'"));
		update("delete from p_cluster_local where localcode='SM9'");
	}

	@Test
	public void aBranchOperatorSetsCenterServiceForItsOwnLibraryOnly() throws Exception {
		// Operator clop2 belongs to library 002. The SSO call below signs in as that operator, and
		// the rule it adds is stored under 002 although 999 was posted.
		update("insert into p_operator(recno,libcode,loginid,passwd,name,sign) values(9811,'002','clop2','x','branch op',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(9811,'admin')");
		update("insert into reader(rdid,rdname,rdlib,rdtype,rdcfstate,rdcenter) values('CLRA7','丙读者','999','T',1,0)");
		send("GET", "/common/SSOServlet", null, "clop2");
		assertTrue(post("/centerloan/CenterHomeConfig", "cmdACT", "addLocalRule", "ruleNo", "LR9", "description", "本馆", "libCode", "999",
				"libLocal", "TH", "bookType", "T", "pass", "1").contains("成功"));
		assertEquals("002", value("select libcode from p_localloan where ruleno='LR9'"));
		post("/centerloan/CenterHomeConfig", "cmdACT", "serviceBatch", "handleAction", "passService", "centerRule", "C1", "libCodeStr", "999",
				"xsl", "x.xsl");
		// A batch grant posted for library 999 by a 002 operator leaves CLRA7's rdcenter at 0.
		assertEquals("0", value("select rdcenter from reader where rdid='CLRA7'"));
	}

	@Test
	public void centerLogListedWithNoFilterGiven() throws Exception {
		signInAdmin();
		update("insert into log_center_home(logtype,libcode,userid,data2) values('90000','999','admin','CLALL')");
		// Empty filter fields must not exclude rows; the row inserted above still has to be
		// listed.
		String r = post("/centerloan/CenterHomeService", "cmdACT", "logQuery", "linkFlag", "1", "xsl", "x.xsl", "table", "log_center_home",
				"LIBCODE", "", "LOGTYPE", "", "USERID", "", "STARDATE", "", "ENDDATE", "", "sel_type", "data2", "sel_content", "", "showpage", "1");
		assertTrue(r, r.contains("<DATA2>CLALL</DATA2>"));
	}

	@Test
	public void interCenterLendRenewReturnAtTheHost() throws Exception {
		signInAdmin();
		String port = baseB.substring(baseB.lastIndexOf(':') + 1, baseB.indexOf("/interlib"));
		String aPort = base.substring(base.lastIndexOf(':') + 1, base.indexOf("/interlib"));
		// 分中心地址：读者证前4位 CLRA 属本中心，主控中心为乙
		assertTrue(post("/centerloan/CenterHomeConfig", "cmdACT", "addCenterAddress", "libSign", "CLRA", "libName", "甲馆", "ipAddress",
				"127.0.0.1", "port", aPort, "centerCode", "CA", "centerName", "甲中心", "loginId", "admin", "passwd", "admin", "hostSign", "0")
				.contains("增加记录成功"));
		// hostSign 1 marks B as the controlling center, so the inter-center rule C1 is defined at
		// B below.
		assertTrue(post("/centerloan/CenterHomeConfig", "cmdACT", "addCenterAddress", "libSign", "HOST", "libName", "主控", "ipAddress",
				"127.0.0.1", "port", port, "centerCode", "CB", "centerName", "主控中心", "loginId", "admin", "passwd", "admin", "hostSign", "1")
				.contains("增加记录成功"));
		ClusterJobsTest b = new ClusterJobsTest().onB();
		b.signInAdmin();
		assertTrue(b.post("/centerloan/CenterHomeConfig", "cmdACT", "addCenterLoan", "ruleNo", "C1", "description", "通借", "price", "100",
				"borrowDate", "30", "loanNum", "5", "overFee", "0.1", "maxFee", "10", "renewNum", "1", "overBorrow", "0", "maxDuty", "100",
				"deposit", "0").contains("增加记录成功"));

		// 为读者开通群际互借
		String r = post("/centerloan/CenterHomeConfig", "cmdACT", "checkRdid", "rdid", "CLRA1", "handleAction", "passService", "centerRule", "C1",
				"deposit", "0");
		// The first and last index of the XML declaration must match, so the reply holds a single
		// XML document.
		assertEquals(r, r.indexOf("<?xml "), r.lastIndexOf("<?xml "));
		// Granting the service sets rdcenter to 1 and writes one log row of type 90601.
		assertEquals("1", value("select rdcenter from reader where rdid='CLRA1'"));
		assertEquals("1", value("select count(*) from log_center_home where logtype='90601'"));
		r = post("/centerloan/CenterRemoteService", "cmdACT", "checkRemoteRdid", "rdid", "CLRA1");
		assertTrue(r, r.contains("<RDNAME>甲读者</RDNAME>") && r.contains("<CENTERRULE>C1</CENTERRULE>"));
		r = post("/centerloan/CenterRemoteService", "cmdACT", "lendBook", "barCode", "CLA0001", "hiddenRdid", "CLRA1", "hiddenRdname", "甲读者",
				"hiddenRdLibCode", "999", "hiddenRdLib", "中心馆", "hiddenRdState", "1", "hiddenRdEnddate", "2099-01-01", "hiddenRdCenter", "1",
				"hiddenCenterRule", "C1", "hiddenCenterName", "甲中心");
		assertTrue(r, r.contains("借出处理成功") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
		// A lend through CenterRemoteService puts A's holding into state 3.
		assertEquals("3", value("select state from holding where barcode='CLA0001'"));
		assertTrue(post("/centerloan/CenterRemoteService", "cmdACT", "handleBook", "handleAction", "renewBook", "barCode", "CLA0001")
				.contains("续借处理成功"));
		assertTrue(post("/centerloan/CenterRemoteService", "cmdACT", "handleBook", "handleAction", "returnBook", "barCode", "CLA0001")
				.contains("还回处理成功"));
		// A second return finds no loan record for the barcode.
		assertTrue(post("/centerloan/CenterRemoteService", "cmdACT", "handleBook", "handleAction", "returnBook", "barCode", "CLA0001")
				.contains("没有条码号为[CLA0001]的文献的外借记录"));
		// 主控中心的馆藏查询、文献回库、远程罚款
		assertTrue(post("/centerloan/CenterRemoteService", "cmdACT", "centerBookQuery", "barCode", "CLA0001").contains("<ISFIND>YES</ISFIND>"));
		assertTrue(post("/centerloan/CenterRemoteService", "cmdACT", "bookReturnDepot", "barCode", "CLA0001").contains("文献回库处理成功"));
		// Returning the item to the depot puts it back into state 2, after which the center's
		// query no longer finds it.
		assertEquals("2", value("select state from holding where barcode='CLA0001'"));
		assertTrue(post("/centerloan/CenterRemoteService", "cmdACT", "centerBookQuery", "barCode", "CLA0001").contains("<ISFIND>NOT</ISFIND>"));
		r = post("/centerloan/CenterRemoteService", "cmdACT", "handleFinance", "financeType", "2", "hiddenBarCode", "CLA0001",
				"hiddenAmerceMoney", "2.5", "hiddenBookMoney", "0", "hiddenPaySign", "0", "hiddenRdid", "CLRA1", "hiddenRdLibCode", "999",
				"hiddenRdLib", "中心馆", "hiddenCenterRule", "C1");
		assertTrue(r, r.contains("罚款 2.5 元，交付成功"));
		// the center's fee report: by operator, type and reader type, with its subtotals (group by rollup)
		update("insert into fin_center_home(rdid,rdlibcode,feetype,fee,regtime,regman,reglib,paysign) values('CLRA1','999','201',2.5,sysdate,'admin','999',1)");
		r = post("/centerloan/CenterHomeService", "cmdACT", "homeGatheringSta", "LIBCODE", "999", "REGMAN", "", "STARDATE", "",
				"ENDDATE", "", "xsl", "x.xsl", "checkFlag", "1", "typeStr", "");
		assertTrue(r, r.contains("<REGMAN>admin</REGMAN>") && r.contains("<RDTYPESIGN>1</RDTYPESIGN>")
				&& r.contains("<REGMANSIGN>1</REGMANSIGN>"));
	}

	@Test
	public void readerAndItemBothAtTheOtherBranchAreLentThere() throws Exception {
		signInAdmin();
		// Both reader and item are at B and the item is in location ZK, so B lends it under rule
		// CL1.
		String r = desk("cmdACT", "loan", "object", "book", "rdid", "CLRB1", "barcode", "CLB0002");
		assertTrue(r, r.contains("借书处理成功"));
		// 读者在OPAC续借（webRenewFromCenter 发给中心的请求），在乙馆办理
		ClusterJobsTest c = new ClusterJobsTest();
		// An OPAC renewal sent to the center is carried out at B for this loan.
		c.savedBase = "http://127.0.0.1:" + center.getPort();
		r = c.post("/loan/ReceiveRequestFromClient", "cmdACT", "webRenewBook", "barcode", "CLB0002", "cluster_ip", "127.0.0.1");
		assertTrue(r, r.contains("续借处理成功"));
		r = desk("cmdACT", "return", "object", "book", "barcode", "CLB0002");
		assertTrue(r, r.contains("还回处理成功"));
	}

	@Test
	public void damageAtTheOtherBranchIsPaidAndRecordedAtThisDesk() throws Exception {
		signInAdmin();
		// B's reader borrows B's item at A's desk; the damage and its payment are taken at A with
		// cluster code B.
		assertTrue(desk("cmdACT", "loan", "object", "book", "rdid", "CLRB2", "barcode", "CLB0003").contains("借书处理成功"));
		String r = desk("cmdACT", "damage", "object", "paydamage", "rdid", "CLRB2", "barcode", "CLB0003", "damage", "3");
		assertTrue(r, r.contains("损坏赔付金额:3.0"));
		desk("cmdACT", "clusterPay", "rdid", "CLRB2", "money", "3", "rdculstercode", "B", "payType", "1", "curfun", "2");
		// The payment is stored in A's cir_fin_cluster as paid, and a log_cir row of type 30021
		// records it.
		assertEquals("3", value("select fee from cir_fin_cluster where rdid='CLRB2' and paysign=1"));
		assertEquals("1", value("select count(*) from log_cir where logtype='30021' and data2='CLRB2'"));
	}

	@Test
	public void clusterInfoCheckAtTheDesk() throws Exception {
		signInAdmin();
		String r = desk("cmdACT", "listClusterInfoCheck", "xsl", "x.xsl");
		// Lists member B together with the center code CENTER registered in startCluster.
		assertTrue(r, r.contains("<CLUSTERCODE>B</CLUSTERCODE>") && r.contains("<CODE>CENTER</CODE>"));
	}

	@Test
	public void renewAllOfAClusterReader() throws Exception {
		signInAdmin();
		assertTrue(desk("cmdACT", "loan", "object", "book", "rdid", "CLRA1", "barcode", "CLB0004").contains("借书处理成功"));
		// allbarcode -1 renews every loan of the reader; each result comes back as a ROW with code
		// 301 for success.
		String r = desk("cmdACT", "renew", "rdid", "CLRA1", "allbarcode", "-1");
		assertTrue(r, r.contains("<MSSAGE><ROW><CODE>301</CODE><MESSAGE>图书条码号[CLB0004]续借处理成功"));
		assertTrue(desk("cmdACT", "return", "object", "book", "barcode", "CLB0004").contains("还书处理成功"));
	}

	@Test
	public void clusterReaderWithoutFinesGetsAZeroTotal() throws Exception {
		signInAdmin();
		String r = post("/loan/circFinance", "cmdACT", "getClusterFinJson", "rdid", "CLRB1", "rdclustercode", "B");
		// A cluster reader with no fines still gets a JSON total of 0.
		assertTrue(r, r.startsWith("{\"totalFee\":0,"));
	}

	@Test
	public void centerLogsListedWithTheirRowid() throws Exception {
		signInAdmin();
		// Both center log tables must list their rows with ROWID.
		for (String table : new String[] { "log_center_home", "log_center_host" }) {
			update("insert into " + table + "(logtype,libcode,userid,data2) values('90000','999','admin','CLLOG')");
			String r = post("/centerloan/CenterHomeService", "cmdACT", "logQuery", "linkFlag", "1", "xsl", "x.xsl", "table", table, "LIBCODE",
					"999", "LOGTYPE", "", "USERID", "", "STARDATE", "", "ENDDATE", "", "sel_type", "data2", "sel_content", "CLLOG", "showpage", "1",
					"userLibCode", "999");
			assertTrue(r, r.contains("<DATA2>CLLOG</DATA2>") && r.contains("<ROWID>"));
		}
	}

	@Test
	public void remoteLoginSignsAnOperatorInOrRefuses() throws Exception {
		assertTrue(get("/common/RemoteLogin", "loginid", "admin", "passwd", "bad", "cmdACT", "remoteLogin", "furl", "../common/minMain.jsp")
				.contains("登陆失败"));
		get("/common/RemoteLogin", "loginid", "admin", "passwd", "admin", "cmdACT", "remoteLogin", "furl", "../common/minMain.jsp");
		// Valid credentials answer with a 302 redirect to furl, and the page reached afterwards
		// shows the signed-in operator.
		assertEquals(302, status);
		assertTrue(get("/common/minMain.jsp").contains("admin"));
	}

	@Test
	public void messagesBuiltAndParsed() throws Exception {
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			// Runs the message classes directly on A's pool. An unknown reader yields an empty
			// RDID, not an error.
			String reader = new ReaderInfo(con, "CLRA1").objectToXMLStr();
			assertEquals("CLRA1", XMLTools.getValueFromXMLString(reader, "RDID"));
			assertEquals("", XMLTools.getValueFromXMLString(new ReaderInfo(con, "nobody").objectToXMLStr(), "RDID"));
			BookInfo local = new BookInfo(con, "CLA0001");
			assertEquals("通借图书", XMLTools.getValueFromXMLString(local.objectToXMLStr(), "TITLE"));
			update("insert into rdclusterloan(rdid,barcode,loandate,returndate) values('CLRA1','CLB9',sysdate,sysdate)");
			// CLB9 exists only as a cluster loan and not as a holding: loaned_rdid is filled from
			// rdclusterloan while the XML BARCODE stays empty.
			BookInfo elsewhere = new BookInfo(con, "CLB9");
			assertEquals("CLRA1", elsewhere.loaned_rdid);
			assertEquals("", XMLTools.getValueFromXMLString(elsewhere.objectToXMLStr(), "BARCODE"));
			update("delete from rdclusterloan where barcode='CLB9'");
		} finally {
			con.close();
		}
		// A missing tag reads as an empty string. getDouble parses " 2.5" and falls back to the
		// default "0" for text that is not a number; trimString returns the default for a blank
		// value.
		assertEquals("", XMLTools.getValueFromXMLString("<A>1</A>", "B"));
		assertEquals(2.5, XMLTools.getDouble(" 2.5", "0"), 0);
		assertEquals(0, XMLTools.getDouble("x", "0"), 0);
		assertEquals("d", XMLTools.trimString(" ", "d"));
	}
}
