/*
 * Serves one endpoint that picks its work from the cmdACT request parameter: searching, paging and
 * batch-deleting rows of the middles table, and selecting or exporting biblios records by holding
 * match or by open orders. Query branches build SQL text from request parameters, join several
 * statements with "]]", pass them to DbUtil.doSEL with the mod and xsl parameters, merge the
 * result with the session XML and render it. The session attributes middlesPsql and
 * middlesSqlString carry a search forward, so searchNext and deleteMiddles only work after a
 * searchMiddles in the same session. Exports either stream GBK tab-separated text straight to the
 * browser, or start an ExpThread that writes an .xlsx file into the web app's /tmp folder and
 * publishes its progress in the static map, which isCanDownloadExcel reads by file name.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.DynaBean;
import com.selledor.utils.Isbn;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class MiddlesHandle extends HttpServlet {

    /**
     * Connection cache fetched once in init and shared by every request; the export thread also
     * takes its first connection from it.
     */
    DbConnectionCache cp;
    /**
     * Real filesystem path of the web app's /tmp directory, set in init; background exports write
     * their workbook files here.
     */
    String path    = "";
    /**
     * Export progress table keyed by generated file name. Each value holds candownflag ("true"
     * once the file is written), bfb (percent done, as text), downflag and filename. The request
     * thread creates the entry, ExpThread updates it while it runs, and isCanDownloadExcel reads
     * it. Being static, it is shared by every instance and request; nothing in this class removes
     * entries.
     */
    public static HashMap<String,HashMap<String,String>> map = new HashMap<String,HashMap<String,String>>();
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init(config) must run first so the servlet keeps its config for later
        // getServletContext calls.
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
            //导出excel时存放到服务器的文件目录
            path = config.getServletContext().getRealPath("/tmp");
        } catch (Exception e) {
            // Any failure to get the cache or the real path becomes a ServletException, so the
            // container does not put the servlet into service.
            throw new ServletException(e.toString());
        }
    }

    /**
     * Nothing to release here: connections are taken and closed per request and per export thread.
     */
    @Override
    public void destroy() {
    }

    /**
     * Shared handler for GET and POST. Every branch either renders a page, streams an export or
     * returns early after an error page, and the connection taken below is closed in the finally
     * block whichever path is taken.
     */
    protected void processRequest(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        // The encoding must be set before the first getParameter call, or the container may
        // already have decoded the parameters with its default charset.
        req.setCharacterEncoding("UTF-8");
        // Search results and progress polls must not be answered from a browser cache, so all
        // three no-cache headers are sent.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        Connection con = null;
        String xmlString = "";
        String retString = "";
        String sessionXML = "";
        String gLib = "999";
        try {
            String cmdACT = req.getParameter("cmdACT");
            String mod = req.getParameter("mod");
            String xsl = req.getParameter("xsl");
            String httpXML = "";
            String searchString = "";
            String countXML = "";
            HttpSession session = req.getSession(true);
            UserSession us = (UserSession) session.getAttribute("op");
            // Every command except isCanDownloadExcel needs the "op" session object. That lets the
            // progress poll run without a login session. When cmdACT itself is missing there is no
            // redirect; the cmdACT comparison below then throws and the outer catch shows the 操作失败
            // page.
            if (us == null && cmdACT != null && !cmdACT.equals("isCanDownloadExcel")) {
                res.sendRedirect("noLogin.html");
                return;//离开此页面
            }
            String libCode = "";
            //查询导出进度时可以没有登录会话
            if (us != null) {
                libCode = us.getLibcode();
                us.getLibName();
                sessionXML = us.getSessionXML();
                us.setLogtab("log_acq");
            }
            // One connection per request. Branches that return early after a privilege error close
            // it themselves; the finally block closes it again only if it is still open.
            con = cp.getConnection();//连接数据库操作
            // Loads the lookup data for the Middles search form: all MARC formats, the operator's
            // own default format and booktype, and the operator list for the cataloguer drop-down.
            if (cmdACT.equals("MiddleHdl")) {
                if (!us.hasPriv("MiddlesHandle_Search")) {
                    xmlUtils.errorHTML(res, "您没有Middles库查询的权限！");
                    con.close();
                    return;
                }
                String initSQL = "";
                initSQL = "select marcname,booktype,descripe from p_marc ]] select marcname,booktype from p_operator where recno="
                        + us.getID() + " ]] ";
                // When the session's library code is 999 every operator is listed; otherwise only
                // operators of the session's library.
                if (libCode.equals("999")) {
                    initSQL += "select recno,loginid,name from p_operator order by loginid asc]] ";
                } else {
                    initSQL += "select recno,loginid,name from p_operator where libcode='"
                            + libCode + "'  order by loginid asc]] ";
                }
                // The three statements separated by "]]" are passed to DbUtil.doSEL in one call,
                // and the session XML is merged into the result before rendering.
                xmlString = DbUtil.doSEL(con, initSQL, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("searchMiddles")) {
                if (!us.hasPriv("MiddlesHandle_Search")) {
                    xmlUtils.errorHTML(res, "您没有Middles库查询的权限！");
                    con.close();
                    return;
                }
                // marcformat is expected as "format;booktype", e.g. "CNMARC;1" gives marcformat
                // "CNMARC" and booktype "1". A value without ';' makes marctype[1] throw, which
                // ends in the generic error page.
                String marctype[] = req.getParameter("marcformat").split(";");
                String entryman = StringUtil.changeForSafeSql(req.getParameter("entryman"));//编目员
                String regdateStartDate = StringUtil.changeForSafeSql(req.getParameter("regdateStartDate"));//开始日期
                String regdateEndDate = StringUtil.changeForSafeSql(req.getParameter("regdateEndDate"));//结束日期
                // col2 is split on '-' into a table name (col2[0]) and a column name (col2[1]),
                // both used in the bookrecno subselect below.
                String col2[] = req.getParameter("col2").split("-");//附加检索项目

                String col2Val1 = StringUtil.changeForSafeSql(req.getParameter("col2Val1"));//附加开始值
                String col2Val2 = StringUtil.changeForSafeSql(req.getParameter("col2Val2"));//附加结束值
                // "head" turns a single extra value into a prefix LIKE match; any other value
                // means equality.
                String match = req.getParameter("match");
                String marcformat = StringUtil.changeForSafeSql(marctype[0]);
                // booktype is inserted without quotes, so it goes through sqlIdent, which throws
                // unless the text is only letters, digits, '_' and '.'.
                String booktype = sqlIdent(marctype[1]);

                String psql = "";//用来保存条件
                String regdateDate = "";//用来保存日期
                String colString = "";
                String sqlString = "";

                String initsql = "";
                // initsql ends in "where ", so psql must always start with a bare condition; that
                // is why the marcformat clause comes first and has no leading "and".
                initsql += "select bookrecno,booktype,isbn,issn,classno,title,author,publisher,address,pubdate,price,page from middles where ";
                psql += "marcformat='" + marcformat + "' and booktype="+ booktype + "";

                //处理编目员
                if (!entryman.equals("-1")) {
                    psql += " and entryman='" + entryman + "'";
                }

                //处理时间
                if (!regdateStartDate.equals("") && !regdateEndDate.equals("")) {
                    psql += " and (entrytime between to_date('" + regdateStartDate + "','yyyy-mm-dd') and to_date('" + regdateEndDate + "','yyyy-mm-dd')+1)";
                } else if (regdateStartDate.equals("") && !regdateEndDate.equals("")) {
                    regdateDate = regdateEndDate;
                    psql += " and to_char(entrytime,'YYYY-MM-DD') = '" + regdateDate + "'";
                } else if (!regdateStartDate.equals("") && regdateEndDate.equals("")) {
                    regdateDate = regdateStartDate;
                    psql += " and to_char(entrytime,'YYYY-MM-DD') = '" + regdateDate + "'";
                }

                //处理附加检索项目
                if (!col2Val1.equals("") || !col2Val2.equals("")) {
                    sqlIdent(col2[0]);
                    sqlIdent(col2[1]);
                }
                // Both values give a BETWEEN range in the chosen table; a single value gives a
                // LIKE prefix or an equality match, depending on match.
                if (!col2Val1.equals("") && !col2Val2.equals("")) {
                    psql += " and bookrecno in(select bookrecno from "+ col2[0] +" where "+ col2[1] +" between '" + col2Val1 + "' and '" + col2Val2 + "')";
                } else if (col2Val1.equals("") && !col2Val2.equals("")) {
                    colString = col2Val2;
                    if (match.equals("head")) {
                        psql += " and bookrecno in(select bookrecno from " + col2[0] + " where "+ col2[1] +" like '" + colString + "%')";
                    } else {
                        psql += " and bookrecno in(select bookrecno from " + col2[0] + " where " + col2[1]+ "='" + colString + "')";
                    }
                } else if (!col2Val1.equals("") && col2Val2.equals("")) {
                    colString = col2Val1;
                    if (match.equals("head")) {
                        psql += " and bookrecno in(select bookrecno from " + col2[0] + " where "+ col2[1] +" like '" + colString + "%')";
                    } else {
                        psql += " and bookrecno in(select bookrecno from " + col2[0] + " where " + col2[1]+ "='" + colString + "')";
                    }
                }

                //格式化分页数据
                sqlString = "select a.* from (" + initsql + psql + ") a where rownum <13 minus (select * from (" + initsql + psql + ") b where rownum <1)";
                // The count uses the same psql, so the total shown matches what the pages step
                // through.
                sqlString += " ]] select count(*) as total from middles where " + psql + " ]]";
                // Both values are read back by later requests: middlesSqlString by searchNext,
                // middlesPsql by deleteMiddles.
                session.setAttribute("middlesPsql", psql);
                session.setAttribute("middlesSqlString", sqlString.replace('<', '^'));

                // Echoes the SQL pieces and page 1 into the rendered XML; '<' is again replaced by
                // '^' because a raw '<' would break the XML.
                String sqlXML = "<SQLXML>\n"
                        + "<INITSQL>" + initsql + "</INITSQL>\n"
                        + "<PSQL>" + psql + "</PSQL>\n"
                        + "<SQLSTRING>" + sqlString.replace('<', '^') + "(</SQLSTRING>\n"
                        + "<CURPAGE>1</CURPAGE>\n"
                        + "</SQLXML>";

                xmlString = DbUtil.doSEL(con, sqlString, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sqlXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("searchNext")) {
                if (!us.hasPriv("MiddlesHandle_Search")) {
                    xmlUtils.errorHTML(res, "您没有Middles库查询的权限！");
                    con.close();
                    return;
                }
                // Depends on the middlesSqlString stored by an earlier searchMiddles in the same
                // session; without one this is null and the replace calls below throw.
                String sqlString = (String) session.getAttribute("middlesSqlString");
                String curPageNum = req.getParameter("curPageNum");
                req.getParameter("method");
                String psql = req.getParameter("psql");
                req.getParameter("selpage");
                String reSqlString = "";
                // Worked example for curPageNum=3: page=33 and rpage=22, so "^13" becomes "<33"
                // and "^1" becomes "<22", and the query keeps rows numbered 22 through 32. "^13"
                // must be replaced first: the "^1" pattern also matches the start of "^13" and
                // would turn it into "<223".
                if (!curPageNum.equals("1")) {
                    int page = Integer.valueOf(curPageNum).intValue() * 11;
                    int rpage = (Integer.valueOf(curPageNum).intValue() - 1) * 11;
                    reSqlString = sqlString.replaceAll("\\^13", "<" + String.valueOf(page));
                    reSqlString = reSqlString.replaceAll("\\^1", "<" + String.valueOf(rpage));
                } else {
                    // Page 1 only needs the stored '^' signs turned back into '<', which restores
                    // the original 12-row query.
                    reSqlString = sqlString.replace('^', '<');
                }
                // The PSQL shown comes from the request parameter and only goes into the echoed
                // XML; the query itself uses the stored middlesSqlString.
                String sqlXML = "<SQLXML>\n"
                        + "<PSQL>" + psql + "</PSQL>\n"
                        + "<SQLSTRING>" + sqlString + "(</SQLSTRING>\n"
                        + "<CURPAGE>" + curPageNum + "</CURPAGE>\n"
                        + "</SQLXML>";

                xmlString = DbUtil.doSEL(con, reSqlString, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sqlXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("deleteMiddles")) {
                if (!us.hasPriv("MiddlesHandle_Delete")) {
                    xmlUtils.errorHTML(res, "您没有Middles库批删除的权限！");
                    con.close();
                    return;
                }
                // Deletes exactly the rows the last searchMiddles in this session matched, because
                // it reuses that search's stored psql. With no earlier search the attribute is
                // null and the WHERE clause is the text "null".
                String psql = (String) session.getAttribute("middlesPsql");
                // The row count is taken before the delete so the log entry records how many rows
                // were removed.
                String num = DbUtil.sqlSELECT(con, "select count(*) as total from middles where " + psql);
                String sql = "select count(*) as total from middles where " + psql + " ]]";
                sql += " delete from middles where " + psql + " ]]";
                us.log(con, "11208", "", "", num, "");
                // doSEL runs the count again and then the delete, so the rendered page shows the
                // number of rows the delete was about to remove.
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if(cmdACT.equals("Initialize")){
                if (!us.hasPriv("MiddlesHandle_Initialize")) {
                    xmlUtils.errorHTML(res, "您没有采集器数据输出的权限！");
                    con.close();
                    return;
                }

                String initSQL = "select libcode,simplename from p_libcode ";
                //供应商|订单数据批

                if (libCode.equals("999")) {
                    initSQL += " ]] select vendorno,name from vendor ]] select batchno from p_batch";
                } else {
                    initSQL += " ]] select vendorno,name from vendor where libcode='"
                            + libCode + "']] select batchno from p_batch where libcode='"
                            + libCode + "'";
                }

                initSQL += "]]select marcname,booktype,descripe from p_marc";
                initSQL += "]]select marcname,booktype from p_operator where recno="+ us.getID();

                if (libCode.equals("999")) {
                    initSQL += " ]] select libcode,localcode,name from p_local";
                } else {
                    initSQL += " ]] select libcode,localcode,name from p_local where libcode='" + libCode + "'";
                }

                xmlString = DbUtil.doSEL(con, initSQL, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("searchData")) {
                if (!us.hasPriv("MiddlesHandle_Initialize")) {
                    xmlUtils.errorHTML(res, "您没有采集器数据输出的权限！");
                    con.close();
                    return;
                }
                //匹配属性 判断
                //判断是否有附加条件的检索条件
                //判断日期

                String libcode = req.getParameter("LIBCODE").trim();//单位
                String flag = req.getParameter("matching");//匹配判断
                req.getParameter("batch");
                req.getParameter("vedor");

                String temDate = "";
                String temEndDate = "";

                try {
                    temDate  = req.getParameter("regdateStartDate");
                    temEndDate = req.getParameter("regdateEndDate");
                } catch (Exception e) {
                    temDate  = "";
                }

                // The "flag" parameter is the 1-based page number and num is the page size; both
                // must be integers or Integer.valueOf throws and the error page is shown.
                int temfl = Integer.valueOf(req.getParameter("flag"));
                String strsql = "";
                String temsql = "";
                String sqlXML = "";

                int num = Integer.valueOf(req.getParameter("num"));
                String wsql = "";
                String sepSql = "";
                String col1 = req.getParameter("col1");//附加字段
                req.getParameter("separator");
                String col1StartVal  = req.getParameter("regdateStartCol1");//附加值
                String col1EndVal = req.getParameter("regdateEndC0l1");

                //规范输出格式
                /**
                 * 输出类型 0：常规，
                 *           1：空格分隔输出，
                 *           2：空格分隔输出，书名索引格式，
                 */
                String outType = "0";
                //选择输出格式
                outType = req.getParameter("outItems");
                // A missing outItems falls back to the regular full-column output.
                if(outType ==null){
                	outType = "0";
                }
                
                //检索条目中的选择排序
                String orderBy = "";
                orderBy = req.getParameter("orderBy");
                if(orderBy ==null){
                	orderBy = "";
                }
                // One optional extra filter on a biblios column. Both values give a BETWEEN range;
                // only one gives a substring LIKE '%v%'. "b.controlno" is not matched on biblios
                // but through bib_ctrlidx.ctrlno; every other column name must pass sqlIdent
                // because it is inserted unquoted.
                if ((!col1StartVal.equals(""))||(!col1EndVal.equals(""))) {
                    if ((!col1StartVal.equals(""))&&(!col1EndVal.equals(""))) {
                    	if (col1 != null && col1.equals("b.controlno")) {
                    		sepSql = " and b.bookrecno in(select bookrecno from bib_ctrlidx where ctrlno between '"
                                + StringUtil.changeForSafeSql(col1StartVal) + "' and '"
                                + StringUtil.changeForSafeSql(col1EndVal) + "' )";
                        }else{
	                        sepSql = " and " + sqlIdent(col1) + " between '"
	                                + StringUtil.changeForSafeSql(col1StartVal) + "' and '"
	                                + StringUtil.changeForSafeSql(col1EndVal) + "' ";
                        }
                    } else {
                    	if (col1 != null && col1.equals("b.controlno")) {
                    		sepSql = " and b.bookrecno in(select bookrecno from bib_ctrlidx where ctrlno like '%"
                                + StringUtil.changeForSafeSql(!col1StartVal.equals("")?col1StartVal:col1EndVal)
                                + "%')";
                        }else{
	                        sepSql = " and " + sqlIdent(col1) + " like '%"
	                                + StringUtil.changeForSafeSql(!col1StartVal.equals("")?col1StartVal:col1EndVal)
	                                + "%'";
                        }
                    }
                }

                
                // Holding entry-date range; it goes into temSql, which is only used inside the
                // holding subquery, so it narrows which holdings count as a match, not the biblios
                // rows directly.
                String staDate = req.getParameter("inHoldingStartDate").trim();
                String endDate = req.getParameter("inHoldingEndDate").trim();
                String temSql = "";
                //日期
                if ((!staDate.equals(""))&&(!endDate.equals(""))) {
                    temSql += " and h.indate between to_date('" + StringUtil.changeForSafeSql(staDate) + "','yyyy-mm-dd') and to_date('" + StringUtil.changeForSafeSql(endDate) + "','yyyy-mm-dd')+1 ";
                }
                //馆藏地点
                String orglocal = req.getParameter("orglocal");
                if(orglocal != null && !orglocal.equals("")){
                    temSql += " and h.orglocal in "+sqlList(orglocal);
                }
                //匹配属性是
                if (!libcode.equals("-1")) {
                    if (flag.equals("1")) {
                        wsql += " and exists(select distinct h.bookrecno from holding h where h.orglib='"
                                + StringUtil.changeForSafeSql(libcode) + "' "
                                + temSql
                                + " and h.bookrecno=b.bookrecno) ";
                    } else if(flag.equals("0")){
                        wsql += " and not exists(select distinct bookrecno from holding h where h.bookrecno=b.bookrecno) ";
                    }
                } else {
                    if (flag.equals("1")) {
                        // temSql starts with " and" whenever it is not empty; replaceFirst turns
                        // that first "and" into "where" so the subquery has a WHERE clause when no
                        // library condition comes before it.
                        wsql += " and exists(select distinct h.bookrecno from holding h "
                                + temSql.replaceFirst("and", "where ")
                                + " and h.bookrecno=b.bookrecno) ";
                    } else if(flag.equals("0")){
                        wsql += " and not exists(select distinct bookrecno from holding h where h.bookrecno=b.bookrecno) ";
                    }
                }

                // Publication-year range matched as substrings of pubdate. Worked example: start 5
                // and end 7 give "(b.pubdate like '%5%' or b.pubdate like '%6%' or b.pubdate like
                // '%7%')". Both values must parse as int; if end is below start only the start
                // value is matched.
                if ((!temDate.equals(""))&&(!temEndDate.equals(""))) {
                    int IntstartDate = Integer.valueOf(temDate);
                    int IntendDate = Integer.valueOf(temEndDate);
                    wsql += " and (b.pubdate like '%" + IntstartDate + "%' ";
                    for (int i = IntstartDate + 1; i <= IntendDate; i++) {
                        wsql += " or b.pubdate like '%" + i + "%' ";
                    }
                    wsql += ")";
                }

                // Defaults used when marcformat is missing or has no ';'. A supplied booktype must
                // pass sqlIdent because it is inserted unquoted.
                String marcformat = "CNMARC";
                String booktype = "1";
                String marcType = req.getParameter("marcformat");
                if (marcType != null && marcType.indexOf(";") != -1) {
                    String m[] = marcType.split(";");
                    marcformat = StringUtil.changeForSafeSql(m[0]);
                    booktype = sqlIdent(m[1]);
                }
                String marcformatStr = "b.marcformat='" + marcformat + "' and b.booktype="+ booktype +" ";
                temsql = "select b.isbn as isbn,b.issn as issn,b.price as price,b.publisher as publisher,b.title as title,"
                        + "b.address as address,b.author as author,b.pubdate as pubdate,b.page as page,b.classno from biblios b where "
                        + marcformatStr + sepSql;
                //isbn是否为空分检索结果
                String isbnNull = req.getParameter("isbnNull");
                if(isbnNull == null || isbnNull.equals("0"))
                    wsql += " and b.isbn is not null";
                // Types 1 and 2 narrow the select list to the columns those output layouts show;
                // the WHERE clause is unchanged.
                if (outType.equals("1")) {
                	//“空格分割输出”
                	temsql = "select b.isbn as isbn from biblios b where "
                        + marcformatStr + sepSql;
                } else if (outType.equals("2")) {
                	//空格分割输出，书名索引格式
                	temsql = "select b.isbn as isbn,b.title as title from biblios b where "
                        + marcformatStr + sepSql;
                }
                //导出时做判断用
                sqlXML = "<SQLXML>\n<COL>" + col1 + "</COL>"
                        + "<COLS>" + col1StartVal + "</COLS>"
                        + "<COLE>" + col1EndVal + "</COLE>"
                        + "<CURPAGE>" + temfl + "</CURPAGE>"
                        + "<LIBCODE>" + libcode + "</LIBCODE>"
                        + "<MATCHING>" + flag + "</MATCHING>"
                        + "<REGDATE>" + temDate + "</REGDATE>"
                        + "<ENDDATE>" + temEndDate + "</ENDDATE>"
                        + "<INHOLDSTADATE>" + staDate + "</INHOLDSTADATE>"
                        + "<INHOLDENDDATE>" + endDate + "</INHOLDENDDATE>"
                        + "<NUM>" + num + "</NUM>"
                        + "<MARCFORMAT>" + marcType + "</MARCFORMAT>"
                        + "<OUTTYPE>" + outType + "</OUTTYPE>"
                        + "<ISBNNULL>" + isbnNull + "</ISBNNULL>"
                        + "<LOCALCODE>" + orglocal + "</LOCALCODE>"
                        + "</SQLXML>";

                // Oracle paging: the innermost query is sorted first, then rows are numbered.
                // Worked example num=20, temfl=3: keep rownum <= 60, then rn > 40, i.e. sorted
                // rows 41 to 60.
                strsql = "select * from(select a.*,rownum rn from(" + temsql + wsql + " order by b.isbn asc,b.issn asc)a where rownum<="
                        + (num * temfl) + ")where rn>" + num * (temfl - 1);

                // The count repeats the same filters without sorting or paging; its column is
                // named "tota".
                strsql += " ]] select count(*) as tota from biblios b where " + marcformatStr + sepSql + wsql;
                System.out.println(strsql);
                xmlString = DbUtil.doSEL(con, strsql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sqlXML);
                System.out.println(xmlString);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("orderData")) {
                if (!us.hasPriv("MiddlesHandle_Initialize")) {
                    xmlUtils.errorHTML(res, "您没有采集器数据输出的权限！");
                    con.close();
                    return;
                }
                //判断是否有附加条件的检索条件
                //判断日期

                String libcode = req.getParameter("LIBCODE").trim();//单位
                String flag = req.getParameter("matching");
                String batch = req.getParameter("batch");
                String vedor = req.getParameter("vedor");

                String temDate = "";
                String temEndDate = "";

                try {
                    temDate  = req.getParameter("regdateStartDate");
                    temEndDate = req.getParameter("regdateEndDate");
                } catch (Exception e) {
                    temDate  = "";
                }

                int temfl = Integer.valueOf(req.getParameter("flag"));
                String strsql = "";
                String temsql = "";
                String sqlXML = "";

                int num = Integer.valueOf(req.getParameter("num"));
                String wsql = "";
                String sepSql = "";
                String col1 = req.getParameter("col1");//附加字段
                req.getParameter("separator");
                String col1StartVal  = req.getParameter("regdateStartCol1");//附加值
                String col1EndVal = req.getParameter("regdateEndC0l1");

                // Same extra-column filter as searchData but without the b.controlno case, so col1
                // must always pass sqlIdent.
                if ((!col1StartVal.equals(""))||(!col1EndVal.equals(""))) {
                    if ((!col1StartVal.equals(""))&&(!col1EndVal.equals(""))) {
                        sepSql += " and " + sqlIdent(col1) + " between '"
                                + StringUtil.changeForSafeSql(col1StartVal) + "' and '"
                                + StringUtil.changeForSafeSql(col1EndVal) + "' ";
                    } else {
                        sepSql += " and " + sqlIdent(col1) + " like '%"
                                + StringUtil.changeForSafeSql(!col1StartVal.equals("")?col1StartVal:col1EndVal)
                                + "%'";
                    }
                }

                // Unlike searchData, the ISBN filter goes into sepSql here, so it sits before the
                // order subquery.
                String isbnNull = req.getParameter("isbnNull");//isbn是否为空
                if(isbnNull == null || isbnNull.equals("0"))
                    sepSql += " and b.isbn is not null";

                // Each "-1" selection means no filter; the o. conditions refer to the book_order
                // row inside the exists subquery opened in temsql.
                if (!libcode.equals("-1")) {
                    wsql += " and o.libcode='"
                            + StringUtil.changeForSafeSql(libcode)
                            + "'";
                }
                if (!vedor.equals("-1")) {
                    wsql += " and o.vendorno='"
                            + StringUtil.changeForSafeSql(vedor)
                            + "'";
                }

                if (!batch.equals("-1")) {
                    wsql += " and o.batchno='"
                            + StringUtil.changeForSafeSql(batch)
                            + "'";
                }

                // Order time range, with end date + 1 day so orders placed on the end day are
                // included.
                if ((!temDate.equals(""))&&(!temEndDate.equals(""))) {
                    wsql += " and o.ordertime between to_date('" + StringUtil.changeForSafeSql(temDate) + "','yyyy-mm-dd') and to_date('" + StringUtil.changeForSafeSql(temEndDate) + "','yyyy-mm-dd')+1 ";
                }

                // The closing ')' ends the "exists(select ... from book_order o" that temsql and
                // the count query leave open, so wsql must always be appended straight after that
                // opening text. The inner not exists keeps only orders whose record has no
                // holding.
                wsql += " and not exists(select distinct bookrecno from holding h where o.bookrecno=h.bookrecno))";
                String marcformat = "CNMARC";
                String booktype = "1";
                String marcType = req.getParameter("marcformat");//编目格式
                if (marcType != null && marcType.indexOf(";") != -1) {
                    String m[] = marcType.split(";");
                    marcformat = StringUtil.changeForSafeSql(m[0]);
                    booktype = sqlIdent(m[1]);
                }
                String marcformatStr = "b.marcformat='" + marcformat + "' and b.booktype="+ booktype +" ";
                // temsql ends inside an open exists subquery; only appending wsql makes it valid
                // SQL.
                temsql = "select b.bookrecno as bookrecno,b.isbn as isbn,b.issn as issn,b.price as price,b.publisher as publisher,b.title as title,"
                        + "b.address as address,b.author as author,b.pubdate as pubdate,b.page as page,b.booksize as booksize,b.classno from biblios b where "
                        + marcformatStr + sepSql
                        + " and exists(select o.bookrecno from book_order o where o.bookrecno=b.bookrecno and o.ordertype=1 ";

                sqlXML = "<SQLXML>\n<COL>" + col1 + "</COL>"
                        + "<COLS>" + col1StartVal + "</COLS>"
                        + "<COLE>" + col1EndVal + "</COLE>"
                        + "<CURPAGE>" + temfl + "</CURPAGE>"
                        + "<LIBCODE>" + libcode + "</LIBCODE>"
                        + "<MATCHING>" + flag + "</MATCHING>"
                        + "<REGDATE>" + temDate + "</REGDATE>"
                        + "<ENDDATE>" + temEndDate + "</ENDDATE>"
                        + "<BATCH>" + batch + "</BATCH>"
                        + "<VEDOR>" + vedor + "</VEDOR>"
                        + "<NUM>" + num + "</NUM>"
                        + "<MARCFORMAT>" + marcType + "</MARCFORMAT>"
                        + "</SQLXML>";
                // Same num/temfl paging as searchData: for num=10 and temfl=2 the page holds
                // sorted rows 11 to 20.
                strsql = "select * from(select a.*,rownum rn from(" + temsql + wsql + " order by b.isbn asc,b.issn asc)a where rownum<="
                        + (num * temfl) + ")where rn>" + num * (temfl - 1);

                // The count reopens the same book_order exists and relies on wsql to close it.
                strsql += " ]] select count(*) as tota from biblios b where " + marcformatStr + sepSql
                        + " and exists(select o.bookrecno from book_order o where o.bookrecno=b.bookrecno and o.ordertype=1 " + wsql;
                xmlString = DbUtil.doSEL(con, strsql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sqlXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("expExcel")) {
                if (!us.hasPriv("MiddlesHandle_Initialize")) {
                    xmlUtils.errorHTML(res, "您没有采集器数据输出的权限！");
                    con.close();
                    return;
                }

                String outType = "0";
                //选择输出格式
                outType = req.getParameter("outItems");
                if(outType ==null){
                	outType = "0";
                }

                //检索条目中的选择排序
                String orderBy = "";
                orderBy = req.getParameter("orderBy");
                if(orderBy ==null){
                	orderBy = "";
                }

                new Isbn();
                String temDate     = "";
                String isbnqz        = ""; //ISBN前缀
                String temEndDate     = "";
                String temSql = "";
                String wsql = "";
                String temsql = "";
                String exstrbuf = "";
                String titstr = "";
                titstr = "\t\t\t\t采集器输出清单";
                // The header line follows the column layout picked by outItems: 1 = ISBN and local
                // holdings, 2 = ISBN, title and local holdings, else the full column set with
                // holding and order counts.
                if (outType.equals("1")) {
                	exstrbuf = "\nISBN\t本馆馆藏数"+"\n";
                } else if (outType.equals("2")) {
                	exstrbuf = "\nISBN\t题名\t本馆馆藏数"+"\n";
                }else{
	                exstrbuf = "\nISBN\t题名\t分类号\t作者\t出版社\t出版地\t出版日期\t页数\t价格\t尺寸"
	                        + "\t本中心馆藏数\t本馆馆藏数"
	                        + "\t本中心预订数\t本馆预订数"
	                        + "\n";
                }

                // libcode is passed through StringUtil.changeForSafeSql once here and inserted
                // directly in the clauses and count queries below.
                String libcode = StringUtil.changeForSafeSql(req.getParameter("LIBCODE").trim());//单位
                String flag = req.getParameter("matching");//匹配判断
                // isbnws picks the ISBN length conversion (1, 2 or 3, anything else none) and
                // isbnhg the final format (1 = getBookIsbn_, else trim_). The isbnqz prefix is
                // read only for isbnws 2, the only case that uses it.
                int isbnws = Integer.valueOf(req.getParameter("isbnws"));//ISBN位数选择
                int isbnhg = Integer.valueOf(req.getParameter("isbnhg"));//ISBN格式
                if(isbnws==2)
                    isbnqz    = req.getParameter("isbnqz").toString();
                String isbnNull = req.getParameter("isbnNull");//isbn是否为空

                ResultSet rs = null;

                temDate = req.getParameter("regdateStartDate");
                temEndDate = req.getParameter("regdateEndDate");

                String sepSql = "";

                String col1 = req.getParameter("col1");//附加字段
                String sep = req.getParameter("separator");//分隔符
                // Both extra values pass through StringUtil.changeForSafeSql once here, so the
                // clauses below insert them without another call.
                String col1StartVal = StringUtil.changeForSafeSql(req.getParameter("regdateStartCol1"));//附加值
                String col1EndVal = StringUtil.changeForSafeSql(req.getParameter("regdateEndC0l1"));

                if ((!col1StartVal.equals("")) || (!col1EndVal.equals(""))) {
                    // Checks col1 once for both branches; "b.controlno" itself passes, since it is
                    // only letters and a dot.
                    sqlIdent(col1);
                    if ((!col1StartVal.equals("")) && (!col1EndVal.equals(""))) {
                    	if (col1 != null && col1.equals("b.controlno")) {
                    		sepSql += " and b.bookrecno in(select bookrecno from bib_ctrlidx where ctrlno between '"
                                + col1StartVal + "' and '"
                                + col1EndVal + "' )";
                        }else{
	                        sepSql += " and " + col1 + " between '"
	                                + col1StartVal + "' and '"
	                                + col1EndVal + "' ";
                        }
                    } else {
                    	if (col1 != null && col1.equals("b.controlno")) {
                    		sepSql += " and b.bookrecno in(select bookrecno from bib_ctrlidx where ctrlno like '%"
                                + (!col1StartVal.equals("")?col1StartVal:col1EndVal)
                                + "%')";
	                    }else{
	                        sepSql += " and " + col1 + " like '%"
	                                + (!col1StartVal.equals("")?col1StartVal:col1EndVal)
	                                + "%' ";
                        }
                    }
                }

                String staDate = req.getParameter("inHoldingStartDate").trim();
                String endDate = req.getParameter("inHoldingEndDate").trim();//入藏时间

                //入藏日期
                if ((!staDate.equals(""))&&(!endDate.equals(""))) {
                    temSql += " and h.indate between to_date('" + StringUtil.changeForSafeSql(staDate) + "','yyyy-mm-dd') and to_date('" + StringUtil.changeForSafeSql(endDate) + "','yyyy-mm-dd')+1 ";
                }
                //馆藏地点
                String orglocal = req.getParameter("orglocal");
                if(orglocal != null && !orglocal.equals("")){
                    temSql += " and h.orglocal in "+sqlList(orglocal);
                }

                // Same holding-match rules as searchData: "1" needs a matching holding, "0" needs
                // none at all, other values add nothing.
                if (!libcode.equals("-1")) {
                    if (flag.equals("1")) {//符合
                        wsql += " and exists (select distinct h.bookrecno from holding h where h.bookrecno=b.bookrecno and h.orglib='"
                                + libcode + "' "
                                + temSql + ") ";
                    } else if(flag.equals("0")){
                        wsql += " and not exists(select distinct bookrecno from holding h where h.bookrecno=b.bookrecno) ";
                    }

                } else {
                    if (flag.equals("1")) {
                        // temSql always starts with " and" when it is not empty, so replaceFirst
                        // turns it into the subquery's WHERE clause.
                        wsql += " and exists (select distinct h.bookrecno from holding h "
                                + temSql.replaceFirst("and", "where")
                                + " and h.bookrecno=b.bookrecno) ";
                    } else if(flag.equals("0")){
                        wsql += " and not exists(select distinct bookrecno from holding h where h.bookrecno=b.bookrecno) ";
                    }
                }

                // Same year-substring match as searchData: start 5 and end 7 give like '%5%' or
                // '%6%' or '%7%'.
                if ((!temDate.equals("")) && (!temEndDate.equals(""))) {
                    int IntstartDate = Integer.valueOf(temDate);
                    int IntendDate = Integer.valueOf(temEndDate);
                    wsql += " and (b.pubdate like '%" + IntstartDate + "%' ";
                    for (int i = IntstartDate + 1; i <= IntendDate; i++) {
                        wsql += " or b.pubdate like '%" + i + "%' ";
                    }
                    wsql += ")";
                }

                String marcformat = "CNMARC";
                String booktype = "1";
                String marcType = req.getParameter("marcformat");
                if (marcType != null && marcType.indexOf(";") != -1) {
                    String m[] = marcType.split(";");
                    marcformat = StringUtil.changeForSafeSql(m[0]);
                    booktype = sqlIdent(m[1]);
                }
                String marcformatStr = "b.marcformat='" + marcformat + "' and b.booktype="+ booktype +" ";

                // distinct keeps each bookrecno once even if the joins below would repeat it; the
                // select list always has all columns, whatever outType is, so every layout can
                // read what it needs.
                temsql = "select  distinct b.bookrecno as bookrecno,b.isbn as isbn,b.issn as issn,b.price as price,b.publisher as publisher,b.title as title,"
                        + "b.address as address,b.author as author,b.pubdate as pubdate,b.page as page,b.booksize as booksize,b.classno from biblios b where "
                        + marcformatStr + sepSql;


                if(isbnNull == null || isbnNull.equals("0"))
                    temsql += " and b.isbn is not null";

                // The distinct bookrecno count with the same filters sizes the background export
                // (sheet count and progress percent). A failed count leaves total at 0, and the
                // background export then writes only header rows.
                String countSql = "select count(distinct b.bookrecno) from biblios b where "
                        + marcformatStr + sepSql;
                if(isbnNull == null || isbnNull.equals("0"))
                    countSql += " and b.isbn is not null";

                countSql += wsql;
                int total = 0;
                try {
                    String totalStr = DbUtil.sqlSELECT(con, countSql);
                    total = Integer.parseInt(totalStr);
                } catch (Exception e) {
                    total = 0;
                }
                // ORDER BY is added only after the count is built, because wsql goes into both and
                // the count must not be sorted.
                if(orderBy.equals("isbn")){
                	wsql += " order by b.isbn asc,b.issn asc";
                }

                //导出excel时选择导出方式(本地|服务器)
                int fileStyle = Integer.valueOf(req.getParameter("fileStyle"));
                req.setCharacterEncoding("UTF-8");
                res.setHeader("Cache-Control", "no-cache");
                res.setHeader("Pragma", "no-cache");
                res.setDateHeader("Expires", 0);
                // reset() clears status, headers and any buffered body, so only headers set after
                // this point reach the client.
                res.reset();
                ServletOutputStream servletout = null;
                //不导出到服务器时，直接输出给浏览器
                if ((total > 65550 && fileStyle == 1) || fileStyle == 1) {

                } else {
                    // The body is GBK tab-separated text named report.txt, sent with the Excel
                    // MIME type so the browser hands it to a spreadsheet program.
                    res.setHeader("Content-disposition", "attachment;filename=report.txt");
                    res.setContentType("application/vnd.ms-excel");
                    servletout = res.getOutputStream(); //将这个输出流作为servlet输出流
                }

                if (fileStyle == 1){
                    String sql = temsql + wsql;
                    // The name comes from the current millisecond time; it is both the file name
                    // under path and the key in map.
                    String filename = "exp" + System.currentTimeMillis() + ".xlsx";
                    String filePath = path + "\\" + filename;

                    // The progress entry is stored before the thread starts, so a poll sent right
                    // after this response already finds the file name.
                    HashMap<String,String> tmpMap = new HashMap<String,String>();
                    tmpMap.put("candownflag", "false");
                    tmpMap.put("bfb", "0");
                    tmpMap.put("downflag", "false");
                    tmpMap.put("filename", filename);
                    map.put(filename, tmpMap);

                    // ExpThread is an inner class, so it runs on the shared cp field and the
                    // static map. It is handed the finished SQL and the count, and it takes its
                    // own connection because this request's connection is closed as soon as the
                    // request returns.
                    Thread t = new Thread(new ExpThread(path,total,filename,sql,libcode,isbnNull,isbnws,isbnhg,isbnqz,flag,outType));
                    t.start();

                    // Answers at once with 0 percent and the file name; the page rendered with
                    // expResult.xsl then polls isCanDownloadExcel until candownflag is true.
                    xmlString = "<ROWSET><candownflag>false</candownflag><bfb>0</bfb><filename>"+filename+"</filename></ROWSET>";

                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXSLPage(res, xmlString, "expResult.xsl");
                    return;
                }

                //常规导出
                Statement stmt = con.createStatement();
                servletout.write(exstrbuf.getBytes("GBK"));
                rs = stmt.executeQuery(temsql + wsql);//符合的数据
                StringBuffer exxsl = new StringBuffer();
                String re="";
                int allholdcount = 0;//总馆藏
                int holdcount = 0;//本地馆藏
                int allordercount = 0;//总预约
                int ordercount = 0;//本地预约

                int totalNumber = 0;
                int totalRow = 0;//每个导出excel中的数据行
                Statement tmp_stmt = null;
                ResultSet tmp_rs = null;
                try {
                    tmp_stmt = con.createStatement();
                    int outPutNum = 200;
                    // For each record: pick the ISBN or ISSN, look up holding and order counts,
                    // normalise the ISBN, append one text line, and send the buffer in batches.
                    while (rs.next()) {

                        //处理isbn问题：
                        String tmpIsbn = rs.getString("isbn");
                        // An empty ISBN falls back to the ISSN. If both are null the record is
                        // skipped when isbnNull excludes ISBN-less records; otherwise it is kept
                        // with a null identifier.
                        if (tmpIsbn == null || tmpIsbn.equals("")) {
                            tmpIsbn = rs.getString("issn");
                        }
                        if (tmpIsbn != null){
                            re = rs.getString("bookrecno");
                        } else if (isbnNull == null || isbnNull.equals("0")){
                            continue;
                        } else {
                            re = rs.getString("bookrecno");
                        }

                        // Counters are reset for each record so a skipped lookup cannot carry over
                        // the previous record's numbers.
                        allholdcount = 0;//总馆藏
                        holdcount = 0;//本地馆藏
                        allordercount = 0;//总预约
                        ordercount = 0;//本地预约

                        // matching "2" counts every holding copy; "1" counts only copies with a
                        // barcode; any other value leaves both holding counts at 0. With library
                        // "-1" the local count equals the overall count.
                        if(flag.equals("2")){
                            allholdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re);//全部馆藏
                            if (!libcode.equals("-1")){//本地馆藏holding
                                holdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re + " and orglib='"+libcode+"'");
                            }else{
                                holdcount = allholdcount;
                            }
                        }else if(flag.equals("1")){
                            allholdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re + " and barcode is not null");//全部馆藏
                            if (!libcode.equals("-1")){//本地馆藏holding
                                holdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re + " and orglib='"+libcode+"' and barcode is not null");
                            }else{
                                holdcount = allholdcount;
                            }
                        }else{
                            holdcount = allholdcount;
                        }
                        // sum(copies) returns SQL NULL when a record has no orders, and getInt
                        // turns that into 0. The local order count uses the logged-in user's
                        // libCode, not the LIBCODE parameter.
                        allordercount = getHoldCount(tmp_stmt, tmp_rs,  "select sum(copies) from book_order where bookrecno=" + re);//全部预约
                        ordercount = getHoldCount(tmp_stmt, tmp_rs,  "select sum(copies) from book_order where bookrecno=" + re + " and libcode='" + libCode + "'");//本馆预约

                        String  isbn = "";
                        try {
                            // Every ISBN step falls back to the raw tmpIsbn if the Isbn helper
                            // throws, so one bad value never stops the export.
                            isbn = Isbn.getBookIsbn_(tmpIsbn);
                        } catch (Exception e) {
                            isbn = tmpIsbn;
                        }
                        //ISBN位数处理
                        try{
                            // isbnws 1 converts any value whose length is not 13 with
                            // change_ISBN13_to_ISBN10. isbnws 2 converts only values of exactly 13
                            // characters with change_ISBN10_to_ISBN13 and the isbnqz prefix.
                            // isbnws 3 applies the same step as 1, then cuts any 13-character
                            // result to its first 11 characters.
                            if(isbnws==1){
                                if(isbn.length() != 13){
                                    try {
                                        isbn = Isbn.change_ISBN13_to_ISBN10(isbn);
                                    } catch (Exception e) {
                                        isbn = tmpIsbn;
                                    }
                                }
        //                ISBN13位ISBN转ISBN10位ISBN号
                            }else if(isbnws==2){
                                // The "!= 16" test adds nothing, since a length of 13 already
                                // excludes 16; only 13-character values are converted.
                                if(isbn.length() != 16 && isbn.length() == 13){
                                    try {
                                        isbn = Isbn.change_ISBN10_to_ISBN13(isbn,isbnqz);
                                    } catch (Exception e) {
                                        isbn = tmpIsbn;
                                    }
                                }
        //                ISBN10位ISBN转ISBN13位ISBN号
                            }else if(isbnws==3){
                                if(isbn.length() != 13){
                                    try {
                                        isbn = Isbn.change_ISBN13_to_ISBN10(isbn);
                                    } catch (Exception e) {
                                        isbn = tmpIsbn;
                                    }
                                }
                                if(isbn.length() == 13){
                                    isbn = isbn.substring(0,11);
                                }
                            }
                            // Final format: 1 runs getBookIsbn_ again on the converted value,
                            // anything else runs trim_.
                            if(isbnhg == 1){
        //                中国标准书号的形式和“号”
                                try {
                                    isbn = Isbn.getBookIsbn_(isbn);
                                } catch (Exception e) {
                                    isbn = tmpIsbn;
                                }
                            }else{
        //                中国标准书号的全数字形式
                                try {
                                    isbn = Isbn.trim_(isbn);
                                } catch (Exception e) {
                                    isbn = tmpIsbn;
                                }
                            }
                        }catch(Exception e){
                            isbn = tmpIsbn;
                        }


                        try {
                            // "tab" is turned into a tab character; any other separator text is
                            // used as given. The new value stays in sep for all later records.
                            if (sep.equals("tab")) {
                                sep = "\t";//tab分割符
                            }
                            if (outType.equals("1")) {
                            	// Layout 1 pads the local holding count to width 4 on the left,
                            	// e.g. 7 becomes "   7".
                            	exxsl.append(isbn).append(sep).append(getDefaultLengthStr(String.valueOf(holdcount),4)).append("\n");
                            }else if (outType.equals("2")) {
                            	exxsl.append(isbn).append(sep).append(rs.getString("title")).append(sep).append(String.valueOf(holdcount)).append("\n");
                            }else{
                            	exxsl.append(isbn).append(sep);
                            	exxsl.append(rs.getString("title")).append(sep);
                                exxsl.append(rs.getString("classno")).append(sep);
                                exxsl.append(rs.getString("author")).append(sep);
                                exxsl.append(rs.getString("publisher")).append(sep);
                                exxsl.append(rs.getString("address")).append(sep);
                                exxsl.append(rs.getString("pubdate")).append(sep);
                                exxsl.append(rs.getString("page")).append(sep);
                                exxsl.append(rs.getString("price")).append(sep);
                                exxsl.append(rs.getString("booksize")).append(sep);
                                exxsl.append(String.valueOf(allholdcount)).append(sep);//本中心馆藏数
                                exxsl.append(String.valueOf(holdcount)).append(sep);//本馆馆藏数
                                exxsl.append(String.valueOf(allordercount)).append(sep);//本中心预订数
                                exxsl.append(String.valueOf(ordercount)).append("\n");//本馆预订数
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        // fileStyle is never 1 here, because that case returned earlier, so the
                        // else branch always runs. totalNumber is tested before it is incremented,
                        // so the buffer is sent after the 1st record and then after every 200 more
                        // (records 201, 401, ...), which keeps memory use flat on large exports.
                        if (fileStyle == 1 && totalRow++ > 65530) {
                            con.close();
                            return;
                        } else {
                        	if(totalNumber++ % outPutNum == 0){
                            	servletout.write(exxsl.toString().getBytes("GBK"));
                                servletout.flush();
                                exxsl.delete(0, exxsl.length());
                        	}
                        }
                    }
                    // Sends whatever is left after the last full batch of 200.
                    servletout.write(exxsl.toString().getBytes("GBK"));
                    servletout.flush();
                    exxsl = null;

                } catch (SQLException sqle) {
                    System.out.println("导出Excel失败：" + sqle.toString());
                } finally {
                    try {
                    	// tmp_rs is still null here, because getHoldCount only changes its own
                    	// copy of the reference; the close throws and the empty catch swallows it.
                    	tmp_rs.close();
                    }   catch (Exception e) {

                    }
                    stmt.close();
                    tmp_stmt.close();
                }

                // Closing the stream ends the download; the connection is closed afterwards on the
                // common path.
                if (servletout != null) {
                    servletout.flush();
                    servletout.close();
                }

            }else if (cmdACT.equals("isCanDownloadExcel")){
                // Reports the progress entry for one export file. An unknown name makes map.get
                // return null, and the outer catch then shows the error page.
                String filename = req.getParameter("filename");
                if(filename!=null && !filename.equals("")){
                    xmlString = "<ROWSET><candownflag>"+map.get(filename).get("candownflag")+"</candownflag><bfb>"+map.get(filename).get("bfb")+"</bfb><filename>"+filename+"</filename></ROWSET>";
                }else{
                    xmlString = "<ROWSET><candownflag>false</candownflag><bfb>0</bfb><filename></filename></ROWSET>";
                }
                xmlUtils.showXML(res,xmlString);
            }else if (cmdACT.equals("orderExpExcel")) {
                if (!us.hasPriv("MiddlesHandle_Initialize")) {
                    xmlUtils.errorHTML(res, "您没有采集器数据输出的权限！");
                    con.close();
                    return;
                }

                String outType = "0";
                //选择输出格式
                outType = req.getParameter("outItems");
                if(outType ==null){
                	outType = "0";
                }

                //检索条目中的选择排序
                String orderBy = "";
                orderBy = req.getParameter("orderBy");
                if(orderBy ==null){
                	orderBy = "";
                }


                // The response is reset before any output, so the headers set after it are the
                // ones the client gets.
                int fileStyle = Integer.valueOf(req.getParameter("fileStyle"));
                req.setCharacterEncoding("UTF-8");
                res.setHeader("Cache-Control", "no-cache");
                res.setHeader("Pragma", "no-cache");
                res.setDateHeader("Expires", 0);
                res.reset();

                new Isbn();
                String libcode = StringUtil.changeForSafeSql(req.getParameter("LIBCODE").trim());//单位
                // matching has no effect on the order query; it is only passed to ExpThread, where
                // it picks the holding count queries.
                String flag = req.getParameter("matching");
                String batch = StringUtil.changeForSafeSql(req.getParameter("batch"));
                String vedor = StringUtil.changeForSafeSql(req.getParameter("vedor"));

                String temDate = "";
                String isbnqz    = ""; //ISBN前缀
                String temEndDate = "";

                int isbnws = Integer.valueOf(req.getParameter("isbnws"));//ISBN位数选择
                int isbnhg = Integer.valueOf(req.getParameter("isbnhg"));//ISBN格式
                if(isbnws==2)
                    isbnqz    = req.getParameter("isbnqz").toString();
                String isbnNull = req.getParameter("isbnNull");//isbn是否为空
                String exstrbuf = "";
                String titstr = "";

                //规范输出格式
                titstr = "\t\t\t\t采集器输出清单";
                if (outType.equals("1")) {
                	exstrbuf = "\nISBN\t本馆预订数"+"\n";
                } else if (outType.equals("2")) {
                	exstrbuf = "\nISBN\t题名\t本馆预订数"+"\n";
                }else{
	                exstrbuf = "\nISBN\t题名\t分类号\t作者\t出版社\t出版地\t出版日期\t页数\t价格\t尺寸"
	                        + "\t本中心预订数\t本馆预订数"
	                        + "\n";
                }

                ResultSet rs = null;
                temDate = StringUtil.changeForSafeSql(req.getParameter("regdateStartDate"));
                temEndDate = StringUtil.changeForSafeSql(req.getParameter("regdateEndDate"));

                // The main query statement is created up front; on the streaming path it is closed
                // in the finally block after the loop.
                Statement stmt = con.createStatement();
                String wsql = "";
                String temsql = "";
                String sepSql = "";

                String col1 = req.getParameter("col1");//附加字段
                String sep = req.getParameter("separator");//分隔符
                String col1StartVal = StringUtil.changeForSafeSql(req.getParameter("regdateStartCol1"));//附加值
                String col1EndVal = StringUtil.changeForSafeSql(req.getParameter("regdateEndC0l1"));//附加值

                if ((!col1StartVal.equals("")) || (!col1EndVal.equals(""))) {
                    sqlIdent(col1);
                    if ((!col1StartVal.equals("")) && (!col1EndVal.equals(""))) {
                    	if (col1 != null && col1.equals("b.controlno")) {
                    		sepSql += " and b.bookrecno in(select bookrecno from bib_ctrlidx where ctrlno between '"
                                + col1StartVal + "' and '"
                                + col1EndVal + "' )";
                        }else{
	                        sepSql += " and " + col1 + " between '"
	                                + col1StartVal + "' and '"
	                                + col1EndVal + "' ";
                        }
                    } else {
                    	if (col1 != null && col1.equals("b.controlno")) {
                    		sepSql += " and b.bookrecno in(select bookrecno from bib_ctrlidx where ctrlno like '%"
                                + (!col1StartVal.equals("")?col1StartVal:col1EndVal)
                                + "%')";
                        }else{
	                        sepSql += " and " + col1 + " like '%"
	                                + (!col1StartVal.equals("")?col1StartVal:col1EndVal)
	                                + "%' ";
	                    }
                    }
                }

                // Library, vendor and batch conditions apply to the order row o inside the open
                // exists subquery; "-1" means no filter.
                if (!libcode.equals("-1")) {
                    wsql += " and o.libcode='"
                            + libcode
                            + "'";
                }
                if (!vedor.equals("-1")) {
                    wsql += " and o.vendorno='"
                            + vedor
                            + "'";
                }

                if (!batch.equals("-1")) {
                    wsql += " and o.batchno='"
                            + batch
                            + "'";
                }

                if ((!temDate.equals(""))&&(!temEndDate.equals(""))) {
                    wsql += " and o.ordertime between to_date('" + temDate + "','yyyy-mm-dd') and to_date('" + temEndDate + "','yyyy-mm-dd')+1 ";
                }

                // Closes the book_order exists opened in temsql and in the count query; it has to
                // be the last condition in wsql.
                wsql += " and not exists(select distinct bookrecno from holding h where o.bookrecno=h.bookrecno))";
                String marcformat = "CNMARC";
                String booktype = "1";
                String marcType = req.getParameter("marcformat");//编目格式
                if (marcType != null && marcType.indexOf(";") != -1) {
                    String m[] = marcType.split(";");
                    marcformat = StringUtil.changeForSafeSql(m[0]);
                    booktype = sqlIdent(m[1]);
                }
                String marcformatStr = "b.marcformat='" + marcformat + "' and b.booktype="+ booktype +" ";

                // Here the ISBN filter goes into sepSql, so both the data query and the count
                // share it.
                if(isbnNull == null || isbnNull.equals("0"))
                    sepSql += " and b.isbn is not null ";
                temsql = "select b.bookrecno as bookrecno,b.isbn as isbn,b.issn as issn,b.price as price,b.publisher as publisher,b.title as title,"
                        + "b.address as address,b.author as author,b.pubdate as pubdate,b.page as page,b.booksize as booksize,b.classno from biblios b where "
                        + marcformatStr + sepSql
                        + " and exists(select o.bookrecno from book_order o where o.bookrecno=b.bookrecno and o.ordertype=1 ";

                // The count repeats the same biblios filters and the order exists, closed by wsql,
                // to size the background export.
                String countSql = "select count(distinct b.bookrecno) from biblios b where "
                        + marcformatStr + sepSql
                        + " and exists(select o.bookrecno from book_order o where o.bookrecno=b.bookrecno and o.ordertype=1 ";
                countSql += wsql;

                int total = 0;
                try {
                    String totalStr = DbUtil.sqlSELECT(con, countSql);
                    total = Integer.parseInt(totalStr);
                } catch (Exception e) {
                    total = 0;
                }
                if(orderBy.equals("isbn")){
                	wsql += "  order by b.isbn asc,b.issn asc";
                }

                // The background path reuses ExpThread unchanged, so the .xlsx gets holding
                // columns as well as order columns, filled from the per-record count queries.
                if (fileStyle == 1){
                    String sql = temsql + wsql;
                    String filename = "exp" + System.currentTimeMillis() + ".xlsx";
                    String filePath = path + "\\" + filename;

                    HashMap<String,String> tmpMap = new HashMap<String,String>();
                    tmpMap.put("candownflag", "false");
                    tmpMap.put("bfb", "0");
                    tmpMap.put("downflag", "false");
                    tmpMap.put("filename", filename);
                    map.put(filename, tmpMap);

                    Thread t = new Thread(new ExpThread(path,total,filename,sql,libcode,isbnNull,isbnws,isbnhg,isbnqz,flag,outType));
                    t.start();

                    xmlString = "<ROWSET><candownflag>false</candownflag><bfb>0</bfb><filename>"+filename+"</filename></ROWSET>";

                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlUtils.showXSLPage(res, xmlString, "expResult.xsl");
                    return;
                }

                // Streaming path: headers are set now, after the reset above, and before the
                // output stream is opened.
                res.setHeader("Content-disposition", "attachment;filename=report.txt");
                res.setContentType("application/vnd.ms-excel");
                ServletOutputStream servletout = res.getOutputStream(); //将这个输出流作为servlet输出流

                // Rows are read while lines are written, so the first bytes reach the browser
                // before the whole result set has been fetched.
                rs = stmt.executeQuery(temsql + wsql);//符合的数据
                servletout.write(exstrbuf.getBytes("GBK"));
                StringBuffer exxsl = new StringBuffer();
                String re="";
                int allholdcount = 0;//总馆藏
                int holdcount = 0;//本地馆藏
                int allordercount = 0;//总预约
                int ordercount = 0;//本地预约
                int totalNumber = 0;
                int totalRow = 0;//每个导出excel中的数据行

                Statement tmp_stmt = null;
                ResultSet tmp_rs = null;
                try {
                    tmp_stmt = con.createStatement();
                    int outPutNum = 200;
                    while (rs.next()) {
                        String tmpIsbn = rs.getString("isbn");
                        if (tmpIsbn == null || tmpIsbn.equals("")) {
                            tmpIsbn = rs.getString("issn");
                        }
                        if (tmpIsbn != null){
                            re = rs.getString("bookrecno");
                        } else if (isbnNull == null || isbnNull.equals("0")){
                            continue;
                        } else {
                        	re = rs.getString("bookrecno");
                        }

                        allholdcount = 0;//总馆藏
                        holdcount = 0;//本地馆藏
                        allordercount = 0;//总预约
                        ordercount = 0;//本地预约
                        // Only order counts are needed in the text layouts, so the holding queries
                        // used by expExcel are left out; local orders use the logged-in user's
                        // libCode.
                        allordercount = getHoldCount(tmp_stmt, tmp_rs,  "select sum(copies) from book_order where bookrecno=" + re);//全部预约
                        ordercount = getHoldCount(tmp_stmt, tmp_rs,  "select sum(copies) from book_order where bookrecno=" + re + " and libcode='" + libCode + "'");//本馆预约

                        String  isbn = "";
                        try {
                            isbn = Isbn.getBookIsbn_(tmpIsbn);
                        } catch (Exception e) {
                            isbn = tmpIsbn;
                        }
                        //ISBN位数处理
                        try{
                            if(isbnws==1){
                                if(isbn.length() != 13){
                                    try {
                                        isbn = Isbn.change_ISBN13_to_ISBN10(isbn);
                                    } catch (Exception e) {
                                        isbn = tmpIsbn;
                                    }
                                }
                            }else if(isbnws==2){
                                // Only values of exactly 13 characters are converted; the "!= 16"
                                // test adds nothing.
                                if(isbn.length() != 16 && isbn.length() == 13){
                                    try {
                                        isbn = Isbn.change_ISBN10_to_ISBN13(isbn,isbnqz);
                                    } catch (Exception e) {
                                        isbn = tmpIsbn;
                                    }
                                }
                            }else if(isbnws==3){
                                if(isbn.length() != 13){
                                    try {
                                        isbn = Isbn.change_ISBN13_to_ISBN10(isbn);
                                    } catch (Exception e) {
                                        isbn = tmpIsbn;
                                    }
                                }
                                // isbnws 3 cuts any 13-character value to its first 11 characters
                                // after the conversion step.
                                if(isbn.length() == 13){
                                    isbn = isbn.substring(0,11);
                                }
                            }
                            if(isbnhg == 1){
                                try {
                                    isbn = Isbn.getBookIsbn_(isbn);
                                } catch (Exception e) {
                                    isbn = tmpIsbn;
                                }
                            }else{
                                try {
                                    isbn = Isbn.trim_(isbn);
                                } catch (Exception e) {
                                    isbn = tmpIsbn;
                                }
                            }
                        }catch(Exception e){
                            isbn = tmpIsbn;
                        }

                        try {
                            if (sep.equals("tab")) {
                                sep = "\t";//tab分割符
                            }
                            // Layout 1 pads the local order count to width 4, e.g. 12 becomes "
                            // 12"; layout 2 writes it as is.
                            if (outType.equals("1")) {
                            	exxsl.append(isbn).append(sep).append(getDefaultLengthStr(String.valueOf(ordercount),4)).append("\n");
                            }else if (outType.equals("2")) {
                            	exxsl.append(isbn).append(sep).append(rs.getString("title")).append(sep).append(String.valueOf(ordercount)).append("\n");
                            }else{
                            	exxsl.append(isbn).append(sep);
                            	exxsl.append(rs.getString("title")).append(sep);
                                exxsl.append(rs.getString("classno")).append(sep);
                                exxsl.append(rs.getString("author")).append(sep);
                                exxsl.append(rs.getString("publisher")).append(sep);
                                exxsl.append(rs.getString("address")).append(sep);
                                exxsl.append(rs.getString("pubdate")).append(sep);
                                exxsl.append(rs.getString("page")).append(sep);
                                exxsl.append(rs.getString("price")).append(sep);
                                exxsl.append(rs.getString("booksize")).append(sep);
                                exxsl.append(String.valueOf(allordercount)).append(sep);//本中心预订数
                                exxsl.append(String.valueOf(ordercount)).append("\n");//本馆预订数
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        if (fileStyle == 1 && totalRow++ > 65530) {
                            con.close();
                            return;
                        }else {
                        	// As in expExcel, the buffer is sent after the 1st record and then
                        	// after every 200 more.
                        	if(totalNumber++ % outPutNum == 0){
                            	servletout.write(exxsl.toString().getBytes("GBK"));
                                servletout.flush();
                                exxsl.delete(0, exxsl.length());
                        	}
                        }
                    }
                    servletout.write(exxsl.toString().getBytes("GBK"));
                    servletout.flush();
                    exxsl = null;

                } catch (SQLException sqle) {
                    System.out.println("导出Excel失败：" + sqle.toString());
                } finally {
                    try{
                       // tmp_rs is never assigned in this method, so this close throws and the
                       // empty catch swallows it.
                       tmp_rs.close();
                    }catch(Exception e){

                    }
                    stmt.close();
                    tmp_stmt.close();
                }
                servletout.close();

            }
            // Normal end of a non-streaming branch; the finally block sees the connection is
            // closed and does not close it again.
            con.close();
        } catch (Exception e) {
        e.printStackTrace();
        xmlUtils.errorHTML(res, "操作失败!");
        return;
        } finally {
            // Runs on every path, including the early privilege returns; isClosed() keeps it from
            // closing a connection a branch already closed.
            try {
                if (con != null) {
                    if (!con.isClosed()) {
                        con.close();
                    }
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * GET and POST are handled the same way, so the form may use either method.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Formats the current time with the given SimpleDateFormat pattern; a null or empty pattern
     * means "yyyy-MM-dd", e.g. "HH:mm" gives hours and minutes only. A new formatter is made on
     * each call, and an invalid pattern makes the constructor throw IllegalArgumentException.
     */
    public static String getCurrentTime(String format) {
        Date date = new Date();
        if(format == null || format.equals("")){
            format = "yyyy-MM-dd";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /*
     * 用来获取某个SQL语句对应的查询结果
     */
    public static int getHoldCount(Statement st, ResultSet rs, String sql) {
        try {
            rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
            rs.close();
            return 0;
        } catch (SQLException sqle) {
            System.out.println("The method getHoldCount for class MiddlesHandle Throws SQLException:" + sqle.toString());
            return 0;
        }
    }

    /*
     * 用来把str的长度补齐到len长
     */
    public String getDefaultLengthStr(String str, int len) {
        if (str == null || str.equals("")) {
            str = "";
        }
        int num = 0;
        if (str.length() < len) {
            for (num = len - str.length(); num > 0; num--) {
                str = " " + str;
            }
            return str;
        }
        return str;
    }

    /**
     * Identifier check for text inserted into SQL without quotes: it returns s unchanged if it is
     * one or more letters, digits, '_' or '.', and throws IllegalArgumentException otherwise.
     * "b.title" passes; "b.title desc" fails because of the space; null also throws.
     */
    private static String sqlIdent(String s) {
        if (s == null || !s.matches("[A-Za-z0-9_.]+")) {
            throw new IllegalArgumentException("invalid column name");
        }
        return s;
    }

    /**
     * Accepts a parenthesised, comma-separated list of at least one item, where each item is
     * either single-quoted text without an inner quote or a letters/digits/'_'/'.' token, with
     * optional spaces around items. "('01', '02')" and "(a,b)" pass; "()" and "('a''b')" throw
     * IllegalArgumentException. A null s throws NullPointerException, so callers test for null
     * first.
     */
    private static String sqlList(String s) {
        if (!s.matches("\\s*\\(\\s*('[^']*'|[A-Za-z0-9_.]+)(\\s*,\\s*('[^']*'|[A-Za-z0-9_.]+))*\\s*\\)\\s*")) {
            throw new IllegalArgumentException("invalid list");
        }
        return s;
    }

    /**
     * Background .xlsx export, as an inner class so it can use the outer cp, the static map,
     * getHoldCount and getDefaultLengthStr. It gets the full SQL and the row count up front and
     * reports progress only through its map entry.
     */
    class ExpThread extends Thread {
		private String path;
		private int total = 0;
		private String outType = "0";
		private String filename = "";
		private String libCode;
		private String libcode;
		private String isbnqz;
		private String isbnNull;
		private int isbnws;
		private int isbnhg;
		private String flag;
		private String sql;

		/**
		 * Only stores the arguments; no database or file work happens until run() executes on the
		 * new thread. The same libcode value is stored in both libCode and libcode.
		 */
		public ExpThread(String path, int total,String filename,String sql,String libcode,String isbnNull,int isbnws,int isbnhg,String isbnqz,String flag,String outType) {
			this.path = path;
			this.libCode = libcode;
			this.libcode = libcode;
			this.isbnNull = isbnNull;
			this.isbnws = isbnws;
			this.isbnhg = isbnhg;
			this.isbnqz = isbnqz;
			this.flag = flag;
			this.sql = sql;
			this.total = total;
			this.filename = filename;
			this.outType = outType;
		}

		@Override
		public void run() {
            int allholdcount = 0;//总馆藏
            int holdcount = 0;//本地馆藏
            int allordercount = 0;//总预约
            int ordercount = 0;//本地预约
            int totalNumber = 0;
            int totalRow = 0;//每个导出excel中的数据行
            String re = "";

            Statement tmp_stmt = null;
            ResultSet tmp_rs = null;
            ResultSet rs = null;
            Statement stmt = null;
            Connection con = null;
            // The HashMap stored in map under this file name; changes to it are visible to
            // isCanDownloadExcel at once, and the later map.put calls store the same object again.
            HashMap tmpMap = map.get(filename);


            try {
                // If this fails con stays null, and the first createStatement in the window loop
                // throws; that exception is caught per window, so the export still writes a
                // workbook with header rows only.
                con = cp.getConnection();//连接数据库操作
            } catch (Exception e) {
                System.out.println("The method Excel导出数据库链接重建 Throws Exception:" + e.toString());
            }

			try {
                // Streaming POI workbook that keeps 2000 rows in memory and moves older rows to
                // temporary files, so a million-row sheet does not have to fit in the heap.
                SXSSFWorkbook workbook = new SXSSFWorkbook(2000);
				Sheet sheet = null;
				Row row = null;

				String tempsql = "";

                // Both are rounded up: total 2,345,678 gives sheetTotal 2 + 1 = 3 and pageTotal 46
                // + 1 = 47. With total 0 sheetTotal becomes 1, so an empty sheet with headers is
                // still written, while pageTotal stays 0 and no query runs.
                int sheetTotal    = (total/1000000) + (((total%1000000)==0)?0:1);
                int pageTotal    = (total/50000) + (((total%50000)==0)?0:1);
				if (sheetTotal == 0) {
					sheetTotal = 1;
				}

				int fail = 0;
				int bfb = 0;
				long min0 = System.currentTimeMillis();
                System.out.println("总：" + total);
				System.out.println("开始处理：" + min0);
				System.out.println("总sheet：" + sheetTotal);
                System.out.println("总页：" + pageTotal);
                String filePath = path + "/" + filename;
                System.out.println(filePath);

                new DynaBean();
                new Isbn();
				try {
                    for(int i=0;i<sheetTotal;i++){
                        int j = 0;
					    // Data starts at sheet row 2, because row 0 holds the title and row 1 the
					    // column headers.
					    int rownum = 2;
                        int colnum = 0;
                        int maxNum = 0;
                        int minNum = 0;

                        sheet = workbook.createSheet("sheet"+(i+1));
                        row = sheet.createRow(0);
                        row.createCell(5).setCellValue("采集器输出清单");
                        row = sheet.createRow(1);
                        // The header columns follow outType; the SQL always returns the full
                        // column set, so outType only decides which columns are written.
                        if(outType.equals("1")){
                        	row.createCell(0).setCellValue("ISBN");
                            row.createCell(1).setCellValue("本馆馆藏数");
                        }else if(outType.equals("2")){
                        	row.createCell(0).setCellValue("ISBN");
                        	row.createCell(1).setCellValue("题名");
                            row.createCell(2).setCellValue("本馆馆藏数");
                        }else{
	                        row.createCell(0).setCellValue("ISBN");
	                        row.createCell(1).setCellValue("题名");
	                        row.createCell(2).setCellValue("分类号");
	                        row.createCell(3).setCellValue("作者");
	                        row.createCell(4).setCellValue("出版社");
	                        row.createCell(5).setCellValue("出版地");
	                        row.createCell(6).setCellValue("出版日期");
	                        row.createCell(7).setCellValue("页数");
	                        row.createCell(8).setCellValue("价格");
	                        row.createCell(9).setCellValue("尺寸");
	                        row.createCell(10).setCellValue("本中心馆藏数");
	                        row.createCell(11).setCellValue("本馆馆藏数");
	                        row.createCell(12).setCellValue("本中心预订数");
	                        row.createCell(13).setCellValue("本馆预订数");
                        }

                        // Up to 20 windows of 50,000 rows per sheet, limited by the overall page
                        // count. Worked example total 120,000: one sheet, windows (0, 50000],
                        // (50000, 100000] and (100000, 150000].
                        for(int m=0;m<20 && m<pageTotal;m++){//20*50000=1000000条数据
                            // Absolute row bounds of this window: for sheet i=1 and window m=2
                            // they are 1,100,000 and 1,150,000.
                            maxNum = (m+1)*50000 + i*1000000;
                            minNum = m*50000 + i*1000000;

                            // From the second window on, the connection is closed and a new one is
                            // taken, using a local cp that shadows the field.
                            if(m>0){
                                try {
                                    con.close();
                                    DbConnectionCache cp = DbConnectionCache.getInstance();//连接数据库操作
                                    con = cp.getConnection();
                                } catch (Exception e) {
                                    System.out.println("The method Excel导出数据库链接重建 Throws Exception:" + e.toString());
                                }
                            }

                            try {
                                System.out.println("已导出：" + (minNum));
                                // Percent done at the start of the window, e.g. minNum 50,000 of
                                // total 120,000 gives 41. Integer division truncates, and total is
                                // never 0 here because pageTotal would then be 0.
                                bfb = minNum*100/total;
                                System.out.println("bfb已导出：" + bfb);
                                tmpMap.put("bfb", bfb+"");
                                map.put(filename, tmpMap);

                                long min = System.currentTimeMillis();
                                tmp_stmt = con.createStatement();
                                // Numbers every row of the export SQL and keeps rownum_ in
                                // (minNum, maxNum], so each window re-runs the full query and
                                // takes its slice.
                                tempsql = "select * from (select row_.*, rownum rownum_ from("+sql+") row_ ) where rownum_ <= " + maxNum + " and rownum_ >" + minNum;                  
                                System.out.println("开始查询："+tempsql);
                                stmt = con.createStatement();
                                rs = stmt.executeQuery(tempsql);//符合的数据
                                long min2 = System.currentTimeMillis();
                                System.out.println("查询用时："+(min2 - min)/1000);

	                            int g = 0;
	                            while (rs.next()) {
                                    // Refreshes the percent every 100 rows, starting after the
                                    // first 100 of each window: with total 1,000 the 200th row of
                                    // the first window gives bfb 20.
                                    if((m*50000 + i*1000000 + g)%100 == 0&& g>99){
                                        bfb = (m*50000 + i*1000000 + g)*100/total;
                                        tmpMap.put("bfb", bfb+"");
                                        map.put(filename, tmpMap);
                                    }
	                            	// g counts every fetched row, including those skipped below,
	                            	// so progress follows the query position rather than the
	                            	// written rows.
	                            	g++;
	                                row = sheet.createRow(rownum);

	                                String tmpIsbn = rs.getString("isbn");
	                                // Unlike the streaming exports, an ISBN made only of spaces
	                                // also falls back to the ISSN, because of trim().
	                                if (tmpIsbn == null || tmpIsbn.trim().equals("")) {
	                                    tmpIsbn = rs.getString("issn");
	                                }
	                                if (tmpIsbn != null){
	                                    re = rs.getString("bookrecno");
	                                } else if (isbnNull == null || isbnNull.equals("0")){
	                                    continue;
	                                } else {
	                                	re = rs.getString("bookrecno");
	                                }

	                                allholdcount = 0;//总馆藏
	                                holdcount = 0;//本地馆藏
	                                allordercount = 0;//总预约
	                                ordercount = 0;//本地预约

	                                // Same holding rules as the streaming export: "2" counts all
	                                // copies, "1" only barcoded copies, anything else leaves both
	                                // counts 0.
	                                if(flag.equals("2")){
	                                    allholdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re);//全部馆藏
	                                    if (!libcode.equals("-1")){//本地馆藏holding
	                                        holdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re + " and orglib='"+libcode+"'");
	                                    }else{
	                                        holdcount = allholdcount;
	                                    }
	                                }else if(flag.equals("1")){
	                                    allholdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re + " and barcode is not null");//全部馆藏
	                                    if (!libcode.equals("-1")){//本地馆藏holding
	                                        holdcount = getHoldCount(tmp_stmt, tmp_rs,  "select count(*) from holding where bookrecno=" + re + " and orglib='"+libcode+"' and barcode is not null");
	                                    }else{
	                                        holdcount = allholdcount;
	                                    }
	                                }else{
	                                    holdcount = allholdcount;
	                                }
	                                allordercount = getHoldCount(tmp_stmt, tmp_rs,  "select sum(copies) from book_order where bookrecno=" + re);//全部预约
	                                // The local order count uses the libcode passed to the
	                                // constructor, i.e. the request's LIBCODE value.
	                                ordercount = getHoldCount(tmp_stmt, tmp_rs,  "select sum(copies) from book_order where bookrecno=" + re + " and libcode='" + libcode + "'");//本馆预约

	                                String  isbn = "";
	                                try {
	                                    isbn = Isbn.getBookIsbn_(tmpIsbn);
	                                } catch (Exception e) {
	                                    isbn = tmpIsbn;
	                                }
	                                //ISBN位数处理
	                                try{
	                                    // Same ISBN rules as the streaming export: 1 converts
	                                    // non-13-character values to ISBN-10, 2 converts exactly
	                                    // 13-character values with the prefix, 3 converts and then
	                                    // cuts 13-character results to 11 characters; any failure
	                                    // keeps the raw value.
	                                    if(isbnws==1){
	                                        if(isbn.length() != 13){
	                                            try {
	                                                isbn = Isbn.change_ISBN13_to_ISBN10(isbn);
	                                            } catch (Exception e) {
	                                                isbn = tmpIsbn;
	                                            }
	                                        }
	            //                ISBN13位ISBN转ISBN10位ISBN号
	                                    }else if(isbnws==2){
	                                        if(isbn.length() != 16 && isbn.length() == 13){
	                                            try {
	                                                isbn = Isbn.change_ISBN10_to_ISBN13(isbn,isbnqz);
	                                            } catch (Exception e) {
	                                                isbn = tmpIsbn;
	                                            }
	                                        }
	            //                ISBN10位ISBN转ISBN13位ISBN号
	                                    }else if(isbnws==3){
	                                        if(isbn.length() != 13){
	                                            try {
	                                                isbn = Isbn.change_ISBN13_to_ISBN10(isbn);
	                                            } catch (Exception e) {
	                                                isbn = tmpIsbn;
	                                            }
	                                        }
	                                        if(isbn.length() == 13){
	                                            isbn = isbn.substring(0,11);
	                                        }
	                                    }
	                                    if(isbnhg == 1){
	            //                中国标准书号的形式和“号”
	                                        try {
	                                            isbn = Isbn.getBookIsbn_(isbn);
	                                        } catch (Exception e) {
	                                            isbn = tmpIsbn;
	                                        }
	                                    }else{
	            //                中国标准书号的全数字形式
	                                        try {
	                                            isbn = Isbn.trim_(isbn);
	                                        } catch (Exception e) {
	                                            isbn = tmpIsbn;
	                                        }
	                                    }
	                                }catch(Exception e){
	                                    isbn = tmpIsbn;
	                                }


	                                // Layout 1 writes the padded count as text, while layouts 2
	                                // and 0 write numeric cells, so spreadsheet sums work there.
	                                if(outType.equals("1")){
	                                	row.createCell(0).setCellValue(isbn);
	                                    row.createCell(1).setCellValue(getDefaultLengthStr(String.valueOf(holdcount),4));
	                                }else if(outType.equals("2")){
	                                	row.createCell(0).setCellValue(isbn);
	                                	row.createCell(1).setCellValue(rs.getString("title"));
	                                    row.createCell(2).setCellValue(holdcount);
	                                }else{
	                                    row.createCell(0).setCellValue(isbn);
	                                    row.createCell(1).setCellValue(rs.getString("title"));
	                                    row.createCell(2).setCellValue(rs.getString("classno"));
	                                    row.createCell(3).setCellValue(rs.getString("author"));
	                                    row.createCell(4).setCellValue(rs.getString("publisher"));
	                                    row.createCell(5).setCellValue(rs.getString("address"));
	                                    row.createCell(6).setCellValue(rs.getString("pubdate"));
	                                    row.createCell(7).setCellValue(rs.getString("page"));
	                                    row.createCell(8).setCellValue(rs.getString("price"));
	                                    row.createCell(9).setCellValue(rs.getString("booksize"));
	                                    row.createCell(10).setCellValue(allholdcount);//本中心馆藏数
	                                    row.createCell(11).setCellValue(holdcount);//本馆馆藏数
	                                    row.createCell(12).setCellValue(allordercount);//本中心预订数
	                                    row.createCell(13).setCellValue(ordercount);//本馆预订数
	                                }
	                                rownum++;
	                            }

                                System.out.println("循环写入用时："+(System.currentTimeMillis() - min2)/1000);

                                System.out.println("当前："+ System.currentTimeMillis());
                                // With rs set to null, rs.close() in the finally block throws into
                                // the empty catch and tmp_rs.close() is skipped; the ResultSet is
                                // closed with stmt.close(), since closing a Statement closes its
                                // ResultSet.
                                rs = null;
                                System.gc();
                                System.out.println("回收后："+ System.currentTimeMillis());
                            } catch (Exception e) {
								e.printStackTrace();
							}finally{
	                            try{
	                                rs.close();
	                                tmp_rs.close();
	                            }catch(Exception e){

	                            }
	                            tmp_stmt.close();
	                            stmt.close();
	                        }
                        }

                    }
                    // Rows are done but the file is not written yet, so the percent stops at 99
                    // and candownflag stays "false".
                    bfb = 99;
                        tmpMap.put("bfb", bfb+"");
                        tmpMap.put("candownflag", "false");
                        map.put(filename, tmpMap);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("ExpReport2007 Error!" + e.getMessage());
				}
				System.out.println("total:" + total);
				System.out.println("导出结束累计耗时："+((System.currentTimeMillis() - min0)/1000));
				//将workbook写入文件
				BufferedOutputStream bos = null;
				try {
					// The file is written to path plus "/" plus the generated name, the same name
					// the poll uses to find this entry.
					bos = new BufferedOutputStream(new FileOutputStream(
							filePath));
					workbook.write(bos);
					System.out.println("保存完毕。");
					bos.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
                // These run even when the write above failed, because its exceptions are caught
                // and only printed; the entry then reports 100 and downloadable.
                tmpMap.put("bfb", "100");
                tmpMap.put("candownflag", "true");
                map.put(filename, tmpMap);
			} catch (Exception e) {
				System.out.println(e.toString());
			} finally {
				// Closes this thread's own connection, which is the one taken for the last window.
				try {
					if (con != null) {
						con.close();
					}
				} catch (SQLException e) {
				}
			}
		}
	}
}
