/*
 * Dispatches on the cmd request parameter to run the operator side of an online chat: it builds a
 * Base64-encoded single sign-on redirect, reports which login IDs have live sessions, queues a
 * chat URL for an online user, and lets that user poll for it once. It also sets, checks and
 * clears an ask flag in p_operator. The shared map field links askUserToChat (writer) to isHaveAsk
 * (reader). The ask flag has its own sequence: ask sets it, isNeedCycle reads it within a 20-day
 * window, and setAskStateFalse clears it. Every request borrows one pooled connection and releases
 * it in finally.
 */
package com.selledor.servlets;

import com.selledor.utils.Base64;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.MySessionContext;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 1800网在线聊天工具交换数据
 */
public class WebIM extends HttpServlet {
	/**
	 * Obtained once in init and closed in destroy; each request takes its own connection from it.
	 */
	DbConnectionCache connectionPool; // 数据库连接池
	/**
	 * One servlet instance serves all request threads, so every access synchronizes on the map
	 * itself. A second askUserToChat for the same user overwrites the earlier URL before it is
	 * read.
	 */
	HashMap map = new HashMap();// 存放网页信息变量，第一个参数是loginID,第二个是网址

	// 初始化
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			//初始化数据库连接Connection
			connectionPool = DbConnectionCache.getInstance();
		} catch (Exception e) {
			// Failing to get the pool makes init fail, so the servlet is never put into service.
			throw new ServletException(e.toString());
		}
	}

	public void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Must run before the first getParameter call, or request parameters would be decoded with
		// the default charset.
		req.setCharacterEncoding("UTF-8");
		// These three headers stop caching, so every poll reaches the server.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		Connection con = null;
		// A missing cmd makes cmd.equals throw, which lands in the catch below and writes the
		// error page. An unrecognised cmd matches no branch and writes nothing.
		String cmd = req.getParameter("cmd");
		try {
			// Taken for every command, even those that never use it, and released in finally.
			con = connectionPool.getConnection();
			if (cmd.equals("ask")) {// 使用1800网联机客服，参数采用cmd=ask
				HttpSession session = req.getSession(true);
				UserSession us = (UserSession) session.getAttribute("op");
				if (us == null) {//用户未登录，转到未登陆页面
					res.sendRedirect("../common/noLogin.html");
				} else {
					// 获取web1800地址
					LibraryConfig.loadConfig(con);
					String web1800 = LibraryConfig.getInterlibWeb1800();
					String web1800ID = LibraryConfig.getWeb1800ID();// 为空时使用默认接口
					String libraryID = LibraryConfig.getLibraryID();

					if (libraryID.equals("")) {// 维护图书馆
						xmlUtils
								.errorHTML(res,
										"请在系统特殊参数中先设置图书馆唯一编号！不知道编号可以询问管理员和示例科技客服人员！");
						return;
					}
					// 获取用户信息
					// 用户编号:图书馆编号，用户名称，单位名称，单位地址，电话
					// 客户类型,用户编号,用户名称，单位名称，单位地址，电话
					// Type:0-读者，1-图书馆，2-管理员
					String userInfo = "Type=2,UserId=" + us.getLoginID() + ":"
							+ libraryID + ",UserName=" + us.getName()
							+ ",CompanyName=" + us.getLibName()
							+ ",Address=China";
					// Tel is appended only when it is non-blank after trimming; otherwise a fixed
					// default number keeps the field present.
					if (us.getTelNO() != null
							&& !us.getTelNO().trim().equals("")) {
						userInfo += ",Tel=" + us.getTelNO().trim();
					} else {
						userInfo += ",Tel=020-00000000";
					}
					Base64 base64 = new Base64();// 用户信息转码。
					// Encoded from GBK bytes, so the receiving side has to decode GBK.
					String userInfoEnCoded = base64.encode(userInfo
							.getBytes("GBK"));
					// Maps '/' to '*' and '+' to '-' so the text can sit in a query string; for
					// example "ab+/" becomes "ab-*". The receiver must reverse this mapping.
					userInfoEnCoded = userInfoEnCoded.replaceAll("/", "*");
					userInfoEnCoded = userInfoEnCoded.replaceAll("\\+", "-");
					String url = "";
					// Both the server address and the ID are required; if either is empty or null,
					// the built-in default URL is used.
					if (web1800 == null || web1800.equals("") || web1800ID == null
							|| web1800ID.equals("")) {// 用默认的
						url = "http://web1800.example:8940/web1800/service/check800id.aspx?id=YOUR_WEB1800_ID&ud=";
					} else {// 图书馆自己指定服务器及接口id
						// The address is joined directly to "service/...", so it must end with a
						// slash.
						url = web1800 + "service/check800id.aspx?id=" + web1800ID
								+ "&ud=";
					}
					url += userInfoEnCoded;// 单点登陆网址
					// A result of "-1" or "0" is only logged; the redirect still happens.
					String ret=regAskState(con, us.getLoginID());//登记IM问询状态
					if(ret.equals("-1")||ret.equals("0"))
						System.out.print("登记请求状态失败！");
					res.sendRedirect(url);
				}
			} else if (cmd.equals("isUsersOnline")) {// 查询用户是否在线
				String userIDs = req.getParameter("userIDs");
				if (userIDs == null || userIDs.equals("")) {
					xmlUtils.showXML(res, "\n<message>参数传入错误，用户名为空</message>");
					return;
				}
				String xmlStr;// xml信息串
				String userid;
				boolean status = false; // 用户状态
				HashMap sessionMap = new HashMap();

				// IDs are separated by semicolons; "a;b" gives two entries.
				String[] userIDsArray = userIDs.split(";");
				// 开始新构建一个新的userMap，里面的状态初始都为离线

				HashMap<String, Boolean> userMap = new HashMap<String, Boolean>();
				// Every requested ID starts out false, so IDs with no session still appear in the
				// output. Duplicate IDs collapse into one key.
				for (int i = 0; i < userIDsArray.length; i++) {// 把所有的userid的状态都放进到userMap中，并且状态初始都为false
																// 代表离线
					userMap.put(userIDsArray[i], false);
				}
				// Scans every registered session. Sessions without an "op" attribute are skipped.
				sessionMap = MySessionContext.getSessionMap();
				Iterator iter = sessionMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String sessionID = (String) entry.getKey();
					HttpSession userSession = (HttpSession) entry.getValue();
					UserSession us = (UserSession) userSession
							.getAttribute("op");
					if (us == null) // 用户信息未保存到session中
						continue;
						
					//如果当前的用户id存在在里面则可用放进HashMap设置状态为true，
					for (int i = 0; i < userIDsArray.length; i++) {
						if (us.getLoginID().equals(userIDsArray[i])) {
							userMap.put(userIDsArray[i], true);
							break;
						}
					}
				}
				// Entries come out in HashMap iteration order, not in request order.
				xmlStr = "\n<users>";
				iter = userMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					userid = (String) entry.getKey();
					status = (Boolean) entry.getValue();
					xmlStr += "\n<user>";
					xmlStr += "\n<userid>" + escapeXml(userid) + "</userid>";
					xmlStr += "\n<status>" + status + "</status>";
					xmlStr += "\n</user>";
				}
				xmlStr += "\n</users>";
				xmlUtils.showXML(res, xmlStr);
			} else if (cmd.equals("askUserToChat")) {// 提示用户上线
				String userID = req.getParameter("userID");
				if (userID == null || userID.equals("")) {
					xmlUtils.showXML(res, "\n<message>参数传入错误，用户名为空</message>");
					return;
				}
				String chatURL = req.getParameter("chatURL");
				if (chatURL == null || chatURL.equals("")) {
					xmlUtils.showXML(res, "\n<message>参数传入错误，chatURL为空</message>");
					return;
				}
				String xmlStr; // xml信息串
				HashMap sessionMap = new HashMap();
				boolean flag = false; // 用户在线状态

				sessionMap = MySessionContext.getSessionMap();
				Iterator iter = sessionMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String sessionID = (String) entry.getKey();
					HttpSession userSession = (HttpSession) entry.getValue();
					UserSession us = (UserSession) userSession
							.getAttribute("op");
					if (us == null) // 用户信息未保存到session中
						continue;
					// Stops at the first matching session. The URL is stored only when the user is
					// online; otherwise status is false and nothing is queued.
					if (us.getLoginID().equals(userID)) { // 找到用户对应的session
						synchronized (map) {
							map.put(userID, chatURL);
						}
						flag = true; // 在线，将标志置true，然后跳出循环
						break;
					}
				}
				xmlStr = "\n<user>";
				xmlStr += "\n<userid>" + escapeXml(userID) + "</userid>";
				xmlStr += "\n<status>" + flag + "</status>";
				xmlStr += "\n</user>";
				xmlUtils.showXML(res, xmlStr);
			} else if (cmd.equals("isHaveAsk")) {// 用户获取是否有页面信息
				// "0" means nothing is pending and "-1" means not logged in; otherwise this holds
				// the queued URL.
				String url = "0";// 默认情况下是没有网页消息的所以网址字符串为0，如果有则为网址
				HttpSession session = req.getSession(true);
				UserSession us = (UserSession) session.getAttribute("op");
				if (us == null) {
					url = "-1";// 没有登陆，标记的值为-1
				} else {
					String loginid = us.getLoginID();
					synchronized (map) {
						if (map.containsKey(loginid)) {
							url = (String) map.get(loginid);
							// Reading and removing happen under one lock, so each queued URL is
							// delivered once; the next poll returns "0".
							map.remove(loginid);
						}
					}
				}
				// The & must be replaced first, or the & in the &lt; and &gt; produced below would
				// be escaped again. For example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
				url=url.replaceAll("&", "&amp;");
				url=url.replaceAll("<", "&lt;");
				url=url.replaceAll(">", "&gt;");
				String xmlStr = "<url>" + url + "</url>";
				xmlUtils.showXMLPage(res, xmlStr);
			} else if (cmd.equals("isNeedCycle")) {//判断登陆了并且已经请求人工服务器了是否需要循环查询
				HttpSession session = req.getSession(true);
				UserSession us = (UserSession) session.getAttribute("op");
				String result = "1";//1，需要，0不需要，-1未登陆，-2表示图书馆参数没有配齐缺少信息
				String web1800="";
				String libraryID="";
				String infoXml="";//web1800服务器地址和注册上来图书馆的编号
				if (us == null) {
					result = "-1";
				} else {
					// Config is reloaded only when a cached value is empty. The getters must not
					// return null here, because equals is called on them.
					if(LibraryConfig.getInterlibWeb1800().equals("")||LibraryConfig.getLibraryID().equals(""))
							LibraryConfig.loadConfig(con);
					web1800 = LibraryConfig.getInterlibWeb1800();
					libraryID = LibraryConfig.getLibraryID();
					if(libraryID.equals("")||web1800.equals("")){
						result = "-2";
					}else{
						// The server address and the "loginID:libraryID" pair are added only when
						// result stays "1".
						if(isNeedCycle(con,us.getLoginID())==true)
							infoXml="<web1800>"+web1800+"</web1800><userid>"+us.getLoginID()+":"+libraryID+"</userid>";
						else
							result = "0";
					}

				}
				String xmlStr = "<xml><result>"+result+"</result>"+infoXml+"</xml>";
				xmlUtils.showXMLPage(res, xmlStr);
			} else if (cmd.equals("setAskStateFalse")) {//把已经注册的询问请求状态置为0，结束请求
				HttpSession session = req.getSession(true);
				UserSession us = (UserSession) session.getAttribute("op");
				// Otherwise holds the raw DbUtil.sqlDML result.
				String result = "0";//-2用户未登陆，否则为数据库更新结果
				if (us == null) {
					result = "-2";
				} else {
					result = setAskStateFalse(con,us.getLoginID());
				}
				String xmlStr="<result>"+result+"</result>";
				xmlUtils.showXMLPage(res, xmlStr);
			} else if (cmd.equals("isTest")) {
				HttpSession session = req.getSession(true);
				UserSession us = (UserSession) session.getAttribute("op");
				String flag = req.getParameter("flag");
				String result = "";
				if (us == null) {
					result = "-1";
				} else {
					// A flag of "1" returns a URL string and anything else returns "1". The reply
					// is written as plain text, not XML.
					if (flag.equals("1")) {
						result = "http://www.baidu.com";
					} else
						result = "1";
				}
				PrintWriter out = res.getWriter();
				out.print(result);
				out
						.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			// Any exception from the branches above, including a null cmd, ends here. The message
			// text is appended to the error page.
			xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！"
					+ e.getMessage());
		} finally {
			try {
				if (con != null) {
					// Closes only a connection that is still open. A failing close is logged and
					// swallowed so it cannot replace the response already written.
					if (!con.isClosed()) {
						con.close();
						con = null;
					}
				}
			} catch (SQLException e) {
				System.out.println(e.toString());
				con = null;
			}
		}
	}

	// 以下默认处理doPost,doGet
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST share one handler, so each cmd works with either method.
		processRequest(request, response);
	}

	/** Handles the HTTP <code>POST</code> method. */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	// XML文本转义
	private static String escapeXml(String s) {
		// The & is replaced before < and > for the same reason as in isHaveAsk.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// 关闭数据库连接
	public void destroy() {
		super.destroy();
		try {
			// Runs when the container unloads the servlet; any failure is only logged.
			connectionPool.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	//---------------登记IM请求状态------------------------
	public String regAskState(Connection con, String userid){
		// Stays "-1" if an exception is thrown before sqlDML returns.
		String ret="-1";
		String sql="";
		try {
				// The timestamp is stored as text in the 'YYYY-MM-DD hh24:mi:ss' format that
				// isNeedCycle parses back with the same mask.
				sql="update p_operator set isaskweb1800=1,askweb1800_time=to_char(sysdate,'YYYY-MM-DD hh24:mi:ss') where loginid='"+userid+"'";
				ret=DbUtil.sqlDML(con,sql);
		} catch (Exception e) {
			System.out.println("WebIm.regAskState" + e.toString()+"sql:"+sql);
		}
		return ret;
	}
	//--------------判断是否需要循环读取-------------
	public boolean isNeedCycle(Connection con,String userid){
		boolean flag=false;
		String sql="";
		try {
			// Counts rows whose flag is 1 and whose stored time falls within the last 20 days;
			// subtracting 20 from sysdate moves it back 20 days.
			sql="select count(*) from  p_operator where loginid='"+userid+"' and  isaskweb1800=1 and " +
					"(askweb1800_time is not null and (sysdate-20)<to_date(askweb1800_time,'YYYY-MM-DD hh24:mi:ss'))";
			String ret=DbUtil.sqlSELECT(con, sql);
			// "-1" (error) and "0" (no rows) return false. Any other non-numeric text fails
			// parseInt, and the catch also returns false.
			if(ret.equals("-1")||ret.equals("0"))
				return flag;
			int num=Integer.parseInt(ret);
			if(num>0)
				flag=true;
		} catch (Exception e) {
			System.out.println("WebIm.isNeedCycle" + e.toString()+"sql:"+sql);
		}
		return flag;
	}
	//---------------结束询问----------------
	public String setAskStateFalse(Connection con, String userid){
		String ret="-1";
		String sql="";
		try {
				// Clears only the flag and leaves the timestamp. isNeedCycle still returns false
				// afterwards, because it requires the flag to be 1.
				sql="update p_operator set isaskweb1800=0 where loginid='"+userid+"'";
				ret=DbUtil.sqlDML(con,sql);
		} catch (Exception e) {
			System.out.println("WebIm.setAskStateFalse" + e.toString()+"sql:"+sql);
		}
		return ret;
	}
}
