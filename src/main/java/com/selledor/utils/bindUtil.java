/*
 * Manages bound volumes of serial issues. Checked-in issue records (ser_check) are grouped into
 * bound items (ser_bind) and linked through ser_bindlink, and their year, volume and issue numbers
 * become a compact volume text; a bound item can later be sent into holding as a shelf copy.
 * Identifier lists travel packed in strings, with ']]' between fields and '[[' between records,
 * the same separators the code splits DbUtil.sqlSELECT results on. Saving inserts binds, raises
 * each issue's bind count and adds links; editing re-derives the volume text and resyncs links and
 * issue states; deleting removes binds and links, then resets issues nothing links any more.
 * Screens get their data as hand-built XML wrapped in RETURN elements, and no state is kept
 * between calls.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Static helper with no fields; every call runs its own queries on the Connection it receives.
 */
public final class bindUtil
{

  /**
   * Builds the volume text for a set of issues. checks is a ']]'-separated list of ser_check
   * numbers placed straight into an IN list, so each entry must be a bare number. Rows are grouped
   * by year, then by volume; getVolStr summarises each volume, volumes of a year are joined with
   * ';' and combined with the year by getYearStr, and years are joined with ';'. Example: year
   * 2020, volume 1, issues 1,2,3,5 outside isZjlib mode gives 'v.1,no.1-3,5,2020'.
   */
  public static String getBindString(Connection conn, String checks)

  throws SQLException
  {
    // The configuration is loaded from this connection first, and the isZjlib flag is read only
    // after that.
    LibraryConfig.loadConfig(conn);

    int isZjlib = LibraryConfig.getIsZjlib();

    // split drops trailing empty strings, so a trailing ']]' adds no empty element to the IN list.
    String[] check = checks.split("]]");

    String sql = "SELECT year,trim(vol) as vol,nosum,serno FROM ser_check WHERE checkrecno IN (";

    for (int i = 0; i < check.length; i++)
    {
      if (i > 0)
      {
        sql = sql + ",";
      }
      sql = sql + check[i];
    }

    // The ordering decides the grouping: getVolStr collapses only consecutive numbers and the
    // split helpers merge only adjacent rows. isZjlib 1 sorts by issue number with length first,
    // so '9' comes before '10'; otherwise volume sorts first so each volume's rows are contiguous.
    if (isZjlib == 1)
    {
      sql = sql + ") ORDER BY length(serno),serno,nosum";
    }
    else
    {
      sql = sql + ") ORDER BY trim(vol),length(serno),serno";
    }

    // Each row holds year, trimmed vol, nosum and serno in that order; rows are split on '[[' and
    // columns on ']]' below.
    String all = DbUtil.sqlSELECT(conn, sql);

    String volstr = "";
    String yearstr = "";
    String bindstr = "";

    String[] years = splitByYear(all);
    for (int i = 0; i < years.length; i++)
    {
      // Reset per year so the volumes of one year do not carry into the next.
      volstr = "";
      String[] vols = splitByVol(years[i].trim(), isZjlib);
      for (int j = 0; j < vols.length; j++)
      {
        if (volstr.length() > 0) {
          volstr = volstr + ";";
        }

        volstr = volstr + getVolStr(vols[j], isZjlib);
      }

      // The year itself comes from the first row of the group.
      yearstr = getYearStr(years[i], volstr);
      if (bindstr.length() > 0) {
        bindstr = bindstr + ";";
      }

      bindstr = bindstr + yearstr;
    }

    return bindstr;
  }

  /**
   * Creates one ser_bind row per bound copy. binds[i] holds the ']]'-separated check numbers bound
   * into copy i, and barcodes, seriesPrices, volInfo and regnos are read at the same index, so
   * each needs at least as many entries as copies made. Title record, source, media type and call
   * number come from the first check of binds[0]. Returns the refreshed check list for that
   * check's order.
   */
  public static String saveBind(seriesCheckUtil seriescheckutil, Connection con, String libcode, String man, String[] binds, String[] barcodes, String batchno, String bindcost, String bindcopys, String callno, String cirtype, String local, String bindinfo, String[] volInfo, int remonth, String[] seriesPrices, String currency, String vendorno, String[] regnos)

  throws SQLException
  {
    // The copy count is capped at binds.length: bindcopys '5' with three binds makes three rows. A
    // blank count gives 0 rows, while the base data below is still read.
    int copys = getInt(bindcopys);
    if (copys > binds.length) {
      copys = binds.length;
    }
    int[] bindrecnos = new int[copys];

    // Columns in order: bookrecno, vendorno, finsource, booksource, mediatype, bindinfo,
    // orderrecno; index 2 therefore holds finsource.
    String[] base = getBaseInfo(con, binds[0]);
    String bookrecno = base[0];

    String budgetno = base[2];
    String booksource = base[3];
    String mediatype = base[4];
    String orderrecno = base[6];

    String newcallno = kindnoUtil.getCallno(con, libcode, bookrecno, callno);

    // Values shared by all copies are written into the statement text; only seven per-copy values
    // are placeholders: 1 bindrecno, 2 barcode, 3 curprice, 4 price, 5 local, 6 volinfo, 7 regno.
    // BINDSTAT starts at 1 and BINDTIME is the database clock.
    String sql = "INSERT INTO ser_bind  (BINDRECNO,BARCODE,BOOKRECNO,  LIBCODE\t,VENDORNO,BATCHNO,  CURPRICE,PRICE,LOCAL,  BOOKSOURCE,MEDIATYPE,BINDINFO,  VOLINFO , CALLNO , BINDSTAT,BINDMAN,BINDTIME, \tCIRTYPE,CURRENCY,REGNO)  VALUES (?,?," + bookrecno + "," + "'" + StringUtil.changeForSafeSql(libcode) + "','" + StringUtil.changeForSafeSql(vendorno) + "','" + StringUtil.changeForSafeSql(batchno) + "',?,?,?," + "'" + StringUtil.changeForSafeSql(booksource) + "','" + StringUtil.changeForSafeSql(mediatype) + "','" + StringUtil.changeForSafeSql(bindinfo) + "',"
      + " ?, '" + StringUtil.changeForSafeSql(newcallno) + "'," + " 1 , '" + StringUtil.changeForSafeSql(man) + "',SYSDATE," + "'" + StringUtil.changeForSafeSql(cirtype) + "'," + "'" + StringUtil.changeForSafeSql(currency) + "',?" + " )";

    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement(sql);
      for (int i = 0; i < copys; i++)
      {
        // The number is drawn from ser_bind_sq before batching and kept, because the link rows
        // written after the batch need it.
        bindrecnos[i] = getBindRecno(con);
        pstmt.setInt(1, bindrecnos[i]);
        pstmt.setString(2, barcodes[i]);

        // A blank or zero price falls back to the summed singleprice of the copy's checks, and the
        // bind cost is added on top: blank price, checks at 12.5 and 12.5 and bindcost '8' give
        // curprice 25 and price 33.
        double curprice = getDouble(seriesPrices[i]);
        if (curprice == 0.0D)
        {
          curprice = getBindPrice(con, binds[i]);
        }
        pstmt.setDouble(3, curprice);
        pstmt.setDouble(4, curprice + getDouble(bindcost));

        // The same location is stored for every copy.
        pstmt.setString(5, local);
        pstmt.setString(6, volInfo[i]);
        pstmt.setString(7, regnos[i]);

        pstmt.addBatch();
      }

      // All rows go in as one batch before any count or link update, so a failing insert skips
      // those updates.
      pstmt.executeBatch();

      // addBindLinks catches its own SQLException and updBindnum ignores the batchDML result, so
      // link or count failures are not reported to the caller.
      for (int i = 0; i < copys; i++)
      {
        updBindnum(con, binds[i]);

        addBindLinks(con, bindrecnos[i], binds[i]);
      }
    }
    catch (SQLException e)
    {
      // The error is printed and rethrown; the finally block closes the statement in both cases.
      System.out.println(e.toString());
      System.out.println("插入装订信息失败！");
      throw e;
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
    return seriescheckutil.listCheck1(con, orderrecno, remonth);
  }

  /**
   * Rewrites an existing bind from the edit form. The volume text is not taken from the caller but
   * regenerated from checks by getBindString, and the call number is recomputed for the bind's
   * stored title record. Links are then resynced to the new check list before the list is
   * returned.
   */
  public static String updBind(Connection con, String libcode, String bindrecno, String checks, String barcode, String price, String local, String cirtype, String callno, String bindinfo, String isOnlyBind, String regno)

  throws SQLException
  {
    // bookrecno is read from the bind row, so the title of a bind cannot change here.
    String bookrecno = DbUtil.sqlSELECT(con, "SELECT bookrecno FROM ser_bind WHERE bindrecno = " + bindrecno);

    String newcallno = kindnoUtil.getCallno(con, libcode, bookrecno, callno);
    String volinfo = getBindString(con, checks);

    // price passes through getDouble, so blank or unparsable text stores 0; bindrecno passes
    // through getInt, which throws NumberFormatException on non-numeric text.
    String sql = "UPDATE ser_bind SET  price = " + getDouble(price) + " ," + " barcode = '" + StringUtil.changeForSafeSql(barcode) + "'," + " volinfo = '" + StringUtil.changeForSafeSql(volinfo) + "'," + " local = '" + StringUtil.changeForSafeSql(local) + "'," + " callno = '" + StringUtil.changeForSafeSql(newcallno) + "'," + " cirtype = '" + StringUtil.changeForSafeSql(cirtype) + "', " + " bindinfo = '" + StringUtil.changeForSafeSql(bindinfo) + "', " + " regno = '" + StringUtil.changeForSafeSql(regno) + "' " + " WHERE bindrecno = " + getInt(bindrecno);

    DbUtil.batchDML(con, sql);

    // Runs after the row update; besides links it also resets unlinked issues and marks newly
    // linked ones.
    updBindLinks(con, getInt(bindrecno), checks);

    return listBind(con, libcode, bookrecno, isOnlyBind);
  }

  /**
   * Collects what the edit form shows: the bind row, the issues linked to it, every issue of the
   * same title in libcode, and the location, circulation type and bind-info code lists, each
   * ROWSET cut free of leading text by bareXML.
   */
  public static String editBind(Connection con, String libcode, String bindrecno)
  throws SQLException
  {
    String sql = "SELECT bindrecno,barcode,bookrecno, libcode,vendorno,batchno,  currency,curprice,price,  local,cirtype,booksource,  mediatype,bindinfo,bindstat,  bindman,bindtime,checkman,  checktime,volinfo,callno,regno  FROM ser_bind WHERE bindrecno = " + bindrecno;

    String bindinfo = DbUtil.xmlQuery(con, sql);

    // Ordering by year and then seqnum keeps the linked issues in sequence.
    String sql2 = "SELECT c.checkrecno,c.year,c.vol,c.serno,c.nosum,TO_CHAR(c.checkdate,'YYYY-MM-DD') checkdate  FROM ser_bindlink l , ser_check c  WHERE c.checkrecno = l.checkrecno  AND l.bindrecno = " + bindrecno + " ORDER BY year,seqnum";

    String linkinfo = DbUtil.xmlQuery(con, sql2);

    // Not limited to unbound issues: every check of the title in libcode is listed, so the form
    // can pick any of them.
    String sql3 = "SELECT c.checkrecno,c.year,c.vol,c.serno,c.nosum,TO_CHAR(c.checkdate,'YYYY-MM-DD') checkdate  FROM ser_bind b , ser_check c  WHERE c.bookrecno = b.bookrecno  AND c.libcode = '" + libcode + "' " + " AND b.bindrecno = " + bindrecno + " ORDER BY year,seqnum";

    String alllinkinfo = DbUtil.xmlQuery(con, sql3);

    paraUtil parautil = new paraUtil();

    // These lists use the libcode stored on the bind, not the libcode parameter.
    parautil.setLibCode(DbUtil.sqlSELECT(con, "SELECT libcode FROM ser_bind WHERE bindrecno = " + bindrecno));

    String locallist = parautil.getLocalList(con);
    String cirtypelist = parautil.getCirtypeList(con);
    String bindinfolist = "";
    bindinfolist = DbUtil.xmlQuery(con, "select * from p_bindinfo");

    String ret = "<RETURN>\n<BINDRECNO>" + bindrecno + "</BINDRECNO>\n" + "<LOCALLIST>" + locallist + "</LOCALLIST>\n" + "<CIRTYPELIST>" + cirtypelist + "</CIRTYPELIST>\n" + "<BINDINFOLIST>" + bareXML(bindinfolist) + "</BINDINFOLIST>\n" + "<BINDINFO>" + bareXML(bindinfo) + "</BINDINFO>\n" + "<LINKINFO>" + bareXML(linkinfo) + "</LINKINFO>\n" + "<ALLLINKINFO>" + bareXML(alllinkinfo) + "</ALLLINKINFO>\n" + "</RETURN>";

    return ret;
  }

  /**
   * Sends several binds in one call. Records are separated by '[[' and fields by ']]': bindrecno,
   * barcode, local, cirtype, volinfo, then optional bindinfo and regno; the field count picks the
   * send overload. Each record yields a ROW with the code from send (0 done, 2 barcode held by
   * another holding, 9 failed), its bindrecno and barcode.
   */
  public static String sendBind(Connection con, String bindstr, String isSend)

  throws SQLException
  {
    String xmlString = "";

    String[] item = bindstr.split("\\[\\[");

    for (int i = 0; i < item.length; i++)
    {
      String[] secs = item[i].split("]]");

      // Every non-empty record needs at least five fields, since the last branch reads secs[4].
      // Trailing empty fields are dropped by split, so a record ending in an empty regno counts as
      // six fields and goes to the bindinfo overload.
      if (secs.length > 0)
      {
        int code;
        if (secs.length > 6)
          code = send(con, secs[0], secs[1], secs[2], secs[3], secs[4], secs[5], secs[6], isSend);
        else if (secs.length > 5)
          code = send(con, secs[0], secs[1], secs[2], secs[3], secs[4], secs[5], isSend);
        else {
          code = send(con, secs[0], secs[1], secs[2], secs[3], secs[4], isSend);
        }
        xmlString = xmlString + "<ROW>\n" + "<CODE>" + code + "</CODE>\n" + "<BINDRECNO>" + secs[0] + "</BINDRECNO>\n" + "<BARCODE>" + secs[1] + "</BARCODE>\n" + "</ROW>\n";
      }
    }

    xmlString = "<RETURN>" + xmlString + "</RETURN>";

    return xmlString;
  }

  /**
   * Lists a title's binds in libcode including REGNO; isOnlyBind '1' limits it to bindstat 1,
   * while null or any other value lists all.
   */
  public static String listBind(Connection con, String libcode, String bookrecno, String isOnlyBind)

  throws SQLException
  {
    String xmlString = "";

    String sql = "SELECT BINDRECNO,BARCODE,VOLINFO,BOOKRECNO,  LIBCODE, BATCHNO,PRICE,LOCAL,CIRTYPE,BINDINFO, BINDSTAT,BINDMAN, TO_CHAR(BINDTIME,'YYYY-MM-DD') bindtime, CHECKMAN, TO_CHAR(CHECKTIME,'YYYY-MM-DD') checktime,  REGNO  FROM ser_bind  WHERE libcode = '" + StringUtil.changeForSafeSql(libcode) + "'" + " AND bookrecno ='" + StringUtil.changeForSafeSql(bookrecno) + "'";

    if ((isOnlyBind != null) && (isOnlyBind.equals("1"))) {
      sql = sql + " AND bindstat=1";
    }

    xmlString = DbUtil.xmlQuery(con, sql);
    paraUtil parautil = new paraUtil();
    parautil.setLibCode(libcode);

    String locallist = parautil.getLocals(con);
    String cirtypelist = parautil.getCirtypes(con);
    String bindinfolist = "";
    bindinfolist = DbUtil.xmlQuery(con, "select * from p_bindinfo");

    String ret = "<RETURN><BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "<LIBCODE>" + libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist + "</LOCALLIST>\n" + "<CIRTYPELIST>" + cirtypelist + "</CIRTYPELIST>\n" + "<BINDINFOLIST>" + bareXML(bindinfolist) + "</BINDINFOLIST>\n" + "<BINDLIST>" + bareXML(xmlString) + "</BINDLIST>" + "</RETURN>";

    return ret;
  }

  /**
   * Same listing without the bindstat filter and without REGNO; deleteBind returns it when asked
   * to delete nothing.
   */
  public static String listBind(Connection con, String libcode, String bookrecno)

  throws SQLException
  {
    String xmlString = "";

    String sql = "SELECT BINDRECNO,BARCODE,VOLINFO,BOOKRECNO,  LIBCODE, BATCHNO,PRICE,LOCAL,CIRTYPE,BINDINFO, BINDSTAT,BINDMAN, TO_CHAR(BINDTIME,'YYYY-MM-DD') bindtime, CHECKMAN, TO_CHAR(CHECKTIME,'YYYY-MM-DD') checktime  FROM ser_bind  WHERE libcode = '" + StringUtil.changeForSafeSql(libcode) + "'" + " AND bookrecno ='" + StringUtil.changeForSafeSql(bookrecno) + "'";

    xmlString = DbUtil.xmlQuery(con, sql);
    paraUtil parautil = new paraUtil();
    parautil.setLibCode(libcode);

    String locallist = parautil.getLocals(con);
    String cirtypelist = parautil.getCirtypes(con);
    String bindinfolist = "";
    bindinfolist = DbUtil.xmlQuery(con, "select * from p_bindinfo");

    String ret = "<RETURN><BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "<LIBCODE>" + libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist + "</LOCALLIST>\n" + "<CIRTYPELIST>" + cirtypelist + "</CIRTYPELIST>\n" + "<BINDINFOLIST>" + bareXML(bindinfolist) + "</BINDINFOLIST>\n" + "<BINDLIST>" + bareXML(xmlString) + "</BINDLIST>" + "</RETURN>";

    return ret;
  }

  /**
   * Builds the bind rows by hand so an empty barcode can be filled in for display. When the user's
   * p_ser_para row has isbindcheck_autobar '1' and a barcode area, each bind without a barcode
   * gets one from getCurBarcode plus an ISAUTOGET flag; this method writes nothing to ser_bind.
   */
  public static String listBind(Connection con, String libcode, String bookrecno, UserSession us, String isOnlyBind)
  throws SQLException
  {
    String xmlString = "";

    String sql = "SELECT BINDRECNO,BARCODE,VOLINFO,BOOKRECNO,  LIBCODE, BATCHNO,PRICE,LOCAL,CIRTYPE,BINDINFO, BINDSTAT,BINDMAN, TO_CHAR(BINDTIME,'YYYY-MM-DD') bindtime, CHECKMAN, TO_CHAR(CHECKTIME,'YYYY-MM-DD') checktime,regno  FROM ser_bind  WHERE libcode = '" + StringUtil.changeForSafeSql(libcode) + "'" + " AND bookrecno ='" + StringUtil.changeForSafeSql(bookrecno) + "'";

    if ((isOnlyBind != null) && (isOnlyBind.equals("1"))) {
      sql = sql + " AND bindstat=1";
    }
    String barcodeSQL = "select barcodeareano,isbindcheck_autobar from p_ser_para where loginid='" + us.getLoginID() + "'";
    String str = DbUtil.sqlSELECT(con, barcodeSQL);
    String areano = "";
    String isbind_autobar = "";
    if ((str != null) && (!str.equals(""))) {
      // Guards the index below: split drops trailing empty strings, so 'A]]' alone would give one
      // element, while 'A]]]]ww' gives 'A', '' and 'ww', leaving array[1] empty rather than
      // missing.
      str = str + "]]ww";
      String[] array = str.split("]]");
      areano = array[0];
      isbind_autobar = array[1];
      // The area is kept only when automatic barcodes are switched on with exactly '1'.
      if (!isbind_autobar.equals("1")) {
        areano = "";
      }
    }
    seriesCheckUtil seriesUtil = new seriesCheckUtil();
    Statement s = null;
    ResultSet res = null;
    try {
      s = con.createStatement();
      res = s.executeQuery(sql);
      StringBuffer strBuff = new StringBuffer();
      strBuff.append("<ROWSET>");
      while (res.next()) {
        strBuff.append("\n<ROW><BINDRECNO>" + StringUtil.getEmptyStringIfNull(res.getString("BINDRECNO")) + "</BINDRECNO>");

        String barcode = StringUtil.getEmptyStringIfNull(res.getString("BARCODE"));
        // Called once for each bind lacking a barcode; an empty result leaves the element empty
        // and sets no flag.
        if ((barcode.equals("")) && (!areano.trim().equals(""))) {
          barcode = seriesUtil.getCurBarcode(con, areano, us);
          if (!barcode.equals("")) {
            strBuff.append("<ISAUTOGET>true</ISAUTOGET>");
          }
        }
        strBuff.append("<BARCODE>" + barcode + "</BARCODE>");
        strBuff.append("<VOLINFO>" + StringUtil.getEmptyStringIfNull(res.getString("VOLINFO")) + "</VOLINFO>");

        strBuff.append("<BOOKRECNO>" + StringUtil.getEmptyStringIfNull(res.getString("BOOKRECNO")) + "</BOOKRECNO>");

        strBuff.append("<PRICE>" + StringUtil.getEmptyStringIfNull(res.getString("PRICE")) + "</PRICE>");

        strBuff.append("<LOCAL>" + StringUtil.getEmptyStringIfNull(res.getString("LOCAL")) + "</LOCAL>");

        strBuff.append("<CIRTYPE>" + StringUtil.getEmptyStringIfNull(res.getString("CIRTYPE")) + "</CIRTYPE>");

        strBuff.append("<BINDINFO>" + StringUtil.getEmptyStringIfNull(res.getString("BINDINFO")) + "</BINDINFO>");

        strBuff.append("<BINDSTAT>" + StringUtil.getEmptyStringIfNull(res.getString("BINDSTAT")) + "</BINDSTAT>");

        strBuff.append("<BINDMAN>" + StringUtil.getEmptyStringIfNull(res.getString("BINDMAN")) + "</BINDMAN>");

        strBuff.append("<BINDTIME>" + StringUtil.getEmptyStringIfNull(res.getString("BINDTIME")) + "</BINDTIME>");

        strBuff.append("<CHECKMAN>" + StringUtil.getEmptyStringIfNull(res.getString("CHECKMAN")) + "</CHECKMAN>");

        strBuff.append("<CHECKTIME>" + StringUtil.getEmptyStringIfNull(res.getString("CHECKTIME")) + "</CHECKTIME>");

        strBuff.append("<REGNO>" + StringUtil.getEmptyStringIfNull(res.getString("REGNO")) + "</REGNO>");

        strBuff.append("</ROW>");
      }

      strBuff.append("</ROWSET>");
      xmlString = strBuff.toString();
    } catch (SQLException sqe) {
      System.out.print(sqe.toString());
    }
    finally
    {
      // Result set closes before its statement, whether or not the query failed.
      if (res != null) {
        res.close();
        res = null;
      }
      if (s != null) {
        s.close();
        s = null;
      }
    }

    paraUtil parautil = new paraUtil();
    parautil.setLibCode(libcode);

    String locallist = parautil.getLocals(con);
    String cirtypelist = parautil.getCirtypes(con);
    String bindinfolist = "";
    bindinfolist = DbUtil.xmlQuery(con, "select * from p_bindinfo");

    String ret = "<RETURN><BOOKRECNO>" + bookrecno + "</BOOKRECNO>" + "<LIBCODE>" + libcode + "</LIBCODE>" + "<LOCALLIST>" + locallist + "</LOCALLIST>\n" + "<CIRTYPELIST>" + cirtypelist + "</CIRTYPELIST>\n" + "<BINDINFOLIST>" + bareXML(bindinfolist) + "</BINDINFOLIST>\n" + "<BINDLIST>" + bareXML(xmlString) + "</BINDLIST>" + "</RETURN>";

    return ret;
  }

  /**
   * Deletes binds and their links, then frees issues no bind links any more. rows holds bindrecno
   * values placed straight into the IN lists. Returns '-1' when the delete batch reports failure,
   * otherwise the refreshed list.
   */
  public static String deleteBind(Connection con, String libcode, String bookrecno, String[] rows, String isOnlyBind)
  throws SQLException
  {
    // With no rows nothing is deleted and the unfiltered three-argument listing is returned, so
    // isOnlyBind has no effect here.
    if (rows.length == 0) {
      return listBind(con, libcode, bookrecno);
    }

    // The linked check numbers must be read before the links are deleted, because they are needed
    // afterwards to reset issue states.
    String delsql = " SELECT checkrecno FROM ser_bindlink  WHERE bindrecno IN (";
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) {
        delsql = delsql + ",";
      }
      delsql = delsql + rows[i];
    }
    delsql = delsql + ")";
    String dels = DbUtil.sqlSELECT(con, delsql);
    String sql = "DELETE ser_bind WHERE  bindrecno IN (";
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) {
        sql = sql + ",";
      }
      sql = sql + rows[i];
    }
    sql = sql + ")";

    // Both deletes go to batchDML as one string joined by ']]', the statement separator used with
    // batchDML throughout this class.
    sql = sql + "]]";

    sql = sql + "DELETE ser_bindlink WHERE  bindrecno IN (";
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) {
        sql = sql + ",";
      }
      sql = sql + rows[i];
    }
    sql = sql + ")";

    String xmlString = DbUtil.batchDML(con, sql);

    if (xmlString.equals("-1")) {
      return "-1";
    }

    // Only removed issues are passed; ones still linked from another bind keep their state because
    // updateCheckState tests for remaining links.
    updateCheckState(con, dels, "");

    return listBind(con, libcode, bookrecno, isOnlyBind);
  }

  /**
   * Reports which of the given binds already have holding records; an empty string means none do.
   * Column separators become '&lt;->' and row separators '&lt;BR>', so '12]]B1 [[ 13]]B2' turns
   * into '12&lt;->B1 &lt;BR> 13&lt;->B2'.
   */
  public static String checkBind(Connection con, String[] rows)

  throws SQLException
  {
    if (rows.length == 0) {
      return "";
    }

    String sql = "SELECT bindrecno,barcode FROM holding WHERE  bindrecno IN (";
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) {
        sql = sql + ",";
      }
      sql = sql + rows[i];
    }
    sql = sql + ")";

    String xmlString = DbUtil.sqlSELECT(con, sql);

    if (xmlString.trim().length() == 0) {
      return "";
    }

    xmlString = xmlString.replaceAll("]]", "&lt;->");

    xmlString = xmlString.replaceAll("\\[\\[", "&lt;BR>");

    return xmlString;
  }

  /**
   * Cuts any text before the first '<ROWSET' so the rows can be nested in a larger reply; if the
   * marker is missing or already first, the input comes back unchanged. holds must not be null.
   */
  private static String bareXML(String holds)
  {
    String sret = holds;
    int pos = holds.indexOf("<ROWSET");
    if (pos > 0) {
      sret = holds.substring(pos);
    }

    return sret;
  }

  /**
   * Pushes one bind into holding. Returns 9 when the bind is missing or a write fails, 2 when the
   * barcode belongs to a holding other than this bind's, else 0. The bind row is updated first;
   * then an existing holding is refreshed, or with isSend 'true' a new one is inserted, and with
   * isSend 'true' the bind moves from bindstat 1 to 9.
   */
  public static int send(Connection con, String bindrecno, String barcode, String local, String cirtype, String volinfo, String isSend)

  throws SQLException
  {
    try
    {
      String sql = "SELECT bindrecno,barcode,bookrecno,libcode,vendorno, price,local,booksource,mediatype,bindinfo,callno,volinfo,  cirtype  FROM ser_bind WHERE bindrecno = " + bindrecno;

      String infos = DbUtil.sqlSELECT(con, sql);
      if (infos.trim().length() == 0) {
        return 9;
      }
      // items follows the SELECT order: 0 bindrecno, 1 barcode, 2 bookrecno, 3 libcode, 4
      // vendorno, 5 price, 6 local, 7 booksource, 8 mediatype, 9 bindinfo, 10 callno, 11 volinfo,
      // 12 cirtype.
      String[] items = infos.split("]]");
      if (items.length == 0) {
        return 9;
      }
      // The barcode check runs before any write, so a conflict leaves ser_bind unchanged. Sending
      // again to the same holding passes because recno1 then equals recno, and an unused barcode
      // gives recno1 0.
      int recno1 = isInHolding(con, barcode);
      int recno = getSendedHoldrecno(con, bindrecno);
      if ((recno1 > 0) && (recno1 != recno)) {
        return 2;
      }
      barcode = StringUtil.changeForSafeSql(barcode);
      local = StringUtil.changeForSafeSql(local);
      cirtype = StringUtil.changeForSafeSql(cirtype);
      volinfo = StringUtil.changeForSafeSql(volinfo);
      sql = "UPDATE ser_bind SET barcode = '" + barcode + "', " + " local = '" + local + "'," + " cirtype = '" + cirtype + "' " + ",volinfo='" + volinfo + "'" + " WHERE bindrecno = " + bindrecno;

      String sret = DbUtil.batchDML(con, sql);
      // A '-1' anywhere in the result stops the send with 9 before holding is touched.
      if (sret.indexOf("-1") > -1) {
        return 9;
      }
      sql = "";
      // An existing holding is refreshed even when isSend is not 'true'; price and call number
      // come from the bind row, location, volume text and circulation type from the caller.
      if (recno > 0)
      {
        sql = "UPDATE holding SET  barcode = '" + barcode + "'," + " singleprice = " + items[5] + "," + " totalprice = " + items[5] + "," + " ORGLOCAL = '" + local + "'," + " CURLOCAL = '" + local + "'," + " CALLNO = '" + items[10] + "'," + " VOLINFO = '" + volinfo + "'," + " CIRTYPE = '" + cirtype + "'" + " WHERE recno = " + recno;
      }
      else if (isSend.equals("true"))
      {
        // The new holding number comes from holding_sq; the row starts in state 2 with one volume,
        // the bind's library as both original and current library, and its price as single and
        // total price.
        String holdrecno = DbUtil.sqlSELECT(con, "SELECT holding_sq.nextval FROM DUAL");
        sql = "INSERT INTO holding (  RECNO,STATE,REGDATE,  INDATE,VOLNUM,  BINDRECNO,BARCODE,BOOKRECNO,  ORGLIB,CURLIB,  VENDORNO, SINGLEPRICE,TOTALPRICE, ORGLOCAL,CURLOCAL, BOOKSOURCE,MEDIATYPE,BINDINFO, CALLNO,VOLINFO, CIRTYPE  )  VALUES ( " + holdrecno + "," + "2,SYSDATE, " + " SYSDATE,1, " + items[0] + "," + "'" + barcode + "'," + items[2] + "," + "'" + items[3] + "'," + "'" + items[3] + "'," + "'" + items[4] + "'," + items[5] + "," + items[5] + "," + "'" + local + "'," + "'" + local + "'," + "'" + items[7] + "'," + "'" + items[8] + "'," + "'" + items[9] + "'," + "'" + items[10] + "'," + "'" + volinfo + "'," + "'" + cirtype + "'" + " )";
      }

      // The status change is appended as a second statement; 'and bindstat=1' makes it change
      // nothing for a bind already at 9.
      if (isSend.equals("true"))
      {
        sql = sql + "]]";

        sql = sql + "UPDATE ser_bind SET bindstat = 9 WHERE bindrecno = " + bindrecno + " and bindstat=1";
      }

      // Example: isSend 'false' with no holding yet leaves sql empty, so only ser_bind was updated
      // and 0 is returned.
      if (sql.equals("")) {
        return 0;
      }
      String sret1 = DbUtil.batchDML(con, sql);
      if (!sret1.equals("-1")) {
        return 0;
      }
      return 9;
    }
    catch (SQLException sqle)
    {
      // Errors from the queries are printed and turned into 9 instead of being thrown.
      System.out.println("The method send for class bindUtil Throws SQLException:" + sqle);
    }return 9;
  }

  /**
   * Same flow as the six-argument send, but the caller's bindinfo is also written to ser_bind and
   * to holding, in place of the stored bindinfo column.
   */
  public static int send(Connection con, String bindrecno, String barcode, String local, String cirtype, String volinfo, String bindinfo, String isSend)

  throws SQLException
  {
    try
    {
      String sql = "SELECT bindrecno,barcode,bookrecno,libcode,vendorno, price,local,booksource,mediatype,bindinfo,callno,volinfo,  cirtype  FROM ser_bind WHERE bindrecno = " + bindrecno;

      String infos = DbUtil.sqlSELECT(con, sql);
      if (infos.trim().length() == 0) {
        return 9;
      }
      String[] items = infos.split("]]");
      if (items.length == 0) {
        return 9;
      }
      int recno1 = isInHolding(con, barcode);
      int recno = getSendedHoldrecno(con, bindrecno);
      if ((recno1 > 0) && (recno1 != recno)) {
        return 2;
      }
      barcode = StringUtil.changeForSafeSql(barcode);
      local = StringUtil.changeForSafeSql(local);
      cirtype = StringUtil.changeForSafeSql(cirtype);
      volinfo = StringUtil.changeForSafeSql(volinfo);
      bindinfo = StringUtil.changeForSafeSql(bindinfo);
      sql = "UPDATE ser_bind SET barcode = '" + barcode + "', " + " local = '" + local + "'," + " cirtype = '" + cirtype + "' " + ",volinfo='" + volinfo + "'" + ",bindinfo='" + bindinfo + "'" + " WHERE bindrecno = " + bindrecno;

      String sret = DbUtil.batchDML(con, sql);
      if (sret.indexOf("-1") > -1) {
        return 9;
      }
      sql = "";
      if (recno > 0)
      {
        sql = "UPDATE holding SET  barcode = '" + barcode + "'," + " singleprice = " + items[5] + "," + " totalprice = " + items[5] + "," + " ORGLOCAL = '" + local + "'," + " CURLOCAL = '" + local + "'," + " CALLNO = '" + items[10] + "'," + " VOLINFO = '" + volinfo + "'," + " CIRTYPE = '" + cirtype + "'," + " BINDINFO = '" + bindinfo + "'" + " WHERE recno = " + recno;
      }
      else if (isSend.equals("true"))
      {
        String holdrecno = DbUtil.sqlSELECT(con, "SELECT holding_sq.nextval FROM DUAL");
        sql = "INSERT INTO holding (  RECNO,STATE,REGDATE,  INDATE,VOLNUM,  BINDRECNO,BARCODE,BOOKRECNO,  ORGLIB,CURLIB,  VENDORNO, SINGLEPRICE,TOTALPRICE, ORGLOCAL,CURLOCAL, BOOKSOURCE,MEDIATYPE,BINDINFO, CALLNO,VOLINFO, CIRTYPE  )  VALUES ( " + holdrecno + "," + "2,SYSDATE, " + " SYSDATE,1, " + items[0] + "," + "'" + barcode + "'," + items[2] + "," + "'" + items[3] + "'," + "'" + items[3] + "'," + "'" + items[4] + "'," + items[5] + "," + items[5] + "," + "'" + local + "'," + "'" + local + "'," + "'" + items[7] + "'," + "'" + items[8] + "'," + "'" + bindinfo + "'," + "'" + items[10] + "'," + "'" + volinfo + "'," + "'" + cirtype + "'" + " )";
      }

      if (isSend.equals("true"))
      {
        sql = sql + "]]";

        sql = sql + "UPDATE ser_bind SET bindstat = 9 WHERE bindrecno = " + bindrecno + " and bindstat=1";
      }

      if (sql.equals("")) {
        return 0;
      }
      String sret1 = DbUtil.batchDML(con, sql);
      if (!sret1.equals("-1")) {
        return 0;
      }
      return 9;
    }
    catch (SQLException sqle)
    {
      System.out.println("The method send for class bindUtil Throws SQLException:" + sqle);
    }return 9;
  }

  /**
   * Same flow again with regno added to both ser_bind and holding; the SELECT also returns regno
   * as items[13], which is not read.
   */
  public static int send(Connection con, String bindrecno, String barcode, String local, String cirtype, String volinfo, String bindinfo, String regno, String isSend)

  throws SQLException
  {
    try
    {
      String sql = "SELECT bindrecno,barcode,bookrecno,libcode,vendorno, price,local,booksource,mediatype,bindinfo,callno,volinfo,  cirtype,regno  FROM ser_bind WHERE bindrecno = " + bindrecno;

      String infos = DbUtil.sqlSELECT(con, sql);
      if (infos.trim().length() == 0) {
        return 9;
      }
      String[] items = infos.split("]]");
      if (items.length == 0) {
        return 9;
      }
      int recno1 = isInHolding(con, barcode);
      int recno = getSendedHoldrecno(con, bindrecno);
      if ((recno1 > 0) && (recno1 != recno)) {
        return 2;
      }
      barcode = StringUtil.changeForSafeSql(barcode);
      local = StringUtil.changeForSafeSql(local);
      cirtype = StringUtil.changeForSafeSql(cirtype);
      volinfo = StringUtil.changeForSafeSql(volinfo);
      bindinfo = StringUtil.changeForSafeSql(bindinfo);
      regno = StringUtil.changeForSafeSql(regno);
      sql = "UPDATE ser_bind SET barcode = '" + barcode + "', " + " local = '" + local + "'," + " cirtype = '" + cirtype + "' " + ",volinfo='" + volinfo + "'" + ",bindinfo='" + bindinfo + "'" + ",regno='" + regno + "'" + " WHERE bindrecno = " + bindrecno;

      String sret = DbUtil.batchDML(con, sql);
      if (sret.indexOf("-1") > -1) {
        return 9;
      }
      sql = "";
      if (recno > 0)
      {
        sql = "UPDATE holding SET  barcode = '" + barcode + "'," + " singleprice = " + items[5] + "," + " totalprice = " + items[5] + "," + " ORGLOCAL = '" + local + "'," + " CURLOCAL = '" + local + "'," + " CALLNO = '" + items[10] + "'," + " VOLINFO = '" + volinfo + "'," + " CIRTYPE = '" + cirtype + "'," + " BINDINFO = '" + bindinfo + "'," + " REGNO = '" + regno + "'" + " WHERE recno = " + recno;
      }
      else if (isSend.equals("true"))
      {
        String holdrecno = DbUtil.sqlSELECT(con, "SELECT holding_sq.nextval FROM DUAL");
        sql = "INSERT INTO holding (  RECNO,STATE,REGDATE,  INDATE,VOLNUM,  BINDRECNO,BARCODE,BOOKRECNO,  ORGLIB,CURLIB,  VENDORNO, SINGLEPRICE,TOTALPRICE, ORGLOCAL,CURLOCAL, BOOKSOURCE,MEDIATYPE,BINDINFO, CALLNO,VOLINFO, CIRTYPE,REGNO  )  VALUES ( " + holdrecno + "," + "2,SYSDATE, " + " SYSDATE,1, " + items[0] + "," + "'" + barcode + "'," + items[2] + "," + "'" + items[3] + "'," + "'" + items[3] + "'," + "'" + items[4] + "'," + items[5] + "," + items[5] + "," + "'" + local + "'," + "'" + local + "'," + "'" + items[7] + "'," + "'" + items[8] + "'," + "'" + bindinfo + "'," + "'" + items[10] + "'," + "'" + volinfo + "'," + "'" + cirtype + "','" + regno + "'" + " )";
      }

      if (isSend.equals("true"))
      {
        sql = sql + "]]";

        sql = sql + "UPDATE ser_bind SET bindstat = 9 WHERE bindrecno = " + bindrecno + " and bindstat=1";
      }

      if (sql.equals("")) {
        return 0;
      }
      String sret1 = DbUtil.batchDML(con, sql);
      if (!sret1.equals("-1")) {
        return 0;
      }
      return 9;
    }
    catch (SQLException sqle)
    {
      System.out.println("The method send for class bindUtil Throws SQLException:" + sqle);
    }return 9;
  }

  /**
   * Holding record carrying this barcode, or 0 when none; getInt turns an empty result into 0.
   */
  private static int isInHolding(Connection con, String barcode)

  throws SQLException
  {
    String sql = "SELECT recno FROM holding WHERE barcode = '" + barcode + "'";

    String sret = DbUtil.sqlSELECT(con, sql);

    return getInt(sret);
  }

  /**
   * Holding record already created for this bind, or 0 when it has not been sent yet.
   */
  private static int getSendedHoldrecno(Connection con, String bindrecno)

  throws SQLException
  {
    String sql = "SELECT recno FROM holding WHERE bindrecno = " + bindrecno;

    String sret = DbUtil.sqlSELECT(con, sql);

    int recno = getInt(sret);

    return recno;
  }

  /**
   * Inserts one ser_bindlink row per ']]'-separated check number for bindrecno, all in one batch.
   * SQL errors are printed and swallowed, and 0 is returned either way.
   */
  private static int addBindLinks(Connection con, int bindrecno, String checks)

  throws SQLException
  {
    String[] check = checks.split("]]");

    String sql = "INSERT INTO ser_bindlink  (bindrecno,checkrecno)  VALUES (?,?  )";

    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement(sql);

      for (int i = 0; i < check.length; i++)
      {
        pstmt.setInt(1, bindrecno);
        // Entries must be numeric: getInt throws NumberFormatException otherwise, and that
        // exception is not caught here.
        pstmt.setInt(2, getInt(check[i]));

        pstmt.addBatch();
      }

      pstmt.executeBatch();

      return 0;
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
      System.out.println("插入装订联结信息失败！");
    }
    finally
    {
      if (pstmt != null)
        pstmt.close();
    }
    return 0;
  }

  /**
   * Deletes the links between bindrecno and the listed checks. checks is a sqlSELECT result split
   * on '[['; the spaces left around each number are harmless inside the IN list. Returns -1 when
   * batchDML reports '-1', otherwise 0.
   */
  private static int delBindLinks(Connection con, int bindrecno, String checks)
  throws SQLException
  {
    String[] check = checks.split("\\[\\[");

    if (check.length == 0) {
      return 0;
    }

    String sql = "DELETE ser_bindlink  WHERE checkrecno IN ( ";

    for (int i = 0; i < check.length; i++)
    {
      if (i > 0)
      {
        sql = sql + ",";
      }
      sql = sql + check[i];
    }
    sql = sql + ") AND bindrecno = " + bindrecno;

    String ret = DbUtil.batchDML(con, sql);
    if (ret.equals("-1")) {
      return -1;
    }

    return 0;
  }

  /**
   * Makes the bind's links match checks (']]'-separated). It reads this bind's links outside the
   * new list, which are deleted, and those inside it, which already exist; new entries not found
   * in that second result are added. Deletion runs before insertion, and updateCheckState then
   * updates issue states for both sides.
   */
  private static int updBindLinks(Connection con, int bindrecno, String checks) throws SQLException {
    String[] newcheck = checks.split("]]");
    String sql = " SELECT checkrecno FROM ser_bindlink  WHERE checkrecno NOT IN ( ";

    for (int i = 0; i < newcheck.length; i++)
    {
      if (i > 0) {
        sql = sql + ",";
      }
      sql = sql + newcheck[i];
    }
    sql = sql + ") AND bindrecno = " + bindrecno;

    // dels keeps sqlSELECT's ' [[ ' row separators, the format delBindLinks and updateCheckState
    // split on.
    String dels = DbUtil.sqlSELECT(con, sql);
    sql = " SELECT checkrecno FROM ser_bindlink  WHERE checkrecno IN ( ";

    for (int i = 0; i < newcheck.length; i++)
    {
      if (i > 0) {
        sql = sql + ",";
      }
      sql = sql + newcheck[i];
    }
    sql = sql + ") AND bindrecno = " + bindrecno;

    String ret = DbUtil.sqlSELECT(con, sql);
    // adds is rebuilt with ']]' separators, the format addBindLinks and the adds side of
    // updateCheckState expect.
    String adds = "";
    for (int i = 0; i < newcheck.length; i++) {
      if (ret.indexOf(newcheck[i]) == -1)
      {
        if (adds.length() > 0) {
          adds = adds + "]]";
        }
        adds = adds + newcheck[i];
      }
    }
    if (dels.trim().length() > 0) {
      delBindLinks(con, bindrecno, dels);
    }
    if (adds.trim().length() > 0) {
      addBindLinks(con, bindrecno, adds);
    }

    updateCheckState(con, dels, adds);

    return 0;
  }

  /**
   * Sets regstate after links change: removed issues return to 1 unless another bind still links
   * them, added issues become 3. dels is split on ' [[ ' and adds on ']]', matching how each list
   * is built. Errors are printed, a failing statement is echoed, and 0 is always returned.
   */
  private static int updateCheckState(Connection con, String dels, String adds)
  {
    try {
      String[] delchek = dels.split(" \\[\\[ ");
      if ((dels != null) && (dels.length() > 1) && (delchek.length != 0)) {
        String sql = " update ser_check s set s.regstate=1 WHERE s.checkrecno IN ( ";

        for (int i = 0; i < delchek.length; i++)
        {
          if (i > 0) {
            sql = sql + ",";
          }
          sql = sql + delchek[i];
        }
        sql = sql + ")";
        // This test keeps the state of issues still bound elsewhere; it only gives the intended
        // result after the links have been deleted.
        sql = sql + " and not exists(SELECT checkrecno FROM ser_bindlink where checkrecno=s.checkrecno)";

        String ret = DbUtil.batchDML(con, sql);
        if (ret.equals("-1")) {
          System.out.println(sql);
        }
      }
      String[] addscheck = adds.split("]]");
      if ((adds != null) && (adds.length() > 1) && (addscheck.length != 0)) {
        String sql = " update ser_check s set s.regstate=3 WHERE s.checkrecno IN ( ";

        for (int i = 0; i < addscheck.length; i++)
        {
          if (i > 0) {
            sql = sql + ",";
          }
          sql = sql + addscheck[i];
        }
        sql = sql + ")";
        String ret = DbUtil.batchDML(con, sql);
        if (ret.equals("-1"))
          System.out.println(sql);
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Next value of ser_bind_sq, parsed by getInt.
   */
  private static int getBindRecno(Connection con)

  throws SQLException
  {
    String sret = DbUtil.sqlSELECT(con, "SELECT ser_bind_sq.nextval FROM dual");

    return getInt(sret);
  }

  /**
   * Sum of singleprice over the ']]'-separated checks; a blank or unparsable result becomes 0.
   */
  private static double getBindPrice(Connection con, String checks)

  throws SQLException
  {
    String[] check = checks.split("]]");

    String sql = "SELECT SUM(singleprice) FROM ser_check WHERE checkrecno IN (";

    for (int i = 0; i < check.length; i++)
    {
      if (i > 0)
      {
        sql = sql + ",";
      }
      sql = sql + check[i];
    }

    sql = sql + ")";

    String sret = DbUtil.sqlSELECT(con, sql);

    return getDouble(sret);
  }

  /**
   * Counts one more binding for each listed issue: BINDNUM goes from NULL to 1 or up by one, and
   * REGSTATE becomes 3. Returns 0 without checking the batchDML result.
   */
  private static int updBindnum(Connection con, String checks)

  throws SQLException
  {
    String[] check = checks.split("]]");

    String sql = "UPDATE ser_check  SET BINDNUM = CASE WHEN BINDNUM IS NULL THEN 1  ELSE BINDNUM + 1 END , REGSTATE = 3 WHERE checkrecno IN (";

    for (int i = 0; i < check.length; i++)
    {
      if (i > 0)
      {
        sql = sql + ",";
      }
      sql = sql + check[i];
    }

    sql = sql + ")";

    DbUtil.batchDML(con, sql);

    return 0;
  }

  /**
   * Reads order data for the first check of a ']]'-separated list. Returns null only when bind
   * splits into nothing, such as ']]'; callers index the result directly.
   */
  private static String[] getBaseInfo(Connection con, String bind)
  throws SQLException
  {
    String[] item = bind.split("]]");

    if (item.length == 0) {
      return null;
    }

    String sql = "SELECT bookrecno,vendorno,finsource, booksource,mediatype,bindinfo,orderrecno  FROM ser_check WHERE checkrecno = " + item[0];

    String sret = DbUtil.sqlSELECT(con, sql);

    return sret.split("]]");
  }

  /**
   * Combines a year with its volume text: when volstr starts with 'v.' the year follows it
   * ('v.1,no.1-3,2020'), otherwise it leads ('2020,no.1-3'). An empty year still adds the comma,
   * giving ',no.1-3'.
   */
  private static String getYearStr(String all, String volstr)
  {
    int iYear = 0;

    String year = "";

    String[] rows = all.split(" \\[\\[ ");
    if (rows.length == 0) {
      return "";
    }
    String[] cols = rows[0].trim().split("]]");

    year = cols[iYear].trim();

    String bindstr = "";

    if (year.length() == 0) {
      bindstr = year + "," + volstr;
    } else {
      if (volstr.indexOf("v.") == 0)
        bindstr = volstr + "," + year;
      else
        bindstr = year + "," + volstr;
    }
    return bindstr;
  }

  /**
   * Summarises the issues of one volume. Numeric sernos collapse into ranges of consecutive
   * values, with non-numeric ones listed after them; nosum is handled the same way. Example:
   * sernos 1,2,3,5,A with nosum 10,11,12,14 give 'no.1-3,5,A(总10-12,14)' in isZjlib mode and
   * 'v.<vol>,no.1-3,5,A' otherwise, where nosum is not shown.
   */
  private static String getVolStr(String all, int isZjlib) {
    int iYear = 0;
    int iVol = 1;
    int iNoSum = 2;
    int iSerno = 3;

    String vol = "";
    String year = "";
    String tmps = "";

    String[] rows = all.split("\\[\\[");
    if (rows.length == 0) {
      return "";
    }

    // startno and lastno bound the open range; both 0 means no range has started yet.
    int lastno = 0;
    int startno = 0;

    String charStr = "";

    int startNoSum = 0;
    int lastNoSum = 0;

    String noSumTmps = "";
    String noSumCharStr = "";

    for (int i = 0; i < rows.length; i++)
    {
      String[] cols = rows[i].trim().split("]]");

      if (i == 0)
      {
        year = cols[iYear];
        vol = cols[iVol];
      }

      if (Common.isDigitS(cols[iSerno]))
      {
        int curno = getInt(cols[iSerno]);

        if ((lastno == 0) && (startno == 0))
        {
          lastno = curno;
          startno = lastno;
        }
        else
        {
          // A gap or a repeat closes the open range: 1,2,2 gives '1-2,2'.
          if (lastno + 1 == curno) { lastno = curno; }
          else {
            if (tmps.length() > 0) {
              tmps = tmps + ",";
            }

            if (startno == lastno)
              tmps = tmps + startno;
            else {
              tmps = tmps + startno + "-" + lastno;
            }

            lastno = curno;
            startno = curno;
          }
        }
      }
      else {
        if (charStr.length() > 0)
          charStr = charStr + ",";

        charStr = charStr + cols[iSerno];
      }

      if (Common.isDigitS(cols[iNoSum]))
      {
        int curNoSum = getInt(cols[iNoSum]);

        if ((lastNoSum == 0) && (startNoSum == 0))
        {
          lastNoSum = curNoSum;
          startNoSum = lastNoSum;
        }
        else
        {
          if (lastNoSum + 1 == curNoSum) { lastNoSum = curNoSum; }
          else {
            if (noSumTmps.length() > 0) {
              noSumTmps = noSumTmps + ",";
            }

            if (startNoSum == lastNoSum)
              noSumTmps = noSumTmps + startNoSum;
            else {
              noSumTmps = noSumTmps + startNoSum + "-" + lastNoSum;
            }

            lastNoSum = curNoSum;
            startNoSum = curNoSum;
          }
        }
      }
      else {
        if (noSumCharStr.length() > 0)
          noSumCharStr = noSumCharStr + ",";

        noSumCharStr = noSumCharStr + cols[iNoSum].trim();
      }
    }

    // The range still open after the loop is flushed here; startno 0 means no numeric serno was
    // seen.
    if (tmps.length() > 0) {
      tmps = tmps + ",";
    }

    if ((startno != 0) && (startno == lastno)) {
      tmps = tmps + startno;
    } else if (startno != 0) {
      tmps = tmps + startno + "-" + lastno;
    }

    if (noSumTmps.length() > 0) {
      noSumTmps = noSumTmps + ",";
    }

    if ((startNoSum != 0) && (startNoSum == lastNoSum)) {
      noSumTmps = noSumTmps + startNoSum;
    }
    else if (startNoSum != 0) {
      noSumTmps = noSumTmps + startNoSum + "-" + lastNoSum;
    }

    String bindStr = "";

    if (isZjlib == 1)
    {
      if (tmps.length() > 0) {
        if (charStr.length() > 0)
          bindStr = "no." + tmps + "," + charStr;
        else {
          bindStr = "no." + tmps;
        }
      }
      else if (charStr.length() > 0)
        bindStr = "no." + charStr;
      else
      {
        bindStr = "no.";
      }

      // Only in isZjlib mode is nosum appended, in parentheses, ranges before non-numeric values.
      if ((noSumTmps.length() > 0) && (noSumCharStr.length() > 0))
        bindStr = bindStr + "(总" + noSumTmps + "," + noSumCharStr + ")";
      else if (noSumTmps.length() > 0)
        bindStr = bindStr + "(总" + noSumTmps + ")";
      else if (noSumCharStr.length() > 0)
        bindStr = bindStr + "(总" + noSumCharStr + ")";
    }
    else
    {
      // A blank volume drops the 'v.' prefix, which in turn makes getYearStr put the year first.
      if (vol.trim().length() > 0) {
        if (tmps.length() > 0) {
          if (charStr.length() > 0)
            bindStr = "v." + vol + ",no." + tmps + "," + charStr;
          else {
            bindStr = "v." + vol + ",no." + tmps;
          }
        }
        else if (charStr.length() > 0)
          bindStr = "v." + vol + ",no." + charStr;
        else
          bindStr = "v." + vol + ",no.";
      }
      else
      {
        if (tmps.length() > 0) {
          if (charStr.length() > 0)
            bindStr = "no." + tmps + "," + charStr;
          else {
            bindStr = "no." + tmps;
          }
        }
        else if (charStr.length() > 0)
          bindStr = "no." + charStr;
        else {
          bindStr = "no.";
        }
      }
    }

    return bindStr;
  }

  /**
   * Splits sqlSELECT output, rows separated by ' [[ ', into groups of adjacent rows sharing the
   * first column, each group rejoined with '[['. Rows of one year that are not adjacent form
   * separate groups; years 2019, 2019, 2020 give two groups.
   */
  private static String[] splitByYear(String all)
  {
    int iYear = 0;
    int iVol = 1;
    int iSerno = 3;

    Vector v = new Vector(10, 5);

    String year = "";
    String tmps = "";

    String[] rows = all.split(" \\[\\[ ");

    for (int i = 0; i < rows.length; i++)
    {
      String[] cols = rows[i].trim().split("]]");

      // A change of year closes the current group; the very first row only sets year after it has
      // been appended.
      if ((year.length() > 0) && (!year.equals(cols[iYear])))
      {
        v.add(tmps.trim());
        tmps = rows[i];
        year = cols[iYear];
      }
      else
      {
        if (tmps.length() > 0) {
          tmps = tmps + "[[";
        }
        tmps = tmps + rows[i];
      }

      if (year.length() == 0) {
        year = cols[iYear];
      }
    }
    if (tmps.length() > 0) {
      v.add(tmps.trim());
    }
    String[] strs = new String[v.size()];
    strs = (String[])v.toArray(strs);

    return strs;
  }

  /**
   * Splits one year group on '[[' by the vol column. In isZjlib mode the whole group comes back as
   * one piece. Otherwise only rows with exactly four columns are kept, so a row whose trailing
   * empty columns were dropped by split is left out, and adjacent rows with the same volume form
   * one group.
   */
  private static String[] splitByVol(String all, int isZjlib)
  {
    int iYear = 0;
    int iVol = 1;
    int iSerno = 3;

    Vector v = new Vector(10, 5);

    String vol = "";
    String tmps = "";

    String[] rows = all.split("\\[\\[");

    for (int i = 0; i < rows.length; i++)
    {
      if (isZjlib == 1)
      {
        if (tmps.length() > 0) {
          tmps = tmps + "[[";
        }
        tmps = tmps + rows[i];
      }
      else {
        String[] cols = rows[i].trim().split("]]");

        if (cols.length == 4)
        {
          if ((vol.length() > 0) && (!vol.equals(cols[iVol])))
          {
            v.add(tmps.trim());
            tmps = rows[i];
            vol = cols[iVol];
          }
          else
          {
            if (tmps.length() > 0) {
              tmps = tmps + "[[";
            }
            tmps = tmps + rows[i];
          }
          if (vol.length() == 0) {
            vol = cols[iVol];
          }
        }
      }
    }
    if (tmps.length() > 0) {
      v.add(tmps.trim());
    }
    String[] strs = new String[v.size()];
    strs = (String[])v.toArray(strs);

    return strs;
  }

  /**
   * null or blank gives 0; any other text must be an integer, or Integer.parseInt throws
   * NumberFormatException.
   */
  private static int getInt(String str)
  {
    if (str == null) {
      return 0;
    }

    str = str.trim();

    if (str.length() == 0) {
      return 0;
    }

    return Integer.parseInt(str);
  }

  /**
   * null, blank or unparsable text gives 0.0, the last after printing the error; ' 12.5 ' gives
   * 12.5.
   */
  private static double getDouble(String str)
  {
    if (str == null) {
      return 0.0D;
    }

    str = str.trim();

    if (str.length() == 0) {
      return 0.0D;
    }
    try
    {
      return Double.parseDouble(str);
    }
    catch (NumberFormatException ne)
    {
      System.out.println("The method getDouble for class bindUtil Throws NumberFormatException:" + ne);
    }
    return 0.0D;
  }

  /**
   * Creates holding copies straight from one check, one per non-empty barcode, reading library,
   * location, circulation type, price and volume text at the same index as barcodes. Each inserted
   * copy is logged with code 40907 through UserSession.log. Failures are printed per copy and do
   * not stop the loop, and the check list of the check's order is returned in every case.
   */
  public static String saveHolding(seriesCheckUtil seriescheckutil, Connection con, String checkrecno, String callno, String bindInfo, String[] barcodes, String[] orglib, String[] orglocal, String[] cirtype, String[] seriesPrices, String[] volInfo, int sermonth, UserSession us)

  throws SQLException
  {
    // Declared outside the try so the final listCheck1 call still runs when reading the check
    // fails; it is then empty.
    String orderrecno = "";
    try
    {
      String[] base = getBaseInfo(con, checkrecno);
      String bookrecno = base[0];
      String vendorno = base[1];
      String budgetno = base[2];
      String booksource = base[3];
      String mediatype = base[4];
      orderrecno = base[6];

      String newcallno = kindnoUtil.getCallno(con, us.getLibcode(), bookrecno, callno);

      String sql = "";
      sql = "INSERT INTO HOLDING (recno,bookrecno,state,barcode,callno,orglib,orglocal,curlib,curlocal,regdate,indate,singleprice,totalprice,cirtype,booksource,mediatype,bindinfo,volnum,volinfo,vendorno,budgetno,ser_checkrecno) VALUES (?," + bookrecno + "," + "2," + "?," + "'" + newcallno + "," + "?,?," + "?,?,sysdate,sysdate,?,?,?," + "'" + booksource + "'," + "'" + mediatype + "'," + "?," + "1," + "?," + "'" + vendorno + "'," + "'" + budgetno + "'," + checkrecno + ")";

      for (int i = 0; i < barcodes.length; i++)
      {
        // Null or empty barcodes are skipped, and the matching slots of the other arrays are
        // ignored.
        if ((barcodes[i] == null) || (barcodes[i].equals(""))) continue;
        try
        {
          // Each copy takes its own holding_sq value, which is also passed to the log entry.
          String recno = DbUtil.sqlSELECT(con, "select holding_sq.nextval from dual");

          double curprice = getDouble(seriesPrices[i]);
          sql = "INSERT INTO HOLDING (recno,bookrecno,state,barcode,callno,orglib,orglocal,curlib,curlocal,regdate,indate,singleprice,totalprice,cirtype,booksource,mediatype,bindinfo,volnum,volinfo,vendorno,budgetno,ser_checkrecno) VALUES (" + recno + "," + bookrecno + "," + "2," + "'" + barcodes[i] + "'," + "'" + newcallno + "'," + "'" + orglib[i] + "'," + "'" + orglocal[i] + "'," + "'" + orglib[i] + "'," + "'" + orglocal[i] + "'," + "sysdate,sysdate," + curprice + "," + curprice + "," + "'" + cirtype[i] + "'," + "'" + booksource + "'," + "'" + mediatype + "'," + "'" + bindInfo + "'," + "1," + "'" + volInfo[i] + "'," + "'" + vendorno + "'," + "'" + budgetno + "'," + checkrecno + ")";

          String ret = DbUtil.sqlDML(con, sql);
          // Result '1' means one row was inserted; anything else is printed as a failure.
          if ((ret != null) && (ret.equals("1")))
            us.log(con, "40907", bookrecno, barcodes[i], recno, checkrecno);
          else {
            System.out.println("插入馆藏信息失败！sql:" + sql);
          }
        }
        catch (Exception ex) {
          System.out.println("插入馆藏信息失败！sql:" + sql);
        }
      }

    }
    catch (Exception ex)
    {
      System.out.println("插入馆藏信息失败！sql:" + ex.getMessage());
    }
    return seriescheckutil.listCheck1(con, orderrecno, sermonth);
  }

  /**
   * Applies edits to existing holding copies. Records are separated by '[[' and fields by ']]':
   * recno, barcode, library, location, cirtype, volinfo, bindinfo, callno, price; library and
   * location set both original and current values. Returns a MESSAGE element naming failed
   * barcodes, or a success text when none failed.
   */
  public static String updateHolding(Connection con, String bookrecno, String checkrecno, String holdstr, UserSession us)
  throws SQLException
  {
    String[] item = holdstr.split("\\[\\[");

    String xmlString = "";
    String mess = "";
    for (int i = 0; i < item.length; i++)
    {
      String[] secs = item[i].split("]]");

      if (secs.length > 0)
      {
        // A barcode already used by another holding record skips this record and adds a message;
        // keeping the same barcode on the same recno is allowed.
        String count = DbUtil.sqlSELECT(con, "select count(barcode) from holding where barcode='" + StringUtil.changeForSafeSql(secs[1]) + "' and recno !='" + StringUtil.changeForSafeSql(secs[0]) + "'");
        if (!count.equals("0")) {
          mess = mess + "条码[" + secs[1] + "]馆藏表已经存在，修改失败！";
          continue;
        }
        String sql = "UPDATE holding SET barcode = '" + StringUtil.changeForSafeSql(secs[1]) + "', " + "orglib = '" + StringUtil.changeForSafeSql(secs[2]) + "'," + "curlib = '" + StringUtil.changeForSafeSql(secs[2]) + "'," + "orglocal = '" + StringUtil.changeForSafeSql(secs[3]) + "'," + "curlocal = '" + StringUtil.changeForSafeSql(secs[3]) + "'," + "cirtype = '" + StringUtil.changeForSafeSql(secs[4]) + "' " + ",volinfo='" + StringUtil.changeForSafeSql(secs[5]) + "'" + ",bindinfo='" + StringUtil.changeForSafeSql(secs[6]) + "'" + ",callno='" + StringUtil.changeForSafeSql(secs[7]) + "'" + ",singleprice='" + StringUtil.changeForSafeSql(secs[8]) + "'" + ",totalprice='" + StringUtil.changeForSafeSql(secs[8]) + "'" + " WHERE recno = '" + StringUtil.changeForSafeSql(secs[0]) + "'";

        try
        {
          String ret = DbUtil.sqlDML(con, sql);
          // Successful single-row updates are logged with code 40908.
          if ((ret != null) && (ret.equals("1")))
            us.log(con, "40908", bookrecno, secs[1], secs[0], checkrecno);
          else
            mess = mess + "条码[" + secs[1] + "]修改失败！";
        }
        catch (Exception e) {
          // Exceptions are only printed; such a record adds no message, so the reply can still
          // report success.
          System.out.println("记到修改馆藏错误,sql:" + sql);
        }

      }

    }
    if (mess.equals("")) {
      mess = "修改成功！";
    }
    xmlString = "<MESSAGE>" + mess + "</MESSAGE>";

    return xmlString;
  }

  /**
   * Sends one sample bind through the seven-argument send with isSend 'true' on a connection from
   * DbConnectionCache, then closes the connection.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("start");

    DbConnectionCache db = DbConnectionCache.getInstance();
    Connection con = db.getConnection();

    send(con, "10029", "ZD0001", "0001", "0001", "volinfo", "平装", "true");

    con.close();
    System.out.println("end");
  }
}
