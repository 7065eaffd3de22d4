/*
 * Serves acquisition bills stored in the acq_bill table, with one entry point, processRequest, for
 * both GET and POST. It chooses an action from the cmdACT parameter: edit loads one bill plus
 * lookup lists, addnew, update and delete run one DML statement and log it, outExcel streams a
 * tab-separated export, and anything else lists bills, filtered when cmdACT is search. A
 * UserSession stored under the session attribute "op" and the CatalogAcqBill_edit privilege are
 * required before any action, and each write action also checks its own privilege. Request values
 * are passed through sqlText, sqlNumber or sqlColumn before being joined into SQL text. One pooled
 * connection is borrowed per request, shared by every step of that request, and closed at the end
 * or in the finally block.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet keeps no per-request state in fields. Both fields are assigned once in init and then
 * only read, so concurrent requests share them.
 */
public class CatalogAcqBill extends HttpServlet {

    /**
     * Connection cache obtained once in init; every request borrows its own connection from it and
     * closes that connection before returning.
     */
    DbConnectionCache	cp;
    /**
     * Assigned in init from the servlet's own context.
     */
    ServletContext		sc	= null;

    /**
     * super.init(config) must run first because getServletContext reads the stored config. If the
     * cache cannot be obtained, the failure is rethrown as a ServletException carrying only the
     * message text, so the container does not put the servlet into service.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            this.cp = DbConnectionCache.getInstance();
        }
        catch (Exception e) {
            throw new ServletException(e.toString());
        }
        sc = this.getServletContext();
    }

    /**
     * Releases nothing; the cache returned by getInstance is left as it is, and connections are
     * already closed per request.
     */
    public void destroy() {
    }

    /**
     * Doubles every single quote so the value can sit inside a '...' SQL literal; for example
     * O'Neil becomes O''Neil. Null is returned unchanged, and when it is concatenated Java turns
     * it into the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the trimmed text when BigDecimal accepts it, so " 12.50 " becomes 12.50 unquoted.
     * Anything BigDecimal rejects, including an empty or blank string, comes back as a quoted
     * literal with doubled quotes, so abc becomes 'abc'. Null returns null, which concatenation
     * writes as the SQL keyword null.
     */
    private static String sqlNumber(String value) {
        if (value == null) return null;
        try {
            new BigDecimal(value.trim());
            return value.trim();
        }
        catch (NumberFormatException e) {
            return "'" + value.replace("'", "''") + "'";
        }
    }

    /**
     * Builds a quoted identifier. Upper-casing with Locale.ENGLISH avoids locale-specific case
     * rules such as the Turkish dotless i, and any double quotes inside the name are stripped
     * first, so billNo becomes "BILLNO" and a"b becomes "AB".
     */
    private static String sqlColumn(String name) {
        return "\"" + name.toUpperCase(Locale.ENGLISH).replace("\"", "") + "\"";
    }

    /**
     * Sets the encoding and no-cache headers, reads the paging values, requires a logged-in
     * session, borrows a connection, checks the base privilege and then branches on cmdACT. Each
     * branch writes the whole response itself, either an XML page, a message page or a file
     * download.
     */
    protected void processRequest(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        // Must happen before the first getParameter call, otherwise the parameters have already
        // been decoded with the container's default encoding.
        req.setCharacterEncoding("UTF-8");
        // These three headers together stop browsers and proxies from caching the page; the
        // Expires value of 0 is a date in the past.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        String xmlString = "";
        String retString = "";
        String cmdACT = req.getParameter("cmdACT");
        String sql = "";

        String mod = req.getParameter("mod");
        String xsl = req.getParameter("xsl");

        // The mode and stylesheet names are only handed on to DbUtil; the defaults apply when the
        // caller sends neither.
        if (mod == null) mod = "batchXSL";
        if (xsl == null) xsl = "listACQ_BILL.xsl";

        // Default values that stay in place when rows or pageNo is absent or not an integer.
        // parseInt throws on null or on bad text, and that exception is swallowed.
        int pagerows = 20;
        int page = 0;
        try {
            pagerows = Integer.parseInt(req.getParameter("rows"));
        }
        catch (Exception e) {
        }
        try {
            page = Integer.parseInt(req.getParameter("pageNo"));
        }
        catch (Exception e) {
        }

        // Passing true creates a session if none exists, so a first-time visitor gets a fresh
        // session without "op" and is redirected.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // Set before any us.log call below so that the log entries go to log_acq.
        us.setLogtab("log_acq");

        String sessionXML = us.getSessionXML();
        Connection con = null;
        try {
            // The connection is borrowed before the privilege check, which is why each early
            // return closes it explicitly.
            con = cp.getConnection();
            
            // Base gate for every action, including the plain listing; addnew, update and delete
            // each add a second, narrower check.
            if (!us.hasPriv("CatalogAcqBill_edit")) {
                xmlUtils.errorHTML(res, "您没有查看采访票据的权限！！");
                con.close();
                return;
            }
            // Normalising null to empty lets the equals calls below run without a
            // NullPointerException, and sends a bare request to the final listing branch.
            if (cmdACT == null) cmdACT = "";

            // Edit view: loads one bill together with the currency, library and vendor lists that
            // the form needs.
            if (cmdACT.equals("edit")) {
                String vendorLib = "";
                // Users whose libcode is not "999" see only vendors of their own library plus
                // those under "999"; a "999" user sees all vendors.
                if (!us.getLibcode().equals("999")) {
                    vendorLib = " where libcode='" + us.getLibcode()
                            + "' or libcode='999'";
                }

                String id = req.getParameter("id");
                // A missing or blank id becomes 0 so that the query stays well formed; it then
                // matches only a row whose recno is 0.
                if (id == null || id.trim().equals("")) id = "0";
                sql = "select recno,billno,libcode,billtype,TO_CHAR(billdate,'YYYY-MM-DD') as BILLDATE,currency,money,kinds,copies,operator,"
                        + "payway,batchno,abillno,note,TO_CHAR(regdate,'YYYY-MM-DD') as REGDATE,vendorno,planreno,acqprice,discount,checkman,bookmoney,acqmoney"
                        + " from acq_bill where recno=" + sqlNumber(id);
                // Several queries travel to DbUtil.doSEL as one string joined by the "]]"
                // separator: the bill first, then currencies, libraries and vendors.
                sql += "]]select currency from p_currency";
                sql += "]]select libcode,simplename from p_libcode";
                sql += "]]select vendorno,name from vendor" + vendorLib;

                // The XML from doSEL is merged with the session XML and then rendered using the
                // xsl stylesheet name chosen above.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils
                        .showXMLPage(res, xmlString);
            }
            else if (cmdACT.equals("addnew")) {
                // Creating a bill needs CatalogAcqBill_addnew on top of the base privilege.
                if (!us.hasPriv("CatalogAcqBill_addnew")) {
                    xmlUtils.errorHTML(res, "您没有增加采访票据的权限！！");
                    con.close();
                    return;
                }

                String billNo = req.getParameter("billno");
                String billType = req.getParameter("billtype");
                // The date travels as a TO_DATE expression in YYYY-MM-DD form; only the inner text
                // is quoted, so the database parses the date itself.
                String billDate = "TO_DATE('"
                        + sqlText(req.getParameter("billdate")) + "','YYYY-MM-DD')";
                String currency = req.getParameter("currency");
                String bookmoney = req.getParameter("bookmoney");
                String acqmoney = req.getParameter("acqmoney");
                String money = req.getParameter("money");
                String kinds = req.getParameter("kinds");
                String copies = req.getParameter("copies");
                String operator = req.getParameter("operator");
                String payway = req.getParameter("payway");
                String batchNo = req.getParameter("batchno");
                String aBillNo = req.getParameter("abillno");
                String regDate = "TO_DATE('"
                        + sqlText(req.getParameter("regdate")) + "','YYYY-MM-DD')";
                String vendorNo = req.getParameter("vendorno");
                String note = req.getParameter("note");
                String libcode = req.getParameter("libcode");
                String planreno = req.getParameter("planreno");
                String acqprice = req.getParameter("acqprice");
                String discount = req.getParameter("discount");
                String checkman = req.getParameter("checkman");

                // acqprice and discount are trimmed and become 0 when blank. bookmoney and
                // acqmoney become 0 only when null or empty, so a whitespace-only value reaches
                // sqlNumber, which quotes it.
                if (acqprice == null) acqprice = "";
                acqprice = acqprice.trim();
                if (acqprice.length() == 0) acqprice = "0";
                if (discount == null) discount = "";
                discount = discount.trim();
                if (discount.length() == 0) discount = "0";
                if (bookmoney == null || bookmoney.length() == 0)
                    bookmoney = "0";
                if (acqmoney == null || acqmoney.length() == 0) acqmoney = "0";

                // recno is drawn from the acq_bill_sq sequence. Text columns are wrapped in quotes
                // around sqlText output, while money, kinds, copies, acqprice, discount, bookmoney
                // and acqmoney go through sqlNumber and are written without quotes when numeric.
                sql = "insert into acq_bill(recno,billno,billtype,billdate,currency,money,kinds,copies,operator,"
                        + "payway,batchno,abillno,regdate,vendorno,note,libcode,planreno,acqprice,discount,checkman,bookmoney,acqmoney) values("
                        + "acq_bill_sq.nextval," + "'"
                        + sqlText(billNo)
                        + "',"
                        + "'"
                        + sqlText(billType)
                        + "',"
                        + billDate
                        + ","
                        + "'"
                        + sqlText(currency)
                        + "'," + sqlNumber(money) + "," + sqlNumber(kinds) + "," + sqlNumber(copies) + "," + "'"
                        + sqlText(operator) + "'," + "'" + sqlText(payway) + "','" + sqlText(batchNo)
                        + "'," + "'" + sqlText(aBillNo) + "'," + regDate + "," + "'"
                        + sqlText(vendorNo) + "','" + sqlText(note) + "','" + sqlText(libcode) + "','"
                        + sqlText(planreno) + "'," + sqlNumber(acqprice) + "," + sqlNumber(discount) + ","
                        + "'" + sqlText(checkman) + "'," + sqlNumber(bookmoney) + "," + sqlNumber(acqmoney)
                        + ")";

                // matches needs the whole result to equal -1, which is taken as failure; any other
                // result counts as success.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                    xmlUtils.errorHTML(res, "新增失败！");
                else {
                    xmlUtils.errorHTML(res, "新增成功！");
                    // The log entry is written only after a successful insert and records the
                    // submitted bill number.
                    us.log(con, "11301", "", billNo, "", "");
                }

            }
            else if (cmdACT.equals("update")) {
                // Updating needs CatalogAcqBill_update in addition to the base privilege.
                if (!us.hasPriv("CatalogAcqBill_update")) {
                    xmlUtils.errorHTML(res, "您没有修改采访票据的权限！！");
                    con.close();
                    return;
                }

                String recNo = req.getParameter("id");
                String billNo = req.getParameter("billno");
                String billType = req.getParameter("billtype");
                String billDate = "TO_DATE('"
                        + sqlText(req.getParameter("billdate")) + "','YYYY-MM-DD')";
                String currency = req.getParameter("currency");
                String bookmoney = req.getParameter("bookmoney");
                String acqmoney = req.getParameter("acqmoney");
                String money = req.getParameter("money");
                String kinds = req.getParameter("kinds");
                String copies = req.getParameter("copies");
                String operator = req.getParameter("operator");
                String payway = req.getParameter("payway");
                String batchNo = req.getParameter("batchno");
                String aBillNo = req.getParameter("abillno");
                String regDate = "TO_DATE('"
                        + sqlText(req.getParameter("regdate")) + "','YYYY-MM-DD')";
                String vendorNo = req.getParameter("vendorno");
                String note = req.getParameter("note");
                String libcode = req.getParameter("libcode");
                String planreno = req.getParameter("planreno");
                String acqprice = req.getParameter("acqprice");
                String discount = req.getParameter("discount");
                String checkman = req.getParameter("checkman");

                // Same defaulting as for addnew, so an update with blank prices writes 0 rather
                // than keeping the stored value.
                if (acqprice == null) acqprice = "";
                acqprice = acqprice.trim();
                if (acqprice.length() == 0) acqprice = "0";
                if (discount == null) discount = "";
                discount = discount.trim();
                if (discount.length() == 0) discount = "0";
                if (bookmoney == null || bookmoney.length() == 0)
                    bookmoney = "0";
                if (acqmoney == null || acqmoney.length() == 0) acqmoney = "0";

                // Every column is rewritten from the request, with the same quoting rules as the
                // insert. The row is chosen by recno, so an id of 15 ends the statement with where
                // recno=15.
                sql = "update acq_bill set billno='"
                        + sqlText(billNo)
                        + "',"
                        + "billtype='"
                        + sqlText(billType)
                        + "',"
                        + "billdate="
                        + billDate
                        + ","
                        + "currency='"
                        + sqlText(currency)
                        + "',"
                        + "money="
                        + sqlNumber(money)
                        + ","
                        + "kinds="
                        + sqlNumber(kinds)
                        + ","
                        + "copies="
                        + sqlNumber(copies)
                        + ","
                        + "operator='"
                        + sqlText(operator)
                        + "',"
                        + "payway='"
                        + sqlText(payway)
                        + "',"
                        + "batchno='"
                        + sqlText(batchNo)
                        + "',"
                        + "abillno='"
                        + sqlText(aBillNo)
                        + "',"
                        + "regdate="
                        + regDate
                        + ","
                        + "vendorno='"
                        + sqlText(vendorNo)
                        + "',"
                        + "note='"
                        + sqlText(note)
                        + "',"
                        + "libcode='"
                        + sqlText(libcode)
                        + "',"
                        + "planreno='"
                        + sqlText(planreno)
                        + "',"
                        + "acqprice="
                        + sqlNumber(acqprice)
                        + ","
                        + "discount="
                        + sqlNumber(discount)
                        + ","
                        + "checkman='"
                        + sqlText(checkman)
                        + "',"
                        + "bookmoney="
                        + sqlNumber(bookmoney)
                        + ","
                        + "acqmoney=" + sqlNumber(acqmoney) + " where recno=" + sqlNumber(recNo);

                // Same success test as for addnew: only a result of exactly -1 is a failure.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                    xmlUtils.errorHTML(res, "修改失败！");
                else {
                    xmlUtils.errorHTML(res, "修改成功！");
                    // Logged only on success, with the record number and the bill number as they
                    // were submitted.
                    us.log(con, "11302", recNo + "", billNo, "", "");
                }

            }
            else if (cmdACT.equals("delete")) {
                // Deleting needs CatalogAcqBill_delete in addition to the base privilege.
                if (!us.hasPriv("CatalogAcqBill_delete")) {
                    xmlUtils.errorHTML(res, "您没有删除采访票据的权限！！");
                    con.close();
                    return;
                }
                String recNo = req.getParameter("id");
                // Reads the parameter named billNo with a capital N; it is used only for the log
                // entry.
                String billNo = req.getParameter("billNo");
                // Removes exactly the row whose recno matches the id; when nothing matches, the
                // DML still runs.
                sql = "delete from acq_bill where recno=" + sqlNumber(recNo);

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                    xmlUtils.errorHTML(res, "删除失败！");
                else {
                    xmlUtils.errorHTML(res, "删除成功！");
                    us.log(con, "11303", recNo + "", billNo, "", "");
                }
            }
            else if (cmdACT.equals("outExcel")){
                // Builds the same filter as the search branch. Starting from 1=1 lets each
                // optional condition be appended with " and " whatever comes before it.
                String searchString = " where 1=1 ";
                // sqlText leaves null as null, so the null test that follows still works after
                // quoting.
                String billType = sqlText(req.getParameter("billtype"));
                if (billType != null && !billType.trim().equals("")) {
                    searchString += " and billtype='" + billType + "'";
                }
                String operator = sqlText(req.getParameter("operator"));
                if (operator != null && !operator.trim().equals("")) {
                    searchString += " and operator='" + operator + "'";
                }
                String payway = sqlText(req.getParameter("payway"));
                if (payway != null && !payway.trim().equals("")) {
                    searchString += " and payway='" + payway + "'";
                }
                String startDate = sqlText(req.getParameter("startdate"));
                String endDate = sqlText(req.getParameter("enddate"));
                // Missing dates become empty strings so that the four cases below are only
                // blank-or-not checks.
                if (startDate == null) startDate = "";
                if (endDate == null) endDate = "";
                if (startDate.trim().equals("")) {
                    if (!endDate.trim().equals("")) {
                        searchString += " and billdate <=TO_DATE('" + endDate
                                + "','YYYY-MM-DD')";
                    }
                }
                else {
                    if (endDate.trim().equals("")) {
                        searchString += " and billdate >= TO_DATE('"
                                + startDate + "','YYYY-MM-DD')";
                    }
                    else {
                        // Adding 1 to the end date moves the upper bound to midnight of the
                        // following day, so bills carrying a time on the end date still fall
                        // inside the range.
                        searchString += " and (billdate between TO_DATE('"
                                + startDate + "','YYYY-MM-DD')" + " and "
                                + "TO_DATE('" + endDate + "','YYYY-MM-DD')+1)";
                    }
                }
                // val1 names the column to filter on, and col1 and col2 are its lower and upper
                // values; either bound may be blank.
                String val1 = req.getParameter("val1");
                String col1 = req.getParameter("col1");
                String col2 = req.getParameter("col2");
                
                if (val1 == null)
                    val1 = "";
                val1 = val1.trim();
                if (col1 == null)
                    col1 = "";
                col1 = col1.trim();
                if (col2 == null)
                    col2 = "";
                col2 = col2.trim();

                if (val1.length() > 0) {
                    // For regdate, both bounds give a date range with the same plus-one-day end,
                    // one bound gives an open range, and no bounds add nothing.
                    if (val1.trim().equals("regdate")) {
                        if (col1.length() != 0) {
                            if (col2.length() != 0) {
                                searchString += " and (regdate between TO_DATE('"
                                        + sqlText(col1)
                                        + "','YYYY-MM-DD') and TO_DATE('"
                                        + sqlText(col2) + "','YYYY-MM-DD')+1)";
                            }
                            else
                                searchString += " and regdate >= TO_DATE('"
                                        + sqlText(col1) + "','YYYY-MM-DD')";
                        }
                        else {
                            if (col2.length() != 0)
                                searchString += " and regdate <=TO_DATE('"
                                        + sqlText(col2) + "','YYYY-MM-DD')";
                        }
                    }
                    else if (val1.trim().equals("recno")) { // 如果查询流水号，则按照数字比较
                        // The recno bounds go through sqlNumber, so 10 and 20 give recno between
                        // 10 and 20 as a numeric comparison rather than a text one.
                        if (col2.trim().equals("")) {
                            // 只有col1有内容的情况，查大于号
                            if (!col1.trim().equals("")) {
                                searchString += " and " + val1.trim()
                                        + " >= " + sqlNumber(col1);
                            }
                        }
                        else {
                            if (col1.trim().equals("")) {
                                // 只有col2 有内容，查小于号
                                searchString += " and " + val1.trim()
                                        + " <= " + sqlNumber(col2);
                            }
                            else {
                                searchString += " and " + val1.trim()
                                        + " between " + sqlNumber(col1) + " and " + sqlNumber(col2);
                            }
                        }
                    }
                    else if (val1.trim().equals("note")) {
                        // A single note value is matched anywhere in the text, with % on both
                        // sides. When both values are given, a plain string between is used
                        // instead.
                        if (col2.trim().equals("")) {
                            // 只有col1 有内容，模糊查
                            if (!col1.trim().equals("")) {
                                searchString += " and " + val1.trim()
                                        + " like '%" + sqlText(col1) + "%'";
                            }
                        }
                        else {
                            if (col1.trim().equals("")) {
                                // 只有col2 有内容，模糊查
                                searchString += " and " + val1.trim()
                                        + " like '%" + sqlText(col2) + "%'";
                            }
                            else {
                                searchString += " and " + val1.trim()
                                        + " between '" + sqlText(col1) + "' and '" + sqlText(col2)
                                        + "'";
                            }
                        }
                    }
                    else {
                        // Any other column name is upper-cased and quoted by sqlColumn, and a
                        // single value is matched as a prefix: val1 billno with col1 A1 gives
                        // "BILLNO" like 'A1%'.
                        if (col2.trim().equals("")) {
                            // 只有col1有内容的情况，查前项匹配
                            if (!col1.trim().equals("")) {
                                searchString += " and " + sqlColumn(val1.trim())
                                        + " like '" + sqlText(col1) + "%'";
                            }
                        }
                        else {
                            if (col1.trim().equals("")) {
                                // 只有col2 有内容，查前项匹配
                                searchString += " and " + sqlColumn(val1.trim())
                                        + " like '" + sqlText(col2) + "%'";
                            }
                            else {
                                searchString += " and " + sqlColumn(val1.trim())
                                        + " between '" + sqlText(col1) + "' and '" + sqlText(col2)
                                        + "'";
                            }
                        }
                    }        
                }
                // Users whose libcode is not "999" are limited to bills of their own library.
                if (!us.getLibcode().equals("999")) {
                    searchString += " and  libcode='" + us.getLibcode() + "'";
                }

                String vendorLib = "";
                if (!us.getLibcode().equals("999")) {
                    vendorLib = " where libcode='" + us.getLibcode()
                            + "' or libcode='999'";
                }
                // Rows are ordered by library and then by newest bill date, and the export follows
                // that order.
                sql = "select recno,billno,libcode,billtype,TO_CHAR(billdate,'YYYY-MM-DD') as BILLDATE,"+
                		"currency,bookmoney,discount,acqmoney,money,kinds,copies,operator,"
                        + "payway,batchno,abillno,note,TO_CHAR(regdate,'YYYY-MM-DD') as REGDATE,"+
                        		"vendorno,planreno,checkman,acqprice from acq_bill" + searchString +" order by libcode asc,BILLDATE desc";
                // A raw Statement is used here instead of DbUtil because the rows are written
                // straight into a text buffer rather than turned into XML.
                Statement st = null;
                ResultSet rs = null;
                StringBuffer bf = new StringBuffer();
                String headerstr = "";
                try {
                    st = con.createStatement();
                    rs = st.executeQuery(sql);
                    int count = 0;
                    // A title line comes first, then a tab-separated header row, then one line per
                    // bill.
                    bf.append("\t\t\t\t\t\t\t\t采访票据\n");
                    bf.append("票据号\t票据类型\t票据日期\t币种\t金额（码洋）\t优惠折扣\t金额（实洋）\t金额（实付数）\t种数\t册数\t经手人\t付款方式 批号\t馆藏条码起止号\t备注\t登入时间\t书商代码\t计划表编号\t优惠折扣（示例馆专用）\t验收人员 ");
                    bf.append("\n");
                    while (rs.next()) {
                    	// The bill number, and later planreno, are written inside square brackets;
                    	// every field is followed by a tab and each record ends with a newline.
                    	bf.append("[").append(rs.getString("billno")).append("]").append("\t");
                    	bf.append(rs.getString("billtype")).append("\t");	
						bf.append(rs.getDate("BILLDATE")).append("\t");
						bf.append(rs.getString("currency")).append("\t");
						bf.append(rs.getString("acqprice")).append("\t");
						bf.append(rs.getString("bookmoney")).append("\t");
						bf.append(rs.getString("acqmoney")).append("\t");
						bf.append(rs.getString("money")).append("\t");
						bf.append(rs.getString("kinds")).append("\t");
						bf.append(rs.getString("copies")).append("\t");
						bf.append(rs.getString("operator")).append("\t");
						bf.append(rs.getString("payway")).append("\t");
						bf.append(rs.getString("abillno")).append("\t");
						bf.append(rs.getString("note")).append("\t");
						bf.append(rs.getDate("REGDATE")).append("\t");
						bf.append(rs.getString("vendorno")).append("\t");
						bf.append("[").append(rs.getString("planreno")).append("]").append("\t");
						bf.append(rs.getString("discount")).append("\t");
						bf.append(rs.getString("checkman")).append("\t");
						bf.append("\n");
                        // The row count decides the file name after the loop.
                        count++;
                    }
                    String fileName = "report.xls";
                    // Above 65550 rows the file is named report.txt instead of report.xls, while
                    // the content type stays the same.
                    if (count > 65550) {
                        fileName = "report.txt";
                    }
                    // reset clears the no-cache headers set earlier and any buffered output, so
                    // the download response carries only the headers set below.
                    res.reset();
                    res.setHeader("Content-disposition",
                            "attachment;filename=" + fileName + ";charset=GBK");
                    res.setContentType("application/vnd.ms-excel");
                    ServletOutputStream servletOut = res.getOutputStream();
                    // The whole export is encoded as GBK in one write, which matches the charset
                    // named in the Content-disposition header.
                    servletOut.write(bf.toString().getBytes("GBK"));
                    servletOut.close();
                }
                catch (Exception e) { // 错误页面
                    // Any failure while querying or writing shows a message page in place of the
                    // download.
                    xmlUtils.errorHTML(res, "查询出错,请重新查询!");
                }
                finally {
                    // Both closes are guarded and their exceptions swallowed, which also covers rs
                    // or st still being null when an earlier step failed.
                    try {
                        rs.close();
                    }
                    catch (Exception e) {
                    }
                    try {
                        st.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
            else {
                // Limits the distinct-operator lookup list to the user's library unless the user's
                // libcode is "999".
                String whereLibcode = "";
                if (!us.getLibcode().equals("999")) {
                    whereLibcode = " where libcode='" + us.getLibcode() + "'";
                }
                // Without search the filter stays 1=1 plus the library limit, so the list shows
                // every bill the user may see.
                String searchString = " where 1=1 ";

                // Same filter rules as the export: exact matches on billtype, operator and payway,
                // a bill-date range, then one column chosen by val1.
                if (cmdACT.equals("search")) {
                    String billType = sqlText(req.getParameter("billtype"));
                    if (billType != null && !billType.trim().equals("")) {
                        searchString += " and billtype='"
                                + billType + "'";
                    }
                    String operator = sqlText(req.getParameter("operator"));
                    if (operator != null && !operator.trim().equals("")) {
                        searchString += " and operator='"
                                + operator + "'";
                    }
                    String payway = sqlText(req.getParameter("payway"));
                    if (payway != null && !payway.trim().equals("")) {
                        searchString += " and payway='"
                                + payway + "'";
                    }

                    String startDate = sqlText(req.getParameter("startdate"));
                    String endDate = sqlText(req.getParameter("enddate"));
                    if (startDate == null) startDate = "";
                    if (endDate == null) endDate = "";
                    // Only an end date gives billdate up to that date; only a start date gives an
                    // open range from it; both give a range ending one day after the end date.
                    if (startDate.trim().equals("")) {
                        if (!endDate.trim().equals("")) {
                            searchString += " and billdate <=TO_DATE('"
                                    + endDate + "','YYYY-MM-DD')";
                        }
                    }
                    else {
                        if (endDate.trim().equals("")) {
                            searchString += " and billdate >= TO_DATE('"
                                    + startDate + "','YYYY-MM-DD')";
                        }
                        else {
                            searchString += " and (billdate between TO_DATE('"
                                    + startDate + "','YYYY-MM-DD')"
                                    + " and " + "TO_DATE('" + endDate
                                    + "','YYYY-MM-DD')+1)";
                        }
                    }

                    String val1 = req.getParameter("val1");
                    String col1 = req.getParameter("col1");
                    String col2 = req.getParameter("col2");

                    if (val1 == null) val1 = "";
                    val1 = val1.trim();
                    if (col1 == null) col1 = "";
                    col1 = col1.trim();
                    if (col2 == null) col2 = "";
                    col2 = col2.trim();

                    if (val1.length() > 0) {
                        if (val1.trim().equals("regdate")) {
                            if (col1.length() != 0) {
                                if (col2.length() != 0) {
                                    searchString += " and (regdate between TO_DATE('"
                                            + sqlText(col1)
                                            + "','YYYY-MM-DD') and TO_DATE('"
                                            + sqlText(col2) + "','YYYY-MM-DD')+1)";
                                }
                                else
                                    searchString += " and regdate >= TO_DATE('"
                                            + sqlText(col1) + "','YYYY-MM-DD')";
                            }
                            else {
                                if (col2.length() != 0)
                                    searchString += " and regdate <=TO_DATE('"
                                            + sqlText(col2) + "','YYYY-MM-DD')";
                            }
                        }
                        else if (val1.trim().equals("recno")) { // 如果查询流水号，则按照数字比较
                            // recno compares numbers; a single col1 means at least that value, and
                            // a single col2 means at most that value.
                            if (col2.trim().equals("")) {
                                // 只有col1有内容的情况，查大于号
                                if (!col1.trim().equals("")) {
                                    searchString += " and " + val1.trim()
                                            + " >= " + sqlNumber(col1);
                                }
                            }
                            else {
                                if (col1.trim().equals("")) {
                                    // 只有col2 有内容，查小于号
                                    searchString += " and " + val1.trim()
                                            + " <= " + sqlNumber(col2);
                                }
                                else {
                                    searchString += " and "
                                            + val1.trim() + " between " + sqlNumber(col1)
                                            + " and " + sqlNumber(col2);
                                }
                            }
                        }
                        else if (val1.trim().equals("note")) {
                            if (col2.trim().equals("")) {
                                // 只有col1 有内容，模糊查
                                if (!col1.trim().equals("")) {
                                    searchString += " and " + val1.trim()
                                            + " like '%" + sqlText(col1) + "%'";
                                }
                            }
                            else {
                                if (col1.trim().equals("")) {
                                    // 只有col2 有内容，模糊查
                                    searchString += " and " + val1.trim()
                                            + " like '%" + sqlText(col2) + "%'";
                                }
                                else {
                                    searchString += " and "
                                            + val1.trim() + " between '" + sqlText(col1)
                                            + "' and '" + sqlText(col2) + "'";
                                }
                            }
                        }
                        else {
                            // An arbitrary column is quoted by sqlColumn and matched as a prefix;
                            // giving both values switches to string between.
                            if (col2.trim().equals("")) {
                                // 只有col1有内容的情况，查前项匹配
                                if (!col1.trim().equals("")) {
                                    searchString += " and " + sqlColumn(val1.trim())
                                            + " like '" + sqlText(col1) + "%'";
                                }
                            }
                            else {
                                if (col1.trim().equals("")) {
                                    // 只有col2 有内容，查前项匹配
                                    searchString += " and " + sqlColumn(val1.trim())
                                            + " like '" + sqlText(col2) + "%'";
                                }
                                else {
                                    searchString += " and "
                                            + sqlColumn(val1.trim()) + " between '" + sqlText(col1)
                                            + "' and '" + sqlText(col2) + "'";
                                }
                            }
                        }
                    }
                }

                // Applied after the optional filters so that it holds for a plain listing as well
                // as for a search.
                if (!us.getLibcode().equals("999")) {
                    searchString += " and libcode='" + us.getLibcode() + "'";
                }

                String vendorLib = "";
                if (!us.getLibcode().equals("999")) {
                    vendorLib = " where libcode='" + us.getLibcode()
                            + "' or libcode='999'";
                }
                // The main listing query comes first and is followed by the lookup lists, all
                // joined with "]]" for a single doSEL call.
                sql = "select recno,billno,libcode,billtype,TO_CHAR(billdate,'YYYY-MM-DD') as BILLDATE,currency,money,kinds,copies,operator,"
                        + "payway,batchno,abillno,note,TO_CHAR(regdate,'YYYY-MM-DD') as REGDATE,vendorno,planreno,checkman,acqprice,discount,acqmoney,bookmoney"
                        + " from acq_bill"
                        + searchString + " order by libcode asc,BILLDATE desc";
                // Distinct operators, library-limited vendors and all operators feed the dropdowns
                // of the search form.
                sql += "]]select distinct operator from acq_bill" + whereLibcode;
                sql += "]]select vendorno,name from vendor" + vendorLib;
                sql+= "]]select LOGINID,NAME from p_operator";

                // The result is merged with the session XML and rendered with the chosen
                // stylesheet, exactly as in the edit branch.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils
                        .showXMLPage(res, xmlString);
            }
            // Closing here on the normal path means the isClosed test in finally skips a second
            // close; finally still closes the connection when an exception escapes.
            con.close();
        }
        catch (Exception e) {
            // Only the message text of the cause is kept; the original exception is not attached
            // to the new ServletException.
            throw new ServletException(e.toString());
        }
        finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            }
            catch (SQLException e) {
            }
        }

    }

    /**
     * GET and POST run the same logic, so every action can be reached through either method.
     */
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** Returns a short description of the servlet.
     */
    public String getServletInfo() {
        // Returns a fixed placeholder text.
        return "Short description";
    }
}
