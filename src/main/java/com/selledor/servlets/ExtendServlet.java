/*
 * Serves a library web front end with a single POST/GET entry point that branches on the "action"
 * parameter. Recommendation actions list holdings added in the last 180 days, page through them,
 * and record one recommendation per operator and book in t_recommendBook. Ranking actions show
 * per-library and per-book ranking lists, kept in a static map for the rest of the calendar day.
 * When the session has no loginid and the action is doRecommendBook, the operator is first looked
 * up from the SSO user id and a UserSession is stored in the session. Every request borrows one
 * connection from the pool, and the finally block of doPost returns it.
 */
package com.selledor.servlets;

import com.selledor.utils.Cookies;
import com.selledor.utils.DateUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.Encrypt;
import com.selledor.utils.Isbn;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.MakeSql;
import com.selledor.utils.Pager;
import com.selledor.utils.SSOUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.validUser;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExtendServlet extends HttpServlet {
	/**
	 * Pool handle set once in init; each request borrows a connection through it and returns it in
	 * doPost's finally block. If init fails this stays null.
	 */
	private DbConnectionCache cp = null;
	/**
	 * Static logger set in init; used only to record the IP and loginid of an SSO login.
	 */
	private static Logger log = null;
	/**
	 * 排行数据缓存，key 由当天日期、action 和 viewMore 组成
	 */
	private static Map<String,List<Map<String,Object>>> map = Collections.synchronizedMap(new HashMap<String,List<Map<String,Object>>>());

	/**
	 * Exceptions are only printed, so a failed pool lookup leaves cp null, and every later request
	 * fails when it asks for a connection.
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			this.cp = DbConnectionCache.getInstance();
			log = Logger.getLogger("LOGIN");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET and POST take the same path, so every action can also be invoked with a query
		// string.
		doPost(req, resp);
	}

	/**
	 * Returns the session-scoped set of paging SQL strings that recommendBookList has produced;
	 * executeSql runs a statement only if it is in this set. Locking on the session stops two
	 * parallel first requests from each creating a set and one overwriting the other. The set
	 * itself is synchronized because later add and contains calls happen outside the lock.
	 */
	@SuppressWarnings("unchecked")
	private static Set<String> recommendBookSqls(HttpSession session) {
		synchronized (session) {
			Set<String> sqls = (Set<String>) session.getAttribute("recommendBookSqls");
			if (sqls == null) {
				sqls = Collections.synchronizedSet(new HashSet<String>());
				session.setAttribute("recommendBookSqls", sqls);
			}
			return sqls;
		}
	}


	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// The request encoding must be set before the first getParameter call, or it has no effect
		// on the decoded parameters.
		req.setCharacterEncoding("utf-8");
		res.setContentType("text/html;charset=utf-8");
		String action = req.getParameter("action");
		// The session is created if absent, because the login step and the recommendBookSqls set
		// both store attributes in it.
		HttpSession session = req.getSession(true);
		Connection conn = null;
		String view = "";
		try {
			String loginid = (String) session.getAttribute("loginid");
			conn = this.cp.getConnection();
			// The SSO login below runs only for doRecommendBook. Other actions continue with
			// loginid null, and most of them do not read it.
			if(loginid == null || "".equals(loginid)){
				String uid = SSOUtil.getUserId(req);
				if( action!=null && "doRecommendBook".equals(action) ){
					if (uid == null || "".equals(uid)) {
						System.out.println("未检测到用户ID,uid:" + loginid);
						xmlUtils.errorHTML(res,"您暂无权限访问，请联系图书馆相关负责人!");
						return;
					}
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，cp.getConnection()。");
					// Configuration is loaded from the same connection before the operator
					// lookups. Every early return after this point closes the connection itself;
					// the finally block then sees it closed and skips its own close.
					LibraryConfig.loadConfig(conn);
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员登录，取到连接对象。");
					String result = DbUtil.sqlSELECT(conn, "select count(*) from p_operator where loginid='" + uid + "'");
					// A count of "0" means no p_operator row carries this SSO user id, so the
					// request ends with an error page.
					if ("0".equals(result)) {
						System.out.println("处理登陆失败!!!没有找到uid:" + uid);
						// 没有权限，没有分配该操作员
						xmlUtils.errorHTML(res,"您暂无权限访问，请联系图书馆相关负责人!");
						conn.close();
						return;
					}
					validUser vu = new validUser();
					Encrypt abc = new Encrypt();
					// The cookie set further down carries this Encrypt output instead of the plain
					// uid.
					String loginidM = abc.getStrMi("interlib", uid);
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + uid + ")登录。SQL 查询。");
					result = DbUtil.sqlSELECT(conn, "select recno,libcode,loginid,name,worksite,isdisplayname,style,marcname,booktype,ISSHOWWORKSITE,telno,email,passwd from p_operator where loginid='" + uid
							+ "'");
					UserSession us = (UserSession) session.getAttribute("ctassert");
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + uid + ")登录。 (UserSession)session.getAttribute(ctassert)。");
					System.out.println("retStr:" + result);
					// The indexes used below assume thirteen fields in the same order as the
					// select list above. A reply with fewer parts throws
					// ArrayIndexOutOfBoundsException, which the SQLException handler does not
					// catch.
					String[] array = result.split("]]");

					String isAvailable_sql = "select sign from p_operator where loginid ='" + uid + "'";
					String isAvailable = DbUtil.sqlSELECT(conn, isAvailable_sql);
					// A sign of "0" is treated as a deactivated account; any other value,
					// including an empty reply, lets the login continue.
					if (isAvailable.equals("0")) {
						xmlUtils.errorHTML(res, "本帐号已经被管理员注销,请联系管理员！");
						conn.close();
						return;
					}
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + uid + ")登录。" + "BBBBBBBBBBBBBBBB。");
					vu = null;

					us = new UserSession();
					us.setID(array[0]);
					us.setLibcode(array[1]);
					us.setLoginID(array[2]);
					us.setName(array[3]);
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

					String libname = DbUtil.sqlSELECT(conn, "select SIMPLENAME from p_libcode where libcode='" + us.getLibcode() + "'");
					us.setLibName(libname);
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID()
				+ ")登录。us.setLibName(libname);。");

					String sql = "select competno from p_op_compets where operatorrecno=" + us.getID();
					String priv = DbUtil.sqlSELECT(conn, sql);
					// sqlSELECT's "-1" is handled here as a query failure, and the failing SQL
					// text is shown on the error page.
					if (priv.equals("-1")) {
						xmlUtils.errorHTML(res, "SQLExceptionErr:" + sql);
						conn.close();
						return;
					}

					us.setPrivilege(priv);
					us.setSessionXML();
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID()
				+ ")登录。us.setSessionXML()。");
					log.info("IP(" + us.getIP() + ")Loginid(" + us.getLoginID() + ")");

					// Both attributes are stored, so the next request from this session skips the
					// SSO lookup because loginid is already set.
					session.setAttribute("op", us);
					session.setAttribute("loginid", us.getLoginID());
					Cookies.add(res, "loginid", loginidM, 1800);
					System.out.println("时间：" + DateUtil.formatDateTime(DateUtil.getCurrentCNTimestamp()) + "，操作人员(" + us.getLoginID()
							+ ")登录。session.setAttribute(op, us);");
					// Updating the local variable lets the doRecommendBook branch below record the
					// recommendation under the loginid just established.
					loginid = us.getLoginID();
				}
			}
			SimpleDateFormat todaySdf = new SimpleDateFormat("yyyyMMdd");
			String todayStr = todaySdf.format(new Date());
			boolean viewMore = false;
			String viewMoreStr = req.getParameter("viewMore");
			if(viewMoreStr!=null && !"".equals(viewMoreStr)){
				// Boolean.valueOf accepts only "true" ignoring case; any other non-empty text
				// gives false.
				viewMore = Boolean.valueOf(viewMoreStr); 
			}
			// The key joins the yyyyMMdd date, the action and the viewMore flag, for example a
			// date followed by "hotBookRankingtrue". Each new day therefore misses the cache once
			// per action and flag, and nothing in this class removes the older entries.
			String key = todayStr + action + viewMore;
			System.out.println("key:====>>>>>>>" + key);
			if ("recommendBookList".equals(action)) {
				view = "list.jsp";
				String queryParam = req.getParameter("queryParam");
				String queryParamText = StringUtils.trimToEmpty(req.getParameter("queryParamText"));
				String pageNoStr = req.getParameter("pageNo");
				String pageSizeStr = req.getParameter("pageSize");
				Integer pageNo = 1;
				Integer pageSize = 10;
				if (pageNoStr != null && !"".equals(pageNoStr)) {
					// A non-numeric pageNo or pageSize throws NumberFormatException, which escapes
					// doPost because only SQLException is caught.
					pageNo = Integer.valueOf(pageNoStr);
				}
				if (pageSizeStr != null && !"".equals(pageSizeStr)) {
					pageSize = Integer.valueOf(pageSizeStr);
				}
				String filter = "";
				// A filter is added only when both the field name and its text are present;
				// otherwise the list covers every recent holding.
				if (StringUtils.isNotBlank(queryParam) && StringUtils.isNotBlank(queryParamText)) {
					queryParamText = queryParamText.trim();
					// 转义单引号后再拼入SQL
					String queryText = queryParamText.replace("'", "''");
					if ("isbn".equals(queryParam)) {
						MakeSql ms = new MakeSql();
						String tmp_isbn_value = ms.trim_(queryText);
						// A 13-character ISBN also matches on its ISBN-10 form, and a 10-character
						// one also matches on its ISBN-13 form built with the 978 prefix; any
						// other length gets a plain prefix match.
						if (tmp_isbn_value.length() == 13) {
							String _isbn_10 = ms.change_ISBN13_to_ISBN10(queryText);
							String isbn_10 = ms.add_con(_isbn_10, "1", "CNMARC").toUpperCase();
							isbn_10 = ms.trim_(isbn_10);
							filter = filter + " and h.bookrecno in (select bi.bookrecno from bib_isbnidx bi where (upper(bi.isbn) like '" + tmp_isbn_value.toUpperCase() + "%' or upper(bi.isbn) like '"
									+ isbn_10 + "%' ) ) ";
						} else if (tmp_isbn_value.length() == 10) {
							String isbn_13 = Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn_value, "978");
							filter = filter + " and h.bookrecno in (select bi.bookrecno from bib_isbnidx bi where (upper(bi.isbn) like '" + tmp_isbn_value.toUpperCase() + "%' or upper(bi.isbn) = '"
									+ isbn_13.toUpperCase() + "' )) ";
						} else {
							// This branch assigns filter instead of appending, which gives the
							// same result because filter is still empty when the isbn branch runs.
							filter = " and h.bookrecno in (select bi.bookrecno from bib_isbnidx bi where (upper(bi.isbn) like '" + tmp_isbn_value.toUpperCase() + "%') ) ";
						}
					}
					if ("title".equals(queryParam)) {
						String title = queryText;
						filter = filter + " and h.bookrecno in (select bt.bookrecno from bib_titidx bt where upper(bt.title) like '" + title.toUpperCase() + "%' ) ";
					}
					if ("author".equals(queryParam)) {
						String author = queryText;
						filter = filter + " and h.bookrecno in (select ba.bookrecno from bib_autidx ba where upper(ba.author) like '" + author.toUpperCase() + "%' ) ";
					}
					if ("subject".equals(queryParam)) {
						String subject = queryText;
						filter = filter + " and h.bookrecno in (select bs.bookrecno from bib_subidx bs where upper(bs.subject) like '" + subject.toUpperCase() + "%') ";
					}
					if ("classno".equals(queryParam)) {
						String classno = queryText;
						filter = filter + " and h.bookrecno in (select bc.bookrecno from bib_claidx bc where upper(bc.classno) like '" + classno.toUpperCase() + "%')";
					}
					if ("ctrlno".equals(queryParam)) {
						String ctrlno = queryText;
						filter = filter + " and h.bookrecno in (select bct.bookrecno from bib_ctrlidx bct where upper(bct.ctrlno) like '" + ctrlno.toUpperCase() + "%' )";
					}
					if ("publisher".equals(queryParam)) {
						String publisher = queryText;
						filter = filter + " and h.bookrecno in (select bp.bookrecno from bib_pubidx bp where upper(bp.publisher) like '" + publisher.toUpperCase() + "%')";
					}
					if ("pubdate".equals(queryParam)) {
						String pubdate = queryText;
						// pubdate, bookrecno and barcode are compared without upper(), so these
						// matches depend on the stored case.
						filter = filter + " and bi.pubdate like '" + pubdate + "%'";
					}
					if ("bookrecno".equals(queryParam)) {
						String bookrecno = queryText;
						filter = filter + " and bi.bookrecno='" + bookrecno + "'";
					}
					if ("callno".equals(queryParam)) {
						String callno = queryText;
						// The call number must match in full, while the other text fields are
						// prefix matches through LIKE with a trailing %.
						filter = filter + " and h.bookrecno in (select hld.bookrecno  from  holding hld  where  upper(hld.callno) = '" + callno.toUpperCase() + "')";
					}
					if ("barcode".equals(queryParam)) {
						String barcode = queryText;
						filter = filter + " and h.barcode ='" + barcode + "'";
					}
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String now = sdf.format(new Date());
				// The window runs from 180 days before today up to the start of tomorrow, so
				// holdings added today are included. Grouping returns each book once however many
				// copies it has. The two placeholders are the inclusive rownum bounds that
				// executeSql fills in.
				String sql = "select * from (select b.*,rownum as rw from( select  bi.bookrecno,bi.title,bi.author,bi.publisher,bi.pubdate,bi.isbn,bi.price  from holding h,biblios bi where h.bookrecno=bi.bookrecno and h.indate>=(to_date('" + now + "','yyyy-mm-dd')-180) and  h.indate<to_date('"
						+ now + "','YYYY-MM-DD')+1 " + filter
						+ " group by bi.bookrecno,bi.title,bi.author,bi.publisher,bi.pubdate,bi.isbn,bi.price) b) where rw between ? and ?";
				String sqlCount = "select count(*) c from ( select  bi.bookrecno,bi.title,bi.author,bi.publisher,bi.pubdate,bi.isbn,bi.price  from holding h,biblios bi where h.bookrecno=bi.bookrecno and h.indate>=(to_date('" + now + "','yyyy-mm-dd')-180) and  h.indate<to_date('"
						+ now + "','YYYY-MM-DD')+1 " + filter
						+ " group by bi.bookrecno,bi.title,bi.author,bi.publisher,bi.pubdate,bi.isbn,bi.price )";
				System.out.println("sql======>>>>>>>>>" + sql);
				System.out.println("sqlCount=======>>>>>>>>" + sqlCount);
				// An empty reply or "-1" from sqlSELECT leaves the total at zero rather than
				// failing the page.
				String ret = DbUtil.sqlSELECT(conn, sqlCount);
				Integer count = 0;
				if (!"".equals(ret) && !"-1".equals(ret)) {
					count = Integer.valueOf(ret);
				}
				// Recording the exact SQL text here lets a later executeSql call from this session
				// run it; any change to the text, even whitespace, makes the lookup fail.
				recommendBookSqls(session).add(sql);
				Pager pager = new Pager();
				pager.setTotalCount(count);
				pager.setSql(sql);
				pager.setPageNumber(pageNo);
				pager.setPageSize(pageSize);
				req.setAttribute("pager", pager);
				req.setAttribute("qp", queryParam);
				req.setAttribute("qpt", queryParamText);
				req.getRequestDispatcher(view).forward(req, res);
			} else if ("executeSql".equals(action)) {
				String sql = req.getParameter("sql");
				// Unknown or missing SQL ends the request with an empty response body.
				if (sql == null || !recommendBookSqls(session).contains(sql)) {
					return;
				}
				Integer pageNumber = Integer.valueOf(req.getParameter("pageNumber"));
				Integer pageSize = Integer.valueOf(req.getParameter("pageSize"));
				// Rows are numbered from 1, so pageNumber 3 with pageSize 10 gives startRow 21 and
				// endRow 30, matching "rw between ? and ?".
				int startRow = ((pageNumber - 1) * pageSize) + 1;
				int endRow = (pageNumber) * pageSize;
				// The statement and result set are not closed here; only the connection is closed,
				// in the finally block.
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setInt(1, startRow);
				ps.setInt(2, endRow);
				ResultSet rs = ps.executeQuery();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				while (rs.next()) {
					Map<String, Object> obj = new HashMap<String, Object>();
					obj.put("bookrecno", rs.getLong("bookrecno"));
					obj.put("title", rs.getString("title"));
					obj.put("author", rs.getString("author"));
					obj.put("publisher", rs.getString("publisher"));
					obj.put("pubdate", rs.getString("pubdate"));
					obj.put("isbn", rs.getString("isbn"));
					obj.put("price", rs.getString("price"));
					list.add(obj);
				}
				PrintWriter out = res.getWriter();
				// The page is returned as a JSON array of objects with the seven selected columns,
				// and bookrecno is read as a long.
				String listStr = JSONArray.fromObject(list).toString();
				out.println(listStr);
				out.flush();
				out.close();
			} else if ("doRecommendBook".equals(action)) {
				String bookrecno = req.getParameter("bookrecno");
				// Doubling quotes keeps the value inside its SQL literal. When the parameter is
				// null, both statements receive the literal text null.
				String safeBookrecno = bookrecno == null ? null : bookrecno.replace("'", "''");
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String now = sdf.format(new Date());
				
				String sql = "select count(*) from t_recommendBook where loginid='"+loginid+"' and bookrecno='"+safeBookrecno+"' and createtime>=(to_date('" + now + "','yyyy-mm-dd')-180) and  createtime<to_date('"
						+ now + "','YYYY-MM-DD')+1";
				int count = 0;
				String ret = DbUtil.sqlSELECT(conn,sql);
				if (!"".equals(ret) && !"-1".equals(ret)) {
					count = Integer.valueOf(ret);
				}
				
				Map<String,Object> msgMap = new HashMap<String, Object>();
				String msg = "";
				boolean success = false;
				// The same operator recommending the same book within the 180-day window gets a
				// failure message instead of a second row. The echoed number is HTML-escaped
				// because the message text is built from request input.
				if(count > 0){
					success = false;
					msg = "您已经推荐过书目记录号【"+StringEscapeUtils.escapeHtml(bookrecno)+"】！";
				}else{
					sql = "insert into t_recommendBook(loginid,bookrecno,createtime) values('"+loginid+"','"+safeBookrecno+"',sysdate) "; 
					int num = Integer.valueOf(DbUtil.sqlDML(conn,sql));
					// When the insert reports 0 rows or -1, success stays false and msg stays
					// empty.
					if( num == 0 || num == -1){
						//失败
					}else{
						success = true;
						msg = "书目记录号【"+StringEscapeUtils.escapeHtml(bookrecno)+"】推荐成功！";
					}
				}
				msgMap.put("msg", msg);
				msgMap.put("success", success);
				String msgMapStr = JSONObject.fromObject(msgMap).toString();
				PrintWriter out = res.getWriter();
				out.print(msgMapStr);
				out.flush();
			    out.close();
			}else if("viewRecommendBook".equals(action)){
				view = "viewRecommendBook.jsp";
				List<Map<String, Object>> list = null;
				//缓存中没有该key时查询数据库并放入缓存
				if(!map.containsKey(key)){
					int viewNum = 6;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String now = sdf.format(new Date());
					String sql = "select r.bookrecno,b.title,count(r.bookrecno) c from t_recommendBook r,BIBLIOS b"+ 
							" where r.bookrecno=b.bookrecno and r.createtime>=(to_date('" + now + "','yyyy-mm-dd')-180) and  r.createtime<to_date('"
							+ now + "','YYYY-MM-DD')+1"+
							" group by r.bookrecno,b.title order by c desc,r.bookrecno  ";
					Statement state = conn.createStatement();
					if(!viewMore){ 
						sql = " select * from ("+sql+" ) where rownum <="+viewNum;
					}
					System.out.println("viewRecommendBook(viewMore:"+viewMore+") sql:===========>>>>>>>>>" + sql);
					ResultSet rs = state.executeQuery(sql);
					list = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("bookrecno", rs.getLong("bookrecno"));
						obj.put("title", rs.getString("title"));
						obj.put("c", rs.getInt("c"));
						list.add(obj);
					}
					map.put(key, list);
				}else{
					list = map.get(key);
				}
				req.setAttribute("list", list);
				req.getRequestDispatcher(view).forward(req, res);
			}else if("hotBookRanking".equals(action)){
				view = "hotBookRanking.jsp";
				List<Map<String, Object>> list = null;
				if(!map.containsKey(key)){
					int viewNum = 6;
					// Unlike the other rankings, this one is always truncated: 6 rows normally and
					// 200 with viewMore. It only counts log_cir rows of logtype '30001' in the
					// current yyyy-mm.
					if (viewMore) {
						viewNum = 200;
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
					String currentMonth = sdf.format(new Date());
					String sql = "select h.bookrecno,b.title,count(*) c from log_cir l,holding h,biblios b where l.data3=h.barcode and h.bookrecno=b.bookrecno "
							+ "and logtype='30001' and to_char(l.regtime,'yyyy-mm')='"
							+ currentMonth
							+ "' group by h.bookrecno,b.title order by c desc";
					sql = "select * from (" + sql + ") where rownum<=" + viewNum;
					System.out.println("hotBookRanking(viewMore:"+viewMore+") sql:=========>>>>>>>>" + sql);
					Statement state = conn.createStatement();
					ResultSet rs = state.executeQuery(sql);
					list = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("bookrecno", rs.getLong("bookrecno"));
						obj.put("title", rs.getString("title"));
						obj.put("c", rs.getInt("c"));
						list.add(obj);
					}
					map.put(key, list);
				}else{
					list = map.get(key);
				}
				req.setAttribute("list", list);
				req.getRequestDispatcher(view).forward(req, res);
			}else if("borrowBookRanking".equals(action)){
				view = "borrowBookRanking.jsp";
				List<Map<String, Object>> list = null;
				if (!map.containsKey(key)) {
					int viewNum = 6;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
					String currentYear = sdf.format(new Date());
					// Rows for the current year are grouped by library. perCapitaBorrowBookRanking
					// runs the same query but stores it under a different cache key, because the
					// action is part of the key.
					String sql = "select l.libcode,pl.name,count(*) c from log_cir l,p_libcode pl  "
							+ "where l.libcode=pl.libcode and l.logtype='30001' and to_char(l.regtime,'yyyy')='"
							+ currentYear + "'" + " group by l.libcode,pl.name order by c desc";
					if(!viewMore){
						sql = "select * from ( " + sql + " ) where rownum<=" + viewNum;
					}
					System.out.println("borrowBookRanking(viewMore:"+viewMore+") sql:========>>>>>>>>>>>>" + sql);
					Statement state = conn.createStatement();
					ResultSet rs = state.executeQuery(sql);
					list = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("libcode", rs.getString("libcode"));
						obj.put("name", rs.getString("name"));
						obj.put("c", rs.getInt("c"));
						list.add(obj);
					}
					map.put(key, list);
				}else{
					list = map.get(key);
				}
				req.setAttribute("list", list);
				req.getRequestDispatcher(view).forward(req, res);
			}else if ("perCapitaBorrowBookRanking".equals(action)) {
				view = "perCapitaBorrowBookRanking.jsp";
				List<Map<String, Object>> list = null;
				if (!map.containsKey(key)) {
					int viewNum = 6;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
					String currentYear = sdf.format(new Date());
					String sql = "select l.libcode,pl.name,count(*) c from log_cir l,p_libcode pl "
							+ " where l.libcode=pl.libcode and l.logtype='30001' and to_char(l.regtime,'yyyy')='"
							+ currentYear + "' group by l.libcode,pl.name order by c desc";
					if(!viewMore){
						sql = "select * from ( " + sql + " ) where rownum<=" + viewNum;
					}
					System.out.println("perCapitaBorrowBookRanking(viewMore:"+viewMore+") sql:=========>>>>>>>>>" + sql);
					Statement state = conn.createStatement();
					ResultSet rs = state.executeQuery(sql);
					list = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						// A second statement runs once per library row, so n libraries cost n+1
						// queries the first time each day.
						Statement state2 = conn.createStatement();
						ResultSet rs2 = state2.executeQuery("select count(*) cc from reader where rdlib='"
								+ rs.getString("libcode") + "'");
						double val = 0d;
						double c = rs.getDouble("c");
						if (rs2.next()) {
							double cc = rs2.getDouble("cc");
							// Both counts are doubles, so 150 loans over 40 readers gives 3.75,
							// formatted below as "3.75". A library with zero readers gives
							// Infinity instead of throwing an exception.
							val = c / cc;
						}
						rs2.close();
						state2.close();
						DecimalFormat df = new DecimalFormat("#0.00");
						obj.put("libcode", rs.getString("libcode"));
						obj.put("name", rs.getString("name"));
						obj.put("val", df.format(val));
						list.add(obj);
					}
					map.put(key, list);
				}else{
					list = map.get(key);
				}
				req.setAttribute("list", list);
				req.getRequestDispatcher(view).forward(req, res);
			}else if ("inHoldRanking".equals(action)) {
				view = "inHoldRanking.jsp";
				List<Map<String, Object>> list = null;
				if(!map.containsKey(key)){
					int viewNum = 6;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
					String currentYear = sdf.format(new Date());
					// Holdings are grouped by owning library, counting only copies whose indate
					// falls in the current year.
					String sql = "select h.orglib,pl.name,count(h.orglib) c from holding h,p_libcode pl where h.orglib=pl.libcode and to_char(h.indate,'yyyy')='"
							+ currentYear + "' group by h.orglib,pl.name order by c desc ";
					if(!viewMore){
						sql = "select * from (" + sql + ") where rownum<=" + viewNum;
					}
					System.out.println("inHoldRanking(viewMore:"+viewMore+") sql:=======>>>>>>>>>" + sql);
					Statement state = conn.createStatement();
					ResultSet rs = state.executeQuery(sql);
					list = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("libcode", rs.getString("orglib"));
						obj.put("name", rs.getString("name"));
						obj.put("c", rs.getInt("c"));
						list.add(obj);
					}
					map.put(key, list);
				}else{
					list = map.get(key);
				}
				req.setAttribute("list", list);
				req.getRequestDispatcher(view).forward(req, res);
			}else if("perCapitaInHoldRanking".equals(action)){
				view = "perCapitaInHoldRanking.jsp";
				List<Map<String, Object>> list = null;
				if(!map.containsKey(key)){
					int viewNum = 6;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
					String currentYear = sdf.format(new Date());
					String sql = "select h.orglib,pl.name,count(h.orglib) c from holding h,p_libcode pl where h.orglib=pl.libcode and to_char(h.indate,'yyyy')='"
							+ currentYear + "' group by h.orglib,pl.name order by c desc ";
					if(!viewMore){
						sql = "select * from (" + sql + ") where rownum<=" + viewNum;
					}
					System.out.println("perCapitaInHoldRanking(viewMore:"+viewMore+") sql:=======>>>>>>>>>" + sql);
					Statement state = conn.createStatement();
					ResultSet rs = state.executeQuery(sql);
					list = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						Statement state2 = conn.createStatement();
						ResultSet rs2 = state2.executeQuery("select count(*) cc from p_operator where libcode='"
								+ rs.getString("orglib") + "'");
						double c = rs.getDouble("c");
						double val = 0d;
						if (rs2.next()) {
							double cc = rs2.getDouble("cc");
							val = c / cc;
						}
						rs2.close();
						state2.close();
						DecimalFormat df = new DecimalFormat("#0.00");
						// The key is "orglib" here, while inHoldRanking exposes the same value as
						// "libcode"; each JSP must read its own name.
						obj.put("orglib", rs.getString("orglib"));
						obj.put("name", rs.getString("name"));
						obj.put("val", df.format(val));
						list.add(obj);
					}
					map.put(key, list);
				}else{
					list = map.get(key);
				}
				req.setAttribute("list", list);
				req.getRequestDispatcher(view).forward(req, res);
			}
		} catch (SQLException e) {
			// SQL failures are only printed, so the client receives whatever was written before
			// the failure, often an empty body.
			e.printStackTrace();
		} finally {
			try {
				// The check lets branches that already closed the connection reach this block
				// without a second close.
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Prints true: "abc" was put as its own key, and the longer key "abcd" does not affect the
	 * lookup.
	 */
	public static void main(String[] args) {
		Map<String,String> m = new HashMap<String, String>();
		m.put("abcd", "123");
		m.put("abc", "111");
		System.out.println(m.containsKey("abc"));
	}
}
