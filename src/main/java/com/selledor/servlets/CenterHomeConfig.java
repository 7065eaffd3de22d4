/*
 * Maintains the center-wide configuration tables (sub-center addresses, center loan rules and
 * per-library local loan rules) and switches readers into or out of the center lending service.
 * The request parameter cmdACT picks the action. Every request runs through processRequest. It
 * requires a UserSession stored under "op", takes a connection from the shared DbConnectionCache,
 * and checks the library code and a named privilege. It then builds SQL text with sqlEscape,
 * sqlNumber and sqlInList and hands it to DbUtil. List and form actions render query results
 * merged with the session XML. Write actions show a message page and add an audit entry through
 * CenterUtil.homeLog only when doDML did not return "-1". The reader-service actions also log in
 * to the host server over HTTP and add its rule and loan XML to the page.
 */
package com.selledor.servlets;

import com.selledor.utils.CenterServiceUtil;
import com.selledor.utils.CenterUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The container shares one instance across concurrent requests, so the only instance state is the
 * connection cache; every other value lives in processRequest's locals.
 */
public class CenterHomeConfig extends HttpServlet {

    /**
     * Set once in init and read by every request; each request takes its own Connection from it
     * and never shares one with another request.
     */
    DbConnectionCache cp;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // A failure here is rethrown as ServletException, so the container does not put the
            // servlet into service with cp still null.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    public void destroy() {
    }

    //转义SQL字符串常量中的单引号，null保持不变
    private static String sqlEscape(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Brien
        // becomes O''Brien; callers always add the surrounding quotes themselves.
        return value == null ? null : value.replace("'", "''");
    }

    //将数值参数按数字格式输出为SQL字面量
    private static String sqlNumber(String value) {
        // Parsing through BigDecimal means only numeric text reaches the SQL, written without
        // exponent: " 1e3 " becomes 1000 and "0.50" stays 0.50. Null, empty or non-numeric input
        // throws, and the outer catch in processRequest turns that into the generic error page
        // before any statement runs.
        return new BigDecimal(value.trim()).toPlainString();
    }

    //将逗号分隔的代码列表输出为带引号的SQL列表
    private static String sqlInList(String value) {
        // Builds the body of an IN (...) list; every code comes out quoted and escaped whether or
        // not the caller quoted it.
        StringBuilder sb = new StringBuilder();
        // String.split drops trailing empty items, so "001,002," yields '001','002'; an empty
        // string still yields one item and produces ''.
        for (String item : value.split(",")) {
            String code = item.trim();
            // Strips one pair of surrounding quotes the caller may already have added, so "'001',
            // 002" and "001,002" both give '001','002'; a bare '' becomes an empty code.
            if (code.length() >= 2 && code.startsWith("'") && code.endsWith("'")) {
                code = code.substring(1, code.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(sqlEscape(code)).append('\'');
        }
        return sb.toString();
    }

    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws
            ServletException, IOException {
        // Must run before the first getParameter call, otherwise Chinese form values would be
        // decoded with the container's default charset.
        req.setCharacterEncoding("UTF-8");
        HttpSession session = req.getSession(true);
        // The login page stores the UserSession under "op". Without it nothing else runs and no
        // connection is taken.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // Read once and merged into every rendered page, so the stylesheets always receive the
        // operator's session data alongside the query rows.
        String sessionXML = us.getSessionXML();
        Connection con = null;
        try {
            // The connection is taken before cmdACT is even read; the finally block at the end
            // returns it on every path, including the early returns that skip con.close().
            con = cp.getConnection();
            // A missing cmdACT makes equals throw a NullPointerException, which the outer catch
            // reports as the generic error page.
            String cmdACT = req.getParameter("cmdACT");
            if (cmdACT.equals("checkRemoteRdid")) {
            } else if (cmdACT.equals("listCenterAddress")) {
                // Address maintenance is limited to sessions whose library code is 999; the
                // library check runs before the privilege check, so other libraries see the
                // library message even if they hold the privilege.
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心地址参数只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_listAddress")) {
                    xmlUtils.errorHTML(res, "您没有查看分中心地址列表的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                // Lists every configured sub-center address without the passwd column; the xsl
                // parameter names the stylesheet that doSEL applies in oneXSL mode.
                String addressSql = "select libsign,libname,ipaddress,port,centercode,centername,loginid,hostsign from p_centeraddress";
                String xmlString = DbUtil.doSEL(con, addressSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newCenterAddress")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心地址参数只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_addAddress")) {
                    xmlUtils.errorHTML(res, "您没有增加分中心地址的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                // rownum < 1 is an Oracle condition that matches no row, so the query returns the
                // same columns as the list with no data, for a blank entry form.
                String addressSql = "select libsign,libname,ipaddress,port,centercode,centername,loginid,hostsign from p_centeraddress where rownum < 1";
                String xmlString = DbUtil.doSEL(con, addressSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editCenterAddress")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心地址参数只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_editAddress")) {
                    xmlUtils.errorHTML(res, "您没有修改分中心地址的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String centerCode = req.getParameter("centerCode");
                // Unlike the list query, the edit query selects passwd too, so the edit form can
                // show and resubmit the stored value.
                String addressSql = "select libsign,libname,ipaddress,port,centercode,centername,loginid,passwd,hostsign from p_centeraddress where centercode = '" + sqlEscape(centerCode) + "'";
                String xmlString = DbUtil.doSEL(con, addressSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("addCenterAddress")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心地址参数只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_addAddress")) {
                    xmlUtils.errorHTML(res, "您没有增加分中心地址的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String libSign = req.getParameter("libSign");
                String libName = req.getParameter("libName");
                String ipAddress = req.getParameter("ipAddress");
                String port = req.getParameter("port");
                String centerCode = req.getParameter("centerCode");
                String centerName = req.getParameter("centerName");
                String loginId = req.getParameter("loginId");
                String passwd = req.getParameter("passwd");
                String hostSign = req.getParameter("hostSign");

                String checkNoSql = "select count(*) from p_centeraddress where centercode ='" + sqlEscape(centerCode) + "'";
                // The insert text is built before the duplicate checks, so a non-numeric hostSign
                // makes sqlNumber throw before any query touches the database.
                String insertSql = "insert into p_centeraddress(libsign,libname,ipaddress,port,centercode,centername,loginid,passwd,hostsign) values ('" +
                        sqlEscape(libSign) + "','" + sqlEscape(libName) + "','" + sqlEscape(ipAddress) + "','" + sqlEscape(port) + "','" + sqlEscape(centerCode) + "','" + sqlEscape(centerName) + "','" + sqlEscape(loginId) + "','" + sqlEscape(passwd) + "'," + sqlNumber(hostSign) + ")";
                // The count comes back as text, so only the exact string "0" counts as no existing
                // row with this centerCode.
                String checkNo = DbUtil.sqlSELECT(con, checkNoSql);
                if (!checkNo.equals("0")) {
                    xmlUtils.errorHTML(res, "增加记录失败！分中心代码[" + centerCode + "],数据库里已有这条记录了.");
                    con.close();
                    return;
                }
                String checkHostSql = "select count(*) from p_centeraddress where hostsign=1";
                // Only one address may carry hostsign=1; the extra check runs only when the
                // submitted hostSign is exactly the string "1".
                if (hostSign.equals("1")) {
                    String checkHostStr = DbUtil.sqlSELECT(con, checkHostSql);
                    if (!checkHostStr.equals("0")) {
                        xmlUtils.errorHTML(res, "增加记录失败！数据库里已有一条分中心主服务器记录了.");
                        con.close();
                        return;
                    }
                }
                // doDML reporting "-1" is the only case treated as failure; any other return
                // counts as success and is logged with the center code as the target.
                String insertRet = DbUtil.doDML(con, insertSql, "oneDML");
                if (insertRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "增加记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90301", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, centerCode, "", "");
                    xmlUtils.errorHTML(res, "增加记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("updateCenterAddress")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心地址参数只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_editAddress")) {
                    xmlUtils.errorHTML(res, "您没有修改分中心地址的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String libSign = req.getParameter("libSign");
                String libName = req.getParameter("libName");
                String ipAddress = req.getParameter("ipAddress");
                String port = req.getParameter("port");
                String centerCode = req.getParameter("centerCode");
                String centerName = req.getParameter("centerName");
                String loginId = req.getParameter("loginId");
                String passwd = req.getParameter("passwd");
                String hostSign = req.getParameter("hostSign");

                // SET and WHERE both use the submitted centerCode, so this action can change every
                // column of an existing row except its center code.
                String updateSql = "update p_centeraddress set libsign='" + sqlEscape(libSign) + "',libname='" + sqlEscape(libName) +
                        "',ipaddress='" + sqlEscape(ipAddress) + "',port='" + sqlEscape(port) + "',centercode='" + sqlEscape(centerCode) + "',centername='" + sqlEscape(centerName) +
                        "',loginid='" + sqlEscape(loginId) + "',passwd='" + sqlEscape(passwd) + "'," + "hostsign=" + sqlNumber(hostSign) + " where centercode='" + sqlEscape(centerCode) + "'";
                // Allows hostSign 1 when no host row exists or the host row is this same center.
                // For example, if C01 is the host, updating C01 with hostSign 1 passes, while
                // updating C02 with hostSign 1 is rejected.
                String checkHostSql = "select centercode from p_centeraddress where hostsign=1";
                if (hostSign.equals("1")) {
                    String checkHostStr = DbUtil.sqlSELECT(con, checkHostSql);
                    checkHostStr = checkHostStr.trim();
                    if (checkHostStr.length() > 0 && !checkHostStr.equals(centerCode.trim())) {
                        xmlUtils.errorHTML(res, "增加记录失败！数据库里已有一条分中心主服务器记录了.");
                        con.close();
                        return;
                    }
                }
                String updateRet = DbUtil.doDML(con, updateSql, "oneDML");
                if (updateRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "修改记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90302", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, centerCode, "", "");
                    xmlUtils.errorHTML(res, "修改记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("deleteCenterAddress")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心地址参数只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_deleteAddress")) {
                    xmlUtils.errorHTML(res, "您没有删除分中心地址的权限！");
                    con.close();
                    return;
                }
                String centerCode = req.getParameter("centerCode");
                // Deletes by center code with no existence check; any doDML result other than "-1"
                // is reported and logged as a successful delete.
                String deleteSql = "delete from p_centeraddress where centercode='" + sqlEscape(centerCode) + "'";
                String deleteRet = DbUtil.doDML(con, deleteSql, "oneDML");
                if (deleteRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "删除记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90303", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, centerCode, "", "");
                    xmlUtils.errorHTML(res, "删除记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("listCenterLoan")) {
                // Listing loan rules needs only the privilege; unlike the write actions below, any
                // library may view them.
                if (!us.hasPriv("Center_listLoan")) {
                    xmlUtils.errorHTML(res, "您没有查看分中心流通规则列表的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String addressSql = "select c_ruleno,description,price,borrowdate,loannum,overfee,maxfee,renewnum,overborrow,maxduty,deposit from p_centerloan";
                String xmlString = DbUtil.doSEL(con, addressSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newCenterLoan")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心流通规则只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_addLoan")) {
                    xmlUtils.errorHTML(res, "您没有增加分中心流通规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                // Matches no row, as in newCenterAddress, so the empty form gets the loan-rule
                // columns without data.
                String addressSql = "select c_ruleno,description,price,borrowdate,loannum,overfee,maxfee,renewnum,overborrow,maxduty,deposit from p_centerloan where rownum<1";
                String xmlString = DbUtil.doSEL(con, addressSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editCenterLoan")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心流通规则只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_editLoan")) {
                    xmlUtils.errorHTML(res, "您没有编辑分中心流通规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String ruleNo = req.getParameter("ruleNo");
                String ruleSql = "select c_ruleno,description,price,borrowdate,loannum,overfee,maxfee,renewnum,overborrow,maxduty,deposit from p_centerloan where c_ruleno='" + sqlEscape(ruleNo) + "'";
                String xmlString = DbUtil.doSEL(con, ruleSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("addCenterLoan")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心流通规则只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_addLoan")) {
                    xmlUtils.errorHTML(res, "您没有增加分中心流通规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String ruleNo = req.getParameter("ruleNo");
                String description = req.getParameter("description");
                String price = req.getParameter("price");
                String borrowDate = req.getParameter("borrowDate");
                String loanNum = req.getParameter("loanNum");
                String overFee = req.getParameter("overFee");
                String maxFee = req.getParameter("maxFee");
                String renewNum = req.getParameter("renewNum");
                String overBorrow = req.getParameter("overBorrow");
                String maxDuty = req.getParameter("maxDuty");
                String deposit = req.getParameter("deposit");

                String checkNoSql = "select count(*) from p_centerloan where c_ruleno='" + sqlEscape(ruleNo) + "'";
                // Every column except c_ruleno and description passes through sqlNumber, so a
                // blank numeric field aborts the whole action with the generic error page and
                // nothing is inserted.
                String insertSql = "insert into p_centerloan(c_ruleno,description,price,borrowdate,loannum,overfee,maxfee,renewnum,overborrow,maxduty,deposit) values ('" +
                        sqlEscape(ruleNo) + "','" + sqlEscape(description) + "'," + sqlNumber(price) + "," + sqlNumber(borrowDate) + "," + sqlNumber(loanNum) + "," + sqlNumber(overFee) + "," + sqlNumber(maxFee) + "," + sqlNumber(renewNum) + "," + sqlNumber(overBorrow) + "," + sqlNumber(maxDuty) + "," + sqlNumber(deposit) + ")";
                String checkNo = DbUtil.sqlSELECT(con, checkNoSql);
                if (!checkNo.equals("0")) {
                    xmlUtils.errorHTML(res, "增加记录失败！分中心流通规则号[" + ruleNo + "],数据库里已有这条记录了.");
                    con.close();
                    return;
                }
                String insertRet = DbUtil.doDML(con, insertSql, "oneDML");
                if (insertRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "增加记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90201", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, ruleNo, "", "");
                    xmlUtils.errorHTML(res, "增加记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("updateCenterLoan")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心流通规则只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_editLoan")) {
                    xmlUtils.errorHTML(res, "您没有修改分中心流通规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String ruleNo = req.getParameter("ruleNo");
                String description = req.getParameter("description");
                String price = req.getParameter("price");
                String borrowDate = req.getParameter("borrowDate");
                String loanNum = req.getParameter("loanNum");
                String overFee = req.getParameter("overFee");
                String maxFee = req.getParameter("maxFee");
                String renewNum = req.getParameter("renewNum");
                String overBorrow = req.getParameter("overBorrow");
                String maxDuty = req.getParameter("maxDuty");
                String deposit = req.getParameter("deposit");

                // c_ruleno only appears in the WHERE clause, so a rule number cannot be changed
                // here; an unknown ruleNo simply updates no row.
                String updateSql = "update p_centerloan set description='" + sqlEscape(description) + "',price=" + sqlNumber(price) + ",borrowdate=" +
                        sqlNumber(borrowDate) + ",loannum=" + sqlNumber(loanNum) + ",overfee=" + sqlNumber(overFee) + "," + "maxfee=" + sqlNumber(maxFee) + ",renewnum=" + sqlNumber(renewNum) + "," +
                        "overborrow=" + sqlNumber(overBorrow) + ",maxduty=" + sqlNumber(maxDuty) + ",deposit=" + sqlNumber(deposit) + " where c_ruleno='" + sqlEscape(ruleNo) + "'";
                String updateRet = DbUtil.doDML(con, updateSql, "oneDML");
                if (updateRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "修改记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90202", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, ruleNo, "", "");
                    xmlUtils.errorHTML(res, "修改记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("deleteCenterLoan")) {
                if (!us.getLibcode().equals("999")) {
                    xmlUtils.errorHTML(res, "对不起！分中心流通规则只有中心馆999馆的系统管理员才有权限配置。");
                    return;
                } else if (!us.hasPriv("Center_deleteLoan")) {
                    xmlUtils.errorHTML(res, "您没有删除分中心流通规则的权限！");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("ruleNo");
                String deleteSql = "delete from p_centerloan where c_ruleno='" + sqlEscape(ruleNo) + "'";
                String deleteRet = DbUtil.doDML(con, deleteSql, "oneDML");
                if (deleteRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "删除记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90203", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, ruleNo, "", "");
                    xmlUtils.errorHTML(res, "删除记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("listLocalRule")) {
                if (!us.hasPriv("Center_listLocalRule")) {
                    xmlUtils.errorHTML(res, "您没有查看本馆分中心外借规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String libCode = us.getLibcode();
                String condition = "";
                // Library 999 sees the local rules of every library; any other library sees only
                // rows with its own libcode.
                if (!libCode.equals("999")) {
                    condition = " where libcode='" + libCode + "'";
                }
                String sql = "select ruleno,description,libcode,liblocal,booktype,pass from p_localloan" + condition;
                String xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("newLocalRule")) {
                if (!us.hasPriv("Center_addLocalRule")) {
                    xmlUtils.errorHTML(res, "您没有增加本馆分中心外借规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String libCode = us.getLibcode();
                String condition1 = "";
                String condition2 = "";
                if (!libCode.equals("999")) {
                    condition1 = " where libcode='" + libCode + "'";
                    // Borrower types are filtered more loosely than locations: a branch library
                    // also gets the rows owned by library 999 besides its own.
                    condition2 = " where libcode='" + libCode + "' or libcode='999'";
                }
                // Three selects are packed into one string separated by "]]" and given to doSEL in
                // batchXSL mode, unlike the single-query oneXSL actions. They supply the library,
                // location and borrower-type choices for the form.
                String sql = " select libcode,simplename from p_libcode " +
                        "]] select localcode,name from p_local" + condition1 +
                        " ]] select cirtype,name from p_bctype" + condition2;
                String xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("editLocalRule")) {
                if (!us.hasPriv("Center_editLocalRule")) {
                    xmlUtils.errorHTML(res, "您没有编辑本馆分中心外借规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String ruleNo = req.getParameter("ruleNo");
                String libCode = us.getLibcode();
                String condition1 = "";
                String condition2 = "";
                if (!libCode.equals("999")) {
                    condition1 = " where libcode='" + libCode + "'";
                    condition2 = " where libcode='" + libCode + "' or libcode='999'";
                }
                // Same three option queries as newLocalRule plus a fourth that loads the rule
                // being edited. The rule itself is fetched by ruleNo alone, without the library
                // filter.
                String sql = " select libcode,simplename from p_libcode " +
                        "]] select localcode,name from p_local" + condition1 +
                        " ]] select cirtype,name from p_bctype" + condition2 +
                        " ]] select ruleno,description,libcode,liblocal,booktype,pass " +
                        "from p_localloan where ruleno='" + sqlEscape(ruleNo) + "'";
                String xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("addLocalRule")) {
                if (!us.hasPriv("Center_addLocalRule")) {
                    xmlUtils.errorHTML(res, "您没有增加本馆分中心外借规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String ruleNo = req.getParameter("ruleNo");
                String description = req.getParameter("description");
                String libCode = req.getParameter("libCode");
                String libLocal = req.getParameter("libLocal");
                String bookType = req.getParameter("bookType");
                String pass = req.getParameter("pass");
                // Outside library 999 the submitted libCode is ignored and replaced by the
                // operator's own library, so a branch can only create rules for itself.
                if (!us.getLibcode().equals("999")) {
                    libCode = us.getLibcode();
                }

                String checkNoSql = "select count(*) from p_localloan where ruleno='" + sqlEscape(ruleNo) + "'";
                // Two rules are enforced in order: ruleno must be new, then the library must not
                // already have a rule. For example, adding R2 for library 001 fails if 001 already
                // owns R1.
                String checkLibSql = "select count(*) from p_localloan where libcode='" + sqlEscape(libCode) + "'";
                String insertSql = "insert into p_localloan(ruleno,description,libcode,liblocal,booktype,pass) values ('" +
                        sqlEscape(ruleNo) + "','" + sqlEscape(description) + "','" + sqlEscape(libCode) + "','" + sqlEscape(libLocal) + "','" + sqlEscape(bookType) + "'," + sqlNumber(pass) + ")";
                String checkNo = DbUtil.sqlSELECT(con, checkNoSql);
                if (!checkNo.equals("0")) {
                    xmlUtils.errorHTML(res, "增加记录失败！分中心流通本馆规则号[" + ruleNo + "],数据库里已有这条记录了.");
                    con.close();
                    return;
                }
                String checkLib = DbUtil.sqlSELECT(con, checkLibSql);
                if (!checkLib.equals("0")) {
                    xmlUtils.errorHTML(res, "增加记录失败！本馆馆代码[" + libCode + "]已经配置过规则，分中心本地外借规则每一个馆只能配置一条.");
                    con.close();
                    return;
                }
                String insertRet = DbUtil.doDML(con, insertSql, "oneDML");
                if (insertRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "增加记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90101", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, ruleNo, "", "");
                    xmlUtils.errorHTML(res, "增加记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("updateLocalRule")) {
                if (!us.hasPriv("Center_editLocalRule")) {
                    xmlUtils.errorHTML(res, "您没有修改本馆分中心外借规则的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String ruleNo = req.getParameter("ruleNo");
                String description = req.getParameter("description");
                String libCode = req.getParameter("libCode");
                String libLocal = req.getParameter("libLocal");
                String bookType = req.getParameter("bookType");
                String pass = req.getParameter("pass");
                String ruleLimit = "";
                // For branch users libCode is forced to their own library and ruleLimit restricts
                // the update to rows of that library. Naming another library's ruleNo therefore
                // updates nothing; library 999 may move a rule to any library.
                if (!us.getLibcode().equals("999")) {
                    libCode = us.getLibcode();
                    ruleLimit = " and libcode='" + sqlEscape(libCode) + "'";
                }

                String updateSql = "update p_localloan set description='" + sqlEscape(description) + "',libcode='" + sqlEscape(libCode) + "'," +
                        "liblocal='" + sqlEscape(libLocal) + "',bookType='" + sqlEscape(bookType) + "',pass=" + sqlNumber(pass) +
                        " where ruleno='" + sqlEscape(ruleNo) + "'" + ruleLimit;
                String updateRet = DbUtil.doDML(con, updateSql, "oneDML");
                if (updateRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "修改记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90102", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, ruleNo, "", "");
                    xmlUtils.errorHTML(res, "修改记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("deleteLocalRule")) {
                if (!us.hasPriv("Center_deleteLocalRule")) {
                    xmlUtils.errorHTML(res, "您没有删除本馆分中心外借规则的权限！");
                    con.close();
                    return;
                }
                String ruleNo = req.getParameter("ruleNo");
                // Deletes by ruleno alone; the outcome message depends only on doDML not returning
                // "-1".
                String deleteSql = "delete from p_localloan where ruleno='" + sqlEscape(ruleNo) + "'";
                String deleteRet = DbUtil.doDML(con, deleteSql, "oneDML");
                if (deleteRet.equals("-1")) {
                    xmlUtils.errorHTML(res, "删除记录失败！");
                } else {
                    CenterUtil.homeLog(con, "90103", us.getLibcode(), us.getLoginID(),
                            req.getRemoteAddr(), "", 0, ruleNo, "", "");
                    xmlUtils.errorHTML(res, "删除记录成功！");
                }
                con.close();
            } else if (cmdACT.equals("checkRdid")) {
                if (!us.hasPriv("Center_handleService")) {
                    xmlUtils.errorHTML(res, "您没有开通或取消本馆读者分中心通借通还服务的权限！");
                    con.close();
                    return;
                }
                //修改读者开户状态并登记日志，调用远程Servlet获取规则和借阅信息，展示xml
                String xsl = req.getParameter("xsl");
                String rdid = req.getParameter("rdid");
                String handleAction = req.getParameter("handleAction");
                String centerRule = req.getParameter("centerRule");
                String depositStr = req.getParameter("deposit");
                String returnStr = "";
                String readerStr = "";
                String connectFlag = "";
                String libCode = us.getLibcode();
                String handleMsg = "";
                double deposit = 0.0;

                // A missing or non-numeric deposit leaves deposit at 0.0, which later means no
                // account row is written and no deposit log entry is made.
                try {
                    deposit = Double.parseDouble(depositStr);
                } catch (Exception e) {
                }
                // Failures in this block, including a missing handleAction, are swallowed. The
                // page still renders, but returnStr and readerStr stay empty because processReader
                // and getReaderInfoXML are skipped.
                try {
                    CenterServiceUtil serviceUtil = new CenterServiceUtil();

                    // Opening service sets rdcenter=1 and the chosen centerrule on the reader; the
                    // deposit work below runs only if that update did not return "-1".
                    if (handleAction.equals("passService")) { //开户
                        String setRuleSql = "update reader set rdcenter=1,centerrule='" + sqlEscape(centerRule) + "' " +
                                "where rdid='" + sqlEscape(rdid) + "'";
                        String ret = DbUtil.doDML(con, setRuleSql, "oneDML");
                        if (!ret.equals("-1")) {
                            handleMsg = "开通读者分中心通借通还服务成功！";
                            CenterUtil.homeLog(con, "90601", us.getLibcode(), us.getLoginID(),
                                    req.getRemoteAddr(), "", 0, rdid, "", "");
                            // Writes the deposit into center_rdaccount: an insert when the reader
                            // has no row yet, otherwise an update of the existing row. The deposit
                            // log entry keeps the raw parameter text.
                            if (deposit > 0.0) {
                                String isHaveSql = "select count(*) from center_rdaccount where rdid = '" + sqlEscape(rdid) + "'";
                                String isHaveStr = DbUtil.sqlSELECT(con, isHaveSql);
                                if (isHaveStr.equals("0")) {
                                    // deposit is a double concatenated into the SQL, so a
                                    // parameter of 50 is written as 50.0.
                                    String insertAccountSql = "insert into center_rdaccount(rdid, deposit) values ('" + sqlEscape(rdid) + "'," + deposit + ")";
                                    ret = DbUtil.doDML(con, insertAccountSql, "oneDML");
                                } else {
                                    String updateAccountSql = "update center_rdaccount set deposit=" + deposit + " where rdid='" + sqlEscape(rdid) + "'";
                                    ret = DbUtil.doDML(con, updateAccountSql, "oneDML");
                                }
                                //保存押金参数变更日志
                                CenterUtil.homeLog(con, "90507", us.getLibcode(), us.getLoginID(),
                                        req.getRemoteAddr(), "", 0, rdid, depositStr, "");
                            }

                        } else {
                            handleMsg = "开通读者分中心通借通还服务失败！";
                        }
                    }
                    // A separate if rather than else-if; any handleAction other than the two known
                    // values skips both and only redisplays the reader.
                    if (handleAction.equals("cancelService")) { //取消开户
                        String setRuleSql = "update reader set rdcenter=0, centerrule='' where rdid='" + sqlEscape(rdid) + "'";
                        String ret = DbUtil.doDML(con, setRuleSql, "oneDML");
                        if (!ret.equals("-1")) {
                            handleMsg = "取消读者分中心通借通还服务成功！";
                            //更新账户表押金为0
                            String updateAccountSql = "update center_rdaccount set deposit=0 where rdid='" + sqlEscape(rdid) + "'";
                            // The account row is zeroed whenever cancellation succeeds, even if
                            // the reader never had a row; the deposit log entry below is written
                            // only when a positive deposit was submitted.
                            ret = DbUtil.doDML(con, updateAccountSql, "oneDML");
                            //记录日志
                            CenterUtil.homeLog(con, "90602", us.getLibcode(), us.getLoginID(),
                                    req.getRemoteAddr(), "", 0, rdid, "", "");
                            //记录押金日志
                            if (deposit > 0.0) {
                                CenterUtil.homeLog(con, "90508", us.getLibcode(), us.getLoginID(),
                                        req.getRemoteAddr(), "", 0, rdid, depositStr, "");
                            }
                        } else {
                            handleMsg = "取消读者分中心通借通还服务失败！";
                        }
                    }

                    // Runs after the open/cancel step, so the rendered reader data and
                    // processReader result reflect the updated reader row.
                    returnStr = serviceUtil.processReader(con, rdid, 1);
                    readerStr = CenterUtil.getReaderInfoXML(con, rdid);
                } catch (Exception e) {
                }
                //读取远程读者信息
                String loginHostHttp = CenterUtil.getRemoteHttp(con, "", 1, true);
                // This is a static, JVM-wide HttpUnit option, so it affects every WebConversation
                // in the application, not just this one.
                HttpUnitOptions.setExceptionsThrownOnScriptError(false);
                // A WebConversation keeps cookies between requests, so the session opened by the
                // login request below is reused by the handler calls that follow.
                WebConversation WC = new WebConversation();
                String hostHandleHttp = "";
                String hostReturnXML = "";
                String hostLoanXML = "";
                // When getRemoteHttp returns "-1" no request is made and connectFlag stays empty,
                // so the page sees three states: "", "true" or "false".
                if (!loginHostHttp.equals("-1")) {
                    try {
                        WebRequest request = new GetMethodWebRequest(loginHostHttp);
                        WebResponse resp = WC.getResponse(request);
                        String returnText = resp.getText();
                        // The host answers the login URL with a page; the connection counts as
                        // good unless that page contains the login-failure text.
                        if (returnText.indexOf("登陆失败") == -1) {
                            connectFlag = "true";
                            hostHandleHttp = CenterUtil.getRemoteHttp(con, "", 2, true);
                            // Both calls append a query string directly to the type-2 URL and pass
                            // the reader id under remoteRdid, first for the center rules and then
                            // for the reader's loans.
                            String prarameterStr = hostHandleHttp + "cmdACT=getCenterRulesInfo&remoteRdid=" + rdid;
                            WebResponse webresp = WC.getResponse(prarameterStr);
                            hostReturnXML = webresp.getText();
                            String prarameterStr2 = hostHandleHttp + "cmdACT=getLoanInfo&remoteRdid=" + rdid;
                            WebResponse webresp2 = WC.getResponse(prarameterStr2);
                            hostLoanXML = webresp2.getText();
                        } else {
                            connectFlag = "false";
                        }
                    } catch (Exception e) {
                        connectFlag = "false";
                    }
                }
                String hostXML = "";
                if (hostReturnXML.indexOf("<ROWSET>") != -1) {
                    try {
                        // Keeps only the text between the ROWSET tags; 8 is the length of
                        // "<ROWSET>". For "<ROWSET><ROW>a</ROW></ROWSET>" the result is
                        // "<ROW>a</ROW>". If the closing tag is missing, substring throws and
                        // hostXML stays empty.
                        hostXML = hostReturnXML.substring(hostReturnXML.indexOf("<ROWSET>") + 8, hostReturnXML.indexOf("</ROWSET>"));
                    } catch (Exception e) {
                    }
                }
                String loanXML = "";
                if (hostLoanXML.indexOf("<ROWSET>") != -1) {
                    try {
                        loanXML = hostLoanXML.substring(hostLoanXML.indexOf("<ROWSET>") + 8, hostLoanXML.indexOf("</ROWSET>"));
                    } catch (Exception e) {
                    }
                }
                // Builds one document by hand: messages first, then reader data, session data,
                // host rule rows and host loan rows, all as children of a single ROWSET.
                String xmlString = "<?xml version = '1.0'?>\n<ROWSET>\n<SYSMSG>" + returnStr +
                        "</SYSMSG>\n" +
                        "<CONNECTION>" + connectFlag + "</CONNECTION>\n" +
                        "<HANDLEMSG>" + handleMsg + "</HANDLEMSG>\n" +
                        readerStr + sessionXML + hostXML + loanXML + "</ROWSET>\n";
                // Unlike the other actions, this one strips the XML header with chopHeader and
                // renders through showXSLPage with the xsl parameter.
                xmlUtils.showXSLPage(res, xmlUtils.chopHeader(xmlString), xsl);
            } else if (cmdACT.equals("linkCenterServicePass")) {

            } else if (cmdACT.equals("serviceBatch")) { //批量开户，分馆
                if (!us.hasPriv("Center_handleService")) {
                    xmlUtils.errorHTML(res, "您没有开通或取消本馆读者分中心通借通还服务的权限！");
                    con.close();
                    return;
                }
                String xsl = req.getParameter("xsl");
                String handleAction = req.getParameter("handleAction");
                String centerRule = req.getParameter("centerRule");
                String libCodeStr = req.getParameter("libCodeStr");
                String returnStr = "";
                String readerStr = "";
                String connectFlag = "";
                String libCode = us.getLibcode();
                String handleMsg = "";
                String libLimit = "";

                // Outside library 999 the submitted library list is replaced by the operator's own
                // library. The library option list is limited the same way, so a branch can only
                // switch its own readers in bulk.
                if (!us.getLibcode().equals("999")) {
                    libCodeStr = us.getLibcode();
                    libLimit = " where libcode='" + us.getLibcode() + "'";
                }
                // Loaded after the update; this library list is the data the batch page is built
                // from.
                String libCodeSql = "select libcode,simplename from p_libcode" + libLimit;
                try {
                    CenterServiceUtil serviceUtil = new CenterServiceUtil();

                    if (handleAction.equals("passService")) { //开户
                        String setRuleSql = "update reader set rdcenter=1,centerrule='" + sqlEscape(centerRule) + "' " +
                                "where rdlib in(" + sqlInList(libCodeStr) + ")";
                        String ret = DbUtil.doDML(con, setRuleSql, "oneDML");
                        if (!ret.equals("-1")) {
                            handleMsg = "开通读者分中心通借通还服务成功！";

                            // The bulk open is logged with an empty target, since no single reader
                            // is involved.
                            CenterUtil.homeLog(con, "90601", us.getLibcode(), us.getLoginID(),
                                    req.getRemoteAddr(), "", 0, "", "", "");
                        } else {
                            handleMsg = "开通读者分中心通借通还服务失败！";
                        }
                    }
                    if (handleAction.equals("cancelService")) { //取消开户
                        // Unlike the single-reader cancel, this bulk cancel leaves
                        // center_rdaccount unchanged and writes no log entry.
                        String setRuleSql = "update reader set rdcenter=0,centerrule='' where rdlib in(" + sqlInList(libCodeStr) + ")";
                        String ret = DbUtil.doDML(con, setRuleSql, "oneDML");
                        if (!ret.equals("-1")) {
                            handleMsg = "取消读者分中心通借通还服务成功！";
                        } else {
                            handleMsg = "取消读者分中心通借通还服务失败！";
                        }
                    }
                } catch (Exception e) {

                }
                //读取主服务器规则
                String loginHostHttp = CenterUtil.getRemoteHttp(con, "", 1, true);
                // Same login handshake as checkRdid, but afterwards only the host's rule list is
                // requested, with no reader id.
                HttpUnitOptions.setExceptionsThrownOnScriptError(false);
                WebConversation WC = new WebConversation();
                String hostHandleHttp = "";
                String hostReturnXML = "";
                String hostLoanXML = "";
                if (!loginHostHttp.equals("-1")) {
                    try {
                        WebRequest request = new GetMethodWebRequest(loginHostHttp);
                        WebResponse resp = WC.getResponse(request);
                        String returnText = resp.getText();
                        if (returnText.indexOf("登陆失败") == -1) {
                            connectFlag = "true";
                            hostHandleHttp = CenterUtil.getRemoteHttp(con, "", 2, true);
                            String prarameterStr = hostHandleHttp + "cmdACT=getCenterHostRules";
                            WebResponse webresp = WC.getResponse(prarameterStr);
                            hostReturnXML = webresp.getText();
                        } else {
                            connectFlag = "false";
                        }
                    } catch (Exception e) {
                        connectFlag = "false";
                    }
                }
                String hostXML = "";
                if (hostReturnXML.indexOf("<ROWSET>") != -1) {
                    try {
                        hostXML = hostReturnXML.substring(hostReturnXML.indexOf("<ROWSET>") + 8, hostReturnXML.indexOf("</ROWSET>"));
                    } catch (Exception e) {
                    }
                }
                // The library list is queried only now, after the update and the remote call, and
                // the messages and host rule rows are merged into it.
                String xmlString = DbUtil.doSEL(con, libCodeSql, "oneXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, "<SYSMSG>" + returnStr +
                        "</SYSMSG>\n" +
                        "<CONNECTION>" + connectFlag + "</CONNECTION>\n" +
                        "<HANDLEMSG>" + handleMsg + "</HANDLEMSG>\n" +
                        sessionXML + hostXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("linkReaderPage")) {
                if (!us.hasPriv("Center_handleService")) {
                    xmlUtils.errorHTML(res, "您没有开通或取消本馆读者分中心通借通还服务的权限！");
                    con.close();
                    return;
                }
                //跳转本地查询页面
                String sql = "";
                // Passes doSEL an empty query in nullXSL mode and merges the session XML into
                // whatever it returns, so this page is driven by the stylesheet and session data
                // alone.
                String xsl = req.getParameter("xsl");
                String xmlString = "";
                xmlString = DbUtil.doSEL(con, sql, "nullXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
        } catch (Exception e) {
            // Any exception escaping an action, such as a null parameter or a bad number, ends up
            // here and replaces the page with one generic message.
            xmlUtils.errorHTML(res, "安全页面！");
        } finally {
            try {
                // Runs on every exit, including early returns that did not close the connection;
                // isClosed avoids a second close after actions that already closed it.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share one handler, so every action can be invoked by either method with the
        // same parameters.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Same entry point as doGet; POST form submissions follow the same dispatch on cmdACT.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }
}
