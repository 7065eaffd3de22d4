/*
 * Runs a configurable report query for a servlet request and forwards the rows to a JSP. QueryList
 * first calls getColumnBeans, which loads the format from p_report_config into a ReportCodeBean
 * and its columns from p_report_column, building a select list that starts with a comma in the
 * shared StringBuffer. QueryList then strips that comma, puts the list in place of every #row# in
 * the caller's SQL, wraps each result row in a DynaBean and sets request attributes for
 * OrderReport.jsp. setMsgMXL and sortBarcode are independent helpers: one builds a one-message XML
 * reply and the other compresses barcode lists into ranges.
 */
package com.selledor.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportQuery
{
  /**
   * The sql argument is a template containing #row#, which the select list replaces: the template
   * decides tables, joins and filters, and the format decides columns. A missing format id, or a
   * format with no columns, writes a message page through xmlUtils.mesCloseHTML and returns
   * without forwarding.
   */
  public void QueryList(HttpServletRequest req, HttpServletResponse res, Connection con, String reportID, String formatFile, String sql)
    throws Exception
  {
    String sqlStr = "";
    Set columnBeans = new LinkedHashSet();
    Set beans = new LinkedHashSet();
    Statement stmt = null;
    ResultSet rs = null;
    ReportCodeBean reportBean = new ReportCodeBean();
    StringBuffer rows = new StringBuffer();

    if ((formatFile == null) || (formatFile.trim().equals(""))) {
      xmlUtils.mesCloseHTML(res, "请先选择报表格式！"); return;
    }
    columnBeans = getColumnBeans(res, con, formatFile, rows, reportBean);
    if (columnBeans.isEmpty()) {
      xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！"); return;
    }
    // Every fragment starts with a comma, so ",ORD.NAME,ORD.QTY" becomes "ORD.NAME,ORD.QTY".
    // replaceAll treats $ and \ in the replacement specially, so the select list is expected to
    // contain neither.
    sqlStr = sql.replaceAll("#row#", rows.substring(1));
    stmt = con.createStatement();
    rs = stmt.executeQuery(sqlStr);
    // A row-mapping error is printed and ends the loop, but the rows gathered so far are still
    // forwarded. Closing the statement also closes its result set under JDBC.
    try
    {
      while (rs.next())
      {
        DynaBean account = new DynaBean();
        account.setAllAttr(columnBeans, rs);

        beans.add(account);
      }
    } catch (Exception sqlE) {
      System.out.println(sqlE.toString());
    } finally {
      if (stmt != null) try {
          stmt.close();
        }
        catch (Exception sqlE)
        {
        }
    }
    // OrderReport.jsp reads these four attribute names. beans keeps the query's row order because
    // it is a LinkedHashSet.
    req.setAttribute("beans", beans);
    req.setAttribute("columnBeans", columnBeans);
    req.setAttribute("reportBean", reportBean);
    req.setAttribute("formatFile", formatFile);

    // A non-empty reportID picks the JSP under the sibling order directory; otherwise the path is
    // resolved against the current request's directory.
    if ((reportID != null) && (!reportID.equals(""))) {
      RequestDispatcher forward = req.getRequestDispatcher("../order/OrderReport.jsp");

      forward.forward(req, res);
    }
    else {
      RequestDispatcher forward = req.getRequestDispatcher("OrderReport.jsp");
      forward.forward(req, res);
    }
  }

  /**
   * Follows the same steps as the six-argument QueryList, except that each DynaBean receives
   * orderlocal before its attributes are filled from the row.
   */
  public void QueryList(HttpServletRequest req, HttpServletResponse res, Connection con, String reportID, String formatFile, String sql, String orderlocal)
    throws Exception
  {
    String sqlStr = "";
    Set columnBeans = new LinkedHashSet();
    Set beans = new LinkedHashSet();
    Statement stmt = null;
    ResultSet rs = null;
    ReportCodeBean reportBean = new ReportCodeBean();
    StringBuffer rows = new StringBuffer();

    if ((formatFile == null) || (formatFile.trim().equals(""))) {
      xmlUtils.mesCloseHTML(res, "请先选择报表格式！"); return;
    }
    columnBeans = getColumnBeans(res, con, formatFile, rows, reportBean);
    if (columnBeans.isEmpty()) {
      xmlUtils.mesCloseHTML(res, "该报表格式未添加要显示的列，请先增加列！"); return;
    }
    sqlStr = sql.replaceAll("#row#", rows.substring(1));
    stmt = con.createStatement();
    rs = stmt.executeQuery(sqlStr);
    try
    {
      while (rs.next())
      {
        DynaBean account = new DynaBean();
        account.setOrderlocal(orderlocal);
        account.setAllAttr(columnBeans, rs);

        beans.add(account);
      }
    } catch (Exception sqlE) {
      System.out.println(sqlE.toString());
    } finally {
      if (stmt != null) try {
          stmt.close();
        }
        catch (Exception sqlE)
        {
        }
    }
    req.setAttribute("beans", beans);
    req.setAttribute("columnBeans", columnBeans);
    req.setAttribute("reportBean", reportBean);
    req.setAttribute("formatFile", formatFile);

    if ((reportID != null) && (!reportID.equals(""))) {
      RequestDispatcher forward = req.getRequestDispatcher("../order/OrderReport.jsp");

      forward.forward(req, res);
    }
    else {
      RequestDispatcher forward = req.getRequestDispatcher("OrderReport.jsp");
      forward.forward(req, res);
    }
  }

  // Loads the report format and its columns; appends the select list for the columns to rows.
  public Set getColumnBeans(HttpServletResponse res, Connection con, String formatFile, StringBuffer rows, ReportCodeBean reportBean)
  {
    // stmt first points at the prepared statement, so the finally block closes it if the lookup
    // fails; it is then reused for the column query.
    Statement stmt = null; ResultSet rs = null;
    String tmpSQL = "";
    Set columnBeans = new LinkedHashSet();
    tmpSQL = "select * from p_report_config where id=?";
    try {
      PreparedStatement ps = con.prepareStatement(tmpSQL);
      ps.setString(1, formatFile);
      stmt = ps;
      rs = ps.executeQuery();
      if (rs.next())
      {
        reportBean.setReportObj(rs);
      } else {
        // The marker message is checked in the catch below. Any other exception is swallowed, and
        // in both cases the method returns whatever columns were collected, which is an empty set
        // when the format is not found.
        throw new Exception("isNoFormatFile");
      }
      rs.close(); ps.close();
      stmt = con.createStatement();
      // Columns come in show_order, which fixes both the select-list order and the iteration order
      // of the returned LinkedHashSet.
      tmpSQL = "select * from p_report_column where report_id=" + reportBean.getId() + " order by show_order";
      rs = stmt.executeQuery(tmpSQL);
      while (rs.next())
      {
        TableColumnBean columnBean = new TableColumnBean();
        columnBean.setColumnObj(rs);
        String column_type = rs.getString("column_type");
        String column_name = rs.getString("column_name");
        String time_format = rs.getString("time_format");

        // A name whose first nine characters are COMBFIELD, in any case, selects the stored
        // combined expression under that name as its alias. The length check keeps substring(0, 9)
        // in range. With combined "a.x||b.y" and name "COMBFIELD1", this appends ",a.x||b.y as
        // COMBFIELD1".
        if ((column_name.length() > 8) && (column_name.substring(0, 9).toUpperCase().equals("COMBFIELD"))) {
          rows.append("," + rs.getString("combined") + " as " + column_name);
        }
        else if ((column_type.equals("DATE")) || (column_type.equals("TIMESTAMP")))
        {
          // Format code "2" keeps the time of day; null or any other value gives the date only.
          // For table ORD, column CDATE and code "2", the fragment is ",
          // to_char(ORD.CDATE,'YYYY-MM-DD HH24:MI:SS') CDATE", aliased back to the column name.
          if ((time_format != null) && (time_format.equals("2")))
          {
            time_format = "YYYY-MM-DD HH24:MI:SS";
          } else {
            time_format = "YYYY-MM-DD";
          }
          rows.append(", to_char(" + rs.getString("table_name") + "." + rs.getString("column_name") + ",'" + time_format + "') " + rs.getString("column_name"));
        }
        else
        {
          rows.append("," + rs.getString("table_name") + "." + rs.getString("column_name"));
        }

        // One bean is added for each column row, whichever branch built its fragment.
        columnBeans.add(columnBean);
      }
    } catch (Exception e) {
      if ("isNoFormatFile".equals(e.getMessage())) {
        try {
          xmlUtils.mesCloseHTML(res, "查询出错！");
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
    } finally {
      try {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close(); 
      }
      catch (Exception e1) { 
        System.out.println("ClosetDBError!");
      }
    }
    return columnBeans;
  }

  /**
   * Same as the five-argument getColumnBeans, except that outType "1" drops columns whose
   * table_name is log_ser from both the select list and the returned set.
   */
  public Set getColumnBeans(HttpServletResponse res, Connection con, String formatFile, StringBuffer rows, ReportCodeBean reportBean, String outType)
  {
    Statement stmt = null; ResultSet rs = null;
    String tmpSQL = "";
    Set columnBeans = new LinkedHashSet();
    tmpSQL = "select * from p_report_config where id=?";
    try {
      PreparedStatement ps = con.prepareStatement(tmpSQL);
      ps.setString(1, formatFile);
      stmt = ps;
      rs = ps.executeQuery();
      if (rs.next())
      {
        reportBean.setReportObj(rs);
      } else {
        throw new Exception("isNoFormatFile");
      }
      rs.close(); ps.close();
      stmt = con.createStatement();
      if ("1".equals(outType))
        tmpSQL = "select * from p_report_column where report_id=" + reportBean.getId() + " and table_name <> 'log_ser' order by show_order";
      else {
        tmpSQL = "select * from p_report_column where report_id=" + reportBean.getId() + " order by show_order";
      }
      rs = stmt.executeQuery(tmpSQL);
      while (rs.next())
      {
        TableColumnBean columnBean = new TableColumnBean();
        columnBean.setColumnObj(rs);
        String column_type = rs.getString("column_type");
        String column_name = rs.getString("column_name");
        String time_format = rs.getString("time_format");

        if ((column_name.length() > 8) && (column_name.substring(0, 9).toUpperCase().equals("COMBFIELD"))) {
          rows.append("," + rs.getString("combined") + " as " + column_name);
        }
        else if ((column_type.equals("DATE")) || (column_type.equals("TIMESTAMP")))
        {
          if ((time_format != null) && (time_format.equals("2")))
          {
            time_format = "YYYY-MM-DD HH24:MI:SS";
          } else {
            time_format = "YYYY-MM-DD";
          }
          rows.append(", to_char(" + rs.getString("table_name") + "." + rs.getString("column_name") + ",'" + time_format + "') " + rs.getString("column_name"));
        }
        else {
          rows.append("," + rs.getString("table_name") + "." + rs.getString("column_name"));
        }
        columnBeans.add(columnBean);
      }
    } catch (Exception e) {
      if ("isNoFormatFile".equals(e.getMessage())) {
        try {
          xmlUtils.mesCloseHTML(res, "查询出错！");
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
    } finally {
      try {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close(); 
      }
      catch (Exception e1) { 
        System.out.println("ClosetDBError!");
      }
    }
    return columnBeans;
  }

  /**
   * Wraps the message unchanged in a fixed one-row ROWSET, so setMsgMXL("OK") returns "<?xml
   * version='1.0'?><ROWSET><ROW><MESSAGE>OK</MESSAGE></ROW></ROWSET>".
   */
  public String setMsgMXL(String message)
  {
    StringBuffer xml = new StringBuffer();
    xml.append("<?xml version='1.0'?>");
    xml.append("<ROWSET>");
    xml.append("<ROW><MESSAGE>" + message + "</MESSAGE></ROW>");
    xml.append("</ROWSET>");
    return xml.toString();
  }

  // Sorts the barcodes and merges runs with the same prefix and consecutive numeric suffixes into "first-last" ranges.
  public ArrayList sortBarcode(ArrayList temBarcode)
  {
    int count = temBarcode.size();
    String[] value = new String[count];
    temBarcode.toArray(value);
    ArrayList restr = new ArrayList();
    // Exchange sort into ascending String.compareTo order on an array copy, leaving the input list
    // as it was. The comparison goes character by character, so "A10" sorts before "A9" and only
    // suffixes of equal width line up numerically.
    for (int i = 0; i < value.length - 1; i++)
    {
      for (int a = i + 1; a < value.length; a++)
      {
        String tem = "";
        int n = value[i].compareTo(value[a]);
        if (n > 0)
        {
          tem = value[i];
          value[i] = value[a];
          value[a] = tem;
        }
      }
    }
    // Each value is split into num2, its trailing run of digits, and num3, everything before that
    // run. A value ending in a non-digit is added as it is, and flag marks it as done. For
    // "AB012", num2 is "012" and num3 is "AB".
    for (int i = 0; i < value.length; i++)
    {
      String strtem = value[i];
      int temint = 0;
      String[] temcha = new String[value[i].length()];
      String num = "";
      String num2 = "";
      String num3 = "";
      String num4 = "";
      String temnum = "";
      int flag = 0;

      for (int b = 0; b < value[i].length(); b++)
      {
        String cha = value[i].substring(b, b + 1);
        temcha[b] = cha;
      }
      num2 = "";
      num3 = "";
      int flag3 = 0;
      for (int b = value[i].length() - 1; b >= 0; b--)
      {
        if (!temcha[(value[i].length() - 1)].matches("\\d")) {
          restr.add(value[i]);
          flag = 1;
          break;
        }
        if ((temcha[b].matches("[0-9]")) && (flag3 == 0)) {
          num2 = temcha[b] + num2;
        } else {
          num3 = temcha[b] + num3;
          flag3 = 1;
        }
      }
      // Following sorted values extend the run while their prefix equals num3 and their suffix is
      // exactly one more than temnum; temint counts how many joined. A value with no trailing
      // digits is read as 0, and an exact duplicate has difference 0, so either one ends the run.
      if (flag != 1) {
        temnum = num2;
        for (int a = i + 1; a < value.length; a++)
        {
          String[] temcha1 = new String[value[a].length()];
          for (int b = 0; b < value[a].length(); b++)
          {
            String cha = value[a].substring(b, b + 1);
            temcha1[b] = cha;
          }
          int flag4 = 0;
          num = "";
          num4 = "";
          for (int b = value[a].length() - 1; b >= 0; b--)
          {
            if ((temcha1[b].matches("[0-9]")) && (flag4 == 0)) {
              num = temcha1[b] + num;
            } else {
              num4 = temcha1[b] + num4;
              flag4 = 1;
            }
          }
          if (num.equals("")) {
            num = "0";
          }
          
          String rbar = "";
          BigInteger bnum = new BigInteger(num);
          BigInteger btemnum = new BigInteger(temnum);
          long abc = bnum.longValue() - btemnum.longValue();

          if ((abc != 1L) || (!num4.equals(num3))) break;
          temnum = num;
          temint++;
          rbar = rbar + temnum;
        }

        // A run that was not extended keeps the original value. Otherwise the entry is the first
        // value's full text, a dash and the last suffix, and i skips the merged entries. Tracing
        // ["A09","A10","A11","B1"]: A09 takes in A10 and A11, temint is 2, "A09-11" is added, and
        // i jumps to B1, which is added alone.
        if (temnum.equals(num2))
          restr.add(num3 + num2);
        else {
          restr.add(num3 + num2 + "-" + temnum);
          i += temint;
        }
      }
    }
    return restr;
  }
}
