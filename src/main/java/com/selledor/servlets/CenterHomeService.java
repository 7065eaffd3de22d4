/*
 * Serves a library group's cross-library lending pages as one servlet that dispatches on the
 * cmdACT request parameter and answers with XML for each action. Every request first needs a
 * UserSession stored in the HTTP session under "op", then takes one pooled JDBC connection from
 * the DbConnectionCache fetched in init. Most branches check a privilege and call CenterUtil,
 * CenterServiceUtil or DbUtil. They wrap the results in a ROWSET document or merge them with the
 * session XML, and write them out through xmlUtils.showXMLPage. Some actions also log in to a
 * remote branch server over HTTP with HttpUnit to fetch reader data. Any exception ends in a
 * generic error page, and the finally block returns the connection.
 */
package com.selledor.servlets;

import com.selledor.utils.CenterServiceUtil;
import com.selledor.utils.CenterUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stateless apart from the shared pool reference, so one instance serves all requests
 * concurrently; per-request data lives only in local variables of processRequest.
 */
public class CenterHomeService extends HttpServlet {

	/**
	 * Set once in init and only read afterwards; every request borrows its connection from here.
	 */
	DbConnectionCache cp;

	/**
	 * Gets the instance of the connection pool.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// The superclass init must run first so that getServletConfig and related calls keep
		// working for this servlet.
		super.init(config);
		try {
			// A failure to reach the pool is rethrown as a ServletException, so the container will
			// not put this servlet into service with a null pool.
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Handles all client requests sent via doGet or doPost. Checks the user
	 * session and permission, gets the database connection and executes the
	 * operation given by the cmdACT parameter.
	 * 
	 * @param req
	 *            Servlet request object
	 * @param res
	 *            Servlet response object
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Set incoming request encoding type
		req.setCharacterEncoding("UTF-8");
		// Get the session from the request
		HttpSession session = req.getSession(true);
		// Get the user info from the session
		UserSession us = (UserSession) session.getAttribute("op");
		// Invalid user.
		if (us == null) {
			// A missing "op" attribute means no login for this session; the redirect happens
			// before any connection is taken, so nothing needs closing.
			res.sendRedirect("noLogin.html");
			return;
		}

		// Read once up front because several query branches merge this XML into their output so
		// the stylesheet can see the operator's session data.
		String sessionXML = us.getSessionXML();

		// The Connection object
		Connection con = null;
		// Everything that uses the connection sits in this try, so any thrown exception, including
		// a NumberFormatException from parameter parsing, lands in the generic error page below.
		try {
			// Get the database from the connection pool
			con = cp.getConnection();
			// Get operate type
			String cmdACT = req.getParameter("cmdACT");

			// Operate according to the operate type
			String message = "";
			// Shared across branches; only handleBook writes a value that reaches the output, as
			// the CENTERNAME element.
			String centerName = "";

			// -----------------------------------
			// 根据读者证号检索读者信息
			if (cmdACT.equals("checkRemoteRdid")) {
				// Each branch repeats the privilege check and closes the connection before
				// returning, so a denied request never runs a query.
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}

				// Get incoming parameters
				String rdid = req.getParameter("remoteRdid");
				String returnMsg = "";
				String libCodeSign = "";
				String readerInfoXML = "";
				String photoHttp = "";

				String searchCenter = "";
				String sql = "select a.rdid,a.rdname,a.rdlib,b.name,a.rdcfstate,TO_CHAR(a.rdenddate,'YYYY-MM-DD') as rdenddate,a.rdcenter "
						+ "from reader a,p_libcode b where a.rdid='"
						+ rdid
						+ "' and a.rdlib=b.libcode";
				String isHaveSql = "select rdid from reader where rdid='" + StringUtil.changeForSafeSql(rdid)
						+ "'";
				DbUtil.sqlSELECT(con, isHaveSql);
				// Get libcode sign from rdid
				libCodeSign = rdid.substring(0, 4);
				// The center name is looked up here, but this branch never writes it into its
				// response.
				centerName = CenterUtil.getCenterName(con, rdid);
				// The third argument selects which stored address of the branch is returned. In
				// this servlet 1 is used as the login URL, 2 as the base URL for reader queries
				// and 3 as the photo URL. The string "-1" means no address is configured.
				String loginHttp = CenterUtil.getRemoteHttp(con, libCodeSign, 1,
						false);
				photoHttp = CenterUtil.getRemoteHttp(con, libCodeSign, 3, false);
				// The photo URL is completed by appending the reader id as a query value, so the
				// stored address is expected to end ready for "RDID=".
				if (!photoHttp.equals("-1"))
					photoHttp += "RDID=" + rdid;
				String readerHttp = "";
				// No local center address record
				if (loginHttp.equals("-1")) {
					// With no login address the remote call is skipped entirely; this text reaches
					// the client in the SYSINFO element of the fallback document built below.
					searchCenter = "分中心服务器检索不到读者证号 [" + rdid + "]所属的的分中心地址记录，请先配置！";
				} else {
					// try to link to the remote server
					try {
						// Get Http of remote system
						readerHttp = CenterUtil.getRemoteHttp(con, libCodeSign, 2,false);
						// Close alert
						HttpUnitOptions
								.setExceptionsThrownOnScriptError(false);
						// Make a WebConveration
						WebConversation WC = new WebConversation();
						// The login request and the reader request below go through the same
						// WebConversation, which keeps cookies between calls, so the reader query
						// runs inside the session the login opened.
						WebRequest request = new GetMethodWebRequest(loginHttp);
						WebResponse resp = WC.getResponse(request);
						// Get return text
						String returnText = resp.getText();
						// Login OK
						if (returnText.indexOf("登陆失败") == -1) {
							message = "中心服务器系统与读者所属分中心系统联接成功！";
							// The remote servlet is asked for the same getReaderInfo action that
							// this servlet implements further down, so the branch reply has the
							// same ROWSET shape that this code splices.
							WebResponse webresp = WC.getResponse(readerHttp
									+ "cmdACT=getReaderInfo&remoteRdid=" + rdid);
							// Return text
							readerInfoXML = webresp.getText();
						} else {
							// login failed
							message = "本地系统与远程分中心系统联接失败！";
						}
					}// try
					catch (Exception e) {
						// Any network or HttpUnit failure is reduced to a message; readerInfoXML
						// stays empty, so the fallback document is built below.
						message = "中心服务器系统与读者所属分中心系统联接失败！";
					}
				}
				// --------------------------------------------------
				// combine the local center data and remote center data
				// --------------------------------------------------
				StringBuffer readerBuff = new StringBuffer();
				// When the remote reply is a ROWSET document, SYSINFO and ACTION are inserted just
				// before its closing tag, so the client gets the remote rows plus these two
				// elements in one document.
				if (readerInfoXML.indexOf("</ROWSET>") != -1) {
					readerBuff.append(readerInfoXML.substring(0, readerInfoXML
							.indexOf("</ROWSET>")));
					readerBuff.append("<SYSINFO>").append(searchCenter).append(
							"</SYSINFO>\n");
					readerBuff.append("<ACTION>").append("CHECKRDID").append(
							"</ACTION>\n");
					readerBuff.append(readerInfoXML.substring(readerInfoXML
							.indexOf("</ROWSET>")));
				} else {
					// Fallback used when no usable remote reply arrived. It produces a minimal
					// ROWSET that carries only the status elements, with SYSMSG left empty.
					readerBuff.append("<?xml version = '1.0'?>\n");
					readerBuff.append("<ROWSET>\n");
					readerBuff.append("<SYSMSG>").append(returnMsg).append(
							"</SYSMSG>\n");
					readerBuff.append("<SYSINFO>").append(searchCenter).append(
							"</SYSINFO>\n");
					readerBuff.append("</ROWSET>\n");
				}

				xmlUtils.showXMLPage(res, readerBuff.toString());
			}
			// Get host info
			else if (cmdACT.equals("getHostInfo")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("remoteRdid");
				String centerRule = req.getParameter("rule");
				String serverInfo = "";
				// A fresh CenterServiceUtil is made per request. Mode 1 with the client-supplied
				// rule gives the host check result, which is wrapped in HOSTXML beside the
				// reader's arrears and current loans.
				CenterServiceUtil serviceUtil = new CenterServiceUtil();
				String hostInfoXML = serviceUtil.excuteCheck(con, rdid, 1,
						centerRule);
				double arrear = serviceUtil.getArrear(con, rdid);
				String loanXML = CenterUtil.getReaderLoanXML(con, rdid);

				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<HOSTXML>").append(hostInfoXML).append(
						"</HOSTXML>");
				// The arrears double is appended with Java's default formatting, so 12.5 shows as
				// "12.5" and zero as "0.0".
				xmlBuff.append("<ARREAR>").append(arrear).append("</ARREAR>");
				xmlBuff.append(loanXML);
				xmlBuff.append("</ROWSET>\n");

				xmlUtils.showXMLPage(res, xmlBuff.toString());
				con.close();
			} else if (cmdACT.equals("deleteBook")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}

				String barCode = req.getParameter("barCode");
				String userLibCode = req.getParameter("userLibCode");
				String userID = req.getParameter("userID");
				String msg = "";
				String flag = "false";
				// The result code picks the outcome. 1 means the item is still on loan and the
				// delete is refused, 2 means there is no holding record for this barcode, and only
				// 0 allows the delete below. Any other value leaves msg empty and flag "false".
				int num = CenterUtil.checkLoanAndHolding(con, barCode);
				if (num == 1) {
					msg = "分中心外借文献处于外借状态，系统拒绝回库处理！";
				}
				if (num == 2) {
					msg = "分中心临时文献馆藏库没有条码号为[" + barCode + "]的记录！";
				}
				if (num == 0) {
					String deleteSql = "delete from center_holding where barcode='"
							+ StringUtil.changeForSafeSql(barCode) + "'";
					try {
						// The string "-1" from doDML is treated as failure; any other result
						// counts as success and is logged before the success message is set.
						String returnStr = DbUtil.doDML(con, deleteSql,
								"oneDML");
						if (!returnStr.equals("-1")) {
							// Audit entry for the removal, with the operator's library code, user
							// id and client address taken from the request and the barcode stored
							// in its own field.
							CenterUtil.hostLog(con, "90406", 
									userLibCode,
                userID, req.getRemoteAddr(), "", 0, "", barCode, "");

							msg = "分中心临时文献馆藏库条码号为[" + barCode + "]的记录删除成功！";
							flag = "true";
						} else {
							msg = "分中心临时文献馆藏库条码号为[" + barCode + "]的记录删除失败！";
						}
					} catch (Exception e) {
						msg = "分中心临时文献馆藏库条码号为[" + barCode + "]的记录删除失败！";
					}
				}
				// PROCESSFLAG is "true" only when the delete and its log entry both completed, so
				// the client can tell success apart from each refusal message.
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<MESSAGE>").append(msg).append("</MESSAGE>\n");
				xmlBuff.append("<PROCESSFLAG>").append(flag).append(
						"</PROCESSFLAG>\n");
				xmlBuff.append("</ROWSET>");

				xmlUtils.showXMLPage(res, xmlBuff.toString());
			}
			// get reader Info
			else if (cmdACT.equals("getReaderInfo")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("remoteRdid");
				String returnMsg = "";
				CenterServiceUtil serviceUtil = new CenterServiceUtil();
				try {
					// Errors from processReader are swallowed, so the reply still carries the
					// reader XML with an empty SYSMSG instead of failing the whole request.
					returnMsg = serviceUtil.processReader(con, rdid, 1);
				} catch (Exception e) {
				}
				String readerXML = CenterUtil.getReaderInfoXML(con, rdid);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<SYSMSG>").append(returnMsg).append("</SYSMSG>");

				xmlBuff.append(readerXML);
				xmlBuff.append("</ROWSET>\n");

				xmlUtils.showXMLPage(res, xmlBuff.toString());
			}
			// get center Holding Info
			else if (cmdACT.equals("getCenterHoldingInfo")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String barCode = req.getParameter("barCode");
				// The third argument 3 selects the kind of book record returned; handleBook passes
				// 2 for the same call.
				String bookXML = CenterUtil.getBookInfoXML(con, barCode, 3);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append(bookXML);
				xmlBuff.append("</ROWSET>\n");

				xmlUtils.showXMLPage(res, xmlBuff.toString());

			}
			// get Loan Info
			else if (cmdACT.equals("getLoanInfo")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("remoteRdid");
				String returnMsg = "";
				CenterServiceUtil serviceUtil = new CenterServiceUtil();
				// Only the loan list is returned; the returnMsg and serviceUtil declared here do
				// not reach the response.
				String loanXML = CenterUtil.getReaderLoanXML(con, rdid);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");

				xmlBuff.append(loanXML);
				xmlBuff.append("</ROWSET>\n");

				xmlUtils.showXMLPage(res, xmlBuff.toString());
			}
			// get center rules information
			else if (cmdACT.equals("getCenterRulesInfo")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("remoteRdid");
				String centerRulesXML = "";
				double arrear = 0;
				int lendCount = 0;
				// The three lookups share one try, so a failure leaves the later values at their
				// defaults. For example, if getArrear throws, ARREAR is 0.0 and LENDCOUNT is 0
				// even when the rules XML was read.
				try {
					centerRulesXML = CenterUtil.getCenterRulesXML(con);
					arrear = CenterUtil.getArrear(con, rdid);
					lendCount = CenterUtil.getLendBookCount(con, rdid);

				} catch (Exception e) {
				}
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<ARREAR>").append(arrear).append("</ARREAR>\n");
				xmlBuff.append("<LENDCOUNT>").append(lendCount).append(
						"</LENDCOUNT>\n");
				xmlBuff.append(centerRulesXML);
				xmlBuff.append("</ROWSET>\n");
				xmlUtils.showXMLPage(res, xmlBuff.toString());
			}
			// get center rules information
			else if (cmdACT.equals("getCenterHostRules")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				// Same rules XML as getCenterRulesInfo but without the reader-specific arrears and
				// loan count, so no reader id is needed.
				String centerRulesXML = "";
				try {
					centerRulesXML = CenterUtil.getCenterRulesXML(con);
				} catch (Exception e) {
				}
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append(centerRulesXML);
				xmlBuff.append("</ROWSET>\n");
				xmlUtils.showXMLPage(res, xmlBuff.toString());
			}
			// handle remote lend book
			else if (cmdACT.equals("remoteLendBook")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String endMsg = "";
				String operator = req.getParameter("operator");
				String workLib = req.getParameter("workLib");
				String rdid = req.getParameter("remoteRdid");
				String rdLibCode = req.getParameter("rdLibCode");
				String rdLibName = req.getParameter("rdLibName");
				String localName = req.getParameter("localName");
				String centerRule = req.getParameter("centerRule");
				String barCode = req.getParameter("barCode");
				String bookInfo = req.getParameter("bookInfo");
				String centerProcessFlag = "false";
				String loanXML = "";
				String bookrecno = "";// 书号
				String title = "";// 题名
				String attachment = "";// 附注项
				String isbn = "";// isbn号
				String publisher = "";// 出版社
				String pubdate = "";// 出版日期
				String author = "";// 个人著者
				String classno = "";// 分类号
				String price = "";// 价格
				String orglib = "";// 原馆藏图书馆
				String orglocal = "";// 原配置
				String curlib = "";// 现馆藏图书馆
				String curlocal = "";// 现配置
				CenterServiceUtil serviceUtil = new CenterServiceUtil();
				double arrear = serviceUtil.getArrear(con, rdid);
				// Mode 2 runs the host-side eligibility check for this reader and barcode under
				// the given rule, and lending goes ahead only if the reply contains a true
				// PROCESSFLAG.
				String returnMsg = serviceUtil.hostExcuteCheck(con, rdid, 2,
						"libCode", barCode, centerRule);
				if (returnMsg.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1) {
					// bookInfo is one string with fields separated by "]]", in the order assigned
					// below. At least 13 parts are needed; with fewer the lend is silently skipped
					// and handleLendInfo stays empty.
					String[] bookArray = bookInfo.split("]]");
					String handleLendInfo = "";
					if (bookArray.length > 12) {
						bookrecno = bookArray[0];
						title = bookArray[1];
						attachment = bookArray[2];
						isbn = bookArray[3];
						publisher = bookArray[4];
						pubdate = bookArray[5];
						author = bookArray[6];
						classno = bookArray[7];
						price = bookArray[8];
						orglib = bookArray[9];
						orglocal = bookArray[10];
						curlib = bookArray[11];
						curlocal = bookArray[12];
						// 这里进行本馆借阅操作
						handleLendInfo = serviceUtil.hostHandleLend(con, rdid,
								rdLibCode, rdLibName, localName, orglib,
								barCode, centerRule, bookrecno, title,
								attachment, isbn, publisher, pubdate, author,
								classno, price, orglib, orglocal, curlib,
								curlocal, operator, workLib, req
										.getRemoteAddr());
						// Only a true PROCESSFLAG in the lend reply sets the outer PROCESSFLAG to
						// "true"; a passed check alone is not enough.
						if (handleLendInfo
								.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1) {
							// 如果借书成功
							centerProcessFlag = "true";
						}
					}// if (bookArray.length>12) 群际互借信息有效
					// On a passed check the lend reply becomes the message, which is empty when
					// bookInfo had too few fields; on a failed check the check reply is returned
					// instead.
					endMsg = handleLendInfo;
				} else {
					endMsg = returnMsg;
				}
				// The loan list is reloaded after the lend attempt, so the client sees the state
				// after any new loan.
				loanXML = CenterUtil.getReaderLoanXML(con, rdid);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<PROCESSFLAG>").append(centerProcessFlag)
						.append("</PROCESSFLAG>\n");
				xmlBuff.append("<SYSMSG>").append(endMsg).append("</SYSMSG>\n");
				xmlBuff.append("<ARREAR>").append(arrear).append("</ARREAR>\n");
				xmlBuff.append(loanXML);
				xmlBuff.append("</ROWSET>\n");
				xmlUtils.showXMLPage(res, xmlBuff.toString());
			} else if (cmdACT.equals("handleFinance")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("remoteRdid");
				String rdLibCode = req.getParameter("rdLibCode");
				String rdLibName = req.getParameter("rdLibName");
				String curLocal = req.getParameter("curLocal");
				String curLib = req.getParameter("curLib");
				String admin = req.getParameter("admin");
				String centerRule = req.getParameter("centerRule");
				String barCode = req.getParameter("barCode");
				String financeType = req.getParameter("financeType");
				String amerceM = req.getParameter("amerceMoney");// 罚金
				String bookM = req.getParameter("bookMoney");// 赔书款
				String paySign = req.getParameter("paySign");
				int pay = 0;
				double amerceMoney = 0;// 罚金
				double bookMoney = 0;// 赔书款
				int fun = 0;
				// Trimmed before the emptiness tests so that whitespace-only amounts count as
				// absent and stay at 0.
				amerceM = amerceM.trim();
				bookM = bookM.trim();
				try {
					// An unparsable paySign silently becomes 0, as unparsable amounts become 0.0
					// below, so bad input reaches hostHandleFinance as zeros rather than as an
					// error.
					pay = Integer.parseInt(paySign);
				} catch (Exception e) {
				}
				if (amerceM.length() != 0) {
					try {
						amerceMoney = Double.parseDouble(amerceM);
					} catch (Exception e) {
					}
				}
				if (bookM.length() != 0) {
					try {
						bookMoney = Double.parseDouble(bookM);
					} catch (Exception e) {
					}
				}
				// Only the types "2", "4" and "5" map to a function code; any other value leaves
				// fun at 0 for hostHandleFinance to handle.
				if (financeType.equals("2")) {
					fun = 2;
				}
				if (financeType.equals("4")) {
					fun = 4;
				}
				if (financeType.equals("5")) {
					fun = 5;
				}
				String centerProcessFlag = "false";

				CenterServiceUtil serviceUtil = new CenterServiceUtil();
				String returnMsg = serviceUtil.hostHandleFinance(con, rdid,
						centerRule, rdLibCode, barCode, admin, req
								.getRemoteAddr(), curLib, curLocal, bookMoney,
						amerceMoney, fun, pay);
				String endMsg = "";
				// Arrears are read after the finance operation, so the returned ARREAR already
				// reflects any payment just recorded.
				double arrear = serviceUtil.getArrear(con, rdid);
				if (returnMsg.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1) {
					centerProcessFlag = "true";
				}
				String loanXML = CenterUtil.getReaderLoanXML(con, rdid);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<PROCESSFLAG>").append(centerProcessFlag)
						.append("</PROCESSFLAG>\n");
				xmlBuff.append("<SYSMSG>").append(returnMsg).append("</SYSMSG>\n");
				xmlBuff.append("<ARREAR>").append(arrear).append("</ARREAR>\n");
				xmlBuff.append(loanXML);
				xmlBuff.append("</ROWSET>\n");
				xmlUtils.showXMLPage(res, xmlBuff.toString());
			} else if (cmdACT.equals("handleBook")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String handleAction = req.getParameter("handleAction");
				String barCode = req.getParameter("barCode");
				String admin = req.getParameter("admin");
				String curLib = req.getParameter("curLib");
				String curLocal = req.getParameter("curLocal");
				// The reader is found from the loan record of the barcode rather than from a
				// request parameter; the remote lookup below depends on this id.
				String rdid = CenterUtil.getRdid(con, barCode);
				String photoHttp = "";
				String readerInfoXML = "";
				String hostHandleInfo = "";
				String hostMsgXML = "";
				// A missing loan sets a code 400 message up front. It is kept only if
				// hostHandleInfo below contains no MSGROW of its own.
				boolean isHaveLoan = CenterUtil.isExistLoan(con, barCode);
				if (!isHaveLoan) {
					// 不存在有效借阅文献
					hostMsgXML = "<MSGROW><CODE>400</CODE><MSG>分中心服务器流通库没有条码号为["
							+ barCode + "]的文献的外借记录！</MSG></MSGROW>";
				}
				double arrear = 0;
				// An id of four characters or fewer skips the remote lookup and the book
				// operation. The reply then has an arrears of 0.0, empty reader XML and a false
				// PROCESSFLAG.
				if (rdid.length() > 4) {
					// Get libcode sign from rdid
					String libCodeSign = rdid.substring(0, 4);
					centerName = CenterUtil.getCenterName(con, rdid);
					// The login Http of remote system
					String loginHttp = CenterUtil.getRemoteHttp(con, libCodeSign, 1,
							false);
					photoHttp = CenterUtil.getRemoteHttp(con, libCodeSign, 3, false);
					if (!photoHttp.equals("-1"))
						photoHttp += "RDID=" + rdid;
					String readerHttp = "";
					// No local center address record
					if (loginHttp.equals("-1")) {
						// Unlike checkRemoteRdid, this branch stores the missing-address text in
						// message, which it never writes into its reply.
						message = "分中心服务器检索不到读者证号 [" + rdid + "]所属的的分中心地址记录！";
					} else {
						// try to link to the remote server
						try {
							// Get Http of remote system
							readerHttp = CenterUtil.getRemoteHttp(con, libCodeSign,2, false);
							// Close alert
							HttpUnitOptions.setExceptionsThrownOnScriptError(false);
							// Make a WebConveration
							WebConversation WC = new WebConversation();
							WebRequest request = new GetMethodWebRequest(loginHttp);
							WebResponse resp = WC.getResponse(request);
							// Get return text
							String returnText = resp.getText();
							// Login OK
							if (returnText.indexOf("登陆失败") == -1) {
								message = "中心服务器系统与读者所属分中心系统联接成功！";
								WebResponse webresp = WC.getResponse(readerHttp
										+ "cmdACT=getReaderInfo&remoteRdid=" + rdid);
								// Return text
								readerInfoXML = webresp.getText();
							} else {
								// login failed
								message = "本地系统与远程分中心系统联接失败！";
							}
						}// try
						catch (Exception e) {
							message = "中心服务器系统与读者所属分中心系统联接失败！";
						}
					}
					CenterServiceUtil csUtil = new CenterServiceUtil();
					arrear = csUtil.getArrear(con, rdid);
					// handle book
					int fun = 0;
					// Maps the action name to the function code for hostHandleBook: returnBook 2,
					// renewBook 3, lossBook 4, defileBook 5; an unknown action passes 0.
					if (handleAction.equals("returnBook")) {
						// 还书
						fun = 2;
					} else if (handleAction.equals("renewBook")) {
						fun = 3;
					} else if (handleAction.equals("lossBook")) {
						fun = 4;
					} else if (handleAction.equals("defileBook")) {
						fun = 5;
					}
					hostHandleInfo = csUtil.hostHandleBook(con, barCode, admin,
							req.getRemoteAddr(), curLib, curLocal, fun);
				}
				String readerXML = "";
				String readerMsgXML = "";
				// Cuts the READERINFO element out of the remote reply, from its opening tag up to
				// the first closing tag, then re-adds the closing tag that substring leaves off.
				if (readerInfoXML.indexOf("<READERINFO>") != -1) {
					readerXML = readerInfoXML.substring(readerInfoXML
							.indexOf("<READERINFO>"), readerInfoXML
							.indexOf("</READERINFO>"))
							+ "</READERINFO>";
				}
				// Takes everything from the first MSGROW to the last closing MSGROW, so several
				// message rows in the remote reply are kept together.
				if (readerInfoXML.indexOf("<MSGROW>") != -1) {
					readerMsgXML += readerInfoXML.substring(readerInfoXML
							.indexOf("<MSGROW>"), readerInfoXML
							.lastIndexOf("</MSGROW>"))
							+ "</MSGROW>";
				}
				String centerProcessFlag = "false";
				String amercementXML = "";
				String bookPriceXML = "";
				if (hostHandleInfo.indexOf("<PROCESSFLAG>true</PROCESSFLAG>") != -1) {
					centerProcessFlag = "true";
				}
				// Replaces the no-loan message set earlier whenever the host reply carries its own
				// message rows.
				if (hostHandleInfo.indexOf("<MSGROW>") != -1) {
					hostMsgXML = hostHandleInfo.substring(hostHandleInfo
							.indexOf("<MSGROW>"), hostHandleInfo
							.lastIndexOf("</MSGROW>"))
							+ "</MSGROW>";
				}
				// The fine and book-price elements are copied only when the host operation
				// produced them, for example after a loss or damage action.
				if (hostHandleInfo.indexOf("<AMERCEMENT>") != -1) {
					amercementXML += hostHandleInfo.substring(hostHandleInfo
							.indexOf("<AMERCEMENT>"), hostHandleInfo
							.indexOf("</AMERCEMENT>"))
							+ "</AMERCEMENT>\n";
				}
				if (hostHandleInfo.indexOf("<BOOKPRICE>") != -1) {
					bookPriceXML += hostHandleInfo.substring(hostHandleInfo
							.indexOf("<BOOKPRICE>"), hostHandleInfo
							.indexOf("</BOOKPRICE>"))
							+ "</BOOKPRICE>\n";
				}
				// Remote reader messages come first and host messages second inside one MESSAGE
				// element nested in SYSMSG.
				String messageXML = "<MESSAGE>" + readerMsgXML + hostMsgXML
						+ "</MESSAGE>";
				String loanXML = CenterUtil.getReaderLoanXML(con, rdid);
				String bookXML = CenterUtil.getBookInfoXML(con, barCode, 2);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<?xml version = '1.0'?>\n");
				xmlBuff.append("<ROWSET>\n");
				xmlBuff.append("<PROCESSFLAG>").append(centerProcessFlag).append(
						"</PROCESSFLAG>");
				xmlBuff.append("<SYSMSG>").append(messageXML).append("</SYSMSG>");
				xmlBuff.append("<CENTERNAME>").append(centerName).append(
						"</CENTERNAME>\n");
				xmlBuff.append("<PHOTOHTTP>").append(photoHttp).append(
						"</PHOTOHTTP>\n");
				xmlBuff.append("<ARREAR>").append(arrear).append("</ARREAR>\n");
				xmlBuff.append(bookPriceXML);
				xmlBuff.append(amercementXML);
				xmlBuff.append(readerXML);
				xmlBuff.append(loanXML);
				xmlBuff.append(bookXML);
				xmlBuff.append("</ROWSET>\n");
				xmlUtils.showXMLPage(res, xmlBuff.toString());
			}// if
			// 群际中心财经查询
			else if (cmdACT.equals("linkHomeFinQuery")) {
				if (!us.hasPriv("Center_homeFinQuery")) {
					xmlUtils.errorHTML(res, "您没有本群财经查询的权限！");
					con.close();
					return;
				}
				String xsl = req.getParameter("xsl");
				// An empty query string with the nullXSL mode gives only the stylesheet shell,
				// which is then merged with the session XML to show the query form.
				String xmlString = DbUtil.doSEL(con, "", "nullXSL", xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			}
			// 分中心财经执行查询
			else if (cmdACT.equals("homeFinQuery")) {
				if (!us.hasPriv("Center_homeFinQuery")) {
					xmlUtils.errorHTML(res, "您没有本群财经查询的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("rdid");
				String startTime = req.getParameter("startTime");
				String endTime = req.getParameter("endTime");
				String xsl = req.getParameter("xsl");

				String libLimit = "";
				String timeLimit = "";
				// Check this user's privileges
				if (!us.getLibcode().equals("999")) {
					// This is a libruian, which can only access data from it's
					// location.
					libLimit = " and reglib='" + us.getLibcode() + "'";
				}
				if (startTime == null) {
					startTime = "";
				}
				if (endTime == null) {
					endTime = "";
				}
				// Builds an inclusive day range. The end date plus one day covers records made
				// during the last day, and an empty end date uses the start date again, so one
				// start date alone selects that whole day.
				if (startTime.length() > 0) {
					if (endTime.length() > 0) {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startTime) + "','YYYY-MM-DD')"
								+ " and TO_DATE('" + StringUtil.changeForSafeSql(endTime)
								+ "','YYYY-MM-DD') + 1)";
					} else {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startTime) + "','YYYY-MM-DD')"
								+ " and TO_DATE('" + StringUtil.changeForSafeSql(startTime)
								+ "','YYYY-MM-DD') + 1)";
					}
				}

				// Two queries joined by "]]" form one batch for doSEL in batchXSL mode; the second
				// supplies the fee type names for the stylesheet.
				String finSql = "select rdid,rdlibcode,feetype,fee,TO_CHAR(regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,regman,reglib,"
						+ "orglib,barcode,bookrecno,paysign,feememo from fin_center_home where rdid='"
						+ StringUtil.changeForSafeSql(rdid)
						+ "'"
						+ timeLimit
						+ libLimit
						+ "  order by regtime desc"
						+ " ]] select feetype,describe from fintype";

				String xmlString = DbUtil.doSEL(con, finSql, "batchXSL", xsl);
				StringBuffer xmlBuff = new StringBuffer();
				xmlBuff.append("<SEARCHXML>\n");
				xmlBuff.append("<RDID>").append(rdid).append("</RDID>\n");
				xmlBuff.append("<STARTTIME>").append(startTime).append(
						"</STARTTIME>\n");
				xmlBuff.append("<ENDTIME>").append(endTime).append(
						"</ENDTIME>\n");
				xmlBuff.append("</SEARCHXML>\n");
				xmlBuff.append(sessionXML);
				xmlString = xmlUtils.xmlMerg(xmlString, xmlBuff.toString());
				xmlUtils.showXMLPage(res, xmlString);
			}
			// 显示查询条件的页面
			else if (cmdACT.equals("linkHomeGatheringSta")) {
				String typeSQL = "";
				String libSQL = "";
				String regmansql = "";
				String libcode = us.getLibcode();
				String xsl = req.getParameter("xsl");

				typeSQL = "select FEETYPE,DESCRIBE from fintype";
				// The same "999" rule decides whether the library and operator lists offered in
				// the form cover all libraries or only the operator's own.
				if (libcode.equals("999")) {
					libSQL = "select libcode,simplename from p_libcode";
					regmansql = "select loginid,name from p_operator";
				} else {
					libSQL = "select libcode,simplename from p_libcode where libcode='"
							+ libcode + "'";
					regmansql = "select loginid,name from p_operator where libcode ='"
							+ libcode + "'";
				}

				// Three queries are joined with "]]" so the batch returns libraries, fee types and
				// operators in that order.
				String sql = libSQL + " ]] " + typeSQL + " ]] " + regmansql;
				String xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
			}
			// 群际中心统计查询
			else if (cmdACT.equals("homeGatheringSta")) {
				if (!us.hasPriv("Center_homeFinSta")) {
					xmlUtils.errorHTML(res, "您没有本群财经统计的权限！");
					con.close();
					return;
				}
				String libCode = req.getParameter("LIBCODE");
				String regman = req.getParameter("REGMAN");
				String startDate = req.getParameter("STARDATE");
				String endDate = req.getParameter("ENDDATE");
				String xsl = req.getParameter("xsl");
				String checkFlag = req.getParameter("checkFlag");//是否为全部类型
				String typeStr = req.getParameter("typeStr");// 收费类型
				String libLimit = "";
				String dateLimit = "";
				String regmanLimit = "";
				String typeStrLimit = "";
				// Create sql
				if (libCode.length() > 0) {
					libLimit = " and a.reglib='" + StringUtil.changeForSafeSql(libCode) + "'";
				}
				// The fee type filter applies only when checkFlag is "0", which means not all
				// types were chosen. sqlList rebuilds the comma list so that numbers stay bare and
				// every other item is quoted and escaped.
				if (checkFlag.equals("0")&&typeStr.length() > 0) {
					typeStrLimit = " and a.feetype in(" + sqlList(typeStr) + ")";
				}
				if (regman.length() > 0) {
					regmanLimit = " and a.regman='" + StringUtil.changeForSafeSql(regman) + "'";
				}
				if (startDate.length() > 0) {
					if (endDate.length() > 0) {
						dateLimit = " and (a.regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') and TO_DATE('"
								+ StringUtil.changeForSafeSql(endDate) + "','YYYY-MM-DD')+1)";
					} else {
						dateLimit = " and (a.regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') and TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD')+1)";
					}
				}
				// ROLLUP adds subtotal rows per operator, fee type, pay sign and reader type. The
				// grouping() columns are 1 on subtotal rows, so the stylesheet can tell totals
				// from detail rows. Only rows with paysign 1 are counted.
				String sql = ""
						+ "select a.regman,a.feetype,a.paysign,count(*) as count, to_char(sum(a.fee),'9,999,999,990.99') as num,r.rdtype,"
						+ "grouping(r.rdtype) as rdtypesign,grouping(a.feetype) as feetypesign,grouping(a.regman) as regmansign from fin_center_home a,reader r where a.rdid=r.rdid"
						+ regmanLimit + libLimit + dateLimit + typeStrLimit + " and a.paysign=1"
						+ " group by rollup(a.regman,a.feetype,a.paysign,r.rdtype)"
						+ " ]] select * from fintype"
						+ " ]] select loginid,name from p_operator"
						+ " ]] select readertype,descripe from p_rctype";

				// Calendar months start at 0, hence the +1 to get the month number shown on the
				// report.
				GregorianCalendar today = new GregorianCalendar();
				String todayStr = today.get(Calendar.YEAR) + "年"
						+ (today.get(Calendar.MONTH) + 1) + "月"
						+ today.get(Calendar.DATE) + "日";
				StringBuffer sessionBuff = new StringBuffer();
				sessionBuff.append(sessionXML);
				sessionBuff.append("<GATHSESSION>\n");
				sessionBuff.append("<LIBCODE>").append(libCode).append(
						"</LIBCODE>\n");
				sessionBuff.append("<STARDATE>").append(startDate).append(
						"</STARDATE>\n");
				sessionBuff.append("<ENDDATE>").append(endDate).append(
						"</ENDDATE>\n");
				sessionBuff.append("<TODAYONE>")
						.append(req.getParameter("TODAYONE")).append(
								"</TODAYONE>\n");
				sessionBuff.append("<TODATE>").append(todayStr).append(
						"</TODATE>\n");
				sessionBuff.append("</GATHSESSION>");
				String xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionBuff.toString());
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
			}
			// 显示群际中心财经统计查询条件页面
			else if (cmdACT.equals("linkHomeFinSta")) {
				if (!us.hasPriv("Center_homeFinSta")) {
					xmlUtils.errorHTML(res, "您没有本群财经统计的权限！");
					con.close();
					return;
				}
				String libCodeSql = "";
				String operatorSql = "";
				String libCode = us.getLibcode();
				String xsl = req.getParameter("xsl");
				if (libCode.equals("999")) {
					libCodeSql = "select libcode,simplename from p_libcode";
					operatorSql = "select loginid,name,worksite from p_operator";
				} else {
					libCodeSql = "select libcode,simplename from p_libcode where libcode='"
							+ libCode + "'";
					operatorSql = "select loginid,name,worksite from p_operator where libcode='"
							+ libCode + "'";
				}
				String sql = "select * from fintype";
				sql = libCodeSql + " ]] " + operatorSql + " ]] " + sql;
				// Gives three result sets in order: libraries, operators with work sites, and fee
				// types.
				String xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);

			}
			// 根据查询条件进行查询
			else if (cmdACT.equals("homeFinSta")) {
				if (!us.hasPriv("Center_homeFinSta")) {
					xmlUtils.errorHTML(res, "您没有本群财经统计的权限！");
					con.close();
					return;
				}
				// Get incoming parameters
				String libCode = req.getParameter("LIBCODE");
				String startDate = req.getParameter("STARDATE");
				String endDate = req.getParameter("ENDDATE");
				String paySign = req.getParameter("paySign");
				String operator = req.getParameter("OPERATOR");
				String xsl = req.getParameter("xsl");

				// for sql
				String timeLimit = "";
				String operatorLimit = "";
				String libCodeSql = "";
				String operatorSql = "";
				if (startDate.length() > 0) {
					if (endDate.length() > 0) {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') and TO_DATE('"
								+ StringUtil.changeForSafeSql(endDate) + "','YYYY-MM-DD') + 1)";
					} else {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') and TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') + 1)";
					}
				}
				if (operator.trim().length() > 0) {
					operatorLimit = " and regman='" + StringUtil.changeForSafeSql(operator) + "'";
				}

				String finSql = "select * from fintype";

				// paySign must be an integer; a missing or non-numeric value throws here and the
				// request ends in the generic error page.
				String staSql = "select feetype,sum(fee) as num from fin_center_home where reglib='"
						+ StringUtil.changeForSafeSql(libCode)
						+ "'"
						+ operatorLimit
						+ timeLimit
						+ " and paysign="
						+ Integer.parseInt(paySign.trim()) + " group by feetype";
				// The filter lists follow the operator's own library code, but the totals query
				// always uses the LIBCODE the client sent.
				if (us.getLibcode().equals("999")) {
					libCodeSql = "select libcode,simplename from p_libcode";
					operatorSql = "select loginid,name,worksite from p_operator";
				} else {
					libCodeSql = "select libcode,simplename from p_libcode where libcode='"
							+ StringUtil.changeForSafeSql(libCode) + "'";
					operatorSql = "select loginid,name,worksite from p_operator where libcode='"
							+ StringUtil.changeForSafeSql(libCode) + "'";
				}
				String sql = libCodeSql + " ]] " + operatorSql + " ]] "
						+ finSql + " ]] " + staSql;

				String xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

				// A dedicated SESSION block echoes the chosen criteria back, so the stylesheet can
				// refill the form beside the results.
				StringBuffer sessionBuff = new StringBuffer();
				sessionBuff.append("<SESSION>\n");
				sessionBuff.append("<STYLE>").append(us.getStyle()).append(
						"</STYLE>\n");
				sessionBuff.append("<CURLIB>").append(libCode).append(
						"</CURLIB>\n");
				sessionBuff.append("<LIBCODE>").append(us.getLibcode()).append(
						"</LIBCODE>\n");
				sessionBuff.append("<STARDATE>").append(startDate).append(
						"</STARDATE>\n");
				sessionBuff.append("<ENDDATE>").append(endDate).append(
						"</ENDDATE>\n");
				sessionBuff.append("<MESSAGE>").append("show").append(
						"</MESSAGE>\n");
				sessionBuff.append("<PLAYSIGN>").append(paySign).append(
						"</PLAYSIGN>\n");
				sessionBuff.append("<OPERATOR>").append(operator).append(
						"</OPERATOR>\n");
				sessionBuff.append("</SESSION>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionBuff.toString());
				xmlUtils.showXMLPage(res, xmlString);
			}
			// 根据读者证号查询本地财经信息
			else if (cmdACT.equals("finQuery")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String rdid = req.getParameter("rdid");
				String startTime = req.getParameter("startTime");
				String endTime = req.getParameter("endTime");
				String userLib = req.getParameter("userLib");
				// Any operator whose library is not "999" has userLib forced to their own code, so
				// only a "999" operator can choose another library or all of them.
				if (!us.getLibcode().equals("999")) {
					userLib = us.getLibcode();
				}
				String timeLimit = "";
				String libLimit = "";
				// Check this user's privileges
				if (!userLib.equals("999")) {
					// This is a libruian, which can only access data from it's
					// location.
					libLimit = " and reglib='" + StringUtil.changeForSafeSql(userLib) + "'";
				}
				if (startTime == null) {
					startTime = "";
				}
				if (endTime == null) {
					endTime = "";
				}
				if (startTime.length() > 0) {
					if (endTime.length() > 0) {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startTime) + "','YYYY-MM-DD')"
								+ " and TO_DATE('" + StringUtil.changeForSafeSql(endTime)
								+ "','YYYY-MM-DD') + 1)";
					} else {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startTime) + "','YYYY-MM-DD')"
								+ " and TO_DATE('" + StringUtil.changeForSafeSql(startTime)
								+ "','YYYY-MM-DD') + 1)";
					}
				}
				// Reads fin_center_host through xmlQuery, without a stylesheet; homeFinQuery reads
				// fin_center_home instead.
				String finSql = "select rdid,rdlibcode,feetype,fee,TO_CHAR(regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,regman,reglib,"
						+ "orglib,barcode,bookrecno,paysign,feememo from fin_center_host where rdid='"
						+ StringUtil.changeForSafeSql(rdid)
						+ "'"
						+ timeLimit
						+ libLimit
						+ "  order by regtime desc";
				String xmlString = DbUtil.xmlQuery(con, finSql);
				xmlUtils.showXMLPage(res, xmlString);
			}
			// 根据条件查询本地财经信息
			else if (cmdACT.equals("finSta")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				// Get param
				String libCode = req.getParameter("libCode");
				String startDate = req.getParameter("startDate");
				String endDate = req.getParameter("endDate");
				String paySign = req.getParameter("paySign");
				String operator = req.getParameter("operator");

				// for sql
				String timeLimit = "";
				String operatorLimit = "";
				if (startDate.length() > 0) {
					if (endDate.length() > 0) {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') and TO_DATE('"
								+ StringUtil.changeForSafeSql(endDate) + "','YYYY-MM-DD') + 1)";
					} else {
						timeLimit = " and (regtime between TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') and TO_DATE('"
								+ StringUtil.changeForSafeSql(startDate) + "','YYYY-MM-DD') + 1)";
					}
				}
				if (operator.trim().length() > 0) {
					operatorLimit = " and regman='" + StringUtil.changeForSafeSql(operator) + "'";
				}
				// Same totals query as homeFinSta but against fin_center_host, and returned as
				// plain query XML with no form lists.
				String staSql = "select feetype,sum(fee) as num from fin_center_host where reglib='"
						+ StringUtil.changeForSafeSql(libCode)
						+ "'"
						+ operatorLimit
						+ timeLimit
						+ " and paysign="
						+ Integer.parseInt(paySign.trim()) + " group by feetype";
				// for xml
				String xmlString = DbUtil.xmlQuery(con, staSql);

				xmlUtils.showXMLPage(res, xmlString);
				con.close();
			}// if
			// Log Query
			else if (cmdACT.equals("logQuery")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String linkFlag = req.getParameter("linkFlag");
				String xsl = req.getParameter("xsl");
				String table = req.getParameter("table");
				String libCode = req.getParameter("LIBCODE");
				String logtype = req.getParameter("LOGTYPE");
				String userid = req.getParameter("USERID");
				String stardate = req.getParameter("STARDATE");
				String enddate = req.getParameter("ENDDATE");
				String sel_type = req.getParameter("sel_type");
				String sel_content = req.getParameter("sel_content");
				String UserLib = us.getLibcode();
				// The table name is concatenated into the SQL below, so only these two names are
				// allowed through.
				if (!table.equals("log_center_host")
						&& !table.equals("log_center_home")) {
					xmlUtils.errorHTML(res, "参数错误！");
					con.close();
					return;
				}
				// For the host log a "999" operator takes the library scope from userLibCode,
				// which may be any code or "999" again.
				if (table.equals("log_center_host") && UserLib.equals("999")) {
					UserLib = req.getParameter("userLibCode");
				}
				// The page number from the client starts at 1 and is made zero-based for xmlAdmin;
				// for example showpage "3" becomes 2, and CURPAGE below shows 3 again.
				int showpage = new Integer(req.getParameter("showpage"))
						.intValue() - 1;

				// Filters are added only when linkFlag is "1". Each one is joined with " and" only
				// when the buffer already holds a condition, so the first has no leading
				// connector.
				StringBuffer filterBuff = new StringBuffer();
				// Generate the sql
				if (linkFlag.equals("1")) {
					if (libCode.length() > 0) {
						if (filterBuff.length() > 0) {
							filterBuff.append(" and");
						}
						filterBuff.append(" libcode='" + StringUtil.changeForSafeSql(libCode) + "'");
					}
					if (logtype.length() > 0) {
						if (filterBuff.length() > 0) {
							filterBuff.append(" and");
						}
						filterBuff.append(" logtype='" + StringUtil.changeForSafeSql(logtype) + "'");
					}
					if (userid.length() > 0) {
						if (filterBuff.length() > 0) {
							filterBuff.append(" and");
						}
						filterBuff.append(" userid='" + StringUtil.changeForSafeSql(userid) + "'");
					}
					if (sel_content.length() > 0) {
						if (filterBuff.length() > 0) {
							filterBuff.append(" and");
						}
						// The column name is concatenated unquoted, so it must consist of word
						// characters. For data1 the value is compared as a number and must look
						// like an optional sign, digits and an optional fraction, for example
						// "-12.5".
						if (!sel_type.matches("\\w+")
								|| (sel_type.equals("data1") && !sel_content
										.trim().matches("-?\\d+(\\.\\d+)?"))) {
							xmlUtils.errorHTML(res, "参数错误！");
							con.close();
							return;
						}
						// data1 is matched by exact numeric equality; every other column uses a
						// prefix LIKE on the escaped text.
						if (sel_type.equals("data1")) {
							filterBuff.append(" " + sel_type + "="
									+ sel_content);
						} else {
							filterBuff.append(" " + sel_type + " like '"
									+ StringUtil.changeForSafeSql(sel_content) + "%'");
						}
					}
					// With both dates, a range from the start to the day after the end. With only
					// one date, that single day compared as YYYY-MM-DD text.
					if (stardate.length() > 0) {
						if (filterBuff.length() > 0) {
							filterBuff.append(" and");
						}
						if (enddate.length() > 0) {
							filterBuff
									.append(" "
											+ "(regtime between TO_DATE('"
											+ StringUtil.changeForSafeSql(stardate)
											+ "','YYYY-MM-DD HH24:MI:SS') and (TO_DATE('"
											+ StringUtil.changeForSafeSql(enddate)
											+ "','YYYY-MM-DD HH24:MI:SS')+1))");
						} else {
							filterBuff.append(" "
									+ "TO_CHAR(regtime,'YYYY-MM-DD')='"
									+ StringUtil.changeForSafeSql(stardate) + "'");
						}
					} else {
						if (enddate.length() > 0) {
							if (filterBuff.length() > 0) {
								filterBuff.append(" and");
							}
							filterBuff.append(" "
									+ "TO_CHAR(regtime,'YYYY-MM-DD')='"
									+ StringUtil.changeForSafeSql(enddate) + "'");
						}
					}
				}// if
				String sqlBATCH = "";
				String xmllist = "";
				if (linkFlag.equals("1")) {
					// A "999" scope queries the whole table. Any other scope always adds a libcode
					// condition and closes its quote itself, joining the filters with " and" only
					// if there are any.
					if (UserLib.equals("999")) {
						sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from "
								+ table
								+ (filterBuff.length() > 0 ? " where " : "")
								+ filterBuff.toString()
								+ " order by regtime desc";
					} else {
						sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from "
								+ table
								+ " where libcode='"
								+ StringUtil.changeForSafeSql(UserLib)
								+ (filterBuff.length() > 0 ? "' and " : "'")
								+ filterBuff.toString()
								+ " order by regtime desc";
					}
					// Gets one page of 20 rows from the log query, starting at the zero-based page
					// computed above.
					xmllist = DbUtil.xmlAdmin(con, sqlBATCH, xsl, 20, showpage);
				}// if
				// For search condition
				String listsql = "";
				// The option lists for the form: operators and log types, and for "999" also all
				// libraries.
				if (UserLib.equals("999")) {
					listsql = "select loginid,name,roleno,libcode from p_operator"
							+ " ]] select logtype,typename from log_centertype"
							+ " ]] select libcode,simplename from p_libcode";
				} else {
					listsql = "select loginid,name,roleno,libcode from p_operator where libcode='"
							+ StringUtil.changeForSafeSql(UserLib)
							+ "'"
							+ " ]] select logtype,typename from log_centertype";
				}
				String xmlString = DbUtil.xmlBatch(con, listsql, xsl);

				if (linkFlag.equals("1")) {
					// "-1" and "-2" are reported as database errors and "0" as no matching
					// records. Otherwise only the inner rows are kept so they can sit inside
					// XMLLIST.
					if (xmllist.equals("-1") || xmllist.equals("-2")) {
						xmlString = xmlUtils
								.xmlMerg(xmlString,
										"\n<MESSAGE>数据库出错!</MESSAGE>");
					} else if (xmllist.equals("0")) {
						xmlString = xmlUtils
								.xmlMerg(xmlString,
										"\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
					} else {
						xmllist = getROW(xmllist);
					}
				}// if
				// for center_host
				if (table.equals("log_center_host")) {
					xmlString = "<?xml version='1.0'?>\n<?xml-stylesheet href="
							+ xsl + " type=\"text/xsl\"?>\n" + "<ROWSET></ROWSET>";
				}
				xmlString = xmlUtils.xmlMerg(xmlString,
						"\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>\n"
								+ "<XMLLIST>" + xmllist + "</XMLLIST>\n");
				// for lend and loan
				if (table.equals("log_center_home")) {
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				}
				// for conditon
				if (linkFlag.equals("1")) {
					// The filter values are echoed back, so the stylesheet can show them when the
					// next page is requested.
					StringBuffer tmpBuff = new StringBuffer();
					tmpBuff.append("<LIBCODE>").append(libCode).append(
							"</LIBCODE>");
					tmpBuff.append("<LOGTYPE>").append(logtype).append(
							"</LOGTYPE>");
					tmpBuff.append("<USERID>").append(userid).append("</USERID>");
					tmpBuff.append("<STARDATE>").append(stardate).append(
							"</STARDATE>");
					tmpBuff.append("<ENDDATE>").append(enddate)
							.append("</ENDDATE>");
					tmpBuff.append("<SELTYPE>").append(sel_type).append(
							"</SELTYPE>");
					tmpBuff.append("<SELCONTENT>").append(sel_content).append(
							"</SELCONTENT>");
					xmlString = xmlUtils.xmlMerg(xmlString, tmpBuff.toString());
				}
				xmlUtils.showXMLPage(res, xmlString);
				 con.close();
				
			}
			// Log Station
			else if (cmdACT.equals("logSta")) {
				if (!us.hasPriv("Center_loanRemote")) {
					xmlUtils.errorHTML(res, "您没有群际互借远程操作的权限！");
					con.close();
					return;
				}
				String sql = req.getParameter("sql");
				String xsl = req.getParameter("xsl");
				String table = req.getParameter("table");
				String listsql = "";
				String xmlString;
				String UserLib = us.getLibcode();

				// for sql
				if (sql == null) {
					sql = "";
				}
				// Statistics are built only when the client sent a non-empty sql parameter; its
				// text only acts as a switch and is overwritten below.
				if (!sql.equals("") && sql != null) {
					String remoteLibCode = req.getParameter("LIBCODE");
					String userid = req.getParameter("USERID");
					String stardate = req.getParameter("STARDATE");
					String enddate = req.getParameter("ENDDATE");
					String libCode = "";
					String userStr = "";
					if (remoteLibCode == null) {
						remoteLibCode = "";
					}
					if (UserLib == null) {
						UserLib = "";
					}
					// The operator's own library limits the counts unless it is "999" or empty.
					// For the host log a LIBCODE from the client replaces that limit.
					if (!UserLib.equals("999") && UserLib.length() > 0) {
						libCode = "libcode='" + StringUtil.changeForSafeSql(UserLib) + "' and ";
					}
					if (table.equals("log_center_host")) {
						if (remoteLibCode.length() > 0) {
							libCode = "libcode='" + StringUtil.changeForSafeSql(remoteLibCode) + "' and ";
						}
					}
					if (userid.trim().length() != 0) {
						userStr = "userid='" + StringUtil.changeForSafeSql(userid) + "' and ";
					}
					// The leading "]]" lets this home-log count be appended as one more result set
					// in the batched list query below.
					sql = " ]] select logtype,count(*) as total from log_center_home where "
							+ libCode
							+ userStr
							+ "(regtime between to_date('"
							+ StringUtil.changeForSafeSql(stardate)
							+ "','YYYY-MM-DD') and (to_date('"
							+ StringUtil.changeForSafeSql(enddate)
							+ "','YYYY-MM-DD')+1)) group by logtype";
					// For the host log the count query stands alone without the separator, because
					// it is run by itself with xmlQuery rather than appended to a batch.
					if (table.equals("log_center_host")) {
						sql = "select logtype,count(*) as total from log_center_host where "
								+ libCode
								+ userStr
								+ "(regtime between to_date('"
								+ StringUtil.changeForSafeSql(stardate)
								+ "','YYYY-MM-DD') and (to_date('"
								+ StringUtil.changeForSafeSql(enddate)
								+ "','YYYY-MM-DD')+1)) group by logtype";
					}
				}// if

				// The selected list
				if (UserLib.equals("999")) {
					listsql = "select loginid,name,roleno,libcode from p_operator"
							+ " ]] select logtype,typename from log_centertype"
							+ " ]] select libcode,simplename from p_libcode" + sql;
				} else {

					listsql = "select loginid,name,roleno,libcode from p_operator where libcode='"
							+ UserLib
							+ "'"
							+ " ]] select logtype,typename from log_centertype"
							+ " ]] select libcode,simplename from p_libcode where libcode=null"
							+ sql;
				}// else
				xmlString = "";
				// for lend and loan
				if (table.equals("log_center_home")) {
					xmlString = DbUtil.xmlBatch(con, listsql, xsl);
				}

				// for center system
				if (table.equals("log_center_host")) {
					// The content itself
					xmlString = DbUtil.xmlQuery(con, sql);
					// A non-empty host result has its rows moved into a ROWSET4 element inside a
					// new ROWSET; an empty ROWSET reply is passed on unchanged.
					if (xmlString.indexOf("<ROWSET>") != -1
							&& xmlString.indexOf("<ROWSET/>") == -1) {
						xmlString = xmlString.substring(xmlString
								.indexOf("<ROWSET>")
								+ "<ROWSET>".length(), xmlString
								.indexOf("</ROWSET>"));
						xmlString = "<?xml version='1.0'?>\n<ROWSET>\n<ROWSET4>"
								+ xmlString + "</ROWSET4>" + "</ROWSET>";
					}
				}// if
				// search conditions
				if (!sql.equals("") && sql != null) {
					String userid = req.getParameter("USERID");
					String stardate = req.getParameter("STARDATE");
					String enddate = req.getParameter("ENDDATE");
					String libcode = req.getParameter("LIBCODE");
					String check = req.getParameter("CHECK");
					StringBuffer tmpBuff = new StringBuffer();
					tmpBuff.append("<LIBCODE>")
							.append(libcode == null ? "" : libcode).append(
									"</LIBCODE>");
					tmpBuff.append("<USERID>")
							.append(userid == null ? "" : userid).append(
									"</USERID>");
					tmpBuff.append("<STARDATE>")
							.append(stardate == null ? "" : stardate).append(
									"</STARDATE>");
					tmpBuff.append("<ENDDATE>")
							.append(enddate == null ? "" : enddate).append(
									"</ENDDATE>");
					tmpBuff.append("<CHECK>")
							.append(check == null ? "" : check).append(
									"</CHECK>");
					xmlString = xmlUtils.xmlMerg(xmlString, tmpBuff.toString());
				}
				// for lend and loan
				if (table.equals("log_center_home")) {
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				}
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
			}
		} catch (Exception e) {
			// Every unexpected failure gives the same generic page, so the client does not see the
			// cause.
			xmlUtils.errorHTML(res, "安全页面！");
			return;
		} finally {	
			// Close connection
			try {
				// The finally block also runs after the early returns and after branches that
				// already closed the connection; errors from this extra close are ignored.
				if (con != null || !con.isClosed()) {
					con.close();
				}
			} catch (Exception e) {
				// Don't do anything 
			}
		}
	}

	/*
	 * get <ROWSET> section of xml data
	 */
	public String getROW(String ROWSET) {
		// Returns the text between the first opening and first closing ROWSET tag. For example
		// "<ROWSET><ROW/></ROWSET>" gives "<ROW/>", and "-1" is passed through as is.
		if (!ROWSET.equals("-1")) {
			ROWSET = ROWSET.substring(ROWSET.indexOf("<ROWSET>")
					+ "<ROWSET>".length(), ROWSET.indexOf("</ROWSET>"));
			return ROWSET;
		} else {
			return "-1";
		}
	}

	/*
	 * rebuild a comma separated value list for an SQL in() clause
	 */
	private static String sqlList(String s) {
		// Rebuilds a comma list for an in() clause. Plain digit items stay bare, and any other
		// item loses one pair of surrounding single quotes and is re-quoted after escaping. For
		// example "12, 'A' ,B" becomes "12,'A','B'".
		StringBuffer buff = new StringBuffer();
		String[] items = s.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (!item.matches("\\d+")) {
				if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
					item = item.substring(1, item.length() - 1);
				}
				item = "'" + StringUtil.changeForSafeSql(item) + "'";
			}
			if (i > 0) {
				buff.append(",");
			}
			buff.append(item);
		}
		return buff.toString();
	}

	/** 
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled the same way, so every action can be called with either method.
		processRequest(request, response);
	}

	/** 
	 * Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/** 
	 * Returns a short description of the servlet.
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Short description";
	}
}
