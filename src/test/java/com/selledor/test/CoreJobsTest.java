/*
 * Runs the administrator's jobs over HTTP against the running web application and checks each
 * reply's text together with the database rows it leaves behind. Each test starts from a fresh
 * administrator sign-in made in signIn. A second instance of the class acts as another user, with
 * its own sign-in sent through send. Tests that change shared rows either put them back themselves
 * or use their own codes ('t1', 'TLOC', 'T01', the TESTMARC files).
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The foundation's jobs: sign-in through the sign-on proxy header, SysOperator (roles, operators,
 * own password, IP limits), SysLib (branches, holding locations, the licence check), Misc (MARC
 * template and script files).
 */
public class CoreJobsTest extends WebAppTest {

	/**
	 * Runs before every test, so the status and location checked in the first test are those of
	 * the administrator's sign-in reply.
	 */
	@Before
	public void signIn() throws Exception {
		signInAdmin();
	}

	@Test
	public void adminSignsInAndAnUnknownIdIsRefused() throws Exception {
		// A successful sign-in answers with a redirect to the main page rather than serving a
		// page.
		assertEquals(302, status);
		assertTrue(location.endsWith("/interlib/common/maxMain.jsp"));
		assertTrue(get("/common/maxMain.jsp").contains("admin"));

		// A separate instance is used so that the unknown id's request and its result are not tied
		// to the administrator's sign-in.
		CoreJobsTest other = new CoreJobsTest();
		String r = other.send("GET", "/common/SSOServlet", null, "nobody");
		assertTrue(r.contains("您暂无权限访问"));
		other.get("/common/maxMain.jsp");
		// Without a sign-in the main page redirects instead of answering 200.
		assertEquals(302, other.status);
	}

	@Test
	public void rolesAndAnOperatorWithARole() throws Exception {
		assertTrue(get("/admin/SysOperator", "cmdACT", "listROLES", "mod", "oneXSL", "xsl", "listROLES.xsl")
				.contains("<COMPETNO>SysOperator_listROLES</COMPETNO>"));
		assertTrue(post("/admin/SysOperator", "cmdACT", "newROLES", "mod", "batchDML", "ROLENO", "t1", "sql",
				"insert into p_roles(roleno,libcode,rolename,competno) values('t1','999','r','SysOperator_updPersonInfo')]]"
						+ "insert into p_roles(roleno,libcode,rolename,competno) values('t1','999','r','SysLib_listLOCAL')")
				.contains("新增记录操作成功"));
		// The same {{recno}} appears in the operator insert and in inRoleSql, so the operator row
		// and its role link share one record number.
		assertTrue(post("/admin/SysOperator", "cmdACT", "newOPERATORS", "mod", "oneDML", "LOGINID", "t1op", "sql",
				"insert into p_operator(recno,libcode,loginid,passwd,name,sign) values({{recno}},'999','t1op','p1','t',1)",
				"inRoleSql", "insert into p_op_roles values({{recno}},'t1')").contains("新增记录操作成功"));
		String recno = value("select recno from p_operator where loginid='t1op'");
		assertTrue(Integer.parseInt(recno) >= 100);
		assertEquals("2", value("select count(*) from p_op_compets where operatorrecno=" + recno));

		// the new operator holds its role's privileges only
		CoreJobsTest op = new CoreJobsTest();
		// Signs in as the operator created above; the 302 shows the sign-in was accepted.
		op.send("GET", "/common/SSOServlet", null, "t1op");
		assertEquals(302, op.status);
		// The role has no SysOperator_listROLES privilege, so listing roles is refused.
		assertTrue(op.get("/admin/SysOperator", "cmdACT", "listROLES", "mod", "oneXSL", "xsl", "x.xsl")
				.contains("您没有角色管理的权限"));
		// SysLib_listLOCAL is one of the role's two privileges, so this list is served.
		assertTrue(op.get("/admin/SysLib", "cmdACT", "listLOCAL", "mod", "oneXSL", "xsl", "x.xsl").contains("<ROWSET>"));
	}

	@Test
	public void operatorListAndSessionInfoAreOneXmlDocument() throws Exception {
		for (String act : new String[] { "listOPERATORS", "getSessionInfo" }) {
			String r = get("/admin/SysOperator", "cmdACT", act, "xsl", "o.xsl");
			// The reply is passed as the failure message so a broken document shows its full text.
			assertTrue(r, oneDocument(r).contains("<LOGINID>admin</LOGINID>"));
		}
	}

	@Test
	public void ownPasswordNeedsTheOldOne() throws Exception {
		// Sets a known old password first, so both the wrong-password and the right-password cases
		// are certain.
		update("update p_operator set passwd='old1' where loginid='admin'");
		assertTrue(post("/admin/SysOperator", "cmdACT", "updatePasswd", "oldpasswd", "wrong", "newpasswd1", "new1",
				"newpasswd2", "new1").contains("旧密码输入错误"));
		// A refused change must leave the stored password untouched.
		assertEquals("old1", value("select passwd from p_operator where loginid='admin'"));
		assertTrue(post("/admin/SysOperator", "cmdACT", "updatePasswd", "oldpasswd", "old1", "newpasswd1", "new1",
				"newpasswd2", "new1").contains("密码修改成功"));
		assertEquals("new1", value("select passwd from p_operator where loginid='admin'"));
		update("update p_operator set passwd='admin' where loginid='admin'");
	}

	@Test
	public void ipLimitsAddAndList() throws Exception {
		assertTrue(post("/admin/SysOperator", "cmdACT", "newIpLimit", "mod", "oneDML", "limittype", "1", "ipaddress",
				"10.1.2.3", "memoinfo", "desk").contains("新增记录操作成功"));
		assertTrue(get("/admin/SysOperator", "cmdACT", "listIpLimit", "mod", "oneXSL", "xsl", "x.xsl")
				.contains("<IPADDRESS>10.1.2.3</IPADDRESS>"));
		// Adding the limit must also leave at least one entry of this log type.
		assertFalse("0".equals(value("select count(*) from log_sys where logtype='02201'")));
	}

	@Test
	public void branchesAndHoldingLocations() throws Exception {
		assertTrue(get("/admin/SysLib", "cmdACT", "listLIBCODE", "mod", "oneXSL", "xsl", "x.xsl")
				.contains("<LIBCODE>999</LIBCODE>"));
		// Unlike newLIBCODE, the sql here is only the value list, not a full insert statement.
		assertTrue(post("/admin/SysLib", "cmdACT", "newLOCAL", "mod", "oneDML", "LIBCODE", "999", "LOCALCODE", "TLOC",
				"sql", "'999','TLOC','书库','1',1").contains("新增记录操作成功"));
		assertTrue(get("/admin/SysLib", "cmdACT", "listLOCAL", "mod", "oneXSL", "xsl", "x.xsl")
				.contains("<LOCALCODE>TLOC</LOCALCODE>"));
		// The row's rowid is read back and sent wrapped in single quotes.
		String rowid = value("select rowid from p_local where localcode='TLOC'");
		assertTrue(post("/admin/SysLib", "cmdACT", "updLOCAL", "mod", "oneDML", "ROWID", "'" + rowid + "'", "LIBCODE",
				"999", "LOCALCODE", "TLOC", "sql", "name='借阅书库'").contains("修改记录操作成功"));
		assertEquals("借阅书库", value("select name from p_local where localcode='TLOC'"));
	}

	@Test
	public void addingABranchNeedsTheLicence() throws Exception {
		String r = post("/admin/SysLib", "cmdACT", "newLIBCODE", "mod", "oneDML", "LIBCODE", "T01", "sql",
				"insert into p_libcode(libcode,simplename) values('T01','t')");
		assertTrue(r.contains("您的分馆数量已达到授权分馆数量"));
		assertEquals("0", value("select count(*) from p_libcode where libcode='T01'"));
	}

	@Test
	public void marcTemplateAndScriptFiles() throws Exception {
		// The basedir system property gives the project root; without it the path is taken as two
		// levels up from the working directory.
		File dir = new File(System.getProperty("basedir", "../.."), "src/main/webapp/order/javascript");
		// File names are built from marcname, booktype and a TEMP or SCRIPT suffix, so "TESTMARC"
		// with booktype "9" gives TESTMARC9TEMP.js.
		File temp = new File(dir, "TESTMARC9TEMP.js");
		File script = new File(dir, "TESTMARC9SCRIPT.js");
		try {
			assertTrue(post("/admin/Misc", "cmdACT", "saveMARCTEMP", "marcname", "TESTMARC", "booktype", "9", "aqutemp",
					"200  a\"t\"", "caltemp", "690").contains("模版文件已经成功生成"));
			// The double quotes in aqutemp must be written to the file with a backslash before
			// each one.
			assertTrue(new String(java.nio.file.Files.readAllBytes(temp.toPath()), "UTF-8").contains("200  a\\\"t\\\""));

			update("insert into biblios(bookrecno,marccontent) values(987654,'200  \u001fatitle')");
			assertTrue(post("/admin/Misc", "cmdACT", "saveMARCSCRIPT", "marcname", "TESTMARC", "booktype", "9",
					"marcrecno", "987654").contains("已经成功生成"));
			assertTrue(new String(java.nio.file.Files.readAllBytes(script.toPath()), "UTF-8").contains("\\u001fatitle"));

			assertTrue(post("/admin/Misc", "cmdACT", "saveMARCTEMP", "marcname", "../TESTMARC", "booktype", "9",
					"aqutemp", "a", "caltemp", "b").contains("模版文件生成失败"));
			assertFalse(new File(dir.getParentFile(), "TESTMARC9TEMP.js").exists());
		} finally {
			// The generated files are deleted even when an assertion fails.
			temp.delete();
			script.delete();
		}
	}
}
