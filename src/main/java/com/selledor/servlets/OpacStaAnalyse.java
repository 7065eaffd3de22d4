/*
 * Serves three statistics views over visit and search records, chosen by the cmdACT parameter: a
 * paged list of visit details, per-page visit statistics, and hot-search statistics with optional
 * deletion of one search key. Every request first needs a UserSession stored under the session
 * attribute "op" and the privilege OpacStaAnalyse_listVisitDetail; only then is a pooled
 * connection taken. Each branch reads dates and one extra filter, falls back to the last 30 days
 * when all of them are blank, builds an SQL WHERE fragment as text, passes it to the StaAnalyse
 * DAO, stores the results as request attributes and forwards to a JSP. The connection is closed
 * before forwarding, and the finally block closes it only if it is still open.
 */
package com.selledor.servlets;

import com.selledor.utils.DAOFactory;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.ParamUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.WebHandler;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *    WEB 统计查询分析
 *
 */

public class OpacStaAnalyse extends HttpServlet {
    /**
     * Connection cache shared by all requests; it is set once in init, so processRequest depends
     * on init having run.
     */
    DbConnectionCache cp;
    //初始化全局变量
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try{
            cp = DbConnectionCache.getInstance();
        }catch(Exception e){
            // Failing to get the cache stops the servlet from starting; only the exception text is
            // kept.
            throw new ServletException(e.toString());
        }
    }

    //清理资源
    public void destroy() {
        super.destroy();
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Must run before any parameter is read so that dates and search keys decode as UTF-8.
        request.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control","no-cache");
        response.setHeader("Pragma","no-cache");
        response.setDateHeader ("Expires", 0);
    
        HttpSession session = request.getSession(true);
        UserSession us =(UserSession)session.getAttribute("op");
        // Without a login the user is redirected, and the return keeps the rest of the method from
        // running.
        if(us == null){
            response.sendRedirect("noLogin.html");
            return;
        }

        // A cmd value that matches none of the three branches writes nothing; the connection
        // opened below is then closed only by the finally block.
        String cmd = ParamUtil.getParameter(request, "cmdACT");
        Connection con = null;
        try {
            // This one privilege gates all three commands, including the delete in hotSearchSta.
            if(!(us.hasPriv("OpacStaAnalyse_listVisitDetail"))){
                xmlUtils.errorHTML(response,"您没有OPAC统计的权限！");
                return;
            }

            // The connection is taken after the privilege check, so denied requests never use one.
            con = cp.getConnection();

            if(cmd.equals("listVisitDetail")){    //访问详情列表
                int rowsPerPage = ParamUtil.getParameterInt(request, "rowsPerPage", 15); 
                int visitPageType = ParamUtil.getParameterInt(request, "visitPageType", 0);
                String startDate = ParamUtil.getParameter(request, "startDate");
                String endDate = ParamUtil.getParameter(request, "endDate");
                // The defaults apply only when both dates and the page type are blank; with
                // visitPageType 3 and no dates, no date clause is built and the query covers every
                // date.
                if((startDate.equals(""))&&(endDate.equals(""))&&(visitPageType==0)) {   //如果全部查询条件都为空，则默认搜索start到end30天的来访详情
                    //获取当前系统时间
                    Calendar c=Calendar.getInstance();
                    DateFormat format=new SimpleDateFormat("yyyy-MM-dd");

                    endDate = (format.format(c.getTime())).toString();  //以当前系统日期为结束日期

                    // Calendar moves back 30 days across month and year boundaries; together with
                    // the " + 1" on the end bound, the range runs through the whole of today.
                    c.add(Calendar.DATE, -30);  //在当前系统日期的基础上，往前或往后加天数
                    startDate = (format.format(c.getTime())).toString();
                }
                
                int offset = 0;
                try {
                    // If this call throws, offset stays 0.
                    offset = ParamUtil.getParameterInt(request, "offset"); 
                } catch (Exception ee) {}
                // Records whether a date clause was written, so the page-type clause knows whether
                // it needs an AND joiner.
                boolean isHave = false;

                // 拼入SQL前转义单引号
                String startSql = startDate.replace("'", "''");
                // The quoted copies go into SQL; the raw startDate and endDate are still what the
                // JSP gets back.
                String endSql = endDate.replace("'", "''");

                String condition = "";
                StringBuffer conditionBuff = new StringBuffer(); 

                if (startDate.length() > 0) {
                    if (endDate.length() > 0) {
                        // Both bounds are strict comparisons; the end bound is adjusted below.
                        conditionBuff.append("visitTime > TO_DATE('"+startSql+"','YYYY-MM-DD HH24:MI:SS') AND visitTime < TO_DATE('"+endSql+"','YYYY-MM-DD HH24:MI:SS')");
                        // A date-only value in yyyy-MM-dd form has 10 characters, so " + 1" adds
                        // one day to the TO_DATE result and the end bound becomes midnight after
                        // that date, which includes the whole end day; a value with a time part
                        // (19 characters) is used as given.
                        if (endDate.length() < 12) {
                            conditionBuff.append(" + 1");
                        }
                    } else {
                        conditionBuff.append("visitTime > TO_DATE('"+startSql+"','YYYY-MM-DD HH24:MI:SS')");
                    }
                    isHave = true;
                } else if (endDate.length() > 0) {
                    // Only an end bound, with the same one-day extension for date-only values.
                    conditionBuff.append("visitTime < TO_DATE('"+endSql+"','YYYY-MM-DD HH24:MI:SS')");
                    if (endDate.length() < 12) {
                        conditionBuff.append(" + 1");
                    }
                    isHave = true;
                }
                if(visitPageType != 0){
                    if (isHave) {
                        conditionBuff.append(" AND ");
                    }
                    // visitPageType is an int, so it is appended without quoting.
                    conditionBuff.append(" visitPageType = "+visitPageType);
                }
                // The defaults above mean this is never empty: at least a date range or a
                // page-type clause is present.
                condition = conditionBuff.toString();                
                
                // The total is counted before the page is fetched so that offset can be checked
                // against it.
                int totalBeans = DAOFactory.getStaAnalyseDAO().getNumberOfVisitDetailBeans(con,condition);
                
                // An offset equal to the total passes and gives an empty page; for a total of 30,
                // offset 30 is allowed and 31 fails as a ServletException.
                if(offset > totalBeans)
                    throw new Exception("The offset 参数不允许大于记录总数.");
                
                Collection visitDetailBeans = DAOFactory.getStaAnalyseDAO().getVisitDetailBeans(con, offset, rowsPerPage, condition);
                request.setAttribute("VisitDetailBeans", visitDetailBeans);
                // The JSP gets the total and offset for paging, and the dates actually used,
                // including defaults, to fill the form again.
                request.setAttribute("TotalBeans", new Integer(totalBeans));
                request.setAttribute("offset", new Integer(offset));
                request.setAttribute("VisitPageType", new Integer(visitPageType));
                request.setAttribute("StartDate", startDate);
                request.setAttribute("EndDate", endDate);
                // Closed before the forward; the finally block then sees it closed and skips it.
                con.close();
                WebHandler.findForward(request,response, "listvisitdetail.jsp");
            }else if(cmd.equals("visitPageSta")){   //页面访问统计
                int visitPageType = ParamUtil.getParameterInt(request, "visitPageType", 0); 
                // staType defaults to 1 and is passed to the DAO unchanged.
                int staType = ParamUtil.getParameterInt(request, "staType", 1);
                String startDate = ParamUtil.getParameter(request, "startDate");
                String endDate = ParamUtil.getParameter(request, "endDate");
                if((startDate.equals(""))&&(endDate.equals(""))&&(visitPageType==0)) {   //如果全部查询条件都为空，则默认统计最近30天
                    //获取当前系统时间
                    Calendar c=Calendar.getInstance();
                    DateFormat format=new SimpleDateFormat("yyyy-MM-dd");

                    endDate = (format.format(c.getTime())).toString();  //以当前系统日期为结束日期

                    c.add(Calendar.DATE, -30);  //在当前系统日期的基础上，往前或往后加天数
                    startDate = (format.format(c.getTime())).toString();
                }

                boolean isHave = false;

                // 拼入SQL前转义单引号
                String startSql = startDate.replace("'", "''");
                String endSql = endDate.replace("'", "''");

                String condition = "";
                StringBuffer conditionBuff = new StringBuffer(); 

                // Same clause building as the visit-detail branch; a change in one should be made
                // in the other.
                if (startDate.length() > 0) {
                    if (endDate.length() > 0) {
                        conditionBuff.append("visitTime > TO_DATE('"+startSql+"','YYYY-MM-DD HH24:MI:SS') AND visitTime < TO_DATE('"+endSql+"','YYYY-MM-DD HH24:MI:SS')");
                        if (endDate.length() < 12) {
                            conditionBuff.append(" + 1");
                        }
                    } else {
                        conditionBuff.append("visitTime > TO_DATE('"+startSql+"','YYYY-MM-DD HH24:MI:SS')");
                    }
                    isHave = true;
                } else if (endDate.length() > 0) {
                    conditionBuff.append("visitTime < TO_DATE('"+endSql+"','YYYY-MM-DD HH24:MI:SS')");
                    if (endDate.length() < 12) {
                        conditionBuff.append(" + 1");
                    }
                    isHave = true;
                }
                if(visitPageType != 0){
                    if (isHave) {
                        conditionBuff.append(" AND ");
                    }
                    conditionBuff.append(" visitPageType = "+visitPageType);
                }
                condition = conditionBuff.toString();                
                
                // No paging here: every statistics row comes back in one collection.
                Collection visitPageStaBeans = DAOFactory.getStaAnalyseDAO().getVisitPageStaBeans(con,staType, condition);

                request.setAttribute("VisitPageStaBeans", visitPageStaBeans);
                request.setAttribute("VisitPageType", new Integer(visitPageType));
                request.setAttribute("StaType", new Integer(staType));
                request.setAttribute("StartDate", startDate);
                request.setAttribute("EndDate", endDate);
                con.close();
                WebHandler.findForward(request,response, "visitpagesta.jsp");
            }else if(cmd.equals("hotSearchSta")){
                // actionCmd chooses an optional deletion that runs before the listing.
                String actionCmd = ParamUtil.getParameter(request, "actionCmd"); //动作
                String startDate = ParamUtil.getParameter(request, "startDate");
                String endDate = ParamUtil.getParameter(request, "endDate");
                String searchKey = ParamUtil.getParameter(request, "searchKey");
                // Here the search key, not a page type, is part of the blank test that triggers
                // the 30-day default.
                if((startDate.equals(""))&&(endDate.equals(""))&&(searchKey.equals(""))) {   //如果全部查询条件都为空，则默认查询最近30天
                    //获取当前系统时间
                    Calendar c=Calendar.getInstance();
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                    endDate = (format.format(c.getTime())).toString();  //以当前系统日期为结束日期

                    c.add(Calendar.DATE, -30);  //在当前系统日期的基础上，往前或往后加天数
                    startDate = (format.format(c.getTime())).toString();
                }
                
                //删除
                if(actionCmd.equals("delete")){
                    // The deletion runs before the query, so the list shown already reflects it;
                    // the key is then cleared so that it no longer filters the list.
                    DAOFactory.getStaAnalyseDAO().deleteHotSearch(con,searchKey);
                    searchKey = "";  //删除完成之后，再跳到原页面时，查询条件为空串。
                }
                boolean isHave = false;

                // 拼入SQL前转义单引号
                String startSql = startDate.replace("'", "''");
                String endSql = endDate.replace("'", "''");
                // The key is wrapped in % on both sides below, so matching is by substring; % or _
                // typed by the user keep their LIKE meaning.
                String keySql = searchKey.replace("'", "''");

                String condition = "";
                StringBuffer conditionBuff = new StringBuffer(); 

                if (startDate.length() > 0) {
                    if (endDate.length() > 0) {
                        // Same date logic as the other branches, but on the search_time column.
                        conditionBuff.append("search_time > TO_DATE('"+startSql+"','YYYY-MM-DD HH24:MI:SS') AND search_time < TO_DATE('"+endSql+"','YYYY-MM-DD HH24:MI:SS')");
                        if (endDate.length() < 12) {
                            conditionBuff.append(" + 1");
                        }
                    } else {
                        conditionBuff.append("search_time > TO_DATE('"+startSql+"','YYYY-MM-DD HH24:MI:SS')");
                    }
                    isHave = true;
                } else if (endDate.length() > 0) {
                    conditionBuff.append("search_time < TO_DATE('"+endSql+"','YYYY-MM-DD HH24:MI:SS')");
                    if (endDate.length() < 12) {
                        conditionBuff.append(" + 1");
                    }
                    isHave = true;
                }
                if(searchKey.length() > 0){  
                    if (isHave) {
                        conditionBuff.append(" AND ");
                    }
                    conditionBuff.append("search_key like '%"+keySql+"%'");
                }
                condition = conditionBuff.toString();  
                
                Collection hotSearchStaBeans = DAOFactory.getStaAnalyseDAO().getHotSearchStaBeans(con, condition);

                request.setAttribute("StartDate", startDate);
                request.setAttribute("EndDate", endDate);
                request.setAttribute("HotSearchStaBeans", hotSearchStaBeans);
                con.close();
                WebHandler.findForward(request,response, "hotsearchsta.jsp");
            }
            
        } catch (Exception e) {
            // Every failure, including the offset check, becomes a ServletException that carries
            // only the text of the cause.
            throw new ServletException(e.toString());
        } finally{
            // Errors while closing are ignored so they cannot hide the exception from the try
            // block.
            try {if (con != null && !con.isClosed()) con.close();} catch (SQLException e) {}
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST share one handler.
        processRequest(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

}
