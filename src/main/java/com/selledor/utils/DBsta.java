/*
 * Turns SQL query results into report text and Excel downloads. staXML and saveReport take
 * per-classification rows (classno, kindnum, volnum, totalprice) from DbUtil.btQuery and fold them
 * into a fixed list of class codes, a catch-all entry and a total, written as XML or as
 * tab-separated text. The saveList text overloads and saveListYT write a JDBC ResultSet as
 * tab-separated text after a title line and a header line built from fieldName; saveListYT uses
 * getP_local_Name to replace location codes with names. The Excel methods write a jxl workbook
 * straight to a servlet output stream, starting a new sheet with repeated title and label rows
 * when a row counter passes 60000. Methods that run JDBC queries open and close their own
 * Statement and ResultSet on the caller's Connection, which only saveListForJD1 closes, on its
 * lookup-failure path.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 类名：DBsta
 * <p/>
 * 描述：统计信息助手
 */
public final class DBsta {

  /**
   * Builds a <ROWSET><ROW> document with one element per code in className, each holding KINDNUM,
   * VOLNUM and TOTALPRICE, followed by a TOTAL element. The query must return classno, kindnum,
   * volnum and totalprice columns. Any exception, such as a non-numeric value or a missing column,
   * makes the method return "-1" instead of XML.
   */
  public static String staXML(Connection con, String sql) {
    // Fixed output order of the class elements; a classno that is not in this list is folded into
    // the OTHER entry.
    String[] className = new String[]{
      "A",
      "B",
      "C",
      "D",
      "E",
      "F",
      "G",
      "H",
      "I",
      "J",
      "K",
      "N",
      "O",
      "P",
      "Q",
      "R",
      "S",
      "T",
      "U",
      "V",
      "X",
      "Z",
      "OTHER"};
    // Maps each class code to a "kindnum,volnum,totalprice" string; a later row with the same
    // classno replaces the earlier one.
    Hashtable valHash = new Hashtable();
    String keyString = "";
    String valueString = "";
    String rsXML = "";
    String htValue = "";
    String totalString = "";
    String[] values = new String[3];
    StringBuffer xmlBuffer = new StringBuffer();
    int totKind = 0;
    int othKind = 0;
    double totVol = 0;
    double totPrice = 0;
    double othVol = 0;
    double othPrice = 0;
    try {
      // The arguments 0, 0 are passed to DbUtil.btQuery as given; the result is then read by row
      // index and column name.
      BulkTable bt = DbUtil.btQuery(con, 0, 0, sql);
      int rows = bt.getRowCounts();
      // An empty result still produces every class element and TOTAL, all with zero values, so the
      // output always has the same set of elements.
      if (rows == 0) {
        for (int j = 0; j < className.length; j++) {
          xmlBuffer.append("<" + className[j] + ">\n").
              append("<KINDNUM>").append(0).append("</KINDNUM>\n").
              append("<VOLNUM>").append(0).append("</VOLNUM>\n").
              append("<TOTALPRICE>").append(0.0).append("</TOTALPRICE>\n").
              append("</").append(className[j]).append(">\n");
        }
        xmlBuffer.append("<TOTAL>\n").
            append("<KINDNUM>").append(0).append("</KINDNUM>\n").
            append("<VOLNUM>").append(0).append("</VOLNUM>\n").
            append("<TOTALPRICE>").append(0.0).append("</TOTALPRICE>\n").
            append("</TOTAL>\n");
        rsXML = "<ROWSET>\n<ROW>\n" + xmlBuffer.toString() + "</ROW>\n</ROWSET>\n";
        return rsXML;
      }
      // Volumes and prices are formatted with at most two decimals and no grouping separators,
      // e.g. 1234.567 becomes "1234.57".
      NumberFormat f = NumberFormat.getNumberInstance();
      f.setMaximumFractionDigits(2);
      f.setGroupingUsed(false);
      for (int i = 0; i < rows - 1; i++) {
        int isClass = 0;
        for (int c = 0; c < className.length; c++) {
          // The value is cast to String and compared exactly and case-sensitively, so a null
          // classno throws here and the method returns "-1".
          if (((String)bt.getValue(i, "classno")).equals(className[c])) {
            isClass = 1;
          }
        }
        // Unmatched codes go into running sums, so the value stored under OTHER after the loop is
        // the total of all unmatched rows; e.g. rows with kindnum 2 and 3 give OTHER a kindnum of
        // 5. In this branch null values are not defaulted and throw.
        if (isClass == 0) {
          keyString = "OTHER";
          othKind += Integer.valueOf(bt.getValue(i, "kindnum").toString()).
              intValue();
          othVol += Double.parseDouble(bt.getValue(i, "volnum").toString());
          othPrice += Double.parseDouble(bt.getValue(i, "totalprice").
                                         toString());
          valueString = othKind + "," + othVol + "," + othPrice;
        }
        else {
          keyString = ((String)bt.getValue(i, "classno"));
          // Null columns default to "0" or "0.0" so that all three comma-separated parts can be
          // parsed when the XML is built.
          valueString =
              (bt.getValue(i, "kindnum") == null ? "0" : bt.getValue(i, "kindnum") + "") + "," +
              (bt.getValue(i, "volnum") == null ? "0" : bt.getValue(i, "volnum") + "") + "," +
              (bt.getValue(i, "totalprice") == null ? "0.0" :
               bt.getValue(i, "totalprice") + "");
        }
        valHash.put(keyString, valueString);
      }
      // Iterates className rather than the map, so the element order stays fixed whatever the
      // order of the rows.
      for (int j = 0; j < className.length; j++) {
        if (valHash.containsKey(className[j])) {
          htValue = ((String)valHash.get(className[j]));
          values = htValue.split(",");
          xmlBuffer.append("<" + className[j] + ">\n").
              append("<KINDNUM>").append(values[0]).append("</KINDNUM>\n").
              append("<VOLNUM>").append(f.format(Double.parseDouble(values[1])))
              .append("</VOLNUM>\n").
              append("<TOTALPRICE>").append(f.format(Double.parseDouble(values[
              2]))).append("</TOTALPRICE>\n").
              append("</").append(className[j]).append(">\n");

          // TOTAL is built from the unrounded stored values, including the OTHER sums, so it can
          // differ in the last digit from adding up the displayed, rounded element values.
          totKind += Integer.valueOf(values[0]).intValue();
          totVol += Double.parseDouble(values[1]);
          totPrice += Double.parseDouble(values[2]);
        }
        else {
          // Codes with no row get zero values and add nothing to the totals.
          xmlBuffer.append("<" + className[j] + ">\n").
              append("<KINDNUM>").append(0).append("</KINDNUM>\n").
              append("<VOLNUM>").append(0).append("</VOLNUM>\n").
              append("<TOTALPRICE>").append(0.0).append("</TOTALPRICE>\n").
              append("</").append(className[j]).append(">\n");
        }
      }
      xmlBuffer.append("<TOTAL>\n").
          append("<KINDNUM>").append(totKind).append("</KINDNUM>\n").
          append("<VOLNUM>").append(f.format(totVol)).append("</VOLNUM>\n").
          append("<TOTALPRICE>").append(f.format(totPrice)).append(
          "</TOTALPRICE>\n").
          append("</TOTAL>\n");
      rsXML = "<ROWSET>\n<ROW>\n" + xmlBuffer.toString() + "</ROW>\n</ROWSET>\n";
    }
    catch (Exception e) {
      return "-1";
    }
    finally {
      className = null;
      valHash = null;
      xmlBuffer = null;
    }
    return rsXML;
  }

  /**
   * Does the same per-class aggregation as staXML but returns tab-separated text: a title line
   * after two tabs, a header line from the comma-separated fieldName, one line per class labelled
   * "code|label" with kind, volume and price, and a total line. An exception returns the error
   * prefix followed by the exception message.
   */
  public static String saveReport(Connection con, String sql,
                                  String title, String fieldName) {
    String[] className = new String[]{
      "A",
      "B",
      "C",
      "D",
      "E",
      "F",
      "G",
      "H",
      "I",
      "J",
      "K",
      "N",
      "O",
      "P",
      "Q",
      "R",
      "S",
      "T",
      "U",
      "V",
      "X",
      "Z",
      "other"};
    // Labels are paired with className by index, since each line prints className[j] and cnName[j]
    // together, so both arrays must keep the same length and order.
    String[] cnName = new String[]{
      "马列主义",
      "哲 学",
      "社科总论",
      "政治法律",
      "军 事",
      "经 济",
      "文科教体",
      "语 言",
      "文 学",
      "艺 术",
      "历史地理",
      "自科总论",
      "数 理 化",
      "天文地球",
      "生物科学",
      "医药卫生",
      "农业科学",
      "工业技术",
      "交通运输",
      "航空航天",
      "环境劳保",
      "综合图书",
      "其他"};
    Hashtable valHash = new Hashtable();
    String keyString = "";
    String valueString = "";
    String rsXML = "";
    String htValue = "";
    String totalString = "";
    // fieldName is split on commas only to build the header line; it does not select or reorder
    // the data values.
    String[] fields = fieldName.split(",");
    String[] values = new String[3];
    StringBuffer xmlBuffer = new StringBuffer();
    int totKind = 0;
    int othKind = 0;
    double totVol = 0;
    double totPrice = 0;
    double othVol = 0;
    double othPrice = 0;
    NumberFormat f = NumberFormat.getNumberInstance();
    f.setMaximumFractionDigits(2);
    f.setGroupingUsed(false);
    try {
      // 先列出表头
      for (int z = 0; z < fields.length; z++) {
        xmlBuffer.append(fields[z] + "\t");

      }
      xmlBuffer.append("\n");

      BulkTable bt = DbUtil.btQuery(con, 0, 0, sql);
      int rows = bt.getRowCounts();
      if (rows == 0) {
        for (int j = 0; j < className.length; j++) {
          xmlBuffer.append(className[j] + "|" + cnName[j] + "\t").
              append("0").append("\t").
              append("0").append("\t").
              append("0.0").append("\n");
        }
        // In the empty case one more zero line with the bare other label follows the class lines,
        // and no total line is written.
        xmlBuffer.append("其他\t0\t0\t0.0\n");
      }
      else {
        for (int i = 0; i < rows - 1; i++) {
          int isClass = 0;
          for (int c = 0; c < className.length; c++) {
            if (((String)bt.getValue(i, "classno")).equals(className[c])) {
              isClass = 1;
            }
          }
          if (isClass == 0) {
            // Unmatched codes are stored under lowercase "other", which matches the last className
            // entry here, and they add up in running sums the same way as in staXML.
            keyString = "other";
            othKind += Integer.valueOf(bt.getValue(i, "kindnum").toString()).
                intValue();
            othVol += Double.parseDouble(bt.getValue(i, "volnum").toString());
            othPrice += Double.parseDouble(bt.getValue(i, "totalprice").
                                           toString());
            valueString = othKind + "," + othVol + "," + othPrice;
          }
          else {
            keyString = ((String)bt.getValue(i, "classno"));
            valueString =
                (bt.getValue(i, "kindnum") == null ? "0" : bt.getValue(i, "kindnum") + "") + "," +
                (bt.getValue(i, "volnum") == null ? "0" : bt.getValue(i, "volnum") + "") + "," +
                (bt.getValue(i, "totalprice") == null ? "0.0" :
                 bt.getValue(i, "totalprice") + "");
          }
          valHash.put(keyString, valueString);
        }
        for (int j = 0; j < className.length; j++) {
          if (valHash.containsKey(className[j])) {
            htValue = ((String)valHash.get(className[j]));
            values = htValue.split(",");
            xmlBuffer.append(className[j] + "|" + cnName[j] + "\t").
                append(values[0]).append("\t").
                append(f.format(Double.parseDouble(values[1]))).
                append("\t").
                append(f.format(Double.parseDouble(values[2]))).append("\n");

            totKind += Integer.valueOf(values[0]).intValue();
            totVol += Double.parseDouble(values[1]);
            totPrice += Double.parseDouble(values[2]);
          }
          else {
            xmlBuffer.append(className[j] + "|" + cnName[j] + "\t").
                append("0").append("\t").
                append("0").append("\t").
                append("0.0").append("\n");
          }
        }
        // The total line uses the same two-decimal format as the class lines and is written only
        // when the query returned rows.
        xmlBuffer.append("合计\t").append(totKind).append("\t").
            append(f.format(totVol)).append("\t").
            append(f.format(totPrice)).append("\n");
      }
      rsXML = "\t\t" + title + "\n" + xmlBuffer.toString();
    }
    catch (Exception e) {
      return "发生异常：" + e.getMessage();
    }
    finally {
      className = null;
      valHash = null;
      xmlBuffer = null;
    }
    return rsXML;
  }


  /**
   * Returns one page of the result as tab-separated text: page j, counted from 1, of raws rows,
   * after a title line and a header line from fieldName. Each cell takes the next result column in
   * order, trimmed, and a null becomes a single space. Any exception returns "-1".
   */
  public static String saveList(Connection con, String sql, int j, int raws,
                                String title, String fieldName) {

    StringBuffer stringBuffer = new StringBuffer();
    String[] fields = fieldName.split(",");
    Statement stmt = null;
    ResultSet rs = null;
    try {

      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      ResultSetMetaData rsData = rs.getMetaData();
      int cols = rsData.getColumnCount();

      // 先列出表头
      int recNum = 1;
      for (int z = 0; z < fields.length; z++) {
        stringBuffer.append(fields[z]);
        stringBuffer.append("\t");
      }
      stringBuffer.append("\n");
      // Moves the cursor past earlier pages (j - 1) * raws times; e.g. j = 3 and raws = 20 skips
      // 40 rows, so the page starts at row 41. With j = 1 nothing is skipped.
      for (int k = 0; k < (j - 1) * raws; k++) {
        rs.next();
      }
      int i = 0;
      int k = 1;
      // Reading row raws + 1 ends the loop, so at most raws rows are written; a short last page
      // simply ends with the result set.
      while (rs.next()) {
        i++;
        if (i == raws + 1) {
          k = 0;
          break;
        }
        // Each row after the first starts with a newline and each cell ends with a tab, so the
        // text ends with a tab and no newline after the last row.
        if (recNum > 1) {
          stringBuffer.append("\n");
        }
        for (int h = 1; h <= cols; h++) {
          String columnName = rsData.getColumnName(h);
          // Reading by column name means that when the query returns duplicate column names, JDBC
          // gives the value of the first matching column.
          Object val = rs.getObject(columnName);
          stringBuffer.append(val != null ? val.toString().trim() : " ");
          stringBuffer.append("\t");
        }
        recNum++;
      }

      i = i - k;
    }
    catch (Exception e) {
      return "-1";
    }
    finally {
      // Errors from closing, including a null rs or stmt when the query never ran, are ignored so
      // that the built text or "-1" is still returned.
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }
    return "\t\t\t\t" + title + "\n" + stringBuffer.toString();
  }


  /**
   * Returns the whole result as tab-separated text with a title and a header line, capped at
   * MAX_COUNT rows. Only SQLException becomes "-1"; other runtime exceptions reach the caller.
   */
  public static String saveList(Connection con, String sql, String title, String fieldName)throws
      SQLException {
    StringBuffer stringBuffer = new StringBuffer();
    String[] fields = fieldName.split(",");
    Statement stmt = null;
    ResultSet rs = null;
    int MAX_COUNT = 60000;
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      ResultSetMetaData rsData = rs.getMetaData();
      int cols = rsData.getColumnCount();

      // 先列出表头
      int recNum = 1;
      for (int z = 0; z < fields.length; z++) {
        stringBuffer.append(fields[z]);
        stringBuffer.append("\t");
      }
      stringBuffer.append("\n");

      while (rs.next()) {
        if (recNum > 1) {
          stringBuffer = stringBuffer.append("\n");
        }

        for (int i = 1; i <= cols; i++) {
          String columnName = rsData.getColumnName(i);
          Object val = rs.getObject(columnName);
          stringBuffer.append(val != null ? val.toString().trim() : " ");
          stringBuffer.append("\t");
        }
        // The cap is checked after a row's cells are written, so exactly MAX_COUNT rows appear
        // before the notice line is added and reading stops; with 60001 rows, row 60000 is the
        // last one written.
        if (recNum >= MAX_COUNT) {
          stringBuffer.append("\n\u53ea\u663e\u793a60000\u6761");
          break;
        }
        recNum++;
      }
    }
    catch (SQLException sqlexception) {
      return "-1";
    }
    finally {
      try {
        rs.close();
        stmt.close();
      }
      catch (Exception e) {
      }
    }
    return "\t\t\t\t" + title + "\n" + stringBuffer.toString();

  }


  /**
   * Streams an Excel workbook to servletout. Row 0 holds the title, row 1 the field labels, and
   * data starts at row 2. Cell order comes from the iteration order of columnBeans. The query must
   * supply mergesign, checkrecno, mergerecno, bookrecno, liblocal and singleprice columns.
   * Exceptions are printed to the console and are not rethrown.
   */
  public static void saveListForJD(Connection con, String sql, String title,
                                   String fieldName,
                                   ServletOutputStream servletout, String liblocal,
                                   Set columnBeans) throws SQLException {

    String[] fields = fieldName.split(",");
    Statement stmt = null;
    ResultSet rs = null;

    int MAX_COUNT = 60000;
    try {
      // jxl builds the workbook in memory, so its content reaches servletout only when
      // workbook.write() runs after the row loop.
      WritableWorkbook workbook = Workbook.createWorkbook(servletout);

      WritableFont NormalFont = new WritableFont(WritableFont.ARIAL, 10);
      WritableFont BoldFont = new WritableFont(WritableFont.ARIAL, 14,
          WritableFont.BOLD);
      WritableCellFormat wcf_title = new WritableCellFormat(BoldFont);
      wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
      wcf_title.setAlignment(Alignment.CENTRE);
      wcf_title.setWrap(false);

      WritableCellFormat wcf_left = new WritableCellFormat(NormalFont);
      wcf_left.setVerticalAlignment(VerticalAlignment.CENTRE);
      wcf_left.setAlignment(Alignment.LEFT);
      wcf_left.setWrap(false);

      WritableSheet sheet = workbook.createSheet(title, 0);
      for (int k = 0; k < fields.length; k++) {
        sheet.setColumnView(k, 12);
      }
      // Merges row 0 from column 0 through column min(fields.length, 5); e.g. three fields merge
      // columns 0 to 3, so the title spans at most six columns.
      sheet.mergeCells(0, 0, ( (fields.length > 5) ? 5 : fields.length), 0);
      sheet.addCell(new Label(0, 0, title, wcf_title));
      for (int k = 0; k < fields.length; k++) {
        sheet.addCell(new Label(k, 1, fields[k], wcf_left));
      }

      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      ResultSetMetaData rsData = rs.getMetaData();
      rsData.getColumnCount();

      int iRow = 2;
      int i = 0;
      int num = 0;
      while (rs.next()) {
        num++;
        // When num passes MAX_COUNT a new sheet named title plus its index is added with the same
        // widths, title and labels, and writing starts again at row 2.
        if (num > MAX_COUNT) {
          num = 1;
          i++;
          iRow = 2;
          sheet = workbook.createSheet(title + i, i);
          for (int k = 0; k < fields.length; k++) {
            sheet.setColumnView(k, 12);
          }
          sheet.mergeCells(0, 0, ( (fields.length > 5) ? 5 : fields.length), 0);
          sheet.addCell(new Label(0, 0, title, wcf_title));
          for (int k = 0; k < fields.length; k++) {
            sheet.addCell(new Label(k, 1, fields[k], wcf_left));
          }

        }
        String bookrecno = "";
        String shelfno = "";

        // shelfMap is created anew for each row and only ever holds the current record's entry.
        Hashtable shelfMap = new Hashtable();
        DynaBean account = new DynaBean();
        Iterator it = columnBeans.iterator();
        marcUtil marc = null;
        // Rows that belong to a merged group are skipped unless they are the group's own record:
        // with mergesign 1 and mergerecno "15", a row with checkrecno 15 is kept and one with
        // checkrecno 12 is skipped. Rows whose mergesign is not 1, or whose mergerecno is blank,
        // are kept.
        int mergesign = rs.getInt("mergesign");
        int checkrecno = rs.getInt("checkrecno");
        String mergerecno = rs.getString("mergerecno");
        if (mergerecno != null && mergesign == 1 && !mergerecno.equals("") &&
            !(checkrecno + "").equals(mergerecno.trim())) {
          continue;
        }
        // A marcUtil is built from the connection and this row's bookrecno; the value it returns
        // for "905k" becomes the row's shelfno.
        marc = new marcUtil(con, rs.getString("bookrecno"), "biblios");
        shelfMap.put(rs.getString("bookrecno"), marc.getMarcSubDat("905k"));

        // ordnum adds up the counts of the liblocal entries for the requested location. Entries
        // are split on ";" and each entry on ":"; part 0 is parsed as the count and part 2 is
        // compared with liblocal. E.g. "3:a:L1;2:b:L2" with liblocal "L1" gives 3. An entry with
        // fewer than three parts throws into the outer catch.
        int ordnum = 0;
        String val_str = rs.getString("liblocal");
        if (liblocal != null && !liblocal.equals("")) {
          if (val_str.indexOf(";") != -1) {
            String[] val_str_arr = val_str.split(";");
            for (int j = 0; j < val_str_arr.length; j++) {
              String[] arrtmp = val_str_arr[j].split(":");
              if (arrtmp[2].equals(liblocal)) {
                ordnum += Integer.parseInt(arrtmp[0]);
              }
            }
          }
          else {
            String[] arrtmp = val_str.split(":");
            if (arrtmp[2].equals(liblocal)) {
              ordnum += Integer.parseInt(arrtmp[0]);
            }
          }
        }
        float singleprice = rs.getFloat("singleprice");
        num++;

        // Fills account with one attribute per column bean, reading each value from the result set
        // by the bean's column name; a name that the query does not return throws.
        while (it.hasNext()) {
          String name = "";
          name = ( (TableColumnBean)it.next()).getColumnName();
          Object val = rs.getObject(name);
          if (val == null) {
            val = "";
          }
          // When the location filter matched, the count columns show ordnum; an ordnum of 0 keeps
          // the stored database value.
          if (name.toLowerCase().equals("copies") ||
              name.toLowerCase().equals("ordernum")) {
            if (ordnum == 0) {
              account.setAttr(name, val.toString().trim());
            }
            else {
              account.setAttr(name, String.valueOf(ordnum));
            }

          }
          else if (name.toLowerCase().equals("totalprice")) {
            if (ordnum == 0) {
              account.setAttr(name, val.toString().trim());
            }
            else {
              // The location price is ordnum times the float singleprice, e.g. 3 * 12.5 gives
              // "37.5"; float arithmetic can add extra digits to the text.
              account.setAttr(name, String.valueOf(ordnum * singleprice));
            }

          }
          else if (name.equals("shelfno")) {
            bookrecno = rs.getString("bookrecno");
            shelfno = "";
            try {
              // A null bookrecno throws on trim; the exception is caught and the shelf cell stays
              // empty.
              if (shelfMap.containsKey(bookrecno.trim())) {
                shelfno = (String)shelfMap.get(bookrecno);
              }
            }
            catch (Exception ex) {}
            account.setAttr(name, shelfno);
          }
          else if (name.toLowerCase().equals("checkrecno") ||
                   name.toLowerCase().equals("mergesign") ||
                   name.toLowerCase().equals("mergerecno")) {
          }
          else {
            // The merge-control columns matched just above set no attribute, so their cells are
            // written empty; every other column is copied trimmed.
            account.setAttr(name,
                            (val == null || val.equals("")) ? "" :
                            val.toString().trim());
          }
        }

        // 超出行数上限时结束导出
        if (num > 65500) {
          return;
        }

        String line = "";
        int j = 1;
        Object val = null;
        // A second pass over columnBeans writes the cells, so sheet column j - 1 holds the j-th
        // bean's value, and beans without a stored attribute get an empty cell.
        it = columnBeans.iterator();
        while (it.hasNext()) {
          TableColumnBean bean = (TableColumnBean)it.next();
          val = account.getAttr(bean.getColumnName());
          sheet.addCell(new Label(j - 1, iRow,
                                  val != null ? val.toString().trim() : "",
                                  wcf_left));
          j++;
        }
          servletout.write(line.getBytes("GBK"));
          servletout.flush();

        iRow++;

      }

      // write() must come before close(); this is the only point where the workbook is written to
      // servletout.
      workbook.write();
      workbook.close();

    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("导出EXCEL异常：" + e.toString());
    }
    finally {
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }

  }


  /**
   * Uses the same sheet layout and row rules as saveListForJD, but first resolves shelf numbers
   * and call numbers for every distinct record in the query and keeps them in maps for the row
   * loop. UserLib and the request decide which library's call numbers are used, and the response
   * receives an error page if that lookup fails.
   */
  public static void saveListForJD1(Connection con, String sql, String title,
                                   String fieldName,
                                   ServletOutputStream servletout, String liblocal,
                                   Set columnBeans,String UserLib,HttpServletRequest req,HttpServletResponse res) throws SQLException {

    String[] fields = fieldName.split(",");
    Statement stmt = null;
    ResultSet rs = null;

    int MAX_COUNT = 60000;
    try {
      WritableWorkbook workbook = Workbook.createWorkbook(servletout);

      WritableFont NormalFont = new WritableFont(WritableFont.ARIAL, 10);
      WritableFont BoldFont = new WritableFont(WritableFont.ARIAL, 14,
          WritableFont.BOLD);
      WritableCellFormat wcf_title = new WritableCellFormat(BoldFont);
      wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
      wcf_title.setAlignment(Alignment.CENTRE);
      wcf_title.setWrap(false);

      WritableCellFormat wcf_left = new WritableCellFormat(NormalFont);
      wcf_left.setVerticalAlignment(VerticalAlignment.CENTRE);
      wcf_left.setAlignment(Alignment.LEFT);
      wcf_left.setWrap(false);

      WritableSheet sheet = workbook.createSheet(title, 0);
      for (int k = 0; k < fields.length; k++) {
        sheet.setColumnView(k, 12);
      }
      sheet.mergeCells(0, 0, ( (fields.length > 5) ? 5 : fields.length), 0);
      sheet.addCell(new Label(0, 0, title, wcf_title));
      for (int k = 0; k < fields.length; k++) {
        sheet.addCell(new Label(k, 1, fields[k], wcf_left));
      }

      // Reuses the caller's query from its first lowercase "from" to list each distinct
      // biblios.bookrecno, e.g. "select a, b from biblios where x" becomes "select distinct
      // biblios.bookrecno from biblios where x". The query must contain a lowercase "from" and
      // refer to biblios.
      String cstr = "select distinct biblios.bookrecno " + sql.substring(sql.indexOf("from"));

      //本馆馆藏
      String  localLibcode = "";
      // The location code has its single quotes doubled before it goes into the SQL text; the
      // result of DbUtil.sqlSELECT is used as that location's library code.
      if (liblocal != null && !liblocal.equals("")) {
        String libcodeSQL = "select libcode from  p_local where localcode='" +
                             liblocal.replace("'", "''") + "'";

        localLibcode = DbUtil.sqlSELECT(con, libcodeSQL);

      }


      stmt = null;
      rs = null;
      Hashtable callnoMap = new Hashtable();
      Hashtable shelfMap = new Hashtable();
      String callnoLib = req.getParameter("outCallnoLib");
      try {
        marcUtil marc = null;
        stmt = con.createStatement();
        rs = stmt.executeQuery(cstr);
        while(rs.next()){
            marc=new marcUtil(con,rs.getString("bookrecno"),"biblios");
            shelfMap.put(rs.getString("bookrecno"),marc.getMarcSubDat("905k"));
            // Call-number library choice: for UserLib "999" the outCallnoLib request parameter
            // comes first, then the location's library code, then UserLib; any other UserLib is
            // used directly.
            if (UserLib.equals("999")){
              if (callnoLib!=null && !callnoLib.equals("")){
                callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(callnoLib));
              } else if (localLibcode != null && !localLibcode.equals("")) {

                callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(localLibcode));
              } else {
                callnoMap.put(rs.getString("bookrecno"), marc.getCallnoThisLib(UserLib));
              }
            } else  callnoMap.put(rs.getString("bookrecno"),marc.getCallnoThisLib(UserLib));
        }

      }
      catch (Exception e) {
          con.close();
          xmlUtils.errorHTML(res, "查询出错！", req.getParameter("xslPage"));
          return;
      }

        // These calls sit outside the inner try, so an exception here goes to the outer catch,
        // which prints it.
        rs.close();
        stmt.close();
        stmt = con.createStatement();
        rs = stmt.executeQuery(sql);
        ResultSetMetaData rsData = rs.getMetaData();
        rsData.getColumnCount();


      int iRow = 2;
      int i = 0;
      int num = 0;
      while (rs.next()) {
        num++;
        if (num > MAX_COUNT) {
          num = 1;
          i++;
          iRow = 2;
          sheet = workbook.createSheet(title + i, i);
          for (int k = 0; k < fields.length; k++) {
            sheet.setColumnView(k, 12);
          }
          sheet.mergeCells(0, 0, ( (fields.length > 5) ? 5 : fields.length), 0);
          sheet.addCell(new Label(0, 0, title, wcf_title));
          for (int k = 0; k < fields.length; k++) {
            sheet.addCell(new Label(k, 1, fields[k], wcf_left));
          }

        }
        String bookrecno = "";
        // callno starts empty for each row and is set only when callnoMap has the record, so a
        // record without an entry gets an empty call-number cell.
        String callno = "";
        String shelfno = "";
        DynaBean account = new DynaBean();
        Iterator it = columnBeans.iterator();

        int mergesign = rs.getInt("mergesign");
        int checkrecno = rs.getInt("checkrecno");
        String mergerecno = rs.getString("mergerecno");
        if (mergerecno != null && mergesign == 1 && !mergerecno.equals("") &&
            !(checkrecno + "").equals(mergerecno.trim())) {
          continue;
        }
        int ordnum = 0;
        String val_str = rs.getString("liblocal");
        if (liblocal != null && !liblocal.equals("")) {
          if (val_str.indexOf(";") != -1) {
            String[] val_str_arr = val_str.split(";");
            for (int j = 0; j < val_str_arr.length; j++) {
              String[] arrtmp = val_str_arr[j].split(":");
              if (arrtmp[2].equals(liblocal)) {
                ordnum += Integer.parseInt(arrtmp[0]);
              }
            }
          }
          else {
            String[] arrtmp = val_str.split(":");
            if (arrtmp[2].equals(liblocal)) {
              ordnum += Integer.parseInt(arrtmp[0]);
            }
          }
        }
        float singleprice = rs.getFloat("singleprice");
        num++;

        while (it.hasNext()) {
          String name = "";
          name = ( (TableColumnBean)it.next()).getColumnName();
          Object val = rs.getObject(name);
          if (val == null) {
            val = "";
          }
          if (name.toLowerCase().equals("copies") ||
              name.toLowerCase().equals("ordernum")) {
            if (ordnum == 0) {
              account.setAttr(name, val.toString().trim());
            }
            else {
              account.setAttr(name, String.valueOf(ordnum));
            }

          }
          else if (name.toLowerCase().equals("totalprice")) {
            if (ordnum == 0) {
              account.setAttr(name, val.toString().trim());
            }
            else {
              account.setAttr(name, String.valueOf(ordnum * singleprice));
            }

          }
          else if (name.equals("shelfno")) {
            bookrecno = rs.getString("bookrecno");
            shelfno = "";
            try {
              if (shelfMap.containsKey(bookrecno.trim())) {
                shelfno = (String)shelfMap.get(bookrecno);
              }
            }
            catch (Exception ex) {}
            account.setAttr(name, shelfno);
          } 
          else if (name.equals("callno")) {
            bookrecno = rs.getString("bookrecno");
            try {
              if (callnoMap.containsKey(bookrecno.trim())) {
                callno = (String)callnoMap.get(bookrecno);
              }
            }
            catch (Exception ex) {}
            account.setAttr(name, callno);
          } 
          else if (name.toLowerCase().equals("checkrecno") ||
                   name.toLowerCase().equals("mergesign") ||
                   name.toLowerCase().equals("mergerecno")) {
          }
          else {
            account.setAttr(name,
                            (val == null || val.equals("")) ? "" :
                            val.toString().trim());
          }
        }

        // 超出行数上限时结束导出
        if (num > 65500) {
          return;
        }

        String line = "";
        int j = 1;
        Object val = null;
        it = columnBeans.iterator();
        while (it.hasNext()) {
          TableColumnBean bean = (TableColumnBean)it.next();
            val = account.getAttr(bean.getColumnName());
          sheet.addCell(new Label(j - 1, iRow,
                                  val != null ? val.toString().trim() : "",
                                  wcf_left));
          j++;
        }
          servletout.write(line.getBytes("GBK"));
          servletout.flush();

        iRow++;

      }

      workbook.write();
      workbook.close();

    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("导出EXCEL异常：" + e.toString());
    }
    finally {
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }

  }


  /**
   * Writes the full result set to an Excel workbook on servletout: the title in row 0, the
   * fieldName labels in row 1, and every result column in query order from row 2. It has no column
   * beans and no row filtering. Exceptions are printed and not rethrown.
   */
  public static void saveList(Connection con, String sql, String title,
                              String fieldName,
                              ServletOutputStream servletout) throws
      SQLException {

    String[] fields = fieldName.split(",");
    Statement stmt = null;
    ResultSet rs = null;

    int MAX_COUNT = 60000;
    try {
      WritableWorkbook workbook = Workbook.createWorkbook(servletout);

      WritableFont NormalFont = new WritableFont(WritableFont.ARIAL, 10);
      WritableFont BoldFont = new WritableFont(WritableFont.ARIAL, 14,
          WritableFont.BOLD);
      WritableCellFormat wcf_title = new WritableCellFormat(BoldFont);
      wcf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
      wcf_title.setAlignment(Alignment.CENTRE);
      wcf_title.setWrap(false);

      WritableCellFormat wcf_left = new WritableCellFormat(NormalFont);
      wcf_left.setVerticalAlignment(VerticalAlignment.CENTRE);
      wcf_left.setAlignment(Alignment.LEFT);
      wcf_left.setWrap(false);

      WritableSheet sheet = workbook.createSheet(title, 0);
      for (int k = 0; k < fields.length; k++) {
        sheet.setColumnView(k, 12);
      }
      sheet.mergeCells(0, 0, ( (fields.length > 5) ? 5 : fields.length), 0);
      sheet.addCell(new Label(0, 0, title, wcf_title));
      for (int k = 0; k < fields.length; k++) {
        sheet.addCell(new Label(k, 1, fields[k], wcf_left));
      }

      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      ResultSetMetaData rsData = rs.getMetaData();
      int cols = rsData.getColumnCount();

      int iRow = 2;
      int i = 0;
      int num = 0;
      while (rs.next()) {
        num++;
        // num restarts at 1 because the row that caused the switch is written on the new sheet at
        // row 2; e.g. row 60001 opens sheet "title1", then "title2" follows, and so on.
        if (num > MAX_COUNT) {
          num = 1;
          i++;
          iRow = 2;
          sheet = workbook.createSheet(title + i, i);
          for (int k = 0; k < fields.length; k++) {
            sheet.setColumnView(k, 12);
          }
          sheet.mergeCells(0, 0, ( (fields.length > 5) ? 5 : fields.length), 0);
          sheet.addCell(new Label(0, 0, title, wcf_title));
          for (int k = 0; k < fields.length; k++) {
            sheet.addCell(new Label(k, 1, fields[k], wcf_left));
          }

        }

        // The labels are not matched to result columns; column j - 1 gets the j-th result column
        // whatever the labels say.
        for (int j = 1; j <= cols; j++) {
          String columnName = rsData.getColumnName(j);
          Object val = rs.getObject(columnName);
          sheet.addCell(new Label(j - 1, iRow,
                                  val != null ? val.toString().trim() : "",
                                  wcf_left));
        }
        iRow++;

      }

      workbook.write();
      workbook.close();

    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("导出EXCEL异常：" + e.toString());
    }
    finally {
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }

  }

  /**
   * Works like the four-argument saveList, with the same 60000-row cap, except that the fifth
   * result column is shown as a location name looked up in the getP_local_Name map, and an unknown
   * code is printed as it is. A null fifth column gives an empty cell, not a space.
   */
  public static String saveListYT(Connection con, String sql, String title,
                                  String fieldName) throws SQLException {
    StringBuffer stringBuffer = new StringBuffer();
    String[] fields = fieldName.split(",");
    Statement stmt = null;
    ResultSet rs = null;
    int MAX_COUNT = 60000;
    // The code-to-name map is loaded once per call on the same connection, before the main query
    // runs.
    Hashtable localNames=getP_local_Name(con);
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      ResultSetMetaData rsData = rs.getMetaData();
      int cols = rsData.getColumnCount();
      // 先列出表头
      int recNum = 1;
      for (int z = 0; z < fields.length; z++) {
        stringBuffer.append(fields[z]);
        stringBuffer.append("\t");
      }
      stringBuffer.append("\n");
      while (rs.next()) {
        if (recNum > 1) {
          stringBuffer = stringBuffer.append("\n");
        }
        for (int i = 1; i <= cols; i++) {
          String columnName = rsData.getColumnName(i);
          Object val = rs.getObject(columnName);
          //第5列的馆藏地代码替换为名称
          if(i==5){
            if (val == null) {
              val = "";
            }
            String codeTmp=val.toString().trim();
            String name="";
            if(localNames.containsKey(codeTmp)){
              name=(String)localNames.get(codeTmp);
            }else{
              name=codeTmp;
            }
            stringBuffer.append(name);
            stringBuffer.append("\t");
          }
          else{
            stringBuffer.append(val != null ? val.toString().trim() : " ");
            stringBuffer.append("\t");
          }
        }
        if (recNum >= MAX_COUNT) {
          stringBuffer.append("\n\u53ea\u663e\u793a60000\u6761");
          break;
        }
        recNum++;
      }
    }catch (SQLException sqlexception) {
      sqlexception.printStackTrace();
      return "-1";
    }finally {
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }
    return "\t\t\t\t" + title + "\n" + stringBuffer.toString();
  }

  /**
   * Reads every localcode and name pair from p_local into a Hashtable keyed by code; a later row
   * with the same code replaces the earlier one. On SQLException the stack trace is printed and
   * the entries read so far, possibly none, are returned. Hashtable refuses null keys and values,
   * so a null localcode or name raises a NullPointerException that this method does not catch.
   */
  public static Hashtable getP_local_Name(Connection con) {
    Statement stmt = null;
    ResultSet rs = null;
    Hashtable obj = new Hashtable();
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery("select localcode,name from p_local");
      while (rs.next()) {
        String code = rs.getString("localcode");
        String name = rs.getString("name");
        obj.put(code, name);
      }
    }
    catch (SQLException sqlexception) {
      sqlexception.printStackTrace();
    }
    finally {
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }
    return obj;
  }


}
