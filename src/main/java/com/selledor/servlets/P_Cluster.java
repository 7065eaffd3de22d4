/*
 * Serves the library-cluster administration pages from one servlet. doGet and doPost both call
 * processRequest, which checks the session user, takes one connection from the DbConnectionCache
 * obtained in init, and dispatches on the cmdACT parameter. Most commands take one of two shapes:
 * list, input and edit commands build SELECT text, run it through DbUtil.doSEL, merge the session
 * XML and render the page; new, upd and del commands build DML text, run DbUtil.doDML, show a
 * success or failure message and write a log entry through the UserSession. Some commands page
 * results with DbUtil.xmlAdmin, query or export the log_cluster table, or keep a per-session set
 * of paging queries.
 */
package com.selledor.servlets;

import com.selledor.utils.BulkTable;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LogForCirUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringUtils;

/**
 * One servlet instance serves all request threads; its only state is cp, set once in init, so
 * every per-request value lives in locals of processRequest.
 */
public class P_Cluster extends HttpServlet {
    
    /**
     * Connection source fetched in init and only read afterwards; each request borrows one
     * connection from it, and the finally block in processRequest closes that connection.
     */
    DbConnectionCache cp;
    
    /**
     * Runs once before any request. If DbConnectionCache.getInstance fails, the exception is
     * rethrown as a ServletException, so the container does not put the servlet into service with
     * a null cp.
     */
    @Override
    public void init(ServletConfig config)  throws ServletException {
    	// super.init(config) must run first so the inherited config accessors work for this
    	// servlet.
    	super.init(config);
    	try {
    		cp = DbConnectionCache.getInstance();
    	}catch (Exception e) {
    	throw new ServletException(e.toString()); }
    }
    
    /**
     * Returns the text between the first <ROWSET> and the first </ROWSET>, or "-1" unchanged when
     * the input is "-1". The 8 added to the start index is the length of "<ROWSET>", so
     * "<A><ROWSET><ROW/></ROWSET></A>" gives "<ROW/>". Both tags must be present: if either is
     * missing, indexOf returns -1 and substring throws. The log query uses this to place paged
     * rows inside an XMLLIST element.
     */
    public String getROW(String ROWSET)
    {
    	if (!ROWSET.equals("-1"))
    	{
    		ROWSET = ROWSET.substring(ROWSET.indexOf("<ROWSET>")+8, ROWSET.indexOf("</ROWSET>"));
    		return ROWSET;
    	}
    	else
    	  	return "-1";
    }
    
    /**
     * Turns a request value into a SQL literal for the flag columns of p_cluster_info. A null
     * parameter becomes the bare keyword null, so the column gets SQL NULL. Any other value goes
     * through StringUtil.changeForSafeSql and is wrapped in single quotes, so "1" becomes '1' when
     * that call leaves it unchanged.
     */
    private static String sqlNum(String s)
    {
    	return s == null ? "null" : "'" + StringUtil.changeForSafeSql(s) + "'";
    }
    
    /**
     * Holds no per-servlet resources to release; cp is left as it is.
     */
    @Override
    public void destroy(){
    	
    }

    /**
     * Common handler for GET and POST. The commands form two consecutive if/else chains, the
     * second starting at listP_Cluster_Center. No command name appears in both chains, so each
     * request runs at most one branch. An unknown cmdACT runs no branch and writes no body. A null
     * cmdACT throws at the first equals, and the catch below turns that into a ServletException.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
    	// Must come before any getParameter call. Otherwise the container may already have decoded
    	// the form data with its default charset, and the Chinese field values would arrive
    	// garbled.
    	req.setCharacterEncoding("UTF-8");
    	// These three headers stop browsers and proxies from caching the generated pages, so lists
    	// and edit forms are fetched again each time. An Expires value of 0 is a date in the past.
    	res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
    	
    	String xmlString = "";
    	String retString = "";
    	
    	// Chooses the branch below. Each branch checks a privilege before it touches the data.
    	String cmdACT = req.getParameter("cmdACT");
    	
    	// The sql parameter plays different roles in different branches: a marker value
    	// initLinkLoan, a paging query sent back by the page, or extra statement text. Branches
    	// that build their own statements overwrite it.
    	String sql = req.getParameter("sql");
    	// mod is handed to DbUtil.doSEL and DbUtil.doDML as their mode argument unless a branch
    	// overrides it. xsl names the stylesheet that the rendered XML refers to.
    	String mod = req.getParameter("mod");
    	String xsl = req.getParameter("xsl");
    	// ROWID is read once and passed through StringUtil.changeForSafeSql. It is then quoted
    	// into the where clause of every edit, update and delete branch, so each of those commands
    	// works on the single row that ROWID names.
    	String rowid = StringUtil.changeForSafeSql(req.getParameter("ROWID"));
    	String recId = "";
    	
    	
    	// getSession(true) creates a session if none exists. A fresh session has no op attribute,
    	// so the lookup below decides whether the user is logged in, and a new session leads to
    	// the redirect.
    	HttpSession session = req.getSession(true);
    	UserSession us = (UserSession) session.getAttribute("op");
    	// This return happens before any connection is taken, so there is nothing to clean up.
    	if (us == null) { res.sendRedirect("../common/index.jsp"); return;}
    	// Set before dispatch, so every us.log call made later in this request runs with this
    	// setting already in place.
    	us.setLogtab("log_sys");
    	// readerLendStaCluster puts this session library code into its SESSION element. The two
    	// log branches overwrite it with the LIBCODE request parameter.
    	String libcode = us.getLibcode();
    	// Merged into nearly every rendered page. The paging and statistics branches replace it
    	// with their own SESSION element, which carries extra fields.
    	String sessionXML = us.getSessionXML();
    	
    	Connection con = null;

    	try {
    		// One connection per request. Every exit path passes through the finally block,
    		// including the early return after a failed privilege check, because a return inside
    		// try still runs finally.
    		con = cp.getConnection();
    		// List command for p_cluster_info. rowid is selected with every row so the page can
    		// send it back as ROWID for the edit and delete commands.
    		if (cmdACT.equals("listP_Cluster_Info"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Info")) {
    				xmlUtils.errorHTML(res, "您没有查看分集群的权限！"); return; }

    			sql = "select p.*,rowid from p_cluster_info p";
    			
                // doSEL runs the statement with the request's mod and xsl and returns XML text.
                // xmlMerg then adds the session XML, and showXMLPage writes the result to the
                // response.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("inputP_Cluster_Info"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Info")) {
    				xmlUtils.errorHTML(res, "您没有查看分集群的权限！"); return; }
    			
   			 	// Uses the list's column set, restricted by a where clause on an empty clustercode
   			 	// literal. It checks the view privilege, not the manage privilege.
   			 	sql = "select p.*,rowid from p_cluster_info p where clustercode='' ";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
   		
    		}
    		else if(cmdACT.equals("editP_Cluster_Info"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Info")) {
    				xmlUtils.errorHTML(res, "您没有查看分集群的权限！"); return; }
    			
    			// Loads the single row named by ROWID, with the same columns as the list,
    			// including the rowid that the later updP_Cluster_Info request sends back.
    			sql = "select p.*,rowid from p_cluster_info p where rowid='"+rowid+"'";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("newP_Cluster_Info"))
    		{
    			
    			// The writing commands for p_cluster_info check P_Cluster_newP_Cluster_Info, which
    			// is a separate privilege from the one used for viewing.
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Info")) {
    				xmlUtils.errorHTML(res, "您没有管理分集群的权限！"); return; }
    			
    			String clustercode = req.getParameter("CLUSTERCODE");
    			String clustername = req.getParameter("CLUSTERNAME");
    			String protocol = req.getParameter("PROTOCOL");
    			String ipaddress = req.getParameter("IPADDRESS");
    			String port = req.getParameter("PORT");
    			String rootdir = req.getParameter("ROOTDIR");
    			String isstaticip = req.getParameter("ISSTATICIP");
    			String isclusterloan =  req.getParameter("ISCLUSTERLOAN");
    			String isclusterreturn =  req.getParameter("ISCLUSTERRETURN");
    			String isunionopac =  req.getParameter("ISUNIONOPAC");
    			
    			// Text columns are quoted after changeForSafeSql. The four flag columns go through
    			// sqlNum, so a checkbox parameter that is absent stores NULL instead of quoted
    			// text.
    			sql = "insert into  p_cluster_info " +
    					"(clustercode,clustername,protocol,ipaddress,port,rootdir,isstaticip,isclusterloan,isclusterreturn,isunionopac)values " +
    					"('"+StringUtil.changeForSafeSql(clustercode)+"','"+StringUtil.changeForSafeSql(clustername)+"','"+StringUtil.changeForSafeSql(protocol)+"','"+StringUtil.changeForSafeSql(ipaddress)+"','"+StringUtil.changeForSafeSql(port)+"','"+StringUtil.changeForSafeSql(rootdir)+"',"+sqlNum(isstaticip)+","+sqlNum(isclusterloan)+","+sqlNum(isclusterreturn)+","+sqlNum(isunionopac)+")";
    			
    			 // A result of "-1" is treated as failure. matches("-1") is a whole-string regex
    			 // match on two literal characters, so it behaves like equals("-1"), and any other
    			 // return counts as success.
    			 retString = DbUtil.doDML(con, sql, mod);                                  

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "增加记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "增加记录操作成功!");
                    // Logged only after a successful insert, on the same connection, with the
                    // cluster code and IP address. A failed statement therefore leaves no log
                    // entry.
                    us.log(con, "03204", "", clustercode, ipaddress, "");
                }
    		}
    		else if(cmdACT.equals("updP_Cluster_Info"))
    		{
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Info")) {
    				xmlUtils.errorHTML(res, "您没有管理分集群的权限！"); return; }
    			
    			String clustercode = req.getParameter("CLUSTERCODE");
    			String clustername = req.getParameter("CLUSTERNAME");
    			String protocol = req.getParameter("PROTOCOL");
    			String ipaddress = req.getParameter("IPADDRESS");
    			String port = req.getParameter("PORT");
    			String rootdir = req.getParameter("ROOTDIR");
    			String isstaticip = req.getParameter("ISSTATICIP");
    			String isclusterloan =  req.getParameter("ISCLUSTERLOAN");
    			String isclusterreturn =  req.getParameter("ISCLUSTERRETURN");
    			String isunionopac =  req.getParameter("ISUNIONOPAC");
    			
    			
    			// Updates every editable column except clustercode. The submitted code only goes
    			// into the log entry, and the row is chosen by ROWID.
    			sql = "update p_cluster_info " +
    				   " set protocol = '"+StringUtil.changeForSafeSql(protocol)+"',clustername = '"+StringUtil.changeForSafeSql(clustername)+"',ipaddress='"+StringUtil.changeForSafeSql(ipaddress)+"',port='"+
    				    StringUtil.changeForSafeSql(port)+"',rootdir='"+StringUtil.changeForSafeSql(rootdir)+"',isstaticip="+sqlNum(isstaticip)+",isclusterloan="+sqlNum(isclusterloan)+
    				    ",isclusterreturn="+sqlNum(isclusterreturn)+",isunionopac="+sqlNum(isunionopac)+
    				  "  where rowid = '"+rowid+"'";
    			
    			retString = DbUtil.doDML(con, sql, mod);                       

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                    us.log(con, "03205", "", clustercode, ipaddress, "");
                }
    		}
    		else if(cmdACT.equals("delP_Cluster_Info"))
    		{
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Info")) {
    				xmlUtils.errorHTML(res, "您没有管理分集群的权限！"); return; }
    			
    			String clustercode = req.getParameter("CLUSTERCODE");
    			// Deletes by ROWID. CLUSTERCODE is read only so the log entry can name the deleted
    			// cluster.
    			sql = "delete from p_cluster_info where rowid = '"+rowid+"'";
    			
    			
    			retString = DbUtil.doDML(con, sql, mod);                             

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                    us.log(con, "03206", "", clustercode, "", "");
                }
    			
    		}
    		else if(cmdACT.equals("listP_Cluster_Libcode"))
    		{
    		   	if (!us.hasPriv("P_Cluster_listP_Cluster_Libcode")) {
    				xmlUtils.errorHTML(res, "您没有查看集群分馆的权限！"); return; }
   		
			    // Lists p_cluster_libcode with rowid. The manage branches below check
			    // P_Cluster_delP_Cluster_Libcode for insert and update as well as for delete.
			    sql = "select p.*,rowid from p_cluster_libcode p";
			
			    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
			    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			
			    xmlUtils.showXMLPage(res, xmlString);    			
    		}
    		else if(cmdACT.equals("inputP_Cluster_Libcode"))
    		{
    		    if (!us.hasPriv("P_Cluster_listP_Cluster_Libcode")) {
    				xmlUtils.errorHTML(res, "您没有查看集群分馆的权限！"); return; }
    		    
    		    // Two statements go to DbUtil.doSEL in one string, separated by the " ]] " marker
    		    // that this servlet uses for every multi-statement call. The first is the cluster
    		    // code and name list; the second is the libcode select with empty keys.
    		    sql = "select p.CLUSTERCODE,p.CLUSTERNAME,rowid from p_cluster_info p ]] ";
    		    sql += "select p.*,rowid from p_cluster_libcode p where clustercode='' and libcode = '' ";
    			    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
    			xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
    			xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("editP_Cluster_Libcode"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Libcode")) {
    				xmlUtils.errorHTML(res, "您没有查看集群分馆的权限！"); return; }
    			
    			// Same two-part string as the input command, but the second part selects the row
    			// named by ROWID.
    			sql = "select p.CLUSTERCODE,p.CLUSTERNAME,rowid from p_cluster_info p ]] ";
    			sql += "select p.*,rowid from p_cluster_libcode p where rowid='"+rowid+"'";
    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
    			xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
    			xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("delP_Cluster_Libcode"))
    		{
       			if (!us.hasPriv("P_Cluster_delP_Cluster_Libcode")) {
    				xmlUtils.errorHTML(res, "您没有管理集群分馆的权限！"); return; }
       			
       		    String LIBCODE = req.getParameter("LIBCODE");
       		 	// Deletes by ROWID. LIBCODE is read only for the log entry.
       		 	sql = "delete from p_cluster_libcode where rowid = '"+rowid+"'";
			  
			    retString = DbUtil.doDML(con, sql, mod);                 
			
			    if (retString.matches("-1")) {
			
			        xmlUtils.errorHTML(res, "删除记录操作失败!");
			    } else {
			        xmlUtils.errorHTML(res, "删除记录操作成功!");
			        us.log(con, "03303", "", LIBCODE, "","");
			    }
    		}
    		else if(cmdACT.equals("newP_Cluster_Libcode"))
    		{
       			if (!us.hasPriv("P_Cluster_delP_Cluster_Libcode")) {
    				xmlUtils.errorHTML(res, "您没有管理集群分馆的权限！"); return; }
       			
       			String CLUSTERCODE = req.getParameter("CLUSTERCODE"); 
       			String LIBCODE = req.getParameter("LIBCODE");
       			String SIMPLENAME = req.getParameter("SIMPLENAME");
       			String NAME = req.getParameter("NAME");
       			String WORKMODE = req.getParameter("WORKMODE");
       			String RETSITE = req.getParameter("RETSITE");
       			String ADDRESS = req.getParameter("ADDRESS");
       			String DEFERDATE = req.getParameter("DEFERDATE");
       			String ATTACHMENT = req.getParameter("ATTACHMENT");
       			String RENEWRES = req.getParameter("RENEWRES");
       			String RESSERVICE = req.getParameter("RESSERVICE");
       			String PRELENDLOCALSIGN = req.getParameter("PRELENDLOCALSIGN");
       			String PRELENDWHOLESIGN = req.getParameter("PRELENDWHOLESIGN");
       			String SENDBOOKSIGN = req.getParameter("SENDBOOKSIGN");
       			String LIBSENDBOOKSIGN = req.getParameter("LIBSENDBOOKSIGN");
       			String ISNOTINTERLIBRETURN = req.getParameter("ISNOTINTERLIBRETURN");
       		 	// Text columns are quoted after changeForSafeSql. WORKMODE, DEFERDATE and the sign
       		 	// and flag values are inserted unquoted, so the form must send each one as a SQL
       		 	// literal such as 0 or null. An empty value leaves a bare comma in the values
       		 	// list, and the statement fails.
       		 	sql = "insert into p_cluster_libcode" +
       		 			"(clustercode,libcode, simplename,name, workmode,retsite,address,deferdate,attachment,renewres,resservice,prelendlocalsign,prelendwholesign,sendbooksign,libsendbooksign,ISNOTINTERLIBRETURN) " +
       		 			"values(" +
       		 			"'"+StringUtil.changeForSafeSql(CLUSTERCODE)+"','"+StringUtil.changeForSafeSql(LIBCODE)+"','"+StringUtil.changeForSafeSql(SIMPLENAME)+"','"+StringUtil.changeForSafeSql(NAME)+"', " +
       		 			   ""+WORKMODE+",'"+StringUtil.changeForSafeSql(RETSITE)+"','"+StringUtil.changeForSafeSql(ADDRESS)+"',"+DEFERDATE+"," +
       		 			   ""+ATTACHMENT+","+RENEWRES+","+RESSERVICE+"," +
       		 			""+PRELENDLOCALSIGN+","+PRELENDWHOLESIGN+"," +
       		 			  ""+SENDBOOKSIGN+","+LIBSENDBOOKSIGN+","+ISNOTINTERLIBRETURN+")";
			  
			    retString = DbUtil.doDML(con, sql, mod);                 
			
			    if (retString.matches("-1")) {
			
			        xmlUtils.errorHTML(res, "增加记录操作失败!");
			    } else {
			        xmlUtils.errorHTML(res, "增加记录操作成功!");
			        us.log(con, "03301", "", LIBCODE, CLUSTERCODE,"");
			    }
    		}
    		else if(cmdACT.equals("updP_Cluster_Libcode"))
    		{
       			if (!us.hasPriv("P_Cluster_delP_Cluster_Libcode")) {
    				xmlUtils.errorHTML(res, "您没有管理集群分馆的权限！"); return; }
       			
       			String CLUSTERCODE = req.getParameter("CLUSTERCODE"); 
       			String LIBCODE = req.getParameter("LIBCODE");
       			String SIMPLENAME = req.getParameter("SIMPLENAME");
       			String NAME = req.getParameter("NAME");
       			String WORKMODE = req.getParameter("WORKMODE");
       			String RETSITE = req.getParameter("RETSITE");
       			String ADDRESS = req.getParameter("ADDRESS");
       			String DEFERDATE = req.getParameter("DEFERDATE");
       			String ATTACHMENT = req.getParameter("ATTACHMENT");
       			String RENEWRES = req.getParameter("RENEWRES");
       			String RESSERVICE = req.getParameter("RESSERVICE");
       			String PRELENDLOCALSIGN = req.getParameter("PRELENDLOCALSIGN");
       			String PRELENDWHOLESIGN = req.getParameter("PRELENDWHOLESIGN");
       			String SENDBOOKSIGN = req.getParameter("SENDBOOKSIGN");
       			String LIBSENDBOOKSIGN = req.getParameter("LIBSENDBOOKSIGN");
       			String ISNOTINTERLIBRETURN = req.getParameter("ISNOTINTERLIBRETURN");
    		 	// Uses the same quoting split as the insert. libcode is not in the set list, so an
    		 	// update keeps the library code of the ROWID row and changes the other columns.
    		 	sql = "update p_cluster_libcode " +
    		 			" set clustercode ='"+StringUtil.changeForSafeSql(CLUSTERCODE)+"'," +
    		 			"simplename ='"+StringUtil.changeForSafeSql(SIMPLENAME)+"'," +
    		 			"name ='"+StringUtil.changeForSafeSql(NAME)+"'," +
    		 			"workmode = "+WORKMODE+"," +
    		 			"retsite  ='"+StringUtil.changeForSafeSql(RETSITE)+"'," +
    		 			"address ='"+StringUtil.changeForSafeSql(ADDRESS)+"'," +
    		 			"deferdate ="+DEFERDATE+"," +
    		 			"attachment ="+ATTACHMENT+"," +
    		 			"renewres ="+RENEWRES+"," +
    		 			"resservice ="+RESSERVICE+"," +
    		 			"prelendlocalsign="+PRELENDLOCALSIGN+"," +
    		 			"prelendwholesign="+PRELENDWHOLESIGN+"," +
    		 			"sendbooksign="+SENDBOOKSIGN+"," +
    		 			"libsendbooksign="+LIBSENDBOOKSIGN+","+
    		 			"ISNOTINTERLIBRETURN="+ISNOTINTERLIBRETURN+
    		 			" where rowid='"+rowid+"'";
			  
			    retString = DbUtil.doDML(con, sql, mod);                 
			
			    if (retString.matches("-1")) {
			
			        xmlUtils.errorHTML(res, "修改记录操作失败!");
			    } else {
			        xmlUtils.errorHTML(res, "修改记录操作成功!");
			        us.log(con, "03302", "", LIBCODE, CLUSTERCODE, "");
			    }
    		}
    		else if(cmdACT.equals("listP_Cluster_Rctype"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Rctype")) {
    				xmlUtils.errorHTML(res, "您没有查看集群读者类型的权限！"); return; }
    			
    			// Lists p_cluster_rctype with rowid, under its own view privilege.
    			sql = "select a.*,rowid from p_cluster_rctype a";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    		}
            else if(cmdACT.equals("inputP_Cluster_Rctype"))
            {
                if (!us.hasPriv("P_Cluster_listP_Cluster_Rctype")) {
                    xmlUtils.errorHTML(res, "您没有查看集群读者类型的权限！"); return; }
                   
                // Two statements in one string: the rctype select with an empty rowid, then the
                // list of library codes and short names.
                sql = "select * from p_cluster_rctype where rowid =''  ]] select libcode, simplename from p_cluster_libcode";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);

            }
    		else if(cmdACT.equals("editP_Cluster_Rctype"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Rctype")) {
    				xmlUtils.errorHTML(res, "您没有查看集群读者类型的权限！"); return; }
    			
    			// startdate also comes back formatted as sdate in YYYY-MM-DD next to the raw
    			// column. The library list follows after the ]] marker.
    			sql = "select a.*,a.rowid, to_char(a.startdate, 'YYYY-MM-DD') as sdate from p_cluster_rctype a where a.rowid = '"+rowid+"' ]] ";
    			sql += "select libcode, simplename from p_cluster_libcode";
    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("newP_Cluster_Rctype"))
    		{
    		    if (!us.hasPriv("P_Cluster_newP_Cluster_Rctype")) {
    		        xmlUtils.errorHTML(res, "您没有管理集群读者类型的权限！"); return; }
    		    
                String READERTYPE = req.getParameter("READERTYPE");
                String LIBCODE = req.getParameter("LIBCODE");
                String DESCRIPE = req.getParameter("DESCRIPE");
                String SIGN = req.getParameter("SIGN");
                String LIBSIGN = req.getParameter("LIBSIGN");
                String VALDATE = req.getParameter("VALDATE");
                String SCORE = req.getParameter("SCORE");
                String DEPOSITY = req.getParameter("DEPOSITY");
                String RATE = req.getParameter("RATE");
                String CHECKFEE = req.getParameter("CHECKFEE");
                String SERVICEFEE = req.getParameter("SERVICEFEE");
                String IDFEE = req.getParameter("IDFEE");
                String MAXDUTY = req.getParameter("MAXDUTY");
                String BORROWNUM = req.getParameter("BORROWNUM");
                String MAXBORROWNUM = req.getParameter("MAXBORROWNUM");
                String MAXRESNUM = req.getParameter("MAXRESNUM");
                String RESDATENUM = req.getParameter("RESDATENUM");
                String MAXLIBRES = req.getParameter("MAXLIBRES");             
                String PECCANCYNUM = req.getParameter("PECCANCYNUM");
                String OVERDATEBORROW = req.getParameter("OVERDATEBORROW");
                String RESSIGN = req.getParameter("RESSIGN"); 
                String PRELENDSIGN = req.getParameter("PRELENDSIGN"); 
                String PRELENDDATE = req.getParameter("PRELENDDATE"); 
                
                
                // READERTYPE is trimmed before quoting, so " A1 " becomes "A1" before
                // changeForSafeSql, and a missing READERTYPE throws at trim. startdate is written
                // as NULL. The limits, fees and flags are inserted unquoted, so each must arrive
                // as a SQL literal.
                sql = "insert into p_cluster_rctype " +
                		"(readertype,libcode,descripe,sign,libsign,valdate,startdate,score,deposity," +
                		"rate,checkfee,servicefee,idfee,maxduty,borrownum,maxresnum,resdatenum," +
                		"maxlibres,peccancynum,overdateborrow,ressign,prelendsign,prelenddate," +
                		"maxborrownum) " +
                		"values (  " +
                		"'"+StringUtil.changeForSafeSql(READERTYPE.trim())+"','"+StringUtil.changeForSafeSql(LIBCODE)+"','"+StringUtil.changeForSafeSql(DESCRIPE)+"',"+SIGN+","+LIBSIGN+","+VALDATE+"," +
                				""+"null"+","+SCORE+","+DEPOSITY+","+RATE+","+CHECKFEE+","+
                           ""+SERVICEFEE+","+IDFEE+","+MAXDUTY+","+BORROWNUM+","+MAXRESNUM+","+RESDATENUM+"," +
                           ""+MAXLIBRES+","+PECCANCYNUM+","+OVERDATEBORROW+","+RESSIGN+","+PRELENDSIGN+","+
                           ""+PRELENDDATE+","+MAXBORROWNUM+")";
                
    		    retString = DbUtil.doDML(con, sql, mod);                                        
    		
    		    if (retString.matches("-1")) {
    		
    		        xmlUtils.errorHTML(res, "新增记录操作失败!");
    		    } else {
    		        xmlUtils.errorHTML(res, "新增记录操作成功 !");
    		        // Logs the reader type and library code after a successful insert.
    		        us.log(con, "03401", "", READERTYPE, LIBCODE, "");
    		    }
    		}
    		else if(cmdACT.equals("delP_Cluster_Rctype"))
    		{
                if (!us.hasPriv("P_Cluster_newP_Cluster_Rctype")) {
                    xmlUtils.errorHTML(res, "您没有管理集群读者类型的权限！"); return; }
                
                String READERTYPE = req.getParameter("READERTYPE");
                
                // Deletes by ROWID. READERTYPE is read only for logging.
                sql = "delete from p_cluster_rctype where rowid = '"+rowid+"'";
                retString = DbUtil.doDML(con, sql, mod);        
                if (retString.matches("-1")) {
                
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                    us.log(con, "03403", "", READERTYPE, "","");
                    }
    		}
    		else if(cmdACT.equals("updP_Cluster_Rctype"))
    		{
                if (!us.hasPriv("P_Cluster_newP_Cluster_Rctype")) {
                    xmlUtils.errorHTML(res, "您没有管理集群读者类型的权限！"); return; }
                    
                String READERTYPE = req.getParameter("READERTYPE");
                String LIBCODE = req.getParameter("LIBCODE");
                String DESCRIPE = req.getParameter("DESCRIPE");
                String SIGN = req.getParameter("SIGN");
                String LIBSIGN = req.getParameter("LIBSIGN");
                String VALDATE = req.getParameter("VALDATE");
                String SCORE = req.getParameter("SCORE");
                String DEPOSITY = req.getParameter("DEPOSITY");
                String RATE = req.getParameter("RATE");
                String CHECKFEE = req.getParameter("CHECKFEE");
                String SERVICEFEE = req.getParameter("SERVICEFEE");
                String IDFEE = req.getParameter("IDFEE");
                String MAXDUTY = req.getParameter("MAXDUTY");
                String BORROWNUM = req.getParameter("BORROWNUM");
                String MAXBORROWNUM = req.getParameter("MAXBORROWNUM");
                String MAXRESNUM = req.getParameter("MAXRESNUM");
                String RESDATENUM = req.getParameter("RESDATENUM");
                String MAXLIBRES = req.getParameter("MAXLIBRES");             
                String PECCANCYNUM = req.getParameter("PECCANCYNUM");
                String OVERDATEBORROW = req.getParameter("OVERDATEBORROW");
                String RESSIGN = req.getParameter("RESSIGN"); 
                String PRELENDSIGN = req.getParameter("PRELENDSIGN"); 
                String PRELENDDATE = req.getParameter("PRELENDDATE"); 
    		   
                // readertype is not in the set list, so the ROWID row keeps its stored reader
                // type, and the submitted one only goes into the log. LIBCODE is trimmed, so a
                // missing LIBCODE throws here. startdate is reset to NULL on every update.
                sql = "update p_cluster_rctype set libcode ='"+StringUtil.changeForSafeSql(LIBCODE.trim())+"'," +
                		"descripe ='"+StringUtil.changeForSafeSql(DESCRIPE)+"'," +
                		"sign = "+SIGN+"," +
                		"libsign ="+LIBSIGN+"," +
                		"valdate ="+VALDATE+"," +
                		"startdate = null"+"," +
                		"score ="+SCORE+"," +
                		"deposity ="+DEPOSITY+"," +
                		"rate ="+RATE+"," +
                		"checkfee ="+CHECKFEE+"," +
                		"servicefee ="+SERVICEFEE+"," +
                		"idfee ="+IDFEE+"," +
                		"maxduty ="+MAXDUTY+"," +
                		"borrownum ="+BORROWNUM+"," +
                		"maxresnum ="+MAXRESNUM+"," +
                		"resdatenum ="+RESDATENUM+"," +
                		"maxlibres ="+MAXLIBRES+"," +
                		"peccancynum ="+PECCANCYNUM+"," +
                		"overdateborrow ="+OVERDATEBORROW+"," +
                		"ressign ="+RESSIGN+"," +
                		"prelendsign ="+PRELENDSIGN+"," +
                		"maxborrownum ="+MAXBORROWNUM+"," +
                		"prelenddate="+PRELENDDATE+
                		" where rowid='"+rowid+"'";
                
                retString = DbUtil.doDML(con, sql, mod);                                 
    		
    		    if (retString.matches("-1")) {
    		
    		        xmlUtils.errorHTML(res, "修改记录操作失败!");
    		    } else {
    		        xmlUtils.errorHTML(res, "修改记录操作成功!");
    		        us.log(con, "03401", "", READERTYPE, LIBCODE, "");
    		    }
    		}
    		else if(cmdACT.equals("listP_Cluster_Bctype"))
    		{
    			if(!us.hasPriv("P_Cluster_listP_Cluster_Bctype"))
    			{
    				xmlUtils.errorHTML(res, "您没有查看集群文献类型的权限！"); return; }
    			
    			// Ordered by libcode so the rows of one library appear together.
    			sql = "select a.*,rowid from p_cluster_bctype a order by libcode";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    		}
    	    else if(cmdACT.equals("inputP_Cluster_Bctype"))
            {
                if(!us.hasPriv("P_Cluster_listP_Cluster_Bctype"))
                {
                    xmlUtils.errorHTML(res, "您没有查看集群文献类型的权限！"); return; }
                
                // Two statements separated by ]]: the bctype select with an empty rowid, then the
                // library list.
                sql = "select * from p_cluster_bctype where rowid='' ]] select libcode, simplename from p_cluster_libcode";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
                

            }
    		else if(cmdACT.equals("editP_Cluster_Bctype"))
    		{
    			if(!us.hasPriv("P_Cluster_listP_Cluster_Bctype"))
    			{
    				xmlUtils.errorHTML(res, "您没有查看集群文献类型的权限！"); return; }
    			
    			// Loads the ROWID row and the library list in one string.
    			sql = "select a.*,rowid from p_cluster_bctype a where rowid= '"+rowid+"' ]] " ;
    			sql += "select libcode, simplename from p_cluster_libcode";
    			
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlUtils.showXMLPage(res, xmlString);    			
    		}
    		else if(cmdACT.equals("newP_Cluster_Bctype"))
    		{
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Bctype")) {
    				xmlUtils.errorHTML(res, "您没有管理集群文献类型的权限！"); return; }
    			
                String CIRTYPE = req.getParameter("CIRTYPE");
                String LIBCODE = req.getParameter("LIBCODE");
                String DESCRIPE = req.getParameter("DESCRIPE");
                String NAME = req.getParameter("NAME");
                String LOANNUMSIGN = req.getParameter("LOANNUMSIGN");
                
                // LOANNUMSIGN goes into the statement unquoted. A missing or empty value defaults
                // to "0" so the values list stays well formed, and an unchecked box gives ",0)".
                // The null test runs first, so equals is never called on null.
                if (LOANNUMSIGN == null || LOANNUMSIGN.equals("")) LOANNUMSIGN = "0";
                
                sql = "insert into p_cluster_bctype (cirtype,libcode,descripe,name,loannumsign) values ( ";
                sql += "'"+StringUtil.changeForSafeSql(CIRTYPE)+"','"+StringUtil.changeForSafeSql(LIBCODE)+"','"+StringUtil.changeForSafeSql(DESCRIPE)+"','"+StringUtil.changeForSafeSql(NAME)+"',"+LOANNUMSIGN+")";
                
                
                retString = DbUtil.doDML(con, sql, mod);                                 
    		
    		    if (retString.matches("-1")) {
    		
    		        xmlUtils.errorHTML(res, "新增记录操作失败!");
    		    } else {
    		        xmlUtils.errorHTML(res, "新增记录操作成功 !");
    		        us.log(con, "03501", "", CIRTYPE, LIBCODE, "");
    		    }
    		}
    		else if(cmdACT.equals("updP_Cluster_Bctype"))
    		{
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Bctype")) {
    				xmlUtils.errorHTML(res, "您没有管理集群文献类型的权限！"); return; }

    		    String CIRTYPE = req.getParameter("CIRTYPE");
                String LIBCODE = req.getParameter("LIBCODE");
                String DESCRIPE = req.getParameter("DESCRIPE");
                String NAME = req.getParameter("NAME");
                String LOANNUMSIGN = req.getParameter("LOANNUMSIGN");
                
                if (LOANNUMSIGN == null || LOANNUMSIGN.equals("")) LOANNUMSIGN = "0";

                
                // cirtype is not in the set list, so the ROWID row keeps its circulation type. The
                // submitted CIRTYPE only goes into the log.
                sql = "update p_cluster_bctype  set libcode='"+StringUtil.changeForSafeSql(LIBCODE)+"',descripe ='"+StringUtil.changeForSafeSql(DESCRIPE)+"',"+
                       "name = '"+StringUtil.changeForSafeSql(NAME)+"',loannumsign="+LOANNUMSIGN+" where rowid='"+rowid+"'";                
                
                retString = DbUtil.doDML(con, sql, mod);       
                
                if (retString.matches("-1")) {
                    
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                    us.log(con, "03502", "", CIRTYPE, LIBCODE, "");
                    }
    		}
    		else if(cmdACT.equals("delP_Cluster_Bctype"))
    		{
                if (!us.hasPriv("P_Cluster_newP_Cluster_Bctype")) {
                    xmlUtils.errorHTML(res, "您没有管理集群文献类型的权限！"); return; }

                String CIRTYPE = req.getParameter("CIRTYPE");
    		    
                // Deletes by ROWID. CIRTYPE is read only for the log entry.
                sql = "delete from p_cluster_bctype where rowid= '"+rowid+"'";
                
                retString = DbUtil.doDML(con, sql, mod);    
                
                if (retString.matches("-1")) {
                    
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                    us.log(con, "03503", "", CIRTYPE, "","");
                    }
                
    		}
    		else if(cmdACT.equals("listP_Cluster_Local"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Local")) {
    				xmlUtils.errorHTML(res, "您没有查看集群馆藏地点的权限！"); return; }
    			
    			// Lists p_cluster_local with rowid, under its own view privilege.
    			sql = "select a.*, rowid from p_cluster_local a";
    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString); 
    		}
    	    else if(cmdACT.equals("inputP_Cluster_Local"))
            {
                if (!us.hasPriv("P_Cluster_listP_Cluster_Local")) {
                    xmlUtils.errorHTML(res, "您没有查看集群馆藏地点的权限！"); return; }
                
                // The first select compares localcode with the four-character text 'null', not
                // with SQL NULL. The other two parts bring the circulation-type list and the
                // library list, all separated by ]].
                sql = "select * from p_cluster_local where localcode= 'null' ]] select cirtype,name from p_cluster_bctype ]] select libcode, simplename from  p_cluster_libcode";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString); 

            }
    	    else if(cmdACT.equals("editP_Cluster_Local"))
    	    {
    	        if (!us.hasPriv("P_Cluster_listP_Cluster_Local")) {
    	            xmlUtils.errorHTML(res, "您没有查看集群馆藏地点的权限！"); return; }
    	        
    	        // Sends the ROWID row, the whole p_cluster_bctype table and the library list, in
    	        // that order.
    	        sql = "select a.*, rowid from p_cluster_local a where rowid = '"+rowid+"' ]] ";
    	        sql += "select * from p_cluster_bctype" + " ]] ";
    	        sql += "select libcode, simplename from p_cluster_libcode" ;
    	        
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);

    	    }
    	    else if(cmdACT.equals("newP_Cluster_Local"))
    	    {
    	        if (!us.hasPriv("P_Cluster_newP_Cluster_Local")) {
    	            xmlUtils.errorHTML(res, "您没有管理集群馆藏地点的权限！"); return; }
    	        
    	        String LIBCODE = req.getParameter("LIBCODE");
    	        String LOCALCODE = req.getParameter("LOCALCODE");
    	        String NAME = req.getParameter("NAME");
    	        String CIRTYPE = req.getParameter("CIRTYPE");
    	       
    	        // All four values are quoted after changeForSafeSql, CIRTYPE included.
    	        sql = "insert into p_cluster_local (libcode, localcode,name,cirtype) values ('"+StringUtil.changeForSafeSql(LIBCODE)+"','"+StringUtil.changeForSafeSql(LOCALCODE)+"','"+StringUtil.changeForSafeSql(NAME)+"','"+StringUtil.changeForSafeSql(CIRTYPE)+"')";
    	        
                retString = DbUtil.doDML(con, sql, mod); 
                
                if (retString.matches("-1")) {
                    
                    xmlUtils.errorHTML(res, "新增记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "新增记录操作成功!");
                    us.log(con, "03601", "", LOCALCODE, LIBCODE, "");
                    }
    	    }
    	    else if(cmdACT.equals("updP_Cluster_Local"))
            {
                if (!us.hasPriv("P_Cluster_newP_Cluster_Local")) {
                    xmlUtils.errorHTML(res, "您没有管理集群馆藏地点的权限！"); return; }
                
                String LIBCODE = req.getParameter("LIBCODE");
                String LOCALCODE = req.getParameter("LOCALCODE");
                String NAME = req.getParameter("NAME");
                String CIRTYPE = req.getParameter("CIRTYPE");
               
                // localcode is not updated. LOCALCODE is read only for the log entry, together
                // with LIBCODE.
                sql = "update p_cluster_local  set libcode  ='"+StringUtil.changeForSafeSql(LIBCODE)+"',name ='"+StringUtil.changeForSafeSql(NAME)+"',cirtype ='"+StringUtil.changeForSafeSql(CIRTYPE)+"' where rowid='"+rowid+"'";
                
                retString = DbUtil.doDML(con, sql, mod); 
                
                if (retString.matches("-1")) {
                    
                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                    us.log(con, "03602", "", LOCALCODE, LIBCODE, "");
                    }
                
    	    }
            else if(cmdACT.equals("delP_Cluster_Local"))
            {
                if (!us.hasPriv("P_Cluster_newP_Cluster_Local")) {
                    xmlUtils.errorHTML(res, "您没有管理集群馆藏地点的权限！"); return; }

                String LIBCODE = req.getParameter("LIBCODE");
                String LOCALCODE = req.getParameter("LOCALCODE");
                
                // Deletes by ROWID. LIBCODE and LOCALCODE are read only for the log entry.
                sql = "delete from p_cluster_local where rowid = '"+rowid+"'";
                
                retString = DbUtil.doDML(con, sql, mod); 
                
                if (retString.matches("-1")) {
                    
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                    us.log(con, "03603", "", LOCALCODE, LIBCODE, "");
                    }
                
            }
    	    else if(cmdACT.equals("listP_Cluster_Loanrule"))
    	    {
    	    	if (!us.hasPriv("P_Cluster_listP_Cluster_Loanrule")) {
    				xmlUtils.errorHTML(res, "您没有查看集群借阅规则的权限！"); return; }
   		
			    // Lists an explicit column set of p_cluster_loanrule, ordered by libcode, with
			    // rowid last.
			    sql = "select RULENO,RULESTATE,LIBCODE,DESCRIPE,MINDATE,MAXDATE,LOANNUM,LOSETYPE,LOSEFEETYPE,LOSERATE,RENEWTYPE,RENEWNUM,RENEWDATE,MAXFEE,OVERFEE,OVERRATE,OVERFREE,RENTFEE,RENTTYPE,RENTFEETYPE,STARTDATE,ENDDATE,rowid from p_cluster_loanrule order by libcode";
			
			    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
			    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			
			    xmlUtils.showXMLPage(res, xmlString);    			
    	    }
            else if(cmdACT.equals("inputP_Cluster_Loanrule"))
            {
                if (!us.hasPriv("P_Cluster_listP_Cluster_Loanrule")) {
                    xmlUtils.errorHTML(res, "您没有查看集群借阅规则的权限！"); return; }
                
                // The loanrule select with an empty rowid and the library list, separated by ]].
                sql = "select * from p_cluster_loanrule where rowid='' ]] select libcode, simplename from p_cluster_libcode";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
            
                xmlUtils.showXMLPage(res, xmlString); 

            }
    	    else if(cmdACT.equals("editP_Cluster_Loanrule"))
    	    {
    	    	if (!us.hasPriv("P_Cluster_listP_Cluster_Loanrule")) {
    				xmlUtils.errorHTML(res, "您没有查看集群借阅规则的权限！"); return; }
    	    	
    	    	// starttime and endtime are formatted with to_char as starttimes and endtimes in
    	    	// YYYY-MM-DD HH24:MI:SS, so the page receives text rather than raw date values.
    	    	// The library list follows after ]].
    	    	sql = "select a.ruleno,a.rulestate,a.libcode,a.descripe,a.mindate,a.maxdate,a.loannum,a.losetype,a.losefeetype,";
    	    	sql += "a.loserate,a.renewtype,a.renewnum,a.renewdate,a.maxfee,a.overfee,a.overrate,a.overfree,a.rentfee,a.renttype,a.rentfeetype,";
    	    	sql += "to_char(a.starttime,'YYYY-MM-DD HH24:MI:SS') as starttimes,to_char(a.endtime,'YYYY-MM-DD HH24:MI:SS') as endtimes,rowid from p_cluster_loanrule a where rowid ='"+rowid+"' ]] ";
    			sql += " select libcode, simplename from p_cluster_libcode" ;
    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    	    }
    	    else if(cmdACT.equals("newP_Cluster_Loanrule"))
    	    {
                if (!us.hasPriv("P_Cluster_newP_Cluster_Loanrule")) {
                    xmlUtils.errorHTML(res, "您没有管理集群借阅规则的权限！"); return; }
    	    	
    	    	String RULENO = req.getParameter("RULENO");
                String RULESTATE = req.getParameter("RULESTATE");
                String LIBCODE = req.getParameter("LIBCODE");
                String DESCRIPE = req.getParameter("DESCRIPE");
                String MINDATE = req.getParameter("MINDATE");
                String MAXDATE = req.getParameter("MAXDATE");
                String LOANNUM = req.getParameter("LOANNUM");
                String LOSETYPE = req.getParameter("LOSETYPE");
                String LOSEFEETYPE = req.getParameter("LOSEFEETYPE");
                String LOSERATE = req.getParameter("LOSERATE");
                String RENEWTYPE = req.getParameter("RENEWTYPE");
                String RENEWNUM = req.getParameter("RENEWNUM");
                String RENEWDATE = req.getParameter("RENEWDATE");
                String MAXFEE = req.getParameter("MAXFEE");
                String OVERFEE = req.getParameter("OVERFEE");
                String OVERRATE = req.getParameter("OVERRATE");
                String OVERFREE = req.getParameter("OVERFREE");
                String RENTFEETYPE = req.getParameter("RENTFEETYPE");
                String RENTFEE = req.getParameter("RENTFEE");
                String RENTTYPE = req.getParameter("RENTTYPE");
                String starttim = req.getParameter("starttim");
                String endtim = req.getParameter("endtim");
                
                // RULENO, LIBCODE and DESCRIPE are quoted. RULESTATE, the day counts, the fee and
                // rate values, and starttim and endtim are inserted unquoted, so each must arrive
                // as a complete SQL literal or expression.
                sql = "insert into p_cluster_loanrule (ruleno,rulestate,libcode,descripe,mindate,maxdate,loannum,losetype,losefeetype,";
                sql += "loserate,renewtype,renewnum,renewdate,maxfee,overfee,overrate,overfree,rentfee,renttype,rentfeetype,";
                sql += "starttime, endtime) values ( '"+StringUtil.changeForSafeSql(RULENO)+"',"+RULESTATE+" ,'"+StringUtil.changeForSafeSql(LIBCODE)+"','"+StringUtil.changeForSafeSql(DESCRIPE);
                sql += "',"+MINDATE+","+MAXDATE+","+LOANNUM+","+LOSETYPE+","+LOSEFEETYPE+","+LOSERATE;
                sql += ","+RENEWTYPE+","+RENEWNUM+","+RENEWDATE+","+MAXFEE+","+OVERFEE+","+OVERRATE;
                sql += ","+OVERFREE+","+RENTFEE+","+RENTTYPE+","+RENTFEETYPE+","+starttim+","+endtim+")";
                
                retString = DbUtil.doDML(con, sql, mod);                                 
    		
    		    if (retString.matches("-1")) {
    		
    		        xmlUtils.errorHTML(res, "新增记录操作失败!");
    		    } else {
    		        xmlUtils.errorHTML(res, "新增记录操作成功 !");
    		        us.log(con, "03701", "", RULENO, LIBCODE, "");
    		    }
    	    }
    	    else if(cmdACT.equals("updP_Cluster_Loanrule"))
    	    {
                if (!us.hasPriv("P_Cluster_newP_Cluster_Loanrule")) {
                    xmlUtils.errorHTML(res, "您没有管理集群借阅规则的权限！"); return; }
    	    	String RULENO = req.getParameter("RULENO");
                String RULESTATE = req.getParameter("RULESTATE");
                String LIBCODE = req.getParameter("LIBCODE");
                String DESCRIPE = req.getParameter("DESCRIPE");
                String MINDATE = req.getParameter("MINDATE");
                String MAXDATE = req.getParameter("MAXDATE");
                String LOANNUM = req.getParameter("LOANNUM");
                String LOSETYPE = req.getParameter("LOSETYPE");
                String LOSEFEETYPE = req.getParameter("LOSEFEETYPE");
                String LOSERATE = req.getParameter("LOSERATE");
                String RENEWTYPE = req.getParameter("RENEWTYPE");
                String RENEWNUM = req.getParameter("RENEWNUM");
                String RENEWDATE = req.getParameter("RENEWDATE");
                String MAXFEE = req.getParameter("MAXFEE");
                String OVERFEE = req.getParameter("OVERFEE");
                String OVERRATE = req.getParameter("OVERRATE");
                String OVERFREE = req.getParameter("OVERFREE");
                String RENTFEETYPE = req.getParameter("RENTFEETYPE");
                String RENTFEE = req.getParameter("RENTFEE");
                String RENTTYPE = req.getParameter("RENTTYPE");
                String starttim = req.getParameter("starttim");
                String endtim = req.getParameter("endtim");
                
                // Updates every column except ruleno. RULENO only goes into the log entry, and the
                // row is chosen by ROWID.
                sql = "update p_cluster_loanrule  set rulestate="+RULESTATE+" ,libcode='"+StringUtil.changeForSafeSql(LIBCODE)+"'";
                sql += ",descripe='"+StringUtil.changeForSafeSql(DESCRIPE)+"',mindate="+MINDATE+",maxdate="+MAXDATE+",loannum="+LOANNUM;
                sql += ",losetype="+LOSETYPE+",losefeetype="+LOSEFEETYPE+",loserate="+LOSERATE+",renewtype="+RENEWTYPE;
                sql += ",renewnum="+RENEWNUM+",renewdate="+RENEWDATE+",maxfee="+MAXFEE+",overfee="+OVERFEE;
                sql += ",overrate="+OVERRATE+",overfree="+OVERFREE+",rentfee="+RENTFEE+",renttype="+RENTTYPE;
                sql += ",rentfeetype="+RENTFEETYPE+",starttime="+starttim+",endtime="+endtim;
                sql += " where rowid='"+rowid+"'";
                retString = DbUtil.doDML(con, sql, mod);                                
    		
    		    if (retString.matches("-1")) {
    		
    		        xmlUtils.errorHTML(res, "修改记录操作失败!");
    		    } else {
    		        xmlUtils.errorHTML(res, "修改记录操作成功!");
    		        us.log(con, "03702", "", RULENO, LIBCODE, "");
    		    }
    	    }
    	    else if(cmdACT.equals("delP_Cluster_Loanrule"))
            {
                if (!us.hasPriv("P_Cluster_newP_Cluster_Loanrule")) {
                    xmlUtils.errorHTML(res, "您没有管理集群借阅规则的权限！"); return; }
                
                String RULENO = req.getParameter("RULENO");               
                // Deletes by ROWID. RULENO is read only for the log entry.
                sql = "delete from p_cluster_loanrule where rowid='"+rowid+"'";
                retString = DbUtil.doDML(con, sql, mod);   
                
                if (retString.matches("-1")) {
                    
                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                    us.log(con, "03703", "", RULENO, "","");
                    }
                
            }
    		else if(cmdACT.equals("listCluster_Cirrule"))
    		{
    			if (!us.hasPriv("P_Cluster_listCluster_Cirrule")) {
    				xmlUtils.errorHTML(res, "您没有查看集群流通规则的权限！"); return; }
   		
   			    String libsql = "";
   			    String readertype = "";
   			    String cirtype = "";
   			    String ruleno = "";
   			    String localcode = "";
   			    
   			    libsql = "select libcode,simplename from p_cluster_libcode";
   			    readertype = "select readertype,descripe from p_cluster_rctype";
   			    cirtype = "select cirtype,name from p_cluster_bctype";
   			    ruleno = "select ruleno,descripe from p_cluster_loanrule";
   			    localcode = "select localcode,name from p_cluster_local";
   			    
			    // Six statements joined by ]]: the cirrule rows ordered by libcode, then the
			    // lookup lists for libraries, reader types, circulation types, loan rules and
			    // locations, in that order.
			    sql = "select a.*,rowid from cluster_cirrule a order by libcode";
			    sql += " ]] " + libsql + " ]] " + readertype + " ]] " + cirtype + " ]] " + ruleno + " ]] " + localcode;
			    
			    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
			    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			
			    xmlUtils.showXMLPage(res, xmlString);    			
    		}
    		else if(cmdACT.equals("inputCluster_Cirrule"))
    		{
    			if (!us.hasPriv("P_Cluster_listCluster_Cirrule")) {
    				xmlUtils.errorHTML(res, "您没有查看集群流通规则的权限！"); return; }

    			
    			String LIBCODE = req.getParameter("LIBCODE");
    		    String libsql = "";
   			    String readertype = "";
   			    String cirtype = "";
   			    String ruleno = "";
   			    String localcode = "";
   			
    		    libsql = "select libcode,simplename from p_cluster_libcode";
			    readertype = "select readertype,descripe from p_cluster_rctype";
			    cirtype = "select cirtype,name from p_cluster_bctype";
			    ruleno = "select ruleno,descripe from p_cluster_loanrule";
			    // Unlike the list and edit commands, this location lookup also returns libcode, so
			    // the input page receives the library of each location.
			    localcode = "select libcode,localcode,name from p_cluster_local";
			    
			    // The first part compares libcode with a single-space literal. The five lookup
			    // lists follow in the same order as in the list command.
			    sql = "select * from cluster_cirrule where libcode=' ' ]] ";
			    sql += libsql + " ]] " + readertype + " ]] " + cirtype + " ]] " + ruleno + " ]] " + localcode;
			     
			    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
			    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			
			    xmlUtils.showXMLPage(res, xmlString);    			
    		}
    		else if(cmdACT.equals("editCluster_Cirrule"))
    		{
    			if (!us.hasPriv("P_Cluster_listCluster_Cirrule")) {
    				xmlUtils.errorHTML(res, "您没有查看集群流通规则的权限！"); return; }
    			
    			String LIBCODE = req.getParameter("LIBCODE");
    			
    			String libsql = "";
   			    String readertype = "";
   			    String cirtype = "";
   			    String ruleno = "";
   			    String localcode = "";
   			
    		    libsql = "select libcode,simplename from p_cluster_libcode";
			    readertype = "select readertype,descripe from p_cluster_rctype";
			    cirtype = "select cirtype,name from p_cluster_bctype";
			    ruleno = "select ruleno,descripe from p_cluster_loanrule";
			    localcode = "select localcode,name from p_cluster_local";
			    
			    // Same six-part layout as the list command, with the first part limited to the
			    // ROWID row.
			    sql = "select a.*,rowid from cluster_cirrule a where rowid='"+rowid+"' ]] ";
			    sql += libsql + " ]] " + readertype + " ]] " + cirtype + " ]] " + ruleno + " ]] " + localcode;
			     
			    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
			    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			
			    xmlUtils.showXMLPage(res, xmlString);    			
    		}
    		else if(cmdACT.equals("newCluster_Cirrule"))
    		{
    		    if (!us.hasPriv("P_Cluster_newCluster_Cirrule")) {
    			    xmlUtils.errorHTML(res, "您没有管理集群流通规则的权限！"); return; }
    	 	
    		    String LIBCODE = req.getParameter("LIBCODE"); //所属馆
    		    String READERTYPE = req.getParameter("READERTYPE");//读者类型
    		    String CIRTYPE = req.getParameter("CIRTYPE");//文献类型
    		    String RULENO = req.getParameter("RULENO");//流通规则
    		    String LOCALCODE = req.getParameter("LOCALCODE");//馆藏地点
    		    // addOptions packs several library and location pairs into one string. The branch
    		    // inserts one cluster_cirrule row per pair, all with the same reader type,
    		    // circulation type and rule number.
    		    String addOptions = req.getParameter("addOptions");//记录串
                
                sql = "";
                // Collects the quoted location codes for the IN list of the duplicate check.
                String localstr = "";
                // A missing addOptions throws here. An empty one skips the loop and leaves both
                // sql and localstr empty.
                if (!addOptions.equals(""))
                {
                	// Pairs are separated by "[[", escaped because [ opens a character class in a
                	// regex. Each pair holds libcode and localcode separated by "]]". For
                	// "L1]]A[[L2]]B" the loop yields two inserts joined by " ]] " and localstr
                	// 'A','B'. A pair without "]]" has no second element, which throws
                	// ArrayIndexOutOfBoundsException.
                	String[] arrAddOptions = addOptions.split("\\[\\["); 
                	for (int i =0; i< arrAddOptions.length;i++)
                	{
                		// The separator is added before every insert except the first, so the
                		// string has no leading ]].
                		if (!sql.equals(""))
                		{
                			sql += " ]] ";
                		}
                		String[] arrAddOption = arrAddOptions[i].split("]]");
                		sql += "insert into cluster_cirrule(LIBCODE,READERTYPE,CIRTYPE,RULENO,LOCALCODE) ";
                		sql += "values('"+StringUtil.changeForSafeSql(arrAddOption[0])+"','"+StringUtil.changeForSafeSql(READERTYPE)+"','"+StringUtil.changeForSafeSql(CIRTYPE)+"','"+StringUtil.changeForSafeSql(RULENO)+"','"+StringUtil.changeForSafeSql(arrAddOption[1])+"')";
                		if (localstr.equals(""))
                		{
                			localstr = "'" + StringUtil.changeForSafeSql(arrAddOption[1]) + "'";
                		}
                		else
                		{
                			localstr = localstr + ",'" + StringUtil.changeForSafeSql(arrAddOption[1]) + "'";
                		}
                	}
                }

   			    // The duplicate check ignores libcode. Any existing row with the same reader type,
   			    // circulation type and rule number at one of the listed locations blocks the whole
   			    // batch, and then nothing is inserted.
   			    String tmpsql = "select count(*) from cluster_cirrule where readertype='"+StringUtil.changeForSafeSql(READERTYPE)+"' and cirtype='"+StringUtil.changeForSafeSql(CIRTYPE)+"' and ruleno='"+StringUtil.changeForSafeSql(RULENO)+"' and localcode in ("+localstr+")";
    		    // The result is parsed as an integer count. A non-numeric return throws
    		    // NumberFormatException, which ends in the catch below.
    		    retString = DbUtil.sqlSELECT(con, tmpsql);

    		    if(Integer.parseInt(retString) > 0)
    		    {
    		    	xmlUtils.errorHTML(res, "该流通规则已存在，新增操作失败!");
    		    }
    		    else
    		    {
    		    	// Runs with the mode "batchDML" instead of the request's mod, since sql now
    		    	// holds several inserts separated by ]].
    		    	retString = DbUtil.doDML(con, sql, "batchDML");                                    
		           	if (retString.matches("-1")) {

		               	xmlUtils.errorHTML(res, "新增记录操作失败!");
		           	} else {
		               	xmlUtils.errorHTML(res, "新增记录操作成功 !");
		                // One log entry covers the whole batch, keyed by reader type, rule number
		                // and circulation type rather than by each location.
		                us.log(con, "03801", "", READERTYPE, RULENO, CIRTYPE);
		           	}
    		    }

    		}
    		else if(cmdACT.equals("updCluster_Cirrule"))
    		{
    			if (!us.hasPriv("P_Cluster_newCluster_Cirrule")) {
    				xmlUtils.errorHTML(res, "您没有管理集群流通规则的权限！"); return; }

    			String LIBCODE = req.getParameter("LIBCODE"); //所属馆
    		    String READERTYPE = req.getParameter("READERTYPE");//读者类型
    		    String CIRTYPE = req.getParameter("CIRTYPE");//文献类型
    		    String RULENO = req.getParameter("RULENO");//流通规则
    		    String LOCALCODE = req.getParameter("LOCALCODE");//馆藏地点
    		
    		    // LIBCODE, READERTYPE and CIRTYPE are trimmed before quoting. If any of them is
    		    // missing, trim throws NullPointerException, which the catch turns into a
    		    // ServletException.
    		    sql = "update cluster_cirrule set libcode  ='"+StringUtil.changeForSafeSql(LIBCODE.trim())+"'," +
    		    		"readertype ='"+StringUtil.changeForSafeSql(READERTYPE.trim())+"'," +
    		    		"cirtype='"+StringUtil.changeForSafeSql(CIRTYPE.trim())+"'," +
    		    		"ruleno = '"+StringUtil.changeForSafeSql(RULENO)+"'," +
    		    		"localcode ='"+StringUtil.changeForSafeSql(LOCALCODE)+"' where rowid='"+rowid+"'";
    		    
    		    retString = DbUtil.doDML(con, sql, mod);                               
    		
    		    if (retString.matches("-1")) {
    		
    		        xmlUtils.errorHTML(res, "修改记录操作失败!");
    		    } else {
    		        xmlUtils.errorHTML(res, "修改记录操作成功!");
    		        us.log(con, "03802", "", READERTYPE, RULENO, LOCALCODE);
    		    }
    		}
    		else if(cmdACT.equals("delCluster_Cirrule"))
    		{
    	        if (!us.hasPriv("P_Cluster_newCluster_Cirrule")) {
    	            xmlUtils.errorHTML(res, "您没有管理集群流通规则的权限！"); return; }
    	    	
    	    	String LIBCODE = req.getParameter("LIBCODE"); //所属馆
    	    	// Deletes by ROWID. LIBCODE is read only for the log entry.
    	    	sql = "delete from cluster_cirrule where rowid='"+rowid+"'";
    	    	
    	    	retString = DbUtil.doDML(con, sql, mod);
    	    	
    	    	if (retString.matches("-1")) {

   		        	xmlUtils.errorHTML(res, "删除记录操作失败!");
   		    	} else {
   		        	xmlUtils.errorHTML(res, "删除记录操作成功!");
   		        	us.log(con, "03803", "", LIBCODE, "", "");
   		    	}
    	    	
    		}
    	    else if(cmdACT.equals("listCluster_Loanwork"))
    	    {
    		   	if (!us.hasPriv("P_Cluster_listCluster_Loanwork")) {
    				xmlUtils.errorHTML(res, "您没有查看集群流通记录的权限！"); return; }
    		   		
    		    //切换当前页
    			  String pageNo = req.getParameter("pageNo");// 当前页索引 
    			  
    			  // The sql parameter must be present, because equals is called on it. The marker
    			  // value initLinkLoan forces the first page, whatever pageNo says.
    			  if (sql.equals("initLinkLoan"))
    			  {
    				  pageNo = "1";
    			  }
    			  // The default query lists all cluster_loanwork rows, newest due date first. This
    			  // is the text placed in FILTER below, even when a search later replaces sql.
    			  sql = "select l.ROWID,l.rdid,l.rdlib,l.orglib,l.orglocal,l.cirtype," +
    				  	"l.barcode,l.rulestate,l.loancount,TO_CHAR(l.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(l.returndate,'YYYY-MM-DD') as returndate,TO_CHAR(l.duetime,'YYYY-MM-DD') as duetime,l.attachment " +
    				  	"from cluster_loanwork l  order by duetime desc";
    			  
    			  // pageNo is one-based in the request and zero-based for xmlAdmin: "3" gives 2
    			  // here and CURPAGE 3 in the session XML. Without the marker, a missing pageNo
    			  // makes parseInt throw.
    			  int page = Integer.parseInt(pageNo) - 1;
    			  
			      // Rebuilt so the page gets LIBCODE, STYLE, FILTER and CURPAGE. The value from
			      // us.getSessionXML is not used in this branch.
			      sessionXML = "<SESSION><LIBCODE>" + us.getLibcode() + "</LIBCODE>" +
			                    "<STYLE>"+us.getStyle()+"</STYLE>\n" +
			                    "<FILTER>"+sql+"</FILTER>" +
			                    "<CURPAGE>"+(page+1)+"</CURPAGE>" +
			                    "</SESSION>";

  			    // Exact-match search on one of four columns: rdid, barcode, rdlib or orglib. Each
  			    // key replaces sql with a where clause and drops the duetime ordering. A blank
  			    // searchCOL, or any other key, keeps the default query.
  			    String searchKey = req.getParameter("searchKey");
   	       		String searchCOL = req.getParameter("searchCOL");		
    			
    			if(searchKey != null && searchKey.equals("rdid") && StringUtils.isNotBlank(searchCOL))
    			{
    				sql = "select l.ROWID,l.rdid,l.rdlib,l.orglib,l.orglocal,l.cirtype," +
    					  	"l.barcode,l.rulestate,l.loancount,TO_CHAR(l.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(l.returndate,'YYYY-MM-DD') as returndate,TO_CHAR(l.duetime,'YYYY-MM-DD') as duetime,l.attachment " +
    					  	"from cluster_loanwork l  where l.rdid='"+StringUtil.changeForSafeSql(searchCOL)+"' ";
    			}
    			if(searchKey != null && searchKey.equals("barcode") && StringUtils.isNotBlank(searchCOL))
    			{
    				sql = "select l.ROWID,l.rdid,l.rdlib,l.orglib,l.orglocal,l.cirtype," +
				  		"l.barcode,l.rulestate,l.loancount,TO_CHAR(l.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(l.returndate,'YYYY-MM-DD') as returndate,TO_CHAR(l.duetime,'YYYY-MM-DD') as duetime,l.attachment " +
				  			"from cluster_loanwork l where l.barcode='"+StringUtil.changeForSafeSql(searchCOL)+"' ";
    			}
    			if(searchKey != null && searchKey.equals("rdlib") && StringUtils.isNotBlank(searchCOL))
    			{
    				sql = "select l.ROWID,l.rdid,l.rdlib,l.orglib,l.orglocal,l.cirtype," +
	  				"l.barcode,l.rulestate,l.loancount,TO_CHAR(l.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(l.returndate,'YYYY-MM-DD') as returndate,TO_CHAR(l.duetime,'YYYY-MM-DD') as duetime,l.attachment " +
				  			"from cluster_loanwork l where l.rdlib='"+StringUtil.changeForSafeSql(searchCOL)+"'";
    			}
    			if(searchKey != null && searchKey.equals("orglib") && StringUtils.isNotBlank(searchCOL))
    			{
    				sql = "select l.ROWID,l.rdid,l.rdlib,l.orglib,l.orglocal,l.cirtype," +
    				"l.barcode,l.rulestate,l.loancount,TO_CHAR(l.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(l.returndate,'YYYY-MM-DD') as returndate,TO_CHAR(l.duetime,'YYYY-MM-DD') as duetime,l.attachment " +
			  			"from cluster_loanwork l where l.orglib='"+StringUtil.changeForSafeSql(searchCOL)+"'";
    			}
    			

			    // xmlAdmin receives the query, the stylesheet, 20 and the zero-based page. A
			    // result of "-1" or "0" is handled as no rows.
			    xmlString = DbUtil.xmlAdmin(con, sql, xsl, 20, page);
			    if (xmlString.equals("-1") || xmlString.equals("0")) {
			    	// With the initLinkLoan marker, an empty ROWSET document that carries the xsl
			    	// stylesheet instruction is shown, so the first visit renders an empty list
			    	// instead of an error.
			    	if ("initLinkLoan".equals(req.getParameter("sql")))
			    	{
			    		 xmlString = "<?xml version='1.0'?> \n"  +
         		        "<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n" +
         		        "<ROWSET></ROWSET>";
			    	}
			    	else
			    	{
			    		xmlUtils.errorHTML(res, "查询结果为0！");
			    		// The branch closes the connection before returning. The finally block
			    		// then finds it closed and leaves it alone.
			    		con.close();
			    		return;
			    	}
			    }			     
			
			    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			    xmlUtils.showXMLPage(res, xmlString);  
			    con.close();
			    return;
    	    }
    	    else if(cmdACT.equals("linkCluster_Loanwork"))
    	    {
    		   	if (!us.hasPriv("P_Cluster_updCluster_Loanwork")) {
    				xmlUtils.errorHTML(res, "您没有集群流通库维护的权限！"); return; }
			    // 集群分馆
			    String libsql = "select libcode,simplename from p_cluster_libcode"; 
			    // 文献类型
			    String cirtype = "select cirtype,name from p_cluster_bctype"; 
			    String localcode = "select localcode,name from p_cluster_local";
			    
			    // The initLinkLoan marker switches mod to oneXSL and runs a rownum<1 query, which
			    // returns no rows because ROWNUM starts at 1. Otherwise the ROWID row is loaded
			    // along with the lookup lists.
			    if (sql.equals("initLinkLoan"))
			    {
			    	mod = "oneXSL";
			    	sql = "select rowid,rdid from cluster_loanwork where rownum<1";
			    }
			    else
			    {
				    sql = "select l.ROWID,l.rdid,l.rdlib,l.orglib,l.orglocal,l.cirtype," +
				  		  "l.barcode,l.rulestate,l.loancount,TO_CHAR(l.loandate,'YYYY-MM-DD') as loandate,TO_CHAR(l.returndate,'YYYY-MM-DD') as returndate,TO_CHAR(l.duetime,'YYYY-MM-DD') as duetime,l.attachment " +
				  		  "from cluster_loanwork l  where l.ROWID='"+rowid+"'";
				    // The lookup lists follow the ROWID row in the order libraries, circulation
				    // types, locations.
				    sql = sql+" ]] "+libsql+" ]] " + cirtype +" ]] "+ localcode ;
			    }
			    // mod here is oneXSL for the marker case and the request's mod otherwise.
			    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
			
		        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
		
		        xmlUtils.showXMLPage(res, xmlString);
		        con.close();
		        return;
    	    }
    	    else if(cmdACT.equals("updCluster_Loanwork"))
    	    {
    		   	if (!us.hasPriv("P_Cluster_updCluster_Loanwork")) {
    				xmlUtils.errorHTML(res, "您没有集群流通库维护的权限！"); return; }
    	    	
    	    	// doSign must be present, because equals is called on it below.
    	    	String doSign = req.getParameter("doSign");               //区分修改，添加，删除的标志位  1为添加，0为修改，-1为删除
    	    	
    	    	String RDID = req.getParameter("RDID");					  //读者证号
    	    	String ROWID = rowid;                 //rowid
    	    	String BARCODE = req.getParameter("BARCODE");             //图书条码
    	    	String RULESTAT = req.getParameter("RULESTAT");           //规则状态
    	    	String LOANCOUNT = req.getParameter("LOANCOUNT");         //续借次数
    	    	String LOANDATE = req.getParameter("LOANDATE");           //借阅日期
    	    	String RETURNDATE = req.getParameter("RETURNDATE");       //归还日期
    	    	String DUETIME = req.getParameter("DUETIME");			  //应还日期
    	    	String ATTACHMENT = req.getParameter("ATTACHMENT");
    	    	String RDLIB = req.getParameter("RDLIB");				  //读者所在馆
    	    	String ORGLIB = req.getParameter("ORGLIB");				  //文献所属馆
    	    	String ORGLOCAL = req.getParameter("ORGLOCAL");			  //馆藏地点
    	    	String CIRTYPE = req.getParameter("CIRTYPE");			  //文献类型
    	    
    	    	if (doSign.equals("1"))
    	    	{
    	    		// Inserts the loan row and, in the same ]]-separated string, sets the state of
    	    		// the holding with that barcode to 3. Dates are converted with TO_DATE in
    	    		// YYYY-MM-DD. RULESTAT, LOANCOUNT and ATTACHMENT are inserted unquoted.
    	    		sql = "insert into cluster_loanwork" +
    	    				"(rdlib,orglib,orglocal,cirtype," +
    	    				"rdid,barcode,rulestate,loancount," +
    	    				"loandate,returndate,duetime,attachment)" +
    	    				"values('"+StringUtil.changeForSafeSql(RDLIB)+"','"+StringUtil.changeForSafeSql(ORGLIB)+"','"+StringUtil.changeForSafeSql(ORGLOCAL)+"','"+StringUtil.changeForSafeSql(CIRTYPE)+"'," +
    	    						"'"+StringUtil.changeForSafeSql(RDID)+"','"+StringUtil.changeForSafeSql(BARCODE)+"',"+RULESTAT+"," +
    	    						""+LOANCOUNT+"," +
    	    						"TO_DATE('"+StringUtil.changeForSafeSql(LOANDATE)+"','YYYY-MM-DD'),TO_DATE('"+StringUtil.changeForSafeSql(RETURNDATE)+"','YYYY-MM-DD'),TO_DATE('"+StringUtil.changeForSafeSql(DUETIME)+"','YYYY-MM-DD')," +
    	    						""+ATTACHMENT+")" +
    	    						" ]] update holding set state=3 where barcode='"+StringUtil.changeForSafeSql(BARCODE)+"'";
    	    	}
    	    	else if (doSign.equals("0"))
    	    	{
    	    		// Updates every column except rdid on the ROWID row and leaves holding
    	    		// untouched.
    	    		sql = "update cluster_loanwork set rdlib = '"+StringUtil.changeForSafeSql(RDLIB)+"'," +
    	    		  							   "orglib = '"+StringUtil.changeForSafeSql(ORGLIB)+"'," +
    	    		  							   "orglocal = '"+StringUtil.changeForSafeSql(ORGLOCAL)+"'," +
    	    		  							   "cirtype = '"+StringUtil.changeForSafeSql(CIRTYPE)+"'," +
    	    		  							   "barcode='"+StringUtil.changeForSafeSql(BARCODE)+"'," +
    	    		  							   "rulestate="+RULESTAT+", " +
    	    		  							   "loancount="+LOANCOUNT+", " +
    	    		  							   "loandate=TO_DATE('"+StringUtil.changeForSafeSql(LOANDATE)+"','YYYY-MM-DD')," +
    	    		  							   "returndate=TO_DATE('"+StringUtil.changeForSafeSql(RETURNDATE)+"','YYYY-MM-DD')," +
    	    		  							   "duetime=TO_DATE('"+StringUtil.changeForSafeSql(DUETIME)+"','YYYY-MM-DD')," +
    	    		  							   "attachment="+ATTACHMENT+" " +
    	    				"where ROWID='"+ROWID+"'";
    	    	}
    	    	else if (doSign.equals("-1"))
    	    	{
    	    		// Removes the ROWID loan row and, in the same string, sets the state of the
    	    		// holding with the submitted BARCODE to 2.
    	    		sql = "delete from cluster_loanwork where rowid='"+ROWID+"'" +
    	    			  " ]] update holding set state=2 where barcode='"+StringUtil.changeForSafeSql(BARCODE)+"'";
    	    	}
    	    	
    	    	// Compared with equals("-1"), which is equivalent to the matches("-1") used in the
    	    	// other branches.
    	    	retString = DbUtil.doDML(con, sql, mod);   
    	    	if (retString.equals("-1"))
    	    	{
                    xmlUtils.errorHTML(res, "操作失败！");
                } else {
                	// On success the whole statement string, including any holding update, goes to
                	// LogForCirUtil.logCirSqlBatch before the user log is written.
                	LogForCirUtil.logCirSqlBatch(sql);
                    if (doSign != null)
                    {
                    	String rdid_old = req.getParameter("RDID_OLD");
                        String barcode_old = req.getParameter("BARCODE_OLD");
                        // An insert logs the new RDID and BARCODE. An update or delete logs the
                        // separate RDID_OLD and BARCODE_OLD parameters.
                        if (doSign.equals("1")) us.log(con, "03901", "", RDID, BARCODE, ""); 
                        if (doSign.equals("0")) us.log(con, "03902", "", rdid_old, barcode_old, ""); 
                        if (doSign.equals("-1")) us.log(con, "03903", "", rdid_old, barcode_old, "");
                    }
                    xmlUtils.errorHTML(res, "操作成功！");
                }
    	    	// Closes the connection before returning. A failed operation skips both logs but
    	    	// still reaches this close.
    	    	con.close();
    	    	return;
    	    }
    	    else if(cmdACT.equals("logqueryLog_Cluster"))
    	    {
    	    	if (!us.hasPriv("P_Cluster_logqueryLog_Cluster")) {
    				xmlUtils.errorHTML(res, "您没有集群日志查询的权限！"); return; }
    	    			
    	    	// filter is placed after where as raw SQL text, so the page supplies the whole
    	    	// condition. It must be present, because equals runs before the null test. An
    	    	// empty filter skips the log query and leaves xmllist empty.
    	    	String filter = req.getParameter("filter");   				                                  
    	    	// showpage is one-based like pageNo: "1" gives index 0 for xmlAdmin.
    	    	int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
    	    		    	    	
    	    	String sqlBATCH = "";
    	    	String xmllist = "";
    	    	if (!filter.equals("") && filter != null )
    	    	{
                    sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,data6,remark,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from log_cluster where " + 
                                filter + " order by regtime desc";
                    
                    // xmlAdmin receives the filtered query, the stylesheet, 20 and the zero-based
                    // page.
                    xmllist = DbUtil.xmlAdmin(con,sqlBATCH,xsl,20,showpage);
    	    	}
    	    	
    	    	String listsql = "";
                
                listsql = "select loginid,name,roleno,libcode from p_operator ]] ";
                listsql += "select logtype,typename from log_clustertype"  + "  ]] ";
                listsql += "select libcode,simplename from p_cluster_libcode";
                    
                // The operator, log-type and library lists are loaded in one xmlBatch call,
                // whether or not a filter was given.
                xmlString = DbUtil.xmlBatch(con, listsql, xsl);
                
                if (!filter.equals("") && filter != null )
                {
	                // "-1" and "-2" produce a database-error message and "0" a no-records message.
	                // Any other result is cut down by getROW to the rows inside ROWSET, which go
	                // into XMLLIST below.
	                if (xmllist.equals("-1") || xmllist.equals("-2"))
	                {
	                	xmlString = xmlUtils.xmlMerg(xmlString,"\n<MESSAGE>数据库出错!</MESSAGE>");
	                }
	                else
	                {   
	                	if(xmllist.equals("0"))
	                	{
	                		xmlString = xmlUtils.xmlMerg(xmlString,"\n<MESSAGE>符合条件的记录不存在!</MESSAGE>");
	                	}
	                	else
	                	{
	                		xmllist = getROW(xmllist);
	                	}
	                }
                }
                // Only < is escaped, so the filter can sit as text inside the FILTER element:
                // "a<5" becomes "a&lt;5". The page gets this escaped copy back.
                filter = filter.replaceAll("<", "&lt;");
	            // Each merge appends one element. CURPAGE is showpage+1, which is the one-based
	            // number again.
	            xmlString = xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>" + (showpage+1) + "</CURPAGE>");                    
	            xmlString = xmlUtils.xmlMerg(xmlString,"\n<FILTER>" + filter + "</FILTER>");
	            xmlString = xmlUtils.xmlMerg(xmlString,"\n<XMLLIST>" + xmllist + "</XMLLIST>");
	            xmlString = xmlUtils.xmlMerg(xmlString,"\n<TABLE>log_cluster</TABLE>");
	            xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
	            // With a filter, the individual search fields are echoed back as elements,
	            // skipping any that are absent or empty.
	            if (!filter.equals("") && filter != null )
	            {	                
	                String logtype = req.getParameter("LOGTYPE");
	                String userid  = req.getParameter("USERID");
	                String stardate = req.getParameter("STARDATE");
	                String enddate  = req.getParameter("ENDDATE");
	                
	                // libcode is overwritten with the LIBCODE parameter. Nothing later in this
	                // request reads the session value.
	                libcode = req.getParameter("LIBCODE");
	                
	                if (libcode != null && !libcode.equals(""))
	                	xmlString = xmlUtils.xmlMerg(xmlString,"\n<LIBCODE>" + libcode + "</LIBCODE>");
	                 if (logtype != null && !logtype.equals(""))
		                xmlString = xmlUtils.xmlMerg(xmlString,"\n<LOGTYPE>" + logtype + "</LOGTYPE>");
	                if (userid != null && !userid.equals(""))
		                xmlString = xmlUtils.xmlMerg(xmlString,"\n<USERID>" + userid + "</USERID>");
	                if (stardate != null && !stardate.equals(""))
		                xmlString = xmlUtils.xmlMerg(xmlString,"\n<STARDATE>" + stardate + "</STARDATE>");
	                if (enddate != null && !enddate.equals(""))
		                xmlString = xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>" + enddate + "</ENDDATE>");
	              
	            }
		        xmlUtils.showXMLPage(res, xmlString);               
				con.close();
				return; 
        
    	    }
    	    else if(cmdACT.equals("logqueryLog_ClusterToExcel"))
         	{
                if (!us.hasPriv("P_Cluster_logqueryLog_Cluster")) {
                	xmlUtils.errorHTML(res, "您没有集群日志查询的权限！"); return; }
                        
                // Same filter rule as the query command. With an empty filter, sqlBATCH stays
                // empty and is still passed to btQuery.
                String filter = req.getParameter("filter");
                                                                                
                String sqlBATCH = "";                        
                if (!filter.equals("") && filter != null )
                {
                	sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,data6,remark,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from log_cluster where " + 
                            	filter + " order by regtime desc";
                }
                         
                // btQuery is called with 0, 0 and the statement. The rows are read later through
                // getRowCounts and getValue by column name.
                BulkTable bulktable = DbUtil.btQuery(con,0,0,sqlBATCH);                         
                // reset clears the buffer and the headers set at the start, including the no-cache
                // ones, before the attachment headers replace them. It has to come before
                // getOutputStream is used.
                res.reset();    
                // The attachment disposition makes the browser save the response as outlog.xls
                // instead of showing it.
                res.setHeader("Content-disposition", "attachment;filename=outlog.xls;charset=UTF-8");
                res.setContentType("application/vnd.ms-excel;charset=UTF-8");
                ServletOutputStream servletout = null;                                    
                servletout = res.getOutputStream();
        
                String title = "集群日志";            
                // The workbook is built around the servlet output stream. Its bytes are produced
                // by workbook.write at the end of the branch.
                WritableWorkbook workbook = Workbook.createWorkbook(servletout);
                // Two formats are used: a bold 14-point centred title with no border, and a
                // 10-point left-aligned format with thin borders on all sides for header and data
                // cells.
                WritableFont NormalFont = new WritableFont(WritableFont.ARIAL,10);
                WritableFont BoldFont = new WritableFont(WritableFont.ARIAL,14,WritableFont.BOLD);
                WritableCellFormat wcf_title = new WritableCellFormat(BoldFont);                
                wcf_title.setBorder(Border.NONE, BorderLineStyle.THIN);               
                wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);              
                wcf_title.setAlignment(Alignment.CENTRE);              
                wcf_title.setWrap(false);
                WritableCellFormat wcf_left = new WritableCellFormat(NormalFont);             
                wcf_left.setBorder(Border.ALL, BorderLineStyle.THIN);              
                wcf_left.setVerticalAlignment(VerticalAlignment.CENTRE);              
                wcf_left.setAlignment(Alignment.LEFT);              
                wcf_left.setWrap(false);
            
                // Sheet 0 gets twelve column widths, a title merged across columns 0 to 11 of row
                // 0, and header labels in row 1. Data starts at row 2.
                WritableSheet   sheet  = workbook.createSheet(title, 0);      
                sheet.setColumnView(0,25);
                sheet.setColumnView(1,15);
                sheet.setColumnView(2,20);
                sheet.setColumnView(3,15);
                sheet.setColumnView(4,25);
                sheet.setColumnView(5,15);
                sheet.setColumnView(6,15);
                sheet.setColumnView(7,15);
                sheet.setColumnView(8,15);
                sheet.setColumnView(9,15);
                sheet.setColumnView(10,15);
                sheet.setColumnView(11,15);
                sheet.mergeCells(0,0,11,0);        
                sheet.addCell(new Label(0, 0, title,wcf_title));
                sheet.addCell(new Label(0, 1, "日志类型",wcf_left));
                sheet.addCell(new Label(1, 1, "发生馆",wcf_left));
                sheet.addCell(new Label(2, 1, "操作人员",wcf_left));
                sheet.addCell(new Label(3, 1, "IP地址",wcf_left));
                sheet.addCell(new Label(4, 1, "操作日期",wcf_left));
                sheet.addCell(new Label(5, 1, "读者开户馆",wcf_left));
                sheet.addCell(new Label(6, 1, "读者证号",wcf_left));
                sheet.addCell(new Label(7, 1, "文献所属馆",wcf_left));
                sheet.addCell(new Label(8, 1, "书目记录号",wcf_left));
                sheet.addCell(new Label(9, 1, "条码号",wcf_left));
                sheet.addCell(new Label(10, 1, "滞纳金或者罚款",wcf_left));
                sheet.addCell(new Label(11, 1, "备注",wcf_left));
                
                
                // iRow is the next free sheet row, sheetnumber is the index of the current sheet,
                // and num counts the records placed on it.
                int iRow = 2;
                int sheetnumber=0;
                int num=0;
                int len = bulktable.getRowCounts();
                for(int i=0;i<len;i++)
                {
                    num = num + 1;
                    // A sheet takes at most 65533 records, in rows 2 to 65534, which stays within
                    // the 65,536 rows an .xls sheet allows. When the 65534th record arrives, num
                    // becomes 65534 and drops to 1, a new sheet named title plus 1 is created at
                    // index 1 with the same widths, title and headers, and iRow restarts at 2.
                    if(num > 65533)
                    {
                        num = num -65533;
                        sheetnumber+=1;
                        iRow = 2;
                        sheet = workbook.createSheet(title + sheetnumber, sheetnumber);
                        sheet.setColumnView(0,25);
                        sheet.setColumnView(1,15);
                        sheet.setColumnView(2,20);
                        sheet.setColumnView(3,15);
                        sheet.setColumnView(4,25);
                        sheet.setColumnView(5,15);
                        sheet.setColumnView(6,15);
                        sheet.setColumnView(7,15);
                        sheet.setColumnView(8,15);
                        sheet.setColumnView(9,15);
                        sheet.setColumnView(10,15);
                        sheet.setColumnView(11,15);
                        sheet.mergeCells(0,0,11,0);        
                        sheet.addCell(new Label(0, 0, title,wcf_title));  
                        sheet.addCell(new Label(0, 1, "日志类型",wcf_left));
	                    sheet.addCell(new Label(1, 1, "发生馆",wcf_left));
	                    sheet.addCell(new Label(2, 1, "操作人员",wcf_left));
	                    sheet.addCell(new Label(3, 1, "IP地址",wcf_left));
	                    sheet.addCell(new Label(4, 1, "操作日期",wcf_left));
	                    sheet.addCell(new Label(5, 1, "读者开户馆",wcf_left));
	                    sheet.addCell(new Label(6, 1, "读者证号",wcf_left));
	                    sheet.addCell(new Label(7, 1, "文献所属馆",wcf_left));
	                    sheet.addCell(new Label(8, 1, "书目记录号",wcf_left));
	                    sheet.addCell(new Label(9, 1, "条码号",wcf_left));
	                    sheet.addCell(new Label(10, 1, "滞纳金或者罚款",wcf_left));
	                    sheet.addCell(new Label(11, 1, "备注",wcf_left));
                    }                    
                    sqlBATCH = "select rowid,logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,data6,remark,to_char(regtime,'YYYY-MM-DD HH24:MI:SS') as regtimes from log_cluster order by regtime desc";                                    
                    // Columns 0 to 4 take log type, library, user, IP address and the formatted
                    // regtimes. data1 to data6 fill columns 5 to 10, and remark fills column 11.
                    // Each value is converted with toString, so getValue must not return null.
                    sheet.addCell(new Label(0, iRow, bulktable.getValue(i,"logtype").toString(),wcf_left));
                    sheet.addCell(new Label(1, iRow, bulktable.getValue(i,"libcode").toString(),wcf_left));
                    sheet.addCell(new Label(2, iRow, bulktable.getValue(i,"userid").toString(),wcf_left));
                    sheet.addCell(new Label(3, iRow, bulktable.getValue(i,"ipaddr").toString(),wcf_left));
                    sheet.addCell(new Label(4, iRow, bulktable.getValue(i,"regtimes").toString(),wcf_left));
                    sheet.addCell(new Label(5, iRow, bulktable.getValue(i,"data1").toString(),wcf_left));
                    sheet.addCell(new Label(6, iRow, bulktable.getValue(i,"data2").toString(),wcf_left));
                    sheet.addCell(new Label(7, iRow, bulktable.getValue(i,"data3").toString(),wcf_left));
                    sheet.addCell(new Label(8, iRow, bulktable.getValue(i,"data4").toString(),wcf_left));
                    sheet.addCell(new Label(9, iRow, bulktable.getValue(i,"data5").toString(),wcf_left));
                    sheet.addCell(new Label(10, iRow, bulktable.getValue(i,"data6").toString(),wcf_left));
                    sheet.addCell(new Label(11, iRow, bulktable.getValue(i,"remark").toString(),wcf_left));           
                    iRow++;                           
                }       
                // write produces the file in the output stream, close releases the workbook, and
                // flush pushes the bytes to the client. The branch does not return, so control
                // reaches the final con.close, which has no effect on a connection that is already
                // closed.
                workbook.write();  
                workbook.close();                            
                servletout.flush();                   
                con.close();
         	}
         	else if(cmdACT.equals("logstaLog_Cluster"))
         	{
         		if (!us.hasPriv("P_Cluster_logstaLog_Cluster")) {
    				xmlUtils.errorHTML(res, "您没有集群日志统计的权限！"); return; }
         		
         		String table = "log_cluster";  
         		String listsql = "";  
	            // A null sql becomes empty. Otherwise each {{table}} placeholder is replaced with
	            // log_cluster, so "from {{table}}" becomes "from log_cluster".
	            if (sql == null) sql = "";
	            else
	            {
	            	sql = dcheckUtil.replaceAll(sql, "{{table}}", table);
	            }
	            
	            listsql = "select loginid,name,roleno,libcode from p_operator ]] ";
	            // The log-type table name comes from the table name: log_cluster plus type gives
	            // log_clustertype.
	            listsql += "select logtype,typename from " + table + "type" + " ]] ";
	            // sql is appended with no separator, directly after the library query text.
	            listsql += "select libcode,simplename from p_cluster_libcode" + sql;
	            
	            xmlString = DbUtil.xmlBatch(con, listsql, xsl);
	            xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);            
	            
	            // The search fields are echoed back only when sql was sent, skipping any that are
	            // absent or empty.
	            if (sql != null && !sql.equals(""))
	            {
	                String userid = req.getParameter("USERID");
	                String stardate = req.getParameter("STARDATE");
	                String enddate = req.getParameter("ENDDATE");
	                libcode = req.getParameter("LIBCODE");
	                String check = req.getParameter("CHECK");
	                String logtype = req.getParameter("LOGTYPE");
	                
	                if (libcode != null && !libcode.equals(""))
	                	xmlString = xmlUtils.xmlMerg(xmlString,"\n<LIBCODE>" + libcode + "</LIBCODE>");
	                if (userid != null && !userid.equals(""))
	                	xmlString = xmlUtils.xmlMerg(xmlString,"\n<USERID>" + userid + "</USERID>");
	                if (stardate != null && !stardate.equals(""))
		                xmlString = xmlUtils.xmlMerg(xmlString,"\n<STARDATE>" + stardate + "</STARDATE>");
	                if (enddate != null && !enddate.equals(""))
		                xmlString = xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>" + enddate + "</ENDDATE>");
	                if (check != null && !check.equals(""))
	                	xmlString = xmlUtils.xmlMerg(xmlString,"\n<CHECK>" + check + "</CHECK>");
	                if (logtype != null && !logtype.equals(""))
	                	xmlString = xmlUtils.xmlMerg(xmlString,"\n<LOGTYPE>" + logtype + "</LOGTYPE>");
	            }
	            xmlString = xmlUtils.xmlMerg(xmlString,"\n<TABLE>" + table + "</TABLE>");
	            xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);                    
	            
	            xmlUtils.showXMLPage(res, xmlString);               
				con.close();
				return;   
            
         	}
         	else if (cmdACT.equals("linkLendStaCluster")){
         		
         		if (!us.hasPriv("P_Cluster_linkLendStaCluster")) {
        			xmlUtils.errorHTML(res, "您没有群际借还统计的权限！"); return; }
     		
                String initSQL = "select libcode,simplename from p_cluster_libcode";
     		    
                // Four statements: two log_cluster selects with rownum<1, which return no rows,
                // then the library list and the reader-type list.
                sql = "select logtype from log_cluster where rownum<1" +
                		" ]] select logtype from log_cluster where rownum<1" +
                		" ]] " + initSQL +
                		" ]] select readertype,descripe from p_cluster_rctype";
                		
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);

     	    }
         	else if (cmdACT.equals("readerLendStaCluster"))
         	{
         		if (!us.hasPriv("P_Cluster_linkLendStaCluster")) {
        			xmlUtils.errorHTML(res, "您没有集群借还统计的权限！"); return; }
         		
         		String startDate = req.getParameter("STARDATE");
     		    String endDate = req.getParameter("ENDDATE");
     		    String selLib = req.getParameter("LIBCODE");
     		    String initSQL = "select libcode,simplename from p_cluster_libcode";
     		    // The request's sql comes first, followed by the library and reader-type lists.
     		    sql = sql + " ]] " + initSQL + " ]] select readertype,descripe from p_cluster_rctype";
         		
         		xmlString = DbUtil.doSEL(con, sql, mod, xsl);
         		
         		// The rebuilt SESSION element holds STYLE, the session library code, the date
         		// range and selected library from the request, and MESSAGE set to show.
         		sessionXML = "<SESSION>\n" +
                			 "<STYLE>"+us.getStyle()+"</STYLE>\n" +
                			 "<LIBCODE>"+libcode+"</LIBCODE>\n" +
                			 "<STARDATE>" + startDate + "</STARDATE>\n" +
                			 "<ENDDATE>" + endDate + "</ENDDATE>\n" +
                			 "<MESSAGE>" + "show" + "</MESSAGE>\n" +
                			 "<SELLIB>" + selLib + "</SELLIB>\n" +
                			 "</SESSION>";
         		
         		xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);

         	}
         	
         	// Second dispatch chain. It is reached after the first chain finishes without
         	// returning. No command name appears in both chains, so a request handled above
         	// matches nothing here.
         	if (cmdACT.equals("listP_Cluster_Center"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Center")) {
    				xmlUtils.errorHTML(res, "您没有查看集群中心的权限！"); return; }

    			sql = "select p.*,rowid from p_cluster_center p";
    			
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("inputP_Cluster_Center"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Center")) {
    				xmlUtils.errorHTML(res, "您没有查看集群中心的权限！"); return; }
    			
   			 	// Same pattern as inputP_Cluster_Info, applied to p_cluster_center.
   			 	sql = "select p.*,rowid from p_cluster_center p where clustercode='' ";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
   		
    		}
    		else if(cmdACT.equals("editP_Cluster_Center"))
    		{
    			if (!us.hasPriv("P_Cluster_listP_Cluster_Center")) {
    				xmlUtils.errorHTML(res, "您没有查看集群中心的权限！"); return; }
    			
    			sql = "select p.*,rowid from p_cluster_center p where rowid='"+rowid+"'";
                
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("newP_Cluster_Center"))
    		{
    			
    			// The writing commands for p_cluster_center require P_Cluster_newP_Cluster_Center.
    			// All seven values are quoted text, PORT and LOCALCENTERCODE included.
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Center")) {
    				xmlUtils.errorHTML(res, "您没有配置集群中心的权限！"); return; }
    			
    			String clustercode = req.getParameter("CLUSTERCODE");
    			String clustername = req.getParameter("CLUSTERNAME");
    			String protocol = req.getParameter("PROTOCOL");
    			String ipaddress = req.getParameter("IPADDRESS");
    			String port = req.getParameter("PORT");
    			String rootdir = req.getParameter("ROOTDIR");
    			String localcentercode = req.getParameter("LOCALCENTERCODE");

    			
    			sql = "insert into  p_cluster_center" +
    					"(CLUSTERCODE,CLUSTERNAME,PROTOCOL,IPADDRESS,PORT,ROOTDIR,LOCALCENTERCODE) values " +
    					"('"+StringUtil.changeForSafeSql(clustercode)+"','"+StringUtil.changeForSafeSql(clustername)+"','"+StringUtil.changeForSafeSql(protocol)+"','"+StringUtil.changeForSafeSql(ipaddress)+"','"+StringUtil.changeForSafeSql(port)+"','"+StringUtil.changeForSafeSql(rootdir)+"','"+StringUtil.changeForSafeSql(localcentercode)+"')";
    			
    			 retString = DbUtil.doDML(con, sql, mod);                                  

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "增加记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "增加记录操作成功!");
                    us.log(con, "03A01", "", clustercode, ipaddress, "");
                }
    		}
    		else if(cmdACT.equals("updP_Cluster_Center"))
    		{
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Center")) {
    				xmlUtils.errorHTML(res, "您没有配置集群中心的权限！"); return; }
    			
    			String clustercode = req.getParameter("CLUSTERCODE");
    			String clustername = req.getParameter("CLUSTERNAME");
    			String protocol = req.getParameter("PROTOCOL");
    			String ipaddress = req.getParameter("IPADDRESS");
    			String port = req.getParameter("PORT");
    			String rootdir = req.getParameter("ROOTDIR");
    			String localcentercode = req.getParameter("LOCALCENTERCODE");
    			
    			// clustercode is not updated. CLUSTERCODE is read only for the log entry.
    			sql = "update p_cluster_center  set clustername = '"+StringUtil.changeForSafeSql(clustername)+"',protocol='"+StringUtil.changeForSafeSql(protocol)+
    						"',ipaddress='"+StringUtil.changeForSafeSql(ipaddress)+"',port='"+StringUtil.changeForSafeSql(port)+"',rootdir='"+StringUtil.changeForSafeSql(rootdir)+
    						"',localcentercode='"+StringUtil.changeForSafeSql(localcentercode)+"'  where rowid = '"+rowid+"'";
    			
    			retString = DbUtil.doDML(con, sql, mod);                       

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "修改记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "修改记录操作成功!");
                    us.log(con, "03A02", "", clustercode, ipaddress, "");
                }
    		}
    		else if(cmdACT.equals("delP_Cluster_Center"))
    		{
    			if (!us.hasPriv("P_Cluster_newP_Cluster_Center")) {
    				xmlUtils.errorHTML(res, "您没有配置集群中心的权限！"); return; }
    			
    			String clustercode = req.getParameter("CLUSTERCODE");
    			// Deletes by ROWID. CLUSTERCODE is read only for the log entry.
    			sql = "delete from p_cluster_center where rowid = '"+rowid+"'";
    			
    			retString = DbUtil.doDML(con, sql, mod);                             

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "删除记录操作失败!");
                } else {
                    xmlUtils.errorHTML(res, "删除记录操作成功!");
                    us.log(con, "03A03", "", clustercode, "", "");
                }
    			
    		}
    		else if (cmdACT.equals("listRdclusterloan"))
    		{
    			if(!us.hasPriv("P_Cluster_listRdclusterloan"))
    			{
    				xmlUtils.errorHTML(res, "您没有查看分集群流通记录的权限！"); return; }
    			
    		    // A missing pageNo defaults to the first page, a missing searchKey to rdid, and a
    		    // missing searchCOL to empty text.
    		    String pageNo = req.getParameter("pageNo");// 当前页索引 
    		    if (pageNo == null)
    		    	pageNo = "1";
    		  
    			int page = Integer.parseInt(pageNo) - 1;
    			
    			String searchKey = req.getParameter("searchKey");
   	       		String searchCOL = req.getParameter("searchCOL");
   	       		
   	       		if (searchCOL == null) searchCOL = "";
   	       		if (searchKey == null) searchKey = "rdid";
    			
    			// 翻页送回的语句只在本会话中由此处生成过时才用
    			Set rdclusterloanSqls = (Set) session.getAttribute("rdclusterloanSqls");
    			if (rdclusterloanSqls == null) {
    				rdclusterloanSqls = Collections.synchronizedSet(new LinkedHashSet());
    				session.setAttribute("rdclusterloanSqls", rdclusterloanSqls);
    			}
    			// A sql sent back by the page is kept only if this branch put that exact string
    			// into the set earlier. Otherwise the unfiltered rdclusterloan query is used.
    			if (sql == null || !rdclusterloanSqls.contains(sql))
    			{
                    sql = "select r.rdid,r.barcode,r.cirtype,r.orglib,r.orglocal,r.singleprice,r.totalprice," +
                    		"r.title,r.libname,TO_CHAR(r.loandate,'YYYY-MM-DD HH24:MI:SS') as loandate,TO_CHAR(r.returndate,'YYYY-MM-DD HH24:MI:SS') as returndate ," +
                    		"r.volinfo,r.callno,r.loancount,rowid from rdclusterloan r";        
    			}
    			// A non-empty searchCOL with the key rdid or barcode replaces sql with an
    			// exact-match query. For example, key barcode with value B1 gives "where
    			// r.barcode='B1'" when changeForSafeSql leaves B1 unchanged.
    			if (searchKey != null && !searchCOL.equals("") && searchKey.equals("rdid"))
    			{
    				sql = "select r.rdid,r.barcode,r.cirtype,r.orglib,r.orglocal,r.singleprice,r.totalprice," +
            		"r.title,r.libname,TO_CHAR(r.loandate,'YYYY-MM-DD HH24:MI:SS') as loandate,TO_CHAR(r.returndate,'YYYY-MM-DD HH24:MI:SS') as returndate ," +
            		"r.volinfo,r.callno,r.loancount,rowid from rdclusterloan r where r.rdid='"+StringUtil.changeForSafeSql(searchCOL)+"' ";
    			}
    			if (searchKey != null && !searchCOL.equals("") && searchKey.equals("barcode"))
    			{
    				sql = "select r.rdid,r.barcode,r.cirtype,r.orglib,r.orglocal,r.singleprice,r.totalprice," +
            		"r.title,r.libname,TO_CHAR(r.loandate,'YYYY-MM-DD HH24:MI:SS') as loandate,TO_CHAR(r.returndate,'YYYY-MM-DD HH24:MI:SS') as returndate ," +
            		"r.volinfo,r.callno,r.loancount,rowid from rdclusterloan r where r.barcode='"+StringUtil.changeForSafeSql(searchCOL)+"' ";
    			}
    			// The chosen query is recorded here, so a later page request that sends this same
    			// text back passes the check above.
    			rdclusterloanSqls.add(sql);
    			
    			// FILTER carries the chosen query for the paging links, alongside CURPAGE and the
    			// search key and value.
    			sessionXML = "<SESSION><LIBCODE>" + us.getLibcode() + "</LIBCODE>" +
	                "<STYLE>"+us.getStyle()+"</STYLE>\n" +
	                "<FILTER>"+sql+"</FILTER>" +
	                "<CURPAGE>"+(page+1)+"</CURPAGE><SEARCHCOL>"+searchCOL+"</SEARCHCOL><SEARCHKEY>"+searchKey+"</SEARCHKEY></SESSION>";

        		xmlString = DbUtil.xmlAdmin(con, sql, xsl, 20, page);
        		if (xmlString.equals("-1") || xmlString.equals("0")) {
        			// A search that finds nothing, detected by the word where in the query, shows
        			// a no-results message. The unfiltered list shows an empty ROWSET page
        			// instead.
        			if (sql.indexOf("where") != -1)
        			{
        				xmlUtils.errorHTML(res, "查询结果为0！");
        				con.close();
        				return;
        			}
        			else
        			{
        				xmlString = "<?xml version='1.0'?> \n"  +
        		        "<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n" +
        		        "<ROWSET></ROWSET>";
        			}
        		}			     
        			
        	    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        	    xmlUtils.showXMLPage(res, xmlString);

					
        	    con.close();
        	    return;  

    		}
    		else if(cmdACT.equals("inputRdclusterloan"))
    		{
    			if (!us.hasPriv("P_Cluster_newRdclusterloan")) {
    				xmlUtils.errorHTML(res, "您没有分集群流通库维护的权限！"); return; }
			    // 集群分馆
    			String libsql = "select libcode,simplename from p_cluster_libcode"; 
    			// 文献类型
    			String cirtype = "select cirtype,name from p_cluster_bctype"; 
    			String localcode = "select localcode,name from p_cluster_local";
    			    
    			// Sends an rdclusterloan select with an empty barcode condition, then the
    			// circulation-type, library and location lists, in that order.
    			sql = "select r.rdid,r.barcode,r.cirtype,r.orglib,r.orglocal,r.singleprice,r.totalprice," +
            		"r.title,r.libname,TO_CHAR(r.loandate,'YYYY-MM-DD HH24:MI:SS') as loandate,TO_CHAR(r.returndate,'YYYY-MM-DD HH24:MI:SS') as returndate ," +
            		"r.volinfo,r.callno,r.loancount,rowid from rdclusterloan r  where r.barcode='' ";
    			sql = sql +"  ]] "+cirtype+" ]] " +libsql +" ]] "+ localcode ;
    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
    			xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
    			xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("editRdclusterloan"))
    		{
    			if (!us.hasPriv("P_Cluster_newRdclusterloan")) {
    				xmlUtils.errorHTML(res, "您没有分集群流通库维护的权限！"); return; }
    			
    			String libsql = "select libcode,simplename from p_cluster_libcode"; 
			    // 文献类型
			    String cirtype = "select cirtype,name from p_cluster_bctype"; 
			    String localcode = "select localcode,name from p_cluster_local";
    			
			    sql = "select r.rdid,r.barcode,r.cirtype,r.orglib,r.orglocal,r.singleprice,r.totalprice," +
            	"r.title,r.libname,TO_CHAR(r.loandate,'YYYY-MM-DD HH24:MI:SS') as loandate,TO_CHAR(r.returndate,'YYYY-MM-DD HH24:MI:SS') as returndate ," +
            	"r.volinfo,r.callno,r.loancount,rowid from rdclusterloan r  where rowid='"+rowid+"'";
			    sql = sql +"  ]] "+cirtype+" ]] " +libsql +" ]] "+ localcode ;
    			
    			xmlString = DbUtil.doSEL(con, sql, mod, xsl);
    			xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
    			xmlUtils.showXMLPage(res, xmlString);
    		}
    		else if(cmdACT.equals("newRdclusterloan"))
    		{
    			if (!us.hasPriv("P_Cluster_newRdclusterloan")) {
    				xmlUtils.errorHTML(res, "您没有分集群流通库维护的权限！"); return; }
    			
    			String RDID = req.getParameter("RDID");              
    			String BARCODE = req.getParameter("BARCODE");   
    			String CIRTYPE = req.getParameter("CIRTYPE");  
    			String ORGLIB = req.getParameter("ORGLIB");  
    			String ORGLOCAL = req.getParameter("ORGLOCAL");  
    			String SINGLEPRICE = req.getParameter("SINGLEPRICE");         
    			String TOTALPRICE = req.getParameter("TOTALPRICE");                
    			String TITLE = req.getParameter("TITLE");         
    			String LIBNAME = req.getParameter("LIBNAME");  
    			String LOANDATE = req.getParameter("LOANDATE");  
    			String RETURNDATE = req.getParameter("RETURNDATE");  
    			String VOLINFO = req.getParameter("VOLINFO");
    			String CALLNO = req.getParameter("CALLNO");
    			String LOANCOUNT = req.getParameter("LOANCOUNT");
    			
    			// TITLE, CALLNO and VOLINFO default to empty text when absent. The other
    			// parameters go into the statement as sent.
    			if (TITLE == null) TITLE = "";
    			if (CALLNO == null) CALLNO = "";
    			if (VOLINFO == null) VOLINFO = "";
    			
    			// LOANDATE is read, but the insert stores sysdate as the loan date. RETURNDATE is
    			// parsed with to_timestamp in YYYY-MM-DD HH24:MI:SS. SINGLEPRICE, TOTALPRICE and
    			// LOANCOUNT are inserted unquoted.
    			sql = "insert into  rdclusterloan" +
    					"(RDID,BARCODE,CIRTYPE,ORGLIB,ORGLOCAL,SINGLEPRICE,TOTALPRICE," +
    					"TITLE,LIBNAME,LOANDATE," +
    					"RETURNDATE,VOLINFO,CALLNO," +
    					"LOANCOUNT) " +
    					"values ('"+StringUtil.changeForSafeSql(RDID)+"','"+StringUtil.changeForSafeSql(BARCODE)+"','"+StringUtil.changeForSafeSql(CIRTYPE)+"','"+StringUtil.changeForSafeSql(ORGLIB)+"','"+StringUtil.changeForSafeSql(ORGLOCAL)+"',"+SINGLEPRICE+","+TOTALPRICE+"," +
    							"'"+StringUtil.changeForSafeSql(TITLE)+"','"+StringUtil.changeForSafeSql(LIBNAME)+"',sysdate," +
    							"to_timestamp('"+StringUtil.changeForSafeSql(RETURNDATE)+"','YYYY-MM-DD HH24:MI:SS'),'"+StringUtil.changeForSafeSql(VOLINFO)+"','"+StringUtil.changeForSafeSql(CALLNO)+"'," +
    							""+LOANCOUNT+")";

    			retString = DbUtil.doDML(con, sql, mod);                                  

                if (retString.matches("-1")) {

                    xmlUtils.errorHTML(res, "增加记录操作失败!");
                } else {
                	// On success the statement is passed to LogForCirUtil.logCirSqlBatch before
                	// the message and the user log.
                	LogForCirUtil.logCirSqlBatch(sql);
                    xmlUtils.errorHTML(res, "增加记录操作成功!");
                    us.log(con, "03B01", "", RDID, BARCODE, "");
                }
    		}
    		else if(cmdACT.equals("updRdclusterloan"))
    		{
    			if (!us.hasPriv("P_Cluster_newRdclusterloan")) {
    				xmlUtils.errorHTML(res, "您没有分集群流通库维护的权限！"); return; }
    			
    			String RDID = req.getParameter("RDID");              
    			String BARCODE = req.getParameter("BARCODE");   
    			String CIRTYPE = req.getParameter("CIRTYPE");  
    			String ORGLIB = req.getParameter("ORGLIB");  
    			String ORGLOCAL = req.getParameter("ORGLOCAL");  
    			String SINGLEPRICE = req.getParameter("SINGLEPRICE");         
    			String TOTALPRICE = req.getParameter("TOTALPRICE");                
    			String TITLE = req.getParameter("TITLE");         
    			String LIBNAME = req.getParameter("LIBNAME");  
    			String LOANDATE = req.getParameter("LOANDATE");  
    			String RETURNDATE = req.getParameter("RETURNDATE");  
    			String VOLINFO = req.getParameter("VOLINFO");
    			String CALLNO = req.getParameter("CALLNO");
    			String LOANCOUNT = req.getParameter("LOANCOUNT");
    			
    			if (TITLE == null) TITLE = "";
    			if (CALLNO == null) CALLNO = "";
    			if (VOLINFO == null) VOLINFO = "";

    			// Unlike the insert, the update writes LOANDATE from the request, parsed with the
    			// same timestamp format as RETURNDATE.
    			sql = "update rdclusterloan  set RDID = '"+StringUtil.changeForSafeSql(RDID)+"',BARCODE = '"+StringUtil.changeForSafeSql(BARCODE)+"',CIRTYPE='"+StringUtil.changeForSafeSql(CIRTYPE)+"',ORGLIB='"+StringUtil.changeForSafeSql(ORGLIB)+"',ORGLOCAL='"+StringUtil.changeForSafeSql(ORGLOCAL)+"'," +
    					"SINGLEPRICE="+SINGLEPRICE+",TOTALPRICE="+TOTALPRICE+",TITLE='"+StringUtil.changeForSafeSql(TITLE)+"',LIBNAME='"+StringUtil.changeForSafeSql(LIBNAME)+"',LOANDATE=to_timestamp('"+StringUtil.changeForSafeSql(LOANDATE)+"','YYYY-MM-DD HH24:MI:SS')," +
    					"RETURNDATE=to_timestamp('"+StringUtil.changeForSafeSql(RETURNDATE)+"','YYYY-MM-DD HH24:MI:SS'),VOLINFO='"+StringUtil.changeForSafeSql(VOLINFO)+"',CALLNO='"+StringUtil.changeForSafeSql(CALLNO)+"',LOANCOUNT="+LOANCOUNT+" " +
    					" where rowid = '"+rowid+"'";
    			
    			retString = DbUtil.doDML(con, sql, mod);

    		    if (retString.matches("-1")) {

    		        xmlUtils.errorHTML(res, "修改记录操作失败!");
    		    } else {
    		    	LogForCirUtil.logCirSqlBatch(sql);
    		        xmlUtils.errorHTML(res, "修改记录操作成功!");
    		        // The log uses RDID_OLD and BARCODE_OLD, not the new values.
    		        us.log(con, "03B02", "", req.getParameter("RDID_OLD"), req.getParameter("BARCODE_OLD"), "");
    		    }
    		}
    		else if(cmdACT.equals("delRdclusterloan"))
    		{
    			if (!us.hasPriv("P_Cluster_newRdclusterloan")) {
    				xmlUtils.errorHTML(res, "您没有分集群流通库维护的权限！"); return; }
    			
    			// The delete uses only ROWID. RDID_OLD and BARCODE_OLD are read only for the user
    			// log.
    			String RDID = req.getParameter("RDID_OLD");              
    			String BARCODE = req.getParameter("BARCODE_OLD");   
    			sql = "delete from rdclusterloan where rowid = '"+rowid+"'";

    			retString = DbUtil.doDML(con, sql, mod);                             
    			
    		    if (retString.matches("-1")) {

    		        xmlUtils.errorHTML(res, "删除记录操作失败!");
    		    } else {
    		    	LogForCirUtil.logCirSqlBatch(sql);
    		        xmlUtils.errorHTML(res, "删除记录操作成功!");
    		        us.log(con, "03B03", "", RDID, BARCODE, "");
    		    }
    		}

         		

    	    // Reached by the branches that do not return themselves.
    	    con.close();
    		
    	} catch (Exception e) { throw new ServletException(e.toString()); }finally {
			  // The catch above rethrows every exception as a ServletException built from
			  // e.toString(), without attaching the original as its cause. This finally block then
			  // closes a connection that is still open and ignores an SQLException raised while
			  // closing.
			  try {
				  if (con != null && !con.isClosed()) 
				    	 con.close(); }
			  catch(SQLException e) {
				  con = null; }
		  }   
    	
    }


    /**
     * GET and POST are handled the same way, so any command may arrive by either method.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
