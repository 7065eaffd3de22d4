/*
 * Writes MARC template and script JavaScript files into the web application's /order/javascript/
 * directory for a logged-in operator. processRequest disables caching and requires an operator
 * UserSession before it acts on cmdACT. On saveMARCTEMP it passes the acquisition and cataloguing
 * templates to Common.saveMARCTEMP. On saveMARCSCRIPT it passes a MARC record number and a
 * database connection to Common.saveMARCSCRIPT. Both branches first require the name joined from
 * marcname and booktype to be a bare file name, then report the outcome on an HTML message page.
 */
package com.selledor.servlets;

import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *
 * 生成MARC模版文件与脚本文件
 * @param cmdACT 动作参数
 */
public class Misc extends HttpServlet {

    /**
     * Set in init and closed in destroy; each request takes its connection from this cache.
     */
    DbConnectionCache cp;

    // Initialize global variables
    @Override
    public void init(ServletConfig config) throws ServletException {//初始化
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /** 
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
        try {
            // Runs when the container removes the servlet; a failure to close is only printed to
            // standard output.
            cp.close();

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * 模板文件名只能是目录下的单个文件名,不能包含路径分隔符
     */
    private static boolean isPlainFileName(String name) {
        // Rejects forward and back slashes, the platform separator and NUL, so the joined name
        // cannot point into another directory, e.g. "book"+"A" passes while "../x"+"A" fails.
        return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(java.io.File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param req servlet request
     * @param res servlet response
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        req.setCharacterEncoding("UTF-8");//设置页面编码为UTF-8
        res.setHeader("Cache-Control", "no-cache");// 设置不cache page,

        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        String xmlString = "";
        String retString = "";

        String sessionXML = "<SESSION><RECNO>1</RECNO><LIBCODE>999</LIBCODE><LOGINID>admin</LOGINID></SESSION>";
        String cmdACT = req.getParameter("cmdACT");
        String httpXML = "";
        //--------------访问控制------------
        HttpSession session = req.getSession(true);
        UserSession us = (UserSession) session.getAttribute("op");
        // Requests without an operator session under "op" are redirected before a connection is
        // taken.
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        //--------------访问控制------------
        Connection con = null;
        try {
            con = cp.getConnection();
            // Any cmdACT other than the two handled here takes a connection and ends without
            // writing a response body.
            if (cmdACT.equals("saveMARCTEMP")) {
                String marcname = req.getParameter("marcname");//模板名字
                String booktype = req.getParameter("booktype");//模板文件后辍
                String aqutemp = req.getParameter("aqutemp");//采访模板
                String caltemp = req.getParameter("caltemp");//编目模板
                // With && the name check runs first, so a rejected name never reaches Common and
                // the failure page is shown. For example, marcname book and booktype A give bookA,
                // reported as bookATEMP.js.
                if (isPlainFileName(marcname + booktype) && Common.saveMARCTEMP(req.getRealPath("/order/javascript/"), marcname + booktype, aqutemp, caltemp)) {
                    xmlUtils.errorHTML(res, "模版文件已经成功生成！！\n文件名为：" + marcname + booktype + "TEMP.js");

                } else {
                    xmlUtils.errorHTML(res, "模版文件生成失败！！");
                }
            } else if (cmdACT.equals("saveMARCSCRIPT")) {//生成脚本模版
                String marcname = req.getParameter("marcname");//模板名字
                String booktype = req.getParameter("booktype");//模板文件后辍
                String marcrecno = req.getParameter("marcrecno");//MARC记录号
                // Only this branch hands the connection on, together with marcrecno.
                if (isPlainFileName(marcname + booktype) && Common.saveMARCSCRIPT(con, req.getRealPath("/order/javascript/"), marcname + booktype, marcrecno)) {
                    xmlUtils.errorHTML(res, "ＳＣＲＩＰＴ文件已经成功生成！！\n文件名为：" + marcname + booktype + "SCRIPT.js");

                } else {
                    xmlUtils.errorHTML(res, "SCRIPT文件生成失败！！");
                }
            }
        } catch (Exception e) {
            throw new ServletException(e.toString());
        } finally {
            try {
                if (con != null && !con.isClosed()) {//确实保证connection关闭;
                    con.close();
                }
            } catch (SQLException e) {
                con = null;
                // Unlike the close handling in processRequest of the other servlets, a failed
                // close here is rethrown as ServletException.
                throw new ServletException(e.toString());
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
