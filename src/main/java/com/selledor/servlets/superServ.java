/*
 * Answers XML requests from a cataloguing client. Each request names an action in the cmdACT
 * parameter and gets back an XML page for that action. processRequest first checks for a logged-in
 * UserSession, borrows a pooled database connection and makes sure a CalSession is stored in the
 * HTTP session. It then runs exactly one action branch, such as MARC lookup, configuration lookup,
 * bibliographic or holding search, MARC format conversion, batch check-off or order listing. The
 * connection is released in the finally block on every path. The static MARC converters read their
 * mapping files from classesDir, which init sets once when the servlet starts.
 */
package com.selledor.servlets;

import com.interlib.MarcChange.MarcTranslate;
import com.interlib.solr.service.BiblioSolrService;
import com.interlib.solr.service.HoldingSolrService;
import com.interlib.solr.service.impl.BiblioSolrServiceImpl;
import com.interlib.solr.service.impl.HoldingSolrServiceImpl;
import com.selledor.utils.AuthorNo;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.CalisProxClient;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.FoursquareAuthorNo;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.marcUtil;
import com.selledor.utils.superServUtil;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class superServ
 */
public class superServ extends HttpServlet {
	private static final Logger logger = Logger.getLogger(Z3950Search.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Shared connection cache taken once in init. Every request borrows its own Connection from
	 * it, and processRequest always releases that Connection.
	 */
	DbConnectionCache cp;

	/**
	 * Static, so every instance of this servlet shares these paths, and the static converters
	 * getCNMARC and getUSMARC can use classesDir without an instance. Both paths stay empty until
	 * init has run.
	 */
	public static String servletRootDir = "";
	public static String classesDir = "";

	/**
	 * Gets the connection cache and works out the web application's real root and its
	 * WEB-INF/classes folder. Any failure is rethrown as a ServletException carrying only the
	 * message text, so the servlet does not start.
	 */
	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		try {
			cp = DbConnectionCache.getInstance();
			servletRootDir = config.getServletContext().getRealPath("");
			classesDir = servletRootDir + File.separator + "WEB-INF"
					+ File.separator + "classes";
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	/**
	 * Destroys the servlet.
	 */
	public void destroy() {

	}

	/**
	 * GET and POST both end here. The order matters: session check, then connection, then
	 * CalSession, then one cmdACT branch. Each branch writes its own response and returns, and an
	 * unmatched command gets an error message. Any exception is rethrown as a ServletException,
	 * and the finally block closes the connection if a branch has not already closed it.
	 */
	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		Connection con = null;
		// Must run before any getParameter call, or non-ASCII parameter values such as Chinese
		// search keys would be decoded with the container's default charset.
		req.setCharacterEncoding("UTF-8");
		// These three headers stop browsers and proxies from caching the XML, so repeated calls
		// with the same parameters always reach the database.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);
		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		// Without an "op" UserSession the client is sent to the no-login page, and no connection
		// is taken.
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}
		superServUtil sSU = new superServUtil();
		SimpleDateFormat sFmt = new SimpleDateFormat(
				"yyyy年MM月dd日  HH:mm:ss.SSSSS");
		// The Solr services are built fresh on every request and used only by the search branches
		// that do not go to the database.
		BiblioSolrService biblioSolrService = new BiblioSolrServiceImpl();
		HoldingSolrServiceImpl impl = new HoldingSolrServiceImpl();
		try {
			con = cp.getConnection();

			CalSession cs = null;
			CalSession tmpcs = (CalSession) session.getAttribute("cal");
			CalisProxClient calis = (CalisProxClient) session
					.getAttribute("calis");
			String cmdACT = req.getParameter("cmdACT");
			// An existing CalSession is reused for every command except searchZ3950, which always
			// builds a new one. A new one is initialised from the database, gets its Z39.50
			// settings loaded if none were found, and replaces the one stored under "cal".
			if (tmpcs != null && !cmdACT.equals("searchZ3950")) {
				cs = tmpcs;
			} else {
				cs = new CalSession();
				cs.setLoginID(us.getLoginID());
				cs.init(con);
				if (cs.getZ3950P() == null)
					cs.initZ3950p(con);
				session.setAttribute("cal", cs);
			}
			// 通过bookrecno得到书目
			if (cmdACT.equals("getMarc")) {
				String bookrecno = req.getParameter("bookrecno");
				String db = req.getParameter("db");
				String marcStr = req.getParameter("marc");
				String showDom = req.getParameter("showDom");
				if (marcStr == null)
					marcStr = "";

				Date d = new Date();
				String marc = sSU.getMarc(con, db, bookrecno);

				d = new Date();

				// For a non-empty record from any db other than "mid", the <CLASSNO> element is
				// moved outside <MARC>. For example, marc "<F>x</F><CLASSNO>A</CLASSNO>" becomes
				// "<MARC><F>x</F></MARC><CLASSNO>A</CLASSNO>". Everything after <CLASSNO> moves
				// out with it, and both tags must be present for the split to happen.
				String xmlString = "<MARC>" + marc + "</MARC>";
				// 把分类号标签<CLASSNO></CLASSNO>单独放在<MARC>之外
				if (!"".equals(marc) && db.compareToIgnoreCase("mid") != 0) {
					int i = marc.indexOf("<CLASSNO>");
					int j = marc.indexOf("</CLASSNO>");
					if (i > -1 && j > -1) {
						xmlString = "<MARC>"
								+ marc.substring(0, i)
								+ "</MARC>"
								+ marc.substring(i);
					}
				}
				// With showDom=true the result is wrapped in one <ALLDATA> root. Otherwise the
				// split form above has two top-level elements.
				if (showDom != null && showDom.equals("true"))
					xmlString = "<ALLDATA>" + xmlString + "</ALLDATA>";
				xmlUtils.showXMLPage(res, xmlString);

				return;
			}
			// 取用户所在图书馆信息（采编系统）
			if (cmdACT.equals("getUserInfo")) {
				String UserLib = us.getLibcode();
				String sql = "";
				// Builds one string of many SELECTs joined by "]]" and hands it to
				// DbUtil.xmlBatch. Most tables appear twice: once with all rows, and once filtered
				// to the user's library, where libcode '999' is included next to the user's own
				// code for bctype, budget and vendor. Adding or reordering a statement changes the
				// batch the client receives.
				sql += "select a.*,rowid from p_libcode a";
				sql += "]]select a.*,rowid from p_libcode a where libcode='"
						+ UserLib + "'";

				sql += "]]select a.*, rowid from p_local a";
				sql += "]]select a.*,rowid from p_local a where libcode='"
						+ UserLib + "'";

				sql += "]]select a.*,rowid from p_bctype a order by libcode";
				sql += "]]select a.*,rowid from p_bctype a where libcode='999' or libcode="
						+ "'" + UserLib + "' order by libcode";
				sql += "]]select a.*, rowid from p_currency a";

				sql += "]]select a.*,rowid from budget a order by budgetno";
				sql += "]]select a.*, rowid from budget a where libcode='999' or libcode='"
						+ UserLib + "' order by budgetno";
				sql += "]]select * from p_bindinfo";
				sql += "]]select vendorno,password,libcode,name,address,email,telno,postcode,relateman,bank,account,score,memoinfo,rowid from vendor   order by name";
				// 按图书馆区分的供应商
				sql += "]]select vendorno,password,libcode,name,address,email,telno,postcode,relateman,bank,account,score,memoinfo, rowid from vendor  where libcode='999' or libcode='"
						+ UserLib + "'";

				// 流通模块
				sql += "]]select * from p_mediatype ";
				sql += "]]select * from p_booksource ";
				sql += "]]select * from p_holdstate ";

				// 操作员批次配置
				sql += "]]select b.sign,b.vendorno,b.budgetno,a.* from p_operator a, p_batch b where a.orderbatch = b.batchno and a.loginid = '"
						+ us.getLoginID() + "'";

				sql += "]]select * from work_para where userid = '"
						+ us.getLoginID() + "'";

				sql += "]]select b.sign,b.vendorno,b.budgetno,a.checkbatch from p_operator a, p_batch b where a.checkbatch = b.batchno and a.loginid = '"
						+ us.getLoginID() + "'";

				sql += "]]select a.RECNO, a.libcode,a.loginid,a.passwd,a.roleno,a.name,a.email,a.telno,a.ctrlarea,a.marcname,a.booktype,a.orderbatch,a.checkbatch,a.aqutmp,a.caltmp,"
						+ " a.z3950add,a.worksite,a.style,a.predisthold,a.bookorderno,b.simplename,c.descripe,a.isdisplayname,a.Z3950_DATACENTER from p_operator a, p_libcode b,p_marc c where a.marcname=c.marcname and a.booktype=c.booktype"
						+ " and a.libcode= b.libcode and a.loginid = '"
						+ us.getLoginID() + "'";

				sql += "]]select * from z3950add";

				sql += "]]select * from p_m_unifield";
				sql += "]]select a.identify,a.fieldname||';'||a.fixlen||';'||a.need||';'||a.len||';'||a.remore as config from p_m_field a,p_operator b"
						+ " where b.loginid='"
						+ us.getLoginID()
						+ "' and a.marcname=b.marcname and a.booktype=b.booktype order by a.identify";
				sql += "]]select marcname,booktype,descripe from p_marc";
				String xmlString = DbUtil.xmlBatch(con, sql);
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 取控制号
			if (cmdACT.equals("getCtrlno")) {
				// The control number comes from superServUtil.getControlNo for the current login
				// and is returned in a single <CTRLNO> element.
				String ctrlno = sSU.getControlNo(con, us.getLoginID());
				String xmlString = "<CTRLNO>" + ctrlno + "</CTRLNO>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 记录某个表的日志
			if (cmdACT.equals("LogManager")) {
				// Each of the six parameters becomes "" when missing and is trimmed otherwise. The
				// log table is set on the UserSession before us.log writes the entry. This branch
				// writes no response body.
				String tablename = req.getParameter("tablename");
				if (tablename == null)
					tablename = "";
				else
					tablename = tablename.trim();
				String logtype = req.getParameter("logtype");
				if (logtype == null)
					logtype = "";
				else
					logtype = logtype.trim();

				String data1 = req.getParameter("data1");
				if (data1 == null)
					data1 = "";
				else
					data1 = data1.trim();

				String data2 = req.getParameter("data2");
				if (data2 == null)
					data2 = "";
				else
					data2 = data2.trim();
				String data3 = req.getParameter("data3");
				if (data3 == null)
					data3 = "";
				else
					data3 = data3.trim();
				String data4 = req.getParameter("data4");
				if (data4 == null)
					data4 = "";
				else
					data4 = data4.trim();
				us.setLogtab(tablename);
				us.log(con, logtype, data1, data2, data3, data4);
				return;
			}
			// 查询Z39.50的具体信息
			if (cmdACT.equals("getZ3950Msg")) {
				String z3950address = req.getParameter("z3950address");
				// Returns every column of the z3950add rows whose name equals the given address,
				// after passing the name through StringUtil.changeForSafeSql.
				String sql = "select * from z3950add where name = '"
						+ StringUtil.changeForSafeSql(z3950address) + "'";
				String xmlString = DbUtil.xmlQuery(con, sql);
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 取书目格式配置
			if (cmdACT.equals("getMarcConfig")) {
				// A missing or empty booktype falls back to "1" and marcname to "CNMARC". The
				// field definitions come back sorted by identify.
				String booktype = req.getParameter("booktype");
				if (booktype == null || "".equals(booktype))
					booktype = "1";
				String marcname = req.getParameter("marcname");
				if (marcname == null || "".equals(marcname))
					marcname = "CNMARC";
				String sql = "select identify,fieldname,fixlen,need,len,remore from p_m_field where marcname='"
						+ StringUtil.changeForSafeSql(marcname)
						+ "' and booktype='"
						+ StringUtil.changeForSafeSql(booktype)
						+ "' order by identify";
				String xmlString = DbUtil.xmlQuery(con, sql);

				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 通过bookrecno得到书目记录对象属性
			if (cmdACT.equals("getBookrecnoMsg")) {
				Date d = new Date();
				String bookrecno = req.getParameter("bookrecno");
				// A missing bookrecno is replaced by an empty key, and a present one is trimmed
				// before it is put into the query.
				String sql = "select marcformat,booktype,finish,createman,catalogman,checkman,bibstate from biblios where bookrecno='"
						+ (bookrecno == null ? "" : StringUtil.changeForSafeSql(bookrecno.trim())) + "'";
				String xmlString = DbUtil.xmlQuery(con, sql);
				d = new Date();
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 获得分编的种次号
			if (cmdACT.equals("getAuthorMsg")) {
				String bookrecno = req.getParameter("bookrecno");
				marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");

				// The operator's CALLNOSIGN setting picks the author-number scheme. "1" uses
				// AuthorNo and "2" uses FoursquareAuthorNo. Any other value returns an empty
				// <AUTHORNO>.
				String isAuthorno = DbUtil
						.sqlSELECT(con,
								"select CALLNOSIGN from work_para where userid='"
										+ us.getLoginID() + "'");

				String auStr = "";
				String authorno = "";
				String retStr = "";
				if (isAuthorno.equals("1")) {
					AuthorNo author = new AuthorNo();

					auStr = author.retAuthorNo(null, 2, marPrice, con, us);
					// retAuthorNo returns two parts separated by "]}". For example, "K12]}<X/>"
					// gives authorno "K12" and retStr "<X/>", and retStr is appended after the
					// <AUTHORNO> element.
					authorno = auStr.split("]}")[0].trim();
					retStr = auStr.split("]}")[1].trim();
				}
				if (isAuthorno.equals("2")) {
					FoursquareAuthorNo author = new FoursquareAuthorNo();
					authorno = author.retName(marPrice, con, us);
				}
				String xmlString = "<AUTHORNO>" + authorno + "</AUTHORNO>";
				xmlString += retStr;
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 书目查找
			if (cmdACT.equals("srchBib")) {
				String idxname = req.getParameter("idxname");
				String keyval = req.getParameter("keyval");
				String booktype = req.getParameter("booktype");
				String marcname = req.getParameter("marcname");
				String isSearchDb = req.getParameter("searchDb");// 是否通过数据库搜索(否则通过solr)
				String bibLimit = req.getParameter("bibLimit");

				if (bibLimit == null || bibLimit.equals(""))// 如果bibLimit为空，那么默认设置为1000
					bibLimit = "1000";
				// The limits are parsed here, so a non-numeric bibLimit or midLimit throws
				// NumberFormatException, which reaches the outer catch. The search calls below
				// still receive the original strings.
				int bibLimit_int = Integer.parseInt(bibLimit);

				String midLimit = req.getParameter("midLimit");
				if (midLimit == null || midLimit.equals(""))// 如果midLimit为空，那么默认设置为500
					midLimit = "500";
				int midLimit_int = Integer.parseInt(midLimit);
				String isSearchAllMarc = req.getParameter("isLimitedSearch");
				boolean isSearchAll = false;
				if (isSearchAllMarc == null || isSearchAllMarc.equals(""))
					isSearchAllMarc = "limitedMarc";
				if (isSearchAllMarc.equals("unLimitedMarc"))
					isSearchAll = true;

				String bib = "";
				// The key is lowercased before any route is chosen, so the database and the Solr
				// searches both get the lowercase form.
				keyval = keyval.toLowerCase();
				// 条码、索书号、分类号检索走馆藏，其余走书目
				if (idxname == null || idxname.equals("hld.barcode")
						|| idxname.equals("hld.callno")
						|| idxname.equals("d.classno")) {
					// Barcode, call number, class number and a null idxname go to the holding
					// search, and every other index goes to the bibliographic search. In both
					// cases searchDb=1 sends the query to the database through SearchBiblios
					// instead of Solr.
					if (isSearchDb != null && isSearchDb.equals("1"))
						bib = sSU.SearchBiblios(con, idxname, keyval, booktype,
								marcname, bibLimit);
					else
						bib = sSU.SearchHolding_new(idxname, keyval, booktype,
								marcname, bibLimit, impl, isSearchAll);
				} else {
					if (isSearchDb != null && isSearchDb.equals("1"))
						bib = sSU.SearchBiblios(con, idxname, keyval, booktype,
								marcname, bibLimit);
					else
						bib = sSU.SearchBiblios_new(idxname, keyval, booktype,
								marcname, bibLimit, biblioSolrService,
								isSearchAll);
				}
				// Only single-index searches also query the intermediate store, limited by
				// midLimit. For multiSearch, <MID> stays empty.
				String mid = "";
				// 多组合查找中不查中间库
				if (!idxname.equals("multiSearch"))
					mid = sSU.SearchMid(con, idxname, keyval, booktype,
							marcname, midLimit);

				String xmlString = "<SRCHRESULT><BIB>" + bib + "</BIB>"
						+ "<MID>" + mid + "</MID></SRCHRESULT>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 查询重书
			if (cmdACT.equals("searchBookRepeat")) {
				String idxname = req.getParameter("idxname");
				String keyval = req.getParameter("keyval");
				String booktype = req.getParameter("booktype");
				String marcname = req.getParameter("marcname");
				String limit = req.getParameter("limit");
				if (limit == null || limit.equals(""))
					limit = "500";
				// The duplicate check defaults to 500 rows and also receives the UserSession.
				int limit_int = Integer.parseInt(limit);
				String xmlString = "";
				xmlString = sSU.SearchBibliosRepeat(con, idxname, keyval,
						booktype, marcname, limit_int, us);
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 查找
			if (cmdACT.equals("searchBook")) {
				String idxname = req.getParameter("idxname");
				String keyval = req.getParameter("keyval");
				String booktype = req.getParameter("booktype");
				String marcname = req.getParameter("marcname");
				String bibLimit = req.getParameter("bibLimit");
				String isSearchDb = req.getParameter("searchDb");// 是否通过数据库搜索(否则通过solr)
				if (bibLimit == null || bibLimit.equals(""))// 如果bibLimit为空，那么默认设置为1000
					bibLimit = "1000";
				int bibLimit_int = Integer.parseInt(bibLimit);
				String midLimit = req.getParameter("midLimit");
				if (midLimit == null || midLimit.equals(""))// 如果midLimit为空，那么默认设置为500
					midLimit = "500";
				int midLimit_int = Integer.parseInt(midLimit);
				Date d = new Date();
				String isSearchAllMarc = req.getParameter("isLimitedSearch");
				boolean isSearchAll = false;
				if (isSearchAllMarc == null || isSearchAllMarc.equals(""))
					isSearchAllMarc = "limitedMarc";
				if (isSearchAllMarc.equals("unLimitedMarc"))
					isSearchAll = true;
				String isFrontMatch = "0";

				isFrontMatch = req.getParameter("isFrontMatch");
				if (isFrontMatch == null)
					isFrontMatch = "0";
				String xmlString = "";
				// The database path is taken when searchDb=1 or when the index is a barcode, call
				// number or class number. Every other index goes through Solr.
				if ((isSearchDb != null && isSearchDb.equals("1"))
						|| idxname == null || idxname.equals("hld.barcode")
						|| idxname.equals("hld.callno")
						|| idxname.equals("d.classno")) {
					// Only on the database path, a "Keyword" suffix is cut from the index name.
					// For example, "titleKeyword" becomes "title".
					if (idxname.indexOf("Keyword") != -1)
						idxname = idxname.substring(0, idxname
								.indexOf("Keyword"));
					xmlString = sSU.SearchBook(con, idxname, keyval, booktype,
							marcname, bibLimit_int, midLimit_int,
							us.getLibcode(), isSearchAll, isFrontMatch);
				} else {
					// Lowercasing happens only on the Solr path. The database path keeps the key's
					// case and also passes isFrontMatch, which defaults to "0".
					keyval = keyval.toLowerCase();
					xmlString = sSU.SearchBook_new(con, idxname, keyval,
							booktype, marcname, bibLimit_int, midLimit_int,
							us.getLibcode(), biblioSolrService, isSearchAll);
				}
				d = new Date();
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 保存默认配货地
			if (cmdACT.equals("saveDistLocal")) {
				String config = req.getParameter("config");
				// Whatever saveDistLocalcode returns, whether a status or a value, is sent back
				// inside <PREDISTLOCAL>.
				String xmlString = "<return><PREDISTLOCAL>"
						+ sSU.saveDistLocalcode(con, config, us.getLoginID())
						+ "</PREDISTLOCAL></return>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 清除配货地
			if (cmdACT.equals("ClearDistLocal")) {
				try {
					// Clears PREDISTLOCAL only when the stored value is neither blank nor the text
					// "null". An sqlDML result of "-1" is reported as failure.
					String preHold = DbUtil
							.sqlSELECT(
									con,
									"select PREDISTLOCAL from p_operator where loginid='"
										   + us.getLoginID() + "'");
					preHold = preHold.trim();
					String xmlString = "";
					if (!preHold.equals("") && !preHold.equals("null")) {
						String reqs = DbUtil
								.sqlDML(
										con,
										"update p_operator set PREDISTLOCAL='' where loginid='"
											   + us.getLoginID() + "'");
						if (!reqs.equals("-1"))
							xmlString = "<return><PREDISTLOCAL>成功清除默认设置</PREDISTLOCAL></return>";
						else
							xmlString = "<return><PREDISTLOCAL>清除默认设置失败</PREDISTLOCAL></return>";
					} else {
						xmlString = "<return><PREDISTLOCAL>没有默认设置</PREDISTLOCAL></return>";
					}
					xmlUtils.showXMLPage(res, xmlString);

					return;
				} catch (SQLException sqle) {
					// On an SQLException the error is printed and the method returns without
					// writing any XML.
					System.out
							.println("The method QuitDistHold for class dcheck throws SQLException:"
									+ sqle);
					return;
				}
			}
			// 格式转换
			if (cmdACT.equals("getTranslateMarc")) {
				String marcString = req.getParameter("marc");
				// 格式转换之后的Marc类型
				String mType = "";
				// 要转换成的marc格式(USMARC或者CNMARC)
				String marcChangeFormat = req.getParameter("marcFormat");
				String xmlString = "";
				if (marcString == null)
					marcString = "";
				if (marcChangeFormat == null)
					marcChangeFormat = "";
				System.out.println("old marc:" + marcString);
				// Only "CNMARC" and "USMARC" trigger a conversion. Any other value returns the
				// MARC unchanged with an empty <TYPE>.
				if (marcChangeFormat.equals("CNMARC")) {
					mType = "CNMARC";
					marcString = getCNMARC(marcString, classesDir);
				} else if (marcChangeFormat.equals("USMARC")) {
					mType = "USMARC";
					marcString = getUSMARC(marcString, classesDir);
				}
				xmlString = marcString;

				xmlString = "<RETURN><MARCCONTENT>" + marcString
						+ "</MARCCONTENT><TYPE>" + mType + "</TYPE></RETURN>";

				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 多组合查找
			if (cmdACT.equals("multiSearch")) {
				// Builds one Solr-style query from up to three index/key pairs. Each non-empty key
				// becomes "index:key*", and the terms are joined with " && ". For example,
				// title/java plus isbn/978-7-1 gives "title:java* && isbn:97871*".
				String idxname1 = req.getParameter("idxname1");
				String keyval1 = req.getParameter("keyval1");

				String idxname2 = req.getParameter("idxname2");
				String keyval2 = req.getParameter("keyval2");

				String idxname3 = req.getParameter("idxname3");
				String keyval3 = req.getParameter("keyval3");

				String booktype = req.getParameter("booktype");
				String marcname = req.getParameter("marcname");

				String searchVal = "";
				String type = "";
				System.out.println("multiSearch:" + keyval2);
				String isSearchAllMarc = req.getParameter("isLimitedSearch");
				boolean isSearchAll = false;
				if (isSearchAllMarc == null || isSearchAllMarc.equals(""))
					isSearchAllMarc = "limitedMarc";
				if (isSearchAllMarc.equals("unLimitedMarc"))
					isSearchAll = true;

				// isbn检索去掉连字符
				if (idxname2.trim().equals("isbn")) {
					// Hyphens are removed from ISBN keys so they match the stored form. The second
					// and third pairs are cleaned here before the null check below, which repeats
					// the removal.
					keyval2 = keyval2.replaceAll("-", "");
				}
				if (idxname3.trim().equals("isbn")) {
					keyval3 = keyval3.replaceAll("-", "");
				}
				if (keyval1 != null && !keyval1.equals("")) {
					if (idxname1.trim().equals("isbn")) {
						keyval1 = keyval1.replaceAll("-", "");
					}
					searchVal = idxname1 + ":" + keyval1 + "*";
				}

				if (keyval2 != null && !keyval2.equals("")) {
					if (idxname2.trim().equals("isbn")) {
						keyval2 = keyval2.replaceAll("-", "");
					}
					if (!searchVal.equals(""))
						searchVal += " && ";
					searchVal += idxname2 + ":" + keyval2 + "*";
				}
				if (keyval3 != null && !keyval3.equals("")) {
					if (idxname3.trim().equals("isbn")) {
						keyval3 = keyval3.replaceAll("-", "");
					}
					if (!searchVal.equals(""))
						searchVal += " && ";
					searchVal += idxname3 + ":" + keyval3 + "*";
				}
				System.out.println("searchVal:" + searchVal);

				String bib = "";
				bib = sSU.SearchMultiBook("multiSearch", searchVal, booktype,
						marcname, isSearchAll, biblioSolrService);
				String mid = "";// 中间库

				// This branch never searches the intermediate store, so <MID> is always empty.
				String xmlString = "<SRCHRESULT><BIB>" + bib + "</BIB>"
						+ "<MID>" + mid + "</MID></SRCHRESULT>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
			// 批量审校书目
			if (cmdACT.equals("batchFinsh")) {
				// Needs the Biblio_checkMARC privilege. Without it, a message is returned and the
				// connection is closed early.
				if (!us.hasPriv("Biblio_checkMARC")) {
					xmlUtils
							.showXMLPage(res,
									"<MESSAGE>您没有审校的权限！</MESSAGE>");
					con.close();
					return;
				}
				@SuppressWarnings("unused")
				String batchno = req.getParameter("batchno");
				String bookrecnos = req.getParameter("bookrecnos");
				@SuppressWarnings("unused")
				String[] bookResult = req.getParameterValues("bookResult");
				// bookrecnos is put straight into the IN list, so it must contain only digits,
				// commas, single quotes and whitespace. For example, "'12','13'" passes, while
				// anything with letters or semicolons is refused.
				if (bookrecnos == null || !bookrecnos.matches("[0-9,'\\s]+")) {
					xmlUtils.showXMLPage(res, "<MESSAGE>操作失败！</MESSAGE>");
					return;
				}

				// Marks every listed record with finish=9 and stamps the checker's login and the
				// database time.
				String sql = "update biblios set finish=9,CHECKMAN='"
						+ us.getLoginID()
						+ "',CHECKTIME=sysdate  where bookrecno in("
						+ bookrecnos + ")";
				String message = "成功！";
				String ret = "";
				try {
					ret = DbUtil.sqlDML(con, sql);
					// sqlDML returns "-1" on failure. Any other value is reported back as the
					// number of records checked.
					if (ret.equals("-1"))
						message = "操作失败！";
					else
						message = "审校成功！数量：" + ret;
				} catch (Exception e) {
					message = "操作失败！" + e.toString();
				}
				xmlUtils.showXMLPage(res, "<MESSAGE>" + message + "</MESSAGE>");
				return;
			}
			// 此指令不做处理
			if (cmdACT.equals("uploadToZ3950")) {
				// Returns with an empty response and does nothing else.
				return;
			}

			// 订单书目列表
			if (cmdACT.equals("menOrderList")) {
				String xmlString = "";
				if (cmdACT.equals("adminACQBATCHBOOK")
						&& !us.hasPriv("BatchOrder_adminACQBATCHBOOK")) {
					xmlUtils.errorHTML(res, "您没有预订记录维护的权限！");
					con.close();
					return;
				} else if (cmdACT.equals("adminACQBATCHBOOKCHECK")
						&& !us.hasPriv("BatchOrder_adminACQBATCHBOOKCHECK")) {
					xmlUtils.errorHTML(res, "您没有预订订单批次书目浏览验收的权限！");
					con.close();
					return;
				}

				String xsl = req.getParameter("xsl");
				String batchno = req.getParameter("batchno");

				String filter = req.getParameter("filter");
				// showpage is 1-based in the request and 0-based for xmlAdmin. It must be present
				// and numeric, or the constructor throws into the outer catch.
				int showpage = (new Integer(req.getParameter("showpage")))
						.intValue() - 1;
				String base_sql = "select x.*,rownum from (select a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, a.ORDERFOR,a.PAGE,a.PUBLISHER,a.BOOKSIZE, a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH, b.* from biblios a, book_order b where a.bookrecno=b.bookrecno and b.batchno='"
						+ StringUtil.changeForSafeSql(batchno) + "' and b.ordertype=1";

				// With no batchno, the batch condition is dropped and every order of type 1 is
				// listed.
				if (batchno == null || batchno.equals(""))
					base_sql = "select x.*,rownum from (select a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, a.ORDERFOR,a.PAGE,a.PUBLISHER,a.BOOKSIZE, a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH, b.* from biblios a, book_order b where a.bookrecno=b.bookrecno and b.ordertype=1";
				if (filter == null)
					filter = "";
				// filter is added inside the inner query before its ORDER BY b.orderno. orderStr,
				// when given, sorts the outer rownum-numbered result.
				base_sql += " " + filter + " order by b.orderno) x";
				String orderStr = req.getParameter("orderStr");
				if (orderStr != null && !orderStr.equals(""))
					base_sql += " order by " + orderStr;
				else
					orderStr = "";

				if (cmdACT.equals("adminACQBATCHBOOK")) {
					String sql = "select bookrecno "
							+ base_sql.substring(base_sql.indexOf("from"));
					BulkTable talBt = DbUtil.btQuery(con, 0, 0, sql);
					cs.setOrderBatchBookrecnoBt(talBt);
				}
				// Shows 15 rows per page. xmlAdmin returns "-1" or "-2" for a database error and
				// "0" when nothing matches, and each of these gets an error page.
				xmlString = DbUtil.xmlAdmin(con, base_sql, xsl, 15, showpage);
				if (xmlString.equals("-1") || xmlString.equals("-2")) {
					xmlUtils.errorHTML(res, "数据库出错！！");
					con.close();
					return;
				} else if (xmlString.equals("0")) {
					xmlUtils.errorHTML(res, "符合条件的记录不存在！！");
					con.close();
					return;
				} else {
					String isMoreWindows = DbUtil
							.sqlSELECT(
									con,
									"select ismorewindows from p_operator where loginid='"
										   + us.getLoginID() + "'");
					if (isMoreWindows == null || isMoreWindows.equals("-1"))
						isMoreWindows = "0";
					xmlUtils.showXMLPage(res, xmlString);
					con.close();
					return;
				}
			}
			if (cmdACT.equals("getCallnoFromBookrecno")) {
				String bookrecno = "";
				String callno = "";
				String classno = "";
				String libcode = "";
				bookrecno = req.getParameter("BOOKRECNO");
				libcode = req.getParameter("LIBCODE");
				classno = req.getParameter("CLASSNO");
				// Picks a non-blank call number from the holding rows of this record in this
				// library that share the latest INDATE. rownum<2 keeps the result to one row.
				String getCallnoSql = "select callno from holding where bookrecno='"
						+ StringUtil.changeForSafeSql(bookrecno)
						+ "' and orglib='"
						+ StringUtil.changeForSafeSql(libcode)
						+ "' and trim(callno) is not null and INDATE=(select max(indate) from holding where bookrecno='"
						+ StringUtil.changeForSafeSql(bookrecno)
						+ "' and orglib='"
						+ StringUtil.changeForSafeSql(libcode)
						+ "' and trim(callno) is not null)  and rownum<2";
				// The prepared query, the class number and the library are handed to
				// superServUtil.getCallno, which produces the returned value.
				callno = superServUtil.getCallno(con, bookrecno,
						getCallnoSql, classno, libcode);
				String xmlString = "<BOOK><CALLNO>" + callno
						+ "</CALLNO></BOOK>";
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
			
			}
			else if(cmdACT.equals("getCallnoList")){
				String libcode = "";
				String callno = "";
				String getCallnoSql = "";
				String retXml="";
				libcode = req.getParameter("libcode");
				callno = req.getParameter("callno");
				if(callno != null && !callno.equals("")){
					// A substring match on the call number within one library. A missing or empty
					// callno skips the query and sends an empty response.
					getCallnoSql = "select  distinct callno,bookrecno from holding where callno like'%"+StringUtil.changeForSafeSql(callno)+"%' and orglib='"+StringUtil.changeForSafeSql(libcode)+"' ";
					retXml = DbUtil.doSEL(con, getCallnoSql, "oneXML", "");
				}
				
				xmlUtils.showXMLPage(res, retXml);
				return;
				
			}
			else {
				// Any cmdACT that no branch above handles ends here with an error message.
				String xmlString = "<MESSAGE>不正确的指令！</MESSAGE>";
				xmlUtils.showXMLPage(res, xmlString);
				return;
			}
		} catch (Exception e) {
			// Every checked or runtime failure reaches the container as a ServletException
			// carrying only the message text.
			throw new ServletException(e.toString());
		} finally {

			try {
				// Branches that already closed the connection are covered by the isClosed check. A
				// failure while closing is ignored so it cannot hide the response already written.
				if (con != null && !con.isClosed())
					con.close();
			} catch (SQLException sqle) {
			}
		}

	}

	/**
	 * 用于USMARC转换CNMARC，LC_CN指LC_（USMARC）--》CN_（CNMARC）
	 */
	public static String getCNMARC(String strUSMARC, String classesDir) {
		// Loads the LC_CN.FMT mapping from classesDir into the "lc_cn" MarcTranslate and
		// translates the record as UTF-8. On an I/O error, a translation error or an empty result,
		// it returns the input unchanged, so callers always get some MARC back.
		MarcTranslate mt = MarcTranslate.getInstance("lc_cn");
		String nmarc = "";
		try {
			mt.load(classesDir + File.separator + "LC_CN.FMT");
			nmarc = mt.translate(strUSMARC, "utf-8");
		} catch (java.io.IOException ie) {
			System.out.println("提取USMARC到CNMARC的配置文件失败：" + ie.toString());
			return strUSMARC;
		} catch (Exception e) {
			System.out.println("USMARC到CNMARC的转换失败：(" + strUSMARC + ")\n"
					+ e.toString());
			return strUSMARC;
		}
		// A null or empty translation counts as a failure, so the input is returned instead of an
		// empty record.
		if (nmarc == null || nmarc.equals(""))
			return strUSMARC;
		return nmarc;
	}

	/**
	 * 用于CNMARC转换USMARC，cn_lc指CN_（CNMARC）--》LC_（USMARC）
	 */
	public static String getUSMARC(String strCNMARC, String classesDir) {

		// Mirrors getCNMARC, but uses the "cn_lc" instance and the cn_lc.fmt file. On any failure
		// or empty output it also returns the input unchanged.
		MarcTranslate mt = MarcTranslate.getInstance("cn_lc");
		String nmarc = "";
		try {
			mt.load(classesDir + File.separator + "cn_lc.fmt");
			nmarc = mt.translate(strCNMARC, "utf-8");
		} catch (java.io.IOException ie) {
			System.out.println("提取CNMARC到USMARC的配置文件失败：" + ie.toString());
			return strCNMARC;
		} catch (Exception e) {
			System.out.println("CNMARC到USMARC的转换失败：(" + strCNMARC + ")\n"
					+ e.toString());
			return strCNMARC;
		}
		if (nmarc == null || nmarc.equals(""))
			return strCNMARC;
		return nmarc;
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share the same dispatch, so clients may send the parameters either way.
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return "Telephone Service Provider.";
	}

}
