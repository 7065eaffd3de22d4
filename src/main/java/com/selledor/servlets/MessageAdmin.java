/*
 * Administers public forum messages for a logged-in operator. One request handler dispatches on
 * cmdACT to list, show, insert, update or delete rows of forum_message, building each SQL
 * statement as text. Before a request value is appended, it passes through sqlText, which doubles
 * quotes inside string literals, or sqlIds, which accepts only comma-separated numbers. List
 * results are paged through DbUtil.xmlAdmin. Each write reports success or failure on an HTML
 * message page, chosen from the string doDML returns.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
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
 * @param cmdACT 动作
 * @param id 信息编号
 * @param messageTopic 标题
 * @param messageBody 内容
 */
public class MessageAdmin extends HttpServlet {
    /**
     * Obtained once in init; every request takes a connection from it and closes that connection
     * before returning.
     */
    DbConnectionCache cp;

    /**
     * Initialize global variables
     * @param config
     * @throws javax.servlet.ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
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
    }

    /**
     * 转义SQL字符串常量中的单引号
     */
    private static String sqlText(String value) {
        // Doubling each quote keeps the value inside its SQL string literal, e.g. it's becomes
        // it''s; a null stays null and StringBuilder then appends the four letters null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 校验信息编号列表,只允许逗号分隔的数字;不合法时返回不匹配任何记录的null
     */
    private static String sqlIds(String ids) {
        // The regex must match the whole trimmed string: "3, 7" passes and is returned trimmed,
        // while an empty value, "3;7" or "7 or 1=1" fails. Failures return the literal null
        // because messageID=null and messageID in (null) match no row in SQL.
        if (ids == null || !ids.trim().matches("\\d+(\\s*,\\s*\\d+)*")) {
            return "null";
        }
        return ids.trim();
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param req servlet request
     * @param res servlet response
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        req.setCharacterEncoding("UTF-8");

        String xmlString = "";
        String retString = "";
        String cmdACT = req.getParameter("cmdACT");//动作
        String sql = "";//条件字串
        String mod = req.getParameter("mod");//模式
        String xsl = req.getParameter("xsl");//xsl样式文件

        // The defaults of 20 rows and page 0 stay when rows or pageNo is missing or not a number,
        // since parseInt throws and the exception is ignored.
        int pagerows = 20;
        int page = 0;
        try {
            pagerows = Integer.parseInt(req.getParameter("rows"));
        } catch (Exception e) {
        }
        try {
            page = Integer.parseInt(req.getParameter("pageNo"));
        } catch (Exception e) {
        }

        //--------------访问控制------------
        HttpSession session = req.getSession(true);
        // Only an operator UserSession stored under "op" may use this servlet; anyone else is
        // redirected before any database work.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        String rdID = us.getLoginID();
        String sessionXML = us.getSessionXML();
        //--------------访问控制------------

        Connection con = null;
        try {
            con = cp.getConnection();

            // An empty or missing cmdACT becomes a list rendered with listmailadmin.xsl. An
            // explicit list request keeps the mod and xsl sent by the caller.
            if (cmdACT == null || cmdACT.equals("")) {
                cmdACT = "list";
                mod = "oneXSL";
                xsl = "listmailadmin.xsl";
            }

            if (cmdACT.equals("list")) {//信息列表

                sql = "select publicMessage,messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE from forum_message where publicMessage=1 order by messageCreationDate DESC";
                // xmlAdmin pages the query with pagerows and page; when it returns "0", the same
                // query is rendered again unpaged with doSEL in oneXSL mode.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, pagerows, page);
                if (xmlString.equals("0")) {
                    xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);
                }
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);

            }  else if (cmdACT.equals("edit")) {//编辑信息
                String messageID = req.getParameter("id");//信息编号
                // The id goes through sqlIds, so a missing or non-numeric id yields messageID=null
                // and an empty result.
                sql = new StringBuilder("select publicMessage,messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE from forum_message where messageID=").append(sqlIds(messageID)).toString();
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("new")) {//插入新信息
                String messageTopic = req.getParameter("messageTopic");//标题
                String messageBody = req.getParameter("messageBody");//内容
                // Sender ID and sender name are both the operator's login ID, recipients are
                // allusers, folder 1, read status 0. publicMessage is 1, so the row appears in the
                // list query. messageID comes from forum_message_seq.
                sql = new StringBuilder("insert into forum_message(messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,publicMessage)values(forum_message_seq.nextval,1,'").append(sqlText(rdID)).append("','").append(sqlText(rdID)).append("','allusers','").append(sqlText(messageTopic)).append("',").append("0,'").append(sqlText(req.getRemoteAddr())).append("','").append(sqlText(messageBody)).append("',1)").toString();
                retString = DbUtil.doDML(con, sql, "oneDML");

                // matches requires the whole string to equal -1, so only a result of exactly -1 is
                // reported as failure; any other text counts as success.
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "发送公共信息失败");
                } else {
                    xmlUtils.errorHTML(res, "发送公共信息成功");

                }
            } else if (cmdACT.equals("update")) {//更新信息
                String messageID = req.getParameter("id");//信息编号
                String messageTopic = req.getParameter("messageTopic");//标题
                String messageBody = req.getParameter("messageBody");//内容
                // Only topic and body change; an invalid id turns the where clause into
                // messageID=null, which updates no row.
                sql = new StringBuilder("update forum_message set messageTopic='").append(sqlText(messageTopic)).append("',").append("messageBody='").append(sqlText(messageBody)).append("' where messageID=").append(sqlIds(messageID)).toString();
                retString = DbUtil.doDML(con, sql, mod);

                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "修改信息失败");
                } else {
                    xmlUtils.errorHTML(res, "修改信息成功");

                }
            } else if (cmdACT.equals("delete")) {//删除信息
                String messageID = req.getParameter("id");//信息编号
                // The in list lets one request delete several messages, e.g. id=4,9 gives in
                // (4,9).
                sql = new StringBuilder("delete from forum_message where messageID in (").append(sqlIds(messageID)).append(")").toString();
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res, "删除信息失败");
                } else {
                    xmlUtils.errorHTML(res, "删除信息成功");
                }
            }


            // The finally block closes the connection only when an exception skipped this line; a
            // SQLException from that close is swallowed.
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
