package com.selledor.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selledor.utils.circUtil;

/** Renewal limits seen from the OPAC (WebReader DoReloan through circUtil.WebRenewBook). */
public class OpacRenewalTest extends WebAppTest {

	@BeforeClass
	public static void rules() throws Exception {
		update("delete from p_local where localcode='OPL1'");
		update("insert into p_local(libcode,localcode,name) values('999','OPL1','OPAC stack')");
		update("delete from p_rctype where readertype='OPR'");
		update("insert into p_rctype(readertype,libcode,descripe,borrownum,maxborrownum,sign,libsign,maxresnum,ressign,resdatenum) values('OPR','999','opac',3,3,1,1,3,1,7)");
		update("delete from p_bctype where cirtype='OPC'");
		update("insert into p_bctype(cirtype,libcode,name,loannumsign,ispreviservice) values('OPC','999','opac books',0,1)");
		update("delete from p_loanrule where ruleno='OPL'");
		update("insert into p_loanrule(ruleno,libcode,descripe,rulestate,maxdate,loannum,renewtype,renewnum,renewdate,overfee,maxfee,losetype,loserate)"
				+ " values('OPL','999','opac 30 days',1,30,3,2,1,15,0.1,10,1,2)");
		update("delete from p_cirrule where ruleno='OPL'");
		update("insert into p_cirrule(libcode,readertype,cirtype,ruleno,localcode) values('999','OPR','OPC','OPL','OPL1')");
		circUtil.reloadCircRules();
		update("delete from p_op_roles where operatorrecno=902");
		update("delete from p_operator where recno=902");
		update("insert into p_operator(recno,libcode,loginid,passwd,name,worksite,sign) values(902,'999','opacdesk','x','desk','OPL1',1)");
		update("insert into p_op_roles(operatorrecno,roleno) values(902,'admin')");
		update("delete from reader where rdid='OP01'");
		update("insert into reader(rdid,rdname,rdpasswd,rdloginid,rdlib,rdtype,rdlibtype,rdcfstate,rdstartdate,rdenddate) values('OP01','续借读者','p','OP01','999','OPR','OPR',1,sysdate-30,sysdate+300)");
		update("delete from biblios where bookrecno=9801");
		update("insert into biblios(bookrecno,title,author,price) values(9801,'续借的书','作者','20')");
		update("delete from holding where barcode='OPB1'");
		update("insert into holding(recno,barcode,bookrecno,callno,orglib,orglocal,curlib,curlocal,cirtype,state,singleprice,totalprice) values(98001,'OPB1',9801,'I1','999','OPL1','999','OPL1','OPC',2,20,20)");
	}

	@Test
	public void oneRenewalByTheRuleThenRefused() throws Exception {
		OpacRenewalTest desk = new OpacRenewalTest();
		desk.send("GET", "/common/SSOServlet", null, "opacdesk");
		String loan = desk.post("/loan/circService", "cmdACT", "loan", "object", "book", "rdid", "OP01", "barcode", "OPB1");
		assertTrue(loan, "OP01".equals(value("select rdid from loan_work where barcode='OPB1'")));
		String due = value("select to_char(returndate,'YYYY-MM-DD') from loan_work where barcode='OPB1'");

		get("/webemail/rss", "rdid", "OP01", "pwd", "p", "cmd", "listEmail");
		String r = get("/websearch/WebReader", "cmdACT", "DoReloan", "barcode", "OPB1");
		assertTrue(r, r.contains("<SUCCESS>0</SUCCESS>"));
		assertEquals("1", value("select loancount from loan_work where barcode='OPB1'"));
		assertEquals(value("select to_char(to_date(?,'YYYY-MM-DD')+15,'YYYY-MM-DD') from dual", due),
				value("select to_char(returndate,'YYYY-MM-DD') from loan_work where barcode='OPB1'"));

		String again = get("/websearch/WebReader", "cmdACT", "DoReloan", "barcode", "OPB1");
		assertTrue(again, again.contains("<SUCCESS>1</SUCCESS>"));
		assertEquals("1", value("select loancount from loan_work where barcode='OPB1'"));
	}
}
