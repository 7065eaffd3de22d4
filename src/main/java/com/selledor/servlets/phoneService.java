/*
 * Answers XML requests from a telephone voice program that acts for library readers: checking a
 * reader, listing loans and reservations, renewing, cancelling reservations, changing a password,
 * reporting a lost card, prepaying fees, and logging in an operator. Every request goes through
 * processRequest, which takes one pooled connection, picks a branch on the cmdACT parameter and,
 * for most branches, the select parameter. Each branch hands the work to circUtil or DbUtil and
 * writes the XML string it gets back through xmlUtils.showXMLPage. The connection is closed on
 * every path, and the finally block closes it again only if it is still open.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.circUtil;
import com.selledor.utils.validUser;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 电话语音程序触发的交换信息的Servlet，只负责与XML格式的返回结果
 */
public class phoneService extends HttpServlet {

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    /**
     * Shared by GET and POST. Each branch writes exactly one XML reply. A missing cmdACT or select
     * parameter makes equals throw, and the catch block turns that into a ServletException.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // Both start as null so the finally block can tell whether a connection was ever obtained.
        DbConnectionCache cp = null;
        Connection con = null;
        // The GB2312 decoding must be set before the first getParameter call, or the parameters
        // will already have been decoded another way.
        req.setCharacterEncoding("GB2312");
        // These three headers keep the voice client and any proxy from reusing an earlier reply.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        // A new circUtil is made for each request, so no state is shared between calls through it.
        circUtil cUtil = new circUtil();
        try {
            cp = DbConnectionCache.getInstance();
            con = cp.getConnection();
            // The branches are compared with equals, so command names are case sensitive.
            String cmdACT = req.getParameter("cmdACT");
            if (cmdACT.equals("check")) {//检查读者是否存在
                String strRdid = req.getParameter("reader");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String strPasswd = req.getParameter("passwd");
                // Doubles every single quote, so a password such as a'b reaches checkReader as
                // a''b.
                strPasswd = strPasswd.replaceAll("'", "''");
                String xmlString = cUtil.checkReader(con, strRdid, strPasswd);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("query")) {//查询借阅列表，预约列表，到期现象
                String strRdid = req.getParameter("reader");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String strSelect = req.getParameter("select");
                String xmlString = "";
                // select chooses the list: 1 loans, 2 reservations, 3 due items, 4 basic reader
                // info, 5 serial loans.
                if (strSelect.equals("1")) {
                    //获取借阅列表
                    xmlString = cUtil.getLoanlist(con, strRdid);
                } else if (strSelect.equals("2")) {
                    //获取预约列表
                    xmlString = cUtil.getReslist(con, strRdid);
                } else if (strSelect.equals("3")) {
                    //获取到期列表
                    xmlString = cUtil.getFinlist(con, strRdid);
                } else if (strSelect.equals("4")) {
                    //获取读者的基本信息
                    xmlString = cUtil.getReaderInfoSimple(con, strRdid);
                }else if (strSelect.equals("5")){
                    //获取串行借阅的列表信息
                    xmlString=cUtil.getSerLoanListMsg(con, strRdid);
                }
                // If select matches none of the values, the empty string is still sent as the
                // reply.
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("renew")) {//续借
                String strRdid = req.getParameter("reader");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String strBarcode = req.getParameter("barcode");
                strBarcode = StringUtil.changeForSafeSql(strBarcode);
                String strSelect = req.getParameter("select");
                String xmlString = "";
                // 1 renews everything, 2 renews only the given barcode, 3 renews everything
                // through renewAllCulter. The barcode is read even when it is not used.
                if (strSelect.equals("1")) {
                    //全部续借
                    xmlString = cUtil.renewAll(con, strRdid);
                } else if (strSelect.equals("2")) {
                    //单本续借
                    xmlString = cUtil.telrenewOne(con, strRdid, strBarcode);
                } else if (strSelect.equals("3")) {
                    //全部续借(文化典籍)
                    xmlString = cUtil.renewAllCulter(con, strRdid);
                }
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("book")) {//取消预约
                String strRdid = req.getParameter("reader");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String bookrecno = req.getParameter("bookrecno");
                bookrecno = StringUtil.changeForSafeSql(bookrecno);
                String strSelect = req.getParameter("select");
                String xmlString = "";
                // 1 cancels all of the reader's reservations, 2 cancels only the given bookrecno.
                // Any other value sends an empty reply.
                if (strSelect.equals("1")) {
                    //全部取消
                    xmlString = cUtil.cancelAll(con, strRdid);
                } else if (strSelect.equals("2")) {
                    //单本取消
                    xmlString = cUtil.cancelOne(con, strRdid, bookrecno);
                }
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("update")) {//修改读者密码
                String strRdid = req.getParameter("reader");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String strPasswd = req.getParameter("passwd");
                strPasswd = strPasswd.replaceAll("'", "''");
                String xmlString = cUtil.updateReader(con, strRdid, strPasswd);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("lost")) {//读者挂失
                String strRdid = req.getParameter("reader");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String xmlString = cUtil.lostReader(con, strRdid);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if(cmdACT.equals("prePay")){//自助预交费用
                String strRdid=req.getParameter("reader");
                strRdid=StringUtil.changeForSafeSql(strRdid);
                String price=req.getParameter("price");
                String libcode=req.getParameter("libcode");
                String loginid=req.getParameter("loginid");
                String workSite=req.getParameter("workSite");
                String licenseCode=req.getParameter("licenseCode");

               // Missing parameters become empty strings, so the checks below can call equals
               // without a null check.
               if(strRdid==null)strRdid="";
               if(price==null)price="";
               if(libcode==null)libcode="";
               if(workSite==null)workSite="";
               if(loginid==null)loginid="";
               if(licenseCode==null)licenseCode="";
                System.out.println(strRdid+"|"+price+"|"+libcode+"|"+workSite);
               String xmlString="";
               // The card number and the amount are both required. An empty value in either one
               // returns CODE 0 without reaching circUtil.
               if(strRdid.equals("")||price.equals("")){
                    xmlString="<RETRURN><CODE>0</CODE><MSG>读者卡号或金额不能为空</MSG></RETRURN>";
               }else{
                 // The licence code must match this literal exactly. Otherwise prePay is never
                 // called.
                 if(!licenseCode.equals("LICENSE_CODE_PLACEHOLDER")){
                     xmlString="<RETRURN><CODE>0</CODE><MSG>验证码不正确不能使用</MSG></RETRURN>";
                 }else{                    
                     xmlString=cUtil.prePay(con, strRdid, price, libcode, workSite,loginid);
                 }
               }
               xmlUtils.showXMLPage(res,xmlString);
               // Closing and returning here skips the shared close at the end of the try block.
               // The finally block then sees a closed connection and does nothing.
               con.close();
               return;
            }else if(cmdACT.equals("operatorLogin")){
                String loginid=req.getParameter("loginid");
                String passwd=req.getParameter("passwd");                
                String licenseCode=req.getParameter("licenseCode");

                // Every check below runs even after one has failed. Each failure sets isSuccess to
                // false and replaces retMsg, so the last failing check decides the message.
                boolean isSuccess=true;
                String retMsg="";
                 loginid=StringUtil.changeForSafeSql(loginid);
                
                if(passwd==null)passwd="";
                passwd=passwd.replaceAll("'", "''");

                if(licenseCode==null)licenseCode="";
                if(!licenseCode.equals("LICENSE_CODE_PLACEHOLDER")){
                   isSuccess=false;
                   retMsg="验证码不正确!";
                }

                // The login and password are put straight into the SQL text. Only the password has
                // its quotes doubled here.
                String sql = "select recno,libcode,loginid,name,worksite,isdisplayname,style,marcname,booktype,ISSHOWWORKSITE from p_operator where loginid ='" + loginid + "' and  passwd ='" + passwd + "'";
                String retStr = DbUtil.sqlSELECT(con, sql);
                // sqlSELECT returns "-1" on failure and a blank string when no row matches the
                // login and password. Both cases are treated as a failed login.
                if (retStr.equals("-1")) {
                    isSuccess = false;
                    retMsg = "登录失败";
                }
                if (retStr.trim().equals("")) {
                    isSuccess = false;
                    retMsg = "登录失败,帐号输入不正确！";
                }
                //状态判断
                String isAvailable_sql="select sign from p_operator where loginid ='" + loginid + "'";
                // A sign value of "0" marks the operator as unavailable, even when the password
                // matched.
                String isAvailable=DbUtil.sqlSELECT(con, isAvailable_sql);
                if(isAvailable.equals("0")){
                    isSuccess = false;
                    retMsg = "登录失败,状态不成功！";
                }

                //登录的ip与工作ip是否相符
                validUser vu=new validUser();
                // The caller's remote address is checked against the work IP set for this login.
                if(vu.isUserRightIp(con, req.getRemoteAddr(), loginid)==false){
                    isSuccess=false;
                    retMsg="登录失败，IP与设定的工作IP不符合，您不能使用该机器进行登录！！！";

                }
                // Example: a wrong licence code and a wrong IP leave the IP message in retMsg.
                // Only when every check passes is it replaced with the success text.
                if(isSuccess){
                   retMsg="登录成功";
                }
                // CODE holds the boolean as the text true or false, not 0 or 1 as in prePay.
                String xmlString="<RETURN><CODE>"+isSuccess+"</CODE><RETMSG>"+retMsg+"</RETMSG></RETURN>";
                xmlUtils.showXMLPage(res, xmlString);
                con.close();
                return;
            }
            else {//不正确的指令
                // An unknown cmdACT still gets an XML reply instead of an error status.
                String xmlString = "<MSG>不正确的指令！</MSG>";
                xmlUtils.showXMLPage(res, xmlString);
            }
            con.close();
        } catch (Exception e) {
            // Only the exception's text is kept in the new ServletException. The original
            // exception is not attached as its cause.
            throw new ServletException(e.toString());
        } finally {
            // This closes the connection when an exception left it open. An error from close
            // itself is ignored.
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException se) {
            }
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled the same way, so the voice program may use either.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Telephone Service Provider.";
    }
}
