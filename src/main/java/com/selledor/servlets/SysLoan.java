/*
 * Serves one HTTP endpoint that dispatches on the cmdACT request parameter to list, show, add,
 * change and delete rows of circulation and configuration tables. These include p_rctype,
 * p_bctype, p_loanrule, p_cirrule, p_delay with delaydate, reader_fee, p_barstru, the two
 * recommendation config tables, rdtype_fuction, function_relevance, function_opposide,
 * hot_label_category and opac_register_confirm. A request needs a UserSession stored under "op";
 * most branches then check one privilege, build SQL text or take it from the request, run it
 * through DbUtil on one pooled connection, and answer with an XML page or a message page from
 * xmlUtils. Most write branches treat a DbUtil result of -1 as failure and, on success, log an
 * operation code through the session. Writes to the circulation tables also call
 * circUtil.reloadCircRules and ClusterLoanClientUtil.resetCircRules_store before logging.
 */
package com.selledor.servlets;

import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.circUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The container shares one instance across concurrent requests, so the only field is the pool
 * handle set in init. Every per-request value, including the connection, lives in locals of
 * processRequest.
 */
public class SysLoan extends HttpServlet {

    /**
     * Assigned once in init and read by every request afterwards; no request code reassigns it.
     */
    DbConnectionCache connectionPool;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init runs first so the inherited config-based methods of HttpServlet work for the
        // rest of the servlet's life.
        super.init(config);
        try {
            // Any exception from getInstance is turned into a ServletException carrying only its
            // text. A failed init keeps the container from putting the servlet into service, so
            // processRequest never sees a null pool from this path.
            connectionPool = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /**
     * Nothing to release here, because connections are taken and closed within each request.
     */
    @Override
    public void destroy() {
    }

    /**
     * Runs every command in one pass: it sets encoding and cache headers, checks the session,
     * takes a pooled connection, reads the shared request parameters, then runs the first cmdACT
     * branch that matches. Each branch writes exactly one response through xmlUtils or a redirect.
     * An early return after the connection is taken closes it first; otherwise the close after the
     * chain or the finally block does.
     */
    protected void processRequest(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        // Must run before the first getParameter call, because the container decodes parameters
        // once; set later, Chinese values sent in UTF-8 would already have been decoded with the
        // default charset.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", (long) 0);
        // xmlString carries the page XML. retString, retDelayDate and retDelayDateAlt hold DbUtil
        // results, each compared with the -1 failure marker.
        String xmlString = "";
        String retString = "";

        String retDelayDate = "";
        String retDelayDateAlt = "";
        // getSession(true) creates a session when there is none, so a first visit reaches the
        // missing-operator check below instead of getting a null session.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        // Without an operator object the request is redirected before any connection is taken, so
        // there is nothing to close on this path.
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // Set before any branch runs, so every us.log call made during this request writes under
        // this log tab.
        us.setLogtab("log_sys");
        // UserLib is compared with "999" throughout. That code gets unfiltered queries; any other
        // code gets rows tagged 999 plus its own, or only its own, depending on the branch.
        String UserLib = us.getLibcode();
        // Merged into nearly every rendered page. The paged list branches also append MESSAGE
        // elements to this local copy before wrapping it into ALLDAT.
        String sessionXML = us.getSessionXML();
        // Declared outside the try so the finally block can still close it after an exception.
        Connection con = null;
        try {
            // One connection serves the whole request, including the multi-step delay writes,
            // which run as separate DbUtil calls on it.
            con = connectionPool.getConnection();
            // sql, mod and xsl come from the page. Many branches run that sql unchanged with the
            // given mod and render with the given xsl. The other names are read here once and used
            // only by some branches.
            String cmdACT, sql, mod, xsl, rowid, recno,
                    libcode, delaytype, delaydate;
            cmdACT = req.getParameter("cmdACT");
            sql = req.getParameter("sql");
            mod = req.getParameter("mod");
            xsl = req.getParameter("xsl");
            rowid = req.getParameter("ROWID");
            recno = req.getParameter("RECNO");
            libcode = req.getParameter("LIBCODE");
            delaytype = req.getParameter("DELAYTYPE");
            delaydate = req.getParameter("DELAYDATE");
            String httpXML = "";
            // The "999" code that gets unfiltered lists in several branches. Other branches
            // compare with the literal "999" directly, which has the same effect.
            String glib = "999";
            // Branches are tested in order by exact string match. A cmdACT that matches none runs
            // no SQL and writes no response body; it only reaches the close after the chain.
            if (cmdACT.equals("listRCTYPE")) {
                // Each privilege check writes an HTML error page and closes the connection before
                // returning, so no SQL runs when the operator lacks the named privilege.
                if (!us.hasPriv("SysLoan_listRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有读者流通类型管理的权限！");
                    con.close();
                    return;
                }
                // A 999 operator sees every reader circulation type ordered by library. Others see
                // the shared 999 rows plus their own, in the order the database returns them.
                if (UserLib.equals(glib)) {
                    sql = "select a.*,rowid from p_rctype a order by libcode";
                } else {
                    sql = "select a.*,rowid from p_rctype a where libcode='999' or libcode='"
                            + UserLib + "'";
                }

                // Read path shared by most list branches: doSEL runs the query with the request's
                // mod and xsl, then the session XML is merged in, so the stylesheet can read
                // operator data alongside the rows.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);


            } else if (cmdACT.equals("showRCTYPE")) {
                if (!us.hasPriv("SysLoan_listRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有读者流通类型管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("inputRCTYPE")) {
                if (!us.hasPriv("SysLoan_listRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有读者流通类型管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("editRCTYPE")) {
                if (!us.hasPriv("SysLoan_listRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有读者流通类型管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("newRCTYPE")) {
                if (!us.hasPriv("SysLoan_newRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有增加读者流通类型的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                // matches("-1") holds only when the whole result is exactly -1, so any other
                // string, including an empty one, is treated as success.
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    // Both calls run only after a successful write to a circulation table, and
                    // before logging. The delay, fee, barcode and recommendation branches do not
                    // make them.
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    // Log code 01001 is keyed by the READERTYPE parameter. The update and delete
                    // branches read the lower-case name readertype instead, so the key comes from
                    // whichever name the page sends.
                    us.log(con, "01001", "null", req.getParameter("READERTYPE"), "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }

            } else if (cmdACT.equals("updRCTYPE")) {
                if (!us.hasPriv("SysLoan_updRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有修改读者流通类型的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01002", "null", req.getParameter("readertype"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }

            } else if (cmdACT.equals("delRCTYPE")) {
                if (!us.hasPriv("SysLoan_delRCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有删除读者流通类型的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01003", "null", req.getParameter("readertype"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }

            } else if (cmdACT.equals("listBCTYPE")) {
                if (!us.hasPriv("SysLoan_listBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有文献流通类型管理的权限！");
                    con.close();
                    return;
                }
                // For this table the 999 operator gets all libraries, and other operators get the
                // shared 999 rows plus their own.
                if (UserLib.equals(glib)) {
                    sql = "select a.*,rowid from p_bctype a order by libcode";
                } else {
                    sql = "select a.*,rowid from p_bctype a where libcode='999' or libcode='"
                            + UserLib + "' order by libcode";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("showBCTYPE")) {
                if (!us.hasPriv("SysLoan_listBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有文献流通类型管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("inputBCTYPE")) {
                if (!us.hasPriv("SysLoan_listBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有文献流通类型管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("editBCTYPE")) {
                if (!us.hasPriv("SysLoan_listBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有文献流通类型管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("newBCTYPE")) {
                if (!us.hasPriv("SysLoan_newBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有增加文献流通类型的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01101", "null", req.getParameter("CIRTYPE"), "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }

            } else if (cmdACT.equals("updBCTYPE")) {
                if (!us.hasPriv("SysLoan_updBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有修改文献流通类型的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01102", "null", req.getParameter("cirtype"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }

            } else if (cmdACT.equals("delBCTYPE")) {
                if (!us.hasPriv("SysLoan_delBCTYPE")) {
                    xmlUtils.errorHTML(res, "您没有删除文献流通类型的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01103", "null", req.getParameter("cirtype"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listLOANRULE")) {
                if (!us.hasPriv("SysLoan_listLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有借阅规则管理的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select RULENO,RULESTATE,LIBCODE,DESCRIPE,MINDATE,MAXDATE,"
                            + "LOANNUM,LOSETYPE,LOSEFEETYPE,LOSERATE,RENEWTYPE,RENEWNUM,RENEWDATE,"
                            + "MAXFEE,OVERFEE,OVERRATE,OVERFREE,RENTFEE,RENTTYPE,RENTFEETYPE,STARTDATE,ENDDATE,"
                            + "rowid from p_loanrule order by libcode";
                } else {
                    sql = "select RULENO,RULESTATE,LIBCODE,DESCRIPE,MINDATE,MAXDATE,"
                            + "LOANNUM,LOSETYPE,LOSEFEETYPE,LOSERATE,RENEWTYPE,RENEWNUM,RENEWDATE,"
                            + "MAXFEE,OVERFEE,OVERRATE,OVERFREE,RENTFEE,RENTTYPE,RENTFEETYPE,STARTDATE,ENDDATE,"
                            + "rowid from p_loanrule a where libcode='999' or libcode='"
                            + UserLib + "'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);


            } else if (cmdACT.equals("showLOANRULE")) {
                if (!us.hasPriv("SysLoan_listLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有借阅规则管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("inputLOANRULE")) {
                if (!us.hasPriv("SysLoan_listLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有借阅规则管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("editLOANRULE")) {
                if (!us.hasPriv("SysLoan_listLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有借阅规则管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("newLOANRULE")) {
                if (!us.hasPriv("SysLoan_newLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有增加借阅规则的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01201", "null", req.getParameter("RULENO"), "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updLOANRULE")) {
                if (!us.hasPriv("SysLoan_updLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有修改借阅规则的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01202", "null", req.getParameter("ruleno"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }

            } else if (cmdACT.equals("delLOANRULE")) {
                if (!us.hasPriv("SysLoan_delLOANRULE")) {
                    xmlUtils.errorHTML(res, "您没有删除借阅规则的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01203", "null", req.getParameter("ruleno"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listCIRRULE")) {
                if (!us.hasPriv("SysLoan_listCIRRULE")) {
                    xmlUtils.errorHTML(res, "您没有流通规则管理的权限！");
                    con.close();
                    return;
                }

                String libsql = "";
                String readertype = "";
                String cirtype = "";
                String ruleno = "";
                String localcode = "";
                libsql = "select libcode,simplename from p_libcode";
                readertype = "select readertype,descripe from p_rctype";
                cirtype = "select cirtype,name from p_bctype";
                ruleno = "select ruleno,descripe from p_loanrule";
                localcode = "select localcode,name from p_local";
                // Only the first query is limited to UserLib for non-999 operators; the five
                // lookup lists are unfiltered for every operator.
                if (UserLib.equals(glib)) {
                    sql = "select distinct readertype,cirtype,ruleno from p_cirrule"
                            + " ]] "
                            + libsql
                            + " ]] "
                            + readertype
                            + " ]] "
                            + cirtype
                            + " ]] "
                            + ruleno
                            + " ]] "
                            + localcode;
                } else {
                    sql = "select distinct readertype,cirtype,ruleno from p_cirrule where libcode='"
                            + UserLib
                            + "'"
                            + " ]] "
                            + libsql
                            + " ]] "
                            + readertype
                            + " ]] "
                            + cirtype
                            + " ]] "
                            + ruleno
                            + " ]] "
                            + localcode;
                }

                // mod comes from the request here, whereas inputCIRRULE and editCIRRULE pass
                // batchXSL explicitly for their batches.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("showCIRRULE")) {
                if (!us.hasPriv("SysLoan_listCIRRULE")) {
                    xmlUtils.errorHTML(res, "您没有流通规则管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("inputCIRRULE")) {
                // For 999 the batch opens with the separator, so its first segment is empty. Four
                // lookup queries follow, covering all libraries and each carrying its libcode
                // column.
                if (UserLib.equals("999")) {
                    sql = " ]] select libcode,readertype,descripe from p_rctype"
                            + " ]] select libcode,cirtype,name from p_bctype"
                            + " ]] select libcode,ruleno,descripe from p_loanrule"
                            + " ]] select libcode,localcode,name from p_local";
                } else {
                    // Non-999 operators get shared 999 and own reader types, circulation types and
                    // rules, but only their own locations.
                    sql = " ]] select libcode,readertype,descripe from p_rctype where libcode='999' or libcode='"
                            + UserLib
                            + "' ]] "
                            + " select libcode,cirtype,name from p_bctype where libcode='999' or libcode='"
                            + UserLib
                            + "' ]] "
                            + " select libcode,ruleno,descripe from p_loanrule where libcode='999' or libcode='"
                            + UserLib
                            + "' ]] "
                            + " select libcode,localcode,name from p_local where libcode='"
                            + UserLib
                            + "'";
                    // Reads the flag from the 999 row of p_libpara; rownum=1 keeps at most one
                    // row. A null result or any value other than "1" keeps the query built just
                    // above.
                    String isForbidUseMLibPara = DbUtil.sqlSELECT(con, "select isForbidUseMLibPara from p_libpara where libcode='999' and rownum=1");
                    if (null != isForbidUseMLibPara && isForbidUseMLibPara.equals("1")) {
                        // With the flag at "1", only the reader type list drops the shared 999
                        // rows. Circulation types and rules still include them, and locations stay
                        // own-library only.
                        sql = " ]] select libcode,readertype,descripe from p_rctype where libcode='"
                                + UserLib
                                + "' ]] "
                                + " select libcode,cirtype,name from p_bctype where libcode='999' or libcode='"
                                + UserLib
                                + "' ]] "
                                + " select libcode,ruleno,descripe from p_loanrule where libcode='999' or libcode='"
                                + UserLib
                                + "' ]] "
                                + " select libcode,localcode,name from p_local where libcode='"
                                + UserLib
                                + "'";
                    }
                }

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("editCIRRULE")) {

                // The three keys identify one circulation rule mapping. Each passes through
                // StringUtil.changeForSafeSql before being spliced into a quoted literal;
                // xmlUtils.escapeText is applied separately when they are echoed into EDITINFO.
                String readertype = req.getParameter("READERTYPE");
                String cirtype = req.getParameter("CIRTYPE");
                String ruleno = req.getParameter("RULENO");
                // Stays "0" for a 999 operator. For others it becomes "1" only when the 999
                // p_libpara flag is exactly "1", so the page receives 0 or 1 and never null.
                String isForbidUseMLibPara = "0";


                if (UserLib.equals("999")) {
                    // The first query returns the rowid and localcode of every p_cirrule row with
                    // the triple, across all libraries. The four lookup lists follow, unfiltered.
                    sql = "select rowid,localcode from p_cirrule where readertype='"
                            + StringUtil.changeForSafeSql(readertype) + "' and cirtype='" + StringUtil.changeForSafeSql(cirtype) + "' and ruleno='" + StringUtil.changeForSafeSql(ruleno) + "'"
                            + " ]] select libcode,readertype,descripe from p_rctype"
                            + " ]] select libcode,cirtype,name from p_bctype"
                            + " ]] select libcode,ruleno,descripe from p_loanrule"
                            + " ]] select libcode,localcode,name from p_local";
                } else {
                    // The same batch limited to UserLib: existing mappings of this library only,
                    // lookups with shared 999 rows except locations.
                    sql = "select rowid,localcode from p_cirrule where libcode='"
                            + UserLib + "' and readertype='" + StringUtil.changeForSafeSql(readertype) + "' and cirtype='"
                            + StringUtil.changeForSafeSql(cirtype) + "' and ruleno='" + StringUtil.changeForSafeSql(ruleno) + "'"
                            + " ]] select libcode,readertype,descripe from p_rctype where libcode='999' or libcode='"
                            + UserLib
                            + "' ]] "
                            + " select libcode,cirtype,name from p_bctype where libcode='999' or libcode='"
                            + UserLib
                            + "' ]] "
                            + " select libcode,ruleno,descripe from p_loanrule where libcode='999' or libcode='"
                            + UserLib
                            + "' ]] "
                            + " select libcode,localcode,name from p_local where libcode='"
                            + UserLib
                            + "'";

                    isForbidUseMLibPara = DbUtil.sqlSELECT(con, "select isForbidUseMLibPara from p_libpara where libcode='999' and rownum=1");
                    if (null != isForbidUseMLibPara && isForbidUseMLibPara.equals("1")) {
                        isForbidUseMLibPara = "1";
                    } else {
                        isForbidUseMLibPara = "0";
                    }
                }

                // EDITINFO echoes the request's triple, escaped for XML, and the normalised flag.
                // The values come from the request, not from the query result, so they appear even
                // when no mapping row matched.
                String editInfo = "<EDITINFO>"
                        + "<READERTYPE>"
                        + xmlUtils.escapeText(readertype)
                        + "</READERTYPE>"
                        + "<CIRTYPE>"
                        + xmlUtils.escapeText(cirtype)
                        + "</CIRTYPE>"
                        + "<RULENO>"
                        + xmlUtils.escapeText(ruleno)
                        + "</RULENO>"
                        + "<ISFORBIDUSEMLIBPARA>"
                        + isForbidUseMLibPara
                        + "</ISFORBIDUSEMLIBPARA>"
                        + "</EDITINFO>";
                // Merge order is query result, then EDITINFO, then session XML.
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, editInfo);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("newCIRRULE")) {
                if (!us.hasPriv("SysLoan_newCIRRULE")) {
                    xmlUtils.errorHTML(res, "您没有增加流通规则的权限！");
                    con.close();
                    return;
                }
                String readertype = StringUtil.changeForSafeSql(req.getParameter("READERTYPE"));
                String cirtype = StringUtil.changeForSafeSql(req.getParameter("CIRTYPE"));
                String ruleno = StringUtil.changeForSafeSql(req.getParameter("RULENO"));
                // The duplicate check ignores libcode, so a triple already present in any library
                // rejects the whole insert. Integer.parseInt expects sqlSELECT to return a bare
                // number here.
                sql = "select count(*) from p_cirrule where readertype='"
                        + readertype + "' and cirtype='" + cirtype
                        + "' and ruleno='" + ruleno + "'";
                retString = DbUtil.sqlSELECT(con, sql);
                if (Integer.parseInt(retString) > 0) {
                    xmlUtils.errorHTML(res, "该流通规则已存在，新增操作失败!");
                } else {
                    // addOptions lists library and location pairs: entries separated by "[[", each
                    // written as libcode]]localcode. For example, "L1]]A[[L2]]B" gives two inserts
                    // joined by " ]] ", one for L1 with location A and one for L2 with location B.
                    String addOptions = req.getParameter("addOptions");
                    sql = "";
                    // An empty addOptions leaves sql empty, and that empty string is still passed
                    // to doDML below.
                    if (!addOptions.equals("")) {
                        String[] arrAddOptions = addOptions.split("\\[\\[");
                        for (int i = 0; i < arrAddOptions.length; i++) {
                            if (!sql.equals("")) {
                                sql += " ]] ";
                            }
                            String[] arrAddOption = arrAddOptions[i].split("]]");
                            // A 999 operator may insert for any library in the options. Others
                            // only get inserts for entries whose libcode equals their own; other
                            // entries add no insert.
                            if (UserLib.equals("999") || UserLib.equals(arrAddOption[0])) {
                                sql += "insert into p_cirrule"
                                        + "("
                                        + "libcode, "
                                        + "readertype, "
                                        + "cirtype, "
                                        + "ruleno, "
                                        + "localcode) "
                                        + " values('"
                                        + arrAddOption[0]
                                        + "','"
                                        + readertype
                                        + "','"
                                        + cirtype
                                        + "','"
                                        + ruleno
                                        + "','" + arrAddOption[1] + "')";
                            }
                        }
                    }

                    // The batch mode runs the joined inserts, and one result string is tested for
                    // the whole batch.
                    retString = DbUtil.doDML(con, sql, "batchDML");
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res, "新增记录操作失败!");
                    } else {
                        circUtil.reloadCircRules();
                        ClusterLoanClientUtil.resetCircRules_store();
                        // Circulation rule mapping logs are keyed by the operator's library code,
                        // not by the triple.
                        us.log(con, "01301", "null", UserLib, "", "");
                        xmlUtils.errorHTML(res, "新增记录操作成功 !");
                    }
                }


            } else if (cmdACT.equals("updCIRRULE")) {
                if (!us.hasPriv("SysLoan_updCIRRULE")) {
                    xmlUtils.errorHTML(res, "您没有修改流通规则的权限！");
                    con.close();
                    return;
                }
                String readertype = StringUtil.changeForSafeSql(req.getParameter("READERTYPE"));
                String cirtype = StringUtil.changeForSafeSql(req.getParameter("CIRTYPE"));
                String ruleno = StringUtil.changeForSafeSql(req.getParameter("RULENO"));
                String addOptions = req.getParameter("addOptions");
                String delOptions = req.getParameter("delOptions");
                sql = "";
                if (!addOptions.equals("")) {
                    String[] arrAddOptions = addOptions.split("\\[\\[");
                    for (int i = 0; i < arrAddOptions.length; i++) {
                        if (!sql.equals("")) {
                            sql += " ]] ";
                        }
                        String[] arrAddOption = arrAddOptions[i].split("]]");
                        if (UserLib.equals("999") || UserLib.equals(arrAddOption[0])) {
                            sql += "insert into p_cirrule("
                                    + "libcode, "
                                    + "readertype, "
                                    + "cirtype, "
                                    + "ruleno, "
                                    + "localcode) values('"
                                    + arrAddOption[0]
                                    + "','"
                                    + readertype
                                    + "','"
                                    + cirtype
                                    + "','"
                                    + ruleno
                                    + "','" + arrAddOption[1] + "')";
                        }
                    }
                }

                // delOptions uses that format too. Each entry becomes a delete narrowed to one
                // library and one location.
                if (!delOptions.equals("")) {
                    String[] arrDelOptions = delOptions.split("\\[\\[");
                    for (int i = 0; i < arrDelOptions.length; i++) {
                        if (!sql.equals("")) {
                            sql += " ]] ";
                        }
                        String[] arrDelOption = arrDelOptions[i].split("]]");
                        // As with inserts, non-999 operators can only remove entries whose libcode
                        // is their own.
                        if (UserLib.equals("999") || UserLib.equals(arrDelOption[0])) {
                            sql += "delete from p_cirrule"
                                    + " where libcode='"
                                    + arrDelOption[0]
                                    + "' and readertype='"
                                    + readertype
                                    + "' and cirtype='"
                                    + cirtype
                                    + "' and ruleno='"
                                    + ruleno
                                    + "' and localcode='" + arrDelOption[1] + "'";
                        }
                    }
                }

                // One doDML call in batch mode covers both the inserts and the deletes, and a -1
                // result reports the whole update as failed.
                retString = DbUtil.doDML(con, sql, "batchDML");
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01302", "null", UserLib, "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }


            } else if (cmdACT.equals("delCIRRULE")) {
                if (!us.hasPriv("SysLoan_delCIRRULE")) {
                    xmlUtils.errorHTML(res, "您没有删除流通规则的权限！");
                    con.close();
                    return;
                }
                // delCIRRULE removes every location row of the triple at once, not one pair at a
                // time.
                String readertype = StringUtil.changeForSafeSql(req.getParameter("READERTYPE"));
                String cirtype = StringUtil.changeForSafeSql(req.getParameter("CIRTYPE"));
                String ruleno = StringUtil.changeForSafeSql(req.getParameter("RULENO"));
                sql = "delete from p_cirrule"
                        + " where readertype='"
                        + readertype
                        + "' and cirtype='"
                        + cirtype
                        + "' and ruleno='"
                        + ruleno
                        + "'";

                // For 999 the delete spans every library holding the triple; otherwise it is
                // limited to UserLib.
                if (!UserLib.equals("999")) {
                    sql += " and libcode='"
                            + UserLib + "'";
                }
                // A single statement, so the oneDML mode is passed instead of the request's mod.
                retString = DbUtil.doDML(con, sql, "oneDML");
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    circUtil.reloadCircRules();
                    ClusterLoanClientUtil.resetCircRules_store();
                    us.log(con, "01303", "null", UserLib, "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }

            } else if (cmdACT.equals("listDELAY")) {
                // Always lists the operator's own library, including for 999. to_char adds
                // singledates as YYYY-MM-DD text next to the stored singledate.
                libcode = us.getLibcode();
                sql = "select a.*,to_char(a.singledate,'YYYY-MM-DD') as singledates from delaydate a where libcode='" + libcode + "' order by singledate ";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("delay")) {
                if (!us.hasPriv("SysLoan_delay")) {
                    xmlUtils.errorHTML(res, "您没有流通延期参数管理的权限！");
                    con.close();
                    return;
                }
                libcode = us.getLibcode();
                // Three queries, one per delaytype 1, 2 and 3, each ordered by delaydate. This
                // matches the three ways newDELAY expands a record: one date, a date range, or
                // weekday digits.
                sql = "select * from p_delay where  libcode='" + libcode + "' and delaytype=1 order by delaydate"
                        + " ]] select * from p_delay where libcode='" + libcode + "' and delaytype=2 order by delaydate"
                        + " ]] select * from p_delay where libcode='" + libcode + "' and delaytype=3 order by delaydate";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("showDELAY")) {
                if (!us.hasPriv("SysLoan_delay")) {
                    xmlUtils.errorHTML(res, "您没有流通延期参数管理的权限！");
                    con.close();
                    return;
                }
                // The IndexOutOfBoundsException is rethrown as a new one holding only the text.
                // The outer catch then turns it into a ServletException.
                try {
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                } catch (IndexOutOfBoundsException e) {
                    throw new IndexOutOfBoundsException(e.toString());
                }

            } else if (cmdACT.equals("inputDELAY")) {
                if (!us.hasPriv("SysLoan_delay")) {
                    xmlUtils.errorHTML(res, "您没有流通延期参数管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editDELAY")) {
                if (!us.hasPriv("SysLoan_delay")) {
                    xmlUtils.errorHTML(res, "您没有流通延期参数管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("delDELAY")) {
                // Two deletes: the page's sql removes the p_delay record, then the delaydate rows
                // with the same RECNO in the operator's library go. The log is written between
                // them, so it records the first delete even when the second fails.
                if (!us.hasPriv("SysLoan_delDELAY")) {
                    xmlUtils.errorHTML(res, "您没有删除流通延期参数的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "01403", "null", req.getParameter("RECNO"), "", "");

                    String deleteDelaySql = "delete from delaydate where recno=to_number('" + StringUtil.changeForSafeSql(recno) + "') and libcode='" + UserLib + "'";
                    retDelayDate = DbUtil.doDML(con, deleteDelaySql, mod);
                    if (retDelayDate.matches("-1")) {
                        // The failure text tells the user the database has already changed and
                        // asks them to delete or edit the record, and it shows both statements.
                        xmlUtils.errorHTML(res, "系统信息:数据库操作失败 !           数据库已改变请删除或编辑此记录以改正."
                                + "         后台操作:数据库操作成功:" + sql + "数据库删除操作失败：" + deleteDelaySql);
                    } else {
                        xmlUtils.errorHTML(res, "删除记录操作成功!");
                    }
                }

            } else if (cmdACT.equals("newDELAY")) {
                if (!us.hasPriv("SysLoan_newDELAY")) {
                    xmlUtils.errorHTML(res, "您没有增加流通延期参数的权限！");
                    con.close();
                    return;
                }
                // The record number comes from sequence p_delay_sq and is read before any insert,
                // so the p_delay row and all its delaydate rows share it.
                String next_recno_sql = "SELECT p_delay_sq.nextval FROM DUAL";
                recno = DbUtil.sqlSELECT(con, next_recno_sql);
                // Refused when the sequence value equals the RECNO the page sent or comes back
                // empty. A null result passes this test.
                if ((recno != null && recno.equals(req.getParameter("RECNO"))) || "".equals(recno)) {
                    xmlUtils.errorHTML(res, "系统提示：           取下一记录出错，系统未能取出合理的记录号，请重试！" + recno);
                    con.close();
                    return;
                } else {

                    // A missing or empty valYear becomes "0". The weekday expansion reads that as
                    // "through the end of the current year".
                    String valYear = req.getParameter("valYear");
                    if (null == valYear || valYear.equals("")) {
                        valYear = "0";
                    }
                    libcode = UserLib;
                    // The p_delay row keeps delaydate as typed: one date for type 1, a start/end
                    // pair for type 2, weekday digits for type 3. recno is spliced without quotes,
                    // and delaytype and valYear are turned into numbers by to_number.
                    sql = "insert into p_delay(recno,delaytype,libcode,delaydate,valiyear) values(to_number("
                            + recno
                            + "),"
                            + "to_number('"
                            + StringUtil.changeForSafeSql(delaytype)
                            + "'),'"
                            + libcode
                            + "',"
                            + "'"
                            + StringUtil.changeForSafeSql(delaydate)
                            + "',"
                            + "to_number('" + StringUtil.changeForSafeSql(valYear) + "'))";

                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res, "数据库操作失败请重新操作:" + sql);
                    } else {
                        // Logged once the p_delay row exists and before any delaydate row is
                        // written. A later failure leaves the p_delay row in place, which the
                        // failure messages ask the user to edit or delete.
                        us.log(con, "01401", "null", recno, "", "");
                        // Type 1 adds exactly one delaydate row, with to_date reading the same
                        // yyyy-mm-dd text stored in p_delay.
                        if (delaytype.equals("1")) {
                            String singleDateSql = "insert into delaydate(recno,libcode,singledate) values(to_number("
                                    + recno + "),'" + libcode + "',to_date('" + StringUtil.changeForSafeSql(delaydate) + "','yyyy-mm-dd'))";
                            retDelayDate = DbUtil.doDML(con, singleDateSql, mod);
                            if (retDelayDate.matches("-1")) {
                                xmlUtils.errorHTML(res, "系统信息:数据库操作失败 !          "
                                        + "数据库已改变请删除或编辑此记录以改正."
                                        + "后台操作:数据库操作成功"
                                        + sql + "数据库操作失败:"
                                        + singleDateSql);
                            } else {
                                xmlUtils.errorHTML(res, "新增记录操作成功 !");
                            }
                        } else if (delaytype.equals("2")) {
                            // Type 2 adds one delaydate row per day from start to end, both
                            // included.
                            try {
                                String rangeDateSql = "";


                                String dateSpilliter = "/";
                                // delaydate must contain "/" with a yyyy-MM-dd date on each side.
                                // Without a second part the index access throws and reaches the
                                // outer ServletException.
                                String[] dateParts = delaydate.split(dateSpilliter);
                                // SimpleDateFormat is lenient by default, so out-of-range fields
                                // roll over into later dates instead of failing. Text that does
                                // not parse throws ParseException.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                Date starday = format.parse(dateParts[0]);
                                Date lastday = format.parse(dateParts[1]);
                                // A reversed range is refused after the p_delay row was already
                                // inserted, so only p_delay holds the record.
                                if (starday.after(lastday)) {
                                    xmlUtils.errorHTML(res, "仅数据库p_delay操作成功          " + sql
                                            + "         请核对输入的日期段，前面的要比后面的日期早。编辑或删除此记录用以真正添加入库");
                                    con.close();
                                    return;
                                }
                                GregorianCalendar passage = new GregorianCalendar();
                                while (!(starday.after(lastday))) {
                                    passage.setTime(starday);
                                    int rangeDay = passage.get(Calendar.DATE);
                                    // Calendar.MONTH counts from 0, hence the +1. Day and month go
                                    // into the literal without leading zeros.
                                    int rangeMonth = passage.get(Calendar.MONTH) + 1;
                                    int rangeYear = passage.get(Calendar.YEAR);
                                    rangeDateSql = "insert into delaydate(recno,libcode,singledate) values(to_number("
                                            + recno + "),'" + libcode + "',to_date('" + rangeYear + "-" + rangeMonth + "-" + rangeDay + "','yyyy-mm-dd'))";
                                    retDelayDate = DbUtil.doDML(con, rangeDateSql, mod);
                                    // Any insert failure stops the loop, leaving the rows already
                                    // written in delaydate along with the p_delay row.
                                    if (retDelayDate.matches("-1")) {
                                        xmlUtils.errorHTML(res, "系统信息:数据库操作失败!"
                                                + "           数据库已改变请删除或编辑此记录以改正."
                                                + "          后台操作:"
                                                + "         数据库操作成功" + sql
                                                + "数据库操作失败:" + rangeDateSql);
                                        con.close();
                                        return;
                                    }
                                    // Steps forward by a fixed 24 hours in milliseconds. The loop
                                    // stops once starday passes lastday, so a range ending two
                                    // days after its start inserts three rows.
                                    starday = new Date(starday.getTime() + 24 * 60 * 60 * 1000);
                                }
                                xmlUtils.errorHTML(res, "新增记录操作成功 !");
                            } catch (IndexOutOfBoundsException e) {
                                throw new IndexOutOfBoundsException(e.toString());
                            }
                        } else if (delaytype.equals("3")) {
                            // Type 3 walks day by day from the current moment until the calendar
                            // year reaches tmpYear. A row is inserted whenever the day's
                            // DAY_OF_WEEK digit appears in delaydate.
                            GregorianCalendar calendar = new GregorianCalendar();
                            int year = calendar.get(Calendar.YEAR);
                            int tmpYear = 0;

                            // A valYear Y other than "0" gives tmpYear Y+1, so days run to the end
                            // of year Y; "0" gives the current year plus one, so days run to the
                            // end of this year. The do-while tests only after a pass, so a past Y
                            // still covers today.
                            if(!valYear.equals("") && !valYear.equals("0")) {
                                tmpYear = Integer.parseInt(valYear)+1;
                            } else {
                                tmpYear = year + 1;
                            }
                            String weekDateSql = "";
                            // Each character of delaydate is one Calendar.DAY_OF_WEEK value, with
                            // Sunday as 1 and Saturday as 7, so "17" selects Sundays and
                            // Saturdays. A non-digit character throws NumberFormatException in
                            // parseInt.
                            char[] week = delaydate.toCharArray();
                            // Starts from today, so days earlier in the year get no rows.
                            calendar.setTime(new Date());
                            do {
                                int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                                // Every character is checked against the same day, so a digit
                                // given twice inserts that day twice.
                                for (int i = 0; i < week.length; i++) {

                                    String weeki = "" + week[i];
                                    int weekvalue = Integer.parseInt(weeki);
                                    if (weekday == weekvalue) {
                                        int day = calendar.get(Calendar.DATE);
                                        int month = calendar.get(Calendar.MONTH) + 1;
                                        year = calendar.get(Calendar.YEAR);
                                        weekDateSql = "insert into delaydate(recno,libcode,singledate) values(to_number("
                                                + recno
                                                + "),'"
                                                + libcode
                                                + "',to_date('"
                                                + year
                                                + "-"
                                                + month
                                                + "-"
                                                + day
                                                + "','yyyy-mm-dd'))";
                                        retDelayDate = DbUtil.doDML(con, weekDateSql, mod);
                                        if (retDelayDate.matches("-1")) {
                                            xmlUtils.errorHTML(res, "系统信息:数据库操作失败 !          "
                                                    + "数据库已改变请删除或编辑此记录以改正          后台操作:数据库操作成功:" + sql
                                                    + "数据库操作失败:" + weekDateSql);
                                            con.close();
                                            return;
                                        }
                                    }
                                }
                                // DAY_OF_YEAR addition rolls over into the next year, which ends
                                // the loop once the year reaches tmpYear.
                                calendar.add(Calendar.DAY_OF_YEAR, 1);

                            } while (calendar.get(Calendar.YEAR) < tmpYear);
                            xmlUtils.errorHTML(res, "新增记录操作成功 !");
                        }
                    }
                }
            } else if (cmdACT.equals("updDELAY")) {
                // The page's sql updates the p_delay record first. Its delaydate rows are then
                // brought in line according to delaytype, and the log is written before that step.
                if (!us.hasPriv("SysLoan_updDELAY")) {
                    xmlUtils.errorHTML(res, "您没有修改流通延期参数的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "数据库操作失败请重新操作:" + sql);
                } else {
                    us.log(con, "01402", "null", req.getParameter("RECNO"), "", "");
                    libcode = UserLib;
                    // recno is wrapped in quotes here, so the later to_number calls receive a
                    // string literal, unlike newDELAY, where the sequence value is spliced bare.
                    recno = "'" + StringUtil.changeForSafeSql(recno) + "'";
                    // Type 1 moves every delaydate row of the record and library to the new date
                    // in place, without deleting and reinserting.
                    if (delaytype.equals("1")) {
                        String singleDateSql = "update delaydate set singledate=to_date('" + StringUtil.changeForSafeSql(delaydate)
                                + "','yyyy-mm-dd') where libcode='" + libcode + "' and recno=to_number(" + recno + ")";
                        retDelayDateAlt = DbUtil.doDML(con, singleDateSql, mod);
                        if (retDelayDateAlt.matches("-1")) {
                            xmlUtils.errorHTML(res, "系统信息:数据库操作失败 "
                                    + "         ! 数据库已改变请删除或编辑此记录以改正."
                                    + "         后台操作:数据库操作成功" + sql
                                    + "数据库操作失败:" + singleDateSql);
                        } else {
                            xmlUtils.errorHTML(res, "修改记录操作成功!");
                        }
                    } else if (delaytype.equals("2")) {
                        // Type 2 deletes all old rows of the record, then rebuilds the range, so a
                        // change from one type to another also clears the rows of the previous
                        // type.
                        String deleteDelaySql = "delete from delaydate where recno=to_number(" + recno + ") and libcode='" + libcode + "'";
                        retDelayDate = DbUtil.doDML(con, deleteDelaySql, mod);
                        if (retDelayDate.matches("-1")) {
                            xmlUtils.errorHTML(res, "系统信息:数据库操作失败 !          数据库已改变请删除或编辑此记录以改正."
                                    + "后台操作:数据库操作成功:" + sql + "数据库删除操作失败："
                                    + deleteDelaySql);
                            con.close();
                            return;
                        }
                        String rangeDateSql = "";

                        String dateSpilliter = "/";
                        String[] dateParts = delaydate.split(dateSpilliter);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date starday = format.parse(dateParts[0]);
                        Date lastday = format.parse(dateParts[1]);
                        GregorianCalendar passage = new GregorianCalendar();
                        // This check comes after the delete, so a reversed range leaves the record
                        // with no delaydate rows.
                        if (starday.after(lastday)) {
                            xmlUtils.errorHTML(res, "仅数据库p_delay操作成 功          " + sql
                                    + "         请核对输入的日期段，前面的要比后面的日期早。编辑或删除此记录用以真正添加入库");
                            con.close();
                            return;
                        }
                        while (!(starday.after(lastday))) {
                            passage.setTime(starday);
                            int rangeDay = passage.get(Calendar.DATE);
                            int rangeMonth = passage.get(Calendar.MONTH) + 1;
                            int rangeYear = passage.get(Calendar.YEAR);
                            rangeDateSql = "insert into delaydate(recno,libcode,singledate) values(to_number("
                                    + recno + "),'" + libcode + "',to_date('" + rangeYear + "-"
                                    + rangeMonth + "-" + rangeDay + "','yyyy-mm-dd'))";
                            // Inserts here go through sqlDML, not through doDML with the request's
                            // mod as in the other expansions.
                            retDelayDate = DbUtil.sqlDML(con, rangeDateSql);
                            if (retDelayDate.matches("-1")) {
                                xmlUtils.errorHTML(res, "系统信息:数据库操作失败          "
                                        + "! 数据库已改变请删除或编辑此记录以改正."
                                        + "         数据库操作成功" + sql + "数据库操作成功"
                                        + deleteDelaySql + "数据库操作失败:" + rangeDateSql);
                                con.close();
                                return;
                            }
                            starday = new Date(starday.getTime() + 24 * 60 * 60 * 1000);
                        }
                        xmlUtils.errorHTML(res, "修改记录操作成功!");
                    } else if (delaytype.equals("3")) {
                        // Type 3 uses the same delete-then-rebuild as the range case, with the
                        // weekday walk from newDELAY. A failed delete skips the rebuild, and the
                        // message lists both statements.
                        String deleteDelaySql = "delete from delaydate where recno=to_number("
                                + recno + ") and libcode='" + libcode + "'";
                        retDelayDate = DbUtil.doDML(con, deleteDelaySql, mod);
                        if (retDelayDate.matches("-1")) {
                            xmlUtils.errorHTML(res, "系统信息:数据库操作失败 !           数据库已改变请删除或编辑此记录以改正."
                                    + "         后台操作:数据库操作成功:" + sql + "数据库删除操作失败："
                                    + deleteDelaySql);
                        } else {
                            GregorianCalendar calendar = new GregorianCalendar();
                            int year = calendar.get(Calendar.YEAR);
                            String weekDateSql = "";

                            char[] week = delaydate.toCharArray();

                            // valYear is read only on this path and after the delete. Missing or
                            // empty becomes "0", so the walk then runs to the end of the current
                            // year.
                            String valYear = req.getParameter("valYear");
                            System.out.println("valYear:" + valYear);
                            int tmpYear = 0;
                            if (null == valYear || valYear.equals("")) {
                                valYear = "0";
                            }
                            if (!valYear.equals("") && !valYear.equals("0")) {
                                tmpYear = Integer.parseInt(valYear) + 1;
                            } else {
                                tmpYear = year + 1;
                            }
                            calendar.setTime(new Date());

                            do {
                                int weekday = calendar.get(Calendar.DAY_OF_WEEK);

                                for (int i = 0; i < week.length; i++) {

                                    String weeki = "" + week[i];
                                    int weekvalue = Integer.parseInt(weeki);
                                    if (weekday == weekvalue) {
                                        int day = calendar.get(Calendar.DATE);
                                        int month = calendar.get(Calendar.MONTH) + 1;
                                        year = calendar.get(Calendar.YEAR);
                                        weekDateSql = "insert into delaydate(recno,libcode,singledate) values(to_number("
                                                + recno
                                                + "),'"
                                                + libcode
                                                + "',to_date('"
                                                + year
                                                + "-"
                                                + month
                                                + "-"
                                                + day
                                                + "','yyyy-mm-dd'))";
                                        retDelayDate = DbUtil.doDML(con, weekDateSql, mod);
                                        if (retDelayDate.matches("-1")) {
                                            xmlUtils.errorHTML(res, "系统信息:数据库操作失败 ! "
                                                    + "         数据库已改变请删除或编辑此记录以改正."
                                                    + "         后台操作:数据库操作成功" + sql
                                                    + "数据库操作失败:" + weekDateSql);
                                            con.close();
                                            return;
                                        }
                                    }
                                }
                                calendar.add(Calendar.DAY_OF_YEAR, 1);
                            } while (calendar.get(Calendar.YEAR) < tmpYear);
                            xmlUtils.errorHTML(res, "修改记录操作成功!");
                        }
                    }
                }
            } else if (cmdACT.equals("listCARDFEE")) {
                if (!us.hasPriv("SysLoan_listCARDFEE")) {
                    xmlUtils.errorHTML(res, "您没有办证收费管理参数设置的权限！");
                    con.close();
                    return;
                }
                // Makes sure reader_fee has a row for the operator's library before listing. When
                // the count is anything other than "1", a row with every fee set to the text '000'
                // is inserted, and the insert result is not checked.
                String selsql = "select count(*) from reader_fee where libcode='" + UserLib + "'";
                String num = DbUtil.sqlSELECT(con, selsql);
                if (!num.equals("1")) {
                    String dmlsql = "insert into reader_fee(LIBCODE,CARDFEE,RENEWFEE,CHECKFEE,LOSSFEE,"
                            + "STOPFEE,LOGOUTFEE,QUITFEE,REPAIRFEE,DEFERFEE) values "
                            + "('" + UserLib + "','000','000','000','000','000','000','000','000','000')";
                    DbUtil.sqlDML(con, dmlsql);
                }
                // Lists only the operator's own fee row, including for 999.
                sql = "select * from reader_fee where libcode='" + UserLib + "'";

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("updateFEE")) {
                // Fee updates reuse the list privilege and run the page's sql. No log entry is
                // written and no reload follows.
                if (!us.hasPriv("SysLoan_listCARDFEE")) {
                    xmlUtils.errorHTML(res, "您没有办证收费管理参数设置的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }

            } else if (cmdACT.equals("listBARSTRU")) {
                if (!us.hasPriv("SysLoan_listBARSTRU")) {
                    xmlUtils.errorHTML(res, "您没有条码结构参数设置的权限！");
                    con.close();
                    return;
                }
                // Barcode structures are not scoped by library. mod is forced to the batch mode
                // because a library list is appended as a second query.
                sql = "select a.*,rowid from p_barstru a order by totallen";
                sql += " ]] select libcode, simplename from p_libcode ";
                mod = "batchXSL";

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("editBARSTRU")) {
                if (!us.hasPriv("SysLoan_listBARSTRU")) {
                    xmlUtils.errorHTML(res, "您没有条码结构参数设置的权限！");
                    con.close();
                    return;
                }
                // The library list is appended to the page's sql and the batch runs with the
                // request's mod.
                sql += " ]] select libcode, simplename from p_libcode ";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            } else if (cmdACT.equals("newBARSTRU")) {
                if (!us.hasPriv("SysLoan_listBARSTRU")) {
                    xmlUtils.errorHTML(res, "您没有条码结构参数设置的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    // Barcode logs take SIGN, TOTALLEN and TRANSFORMLETTER from the request
                    // parameters.
                    us.log(con, "03201", req.getParameter("SIGN"),
                            req.getParameter("TOTALLEN"),
                            req.getParameter("TRANSFORMLETTER"), "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updBARSTRU")) {
                if (!us.hasPriv("SysLoan_listBARSTRU")) {
                    xmlUtils.errorHTML(res, "您没有条码结构参数设置的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    us.log(con, "03202", req.getParameter("SIGN"),
                            req.getParameter("TOTALLEN"),
                            req.getParameter("TRANSFORMLETTER"), "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }

            } else if (cmdACT.equals("delBARSTRU")) {
                if (!us.hasPriv("SysLoan_listBARSTRU")) {
                    xmlUtils.errorHTML(res, "您没有条码结构参数设置的权限！");
                    con.close();
                    return;
                }
                // The row's values are read by rowid before the delete; afterwards the row would
                // be gone and the log could not record them.
                String strSql = "select SIGN,TOTALLEN,vallen,TRANSFORMLETTER from p_barstru where rowid='"
                        + rowid + "'";
                String str = DbUtil.sqlSELECT(con, strSql);
                // The split expects the columns separated by "]]": index 0 SIGN, 1 TOTALLEN, 2
                // vallen, 3 TRANSFORMLETTER. The log takes them in the order 0, 1, 3, 2.
                String[] strArray = str.split("]]");

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "03203", strArray[0], strArray[1], strArray[3], strArray[2]);
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }

            } else if (cmdACT.equals("listLibCommend")) {
                if (!us.hasPriv("Config_libcommend")) {
                    xmlUtils.errorHTML(res, "您没有图书馆荐购参数设置的权限！");
                    con.close();
                    return;
                }
                // start_time and end_time are formatted as YYYY-MM-DD text. 999 sees every
                // library; others see only their own row, without the shared 999 rows used by
                // other lists.
                if (UserLib.equals(glib)) {
                    sql = "select a.libcode,to_char(a.start_time,'YYYY-MM-DD') as start_time,to_char(a.end_time,'YYYY-MM-DD') as end_time,a.recommend_num,rowid from lib_recommend_config a order by libcode";
                } else {
                    sql = "select a.libcode,to_char(a.start_time,'YYYY-MM-DD') as start_time,to_char(a.end_time,'YYYY-MM-DD') as end_time,a.recommend_num,rowid from lib_recommend_config a where libcode='"
                            + UserLib + "'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("inputLibCommend")) { 
                if (!us.hasPriv("Config_libcommend")) {
                    xmlUtils.errorHTML(res, "您没有图书馆荐购参数设置的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editLibCommend")) {
                if (!us.hasPriv("Config_libcommend")) {
                    xmlUtils.errorHTML(res, "您没有图书馆荐购参数设置的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newLibCommend")) {
                // Adding, changing and deleting library recommendation settings each have their
                // own privilege, separate from the one for listing.
                if (!us.hasPriv("Config_addlibcommend")) {
                    xmlUtils.errorHTML(res, "您没有增加图书馆荐购参数的权限！");
                    con.close();
                    return;
                }
                // Only the page's DML runs here; the failure message suggests that the library may
                // already have a settings row.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!可能该分馆已经增加图书馆荐购参数。");
                } else {
                    us.log(con, "05501", "null", req.getParameter("libcode"), "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updLibCommend")) {
                if (!us.hasPriv("Config_updatelibcommend")) {
                    xmlUtils.errorHTML(res, "您没有修改图书馆荐购参数的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!可能分馆代码冲突!");
                } else {
                    us.log(con, "05502", "null", req.getParameter("libcode"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("delLibCommend")) {
                if (!us.hasPriv("Config_deletelibcommend")) {
                    xmlUtils.errorHTML(res, "您没有删除图书馆荐购参数的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "05503", "null", req.getParameter("libcode"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listReaderCommend")) {
                if (!us.hasPriv("Config_Readercommend")) {
                    xmlUtils.errorHTML(res, "您没有读者荐购参数设置的权限！");
                    con.close();
                    return;
                }
                // Scope follows the operator's library code from the session: 999 lists every
                // reader with a recommendation row, and others only readers whose rdlib is their
                // own.
                libcode = us.getLibcode();

                String prePageNum = req.getParameter("prePageNum");
                // Page size defaults to 50 when prePageNum is missing, non-numeric, zero or
                // negative.
                int preNum = 50;
                try {
                    preNum = new Integer(prePageNum).intValue();
                    if (preNum <= 0) {
                        preNum = 50;
                    }
                } catch (Exception e) {
                    preNum = 50;
                }
                int goPage = 0;
                try {
                    goPage = new Integer(req.getParameter("goPage"));
                    // goPage is 1-based on the page and turned into a 0-based index. Values of 1
                    // or less and unparsable input give 0.
                    goPage = --goPage;
                    if (goPage <= 0) {
                        goPage = 0;
                    }
                } catch (Exception e) {
                    goPage = 0;
                }
                // showpagebib is also 1-based but parsed without a fallback, so a missing or
                // non-numeric value throws and ends in the outer ServletException. After the
                // decrement, a value below 0 falls back to goPage. Example: showpagebib 3 gives
                // index 2; showpagebib 0 with goPage 5 gives index 4.
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue();
                showpagebib = --showpagebib;
                if (showpagebib < 0) {
                    showpagebib = goPage;
                }
                String filter = req.getParameter("filter");
                if (libcode.equals("999")) {
                    sql = "select a.rdid,r.rdname,r.rdtype,r.rdlib,r.rdunit,a.amount from reader r,reader_recommend_config a where r.rdid=a.rdid ";
                } else {
                    sql = "select a.rdid,r.rdname,r.rdtype,r.rdlib,r.rdunit,a.amount from reader r,reader_recommend_config a where r.rdid=a.rdid and r.rdlib='" + libcode + "' ";
                }
                String additions = " order by a.rdid asc";
                // filter is appended as SQL text between the base where clause and the ordering.
                // The literal text "null" counts as no filter and becomes empty for the FILTER
                // element.
                if (filter != null && !filter.equals("null")) {
                    sql += filter + additions;
                } else {
                    filter = "";
                    sql += additions;
                }
                // xmlAdmin gets the page size and 0-based page index. A result of "-1" or "-2" is
                // read as an error and "0" as no rows; in this branch both only add MESSAGE
                // elements to sessionXML.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, preNum, showpagebib);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    System.out.println("读者荐购参数设置,查询数据库出错:" + sql);
                    sessionXML += "\n<MESSAGE>查询数据库出错</MESSAGE>";
                }
                if (xmlString.equals("0")) {
                    sessionXML += "\n<MESSAGE>符合条件的记录不存在!</MESSAGE>";
                }
                // Results longer than 23 characters lose their first 23. Shorter strings,
                // including the bare result codes, are placed into ALLDAT unchanged.
                if (xmlString.length() > 23) {
                    xmlString = xmlString.substring(23);
                }
                // Only < and ' are replaced before the filter is echoed inside FILTER.
                if (filter != null && !filter.equals("")) {
                    filter = filter.replaceAll("<", "&lt;");
                    filter = filter.replaceAll("'", "&apos;");
                }
                // ALLDAT holds the rows, the filter, the page size, the 1-based current page and
                // sessionXML. showXSLPage renders it with the requested stylesheet instead of the
                // showXMLPage path used elsewhere.
                xmlString = "<ALLDAT>" + "\n" + xmlString + "\n" + "<FILTER>"
                        + filter
                        + "</FILTER>"
                        + "\n<PREPAGENUM>"
                        + preNum
                        + "</PREPAGENUM>"
                        + "\n<CURPAGEBIB>"
                        + (showpagebib + 1)
                        + "</CURPAGEBIB>"
                        + sessionXML
                        + "\n</ALLDAT>";
                xmlUtils.showXSLPage(res, xmlString, xsl);

            } else if (cmdACT.equals("inputReaderCommend")) {
                if (!us.hasPriv("Config_Readercommend")) {
                    xmlUtils.errorHTML(res, "您没有读者荐购参数设置的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editReaderCommend")) {
                if (!us.hasPriv("Config_Readercommend")) {
                    xmlUtils.errorHTML(res, "您没有读者荐购参数设置的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newReaderCommend")) {
                if (!us.hasPriv("Config_addReadercommend")) {
                    xmlUtils.errorHTML(res, "您没有增加读者荐购参数的权限！");
                    con.close();
                    return;
                }
                // Before inserting, checks that the rdid names an existing reader. Only an exact
                // count of "0" rejects the request, and the check happens before the page's DML
                // runs.
                String count = DbUtil.sqlSELECT(con, "select count(rdid) from reader where rdid='" + req.getParameter("rdid") + "'");
                if (count.equals("0")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!该读者证号不存在！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!可能该读者已经增加荐购参数。");
                } else {
                    us.log(con, "05511", "null", req.getParameter("rdid"), "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updReaderCommend")) {
                if (!us.hasPriv("Config_updateReadercommend")) {
                    xmlUtils.errorHTML(res, "您没有修改读者荐购参数的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    us.log(con, "05512", "null", req.getParameter("rdid"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("batchUpdReaderCommend")) {
                if (!us.hasPriv("Config_updateReadercommend")) {
                    // Answers with bare RESULT XML rather than an HTML page: -2 without privilege,
                    // -3 on any exception, otherwise whatever sqlDML returned.
                    xmlUtils.showXMLPage(res, "<RESULT>-2</RESULT>");
                    con.close();
                    return;
                }
                try{
                    String amount = req.getParameter("amount");
                    String filter = req.getParameter("filter");
                    // amount must parse as a BigDecimal, so a null or non-numeric value throws
                    // before any update and yields -3. The subquery picks the rows: readers of
                    // UserLib unless 999, further narrowed by filter, which is appended before the
                    // closing parenthesis.
                    sql="update reader_recommend_config set amount="+new java.math.BigDecimal(amount.trim())+" where rowid in " +
                            "(select a.rowid from reader r,reader_recommend_config a where r.rdid=a.rdid ";
                    if (!UserLib.equals("999")) {
                        sql += "and r.rdlib='" + UserLib + "' ";
                    }
                    String additions = ")";
                    if (filter != null && !filter.equals("null")) {
                        sql += filter + additions;
                    } else {
                        filter = "";
                        sql += additions;
                    }
                    String ret = DbUtil.sqlDML(con,sql);
                    xmlUtils.showXMLPage(res,"<RESULT>"+ret+"</RESULT>");
                }catch(Exception e){
                    System.out.println("批修改荐购金额出错："+e.toString()+"\nsql="+sql);
                    xmlUtils.showXMLPage(res,"<RESULT>-3</RESULT>");
                }
            } else if (cmdACT.equals("delReaderCommend")) {
                if (!us.hasPriv("Config_deleteReadercommend")) {
                    xmlUtils.errorHTML(res, "您没有删除图书馆荐购参数的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "05513", "null", req.getParameter("rdid"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listRdtypeFUN")) {
                if (!us.hasPriv("Config_rdtype_fuction")) {
                    xmlUtils.errorHTML(res, "您没有点菜式办证功能管理的权限！");
                    con.close();
                    return;
                }
                // Function rows for point-and-choose card issuing: all libraries for 999, shared
                // 999 rows plus the operator's own for others, ordered by libcode.
                if (UserLib.equals(glib)) {
                    sql = "select a.*,rowid from rdtype_fuction a order by libcode";
                } else {
                    sql = "select a.*,rowid from rdtype_fuction a where libcode='999' or libcode='" + UserLib + "' order by libcode";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editRdtypeFUN")) {
                if (!us.hasPriv("Config_rdtype_fuction")) {
                    xmlUtils.errorHTML(res, "您没有点菜式办证功能管理的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newRdtypeFUN")) {
                if (!us.hasPriv("Config_Addrdtype_fuction")) {
                    xmlUtils.errorHTML(res, "您没有增加点菜式办证功能的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    us.log(con, "05521", "null", req.getParameter("FKEY"), req.getParameter("FNAME"), "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updRdtypeFUN")) {
                if (!us.hasPriv("Config_Updrdtype_fuction")) {
                    xmlUtils.errorHTML(res, "您没有修改点菜式办证功能的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    us.log(con, "05522", "null", req.getParameter("fkey"), "", req.getParameter("FKEY"));
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("delRdtypeFUN")) {
                if (!us.hasPriv("Config_Delrdtype_fuction")) {
                    xmlUtils.errorHTML(res, "您没有删除点菜式办证功能的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "05523", "null", req.getParameter("fkey"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listRdtypeRelevance")) {
                if (!us.hasPriv("Config_fun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有点菜式办证功能对应关系管理的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    sql = "select a.*,rowid from function_relevance a order by libcode";
                } else {
                    sql = "select a.*,rowid from function_relevance a where libcode='999' or libcode='" + UserLib + "' order by libcode";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editRdtypeRelevance")) {
                if (!us.hasPriv("Config_fun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有点菜式办证功能对应关系管理的权限！");
                    con.close();
                    return;
                }
                // tmpSql lists conflicting function code pairs. Most operators get the shared 999
                // pairs and their own; a 999 operator gets only the 999 pairs.
                String tmpSql = "select funcode1,funcode2 from function_opposide where (libcode ='999' or libcode='" + UserLib + "')";
                if (UserLib.equals(glib)) {
                    // Where and order clauses are appended to the page's sql, so that sql must end
                    // just before them. A second query lists functions with their deposit.
                    sql += " order by libcode asc,readertype asc"
                            + " ]] select f_key,f_name,libcode,deposit from rdtype_fuction order by libcode asc,f_key asc";
                    tmpSql = "select funcode1,funcode2 from function_opposide where libcode ='999'";
                } else {
                    sql += " where libcode='999' or libcode ='" + UserLib + "' order by libcode asc,readertype asc"
                            + " ]] select f_key,f_name,libcode,deposit from rdtype_fuction where libcode='999' or libcode ='" + UserLib + "' order by libcode asc,f_key asc";
                }
                String opposideStr = DbUtil.sqlSELECT(con, tmpSql);
                // The result's " [[ " separators become ";" and its "]]" separators become ":".
                // For example, "F1]]F2 [[ F3]]F4" becomes "F1:F2;F3:F4". A "-1" result is left as
                // is.
                if (opposideStr != null && !opposideStr.equals("-1")) {
                    opposideStr = opposideStr.replaceAll(" \\[\\[ ", ";");
                    opposideStr = opposideStr.replaceAll("\\]\\]", ":");
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // OPPOSIDESTR is merged after sessionXML, so the page receives the pairs in one
                // flat string.
                xmlString = xmlUtils.xmlMerg(xmlString, "<OPPOSIDESTR>" + opposideStr + "</OPPOSIDESTR>");
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newRdtypeRelevance")) {
                if (!us.hasPriv("Config_Addfun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有增加点菜式办证功能对应关系的权限！");
                    con.close();
                    return;
                }
                // One sequence value replaces every "?" in the page's sql, so all statements of
                // the batch share the same id. The id is also the log key.
                String idSql = "select function_relevance_sq.nextval from dual";
                String id = DbUtil.sqlSELECT(con, idSql);
                sql = sql.replaceAll("\\?", id);
                retString = DbUtil.doDML(con, sql, "batchDML");
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败,请检查是否同一个馆同一读者类型或者同一功能代码组合已经添加了!");
                } else {
                    us.log(con, "05531", id, "", req.getParameter("RDTYPE"), "");
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updRdtypeRelevance")) {
                if (!us.hasPriv("Config_Updfun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有修改点菜式办证功能对应关系的权限！");
                    con.close();
                    return;
                }
                // Update and delete of these links run the page's DML with the request's mod. The
                // log takes id, rowid and rdtype from the request, not from the table.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败，请检查是否同一个馆同一读者类型或者同一功能代码组合已经存在了!");
                } else {
                    String id = req.getParameter("id");
                    us.log(con, "05532", id, req.getParameter("rowid"), req.getParameter("rdtype"), "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("delRdtypeRelevance")) {
                if (!us.hasPriv("Config_Delfun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有删除点菜式办证功能对应关系的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    String id = req.getParameter("id");
                    us.log(con, "05533", id, req.getParameter("rowid"), req.getParameter("rdtype"), "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listRdtypeOpposide")) {
                if (!us.hasPriv("Config_fun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有点菜式办证功能对应关系管理的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    // Joins rdtype_fuction twice, once per function code, so each side of a
                    // conflicting pair carries its own name.
                    sql = "select a.rowid,a.funcode1,b.f_name as funname1,a.funcode2,c.f_name as funname2,a.libcode" +
                            " from function_opposide a, rdtype_fuction b, rdtype_fuction c where a.funcode1=b.f_key and a.funcode2=c.f_key " +
                            " order by libcode asc,funcode1 asc";
                } else {
                    sql = "select a.rowid,a.funcode1,b.f_name as funname1,a.funcode2,c.f_name as funname2,a.libcode" +
                            " from function_opposide a, rdtype_fuction b, rdtype_fuction c where a.funcode1=b.f_key and a.funcode2=c.f_key and (a.libcode='999'" +
                            " or a.libcode='" + UserLib + "') order by libcode asc,funcode1 asc";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editRdtypeOpposide")) {
                if (!us.hasPriv("Config_fun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有点菜式办证功能对应关系管理的权限！");
                    con.close();
                    return;
                }
                if (UserLib.equals(glib)) {
                    // The function list is appended to the page's sql as a second query, scoped
                    // like the other function lists.
                    sql += " ]] select f_key,f_name,libcode,deposit from rdtype_fuction order by libcode asc,f_key asc";
                } else {
                    sql += " ]] select f_key,f_name,libcode,deposit from rdtype_fuction where (libcode='999'" +
                            " or libcode ='" + UserLib + "') order by libcode asc,f_key asc";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newRdtypeOpposide")) {
                if (!us.hasPriv("Config_Addfun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有增加点菜式办证功能对应关系的权限！");
                    con.close();
                    return;
                }
                // Conflicting pairs are logged by function codes from the request. Insert leaves
                // the rowid slot empty; update and delete fill it.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    us.log(con, "05541", "null", "", req.getParameter("funcode1"), req.getParameter("funcode2"));
                    xmlUtils.errorHTML(res, "新增记录操作成功 !");
                }
            } else if (cmdACT.equals("updRdtypeOpposide")) {
                if (!us.hasPriv("Config_Updfun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有修改点菜式办证功能对应关系的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    us.log(con, "05542", "null", req.getParameter("rowid"), req.getParameter("funcode1"), req.getParameter("funcode2"));
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("delRdtypeOpposide")) {
                if (!us.hasPriv("Config_Delfun_relevance")) {
                    xmlUtils.errorHTML(res, "您没有删除点菜式办证功能对应关系的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "05543", "null", req.getParameter("rowid"), req.getParameter("funcode1"), req.getParameter("funcode2"));
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listHotLableCategory")) {
                if (!us.hasPriv("hotLable_bookClass_manage")) {
                    xmlUtils.errorHTML(res, "您没有热门标签分类管理的权限！");
                    con.close();
                    return;
                }
                // Same paging rules as the reader recommendation list, except that a "0" result is
                // cleared to an empty string here before wrapping.
                String prePageNum = req.getParameter("prePageNum");
                int preNum = 50;
                try {
                    preNum = new Integer(prePageNum).intValue();
                    if (preNum <= 0) {
                        preNum = 50;
                    }
                } catch (Exception e) {
                    preNum = 50;
                }
                int goPage = 0;
                try {
                    goPage = new Integer(req.getParameter("goPage"));
                    goPage = --goPage;
                    if (goPage <= 0) {
                        goPage = 0;
                    }
                } catch (Exception e) {
                    goPage = 0;
                }
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue();
                showpagebib = --showpagebib;
                if (showpagebib < 0) {
                    showpagebib = goPage;
                }
                String filter = req.getParameter("filter");
                // Not scoped by library. filter is appended after the join condition, so it starts
                // with its own and.
                sql = "select a.hot_label_id,a.book_class,a.rowid,h.name,h.p_id,h.content from hot_label_category a,hot_lable_name h where a.hot_label_id=h.id";
                // nlssort with SCHINESE_PINYIN_M orders names by pinyin within each book class.
                String additions = " order by a.book_class asc,nlssort(h.name,'NLS_SORT=SCHINESE_PINYIN_M') asc";
                if (filter != null && !filter.equals("null")) {
                    sql += filter + additions;
                } else {
                    filter = "";
                    sql += additions;
                }
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, preNum, showpagebib);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    System.out.println("热门标签分类管理,查询数据库出错:" + sql);
                    sessionXML += "\n<MESSAGE>热门标签分类管理,查询数据库出错</MESSAGE>";
                }
                if (xmlString.equals("0")) {
                    xmlString = "";
                    sessionXML += "\n<MESSAGE>符合条件的记录不存在!</MESSAGE>";
                }
                if (xmlString.length() > 23) {
                    xmlString = xmlString.substring(23);
                }
                if (filter != null && !filter.equals("")) {
                    filter = filter.replaceAll("<", "&lt;");
                    filter = filter.replaceAll("'", "&apos;");
                }
                xmlString = "<ALLDAT>" + "\n" + xmlString + "\n" + "<FILTER>"
                        + filter
                        + "</FILTER>"
                        + "\n<PREPAGENUM>"
                        + preNum
                        + "</PREPAGENUM>"
                        + "\n<CURPAGEBIB>"
                        + (showpagebib + 1)
                        + "</CURPAGEBIB>"
                        + sessionXML
                        + "\n</ALLDAT>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("delHotLableCategory")) {
                if (!us.hasPriv("hotLable_bookClass_manage")) {
                    xmlUtils.errorHTML(res, "您没有热门标签分类管理的权限！");
                    con.close();
                    return;
                }
                // Deletes use the page's DML; this branch writes no log entry.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            } else if (cmdACT.equals("listRegisterConfirm")) {
                if (!us.hasPriv("opac_register_confirm")) {
                    xmlUtils.errorHTML(res, "您没有OPAC注册协议维护的权限！");
                    con.close();
                    return;
                }
                String prePageNum = req.getParameter("prePageNum");
                int preNum = 50;
                try {
                    preNum = new Integer(prePageNum).intValue();
                    if (preNum <= 0) {
                        preNum = 50;
                    }
                } catch (Exception e) {
                    preNum = 50;
                }
                int goPage = 0;
                try {
                    goPage = new Integer(req.getParameter("goPage"));
                    goPage = --goPage;
                    if (goPage <= 0) {
                        goPage = 0;
                    }
                } catch (Exception e) {
                    goPage = 0;
                }
                int showpagebib = new Integer(req.getParameter("showpagebib")).intValue();
                showpagebib = --showpagebib;
                if (showpagebib < 0) {
                    showpagebib = goPage;
                }
                String filter = req.getParameter("filter");
                // filter follows the FROM clause directly, so it has to begin with its own where.
                // Rows come ordered by parentid, then by show_order from highest to lowest.
                sql = "select * from opac_register_confirm ";
                String additions = " order by parentid asc,show_order desc";
                if (filter != null && !filter.equals("null")) {
                    sql += filter + additions;
                } else {
                    filter = "";
                    sql += additions;
                }
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, preNum, showpagebib);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    System.out.println("OPAC注册协议管理,查询数据出错:" + sql);
                    sessionXML += "\n<MESSAGE>OPAC注册协议管理,查询数据出错</MESSAGE>";
                }
                if (xmlString.equals("0")) {
                    xmlString = "";
                    sessionXML += "\n<MESSAGE>符合条件的记录不存在!</MESSAGE>";
                }
                if (xmlString.length() > 23) {
                    xmlString = xmlString.substring(23);
                }
                if (filter != null && !filter.equals("")) {
                    filter = filter.replaceAll("<", "&lt;");
                    filter = filter.replaceAll("'", "&apos;");
                }
                xmlString = "<ALLDAT>" + "\n" + xmlString + "\n" + "<FILTER>"
                        + filter
                        + "</FILTER>"
                        + "\n<PREPAGENUM>"
                        + preNum
                        + "</PREPAGENUM>"
                        + "\n<CURPAGEBIB>"
                        + (showpagebib + 1)
                        + "</CURPAGEBIB>"
                        + sessionXML
                        + "\n</ALLDAT>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
            } else if (cmdACT.equals("inputRegisterConfirm")) {
                if (!us.hasPriv("opac_register_confirm")) {
                    xmlUtils.errorHTML(res, "您没有OPAC注册协议维护的权限！");
                    con.close();
                    return;
                }
                String parentid = req.getParameter("parentid");
                // parentid defaults to "0" and is echoed as PARENTID with the session XML.
                if (parentid == null || parentid.equals("")) parentid = "0";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                // Lists top-level entries, those with parentid 0, showing the first 10 characters
                // of content; Oracle reads substr position 0 as 1. substring(24) drops the first
                // 24 characters of the result and needs at least that many.
                String xml = DbUtil.xmlQuery(con, "select id,substr(content,0,10) as content from opac_register_confirm where parentid=0");
                xmlString = xmlUtils.xmlMerg(xmlString, "<XML>" + xml.substring(24) + "</XML>");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML + "<PARENTID>" + parentid + "</PARENTID>");
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editRegisterConfirm")) {
                if (!us.hasPriv("opac_register_confirm")) {
                    xmlUtils.errorHTML(res, "您没有OPAC注册协议维护的权限！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                // Same parent list as the input form, merged before the session XML.
                String xml = DbUtil.xmlQuery(con, "select id,substr(content,0,10) as content from opac_register_confirm where parentid=0");
                xmlString = xmlUtils.xmlMerg(xmlString, "<XML>" + xml.substring(24) + "</XML>");
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newRegisterConfirm")) {
                if (!us.hasPriv("opac_register_confirm")) {
                    xmlUtils.errorHTML(res, "您没有OPAC注册协议维护的权限！");
                    con.close();
                    return;
                }
                // The sequence value replaces only the first {{ID}} placeholder in the page's sql
                // and becomes the log key.
                String id = DbUtil.sqlSELECT(con, "select opac_register_confirm_seq.nextval from dual");
                sql = sql.replaceFirst("\\{\\{ID\\}\\}", id);
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    us.log(con, "06201", "null", id, "", "");
                    xmlUtils.errorHTML(res, "新增记录操作成功!");
                }
            } else if (cmdACT.equals("updRegisterConfirm")) {
                if (!us.hasPriv("opac_register_confirm")) {
                    xmlUtils.errorHTML(res, "您没有OPAC注册协议维护的权限！");
                    con.close();
                    return;
                }
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    us.log(con, "06202", "null", req.getParameter("id"), "", "");
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                }
            } else if (cmdACT.equals("delRegisterConfirm")) {
                if (!us.hasPriv("opac_register_confirm")) {
                    xmlUtils.errorHTML(res, "您没有OPAC注册协议维护的权限！");
                    con.close();
                    return;
                }
                String id = req.getParameter("id");
                // The page's sql is not used here; the id request value is spliced into the delete
                // as a number without quotes.
                sql = "delete from opac_register_confirm where id=" + id;
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    us.log(con, "06203", "null", req.getParameter("id"), "", "");
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                }
            }
            // Closes on the normal path; finally then sees a closed connection and skips its own
            // close.
            con.close();
        } catch (Exception e) {
            // Any exception, including SQLException and the parsing exceptions raised in the
            // branches, is rethrown as ServletException with only its text; the original is not
            // chained as the cause.
            throw new ServletException(e.toString());
        } finally {
            try {
                // Covers the exception path; the isClosed check avoids a second close, and a
                // failure while closing is ignored.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException esql) {
            }
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST take the same path, so every command works with either method.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
