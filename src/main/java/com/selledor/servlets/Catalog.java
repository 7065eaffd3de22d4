/*
 * Serves the cataloguing screens of a library system over HTTP. Every GET or POST goes to
 * processRequest, which requires a UserSession under the session key "op", borrows a pooled
 * connection and branches on the cmdACT parameter. The branches cover duplicate searches, merging
 * one bibliographic record into another, setting and clearing the review flag, editing check-in
 * rows, consignment of holdings, and listing or exporting new records. Most branches build Oracle
 * SQL text, run it through DbUtil, assemble an XML string and render it with xmlUtils as raw XML
 * or through an XSL page. Helpers below page records into XML with resolved call numbers, build
 * index-table search SQL, and renumber dependent rows during a merge. A CalSession under the key
 * "cal" keeps the user's book type and MARC type between requests, and three static lookup tables
 * are shared by all requests.
 */
package com.selledor.servlets;

import com.selledor.utils.AuthorNo;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.DynaBean;
import com.selledor.utils.FoursquareAuthorNo;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.MakeSql;
import com.selledor.utils.MarcOut;
import com.selledor.utils.ReportCodeBean;
import com.selledor.utils.ReportQueryExten;
import com.selledor.utils.TableColumnBean;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.sql.PreparedStatement;
import oracle.xml.sql.OracleXMLSQLNoRowsException;
import com.selledor.utils.Isbn;

/**
 * The container uses one instance for all requests at once. Only cp and the three static lookup
 * tables are shared between requests; everything else a command needs lives in locals of
 * processRequest, so no request can see another request's values.
 */
public final class Catalog extends HttpServlet {
  /**
   * Pool obtained once in init. Each request borrows one connection from it and closes that
   * connection before the response is finished, either inside its branch or in the outer finally
   * block.
   */
  DbConnectionCache cp;
  /**
   * Library code compared with the user's library in the batch listing branches. When they are
   * equal, the p_batch and book_check queries leave out the libcode condition and list the batches
   * of every library.
   */
  private static String glib = "999";
  /**
   * Lookup copy of p_holdstate for translateHoldState. It is static and filled by the first
   * request that needs it, then reused by every later request of every user. Nothing in this class
   * reloads it, so table edits show only after the class is loaded again.
   */
  private static BulkTable holdStateBt = null;
  /**
   * Lookup copy of p_bctype for translateCirType, filled on first use and kept like holdStateBt.
   */
  private static BulkTable cirtypeBt = null;
  /**
   * Lookup copy of p_local for translateLocalCode, filled on first use and kept like holdStateBt.
   */
  private static BulkTable localcodeBt = null;

  /**
   * Runs once before the first request. The pool must be available here, because processRequest
   * calls cp.getConnection without a null check.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    try {
      // A failure is rethrown as ServletException carrying only the exception text, so the
      // container does not put the servlet into service.
      cp = DbConnectionCache.getInstance();

    } catch (Exception e) {
      throw new ServletException(e.toString());
    }
  }

  /**
   * Nothing is released: connections go back per request, and the static lookup tables stay
   * loaded.
   */
  @Override
  public void destroy() {
  }

  /**
   * The single handler behind doGet and doPost. Commands match cmdACT by exact string, and a
   * missing cmdACT makes the first equals call throw NullPointerException, which the outer catch
   * turns into a ServletException. Most branches close the connection and return after writing;
   * the others fall through to the close at the end, and the finally block closes it again only if
   * it is still open.
   */
  private void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Must run before the first getParameter call. After parameters have been read, the servlet
    // API ignores a new character encoding, and Chinese input would then be decoded wrongly.
    req.setCharacterEncoding("UTF-8");
    // The no-cache headers matter because every page is built from live database data, and a
    // cached copy would show stale search results or merge outcomes.
    res.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
    res.setHeader("Pragma", "no-cache"); // HTTP 1.0
    res.setDateHeader("Expires", 0); // Prevents caching at the proxy server
    HttpSession session = req.getSession(true);
    // The login step stores the UserSession under "op". Its absence means the caller is not logged
    // in.
    UserSession us = (UserSession) session.getAttribute("op");

    // Redirects and returns before a connection is borrowed, so nothing needs closing on this
    // path.
    if (us == null) {
      res.sendRedirect("noLogin.html");
      return;
    }
    // Sets the log table on the session object before any us.log call in this request. The
    // newBookList branch later reads entries of type 10501 from log_acq.
    us.setLogtab("log_acq");
    // sessionXML is a fragment of user and session data that most responses include. Several
    // branches append extra elements to this local copy, which does not change the copy held by
    // the session.
    String sessionXML = us.getSessionXML();
    String UserLib = us.getLibcode();

    String cmdACT = null;
    String xsl = null;
    Connection con = null;
    try {
      con = cp.getConnection();
      
      // Runs on every request before the static getters read the flags, so the two flags below
      // reflect what this call loaded.
      LibraryConfig.loadConfig(con);
      // is_gzlib becomes the text "true" only when the flag is exactly 1. It later gates the rule
      // against merging away records whose libcode is "GT".
      int isGzLibFlag = LibraryConfig.getIsGzlib();
      int isZjLib = LibraryConfig.getIsZjlib();
      String is_gzlib = "false";
      if (isGzLibFlag == 1) {
        is_gzlib = "true";
      }
      // 会话中缓存的编目参数，首次访问时创建
      CalSession cs = null; 
      // A CalSession is created and initialised from the database only on the first request of an
      // HTTP session. Later requests reuse the same object, so the book type and MARC type it
      // holds persist for the whole session.
      CalSession tmpcs = (CalSession) session.getAttribute("cal");
      if (tmpcs == null) {
        cs = new CalSession();
        cs.setLoginID(us.getLoginID());
        cs.init(con);
        session.setAttribute("cal", cs);
      } else {
        cs = tmpcs;
      }
     
      // Read without a null check. The equals calls below fail on a missing value, and the outer
      // catch reports that as a ServletException.
      cmdACT = req.getParameter("cmdACT");
      String xmlString = "";
      String retString = "";
      // 取出work_para表中的ZHENGTAO字段
      String checkmode = DbUtil.sqlSELECT(con, "select ZHENGTAO from work_para where userid='" + us.getLoginID() + "'");
      // Returns the session fragment, the MARC types from p_marc and the session's current book
      // and MARC type, so a page can build its format selector.
      if (cmdACT.equals("getsessionXML")) {
        xsl = req.getParameter("xsl");
        String is_oneSer_intoReg = req.getParameter("is_oneSer_intoReg");
        String is_oneSer_intoRegStr = "";
        // The IS_ONESER_INTOREG element is added only when the caller sends is_oneSer_intoReg=1
        // and the stored value is neither "-1" nor blank. That string already ends with </ALLDAT>,
        // which is why the else branch further down adds the closing tag on its own.
        if ("1".equals(is_oneSer_intoReg)) {
          String rest = DbUtil.sqlSELECT(con, "select is_oneSer_intoReg from work_para where userid='" + us.getLoginID() + "'");
          if (rest != null && !"-1".equals(rest) && !"".equals(rest.trim())) {
            is_oneSer_intoRegStr = "\n<IS_ONESER_INTOREG>" + rest + "</IS_ONESER_INTOREG>\n</ALLDAT>";
          }
        }
        // When the query result is longer than 23 characters, its first 23 characters are dropped
        // and the rest becomes the body of ALLMARCTYPES; a shorter result is kept whole.
        String marcTypeStrs = DbUtil.xmlQuery(con, "select marcname,booktype,descripe from p_marc");
        if(marcTypeStrs.length()>23){
          marcTypeStrs = marcTypeStrs.substring(23);
        }
        sessionXML = sessionXML + "<ALLMARCTYPES>"+marcTypeStrs+"</ALLMARCTYPES>";
        xmlString = "<ALLDAT>\n";
        // MARCTYPES uses the same "format-booktype;" form that searchLOCAL parses. For example,
        // format CNMARC with book type 1 gives "CNMARC-1;".
        xmlString += sessionXML + "\n<iszjlib>" + isZjLib + "</iszjlib>"
            + "\n<BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>"
            + "\n<MARCTYPE>" + cs.getMarcType() + "</MARCTYPE>"
            + "\n<MARCTYPES>" + cs.getMarcType() + "-" + cs.getBookType() + ";</MARCTYPES>";
        if (!"".equals(is_oneSer_intoRegStr)) {
          xmlString += is_oneSer_intoRegStr;
        } else {
          xmlString += "\n</ALLDAT>";
        }
        xmlUtils.showXSLPage(res, xmlString, xsl);
      } else if (cmdACT.equals("pictureBookManagement")) {
        // Shows only the session fragment and the current types. Nothing else is queried, so the
        // page must load its data through other commands.
        if (!us.hasPriv("Catalog_pictureBookManagement")) {
          xmlUtils.errorHTML(res, "您没有绘本书目管理的权限！");
          con.close();
          return;
        }
        xsl = req.getParameter("xsl");
        xmlString = "<ALLDAT>\n";
        xmlString += sessionXML 
                + "\n<BOOKTYPE>" + cs.getBookType() + "</BOOKTYPE>"
                + "\n<MARCTYPE>" + cs.getMarcType() + "</MARCTYPE>"
                + "\n</ALLDAT>";
        xmlUtils.showXSLPage(res, xmlString, xsl);        
      } else if (cmdACT.equals("searchLOCAL")) {
        // Duplicate search over the biblios and middles databases. A query is built for each and
        // given format filters, ordering and paging. Both result sets go into one ALLDAT document,
        // together with the search inputs and the queries before ordering, which are echoed back.
        if (!us.hasPriv("Catalog_searchLOCAL")) {
          xmlUtils.errorHTML(res, "您没有查重编目的权限！");
          con.close();
          return;
        }
        String sqlBIB = "";
        String sqlMID = "";
        xsl = req.getParameter("xsl");

        // Page numbers arrive 1-based and are kept 0-based. A missing or non-numeric value throws,
        // and the outer catch ends the request with a ServletException.
        int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
        int showpagemid = new Integer(req.getParameter("showpagemid")).intValue() - 1;
        
        // Rows per page. A non-empty limit parameter replaces the default of 10, and a non-numeric
        // value throws.
        int limit = 10;
        if(req.getParameter("limit")!=null && !"".equals(req.getParameter("limit"))){
          limit = new Integer(req.getParameter("limit"));
        }
        // A grid that sends a row offset in start gets it turned into a page index, rounding up
        // when start is not a multiple of limit, and the same index is used for both databases.
        // For example, start=25 with limit=10 gives 25%10=5, so the page is 25/10+1=3, while
        // start=20 gives 2. An empty start counts as 0.
        if(req.getParameter("start")!=null){
          showpagebib =  new Integer(req.getParameter("start").equals("")?"0":req.getParameter("start"));
          int one = showpagebib%limit;
          if(one>0){
            showpagebib = showpagebib/limit+1;
          }else{
            showpagebib = showpagebib/limit;
          }          
          showpagemid = showpagebib;
        }
        
        String col1 = req.getParameter("col1");
        String col2 = req.getParameter("col2");
        String col3 = req.getParameter("col3");
        String val1 = req.getParameter("val1");
        String val2 = req.getParameter("val2");
        String val3 = req.getParameter("val3");
        String order = req.getParameter("order");
        // Both values are pasted into the ORDER BY text, so both pass through
        // CommonUtil.sqlValidate before use.
        order = CommonUtil.sqlValidate(order);
        String ordertype = req.getParameter("ordertype");
        ordertype = CommonUtil.sqlValidate(ordertype);
        String orderStr = "";
        // createtime sorts on createTime. controlno, unionno, orderno and classno sort on the
        // plain column, and any other column sorts through nlssort with pinyin collation.
        // Descending sorts add nulls last, and every order except createtime adds z.bookrecno desc
        // as a tie-breaker. For example, order=title and ordertype=desc give " order by
        // nlssort(title,'NLS_SORT=SCHINESE_PINYIN_M') desc nulls last,z.bookrecno desc".
        if (order != null && !order.equals("")
            && ordertype != null && !ordertype.equals("")) {
          if (order.equals("createtime")) {
            orderStr = "order by createTime " + ordertype;
          } else if (order.equals("controlno") || order.equals("unionno")
              || order.equals("orderno") || order.equals("classno")) {
            orderStr = " order by " + order + " " + ordertype;
          } else {
            orderStr = " order by nlssort(" + order + ",'NLS_SORT=SCHINESE_PINYIN_M') " + ordertype;
          }
          if (!orderStr.equals("")) {
            if (ordertype.equals("desc")) {
              orderStr = orderStr + " nulls last";
            }
          }
          if (order.equals("createtime")) {
            orderStr = orderStr;
          } else {
            if (!orderStr.equals("")) {
              orderStr = orderStr + ",z.bookrecno desc";
            }
          }
        } else {
          // With no complete order request, the default is newest first. order and ordertype are
          // set as well, so that the response echoes the order actually used.
          order = "createtime";
          orderStr = "order by createTime desc";
          ordertype = "desc";
        }

        // When the session has no types, this branch defaults to book type "2" and CNMARC. The
        // new-record branches further down default to "1" instead.
        String bookType = cs.getBookType();
        String marcType = cs.getMarcType();
        if (bookType == null || bookType.equals("")) {
          bookType = "2";
        }
        if (marcType == null || marcType.equals("")) {
          marcType = "CNMARC";
        }

        // 多文献类型查重
        String marctypes = req.getParameter("marctypes");        
        // With no marctypes parameter, the session's own pair is used in the "format-booktype;"
        // form.
        if(marctypes == null || marctypes.trim().equals("")){
          marctypes = marcType + "-" + bookType + ";";
        }
        // marcTypeStr collects format conditions with the placeholder {{tab}}, which is replaced
        // later by the alias of the table being queried.
        String marcTypeStr = "";      
        // "all" leaves marcTypeStr empty, so no format condition is added. A ";"-separated list
        // becomes an OR of pairs. For example, "CNMARC-1;USMARC-1;" gives " and
        // (({{tab}}.marcformat='CNMARC' and {{tab}}.booktype=1) or ({{tab}}.marcformat='USMARC'
        // and {{tab}}.booktype=1))". Entries without "-" or without a second part are skipped.
        if(!marctypes.equals("all")){
          if(marctypes.indexOf(";") != -1){
            String[] array = marctypes.split(";");          
            for(int i=0;i<array.length;i++){
              if(array[i].indexOf("-") != -1){
                String[] tmpArray = array[i].split("-");
                if(tmpArray.length >1){
                  if(!marcTypeStr.equals("")){
                    marcTypeStr += " or ";
                  }
                  marcTypeStr += "({{tab}}.marcformat='"+tmpArray[0] + "' and {{tab}}.booktype="+tmpArray[1] + ")";
                }            
              }
            }
            marcTypeStr = " and ("+marcTypeStr+")";
          }else{
            // A single pair written without ";" gets the condition, and ";" is appended so that
            // MARCTYPES is echoed in list form.
            if(marctypes.indexOf("-") != -1){
              String[] tmpArray = marctypes.split("-");
              if(tmpArray.length >1){
                marcTypeStr = " and {{tab}}.marcformat='"+tmpArray[0] + "' and {{tab}}.booktype="+tmpArray[1];
                marctypes  = marctypes + ";";
              }            
            }  
            
            // A value that yields no usable pair falls back to the session's format and book type,
            // and both the echo and the condition are rebuilt from them.
            if(marcTypeStr.equals("")){
              marctypes = marcType + "-" + bookType + ";";
              marcTypeStr = " and {{tab}}.marcformat='"+marcType+"' and {{tab}}.booktype="+bookType;
            }
          }
        }
        
        // Records whether the format condition still has to be appended to the queries. Later
        // steps clear it for queries that should not get one.
        boolean isneedmarctype = true;
        if(marcTypeStr.equals("")){
          isneedmarctype = false;
        }
        
        // 本馆是否按ISBN10/13查重
        String isbn10_13 = "0";
        // The library's isbn10_13 setting from p_libpara is passed to MakeSql as "1" only when it
        // is exactly 1 after trimming. A missing row, any other value or an empty libcode leaves
        // "0".
        String libcode = us.getLibcode();
        if(libcode != null && !libcode.trim().equals("")){
          String isbnSql = "select isbn10_13 from p_libpara where libcode='" +libcode+ "'";
          String tmpIsbn10_13 = DbUtil.sqlSELECT(con, isbnSql);
          if(tmpIsbn10_13 != null && tmpIsbn10_13.trim().equals("1")){
            isbn10_13 = "1";
          }
        }

        // Both queries come from the same three column/value pairs. The middles query can come
        // back as "nosql", which is handled further down.
        MakeSql makeSql = new MakeSql();
        sqlBIB = makeSql.makeSql(val1, val2, val3, col1, col2, col3, 1, "biblios", bookType, marcType,isbn10_13);
        sqlMID = makeSql.makeSql(val1, val2, val3, col1, col2, col3, 1, "middles", bookType, marcType,isbn10_13);
        makeSql = null;

        // A lookup of one record by number replaces the MakeSql query. sqlNumber keeps a numeric
        // value bare and quotes anything else, and the format filter is switched off so the record
        // is found whatever its type.
        String sqlBIBBookrecno = req.getParameter("sqlBIBBookrecno");
        if (sqlBIBBookrecno != null && !sqlBIBBookrecno.equals("")) {
          sqlBIB = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR, z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE , "
            + "z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE, "
            + "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.frequency,z.marcformat,z.booktype,z.shelfno  "
            + "from biblios z where z.bookrecno =" + sqlNumber(sqlBIBBookrecno);
          isneedmarctype = false;
        }
        // 题名索引检索
        String title = req.getParameter("title");       
        // A title parameter replaces both queries with a prefix search on the title index tables:
        // upper(title) like 'VALUE%'. The value is only trimmed and quote-doubled here. The
        // constant source column tags each row with the database it came from.
        if(title != null && !"".equals(title)){
          sqlBIB = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,"+
            "z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,"+
            "z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,"+
            "z.SUBJECT,z.SUMMARY,z.FINISH,z.marcformat,z.booktype,z.shelfno,'【ＢＩＢＬＩＯＳ书目库】' as source from biblios z "+
            "where z.bookrecno in ( "+
            "select a.bookrecno from bib_titidx a where  upper(a.title) like '"+sqlText(title.trim())+"%')";
          
          sqlMID = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,"+
            "z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,"+
            "z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,"+
            "z.SUBJECT,z.SUMMARY,z.marcformat,z.booktype,z.shelfno,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z "+
            "where z.bookrecno in ( "+
            "select a.bookrecno from mid_titidx a where  upper(a.title) like '"+sqlText(title.trim())+"%')";
        }
        
        String sql_bib = "";
        String sql_mid = "";
        String sign = req.getParameter("SIGN");
        // For serials (book type 2), a query with no ORDER BY and no ser_core yet gets an outer
        // join to ser_core. A sercore column is inserted before "from", ser_core sc is added to
        // the table list, and the (+) conditions keep records that have no ser_core row for this
        // library. The split uses the first "from" and the first "where" in the text, so the query
        // must have both.
        if (sqlBIB != null && !sqlBIB.equals("")) {
          // 针对报刊检索，在查询结果XML中加入ser_core是否该馆核心期刊的结果集
          if (sqlBIB.indexOf("order by") == -1) {
            if (bookType.equals("2")) {
              if (sqlBIB.indexOf("ser_core") == -1) {
                String beforFrom = sqlBIB.substring(0, sqlBIB.indexOf("from"))
                    + " ,(case when sc.bookrecno is not null then '1' else '0' end) as sercore ";
                String from_Where = sqlBIB.substring(sqlBIB.indexOf("from"), sqlBIB.indexOf("where"))
                    + ", ser_core sc ";
                String afterWhere = sqlBIB.substring(sqlBIB.indexOf("where"));

                sqlBIB = beforFrom + from_Where + afterWhere;
                sqlBIB += " and sc.libcode(+)='" + UserLib + "' and z.bookrecno =sc.bookrecno(+)";
              }
            }
          }
        } else {// 如果BIBLIOS没有数据则设置SQLBIB为默认语句
          // An empty sqlBIB means MakeSql produced nothing. A default list of the current types,
          // at most 50 rows by rownum<51, is shown instead.
          sqlBIB = "select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, " +
              "a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, " +
              "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH,a.FREQUENCY,a.marcformat,a.booktype,a.shelfno," +
              "'【ＢＩＢＬＩＯＳ书目库】' as source  " +
              "from biblios a where   a.booktype=" + bookType + " and a.marcformat='" + marcType + "' and " +
              " rownum<51 order by a.createtime desc";
          // The serial default carries the ser_core outer join like the rewrite above. isSort adds
          // an ordering computed from the parts of ORDERNO before and after the first '-'.
          if (bookType.equals("2")) {// 如果是报刊格式，则为默认加入ser_core表中标识，判断该期刊是否为核心
            sqlBIB = "select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, " +
            		"a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT," +
            		"a.SUMMARY,a.FINISH,a.FREQUENCY,a.marcformat,a.booktype,a.shelfno,'【ＢＩＢＬＩＯＳ书目库】' as source, (case when sc.bookrecno is not null then '1' else '0' end) as sercore   " +
            		"from biblios a,ser_core sc where a.bookrecno>0 and  a.booktype=2 and a.marcformat='" + marcType + "' and " +
            		"sc.libcode(+)='" + UserLib + "' and a.bookrecno=sc.bookrecno(+) " +
            		"and " +
            		"rownum < 51 "+
            		((req.getParameter("isSort")!=null&&!req.getParameter("isSort").equals(""))?
                			" order by TO_NUMBER(RAWTOHEX(TO_CHAR(RAWTOHEX(SUBSTR(a.ORDERNO,0,INSTR(a.ORDERNO,'-')-1))))),"
                			+"TO_NUMBER(RAWTOHEX(TO_CHAR(RAWTOHEX(SUBSTR(a.ORDERNO,INSTR(a.ORDERNO,'-')+1)))))"
                			:" ");
          }
          // filter=0 turns the default list off, which leaves the BIBDAT part without rows.
          String filter = req.getParameter("filter");
          if(filter != null && filter.equals("0")){
            sqlBIB = "";
          }
          sql_bib = sqlBIB;
          // The default queries already name the session types, so no format condition is appended
          // to them.
          isneedmarctype = false ;
        }
        // A null or "nosql" middles query leaves MIDDAT without rows and SQLMID empty.
        if (sqlMID == null || sqlMID.equals("nosql")) {
          sqlMID = "";
          sql_mid = sqlMID;
        }
        // Adds createTime to the select list of biblios queries that lack it. replaceFirst changes
        // only the first "select", which is the outer one for these queries.
        if (sqlBIB.indexOf("biblios a") != -1 && sqlBIB.indexOf("a.createTime") == -1) {
          sqlBIB = sqlBIB.replaceFirst("select", "select a.createTime,");
        }
        if (sqlBIB.indexOf("biblios z") != -1 && sqlBIB.indexOf("z.createTime") == -1) {
          sqlBIB = sqlBIB.replaceFirst("select", "select z.createTime,");
        }
        String xmlBib = "";
        if (!sqlBIB.equals("")) {
          // The format condition takes the place of any ORDER BY, because the ORDER BY is cut off
          // here and rebuilt below. {{tab}} becomes the alias the query uses for biblios: a or z.
          if(isneedmarctype){
            if (sqlBIB.indexOf("biblios a") != -1) {
              if (sqlBIB.indexOf(" order by") != -1) {
                sqlBIB = sqlBIB.substring(0, sqlBIB.indexOf(" order by")) + " " + marcTypeStr.replaceAll("\\{\\{tab\\}\\}", "a");
              } else {
                sqlBIB += " " + marcTypeStr.replaceAll("\\{\\{tab\\}\\}", "a");
              }
            } else if(sqlBIB.indexOf("biblios z") != -1) {
              if (sqlBIB.indexOf(" order by") != -1) {
                sqlBIB = sqlBIB.substring(0, sqlBIB.indexOf(" order by")) + " " + marcTypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
              } else {
                sqlBIB += " " + marcTypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
              }
            }
          }
          sql_bib = sqlBIB;
          // A requested or default order replaces any ORDER BY already in the text. For queries
          // that start with "select a.", the z. prefixes in orderStr are renamed so that they name
          // the alias the query actually uses.
          if (!orderStr.equals("")) {
            if(sqlBIB.trim().indexOf("select a.")==0){
              orderStr = orderStr.replaceAll("z.", "a.");            
            }
            if (sqlBIB.indexOf(" order by") != -1) {
              sqlBIB = sqlBIB.substring(0, sqlBIB.indexOf(" order by")) + " " + orderStr;
            } else {
              sqlBIB += " " + orderStr;
            }
          } else {
            if (sqlBIB.indexOf("biblios a") != -1) {
              if(sqlBIB.indexOf(" order by") != -1){
                sqlBIB = sqlBIB.substring(0, sqlBIB.indexOf(" order by")) + " order by a.createTime " + ordertype;
              }else{
                sqlBIB += " order by a.createTime " + ordertype;
              }
            } else if (sqlBIB.indexOf("biblios z") != -1) {
              if(sqlBIB.indexOf(" order by") != -1){
                sqlBIB = sqlBIB.substring(0, sqlBIB.indexOf(" order by")) + " order by z.createTime " + ordertype;
              }else{
                sqlBIB += " order by z.createTime " + ordertype;
              }
            }
          }
          // When isZjLib is 1 and the query searches holdings by call number, the z-aliased query
          // is wrapped. Its select list is reused with aa. prefixes, joined to holding to add
          // hh.callno, and sorted by call number. substring(6, ...) skips the word "select" at the
          // start.
          if(isZjLib == 1 && sqlBIB.indexOf("where  upper(hld.callno) like") != -1){
            if(sqlBIB.indexOf(" order by") != -1){
              sqlBIB = sqlBIB.substring(0, sqlBIB.indexOf(" order by"));
            }
            if (sqlBIB.indexOf("biblios z") != -1) {
              String str = sqlBIB.substring(6, sqlBIB.indexOf("from")).replaceAll("z\\.", "aa\\.").replaceAll("\\(case when sc\\.bookrecno is not null then '1' else '0' end\\) as sercore","aa\\.sercore");
              // With col3 set to hld.callno the holding join covers all libraries; otherwise it is
              // limited to holdings of the user's library.
              if(col3 != null && col3.equals("hld.callno")) {
                sqlBIB = "select distinct "+str+",hh.callno from (" + sqlBIB + ") aa,holding hh where aa.bookrecno=hh.bookrecno" + " order by callno asc"; 
              } else {
                sqlBIB = "select distinct "+str+",hh.callno from (" + sqlBIB + ") aa,holding hh where aa.bookrecno=hh.bookrecno and hh.orglib='"+us.getLibcode() +"' " + " order by callno asc";            
              }
            }
          }
          // isSerReg=1 makes xmlAdmin_callno take call numbers from the MARC record instead of
          // from holdings.
          String isSerReg = req.getParameter("isSerReg");
          if(isSerReg == null || isSerReg.equals("")){
            isSerReg = "0";
          }
          // For the createtime order, a bookrecno tie-breaker follows the ORDER BY, so records
          // with equal times keep one order from page to page.
          if(order.equals("createtime") && sqlBIB.indexOf("z.bookrecno") != -1){
            sqlBIB += ",z.bookrecno asc";
          }
          // Renders one page of limit rows with resolved call numbers. The toString result is a
          // ROWSET fragment, or "-1" when no rows could be produced.
          xmlBib = xmlAdmin_callno(con, sqlBIB, xsl, limit, showpagebib, UserLib, "biblios",isSerReg).toString();
        }

        String xmlMid = "";
        // The middles query goes through the same steps, with these differences: the alias is
        // always z, and the time column is entryTime.
        if (!sqlMID.equals("")) {
          if(isneedmarctype && sqlMID.indexOf("middles z") != -1){
            if (sqlMID.indexOf(" order by") != -1) {
              sqlMID = sqlMID.substring(0, sqlMID.indexOf(" order by")) + " " + marcTypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
            } else {
              sqlMID += " " + marcTypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
            }
          }
          sql_mid = sqlMID;
          if (!orderStr.equals("")) {
            // middles has entryTime instead of createTime, so the order text is renamed before
            // use. For example, "order by createTime desc" becomes "order by entryTime desc".
            if(orderStr.indexOf("createTime") != -1){
              orderStr = orderStr.replaceAll("createTime", "entryTime");
            } 
            if (sqlMID.indexOf(" order by") != -1) {
              sqlMID = sqlMID.substring(0, sqlMID.indexOf(" order by")) + " " + orderStr;
            } else {
              sqlMID += " " + orderStr;
            }
          } else {
            // Reached only when orderStr is empty. entryTime is added to the select list, and any
            // ORDER BY is replaced by newest entryTime first.
            if (sqlMID.indexOf("middles z") != -1) {
              if(sqlMID.indexOf("z.entryTime") == -1){
                sqlMID = sqlMID.replaceFirst("select", "select z.entryTime,");
              }
              if(sqlMID.indexOf("order by") != -1){
                sqlMID = sqlMID.replaceAll(sqlMID.substring(sqlMID.indexOf(" order by")), " order by z.entryTime  desc ");
              }else{
                sqlMID += " order by z.entryTime  desc ";
              }
            }
          }
          // The middles part always uses isSerReg "0", so its call numbers come from its classno
          // column.
          xmlMid = xmlAdmin_callno(con, sqlMID, xsl, limit, showpagemid, UserLib, "middles","0").toString();
        }
        // Keeps the text from <ROWSET> onwards, so that only the row set and its navigation bar
        // are nested inside BIBDAT and MIDDAT.
        if(xmlBib.indexOf("<ROWSET>")!=-1){
          xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
        }
        if(xmlMid.indexOf("<ROWSET>")!=-1){
          xmlMid = xmlMid.substring(xmlMid.indexOf("<ROWSET>"));
        }
        // The operator's ismorewindows setting defaults to "0" when the lookup gives null or "-1".
        String isMoreWindows = DbUtil.sqlSELECT(con, "select ismorewindows from p_operator where loginid='" + us.getLoginID() + "'");
        if (isMoreWindows == null || isMoreWindows.equals("-1")) {
          isMoreWindows = "0";
        }
        // Same MARC type list as in getsessionXML, with the same dropping of the first 23
        // characters.
        String marcTypeStrs = DbUtil.xmlQuery(con, "select marcname,booktype,descripe from p_marc");
        if(marcTypeStrs.length()>23){
          marcTypeStrs = marcTypeStrs.substring(23);
        }
        sessionXML = sessionXML + "<ALLMARCTYPES>"+marcTypeStrs+"</ALLMARCTYPES>";
        xmlString = "<ALLDAT>\n<BIBDAT>\n";
        xmlString += xmlBib;
        
        // The page numbers are echoed 1-based. SQLBIB and SQLMID carry the queries before ordering
        // and paging, escaped for XML. The three search values are escaped, while the column
        // names, SIGN and XSL are inserted as received.
        xmlString += "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
            + "\n</BIBDAT>\n"
            + "<MIDDAT>\n"
            + xmlMid
            + "\n<CURPAGEMID>" + (showpagemid + 1) + "</CURPAGEMID>"
            + "\n</MIDDAT>"
            + "\n<SIGN>" + sign + "</SIGN>"
            + "\n<XSL>" + xsl + "</XSL>"
            + "\n<SQLBIB>" + xmlUtils.changeXMLToValue(sql_bib) + "</SQLBIB>"
            + "\n<SQLMID>" + xmlUtils.changeXMLToValue(sql_mid) + "</SQLMID>"
            + "\n<COL1>" + col1 + "</COL1>"
            + "\n<COL2>" + col2 + "</COL2>"
            + "\n<COL3>" + col3 + "</COL3>"
            + "\n<VAL1>" + xmlUtils.changeXMLToValue(val1)+ "</VAL1>"
            + "\n<VAL2>" + xmlUtils.changeXMLToValue(val2) + "</VAL2>"
            + "\n<VAL3>" + xmlUtils.changeXMLToValue(val3) + "</VAL3>"
            + sessionXML
            + "\n<BOOKTYPE>" + bookType + "</BOOKTYPE>"
            + "\n<MARCTYPE>" + marcType + "</MARCTYPE>"
            + "\n<MARCTYPES>" + marctypes + "</MARCTYPES>"
            + "\n<ORDER>" + order + "</ORDER>"
            + "\n<ORDERTYPE>" + ordertype + "</ORDERTYPE>" + "\n<ISMOREWINDOWS>" + isMoreWindows + "</ISMOREWINDOWS>"
            + "\n<iszjlib>" + isZjLib + "</iszjlib>";
        // Unlike getsessionXML, this branch adds the IS_ONESER_INTOREG setting whenever a usable
        // value is stored, without the caller asking for it.
        String is_oneSer_intoRegStr = "";
        String rest = DbUtil.sqlSELECT(con, "select is_oneSer_intoReg from work_para where userid='" + us.getLoginID() + "'");
        if (rest != null && !"-1".equals(rest) && !"".equals(rest.trim())) {
          is_oneSer_intoRegStr = "\n<IS_ONESER_INTOREG>" + rest + "</IS_ONESER_INTOREG>\n</ALLDAT>";
        }
        if (!"".equals(is_oneSer_intoRegStr)) {
          xmlString += is_oneSer_intoRegStr;
        } else {
          xmlString += "\n</ALLDAT>";
        }
        xmlUtils.showXSLPage(res, xmlString, xsl);
        con.close();
        return;
      } else if (cmdACT.equals("uniteBookrecno")) {
        // Merges record fbookrecno into gbookrecno. The dependent tables are renumbered in one
        // transaction, the source record is deleted on request, and the answer is plain UTF-8
        // text: "1" on success, "0" after an exception, or a message naming the failed tables.
        if (!us.hasPriv("Catalog_uniteBookrecno")) {
          ServletOutputStream servletout = res.getOutputStream();
          servletout.write("您没有本地书目库相同书目信息合并的权限！".getBytes("utf-8"));
          servletout.close();
          con.close();
          return;
        }
        String fbookrecno = req.getParameter("fbookrecno");
        // Records with finish 9 cannot be merged away. checkMARC sets that value when a record is
        // reviewed.
        String finish = DbUtil.sqlSELECT(con, "select finish from biblios where bookrecno=" + fbookrecno);
        if (finish != null && finish.equals("9")) {
          ServletOutputStream servletout = res.getOutputStream();
          servletout.write(("无法合并审校书目记录【" + fbookrecno + "】").getBytes("utf-8"));
          servletout.close();
          con.close();
          return;
        }
        // With the is_gzlib flag set, users whose library code is neither "999" nor "GT" cannot
        // merge away a record whose libcode is "GT".
        if (is_gzlib != null && is_gzlib.equals("true")) {
          String uslib = us.getLibcode();
          if (!uslib.equals("999") && !uslib.equals("GT")) {
            String libcode = DbUtil.sqlSELECT(con, "select libcode from biblios where bookrecno=" + fbookrecno);
            if (libcode != null && libcode.equals("GT")) {
              ServletOutputStream servletout = res.getOutputStream();
              servletout.write(("无法合并示例单位的书目记录【" + fbookrecno + "】").getBytes("utf-8"));
              servletout.close();
              con.close();
              return;
            }
          }
        }
        String gbookrecno = req.getParameter("gbookrecno");
        String isDelrec = req.getParameter("isDelrec");
        String reTxt = "0";
        // reStr has one row per table, holding the table name and the result of its update. The 25
        // names must stay in the same order as the calls below, because result i is reported under
        // name i.
        String[][] reStr = new String[25][2];
        String tabName = "holding,book_order,book_check,book_ask,book_commend,book_review,reservation,"
            + "read_service,gift_bib,hold_send,loan_sta,book_vendor,ser_ask,ser_bind,ser_core,ser_loanwork,"
            + "ser_order,ser_save,ser_vendor,ser_vol,cir_fin,attachment,b_s_cover,ser_check,book_new";
        String[] tabStr = tabName.split(",");
        String upErrStr = "合并:";
        int delFlag = 0;
        int upFlag = 0;
        // Fills in only the table names; the results are filled in by the calls inside the
        // transaction.
        for (int i = 0; i < tabStr.length; i++) {
          reStr[i][0] = tabStr[i];
        }
        try {
          // With auto-commit off, the 25 renumberings and the optional delete are committed or
          // rolled back together.
          con.setAutoCommit(false);
          reStr[0][1] = uniteUpdate(con, "holding", fbookrecno, gbookrecno);
          // book_order also has to combine orders that share a batch, so it has its own routine
          // instead of a plain renumbering.
          reStr[1][1] = uniteUpdateOrder(con, fbookrecno, gbookrecno);
          reStr[2][1] = uniteUpdate(con, "book_check", fbookrecno, gbookrecno);
          reStr[3][1] = uniteUpdate(con, "book_ask", fbookrecno, gbookrecno);
          reStr[4][1] = uniteUpdate(con, "book_commend", fbookrecno, gbookrecno);
          reStr[5][1] = uniteUpdate(con, "book_review", fbookrecno, gbookrecno);
          reStr[6][1] = uniteUpdate(con, "reservation", fbookrecno, gbookrecno);
          reStr[7][1] = uniteUpdate(con, "read_service", fbookrecno, gbookrecno);
          reStr[8][1] = uniteUpdate(con, "gift_bib", fbookrecno, gbookrecno);
          reStr[9][1] = uniteUpdate(con, "hold_send", fbookrecno, gbookrecno);
          reStr[10][1] = uniteUpdate(con, "loan_sta", fbookrecno, gbookrecno);
          reStr[11][1] = uniteUpdate(con, "book_vendor", fbookrecno, gbookrecno);
          reStr[12][1] = uniteUpdate(con, "ser_ask", fbookrecno, gbookrecno);
          reStr[13][1] = uniteUpdate(con, "ser_bind", fbookrecno, gbookrecno);
          reStr[14][1] = uniteUpdate(con, "ser_core", fbookrecno, gbookrecno);
          reStr[15][1] = uniteUpdate(con, "ser_loanwork", fbookrecno, gbookrecno);
          reStr[16][1] = uniteUpdate(con, "ser_order", fbookrecno, gbookrecno);
          reStr[17][1] = uniteUpdate(con, "ser_save", fbookrecno, gbookrecno);
          reStr[18][1] = uniteUpdate(con, "ser_vendor", fbookrecno, gbookrecno);
          reStr[19][1] = uniteUpdate(con, "ser_vol", fbookrecno, gbookrecno);
          reStr[20][1] = uniteUpdate(con, "cir_fin", fbookrecno, gbookrecno);
          reStr[21][1] = uniteUpdate(con, "attachment", fbookrecno, gbookrecno);
          reStr[22][1] = uniteUpdate(con, "b_s_cover", fbookrecno, gbookrecno);
          reStr[23][1] = uniteUpdate(con, "ser_check", fbookrecno, gbookrecno);
          reStr[24][1] = uniteUpdate(con, "book_new", fbookrecno, gbookrecno);

          // A missing isDelrec throws here. The catch marks the merge as failed, and everything is
          // rolled back.
          if (isDelrec.equals("true")) {
            // DbUtil.sqlDML answers "-1" on failure; any other value counts as success.
            String delReStr = DbUtil.sqlDML(con, "delete from biblios where bookrecno=" + fbookrecno);
            if (delReStr.equals("-1")) {
              delFlag = 1;
            }
          }

          // Collects the names of the tables whose update returned "-1". For example, failures in
          // holding and ser_vol give "合并:[holding][ser_vol]".
          for (int i = 0; i < tabStr.length; i++) {
            if (reStr[i][1].equals("-1")) {
              upErrStr += "[" + reStr[i][0] + "]";
              upFlag = 1;
            }
          }
          if (delFlag == 1 || upFlag == 1) {
            if (delFlag == 1) {
              reTxt = "删除书目失败!";
            } else {
              if (upFlag == 1) {
                // The book_order name is replaced by its Chinese label before it is shown to the
                // user.
                if (upErrStr.indexOf("book_order") != -1) {
                  upErrStr = upErrStr.replaceAll("book_order", "预订信息");
                }
                reTxt = upErrStr + "失败,请检查!";
              }
            }

          } else {
            reTxt = "1";
          }

        } catch (Exception e) {
          // Any exception in the steps above counts as failure. reTxt then keeps its initial "0",
          // and that is what the client receives.
          upFlag = 1;
          System.out.println("UniteBookRecnoError!");
        } finally {
          // The commit or rollback sits in finally so that it runs on both paths. The log entries
          // are written on the same connection before the commit, so they are committed or lost
          // together with the merge.
          if (delFlag == 1 || upFlag == 1) {
            con.rollback();
          } else {
            us.log(con, "10510", gbookrecno, fbookrecno, "", "");

            if (isDelrec.equals("true")) {
              us.log(con, "10503", fbookrecno, "", "", "");
            }
            con.commit();
          }
          // The answer is written in finally, so the client gets reTxt on every path. The
          // connection itself is closed by the outer finally block.
          ServletOutputStream servletout = res.getOutputStream();
          servletout.write(reTxt.getBytes("utf-8"));
          servletout.close();
        }
      } else if (cmdACT.equals("uniteBookrecnoBatch")) {
        // Batch form of the merge. fbookrecnos is a comma-separated list of sources, merged one by
        // one into gbookrecno, each in its own transaction, so sources merged earlier stay
        // committed when a later one fails. The answer is a summary with counts, failure messages
        // and the merged numbers.
        if (!us.hasPriv("Catalog_uniteBookrecno")) {
          ServletOutputStream servletout = res.getOutputStream();
          servletout.write("您没有本地书目库相同书目信息合并的权限！".getBytes("utf-8"));
          servletout.close();
          con.close();
          return;
        }
        String fbookrecnos = req.getParameter("fbookrecnos");
        String gbookrecno = req.getParameter("gbookrecno");
        String isDelrec = req.getParameter("isDelrec");
        String reTxt = "";
        String[][] reStr = new String[25][2];
        String tabName = "holding,book_order,book_check,book_ask,book_commend,book_review,reservation,"
            + "read_service,gift_bib,hold_send,loan_sta,book_vendor,ser_ask,ser_bind,ser_core,ser_loanwork,"
            + "ser_order,ser_save,ser_vendor,ser_vol,cir_fin,attachment,b_s_cover,ser_check,book_new";
        String[] tabStr = tabName.split(",");
        String upErrStr = "合并:";
        int delFlag = 0;
        int upFlag = 0;
        // A value without a comma is merged like uniteBookrecno but answered in the batch summary
        // form. fbookrecnos is emptied and reused to hold the number once it has merged.
        if (fbookrecnos.indexOf(",") == -1) {
          String fbookrecno = fbookrecnos;
          fbookrecnos = "";          
          upErrStr = "书目【" + fbookrecno + "】合并";
          String finish = DbUtil.sqlSELECT(con, "select finish from biblios where bookrecno=" + fbookrecno);
          if (finish != null && finish.equals("9")) {
            ServletOutputStream servletout = res.getOutputStream();
            servletout.write(("无法合并审校书目记录【" + fbookrecno + "】").getBytes("utf-8"));
            servletout.close();
            con.close();
            return;
          }
          if (is_gzlib != null && is_gzlib.equals("true")) {
            String uslib = us.getLibcode();
            if (!uslib.equals("999") && !uslib.equals("GT")) {
              String libcode = DbUtil.sqlSELECT(con, "select libcode from biblios where bookrecno=" + fbookrecno);
              if (libcode != null && libcode.equals("GT")) {
                ServletOutputStream servletout = res.getOutputStream();
                servletout.write(("无法合并示例单位的书目记录【" + fbookrecno + "】").getBytes("utf-8"));
                servletout.close();
                con.close();
                return;
              }
            }
          }
          // Fills in the table names for the results, as in the single-record command.
          for (int i = 0; i < tabStr.length; i++) {
            reStr[i][0] = tabStr[i];
          }
          try {
            con.setAutoCommit(false);
            reStr[0][1] = uniteUpdate(con, "holding", fbookrecno, gbookrecno);
            reStr[1][1] = uniteUpdateOrder(con, fbookrecno, gbookrecno);
            reStr[2][1] = uniteUpdate(con, "book_check", fbookrecno, gbookrecno);
            reStr[3][1] = uniteUpdate(con, "book_ask", fbookrecno, gbookrecno);
            reStr[4][1] = uniteUpdate(con, "book_commend", fbookrecno, gbookrecno);
            reStr[5][1] = uniteUpdate(con, "book_review", fbookrecno, gbookrecno);
            reStr[6][1] = uniteUpdate(con, "reservation", fbookrecno, gbookrecno);
            reStr[7][1] = uniteUpdate(con, "read_service", fbookrecno, gbookrecno);
            reStr[8][1] = uniteUpdate(con, "gift_bib", fbookrecno, gbookrecno);
            reStr[9][1] = uniteUpdate(con, "hold_send", fbookrecno, gbookrecno);
            reStr[10][1] = uniteUpdate(con, "loan_sta", fbookrecno, gbookrecno);
            reStr[11][1] = uniteUpdate(con, "book_vendor", fbookrecno, gbookrecno);
            reStr[12][1] = uniteUpdate(con, "ser_ask", fbookrecno, gbookrecno);
            reStr[13][1] = uniteUpdate(con, "ser_bind", fbookrecno, gbookrecno);
            reStr[14][1] = uniteUpdate(con, "ser_core", fbookrecno, gbookrecno);
            reStr[15][1] = uniteUpdate(con, "ser_loanwork", fbookrecno, gbookrecno);
            reStr[16][1] = uniteUpdate(con, "ser_order", fbookrecno, gbookrecno);
            reStr[17][1] = uniteUpdate(con, "ser_save", fbookrecno, gbookrecno);
            reStr[18][1] = uniteUpdate(con, "ser_vendor", fbookrecno, gbookrecno);
            reStr[19][1] = uniteUpdate(con, "ser_vol", fbookrecno, gbookrecno);
            reStr[20][1] = uniteUpdate(con, "cir_fin", fbookrecno, gbookrecno);
            reStr[21][1] = uniteUpdate(con, "attachment", fbookrecno, gbookrecno);
            reStr[22][1] = uniteUpdate(con, "b_s_cover", fbookrecno, gbookrecno);
            reStr[23][1] = uniteUpdate(con, "ser_check", fbookrecno, gbookrecno);
            reStr[24][1] = uniteUpdate(con, "book_new", fbookrecno, gbookrecno);

            if (isDelrec.equals("true")) {
              String delReStr = DbUtil.sqlDML(con, "delete from biblios where bookrecno=" + fbookrecno);
              if (delReStr.equals("-1")) {
                delFlag = 1;
              }
            }

            for (int i = 0; i < tabStr.length; i++) {
              if (reStr[i][1].equals("-1")) {
                upErrStr += "[" + reStr[i][0] + "]";
                upFlag = 1;
              }
            }
            if (delFlag == 1 || upFlag == 1) {
              if (delFlag == 1) {
                reTxt = "书目【" + fbookrecno + "】删除失败!";
              } else {
                if (upFlag == 1) {
                  if (upErrStr.indexOf("book_order") != -1) {
                    upErrStr = upErrStr.replaceAll("book_order", "预订信息");
                  }
                  reTxt = upErrStr + "失败!";
                }
              }
            } else {
              // On success the number is added to the merged list that the summary reports.
              if (fbookrecnos.equals("")) {
                fbookrecnos = fbookrecnos + fbookrecno;
              } else {
                fbookrecnos = fbookrecnos + "," + fbookrecno;
              }
            }
          } catch (Exception e) {
            upFlag = 1;
            System.out.println("UniteBookRecnoError!");
          } finally {
            // Summary for a single source: the counts are fixed at one success and no failure, or
            // the other way round.
            if (delFlag == 1 || upFlag == 1) {
              reTxt = "批合并完成！成功数为0。失败数为1。失败信息：" + reTxt + "合并成功书目：" + fbookrecnos;
              con.rollback();
            } else {
              us.log(con, "10510", gbookrecno, fbookrecno, "", "");

              if (isDelrec.equals("true")) {
                us.log(con, "10503", fbookrecno, "", "", "");
              }
              reTxt = "批合并完成！成功数为1。失败数为0。合并成功书目：" + fbookrecnos;
              con.commit();
            }
          }
        } else {
          // Each source is checked and merged on its own. success and fail count the outcomes, and
          // reTxt collects the failure messages in order.
          String fbookrecnoarr[] = fbookrecnos.split(",");
          fbookrecnos = "";
          String fbookrecno = "";
          int success = 0;
          int fail = 0;
          try {
          for (int j = 0; j < fbookrecnoarr.length; j++) {
            fbookrecno = fbookrecnoarr[j];
            // A source equal to the target is counted as failed and skipped. Without this check,
            // isDelrec=true would delete the target record itself after the renumbering.
            if(fbookrecno.equals(gbookrecno)){
              fail = fail + 1;
              reTxt = reTxt + "书目【" + fbookrecno + "】和合并后的书目一样!";
            }else{
              // The same review and "GT" checks as the single merge, but a refusal only counts a
              // failure and moves on to the next source.
              String finish = DbUtil.sqlSELECT(con, "select finish from biblios where bookrecno=" + fbookrecno);
              if (finish != null && finish.equals("9")) {
                fail = fail + 1;
                reTxt = reTxt + "无法合并审校书目记录【" + fbookrecno + "】";
                continue;
              }
              if (is_gzlib != null && is_gzlib.equals("true")) {
                String uslib = us.getLibcode();
                if (!uslib.equals("999") && !uslib.equals("GT")) {
                  String libcode = DbUtil.sqlSELECT(con, "select libcode from biblios where bookrecno=" + fbookrecno);
                  if (libcode != null && libcode.equals("GT")) {
                    fail = fail + 1;
                    reTxt = reTxt + "无法合并示例单位的书目记录【" + fbookrecno + "】";
                    continue;
                  }
                }
              }
              // Per-source state is reset so that one source's failures do not carry into the
              // next.
              reStr = new String[25][2];
              upErrStr = "书目【" + fbookrecno + "】合并";
              delFlag = 0;
              upFlag = 0;
              for (int i = 0; i < tabStr.length; i++) {
                reStr[i][0] = tabStr[i];
              }
              try {
                // Turned off again for each source, which starts a new transaction per source on
                // the same connection.
                con.setAutoCommit(false);
                reStr[0][1] = uniteUpdate(con, "holding", fbookrecno, gbookrecno);
                reStr[1][1] = uniteUpdateOrder(con, fbookrecno, gbookrecno);
                reStr[2][1] = uniteUpdate(con, "book_check", fbookrecno, gbookrecno);
                reStr[3][1] = uniteUpdate(con, "book_ask", fbookrecno, gbookrecno);
                reStr[4][1] = uniteUpdate(con, "book_commend", fbookrecno, gbookrecno);
                reStr[5][1] = uniteUpdate(con, "book_review", fbookrecno, gbookrecno);
                reStr[6][1] = uniteUpdate(con, "reservation", fbookrecno, gbookrecno);
                reStr[7][1] = uniteUpdate(con, "read_service", fbookrecno, gbookrecno);
                reStr[8][1] = uniteUpdate(con, "gift_bib", fbookrecno, gbookrecno);
                reStr[9][1] = uniteUpdate(con, "hold_send", fbookrecno, gbookrecno);
                reStr[10][1] = uniteUpdate(con, "loan_sta", fbookrecno, gbookrecno);
                reStr[11][1] = uniteUpdate(con, "book_vendor", fbookrecno, gbookrecno);
                reStr[12][1] = uniteUpdate(con, "ser_ask", fbookrecno, gbookrecno);
                reStr[13][1] = uniteUpdate(con, "ser_bind", fbookrecno, gbookrecno);
                reStr[14][1] = uniteUpdate(con, "ser_core", fbookrecno, gbookrecno);
                reStr[15][1] = uniteUpdate(con, "ser_loanwork", fbookrecno, gbookrecno);
                reStr[16][1] = uniteUpdate(con, "ser_order", fbookrecno, gbookrecno);
                reStr[17][1] = uniteUpdate(con, "ser_save", fbookrecno, gbookrecno);
                reStr[18][1] = uniteUpdate(con, "ser_vendor", fbookrecno, gbookrecno);
                reStr[19][1] = uniteUpdate(con, "ser_vol", fbookrecno, gbookrecno);
                reStr[20][1] = uniteUpdate(con, "cir_fin", fbookrecno, gbookrecno);
                reStr[21][1] = uniteUpdate(con, "attachment", fbookrecno, gbookrecno);
                reStr[22][1] = uniteUpdate(con, "b_s_cover", fbookrecno, gbookrecno);
                reStr[23][1] = uniteUpdate(con, "ser_check", fbookrecno, gbookrecno);
                reStr[24][1] = uniteUpdate(con, "book_new", fbookrecno, gbookrecno);

                if (isDelrec.equals("true")) {
                  String delReStr = DbUtil.sqlDML(con, "delete from biblios where bookrecno=" + fbookrecno);
                  if (delReStr.equals("-1")) {
                    delFlag = 1;
                  }
                }

                for (int i = 0; i < tabStr.length; i++) {
                  if (reStr[i][1].equals("-1")) {
                    upErrStr += "[" + reStr[i][0] + "]";
                    upFlag = 1;
                  }
                }
                if (delFlag == 1 || upFlag == 1) {
                  if (delFlag == 1) {
                    fail = fail + 1;
                    reTxt = reTxt +"书目【" + fbookrecno + "】删除失败!";
                  } else {
                    if (upFlag == 1) {
                      fail = fail + 1;                      
                      if (upErrStr.indexOf("book_order") != -1) {
                        upErrStr = upErrStr.replaceAll("book_order", "预订信息");
                      }
                      reTxt =reTxt + upErrStr + "失败!";
                    }
                  }
                }else{
                  success = success + 1;
                  if (fbookrecnos.equals("")) {
                    fbookrecnos = fbookrecnos + fbookrecno;
                  }else{
                    fbookrecnos = fbookrecnos + "," + fbookrecno;
                  }
                }
              } catch (Exception e) {
                upFlag = 1;
                System.out.println("UniteBookRecnoError!" + fbookrecno);
              } finally {
                // Each source is committed or rolled back before the loop moves on, together with
                // its log entries.
                if (delFlag == 1 || upFlag == 1) {
                  con.rollback();
                } else {
                  us.log(con, "10510", gbookrecno, fbookrecno, "", "");

                  if (isDelrec.equals("true")) {
                    us.log(con, "10503", fbookrecno, "", "", "");
                  }
                  con.commit();
                }
              }
            }
          }
          } catch (Exception e) {
            // An exception outside the per-source try, for example from the finish or libcode
            // lookups, stops the loop. Sources already committed stay merged, and the summary
            // reports the counts reached so far.
            System.out.println("UniteBookRecnosError!");
          } finally {
            // For example, two sources merged and one refused give "批合并完成！成功数为2。失败数为1。失败信息：..."
            // followed by "合并成功书目：101,102".
            if(reTxt.equals("")){
              reTxt = "批合并完成！成功数为" + success + "。失败数为" + fail + "。合并成功书目：" + fbookrecnos;
            }else{
              reTxt = "批合并完成！成功数为" + success + "。失败数为" + fail + "。失败信息：" + reTxt + "合并成功书目：" + fbookrecnos;
            }
            
          }
        }
        // Both the single path and the multi path reach this write, which is the only answer of
        // the batch command.
        ServletOutputStream servletout = res.getOutputStream();
        servletout.write(reTxt.getBytes("utf-8"));
        servletout.close();
      } else if (cmdACT.equals("searchLOCAL_new")) {
        // Grid form of the duplicate search. Up to three column/value pairs become index-table
        // conditions, optionally limited to records held by the user's library, and the rows come
        // back as <rows><row><cell> XML, 300 per page, leaving out the record being edited.
        if (!us.hasPriv("Catalog_searchLOCAL")) {
          xmlUtils.errorHTML(res, "您没有查重编目的权限！");
          con.close();
          return;
        }
        String col1 = req.getParameter("col1");
        String col2 = req.getParameter("col2");
        String col3 = req.getParameter("col3");
        String val1 = req.getParameter("val1");
        String val2 = req.getParameter("val2");
        String val3 = req.getParameter("val3");
        
        // Missing values become "", because getSearchSQL calls equals on every value and skips
        // empty ones.
        if(val1 == null){
          val1 = "";
        }
        if(val2 == null){
          val2 = "";
        }
        if(val3 == null){
          val3 = "";
        }
        
        // The 1-based page from the client is kept 0-based, as in searchLOCAL.
        String tmpShowPageBib = req.getParameter("showpagebib");
        if(tmpShowPageBib == null){
          tmpShowPageBib = "0";
        }
        int showpagebib = new Integer(tmpShowPageBib).intValue() - 1;
        String editbookrecno = req.getParameter("editbookrecno");
        String marcTypes = req.getParameter("marcTypes");
        String newSQL = "";

        xsl = "";
        int onePageCount = 300;
        
        String searchArr[][] = { { col1, val1 },{ col2, val2 },{ col3, val3 } };
        // A search runs only when at least one value is non-empty; otherwise the branch writes no
        // body.
        if(!val1.equals("") || !val2.equals("") || !val3.equals("")){
          // A marcTypes value other than "all" selects the overload that adds format conditions;
          // null or "all" searches every format and book type.
          if(marcTypes!=null && !marcTypes.equals("all")){
            newSQL = getSearchSQL(searchArr,marcTypes);
          } else {
            newSQL = getSearchSQL(searchArr);
          }
          String isonlymylib = req.getParameter("isonlymylib");
          // isonlymylib=1 keeps only records that have a holding of the user's library.
          if(isonlymylib!=null && isonlymylib.equals("1")){// 只在本馆内查重
            newSQL += " and exists (select bookrecno from holding where orglib='"+UserLib+"' and bookrecno=z.bookrecno)";
          }
          // editbookrecno is passed so that the record being edited is left out of its own
          // duplicate list.
          StringBuffer xmlBib = xmlAdmin_callno_new(con, newSQL, xsl, onePageCount, showpagebib, UserLib, "biblios",editbookrecno);
          xmlUtils.showXMLPage(res, xmlBib.toString());
        }
        con.close();
        return;        
      } else if (cmdACT.equals("getSelBookInfo")) {
        // Returns one record's MARC editing XML, its orders and its holdings as three nested
        // fragments of a <return> document. The order and holding lists carry own/all counts in
        // their totalCountStr attribute.
        String bookrecno = req.getParameter("bookrecno");
        // 馆藏
        String holding_selfLibCount = DbUtil.sqlSELECT(con, "select count(*) from holding where bookrecno=" + bookrecno + " and orglib='" + UserLib + "'");
        String holding_allLibCount = DbUtil.sqlSELECT(con, "select count(*) from holding where bookrecno=" + bookrecno);
        // 预定
        String order_selfLibCount = DbUtil.sqlSELECT(con, "select sum(COPIES) from book_order where bookrecno=" + bookrecno + " and libcode='" + UserLib + "'");
        String order_allLibCount = DbUtil.sqlSELECT(con, "select sum(COPIES) from book_order where bookrecno=" + bookrecno);

        String holding_count_str = holding_selfLibCount + "/" + holding_allLibCount;
        String order_counrstr_str = order_selfLibCount + "/" + order_allLibCount;

        StringBuffer returnStringBuffer = new StringBuffer();
        returnStringBuffer.append("<return>")
            .append("<marcContent>").append(getMarcContent(con, bookrecno)).append("</marcContent>")
            .append("<orderList>").append(getOrderList(con, bookrecno, UserLib)).append("</orderList>")
            .append("<holdingList>").append(getHoldingList(con, bookrecno, UserLib)).append("</holdingList>")
            .append("</return>");
        xmlUtils.showXMLPage(res, returnStringBuffer.toString());
      } else if (cmdACT.equals("LiuLanCL")) {
        xsl = req.getParameter("xsl");
        // Renders only the session fragment, with LiuLanCL.xsl unless the caller names another
        // stylesheet.
        xsl = (xsl == null) ? "LiuLanCL.xsl" : xsl;
        xmlUtils.showXSLPage(res, sessionXML, xsl);
        con.close();
        return;
      } else if (cmdACT.equals("adminCHKBATCHBOOK")) {
        // 进入批次书目浏览的权限
        if (!us.hasPriv("Catalog_adminCHKBATCHBOOK")) {
          xmlUtils.errorHTML(res, "您没有进入批次书目浏览编目的权限！");
          con.close();
          return;
        }
        // Paged list of records, 10 per page. queryKey selects the records: those checked in under
        // a batch (batchno, the default), those whose holdings fall in a barcode range, or those
        // whose control numbers fall in a range.
        String libcode = us.getLibcode();
        xsl = req.getParameter("xsl");
        String batchno = req.getParameter("batchno");
        String sqlbib = req.getParameter("sqlBIB");
        // The 1-based page is kept 0-based; a missing showpage throws.
        int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
        String base_sql = " select distinct a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,"
            + "a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, a.ORDERNO,a.ORDERFOR,a.PAGE,a.PUBLISHER,a.BOOKSIZE, "
            + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT," +
            "a.SUMMARY,a.PRICE,a.FINISH  from biblios a where " +
            "a.bookrecno in(select b.bookrecno from book_check b where b.batchno='" + batchno + "')";
        
        String queryKey = req.getParameter("queryKey"); 
        queryKey = queryKey == null?"batchno":queryKey;
        String start = req.getParameter("start");
        start = start == null?"":start;
        String end = req.getParameter("end");
        end = end == null?"":end;
        String lenStr = "";
        // Ranges are compared as text, so a length condition keeps out values of other lengths.
        // For example, bounds "A0010" and "A0020" would also take "A00100", but the added
        // length(b.barcode)=5 excludes it. A longer end bound allows lengths up to its own, and a
        // start longer than the end adds no length condition.
        if(queryKey.equals("barcode")){
          lenStr = "";
          if(start.length()==end.length() && start.length()>0){
            lenStr = " and length(b.barcode)="+end.length();
          }else if(start.length()>0 && end.length() >start.length()){
            lenStr = " and length(b.barcode)<="+end.length();
          }
          
          base_sql = " select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,"
            + "a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, a.ORDERNO,a.ORDERFOR,a.PAGE,a.PUBLISHER,a.BOOKSIZE, "
            + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT," +
            "a.SUMMARY,a.PRICE,a.FINISH  from biblios a where " +
            "a.bookrecno in(select distinct b.bookrecno from holding b where b.barcode between '"+start+"' and '"+end+"'"+lenStr+")";
          // Outside library "999", only holdings of the user's own library count.
          if (libcode != null && !libcode.equals("999")) {
            base_sql = " select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,"
            + "a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, a.ORDERNO,a.ORDERFOR,a.PAGE,a.PUBLISHER,a.BOOKSIZE, "
            + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT," +
            "a.SUMMARY,a.PRICE,a.FINISH  from biblios a where " +
            "a.bookrecno in(select distinct b.bookrecno from holding b where b.barcode between '"+start+"' and '"+end+"'"+lenStr+" and b.orglib='"+libcode+"')";
          }
        }else if(queryKey.equals("controlno")){
          lenStr = "";
          if(start.length()==end.length() && start.length()>0){
            lenStr = " and length(a.controlno)="+end.length();
          }else if(start.length()>0 && end.length() >start.length()){
            lenStr = " and length(a.controlno)<="+end.length();
          }
          base_sql = " select distinct a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,"
            + "a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, a.ORDERNO,a.ORDERFOR,a.PAGE,a.PUBLISHER,a.BOOKSIZE, "
            + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT," +
            "a.SUMMARY,a.PRICE,a.FINISH  from biblios a where " +
            "a.controlno between '"+start+"' and '"+end+"'"+lenStr;
        }
        // 页面送回的语句只在本会话中由此处生成过时才用
        Set chkBatchBookSqls = (Set) session.getAttribute("chkBatchBookSqls");
        // The set lives in the HTTP session and grows with each distinct query. It is synchronized
        // because several requests of one session can run at the same time.
        if (chkBatchBookSqls == null) {
          chkBatchBookSqls = Collections.synchronizedSet(new LinkedHashSet());
          session.setAttribute("chkBatchBookSqls", chkBatchBookSqls);
        }
        // The current base_sql is registered even when a sent-back query is used, so a query built
        // here can be sent back on the next request.
        if (sqlbib != null && chkBatchBookSqls.contains(sqlbib))
          base_sql = sqlbib;
        chkBatchBookSqls.add(base_sql);
        // xmlAdmin_callno gives "-1" when no rows could be produced. That and the other error
        // values below end the request with an error page.
        xmlString = xmlAdmin_callno(con, base_sql, xsl, 10, showpage, UserLib, "biblios","0").toString();
        if (xmlString == null || xmlString.equals("0")) {
          xmlUtils.errorHTML(res, "符合条件的记录不存在！");
          con.close();
          return;
        } else if (xmlString.equals("-1") || xmlString.equals("-2")) {
          xmlUtils.errorHTML(res, "数据库出错！");
          con.close();
          return;
        } else {
          String isMoreWindows = DbUtil.sqlSELECT(con, "select ismorewindows from p_operator where loginid='" + us.getLoginID() + "'");
          if (isMoreWindows == null || isMoreWindows.equals("-1")) {
            isMoreWindows = "0";
          }          
          // Each xmlMerg call inserts its fragment into the result document. In SQLBIB, only "<"
          // is escaped.
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<ISMOREWINDOWS>" + isMoreWindows + "</ISMOREWINDOWS>");          
          String lastbookrecno = req.getParameter("lastbookrecno");
          if (lastbookrecno == null || lastbookrecno.equals("")) {
            lastbookrecno = "";
          }
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<LASTBOOKRECNO>" + lastbookrecno + "</LASTBOOKRECNO>");
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<BATCHNO>" + batchno + "</BATCHNO>");
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<SQLBIB>" + base_sql.replaceAll("<", "&lt;") + "</SQLBIB>");
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXSLPage(res, xmlString, xsl);
          con.close();
          return;
        }

      } else if (cmdACT.equals("adminBATCHMARC")) {
        // 权限
        if (!us.hasPriv("Catalog_adminBATCHMARC")) {
          xmlUtils.errorHTML(res, "您没有进入批次书目marc编目的权限！");
          con.close();
          return;
        } 
        // Shows one record of a batch or range as a MARC view. marcno is the 1-based position
        // among the distinct records that match, sorted by the smallest recno, barcode or control
        // number of each record.
        String libcode = us.getLibcode();
        String tmpS = "";
        String bookrecno = "";     
        String mType = "CNMARC";
        String bType = "1";

        xsl = req.getParameter("xsl");
        // A missing or non-numeric marcno throws before any query runs.
        int marcno = new Integer(req.getParameter("marcno")).intValue() - 1;
        String batchno = req.getParameter("batchno");
        String sqlbib = req.getParameter("sqlBIB");
        String andSql = req.getParameter("andSql");
        String sql = "";
        String queryKey = req.getParameter("queryKey");
        queryKey = queryKey == null?"batchno":queryKey;
        String start = req.getParameter("start");
        start = start == null?"":start;
        String end = req.getParameter("end");
        end = end == null?"":end;
        if(queryKey.equals("barcode")){
          String lenStr = "";
          if(start.length()==end.length() && start.length()>0){
            lenStr = " and length(z.barcode)="+end.length();
          }else if(start.length()>0 && end.length() >start.length()){
            lenStr = " and length(z.barcode)<="+end.length();
          }
          sql = "select min(z.barcode) as rn,z.bookrecno from holding z where "+ 
            "z.barcode between '" + start + "' and '" + end + "'" + lenStr;
          if(libcode != null && !libcode.equals("999")){
            sql = "select min(z.barcode) as rn,z.bookrecno from holding z where "+ 
              "z.barcode between '" + start + "' and '" + end + "' and orglib='" + us.getLibcode() + "'"+lenStr;
          }
        }else if(queryKey.equals("controlno")){
          String lenStr = "";
          if(start.length()==end.length() && start.length()>0){
            lenStr = " and length(z.controlno)="+end.length();
          }else if(start.length()>0 && end.length() >start.length()){
            lenStr = " and length(z.controlno)<="+end.length();
          }
          sql = "select min(z.controlno) as rn, z.bookrecno from biblios z where "+ 
          "z.controlno between '"+start+"' and '"+end+"' "+lenStr;
        }else{
          // The batch query matches on batchno. A non-empty andSql is appended to it as received.
          sql = "select min(z.recno) as rn, z.bookrecno from book_check z where z.batchno='" + batchno + "' ";
          if (andSql != null && !andSql.equals(""))
            sql += andSql;
        }        
        // group by gives one row per record, and rn, the smallest value per record, orders them,
        // so a given marcno lands on the same record while the data stay unchanged.
        sql += " group by z.bookrecno order by rn";
        // A scrollable result set lets last() report the row count and absolute() jump straight to
        // the wanted position.
        Statement s = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = s.executeQuery(sql);
        rs.last();
        int totalNUM = rs.getRow();
        if (totalNUM == 0) {
          xmlUtils.errorHTML(res, "符合条件的记录不存在!!");
          con.close();
          return;
        } else if (marcno >= totalNUM) {
          marcno = totalNUM - 1;
        }
        rs.absolute(marcno + 1);
        bookrecno = rs.getString("bookrecno");
        rs.close();
        s.close();
        // The record is read with DbUtil.btQuery. Its marccontent and finish come from row 0 of
        // the result.
        String base_sql = "select z.bookrecno,z.marccontent,z.finish,z.ISBN,z.title from biblios z where z.bookrecno =" + bookrecno;
        BulkTable marcBT = DbUtil.btQuery(con, 0, 0, base_sql);
        // Only the SQLBIB echo changes: it carries the sent-back query when one is given, and
        // otherwise the single-record query.
        if (sqlbib != null && !sqlbib.equals(""))
          base_sql = sqlbib;
        tmpS = (String) marcBT.getValue(0, "marccontent");// tmpS是要解析的marc内容
        String finish = marcBT.getValue(0, "finish") + "";
        // This view always parses with CNMARC and book type "1". The three numeric strings and
        // "UTF8" are passed to marcUtil as given.
        marcUtil marc = new marcUtil(mType, bType, tmpS, "30", "31", "29", "UTF8");
        marc.setBookRecno(bookrecno);
        // The replaceAll on CONTENT turns each backslash followed by a quote into a plain quote.
        String marcXML = "<MARCVIEW>\n<TOTAL>" + totalNUM + "</TOTAL>\n"
            + "<MARCNO>" + (marcno + 1) + "</MARCNO>\n"
            + "<BOOKRECNO>" + marc.getBookRecno() + "</BOOKRECNO>\n"
            + "<PRICE>" + marc.getPrice() + "</PRICE>\n"
            + "<CONTENT>" + marc.outPutField().replaceAll("\\\\'", "'") + "</CONTENT>\n"
            + "</MARCVIEW>\n";

        xmlString = "<ALLDAT>" + marcXML
            + "\n<QUERYKEY>" + queryKey + "</QUERYKEY>"
            + "\n<START>" + start + "</START>"
            + "\n<END>" + end + "</END>"
            + "\n<BATCHNO>" +  batchno + "</BATCHNO>"
            + "\n<SQLBIB>" +  base_sql.replaceAll("<", "&lt;") + "</SQLBIB>"
            + "\n<ANDSQL>" + andSql + "</ANDSQL>"
            + "\n<FINISH>" + finish + "</FINISH>"
            + sessionXML
            +"\n</ALLDAT>";

        xmlUtils.showXSLPage(res, xmlString, xsl);
        con.close();
        return;
      }
      
      // A new if chain starts here. cmdACT can equal at most one of the strings, so still only one
      // branch runs per request.
      if (cmdACT.equals("checkMARC")) {
        if (!us.hasPriv("Biblio_checkMARC")) {
          xmlString = "-2";
        } else {
          String batchno = req.getParameter("batchno");
          String bookrecno = req.getParameter("bookrecno");
          // The record's owning library decides the rule. A blank libcode or the user's own
          // libcode allows the review; another library's record needs editOtherLibMarc as well,
          // and without it the answer is "-5".
          String bookLibcode = DbUtil.sqlSELECT(con, "select libcode from biblios where bookrecno='" + bookrecno + "'");
          bookLibcode = bookLibcode.trim();
          boolean canCheck = false;
          // Answer codes in <RESULT>: "-2" no privilege, "-5" another library's record, "-1"
          // update failed, "-4" reviewed without automatic send, "-3" the send failed, "0" nothing
          // to send, otherwise the number of holdings sent.
          if("".equals(bookLibcode) || bookLibcode.equals(us.getLibcode())){
        	  canCheck = true; 
          }else{
        	  if(!us.hasPriv("editOtherLibMarc")){
        		  xmlString = "-5";
        		  canCheck = false;
        	  }else{
        		  canCheck = true;
        	  }
          }
          if(canCheck){
	          String sql = "update biblios set finish=9,CHECKMAN='"+us.getLoginID()+"',CHECKTIME=sysdate where bookrecno="+bookrecno;
	          xmlString = DbUtil.sqlDML(con, sql);
	          if(!xmlString.equals("-1")){
	            us.log(con, "10504", bookrecno, "", "", "");
	          }
	          // When the user's is_check_send setting is 1, holdings of this record checked in
	          // under the given batch move from state 1 to state 2 with today's regdate.
	          // DOconsignment runs the same update for whole batches.
	          String isCheckSend = DbUtil.sqlSELECT(con,"select is_check_send from work_para where userid='"+us.getLoginID()+"'");
	          if(!xmlString.equals("-1") && isCheckSend!=null && isCheckSend.trim().equals("1")){
	            //审校后自动交送
	            String sql2 = "update holding a set a.state=2,regdate=sysdate where EXISTS (select b.recno from book_check b where a.checkrecno=b.recno and b.batchno ='"+batchno+"' and b.bookrecno="+bookrecno+") and a.state=1";
	            String retS = DbUtil.sqlDML(con, sql2);
	            if (retS.equals("-1")) {
	              xmlString = "-3";
	            }else if(retS.equals("0")){
	              xmlString = "0";
	            }else{
	              xmlString = retS;
	              // The number of holdings sent and the batch are logged only when at least one
	              // holding moved.
	              us.log(con, "10701", retS, batchno, "", "");
	            }
	          }else if(!xmlString.equals("-1")){
	            xmlString = "-4";
	          }
          }
        }
        xmlUtils.showXMLPage(res, "<ROWSET><RESULT>"+xmlString+"</RESULT></ROWSET>");
      }else if(cmdACT.equals("cancelFinish")){
        // Reverses checkMARC: finish goes back to 1 and checkman is cleared. The answer is "-2"
        // without the privilege, "-3" for another library's record without editOtherLibMarc, and
        // otherwise the sqlDML result.
        if(!us.hasPriv("Catalog_cancelFinish")){
          xmlString = "-2";
        }else{  
          String bookrecno = req.getParameter("bookrecno");
          String bookLibcode = DbUtil.sqlSELECT(con, "select libcode from biblios where bookrecno='" + bookrecno + "'");
          bookLibcode = bookLibcode.trim();
          boolean canCancel = false;
          if("".equals(bookLibcode) || bookLibcode.equals(us.getLibcode())){
            canCancel = true; 
          }else{
              if(!us.hasPriv("editOtherLibMarc")){
                  xmlString = "-3";
                  canCancel = false;
              }else{
                  canCancel = true;
              }
          }
          
          // The same ownership rule as checkMARC decides whether the update runs.
          if(canCancel){
	          String sql = " update biblios set finish=1,checkman='' where   bookrecno = " + bookrecno ;
	          xmlString = DbUtil.sqlDML(con, sql);
	          us.log(con, "10500", bookrecno, "", "", "");
          }
        }
        xmlUtils.showXMLPage(res, "<ROWSET><RESULT>"+xmlString+"</RESULT></ROWSET>");
      }else if(cmdACT.equals("delBOOK")){
        // Deletes the biblios row itself. Both the refusal and the confirmation are shown through
        // errorHTML, and a deletion is logged only after it succeeds.
        if(!us.hasPriv("Catalog_delBOOK")){
          xmlUtils.errorHTML(res, "您没有删除编目的权限！");
          con.close();
          return;
        }
        String bookrecno = req.getParameter("bookrecno");
        String sql = " delete from biblios where   bookrecno = " + bookrecno ;
        String retS = DbUtil.sqlDML(con, sql);
        // A "-1" from the delete is answered with the refusal message about orders, check-ins or
        // holdings.
        if (retS.equals("-1")) {
          xmlUtils.errorHTML(res, "该书目有预订、验收或馆藏信息不允许删除!");
          con.close();
          return;
        }else{
          us.log(con, "10503", bookrecno, "", "", "");
          xmlUtils.errorHTML(res, "该记录已经成从书目库中成功删除!!");
          con.close();
          return;
        }
      } else if (cmdACT.equals("listCHKBATCH")) {
        // 进入浏览编目的权限
        if (!us.hasPriv("Catalog_listCHKBATCH")) {
          xmlUtils.errorHTML(res, "您没有进入浏览编目的权限！");
          con.close();
          return;
        }
        // Two queries joined by "]]" go to DbUtil.doSEL in batchXSL mode: the batches of type 2
        // and sign 2, and the operator's checkbatch setting. orderCol is the first sort key,
        // defaulting to CREATEDATE DESC, and CREATEDATE desc always follows it.
        String orderCol = req.getParameter("orderCol");
        if (orderCol == null) {
          orderCol = "CREATEDATE DESC";
        }
        xsl = req.getParameter("xsl");
        String mod = "batchXSL";
        String sql = "";
        // The user of library glib sees the batches of every library; any other user sees only
        // batches of their own library.
        if (UserLib.equals(glib)) {
          sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
              + "batchno_source,batch_source, batch_sign,sign_loan" + "  from p_batch where type = 2 and sign=2 " + "order by " + orderCol + ", CREATEDATE desc  ]] "
              + " select checkbatch from p_operator where recno=" + us.getID();
        } else {
          sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
              + "batchno_source,batch_source, batch_sign,sign_loan" + "  from p_batch where type = 2 and sign=2 "
              + "and libcode='" + UserLib + "'  " + "order by " + orderCol + ", CREATEDATE desc  ]] "
              + " select checkbatch from p_operator where recno=" + us.getID();
        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
      } else if (cmdACT.equals("list")) {
        // 权限
        if (!us.hasPriv("Catalog_list")) {
          xmlUtils.errorHTML(res, "您没有浏览编目查看信息的权限！");
          con.close();
          return;
        }
        // Shows the holdings and check-in rows of one record through dcheckUtil.listHC, then adds
        // the batch number, order history, session data and checkmode.
        xsl = req.getParameter("xsl");
        String checkBATCHNO = req.getParameter("BATCHNO");
        String bookrecno = req.getParameter("bookrecno");
        String sql1 = "SELECT h.rowid , h.* from holding h WHERE bookrecno = " + bookrecno;
        String sql2 = "SELECT c.rowid , c.* from book_check c WHERE bookrecno = " + bookrecno + " and batchno='" + checkBATCHNO + "'";
        // Without a batch, or with the literal text "null", check-in rows are taken from every
        // type-2, sign-2 batch the user can see.
        if (checkBATCHNO == null || checkBATCHNO.trim().equals("null")) {
          StringBuffer tmpSql2 = new StringBuffer();
          tmpSql2.append("SELECT c.rowid , c.* from book_check c WHERE bookrecno=");
          tmpSql2.append(bookrecno);
          tmpSql2.append(" and batchno in(select batchno from p_batch where type=2 and sign=2");
          if (UserLib.equals(glib)) {
            tmpSql2.append(")");
          } else {
            tmpSql2.append(" and libcode='");
            tmpSql2.append(UserLib);
            tmpSql2.append("')");
          }
          sql2 = tmpSql2.toString();
        }
        dcheckUtil dcheck = new dcheckUtil();
        dcheck.setRegMan(us.getLoginID());
        dcheck.setLibCode(us.getLibcode());
        dcheck.setWorkMode(con, us.getLibcode());
        xmlString = dcheck.listHC(con, bookrecno, sql1, sql2);
        // Each replaceFirst puts its fragment just before the first </return>, so the elements end
        // up at the end of the document in call order.
        xmlString = xmlString.replaceFirst("</return>", "<CHECKBATCHNO>" + checkBATCHNO + "</CHECKBATCHNO></return>");
        xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY></return>");
        xmlString = xmlString.replaceFirst("</return>", sessionXML + "</return>");
        xmlString = xmlString.replaceFirst("</return>", "<CHECKMODE>" + checkmode + "</CHECKMODE>" + "</return>");

        // Without an xsl parameter the raw XML is returned.
        if (xsl != null && xsl.length() > 0) {
          xmlUtils.showXSLPage(res, xmlString, xsl);
        } else {
          xmlUtils.showXMLPage(res, xmlString);
        }

      } else if (cmdACT.equals("editBatchCheck")) {
        // Opens one check-in row, passed as item, for editing within a batch. The row's library is
        // checked first; then the row, an author number and the holdings list are added to the
        // XML.
        if (!us.hasPriv("Catalog_editBatchCheck")) {
          xmlUtils.errorHTML(res, "您没有浏览编目馆藏分配的权限！");
          con.close();
          return;
        }

        dcheckUtil dcheck = new dcheckUtil();
        dcheck.setRegMan(us.getLoginID());
        dcheck.setLibCode(us.getLibcode());
        dcheck.setWorkMode(con, us.getLibcode());

        xsl = req.getParameter("xsl");
        String bookrecno = req.getParameter("bookrecno");
        String recno = req.getParameter("item");
        String batchno = req.getParameter("BATCHNO");

        String xmlStringCheck = "";
        try {
          String selLibsql = "select libcode from book_check where recno=" + recno;
          String selLib = DbUtil.sqlSELECT(con, selLibsql);
          // NEWLOCAL carries the check-in row's location data from dcheck.getCheckLocal, placed
          // inside the session fragment.
          sessionXML += "<NEWLOCAL>" + dcheck.getCheckLocal(con, recno) + "</NEWLOCAL>";

          // The holdings query and the batch's check-in query for listHC. Without a batch, the
          // check-in rows of every visible batch are used, as in the list command.
          String sql1 = "SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = " + bookrecno;
          String sql2 = "SELECT c.rowid ,rownum, c.* from book_check c WHERE bookrecno = " + bookrecno + " and batchno='" + batchno + "'";
          if (batchno == null || batchno.trim().equals("null")) {
            StringBuffer tmpSql2 = new StringBuffer();
            tmpSql2.append("SELECT c.rowid , c.* from book_check c WHERE bookrecno=");
            tmpSql2.append(bookrecno);
            tmpSql2.append(" and batchno in(select batchno from p_batch where type=2 and sign=2");
            if (UserLib.equals(glib)) {
              tmpSql2.append(")");
            } else {
              tmpSql2.append(" and libcode='");
              tmpSql2.append(UserLib);
              tmpSql2.append("')");
            }
            sql2 = tmpSql2.toString();
          }
          // Outside library "999", a row of another library gets the holdings view without edit
          // data, plus an error element. replaceAll adds that element before every </return>.
          if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
            xmlString = dcheck.listHC(con, bookrecno, sql1, sql2);
            xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error>" + sessionXML + "</return>");
          } else {
            String sqlcheck = "SELECT c.rowid,rownum , c.* from book_check c WHERE recno = " + recno;
            xmlStringCheck = DbUtil.xmlQuery(con, sqlcheck);
            xmlStringCheck = dcheck.bareXML(xmlStringCheck);
            xmlStringCheck = "<EDITCHECK>" + xmlStringCheck + "</EDITCHECK>";
            xmlString = dcheck.listHC(con, bookrecno, sql1, sql2);
            // 根据配置项确定获取著者号的方式
            String authorno = "";
            String retStr = "";
            String auStr = "";
            marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");
            // CALLNOSIGN chooses the author number source: "1" uses AuthorNo, "2" uses
            // FoursquareAuthorNo, and any other value leaves it empty.
            String isAuthorno = DbUtil.sqlSELECT(con, "select CALLNOSIGN from work_para where userid='" + us.getLoginID() + "'");
            
            if (isAuthorno.equals("1")) {
              AuthorNo author = new AuthorNo();
              auStr = author.retAuthorNo(null, 2, marPrice, con, us);
              // AuthorNo answers with the number and extra XML separated by "]}". For example,
              // "K825]}<X/>" gives authorno "K825" and retStr "<X/>". An answer without "]}" makes
              // the second split throw.
              authorno = auStr.split("]}")[0].trim();
              retStr = auStr.split("]}")[1].trim();
            }
            if (isAuthorno.equals("2")) {
              FoursquareAuthorNo author = new FoursquareAuthorNo();
              authorno = author.retName(marPrice, con, us);
            }
                  // AUTHORNO, the extra XML, ISAUTHORNO, session data, the edited row and the
                  // batch number are appended in this order.
                  xmlString = xmlString.replaceFirst("</return>", "<AUTHORNO>" + authorno + "</AUTHORNO></return>");
                  xmlString = xmlString.replaceFirst("</return>", retStr + "</return>");
                  xmlString = xmlString.replaceFirst("</return>", "<ISAUTHORNO>" + isAuthorno + "</ISAUTHORNO></return>");
                  xmlString = xmlString.replaceFirst("</return>", sessionXML + "</return>");
                  xmlString = xmlString.replaceFirst("</return>", xmlStringCheck + "</return>");
                  xmlString = xmlString.replaceFirst("</return>", "<CHECKBATCHNO>" + batchno + "</CHECKBATCHNO></return>");
          }
          // The history and CHECKMODE are added on both paths, including the one for another
          // library's row.
          xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY></return>");
          xmlString = xmlString.replaceFirst("</return>", "<CHECKMODE>" + checkmode + "</CHECKMODE></return>");
        } catch (SQLException sqe) {
          // Only SQLException is caught here. The XML built so far is still rendered below.
          System.out.print(sqe.toString());
        }
        if (xsl != null && xsl.length() > 0) {
          xmlUtils.showXSLPage(res, xmlString, xsl);
        } else {
          xmlUtils.showXMLPage(res, xmlString);
        }
      } else if (cmdACT.equals("updateCheck")) {
        // Saves an edited check-in row and creates holdings through doCheckUpdate, then returns
        // the refreshed view with the batch, history, checkmode and the user's two holding display
        // flags. No privilege is checked in this branch.
        String batchno = req.getParameter("BATCHNO");
        String bookrecno = req.getParameter("bookrecno");
        xsl = req.getParameter("xsl");
        dcheckUtil dcheck = new dcheckUtil();
        dcheck.setRegMan(us.getLoginID());
        dcheck.setLibCode(us.getLibcode());
        dcheck.setWorkMode(con, us.getLibcode());
        xmlString = doCheckUpdate(con, req, us, dcheck, UserLib);        
        // The lookup result is split on "]]" into the two columns. For example, "1]]0" sets the
        // memo flag to 1 and the call-number flag to 0; a single value sets only the memo flag.
        String workStr=DbUtil.sqlSELECT(con,"select isholdingmemoinfo,isholdingcallno from work_para where USERID='"+us.getLoginID()+"'");
        String isholdingmemoinfo="0";
        String isholdingcallno="0";
        if(workStr!=null && !workStr.equals("-1")){ 
           String[] array=workStr.split("]]");  
           if(array.length>1){
             isholdingmemoinfo=array[0];
             isholdingcallno=array[1];
           }else{
             isholdingmemoinfo=array[0];
           }
        }
        xmlString = xmlString.replaceFirst("</return>", "<CHECKBATCHNO>" + batchno + "</CHECKBATCHNO>" + sessionXML + "</return>");
        xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY></return>");
        xmlString = xmlString.replaceFirst("</return>", "<CHECKMODE>" + checkmode + "</CHECKMODE><ISHOLDINGMEMOINFO>"+isholdingmemoinfo+"</ISHOLDINGMEMOINFO><ISHOLDINGCALLNO>"+isholdingcallno+"</ISHOLDINGCALLNO></return>");
        if (xsl != null && xsl.length() > 0) {
          xmlUtils.showXSLPage(res, xmlString, xsl);
        } else {
          xmlUtils.showXMLPage(res, xmlString);
        }
      } else if (cmdACT.equals("editCheck")) {
        // Same as editBatchCheck but without a batch, and with call-number sources from the MARC
        // record added to the XML.
        if (!us.hasPriv("Catalog_editCheck")) {
          xmlUtils.errorHTML(res, "您没有直接编目馆藏分配的权限！");
          con.close();
          return;
        }

        dcheckUtil dcheck = new dcheckUtil();
        dcheck.setRegMan(us.getLoginID());
        dcheck.setLibCode(us.getLibcode());
        dcheck.setWorkMode(con, us.getLibcode());

        xsl = req.getParameter("xsl");   
        String bookrecno = req.getParameter("bookrecno");
        String recno = req.getParameter("item");
        String xmlStringCheck = "";
        try {
          String selLibsql = "select libcode from book_check where recno=" + recno;
          String selLib = DbUtil.sqlSELECT(con, selLibsql);
          // The same library rule as editBatchCheck: outside library "999", another library's row
          // gets the plain holdings view and an error.
          if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
            xmlString = dcheck.listHC(con, bookrecno);
            xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error>" + sessionXML + "</return>");
          } else {
            String sqlcheck = "SELECT c.rowid,rownum , c.* from book_check c WHERE recno = " + recno;
            // 根据配置项确定获取著者号的方式
            String authorno = "";
            String retStr = "";
            String auStr = "";
            marcUtil marPrice = new marcUtil(con, bookrecno, "biblios");
            // The call-number and author-number settings are read from the user's work_para row,
            // one column at a time.
            String isAuthorno = DbUtil.sqlSELECT(con, "select CALLNOSIGN from work_para where userid='" + us.getLoginID() + "'");
            String callnoforMarc = "";
            String callnoMarcField = DbUtil.sqlSELECT(con, "select callno_marc_field from work_para where userid='" + us.getLoginID() + "'");
            String callnoMarcFieldXml = "";
            String callnoAuthornoKindno = DbUtil.sqlSELECT(con, "select CALLNO_AUTHORNO_KINDNO from work_para where userid='" + us.getLoginID() + "'");
            String isgetcallnofrommarc = DbUtil.sqlSELECT(con,"select ISGETCALLNOFORMMARC from work_para where userid='"+ us.getLoginID() +"'");
            // ISGETCALLNOFORMMARC=1 starts callnoforMarc with this library's call number from the
            // MARC record.
            if(isgetcallnofrommarc != null && isgetcallnofrommarc.equals("1")){// 从marc中取索书号
            	callnoforMarc = marPrice.getCallnoThisLib(us.getLibcode());
            }
            // callno_marc_field has the form field$subfield. For example, "905$f" reads subfield f
            // of the first 905 field. A value without "$" produces a format message and an empty
            // CALLNOMARC.
            if (callnoMarcField != null && !callnoMarcField.trim().equals("")) {
              if (callnoMarcField.indexOf("$") == -1) {
                callnoMarcFieldXml = "<CALLNOMARCMSG>取索书号marc字段格式错误！</CALLNOMARCMSG><CALLNOMARC></CALLNOMARC>";
              } else { // 配置项格式为 字段$子字段
                String[] str = callnoMarcField.split("\\$");
                // Takes the first occurrence of the field, then the named subfield from it.
                String marcValue = marcUtil.getDAT(marPrice.getFirstVAL(str[0]), str[1]);
                if (marcValue == null || marcValue.equals("")) {
                  callnoMarcFieldXml = "<CALLNOMARCMSG>字段" + callnoMarcField.replaceAll("\\$", "＄") + "为空，无法获取索书号！</CALLNOMARCMSG>";
                }
                callnoMarcFieldXml += "<CALLNOMARC>" + marcValue + "</CALLNOMARC>";
                // The field's value fills callnoforMarc only when the previous step left it empty.
                if (callnoforMarc.equals("") && marcValue != null) {
                  callnoforMarc = marcValue;
                }
              }
            }
            // CALLNOSIGN "0" skips the author number. "3" uses title pinyin, or retUSMarcCateno
            // for USMARC records when ISUSECATENO is 1. Any other value gives USMARC records
            // retUSMarcCateno only when ISUSECATENO is 1, while other formats use AuthorNo for "1"
            // and FoursquareAuthorNo for "2", as in editBatchCheck.
            if(!isAuthorno.equals("0")){
              if(isAuthorno.equals("3")){
                // 拼音索书号
                AuthorNo author = new AuthorNo();
                String marctype = marPrice.getMType();
                if(marctype.toUpperCase().equals("USMARC")){
                  String isusecateno = DbUtil.sqlSELECT(con, "select ISUSECATENO from work_para where userid='" + us.getLoginID() + "'");
                if(isusecateno.equals("1")){
                  authorno = author.retUSMarcCateno(marPrice, con, us);
                }else{
                  authorno = author.retTitlePinYin(marPrice, con, us);
                }
              }else{
                authorno = author.retTitlePinYin(marPrice, con, us);
              }
              }
              else
              {
                String marctype = marPrice.getMType();
                if(marctype.toUpperCase().equals("USMARC")){
                  String isusecateno = DbUtil.sqlSELECT(con, "select ISUSECATENO from work_para where userid='" + us.getLoginID() + "'");
                  if(isusecateno.equals("1")){
                    AuthorNo author = new AuthorNo();
                    authorno = author.retUSMarcCateno(marPrice, con, us);
                  }
                }else{
                  if (isAuthorno.equals("1")) {
                    AuthorNo author = new AuthorNo();
                    auStr = author.retAuthorNo(null, 2, marPrice, con, us);
                    authorno = auStr.split("]}")[0].trim();
                    retStr = auStr.split("]}")[1].trim();
                  }
                  if (isAuthorno.equals("2")) {
                    FoursquareAuthorNo author = new FoursquareAuthorNo();
                    authorno = author.retName(marPrice, con, us);
                  }
                }
              }
              
            }
            
            // Same "]]" split of the two holding display flags as updateCheck.
            String workStr = DbUtil.sqlSELECT(con, "select isholdingmemoinfo,isholdingcallno from work_para where USERID='" + us.getLoginID() + "'");
            String isholdingmemoinfo = "0";
            String isholdingcallno = "0";
            if (workStr != null && !workStr.equals("-1")) {
              String[] array = workStr.split("]]");
              if (array.length > 1) {
                isholdingmemoinfo = array[0];
                isholdingcallno = array[1];
              } else {
                isholdingmemoinfo = array[0];
              }
            }
            xmlStringCheck = DbUtil.xmlQuery(con, sqlcheck);
            xmlStringCheck = dcheck.bareXML(xmlStringCheck);
            xmlStringCheck = "<EDITCHECK>" + xmlStringCheck + "</EDITCHECK>";
            xmlString = dcheck.listHC(con, bookrecno);
            // NEWLOCAL and the two flags are appended to the local session fragment, which is then
            // inserted with the others below.
            sessionXML += "<NEWLOCAL>" + dcheck.getCheckLocal(con, recno) + "</NEWLOCAL>";
            sessionXML += "<ISHOLDINGMEMOINFO>"+isholdingmemoinfo+"</ISHOLDINGMEMOINFO><ISHOLDINGCALLNO>"+isholdingcallno+"</ISHOLDINGCALLNO>";
            xmlString = xmlString.replaceFirst("</return>", sessionXML + "</return>");
            xmlString = xmlString.replaceFirst("</return>", xmlStringCheck + "</return>");
            xmlString = xmlString.replaceFirst("</return>", "<AUTHORNO>" + authorno + "</AUTHORNO></return>");
            xmlString = xmlString.replaceFirst("</return>", retStr + "</return>");
            xmlString = xmlString.replaceFirst("</return>", "<ISAUTHORNO>" + isAuthorno + "</ISAUTHORNO></return>");
            xmlString = xmlString.replaceFirst("</return>", callnoMarcFieldXml + "</return>");
            xmlString = xmlString.replaceFirst("</return>", "<CALLNOAUTHORNOKINDNO>" + callnoAuthornoKindno + "</CALLNOAUTHORNOKINDNO></return>");
          }
          xmlString = xmlString.replaceFirst("</return>", "<HISTORY>" + marcUtil.getOrderHistory(con, bookrecno) + "</HISTORY></return>");
          xmlString = xmlString.replaceFirst("</return>", "<CHECKMODE>" + checkmode + "</CHECKMODE></return>");
        } catch (SQLException sqe) {
          System.out.print(sqe.toString());
        }
        if (xsl != null && xsl.length() > 0) {
          xmlUtils.showXSLPage(res, xmlString, xsl);
        } else {
          xmlUtils.showXMLPage(res, xmlString);
        }

      } else if (cmdACT.equals("listBATCHconsignment")) { // 带分配馆交送 list
        // Lists the batches ready for consignment, up to 1000 per page. The user of library glib
        // sees every library's batches; other users see only their own.
        if (!us.hasPriv("Catalog_listBATCHconsignment")) {
          xmlUtils.errorHTML(res, "您没有进入交送处理的权限！");
          con.close();
          return;
        }
        xsl = req.getParameter("xsl");
        String sql = "";
        int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
        if (UserLib.equals(glib)) {
          sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
              + "batchno_source,batch_source, batch_sign,sign_loan" + "  from p_batch where type = 2 and sign=2  "
              + "order by CREATEDATE desc ";
        } else {
          sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
              + "batchno_source,batch_source, batch_sign,sign_loan" + "  from p_batch where type = 2 and sign=2 and libcode='"
              + UserLib + "' order by CREATEDATE desc ";
        }
        // This lookup only tests whether any row exists. With rows, the paged xmlAdmin form is
        // used; otherwise doSEL in oneXSL mode gives the empty document.
        String scount = DbUtil.sqlSELECT(con, sql);
        if (scount != null && !scount.equals("")) {
          xmlString = DbUtil.xmlAdmin(con, sql, xsl, 1000, showpage);
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);
        } else {
          String mod = "oneXSL";
          xmlString = DbUtil.doSEL(con, sql, mod, xsl);
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
          xmlUtils.showXMLPage(res, xmlString);

        }
      } else if (cmdACT.equals("SearchBatch")) {
        // Finds batches where column col equals BATCHNO1, or lies between BATCHNO1 and BATCHNO2,
        // 50 per page, always with the consignment stylesheet.
        String batchno1 = req.getParameter("BATCHNO1");
        String batchno2 = req.getParameter("BATCHNO2");

        xsl = "listBATCHconsignment.xsl";
        String sql = "";
        int clength = 1;
        int slength = 1;
        String col = req.getParameter("col");
        int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
        // createdate is compared through to_char, so dates are given and compared as yyyy-mm-dd
        // text.
        if (col.equals("createdate")) {
          col = "to_char(createdate,'yyyy-mm-dd')";
        }
        // For a range, the length must lie strictly between the shorter bound's length minus 1 and
        // the longer bound's length plus 1. For example, bounds of 6 and 8 characters give >5 and
        // <9, allowing 6 to 8.
        if (batchno2 != null && !batchno2.equals("")) {// 输入批次号范围
          if (batchno1.length() > batchno2.length()) {
            clength = batchno1.length() + 1;
            slength = batchno2.length() - 1;
          } else {
            clength = batchno2.length() + 1;
            slength = batchno1.length() - 1;
          }
          if (UserLib.equals(glib)) {
            sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
                + "batchno_source,batch_source, batch_sign,sign_loan"
                + "  from p_batch where type = 2 and sign=2 and " + col + " between '" + batchno1 + "' and '" + batchno2
                + "' and length(" + col + ")<" + clength + "and length(" + col + ")>" + slength
                + "  order by CREATEDATE desc ";
          } else {
            sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
                + "batchno_source,batch_source, batch_sign,sign_loan"
                + "  from p_batch where type = 2 and sign=2 and " + col + " between '" + batchno1 + "' and '" + batchno2
                + "' and length(" + col + ")<" + clength + "and length(" + col + ")>" + slength + " and libcode='"
                + UserLib + "' order by CREATEDATE desc ";
          }

        } else {// 输入批次号
          // A single value must match exactly, including its length.
          clength = batchno1.length();
          if (UserLib.equals(glib)) {
            sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
                + "batchno_source,batch_source, batch_sign,sign_loan"
                + "  from p_batch where type = 2 and sign=2 and " + col + " ='" + batchno1 + "' and length(" + col
                + ")=" + clength + " order by CREATEDATE desc ";
          } else {
            sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
                + "batchno_source,batch_source, batch_sign,sign_loan"
                + "  from p_batch where type = 2 and sign=2 and " + col + " ='" + batchno1 + "' and length(" + col
                + ")=" + clength + " and libcode='" + UserLib + "' order by CREATEDATE desc ";
          }
        }
        // Tests only whether any row exists before the paged query runs.
        String rscount = DbUtil.sqlSELECT(con, sql);
        if (rscount == null || rscount.equals("")) {
          xmlUtils.errorHTML(res, "没有找到相应的批次号!!");
          con.close();
          return;
        }
        xmlString = DbUtil.xmlAdmin(con, sql, xsl, 50, showpage);
        if (!batchno1.equals("") && batchno1 != null) {
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<BATCHNO1>" + batchno1 + "</BATCHNO1>");
        }
        if (batchno2 != null && !batchno2.equals("")) {
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<BATCHNO2>" + batchno2 + "</BATCHNO2>");
        }
        xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);

      } else if (cmdACT.equals("DOconsignment")) {
        // Moves holdings from state 1 to state 2 with today's regdate, either for the batches in
        // BATCHNO or for the holdings the BARCODE fragment selects. checkSend=1 limits the move to
        // records with finish 9.
        if (!us.hasPriv("Catalog_DOconsignment")) {
          xmlUtils.errorHTML(res, "您没有图书交送的权限！");
          con.close();
          return;
        }
        xsl = req.getParameter("xsl");
        String batchno = req.getParameter("BATCHNO");
        String mod = "oneDML";
        String sql = "";
        String checkSend = req.getParameter("checkSend");
        String chStr = "";
        String retS = "-1";
        // BATCHNO goes inside in(...), so it is expected as a quoted, comma-separated list. For
        // example, "'B1','B2'" is logged as two entries, B1 and B2.
        if (batchno != null && !batchno.equals("")) {
          if (checkSend != null && checkSend.equals("1")) {
            //需要审校后才交送
            sql = "update holding a set a.state=2,regdate=sysdate where EXISTS (select b.recno from book_check b,biblios c where b.recno=a.checkrecno and  b.bookrecno=c.bookrecno and c.finish =9 and b.batchno in("
                + batchno + ")) and a.state=1";
          } else {
            //不需要审校
            sql = "update holding a set a.state=2,regdate=sysdate where EXISTS (select b.recno from book_check b where a.checkrecno=b.recno and b.batchno in(" + batchno + ")) and a.state=1";
          }
          // "-1" means the update failed and "0" means no holding was still in state 1. Each ends
          // with its own message.
          retS = DbUtil.sqlDML(con, sql);
          if (retS.equals("-1")) {
            xmlString = "<return><PREDISTHOLD>该批次图书交送失败!!</PREDISTHOLD></return>";
            xmlUtils.showXMLPage(res, xmlString);
            con.close();
            return;
          } else {
            if (retS.equals("0")) {
              xmlString = "<return><PREDISTHOLD>该批次所有图书都已经交送过了!!</PREDISTHOLD></return>";
              xmlUtils.showXMLPage(res, xmlString);
              con.close();
              return;
            } else {
              // The list is turned into plain batch numbers for logging: commas become "|", and
              // quotes are removed.
              if (batchno.indexOf(",") != -1) {
                batchno = batchno.replaceAll(",", "|");
              }
              if (batchno.indexOf("'") != -1) {
                batchno = batchno.replaceAll("'", "");
              }
              if (batchno.indexOf("|") != -1) {
                String[] arybatch = batchno.split("\\|");
                for (int i = 0; i < arybatch.length; i++) {
                  us.log(con, "10701", retS, arybatch[i], "", "");
                }
              } else {
                us.log(con, "10701", retS, batchno, "", "");
              }
            }
          }
          System.out.println("该批次图书交送成功!");
        } else {
          String barcodeStr = req.getParameter("BARCODE");
          // BARCODE is an SQL fragment appended after the EXISTS condition as received, so it must
          // begin with its own "and".
          if (checkSend != null && checkSend.equals("1")) {
            //需要审校后才交送
            sql = "update holding a set a.state=2,regdate=sysdate where EXISTS (select b.recno from book_check b,biblios c where b.recno=a.checkrecno and  b.bookrecno=c.bookrecno and c.finish =9) " + barcodeStr + " and a.state=1";
          } else {
            //不需要审校
            sql = "update holding a set a.state=2,regdate=sysdate where EXISTS (select b.recno from book_check b where a.checkrecno=b.recno)  " + barcodeStr + " and a.state=1";
          }
          retS = DbUtil.sqlDML(con, sql);
          if (retS.equals("-1")) {
            xmlString = "<return><PREDISTHOLD>该批次图书交送失败!!</PREDISTHOLD></return>";
            xmlUtils.showXMLPage(res, xmlString);
            con.close();
            return;
          } else {
            if (retS.equals("0")) {
              xmlString = "<return><PREDISTHOLD>该批次所有图书都已经交送过了!!</PREDISTHOLD></return>";
              xmlUtils.showXMLPage(res, xmlString);
              con.close();
              return;
            } else {
              String barcode1 = req.getParameter("barcode1");
              String barcode2 = req.getParameter("barcode2");
              // Without barcode1 and barcode2, each barcode in the fragment is logged on its own:
              // the text inside the first parentheses is split on commas and stripped of quotes,
              // so "('0001','0002')" logs 0001 and 0002.
              if (barcode1 == null && barcode2 == null) { //没有条码范围，分别处理
                if (barcodeStr.indexOf("(") != -1) {
                  barcodeStr = barcodeStr.substring(barcodeStr.indexOf("(") + 1);
                }
                if (barcodeStr.indexOf(")") != -1) {
                  barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf(")"));
                }
                if (barcodeStr.indexOf(",") != -1) {
                  barcodeStr = barcodeStr.replaceAll(",", "|");
                }
                if (barcodeStr.indexOf("'") != -1) {
                  barcodeStr = barcodeStr.replaceAll("'", "");
                }
                if (barcodeStr.indexOf("|") != -1) {
                  String[] arybatch = barcodeStr.split("\\|");
                  for (int i = 0; i < arybatch.length; i++) {
                    us.log(con, "10701", retS, "", arybatch[i], "");
                  }
                } else {
                  us.log(con, "10701", retS, "", barcodeStr, "");
                }
              } else { //有条码范围      
                // With a range, one entry records both bounds.
                us.log(con, "10701", retS, "", barcode1, barcode2);
              }

            }
          }
        }

        // retS, the number of holdings moved, is appended to the success message.
        String msg = "该批次图书成功交送到分配馆藏!!" + retS;
        xmlString = "<return><PREDISTHOLD>" + msg + "</PREDISTHOLD></return>";
        if (xsl != null && xsl.length() > 0) {
          xmlUtils.showXSLPage(res, xmlString, xsl);
        } else {
          xmlUtils.showXMLPage(res, xmlString);
        }
        con.close();
        return;
      } else if (cmdACT.equals("listBarcodeconsignment")) { // 按条码交送 list
        // Lists holdings still in state 1 that have a check-in row, by barcode range or by single
        // barcode, 20 per page, with library, location and holding-state lookups for display.
        if (!us.hasPriv("Catalog_listBATCHconsignment")) {
          xmlUtils.errorHTML(res, "您没有进入交送处理的权限！");
          con.close();
          return;
        }
        xsl = req.getParameter("xsl");
        String sql = "";

        // The 1-based page is kept 0-based; a missing showpage throws.
        int showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
        String barcode1 = req.getParameter("barcode1");
        if (barcode1 == null) {
          barcode1 = "";
        }
        String barcode2 = req.getParameter("barcode2");
        if (barcode2 == null) {
          barcode2 = "";
        }
        String fiter = "";
        // Equal-length bounds also fix the length, so text comparison does not take values of
        // other lengths. With only barcode1, the match is exact.
        if (!barcode1.equals("") && !barcode2.equals("")) { //输入条码范围
          fiter = " and (barcode between '" + barcode1 + "' and '" + barcode2 + "')";
          if (barcode1.length() == barcode2.length()) {
            fiter += " and length(barcode)=" + barcode1.length();
          }
        } else if (!barcode1.equals("")) {
          fiter = " and barcode = '" + barcode1 + "'";
        }
        // With no barcode at all, an empty ROWSET with the stylesheet header is shown and no
        // holding query runs.
        if (fiter.equals("")) {
          xmlString = "<?xml version='1.0'?> \n<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n"
              + "<ROWSET></ROWSET>";
        } else {
          if (UserLib.equals(glib)) {
            sql = " select h.barcode,b.isbn,b.issn,b.title,b.author,b.publisher,c.batchno,h.orglib,h.orglocal,h.state from holding h,biblios b,book_check c "
                + " where h.bookrecno=b.bookrecno and h.checkrecno=c.recno and h.state =1 " + fiter
                + " order by h.barcode asc ";
          } else {
            sql = " select h.barcode,b.isbn,b.issn,b.title,b.author,b.publisher,c.batchno,h.orglib,h.orglocal,h.state from holding h,biblios b,book_check c "
                + " where h.bookrecno=b.bookrecno and h.checkrecno=c.recno and h.state =1 " + fiter
                + " and h.orglib='" + UserLib + "' order by h.barcode asc ";
          }
          // "0" from xmlAdmin means no rows, and is replaced by the same empty ROWSET.
          xmlString = DbUtil.xmlAdmin(con, sql, xsl, 20, showpage);
          if (xmlString.equals("0")) {
            xmlString = "<?xml version='1.0'?> \n<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>\n"
                + "<ROWSET></ROWSET>";
          }
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
        }
        // Three lookups joined by "]]" run as one batch. Here the first 23 characters of the
        // result are dropped without a length check.
        String batchSql = "select * from p_libcode ]]select * from p_local ]]select * from p_holdstate";
        String xml = DbUtil.xmlBatch(con, batchSql);
        xml = xml.substring(23);
        xmlString = xmlUtils.xmlMerg(xmlString, xml);
        xmlString = xmlUtils.xmlMerg(xmlString, "\n<BARCODE1>" + barcode1 + "</BARCODE1>");
        xmlString = xmlUtils.xmlMerg(xmlString, "\n<BARCODE2>" + barcode2 + "</BARCODE2>");
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
        
      } else if (cmdACT.equals("consignmentPrint")) {
        // Runs the sql parameter, limited to rownum rows, and renders it with today's date and the
        // batch number through the given stylesheet.
        if (!us.hasPriv("Catalog_consignmentPrint")) {
          xmlUtils.errorHTML(res, "您没有输出交送单的权限！");
          con.close();
          return;
        }
        String batchno = req.getParameter("batchno");
        String mod = req.getParameter("mod");
        String sql = req.getParameter("sql");
        xsl = req.getParameter("xsl");
        // A missing or non-numeric rownum throws before any query runs.
        int rownum = Integer.parseInt(req.getParameter("rownum"));
        GregorianCalendar today = new GregorianCalendar();
        // Calendar.MONTH counts from 0, so 1 is added. The date is written as year, month and day,
        // each followed by its Chinese unit character.
        String todayStr = "" + today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日";

        xmlString = xmlUtils.chopHeader(DbUtil.xmlQuery(con, sql, rownum));
        sessionXML += "<TIME>" + todayStr + "</TIME>" + "<BATCHNO>" + batchno + "</BATCHNO><ROWNUM>" + rownum
            + "</ROWNUM>";

        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXSLPage(res, xmlString, xsl);

      } else if (cmdACT.equals("listStatistic")) {
        // 权限
        if (!us.hasPriv("Catalog_listStatistic")) {
          xmlUtils.errorHTML(res, "您没有进入图书交送统计的权限！");
          con.close();
          return;
        }
        // Three queries joined by "]]" for the statistics page: the batches, the libraries, and
        // the locations. Outside glib, all three are limited to the user's library.
        xsl = req.getParameter("xsl");
        String mod = "batchXSL";
        String sql = "";
        if (UserLib.equals(glib)) {
          sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
              + "batchno_source,batch_source, batch_sign,sign_loan"
              + "  from p_batch where type = 2 and sign=2 order by CREATEDATE desc " + " ]] "
              + "select simplename,libcode from p_libcode" + " ]] "
              + "select localcode,name from p_local";
        } else {
          sql = "select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
              + "batchno_source,batch_source, batch_sign,sign_loan"
              + "  from p_batch where type = 2 and sign=2 and libcode='" + UserLib
              + "'  order by CREATEDATE desc " + " ]] "
              + "select simplename,libcode from p_libcode where libcode='" + UserLib + "'" + " ]] "
              + "select localcode,name from p_local where libcode='" + UserLib + "'";

        }
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
        
      } else if (cmdACT.equals("ConsignmentStatistic")) {
        // 权限
        if (!us.hasPriv("Catalog_ConsignmentStatistic")) {
          xmlUtils.errorHTML(res, "您没有图书交送统计的权限！");
          con.close();
          return;
        }
        // Runs the sql parameter through doSEL in the given mode, then adds today's date in the
        // same form as consignmentPrint.
        String mod = req.getParameter("mod");
        String sql = req.getParameter("sql");
        xsl = req.getParameter("xsl");
        GregorianCalendar today = new GregorianCalendar();
        String todayStr = "" + today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日";

        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        sessionXML += "<TIME>" + todayStr + "</TIME>";
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
        
      } else if (cmdACT.equals("ConsignmentSEARCH")) {// 馆藏交送统计
        // Prepares the consignment report page: the batches, the locations, and the report formats
        // configured for reportID.
        if (!us.hasPriv("Catalog_ConsignmentSEARCH")) {
          xmlUtils.errorHTML(res, "您没有进入交送报告单的权限！");
          con.close();
          return;
        }
        xsl = req.getParameter("xsl");
        String mod = "batchXSL";
        String sql = "";
        String reportID = req.getParameter("reportID");
        
        // reportID is pasted into the config query, so it passes through CommonUtil.sqlValidate
        // first.
        reportID = CommonUtil.sqlValidate(reportID);
        String limit = "";
        // Outside library "999", only report formats of the user's library or of library "999" are
        // offered.
        if(!UserLib.equals("999")){
          limit = " and (libcode='"+us.getLibcode()+"' or libcode='999') ";        
        }
        String reportIdXML = "<REPORTIDXML>"+reportID+"</REPORTIDXML>";        
        if (UserLib.equals(glib)) {
          sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
            + "batchno_source,batch_source, batch_sign,sign_loan"
            + "  from p_batch where type = 2 and sign=2 order by CREATEDATE desc "+" ]] select localcode,name from p_local ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + reportID + "'"+limit;
        } else {
         sql = " select batchno,libcode,vendorno,budgetno,type,sign,memoinfo,createman,to_char(createdate,'YYYY-MM-DD') as createdate,"
            + "batchno_source,batch_source, batch_sign,sign_loan"
            + "  from p_batch where type = 2 and sign=2 and libcode='" + UserLib
            + "' order by CREATEDATE desc "+" ]] select localcode,name from p_local where libcode='" + UserLib + "'"+" ]] select id,report_code,report_name from p_report_config where trim(config_id)='" + reportID + "'"+limit;
        } 
        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
        xmlString = xmlUtils.xmlMerg(xmlString, reportIdXML);
        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
        xmlUtils.showXMLPage(res, xmlString);
        
      } else if (cmdACT.equals("ConsignmentSEARCHPrint")) {// 馆藏交送统计报表输出
        // Builds a report from the sql parameter. The rows are counted first and refused above
        // rownum; then the format's columns are read, and beans are forwarded to a JSP.
        if (!us.hasPriv("Catalog_ConsignmentSEARCHPrint")) {
          xmlUtils.errorHTML(res, "您没有输出交送报告单的权限！");
          con.close();
          return;
        }

        String batchno = req.getParameter("batchno");       
        String mod = req.getParameter("mod");
        String sql = req.getParameter("sql");
        String barcode = "";
        // chkPre defaults to "false"; any given value, even "false", adds the reservation readers
        // to each row.
        String isOutPreRdids = req.getParameter("chkPre");
        if (isOutPreRdids == null)
          isOutPreRdids = "false";
        int rownum = Integer.parseInt(req.getParameter("rownum"));
        String formatFile = req.getParameter("formatFile");
        // No format means no report: the page shows a message, and the outer finally block closes
        // the connection.
        if (formatFile == null || formatFile.trim().equals("")) {
          xmlUtils.mesCloseHTML(res, "请先选择报表格式！");
          return;
        } else {
          Statement stmt = null;
          ResultSet rs = null;
          stmt = con.createStatement();
          // The count query reuses everything from the first "from". For example, "select a,b from
          // holding where x=1" becomes "select count(*) from holding where x=1".
          sql = sql.substring(sql.indexOf("from"));
          sql = "select count(*) " + sql;
          int querTotal = 0;
          
          rs = stmt.executeQuery(sql);
          try{
            while (rs.next()) {
              querTotal = rs.getInt(1);
            }
          }catch(Exception e){
            e.printStackTrace();
          } finally {
              rs.close();
              stmt.close();
          }
          // More than rownum rows are refused with a message pointing to the spreadsheet export.
          if(querTotal > rownum) {
             xmlUtils.mesCloseHTML(res, "数据超过"+ rownum +"条，请用excel输出！");
             return ;
          }
          
          String rowsStr = "";
          Hashtable tableMap = new Hashtable();
          Set columnBeans = new LinkedHashSet();
          Set beans = new LinkedHashSet();
          StringBuffer rows = new StringBuffer();
          ReportCodeBean reportBean = new ReportCodeBean();
          ReportQueryExten query = new ReportQueryExten();
          // getColumnBeans returns the format's columns and fills rows with the select-list text
          // and reportBean with the report settings.
          columnBeans = query.getColumnBeans(res, con, formatFile,rows,reportBean);
          if (columnBeans.isEmpty()) {
            xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！");
            return;
          } else {
            rowsStr = rows.toString();
            // The first character of rows is dropped before the text is used as the select list,
            // which is joined to the from-clause kept from the count query.
            sql = "select "+rowsStr.substring(1)+" "+sql.substring(sql.indexOf("from"));
       
            try {
              stmt = con.createStatement();
              rs = stmt.executeQuery(sql);
              while(rs.next()) {
                DynaBean account = new DynaBean();
                Iterator it = columnBeans.iterator();
                while(it.hasNext()){
                  String name = "";
                  name = ((TableColumnBean)it.next()).getColumnName();
                  // Each bean holds every configured column of a row as text; null values become
                  // "".
                  account.setAttr(name, rs.getObject(name) != null ? rs.getObject(name).toString() : "");
                  // 记下条码，用于获取预约人信息
                  if(name.equals("barcode")){
                    // The barcode is kept so that the reservation readers for this row can be
                    // looked up below.
                    barcode = rs.getObject(name).toString();
                  }
                }
                String rdids = "";
                // Only rows with a barcode get the rdids attribute.
                if(isOutPreRdids!=null & !isOutPreRdids.equals("")&&!barcode.equals("")){
                   rdids = getPreRdidByBar(con,barcode);
                   account.setAttr("rdids",rdids);
                }
                beans.add(account);
              }
            } catch(Exception e){
              e.printStackTrace();
              // A query error ends with an error page that uses the caller's xslPage.
              xmlUtils.errorHTML(res, "查询出错！",req.getParameter("xslPage"));
              return ;
            } finally {
              // The connection is closed here, before forwarding. The outer finally block finds it
              // closed and skips it.
              rs.close();
              stmt.close();
              con.close();
            }
            // The JSP reads everything it needs from these request attributes.
            req.setAttribute("batchno", batchno);
            req.setAttribute("beans", beans);
            req.setAttribute("columnBeans", columnBeans);
            req.setAttribute("reportBean", reportBean);
            req.setAttribute("formatFile", formatFile);
            req.setAttribute("isOutPreRdids", isOutPreRdids);
            RequestDispatcher forward = req.getRequestDispatcher("../catalog/ConsignmentSearchReport.jsp");
            forward.forward(req, res);
            return;
          }
        }

      } else if (cmdACT.equals("setIs_oneSer_intoReg")) {
        // Stores "1" for "true" and "0" for any other non-blank value. A blank or missing value
        // writes nothing and sends no answer.
        String is_oneSer_intoReg = req.getParameter("is_oneSer_intoReg");
        if (is_oneSer_intoReg != null && !"".equals(is_oneSer_intoReg.trim())) {
          if ("true".equals(is_oneSer_intoReg.trim())) {
            is_oneSer_intoReg = "1";
          } else {
            is_oneSer_intoReg = "0";
          }
          String countSql = "select count(*) from work_para where userid='" + us.getLoginID() + "'";
          String num = DbUtil.sqlSELECT(con, countSql);
          String sql = "";
          String ret = "";
          // Exactly one work_para row for the user is updated; no row, or more than one, leads to
          // an insert.
          if (num != null && num.equals("1")) {
            sql = "update work_para set is_oneSer_intoReg = '" + is_oneSer_intoReg + "' where userid='" + us.getLoginID() + "'";
          } else {
            sql = "insert into work_para (userid,is_oneSer_intoReg) values('" + us.getLoginID() + "','"
                + is_oneSer_intoReg + "')";
          }
          // Answers 1 when doDML reports anything but "-1" or null, and 0 otherwise.
          ret = DbUtil.doDML(con, sql, "oneDML");
          if (!"-1".equals(ret) && ret != null) {
            xmlUtils.showXMLPage(res, "<is_oneSer_intoReg>1</is_oneSer_intoReg>");
          } else {
            xmlUtils.showXMLPage(res, "<is_oneSer_intoReg>0</is_oneSer_intoReg>");
          }
        }
      } else if (cmdACT.equals("newBookList")) {
        // 新增图书统计，以下子功能都依据Catalog_newBook_search权限
        if (!us.hasPriv("Catalog_newBook_search")) {
          xmlUtils.errorHTML(res, "您没有进行新增书目查询的权限！");
          con.close();
          return;
        }
        // 得到筛选条件
        String filter = req.getParameter("filter");
        // Lists records through their log_acq entries of logtype '10501', joined to biblios of the
        // session types, 10 per page. filter is an SQL fragment from the page; the other filter
        // values are only echoed back.
        String userid = req.getParameter("userid") == null ? "" : req.getParameter("userid");
        String libcode = req.getParameter("LIBCODE") == null ? "" : req.getParameter("LIBCODE");
        String STARDATE = req.getParameter("STARDATE") == null ? "" : req.getParameter("STARDATE");
        String ENDDATE = req.getParameter("ENDDATE") == null ? "" : req.getParameter("ENDDATE");
        if (filter == null) {
          filter = "";
        }
        //显示最近一周
        if (req.getParameter("flag") != null && req.getParameter("flag").equals("1")) {
          // flag=1 replaces any filter with the entries of the last seven days.
          filter = " and (l.regtime > sysdate-7)";
        }
        int showpage = 0;
        // A missing or non-numeric showpage leaves page 0.
        try {
          showpage = new Integer(req.getParameter("showpage")).intValue() - 1;
        } catch (Exception e) {
        }
        String bookType = cs.getBookType();
        String marcType = cs.getMarcType();
        // Defaults here are book type "1" and CNMARC, unlike searchLOCAL's "2".
        if (bookType == null || bookType.equals("")) {
          bookType = "1";
        }
        if (marcType == null || marcType.equals("")) {
          marcType = "CNMARC";
        }      
        String sql = "select  z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,"
          + "z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,"
          + "z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,"
          + "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,"
          + "z.SUBJECT,z.SUMMARY,z.FINISH,z.frequency,l.userid,"
          + "to_char(l.regtime,'YYYY-MM-DD') regtime,l.libcode from biblios z,log_acq l "
          + "where l.logtype='10501' and l.data1=z.bookrecno and bookType=" + bookType +
          " and marcformat='" + marcType + "'";
        // 非总馆默认只查本馆
        if (UserLib.equals("999")) {
          // Users of library "999" see all libraries' entries unless a filter is given; other
          // users get their own library as the filter when none is given.
          if (!filter.equals("")) {
            sql += filter;
          }
        } else {
          if (filter.equals("")) {
            filter = " and l.libcode ='"+UserLib+"'";
          }       
            sql += filter; 
        }
        // orderType replaces the whole ORDER BY clause and passes through sqlValidate; without it,
        // the newest entries come first.
        String orderType = req.getParameter("orderType") == null ?
            "order by l.regtime desc" : CommonUtil.sqlValidate(req.getParameter("orderType"));
        sql += " " + orderType;
        xsl = req.getParameter("xsl");
        if (xsl == null || xsl.equals("")) {
          xsl = "CatalogNewBook_scr.xsl";
        }
        // "-1" and "-2" are database errors; "0" means no rows.
        xmlString = DbUtil.xmlAdmin(con, sql, xsl, 10, showpage);
        if (xmlString.equals("-1") || xmlString.equals("-2")) {
          xmlUtils.errorHTML(res, "数据库出错!");
          con.close();
          return;
        } else {
          if (xmlString.equals("0")) {
            xmlString = "<?xml version='1.0' ?>\n<?xml-stylesheet href=\"" + xsl + "\" type=\"text/xsl\"?>" + "\n<ROWSET></ROWSET>";
          }
          // filter is escaped for & and < before it is echoed in FILTER, because it holds SQL
          // text.
          if (!filter.equals("")) {
            filter = filter.replaceAll("&", "&amp;");
            filter = filter.replaceAll("<", "&lt;");
          }
          //新增书目显示属性
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<CURPAGE>" + (showpage + 1) + "</CURPAGE>");
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<FILTER>" + filter + "</FILTER>");
          xmlString = xmlUtils.xmlMerg(xmlString, "\n<USERID>" + userid + "</USERID>");
          xmlString = xmlUtils.xmlMerg(xmlString, "<LIBCODE>" + libcode + "</LIBCODE>");
          xmlString = xmlUtils.xmlMerg(xmlString, "<ORDERTYPE>" + orderType + "</ORDERTYPE>");
          xmlString = xmlUtils.xmlMerg(xmlString, "<STARDATE>" + STARDATE + "</STARDATE>");
          xmlString = xmlUtils.xmlMerg(xmlString, "<ENDDATE>" + ENDDATE + "</ENDDATE>");
          // Operator and library lists for the filter choices. Outside "999", only operators of
          // library "999" or of the user's library are listed.
          if (UserLib.equals("999")) {
            sql = "select loginid from p_operator]] select libcode,simplename from p_libcode";
          } else {
            sql = "select loginid from p_operator where libcode='999' or libcode='" + UserLib + "'" + "]]"
                + " select libcode,simplename from p_libcode";
          }
          // 操作员及图书馆
          String getstr = DbUtil.xmlBatch(con, sql);
          // The first 23 characters of the batch result are dropped when it is longer than that.
          if(getstr.length()>23){
            getstr = getstr.substring(23);
          }
          xmlString = xmlUtils.xmlMerg(xmlString, getstr);
          xmlString = xmlUtils.xmlMerg(xmlString, sessionXML+"<BOOKTYPE>"+ bookType +"</BOOKTYPE>"+"<iszjlib>" + isZjLib + "</iszjlib>");
          xmlUtils.showXMLPage(res, xmlString);
        }
      } else if (cmdACT.equals("expBookToExcel")) { 
       // 导出新增书目到Excel
       if (!us.hasPriv("Catalog_newBook_search")) {
         xmlUtils.errorHTML(res, "您没有进行新增书目查询的权限！");
         con.close();
         return;
       }
       // Streams the same query as newBookList, without paging or the seven-day flag, as
       // tab-separated text in GBK, downloaded as report.xls.
       req.setCharacterEncoding("UTF-8");
       res.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
       res.setHeader("Pragma", "no-cache"); // HTTP 1.0
       res.setDateHeader("Expires", 0); // Prevents caching at the proxy server
       // reset() clears any buffered output and all headers set so far, and then the attachment
       // headers and the content type are set.
       res.reset();
       res.setHeader("Content-disposition", "attachment;filename=report.xls");
       res.setContentType("application/vnd.ms-excel");
       ServletOutputStream servletout = res.getOutputStream();
       String exstrbuf = "";
       String titstr = "";
       // A title line and then a header row of Chinese column names, in the same order as the
       // values appended for each row below.
       titstr = "\t\t\t\t\t\t\t\t新增书目输出清单";
       exstrbuf = "\n书目记录号\t出版地\t附件\t著者\t分类号\t控制号\t出版日期\tISBN\tISSN\t语种\t订购号\t国外订购号\t页码\t价格\t出版社\t尺寸\t题名\t资料类型\t统一书号\t版次\t附注内容\t主题\t提要及文摘\t完整性\t出版频率\t操作ID\t操作日期\t分馆号\n";
       ResultSet rs = null;
       Statement stmt = null;
       servletout.write(titstr.getBytes("GBK"));
       servletout.write(exstrbuf.getBytes("GBK"));
       stmt = con.createStatement();

       String filter = req.getParameter("filter");
       if (filter == null) {
         filter = "";
       }

       String bookType = cs.getBookType();
       String marcType = cs.getMarcType();
       if (bookType == null || bookType.equals("")) {
         bookType = "1";
       }
       if (marcType == null || marcType.equals("")) {
         marcType = "CNMARC";
       }

       String sql = "select  z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,"
         + "z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,"
         + "z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,"
         + "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,"
         + "z.SUBJECT,z.SUMMARY,z.FINISH,z.frequency,l.userid,"
         + "to_char(l.regtime,'YYYY-MM-DD') regtime,l.libcode from biblios z,log_acq l "
         + "where l.logtype='10501' and l.data1=z.bookrecno and bookType=" + bookType +
         " and marcformat='" + marcType + "'";
       if (UserLib.equals("999")) {
         if (!filter.equals("")) {
           sql += filter;
         }
       } else {
         if (filter.equals("")) {
           filter = " and l.libcode ='" + UserLib + "'";
         }
         sql += filter;
       }
       
       String sep = "\t";
       int totalNumber = 0;
       int totalRow = 0;
       // Rows are written out in chunks instead of being held for the whole export.
       int outPutNum = 200; // 每次写入servletout的记录数
       String orderType = req.getParameter("orderType") == null ?
           "order by l.regtime desc" : CommonUtil.sqlValidate(req.getParameter("orderType"));
       sql += " " + orderType;
       // The filter handling matches newBookList; here no seven-day flag is read.
       rs = stmt.executeQuery(sql);
       StringBuffer exxsl = new StringBuffer();
       try {
         // Null column values are written as the text "null" by the append calls.
         while (rs.next()) {
           exxsl.append(rs.getString("bookrecno")).append(sep).append(rs.getString("ADDRESS")).append(sep).append(rs.getString("ATTACHMENT")).append(sep).append(rs.getString("AUTHOR")).append(sep)
             .append(rs.getString("CLASSNO")).append(sep).append(rs.getString("CONTROLNO")).append(sep).append(rs.getString("PUBDATE")).append(sep).append(rs.getString("ISBN")).append(sep)
             .append(rs.getString("ISSN")).append(sep).append(rs.getString("LANGUAGE")).append(sep).append(rs.getString("ORDERNO")).append(sep).append(rs.getString("ORDERFOR")).append(sep)
             .append(rs.getString("PAGE")).append(sep).append(rs.getString("PRICE")).append(sep).append(rs.getString("PUBLISHER")).append(sep).append(rs.getString("BOOKSIZE")).append(sep)
             .append(rs.getString("TITLE")).append(sep).append(rs.getString("TYPE")).append(sep).append(rs.getString("UNIONNO")).append(sep).append(rs.getString("EDITION")).append(sep)
             .append(rs.getString("NOTES")).append(sep).append(rs.getString("SUBJECT")).append(sep).append(rs.getString("SUMMARY")).append(sep).append(rs.getString("FINISH")).append(sep)
             .append(rs.getString("frequency")).append(sep).append(rs.getString("userid")).append(sep).append(rs.getString("regtime")).append(sep).append(rs.getString("libcode")).append("\n");
           // Each row is appended before the check. Because the counter is compared before it is
           // incremented, the row numbered 65532 is the last one added, followed by the notice
           // text.
           if (totalRow++ > 65530) {
             exxsl.append("超过Excel最大行");
             break;
           } else if (totalNumber++ % outPutNum == 0) {
             // The buffer is written after rows 1, 201, 401 and so on, since the count is tested
             // before it is incremented. Whatever remains is written after the loop.
             servletout.write(exxsl.toString().getBytes("GBK"));
             servletout.flush();
             exxsl.delete(0, exxsl.length());
           }
         }
       } catch (SQLException sqle) {
         // A SQL error is only printed. The rows already buffered are still written below.
         System.out.println("导出Excel失败：" + sqle.toString());
       } finally {
         try {
           rs.close();
         } catch (Exception e) {
         }
         try {
           stmt.close();
         } catch (Exception e) {
         }
       }
       servletout.write(exxsl.toString().getBytes("GBK"));
       servletout.flush();
       exxsl = null;
      } else if (cmdACT.equals("outBookMarc")) { 
        // 导出新增书目MARC
        if (!us.hasPriv("Catalog_newBook_search")) {
          xmlUtils.errorHTML(res, "您没有进行新增书目查询的权限！");
            con.close();
            return;
        }
	      // Exports the MARC data of the distinct records behind the new-record log entries.
	      // MarcOut writes the response itself, using the fixed options set below.
	      String bookType = cs.getBookType();
	      String marcType = cs.getMarcType();
	      if (bookType == null || bookType.equals("")) {
	        bookType = "1";
	      }
	      if (marcType == null || marcType.equals("")) {
	        marcType = "CNMARC";
	      }
	      // filter is the same SQL fragment as in newBookList; users outside "999" get their own
	      // library as the filter when it is empty.
	      String limit = req.getParameter("filter");
	      MarcOut marcout = new MarcOut();
	      String marcCode = "908";
	      boolean checked = false;
	      String retFormat = "";
	      String delFied = "908";
	      String isOutCallno = "false";
	      String isOutbookrecno = "false";
	      String character = "GBK";
	      String sql = " select distinct b.bookrecno from biblios b,log_acq l where b.bookrecno=l.data1 " 
	        + " and bookType=" + bookType
	        + " and marcformat='" + marcType + "'"
	        + " and l.logtype='10501' ";
	      if (UserLib.equals("999")) {
	        if (!limit.equals("")) {
	        	sql += limit;
	        }
		   } else {
		       if (limit.equals("")) {
		    	   limit = " and l.libcode ='"+UserLib+"'";
		       }       
		       sql += limit; 
		   }
	      try {
	        // Export errors are only printed. The response holds whatever MarcOut wrote before
	        // failing.
	        marcout.doMarcOut(con, res,sql, marcCode, checked, retFormat, delFied, isOutCallno, isOutbookrecno, character);
	      } catch (Exception e) {
	        System.out.println(e.toString());
	      }       
      } else if (cmdACT.equals("checkBookLibcode")){
        // Answers <MESSAGE>true</MESSAGE> when isBookMyLib finds the record used by the user's
        // library for the session's book type. Any exception leaves "false".
        String bookrecno = req.getParameter("bookrecno");
        String mes="false";
        String libcode = us.getLibcode();
        try{
          mes = isBookMyLib(con,bookrecno,libcode,cs.getBookType());
        }catch(Exception e){
          
        }
        mes = "<MESSAGE>" + mes + "</MESSAGE>";
        xmlUtils.showXMLPage(res, mes);
      } else if (cmdACT.equals("searchLOCALNull")) {
        // Lists records whose chosen fields are all empty. val is a comma-separated list of
        // biblios columns, so "isbn,classno" adds " and a.isbn is null and a.classno is null".
        // With sqlBIBBookrecno, that one record is shown instead, limited to the session types.
        if (!us.hasPriv("Catalog_searchLOCAL")) {
          xmlUtils.errorHTML(res, "您没有查重编目的权限！");
          con.close();
          return;
        }
        String sqlBIB = "";
        xsl = req.getParameter("xsl");
        // The 1-based page is kept 0-based. A start offset is rounded up to a page index of 10
        // rows, as in searchLOCAL.
        int showpagebib = new Integer(req.getParameter("showpagebib")).intValue() - 1;
        int limit = 10;
        if (req.getParameter("start") != null) {
          showpagebib = new Integer(req.getParameter("start"));
          int one = showpagebib%limit;
          if(one>0){
            showpagebib = showpagebib/limit+1;
          }else{
            showpagebib = showpagebib/limit;
          }
        }
        
        // Defaults are book type "2" and CNMARC when the session has none.
        String bookType = cs.getBookType();
        String marcType = cs.getMarcType();
        if (bookType == null || bookType.equals("")) {
          bookType = "2";
        }
        if (marcType == null || marcType.equals("")) {
          marcType = "CNMARC";
        }

        String sqlBIBBookrecno = req.getParameter("sqlBIBBookrecno");
        if (sqlBIBBookrecno != null && !sqlBIBBookrecno.equals("")) {
          sqlBIB = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR, z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE , " 
            + "z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE, "
            + "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.frequency  "
            + "from biblios z where z.bookrecno =" + sqlNumber(sqlBIBBookrecno);
        } 

        String sign = req.getParameter("SIGN");
        if(sign==null){
          sign = "bib";
        }
 
        String val = req.getParameter("val");
        if(val == null){
          val = "";
        }
        
        String filter = "";
        // The single-record query gets the ser_core outer join for serials, or only the type
        // conditions for other book types.
        if (sqlBIB != null && !sqlBIB.equals("")) {
          if (sqlBIB.indexOf("order by") == -1){
            if (bookType.equals("2")) {// 默认为报刊时
              if (sqlBIB.indexOf("ser_core") == -1) {
                String beforFrom = sqlBIB.substring(0, sqlBIB.indexOf("from"))
                    + " ,(case when sc.bookrecno is not null then '1' else '0' end) as sercore ";
                String from_Where = sqlBIB.substring(sqlBIB.indexOf("from"), sqlBIB.indexOf("where"))
                    + ", ser_core sc ";
                String afterWhere = sqlBIB.substring(sqlBIB.indexOf("where"));

                sqlBIB = beforFrom + from_Where + afterWhere + " and z.booktype ="+bookType + " and z.marcformat='" + marcType + "'";
                sqlBIB += " and sc.libcode(+)='" + UserLib + "' and z.bookrecno =sc.bookrecno(+)";
              }
            }
            else{
              // The type conditions are added only when the text does not already filter on
              // z.marcformat.
              if(sqlBIB.indexOf("z.marcformat") == -1){
                sqlBIB += " and z.booktype ="+bookType + " and z.marcformat='" + marcType + "'";
              }
            }
          }
        }else{
          // Each listed column becomes one is-null condition on alias a.
          if(val != null && !val.equals("")){
            String[] array = val.split(",");
            for(int i=0;i<array.length;i++){
              filter += " and a." + array[i] + " is null";
            }
          }
          if(!filter.equals("")){
            sqlBIB = " select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, "
              + "a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, "
              + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH,a.FREQUENCY,a.marcformat,a.booktype,'【ＢＩＢＬＩＯＳ书目库】' as source  "
              + "from biblios a where   a.booktype=" + bookType + " and a.marcformat='" + marcType + "' " 
              + filter+ " order by a.createtime desc";
            // For serials, the query adds the ser_core outer join, and isSort adds the same
            // ORDERNO ordering as the default searchLOCAL list.
            if (bookType.equals("2")) {// 默认为报刊时
              sqlBIB = " select a.bookrecno,a.ADDRESS,a.ATTACHMENT,a.AUTHOR, a.CLASSNO,a.CONTROLNO,a.PUBDATE,a.ISBN,a.ISSN,a.LANGUAGE, "
                + "a.ORDERNO,a.ORDERFOR,a.PAGE,a.PRICE,a.PUBLISHER,a.BOOKSIZE, "
                + "a.TITLE,a.TYPE,a.UNIONNO,a.EDITION,a.NOTES,a.SUBJECT,a.SUMMARY,a.FINISH,a.FREQUENCY,a.marcformat,a.booktype,'【ＢＩＢＬＩＯＳ书目库】' as source, (case when sc.bookrecno is not null then '1' else '0' end) as sercore   "
                + "from biblios a,ser_core sc where a.bookrecno>0 and  a.booktype=2 and a.marcformat='" + marcType + "' and "
                + "sc.libcode(+)='" + UserLib + "' and a.bookrecno=sc.bookrecno(+) "
                + filter + " " +  
                 ((req.getParameter("isSort")!=null&&!req.getParameter("isSort").equals(""))?
                  			" order by TO_NUMBER(RAWTOHEX(TO_CHAR(RAWTOHEX(SUBSTR(a.ORDERNO,0,INSTR(a.ORDERNO,'-')-1))))),"
                  			+"TO_NUMBER(RAWTOHEX(TO_CHAR(RAWTOHEX(SUBSTR(a.ORDERNO,INSTR(a.ORDERNO,'-')+1)))))"
                  			:"");
            }
          }else{
            // With neither a record number nor a column list, the bibliographic part stays empty.
            sqlBIB = "";
          }
        }
        String xmlBib = "";
        if (!sqlBIB.equals("")) {
          // Middles is not searched here, and the page gets BIBDAT only.
          xmlBib = xmlAdmin_callno(con, sqlBIB, xsl, limit, showpagebib, UserLib, "biblios","0").toString();
        } 

        String isMoreWindows = DbUtil.sqlSELECT(con, "select ismorewindows from p_operator where loginid='" + us.getLoginID() + "'");
        if (isMoreWindows == null || isMoreWindows.equals("-1")) {
          isMoreWindows = "0";
        }
        if(xmlBib.indexOf("<ROWSET>")!=-1){
          xmlBib = xmlBib.substring(xmlBib.indexOf("<ROWSET>"));
        }
        xmlString = "<ALLDAT>\n<BIBDAT>\n";
        xmlString += xmlBib;
        xmlString += "\n<CURPAGEBIB>" + (showpagebib + 1) + "</CURPAGEBIB>"
            + "\n</BIBDAT>\n"
            + "\n<SIGN>" + sign + "</SIGN>"
            + "\n<XSL>" + xsl + "</XSL>"            
            + "\n<VAL>" + val + "</VAL>"
            + sessionXML
            + "\n<BOOKTYPE>" + bookType + "</BOOKTYPE>"
            + "\n<MARCTYPE>" + marcType + "</MARCTYPE>"
            + "\n<ISMOREWINDOWS>" + isMoreWindows + "</ISMOREWINDOWS>" + "\n</ALLDAT>";
        xmlUtils.showXSLPage(res, xmlString, xsl);
        con.close();
        return;
      } else if(cmdACT.equals("batchFinsh")){
        // Sets finish=9, the checker and the time for every record that has a check-in row in the
        // batch, and answers with the updated count or a failure message.
        if(!us.hasPriv("Biblio_checkMARC")){
          xmlUtils.showXMLPage(res,"<MESSAGE>您没有审校的权限！</MESSAGE>");
          con.close();
          return;
        }
        String batchno = req.getParameter("batchno");
         
        // The batch number is matched in book_check. Records that are already reviewed are updated
        // again with the new checker and time.
        String sql = "update biblios set finish=9,CHECKMAN='"+us.getLoginID()+"',CHECKTIME=sysdate "
        + " where bookrecno in(select distinct bookrecno from book_check where batchno ='"+batchno+"')";
        String ret = "";
        String message = "成功！";
        try{
          // "-1" from sqlDML becomes a failure message. Any other result is the updated count.
          ret = DbUtil.sqlDML(con,sql);
          if(ret.equals("-1")){
            message = "操作失败！";
          }else{
            message = "审校成功！数量："+ret;
          }
        }catch(Exception e){
          message = "操作失败！"+e.toString() ;
        }
        xmlUtils.showXMLPage(res,"<MESSAGE>"+message+"</MESSAGE>");
      } 
    
      // Reached by branches that do not close the connection and return on their own.
      con.close();
    } catch (Exception e) {
      // Any exception, including a missing cmdACT or a bad number parameter, is rethrown as
      // ServletException with only its text.
      throw new ServletException(e.toString());
    } finally {
      // Closes the connection only when it is still open, because most branches have already
      // closed it.
      try {
        if (con != null && !con.isClosed()) {
          con.close();
        }
      } catch (SQLException e) {
      }
    }
    return;
  }

	/**
	 * GET and POST share one handler, so every command accepts either method.
	 */
	protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		processRequest( req, res );
	}
    
	/**
	 * Same handler as doGet.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
		processRequest(req, res);
       
    }
	
    /**
     * Fixed text returned to the container.
     */
    public String getServletInfo() {
        return "Short description";
    }

	/**
	 * Doubles single quotes so the value can sit inside a single-quoted SQL literal whose quotes
	 * the caller supplies. For example, O'Neil becomes O''Neil, and a null value becomes the text
	 * "null" through String.valueOf.
	 */
	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns a numeric value bare and anything else as a quoted literal, so the SQL stays well
	 * formed either way. For example, " 42 " gives 42, "1e3" gives 1e3, "12a" gives '12a', and
	 * null gives the keyword null.
	 */
	private static String sqlNumber(String value) {
		if ( value == null )
			return "null";
		String v = value.trim();
		// Accepts an optional sign, digits with an optional fraction or a fraction with a leading
		// dot, and an optional exponent.
		if ( v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?") )
			return v;
		return "'" + sqlText(value) + "'";
	}
    
	/**
	 * 描述：验收上架处理(即单行验收处理)
	 */
	private String doCheckUpdate(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck, String UserLib ) {
	
		// Builds an UPDATE for the book_check row found by ROWID and an INSERT template for
		// holding rows. The call number, check-in number, barcode, library, location and
		// circulation type stay as {{...}} placeholders. dcheck.updateCheck receives both texts
		// together with callno, liblocal and the two list queries, and its answer is returned
		// after the update is logged.
		String ret = "";
		String bookrecno = req.getParameter("bookrecno");
		String recno = req.getParameter("RECNO");
		String rowid = req.getParameter("ROWID");
		req.getParameter("CHECKTYPE");
		String vendorno = req.getParameter("VENDORNO");
		String orderno = req.getParameter("ORDERNO");
		String batchno = req.getParameter("BATCHNO");
		String currency = req.getParameter("CURRENCY");
		String curprice = req.getParameter("CURPRICE");
		String singleprice = req.getParameter("SINGLEPRICE");
		String totalprice = req.getParameter("TOTALPRICE");
		String copies = req.getParameter("COPIES");
		String liblocal = req.getParameter("LIBLOCAL");
		String volnum = req.getParameter("VOLNUM");
		String volinfo = req.getParameter("VOLINFO");
		String memoinfo = req.getParameter("MEMOINFO");
		String budgetno = req.getParameter("BUDGETNO");
		String booksource = req.getParameter("BOOKSOURCE");
		String mediatype = req.getParameter("MEDIATYPE");
		String bindinfo = req.getParameter("BINDINFO");
		req.getParameter("CHECKMAN");
		req.getParameter("CHECKTIME");
		String callno = req.getParameter("CALLNO");
		String marcformat = req.getParameter("MARCFORMAT");
		String booktype = req.getParameter("BOOKTYPE");
		
		// Blank numeric fields become "0", so sqlNumber writes 0 instead of a quoted empty string.
		if ( curprice == null || curprice.length() == 0 )
			curprice = "0";
		if ( copies == null || copies.length() == 0 )
			copies = "0";
		if ( singleprice == null || singleprice.length() == 0 )
			singleprice = "0";
		if ( totalprice == null || totalprice.length() == 0 )
			totalprice = "0";
		if ( volnum == null || volnum.length() == 0 )
			volnum = "0";
		
		//book_check表记录
		String sql = "UPDATE book_check SET "+
					 "callno = '{{CALLNO}}',"+
					 "vendorno = '"+sqlText(vendorno)+"',"+
					 "orderno = '"+sqlText(orderno)+"',"+
					 "batchno = '"+sqlText(batchno)+"',"+     
					 "currency = '"+sqlText(currency)+"',"+    
					 "curprice = "+sqlNumber(curprice)+","+      
					 "singleprice = "+sqlNumber(singleprice)+","+   
					 "totalprice = "+sqlNumber(totalprice)+","+    
					 "copies = " +sqlNumber(copies)+","+	  
					 "volnum = " +sqlNumber(volnum)+","+	  
					 "liblocal = '"+sqlText(liblocal)+"',"+
					 "volinfo = '" + sqlText(volinfo) + "'," +
					 "memoinfo = '"+sqlText(memoinfo)+"'," +
					 "budgetno = '" + sqlText(budgetno) + "'," +
					 "booksource = '" + sqlText(booksource) + "'," +
					 "mediatype = '" + sqlText(mediatype) + "'," +
					 "bindinfo = '" + sqlText(bindinfo) + "'" +
					 " WHERE rowid = '" +sqlText(rowid) + "'";
		
				
		// Work mode 1 creates holdings in state 2 directly. Otherwise they start in state 1, which
		// DOconsignment later moves to 2.
		int state = 1;
		if ( dcheck.getWorkMode() == 1 ) //如果验证库标志为上架，那么设置状态为上架
			state = 2;    
		//holding表记录
		String insert_action = "INSERT INTO holding(recno,bookrecno,checkrecno,state,barcode,callno,orglib,orglocal,curlib,"+
							   "curlocal,regdate,indate,singleprice,totalprice,cirtype,booksource,mediatype,bindinfo,volnum,volinfo,"+
							   "vendorno,budgetno,memoinfo) "+
						   	   "values( holding_sq.nextval,"+sqlNumber(bookrecno)+",{{CHECKRECNO}}, "+
						   	   state+",'"+"{{BARCODE}}"+"','"+"{{CALLNO}}"+"','"+"{{LIBCODE}}"+"','"+"{{ORGLOCAL}}"+"','"+
						   	   "{{LIBCODE}}"+"','"+"{{ORGLOCAL}}"+"'"+",sysdate,sysdate,"+
						   	   sqlNumber(singleprice)+","+sqlNumber(totalprice)+",'"+"{{CIRTYPE}}"+"','"+sqlText(booksource)+"','"+sqlText(mediatype)+"','"+
						   	   sqlText(bindinfo)+"',"+sqlNumber(volnum)+",'"+sqlText(volinfo)+"','"+
						   	   sqlText(vendorno)+"','"+sqlText(budgetno)+"','"+sqlText(memoinfo)+"')";

		// The holdings and check-in queries for the refreshed view, with the record number and
		// batch escaped.
		String sql1 = "SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = "+sqlNumber(bookrecno);
		String sql2 = "SELECT c.rowid ,rownum, c.* from book_check c WHERE bookrecno = "+sqlNumber(bookrecno)+" and batchno='"+sqlText(batchno)+"'";
		
		// Everything else, including running the statements, happens inside dcheck.updateCheck,
		// and its answer is the XML this branch returns.
		ret = dcheck.updateCheck(con,bookrecno,sql,rowid,insert_action,liblocal,callno,marcformat,booktype,sql1,sql2);
		
		//log
		try {
			// The log entry is written whatever updateCheck answered. A logging error is only
			// printed.
			us.log(con,"10307",bookrecno,batchno,"",recno);
		} catch (SQLException e) {
	    	System.out.println( e.toString() );
	    }
		return ret;
	}
	
	/**
	 * Finds a call number in three steps and stops at the first non-blank one: the callno column
	 * of the first row of getCallnoSql, then this library's call number in the MARC record, then
	 * subfield 950f for USMARC or 905f for other formats. Errors are printed, and the value
	 * reached so far is returned. Callers fall back to classno themselves when the answer is
	 * empty.
	 */
	public static String getCallno(Connection con, String bookrecno, String getCallnoSql, String classno, String libcode) {
	
		String userLib = "";
		marcUtil marcutil = null;
		Statement st = null;
		ResultSet rs = null;
		String callno = "";
	
	    try {
	        st = con.createStatement();
    
	        // getCallnoSql is run exactly as given; the callers build it with quoted record and
	        // library values.
	        rs = st.executeQuery(getCallnoSql);
        	
	        if (rs.next()) {
	            callno = rs.getString("callno");
	        }
        	
        	// Only a blank holding call number opens the MARC record, so records with a holding
        	// call number cost one query.
        	if ( callno == null || callno.trim().equals("") ) {
        		marcutil = new marcUtil( con, bookrecno, "biblios" );
        		
        		callno = marcutil.getCallnoThisLib( libcode );
        		
        		if ( callno == null || callno.trim().equals("") ) {
        			// The format reported by marcUtil decides which subfield is read.
        			if ( marcutil.getMType().equals("USMARC") ) {
        				callno = marcutil.getMarcSubDat("950f");
        			} else {
        				callno = marcutil.getMarcSubDat("905f");
        			}
        			if ( callno == null || callno.trim().equals("") )
        				callno = "";
        		}
        	}
	    } catch ( SQLException sqle ) {
        	System.out.println("The method getCallno for class Catalog Throws SQLException:" + sqle.toString()  );
     	} catch ( Exception ioe ) {
     		System.out.println("The method getCallno for class Catalog Throws IOException:" + ioe.toString() );
     	} finally {
			try {	//关闭 ResultSet
				if ( rs != null )
					rs.close();
 	     	} catch ( SQLException sqle ) {
 	     		System.out.println("The method getCallno for class Catalog:" + sqle.toString() );
	     	}
	     		
			if ( st != null ){	//关闭 Statement
				try {
					st.close();
				} catch ( SQLException sqle ) {
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + sqle.toString() );
				}
			}
        }
        
		return callno;
	}

	/**
	 * The same MARC steps as getCallno, without the holdings query. xmlAdmin_callno uses it when
	 * isSerReg is "1".
	 */
	public static String getCallnoFromMarc(Connection con, String bookrecno, String libcode) {
	
		marcUtil marcutil = null;
		String callno = "";
	
	    try {
    		marcutil = new marcUtil( con, bookrecno, "biblios" );
    		
    		callno = marcutil.getCallnoThisLib( libcode );
    		
    		if ( callno == null || callno.trim().equals("") ) {
    			if ( marcutil.getMType().equals("USMARC") ) {
    				callno = marcutil.getMarcSubDat("950f");
    			} else {
    				callno = marcutil.getMarcSubDat("905f");
    			}
    			if ( callno == null || callno.trim().equals("") )
    				callno = "";
    		}
	    } catch ( SQLException sqle ) {
        	System.out.println("The method getCallnoFormMarc for class Catalog Throws SQLException:" + sqle.toString()  );
     	} catch ( Exception ioe ) {
     		System.out.println("The method getCallnoFormMarc for class Catalog Throws IOException:" + ioe.toString() );
     	}
        
		return callno;
	}

	/**
	 * Reads which MARC field holds shelf numbers for the library in p_libpara. Without such a
	 * setting, it returns the shelfno of the library's ser_order row with the latest ordyear. With
	 * one, it reads this library's value from that field of the record in the given table, then
	 * the field's first value, and otherwise "".
	 */
	public static String getShelfno(Connection con, String bookrecno, String libcode, String table) {
	
		marcUtil marcutil = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String shelfno = "";
		String field = "";
	
	    try {
	        // All queries here use bound parameters, so the library code and record number need no
	        // quoting.
	        st = con.prepareStatement("select shelfnoMarcField from p_libpara where libcode=?");
	        st.setString(1, libcode);

	        rs = st.executeQuery();
       	
        	if ( rs.next() ) {
        		field = rs.getString("shelfnoMarcField");
        	}
    		
        	if ( field == null || field.trim().equals("") ) { //如果未设置shelfno在MARC中的字段时，取ser_order表中最近的一条记录
	        	// Closing the first statement also closes its result set under JDBC before st and
	        	// rs are reused.
	        	st.close();
	        	st = con.prepareStatement("select shelfno from ser_order "+
	        						 "where bookrecno=? and libcode=? and shelfno is not null "+
	        						 "order by ordyear desc" );
	        	st.setString(1, bookrecno);
	        	st.setString(2, libcode);
	        	rs = st.executeQuery();
	        	if ( rs.next() ) {
	        		shelfno = rs.getString("shelfno");
	        	}
        	} else {		//如果已设置shelfno在MARC中的字段时，取相应MARC字段中的子字段
	        	marcutil = new marcUtil( con, bookrecno, table );
	        								
	        	// getShelfThisLib looks for the library's own value in the configured field before
	        	// the generic read below.
	        	shelfno = marcutil.getShelfThisLib( libcode, field );
				
				if ( shelfno == null || shelfno.trim().equals("") ) {
	    			
	    			shelfno = marcutil.getMarcSubDat( field );
	    			
	    			if ( shelfno == null || shelfno.trim().equals("") ) {
	    	
	    				shelfno = "";
	    			}
	    		}
        	}
	    } catch ( SQLException sqle ) {
        	System.out.println("The method getCallno for class Catalog Throws SQLException:" + sqle.toString()  );
     	} catch ( Exception ioe ) {
     		System.out.println("The method getCallno for class Catalog Throws IOException:" + ioe.toString() );
     	} finally {
			try {	//关闭 ResultSet
	     		// rs is null when the first query failed, and the resulting exception is ignored.
	     		rs.close();
 	     	} catch ( Exception sqle ) {
 	     		;
	     	}
	     		
			if ( st != null ){	//关闭 Statement
				try {
					st.close();
				} catch ( SQLException sqle ) {
					System.out.println("The method getSelfno for class Catalog Close Statement Throws SQLException:" + sqle.toString() );
				}
			}
        }
        
		return shelfno;
	}

	/**
	 * Doubles single quotes for use inside a quoted literal. Unlike sqlText, null stays null,
	 * which concatenation then writes as the text "null".
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 分页生成书目记录的XML（含索书号及导航条）
	 * @param con
	 * @param sql
	 * @param xsl
	 * @param pagerows
	 * @param page
	 * @param libcode
	 * @param tablename
	 * @param isSerReg
	 * @return StringBuffer
	 */
	public static StringBuffer xmlAdmin_callno(Connection con,String sql,String xsl,int pagerows,int page,String libcode,String tablename,String isSerReg)
    {
		
		// Optional columns are detected by searching the SQL text: any "frequency" adds FREQUENCY,
		// and "marcformat," with its comma adds MARCFORMAT, BOOKTYPE and, for CNMARC serials,
		// SHELFNO.
		boolean isHasFrequence = false;
		if(sql.toLowerCase().indexOf("frequency")!=-1)
		{
			isHasFrequence = true;
		}
		boolean isHasmarctype = false;
		if(sql.toLowerCase().indexOf("marcformat,")!=-1)
		{
			isHasmarctype = true;
		}
		String xmlString = "";
		String xmlNavbar = "";
		int i=0;
		int pageNUM        = 0;
		int  totalNUM       = 0;
		String countsql	= "";
		
		String tmpS		= "";
		Statement st 		= null;
		ResultSet rs		= null;		
        StringBuffer sb    = new StringBuffer("");
		try{
            // The count query reuses the text from the first "from". A non-numeric count throws
            // and is caught by the generic handler below, which returns an empty buffer.
            countsql = "select count(*) " + sql.substring ( sql.indexOf ( "from" ) );
            tmpS = DbUtil.sqlSELECT ( con, countsql );
			totalNUM	= new Integer(tmpS).intValue();
            
			st = con.createStatement();
			// Two nested rownum filters take one page. For page 2 (0-based) with 10 rows, big is
			// 30 and small is 20, so rows 21 to 30 come back.
			int big = (page+1) * pagerows;
			int small = page * pagerows;
			sql = "select * from (select ws.*,rownum rn from (" + sql + ") ws where rownum <= " + big +
			") where rn >= " + (small+ 1);
			rs = st.executeQuery(sql);
			
			// A page past the end changes only the CURPAGE value, since the rows were already
			// fetched for the requested page. For example, 25 rows, 10 per page, page 5: 25 < 50,
			// so CURPAGE becomes 2. CURPAGE stays 0-based.
			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}
            String classno = "";
            String callno  = "";
            String getCallnoSql = "";
            String bookrecno	="";
            String shelfno = "";
			sb.append("<ROWSET>");
			while(rs.next()){   
				//起始记录

				bookrecno = rs.getString("bookrecno");
				sb.append("<ROW>");			
				sb.append("<BOOKRECNO>")	.append(xmlUtils.changeXMLToValue(bookrecno)).append("</BOOKRECNO>");
				sb.append("<ADDRESS>")		.append(xmlUtils.changeXMLToValue(rs.getString("address"))).append("</ADDRESS>");
				sb.append("<AUTHOR>")		.append(xmlUtils.changeXMLToValue(rs.getString("author"))).append("</AUTHOR>");
				//获得索书号并返回文档
				//对索书号进行操作 
                classno = rs.getString("classno");
                callno = ""; 
                // For biblios rows, isSerReg "1" takes the call number from MARC only. Otherwise a
                // callno column from the wrapped call-number search is used first, then the
                // latest-dated holding of this library with a non-blank call number, then
                // getCallno's MARC steps.
                if ( tablename.equals ( "biblios" ) ) {
                	if (isSerReg != null && isSerReg.equals("1")){
                		callno = getCallnoFromMarc(con, bookrecno, libcode);
                	}else{
                		if (sql.indexOf("hh.callno")!=-1){
                			callno = rs.getString("callno");
                		}
                		if(callno == null || callno.trim().equals("")){
	                		getCallnoSql = "select callno from holding where bookrecno='" + quoteLiteral(bookrecno) + "' and orglib='" 
	                				+ quoteLiteral(libcode) +"' and trim(callno) is not null and INDATE=(select max(indate) from holding where bookrecno='" + 
	                				quoteLiteral(bookrecno) +"' and orglib='" + quoteLiteral(libcode) + "' and trim(callno) is not null)  and rownum<2";
	                		callno = getCallno ( con, bookrecno, getCallnoSql,classno,libcode);
                		}
                	}
                    // A biblios row still without a call number shows its classno. middles rows
                    // always show classno.
                    if ( callno.equals ( "" ) ) callno = classno;
                } else {
                    callno = classno;
                }

                // For CNMARC rows with book type 2, SHELFNO comes from getShelfno, then from the
                // row's own shelfno column. A query without that column throws inside the inner
                // try, which only prints.
                if(isHasmarctype){
                	if(rs.getString("marcformat").toUpperCase().equals("CNMARC") && rs.getString("booktype").equals("2")){                		
                		shelfno = getShelfno(con,bookrecno,libcode,tablename);
                		if(shelfno.equals("")){
                			try{
                        		shelfno = rs.getString("shelfno");	                        		
	                        }catch(Exception e){
	                        	System.out.println(e.toString()+":sql:"+sql);
	                        }
                		}                		
                		sb.append("<SHELFNO>").append(xmlUtils.changeXMLToValue(shelfno)).append("</SHELFNO>");
                	}
                }
                // The CLASSNO element carries the resolved call number, which is the raw classno
                // only when nothing else was found.
                sb.append("<CLASSNO>")		.append(xmlUtils.changeXMLToValue(callno)).append("</CLASSNO>"); 
				sb.append("<PUBDATE>")		.append(xmlUtils.changeXMLToValue (rs.getString("pubdate"))).append("</PUBDATE>");
				sb.append("<ISBN>")			.append(xmlUtils.changeXMLToValue(rs.getString("isbn"))).append("</ISBN>");
				sb.append("<LANGUAGE>")		.append(xmlUtils.changeXMLToValue(rs.getString("language"))).append("</LANGUAGE>");
				sb.append("<PAGE>")			.append(xmlUtils.changeXMLToValue(rs.getString("page"))).append("</PAGE>");
				sb.append("<PRICE>")		.append(xmlUtils.changeXMLToValue(rs.getString("price"))).append("</PRICE>");
				sb.append("<PUBLISHER>")	.append(xmlUtils.changeXMLToValue(rs.getString("publisher"))).append("</PUBLISHER>");
				sb.append("<BOOKSIZE>")		.append(xmlUtils.changeXMLToValue(rs.getString("booksize"))).append("</BOOKSIZE>");
				sb.append("<TITLE>")		.append(xmlUtils.changeXMLToValue(rs.getString("title"))).append("</TITLE>");
				sb.append("<SUBJECT>")		.append(xmlUtils.changeXMLToValue(rs.getString("subject"))).append("</SUBJECT>");
				// FINISH is read only for biblios; the middles title query selects no finish
				// column.
				if( tablename.equals("biblios") )
				{
					sb.append("<FINISH>")		.append(xmlUtils.changeXMLToValue(rs.getString("finish"))).append("</FINISH>");
				}
				sb.append("<ATTACHMENT>")	.append(xmlUtils.changeXMLToValue(rs.getString("attachment"))).append("</ATTACHMENT>");
				sb.append("<CONTROLNO>")			.append(xmlUtils.changeXMLToValue(rs.getString("controlno"))).append("</CONTROLNO>");
				sb.append("<ISSN>")			.append(xmlUtils.changeXMLToValue(rs.getString("issn"))).append("</ISSN>");
				sb.append("<ORDERNO>")		.append(xmlUtils.changeXMLToValue(rs.getString("orderno"))).append("</ORDERNO>");
				sb.append("<ORDERFOR>")		.append(xmlUtils.changeXMLToValue(rs.getString("orderfor"))).append("</ORDERFOR>");
				sb.append("<TYPE>")			.append(xmlUtils.changeXMLToValue(rs.getString("type"))).append("</TYPE>");
				sb.append("<UNIONNO>").append(xmlUtils.changeXMLToValue(rs.getString("unionno"))).append("</UNIONNO>");
				sb.append("<EDITION>").append(xmlUtils.changeXMLToValue(rs.getString("edition"))).append("</EDITION>");
				sb.append("<NOTES>").append(xmlUtils.changeXMLToValue(rs.getString("notes"))).append("</NOTES>");
			    // SERCORE is read only when the query text mentions sercore, which the ser_core
			    // rewrites and defaults add.
			    if(sql.indexOf("sercore") >-1)
			    {
			    	sb.append("<SERCORE>").append(rs.getString("sercore").trim()).append("</SERCORE>");
			    }
				//添加结构化摘要描述SUMMARY字段
				sb.append("<SUMMARY>").append(xmlUtils.changeXMLToValue(rs.getString("summary"))).append("</SUMMARY>");


				if(isHasFrequence){
					sb.append("<FREQUENCY>").append(xmlUtils.changeXMLToValue(rs.getString("frequency"))).append("</FREQUENCY>");
				}
				if(isHasmarctype){
					sb.append("<MARCFORMAT>").append(xmlUtils.changeXMLToValue(rs.getString("marcformat"))).append("</MARCFORMAT>");
					sb.append("<BOOKTYPE>").append(xmlUtils.changeXMLToValue(rs.getString("booktype"))).append("</BOOKTYPE>");
				}
				//丛编题名取自MARC的225a子字段
				marcUtil marcutil = new marcUtil(con,bookrecno,"biblios");
				// The series title is looked up with the table name "biblios" for every row,
				// middles rows included, one marcUtil per row.
				String seriesTitle = marcutil.getMarcSubDat("225a");
				sb.append("<SERIESTITLE>").append(xmlUtils.changeXMLToValue(seriesTitle)).append("</SERIESTITLE>");
				sb.append("</ROW>");
			} 
			//总导航条
			if (totalNUM%pagerows==0) {
				// The page count rounds up.
				pageNUM = totalNUM/pagerows;
			} else {
				pageNUM = totalNUM/pagerows+1;
			}
			// The page count is capped at 50. For example, 123 rows at 10 per page give 13 pages,
			// and 2000 rows give 50, so later pages get no navigation entry.
			if (pageNUM > 50) {
				pageNUM = 50;
			}
			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>" 
					+ "\n<PAGES>" + pageNUM + "</PAGES>" 
					+ "\n<PAGEROWS>" + pagerows + "</PAGEROWS>"
					+ "\n<CURPAGE>" + page + "</CURPAGE>" ;
			// NUM values are 1-based, unlike CURPAGE above.
			for (i = 0 ; i < pageNUM ; i ++) {
				xmlNavbar = xmlNavbar + "\n<PAGE><NUM>" + (i+1) + "</NUM></PAGE>";
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";			
		 	sb.append(xmlNavbar).append("</ROWSET>");
        }catch(SQLException sqle){
			// A SQLException is only printed. The caller gets whatever was appended, possibly
			// without the navigation bar or the closing </ROWSET>.
			System.out.println("The method xmlAdmin_callno for class Catalog Throws SQLException:" + sqle.toString());
			
        }catch(OracleXMLSQLNoRowsException no)
        {
            // The only case that returns "-1", which adminCHKBATCHBOOK checks for.
            return new StringBuffer("-1");
        }
        catch(Exception sqle)
		{
			System.out.println("callno:" + sqle.toString()); 
		}finally{
			try{
				// rs is null when the count query failed, and the resulting exception is ignored.
				rs.close();
			}catch(Exception e){}
			if (st != null) {
				try {
					st.close();
				}catch(SQLException closeSqle){
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + closeSqle.toString() );
				}
			}
		}
		return  sb;

    }
	/**
	 * Grid form of xmlAdmin_callno, with the same count and paging. Each record becomes a <row
	 * id=...> with cells for title, author, ISBN and ISSN together, publisher, call number, format
	 * name, review state, responsible person and record number. The row equal to editbookrecno is
	 * skipped, so a page can hold one row fewer than pagerows, and xmlNavbar stays empty.
	 */
	public static StringBuffer xmlAdmin_callno_new(Connection con,String sql,String xsl,int pagerows,int page,String libcode,String tablename,String editbookrecno)
    {
		boolean isHasFrequence=false; //判断刊期字段
		if(sql.toLowerCase().indexOf("frequency")!=-1)
		{
			isHasFrequence=true;
		}

		String xmlString = "";
		String xmlNavbar = "";
		int pageNUM        = 0;
		int  totalNUM       = 0;
		String countsql	= "";
		
		String tmpS		= "";
		Statement st 		= null;
		ResultSet rs		= null;		
        StringBuffer sb    = new StringBuffer("");
		try{
            countsql = "select count(*) " + sql.substring ( sql.indexOf ( "from" ) );
            tmpS = DbUtil.sqlSELECT ( con, countsql );
			totalNUM	= new Integer(tmpS).intValue();
            
			st = con.createStatement();
			int big = (page+1) * pagerows;
			int small = page * pagerows;
			sql = "select * from (select ws.*,rownum rn from (" + sql + ") ws where rownum <= " + big +
			") where rn >= " + (small+ 1);
			rs = st.executeQuery(sql);
			
			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}
            String classno = "";
            String callno  = "";
            String getCallnoSql = "";
            String bookrecno	="";
			sb.append("<rows>");
			while(rs.next()){   
				//起始记录
				bookrecno = rs.getString("bookrecno");
				// A null editbookrecno matches no row, so nothing is skipped.
				if(bookrecno.equals(editbookrecno)){
					continue;
				}
				sb.append("<row id=\"").append(bookrecno).append("\">");			
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("title"))).append("</cell>");
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("author"))).append("</cell>");
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("isbn"))).append(xmlUtils.changeXMLToValue(rs.getString("issn"))).append("</cell>");
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("publisher"))).append("</cell>");
				//获得索书号并返回文档
				//对索书号进行操作 
                classno = rs.getString("classno");
                // A null classno becomes "" so that the fallback below can use it.
                if ( classno == null ) classno = "";

                if ( tablename.equals ( "biblios" ) ) {
                    	// The call-number steps are the same as in xmlAdmin_callno, but the
                    	// holding query does not trim callno.
                    	getCallnoSql = "select callno from holding where bookrecno='" + quoteLiteral(bookrecno) + "' and orglib='" 
                				+ quoteLiteral(libcode) +"' and callno is not null and INDATE=(select max(indate) from holding where bookrecno='" + 
                				quoteLiteral(bookrecno) +"' and orglib='" + quoteLiteral(libcode) + "' and callno is not null)  and rownum<2";
                		callno = getCallno ( con, bookrecno, getCallnoSql,classno,libcode);
                    if ( callno.equals ( "" ) ) callno = classno;
                } else {
                    callno = classno;
                }
                sb.append("<cell>").append(xmlUtils.changeXMLToValue(callno)).append("</cell>");
                // getMarctypeName runs one p_marc lookup per row.
                sb.append("<cell>").append(getMarctypeName(con,rs.getString("marcformat"),rs.getString("booktype"))).append("</cell>");
                // finish 9 is shown as reviewed together with the checkman. Otherwise the
                // catalogman is shown, or the createman when catalogman is null.
                sb.append("<cell>").append(rs.getInt("finish")==9?"审校":"未审校").append("</cell>");
                sb.append("<cell>").append(rs.getInt("finish")==9?(rs.getString("checkman")==null?"":rs.getString("checkman")):(rs.getString("catalogman")==null?rs.getString("createman"):rs.getString("catalogman"))).append("</cell>");
                sb.append("<cell>").append(bookrecno).append("</cell>");
				sb.append("</row>");
			} 
			// Appends the closing tag after the rows. xmlNavbar is empty here.
			sb.append(xmlNavbar).append("</rows>");
        }catch(SQLException sqle){
			System.out.println("The method xmlAdmin_callno_new for class Catalog Throws SQLException:" + sqle.toString());
        }catch(OracleXMLSQLNoRowsException no)
        {
            return new StringBuffer("-1");
        }finally{
			try{
				rs.close();
			}catch(Exception e){}
			if (st != null) {
				try {
					st.close();
				}catch(SQLException closeSqle){
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + closeSqle.toString() );
				}
			}
		}
		return  sb;
	}

    /** 多条件，单种marc的构建查询 */
    public String getSearchSQL(String[][] searchArr, String bookType, String marcType, String userLib){
        // Builds a select over biblios z whose WHERE joins one condition per non-empty search
        // pair. Each index condition is limited to one book type and MARC format. For example, the
        // pair ("a.title", "JAVA") with types "1" and CNMARC gives "exists (select a.bookrecno
        // from bib_titidx a where upper(a.title) like 'JAVA%' and a.bookrecno=z.bookrecno and
        // a.booktype='1' and a.marcformat='CNMARC')".
        String returnSql = "";
        // bookType becomes a quoted literal and marcType has its quotes doubled, because both are
        // pasted into every condition.
        bookType = sqlLiteral(bookType);
        marcType = marcType == null ? null : marcType.replace("'", "''");
        String sql_select = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE," +
                "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.checkman,z.catalogman,z.createman from biblios z";
        String sql_where = "";
        String prefix = "bib_";
        String colone = "";
        String valone = "";
        // Each entry holds the column expression, the index table and its alias. A column matches
        // an entry when it contains the expression.
        String[][] bib_idxArr = {{"a.title", "bib_titidx", "a"}, {"b.isbn", "bib_isbnidx", "b"},
                                 {"c.author", "bib_autidx", "c"}, {"d.classno", "bib_claidx", "d"},
                                 {"e.ctrlno", "bib_ctrlidx", "e"}, {"f.orderno", "bib_ordidx", "f"},
                                 {"g.publisher", "bib_pubidx", "g"}, {"h.unionno", "bib_uniidx", "h"},
                                 {"i.subject", "bib_subidx", "i"}};
        for(int i = 0; i < searchArr.length; i++){
            colone = searchArr[i][0];
            valone = searchArr[i][1];
            // Empty values are skipped, and a null value throws. The first kept pair opens with "
            // where" and later ones join with " and".
            if(!valone.equals("")){
                // 条码以外的检索值转大写
                if(colone.indexOf("hld.barcode") == -1){
                    // Upper-casing matches the upper(...) on the index side.
                    valone = valone.toUpperCase();
                }
                // 转义单引号
                valone = valone.replace("'", "''");
                if(sql_where.equals("")){
                    sql_where += " where";
                }else{
                    sql_where += " and";
                }
                // 通过各索引表构造检索条件
                for(int k = 0; k < bib_idxArr.length; k++){
                    if(colone.indexOf(bib_idxArr[k][0]) != -1){
                        if(colone.equals("b.isbn")){
                            String isbn_trim = Isbn.trim_(valone);
                            // 获取前13位符号
                            if(isbn_trim.length() > 13){
                                // ISBN input is normalised by Isbn.trim_, cut to 13 characters and
                                // at the first space.
                                isbn_trim = isbn_trim.substring(0, 13);
                            }
                            // 获取空格前的内容
                            if(isbn_trim.indexOf(" ") > -1){
                                isbn_trim = isbn_trim.substring(0, isbn_trim.indexOf(" "));
                            }
                            // Lengths 9, 10, 12 and 13 are turned into an ISBN-13 and its ISBN-10
                            // form, and either one is accepted as a prefix. For example, 9 digits
                            // get a check digit, which makes 10, and are then converted to 13.
                            // Other lengths are searched as typed.
                            if(isbn_trim.length() == 10 || isbn_trim.length() == 9
                                    || isbn_trim.length() ==13 || isbn_trim.length() == 12){
                                // 补全尾号（校验）
                                if(isbn_trim.length() == 9){
                                    isbn_trim += Isbn.getCheckNumber_10(isbn_trim);
                                }
                                // ISBN10转ISBN13
                                if(isbn_trim.length() == 10){
                                    isbn_trim = Isbn.change_ISBN10_to_ISBN13_trim(isbn_trim, "");
                                }
                                // 补全尾号（校验）
                                if(isbn_trim.length() == 12){
                                    isbn_trim += Isbn.getCheckNumber_13(isbn_trim);
                                }
                                String isbn_13 = isbn_trim;
                                String isbn_10 = Isbn.change_ISBN13_to_ISBN10_trim(isbn_13);
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where (upper(" + bib_idxArr[k][0] + ") like '" + isbn_10 + "%' or upper(" + bib_idxArr[k][0] +
                                        ") like '" + isbn_13 + "%') and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno and " + bib_idxArr[k][2]
                                        + ".booktype=" + bookType + " and " + bib_idxArr[k][2] + ".marcformat='" + marcType+"'" + ")";
                            }else{
                                //非标准isbn的处理
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno and " + bib_idxArr[k][2]
                                        + ".booktype=" + bookType + " and " + bib_idxArr[k][2] + ".marcformat='" + marcType+"'" + ")";
                            }
                        }else{
                            sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                    " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno and " + bib_idxArr[k][2]
                                    + ".booktype=" + bookType + " and " + bib_idxArr[k][2] + ".marcformat='" + marcType+"'" + ")";
                        }
                    }
                }
                // A record-number column becomes an equality test on the quoted value.
                if(colone.indexOf("z.bookrecno") != -1){
                    sql_where += " z.bookrecno='" + valone + "'";
                }else{
                    // A call number is a prefix match over every library's holdings, and a barcode
                    // must match exactly in its original case. Both also limit z to the book type
                    // and format.
                    if(colone.indexOf("hld.callno") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where upper(hld.callno) like '" + valone + "%' " +
                                (userLib.equals("999") ? "" : "") +
                                " and hld.bookrecno=z.bookrecno)" + " and z.booktype=" + bookType + " and z.marcformat='" + marcType+"'";
                        //条码
                    }else if(colone.indexOf("hld.barcode") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where hld.barcode = '" + valone + "' " +
                                (userLib.equals("999") ? "" : "") +
                                " and hld.bookrecno=z.bookrecno) and z.booktype=" + bookType + " and z.marcformat='" + marcType+"'";
                    }
                }
            }
        }
        // With no non-empty pair the query has no WHERE and covers all of biblios.
        returnSql = sql_select + sql_where;
        return returnSql;
    }

    // 多条件，不限marc格式的构建查询
    public String getSearchSQL(String[][] searchArr){
        // Same construction as the four-argument form, without type or format conditions, so every
        // MARC format and book type is searched.
        String returnSql = "";
        String sql_select = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE," +
                "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.checkman,z.catalogman,z.createman from biblios z";
        String sql_where = "";
        String prefix = "bib_";
        String colone = "";
        String valone = "";
        String[][] bib_idxArr = {{"a.title", "bib_titidx", "a"}, {"b.isbn", "bib_isbnidx", "b"},
                                 {"c.author", "bib_autidx", "c"}, {"d.classno", "bib_claidx", "d"},
                                 {"e.ctrlno", "bib_ctrlidx", "e"}, {"f.orderno", "bib_ordidx", "f"},
                                 {"g.publisher", "bib_pubidx", "g"}, {"h.unionno", "bib_uniidx", "h"},
                                 {"i.subject", "bib_subidx", "i"}};
        for(int i = 0; i < searchArr.length; i++){
            colone = searchArr[i][0];
            valone = searchArr[i][1];
            // The same upper-casing, quote doubling and " where"/" and" joining as the
            // four-argument form.
            if(!valone.equals("")){
                if(colone.indexOf("hld.barcode") == -1){
                    valone = valone.toUpperCase();
                }
                // 转义单引号
                valone = valone.replace("'", "''");
                if(sql_where.equals("")){
                    sql_where += " where";
                }else{
                    sql_where += " and";
                }
                // 选择对应类型的查询
                for(int k = 0; k < bib_idxArr.length; k++){
                    if(colone.indexOf(bib_idxArr[k][0]) != -1){
                        // The same ISBN normalisation as the four-argument form, accepting the
                        // ISBN-10 or ISBN-13 prefix.
                        if(colone.equals("b.isbn")){
                            String isbn_trim = Isbn.trim_(valone);
                            if(isbn_trim.length() > 13){
                                isbn_trim = isbn_trim.substring(0, 13);
                            }
                            if(isbn_trim.indexOf(" ") > -1){
                                isbn_trim = isbn_trim.substring(0, isbn_trim.indexOf(" "));
                            }
                            if(isbn_trim.length() == 10 || isbn_trim.length() == 9
                                    || isbn_trim.length() ==13 || isbn_trim.length() == 12){
                                // 校验补全
                                if(isbn_trim.length() == 9){
                                    isbn_trim += Isbn.getCheckNumber_10(isbn_trim);
                                }
                                if(isbn_trim.length() == 10){
                                    isbn_trim = Isbn.change_ISBN10_to_ISBN13_trim(isbn_trim, "");
                                }
                                if(isbn_trim.length() == 12){
                                    isbn_trim += Isbn.getCheckNumber_13(isbn_trim);
                                }
                                String isbn_13 = isbn_trim;
                                String isbn_10 = Isbn.change_ISBN13_to_ISBN10_trim(isbn_13);
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where (upper(" + bib_idxArr[k][0] + ") like '" + isbn_10 + "%' or upper(" + bib_idxArr[k][0] +
                                        ") like '" + isbn_13 + "%') and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno)";
                            }else{
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno)";
                            }
                        }else{
                            //构建其他索引的sql
                            sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                    " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno)";
                        }
                    }
                }
                // Record number, call number and barcode conditions carry no format filter here.
                if(colone.indexOf("z.bookrecno") != -1){
                    sql_where += " z.bookrecno='" + valone + "'";
                }else{
                    if(colone.indexOf("hld.callno") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where upper(hld.callno) like '" + valone + "%' and hld.bookrecno=z.bookrecno)";
                    }else if(colone.indexOf("hld.barcode") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where hld.barcode = '" + valone + "' and hld.bookrecno=z.bookrecno)";
                    }
                }
            }
        }
        returnSql = sql_select + sql_where;
        return returnSql;	// 返回查询sql
    }

    //多条件，多种marc，sql嵌套查询
    public String getSearchSQL(String[][] searchArr, String marcTypes){
        // Like the other forms, but marcTypes selects formats. A comma-separated list of
        // "format-booktype" pairs becomes an OR condition inside every EXISTS, using the index
        // alias. A single pair is handed to the four-argument form, and "all", empty or null adds
        // nothing.
        String returnSql = "";
        String sql_select = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE," +
                "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.checkman,z.catalogman,z.createman from biblios z";
        String sql_where = "";
        String prefix = "bib_";
        String colone = "";
        String valone = "";
        String[][] bib_idxArr = {{"a.title", "bib_titidx", "a"}, {"b.isbn", "bib_isbnidx", "b"},
                                 {"c.author", "bib_autidx", "c"}, {"d.classno", "bib_claidx", "d"},
                                 {"e.ctrlno", "bib_ctrlidx", "e"}, {"f.orderno", "bib_ordidx", "f"},
                                 {"g.publisher", "bib_pubidx", "g"}, {"h.unionno", "bib_uniidx", "h"},
                                 {"i.subject", "bib_subidx", "i"}};
        // marctype查询语句的后半段
        String marctypeStr = "";
        // For example, "CNMARC-1,USMARC-1" gives " and (({{tab}}.marcformat='CNMARC' and
        // {{tab}}.booktype='1') or ({{tab}}.marcformat='USMARC' and {{tab}}.booktype='1'))".
        // Values here are quoted through sqlLiteral.
        if(!(marcTypes == null) && !marcTypes.equals("all") && !marcTypes.equals("")){
            // 多种marctype
            if(marcTypes.indexOf(",") != -1){
                // Entries without a second part after "-" are skipped.
                String[] arrayMarcType = marcTypes.split(",");
                for(int i = 0; i < arrayMarcType.length; i++){
                    String[] array = arrayMarcType[i].split("-");
                    if(array.length > 1){
                        if(!marctypeStr.equals("")){
                            marctypeStr += " or ";
                        }
                        marctypeStr += "({{tab}}.marcformat=" + sqlLiteral(array[0]) + " and {{tab}}.booktype=" + sqlLiteral(array[1]) + ")";
                    }
                }
                marctypeStr = " and (" + marctypeStr + ")";
            }else if(marcTypes.indexOf("-") != -1){
                String[] array = marcTypes.split("-");
                // The pair puts the format first and the book type second, so "CNMARC-1" calls
                // getSearchSQL(searchArr, "1", "CNMARC", "").
                if(array.length > 1){
                    // 单种marc格式
                    return getSearchSQL(searchArr, array[1], array[0], "");
                }
            }
        }else{
            // A single value without "-" also leaves marctypeStr empty and searches every format.
            marctypeStr = "";
        }
        for(int i = 0; i < searchArr.length; i++){
            colone = searchArr[i][0];
            valone = searchArr[i][1];
            if(!valone.equals("")){
                if(colone.indexOf("hld.barcode") == -1){
                    valone = valone.toUpperCase();
                }
                // 转义单引号
                valone = valone.replace("'", "''");
                if(sql_where.equals("")){
                    sql_where += " where";
                }else{
                    sql_where += " and";
                }
                // 根据索引类型构造查询
                for(int k = 0; k < bib_idxArr.length; k++){
                    if(colone.indexOf(bib_idxArr[k][0]) != -1){
                        if(colone.equals("b.isbn")){
                            String isbn_trim = Isbn.trim_(valone);
                            if(isbn_trim.length() > 13){
                                isbn_trim = isbn_trim.substring(0, 13);
                            }
                            if(isbn_trim.indexOf(" ") > -1){
                                isbn_trim = isbn_trim.substring(0, isbn_trim.indexOf(" "));
                            }
                            if(isbn_trim.length() == 10 || isbn_trim.length() == 9
                                    || isbn_trim.length() ==13 || isbn_trim.length() == 12){
                                // 补全校验位并转换为ISBN13
                                if(isbn_trim.length() == 9){
                                    isbn_trim += Isbn.getCheckNumber_10(isbn_trim);
                                }
                                if(isbn_trim.length() == 10){
                                    isbn_trim = Isbn.change_ISBN10_to_ISBN13_trim(isbn_trim, "");
                                }
                                if(isbn_trim.length() == 12){
                                    isbn_trim += Isbn.getCheckNumber_13(isbn_trim);
                                }
                                String isbn_13 = isbn_trim;
                                String isbn_10 = Isbn.change_ISBN13_to_ISBN10_trim(isbn_13);
                                // 根据索引类型和marc构造sql查询
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where (upper(" + bib_idxArr[k][0] + ") like '" + isbn_10 + "%' or upper(" + bib_idxArr[k][0] +
                                        ") like '" + isbn_13 + "%') and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", bib_idxArr[k][2]) + ")";
                            }else{
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", bib_idxArr[k][2]) + ")";
                            }
                        }else{
                            sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                    " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", bib_idxArr[k][2]) + ")";
                        }
                    }
                }
                if(colone.indexOf("z.bookrecno") != -1){
                    sql_where += " z.bookrecno='" + valone + "'";
                }else{
                    if(colone.indexOf("hld.callno") != -1){
                        // The holding conditions get the format condition on alias z, after the
                        // EXISTS.
                        sql_where += " exists (select hld.barcode from holding hld where upper(hld.callno) like '" + valone + "%' and hld.bookrecno=z.bookrecno) " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
                    }else if(colone.indexOf("hld.barcode") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where hld.barcode = '" + valone + "' and hld.bookrecno=z.bookrecno) " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
                    }
                }
            }
        }
        // The same select list as the other forms, so xmlAdmin_callno_new finds the checkman,
        // catalogman and createman columns it reads.
        returnSql = sql_select + sql_where;
        return returnSql;
    }

    // 构造带引号的sql字符串常量
    private static String sqlLiteral(String value){
        // Gives a quoted SQL literal with doubled quotes; null becomes the bare keyword null. For
        // example, it's gives 'it''s'.
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }

	/**
	 * Returns "" if reading the record fails.
	 */
	public String getMarcContent(Connection con, String bookrecno)
	{
		// The record is loaded by marcUtil from biblios and returned in its editXML form. Only SQL
		// and IO failures are caught.
		String marcStr = "";
		try
		{
			marcUtil marc = new marcUtil(con, bookrecno, "biblios");
			marcStr = marc.editXML();
		}
		catch (SQLException sqle)
		{
			System.out.println("The method getMarcContent for class Catalog Throws SQLException:" + sqle);
		}
		catch (IOException ioe)
		{
			System.out.println("The method getMarcContent for class Catalog Throws IOException:" + ioe);
		}
		return marcStr;
	}

	/**
	 * Builds grid XML for the record's orders. totalCountStr is "own/all", e.g. 2 of 5 orders in
	 * UserLib gives "2/5".
	 */
	public StringBuffer getOrderList(Connection con, String bookrecno, String UserLib)
	{
		// Each order becomes a row whose id is its recno, with cells for batch, library, copies,
		// order date, vendor, order number, volume info and memo, in that order.
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		int selfLibCount = 0;
		int allLibCount = 0;
		try
		{
			// Rows come in the database's order, since there is no ORDER BY.
			st = con.prepareStatement("select libcode,batchno,recno,copies,to_char(ordertime,'YYYY-MM-DD') as ordertime,vendorno,orderno,memoinfo,volinfo from book_order where bookrecno=?");
			st.setString(1, bookrecno);
			rs = st.executeQuery();
			String recno = "";
			String libcode = "";
			while (rs.next())
			{
				recno = rs.getString("recno");
				libcode = rs.getString("libcode");
				sb.append("<row id=\"" + recno + "\">");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("batchno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(libcode) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("copies")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("ordertime")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("vendorno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("orderno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("volinfo")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("memoinfo")) + "</cell>");
				sb.append("</row>");
				// A row counts for the own library only when its libcode equals UserLib exactly.
				if (libcode.equals(UserLib))
				{
					selfLibCount++;
				}
				allLibCount++;
			}
			sb.append("</rows>");
		}
		catch (SQLException sqle)
		{
			System.out.println("The method getOrderList for class Catalog Throws SQLException:" + sqle.toString());
		}
		catch (OracleXMLSQLNoRowsException e)
		{
			return new StringBuffer("<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\"></row>");
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException sqle)
				{
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + sqle.toString());
				}
			}
		}
		// The header is prepended only after the loop, since the counts are known only then.
		sb.insert(0, "<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\">");
		return sb;
	}

	/**
	 * Same layout as getOrderList, with holding rows. Location, circulation type and state codes
	 * are shown as names from the cached lookup tables.
	 */
	public StringBuffer getHoldingList(Connection con, String bookrecno, String UserLib)
	{
		// The holding cells are barcode, library, location name, circulation type name, state
		// name, volume info, call number, regno and arrival date.
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		int selfLibCount = 0;
		int allLibCount = 0;
		try
		{
			st = con.prepareStatement("select recno,barcode,orglib,orglocal,cirtype,state,volinfo,callno,regno,to_char(indate,'YYYY-MM-DD') as indate from holding where bookrecno=?");
			st.setString(1, bookrecno);
			rs = st.executeQuery();
			String recno = "";
			String libcode = "";
			while (rs.next())
			{
				recno = rs.getString("recno");
				libcode = rs.getString("orglib");
				sb.append("<row id=\"" + recno + "\">");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("barcode")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(libcode) + "</cell>");
				// Each row uses three lookups in the static tables. The first call after start
				// loads them with this connection.
				sb.append("<cell>" + xmlUtils.changeXMLToValue(translateLocalCode(con, rs.getString("orglocal"))) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(translateCirType(con, rs.getString("cirtype"))) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(translateHoldState(con, rs.getString("state"))) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("volinfo")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("callno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("regno")) + "</cell>");
				sb.append("<cell>" + xmlUtils.changeXMLToValue(rs.getString("indate")) + "</cell>");
				sb.append("</row>");
				if (libcode.equals(UserLib))
				{
					selfLibCount++;
				}
				allLibCount++;
			}
			sb.append("</rows>");
		}
		catch (SQLException sqle)
		{
			System.out.println("The method getHoldingList for class Catalog Throws SQLException:" + sqle.toString());
		}
		catch (OracleXMLSQLNoRowsException e)
		{
			return new StringBuffer("<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\"></row>");
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException sqle)
				{
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + sqle.toString());
				}
			}
		}
		sb.insert(0, "<rows totalCountStr=\"" + selfLibCount + "/" + allLibCount + "\">");
		return sb;
	}

	private static String translateHoldState(Connection con, String holdstate)
	{
		// A null code is compared as "", and codes missing from the table are returned unchanged.
		if (holdstate == null)
			holdstate = "";
		// A failed load leaves the field null, so the next call tries again. Until then codes are
		// shown untranslated.
		if (holdStateBt == null)
		{
			try
			{
				holdStateBt = DbUtil.btQuery(con, 0, 0, "select statetype,statename from p_holdstate");
			}
			catch (SQLException sqle)
			{
				System.out.println("The method translateHoldState for class Catalog Throws SQLException:" + sqle.toString());
				return holdstate;
			}
		}
		// A linear scan. The first matching code wins, so a code listed twice shows the earlier
		// name.
		for (int i = 0; i < holdStateBt.getRowCounts(); i++)
		{
			// "" + turns a null table value into the text "null" before comparing.
			if (("" + holdStateBt.getValue(i, "statetype")).equals(holdstate))
			{
				return "" + holdStateBt.getValue(i, "statename");
			}
		}
		return holdstate;
	}

	/**
	 * The same lazy cache and scan as translateHoldState, over p_bctype. A failed load returns the
	 * code unchanged and tries again on the next call.
	 */
	private static String translateCirType(Connection con, String cir_type)
	{
		if (cir_type == null)
			cir_type = "";
		if (cirtypeBt == null)
		{
			try
			{
				cirtypeBt = DbUtil.btQuery(con, 0, 0, "select cirtype,name from p_bctype");
			}
			catch (SQLException sqle)
			{
				System.out.println("The method translateCirType for class Catalog Throws SQLException:" + sqle.toString());
				return cir_type;
			}
		}
		for (int i = 0; i < cirtypeBt.getRowCounts(); i++)
		{
			if (("" + cirtypeBt.getValue(i, "cirtype")).equals(cir_type))
			{
				return "" + cirtypeBt.getValue(i, "name");
			}
		}
		return cir_type;
	}

	/**
	 * The same lazy cache and scan as translateHoldState, over p_local, with codes compared as
	 * text.
	 */
	private static String translateLocalCode(Connection con, String localcode)
	{
		if (localcode == null)
			localcode = "";
		if (localcodeBt == null)
		{
			try
			{
				localcodeBt = DbUtil.btQuery(con, 0, 0, "select localcode,name from p_local");
			}
			catch (SQLException sqle)
			{
				System.out.println("The method translateLocalCode for class Catalog Throws SQLException:" + sqle.toString());
				return localcode;
			}
		}
		for (int i = 0; i < localcodeBt.getRowCounts(); i++)
		{
			if (("" + localcodeBt.getValue(i, "localcode")).equals(localcode))
			{
				return "" + localcodeBt.getValue(i, "name");
			}
		}
		return localcode;
	}

	/**
	 * 合并书目：把表 tableName 中书目记录号 fbookrecno 改为 gbookrecno。
	 * 对于 book_commend、book_new 表，合并后可能出现重复记录，所以先删除重复的源记录。
	 * 此方法不提交事务。
	 * 
	 * @param con 数据库连接
	 * @param tableName 需要改变书目记录号的表名称
	 * @param fbookrecno 源书目记录号
	 * @param gbookrecno 目标书目记录号
	 * @return 更新的记录数，出错时为 -1
	 */
	private static String uniteUpdate(Connection con, String tableName, String fbookrecno, String gbookrecno)
	{
		// Only the two record numbers are bound; tableName goes into the SQL text as given.
		String temSql = "UPDATE " + tableName + " SET " + "BOOKRECNO=?" + " WHERE " + "bookrecno=?";
		// Holds the UPDATE count only; rows removed by the duplicate delete are not counted.
		int reStr = 0;
		PreparedStatement stmt = null;
		try
		{
			// Deleting first means the update below cannot give the target record a second row for
			// the same rdid. For book_new the key is cataname.
			if (tableName.equals("book_commend"))
			{
				String delSql = "delete from book_commend " + " b where b.bookrecno=?"
						+ " and exists (select bookrecno from book_commend a "
						+ "where b.rdid=a.rdid and a.bookrecno = ?)";
				stmt = con.prepareStatement(delSql);
				stmt.setString(1, fbookrecno);
				stmt.setString(2, gbookrecno);
				int num = stmt.executeUpdate();
				stmt.close();
				stmt = null;
				if (num < 0)
				{
					System.out.println("合并书目【" + fbookrecno + "】到【" + gbookrecno + "】时，删除book_commend重复记录出错!");
				}
			}
			else if (tableName.equals("book_new"))
			{
				String delSql = "delete from book_new b where b.bookrecno=?"
						+ " and exists (select bookrecno from book_new a " + "where b.cataname=a.cataname and a.bookrecno = "
						+ "?)";
				stmt = con.prepareStatement(delSql);
				stmt.setString(1, fbookrecno);
				stmt.setString(2, gbookrecno);
				int num = stmt.executeUpdate();
				stmt.close();
				stmt = null;
				if (num < 0)
				{
					System.out.println("合并书目【" + fbookrecno + "】到【" + gbookrecno + "】时，删除book_new重复记录出错!");
				}
			}
			// The first parameter is the target number and the second is the source number being
			// replaced.
			stmt = con.prepareStatement(temSql);
			stmt.setString(1, gbookrecno);
			stmt.setString(2, fbookrecno);
			// The count is returned as text, so a successful renumbering of zero rows gives "0",
			// which the callers count as success.
			reStr = stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Any failure, including one in the delete step, yields "-1". Statements already run
			// in this call are not undone here.
			return "-1";
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception e)
			{
				System.out.println("UniteUpdate_Close_Stmt_Error!");
			}
		}
		return Integer.toString(reStr);
	}

	/**
	 * 合并书目时处理订单表 book_order：
	 *       对源书目与目标书目中同批次的订单，把 book_check 中的订单指向改为目标订单；
	 *       采购方式相同时删除源订单并把复本数累加到目标订单；
	 *       采购方式不同时，删除采购方式为 2 的订单，若都不是 2 则删除源订单并累加复本数；
	 *       最后把 book_order 中其余的源书目记录号改为目标书目记录号。
	 * 
	 * @param con
	 * @param fbookrecno
	 * @param gbookrecno
	 * @return 批量执行的结果，出错时为 -1
	 */
	private static String uniteUpdateOrder(Connection con, String fbookrecno, String gbookrecno)
	{
		// Pairs each source order with every target order in the same batch, so one source order
		// can appear in several rows.
		String sql = "select f.recno,f.copies,f.ordertype,g.recno grecno,g.copies gcopies,"
				+ "g.ordertype gordertype from book_order f,book_order g where f.bookrecno =?"
				+ " and g.bookrecno=? and f.batchno=g.batchno";
		String retStr = "";
		PreparedStatement stmt = null;
		ResultSet res = null;
		String sqlStr = "";
		String frecno = "";
		String fordertype = "";
		String grecno = "";
		String gordertype = "";
		int fcopies = 0;
		int gcopies = 0;
		try
		{
			// Parsed before any statement runs, so a non-numeric record number ends the method
			// with "-1". The parsed forms are written into the closing update text.
			String fNo = numericValue(fbookrecno);
			String gNo = numericValue(gbookrecno);
			stmt = con.prepareStatement(sql);
			stmt.setString(1, fbookrecno);
			stmt.setString(2, gbookrecno);
			res = stmt.executeQuery();
			while (res.next())
			{
				frecno = res.getString("recno");
				fcopies = res.getInt("copies");
				fordertype = res.getString("ordertype");
				// The source type is passed through sqlValidate before the comparisons below; the
				// target type is compared as read.
				fordertype = CommonUtil.sqlValidate(fordertype);
				grecno = res.getString("grecno");
				gcopies = res.getInt("gcopies");
				gordertype = res.getString("gordertype");
				// Check rows are repointed first, so none still refers to a source order deleted
				// later in the same batch.
				String tmpSql = "update book_check set orderrecno=" + grecno + " where orderrecno=" + frecno;
				// Same purchase type: the source order is merged into the target. For example, 3
				// source copies and 2 target copies leave one order with 5.
				if (fordertype.equals(gordertype))
				{
					tmpSql += "]]delete from book_order where recno=" + frecno;
					tmpSql += "]]update book_order set copies=" + (fcopies + gcopies) + " where recno=" + grecno;
				}
				else
				{
					// Different types: an order of type "2" is dropped without adding its copies.
					// If neither order is "2", the source is merged into the target as above.
					if (fordertype.equals("2"))
					{
						tmpSql += "]]delete from book_order where recno=" + frecno;
					}
					else if (gordertype.equals("2"))
					{
						// When the target order is type "2", the check rows are pointed at the
						// source order instead and the target order is deleted. The source order
						// keeps its own copies and is renumbered by the closing update.
						tmpSql = "update book_check set orderrecno=" + frecno + " where orderrecno=" + grecno;
						tmpSql += "]]delete from book_order where recno=" + grecno;
					}
					else
					{
						tmpSql += "]]delete from book_order where recno=" + frecno;
						tmpSql += "]]update book_order set copies=" + (fcopies + gcopies) + " where recno=" + grecno;
					}
				}
				// Statements in sqlStr are separated by "]]" for DbUtil.batchDML.
				if (sqlStr.equals(""))
				{
					sqlStr += tmpSql;
				}
				else
				{
					sqlStr += "]]" + tmpSql;
				}
			}
			// The closing update is always added. It moves source orders that had no batch match
			// onto the target record.
			if (sqlStr.equals(""))
			{
				sqlStr += "update book_order set " + "BOOKRECNO=" + gNo + " WHERE " + "bookrecno=" + fNo;
			}
			else
			{
				sqlStr += "]]" + "update book_order set " + "BOOKRECNO=" + gNo + " WHERE " + "bookrecno="
						+ fNo;
			}
			// DbUtil.batchDML runs the "]]"-separated statements on the caller's connection,
			// inside the merge transaction.
			retStr = DbUtil.batchDML(con, sqlStr);
			// Any result that is exactly "-1" is reported as failure; other results pass through
			// unchanged.
			if (retStr.matches("-1"))
			{
				retStr = "-1";
			}
		}
		catch (Exception e)
		{
			return "-1";
		}
		finally
		{
			try
			{
				if (res != null)
				{
					res.close();
					res = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception e)
			{
				System.out.println("UniteUpdateOrder_Close_Stmt_Error!");
			}
		}
		return retStr;
	}

	/**
	 * Trims and normalises a numeric string, e.g. " 0042 " becomes "42". Non-numeric text throws
	 * NumberFormatException and null throws NullPointerException, which the calling try blocks
	 * turn into their error result.
	 */
	private static String numericValue(String value)
	{
		return Long.toString(Long.parseLong(value.trim()));
	}

	/**
	 * 判断此书目记录是否属于某一图书馆
	 * 
	 * @param con
	 * @param bookrecno
	 * @param libcode
	 * @param booktype
	 * @return
	 */
	public String isBookMyLib(Connection con, String bookrecno, String libcode, String booktype)
	{
		// The result is the string "true" or "false", not a boolean.
		String mes = "false";
		// 引号内的馆代码需转义单引号
		String safeLibcode = String.valueOf(libcode).replace("'", "''");
		// Each step counts rows for the record and the library, using the quote-doubled library
		// code and the normalised record number.
		String sql;
		String ret;
		try
		{
			// A non-numeric bookrecno throws here and the method answers "false".
			String recno = numericValue(bookrecno);
			// 查询馆藏
			sql = "select count(bookrecno) from holding where orglib='" + safeLibcode + "' and bookrecno=" + recno;
			// DbUtil.sqlSELECT returns the count as text.
			ret = DbUtil.sqlSELECT(con, sql);
			// A null result, "-1" or "0" all mean not found; any other count means the record
			// belongs to the library.
			if (ret == null || ret.equals("-1") || ret.equals("0"))
			{
				// booktype "2" searches the serial tables and any other value the monograph
				// tables. A null booktype throws, giving "false".
				if (!booktype.equals("2"))
				{
					// 查询 普通文献订单图书 分馆
					sql = "select count(bookrecno) from book_order where libcode='" + safeLibcode + "' and bookrecno="
							+ recno;
					ret = DbUtil.sqlSELECT(con, sql);
					if (ret == null || ret.equals("-1") || ret.equals("0"))
					{
						// 查询 普通文献验收图书 分馆
						sql = "select count(bookrecno) from book_check where libcode='" + safeLibcode + "' and bookrecno="
								+ recno;
						ret = DbUtil.sqlSELECT(con, sql);
						if (ret == null || ret.equals("-1") || ret.equals("0"))
						{
							return mes;
						}
						mes = "true";
						return mes;
					}
					mes = "true";
					return mes;
				}
				else
				{
					// 查询 期刊订单 分馆
					sql = "select count(bookrecno) from ser_order where libcode='" + safeLibcode + "' and bookrecno="
							+ recno;
					ret = DbUtil.sqlSELECT(con, sql);
					if (ret == null || ret.equals("-1") || ret.equals("0"))
					{
						// 查询期刊的验收图书
						sql = "select count(bookrecno) from ser_check where libcode='" + safeLibcode + "' and bookrecno="
								+ recno;
						ret = DbUtil.sqlSELECT(con, sql);
						if (ret == null || ret.equals("-1") || ret.equals("0"))
						{
							return mes;
						}
						mes = "true";
						return mes;
					}
					mes = "true";
					return mes;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("isBookMyLib 异常：" + e.toString());
			mes = "false";
			return mes;
		}
		// Reached only when the holding count was found.
		mes = "true";
		return mes;
	}

	public String getPreRdidByBar(Connection con, String barcode)
	{
		// Quotes are doubled for the literal, and a null barcode becomes the text "null".
		String sql = "select rdid from prelendbook where barcode='" + String.valueOf(barcode).replace("'", "''") + "'";
		String rdids = "";
		try
		{
			// A null result from the lookup makes replaceAll throw, and the catch then returns "".
			rdids = DbUtil.sqlSELECT(con, sql);
			// Multiple values separated by "]]" are returned comma-separated, e.g. "R1]]R2"
			// becomes "R1,R2".
			rdids = rdids.replaceAll("]]", ",");
			return rdids;
		}
		catch (Exception e)
		{
			System.out.println("getPreRdidByBar 异常：" + e.toString());
			return rdids;
		}
	}

	/**
	 * Looks up the p_marc description for a format and book type, taking one row by rownum. A
	 * booktype that does not parse as a number throws inside the try, so the result stays "".
	 */
	public static String getMarctypeName(Connection con, String marcname, String booktype)
	{
		String marctypeName = "";
		try
		{
			// The format is quote-doubled into a literal, and the book type is inserted as a
			// normalised number.
			String sql = "select descripe from p_marc where marcname='" + String.valueOf(marcname).replace("'", "''")
					+ "' and booktype=" + numericValue(booktype) + " and rownum <2";
			marctypeName = DbUtil.sqlSELECT(con, sql);
		}
		catch (Exception e)
		{
			System.out.println("getMarctypeName 异常：" + e.toString());
		}
		// An exception leaves ""; a null result is passed through as null.
		if (marctypeName != null)
		{
			// The description is trimmed; a null result is returned as null.
			marctypeName = marctypeName.trim();
		}
		return marctypeName;
	}

	public static void main(String[] arg)
	{
		// Three pairs: a title, an ISBN fragment and a barcode, matching the columns the search
		// builders know.
		String[][] searchArr = { { "a.title", "java" }, { "b.isbn", "7-111" }, { "hld.barcode", "111111" } };
		Catalog c = new Catalog();
		// Only builds and prints SQL text. The four-argument overload opens no connection, so this
		// runs without a database.
		String sql = c.getSearchSQL(searchArr, "1", "CNMARC", "WHUTL");
		System.out.println("sql=" + sql);
	}
}
