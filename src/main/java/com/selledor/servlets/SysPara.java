/*
 * Renders and changes the system-parameter tables of a library back office (vendors, budgets,
 * publishers, numbering ranges, currencies, resource links, book types, reader tags and more). One
 * cmdACT value per request selects the branch. Ordinary requests go through processRequest: it
 * checks the logged-in operator and a per-command privilege, then either runs a query with
 * DbUtil.doSEL, merges the operator's session XML and shows the page, or runs DbUtil.doDML and
 * reports the outcome with an audit log entry. Multipart POSTs go to processRequest_upload
 * instead, which saves uploaded images to temporary files and streams them into Oracle BLOB
 * columns inside manual transactions. Both handlers borrow a connection from the cache obtained in
 * init and release it in their finally blocks.
 */
package com.selledor.servlets;
import com.selledor.utils.CalSession;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.utils.dcheckUtil;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import oracle.sql.BLOB;

/**
 * Servlet handling the system parameter pages: vendors, budgets, publishers, ASK settings,
 * control numbers, barcodes, currencies, cycles, pinyin, kind numbers, Z39.50, serial types,
 * express fees, book sources, binding info, cover display, resource links, book types, tags,
 * registration numbers, local IP addresses and data type configs.
 */
public class SysPara extends HttpServlet {
  /**
   * Connection cache shared by both request handlers and set once in init. Each request borrows
   * its own Connection from it, so the field carries no per-request data between calls.
   */
  DbConnectionCache cp;

  /**
   * Initializes the servlet.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // super.init must run first so that getServletConfig and getServletContext, which the upload
    // handler uses for SmartUpload and for locating icon files, return this servlet's
    // configuration.
    super.init(config);

    try {
      // If the cache cannot be obtained, init throws ServletException, and the container then does
      // not put the servlet into service, so no request ever reaches a handler with cp unset.
      cp = DbConnectionCache.getInstance();
    }

    catch (Exception e) {
      // Only the exception's toString text is kept; the original exception is not chained as a
      // cause, so its stack trace is lost here.
      throw new ServletException(e.toString());
    }
  }

  /**
   * Destroys the servlet.
   */
  @Override
  public void destroy() {
  }

  /**
   * ProcessRequest
   *
   * @param req Reference to javax.servlet.http.HttpServletRequest
   * @param res Reference to javax.servlet.http.HttpServletResponse
   * @exception javax.servlet.ServletException
   * @exception java.io.IOException
   */
  protected void processRequest(HttpServletRequest req, HttpServletResponse
                                res) throws
      ServletException, IOException {
    // Initialize local variables
    req.setCharacterEncoding("UTF-8");
	res.setHeader("Cache-Control", "no-cache");
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0);
    String xmlString = "";
    String retString = "";
    // cmdACT picks the branch below. A request without it throws on the first equals call inside
    // the try, and the request ends in the generic error page written by the catch block.
    String cmdACT = req.getParameter("cmdACT");
    // Most branches pass this page-supplied statement text straight to DbUtil. Several list
    // branches replace it with a query built here, and a few edit branches prepend extra queries
    // to it with a ]] separator.
    String sql = req.getParameter("sql");
    // mod and xsl are forwarded to DbUtil unchanged, except where a branch forces mod to batchXSL,
    // for example for the list that is redrawn after a kind-number change.
    String mod = req.getParameter("mod");
    String xsl = req.getParameter("xsl");
    // ROWID is read by the vendor, budget and Z39.50 delete branches, which use it to look up the
    // owning library of the row before the delete is allowed.
    String rowid = req.getParameter("ROWID");
    String httpXML = "";
    // getSession(true) creates a session when none exists, so a first request without a session
    // still reaches the login check below.
    HttpSession session = req.getSession(true);
    // The operator object stored under op marks a logged-in user. Its hasPriv and getLibcode
    // methods drive the privilege and library checks in the branches below.
    UserSession us = (UserSession) session.getAttribute("op");
    //检查操作员登录
    if (us == null) {
      // Redirect and return before a connection is taken, so a request without a login does not
      // reach the database.
      res.sendRedirect("noLogin.html");
      return;
    }
    // The log table name is set before any branch can call us.log, so the audit entries written
    // from this handler use log_sys.
    us.setLogtab("log_sys");
    // The session XML is fetched once into a local string. Some branches append their own elements
    // to this copy before merging it into the page XML, which does not change what the session
    // holds.
    String sessionXML = us.getSessionXML();
    Connection con = null;
    try {
      // One connection serves the whole request. Branches that return early usually close it
      // themselves first; the finally block at the end closes it for any path that did not.
      con = cp.getConnection();

      /***************************************/
      /*           供应商基本信息管理          */
      /***************************************/

      if (cmdACT.equals("listVENDOR")) { //列表显示所有供应商信息
        // 检查操作员权限
        if (!us.hasPriv("SysPara_listVENDOR")) {
          // A missing privilege writes an error page, closes the connection and returns before any
          // query runs. The same three steps repeat in most guarded branches below, each naming
          // its own privilege and message.
          xmlUtils.errorHTML(res, "您没有书商管理的权限！");
          con.close();
          return;
        }

        // Operators whose library code is 999 list every vendor sorted by name. Any other operator
        // sees only rows owned by 999 or by its own code: an operator with code 002 gets rows with
        // libcode 999 or 002, and this second form has no sort order.
        String UserLib = us.getLibcode();
        if(UserLib.equals("999")) {
        sql = "select vendorno,password,libcode,name,address,email,telno,postcode,relateman,bank,"
            +
            "account,score,memoinfo,rowid from vendor order by name";
        }
        else {
          sql="select vendorno,password,libcode,name,address,email,telno,postcode,relateman,bank,"
            +
            "account,score,memoinfo,rowid from vendor where libcode='999' or libcode='"+UserLib+"'";
        }
        // doSEL returns the page XML for the chosen mod and xsl. xmlMerg then folds in the
        // operator's session XML, and showXMLPage writes the combined document to the response.
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showVENDOR")) { //显示供应商信息
        if (!us.hasPriv("SysPara_listVENDOR")) {
          xmlUtils.errorHTML(res, "您没有书商管理的权限！");
          con.close();
          return;
        }
        // The show, input and edit actions for vendors all require the list privilege and run the
        // query sent by the page, so only the statement and stylesheet differ between them.
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputVENDOR")) { //输入新供应商
        if (!us.hasPriv("SysPara_listVENDOR")) {
          xmlUtils.errorHTML(res, "您没有书商管理的权限！");
          con.close();
          return;
        }
        // The input page also runs the page's own query, so the new-record form can be filled with
        // whatever lookup data that query returns.
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editVENDOR")) { //编辑供应商
        if (!us.hasPriv("SysPara_listVENDOR")) {
          xmlUtils.errorHTML(res, "您没有书商管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newVENDOR")) { //相应新建供应商按钮
        if (!us.hasPriv("SysPara_newVENDOR")) {
          xmlUtils.errorHTML(res, "您没有增加书商的权限！");
          con.close();
          return;
        }
        // doDML's result is tested with matches, a regular-expression match of the whole string,
        // so only the exact text -1 counts as failure and any other returned value is reported as
        // success and logged.
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // Log code 00501 records the VENDORNO form field as posted, not a value read back from
          // the table after the insert.
          us.log(con, "00501", "null", req.getParameter("VENDORNO"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功 !");

        }
      }

      else if (cmdACT.equals("updVENDOR")) { // 修改供应商信息
        if (!us.hasPriv("SysPara_updVENDOR")) {
          xmlUtils.errorHTML(res, "您没有修改书商的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod); //调用doDML进行update
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00502", "null", req.getParameter("VENDORNO"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delVENDOR")) { //删除供应商信息
        if (!us.hasPriv("SysPara_delVENDOR")) {
          xmlUtils.errorHTML(res, "您没有删除书商的权限！");
          con.close();
          return;
        }
        //分馆权限验证
        String UserLib = us.getLibcode();
        // Before a vendor is deleted, its owning library is read by rowid. The delete is refused
        // when the row belongs to another library, unless the operator's own code is 999.
        String selectlib = "select libcode from vendor where rowid=" + rowid;
        String sellib = DbUtil.sqlSELECT(con, selectlib);
        if(sellib == "") {
          xmlUtils.errorHTML(res,
                             "系统提示：权限验证出错，系统未能取出所要操作的分馆号，请重试！");
          con.close();
          return;
        }
        // Trace: operator 002 deleting a row owned by 003 is refused; operator 002 deleting a row
        // owned by 002 passes; operator 999 passes for a row owned by any library.
        if(!UserLib.equals(sellib)) {
         if(!UserLib.equals("999")) {
            xmlUtils.errorHTML(res, "系统提示：您没有操作此分馆的权限！");
            con.close();
            return;
          }
        }
        // The delete statement itself still comes from the page's sql parameter. The rowid lookup
        // above only decides whether the operator may act on that row's library.
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00503", "null", req.getParameter("VENDORNO"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }

      /***************************************/
      /*         供应商预算信息管理部分        */
      /***************************************/

      else if (cmdACT.equals("listBUDGET")) { //显示预算信息列表
        if (!us.hasPriv("SysPara_listBUDGET")) {
          xmlUtils.errorHTML(res, "您没有预算管理的权限！");
          con.close();
          return;
        }
        // Budgets follow the vendor rule but are sorted by budgetno in both forms: code 999 lists
        // all budgets, others list rows of 999 plus their own library.
        String sellib = us.getLibcode();
        if (sellib.equals("999")) {
        sql =
            "select a.*,rowid from budget a order by budgetno";
        } else {
          sql = "select a.*, rowid from budget a where libcode='999' or libcode='" +sellib+
              "' order by budgetno";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showBUDGET")) { //显示预算的具体内容
        if (!us.hasPriv("SysPara_listBUDGET")) {
          xmlUtils.errorHTML(res, "您没有预算管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputBUDGET")) { //输入新预算
        if (!us.hasPriv("SysPara_listBUDGET")) {
          xmlUtils.errorHTML(res, "您没有预算管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editBUDGET")) { //编辑预算信息
        if (!us.hasPriv("SysPara_listBUDGET")) {
          xmlUtils.errorHTML(res, "您没有预算管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newBUDGET")) { //新增预算信息
        if (!us.hasPriv("SysPara_newBUDGET")) {
          xmlUtils.errorHTML(res,"您没有增加预算的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          // The failure text points to a repeated budget number as the likely cause; the code does
          // not examine why doDML failed, so any failure shows this same message.
          xmlUtils.errorHTML(res, "新增记录操作失败,请查看预算编号是否重复!");
        }
        else {
          // Budget changes are logged under codes 00601 to 00603 with the BUDGETNO form field.
          us.log(con, "00601", "null", req.getParameter("BUDGETNO"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");
        }

      }

      else if (cmdACT.equals("updBUDGET")) { // 修改预算信息
        if (!us.hasPriv("SysPara_updBUDGET")) {
          xmlUtils.errorHTML(res, "您没有修改预算的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod); //调用doDML进行update
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00602", "null", req.getParameter("BUDGETNO"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delBUDGET")) { //删除预算信息
        if (!us.hasPriv("SysPara_delBUDGET")) {
          xmlUtils.errorHTML(res, "您没有删除预算的权限！");
          con.close();
          return;
        }
        //分馆权限验证
        String UserLib = us.getLibcode();
        // Same ownership check as the vendor delete, run against the budget table with the posted
        // ROWID.
        String selectlib = "select libcode from budget where rowid=" + rowid;
        String sellib = DbUtil.sqlSELECT(con, selectlib);
        if(sellib == "") {
          xmlUtils.errorHTML(res,
                             "系统提示：权限验证出错，系统未能取出所要操作的分馆号，请重试！");
          con.close();
          return;
        }
        if(!UserLib.equals(sellib)) {
         if(!UserLib.equals("999")) {
            xmlUtils.errorHTML(res, "系统提示：您没有操作此分馆的权限！");
            con.close();
            return;
          }
        }

        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00603", "null", req.getParameter("BUDGETNO"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");
        }
      }

      /***************************************/
      /*          出版社信息管理部分           */
      /***************************************/

      else if (cmdACT.equals("listPUBLISHER")) { //列表显示所有出版社信息
        // 检查操作员权限
        if (!us.hasPriv("SysPara_listPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有出版社管理的权限！");
          con.close();
          return;
        }
        // rownum<1001 caps the list at 1000 rows. Oracle applies rownum before order by, so this
        // gives up to 1000 rows as found, then sorted by name, rather than the first 1000 names
        // alphabetically.
        sql =
            "select a.*,rowid from publisher a where rownum<1001 order by name";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showPUBLISHER")) { //显示出版社信息
        if (!us.hasPriv("SysPara_listPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有出版社管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputPUBLISHER")) { //输入新出版社
        if (!us.hasPriv("SysPara_listPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有出版社管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editPUBLISHER")) { //编辑出版社信息
        if (!us.hasPriv("SysPara_listPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有出版社管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newPUBLISHER")) { //相应新建出版社按钮
        if (!us.hasPriv("SysPara_newPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有增加出版社的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // Publisher changes are logged under codes 00701 to 00703 with the PUBCODE form field.
          us.log(con, "00701", "null", req.getParameter("PUBCODE"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updPUBLISHER")) { // 修改出版社信息
        if (!us.hasPriv("SysPara_updPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有修改出版社的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod); //调用doDML进行update
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00702", "null", req.getParameter("PUBCODE"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delPUBLISHER")) { //删除出版社信息
        if (!us.hasPriv("SysPara_delPUBLISHER")) {
          xmlUtils.errorHTML(res, "您没有删除出版社的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00703", "null", req.getParameter("PUBCODE"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }

      /***************************************/
      /*         供应商自动催缺信息管理        */
      /***************************************/

      else if (cmdACT.equals("listASK")) { //自动催缺参数列表
        if (!us.hasPriv("SysPara_listASK")) {
          xmlUtils.errorHTML(res, "您没有自动催缺参数管理的权限！");
          con.close();
          return;
        }
        //分馆权限验证
        String sellib = us.getLibcode();
        // The library filter for automatic reminder settings goes through the vendor table: a
        // non-999 operator sees only rows whose vendor belongs to library 999 or to its own
        // library, sorted by vendor number.
        if (sellib.equals("999")) {
          sql = "select a.*,rowid from p_ask a order by vendorno";
        } else {
          sql ="select a.*, rowid from p_ask a where vendorno in (select vendorno from " +
              "vendor where libcode='999' or libcode='" + sellib + "') order by vendorno";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showASK")) { //显示自动催缺参数
        if (!us.hasPriv("SysPara_listASK")) {
          xmlUtils.errorHTML(res, "您没有自动催缺参数管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputASK")) { //自动催缺参数加入
        if (!us.hasPriv("SysPara_listASK")) {
          xmlUtils.errorHTML(res, "您没有自动催缺参数管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editASK")) { //编辑自动催缺信息
        if (!us.hasPriv("SysPara_listASK")) {
          xmlUtils.errorHTML(res, "您没有自动催缺参数管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString); //编辑自动催缺参数

      }

      else if (cmdACT.equals("newASK")) { //自动催缺记录新增
        if (!us.hasPriv("SysPara_newASK")) {
          xmlUtils.errorHTML(res, "您没有增加自动催缺参数的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // The log entry keeps the vendor number together with the INTERDATE and OVERDATE fields,
          // so the two timing values submitted on the form appear in the audit record.
          us.log(con, "00801", "null", req.getParameter("VENDORNO"),
                 req.getParameter("INTERDATE"), req.getParameter("OVERDATE"));
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updASK")) { //自动催缺记录更新
        if (!us.hasPriv("SysPara_updASK")) {
          xmlUtils.errorHTML(res, "您没有修改自动催缺参数的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00802", "null", req.getParameter("VENDORNO"),
                 req.getParameter("INTERDATE"), req.getParameter("OVERDATE"));
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delASK")) { //自动催缺记录删除
        if (!us.hasPriv("SysPara_delASK")) {
          xmlUtils.errorHTML(res, "您没有删除自动催缺参数的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00803", "null", req.getParameter("VENDORNO"),
                 req.getParameter("INTERDATE"), req.getParameter("OVERDATE"));
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }

      /***************************************/
      /*         文献目录控制号区间管理        */
      /***************************************/

      else if (cmdACT.equals("listCTRLNO")) { //文献目录控制号区间列表
        if (!us.hasPriv("SysPara_listCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有书目控制号分区管理的权限！");
          con.close();
          return;
        }
        // Control-number ranges are listed without a library filter; any operator with this
        // privilege sees every range.
        sql =
            "select a.*, rowid from p_ctrlno a";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showCTRLNO")) { //显示控制号
        if (!us.hasPriv("SysPara_listCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有书目控制号分区管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputCTRLNO")) { //控制号录入
        if (!us.hasPriv("SysPara_listCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有书目控制号分区管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editCTRLNO")) { //控制号编辑
        if (!us.hasPriv("SysPara_listCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有书目控制号分区管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newCTRLNO")) { //控制号新建
        if (!us.hasPriv("SysPara_newCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有增加书目控制号分区的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // The area number and both ends of the range, CURCTRLNO and ENDCTRLNO, are logged as
          // submitted on the form.
          us.log(con, "00901", "null", req.getParameter("AREANO"),
                 req.getParameter("CURCTRLNO"), req.getParameter("ENDCTRLNO"));
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updCTRLNO")) { //控制号修改
        if (!us.hasPriv("SysPara_updCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有修改书目控制号分区的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00902", "null", req.getParameter("AREANO"),
                 req.getParameter("CURCTRLNO"), req.getParameter("ENDCTRLNO"));
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delCTRLNO")) { //控制号删除
        if (!us.hasPriv("SysPara_delCTRLNO")) {
          xmlUtils.errorHTML(res, "您没有删除书目控制号分区的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00903", "null", req.getParameter("AREANO"),
                 req.getParameter("CURCTRLNO"), req.getParameter("ENDCTRLNO"));
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }


      /***************************************/
      /*           条码信息管理部分            */
      /***************************************/

      else if (cmdACT.equals("listBARCODE")) { //文献条码列表
        if (!us.hasPriv("SysPara_listBARCODE")) {
          xmlUtils.errorHTML(res, "您没有文献条码号分区管理的权限！");
          con.close();
          return;
        }
        // Barcode ranges are filtered on libcode alone: code 999 sees every library's ranges
        // sorted by library and area, while others see only their own library's ranges, without
        // the 999 rows that the vendor list adds.
        if (us.getLibcode().equals("999")) {
          sql = "select a.*, rowid from p_barcode a order by libcode,areano";
        } else {
          sql = "select a.*, rowid from p_barcode a where libcode='" +
              us.getLibcode() + "' order by libcode,areano";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showBARCODE")) { //显示文献条码区间
        if (!us.hasPriv("SysPara_listBARCODE")) {
          xmlUtils.errorHTML(res, "您没有文献条码号分区管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputBARCODE")) { //文献条码信息录入
        // The barcode input form receives only the library list: every library for code 999,
        // otherwise just the operator's own library, which limits the LIBCODE choices the form can
        // offer.
        if (us.getLibcode().equals("999")) {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a order by libcode";
        } else {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a where libcode='" +
              us.getLibcode() + "' order by libcode";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editBARCODE")) { //条码区间编辑
        if (!us.hasPriv("SysPara_listBARCODE")) {
          xmlUtils.errorHTML(res, "您没有文献条码号分区管理的权限！");
          con.close();
          return;
        }
        if (us.getLibcode().equals("999")) {
          // The library list query is put in front of the page's record query with a ]] separator,
          // so a single doSEL call returns both the choices and the record being edited.
          sql = "select a.libcode,a.name, a.rowid from p_libcode a order by libcode ]] " +
              sql;
        } else {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a where libcode='" +
              us.getLibcode() + "' order by libcode ]]" + sql;
        }

        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newBARCODE")) { //文献条码区间新建
        if (!us.hasPriv("SysPara_newBARCODE")) {
          xmlUtils.errorHTML(res, "您没有增加文献条码号分区的权限！");
          con.close();
          return;
        }
        // Unlike most insert branches, this statement is built on the server from the individual
        // form fields, with each value placed inside single quotes as text; a missing field
        // therefore becomes the text null.
        sql = "insert into p_barcode (libcode,areano,curbarcode,endbarcode,describe)"
            +
            " values ( '" + req.getParameter("LIBCODE") + "','"
            + req.getParameter("AREANO") + "','" +
            req.getParameter("CURBARCODE") + "','"
            + req.getParameter("ENDBARCODE") + "','"
            + req.getParameter("DESCRIBE") + "')";
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // Barcode range changes log codes 00g01 to 00g03 with the area number and both range
          // ends.
          us.log(con, "00g01", "null",  req.getParameter("AREANO"),
                 req.getParameter("CURBARCODE"), req.getParameter("ENDBARCODE"));
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updBARCODE")) { //文献条码区间修改
        if (!us.hasPriv("SysPara_updBARCODE")) {
          xmlUtils.errorHTML(res, "您没有修改文献条码号分区的权限！");
          con.close();
          return;
        }
        // The update finds the row through the rid form field and rewrites all five columns from
        // the form, so every field must be posted, not only the ones that changed.
        sql = "update p_barcode set "
            +
            "libcode='" + req.getParameter("LIBCODE") + "',"
            + "areano ='" +
            req.getParameter("AREANO") + "',"
            + "curbarcode  ='" + req.getParameter("CURBARCODE") + "',"
            + "endbarcode = '" +
            req.getParameter("ENDBARCODE") + "',"
            + "describe = '" + req.getParameter("DESCRIBE") + "'"
            + " where rowid=" +
            "'" + req.getParameter("rid") + "'";
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00g02", "null", req.getParameter("AREANO"),
                 req.getParameter("CURBARCODE"), req.getParameter("ENDBARCODE"));
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delBARCODE")) { //文献条码区间删除
        if (!us.hasPriv("SysPara_delBARCODE")) {
          xmlUtils.errorHTML(res, "您没有删除文献条码号分区的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00g03", "null", req.getParameter("AREANO"),
                 req.getParameter("CURBARCODE"), req.getParameter("ENDBARCODE"));
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }
      /***************************************/
      /*           汇率参数管理部分            */
      /***************************************/

      else if (cmdACT.equals("listCURRENCY")) { //汇率参数列表
        if (!us.hasPriv("SysPara_listCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有汇率管理的权限！");
          con.close();
          return;
        }
        // Currency rates are listed without a library filter, together with each row's rowid for
        // the edit and delete pages.
        sql =
            "select a.*, rowid from p_currency a";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showCURRENCY")) { //汇率参数显示
        if (!us.hasPriv("SysPara_listCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有汇率管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputCURRENCY")) { //汇率参数录入
        if (!us.hasPriv("SysPara_listCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有汇率管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editCURRENCY")) { //汇率参数更新
        if (!us.hasPriv("SysPara_listCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有汇率管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newCURRENCY")) { //汇率参数新建
        if (!us.hasPriv("SysPara_newCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有增加汇率的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // The native currency, the foreign currency and the rate are logged together, so the
          // audit entry holds the pair and the value as entered.
          us.log(con, "00a01", "null", req.getParameter("NATIVECUR"),
                 req.getParameter("CURRENCY"), req.getParameter("RATE"));
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updCURRENCY")) { //汇率参数修改
        if (!us.hasPriv("SysPara_updCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有修改汇率的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00a02", "null", req.getParameter("NATIVECUR"),
                 req.getParameter("CURRENCY"), req.getParameter("RATE"));
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delCURRENCY")) { //汇率参数删除
        if (!us.hasPriv("SysPara_delCURRENCY")) {
          xmlUtils.errorHTML(res, "您没有删除汇率的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00a03", "null", req.getParameter("NATIVECUR"),
                 req.getParameter("CURRENCY"), req.getParameter("RATE"));
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }

      /***************************************/
      /*           出版周期管理管理部分        */
      /***************************************/

      else if (cmdACT.equals("listCYCLE")) { //出版周期管理列表
        if (!us.hasPriv("SysPara_listCYCLE")) {
          xmlUtils.errorHTML(res, "您没有出版周期管理管理的权限！");
          con.close();
          return;
        }
        // The cycle table is read in full, and no rowid is selected here, unlike most other list
        // queries in this servlet.
        sql = "select * from p_cycle";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showCYCLE")) { //出版周期管理显示
        if (!us.hasPriv("SysPara_listCYCLE")) {
          xmlUtils.errorHTML(res, "您没有出版周期管理管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputCYCLE")) { //出版周期管理录入
        if (!us.hasPriv("SysPara_listCYCLE")) {
          xmlUtils.errorHTML(res, "您没有出版周期管理管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editCYCLE")) { //出版周期管理更新
        if (!us.hasPriv("SysPara_listCYCLE")) {
          xmlUtils.errorHTML(res, "您没有出版周期管理管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newCYCLE")) { //出版周期管理新建
        if (!us.hasPriv("SysPara_newCYCLE")) {
          xmlUtils.errorHTML(res, "您没有增加出版周期的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          us.log(con, "00b01", "null", req.getParameter("CYCLECODE"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updCYCLE")) { //出版周期管理修改
        if (!us.hasPriv("SysPara_updCYCLE")) {
          xmlUtils.errorHTML(res, "您没有修改出版周期的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          // The update and delete logs read the lowercase cyclecode field while the insert log
          // reads CYCLECODE. Request parameter names are case-sensitive, so each name must match
          // what its own form posts.
          us.log(con, "00b02", "null", req.getParameter("cyclecode"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delCYCLE")) { //出版周期管理删除
        if (!us.hasPriv("SysPara_delCYCLE")) {
          xmlUtils.errorHTML(res, "您没有删除出版周期的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00b03", "null", req.getParameter("cyclecode"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }
     /***************************************/
      /*          拼音信息管理部分           */
      /***************************************/

      if (cmdACT.equals("listPINYIN")) { //文献拼音库列表
        // The pinyin section starts a new if chain rather than continuing with else. Because every
        // command name differs, a command already handled above fails each test from here on and
        // causes no second action.
        if (!us.hasPriv("SysPara_listPINYIN")) {
          xmlUtils.errorHTML(res, "您没有拼音库管理的权限！");
          con.close();
          return;
        }
        // rownum<50 limits the pinyin list to 49 rows. As with publishers, the limit is applied
        // before the sort by hzcode.
        sql =
            "select a.*,rowid from pinyin a where rownum<50 order by hzcode";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showPINYIN")) { //显示文献拼音库
        if (!us.hasPriv("SysPara_listPINYIN")) {
          xmlUtils.errorHTML(res, "您没有拼音库管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputPINYIN")) { //拼音录入
        if (!us.hasPriv("SysPara_listPINYIN")) {
          xmlUtils.errorHTML(res, "您没有拼音库管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editPINYIN")) { //拼音编辑
        if (!us.hasPriv("SysPara_listPINYIN")) {
          xmlUtils.errorHTML(res, "您没有拼音库管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newPINYIN")) { //拼音新建
        if (!us.hasPriv("SysPara_newPINYIN")) {
          xmlUtils.errorHTML(res, "您没有增加拼音的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // The insert logs the uppercase HZCODE field, while the update and delete read lowercase
          // hzcode, matching the field names of their forms.
          us.log(con, "00c01", "null", req.getParameter("HZCODE"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updPINYIN")) { //拼音更新
        if (!us.hasPriv("SysPara_updPINYIN")) {
          xmlUtils.errorHTML(res, "您没有修改拼音的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00c02", "null", req.getParameter("hzcode"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delPINYIN")) { //拼音删除
        if (!us.hasPriv("SysPara_delPINYIN")) {
          xmlUtils.errorHTML(res, "您没有删除拼音的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00c03", "null", req.getParameter("hzcode"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");
        }
      }
      /***************************************/
      /*          文献种次号管理部分           */
      /***************************************/

      else if (cmdACT.equals("listKINDNO")) { //文献种次号库列表
        if (!us.hasPriv("SysPara_listKINDNO")) {
          xmlUtils.errorHTML(res, "您没有种次号库管理的权限！");
          con.close();
          return;
        }

        // Three queries are joined with ]]: the libraries this operator may choose from (all for
        // code 999, otherwise 999 and its own), the distinct MARC format names, and all book
        // types.
        String UserLib = us.getLibcode();
        if(UserLib.equals("999")) {
          sql = "select libcode,simplename from p_libcode order by libcode ]] select distinct "
              + "marcname from p_marc ]] select * from p_booktype";
        }
        else {
          sql = "select libcode,simplename from p_libcode where libcode='999' or libcode='" +
              UserLib + "' order by libcode ]] select distinct "
              + "marcname from p_marc ]] select * from p_booktype";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        // replaceFirst places an FG element right after the first opening ROWSET tag, passing the
        // page's FG value through to the stylesheet. A missing FG parameter becomes the text null
        // inside the element.
        xmlString = xmlString.replaceFirst("<ROWSET>", "<ROWSET><FG>"+req.getParameter("FG")+"</FG>");
        CalSession cs = null;
        // A CalSession is cached in the HTTP session under the name cal. It is created, given the
        // login id and initialised from the database only when absent; later requests reuse it, so
        // its MARC and book type values come from that first load.
        CalSession tmpcs = (CalSession)session.getAttribute("cal");
        if(tmpcs == null) {
          cs = new CalSession();
          cs.setLoginID(us.getLoginID());
          cs.init(con);
          session.setAttribute("cal", cs);
        }
        else {
          cs = tmpcs;
        }
        // The cached MARC format and book type are appended to the local session XML. An empty
        // OUTSQL element is merged as well, the same element that the search and edit branches
        // fill with a query.
        sessionXML += "<MARCFORMAT>"+cs.getMarcType()+"</MARCFORMAT>\n"+
                      "<BOOKTYPE>"+cs.getBookType()+"</BOOKTYPE>";
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlString = xmlUtils.xmlMerg(xmlString, "<OUTSQL></OUTSQL>");
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("searchKINDNO")) { //文献种次号库管理
        if (!us.hasPriv("SysPara_listKINDNO")) {
          xmlUtils.errorHTML(res, "您没有种次号库管理的权限！");
          con.close();
          return;
        }
        String LIB = req.getParameter("LIBCODE");
        String MARC = req.getParameter("MARCFORMAT");
        String BOOK = req.getParameter("BOOKTYPE");
        // outSql keeps only the text after the last ]], that is, the final query of the batch;
        // each pass of the loop drops everything up to and including the next ]].
        String outSql = sql;

        while(outSql.indexOf("]]") != -1) {
          outSql = outSql.substring(outSql.indexOf("]]") + 2);
        }
        // Trace: select a.libcode,a.classno,rowid from kindno a becomes select libcode,classno
        // from kindno a. Every a. is removed, including one at the end of a longer name, and only
        // the exact text ,rowid is dropped, so a form with a space after the comma stays.
        outSql = outSql.replaceAll("a\\.", "");
        outSql = outSql.replaceAll(",rowid", "");
        outSql = "<OUTSQL>" + outSql + "</OUTSQL>";

        // The chosen library, MARC format and book type are sent back to the page next to the
        // stripped query. A missing parameter appears as the text null inside its element.
        outSql += "<LIB>" + LIB + "</LIB>" + "<MARC>" + MARC + "</MARC>" +
            "<BOOK>" + BOOK + "</BOOK>";/*转送分馆号到前台*/
        sessionXML += outSql;

        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editKINDNO")) { //种次号库编辑
        if (!us.hasPriv("SysPara_listKINDNO")) {
          xmlUtils.errorHTML(res, "您没有种次号库管理的权限！");
          con.close();
          return;
        }
        // OUTSQL comes back from the page unchanged and is echoed with FLAG set to 1, so the edit
        // page carries the current search query along.
        String outSql = req.getParameter("OUTSQL");
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        sessionXML += "<FLAG>1</FLAG><OUTSQL>" + outSql + "</OUTSQL>";
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("updateKINDNO")) { //种次号库更新
        if (!us.hasPriv("SysPara_updateKINDNO")) {
          xmlUtils.errorHTML(res, "您没有修改种次号的权限！");
          con.close();
          return;
        }

        String outSql = req.getParameter("OUTSQL");
        // sqlreturn is the query used to redraw the list after the change. It runs after both
        // success and failure, so the page always shows the list again together with any message.
        String sqlreturn = req.getParameter("sqlreturn");

        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          // mod is forced to batchXSL for the redraw, replacing whatever value the page sent.
          mod = "batchXSL";
          xmlString = DbUtil.doSEL(con, sqlreturn, mod, xsl);
          sessionXML += "<MESSAGE>" + "修改操作失败" + "</MESSAGE><OUTSQL>" +
              outSql
              + "</OUTSQL>";
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        }
        else {
          // Kind-number updates and deletes log the lowercase classno field, while the insert logs
          // CLASSNO; both keep LIBCODE as the first value.
          us.log(con, "00d02", "null", req.getParameter("LIBCODE"),
                 req.getParameter("classno"), "");
          mod = "batchXSL";
          xmlString = DbUtil.doSEL(con, sqlreturn, mod, xsl);
          sessionXML += "<OUTSQL>" + outSql + "</OUTSQL>";
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        }

      }

      else if (cmdACT.equals("newKINDNO")) { //种次号库新建
        if (!us.hasPriv("SysPara_newKINDNO")) {
          xmlUtils.errorHTML(res, "您没有增加种次号的权限！");
          con.close();
          return;
        }

        String outSql = req.getParameter("OUTSQL");
        String sqlreturn = req.getParameter("sqlreturn");

        retString = DbUtil.doDML(con, sql, mod);

        if (retString.matches("-1")) {
          mod = "batchXSL";
          xmlString = DbUtil.doSEL(con, sqlreturn, mod, xsl);
          // On failure the message suggests that the record may already exist; as elsewhere, the
          // code does not look at why doDML failed.
          sessionXML += "<MESSAGE>" + "增加操作失败 ,可能数据库中已存在此记录" +
              "</MESSAGE>" +
              "<OUTSQL>" + outSql + "</OUTSQL>";
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        }
        else {
          us.log(con, "00d01", "null", req.getParameter("LIBCODE"),
                 req.getParameter("CLASSNO"), "");
          mod = "batchXSL";
          xmlString = DbUtil.doSEL(con, sqlreturn, mod, xsl);
          sessionXML += "<OUTSQL>" + outSql + "</OUTSQL>";
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        }
      }

      else if (cmdACT.equals("delKINDNO")) { //文献种次号库删除
        if (!us.hasPriv("SysPara_delKINDNO")) {
          xmlUtils.errorHTML(res, "您没有删除种次号的权限！");
          con.close();
          return;
        }

        String LIB = req.getParameter("LIBCODE"); //保存分馆，供前台XSL使用
        String MARC = req.getParameter("MARCFORMAT");
        String BOOK = req.getParameter("BOOKTYPE");

        String outSql = req.getParameter("OUTSQL");
        String sqlreturn = req.getParameter("sqlreturn");

        retString = DbUtil.doDML(con, sql, mod);

        // Same last-query extraction and column stripping as the search branch, applied to the
        // OUTSQL posted back. The delete has already run at this point, and OUTSQL must be present
        // or indexOf throws.
        while(outSql.indexOf("]]") != -1) {
          outSql = outSql.substring(outSql.indexOf("]]") + 2);
        }

        outSql = outSql.replaceAll("a\\.", "");
        outSql = outSql.replaceAll(",rowid", "");
        // Filterxml repeats the library, MARC and book type filter. It is appended on both the
        // success and the failure path, each adding its own MESSAGE text.
        String Filterxml = "<LIB>" + LIB + "</LIB>" + "<MARC>" + MARC +
            "</MARC>"
            +
            "<BOOK>" + BOOK + "</BOOK>";
        sessionXML += outSql;

        if (retString.matches("-1")) {
          mod = "batchXSL";
          xmlString = DbUtil.doSEL(con, sqlreturn, mod, xsl);
          sessionXML += Filterxml + "<MESSAGE>" + "删除操作失败" +
              "</MESSAGE><OUTSQL>" + outSql
              + "</OUTSQL>";
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        }
        else {
          us.log(con, "00d03", "null", req.getParameter("LIBCODE"),
                 req.getParameter("classno"), "");
          mod = "batchXSL";
          xmlString = DbUtil.doSEL(con, sqlreturn, mod, xsl);
          sessionXML += Filterxml + "<MESSAGE>" + "删除操作成功" +
              "</MESSAGE><OUTSQL>" + outSql
              + "</OUTSQL>";
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        }
      }
      /***************************************/
      /*          Z39.50数据库管理部分         */
      /***************************************/

      else if (cmdACT.equals("listZ3950")) { //Z39.50数据库列表
        if (!us.hasPriv("SysPara_listZ3950")) {
          xmlUtils.errorHTML(res, "您没有Z3950管理的权限！");
          con.close();
          return;
        }
      //分馆权限矫正
      String UserLib = us.getLibcode();
      if(UserLib.equals("999")) {
          // Z39.50 targets follow the vendor rule: code 999 sees every row, others see rows of 999
          // plus their own. The columns are listed by name, so a column added to z3950add is not
          // shown until it is added here.
          sql = "select name,country,server,port,database,username,authtype,charset,marctranslate,autodeletefield,libcode,rowid from z3950add a";
        }
        else {
          sql = "select name,country,server,port,database,username,authtype,charset,marctranslate,autodeletefield,libcode, rowid from z3950add a where libcode='999' or libcode='"+UserLib+"'";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("showZ3950")) { //Z39.50数据库显示
        if (!us.hasPriv("SysPara_listZ3950")) {
          xmlUtils.errorHTML(res, "您没有Z3950管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputZ3950")) { //Z39.50数据库录入
        if (!us.hasPriv("SysPara_listZ3950")) {
          xmlUtils.errorHTML(res, "您没有Z3950管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editZ3950")) { //Z39.50数据库编辑
        if (!us.hasPriv("SysPara_listZ3950")) {
          xmlUtils.errorHTML(res, "您没有Z3950管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newZ3950")) { //Z39.50数据库新建
        if (!us.hasPriv("SysPara_newZ3950")) {
          xmlUtils.errorHTML(res, "您没有增加Z3950的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // The insert logs the uppercase NAME field, while the update and delete read the
          // lowercase name field.
          us.log(con, "00e01", "null", req.getParameter("NAME"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updZ3950")) { //Z39.50数据库更新
        if (!us.hasPriv("SysPara_updZ3950")) {
          xmlUtils.errorHTML(res, "您没有修改Z3950的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00e02", "null", req.getParameter("name"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delZ3950")) { //Z39.50数据库删除
        if (!us.hasPriv("SysPara_delZ3950")) {
          xmlUtils.errorHTML(res, "您没有删除Z3950的权限！");
          con.close();
          return;
        }
      //分馆权限矫正
      String UserLib = us.getLibcode();
      // Same ownership check as the vendor delete, against z3950add: the row's libcode is read by
      // rowid and compared with the operator's code before the delete runs.
      String selectlib = "select libcode from z3950add where rowid="+rowid;
      String sellib = DbUtil.sqlSELECT(con, selectlib);
      if(sellib == ""){
        xmlUtils.errorHTML(res, "系统提示：权限验证出错，系统未能取出所要操作的分馆号，请重试！");
        con.close();
        return;
      }
      if(!UserLib.equals(sellib) ) {
        if( !UserLib.equals("999")) {
          xmlUtils.errorHTML(res, "系统提示：您没有操作此分馆的权限！");
          con.close();
          return;
        }
      }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00e03", "null", req.getParameter("name"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }
      /****************************************/
      /*         期刊类型管理部分    */
      /***************************************/

      else if (cmdACT.equals("listSERTYPE")) { //期刊类型号列表
        if (!us.hasPriv("SysPara_listSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有期刊类型管理的权限！");
          con.close();
          return;
        }
        // Serial types are listed with a.rowid; with a single table in the query this is the same
        // pseudo-column that the other lists select as a bare rowid.
        sql =
            "select a.*, a.rowid from p_sertype a";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("showSERTYPE")) { //类型号显示
        if (!us.hasPriv("SysPara_listSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有期刊类型管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputSERTYPE")) { //期刊类型号录入
        if (!us.hasPriv("SysPara_listSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有期刊类型管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editSERTYPE")) { //期刊类型号编辑
        if (!us.hasPriv("SysPara_listSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有期刊类型管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newSERTYPE")) { //期刊类型号新建
        if (!us.hasPriv("SysPara_newSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有增加期刊类型的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // Serial type changes log codes 02001 to 02003 with the SERTYPE form field.
          us.log(con, "02001", "null", req.getParameter("SERTYPE"), "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");
        }
      }

      else if (cmdACT.equals("updSERTYPE")) { //期刊类型号更新
        if (!us.hasPriv("SysPara_updSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有修改期刊类型的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "02002", "null", req.getParameter("SERTYPE"), "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delSERTYPE")) { //期刊类型号删除
        if (!us.hasPriv("SysPara_delSERTYPE")) {
          xmlUtils.errorHTML(res, "您没有删除期刊类型的权限！");
          con.close();
          return;
        }

        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "02003", "null", req.getParameter("SERTYPE"), "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");

        }
      }

      /***************************************
        *  资料媒体类型与文献来源显示部分       *
        ***************************************/
       else if (cmdACT.equals("showMEDIATYPE")) { //媒体类型列表
         // Media types and book sources are read in full through DbUtil.xmlQuery, which takes the
         // statement and stylesheet but no mod value.
         sql = "select * from p_mediatype ";
         xmlString = DbUtil.xmlQuery(con, sql, xsl);
         xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
         xmlUtils.showXMLPage(res, xmlString);
       }

     else if (cmdACT.equals("showBOOKSOURCE")) { //文献来源列表
        sql = "select * from p_booksource ";
        xmlString = DbUtil.xmlQuery(con, sql, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      /***************************************/
      /*        物流费用参数管理部分  */
      /***************************************/

      else if (cmdACT.equals("listPreLendParameter")) { //物流费用参数列表
        //检查操作员权限
        if (!us.hasPriv("BookPreLend_listPreLend")) {
          xmlUtils.errorHTML(res, "您没有输出物流费用参数列表的权限！");
          con.close();
          return;
        }
        // Code 999 sees every courier fee row joined to its library's short name; others see only
        // rows of their own library. The inner join on p_libcode leaves out fee rows whose libcode
        // has no matching library.
        if (us.getLibcode().equals("999")) {
          sql = "select ex.*, li.libcode ,li.simplename from p_expressage ex,p_libcode li where ex.libcode = li.libcode ";
        } else {
          sql =
              "select ex.*, li.libcode ,li.simplename from p_expressage ex,p_libcode li where ex.libcode =  '" +
              us.getLibcode() + "' and ex.libcode = li.libcode ";
        }
        xmlString = DbUtil.xmlQuery(con, sql, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("newPreLendParamete")) { //新增物流费用参数页面
        //检查操作员权限
        if (!us.hasPriv("BookPreLend_newPreLend")) {
          xmlUtils.errorHTML(res, "您没有新增物流费用参数的权限！");
          con.close();
          return;
        }
        // The new-fee page needs only the library list, which is not filtered by the operator's
        // library here.
        sql = "select libcode, simplename from p_libcode ";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("insertPreLendParameter")) { //新增物流费用参数
        //检查操作员权限
        if (!us.hasPriv("BookPreLend_newPreLend")) {
          xmlUtils.errorHTML(res, "您没有新增物流费用参数的权限！");
          con.close();
          return;
        }
        String feeno = req.getParameter("feeno");
        String company = req.getParameter("company");
        String address = req.getParameter("address");
        String phone = req.getParameter("phone");
        String fee = req.getParameter("fee");
        String libcode = req.getParameter("libcode");
        String remark = req.getParameter("remark");
        String feenoNew = req.getParameter("feenoNew");
        String libcodeNew = req.getParameter("libcodeNew");
        // 判断是否已经存在
        sql =
            "select count(*) from p_expressage where feeno = '" + feeno.trim() +
            "'";
        // The duplicate check counts rows with the trimmed fee code. Any result other than the
        // text 0, for example 1, stops the insert; a missing feeno throws on trim and ends in the
        // generic error page.
        retString = DbUtil.sqlSELECT(con, sql);
        if (!retString.equals("0")) //表示已经存在没有执行任何操作
          {
          xmlUtils.errorHTML(res, "新增记录操作失败,费用参数代码[" + feeno +
                             "]已经存在，请输入其它代码试试！");
          // This return does not call con.close; the finally block at the end of the method closes
          // the connection.
          return;
        }
        // The insert stores libcodeNew as the library, not libcode, and places fee without quotes,
        // so fee must arrive as a numeric literal such as 12.5.
        sql =
            "insert into p_expressage(feeno,company,address,phone,fee,libcode,remark)  values  " +
            "(" + "'" + feeno + "'," + "'" + company + "'," + "'" + address +
            "'," +
            "'" + phone + "'," + fee + "," + "'" + libcodeNew + "'," + "'" +
            remark + "'" + ")";
        retString = DbUtil.doDML(con, sql, mod);
        if (!retString.equals("-1")) {
          us.log(con, "02301", "", feeno, "", "");
          xmlUtils.errorHTML(res, "新增记录操作成功 !");
        }

        else {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
      }

      else if (cmdACT.equals("editPreLendParameter")) { //编辑物流费用参数
        //检查操作员权限
        if (!us.hasPriv("BookPreLend_editPreLend")) {
          xmlUtils.errorHTML(res, "您没有编辑物流费用参数的权限！");
          con.close();
          return;
        }
        String feeno = req.getParameter("feeno");
        // The fee record and the library list come back together from one doSEL call, joined by
        // ]].
        sql = "select * from p_expressage where feeno = '" + feeno + "'" +
            " ]] " +
            "select libcode,simplename from p_libcode";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("delPreLendParameter")) {
        if (!us.hasPriv("BookPreLend_delPreLend")) {
          xmlUtils.errorHTML(res, "您没有删除物流费用参数的权限！");
          con.close();
          return;
        }
        String feeno = req.getParameter("feeno");
        sql = "delete from p_expressage where feeno = '" + feeno + "'";
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "02303", "", feeno, "", "");
          xmlUtils.errorHTML(res, "删除记录操作成功 !");
        }
      }

      else if (cmdACT.equals("updatePreLendParameter")) { //更新物流费用参数
        //检查操作员权限
        if (!us.hasPriv("BookPreLend_editPreLend")) {
          xmlUtils.errorHTML(res, "您没有更新物流费用参数的权限！");
          con.close();
          return;
        }

        String feeno = req.getParameter("feeno");
        String company = req.getParameter("company");
        String address = req.getParameter("address");
        String phone = req.getParameter("phone");
        String fee = req.getParameter("fee");
        String libcode = req.getParameter("libcode");
        String remark = req.getParameter("remark");
        String feenoNew = req.getParameter("feenoNew");
        String libcodeNew = req.getParameter("libcodeNew");
        // The update locates the row by feenoNew and sets the library from libcodeNew, while the
        // log entry below records the feeno field.
        sql =
            "update p_expressage set " + "company='" + company + "',address='" +
            address
            +
            "',phone='" + phone + "',fee=" + fee + ",libcode='" + libcodeNew +
            "',remark='" +
            remark + "' where feeno='" + feenoNew + "'";
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "02302", "", feeno, "", "");
          xmlUtils.errorHTML(res, "修改记录操作成功 !");

        }
      }

      /********************************************************************
       * 参数配置
       *********************************************************************/
      else if(cmdACT.equals("listBindInfo")){//装帧信息列表
        // Binding information is read in full from p_bindinfo for the list page.
        sql = "select * from p_bindinfo";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }
      else if(cmdACT.equals("listBookSourceInfo")){//文献来源列表
        if (!us.hasPriv("SysPara_listBookSource")) {
            xmlUtils.errorHTML(res, "您没有进入文献来源管理的权限！");
            con.close();
            return;
         }
        sql = "select * from p_booksource";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }
      else if(cmdACT.equals("toNewPage")){//新增
        if (!us.hasPriv("SysPara_listBookSource")) {
          xmlUtils.errorHTML(res, "您没有进入文献来源管理的权限！");
          con.close();
          return;
         }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }
      else if(cmdACT.equals("addBookSource")){//添加到文献来源
        if (!us.hasPriv("SysPara_addBookSource")) {
          xmlUtils.errorHTML(res, "您没有添加文献来源管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          // The failure text suggests an already existing type code as the likely cause. The book
          // source and binding branches write no audit log entry on success.
          xmlUtils.errorHTML(res, "添加记录操作失败!<div style='color:green'>可能该类型代码已经存在!</div>");
        }
        else {
          xmlUtils.errorHTML(res, "添加记录操作成功 !");
        }
      }
      else if(cmdACT.equals("modifyBookSource")){//修改文献来源
        if (!us.hasPriv("SysPara_modifyBookSource")) {
          xmlUtils.errorHTML(res, "您没有修改文献来源管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          xmlUtils.errorHTML(res, "修改记录操作成功 !");
        }
      }
      else if(cmdACT.equals("delBookSource")){//删除文献来源
        if (!us.hasPriv("SysPara_delBookSource")) {
          xmlUtils.errorHTML(res, "您没有删除装帧信息管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          xmlUtils.errorHTML(res, "删除记录操作成功 !");
        }
      }
      else if(cmdACT.equals("toHandlePage")){//跳转到要做操作的页面
        // toHandlePage renders the query and stylesheet named by the page, gated by its own
        // privilege, and serves as the entry to the binding-information pages.
        if (!us.hasPriv("SysPara_toHandlePage")) {
          xmlUtils.errorHTML(res, "您没有进入装帧信息管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }
      else if(cmdACT.equals("modifyBindInfo")){//修改装帧信息
        if (!us.hasPriv("SysPara_modifyBindInfo")) {
          xmlUtils.errorHTML(res, "您没有修改装帧信息管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          xmlUtils.errorHTML(res, "修改记录操作成功 !");
        }
      }
      else if(cmdACT.equals("appendBindInfo")){//新增装帧信息
        if (!us.hasPriv("SysPara_appendBindInfo")) {
          xmlUtils.errorHTML(res, "您没有添加装帧信息管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "添加记录操作失败!<div style='color:green'>可能该类型代码已经存在!</div>");
        }
        else {
          xmlUtils.errorHTML(res, "添加记录操作成功 !");
        }
      }
      else if(cmdACT.equals("delBindInfo")){//删除装帧信息
        if (!us.hasPriv("SysPara_delBindInfo")) {
          xmlUtils.errorHTML(res, "您没有删除装帧信息管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          xmlUtils.errorHTML(res, "删除记录操作成功 !");
        }
      }

      /*******************************************************
       *   导出excel表。
       *******************************************************/
     else if(cmdACT.equals("outKindNO")) {
        // These headers are set again, but res.reset below clears the status, the headers and any
        // buffered output, including the ones set at the start of processRequest.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
     // fileType chooses the file name: 1 gives report.xls, any other number gives report.txt, and
     // the Excel content type is sent in both cases. A missing or non-numeric fileType throws here
     // and leads to the generic error page.
     int fileStyle = Integer.valueOf(req.getParameter("fileType")).intValue();
     res.reset();
     if (fileStyle == 1){
       res.setHeader("Content-disposition", "attachment;filename=" + "report.xls");
     } else {
       res.setHeader("Content-disposition", "attachment;filename=" + "report.txt");
     }

     res.setContentType("application/vnd.ms-excel");
     ServletOutputStream servletout = res.getOutputStream();
     String exstrbuf = "";
     String titstr = "";
     // The title and header line are tab-separated text written as GBK bytes before any data row;
     // the column order here must match the order of the appends in the loop below.
     titstr = "\t\t种次号输出清单";
     exstrbuf = "\n分馆代码\t书目格式\t资料类型\t分类号\t种次号\n";

     ResultSet rs = null;
     StringBuffer exxsl = new StringBuffer();
     servletout.write(titstr.getBytes("GBK"));
     Statement stmt = con.createStatement();
     // The page-supplied statement must return columns named libcode, marcformat, booktype,
     // classno and kindnum, because each row reads them by name.
     rs = stmt.executeQuery(sql);
     servletout.write(exstrbuf.getBytes("GBK"));



    // Rows are buffered and written in groups of 200. Trace for 450 rows: bytes are written after
    // rows 200 and 400, and the write after the loop sends the remaining 50.
    int outPutNum = 200;/*分批输出的记录数*/
    int totalNumber = 0; /*一共导出的书目数据*/
    int totalRow = 0; /*根据导出的格式限定的条数*/


    try {
      while (rs.next()) {
        exxsl.append(rs.getString("libcode")).append("\t");    /*分馆号*/

        exxsl.append(rs.getString("marcformat")).append("\t");

        exxsl.append(rs.getString("booktype")).append("\t");      /*资料类型*/

        exxsl.append(rs.getString("classno")).append("\t");  /*分类号*/

        exxsl.append(rs.getString("kindnum")).append("\n");  /*种次号*/
        if (fileStyle == 1) {
          // For the .xls form, the request returns from the whole handler once the row counter
          // passes 65530.
          if (++totalRow > 65530) {
            con.close();
            return;
          }
        }

        // totalNumber counts every row for the batching, while totalRow counts only toward the
        // .xls limit, so the two move together only when fileType is 1.
        totalNumber++;
        if (totalNumber % outPutNum == 0) {
          servletout.write(exxsl.toString().getBytes("GBK"));
          servletout.flush();
          exxsl.delete(0, exxsl.length());
        }
      }
      servletout.write(exxsl.toString().getBytes("GBK"));
      servletout.flush();
      exxsl = null;
    }
    catch (SQLException sqle) {
      // An SQL error during the loop is only printed to standard output. Whatever was already sent
      // stays with the client, and the output stream is still closed after the finally block.
      System.out.println("导出Excel失败：" + sqle.toString());
    }
    finally {
      // rs and stmt are closed in separate try blocks, so a failure closing one does not stop the
      // other from being closed.
      try {
        rs.close();
      }
      catch (Exception ex) {}

      try {
        stmt.close();
      }
      catch (Exception ex) {}


    }
   servletout.close();
      }

      else if (cmdACT.equals("listBOOKCOVER")) { //精品图书显示时间
        if (!us.hasPriv("SysPara_listBOOKCOVER")) {
          xmlUtils.errorHTML(res, "您没有进入精品图书显示时间管理的权限！");
          con.close();
          return;
        }
        // Two queries are joined: the single sysconfig row with id 1 and the list of locations
        // from p_local. mod is forced to batchXSL for this pair.
        sql = "select a.*,rowid from sysconfig a where id=1";
        sql += " ]] select localcode,name from p_local ";
        mod = "batchXSL";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("updBOOKCOVER")) { // 修改精品图书显示时间
        if (!us.hasPriv("SysPara_updBOOKCOVER")) {
          xmlUtils.errorHTML(res, "您没有修改精品图书显示时间的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod); //调用doDML进行update
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          // Adding an empty string turns a missing resulttime into the text null in the log entry
          // instead of a null value.
          us.log(con, "02401", "null", req.getParameter("resulttime") + "", "",
                 "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      /*********************************************************
       *                   资源推荐链接                         *
       ********************************************************/
    else if(cmdACT.equals("listRESOURCELINK")){//资源推荐列表，资源推荐配置
      if (!us.hasPriv("SysPara_listRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有进入OPAC书目查询相关资源管理的权限！");
        con.close();
        return;
      }
      // Resource links are listed by show_order in ascending order; the image column is not part
      // of this list query.
      sql="select t.LINK_NAME,t.LINK_URL,t.SHOW_IMAGE,t.SEARCH_MOD,t.IS_ENCODE,t.IS_REMOVE_XG,t.SHOW_ORDER,t.RECNO,rowid from resource_link t order by t.show_order asc";
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("showRESOURCELINK")){//显示
      if (!us.hasPriv("SysPara_listRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有进入OPAC书目查询相关资源管理的权限！");
        con.close();
        return;
      }
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("inputRESOURCELINK")){//录入
      if (!us.hasPriv("SysPara_listRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有进入OPAC书目查询相关资源管理的权限！");
        con.close();
        return;
      }
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("editRESOURCELINK")){//编辑
      if (!us.hasPriv("SysPara_listRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有进入OPAC书目查询相关资源管理的权限！");
        con.close();
        return;
      }
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("newRESOURCELINK")){//新建加入
      if (!us.hasPriv("SysPara_newRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有增加OPAC书目查询相关资源的权限！");
        con.close();
        return;
      }
      retString = DbUtil.doDML(con, sql, mod);
      if (retString.matches("-1")) {
        xmlUtils.errorHTML(res, "新增记录操作失败!");
      }
      else {
        // The resource link and book type branches share log codes 00620, 00621 and 00619, so
        // these codes alone do not tell which table was changed.
        us.log(con, "00620", "null", req.getParameter("LINKNAME"), "", "");
        xmlUtils.errorHTML(res, "新增记录操作成功 !");

      }
    }
    else if(cmdACT.equals("updRESOURCELINK")){//编辑加入
      if (!us.hasPriv("SysPara_updRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有修改OPAC书目查询相关资源的权限！");
        con.close();
        return;
      }
      retString = DbUtil.doDML(con, sql, mod);
      if (retString.matches("-1")) {
        xmlUtils.errorHTML(res, "修改记录操作失败!");
      }
      else {
        us.log(con, "00621", "null", req.getParameter("LINKNAME"), "", "");
        xmlUtils.errorHTML(res, "修改记录操作成功!");

      }
    }
    else if(cmdACT.equals("delRESOURCELINK")){//删除
      if (!us.hasPriv("SysPara_delRESOURCELINK")) {
        xmlUtils.errorHTML(res, "您没有删除OPAC书目查询相关资源的权限！");
        con.close();
        return;
      }
      retString = DbUtil.doDML(con, sql, mod);
      if (retString.matches("-1")) {
        xmlUtils.errorHTML(res, "删除记录操作失败!");
      }
      else {
        // The resource link delete logs the ROWID field rather than a link name.
        us.log(con, "00619", "null", req.getParameter("ROWID"), "", "");
        xmlUtils.errorHTML(res, "删除记录操作成功!");

      }
    }
    /***************************************/
    /*           文献类型管理管理部分        */
    /***************************************/
    else if(cmdACT.equals("listPBOOKTYPE")){
      if (!us.hasPriv("SysPara_listPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有进入文献类型管理的权限！");
        con.close();
        return;
      }
      // Book types are listed as typeno and typename only, sorted by typeno.
      sql = "select t.typeno,t.typename from p_booktype t order by t.typeno";
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("showPBOOKTYPE")){
      if (!us.hasPriv("SysPara_listPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有进入文献类型管理的权限！");
        con.close();
        return;
      }
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("inputPBOOKTYPE")){
      if (!us.hasPriv("SysPara_listPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有进入文献类型管理的权限！");
        con.close();
        return;
      }
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("editPBOOKTYPE")){
      if (!us.hasPriv("SysPara_listPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有进入文献类型管理的权限！");
        con.close();
        return;
      }
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }
    else if(cmdACT.equals("newPBOOKTYPE")){
      if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有增加文献类型的权限！");
        con.close();
        return;
      }
      retString = DbUtil.doDML(con, sql, mod);
      if (retString.matches("-1")) {
        xmlUtils.errorHTML(res, "新增记录操作失败!");
      }
      else {
        us.log(con, "00620", "null", req.getParameter("TYPENO"), "", "");
        xmlUtils.errorHTML(res, "新增记录操作成功 !");
      }
    }
    else if(cmdACT.equals("updPBOOKTYPE")){
      if (!us.hasPriv("SysPara_updPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有修改文献类型的权限！");
        con.close();
        return;
      }
      retString = DbUtil.doDML(con, sql, mod);
      if (retString.matches("-1")) {
        xmlUtils.errorHTML(res, "修改记录操作失败!");
      }
      else {
        us.log(con, "00621", "null", req.getParameter("TYPENO"), "", "");
        xmlUtils.errorHTML(res, "修改记录操作成功!");
      }
    }
    else if(cmdACT.equals("delPBOOKTYPE")){
      if (!us.hasPriv("SysPara_delPBOOKTYPE")) {
        xmlUtils.errorHTML(res, "您没有删除文献类型的权限！");
        con.close();
        return;
      }
      retString = DbUtil.doDML(con, sql, mod);
      if (retString.matches("-1")) {
        xmlUtils.errorHTML(res, "删除记录操作失败!");
      }
      else {
        us.log(con, "00619", "null", req.getParameter("TYPENO"), "", "");
        xmlUtils.errorHTML(res, "删除记录操作成功!");
      }
    }
    else if(cmdACT.equals("listTags")){
      if (!us.hasPriv("Opac_listTags")) {
        xmlUtils.errorHTML(res, "您没有进入OPAC标签管理的权限！");
        con.close();
        return;
      }
      // Tags are listed newest first, with posted formatted as text by to_char down to the second;
      // tags posted at the same time fall back to tagname order.
      sql = "select t.tagid,t.tagname,t.rdid,to_char(t.posted,'YYYY-MM-DD hh24:mi:ss') as posted,rowid from tags t order by t.posted desc,tagname asc";
      xmlString = DbUtil.doSEL(con, sql, mod, xsl);
      xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
      xmlUtils.showXMLPage(res, xmlString);
    }else if(cmdACT.equals("deleteTag")){
      if (!us.hasPriv("Opac_delTags")) {
        xmlUtils.errorHTML(res, "您没有删除OPAC标签的权限！");
        con.close();
        return;
      }
      // tagid and tagname are trimmed, and rdid is trimmed and then passed through
      // StringUtil.changeForSafeSql before it is placed inside the queries below.
      String tagid = StringUtils.trimToEmpty(req.getParameter("tagid"));
      String tagname = StringUtils.trimToEmpty(req.getParameter("tagname"));
      String rdid = StringUtil.changeForSafeSql(StringUtils.trimToEmpty(req.getParameter("rdid")));
      // These validation returns do not close the connection themselves; the finally block of the
      // method closes it.
      if(tagid.equals("")){
        xmlUtils.errorHTML(res, "标签代码不能为空!");
        return;
      }
      // tagid is placed into the queries below without quotes, for example tagid=12, so it must
      // consist of digits only.
      if(!StringUtils.isNumeric(tagid)){
        xmlUtils.errorHTML(res, "标签代码无效!");
        return;
      }
      if(tagname.equals("")){
        xmlUtils.errorHTML(res, "标签名称不能为空!");
        return;
      }
      if(rdid.equals("")){
        xmlUtils.errorHTML(res, "读者证号不能为空!");
        return;
      }
      // The tag named 默认 (default) is the target that receives records whose last tag is being
      // removed, so a request to delete it is refused.
      if(tagname.equals("默认")){
        xmlUtils.errorHTML(res, "您不能删除名称为'默认'的标签!");
        return;
      }
      //首先验证该读者下是否存在默认标签，存在则记录下来，不存在则在标签表里添加该读者的默认标签
      //然后拿出该读者下此标签的所有 biblios_tags#bookrecno
      //1.没有其它标签且没有'默认'标签的bookrecno,把此标签更新为默认标签
      //2.删除biblios_tags中该读者剩余的此标签记录，再删除此标签
      String getDefaultTagId = "select tagid from tags where rdid='"+rdid+"' and tagname='"+"默认"+"'";
      // The reader's default tag is looked up by name. If none exists, a new id is taken from
      // TAGS_SQ and a default tag row is inserted first, so the move step below always has a
      // target.
      String defaultTagId = StringUtils.trimToEmpty(DbUtil.sqlSELECT(con, getDefaultTagId));
      if(defaultTagId.equals("")){
        // The new tag id is the sequence value as returned text and is inserted without quotes.
        String recno = DbUtil.sqlSELECT(con,"select TAGS_SQ.nextval from dual");
        defaultTagId = recno;
        String isSuccess = DbUtil.sqlDML(con,"insert into tags(tagid,tagname,rdid) values ("+recno+",'默认','"+rdid+"')");
        if(isSuccess.equals("-1")){
          xmlUtils.errorHTML(res, "给读者添加'默认'标签时失败!");
          return;
        }
      }
      // Only records that carry the tag being deleted for this reader are examined; distinct makes
      // the loop handle each record once even if the tag appears on it several times.
      String getDeleteBookrecnos = "select distinct bookrecno from biblios_tags where rdid='"+rdid+"' and tagid="+tagid;
      PreparedStatement ps = con.prepareStatement(getDeleteBookrecnos);
      ResultSet rs = ps.executeQuery();
      while(rs.next()){
        String bookrecno = rs.getString("bookrecno");
        // Two counts are taken for each record: its rows already under the default tag, and its
        // rows under any tag other than the one being deleted.
        String countSQL = "select count(*) as count from biblios_tags where rdid='"+rdid+"' and tagid="+defaultTagId+" and bookrecno="+bookrecno;
        String count = DbUtil.sqlSELECT(con, countSQL);
        String haveOtherTags = "select count(*) as otherCounts from biblios_tags where rdid='"+rdid+"' and bookrecno="+bookrecno+" and tagid<>"+tagid;
        String otherCounts = DbUtil.sqlSELECT(con, haveOtherTags);
        // A record is moved to the default tag only when both counts are zero. Trace: record 7
        // tagged only with 12 is moved; record 8 tagged with 12 and 15 stays, and its tag-12 row
        // is removed by the delete that follows the loop.
        if(Integer.parseInt(count)<= 0 && Integer.parseInt(otherCounts) <= 0){
          String moveTagsToDefault = "update biblios_tags set tagid="+defaultTagId+" where rdid='"+rdid+"' and tagid="+tagid+" and bookrecno="+bookrecno;
          String isSuccess = DbUtil.sqlDML(con, moveTagsToDefault);
          if(isSuccess.equals("-1")){
             // A failed move is only printed; the loop continues, and the tag rows for that record
             // are removed later together with the rest.
             System.out.println("bookrecno为: "+bookrecno+" 更新到'默认'标签时出错");
          }
        }
      }
      try {
        rs.close();
      }
      catch (Exception dbEx) {}
      // The prepared statement is closed after the loop; a failure while closing it is printed and
      // does not stop the deletes below.
      if (ps != null) {
        try {
          ps.close();  /* 关闭prepare stmt*/
        }
        catch (SQLException ex) {
          ex.printStackTrace();
        }
      }
      // The reader's remaining links to this tag are removed before the tag row itself; the result
      // of this delete is not checked.
      String deleteRestBT = "delete from biblios_tags where rdid='"+rdid+"' and tagid="+tagid;
      DbUtil.sqlDML(con, deleteRestBT);
      String deleteTagSQL = "delete from tags where tagid="+tagid+" and rdid='"+rdid+"'";
      String isSuccess = DbUtil.sqlDML(con, deleteTagSQL);
      // Both -1 and the text 0 are treated as failure here, so a tag delete that reports 0 shows
      // the failure message.
      if(isSuccess.equals("-1") || isSuccess.equals("0")){
        xmlUtils.errorHTML(res, "删除标签失败!");
        return;
      }else{
        // The log receives the trimmed rdid parameter as posted, not the converted value used
        // inside the SQL statements.
        us.log(con, "06101", "null", tagid, tagname, StringUtils.trimToEmpty(req.getParameter("rdid")));
        xmlUtils.errorHTML(res, "删除标签成功,原标签下的记录移动到'默认'标签下.");
        return;
      }
    }
      /***************************************/
      /*           文献登录号分区管理管理部分        */
      /***************************************/

      else if (cmdACT.equals("listRegNO")) { //文献登录号库列表
        if (!us.hasPriv("SysPara_listRegNO")) {
          xmlUtils.errorHTML(res, "您没有文献登录号分区管理的权限！");
          con.close();
          return;
        }
        if (us.getLibcode().equals("999")) {
          // Registration number ranges follow the barcode rule: code 999 sees all ranges sorted by
          // library and area, while others see only their own library's ranges.
          sql = "select a.*, rowid from p_regno a order by libcode,regareano";
        } else {
          sql = "select a.*, rowid from p_regno a where libcode='" +
              us.getLibcode() + "' order by libcode,regareano";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      }

      else if (cmdACT.equals("showRegNO")) { //显示登录号
        if (!us.hasPriv("SysPara_listRegNO")) {
          xmlUtils.errorHTML(res, "您没有文献登录号分区管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("inputRegNO")) { //登录号录入
        // The input form gets only the library list, narrowed to the operator's own library unless
        // its code is 999.
        if (us.getLibcode().equals("999")) {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a order by libcode";
        } else {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a where libcode='" +
              us.getLibcode() + "' order by libcode";
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("editRegNO")) { //登录号编辑
        if (!us.hasPriv("SysPara_listRegNO")) {
          xmlUtils.errorHTML(res, "您没有文献登录号分区管理的权限！");
          con.close();
          return;
        }
        if (us.getLibcode().equals("999")) {
          // As in the barcode edit branch, the library list query is put in front of the page's
          // record query with ]], so one call returns both.
          sql = "select a.libcode,a.name, a.rowid from p_libcode a order by libcode ]] " +
              sql;
        } else {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a where libcode='" +
              us.getLibcode() + "' order by libcode ]]" + sql;
        }

        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if (cmdACT.equals("newRegNO")) { //登录号新建
        if (!us.hasPriv("SysPara_newRegNO")) {
          xmlUtils.errorHTML(res, "您没有增加文献登录号分区的权限！");
          con.close();
          return;
        }

        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // Registration number range changes log codes 00i04 to 00i06 with the area number and
          // both range ends.
          us.log(con, "00i04", "null", req.getParameter("REGAREANO"),
                 req.getParameter("CURREGNO"), req.getParameter("ENDREGNO"));
          xmlUtils.errorHTML(res, "新增记录操作成功!");

        }
      }

      else if (cmdACT.equals("updRegNO")) { //登录号修改
        if (!us.hasPriv("SysPara_updRegNO")) {
          xmlUtils.errorHTML(res, "您没有修改文献登录号分区的权限！");
          con.close();
          return;
        }

        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "00i05", "null", req.getParameter("REGAREANO"),
                 req.getParameter("CURREGNO"), req.getParameter("ENDREGNO"));
          xmlUtils.errorHTML(res, "修改记录操作成功!");

        }
      }

      else if (cmdACT.equals("delRegNO")) { //登录号删除
        if (!us.hasPriv("SysPara_delRegNO")) {
          xmlUtils.errorHTML(res, "您没有删除文献登录号分区的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "00i06", "null", req.getParameter("REGAREANO"),
                 req.getParameter("CURREGNO"), req.getParameter("ENDREGNO"));
          xmlUtils.errorHTML(res, "删除记录操作成功!");
        }
      }

      /*****************************************************
       *               馆藏地IP地址管理相关操作
       *****************************************************/

      else if (cmdACT.equals("listLocalIPAddr")) {
        if(us.getLibcode().equals("999")) {
          // Code 999 sees all local IP rows sorted by library and location; others see only their
          // own library's rows, sorted by location. The query is also printed to standard output.
          sql = "select a.*, rowid from local_ipaddr a order by libcode,localcode";
        }else {
          sql = "select a.*, rowid from local_ipaddr a where libcode='"+us.getLibcode()+"' order by localcode";
        }
        System.out.println("sql:"+sql);
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }

      else if(cmdACT.equals("inputLocalIP")){
        if(us.getLibcode().equals("999")){
          sql = "select a.libcode,a.name, a.rowid from p_libcode a order by libcode";
           // The input form needs two lists joined with ]]: libraries and locations, both narrowed
           // to the operator's library unless its code is 999.
           sql += "]]select localcode,name from p_local";
        }else {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a where libcode='" +
              us.getLibcode() + "' order by libcode";
          sql += "]]select localcode,name from p_local where libcode='"+us.getLibcode()+"'";
        }
        System.out.println("sql:"+sql);
         xmlString = DbUtil.doSEL(con, sql, mod, xsl);
         xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
         xmlUtils.showXMLPage(res, xmlString);
      }

      else if(cmdACT.equals("updLocalIP")){
        if (!us.hasPriv("SysPara_localIPaddr")) {
          xmlUtils.errorHTML(res, "您没有馆藏地IP地址管理的权限！");
          con.close();
          return;
        }
         String act = req.getParameter("action");
         String msg = "";
         System.out.println("sql:"+sql);
         // The statement runs before the action field is read. action only picks the message
         // prefix, and any value other than new, upd or del leaves the prefix empty.
         retString = DbUtil.doDML(con, sql, mod);
         if(act.equals("new"))
           msg = "新增记录操作";
         else if(act.equals("upd"))
           msg = "更新记录操作";
         else if(act.equals("del"))
           msg = "删除记录操作";

         if(retString.matches("-1")){
          xmlUtils.errorHTML(res,msg+"失败!");
         }
         else {
           xmlUtils.errorHTML(res,msg+"成功!");
         }
      }

      else if(cmdACT.equals("editLocalIP")){
        if (!us.hasPriv("SysPara_localIPaddr")) {
          xmlUtils.errorHTML(res, "您没有馆藏地IP地址管理的权限！");
          con.close();
          return;
        }
        if(us.getLibcode().equals("999")){
          // Three queries are joined: libraries, locations sorted by code, and then the page's own
          // record query.
          sql = "select a.libcode,a.name, a.rowid from p_libcode a order by libcode ]] select localcode,name from p_local order by localcode ]]"+sql;
        }else {
          sql = "select a.libcode,a.name, a.rowid from p_libcode a where libcode='" +
              us.getLibcode() + "' order by libcode ]] select localcode,name from p_local where libcode='"+us.getLibcode()+"' order by localcode ]]"+sql;
        }

        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }
      /****************************************************************
       *                         资料类型管理配置
       *****************************************************************/
      else if(cmdACT.equals("listDataTypeConfig")){
        if (!us.hasPriv("dataTypeConfigManage")) {
          xmlUtils.errorHTML(res, "您没有资料类型管理的权限！");
          con.close();
          return;
        }
        // Data type configurations are listed by show_order in descending order, so the row with
        // the highest order value comes first.
        sql = "select * from datatypeconfig order by show_order desc";
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }else if(cmdACT.equals("inputDataTypeConfig")){
        if (!us.hasPriv("dataTypeConfigManage")) {
          xmlUtils.errorHTML(res, "您没有资料类型管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }else if(cmdACT.equals("editDataTypeConfig")){
        if (!us.hasPriv("dataTypeConfigManage")) {
          xmlUtils.errorHTML(res, "您没有资料类型管理的权限！");
          con.close();
          return;
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      }else if(cmdACT.equals("newDataTypeConfig")){
        if (!us.hasPriv("dataTypeConfigManage")) {
          xmlUtils.errorHTML(res, "您没有资料类型管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "新增记录操作失败!");
        }
        else {
          // Data type configuration changes log codes 06204 and 06205 with the id and dataType
          // form fields.
          us.log(con, "06204", "null", req.getParameter("id"), req.getParameter("dataType"), "");
          xmlUtils.errorHTML(res, "新增记录操作成功!");
        }
      }else if(cmdACT.equals("updDataTypeConfig")){
        if (!us.hasPriv("dataTypeConfigManage")) {
          xmlUtils.errorHTML(res, "您没有资料类型管理的权限！");
          con.close();
          return;
        }
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "修改记录操作失败!");
        }
        else {
          us.log(con, "06205", "null", req.getParameter("id"), req.getParameter("dataType"), "");
          xmlUtils.errorHTML(res, "修改记录操作成功!");
        }
      }else if(cmdACT.equals("delDataTypeConfig")){
        if (!us.hasPriv("dataTypeConfigManage")) {
          xmlUtils.errorHTML(res, "您没有资料类型管理的权限！");
          con.close();
          return;
        }
        // The data type is read before the delete so that the log entry can still record it after
        // the row is gone.
        String dataType = DbUtil.sqlSELECT(con, "select datatype from datatypeconfig where id='"+req.getParameter("id")+"'");
        retString = DbUtil.doDML(con, sql, mod);
        if (retString.matches("-1")) {
          xmlUtils.errorHTML(res, "删除记录操作失败!");
        }
        else {
          us.log(con, "06206", "null", req.getParameter("id"), dataType, "");
          xmlUtils.errorHTML(res, "删除记录操作成功!");
        }
      }

      // Normal completion closes the connection here; the finally block then finds it closed and
      // does not close it again.
      con.close();
    }
    catch (Exception e) {
    	// Any exception in the handler, including a missing cmdACT or a failed query, ends in the
    	// same short message page; the exception is neither logged nor rethrown.
    	xmlUtils.errorHTML(res, "安全页面！");
    	return;
    }
    finally {
      try {
        // isClosed prevents a second close after a branch has already closed the connection; an
        // error while closing is ignored.
        if (con != null && !con.isClosed())
          con.close();
      }
      catch (SQLException ex1) {
      }
    }
  }




    /**
     * Handles multipart posts: saves any uploaded file to a temporary file, reads the form fields
     * through SmartUpload's own Request object, then runs the matching command. Each command is
     * tested with its own if statement, and exceptions reaching the outer catch are printed
     * without writing any page.
     */
    protected void processRequest_upload(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        // GBK is set as the request encoding here, while the sql and link_name fields are
        // URL-decoded as UTF-8 below, so the page must percent-encode those two fields in UTF-8.
        req.setCharacterEncoding("GBK");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        HttpSession session = req.getSession(true);
        // check session
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) { // no login
            res.sendRedirect("noLogin.html");
            return;
        }
        // has logined
        us.setLogtab("log_sys");
        String sessionXML = us.getSessionXML();

        Connection con = null;

        // datFILE holds the temporary path of the last non-empty file saved; haveUploadFile tells
        // the branches whether any file arrived at all.
        String datFILE = "";
        boolean haveUploadFile = false;

        Request uplreq = null;

        try {
            String retString = "0";

            con = cp.getConnection();
            // 初始化，加载资源，获得相关对象
            SmartUpload mySmartUpload = new SmartUpload();
            // SmartUpload is bound to this servlet's configuration and to the request. upload then
            // reads the multipart body, and this has to happen before getFiles and getRequest are
            // used.
            mySmartUpload.initialize(getServletConfig(), req, res);
            // 上传文件
            mySmartUpload.upload();
            // 分析上传的文件
            int i;
            // Every file part that is present gets its own temporary file; with several parts,
            // only the last path stays in datFILE.
            for (i = 0; i < mySmartUpload.getFiles().getCount(); i++) {
                // 获得待处理的文件
                com.jspsmart.upload.File myFile = mySmartUpload.getFiles()
                        .getFile(i);
                // 将待处理的文件存放在文件系统中
                if (!myFile.isMissing()) {// 文件已存在
                    haveUploadFile = true;
                    // createTempFile picks a unique name starting with syspara and ending in .tmp
                    // in the system temporary directory, so concurrent uploads do not overwrite
                    // each other.
                    datFILE = File.createTempFile("syspara", ".tmp").getAbsolutePath();
                    // SAVE_PHYSICAL makes saveAs treat datFILE as a path on the server's file
                    // system rather than a path inside the web application.
                    myFile.saveAs(datFILE, mySmartUpload.SAVE_PHYSICAL);
                }
            } // for

            // 取得请求参数
            uplreq = mySmartUpload.getRequest();

            // Form fields are read from uplreq because a multipart body is not parsed by
            // req.getParameter.
            String cmdACT = uplreq.getParameter("cmdACT");
            String sql = uplreq.getParameter("sql");
            // A missing sql field makes URLDecoder.decode throw; the outer catch only prints the
            // exception, so the client receives no page.
            sql = URLDecoder.decode(sql, "UTF8");

            String link_name = uplreq.getParameter("link_name");
            // link_name is decoded only when present, and it is used only as a value in log
            // entries.
            if (link_name != null)
                link_name = URLDecoder.decode(
                        uplreq.getParameter("link_name"), "UTF8");

            String mod = uplreq.getParameter("mod");
            String xsl = uplreq.getParameter("xsl");
            String rowid = uplreq.getParameter("ROWID");
            // Because the command names differ, at most one of the independent if blocks below
            // matches a given request.
            if (cmdACT.equals("newRESOURCELINK")) { // new more resource link
                // check access right
                if (!us.hasPriv("SysPara_newRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有增加OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    // The limit is 50 * 1024 = 51200 bytes: a 51200-byte image is accepted, while
                    // a 51201-byte one is rejected and its temporary file deleted.
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }

                    // substitute {{recno}} by recno = seq
                    boolean isAutoCommit = con.getAutoCommit();
                    // Auto-commit is turned off before the record insert, so the insert and the
                    // image write that follows commit or roll back as one transaction.
                    con.setAutoCommit(false);

                    // The record number is taken from resource_link_sq and substituted for the
                    // {{recno}} placeholder in the posted statement, so the BLOB steps below can
                    // find the new row by that number.
                    String recno = DbUtil
                            .sqlSELECT(con,
                                    "select resource_link_sq.nextval from dual");
                    sql = dcheckUtil.replaceAll(sql, "{{recno}}", recno);
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        // If the insert fails, the transaction is rolled back and the caller's
                        // auto-commit mode restored before the error page is returned.
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00620", "null", link_name, "", "");
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update resource_link set link_image=empty_blob() where recno='"
                                + recno + "'";
                        // second query rowset
                        String querySQL = "select link_image from resource_link where recno='"
                                + recno + "' FOR UPDATE";

                        // The image column is first reset to empty_blob(), then selected again FOR
                        // UPDATE, which locks the row and returns a BLOB locator that putBytes can
                        // write into.
                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();
                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("link_image");

                                // The buffer is sized to the whole file, at most 51200 bytes after
                                // the check above. Trace: a 30000-byte file gives one read of
                                // 30000 written at offset 1, offset becomes 30001, and the next
                                // read returns -1, ending the loop.
                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            // The stream is closed and the transaction committed before the
                            // temporary file is deleted, so the file is deleted only when the
                            // write succeeds.
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();
                            xmlUtils.errorHTML(res,
                                    "新增记录操作成功 !");

                        } catch (Exception e) {
                            // On any failure during the BLOB steps the whole transaction,
                            // including the newly inserted record, is rolled back and an upload
                            // error page is shown.
                            System.out.println(e.toString());
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            // The finally block closes rs and stmt and restores the auto-commit
                            // mode saved before the insert, on both the success and failure paths.
                            con.setAutoCommit(isAutoCommit);

                        }
                    }// retstring end
                } else { // no image upload
                    // substitute {{recno}} by seq
                    String recno = DbUtil
                            .sqlSELECT(con,
                                    "select resource_link_sq.nextval from dual");
                    sql = dcheckUtil.replaceAll(sql, "{{recno}}", recno);
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                    } else {
                        // add log for ok
                        us.log(con, "00620", "null", link_name, "", "");
                        xmlUtils.errorHTML(res,
                                "新增记录操作成功 !");
                    }
                } // if else
            } // if cmdACT
            // Adds an image to an existing link: the ROWID field carries the link's recno. Without
            // an upload datFILE is empty, new File("") is not a file, and the error page is shown.
            if (cmdACT.equals("addResourceLinkImage")) { // add resource
                // link image
                // check access right
                if (!us.hasPriv("SysPara_newRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有增加OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }
                // check file exist
                File up_File = new File(datFILE);
                if (!up_File.isFile()) {
                    xmlUtils.errorHTML(res,
                            "服务器没有取得上传的文件,上传失败!");
                    return;

                }
                // check file size
                long up_File_length = up_File.length(); // File_Size
                if (up_File_length > 50 * 1024) {
                    xmlUtils.errorHTML(res,
                            "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                    up_File.delete();
                    return;
                }

                // get image inputStream
                FileInputStream in = new FileInputStream(up_File);

                Statement stmt = null;
                ResultSet rs = null;

                // first update empty blob for lock database
                String updateSQL = "update resource_link set link_image=empty_blob() where recno='"
                        + rowid + "'";

                // second query rowset
                String querySQL = "select link_image from resource_link where recno='"
                        + rowid + "' FOR UPDATE";

                // isAutoCommit starts as true so that the finally block has a value to restore
                // even if getAutoCommit itself throws.
                boolean isAutoCommit = true;
                try {
                    // CREATE STATEMnET
                    isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    stmt = con.createStatement();

                    // execute update
                    stmt.execute(updateSQL);
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    // execute query
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(querySQL);

                    // put image into table
                    if (rs.next()) {
                        int bytesRead = 0;
                        BLOB myBlob = (BLOB) rs.getBlob("link_image");

                        byte[] byteBuffer = new byte[(int) up_File_length];
                        long offset = 1;

                        while ((bytesRead = in.read(byteBuffer)) > 0) {
                            myBlob.putBytes(offset, byteBuffer);
                            offset += bytesRead;
                        }
                        myBlob = null;
                        byteBuffer = null;
                    }
                    in.close();
                    con.commit();
                    // delete temp file
                    up_File.delete();

                    // After success the edit page for this recno is drawn again with
                    // editResourceLink.xsl, and a CHANGEPIC element with the value successpic is
                    // inserted after the first ROWSET tag.
                    mod = "oneXSL";
                    xsl = "editResourceLink.xsl";

                    sql = "select t.charset,t.LINK_NAME,t.LINK_DESC,t.LINK_URL,t.LINK_IMAGE,t.SHOW_IMAGE,t.SEARCH_MOD,t.IS_ENCODE,t.IS_REMOVE_XG,t.SHOW_ORDER,t.RECNO,rowid from resource_link t where recno = "
                            + rowid;
                    String xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlString = xmlString.replaceFirst("<ROWSET>",
                            "<ROWSET><CHANGEPIC>successpic</CHANGEPIC>");
                    xmlUtils.showXMLPage(res, xmlString);

                } catch (Exception e) {
                    e.printStackTrace();
                    con.rollback();
                    xmlUtils.errorHTML(res,
                            "上传失败！", "");

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    con.setAutoCommit(isAutoCommit);
                }

            } // addResourceLinkImage
            // Deleting a link runs the posted statement as it is and logs the ROWID field under
            // code 00619.
            if (cmdACT.equals("delRESOURCELINK")) {
                // check access right
                if (!us.hasPriv("SysPara_delRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有删除OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除记录操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00619", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除记录操作成功!");
                }
            }
            // Deleting only a link's image follows the same steps as the link delete, with its own
            // messages and the same log code.
            if (cmdACT.equals("delLINKIMAGE")) {
                // check access right
                if (!us.hasPriv("SysPara_delRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有删除OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除图片操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00619", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除图片操作成功!");
                }

            }
            // Updates a link and is gated by SysPara_newRESOURCELINK. With an image, the record
            // update runs first in the connection's current mode, and auto-commit is switched off
            // only afterwards, so the manual transaction covers the empty_blob reset and the image
            // write.
            if (cmdACT.equals("updRESOURCELINK")) { // update more resource
                // link
                // check access right
                if (!us.hasPriv("SysPara_newRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有修改OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }
                    boolean isAutoCommit = con.getAutoCommit();
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00621", "null", link_name, "", "");
                        con.setAutoCommit(false);
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update resource_link set link_image=empty_blob() where recno="
                                + rowid;
                        // second query rowset
                        String querySQL = "select link_image from resource_link where recno="
                                + rowid + " FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();

                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("link_image");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();

                            mod = "oneXSL";
                            xsl = "editResourceLink.xsl";
                            sql = "select t.charset,t.LINK_NAME,t.LINK_DESC,t.LINK_URL,t.LINK_IMAGE,t.SHOW_IMAGE,t.SEARCH_MOD,t.IS_ENCODE,t.IS_REMOVE_XG,t.SHOW_ORDER,t.RECNO,rowid from resource_link t where recno = "
                                    + rowid;
                            String xmlString = DbUtil.doSEL(con, sql,
                                    mod, xsl);
                            xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                            xmlString = xmlString.replaceFirst("<ROWSET>",
                                    "<ROWSET><CHANGEPIC>success</CHANGEPIC>");
                            xmlUtils.showXMLPage(res, xmlString);

                        } catch (Exception e) {
                            e.printStackTrace();
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);
                        }
                    }
                } else { // no image upload
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                    } else {
                        // add log for ok
                        us.log(con, "00621", "null", new String(
                                uplreq.getParameter("LINKNAME").getBytes(),
                                "UTF8"), "", "");
                        xmlUtils.errorHTML(res,
                                "修改记录操作成功 !");
                    }
                } // if else
            } // if cmdACT
            // New book type: with an upload, auto-commit is turned off before the insert, so the
            // insert and the icon write share one transaction, and the icon row is found through
            // the TYPENO field.
            if (cmdACT.equals("newPBOOKTYPE")) { // new book type
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有增加文献类型的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }

                    boolean isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00622", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                                + uplreq.getParameter("TYPENO");
                        // second query rowset
                        String querySQL = "select icon from p_booktype where typeno="
                                + uplreq.getParameter("TYPENO") + " FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();
                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("icon");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();
                            xmlUtils.errorHTML(res,
                                    "新增记录操作成功 !");

                        } catch (Exception e) {
                            System.out.println(e.toString());
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);

                        }
                    }// retstring end
                } else { // no image upload
                    retString = DbUtil.doDML(con, sql, mod);

                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                    } else {
                        // use a system icon chosen by name
                        String iconname = uplreq.getParameter("iconname");
                        if (!(iconname == null || "".equals(iconname))) {
                            String iconpath = getServletContext()
                                    .getRealPath("admin/img/" + new File(iconname).getName());
                            File up_File = new File(iconpath);
                            if (!up_File.isFile()) {
                                xmlUtils
                                        .errorHTML(res,
                                                "服务器上没有该图标,更换图标操作失败!");
                                return;
                            }
                            // check file size
                            long up_File_length = up_File.length(); // File_Size
                            if (up_File_length > 50 * 1024) {
                                xmlUtils
                                        .errorHTML(
                                                res,
                                                "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                                up_File.delete();
                                return;
                            }
                            // get image inputStream
                            FileInputStream in = new FileInputStream(up_File);

                            Statement stmt = null;
                            ResultSet rs = null;

                            // first update empty blob for lock database
                            String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                                    + rowid;
                            // second query rowset
                            String querySQL = "select icon from p_booktype where typeno="
                                    + rowid + " FOR UPDATE";
                            // The system icon is written in its own manual transaction, keyed by
                            // the ROWID field as typeno, after the record insert has already run
                            // in the connection's current mode.
                            boolean isAutoCommit = true;
                            try {
                                // CREATE STATEMnET
                                isAutoCommit = con.getAutoCommit();
                                con.setAutoCommit(false);

                                stmt = con.createStatement();

                                // execute update
                                stmt.execute(updateSQL);
                                try {
                                    stmt.close();
                                } catch (Exception e) {
                                }
                                // execute query
                                stmt = con.createStatement();
                                rs = stmt.executeQuery(querySQL);

                                // put image into table
                                if (rs.next()) {
                                    int bytesRead = 0;
                                    BLOB myBlob = (BLOB) rs.getBlob("icon");

                                    byte[] byteBuffer = new byte[(int) up_File_length];
                                    long offset = 1;

                                    while ((bytesRead = in.read(byteBuffer)) > 0) {
                                        myBlob.putBytes(offset, byteBuffer);
                                        offset += bytesRead;
                                    }
                                    myBlob = null;
                                    byteBuffer = null;
                                }
                                in.close();
                                con.commit();

                            } catch (Exception e) {
                                e.printStackTrace();
                                con.rollback();
                                xmlUtils.errorHTML(res,
                                        "系统提供默认图标写入失败！", "");

                            } finally {
                                if (rs != null) {
                                    rs.close();
                                }
                                if (stmt != null) {
                                    stmt.close();
                                }
                                con.setAutoCommit(isAutoCommit);

                            }
                        }
                        // add log for ok
                        us.log(con, "00622", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        xmlUtils.errorHTML(res,
                                "新增记录操作成功 !");
                    }
                } // if else
            } // newPBOOKTYPE
            // Deleting a book type runs the posted statement and logs the ROWID field under code
            // 00623.
            if (cmdACT.equals("delPBOOKTYPE")) {
                // check access right
                if (!us.hasPriv("SysPara_delPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有删除文献类型的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除记录操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00623", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除记录操作成功!");
                }
            }
            // Deleting only the icon uses the delete privilege and the same log code as deleting
            // the whole type.
            if (cmdACT.equals("delPBOOKTYPEICON")) {
                // check access right
                if (!us.hasPriv("SysPara_delPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有删除文献类型的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除图片操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00623", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除图片操作成功!");
                }
            }
            // Adds an icon to an existing type, using the ROWID field as typeno. It is gated by
            // the new-type privilege, and an uploaded file is required.
            if (cmdACT.equals("addPBOOKTYPEICON")) { // add book type icon
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有修改文献类型的权限！");
                    con.close();
                    return;
                }
                // check file exist
                File up_File = new File(datFILE);
                if (!up_File.isFile()) {
                    xmlUtils.errorHTML(res,
                            "服务器没有取得上传的文件,上传失败!");
                    return;

                }
                // check file size
                long up_File_length = up_File.length(); // File_Size
                if (up_File_length > 50 * 1024) {
                    xmlUtils.errorHTML(res,
                            "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                    up_File.delete();
                    return;
                }

                // get image inputStream
                FileInputStream in = new FileInputStream(up_File);

                Statement stmt = null;
                ResultSet rs = null;

                // first update empty blob for lock database
                String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                        + rowid;

                // second query rowset
                String querySQL = "select icon from p_booktype where typeno="
                        + rowid + " FOR UPDATE";
                boolean isAutoCommit = true;
                try {
                    // CREATE STATEMnET
                    isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    stmt = con.createStatement();

                    // execute update
                    stmt.execute(updateSQL);
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    // execute query
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(querySQL);

                    // put image into table
                    if (rs.next()) {
                        int bytesRead = 0;
                        BLOB myBlob = (BLOB) rs.getBlob("icon");

                        byte[] byteBuffer = new byte[(int) up_File_length];
                        long offset = 1;

                        while ((bytesRead = in.read(byteBuffer)) > 0) {
                            myBlob.putBytes(offset, byteBuffer);
                            offset += bytesRead;
                        }
                        myBlob = null;
                        byteBuffer = null;
                    }
                    in.close();
                    con.commit();
                    // delete temp file
                    up_File.delete();

                    // After success the edit page is drawn again with editPBooktype.xsl for the
                    // same typeno, marked with the CHANGEPIC value successpic.
                    mod = "oneXSL";
                    xsl = "editPBooktype.xsl";

                    sql = "select t.TYPENO,t.TYPENAME,t.ICON,rowid from p_booktype t where typeno = "
                            + rowid;
                    String xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlString = xmlString.replaceFirst("<ROWSET>",
                            "<ROWSET><CHANGEPIC>successpic</CHANGEPIC>");
                    xmlUtils.showXMLPage(res, xmlString);

                } catch (Exception e) {
                    e.printStackTrace();
                    con.rollback();
                    xmlUtils.errorHTML(res,
                            "上传失败！", "");

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    con.setAutoCommit(isAutoCommit);
                }

            } // PBOOKTYPEICON
            // Book type update with an optional icon, gated by SysPara_newPBOOKTYPE. As with link
            // updates, auto-commit is switched off only after the record update has run.
            if (cmdACT.equals("updPBOOKTYPE")) { // update book type
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有修改文献类型的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }
                    boolean isAutoCommit = con.getAutoCommit();
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00624", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        con.setAutoCommit(false);
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                                + rowid;
                        // second query rowset
                        String querySQL = "select icon from p_booktype where typeno="
                                + rowid + " FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();

                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("icon");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();
                            mod = "oneXSL";
                            xsl = "editPBooktype.xsl";
                            sql = "select t.TYPENO,t.TYPENAME,t.ICON,rowid from p_booktype t where typeno = "
                                    + rowid;
                            String xmlString = DbUtil.doSEL(con, sql,
                                    mod, xsl);
                            xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                            // A replaced uploaded icon is marked with the CHANGEPIC value success,
                            // whereas the add-icon and system-icon branches use successpic.
                            xmlString = xmlString.replaceFirst("<ROWSET>",
                                    "<ROWSET><CHANGEPIC>success</CHANGEPIC>");
                            xmlUtils.showXMLPage(res, xmlString);

                        } catch (Exception e) {
                            e.printStackTrace();
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);
                        }
                    }
                } else { // no image upload
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                    } else {
                        // add log for ok
                        us.log(con, "00624", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        xmlUtils.errorHTML(res,
                                "修改记录操作成功 !");
                    }
                } // if else
            } // if cmdACT
            // Replaces a type's icon with a server image from admin/img. A missing iconname
            // becomes an empty string whose getName is also empty, so the path names the folder
            // itself, isFile is false, and the error page is shown.
            if (cmdACT.equals("changePBOOKTYPEICON")) { // change book type
                // icon to a system icon
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有修改文献类型的权限！");
                    con.close();
                    return;
                }
                String iconname = uplreq.getParameter("iconname");
                String iconpath = getServletContext().getRealPath(
                        "admin/img/" + new File(StringUtils.defaultString(iconname)).getName());
                File up_File = new File(iconpath);
                if (!up_File.isFile()) {
                    xmlUtils.errorHTML(res,
                            "服务器上没有该图标,更换图标操作失败!");
                    return;
                }
                // check file size
                long up_File_length = up_File.length(); // File_Size
                if (up_File_length > 50 * 1024) {
                    xmlUtils.errorHTML(res,
                            "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                    up_File.delete();
                    return;
                }
                // get image inputStream
                FileInputStream in = new FileInputStream(up_File);

                Statement stmt = null;
                ResultSet rs = null;

                // first update empty blob for lock database
                String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                        + rowid;
                // second query rowset
                String querySQL = "select icon from p_booktype where typeno="
                        + rowid + " FOR UPDATE";
                boolean isAutoCommit = true;
                try {
                    // CREATE STATEMnET
                    isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    stmt = con.createStatement();

                    // execute update
                    stmt.execute(updateSQL);
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    // execute query
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(querySQL);

                    // put image into table
                    if (rs.next()) {
                        int bytesRead = 0;
                        BLOB myBlob = (BLOB) rs.getBlob("icon");

                        byte[] byteBuffer = new byte[(int) up_File_length];
                        long offset = 1;

                        while ((bytesRead = in.read(byteBuffer)) > 0) {
                            myBlob.putBytes(offset, byteBuffer);
                            offset += bytesRead;
                        }
                        myBlob = null;
                        byteBuffer = null;
                    }
                    in.close();
                    con.commit();

                    // No temporary file is involved here, so nothing is deleted after the commit;
                    // the edit page is drawn again with the successpic marker.
                    mod = "oneXSL";
                    xsl = "editPBooktype.xsl";
                    sql = "select t.TYPENO,t.TYPENAME,t.ICON,rowid from p_booktype t where typeno = "
                            + rowid;
                    String xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlString = xmlString.replaceFirst("<ROWSET>",
                            "<ROWSET><CHANGEPIC>successpic</CHANGEPIC>");
                    xmlUtils.showXMLPage(res, xmlString);

                } catch (Exception e) {
                    e.printStackTrace();
                    con.rollback();
                    xmlUtils.errorHTML(res,
                            "上传失败！", "");

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    con.setAutoCommit(isAutoCommit);
                }

            } // if cmdACT
        } catch (Exception e) {
            // Exceptions here are only printed; whatever had already been written to the response
            // is all the client receives.
            e.printStackTrace();
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                con = null;
            }
        }
    }
	
	/**
	 * 将图片插入到数据库
	 * @param res
	 * @param con
	 * @param updateSQL
	 * @param querySQL
	 * @param up_File_length
	 * @param in
	 * @param imageField
	 */
	public void addImageData(HttpServletResponse res,Connection con,String updateSQL,String querySQL,long up_File_length,FileInputStream in,String imageField)
	{
		// querySQL must return imageField as an Oracle BLOB, since the value is cast to
		// oracle.sql.BLOB, and in should supply up to up_File_length bytes of image data.
		Statement stmt = null;

		BLOB myBlob = null;
		byte[] byteBuffer = null;
		ResultSet rs = null;
		
		// bytesRead holds the count of each read and is added to position after every write.
		int bytesRead = 0;   

		// BLOB offsets start at 1, and each write advances by the bytes actually read, e.g. 1,
		// then 1 + 4096.
		long position = 1;
		
		boolean isAutoCommit = true;

		try
		{	
			// The caller's auto-commit mode is saved so the finally block can restore it, whether
			// the transaction commits or rolls back.
			isAutoCommit = con.getAutoCommit();
			//设置为手动COMMIT
        	con.setAutoCommit(false);
        	
			stmt = con.createStatement();
			
			try
			{
				stmt.close();
			}
			catch(Exception e1)
			{ }

			// The update and the BLOB write share one manual transaction, so a failure in either
			// rolls both back.
			stmt.execute(updateSQL);
			stmt = con.createStatement();
			rs = stmt.executeQuery(querySQL);	
			// Only the first row is used, given the break below. A query that returns no rows
			// leaves the BLOB untouched, and the transaction still commits.
			while(rs.next())
			{
				myBlob = (BLOB) rs.getBlob(imageField);
				byteBuffer = new byte[(int) up_File_length];
				// Unlike the inline copies in the upload handler, this loop runs until read
				// returns -1, the end-of-stream marker.
				while((bytesRead=in.read(byteBuffer)) != -1)
				{		    
					myBlob.putBytes(position,byteBuffer);	
					position += bytesRead;
				}
				//释放内存
				myBlob = null;
				byteBuffer = null;
				// Only the first row returned by the query receives the image.
				break;
			}				    	
			//关闭资源
			in.close();
			//提交
            con.commit();
            
            
		}
		catch(Exception ex)
		{
			try
			{
				// A rollback failure is printed and does not stop the error page from being
				// written.
				con.rollback();
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				// The client gets an error page, and the exception is not rethrown.
				xmlUtils.errorHTML(res,"上传失败！","");
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}			
		}
		finally
		{
			try
			{
				//关闭	
				if(rs != null)
				{
				    rs.close();
				}
				if(stmt != null)
				{
					// Auto-commit is restored after rs and stmt close, whether the transaction
					// committed or rolled back.
					stmt.close();
				}
				//提交后再回到原来的状态
				con.setAutoCommit(isAutoCommit);	
				

				
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		
	}	
   		
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        // GET requests always go to processRequest; multipart uploads are recognised only on POST.
        processRequest(request, response);
    } 

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	// Multipart bodies go to the upload handler, and all other POSTs are handled like GET.
    	if (isMulti(request))
        {
        	processRequest_upload(request, response);   		
        }
        else
        {
        	processRequest(request, response);
        }
    }

    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo() 
    {
        return "Short description";
    }
    
    /**
     * 判断是为含有上传数据的request
     * @param req
     * @return boolean
     */
    private boolean isMulti(HttpServletRequest req)
    {
    	String str = null;
    	str = req.getContentType();
    	// The content type of every POST is printed to standard output before the check.
    	System.out.println("contenttype: "+str);
        // The check is a case-insensitive substring match, so "multipart/form-data; boundary=..."
        // counts as an upload.
        if(str != null && str.toLowerCase().indexOf("multipart/form-data") > -1)
        {
            return true;
        }
        else
        {
        	return false;        	
        }  	
    	
    }

}
