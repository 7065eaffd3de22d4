/*
 * Extends ReportQuery with a record-count check that tells the page whether Excel export is
 * allowed, shortage lists for books and serials, and Excel export. The list methods rewrite
 * template SQL, turn each result row into a DynaBean through addBeans, and forward the beans with
 * the column set to an order report JSP. The exports stream a workbook straight to the response.
 * Both paths start from the same column set, and serSql applies the same serial rewrites on screen
 * and in Excel.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 报表查询扩展：催缺单（图书、期刊）、Excel导出、记录总数判断。
 */
public class ReportQueryExten extends ReportQuery
{
  // 按总记录数判断是否支持excel导出：总数不超过maxNum时ISEXCEL为1
  public void getCountTotal(HttpServletRequest req, HttpServletResponse res, Connection con, String countSql, int maxNum)
    throws Exception
  {
    String sql = countSql.trim();
    // A statement that already begins with select count( runs as is; anything else is wrapped,
    // e.g. select a from t becomes select count(*) from (select a from t).
    if (!sql.toLowerCase().startsWith("select count(")) {
      sql = "select count(*) from (" + sql + ")";
    }
    String total = DbUtil.sqlSELECT(con, sql).trim();
    // An empty result or -1 from DbUtil.sqlSELECT counts as zero rows; any other non-numeric text
    // makes parseInt throw out of this method.
    int n = (total.equals("") || total.equals("-1")) ? 0 : Integer.parseInt(total);
    // ISEXCEL is 1 when the total is at most maxNum: with maxNum 5000, a total of 5000 gives 1 and
    // 5001 gives 0.
    xmlUtils.showXMLPage(res, "<ROOT><TOTAL>" + n + "</TOTAL><MAXNUM>" + maxNum + "</MAXNUM><ISEXCEL>" + (n <= maxNum ? 1 : 0) + "</ISEXCEL></ROOT>");
  }

  // 图书催缺单：arry[0]为部分验收的订单（缺册数=订购数-已验收数），arry[1]为未验收的订单
  public void QueryListByPressBook(HttpServletRequest req, HttpServletResponse res, Connection con, String reportID, String formatFile, String[] arry)
    throws Exception
  {
    ReportCodeBean reportBean = new ReportCodeBean();
    StringBuffer rows = new StringBuffer();
    // Without a format there is no column list, so the user gets a message and nothing is queried.
    if ((formatFile == null) || (formatFile.trim().equals(""))) {
      xmlUtils.mesCloseHTML(res, "请先选择报表格式！"); return;
    }
    // rows and reportBean are passed in to be filled and are used afterwards; rows is applied
    // below with its first character removed.
    Set columnBeans = getColumnBeans(res, con, formatFile, rows, reportBean);
    if (columnBeans.isEmpty()) {
      xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！"); return;
    }
    // A LinkedHashSet keeps the rows in query order: the partly received orders from arry[0] come
    // first, then the unreceived ones.
    Set beans = new LinkedHashSet();
    for (int i = 0; i < arry.length; i++) {
      String sql = arry[i].replaceAll("#row#", rows.substring(1));
      if (i == 0) {
        // Missing copies are ordered copies minus the summed received copies, e.g. 10 ordered and
        // 6 received gives 4, and totalprice becomes 4 times the order price.
        sql = sql.replaceAll("book_check.misscopies", "(book_order.copies-SUM(book_check.copies)) misscopies");
        sql = sql.replaceAll("book_order.totalprice", "(book_order.copies-SUM(book_check.copies))*book_order.price totalprice");
      } else {
        // With nothing received, all ordered copies are missing and the total is copies times
        // price; singleprice and orderrecno are removed from the select list along with their
        // trailing comma.
        sql = sql.replaceAll("book_check.misscopies", "book_order.copies misscopies");
        sql = sql.replaceAll("book_order.totalprice", "book_order.copies*book_order.price totalprice");
        sql = sql.replaceAll("book_check.singleprice,", "");
        sql = sql.replaceAll("book_check.orderrecno,", "");
      }
      // A null libcode makes addBeans use the two-argument setAllAttr.
      addBeans(con, sql, columnBeans, beans, null);
    }
    forward(req, res, reportID, formatFile, beans, columnBeans, reportBean);
  }

  // 期刊催缺单：未到册数=订购数-已到册数，qkcallno取当前分馆的索书号
  public void QueryListByPressSer(HttpServletRequest req, HttpServletResponse res, Connection con, String reportID, String formatFile, String[] arry, String libcode)
    throws Exception
  {
    ReportCodeBean reportBean = new ReportCodeBean();
    StringBuffer rows = new StringBuffer();
    Set columnBeans = getColumnBeans(res, con, formatFile, rows, reportBean);
    if (columnBeans.isEmpty()) {
      xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！"); return;
    }
    Set beans = new LinkedHashSet();
    for (int i = 0; i < arry.length; i++) {
      // Blank templates are skipped, so callers may leave unused slots empty.
      if (arry[i].trim().equals("")) continue;
      // serRows may add biblios.bookrecno to the column list before serSql rewrites it, and
      // libcode goes on to the four-argument setAllAttr together with the connection.
      addBeans(con, serSql(arry[i].replaceAll("#row#", serRows(rows))), columnBeans, beans, libcode);
    }
    forward(req, res, reportID, formatFile, beans, columnBeans, reportBean);
  }

  public void expReport(HttpServletRequest req, HttpServletResponse res, Connection con, String sql, String method, String title, Set columnBeans)
    throws Exception
  {
    // Delegates with an empty liblocal.
    expReport(req, res, con, sql, method, title, columnBeans, "");
  }

  // 按报表格式的列导出Excel（report.xls）；liblocal非空时副本数只计该馆藏地
  public void expReport(HttpServletRequest req, HttpServletResponse res, Connection con, String sql, String method, String title, Set columnBeans, String liblocal)
    throws Exception
  {
    // A null libcode selects the two-argument setAllAttr for each row.
    writeExcel(res, con, sql, title, columnBeans, liblocal, null);
  }

  // 期刊催缺单导出Excel，qkcallno取当前分馆的索书号
  public void expReportAskSerOrder(HttpServletRequest req, HttpServletResponse res, Connection con, String sql, String method, String title, Set columnBeans, String libcode)
    throws Exception
  {
    // Applies the same serial rewrites as the on-screen list, with an empty liblocal.
    writeExcel(res, con, serSql(sql), title, columnBeans, "", libcode);
  }

  /**
   * Drops the first character of rows, and when qkcallno is selected without bookrecno it appends
   * biblios.bookrecno; e.g. a list ending in biblios.qkcallno gains ,biblios.bookrecno.
   */
  private static String serRows(StringBuffer rows)
  {
    String s = rows.substring(1);
    if (s.indexOf("biblios.qkcallno") != -1 && s.indexOf("biblios.bookrecno") == -1)
      s += ",biblios.bookrecno";
    return s;
  }

  /**
   * notinnum becomes ordernum minus received copies, e.g. 12 ordered and 9 arrived gives 3, and
   * totalprice becomes that difference times singleprice. qkcallno is selected as the fixed text
   * 'biblios.qkcallno' under the alias qkcallno, not as a column value.
   */
  private static String serSql(String sql)
  {
    sql = sql.replaceAll("ser_check.notinnum", "ser_check.ordernum-ser_check.copies as notinnum");
    sql = sql.replaceAll("biblios.qkcallno", "'biblios.qkcallno' as qkcallno");
    sql = sql.replaceAll("ser_check.totalprice", "(ser_check.ordernum-ser_check.copies)*ser_check.singleprice as totalprice");
    return sql;
  }

  private void addBeans(Connection con, String sql, Set columnBeans, Set beans, String libcode)
    throws Exception
  {
    // Closing the statement in finally also closes its result set under JDBC, even when setAllAttr
    // throws.
    Statement stmt = con.createStatement();
    try {
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        DynaBean account = new DynaBean();
        if (libcode == null) account.setAllAttr(columnBeans, rs);
        else account.setAllAttr(columnBeans, rs, libcode, con);
        beans.add(account);
      }
    } finally {
      stmt.close();
    }
  }

  private void forward(HttpServletRequest req, HttpServletResponse res, String reportID, String formatFile, Set beans, Set columnBeans, ReportCodeBean reportBean)
    throws Exception
  {
    req.setAttribute("beans", beans);
    req.setAttribute("columnBeans", columnBeans);
    req.setAttribute("reportBean", reportBean);
    req.setAttribute("formatFile", formatFile);
    // A non-empty reportID forwards to the JSP under ../order/; otherwise it forwards to
    // OrderReport.jsp relative to the current path.
    RequestDispatcher forward = req.getRequestDispatcher(((reportID != null) && (!reportID.equals(""))) ? "../order/OrderReport.jsp" : "OrderReport.jsp");
    forward.forward(req, res);
  }

  private void writeExcel(HttpServletResponse res, Connection con, String sql, String title, Set columnBeans, String liblocal, String libcode)
    throws Exception
  {
    if (title == null) title = "report";
    // reset discards anything already buffered, so the download holds only the workbook.
    res.reset();
    res.setHeader("Content-disposition", "attachment;filename=report.xls;charset=UTF-8");
    res.setContentType("application/vnd.ms-excel;charset=UTF-8");
    WritableWorkbook workbook = Workbook.createWorkbook(res.getOutputStream());
    WritableSheet sheet = workbook.createSheet(title, 0);
    // Row 0 holds the title, row 1 the column descriptions, and data starts at row 2 in the same
    // column order as columnBeans.
    sheet.addCell(new Label(0, 0, title));
    int col = 0;
    for (Iterator it = columnBeans.iterator(); it.hasNext(); col++)
      sheet.addCell(new Label(col, 1, ((TableColumnBean) it.next()).getColumnDesc()));
    Statement stmt = con.createStatement();
    try {
      ResultSet rs = stmt.executeQuery(sql);
      int row = 2;
      // At most 65498 data rows are written, rows 2 to 65499, which keeps within the 65536-row
      // limit of an .xls sheet; any further rows are left out without notice.
      while (rs.next() && row < 65500) {
        DynaBean account = new DynaBean();
        account.setOrderlocal(liblocal == null ? "" : liblocal);
        if (libcode == null) account.setAllAttr(columnBeans, rs);
        else account.setAllAttr(columnBeans, rs, libcode, con);
        col = 0;
        for (Iterator it = columnBeans.iterator(); it.hasNext(); col++) {
          String v = account.getAttr(((TableColumnBean) it.next()).getColumnName());
          // Null values become empty cells and all other values are trimmed.
          sheet.addCell(new Label(col, row, v == null ? "" : v.trim()));
        }
        row++;
      }
    } finally {
      stmt.close();
    }
    // jxl writes the whole workbook to the response on write, so write must come before close.
    workbook.write();
    workbook.close();
  }
}
