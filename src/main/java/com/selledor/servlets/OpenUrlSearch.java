/*
 * Serves book searches in two modes chosen by the cmdACT parameter. With cmdACT=list it runs a
 * paged query against the biblios table and renders the rows as XML together with a small SESSION
 * element. Paging relies on the statement built by a linkSearch request being kept in the HTTP
 * session under openUrlSqlSel. Any other request is read as OpenURL-style parameters and
 * redirected to DistributedSearch with a prefix-match filter. Both GET and POST go through
 * processRequest, using the shared connection cache set up in init.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  图书查询
 *
 */

public class OpenUrlSearch extends HttpServlet {
    /**
     * Shared cache set once in init; each list request borrows a connection from it and closes it
     * afterwards.
     */
    DbConnectionCache cp;
    //初始化全局变量
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		try{
                    // Any failure is rethrown as ServletException, so the container does not put
                    // the servlet into service.
                    cp = DbConnectionCache.getInstance();
		}catch(Exception e){
                    throw new ServletException(e.toString());
		}
	}

	//清理资源
	public void destroy() {
	}
    
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
            // Must run before the first getParameter call, or the GBK decoding of parameters would
            // not apply.
            req.setCharacterEncoding("GBK");
            res.setHeader("Cache-Control","no-cache");
            res.setHeader("Pragma","no-cache");
            // An Expires value of 0 is the epoch, so the response counts as already expired.
            res.setDateHeader ("Expires", 0);

            try {
                String cmdACT = req.getParameter("cmdACT");
                if((cmdACT!=null)&&(cmdACT.equals("list"))){
                    Connection con=null;

                    String xsl=req.getParameter("xsl");
                    String pageNo=req.getParameter("pageNo");
                    String searchHold=req.getParameter("searchSign");
                    String filter="";
                    String raws="10";
                    if(searchHold==null)
                        searchHold = "NO";
                    String sql="";
                    String sessionXML="";
                    String xmlString="";
                    if(req.getParameter("raws")!=null)
                        raws = req.getParameter("raws");
                    String linkLable = req.getParameter("linkLable");  //快捷检索的入口标识
                    if(linkLable==null){
                        linkLable = "";
                    }
                    // The page number becomes zero-based, e.g. pageNo=3 gives page 2. A missing or
                    // non-numeric pageNo throws NumberFormatException, which the generic handler
                    // turns into a ServletException.
                    int page = Integer.parseInt(pageNo) - 1;
                    int pagerows=Integer.parseInt(raws);
                    // In the linkSearch branch a null filter makes the first indexOf throw
                    // NullPointerException, which leads to the error page near the end.
                    filter=req.getParameter("filter");    

                    if(linkLable.equals("linkSearch")){
                        sql= "select BOOKRECNO,AUTHOR,CLASSNO,BOOKTYPE,ISBN,PAGE,PRICE,PUBLISHER,PUBDATE,TITLE,SUBJECT from biblios ";
                        String where = "";
                        // The checks run in order and a later match overwrites an earlier one, so
                        // a filter containing both "title" and "subject" uses bib_subidx. If
                        // nothing matches, where stays empty and every biblios row is selected.
                        if(filter.indexOf("title")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_titidx where "+filter+")";
                        }
                        if(filter.indexOf("isbn")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_isbnidx where "+filter+")";
                        }
                        if(filter.indexOf("author")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_autidx where "+filter+")";
                        }
                        if(filter.indexOf("classno")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_claidx where "+filter+")";
                        }
                        if(filter.indexOf("controlno")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_ctrlidx where "+filter+")";
                        }
                        if(filter.indexOf("orderno")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_ordidx where "+filter+")";
                        }
                        if(filter.indexOf("publisher")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_pubidx where "+filter+")";
                        }
                        if(filter.indexOf("unino")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_uniidx where "+filter+")";
                        }
                        if(filter.indexOf("subject")!=-1){
                            where = "where bookrecno in (select bookrecno from bib_subidx where "+filter+")";
                        }
                        sql=sql+where;
                        // The filter now holds the full statement, so the FILTER element echoes
                        // the SQL that ran.
                        filter = sql;
                        // Kept so that later page requests reuse this statement.
                        req.getSession().setAttribute("openUrlSqlSel", sql);
                    }else{
                        //翻页：执行快捷检索时生成并存于会话的语句，不执行页面回传的文本
                        sql=(String)req.getSession().getAttribute("openUrlSqlSel");
                        filter=sql;
                    }
                    // CURPAGE puts back the one-based number the client sent; both text values are
                    // XML-escaped.
                    sessionXML = "<SESSION><SEARCH>"+xmlUtils.escapeText(searchHold)+"</SEARCH>"+"<FILTER>"+xmlUtils.escapeText(filter)+"</FILTER><CURPAGE>"+(page+1)+"</CURPAGE></SESSION>";
                    try{
                        con=cp.getConnection();
                        // The helper gets the page size and the zero-based page; the string "-1"
                        // or "0" means no records.
                        xmlString=DbUtil.xmlAdmin(con,sql,xsl,pagerows,page);
                    }catch(SQLException sqle){
                        // The exception is only printed, so xmlString stays empty and the
                        // no-record check below does not match it.
                        System.out.println("The bookSearch throws SQLException :"+sqle);
                    }finally{
                        try{if (con != null && !con.isClosed()) con.close();} catch (SQLException e) {}
                    }

                    // No matching records shows a message page styled with systemMSG.xsl instead
                    // of the result list.
                    if (xmlString.equals("-1") || (xmlString.equals("0"))) {
                        xmlUtils.errorHTML(res,"查找不到记录，请重新定制查询条件!","systemMSG.xsl");
                        con.close(); 
                        return ;
                    }
                    // The SESSION element is merged into the result XML before it is rendered.
                    xmlString =xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXMLPage(res,xmlString);
                    return;
                }
                // OpenURL mode: genre must be present, or an error page is returned.
                String genre = req.getParameter("genre");
                if (genre == null) {
                    xmlUtils.errorHTML(res,"请输入请求媒体类型.(Please input the genre.)");
                    return ;
                }
                if(genre.equals(""))
                    xmlUtils.errorHTML(res,"genre=book");
                String title = req.getParameter("title");
                String author = req.getParameter("aufirst");
                // The publisher value is taken from the "issue" parameter and the subject from
                // "part".
                String publisher = req.getParameter("issue");
                String subject = req.getParameter("part");
                // Only the first non-empty value among title, author, publisher and subject is
                // used. The value goes through changeForSafeSql, then URLEncoder. For title "java"
                // the filter decodes to upper(title) like 'java%', because %20 is a space and %25
                // a percent sign.
                if(title!=null&&(!title.equals(""))){
                    res.sendRedirect("DistributedSearch?cmdACT=localSearch&xsl=BOOK_list.xsl&raws=10&pageNo=1&filter=upper(title)%20like%20'"+URLEncoder.encode(StringUtil.changeForSafeSql(title))+"%25'");
                }else if(author!=null&&(!author.equals(""))){
                    res.sendRedirect("DistributedSearch?cmdACT=localSearch&xsl=BOOK_list.xsl&raws=10&pageNo=1&filter=upper(author)%20like%20'"+URLEncoder.encode(StringUtil.changeForSafeSql(author))+"%25'");
                }else if(publisher!=null&&(!publisher.equals(""))){
                    res.sendRedirect("DistributedSearch?cmdACT=localSearch&xsl=BOOK_list.xsl&raws=10&pageNo=1&filter=upper(publisher)%20like%20'"+URLEncoder.encode(StringUtil.changeForSafeSql(publisher))+"%25'");
                }else if(subject!=null&&(!subject.equals(""))){
                    res.sendRedirect("DistributedSearch?cmdACT=localSearch&xsl=BOOK_list.xsl&raws=10&pageNo=1&filter=upper(subject)%20like%20'"+URLEncoder.encode(StringUtil.changeForSafeSql(subject))+"%25'");
                }else{
                    // No usable search value was supplied, so only a message page is sent.
                    xmlUtils.errorHTML(res,"no result");
                }
                String aulast = req.getParameter("aulast");
                String issn = req.getParameter("issue");
                String isbn = req.getParameter("isbn");
                issn = req.getParameter("issn");
                String coden = req.getParameter("coden");

            }catch(NullPointerException y) {
                // Null values reaching string calls end up here and show a message page with the
                // exception text appended.
                xmlUtils.errorHTML(res,"为安全期间此网页不可显示！！！"+y.getMessage());
            }catch(Exception e) {
                // Any other failure, including NumberFormatException from parsing, is passed to
                // the container as a ServletException.
                throw new ServletException(e.toString());
            }
	}

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP
     * <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST share one handler, so parameters work the same in the query string or the
        // form body.
        processRequest(request, response);
    } 

    /** 
     * Handles the HTTP
     * <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
