/*
 * Gives a logged-in reader access details for an external resource, as plain text that is either a
 * message key or the stored resource string. processRequest checks the session reader and the
 * action. It then checks that the resource is open and allowed for the reader's type, and consults
 * a per-session Hashtable. As a result, handleResource, which picks or binds a resource account
 * through ResHandler, runs at most once per resource per session. sendMessage writes the text and
 * closes the writer; the pooled connection is released in finally.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.ResHandler;
import com.selledor.utils.WebSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ResServlet extends HttpServlet {
    /**
     * Connection cache taken in init; each request borrows one connection and the finally block
     * returns it.
     */
    DbConnectionCache cp;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        HttpSession session = req.getSession(true);
        WebSession us = (WebSession) session.getAttribute("rd");
        System.out.println("AAAAAAAAAAAAAAAAAAA！");
        // Without a "rd" session attribute, the nologin key is sent before any connection is
        // taken.
        if (us == null) {
            System.out.println("你还没有登录，请先登录！");
            sendMessage(res, "message.login.nologin");
            return;
        }
        String action = req.getParameter("action");
        Connection con = null;
        System.out.println("BBBBBBBBBBBBBBBBBBB！");
        try {
            con = cp.getConnection();
            // The connection is already borrowed here; finally still closes it on this early
            // return.
            if (action == null || action.equals("")) {
                sendMessage(res, "message.resource.noParameter");
                return;
            }
            if (action.equals("getPage")) {
                // getPage forwards to login.jsp; an action other than getPage or getRes sends
                // nothing.
                req.getRequestDispatcher("login.jsp").forward(req, res);
            } else if (action.equals("getRes")) {
                String resId = req.getParameter("resId");
                if (resId == null || resId.equals("")) {
                    // A missing resId falls back to a fixed default id.
                    resId = "apabi";
                }
                ResHandler resHandler = new ResHandler();
                if (!resHandler.isOpened(con, resId)) {
                    sendMessage(res, "message.resource.noOpened");
                    return;
                }
                if (!resHandler.isAllowRdType(con, resId, us.getRdType())) {
                    sendMessage(res, "message.resource.noAllow");
                    return;
                }
                // Maps resId to resId + "]]" + retStr. The open and reader-type checks run on
                // every request, but a cached entry is sent again without looking up accounts.
                Hashtable resURL = (Hashtable) session.getAttribute("resURL");
                if (resURL == null) {
                    resURL = new Hashtable();
                }
                if (!resURL.containsKey(resId)) {
                    String retStr = handleResource(us, con, resHandler, resId, req, res);
                    // A null, empty or "-1" result sends noread and caches nothing, so the next
                    // request tries again.
                    if (retStr == null || retStr.equals("") || retStr.equals("-1")) {
                        sendMessage(res, "message.login.noread");
                        return;
                    } else {
                        resURL.put(resId, resId + "]]" + retStr);
                        session.setAttribute("resURL", resURL);
                    }
                }
                sendMessage(res, (String) resURL.get(resId));
                return;
            }
            System.out.println("CCCCCCCCCCCCCCCCCCCC！");
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(res, "message.login.exception");
            return;
        } finally {
            try {
                if (con != null && !con.isClosed())
                    con.close();
            } catch (SQLException e) {
                // A failed close just drops the reference.
                con = null;
            }
        }
    }

    public String handleResource(WebSession us, Connection con, ResHandler resHandler, String resId, HttpServletRequest req, HttpServletResponse res) throws SQLException, ServletException, IOException {
        // retStr is "]]"-separated: field 0 is passed to bindUser as the account and field 2 is
        // read as a time. Lookup order is the account already held by this reader, then SIGN_BIND,
        // then SIGN_TEMP; when none is found, noread is sent and null returned.
        String retStr = resHandler.getResUser(con, resId, us.getRdId());
        System.out.println("retStr=" + retStr);
        if (retStr == null) {
            retStr = resHandler.getResUser(con, resId, resHandler.SIGN_BIND);
            if (retStr == null) {
                retStr = resHandler.getResUser(con, resId, resHandler.SIGN_TEMP);
                if (retStr == null) {
                    sendMessage(res, "message.login.noread");
                    return null;
                } else {
                    //可用临时用户
                    String strTime = resHandler.bindUser(con, resId, 0, null, retStr.split("]]")[0]);
                    if (strTime != null) {
                        resHandler.log(con, "16003", us, resId, strTime);
                    }
                }

            } else {
                //可分配
                int hours = resHandler.getBindDays(con, resId, resHandler.VALIDDAYS_ADD_LOANDAYS);
                // A bindable account is bound to the reader's id for the hours from the
                // VALIDDAYS_ADD_LOANDAYS setting.
                String strTime = resHandler.bindUser(con, resId, hours, us.getRdId(), retStr.split("]]")[0]);
                if (strTime != null) {
                    resHandler.log(con, "16001", us, resId, strTime);
                }
            }
        } else {
            //已分配
            int hours = resHandler.getBindDays(con, resId, resHandler.LOANDAYS);
            String strTime = retStr.split("]]")[2];

            // Rebinds with no reader id only when hours is non-zero and isBeforeNowTime holds for
            // both hours*60 and hours*60+60; hours 2 checks 120 and 180. Either way the original
            // retStr is returned.
            if (hours != 0 && resHandler.isBeforeNowTime(strTime, hours * 60)
                    && resHandler.isBeforeNowTime(strTime, hours * 60 + 60)) {
                //已分配，但已超过 hours
                strTime = resHandler.bindUser(con, resId, hours, null, retStr.split("]]")[0]);
                if (strTime != null) {
                    resHandler.log(con, "16002", us, resId, strTime);
                }
            }
        }
        return retStr;
    }

    /**
     * Closes the writer after the single write, so the response ends with this text; an
     * IOException is only printed.
     */
    public void sendMessage(HttpServletResponse res, String message) {
        try {
            PrintWriter out = res.getWriter();
            out.write(message);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
}
