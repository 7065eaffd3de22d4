/*
 * Serves one HTTP endpoint that manages roles, operator accounts, operator passwords, personal
 * settings and IP limit rows, and picks the action from the cmdACT parameter. Every GET or POST
 * goes through processRequest. It requires a UserSession stored under the session attribute op,
 * borrows one connection from the shared DbConnectionCache, runs the chosen branch and releases
 * the connection on every exit. Reads go through DbUtil query helpers and return XML, which is
 * merged with the user's session XML before xmlUtils writes it. Writes go through DbUtil DML
 * helpers, where a result of -1 means failure, and each successful write is logged through the
 * UserSession.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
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
 * Keeps no per-request state: the two fields are set once and shared by all concurrent requests,
 * and everything else lives in locals of processRequest.
 */
public class SysOperator extends HttpServlet 
{
	/**
	 * Connection cache fetched once in init; processRequest takes one connection from it per
	 * request and relies on its finally block to close that connection.
	 */
	DbConnectionCache cp;
	/**
	 * Compared with the session's library code; when the two are equal, the list queries drop the
	 * per-library filter and return rows of every library.
	 */
	String glib="999";
	/**
	 * Fetches the connection cache singleton before any request is served. Any failure is rethrown
	 * as a ServletException, so the container never puts the servlet into service with a null cp.
	 */
	public void init(ServletConfig config) throws ServletException 
	{
                super.init(config);
                try
                {
                	cp = DbConnectionCache.getInstance();
                }
                catch(Exception e)
                {
                	throw(new ServletException(e.toString()));
                }
        }
        public void destroy() 
	{
	}
        /**
         * Dispatches on cmdACT through one chain of string comparisons, and a value matching no
         * branch gets no response body. Each write branch first checks a named privilege, then
         * runs its SQL, then logs the change and reports the result as an HTML message or an XML
         * page.
         */
        protected void processRequest(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException 
        {

        	// The request encoding must be set before the first getParameter call; otherwise
        	// Chinese text in form fields would be decoded with the container default.
        	req.setCharacterEncoding("UTF-8");
            // Together these three headers stop browsers and proxies from caching the pages, so a
            // list shown after an edit is always fetched again.
            res.setHeader("Cache-Control","no-cache");
        	res.setHeader("Pragma","no-cache");
        	res.setDateHeader("Expires", 0);
        	String xmlString="";
        	String retString="";
                String cmdACT=req.getParameter("cmdACT");
        	String sql=req.getParameter("sql");
        	String mod=req.getParameter("mod");
        	String xsl=req.getParameter("xsl");
                String httpXML="";
        	// getSession(true) creates a session when none exists, so a first-time visitor reaches
        	// the null check below instead of failing here.
        	HttpSession session = req.getSession(true); 
        	UserSession us = (UserSession)session.getAttribute("op");
        	// A session without the op attribute has no logged-in user. The redirect happens
        	// before any connection is taken, so nothing needs closing.
        	if(us==null)
        	{
        		res.sendRedirect("noLogin.html");
        		return;
        	}
        	// Set before any branch calls us.log, so every log entry written during this request
        	// goes to log_sys.
        	us.setLogtab("log_sys");

        	// Read once per request. Branches that append FLAG or SETWORKSITE change only this
        	// local copy, not the XML held by the session object.
        	String sessionXML=us.getSessionXML();
        	String UserLib=us.getLibcode();

        	Connection con=null;
        	try
	        {
                    // From here on, every exit must leave con closed: early returns close it
                    // explicitly, and the finally block closes it if it is still open.
                    con=cp.getConnection();
                    // This test stands outside the else-if chain that follows. When it matches,
                    // all later comparisons fail, so only this page is written.
                    if(cmdACT.equals("getSessionInfo")){
                        // No query runs: the session XML alone is wrapped in a ROWSET and rendered
                        // with the stylesheet named by xsl.
                        xmlString="<ROWSET>\n"+sessionXML+"</ROWSET>\n";
                        xmlUtils.showXSLPage(res,xmlString,xsl);
                    }
                    if(cmdACT.equals("listROLES"))
                        {
                            if(us.hasPriv("SysOperator_listROLES") ==false)
                            {
                                xmlUtils.errorHTML(res,"您没有角色管理的权限！");
                                con.close();
                                return;
                            }

                            // Users of the glib library see every role. Others see the roles
                            // tagged 999 plus their own library's roles; for example, UserLib 002
                            // yields libcode='999' or libcode='002'.
                            if(UserLib.equals(glib))
                                sql="select a.*,rowid from p_roles a";
                            else
                                sql="select a.*,rowid from p_roles a where libcode='999' or libcode='"+UserLib+"'";
                            
                            // doSEL takes its output mode from mod and the stylesheet name from
                            // xsl. The resulting XML is merged with the session XML so that one
                            // document carries both.
                            xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                            xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                            xmlUtils.showXMLPage(res,xmlString);
                        }
                    else if(cmdACT.equals("showROLES"))
                    {
                        // The show, input and edit role branches share one path: they run the
                        // statement given in the sql parameter and return the result merged with
                        // the session XML, with no privilege check.
                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("inputROLES"))
                    {
                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("editROLES"))
                    {
                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("editROCOMPETS"))
                    {
                        // Queries with sqlsel instead of sql, and adds a FLAG element holding the
                        // flag parameter to the local session XML before merging.
                        String sqlsel=req.getParameter("sqlsel");
                    	String flag=req.getParameter("flag");
                        xmlString=DbUtil.doSEL(con,sqlsel,mod,xsl);
                        sessionXML+="<FLAG>"+flag+"</FLAG>";
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("newROLES"))
                    {
                        if(us.hasPriv("SysOperator_newROLES") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有增加角色的权限！");
                            con.close();
                            return;
                        }
                        // A result of -1 means failure. matches requires the whole string to be
                        // -1, so any other value, including other negative numbers, counts as
                        // success.
                        retString=DbUtil.doDML(con,sql,mod);
                        if(retString.matches("-1"))
                            xmlUtils.errorHTML(res,"新增记录操作失败!");
                        else
                        {                            
                            // Logged only after a successful insert; the role number comes from
                            // the ROLENO form field.
                            us.log(con, "00201", "null",
							req.getParameter("ROLENO"),
							"", "");
                            String sqlsel=req.getParameter("sqlsel");
                            String flag=req.getParameter("flag");
                            // Only when both sqlsel and flag are non-empty is sqlsel queried again
                            // in batchXSL mode and returned with FLAG; otherwise a plain success
                            // message is shown.
                            if(sqlsel != null && !sqlsel.equals("") && flag != null && !flag.equals(""))
                            {
                            xmlString=DbUtil.doSEL(con,sqlsel,"batchXSL",xsl);
                            sessionXML+="<FLAG>"+flag+"</FLAG>";
                            xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                            xmlUtils.showXMLPage(res,xmlString);
                            }
                            else
                                xmlUtils.errorHTML(res,"新增记录操作成功 !");
                        }
                    }
                    else if(cmdACT.equals("updROLES"))
                    {
                        if(us.hasPriv("SysOperator_updROLES") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没修改角色的权限！");
                            con.close();
                            return;
                        }
                        retString=DbUtil.doDML(con,sql,mod);
                        if(retString.matches("-1"))
                            xmlUtils.errorHTML(res,"修改记录操作失败!");
                        else
                        {
                            // The updated row is identified in the log by the rid parameter, not
                            // by a role number.
                            us.log(con, "00202", "null",
							req.getParameter("rid"),
							"", "");
                            String sqlsel=req.getParameter("sqlsel");
                            String flag=req.getParameter("flag");
                            if(sqlsel != null && !sqlsel.equals("") && flag != null && !flag.equals(""))
                            {
                                xmlString=DbUtil.doSEL(con,sqlsel,"batchXSL",xsl);
                                sessionXML+="<FLAG>"+flag+"</FLAG>";
                                xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                                xmlUtils.showXMLPage(res,xmlString);
                            }
                            else
                                xmlUtils.errorHTML(res,"修改记录操作成功!");
                        }
                    }
                    else if(cmdACT.equals("delROLES"))
                    {
                        if(us.hasPriv("SysOperator_delROLES") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没删除角色的权限！");
                            con.close();
                            return;
                        }
                        retString=DbUtil.doDML(con,sql,mod);
                        if(retString.matches("-1"))
                            xmlUtils.errorHTML(res,"删除记录操作失败!");
                        else
                        {
                            us.log(con, "00203", "null",
							req.getParameter("rid"),
							"", "");
                            // After a delete, the browser is redirected to this servlet's
                            // listROLES action in oneXSL mode with listROLES.xsl, so the list is
                            // rebuilt from the database.
                            res.sendRedirect("SysOperator?cmdACT=listROLES&mod=oneXSL&xsl=listROLES.xsl");
                        }
                    }
                    else if(cmdACT.equals("listOPERATORS"))
                    {
                        if(us.hasPriv("SysOperator_listOPERATORS") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有操作员管理的权限！");
                            con.close();
                            return;
                        }

                        // col, val, filter and sign default to empty strings, so the comparisons
                        // below never see null. pageNum stays 0 when absent; a non-numeric value
                        // throws NumberFormatException, which ends as a ServletException.
                        String col    = req.getParameter("col");
                        String val    = req.getParameter("val");
                        String filter = req.getParameter("filter");
                        String sign   = req.getParameter("sign");
                        int pageNum = 0;
                        if(req.getParameter("pageNum") != null)
                        pageNum = Integer.parseInt(req.getParameter("pageNum"));
                        if(col==null)col="";
                        if(val==null)val="";
                        if(filter==null)filter="";
                        if(sign==null)sign="";
                        String orderType = req.getParameter("orderType");
			// Only two sort orders can reach the SQL: DEPARTMENT becomes a pinyin collation on
			// department, and any other value, empty or not, falls back to LOGINID.
			if(orderType==null || orderType.equals(""))
				orderType = "LOGINID";
			else
			{
				if(orderType.equals("DEPARTMENT"))
					orderType = "nlssort(department,'NLS_SORT=SCHINESE_PINYIN_M')" ;
				else
					orderType = "LOGINID" ;
			}
                	// Rows are always grouped by libcode first, so the chosen order applies only
                	// within each library.
                	String sqlOrder = " order by libcode,"+orderType;
                        String xmlStringNull="";
                        // Fallback document with zero totals and a single empty page. It is used
                        // when the paged query returns -1 or 0, so the stylesheet still receives a
                        // complete NAVBAR.
                        xmlStringNull="<?xml version = '1.0'?><?xml-stylesheet href='"+xsl+"' type='text/xsl'?>";
                        xmlStringNull+="<ROWSET><NAVBAR><TOTALROWS>0</TOTALROWS><PAGES>1</PAGES><PAGEROWS>0</PAGEROWS>";
                        xmlStringNull+="<CURPAGE>0</CURPAGE><PAGE><NUM>1</NUM></PAGE></NAVBAR><VAL></VAL></ROWSET>";
                        String sqlLocal="";
                        // For glib users, neither query has a where clause and local codes of all
                        // libraries are listed. Other users get both lists limited to their
                        // libcode. This choice also decides below whether the search filter opens
                        // with where or with and.
                        if(UserLib.equals(glib))
                        {
                            sql  = "select RECNO,LIBCODE,LOGINID,ROLENO,NAME,EMAIL,TELNO,CTRLAREA,MARCNAME,BOOKTYPE,ORDERBATCH,CHECKBATCH,AQUTMP,CALTMP,Z3950ADD,WORKSITE,STYLE,";
                            sql += "RDPHOTOTIMEOUT,rowid,iplimit,sign,department from p_operator";
                            sqlLocal="select localcode,name from p_local order by libcode asc,localcode asc";
                        }
                        else
                        {
                            sql="select RECNO,LIBCODE,LOGINID,ROLENO,NAME,EMAIL,TELNO,CTRLAREA,MARCNAME,BOOKTYPE,ORDERBATCH,CHECKBATCH,AQUTMP,CALTMP,Z3950ADD,WORKSITE,STYLE,";
                            sql+="RDPHOTOTIMEOUT,rowid,iplimit,sign,department from p_operator where  libcode='"+UserLib+"'";
                            sqlLocal="select localcode,name from p_local where libcode='"+UserLib+"' order by localcode";
                        }
                        // The local-code list is fetched as XML and passed through chopHeader
                        // before being nested inside LOCALXML further down.
                        String xmlLocal=xmlUtils.chopHeader(DbUtil.xmlQuery(con, sqlLocal));
                        // Only sign=search rebuilds the filter. Otherwise the filter parameter is
                        // appended unchanged and also echoed back in the FILTER element.
                        if(sign.equals("search"))
                        {
		        	// worksite holds a semicolon-separated list, so both the column and the value
		        	// are wrapped in semicolons to match whole entries. For example, worksite
		        	// A1;B2 becomes ;A1;B2;, val A1 matches through %;A1;%, and val A matches
		        	// nothing. Other columns use a prefix match, so col NAME with val Li gives
		        	// NAME like 'Li%'.
		        	if(col.equals("worksite"))
		        		filter = " ('"+';'+"' ||worksite ||'"+';'+"') like '%"+';'+val+';'+"%'";
		        	else
		        		filter=" "+col+" like '"+val+"%'";
		        	// The glib query has no where clause yet, so the filter must open one. The
		        	// library-limited query already has where libcode=..., so the filter is joined
		        	// with and.
		        	if(UserLib.equals(glib))
		        		filter = " where "+filter;
		        	else
		        		filter= " and "+filter;
			}
                        sql+=filter+sqlOrder;
                        // Fetches page pageNum at 200 rows per page. The result is either XML or
                        // one of the strings -1 and 0 tested next.
                        xmlString = DbUtil.xmlAdmin(con,sql,xsl,200,pageNum);
                        // On success the filter text is merged back inside CDATA, so its quotes
                        // and % signs survive in the XML.
                        if (xmlString.equals("-1") || xmlString.equals("0") ) 
                            xmlString = xmlStringNull;
                        else
                            xmlString = xmlUtils.xmlMerg(xmlString,"<FILTER><![CDATA["+filter+"]]></FILTER>");
                        // ORDERBY carries the resolved sort expression, not the raw parameter, and
                        // is merged even into the fallback document.
                        xmlString= xmlUtils.xmlMerg(xmlString,"<ORDERBY>"+orderType+"</ORDERBY>");
                        xmlString=xmlUtils.xmlMerg(xmlString,"<LOCALXML>"+xmlLocal+"</LOCALXML>");
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("listOPERATORSNew"))
                    {
                        // Guarded by the same privilege as listOPERATORS.
                        if(us.hasPriv("SysOperator_listOPERATORS") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有操作员管理的权限！");
                            con.close();
                            return;
                        }
                        String countsql = "" ;
                        String val1 = req.getParameter("val1") ;
                        String val2 = req.getParameter("val2") ;
                        boolean search = false ;
                        String condition = "" ;
                        // A search needs a non-empty column name in val1 and any non-null val2. It
                        // matches val2 anywhere in that column, so val1 NAME with val2 an gives
                        // NAME like '%an%'.
                        if(val1 != null && val2 != null && ! val1.equals(""))
			{                                      
				search=true;
			}
                        // As in listOPERATORS, the condition opens with where for glib users and
                        // with and for others, because only the latter query already has a where
                        // clause. countsql uses the same condition, so the total agrees with the
                        // listed rows.
                        if(UserLib.equals(glib))
                        {

		        	if(search)
		        	{
                                    condition += " where " + val1 + " like '%"+val2+"%'" ;
                		}
		        	sql  = "select RECNO,LIBCODE,LOGINID,ROLENO,NAME,EMAIL,TELNO,CTRLAREA,ISDISPLAYNAME,ELEREADRULE,WORKSITE,STYLE,";
		        	sql += "RDPHOTOTIMEOUT,rowid,iplimit from p_operator"+ condition + " order by loginid asc";
		            countsql = "select count(*) from p_operator" + condition ;

                        }
                        else
                        {
                        	if(search)
                                {
		        		condition += " and " + val1 + " like '%"+val2+"%'" ;
                		}
		            	sql="select RECNO,LIBCODE,LOGINID,ROLENO,NAME,EMAIL,TELNO,CTRLAREA,ISDISPLAYNAME,ELEREADRULE,WORKSITE,STYLE,";
		        	sql+="RDPHOTOTIMEOUT,rowid,iplimit from p_operator where  libcode='"+UserLib+"'" + condition + " order by loginid asc";
		        	countsql = "select count(*) from p_operator where  libcode='"+UserLib+"'" + condition ;
                        }



                        String start = req.getParameter("start") ;
                        String limit = req.getParameter("limit") ;
                        // Paging is used only when limit is non-empty and not 0. start is then
                        // required too, because Integer.parseInt(null) throws. The page index is
                        // start divided by limit: start 40 with limit 20 gives page 2, and a start
                        // that is not a multiple of limit is rounded down.
                        if(limit != null && ! limit.equals("") && ! limit.equals("0"))
                        {
                            int index = Integer.parseInt(start) ;
                            int pagerows = Integer.parseInt(limit) ;
                        	xmlString = DbUtil.xmlAdmin(con,sql,countsql,xsl,pagerows,index/pagerows);
                    	}
                    	else
                    	{
                    		// Without a limit, all matching rows are returned at once in oneXML
                    		// mode.
                    		xmlString = DbUtil.doSEL(con,sql,"oneXML",xsl);
                    	}

                    	// A result of 0 is replaced by an empty ROWSET, so the merge below still
                    	// has a root element.
                    	if(xmlString.equals("0"))
                    	{
                        	xmlString = "<?xml version = '1.0'?>\n<ROWSET></ROWSET>\n";
                    	}

                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);

                        xmlUtils.showXMLPage(res, xmlString);


                    }
                    else if(cmdACT.equals("showOPERATORS"))
                    {
                        // Same path as the role read branches: the sql parameter runs as given and
                        // is merged with the session XML.
                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("inputOPERATORS"))
                    {
                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("editOPERATORS"))
                    {
                        String sqladd = "";
                        String libTmpStr = "";
                        String sqlEleRead = "";
                        // rid is placed unquoted into several subqueries, so it must be the
                        // numeric record number.
                        String id=req.getParameter("rid");
                        // Compares with the literal 999 instead of glib; the two hold the same
                        // value in this class.
                        if(us.getLibcode().equals("999"))
                        {
                        	// sqladd already ends with ]], so it can sit between the library query
                        	// and the role queries that follow.
                        	sqladd = "select localcode,name from p_local ]] ";
                        	libTmpStr = " where ";
                        	sqlEleRead = "select libcode,ruleno,rulename from P_elereadingrule";
                        }
                        else
                        {
                        	sqladd = "select localcode,name from p_local where libcode='"+us.getLibcode()+"' ]] ";
                                // For users outside library 999, libTmpStr ends in and, which
                                // leaves room for the roleno condition; for 999 users it is only
                                // where.
                                libTmpStr = "where (libcode='999' or libcode='"+us.getLibcode()+"') and ";
                                sqlEleRead = "select libcode,ruleno,rulename from P_elereadingrule where libcode='"+us.getLibcode()+"'";
                        }

                        // Builds seven queries joined by ]] for a single doSEL call. In order:
                        // reading rules, the operator row, all libraries, local codes, the roles
                        // the operator lacks, the roles the operator holds, and the operator's
                        // return library and local code entries.
                        sql = sqlEleRead+" ]] select * from p_operator where recno = "+id+" ]] ";
                        sql = sql + "select libcode, simplename from p_libcode order by libcode]] "+ sqladd ;
                        sql = sql + "select * from p_roles "+libTmpStr+" roleno not in  (select roleno from p_op_roles where operatorrecno = "+id+")" + " ]] " ;
                        sql = sql + "select * from p_roles "+libTmpStr+" roleno in  (select roleno from p_op_roles where operatorrecno = "+id+")" + " ]] " ;
                        sql = sql + "select * from RETURNLIBCODELOCAL where loginid=(select loginid from p_operator where recno="+id+") order by libcode";

                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    //保存操作员对应的分馆/流通点(returnLibcodeLocal)
                    else if(cmdACT.equals("saveReturnLibcodeLocalcode"))
                    {
                            // mesStr stays empty when returnStr is missing or empty; nothing is
                            // changed and an empty MESSAGE is returned.
                            String mesStr = "";
                            String returnStr = req.getParameter("returnStr");
                            String loginid = req.getParameter("loginid");
                           if(returnStr != null && !"".equals(returnStr))
                           {
                                //删除原有的记录
                            DbUtil.sqlDML(con, "delete from returnLibcodeLocal where loginid='"+loginid+"'");
                            String insertSql = "";
                            // returnStr is a list of libcode,localcode pairs separated by
                            // semicolons; for example, L1,A;L2,B yields two inserts. Each insert
                            // ends in ]], and batchDML runs them together. A pair without a comma
                            // makes arr[1] throw, which surfaces as a ServletException after the
                            // delete has already run.
                            for(String libcodeAndLocalcodeStr : returnStr.split(";"))
                            {
                                String[] arr = libcodeAndLocalcodeStr.split(",");
                                String libcode = arr[0].trim();
                                String localcode = arr[1].trim();
                                insertSql += " insert into returnLibcodeLocal(loginid, libcode, localcode) values('"+loginid+"', '"+libcode+"', '"+localcode+"') " + "]]" ;
                            }
                            String resultStr = DbUtil.batchDML(con, insertSql);
                            if(resultStr.matches("-1"))
                            {
                                mesStr = "保存失败!";
                            }
                            else
                            {
                                mesStr = "保存成功!";
                            }
                        }

                        xmlString="<MESSAGE>"+mesStr+"</MESSAGE>";

                        xmlUtils.showXMLPage(res,xmlString);

                    }                    
                    else if(cmdACT.equals("editOPERATORS_roles"))
                    {
                        String libTmpStr = "";
                        String id=req.getParameter("rid");
                        if(us.getLibcode().equals("999"))
                        {
                            		libTmpStr="";
                        }
                        else
                        {
                                libTmpStr = "(libcode='999' or libcode='"+us.getLibcode()+"') and";
                        }

                        // rid 0 gets its own queries: all visible roles, plus the p_op_roles rows
                        // for operator 0. Users of library 999 get no library filter; others see
                        // roles of library 999 and of their own library.
                        if(id.equals("0"))
                        {
                            if(libTmpStr.equals(""))
                                sql="select * from p_roles ]] select roleno from p_op_roles where operatorrecno = "+id;
                            else
                            {
                                sql="select * from p_roles where (libcode='999' or libcode='"+us.getLibcode()+"') ]] select roleno from p_op_roles where operatorrecno = "+id;
                            }
                        }
                        else
                        {

                            // Any other rid splits the roles into those the operator lacks and
                            // those it holds. libTmpStr is either empty or ends in and, so the
                            // where clause reads correctly in both cases.
                            sql = "select * from p_roles where "+libTmpStr+" roleno not in  (select roleno from p_op_roles where operatorrecno = "+id+")" + " ]] " ;
                            sql = sql + "select * from p_roles where "+libTmpStr+" roleno in  (select roleno from p_op_roles where operatorrecno = "+id+")" ;
                        }
                        xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                        xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                        xmlUtils.showXMLPage(res,xmlString);
                    }
                    else if(cmdACT.equals("newOPERATORS"))
                    {
                        if(us.hasPriv("SysOperator_newOPERATORS") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有增加操作员的权限！");
                            con.close();
                            return;
                        }
                        // Optional statements that link roles to the new operator.
                        String roleSql=req.getParameter("inRoleSql");
                        String recno="";
                        String retStr="";
                        // The new record number is drawn from p_operator_sq before the insert. It
                        // replaces every {{recno}} placeholder in both the operator SQL and the
                        // role SQL, so the role rows point at the operator just created.
                        recno=DbUtil.sqlSELECT(con,"select p_operator_sq.nextval from dual");
                        sql=dcheckUtil.replaceAll(sql,"{{recno}}",recno);
                        retString=DbUtil.doDML(con,sql,mod);
                        if(retString.matches("-1"))
                            xmlUtils.errorHTML(res,"新增记录操作失败!");
                        else
                        {
                            if(roleSql != null && !roleSql.equals(""))
                            {   
                                roleSql=dcheckUtil.replaceAll(roleSql,"{{recno}}",recno);
                                // Several role statements joined by ]] switch the mode to
                                // batchDML; a single statement keeps the mode from the request.
                                if (roleSql.indexOf("]]") != -1)
                                    mod = "batchDML";
                                retStr=DbUtil.doDML(con,roleSql,mod);
                            }

                            us.log(con, "00101", "null",
							recno,
							req.getParameter("LOGINID"),
							"");
                            // retStr stays empty when no role SQL was sent, which counts as
                            // success. A -1 from the role step leaves the new operator in place
                            // and only shows a warning.
                            if(retStr.matches("-1"))
                                xmlUtils.errorHTML(res,"新增操作员操作成功,但角色关联表失败 ,请修改操作员的角色!");
                            else
                                xmlUtils.errorHTML(res,"新增记录操作成功 !");
                        }
                    }
                    else if(cmdACT.equals("newOPERATORS_ext"))
                    {
                        if(us.hasPriv("SysOperator_newOPERATORS") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有增加操作员的权限！");
                            con.close();
                            return;
                        }
                        // Handles recno as newOPERATORS does, but the role links come from
                        // roleAdd, a semicolon-separated list of role numbers. For example, R1;R2
                        // appends two p_op_roles inserts after ]], and the operator insert and its
                        // roles go to doDML as one string.
                        String recno = DbUtil.sqlSELECT(con,"select p_operator_sq.nextval from dual");
                        sql=dcheckUtil.replaceAll(sql,"{{recno}}",recno);
                        String roleAddStr = req.getParameter("roleAdd");
                        if(roleAddStr != null)
                        {
                            String roles[] = roleAddStr.split(";");
                            for(int i = 0 ; i < roles.length ; i ++)
                            {
                                sql += " ]] insert into  p_op_roles values("+recno+",'"+roles[i]+"')" ;
                            }
                        }
                        retString=DbUtil.doDML(con,sql,mod);
                        if(retString.matches("-1"))
                            xmlUtils.errorHTML(res,"新增记录操作失败!");
                        else
                        {
                            us.log(con, "00101", "null",
							recno,
							req.getParameter("LOGINID"),
							"");
                            xmlUtils.errorHTML(res,"新增记录操作成功 !");
                        }
                    }
                    else if(cmdACT.equals("updOPERATORS"))
                    {
                        if(us.hasPriv("SysOperator_updOPERATORS") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有 修改操作员的权限！");
                            con.close();
                            return;
                        }
                        // The display-name and worksite-display settings are copied into the
                        // current user's session only when present and not -1, whichever operator
                        // is being edited.
                        String isDisplayName=req.getParameter("newIsDisplayName");
                        if(isDisplayName != null && !isDisplayName.equals("-1"))
                        {
                            us.setIsDisplayName(isDisplayName);
                        }
                        String isShowWorksite=req.getParameter("newIsShowworksite");
                        if(isShowWorksite != null && !isShowWorksite.equals("-1"))
                        {
                            us.setIsshoworksite(isShowWorksite);
                        }
                      
                        //修改的是当前操作员时，同步更新会话中的流通点
                        String workSet = req.getParameter("WORKSITE");
                        if(workSet == null)
                        	workSet = "";
                        String loginid = req.getParameter("LOGINID");
                        // setSessionXML must run after setWorkSite so the cached session XML
                        // includes the new value, and setAttribute then stores the object back
                        // under op.
                        if(loginid != null && us.getLoginID().equals(loginid))	
                        {            
                            us.setWorkSite(workSet);
 	                        us.setSessionXML();
 	                        session.setAttribute("op",us);
 	                    }
 	                    
                        retString=DbUtil.doDML(con,sql,mod);
                        if(retString.matches("-1"))
                            xmlUtils.errorHTML(res,"修改记录操作失败!");
                        else
                        {                            
                            // Logged with rid and the lowercase loginid parameter, which is a
                            // different field from the LOGINID read above.
                            us.log(con, "00102", "null",
							req.getParameter("rid"),
							req.getParameter("loginid"),
							"");	
            			             xmlUtils.errorHTML(res,"修改记录操作成功!");
            		}
                    }
                    else if(cmdACT.equals("updOPpwd"))
                    {
                    	// Builds one message through the nested checks, stopping at the first that
                    	// fails, and at the end reports it as an HTML message or as XML.
                    	String message="";
                    	if(us.hasPriv("SysOperator_updOPERATORS") ==false)
                        {
                            message="您没有 修改操作员的权限！";
                        }
                    	else if(us == null)
                    	{
                    		message="您没有登录系统，请登录！";
                    	}
                    	else
                    	{
	                    	String loginid=req.getParameter("loginid");
	                    	String libcode=req.getParameter("libcode");
	                        // The library code always comes from the session and replaces the
	                        // libcode parameter, so the empty check below passes whenever the
	                        // session holds a library code.
	                        libcode=us.getLibcode();
	                        String newpasswd1=req.getParameter("newpasswd1");
	                        String newpasswd2=req.getParameter("newpasswd2");
	                        if(loginid==null||loginid.equals("")){message="请输入用户名！";}
	                        else
	                        {
			                	if(libcode==null||libcode.equals("")){message="请输入分馆代码！";}
			                    else
			                    {
                                            if(newpasswd1==null||newpasswd1.equals("")){message="请输入新密码1！";}
                                            else
                                            {
                                                if(newpasswd2==null||newpasswd2.equals("")){message="请输入新密码2！";}
                                                else
                                                {
                                                    if(!newpasswd1.equals(newpasswd2))
                                                    {
                                                        message="两次输入的新密码不一致！";
                                                    }
                                                    else
                                                    {
                                                        // Single quotes are doubled before the values go
                                                        // inside quoted SQL literals; for example, O'Neil
                                                        // becomes O''Neil.
                                                        loginid=loginid.replaceAll("'","''");
                                                        libcode=libcode.replaceAll("'","''");
                                                        newpasswd1=newpasswd1.replaceAll("'","''");
                                                        sql="update p_operator set passwd='"+newpasswd1+"' where loginid='"+loginid+"'";
                                                        // Users of library 999 may set the password of a
                                                        // login in any library; everyone else only within
                                                        // their own libcode.
                                                        if(!libcode.equals("999"))
                                                        {
                                                            sql+=" and libcode='"+libcode+"'";
                                                        }
                                                        sql=DbUtil.sqlDML(con,sql);

                                                        if(sql.equals("-1"))
                                                            message="密码修改失败！";
                                                        else
                                                            message="密码修改成功！";
                                                    }
                                                }
                                            }
			           }
		     }
                 }
                   // flag=ext selects an HTML message; any other value, or none, returns the
                   // message inside a RESULT XML element.
                   String flag=req.getParameter("flag");
                   if(flag!= null && flag.equals("ext"))
                      xmlUtils.errorHTML(res,message);
                   else
                   {
                        xmlString="<RESULT><MESSAGE>"+message+"</MESSAGE></RESULT>";
                        xmlUtils.showXMLPage(res,xmlString);
                   }
                 }
                 else if(cmdACT.equals("delOPERATORS"))
                 {
                		if(us.hasPriv("SysOperator_delOPERATORS") ==false)
                		{
                			xmlUtils.errorHTML(res,"您没有删除操作员的权限！");
                			con.close();
                			return;
                		}
                		String rid=req.getParameter("rid");
                		// The operator row and its role links are removed by one string of two
                		// statements joined by ]], passed to doDML with the mode from the request.
                		sql = "delete from p_operator where recno ="+rid+" ]] delete from p_op_roles where operatorrecno="+rid;
                		retString=DbUtil.doDML(con,sql,mod);
                		if(retString.matches("-1"))
                			xmlUtils.errorHTML(res,"删除记录操作失败!");
                		else
                		{
                			us.log(con, "00103", "null",
							req.getParameter("rid"),
							req.getParameter("loginid"),
							"");
                			xmlUtils.errorHTML(res,"删除记录操作成功!");
                		}
            }
            else if(cmdACT.equals("batchAddworksite"))
            {
            		if(us.hasPriv("SysOperator_updOPERATORS") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有 修改操作员的权限！");
                            con.close();
                            return;
                        }
                        // loginids is placed as-is inside in (...), so it must already be a
                        // comma-separated list of quoted logins such as 'a','b'.
                        String loginids=req.getParameter("loginids");
                        String localcode=req.getParameter("localcode");   
                        
                        if (loginids!=null){
        				// Appends ;localcode to worksite only for operators whose list does not
        				// already contain it, using the same semicolon wrapping as the search
        				// filter. For example, worksite A1 with localcode B2 becomes A1;B2, and
        				// running it a second time changes nothing.
        				sql="update p_operator set worksite=(worksite || ';"+localcode+"') where loginid in ("
        					+ loginids + ") "
        					+" and (';'||worksite || ';') not like '%;"+localcode+";%'";
        				// The log insert selects the same operators with the same not-like test,
        				// so it must run before the update. If it ran after, the update would
        				// already have added localcode and the insert would find no rows; that is
        				// why it comes first in the ]] batch.
        				String log_cirSql = "insert into log_sys(logtype,libcode,userid,ipaddr,data2,data3,data4) "+
        				" select '00102','"+us.getLibcode()+"','"+us.getLoginID()+"','"+us.getIP()+"',recno,loginid,'"+localcode+"' " +
        				"from p_operator where loginid in("+loginids+") and (';'||worksite || ';') not like '%;"+localcode+";%'"; 
        				sql = log_cirSql +"]]"+sql;
        				retString=DbUtil.batchDML(con,sql);

        				if(retString.matches("-1"))
					    xmlUtils.errorHTML(res,"批修改操作失败!");
				else
					xmlUtils.errorHTML(res,"批修改操作成功!");
        			}
        			else
        				xmlUtils.errorHTML(res,"批修改操作失败,没选择要处理的操作员!");  			
            }
            
            else if(cmdACT.equals("seePersonInfo"))
            {
            		// Three queries joined by ]]: the current user's operator row, all libraries,
            		// and the local codes, limited to the user's library unless it is 999.
            		sql = "select * from p_operator where loginid='"+us.getLoginID()+"'" +
            				" ]] select libcode, simplename from p_libcode " +
            				" ]] select localcode,name from p_local"+
            				(UserLib.equals("999")?"":" where libcode='"+UserLib+"'");
                    
                    xmlString = DbUtil.doSEL(con,sql,mod,xsl);
                    String workSite = us.getWorkSite();
                   // SETWORKSITE is added when the worksite string has a semicolon after its first
                   // character, as in A1;B2 but not A1. A null worksite raises
                   // NullPointerException, which the handler at the end catches.
                   if(workSite.indexOf(";")>0){
                    	sessionXML+="<SETWORKSITE>1</SETWORKSITE>";
                   }
			 xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                    xmlUtils.showXMLPage(res,xmlString);
            }
            
            else if(cmdACT.equals("updPersonInfo"))
            {
                if(us.hasPriv("SysOperator_updPersonInfo") ==false)
                {
                    xmlUtils.errorHTML(res,"您没有 修改个人信息的权限！");
                    con.close();
                    return;
                }
                // The page style is stored in the session and the session XML is rebuilt before
                // the DML runs.
                String pageStyle=req.getParameter("pageStyle");
                us.setStyle(pageStyle);
                us.setSessionXML();
                retString=DbUtil.doDML(con,sql,mod);
                String setworksite = req.getParameter("setworksite");
                // Only setworksite=1 replaces the session worksite; a missing WORKSITE field
                // becomes an empty string.
                if(setworksite != null && setworksite.equals("1")){
                  	 String worksite = req.getParameter("WORKSITE");
                 if(worksite == null)
                	 worksite = "";
                	us.setWorkSite(worksite);
                	us.setSessionXML();
                	session.setAttribute("op",us);
                }
                if(retString.matches("-1"))
                    xmlUtils.errorHTML(res,"修改记录操作失败!");
                else
                {
                    us.log(con, "00102", "null",
					req.getParameter("rid"),
					req.getParameter("loginid"),
					"");
                    xmlUtils.errorHTML(res,"修改记录操作成功!");
                }
            }
            else if(cmdACT.equals("updatePasswd"))
                 {
                	// Works like updOPpwd, but for the user's own account, and the old password
                	// must also be given and must match.
                	String message="";
                	if(us.hasPriv("SysOperator_updPersonInfo") ==false)
                    {
                        message="您没有 修改个人信息的权限！";
                    }
                	else if(us == null)
                	{
                		message="您没有登录系统，请登录！";
                	}
                	else
                	{
                    	String loginid=req.getParameter("loginid");
                        // Both the login and the library code are taken from the session, so the
                        // request's loginid and libcode values are read and then replaced.
                        loginid=us.getLoginID();
                    	String libcode=req.getParameter("libcode");
                        libcode=us.getLibcode();
                        String oldpasswd=req.getParameter("oldpasswd");
                        String newpasswd1=req.getParameter("newpasswd1");
                        String newpasswd2=req.getParameter("newpasswd2");
                        String logOldPasswd=req.getParameter("logOldPasswd")   ;
                        String logNewPasswd=req.getParameter("logNewPasswd")   ;

                        if(loginid==null||loginid.equals("")){message="请输入用户名！";}
                         else
                         {
			                            if(libcode==null||libcode.equals("")){message="请输入分馆代码！";}
			                            else
			                            {
                                              if(oldpasswd==null||oldpasswd.equals("")){message="请输入旧密码！";}
                                              else
                                              {
                                                if(newpasswd1==null||newpasswd1.equals("")){message="请输入新密码1！";}
                                                else
                                                {
                                                    if(newpasswd2==null||newpasswd2.equals("")){message="请输入新密码2！";}
                                                    else
                                                    {

                                                        if(!newpasswd1.equals(newpasswd2))
                                                        {
                                                            message="两次输入的新密码不一致！";
                                                        }
                                                        else
                                                        {
                                                            loginid=loginid.replaceAll("'","''");
                                                            libcode=libcode.replaceAll("'","''");
                                                            oldpasswd=oldpasswd.replaceAll("'","''");
                                                            newpasswd1=newpasswd1.replaceAll("'","''");


                                                            // The stored password is fetched and compared with
                                                            // the old password given. The update repeats the old
                                                            // password in its where clause, so it changes
                                                            // nothing if the password changed in between.
                                                            sql="select passwd from p_operator where loginid='"+loginid+"' and libcode='"+libcode+"'";
                                                            String realPasswd=DbUtil.sqlSELECT(con,sql);
                                                            if(realPasswd.equals(oldpasswd))
                                                            {
                                                                sql="update p_operator set passwd='"+newpasswd1+"' where loginid='"+loginid+"' and libcode='"+libcode+"' and passwd='"+oldpasswd+"'";
                                                                sql=DbUtil.sqlDML(con,sql);

                                                                if(sql.equals("-1"))
                                                                    message="密码修改失败！";
                                                                else
                                                                {
                                                                	message="密码修改成功！";
                                                                	us.log(con, "00102", "null",
												"密码",
												"密码",
												"");
                                                                }
                                                            }
                                                            else
                                                            {
                                                                message="旧密码输入错误！";
                                                            }
                                                       }
                                                    }
                                                }
                                              }
			           }
                               }
                     }

                        // Every outcome, failure or success, returns the same RESULT XML shape;
                        // there is no HTML variant here.
                        xmlString="<RESULT><MESSAGE>"+message+"</MESSAGE></RESULT>";
                        xmlUtils.showXMLPage(res,xmlString);
                 }
                else if(cmdACT.equals("listIpLimit"))
                {
                        if(us.hasPriv("SysOperator_listIpLimit") ==false)
                        {
                            xmlUtils.errorHTML(res,"您没有查看IP限定的权限！");
                            con.close();
                            return;
                        }
                        // Only users whose library code is 999 get the IP limit list; everyone
                        // else gets the denial message, even with the privilege.
                        if(UserLib.equals("999"))
                        {
                            if(UserLib.equals(glib))
                                sql = "select a.*, a.rowid from p_iplimit a";
                            else
                                sql = "select a.*, a.rowid from p_iplimit a";

                            xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                            xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                            xmlUtils.showXMLPage(res,xmlString);
                        }
                        else
                        {
                            xmlUtils.errorHTML(res,"您没有查看IP限定的权限！");
                            con.close();
                            return;
                        }

                 }
                 else if(cmdACT.equals("showIpLimit"))
                 {
                	 // The show and edit IP limit views need no privilege; edit selects a single
                	 // row by its rowid.
                	 xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                	 xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                	 xmlUtils.showXMLPage(res,xmlString);
                 }
                 else if(cmdACT.equals("inputIpLimit"))
                 {
                	 // No query runs: an empty ROWSET holding the session XML is rendered through
                	 // the stylesheet as a blank input form.
                	 xmlString="<ROWSET>"+sessionXML+"</ROWSET>";
                	 xmlUtils.showXSLPage(res,xmlString,xsl);
                 }
                 else if(cmdACT.equals("editIpLimit"))
                 {
                	 sql="select a.*,a.rowid from p_iplimit a where a.rowid='"+req.getParameter("rowid")+"'";
                	 xmlString=DbUtil.doSEL(con,sql,mod,xsl);
                	 xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                	 xmlUtils.showXMLPage(res,xmlString);
                 }
                 else if(cmdACT.equals("newIpLimit"))
                 {
                	 if(us.hasPriv("SysOperator_newIpLimit") ==false)
                	 {
                		 xmlUtils.errorHTML(res,"您没有增加IP限定的权限！");
                		 con.close();
                		 return;
                	 }
                	 String limittype = req.getParameter("limittype");
                	 String ipaddress = req.getParameter("ipaddress");
                	 String memoinfo = req.getParameter("memoinfo");
                	 // limittype is inserted without quotes, so it must be a numeric literal;
                	 // ipaddress and memoinfo go in quoted.
                	 sql="insert into p_iplimit(limittype,ipaddress,memoinfo) values ("
                		 +limittype+",'"+ipaddress+"',"
                		 +"'"+memoinfo+"')";
                	 retString=DbUtil.doDML(con,sql,mod);
                	 if(retString.matches("-1"))
                		 xmlUtils.errorHTML(res,"新增记录操作失败!");
                	 else
                	 {
                		 // The log entry takes startip and endip from their own parameters, not
                		 // from ipaddress.
                		 us.log(con, "02201", "null",
				 req.getParameter("startip"),
			       	 req.getParameter("endip"),
				 limittype);
                		 xmlUtils.errorHTML(res,"新增记录操作成功!");
                	 }
                 }
                 else if(cmdACT.equals("updIpLimit"))
                 {
                	 if(us.hasPriv("SysOperator_updIpLimit") ==false)
                	 {
                		 xmlUtils.errorHTML(res,"您没有修改IP限定的权限！");
                		 con.close();
                		 return;
                	 }
                	 // Updates the row found by its rowid, with limittype again unquoted.
                	 sql="update p_iplimit  set "
                		 +"limittype="+req.getParameter("limittype")+","
                		 +"ipaddress='"+req.getParameter("ipaddress")+"',"
                		 +"memoinfo="
                		 +"'"+req.getParameter("memoinfo")+"'"
                		 +" where rowid='"+req.getParameter("rowid")+"'";
                	 retString=DbUtil.doDML(con,sql,mod);
                	 if(retString.matches("-1"))
                		 xmlUtils.errorHTML(res,"修改记录操作失败!");
                	 else
                	 {
                		 us.log(con, "02202", "null",
				 req.getParameter("startip"),
				 req.getParameter("endip"),
				 req.getParameter("limittype"));
                		 xmlUtils.errorHTML(res,"修改记录操作成功!");
                	 }
                 }
                 else if(cmdACT.equals("delIpLimit"))
                 {
                	 if(us.hasPriv("SysOperator_delIpLimit") ==false)
                	 {
                		 xmlUtils.errorHTML(res,"您没有删除IP限定的权限！");
                		 con.close();
                		 return;
                	 }
                	 String rowid=req.getParameter("rowid");
                	 sql="delete from p_iplimit where rowid ='"+rowid+"'";
                	 // Unlike the other deletes, this one runs directly through sqlDML without a
                	 // mode.
                	 retString=DbUtil.sqlDML(con,sql);
                	 if(retString.matches("-1"))
                		 xmlUtils.errorHTML(res,"删除记录操作失败!");
                	 else
                	 {

                                    us.log(con, "02203", "null",
					req.getParameter("startip"),
					req.getParameter("endip"),
					req.getParameter("limittype"));
                                    xmlUtils.errorHTML(res,"删除记录操作成功!");

                	 }
                 }


        	// Closes the connection on the normal path; the finally block then finds it closed and
        	// skips it.
        	con.close();}
                catch(NullPointerException y) {
                    xmlUtils.errorHTML(res, "为安全期间此网页不可显示！！！"+y.getMessage());
                    return;
                }
                catch(Exception e)
                {
                	// Any other failure, including SQL errors and NumberFormatException from
                	// numeric parameters, is rethrown as a ServletException carrying only the
                	// exception's text.
                	throw(new ServletException(e.toString()));
                }
                finally {
                // Runs on every exit, including the early privilege returns that have already
                // closed the connection. isClosed prevents a second close, and errors from close
                // are ignored.
                try { if(con != null && !con.isClosed()) con.close();
                } catch(SQLException e) {}
                }
        }
        /**
         * GET and POST share processRequest, so every action works with either method.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
        {
                processRequest(request, response);
        }
        protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
        {
                processRequest(request, response);
        }
        public String getServletInfo() {
                return "Short description";
        }
}
