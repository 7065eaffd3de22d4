/*
 * Renders the online-user page for a logged-in reader. It checks the reader session, reads the
 * count from online_stat, and merges that XML with the details of every entry in the servlet
 * context's userlist map and with the reader's session XML. The result goes out as one page. The
 * connection cache is fetched once in init, and the context is kept for each request's lookups of
 * the sessionID and userlist attributes.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.WebSession;
import com.selledor.utils.WebUserInfo;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 显示在线用户列表
 */
public class DispUsers extends HttpServlet {

    /**
     * Taken from DbConnectionCache.getInstance() in init; each request borrows one connection from
     * it and closes it when done.
     */
    DbConnectionCache cp;
    /**
     * Kept from init so processRequest can read the sessionID and userlist context attributes.
     */
    ServletContext sc = null;

    // Initialize global variables
    @Override
    public void init(ServletConfig config) throws ServletException {

        super.init(config);
        try {
            // A failure here is rethrown as ServletException, so the container does not put the
            // servlet into service.
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }

        sc = getServletContext();
    }

    /** 
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
    }

    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param req servlet request
     * @param res servlet response
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // Must run before any getParameter call so parameter values are decoded as UTF-8.
        req.setCharacterEncoding("UTF-8");

        String xmlString = "";
        String retString = "";
        String cmdACT = req.getParameter("cmdACT");//动作
        String sql = "";//条件字串
        String mod = req.getParameter("mod");//模式
        String xsl = req.getParameter("xsl");//xsl样式文件

        //--------------访问控制------------
        HttpSession session = req.getSession(true);
        // Only a WebSession stored under "rd" counts as a reader login; without one the request
        // ends with an error page.
        WebSession us = (WebSession) session.getAttribute("rd");

        if (us == null) {
            xmlUtils.errorHTML(res, "您现是游客,不能查看该列表,请先登录!");
            return;
        }
        // The context map is keyed by session ID; a value of "guest" refuses the visitor even
        // though an rd attribute exists.
        HashMap map = (HashMap) sc.getAttribute("sessionID");
        if (map.get(session.getId()).equals("guest")) {
            xmlUtils.errorHTML(res, "您现是游客,不能查看该列表,请先登录!");
            return;
        }
        String rdID = us.getRdId();
        // A session with no reader ID is sent to the book category page instead.
        if (rdID == null) {
            res.sendRedirect("WebBookNew?cmdACT=bookCategory&columnID=2");
            return;
        }

        Connection con = null;
        try {
//--------------------------------------

            con = cp.getConnection();


            // A missing userlist becomes an empty map, so the page still shows the online count
            // but lists nobody.
            HashMap userlist = (HashMap) sc.getAttribute("userlist");


            if (userlist == null) {
                userlist = new HashMap();
            }

            WebUserInfo usinfo = (WebUserInfo) userlist.get(us.getRdId());
            if (usinfo == null) {
                usinfo = new WebUserInfo(us);
                usinfo.setOnline(true);
            }
//用户列表:在线用户统计数
            sql = "select statnum from online_stat";

            // Request values of mod and xsl are overwritten, so this page always renders in oneXSL
            // mode with listuser.xsl.
            mod = "oneXSL";
            xsl = "listuser.xsl";
            xmlString = DbUtil.doSEL(con, sql, mod, xsl);
            xmlString = xmlUtils.xmlMerg(xmlString, WebUserInfo.getAllInfoXML(userlist));//显示useringo中userlist所有人的信息
            xmlString = xmlUtils.xmlMerg(xmlString, us.getSessionXML(sc));
            xmlUtils.showXMLPage(res, xmlString);


            // Closed on the success path; the finally block closes it only if an exception skipped
            // this line, and swallows a failed close.
            con.close();

        } catch (Exception e) {
            throw new ServletException(e.toString());
        } finally {
            try {
                if (con != null && !con.isClosed()) {//确实保证connection关闭;
                    con.close();
                }
            } catch (SQLException e) {
                con = null;
            }
        }
    }

    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
