/*
 * Runs batch operations on holding records from an uploaded text file of barcodes: setting shelf
 * numbers, setting package numbers, moving holdings between libraries in three steps,
 * registration, state change, bulk change, inventory marking and barcode replacement. doPost
 * checks the session user and parses the multipart upload with SmartUpload. It then picks the
 * command from cmdACT with a privilege check for each command, saves the file under /tmp and reads
 * it line by line into barCodeV. Each accepted row is then updated through DbUtil, while per-row
 * MSGROW results collect in msgBuffer and the count_* totals. Every run ends by merging its result
 * XML with lookup-table XML and the user's session XML, then rendering the page through the
 * requested XSL. The transfer steps are separate requests: assetBatchForward returns the saved
 * server path, which assetBatchForward_show and assetBatchForward_do pass back to reread the same
 * file, and the file is deleted after every other command.
 */
package com.selledor.servlets;

import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.utils.BarcodeUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 文献批处理:如馆藏状态批处理
 */
public class BookBatchHandler extends HttpServlet {
	// 定义成员变量
	DbConnectionCache cp;
	/**
	 * Kept so getServletConfig can return it and so SmartUpload.initialize receives this servlet's
	 * config in doPost.
	 */
	private ServletConfig config;

	// 初始化方法
	public final void init(ServletConfig config) throws ServletException {
		// Stores the config first; the pool instance fetched next is shared by every request this
		// servlet handles, and any failure getting it is rethrown as a ServletException, so the
		// container does not put the servlet in service.
		this.config = config;
		try {
			// 获取数据连接池实例
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	// 获取配置方法
	public final ServletConfig getServletConfig() {
		return config;
	}

	/**
	 * Nothing to release here: each request takes its connection from the pool and closes it in
	 * doPost's finally block.
	 */
	public void destroy() {

	}

	// 处理GET方法的请求
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Every GET gets the generic failure page; the batch commands need a multipart POST
		// because their fields and file are read through SmartUpload.
		xmlUtils.errorHTML(response, "操作失败！");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The encoding is set before anything is read, but the command fields themselves come from
		// the SmartUpload request further down, not from request.getParameter.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		Connection con = null;
		// modstr is the output mode passed to DbUtil.doSEL whenever the lookup tables are rendered
		// into the result page.
		String xml_string = "", modstr = "batchXSL";
		String tmp_xml_string = "";
		StringBuffer msgBuffer = new StringBuffer();
		// One entry per accepted line: a String barcode for the general commands, or the String[]
		// of tab-separated columns for shelf-number and package-number files.
		Vector barCodeV = new Vector(); // 用于存放条码数据
		// count_total counts non-blank lines read, count_get the lines that passed the format
		// check into barCodeV, count_right the rows updated and count_error the rows reported as
		// failed; a line rejected for its format adds a message row but raises only count_total.
		int count_total = 0;
		int count_get = 0;
		int count_error = 0;
		int count_right = 0;
		// Stays empty unless a file was saved by this request or named by a transfer step; the
		// finally block deletes whatever file it names.
		String serverPath = "";
		Date now = new Date();
		long startTime = now.getTime();
		// 获取session
		HttpSession session = request.getSession(true);
		// The session attribute op holds the logged-in user; without it nothing else runs and no
		// connection is taken.
		UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			// 转发到用户没有登陆的提示页面
			response.sendRedirect("noLogin.html");
			return;
		}
		// Selects the log table used by every us.log call made during this request.
		us.setLogtab("log_hold");
		String userLibCode = us.getLibcode(); // 登录用户所属的馆
		// 获取登录用户的属性信息
		String usrStr = us.getSessionXML();
		// Starts as an empty string so the finally block can inspect it even when an exception
		// occurs before the command is read.
		String cmdACT = "";

		try {
			// This connection is replaced during row recycling in the loops below; the outer
			// finally closes whichever connection con holds at the end.
			con = cp.getConnection();
			BarcodeUtil barUtil = null;
			try {
				// BarcodeUtil is built once per session from the user's library code and the first
				// request's connection, then cached under BARUTIL and reused by later requests.
				barUtil = (BarcodeUtil) session.getAttribute("BARUTIL");
				if (barUtil == null) {
					barUtil = new BarcodeUtil();
					barUtil.init(con, userLibCode);
					session.setAttribute("BARUTIL", barUtil);
				}
			} catch (Exception tmpe) {
				// Without a BarcodeUtil no translateBookbar call can run, so the request stops
				// here, before the upload is even parsed.
				xmlUtils.errorHTML(response, "取条码结构参数失败!请关闭该窗口然后重新登录!");
				System.out.println(tmpe.toString());
				return;
			}
			SmartUpload mySmartUpload = new SmartUpload();
			Request uplReq = null;
			///////////////上传转换/// 获取上传的文件///////////////////////////////
			mySmartUpload.initialize(config, request, response);
			// upload() parses the whole multipart body; every form field after this point is read
			// from uplReq.
			mySmartUpload.upload();

			uplReq = mySmartUpload.getRequest();
			// If the cmdACT field is absent this is null, and the first cmdACT.equals call below
			// throws into the outer catch, which shows the error page.
			cmdACT = uplReq.getParameter("cmdACT");
			String xsl = uplReq.getParameter("xsl");
			// These defaults remain for commands that do not set them and are echoed into the
			// result XML, where they appear as empty elements.
			String srclibcode = "", libCode = "", localCode = "", cirType = "", countSign = "", owner = "", errorMsg = "", assetState = "", prefix = "";
			String isTranslate = "", isUpdLogBarcode = "", isChgeCurOnly = "";
			// isNotUpState and isAllowRegLoan default to "0"; selectType defaults to "b" for a
			// barcode file, and "p" selects a package-number file.
			String isNotUpState = "0", isAllowRegLoan = "0", selectType = "b";

			// 下面类似于if-else语句，用于进行权限检查
			if (cmdACT.equals("assetBatchForward")) {// 文献调拨
				// Each command needs its own privilege; the three transfer steps share one
				// privilege, and any unknown command ends at the final else with an error page.
				if (!us.hasPriv("BookBatchHandler_assetBatchForward")) {
					xmlUtils.errorHTML(response, "您没有馆际批调拨的权限！");
					return;
				}
				// The first transfer step reads the source library from srclibcode.
				srclibcode = uplReq.getParameter("srclibcode");
				libCode = uplReq.getParameter("libcode");
				localCode = uplReq.getParameter("localcode");
				cirType = uplReq.getParameter("cirtype");
				owner = uplReq.getParameter("owner");
			} else if (cmdACT.equals("assetBatchForward_do")) {// 文献调拨
				if (!us.hasPriv("BookBatchHandler_assetBatchForward")) {
					xmlUtils.errorHTML(response, "您没有馆际批调拨的权限！");
					return;
				}
				srclibcode = uplReq.getParameter("srclibcode");
				libCode = uplReq.getParameter("libcode");
				localCode = uplReq.getParameter("localcode");
				cirType = uplReq.getParameter("cirtype");
				owner = uplReq.getParameter("owner");
			} else if (cmdACT.equals("assetBatchForward_show")) {// 文献调拨
				if (!us.hasPriv("BookBatchHandler_assetBatchForward")) {
					xmlUtils.errorHTML(response, "您没有馆际批调拨的权限！");
					return;
				}
				// The show step reads the source library from tmp_srclibcode rather than
				// srclibcode.
				srclibcode = uplReq.getParameter("tmp_srclibcode");
				libCode = uplReq.getParameter("libcode");
				localCode = uplReq.getParameter("localcode");
				cirType = uplReq.getParameter("cirtype");
				owner = uplReq.getParameter("owner");
			} else if (cmdACT.equals("assetBatchRegister")) {// 文献入藏
				if (!us.hasPriv("BookBatchHandler_assetBatchRegister")) {
					xmlUtils.errorHTML(response, "您没有馆藏批登记的权限！");
					return;
				}
				localCode = uplReq.getParameter("localcode");
				cirType = uplReq.getParameter("cirtype");
				isNotUpState = uplReq.getParameter("isNotUpState");
				// Any non-empty value becomes "1", and null or empty becomes "0". With "1" the
				// registration update leaves the state column alone, and with isAllowRegLoan "1"
				// holdings in state 3 are registered too.
				isNotUpState = ((isNotUpState == null) || (isNotUpState.equals("")))?"0":"1";
				isAllowRegLoan = uplReq.getParameter("isAllowRegLoan");
				isAllowRegLoan = ((isAllowRegLoan == null) || (isAllowRegLoan.equals("")))?"0":"1";
			} else if (cmdACT.equals("assetStateBatchChange")) {// 文献批修改状态
				if (!us.hasPriv("BookBatchHandler_assetStateBatchChange")) {
					xmlUtils.errorHTML(response, "您没有馆藏状态批处理的权限！");
					return;
				}
				assetState = uplReq.getParameter("assetState");
			} else if (cmdACT.equals("assetBatchChange")) {// 文献批变更
				if (!us.hasPriv("BookBatchHandler_assetBatchChange")) {
					xmlUtils.errorHTML(response, "您没有馆藏批变更的权限！");
					return;
				}
				localCode = uplReq.getParameter("localcode");
				cirType = uplReq.getParameter("cirtype");
				// A chgeOrglocal value of "1" changes only curlocal; any other value also
				// overwrites orglocal with the same location.
				isChgeCurOnly = uplReq.getParameter("chgeOrglocal");
			} else if (cmdACT.equals("assetBatchCount")) {// 文献批清点
				if (!us.hasPriv("BookBatchHandler_assetBatchCount")) {
					xmlUtils.errorHTML(response, "您没有馆藏批清点的权限！");
					return;
				}
				countSign = uplReq.getParameter("countsign");
			} else if (cmdACT.equals("assetBatchReplace")) {// 文献条码号替换
				if (!us.hasPriv("BookBatchHandler_assetBatchReplace")) {
					xmlUtils.errorHTML(response, "您没有文献条码号替换的权限！");
					return;
				}
				prefix = uplReq.getParameter("prefix");
				// An isTranslate value other than null or "0" uses the barcode and prefix as
				// typed, while null or "0" sends both through translateBookbar. An isUpdLogBarcode
				// value other than null or "0" also rewrites the old barcode in log_cir, cir_fin
				// and log_hold.
				isTranslate = uplReq.getParameter("isTranslate");
				isUpdLogBarcode = uplReq.getParameter("isUpdLogBarcode");
			} else if (cmdACT.equals("selfnoBatchManage")) {// 馆藏架位号批处理
				if (!us.hasPriv("holdSelfnoBatchManage")) {
					xmlUtils.errorHTML(response, "您没有馆藏架位号批处理的权限！");
					return;
				}
				selectType = uplReq.getParameter("selectType");
				// A missing or empty selectType falls back to barcode mode.
				if (selectType == null || selectType.equals("")) {
					selectType = "b";
				}
			} else if (cmdACT.equals("packagenoBatchManage")) {// 包装号批处理
				if (!us.hasPriv("packagenoBatchManage")) {
					xmlUtils.errorHTML(response, "您没有包装号批处理的权限！");
					return;
				}
			} else {
				// Reached for any cmdACT not matched above, so no file is processed for it.
				xmlUtils.errorHTML(response, "非法操作！");
				return;
			}
			// Force the file to be uploaded to the server.文件上传到服务器
			String msg = "";
			boolean isUploaded = false;
			long nowForFileName = 0;
			String uploadFilePath = ""; // 客户机上的上传文件路径名
			String uploadFileName = ""; // 客户机上的上传文件名
			// 取得客户机上的上传文件路径名
			Date d = new Date();
			// Every file saved by this request uses this one millisecond timestamp as its name, so
			// when several non-missing files arrive each saveAs replaces the previous one and
			// serverPath names the last.
			nowForFileName = d.getTime();
			try {
				// 如下面的if判断正确，则表示文件已经上传成功了
				// 假设是对单个文件进行上传，一次性上传两个以上的文件，将影响该方法的正常使用
				for (int i = 0; i < mySmartUpload.getFiles().getCount(); i++) {
					com.jspsmart.upload.File myFile = mySmartUpload.getFiles().getFile(i);
					// Only parts that actually carry a file are saved; empty file inputs are
					// skipped.
					if (!myFile.isMissing()) {
						uploadFilePath = myFile.getFilePathName();
						uploadFileName = myFile.getFileName();
						// 当前上传时间+后缀，如果系统存在对同功能多用户繁忙时会导致文件名重复
						String tmpFile = nowForFileName + ".txt";
						// 将文件另存到服务器的
						myFile.saveAs(request.getRealPath("/tmp/" + tmpFile), mySmartUpload.SAVE_PHYSICAL);
						// The absolute path under the web application's /tmp directory, resolved
						// the same way as the save target.
						serverPath = request.getRealPath("/tmp/" + tmpFile);
						isUploaded = true;
						msg = "文件上传成功！";
					}
				}
				// 如果isUploaded为false,表示不成功
			} catch (Exception e) {
				// A save failure is only reported in the MSG element; serverPath may then still be
				// empty, so the file check below skips all processing and the page shows zero
				// counts.
				msg = "文件上传失败！原因：" + e.toString();
			}

			String barCodeStr = "";// 从上传的每行数据中截取的条码号
			String fileName = ""; // 上传的包含条码号信息的文件名
			// Open the file and parse data to a new BufferedReader object

			if (cmdACT.equals("assetBatchForward_do") || cmdACT.equals("assetBatchForward_show")) {
				// The second and third transfer steps take the file from the getFileServerPath
				// field instead of the upload. Only its final name component is kept, so the path
				// always resolves inside /tmp, and filePath carries the client path shown in
				// FILEPATH.
				serverPath = request.getRealPath("/tmp/" + new File(uplReq.getParameter("getFileServerPath")).getName());
				uploadFilePath = uplReq.getParameter("filePath");
			}
			//
			String loanTimeStr = "";// 馆藏批处理不需要该信息

			// 下面打开文件并读取文件中的数据
			int msgCode = 100;
			// msgCode numbers the MSGROW entries; the general branch keeps the starting value 100,
			// while the shelf-number and package-number branches reset it to 1.
			File barCodeFile = new File(serverPath);
			// When no file exists at serverPath, all processing is skipped and the generic result
			// page at the end is rendered with zero counts.
			if (barCodeFile.isFile()) {
				if (cmdACT.equals("selfnoBatchManage")) {// 对架位号的批处理
					msgCode = 1;
					// barTotal sums the barcodes found for all package numbers in package mode; in
					// barcode mode it stays 0.
					int barTotal = 0; // 根据包装号找到的条码数
					try {
						fileName = barCodeFile.getName();
						BufferedReader bufFile = new BufferedReader(new FileReader(serverPath));
						// The first line is checked more strictly than the rest: a blank or badly
						// formed first line rejects the whole file with an error page, whereas a
						// later bad line only adds a message row.
						barCodeStr = bufFile.readLine();
						String[] array;
						// get the first line
						if (!selectType.equals("p")) {// 条码号文件
							// length() is tested before trim, so a first line of only spaces
							// passes here, trims to empty and is then rejected by the missing-tab
							// branch.
							if ((barCodeStr != null) && (barCodeStr.length() > 0)) {
								barCodeStr = barCodeStr.trim();
								if (barCodeStr.indexOf("\t") != -1) {// 第一行数据是两列的
									// split drops trailing empty strings, so "B001\t" yields one
									// element and is rejected, while "\tA01" yields two elements
									// with an empty barcode that the per-row checks report later.
									array = barCodeStr.split("\t");
									if (array.length != 2){ // 刚好等于两列
										xmlUtils.errorHTML(response, "您上传的文件无效！第一行根据tab键分隔后，得到不是2个数据。注意文件格式：每一行为：图书条码tab架位号。");
										return;
									} else {
										barCodeV.add(array);
										count_get++;
									}
									count_total++;
								} else {// 第一行数据是一列的
									xmlUtils.errorHTML(response, "您上传的文件无效！第一行根据tab键分隔后，得到不是2个数据。注意文件格式：每一行为：图书条码tab架位号。");
									return;
								}// has tab if
							} else {
								xmlUtils.errorHTML(response, "您上传的文件无效！第一行为空！");
								return;
							}
						} else {// 包装号文件
							if ((barCodeStr != null) && (barCodeStr.length() > 0)) {
								barCodeStr = barCodeStr.trim();
								if (barCodeStr.indexOf("\t") != -1) {// 第一行数据是两列的
									// Same rule for package files: exactly two tab-separated
									// columns, with the package number first and the shelf number
									// second.
									array = barCodeStr.split("\t");
									if (array.length != 2){ // 刚好等于两列
										xmlUtils.errorHTML(response, "您上传的文件无效！第一行根据tab键分隔后，得到不是2个数据。注意文件格式：每一行为：包装号tab架位号。");
										return;
									} else {
										barCodeV.add(array);
										count_get++;
									}
									count_total++;
								} else {// 第一行数据是一列的
									xmlUtils.errorHTML(response, "您上传的文件无效！第一行根据tab键分隔后，得到不是2个数据。注意文件格式：每一行为：包装号tab架位号。");
									return;
								}// has tab if
							} else {
								xmlUtils.errorHTML(response, "您上传的文件无效！第一行为空！");
								return;
							}
						}
						// get data from line 2
						while ((barCodeStr = bufFile.readLine()) != null) {
							if ((barCodeStr != null) && (barCodeStr.trim().length() != 0)) {
								barCodeStr = barCodeStr.trim();
								if (barCodeStr.indexOf("\t") != -1) {// 每一行数据是两列的
									array = barCodeStr.split("\t");
									if (array.length != 2){ // 刚好等于两列
										msgBuffer.append("<MSGROW>");
										// In package mode the raw line goes under PACKAGENO with
										// an empty BARCODE; in barcode mode it goes under BARCODE.
										msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
										if (selectType.equals("p")) {
											msgBuffer.append("<BARCODE></BARCODE>");
											msgBuffer.append("<PACKAGENO>" + barCodeStr + "</PACKAGENO>");
										} else {
											msgBuffer.append("<BARCODE>" + barCodeStr + "</BARCODE>");
										}
										msgBuffer.append("<SHELFNO></SHELFNO>");
										// Example: "B1\tS1\tX" splits into 3 parts and is reported
										// here instead of being processed.
										msgBuffer.append("<MESSAGE>分隔出来的数据为" + array.length + "个 ，无法处理。</MESSAGE>");
										msgBuffer.append("</MSGROW>");
									} else {
										barCodeV.add(array);
										count_get++;
									}
								} else
								// 每一行数据是一列的
								{
									msgBuffer.append("<MSGROW>");
									msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
									if (selectType.equals("p")) {
										msgBuffer.append("<BARCODE></BARCODE>");
										msgBuffer.append("<PACKAGENO>" + barCodeStr + "</PACKAGENO>");
									} else {
										msgBuffer.append("<BARCODE>" + barCodeStr + "</BARCODE>");
									}
									msgBuffer.append("<SHELFNO></SHELFNO>");
									msgBuffer.append("<MESSAGE>没有分隔符tab ，无法处理。</MESSAGE>");
									msgBuffer.append("</MSGROW>");
								}
								count_total++;
							}// null if
						}// while
						if (bufFile != null) {
							bufFile.close();
						}
					} catch (IOException e) {
						// A read error is only printed; processing continues with the rows
						// collected before it.
						System.out.println(e.toString());
					}

					Statement s = null;

					try {
						s = con.createStatement();
						String sql = "";
						// 查询设置本人能处理的条码的状态，进行判断
						String config_selfnolength = "";
						// A row for this user in holdselfnoconfig limits which holdings the user
						// may reshelve, and the limits apply only when exactly one such row
						// exists.
						String sqlConfig = "select count(*) from holdselfnoconfig where userid='" + us.getLoginID() + "'";
						String numConfig = DbUtil.sqlSELECT(con, sqlConfig);
						// "0" means no shelf-number length check.
						config_selfnolength = "0";
						String[] config_stateArray = null;
						String[] config_orglibArray = null;
						String[] config_curlocalArray = null;
						if (numConfig.equals("1")) {
							sqlConfig = "select selfnolength,state,orglib,curlocal from  holdselfnoconfig where userid='" + us.getLoginID() + "'";
							String tmp_str = DbUtil.sqlSELECT(con, sqlConfig);
							// sqlSELECT joins the selected columns with ]], so index 0 is
							// selfnolength and indexes 1 to 3 are the ;-separated lists of allowed
							// states, owning libraries and current locations. A list that is
							// absent leaves its array null, and that attribute is then not
							// restricted.
							String[] config_tmpArray = tmp_str.split("\\]\\]");
							config_selfnolength = config_tmpArray[0];
							if(config_tmpArray.length > 1){
								config_stateArray = (config_tmpArray[1].trim()).split(";");
							}
							if(config_tmpArray.length > 2){
								config_orglibArray = (config_tmpArray[2].trim()).split(";");
							}
							if(config_tmpArray.length > 3){
								config_curlocalArray = (config_tmpArray[3].trim()).split(";");
							}
						}

						//////// 日志准备
						if (barCodeV.size() > 0) {
							for (int i = 0; i < barCodeV.size(); i++) {
								try {
									// From row 100 on, every 50th row (i = 100, 150, 200 …; i = 50
									// fails the i > 50 test) closes the statement and connection
									// and takes a fresh pooled connection. Failures here are
									// ignored, and the rest of the row uses whatever con now
									// holds.
									if (i > 50 && (i % (50) == 0)) {
										try {
											if (s != null) {
												s.close();
											}
											if (con != null) {
												con.close();
											}
											con = cp.getConnection();
											s = con.createStatement();
										} catch (Exception e) {
										}
									}
									// Column 1 is always the shelf number; column 0 is the
									// barcode, or the package number in package mode, which is why
									// barcode and packageno both start from strArr[0].
									String[] strArr = (String[]) barCodeV.get(i);
									String message = "";
									boolean isCanDue = true;// 代表是否能处理
									boolean isHad = false;
									// 所有的字段都要进行非空判断
									String selfno = strArr[1];
									if (selfno == null || selfno.equals("")) {
										// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
										message += "架位号为空！";
										isCanDue = false;
									}
									String barcode = strArr[0];
									String packageno = strArr[0];
									if (selectType.equals("p")) {// 包装号文件
										if (packageno == null || packageno.equals("")) {
											// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
											message += "包装号为空！";
											isCanDue = false;
										}
									} else {// 条码号文件
										// 对条码号进行处理
										barcode = barUtil.translateBookbar(barcode);
										// Only the barcode is translated; a null or empty
										// translation is reported as an empty barcode.
										if (barcode == null || barcode.equals("")) {
											// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
											message += "条码号为空！";
											isCanDue = false;
										}
									}
									// 没有空值的，再判断是否符合配置的长度
									if (isCanDue && !config_selfnolength.equals("0") && (!selfno.equals(""))) {
										// Example: a configured length of 6 accepts "A01-02" and
										// rejects "A01" with a length message.
										int length = Integer.parseInt(config_selfnolength);
										if (selfno.length() != length) {
											message += "架位号【" + selfno + "】长度错误！";
											isCanDue = false;
										}
									}
									// 在下面再判断isCanDue是否假，如果为假 说明条码号异常，记录并显示出来
									if (!isCanDue) {
										// Rows failing these checks are reported without any
										// database lookup, so the row shows only the values taken
										// from the file.
										msgBuffer.append("<MSGROW>");
										msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
										msgBuffer.append("<SHELFNO>" + selfno + "</SHELFNO>");
										if (selectType.equals("p")) {
											msgBuffer.append("<PACKAGENO>" + packageno + "</PACKAGENO>");
										} else {
											msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
										}
										msgBuffer.append("<MESSAGE>" + message + "</MESSAGE>");
										msgBuffer.append("</MSGROW>");
										count_error++;
									} else {// 如果前期没有错误了，那么在这里查看状态
										String tmpStr = "", strReturn = "";
										boolean notFind = true;
										if (selectType.equals("p")) { // 包装号文件
											// Package mode expands the package number into every
											// holding that carries it, then checks and updates
											// each barcode on its own. count_right and count_error
											// therefore grow per barcode, not per file line.
											sql = "select barcode from holding where packageno='" + sqlValue(packageno) + "'";
											String resultStr = DbUtil.sqlSELECT(con, sql);
											if (!resultStr.equals("")) {// 如果找到符合条件的包装号
												// sqlSELECT separates result rows with [[; with a
												// single selected column each row is just a barcode.
												String[] dataArr = resultStr.split("\\[\\["); // 每个条码为一项
												barTotal += dataArr.length;// 获得条码数
												for (int inner = 0; inner < dataArr.length; inner++) {
													isHad = false;
													// The flags, message and reason text are reset for
													// each barcode, so one barcode's failure does not
													// carry over to the next in the same package.
													isCanDue = true;
													message = "";
													tmpStr = "";
													String tmpBarcode = dataArr[inner].trim();
													// ///////////进行查找///////////////
													sql = "select a.barcode,a.shelfno,a.bookrecno,a.orglib,a.curlocal,a.state,"
													        + "a.packageno from holding a where a.barcode='" + sqlValue(tmpBarcode) + "'";
													resultStr = DbUtil.sqlSELECT(con, sql);
													String bookrecno = "", tpackageno = "", tmpSelfno2 = "", title2 = "";
													String orglib2 = "", orglibname2 = "", curlocal2 = "";
													String curlibname2 = "", state2 = "", statename2 = "";
													if (resultStr.equals("")) {
														// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
														message += "条码号【" + tmpBarcode + "】没有找到！";
														isCanDue = false;
													} else {
														/*
														 * <br/>0条码号 1架位号 2书目记录号 3所属馆 4所在馆藏地 5藏书状态 6包装号
														 */
														String[] strArr2 = resultStr.split("\\]\\]");
														// Indexes 1 and 2 are read directly; the later
														// columns are guarded because split drops trailing
														// empty values, such as an empty package number.
														tmpSelfno2 = strArr2[1].trim();
														bookrecno = strArr2[2].trim();
														// Display names are looked up separately; when a
														// name lookup returns empty, the messages below fall
														// back to the raw code.
														title2 = DbUtil.sqlSELECT(con, "select title from biblios where bookrecno=" + bookrecno);
														if (strArr2.length > 3) {
															orglib2 = strArr2[3].trim();
														}
														orglibname2 = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + orglib2 + "'");
														if (strArr2.length > 4) {
															curlocal2 = strArr2[4].trim();
														}
														curlibname2 = DbUtil.sqlSELECT(con, "select name from p_local where localcode='" + curlocal2 + "'");
														if (strArr2.length > 5) {
															state2 = strArr2[5].trim();
														}
														statename2 = DbUtil.sqlSELECT(con, "select statename from p_holdstate where statetype=" + state2);
														if (strArr2.length > 6) {
															tpackageno = strArr2[6].trim();
														}
														// 没在状态中找到,不可以处理
														notFind = true;
														// The three checks run in the order state, owning
														// library, current location, and each runs only
														// while isCanDue is still true, so only the first
														// mismatch is named. Example: with allowed states
														// "2;5" and a holding in state 3, the owning library
														// and location are never checked.
														if (config_stateArray != null && isCanDue) {
															for (int innner = 0; innner < config_stateArray.length; innner++) {
																if (state2.equals(config_stateArray[innner])) {
																	// 出现在其中的话说明不为空
																	notFind = false;
																	break;
																}
															}
															if (notFind) {
																// 找到不匹配的，更改标志
																isCanDue = false;
																String tstatename = statename2;
																if (tstatename.equals("")) {
																	tstatename = state2;
																}
																tmpStr = "馆藏状态为【" + tstatename + "】，";
															}
														}
														// 没在所属馆中找到,不可以处理
														notFind = true;
														if (config_orglibArray != null && isCanDue) {
															for (int innner = 0; innner < config_orglibArray.length; innner++) {
																if (orglib2.equals(config_orglibArray[innner])) {
																	// 出现在其中的话说明不为空
																	notFind = false;
																	break;
																}
															}
															if (notFind) {
																// 找到不匹配的，更改标志
																isCanDue = false;
																String tstatename = orglibname2;
																if (tstatename.equals("")) {
																	tstatename = orglib2;
																}
																tmpStr += "所属馆为【" + tstatename + "】，";
															}
														}
														// 没在所在馆藏地中找到,不可以处理
														notFind = true;
														if (config_curlocalArray != null && isCanDue) {
															for (int innner = 0; innner < config_curlocalArray.length; innner++) {
																if (curlocal2.equals(config_curlocalArray[innner])) {
																	// 出现在其中的话说明不为空
																	notFind = false;
																	break;
																}
															}
															if (notFind) {
																// 找到不匹配的，更改标志
																isCanDue = false;
																String tstatename = curlibname2;
																if (tstatename.equals("")) {
																	tstatename = curlocal2;
																}
																tmpStr += "所在馆藏地为【" + tstatename + "】，";
															}
														}
														if (isCanDue) {
															// The update runs only after every configured check
															// passes; sqlDML must return exactly "1" for the row
															// to count as a success.
															sql = "update holding set shelfno='" + sqlValue(selfno) + "' where barcode='" + sqlValue(tmpBarcode) + "'";
															strReturn = DbUtil.sqlDML(con, sql);
															if (strReturn.equals("1")) {
																message += "条码号【" + tmpBarcode + "】处理成功！";
																count_right++;
																// ////////////记日志//////////////
																us.log(con, "20115", "", "", tmpBarcode, selfno);// 馆藏批架位号
																isHad = true;
															} else {
																message += "条码号【" + tmpBarcode + "】处理失败！";
															}
														} else {
															message += "条码号【" + tmpBarcode + "】" + tmpStr + "您不能处理！";
														}
													}
													// Only unsuccessful barcodes get a detailed row;
													// successes show only in RIGHTNUM.
													if (!isHad) {//***************
														msgBuffer.append("<MSGROW>");
														msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
														msgBuffer.append("<BARCODE>" + tmpBarcode + "</BARCODE>");
														msgBuffer.append("<SHELFNO>" + selfno + "</SHELFNO>");
														msgBuffer.append("<OLDSHELFNO>" + tmpSelfno2 + "</OLDSHELFNO>");
														// & is replaced before <, so the &lt; inserted by
														// the second replacement is not escaped again.
														msgBuffer.append("<TITLE>" + (title2.replaceAll("&", "&amp;")).replaceAll("<", "&lt;") + "</TITLE>");
														msgBuffer.append("<ORGLIB>" + orglib2 + "</ORGLIB>");
														msgBuffer.append("<ORGLIBNAME>" + orglibname2 + "</ORGLIBNAME>");
														msgBuffer.append("<CURLOCAL>" + curlocal2 + "</CURLOCAL>");
														msgBuffer.append("<CURLOCALNAME>" + curlibname2 + "</CURLOCALNAME>");
														msgBuffer.append("<STATE>" + state2 + "</STATE>");
														msgBuffer.append("<STATENAME>" + statename2 + "</STATENAME>");
														msgBuffer.append("<PACKAGENO>" + tpackageno + "</PACKAGENO>");
														msgBuffer.append("<MESSAGE>" + message + "</MESSAGE>");
														msgBuffer.append("</MSGROW>");
														count_error++;
													}
												}// for
											} else {// 如果包装号没有在馆内找到
												// A package number with no holdings gives one error
												// row and leaves barTotal unchanged.
												message += "包装号【" + packageno + "】没有找到条码号！";
												msgBuffer.append("<MSGROW>");
												msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
												msgBuffer.append("<SHELFNO>" + selfno + "</SHELFNO>");
												msgBuffer.append("<PACKAGENO>" + packageno + "</PACKAGENO>");
												msgBuffer.append("<MESSAGE>" + message + "</MESSAGE>");
												msgBuffer.append("</MSGROW>");
												count_error++;
											}
										} else {// 条码号文件
											// 进行查找
											sql = "select a.barcode,a.shelfno,a.bookrecno,a.orglib,a.curlocal,a.state,"
											        + "a.packageno from holding a where a.barcode='" + sqlValue(barcode) + "'";
											// Barcode mode repeats the same lookup, configured
											// checks and update for the single translated barcode
											// of the line.
											String resultStr = DbUtil.sqlSELECT(con, sql);
											String bookrecno = "";
											String tPackageno = "";
											String tmpSelfno3 = "", title3 = "", orglib3 = "", orglibname3 = "", curlocal3 = "", curlibname3 = "", state3 = "", statename3 = "";
											if (resultStr.equals("")) {
												// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
												message += "条码号【" + barcode + "】没有找到！";
												isCanDue = false;
											} else {
												String[] strArr3 = resultStr.split("\\]\\]");
												tmpSelfno3 = strArr3[1].trim();
												bookrecno = strArr3[2].trim();
												title3 = DbUtil.sqlSELECT(con, "select title from biblios where bookrecno=" + bookrecno);
												if (strArr3.length > 3) {
													orglib3 = strArr3[3].trim();
												}
												orglibname3 = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + orglib3 + "'");
												if (strArr3.length > 4) {
													curlocal3 = strArr3[4].trim();
												}
												curlibname3 = DbUtil.sqlSELECT(con, "select name from p_local where localcode='" + curlocal3 + "'");
												if (strArr3.length > 5) {
													state3 = strArr3[5].trim();
												}
												statename3 = DbUtil.sqlSELECT(con, "select statename from p_holdstate where statetype=" + state3);
												if (strArr3.length > 6) {
													tPackageno = strArr3[6].trim();
												}
												// 没在状态中找到,不可以处理
												notFind = true;
												if (config_stateArray != null && isCanDue) {
													for (int innner = 0; innner < config_stateArray.length; innner++) {
														if (state3.equals(config_stateArray[innner])) {
															// 出现在其中的话说明不为空
															notFind = false;
															break;
														}
													}
													if (notFind) {
														// 找到不匹配的，更改标志
														isCanDue = false;
														String tstatename = statename3;
														if (tstatename.equals("")) {
															tstatename = state3;
														}
														tmpStr = "馆藏状态为【" + tstatename + "】，";
													}
												}
												// 没在所属馆中找到,不可以处理
												notFind = true;
												if (config_orglibArray != null && isCanDue) {
													for (int innner = 0; innner < config_orglibArray.length; innner++) {
														if (orglib3.equals(config_orglibArray[innner])) {
															// 出现在其中的话说明不为空
															notFind = false;
															break;
														}
													}
													if (notFind) {
														// 找到不匹配的，更改标志
														isCanDue = false;
														String tstatename = orglibname3;
														if (tstatename.equals("")) {
															tstatename = orglib3;
														}
														tmpStr += "所属馆为【" + tstatename + "】，";
													}
												}
												// 没在所在馆藏地中找到,不可以处理
												notFind = true;
												if (config_curlocalArray != null && isCanDue) {
													for (int innner = 0; innner < config_curlocalArray.length; innner++) {
														if (curlocal3.equals(config_curlocalArray[innner])) {
															// 出现在其中的话说明不为空
															notFind = false;
															break;
														}
													}
													if (notFind) {
														// 找到不匹配的，更改标志
														isCanDue = false;
														String tstatename = curlibname3;
														if (tstatename.equals("")) {
															tstatename = curlocal3;
														}
														tmpStr += "所在馆藏地为【" + tstatename + "】，";
													}
												}
												if (isCanDue) {
													// As in package mode, the update runs only when
													// every configured check passed, and success needs
													// sqlDML to return "1".
													sql = "update holding set shelfno='" + sqlValue(selfno) + "' where barcode='" + sqlValue(barcode) + "'";
													strReturn = DbUtil.sqlDML(con, sql);
													if (strReturn.equals("1")) {
														message += "条码号【" + barcode + "】处理成功！";
														count_right++;
														// ////////////记日志//////////////
														us.log(con, "20115", "", "", barcode, selfno);// 馆藏批架位号
														isHad = true;
													} else {
														message += "条码号【" + barcode + "】处理失败！";
													}
												} else {
													message += "条码号【" + barcode + "】" + tmpStr + "您不能处理！";
												}
											}
											if (!isHad) {//***************
												msgBuffer.append("<MSGROW>");
												msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
												msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
												msgBuffer.append("<SHELFNO>" + selfno + "</SHELFNO>");
												msgBuffer.append("<OLDSHELFNO>" + tmpSelfno3 + "</OLDSHELFNO>");
												msgBuffer.append("<TITLE>" + (title3.replaceAll("&", "&amp;")).replaceAll("<", "&lt;") + "</TITLE>");
												msgBuffer.append("<ORGLIB>" + orglib3 + "</ORGLIB>");
												msgBuffer.append("<ORGLIBNAME>" + orglibname3 + "</ORGLIBNAME>");
												msgBuffer.append("<CURLOCAL>" + curlocal3 + "</CURLOCAL>");
												msgBuffer.append("<CURLOCALNAME>" + curlibname3 + "</CURLOCALNAME>");
												msgBuffer.append("<STATE>" + state3 + "</STATE>");
												msgBuffer.append("<STATENAME>" + statename3 + "</STATENAME>");
												msgBuffer.append("<PACKAGENO>" + tPackageno + "</PACKAGENO>");
												msgBuffer.append("<MESSAGE>" + message + "</MESSAGE>");
												msgBuffer.append("</MSGROW>");
												count_error++;
											}
										}// p else
									}
								} catch (Exception e) {
									// An unexpected exception for a row counts one error and moves
									// on to the next row without adding a message row.
									count_error++;
								}
							}
						}
						// 单独记日志
						if (count_right > 0) {
							// The summary log entry is written only when at least one row
							// succeeded, and it records the success, error and accepted-line
							// counts.
							us.log(con, "20116", count_right, count_error + "", count_get + "", "");// 馆藏批架位号
						}
						/////////////////// 日志完毕 //////////////////////////
						// 生成XML
						StringBuffer xmlBuffer = new StringBuffer();
						xmlBuffer.append("<HANDLERINFO>\n");
						xmlBuffer.append("<SHOWMSG>TRUE</SHOWMSG>\n");
						// The client path is encoded as GBK bytes, and those bytes are decoded as
						// UTF-8 before output.
						xmlBuffer.append("<FILEPATH>" + (new String(uploadFilePath.getBytes("GBK"), "UTF-8")) + "</FILEPATH>\n");
						xmlBuffer.append("<MESSAGE>" + msgBuffer.toString() + "</MESSAGE>\n");
						xmlBuffer.append("<TOTALNUM>" + count_total + "</TOTALNUM>\n");
						xmlBuffer.append("<GETNUM>" + count_get + "</GETNUM>\n");
						xmlBuffer.append("<RIGHTNUM>" + count_right + "</RIGHTNUM>\n");
						xmlBuffer.append("<ERRORNUM>" + count_error + "</ERRORNUM>\n");
						xmlBuffer.append("<BARTOTAL>" + barTotal + "</BARTOTAL>\n");
						xmlBuffer.append("<SELECTTYPE>" + selectType + "</SELECTTYPE>\n");
						xmlBuffer.append("</HANDLERINFO>");
						// 生成XML
						sql = "select * from p_local ]] select * from p_libcode ]] select statetype,statename from p_holdstate";
						// doSEL runs each ]]-separated query and returns their XML; the handler
						// info and user XML are merged into it before the page is written.
						xml_string = DbUtil.doSEL(con, sql, modstr, xsl);
						xml_string = xmlUtils.xmlMerg(xml_string, xmlBuffer.toString());
						xml_string = xmlUtils.xmlMerg(xml_string, usrStr);
						xmlUtils.showXMLPage(response, xml_string);
					} catch (SQLException sqle) {
						// Only SQLException is caught here; the finally closes the statement and
						// the current connection in every case.
						System.out.println("馆藏架位号批处理出现异常：" + sqle.toString());
					} finally {
						if (s != null) {
							s.close();
						}
						if (con != null) {
							con.close();
						}
					}
					// Returning here keeps the generic result page at the end from being rendered
					// for this command.
					return;
				} else if (cmdACT.equals("packagenoBatchManage")) {// 包装号批处理
					// Package-number files have three tab-separated columns; the error text names
					// them time, package number and barcode, and only columns 1 and 2 are used.
					msgCode = 1;
					int packagenoCount = 0;
					try {
						fileName = barCodeFile.getName();
						BufferedReader bufFile = new BufferedReader(new FileReader(serverPath));
						barCodeStr = bufFile.readLine();
						String[] array;
						// get the first line
						if ((barCodeStr != null) && (barCodeStr.length() > 0)) {
							barCodeStr = barCodeStr.trim();
							if (barCodeStr.indexOf("\t") != -1) {// 第一行数据是三列的
								array = barCodeStr.split("\t");
								if (array.length != 3){ // 刚好等于三列
									xmlUtils.errorHTML(response, "您上传的文件无效！第一行根据tab键分隔后，得到不是3个数据。注意文件格式：每一行为：时间tab包装号tab条码号。");
									return;
								} else {// 是三列
									// 如果是同条码
									if (array[1].equals(array[2])) {
										// A line whose package number equals its barcode is
										// counted in packagenoCount and skipped. Example:
										// "t\tP1\tP1" raises packagenoCount and count_total but
										// not count_get.
										packagenoCount++;
									} else {
										barCodeV.add(array);
										count_get++;
									}
								}
								count_total++;
							} else {// 第一行数据是一列的
								xmlUtils.errorHTML(response, "您上传的文件无效！第一行根据tab键分隔后，得到不是3个数据。注意文件格式：每一行为：时间tab包装号tab条码号。");
								return;
							}// has tab if
						} else {
							xmlUtils.errorHTML(response, "您上传的文件无效！第一行为空！");
							return;
						}

						// get data from line 2
						while ((barCodeStr = bufFile.readLine()) != null) {
							if ((barCodeStr != null) && (barCodeStr.trim().length() != 0)) {
								barCodeStr = barCodeStr.trim();
								if (barCodeStr.indexOf("\t") != -1) {// 每一行数据是三列的
									array = barCodeStr.split("\t");
									if (array.length != 3){ // 刚好等于三列
										msgBuffer.append("<MSGROW>");
										msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
										msgBuffer.append("<BARCODE>" + barCodeStr + "</BARCODE>");
										msgBuffer.append("<PACKAGENO></PACKAGENO>");
										msgBuffer.append("<MESSAGE>分隔出来的数据为" + array.length + "个 ，无法处理。</MESSAGE>");
										msgBuffer.append("</MSGROW>");
									} else {// 是三列
										// 如果是同条码
										if (array[1].equals(array[2])) {
											packagenoCount++;
										} else {
											barCodeV.add(array);
											count_get++;
										}
									}
								} else
								// 每一行数据是一列的
								{
									msgBuffer.append("<MSGROW>");
									msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
									msgBuffer.append("<BARCODE>" + barCodeStr + "</BARCODE>");
									msgBuffer.append("<PACKAGENO></PACKAGENO>");
									msgBuffer.append("<MESSAGE>没有分隔符tab ，无法处理。</MESSAGE>");
									msgBuffer.append("</MSGROW>");
								}
								count_total++;
							}// null if
						}// while
						if (bufFile != null) {
							bufFile.close();
						}
					} catch (IOException e) {
						System.out.println(e.toString());
					}
					Statement s = null;
					try {
						s = con.createStatement();
						String retStr = "";
						String sql = "";
						//////// 日志准备
						if (barCodeV.size() > 0) {
							for (int i = 0; i < barCodeV.size(); i++) {
								try {
									// Same recycling as in the shelf-number branch: a fresh
									// connection at rows 100, 150, 200 and so on.
									if (i > 50 && (i % (50) == 0)) {
										try {
											if (s != null) {
												s.close();
											}
											if (con != null) {
												con.close();
											}
											con = cp.getConnection();
											s = con.createStatement();
										} catch (Exception e) {
										}
									}
									String[] strArr = (String[]) barCodeV.get(i);
									String retSql = "";
									String repbarcode = "";
									// Column 1 is the package number and column 2 the barcode; the
									// barcode is translated before its empty check.
									String barcode = strArr[2];
									// 对条码号进行处理
									barcode = barUtil.translateBookbar(barcode);
									String packageno = strArr[1];
									String message = "";
									boolean isCanDue = true;// 代表是否能处理
									boolean isHad = false;
									// 所有的字段都要进行非空判断
									if (packageno == null || packageno.equals("")) {
										// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
										message += "包装号为空！";
										isCanDue = false;
									}
									if (barcode == null || barcode.equals("")) {
										// 在下面再判断isCanDue是否假，如果为假 说明条码号有问题，记录并显示出来
										message += "条码号为空！";
										isCanDue = false;
									}
									String tmpPackageno = "", title = "", orglib = "", orglibname = "", orglocal = "";
									String orglocalname = "", curlib = "", curlibname = "", curlocal = "";
									String curlocalname = "", state = "", statename = "";
									if (isCanDue) {
										// 进行查找
										sql = "select a.barcode,a.packageno,b.title,a.orglib,a.orglocal,a.curlib,a.curlocal,a.state from holding a,biblios b where a.barcode='" + sqlValue(barcode) + "' and a.bookrecno=b.bookrecno";
										// The lookup joins biblios, so a holding without a
										// matching bibliographic record is reported as not found
										// and left unchanged.
										String resultStr = DbUtil.sqlSELECT(con, sql);
										// 找到就继续，找不到就显示错误
										if (resultStr.equals("")) {
											message += "条码号【" + barcode + "】没有找到！";
											isCanDue = false;
										} else {
											// 进行更新操作
											retSql = "update holding set packageno='" + sqlValue(packageno) + "' where barcode='" + sqlValue(barcode) + "'";
											// A successful update writes a per-barcode log entry
											// and adds no message row.
											retStr = DbUtil.sqlDML(con, retSql);
											if (retStr.equals("1")) {
												message += "条码号【" + barcode + "】处理成功！";
												count_right++;
												// ////////////记日志//////////////
												us.log(con, "20121", "", "", barcode, packageno);// 馆藏批包装号
												isHad = true;
											} else {
												// Details are parsed only when the update fails; for
												// rows not found or with empty fields the display
												// values stay empty. Columns follow the select
												// order: 1 package number, 2 title, 3 orglib, 4
												// orglocal, 5 curlib, 6 curlocal, 7 state.
												String[] strArr2 = resultStr.split("]]");
												tmpPackageno = strArr2[1].trim();
												title = strArr2[2].trim();
												if (strArr2.length > 3) {
													orglib = strArr2[3].trim();
												}
												orglibname = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + orglib + "'");
												if (strArr2.length > 4) {
													orglocal = strArr2[4].trim();
												}
												orglocalname = DbUtil.sqlSELECT(con, "select name from p_local where localcode='" + orglocal + "'");
												if (strArr2.length > 5) {
													curlib = strArr2[5].trim();
												}
												curlibname = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + curlib + "'");
												if (strArr2.length > 6) {
													curlocal = strArr2[6].trim();
												}
												curlocalname = DbUtil.sqlSELECT(con, "select name from p_local where localcode='" + curlocal + "'");
												if (strArr2.length > 7) {
													state = strArr2[7].trim();
												}
												statename = DbUtil.sqlSELECT(con, "select statename from p_holdstate where statetype=" + state);
												message += "条码号【" + barcode + "】处理失败！";
											}
										}
									}
									if (!isHad) {//***************
										msgBuffer.append("<MSGROW>");
										msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
										msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
										msgBuffer.append("<PACKAGENO>" + packageno + "</PACKAGENO>");
										msgBuffer.append("<OLDPACKAGENO>" + tmpPackageno + "</OLDPACKAGENO>");
										msgBuffer.append("<TITLE>" + (title.replaceAll("&", "&amp;")).replaceAll("<", "&lt;") + "</TITLE>");
										msgBuffer.append("<ORGLIB>" + orglib + "</ORGLIB>");
										msgBuffer.append("<ORGLIBNAME>" + orglibname + "</ORGLIBNAME>");
										msgBuffer.append("<ORGLOCAL>" + orglocal + "</ORGLOCAL>");
										msgBuffer.append("<ORGLOCALNAME>" + orglocalname + "</ORGLOCALNAME>");
										msgBuffer.append("<CURLIB>" + curlib + "</CURLIB>");
										msgBuffer.append("<CURLIBNAME>" + curlibname + "</CURLIBNAME>");
										msgBuffer.append("<CURLOCAL>" + curlocal + "</CURLOCAL>");
										msgBuffer.append("<CURLOCALNAME>" + curlocalname + "</CURLOCALNAME>");
										msgBuffer.append("<STATE>" + state + "</STATE>");
										msgBuffer.append("<STATENAME>" + statename + "</STATENAME>");
										msgBuffer.append("<MESSAGE>" + message + "</MESSAGE>");
										msgBuffer.append("</MSGROW>");
										count_error++;
									}
								} catch (Exception e) {
									// As above, an unexpected exception counts one error for the
									// row with no message row.
									count_error++;
								}
							}
						}
						// 单独记日志
						if (count_right > 0) {
							us.log(con, "20122", count_right, count_error + "", count_get + "", "");// 馆藏批包装号
						}
						/////////////////// 日志完毕 //////////////////////////
						// 生成XML
						StringBuffer xmlBuffer = new StringBuffer();
						xmlBuffer.append("<HANDLERINFO>\n");
						xmlBuffer.append("<SHOWMSG>TRUE</SHOWMSG>\n");
						xmlBuffer.append("<FILEPATH>" + (new String(uploadFilePath.getBytes("GBK"), "UTF-8")) + "</FILEPATH>\n");
						xmlBuffer.append("<MESSAGE>" + msgBuffer.toString() + "</MESSAGE>\n");
						xmlBuffer.append("<TOTALNUM>" + count_total + "</TOTALNUM>\n");
						// PACKAGENONUM reports the lines skipped because their package number
						// equalled their barcode.
						xmlBuffer.append("<PACKAGENONUM>" + packagenoCount + "</PACKAGENONUM>\n");
						xmlBuffer.append("<GETNUM>" + count_get + "</GETNUM>\n");
						xmlBuffer.append("<RIGHTNUM>" + count_right + "</RIGHTNUM>\n");
						xmlBuffer.append("<ERRORNUM>" + count_error + "</ERRORNUM>\n");
						xmlBuffer.append("</HANDLERINFO>");
						// 生成XML
						sql = "select * from p_local ]] select * from p_libcode ]] select statetype,statename from p_holdstate";
						xml_string = DbUtil.doSEL(con, sql, modstr, xsl);
						xml_string = xmlUtils.xmlMerg(xml_string, xmlBuffer.toString());
						xml_string = xmlUtils.xmlMerg(xml_string, usrStr);
						xmlUtils.showXMLPage(response, xml_string);
					} catch (SQLException sqle) {
						System.out.println("包装号批处理出现异常：" + sqle.toString());
					} finally {
						if (s != null) {
							s.close();
						}
						if (con != null) {
							con.close();
						}
					}
					return;
				} else {// 架位号批处理以外的馆藏批处理
					try {
						fileName = barCodeFile.getName();
						BufferedReader bufFile = new BufferedReader(new FileReader(serverPath));
						barCodeStr = bufFile.readLine();
						// After trim, a space cannot be at index 0, so the test below rejects any
						// first line that contains a space; tabs are not checked. An empty first
						// line passes both tests and is not counted.
						if ((barCodeStr != null) && (barCodeStr.length() > 0)) {
							barCodeStr = barCodeStr.trim();
							if (barCodeStr.indexOf(" ") > 0) {
								xmlUtils.errorHTML(response, "您上传的文件无效！第一行条码中间有空格。注意文件格式：每个条码为一行。");
								return;
							} else {
								barCodeV.add(barCodeStr);
								count_get++;
							}
							count_total++;
						} else if (barCodeStr.length() > 0) {
							xmlUtils.errorHTML(response, "您上传的文件无效！");
							return;
						}
						// Later lines with an inner space are reported and skipped, since one
						// barcode per line is expected.
						while ((barCodeStr = bufFile.readLine()) != null) {
							if ((barCodeStr != null) && (barCodeStr.trim().length() != 0)) {
								barCodeStr = barCodeStr.trim();
								if (barCodeStr.indexOf(" ") == -1) {
									barCodeV.add(barCodeStr);
									count_get++;
								} else {
									msgBuffer.append("<MSGROW>");
									msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
									msgBuffer.append("<BARCODE>" + barCodeStr + "</BARCODE>");
									msgBuffer.append("<MESSAGE>条码为 " + barCodeStr + " 中间有空格，此条码为无效条码。</MESSAGE>");
									msgBuffer.append("</MSGROW>");
								}
								count_total++;
							}// null if
						}// while
						//
						if (bufFile != null) {
							bufFile.close();
						}
					} catch (IOException e) {
						System.out.println(e.toString());
					}
					String rssql = "";
					String holdrecno = "";
					String holdbookrecno = "";
					String oldOrgLib = "";
					String oldOrgLocal = "";
					String oldCurLib = "";
					String oldCurLocal = "";

					Statement s = null;
					ResultSet result = null;
					if (cmdACT.equals("assetBatchForward_do")) { //
						// _do takes the source library from tmp_srclibcode, the same field the
						// show step reads, replacing the value read during the privilege check.
						srclibcode = uplReq.getParameter("tmp_srclibcode");
						libCode = uplReq.getParameter("libcode");
						localCode = uplReq.getParameter("localcode");
						cirType = uplReq.getParameter("cirtype");
						owner = uplReq.getParameter("owner");
					}

					// Tallies barcodes per owning library in up to 100 slots: column 0 holds the
					// library code and column 1 the count as a string, filled in first-seen order
					// by addOneToArr.
					String[][] storeHomeArr = new String[100][2]; // 二维数组，第一列存放所属馆list 第二列存放书目册数
					// Collects the show step's matching barcodes as <b> elements.
					StringBuffer localLibBarList = new StringBuffer(); //
					String tmp_sql = "";
					try {
						// Only the transfer step's direct query uses this statement; the other
						// lookups and updates go through DbUtil with con.
						s = con.createStatement();
						if (barCodeV.size() > 0) {
							for (int i = 0; i < barCodeV.size(); i++) {
								try {
									// 每50条重新获得连接
									if (i > 50 && (i % (50) == 0)) {
										// Same recycling as above: a fresh connection at rows 100,
										// 150, 200 and so on.
										try {
											if (s != null) {
												s.close();
											}
											if (con != null) {
												con.close();
											}
											con = cp.getConnection();
											s = con.createStatement();
										} catch (Exception e) {
										}
									}
									// Each command below either builds retSql for the shared
									// update step after the chain, or handles the row itself and
									// continues to the next barcode.
									String barcode = (String) barCodeV.get(i);
									String retSql = "", ret = "";
									String repbarcode = "";
									String oldState = "";
									String oldcurlocal = "";
									String oldcirtype = "";
									if (cmdACT.equals("assetBatchForward")) { //
										// 计算所属馆
										tmp_sql = "select orglib from holding where barcode='" + sqlValue(barcode) + "'";
										// The first transfer step only tallies owning libraries
										// for the preview; it updates nothing and leaves
										// count_right at 0. An empty result or "-1" is not
										// tallied.
										tmp_sql = DbUtil.sqlSELECT(con, tmp_sql);
										if (tmp_sql != null && !tmp_sql.equals("") && !tmp_sql.equals("-1")) { // 判断所属馆字段是否正常
											storeHomeArr = addOneToArr(storeHomeArr, tmp_sql);
										}
										continue;
									} else if (cmdACT.equals("assetBatchForward_do")) { //
										// 取书目信息
										try {
											// The holding's current values are read first so the
											// log entry can record what changed.
											rssql = "select recno,bookrecno,orglib,orglocal,curlib,curlocal from holding where barcode='" + sqlValue(barcode) + "'";
											result = s.executeQuery(rssql);
											if (result.next()) {
												holdrecno = result.getInt("recno") + ""; // 馆藏记录号
												holdbookrecno = result.getString("bookrecno") + ""; // 文献记录号
												oldOrgLib = result.getString("orglib"); // 旧所属馆
												oldOrgLocal = result.getString("orglocal"); // 旧所属馆藏地
												oldCurLib = result.getString("curlib"); // 旧所在馆
												oldCurLocal = result.getString("curlocal"); // 旧所在馆藏地
												// With a source library set, holdings owned by any
												// other library are skipped without an update,
												// message or count.
												if (!srclibcode.equals("") && !oldOrgLib.equals(srclibcode)) { // 如果不是原始馆则跳过
													continue;
												}
											}
											errorMsg = "文献调拔失败！";
											retSql = "update holding set curlib='" + sqlValue(libCode) + "'";// 目标所在馆
											if (isNotNull(localCode)) { // 设置所在馆藏地
												retSql += ",curlocal='" + sqlValue(localCode) + "'";
											}
											if (isNotNull(cirType)) { // 设置流通类型
												retSql += ",cirtype='" + sqlValue(cirType) + "'";
											}
											// Holdings in state 3 do not match this condition, so
											// the update affects 0 rows and the barcode is
											// reported through the "0" result below.
											retSql += " where barcode='" + sqlValue(barcode) + "' and state != 3"; // 必须未外借处理
											// An owner value of "1" rebuilds the statement so that
											// the owning library and location move together with
											// the current ones.
											if (owner != null && owner.equals("1")) { // 同时变所属馆
												retSql = "update holding set curlib='" + sqlValue(libCode) + "',orglib='" + sqlValue(libCode) + "'";
												if (isNotNull(localCode)) { // 设置所在馆藏地
													retSql += ",curlocal='" + sqlValue(localCode) + "',orglocal='" + sqlValue(localCode) + "'";
												}
												if (isNotNull(cirType)) { // 设置流通类型
													retSql += ",cirtype='" + sqlValue(cirType) + "'";
												}
												retSql += " where barcode='" + sqlValue(barcode) + "' and state != 3"; // 必须未外借处理
											}
											// The log entry is written before the update runs in
											// the shared step below, so it is recorded whether or
											// not that update changes a row.
											us.log(con, "20105", holdbookrecno, barcode, oldCurLib + "to" + libCode + (owner == null ? ":0" : (":" + owner)),
											        oldCurLocal + "to" + localCode);
										} catch (Exception e) {
										} finally {
											try {
												// result may be null or the previous row's result
												// set here; any failure to close it is ignored.
												result.close();
											} catch (Exception e) {
											}
										}
									} else if (cmdACT.equals("assetBatchForward_show")) { //
										// 找出相应馆的条码来
										// 计算所属馆
										tmp_sql = "select orglib from holding where barcode='" + sqlValue(barcode) + "'";
										tmp_sql = DbUtil.sqlSELECT(con, tmp_sql);
										if (tmp_sql != null && !tmp_sql.equals("") && !tmp_sql.equals("-1")) { // 判断所属馆字段是否正常
											// The show step lists only barcodes whose owning
											// library equals the non-empty source library, and
											// updates nothing.
											if (!srclibcode.equals("") && tmp_sql.equals(srclibcode)) {// 条件相符
												localLibBarList.append("<b>" + barcode + "</b>");
											}
										}
										continue;
									} else if (cmdACT.equals("assetBatchRegister")) { //
										errorMsg = "文献入藏失败！";
										// Unless isAllowRegLoan is "1", a holding in state 3 is
										// rejected here with its own message row and error count.
										if (isAllowRegLoan.equals("0")) {
											String statetmp = DbUtil.sqlSELECT(con, "select state from holding where barcode='" + sqlValue(barcode) + "'");
											if (statetmp.equals("3")) {
												errorMsg = "馆藏状态为外借，不能入藏！";
												msgBuffer.append("<MSGROW>");
												msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
												msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
												msgBuffer.append("<MESSAGE>条码为 " + barcode + " 的文献" + errorMsg + "</MESSAGE>");
												msgBuffer.append("</MSGROW>");
												count_error++;
												continue;
											}
										}
										// libCode is replaced by the user's own library for the
										// comparison below, and that value also appears as LIBCODE
										// in the result page.
										libCode = us.getLibcode();
										// 批量入藏指定在库状态
										String orglibSql = "select orglib from holding where barcode='" + sqlValue(barcode) + "'";
										String orglib = DbUtil.sqlSELECT(con, orglibSql);
										// state=2 is set unless isNotUpState is "1"; a location
										// code also sets curlib to the library that p_local gives
										// for that location.
										if ((isNotUpState == null) || (isNotUpState.equals("0"))) { // 修改
											retSql = "update holding set regdate=sysdate,state=2";
										} else { // 不修改
											retSql = "update holding set regdate=sysdate";
										}
										if (isNotNull(localCode)) {
											retSql += ", curlocal='" + sqlValue(localCode) + "',orglocal='" + sqlValue(localCode) + "',curlib = (select libcode from p_local where localcode ='" + sqlValue(localCode) + "')";
										}
										if (isNotNull(cirType)) {
											retSql += ",cirtype='" + sqlValue(cirType) + "'";
										}
										retSql += " where barcode='" + sqlValue(barcode) + "'";
										// For a holding owned by another library, the statement is
										// rebuilt without orglocal, so only the current location
										// and library change.
										if (!orglib.equals(libCode)) { // 非本馆所属的不改所属馆藏地
											if ((isNotUpState == null) || (isNotUpState.equals("0"))) { // 修改
												retSql = "update holding set regdate=sysdate,state=2";
											} else { // 不修改
												retSql = "update holding set regdate=sysdate";
											}
											if (isNotNull(localCode)) {
												retSql += ", curlocal='" + sqlValue(localCode) + "',curlib = (select libcode from p_local where localcode ='" + sqlValue(localCode) + "')";
											}
											if (isNotNull(cirType)) {
												retSql += ",cirtype='" + sqlValue(cirType) + "'";
											}
											retSql += " where barcode='" + sqlValue(barcode) + "'";
										}
									} else if (cmdACT.equals("assetStateBatchChange")) {
										errorMsg = "处理馆藏状态失败！";
										// 检查相应馆藏记录，是否是本馆的
										String orglibSql = "select orglib,state from holding where barcode='" + sqlValue(barcode) + "'";
										// Split on ]]: index 0 is the owning library and index 1
										// the old state, which is kept for the per-row log.
										String orglibStr = DbUtil.sqlSELECT(con, orglibSql);
										String[] arrOrg = orglibStr.split("]]");
										String orglib = arrOrg[0].trim();
										if (arrOrg.length > 1) {
											oldState = arrOrg[1].trim();
										}
										// A user library code of "999" lifts the owning-library
										// restriction; otherwise a holding owned elsewhere gets no
										// update statement, and errorMsg carries the reason into
										// the result handling.
										if (!orglib.equals(userLibCode) && !userLibCode.equals("999")) { //
											errorMsg = "不是本馆图书";
											retSql = "";
										} else {
											// An empty target state also leaves retSql empty.
											if (assetState != null && !assetState.equals("")) {
												retSql = "update holding set state='" + sqlValue(assetState) + "' where barcode='" + sqlValue(barcode) + "'";
											} else {
												errorMsg = "是本馆图书";
											}
										}
									} else if (cmdACT.equals("assetBatchChange")) {
										errorMsg = "处理馆藏批变更失败！";
										// 取原所在馆藏地和流通类型
										String orglibSql = "select orglib,curlocal,cirtype from holding where barcode='" + sqlValue(barcode) + "'";
										// The old location and circulation type are captured
										// before the update for the log entry.
										String orglibStr = DbUtil.sqlSELECT(con, orglibSql);
										String[] arrOrg = orglibStr.split("]]");
										String orglib = arrOrg[0].trim();
										if (arrOrg.length > 1) {
											oldcurlocal = arrOrg[1].trim();
										}
										if (arrOrg.length > 2) {
											oldcirtype = arrOrg[2].trim();
										}
										// Every bulk change also sets state=2 and regdate, even
										// when neither a location nor a circulation type was
										// given.
										retSql = "update holding set state=2";
										if (isNotNull(localCode)) {
											if (isChgeCurOnly != null && isChgeCurOnly.equals("1")) {
												retSql += ", curlocal='" + sqlValue(localCode) + "'";
											} else {
												retSql += ", curlocal='" + sqlValue(localCode) + "',orglocal='" + sqlValue(localCode) + "'";
											}
										}
										if (isNotNull(cirType)) {
											retSql += ",cirtype='" + sqlValue(cirType) + "'";
										}
										retSql += ",regdate=sysdate where barcode='" + sqlValue(barcode) + "'";
									} else if (cmdACT.equals("assetBatchCount")) {
										errorMsg = "清点失败！";
										// Outside library "999", the mark is applied only to
										// holdings owned by the user's library; other barcodes
										// update 0 rows and are reported as missing.
										retSql = "update holding set countsign='" + sqlValue(countSign) + "' where barcode='" + sqlValue(barcode) + "'" + (us.getLibcode().equals("999") ? "" : (" and orglib='" + sqlValue(us.getLibcode()) + "'"));
									} else if (cmdACT.equals("assetBatchReplace")) { // 条码号更换
										// Example without translation: prefix "N" and barcode
										// "123" give the new barcode "N123". With translation, the
										// old barcode and the prefixed result each pass through
										// translateBookbar.
										if (isTranslate != null && !isTranslate.equals("0")) { // 不转换条码号
											repbarcode = prefix + barcode;
										} else // 需要转换条码号
										{
											barcode = barUtil.translateBookbar(barcode);
											repbarcode = prefix + barcode;
											repbarcode = barUtil.translateBookbar(repbarcode);
										}
										// The check returns the holding's state, limited to the
										// user's library unless that library is "999"; an empty
										// result means the barcode is absent or owned elsewhere.
										String chksql = "select state from holding where barcode='" + sqlValue(barcode) + "'";
										if (!userLibCode.equals("999")) { // 处理不是本馆管理员设置的馆
											chksql += " and orglib='" + sqlValue(userLibCode) + "'";
										}
										String num = DbUtil.sqlSELECT(con, chksql);
										if (num == null || num.trim().equals("")) { // 说明所属馆不对，跳出循环
											errorMsg = ",本馆不存在此条码";
											msgBuffer.append("<MSGROW>");
											msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
											msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
											msgBuffer.append("<MESSAGE>条码为 " + barcode + " 的文献" + errorMsg + "</MESSAGE>");
											msgBuffer.append("</MSGROW>");
											count_error++;
											continue;
										}
										// Only holdings in state 2 may get a new barcode.
										if (!num.trim().equals("2")) { // 要求必须处于在馆状态，跳出循环
											errorMsg = "非处于在馆状态";
											msgBuffer.append("<MSGROW>");
											msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
											msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
											msgBuffer.append("<MESSAGE>条码为 " + barcode + " 的文献" + errorMsg + "</MESSAGE>");
											msgBuffer.append("</MSGROW>");
											count_error++;
											continue;
										}// 判断新的条码是否是已经存在的，如果存在，则提示，跳出循环
										// A count of "1" for the new barcode stops the
										// replacement, so two holdings never end up sharing a
										// barcode.
										String repsql = "select count(*) from holding where barcode='" + sqlValue(repbarcode) + "'";
										String repnum = DbUtil.sqlSELECT(con, repsql);
										if (repnum.equals("1")) {
											errorMsg = "系统已经存在此条码";
											msgBuffer.append("<MSGROW>");
											msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
											msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
											msgBuffer.append("<MESSAGE>条码为 " + barcode + " 的文献" + errorMsg + "</MESSAGE>");
											msgBuffer.append("</MSGROW>");
											count_error++;
											continue;
										}// 更新内容
										retSql = "update holding set barcode='" + sqlValue(repbarcode) + "' where barcode='" + sqlValue(barcode) + "'" + (userLibCode.equals("999") ? "" : (" and orglib='" + sqlValue(userLibCode) + "'"));
									}
									// 更新成功后记日志
									ret = DbUtil.doDML(con, retSql, "oneDML");
									// doDML's result is read as a database error for "-1" or
									// empty, as no matching row for "0", and as success for
									// anything else.
									if (ret.equals("-1") || ret.length() == 0) // 抛出异常,更新数据库异常
									{
										msgBuffer.append("<MSGROW>");
										msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
										msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
										msgBuffer.append("<MESSAGE>条码为 " + barcode + " 的文献" + errorMsg + "</MESSAGE>");
										msgBuffer.append("</MSGROW>");
										count_error++;
									} else if (ret.equals("0")) {
										msgBuffer.append("<MSGROW>");
										msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
										msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
										if (cmdACT.equals("assetBatchForward")) {
											msgBuffer.append("<MESSAGE>本馆馆藏里可能没有条码为 " + barcode + " 的文献，或可能此文献处于外借状态，" + errorMsg + "</MESSAGE>");
										} else {
											msgBuffer.append("<MESSAGE>本馆馆藏里没有条码为 " + barcode + " 的文献，" + errorMsg + "</MESSAGE>");
										}
										msgBuffer.append("</MSGROW>");
										count_error++;
									} else {
										// count_right is raised as soon as doDML reports a change,
										// before the lookup and logging below.
										count_right++;
										String getvalue = "";
										// After a replacement the holding is found under its new
										// barcode; the result splits into 0 recno, 1 bookrecno, 2
										// curlocal and 3 state for the log calls below.
										getvalue = DbUtil.sqlSELECT(con, "select recno,bookrecno,curlocal,state from holding where barcode='" + sqlValue(cmdACT.equals("assetBatchReplace") ? repbarcode : barcode) + "'");
										String[] arr = getvalue.split("]]");
										if (cmdACT.equals("assetBatchReplace")) {
											// ***********批量修改条码号********************
											//******************记日志*******************
											us.log(con, "20104", arr[1], repbarcode, arr[0], barcode); // 馆藏批条码号：从bookrecno取
											//更新相应表中的条码号信息
											if (isUpdLogBarcode != null && !(isUpdLogBarcode.equals("0"))) {
												String tmpBarcode = "";
												tmpBarcode = repbarcode;
												String tmpLogSql = "", tmpFinSql = "", tmpHoldSql = "";
												// Rewrites the old barcode in log_cir, cir_fin and
												// log_hold, limited to the listed log types and,
												// outside library "999", to the user's library.
												tmpLogSql = "update log_cir set data3='" + sqlValue(tmpBarcode) + "' where data3='" + sqlValue(barcode)
												        + "'and ((logtype between '30001' and '30060') or logtype between '40a01' and '40c06' )"
												        + (userLibCode.equals("999") ? "" : (" and libcode='" + sqlValue(userLibCode) + "'"));// 更新log_cir表
												tmpFinSql = "update cir_fin set barcode='" + sqlValue(tmpBarcode) + "' where barcode='" + sqlValue(barcode) + "' "
												        + (userLibCode.equals("999") ? "" : (" and reglib='" + sqlValue(userLibCode) + "'"));// 更新cir_fin表
												tmpHoldSql = "update log_hold set data2='" + sqlValue(tmpBarcode) + "' where data2='" + sqlValue(barcode)
												        + "'  and logtype in ('20101','20104','20105','20108','20111')"
												        + (userLibCode.equals("999") ? "" : (" and libcode='" + sqlValue(userLibCode) + "'"));// 更新HOLD表
												// ***以上组织sql信息，以下通过调用公共类数据库访问辅助类更新日志****
												String sql = tmpFinSql + " ]] " + tmpHoldSql + " ]] " + tmpLogSql; // 以后涉及更新的表格在此添加
												String mod = "batchXML";
												// All three statements go to a single batchDML call,
												// separated by ]].
												String retStr = DbUtil.batchDML(con, sql);
												System.out.println(retStr + "||retStr:" + "||sql:" + sql);
												// A failure here adds a message row, but the
												// replacement itself stays counted in count_right.
												if (retStr.matches("-1")) // 抛出异常,出现程序逻辑错误
												{
													errorMsg = "更新日志记录时出错!";
													msgBuffer.append("<MSGROW>");
													msgBuffer.append("<CODE>" + (msgCode++) + "</CODE>");
													msgBuffer.append("<BARCODE>" + barcode + "</BARCODE>");
													msgBuffer.append("<MESSAGE>条码为 " + barcode + " 的文献" + errorMsg + "</MESSAGE>");
													msgBuffer.append("</MSGROW>");
												}// end if
											}// end if
										} else if (cmdACT.equals("assetBatchRegister")) {
											// When a location was given and the lookup returned
											// it, the log records the holding's current location
											// after the update.
											if (localCode != null && isNotNull(localCode) && (arr.length > 2)) {
												us.log(con, "20101", arr[1], barcode, arr[0], arr[2]); // 馆藏批入藏
											} else {
												us.log(con, "20101", arr[1], barcode, arr[0], localCode); // 馆藏批入藏
											}
										} else if (cmdACT.equals("assetStateBatchChange")) {
											// ***********批量修改状态********************
											//******************记日志*******************
											us.log(con, "20109", arr[1], arr[0], oldState, assetState, barcode); // 馆藏状态处理：从bookrecno字段取值
										} else if (cmdACT.equals("assetBatchCount")) {
											//******************记日志*******************
											us.log(con, "20103", arr[1], barcode, arr[0], countSign); // 馆藏批清点
										} else if (cmdACT.equals("assetBatchChange")) {
											//******************记日志*******************
											us.log(con, "20108", arr[1], barcode, arr[0], oldcurlocal + "-" + localCode + ":" + oldcirtype + "-" + cirType); // 馆藏批变更
										}
									}// 捕获异常各表更新数据出现异常
								} catch (Exception e) {
									// An unexpected exception for a row counts one error and moves
									// on without adding a message row.
									count_error++;
								}
							}
						}

					} catch (SQLException sqle) {
						System.out.println("馆际批调拨出现异常：" + sqle.toString());
					} finally {
						// Only the statement is closed here; the connection stays open for the
						// logging and rendering below and is closed in the outer finally.
						s.close();
					}

					// The show step renders its barcode list through the XSL directly and returns,
					// and the finally block keeps the file for the _do step.
					if (cmdACT.equals("assetBatchForward_show")) {
						xml_string = "<ROWSET><BARCODES>" + localLibBarList.toString() + "</BARCODES>" + usrStr + "</ROWSET>";
						xmlUtils.showXSLPage(response, xml_string, xsl);
						return;
					} else if (cmdACT.equals("assetBatchForward")) {
						// The first transfer step returns the per-library counts plus the server
						// path of the saved file, which the finally block keeps for the next step.
						tmp_xml_string = arrToXmlString(storeHomeArr);
						tmp_xml_string += "<FILESERVERPATH>" + serverPath + "</FILESERVERPATH>";
						tmp_xml_string += "<OWNER>" + owner + "</OWNER>";
					}
					// 单独记日志
					if (count_right > 0) {
						if (cmdACT.equals("assetBatchForward_do")) {
							us.log(con, "20118", count_right + "", "条码数量：" + count_right, "批调拔到 " + libCode + (owner == null ? ":0" : (":" + owner)), "to " + localCode);// 馆藏批调拔
						} else if (cmdACT.equals("assetBatchRegister")) {
							us.log(con, "20117", count_right + "", "条码数量：" + count_right, "批登记到 " + localCode, localCode);// 馆藏批登记
						} else if (cmdACT.equals("assetBatchCount")) {
							us.log(con, "20120", count_right + "", "条码数量：" + count_right, " ", countSign);// 馆藏批清点
						} else if (cmdACT.equals("assetStateBatchChange")) {
							us.log(con, "20110", count_right + "", "", "", assetState);// 馆藏状态批处理
						} else if (cmdACT.equals("assetBatchReplace")) {
							us.log(con, "20114", count_right + "", "", "", prefix);// 馆藏批条码号
						} else if (cmdACT.equals("assetBatchChange")) {
							us.log(con, "20119", count_right + "", "条码数量：" + count_right, "批变更到 " + localCode, localCode);// 馆藏批变更
						}
					}
				}
			}// if
			/////////////////// 日志完毕 //////////////////////////
			// 生成XML
			StringBuffer xmlBuffer = new StringBuffer();
			// This shared page is reached by the general commands and also when no file was found
			// at serverPath.
			xmlBuffer.append("<HANDLERINFO>\n");
			xmlBuffer.append("<ASSETSTATE>" + assetState + "</ASSETSTATE>\n");
			xmlBuffer.append("<SHOWMSG>TRUE</SHOWMSG>\n");
			xmlBuffer.append("<LIBCODE>" + libCode + "</LIBCODE>\n");
			xmlBuffer.append("<LOCALCODE>" + localCode + "</LOCALCODE>\n");
			xmlBuffer.append("<CIRTYPE>" + cirType + "</CIRTYPE>\n");
			xmlBuffer.append("<FILEPATH>" + (new String(uploadFilePath.getBytes("GBK"), "UTF-8")) + "</FILEPATH>\n");
			xmlBuffer.append("<MSG>" + msg + "</MSG>\n");
			xmlBuffer.append("<MESSAGE>" + msgBuffer.toString() + "</MESSAGE>\n");
			xmlBuffer.append("<TOTALNUM>" + count_total + "</TOTALNUM>\n");
			xmlBuffer.append("<GETNUM>" + count_get + "</GETNUM>\n");
			xmlBuffer.append("<RIGHTNUM>" + count_right + "</RIGHTNUM>\n");
			xmlBuffer.append("<ERRORNUM>" + count_error + "</ERRORNUM>\n");
			// srclibcode is null when the tmp_srclibcode field was absent, and is then printed as
			// empty.
			if (srclibcode == null) {
				srclibcode = "";
			}
			xmlBuffer.append("<SRCLIBCODE>" + srclibcode + "</SRCLIBCODE>\n");
			// tmp_xml_string is non-empty only after the first transfer step.
			xmlBuffer.append(tmp_xml_string);
			xmlBuffer.append("<ISALLOWREGLOAN>" + isAllowRegLoan + "</ISALLOWREGLOAN>\n");
			xmlBuffer.append("<ISNOTUPSTATE>" + isNotUpState + "</ISNOTUPSTATE>\n");
			xmlBuffer.append("</HANDLERINFO>");
			// 生成XML
			String sql = "select * from p_local ]] select * from p_libcode ]] select * from p_bctype";
			// Which lookup tables are rendered with the page depends on the command.
			if (cmdACT.equals("assetBatchRegister")){
				sql = "select * from p_local ]] select * from p_bctype";
			}else if (cmdACT.equals("assetStateBatchChange")){
				sql = "select statetype,statename from p_holdstate";
			}else if (cmdACT.equals("assetBatchChange")){
				sql = "select * from p_local ]] select * from p_bctype";
			}
			xml_string = DbUtil.doSEL(con, sql, modstr, xsl);
			xml_string = xmlUtils.xmlMerg(xml_string, xmlBuffer.toString());
			xml_string = xmlUtils.xmlMerg(xml_string, usrStr);
			xmlUtils.showXMLPage(response, xml_string);
		} catch (Exception e) {
			// Any exception not handled inside a branch, including a missing cmdACT, ends here
			// with the error page.
			xmlUtils.errorHTML(response, " 操作失败！" + e.toString());
		} finally {
			try {
				if (con != null) {
					con.close();
				}
				msgBuffer = null;
				barCodeV.clear();
				barCodeV = null;
				// The file is kept only after assetBatchForward and assetBatchForward_show,
				// because the next transfer step reads it again; every other outcome deletes it,
				// including a null cmdACT.
				if (cmdACT == null || (!cmdACT.equals("assetBatchForward_show") && !cmdACT.equals("assetBatchForward"))) {
					File file = new File(serverPath);
					if (file.isFile()) {
						file.delete();
					}
				}
			} catch (Exception e) {
			}
		} // final
	}

	// 针对二维数组操作，判断orglib在第一列是否已经存在
	private String[][] addOneToArr(String[][] storeHomeArr, String orglib) {
		// Changes the given array in place and returns it. Example: with row ["A","2"], adding "A"
		// makes the count "3", while adding "B" fills the first slot whose code is null, empty or
		// the text "null" with ["B","1"]. When all 100 slots are taken, a new library is not
		// recorded.
		boolean isInArr = false;
		String tmp_str = "";
		for (int i = 0; i < storeHomeArr.length; i++) { // 进入数组扫描循环
			tmp_str = storeHomeArr[i][0];
			if (tmp_str != null && (!tmp_str.equals("")) && (!tmp_str.equals("null")) && tmp_str.equals(orglib)) {
				// 存在的话，第二列值加1
				int subNum = Integer.parseInt(storeHomeArr[i][1]);
				storeHomeArr[i][1] = (subNum + 1) + "";
				isInArr = true;
				break;
			}
		}
		if (!isInArr) { // 如果没有在循环中找到orglib的数据,加进数组
			for (int i = 0; i < storeHomeArr.length; i++) { // 进入数组扫描循环
				tmp_str = storeHomeArr[i][0];
				if (tmp_str == null || (tmp_str.equals("")) || (tmp_str.equals("null"))) {
					storeHomeArr[i][0] = orglib;
					storeHomeArr[i][1] = "1";
					break;
				}
			}
		}
		return storeHomeArr;
	}

	// 转换成xml完整字符串
	private String arrToXmlString(String[][] storeHomeArr) {
		// Emits one ROW for each filled slot in slot order, so libraries appear in the order they
		// were first seen.
		StringBuffer sb = new StringBuffer();
		sb.append("<ALLLIB>");
		String tmp_str = "";
		for (int i = 0; i < storeHomeArr.length; i++) {
			tmp_str = storeHomeArr[i][0];
			if (tmp_str != null && (!tmp_str.equals("")) && (!tmp_str.equals("null"))) {
				sb.append("<ROW><ORGLIB>" + tmp_str + "</ORGLIB><SUBNUM>" + storeHomeArr[i][1] + "</SUBNUM></ROW>");
			}
		}
		sb.append("</ALLLIB>");
		return sb.toString();
	}

	private boolean isNotNull(String testValue) {
		// A string of only spaces counts as not null.
		if (testValue != null && (!testValue.equals(""))) {
			return true;
		}
		return false;
	}

	// SQL字符串常量中的单引号转义
	private String sqlValue(String value) {
		// A null value is returned unchanged, so string concatenation puts the text null into the
		// statement.
		if (value == null) {
			return null;
		}
		// Each single quote is doubled so the value stays inside its SQL string literal, e.g.
		// O'Brien becomes O''Brien.
		return value.replaceAll("'", "''");
	}
}
