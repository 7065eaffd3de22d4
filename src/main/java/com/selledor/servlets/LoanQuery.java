/*
 * Serves circulation queries for a logged-in user. processRequest reads the query text, stylesheet
 * and paging parameters, takes a pooled connection and branches on cmdACT. "linkLOAN" pages the
 * query through xmlAdmin and adds reader details to each log row. "readerHQUERY" pages it through
 * xmlAdmin_ReaderHQuery, which fills in book details according to the tables the query mentions.
 * Both return XML, which is merged with the session XML and rendered through the given XSL. Any
 * other command goes to reportList, which loads up to 2000 rows into beans and forwards them to a
 * JSP; every helper works on the connection processRequest opened and closes in its finally block.
 */
package com.selledor.servlets;
import com.selledor.utils.BookLittleBean;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.DynaBean;
import com.selledor.utils.ReportCodeBean;
import com.selledor.utils.ReportQueryExten;
import com.selledor.utils.TableColumnBean;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.xml.sql.OracleXMLSQLNoRowsException;

public class LoanQuery extends HttpServlet {

    /**
     * 流通查询：cmdACT 取 sql 参数给出的查询
     * linkLOAN 流通日志列表（分页），readerHQUERY 读者借阅历史（分页），其它 cmdACT 按报表格式文件 formatFile 输出报表
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must run before the first getParameter call, or the container may already have decoded
        // the parameters with its default encoding.
        req.setCharacterEncoding("UTF-8");
        // These three headers stop browsers and proxies from caching, so every query result is
        // fetched fresh.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        HttpSession session = req.getSession(true);
        // The "op" session attribute marks a logged-in user; without it the request is redirected
        // and no query runs.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        // initNull turns missing parameters into "", so the equals checks below never meet null.
        String cmdACT = initNull(req.getParameter("cmdACT"));
        String sql = initNull(req.getParameter("sql"));
        String xsl = initNull(req.getParameter("xsl"));
        String rows = initNull(req.getParameter("rows"));
        String page = initNull(req.getParameter("page"));
        // Page size defaults to 20 and page index to 0, so pages are zero-based; these parses sit
        // outside the try, so a non-numeric value throws out of processRequest instead of
        // producing the error page.
        int pagerows = rows.equals("") ? 20 : Integer.parseInt(rows);
        int curpage = page.equals("") ? 0 : Integer.parseInt(page);
        Connection con = null;
        try {
            con = DbConnectionCache.getInstance().getConnection();
            if (cmdACT.equals("linkLOAN")) {
                String xmlString = xmlAdmin(con, sql, xsl, pagerows, curpage);
                // xmlAdmin returns the raw count "-1" or "0" for an empty or failed count, and
                // "-1" for any later exception; both show the no-records message.
                if (xmlString.equals("-1") || xmlString.equals("0")) {
                    xmlUtils.errorHTML(res, "没有符合条件的记录！");
                } else {
                    xmlUtils.showXSLPage(res, xmlUtils.xmlMerg(xmlString, us.getSessionXML()), xsl);
                }
            } else if (cmdACT.equals("readerHQUERY")) {
                // An empty buffer means the count or query failed before "<ROWSET>" was appended.
                String xmlString = xmlAdmin_ReaderHQuery(con, sql, xsl, pagerows, curpage).toString();
                if (xmlString.equals("-1") || xmlString.equals("")) {
                    xmlUtils.errorHTML(res, "没有符合条件的记录！");
                } else {
                    xmlUtils.showXSLPage(res, xmlUtils.xmlMerg(xmlString, us.getSessionXML()), xsl);
                }
            } else {
                // Every other cmdACT is treated as a report whose columns and layout come from
                // formatFile.
                reportList(req, res, con, sql, initNull(req.getParameter("liblocal")),
                        initNull(req.getParameter("formatFile")), us.getLibcode());
            }
        } catch (Exception e) {
            // Any exception from the branches becomes an error page that carries the exception
            // text.
            xmlUtils.errorHTML(res, "查询出错：" + e.toString());
        } finally {
            try {
                // The empty catch also absorbs closing a connection that reportList already
                // closed.
                con.close();
            } catch (Exception e) {
            }
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Returns "" for null and otherwise the trimmed value, so " 5 " parses as 5.
     */
    private String initNull(String s) {
        if (s == null) {
            return "";
        }
        return s.trim();
    }

    /**
     * Builds an SQL condition with single quotes doubled: one value gives name='A', several give
     * name in ('A','B'), and an empty array gives "". Empty entries are skipped when there are
     * several.
     */
    public String getArrayStr(String name, String[] libcode) {
        String libcodeStr = "";
        if (libcode.length == 1) {
            libcodeStr = name + "='" + libcode[0].replace("'", "''") + "'";
        } else if (libcode.length > 1) {
            libcodeStr = name + " in (";
            for (int i = 0; i < libcode.length; i++) {
                if (!libcode[i].equals("")) {
                    libcodeStr = libcodeStr + "'" + libcode[i].replace("'", "''") + "'";
                    if (i != libcode.length - 1) {
                        libcodeStr = libcodeStr + ",";
                    }
                }
            }
            libcodeStr = libcodeStr + ")";
        }
        return libcodeStr;
    }

    /**
     * True only for the exact value "ahead".
     */
    public boolean islike(String value) {
        if (value.equals("ahead")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the matching rows first, then runs the real query and turns each row into a DynaBean
     * of the columns named by formatFile, before forwarding the beans to the report JSP.
     */
    private void reportList(HttpServletRequest req, HttpServletResponse res, Connection con, String sql, String liblocal, String formatFile, String libcode) throws SQLException, ServletException, IOException {
        StringBuffer stringBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        ReportCodeBean reportBean = new ReportCodeBean();
        Set columnBeans = new LinkedHashSet();
        Set beans = new LinkedHashSet();
        int count = 0;

        try {
            // "#row#" stands for the select list; "select #row# from t where x" becomes "select
            // count(*) from t where x".
            String countSql = sql.replaceAll("#row#", "count(*)");
            // A non-numeric result throws here and is caught below as no records.
            count = Integer.parseInt(DbUtil.sqlSELECT(con, countSql));
            if (count <= 0) {
                xmlUtils.errorHTML(res, "没有符合条件的记录！");
                return;
            } else if (count > 2000) {
                con.close();
                xmlUtils.errorHTML(res, "数据量过大，请输出为EXCEL！", "../common/closeXSL.xsl");
                return;
            }
            ReportQueryExten query = new ReportQueryExten();

            final StringBuffer rows = new StringBuffer();
            // getColumnBeans fills rows with the column list and reportBean with report settings;
            // only the part of rows after its first character is used as the select list.
            columnBeans = query.getColumnBeans(res, con, formatFile, rows, reportBean);
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // The same placeholder now gets the real column list, so the data query and the count
            // query share one WHERE clause.
            final String reSql = sql.replaceAll("#row#", rows.substring(1).toString());
            String booktypeSql = "select typeno,typename from p_booktype";
            // Each element has the form typeno]]typename, as the splits below read it.
            final String[] arrBooktype = DbUtil.sqlSELECT(con, booktypeSql).split("\\[\\[");
            rs = stmt.executeQuery(reSql);
            while (rs.next()) {

                DynaBean account = new DynaBean();
                final Iterator it = columnBeans.iterator();
                while (it.hasNext()) {
                    String name = ((TableColumnBean) it.next()).getColumnName();

                    // Columns are fetched by name, so every column named in the format file must
                    // exist in the query.
                    Object val = rs.getObject(name);
                    if (val != null && !val.equals("")) {
                        // The book type code is swapped for its name by scanning every entry: with
                        // val "3" and an entry "3]]Novel", val becomes "Novel". With no match the
                        // code stays.
                        if (name.equals("booktype")) {
                            for (int i = 0; i < arrBooktype.length; i++) {
                                if (arrBooktype[i].split("]]")[0].equals(val.toString())) {
                                    val = arrBooktype[i].split("]]")[1];
                                    if (val == null) {
                                        val = "";
                                    }
                                }
                            }
                        }
                        // Values are trimmed and XML-escaped; null or empty values are never set,
                        // so the bean simply lacks that attribute.
                        account.setAttr(name, replaceStr(val.toString().trim()));
                    } else {
                        stringBuffer.append("");
                    }
                }

                // LinkedHashSet keeps the rows in the query's order.
                beans.add(account);
            }
        } catch (Exception sqlexception) {
            // Any failure is logged and shown as no records, and the method returns without
            // forwarding.
            System.out.println(sqlexception.toString());
            xmlUtils.errorHTML(res, "没有符合条件的记录！");
            return;
        } finally {
            try {
                rs.close();
                stmt.close();
                con.close();
            } catch (Exception e) {
            }
        }

        // These attributes are what the JSP reads; count is passed as a string.
        req.setAttribute("beans", beans);
        req.setAttribute("columnBeans", columnBeans);
        req.setAttribute("reportBean", reportBean);
        req.setAttribute("formatFile", formatFile);
        req.setAttribute("count", Integer.toString(count));
        // The relative path resolves against this servlet's own path.
        RequestDispatcher forward = req.getRequestDispatcher("../asset/assetReport.jsp");
        forward.forward(req, res);
    }

    /**
     * Escapes &, < and > for element text, with & first so the entities added later are not
     * escaped again: "a<b&c" becomes "a&lt;b&amp;c". Quotes are left unchanged.
     */
    private static String replaceStr(String in) {
        in = in.replaceAll("&", "&amp;");
        in = in.replaceAll("<", "&lt;");
        in = in.replaceAll(">", "&gt;");
        return in;
    }

    /**
     * 按 getCount() 降序对列表做快速排序
     */
    public void DOrderArrayList(ArrayList list, int start, int end) {
        // Sorts list[start..end] inclusive in place. Elements must be BookLittleBean. list[start]
        // is the key, and elements are moved into the hole it leaves. Example with counts [2,5,1]:
        // tail skips 1, moves 5 to index 0, then the key fills index 1, giving [5,2,1].
        int head = start;
        int tail = end;
        if (head < tail) {
            BookLittleBean key = (BookLittleBean) list.get(start);
            while (true) {
                // Elements equal to the key are skipped from both ends, so they can end up on
                // either side of it.
                while (((BookLittleBean) list.get(tail)).getCount() <= key.getCount() && head < tail) {
                    tail--;
                }
                if (head < tail) {
                    list.set(head, list.get(tail));
                    head++;
                }
                while (((BookLittleBean) list.get(head)).getCount() >= key.getCount() && head < tail) {
                    head++;
                }

                if (head < tail) {
                    list.set(tail, list.get(head));
                    tail--;
                }
                if (head >= tail) {
                    // head equals tail here, so the key lands in its final place and each side is
                    // sorted recursively.
                    list.set(head, key);
                    DOrderArrayList(list, start, tail - 1);
                    DOrderArrayList(list, tail + 1, end);
                    return;
                }
            }
        }
    }

    /**
     * Counts the rows, fetches one page with Oracle rownum, looks up reader details for each row,
     * and returns rows plus a NAVBAR as XML. On failure it returns "-1", or the raw count when
     * that is "-1" or "0".
     */
    public String xmlAdmin(Connection con, String sql, String xsl, int pagerows, int page) {
        String xmlString = "";
        String xmlNavbar = "";
        int i = 0;
        int pageNUM = 0;
        int totalNUM = 0;
        String countsql = "";
        String tmpS = "";
        Statement s = null;
        ResultSet res = null;
        try {
            // The position comes from a lowercased copy but is applied to the original query.
            // Everything from the first "from" onward is kept, so the outer FROM must be the first
            // occurrence of that word.
            countsql = "select count(*) " + sql.substring(sql.toLowerCase().indexOf("from"));
            tmpS = DbUtil.sqlSELECT(con, countsql);
            if (tmpS.equals("-1") || tmpS.equals("0")) {
                return tmpS;
            }
            totalNUM = new Integer(tmpS).intValue();
            // A page past the end is clamped: 45 rows, 20 per page, page 5 gives 45 < 100, so page
            // becomes 2.
            if (totalNUM < page * pagerows) {
                page = totalNUM / pagerows;
            }

            // With pagerows 20 and page 2, the inner query keeps rownum < 61 and the outer keeps
            // rn > 40, giving rows 41 to 60. Page 0 needs no outer filter.
            sql = "select a.*,rownum rn from (" + sql + ") a where rownum < " + (pagerows * (page + 1) + 1);
            if (page > 0) {
                sql = "select * from (" + sql + ") where rn > " + (pagerows * page);
            }
            s = con.createStatement();

            res = s.executeQuery(sql);
            String logtype = "";
            String rdid = "";
            String rdname = "";
            String rdlib = "";
            String rdtype = "";
            String rdunit = "";
            String barcode = "";
            String regtime = "";
            String userid = "";
            String rdSql = "", rdStr = "";
            //---begin create xml string
            xmlString = "<ROWSET>";

            while (res.next()) {
                xmlString += "\n<ROW>";
                logtype = initNull(res.getString("logtype"));
                rdid = initNull(res.getString("data2"));
                barcode = initNull(res.getString("data3"));
                regtime = initNull(res.getString("regtime"));
                userid = initNull(res.getString("userid"));
                // Runs one extra reader lookup for each row that has a reader id in data2.
                if (!rdid.equals("")) {
                    rdSql = "select rdname,rdlib,rdtype,rdunit from reader where rdid='" + rdid.replace("'", "''") + "' and rownum=1";
                    rdStr = DbUtil.sqlSELECT(con, rdSql);
                    if (rdStr.equals("") || rdStr.equals("-1")) {
                        rdname = "";
                        rdlib = "";
                        rdtype = "";
                        rdunit = "";
                    } else {
                        // The lookup joins columns with "]]". String.split drops trailing empty
                        // strings, so an empty unit gives three parts, and the unit is then blank.
                        String array[] = rdStr.split("\\]\\]");
                        if (array.length > 3) {
                            rdname = array[0].trim();
                            rdlib = array[1].trim();
                            rdtype = array[2].trim();
                            rdunit = array[3].trim();
                        } else if (array.length > 2) {
                            rdname = array[0].trim();
                            rdlib = array[1].trim();
                            rdtype = array[2].trim();
                            rdunit = "";
                        } else {
                            rdname = "";
                            rdlib = "";
                            rdtype = "";
                            rdunit = "";
                        }

                    }
                } else {
                    rdname = "";
                    rdlib = "";
                    rdtype = "";
                    rdunit = "";
                }
                // Every value is escaped before it is placed in element text.
                xmlString = xmlString + "<LOGTYPE>" + replaceStr(logtype) + "</LOGTYPE>";
                xmlString = xmlString + "<DATA2>" + replaceStr(rdid) + "</DATA2>";
                xmlString = xmlString + "<RDNAME>" + replaceStr(rdname) + "</RDNAME>";
                xmlString = xmlString + "<RDLIB>" + replaceStr(rdlib) + "</RDLIB>";
                xmlString = xmlString + "<RDTYPE>" + replaceStr(rdtype) + "</RDTYPE>";//读者类型
                xmlString = xmlString + "<RDUNIT>" + replaceStr(rdunit) + "</RDUNIT>";//读者部门
                xmlString = xmlString + "<DATA3>" + replaceStr(barcode) + "</DATA3>";//条码号
                xmlString = xmlString + "<REGTIME>" + replaceStr(regtime) + "</REGTIME>";//操作时间
                xmlString = xmlString + "<USERID>" + replaceStr(userid) + "</USERID>";//操作者
                xmlString = xmlString + "</ROW>";
            }//while
            xmlString = xmlString + "</ROWSET>";
            //---:End create xml string

            //---begin create pages navigatory
            if (totalNUM % pagerows == 0) {
                pageNUM = totalNUM / pagerows;
            } else {
                pageNUM = totalNUM / pagerows + 1;
            }
            xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>"
                    + "\n<PAGES>" + pageNUM + "</PAGES>"
                    + "\n<PAGEROWS>" + pagerows + "</PAGEROWS>"
                    + "\n<CURPAGE>" + page + "</CURPAGE>";

            int pageNumtmp = pageNUM;
            // PAGES keeps the full count, but at most 50 page links are listed.
            if (pageNUM > 50) {
                pageNumtmp = 50;
            }
            for (i = 0; i < pageNumtmp; i++) {
                xmlNavbar = xmlNavbar + "\n<PAGE>" + "<NUM>"
                        + (i + 1) + "</NUM>"
                        + "</PAGE>";
            }
            xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";
            return xmlUtils.xmlMerg(xmlString, xmlNavbar);
        } catch (Exception e) {
            return "-1";
        } finally {
            try {
                res.close();
            } catch (Exception e) {
            }
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

		
	/**
	 * Runs the given query one page at a time and builds the result as an XML
	 * row set followed by a navigation bar.
	 */
	public static StringBuffer xmlAdmin_ReaderHQuery(
			Connection con, String sql, String xsl, int pagerows,
			int page) {
		String xmlString = "";
		String xmlNavbar = "";
		int pageNUM = 0;
		int totalNUM = 0;
		String countsql = "";
		String tmpS = "";
		Statement st = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		try {
			// Unlike xmlAdmin, this search is case-sensitive, so the query must spell its FROM in
			// lowercase.
			countsql = "select count(*) "
					+ sql.substring(sql.indexOf("from"));
			tmpS = DbUtil.sqlSELECT(con, countsql);
			// A non-numeric count throws NumberFormatException, which the generic catch handles,
			// so the caller gets an empty buffer.
			totalNUM = new Integer(tmpS).intValue();
			// Page 1 with 20 rows keeps rownum <= 40 and rnum > 20, giving rows 21 to 40. Paging
			// is applied before the clamp below, which only changes the reported CURPAGE.
			sql = "select * from (select mm1.*,rownum as rnum from ("
					+ sql + ") mm1 where rownum <="
					+ ((page + 1) * pagerows)
					+ ") where rnum>" + (page * pagerows);

			st = con.createStatement();
			rs = st.executeQuery(sql);

			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}

			boolean isBiblios = false;

			// These flags test the wrapped SQL text. biblios is checked first, so a query naming
			// both biblios and holding is read as a biblios query.
			if (sql.indexOf("biblios") != -1) {
				isBiblios = true;
			}

			boolean isHolding = false;

			if (sql.indexOf("holding") != -1) {
				isHolding = true;
			}
			
			boolean islog_cirtype=false;
			if (sql.indexOf("log_cirtype") != -1) {
				islog_cirtype = true;
			}

			String bookrecno="";
			String logtype="";
			String typename="";
			String title="";
			String author="";
			String callno="";
			String barcode="";
			String orglib="";
			String orglocal="";
			String cirtype="";
			
			int i = 0;
			sb.append("<ROWSET>");
			while (rs.next()) {
				bookrecno="";
				 logtype="";
				 typename="";
				 callno="";
				 barcode="";
				 orglib="";
				 orglocal="";
				 cirtype="";
				 title="";
				author="";
				// The type name comes from the query when it joins log_cirtype; otherwise one
				// lookup per row matches on logtype.
				if(islog_cirtype){
					typename=rs.getString("typename");
				}else{
					typename=DbUtil.sqlSELECT(con, "select typename from log_cirtype where logtype='"+escapeLiteral(rs.getString("logtype"))+"' and rownum=1");
				}
				// A biblios query must supply all book columns itself; a holding query supplies
				// copy columns, and title and author are looked up by bookrecno.
				if(isBiblios){
					barcode=rs.getString("barcode");
					callno=rs.getString("callno");
					orglib=rs.getString("orglib");
					orglocal=rs.getString("orglocal");
					cirtype=rs.getString("cirtype");
					title=rs.getString("title");
					author=rs.getString("author");
					
				}else if(isHolding){
					
					
					
					bookrecno=rs.getString("bookrecno");
					barcode=rs.getString("barcode");
					callno=rs.getString("callno");
					orglib=rs.getString("orglib");
					orglocal=rs.getString("orglocal");
					cirtype=rs.getString("cirtype");
					
					if(bookrecno!=null && !bookrecno.equals("")){
					String bibliosStr=DbUtil.sqlSELECT(con, "select title,author from biblios where  bookrecno='"+escapeLiteral(bookrecno)+"'");
					if(!bibliosStr.equals("") && !bibliosStr.equals("-1")){
						// Author is set only when the lookup returned a second part.
						String[] array=bibliosStr.split("]]");
						title=array[0];
						if(array.length>1)
							author=array[1];
					}
					}
				}else{
					// For plain log rows, data3 holds the barcode, and copy and title details come
					// from an outer join of holding and biblios.
					barcode=rs.getString("data3");
					if(barcode!=null && !barcode.equals("")){
					String holdingStr=DbUtil.sqlSELECT(con, "select barcode,callno,orglib,orglocal,cirtype,title,author,holding.bookrecno from holding,biblios where holding.bookrecno=biblios.bookrecno(+) and barcode='"+escapeLiteral(barcode)+"'");
					if(!holdingStr.equals("") && !holdingStr.equals("-1")){
						// Fields are read by their position in the select list; array[0] repeats
						// the barcode and is not used.
						String[] array=holdingStr.split("]]");
						
						callno=array[1];
						orglib=array[2];
						orglocal=array[3];
						cirtype=array[4];
						title=array[5];
						author=array[6];
						
						bookrecno=array[7];
					}
					}
				}
				 sb.append("<ROW>");
				 sb.append("<BOOKRECNO>").append(xmlUtils.changeXMLToValue(bookrecno)).append("</BOOKRECNO>");
				 sb.append("<TYPENAME>").append(xmlUtils.changeXMLToValue(typename)).append("</TYPENAME>");
				 sb.append("<BARCODE>").append(xmlUtils.changeXMLToValue(barcode)).append("</BARCODE>");
				 sb.append("<CALLNO>").append(xmlUtils.changeXMLToValue(callno)).append("</CALLNO>");
				 sb.append("<TITLE>").append(xmlUtils.changeXMLToValue(title)).append("</TITLE>");
				 sb.append("<ORGLIB>").append(xmlUtils.changeXMLToValue(orglib)).append("</ORGLIB>");
				 sb.append("<ORGLOCAL>").append(xmlUtils.changeXMLToValue(orglocal)).append("</ORGLOCAL>");	
				 sb.append("<CIRTYPE>").append(xmlUtils.changeXMLToValue(cirtype)).append("</CIRTYPE>");
				 sb.append("<USERID>").append(xmlUtils.changeXMLToValue(rs.getString("userid"))).append("</USERID>");
				 sb.append("<REGTIME>").append(rs.getString("regtime")).append("</REGTIME>");
				 sb.append("<AUTHOR>").append(xmlUtils.changeXMLToValue(author)).append("</AUTHOR>");
				 sb.append("</ROW>");
			}
			// Rounds the page count up, then caps it at 50. Unlike xmlAdmin, this cap also changes
			// the PAGES value.
			if (totalNUM % pagerows == 0)
				pageNUM = totalNUM / pagerows;
			else
				pageNUM = totalNUM / pagerows + 1;

			if (pageNUM > 50)
				pageNUM = 50;

			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>"
					+ "\n<PAGES>" + pageNUM + "</PAGES>"
					+ "\n<PAGEROWS>" + pagerows + "</PAGEROWS>"
					+ "\n<CURPAGE>" + page + "</CURPAGE>";
			for (i = 0; i < pageNUM; i++) {
				xmlNavbar += "\n<PAGE><NUM>" + (i + 1) + "</NUM></PAGE>";
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";
			// The navigation bar goes inside ROWSET here, while xmlAdmin merges it with xmlMerg.
			sb.append(xmlNavbar).append("</ROWSET>");
		} catch (SQLException sqle) {
			// An SQLException returns whatever was built so far, which may be empty or a partial
			// ROWSET.
			System.out.println("The method xmlAdmin_callno"
					+ " for class Catalog Throws SQLException:"
					+ sqle.toString());
			return sb;
		} catch (OracleXMLSQLNoRowsException e) {
			xmlString = "-1";
			return new StringBuffer(xmlString);
		} catch (Exception sqle) {
			System.out.println("callno:" + sqle);
		} finally {
			// Only the result set and statement are closed; the connection stays with
			// processRequest.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					System.out.println("The method getCallno"
							+ " for class Catalog Close ResultSet Throws SQLException:"
							+ sqle.toString());
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					System.out.println("The method getCallno"
							+ " for class Catalog Close Statement Throws SQLException:"
							+ sqle.toString());
				}
			}
		}
		return sb;
	}
	
	
	
	
	/**
	 * Doubles single quotes so "O'Neil" becomes "O''Neil"; null passes through, and concatenation
	 * then inserts the text null into the SQL.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static  void  main(String args[]){
	
		int a=81;
		int b=12;
		// 81/12 as float is 6.75, and rounding half up to three places keeps 6.75, which is then
		// printed.
		double f1=new java.math.BigDecimal((float)a/b).setScale(3,   java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
		System.out.println("ddd==="+f1);
		
	}
}
