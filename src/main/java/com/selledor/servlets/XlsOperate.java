/*
 * Imports rows from an uploaded .xls workbook, read with the jxl library, into library tables:
 * readers with their deposit accounts, reader purchase recommendations, acquisition orders with
 * minimal bibliographic records, subject headings and publishers. A multipart request saves the
 * file under the web app's /tmp directory and returns the sheet list. Later requests choose a
 * sheet, map form fields to column headers, then post a cmdACT that walks each data row, builds
 * SQL and writes it row by row, so one bad row does not stop the rest. Each action first reads the
 * logged-in UserSession from the HTTP session and mostly checks a privilege; results return as XML
 * rendered through an XSL page with error lines and success counts. Import branches read their
 * column mapping from XlsUtils static getters, so processSelectNamesAndSelectValues must run
 * before those getters in each branch.
 */
package com.selledor.servlets;

import com.jspsmart.upload.File;
import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.utils.CalSession;
import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.Isbn;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.MD5;
import com.selledor.utils.SysMessageUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.XlsUtils;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * A single servlet instance dispatches every import step on the cmdACT request parameter; doGet
 * and doPost both route to processRequest.
 */
public class XlsOperate extends HttpServlet {
	public static String CONTENTTYPEXML = "text/xml; charset=UTF-8";
	public static ArrayList<String> errorRdidArray = new ArrayList<String>();
	/**
	 * Absolute file-system path of the web app's /tmp directory, resolved once in init; uploads
	 * are saved here and the filename parameter of later requests is re-rooted into it.
	 */
	private String uploadDirPath;
	/**
	 * Scratch fields overwritten by checkSameRdId and checkSameRdCertify on every call; callers
	 * use only the value those methods return.
	 */
	private String sqlCheckStr = "";
	/**
	 * Connection cache singleton; each request takes one connection from it and closes that
	 * connection before returning.
	 */
	DbConnectionCache cp;
	private boolean flag = false;

	/**
	 * Runs once before any request; a failure to get the cache or resolve the path is rethrown as
	 * ServletException, so the container does not put the servlet into service.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			cp = DbConnectionCache.getInstance();
			// getRealPath resolves the /tmp folder inside the deployed web app, not the system
			// temp directory.
			uploadDirPath = config.getServletContext().getRealPath("/tmp");
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	public void destroy() {

	}

	/**
	 * True when the Content-Type contains multipart/form-data in any letter case; a request with
	 * no Content-Type is treated as not multipart.
	 */
	public boolean isMulti(HttpServletRequest req) {
		String s = req.getContentType();
		if ((s != null)
				&& (s.toLowerCase().indexOf("multipart/form-data") > -1))
			return true;
		else
			return false;
	}

	/**
	 * Picks the parameter source by content type: multipart form fields come from the SmartUpload
	 * Request, all other requests from the servlet request.
	 */
	public String getParameter(HttpServletRequest req, Request upreq,
			String para) {
		String s = req.getContentType();
		if ((s != null)
				&& (s.toLowerCase().indexOf("multipart/form-data") > -1))
			return upreq.getParameter(para);
		else
			return req.getParameter(para);
	}

	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res)
			throws ServletException, IOException {
		// Must run before any parameter is read, or form values would be decoded with the
		// container's default charset.
		req.setCharacterEncoding("UTF-8");
		// These three headers stop browsers and proxies from caching import pages, so every submit
		// produces a fresh result.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		HttpSession session = req.getSession(true);
		// The "op" session attribute holds the logged-in user; without it the request is
		// redirected to noLogin.html and nothing else runs.
		UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}

		// 上传相关
		int amount = 0;
		// This local int hides the boolean field of the same name for the rest of the method.
		int flag = 0;
		String sheetnameByOne = "";
		String datFILE = null;
		Request uplreq = null;
		// Upload phase: only multipart requests go through SmartUpload; every later step of the
		// import arrives as an ordinary form post.
		if (isMulti(req)) {
			SmartUpload mySmartUpload = new SmartUpload();
			try {
				mySmartUpload.initialize(getServletConfig(), req, res);
				uplreq = mySmartUpload.getRequest(); // request中含有表单信息
				mySmartUpload.upload();
				// Only the first file that is not missing is handled, because the method returns
				// after it whether parsing succeeds or fails.
				for (int i = 0; i < mySmartUpload.getFiles().getCount(); ++i) {
					File myFile = mySmartUpload.getFiles().getFile(i);
					if (!myFile.isMissing()) {
						// The saved path is the upload directory plus the file name sent by the
						// client.
						datFILE = uploadDirPath + "/" + myFile.getFileName();

						// The extension test is case-sensitive on the last four characters:
						// "Book.xls" passes, while "BOOK.XLS" or "Book.xlsx" gets an error page
						// and nothing is saved.
						if (!(datFILE.substring(datFILE.length() - 4)
								.equals(".xls"))) {
							xmlUtils.errorHTML(res, "请选择Excel格式文件!");
							return;
						}

						// The file is written to disk first because XlsUtils.xmlSheet reads the
						// workbook by path.
						myFile.saveAs(datFILE, 2);

						// selectSheetXsl.xsl renders the sheet list unless the form sends a
						// non-empty xsl field.
						String xslPage = "selectSheetXsl.xsl";
						String xslTmp = uplreq.getParameter("xsl");
						if (xslTmp != null && !xslTmp.equals("")) {
							xslPage = xslTmp;
						}

						try {
							String xmlStr = XlsUtils.xmlSheet(datFILE, xslPage,
									res);
							// The saved path goes back inside FILENAME so the next request can
							// send it as the filename parameter and reopen the same workbook.
							String xmlFileName = "<FILENAME>" + datFILE
									+ "</FILENAME>";
							xmlStr = xmlUtils.xmlMerg(xmlStr, xmlFileName);

							xmlUtils.showXMLPage(res, xmlStr);
						} catch (Exception e) {
							xmlUtils.errorHTML(res,
									"Excel文件格式错误，只支持office2003建立excel文件!");
						}

						return;
					}
				}
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}
			uplreq = mySmartUpload.getRequest();
		}

		int errorCnt = 0;
		String xsl = "";
		String filename = "";
		String sheetname = "";
		String cmd = "";
		String state = "";
		String booktype = "";
		String isprelend = "";
		String chachong = "";
		String rdglobal = "";
		String orderBatch = "";
		String rdCertify = "";
		boolean isRepeat = false;
		boolean isInsert = false;
		CalSession cs = null;
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean bCommit = false;

		String cmdACT = req.getParameter("cmdACT");
		String xmlStr = "";
		xsl = req.getParameter("xsl");
		filename = req.getParameter("filename");
		// Only the last path component of the client value is kept and joined to the upload
		// directory, so "a/b/c.xls" becomes "<upload dir>/c.xls".
		if (filename != null)
			filename = new java.io.File(uploadDirPath, new java.io.File(filename).getName()).getPath();
		sheetname = req.getParameter("sheetname");
		state = req.getParameter("rdcfstate");
		rdglobal = req.getParameter("rdglobal");
		String sql = "";

		String errorStr = "";
		String errorRdid = "";
		String errorTitle = "";
		try {
			con = cp.getConnection();
			// Remembers the connection's original auto-commit mode; import branches switch to
			// manual commits per row, restore it after each commit, and the finally block restores
			// it again before close.
			bCommit = con.getAutoCommit();

			// Entry page for an import: the privilege checked depends on cmd ("order", "commend",
			// "impSubject", "impPublisher", or otherwise reader import), and only "order" sends
			// data to the XSL.
			if (cmdACT.equals("listXlsOperate")) {
				cmd = req.getParameter("cmd");
				String xmlString = "<root></root>";
				if (cmd != null && cmd.equals("order")) {
					if (!us.hasPriv("XlsOperator_Order")) {
						xmlUtils.errorHTML(res, "您没有批导入预订数据的权限！！");
						con.close();
						return;
					}
					// The CalSession is cached in the HTTP session under "cal": it is built and
					// initialized with this connection on first use and reused afterwards.
					CalSession tmpcs = (CalSession) session
							.getAttribute("cal");
					if (tmpcs == null) {
						cs = new CalSession();
						cs.setLoginID(us.getLoginID());
						cs.init(con);
						session.setAttribute("cal", cs);
					} else {
						cs = tmpcs;
					}
					orderBatch = cs.getACQBatch();
					// initACQ returning false means no current order batch is set for the
					// operator, so the order import cannot start.
					if (!cs.initACQ(con)) {
						xmlUtils.errorHTML(res, "请设置当前工作预订批次！");
						con.close();
						return;
					}
					// A book type or MARC type that is null, empty or the literal text "null"
					// stops the page with an empty error message.
					if (cs.getBookType() == null || cs.getBookType().equals("")
							|| cs.getBookType().equals("null")
							|| cs.getMarcType() == null
							|| cs.getMarcType().equals("")
							|| cs.getMarcType().equals("null")) {
						xmlUtils.errorHTML(res, "");
						con.close();
						return;
					}
					String mType = cs.getMarcType();
					String bType = cs.getBookType();
					// Passes the batch, MARC type and book type to the XSL as ORDERBATCH, MTYPE
					// and BTYPE elements.
					xmlString = "<root><ORDERBATCH>" + orderBatch
							+ "</ORDERBATCH><MTYPE>" + mType + "</MTYPE><BTYPE>"
							+ bType + "</BTYPE></root>";
				} else if (cmd != null && cmd.equals("commend")) {
					if (!us.hasPriv("XlsOperator_Commend")) {
						xmlUtils.errorHTML(res, "您没有批导入读者荐购数据的权限！！");
						con.close();
						return;
					}
				} else if (cmd != null && cmd.equals("impSubject")) {
					if (!us.hasPriv("XlsOperator_Subject")) {
						xmlUtils.errorHTML(res, "您没有批导入主题词的权限！！");
						con.close();
						return;
					}
				} else if (cmd != null && cmd.equals("impPublisher")) {
					if (!us.hasPriv("XlsOperator_Publisher")) {
						xmlUtils.errorHTML(res, "您没有批导入出版社的权限！！");
						con.close();
						return;
					}
				} else {
					if (!us.hasPriv("XlsOperator_listXlsOperate")) {
						xmlUtils.errorHTML(res, "您没有批导入读者信息的权限！！");
						con.close();
						return;
					}
				}
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.equals("selectColForm")) {
				if (!us.hasPriv("XlsOperator_listXlsOperate")) {
					xmlUtils.errorHTML(res, "您没有批导入读者信息的权限！！");
					con.close();
					return;
				}
				// Without a sheet name nothing is written to the response.
				if (sheetname != null && !sheetname.equals("")) {
					xmlStr = "";
					// XlsUtils.xmlCol reads the sheet's columns; FILENAME and SHEETNAME are merged
					// in so the mapping form can post them back with the final submit.
					xmlStr = XlsUtils.xmlCol(filename, sheetname, xsl);
					String xmlFileName = "<FILENAME>" + filename + "</FILENAME>";
					String xmlSheetName = "<SHEETNAME>" + sheetname
							+ "</SHEETNAME>";
					xmlStr = xmlUtils.xmlMerg(xmlStr, xmlFileName);
					xmlStr = xmlUtils.xmlMerg(xmlStr, xmlSheetName);
					// Only users whose library code is "999" get the list of library codes to
					// choose from.
					if (us.getLibcode().equals("999")) {
						String libcodeXML = DbUtil.xmlQuery(con,
								"select libcode,simplename from p_libcode");
						// The query XML has its first 23 characters cut off before merging, and
						// only when it is longer than 23 characters.
						if (libcodeXML.length() > 23) {
							libcodeXML = libcodeXML.substring(23);
						}
						xmlStr = xmlUtils.xmlMerg(xmlStr, libcodeXML);
					}
					// 登陆用户的数据，供页面绑定数据源使用。
					String sessionXML = us.getSessionXML();
					xmlStr = xmlUtils.xmlMerg(xmlStr, sessionXML);
					xmlUtils.showXMLPage(res, xmlStr);

				}
			} else if (cmdACT.equals("returnResultForm")) {
				if (!us.hasPriv("XlsOperator_listXlsOperate")) {
					xmlUtils.errorHTML(res, "您没有批导入读者信息的权限！！");
					con.close();
					return;
				}

				// depositText, prdidText and cardidText supply sheet-wide fallback values used
				// when a row leaves deposit, parent reader or card number blank.
				String deposit_str = "";
				deposit_str = req.getParameter("depositText");

				String prdid_str = "";
				prdid_str = req.getParameter("prdidText");

				String cardid_str = "";
				cardid_str = req.getParameter("cardidText");
				String cardid = "";

				String unite = "";
				unite = req.getParameter("unite");
				unite = unite == null ? "" : unite;

				// isOnlyUnite "yes" restricts the import to readers already in the database; new
				// reader IDs are reported as errors instead of inserted.
				String isOnlyUnite = "";
				isOnlyUnite = req.getParameter("isOnlyUnite");
				isOnlyUnite = isOnlyUnite == null ? "" : isOnlyUnite;

				String prdid = "";
				int deposit_value = 1;
				long lasting = System.currentTimeMillis();
				int errorCount = 0;

				// Fills the parallel arrays read below: selectNames[j] is the field name,
				// selectValues[j] is the header text mapped to it or "-1" when the user typed a
				// constant into the form field named "<name>Text", and selectUniteValues lists the
				// fields to overwrite on existing readers.
				XlsUtils.processSelectNamesAndSelectValues(req);

				String[] selectNames = XlsUtils.getSelectNames();
				String[] selectValues = XlsUtils.getSelectValues();
				String[] selectUniteValues = XlsUtils.getSelectUniteValues();
				int selectAmount = XlsUtils.getSelectAmount();
				int selectUniteAmount = XlsUtils.getSelectUniteAmount();

				String colNames = "";
				String colUniteValues = "";
				// Loads library settings so getIsEncrypt reflects the current password-hashing
				// setting for this import.
				LibraryConfig.loadConfig(con);
				ArrayList rdidErrorArray = new ArrayList();
				errorStr = "";
				errorRdid = "";
				errorTitle = "";
				int successTotal = 0;
				errorCnt = 0;
				sql = "";
				String sqlReader = "";
				String sqlAccount = "";
				String sqlUniteReader = "";
				String sqlUniteAccount = "";
				String[] readerArgs = new String[0];
				String[] accountArgs = new String[0];
				String[] uniteReaderArgs = new String[0];
				String[] uniteAccountArgs = new String[0];

				// Builds the insert column list, leaving out names handled elsewhere or never
				// columns (cardid, deposit, prdid, rdid, the submit button and empty names).
				// Example: [rdname, rdsex, rdid, btnSelectColSubmit] gives "rdname," then
				// "rdname,rdsex,"; rdid and the final button are skipped, and the trailing comma
				// is then cut to "rdname,rdsex".
				for (int i = 0; i < selectAmount; ++i) {
					if (i == (selectAmount - 1)
							|| selectNames[i].equals("cardid")
							|| selectNames[i].equals("deposit")
							|| selectNames[i].equals("btnSelectColSubmit")
							|| selectNames[i].equals("selectUniteName")
							|| selectNames[i].equals("selectInput")
							|| selectNames[i].equals("")
							|| selectNames[i].equals("prdid")
							|| selectNames[i].equals("rdid")) {
						if (selectNames[i].equals("cardid")
								|| selectNames[i].equals("deposit")
								|| selectNames[i].equals("btnSelectColSubmit")
								|| selectNames[i].equals("selectUniteName")
								|| selectNames[i].equals("selectInput")
								|| selectNames[i].equals("")
								|| selectNames[i].equals("prdid")
								|| selectNames[i].equals("rdid"))
							;
						else
							colNames += selectNames[i];
					} else {
						colNames += selectNames[i] + ",";
					}
				}
				// Removes the comma left when the last kept field was not the final array entry.
				if (colNames.endsWith(","))
					colNames = colNames.substring(0, colNames.length() - 1);

				stmt = con.createStatement();
				Workbook wb = null;
				int rowAmount = 0;
				boolean tempFlag = false;
				// chkCertify "1" turns on the duplicate ID-card check used before inserting a
				// reader.
				String chkCertify = req.getParameter("chkCertify");
				if (chkCertify != null && chkCertify.equals("1")) {
					isInsert = true;
				}
				String retReaderXML = "";
				try {
					InputStream is = new FileInputStream(filename);

					wb = Workbook.getWorkbook(is);
					Sheet st = wb.getSheet(sheetname);
					// Row 0 holds the headers, so data rows run from 1 to rowAmount; a sheet of 11
					// rows imports 10 readers.
					rowAmount = st.getRows() - 1;
					Cell[] row0 = st.getRow(0);
					Cell colValueByCell = null;
					int colValueByColumn = 0;
					String tempStr = "";
					String tempStrByDepositValue = "";
					String tempStrPrdidValue = "";
					String tempStrUniteValue = "";
					String tempStrUniteDeposit = "";
					String tempCardid = "";
					String tempUniteCardid = "";

					// Hashes passwords when the library setting isEncrypt equals 1.
					MD5 md5 = new MD5();
					// tempStr collects the literal values for an insert, tempStrUniteValue
					// collects "column=value," pairs for an update, and errorStr carries the row's
					// reader ID, which serves both as the key and as the label in error lines.
					for (int i = 1; i <= rowAmount; ++i) {
						tempStr = "";
						tempStrByDepositValue = "";
						tempStrUniteDeposit = "";
						tempStrUniteValue = "";
						tempCardid = "";
						for (int j = 0; j < selectAmount; ++j) {
							if (selectValues[j] == null) {
								selectValues[j] = "";
							}

							// A value other than "-1" names a header: the cell comes from that
							// column in row i; otherwise the constant typed on the form is used
							// for every row.
							if (!selectValues[j].equals("-1")) {
								for (int k = 0; k < row0.length; ++k) {
									if (selectValues[j].equals(row0[k]
											.getContents().trim())) {
										// findCell returns the first cell holding that exact text,
										// which for a header is normally in row 0; its column
										// index then addresses row i.
										colValueByCell = st.findCell(row0[k]
												.getContents());

										colValueByColumn = colValueByCell
												.getColumn();
										// Sex and certificate state are numeric in the update pair
										// but go into the insert as raw text, and a blank cell
										// puts the bare word null into the value list.
										if (selectNames[j].equals("rdsex")
												|| selectNames[j]
														.equals("rdcfstate")) {
											for (int m = 0; m < selectUniteAmount; ++m) {
												if (selectNames[j]
														.equals(selectUniteValues[m]))
												{
													// Each field adds at most one update pair; the inner
													// loop stops at the first matching entry of
													// selectUniteValues.
													tempStrUniteValue += selectUniteValues[m]
															+ "="
															+ XlsUtils
																	.getNumberFilter(st
																			.getCell(
																					colValueByColumn,
																					i)
																			.getContents()
																			.trim())
															+ ",";

													break;
												}

											}
											if (st.getCell(colValueByColumn, i)
													.getContents() != null
													&& !st
															.getCell(
																	colValueByColumn,
																	i)
															.getContents()
															.trim().equals("")) {
												tempStr += st
														.getCell(
																colValueByColumn,
																i).getContents()
														.trim()
														+ ",";
											} else {
												tempStr += null + ",";
											}
										} else if (selectNames[j]
												.equals("rdscore")
												|| selectNames[j]
														.equals("totalloannum")
												|| selectNames[j]
														.equals("totalresnum")
												|| selectNames[j]
														.equals("totalrenewnum")
												|| selectNames[j]
														.equals("totalinterlibnum")
												|| selectNames[j]
														.equals("totalpeccancy")
												|| selectNames[j]
														.equals("childnum")
												|| selectNames[j]
														.equals("admission_year")) {
											for (int m = 0; m < selectUniteAmount; ++m) {
												if (selectNames[j]
														.equals(selectUniteValues[m]))
												{

													tempStrUniteValue += selectUniteValues[m]
															+ "="
															+ XlsUtils
																	.getNumberFilter(st
																			.getCell(
																					colValueByColumn,
																					i)
																			.getContents()
																			.trim())
															+ ",";
													break;
												}
											}
											tempStr += XlsUtils.getNumberFilter(st
													.getCell(colValueByColumn, i)
													.getContents().trim())
													+ ",";

										} else if (selectNames[j]
												.equals("rdborndate")
												|| selectNames[j]
														.equals("rdstartdate")
												|| selectNames[j]
														.equals("rdenddate")
												|| selectNames[j]
														.equals("rdintime")
												|| selectNames[j]
														.equals("duetime")) {
											for (int m = 0; m < selectUniteAmount; ++m) {
												if (selectNames[j]
														.equals(selectUniteValues[m])) {

													tempStrUniteValue += selectUniteValues[m]
															+ "="
															+ XlsUtils
																	.getDateFilter(st
																			.getCell(
																					colValueByColumn,
																					i))
															+ ",";
													break;
												}
											}
											tempStr += XlsUtils
													.getDateFilter(st.getCell(
															colValueByColumn, i))
													+ ",";

										} else {
											// Deposit, card number, parent reader and reader ID go
											// into their own variables and never into the reader
											// column list; the reader ID lands in errorStr.
											if (selectNames[j].equals("deposit")) {
												tempStrByDepositValue = XlsUtils
														.getNumberFilter(st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim());
											} else if (selectNames[j]
													.equals("cardid")) {
												tempCardid = st
														.getCell(
																colValueByColumn,
																i).getContents()
														.trim();
											} else if (selectNames[j]
													.equals("prdid")) {
												tempStrPrdidValue = st.getCell(
														colValueByColumn, i)
														.getContents().trim();
											} else if (selectNames[j]
													.equals("rdid"))
												errorStr = st.getCell(
														colValueByColumn, i)
														.getContents().trim();
											else {
												// With isEncrypt equal to 1 the password is stored
												// as its MD5 digest in both the insert and the
												// update; otherwise the plain text is quoted.
												if (selectNames[j]
														.equals("rdpasswd")) {
													for (int m = 0; m < selectUniteAmount; ++m) {
														if (selectNames[j]
																.equals(selectUniteValues[m])) {
															if (LibraryConfig
																	.getIsEncrypt() == 1)
																tempStrUniteValue += selectUniteValues[m]
																		+ "="
																		+ XlsUtils.getNvarchar2Filter(md5.getMD5ofStr(st
																				.getCell(
																						colValueByColumn,
																						i)
																				.getContents()
																				.trim()))
																		+ ",";
															else {
																tempStrUniteValue += selectUniteValues[m]
																		+ "="
																		+ XlsUtils.getNvarchar2Filter(st
																				.getCell(
																						colValueByColumn,
																						i)
																				.getContents()
																				.trim())
																		+ ",";
															}
															break;
														}
													}
													if (LibraryConfig
															.getIsEncrypt() == 1)
														tempStr += XlsUtils
																.getNvarchar2Filter(md5
																		.getMD5ofStr(st
																				.getCell(
																						colValueByColumn,
																						i)
																				.getContents()
																				.trim()))
																+ ",";
													else
														tempStr += XlsUtils
																.getNvarchar2Filter(st
																		.getCell(
																				colValueByColumn,
																				i)
																		.getContents()
																		.trim())
																+ ",";

												} else {
													// The ID-card number is kept for the duplicate check
													// and is also written like any other text column.
													if (selectNames[j].equals("rdcertify"))
														rdCertify = st.getCell(
																		colValueByColumn, i)
																.getContents()
																.trim();

													for (int m = 0; m < selectUniteAmount; ++m) {

														if (selectNames[j]
																.equals(selectUniteValues[m])) {

															tempStrUniteValue += selectUniteValues[m]
																	+ "="
																	+ XlsUtils
																			.getNvarchar2Filter(st
																					.getCell(
																							colValueByColumn,
																							i)
																					.getContents()
																					.trim())
																	+ ",";
															break;
														}

													}
													tempStr += XlsUtils
															.getNvarchar2Filter(st
																	.getCell(
																			colValueByColumn,
																			i)
																	.getContents()
																	.trim())
															+ ",";
												}
											}
										}
									}
								}
							} else {
								// Constant branch: the typed value comes from the form field named
								// after the reader field plus "Text"; whitespace-only input
								// becomes empty.
								String tmpText = req.getParameter(selectNames[j]
										+ "Text");
								if (tmpText != null && tmpText.trim().equals("")) {
									tmpText = "";
								}
								// A reader ID can only come from a column: as a constant it clears
								// errorStr and ends the field loop, so the whole row is skipped
								// below without being counted.
								if (selectNames[j].equals("rdid")) {
									errorStr = "";
									break;
								}
								if (selectNames[j].equals("rdsex")
										|| selectNames[j].equals("rdcfstate")) {
									for (int m = 0; m < selectUniteAmount; ++m) {
										if (selectNames[j]
												.equals(selectUniteValues[m]))
										{
											tempStrUniteValue += selectUniteValues[m]
													+ "="
													+ XlsUtils.getNumberFilter(tmpText)
													+ ",";
											break;
										}
									}

									if (tmpText != null
											&& !tmpText.trim().equals("")) {
										tempStr += tmpText + ",";
									} else {
										tempStr += null + ",";
									}

								} else if (selectNames[j].equals("rdscore")
										|| selectNames[j].equals("totalloannum")
										|| selectNames[j]
												.equals("totalresnum")
										|| selectNames[j]
												.equals("totalrenewnum")
										|| selectNames[j]
												.equals("totalinterlibnum")
										|| selectNames[j]
												.equals("totalpeccancy")
										|| selectNames[j].equals("childnum")
										|| selectNames[j]
												.equals("admission_year")) {
									for (int m = 0; m < selectUniteAmount; ++m) {
										if (selectNames[j]
												.equals(selectUniteValues[m])) {

											tempStrUniteValue += selectUniteValues[m]
													+ "="
													+ XlsUtils
															.getNumberFilter(tmpText)
													+ ",";

											break;
										}
									}
									tempStr += XlsUtils.getNumberFilter(tmpText)
											+ ",";

								} else if (selectNames[j]
										.equals("rdborndate")
										|| selectNames[j]
												.equals("rdstartdate")
										|| selectNames[j]
												.equals("rdenddate")
										|| selectNames[j]
												.equals("rdintime")
										|| selectNames[j].equals("duetime")) {
									for (int m = 0; m < selectUniteAmount; ++m) {
										if (selectNames[j]
												.equals(selectUniteValues[m]))
										{

											// An empty constant birth date is stored as null
											// instead of going through the date filter.
											if (selectNames[j]
													.equals("rdborndate")
													&& (tmpText == null || tmpText
															.equals(""))) {
												tempStrUniteValue += selectUniteValues[m]
														+ "=" + null + ",";
											} else {
												tempStrUniteValue += selectUniteValues[m]
														+ "="
														+ XlsUtils
																.getDateFilter(tmpText)
														+ ",";
											}
											break;
										}
									}
									if (selectNames[j]
											.equals("rdborndate")) {
										if (tmpText == null
												|| tmpText.equals("")) {
											tempStr += null + ",";
										} else {
											tempStr += XlsUtils.getDateFilter(tmpText)
													+ ",";
										}
									} else {
										tempStr += XlsUtils.getDateFilter(tmpText)
												+ ",";
									}

								} else if (selectNames[j].equals("deposit")) {
									// Constant deposit and parent reader values feed the same
									// variables as column values, so the per-row fallbacks below
									// treat them alike.
									tempStrByDepositValue = XlsUtils
											.getNumberFilter(tmpText);
								} else if (selectNames[j].equals("prdid")) {
									tempStrPrdidValue = tmpText;
								} else if (selectNames[j].equals("cardid")) {
									tempUniteCardid = tmpText;

								} else {
									for (int m = 0; m < selectUniteAmount; ++m) {
										if (selectNames[j]
												.equals(selectUniteValues[m])) {

											tempStrUniteValue += selectUniteValues[m]
													+ "="
													+ XlsUtils
															.getNvarchar2Filter(tmpText)
													+ ",";
											break;
										}
									}
									tempStr += XlsUtils
											.getNvarchar2Filter(tmpText) + ",";

								}

							}
						}
						try {
							// Rows with an empty reader ID get no database work and are not
							// counted as success or error.
							if (!errorStr.equals("")) {
								// A blank deposit falls back to the form's depositText value.
								if (tempStrByDepositValue.trim().equals("")) {
									tempStrByDepositValue = "0";
									if (deposit_str != "0")
										tempStrByDepositValue = deposit_str;
								}
								// The parent reader ID from the row wins over prdidText; "-1"
								// counts as unset in both.
								if (!tempStrPrdidValue.trim().equals("")
										&& !tempStrPrdidValue.trim().equals("-1")
										&& !tempStrPrdidValue.trim().equals(""))
									prdid = tempStrPrdidValue.trim();
								else if (!prdid_str.trim().equals("")
										&& !prdid_str.trim().equals("-1")
										&& !prdid_str.trim().equals(""))
									prdid = prdid_str.trim();

								// Linking a child to a parent inserts a reader_p_child row and
								// raises the parent's childnum, and is prepared only when a parent
								// ID is known.
								String readerPChildSql = "";
								String readerChildNumUpSql = "";
								if (!prdid.equals("")) {
									readerPChildSql = "insert into reader_p_child (id,prdid,crdid) values(reader_p_child_sq.nextval,?,?)";
									readerChildNumUpSql = "update reader set childnum=childnum+1 where rdid=?";
								}

								// The card number follows the same precedence: the row's value
								// first, then cardidText, with "-1" treated as unset.
								if (!tempCardid.trim().equals("")
										&& !tempCardid.trim().equals("-1")
										&& !tempCardid.trim().equals(""))
									cardid = tempCardid.trim();
								else if (!cardid_str.trim().equals("")
										&& !cardid_str.trim().equals("-1")
										&& !cardid_str.trim().equals(""))
									cardid = cardid_str.trim();

								// Any existing row for the card number is deleted before the new
								// one is inserted, so the card moves to the imported reader.
								String delCardidSql = "";
								String insertCardidSql = "";
								if (!cardid.equals("")) {
									delCardidSql = "delete from reader_cardinfo where cardid=?";
									insertCardidSql = " insert into reader_cardinfo (rdid,cardid,cardtype,transacttime,lastusedtime,isusable,totalofused) values(?,?,0,sysdate,sysdate,1,0)";
								}

								// Scans selectUniteValues and stops at the first entry that is
								// deposit or rdglobal. Example: [rdname, deposit, rdglobal] stops
								// at deposit, which enables the account update, and rdglobal is
								// never reached.
								boolean uniteGlobal = false;
								for (int m = 0; m < selectUniteAmount; ++m) {
									if (selectUniteValues[m].trim().equals(
											"deposit")) {
										tempStrUniteDeposit = tempStrByDepositValue;
										break;
									} else if (selectUniteValues[m].trim()
											.equals("rdglobal")) {
										// rdglobal is bound as a parameter, so its placeholder
										// sits before the WHERE clause and its value goes first in
										// the bound arguments.
										tempStrUniteValue += " rdglobal=?,";
										uniteGlobal = true;
										break;
									}
								}

								// The ID-card duplicate check runs only when chkCertify is on and
								// the import is not update-only.
								if (isInsert && !isOnlyUnite.equals("yes"))
									isRepeat = checkSameRdCertify(con,
											rdCertify);
								// tempFlag true means the reader ID already exists, which selects
								// the update path; false selects the insert path.
								tempFlag = checkSameRdId(con, errorStr);

								// For library code "999" updates match the reader ID alone; for
								// other libraries updates also require rdlib to equal the user's
								// library, and inserts set rdlib to it.
								if (us.getLibcode().equals("999")) {
									if (tempFlag) {
										if (tempStrUniteValue.equals("")) {
										} else {
											// subStringSQL removes the trailing comma:
											// "rdname='A',rdsex=1," becomes "rdname='A',rdsex=1".
											sqlUniteReader = "update reader set "
													+ subStringSQL(tempStrUniteValue)
													+ " where rdid = ?";
											uniteReaderArgs = uniteGlobal ? new String[] {
													rdglobal, errorStr }
													: new String[] { errorStr };
										}
										if (tempStrUniteDeposit.equals("")) {
										} else {
											// The deposit value is placed directly in the SQL
											// text, while the reader ID is bound.
											sqlUniteAccount = "update rdaccount set deposit= "
													+ tempStrByDepositValue
													+ " where rdid = ?";
											uniteAccountArgs = new String[] { errorStr };
										}
									} else {
										if (isOnlyUnite.equals("yes"))
											;
										else if (!tempStr.equals("")) {
											// The reader ID and rdglobal are bound and the
											// remaining values come from the literal list, in the
											// same order as colNames.
											sqlReader = "insert into reader(rdid,rdglobal,"
													+ colNames
													+ ") values(?,?,"
													+ subStringSQL(tempStr)
													+ ")";
											readerArgs = new String[] { errorStr,
													rdglobal };
											sqlAccount = "insert into rdaccount(rdid,deposit) values(?,"
													+ tempStrByDepositValue
													+ ")";
											accountArgs = new String[] { errorStr };
										}
									}
								} else {
									if (tempFlag) {
										if (tempStrUniteValue.equals("")) {
										} else {
											sqlUniteReader = "update reader set "
													+ subStringSQL(tempStrUniteValue)
													+ " where rdid = ? and rdlib = ?";
											uniteReaderArgs = uniteGlobal ? new String[] {
													rdglobal, errorStr,
													us.getLibcode() }
													: new String[] { errorStr,
															us.getLibcode() };
										}
										if (tempStrUniteDeposit.equals("")) {
										} else {
											sqlUniteAccount = "update rdaccount set deposit= "
													+ tempStrByDepositValue
													+ " where rdid = ?";
											uniteAccountArgs = new String[] { errorStr };
										}
									} else {

										if (isOnlyUnite.equals("yes"))
											;
										else if (!tempStr.equals("")) {
											sqlReader = "insert into reader(rdid,rdlib,rdglobal,"
													+ colNames
													+ ") values(?,?,?,"
													+ subStringSQL(tempStr)
													+ ")";
											readerArgs = new String[] { errorStr,
													us.getLibcode(), rdglobal };
											sqlAccount = "insert into rdaccount(rdid,deposit) values(?,"
													+ tempStrByDepositValue
													+ ")";
											accountArgs = new String[] { errorStr };
										}
									}
								}
								// Each row runs in its own transaction: commit below on success,
								// rollback in the catch on any exception.
								con.setAutoCommit(false);
								if (tempFlag) {
									if (tempStrUniteValue.equals("")) {
									} else
										executeBound(con, sqlUniteReader,
												uniteReaderArgs);
									if (tempStrUniteDeposit.equals("")) {
									} else
										executeBound(con, sqlUniteAccount,
												uniteAccountArgs);
									// An existing reader with no fields selected for update and no
									// deposit change counts as an error, not a success.
									if (tempStrUniteValue.equals("")
											&& tempStrUniteDeposit.equals("")) {
										rdidErrorArray.add("" + (errorCount + 1)
												+ "" + errorStr);
										errorCount++;
									} else ++successTotal;
								} else if (isRepeat && isInsert) {
									rdidErrorArray.add("" + (errorCount + 1)
											+ "" + errorStr
											+ ",身份证有重复！");
									retReaderXML = retReaderInfoXML(con, rdCertify, errorCount + 1,
											retReaderXML, errorStr);
									errorCount++;
								} else {
									// No insert SQL, which happens in update-only mode or when no
									// values were gathered, records an error and moves on to the
									// next row.
									if (sqlReader.equals("")) {
										rdidErrorArray.add("" + (errorCount + 1)
												+ "" + errorStr
												+ "读者库不存在，只对数据库已存在的读者进行合并操作时，不能处理此读者。");
										errorCount++;
										continue;
									}

									executeBound(con, sqlReader, readerArgs);
									executeBound(con, sqlAccount, accountArgs);

									if (!tempFlag) {
										// The parent link and the childnum increment run in the
										// same transaction as the reader insert.
										if (!prdid.equals("")) {
											System.out.println(readerPChildSql);
											System.out
													.println(readerChildNumUpSql);
											executeBound(con, readerPChildSql,
													prdid, errorStr);
											executeBound(con,
													readerChildNumUpSql, prdid);
										}
										// The card row is replaced inside the reader's
										// transaction, so a failure also undoes the reader insert.
										if (!cardid.equals("")) {
											System.out.println(delCardidSql);
											System.out
													.println(insertCardidSql);
											executeBound(con, delCardidSql,
													cardid);
											executeBound(con, insertCardidSql,
													errorStr, cardid);
										}
									}
									++successTotal;
								}
								con.commit();
								con.setAutoCommit(bCommit);

								// Message rules are registered only for inserted readers, after
								// the commit and outside the row's transaction.
								if (!sqlReader.equals("")) {
									// 添加读者消息规则
									SysMessageUtil.addSendMessageRule(con,
											errorStr);
								}
							}
						} catch (Exception e) {
							// Any failure rolls back the row and records its reader ID; the SQL
							// strings are printed to standard output for diagnosis.
							con.rollback();
							rdidErrorArray.add("" + (errorCount + 1) + ""
									+ errorStr);
							errorCount++;
							if (!sqlReader.equals("")) {
								System.out
										.println("sqlReader:" + sqlReader);
								System.out.println("sqlAccount:"
										+ sqlAccount);
							}
							if (!tempStrUniteValue.equals(""))
								System.out.println("sqlUniteReader:"
										+ sqlUniteReader);
							if (!tempStrUniteDeposit.equals(""))
								System.out.println("sqlUniteAccount:"
										+ sqlUniteAccount);

						}
					}
					wb.close();
					is.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// One MESSAGE element per error; ERRORTOTAL appears only when there were errors,
				// and TIME uses integer division, so 2500 ms shows as 2 seconds.
				String messageStr = "";
				String xmlString = "<ROOT>";
				Iterator rdidErrorIterator = rdidErrorArray.iterator();
				while (rdidErrorIterator.hasNext()) {
					messageStr = messageStr + "<MESSAGE><ERROR>"
							+ rdidErrorIterator.next() + "</ERROR></MESSAGE>";
				}
				if (!messageStr.equals("")) {

					messageStr += "<ERRORTOTAL>" + errorCount
							+ "</ERRORTOTAL><SUCCESSTOTAL>" + successTotal
							+ "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";
				} else

					messageStr += "<SUCCESSTOTAL>" + successTotal + "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";

				us.setLogtab("log_cir");
				// Writes the success and error counts to the log_cir log table.
				us.log(con, "30803", successTotal, "", "", errorCount + "");
				xmlString += messageStr + "</ROOT>";
				// 返回结果
				retReaderXML = "<ROWSET>"+retReaderXML+"</ROWSET>";
				if (retReaderXML != null
						&& !retReaderXML.equals("")) {
					if (xmlString.lastIndexOf("</ROOT>") > 0) {
						xmlString = xmlString.substring(0, xmlString.lastIndexOf("</ROOT>")) + retReaderXML + "</ROOT>";
					}
				}
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.equals("browseReader")) {
				if (!us.hasPriv("XlsOperator_listXlsOperate")) {
					xmlUtils.errorHTML(res, "您没有批导入读者信息的权限！！");
					con.close();
					return;
				}
				XlsUtils.processSelectNamesAndSelectValues(req);
				String[] selectNames = XlsUtils.getSelectNames();
				String[] selectValues = XlsUtils.getSelectValues();
				InputStream is = new FileInputStream(filename);
				Workbook wb = null;

				wb = Workbook.getWorkbook(is);
				Sheet st = wb.getSheet(sheetname);
				int rowAmount = st.getRows() - 1;
				Cell[] row0 = st.getRow(0);
				Cell colValueByCell = null;
				int colValueByColumn = 0;
				String code = "";
				String content = "";
				String bufXML = "<RETURN>";
				for (int i = 0; i < selectNames.length; ++i) {
				}
				String name = "";
				int selectAmount = XlsUtils.getSelectAmount();
				for (int i = 1; i <= rowAmount; ++i) {

					// The cnt attribute is the sheet row number, starting at 1 for the first data
					// row.
					bufXML += "<ROWSET cnt='" + i + "'>";
					for (int j = 0; j < selectAmount; ++j) {

						if (selectValues[j] == null) {
							selectValues[j] = "";
						}
						if (!selectValues[j].equals("-1")) {
							for (int k = 0; k < row0.length; ++k) {
								if (selectValues[j].equals(row0[k].getContents()
										.trim())) {
									colValueByCell = st.findCell(row0[k]
											.getContents());
									colValueByColumn = colValueByCell
											.getColumn();
									code = selectNames[j];
									if (code.equals("rdid"))
										name = "";
									else if (code.equals(""))
										name = "";

									content = st.getCell(colValueByColumn, i)
											.getContents().trim();

									bufXML += "<ROW cnt='" + j + "'>";
									bufXML += "<CODE cnt='" + j
											+ "'>" + selectNames[j] + "</CODE>"
											+ "<CONTENT>"
											+ st.getCell(colValueByColumn, i)
													.getContents().trim()
											+ "</CONTENT>";
									bufXML += "</ROW>";
								}
							}
						}

					}
					bufXML += "</ROWSET>";
				}
				bufXML += "</RETURN>";

				// The preview always renders with browseReader.xsl, whatever xsl was posted.
				xsl = "browseReader.xsl";
				xmlUtils.showXSLPage(res, bufXML, xsl);

			} else if (cmdACT.equals("selectColFormCommend")) {
				if (!us.hasPriv("XlsOperator_Commend")) {
					xmlUtils.errorHTML(res, "您没有批导入读者荐购数据的权限！！");
					con.close();
					return;
				}
				if (sheetname != null && !sheetname.equals("")) {
					xmlStr = "";
					xmlStr = XlsUtils.xmlCol(filename, sheetname, xsl);
					String xmlFileName = "<FILENAME>" + filename + "</FILENAME>";
					String xmlSheetName = "<SHEETNAME>" + sheetname
							+ "</SHEETNAME>";
					xmlStr = xmlUtils.xmlMerg(xmlStr, xmlFileName);
					xmlStr = xmlUtils.xmlMerg(xmlStr, xmlSheetName);
					if (us.getLibcode().equals("999")) {
						String libcodeXML = DbUtil.xmlQuery(con,
								"select libcode,simplename from p_libcode");
						if (libcodeXML.length() > 23) {
							libcodeXML = libcodeXML.substring(23);
						}
						libcodeXML = "<LIBCODEXML>" + libcodeXML
								+ "</LIBCODEXML>";
						xmlStr = xmlUtils.xmlMerg(xmlStr, libcodeXML);
					}
					// Book types are read with typeno aliased as booktype so the page can bind
					// them under that name.
					String bookTypeXML = DbUtil
							.xmlQuery(
									con,
									"select typeno as booktype,typename from p_booktype");
					if (bookTypeXML.length() > 23) {
						bookTypeXML = bookTypeXML.substring(23);
					}
					bookTypeXML = "<BOOKTYPEXML>" + bookTypeXML
							+ "</BOOKTYPEXML>";
					xmlStr = xmlUtils.xmlMerg(xmlStr, bookTypeXML);

					// 登陆用户的数据，供页面绑定数据源使用。
					String sessionXML = us.getSessionXML();
					xmlStr = xmlUtils.xmlMerg(xmlStr, sessionXML);
					xmlUtils.showXMLPage(res, xmlStr);
				}
			} else if (cmdACT.equals("returnResultFormCommend")) {
				if (!us.hasPriv("XlsOperator_Commend")) {
					xmlUtils.errorHTML(res, "您没有批导入读者荐购数据的权限！！");
					con.close();
					return;
				}
				booktype = req.getParameter("booktype");
				isprelend = req.getParameter("isprelend");
				state = req.getParameter("state");
				long lasting = System.currentTimeMillis();
				XlsUtils.processSelectNamesAndSelectValues(req);
				String[] selectNames = XlsUtils.getSelectNames();
				String[] selectValues = XlsUtils.getSelectValues();
				int selectAmount = XlsUtils.getSelectAmount();
				String colNames = "";
				ArrayList rdidErrorArray = new ArrayList();
				errorStr = "";
				errorRdid = "";
				errorTitle = "";
				int successTotal = 0;
				errorCnt = 0;
				sql = "";
				String sqlReader = "";
				// booktype, state and isprelend are left out of colNames because the insert lists
				// them first as bound parameters.
				for (int i = 0; i < selectAmount; ++i) {
					if (i == (selectAmount - 1)
							|| selectNames[i].equals("btnSelectColSubmit")
							|| selectNames[i].equals("booktype")
							|| selectNames[i].equals("state")
							|| selectNames[i].equals("isprelend")) {
						if (selectNames[i].equals("btnSelectColSubmit")
								|| selectNames[i].equals("booktype")
								|| selectNames[i].equals("state")
								|| selectNames[i].equals("isprelend"));
						else
							colNames += selectNames[i];
					} else
						colNames += selectNames[i] + ",";
				}
				if (!"".equals(colNames) && colNames.endsWith(",")) {
					colNames = colNames.substring(0, colNames.lastIndexOf(","));
				}

				stmt = con.createStatement();
				Workbook wb = null;
				int rowAmount = 0;
				boolean tempFlag = false;
				try {
					InputStream is = new FileInputStream(filename);

					wb = Workbook.getWorkbook(is);
					Sheet st = wb.getSheet(sheetname);
					rowAmount = st.getRows() - 1;
					Cell[] row0 = st.getRow(0);
					Cell colValueByCell = null;
					int colValueByColumn = 0;
					String tempStr = "";

					for (int i = 1; i <= rowAmount; ++i) {
						tempStr = "";
						for (int j = 0; j < selectAmount; ++j) {
							if (selectValues[j] == null)
								selectValues[j] = "";
							if (!selectValues[j].equals("-1")) {
								for (int k = 0; k < row0.length; ++k) {
									if (selectValues[j].equals(row0[k]
											.getContents().trim())) {
										colValueByCell = st.findCell(row0[k]
												.getContents());
										colValueByColumn = colValueByCell
												.getColumn();
										String selectname = selectNames[j];
										// Dates with slashes are rebuilt as y-m-d, with the year
										// cut to four characters. Example: "12/25/2020" gives m
										// "25", which is over 12, so day and month swap and the
										// result is "2020-12-25"; "05/03/2020" stays day-first as
										// "2020-03-05"; a month that is not a number keeps the
										// original order.
										if (selectNames[j].equals("pubdate")
												|| selectNames[j]
														.equals("regdate")) {
											String dateStr = st.getCell(
													colValueByColumn, i)
													.getContents().trim();
											if (dateStr.indexOf("/") != -1) {
												String[] dates = dateStr
														.split("/");
												if (dates.length > 2) {
													String d = dates[0];
													String m = dates[1];
													String y = dates[2].trim();
													if (y.length() > 4) {
														y = y.substring(0, 4);
													}
													try {
														if (Integer
																.parseInt(m) > 12) {
															d = dates[1];
															m = dates[0];
														}
													} catch (Exception e) {
													}
													dateStr = y + "-" + m + "-"
															+ d;
												}
											}
											// regdate goes through the date filter, while pubdate
											// is stored as quoted text.
											if (selectNames[j]
													.equals("regdate")) {
												tempStr += XlsUtils
														.getDateFilter(dateStr)
														+ ",";
											} else {
												tempStr += XlsUtils
														.getNvarchar2Filter(dateStr)
														+ ",";
											}
											break;
										}
										// Reader ID and title are kept only to label a failed row
										// in the error list.
										if (selectNames[j].equals("rdid"))
											errorRdid = ""
													+ st.getCell(
															colValueByColumn, i)
															.getContents()
															.trim();

										if (selectNames[j].equals("title")) {
											errorTitle = ""
													+ st.getCell(
															colValueByColumn, i)
															.getContents()
															.trim();
										}

										tempStr += XlsUtils
												.getNvarchar2Filter(st.getCell(
														colValueByColumn, i)
														.getContents().trim())
												+ ",";
										break;
									}
								}
							} else {
								String tmpText = "";
								tmpText = req.getParameter(selectNames[j]
										+ "Text");

								// A missing price constant becomes "0.00"; any other missing
								// constant becomes empty.
								if (tmpText != null) {
									if (tmpText.trim().equals("")) {
										tmpText = "";
									}
								} else if (selectNames[j].equals("price")) {
									tmpText = "0.00";
								} else {
									tmpText = "";
								}

								// Reader ID and title cannot be constants: the field loop ends for
								// the row, and a constant author records an error asking for the
								// author column.
								if (selectNames[j].equals("rdid")) {
									errorStr += "";
									break;
								} else if (selectNames[j].equals("title")) {
									errorStr += "";
									break;
								} else if (selectNames[j].equals("author")) {
									errorStr += "必须选择著者列";
									break;
								} else {

									// An empty constant registration date inserts the word
									// sysdate, so the database supplies the current date.
									if (selectNames[j].equals("regdate")) {
										if (tmpText == null
												|| tmpText.trim().equals(""))
											tempStr += "sysdate" + ",";
										else
											tempStr += XlsUtils
													.getDateFilter(tmpText)
													+ ",";
									} else
										tempStr += XlsUtils
												.getNvarchar2Filter(tmpText)
												+ ",";
								}

							}
						}

						try {
							// Rows with an error message are counted without touching the
							// database.
							if (!errorStr.equals("")) {
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr);
								++errorCnt;
							} else {

								if (!tempStr.equals("")) {
									sqlReader = "insert into commend(booktype,state,isprelend,"
											+ colNames
											+ ") values(?,?,?,"
											+ subStringSQL(tempStr) + ")";
								}

								con.setAutoCommit(false);

								// A return of -1 is treated as a failure and rolled back; any
								// other count commits the row.
								int num = executeBound(con, sqlReader,
										booktype, state, isprelend);
								if (num == -1) {
									errorStr = errorRdid + "," + errorTitle;
									rdidErrorArray.add("" + (errorCnt + 1) + ""
											+ errorStr + "");
									++errorCnt;
									con.rollback();
								} else {
									++successTotal;
									con.commit();
								}
								con.setAutoCommit(bCommit);
							}
						} catch (Exception e) {
							con.rollback();
							errorStr = errorRdid + "," + errorTitle;
							rdidErrorArray.add("" + (errorCnt + 1) + ""
									+ errorStr);
							++errorCnt;
						} finally {
							// errorStr is cleared after every row so one row's message does not
							// carry into the next.
							errorStr = "";
						}
					}
					wb.close();
					is.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				String messageStr = "";
				String xmlString = "<ROOT>";
				Iterator rdidErrorIterator = rdidErrorArray.iterator();
				while (rdidErrorIterator.hasNext()) {
					messageStr = messageStr + "<MESSAGE><ERROR>"
							+ rdidErrorIterator.next() + "</ERROR></MESSAGE>";
				}
				if (!messageStr.equals("")) {

					messageStr += "<ERRORTOTAL>" + errorCnt
							+ "</ERRORTOTAL><SUCCESSTOTAL>" + successTotal
							+ "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";
				} else
					messageStr += "<SUCCESSTOTAL>" + successTotal + "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";

				// Writes the recommendation counts to the log_acq log table.
				us.setLogtab("log_acq");
				us.log(con, "10310", successTotal, "", "", errorCnt + "");
				xmlString += messageStr + "</ROOT>";
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.equals("selectColFormOrder")) {
				if (!us.hasPriv("XlsOperator_Order")) {
					xmlUtils.errorHTML(res, "您没有批导入预订数据的权限！！");
					con.close();
					return;
				}
				if (sheetname != null && !sheetname.equals("")) {
					xmlStr = "";
					xmlStr = XlsUtils.xmlCol(filename, sheetname, xsl);
					String xmlFileName = "<FILENAME>" + filename + "</FILENAME>";
					String xmlSheetName = "<SHEETNAME>" + sheetname
							+ "</SHEETNAME>";
					xmlStr = xmlUtils.xmlMerg(xmlStr, xmlFileName);
					xmlStr = xmlUtils.xmlMerg(xmlStr, xmlSheetName);
					// 登陆用户的数据，供页面绑定数据源使用。
					String sessionXML = us.getSessionXML();
					xmlStr = xmlUtils.xmlMerg(xmlStr, sessionXML);
					xmlUtils.showXMLPage(res, xmlStr);
				}
			} else if (cmdACT.equals("returnResultFormOrder")) {
				if (!us.hasPriv("XlsOperator_Order")) {
					xmlUtils.errorHTML(res, "您没有批导入预订数据的权限！！");
					con.close();
					return;
				}
				// Reuses or creates the session's CalSession, as the entry page does, so vendor,
				// budget and batch come from the same settings.
				CalSession tmpcs = (CalSession) session.getAttribute("cal");
				if (tmpcs == null) {
					cs = new CalSession();
					cs.setLoginID(us.getLoginID());
					cs.init(con);
					// 将对象放入session
					session.setAttribute("cal", cs);
				} else {
					cs = tmpcs;
				}
				if (!cs.initACQ(con)) {
					xmlUtils.errorHTML(res, "请设置当前工作预订批次！");
					con.close();
					return;
				}
				if (cs.getBookType() == null || cs.getBookType().equals("")
						|| cs.getBookType().equals("null")
						|| cs.getMarcType() == null
						|| cs.getMarcType().equals("")
						|| cs.getMarcType().equals("null")) {
					xmlUtils.errorHTML(res, "");
					con.close();
					return;
				}
				String bookrecno = "";
				orderBatch = cs.getACQBatch();
				String vendorno = cs.getVNDNO();
				String budgetno = cs.getBudgetNO();
				String mType = cs.getMarcType();
				String bType = cs.getBookType();
				// Reads the operator's default order values; DbUtil.sqlSELECT returns the columns
				// joined by "]]", so the split yields them in query order.
				String tsql = "select DEFAULT_ORDER_CURRENCY,DEFAULT_ORDER_ACQCY,DEFAULT_ORDER_BOOKSOURCE ,DEFAULT_ORDER_MEDIATYPE ,DEFAULT_ORDER_BINDINFO ,DEFAULT_ORDER_VOLINFO,DEFAULT_ORDER_MEMOINFO from p_operator  where LOGINID ='"
						+ us.getLoginID() + "'";
				String defaultStr = DbUtil.sqlSELECT(con, tsql);
				String currency = "";
				String acqcy = "";
				String booksource = "";
				String mediatype = "";
				String bindinfo = "";
				String volinfo = "";
				String memoinfo = "";

				if (defaultStr != null && !defaultStr.equals("-1")
						&& !defaultStr.equals("")) {
					String[] array = defaultStr.split("\\]\\]");
					// Fewer than seven pieces leaves every default empty; the first five override
					// only when non-blank, while volume and memo text are copied as they are.
					if (array.length >= 7) {
						if (!array[0].trim().equals(""))
							currency = array[0].trim();
						if (!array[1].trim().equals(""))
							acqcy = array[1].trim();
						if (!array[2].trim().equals(""))
							booksource = array[2].trim();
						if (!array[3].trim().equals(""))
							mediatype = array[3].trim();
						if (!array[4].trim().equals(""))
							bindinfo = array[4].trim();
						volinfo = array[5].trim();
						memoinfo = array[6].trim();
					}
				}

				// Both exchange rates stay 1.00 when the lookup returns "-1", an empty string or
				// fails, so prices are then copied unchanged.
				double currenRate = 1.00;
				double acqRate = 1.00;
				try {
					String currenRateStr = DbUtil
							.sqlSELECT(
									con,
									"select rate from p_currency where currency = '"
											+ currency + "' and rownum=1");
					String acqRateStr = DbUtil
							.sqlSELECT(
									con,
									"select rate from p_currency where currency = '"
											+ acqcy + "' and rownum=1");
					if (currenRateStr != null && !currenRateStr.equals("-1")
							&& !currenRateStr.equals("")) {
						currenRate = Double.parseDouble(currenRateStr);
					}
					if (acqRateStr != null && !acqRateStr.equals("-1")
							&& !acqRateStr.equals("")) {
						acqRate = Double.parseDouble(acqRateStr);
					}
				} catch (Exception e) {
					System.out.println("");
				}

				Date date = new Date();
				String strFormat = "";
				SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
				String dateStr = sdf.format(date);
				Timestamp ts = new Timestamp(date.getTime());
				String s = ts.toString();
				String dateStr2 = s.substring(s.indexOf("."),
						s.indexOf(".") + 2);
				dateStr2 = dateStr + dateStr2;
				String dataStrCN = dateStr.substring(0, 8);
				String dataStrUS = dateStr.substring(2, 8);
				String marcdatDefault = ""
						+ dateStr2
						+ ""
						+ dataStrCN
						+ "";
				// USMARC builds the default template around the shorter dataStrUS slice; other
				// MARC types use dataStrCN.
				if (mType.equals("")) {
					if (bType.equals("2")) {
						marcdatDefault = ""
								+ dateStr2
								+ ""
								+ dataStrCN
								+ "";
					}
				} else if (mType.equals("USMARC")) {
					marcdatDefault = ""
							+ dateStr2
							+ ""
							+ dataStrUS
							+ "";
					if (bType.equals("2")) {
						marcdatDefault = ""
								+ dateStr2
								+ ""
								+ dataStrUS
								+ "";
					}
				}

				// chachong chooses the duplicate check: "isbnAndtitle", "isbnOrtitle", "" for ISBN
				// only, "title", and any other value skips the check.
				chachong = req.getParameter("chachong");
				chachong = chachong == null ? "" : chachong;

				marcUtil tmpmarc = null;

				long lasting = System.currentTimeMillis();

				XlsUtils.processSelectNamesAndSelectValues(req);
				String[] selectNames = XlsUtils.getSelectNames();
				String[] selectValues = XlsUtils.getSelectValues();
				int selectAmount = XlsUtils.getSelectAmount();

				ArrayList rdidErrorArray = new ArrayList();
				errorStr = "";
				errorRdid = "";
				errorTitle = "";
				int successTotal = 0;
				errorCnt = 0;
				stmt = con.createStatement();
				Workbook wb = null;
				int rowAmount = 0;
				try {
					InputStream is = new FileInputStream(filename);

					wb = Workbook.getWorkbook(is);
					Sheet st = wb.getSheet(sheetname);
					rowAmount = st.getRows() - 1;
					Cell[] row0 = st.getRow(0);
					Cell colValueByCell = null;
					int colValueByColumn = 0;

					String marcdat = "";
					String isbn = "";
					String title = "";
					String author = "";
					String publisher = "";
					String pubdate = "";
					String address = "";
					String price = "";
					String page = "";
					String subject = "";
					String classno = "";
					String ordernum = "";
					String booksize = "";

					for (int i = 1; i <= rowAmount; i++) {
						// Each row starts from a fresh copy of the default template; an empty
						// template stops the whole import after one message.
						marcdat = marcdatDefault;
						if (marcdat.equals("")) {
							rdidErrorArray
									.add("由于批导入功能没有设置当前marc类型【" + mType
											+ "】的简单编目模版，系统不能处理当前marc类型【"
											+ mType
											+ "】的批导入。请联系示例科技！");
							break;
						}
						isbn = "";
						title = "";
						author = "";
						publisher = "";
						pubdate = "";
						address = "";
						// Price defaults to "0.0" and order count to "0", so a row that never
						// supplies a count is rejected below.
						price = "0.0";
						page = "";
						subject = "";
						classno = "";
						ordernum = "0";
						booksize = "";

						for (int j = 0; j < selectAmount; j++) {
							// Null mappings and the chachong field itself are not row fields and
							// are skipped.
							if (selectValues[j] == null)
								continue;
							if (selectNames[j] == null) {
								continue;
							}
							if (selectNames[j].equals("chachong")) {
								continue;
							}
							if (!selectValues[j].equals("-1")) {
								for (int k = 0; k < row0.length; k++) {
									if (selectValues[j].equals(row0[k]
											.getContents().trim())) {
										colValueByCell = st.findCell(row0[k]
												.getContents());
										colValueByColumn = colValueByCell
												.getColumn();
										String tmpValue = st.getCell(
												colValueByColumn, i)
												.getContents().trim();
										// The field with an empty name feeds isbn, and its value
										// also labels the row in error messages.
										if (selectNames[j].equals("")) {
											isbn = tmpValue;
											errorRdid = "" + tmpValue;
											break;
										}
										if (selectNames[j].equals("title")) {
											title = tmpValue;
											errorTitle = "" + tmpValue;
											break;
										}
										if (selectNames[j].equals("author")) {
											author = tmpValue;
											break;
										}
										if (selectNames[j].equals("publisher")) {
											publisher = tmpValue;
											break;
										}
										if (selectNames[j].equals("pubdate")) {
											pubdate = tmpValue;
											break;
										}
										if (selectNames[j].equals("address")) {
											address = tmpValue;
											break;
										}
										if (selectNames[j].equals("price")) {
											price = tmpValue;
											break;
										}
										if (selectNames[j].equals("page")) {
											page = tmpValue;
											break;
										}
										if (selectNames[j].equals("subject")) {
											subject = tmpValue;
											break;
										}
										if (selectNames[j].equals("classno")) {
											classno = tmpValue;
											break;
										}
										if (selectNames[j].equals("ordernum")) {
											ordernum = tmpValue;
											break;
										}
										if (selectNames[j].equals("booksize")) {
											booksize = tmpValue;
										}
										// Only the first header matching the mapping is read for
										// each field.
										break;
									}
								}

							} else {
								String tmpText = "";
								tmpText = req.getParameter(selectNames[j]
										+ "Text");

								if (tmpText != null) {
									if (tmpText.trim().equals("")) {
										tmpText = "";
									}
								} else if (selectNames[j].equals("price")) {
									tmpText = "0.00";
								} else if (selectNames[j].equals("ordernum")) {
									tmpText = "0";
								} else {
									tmpText = "";
								}
								// The empty-name field and title cannot be constants; the field
								// loop ends for the row when either is mapped that way.
								if (selectNames[j].equals("")) {
									errorStr += "";
									break;
								} else if (selectNames[j].equals("title")) {
									errorStr += "";
									break;
								} else {
									if (selectNames[j].equals("author")) {
										author = tmpText;
									} else if (selectNames[j]
											.equals("publisher")) {
										publisher = tmpText;
									} else if (selectNames[j].equals("pubdate")) {
										pubdate = tmpText;
									} else if (selectNames[j].equals("address")) {
										address = tmpText;
									} else if (selectNames[j].equals("price")) {
										price = tmpText;
									} else if (selectNames[j].equals("page")) {
										page = tmpText;
									} else if (selectNames[j].equals("subject")) {
										subject = tmpText;
									} else if (selectNames[j].equals("classno")) {
										classno = tmpText;
									} else if (selectNames[j]
											.equals("ordernum")) {
										ordernum = tmpText;
									} else if (selectNames[j]
											.equals("booksize")) {
										booksize = tmpText;
									}
								}

							}

						}

						try {
							if (!errorStr.equals("")) {
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr + "");
										++errorCnt;
								errorStr = "";
								continue;
							} else if (ordernum == null || ordernum.equals("")
									|| ordernum.equals("0")) {
								errorStr = errorRdid + "," + errorTitle;
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr + "订购数为空或者为0！");
								++errorCnt;
								continue;
							} else if ((isbn != null && !isbn.equals(""))
									|| (title != null && !title.equals(""))) {
								if (isbn != null && !isbn.equals("")) {
									// The ISBN is normalized by Isbn.getBookIsbn_ before being
									// used in the duplicate queries and the template.
									isbn = Isbn.getBookIsbn_(isbn);
								}
								String chaChongSql = "";
								String isbnStr = "";
								// Book type "2" sets isbnStr to "issn".
								if (bType.equals("2")) {
									isbnStr = "issn";
								}
								bookrecno = "";
								// Each duplicate query takes at most one record through rownum<2
								// and is limited to the same MARC format and book type; both ""
								// and "-1" from sqlSELECT mean no match.
								if (chachong.equals("isbnAndtitle")) {
									chaChongSql = "select bookrecno from biblios where "
											+ isbnStr
											+ ""
											+ isbn
											+ "','"
											+ Isbn.trim_(isbn)
											+ "') and title="
											+ XlsUtils.getNvarchar2Filter(title)
											+ " and marcformat='"
											+ mType
											+ "' and booktype='"
											+ bType
											+ "' and rownum<2";
									bookrecno = DbUtil.sqlSELECT(con,
											chaChongSql);
								} else if (chachong.equals("isbnOrtitle")) {
									chaChongSql = "select bookrecno from biblios where "
											+ isbnStr
											+ ""
											+ isbn
											+ "','"
											+ Isbn.trim_(isbn)
											+ "') and marcformat='"
											+ mType
											+ "' and booktype='"
											+ bType
											+ "' and rownum<2";
									bookrecno = DbUtil.sqlSELECT(con,
											chaChongSql);
									if (bookrecno.equals("")
											|| bookrecno.equals("-1")) {
										chaChongSql = "select bookrecno from biblios where title="
												+ XlsUtils.getNvarchar2Filter(title)
												+ " and marcformat='"
												+ mType
												+ "' and booktype='"
												+ bType
												+ "' and rownum<2";
										bookrecno = DbUtil.sqlSELECT(con,
												chaChongSql);
									}

								} else if (chachong.equals("")) {
									chaChongSql = "select bookrecno from biblios where "
											+ isbnStr
											+ ""
											+ isbn
											+ "','"
											+ Isbn.trim_(isbn)
											+ "') and marcformat='"
											+ mType
											+ "' and booktype='"
											+ bType
											+ "' and rownum<2";
									bookrecno = DbUtil.sqlSELECT(con,
											chaChongSql);
								} else if (chachong.equals("title")) {
									chaChongSql = "select bookrecno from biblios where title="
											+ XlsUtils.getNvarchar2Filter(title)
											+ " and marcformat='"
											+ mType
											+ "' and booktype='"
											+ bType
											+ "' and rownum<2";
									bookrecno = DbUtil.sqlSELECT(con,
											chaChongSql);
								} else
									// nocheck
									bookrecno = "";

								// No match found: each {{name}} placeholder in the template is
								// replaced once with the row value, then a new bibliographic
								// record is created.
								if (bookrecno.equals("") || bookrecno.equals("-1")) {
									
									marcdat = marcdat.replaceFirst("",isbn);
									marcdat = marcdat.replaceFirst("\\{\\{title\\}\\}",title);
									marcdat = marcdat.replaceFirst("\\{\\{author\\}\\}",author);
									marcdat = marcdat.replaceFirst("\\{\\{publisher\\}\\}",publisher);
									marcdat = marcdat.replaceFirst("\\{\\{pubdate\\}\\}",pubdate);
									marcdat = marcdat.replaceFirst("\\{\\{address\\}\\}",address);
									marcdat = marcdat.replaceFirst("\\{\\{price\\}\\}",price);
									marcdat = marcdat.replaceFirst("\\{\\{page\\}\\}",page);
									marcdat = marcdat.replaceFirst("\\{\\{subject\\}\\}",subject);
									marcdat = marcdat.replaceFirst("\\{\\{classno\\}\\}",classno);
									marcdat = marcdat.replaceFirst("\\{\\{ordernum\\}\\}",ordernum);
									marcdat = marcdat.replaceFirst("\\{\\{booksize\\}\\}",booksize);

									Vector datV = new Vector();
									if (marcdat != null && !marcdat.equals("")) {
										// The template splits on "]]" into field lines, and the
										// control-number line is inserted at index 1 in the form
										// "001  " followed by the number.
										datV = Common.str2vector(marcdat, "]]");
										String ctrlno = getControlNo(con,
												us.getLoginID());
										// The value "9" from getControlNo marks the end of the
										// operator's range; the row is recorded as an error before
										// the import stops.
										if ("9".equals(ctrlno)) {
											errorStr = errorRdid + ","
													+ errorTitle;
											rdidErrorArray.add(""
													+ (errorCnt + 1)
													+ ""
													+ errorStr
													+ "");
											++errorCnt;
											errorStr = "";
											// 控制号已用完，停止导入
											break;
										}
										datV.add(1, "001  " + ctrlno);
									}
									// The record gets the MARC and book type tables it needs, plus
									// the operator as creator and the operator's library; insBib
									// returning "-1" records an error and skips the order.
									tmpmarc = new marcUtil(mType, bType, datV);
									tmpmarc.setUniBT(marcUtil.initUniBT(con,
											mType, bType));
									tmpmarc.setIdxBT(marcUtil.initIdxBT(con,
											mType, bType));
									tmpmarc.setCreateman(us.getLoginID());
									tmpmarc.setLibcode(us.getLibcode());

									String rets = tmpmarc.insBib(con);
									if (rets.equals("-1")) {
										bookrecno = "";
										errorStr = errorRdid + "," + errorTitle;
										rdidErrorArray.add("" + (errorCnt + 1)
												+ "" + errorStr + "");
												++errorCnt;
										errorStr = "";
										continue;
									}
									bookrecno = tmpmarc.getBookRecno();
									us.setLogtab("log_acq");
									us.log(con, "10501", bookrecno, "", "", "");
								}

								// 保存Order表
								if (!bookrecno.equals("") && !bookrecno.equals("-1")) {
									String orderno = "";
									// The order number is the operator's current bookorderno; it
									// is advanced only after a successful insert.
									orderno = getOrdernoFromUser(con,
											us.getLoginID());

									double currenPrice = 0.00;
									double pPrice = 0.00;
									double acqPrice = 0.00;
									// The row price is converted with both rates and each result
									// is rounded to cents with Math.round(x*100)/100. Example:
									// "19.999" at rate 1.00 gives 1999.9, which rounds to 2000, so
									// 20.0; an unparsable price leaves all three at 0.00.
									try {
										if (price != null && !price.equals(""))
											currenPrice = Double
													.parseDouble(price);
										pPrice = currenPrice * currenRate;
										acqPrice = currenPrice * acqRate;
										currenPrice = ((double) (Math
												.round(currenPrice * 100))) / 100;
										pPrice = ((double) (Math
												.round(pPrice * 100))) / 100;
										acqPrice = ((double) (Math
												.round(acqPrice * 100))) / 100;
									} catch (Exception e) {
									}
									// Order fields come from the row (price, copies), the operator
									// defaults (currency, volume, memo, source, media, binding)
									// and the CalSession (batch, vendor, budget).
									StringBuffer sb = new StringBuffer(
											"insert into book_order (recno,ordertype, bookrecno, libcode, orderno, batchno, currency,curprice,price,copies,volinfo,memoinfo,booksource,mediatype,bindinfo,orderman,vendorno,budgetno,acqcy,acqprice) values (book_order_sq.nextval,1,{{bookrecno}},'"
													+ us.getLibcode()
													+ "','"
													+ orderno
													+ "','"
													+ orderBatch
													+ "','"
													+ currency
													+ "',"
													+ currenPrice
													+ ","
													+ pPrice
													+ ","
													+ ordernum
													+ ",'"
													+ volinfo
													+ "','"
													+ memoinfo
													+ "','"
													+ booksource
													+ "','"
													+ mediatype
													+ "','"
													+ bindinfo
													+ "','"
													+ us.getLoginID()
													+ "','"
													+ vendorno
													+ "','"
													+ budgetno
													+ "','"
													+ acqcy
													+ "',"
													+ acqPrice
													+ ")");

									String orderSql = sb.toString();
									orderSql = dcheckUtil
											.replaceAll(orderSql, "",
													bookrecno);
									// A record already ordered in the current batch is rejected,
									// so one batch never holds two orders for the same record.
									String r = DbUtil
											.sqlSELECT(
													con,
													"select count(*) from book_order where bookrecno="
															+ bookrecno
															+ " and batchno='"
															+ cs.getACQBatch()
															+ "'");
									if (r != null && !"".equals(r)
											&& !"-1".equals(r)
											&& Integer.parseInt(r) > 0) {
										errorStr = errorRdid + "," + errorTitle;
										rdidErrorArray.add("" + (errorCnt + 1)
												+ "" + errorStr
												+ "当前预订批次中该书目查重到的书目记录号【"
												+ bookrecno + "】的已经存在，保存预订记录操作失败！");
												++errorCnt;
										continue;
									}

									// sqlSELECT and doDML report failure as "-1"; on success the
									// count rises, the order is logged and the operator's order
									// number advances.
									String retString = DbUtil.doDML(con,
											orderSql, "");
									if (retString.matches("-1")) {
										errorStr = errorRdid + "," + errorTitle;
										rdidErrorArray.add("" + (errorCnt + 1)
												+ "" + errorStr + "");
										++errorCnt;
										continue;
									} else {
										++successTotal;
										us.setLogtab("log_acq");
										us.log(con, "10205", bookrecno, cs
												.getACQBatch(), "", "");
										updOrdernoFromUser(con, us.getLoginID());
									}
								}
							} else {
								// A row with neither ISBN nor title records only its position
								// number.
								rdidErrorArray.add("" + (errorCnt + 1) + "");
								++errorCnt;
							}

						} catch (Exception e) {
							// Exceptions record the row with the exception text appended.
							con.rollback();
							errorStr = errorRdid + "," + errorTitle;
							rdidErrorArray.add("" + (errorCnt + 1) + ""
									+ errorStr + e.toString());
							++errorCnt;
						} finally {
							errorStr = "";
						}
					}
					wb.close();
					is.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				String messageStr = "";
				String xmlString = "<ROOT>\n";
				Iterator rdidErrorIterator = rdidErrorArray.iterator();
				while (rdidErrorIterator.hasNext()) {
					// Ampersands and less-than signs are removed from error text so the result XML
					// stays well-formed.
					messageStr = messageStr
							+ "<MESSAGE><ERROR>"
							+ rdidErrorIterator.next().toString()
									.replaceAll("&", "").replaceAll("<", "")
							+ "</ERROR></MESSAGE>\n";
				}
				if (!messageStr.equals("")) {
					messageStr += "<ERRORTOTAL>" + errorCnt
							+ "</ERRORTOTAL><SUCCESSTOTAL>" + successTotal
							+ "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>\n";
				} else {
					messageStr += "<SUCCESSTOTAL>" + successTotal + "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>\n";
				}

				us.setLogtab("log_acq");
				us.log(con, "10314", "", orderBatch, successTotal + "",
						errorCnt + "");
				xmlString += messageStr + "</ROOT>";
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.endsWith("listUploadSubject")) {
				cmd = req.getParameter("cmd");
				String xmlString = "<root></root>";
				if ((cmd == null || !cmd.equals("subject"))
						&& !us.hasPriv("XlsOperator_listXlsOperate")) {
					xmlUtils.errorHTML(res, "您没有批导入出版社的权限！！");
					con.close();
					return;
				}

				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.equals("returnResultFormSubject")) {
				if (!us.hasPriv("XlsOperator_Subject")) {
					xmlUtils.errorHTML(res, "您没有批导入主题词的的权限！！");
					con.close();
					return;
				}

				long lasting = System.currentTimeMillis();
				XlsUtils.processSelectNamesAndSelectValues(req);
				String[] selectNames = XlsUtils.getSelectNames();
				String[] selectValues = XlsUtils.getSelectValues();
				int selectAmount = XlsUtils.getSelectAmount();
				String colNames = "";
				ArrayList rdidErrorArray = new ArrayList();
				errorStr = "";
				errorRdid = "";
				errorTitle = "";
				int successTotal = 0;
				errorCnt = 0;
				sql = "";
				String sqlSubject = "";
				// Every mapped name except the submit button becomes an insert column, in array
				// order.
				for (int i = 0; i < selectAmount; ++i) {
					if (i == (selectAmount - 1)
							|| selectNames[i].equals("btnSelectColSubmit")) {
						if (!selectNames[i].equals("btnSelectColSubmit"))
							colNames += selectNames[i];
					} else
						colNames += selectNames[i] + ",";
				}
				stmt = con.createStatement();
				Workbook wb = null;
				int rowAmount = 0;
				boolean tempFlag = false;
				try {
					InputStream is = new FileInputStream(filename);

					wb = Workbook.getWorkbook(is);
					Sheet st = wb.getSheet(sheetname);
					rowAmount = st.getRows() - 1;
					Cell[] row0 = st.getRow(0);
					Cell colValueByCell = null;
					int colValueByColumn = 0;
					String tempStr = "", filterStr = "";

					for (int i = 1; i <= rowAmount; ++i) {
						tempStr = "";
						filterStr = "";
						for (int j = 0; j < selectAmount; ++j) {
							if (selectValues[j] == null)
								selectValues[j] = "";

							if (!selectValues[j].equals("-1")) {
								for (int k = 0; k < row0.length; ++k) {
									if (selectValues[j].equals(row0[k]
											.getContents().trim())) {
										colValueByCell = st.findCell(row0[k]
												.getContents());
										colValueByColumn = colValueByCell
												.getColumn();
										String selectname = selectNames[j];
										// Only classno and subject columns add values; each adds
										// an equality test to filterStr joined with "and", and
										// both label error lines.
										if (selectNames[j].equals("classno")
												|| selectNames[j]
														.equals("subject")) {

											if (selectNames[j]
													.equals("classno")) {
												errorRdid = ""
														+ st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim();
												if (!filterStr.equals(""))
													filterStr += " and  ";
												filterStr += " classno="
														+ XlsUtils.getNvarchar2Filter(st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim());

											}
											if (selectNames[j]
													.equals("subject")) {
												errorTitle = ""
														+ st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim();
												if (!filterStr.equals(""))
													filterStr += " and ";
												filterStr += " SUBJECT="
														+ XlsUtils.getNvarchar2Filter(st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim());

											}

										} else {
											// Any other column-mapped field adds no value to the
											// insert.
											break;
										}

										tempStr += XlsUtils
												.getNvarchar2Filter(st.getCell(
														colValueByColumn, i)
														.getContents().trim())
												+ ",";
										break;
									}
								}
							} else {
								String tmpText = "";
								tmpText = req.getParameter(selectNames[j]
										+ "Text");
								if (tmpText != null && tmpText.trim().equals(""))
									tmpText = "";
								if (selectNames[j].equals("classno")) {
									errorStr += "";
									break;
								} else if (selectNames[j].equals("subject")) {
									// A subject typed as a constant is rejected; a constant class
									// number ends the field loop without an error.
									errorStr += "必须选择主题词列";
									break;
								} else {
									tempStr += XlsUtils.getNvarchar2Filter(tmpText)
											+ ",";
								}

							}
						}
						try {
							if (!errorStr.equals("")) {
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr);
								++errorCnt;
								errorStr = "";
								continue;
							}
							// 检查重复数据
							boolean ok2 = checkRepeat(con,
									filterStr, "subject");
							if (ok2) {
								if (!tempStr.equals(""))
									sqlSubject = "insert into subject("
											+ colNames + ") values("
											+ subStringSQL(tempStr) + ")";
								con.setAutoCommit(false);
								// The insert runs through the shared Statement rather than a
								// prepared one.
								int num = stmt.executeUpdate(sqlSubject);
								if (num == -1) {
									errorStr = errorRdid + "," + errorTitle;
									rdidErrorArray.add("" + (errorCnt + 1) + ""
											+ errorStr + "");
									++errorCnt;
									con.rollback();
								} else {
									++successTotal;
									con.commit();
								}
								con.setAutoCommit(bCommit);
							} else {
								errorStr = errorRdid + "," + errorTitle;
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr);
								++errorCnt;
							}
						} catch (Exception e) {
							con.rollback();
							errorStr = errorRdid + "," + errorTitle;
							rdidErrorArray.add("" + (errorCnt + 1) + ""
									+ errorStr);
							++errorCnt;
						} finally {
							errorStr = "";
						}
					}
					wb.close();
					is.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				String messageStr = "";
				String xmlString = "<ROOT>";
				Iterator rdidErrorIterator = rdidErrorArray.iterator();
				while (rdidErrorIterator.hasNext()) {
					messageStr = messageStr + "<MESSAGE><ERROR>"
							+ rdidErrorIterator.next() + "</ERROR></MESSAGE>";
				}
				if (!messageStr.equals("")) {

					messageStr += "<ERRORTOTAL>" + errorCnt
							+ "</ERRORTOTAL><SUCCESSTOTAL>" + successTotal
							+ "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";
				} else

					messageStr += "<SUCCESSTOTAL>" + successTotal + "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";

				us.setLogtab("log_sys");
				us.log(con, "", successTotal, "", "", errorCnt + "");
				xmlString += messageStr + "</ROOT>";
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else if (cmdACT.equals("returnResultFormPUB")) {
				if (!us.hasPriv("XlsOperator_Publisher")) {
					xmlUtils.errorHTML(res, "您没有批导入出版社的的权限！！");
					con.close();
					return;
				}

				long lasting = System.currentTimeMillis();
				XlsUtils.processSelectNamesAndSelectValues(req);
				String[] selectNames = XlsUtils.getSelectNames();
				String[] selectValues = XlsUtils.getSelectValues();
				int selectAmount = XlsUtils.getSelectAmount();
				String colNames = "";
				ArrayList rdidErrorArray = new ArrayList();
				errorStr = "";
				errorRdid = "";
				errorTitle = "";
				int successTotal = 0;
				errorCnt = 0;
				sql = "";
				String sqlSubject = "";
				for (int i = 0; i < selectAmount; ++i) {
					if (i == (selectAmount - 1)
							|| selectNames[i].equals("btnSelectColSubmit")) {
						if (!selectNames[i].equals("btnSelectColSubmit"))
							colNames += selectNames[i];
					} else
						colNames += selectNames[i] + ",";
				}
				stmt = con.createStatement();
				Workbook wb = null;
				int rowAmount = 0;
				try {
					InputStream is = new FileInputStream(filename);

					wb = Workbook.getWorkbook(is);
					Sheet st = wb.getSheet(sheetname);
					rowAmount = st.getRows() - 1;
					Cell[] row0 = st.getRow(0);
					Cell colValueByCell = null;
					int colValueByColumn = 0;
					String tempStr = "", filterStr = "";

					for (int i = 1; i <= rowAmount; ++i) {
						tempStr = "";
						filterStr = "";
						for (int j = 0; j < selectAmount; ++j) {
							if (selectValues[j] == null)
								selectValues[j] = "";
							if (!selectValues[j].equals("-1")) {
								for (int k = 0; k < row0.length; ++k) {
									if (selectValues[j].equals(row0[k]
											.getContents().trim())) {
										colValueByCell = st.findCell(row0[k]
												.getContents());
										colValueByColumn = colValueByCell
												.getColumn();
										String selectname = selectNames[j];

										// Only pubcode, name, city and areacode columns add
										// values; pubcode alone builds the duplicate filter.
										if (selectNames[j].equals("pubcode")
												|| selectNames[j]
														.equals("name")
												|| selectNames[j]
														.equals("city")
												|| selectNames[j]
														.equals("areacode")) {
											if (selectNames[j]
													.equals("pubcode")) {
												errorRdid = "出版社代码："
														+ st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim();
												// With no pubcode column the filter stays empty, the
												// count query fails, checkRepeat returns false and
												// every row is reported as an error.
												filterStr += " pubcode="
														+ XlsUtils.getNvarchar2Filter(st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim());
											}
											if (selectNames[j].equals("name")) {
												errorTitle = ""
														+ st
																.getCell(
																		colValueByColumn,
																		i)
																.getContents()
																.trim();
											}
										} else {
											break;
										}
										tempStr += XlsUtils
												.getNvarchar2Filter(st.getCell(
														colValueByColumn, i)
														.getContents().trim())
												+ ",";
										break;
									}
								}
							} else {
								String tmpText = "";
								tmpText = req.getParameter(selectNames[j]
										+ "Text");
								if (tmpText != null && tmpText.trim().equals(""))
									tmpText = "";
								// pubcode and name cannot be constants; either ends the field loop
								// for the row.
								if (selectNames[j].equals("pubcode")) {
									errorStr += "";
									break;
								} else if (selectNames[j].equals("name")) {
									errorStr += "";
									break;
								} else {
									tempStr += XlsUtils.getNvarchar2Filter(tmpText)
											+ ",";
								}
							}
						}
						try {
							if (!errorStr.equals("")) {
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr);
								++errorCnt;
								errorStr = "";
								continue;
							}
							// 检查重复数据
							boolean ok2 = checkRepeat(con,
									filterStr, "publisher");
							if (ok2) {
								if (!tempStr.equals(""))
									sqlSubject = "insert into publisher("
											+ colNames + ") values("
											+ subStringSQL(tempStr) + ")";
								con.setAutoCommit(false);
								int num = stmt.executeUpdate(sqlSubject);
								if (num == -1) {
									errorStr = errorRdid + "," + errorTitle;
									rdidErrorArray.add("" + (errorCnt + 1) + ""
											+ errorStr + "");
									++errorCnt;
									con.rollback();
								} else {
									++successTotal;
									con.commit();
								}
								con.setAutoCommit(bCommit);
							} else {
								errorStr = errorRdid + "," + errorTitle;
								rdidErrorArray.add("" + (errorCnt + 1) + ""
										+ errorStr);
								++errorCnt;
							}
						} catch (Exception e) {
							con.rollback();
							errorStr = errorRdid + "," + errorTitle;
							rdidErrorArray.add("" + (errorCnt + 1) + ""
									+ errorStr);
							++errorCnt;
						} finally {
							errorStr = "";
						}
					}
					wb.close();
					is.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				String messageStr = "";
				String xmlString = "<ROOT>";
				Iterator rdidErrorIterator = rdidErrorArray.iterator();
				while (rdidErrorIterator.hasNext()) {
					messageStr = messageStr + "<MESSAGE><ERROR>"
							+ rdidErrorIterator.next() + "</ERROR></MESSAGE>";
				}
				if (!messageStr.equals("")) {
					messageStr += "<ERRORTOTAL>" + errorCnt
							+ "</ERRORTOTAL><SUCCESSTOTAL>" + successTotal
							+ "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";
				} else {
					messageStr += "<SUCCESSTOTAL>" + successTotal + "</SUCCESSTOTAL><TIME>"
							+ (System.currentTimeMillis() - lasting) / 1000
							+ "秒</TIME>";
				}
				us.setLogtab("log_sys");
				// Writes the publisher counts to the log_sys log table.
				us.log(con, "00704", successTotal, "", "", errorCnt + "");
				xmlString += messageStr + "</ROOT>";
				xmlUtils.showXSLPage(res, xmlString, xsl);
			}
			// Normal exit closes here; the finally block restores auto-commit and closes the
			// connection only if it is still open, and any exception becomes a ServletException.
			con.close();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		} finally {
			try {
				if (con != null && !con.isClosed()) {
					con.setAutoCommit(bCommit);
					con.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * getOrdernoFromUser
	 * 
	 * @param con
	 *            Connection
	 * @param user
	 *            String
	 * @return String
	 */
	private String getOrdernoFromUser(Connection con, String user) {
		// Returns the operator's stored order number, or "" when it is blank, the text "null", or
		// the query throws.
		try {
			String sql = "select bookorderno from p_operator where loginid='"
					+ user + "'";
			String resStr = DbUtil.sqlSELECT(con, sql);
			if (resStr == null || resStr.trim().equals("")
					|| resStr.equals("null"))
				resStr = "";
			return resStr;
		} catch (Exception e) {
			System.out
					.println("The method getOrdernoFromUser for class XlsOperate Throws Exception:"
							+ e.toString());
			return "";
		}
	}

	/**
	 * Adds one and left-pads with zeros to the input width: "0099" gives 100, padded to "0100";
	 * "999" gives "1000", one digit longer. A non-numeric input throws NumberFormatException to
	 * the caller.
	 */
	private String getNextNumber(String numbStr) {
		try {
			int returnNumber = Integer.parseInt(numbStr) + 1;
			String nextNumStr = returnNumber + "";
			while (nextNumStr.length() < numbStr.length()) {
				nextNumStr = "0" + nextNumStr;
			}

			return nextNumStr;
		} catch (NullPointerException ne) {
			System.out
					.println("The method getNextNumber for class XlsOperate Throws NullPointerException:"
							+ ne.toString());
			return numbStr;
		}
	}

	/**
	 * Splits the value into a prefix of characters that are neither digits nor dots and the run of
	 * digits and dots after it, then increments that run. Examples: "AB0099" gives "AB0100";
	 * "AB0099X" gives "AB0100", dropping the tail; "1.2.3" has two dots and returns only the
	 * prefix "".
	 */
	private String getNextBookOrderno(String sql) {
		try {
			String beforStr = "";
			String returnStr = "";
			String tmpStr = sql;
			if (tmpStr != null)
				tmpStr = tmpStr.trim();
			while (tmpStr.length() > 0 && !Character.isDigit(tmpStr.charAt(0))
					&& !Character.toString(tmpStr.charAt(0)).equals(".")) {
				beforStr += tmpStr.substring(0, 1);
				tmpStr = tmpStr.substring(1);
			}
			while (tmpStr.length() > 0
					&& (Character.isDigit(tmpStr.charAt(0)) || Character
							.toString(tmpStr.charAt(0)).equals("."))) {
				returnStr += tmpStr.charAt(0);
				tmpStr = tmpStr.substring(1);
			}
			String tmp_Str = returnStr;
			if (tmp_Str.equals(".")) {
				returnStr = "";
			} else {
				if (tmp_Str.indexOf(".") != -1) {
					tmp_Str = tmp_Str.substring(tmp_Str.indexOf(".") + 1);
					if (tmp_Str.indexOf(".") != -1)
						returnStr = "";
				}
			}
			if (returnStr.equals(""))
				return beforStr;

			// A run with a single dot, such as "1.5", fails to parse in getNextNumber; the generic
			// catch then returns the input unchanged.
			return beforStr + getNextNumber(returnStr);
		} catch (NullPointerException sqle) {
			System.out
					.println("The method getNextBookOrderno for class XlsOperate Throws NullPointerException:"
							+ sqle.toString());
		} catch (Exception e) {
			System.out
					.println("The method getNextBookOrderno for class XlsOperate Throws Exception:"
							+ e.toString());
		}
		return sql;
	}

	/**
	 * updOrdernoFromUser
	 * 
	 * @param con
	 *            Connection
	 * @param user
	 *            String
	 * @return int
	 */
	private int updOrdernoFromUser(Connection con, String user) {
		// Does nothing and returns 0 when the operator has no order number; otherwise it stores
		// the next number and reports the DbUtil.sqlDML reply as 1 or -1, with -1 on exceptions
		// too.
		String restr = getOrdernoFromUser(con, user);
		if (restr.equals(""))
			return 0;
		try {
			String sql = "update p_operator set bookorderno='"
					+ getNextBookOrderno(restr) + "' where loginid='" + user
					+ "'";
			String resStr = DbUtil.sqlDML(con, sql);
			if (resStr.indexOf("-1") <= 0)
				return 1;
			else
				return -1;
		} catch (Exception e) {
			System.out
					.println("The method updOrdernoFromUser for class XlsOperate Throws Exception:"
							+ e.toString());
			return -1;
		}
	}

	/**
	 * Hands out the operator's current control number and increments the stored one. The update
	 * only matches while the stored value still equals the value read, so when another writer has
	 * moved it first the update changes no rows and the loop reads again.
	 */
	private String getControlNo(Connection con, String loginid) {
		try {
			while (true) {
			String sql = "select CURCTRLNO from p_ctrlno where areano=(select ctrlarea from p_operator where loginid='"
					+ loginid + "')";
			String curCtrlno = DbUtil.sqlSELECT(con, sql);
			sql = "select ENDCTRLNO from p_ctrlno where areano=(select ctrlarea from p_operator where loginid='"
					+ loginid + "')";
			String endCtrlno = DbUtil.sqlSELECT(con, sql);
			// A current number at or beyond the end number returns "9", which the order import
			// treats as an exhausted range.
			if (Long.parseLong(curCtrlno) >= Long.parseLong(endCtrlno))
				return "9";
			sql = "update p_ctrlno set curctrlno=to_char((curctrlno+1),'000000000000') where areano=(select ctrlarea from p_operator where loginid='"
					+ loginid + "') and to_number(curctrlno)=" + Long.parseLong(curCtrlno);
			String retString = DbUtil.sqlDML(con, sql);
			if (retString.matches("-1")) {
				System.out.println("Save curctrlno=curctrlno+1 error!");
			}
			// The value returned is the one read before the increment.
			if (!retString.equals("0"))
				return curCtrlno;
			}
		} catch (SQLException sqle) {
			// A database error returns "000000000000"; an unparsable number is not caught here and
			// reaches the caller.
			System.out
					.println("The methord of getControlNo for class Biblios throws SQLException:"
							+ sqle);
			return "000000000000";
		}
	}

	/**
	 * checkRepeat
	 * 
	 * @param con
	 *            Connection
	 * @param filter
	 *            String
	 * @param tableName
	 *            String
	 * @return boolean
	 */
	private boolean checkRepeat(Connection con, String filter, String tableName) {
		// True only when the count comes back as exactly "0"; a null, blank or "null" reply, any
		// other count, or an exception all give false.
		String resStr;
		try {
			String sql = "select count(*) from " + tableName + " where "
					+ filter;
			resStr = DbUtil.sqlSELECT(con, sql);

			if (resStr != null && !resStr.trim().equals("")
					&& !resStr.equals("null")) {
				if (resStr.equals("0"))
					return true;
				else
					return false;

			}

		} catch (Exception e) {
			System.out
					.println("The method checkRepeat for class XlsOperate Throws Exception:"
							+ e.toString());
			return false;
		}
		resStr = "";

		return false;
	}

	/**
	 * Bound lookup on the reader ID; a query error is printed and returns false, which sends the
	 * row down the insert path.
	 */
	private boolean checkSameRdId(Connection con, String rdid) {
		flag = false;
		sqlCheckStr = "select rdid from reader where rdid = ?";
		try {
			flag = hasRow(con, sqlCheckStr, rdid);
		} catch (Exception e) {
			System.out.println(e.getMessage());

		}
		return flag;
	}

	/**
	 * Only readers with a non-null ID card and certificate state 1 count as duplicates.
	 */
	private boolean checkSameRdCertify(Connection con, String rdCertify) {
		flag = false;
		sqlCheckStr = "select rdid from reader where rdcertify = ? and rdcfstate=1 and  rdCertify is not null";
		try {
			flag = hasRow(con, sqlCheckStr, rdCertify);
		} catch (Exception e) {
			System.out.println(e.getMessage());

		}
		return flag;
	}

	/**
	 * Drops the last character to remove a trailing comma: "a,b," gives "a,b"; callers pass it
	 * only non-empty strings.
	 */
	private String subStringSQL(String sql) {
		return sql.trim().substring(0, sql.length() - 1);
	}

	/**
	 * Binds every value as a string to placeholders 1 to n in order and returns the update count;
	 * the statement is closed even when execution throws.
	 */
	private int executeBound(Connection con, String sql, String... values)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; ++i) {
				ps.setString(i + 1, values[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * True when the bound query returns at least one row; both the result set and the statement
	 * are closed before returning.
	 */
	private boolean hasRow(Connection con, String sql, String value)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Appends one ROW with the row's index and reader ID plus the name, ID card, unit, address,
	 * state and end date of the first matching reader. A reply without "]]" leaves retXML
	 * unchanged, and too few fields throw into the catch, which also returns it unchanged.
	 */
	private String retReaderInfoXML(Connection con, String rdCertify, int i,
			String retXML, String rdid) {
		try {
			String repeat_sql = "select rdname,rdcertify,rdunit,rdaddress,rdcfstate,to_char(rdenddate,'yyyy-mm-dd') as rdenddate "
					+ " from reader where rdCertify='"
					+ rdCertify
					+ "' and rdcfstate=1 and rownum<2";
			String retStr = DbUtil.sqlSELECT(con, repeat_sql);
			if (retStr.indexOf("]]") != -1) {
				retXML += "<ROW i='" + i + "'>" + "<RDID>" + rdid + "</RDID>"
						+ "<RDNAME>" + retStr.split("]]")[0] + "</RDNAME>"
						+ "<RDCERTIFY>" + retStr.split("]]")[1]
						+ "</RDCERTIFY>" + "<RDUNIT>" + retStr.split("]]")[2]
						+ "</RDUNIT>" + "<RDADDRESS>" + retStr.split("]]")[3]
						+ "</RDADDRESS>" + "<RDCFSTATE>"
						+ retStr.split("]]")[4] + "</RDCFSTATE>"
						+ "<RDENDDATE>" + retStr.split("]]")[5]
						+ "</RDENDDATE>" + "</ROW>";
			}
			return retXML;
		} catch (Exception e) {
			System.out
					.println("The method checkRepeat for class XlsOperate Throws Exception:"
							+ e.toString());
			return retXML;
		}
	}

	/**
	 * GET and POST share processRequest, so every action works with either method.
	 */
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);

	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Called by super.init(config) during startup; all setup lives in init(ServletConfig).
	 */
	public void init() throws ServletException {
	}
}
