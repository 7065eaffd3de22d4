/*
 * Maintains bookcases in special_bookcase_name and their book entries in public_collection for a
 * logged-in user, chosen by the cmdACT parameter. Requests without a UserSession under the session
 * key "op" are redirected before any database work. SQL is built by string concatenation: numeric
 * ids must pass isSafeIdList and free text goes through sqlText. A libcode of "999" drops the
 * owner filter on every change. listBookcaseContent stores the chosen bookcase_id in the session,
 * and both content commands read it from there rather than from the request, so that command must
 * come first. Lists render as XML pages through xmlUtils; every other outcome is a message page
 * from errorHTML.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 用户书柜维护
 */
public class BookcaseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Pool instance set once in init and shared by all requests.
	 */
	DbConnectionCache cp;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// 得到数据库连接池实例：
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	// 为空或由逗号分隔的数字组成时才可拼入SQL
	private static boolean isSafeIdList(String value) {
		// null passes; "3" and "3,15" pass, but "", "3," and "3 15" fail because the whole string
		// must match.
		return value == null || value.matches("\\d+(,\\d+)*");
	}

	// 转义SQL字符串中的单引号
	private static String sqlText(String value) {
		// Doubling single quotes keeps text inside its SQL literal, e.g. O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	// 转义XML文本中的特殊字符
	private static String xmlText(String value) {
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the entities produced by later replacements are not escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String xmlString = "";
		String sql = "";
		String cmdACT = req.getParameter("cmdACT");

		// getSession(true) always returns a session, so the login test depends only on the "op"
		// attribute.
		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");

		if (us == null){
			res.sendRedirect("noLogin.html");
			return;
		}

		String sessionXML = us.getSessionXML();
		Connection con = null;
		try {
			con = cp.getConnection();
			String bookcase_id = req.getParameter("bookcase_id");
			// A missing cmdACT throws here and shows the generic failure page; an unknown value
			// matches no branch and writes nothing.
			if (cmdACT.equals("listBookcase")) {// 显示书柜列表
				sql = "select bookcase_id,bookcase_name,description,to_char(create_time,'YYYY-mm-dd HH24:mi:ss') as create_time,create_user from special_bookcase_name";
				xmlString = DbUtil.doSEL(con, sql, "oneXSL","../additional/listBookCase.xsl");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("updateBookcase")) {// 增加/修改书柜
				String bookcase_name=req.getParameter("bookcase_name");
				String description = req.getParameter("description");

				StringBuffer strSql = new StringBuffer();
				String handleMessage="添加";
				//为空，即添加书柜，特定字符“0”也是添加书柜
				if(bookcase_id==null||bookcase_id.equals("")||bookcase_id.equals("0")){
					strSql.append("insert into special_bookcase_name(bookcase_id,bookcase_name,description,create_time,create_user) values (special_bookcase_seq.nextval,'");
					strSql.append(sqlText(bookcase_name));
					strSql.append("','");
					strSql.append(sqlText(description));
					strSql.append("',sysdate,'");
					strSql.append(us.getLoginID());
					strSql.append("')");
				}else{//修改书柜
					if(!isSafeIdList(bookcase_id)){
						xmlUtils.errorHTML(res, "操作失败!");
						return;
					}
					strSql.append("update special_bookcase_name set bookcase_name='");
					strSql.append(sqlText(bookcase_name));
					strSql.append("',description='");
					strSql.append(sqlText(description));
					strSql.append("' where bookcase_id=");
					strSql.append(bookcase_id);
					if(!us.getLibcode().equals("999")){//系统管理员可以维护所有用户的数据
						strSql.append(" and create_user='");
						strSql.append(us.getLoginID());
						strSql.append("'");
					}
					handleMessage="修改";
				}
				
				String retString = DbUtil.doDML(con, strSql.toString(),"oneDML");
				// matches requires the whole string, so only the exact result "-1" counts as a
				// database failure.
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "数据库操作失败!");
					con.close();
					return;
				}
				// Zero affected rows is reported as a permission error, which also happens when
				// the id simply does not exist.
				if(retString.matches("0")){
					xmlUtils.errorHTML(res, "你没有修改其他用户数据的权限！");
					con.close();
					return;
				}
				xmlUtils.errorHTML(res, "成功"+handleMessage+"数据！");
				return;
			} else if (cmdACT.equals("deleteBookcase")) {//删除整个书柜				
				if(!isSafeIdList(bookcase_id)){
					xmlUtils.errorHTML(res, "操作失败!");
					return;
				}
				sql="delete from special_bookcase_name where bookcase_id="+bookcase_id;
				if(!us.getLibcode().equals("999")){//系统管理员可以维护所有用户的数据
					sql+=" and create_user='"+us.getLoginID()+"'";
				}
				String retString = DbUtil.doDML(con, sql,"oneDML");
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "数据库操作失败!");
					con.close();
					return;
				}
				if(retString.matches("0")){
					xmlUtils.errorHTML(res, "你没有删除其他用户数据的权限！");
					con.close();
					return;
				}
				xmlUtils.errorHTML(res, "成功删除数据！");
				return;
			}else if (cmdACT.equals("listBookcaseContent")) {// 显示专题柜下的书籍
				if(!isSafeIdList(bookcase_id)){
					xmlUtils.errorHTML(res, "操作失败!");
					return;
				}
				// The id is stored only after passing isSafeIdList, which is what lets the content
				// commands concatenate the session value without checking it again.
				session.setAttribute("bookcase_id", bookcase_id);
				String bookcase_name = req.getParameter("bookcase_name");
				session.setAttribute("bookcase_name", bookcase_name);
				sql="select distinct b.bookrecno,b.AUTHOR,b.CLASSNO,b.PUBDATE,b.PUBLISHER,b.TITLE from biblios b where b.bookrecno in";
				sql+=" (select bookrecno from public_collection where bookcase_id="+bookcase_id+")";
				xmlString = DbUtil.doSEL(con, sql, "oneXSL","../additional/listBookCaseContent.xsl");
				// The name comes straight from the request, so it is XML-escaped before being
				// merged into the page.
				xmlString = xmlUtils.xmlMerg(xmlString, "<BOOKCASE><BOOKCASE_NAME>"+xmlText(bookcase_name)+"</BOOKCASE_NAME></BOOKCASE>");
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
			} else if (cmdACT.equals("updateBookcaseContent")) { //向专题柜里添加书目
				// A session that never ran listBookcaseContent has no bookcase_id, and toString on
				// null throws into the generic failure page.
				bookcase_id = session.getAttribute("bookcase_id").toString();
				if(!us.getLibcode().equals("999")){//系统管理员可以维护所有用户的数据
					sql = "select count(*) from special_bookcase_name where create_user='"+us.getLoginID()+"' and bookcase_id="+bookcase_id;
					String retString = DbUtil.sqlSELECT(con, sql);
					if (Integer.parseInt(retString) < 1) {
						xmlUtils.errorHTML(res, "你没有修改其他用户数据的权限！");
						con.close();
						return;
					}
				}
				StringBuffer strMessage = new StringBuffer();
				strMessage.append("成功添加数据");
				StringBuffer strSql = new StringBuffer();
				// An empty parameter splits to one empty string, which fails isSafeIdList; a
				// missing one throws.
				String[] bookrecno = req.getParameter("bookrecnos").split(",");
				// Ids are checked one at a time, so an invalid id stops the loop after earlier
				// inserts have already run.
				for(int i=0; i<bookrecno.length; i++){
					if(!isSafeIdList(bookrecno[i])){
						xmlUtils.errorHTML(res, "操作失败!");
						return;
					}
					sql = "select count(*) from public_collection where bookcase_id="+bookcase_id+" and bookrecno="+bookrecno[i]+" and operator_id='"+us.getLoginID()+"'";
					String retString = DbUtil.sqlSELECT(con, sql);
					// For "5,7,9" where 7 and 9 already exist, the final message is
					// 成功添加数据，其中书目记录号为【7,9】的记录已存在！
					if(Integer.parseInt(retString)>0){
						if(!strMessage.toString().equals("成功添加数据")){
							strMessage.append(",");
						}else{
							strMessage.append("，其中书目记录号为【");
						}
						strMessage.append(bookrecno[i]);
					}else{
						strSql.append("insert into public_collection(bookcase_id,bookrecno,operator_id) values (");
						strSql.append(bookcase_id);
						strSql.append(",");
						strSql.append(bookrecno[i]);
						strSql.append(",'");
						strSql.append(us.getLoginID());
						strSql.append("')");
						retString = DbUtil.doDML(con, strSql.toString(),"oneDML");
						if (retString.matches("-1")) {
							xmlUtils.errorHTML(res, "数据库操作失败!");
							con.close();
							return;
						}
						// The buffer is cleared so the next insert starts with an empty statement.
						strSql.delete(0,strSql.length());
					}
				}
				if(!strMessage.toString().equals("成功添加数据")){
					strMessage.append("】的记录已存在");
				}
				strMessage.append("！");
				xmlUtils.errorHTML(res, strMessage.toString());
				return;
			} else if (cmdACT.equals("deleteBookcaseContent")) { //删除专题柜下的书籍
				bookcase_id = session.getAttribute("bookcase_id").toString();
				String bookrecnos=req.getParameter("bookrecnos");
				if(!isSafeIdList(bookrecnos)){
					xmlUtils.errorHTML(res, "操作失败!");
					return;
				}
				// The comma-separated id list goes straight into IN(...), which isSafeIdList
				// already restricts to digits and commas.
				sql="delete from public_collection where bookcase_id="+bookcase_id+" and bookrecno in("+bookrecnos+")";
				if(!us.getLibcode().equals("999")){//系统管理员可以维护所有用户的数据
					sql+=" and operator_id='"+us.getLoginID()+"'";
				}
				String retString = DbUtil.doDML(con, sql,"oneDML");
				if (retString.matches("-1")) {
					xmlUtils.errorHTML(res, "数据库操作失败!");
					con.close();
					return;
				}
				if(retString.matches("0")){
					xmlUtils.errorHTML(res, "你没有删除其他用户数据的权限！");
					con.close();
					return;
				}else{
					xmlUtils.errorHTML(res, "成功删除数据！");
					return;
				}
			}
			// Reached only by the list commands and unknown commands; finally closes the
			// connection on every other path.
			con.close();
			
			
		} catch (Exception e) {
			xmlUtils.errorHTML(res, "操作失败!");
			return;
		} finally {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException sqle) {
				con = null;
			}
		}
		
		
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		processRequest(request, response);
	}
}
