/*
 * Serves every circulation-desk request: loan, return, renew, lost, damage, closed-library return,
 * fines and payments, reservation distribution and small lookups. Both doGet and doPost call
 * processRequest. That method turns the scanned card into a reader ID and the scanned barcode into
 * a book barcode, using a CircSign and a BarcodeUtil cached in the HTTP session. It then either
 * forwards the request to the cluster center or runs it locally through a per-request circUtil.
 * The action comes from cmdACT and usually also object, and most actions first check a privilege.
 * Most branches build an XML string that ends in </RETURN>. Configuration and privilege flags are
 * inserted before that tag, and the result is rendered with the requested XSL or as raw XML.
 */
package com.selledor.servlets;

import com.selledor.clusterloan.RefurbishClientIp;
import com.selledor.clusterloan.XMLTools;
import com.selledor.utils.Account;
import com.selledor.utils.BarcodeUtil;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CircSign;
import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.Common;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.HttpClientUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.LogForCirUtil;
import com.selledor.utils.NetUtil;
import com.selledor.utils.ScoreUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.circRules;
import com.selledor.utils.circUtil;
import com.selledor.utils.resUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 流通管理
 */
public final class circService extends HttpServlet {

	/**
	 * Background RefurbishClientIp thread, created and started in init only when cluster loan is
	 * enabled. It stays null otherwise, which is why destroy checks it first.
	 */
	RefurbishClientIp ri = null;

	/**
	 * Connection cache singleton obtained in init and shared by all requests. Each request takes
	 * its own connection from it and closes that connection in its own finally block, so no
	 * per-request state lives here.
	 */
	DbConnectionCache cp;

	/**
	 * Loads the cluster-loan parameters once, over a short-lived connection. An SQLException is
	 * only printed, so the servlet still starts. Any other exception aborts initialisation as a
	 * ServletException.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Connection con = null;
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			// loadParaments has to run before isClusterLoan is read on the next line, because the
			// static cluster flags are read from the database by this call.
			ClusterLoanClientUtil.loadParaments(con);
			if (ClusterLoanClientUtil.isClusterLoan) {
				ri = new RefurbishClientIp();
				ri.start();
			}
		} catch (SQLException sqle) {
			System.out
					.println("The method init for class circService Throws SQLException:"
							+ sqle);
		} catch (Exception e) {
			throw new ServletException(e.toString());
		} finally {
			// Runs on success and on failure alike, so the init connection is returned even if
			// starting the refresher thread throws.
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				System.out
						.println("The method init for class circService Throws SQLException:"
								+ e);
			}
		}
	}

	/**
	 * Stops the refresher thread with cancel followed by stop. Nothing is done when cluster loan
	 * was off at init and no thread exists.
	 */
	public void destroy() {
		if (ri != null) {
			ri.cancel();
			ri.stop();
		}
	}

	/**
	 * Handles one request in a fixed order: session check, configuration, card and barcode
	 * resolution, list parameters, cluster routing, the cmdACT dispatch, then the shared trailer
	 * and output. Many branches write a response and return early, and those skip the trailer. Any
	 * exception is rethrown as a ServletException, and the connection is closed in finally on
	 * every path that opened it.
	 */
	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// The encoding is set before any getParameter call; otherwise UTF-8 parameters such as
		// Chinese messages would be decoded with the container default.
		req.setCharacterEncoding("UTF-8");
		// These three headers stop the browser from caching circulation pages, so every scan
		// really reaches the server.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);
		String xmlString = "";
		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		// With no UserSession under "op", the no-login page is shown with SESSIONOUT 0 and
		// processing stops before any connection is taken.
		if (us == null) {
			String xsl = "noLogin.xsl";
			xmlString = "<RETURN>\n\n<SESSIONOUT>0</SESSIONOUT>\n</RETURN>";
			xmlUtils.showXSLPage(res, xmlString, xsl);
			return;
		}
		String opacURL = "";
		// 开架代办对应的权限
		String loanAllowHandWork = "<LOANALLOWHANDWORK>false</LOANALLOWHANDWORK>";
		// The flag defaults to false and becomes true only with the LoanAllowHandWork privilege.
		// It is inserted into both the forwarded cluster reply and the local trailer.
		if (us.hasPriv("LoanAllowHandWork")) {
			loanAllowHandWork = "<LOANALLOWHANDWORK>true</LOANALLOWHANDWORK>";
		}
		// Captured early for the cluster-forwarding branch. The local trailer reads it again
		// further down so that it reflects the session after the action has run.
		String sessionXML = us.getSessionXML();
		String isCanLoanXML = "";
		String isMorePriceLoanXML = "";
		String haveAttachmentXML = "";

		// A new circUtil is built for every request and bound to the current operator session, so
		// its settings never leak between requests.
		circUtil cUtil = new circUtil();
		cUtil.us = us;
		Connection con = null;
		try {
			con = cp.getConnection();

			// loadConfig is called with this request's connection before any LibraryConfig getter
			// below is read.
			LibraryConfig.loadConfig(con);
			opacURL = LibraryConfig.getOpacUrl();

			if (opacURL == null || opacURL.equals("")) {
				// 没有设置时使用默认地址
				opacURL = "../websearch/bookSearch?cmdACT=searchLOGIN&xsl=BOOKsearch.xsl";
			}
			// 特殊字符处理
			opacURL = "<OPACURL>" + opacURL.replaceAll("&", "&amp;")
					+ "</OPACURL>";

			//是否为学校版本
			int isSchool = LibraryConfig.getIsSchool();
			//是否为学校版本 句子
			String isSchoolXML = "<ISSCHOOL>" + isSchool + "</ISSCHOOL>";
			
			us.setLogtab("log_cir");// 流通的日志表
			String libraryId = LibraryConfig.getLibraryID();
			circRules rules = null;
			BarcodeUtil barUtil = null;
			// 初始化标志实例
			CircSign csSign = (CircSign) session.getAttribute("csSign");
			if (csSign == null) {
				csSign = new CircSign();
				csSign.setQueryType(con, us.getLibcode());
				session.setAttribute("csSign", csSign);
			} else {
				// 每次都重新设置查询类型
				csSign.setQueryType(con, us.getLibcode());
			}
			cUtil.setCsSign(csSign);
			//初始化条码工具类和流通规则
			try {
				// The BarcodeUtil is initialised once per session with the operator's libcode and
				// reused afterwards. If this fails, or circulation rules cannot be loaded, an
				// error page is shown and processing stops; the finally block still closes the
				// connection.
				barUtil = (BarcodeUtil) session.getAttribute("BARUTIL");
				if (barUtil == null) {
					barUtil = new BarcodeUtil();
					barUtil.init(con, us.getLibcode());
					session.setAttribute("BARUTIL", barUtil);
				}
				rules = cUtil.getCircRules();
				cUtil.setCircRules(rules);
			} catch (Exception e) {
				xmlUtils.errorHTML(res, "取流通参数或条码结构参数失败!请关闭该窗口然后重新登录!");
				return;
			}

			// The stored input mode changes only when inputType is present and differs from it, so
			// requests without the parameter keep the previous mode.
			String inputCardType = req.getParameter("inputType");
			String oldInputCardType = csSign.getInputCardType();
			if (inputCardType != null
					&& (oldInputCardType == null || !inputCardType
							.equals(oldInputCardType))) {
				csSign.setInputCardType(inputCardType);
			}
			String cardId = req.getParameter("rdid");
			String barcode = req.getParameter("barcode");
			String cmdACT = req.getParameter("cmdACT");
			String strRdid = "";

			// 该馆的读者证号为加密的二维码，需要解码出其中的证号作为读者证号
			if ("EJS0512061".equals(libraryId)) {
				if (cardId != null && cardId.length() > 50) {
					cardId = Common.getRdidFromDecode(cardId);
				}
			} else if ("P2HBE0717048".equals(libraryId)) {
				// 对接身份证接口，根据输入的证号取得身份证编号
				if (cardId != null && cardId.length() == 13
						&& cardId.indexOf("YCECC") == 0) {
					String oldStr = cardId;
					cardId = HttpClientUtil.getHttpSFZ(oldStr);
					// 这里有可能会返回错误信息，需要给出错误提示
					if (cardId.indexOf(":") != -1) {
						String[] msg = cardId.split(":");
						cUtil.addMsg(msg[0], msg[1]);
						cardId = oldStr;
					}
				}
			}

			// In card mode the input is first looked up as a card number. Only if no usable card
			// row exists is it translated as a reader barcode.
			if (inputCardType != null && inputCardType.equals("card")) {
				if( libraryId != null && libraryId.equals("EGD0755003")){
					// 扫读者条码时自动转换为读者证号
					cardId = barUtil.translateReaderbar(cardId);
				}
				String tmprdid = "";
				String isExistRdid = "";
				// 该馆刷二维码即可借书，二维码里包含读者证号和条码
				if (libraryId != null && libraryId.equals("P2SD0631027")) {
					String tmpstrRdid = barUtil.translateReaderbar(cardId);
					isExistRdid = DbUtil.sqlSELECT(con, 
							"select count(*) from reader where rdid='" + escapeSql(tmpstrRdid) + "'");
					String tmpCardidSql = "select rdid from reader_cardInfo where cardId='"
							+ escapeSql(cardId) + "' and rownum <2";
					tmprdid = DbUtil.sqlSELECT(con,tmpCardidSql).trim();
					// 卡信息中没有绑定读者，同时读者库中也不存在该证号时，提示未注册
					if (tmprdid.equals("") && isExistRdid.equals("0"))
						cUtil.addMsg("201", "该市民卡未注册！");
				}
				// A usable card gives its reader ID directly, without barcode translation. A null
				// result falls back to translateReaderbar on the raw input.
				String strRet = getRdidFromCard(con, cardId);
				if (strRet == null) {
					// 卡信息中存在该卡但不可用，且读者库中不存在该证号，则认为是挂失
					if (libraryId != null && libraryId.equals("P2SD0631027")
							&& !tmprdid.equals("") && isExistRdid.equals("0")) {
						cUtil.addMsg("201", "该市民卡已挂失！");
					}
					strRdid = barUtil.translateReaderbar(cardId);
				} else
					strRdid = strRet;
			} else {
				strRdid = barUtil.translateReaderbar(cardId);
			}
			// 借还等操作时，取读者的父证号进行操作
			if (cmdACT.equals("loan") || cmdACT.equals("return")
					|| cmdACT.equals("renew") || cmdACT.equals("lost")
					|| cmdACT.equals("damage") || cmdACT.equals("closereturn")) {
				strRdid = getFRdid(con, strRdid);
				// When ID-card lending is on and the reader is not in the cluster center, the raw
				// input is also tried as a certificate number. Several matches stop the request
				// with a list of their reader IDs. One match replaces strRdid. No match leaves
				// strRdid unchanged.
				if (LibraryConfig.getIsRdCertifyLoan() == 1 && cardId != null && !cardId.equals("")) {// 开启身份证借阅功能
					if(!ClusterLoanClientUtil.isReaderInCenter(con,strRdid)){// 读者不在集群中心时
						String strRet = getRdidFromCertify(con, cardId);
						if (strRet != null && !strRet.trim().equals("")) {
							if (strRet.indexOf(",") != -1) {
								// 如果存在多个读者，提示用户重新输入读者证号
								xmlString = "<RETURN>" + "\n\n<MESSAGE><SUCCESS>1</SUCCESS><CURFUN>1</CURFUN><FOCUS>rdid</FOCUS><ROW><CODE>101</CODE><MESSAGE>您输入的身份证号查到多个读者证号："
										+ strRet + "</MESSAGE></ROW></MESSAGE>" + "\n</RETURN>";
								xmlUtils.showXMLPage(res, xmlString);
								return;
							} else {
								// 这个返回值替换读者证号
								strRdid = strRet;
							}
						}	
					}
				}

			}
			// 读者证号、条码前缀设置
			String xmlRdidBarcodeBf = "";
			// Prefix settings are sent only with init pages and the loan-changing operations. The
			// XMLBF block always carries both flags, and the per-library prefix characters are
			// added when either flag is 1.
			if (cmdACT.indexOf("init") != -1 || cmdACT.equals("loan")
					|| cmdACT.equals("return") || cmdACT.equals("renew")
					|| cmdACT.equals("lost") || cmdACT.equals("damage")
					|| cmdACT.equals("closereturn")) {
				int isRdidBf = LibraryConfig.getIsRdidBf();
				int isBarcodeBf = LibraryConfig.getIsBarcodeBf();
				xmlRdidBarcodeBf += "<XMLBF><ISRDIDBF>" + isRdidBf + "</ISRDIDBF><ISBARCODEBF>" + isBarcodeBf
						+ "</ISBARCODEBF>";
				if (isRdidBf == 1 || isBarcodeBf == 1) {
					xmlRdidBarcodeBf += getRdidBarcodeBfXML(con);
				}
				xmlRdidBarcodeBf += "</XMLBF>";
			}

			String strBook = barUtil.translateBookbar(req
					.getParameter("barcode"));

			String strRet = "";
			String IS_LOAN_VOICE = "";
			// A non-empty cmdACT builds the CIRLISTPARAM block. For every action except loan, a
			// scanned book takes priority: its current borrower from circUtil.getRdid becomes the
			// reader tracked in CircSign.
			if (cmdACT != null && !cmdACT.equals("")) {
				String tmpRdid = strRdid;// 刷证号的情况
				if (!cmdACT.equals("loan") && strBook != null
						&& !strBook.equals("")) {
					tmpRdid = circUtil.getRdid(con, strBook);// 刷条码的情况
				}
				// IS_LOAN_VOICE is emitted only when the library value is exactly 1. Empty, -1
				// (treated like an empty value throughout this class) or any other value leaves it
				// empty.
				String IS_LOAN_VOICE_STR = DbUtil.sqlSELECT(con,
						"select IS_LOAN_VOICE from p_libpara where libcode ='"
								+ us.getLibcode() + "'");
				if (IS_LOAN_VOICE_STR != null
						&& !"".equals(IS_LOAN_VOICE_STR.trim())
						&& !"-1".equals(IS_LOAN_VOICE_STR.trim())) {
					IS_LOAN_VOICE_STR = IS_LOAN_VOICE_STR.trim();
					if ("1".equals(IS_LOAN_VOICE_STR)) {
						IS_LOAN_VOICE = "<IS_LOAN_VOICE>" + IS_LOAN_VOICE_STR
								+ "</IS_LOAN_VOICE>";// 借阅成功语音支持
					}
				}
				String queryType = csSign.getQueryType();
				strRet = "<CIRLISTPARAM>";
				// 前台输入队列的标志
				if (queryType != null && !queryType.trim().equals("")
						&& Integer.parseInt(queryType) >= 10) {
					String rdid = csSign.getRdid();
					if (rdid != null) {
						// 需要传回前台
						strRet += "<RDID>" + rdid + "</RDID>" + "<STARTTIME>" + csSign.getStartTime()
								+ "</STARTTIME>" + "<QUERYTYPE>" + csSign.getQueryType() + "</QUERYTYPE>";
					}
					if (tmpRdid != null && !tmpRdid.equals("")) {
						csSign.setRdid(tmpRdid);
					}
					if (rdid != null) {
						// 需要传回前台
						strRet += "<ISREADERCHANGED>" + csSign.isReaderChanged() + "</ISREADERCHANGED>";
					}
				} else if (tmpRdid != null && !tmpRdid.equals("")) {
					csSign.setRdid(tmpRdid);
					strRet += "<RDID>" + csSign.getRdid() + "</RDID>" + "<STARTTIME>" + csSign.getStartTime()
							+ "</STARTTIME>" + "<QUERYTYPE>" + csSign.getQueryType() + "</QUERYTYPE>";
				}
				strRet = strRet + "</CIRLISTPARAM>";
			}

			/* 更新读卡的使用时间和次数 */
			if (csSign.isReaderChanged() && cardId != null && strRdid != null && !cardId.equals(strRdid)) {
				handleUsed(con, req.getParameter("rdid"));
			}
			// 集群业务
			if (ClusterLoanClientUtil.isClusterLoan
					&& (ClusterLoanClientUtil.isRemoteClusterLoan == 1 || ClusterLoanClientUtil.isRemoteClusterReturn == 1)) {
				if (cmdACT.equals("listClusterInfoCheck") || cmdACT.equals("loan") || cmdACT.equals("return")
						|| cmdACT.equals("renew") || cmdACT.equals("lost") || cmdACT.equals("damage") || cmdACT.equals("closereturn")) {
					if (strRdid == null) {
						strRdid = "";
					}
					if (strBook == null) {
						strBook = "";
					}
					// listClusterInfoCheck never sets isUseThisCenter, so it is always forwarded
					// to the cluster center.
					boolean isUseThisCenter = false;
					if (!cmdACT.equals("listClusterInfoCheck")) {
						if (!strRdid.equals("") && !strBook.equals("")) {
							// A loan stays local only if both the book and the reader belong to
							// this center. Any other mix is forwarded.
							if (cmdACT.equals("loan")) {
								// 借阅时，读者和图书都在此中心，才走本地程序，否则发送至集群
								if (ClusterLoanClientUtil.isBookInCenter(con, strBook)
										&& ClusterLoanClientUtil.isReaderInCenter(con, strRdid)) {
									isUseThisCenter = true;
								} else {
								
									ClusterLoanClientUtil.isBookInLoanWork(con, strBook);
								}
							} else {
								// 还书，续借，丢失等，图书在本地借阅表中的，走本地程序
								if (ClusterLoanClientUtil.isBookInLoanWork(con, strBook)) {
									isUseThisCenter = true;
								}
							}
						} else if (!strBook.equals("")) {
							// 只有图书时，图书在此中心且在本地借阅表中的，走本地程序
							if (ClusterLoanClientUtil.isBookInCenter(con, strBook)
									&& ClusterLoanClientUtil.isBookInLoanWork(con, strBook)) {
								isUseThisCenter = true;
							}
						} else if (!strRdid.equals("")) {
							// 只有读者证时，读者在此中心的，走本地程序
							if (ClusterLoanClientUtil.isReaderInCenter(con, strRdid)) {
								isUseThisCenter = true;
							}
						} else {
							// 如果什么都没有，那么暂时走本地
							isUseThisCenter = true;
						}
					}
					// Renewal with a reader and no book is handled entirely here through
					// renewClusterBookArr. It returns at once, without the shared trailer, and
					// does not depend on isUseThisCenter. allbarcode "-1" means renew every loan
					// of the reader.
					if (cmdACT.equals("renew") && !"".equals(strRdid)
							&& "".equals(strBook)) {
						String allbarcode = req.getParameter("allbarcode");
						if ("-1".equals(allbarcode)) {
							if(ClusterLoanClientUtil.isReaderInCenter(con, strRdid)){
								// 如果是本地中心的借阅,需要将本地借阅表中的条码和集群借阅表中的条码都进行续借
								String localBarcodeStrs = DbUtil.sqlSELECT(con,
										"select barcode from loan_work where rdid='"
												+ escapeSql(strRdid) + "'");
								String clusterBarcodeStrs = DbUtil.sqlSELECT(con,
										"select barcode from rdclusterloan where rdid ='"
												+ escapeSql(strRdid) + "'");
								String[] allBarcodeArr = (String[]) ArrayUtils.addAll(
										localBarcodeStrs.split(" \\[\\[ "),
										clusterBarcodeStrs.split(" \\[\\[ "));
								xmlString = cUtil.renewClusterBookArr(con,
										allBarcodeArr, strRdid);
							}else{
								//如果不是本地中心的借阅,需要连上集群中心得到该读者的所有的借阅条码,再分别续借
								ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
								xmlString = clcu.requestSendDirectedGetClusterRdInfo(us, strRdid, "", "0", "0");
								if(xmlString != null && !"".equals(xmlString)){
									String[] allBarcodeArr = parseXmlReturnBarArr(xmlString);
									xmlString = cUtil.renewClusterBookArr(con,allBarcodeArr, strRdid);
								}
								
							}
						} else {
							// An explicit pipe-separated list such as "B1|B2" is renewed as [B1,
							// B2].
							xmlString = cUtil.renewClusterBookArr(con,
									allbarcode.split("\\|"), strRdid);
						}
						xmlUtils.showXMLPage(res, xmlString);
						return;
					}
					// Forwarding path. Cluster parameters are reloaded, and the temporary return
					// site is set on the session only for the send and cleared right after it. The
					// book's original location is attached when the book belongs to the center.
					if (!isUseThisCenter) {
						ClusterLoanClientUtil.loadParaments(con);
						BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
						// 临时设置其他馆还书的指定地点，发送到集群后重置
						String tmpSitelocal = circUtil.getOtherLibraryReturnDesignatedSite(con, us.getLibcode());
						us.setTmpSiteLocal(tmpSitelocal);
						ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
						if (ClusterLoanClientUtil.isBookInCenter(con, strBook)) {
							// 如果图书在集群区，需要设定原属地
							clcu.setOrglocal(ClusterLoanClientUtil.getOrgLocal(con, strBook));
						}
						xmlString = clcu.requestSendDirected(requestParaBt, us,
								strRdid, strBook);
						us.setTmpSiteLocal("");
						// A reply without </RETURN> is treated as a connection timeout and
						// replaced by a timeout message. Both forms get the same flags, so the
						// page renders either way.
						if (xmlString.indexOf("</RETURN>") != -1) {
							xmlString = xmlString
									.replaceAll(
											"</RETURN>",
											loanAllowHandWork
													+ sessionXML
													+ getLimitTimes(con, us.getLibcode())
													+ getRdPhotoTimeOut(con, us.getLoginID())
													+ getLoanWaitTimeOut(con, us.getLoginID())
													+ IS_LOAN_VOICE + "\n</RETURN>");
						} else {
							// 错误
							xmlString = "<RETURN><MESSAGE>集群中心连接超时！</MESSAGE>"
									+ loanAllowHandWork
									+ sessionXML
									+ getLimitTimes(con, us.getLibcode())
									+ getRdPhotoTimeOut(con, us.getLoginID())
									+ getLoanWaitTimeOut(con, us.getLoginID())
									+ IS_LOAN_VOICE + "\n</RETURN>";
						}
						// These flags mirror part of the local trailer; a forwarded reply never
						// reaches that trailer, because this branch returns.
						xmlString = xmlString.replaceAll("</RETURN>",
								"<ISALLOWZERO>" + IsLostPayAllowZero(con, us.getLibcode())
										+ "</ISALLOWZERO>\n</RETURN>");
						if (us.hasPriv("circFinance_cancel")) {
							xmlString = xmlString.replaceAll("</RETURN>", "<ISCANCEL>true</ISCANCEL>\n</RETURN>");
						}
						String isFinProhibited = "false";
						if (us.hasPriv("circFinance_prohibited")) {
							isFinProhibited = "true";
						}
						xmlString = xmlString.replaceAll("</RETURN>",
								"<ISFINPROHIBITED>" + isFinProhibited + "</ISFINPROHIBITED>\n</RETURN>");
						String forbidPayMoney = "false";
						if (us.hasPriv("SerLoanService_Forbid_PayMONEY")) {
							forbidPayMoney = "true";
						}
						xmlString = xmlString.replaceAll("</RETURN>",
								"<FORBIDPAYMONEY>" + forbidPayMoney + "</FORBIDPAYMONEY>\n</RETURN>");
						// Only the info check is rendered through the request's XSL. Loan-type
						// replies go back as raw XML for the page script. Either way, local
						// processing never runs.
						if (cmdACT.equals("listClusterInfoCheck")) {
							xmlUtils.showXSLPage(res, xmlString, req.getParameter("xsl"));
						} else {
							xmlUtils.showXMLPage(res, xmlString);
						}
						return;
					}
				} else if (cmdACT.equals("listClusterInfoCheck")) {
					// 查询类的情形
					ClusterLoanClientUtil.loadParaments(con);
					if (ClusterLoanClientUtil.isClusterLoan) {
						BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
						ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
						xmlString = clcu.requestSendDirected(requestParaBt, us, strRdid, strBook);
						if (xmlString.indexOf("</RETURN>") != -1) {
							xmlString = xmlString.replaceAll("</RETURN>",
									loanAllowHandWork + sessionXML + getLimitTimes(con, us.getLibcode())
											+ getRdPhotoTimeOut(con, us.getLoginID())
											+ getLoanWaitTimeOut(con, us.getLoginID()) + IS_LOAN_VOICE + "\n</RETURN>");
						} else {
							// 错误
							ClusterLoanClientUtil.isClusterLoan = false; // 断连后台进行重连。
							xmlString = "<RETURN><MESSAGE>集群中心连接超时！</MESSAGE>" + loanAllowHandWork
									+ sessionXML + getLimitTimes(con, us.getLibcode()) 
									+ getRdPhotoTimeOut(con, us.getLoginID())
									+ getLoanWaitTimeOut(con, us.getLoginID()) 
									+ IS_LOAN_VOICE + "\n</RETURN>";
						}
					} else {
						xmlString = "<RETURN><MESSAGE>集群中心配置为空或者有误！无法发送到集群中心！</MESSAGE></RETURN>";
					}
				}
			}

			// From here on the request runs locally. cUtil gets the operator, libcode, work site
			// and the library's return site before any loan operation uses them.
			cUtil.setRegMan(us.getLoginID());
			cUtil.setLibCode(us.getLibcode());
			cUtil.setWorkSite(us.getWorkSite());
			cUtil.setRetSiteOfLib(con, us.getLibcode());// 获取本馆的设置的还书地点
			cUtil.setUserDefaultSite();

			// 由于流通对一些界面的通用，这里获取这些必须的参数
			String object = req.getParameter("object");
			String xsl = req.getParameter("xsl");
			// Only the local reference is cleared; the session attribute BARUTIL still holds the
			// instance for later requests.
			barUtil = null;
			String strReturnDate = req.getParameter("returndate");
			String strDamage = req.getParameter("damage");
			String strCurfun = req.getParameter("curfun");
			String sAttachment = req.getParameter("attachment");
			// Loan dispatch on object. "reader" shows the reader's state, "book" checks a barcode,
			// and "bookattachment" completes a loan after the attachment page. Mode 1 is passed to
			// the circUtil calls in this branch, 2 in return and 3 in renew.
			if (cmdACT.equals("loan")) {
				if (us.hasPriv("circService_loan")) {
					if (object.equals("reader")) {
						// 读者状态
						xmlString = cUtil.processReader(con, strRdid, 1);
					} else if (object.equals("book")) {
						// 图书状态
						if (cUtil.isSetLoanAbleMorePrice(con, strRdid)) {// 首先判断读者能否超额借阅
							isMorePriceLoanXML = "<ISMOREPRICECANLOAN>1</ISMOREPRICECANLOAN>";
						}
						String isCanLoan = req.getParameter("isCanLoan");
						if (isCanLoan != null && isCanLoan.equals("1")) {
							// 超额借阅（有权限）
							cUtil.setMorePriceCanLoan(1);
						}
						// Checked in priority order: a multi-barcode list, books counted by kind,
						// books that need an attachment check, then a plain loan. Only the
						// attachment case switches to the xslAttachment stylesheet and sets
						// HAVEATTACHMENT to 1.
						String strMultiLoan = req.getParameter("allbarcode");
						if (strMultiLoan != null && !strMultiLoan.equals("")) {
							xmlString = cUtil.processBook(con, strRdid, strMultiLoan, 1);
						} else if (cUtil.isCountByKind(con, strBook)) {
							xmlString = cUtil.processBookByKindFirst(con, strRdid, strBook, 1);
						} else if (cUtil.needAttachmentLoan(con, strRdid, strBook)) {
							xsl = req.getParameter("xslAttachment");
							xmlString = cUtil.getLoanBookAttachment(con, strRdid, strBook);
							if (isCanLoan != null && isCanLoan.equals("1")) {
								// 超额借阅（有权限）
								isCanLoanXML = "<ISCANLOAN>1</ISCANLOAN>";
							}
							haveAttachmentXML = "<HAVEATTACHMENT>1</HAVEATTACHMENT>";
						} else {
							xmlString = cUtil.processBook(con, strRdid, strBook, 1);
							haveAttachmentXML = "<HAVEATTACHMENT>0</HAVEATTACHMENT>";
						}
					} else if (object.equals("bookattachment")) {
						// 图书附件状态
						String isCanLoan = req.getParameter("isCanLoan");
						if (isCanLoan != null && isCanLoan.equals("1")) {
							// 超额借阅（有权限）
							cUtil.setMorePriceCanLoan(1);
						}
						// Any attachment value other than "0" counts as attachments handed over. A
						// missing parameter counts as "0".
						if (sAttachment != null && !sAttachment.equals("0")) {
							xmlString = cUtil.LoanBook(con, strRdid, strBook, "1");
						} else {
							xmlString = cUtil.LoanBook(con, strRdid, strBook, "0");
						}
					}
				} else {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有借书操作的权限！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
			} else if (cmdACT.equals("return")) {
				if (us.hasPriv("circService_return")) {
					if (object.equals("reader")) {
						// 读者状态--通过刷证号进行还书
					} else if (object.equals("book")) {
						// 图书状态
						strRdid = circUtil.getRdid(con, strBook);
						String strMultiLoan = req.getParameter("allbarcode");
						if (strMultiLoan != null && !strMultiLoan.equals("")) {
							xmlString = cUtil.processBook(con, strRdid, strMultiLoan, 2);
						} else if (cUtil.isCountByKind(con, strBook)) {
							xmlString = cUtil.processBookByKindFirst(con, strRdid, strBook, 2);
						} else if (cUtil.needAttachmentReturn(con, strRdid, strBook)) {
							xsl = req.getParameter("xslAttachment");
							xmlString = cUtil.getReturnBookAttachment(con, strRdid, strBook, 2);
							haveAttachmentXML = "<HAVEATTACHMENT>1</HAVEATTACHMENT>";
						} else {
							xmlString = cUtil.processBook(con, strRdid, strBook, 2);
							haveAttachmentXML = "<HAVEATTACHMENT>0</HAVEATTACHMENT>";
						}
					} else if (object.equals("bookattachment")) {
						// 本图书附件
						if (sAttachment == null || sAttachment.equals("0")) {
							// 没有勾选，需要增加附件赔偿费用
							String strLostm = req.getParameter("lostattachment");
							double money = 0;
							if (strLostm != null) {
								money = Double.valueOf(strLostm);
							}
							Account.addCirFin(con, strRdid, Account.OTHER, money, us.getLoginID(), us.getLibcode(), strBook,
									"附件丢失赔付", 0);
						}
						xmlString = cUtil.processBook(con, strRdid, strBook, 2);
					}
				} else {
					// 没有权限
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有还书操作的权限！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
			} else if (cmdACT.equals("renew")) {
				if (us.hasPriv("circService_renew")) {
					// Renewal from the reader screen. "-1" is expanded to all loan_work barcodes,
					// so "B1 [[ B2" becomes "B1|B2". The loop re-joins the split parts, which
					// drops trailing empties: "B1|B2|" comes out as "B1|B2". The reader is then
					// derived from the first barcode's borrower.
					if (object.equals("reader")) {
						// 读者状态 下的续借
						String barstr = "";
						String allbarcode = req.getParameter("allbarcode");
						if (allbarcode.equals("-1")) {
							// 续借该读者全部图书
							String rdid = req.getParameter("rdid");
							String str = DbUtil.sqlSELECT(con, "select barcode from loan_work where rdid='" + escapeSql(rdid)
									+ "'");
							str = str.replaceAll(" \\[\\[ ", "|");
							str = str.trim();
							allbarcode = str;
						}
						String[] barcodeary = allbarcode.split("\\|");
						for (int i = 0; i < barcodeary.length; i++) {
							if (i == 0) {
								barstr = barcodeary[i];
							} else {
								barstr += "|" + barcodeary[i];
							}
						}
						strRdid = circUtil.getRdid(con, barcodeary[0]);
						xmlString = cUtil.processBook(con, strRdid, barstr, 3);
					} else if (object.equals("book")) {
						// 图书状态下的续借
						strRdid = circUtil.getRdid(con, strBook);
						xmlString = cUtil.processBook(con, strRdid, strBook, 3);
					}
				} else {
					// 没有权限
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有续借操作的权限！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
			} else if (cmdACT.equals("lost")) {
				if (us.hasPriv("circService_lost")) {
					if (object.equals("reader")) {
						// 读者状态
						xmlString = cUtil.processReader(con, strRdid, 4);
					} else if (object.equals("book")) {
						// 图书状态
						String allbarcode = req.getParameter("allbarcode");
						if (allbarcode == null) {
							allbarcode = "";
						}
						// A list whose first pipe is its last character holds exactly one barcode:
						// "B1|" makes strBook "B1". A list like "B1|B2|" is left unchanged,
						// because its first pipe is at index 2, not 5.
						if (!allbarcode.equals("") && allbarcode.indexOf("|") == allbarcode.length() - 1) {
							strBook = allbarcode.substring(0, allbarcode.length() - 1);
						}
						// Multi-select lost. Every non-empty barcode must need the lost-info step,
						// be allowed for this library, and need no attachment check. Any failure
						// lists the barcodes as "[B2],[B3]" and rejects the whole batch.
						if (strBook.equals("") && allbarcode.indexOf("|") != -1) {
							// 处理多选丢失
							String[] barcodeary = allbarcode.split("\\|");
							String barcodeStr = "";
							for (int i = 0; i < barcodeary.length; i++) {
								if (!barcodeary[i].equals("")) {
									// 逐本判断图书所属馆是否允许本馆做丢失处理
									boolean isAllowLost = cUtil.isAllowLost(con, barcodeary[i], us.getLibcode());
									if (!cUtil.needShowLostBookInfo(con, barcodeary[i]) || !isAllowLost
											|| cUtil.needAttachmentReturn(con, strRdid, barcodeary[i])) {
										barcodeStr = barcodeStr + "[" + barcodeary[i] + "]" + ",";
									}
								}
							}
							if (!barcodeStr.equals("")) {
								String message = "图书多选丢失失败！以下条码：\n" + barcodeStr.substring(0, barcodeStr.length() - 1)
										+ "所属馆不允许其他馆对该馆图书做丢失处理或者带有附件，请采用“单本方式”进行丢书操作！";
								xmlUtils.errorHTML(res, message);
								return;
							} else {
								// 以下代码让流通界面显示丢失的单本图书信息，进行费用处理等。
								xmlString = cUtil.showLostBookInfo(con, barcodeary[0]);
								if (xmlString.indexOf("</RETURN>") != -1) {
									xmlString = xmlString.replaceAll(
											"</RETURN>",
											"<ALLBARCODE>"
													+ allbarcode.substring(0, allbarcode.length() - 1).replaceAll(
															"\\|", ",") + "</ALLBARCODE>" + "</RETURN>");
								}
							}
						} else {
							// 单本丢失，丢失前判断所属馆是否允许本馆做丢失处理
							boolean isAllowLost = cUtil.isAllowLost(con, strBook, us.getLibcode());
							if (cUtil.needShowLostBookInfo(con, strBook) && isAllowLost) {
								xmlString = cUtil.showLostBookInfo(con, strBook);
							} else {
								// 丢失处理
								xsl = req.getParameter("xslAttachment");
								double rate = 1;
								if (strDamage != null) {
									rate = Double.parseDouble(strDamage);
								}
								xmlString = cUtil.LostBook(con, strBook, rate, 0, 0, isAllowLost, false);
							}
						}
						if (xmlString.indexOf("</RETURN>") != -1) {
							if (us.hasPriv("editLostRate")) {
								xmlString = xmlString.replaceAll("</RETURN>",
										"<EDITLOSTRATE>true</EDITLOSTRATE>\n</RETURN>");
							}
						}
					} else if (object.equals("paydamage")) {
						// 丢失支付信息
						String allbarcode = req.getParameter("allbarcode");
						if (allbarcode == null) {
							allbarcode = "";
						}
						if (!allbarcode.equals("") && allbarcode.indexOf(",") != -1) {
							// 多选丢失情况
							strRdid = circUtil.getRdid(con, allbarcode.substring(0, allbarcode.indexOf(",")));
						} else {
							strRdid = circUtil.getRdid(con, strBook);
						}
						String payMoney_String = req.getParameter("payMoney");
						if (payMoney_String == null || payMoney_String.equals("")) {
							payMoney_String = "-1";
						}
						double payMoney = Double.valueOf(payMoney_String);
						String processingFees_String = req.getParameter("processingFees");
						if (processingFees_String == null || processingFees_String.equals("")) {
							processingFees_String = "0";
						}
						double processingFees = Double.valueOf(processingFees_String);
						// A payMoney of 0 or more is charged as a fixed sum. Otherwise the damage
						// rate is used. If neither is given, no loss is recorded in this branch
						// and xmlString stays empty.
						if (!allbarcode.equals("") && allbarcode.indexOf(",") != -1) {
							// 多选丢失情况
							double rate = 0;
							if (payMoney >= 0) {
								xmlString = cUtil.LostBooks(con, allbarcode, 0, payMoney, processingFees);
							} else if (strDamage != null && !strDamage.equals("")) {
								rate = Double.valueOf(strDamage);
								xmlString = cUtil.LostBooks(con, allbarcode, rate, -1, processingFees);
							}
						} else {
							// Books needing an attachment check first get the lost fee, as a fixed
							// sum or from the rate. The attachment page is then shown in mode 4,
							// which matches the initlost page number.
							if (cUtil.needAttachmentReturn(con, strRdid, strBook)) {
								double money = 0;
								if (payMoney >= 0) {
									cUtil.getLostAndOverDateFee(con, strBook, payMoney, processingFees, false);
								} else {
									if (strDamage != null && !strDamage.equals("")) {
										double rate = Double.valueOf(strDamage);
										money = cUtil.getLostFee(con, strBook, rate, processingFees, false);
									}
								}
								xsl = req.getParameter("xslAttachment");
								xmlString = cUtil.getReturnBookAttachment(con, strRdid, strBook, 4);
							} else {
								double rate = 0;
								if (payMoney >= 0) {
									xmlString = cUtil.LostBook(con, strBook, rate, payMoney, processingFees);
								} else if (strDamage != null && !strDamage.equals("")) {
									rate = Double.valueOf(strDamage);
									xmlString = cUtil.LostBook(con, strBook, rate, -1, processingFees);
								}
							}
						}
					} else if (object.equals("bookattachment")) {
						// 图书附件状态
						if (sAttachment == null || sAttachment.equals("0")) {
							// 没有勾选，需要增加附件赔偿费用
							String strLostm = req.getParameter("lostattachment");
							double money = 0;
							if (strLostm != null) {
								money = Double.valueOf(strLostm);
							}
							Account.addCirFin(con, strRdid, Account.OTHER, money, us.getLoginID(), us.getLibcode(), strBook,
									"附件丢失赔付", 0);
						}
						xmlString = cUtil.LostBook(con, strBook, 0, true);
					}
				} else {
					// 没有权限
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有丢失操作的权限！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
			} else if (cmdACT.equals("damage")) {
				// Damage dispatch. "book" shows the damage-info page when needed, else records
				// damage with amount "0". "reader" produces no content.
				if (us.hasPriv("circService_damage")) {
					if (object.equals("reader")) {
						// 读者状态
					} else if (object.equals("book")) {
						// 图书状态
						if (cUtil.needShowDamageBookInfo(con, strBook)) {
							xmlString = cUtil.showDamageBookInfo(con, strBook);
						} else {
							xsl = req.getParameter("xslAttachment");
							xmlString = cUtil.DamageBook(con, strBook, "0");
						}
					} else if (object.equals("paydamage")) {
						// 填写损坏赔偿金
						strRdid = circUtil.getRdid(con, strBook);
						if (cUtil.needAttachmentReturn(con, strRdid, strBook)) {
							double money = 0;
							if (strDamage != null) {
								money = Double.valueOf(strDamage);
							}
							Account.addCirFin(con, strRdid, Account.DAMAGE, money, us.getLoginID(), us.getLibcode(), strBook,
									"", 0);
							xsl = req.getParameter("xslAttachment");
							xmlString = cUtil.getReturnBookAttachment(con, strRdid, strBook, 5);
						} else {
							xmlString = cUtil.DamageBook(con, strBook, strDamage);
						}
					} else if (object.equals("bookattachment")) {
						// 图书附件状态
						if (sAttachment == null || sAttachment.equals("0")) {
							// 没有勾选，需要增加附件赔偿费用
							String strLostm = req.getParameter("lostattachment");
							double money = 0;
							if (strLostm != null) {
								money = Double.valueOf(strLostm);
							}
							Account.addCirFin(con, strRdid, Account.OTHER, money, us.getLoginID(), us.getLibcode(), strBook,
									"附件丢失赔付", 0);
						}
						xmlString = cUtil.DamageBook(con, strBook, "0");
					}
				} else {
					xmlUtils.errorHTML(res, "您没有损坏操作的权限！");
					return;
				}
			} else if (cmdACT.equals("closereturn")) {
				if (us.hasPriv("circService_closereturn")) {
					if (object.equals("reader")) {
						// 读者状态
					} else if (object.equals("book")) {
						// 图书状态
						strRdid = circUtil.getRdid(con, strBook);
						if (cUtil.needAttachmentReturn(con, strRdid, strBook)) {
							xsl = req.getParameter("xslAttachment");
							xmlString = cUtil.getCloseReturnBookAttachment(con, strRdid, strBook, strReturnDate);
							haveAttachmentXML = "<HAVEATTACHMENT>1</HAVEATTACHMENT>";
						} else {
							xmlString = cUtil.CloseReturnBook(con, strBook, strReturnDate);
							haveAttachmentXML = "<HAVEATTACHMENT>0</HAVEATTACHMENT>";
						}
					} else if (object.equals("bookattachment")) {
						// 图书附件状态
						if (sAttachment == null || sAttachment.equals("0")) {
							// 没有勾选，需要增加附件赔偿费用
							String strLostm = req.getParameter("lostattachment");
							double money = 0;
							if (strLostm != null) {
								money = Double.valueOf(strLostm);
							}
							Account.addCirFin(con, strRdid, Account.OTHER, money, us.getLoginID(), us.getLibcode(), strBook,
									"附件丢失赔付", 0);
						}
						xmlString = cUtil.CloseReturnBook(con, strBook, strReturnDate);
					}
				} else {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有闭馆还书操作的权限！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
			} else if (cmdACT.equals("initloan")) {
				if (us.hasPriv("circService_initloan")) {
					xmlString = cUtil.initPage(1);
				} else {
					xmlUtils.errorHTML(res, "您没有进入借书操作的权限！");
					return;
				}
			} else if (cmdACT.equals("initreturn")) {
				if (us.hasPriv("circService_initreturn")) {
					xmlString = cUtil.initPage(2);
				} else {
					xmlUtils.errorHTML(res, "您没有进入还书操作的权限！");
					return;
				}
			} else if (cmdACT.equals("initrenew")) {
				if (us.hasPriv("circService_initrenew")) {
					xmlString = cUtil.initPage(3);
				} else {
					xmlUtils.errorHTML(res, "您没有进入续借操作的权限！");
					return;
				}
			} else if (cmdACT.equals("initlost")) {
				if (us.hasPriv("circService_initloan")) {
					xmlString = cUtil.initPage(4);
				} else {
					xmlUtils.errorHTML(res, "您没有进入丢失操作的权限！");
					return;
				}
			} else if (cmdACT.equals("initdamage")) {
				if (us.hasPriv("circService_initloan")) {
					xmlString = cUtil.initPage(5);
				} else {
					xmlUtils.errorHTML(res, "您没有进入污损操作的权限！");
					return;
				}
			} else if (cmdACT.equals("initclosereturn")) {
				if (us.hasPriv("circService_initclosereturn")) {
					xmlString = cUtil.initPage(6);
				} else {
					xmlUtils.errorHTML(res, "您没有进入闭馆还书操作的权限！");
					return;
				}
			} else if (cmdACT.equals("pay")) {
				// 没有罚款权限
				if (us.hasPriv("circFinance_prohibited")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				// 不能收现金罚款
				if (us.hasPriv("SerLoanService_Forbid_PayMONEY")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权收取现金罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				String paytype = "1";
				xmlString = cUtil.pay(con, strRdid, strBook, strCurfun, paytype);
			} else if (cmdACT.equals("payPre")) {
				// 没有罚款权限
				if (us.hasPriv("circFinance_prohibited")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				String paytype = "3";
				xmlString = cUtil.pay(con, strRdid, strBook, strCurfun, paytype);
			} else if (cmdACT.equals("payByJinfen")) {
				// 没有罚款权限
				if (us.hasPriv("circFinance_prohibited")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				String paytype = "4";
				xmlString = cUtil.pay(con, strRdid, strBook, strCurfun, paytype);
			} else if (cmdACT.equals("getReaderPrepay")) {
				// 获取读者的预付款余额
				String rdid = req.getParameter("rdid");
				String sql = "select prepay from rdaccount where rdid='" + escapeSql(rdid) + "'";
				String prepay = DbUtil.sqlSELECT(con, sql).trim();
				String chk_sql = "select is_insuffic_pay_of_pre from p_libpara where libcode='" + us.getLibcode()
						+ "'";
				String chkprePay = DbUtil.sqlSELECT(con, chk_sql);// 是否允许不足部分现金支付(1 同意)
				chkprePay = chkprePay.trim();
				xmlString = "<RETURN><PREPAY>" + prepay + "</PREPAY><PAYOFPRE>" + chkprePay + "</PAYOFPRE></RETURN>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			} else if (cmdACT.equals("isRdScoreEnough")) {//判断读者的积分是否足以兑换预付款，返回相关信息
				String rdid = req.getParameter("rdid");
				String moneyStr = req.getParameter("money");
				boolean isUseScores = ScoreUtil.isUseScores(con, rdid);
				if (!isUseScores) {
					xmlString = "<RETURN><RESULT>-1</RESULT><RDSCORE>0</RDSCORE><EXCHANGE_MONEY>0</EXCHANGE_MONEY><TOTAL>0</TOTAL></RETURN>";
					xmlUtils.showXMLPage(res, xmlString);
					return;
				}
				String sql = "select rdScore from reader where rdid='" + escapeSql(rdid) + "'";
				String rdscore = DbUtil.sqlSELECT(con, sql).trim();
				String chk_sql = "select exchange_money from p_integral where libcode='" + us.getLibcode()+ "'";
				String exchange_money = DbUtil.sqlSELECT(con, chk_sql).trim();
				int state = 0;
				double total = 0;
				try {
					int score = Integer.parseInt(rdscore);
					double rate = Double.parseDouble(exchange_money);
					double money = Double.parseDouble(moneyStr);
					total = score * rate;
					if(total+money>=0) {
						state = 1;
					}
				} catch (Exception e) {}
				xmlString = "<RETURN><RESULT>"+state+"</RESULT><RDSCORE>"+rdscore+"</RDSCORE><EXCHANGE_MONEY>"+exchange_money+"</EXCHANGE_MONEY><TOTAL>"
						+circUtil.calculate(total, 2,0)+"</TOTAL></RETURN>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			} else if (cmdACT.equals("cardPay")) {
				// 刷卡支付
				if (us.hasPriv("circFinance_prohibited")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				// The paying card number is set on cUtil just for this pay call and reset to empty
				// afterwards. A missing payCardId becomes empty.
				String payCardId = req.getParameter("payCardId");
				String SerialNo = req.getParameter("SerialNo");
				if (payCardId == null) {
					payCardId = "";
				}
				String paytype = "2";
				cUtil.setpayFromOtherCardNo(payCardId);
				xmlString = cUtil.pay(con, strRdid, strBook, strCurfun, paytype, SerialNo);
				payCardId = "";// 支付后重置为空
				cUtil.setpayFromOtherCardNo(payCardId);
			} else if (cmdACT.equals("skip")) {
				xmlString = cUtil.skip(con, strRdid, strBook, strCurfun);
			} else if (cmdACT.equals("cancel")) {
				if (us.hasPriv("circFinance_cancel")) {
					xmlString = cUtil.cancel(con, strRdid, strBook, strCurfun);
				} else {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有[取消未付罚款]的权限！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
			} else if (cmdACT.equals("clusterPay")) {
				// 集群收取欠款
				String rdid = strRdid;
				String moneyStr = req.getParameter("money");
				String rdlib = req.getParameter("rdlib");
				String SerialNo = req.getParameter("SerialNo");
				double money = 0;
				try {
					money = Double.parseDouble(moneyStr);
					String rdculstercode = req.getParameter("rdculstercode");
					String payType = req.getParameter("payType");
					xmlString = "";
					if (ClusterLoanClientUtil.isClusterLoan) {
						ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
						xmlString = clcu.requestSendPayInfo(rdid, money, rdculstercode, payType, strCurfun, us, SerialNo);
						if (xmlString.indexOf("</RETURN>") != -1) {
							System.out.println(xmlString);
							String sign = XMLTools.getValueFromXMLString(xmlString, "SIGN");
							if (sign.equals("1")) {
								String sql = XMLTools.getValueFromXMLString(xmlString, "OPERATORSQL");
								System.out.println(sql);
								String me = DbUtil.batchDML(con, sql);// 执行集群发过来的sql。
								if (me.matches("-1")) {
									System.out.println("操作员记载日志失败：sql=\n" + sql);
								} else {
									LogForCirUtil.logCirSqlBatch(sql);// 记录sql到日志
								}
							}
							// The OPERATORSQL element is cut out before the reply is shown; 14 is
							// the length of "</OPERATORSQL>", so the closing tag is removed too.
							if (xmlString.indexOf("<OPERATORSQL>") != -1) {
								xmlString = xmlString.substring(0, xmlString.indexOf("<OPERATORSQL>"))
										+ xmlString.substring(xmlString.indexOf("</OPERATORSQL>") + 14);
							}
						}
					} else {
						xmlString = "<RETURN><MESSAGE>没有设置集群中心！</MESSAGE></RETURN>";
					}
				} catch (Exception e) {
					System.out.println("集群收取欠款失败！" + e.getMessage());
				}
				System.out.println(xmlString);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("initautodist")) {
				if (us.hasPriv("circService_initautodist")) {
					xmlString = "<RETURN><MESSAGE></MESSAGE></RETURN>";
				} else {
					xmlUtils.errorHTML(res, "您没有预约下架处理的权限！");
					con.close();
					return;
				}
			} else if (cmdACT.equals("autodist")) {
				// 自动分配
				resUtil resutil = new resUtil();
				int i = resutil.autoDist(con, us.getLibcode(), strBook);
				if (i == 2 || i == 3) {
					us.log(con, "30403", "", "", strBook, "", "");
				}
				if (i == 0) {//图书分配成功，记录分配日志
					us.log(con, "30408", "", resutil.getDistributionRdid(), strBook, "", "");
				}else if(i == 5){
					us.log(con, "30408", "", resutil.getDistributionRdid(), strBook, "自动分配，需要配送", "");
				}
				xmlString = "<RETURN>\n<CODE>" + i + "</CODE>\n" + "<MESSAGE>" + resutil.getLastMsg() + "</MESSAGE>\n"
						+ cUtil.getBookInfo(con, strBook) + "\n" + "</RETURN>";
			} else if (cmdACT.equals("initResTranportDist")) {
				if (us.hasPriv("BookReserve_registerPREVI")) {
					xmlString = "<RETURN><MESSAGE></MESSAGE></RETURN>";
				} else {
					xmlUtils.errorHTML(res, "您没有预约登记的权限！");
					con.close();
					return;
				}
			} else if (cmdACT.equals("resTranport")) {
				// 预约配送分配
				resUtil resutil = new resUtil();
				// A result of "1" is logged as a delivery allocation. The reservation query and
				// the library and location lists are joined by "]]" and passed to doSEL together
				// in batchXML mode.
				String num = resutil.autoResTransport(con, strBook);
				if (num != null && num.equals("1")) {
					us.log(con, "30408", "", resutil.getDistributionRdid(), strBook, "配送到馆分配", "");
				}
				String sql = "select a.rdid,r.rdname,a.rdlib,a.barcode,h.callno,b.title,a.reslib, "
						+ "h.curlocal,TO_CHAR(a.resdate,'YYYY-MM-DD') as resdate,"
						+ "TO_CHAR(a.canceldate,'YYYY-MM-DD') as canceldate,"
						+ "TO_CHAR(a.duetime,'YYYY-MM-DD') as duetime, "
						+ "a.state,returnLibcode,returnLocal,pickupLocal from reservation a,reader r,biblios b,holding h where "
						+ "(a.state = 2 or a.state=6) and a.rdid=r.rdid and a.bookrecno=b.bookrecno and "
						+ "a.barcode = h.barcode and a.barcode='" + escapeSql(strBook) + "'";
				sql += "]]select libcode,simplename,name from p_libcode";
				sql += "]]select * from p_local";
				String xml = DbUtil.doSEL(con, sql, "batchXML", xsl);
				// The 23-character XML declaration is removed so the batch result can be nested
				// inside RETURN.
				if (xml != null && xml.length() > 24) {// 去掉xml的头标记
					xml = xml.substring(23);
				}
				xmlString = "<RETURN>\n<CODE>3</CODE>\n" + "<MESSAGE>" + resutil.getLastMsg() + "</MESSAGE>\n"
						+ cUtil.getBookInfo(con, strBook) + "\n" + xml + "</RETURN>";
			} else if (cmdACT.equals("isValidateReader")) {
				// 验证读者密码是否正确
				String _rdpasswd = req.getParameter("reader_password");
				if (_rdpasswd == null) {
					_rdpasswd = "";
				}
				// Two columns come back separated by "]]", and the password is the part before it.
				// An empty result means the reader does not exist, and an empty password disables
				// the check. Only an exact match returns MESSAGE 1.
				String sql = "select rdpasswd,rdid from reader where rdid='" + escapeSql(strRdid) + "'";
				String ok_passwd = DbUtil.sqlSELECT(con, sql);
				if (ok_passwd == null) {
					ok_passwd = "";
				}
				if (ok_passwd.equals("")) {
					xmlString = "<MESSAGE>该读者不存在！</MESSAGE>";
				} else {
					ok_passwd = ok_passwd.substring(0, ok_passwd.indexOf("]]"));
					ok_passwd = ok_passwd.trim();
					if (ok_passwd.equals("")) {
						xmlString = "<MESSAGE>该读者没有设置密码，无法使用此功能！</MESSAGE>";
					} else {
						if (_rdpasswd.equals(ok_passwd)) {
							xmlString = "<MESSAGE>1</MESSAGE>";
						} else {
							xmlString = "<MESSAGE>该读者输入密码错误！</MESSAGE>";
						}
					}
				}
				xmlUtils.showXMLPage(res, xmlString);
				return;
			} else if (cmdACT.equals("GetLibName")) {
				// 获取分馆名称
				String libcode = req.getParameter("libcode");
				String name = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + escapeSql(libcode)
						+ "'");
				String retString = "<LIBNAME>" + name + "</LIBNAME>";
				xmlUtils.showXMLPage(res, retString);
			} else if (cmdACT.equals("GetCirTypeName")) {
				// 获取图书流通类型名称
				String cirtype = req.getParameter("cirtype");
				String name = DbUtil.sqlSELECT(con, "select name from p_bctype where cirtype='" + escapeSql(cirtype)
						+ "'");
				String retString = "<CIRTYPENAME>" + name + "</CIRTYPENAME>";
				xmlUtils.showXMLPage(res, retString);
			} else if (cmdACT.equals("getLibLocalName")) {
				// 获取馆藏地点名称
				String localcode = req.getParameter("localcode");
				String name = DbUtil.sqlSELECT(con, "select name from p_local where localcode='" + escapeSql(localcode)
						+ "'");
				String retString = "<LOCALCODENAME>" + name + "</LOCALCODENAME>";
				xmlUtils.showXMLPage(res, retString);
			} else if (cmdACT.equals("getAuthorAndPub")) {
				// 获取图书的作者和出版社
				String bookrecno = req.getParameter("bookrecno");
				String str = DbUtil.sqlSELECT(con,
						"select author,publisher from biblios where bookrecno='" + escapeSql(bookrecno) + "'");
				String retString = "<AuthorAndPub>" + str + "</AuthorAndPub>";
				xmlUtils.showXMLPage(res, retString);
			} else if (cmdACT.equals("isTestPasswd")) {
				String sql = "select istestpasswd from reader where rdid ='" + escapeSql(strRdid) + "'";
				String returnStr = DbUtil.sqlSELECT(con, sql);
				xmlString = "<RESULT>" + returnStr + "</RESULT>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			} else if (cmdACT.equals("getStruRdid")) {
				// 获取转换后的读者证号
				String retString = "<RETURN><NEWRDID>" + strRdid + "</NEWRDID></RETURN>";
				xmlUtils.showXMLPage(res, retString);
			} else if (cmdACT.equals("getIsDirectPrint")) {
				// 获取是否支持自动直接打印
				String retString = "<RETURN><ISDIRECTPRINTFIN>" + getIsDirectPrintFin(con, us.getLoginID())
						+ "</ISDIRECTPRINTFIN></RETURN>";
				xmlUtils.showXMLPage(res, retString);
			} else if (cmdACT.equals("getPayMoney")) {
				// 获取读者应缴金额
				String rdid = req.getParameter("rdid");
				double money = cUtil.getReaderMoney(con, rdid);
				String moneyStr = String.valueOf(money);
				xmlString = "<money>" + moneyStr + "</money>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			} else if (cmdACT.equals("getToken")) {// 获取token
				// 确保中文不乱码
				res.setContentType("text/html; charset=UTF-8");
				//微信或支付宝接口+get+token
				String tokenUrl = req.getParameter("tokenUrl");
				if (!isPayServiceUrl(con, us.getLibcode(), tokenUrl)) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				//appid
				String appid = req.getParameter("appid");
				//secret
				String secret = req.getParameter("secret");
				// 未传secret时，使用服务端配置的支付宝secret
				if ((secret == null || secret.equals("")) && isSameOrigin(tokenUrl, LibraryConfig.getOpenPayUrl())) {
					String openPaySecret = LibraryConfig.getOpenPaySecret();
					if (openPaySecret != null && !"-1".equals(openPaySecret)) {
						secret = openPaySecret.trim();
					}
				}
				String sRequestUrl = tokenUrl;// 请求地址
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("appid", appid);
				params.put("secret", secret);
				String sRet = NetUtil.request(sRequestUrl, params, "GET");
				PrintWriter out = res.getWriter();
				out.print(sRet);
				out.flush();
				out.close();
				return;
			} else if (cmdACT.equals("payAli")) {
				//获取参数
				res.setContentType("text/html; charset=UTF-8");
				//支付宝下单地址
				String payUrl = req.getParameter("payUrl");
				// Forwards a payment order to payUrl only after the same origin check used for
				// getToken.
				if (!isPayServiceUrl(con, us.getLibcode(), payUrl)) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				//token
				String token = req.getParameter("token");
				//rdid
				String rdid = req.getParameter("rdid");
				//opuser
				String opuser = req.getParameter("opuser");
				//fee
				String feeStr = req.getParameter("fee");
				// fee and deductFeeType must be numeric; a missing or invalid value throws and is
				// handled by the outer catch.
				Double fee =Double.parseDouble(feeStr);
				//body
				String body = req.getParameter("body");
				//auth_code
				String auth_code = req.getParameter("auth_code");
				//deductFeeType
				String deductFeeTypeStr = req.getParameter("deductFeeType");
				int deductFeeType =Integer.parseInt(deductFeeTypeStr);
				//globalid
				String globalid = req.getParameter("globalid");
				//libid
				String libid = req.getParameter("libid");
				//thirdorder(订单号)
				String thirdorder = req.getParameter("thirdorder");
				String sRequestUrl = payUrl;// 请求地址
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);// 对应支付宝的token
				params.put("rdid", rdid);
				params.put("fee", fee);
				params.put("opuser", opuser);
				params.put("body", body);
				params.put("auth_code", auth_code);
				params.put("deductFeeType", deductFeeType);
				params.put("globalid", globalid);
				params.put("libid", libid);
				params.put("thirdorder", thirdorder);
				System.out.println("globalid=" + globalid + ".libid=" + libid);
				String sRet = NetUtil.request(sRequestUrl, params, "POST");
				PrintWriter out = res.getWriter();
				out.print(sRet);
				out.flush();
				out.close();
				return;
			} else if (cmdACT.equals("getOrder")) {
				// 确保中文不乱码
				res.setContentType("text/html; charset=UTF-8");
				//查询订单地址
				String queryUrl = req.getParameter("queryUrl");
				if (!isPayServiceUrl(con, us.getLibcode(), queryUrl)) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				//token
				String token = req.getParameter("token");
				//orderId
				String orderId = req.getParameter("orderId");
				// 如果订单已经存在，直接返回success为false
				String judgeOrder = DbUtil.sqlSELECT(con, "SELECT count(*) from CIR_FIN where SERIALNO ='"+escapeSql(orderId)+"'");
				if (!judgeOrder.equals("0")) {
					String jsonStr = "{\"success\":false}";
					PrintWriter out = res.getWriter();
					out.print(jsonStr);
					out.flush();
					out.close();
					return;
				}
				String sRequestUrl = queryUrl;// 请求地址
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);// 对应支付宝的token
				params.put("orderId", orderId);
				String sRet = NetUtil.request(sRequestUrl, params, "POST");
				PrintWriter out = res.getWriter();
				out.print(sRet);
				out.flush();
				out.close();
				return;
			} else if (cmdACT.equals("payWx")) {
				// 没有罚款权限
				if (us.hasPriv("circFinance_prohibited")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				String payCardId = req.getParameter("payCardId");
				String SerialNo = req.getParameter("SerialNo");
				if (payCardId == null) {
					payCardId = "";
				}
				// 未指定支付类型时默认为6
				String paytype =  req.getParameter("payType");
				// Without a payType parameter, code 6 is used here and code 8 in payALI.
				if(paytype == null ||"".equals(paytype)) {
					paytype = "6";
				}
				cUtil.setpayFromOtherCardNo(payCardId);
				xmlString = cUtil.pay(con, strRdid, strBook, strCurfun, paytype, SerialNo);
				payCardId = "";// 支付后重置为空
				cUtil.setpayFromOtherCardNo(payCardId);
			} else if (cmdACT.equals("payALI")) {
				// 没有罚款权限
				if (us.hasPriv("circFinance_prohibited")) {
					xsl = "../common/errorHTML.xsl";
					xmlString = "<RETURN>\n\n<MSG>" + "您没有授权罚款！" + "</MSG>\n</RETURN>";
					xmlUtils.showXSLPage(res, xmlString, xsl);
					return;
				}
				String payCardId = req.getParameter("payCardId");
				String SerialNo = req.getParameter("SerialNo");
				if (payCardId == null) {
					payCardId = "";
				}
				// 未指定支付类型时默认为8
				String paytype =  req.getParameter("payType");
				if(paytype == null ||"".equals(paytype)) {
					paytype = "8";
				}
				cUtil.setpayFromOtherCardNo(payCardId);
				xmlString = cUtil.pay(con, strRdid, strBook, strCurfun, paytype, SerialNo);
				payCardId = "";// 支付后重置为空
				cUtil.setpayFromOtherCardNo(payCardId);
			}

			// 追加流通界面所需的各项参数
			if (xmlString.indexOf("</RETURN>") != -1) {
				xmlString = xmlString.replaceAll(
						"</RETURN>",
						loanAllowHandWork 
						+ getLimitTimes(con, us.getLibcode()) 
						+ getRdPhotoTimeOut(con, us.getLoginID()) 
						+ getLoanWaitTimeOut(con, us.getLoginID())
						+ opacURL
						+ isSchoolXML
						+ "\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>", strRet + "\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>","<INPUTCARDTYPE>" + csSign.getInputCardType()
						+ "</INPUTCARDTYPE>\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>",
						"<CURRENTDATE>" + DateUtil.getTime(0) + "</CURRENTDATE>\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>",
						"<LOGINID>" + us.getLoginID() + "</LOGINID>\n</RETURN>");
				// 是否允许丢失赔款为0
				xmlString = xmlString.replaceAll("</RETURN>",
						"<ISALLOWZERO>" + IsLostPayAllowZero(con, us.getLibcode()) + 
						"</ISALLOWZERO>\n</RETURN>");
				//超额超天数
				if (!"".equals(isCanLoanXML)) {
					xmlString = xmlString.replaceAll("</RETURN>", isCanLoanXML + "\n</RETURN>");
				}
				//超额借阅
				if (!"".equals(isMorePriceLoanXML)) {
					xmlString = xmlString.replaceAll("</RETURN>", isMorePriceLoanXML + "\n</RETURN>");
				}
				if (!"".equals(haveAttachmentXML)) {
					xmlString = xmlString.replaceAll("</RETURN>", haveAttachmentXML + "\n</RETURN>");
				}
				if (!"".equals(IS_LOAN_VOICE)) {
					xmlString = xmlString.replaceAll("</RETURN>", IS_LOAN_VOICE + "\n</RETURN>");
				}
				if (us.hasPriv("circFinance_cancel")) {
					xmlString = xmlString.replaceAll("</RETURN>", "<ISCANCEL>true</ISCANCEL>\n</RETURN>");
				}
				String isFinProhibited = "false";
				if (us.hasPriv("circFinance_prohibited")) {
					isFinProhibited = "true";
				}
				xmlString = xmlString.replaceAll("</RETURN>",
						"<ISFINPROHIBITED>" + isFinProhibited + "</ISFINPROHIBITED>\n</RETURN>");
				String forbidPayMoney = "false";
				if (us.hasPriv("SerLoanService_Forbid_PayMONEY")) {
					forbidPayMoney = "true";
				}
				xmlString = xmlString.replaceAll("</RETURN>",
						"<FORBIDPAYMONEY>" + forbidPayMoney + "</FORBIDPAYMONEY>\n</RETURN>");
				String autorPayPre = "false";
				if (us.hasPriv("circFinance_autorPayPre")) {
					autorPayPre = "true";
				}
				xmlString = xmlString.replaceAll("</RETURN>",
						"<AUTORPAYPRE>" + autorPayPre + "</AUTORPAYPRE>\n</RETURN>");
				// LIBRARYID is added only when the configured ID is not empty.
				if (!"".equals(libraryId)) {
					xmlString = xmlString.replaceAll("</RETURN>",
							"<LIBRARYID>" + libraryId + "</LIBRARYID>\n</RETURN>");
				}
				String payIcCard = "false";
				if (us.hasPriv("circFinance_payICCard")) {
					payIcCard = "true";
				}
				xmlString = xmlString.replaceAll("</RETURN>",
						"<PAYICCARD>" + payIcCard + "</PAYICCARD>\n</RETURN>");
				// 微信和支付宝支付的设置
				String wxpayUrl = DbUtil.sqlSELECT(con, "select wxPayUrl from p_libcode where libcode='"+us.getLibcode()+"' ");
				String alipayUrl = LibraryConfig.getOpenPayUrl();
				String aliPayAppid = LibraryConfig.getOpenPayAppid();
				if ("-1".equals(wxpayUrl)) {
					wxpayUrl = "";
				}
				if ("-1".equals(alipayUrl)) {
					alipayUrl = "";
				}
				if ("-1".equals(aliPayAppid)) {
					aliPayAppid = "";
				}
				xmlString = xmlString.replaceAll("</RETURN>",
						"<WXPAYURL>" + wxpayUrl.trim() + "</WXPAYURL>\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>",
						"<ALIPAYURL>" + alipayUrl.trim() + "</ALIPAYURL>\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>",
						"<ALIPAYAPPID>" + aliPayAppid.trim() + "</ALIPAYAPPID>\n</RETURN>");
				// ALIPAYSECRET is always sent empty. The configured secret is only used
				// server-side in getToken.
				xmlString = xmlString.replaceAll("</RETURN>",
						"<ALIPAYSECRET></ALIPAYSECRET>\n</RETURN>");
				String payWx = "false";
				String payAli = "false";
				if (us.hasPriv("circFinance_payWx")) {
					payWx = "true";
				}
				if (us.hasPriv("circFinance_payAli")) {
					payAli = "true";
				}
				xmlString = xmlString.replaceAll("</RETURN>",
						"<PAYWX>" + payWx + "</PAYWX>\n</RETURN>");
				xmlString = xmlString.replaceAll("</RETURN>",
						"<PAYALI>" + payAli + "</PAYALI>\n</RETURN>");
				// 重新获取会话信息
				sessionXML = us.getSessionXML();
				xmlString = xmlString.replaceAll("</RETURN>",
						sessionXML + xmlRdidBarcodeBf + "\n</RETURN>");
				// 积分兑换预付款的设置
				try {
					String integralState = "0";
					String is_exchange_arrearage = "0";
					String exchange_money = "0.0";
					String integralstr = DbUtil.sqlSELECT(con,"select state,is_exchange_arrearage,exchange_money from p_integral where libcode ='"+us.getLibcode()+"'");
					String[] array = integralstr.split("]]");
					if(array.length>2) {
						integralState = array[0].trim();//是否开启积分兑换预付款(1 开启)
						is_exchange_arrearage = array[1].trim();//欠费是否允许兑换预付款(1 允许)
						exchange_money = array[2].trim();//积分与预付款的兑换率
					} else if(array.length>1) {
						integralState = array[0].trim();
						is_exchange_arrearage = array[1].trim();
					} else {
						integralState = array[0].trim();
					}
					if(integralState.equals("1")) {
						xmlString = xmlString.replaceAll("</RETURN>",
								"<INTEGRALSTATE>1</INTEGRALSTATE><IS_EXCHANGE_ARRERAGE>"+is_exchange_arrearage+"</IS_EXCHANGE_ARRERAGE><EXCHANGE_MONEY>"+exchange_money+"</EXCHANGE_MONEY>\n</RETURN>");
					} else {
						xmlString = xmlString.replaceAll("</RETURN>",
								"<INTEGRALSTATE>0</INTEGRALSTATE><IS_EXCHANGE_ARRERAGE>"+is_exchange_arrearage+"</IS_EXCHANGE_ARRERAGE><EXCHANGE_MONEY>"+exchange_money+"</EXCHANGE_MONEY>\n</RETURN>");						
					}
				} catch (Exception e) {
					// 积分设置读取失败时忽略
				}
			}
			/* 显示页面 */
			if (xsl != null && xsl.length() != 0) {
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else {
				xmlUtils.showXMLPage(res, xmlString);
			}
		} catch (Exception e) {
			throw new ServletException(e.toString());
		} finally {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				con = null;
				throw new ServletException(e.toString());
			}
		}
		return;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		processRequest(request, response);
	}

	public String getServletInfo() {
		return "Short description";
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 判断地址是否属于本馆配置的微信或支付宝接口
	 */
	private boolean isPayServiceUrl(Connection con, String libcode, String url) throws SQLException {
		if (url == null) {
			return false;
		}
		String wxpayUrl = DbUtil.sqlSELECT(con, "select wxPayUrl from p_libcode where libcode='" + libcode + "' ");
		return isSameOrigin(url, wxpayUrl) || isSameOrigin(url, LibraryConfig.getOpenPayUrl());
	}

	/**
	 * Two URLs match when scheme and host are equal ignoring case and the ports are identical.
	 * getPort returns -1 when no port is written, so an explicit default port does not match an
	 * omitted one. Relative or unparsable URLs never match.
	 */
	private static boolean isSameOrigin(String url, String base) {
		if (url == null || base == null) {
			return false;
		}
		try {
			URI u = new URI(url.trim());
			URI b = new URI(base.trim());
			if (u.getScheme() == null || u.getHost() == null || b.getScheme() == null || b.getHost() == null) {
				return false;
			}
			return u.getScheme().equalsIgnoreCase(b.getScheme()) && u.getHost().equalsIgnoreCase(b.getHost())
					&& u.getPort() == b.getPort();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * 获取每个分馆的设置时间
	 * 
	 * @param con
	 * @param userLib
	 * @return
	 */
	private String getLimitTimes(Connection con, String userLib) {
		String sql = "select LIMITTIME from p_libpara where libcode='" + userLib + "'";
		try {
			sql = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException sqle) {
			System.out.println("sqle=" + sqle);
		}
		if (sql == null || sql.equals("-1")) {
			sql = "";
		}
		sql = "<LIMITTIME>" + sql + "</LIMITTIME>";
		return sql;
	}

	/**
	 * 获取该操作员的读者照片超时设置
	 * 
	 * @param con
	 * @param loginid
	 * @return
	 */
	private String getRdPhotoTimeOut(Connection con, String loginid) {
		String sql = "select rdphototimeout from p_operator where loginid='" + loginid + "'";
		try {
			sql = DbUtil.sqlSELECT(con, sql).trim();
		} catch (SQLException sqle) {
			System.out.println("sqle=" + sqle);
			sql = "";
		}
		if (sql == null || sql.equals("-1") || sql.equals("null") || sql.trim().equals("")) {
			sql = "";
		}
		sql = "<RDPHOTOTIMEOUT>" + sql + "</RDPHOTOTIMEOUT>";
		return sql;
	}

	/**
	 * Unlike the photo timeout, missing, -1, "null", blank and failed values all become 0 inside
	 * LOANWAITTIMEOUT.
	 */
	private String getLoanWaitTimeOut(Connection con, String loginid) {
		String sql = "select loan_wait_time from p_operator where loginid='" + loginid + "'";
		try {
			sql = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException sqle) {
			System.out.println("sqle=" + sqle);
			sql = "0";
		}
		if (sql == null || sql.equals("-1") || sql.equals("null") || sql.trim().equals("")) {
			sql = "0";
		}
		sql = "<LOANWAITTIMEOUT>" + sql + "</LOANWAITTIMEOUT>";
		return sql;
	}

	/**
	 * 获取该用户是否支持直接打印小票
	 * 
	 * @param con
	 * @param loginid
	 * @return
	 */
	private String getIsDirectPrintFin(Connection con, String loginid) {
		String sql = "select  is_direct_print_fin from p_operator where loginid='" + loginid + "'";
		String retStr = "";
		try {
			retStr = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException sqle) {
			System.out.println("sqle=" + sqle);
			retStr = "0";
		}
		if (retStr == null || retStr.equals("-1") || retStr.equals("null") || retStr.equals("")) {
			retStr = "0";
		}
		sql = "<LOANWAITTIMEOUT>" + retStr + "</LOANWAITTIMEOUT>";
		return retStr;
	}

	/**
	 * Only usable cards count (isUsable 1 or null), and rownum<2 keeps the first match. A -1 or
	 * empty result and SQL failures all give null, which tells the caller to fall back to barcode
	 * translation.
	 */
	private String getRdidFromCard(Connection conn, String cardId) {
		// 查询可用的卡号对应的读者证号，没有则返回null
		String cardIdSql = "select rdid from reader_cardInfo where cardId='" + escapeSql(cardId)
				+ "' and (isUsable=1 or isUsable is null) and rownum<2";
		String strRet = null;
		try {
			strRet = DbUtil.sqlSELECT(conn, cardIdSql);
			if (strRet.equals("-1") || strRet.equals(""))
				strRet = null;
		} catch (SQLException e) {
			e.printStackTrace();
			strRet = null;
		}
		return strRet;
	}

	/**
	 * Adds one to totalOfUsed and sets lastUsedTime for every row with this card number, then logs
	 * the statement with LogForCirUtil. The result is not returned, and failures are only printed.
	 */
	private void handleUsed(Connection conn, String cardId) {
		// 更新卡的最后使用时间和使用次数
		String cardNumberSql = "update reader_cardInfo set lastUsedTime=sysdate,totalOfUsed=totalOfUsed+1 where cardId='"
				+ escapeSql(cardId) + "'";
		String strRet = null;
		try {
			strRet = DbUtil.sqlDML(conn, cardNumberSql);
			//记录sql到日志
			LogForCirUtil.logCirSql(cardNumberSql);
			if (strRet.equals("-1") || strRet.equals(""))
				strRet = null;
		} catch (SQLException e) {
			e.printStackTrace();
			strRet = null;
		}
	}

	/**
	 * 获取是否允许丢失赔款为0
	 * 
	 * @param con
	 * @param libcode
	 * @return
	 */
	private boolean IsLostPayAllowZero(Connection con, String libcode) {
		String isLostPayAllowZero = "0";
		try {
			isLostPayAllowZero = DbUtil.sqlSELECT(con, "select is_lostpay_allow_zero from p_libpara where libcode='"
					+ libcode + "'");
		} catch (SQLException e) {
			e.printStackTrace();
			isLostPayAllowZero = "0";
		}
		if (isLostPayAllowZero.equals("1"))
			return true;
		return false;
	}

	/**
	 * Counts readers with this certificate number first. Zero gives null. One gives that reader,
	 * restricted to rdcfstate=1 under cluster loan. Several give only readers with rdcfstate=1,
	 * joined with commas, for example "R1 [[ R2" becomes "R1,R2", and the caller treats a comma as
	 * a list to show.
	 */
	private String getRdidFromCertify(Connection conn, String cardId) {
		String cardIdSql = "select count(rdid) from reader where rdcertify='" + escapeSql(cardId) + "'";
		if (ClusterLoanClientUtil.isClusterLoan) {
			// 集群时只查询证件已认证的读者
			cardIdSql += " and rdcfstate=1";
		}
		String rdidSql = "select rdid from reader where rdcertify='" + escapeSql(cardId) + "'";
		String strRet = null;
		try {
			strRet = DbUtil.sqlSELECT(conn, cardIdSql);
			int num = Integer.parseInt(strRet);
			if (num == 0) {
				strRet = null;
			} else if (num == 1) {
				if (ClusterLoanClientUtil.isClusterLoan) {
					// 集群时只查询证件已认证的读者
					rdidSql += " and rdcfstate=1";
				}
				strRet = DbUtil.sqlSELECT(conn, rdidSql);
			} else {
				strRet = DbUtil.sqlSELECT(conn, rdidSql + " and rdcfstate=1");
				strRet = strRet.replaceAll(" \\[\\[ ", ",");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			strRet = null;
		}
		return strRet;
	}

	/**
	 * 获取子证对应的父证号；子证的读者类型设置为社区子证时，仍使用子证号。
	 * 
	 * @param conn
	 * @param rdid
	 * @return
	 */
	private String getFRdid(Connection conn, String rdid) {
		String cardIdSql = "select PRDID from READER_P_CHILD where CRDID='" + escapeSql(rdid) + "'";
		String str = rdid;
		String strRet;
		try {
			strRet = DbUtil.sqlSELECT(conn, cardIdSql);
			if (strRet != null && !strRet.trim().equals("") && !strRet.equals("-1")) {
				str = strRet;
				String tmpSql = "select isCommunityChildCard from p_rctype where readertype in (select rdtype from reader where rdid='"
						+ escapeSql(rdid) + "')";
				String ret = DbUtil.sqlSELECT(conn, tmpSql);
				if (ret != null && ret.trim().equals("1")) {
					// 社区子证继续使用子证进行借阅
					str = rdid;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Returns each library's reader and barcode prefix characters as XML. When the declaration is
	 * present, the first 24 characters are dropped: the 23-character declaration plus the
	 * character after it. A failed query gives an empty string.
	 */
	private String getRdidBarcodeBfXML(Connection conn) {
		String sql = "select libcode,rdid_bf_char,barcode_bf_char from p_libpara order by libcode";
		String str = "";
		try {
			str = DbUtil.xmlQuery(conn, sql);
			if (str.indexOf("<?xml version = '1.0'?>") != -1) {
				str = str.substring(24);
			}
		} catch (SQLException e) {
			System.out.println(e.toString() + "sql:" + sql);
		}
		return str;
	}

	/**
	 * 从xml字符串中获取所有借阅信息的条码，作为数组返回
	 * 
	 * @param xmlString
	 * @return
	 */
	public String[] parseXmlReturnBarArr(String xmlString) {
		Document d = null;
		List<String> list = new ArrayList<String>();
		try {
			if(xmlString!=null && !"".equals(xmlString)){
				d = DocumentHelper.parseText(xmlString);
				Element e = d.getRootElement();
				List<Element> childElements = e.elements();
				for (Element el : childElements) {
					if("LOANLIST".equals(el.getName())){
						List<Element> lels = el.elements();
						for (Element ee : lels) {
							list.add(ee.elementText("BARCODE"));
						}
						//获取条码结束跳出循环
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list.toArray(new String[list.size()]);
	}
}
