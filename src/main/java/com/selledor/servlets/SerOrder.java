/*
 * Serves the serials ordering screens through one servlet that picks its action from the cmdACT
 * request parameter and answers with XML, either raw or rendered through a stylesheet.
 * processRequest checks for a logged-in UserSession, opens one pooled connection and makes sure a
 * CalSession is cached in the HTTP session, then runs the single matching branch and returns.
 * CalSession carries the user's ordering defaults and the row lists that the paged record viewers
 * reuse between requests. Multi-statement work is sent to DbUtil as strings joined by "]]", and
 * order changes run in a manual transaction. saveOrderDistHold merges per-library holding defaults
 * stored on the operator row.
 */
package com.selledor.servlets;

import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.SerOrderUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.bindUtil;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class SerOrder extends HttpServlet {

    /**
     * Connection cache shared by every request this servlet instance handles. It is set once in
     * init and closed in destroy. Each request takes its connections from it, and the batch loops
     * in reOrder_allSel and SendBind take a fresh one per row.
     */
    DbConnectionCache cp;
    /**
     * Library code compared with the user's working library. When they match, the listing queries
     * drop the libcode filter. Some branches compare with the literal "999" instead of this field,
     * and both hold the same value.
     */
    static String glib = "999";

    /*This method is called once when the servlet is first launched*/
    public void init(ServletConfig config) throws ServletException {
        // HttpServlet keeps the ServletConfig here, so this call must come first for
        // getServletConfig and getInitParameter to work later.
        super.init(config);

        try {
            // The cache is a process-wide singleton. Any failure to get it is rethrown as
            // ServletException, so the container does not put this servlet into service.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /*This method is called once when the servlet exits*/
    public void destroy() {
        try {
            // Closes the shared cache when the container unloads the servlet. A failure here is
            // only printed, because nothing useful can be done during shutdown.
            cp.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /*Processes requests for both HTTP GET and POST methods*/
    private void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // This must run before the first getParameter call; otherwise the container has already
        // decoded the parameters with its default charset.
        req.setCharacterEncoding("UTF-8");
        // These three headers stop browsers and proxies from caching the generated pages, since
        // each page reflects live order and session state.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        // getSession(true) always returns a session, so a missing login shows up as a missing "op"
        // attribute and not as a null session.
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");

        // Without a UserSession no branch can check privileges or build sessionXML, so the request
        // is redirected to the login notice before any connection is opened.
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }

        // Set before dispatch so the table name is in place on the UserSession before any branch
        // calls us.log.
        us.setLogtab("log_ser");
        // Session XML fragment that most branches merge into their response, so the stylesheets
        // can read the user's details.
        String sessionXML = us.getSessionXML();
        String UserLib = us.getLibcode();
        String xmlString = "";
        String retString = "";

        // Declared outside the try block so the finally block can close it whatever path the
        // branch takes.
        Connection con = null;
        try {
            String cmdACT = req.getParameter("cmdACT");
            // Raw request SQL. inputVNDBATCH, editVNDBATCH, delVNDBATCH, updVNDSIGN and SendBind
            // run it as sent; addOrder and stopOrder fill placeholders in it; updOrder and reOrder
            // append generated statements to it; most other branches overwrite it.
            String sql = req.getParameter("sql");
            String mod = req.getParameter("mod");
            String xsl = req.getParameter("xsl");

            // One connection per request. Branches that return before closing it rely on the
            // finally block at the end to close it.
            con = cp.getConnection();
            CalSession cs = null;
            // CalSession is created lazily, once per HTTP session. It is cached under "cal" so
            // later requests reuse its order year, vendor and budget defaults and the row lists
            // stored by the paged viewers.
            cs = (CalSession) session.getAttribute("cal");

            if (cs == null) {
                cs = new CalSession();
                cs.setLoginID(us.getLoginID());
                // setLoginID is called before init(con), which is handed the open connection, and
                // only then is the object stored in the session.
                cs.init(con);
                session.setAttribute("cal", cs);
            }
            // 期刊征订开始
            if (cmdACT.equals("marcUPLOAD_ser")) {
                // Guarded branches share one pattern: check a named privilege, on failure write an
                // error page, close the connection and return before any query runs.
                if (!us.hasPriv("SerOrder_marcUPLOAD_ser")) {
                    xmlUtils.errorHTML(res, "您没有期刊征订目录数据接收的权限！");
                    con.close();
                    return;
                }
                // When the working library is 999, vendors and open batches of every library are
                // listed. Otherwise vendors are limited to libcode 999 plus the user's library,
                // and batches to the user's library only.
                if (us.getLibcode().equals("999")) {//如果当前工作馆是中心馆
                    // Three SELECTs joined by "]]". DbUtil.doSEL runs them as one batch and
                    // returns one XML document, here rendered with the "batchXSL" mode.
                    sql = "select vendorno,name from vendor]] select MARCNAME,BOOKTYPE,DESCRIPE from p_marc]]"
                            + " select batchno,vendorno,memoinfo from p_serbatch where type=1 and sign=0";
                } else {
                    sql = "select vendorno,name from vendor where libcode='999' or libcode='"
                            + UserLib + "']] select MARCNAME,BOOKTYPE,DESCRIPE from p_marc "
                            + "]] select batchno,vendorno,memoinfo from p_serbatch where libcode='"
                            + UserLib + "' and type=1 and sign=0";
                }

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // Adds the session's default MARC format and book type so the upload form can
                // preselect them.
                xmlString = xmlUtils.xmlMerg(xmlString, "<MARCFORMAT>" + cs.getMarcType() + "</MARCFORMAT><BOOKTYPE>"
                        + cs.getBookType() + "</BOOKTYPE>");
                xmlUtils.showXMLPage(res, xmlString);

                con.close();
                return;
            }


            if (cmdACT.equals("chooseSETTING")) {//设置参数
                if (!us.hasPriv("SerOrder_chooseSETTING")) {
                    xmlUtils.errorHTML(res, "您没有期刊预订参数设置的权限！");
                    con.close();
                    return;
                }
                if (us.getLibcode().equals("999")) {//如果当前工作馆是中心馆
                    sql = "select vendorno,name from vendor "
                            + "]] select MARCNAME,BOOKTYPE,DESCRIPE from p_marc "
                            + "]] select budgetno,SOURCE,memoinfo from budget "
                            + "]] select sertype,serdesc from p_sertype "
                            + "]] select typename from p_mediatype "
                            + "]] select typename from p_bindinfo";
                } else {
                    sql = "select vendorno,name from vendor where libcode='999' or libcode='"
                            + UserLib + "'" + " ]] select MARCNAME,BOOKTYPE,DESCRIPE from p_marc "
                            + " ]] select budgetno,SOURCE,memoinfo from budget where libcode ='999' or libcode='"
                            + UserLib + "'" + " ]] select sertype,serdesc from p_sertype"
                            + " ]] select typename from p_mediatype"
                            + " ]] select typename from p_bindinfo";
                }
                xmlString = DbUtil.xmlBatch(con, sql).substring(23);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // Reads the user's saved serial type, binding and media type. rownum=1 keeps one
                // row if several exist for the same user.
                String config = DbUtil.sqlSELECT(con, "select sertype,serbindinfo,sermediatype from work_para where userid='" + us.getLoginID() + "' and rownum=1");
                // sqlSELECT joins the selected columns with "]]". The values are used only when
                // the split yields exactly three parts. String.split drops trailing empty strings,
                // so an empty last column leaves all three tags blank.
                String[] array = config.split("]]");
                String array0 = "";
                String array1 = "";
                String array2 = "";
                if (array.length == 3) {
                    array0 = array[0];
                    array1 = array[1];
                    array2 = array[2];
                }
                // Wraps the batch XML with the CalSession defaults and saved work settings so the
                // settings form can show the current values.
                xmlString = "<ALLDAT>" + xmlString
                        + "<VENDORNO>" + cs.getVENDORNO() + "</VENDORNO>"//书商号
                        + "<BUDGETNO>" + cs.getBUDGETNO() + "</BUDGETNO>"//预算号
                        + "<ORDYEAR>" + cs.getORDYEAR() + "</ORDYEAR>"//订购年
                        + "<SERTYPE>" + array0 + "</SERTYPE>"//期刊类型
                        + "<SERBINDINFO>" + array1 + "</SERBINDINFO>"  //装订信息
                        + "<SERMEDIATYPE>" + array2 + "</SERMEDIATYPE>"    //媒体类型
                        + cs.getSettingXML() + "</ALLDAT>";

                xmlUtils.showXSLPage(res, xmlString, xsl);

                con.close();
                return;
            }


            if (cmdACT.equals("initSETTING")) {//保存参数设置
                if (!us.hasPriv("SerOrder_initSETTING")) {
                    xmlUtils.errorHTML(res, "您没有保存参数设置的权限！");
                    con.close();
                    return;
                }
                String vendorno = req.getParameter("vendorno");
                String ordyear = req.getParameter("ordyear");
                String budgetno = req.getParameter("budgetno");
                String sertype = req.getParameter("sertype");
                String sermediatype = req.getParameter("sermediatype");
                String serbindinfo = req.getParameter("serbindinfo");
                String xslPage = req.getParameter("xslPage");
                // The setters only change the cached CalSession. setWorkPara then writes them
                // through the connection and returns "-1" on failure.
                cs.setVENDORNO(vendorno);//设置书商号
                cs.setBUDGETNO(budgetno);//设置预算号
                cs.setORDYEAR(ordyear);//设置订购年
                cs.setSERTYPE(sertype);
                cs.setSERMEDIATYPE(sermediatype);
                cs.setSERBINDINFO(serbindinfo);
//运行setWorkPara方法，保存参数设置
                xmlString = cs.setWorkPara(con);
                // matches("-1") behaves like equals here, because the pattern has no regex
                // metacharacters.
                if (xmlString.matches("-1")) {
                    xmlUtils.errorHTML(res, "参数设置失败", xslPage);

                    return;
                }
                xmlUtils.errorHTML(res, "参数设置成功！！", xslPage);

                // The log is written after the response has been sent, so a logging failure cannot
                // change what the user saw.
                us.log(con, "40300", "", ordyear, vendorno, budgetno);
                con.close();
                return;
            }
            
            //期刊验收功能设置
            if(cmdACT.equals("serCheckSetting")){
                if (!us.hasPriv("seriesCheck_serCheckSetting")) {
                    xmlUtils.errorHTML(res, "您没有期刊验收参数设置的权限！");
                    con.close();
                    return;
                }
                
               // Lists the check-in parameter rows, for every library when the working library is
               // 999 and otherwise for the user's library only.
               if (us.getLibcode().equals("999")) {//如果当前工作馆是中心馆
                sql = "select * from p_ser_para";
                } else {
                sql = "select * from p_ser_para where libcode='" + UserLib + "'";
                }
                
                // chopHeader removes the XML declaration from the query result before it is merged
                // with sessionXML.
                xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql));
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
            }

            
            //期刊验收功能设置列表
            if(cmdACT.equals("listSerCheckSetting")){
                // The action decides which query feeds the form: "add" lists candidate operators,
                // "edit" loads one existing parameter row.
                String action =  req.getParameter("action");
                if(action!= null){
                    action = action.trim();
                }
                if("add".equals(action)){
                    if (us.getLibcode().equals("999")) {//如果当前工作馆是中心馆
                        // Candidate operators are those with no p_ser_para row yet, so the add
                        // form cannot offer a login that already has parameters.
                        sql = "select a.libcode,b.simplename,a.loginid,a.name from p_operator a,p_libcode b where a.libcode=b.libcode and a.loginid not in(select loginid from p_ser_para)";
                    } else {
                        sql = "select a.libcode,b.simplename,a.loginid,a.name from p_operator a,p_libcode b where a.libcode=b.libcode and a.loginid not in(select loginid from p_ser_para) and a.libcode='"+UserLib+"'";
                    }
                    
                }else if("edit".equals(action)){
                    String loginid =  req.getParameter("loginid");
                    String libcode =  req.getParameter("libcode");
                    if(loginid != null){
                        // loginid and libcode are passed through changeForSafeSql before they are
                        // put inside quoted SQL literals.
                        loginid = StringUtil.changeForSafeSql(loginid.trim());
                    }
                    if(libcode != null){
                        libcode = StringUtil.changeForSafeSql(libcode.trim());
                    }
                    
                    sql = "select count(*) from p_operator a,p_libcode b ,p_ser_para c where a.loginid=c.loginid and b.libcode=c.libcode and c.loginid='"+loginid +"' and c.libcode='"+libcode+"'";
                    
                    // The existence check applies only when sqlSELECT returns a number. On "-1" or
                    // an empty string it is skipped and the detail query below still runs.
                    String ret = DbUtil.sqlSELECT(con, sql);
                    if(!"-1".equals(ret) && !"".equals(ret)){
                        int num = Integer.parseInt(ret);
                        if(num<=0){
                            xmlUtils.errorHTML(res, "您要修改的期刊验收参数不存在！");
                            con.close();
                            return;
                        }
                    }
                    
                    sql = "select b.simplename,a.name,c.* from p_operator a,p_libcode b ,p_ser_para c where a.loginid=c.loginid and b.libcode=c.libcode and c.loginid='"+loginid +"' and c.libcode='"+libcode+"'";
                    
                }
                
                // For an action other than add or edit, sql still holds the request's sql
                // parameter, so that text is what runs here.
                xmlString = DbUtil.xmlBatch(con, sql).substring(23);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // Adds the action before every closing ROWSET tag so the stylesheet can tell add
                // mode from edit mode.
                xmlString = xmlString.replaceAll("</ROWSET>","<action>"+action+"</action></ROWSET>");
                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
           }
            
             //期刊验收功能设置
             if(cmdACT.equals("doSerCheckSetting")){
                 
                String action = req.getParameter("action");
                String loginid = req.getParameter("loginid");
                String libcode = req.getParameter("libcode");
                // The option parameters below are optional. Each missing or blank one falls back
                // to a fixed default before it goes into the SQL.
                String delayEnddateType = req.getParameter("delayEnddateType");
                String delayDays = req.getParameter("delayDays");
                String barAreano = req.getParameter("barcodeAreano");
                String defaultchecklocal = req.getParameter("defaultchecklocal");
                String isonlyshowchecklocal = req.getParameter("isonlyshowchecklocal");
                //绑定自动条码设置
                String isbind_autobar = req.getParameter("isbind_autobar");
                // The automatic barcode binding flag defaults to 1 when missing or blank.
                if(isbind_autobar==null||isbind_autobar.trim().equals("")){
                    isbind_autobar="1";
                }
                //绑定条码复核设置
                String isbindcheck_autobar = req.getParameter("isbindcheck_autobar");
                // The barcode recheck flag defaults to 0 when missing or blank.
                if(isbindcheck_autobar==null||isbindcheck_autobar.trim().equals("")){
                    isbindcheck_autobar="0";
                }
                 
                if(action != null){
                    action = action.trim();
                }
                if(loginid != null){
                    loginid = StringUtil.changeForSafeSql(loginid.trim());
                }
                if(libcode != null){
                    libcode = StringUtil.changeForSafeSql(libcode.trim());
                }
                if(defaultchecklocal == null || defaultchecklocal.trim().equals("")){
                    defaultchecklocal = "";
                }
                if(isonlyshowchecklocal == null || isonlyshowchecklocal.trim().equals("")){
                    // These flags and numbers are written unquoted into the SQL, so their defaults
                    // are numeric literals.
                    isonlyshowchecklocal = "0";
                }
                
                if(delayEnddateType == null || delayEnddateType.equals("")){
                        delayEnddateType = "1";
                    }
                if(delayDays == null || delayDays.equals("")){
                    delayDays = "0";
                }
                if(barAreano != null ){
                    barAreano = barAreano.trim();
                }
                String ret = "";
                if("add".equals(action)){
                    if (!us.hasPriv("seriesCheck_addSerCheckPara")) {
                        xmlUtils.errorHTML(res, "您没有增加期刊验收参数的权限！");
                        con.close();
                        return;
                    }
                    sql = "select count(*) from p_ser_para where loginid='"+loginid +"' and libcode='"+libcode+"'";
                    
                    // A loginid/libcode pair may have only one parameter row. When the count query
                    // returns "-1" or an empty string, the branch returns without writing any
                    // response.
                    ret = DbUtil.sqlSELECT(con, sql);
                    if(!"-1".equals(ret) && !"".equals(ret)){
                        int num = Integer.parseInt(ret);
                        if(num>0){
                            xmlUtils.errorHTML(res, "您要增加的登录号的期刊验收参数已经存在！");
                            con.close();
                            return;
                        }
                    }else{
                        return;
                    }
                    
                    // increase_num has no default. A missing value makes trim() throw, and its
                    // text is written unquoted into the SQL, so it must be numeric.
                    String increase_num = req.getParameter("increase_num");

                    
                    sql="insert into p_ser_para " +
                            "(LOGINID, LIBCODE, INCREASE_NUM,delay_enddate_type,delay_days,barcodeareano,defaultchecklocal,isonlyshowchecklocal," +
                               "isbind_autobar,isbindcheck_autobar" +
                             ") values ('"+loginid+"', '"+libcode+"', "+increase_num.trim()+","+delayEnddateType+","+delayDays+",'"+StringUtil.changeForSafeSql(barAreano)+"','"+StringUtil.changeForSafeSql(defaultchecklocal)+"',"+isonlyshowchecklocal+
                             ","+isbind_autobar+","+isbindcheck_autobar+")";

                    // sqlDML returns "-1" on failure. On success it returns the affected row count
                    // as text (delVENDORBOOKS reports it as a count).
                    ret = DbUtil.sqlDML(con,sql);
                    if(ret.matches("-1")){
                        xmlUtils.errorHTML(res, "增加期刊验收参数失败");
                        con.close();
                        return;
                    }

                    xmlUtils.errorHTML(res, "增加期刊验收参数成功！！");
                    us.log(con, "40308", "", loginid, libcode, increase_num.trim());
                    con.close();
                    return;
                    
                    
                }else if("edit".equals(action)){
                    if (!us.hasPriv("seriesCheck_editSerCheckPara")) {
                        xmlUtils.errorHTML(res, "您没有修改期刊验收参数的权限！");
                        con.close();
                        return;
                    }
                    
                    sql = "select count(*) from p_ser_para where loginid='"+loginid +"' and libcode='"+libcode+"'";
                    
                    // Editing requires the row to exist already; a count of 0 or less stops the
                    // request with an error page.
                    ret = DbUtil.sqlSELECT(con, sql);
                    if(!"-1".equals(ret) && !"".equals(ret)){
                        int num = Integer.parseInt(ret);
                        if(num<=0){
                            xmlUtils.errorHTML(res, "您要修改的登录号的期刊验收参数不存在！");
                            con.close();
                            return;
                        }
                    }else{
                        return;
                    }
                    
                    String increase_num = req.getParameter("increase_num");
                    
                    // Every option is rewritten on edit, so blank fields fall back to the defaults
                    // set above and do not keep the stored values.
                    sql = "update p_ser_para set INCREASE_NUM = "+increase_num.trim()+",delay_enddate_type = "+delayEnddateType+",delay_days = "+delayDays+",barcodeareano='"+StringUtil.changeForSafeSql(barAreano)+"'"+",defaultchecklocal='"+StringUtil.changeForSafeSql(defaultchecklocal)+"',isonlyshowchecklocal="+isonlyshowchecklocal+",isbind_autobar="+isbind_autobar+",isbindcheck_autobar="+isbindcheck_autobar+" where loginid='"+loginid +"' and libcode='"+libcode+"'";
                    
                    ret = DbUtil.sqlDML(con,sql);
                    if(ret.matches("-1")){
                        xmlUtils.errorHTML(res, "修改期刊验收参数失败!");
                        con.close();
                        return;
                    }

                    xmlUtils.errorHTML(res, "修改期刊验收参数成功！！");
                    us.log(con, "40309", "", loginid, libcode, increase_num.trim());
                    con.close();
                    return;
                    
                }else if("delete".equals(action)){
                    if (!us.hasPriv("seriesCheck_delSerCheckPara")) {
                        xmlUtils.errorHTML(res, "您没有删除期刊验收参数的权限！");
                        con.close();
                        return;
                    }
                    
                    sql = "select count(*) from p_ser_para where loginid='"+loginid +"' and libcode='"+libcode+"'";
                    
                    // Deletion also requires the row to exist, so deleting a missing pair shows an
                    // error and not a silent success.
                    ret = DbUtil.sqlSELECT(con, sql);
                    if(!"-1".equals(ret) && !"".equals(ret)){
                        int num = Integer.parseInt(ret);
                        if(num<=0){
                            xmlUtils.errorHTML(res, "您要删除的登录号的期刊验收参数不存在！");
                            con.close();
                            return;
                        }
                    }else{
                        return;
                    }
                    
                    // Oracle accepts DELETE without FROM, so this removes the row for the given
                    // pair.
                    sql = "delete p_ser_para where loginid='"+loginid +"' and libcode='"+libcode+"'";
                    
                    ret = DbUtil.sqlDML(con,sql);
                    if(ret.matches("-1")){
                        xmlUtils.errorHTML(res, "删除期刊验收参数失败");
                        con.close();
                        return;
                    }

                    xmlUtils.errorHTML(res, "删除期刊验收参数成功！！");
                    us.log(con, "40307", "", loginid, libcode, "");
                    con.close();
                    return;
                    
                }
                // An action other than add, edit or delete ends the request here without writing a
                // response body.
                return;
             }
            
            
            //期刊征订预定记录列表
            if (cmdACT.equals("chooseOrder")) {
                if (!us.hasPriv("SerOrder_chooseOrder")) {
                    xmlUtils.errorHTML(res, "您没有期刊预订的权限！");
                    con.close();
                    return;
                }
                // Lists batches with type=1 and sign=1. A non-central library also sees batches
                // owned by library 999.
                if (UserLib.equals(glib)) {
                    sql = "select * from p_serbatch where type = 1 and sign=1 ";
                } else {
                    sql = "select * from p_serbatch where type=1 and sign=1 and (libcode='999' or libcode='" + UserLib + "')";
                }
                xmlString = DbUtil.xmlQuery(con, sql);
                // The declaration is stripped only when the result is longer than 23 characters,
                // so an empty or error result is kept as it is.
                if (xmlString.length() > 23) {
                    xmlString = xmlString.substring(23);
                }
                // The form also receives the current vendor, budget and order year from CalSession
                // so it can preselect them.
                xmlString = "<ALLDAT>" + xmlString
                        + sessionXML
                        + "<VENDORNO>" + cs.getVENDORNO() + "</VENDORNO>"//书商号
                        + "<BUDGETNO>" + cs.getBUDGETNO() + "</BUDGETNO>"//预算号
                        + "<ORDYEAR>" + cs.getORDYEAR() + "</ORDYEAR>"//订购年
                        + cs.getSettingXML() + "</ALLDAT>";

                xmlUtils.showXSLPage(res, xmlString, xsl);

                con.close();
                return;
            }

            //期刊征订预定记录列表（带分页）
            if (cmdACT.equals("adminBATCHBOOK")) {//分批处理
                String batchno = req.getParameter("batchno");
                String ordyear = req.getParameter("ordyear");
                String vendorno = req.getParameter("vendorno");
                String budgetno = req.getParameter("budgetno");
                String filter = req.getParameter("filter");
                // showpage arrives 1-based and is used 0-based; for example showpage=1 gives 0 and
                // asks xmlAdmin for the first page. A missing or non-numeric value throws.
                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;
                // Only the first page stores the chosen vendor and budget in CalSession, so paging
                // through later pages keeps the defaults chosen at the start.
                if (showpage == 0) {
                    cs.setBUDGETNO(budgetno);
                    cs.setVENDORNO(vendorno);
                }
                sql = " select a.recno,a.vendorno,a.ordyear,a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, "
                        + "a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, "
                        + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.frequency  "
                        + " from ser_vendor a  where a.batchno='" + batchno + "' and ordyear='" + ordyear + "'";

                if (filter == null) {
                    filter = "";
                }
                // filter is appended as raw SQL after the WHERE clause, so it must be a valid tail
                // such as an AND condition or an ORDER BY.
                sql += " " + filter;
                // xmlAdmin pages 10 rows per page. It returns "-1" or "-2" on a database error and
                // "0" when nothing matches; otherwise it returns the page XML.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 10, showpage);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在：");
                    con.close();
                    return;
                } else {
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                    // formatXML escapes the echoed request values before they are embedded in the
                    // page XML.
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<BATCHNO>" + xmlUtils.formatXML("" + batchno) + "</BATCHNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<VENDORNO>" + xmlUtils.formatXML("" + vendorno) + "</VENDORNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<ORDYEAR>" + xmlUtils.formatXML("" + ordyear) + "</ORDYEAR>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<BUDGETNO>" + xmlUtils.formatXML("" + budgetno) + "</BUDGETNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + xmlUtils.formatXML(filter) + "</FILTER>");
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                    con.close();
                    return;
                }
            }

            //看单条记录
            if (cmdACT.equals("showSingleOrder")) {
                String recno = req.getParameter("recno");
                String bookrecno = req.getParameter("bookrecno");//书目记录号
                String batchno = req.getParameter("batchno");
                String vendorno = req.getParameter("vendorno");
                String ordyear = req.getParameter("ordyear");
                String budgetno = req.getParameter("budgetno");
                // Order year, vendor and budget fall back to the CalSession defaults when the
                // request leaves them empty.
                if (ordyear == null || ordyear.equals("")) {//如果订购年为空
                    ordyear = cs.getORDYEAR();//则获取系统缺省订购年
                }
                if (vendorno == null || vendorno.equals("")) {//如果书商代码为空
                    vendorno = cs.getVENDORNO();//则获取系统缺省书商
                }
                if (budgetno == null || budgetno.equals("")) {//如果预算为空
                    budgetno = cs.getBUDGETNO();//则获取系统缺省预算
                }
                String orderrecno = req.getParameter("ORDERRECNO");
                int marcno = 0;
                BulkTable marcBT = null;
                cs.setBookRecno(bookrecno);
                // tabname holds the end of the select list plus the FROM clause. It picks a
                // biblios row by bookrecno unless a recno is given below.
                String tabname = ",a.finish from biblios a where a.bookrecno =" + bookrecno;


                // The literal string "null" counts as missing, the same as null or empty.
                if (recno != null && !recno.equals("") && !recno.equals("null")) {
                    tabname = ", a.recno,a.vendorno,a.ordyear from ser_vendor a where a.recno=" + recno;
                }
                sql = "select a.bookrecno,a.marccontent,a.orderno,a.UNIONNO,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page " + tabname;
                // Row marcno (0) of the result is the only record read by this branch.
                marcBT = DbUtil.btQuery(con, 0, 0, sql);
                String tmpS = (String) marcBT.getValue(marcno, "marccontent");
                String mType = "" + marcBT.getValue(marcno, "marcformat");
                String bType = "" + marcBT.getValue(marcno, "booktype");
                // With a recno, bookrecno comes from the ser_vendor row. "" + null gives the text
                // "null", which is why the later checks also reject "null".
                if (recno != null && !recno.equals("") && !recno.equals("null")) {
                    bookrecno = "" + marcBT.getValue(marcno, "bookrecno");
                }
                // Parses the MARC content using the row's own format and book type.
                marcUtil marc = new marcUtil(mType, bType, tmpS, "30", "31", "29", "UTF8");//marc代码抽取
                marc.setBookRecno(bookrecno);
                String xmlHLD = "";
                String comnum = "0";
                String sqlnum = "";

                // Counts comments linked by bookrecno or by the ser_vendor recno. With only a
                // recno usable, only the svrecno link is counted. The two counts are joined by
                // "]]" into one batch.
                if (recno != null && !recno.equals("") && !recno.equals("null")) {
                    if (bookrecno != null && !bookrecno.equals("") && !bookrecno.equals("null")) {
                        sqlnum = "select count(*) as comnum from book_commend where  bookrecno=" + bookrecno + " or svrecno=" + recno + "]]" +
                                "select count(*) as comnum_undeal from book_commend where  (bookrecno=" + bookrecno + " or svrecno=" + recno + ") and state=0";
                    } else {
                        sqlnum = "select count(*) as comnum from book_commend where  svrecno=" + recno + "]]" +
                                "select count(*) as comnum_undeal from book_commend where  svrecno=" + recno + " and state=0";
                    }
                } else {
                    sqlnum = "select count(*) as comnum from book_commend where  bookrecno=" + bookrecno + "]]" +
                            "select count(*) as comnum_undeal from book_commend where  bookrecno=" + bookrecno + " and state=0";
                }

                // The counts are embedded as XML; the 23-character declaration is stripped first
                // when present.
                comnum = DbUtil.xmlBatch(con, sqlnum);
                if (comnum.length() > 23) {
                    comnum = comnum.substring(23);
                }

                if (bookrecno != null && !bookrecno.equals("")) {
                    xmlHLD = marcUtil.getHLDXML(con, bookrecno);//获取馆藏信息
                }

                // reOrder_sign=1 replaces the existing-order data with the data built for a
                // renewal.
                String acqDatStr = SerOrderUtil.getOrderXML(con, orderrecno, us.getLoginID());
                if (req.getParameter("reOrder_sign") != null && req.getParameter("reOrder_sign").equals("1")) {
                    acqDatStr = SerOrderUtil.getReOrderXML(con, bookrecno, ordyear, vendorno, UserLib);
                }

                //将用户默认的分配馆藏初始设置从数据库中取出，放进XML中
                String tmpsql = "select DEFAULT_SER_DISTHOLD from p_operator  where LOGINID ='" + us.getLoginID() + "'";
                // A stored value of "-1" or null is shown as an empty default.
                String str = DbUtil.sqlSELECT(con, tmpsql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDistHold = "<DEFAULTDISTHOLD>" + str + "</DEFAULTDISTHOLD>";
                //获取默认签收馆信息
                String tmpSql =  "select defaultchecklocal from p_ser_para where loginid='" + us.getLoginID() + "'";
                // The default check-in library comes from this user's check-in parameter row.
                str = DbUtil.sqlSELECT(con, tmpSql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDefaultCheckLocal =  "<DEFAULTCHECKLOCAL>" + str + "</DEFAULTCHECKLOCAL>";

                // The page XML holds order data, order history, holdings, session data, the parsed
                // MARC view, return codes, the call number and the core/save flags.
                xmlString = "\n<ALLDAT>\n<ACQDAT>"//期刊征订数据
                        + acqDatStr
                        + "</ACQDAT>"
                        + "\n<HISTORY>"
                        + SerOrderUtil.getOrderHistory(con, vendorno, ordyear, bookrecno, UserLib)//预订历史记录
                        + "</HISTORY>"
                        + "\n<HLDDAT>" + xmlHLD + "</HLDDAT>" //其它馆藏信息
                        + cs.getPXML()
                        + "\n<HOLDSTATE>" + SerOrderUtil.getHoldState(con) + "</HOLDSTATE>"
                        + sessionXML
                        + SerOrderUtil.showMarc(marc, marcno, UserLib)
                        + "\n<XMLRETURN>" + SerOrderUtil.getXmlReturn(con, UserLib) + "</XMLRETURN>"//期刊征订输入返回码
                        + "\n<SERIESTYPEXML>" + SerOrderUtil.getSeriesTypeXml(con) + "</SERIESTYPEXML>"//期刊征订种次号编排方式
                        + SerOrderUtil.getBriefMarc(marcBT, 0)//获取MARC书目摘要
                        + "\n<PARAMENTS>" + SerOrderUtil.getParaments(con, UserLib) + "</PARAMENTS>"//获取征订参数设置（馆藏地与索书号生成规则）
                        + "\n<CALLNO>" + SerOrderUtil.getCallno(con, "biblios", bookrecno, UserLib) + "</CALLNO>"//获取一个索书号
                        + "\n<SERCORE>" + SerOrderUtil.isInSerCore(con, UserLib, bookrecno) + "</SERCORE>"
                        + "\n<SERSAVE>" + SerOrderUtil.isInSerSave(con, UserLib, bookrecno) + "</SERSAVE>"
                        + "\n<FREQUENCY>" + marcBT.getValue(marcno, "frequency") + "</FREQUENCY>"
                        + "\n<BATCHNO>" + batchno + "</BATCHNO>"
                        + "\n<ORDYEAR>" + ordyear + "</ORDYEAR>"
                        + "\n<VENDORNO>" + vendorno + "</VENDORNO>"
                        + "\n<BUDGETNO>" + budgetno + "</BUDGETNO>"
                        + "\n<COMNUM>" + comnum + "</COMNUM>"
                        + "\n<RECNO>" + marcBT.getValue(marcno, "recno") + "</RECNO>"//征订辅助目录编号
                        + "\n<ORDERNO>" + marcBT.getValue(marcno, "orderno") + "</ORDERNO>"
                        + "\n<VENDORNOLIST>" + SerOrderUtil.getVendorList(con, ordyear, bookrecno, vendorno, UserLib) + "</VENDORNOLIST>"
                        + "\n<REORDER_SIGN>" + req.getParameter("reOrder_sign") + "</REORDER_SIGN>"
                        + "\n" + xmlDistHold + "\n" + xmlDefaultCheckLocal + "\n</ALLDAT>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
                // Returns without closing the connection; the outer finally block closes it.
                return;
            }

            //期刊直接预订列表
            if (cmdACT.equals("ser_DOrder_OrderList")) {
                if (!us.hasPriv("SerOrder_ser_DOrder_OrderList")) {
                    xmlUtils.errorHTML(res, "您没有进入期刊直接预订的权限！");
                    con.close();
                    return;
                }
                String bookrecno = req.getParameter("bookrecno");//书目记录号
                String vendorno = req.getParameter("vendorno");
                String ordyear = req.getParameter("ordyear");
                String budgetno = req.getParameter("budgetno");
                if (ordyear == null || ordyear.equals("")) {//如果订购年为空
                    ordyear = cs.getORDYEAR();//则获取系统缺省订购年
                }
                if (vendorno == null || vendorno.equals("")) {//如果书商代码为空
                    vendorno = cs.getVENDORNO();//则获取系统缺省书商
                }
                if (budgetno == null || budgetno.equals("")) {//如果预算为空
                    budgetno = cs.getBUDGETNO();//则获取系统缺省预算
                }
                // Stores bookrecno in CalSession; showSingleOrder and listBATCHMARC also store it.
                cs.setBookRecno(bookrecno);
                marcUtil marc = null;
                String xmlHLD = "";
                String comnum = "0";
                // Without a bookrecno the comment count stays "0" and the holdings block stays
                // empty, but history and the core/save flags are still queried with the empty
                // value.
                if (bookrecno != null && !bookrecno.equals("")) {
                    String sqlnum = "select count(*) as comnum from book_commend where  bookrecno=" + bookrecno + "]]"
                            + "select count(*) as comnum_undeal from book_commend where  bookrecno=" + bookrecno + " and state=0";
                    comnum = DbUtil.xmlBatch(con, sqlnum);
                    if (comnum.length() > 23) {
                        comnum = comnum.substring(23);
                    }
                    xmlHLD = marcUtil.getHLDXML(con, bookrecno);//获取馆藏信息
                }
                xmlString = "\n<ALLDAT>\n<HISTORY>"//期刊征订数据
                        + SerOrderUtil.getOrderHistory(con, vendorno, ordyear, bookrecno, UserLib)//预订历史记录
                        + "</HISTORY>"
                        + "\n<HLDDAT>" + xmlHLD + "</HLDDAT>" //其它馆藏信息
                        + cs.getPXML()
                        + "\n<HOLDSTATE>" + SerOrderUtil.getHoldState(con) + "</HOLDSTATE>"
                        + sessionXML
                        + "\n<ORDYEAR>" + ordyear + "</ORDYEAR>"
                        + "\n<VENDORNO>" + vendorno + "</VENDORNO>"
                        + "\n<BUDGETNO>" + budgetno + "</BUDGETNO>"
                        + "\n<COMNUM>" + comnum + "</COMNUM>"
                        + "\n<BOOKRECNO>" + bookrecno + "</BOOKRECNO>"
                        + "\n<SERCORE>" + SerOrderUtil.isInSerCore(con, UserLib, bookrecno) + "</SERCORE>"
                        + "\n<SERSAVE>" + SerOrderUtil.isInSerSave(con, UserLib, bookrecno) + "</SERSAVE>"
                        + "\n</ALLDAT>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
                return;
            }

            //修改单条预订记录
            if (cmdACT.equals("ser_DOrder_Edit")) {
                // The return value is not used here.
                req.getParameter("batchno");
                String vendorno = req.getParameter("vendorno");
                String ordyear = req.getParameter("ordyear");
                String budgetno = req.getParameter("budgetno");
                String orderrecno = req.getParameter("ORDERRECNO");
                //获取bookrecno
                String bookrecno = req.getParameter("bookrecno");
                // When CalSession has a VNDNO value, the vendor is taken from CalSession's
                // VENDORNO and the request value is ignored.
                if (cs.getVNDNO() != null) {
                    vendorno = cs.getVENDORNO();//则获取系统缺省书商
                }
                // Frequency, price and order number are read from the bibliographic record. Only
                // row 0 is used.
                sql = "select frequency,price,orderno from biblios where bookrecno=" + bookrecno;
                BulkTable marcBt = DbUtil.btQuery(con, 0, 0, sql);

//将用户默认的分配馆藏初始设置从数据库中取出，放进XML中
                String tmpsql = "select DEFAULT_SER_DISTHOLD from p_operator  where LOGINID ='" + us.getLoginID() + "'";
                String str = DbUtil.sqlSELECT(con, tmpsql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDistHold = "<DEFAULTDISTHOLD>" + str + "</DEFAULTDISTHOLD>";
                //获取默认签收馆信息
                String tmpSql =  "select defaultchecklocal from p_ser_para where loginid='" + us.getLoginID() + "'";
                str = DbUtil.sqlSELECT(con, tmpSql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDefaultCheckLocal =  "<DEFAULTCHECKLOCAL>" + str + "</DEFAULTCHECKLOCAL>";
                // Values from biblios and the request go through formatXML before they are
                // embedded.
                xmlString = "\n<ALLDAT>\n<ACQDAT>"//期刊征订数据
                        + SerOrderUtil.getOrderXML(con, orderrecno, us.getLoginID())
                        + "</ACQDAT>"
                        + cs.getPXML()
                        + sessionXML
                        + "\n<PARAMENTS>" + SerOrderUtil.getParaments(con, UserLib) + "</PARAMENTS>"//获取征订参数设置（馆藏地与索书号生成规则）
                        + "\n<XMLRETURN>" + SerOrderUtil.getXmlReturn(con, UserLib) + "</XMLRETURN>"//期刊征订输入返回码
                        + "\n<SERIESTYPEXML>" + SerOrderUtil.getSeriesTypeXml(con) + "</SERIESTYPEXML>"//期刊征订种次号编排方式
                        + "\n<FREQUENCY>" + xmlUtils.formatXML((String) marcBt.getValue(0, "frequency")) + "</FREQUENCY>"
                        + "\n<ORDERNO>" + xmlUtils.formatXML((String) marcBt.getValue(0, "orderno")) + "</ORDERNO>"
                        + "\n<MARCVIEW>" + "<PRICE>" + xmlUtils.formatXML((String) marcBt.getValue(0, "price")) + "</PRICE>"
                        + "<BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "</MARCVIEW>"
                        + "\n<ORDYEAR>" + xmlUtils.formatXML(ordyear) + "</ORDYEAR>"
                        + "\n<VENDORNO>" + xmlUtils.formatXML(vendorno) + "</VENDORNO>"
                        + "\n<BUDGETNO>" + xmlUtils.formatXML(budgetno) + "</BUDGETNO>"
                        + "\n<VENDORNOLIST>" + SerOrderUtil.getVendorList(con, ordyear, bookrecno, vendorno, UserLib) + "</VENDORNOLIST>"
                        + "\n" + xmlDistHold + "\n" + xmlDefaultCheckLocal + "\n</ALLDAT>";

                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
            }

            //期刊订单续订、系列续订、停订功能
            if (cmdACT.equals("ser_DOrder_reOrder")) {
                String batchno = req.getParameter("batchno");
                String vendorno = req.getParameter("vendorno");
                String ordyear = req.getParameter("ordyear");
                String budgetno = req.getParameter("budgetno");
                String bookrecno = req.getParameter("bookrecno");
                String orderrecno = req.getParameter("orderrecno");
                // Renewal looks at the year before ordyear, so ordyear N gives p_year N-1. A
                // missing or non-numeric ordyear throws.
                int p_year = Integer.parseInt(ordyear) - 1;

                //由书目号检索到其上一年的订单号
                if (orderrecno == null || orderrecno.trim().equals("")) {
                    // Without an orderrecno, the previous year's order of type 1 or 2 for this
                    // library is looked up. rownum<2 keeps at most one row.
                    String sql_tmp = "select orderrecno from ser_order where bookrecno=" + bookrecno + " and ordyear='" + p_year + "' and libcode='" + UserLib + "' and ordertype in (1,2) and rownum<2";
                    orderrecno = DbUtil.sqlSELECT(con, sql_tmp);
                    // sqlSELECT gives "-1" on error and an empty string when no row matches.
                    // Either way renewal cannot go on.
                    if (orderrecno.equals("-1") || orderrecno.equals("")) {
                        xmlUtils.errorHTML(res, "找不到本馆该书目上一年的订购记录,无法续订！", req.getParameter("xslPage"));
                        return;
                    }
                }

                sql = "select frequency,price,orderno from biblios where bookrecno=" + bookrecno;
                BulkTable marcBt = DbUtil.btQuery(con, 0, 0, sql);
                String xmlHLD = "";
                String comnum = "0";

                //获取默认签收馆信息
                String tmpSql =  "select defaultchecklocal from p_ser_para where loginid='" + us.getLoginID() + "'";
                String str = DbUtil.sqlSELECT(con, tmpSql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDefaultCheckLocal =  "<DEFAULTCHECKLOCAL>" + str + "</DEFAULTCHECKLOCAL>";

                // CMDACT, FILTER, CURPAGE and REORDER_SIGN are echoed back so the form can return
                // to the list it came from.
                xmlString = "\n<ALLDAT>\n<ACQDAT>"//期刊征订数据
                        + SerOrderUtil.getOrderXML(con, orderrecno, us.getLoginID())
                        + "</ACQDAT>"
                        + cs.getPXML()
                        + sessionXML
                        + "\n<PARAMENTS>" + SerOrderUtil.getParaments(con, UserLib) + "</PARAMENTS>"//获取征订参数设置（馆藏地与索书号生成规则）
                        + "\n<XMLRETURN>" + SerOrderUtil.getXmlReturn(con, UserLib) + "</XMLRETURN>"//期刊征订输入返回码
                        + "\n<SERIESTYPEXML>" + SerOrderUtil.getSeriesTypeXml(con) + "</SERIESTYPEXML>"//期刊征订种次号编排方式
                        + "\n<FREQUENCY>" + marcBt.getValue(0, "frequency") + "</FREQUENCY>"
                        + "\n<ORDERNO>" + marcBt.getValue(0, "orderno") + "</ORDERNO>"
                        + "\n<MARCVIEW>" + "<PRICE>" + marcBt.getValue(0, "price") + "</PRICE>"
                        + "<BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "</MARCVIEW>"
                        + "\n<ORDYEAR>" + ordyear + "</ORDYEAR>"
                        + "\n<VENDORNO>" + vendorno + "</VENDORNO>"
                        + "\n<BUDGETNO>" + budgetno + "</BUDGETNO>"
                        + "\n<BATCHNO>" + batchno + "</BATCHNO>"
                        + "\n<VENDORNOLIST>" + SerOrderUtil.getVendorList(con, ordyear, bookrecno, vendorno, UserLib) + "</VENDORNOLIST>"
                        + "\n<CMDACT>" + cmdACT + "</CMDACT>"
                        + "\n<REORDER_SIGN>" + req.getParameter("reOrder_sign") + "</REORDER_SIGN>"
                        + "\n<FILTER>" + req.getParameter("filter") + "</FILTER>"
                        + "\n<CURPAGE>" + req.getParameter("showpage") + "</CURPAGE>"
                        + xmlDefaultCheckLocal + "\n</ALLDAT>";

                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
            }

            //查看分页单条记录
            if (cmdACT.equals("listBATCHMARC") || cmdACT.equals("viewMARC")) {
                int totalNUM = 0;
                BulkTable marcBT = null;
                // marcno here is 1-based: 1 is the first record of the list.
                int marcno = new Integer(req.getParameter("marcno")).intValue();//marcno
                String batchno = req.getParameter("batchno");
                String vendorno = req.getParameter("vendorno");
                String ordyear = req.getParameter("ordyear");
                String budgetno = req.getParameter("budgetno");
                String filter = req.getParameter("filter");
                String orderrecno = req.getParameter("ORDERRECNO");
                String SORT = req.getParameter("SortSelect");
                String col = req.getParameter("ColSelect");

                // listBATCHMARC builds the full recno list for the batch and year and stores it in
                // CalSession. viewMARC does not query; it reuses that list, so listBATCHMARC must
                // run first in the same session.
                if (cmdACT.equals("listBATCHMARC")) {
                    cs.setBUDGETNO(budgetno);//设置预算号
                    cs.setVENDORNO(vendorno);//设置书商号
                    sql = "select a.recno\tfrom ser_vendor a where a.batchno='" + batchno + "' and a.ordyear='" + ordyear + "'";
                    if (filter == null) {
                        filter = "";
                    }
                    sql += " " + filter;
                    // The count comes from the rows actually fetched, so the filter applies to it
                    // as well.
                    BulkTable talBt = DbUtil.btQuery(con, 0, 0, sql);
                    int tal1 = talBt.getRowCounts();
                    if (tal1 < 1) {

                        totalNUM = 0;
                    } else {
                        totalNUM = new Integer(tal1);

                        cs.setSerVendorRecno(talBt);
                    }
                }
                if (cmdACT.equals("viewMARC")) {
                    // viewMARC takes the total from the request and does not recount it, so the
                    // client has to pass back the TOTALNUM it received.
                    totalNUM = Integer.parseInt(req.getParameter("totalno"));
                }
                if (totalNUM == 0) {
                    xmlUtils.errorHTML(res, "该书商批次没有该预定年份的书目记录!");
                    con.close();
                    return;
                }
                // Past the end, marcno is clamped to the last record. For example totalNUM=5 and
                // marcno=7 become 5, which reads stored index 4.
                if (marcno >= totalNUM) {
                    marcno = totalNUM;
                }
                // marcno - 1 turns the 1-based position into the 0-based row index of the stored
                // list.
                String orderrecno_tmp = cs.getSerVendorRecno(marcno - 1, "recno");
                sql = "select a.recno,a.vendorno,a.ordyear,a.bookrecno,a.marccontent,a.orderno,a.unionno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page"
                        + " from  ser_vendor a where a.recno=" + orderrecno_tmp;
                marcBT = DbUtil.btQuery(con, 0, 0, sql);
                String tmpS = (String) marcBT.getValue(0, "marccontent");
                // A null bookrecno becomes the text "null", which the check below treats as
                // missing.
                String bookrecno = "" + marcBT.getValue(0, "bookrecno");
                String mType = "" + marcBT.getValue(0, "marcformat");
                String bType = "" + marcBT.getValue(0, "booktype");
                marcUtil marc = new marcUtil(mType, bType, tmpS, "30", "31", "29", "UTF8");//marc代码抽取
                marc.setBookRecno(bookrecno);
                cs.setBookRecno(bookrecno);
                String xmlHLD = "";
                String comnum = "0";
                String sqlnum = "";
                // Comments are matched by bookrecno or by the ser_vendor recno when bookrecno is
                // usable, and by recno alone otherwise.
                if (!bookrecno.equals("") && !bookrecno.equals("null")) {
                    sqlnum = "select count(*) as comnum from book_commend where  bookrecno=" + bookrecno + " or svrecno=" + marcBT.getValue(0, "recno") + "]]" +
                            "select count(*) as comnum_undeal from book_commend where  (bookrecno=" + bookrecno + " or svrecno=" + marcBT.getValue(0, "recno") + ") and state=0";
                } else {
                    sqlnum = "select count(*) as comnum from book_commend where  svrecno=" + marcBT.getValue(0, "recno") + "]]" +
                            "select count(*) as comnum_undeal from book_commend where  svrecno=" + marcBT.getValue(0, "recno") + " and state=0";
                }

                comnum = DbUtil.xmlBatch(con, sqlnum);
                if (comnum.length() > 23) {
                    comnum = comnum.substring(23);
                }
                // Uses the bookrecno that was just stored in CalSession above.
                xmlHLD = marcUtil.getHLDXML(con, cs.getBookRecno());//获取馆藏信息
                String acqDatStr = SerOrderUtil.getOrderXML(con, orderrecno, us.getLoginID());
                if (req.getParameter("reOrder_sign") != null && req.getParameter("reOrder_sign").equals("1")) {
                    acqDatStr = SerOrderUtil.getReOrderXML(con, bookrecno, ordyear, vendorno, UserLib);
                }

                //将用户默认的分配馆藏初始设置从数据库中取出，放进XML中
                String tmpsql = "select DEFAULT_SER_DISTHOLD from p_operator  where LOGINID ='" + us.getLoginID() + "'";
                String str = DbUtil.sqlSELECT(con, tmpsql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDistHold = "<DEFAULTDISTHOLD>" + str + "</DEFAULTDISTHOLD>";
                //获取默认签收馆信息
                String tmpSql =  "select defaultchecklocal from p_ser_para where loginid='" + us.getLoginID() + "'";
                str = DbUtil.sqlSELECT(con, tmpSql);
                if (str == null || str.equals("-1")) {
                    str = "";
                }
                String xmlDefaultCheckLocal =  "<DEFAULTCHECKLOCAL>" + str + "</DEFAULTCHECKLOCAL>";

                // Same page layout as showSingleOrder, plus FILTER, TOTALNUM, SORT and COL so the
                // stepper can move to the next or previous record.
                xmlString = "\n<ALLDAT>\n<ACQDAT>"//期刊征订数据
                        + acqDatStr
                        + "</ACQDAT>"
                        + "\n<HISTORY>"
                        + SerOrderUtil.getOrderHistory(con, vendorno, ordyear, bookrecno, UserLib)//预订历史记录
                        + "</HISTORY>"
                        + "\n<HLDDAT>" + xmlHLD + "</HLDDAT>" //其它馆藏信息
                        + cs.getPXML()
                        + "\n<HOLDSTATE>" + SerOrderUtil.getHoldState(con) + "</HOLDSTATE>"
                        + sessionXML
                        + SerOrderUtil.showMarc(marc, marcno, UserLib)
                        + "\n<XMLRETURN>" + SerOrderUtil.getXmlReturn(con, UserLib) + "</XMLRETURN>"//期刊征订输入返回码
                        + "\n<SERIESTYPEXML>" + SerOrderUtil.getSeriesTypeXml(con) + "</SERIESTYPEXML>"//期刊征订种次号编排方式
                        + SerOrderUtil.getBriefMarc(marcBT, 0)//获取MARC书目摘要
                        + "\n<PARAMENTS>" + SerOrderUtil.getParaments(con, UserLib) + "</PARAMENTS>"//获取征订参数设置（馆藏地与索书号生成规则）
                        + "\n<CALLNO>" + SerOrderUtil.getCallno(con, "biblios", bookrecno, UserLib) + "</CALLNO>"//获取一个索书号
                        + "\n<SERCORE>" + SerOrderUtil.isInSerCore(con, UserLib, bookrecno) + "</SERCORE>"
                        + "\n<SERSAVE>" + SerOrderUtil.isInSerSave(con, UserLib, bookrecno) + "</SERSAVE>"
                        + "\n<FILTER>" + filter + "</FILTER>"
                        + "\n<FREQUENCY>" + marcBT.getValue(0, "frequency") + "</FREQUENCY>"
                        + "\n<BATCHNO>" + batchno + "</BATCHNO>"
                        + "\n<ORDYEAR>" + ordyear + "</ORDYEAR>"
                        + "\n<VENDORNO>" + vendorno + "</VENDORNO>"
                        + "\n<BUDGETNO>" + budgetno + "</BUDGETNO>"
                        + "\n<COMNUM>" + comnum + "</COMNUM>"
                        + "\n<RECNO>" + marcBT.getValue(0, "recno") + "</RECNO>"//征订辅助目录编号
                        + "\n<ORDERNO>" + marcBT.getValue(0, "orderno") + "</ORDERNO>"
                        + "\n<TOTALNUM>" + totalNUM + "</TOTALNUM>"
                        + "\n<VENDORNOLIST>" + SerOrderUtil.getVendorList(con, ordyear, bookrecno, vendorno, UserLib) + "</VENDORNOLIST>"
                        + "\n<REORDER_SIGN>" + req.getParameter("reOrder_sign") + "</REORDER_SIGN>"
                        + "\n<SORT>" + SORT + "</SORT>"
                        + "\n<COL>" + col + "</COL>"
                        + xmlDistHold + xmlDefaultCheckLocal + "\n</ALLDAT>";

                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
            }



            //根据bookrecno或recno获取marc书目信息
            if (cmdACT.equals("getMarcInfo")) {
                String recno = req.getParameter("recno");
                //获取bookrecno
                String bookrecno = req.getParameter("bookrecno");
                // A recno selects the ser_vendor row and also returns its batch and vendor.
                // Without one, the biblios row for bookrecno is read.
                if (recno != null && !recno.trim().equals("")) {
                    sql = "select a.recno,a.batchno,a.vendorno,a.ordyear,a.bookrecno,a.marccontent,a.orderno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn," +
                            "a.classno,a.title,a.author,a.publisher,a.pubdate,a.page from ser_vendor a where recno=" + recno;
                } else {
                    sql = "select a.bookrecno,a.marccontent,a.orderno,a.marcformat,a.booktype,a.price,a.frequency,a.address,a.isbn,a.issn,a.classno,a.title,a.author,a.publisher,a.pubdate,a.page from biblios a where bookrecno=" + bookrecno;
                }
                BulkTable tmpBT = DbUtil.btQuery(con, 0, 0, sql);

                int i = 0;
                // xmlString starts empty for this request, so the fragment begins with
                // VENDORBIBLIOS and has no XML declaration.
                xmlString += "\n<VENDORBIBLIOS>";
                if (recno != null && !recno.trim().equals("")) {
                    xmlString += "\n<RECNO>" + tmpBT.getValue(i, "recno") + "</RECNO>";
                    xmlString += "\n<VENDORNO>" + tmpBT.getValue(i, "vendorno") + "</VENDORNO>";
                } else {
                    recno = "";
                }
                xmlString += "\n<BOOKRECNO>" + tmpBT.getValue(i, "bookrecno") + "</BOOKRECNO>";
                String marcformat = "" + tmpBT.getValue(i, "marcformat");
                String booktype = "" + tmpBT.getValue(i, "booktype");
                String marccount = "" + tmpBT.getValue(i, "marccontent");
                xmlString += "\n<MARCFORMAT>" + marcformat + "</MARCFORMAT>";
                xmlString += "\n<BOOKTYPE>" + booktype + "</BOOKTYPE>";
                // Parses MARC from the row's own format and type; both the formatted view and the
                // detail XML are appended.
                marcUtil marc = new marcUtil(marcformat, booktype, marccount, "30", "31", "29", "UTF8");
                xmlString += SerOrderUtil.showMarc(marc, i, UserLib);
                xmlString += marc.getDetailXml();
                xmlString += sessionXML;
                xmlString += "\n</VENDORBIBLIOS>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
                return;
            }

            //增加订购
            if (cmdACT.equals("addOrder")) {
                if (!us.hasPriv("SerOrder_addOrder")) {
                    xmlUtils.errorHTML(res, "您没有增加预订数据的权限！");
                    con.close();
                    return;
                }

                // The previous auto-commit mode is saved so the finally block can restore it on
                // every path.
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);

                    String recno = req.getParameter("recno");
                    String bookrecno = req.getParameter("bookrecno");
                    req.getParameter("issn");
                    String ordyear = req.getParameter("ordyear");

                    if (ordyear == null || ordyear.equals("")) {//如果订购年为空
                        ordyear = cs.getORDYEAR();//则获取系统缺省订购年
                    }

                    // Without a bookrecno, one is obtained from the ser_vendor row through
                    // SerOrderUtil.getBookrecno, using the current login and library.
                    if (bookrecno == null || bookrecno.equals("") || bookrecno.equals("null")) {
                        BulkTable marcBt = SerOrderUtil.getmarcBt(con, recno);
                        bookrecno = SerOrderUtil.getBookrecno(con, marcBt, 0, us.getLoginID(), us.getLibcode());
                        if (bookrecno == null || bookrecno.equals("")) {
                            xmlUtils.errorHTML(res, "取书目记录号失败，订购操作失败");
                            return;
                        }

                        // Links the ser_vendor row to the new bookrecno only while the row has
                        // none, so an existing link is never overwritten.
                        if (recno != null && !recno.equals("") && !recno.equals("null")) {
                            DbUtil.sqlDML(con, "Update ser_vendor set bookrecno=" + bookrecno + " where recno=" + recno + " and bookrecno is null");
                        }
                    }
                    // The new order number comes from the Oracle sequence, read through dual.
                    String orderrecno = DbUtil.sqlSELECT(con, "select ser_order_sq.nextval from dual");
                    //根据上一年是否已有订购确定订购类型
                    if (SerOrderUtil.isPreYeayOrder(con, bookrecno, UserLib, ordyear)) {
                        sql = dcheckUtil.replaceAll(sql, "{{ordertype}}", "2");
                    } else {
                        sql = dcheckUtil.replaceAll(sql, "{{ordertype}}", "1");
                    }
                    // The order number and bookrecno placeholders are filled only after bookrecno
                    // is known, because it may have been created just above.
                    sql = dcheckUtil.replaceAll(sql, "{{orderrecno}}", orderrecno); //订单记录号
                    sql = dcheckUtil.replaceAll(sql, "{{bookrecno}}", bookrecno); //书目记录号

                    //增加ser_vol和ser_check的记录

                    sql += SerOrderUtil.makeVolume(con, req, bookrecno, orderrecno, UserLib, us.getLoginID());
                    //修改书评表状态为已预订
                    if (recno != null && !recno.equals("") && !recno.equals("null")) {
                        // Moves comments filed against the ser_vendor row onto the bookrecno, so
                        // the state update that follows also reaches them.
                        sql += " ]] update book_commend set bookrecno=" + bookrecno + " where svrecno=" + recno;
                    }
                    // Sets state=2 on comments for this title that are in state 0 or 1, stamping
                    // the operator and time; rows in other states are left as they are.
                    sql += " ]]update book_commend set state=2,processman='" + us.getLoginID() + "',processtime=sysdate where bookrecno=" + bookrecno + " and state in(0,1)";

                    // Every statement joined by "]]" runs in the open transaction; "-1" from
                    // batchDML causes a rollback of all of them.
                    xmlString = DbUtil.batchDML(con, sql);
                    if (xmlString.matches("-1")) {
                        con.rollback();
                        xmlUtils.errorHTML(res, "订购操作失败" + sql);
                        return;
                    }
                    // The log is written on the same connection before commit.
                    us.log(con, "40301", bookrecno, req.getParameter("ORDYEAR"), req.getParameter("VENDORNO"), orderrecno);

                    con.commit();
                    // When moveURL is given, the user is sent there after commit and no message
                    // page is shown.
                    String moveURL = req.getParameter("moveURL");//移动页面
                    if (moveURL != null && !moveURL.equals("")) {
                        res.sendRedirect(moveURL);
                    } else {
                        xmlUtils.errorHTML(res, "订购操作成功！！");
                    }
                } catch (Exception e) {
                    // Any exception in the branch rolls back the whole order and shows a failure
                    // page.
                    con.rollback();
                    xmlUtils.errorHTML(res, "订购操作失败!");
                    System.out.println(e.toString());
                    return;
                } finally {
                    // Restores the mode saved before the transaction, so the pooled connection
                    // goes back in its original state.
                    con.setAutoCommit(bCommit);
                }
                return;
            }

            //修改订购记录
            if (cmdACT.equals("updOrder")) {
                if (!us.hasPriv("SerOrder_updOrder")) {
                    xmlUtils.errorHTML(res, "您没有修改预订数据的权限！");
                    con.close();
                    return;
                }
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    req.getParameter("recno");
                    String bookrecno = req.getParameter("bookrecno");
                    String orderrecno = req.getParameter("orderrecno");
                    //修改SER_ORDER
                    sql += SerOrderUtil.makeVolume(con, req, bookrecno, orderrecno, UserLib, us.getLoginID());
                    xmlString = DbUtil.batchDML(con, sql);
                    if (xmlString.matches("-1")) {
                        con.rollback();
                        xmlUtils.errorHTML(res, "修改订购操作失败");
                        return;
                    }
                    us.log(con, "40302", bookrecno, req.getParameter("ORDYEAR"), req.getParameter("VENDORNO"), orderrecno);
                    con.commit();
                    String moveURL = req.getParameter("moveURL");//移动页面
                    if (moveURL != null && !moveURL.equals("")) {
                        res.sendRedirect(moveURL);
                    } else {
                        xmlUtils.errorHTML(res, "修改订购操作成功！！");
                    }
                } catch (Exception e) {
                    con.rollback();
                    xmlUtils.errorHTML(res, "修改订购操作失败");
                    System.out.println(e.toString());
                    return;
                } finally {
                    con.setAutoCommit(bCommit);
                }
                return;
            }


            //删除订购记录
            if (cmdACT.equals("delOrder")) {
                if (!us.hasPriv("SerOrder_delOrder")) {
                    xmlUtils.errorHTML(res, "您没有删除预订数据的权限！");
                    con.close();
                    return;
                }
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    String bookrecno = req.getParameter("bookrecno");
                    String orderrecno = req.getParameter("orderrecno");
                    String selyear = req.getParameter("selyear");
                    //删除SER_ORDER
                    sql = "delete from ser_order where orderrecno=" + orderrecno
                            + "]]" + "delete from ser_check where orderrecno=" + orderrecno;
                    //删除该年份中未被签收引用的卷期
                    if (selyear != null && !selyear.equals("")) {
                        // With selyear given, volumes of that year for the title are also removed,
                        // except those that ser_check rows still reference.
                        sql += "]]" + "delete from ser_vol v where v.bookrecno=" + bookrecno
                                + " and v.year='" + selyear + "'"
                                + " and not exists(select c.volrecno from ser_check c where c.bookrecno=" + bookrecno
                                + " and c.volrecno=v.volrecno)";
                    }
                    xmlString = DbUtil.batchDML(con, sql);
                    if (xmlString.matches("-1")) {
                        con.rollback();
                        xmlUtils.errorHTML(res, "删除订购操作失败");
                        return;
                    }
                    us.log(con, "40303", bookrecno, selyear, "", orderrecno);
                    con.commit();
                    String moveURL = req.getParameter("moveURL");//移动页面
                    if (moveURL != null && !moveURL.equals("")) {
                        res.sendRedirect(moveURL);
                    } else {
                        xmlUtils.errorHTML(res, "删除订购操作成功！！");
                    }
                } catch (Exception e) {
                    con.rollback();
                    xmlUtils.errorHTML(res, "删除订购操作失败");
                    System.out.println(e.toString());
                    return;
                } finally {
                    con.setAutoCommit(bCommit);
                }
                return;
            }

            //退订记录
            if (cmdACT.equals("cancelOrder")) {
                if (!us.hasPriv("SerOrder_cancelOrder")) {
                    xmlUtils.errorHTML(res, "您没有退订预订数据的权限！");
                    con.close();
                    return;
                }
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    String orderrecno = req.getParameter("orderrecno");
                    String bookrecno = req.getParameter("bookrecno");
                    // Cancelling keeps the order row and only sets its ordertype to 3.
                    sql = "update ser_order set ordertype=3 where orderrecno=" + orderrecno;
                    xmlString = DbUtil.sqlDML(con, sql);
                    if (xmlString.matches("-1")) {
                        con.rollback();
                        xmlUtils.errorHTML(res, "退订操作失败！");
                        return;
                    }
                    us.log(con, "40304", bookrecno, "", "", orderrecno);
                    con.commit();
                    String moveURL = req.getParameter("moveURL");//移动页面
                    if (moveURL != null && !moveURL.equals("")) {
                        res.sendRedirect(moveURL);
                    } else {
                        xmlUtils.errorHTML(res, "退订操作成功！");
                    }
                } catch (Exception e) {
                    con.rollback();
                    xmlUtils.errorHTML(res, "退订操作失败！");
                    System.out.println(e.toString());
                    return;
                } finally {
                    con.setAutoCommit(bCommit);
                }
                return;
            }

            //停订记录
            if (cmdACT.equals("stopOrder")) {
                // Stopping uses the SerOrder_cancelOrder privilege and the same log code 40304 as
                // cancelOrder.
                if (!us.hasPriv("SerOrder_cancelOrder")) {
                    xmlUtils.errorHTML(res, "您没有停订预订数据的权限！");
                    con.close();
                    return;
                }
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    String bookrecno = req.getParameter("bookrecno");
                    String orderrecno = DbUtil.sqlSELECT(con, "select ser_order_sq.nextval from dual");
                    // The request sql must contain {{orderrecno}}; it is replaced with a new
                    // sequence number and the statement runs on its own through sqlDML.
                    sql = dcheckUtil.replaceAll(sql, "{{orderrecno}}", orderrecno); //订单记录号
                    xmlString = DbUtil.sqlDML(con, sql);
                    if (xmlString.matches("-1")) {
                        con.rollback();
                        xmlUtils.errorHTML(res, "停订操作失败！");
                        return;
                    }
                    us.log(con, "40304", bookrecno, "", "", orderrecno);
                    con.commit();
                    String moveURL = req.getParameter("moveURL");//移动页面
                    if (moveURL != null && !moveURL.equals("")) {
                        res.sendRedirect(moveURL);
                    } else {
                        xmlUtils.errorHTML(res, "停订操作成功！");
                    }
                } catch (Exception e) {
                    con.rollback();
                    xmlUtils.errorHTML(res, "退订操作失败！");
                    System.out.println(e.toString());
                    return;
                } finally {
                    con.setAutoCommit(bCommit);
                }
                return;
            }

            //续订记录
            if (cmdACT.equals("reOrder")) {
                if (!us.hasPriv("SerOrder_reOrder")) {
                    xmlUtils.errorHTML(res, "您没有续订预订数据的权限！");
                    con.close();
                    return;
                }
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    String bookrecno = req.getParameter("bookrecno");
                    String ordyear = req.getParameter("ordyear");
                    String vendorno = req.getParameter("vendorno");
                    String budgetno = req.getParameter("budgetno");
                    String orderrecno_old = req.getParameter("orderrecno");
                    // The first new order number is fetched before the series check, so a single
                    // renewal uses exactly one number.
                    String orderrecno = DbUtil.sqlSELECT(con, "select ser_order_sq.nextval from dual");
                    //判断是否是系列续订
                    if (orderrecno_old.indexOf(":") != -1) {
                        String[] arrtmp = orderrecno_old.split(":");
                        for (int i = 0; i < arrtmp.length; i++) {
                            if (i > 0) {
                                sql += "]]";
                                orderrecno = DbUtil.sqlSELECT(con, "select ser_order_sq.nextval from dual");
                            }
                            // bookrecno and vendorno are blanked for each series entry before
                            // makeReOrder is called with true as its last argument.
                            bookrecno = "";
                            vendorno = "";
                            sql += SerOrderUtil.makeReOrder(con, req, bookrecno, orderrecno, arrtmp[i], ordyear, vendorno, budgetno, UserLib, us.getLoginID(), true);
                        }

                    } else {
                        // Single renewal: the request's bookrecno and vendorno are passed on, and
                        // sql is replaced, not appended to.
                        sql = SerOrderUtil.makeReOrder(con, req, bookrecno, orderrecno, orderrecno_old, ordyear, vendorno, budgetno, UserLib, us.getLoginID());
                    }
                    // An empty result means makeReOrder found no previous order. The error page is
                    // written, but execution goes on to batchDML.
                    if (sql.equals("")) {
                        xmlUtils.errorHTML(res, "找不到本馆该书目上一年的订购记录,无法续订！");
                    }
                    xmlString = DbUtil.batchDML(con, sql);
                    if (xmlString.matches("-1")) {
                        con.rollback();
                        xmlUtils.errorHTML(res, "续订操作失败");
                        System.out.println(sql);
                        return;
                    }
                    // Logged before commit on the same connection, using the orderrecno from the
                    // last renewal built.
                    us.log(con, "40305", bookrecno, ordyear, vendorno, orderrecno);
                    con.commit();
                    //移动页面
                    String moveURL = req.getParameter("moveURL");
                    if (moveURL != null && !moveURL.equals("")) {
                        res.sendRedirect(moveURL);
                    } else {
                        xmlUtils.errorHTML(res, "续订操作成功！！");
                    }
                } catch (Exception e) {
                    con.rollback();
                    xmlUtils.errorHTML(res, "续订操作失败，请查看原订购数据是否正确！");
                    System.out.println(e.toString());
                    return;
                } finally {
                    con.setAutoCommit(bCommit);
                }
                return;
            }

            //批量续订开始
            if (cmdACT.equals("reOrder_list")) {
                if (!us.hasPriv("SerOrder_allReOrder")) {
                    xmlUtils.errorHTML(res, "您没有批续订预订数据的权限！");
                    con.close();
                    return;
                }
                String ordyear = req.getParameter("ordyear");
                String vendorno = req.getParameter("vendorno");
                String budgetno = req.getParameter("budgetno");
                String oldBatchno = req.getParameter("oldBatchno");
                if (oldBatchno == null) {
                    oldBatchno = "";
                } else {
                    oldBatchno = oldBatchno.trim();
                }

                // Missing year, vendor or budget fall back to the CalSession defaults. The checks
                // that follow stop the request if the defaults are empty too.
                if (ordyear == null || ordyear.equals("")) {//如果订购年为空
                    ordyear = cs.getORDYEAR();//则获取系统缺省订购年
                }
                if (vendorno == null || vendorno.equals("")) {//如果书商代码为空
                    vendorno = cs.getVENDORNO();//则获取系统缺省书商
                }
                if (budgetno == null || budgetno.equals("")) {//如果预算为空
                    budgetno = cs.getBUDGETNO();//则获取系统缺省预算
                }

                if (ordyear == null || ordyear.equals("")) {
                    xmlUtils.errorHTML(res, "请设置订购年！");
                    return;
                }
                if (vendorno == null || vendorno.equals("")) {
                    xmlUtils.errorHTML(res, "请设置当前书商代码！");
                    return;
                }
                if (budgetno == null || budgetno.equals("")) {
                    xmlUtils.errorHTML(res, "请设置当前预算！");
                    return;
                }
                String order = req.getParameter("order");
                String ordertype = req.getParameter("ordertype");
                String orderStr = "";
                // Sorting is applied only when the column name matches [A-Za-z0-9_.]+ and the
                // direction is asc or desc in any case; anything else leaves the list unsorted.
                if (order != null && !order.equals("null") && !order.equals("") && ordertype != null && !ordertype.equals("null") && !ordertype.equals("")
                        && order.matches("[A-Za-z0-9_.]+") && (ordertype.equalsIgnoreCase("asc") || ordertype.equalsIgnoreCase("desc"))) {
                    // The order number is sorted as two parts split at "-": the text before the
                    // dash, then the text after it. For "12-3" that is "12" then "3".
                    if (order.indexOf("s.orderno") != -1) {
                        if (ordertype.equals("desc")) {
                            orderStr = " order by SUBSTR(s.ORDERNO,0,INSTR(s.ORDERNO,'-')-1) desc nulls last,SUBSTR(s.ORDERNO,INSTR(s.ORDERNO,'-')+1) desc  nulls last";
                        } else {
                            orderStr = " order by SUBSTR(s.ORDERNO,0,INSTR(s.ORDERNO,'-')-1) asc,SUBSTR(s.ORDERNO,INSTR(s.ORDERNO,'-')+1) asc";
                        }
                    } else if (order.indexOf("s.") != -1) {
                        // "s." columns are sorted directly. "nulls last" is added only for
                        // lowercase "desc", because this test is case-sensitive.
                        orderStr = " order by " + order + " " + ordertype;
                        if (ordertype.equals("desc")) {
                            orderStr += " nulls last";
                        }
                    } else {
                        // Other columns are sorted by Chinese pinyin through nlssort.
                        orderStr = " order by nlssort(" + order + ",'NLS_SORT=SCHINESE_PINYIN_M') " + ordertype;
                        if (ordertype.equals("desc")) {
                            orderStr += " nulls last";
                        }
                    }
                }
                String filter = req.getParameter("filter");
                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;
                // The list shows orders from the year before ordyear, so ordyear N selects orders
                // placed for year N-1.
                int p_year = Integer.parseInt(ordyear) - 1;
                String libStr_s = "";
                String libStr_m = "";
                if (!UserLib.equals("999")) {
                    libStr_s = " and s.libcode='" + UserLib + "' ";
                    libStr_m = " and libcode='" + UserLib + "' ";
                }
                // Selects previous-year orders of type 1 or 2 that have no order yet in ordyear.
                // The outer join to ser_core sets sercore to '1' when the title is a core title
                // for this library.
                sql = " select distinct a.bookrecno,a.issn,a.isbn,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, "
                            + "s.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, "
                            + "a.TITLE,a.TYPE,a.unionno,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.frequency, "
                            + "s.orderrecno,s.batchno,s.ORDYEAR,s.VENDORNO,s.SINGLEPRICE,s.WHOLEPRICE,s.CYCLECODE,s.SERIESNUM,s.COPIES,s.WHOLEPRICE*s.COPIES as totalprice,s.LOCAL,s.SERIESTYPE "
                            + ",s.ORDERTYPE,s.shelfno,s.checklocal" + ", (case when sc.bookrecno is not null then '1' else '0' end) as sercore "
                            + " from biblios a ,ser_order s,ser_core sc"
                            + " where a.bookrecno=s.bookrecno and s.ordyear='" + p_year
                            + "' and s.ORDERTYPE in(1,2) " + libStr_s
                            + " and not exists (select m.bookrecno from ser_order m where m.bookrecno=s.bookrecno and m.ordyear='" + ordyear + "'" + libStr_m + ")"
                            + " and s.bookrecno=sc.bookrecno(+) and sc.libcode(+)='" + UserLib + "'";

                String sertype = req.getParameter("sertype");
                if (sertype == null) {
                    sertype = "";
                }
                // An empty sertype adds no filter; otherwise only orders with that series type are
                // listed.
                if (sertype.equals("") == false) {
                    sql += " and s.seriestype ='" + sertype + "'";
                }
                if (filter == null) {
                    filter = "";
                }
                sql += " " + filter;
                // When the filter already contains " order ", everything from there on is replaced
                // by the chosen ordering, so only one ORDER BY clause remains.
                if (!orderStr.equals("")) {
                    if (sql.indexOf(" order ") != -1) {
                        sql = sql.substring(0, sql.indexOf(" order ")) + " " + orderStr;
                    } else {
                        sql += " " + orderStr;
                    }
                }

                // This list uses 20 rows per page, while the other paged lists here use 10.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 20, showpage);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "本馆不存在" + ordyear + "年未预订、续订、停订的" + p_year + "年的预定、续订记录!");
                    con.close();
                    return;
                } else {
                    //查询期刊类型列表
                    String xml = DbUtil.xmlQuery(con, "select sertype,serdesc from p_sertype");
                    // The declaration is stripped only when present, so the type list can be
                    // nested inside SERTYPEXML.
                    if (xml != null && xml.indexOf("<?xml version = '1.0'?>") != -1) {
                        xml = xml.substring(23);
                    }

                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<SERTYPEXML>" + xml + "</SERTYPEXML>");

                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<SERTYPE>" + sertype + "</SERTYPE>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<OLDBATCHNO>" + oldBatchno + "</OLDBATCHNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<VENDORNO>" + vendorno + "</VENDORNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<ORDYEAR>" + ordyear + "</ORDYEAR>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<BUDGETNO>" + budgetno + "</BUDGETNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter + "</FILTER>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<ORDER>" + order + "</ORDER>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<ORDERTYPE>" + ordertype + "</ORDERTYPE>");
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                    con.close();
                    return;
                }
            }

            //将上一年所有未续订的订购记录批量续订
            if (cmdACT.equals("reOrder_allSel")) {
                if (!us.hasPriv("SerOrder_allReOrder")) {
                    xmlUtils.errorHTML(res, "您没有批续订预订数据的权限！");
                    con.close();
                    return;
                }
                String batchno = req.getParameter("batchno");
                String ordyear = req.getParameter("ordyear");
                String vendorno = req.getParameter("vendorno");
                String budgetno = req.getParameter("budgetno");
                String filter = req.getParameter("filter");

                int p_year = Integer.parseInt(ordyear) - 1;
                String bookrecno = "";
                String orderrecno = "";
                String orderrecno_old = "";
                String libStr_s = "";
                String libStr_m = "";
                if (!UserLib.equals("999")) {
                    libStr_s = " and s.libcode='" + UserLib + "' ";
                    libStr_m = " and libcode='" + UserLib + "' ";
                }
                // Picks the same renewal candidates as reOrder_list: previous-year orders of type
                // 1 or 2, with a biblios record and no ordyear order, plus the raw filter.
                sql = "select s.bookrecno,s.orderrecno  "
                        + " from ser_order s"
                        + " where exists (select a.bookrecno from biblios a where a.bookrecno=s.bookrecno) and s.ordyear='" + p_year + "'"
                        + " and s.ORDERTYPE in(1,2) " + libStr_s
                        + " and not exists (select m.bookrecno from ser_order m where m.bookrecno=s.bookrecno and m.ordyear='" + ordyear + "'" + libStr_m + ")";

                if (filter == null) {
                    filter = "";
                }
                sql += " " + filter;
                BulkTable bookrecnoBt = DbUtil.btQuery(con, 0, 0, sql);
                int TOTAL = 0;
                int RIGHT = 0;
                int ERROR = 0;
                String message = "";
                // Counts every row in TOTAL, RIGHT for committed renewals and ERROR for failed
                // ones. A row whose makeReOrder result is empty is counted only in TOTAL.
                for (int i = 0; i < bookrecnoBt.getRowCounts(); i++) {
                    TOTAL++;
                    bookrecno = "" + bookrecnoBt.getValue(i, "bookrecno");
                    orderrecno_old = "" + bookrecnoBt.getValue(i, "orderrecno");
                    if (!bookrecno.equals("")) {
                        // Each title gets a fresh pooled connection and its own transaction, so a
                        // failure rolls back only that title.
                        con.close();
                        con = cp.getConnection();
                        boolean bCommit = con.getAutoCommit();
                        con.setAutoCommit(false);
                        try {
                            orderrecno = DbUtil.sqlSELECT(con, "select ser_order_sq.nextval from dual");
                            // vendorno is blanked before makeReOrder, so the summary and log at
                            // the end receive an empty vendor.
                            vendorno = "";
                            sql = SerOrderUtil.makeReOrder(con, req, bookrecno, orderrecno, orderrecno_old, ordyear, vendorno, budgetno, UserLib, us.getLoginID(), true);
                            if (!sql.equals("")) {
                                xmlString = DbUtil.batchDML(con, sql);
                                if (xmlString.matches("-1")) {
                                    System.out.println("批续订出错：" + sql);
                                    con.rollback();
                                    ERROR++;
                                } else {
                                    con.commit();
                                    RIGHT++;
                                }
                            }
                        } catch (Exception e) {
                            con.rollback();
                            ERROR++;
                            System.out.println("批续订出错：" + e.toString());
                            message = "执行过程中出现错误,操作中断,请查看原预订数据是否正确!";
                            break;
                        } finally {
                            con.setAutoCommit(bCommit);
                        }
                    }
                }
                xmlString = "<FINISH><TOTAL>" + TOTAL + "</TOTAL><RIGHT>" + RIGHT + "</RIGHT><ERROR>" + ERROR + "</ERROR>"
                        + "<ORDYEAR>" + ordyear + "</ORDYEAR>" + sessionXML + "<MESSAGE>" + message + "</MESSAGE>"
                        + "</FINISH>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
                // Logged after the page is sent, on the last connection used, with the number of
                // successful renewals.
                us.log(con, "40306", RIGHT, ordyear, vendorno, batchno);
                return;
            }

            //期刊征订目录列表
            if (cmdACT.equals("listVNDBATCH")) {
                if (!us.hasPriv("SerOrder_listVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有查看期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }


                if (UserLib.equals(glib)) {
                    // sign!=-1 leaves out batches marked -1; a non-central library sees only its
                    // own batches.
                    sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE,createman from p_serbatch where type = 1 and sign!=-1 ";
                } else {
                    sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE,createman from p_serbatch where type=1 and sign!=-1 and libcode='" + UserLib + "'";
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                return;
            }

            if (cmdACT.equals("changeBatchno")) {
                if (!us.hasPriv("SerOrder_updVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有修改期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                String oldBatchno = req.getParameter("oldBatchno");
                int oldCount = 0;
                String ret = "";
                String newBatchStr = "";
                sql = "";
                // The rename happens only when the old name exists in this library's scope. A
                // count query result of "-1" or empty skips the check and leaves the list
                // unfiltered.
                if ((oldBatchno != null) && !"".equals(oldBatchno)) {
                    if (UserLib.equals(glib)) {
                        sql = "select count(*) from p_serbatch where type = 1 and sign!=-1 and batchno = '" + oldBatchno.trim() + "'";
                    } else {
                        sql = "select count(*) from p_serbatch where type = 1 and sign!=-1 and batchno = '" + oldBatchno.trim() + "' and libcode='" + UserLib + "'";
                    }
                    ret = DbUtil.sqlSELECT(con, sql);
                    if (!"".equals(ret) && !"-1".equals(ret) && ret != null) {
                        oldCount = Integer.parseInt(ret);
                        if (oldCount <= 0) {
                            xmlUtils.errorHTML(res, "置换前的名称不存在！");
                            return;
                        }
                        newBatchStr = " and BATCHNO = '" + oldBatchno.trim() + "'";
                    }
                }
                String newBatchno = req.getParameter("newBatchno");
                // After a successful rename, the list below is filtered by the new name and the
                // new name is echoed back as oldBatchno.
                if ((newBatchno != null) && !"".equals(newBatchno)) {
                    if (UserLib.equals(glib)) {
                        sql = "update p_serbatch set batchno = '" + newBatchno.trim() + "' where type = 1 and sign!=-1 and batchno = '" + oldBatchno.trim() + "'";
                    } else {
                        sql = "update p_serbatch set batchno = '" + newBatchno.trim() + "' where type = 1 and sign!=-1 and batchno = '" + oldBatchno.trim() + "' and libcode='" + UserLib + "'";
                    }
                    ret = DbUtil.sqlDML(con, sql);
                    if (ret.matches("-1")) {
                        xmlUtils.errorHTML(res, "征订目录名称置换失败！");
                        return;
                    }
                    newBatchStr = " and BATCHNO = '" + newBatchno.trim() + "'";
                    oldBatchno = newBatchno;
                }

                if (UserLib.equals(glib)) {
                    sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE,createman from p_serbatch where type = 1 and sign!=-1" + newBatchStr;
                } else {
                    sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE,createman from p_serbatch where type=1 and sign!=-1 and libcode='" + UserLib + "'" + newBatchStr;
                }

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, "<oldBatchno>" + oldBatchno.trim() + "</oldBatchno>");
                xmlUtils.showXMLPage(res, xmlString);
                return;
            }

            //增加期刊征订目录记录--前处理
            if (cmdACT.equals("inputVNDBATCH")) {
                if (!us.hasPriv("SerOrder_newVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有增加期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                // Runs the request's own sql to feed the new-batch form.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                return;
            }

            //修改期刊征订目录记录--前处理
            if (cmdACT.equals("editVNDBATCH")) {
                if (!us.hasPriv("SerOrder_updVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有修改期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                return;
            }

            //增加期刊征订目录记录--后处理
            if (cmdACT.equals("newVNDBATCH")) {
                if (!us.hasPriv("SerOrder_newVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有增加期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                // Text fields go through changeForSafeSql and are quoted; type is written
                // unquoted, so it must be numeric.
                sql = "insert into p_serbatch (batchno, libcode, vendorno,budgetno,type,memoinfo,createman) "
                        + "values ( '"+StringUtil.changeForSafeSql(req.getParameter("batchno"))+"','"+StringUtil.changeForSafeSql(req.getParameter("libCode"))+"','"+StringUtil.changeForSafeSql(req.getParameter("VENDORNO"))+"','"+StringUtil.changeForSafeSql(req.getParameter("BUDGETNO"))+"', "+req.getParameter("type")+" ,'"+StringUtil.changeForSafeSql(req.getParameter("MEMOINFO"))+"','"+StringUtil.changeForSafeSql(req.getParameter("CREATEMAN"))+"')";
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "增加记录操作失败！");
                    return;
                }
                // The log gets 0 as its second value and the batch name as the third.
                us.log(con, "40201", 0, req.getParameter("batchno"), "", "");
                xmlUtils.errorHTML(res, "增加记录操作成功！");
                return;

            }

            //修改期刊征订目录记录--后处理
            if (cmdACT.equals("updVNDBATCH")) {
                if (!us.hasPriv("SerOrder_updVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有修改期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                // Rows are matched by batch name only, and the library code is rewritten from the
                // form.
                sql = "update p_serbatch  "
                        + "set vendorno ='" + StringUtil.changeForSafeSql(req.getParameter("VENDORNO")) + "'," //书商号
                        + "budgetno ='" + StringUtil.changeForSafeSql(req.getParameter("BUDGETNO")) + "',"  //预算号
                        + "type =" + req.getParameter("type") + "," //征订类型
                        + "libcode='" + StringUtil.changeForSafeSql(req.getParameter("libCode")) + "'," //馆代码
                        + "memoinfo ='" + StringUtil.changeForSafeSql(req.getParameter("MEMOINFO")) + "' " //期刊征订书目备注
                        + " where batchno='" + StringUtil.changeForSafeSql(req.getParameter("batchno")) + "'";
                retString = DbUtil.doDML(con, sql, mod);

                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改记录操作失败！");
                    return;
                }
                us.log(con, "40202", 0, req.getParameter("batchno"), "", "");
                xmlUtils.errorHTML(res, "修改记录操作成功！");
                return;
            }

            //删除期刊征订目录记录
            if (cmdACT.equals("delVNDBATCH")) {
                if (!us.hasPriv("SerOrder_delVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有删除期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                // The delete statement comes from the request's sql parameter and runs through
                // doDML with the given mod.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除记录操作失败！");
                    return;
                }
                us.log(con, "40203", 0, req.getParameter("batchno"), "", "");
                xmlUtils.errorHTML(res, "删除记录操作成功!");
                return;
            }

//强制期刊征订目录状态
            if (cmdACT.equals("updVNDSIGN")) {
                if (!us.hasPriv("SerOrder_updVNDSIGN")) {
                    xmlUtils.errorHTML(res, "您没有强制目录状态的权限！！");
                    con.close();
                    return;
                }
                // Forcing a batch state also runs the request's sql; logDATA3 from the request is
                // written to the log.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "强制操作失败！");
                    return;
                }
                us.log(con, "40204", 0, req.getParameter("batchno"), req.getParameter("logDATA3"), "");
                xmlUtils.errorHTML(res, "强制操作成功！");
                return;
            }
//期刊征订目录管理列表
            if (cmdACT.equals("AdminSerBatch")) {
                if (!us.hasPriv("SerOrder_listVNDBATCH")) {
                    xmlUtils.errorHTML(res, "您没有查看期刊征订目录信息的权限！！");
                    con.close();
                    return;
                }
                String filter = req.getParameter("filter");
                // Lists every type-1 batch, including those with sign=-1, 10 per page.
                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;
                if (UserLib.equals(glib)) {
                    sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE,createman from p_serbatch where type = 1 ";
                } else {
                    sql = "select BATCHNO,LIBCODE,VENDORNO,BUDGETNO,TYPE,SIGN,MEMOINFO,to_char(CREATEDATE,'YYYY-MM-DD') as CREATEDATE,createman from p_serbatch where type=1  and libcode='" + UserLib + "'";
                }
                if (filter == null) {
                    filter = "";
                }
                sql += " " + filter;
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, 10, showpage);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错：");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "该期刊征订目录没有记录!");
                    con.close();
                    return;
                } else {
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + xmlUtils.formatXML(filter) + "</FILTER>");
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                    return;
                }
            }
            //查看单个期刊征订目录（带分页）
            if (cmdACT.equals("adminSerVendorBOOK")) {
                String batchno = req.getParameter("batchno");
                String filter = req.getParameter("filter");
                // Lists ser_vendor rows of one batch, 10 per page, with the raw filter appended.
                int showpage = (new Integer(req.getParameter("showpage"))).intValue() - 1;
                String base_sql = " select a.recno,a.bookrecno,a.ADDRESS,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, "
                        + "a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, "
                        + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY  from ser_vendor a " +
                        "where   a.batchno='" + batchno + "'";
                if (filter == null) {
                    filter = "";
                }
                base_sql += " " + filter;
                xmlString = DbUtil.xmlAdmin(con, base_sql, xsl, 10, showpage);
                if (xmlString.equals("-1") || xmlString.equals("-2")) {
                    xmlUtils.errorHTML(res, "数据库出错!");
                    con.close();
                    return;
                } else if (xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "符合条件的记录不存在!");
                    con.close();
                    return;
                } else {
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<BATCHNO>" + batchno + "</BATCHNO>");
                    xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter + "</FILTER>");
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res, xmlString);
                    con.close();
                    return;
                }

            }
            if (cmdACT.equals("adminBATCHMARC") || cmdACT.equals("viewVNDMARC")) {
                //查看单个期刊征订目录（分段单条显示）
                if (!us.hasPriv("BatchOrder_adminBATCHMARC")) {
                    xmlUtils.errorHTML(res, "您没有征订目录marc格式维护的权限！");
                    con.close();
                    return;
                }
                int totalNUM = 0;
                int startNUM = 0;
                BulkTable marcBT = null;
                // marcno arrives 1-based and is used 0-based; marcno=1 gives 0.
                int marcno = (new Integer(req.getParameter("marcno"))).intValue() - 1;
                String batchno = req.getParameter("batchno");
                String filter = req.getParameter("filter");
                // viewVNDMARC passes back the window start and the total from the previous page
                // and does not recount them.
                if (cmdACT.equals("viewVNDMARC")) {
                    startNUM = Integer.parseInt(req.getParameter("startno"));
                    totalNUM = Integer.parseInt(req.getParameter("totalno"));
                }
                String base_sql = "select z.recno,z.bookrecno,z.marccontent,z.marcformat,z.booktype from  ser_vendor z where  z.batchno='" + batchno + "'";
                if (filter == null) {
                    filter = "";
                }
                base_sql += " " + filter;
                if (cmdACT.equals("adminBATCHMARC")) {
                    // The count query reuses everything from "from" onward, so it counts with the
                    // same batch and filter as the list.
                    String sql1 = "select count(*) " + base_sql.substring(base_sql.indexOf("from"));
                    String tal1 = DbUtil.sqlSELECT(con, sql1);
                    if (tal1.equals("-1") || tal1.equals("0")) {
                        totalNUM = 0;
                    } else {
                        totalNUM = new Integer(tal1);
                    }
                    startNUM = 0;
                    if (totalNUM > 0) {
                        // The first 1000 rows are cached in CalSession. Later records inside that
                        // window are read from the cache without a query.
                        marcBT = DbUtil.btQuery(con, startNUM, startNUM + 1000, base_sql);

                        cs.setmarcBT(marcBT);
                    }
                }
                if (totalNUM == 0) {
                    xmlUtils.errorHTML(res, "该征订目录没有书目记录!");
                    con.close();
                    return;
                }
                // Past the end, marcno is clamped to the last record (0-based).
                if (marcno >= totalNUM) {
                    marcno = totalNUM - 1;
                }
                // Inside the cached window the cache is read and marcno becomes an offset within
                // it.
                if (marcno >= startNUM && marcno < startNUM + 1000) {
                    marcBT = cs.getmarcBT();

                    marcno = marcno % 1000;
                } else {
                    // Outside the window, the 1000-row block holding the record is loaded and
                    // cached. For example marcno=2500 gives startNUM=2000 and offset 500.
                    startNUM = (marcno / 1000) * 1000;
                    marcno = marcno % 1000;
                    marcBT = DbUtil.btQuery(con, startNUM, startNUM + 1000, base_sql);
                    cs.setmarcBT(marcBT);
                }
                String tmpS = (String) marcBT.getValue(marcno, "marccontent");
                String recno="" + marcBT.getValue(marcno, "recno");
                String bookrecno = "" + marcBT.getValue(marcno, "bookrecno");
                String mType = "" + marcBT.getValue(marcno, "marcformat");
                String bType = "" + marcBT.getValue(marcno, "booktype");
                marcUtil marc = new marcUtil(mType, bType, tmpS, "30", "31", "29", "UTF8");//marc代码抽取
                marc.setBookRecno(bookrecno);
                cs.setBookRecno(bookrecno);
                // The record's position, window start and total are echoed so the next request can
                // step without recounting.
                xmlString = "<ALLDAT>"
                        + SerOrderUtil.showMarc(marc, marcno, startNUM, totalNUM)
                        + "\n<RECNO>" + recno + "</RECNO>"
                        + "\n<BATCHNO>" + batchno + "</BATCHNO>"
                        + "\n<FILTER>" + filter + "</FILTER>"
                        + "\n<STARTNUM>" + startNUM + "</STARTNUM>"
                        + "\n<TOTALNUM>" + totalNUM + "</TOTALNUM>"
                        + sessionXML
                        + "\n</ALLDAT>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
                con.close();
                return;
            }


            //单个删除征订书目辅助目录剔除
            if (cmdACT.equals("delVENDORBOOK")) {
                if (!us.hasPriv("SerOrder_delVENDORBOOK")) {
                    xmlUtils.errorHTML(res, "您没有期刊征订目录记录的权限！");
                    con.close();
                    return;
                }
                String recno = req.getParameter("recno");
                // recno is written unquoted and must be numeric.
                sql = " delete from ser_vendor where recno = " + recno;
                String retS = DbUtil.sqlDML(con, sql);
                if (retS.equals("-1")) {
                    xmlUtils.errorHTML(res, "删除记录失败!!");
                    con.close();
                    return;
                }
                us.log(con, "40205", recno, req.getParameter("batchno"), "", "");
                xmlUtils.errorHTML(res, "该记录已经成功从该期刊征订目录中删除!!");
                return;
            }

            //多条删除征订书目辅助目录剔除
            if (cmdACT.equals("delVENDORBOOKS")) {
                if (!us.hasPriv("SerOrder_delVENDORBOOK")) {
                    xmlUtils.errorHTML(res, "您没有期刊征订目录记录的权限！");
                    con.close();
                    return;
                }
                String message = "";
                String recnos = req.getParameter("recnos");
                // Only digits, commas and whitespace are accepted, so the list can be put straight
                // into an IN clause.
                if (recnos == null || !recnos.matches("[0-9,\\s]+")) {
                    xmlUtils.errorHTML(res, "删除失败!");
                    con.close();
                    return;
                }
                String[] arrays = recnos.split(",");
                // Lists longer than 900 characters are deleted in chunks of 40 ids. For 95 ids
                // that is two full chunks and a last one of 15.
                if (recnos.length() > 900) {
                    int success = 0;
                    int fail = 0;
                    int j = 0;
                    String temrecnos = "";
                    for (int i = 0; i < arrays.length; i++) {
                        j++;
                        if (temrecnos.equals("")) {
                            temrecnos += arrays[i];
                        } else {
                            temrecnos += "," + arrays[i];
                        }
                        if (j == 40) {
                            String delSql = "delete from ser_vendor where recno in(" + temrecnos + ")";
                            String ret = DbUtil.sqlDML(con, delSql);
                            if (ret != null && !ret.equals("-1")) {
                                // A chunk counts wholly as success when the delete reports a
                                // non-zero count, and wholly as failure on "0" or "-1".
                                if (ret.equals("0")) {
                                    fail = fail + 40;
                                    System.out.println(delSql);
                                } else {
                                    success = success + 40;
                                }
                            } else {
                                fail = fail + 40;
                                System.out.println(delSql);
                            }
                            j = 0;
                            temrecnos = "";
                        }
                    }
                    // The last partial chunk is credited by its size j, not by 40.
                    if (!temrecnos.equals("")) {
                        String delSql = "delete from ser_vendor where recno in(" + temrecnos + ")";
                        String ret = DbUtil.sqlDML(con, delSql);
                        if (ret != null && !ret.equals("-1")) {
                            if (ret.equals("0")) {
                                fail = fail + j;
                                System.out.println(delSql);
                            } else {
                                success = success + j;
                            }
                        } else {
                            fail = fail + j;
                            System.out.println(delSql);
                        }
                    }
                    if (fail == 0) {
                        message = "删除成功,数量[" + success + "]!";
                    } else {
                        message = "删除成功,数量[" + success + "],失败数量[" + fail + "]";
                    }
                } else {
                    // Short lists are deleted in one statement, and the message reports the row
                    // count that sqlDML returned.
                    String delSql = "delete from ser_vendor where recno in(" + recnos + ")";
                    String ret = DbUtil.sqlDML(con, delSql);
                    if (ret != null && !ret.equals("-1")) {
                        if (ret.equals("0")) {
                            message = "删除失败,记录已经不存在了!";
                            System.out.println(delSql);
                        } else {
                            message = "删除成功,数量[" + ret + "]!";
                            // flag=1 logs the deletion with one fixed note and any other value
                            // with another; the deleted count goes in as the second value.
                            if (req.getParameter("flag") != null && req.getParameter("flag").equals("1")) {
                                us.log(con, "40205", ret, req.getParameter("batchno"), "接收查重删除", "");
                            } else {
                                us.log(con, "40205", ret, req.getParameter("batchno"), "再次查重删除", "");
                            }
                        }
                    } else {
                        message = "删除失败!";
                        System.out.println(delSql);
                    }
                }
                xmlUtils.showXMLPage(res, ("<MESSAGE>" + message + "</MESSAGE>"));
                return;
            }

            //批量删除征订书目辅助目录剔除
            if (cmdACT.equals("delSerVendorBatchBook")) {
                if (!us.hasPriv("SerOrder_delSerVendorBatchBook")) {
                    xmlUtils.errorHTML(res, "您没有清空期刊征订目录的权限！");
                    con.close();
                    return;
                }
                //期刊征订目录名称
                String batchno = req.getParameter("batchno");
                // Removes every ser_vendor row of the batch; the batch row itself in p_serbatch
                // stays.
                sql = "delete from ser_vendor where batchno ='" + batchno + "'";
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "清空期刊征订目录操作失败！");
                    return;
                }
                xmlUtils.errorHTML(res, "清空期刊征订目录操作成功!");
                us.log(con, "40206", 0, req.getParameter("batchno"), "", "");
                return;
            }

            //期刊征订 删除有订购记录的书目
            if (cmdACT.equals("delIsOrder")) {
                if (!us.hasPriv("SerOrder_delSerVendorBatchBook")) {
                    xmlUtils.errorHTML(res, "您没有清空期刊征订目录的权限！");
                    con.close();
                    return;
                }
                //期刊征订目录名称
                String batchno = req.getParameter("batchno");
                // Deletes only the batch rows whose ordercount is above 0 and reports how many
                // were removed. The log is written only when at least one row was deleted.
                sql = " delete from ser_vendor where batchno = '" + batchno + "' and ordercount>0";
                String retS = DbUtil.sqlDML(con, sql);
                if (retS.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除征订目录本馆有预订记录操作失败！");
                } else if (retS.matches("0")) {
                    xmlUtils.errorHTML(res, "操作成功!无符合操作条件(共删除" + retS + "条)");
                } else {
                    xmlUtils.errorHTML(res, "删除征订目录有预订记录操作成功! (共删除" + retS + "条)");
                    us.log(con, "40206", retS, req.getParameter("batchno"), "删除有预订", "");
                }
                con.close();
                return;
            }

            if (cmdACT.equals("setSerCore")) {
                String bookrecno = req.getParameter("bookrecno");
                // bookrecno is compared as text through to_char. An empty result means the title
                // is not yet a core title for this library.
                String serCoreStr = DbUtil.sqlSELECT(con, "select bookrecno from ser_core where to_char(bookrecno)='" + bookrecno + "' and libcode='" + UserLib + "'");
                if (serCoreStr.equals("")) {
                    retString = SerOrderUtil.setSerCore(con, UserLib, bookrecno);
                } else {
                    // "-2" is returned to the caller when the title is already a core title, and
                    // setSerCore is not called.
                    retString = "-2";
                }
                xmlUtils.showXMLPage(res, "<ALLDAT>" + retString + "</ALLDAT>");
                return;
            }

            if (cmdACT.equals("delSerCore")) {
                String bookrecno = req.getParameter("bookrecno");
                retString = SerOrderUtil.delSerCore(con, UserLib, bookrecno);
                xmlUtils.showXMLPage(res, "<ALLDAT>" + retString + "</ALLDAT>");
                return;
            }

            if (cmdACT.equals("setSerSave")) {
                String bookrecno = req.getParameter("bookrecno");
                retString = SerOrderUtil.setSerSave(con, UserLib, bookrecno);
                xmlUtils.showXMLPage(res, "<ALLDAT>" + retString + "</ALLDAT>");
                return;
            }

            if (cmdACT.equals("delSerSave")) {
                String bookrecno = req.getParameter("bookrecno");
                retString = SerOrderUtil.delSerSave(con, UserLib, bookrecno);
                xmlUtils.showXMLPage(res, "<ALLDAT>" + retString + "</ALLDAT>");
                return;
            }
            //期刊交送开始

            if (cmdACT.equals("sendBind_src")) {
                if (!us.hasPriv("seriesCheck_sendBind")) {
                    xmlUtils.errorHTML(res, "您没有期刊交送的权限！");
                    con.close();
                    return;
                }
                // Three lists for the send form: batch numbers from ser_bind with bindstat=1,
                // operators and libraries. A non-central library gets only its own batches and
                // operators.
                String sql1 = "select distinct batchno from ser_bind where bindstat=1 and batchno is not null";
                String sql2 = "select loginid,name from p_operator";
                if (!UserLib.equals("999")) {
                    sql1 += " and  libcode='" + UserLib + "'";
                    sql2 += " where libcode='" + UserLib + "'";
                }
                sql = sql1 + "]]" + sql2 + "]]select libcode,simplename from p_libcode";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
                return;
            }

            if (cmdACT.equals("SendBind")) {
                if (!us.hasPriv("seriesCheck_sendBind")) {
                    xmlUtils.errorHTML(res, "您没有期刊交送的权限！");
                    con.close();
                    return;
                }
                String batchno = req.getParameter("BATCHNO");
                // Runs the request's sql, which must return the bindrecno, barcode, local, cirtype
                // and volinfo columns.
                BulkTable bt_tmp = DbUtil.btQuery(con, 0, 0, sql);
                String message = "";
                String bindrecno = "";
                String barcode = "";
                String local = "";
                String cirtype = "";
                String volinfo = "";
                int TOTAL = 0;
                int RIGHT = 0;
                int ERROR = 0;
                int NOBARCODE = 0;
                int EXIST = 0;
                int reStr = 0;
                for (int i = 0; i < bt_tmp.getRowCounts(); i++) {
                    // Each bound volume uses a fresh pooled connection.
                    con.close();
                    con = cp.getConnection();
                    TOTAL++;
                    bindrecno = "" + bt_tmp.getValue(i, "bindrecno");
                    // A missing barcode counts in NOBARCODE and the volume is not sent.
                    barcode = bt_tmp.getValue(i, "barcode") == null ? "" : "" + bt_tmp.getValue(i, "barcode");
                    local = "" + bt_tmp.getValue(i, "local");
                    cirtype = "" + bt_tmp.getValue(i, "cirtype");
                    volinfo = "" + bt_tmp.getValue(i, "volinfo");
                    if (barcode == null || barcode.trim().equals("")) {
                        NOBARCODE++;
                    } else {
                        try {
                            reStr = bindUtil.send(con, bindrecno, barcode, local, cirtype, volinfo, "true");
                        } catch (Exception e) {
                            ERROR++;
                            System.out.println(e.toString());
                            message = "交送过程中出现错误,操作中断,请查看原装订数据是否正确!";
                            break;
                        }
                        // bindUtil.send returning 0 counts as RIGHT, 2 as EXIST and any other
                        // value as ERROR. An exception stops the loop with a message.
                        if (reStr == 0) {
                            RIGHT++;
                        } else if (reStr == 2) {
                            EXIST++;
                        } else {
                            ERROR++;
                        }
                    }
                }
                // The log records the successful count, the batch, the total and the error count
                // on the last connection.
                us.log(con, "40905", RIGHT, batchno, "" + TOTAL, "" + ERROR);
                xmlString = "<FINISH><TOTAL>" + TOTAL + "</TOTAL><RIGHT>" + RIGHT + "</RIGHT><ERROR>" + ERROR + "</ERROR><NOBARCODE>" + NOBARCODE + "</NOBARCODE><EXIST>" + EXIST + "</EXIST>"
                        + "<BATCHNO>" + batchno + "</BATCHNO>" + sessionXML + "<MESSAGE>" + message + "</MESSAGE></FINISH>";
                xmlUtils.showXSLPage(res, xmlString, xsl);
                return;
            }
            //期刊交送结束

            //保存馆藏地
            if (cmdACT.equals("saveOrderDistHold")) {
                String config = req.getParameter("config");
                // The result text of saveOrderDistHold is sent in a small XML reply.
                xmlString = "<return><PREDISTHOLD>" + saveOrderDistHold(con, config, us.getLoginID()) + "</PREDISTHOLD></return>";
                xmlUtils.showXMLPage(res, xmlString);
                con.close();
                return;
            }

            //删除默认设置馆藏地
            if (cmdACT.equals("QuitOrderDistHold")) {
                try {
                    String preHold = DbUtil.sqlSELECT(con, "select DEFAULT_SER_DISTHOLD from p_operator where loginid='" + us.getLoginID() + "'");
                    preHold = preHold.trim();
                    // An empty stored value, or the text "null", means there is nothing to clear.
                    if (preHold.equals("") || preHold.equals("null")) {                    //查询用户默认设置为空
                        xmlString = "<return><PREDISTHOLD>没有默认设置</PREDISTHOLD></return>";
                    } else {                                                                 //不为空，则删除之
                        String reqs = DbUtil.sqlDML(con, "update p_operator set DEFAULT_SER_DISTHOLD='' where loginid='" + us.getLoginID() + "'");
                        // When the update returns "-1", xmlString stays empty and an empty page is
                        // returned.
                        if (!(reqs.equals("-1"))) {
                            xmlString = "<return><PREDISTHOLD>成功清除默认设置</PREDISTHOLD></return>";
                        }
                    }
                } catch (SQLException sqle) {
                    System.out.println("The method QuitOrderDistHold for class BatchOrder throws SQLException:" + sqle);
                }
                xmlUtils.showXMLPage(res, xmlString);
                con.close();
                return;
            }

            // listShelfno is the last action handled; any other cmdACT returns here without
            // writing a response.
            if (!cmdACT.equals("listShelfno")) {
                return;
            }

            String classno = req.getParameter("shelfno");
            String flag = req.getParameter("flag");
            if (classno == null) {
                classno = "";
            }
            // The searched shelf prefix is added to sessionXML so the page can show it again.
            sessionXML += "<SHELFNO>" + classno + "</SHELFNO>";

            // flag is required. "0" returns only the session data (an empty search form), and "1"
            // runs the search.
            if (flag.equals("0")) {
                xmlString = "<ROWSET>" + sessionXML + "</ROWSET>";
            } else if (flag.equals("1")) {
                // Finds this library's orders whose upper-cased shelf number starts with the given
                // prefix, joined with biblios and sorted by shelf number.
                sql = "select distinct s.bookrecno,s.shelfno,s.ordyear,b.isbn,b.issn,b.title,b.author,b.UNIONNO,b.FREQUENCY,b.price from ser_order s,biblios b where upper(s.shelfno)" +
                        " like '" + StringUtil.changeForSafeSql(classno) + "%' and s.libcode='" + us.getLibcode() + "' and s.bookrecno = b.bookrecno order by s.shelfno asc";
                xmlString = DbUtil.xmlQuery(con, sql);
                // Apostrophes in the result are turned into spaces before the XML is merged and
                // sent.
                xmlString = xmlString.replace('\'', ' ');
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // The XML declaration is stripped after the merge with sessionXML.
                if (xmlString.length() > 23) {
                    xmlString = xmlString.substring(23);
                }
            }
            xmlUtils.showXSLPage(res, xmlString, xsl);
            con.close();
        } catch (Exception e) {
            // Any exception from a branch, including a missing numeric parameter, reaches the
            // container as a ServletException.
            throw new ServletException(e.toString());
        } finally {
            try {
                // Closes the connection for the branches that returned without closing it.
                // isClosed keeps already closed connections from being closed twice.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                con = null;
            }
        }
    }


    /**
     * Merges new per-library holding defaults into the value stored on the operator row. Entries
     * have the form code]config and are joined by "]]". A later entry for a code replaces the
     * earlier one and keeps its place: stored "A]x]]B]y]]" plus config "A]z]]" gives "A]z]]B]y]]".
     * Returns a message to show, not a status code.
     */
    private String saveOrderDistHold(Connection con, String config, String loginid) {
        Vector v1 = new Vector(); //存放用户的默认分配馆藏情况的分馆代码
        Vector v2 = new Vector(); //存放用户的默认分配馆藏情况的分馆配置
        String preHold = ""; //用户的默认分配馆藏设置
        try {
            preHold = DbUtil.sqlSELECT(con, "select DEFAULT_SER_DISTHOLD from p_operator where loginid='" + loginid + "'");
            // An empty stored value or the text "null" starts the merge from nothing.
            if (preHold.equals("") || preHold.equals("null")) {
                preHold = "";
            }
            // The new config is appended after the stored one, so when the same code appears twice
            // its new value is the one kept.
            preHold += config;
            String[] confitArr = preHold.split("]]"); //获得用户默认设置记录
            String tmpStr = "";
            String tmpCount = "";
            String tmpConfig = "";
            boolean isIn = false;
            for (int i = 0; i < confitArr.length; i++) {
                tmpStr = confitArr[i];
                // Splitting on "]]" can leave empty pieces, and these are skipped.
                if (tmpStr == null || tmpStr.equals("")) {
                    continue;
                }
                // Each entry must contain "]". Without it, reading tmp_Arr[1] throws
                // ArrayIndexOutOfBoundsException, which this method does not catch.
                String[] tmp_Arr = tmpStr.split("]"); //拆分用户设置，分离馆代码与分馆设置
                tmpCount = tmp_Arr[0];
                tmpConfig = tmp_Arr[1];
                isIn = false;
                // v1 and v2 are kept index-aligned: position k holds a library code in v1 and its
                // config in v2.
                for (int k = 0; k < v1.size(); k++) {
                    if (v1.get(k).equals(tmpCount)) { //当vector1中以该馆的代码存在，则改变vector2对应位置的值
                        v2.set(k, tmpConfig);
                        isIn = true;
                    }
                }
                if (!isIn) { //否则在两个vector中增值
                    v1.add(tmpCount);
                    v2.add(tmpConfig);
                }
            }
            String configStr = "";
            // Rebuilds the stored string in first-seen order, ending each entry with "]]".
            for (int j = 0; j < v1.size(); j++) {
                configStr += v1.get(j) + "]" + v2.get(j) + "]]";
            }
            // The whole merged string replaces the stored value. sqlDML returning "-1" means the
            // save failed.
            String res = DbUtil.sqlDML(con, "update p_operator set DEFAULT_SER_DISTHOLD='" + configStr + "' where loginid='" + loginid + "'");
            if (res.equals("-1")) {
                return "保存参数失败!";
            } else {
                return "保存参数成功!";
            }
        } catch (SQLException sqle) {
            System.out.println("The method saveOrderDistHold for class SerOrder throws SQLException:" + sqle);
            return "保存参数失败!";
        }
    }


    /*Handles the HTTP Get method*/
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST both go through processRequest, so every cmdACT works with either method.
        processRequest(request, response);
    }

    /*Handles the HTTP Post method*/
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /*Returns a short description of the servlet*/
    public String getServletInfo() {
        return "Short description";
    }
    
    
}
