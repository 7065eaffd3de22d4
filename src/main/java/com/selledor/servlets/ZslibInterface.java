/*
 * Serves a reader-record API over HTTP: every GET or POST is timed, handed to processRequest, and
 * may be recorded in the interfacelog table afterwards. processRequest picks an action from the
 * cmdACT parameter and authenticates the operator, either from the session attribute "op" or from
 * loginid/passwd sent with the same request. It then creates, updates or reads reader records, or
 * pages loan data, on one pooled JDBC connection, and writes an XML <result> document through
 * xmlUtils.showXMLPage. Write commands join several SQL statements into one string with " ]] " and
 * run it through DbUtil.doDML in a manual transaction, so every text value passes through sqlStr.
 * Operator data for the current request is copied into instance fields that the log helpers read,
 * so those fields must be set before the helpers are called.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.xml.sql.OracleXMLSQLNoRowsException;
import oracle.xml.sql.query.OracleXMLQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The container uses one instance for all requests, so the non-final fields below are shared
 * between requests; basePath, libcheck, loginid and rdid are overwritten on each authenticated
 * request and read later in that same request.
 */
public class ZslibInterface extends HttpServlet {
    /**
     * Prefix of every XML body written; it declares UTF-8, the same encoding processRequest sets
     * for reading the request.
     */
    public static final String XMLHEADER = "<?xml version='1.0' encoding=\"UTF-8\"?>";
    /**
     * Connection cache obtained once in init; each request and each interfaceLog call takes its
     * own connection from it and closes that connection when done.
     */
    private DbConnectionCache cp;
    ServletContext sc;
    String basePath;
    /**
     * When true, exceptions caught in processRequest are printed and logged, the assembled
     * newReader SQL is echoed with the password masked, and substring errors in the
     * default-password rule print a stack trace.
     */
    boolean debug = true;
    static Logger logger = null;
    /**
     * Read by doGet and doPost after each request to decide whether to write an interfacelog row;
     * the interfacelog command sets it (toggle=1 turns it on, any other value turns it off).
     */
    boolean isInterfaceLog = true;
    /**
     * Epoch milliseconds of the cut-off parsed in init; isOverDate compares the current clock
     * against it.
     */
    long overDate20111201 = 0;

    /**
     * Resolves the logger, the connection cache and the cut-off timestamp once; any failure,
     * including a parse error, is rethrown as ServletException, and the container then does not
     * put the servlet in service.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        sc = config.getServletContext();
        try {
            logger = Logger.getLogger(ZslibInterface.class);
            // getInstance returns the shared cache; the servlet holds no connection of its own
            // between requests.
            cp = DbConnectionCache.getInstance();

            // SimpleDateFormat parses in the server's default time zone, so the cut-off is
            // midnight local time, not UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse("20111201");
            overDate20111201 = date.getTime();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /**
     * Uses a strict greater-than: at exactly the cut-off millisecond it still returns false.
     */
    public boolean isOverDate() {
        if (System.currentTimeMillis() > overDate20111201) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles one API call in fixed order: expiry check, connection, optional login, session
     * check, then the cmdACT branch. Each branch writes exactly one XML body or redirect and
     * returns; the finally block closes the connection for the paths that return without closing
     * it.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must run before the first getParameter call, because once the container has decoded the
        // parameters a later encoding change has no effect on them.
        req.setCharacterEncoding("UTF-8");
        // These three headers stop browsers and proxies from caching the XML replies, which carry
        // data tied to the caller's session.
        res.setHeader("Cache-Control", "no-cache");  //HTTP 1.1
        res.setHeader("Pragma", "no-cache");         //HTTP 1.0
        res.setDateHeader("Expires", 0);

        String cmdACT = req.getParameter("cmdACT");
        // A missing or empty cmdACT is treated as opLogin; doGet and doPost apply the same default
        // for the command they log.
        if (cmdACT == null || "".equals(cmdACT)) {
            cmdACT = "opLogin";
        }

        String ip = req.getRemoteAddr();

        // Echoed in every XML reply as <verified>; it stays "0" until the session check or the
        // inline login succeeds, so failure replies from the catch blocks show how far
        // authentication got.
        String verified = "0";//表示是否已经验证用户,1表示是,0表示否

        String furl = req.getParameter("furl");
        String path = req.getContextPath();
        basePath = req.getScheme() + "://" + req.getServerName() +
                ":" + req.getServerPort() + path;
        if (furl == null || "".equals(furl)) {
            furl = basePath + "/websearch/WebReader?columnID=" + 3 + "&amp;cmdACT=ReaderInput_new";
        }

        joe("cmdACT: " + cmdACT);
        Connection con = null;
        try {
            // Expiry gate: once the clock passes a fixed cut-off parsed from a yyyyMMdd literal,
            // every command gets verified 0 with a tip and no connection is taken; con stays null,
            // and the finally block checks for that before closing.
            if (System.currentTimeMillis() > new SimpleDateFormat("yyyyMMdd").parse("20211201").getTime()) {
                String tips = "";
                tips = tips + "<tip>您的API使用期限已到期!如需继续使用，请向示例公司申请。</tip>";
                // Same <result> shape as every other reply: cmd, verified, state and a list of
                // <tip> elements, where state 0 means the call failed.
                xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>verify</cmd><verified>" +
                        "0" + "</verified><state>0</state><tips>" +
                        tips + "</tips></result>"
                );
                return;
            }

            // One connection serves the whole request; the same con is passed to every helper
            // method the branches below call.
            con = cp.getConnection();

            // Only changes the isInterfaceLog flag and does not return, so control continues into
            // the session check below. That check produces the reply; for an operator already
            // logged in, no later branch matches and nothing is written.
            if (cmdACT.equals("interfacelog")) {
                String toggle = StringUtils.trimToEmpty(req.getParameter("toggle"));
                if (toggle.equals("1")) {
                    isInterfaceLog = true;
                } else {
                    isInterfaceLog = false;
                }
            }

            // opLogin (browser form) and verify (API) share the credential check and differ only
            // in how they report: opLogin answers with redirects, verify with XML.
            if (cmdACT.equals("opLogin") || cmdACT.equals("verify")) {
                String loginname = req.getParameter("loginid");
                String tips = "";
                // Both blank checks run before replying, so the caller sees every missing field in
                // one <tips> list.
                if (loginname == null || "".equals(loginname.trim())) {
                    tips = tips + "<tip>登录账号不能为空!</tip>";
                }
                String passwd = req.getParameter("passwd");
                if (passwd == null || "".equals(passwd.trim())) {
                    tips = tips + "<tip>登录密码不能为空!</tip>";
                }
                if (!"".equals(tips)) {//有异常
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>verify</cmd><verified>" +
                            "0" + "</verified><state>0</state><tips>" +
                            tips + "</tips></result>"
                    );
                    // Early returns close the connection themselves; the isClosed check in the
                    // finally block then skips a second close.
                    con.close();
                    return;
                }

                boolean isInterfaceLogin = false;//是否从接口登录系统
                if (cmdACT.equals("verify")) {
                    isInterfaceLogin = true;
                }
                // The session is created even for attempts that fail; it receives the "op"
                // attribute only on success.
                HttpSession session = req.getSession(true);
                // Single quotes are doubled, which is how a quote is written inside a quoted SQL
                // literal; O'Hara becomes O''Hara.
                passwd = passwd.replaceAll("'", "''");
                loginname = loginname.replaceAll("'", "''");
                String sql = "select recno,libcode,loginid,name,worksite,style from " +
                        "p_operator where " +
                        "loginid ='" + loginname + "' and " +
                        " passwd ='" + passwd + "'";

                UserSession us = (UserSession) session.getAttribute("ctassert");
                // The code treats "-1" from DbUtil.sqlSELECT as a failure and a blank string as no
                // row; otherwise the returned row holds the six selected columns separated by
                // "]]".
                String retStr = DbUtil.sqlSELECT(con, sql);
                if (!retStr.equals("-1") && !retStr.trim().equals("")) { //有此用户
                    // StringTokenizer treats each ']' in the delimiter string as a separator, so
                    // the tokens arrive in select-list order (recno, libcode, loginid, name,
                    // worksite, style) and are assigned in that order.
                    StringTokenizer st = new StringTokenizer(retStr, "]]");

                    us = new UserSession();
                    us.setID(st.nextToken());
                    us.setLibcode(st.nextToken());
                    us.setLoginID(st.nextToken());
                    us.setName(st.nextToken());
                    us.setWorkSite(st.nextToken());
                    us.setStyle(st.nextToken());
                    us.setIP(req.getRemoteAddr());

                    // Looks up the operator's library short name; the session object and the
                    // verify reply both carry it.
                    String libname = DbUtil.sqlSELECT(con,
                            "select SIMPLENAME from p_libcode where libcode='" + us.getLibcode() + "'");
                    us.setLibName(libname);

                    // Privilege codes come from p_op_compets, keyed by the operator's recno; an
                    // operator without rows there is refused even with a correct password.
                    sql = "select competno from " +
                            "p_op_compets where " +
                            "operatorrecno=" + us.getID();
                    String priv = DbUtil.sqlSELECT(con, sql);
                    if (priv.equals("-1")) { //无此用户权限
                    	// opLogin callers are sent to the noLogin page, while verify callers get
                    	// an XML refusal and the connection closed before returning.
                    	if (cmdACT.equals("opLogin")) {
                    		res.sendRedirect(basePath + "/common/noLogin.html");
                    		return;
    					}else{
    						xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>verify</cmd><verified>" +
    	                            "0" + "</verified><state>0</state><tips>" +
    	                            "<tip>获取管理员权限失败!</tip></tips></result>"
    	                    );
    						con.close();
    	                    return;
    					}
                    } else { //成功
                        // Privilege string and session XML are filled in before the object is
                        // stored, so any later request that reads "op" finds a complete
                        // UserSession.
                        us.setPrivilege(priv);
                        us.setSessionXML();

                        // Stored under "op", the attribute the session check for every later
                        // command reads.
                        session.setAttribute("op", us);
                        logger.info(us.getLoginID() + " 在 " + new Date().toLocaleString() + " 登录成功");
                        
                        // verify returns libcode and libname, so an API client learns the
                        // operator's library without a second call; opLogin goes to the main page
                        // instead.
                        if (isInterfaceLogin) {
                        	String result = "<result><cmd>" + cmdACT + "</cmd><verified>" +
                        				"1" + "</verified><state>" +
                        				"1" + "</state>" +
                        				"<libcode>" + us.getLibcode() + "</libcode>" +
                        				"<libname>" + us.getLibName() + "</libname>" +
                        				"</result>";
                        	xmlUtils.showXMLPage(res, XMLHEADER + result);
						} else {
							res.sendRedirect(basePath + "/common/maxMain.jsp");
						}
                        // Login commands never reach the command dispatch below, whatever the
                        // outcome.
                        return;
                    }
                } else {
            		// Unknown account or wrong password uses the same split as the privilege
            		// failure: a redirect for opLogin, XML for verify.
            		if (cmdACT.equals("opLogin")) {
            			res.sendRedirect(basePath + "/common/noLogin.html");
            			return;
					}else{
						xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>verify</cmd><verified>" +
	                            "0" + "</verified><state>0</state><tips>" +
	                            "<tip>登录失败!</tip></tips></result>"
	                    );
						con.close();
	                    return;
					}
                }
            }

            // Every other command needs an operator in the session; getSession(true) creates an
            // empty session when none exists, and that session has no "op" attribute.
            HttpSession session = req.getSession(true);
            UserSession us = (UserSession) session.getAttribute("op");
            //检测用户是否存在登录验证标志，true表示已登录或者登录成功，否则是false
            boolean finalVerified = true;
            // A caller without a session may send loginid and passwd with each command. The same
            // query as the login branch runs and, on success, the operator is stored in the
            // session, so later calls that keep the session skip this step.
            if (us == null) {
                String loginname = trimToEmpty(req.getParameter("loginid"));
                String passwd = trimToEmpty(req.getParameter("passwd"));
                // Both values are trimmed here before the blank test, unlike the login branch,
                // which tests a trimmed copy but queries with the raw text; if either is missing
                // the request is refused.
                if (!loginname.equals("") && !passwd.equals("")) {
                    passwd = passwd.replaceAll("'", "''");
                    loginname = loginname.replaceAll("'", "''");
                    String sql = "select recno,libcode,loginid,name,worksite,style from " +
                            "p_operator where " +
                            "loginid ='" + loginname + "' and " +
                            " passwd ='" + passwd + "'";
                    String retStr = DbUtil.sqlSELECT(con, sql);
                    if (!retStr.equals("-1") && !retStr.trim().equals("")) { //有此用户
                        StringTokenizer st = new StringTokenizer(retStr, "]]");

                        us = new UserSession();
                        us.setID(st.nextToken());
                        us.setLibcode(st.nextToken());
                        us.setLoginID(st.nextToken());
                        us.setName(st.nextToken());
                        us.setWorkSite(st.nextToken());
                        us.setStyle(st.nextToken());
                        us.setIP(req.getRemoteAddr());

                        String libname = DbUtil.sqlSELECT(con,
                                "select SIMPLENAME from p_libcode where libcode='" + us.getLibcode() + "'");
                        us.setLibName(libname);

                        sql = "select competno from " +
                                "p_op_compets where " +
                                "operatorrecno=" + us.getID();
                        String priv = DbUtil.sqlSELECT(con, sql);
                        if (priv.equals("-1")) { //无此用户权限
                            finalVerified = false;
                        } else { //成功
                            us.setPrivilege(priv);
                            us.setSessionXML();

                            session.setAttribute("op", us);
                            finalVerified = true;
                        }
                    } else { //账号、密码错误
                        finalVerified = false;
                    }
                } else { //未传递账号、密码的值
                    finalVerified = false;
                }

                // All three failure cases (no credentials, wrong credentials, no privileges) give
                // the same not-logged-in reply, with verified 0 and state 0.
                if (!finalVerified) {
                    verified = "0";
                    String result = "<result><cmd>" + cmdACT + "</cmd><verified>" +
                            "0" + "</verified><state>" +
                            "0" + "</state>" +
                            "<tips><tip>没有登录!</tip></tips></result>";
                    xmlUtils.showXMLPage(res, XMLHEADER + result);
                    con.close();
                    return;
                } else {
                    verified = "1";
                }
            } else {
                verified = "1";
            }

            // log() and the four-argument logs() build their SQL from libcheck, loginid and rdid,
            // so these fields must be assigned here before any branch below creates a log
            // statement.
            us.setLogtab("log_sys");
            libcheck = us.getLibcode();
            loginid = us.getLoginID();
            // This is the shared field, trimmed; the branches below declare a local rdid that
            // hides it, but log() still reads this field.
            rdid = req.getParameter("rdid") == null ? "" : req.getParameter("rdid").trim();

            // getGlobalRdtype returns concatenated <record> elements, or an empty string after an
            // SQL error, wrapped in <values>; this reply carries no <state> element.
            if (cmdACT.equals("getGlobalRdtype")) {//取得全局读者类型的信息
                String result = getGlobalRdtype(con);
                result = "<result><cmd>getGlobalRdtype</cmd><verified>" + verified + "</verified>" +
                        "<values>" + result + "</values>" +
                        "</result>";
                xmlUtils.showXMLPage(res, XMLHEADER + result);
                con.close();
                return;
            } else if (cmdACT.equals("newReader")) {//新建读者
                // Creates a reader card in stages. It checks the request fields, checks them
                // against the reference tables and the operator's library, and works out the
                // deposit, end date, default password and score. It then inserts the reader, its
                // account, fee record and log rows in one transaction.
                String rdid = req.getParameter("rdid");
                String rdname = req.getParameter("rdname");
                String rdcfstate = req.getParameter("rdcfstate");//读者证状态
                String rdtype = req.getParameter("rdtype");//读者证类型
                String rdlib = req.getParameter("rdlib");//读者证开户分馆
                String rdstartdate = req.getParameter("rdstartdate");
                String rdenddate = req.getParameter("rdenddate");

                String tips = ""; //错误信息
                // isNB treats whitespace-only text as missing, so a value of a few spaces counts
                // as blank.
                if (isNB(rdid)) { //读者证号空,错误
                    tips = tips + "<tip>读者证号不能为空!</tip>";
                }
                if (isNB(rdname)) { //读者姓名空,错误
                    tips = tips + "<tip>读者姓名不能为空!</tip>";
                }
                if (isNB(rdcfstate)) { //证状态空,错误
                    tips = tips + "<tip>读者证状态不能为空!</tip>";
                }
                if (isNB(rdtype)) { //证类型空,错误
                    tips = tips + "<tip>读者类型不能为空!</tip>";
                }
                if (isNB(rdlib)) { //开户馆空,错误
                    tips = tips + "<tip>读者开户馆不能为空!</tip>";
                }
                if (isNB(rdstartdate)) { //证启用日期空,错误
                    tips = tips + "<tip>读者证启用日期不能为空!</tip>";
                }
                String tempRdpasswd = req.getParameter("rdpasswd");
                // The password is optional: only a non-empty value is length-checked, and a
                // missing one is filled later from the library's default-password rule. Length is
                // counted before trimming, so five digits plus a trailing space pass as six
                // characters.
                if (tempRdpasswd != null && !"".equals(tempRdpasswd)) {
                    if (tempRdpasswd.length() < 6) {
                        tips = tips + "<tip>读者密码长度至少为6位!</tip>";
                    }
                }

                if (!"".equals(tips)) {//有异常
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>newReader</cmd><verified>" +
                            verified + "</verified><state>0</state><tips>" +
                            tips + "</tips></result>"
                    );
                    return;
                }
                // Trimming happens only after the blank checks, which ensure these values are not
                // null.
                rdid = rdid.trim();
                rdname = rdname.trim();
                rdcfstate = rdcfstate.trim();
                rdtype = rdtype.trim();
                rdlib = rdlib.trim();
                rdstartdate = rdstartdate.trim();

                // A count of exactly "1" means the card number is already taken.
                String isExistRdid = "select count(*) from reader where rdid='" + sqlStr(rdid.trim()) + "'";
                String count = DbUtil.sqlSELECT(con, isExistRdid);
                if (count.equals("1")) {
                    tips = tips + "<tip>已经存在此读者证号!请重新选择一个读者证号.</tip>";
                }

                // The type must appear exactly once in p_rctype; a count of 0 or of more than 1
                // both reject it.
                String isExistPRCType = "select count(*) from p_rctype where readertype='" + sqlStr(rdtype.trim()) + "'";
                count = DbUtil.sqlSELECT(con, isExistPRCType);
                if (!count.equals("1")) {
                    tips = tips + "<tip>不存在此读者类型!</tip>";
                }

                // libcode 999 is the global library; other operators may only pick reader types
                // owned by 999 or by their own library, and may only open cards in their own
                // library, which is checked further down.
                if (!us.getLibcode().equals("999")) {//非全局馆
                    String isGloabOrLocalRdtype = "select count(*) from p_rctype where readertype='" +
                            sqlStr(rdtype.trim()) + "' and (libcode='999' or libcode='" + us.getLibcode() + "')";
                    count = DbUtil.sqlSELECT(con, isGloabOrLocalRdtype);
                    if (!count.equals("1")) {
                        tips = tips + "<tip>您只能选择全局馆或者本馆的读者类型!</tip>";
                    }
                }


                String isExistLibcode = "select count(*) from p_libcode where libcode='" + sqlStr(rdlib.trim()) + "'";
                count = DbUtil.sqlSELECT(con, isExistLibcode);
                if (!count.equals("1")) {
                    tips = tips + "<tip>不存在此分馆号!</tip>";
                }

                // A non-global operator can name only their own library as the opening library;
                // the tip tells them which code that is.
                if (!us.getLibcode().equals("999") && !rdlib.trim().equals(us.getLibcode())) {
                    tips = tips + "<tip>开户馆只能选择您所在的分馆: " + us.getLibcode() + " </tip>";
                }

                // Failures against the reference tables reply here, before any fee lookup or
                // insert runs.
                if (!"".equals(tips)) {//有异常
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>newReader</cmd><verified>" +
                            verified + "</verified><state>0</state><tips>" +
                            tips + "</tips></result>"
                    );
                    return;
                }


                //从p_rctype中取得读者类型的有效期
                String getFees = "select deposity,checkfee,servicefee,idfee,valdate " +
                        "from p_rctype where readertype=?";
                // Only deposity and valdate are read from the row; checkfee, servicefee and idfee
                // stay 0 and appear only in the debug print. valdate is the validity in days,
                // added to the start date below.
                double deposity = 0;
                double checkfee = 0;
                double servicefee = 0;
                double idfee = 0;
                int valdate = 0;
                PreparedStatement ps = con.prepareStatement(getFees);
                ps.setString(1, rdtype);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    deposity = rs.getDouble("deposity");
                    valdate = rs.getInt("valdate");
                }
                // The statement and result set are closed before ps and rs are reused for the next
                // query.
                closeResultSetAndStatement(rs, ps);

                joe("deposity:" + deposity + "\n" +
                        "checkfee:" + checkfee + "\n" +
                        "servicefee:" + servicefee + "\n" +
                        "idfee:" + idfee + "\n" +
                        "valdate:" + valdate
                );

                //证件费
                String getCardFee = "select cardfee from reader_fee where libcode='" + us.getLibcode() + "'";
                ps = con.prepareStatement(getCardFee);
                rs = ps.executeQuery();
                String cardfee = "";
                if (rs.next()) {
                    cardfee = rs.getString("cardfee");
                }


                joe("cardfee:" + cardfee);
                closeResultSetAndStatement(rs, ps);

                //重新获取证结束日期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The client's rdenddate is discarded: the end date is always rdstartdate plus
                // valdate days. Text that is not yyyy-MM-dd throws ParseException, which the outer
                // catch turns into a failure reply. Lenient parsing rolls out-of-range fields
                // forward, so month 13 becomes January of the next year, and valdate 365 gives the
                // date 365 calendar days after the start.
                Date date = sdf.parse(rdstartdate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, valdate);
                date = new Date(calendar.getTimeInMillis());
                rdenddate = sdf.format(date);
                //end:重新获取证结束日期

                if (!"".equals(tips)) {//有异常
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>newReader</cmd><verified>" +
                            verified + "</verified><state>0</state><tips>" +
                            tips + "</tips></result>"
                    );
                    return;
                }

                // rdaccount always gets a row holding the deposit, with prepay and arrearage at
                // zero; every statement added to this string is separated by " ]] ".
                String rdaccountDeposity = "insert into " +
                        "rdaccount(rdid,deposit,prepay,arrearage) values('" +
                        sqlStr(rdid) + "'," + deposity + ",0,0)";
                // The fee row and the deposit log are added only for a non-negative deposit. The
                // log comes from the logs() overload that writes the caller's IP directly, because
                // this batch never has a {{ip}} placeholder replaced.
                if (deposity >= 0) {//只有在押金大于等于0时,才在cir_fin中做记录
                    rdaccountDeposity += " ]] insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign) values(" +
                            "'" + sqlStr(rdid) + "'," +
                            "'101'," +  //收押金的代码
                            deposity + "," +
                            "sysdate," +
                            "'" + us.getLoginID() + "','" + us.getLibcode() + "',1)";
                    rdaccountDeposity += " ]] " + logs(rdid, "30207", "", deposity + "", us, ip);
                }
                // Built with the six-argument logs() for the same reason: the IP goes straight
                // into the statement.
                String rdlog = logs(rdid, "30101", rdtype, "", us, ip);//操作日志

                //rdpasswd,rdborndate,rdsex,rdglobal,rdlibtype,rdaddress,rdpostcode,
                //rdemail,rdphone,rdunit,rdremark,rdinterest,rdspecialty,
                //rdsort1,rdsort2,rdsort3,rdsort4,rdsort5,rdphoto,rdnation,
                //rdnative,rdintime,rdscore,totalloannum,totalresnum,totalrenewnum,totalinterlibnum,
                //totalpeccancy,operator,duetime,sprule,rdcenter,centerrule,rdloginid
                String rdcertify = getBT(req.getParameter("rdcertify"));
                tips = "";
                String rdloginid = getBT(req.getParameter("rdloginid"));
                String rdpasswd = getBT(req.getParameter("rdpasswd"));
                // With no password supplied, p_libpara.defaultrdpasswd of the opening library
                // decides it; a blank setting leaves rdpasswd empty.
                if (rdpasswd == null || (rdpasswd != null && "".equals(rdpasswd.trim()))) {//设置默认密码
                    String getDefaultRdpasswdSQL = "select defaultrdpasswd from p_libpara where libcode='" + sqlStr(rdlib) + "'";
                    String format = DbUtil.sqlSELECT(con, getDefaultRdpasswdSQL);
                    if (format != null && !"".equals(format.trim())) {
                        format = format.trim();
                        String pwd = "";

                        //formats[0] 为 default、rdid 或 rdceritify; formats[1] 为取值的起止位置, 首字符为 '-' 时倒序取值
                        String[] formats = format.split(":");
                        // A setting whose part after the colon is blank is left alone, and the
                        // password stays empty.
                        if (formats[1] == null || (formats[1] != null && "".equals(formats[1].trim()))) {//跳过,不用处理
                        } else {
                            formats[0] = formats[0].trim();
                            formats[1] = formats[1].trim();
                            // default:<text> takes everything after the first eight characters,
                            // i.e. after "default:", so the setting default:ab:cd yields ab:cd
                            // even though split cut it at the second colon.
                            if (formats[0].equals("default")) {//default:
                                pwd = format.substring(8);
                            } else {
                                pwd = "";
                                // The range part starts with one sign character that is skipped,
                                // so the range must begin with that character: '-' means counting
                                // from the end, any other character means counting from the start.
                                // "-1-4" gives pattern ["1","4"].
                                String[] pattern = formats[1].substring(1).split("-");
                                if (formats[0].equals("rdid")) {
                                    // The source is the card number or the rdcertify value;
                                    // rdceritify is the keyword spelling this comparison expects
                                    // in the setting.
                                    format = rdid;
                                } else if (formats[0].equals("rdceritify")) {
                                    format = rdcertify;
                                }

                                // Reverse mode reverses the source, cuts the 1-based range, then
                                // reverses the cut back. With rdid AB123456 and setting rdid:-1-4,
                                // the reversed text 654321BA yields 6543, which reverses to 3456:
                                // the last four characters.
                                if (formats[1].charAt(0) == '-') {
                                    format = new StringBuffer(format).reverse().toString();
                                }

                                try {
                                    // The start is 1-based and the end is capped at the source
                                    // length, so +3-99 on an eight-character source takes
                                    // characters 3 to 8. A start beyond the end throws
                                    // StringIndexOutOfBoundsException, which is caught and leaves
                                    // pwd empty.
                                    pwd = format.substring(Integer.parseInt(pattern[0]) - 1,
                                            Integer.parseInt(pattern[1]) >= format.length() ?
                                                    format.length() :
                                                    Integer.parseInt(pattern[1])
                                    );
                                } catch (StringIndexOutOfBoundsException se) {
                                    if (debug) {
                                        se.printStackTrace();
                                    }
                                }

                                if (formats[1].charAt(0) == '-') {
                                    pwd = new StringBuffer(pwd).reverse().toString();
                                }
                            }
                            rdpasswd = pwd;
                        }
                    }
                }

                String rdborndate = getBT(req.getParameter("rdborndate"));
                // rdsex becomes 0 when missing or blank, so sqlNum receives a number for it unless
                // non-numeric text is sent.
                String rdsex = trimToEmpty(req.getParameter("rdsex"));
                if (rdsex.equals("")) {
                    rdsex = "0";
                }
                //非空判定，针对Integer类型字段为非空
                String rdglobal = getBTFN(req.getParameter("rdglobal"));
                String rdlibtype = getBT(req.getParameter("rdlibtype"));
                String rdaddress = getBT(req.getParameter("rdaddress"));
                String rdpostcode = getBT(req.getParameter("rdpostcode"));
                String rdemail = getBT(req.getParameter("rdemail"));
                String rdphone = getBT(req.getParameter("rdphone"));
                String rdunit = getBT(req.getParameter("rdunit"));
                String rdremark = getBT(req.getParameter("rdremark"));
                String rdinterest = getBT(req.getParameter("rdinterest"));
                String rdspecialty = getBT(req.getParameter("rdspecialty"));
                String rdsort1 = getBT(req.getParameter("rdsort1"));
                String rdsort2 = getBT(req.getParameter("rdsort2"));
                String rdsort3 = getBT(req.getParameter("rdsort3"));
                String rdsort4 = getBT(req.getParameter("rdsort4"));
                String rdsort5 = getBT(req.getParameter("rdsort5"));
                String rdnation = getBT(req.getParameter("rdnation"));
                String rdnative = getBT(req.getParameter("rdnative"));
                getBT(req.getParameter("rdintime"));

                String rdscore = getBTFN(req.getParameter("rdscore"));
                //设置默认分数
                String getDefaultScoreSQL = "select score from p_rctype where readertype=?";
                // The type was validated above, so its configured p_rctype score normally replaces
                // the rdscore sent by the client; the request value, or 0 from getBTFN, is kept
                // only when no row matches.
                ps = con.prepareStatement(getDefaultScoreSQL);
                ps.setString(1, rdtype);
                rs = ps.executeQuery();
                if (rs.next()) {
                    rdscore = String.valueOf(rs.getInt("score"));
                }
                closeResultSetAndStatement(rs, ps);

                String totalloannum = getBTFN(req.getParameter("totalloannum"));
                String totalresnum = getBTFN(req.getParameter("totalresnum"));
                String totalrenewnum = getBTFN(req.getParameter("totalrenewnum"));
                String totalinterlibnum = getBTFN(req.getParameter("totalinterlibnum"));
                String totalpeccancy = getBTFN(req.getParameter("totalpeccancy"));
                String operator = getBT(req.getParameter("operator"));
                String duetime = getBT(req.getParameter("duetime"));
                // A missing duetime becomes the current server time, written in the same pattern
                // the insert's to_date mask YYYY-MM-DD HH24:MI:SS expects.
                if ("".equals(duetime)) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = new Date();
                    duetime = sdf.format(date);
                }

                String sprule = getBT(req.getParameter("sprule"));
                String rdcenter = getBTFN(req.getParameter("rdcenter"));
                String centerrule = getBT(req.getParameter("centerrule"));

                // The column list and the value list must stay in the same order. Text goes
                // through sqlStr, numbers through sqlNum, which throws NumberFormatException on
                // non-numbers and so ends in the generic failure reply, and dates through to_date
                // with masks matching the formats above. RDPHOTO is inserted empty and RDINTIME is
                // sysdate.
                String rdSQL = "insert into reader (RDID, RDLOGINID, RDPASSWD, RDNAME, RDCERTIFY, RDBORNDATE, " +
                        "RDSEX, RDCFSTATE, RDTYPE, RDGLOBAL, RDLIBTYPE, RDLIB, " +
                        "RDSTARTDATE, RDENDDATE, RDADDRESS, RDPOSTCODE, RDEMAIL, RDPHONE, " +
                        "RDUNIT, RDREMARK, RDINTEREST, RDSPECIALTY, RDSORT1, RDSORT2, " +
                        "RDSORT3, RDSORT4, RDSORT5, RDPHOTO, RDNATION, RDNATIVE, " +
                        "RDINTIME, RDSCORE, TOTALLOANNUM, TOTALRESNUM, TOTALRENEWNUM, TOTALINTERLIBNUM, " +
                        "TOTALPECCANCY, OPERATOR, DUETIME, SPRULE, RDCENTER, CENTERRULE) values (" +

                        "'" + sqlStr(rdid) + "','" + sqlStr(rdloginid) + "','" + sqlStr(rdpasswd) + "','" + sqlStr(rdname) + "','" + sqlStr(rdcertify) + "'," +
                        "to_date('" + sqlStr(rdborndate) + "','YYYY-MM-DD')," + sqlNum(rdsex) + "," + sqlNum(rdcfstate) + ",'" + sqlStr(rdtype) + "',"
                        + sqlNum(rdglobal) + ",'" + sqlStr(rdlibtype) + "','" + sqlStr(rdlib) + "'," +
                        "to_date('" + sqlStr(rdstartdate) + "','YYYY-MM-DD')," +
                        "to_date('" + sqlStr(rdenddate) + "','YYYY-MM-DD')," +
                        "'" + sqlStr(rdaddress) + "','" + sqlStr(rdpostcode) + "','" + sqlStr(rdemail) + "','" + sqlStr(rdphone) + "'," +
                        "'" + sqlStr(rdunit) + "','" + sqlStr(rdremark) + "','" + sqlStr(rdinterest) + "','" + sqlStr(rdspecialty) + "'," +
                        "'" + sqlStr(rdsort1) + "','" + sqlStr(rdsort2) + "','" + sqlStr(rdsort3) + "','" + sqlStr(rdsort4) + "'," +
                        "'" + sqlStr(rdsort5) + "','" + "" + "','" + sqlStr(rdnation) + "','" + sqlStr(rdnative) + "'," +
                        "sysdate," + sqlNum(rdscore) + "," + sqlNum(totalloannum) + "," + sqlNum(totalresnum) + "," +
                        sqlNum(totalrenewnum) + "," + sqlNum(totalinterlibnum) + "," +
                        sqlNum(totalpeccancy) + ",'" + sqlStr(operator) + "',to_date('" + sqlStr(duetime) + "','YYYY-MM-DD HH24:MI:SS'),'" + sqlStr(sprule) + "'," + sqlNum(rdcenter) + "," +
                        "'" + sqlStr(centerrule) + "')";
                // Batch order: the reader row first, then its log row, then the account, fee
                // record and deposit log; the trailing separator closes the last statement.
                rdSQL += " ]] " + rdlog;
                rdSQL += " ]] " + rdaccountDeposity;
                rdSQL += " ]] ";
                //调试输出时隐藏读者密码
                String loggedSQL = "".equals(rdpasswd) ? rdSQL : rdSQL.replace("'" + sqlStr(rdpasswd) + "'", "'******'");
                // The mask replaces every occurrence of the escaped password in quotes, so another
                // column holding the same text is masked in the printout too; the executed rdSQL
                // is not changed.
                if (debug) {
                    joe(loggedSQL);
                }
                // Auto-commit is turned off so the whole batch commits or rolls back together, and
                // the finally block restores the value the connection came with.
                boolean autoCommit = con.getAutoCommit();
                boolean state = false;
                String exceptions = "";
                try {
                    con.setAutoCommit(false);
                    String resultString = null;
                    try {
                        joe(resultString + "...\n" + loggedSQL);
                        // If doDML throws, resultString stays null and the matches call below
                        // throws NullPointerException; the outer catch then rolls back, and both
                        // exception texts end up in <exceptions>.
                        resultString = DbUtil.doDML(con, rdSQL, "batchDML");
                    } catch (Exception e) {
                        e.printStackTrace();
                        exceptions = exceptions + "<exception>" + getCDATA(e.toString()) + "</exception>";
                        logger.error(e);
                    }
                    joe("resultString: " + resultString);

                    // doDML returning exactly "-1" is the failure signal; matches("-1") is true
                    // only for that whole string.
                    if (resultString.matches("-1")) {
                        con.rollback();
                        logger.error("新证执行sql语句batch方式结果为-1不成功!");
                    } else {
                        state = true;
                        if (state) {
                            con.commit();
                        } else {
                            con.rollback();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exceptions = exceptions + "<exception>" + getCDATA(e.toString()) + "</exception>";
                    logger.error(e);
                    state = false;
                    con.rollback();
                } finally {
                    con.setAutoCommit(autoCommit);
                }
                // state 1 is reported only after the commit; a failure reply includes the
                // collected exception texts as CDATA.
                if (state) {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>newReader</cmd><verified>" +
                            verified + "</verified><state>1</state><tips><tip>新建读者成功!</tip></tips></result>"
                    );
                } else {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>newReader</cmd><verified>" +
                            verified + "</verified><state>0</state><exceptions>" + exceptions + "</exceptions><tips>" +
                            "<tip>新建读者失败!</tip></tips></result>"
                    );
                }
                con.close();
                return;
            } else if (cmdACT.equals("updateReader")) {
                // Updates only the columns the client sends. It first checks that the card exists
                // and what the operator may change, recomputes the end date when the type changes,
                // and adjusts the deposit for active cards; all changes and a log row run as one
                // batch.
                String rdid = req.getParameter("rdid");
                if (isNB(rdid)) {//读者证号为空
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>updateReader</cmd><verified>" +
                            verified + "</verified><state>0</state><tips>" +
                            "<tip>读者证号不能为空!</tip></tips></result>"
                    );
                    return;
                }
                rdid = rdid.trim();
                String tips = "";
                String isExistRdid = "select count(*) from reader where rdid='" + sqlStr(rdid) + "'";
                String count = DbUtil.sqlSELECT(con, isExistRdid);
                // A missing card adds a tip, but processing continues so later checks can add
                // theirs; the reply is sent once every check is done.
                if (!count.equals("1")) { //读者证号不存在
                    tips = tips + "<tip>读者证号不存在!</tip>";
                }

                String rdname = req.getParameter("rdname");
                String rdcfstate = req.getParameter("rdcfstate");//读者证状态
                String rdtype = req.getParameter("rdtype");//读者证类型
                String rdlib = req.getParameter("rdlib");//读者证开户分馆
                String rdstartdate = req.getParameter("rdstartdate");
                String rdenddate = req.getParameter("rdenddate");

                // Type and library are validated only when supplied, because an update may leave
                // them unchanged.
                if (!isNB(req.getParameter("rdtype"))) {
                    String isExistPRCType = "select count(*) from p_rctype where readertype='" + sqlStr(req.getParameter("rdtype").trim()) + "'";
                    count = DbUtil.sqlSELECT(con, isExistPRCType);
                    if (!count.equals("1")) {
                        tips = tips + "<tip>不存在此读者类型!</tip>";
                    }
                }

                if (!isNB(req.getParameter("rdlib"))) {
                    String isExistLibcode = "select count(*) from p_libcode where libcode='" + sqlStr(req.getParameter("rdlib").trim()) + "'";
                    count = DbUtil.sqlSELECT(con, isExistLibcode);
                    if (!count.equals("1")) {
                        tips = tips + "<tip>不存在此分馆号!</tip>";
                    }
                }

                //获取已存在读者证原始信息
                PreparedStatement ps = null;
                // The stored state, type, library and deposit are read so that the permission
                // check and the deposit difference use saved values, not request values; when no
                // row exists they keep their defaults (empty strings, 0).
                ResultSet rs = null;
                String newFormRdcfstate = "";
                String newFormRdtype = "";
                String newFormRdlib = "";
                double newFormDeposit = 0;
                try {
                    String sql = "select rdid,rdcfstate,rdtype,rdlib from reader where rdid=?";
                    ps = con.prepareStatement(sql);
                    ps.setString(1, rdid);
                    rs = ps.executeQuery();
                    if (rs.next()) { //取得读者证号、读者状态等
                        newFormRdcfstate = rs.getString("rdcfstate");
                        newFormRdtype = rs.getString("rdtype");
                        newFormRdlib = rs.getString("rdlib");
                    }
                    sql = "select deposit from rdaccount where rdid=?";
                    ps = con.prepareStatement(sql);
                    ps.setString(1, rdid);
                    rs = ps.executeQuery();
                    if (rs.next()) {//取得读者证金额信息
                        newFormDeposit = rs.getDouble("deposit");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    logger.error(e);
                } finally {
                    closeResultSetAndStatement(rs, ps);
                }

                // With no stored row, newFormRdlib is empty, so a non-global operator always gets
                // the permission tip for an unknown card.
                if (!us.getLibcode().equals("999") && !newFormRdlib.equals(us.getLibcode())) {
                    tips += "<tip>您没有修改其它分馆读者信息的权限!</tip>";
                }
                if (!us.getLibcode().equals("999") && !isNB(rdlib) && !rdlib.trim().equals(us.getLibcode())) {
                    tips += "<tip>开户馆只能选择您所在的分馆: " + us.getLibcode() + " </tip>";
                }
                if (!us.getLibcode().equals("999") && !isNB(rdtype)) {
                    ps = con.prepareStatement("select count(*) from p_rctype where readertype=? and (libcode='999' or libcode=?)");
                    ps.setString(1, rdtype.trim());
                    ps.setString(2, us.getLibcode());
                    rs = ps.executeQuery();
                    if (!rs.next() || rs.getInt(1) != 1) {
                        tips += "<tip>您只能选择全局馆或者本馆的读者类型!</tip>";
                    }
                    closeResultSetAndStatement(rs, ps);
                }

                if (!"".equals(tips)) {//有异常
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>updateReader</cmd><verified>" +
                            verified + "</verified><state>0</state><tips>" + tips + "</tips></result>"
                    );
                    return;
                }
                double deposity = 0;
                // Deposit and validity come from the requested type. When no type is sent,
                // deposity stays 0, so the deposit block below does nothing, and the client's
                // start and end dates pass through unchanged.
                if (!isNB(rdtype)) {//重新计算证结束日期
                    String deposityStr = DbUtil.sqlSELECT(con,
                            "select deposity from p_rctype where readertype='" + sqlStr(req.getParameter("rdtype")) + "'");
                    deposity = Double.parseDouble(deposityStr);

                    String valdateStr = DbUtil.sqlSELECT(con,
                            "select valdate from p_rctype where readertype='" + sqlStr(req.getParameter("rdtype")) + "'");
                    int valdate = Integer.parseInt(valdateStr);
                    // A changed type restarts validity from today: the end date becomes today plus
                    // valdate days, while rdstartdate keeps the client's value and is skipped by
                    // appendParaDate if blank. With the same type, both dates are cleared, so the
                    // stored dates stay untouched.
                    if (!newFormRdtype.equals(rdtype)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.add(Calendar.DATE, valdate);
                        date = new Date(calendar.getTimeInMillis());
                        rdenddate = sdf.format(date);
                    } else { //读者类型未改变,不需要更改证结束日期
                        rdstartdate = "";
                        rdenddate = "";
                    }
                }
                double curposit = deposity;
                double haveposit = newFormDeposit;
                String changeposit = "";
                // The deposit is adjusted only for cards whose stored rdcfstate is 1 and only when
                // the new type's deposit is positive; equal amounts change nothing.
                if (newFormRdcfstate.equals("1")) { //原证状态为1
                    if (haveposit < curposit && curposit > 0) { //读者类型改变,补交押金
                        String isOK = req.getParameter("isOK");
                        isOK = "1";
                        if (isOK == null || !("1".equals(isOK))) { //获取isOK为0
                            tips = tips + "<tip>读者类型改变,请补交押金 " + (curposit - haveposit) + " 元!</tip>";
                            if (!"".equals(tips)) {//有异常
                                xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>updateReader</cmd><verified>" +
                                        verified + "</verified><state>0</state><resend>1</resend><tips>" +
                                        tips + "</tips></result>"
                                );
                                return;
                            }
                        }
                        // Raising the deposit sets the account to the new amount, and a 109 fee
                        // row records the positive difference: 100 held with a new type requiring
                        // 150 records 50. The log comes from log(), whose {{ip}} placeholder is
                        // filled before execution.
                        changeposit = " ]] " + "update rdaccount set deposit=" + curposit + " where rdid='" + sqlStr(rdid) + "'";
                        changeposit += " ]] " + "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign) values(" +
                                "'" + sqlStr(rdid) + "'," +
                                "'" + "109" + "'," + //补交押金的代码:109
                                (curposit - haveposit) + "," +
                                "sysdate," +
                                "'" + us.getLoginID() + "','" + us.getLibcode() + "',1)";
                        changeposit += " ]] " + log("30209", "", (curposit - haveposit) + "");
                    }
                    if (haveposit > curposit && curposit > 0) {
                        String isOK = req.getParameter("isOK");
                        isOK = "1";
                        if (isOK == null || !("1".equals(isOK))) { //获取isOK为0
                            tips = tips + "<tip>读者类型改变,减少押金 " + (haveposit - curposit) + " 元!</tip>";
                            if (!"".equals(tips)) {//有异常
                                xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>updateReader</cmd><verified>" +
                                        verified + "</verified><state>0</state><resend>1</resend><tips>" +
                                        tips + "</tips></result>"
                                );
                                return;
                            }
                        }
                        // Lowering the deposit records the difference as a negative 110 fee: 150
                        // held with 100 required records -50.
                        changeposit = " ]] " + "update rdaccount set deposit=" + curposit + " where rdid='" + sqlStr(rdid) + "'";
                        changeposit += " ]] " + "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign) values(" +
                                "'" + sqlStr(rdid) + "'," +
                                "'" + "110" + "'," + //减少押金的代码：110
                                -(haveposit - curposit) + "," +
                                "sysdate," +
                                "'" + us.getLoginID() + "','" + us.getLibcode() + "',1)";
                        changeposit += " ]] " + log("30210", "", -(haveposit - curposit) + "");
                    }
                }
                // The log text pairs the stored and requested types: stored 01 and requested 02
                // give 01to02, and a missing rdtype parameter gives 01tonull.
                String change_sql = newFormRdtype + "to" + req.getParameter("rdtype");

                StringBuffer sb = new StringBuffer();
                // Each appendPara call adds column=value only for a non-blank value, always ending
                // with a comma; the last comma is removed before the where clause is added.
                sb.append("update reader set ");
                appendParaStr("rdname", req.getParameter("rdname"), sb);
                appendParaNum("rdcfstate", req.getParameter("rdcfstate"), sb);
                appendParaStr("rdtype", req.getParameter("rdtype"), sb);
                appendParaStr("rdlib", req.getParameter("rdlib"), sb);
                appendParaDate("rdstartdate", rdstartdate, sb);
                appendParaDate("rdenddate", rdenddate, sb);
                appendParaStr("rdloginid", req.getParameter("rdloginid"), sb);
                appendParaStr("rdpasswd", req.getParameter("rdpasswd"), sb);
                appendParaStr("rdcertify", req.getParameter("rdcertify"), sb);
                appendParaDate("rdborndate", req.getParameter("rdborndate"), sb);
                appendParaNum("rdsex", req.getParameter("rdsex"), sb);
                System.out.println("修改,性别:" + req.getParameter("rdsex"));
                appendParaNum("rdglobal", req.getParameter("rdglobal"), sb);
                appendParaStr("rdlibtype", req.getParameter("rdlibtype"), sb);
                appendParaStr("rdaddress", req.getParameter("rdaddress"), sb);
                appendParaStr("rdpostcode", req.getParameter("rdpostcode"), sb);
                appendParaStr("rdemail", req.getParameter("rdemail"), sb);
                appendParaStr("rdphone", req.getParameter("rdphone"), sb);
                appendParaStr("rdunit", req.getParameter("rdunit"), sb);
                appendParaStr("rdremark", req.getParameter("rdremark"), sb);
                appendParaStr("rdinterest", req.getParameter("rdinterest"), sb);
                appendParaStr("rdspecialty", req.getParameter("rdspecialty"), sb);
                appendParaStr("rdsort1", req.getParameter("rdsort1"), sb);
                appendParaStr("rdsort2", req.getParameter("rdsort2"), sb);
                appendParaStr("rdsort3", req.getParameter("rdsort3"), sb);
                appendParaStr("rdsort4", req.getParameter("rdsort4"), sb);
                appendParaStr("rdsort5", req.getParameter("rdsort5"), sb);
                appendParaStr("rdnation", req.getParameter("rdnation"), sb);
                appendParaStr("rdnative", req.getParameter("rdnative"), sb);
                appendParaDate("rdintime", req.getParameter("rdintime"), sb);

                // As in newReader, a matching p_rctype score overrides the request's rdscore; here
                // rdtype is bound exactly as the client sent it.
                String rdscore = getBT(req.getParameter("rdscore"));
                //设置默认分数
                String getDefaultScoreSQL = "select score from p_rctype where readertype=?";
                ps = con.prepareStatement(getDefaultScoreSQL);
                ps.setString(1, rdtype);
                rs = ps.executeQuery();
                if (rs.next()) {
                    rdscore = String.valueOf(rs.getInt("score"));
                }
                closeResultSetAndStatement(rs, ps);

                appendParaNum("rdscore", rdscore, sb);
                // The operator column always takes the logged-in operator's login id, whatever the
                // request sends, so a non-blank login id gives at least one assignment before the
                // comma is removed.
                appendParaStr("operator", us.getLoginID(), sb);

                String duetime = getBT(req.getParameter("duetime"));
                if (!"".equals(duetime)) {
                    duetime = duetime.trim();
                    sb.append("duetime=to_date('" + sqlStr(duetime) + "','YYYY-MM-DD HH24:MI:SS'),");
                }

                appendParaStr("sprule", req.getParameter("sprule"), sb);
                appendParaNum("rdcenter", req.getParameter("rdcenter"), sb);
                appendParaStr("centerrule", req.getParameter("centerrule"), sb);
                // Removes the comma after the last assignment: "rdname='Li',operator='op1',"
                // becomes "rdname='Li',operator='op1'".
                sb.deleteCharAt(sb.lastIndexOf(","));
                sb.append(" where rdid='" + sqlStr(rdid) + "'");
                // The update comes first in the batch, followed by its log row and any deposit
                // statements, which already begin with their own separator.
                sb.append(" ]] " + log("30102", req.getParameter("rdcfstate"), change_sql));
                sb.append(changeposit);

                boolean bCommit = con.getAutoCommit();
                con.setAutoCommit(false);
                String sql = sb.toString();
                String retString = null;
                boolean state = false;
                String exceptions = "";
                //单条语句为:update reader set COLUMN_NAME='COLUMN_VAL',...,CLOUMN_NAMEn=CLOUMN_VALn where rdid='"+rdid+"'
                try {
                    // Fills the {{ip}} placeholder left by log() with the caller's address before
                    // the batch runs.
                    sql = sql.replaceAll("\\{\\{ip\\}\\}", ip);
                    retString = DbUtil.doDML(con, sql, "batchDML");
                    if (retString.matches("-1")) {
                        state = false;
                        con.rollback();
                    } else {
                        state = true;
                        con.commit();
                    }
                } catch (Exception e) {
                    state = false;
                    con.rollback();
                    exceptions = exceptions + "<exception>" + getCDATA(e.toString()) + "</exception>";
                    logger.error(e);
                    e.printStackTrace();
                } finally {
                    con.setAutoCommit(bCommit);
                }
                // After the commit, the stored end date is read back, so the client sees the date
                // actually saved, including one that did not change.
                if (state) {
                    rdenddate = DbUtil.sqlSELECT(con,
                            "select to_char(rdenddate,'YYYY-MM-DD') as rdenddate from reader where rdid='" + sqlStr(rdid) + "'");
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>updateReader</cmd><verified>" +
                            verified + "</verified><state>1</state><rdenddate>" + rdenddate + "</rdenddate>" +
                            "<tips><tip>修改读者操作成功!</tip></tips></result>"
                    );
                } else {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>updateReader</cmd><verified>" +
                            verified + "</verified><state>0</state><exceptions>" + exceptions + "</exceptions><tips>" +
                            "<tip>修改读者操作失败!</tip></tips></result>"
                    );
                }
                con.close();
                return;
            } else if (cmdACT.equals("getRdInfo")) {//取得读者详细信息
                String rdid = req.getParameter("rdid");
                // getReaderInfo returns one <record>, or an empty string for an unknown card; this
                // reply has no <state> element.
                String result = getReaderInfo(con, rdid);
                result = "<result><cmd>getRdInfo</cmd><verified>" + verified + "</verified>" +
                        "<values>" + result + "</values>" +
                        "</result>";

                xmlUtils.showXMLPage(res, XMLHEADER + result);
                con.close();
                return;
            } else if ("FormReaderFIN".equals(cmdACT)) {
                // Answers with an empty body; the finally block closes the connection.
                return;
            } else if ("getRdLoan".equals(cmdACT)) { //取得借阅信息
                String rdid = req.getParameter("rdid");
                String page = req.getParameter("page");
                String pageRows = req.getParameter("pagerows");
                //rdid 为空
                if (isNB(rdid)) {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>getRdLoan</cmd><verified>" +
                            verified + "</verified><state>0</state>" +
                            "<tips><tip>请传递一个读者证号!</tip></tips><values></values></result>");
                    con.close();
                    return;
                }
                //不存在读者证
                boolean isReaderExist = isReaderExist(con, rdid);
                // Unknown card numbers are rejected before the paged query runs; isReaderExist
                // also reports false when its count query fails.
                if (!isReaderExist) {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>getRdLoan</cmd><verified>" +
                            verified + "</verified><state>0</state>" +
                            "<tips><tip>该读者证号不存在!</tip></tips><values></values></result>");
                    con.close();
                    return;
                }
                // An empty <values> means no loans or a failed query; otherwise it holds <record>
                // rows followed by a <navbar>.
                String result = getRdLoan(con, rdid, page, pageRows);
                xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>getRdLoan</cmd><verified>" +
                        verified + "</verified><state>1</state><values>" + result + "</values></result>");
                con.close();
                return;
            } else if ("getRdHLoan".equals(cmdACT)) { //取得借阅历史信息
                String rdid = req.getParameter("rdid");
                String page = req.getParameter("page");
                String pageRows = req.getParameter("pagerows");
                String startDate = req.getParameter("startDate");
                String endDate = req.getParameter("endDate");
                //rdid 为空
                if (isNB(rdid)) {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>getRdHLoan</cmd><verified>" +
                            verified + "</verified><state>0</state>" +
                            "<tips><tip>请传递一个读者证号!</tip></tips><values></values></result>");
                    con.close();
                    return;
                }
                //不存在读者证
                boolean isReaderExist = isReaderExist(con, rdid);
                if (!isReaderExist) {
                    xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>getRdHLoan</cmd><verified>" +
                            verified + "</verified><state>0</state>" +
                            "<tips><tip>该读者证号不存在!</tip></tips><values></values></result>");
                    con.close();
                    return;
                }
                // startDate and endDate narrow the history only when both are given.
                String result = getRdHLoan(con, rdid, page, pageRows, startDate, endDate);
                xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>getRdHLoan</cmd><verified>" +
                        verified + "</verified><state>1</state><values>" + result + "</values></result>");
                con.close();
                return;
            }

            // Reached only by commands no branch handles, such as interfacelog from an operator
            // already logged in; nothing is written to the response.
            con.close();
        } catch (NullPointerException e) {
            // A NullPointerException and any other exception produce the same failure XML, with
            // the exception text in CDATA; <verified> shows how far authentication had got.
            if (debug) {
                e.printStackTrace();
                logger.error(e);
            }
            xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>" + cmdACT + "</cmd><verified>" +
                    verified + "</verified>" +
                    "<state>0</state><tips><tip>操作失败!</tip></tips><exceptions><exception>" +
                    getCDATA(e.toString()) + "</exception></exceptions></result>"
            );
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
                logger.error(e);
            }
            xmlUtils.showXMLPage(res, XMLHEADER + "<result><cmd>" + cmdACT + "</cmd><verified>" +
                    verified + "</verified>" +
                    "<state>0</state><tips><tip>操作失败!</tip></tips><exceptions><exception>" +
                    getCDATA(e.toString()) + "</exception></exceptions></result>"
            );
        } finally {
            try {
                // Closes the connection on every path that returned without closing it; the
                // isClosed test avoids repeating the explicit closes above.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                logger.error(e);
            }
        }
    }

    String cirfin_sql = "";
    double feetype_fwf = 0;
    double feetype_yzf = 0;
    double feetype_gbf = 0;

    /**
     * The operator's library, login id and card number for the current request, copied at the
     * session check; log() and the four-argument logs() build their SQL from them.
     */
    String libcheck = "";
    String loginid = "";
    String rdid = "";

    //特别为读者定义的日志
    public String log(String logtype, String data3, String data4) {
        // Returns, without executing, an insert into log_cir for the current request. Its ipaddr
        // value is the literal {{ip}}, which only the updateReader batch replaces before running,
        // so statements from this method must go through that replacement.
        String sql = "insert into log_cir(logtype,libcode,userid,ipaddr,data2,data3,data4) values('" +
                sqlStr(logtype) + "','" +
                sqlStr(libcheck) + "','" +
                sqlStr(loginid) + "','" +
                "{{ip}}" + "','" +
                sqlStr(rdid.trim()) + "','" +
                sqlStr(data3) + "','" +
                sqlStr(data4) + "')";
        return sql;
    }

    public String logs(String rdid, String logtype, String data3, String data4) {
        // Like log() but with the card number passed in; it also leaves {{ip}} for the caller to
        // replace, and still takes the library and operator from the shared fields.
        String sql = "insert into log_cir(logtype,libcode,userid,ipaddr,data2,data3,data4) values('" +
                sqlStr(logtype) + "','" +
                sqlStr(libcheck) + "','" +
                sqlStr(loginid) + "','" +
                "{{ip}}" + "','" +
                sqlStr(rdid.trim()) + "','" +
                sqlStr(data3) + "','" +
                sqlStr(data4) + "')";
        return sql;
    }


    // - -------------------------------------------------------------------------------------------
    // HttpServlet methods (doPost and doGet below).
    // - -------------------------------------------------------------------------------------------

    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException {


        // Times processRequest and, when isInterfaceLog is on, records method, command, two
        // cardState parameters and elapsed milliseconds. The flag is read after processRequest, so
        // an interfacelog call that turns logging off is itself not logged, and one that turns it
        // on is.
        long startTime = System.currentTimeMillis();
        String cmdACT = request.getParameter("cmdACT");
        if (cmdACT == null || "".equals(cmdACT)) {
            cmdACT = "opLogin";
        }
        String RDCFMANAGER = "";
        String RDCFSTATE = "";
        // rdcfmanager and rdcfstate are captured only for the cardState command; for any other
        // command the log row gets empty strings.
        if (cmdACT.equals("cardState")) {
            RDCFMANAGER = request.getParameter("rdcfmanager");
            RDCFSTATE = request.getParameter("rdcfstate");
        }
        processRequest(request, response);
        long endTime = System.currentTimeMillis();
        if (isInterfaceLog) {
            interfaceLog("get", cmdACT, RDCFMANAGER, RDCFSTATE, (endTime - startTime) + "");
        }
    }

    /**
     * Writes one interfacelog row on a separate pooled connection, because the request's
     * connection has already been closed by then; SQL errors are printed and swallowed, after the
     * reply has already been written.
     */
    public void interfaceLog(String method, String cmd, String cardState, String state, String costTime) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            String insertSQL = "insert into interfacelog(method,cmd,cardstate,state,costtime,logtime) values (" +
                    "?,?,?,?,?,sysdate)";
            con = cp.getConnection();
            ps = con.prepareStatement(insertSQL);
            ps.setString(1, method);
            ps.setString(2, cmd);
            ps.setString(3, cardState);
            ps.setString(4, state);
            ps.setString(5, costTime);
            ps.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        // Same as doGet except that the method column records "post".
        long startTime = System.currentTimeMillis();
        String cmdACT = request.getParameter("cmdACT");
        if (cmdACT == null || "".equals(cmdACT)) {
            cmdACT = "opLogin";
        }
        String RDCFMANAGER = "";
        String RDCFSTATE = "";
        if (cmdACT.equals("cardState")) {
            RDCFMANAGER = request.getParameter("rdcfmanager");
            RDCFSTATE = request.getParameter("rdcfstate");
        }
        processRequest(request, response);
        long endTime = System.currentTimeMillis();
        if (isInterfaceLog) {
            interfaceLog("post", cmdACT, RDCFMANAGER, RDCFSTATE, (endTime - startTime) + "");
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Debug print to standard output, not to the log4j logger.
     */
    public void joe(String str) {
        System.out.println(str);
    }

    public void rtn() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public boolean isNB(String str) {
        if (str == null || "".equals(str.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant trim: null becomes an empty string and anything else is trimmed.
     */
    public String getBT(String str) {
        if (str == null) {
            return "";
        }
        return str.trim();
    }

    //null 时返回 "0"
    public String getBTFN(String str) {
        // Only null becomes "0"; an empty or blank parameter trims to "" and later makes sqlNum
        // throw, so numeric fields must be either left out or numeric.
        if (str == null) {
            return "0";
        }
        return str.trim();
    }

    /**
     * Adds name='value', with the trimmed value escaped by sqlStr: appendParaStr("rdname", " Li ",
     * sb) adds rdname='Li',. Blank values are skipped, so a column cannot be cleared this way.
     */
    public void appendParaStr(String str, String value, StringBuffer sb) {
        if (!getBT(value).equals("")) {
            value = value.trim();
            sb.append(str + "='" + sqlStr(value) + "',");
        }
    }

    /**
     * Numeric variant without quotes; sqlNum throws NumberFormatException for text such as abc,
     * which ends the whole update in the failure reply.
     */
    public void appendParaNum(String str, String value, StringBuffer sb) {
        if (!getBT(value).equals("")) {
            value = value.trim();
            sb.append(str + "=" + sqlNum(value) + ",");
        }
    }

    /**
     * Date variant wrapping the value in to_date with the YYYY-MM-DD mask, so the value must use
     * that form or the database rejects the batch.
     */
    public void appendParaDate(String str, String value, StringBuffer sb) {
        if (!getBT(value).equals("")) {
            value = value.trim();
            sb.append(str + "=to_date('" + sqlStr(value) + "','YYYY-MM-DD'),");
        }
    }

    /**
     * Wraps text in a CDATA section, so exception messages containing < or & keep the reply XML
     * well-formed.
     */
    public String getCDATA(String str) {
        return "<![CDATA[" + str + "]]>";
    }

    //SQL 字符串字面量内容: 单引号加倍, ']' 以 chr(93) 拼接, 不与批量语句分隔符 " ]] " 混淆
    private static String sqlStr(String value) {
        // Quotes are doubled before ']' is replaced, so the quotes added by the replacement are
        // not doubled again: O'Neil] becomes O''Neil'||chr(93)||', which the database joins back
        // into O'Neil]. String.valueOf turns null into the four letters null instead of throwing.
        return String.valueOf(value).replace("'", "''").replace("]", "'||chr(93)||'");
    }

    //SQL 数值: 不是合法数字时抛出 NumberFormatException
    private static String sqlNum(String value) {
        // Returns the trimmed text unchanged once BigDecimal accepts it: " 12.5 " gives 12.5, and
        // 1e3 is accepted and passed on as written; null throws NullPointerException at trim.
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }

    /**
     * Lists reader types with libsign = 1 as <record> elements; values are inserted as read, so a
     * null column appears as the text null.
     */
    public String getGlobalRdtype(Connection con) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();
        String getSQL = "select readertype, libcode, descripe from p_rctype where libsign = 1";
        try {
            ps = con.prepareStatement(getSQL);
            rs = ps.executeQuery();
            String readertype = "";
            String libcode = "";
            String descripe = "";
            while (rs.next()) {
                readertype = rs.getString("readertype");
                libcode = rs.getString("libcode");
                descripe = rs.getString("descripe");
                sb.append("<record>" +
                        "<readertype>" + readertype + "</readertype>" +
                        "<libcode>" + libcode + "</libcode>" +
                        "<descripe>" + descripe + "</descripe>" +
                        "</record>"
                );
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error(e);
        } finally {
            closeResultSetAndStatement(rs, ps);
        }
        return sb.toString();
    }

    /**
     * Counts rows for the card; an SQL error leaves count at 0, so the method reports false
     * instead of throwing.
     */
    public boolean isReaderExist(Connection con, String rdid) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;
        boolean exist = true;
        try {
            ps = con.prepareStatement("select count(*) as count from reader where rdid=?");
            ps.setString(1, rdid);
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getInt("count");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeResultSetAndStatement(rs, ps);
        }
        if (count == 0) {
            exist = false;
        }
        return exist;
    }

    /**
     * Null-tolerant close; errors are printed and logged but never rethrown, so these helpers can
     * sit in finally blocks.
     */
    public void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e);
            }
        }
    }

    public void closeStatement(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e);
            }
        }
    }

    public void closeResultSetAndStatement(ResultSet rs, Statement s) {
        // The result set is closed before its statement.
        closeResultSet(rs);
        closeStatement(s);
    }


    //特别为读者定义的日志
    public String logs(String rdid, String logtype, String data3, String data4, UserSession us, String ip) {
        // Takes the library and operator from the given session object and writes the IP directly,
        // escaped, so the statement is complete and needs no {{ip}} replacement.
        String libcheck = us.getLibcode();
        String loginid = us.getLoginID();
        String sql = "insert into log_cir(logtype,libcode,userid,ipaddr,data2,data3,data4) values('" +
                sqlStr(logtype) + "','" +
                sqlStr(libcheck) + "','" +
                sqlStr(loginid) + "','" +
                sqlStr(ip) + "','" +
                sqlStr(rdid.trim()) + "','" +
                sqlStr(data3) + "','" +
                sqlStr(data4) + "')";
        return sql;
    }

    private Properties loadParams(String bundleFileName)
            throws IOException {
        // Copies every key of the named ResourceBundle into a new Properties object;
        // ResourceBundle.getBundle throws MissingResourceException when no bundle of that name is
        // found.
        Properties props = new Properties();
        ResourceBundle rb = ResourceBundle.getBundle(bundleFileName);
        Enumeration keyset = rb.getKeys();
        String currentKey;
        while (keyset.hasMoreElements()) {
            currentKey = (String) keyset.nextElement();
            props.put(currentKey, rb.getObject(currentKey));
        }
        return props;
    }

    public static boolean check(String reg, String string) {
        // Matches the whole string: check("\\d+", "123") is true and check("\\d+", "12a") is
        // false; the pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    public static String getFeeType(String str) {
        // Maps a fee label to its code by exact comparison; any label not listed falls back to
        // 204, the same code returned for 其它罚款, and a null label throws NullPointerException at
        // the first equals.
        if (str.equals("滞纳金")) {
            return "201";
        } else if (str.equals("损坏罚款")) {
            return "202";
        } else if (str.equals("丢失罚款")) {
            return "203";
        } else if (str.equals("其它罚款")) {
            return "204";
        } else if (str.equals("收服务费")) {
            return "103";
        }
        else if (str.equals("收换证费")) {
            return "104";
        }
        else if (str.equals("收验证费")) {
            return "105";
        }
        else if (str.equals("收预付款")) {
            return "106";
        }
        else if (str.equals("收取租金")) {
            return "107";
        }
        else if (str.equals("退还押金")) {
            return "108";
        }
        else if (str.equals("补交押金")) {
            return "109";
        }
        else if (str.equals("减少押金")) {
            return "110";
        }
        else if (str.equals("收取专项押金")) {
            return "111";
        }
        else if (str.equals("退还专项押金")) {
            return "112";
        }
        else if (str.equals("收取专项预付款")) {
            return "113";
        }
        else if (str.equals("退还专项预付款")) {
            return "114";
        }
        else if (str.equals("扣除专项预付款")) {
            return "115";
        }
        else if (str.equals("收取上机费")) {
            return "117";
        }
        else if (str.equals("退款")) {
            return "205";
        }

        //押金,收工本费
        if (str.equals("收押金")) {
            return "101";
        } else if (str.equals("收工本费")) {
            return "102";
        }
        return "204";
    }

    //离校
    public boolean cancelReaderAndLog(Connection con, String ip, String rdid, String rdtype) {
        // Sets the card to state 5 with duetime now and a remark, then writes a log_cir row with
        // the fixed library 999 and user admin, both in one transaction. execute() returns false
        // for an update count, so !execute() is true on a normal run; the method returns true only
        // when both statements ran and the commit succeeded.
        PreparedStatement ps = null;
        boolean state = true;
        boolean isAutoCommit = true;
        boolean result = false;
        try {
            isAutoCommit = con.getAutoCommit();

            ps = con.prepareStatement("update reader set rdcfstate=5,duetime=sysdate,rdremark='已离校'  where rdid=?");
            ps.setString(1, rdid);
            con.setAutoCommit(false);
            state = !ps.execute();
            if (state) {
                ps = con.prepareStatement("insert into log_cir(logtype,libcode,userid,ipaddr,data2,data3,data4) " +
                        "values ('30102','999','admin',?,?,'5',?)");
                ps.setString(1, ip);
                ps.setString(2, rdid);
                // data4 repeats the type on both sides (01 gives 01to01), the same shape
                // updateReader logs.
                ps.setString(3, rdtype + "to" + rdtype);
                state = !ps.execute();
                if (state) {
                    con.commit();
                    result = true;
                } else {
                    con.rollback();
                    result = false;
                }
            } else {//执行失败
                con.rollback();
                result = false;
            }
        } catch (SQLException e) {
            result = false;
            try {
                con.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            if (ps != null) {
                closeStatement(ps);
                try {
                    con.setAutoCommit(isAutoCommit);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Pages the card's current loans. The caller's 1-based page becomes the 0-based index xmlAdmin
     * expects. A blank or non-numeric page means 1, and a blank, non-numeric or zero pagerows
     * means 10. The "-1" and "0" results from xmlAdmin become an empty string.
     */
    public String getRdLoan(Connection con, String rdid, String page, String pagerowsStr) {
        String sql = "select b.isbn,b.title,b.author,h.barcode," +
                "h.state,h.callno,h.cirtype,h.curlocal,l.loancount," +
                "to_char(l.loandate,'YYYY-MM-DD') as loandate," +
                "to_char(l.returndate,'YYYY-MM-DD') as returndate " +
                "from biblios b,holding h,loan_work l " +
                "where (b.bookrecno=h.bookrecno and h.barcode=l.barcode) " +
                "and l.rdid='" + sqlStr(rdid) + "' ";
        page = page == null ? "" : page.trim();
        if (page.equals("")) {
            page = "1";
        }
        int showpage = 0;
        try {
            showpage = Integer.parseInt(page);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        // Page 0 is treated like page 1 before the decrement, so "0" and "1" both select the first
        // window.
        if (showpage == 0) {
            showpage = 1;
        }
        showpage--;
        pagerowsStr = pagerowsStr == null ? "" : pagerowsStr.trim();
        if (pagerowsStr.equals("")) {
            pagerowsStr = "10";
        }
        int pagerows = 0;
        try {
            pagerows = Integer.parseInt(pagerowsStr);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (pagerows == 0) {
            pagerows = 10;
        }
        String xmlString = "";
        try {
            xmlString = xmlAdmin(con, sql, pagerows, showpage);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (xmlString.equals("-1") || xmlString.equals("0")) {
            xmlString = "";
        }
        return xmlString;
    }

    public String getRdHLoan(Connection con, String rdid, String page, String pagerowsStr,
                             String startDate, String endDate) {
        // Loan history comes from log_cir rows with logtype between 30001 and 30007, joined to
        // holdings by the barcode in data3 and filtered on the card number in data2, newest first;
        // paging follows the same defaults as getRdLoan.
        String sql = "select b.isbn,b.title,b.author,h.barcode,h.callno,h.cirtype," +
                "h.curlocal,l.logtype," +
                "to_char(l.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime," +
                "to_char(l.loan_time,'YYYY-MM-DD HH24:MI:SS') as loantime," +
                "to_char(l.return_time,'YYYY-MM-DD HH24:MI:SS') as returntime " +
                "from biblios b,holding h,log_cir l " +
                "where b.bookrecno=h.bookrecno and h.barcode=l.data3 " +
                "and (l.logtype between '30001' and '30007') " +
                "and l.data2='" + sqlStr(rdid) + "'";
        // Both bounds are at midnight, so a range ending on day D stops at D 00:00:00 and leaves
        // out the rest of that day.
        if ((startDate != null && !"".equals(startDate))
                && (endDate != null && !"".equals(endDate))) {
            sql += " and l.regtime between TO_TIMESTAMP_TZ('" + sqlStr(startDate) + " 00:00:00.00',"
                    + "'YYYY-MM-DD HH24:MI:SS.FF') and TO_TIMESTAMP_TZ('"
                    + sqlStr(endDate) + " 00:00:00.00','YYYY-MM-DD HH24:MI:SS.FF')";
        }
        sql += " order by l.regtime desc";
        System.out.println(sql);
        page = page == null ? "" : page.trim();
        if (page.equals("")) {
            page = "1";
        }
        int showpage = 0;
        try {
            showpage = Integer.parseInt(page);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (showpage == 0) {
            showpage = 1;
        }
        showpage--;
        pagerowsStr = pagerowsStr == null ? "" : pagerowsStr.trim();
        if (pagerowsStr.equals("")) {
            pagerowsStr = "10";
        }
        int pagerows = 0;
        try {
            pagerows = Integer.parseInt(pagerowsStr);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (pagerows == 0) {
            pagerows = 10;
        }
        String xmlString = "";
        try {
            xmlString = xmlAdmin(con, sql, pagerows, showpage);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (xmlString.equals("-1") || xmlString.equals("0")) {
            xmlString = "";
        }
        return xmlString;
    }

    /**
     * Pages any select by first counting rows with "select count(*)" plus the text from the first
     * "from" onward, so the select list must not contain that word. A count result of "-1" or "0"
     * is returned as it is.
     */
    public static String xmlAdmin(
            Connection connection, String sql,
            int pagerows,
            int page)
            throws SQLException {
        String xmlString = "";
        String xmlNavbar;

        int pageNUM = 0;
        int totalNUM = 0;
        String countsql = "";
        String tmpS = "";

        OracleXMLQuery qry = null;
        try {
            countsql = "select count(*) " + sql.substring(sql.indexOf("from"));
            tmpS = DbUtil.sqlSELECT(connection, countsql);
            if (tmpS.equals("-1") || tmpS.equals("0")) {
                return tmpS;
            }

            totalNUM = new Integer(tmpS).intValue();
            // Clamps a page past the end: 25 rows at 10 per page with requested index 5 give page
            // 25/10 = 2, which skips 20 rows and shows rows 21 to 25 as page 3.
            if (totalNUM < (page * pagerows)) {
                page = totalNUM / pagerows;
            }
            qry = new OracleXMLQuery(connection, sql);

            // OracleXMLQuery skips page*pagerows rows and returns at most pagerows, each wrapped
            // in <record> with a cnt attribute.
            qry.setSkipRows(page * pagerows);
            qry.setMaxRows(pagerows);

            qry.setRowIdAttrName("cnt");
            qry.setRowTag("record");

            qry.useLowerCaseTagNames();
            xmlString = qry.getXMLString();

            // The page count rounds up (25 rows at 10 per page give 3 pages) and is capped at 50
            // for the navbar even when more rows exist.
            if ((totalNUM % pagerows) == 0) {
                pageNUM = totalNUM / pagerows;
            } else {
                pageNUM = totalNUM / pagerows + 1;
            }
            if (pageNUM > 50) {
                pageNUM = 50;
            }

            xmlNavbar = "\n<totalrows>" + totalNUM + "</totalrows>" +
                    "\n<pages>" + pageNUM + "</pages>" +
                    "\n<pagerows>" + pagerows + "</pagerows>" +
                    "\n<curpage>" + (page + 1) + "</curpage>";

            //未返回xml串时,返回空串
            if (xmlString.indexOf("</rowset>") > 0) {
                // Keeps only the text between <rowset> and </rowset> (8 is the length of
                // "<rowset>"), which relies on useLowerCaseTagNames producing the lowercase tag;
                // the navbar is appended after the records.
                xmlString = xmlString.substring(xmlString.indexOf("<rowset>") + 8);
                xmlString = xmlString.substring(0, xmlString.indexOf("</rowset>"));
                xmlNavbar = "<navbar>" + xmlNavbar + "\n</navbar>";
                return xmlString + xmlNavbar;
            } else {
                return "";
            }
        } catch (OracleXMLSQLNoRowsException e) {
            // No rows from OracleXMLQuery is reported as "-1", which getRdLoan and getRdHLoan turn
            // into an empty result.
            return "-1";
        } finally {
            if (qry != null) {
                qry.close();
                qry = null;
            }
        }
    }

    /**
     * Null becomes an empty string; anything else is converted with toString and trimmed.
     */
    public String getBlankIfNull(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString().trim();
    }

    /**
     * Builds one <record> from the stored reader row found through a bound parameter. Start and
     * end dates are formatted as YYYY-MM-DD, other columns use the driver's string form, and nulls
     * become empty elements. Returns an empty string for an unknown card or an SQL error.
     */
    public String getReaderInfo(Connection con, String rdid) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();
        try {
            String sql = "select rdid, rdloginid, rdpasswd, rdname, rdcertify, " +
                    "rdborndate, rdsex, rdcfstate, rdtype, rdglobal, " +
                    "rdlibtype, rdlib, " +
                    "to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate, " +
                    "to_char(rdenddate,'YYYY-MM-DD') as rdenddate, " +
                    "rdaddress, rdpostcode, rdemail, rdphone, rdunit, rdremark, rdinterest, " +
                    "rdspecialty, rdsort1, rdsort2, rdsort3, rdsort4, rdsort5, rdphoto, " +
                    "rdnation, rdnative, rdintime, rdscore, totalloannum, totalresnum, " +
                    "totalrenewnum, totalinterlibnum, totalpeccancy, operator, duetime, " +
                    "sprule, rdcenter, centerrule " +
                    "from reader where rdid=?";
            ps = con.prepareStatement(sql);
            ps.setString(1, rdid);
            rs = ps.executeQuery();
            if (rs.next()) {
                sb.append("<record>" +
                        "<rdid>" + rdid + "</rdid>" +
                        "<rdloginid>" + getBlankIfNull(rs.getString("rdloginid")) + "</rdloginid>" +
                        "<rdpasswd>" + getBlankIfNull(rs.getString("rdpasswd")) + "</rdpasswd>" +
                        "<rdname>" + getBlankIfNull(rs.getString("rdname")) + "</rdname>" +
                        "<rdcertify>" + getBlankIfNull(rs.getString("rdcertify")) + "</rdcertify>" +
                        "<rdborndate>" + getBlankIfNull(rs.getString("rdborndate")) + "</rdborndate>" +
                        "<rdsex>" + getBlankIfNull(rs.getString("rdsex")) + "</rdsex>" +
                        "<rdcfstate>" + getBlankIfNull(rs.getString("rdcfstate")) + "</rdcfstate>" +
                        "<rdtype>" + getBlankIfNull(rs.getString("rdtype")) + "</rdtype>" +
                        "<rdglobal>" + getBlankIfNull(rs.getString("rdglobal")) + "</rdglobal>" +
                        "<rdlibtype>" + getBlankIfNull(rs.getString("rdlibtype")) + "</rdlibtype>" +
                        "<rdlib>" + getBlankIfNull(rs.getString("rdlib")) + "</rdlib>" +
                        "<rdstartdate>" + getBlankIfNull(rs.getString("rdstartdate")) + "</rdstartdate>" +
                        "<rdenddate>" + getBlankIfNull(rs.getString("rdenddate")) + "</rdenddate>" +
                        "<rdaddress>" + getBlankIfNull(rs.getString("rdaddress")) + "</rdaddress>" +
                        "<rdpostcode>" + getBlankIfNull(rs.getString("rdpostcode")) + "</rdpostcode>" +
                        "<rdemail>" + getBlankIfNull(rs.getString("rdemail")) + "</rdemail>" +
                        "<rdphone>" + getBlankIfNull(rs.getString("rdphone")) + "</rdphone>" +
                        "<rdunit>" + getBlankIfNull(rs.getString("rdunit")) + "</rdunit>" +
                        "<rdremark>" + getBlankIfNull(rs.getString("rdremark")) + "</rdremark>" +
                        "<rdinterest>" + getBlankIfNull(rs.getString("rdinterest")) + "</rdinterest>" +
                        "<rdspecialty>" + getBlankIfNull(rs.getString("rdspecialty")) + "</rdspecialty>" +
                        "<rdsort1>" + getBlankIfNull(rs.getString("rdsort1")) + "</rdsort1>" +
                        "<rdsort2>" + getBlankIfNull(rs.getString("rdsort2")) + "</rdsort2>" +
                        "<rdsort3>" + getBlankIfNull(rs.getString("rdsort3")) + "</rdsort3>" +
                        "<rdsort4>" + getBlankIfNull(rs.getString("rdsort4")) + "</rdsort4>" +
                        "<rdsort5>" + getBlankIfNull(rs.getString("rdsort5")) + "</rdsort5>" +
                        "<rdphoto>" + getBlankIfNull(rs.getString("rdphoto")) + "</rdphoto>" +
                        "<rdnation>" + getBlankIfNull(rs.getString("rdnation")) + "</rdnation>" +
                        "<rdnative>" + getBlankIfNull(rs.getString("rdnative")) + "</rdnative>" +
                        "<rdintime>" + getBlankIfNull(rs.getString("rdintime")) + "</rdintime>" +
                        "<rdscore>" + getBlankIfNull(rs.getString("rdscore")) + "</rdscore>" +
                        "<totalloannum>" + getBlankIfNull(rs.getString("totalloannum")) + "</totalloannum>" +
                        "<totalresnum>" + getBlankIfNull(rs.getString("totalresnum")) + "</totalresnum>" +
                        "<totalrenewnum>" + getBlankIfNull(rs.getString("totalrenewnum")) + "</totalrenewnum>" +
                        "<totalinterlibnum>" + getBlankIfNull(rs.getString("totalinterlibnum")) + "</totalinterlibnum>" +
                        "<totalpeccancy>" + getBlankIfNull(rs.getString("totalpeccancy")) + "</totalpeccancy>" +
                        "<operator>" + getBlankIfNull(rs.getString("operator")) + "</operator>" +
                        "<duetime>" + getBlankIfNull(rs.getString("duetime")) + "</duetime>" +
                        "<sprule>" + getBlankIfNull(rs.getString("sprule")) + "</sprule>" +
                        "<rdcenter>" + getBlankIfNull(rs.getString("rdcenter")) + "</rdcenter>" +
                        "<centerrule>" + getBlankIfNull(rs.getString("centerrule")) + "</centerrule></record>"
                );
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error(e);
        } finally {
            closeResultSetAndStatement(rs, ps);
        }
        return sb.toString();
    }

    /**
     * Same result as getBT, but static; used for the inline login and the rdsex default in
     * processRequest.
     */
    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

}
