/*
 * Serves the screens for book_check and holding rows of one bibliographic record: it reads cmdACT,
 * checks the logged-in UserSession's privileges and library, runs SQL over one pooled Connection
 * and returns XML, rendered with the xsl parameter when one is given. List branches start from
 * dcheckUtil.listHC and splice extra elements in front of the first </return>. Write branches
 * build INSERT, UPDATE or DELETE text here, hand it to dcheckUtil or DbUtil, then log through
 * UserSession. Per-user settings come from work_para and p_operator on every request, while
 * CalSession and BindSession objects in the HTTP session carry the current batch and the last
 * binding entries between requests.
 */
package com.selledor.servlets;

import com.selledor.utils.AuthorNo;
import com.selledor.utils.BindSession;
import com.selledor.utils.CalSession;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.FoursquareAuthorNo;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.kindnoUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One instance serves all requests, so the only instance field is the connection cache; every
 * per-request value, including the dcheckUtil worker, is a local variable of processRequest.
 */
public final class dcheck extends HttpServlet {

    /**
     * Set once in init and only read afterwards; each request borrows its own Connection from it
     * and gives it back by closing that Connection.
     */
    DbConnectionCache cp;

    /**
     * Obtains the shared DbConnectionCache before any request is served; any exception is rethrown
     * as a ServletException carrying only the exception's text, so the servlet is not put into
     * service.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    public void destroy() {
    }

    /**
     * Handles every GET and POST. After the login check it takes one Connection, prepares a
     * dcheckUtil for the user's library and work mode, reads the CalSession batch and the ZHENGTAO
     * setting, then runs the branch chosen by cmdACT. Most branches leave their answer in
     * xmlString for the common tail, which adds CHECKMODE and the session XML before the first
     * </return> and renders it; the write branches and the call-number list send their own
     * response, close the connection and return early.
     */
    private void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must run before the first getParameter call, because once the parameters are parsed the
        // encoding can no longer change and Chinese form values would be decoded with the
        // container default.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        // getSession(true) always yields a session, so the real login test is the UserSession
        // stored under "op"; without it the user is sent to noLogin.html before any connection is
        // taken.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // A local copy: the addBIND and listCallNo branches append elements to this string, and
        // those additions last only for this request.
        String sessionXML = us.getSessionXML();

        // cmdACT picks exactly one branch below; a value that matches none leaves xmlString empty
        // and the tail renders that empty answer.
        String cmdACT = req.getParameter("cmdACT");
        String xsl = req.getParameter("xsl");
        String xmlString = "";
        String UserLib = us.getLibcode();
        us.getLoginID();
        String bookrecno = "";

        // Stays null until the pool hands out a connection, so the finally block can tell whether
        // there is anything to close.
        Connection con = null;
        try {
            con = cp.getConnection();
            // Reloaded on every request, before flags such as getIsZjlib or
            // getIsTjCigaretteFactory are read further down.
            LibraryConfig.loadConfig(con);
            // One worker per request. It gets the operator's login id and library code, and
            // setWorkMode reads the library's mode through the connection; doCheckAdd and
            // doCheckUpdate later use getWorkMode to choose holding state 1 or 2.
            dcheckUtil dcheck1 = new dcheckUtil();
            dcheck1.setRegMan(us.getLoginID());
            dcheck1.setLibCode(us.getLibcode());
            dcheck1.setWorkMode(con, us.getLibcode());
            // Operation logs of this request go to log_acq by default; the binding branches switch
            // the table to log_ser just before they log.
            us.setLogtab("log_acq");
            // The CalSession is created and initialised once per HTTP session under "cal" and
            // reused afterwards; it supplies the current check batch here and the fallback record
            // format and book type used by listCallNo.
            CalSession cs = null;
            CalSession tmpcs = (CalSession) session.getAttribute("cal");
            if (tmpcs == null) {
                cs = new CalSession();
                cs.setLoginID(us.getLoginID());
                cs.init(con);
                session.setAttribute("cal", cs);
            } else {
                cs = tmpcs;
            }
            // May be null or empty. list and dlist then skip the batch lookup and leave vendor,
            // budget and sign empty, while the holding and check branches still query p_batch with
            // it for their SIGN element.
            String batchno = cs.getCHKBatch();
            // Read once per request and added as CHECKMODE to every answer that reaches the common
            // tail; doCheckAdd and doCheckUpdate read the same ZHENGTAO column again on their own.
            String sql_checkmode = "select ZHENGTAO from work_para where USERID='" + us.getLoginID() + "'";
            String checkmode = DbUtil.sqlSELECT(con, sql_checkmode);//获取正套标识
            // Shows the check and holding lists of one record, enriched with the batch defaults,
            // the stored default distribution, the price, the order history and a suggested call
            // number.
            if (cmdACT.equals("list")) {
                // A missing privilege sends an error page and returns at once; the finally block
                // still closes the connection.
                if (!us.hasPriv("dcheck_list")) {
                    xmlUtils.errorHTML(res, "您没有直接验收(直接编目)显示验收、馆藏信息的权限！");
                    return;
                }
                try {
                    String vendorno = "";
                    String budgetno = "";
                    String sign = "";
                    String callnoforMarc = "";
                    bookrecno = req.getParameter("bookrecno");
                    String flag = req.getParameter("flag");
                    // When the library configuration reports getIsZjlib() == 1, FLAG is always
                    // sent with value 1 whatever the request said; otherwise a missing flag
                    // becomes empty and is left out of the answer.
                    if (LibraryConfig.getIsZjlib() == 1) {
                        flag = "1";
                    }
                    if (flag == null) {
                        flag = "";
                    }
                    String result = "";
                    // The p_batch row comes back as one string with "]]" between columns, and each
                    // part is taken only if present. For example "V01]]B07]]S1" gives vendorno
                    // V01, budgetno B07 and sign S1, while a one-column result "V01" fills only
                    // vendorno.
                    if (batchno != null && !batchno.equals("")) {
                        String[] arry = null;
                        result = DbUtil.sqlSELECT(con, "select vendorno,budgetno,sign from p_batch where batchno ='"
                                + batchno + "'");
                        arry = result.split("]]");
                        if (arry.length > 0) {
                            vendorno = arry[0];
                        }
                        if (arry.length > 1) {
                            budgetno = arry[1];
                        }
                        if (arry.length > 2) {
                            sign = arry[2];
                        }
                    }

                    String preHold = "";
                    // The operator's stored default distribution from p_operator; for serial
                    // single volumes it is replaced below by attachment_disthold.
                    String sqle = "select PREDISTHOLD from p_operator where loginid='" + us.getLoginID() + "'";
                    preHold = DbUtil.sqlSELECT(con, sqle);
                    // Any sort order other than "indate", the value setOrder stores by default,
                    // goes to the three-argument listHC; "indate" uses the plain listing.
                    if (!us.getOrder_by().equals("indate") && us.getOrder_by() != null) {
                        xmlString = dcheck1.listHC(con, bookrecno, us.getOrder_by());
                    } else {
                        xmlString = dcheck1.listHC(con, bookrecno);
                    }
                    //回显价格
                    marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");
                    //增加连续出版物回显设置
                    boolean isExecute = isAttachment(con, bookrecno);
                    // isAttachment is true when the record is linked in the attachment table as
                    // attachrecno. When ISATTACHMENTUSEBOOKCALLNO is not "1", isExecute is reset
                    // to false so the ordinary MARC call-number rule at the next step still
                    // applies.
                    if (isExecute) {
                        sqle = "select attachment_disthold from p_operator where loginid='" + us.getLoginID() + "'";
                        preHold = DbUtil.sqlSELECT(con, sqle);
                        //判断是否需要展示期刊单行本回显和主记录一样的索书号
                        String ISATTACHMENTUSEBOOKCALLNO = DbUtil.sqlSELECT(con, "select ISATTACHMENTUSEBOOKCALLNO from work_para where userid='" + us.getLoginID() + "'");
                        if (ISATTACHMENTUSEBOOKCALLNO != null && ISATTACHMENTUSEBOOKCALLNO.equals("1")) {
                            //获取期刊单行本的索书号
                            callnoforMarc = DbUtil.sqlSELECT(con, "select callno from holding where orglib='" + us.getLibcode() + "' and bookrecno=" + bookrecno + " and callno is not null and rownum<2");
                            // Call-number chain for a single volume: first an existing holding of
                            // this record in the user's library; if that is empty or "-1", the
                            // MARC call number when ISGETCALLNOFORMMARC is "1"; if still empty, a
                            // holding of the parent record found through the attachment table.
                            // rownum<2 keeps each lookup to one row.
                            if (callnoforMarc.equals("") || callnoforMarc.equals("-1")) {
                                String isgetcallnofrommarc = DbUtil.sqlSELECT(con, "select ISGETCALLNOFORMMARC from work_para where userid='" + us.getLoginID() + "'");
                                if (isgetcallnofrommarc != null && isgetcallnofrommarc.equals("1")) {
                                    callnoforMarc = marPrice.getCallnoThisLib(us.getLibcode());
                                }
                                if (callnoforMarc.equals("")) {
                                    callnoforMarc = DbUtil.sqlSELECT(con, "select callno from holding where orglib='" + us.getLibcode() + "' and bookrecno=(select bookrecno from attachment where attachrecno=" + bookrecno + " and rownum<2) and rownum<2");
                                }
                            }
                        } else {
                            isExecute = false;
                        }
                    }
                    // Covers ordinary records and single volumes that do not reuse the parent's
                    // call number: the MARC call number for the user's library is offered only
                    // when ISGETCALLNOFORMMARC is "1".
                    if (!isExecute) {
                        String isgetcallnofrommarc = DbUtil.sqlSELECT(con, "select ISGETCALLNOFORMMARC from work_para where userid='" + us.getLoginID() + "'");
                        if (isgetcallnofrommarc != null && isgetcallnofrommarc.equals("1")) {
                            callnoforMarc = marPrice.getCallnoThisLib(us.getLibcode());
                        }
                    }

                    // The price is inserted through replaceFirst, whose replacement text treats
                    // "$" as a group reference, so "$" is swapped for the full-width "＄" first.
                    // "&" is escaped before "<" and ">" so that the "&" of the entities just
                    // written is not escaped a second time.
                    String price = marPrice.getPrice();
                    price = price.replaceAll("\\$", "＄");
                    price = price.replaceAll("&", "&amp;");
                    price = price.replaceAll("<", "&lt;");
                    price = price.replaceAll(">", "&gt;");

                    // Each replaceFirst inserts its element just before the first </return> of the
                    // listing, so the elements end up in the order written here; if the listing
                    // has no </return>, nothing is added.
                    xmlString = xmlString.replaceFirst("</return>", "<CALLNOFROMMARC>" + callnoforMarc + "</CALLNOFROMMARC></return>");

                    xmlString = xmlString.replaceFirst("</return>", "<BOOKPRICE>" + price + "</BOOKPRICE></return>");

                    // The default distribution is stored free text going through the same regex
                    // replacement, so it gets the "$", "&" and "<" treatment inline.
                    xmlString = xmlString.replaceFirst("</return>", "<PREDISTHOLD>" + preHold.replaceAll("\\$", "＄").replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</PREDISTHOLD></return>");
                    xmlString = xmlString.replaceFirst("</return>", "<BATCHNO>" + batchno + "</BATCHNO></return>");
                    xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY></return>");
                    xmlString = xmlString.replaceFirst("</return>", "<ORDERBY>" + us.getOrder_by() + "</ORDERBY></return>");
                    xmlString = xmlString.replaceFirst("</return>", "<VENDORNO>" + vendorno + "</VENDORNO><BUDGETNO>"
                            + budgetno + "</BUDGETNO>" + "<SIGN>" + sign + "</SIGN>" + "</return>");
                    // FLAG is sent only when it has non-blank content.
                    if (!flag.trim().equals("")) {
                        xmlString = xmlString.replaceFirst("</return>", "<FLAG>" + flag + "</FLAG></return>");
                    }
                } catch (Exception e) {
                    // Any failure in this branch is printed and swallowed; the response is still
                    // rendered from whatever xmlString held at that point, plus the common tail.
                    e.printStackTrace();
                    System.out.println("验收:" + e.toString());
                }
            } else if (cmdACT.equals("isCallnoExists")) {
                // Checks whether a call number is already used. A value ending in "/" is a prefix:
                // the next call number is generated from it first, by record format and book type
                // when both are given and otherwise from the bibliographic record. For example
                // "ABC/" is expanded and the result checked, while "ABC/12" is checked as typed.
                String mesStr = "";
                String callno = req.getParameter("callno");
                String marcformat = req.getParameter("marcformat");
                String booktype = req.getParameter("booktype");
                bookrecno = req.getParameter("bookrecno");//传递bookrecno
                String libcode = us.getLibcode();
                if (callno != null && !callno.equals("")) {
                    try {
                        if (marcformat == null || marcformat.equals("")) {
                            marcformat = "";
                        }
                        if (booktype == null || booktype.equals("")) {
                            booktype = "";
                        }
                        String newCallno = "";
                        if (callno.endsWith("/")) {
                            //如果booktype和marcformat有值的话按批次里的文献类型和记录格式生成索书号
                            if (!marcformat.equals("") && !booktype.equals("")) {
                                newCallno = kindnoUtil.getNextCallno(con, booktype,
                                        marcformat, libcode, callno);
                            } else {
                                newCallno = kindnoUtil.getNextCallno(con, libcode,
                                        bookrecno, callno);
                            }
                        } else {
                            newCallno = callno;
                        }
                        // isCallnoExists gets the final call number with library, record, format
                        // and type. The message stays empty when there is no clash or callno was
                        // blank, and its wording tells a generated number from a typed one.
                        boolean isExists = kindnoUtil.isCallnoExists(con, newCallno, libcode,
                                bookrecno, marcformat, booktype);
                        if (isExists) {
                            if (callno.endsWith("/")) {
                                mesStr = "将要生成的索书号【" + newCallno + "】已存在重号！";
                            } else {
                                mesStr = "索书号【" + newCallno + "】已存在重号！";
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("callno索书号检查重复出错了!" + e.toString());
                        mesStr = "callno索书号检查重复出错了!";
                    }
                }
                // When the check threw, the catch above has already set a generic message, so the
                // page always receives a MESSAGE element.
                xmlString = "<MESSAGE>" + mesStr + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("dlist")) {//直接编目验收显示
                if (!us.hasPriv("dcheck_list")) {
                    xmlUtils.errorHTML(res, "您没有直接验收(直接编目)显示验收、馆藏信息的权限！");
                    return;
                }
                bookrecno = req.getParameter("bookrecno");
                String vendorno = "";
                String budgetno = "";
                String sign = "";
                String callnoforMarc = "";
                if (batchno != null && !batchno.equals("")) {
                    String[] arry = null;
                    String result = DbUtil.sqlSELECT(con, "select vendorno,budgetno,sign from p_batch where batchno ='"
                            + batchno + "'");
                    arry = result.split("]]");
                    if (arry.length > 0) {
                        vendorno = arry[0];
                    }
                    if (arry.length > 1) {
                        budgetno = arry[1];
                    }
                    if (arry.length > 2) {
                        sign = arry[2];
                    }
                }
                String preHold = "";
                String sqle = "select PREDISTHOLD from p_operator where loginid='" + us.getLoginID() + "'";
                preHold = DbUtil.sqlSELECT(con, sqle);
                // Per-user work_para settings, each read with its own query. CALLNOSIGN selects
                // the author-number method below, with "0" meaning none; callno_marc_field names a
                // MARC field and subfield as "tag$code"; the last two values are passed to the
                // page unchanged.
                String isAuthorno = DbUtil.sqlSELECT(con, "select CALLNOSIGN from work_para where userid='" + us.getLoginID() + "'");
                String callnoMarcField = DbUtil.sqlSELECT(con, "select callno_marc_field from work_para where userid='" + us.getLoginID() + "'");
                String callnoMarcFieldXml = "";
                String callnoAuthornoKindno = DbUtil.sqlSELECT(con, "select CALLNO_AUTHORNO_KINDNO from work_para where userid='" + us.getLoginID() + "'");
                String copiesUpdateByfact = DbUtil.sqlSELECT(con, "select copies_update_by_fact from work_para where userid='" + us.getLoginID() + "'");
                xmlString = dcheck1.listHC(con, bookrecno);
                //回显价格
                marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");
                String isgetcallnofrommarc = DbUtil.sqlSELECT(con, "select ISGETCALLNOFORMMARC from work_para where userid='" + us.getLoginID() + "'");
                if (isgetcallnofrommarc != null && isgetcallnofrommarc.equals("1")) {
                    callnoforMarc = marPrice.getCallnoThisLib(us.getLibcode());
                }
                // A price of exactly "0.00" from the loaded record is taken as missing, and the
                // two-argument getPrice is asked instead.
                String price = marPrice.getPrice();
                if (price.equals("0.00")) {
                    price = marPrice.getPrice(con, bookrecno);
                }
                String authorno = "";
                String retStr = "";
                String auStr = "";
                // A blank setting adds nothing, and a setting without "$" produces an error
                // element with an empty CALLNOMARC. Otherwise it splits at "$": for "123$a" the
                // value getFirstVAL returns for "123" is handed to marcUtil.getDAT with subfield
                // code "a".
                if (callnoMarcField != null && !callnoMarcField.trim().equals("")) {
                    if (callnoMarcField.indexOf("$") == -1) {
                        callnoMarcFieldXml = "<CALLNOMARCMSG>取索书号marc字段格式错误！</CALLNOMARCMSG><CALLNOMARC></CALLNOMARC>";
                    } else {
                        String[] str = callnoMarcField.split("\\$");
                        String marcValue = marcUtil.getDAT(marPrice.getFirstVAL(str[0]), str[1]);
                        if (marcValue == null || marcValue.equals("")) {
                            callnoMarcFieldXml = "<CALLNOMARCMSG>字段" + callnoMarcField.replaceAll("\\$", "＄") + "为空，无法获取索书号！</CALLNOMARCMSG>";
                        }
                        // CALLNOMARC is sent even when empty, after any error element. The MARC
                        // value becomes the suggested call number only when ISGETCALLNOFORMMARC
                        // did not already supply one.
                        callnoMarcFieldXml += "<CALLNOMARC>" + marcValue + "</CALLNOMARC>";
                        if (callnoforMarc.equals("") && marcValue != null) {
                            callnoforMarc = marcValue;
                        }
                    }
                }
                //取著者号
                if (!isAuthorno.equals("0")) {
                    // CALLNOSIGN "3" takes the title pinyin, except USMARC records with
                    // ISUSECATENO "1", which take the cataloguing number. For other non-zero
                    // values, USMARC records take the cataloguing number only when ISUSECATENO is
                    // "1" and otherwise get none, while other records use retAuthorNo for "1" or
                    // FoursquareAuthorNo for "2".
                    if (isAuthorno.equals("3")) {
                        AuthorNo author = new AuthorNo();
                        String marctype = marPrice.getMType();
                        if (marctype.toUpperCase().equals("USMARC")) {
                            //判断是否按受编目号取
                            String isusecateno = DbUtil.sqlSELECT(con, "select ISUSECATENO from work_para where userid='" + us.getLoginID() + "'");
                            if (isusecateno.equals("1")) {
                                authorno = author.retUSMarcCateno(marPrice, con, us);
                            } else {
                                authorno = author.retTitlePinYin(marPrice, con, us);
                            }
                        } else {
                            authorno = author.retTitlePinYin(marPrice, con, us);
                        }
                    } else {
                        //USMARC记录在ISUSECATENO=1时取按受编目号
                        String marctype = marPrice.getMType();
                        if (marctype.toUpperCase().equals("USMARC")) {
                            //判断是否按受编目号取
                            String isusecateno = DbUtil.sqlSELECT(con, "select ISUSECATENO from work_para where userid='" + us.getLoginID() + "'");
                            if (isusecateno.equals("1")) {
                                AuthorNo author = new AuthorNo();
                                authorno = author.retUSMarcCateno(marPrice, con, us);
                            }
                        } else {
                            //==1返回著者号
                            if (isAuthorno.equals("1")) {
                                // retAuthorNo in mode 2 returns two parts joined by "]}": the
                                // author number, and XML that is later inserted into the answer as
                                // it stands. For "K12]}<X>..</X>" authorno is "K12" and retStr
                                // "<X>..</X>".
                                AuthorNo author = new AuthorNo();
                                auStr = author.retAuthorNo(null, 2, marPrice, con, us);
                                //注意"]}"作为分割符保存。
                                authorno = auStr.split("]}")[0].trim();
                                retStr = auStr.split("]}")[1].trim();
                            }
                            //==2返回作者四角号码
                            if (isAuthorno.equals("2")) {
                                FoursquareAuthorNo author = new FoursquareAuthorNo();
                                authorno = author.retName(marPrice, con, us);
                            }
                        }
                    }
                }
                String classnoXML = "";
                //根据分类号判断该生成的书序号
                if (isAuthorno.equals("0") && dcheckUtil.isNewCallNOAlert(con, us.getLoginID())) {
                    // Runs only when no author number is configured and isNewCallNOAlert is on.
                    // The class number is cut from the listing between <CLASSNO> and </CLASSNO>; 9
                    // is the length of "<CLASSNO>".
                    String classno = xmlString.substring(xmlString.indexOf("<CLASSNO>") + 9, xmlString.indexOf("</CLASSNO>"));
                    if (classno != null && !classno.trim().equals("")) {
                        sqle = "SELECT kindnum FROM kindno" + " WHERE  libcode = '"
                                + us.getLibcode() + "'" + " AND marcformat = '"
                                + marPrice.getMType() + "'" + " AND booktype = "
                                + marPrice.getBType()
                                + " AND classno= '" + classno + "'";
                        // An empty kindnum means no kindno row exists for this exact class in the
                        // user's library, format and type; the code then looks for classes that
                        // start with it, at most 12 rows through rownum <13.
                        String kindnum = DbUtil.sqlSELECT(con, sqle);
                        if (kindnum != null && kindnum.equals("")) {
                            sqle = "SELECT classno FROM kindno" + " WHERE  libcode = '"
                                    + us.getLibcode() + "'" + " AND marcformat = '"
                                    + marPrice.getMType() + "'" + " AND booktype = "
                                    + marPrice.getBType() + " AND classno like '"
                                    + classno + "%' and rownum <13 order by classno";
                            String classnoStr = DbUtil.sqlSELECT(con, sqle);
                            if (classnoStr == null || classnoStr.equals("-1")
                                    || classnoStr.equals("")) {
                                // With no longer class either, the class is shortened one
                                // character at a time into a quoted IN list. For "TP312" this
                                // gives 'TP31','TP3','TP','T', and ordering by classno descending
                                // puts the longest existing parent first.
                                String aa = "";
                                String tmp = classno;
                                while (tmp.length() > 1) {
                                    if (aa.length() > 0) {
                                        aa += ",";
                                    }
                                    tmp = tmp.substring(0, tmp.length() - 1);
                                    aa += "'" + tmp + "'";
                                }
                                sqle = "SELECT classno FROM kindno" + " WHERE  libcode = '"
                                        + us.getLibcode() + "'" + " AND marcformat = '"
                                        + marPrice.getMType() + "'" + " AND booktype = "
                                        + marPrice.getBType() + " AND classno in("
                                        + aa + ")  order by classno desc";
                                classnoStr = DbUtil.sqlSELECT(con, sqle);
                                if (classnoStr != null && !classnoStr.equals("-1")
                                        && !classnoStr.equals("")) {
                                    // Several rows arrive separated by " [[ " and become a
                                    // ";"-separated list; when no related class exists at all,
                                    // CLASSNOXML carries "1" instead.
                                    classnoStr = classnoStr.replaceAll(" \\[\\[ ", ";");
                                    classnoXML = "<CLASSNOXML>" + classnoStr + "</CLASSNOXML>";
                                } else {
                                    classnoXML = "<CLASSNOXML>1</CLASSNOXML>";
                                }
                            } else {
                                classnoStr = classnoStr.replaceAll(" \\[\\[ ", ";");
                                classnoXML = "<CLASSNOXML>" + classnoStr + "</CLASSNOXML>";
                            }
                        }
                    }
                }
                price = price.replaceAll("\\$", "＄");
                price = price.replaceAll("&", "&amp;");
                price = price.replaceAll("<", "&lt;");
                price = price.replaceAll(">", "&gt;");
                //判断馆藏附注是否允许修改
                String workStr = DbUtil.sqlSELECT(con, "select isholdingmemoinfo,isholdingcallno from work_para where USERID='" + us.getLoginID() + "'");
                // The two columns come back as "memo]]callno". A single value sets only the memo
                // flag, and a "-1" result keeps both at "0"; editCheck, doCheckAdd and
                // doCheckUpdate parse the same pair this way.
                String isholdingmemoinfo = "0";
                String isholdingcallno = "0";
                if (workStr != null && !workStr.equals("-1")) {
                    String array[] = workStr.split("]]");
                    if (array.length > 1) {
                        isholdingmemoinfo = array[0];
                        isholdingcallno = array[1];
                    } else {
                        isholdingmemoinfo = array[0];
                    }
                }
                xmlString = xmlString.replaceFirst("</return>", "<CALLNOFROMMARC>" + callnoforMarc + "</CALLNOFROMMARC></return>");
                xmlString = xmlString.replaceFirst("</return>", "<BOOKPRICE>" + price + "</BOOKPRICE></return>");
                xmlString = xmlString.replaceFirst("</return>", "<PREDISTHOLD>" + preHold.replaceAll("\\$", "＄").replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</PREDISTHOLD></return>");
                xmlString = xmlString.replaceFirst("</return>", "<BATCHNO>" + batchno + "</BATCHNO></return>");
                xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY></return>");
                xmlString = xmlString.replaceFirst("</return>", "<VENDORNO>" + vendorno + "</VENDORNO><BUDGETNO>"
                        + budgetno + "</BUDGETNO>" + "<SIGN>" + sign + "</SIGN>" + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<AUTHORNO>" + authorno + "</AUTHORNO></return>");
                // retStr is the extra XML from retAuthorNo, inserted without a wrapping element;
                // it stays empty for the other author-number methods.
                xmlString = xmlString.replaceFirst("</return>", retStr + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<ISAUTHORNO>" + isAuthorno + "</ISAUTHORNO></return>");
                xmlString = xmlString.replaceFirst("</return>", callnoMarcFieldXml + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<CALLNOAUTHORNOKINDNO>" + callnoAuthornoKindno + "</CALLNOAUTHORNOKINDNO></return>");
                xmlString = xmlString.replaceFirst("</return>", "<COPIESUPDATEBYFACT>" + copiesUpdateByfact + "</COPIESUPDATEBYFACT></return>");
                xmlString = xmlString.replaceFirst("</return>", "<ISHOLDINGMEMOINFO>" + isholdingmemoinfo + "</ISHOLDINGMEMOINFO><ISHOLDINGCALLNO>" + isholdingcallno + "</ISHOLDINGCALLNO></return>");
                // Class-number hints are added only when the step above produced something.
                if (!classnoXML.equals("")) {
                    xmlString = xmlString.replaceFirst("</return>", classnoXML + "</return>");
                }
            } else if (cmdACT.equals("reGetAut")) {
                // Recomputes the author number from choices sent back by the page. str holds six
                // parts separated by "]}", packed into a 2x2 array: "a]}b]}c]}d]}e]}f" gives
                // {{"a","b"},{"ce","d]]f"}}, and a blank fifth or sixth part adds nothing.
                // retAuthorNo then runs in mode 1 and its trimmed result is the whole answer.
                bookrecno = req.getParameter("bookrecno");
                marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");
                String str = req.getParameter("str");
                String strAry[] = str.split("]}");
                String ary[][] = new String[2][2];
                ary[0][0] = strAry[0].trim();
                ary[0][1] = strAry[1].trim();
                ary[1][0] = strAry[2].trim() + (strAry[4].trim().equals("") ? "" : strAry[4].trim());
                ary[1][1] = strAry[3].trim() + (strAry[5].trim().equals("") ? "" : "]]" + strAry[5].trim());
                AuthorNo author = new AuthorNo();
                xmlString = author.retAuthorNo(ary, 1, marPrice, con, us).trim();
            } else if (cmdACT.equals("listBIND")) {
                // Lists the holdings and bindings of one record. sqlNum makes a non-numeric
                // bookrecno throw NumberFormatException, which the outer catch turns into a
                // ServletException before the holding queries run. Bindings are limited to the
                // user's library unless its code is "999".
                bookrecno = req.getParameter("bookrecno");
                bookrecno = sqlNum(bookrecno);
                String sql1 = "SELECT h.rowid ,rownum, h.* from holding h WHERE h.bookrecno = " + bookrecno;
                String sql2 = "SELECT s.rowid ,rownum, s.* from ser_bind s WHERE s.bookrecno = " + bookrecno;
                if (!UserLib.equals("999")) {
                    sql2 += " and s.libcode='" + UserLib + "'";
                }
                xmlString = dcheck1.listHC(con, bookrecno, sql1, sql2);
                //回显价格
                marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");
                String price = marPrice.getPrice();
                price = price.replaceAll("\\$", "＄");
                price = price.replaceAll("&", "&amp;");
                price = price.replaceAll("<", "&lt;");
                price = price.replaceAll(">", "&gt;");
                xmlString = xmlString.replaceFirst("</return>", "<BOOKPRICE>" + price + "</BOOKPRICE></return>");
                xmlString = xmlString.replaceFirst("</return>", "<USERLIB>" + UserLib + "</USERLIB></return>");
                xmlString = xmlString.replaceFirst("</return>", sessionXML + "</return>");

            } else if (cmdACT.equals("addBIND")) {
                // Builds the form for a new binding. Seven lookup queries are joined with "]]"
                // into one text for DbUtil.doSEL in batchXSL mode; for a library other than "999",
                // the vendor, p_bctype and p_local rows are limited to library "999" or the user's
                // own.
                bookrecno = req.getParameter("bookrecno");
                String recnoXML = "<RECNO>" + bookrecno + "</RECNO><USERLIB>" + UserLib + "</USERLIB>";
                String sql1 = "select nativecur,currency,rate from p_currency";
                String sql2 = "select vendorno,name from vendor";
                String sql3 = "select typeno,typename from p_mediatype";
                String sql4 = "select typeno,typename from p_booksource";
                String sql5 = "select typeno,typename from p_bindinfo";
                String sql6 = "select  cirtype,name,descripe from p_bctype";
                String sql7 = "select  localcode,name,cirtype from p_local";
                if (!UserLib.equals("999")) {
                    sql2 += " where libcode='999' or libcode='" + UserLib + "'";
                    sql6 += " where libcode='999' or libcode='" + UserLib + "'";
                    sql7 += " where libcode='999' or libcode='" + UserLib + "'";
                }
                String sql = sql1 + " ]] " + sql2 + " ]] " + sql3 + " ]] " + sql4 + " ]] " + sql5 + "]]" + sql6 + "]]" + sql7;
                String mod = "batchXSL";
                // The record's class number, book type and format arrive as "class]]type]]format"
                // and are appended to this request's session XML; the class number first goes
                // through dcheckUtil.getSUBClassno with the library and type.
                String classno = DbUtil.sqlSELECT(con, "select classno,booktype,marcformat from biblios where bookrecno=" + bookrecno);
                String tmparr[] = classno.split("]]");
                //记录格式和文献类型放入sessionXML
                if (tmparr.length > 2) {
                    sessionXML += "<MARCFORMAT>" + tmparr[2] + "</MARCFORMAT>\n";
                }
                if (tmparr.length > 1) {
                    sessionXML += "<BOOKTYPE>" + tmparr[1] + "</BOOKTYPE>\n";
                }
                if (tmparr.length > 0) {
                    sessionXML += "<CLASSNO>" + xmlUtils.formatXML(dcheckUtil.getSUBClassno(con, tmparr[0], UserLib, tmparr[1])) + "</CLASSNO>\n";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                // Everything before <ROWSET> is dropped so the remaining XML can be merged with
                // the extra fragments.
                xmlString = xmlString.substring(xmlString.indexOf("<ROWSET>"));
                xmlString = xmlUtils.xmlMerg(xmlString, recnoXML);
                BindSession bs;

                // The BindSession remembers the values of the last binding saved in this HTTP
                // session so the next form starts with them; a new one is stored with empty
                // fields, and insBIND overwrites them on each save attempt.
                bs = (BindSession) session.getAttribute("bindsession");
                if (bs == null) {
                    bs = new BindSession();
                    bs.setLocal("");
                    bs.setCirtype("");
                    bs.setBatchno("");
                    bs.setBindcost("");
                    bs.setVendorno("");
                    bs.setBooksource("");
                    bs.setRegno("");
                    session.setAttribute("bindsession", bs);
                }
                //获取自动生成条码
                String barAreano_sql = "select barcodeareano from p_ser_para where loginid='" + us.getLoginID() + "'";
                // When the operator has a barcode area in p_ser_para that is neither empty nor
                // "-1", getCurBarcode takes the next barcode from p_barcode and stores it back, so
                // the stored current barcode advances each time this form is built.
                String barAreano = DbUtil.sqlSELECT(con, barAreano_sql);
                String autorBarcode = "";
                req.getParameter("action");
                if (barAreano != null && !barAreano.equals("") && !barAreano.equals("-1")) {
                    autorBarcode = getCurBarcode(con, barAreano, us);
                }
                //获取索书号
                marcUtil tmpmarc = new marcUtil(con, bookrecno, "biblios");
                // The record's call number for the user's library goes into the form through
                // xmlUtils.formatXML, next to the BindSession values.
                String callno = tmpmarc.getCallnoThisLib(UserLib);
                String tmpStr = "\n<BATCHNO>" + bs.getBatchno() + "</BATCHNO>"
                        + "\n<BINDCOST>" + bs.getBindcost() + "</BINDCOST>"
                        + "\n<BINDINFO>" + bs.getBindinfo() + "</BINDINFO>"
                        + "\n<LOCAL>" + bs.getLocal() + "</LOCAL>"
                        + "\n<CIRTYPE>" + bs.getCirtype() + "</CIRTYPE>"
                        + "\n<VENDORNO>" + bs.getVendorno() + "</VENDORNO>"
                        + "\n<BOOKSOURCE>" + bs.getBooksource() + "</BOOKSOURCE>"
                        + "\n<BARCODE>" + autorBarcode + "</BARCODE>"
                        + "\n<CALLNO>" + xmlUtils.formatXML(callno) + "</CALLNO>"
                        + "\n<REGNO>" + bs.getRegno() + "</REGNO>";
                xmlString = xmlUtils.xmlMerg(xmlString, tmpStr);

                //合并session中的内容：记录格式，分类号
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
            } else if (cmdACT.equals("editBIND")) {
                // Builds the form for an existing binding: the same seven lookups plus the
                // ser_bind row, with bindtime and checktime formatted as YYYY-MM-DD.
                String bindrecno = req.getParameter("bindrecno");
                String recnoXML = "<USERLIB>" + UserLib + "</USERLIB>";
                String sql1 = "select nativecur,currency,rate from p_currency";
                String sql2 = "select vendorno,name from vendor";
                String sql3 = "select typeno,typename from p_mediatype";
                String sql4 = "select typeno,typename from p_booksource";
                String sql5 = "select typeno,typename from p_bindinfo";
                String sql6 = "select  cirtype,name,descripe from p_bctype";
                String sql7 = "select  localcode,name,cirtype from p_local";
                if (!UserLib.equals("999")) {
                    sql2 += " where libcode='999' or libcode='" + UserLib + "'";
                    sql6 += " where libcode='999' or libcode='" + UserLib + "'";
                    sql7 += " where libcode='999' or libcode='" + UserLib + "'";
                }
                //声明本窗口需要添加的内容。
                String sql8 = "select bindrecno,barcode,bookrecno,libcode,vendorno,batchno,currency,curprice,price,local,booksource,mediatype,bindinfo,bindstat,bindman,TO_CHAR(bindtime,'YYYY-MM-DD') as bindtime,checkman,TO_CHAR(checktime,'YYYY-MM-DD') as checktime,volinfo,cirtype,callno,regno from ser_bind where bindrecno=" + bindrecno;
                String sql = sql1 + " ]] " + sql2 + " ]] " + sql3 + " ]] " + sql4 + " ]] " + sql5 + " ]] " + sql6 + " ]] " + sql7 + " ]] " + sql8;
                String mod = "batchXSL";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlString.substring(xmlString.indexOf("<ROWSET>"));
                xmlString = xmlUtils.xmlMerg(xmlString, recnoXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
            } else if (cmdACT.equals("insBIND")) {
                // Saves a binding. Besides the privilege, the posted LIBCODE must be "999" or the
                // user's own library. The posted values are stored in the BindSession before the
                // statement runs, so they are prefilled next time even if the insert fails.
                if (!us.hasPriv("dcheck_insBIND")) {
                    xmlUtils.errorHTML(res, "您没有增加期刊装订的权限！");
                    return;
                }
                String sql = req.getParameter("sql");
                String mod = req.getParameter("mod");
                bookrecno = req.getParameter("BOOKRECNO");
                String barcode = req.getParameter("BARCODE");
                String libcode = req.getParameter("LIBCODE");
                if (!libcode.equals("999") && !libcode.equals(UserLib)) {
                    xmlUtils.errorHTML(res, "您没有操作其它分馆的权限!");
                    return;
                }
                String local = req.getParameter("LOCAL");
                String cirtype = req.getParameter("CIRTYPE");
                String batchno_ser = req.getParameter("BATCHNO");
                String bindcost = req.getParameter("bindcost");
                String bindinfo = req.getParameter("BINDINFO");
                String vendorno = req.getParameter("VENDORNOS");
                String booksource = req.getParameter("BOOKSOURCE");
                String regno = req.getParameter("REGNO");
                if (bindcost == null) {
                    bindcost = "";
                }
                BindSession bs = (BindSession) session.getAttribute("bindsession");
                if (bs == null) {
                    bs = new BindSession();
                }
                bs.setLocal(local);
                bs.setCirtype(cirtype);
                bs.setBatchno(batchno_ser);
                bs.setBindinfo(bindinfo);
                bs.setBindcost(bindcost);
                bs.setVendorno(vendorno);
                bs.setBooksource(booksource);
                bs.setRegno(regno);
                session.setAttribute("bindsession", bs);
                // The statement text and mode come from the request and go to DbUtil.doDML, where
                // "-1" marks failure. The connection is closed here because the branch returns
                // without reaching the tail; the finally block then sees it closed and does
                // nothing.
                String upRS = DbUtil.doDML(con, sql, mod);
                if (upRS.equals("-1")) {
                    xmlUtils.errorHTML(res, "增加操作失败,请检查条码号是否重复！");
                    con.close();
                    return;
                }
                String furl = req.getParameter("moveurl");
                //记录日志
                us.setLogtab("log_ser");
                // Logged to log_ser with the record and barcode; afterwards the browser goes to
                // moveurl when given, otherwise to a success page.
                us.log(con, "40901", bookrecno, barcode, "", "");
                if (furl != null && !furl.equals("")) {
                    res.sendRedirect(furl);
                } else {
                    xmlUtils.errorHTML(res, "操作成功!");
                }
                con.close();
                return;
            } else if (cmdACT.equals("updBIND")) {
                // Same flow as insBIND for a change: privilege, library check, DML from the
                // request, then a log_ser entry that also records bindrecno; the BindSession is
                // not touched here.
                if (!us.hasPriv("dcheck_updBIND")) {
                    xmlUtils.errorHTML(res, "您没有修改期刊装订的权限！");
                    return;
                }
                String sql = req.getParameter("sql");
                String mod = req.getParameter("mod");
                bookrecno = req.getParameter("BOOKRECNO");
                String barcode = req.getParameter("BARCODE");
                String libcode = req.getParameter("LIBCODE");
                String bindrecno = req.getParameter("bindrecno");
                if (!libcode.equals("999") && !libcode.equals(UserLib)) {
                    xmlUtils.errorHTML(res, "您没有操作其它分馆的权限!");
                    return;
                }
                String upRS = DbUtil.doDML(con, sql, mod);
                if (upRS.equals("-1")) {
                    xmlUtils.errorHTML(res, "操作失败!");
                    con.close();
                    return;
                } else {
                    String furl = req.getParameter("moveurl");
                    //记录日志
                    us.setLogtab("log_ser");
                    us.log(con, "40902", bookrecno, barcode, "", bindrecno);
                    if (furl != null && !furl.equals("")) {
                        res.sendRedirect(furl);
                    } else {
                        xmlUtils.errorHTML(res, "操作成功!");
                    }
                    con.close();
                    return;
                }
            } else if (cmdACT.equals("delBIND")) {
                // Deletion follows the updBIND flow with its own privilege and log code, ending in
                // a redirect to moveurl or a success page.
                if (!us.hasPriv("dcheck_delBIND")) {
                    xmlUtils.errorHTML(res, "您没有删除期刊装订的权限！");
                    return;
                }
                String sql = req.getParameter("sql");
                String mod = req.getParameter("mod");
                bookrecno = req.getParameter("BOOKRECNO");
                String barcode = req.getParameter("BARCODE");
                String libcode = req.getParameter("LIBCODE");
                String bindrecno = req.getParameter("bindrecno");
                if (!libcode.equals("999") && !libcode.equals(UserLib)) {
                    xmlUtils.errorHTML(res, "您没有操作其它分馆的权限!");
                    return;
                }
                String upRS = DbUtil.doDML(con, sql, mod);
                if (upRS.equals("-1")) {
                    xmlUtils.errorHTML(res, "操作失败!");
                    con.close();
                    return;
                }
                //记录日志
                us.setLogtab("log_ser");
                us.log(con, "40903", bookrecno, barcode, "", bindrecno);
                String furl = req.getParameter("moveurl");
                if (furl != null && !furl.equals("")) {
                    res.sendRedirect(furl);
                } else {
                    xmlUtils.errorHTML(res, "操作成功!");
                }
                con.close();
                return;
            } else if (cmdACT.equals("editHolding")) {
                // Opens a holding for editing. The holding's orglib must equal the user's library
                // unless that is "999"; otherwise the list is shown again with an error element,
                // which replaceAll puts before every </return>.
                bookrecno = req.getParameter("bookrecno");//传递bookrecno
                String recno = req.getParameter("item");
                try {
                    String selLib = DbUtil.sqlSELECT(con, "select orglib from holding where recno='" + recno + "'");
                    if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
                        xmlString = dcheck1.listHC(con, bookrecno);
                        xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error></return>");
                    } else {
                        xmlString = doHoldingEdit(con, req, dcheck1);
                    }

                    // FLAG 1 and the current batch's sign are added both to the edit form and to
                    // the refused list.
                    xmlString = xmlString.replaceFirst("</return>", "<FLAG>1</FLAG></return>");
                    String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                            + batchno + "'");
                    xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                } catch (SQLException sqe) {
                    System.out.print(sqe.toString());
                }
            } else if (cmdACT.equals("addHolding")) {
                // The add, delete and update holding branches each finish with FLAG 1, the batch
                // sign and the order history of the posted record, in that order.
                if (!us.hasPriv("dcheck_addHolding")) {
                    xmlUtils.errorHTML(res, "您没有增加馆藏的权限！");
                    return;
                }
                xmlString = doHoldingAdd(con, req, us, dcheck1);
                xmlString = xmlString.replaceFirst("</return>", "<FLAG>1</FLAG></return>");
                String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                        + batchno + "'");
                xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, req.getParameter("bookrecno") + "") + "</HISTORY></return>");
            } else if (cmdACT.equals("deleteHolding")) {
                // Deleting a holding checks the privilege and then the same orglib rule as
                // editHolding before doHoldingDelete runs.
                if (!us.hasPriv("dcheck_deleteHolding")) {
                    xmlUtils.errorHTML(res, "您没有删除馆藏的权限！");
                    return;
                }
                bookrecno = req.getParameter("bookrecno");//传递bookrecno
                String recno = req.getParameter("item");
                try {
                    String selLib = DbUtil.sqlSELECT(con, "select orglib from holding where recno='" + recno + "'");
                    if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
                        xmlString = dcheck1.listHC(con, bookrecno);
                        xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error></return>");
                    } else {
                        xmlString = doHoldingDelete(con, req, us, dcheck1);
                    }
                    xmlString = xmlString.replaceFirst("</return>", "<FLAG>1</FLAG></return>");
                    String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                            + batchno + "'");
                    xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                    xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, req.getParameter("bookrecno") + "") + "</HISTORY></return>");
                } catch (SQLException sqe) {
                    System.out.print(sqe.toString());
                }
            } else if (cmdACT.equals("updateHolding")) {
                // For the editHolding3.xsl page the update result is not shown: any MESSAGE
                // element is cut out whole, 10 being the length of "</MESSAGE>", the holding is
                // reloaded for editing and returned with FLAG 2, that message and the sign.
                if (!us.hasPriv("dcheck_updateHolding")) {
                    xmlUtils.errorHTML(res, "您没有修改馆藏的权限！");
                    return;
                }
                xmlString = doHoldingUpdate(con, req, us, dcheck1);
                xmlString = xmlString.replaceFirst("</return>", "<FLAG>1</FLAG></return>");
                String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                        + batchno + "'");
                xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, req.getParameter("bookrecno") + "") + "</HISTORY></return>");
                if (xsl.equals("editHolding3.xsl")) {
                    String message = "";
                    if (xmlString.indexOf("<MESSAGE>") != -1) {
                        message = xmlString.substring(xmlString.indexOf("<MESSAGE>"), xmlString.indexOf("</MESSAGE>") + 10);
                    }
                    xmlString = doHoldingEdit(con, req, dcheck1);
                    xmlString = xmlString.replaceFirst("</return>", "<FLAG>2</FLAG>" + message + "</return>");
                    xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                }
            } else if (cmdACT.equals("addCheck")) {
                if (!us.hasPriv("dcheck_addCheck")) {
                    xmlUtils.errorHTML(res, "您没有增加验收的权限！");
                    return;
                }
                // doCheckAdd writes the check record and passes the holding template on; the
                // answer then gets the batch sign and the order history.
                xmlString = doCheckAdd(con, req, us, dcheck1);
                String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                        + batchno + "'");
                xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, req.getParameter("bookrecno") + "") + "</HISTORY></return>");
            } else if (cmdACT.equals("deleteCheck")) {
                // recno comes from item, or from RECNO when item is missing or empty;
                // doCheckDelete reads it the same way.
                if (!us.hasPriv("dcheck_deleteCheck")) {
                    xmlUtils.errorHTML(res, "您没有删除验收的权限！");
                    return;
                }
                bookrecno = req.getParameter("bookrecno");//传递bookrecno
                String recno = req.getParameter("item");
                if (recno == null || "".equals(recno)) {
                    recno = req.getParameter("RECNO");
                }
                try {
                    // A check record that holdings point to through holding.checkrecno is refused.
                    // The count is compared only when it is a real number, so empty or "-1" counts
                    // as none, while "2" sends the error page and returns.
                    String r = DbUtil.sqlSELECT(con, " select count(*) from holding "
                            + " where checkrecno='" + recno + "'");
                    //如果存在该验收记录的馆藏则直接不能删除
                    if (r != null && !"".equals(r) && !"-1".equals(r) && Integer.parseInt(r) > 0) {
                        xmlUtils.errorHTML(res, "该验收记录有馆藏，不能直接删除验收，删除失败！");
                        return;
                    }
                    // The check's own libcode decides the library rule here, as orglib does for
                    // holdings.
                    String selLib = DbUtil.sqlSELECT(con, "select libcode from book_check where recno='" + recno + "'");
                    if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
                        xmlString = dcheck1.listHC(con, bookrecno);
                        xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error></return>");
                    } else {
                        xmlString = doCheckDelete(con, req, us, dcheck1);
                    }
                    String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                            + batchno + "'");
                    xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                    xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, req.getParameter("bookrecno") + "") + "</HISTORY></return>");
                } catch (SQLException sqe) {
                    System.out.print(sqe.toString());
                }
            } else if (cmdACT.equals("editCheck")) {
                // Opens a check record for editing under the same library rule, then adds
                // copies_update_by_fact and the two holding flags before every </return>.
                bookrecno = req.getParameter("bookrecno");//传递bookrecno
                String recno = req.getParameter("item");
                try {
                    String selLib = DbUtil.sqlSELECT(con, "select libcode from book_check where recno='" + recno + "'");
                    if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
                        xmlString = dcheck1.listHC(con, bookrecno);
                        xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error></return>");
                    } else {
                        xmlString = doCheckEdit(con, req, dcheck1);
                    }
                    //判断馆藏附注是否允许修改
                    String workStr = DbUtil.sqlSELECT(con, "select isholdingmemoinfo,isholdingcallno from work_para where USERID='" + us.getLoginID() + "'");
                    String isholdingmemoinfo = "0";
                    String isholdingcallno = "0";
                    if (workStr != null && !workStr.equals("-1")) {
                        String array[] = workStr.split("]]");
                        if (array.length > 1) {
                            isholdingmemoinfo = array[0];
                            isholdingcallno = array[1];
                        } else {
                            isholdingmemoinfo = array[0];
                        }
                    }
                    String copiesUpdateByfact = DbUtil.sqlSELECT(con, "select copies_update_by_fact from work_para where userid='" + us.getLoginID() + "'");
                    xmlString = xmlString.replaceAll("</return>", "<COPIESUPDATEBYFACT>" + copiesUpdateByfact + "</COPIESUPDATEBYFACT><ISHOLDINGMEMOINFO>" + isholdingmemoinfo + "</ISHOLDINGMEMOINFO><ISHOLDINGCALLNO>" + isholdingcallno + "</ISHOLDINGCALLNO></return>");
                } catch (SQLException sqe) {
                    System.out.print(sqe.toString());
                }
            } else if (cmdACT.equals("updateCheck")) {
                if (!us.hasPriv("dcheck_updateCheck")) {
                    xmlUtils.errorHTML(res, "您没有修改验收的权限！");
                    return;
                }
                // isChangeOrglocal is "0" when missing or blank, otherwise the trimmed value; it
                // is given to the worker before doCheckUpdate runs.
                String isChangeOrglocal = req.getParameter("isChangeOrglocal");
                if (isChangeOrglocal == null) {
                    isChangeOrglocal = "";
                }
                isChangeOrglocal = isChangeOrglocal.trim();
                if (isChangeOrglocal.length() == 0) {
                    isChangeOrglocal = "0";
                }
                dcheck1.setIsChangeOrglocal(isChangeOrglocal);
                xmlString = doCheckUpdate(con, req, us, dcheck1);
                String sign = DbUtil.sqlSELECT(con, "select sign from p_batch where batchno ='"
                        + batchno + "'");
                xmlString = xmlString.replaceFirst("</return>", "<SIGN>" + sign + "</SIGN>" + "</return>");
                xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, req.getParameter("bookrecno") + "") + "</HISTORY></return>");
            } else if (cmdACT.equals("listCallNo")) {//显示索书号添加页面
                //开始分页的参数
                int preNum = 500;//默认分页宽度
                // Lists call numbers already used for a class and/or author number or, in the
                // missing-number mode, the sequence numbers not yet used. The page size defaults
                // to 500 rows and the page index is kept 0-based internally.
                int showpagebib = 0;//默认显示第几页

                //获取当前显示第几页
                if (req.getParameter("showpagebib") != null) {
                    // showpagebib arrives 1-based: "3" becomes index 2 here and is sent back as
                    // CURPAGEBIB 3. A non-numeric value throws and ends in the outer catch.
                    showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
                }
                //判断排序方式
                String orderType = req.getParameter("orderType");
                // orderType is appended as given after "order by h.callno"; a missing or empty
                // value means ascending.
                if (orderType == null || orderType.equals("")) {
                    orderType = "ASC";
                }
                //获取记录类型(marcformat,并且booktype在记录类型后边用-隔开)
                String marctypestr = req.getParameter("marctypestr");
                // marctypestr is "format-type", so "fmt-2" gives marcformat "fmt" and booktype
                // "2". Without both parts the record's own format and type are read from biblios,
                // and failing that the CalSession defaults are used.
                if (marctypestr == null) {
                    marctypestr = "";
                }
                bookrecno = req.getParameter("bookrecno");
                if (bookrecno == null) {
                    bookrecno = "";
                }
                String booktype = "";
                String marcformat = "";
                if (marctypestr.indexOf("-") != -1) {
                    String[] tmpArray = marctypestr.split("-");
                    if (tmpArray.length > 1) {
                        marcformat = tmpArray[0];
                        booktype = tmpArray[1];
                    }
                }
                if (marcformat.equals("") || booktype.equals("")) {
                    if (!bookrecno.equals("")) {
                        try {
                            String mSql = "select marcformat,booktype from biblios where bookrecno=" + bookrecno;
                            String ret = DbUtil.sqlSELECT(con, mSql);
                            if (!ret.equals("-1") && !ret.equals("") && ret.indexOf("]]") != -1) {
                                marcformat = ret.split("]]")[0];
                                booktype = ret.split("]]")[1];
                            }
                        } catch (Exception e) {
                            System.out.println("分类检查获取marctype异常:" + e.getMessage());
                        }
                    }
                }
                if (marcformat.equals("") || booktype.equals("")) {
                    booktype = cs.getBookType();
                    marcformat = cs.getMarcType();
                }
                String classno = req.getParameter("classno");
                String authorno = req.getParameter("authorno");
                String flag = req.getParameter("flag");
                //获取限制最大值参数
                String limitMax = req.getParameter("limitMax");
                //显示未被使用的索书号
                String showLostCallno = req.getParameter("showLostCallno");
                // Missing text parameters become empty, and limitMax and showLostCallno default to
                // "0"; classno and authorno are trimmed.
                if (classno == null) {
                    classno = "";
                }
                if (authorno == null) {
                    authorno = "";
                }
                authorno = authorno.trim();
                if (limitMax == null) {
                    limitMax = "";
                }
                if (showLostCallno == null) {
                    showLostCallno = "";
                }
                classno = classno.trim();
                if (limitMax.length() == 0) {
                    limitMax = "0";
                }
                if (showLostCallno.length() == 0) {
                    showLostCallno = "0";
                }
                int maxKindNumber = 0;
                // The search values are echoed into this request's session XML so the page can
                // refill its fields; classno has "<" and ">" escaped.
                sessionXML += "<CLASSNO>" + classno.replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</CLASSNO>";
                sessionXML += "<AUTHORNO>" + authorno + "</AUTHORNO>";
                sessionXML += "<BOOKRECNO>" + bookrecno + "</BOOKRECNO>";
                sessionXML += "<MARCTYPE>" + marcformat + "</MARCTYPE>";
                sessionXML += "<BOOKTYPE>" + booktype + "</BOOKTYPE>";
                //获取所有书目类型
                String marcTypeStrs = DbUtil.xmlQuery(con, "select marcname,booktype,descripe from p_marc");
                if (marcTypeStrs.length() > 23) {
                    marcTypeStrs = marcTypeStrs.substring(23);
                }
                sessionXML += "<ALLMARCTYPES>" + marcTypeStrs + "</ALLMARCTYPES>";
                sessionXML += "<ORDERTYPE>" + orderType + "</ORDERTYPE>";
                // flag "0" only returns the empty search form and flag "1" runs the search; any
                // other value leaves xmlString empty, so the page gets only the paging and session
                // elements.
                if (flag.equals("0")) {
                    xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
                } else if (flag.equals("1")) {
                    String sql = "";
                    // Search shapes, all limited to the user's library, format and type and joined
                    // to biblios: class prefix plus "/author" anywhere, author only, or class
                    // prefix only. With neither given the prefix is empty and LIKE '%' matches
                    // every call number of the library.
                    if (!classno.equals("") && !authorno.equals("")) {
                        sql = "select distinct h.bookrecno,h.callno,b.isbn,b.issn,b.title,b.author,b.address,b.pubdate,b.price "
                                + "from holding h,biblios b where upper(h.callno) like '"
                                + classno + "%' and upper(h.callno) like '%/" + authorno
                                + "%'  and h.orglib='" + us.getLibcode() + "'" + " and b.booktype="
                                + booktype + " and marcformat='" + marcformat
                                + "' and h.bookrecno = b.bookrecno order by h.callno";
                    } else if (!authorno.equals("")) {
                        sql = "select distinct h.bookrecno,h.callno,b.isbn,b.issn,b.title,b.author,b.address,b.pubdate,b.price "
                                + "from holding h,biblios b where upper(h.callno) like '%/"
                                + authorno + "%'  and h.orglib='" + us.getLibcode() + "'"
                                + " and b.booktype=" + booktype + " and marcformat='"
                                + marcformat + "' and h.bookrecno = b.bookrecno order by h.callno";
                    } else if (!classno.equals("")) {
                        sql = "select distinct h.bookrecno,h.callno,b.isbn,b.issn,b.title,b.author,b.address,b.pubdate,b.price "
                                + "from holding h,biblios b where upper(h.callno) like '"
                                + classno + "%'  and h.orglib='" + us.getLibcode() + "'" + " and b.booktype="
                                + booktype + " and marcformat='" + marcformat
                                + "' and h.bookrecno = b.bookrecno order by h.callno";

                    } else {
                        sql = "select distinct h.bookrecno,h.callno,b.isbn,b.issn,b.title,b.author,b.address,b.pubdate,b.price "
                                + "from holding h,biblios b where upper(h.callno) like '"
                                + classno + "%'  and h.orglib='" + us.getLibcode() + "'" + " and b.booktype="
                                + booktype + " and marcformat='" + marcformat
                                + "' and h.bookrecno = b.bookrecno order by h.callno";
                    }
                    // The direction follows the ORDER BY column, giving for example "... order by
                    // h.callno DESC".
                    sql += " " + orderType;
                    // The highest sequence number is looked up only when limitMax is "1" and
                    // classno ends with "/", such as "TP312/", whose kindno row is that of
                    // "TP312". A non-numeric result leaves maxKindNumber at 0, which keeps the
                    // missing-number mode off.
                    if (limitMax.equals("1") && classno.length() > 1 && classno.endsWith("/")) {
                        //显示缺失
                        String classnoStr = classno.substring(0, classno.length() - 1);
                        //获取库中最大值
                        String libcode = us.getLibcode();
                        String maxKindNumSql = "select kindnum from kindno where classno = '" + classnoStr + "' and  libcode ='"
                                + libcode + "' and booktype =" + booktype + " and marcformat = '" + marcformat + "'";
                        String maxKindNum = DbUtil.sqlSELECT(con, maxKindNumSql);
                        maxKindNum = maxKindNum.trim();
                        try {
                            maxKindNumber = Integer.parseInt(maxKindNum);
                        } catch (Exception e) {
                            //不作处理
                        }
                    }

                    //如果需要显示缺失，则计算缺失索书号
                    if (showLostCallno.equals("1") && maxKindNumber > 0) {
                        // Slot i starts as sequence number i+1 for 1 to maxKindNumber-1, and used
                        // numbers are overwritten with -1 below; for kindnum 5 the slots start as
                        // [1,2,3,4].
                        int[] lostCallnoArray = new int[maxKindNumber - 1];
                        for (int i = 0; i < maxKindNumber - 1; i++) {
                            lostCallnoArray[i] = (i + 1);
                        }
                        //计算缺失索书号
                        String callnoLimit = "upper(h.callno) >='" + classno + "0' and upper(h.callno) <='" + classno
                                + "9999999'";
                        // The range compares strings from classno+"0" to classno+"9999999", so
                        // call numbers such as classno+"15:2" fall inside it.
                        sql = "select distinct h.bookrecno,h.callno,b.isbn,b.issn,b.title,b.author,b.address,b.pubdate,b.price "
                                + "from holding h,biblios b where " + callnoLimit + " and h.orglib='" + us.getLibcode() + "'" + " and b.booktype="
                                + booktype + " and marcformat='" + marcformat
                                + "' and h.bookrecno = b.bookrecno order by h.callno";
                        PreparedStatement statement = null;
                        ResultSet rs = null;
                        StringBuffer holdingXmlBuff = new StringBuffer();
                        StringBuffer lostCallnoXmlBuff = new StringBuffer();
                        holdingXmlBuff.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
                        holdingXmlBuff.append("<ROWSET>\n");
                        try {
                            // Rows are read one by one through a PreparedStatement and each call
                            // number is parsed as it arrives; if the whole query fails, the empty
                            // catch leaves every slot unmarked, so all numbers are reported
                            // missing.
                            statement = con.prepareStatement(sql);
                            rs = statement.executeQuery();
                            int count = 0;
                            while (rs.next()) {
                                //获取索书号
                                String callnoStr = rs.getString("callno");
                                // The number after the class prefix is cut at the first of "/",
                                // ":", full-width "：", "=", "(" or ".", tested in that order. For
                                // classno "TP312/" and callno "TP312/15:2", "15:2" becomes "15"
                                // and slot 14 is marked as used.
                                if (callnoStr.startsWith(classno)) {
                                    String numStr = callnoStr.substring(classno.length());
                                    //截取尾部, 必须有才进行处理，避免数字越界异常
                                    try {
                                        if (numStr.indexOf("/") != -1) {
                                            numStr = numStr.substring(0, numStr.indexOf("/"));
                                        } else if (numStr.indexOf(":") != -1) {
                                            numStr = numStr.substring(0, numStr.indexOf(":"));
                                        } else if (numStr.indexOf("：") != -1) {
                                            numStr = numStr.substring(0, numStr.indexOf("："));
                                        } else if (numStr.indexOf("=") != -1) {
                                            numStr = numStr.substring(0, numStr.indexOf("="));
                                        } else if (numStr.indexOf("(") != -1) {
                                            numStr = numStr.substring(0, numStr.indexOf("("));
                                        } else if (numStr.indexOf(".") != -1) {
                                            numStr = numStr.substring(0, numStr.indexOf("."));
                                        }
                                        // The digit scan also covers call numbers with none of
                                        // those separators: "15a" becomes "15".
                                        for (int j = 0; j < numStr.length(); j++) {
                                            if (!Character.isDigit(numStr.charAt(j))) {
                                                //不是数字，在此截断
                                                numStr = numStr.substring(0, j);
                                                break;
                                            }
                                        }

                                        //将当前数字表示的索书号，在对应的缺失索书号数组中置位
                                        int num = Integer.parseInt(numStr);
                                        // A number below 1 is ignored, and a row with no digits
                                        // after the class prefix fails parseInt and is skipped by
                                        // the empty catch.
                                        if (num <= maxKindNumber && num >= 1) {
                                            lostCallnoArray[num - 1] = -1;
                                            count++;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // Each close sits in its own try, so a failure or null in one still
                            // lets the other run.
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                            try {
                                statement.close();
                            } catch (Exception e) {
                            }
                        }
                        // Every slot not marked -1 becomes a ROW whose CALLNO is the class prefix
                        // plus the number, for example "TP312/3".
                        lostCallnoXmlBuff.append("<LOSTCALLNOS>\n");
                        for (int i = 0; i < lostCallnoArray.length; i++) {
                            if (lostCallnoArray[i] != -1) {
                                lostCallnoXmlBuff.append("<ROW>\n");
                                lostCallnoXmlBuff.append("<CALLNO>" + classno.replaceAll("<", "&lt;")
                                        .replaceAll(">", "&gt;") + lostCallnoArray[i] + "</CALLNO>");
                                lostCallnoXmlBuff.append("</ROW>\n");
                            }
                        }
                        lostCallnoXmlBuff.append("</LOSTCALLNOS>\n");
                        holdingXmlBuff.append(lostCallnoXmlBuff);
                        holdingXmlBuff.append("</ROWSET>\n");
                        xmlString = holdingXmlBuff.toString();
                        // Every apostrophe in the finished XML is turned into a space before the
                        // merge.
                        xmlString = xmlString.replace('\'', ' ');
                        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                        xmlString = xmlUtils.xmlMerg(xmlString, "<SHOWLOSTCALLNO>" + showLostCallno + "</SHOWLOSTCALLNO>"
                                + "<LIMITMAX>" + limitMax + "</LIMITMAX><MAXKINDNUM>"
                                + maxKindNumber + "</MAXKINDNUM>");
                        // This mode renders and returns here, so the common tail and its CHECKMODE
                        // element are never reached.
                        xmlUtils.showXSLPage(res, xmlString, xsl);
                        con.close();
                        return;
                    }

                    //获取分页宽度
                    String prePageNumStr = req.getParameter("prePageNum");
                    //判断分页参数是否合法
                    try {
                        // Page size comes from prePageNum; a value that does not parse, or is 0 or
                        // less, falls back to 500.
                        if (prePageNumStr != null) {
                            preNum = new Integer(prePageNumStr).intValue();
                        }
                        if (preNum <= 0) {
                            preNum = 500;
                        }
                    } catch (Exception e) {
                        //出现错误就是用默认分页宽度
                        preNum = 500;
                    }
                    //如果跳转到第x页，则显示第x页，否则默认显示第一页
                    int goPage = 0;
                    // goPage is 1-based like showpagebib; missing, unparsable or non-positive
                    // values give index 0.
                    try {
                        goPage = new Integer(req.getParameter("goPage")).intValue() - 1;
                        if (goPage <= 0) {
                            goPage = 0;
                        }
                    } catch (Exception e) {
                        goPage = 0;
                    }
                    //获取当前显示在第几页
                    if (showpagebib < 0) {
                        showpagebib = goPage;
                    }
                    // DbUtil.xmlAdmin gets the query, a count(*) over it, the page size and the
                    // page index; "-1" or "-2" is taken as a database error and reported through a
                    // MESSAGE element.
                    xmlString = DbUtil.xmlAdmin(con, sql, "select count(*) from ("
                            + sql + ")", xsl, preNum, showpagebib);
                    if (xmlString.equals("-1") || xmlString.equals("-2")) {//发生数据库错误
                        sessionXML += "\n<MESSAGE>查询数据库出错</MESSAGE>";
                    }
                    // Anything before <ROWSET> in the paged answer is dropped so it can be nested
                    // inside the outer ROWSET built next.
                    if (xmlString.indexOf("<ROWSET>") != -1) {
                        xmlString = xmlString.substring(xmlString.indexOf("<ROWSET>"));
                    }
                }
                //添加分页信息
                xmlString = "<ROWSET>" + xmlString + "\n<PREPAGENUM>" + preNum + "</PREPAGENUM>"
                        + "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>" + "\n</ROWSET>";
                //合并session中的内容：记录格式，分类号
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                //合并是否显示缺失索书号,是否限制最大值
                xmlString = xmlUtils.xmlMerg(xmlString, "<SHOWLOSTCALLNO>" + showLostCallno + "</SHOWLOSTCALLNO>"
                        + "<LIMITMAX>" + limitMax + "</LIMITMAX><MAXKINDNUM>" + maxKindNumber + "</MAXKINDNUM>");
                // The page XML has been wrapped with PREPAGENUM and the 1-based CURPAGEBIB, merged
                // with the session XML and the mode flags; it is rendered with xsl and the branch
                // returns without the common tail.
                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
            } else if (cmdACT.equals("saveDistHold")) {
                String config = req.getParameter("config");
                // saveDistHold merges the posted config into the stored default distribution, and
                // its status text becomes the answer.
                xmlString = "<return><PREDISTHOLD>" + saveDistHold(con, config, us.getLoginID()) + "</PREDISTHOLD></return>";
            } else if (cmdACT.equals("QuitDistHold")) {
                // An empty stored value or the text "null" means there is nothing to clear.
                // Otherwise the column is set to ''; on a "-1" result xmlString stays empty and
                // the page gets no message.
                try {
                    String preHold = "";
                    String req_s = "select PREDISTHOLD from p_operator where loginid='" + us.getLoginID() + "'";
                    preHold = DbUtil.sqlSELECT(con, req_s);
                    preHold = preHold.trim();
                    if (preHold.equals("") || preHold.equals("null")) {
                        xmlString = "<return><PREDISTHOLD>没有默认设置</PREDISTHOLD></return>";
                    } else {
                        req_s = "update p_operator set PREDISTHOLD='' where loginid='" + us.getLoginID() + "'";
                        String reqs = DbUtil.sqlDML(con, req_s);
                        if (!reqs.equals("-1")) {
                            xmlString = "<return><PREDISTHOLD>成功清除默认设置</PREDISTHOLD></return>";
                        }
                    }
                } catch (SQLException sqle) {
                    System.out.println("The method QuitDistHold for class dcheck throws SQLException:" + sqle);
                }
            } else if (cmdACT.equals("saveAttachmentDistHold")) {
                // The attachment variants work on p_operator.attachment_disthold, the default the
                // list branch uses for serial single volumes.
                String config = req.getParameter("config");
                xmlString = "<return><PREDISTHOLD>" + saveAttachmentDistHold(con, config, us.getLoginID()) + "</PREDISTHOLD></return>";
            } else if (cmdACT.equals("QuitAttachmentDistHold")) {
                try {
                    String sql = "select attachment_disthold from p_operator where loginid='" + us.getLoginID() + "'";
                    String preHold = DbUtil.sqlSELECT(con, sql);
                    preHold = preHold.trim();
                    if (preHold.equals("") || preHold.equals("null")) {
                        xmlString = "<return><PREDISTHOLD>没有默认设置</PREDISTHOLD></return>";
                    } else {
                        sql = "update p_operator set attachment_disthold='' where loginid='" + us.getLoginID() + "'";
                        String reqs = DbUtil.sqlDML(con, sql);
                        if (!reqs.equals("-1")) {
                            xmlString = "<return><PREDISTHOLD>成功清除默认设置</PREDISTHOLD></return>";
                        }
                    }
                } catch (SQLException sqle) {
                    System.out.println("The method QuitAttachmentDistHold for class dcheck throws SQLException:" + sqle);
                }
            } else if (cmdACT.equals("setOrder")) {
                // The sort order lives in the UserSession for the rest of the HTTP session;
                // missing or empty becomes "indate", which makes the list branch use the plain
                // listHC.
                String order = "";
                order = req.getParameter("orderby");
                if (order == null || "".equals(order)) {
                    order = "indate";
                }
                us.setOrder_by(order);
                xmlString = "<return><message>成功</message></return>";
            } else if (cmdACT.equals("setOrderByType")) {
                // The sort direction is stored in the UserSession as given, with a missing
                // parameter stored as empty.
                String order = "";
                order = req.getParameter("orderbytype");
                if (order == null || order == "") {
                    order = "";
                }
                us.setOrder_by_type(order);
                xmlString = "<return><message>成功</message></return>";
            }
            // Common tail: CHECKMODE and the session XML go before the first </return>; an answer
            // without </return> passes through unchanged.
            xmlString = xmlString.replaceFirst("</return>", "<CHECKMODE>" + checkmode + "</CHECKMODE>" + "</return>");
            xmlString = xmlString.replaceFirst("</return>", sessionXML + "</return>");
            // A non-empty xsl makes the answer an XSL-rendered page; otherwise the raw XML is
            // returned.
            if (xsl != null && xsl.length() > 0) {
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else {
                xmlUtils.showXMLPage(res, xmlString);
            }
            con.close();
        } catch (Exception e) {

            // Any exception, including a NumberFormatException from sqlNum, ends as a
            // ServletException built only from the exception's text.
            throw new ServletException(e.toString());
        } finally {
            // Branches that return early close the connection themselves, so it is closed here
            // only if still open; a failure while closing is printed, not thrown.
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * GET and POST are handled by the same method.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }

    /**
     * 增加一条馆藏记录
     */
    private String doHoldingAdd(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck1) {
        // Adds holdings for a record in the user's library with state 2 and the database time as
        // dates; blank prices and volnum become 0. Without morebarcode one INSERT is built from
        // the form and logged afterwards as 10401; with morebarcode one holding INSERT plus one
        // log_acq INSERT is built per item, all joined with "]]" and passed to
        // dcheckUtil.addHolding as one text.
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String vendorno = req.getParameter("VENDORNO");
        String budgetno = req.getParameter("BUDGETNO");
        String memoinfo = req.getParameter("MEMOINFO");
        String morebarcode = req.getParameter("morebarcode");
        String barcode = req.getParameter("BARCODE");
        String callno = req.getParameter("CALLNO");
        String orglocal = req.getParameter("ORGLOCAL");
        String cirtype = req.getParameter("CIRTYPE");
        String singleprice = req.getParameter("SINGLEPRICE");
        String totalprice = req.getParameter("TOTALPRICE");
        String booksource = req.getParameter("BOOKSOURCE");
        String mediatype = req.getParameter("MEDIATYPE");
        String bindinfo = req.getParameter("BINDINFO");
        String regno = req.getParameter("REGNO");
        String volnum = req.getParameter("VOLNUM");
        String volinfo = req.getParameter("VOLINFO");
        req.getParameter("MARCFORMAT");
        req.getParameter("BOOKTYPE");
        if (singleprice == null || singleprice.length() == 0) {
            singleprice = "0";
        }
        if (totalprice == null || totalprice.length() == 0) {
            totalprice = "0";
        }
        if (volnum == null || volnum.length() == 0) {
            volnum = "0";
        }
        int state = 2;
        String UserLib = us.getLibcode();
        String recno = "";
        try {
            // A non-empty call number goes through kindnoUtil.getCallno for the user's library and
            // record; on an SQLException the posted value is kept.
            if (callno != null && !callno.equals("")) {
                callno = kindnoUtil.getCallno(con, UserLib, bookrecno, callno);
            }
        } catch (SQLException sqe) {
            System.out.println("取序列号出错:" + recno);
        }
        // Single-barcode form: orglib and curlib are both the user's library, and orglocal and
        // curlocal both the posted location.
        String sql = "INSERT INTO holding(recno,bookrecno,state,barcode,callno,"
                + "orglib,orglocal,curlib,curlocal,regdate,"
                + "indate,singleprice,totalprice,cirtype,booksource,mediatype,"
                + "bindinfo,regno,volnum,volinfo,vendorno,budgetno,memoinfo"
                + ")values(holding_sq.nextval," + bookrecno + "," + state + ",'" + barcode + "','"
                + callno + "','" + UserLib + "','" + orglocal + "','" + UserLib
                + "','" + orglocal + "'," + "sysdate,sysdate," + singleprice
                + "," + totalprice + ",'" + cirtype + "','" + booksource
                + "','" + mediatype + "','" + bindinfo + "','" + regno
                + "'," + volnum + ",'" + volinfo+"','"+vendorno+"','"
                + budgetno +"','"+memoinfo+ "')";
        //如果拆分条码，则做处理
        if (morebarcode != null && !morebarcode.equals("")) {
            String sqlone = "INSERT INTO holding(recno,bookrecno,state,barcode,callno,"
                    + "orglib,orglocal,curlib,curlocal,regdate,"
                    + "indate,singleprice,totalprice,cirtype,booksource,mediatype,"
                    + "bindinfo,regno,volnum,volinfo,vendorno,budgetno,memoinfo"
                    + ")values(holding_sq.nextval," + bookrecno + "," + state + ",'" + "{{barcode}}" + "','"
                    + callno + "','" + UserLib + "','" + "{{orglocal}}" + "','" + UserLib
                    + "','" + "{{orglocal}}" + "'," + "sysdate,sysdate," + singleprice
                    + "," + totalprice + ",'" + "{{cirtype}}" + "','" + booksource
                    + "','" + mediatype + "','" + bindinfo + "','" + regno
                    + "'," + volnum + ",'" + volinfo+"','"+vendorno+"','"
                    + budgetno +"','"+memoinfo+ "')";

            // morebarcode lists items "barcode:location:circtype" separated by ";". For
            // "B1:L1:C1;B2:L2:C1" the text holds four statements, an INSERT and a log INSERT for
            // B1 and then the same for B2; all other columns are equal for every item.
            String[] items = morebarcode.split(";");
            int count = 0;
            sql = "";
            for (int i = 0; i < items.length; i++) {
                // The template is rebuilt on every pass because the replacements below consume
                // {{barcode}}, {{orglocal}} and {{cirtype}}. An item with fewer than three parts
                // throws ArrayIndexOutOfBoundsException before it is appended, which the catch
                // prints, so that item is left out.
                try {
                    //每次循环初始语句
                    sqlone = "INSERT INTO holding(recno,bookrecno,state,barcode,callno,"
                            + "orglib,orglocal,curlib,curlocal,regdate,"
                            + "indate,singleprice,totalprice,cirtype,booksource,mediatype,"
                            + "bindinfo,regno,volnum,volinfo,vendorno,budgetno,memoinfo"
                            + ")values(holding_sq.nextval," + bookrecno + "," + state + ",'" + "{{barcode}}" + "','"
                            + callno + "','" + UserLib + "','" + "{{orglocal}}" + "','" + UserLib
                            + "','" + "{{orglocal}}" + "'," + "sysdate,sysdate," + singleprice
                            + "," + totalprice + ",'" + "{{cirtype}}" + "','" + booksource
                            + "','" + mediatype + "','" + bindinfo + "','" + regno
                            + "'," + volnum + ",'" + volinfo+"','"+vendorno+"','"
                            + budgetno +"','"+memoinfo+ "')";
                    //条码、馆藏地址、流通类型以":"分割
                    String[] arr_tmp = items[i].split(":");
                    //条码
                    sqlone = dcheckUtil.replaceAll(sqlone, "{{barcode}}", arr_tmp[0]);
                    //地址
                    sqlone = dcheckUtil.replaceAll(sqlone, "{{orglocal}}", arr_tmp[1]);
                    //流通类型
                    sqlone = dcheckUtil.replaceAll(sqlone, "{{cirtype}}", arr_tmp[2]);
                    //批量执行
                    sql += sqlone + "]]";
                    //记录操作日志
                    String logSQL = "insert into log_acq (logtype,libcode,userid,ipaddr,"
                            + "data1,data2,data3,data4,regtime) values ('"
                            + "10401','" + us.getLibcode() + "',"
                            + "'" + us.getLoginID() + "',"
                            + "'" + us.getIP() + "',"
                            + bookrecno + "," + "'"
                            + arr_tmp[0] + "'," + "'','',SYSDATE)";

                    sql += logSQL + "]]";
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        // addHolding gets the record number and the statement text, and its result is this
        // method's answer.
        ret = dcheck1.addHolding(con, bookrecno, sql);
        //拆分条码时日志已随批量语句写入
        if (morebarcode == null || morebarcode.equals("")) {
            // Only the single-barcode path logs here, since the split path already carries its log
            // rows in the statement text; a logging SQLException is printed and does not change
            // the result.
            try {
                us.log(con, "10401", bookrecno, barcode, "", "");
            } catch (SQLException sqe) {
                System.out.println(sqe.toString());
            }
        }

        return ret;
    }

    //修改一条馆藏记录
    private String doHoldingUpdate(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck1) {
        // Rewrites one holding row chosen by ROWID with the posted values, blank prices and volnum
        // becoming 0. curlocal is set to the new orglocal and curlib back to orglib. The change is
        // logged as 10402 with the posted RECNO, and a logging error is ignored.
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String rowid = req.getParameter("ROWID");
        String vendorno = req.getParameter("VENDORNO");
        String budgetno = req.getParameter("BUDGETNO");
        String memoinfo = req.getParameter("MEMOINFO");
        String barcode = req.getParameter("BARCODE");
        String callno = req.getParameter("CALLNO");
        String orglocal = req.getParameter("ORGLOCAL");
        String cirtype = req.getParameter("CIRTYPE");
        String singleprice = req.getParameter("SINGLEPRICE");
        String totalprice = req.getParameter("TOTALPRICE");
        String booksource = req.getParameter("BOOKSOURCE");
        String mediatype = req.getParameter("MEDIATYPE");
        String bindinfo = req.getParameter("BINDINFO");
        String regno = req.getParameter("REGNO");
        String volnum = req.getParameter("VOLNUM");
        String volinfo = req.getParameter("VOLINFO");
        req.getParameter("MARCFORMAT");
        req.getParameter("BOOKTYPE");
        if (singleprice == null || singleprice.length() == 0) {
            singleprice = "0";
        }
        if (totalprice == null || totalprice.length() == 0) {
            totalprice = "0";
        }
        if (volnum == null || volnum.length() == 0) {
            volnum = "0";
        }
        String sql = "UPDATE holding SET "
                + "bookrecno = " + bookrecno + "," + "barcode = '" + barcode + "',"
                + "callno = '" + callno + "',"
                + "orglocal = '" + orglocal + "'," + "curlocal = '" + orglocal + "',curlib=orglib,"
                + "singleprice = " + singleprice + "," + "totalprice = " + totalprice + "," + "cirtype = '"
                + cirtype + "'," + "booksource = '" + booksource + "',mediatype = '"
                + mediatype + "'," + "bindinfo = '"
                + bindinfo + "'," + "regno = '"
                + regno + "'," + "volnum = "
                + volnum + "," + "volinfo = '"
                + volinfo + "'," + "vendorno = '"+vendorno+"',budgetno='"
                + budgetno + "',memoinfo='"+memoinfo+"'"
                + " WHERE rowid = '" + rowid + "'";
        ret = dcheck1.updateHolding(con, bookrecno, sql);
        try {
            us.log(con, "10402", bookrecno, barcode, req.getParameter("RECNO"), "");
        } catch (SQLException e) {
        }

        return ret;
    }

    //删除一条馆藏记录
    private String doHoldingDelete(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck1) {
        // Deletes the holding whose recno is posted as item, after passing it through
        // StringUtil.changeForSafeSql, then logs 10403 with the posted barcode; a logging error is
        // ignored.
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String recno = req.getParameter("item");
        String sql = "DELETE holding WHERE recno = '" + StringUtil.changeForSafeSql(recno) + "'";
        ret = dcheck1.deleteHolding(con, bookrecno, sql);
        try {
            us.log(con, "10403", bookrecno, req.getParameter("BARCODE"), recno, "");
        } catch (SQLException e) {
        }
        return ret;
    }

    /**
     * Returns dcheckUtil's edit view of holding item for the given record.
     */
    private String doHoldingEdit(Connection con, HttpServletRequest req, dcheckUtil dcheck1) {
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String recno = req.getParameter("item");
        ret = dcheck1.editHolding(con, bookrecno, recno);
        return ret;
    }

    /**
     * 增加验收记录
     */
    private String doCheckAdd(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck1) throws SQLException {
        // Builds the book_check INSERT and the holding INSERT template and hands both to
        // dcheckUtil.addCheck. {{RECNO}} and {{CALLNO}} in the check statement and the {{...}}
        // tokens of the template are passed on unreplaced. checktype is always '2', checkman is
        // the login id, and checkmode is 1 when ZHENGTAO is "1", else 0.
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        req.getParameter("CHECKTYPE");
        String vendorno = req.getParameter("VENDORNO");
        String orderno = req.getParameter("ORDERNO");
        String batchno = req.getParameter("BATCHNO");
        String currency = req.getParameter("CURRENCY");
        String curprice = req.getParameter("CURPRICE");
        String singleprice = req.getParameter("SINGLEPRICE");
        String totalprice = req.getParameter("TOTALPRICE");
        String copies = req.getParameter("COPIES");
        String liblocal = req.getParameter("LIBLOCAL");
        String volnum = req.getParameter("VOLNUM");
        String volinfo = req.getParameter("VOLINFO");
        String memoinfo = req.getParameter("MEMOINFO");
        String budgetno = req.getParameter("BUDGETNO");
        String booksource = req.getParameter("BOOKSOURCE");
        String mediatype = req.getParameter("MEDIATYPE");
        String bindinfo = req.getParameter("BINDINFO");
        req.getParameter("CHECKMAN");
        req.getParameter("CHECKTIME");
        String callno = req.getParameter("CALLNO");
        String marcformat = req.getParameter("MARCFORMAT");
        String booktype = req.getParameter("BOOKTYPE");
        String dataTypeId = req.getParameter("dataTypeId");
        String checkmode = "0";
        String sql_checkmode = "select ZHENGTAO from work_para where USERID='" + us.getLoginID() + "'";
        checkmode = DbUtil.sqlSELECT(con, sql_checkmode);//获取正套标识
        String acqCurcy = req.getParameter("ACQCY");//录采价币种
        String acqPriceStr = req.getParameter("ACQPRICE");//录采价
        // ACQCY and ACQPRICE are trimmed, and a missing or blank price becomes "0".
        if (acqCurcy == null) {
            acqCurcy = "";
        }
        if (acqPriceStr == null || acqPriceStr.trim().equals("")) {
            acqPriceStr = "0";
        }
        acqCurcy = acqCurcy.trim();
        acqPriceStr = acqPriceStr.trim();

        //判断是否为空字符串，如为空，则赋值为0
        if (curprice == null || curprice.length() == 0) {
            // Blank numeric fields become 0 because they are written unquoted into the SQL, where
            // an empty value would break the statement.
            curprice = "0";
        }
        if (copies == null || copies.length() == 0) {
            copies = "0";
        }
        if (singleprice == null || singleprice.length() == 0) {
            singleprice = "0";
        }
        if (totalprice == null || totalprice.length() == 0) {
            totalprice = "0";
        }
        if (volnum == null || volnum.length() == 0) {
            volnum = "0";
        }
        if (dataTypeId == null) {
            dataTypeId = "";
        }
        String UserLib = us.getLibcode();
        String User = us.getLoginID();

        String sql = "INSERT INTO book_check( "
                + "recno,callno,bookrecno,checktype,libcode, "
                + "vendorno,orderno,batchno,currency,curprice,singleprice, "
                + "totalprice,copies,liblocal,volnum,volinfo,memoinfo, "
                + "budgetno,booksource,mediatype,bindinfo,checkman,checktime,checkmode,dataTypeId,acqcy"
                + (acqPriceStr.equals("") ? ")" : ",acqprice)")
                + " VALUES({{RECNO}},'{{CALLNO}}',"
                + bookrecno + ",'2'" + ",'" + UserLib + "','" + vendorno + "','" + orderno + "','" + batchno
                + "','" + currency + "'," + curprice + "," + singleprice + "," + totalprice + "," + copies
                + ",'" + liblocal + "'," + volnum + ",'" + volinfo + "','" + memoinfo + "','" + budgetno
                + "','" + booksource + "','" + mediatype + "','" + bindinfo + "','" + User + "'"
                + ",SYSDATE,"+ (checkmode.equals("1") ? "1" : "0") +",'"+dataTypeId+"','"+acqCurcy+"'" + (acqPriceStr.equals("") ? ")" : "," + acqPriceStr + ")");
        // Holdings start in state 1, or in state 2 when the worker's work mode is 1.
        int state = 1;
        if (dcheck1.getWorkMode() == 1) {
            state = 2;
        }
        String workStr = DbUtil.sqlSELECT(con, "select isholdingmemoinfo,isholdingcallno from work_para where USERID='" + us.getLoginID() + "'");
        String isholdingmemoinfo = "0";
        String isholdingcallno = "0";
        if (workStr != null && !workStr.equals("-1")) {
            String array[] = workStr.split("]]");
            if (array.length > 1) {
                isholdingmemoinfo = array[0];
                isholdingcallno = array[1];
            } else {
                isholdingmemoinfo = array[0];
            }
        }
        // isholdingcallno "1" puts {{TCALLNO}} instead of {{CALLNO}} into the holding, and
        // isholdingmemoinfo "1" replaces the memo with {{MEMOINFO}}, leaving both as tokens for
        // per-holding values.
        String tcallno = "{{CALLNO}}";
        if (isholdingcallno.equals("1")) {
            tcallno = "{{TCALLNO}}";
        }
        if (isholdingmemoinfo.equals("1")) {
            memoinfo = "{{MEMOINFO}}";
        }

        String insert_action = "";

        // With ZHENGTAO "1" the single price, book source, media type and volume info are also
        // left as tokens; otherwise the check's own values are written into every holding.
        if (checkmode.equals("1")) {
            insert_action = "INSERT INTO holding(recno,bookrecno,checkrecno,state,barcode,"
                    + "callno,orglib,orglocal,curlib,curlocal,"
                    + "regdate,indate,singleprice,totalprice,cirtype,"
                    + "booksource,mediatype,bindinfo,volnum,volinfo,vendorno,budgetno,memoinfo,regno,dataTypeId) "
                    + "values( holding_sq.nextval," + bookrecno + ",{{CHECKRECNO}}," + state + ",'"
                    + "{{BARCODE}}" + "','" + tcallno + "','" + "{{LIBCODE}}" + "','"
                    + "{{ORGLOCAL}}" + "','" + "{{LIBCODE}}" + "','" + "{{ORGLOCAL}}" + "',"
                    + "sysdate,sysdate,{{SINGLEPRICE}}," + totalprice + ",'" + "{{CIRTYPE}}"
                    + "','{{BOOKSOURCE}}','" + "{{MEDIATYPE}}" + "','" + bindinfo + "',"
                    + volnum + ",'" + "{{VOLINFO}}" + "','" + vendorno + "'," + "'" + budgetno + "','" + memoinfo + "','{{REGNO}}','" + dataTypeId + "')";
        } else {
            insert_action = "INSERT INTO holding(recno,bookrecno,checkrecno,state,barcode,callno,"
                    + "orglib,orglocal,curlib,curlocal,"
                    + "regdate,indate,singleprice,totalprice,cirtype,"
                    + "booksource,mediatype,bindinfo,volnum,volinfo,vendorno,budgetno,memoinfo,regno,dataTypeId) "
                    + "values( holding_sq.nextval," + bookrecno + ",{{CHECKRECNO}}," + state + ",'"
                    + "{{BARCODE}}" + "','" + tcallno + "','" + "{{LIBCODE}}" + "','"
                    + "{{ORGLOCAL}}" + "','" + "{{LIBCODE}}" + "','" + "{{ORGLOCAL}}" + "',"
                    + "sysdate,sysdate," + singleprice + "," + totalprice + ",'" + "{{CIRTYPE}}"
                    + "','" + booksource + "','" + mediatype + "','" + bindinfo + "',"
                    + volnum + ",'" + volinfo + "','" + vendorno + "'," + "'" + budgetno + "','" + memoinfo + "','{{REGNO}}','" + dataTypeId + "')";
        }
        // addCheck also receives the location, the posted call number, format, type and checkmode,
        // and its result is the answer.
        ret = dcheck1.addCheck(con, bookrecno, sql, insert_action, liblocal, callno, marcformat, booktype, checkmode);
        try {
            // After the check, 10305 is logged with the batch. When getIsTjCigaretteFactory() is
            // 1, the amount of readers who recommended this record is reduced, and then those
            // recommendations are set to state 3. The amount update must come first, because its
            // subquery selects recommendations still in states 0, 1 or 2.
            us.log(con, "10305", bookrecno, batchno, "", "");
            String isTjCigaretteFactory = "false";
            int isTjCigaretteFactoryFlag = LibraryConfig.getIsTjCigaretteFactory();
            if (isTjCigaretteFactoryFlag == 1) {
                isTjCigaretteFactory = "true";
            }
            if (isTjCigaretteFactory == null || isTjCigaretteFactory.trim().equals("")) {
                isTjCigaretteFactory = "false";
            }
            //扣减读者荐购额度
            if (isTjCigaretteFactory.equals("true")) {
                // The amount drops by ACQPRICE as posted: with ACQPRICE "25", every matching
                // reader's amount falls by 25.
                sql = "update reader_recommend_config set amount = amount-" + acqPriceStr
                        + " where rdid in (select rdid from book_commend where bookrecno=" + bookrecno
                        + " and state in(0,1,2) and libcode='" + us.getLibcode() + "')";
                DbUtil.sqlDML(con, sql);
            }

            // Closes the open recommendations of this record in the user's library, recording the
            // operator and time.
            sql = "update book_commend set state=3,"
                    + "processman='" + us.getLoginID() + "',processtime=sysdate"
                    + " where bookrecno=" + bookrecno + " and state in(0,1,2) and libcode='" + us.getLibcode() + "'";
            DbUtil.sqlDML(con, sql);
        } catch (SQLException sqe) {
            System.out.println(sqe.toString());
        }
        return ret;
    }

    //修改一条验收记录
    private String doCheckUpdate(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck1) {
        // Rewrites one check record chosen by ROWID and passes the statement, a holding template
        // and the record's defaults to dcheckUtil.updateCheck. Numeric fields go through sqlNum,
        // so a non-numeric price throws NumberFormatException out of this method; text fields go
        // through StringUtil.changeForSafeSql.
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String rowid = req.getParameter("ROWID");
        req.getParameter("CHECKTYPE");
        String vendorno = req.getParameter("VENDORNO");
        String orderno = req.getParameter("ORDERNO");
        String batchno = req.getParameter("BATCHNO");
        String currency = req.getParameter("CURRENCY");
        String curprice = req.getParameter("CURPRICE");
        String singleprice = req.getParameter("SINGLEPRICE");
        String totalprice = req.getParameter("TOTALPRICE");
        String copies = req.getParameter("COPIES");
        String liblocal = req.getParameter("LIBLOCAL");
        String volnum = req.getParameter("VOLNUM");
        String volinfo = req.getParameter("VOLINFO");
        String memoinfo = req.getParameter("MEMOINFO");
        String budgetno = req.getParameter("BUDGETNO");
        String booksource = req.getParameter("BOOKSOURCE");
        String mediatype = req.getParameter("MEDIATYPE");
        String bindinfo = req.getParameter("BINDINFO");
        req.getParameter("CHECKMAN");
        req.getParameter("CHECKTIME");
        String callno = req.getParameter("CALLNO");
        String marcformat = req.getParameter("MARCFORMAT");
        String booktype = req.getParameter("BOOKTYPE");
        String acqCurcy = req.getParameter("ACQCY");//录采价币种
        String acqPriceStr = req.getParameter("ACQPRICE");//录采价
        String dataTypeId = req.getParameter("dataTypeId");
        if (acqCurcy == null) {
            acqCurcy = "";
        }
        if (acqPriceStr == null) {
            acqPriceStr = "";
        }
        if (dataTypeId == null) {
            dataTypeId = "";
        }
        acqCurcy = acqCurcy.trim();
        acqPriceStr = acqPriceStr.trim();
        // A blank ACQPRICE writes acqprice=null; otherwise the checked number is written, for
        // example " acqprice=12.5".
        if (acqPriceStr.equals("")) {
            acqPriceStr = " acqprice=null";
        } else {
            acqPriceStr = " acqprice=" + sqlNum(acqPriceStr);
        }

        if (curprice == null || curprice.length() == 0) {
            curprice = "0";
        }
        if (copies == null || copies.length() == 0) {
            copies = "0";
        }
        if (singleprice == null || singleprice.length() == 0) {
            singleprice = "0";
        }
        if (totalprice == null || totalprice.length() == 0) {
            totalprice = "0";
        }
        if (volnum == null || volnum.length() == 0) {
            volnum = "0";
        }
        curprice = sqlNum(curprice);
        singleprice = sqlNum(singleprice);
        totalprice = sqlNum(totalprice);
        copies = sqlNum(copies);
        volnum = sqlNum(volnum);
        vendorno = StringUtil.changeForSafeSql(vendorno);
        currency = StringUtil.changeForSafeSql(currency);
        volinfo = StringUtil.changeForSafeSql(volinfo);
        memoinfo = StringUtil.changeForSafeSql(memoinfo);
        budgetno = StringUtil.changeForSafeSql(budgetno);
        booksource = StringUtil.changeForSafeSql(booksource);
        mediatype = StringUtil.changeForSafeSql(mediatype);
        bindinfo = StringUtil.changeForSafeSql(bindinfo);
        acqCurcy = StringUtil.changeForSafeSql(acqCurcy);
        dataTypeId = StringUtil.changeForSafeSql(dataTypeId);
        //获取当前验收批号和订单号，记录日志使用
        String venOrdernoSql = "select batchno,orderno from book_check where rowid = '" + StringUtil.changeForSafeSql(rowid) + "'";
        // The old batch and order numbers are read before the update so the log can record both
        // sides, such as "B1toB2"; they stay empty when no row with "]]" comes back.
        String oldbathno = "";
        String oldOrderno = "";
        try {
            String retStr = DbUtil.sqlSELECT(con, venOrdernoSql);
            if (retStr.indexOf("]]") != -1) {
                String[] arr = retStr.split("\\]\\]");
                if (arr.length > 1) {
                    oldbathno = arr[0];
                    oldOrderno = arr[1];
                }
            }
        } catch (SQLException e) {
            System.out.println(e.toString());
        }
        // callno is left as the {{CALLNO}} token for updateCheck.
        String sql = "UPDATE book_check SET " + "callno = '{{CALLNO}}'," + "vendorno = '" + vendorno + "',"
                + "orderno = '" + StringUtil.changeForSafeSql(orderno) + "'," + "batchno = '" + StringUtil.changeForSafeSql(batchno) + "'," + "currency = '"
                + currency + "'," + "curprice = " + curprice + "," + "singleprice = "
                + singleprice + "," + "totalprice = " + totalprice + "," + "copies = "
                + copies + "," + "volnum = " + volnum + ","
                + "liblocal = '" + StringUtil.changeForSafeSql(liblocal) + "'," + "volinfo = '" + volinfo + "',"
                + "memoinfo = '" + memoinfo + "'," + "budgetno = '" + budgetno + "',"
                + "booksource = '" + booksource + "'," + "mediatype = '" + mediatype + "',"
                + "bindinfo = '" + bindinfo + "'," + "acqcy='" + acqCurcy + "',"+ acqPriceStr+",dataTypeId='"+dataTypeId+"'"//录采价
                + " WHERE rowid = '" + StringUtil.changeForSafeSql(rowid) + "'";
        int state = 1;
        if (dcheck1.getWorkMode() == 1) {
            state = 2;
        }
        // ZHENGTAO and the holding flags are read with the same rules as in doCheckAdd, and the
        // holding template is built the same way.
        try {
            String checkmode = "0";
            String sql_checkmode = "select ZHENGTAO from work_para where USERID='" + us.getLoginID() + "'";
            checkmode = DbUtil.sqlSELECT(con, sql_checkmode);//获取正套标识
            String workStr = DbUtil.sqlSELECT(con, "select isholdingmemoinfo,isholdingcallno from work_para where USERID='" + us.getLoginID() + "'");
            String isholdingmemoinfo = "0";
            String isholdingcallno = "0";
            if (workStr != null && !workStr.equals("-1")) {
                String array[] = workStr.split("]]");
                if (array.length > 1) {
                    isholdingmemoinfo = array[0];
                    isholdingcallno = array[1];
                } else {
                    isholdingmemoinfo = array[0];
                }
            }
            String tcallno = "{{CALLNO}}";
            if (isholdingcallno.equals("1")) {
                tcallno = "{{TCALLNO}}";
            }
            if (isholdingmemoinfo.equals("1")) {
                memoinfo = "{{MEMOINFO}}";
            }
            String insert_action = "";
            if (checkmode.equals("1")) {
                insert_action = "INSERT INTO holding(recno,bookrecno,checkrecno,state,barcode,"
                        + "callno,orglib,orglocal,curlib,curlocal,"
                        + "regdate,indate,singleprice,totalprice,cirtype,"
                        + "booksource,mediatype,bindinfo,volnum,volinfo,vendorno,budgetno,memoinfo,regno,dataTypeId) "
                        + "values( holding_sq.nextval," + bookrecno + ",{{CHECKRECNO}}, " + state + ",'"
                        + "{{BARCODE}}" + "','" + tcallno + "','" + "{{LIBCODE}}" + "','"
                        + "{{ORGLOCAL}}" + "','" + "{{LIBCODE}}" + "','" + "{{ORGLOCAL}}" + "',"
                        + "sysdate,sysdate,{{SINGLEPRICE}}," + totalprice + ",'" + "{{CIRTYPE}}"
                        + "','{{BOOKSOURCE}}','{{MEDIATYPE}}','" + bindinfo + "',"
                        + volnum + ",'" + "{{VOLINFO}}" + "','" + vendorno + "'," + "'" + budgetno + "','" + memoinfo + "','{{REGNO}}','" + dataTypeId + "')";
            } else {
                insert_action = "INSERT INTO holding(recno,bookrecno,checkrecno,state,barcode,"
                        + "callno,orglib,orglocal,curlib,curlocal,"
                        + "regdate,indate,singleprice,totalprice,cirtype,"
                        + "booksource,mediatype,bindinfo,volnum,volinfo,vendorno,budgetno,memoinfo,regno,dataTypeId) "
                        + "values( holding_sq.nextval," + bookrecno + ",{{CHECKRECNO}}, " + state + ",'"
                        + "{{BARCODE}}" + "','" + tcallno + "','" + "{{LIBCODE}}" + "','"
                        + "{{ORGLOCAL}}" + "','" + "{{LIBCODE}}" + "','" + "{{ORGLOCAL}}" + "',"
                        + "sysdate,sysdate," + singleprice + "," + totalprice + ",'" + "{{CIRTYPE}}"
                        + "','" + booksource + "','" + mediatype + "','" + bindinfo + "',"
                        + volnum + ",'" + volinfo + "','" + vendorno + "'," + "'" + budgetno + "','" + memoinfo + "','{{REGNO}}','" + dataTypeId + "')";
            }
            // Logged as 10307 with old-to-new batch, old-to-new order and the posted RECNO; an
            // SQLException anywhere in this block is printed and the result so far is returned.
            ret = dcheck1.updateCheck(con, bookrecno, sql, rowid, insert_action, liblocal, callno, marcformat, booktype);
            //传递旧的批号和订单号
            us.log(con, "10307", bookrecno, oldbathno + "to" + batchno, oldOrderno + "to" + orderno, req.getParameter("RECNO"));
        } catch (SQLException sqe) {
            System.out.println(sqe.toString());
        }
        return ret;
    }

    //删除一条验收记录
    private String doCheckDelete(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck1) {
        // Deletes the check record named by item or RECNO and logs 10306 with the posted batch;
        // processRequest has already refused checks that still have holdings.
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String recno = req.getParameter("item");
        if (recno == null || "".equals(recno)) {
            recno = req.getParameter("RECNO");
        }
        String sql = "DELETE book_check WHERE recno = '" + recno + "'";
        ret = dcheck1.deleteCheck(con, bookrecno, sql);
        try {
            us.log(con, "10306", bookrecno, req.getParameter("BATCHNO"), "", recno + "");
        } catch (SQLException sqe) {
            System.out.print(sqe.toString());
        }
        return ret;
    }

    /**
     * Returns dcheckUtil's edit view of check record item for the given record.
     */
    private String doCheckEdit(Connection con, HttpServletRequest req, dcheckUtil dcheck1) {
        String ret = "";
        String bookrecno = req.getParameter("bookrecno");//传递bookrecno
        String recno = req.getParameter("item");
        ret = dcheck1.editCheck(con, bookrecno, recno);
        return ret;
    }

    /**
     * 保存默认分配设置
     */
    private String saveDistHold(Connection con, String config, String loginid) {
        // Merges config into the operator's stored default distribution. Both use "key]value"
        // entries ending in "]]"; a repeated key overwrites the value at its first position and
        // new keys are appended. Stored "1]A]]2]B]]" plus "2]C]]3]D]]" saves "1]A]]2]C]]3]D]]".
        // Returns a status text for the page.
        Vector v1 = new Vector();
        Vector v2 = new Vector();
        String sqle = "";
        String preHold = "";
        try {
            sqle = "select PREDISTHOLD from p_operator where loginid='" + loginid + "'";
            preHold = DbUtil.sqlSELECT(con, sqle);
            // A stored "null" text counts as no setting.
            if (preHold.equals("") || preHold.equals("null")) {
                preHold = "";
            }
            //拼接新设置字符串
            preHold += config;
            String[] confitArr = preHold.split("]]");
            String tmpStr = "";
            String tmpCount = "";
            String tmpConfig = "";
            boolean isIn = false;
            for (int i = 0; i < confitArr.length; i++) {
                tmpStr = confitArr[i];
                if (tmpStr != null && !tmpStr.equals("")) {
                    // Empty pieces, such as one before a leading "]]", are skipped; only the key
                    // is trimmed, the value is kept as given.
                    String[] tmp_Arr = tmpStr.split("]");
                    tmpCount = tmp_Arr[0].trim();
                    tmpConfig = tmp_Arr[1];
                    isIn = false;
                    for (int k = 0; k < v1.size(); k++) {
                        if (v1.get(k).equals(tmpCount)) {
                            //存在就置换下
                            v2.set(k, tmpConfig);
                            isIn = true;
                        }
                    }
                    if (!isIn) {
                        v1.add(tmpCount);
                        v2.add(tmpConfig);
                    }
                }
            }
            //转化设置成字符串拼接到一起
            String configStr = "";
            // Rebuilt in first-seen key order, each entry ending in "]]", and stored after
            // StringUtil.changeForSafeSql.
            for (int j = 0; j < v1.size(); j++) {
                configStr += v1.get(j) + "]" + v2.get(j) + "]]";
            }
            sqle = "update p_operator set PREDISTHOLD='" + StringUtil.changeForSafeSql(configStr) + "' where loginid='" + loginid + "'";

            String res = DbUtil.sqlDML(con, sqle);
            // "-1" from sqlDML is the failure signal; any other result is reported as saved.
            if (res.equals("-1")) {
                return "保存参数失败!";
            } else {
                return "保存参数成功!";
            }

        } catch (SQLException sqle_i) {
            System.out.println("The method saveDistHold for class dcheck throws SQLException:" + sqle_i);
            return "保存参数失败!";
        }
    }

    //连续出版物保存默认分配设置
    private String saveAttachmentDistHold(Connection con, String config, String loginid) {
        // Same merge as saveDistHold, applied to attachment_disthold, the default used for serial
        // single volumes.
        Vector v1 = new Vector();
        Vector v2 = new Vector();
        String sqle = "";
        String preHold = "";
        try {
            sqle = "select attachment_disthold from p_operator where loginid='" + loginid + "'";
            preHold = DbUtil.sqlSELECT(con, sqle);
            if (preHold.equals("") || preHold.equals("null")) {
                preHold = "";
            }
            //拼接新设置字符串
            preHold += config;
            String[] confitArr = preHold.split("]]");
            String tmpStr = "";
            String tmpCount = "";
            String tmpConfig = "";
            boolean isIn = false;
            for (int i = 0; i < confitArr.length; i++) {
                tmpStr = confitArr[i];
                if (tmpStr != null && !tmpStr.equals("")) {
                    String[] tmp_Arr = tmpStr.split("]");
                    tmpCount = tmp_Arr[0].trim();
                    tmpConfig = tmp_Arr[1];
                    isIn = false;
                    for (int k = 0; k < v1.size(); k++) {
                        if (v1.get(k).equals(tmpCount)) {
                            //存在就置换下
                            v2.set(k, tmpConfig);
                            isIn = true;
                        }
                    }
                    if (!isIn) {
                        v1.add(tmpCount);
                        v2.add(tmpConfig);
                    }
                }
            }
            //转化设置成字符串拼接到一起
            String configStr = "";
            for (int j = 0; j < v1.size(); j++) {
                configStr += v1.get(j) + "]" + v2.get(j) + "]]";
            }
            sqle = "update p_operator set attachment_disthold='" + StringUtil.changeForSafeSql(configStr) + "' where loginid='" + loginid + "'";
            String res = DbUtil.sqlDML(con, sqle);
            if (res.equals("-1")) {
                return "保存参数失败!";
            } else {
                return "保存参数成功!";
            }

        } catch (SQLException sqle_i) {
            System.out.println("The method saveAttachmentDistHold for class dcheck throws SQLException:" + sqle_i);
            return "保存参数失败!";
        }
    }

    //数值参数必须可解析为数字
    private static String sqlNum(String s) {
        // Returns s unchanged once Double.parseDouble has accepted it, so "12.50" passes and "12a"
        // throws NumberFormatException to the caller; null passes through.
        if (s != null) {
            Double.parseDouble(s);
        }
        return s;
    }

    private static Connection getConnection() {

        Connection con = null;
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return con;
    }

    /*
     * 判断当前书目记录是否为连续出版物单行本
     */
    private boolean isAttachment(Connection con, String bookrecno) {
        // True when the attachment table links at least one row to this record as attachrecno. Any
        // query or parse failure counts as false, and so does a count of "0" or "-1".
        boolean isAttachment = false;
        try {
            String attachmentCount = DbUtil.sqlSELECT(con, "select count(*) from attachment where attachrecno=" + bookrecno);
            if (!attachmentCount.equals("") && Integer.parseInt(attachmentCount) > 0) {
                isAttachment = true;
            }
        } catch (Exception e) {
            //不作处理
        }
        return isAttachment;
    }

    /*
     * 获取当前的连续出版物自动生成条码的值
     */
    private String getCurBarcode(Connection con, String areano, UserSession us) {
        // Returns the next barcode of the operator's area and stores it as current. The p_barcode
        // row arrives as "current]]end". No row, an empty current value, or current already equal
        // to end returns ""; otherwise StringUtil.getNextBarcode derives the next value from the
        // current one, the row is updated and that value returned.
        try {

            String sql = "select curbarcode,endbarcode from p_barcode  where libcode='"
                    + us.getLibcode() + "' and areano='" + areano + "'";
            String retBarcode = "";
            retBarcode = DbUtil.sqlSELECT(con, sql);
            String curBarcode = "";
            String endBarcode = "";
            if (retBarcode.length() <= 0) {
                return "";
            }
            String barcodes[] = retBarcode.split("]]");
            curBarcode = barcodes[0];
            if (barcodes.length > 1) {
                endBarcode = barcodes[1];
            }
            if (curBarcode.length() > 0) {
                if (!curBarcode.equals(endBarcode)) {
                    curBarcode = StringUtil.getNextBarcode(curBarcode);
                    DbUtil.sqlDML(con, "update p_barcode set curbarcode='" + curBarcode + "' where libcode='"
                            + us.getLibcode() + "' and areano='" + areano + "'");
                } else {
                    return "";
                }
            }
            return curBarcode;
        } catch (SQLException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void main(String args[]) {
    }
}
