/*
 * Checks reader cards from two sides: ZslibInterface, which refuses every card job, and the
 * lending desk at circService, which refuses a card in state 3, 4 or 5. Before each test an admin
 * session is opened and the shared rules are inserted if the static flag says they are missing.
 * The circulation rules are reloaded after those inserts so that the lending test runs under the
 * new reader type, item type and loan rule.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.selledor.utils.circUtil;

/**
 * Reader cards: ZslibInterface issues and changes cards (newReader, updateReader, getRdInfo), but its
 * built-in end date (2021-12-01) refuses every call, even with an operator session; the call is still
 * logged. The card states the desk refuses: 3 lost (phoneService lost), 4 suspended, 5 cancelled.
 * Data of its own: reader type RCT (made through SysLoan), item type RCC, loan rule RCR, readers RC*.
 */
public class ReaderCardTest extends WebAppTest {

	private static final String Z = "/common/ZslibInterface";
	/**
	 * Static, because JUnit builds a new instance for every test. Once it is set, the inserts in
	 * setUp are not run again during this run of the class.
	 */
	private static boolean ready;

	@Before
	public void signIn() throws Exception {
		signInAdmin();
		setUp();
	}

	private synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		// The reader type is added through SysLoan's oneDML path, with the insert passed as the
		// sql parameter. The item type, loan rule and rule link are inserted directly.
		assertTrue(post("/admin/SysLoan", "cmdACT", "newRCTYPE", "mod", "oneDML", "sql",
				"insert into p_rctype(readertype,libcode,descripe,borrownum,maxborrownum,sign,libsign,valdate) values('RCT','999','card test',2,4,1,1,365)")
				.contains("新增记录操作成功"));
		update("insert into p_bctype(cirtype,libcode,name,loannumsign) values('RCC','999','general',0)");
		update("insert into p_loanrule(ruleno,libcode,descripe,rulestate,maxdate,loannum) values('RCR','999','30 days',1,30,5)");
		update("insert into p_cirrule(libcode,readertype,cirtype,ruleno,localcode) values('999','RCT','RCC','RCR','ZK')");
		// Reloads the circulation rules so that the new RCT/RCC/RCR combination applies to the
		// lends in theDeskRefusesALostSuspendedOrCancelledCard.
		circUtil.reloadCircRules();
		ready = true;
	}

	@Test
	public void zslibInterfaceRefusesCardJobsAtItsEndDateAndLogsThem() throws Exception {
		// The shared start of every refusal: verified 0, state 0, then the expiry tip.
		String refused = "<verified>0</verified><state>0</state><tips><tip>您的API使用期限已到期!";
		assertTrue(post(Z, "cmdACT", "newReader", "rdid", "RC001", "rdname", "Card One", "rdcfstate", "1", "rdtype", "RCT",
				"rdlib", "999", "rdstartdate", "2026-01-01").contains(refused));
		assertTrue(post(Z, "cmdACT", "updateReader", "rdid", "RC001", "rdcfstate", "4").contains(refused));
		assertTrue(get(Z, "cmdACT", "getRdInfo", "rdid", "RC001").contains(refused));
		// The refused newReader wrote no reader row, yet interfacelog still records updateReader
		// with the method post.
		assertEquals("0", value("select count(*) from reader where rdid='RC001'"));
		assertEquals("post", value("select max(method) from interfacelog where cmd='updateReader'"));
	}

	@Test
	public void theDeskRefusesALostSuspendedOrCancelledCard() throws Exception {
		update("insert into reader(rdid,rdname,rdpasswd,rdlib,rdtype,rdlibtype,rdcfstate,rdstartdate,rdenddate)"
				+ " values('RC002','Card Two','123456','999','RCT','RCT',1,sysdate-1,sysdate+300)");
		update("insert into biblios(bookrecno,title,author,isbn,price) values(96001,'Card book','A','978','20')");
		update("insert into holding(recno,barcode,bookrecno,callno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice)"
				+ " values(96001,'RCB1',96001,'I24/1','999','ZK','999','ZK','RCC',2,20,20)");
		// lost by the reader's phone service, then suspended and cancelled
		assertTrue(post("/loan/phoneService", "cmdACT", "lost", "reader", "RC002").contains("0"));
		assertEquals("3", value("select rdcfstate from reader where rdid='RC002'"));
		for (String state : new String[] { "3", "4", "5" }) {
			update("update reader set rdcfstate=? where rdid='RC002'", state);
			// The loop sets each state directly, and each one yields code 102 with the card-state
			// message.
			assertTrue(state, lend("RC002", "RCB1").contains("<CODE>102</CODE><MESSAGE>当前读者证处于状态："));
		}
		// None of the refused attempts left a loan row for the item.
		assertNull(value("select rdid from loan_work where barcode='RCB1'"));
		update("update reader set rdcfstate=1 where rdid='RC002'");
		// Back in state 1, the same card and item get past the state check and answer with code
		// 210.
		assertTrue(lend("RC002", "RCB1").contains("<CODE>210</CODE>"));
	}

	private String lend(String rdid, String barcode) throws Exception {
		return post("/loan/circService", "cmdACT", "loan", "object", "book", "rdid", rdid, "barcode", barcode);
	}
}
