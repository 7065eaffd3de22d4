/*
 * Handles operator single sign-on, plus a separate branch that, when an action parameter is
 * present, maintains branch-library records by organisation code and replies with a small GBK XML
 * result. Both paths share the connection cache set up in init, and each request takes its own
 * connection and closes it before returning. On login, the user id from SSOUtil is checked against
 * p_operator and the operator row is loaded into a UserSession stored under "op". The browser is
 * then redirected to the main page, though one configured library may first be sent to an external
 * login address.
 */
package com.selledor.servlets;

import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.Cookies;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.Encrypt;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.SSOUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.validUser;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SSOServlet extends HttpServlet {

	/**
	 * Shared by all requests and set once in init; it stays null if the lookup there throws,
	 * because the exception is only printed.
	 */
	DbConnectionCache			cp;
	/**
	 * Static, so every instance of this servlet uses the one "LOGIN" logger assigned in init.
	 */
	private static Logger		log	= null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			cp = DbConnectionCache.getInstance();
			log = Logger.getLogger("LOGIN");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET and POST run the same code.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Must run before the first getParameter call, or parameters are decoded with the
		// container's default charset.
		req.setCharacterEncoding("UTF-8");
		Connection conn = null;
		System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员登录。");
		
		String uid = SSOUtil.getUserId(req);
		HttpSession session = req.getSession(true);
		try {
			String action = req.getParameter("action");
			if(action != null && !action.equals("")) {
				// Set before getWriter so the writer emits GBK, matching the encoding declared in
				// the XML header built by getResult.
				res.setCharacterEncoding("gbk");// 设置gbk编码
				String remoteAddr = req.getRemoteAddr();
				PrintWriter out = res.getWriter();
				String result = "";
				if(!validateIP(remoteAddr)) {//判断IP合法性暂定	
					result = getResult(false, "您的IP(" + remoteAddr + ")不合法，请与管理员联系！");
					out.flush();
					out.close();
					return;
				} else {
					Connection con = null;
					try {
						//获取数据库连接对象
						con = cp.getConnection();
						String orgid = req.getParameter("OrgId");
						String displayName = req.getParameter("DisplayName");
						String name = req.getParameter("Name");  //NAME
						// Counts rows with this orgcode; update and delete go ahead only when the
						// count is exactly "1", so both a missing code ("0") and a duplicated one
						// ("2") get the failure message.
						String rsStr = DbUtil.sqlSELECT(con, "select count(*) from p_libcode where orgcode='"+escapeSql(orgid)+"'");
						if("create".equals(action)) {//新增
							result = update(con, orgid, displayName, name);
						} else if("update".equals(action)) {//更新
							if("1".equals(rsStr)) {
								result = update(con, orgid, displayName, name);
							} else {
								result = getResult(false, "更新失败,组织机构代码[" + orgid + "]对应分馆不存在！");
							}
						} else if("delete".equals(action)) {//删除
							if("1".equals(rsStr)) {
								result = delete(con, orgid);
							} else {
								result = getResult(false, "更新失败,组织机构代码[" + orgid + "]对应分馆不存在！");
							}
						} else {
							result = getResult(false, "错误的Action类型");
						}
						out.println(result);
						out.flush();
						out.close();
					} catch(Exception e) {
						e.printStackTrace();
						out.println(getResult(false, "处理失败：" + e.getMessage()));
						out.flush();
						out.close();
					} finally {
						if (con != null) {
							try {
								con.close();
							} catch (SQLException e) {
							}
						}
					}
					// Action requests always stop here, even when an SSO user id is also present.
					return; 
				} 
			}
			if (!"".equals(uid)) {
				conn = cp.getConnection();
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，cp.getConnection()。");
				// Must run before getLibraryID and getOpacUrl below, which read the loaded
				// configuration.
				LibraryConfig.loadConfig(conn);
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员登录，取到连接对象。");
				String result = DbUtil.sqlSELECT(conn, "select count(*) from p_operator where loginid='" + escapeSql(uid) + "'");
				
				if ("0".equals(result)) {
					System.out.println("处理登陆失败!!!没有找到uid:" + uid);
					xmlUtils.errorHTML(res, "您暂无权限访问，请联系图书馆相关负责人!");
					conn.close();
					return;
				}
				validUser vu = new validUser();
				Encrypt encrypt = new Encrypt();
				// The encrypted login id is later sent back in the loginid cookie.
				String loginidM = encrypt.getStrMi("interlib", uid);
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + uid + ")登录。SQL 查询。");
				// The select-list order fixes the array indexes used below: 0 recno, 1 libcode, 2
				// loginid, 3 name, and so on up to 12 passwd, so reordering the columns breaks the
				// UserSession setters.
				result = DbUtil.sqlSELECT(conn,
						"select recno,libcode,loginid,name,worksite,isdisplayname,style,marcname,booktype,ISSHOWWORKSITE,telno,email,passwd from p_operator where loginid='"
								+ escapeSql(uid) + "'");
				UserSession us = (UserSession) session.getAttribute("ctassert");
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + uid + ")登录。 (UserSession)session.getAttribute(ctassert)。");
				// The row comes back as one string with columns separated by "]]"; splitting it
				// gives the thirteen columns in select order.
				String array[] = result.split("]]");
				//判断用户有效性
				String isAvailable_sql = "select sign from p_operator where loginid ='" + escapeSql(uid) + "'";
				String isAvailable = DbUtil.sqlSELECT(conn, isAvailable_sql);
				// Only a sign value of exactly "0" blocks login; any other value continues.
				if (isAvailable.equals("0")) {
					xmlUtils.errorHTML(res, "本帐号已经被管理员注销,请联系管理员！");
					conn.close();
					return;
				}
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + uid + ")登录。BBBBBBBBBBBBBBBB。");
				if(LibraryConfig.getLibraryID().equals("EGD0200177") && !array[1].equals("999")){
					// 黄埔馆
					HttpClient httpclient = new DefaultHttpClient();
					String baseUrlStr = WebHeaderCache.getHuangpu_jixiaopinggu_url(); //获取base_api_url地址
					// Adds a missing trailing slash so the API path joins cleanly, e.g. a base of
					// x/base becomes x/base/api/baseInfo/baseInfoIsExist.
					if(baseUrlStr != null && !baseUrlStr.endsWith("/")){
						baseUrlStr = baseUrlStr + "/";
					}
					String baseUrlStr2 = baseUrlStr+"api/baseInfo/baseInfoIsExist";
					String queryStr = "libCode=" + array[1];
					HttpGet httpget = new HttpGet(baseUrlStr2+"?"+queryStr);
					String httpContent = "";
					try {
						// Connect and read timeouts of 5 and 10 seconds bound how long login waits
						// on the external service.
						httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);  
						httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000); 
						// 普通 get 请求
						ResponseHandler <String> responseHandler = new BasicResponseHandler();
						httpContent = httpclient.execute(httpget, responseHandler);
						// 执行完毕，关闭连接释放资源
						httpget.abort();
						System.out.println(httpContent);
					} catch (Exception e) {
						System.out.println("Login1:" + e.toString());
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					try{
						JSONObject dataJson = new JSONObject(httpContent);
						boolean success = dataJson.getBoolean("success");
						
						// 基础信息不存在时跳转到外部登录地址
						if (!success) {
							// Passes the encrypted login id (array[2]) and the encrypted current
							// time in milliseconds, both URL-encoded.
							String url = baseUrlStr+"api/login";
							String ua = encrypt.getDefaultStrMi(array[2]);
							String t = encrypt.getDefaultStrMi(System.currentTimeMillis() + "");
							url += "?ua=" + URLEncoder.encode(ua) + "&t=" + URLEncoder.encode(t) + "&p=1";
							res.sendRedirect(url);
							return;
						}

					} catch (Exception e) {
						System.out.println("Login2:" + e.toString());
					}
				}
				//设置用户场景变量
				vu = null;
				// Any UserSession read from "ctassert" above is replaced here without being used.
				us = new UserSession();
				us.setID(array[0]);
				us.setLibcode(array[1]);
				us.setLoginID(array[2]);
				us.setName(array[3]);
				// Columns from index 4 onward are trimmed; ID, libcode, loginid and name are kept
				// exactly as returned.
				us.setWorkSite(array[4].trim());
				us.setIsDisplayName(array[5].trim());
				us.setStyle(array[6].trim());
				us.setIP(SSOUtil.getRemoteAddress(req));
				us.setMarcName(array[7].trim());
				us.setBooktype(array[8].trim());
				us.setIsshoworksite(array[9].trim());
				us.setTelNO(array[10].trim());
				us.setEmail(array[11].trim());
				us.setPasswd(array[12].trim());
				
				// Looks up the short library name through the operator's libcode from array[1].
				String libname = DbUtil.sqlSELECT(conn, "select SIMPLENAME from p_libcode where libcode='" + us.getLibcode() + "'");
				us.setLibName(libname);
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID() + ")登录。us.setLibName(libname);。");
				String sql = "select competno from p_op_compets where operatorrecno=" + us.getID();
				String priv = DbUtil.sqlSELECT(conn, sql);
				// DbUtil returns "-1" when the query fails; the error page then shows the SQL
				// text.
				if (priv.equals("-1")) {
					xmlUtils.errorHTML(res, "SQLExceptionErr:" + sql);
					conn.close();
					return;
				}
				us.setPrivilege(priv);
				// Runs only after every field, privilege included, has been set.
				us.setSessionXML();
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID() + ")登录。us.setSessionXML()。");
				log.info("IP(" + us.getIP() + ")Loginid(" + us.getLoginID() + ")");
				session.setAttribute("op", us);
				// Keeps the encrypted login id from above in the browser for 1800.
				Cookies.add(res, "loginid", loginidM, 1800);
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID() + ")登录。session.setAttribute(op, us);");
				String opacURL = LibraryConfig.getOpacUrl();
				if (opacURL == null || opacURL.equals("")) {
					opacURL = "../websearch/webHome.htm";
				}
				req.setAttribute("opacURL", opacURL);
				// The statements after the redirect still run on this request, with the connection
				// still open.
				res.sendRedirect("../common/maxMain.jsp");
				
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID() + ")登录。req.getRequestDispatcher(furl).forward(req, res);");
				
				ClusterLoanClientUtil.loadParaments(conn);// 加载集群系统数据
				System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID() + ")登录。ClusterLoanClientUtil.loadParaments(con);");
				// The remote call is made only when cluster loan is enabled and isStaticIp is not
				// 1.
				if(ClusterLoanClientUtil.isClusterLoan && ClusterLoanClientUtil.isStaticIp!=1){  // 集群系统登录
					ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
					clcu.remoteGetIsStaticIp();
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID() + ")登录。clcu.remoteGetIsStaticIp();");
					clcu = null;
				}
			} else {
				System.out.println("未检测到用户ID,单点登录失败,uid:" + uid);
				xmlUtils.errorHTML(res, "您暂无权限访问，请联系图书馆相关负责人!");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closes the connection whenever it is still open; the early returns above have
			// already closed it themselves.
			try {
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException e) {
			}
		}
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes, e.g. O'Brien becomes O''Brien; null stays null, which string
		// concatenation then writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 验证IP是否合法，目前所有IP均视为合法
	 * 
	 * @param ip
	 * @return
	 */
	boolean validateIP(String ip) {
		boolean result = false;
		result = true;
		return result;
	}

	/**
	 * Wraps info in CDATA so message text is not escaped; success is written as true or false,
	 * e.g. <success>false</success><info><![CDATA[...]]></info>.
	 */
	public String getResult(boolean success, String info) {
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"GBK\" ?>").append("<result>").append("<success>").append(success).append("</success>").append("<info><![CDATA[").append(info).append("]]></info>").append("</result>");
		return result.toString();
	}

	/** 
	 * 新增记录 
	 */  
	public String create(Connection con, String orgid, String displayName, String name) {
		// orgid is stored as both libcode and orgcode, with workmode 0.
		String sql1 = "insert into p_libcode(libcode,simplename,name,workmode,orgcode) values('" + escapeSql(orgid) + "','" + escapeSql(displayName) + "','"+ escapeSql(name) + "',0,'" + escapeSql(orgid) + "')";
		String sql2 = "insert into p_libpara(libcode) values('" + escapeSql(orgid) + "')";
		boolean success = false;
		String info = "";
		try {
			String rsStr = DbUtil.sqlDML(con, sql1);
			if ("-1".equals(rsStr)) {
				success = false;
				info = "新增记录失败";
			} else {
				// The p_libpara insert runs only when the p_libcode insert did not return "-1".
				rsStr = DbUtil.sqlDML(con, sql2);
				if ("-1".equals(rsStr)) {
					success = false;
					info = "分馆p_libpara参数设置失败！";
				} else {
					success = true;
					info = "新增记录成功！";
				}
			}
		} catch (SQLException e) {
			// On SQLException, success stays false and info stays empty.
			e.printStackTrace();
		}
		return getResult(success, info);
	}

	/** 
	 * 更新某条记录 
	 */  
	public String update(Connection con, String orgid, String displayName, String name) {
		String sql = "update p_libcode set simplename='" + escapeSql(displayName) + "',name='" + escapeSql(name) + "' where orgcode='" + escapeSql(orgid) +"'";
		boolean success = false;
		String info = "";
		try {
			// sqlDML returns "-1" on error and "0" when no row matched the orgcode; any other
			// value counts as success.
			String rsStr = DbUtil.sqlDML(con, sql);
			if ("-1".equals(rsStr)) {
				info = "更新失败！";
				success = false;
			} else if ("0".equals(rsStr)) {
				info = "更新失败,组织机构代码[" + orgid + "]对应分馆不存在！";
				success = false;
			} else {
				info = "更新成功！";
				success = true;			
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return getResult(success, info);
	}
	
	/** 
	 * 删除组织关系，不删除分馆记录，默认成功 
	 */  
	public String delete(Connection con, String orgid) {
		// Touches no database and always reports success; con and orgid are not used.
		boolean success = true;
		String info = "删除组织关系，不自动删除分馆，默认成功！";
		return getResult(success, info);
	}
}
