/*
 * Accepts a multipart upload of a circulation file from a logged-in operator, saves it under the
 * web application's /tmp directory, replays its records against the circulation tables and renders
 * a summary through an XSL page. doPost picks one of three modes from the cmdACT form field:
 * fixed-width offline loan and return records, a list of barcodes to lend to one reader, or a list
 * of barcodes to return. All modes work through one pooled connection, which each loop swaps for a
 * fresh one every fiftieth record. They also reuse a barcode translator and circulation rules
 * cached in the HTTP session. The finally block closes the connection and tries to delete the
 * uploaded file.
 */
package com.selledor.servlets;

import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.clusterloan.XMLTools;
import com.selledor.utils.BarcodeUtil;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CircSign;
import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.circRules;
import com.selledor.utils.circUtil;
import com.selledor.utils.xmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Servlet whose work is all in doPost; GET requests only get a notice page, because the
 * jspSmartUpload parser needs a multipart POST body.
 */
public class OffLineUpload extends HttpServlet {

	/**
	 * Connection cache fetched once in init; doPost takes its first connection from here, while
	 * the reconnect steps inside the loops fetch the cache again through getInstance.
	 */
	DbConnectionCache cp;
	/**
	 * Kept so that getServletConfig can return it, and because SmartUpload.initialize needs the
	 * config along with the request and response.
	 */
	private ServletConfig config;

	/**
	 * Saves the config and obtains the shared connection cache; a failure to get the cache is
	 * rethrown as ServletException, so the servlet does not come into service without it.
	 */
	public final void init(ServletConfig config) throws ServletException {
		this.config = config;
		// Get an instance of the DbConnectionCache
		try {
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	/**
	 * Overrides the HttpServlet accessor to return the config stored by init.
	 */
	public final ServletConfig getServletConfig() {
		return config;
	}

	public void destroy() {

	}

	/**
	 * Writes a fixed HTML page telling the caller that the form method must be POST; no upload is
	 * processed here.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		// Html code
		out.println("<HTML>");
		out.println("<BODY BGCOLOR='white'>");
		out.println("<H1>jspSmartUpload : Servlet Sample</H1>");
		out.println("<HR><BR>");

		out
				.println("The method of the HTML form must be POST.");

		out.println("</BODY>");
		out.println("</HTML>");
	}

	// 取上传文件名中不含目录的部分
	private static String baseFileName(String name) {
		if (name == null) {
			return "";
		}
		// Takes the text after the last slash or backslash, so both Unix and Windows client paths
		// are reduced to a bare name; for example "C:\\data\\loan.txt" gives "loan.txt", a name
		// without separators is returned as is, and null gives "".
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return pos >= 0 ? name.substring(pos + 1) : name;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example
		// "O'Neil" becomes "O''Neil". Null passes through as null, which concatenation then writes
		// as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs in a fixed order: session check, upload, permission check, save of the file, then one
	 * of three mode blocks chosen by cmdACT. Each mode reads the saved file into loanV, loads the
	 * session-cached barcode and rule helpers, processes every record while counting outcomes and
	 * appending XML ROW fragments to msgBuffer, writes a log entry and shows the result page. Any
	 * exception that escapes lands in the outer catch, which shows a failure page.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Set before any parameter is read so UTF-8 form text decodes correctly, and the response
		// type is declared before anything is written to it.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		Connection con = null;
		String xmlString = "";
		String xmlMessage = "";
		String loanTimeStr = "";
		StringBuffer msgBuffer = new StringBuffer();
		Vector loanV = new Vector();
		int count = 0;

		// 获取文件路径
		String serverPath = "";
		HttpSession session = request.getSession(true);
		// The operator object is stored under the session key "op" at login; without it nothing
		// here can check privileges or write logs.
		UserSession us = (UserSession) session.getAttribute("op");
		// 如果用户为登录，则返回到登录界面
		if (us == null) {
			// Redirects and stops before a connection is taken or an upload is parsed.
			response.sendRedirect("noLogin.html");
			return;
		}

		// 设置日志记录类型
		us.setLogtab("log_cir");
		us.getSessionXML();
		
		try {

			// One connection serves the whole request; every path out of the try reaches the
			// finally block, which closes it if it is still open.
			con = this.cp.getConnection();

			SmartUpload mySmartUpload = new SmartUpload();
			Request uplReq = null;
			// upload() must run before getRequest(): in a multipart request the ordinary servlet
			// request carries no form fields, so cmdACT and rdid are read from the SmartUpload
			// request afterwards.
			mySmartUpload.initialize(config, request, response);
			mySmartUpload.upload(); // 执行上传操作
			uplReq = mySmartUpload.getRequest();

			// If cmdACT is missing, the equals calls below throw a NullPointerException, which the
			// outer catch turns into the failure page.
			String cmdACT = uplReq.getParameter("cmdACT");
			String rdid = uplReq.getParameter("rdid"); // 读者证号

			// 权限判断
			if (cmdACT.equals("loanUpload") && !us.hasPriv("OffLineUpload_loanUpload")) {
				// Each mode needs its own privilege; a command value matching none of the three
				// passes this check but then matches no mode block below.
				xmlUtils.errorHTML(response, "您没有脱机流通接收的权限！");
				con.close();
				return;
			} else if (cmdACT.equals("BatchloanUpload")
					&& !us.hasPriv("Batch_loan")) {
				xmlUtils.errorHTML(response, "您没有流通批借出的权限！");
				con.close();
				return;
			} else if (cmdACT.equals("BatchReturnUpload")
					&& !us.hasPriv("Batch_return")) {
				xmlUtils.errorHTML(response, "您流通批还回的权限！");
				con.close();
				return;
			}

			String msg = "";
			String isUploaded = "false";
			// 设置上传文件的名称
			SimpleDateFormat df = new SimpleDateFormat("MMddHHmm");
			Date date = new Date();
			String dateStr = df.format(date);
			// The login ID followed by the eight digits of month, day, hour and minute prefixes
			// the saved file name, so uploads from different operators with the same client file
			// name do not collide.
			String file_index = us.getLoginID() + dateStr; // 用于作为文件名的索引
			try {
				int i = 0;
				// Every non-missing file in the request is saved, but serverPath keeps only the
				// last one saved, and only that file is processed and deleted afterwards.
				for (i = 0; i < mySmartUpload.getFiles().getCount(); i++) {
					com.jspsmart.upload.File myFile = mySmartUpload.getFiles()
							.getFile(i);
					if (!myFile.isMissing()) {
						// 上传文件到服务器的指定路径
						String uploadPath = request.getRealPath("/tmp/"
								+ file_index
								+ baseFileName(myFile.getFileName()));
						// The canonical form of the target path must lie strictly inside the
						// canonical /tmp directory; the appended separator makes a sibling
						// directory whose name merely begins with tmp fail the test, and a failure
						// is thrown as an IOException.
						File tmpDir = new File(request.getRealPath("/tmp/"));
						if (!new File(uploadPath).getCanonicalPath().startsWith(
								tmpDir.getCanonicalPath() + File.separator)) {
							throw new IOException("invalid file name");
						}
						myFile.saveAs(uploadPath, 2);
						serverPath = uploadPath;
						msg = "文件上传成功！";
						isUploaded = "true";
					}
				}
			} catch (Exception e) {
				// Any save or path failure is caught here so that no file path is recorded; the
				// empty serverPath then produces the "file not found" page below.
				msg = "文件上传失败！原因：" + e.toString();
			}

			// 判断文件是否上传失败或存在
			if (serverPath.equals("")) {
				// Reached when no file part was present or none could be saved.
				xmlUtils.errorHTML(response, "您上传的文件不存在！");
				con.close();
				return;
			}

			// 脱机流通接收处理
			if (cmdACT.equals("loanUpload")) {
				// 权限判断
				if (!us.hasPriv("OffLineUpload_loanUpload")) {
					// Repeats the privilege test made before the upload for this mode.
					xmlUtils.errorHTML(response, "您没有脱机流通接收的权限！");
					con.close();
					return;
				}

				String loanRecStr = "";
				String timeRecStr = "";
				String fileName = "";
				String errorMsg = "";
				// 判断文件是否存在
				File loanF = new File(serverPath);
				// Offline loan/return mode: the first line is a time record, and each later
				// non-blank line is a fixed-width loan or return record.
				if (loanF.isFile()) {
					BufferedReader bufFile = null;

					try {
						// 判断文件是否有效
						fileName = loanF.getName();
						bufFile = new BufferedReader(new FileReader(serverPath));
						timeRecStr = bufFile.readLine();
						// 判断是否为时间记录
						if (timeRecStr == null || timeRecStr.length() <= 10
								|| !timeRecStr.substring(0, 7).equals("0.0.0.0")) {
							xmlUtils.errorHTML(response, "您上传的文件无效！!");
							return;
						}
						// The ten characters after the marker and its separator, positions 8 to
						// 17, are shown on the result page as LOANDATE.
						loanTimeStr = timeRecStr.substring(8, 18);

						// Blank lines are dropped but the kept lines are not trimmed, because the
						// record fields are cut by fixed column positions.
						while ((loanRecStr = bufFile.readLine()) != null) {
							if (loanRecStr != null
									&& loanRecStr.trim().length() != 0) {
								loanV.add(loanRecStr);
							}
						}
					} catch (IOException e) {
						// A read error is only printed; whatever records were read before it are
						// still processed.
						System.out.println(e.toString());
					}

					String rdidStr = "";
					String bookBar = "";
					String loanInfo = "";
					String doType = "";
					String operator = "";
					String offTime = "";
					String xmlMsg = "";
					String finMsg = "";

					// 日志统计参数
					int totalNum = 0;
					int lendNum = 0;
					int returnNum = 0;
					int errorNum = 0;

					BarcodeUtil barUtil = null;
					// 借还信息
					circUtil cUtil = new circUtil();
					circRules rules = null;

					// 取业务参数，条码结构
					try {
						rules = null;
						barUtil = null; // 供转换条码使用

						// The barcode translator and the circulation rules are built once per HTTP
						// session and stored under "BARUTIL" and "CIRPAR"; all three modes read
						// and fill the same keys, so later uploads in that session skip the
						// database loading.
						barUtil = (BarcodeUtil) session.getAttribute("BARUTIL");
						if (barUtil == null) {
							barUtil = new BarcodeUtil();
							barUtil.init(con, us.getLibcode());
							session.setAttribute("BARUTIL", barUtil);
						}
						rules = (circRules) session.getAttribute("CIRPAR");
						if (rules == null) {
							rules = new circRules();
							rules.circLoadParametersAll(con);
							// Rules that fail to load are not cached, so the next request tries
							// again; the page asks the operator to log in again.
							if (!rules.isLoadSuccess()) {
								if (loanV.size() > 0) {
									loanV.clear();
									loanV = null;
								}
								xmlUtils.errorHTML(response,
										"取流通参数失败!请关闭该窗口然后重新登录!");
								return;
							}
							session.setAttribute("CIRPAR", rules);
						}
						cUtil.setCircRules(rules);
					} catch (Exception e) {
						if (loanV.size() > 0) {
							loanV.clear();
							loanV = null;
						}
						xmlUtils
								.errorHTML(response,
										"取流通参数或条码结构参数失败!请关闭该窗口然后重新登录!");
						return;
					}
					// The circulation helper carries operator, library, work site and return-site
					// context, and its loan, due-date and logging calls rely on it, so it is set
					// before any record is processed.
					cUtil.us = us;
					// 操作员信息
					cUtil.setRegMan(us.getLoginID());
					// 当前馆
					cUtil.setLibCode(us.getLibcode());
					// 当前服务点
					cUtil.setWorkSite(us.getWorkSite());
					// 设置当前馆还回服务点
					cUtil.setRetSiteOfLib(con, us.getLibcode());
					// 存放返回的原始信息
					String offlineClusterXmlString;
					// totalNum counts every stored line, including lines later skipped as too
					// short or lost to exceptions; those skipped lines are not added to errorNum.
					totalNum = loanV.size();
					if (loanV.size() > 0) {

						CircSign csSign = new CircSign();
						cUtil.setCsSign(csSign);

						// 开始循环处理借书或还书
						for (int i = 0; i < loanV.size(); i++) {
							// On records 50, 100, 150 and so on (1-based) the connection is closed
							// and a new one is taken from the cache; for 120 records that happens
							// twice. A failure here is only printed and processing continues.
							if ((i + 1) % 50 == 0) {
								try {
									con.close();
									DbConnectionCache cp = DbConnectionCache
											.getInstance();
									con = cp.getConnection();
								} catch (Exception e) {
									System.out
											.println("The method BatchReturnUpload Throws Exception:"
													+ e.toString());
								}
							}
							try {
								loanInfo = (String) loanV.get(i);
								// 从第95位之后是操作时间
								if (loanInfo.length() > 95) {
									// Record layout by column: 0-3 operation type, 4-33 reader ID,
									// 34-63 book barcode, 64-93 operator, 94 onward the operation
									// time, each trimmed. A line of at most 95 characters is
									// skipped by the length test above.
									doType = loanInfo.substring(0, 4).trim();
									rdidStr = loanInfo.substring(4, 34).trim();
									bookBar = loanInfo.substring(34, 64)
											.trim();
									operator = loanInfo.substring(64, 94)
											.trim();
									offTime = loanInfo.substring(94).trim();
									boolean goCluster = false;
									// 根据系统参数判断是否调用集群中心流通服务
									if (ClusterLoanClientUtil.isClusterLoan) {
										// Cluster routing applies only when cluster loans are
										// enabled and remote loan or remote return is switched on.
										if (ClusterLoanClientUtil.isRemoteClusterLoan == 1
												|| ClusterLoanClientUtil.isRemoteClusterReturn == 1) {
											String offlineCmdACT = "";
											// A loan ("l") goes to the cluster centre unless both
											// the book and the reader are registered in the
											// centre; any other type is treated as a return and
											// goes there when the book has no local loan_work row.
											if (doType.equals("l")) {
												if (ClusterLoanClientUtil
														.isBookInCenter(con,
																bookBar)
														&& ClusterLoanClientUtil
																.isReaderInCenter(
																		con,
																		rdidStr)) {

												} else {
													goCluster = true;
													offlineCmdACT = "loan";
												}
											} else {
												if (!ClusterLoanClientUtil
														.isBookInLoanWork(con,
																bookBar)) {
													goCluster = true;
													offlineCmdACT = "return";
												}
											}
											// After a cluster call the record is counted and
											// skipped with continue, so the local SQL steps below
											// never run for it.
											if (goCluster) {
												ClusterLoanClientUtil
														.loadParaments(con);
												String orgLocal = "";
												// Request parameters are taken from the original
												// servlet request; before this the other-library
												// return site is stored on the session user.
												BulkTable requestParaBt = XMLTools
														.getRequestParaBt(request);
												// 设置他馆还回指定服务点
												String tmpSitelocal = circUtil
														.getOtherLibraryReturnDesignatedSite(
																con,
																us.getLibcode());
												us.setTmpSiteLocal(tmpSitelocal);
												ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
												if (ClusterLoanClientUtil
														.isBookInCenter(con,
																bookBar)) {
													orgLocal = ClusterLoanClientUtil
															.getOrgLocal(con,
																	bookBar);
													clcu.setOrglocal(orgLocal);
												}
												// The two "0" arguments, the "book" type and the
												// record's own operation time are passed through to
												// the centre unchanged.
												offlineClusterXmlString = clcu
														.requestSendDirectedForOffline(
																requestParaBt,
																us, rdidStr,
																bookBar, "0",
																"0",
																offlineCmdACT,
																"book", offTime);
												// 集群中心处理后不再走单馆流程
												// 将message的xml解析并输出到前台
												if (offlineClusterXmlString
														.contains("<RETURN>")) {
													// 添加提示信息 BG
													Document document = DocumentHelper
															.parseText(offlineClusterXmlString);
													// Every ROW under /RETURN/MESSAGE receives a BG
													// child, "1" for a loan and "0" for a return, which
													// the result page can use to tell loan rows from
													// return rows; replies without "<RETURN>" add no
													// rows.
													List list = document
															.selectNodes("/RETURN/MESSAGE/ROW");
													for (int k = 0; k < list
															.size(); k++) {
														Element row = (Element) list
																.get(k);
														Element bg = row
																.addElement("BG");
														if (doType.equals("l")) {
															bg.setText("1");
														} else {
															bg.setText("0");
														}
														msgBuffer.append(row
																.asXML());
													}
												}

												// 返回执行结果
												// 调用集群中心流通，流通处理成功则计数
												if (doType.equals("l")) {
													// Success is read from the reply text: it must
													// contain the book barcode in brackets followed by
													// the loan or return success wording. Any other
													// reply counts as an error.
													if (offlineClusterXmlString
															.contains("图书["
																	+ bookBar
																	+ "]借书处理成功")) {
														lendNum++;
														continue;
													} else {
														errorNum++;
														continue;
													}
												} else {
													if (offlineClusterXmlString
															.contains("图书["
																	+ bookBar
																	+ "]还回处理成功")) {
														returnNum++;
														continue;
													} else {
														errorNum++;
														continue;
													}
												}
											}
										}
									}

									// 借书信息
									if (doType.equals("l")) {
										// A local loan needs both a reader ID and a barcode; a
										// record missing either is counted as an error with no
										// message row.
										if (rdidStr.length() == 0) {
											errorNum++;
											continue;
										} else if (bookBar.length() == 0) {
											errorNum++;
											continue;
										}

										// 转换条码
										rdidStr = barUtil
												.translateReaderbar(rdidStr);
										// Translation runs after the emptiness checks and before
										// any lookup, so the database queries use the translated
										// forms.
										bookBar = barUtil
												.translateBookbar(bookBar);
										// DbUtil.sqlSELECT returns the count as text; only exactly
										// "1" is accepted, so zero rows and duplicate rows are
										// both refused.
										String isHasReaderSQL = "SELECT count(*) as rdnum FROM reader WHERE rdid = '"
												+ escapeSql(rdidStr) + "'";
										String isHasReaderStr = DbUtil
												.sqlSELECT(con,
														isHasReaderSQL);
										// 不存在此读者
										if (!"1".equals(isHasReaderStr)) {
											// CODE holds the 1-based record number within the loan
											// lines, which excludes the header line.
											msgBuffer
													.append("<ROW><CODE>"
															+ (i + 1)
															+ "</CODE><MESSAGE>[ 借书 ]  "
															+ "读者证号 " + rdidStr
															+ " 不存在 ，图书条码号"
															+ bookBar
															+ " 系统拒绝处理！</MESSAGE><BG>1</BG></ROW>\n");
											errorNum++;
											continue;
										}
										String isHasBarcodeSQL = "select count(*) as num from holding where barcode='"
												+ escapeSql(bookBar) + "'";
										String isHasBarcodeStr = DbUtil
												.sqlSELECT(con,
														isHasBarcodeSQL);
										if (!"1".equals(isHasBarcodeStr)) {
											msgBuffer
													.append("<ROW><CODE>"
															+ (i + 1)
															+ "</CODE><MESSAGE>[ 借书 ]  "
															+ "读者证号 "
															+ rdidStr
															+ "，图书条码号"
															+ bookBar
															+ " 不存在。 系统拒绝处理！</MESSAGE><BG>1</BG></ROW>\n");
											errorNum++;
											continue;
										}
										csSign.setRdid(rdidStr);

										// 取应还时间
										Timestamp time = cUtil
												.getReturnDate_offLine(con,
														rdidStr, bookBar,
														offTime);
										// The due date above is computed from the operation time
										// as read; only afterwards does an empty time fall back to
										// the database clock, in YYYY-MM-DD HH24:MI:SS form.
										if (offTime == null
												|| offTime.trim().equals("")) {
											offTime = DbUtil
													.sqlSELECT(con,
															"select to_char(sysdate,'YYYY-MM-DD HH24:MI:SS') as tt from dual");
										}
										// 借书时间使用to_date转换成date
										String loanDate = "to_date('"
												+ escapeSql(offTime)
												+ "','YYYY-MM-DD HH24:MI:SS')";
										// Both dates are kept as SQL expressions rather than
										// values, so they are inserted straight into the
										// statements and passed to the log in that form.
										String returnDate = "";
										// Without a computed due date the loan runs 30 days from
										// the operation time, since adding a number to an Oracle
										// DATE adds days; otherwise the computed timestamp is
										// written as a TIMESTAMP literal.
										if (time == null) {
											returnDate = "to_date('"
													+ escapeSql(offTime)
													+ "','YYYY-MM-DD HH24:MI:SS') + 30";
										} else {
											returnDate = "TIMESTAMP '"
													+ time.toString() + "'";
										}

										// 借书操作
										String loanSQL1 = "INSERT INTO loan_work (rdid, barcode, loancount, loandate, returndate, duetime , rulestate)  "
												+ "values( '"
												+ escapeSql(rdidStr)
												+ "' , '"
												+ escapeSql(bookBar)
												+ "'"
												+ " , 0,"
												+ loanDate
												+ " , "
												+ returnDate
												+ ", SYSDATE , 1)";

										// 图书信息处理 -- 更新holding表
										String loanSQL2 = "UPDATE holding SET state = 3 WHERE barcode = '"
												+ escapeSql(bookBar) + "'";
										// 读者信息处理 -- 更新reader表
										String loanSQL3 = "update reader set totalloannum = CASE WHEN totalloannum IS NULL THEN 1 ELSE  totalloannum + 1 end WHERE rdid = '"
												+ escapeSql(rdidStr) + "'";
										// 执行操作
										String isHasUpStr = "";
										// Guards against importing the same file twice: a
										// loan_work row that already pairs this reader and barcode
										// makes the record a refused duplicate.
										String isHasUpSQL = "select count(*) from loan_work where rdid='"
												+ escapeSql(rdidStr)
												+ "' and barcode='"
												+ escapeSql(bookBar) + "'";
										isHasUpStr = DbUtil.sqlSELECT(con,
												isHasUpSQL);

										if (isHasUpStr.equals("1")) {
											msgBuffer
													.append("<ROW><CODE>"
															+ (i + 1)
															+ "</CODE><MESSAGE>[ 借书 ]  "
															+ "读者证号 "
															+ rdidStr
															+ "，图书条码号"
															+ bookBar
															+ " 已经处理过了。 系统拒绝重复处理！</MESSAGE><BG>1</BG></ROW>\n");
											errorNum++;
										} else {
											// The insert into loan_work, the holding state update
											// and the reader's running loan total are sent as one
											// batchDML call, joined by "]]"; a result of "-1"
											// means the batch failed, and any other result counts
											// as a loan.
											String isLoan = DbUtil
													.batchDML(
															con,
															loanSQL1
																	+ "]]"
																	+ loanSQL2
																	+ "]]"
																	+ loanSQL3);
											// The log entry uses the loan date expression as both
											// the loan time and the final argument.
											if (!isLoan.equals("-1")) {
												lendNum++;
												us
														.log(
																con,
																"30001",
																cUtil
																		.getReaderSign(
																				con,
																				csSign
																						.getLoanState(),
																				rdidStr),
																rdidStr,
																bookBar + "",
																cUtil
																		.getCurLocal(
																				con,
																				bookBar),
																loanDate,
																returnDate,
																loanDate);
											} else {
												errorNum++;
												msgBuffer
														.append("<ROW><CODE>"
																+ (i + 1)
																+ "</CODE><MESSAGE>[ 借书 ]  "
																+ "读者证号 "
																+ rdidStr
																+ "，图书条码号"
																+ bookBar
																+ " 处理"
																+ (isLoan
																		.equals("-1") ? "失败"
																		: "成功")
																+ "</MESSAGE><BG>1</BG></ROW>\n");
											}
										}
									}

									/* 接下来为还书处理 */
									if (doType.equals("r")) {
										// A return needs only the barcode; the reader is found
										// from the current loan record below.
										if (bookBar.length() == 0) {
											errorNum++;
										} else {
											String regtime = "";
											Date nowTime;
											SimpleDateFormat df1;
											// With no time in the record, regtime takes the
											// current time and offTime the locale-formatted date
											// part before its first space. Otherwise both use the
											// record's time.
											if (offTime == null
													|| offTime.length() == 0) {
												nowTime = new Date();
												// 获取当前时间
												df1 = new SimpleDateFormat(
														"yyyy-MM-dd HH:mm:ss");
												regtime = df1.format(nowTime);
												String nowTimeStr = nowTime
														.toLocaleString();
												nowTimeStr = nowTimeStr
														.substring(0,
																nowTimeStr
																		.indexOf(" "));
												offTime = nowTimeStr;
											} else {
												regtime = offTime;
											}

											// 获取条码
											bookBar = barUtil
													.translateBookbar(bookBar);
											// The reader is taken from the existing loan of the
											// translated barcode, so the reader column of return
											// records is not used.
											rdidStr = cUtil.getRdid(con,
													bookBar);
											csSign.setRdid(rdidStr);
											// 获取操作时间
											String ldateStr = offTime;
											// Only the date part is kept; for a value like
											// "YYYY-MM-DD HH:MM:SS" the text before the space is
											// passed as the return date, while regtime keeps the
											// full value.
											if (ldateStr.indexOf(" ") != -1) {
												ldateStr = ldateStr
														.substring(0, ldateStr
																.indexOf(" "));
											}
											// 检测外借表中是否存在借书记录
											String isHasRSQL = "select count(*) from loan_work where rdid='"
													+ escapeSql(rdidStr)
													+ "' and barcode='"
													+ escapeSql(bookBar) + "'";
											String isHasUpStr = "";
											isHasUpStr = DbUtil.sqlSELECT(con,
													isHasRSQL);
											// A count other than "0" means a matching loan exists;
											// a missing loan is reported as already processed.
											if (!isHasUpStr.equals("0")) {
												// 还书操作
												xmlString = cUtil
														.returnBook_offLine(
																con, bookBar,
																operator,
																ldateStr,
																regtime);
												returnNum++;
												// returnNum rises for every return attempted here;
												// message rows are added only when the reply
												// contains "<MESSAGE><ROW>".
												if (xmlString
														.indexOf("<MESSAGE><ROW>") != -1) {
													msgBuffer
															.append("<ROW><CODE>"
																	+ (i + 1)
																	+ "</CODE><MESSAGE>[ 还书 ]  "
																	+ "条码号 "
																	+ bookBar
																	+ "</MESSAGE><BG>0</BG></ROW>\n");
													// Cuts the content of the first message row: the
													// start skips the 14 characters of "<MESSAGE><ROW>"
													// and the end is the first "</ROW></MESSAGE>", and
													// it is re-wrapped with an empty BG.
													xmlMessage = xmlString
															.substring(
																	xmlString
																			.indexOf("<MESSAGE><ROW>") + 14,
																	xmlString
																			.indexOf("</ROW></MESSAGE>"));
													msgBuffer
															.append("<ROW>"
																	+ xmlMessage
																	+ "<BG></BG></ROW>\n");
												}
											} else {
												errorNum++;
												msgBuffer
														.append("<ROW><CODE>"
																+ (i + 1)
																+ "</CODE><MESSAGE>[ 还书 ]  "
																+ "条码号 "
																+ bookBar
																+ "已经处理过了。 系统拒绝重复处理！</MESSAGE><BG>0</BG></ROW>\n");
											}
										}
									}

								} else {
									// Short lines are only printed, without a message row or an
									// error count.
									System.out.println("数据长度不够95 at " + (i + 1)
											+ "record !");
								}
							} catch (Exception e) {
								// An exception in one record is printed and the loop moves on to
								// the next record; it does not add to errorNum in this mode.
								System.out.println(e.toString());
							}
						}
					}

					// 记录日志
					us.log(con, "30901", totalNum, fileName,
							lendNum + "", returnNum + "");
					xmlMsg = msgBuffer.toString();

					barUtil = null;

					// The summary XML carries the server path, the collected rows and the four
					// counters plus the header time; the values are concatenated without XML
					// escaping before the XSL page renders them.
					String uploadXML = "<UPLOADINFO>\n" + "<FILEPATH>"
							+ serverPath + "</FILEPATH>\n" + "<MESSAGE>"
							+ xmlMsg + "</MESSAGE>\n" + "<TOTALNUM>"
							+ totalNum + "</TOTALNUM>\n" + "<LENDNUM>"
							+ lendNum + "</LENDNUM>\n" + "<RETURNNUM>"
							+ returnNum + "</RETURNNUM>\n" + "<ERRORNUM>"
							+ errorNum + "</ERRORNUM>\n" + "<LOANDATE>"
							+ loanTimeStr + "</LOANDATE>\n" + "</UPLOADINFO>";

					xmlUtils.showXSLPage(response, uploadXML,
							"loanUploadList.xsl");
				} else {
					xmlUtils.errorHTML(response, "您上传的文件不存在！");
					con.close();
					return;
				}
			}

			// 脱机流通 -- 批量借书
			if (cmdACT.equals("BatchloanUpload")) {
				// Batch loan mode: each trimmed, non-blank line is one book barcode, and every
				// barcode is lent to the reader ID from the form field rdid.
				String loanRecStr = "";
				String fileName = "";
				loanV = new Vector();
				// 判断文件是否存在
				File loanF = new File(serverPath);
				if (loanF.isFile()) {
					BufferedReader bufFile = null;

					try {
						// 判断文件是否有效
						fileName = loanF.getName();
						bufFile = new BufferedReader(new FileReader(serverPath));

						while ((loanRecStr = bufFile.readLine()) != null) {
							if (loanRecStr != null
									&& loanRecStr.trim().length() != 0) {
								loanV.add(loanRecStr.trim());
							}
						}

						// An empty file is refused before any rules are loaded.
						if (loanV.size() == 0) {
							xmlUtils.errorHTML(response, "您上传的文件无效！");
							return;
						}
					} catch (IOException e) {
						System.out.println(e.toString());
					}

					String rdidStr = "";
					String bookBar = "";
					String xmlMsg = "";
					String finMsg = "";
					// 格式化系统时间
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Calendar c = Calendar.getInstance();
					// nowTime is formatted from the current time but is not passed on by the code
					// below.
					String nowTime = sdf.format(c.getTime());
					// 日志统计参数
					int totalNum = 0;
					int lendNum = 0;
					int errorNum = 0;

					BarcodeUtil barUtil = null;
					circUtil cUtil = new circUtil();
					circRules rules = null;

					// 处理失败的条码，输出到界面
					String failBarcodeStr = "";

					// 取业务参数，条码结构
					try {
						rules = null;
						barUtil = null; // 供转换条码使用

						barUtil = (BarcodeUtil) session.getAttribute("BARUTIL");
						if (barUtil == null) {
							barUtil = new BarcodeUtil();
							barUtil.init(con, us.getLibcode());
							session.setAttribute("BARUTIL", barUtil);
						}
						rules = (circRules) session.getAttribute("CIRPAR");
						if (rules == null) {
							rules = new circRules();
							rules.circLoadParametersAll(con);
							if (!rules.isLoadSuccess()) {
								if (loanV.size() > 0) {
									loanV.clear();
									loanV = null;
								}
								xmlUtils.errorHTML(response,
										"取流通参数失败!请关闭该窗口然后重新登录!");
								return;
							}
							session.setAttribute("CIRPAR", rules);
						}
						cUtil.setCircRules(rules);
					} catch (Exception e) {
						if (loanV.size() > 0) {
							loanV.clear();
							loanV = null;
						}
						xmlUtils
								.errorHTML(response,
										"取流通参数或条码结构参数失败!请关闭该窗口然后重新登录!");
						return;
					}

					cUtil.us = us;
					// 操作员信息
					cUtil.setRegMan(us.getLoginID());
					// 当前馆
					cUtil.setLibCode(us.getLibcode());
					// 当前服务点
					cUtil.setWorkSite(us.getWorkSite());
					// 设置当前馆还回服务点
					cUtil.setRetSiteOfLib(con, us.getLibcode());
					// Unlike the offline mode, both batch modes apply the operator's default site
					// before processing.
					cUtil.setUserDefaultSite();

					rdidStr = rdid; // 读者证号

					// 转换被操作的证号
					rdidStr = barUtil.translateReaderbar(rdidStr);
					// An empty reader ID after translation stops the mode with a prompt for the
					// reader ID.
					if (rdidStr != null && !rdidStr.equals("")) {
						// 判断读者是否存在
						String isHasReaderStr = "";
						String isHasReaderSQL = "SELECT count(*) as rdnum FROM reader WHERE rdid = '"
								+ escapeSql(rdidStr) + "'";
						isHasReaderStr = DbUtil.sqlSELECT(con, isHasReaderSQL);
						// 不存在此读者
						if (!"1".equals(isHasReaderStr)) {
							// An unknown reader adds a message row with CODE 0, but the loop below
							// still runs, so each barcode is then refused by processBook itself.
							msgBuffer.append("<ROW><CODE>0</CODE><MESSAGE>[ 借书 ]  "
									+ "读者证号 "
									+ rdidStr
									+ " 不存在 ，系统拒绝处理！</MESSAGE><BG>1</BG></ROW>\n");
						}
						// 存放返回的原始信息
						String xml;
						String message;
						// 开始循环处理借书或还书
						totalNum = loanV.size();

						if (loanV.size() > 0) {
							CircSign csSign = new CircSign();
							cUtil.setCsSign(csSign);

							for (int i = 0; i < loanV.size(); i++) {
								// Same recycling as above, every fiftieth barcode, here with a
								// progress line naming the count lent so far.
								if ((i + 1) % 50 == 0) {
									System.out.println("时间："
											+ DateUtil.formatDateTime(DateUtil
													.getCurrentCNTimestamp())
											+ "，已经借出：" + (i + 1));
									try {
										con.close();
										DbConnectionCache cp = DbConnectionCache
												.getInstance();
										con = cp.getConnection();
									} catch (Exception e) {
										System.out
												.println("The method BatchLoanUpload Throws Exception:"
														+ e.toString());
									}
								}

								try {
									bookBar = (String) loanV.get(i);
									// 转换条码
									bookBar = barUtil.translateBookbar(bookBar);

									// A barcode that translates to empty is recorded as a failure
									// without calling processBook.
									if (bookBar.equals("")) {
										msgBuffer
												.append("<ROW><CODE>"
														+ (i + 1)
														+ "</CODE><MESSAGE>[ 还书 ]  "
														+ "图书条码号 "
														+ bookBar
														+ "为空，系统拒绝处理！</MESSAGE><BG>1</BG></ROW>\n");
										errorNum++;
										if (failBarcodeStr.equals("")) {
											failBarcodeStr = bookBar;
										} else {
											failBarcodeStr += "," + bookBar;
										}
									} else {
										csSign.setRdid(rdidStr);
										// Mode 1 asks the helper to lend the book to this reader
										// and returns an XML reply.
										xml = cUtil.processBook(con, rdidStr,
												bookBar, 1);
										if (xml != null
												&& xml.indexOf("<MESSAGE>") != -1
												&& xml
														.lastIndexOf("</MESSAGE>") != -1) {
											// Takes everything between the first "<MESSAGE>" and
											// the last "</MESSAGE>", so nested message elements
											// stay in the text that is appended.
											message = xml.substring(xml
													.indexOf("<MESSAGE>")
													+ "<MESSAGE>".length(), xml
													.lastIndexOf("</MESSAGE>"));
											// Success is recognised only by the loan success
											// wording in the message; any other reply is a
											// failure, but its message is still shown.
											if (message
													.indexOf("借书处理成功！") != -1) {
												lendNum++;
												msgBuffer.append(message);
											} else {
												errorNum++;
												if (failBarcodeStr.equals("")) {
													failBarcodeStr = bookBar;
												} else {
													failBarcodeStr += ","
															+ bookBar;
												}
												msgBuffer.append(message);
											}
										} else {
											errorNum++;
											if (failBarcodeStr.equals("")) {
												failBarcodeStr = bookBar;
											} else {
												failBarcodeStr += "," + bookBar;
											}
										}
									}
								} catch (Exception e) {
									// An exception counts as a failure for that barcode; the
									// barcode list then holds its last assigned value, which is
									// the translated barcode when translation succeeded.
									System.out.println(e.toString());
									errorNum++;
									if (failBarcodeStr.equals("")) {
										failBarcodeStr = bookBar;
									} else {
										failBarcodeStr += "," + bookBar;
									}
								}
							}
						}

						// 记录日志
						us.log(con, "30904", totalNum, fileName,
								lendNum + "", "");
						xmlMsg = msgBuffer.toString();

						barUtil = null;

						// FAILBARCODE lists failed barcodes joined by commas; failures on "A1" and
						// then "B2" give "A1,B2".
						String uploadXML = "<UPLOADINFO>\n" + "<FILEPATH>"
								+ serverPath + "</FILEPATH>\n" + "<MESSAGE>"
								+ xmlMsg + "</MESSAGE>\n" + "<TOTALNUM>"
								+ totalNum + "</TOTALNUM>\n" + "<LENDNUM>"
								+ lendNum + "</LENDNUM>\n" + "<ERRORNUM>"
								+ errorNum + "</ERRORNUM>\n" + "<FAILBARCODE>"
								+ failBarcodeStr + "</FAILBARCODE>\n"
								+ "</UPLOADINFO>";

						xmlUtils.showXSLPage(response, uploadXML,
								"batchLoanList.xsl");

					} else {
						xmlUtils.errorHTML(response, "请输入批借出的读者证号!");
						return;
					}
				} else {
					xmlUtils.errorHTML(response, "您上传的文件不存在！");
					con.close();
					return;
				}
			}

			// 脱机流通 -- 批量还书
			if (cmdACT.equals("BatchReturnUpload")) {
				// Batch return mode: each trimmed, non-blank line is a barcode to return, with the
				// reader found from its loan record.
				String loanRecStr = "";
				String fileName = "";
				loanV = new Vector();
				// 判断文件是否存在
				File loanF = new File(serverPath);
				if (loanF.isFile()) {
					BufferedReader bufFile = null;

					try {
						// 判断文件是否有效
						fileName = loanF.getName();
						bufFile = new BufferedReader(new FileReader(serverPath));

						while ((loanRecStr = bufFile.readLine()) != null) {
							if (loanRecStr != null
									&& loanRecStr.trim().length() != 0) {
								loanV.add(loanRecStr.trim());
							}
						}

						if (loanV.size() == 0) {
							xmlUtils.errorHTML(response, "您上传的文件无效！");
							return;
						}
					} catch (IOException e) {
						System.out.println(e.toString());
					}

					String rdidStr = "";
					String bookBar = "";
					String xmlMsg = "";
					// 日志统计参数
					int totalNum = 0;
					int lendNum = 0;
					int errorNum = 0;
					BarcodeUtil barUtil = null;
					// 借还信息
					circUtil cUtil = new circUtil();
					circRules rules = null;
					// 处理失败的条码，输出到界面
					String failBarcodeStr = "";

					// 取业务参数，条码结构
					try {
						rules = null;
						barUtil = null; // 供转换条码使用

						barUtil = (BarcodeUtil) session.getAttribute("BARUTIL");
						if (barUtil == null) {
							barUtil = new BarcodeUtil();
							barUtil.init(con, us.getLibcode());
							session.setAttribute("BARUTIL", barUtil);
						}
						rules = (circRules) session.getAttribute("CIRPAR");
						if (rules == null) {
							rules = new circRules();
							rules.circLoadParametersAll(con);
							if (!rules.isLoadSuccess()) {
								if (loanV.size() > 0) {
									loanV.clear();
									loanV = null;
								}
								xmlUtils.errorHTML(response,
										"取流通参数失败!请关闭该窗口然后重新登录!");
								return;
							}
							session.setAttribute("CIRPAR", rules);
						}
						cUtil.setCircRules(rules);
					} catch (Exception e) {
						if (loanV.size() > 0) {
							loanV.clear();
							loanV = null;
						}
						xmlUtils.errorHTML(response, "取流通参数或条码结构参数失败!请关闭该窗口然后重新登录!");
						return;
					}

					cUtil.us = us;
					// 操作员信息
					cUtil.setRegMan(us.getLoginID());
					// 当前馆
					cUtil.setLibCode(us.getLibcode());
					// 当前服务点
					cUtil.setWorkSite(us.getWorkSite());
					// 设置当前馆还回服务点
					cUtil.setRetSiteOfLib(con, us.getLibcode());
					cUtil.setUserDefaultSite();

					// 开始循环处理借书或还书
					totalNum = loanV.size();

					if (loanV.size() > 0) {
						CircSign csSign = new CircSign();
						cUtil.setCsSign(csSign);

						// Recycles the connection on every fiftieth barcode, as in the other
						// modes.
						for (int i = 0; i < loanV.size(); i++) {
							if ((i + 1) % 50 == 0) {
								System.out.println("时间："
										+ DateUtil.formatDateTime(DateUtil
												.getCurrentCNTimestamp())
										+ "，已经还回：" + (i + 1));
								try {
									con.close();
									DbConnectionCache cp = DbConnectionCache
											.getInstance();
									con = cp.getConnection();
								} catch (Exception e) {
									System.out
											.println("The method BatchReturnUpload Throws Exception:"
													+ e.toString());
								}
							}
							
							try {
								bookBar = (String) loanV.get(i);
								// 转换条码
								bookBar = barUtil.translateBookbar(bookBar);
								if (bookBar.equals("")) {
									msgBuffer
											.append("<ROW><CODE>"
													+ (i + 1)
													+ "</CODE><MESSAGE>[ 还书 ]  "
													+ "图书条码号 "
													+ bookBar
													+ "为空，系统拒绝处理！</MESSAGE><BG>1</BG></ROW>\n");
									errorNum++;
									if (failBarcodeStr.equals("")) {
										failBarcodeStr = bookBar;
									} else {
										failBarcodeStr += "," + bookBar;
									}
								} else {

									// An empty reader ID means no current loan was found for the
									// barcode, and the return is refused.
									rdidStr = cUtil.getRdid(con, bookBar);
									if (rdidStr.equals("")) {
										msgBuffer
												.append("<ROW><CODE>"
														+ (i + 1)
														+ "</CODE><MESSAGE>[ 还书 ]  "
														+ "图书条码号 "
														+ bookBar
														+ "没有找到外借记录 ，系统拒绝处理！</MESSAGE><BG>1</BG></ROW>\n");
										errorNum++;
										if (failBarcodeStr.equals("")) {
											failBarcodeStr = bookBar;
										} else {
											failBarcodeStr += "," + bookBar;
										}
									} else {

										csSign.setRdid(rdidStr);

										// Mode 2 with an empty reader ID asks the helper to return
										// the book; the reader was already stored in the sign
										// object.
										String xml = cUtil.processBook(con, "",
												bookBar, 2);

										if (xml != null
												&& xml.indexOf("<MESSAGE>") != -1
												&& xml
														.lastIndexOf("</MESSAGE>") != -1) {
											String message = xml.substring(xml
													.indexOf("<MESSAGE>")
													+ "<MESSAGE>".length(), xml
													.lastIndexOf("</MESSAGE>"));
											// Successful returns are counted in lendNum, which
											// fills the LENDNUM tag of the summary.
											if (message
													.indexOf("还回处理成功！") != -1) {
												lendNum++;
												msgBuffer.append(message);
											} else {
												errorNum++;
												if (failBarcodeStr.equals("")) {
													failBarcodeStr = bookBar;
												} else {
													failBarcodeStr += ","
															+ bookBar;
												}
												msgBuffer.append(message);
											}
										} else {
											errorNum++;
											if (failBarcodeStr.equals("")) {
												failBarcodeStr = bookBar;
											} else {
												failBarcodeStr += "," + bookBar;
											}
										}
									}
								}

							} catch (Exception e) {
								System.out.println(e.toString());
								errorNum++;
								if (failBarcodeStr.equals("")) {
									failBarcodeStr = bookBar;
								} else {
									failBarcodeStr += "," + bookBar;
								}
							}
						}
					}

					// 记录日志
					us.log(con, "30905", totalNum, fileName,
							lendNum + "", "");

					xmlMsg = msgBuffer.toString();

					barUtil = null;

					// Same summary layout as batch loan, rendered through the batch return
					// stylesheet.
					String uploadXML = "<UPLOADINFO>\n" + "<FILEPATH>"
							+ serverPath + "</FILEPATH>\n" + "<MESSAGE>"
							+ xmlMsg + "</MESSAGE>\n" + "<TOTALNUM>"
							+ totalNum + "</TOTALNUM>\n" + "<LENDNUM>"
							+ lendNum + "</LENDNUM>\n" + "<ERRORNUM>"
							+ errorNum + "</ERRORNUM>\n" + "<FAILBARCODE>"
							+ failBarcodeStr + "</FAILBARCODE>\n"
							+ "</UPLOADINFO>";

					xmlUtils.showXSLPage(response, uploadXML,
							"batchReturnList.xsl");
				} else {
					xmlUtils.errorHTML(response, "您上传的文件不存在！");
					con.close();
					return;
				}
			}
		} catch (Exception ex) {
			// Catches errors from any mode, including a missing cmdACT and connection failures,
			// and tries to show them on an error page; a failure to write that page is ignored.
			System.out.println(ex.toString());
			try {
				xmlUtils.errorHTML(response, "处理失败！原因：" + ex.toString());
			} catch (Exception e) {
			}

		} finally { // 释放连接并删除临时文件
			// Runs on every exit, including the early returns: closes the connection only if it is
			// still open, then clears buffers and removes the uploaded file.
			try {
				if (con != null) {
					if (!con.isClosed()) {
						con.close();
					}
				}
				msgBuffer = null;
				// loanV was set to null on the rule-loading failure paths; calling clear on it
				// then throws here, and the empty catch ends the block before the file deletion.
				loanV.clear();
				loanV = null;
				// serverPath is empty when nothing was saved, and that path is not a file, so
				// nothing is deleted.
				File tmpFile = new File(serverPath);
				if (tmpFile.isFile()) {
					tmpFile.delete();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 为 MESSAGE/ROW 添加提示信息 BG 的示例
	 *
	 * @param args
	 * @throws DocumentException
	 */
	public static void main(String[] args) throws DocumentException {
		// Uses a fixed sample reply to show the BG step used in the cluster branch of doPost.
		String xmlString = "<RETURN><RDCULSTERCODE>SAMPLE_CLUSTER</RDCULSTERCODE><SUCCESS>1</SUCCESS><FOCUS>rdrid</FOCUS><CURFUN>1</CURFUN><PAY>0</PAY><MESSAGE><ROW><CODE>104</CODE><MESSAGE>读者证已经过期!</MESSAGE></ROW><ROW><CODE>106</CODE><MESSAGE>未开通馆际借书!</MESSAGE></ROW></MESSAGE><READER><RDID>9000001</RDID><RDNAME>张三,</RDNAME><LIBRARYNAME>产品研发部</LIBRARYNAME><RDTYPE>CPB_02</RDTYPE><LOANEDNUM>0</LOANEDNUM><MAXLOANNUM>2</MAXLOANNUM><LIBLOANEDNUM>0</LIBLOANEDNUM><RDLIBTYPE></RDLIBTYPE><LIBMAXLOANNUM>0</LIBMAXLOANNUM><RDSTARTDATE>2016-04-10</RDSTARTDATE><RDENDDATE>2016-10-07</RDENDDATE><RDGLOBAL>1</RDGLOBAL><RDCFSTATE>1</RDCFSTATE><MONEY>0.0</MONEY><PHOTO>ShowPhoto?RDID=9000001</PHOTO><RDPASSWD>PASSWORD_PLACEHOLDER</RDPASSWD><LOANNUMBER>0</LOANNUMBER><LOANEDBARCODE></LOANEDBARCODE><RDLOGINID>10000000000</RDLOGINID><RDCERTIFY></RDCERTIFY><RDBORNDATE>1990-01-01</RDBORNDATE><RDSEX></RDSEX><RDLIB>CPB</RDLIB><RDADDRESS></RDADDRESS><RDPOSTCODE></RDPOSTCODE><RDEMAIL></RDEMAIL><RDPHONE></RDPHONE><RDUNIT></RDUNIT><RDREMARK>000000000000000000</RDREMARK><RDINTEREST></RDINTEREST><RDSPECIALTY></RDSPECIALTY><RDSORT1></RDSORT1><RDSORT2></RDSORT2><RDSORT3></RDSORT3><RDSORT4></RDSORT4><RDSORT5></RDSORT5><RDNATION></RDNATION><RDNATIVE></RDNATIVE><RDINTIME>2016-04-10</RDINTIME><RDSCORE>0</RDSCORE><TOTALLOANNUM>0</TOTALLOANNUM><TOTALRESNUM>0</TOTALRESNUM><TOTALRENEWNUM>0</TOTALRENEWNUM><TOTALINTERLIBNUM>0</TOTALINTERLIBNUM><TOTALPECCANCY>0</TOTALPECCANCY><OPERATOR></OPERATOR><DUETIME></DUETIME><SPRULE></SPRULE><LOANEDMONEY>0.0</LOANEDMONEY><DEPOSIT>0</DEPOSIT><SPDEPOSIT>0</SPDEPOSIT></READER><BOOK><BARCODE>10001692</BARCODE><TITLE>三侠五义（上下册）</TITLE><ISBN>978-7-5008-5698-6</ISBN><PUBLISH></PUBLISH><PUBDATE></PUBDATE><AUTHOR></AUTHOR><ATTACHMENT></ATTACHMENT><LIBRARYNAME>示例图书馆</LIBRARYNAME><LIBLOCAL>TH</LIBLOCAL><CALLNO>I247.5/3</CALLNO><PRICE>88/88</PRICE><STATE>2</STATE></BOOK><LOANLIST></LOANLIST><HAVEATTACHMENT>0</HAVEATTACHMENT></RETURN>";
		Document document = DocumentHelper.parseText(xmlString);
		// Each ROW under /RETURN/MESSAGE gets a BG child set to "1" and is printed as XML, the
		// same calls used for cluster loan replies.
		List list = document.selectNodes("/RETURN/MESSAGE/ROW");
		for (int i = 0; i < list.size(); i++) {
			Element timer = (Element) list.get(i);
			Element bg = timer.addElement("BG");
			bg.setText("1");
			System.out.println(timer.asXML());
		}
	}
}
