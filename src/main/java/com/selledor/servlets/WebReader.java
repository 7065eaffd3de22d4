/*
 * Serves a library reader portal over HTTP. init opens the shared connection cache, loads the
 * header-config XML and reads optional reader-sync settings from the readerSync resource bundle.
 * Each GET or POST goes to processRequest, which takes one connection, builds header XML from the
 * WebSession stored in the session under "rd", and branches on the cmdACT parameter. Most branches
 * send SQL text to DbUtil, often several statements joined by " ]] " in one call, then merge the
 * result with header XML through xmlUtils and write raw XML or an XSL-rendered page. escapeSql,
 * sqlNumber and initNull shape request values before they are put into SQL text.
 */
package com.selledor.servlets;

import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.HtmlTagFilter;
import com.selledor.utils.ReaderSync;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.circUtil;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A single instance serves every request, so the fields set in init are shared by all request
 * threads. processRequest only reads them and never assigns them.
 */
public class WebReader extends HttpServlet {

	/**
	 * Set once in init. Each request takes its own connection from it, and that connection is
	 * closed before processRequest returns.
	 */
	DbConnectionCache cp;

	/**
	 * Read in init from headerconfig.xml under WEB-INF/classes and handed unchanged to every
	 * WebHeaderCache header call.
	 */
	private String headerColumnsXML = "";
	
	/**
	 * Keys copied from the readerSync bundle by loadParams. Only synchronize, needSyncLibcode,
	 * baseRequestURL and encodeKey are read.
	 */
	Properties syncReaderProperties = null;
	/**
	 * Created in init only when sync ends up enabled. The single instance is reused by every
	 * updatereader request.
	 */
	ReaderSync readerSync = null;
	/**
	 * Ends up true only when synchronize is exactly "1" and the needSyncLibcode list is non-empty.
	 * In that case readerSync and needSyncLibcode are both non-null.
	 */
	boolean isSyncReader = false;
	String needSyncLibcodeStr = "";
	/**
	 * Trimmed library codes from the comma-separated needSyncLibcode setting. A reader is synced
	 * only when their library code is in this set.
	 */
	HashSet needSyncLibcode = null;

	/**
	 * Static, but assigned in init. It stays null until the first instance has been initialised.
	 */
	private static Logger logger = null;

	
	/**
	 * Any exception during setup, including a missing bundle or a missing synchronize key
	 * (getProperty then returns null and equals throws), is rethrown as a ServletException, so the
	 * servlet does not start.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		//初始化连接池
        String configFilePath = config.getServletContext().
                getRealPath("/WEB-INF/classes");
        // Header XML and settings are loaded once here. A change to headerconfig.xml or to the
        // bundle is seen only after the servlet is initialised again.
        try {
            cp = DbConnectionCache.getInstance();
            String filePath = configFilePath + File.separator + "headerconfig.xml";
            headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);
            
            // Assigned before the sync settings are read, because the sync block logs through it.
            logger = Logger.getLogger(this.getClass());

        	syncReaderProperties = loadParams("readerSync");
        	String synchronize = syncReaderProperties.getProperty("synchronize");
        	// The comparison is exact. "1" enables sync, while " 1", "true" or "yes" leave it off.
        	if(synchronize.equals("1")) isSyncReader = true;
        	if(isSyncReader){
        		needSyncLibcodeStr = syncReaderProperties.getProperty("needSyncLibcode");
            	needSyncLibcode = new HashSet();
            	// An empty code list turns sync back off in the else branch, so no ReaderSync is
            	// built and no reader is ever synced.
            	if( !needSyncLibcodeStr.equals("")){
            		needSyncLibcodeStr = needSyncLibcodeStr.trim();
    				// Example: " 01, 02 " is trimmed to "01, 02", split into "01" and " 02", and
    				// trimToEmpty stores "01" and "02". An empty entry such as the middle of
    				// "01,,02" adds "" to the set.
    				String[] tempLibcodes = needSyncLibcodeStr.split(",");
    				for (int i = 0; i < tempLibcodes.length; i++) {
    					needSyncLibcode.add(StringUtils.trimToEmpty(tempLibcodes[i]));
    				}
    				
    				String baseRequestURL = syncReaderProperties.getProperty("baseRequestURL");
    				String encodeKey = syncReaderProperties.getProperty("encodeKey");
    				// Built only here, after the code set is filled, with the base URL and key
    				// from the same bundle.
    				readerSync = new ReaderSync(baseRequestURL, encodeKey);
    				
    				logger.info("opac读者空间开启同步读者功能,开启的分馆为: "+needSyncLibcodeStr);
            	}else{
            		isSyncReader = false;
            	}
        	}
        } catch(Exception e) {
            throw new ServletException(e.toString());
        }
	}

	/**
	 * Nothing to release. Connections are opened and closed inside each request.
	 */
	public void destroy() {
	}

	/**
	 * Shared by doGet and doPost. It reads cmdACT, builds both header variants, runs one branch
	 * and closes the connection. Any exception is turned into an error page in the catch block.
	 * Branches that return early close the connection themselves; the finally block closes it only
	 * when it is still open.
	 */
	protected void processRequest(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Must come before the first getParameter call, because the servlet container fixes the
		// parameter decoding at the first read.
		req.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String xmlString = "";
		String retString = "";
		String xsl = "";
		String mod = "";
		String libraryName = "";
		String sessionRowsetXML = "";
		String sessionXML = "";

		// Every branch below is selected by an exact, case-sensitive match on this value.
		String cmdACT = req.getParameter("cmdACT");
		String sql = "";

		// mod is later passed as the DbUtil mode in RdCommend and RdCom. xsl names the stylesheet
		// for branches that let the client choose one.
		mod = req.getParameter("mod");
		xsl = req.getParameter("xsl");
		sessionXML = "";
		
		// When columnID is absent or empty it defaults to "1". It only feeds the header builders.
		String columnID = req.getParameter("columnID");
		if (columnID == null || columnID.length()==0)
			columnID = "1";

		// Passing true creates a session when none exists, so session is never null. A null "rd"
		// attribute means no reader is logged in.
		HttpSession session = req.getSession(true);
		WebSession us = (WebSession) session.getAttribute("rd");

		Connection con = null;
		
		try {
			// This one connection serves every query of the request, including those made inside
			// getLibcodeList and circUtil.
			con = cp.getConnection();
			
			// The header is built twice with the same inputs. sessionRowsetXML is used as a whole
			// document for XSL pages, and sessionXML is spliced into other XML. The "YES"/"NO"
			// flag tells the header whether a reader is logged in.
			libraryName = WebHeaderCache.getLibraryName(con);
			sessionRowsetXML = WebHeaderCache.getHeaderXmlWithRowset((us == null) ? "" : us.getSessionXML(),
					headerColumnsXML, columnID, libraryName,
					(us == null) ? "NO" : "YES");
			sessionXML = WebHeaderCache.getHeaderXml((us == null) ? "" : us.getSessionXML(),
					headerColumnsXML, columnID, libraryName,
					(us == null) ? "NO" : "YES");
			

			// Commands up to the final else decide on their own what to do without a session.
			// ReaderInput is the only one that redirects to RdLogin.xml.
			if (cmdACT.equals("ReaderInput")) {
				if (us == null) {
					res.sendRedirect("RdLogin.xml");
					return;
				} else {
					xmlUtils.showXSLPage(res, sessionRowsetXML, "RdService.xsl");
				}
			} else if(cmdACT.equals("ReaderInput_new")){
				if (us == null) {
					xmlUtils.showXSLPage(res, sessionRowsetXML, "RdLogin_new.xsl");
				} else {
					// A stored password shorter than six characters sets CHANGEPASSWD to YES. For
					// example, "1234" gives YES and "abcdef" gives NO.
					String passwdSql = "select rdpasswd from reader where rdid='"+ us.getRdId() +"'";
					String passwdStr = DbUtil.sqlSELECT(con, passwdSql);
					String passwdXML = "<CHANGEPASSWD>NO</CHANGEPASSWD>";
					if(passwdStr.length()<6){
						passwdXML = "<CHANGEPASSWD>YES</CHANGEPASSWD>";
					}
					
					// Four queries are sent as one batch, split on "]]". They fetch overdue loans,
					// loans due within the next seven days, reservations in state 2 still inside
					// their hold period, and the P_LOCAL location names. Dates are compared as
					// YYYY-MM-DD text, which sorts the same way as the dates themselves.
					StringBuffer msgSqlBuff = new StringBuffer();
					msgSqlBuff.append("select c.rdid,c.barcode,a.bookrecno,a.title,a.author,a.isbn,b.callno,to_char(c.loandate,'YYYY-MM-DD') as loandate,to_char(c.returndate,'YYYY-MM-DD') as returndate ");
					msgSqlBuff.append("from biblios a join holding b on a.bookrecno=b.bookrecno join loan_work c on b.barcode=c.barcode ");
					// Overdue means the return date text is earlier than today's. A book due today
					// therefore falls into the second query, not this one.
					msgSqlBuff.append("where c.rdid='"+ us.getRdId() +"' and TO_CHAR(c.returndate,'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD') ");
					msgSqlBuff.append("]] ");
					msgSqlBuff.append("select c.rdid,c.barcode,a.bookrecno,a.title,a.author,a.isbn,b.callno,to_char(c.loandate,'YYYY-MM-DD') loandate,to_char(c.returndate,'YYYY-MM-DD') returndate ");
					msgSqlBuff.append("from biblios a join holding b on a.bookrecno=b.bookrecno join loan_work c on b.barcode=c.barcode ");
					// Both conditions apply. The return date is today or later, and it is earlier
					// than seven days from now (SYSDATE + 7, which includes the time of day).
					msgSqlBuff.append("where c.rdid='"+ us.getRdId() +"' and TO_CHAR(c.returndate,'YYYY-MM-DD') >= TO_CHAR(SYSDATE,'YYYY-MM-DD') and c.returndate < (SYSDATE + 7) ");
					msgSqlBuff.append("]] ");
					
					// limitTime is resdatenum minus the whole days since duetime. For example,
					// resdatenum 7 and a duetime three days ago give 4. The where clause keeps
					// only rows where the day count is at most resdatenum, so limitTime is never
					// negative.
					msgSqlBuff.append("select h.CURLOCAL, r.rdid,r.barcode,r.duetime,b.bookrecno,b.title,b.author,b.publisher,b.isbn,b. price,h.callno,lib.libcode,lib.simplename,(p.resdatenum-((to_date(to_char(sysdate,'YYYYMMDD'),'YYYYMMDD')) -(to_date(to_char(r.duetime,'YYYYMMDD'),'YYYYMMDD')))) as limitTime ");
					msgSqlBuff.append(" from reservation r,reader rd,p_rctype p ,biblios b,holding h,p_libcode lib ");
					msgSqlBuff.append(" where r.rdid = '"+ us.getRdId() +"' and r.state=2 and ((to_date(to_char(sysdate,'YYYYMMDD'),'YYYYMMDD')) -(to_date(to_char(r.duetime,'YYYYMMDD'),'YYYYMMDD')))<=p.resdatenum and r.barcode=h.barcode and p.readertype=rd.rdtype and r.rdid=rd.rdid and b.bookrecno = r.bookrecno and h.curlib = lib.libcode ");
					msgSqlBuff.append("]]");
					msgSqlBuff.append("select LOCALCODE, NAME from P_LOCAL");
					// The "batchXSL" mode with a stylesheet name yields one XML document holding
					// every rowset of the batch. It is then merged with the header and the
					// CHANGEPASSWD element.
					xmlString = DbUtil.doSEL(con, msgSqlBuff.toString(), "batchXSL", "RdService.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML + passwdXML);
					// The password is read a second time for the RSSINFO block. changeXMLToValue
					// converts it before it is placed between XML tags.
					String rdpasswdSql = "select rdpasswd from reader where rdid = '" + us.getRdId() +"'";
					String rdpasswd = DbUtil.sqlSELECT(con, rdpasswdSql);
					xmlString = xmlUtils.xmlMerg(xmlString, "<RSSINFO><RDID>"+ us.getRdId() +"</RDID><RDPASSWD>"+
							xmlUtils.changeXMLToValue(rdpasswd) +"</RDPASSWD></RSSINFO>");
					xmlUtils.showXMLPage(res, xmlString);
				}
			}else if(cmdACT.equals("ReaderInput_rss")){
				if (us == null) {
					xmlUtils.showXSLPage(res, sessionRowsetXML, "RdLogin_new.xsl");
				} else {
					// Uses the same six-character rule as ReaderInput_new. Here the password row
					// itself becomes the page data, rendered through rssframe.xsl.
					String passwdSql = "select rdpasswd from reader where rdid='"+ us.getRdId() +"'";
					String passwdStr = DbUtil.sqlSELECT(con, passwdSql);
					String passwdXML = "<CHANGEPASSWD>NO</CHANGEPASSWD>";
					if(passwdStr.length()<6){
						passwdXML = "<CHANGEPASSWD>YES</CHANGEPASSWD>";
					}
					String rdpasswdSql = "select rdpasswd from reader where rdid = '" + us.getRdId() +"'";
					xmlString = DbUtil.doSEL(con, rdpasswdSql, "batchXSL", "rssframe.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML + passwdXML);
					// Unlike ReaderInput_new, RSSINFO here carries only the RDID.
					xmlString = xmlUtils.xmlMerg(xmlString, "<RSSINFO><RDID>"+ us.getRdId() +"</RDID></RSSINFO>");
					xmlUtils.showXMLPage(res, xmlString);
				}
			}else if (cmdACT.equals("readerRegister")) {
				// Counts libraries other than '999' that have web registration enabled. parseInt
				// expects a plain number, and a count of zero stops the branch.
				String countSql = "select count(*) from p_libpara where iswebregister=1 and libcode != '999'";
				retString = DbUtil.sqlSELECT(con, countSql);
				if(Integer.parseInt(retString) < 1){
					// When no library allows web registration, the browser gets an alert script
					// that goes back to the previous page, instead of the form.
					res.setContentType("text/html;charset=UTF-8");
					ServletOutputStream out = res.getOutputStream();
	                out.write("<script language=\"javascript\">alert(\"很抱歉，系统暂未开通网上办证功能！\");history.back();</script>".getBytes("UTF-8"));
					return;
				}
				
				// Offers only the libraries that allow web registration, followed by the full
				// contents of the five rdsort tables, all in one batch.
				StringBuffer sqlBuffer = new StringBuffer();
				sqlBuffer.append("select libcode,name from p_libcode where libcode != '999' and libcode in(select libcode from p_libpara where iswebregister=1)");
				sqlBuffer.append(" ]] select * from rdsort1");
				sqlBuffer.append(" ]] select * from rdsort2");
				sqlBuffer.append(" ]] select * from rdsort3");
				sqlBuffer.append(" ]] select * from rdsort4");
				sqlBuffer.append(" ]] select * from rdsort5");
				xmlString = DbUtil.doSEL(con, sqlBuffer.toString(), "batchXSL", "readerRegisterXSL.xsl");
				xmlString  = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);
				// Closed here because of the early return. The finally block then sees isClosed
				// and does not close it again.
				con.close();
				return;
			}
			else if(cmdACT.equals("readerRegister_new")){
				String countSql = "select count(*) from p_libpara where iswebregister=1 and libcode != '999'";
				retString = DbUtil.sqlSELECT(con, countSql);
				if(Integer.parseInt(retString) < 1){
					res.setContentType("text/html;charset=UTF-8");
					ServletOutputStream out = res.getOutputStream();
	                out.write("<script language=\"javascript\">alert(\"很抱歉，系统暂未开通网上办证功能！\");history.back();</script>".getBytes("UTF-8"));
					return;
				}
				
				StringBuffer sqlBuffer = new StringBuffer();
				sqlBuffer.append("select libcode,name from p_libcode where libcode != '999' and libcode in(select libcode from p_libpara where iswebregister=1)");
				sqlBuffer.append(" ]] select * from rdsort1");
				sqlBuffer.append(" ]] select * from rdsort2");
				sqlBuffer.append(" ]] select * from rdsort3");
				sqlBuffer.append(" ]] select * from rdsort4");
				sqlBuffer.append(" ]] select * from rdsort5");
				// Same data as readerRegister, but rendered with readerRegisterXSL_new.xsl and
				// without merging the header XML.
				xmlString = DbUtil.doSEL(con, sqlBuffer.toString(), "batchXSL", "readerRegisterXSL_new.xsl");
				
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
				return;
			}else if (cmdACT.equals("readerADD_new")) {
				/** 读者注册添加  **/

				String message = "";

				//re-check the random code
				String strRandomCode = (String) session.getAttribute("randomCode");
				//delete the random code session
				session.removeAttribute("randomCode");
				// The stored code was removed from the session just above, before the comparison.
				// Each code can therefore be checked once, and both a wrong entry and a
				// resubmission need a new code. Both values must be non-null and match exactly,
				// including case.
				String randomCode = req.getParameter("randomCode");
				if (!(randomCode != null && strRandomCode != null &&randomCode.equals(strRandomCode))) {
					message = "验证码输入错误!";
					xmlUtils.errorHTML(res, message);
					con.close();
					return;
				}
				
				/** 读者注册数据  **/
				String rdname = escapeSql(req.getParameter("rdname"));
				// Text fields pass through escapeSql. An absent parameter stays null, and string
				// concatenation then writes the four letters null between the quotes.
				String rdloginid = escapeSql(req.getParameter("rdloginid"));
				String rdpasswd = escapeSql(req.getParameter("rdpasswd"));
				// Not escaped here. It goes through sqlNumber in the insert, so a non-numeric or
				// missing value throws IllegalArgumentException and the catch block shows the
				// error page.
				String rdsex = req.getParameter("rdsex");
				String rdcertify = escapeSql(req.getParameter("rdcertify"));
				String rdborndate = escapeSql(req.getParameter("rdborndate"));
				String rdnation = escapeSql(req.getParameter("rdnation"));
				String rdnative = escapeSql(req.getParameter("rdnative"));
				String rdlib = escapeSql(req.getParameter("rdlib"));
				String rdaddress = escapeSql(req.getParameter("rdaddress"));
				String rdphone = escapeSql(req.getParameter("rdphone"));
				String rdemail = escapeSql(req.getParameter("rdemail"));
				String rdpostcode = escapeSql(req.getParameter("rdpostcode"));
				String rdunit = escapeSql(req.getParameter("rdunit"));
				String rdsort1 = escapeSql(req.getParameter("rdsort1"));
				String rdsort2 = escapeSql(req.getParameter("rdsort2"));
				String rdsort3 = escapeSql(req.getParameter("rdsort3"));
				String rdsort4 = escapeSql(req.getParameter("rdsort4"));
				String rdsort5 = escapeSql(req.getParameter("rdsort5"));
				String rdinterest = escapeSql(req.getParameter("rdinterest"));
				String rdremark = escapeSql(req.getParameter("rdremark"));
				String rdhostip = req.getRemoteAddr();

				StringBuffer sqlBuffer = new StringBuffer();
				// Registration only adds a tmp_reader row with rdstate 0, creationdate SYSDATE and
				// the client address. TO_DATE requires rdborndate in yyyy-mm-dd form, otherwise
				// the insert fails.
				sqlBuffer.append("insert into tmp_reader (rdloginid,rdpasswd,rdname,rdcertify,rdborndate,rdsex,");
				sqlBuffer.append("rdlib,rdaddress,rdpostcode,rdemail,rdphone,rdunit,rdremark,rdinterest,rdsort1,");
				sqlBuffer.append("rdsort2,rdsort3,rdsort4,rdsort5,rdnation,rdnative,creationdate,rdhostip,rdstate)");
				sqlBuffer.append(" values ('" + rdloginid + "','" + rdpasswd + "','" + rdname + "','" + rdcertify + "',");
				sqlBuffer.append("TO_DATE('" + rdborndate + "','yyyy-mm-dd')," + sqlNumber(rdsex) + ",'" + rdlib + "','" + rdaddress + "',");
				sqlBuffer.append("'" + rdpostcode + "','" + rdemail + "','" + rdphone + "','" + rdunit + "','" + rdremark + "',");
				sqlBuffer.append("'" + rdinterest + "','" + rdsort1 + "','" + rdsort2 + "','" + rdsort3 + "','" + rdsort4 + "',");
				sqlBuffer.append("'" + rdsort5 + "','" + rdnation + "','" + rdnative + "',SYSDATE,'" + rdhostip + "',0)");

				// This branch and the other DML calls treat the returned "-1" as failure and any
				// other value as success.
				String returnStr = DbUtil.doDML(con, sqlBuffer.toString(), "oneDML");
				if (!returnStr.equals("-1")) {
					message = "读者信息注册成功。工作人员审批后，会发送邮件或者电话通知您！请留意！";
				}else {
					message = "读者信息注册失败。";
				}
				// errorHTML is used for the success text as well, so the result is shown as plain
				// HTML without the portal header.
				xmlUtils.errorHTML(res, message);
				con.close();
				return;
			}else if (cmdACT.equals("readerADD")) {
				/** 读者注册添加  **/
				
				/** 读者注册数据  **/
				String rdname = escapeSql(req.getParameter("rdname"));
				// Same tmp_reader insert as readerADD_new, but without the verification-code
				// check.
				String rdloginid = escapeSql(req.getParameter("rdloginid"));
				String rdpasswd = escapeSql(req.getParameter("rdpasswd"));
				String rdsex = req.getParameter("rdsex");
				String rdcertify = escapeSql(req.getParameter("rdcertify"));
				String rdborndate = escapeSql(req.getParameter("rdborndate"));
				String rdnation = escapeSql(req.getParameter("rdnation"));
				String rdnative = escapeSql(req.getParameter("rdnative"));
				String rdlib = escapeSql(req.getParameter("rdlib"));
				String rdaddress = escapeSql(req.getParameter("rdaddress"));
				String rdphone = escapeSql(req.getParameter("rdphone"));
				String rdemail = escapeSql(req.getParameter("rdemail"));
				String rdpostcode = escapeSql(req.getParameter("rdpostcode"));
				String rdunit = escapeSql(req.getParameter("rdunit"));
				String rdsort1 = escapeSql(req.getParameter("rdsort1"));
				String rdsort2 = escapeSql(req.getParameter("rdsort2"));
				String rdsort3 = escapeSql(req.getParameter("rdsort3"));
				String rdsort4 = escapeSql(req.getParameter("rdsort4"));
				String rdsort5 = escapeSql(req.getParameter("rdsort5"));
				String rdinterest = escapeSql(req.getParameter("rdinterest"));
				String rdremark = escapeSql(req.getParameter("rdremark"));
				String rdhostip = req.getRemoteAddr();

				StringBuffer sqlBuffer = new StringBuffer();
				sqlBuffer.append("insert into tmp_reader (rdloginid,rdpasswd,rdname,rdcertify,rdborndate,rdsex,");
				sqlBuffer.append("rdlib,rdaddress,rdpostcode,rdemail,rdphone,rdunit,rdremark,rdinterest,rdsort1,");
				sqlBuffer.append("rdsort2,rdsort3,rdsort4,rdsort5,rdnation,rdnative,creationdate,rdhostip,rdstate)");
				sqlBuffer.append(" values ('" + rdloginid + "','" + rdpasswd + "','" + rdname + "','" + rdcertify + "',");
				sqlBuffer.append("TO_DATE('" + rdborndate + "','yyyy-mm-dd')," + sqlNumber(rdsex) + ",'" + rdlib + "','" + rdaddress + "',");
				sqlBuffer.append("'" + rdpostcode + "','" + rdemail + "','" + rdphone + "','" + rdunit + "','" + rdremark + "',");
				sqlBuffer.append("'" + rdinterest + "','" + rdsort1 + "','" + rdsort2 + "','" + rdsort3 + "','" + rdsort4 + "',");
				sqlBuffer.append("'" + rdsort5 + "','" + rdnation + "','" + rdnative + "',SYSDATE,'" + rdhostip + "',0)");

				String returnStr = DbUtil.doDML(con, sqlBuffer.toString(), "oneDML");
				String message = "";
				if (!returnStr.equals("-1")) {
					message = "读者信息注册成功。";
				}else {
					message = "读者信息注册失败。";
				}
				// The outcome is wrapped with the header by getMergMessageXML and shown through
				// message.xsl, unlike readerADD_new.
				sessionXML = getMergMessageXML(sessionXML, message);
				xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
				con.close();
				return;
			}
            else if(cmdACT.equals("rdcertifyFindRDID")){ //根据证件号码,返回已有的读者的rdid号码
                
                // A missing rdcertify becomes "", and escapeSql then leaves it as "".
                String rdcertify = req.getParameter("rdcertify");
                if(rdcertify==null) rdcertify="";
                String reTxt = "";
                try{
                    // rownum<2 keeps at most one matching reader whose rdcfstate is 1, so a
                    // certificate shared by several readers returns just one rdid.
                    String tsql = "select rdid from reader where rdcertify='"+escapeSql(rdcertify)+"' and rdcfstate=1 AND rownum<2";
                    String tmpRdid = DbUtil.sqlSELECT(con,tsql);
                    // A null, blank or "-1" result, or any exception swallowed by the inner catch,
                    // sends an empty body. Callers must treat empty as "no reader found".
                    if(tmpRdid==null || tmpRdid.trim().equals("") || tmpRdid.trim().equals("-1"))
                            reTxt = "";
                    else
                            reTxt = tmpRdid.trim();
                }catch(Exception e){}

                // Writes the bare rdid as UTF-8 bytes, with no XML and no content type set.
                ServletOutputStream servletout = res.getOutputStream();
                servletout.write(reTxt.getBytes("utf-8"));
                servletout.close(); 
                con.close();
                return;
            }
			else{
				// Every command from here on needs a logged-in reader. Without one the login page
				// is shown and the connection is closed by the finally block.
				if (us == null) {
					xmlUtils.showXSLPage(res, sessionRowsetXML, "RdLogin_new.xsl");
					return;
				}
				
				// Taken from the session, not from request parameters, so every query below is
				// limited to the logged-in reader.
				String rdid = us.getRdId();
				
				if (cmdACT.equals("ReaderService")) {
					xmlUtils.showXSLPage(res, sessionRowsetXML, "RdService.xsl");
				}else if (cmdACT.equals("listReader")){
					//修改读者信息
					//paysign=0 表示未交罚款
					StringBuffer sqlBuff = new StringBuffer();
					// The editing page gathers, in one batch, the reader row, all reader types,
					// the types with libsign=1, libraries, the account row, the current loan
					// count, fee settings, the sum of unpaid fines (paysign=0), the five rdsort
					// tables, the serial loan count and the forbiddenrdtype value of the reader's
					// library.
					sqlBuff.append("select operator,rdid,rdloginid,rdpasswd,rdname,rdcertify,TO_CHAR(rdborndate,'YYYY-MM-DD') as rdborndate,"+
							"rdsex,rdcfstate,rdtype,rdglobal,rdlibtype,rdlib," +
							"TO_CHAR(rdstartdate,'YYYY-MM-DD') as rdstartdate," +
							"TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate," +
							"rdaddress,rdpostcode,rdemail,rdphone,rdunit," +
							"rdremark,rdinterest,rdspecialty,rdsort1," +
							"rdsort2,rdsort3,rdsort4,rdsort5,rdnation," +
							"rdnative,TO_CHAR(rdintime,'YYYY-MM-DD') as rdintime,rdscore,totalloannum,totalresnum,totalrenewnum,totalinterlibnum,totalpeccancy" +
							" from READER where rdid= '"+ rdid +"'");
					sqlBuff.append(" ]] select b.*,TO_CHAR(b.startdate,'YYYY-MM-DD') as startdate,TO_CHAR(startdate+valdate,'YYYY-MM-DD') as A from p_rctype b");
					sqlBuff.append(" ]] select b.*,TO_CHAR(b.startdate,'YYYY-MM-DD') as startdate,TO_CHAR(startdate+valdate,'YYYY-MM-DD') as A from p_rctype b where libsign=1");
					sqlBuff.append(" ]] select libcode,simplename from p_libcode");
					sqlBuff.append(" ]] select deposit,arrearage,prepay,nvl(spdeposit,0) as spdeposit from rdaccount where rdid ='"+rdid+"'");
					sqlBuff.append(" ]] select count(*) as loannum from loan_work where rdid ='"+rdid+"'");
					sqlBuff.append(" ]] select LIBCODE,CARDFEE,RENEWFEE,CHECKFEE,LOSSFEE,STOPFEE,LOGOUTFEE,QUITFEE,REPAIRFEE,DEFERFEE from reader_fee");
					sqlBuff.append(" ]] select sum(fee) as arrearage from cir_fin where paysign=0 and rdid='"+rdid+"'");
					sqlBuff.append(" ]] select * from rdsort1 ]] select * from rdsort2 ]] select * from rdsort3 ]] select * from rdsort4 ]] select * from rdsort5");
					sqlBuff.append(" ]] select count(*) as ser_loannum from ser_loanwork where rdid ='"+rdid+"'");
					sqlBuff.append(" ]] select forbiddenrdtype from p_libpara where libcode in (select RDLIB from READER where rdid='"+rdid+"')");
					
					xmlString = DbUtil.doSEL(con, sqlBuff.toString(), "batchXSL", "EditReader.xsl");
					// Adds the photo link for this rdid with a fixed 140 by 165 display size.
					sessionXML = sessionXML + "<READERS><PATH>../loan/ShowPhoto?RDID=" + rdid + "</PATH><WIDTH>140</WIDTH><HEIGHT>165</HEIGHT></READERS>";
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("updatereader")){  //修改读者信息
					xsl = "EditReader.xsl";
					StringBuffer updSqlBuff = new StringBuffer();
					updSqlBuff.append("update READER set ");
					updSqlBuff.append("rdpasswd ='"+escapeSql(initNull(req.getParameter("RDPASSWD")))+"',");
					// datestr is placed without quotes. The client must send a complete SQL
					// expression for rdborndate here.
					updSqlBuff.append("rdborndate =" + initNull(req.getParameter("datestr"))+ ", ");
					// initNull turns a missing rcsex into "", which does not match sqlNumber's
					// pattern and throws. A missing rcsex therefore fails the whole update.
					updSqlBuff.append("rdsex =" + sqlNumber(initNull(req.getParameter("rcsex"))) + ",");
					updSqlBuff.append("rdaddress='"+escapeSql(initNull(req.getParameter("RDADDRESS")))+"',");
					updSqlBuff.append("rdpostcode='"+escapeSql(initNull(req.getParameter("RDPOSTCODE")))+"',");
					updSqlBuff.append("rdemail ='"+escapeSql(initNull(req.getParameter("RDEMAIL")))+"',");
					updSqlBuff.append("rdphone ='"+escapeSql(initNull(req.getParameter("RDPHONE")))+"',");
					updSqlBuff.append("rdunit ='"+escapeSql(initNull(req.getParameter("RDUNIT")))+"',");
					updSqlBuff.append("rdinterest ='"+escapeSql(initNull(req.getParameter("RDINTEREST")))+"',");
					updSqlBuff.append("rdspecialty ='"+escapeSql(initNull(req.getParameter("RDSPECIALTY")))+"',");
					updSqlBuff.append("rdsort1 ='"+escapeSql(initNull(req.getParameter("SORTSELECT1")))+"',");
					updSqlBuff.append("rdsort2 ='"+escapeSql(initNull(req.getParameter("SORTSELECT2")))+"',");
					updSqlBuff.append("rdsort3 ='"+escapeSql(initNull(req.getParameter("SORTSELECT3")))+"',");
					updSqlBuff.append("rdsort4 ='"+escapeSql(initNull(req.getParameter("SORTSELECT4")))+"',");
					updSqlBuff.append("rdsort5 ='"+escapeSql(initNull(req.getParameter("SORTSELECT5")))+"',");
					updSqlBuff.append("rdnation ='"+escapeSql(initNull(req.getParameter("RDNATION")))+"',");
					updSqlBuff.append("rdnative ='"+escapeSql(initNull(req.getParameter("RDNATIVE")))+"',");
					updSqlBuff.append("rdloginid ='"+escapeSql(initNull(req.getParameter("RDLOGINID")))+"'");
					// The where clause uses the session rdid, so only the logged-in reader's row
					// can change.
					updSqlBuff.append(" where rdid='"+rdid+"'");
					retString = DbUtil.doDML(con, updSqlBuff.toString(), "oneDML");
					
					// Re-reads the same batch as listReader, without the forbiddenrdtype query, so
					// the page shows the values after the update.
					StringBuffer sqlBuff = new StringBuffer();
					sqlBuff.append("select operator,rdid,rdloginid,rdpasswd,rdname,rdcertify,TO_CHAR(rdborndate,'YYYY-MM-DD') as rdborndate,"+
							"rdsex,rdcfstate,rdtype,rdglobal,rdlibtype,rdlib," +
							"TO_CHAR(rdstartdate,'YYYY-MM-DD') as rdstartdate," +
							"TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate," +
							"rdaddress,rdpostcode,rdemail,rdphone,rdunit," +
							"rdremark,rdinterest,rdspecialty,rdsort1," +
							"rdsort2,rdsort3,rdsort4,rdsort5,rdnation," +
							"rdnative,TO_CHAR(rdintime,'YYYY-MM-DD') as rdintime,rdscore,totalloannum,totalresnum,totalrenewnum,totalinterlibnum,totalpeccancy" +
							" from READER where rdid= '"+ rdid +"'");
					sqlBuff.append(" ]] select b.*,TO_CHAR(b.startdate,'YYYY-MM-DD') as startdate,TO_CHAR(startdate+valdate,'YYYY-MM-DD') as A from p_rctype b");
					sqlBuff.append(" ]] select b.*,TO_CHAR(b.startdate,'YYYY-MM-DD') as startdate,TO_CHAR(startdate+valdate,'YYYY-MM-DD') as A from p_rctype b where libsign=1");
					sqlBuff.append(" ]] select libcode,simplename from p_libcode");
					sqlBuff.append(" ]] select deposit,arrearage,prepay,nvl(spdeposit,0) as spdeposit from rdaccount where rdid ='"+rdid+"'");
					sqlBuff.append(" ]] select count(*) as loannum from loan_work where rdid ='"+rdid+"'");
					sqlBuff.append(" ]] select LIBCODE,CARDFEE,RENEWFEE,CHECKFEE,LOSSFEE,STOPFEE,LOGOUTFEE,QUITFEE,REPAIRFEE,DEFERFEE from reader_fee");
					sqlBuff.append(" ]] select sum(fee) as arrearage from cir_fin where paysign=0 and rdid='"+rdid+"'");
					sqlBuff.append(" ]] select * from rdsort1 ]] select * from rdsort2 ]] select * from rdsort3 ]] select * from rdsort4 ]] select * from rdsort5");
					sqlBuff.append(" ]] select count(*) as ser_loannum from ser_loanwork where rdid ='"+rdid+"'");
					
					// matches with "-1" must match the whole string, so it behaves like equals
					// here.
					if (retString.matches("-1")) {
						mod="batchXSL";
						sessionXML += "<MESSAGE>修改操作失败!</MESSAGE>";
						xmlString = DbUtil.doSEL(con, sqlBuff.toString(), mod, "EditReader.xsl");
						sessionXML = sessionXML + "<READERS><PATH>../loan/ShowPhoto?RDID=" + rdid + "</PATH><WIDTH>140</WIDTH><HEIGHT>165</HEIGHT></READERS>";
						xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
						xmlUtils.showXMLPage(res,xmlString);
					} else {
						mod="batchXSL";
						sessionXML += "<MESSAGE>修改操作成功!</MESSAGE>";
						sessionXML = sessionXML + "<READERS><PATH>../loan/ShowPhoto?RDID=" + rdid + "</PATH><WIDTH>140</WIDTH><HEIGHT>165</HEIGHT></READERS>";
						xmlString = DbUtil.doSEL(con, sqlBuff.toString(), mod, "EditReader.xsl");
						xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
						xmlUtils.showXMLPage(res,xmlString);
						
						// Sync runs only after a successful update, and only when it is enabled
						// and the reader's library is listed. The page has already been written,
						// so a failed sync is only logged and the reader never sees it.
						if(isSyncReader && needSyncLibcode.contains(us.getRdLib())){
							boolean syncState = readerSync.updateReader(con, rdid);
							if(!syncState){
								logger.error("同步修改的读者,同步结果: "+ syncState);
							}
						}
					}
				} else if (cmdACT.equals("RdCompetsList")){  //读者权限查询
					// Lists the circulation rules for the reader's own type. The second query adds
					// the rules for rdlibtype, but only for readers with rdglobal=1.
					sql = "select a.rowid,a.libcode,b.simplename,a.readertype,c.descripe,a.cirtype,d.name," +
							"a.ruleno,e.descripe as e_descripe,a.localcode,f.name as f_name " +
							"from p_cirrule a,p_libcode b,p_rctype c,p_bctype d,p_loanrule e,p_local f " +
							"where (b.libcode=a.libcode and c.readertype=a.readertype and d.cirtype=a.cirtype " +
							"and e.ruleno=a.ruleno and f.localcode=a.localcode) " +
							"and a.readertype=(select rdtype from reader where rdid='"+ rdid +"')";
					
					sql = sql +	" ]] select a.rowid,a.libcode,b.simplename,a.readertype,c.descripe,a.cirtype,d.name," +
							"a.ruleno,e.descripe as e_descripe,a.localcode,f.name as f_name " +
							"from p_cirrule a,p_libcode b,p_rctype c,p_bctype d,p_loanrule e,p_local f " +
							"where (b.libcode=a.libcode and c.readertype=a.readertype and d.cirtype=a.cirtype " +
							"and e.ruleno=a.ruleno and f.localcode=a.localcode) " +
							"and a.readertype=(select rdlibtype from reader where rdid='"+ rdid +"' and rdglobal=1)";
					
					xmlString = DbUtil.doSEL(con, sql, "batchXSL", "listCIRRULE_web.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("RdLoan")){  //借阅情况查询
					StringBuffer sqlBuffer = new StringBuffer();
					// Sends the reader summary, the current loans joined to titles and holdings,
					// and the lookup tables used to turn codes into names.
					sqlBuffer.append("select rdid,rdname,rdtype,rdglobal,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,rdcfstate,RDLOGINID,rdscore," +
							"totalloannum,totalresnum,TOTALRENEWNUM,TOTALPECCANCY,TOTALINTERLIBNUM from reader where rdid='"+rdid+"'");
					sqlBuffer.append(" ]] select b.isbn,b.title,b.author,h.barcode,h.state,h.callno,h.cirtype,h.curlocal,l.loancount," +
							"to_char(l.loandate,'YYYY-MM-DD') as loandate,to_char(l.returndate,'YYYY-MM-DD') as returndate  from biblios b,holding h,loan_work l" +
							" where (b.bookrecno=h.bookrecno and h.barcode=l.barcode) and l.rdid='"+ rdid +"'");
					sqlBuffer.append(" ]] select readertype,descripe,libcode from p_rctype");
					sqlBuffer.append(" ]] select localcode,name from p_local");
					sqlBuffer.append(" ]] select cirtype,name from p_bctype");
					xmlString = DbUtil.doSEL(con, sqlBuffer.toString(), "batchXSL", "RdLoan.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("RdHLoan")){  //历史借阅查询
					String str = req.getParameter("showpage");
					if (str == null || str.equals(""))
						str = "1";
					// showpage arrives one-based and becomes zero-based. "3" gives 2, and an
					// absent or empty value gives 0. A non-numeric value throws
					// NumberFormatException.
					int showpage = new Integer(str).intValue() - 1;
					// Reads loan history from log_cir rows whose logtype lies in the quoted text
					// range and whose data2 is the reader, newest first.
					sql = "select b.isbn,b.title,b.author,h.barcode,h.callno,h.cirtype,h.curlocal,l.logtype," +
							"to_char(l.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime from biblios b,holding h,log_cir l " +
							"where b.bookrecno=h.bookrecno and h.barcode=l.data3 and " +
							"(l.logtype between '30001' and '30007') and l.data2='"+ rdid +"' order by regtime desc";
					// Pages of 10 rows. The one-based page number is added back as CURPAGE.
					xmlString = DbUtil.xmlAdmin(con, sql, "RdHLoan.xsl", 10, showpage);
					xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
					
					StringBuffer sqlBuffer = new StringBuffer();
					sqlBuffer.append("select rdid,rdname,rdtype,rdglobal,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,rdcfstate,RDLOGINID,rdscore," +
							"totalloannum,totalresnum,TOTALRENEWNUM,TOTALPECCANCY,TOTALINTERLIBNUM from reader where rdid='"+rdid+"'");
					sqlBuffer.append(" ]]]] select readertype,descripe,libcode from p_rctype");
					sqlBuffer.append(" ]] select localcode,name from p_local");
					sqlBuffer.append(" ]] select cirtype,name from p_bctype");
					String getstr = DbUtil.xmlBatch(con, sqlBuffer.toString());
					// Drops the first 23 characters of the batch XML, when it is longer than that,
					// before merging it into the history page.
					if (getstr.length() > 23) {
						getstr = getstr.substring(23);
					}
					xmlString = xmlUtils.xmlMerg(xmlString,getstr);
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("RdReloan")){  //续借图书
					String listtype = "";
					String selval = "";
					try {
						listtype = req.getParameter("listtype");
						selval = req.getParameter("selval");
					} catch (Exception e) { }
					// listtype becomes a column name in the SQL text, so only word characters are
					// kept. "curlocal" filters on that column, while "all", "h.state" or "x y"
					// drop the filter.
					if (listtype != null && (listtype.equals("all") || !listtype.matches("\\w+"))) listtype = null;
					
					StringBuffer reloanSqlBuff = new StringBuffer();
					reloanSqlBuff.append("select rdname,RDLOGINID from reader where rdid=null");
					// With a filter, only loans whose holding column equals selval are listed.
					// selval goes through escapeSql.
					reloanSqlBuff.append(" ]] select b.isbn,b.title,b.author,h.barcode,h.state,h.callno,h.cirtype,h.curlocal,l.loancount" +
							",to_char(l.loandate,'YYYY-MM-DD') as loandate,to_char(l.returndate,'YYYY-MM-DD') as returndate  from biblios b,holding h,loan_work l" +
							" where (b.bookrecno=h.bookrecno and h.barcode=l.barcode) and l.rdid='"+ rdid +"'"+
							((listtype != null) ? (" and h." + listtype + "='"+escapeSql(selval)+"'") : ""));
					reloanSqlBuff.append(" ]] select readertype,descripe,libcode from p_rctype");
					reloanSqlBuff.append(" ]] select localcode,name from p_local");
					reloanSqlBuff.append(" ]] select cirtype,name from p_bctype");
					//预加载馆际互借参数
					ClusterLoanClientUtil.loadParaments(con);
					// loadParaments, called just above, sets the static isClusterLoan flag. The
					// rdclusterloan query is added to the batch only when that flag is true.
					if(ClusterLoanClientUtil.isClusterLoan){
						reloanSqlBuff.append(" ]] select rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,"+
								"to_char(loandate,'YYYY-MM-DD') as loandate,to_char(returndate,'YYYY-MM-DD') as returndate,volinfo,callno,nvl(loancount,0) as loancount from rdclusterloan where rdid='"+rdid+"'");
					}
					
					xmlString = DbUtil.doSEL(con, reloanSqlBuff.toString(), "batchXSL", "RdReloan.xsl");
					
					// Echoes the active filter into every ROWSET, so the page can show which
					// filter was applied.
					if (selval != null && listtype != null)
						xmlString = xmlString.replaceAll("</ROWSET>", "<RETVAL>" + selval + "</RETVAL><LISTTYPE>" + listtype + "</LISTTYPE></ROWSET>");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("GetInf")){  //续借图书
					String selval = req.getParameter("selval");
					// selval becomes a column name, so anything other than word characters is
					// rejected with IllegalArgumentException.
					if (selval != null && !selval.matches("\\w+")) throw new IllegalArgumentException("invalid column");
					// Grouping by the chosen holding column yields each distinct value of that
					// column across the reader's current loans.
					String reloanSql = "select h." + selval + " from holding h,loan_work l" +
							" where h.barcode=l.barcode and l.rdid='" + rdid + "' group by h." + selval;
					xmlString = DbUtil.xmlQuery(con, reloanSql);
					// Drops the first 23 characters without a length check, then adds SELVAL to
					// every ROWSET.
					xmlString = xmlString.substring(23).replaceAll("</ROWSET>", "<SELVAL>" + selval + "</SELVAL></ROWSET>");
					xmlUtils.showXMLPage(res,xmlString);
				} else if ( cmdACT.equals("DoReloan")){  //续借图书
					String barcode = req.getParameter("barcode");
					String xmlret = "";
					String ipAddr = req.getRemoteAddr();
					circUtil cUtil = new circUtil();
					// A "|" in barcode selects batch renewal. Splitting and rejoining drops
					// trailing empty parts, so "A1|B2|" is passed on as "A1|B2". A single barcode
					// goes to WebRenewBook.
					if (barcode.indexOf("|") != -1) {
						String barstr = "";
						String []barcodeary = barcode.split("\\|");
						for (int i = 0; i < barcodeary.length; i++) {
							if (i == 0) {
								barstr = barcodeary[i];
							} else {
								barstr += ("|" + barcodeary[i]);
							}
						}
						xmlret = cUtil.WebBatchRenewBook(con, barstr, ipAddr);
					} else {
						xmlret = cUtil.WebRenewBook(con, barcode, ipAddr);
					}
					// circUtil's result is wrapped together with the header in one ROWSET. The xsl
					// parameter decides between raw XML and an XSL page.
					xmlret = "<ROWSET>" + xmlret + sessionXML + "</ROWSET>";
					if (xsl == null || xsl.length() == 0) {
						xmlUtils.showXMLPage(res, xmlret);
					} else {
						xmlUtils.showXSLPage(res, xmlret, xsl);
					}
				} else if (cmdACT.equals("RdCirfin")){ //罚款情况
					// Left outer joins keep fines whose barcode has no holding or biblio row. Such
					// fines are listed with an empty title.
					sql = "select c.rdid,c.feetype,c.fee," +
							"to_char(c.regtime,'YYYY-MM-DD') as regtime,c.regman,c.reglib," +
							"c.orglib,c.localcode,c.barcode,c.bookrecno,c.paysign,b.title from cir_fin c " +
							"left outer join holding h on c.barcode=h.barcode " +
							"left outer join biblios b on h.bookrecno=b.bookrecno " +
							"where c.rdid='"+ rdid +"'" +
							" ]] select libcode,simplename from P_libcode" +
							" ]] select localcode,name from p_local" +
							" ]] select feetype,describe from fintype";
					xmlString = DbUtil.doSEL(con, sql, "batchXSL", "RdCirfin.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("RdComBatch")){ //荐购批次查询
					// Lists the p_batch rows matching the fixed type and sign values. "oneXSL"
					// renders a single query rather than a batch.
					sql = "select rowid,batchno,libcode,vendorno,budgetno,type,sign,to_char(createdate,'YYYY-MM-DD') as createdate," +
							"memoinfo from p_batch where type=3 and sign=0";
					xmlString = DbUtil.doSEL(con, sql, "oneXSL", "RdComBatch.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("RdComBatchList")) {	//荐购批次列表

					String batchno = req.getParameter("batchno");
					String batchlib = req.getParameter("batchlib");
					// showpagebib is required. When it is absent, new Integer(null) throws
					// NumberFormatException, which ends in the catch page.
					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					// The (+) outer join keeps vendor rows without recommendations.
					// count(c.bvrecno) counts only non-null values, so such rows get comnum 0.
					String sqlBIB =
						" select z.recno,z.batchno,z.vendorno,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN," +
						"z.ISSN, z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,z.HOLDCOUNT,z.LIBHOLDCOUNT,z.ORDERCOUNT,z.LIBORDERCOUNT," +
						"nvl(count(c.bvrecno),0) as comnum from book_vendor z,book_commend c " +
						"where  z.recno=c.bvrecno(+) and z.batchno='"+escapeSql(batchno)+"'" +
						" group by (z.recno,z.batchno,z.vendorno,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE" +
						",z.ISBN,z.ISSN,z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,z.HOLDCOUNT,z.LIBHOLDCOUNT,z.ORDERCOUNT,z.LIBORDERCOUNT)";
					String sqlcount = "select count(recno) as total from book_vendor where batchno='"+escapeSql(batchno)+"'";
					// Twenty rows per page. The separate count query gives the total for paging.
					String xmlBib = DbUtil.xmlAdmin(con, sqlBIB, sqlcount, xsl, 20, showpagebib);
					// Removes anything that precedes the first ROWSET tag so the rowset can be
					// nested inside BIBDAT.
					if (xmlBib.indexOf("<ROWSET>") != -1) {
						xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
					}
					StringBuffer xmlBuff = new StringBuffer();
					xmlBuff.append("<ALLDAT>\n");
					xmlBuff.append("<BIBDAT>\n").append(xmlBib);
					xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
					xmlBuff.append("\n</BIBDAT>\n");
					xmlBuff.append("\n<BATCHNO>").append(batchno).append("</BATCHNO>");
					xmlBuff.append("\n<BATCHLIB>").append(batchlib).append("</BATCHLIB>");
					xmlBuff.append("\n<XSL>").append(xsl).append("</XSL>");
					// getLibcodeList adds one LIB element per library. On an SQL error the element
					// holds the text -1 instead.
					xmlBuff.append("\n<LIBCODE>").append(getLibcodeList(con)).append("</LIBCODE>");
					xmlBuff.append(sessionRowsetXML);
					xmlBuff.append("\n</ALLDAT>");

					xmlUtils.showXSLPage(res, xmlBuff.toString(), xsl);
					con.close();
					return;
				} else if(cmdACT.equals("RdComSearch")){

					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					// When no query is supplied, the 50 rows picked by rownum<51 are ordered by
					// bookrecno descending. Otherwise the supplied query text is run as given.
					String sqlBIB = req.getParameter("sqlBIB");
					if (sqlBIB == null || sqlBIB.equals("")) {
						StringBuffer sqlBff = new StringBuffer();
						sqlBff.append(" select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR,");
						sqlBff.append(" a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE,");
						sqlBff.append(" a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE,");
						sqlBff.append(" a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH");
						sqlBff.append("  from biblios a where rownum<51 order by a.bookrecno desc");
						sqlBIB = sqlBff.toString();
					} else {
						if (sqlBIB.indexOf("z.createtime") != -1) {
							// Drops the "z.createtime," column reference from a supplied query
							// before it runs.
							sqlBIB = sqlBIB.replace("z.createtime,", "");
						}
					}
					String xmlBib = DbUtil.xmlAdmin(con, sqlBIB, xsl, 20, showpagebib);
					if (xmlBib.indexOf("<ROWSET>") != -1) {
						xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
					}
					StringBuffer xmlBuffer = new StringBuffer();
					xmlBuffer.append("<ALLDAT>\n");
					xmlBuffer.append("<BIBDAT>\n").append(xmlBib);
					xmlBuffer.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
					xmlBuffer.append("\n</BIBDAT>\n");
					xmlBuffer.append("\n<XSL>").append(xsl).append("</XSL>");
					// Echoes the query text run on this request into SQLBIB, after passing it
					// through formatXML.
					xmlBuffer.append("\n<SQLBIB>").append(xmlUtils.formatXML(sqlBIB)).append("</SQLBIB>");
					xmlBuffer.append("\n<LIBCODE>").append(getLibcodeList(con)).append("</LIBCODE>");
					xmlBuffer.append(sessionRowsetXML);
					xmlBuffer.append("\n</ALLDAT>");

					xmlUtils.showXSLPage(res,xmlBuffer.toString(), xsl);
					con.close();
					return;

				} else if (cmdACT.equals("RdCommend")) {  //荐购创建

					// bookrecno holds entries separated by "]", each "bookrecno:svrecno:bvrecno".
					// For example, "12:5]34" gives two inserts, (12, 5, null) and (34, null,
					// null). Empty parts become SQL null, and non-numeric parts make sqlNumber
					// throw.
					String bookrecno = req.getParameter("bookrecno");
					String libcode = req.getParameter("libcode");
					// Without an explicit library code, the recommendation is recorded against the
					// reader's own library.
					if (libcode == null || libcode.equals("")) {
						libcode = us.getRdLib();
					}
					sql = "";
					StringTokenizer st = new StringTokenizer(bookrecno ,"]");
					while (st.hasMoreTokens()) {
						String []arrtmp=st.nextToken().split(":");
						String bookrecnoStr = "null";
						String svrecnoStr = "null";
						String bvrecnoStr = "null";

						if (arrtmp.length>0 ) {
							bookrecnoStr = arrtmp[0];
							if (bookrecnoStr.trim().equals(""))
								bookrecnoStr = "null";
						}
						if (arrtmp.length>1){
							svrecnoStr = arrtmp[1];
							if (svrecnoStr.trim().equals(""))
								svrecnoStr = "null";
						}
						if (arrtmp.length>2){
							bvrecnoStr = arrtmp[2];
							if (bvrecnoStr.trim().equals(""))
								bvrecnoStr = "null";
						}
						// Each insert after the first is preceded by " ]] ", so all
						// recommendations go to DbUtil in one call.
						if (!sql.equals("")) {
							sql += " ]] ";
						}
						sql = sql +
							"insert into book_commend (rdid , bookrecno,svrecno,bvrecno,libcode) values ('"+rdid+"',"+sqlNumber(bookrecnoStr)+","+sqlNumber(svrecnoStr)+","+sqlNumber(bvrecnoStr)+",'"+escapeSql(libcode)+"')";
					}

					// The DML mode comes from the mod request parameter, not from a fixed value.
					retString = DbUtil.doDML(con, sql, mod);
					String counts = "";
					// The running count is computed only for a single entry. For "12:5" it counts
					// rows with bookrecno 12 or svrecno 5.
					if (bookrecno.indexOf("]") == -1) {

						String bookrecnoStr = "";
						String svrecnoStr = "";
						String bvrecnoStr = "";
						String []arrtmp = bookrecno.split(":");
						String sql_count = "";

						if (arrtmp.length>0 ) {
							bookrecnoStr = arrtmp[0];
						}
						if (arrtmp.length>1){
							svrecnoStr = arrtmp[1];
						}
						if (arrtmp.length>2){
							bvrecnoStr = arrtmp[2];
						}

						// The first matching case wins. bookrecno paired with svrecno comes first,
						// then bookrecno with bvrecno, then each id alone.
						if (!svrecnoStr.trim().equals("") && !bookrecnoStr.trim().equals("")) {
							sql_count = "select count(*) as counts from book_commend where bookrecno="+bookrecnoStr+" or svrecno="+svrecnoStr;
						}else if(!bvrecnoStr.trim().equals("") && !bookrecnoStr.trim().equals("")){
							sql_count = "select count(*) as counts from book_commend where bookrecno="+bookrecnoStr+" or bvrecno="+bvrecnoStr;
						}else if (!bookrecnoStr.trim().equals("")) {
							sql_count = "select count(*) as counts from book_commend where bookrecno="+bookrecnoStr;
						}else if (!svrecnoStr.trim().equals("")) {
							sql_count = "select count(*) as counts from book_commend where svrecno="+svrecnoStr;
						} else if (!bvrecnoStr.trim().equals("")) {
							sql_count = "select count(*) as counts from book_commend where bvrecno="+bvrecnoStr;
						}
						counts = "累计推荐人数："+ DbUtil.sqlSELECT(con, sql_count);
					}


					String message = "";
					if (!retString.equals("-1")) {
						message = "荐购操作成功!";
					} else {
						// Every "-1" result is reported as a repeat recommendation, with the count
						// appended when one was computed.
						message = "您只能荐购同一书目一次!"+ counts;
					}
					sessionXML = getMergMessageXML(sessionXML, message);
					xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
				} else if (cmdACT.equals("RdComSelf")){ //荐购自建
					// Supplies the library list and book types for the self-entered recommendation
					// form.
					sql = "select libcode,simplename from p_libcode ]] select TYPENO,TYPENAME from p_booktype";
					xmlString = DbUtil.doSEL(con, sql, "batchXSL", "RdCom.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
					xmlUtils.showXMLPage(res,xmlString);
				} else if (cmdACT.equals("RdCom")){
					// All text fields except booktype go through escapeSql. booktype is placed in
					// the SQL text unquoted.
					String libcode = escapeSql(req.getParameter("LIBCODE"));    //录入人的图书馆
					String booktype = req.getParameter("BOOKTYPE");
					String title = escapeSql(req.getParameter("TITLE"));
					String isbn = escapeSql(req.getParameter("ISBN"));
					String author = escapeSql(req.getParameter("AUTHOR"));
					String publisher = escapeSql(req.getParameter("PUBLISHER"));
					String pubdate = escapeSql(req.getParameter("PUBDATE"));
					String classno = escapeSql(req.getParameter("CLASSNO"));
					String subject = escapeSql(req.getParameter("SUBJECT"));
					StringBuffer insertSqlBuff = new StringBuffer();
					insertSqlBuff.append("insert into commend (rdid,libcode,booktype,title,isbn,author,publisher,pubdate,classno,subject) values (");
					insertSqlBuff.append("'" + rdid);
					insertSqlBuff.append("','" + libcode);
					insertSqlBuff.append("'," + booktype);
					insertSqlBuff.append(",'" + title);
					insertSqlBuff.append("','" + isbn);
					insertSqlBuff.append("','" + author);
					insertSqlBuff.append("','" + publisher);
					insertSqlBuff.append("','" + pubdate);
					insertSqlBuff.append("','" + classno);
					insertSqlBuff.append("','" + subject);
					insertSqlBuff.append("')");

					// The insert goes to the commend table, not book_commend, using the request's
					// mod value.
					retString = DbUtil.doDML(con, insertSqlBuff.toString(), mod);
					String message = "";
					if (!retString.equals("-1")) {
						message = "荐购操作成功!";
					} else {
						message = "荐购操作失败!";
					}
					sessionXML = getMergMessageXML(sessionXML, message);
					xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
					con.close();
					return;
				} else if (cmdACT.equals("RdComHistory")) {

					// Same one-based to zero-based paging rule as the other recommendation lists,
					// with 20 rows per page.
					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					// Only recommendations with a bookrecno are included. The (+) on biblios keeps
					// a recommendation even when its biblio row is absent.
					sql = " select z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN, z.PUBLISHER,z.TITLE,c.state," +
							"to_char(c.regdate,'YYYY-MM-DD') as regdate, " +
							"nvl(count(c.bookrecno),0) as comnum " +
							" from biblios z,book_commend c " +
							"where c.rdid='" + rdid + "' and z.bookrecno(+)=c.bookrecno " +
							" and c.bookrecno is not null " +
							" group by c.rdid,c.state,c.regdate,z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.PUBLISHER,z.TITLE";

					String sqlcount = "select count(bookrecno) as total from book_commend where rdid='" + rdid + "' and " +
							"bookrecno is not null";
					String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);
					if (xmlBib.indexOf("<ROWSET>") != -1) {
						xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
					}
					StringBuffer xmlBuff = new StringBuffer();
					xmlBuff.append("<ROWSET>\n");
					xmlBuff.append("<BIBDAT>\n").append(xmlBib);
					xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
					xmlBuff.append("\n</BIBDAT>\n");
					xmlBuff.append(sessionXML);
					xmlBuff.append("\n</ROWSET>");
					xmlUtils.showXSLPage(res, xmlBuff.toString(), "RdComHistory.xsl");
				} else if (cmdACT.equals("RdComHistory_ser")) {

					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					// Serial recommendations have a null bookrecno and are joined to ser_vendor
					// through svrecno. This page uses sessionRowsetXML and the xsl parameter.
					sql = " select z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.frequency, z.PUBLISHER,z.TITLE,c.state," +
							"to_char(c.regdate,'YYYY-MM-DD') as regdate, " +
							"nvl(count(c.svrecno),0) as comnum " +
							" from ser_vendor z,book_commend c " +
							"where c.rdid='" + rdid + "' and z.recno(+)=c.svrecno " +
							"and c.bookrecno is null " +
							"group by c.rdid,c.state,c.regdate,z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.PUBLISHER,z.TITLE,z.frequency";

					String sqlcount = "select count(*) as total from book_commend where rdid='" + rdid + "' and " +
							"svrecno is not null and bookrecno is null";
					String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);
					if (xmlBib.indexOf("<ROWSET>") != -1) {
						xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
					}
					StringBuffer xmlBuff = new StringBuffer();
					xmlBuff.append("<ALLDAT>\n");
					xmlBuff.append("<BIBDAT>\n").append(xmlBib);
					xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
					xmlBuff.append("\n</BIBDAT>\n");
					xmlBuff.append(sessionRowsetXML);
					xmlBuff.append("\n<CMDACT>").append(cmdACT).append("</CMDACT>");
					xmlBuff.append("\n</ALLDAT>");

					xmlUtils.showXSLPage(res, xmlBuff.toString(), xsl);
				} else if (cmdACT.equals("RdComHistory_ven")) {

					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					// Vendor-list recommendations are joined to book_vendor through bvrecno.
					// Unlike the _ser branch, the result is rendered with the fixed
					// RdComHistory_ser.xsl and the plain sessionXML.
					sql = " select z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.frequency, z.PUBLISHER,z.TITLE,c.state," +
							"to_char(c.regdate,'YYYY-MM-DD') as regdate, " +
							"nvl(count(c.bvrecno),0) as comnum " +
							" from book_vendor z,book_commend c " +
							"where c.rdid='" + rdid + "' and z.recno(+)=c.bvrecno " +
							"and c.bookrecno is null " +
							"group by c.rdid,c.state,c.regdate,z.bookrecno,z.AUTHOR, z.CLASSNO,z.ISBN,z.ISSN,z.PUBLISHER,z.TITLE,z.frequency";

					String sqlcount = "select count(*) as total from book_commend where rdid='" + rdid + "' and " +
							"bvrecno is not null and bookrecno is null";
					String xmlBib = DbUtil.xmlAdmin(con, sql, sqlcount, xsl, 20, showpagebib);
					if (xmlBib.indexOf("<ROWSET>") != -1) {
						xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
					}
					StringBuffer xmlBuff = new StringBuffer();
					xmlBuff.append("<ALLDAT>\n");
					xmlBuff.append("<BIBDAT>\n").append(xmlBib);
					xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
					xmlBuff.append("\n</BIBDAT>\n");
					xmlBuff.append(sessionXML);
					xmlBuff.append("\n<CMDACT>").append(cmdACT).append("</CMDACT>");
					xmlBuff.append("\n</ALLDAT>");

					xmlUtils.showXSLPage(res, xmlBuff.toString(), "RdComHistory_ser.xsl");
				} else if (cmdACT.equals("RdCom_ser_list")) {

					// Lists the p_serbatch rows matching the fixed type and sign values.
					sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO," +
							"to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE from p_serbatch where type = 1 and sign=0 ";
					xmlString = DbUtil.doSEL(con, sql, "oneXSL", "RdCom_ser_list.xsl");
					xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

					xmlUtils.showXMLPage(res, xmlString);
				} else if (cmdACT.equals("Rdcom_ser_batch")) {

					String batchno = req.getParameter("batchno");
					String batchlib = req.getParameter("batchlib");
					int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
					// Serial counterpart of RdComBatchList. The outer join and count(c.svrecno)
					// give 0 for serials nobody has recommended.
					String sqlBIB = " select z.recno,z.vendorno,z.ordyear,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE,z.ISBN," +
							"z.ISSN, z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,z.frequency,nvl(count(c.svrecno),0) as comnum " +
							" from ser_vendor z,book_commend c " +
							"where z.recno=c.svrecno(+) and z.batchno='"+escapeSql(batchno)+"'" +
							" group by(z.recno,z.vendorno,z.ordyear,z.bookrecno,z.AUTHOR, z.CLASSNO,z.PUBDATE" +
							",z.ISBN,z.ISSN,z.PAGE,z.PRICE,z.PUBLISHER,z.TITLE,z.frequency)";
					String sqlcount = "select count(recno) as total from ser_vendor where batchno='"+escapeSql(batchno)+"'";
					String xmlBib = DbUtil.xmlAdmin(con, sqlBIB, sqlcount, xsl, 20, showpagebib);
					// Strips the first 23 characters instead of searching for the ROWSET tag as
					// the other lists do.
					if (xmlBib.length() > 23) {
						xmlBib = xmlBib.substring(23);
					}
					StringBuffer xmlBuff = new StringBuffer();
					xmlBuff.append("<ROWSET>\n");
					xmlBuff.append("<BIBDAT>\n").append(xmlBib);
					xmlBuff.append("\n<CURPAGEBIB>").append(showpagebib + 1).append("</CURPAGEBIB>");
					xmlBuff.append("\n</BIBDAT>\n");
					xmlBuff.append("\n<BATCHNO>").append(batchno).append("</BATCHNO>");
					xmlBuff.append("<BATCHLIB>").append(batchlib).append("</BATCHLIB>");
					xmlBuff.append("\n<LIBCODE>").append(getLibcodeList(con)).append("</LIBCODE>");
					xmlBuff.append(sessionXML);
					xmlBuff.append("\n</ROWSET>");

					xmlUtils.showXSLPage(res, xmlBuff.toString(), "Rdcom_ser_batch.xsl");
					con.close();
					return;
				} else if (cmdACT.equals("addBookReview")) {//发表书评
					if (us == null) {
						xmlUtils.showXSLPage(res, sessionRowsetXML, "RdLogin_new.xsl");
						return;
					} else {
						String bookrecno = req.getParameter("bookrecno");
						String title = req.getParameter("title");
						String rate = req.getParameter("rate");
						String content = req.getParameter("content");
						// Review text is passed through HtmlTagFilter.replaceXSL before it is
						// stored. checkup 0 marks the review as awaiting staff approval.
						content = HtmlTagFilter.replaceXSL(content);
						rdid = us.getRdId();

						// bookrecno and rate go through sqlNumber, so non-numeric values throw
						// before any insert. The title is escaped.
						String insertSql = "insert into book_review (bookrecno, rdid, title, rate, content, checkup, createtime) values(" + 
							sqlNumber(bookrecno) + ",'" + rdid + "','" + escapeSql(title) + "'," + sqlNumber(rate) + ",'" + content + "',0,SYSDATE)";
						String retStr = DbUtil.doDML(con, insertSql, "oneDML");

						String message = "";
						if (!retStr.equals("-1")) {
							message = "您的书评信息已经提交成功，请等待图书馆工作人员审批。";
						}else {
							message = "您的书评信息已经提交失败。";
						}
						sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
						xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
					}
				} else if (cmdACT.equals("editBookReview")) {//编辑书评
					if (us == null) {
						String message = "您还未登录读者空间，或系统超时退出。";
						sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
						xmlUtils.showXSLPage(res, sessionXML, "messageNoHeader.xsl");
						con.close();
						return;
					} else {
						// Selects the review by rowid alone and renders it with the stylesheet
						// named in the xsl parameter.
						String rowid = req.getParameter("rowid");
						rdid = us.getRdId();

						String bookSql = "select rowid, bookrecno, title, rdid, content, TO_CHAR(createtime,'YYYY-MM-DD HH24:MI:SS') as createtime, rate from book_review where rowid='"
								+ escapeSql(rowid) + "'";

						xmlString = DbUtil.doSEL(con, bookSql, "oneXSL", xsl);
						xmlUtils.showXMLPage(res, xmlString);
					}
				} else if (cmdACT.equals("updateBookReview")) {//更新书评
					String title = req.getParameter("title");
					String rate = req.getParameter("rate");
					String content = req.getParameter("content");
					String rowid = req.getParameter("rowid");
					rdid = us.getRdId();
					// Editing filters the text again, resets checkup to 0 and renews createtime,
					// so an edited review needs approval again.
					content = HtmlTagFilter.replaceXSL(content);

					// Both rdid and rowid must match, so a reader changes only their own review. A
					// non-matching rowid simply updates nothing.
					String updateSql = "update book_review set title='" + 
						escapeSql(title) + 
						"',rate='" + escapeSql(rate) + 
						"',content='" + content + "',checkup=0,createtime=SYSDATE " + 
						"where rdid='" + rdid + "' and rowid='" + escapeSql(rowid) + "'";
					String retStr = DbUtil.doDML(con, updateSql, "oneDML");

					String message = "";
					if (!retStr.equals("-1")) {
						message = "您的书评信息已经提交成功，请等待图书馆工作人员审批。";
					}else {
						message = "您的书评信息已经提交失败。";
					}
					sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
					xmlUtils.showXSLPage(res, sessionXML, "messageNoHeader.xsl");
				} else if (cmdACT.equals("deleteBookReview")) {//删除书评
					String rowid = req.getParameter("rowid");
					rdid = us.getRdId();

					// Requires the same rdid and rowid match as the update, so only the reader's
					// own review can be removed.
					String deleteSql = "delete from book_review where rdid='" + rdid + 
						"' and rowid='" + escapeSql(rowid) + "'";
					String retStr = DbUtil.doDML(con, deleteSql, "oneDML");

					String message = "";
					if (!retStr.equals("-1")) {
						message = "您的书评信息删除成功。";
					}else {
						message = "您的书评信息删除失败。";
					}
					sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
					xmlUtils.showXSLPage(res, sessionXML, "messageNoHeader.xsl");
				}
			}
			// Reached by the branches that did not return early. Those branches closed the
			// connection themselves.
			con.close();

		} catch (Exception e) {
			// The exception text is included in the page. A cmdACT containing "_op" gets a bare
			// HTML error, and any other command gets the message page with the header.
			String message="为安全期间此网页不可显示！！！"+"  "+"原因："+e.toString();
			if (cmdACT.indexOf("_op") == -1) {
				sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
				xmlUtils.showXSLPage(res, sessionXML, "message.xsl");
			}else {
				xmlUtils.errorHTML(res, message);
			}
		} finally {
			// The connection is closed only if a branch left it open. A failing close is ignored,
			// so it cannot hide the response already written.
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				con = null;
			}
		}
	}

	/**
	 * GET and POST are handled the same way, so every command works with either method.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public String getServletInfo() {
		return "Short description";
	}

	/**
	 * Turns an absent parameter into "", so escapeSql receives a string instead of null.
	 */
	private String initNull(String in) {
		if (in == null) {
			return "";
		}
		return in;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private String escapeSql(String in) {
		// null is returned unchanged. For example, "it's" becomes "it''s", and "''" becomes
		// "''''".
		if (in == null) {
			return null;
		}
		return in.replace("'", "''");
	}

	// returns a numeric SQL literal, or null when the value is absent
	private String sqlNumber(String in) {
		// "null" in any case, or a missing value, gives SQL null. " 42 " gives "42", and "-3.5" is
		// kept. "", "1e3" or "abc" throw IllegalArgumentException, which processRequest turns into
		// the error page.
		if (in == null || in.trim().equalsIgnoreCase("null")) {
			return "null";
		}
		if (!in.trim().matches("-?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("invalid number");
		}
		return in.trim();
	}

	/**
	 * The message is inserted as given, with no XML escaping. The result is a complete ROWSET
	 * ready for message.xsl.
	 */
	private String getMergMessageXML(String sessionStr, String message) {
		return "<ROWSET>\n" + sessionStr +
			"<MESSAGE>" + message + "</MESSAGE>\n" +
			"</ROWSET>";
	}

	/**
	 * Uses the caller's connection and leaves it open. It closes only its own statement and result
	 * set.
	 */
	public static String getLibcodeList(Connection con) {
		String ret = "";
		String sql = "SELECT libcode,simplename FROM p_libcode";
		Statement statement = null;
		ResultSet res = null;

		try {
			statement = con.createStatement();
			res = statement.executeQuery(sql);

			while (res.next()) {
				// trim on a null column throws NullPointerException rather than SQLException, so
				// that case is not turned into "-1".
				String simplename = (res.getString("simplename")).trim();
				String libcode = (res.getString("libcode")).trim();
				// "&" is replaced before "<", so the "&" of "&lt;" is not escaped again. For
				// example, "A&B<C" becomes "A&amp;B&lt;C".
				ret += ("<LIB>" + "<LIBCODE>" +libcode.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</LIBCODE>" +
						"<SIMPLENAME>" + simplename.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</SIMPLENAME>" +
						"</LIB>");
			}
			return ret;
		} catch(SQLException sqe) {
			// Returns "-1" instead of throwing. Callers append it inside LIBCODE as if it were
			// library data.
			return("-1");
		} finally {
			try {
				if (res != null) {
					res.close();
					res = null;
				}
				if (statement != null) {
					statement.close();
					statement = null;
				}
			} catch (Exception e) {
				res = null;
				statement = null;
			}
		}
	} 
	
	/**
	 * ResourceBundle resolves the name from the classpath for the default locale. A missing bundle
	 * throws MissingResourceException, which init rethrows as a ServletException.
	 */
	private Properties loadParams(String bundleName) throws IOException {
		Properties properties = new Properties();
		ResourceBundle bundle = java.util.ResourceBundle.
				getBundle(bundleName);
		Enumeration keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// getObject keeps the bundle's value type, so values from a properties file are
			// strings and getProperty can read them.
			properties.put(key, bundle.getObject(key));
		}
		return properties;
	}	
}
