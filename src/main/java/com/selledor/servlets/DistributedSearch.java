/*
 * Servlet for a paged catalogue search that accepts only cmdACT=localSearch. It builds a biblios
 * select from the filter parameter and lets DbUtil.xmlAdmin run it for one page. It merges the
 * rows with a SESSION block holding the filter and current page before showing the result.
 * Connections come from the DbConnectionCache singleton fetched once in init and are closed after
 * each request. GET and POST are handled the same way.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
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
 *  本馆检索：OpenUrlSearch 的 OpenURL 请求转到这里(cmdACT=localSearch)，按 filter 分页查询书目
 */
public class DistributedSearch extends HttpServlet {
    DbConnectionCache cp;
    //初始化全局变量
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		try{
                    // A failure here becomes ServletException, so the servlet is never put into
                    // service without a connection cache.
                    cp = DbConnectionCache.getInstance();
		}catch(Exception e){
                    throw new ServletException(e.toString());
		}
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
            // Must come before the first getParameter, or parameters are decoded with the
            // container default rather than GBK.
            req.setCharacterEncoding("GBK");
            res.setHeader("Cache-Control","no-cache");
            res.setHeader("Pragma","no-cache");
            res.setDateHeader ("Expires", 0);

            String cmdACT = req.getParameter("cmdACT");
            if(!"localSearch".equals(cmdACT)){
                xmlUtils.errorHTML(res,"错误的cmdACT");
                return;
            }
            String xsl=req.getParameter("xsl");
            String filter=req.getParameter("filter");
            String raws="10";
            if(req.getParameter("raws")!=null)
                raws = req.getParameter("raws");
            // pageNo is 1-based in the request and 0-based for xmlAdmin: pageNo=3 gives page 2 and
            // CURPAGE 3. It has no default, so a missing or non-numeric value throws
            // NumberFormatException, while raws falls back to 10 rows per page.
            int page = Integer.parseInt(req.getParameter("pageNo")) - 1;
            int pagerows=Integer.parseInt(raws);
            // filter is placed after "where" as given and supplies the whole condition.
            String sql= "select BOOKRECNO,AUTHOR,CLASSNO,BOOKTYPE,ISBN,PAGE,PRICE,PUBLISHER,PUBDATE,TITLE,SUBJECT from biblios where "+filter;
            String sessionXML = "<SESSION><FILTER>"+xmlUtils.escapeText(filter)+"</FILTER><CURPAGE>"+(page+1)+"</CURPAGE></SESSION>";
            String xmlString="";
            Connection con=null;
            try{
                con=cp.getConnection();
                xmlString=DbUtil.xmlAdmin(con,sql,xsl,pagerows,page);
            }catch(SQLException sqle){
                // The exception is only printed; the connection is still closed in finally.
                System.out.println("The DistributedSearch throws SQLException :"+sqle);
            }finally{
                try{if (con != null && !con.isClosed()) con.close();} catch (SQLException e) {}
            }
            // Both "-1" and "0" from xmlAdmin are shown as the no-records page.
            if (xmlString.equals("-1") || xmlString.equals("0")) {
                xmlUtils.errorHTML(res,"查找不到记录，请重新定制查询条件!","systemMSG.xsl");
                return;
            }
            xmlString =xmlUtils.xmlMerg(xmlString, sessionXML);
            xmlUtils.showXMLPage(res,xmlString);
	}

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }
}
