/*
 * Reads library data over JDBC for reader email notifications: bibliographic records, readers with
 * their library name, loans due on a target day, reservation counts, service-loan rules and
 * location names. Each method borrows the caller's Connection and never closes it; it closes only
 * its own statement and result set in finally. Date-based lookups turn day counts from WatchConfig
 * into one calendar day relative to DateUtil's current timestamp, then match loans whose return
 * date formats to that day. SQL failures are rethrown as DatabaseException.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
 * Holds no fields, so the only shared state is the Connection each caller passes in.
 */
public class BookNotifyDAOImplJDBC implements BookNotifyDAO {

  /** 通过主键获取图书激活常用数据
	 *
	 * @param bookrecno
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
  public BookBean getBookBean(Connection con, String bookrecno) throws ObjectNotFoundException, DatabaseException {
  	PreparedStatement statement = null;
    ResultSet resultSet = null;

    StringBuffer sql = new StringBuffer(512);
    sql.append("SELECT booktype, isbn, classno, title, subject, author, publisher, address, pubdate, price, page, summary");
    sql.append(" FROM biblios WHERE bookrecno = ?");
    try {
      statement = con.prepareStatement(sql.toString());
      statement.setString(1, bookrecno);
      resultSet = statement.executeQuery();

      if (resultSet.next()) {
        BookBean bean = new BookBean();
        bean.setBookrecno(bookrecno);
        bean.setBookType(resultSet.getInt("booktype"));
        bean.setIsbn(resultSet.getString("isbn"));
        bean.setClassNo(resultSet.getString("classno"));
        bean.setTitle(resultSet.getString("title"));
        bean.setSubject(resultSet.getString("subject"));
        bean.setAuthor(resultSet.getString("author"));
        bean.setPublisher(resultSet.getString("publisher"));
        bean.setAddress(resultSet.getString("address"));
        bean.setPubdate(resultSet.getString("pubdate"));
        bean.setPrice(resultSet.getString("price"));
        bean.setSummary(resultSet.getString("summary"));
        return bean;
      } else {
        throw new ObjectNotFoundException("检索不到主键为 ("+bookrecno+") 的记录。");
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("执行SQL语句发生错误： BookNotifyDAOImplJDBC.getBookBean(pk).");
    } finally {
      // The empty catches also absorb the NullPointerException when prepareStatement failed and
      // resultSet or statement is still null, so the DatabaseException from the catch block is the
      // one that propagates.
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }
  }

  /** 获取读者信息
   *
   * @param rdid
   * @throws DatabaseException
   */
  public BookNotifyBean getReader(Connection con, String rdid) throws DatabaseException {
  	PreparedStatement statement = null;
    ResultSet resultSet = null;
    BookNotifyBean bookNotifyBean = null;

    StringBuffer sql = new StringBuffer(512);
    sql.append("SELECT a.rdname, a.rdlib, a.rdemail, b.name ");
    sql.append(" FROM reader a, p_libcode b WHERE a.rdid = ? AND a.rdlib = b.libcode");
    try {
      statement = con.prepareStatement(sql.toString());
      statement.setString(1, rdid);
      resultSet = statement.executeQuery();

      if (resultSet.next()) {
        bookNotifyBean = new BookNotifyBean();
        bookNotifyBean.setRdid(rdid);
        bookNotifyBean.setRdname(resultSet.getString("rdname"));
        bookNotifyBean.setRdlib(resultSet.getString("rdlib"));
        bookNotifyBean.setRdemail(resultSet.getString("rdemail"));
        bookNotifyBean.setRdlibName(resultSet.getString("name"));
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getReader."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }

  	return bookNotifyBean;
  }

  /**
   * 取书名
   *
   * @param con
   * @param barcode
   * @throws DatabaseException
   */
  public String getBookName(Connection con, String barcode) throws DatabaseException {
  	PreparedStatement statement = null;
    ResultSet resultSet = null;
    BookNotifyBean bookNotifyBean = null;

    StringBuffer sql = new StringBuffer(512);
    String bookName = "";
    sql.append("SELECT b.title FROM holding a, biblios b WHERE a.barcode = ? AND a.bookrecno = b.bookrecno");
    try {
      statement = con.prepareStatement(sql.toString());
      statement.setString(1, barcode);
      resultSet = statement.executeQuery();

      if (resultSet.next()) {
      	bookName = resultSet.getString("title");
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getBookName."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }

  	return bookName;
  }

  /**
   * 获取应该发邮件的读者RDID集合
   * @param notifyType mature 到期提醒
   *                   overdue 逾期警告
   * @throws DatabaseException
   * @return Vector
   */
  public Vector getAllNotifyRdids(Connection con, String notifyType) throws DatabaseException {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Vector rdidV = new Vector();
    StringBuffer sql = new StringBuffer(512);
    int matureDay = 1;
    int overdueDay = 1;
    // A missing or unparsable setting keeps the default of 1; a configured 0 is raised to 1 below,
    // while a negative value passes through and reverses the direction of the offset.
    try { matureDay = Integer.parseInt(WatchConfig.getEmailBookNotifyMatureDay()); } catch (Exception e) { }
    try { overdueDay = Integer.parseInt(WatchConfig.getEmailBookNotifyOverdueDay()); } catch (Exception e) { }

    if (matureDay == 0) { matureDay = 1; }
    if (overdueDay == 0) { overdueDay = 1; }
    Timestamp today = DateUtil.getCurrentCNTimestamp();
    long notifyTime = 0;
    // A null notifyType throws NullPointerException here; a type other than "mature" or "overdue"
    // leaves notifyTime at 0, so the target day is the epoch day.
    if (notifyType.equals("mature")) {
    	// The L in 1000L makes the product long; in int arithmetic 86,400,000 ms per day times 25
    	// days would already exceed Integer.MAX_VALUE. Example: matureDay 3 puts the target
    	// 259,200,000 ms after now, selecting loans due in three days.
    	notifyTime = today.getTime() + 24*60*60*1000L*matureDay;
    }
    if (notifyType.equals("overdue")) {
    	// With overdueDay 1 the target is one day back, selecting loans whose return date was
    	// yesterday.
    	notifyTime = today.getTime() - 24*60*60*1000L*overdueDay;
    }
    Timestamp lastDate = new Timestamp(notifyTime);
    // The text comparison below only matches if DateUtil.formatDate yields the same year-month-day
    // layout as TO_CHAR(...,'YYYY-MM-DD').
    String dateStr = DateUtil.formatDate(lastDate);

    sql.append("SELECT distinct l.rdid FROM loan_work l, reader r");
    // Comparing formatted text ignores the time of day stored in returndate, so only the calendar
    // day counts.
    sql.append(" WHERE TO_CHAR(l.returndate,'YYYY-MM-DD') = '").append(dateStr).append("'");
    sql.append(" AND l.rdid = r.rdid AND r.rdemail != ' ' AND r.rdemail IS NOT NULL");
    try {
      statement = con.prepareStatement(sql.toString());
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        String rdid = resultSet.getString("rdid");
        rdidV.add(rdid);
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getAllNotifyRdids."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }
    return rdidV;
  }

  /**
   * 获取读者需要通知的图书信息
   * @param rdid String
   * @param notifyType String
   * @throws DatabaseException
   * @return Collection of BookNotifyBean
   */
  public Collection getReaderNotifyBookBeans(Connection con, String rdid, String notifyType) throws DatabaseException {
  	PreparedStatement statement = null;
    ResultSet resultSet = null;
    Collection notifyBookBeans = new ArrayList();
    StringBuffer sql = new StringBuffer(512);
    int matureDay = 1;
    int overdueDay = 1;
    int aheadDay = 1;
    try { matureDay = Integer.parseInt(WatchConfig.getEmailBookNotifyMatureDay()); } catch (Exception e) { }
    try { overdueDay = Integer.parseInt(WatchConfig.getEmailBookNotifyOverdueDay()); } catch (Exception e) { }
    try { aheadDay = Integer.parseInt(WatchConfig.getEmailReserveBookNotifyAheadDay()); } catch (Exception e) { }
    if (matureDay == 0) { matureDay = 1; }
    if (overdueDay == 0) { overdueDay = 1; }
    if (aheadDay == 0) { aheadDay = 1; }

    Timestamp today = DateUtil.getCurrentCNTimestamp();
    long notifyTime = 0;
    if (notifyType.equals("mature")) {
    	notifyTime = today.getTime() + 24*60*60*1000L*matureDay;
    }
    if (notifyType.equals("overdue")) {
    	notifyTime = today.getTime() - 24*60*60*1000L*overdueDay;
    }
    // "ahead" uses the reservation day setting, but this query has no reservation filter, so every
    // loan of the reader due that day is returned, not only the reserved ones.
    if (notifyType.equals("ahead")) {
      notifyTime = today.getTime() + 24*60*60*1000L*aheadDay;
    }
    Timestamp lastDate = new Timestamp(notifyTime);
    String dateStr = DateUtil.formatDate(lastDate);

    sql.append("SELECT barcode, TO_CHAR(loandate,'YYYY-MM-DD') AS loandate, TO_CHAR(returndate,'YYYY-MM-DD') AS returndate ");
    sql.append(" FROM loan_work");
    sql.append(" WHERE rdid = ?");
    sql.append(" AND TO_CHAR(returndate,'YYYY-MM-DD') = '").append(dateStr).append("'");
    try {
      statement = con.prepareStatement(sql.toString());
      statement.setString(1, rdid);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
      	BookNotifyBean bean = new BookNotifyBean();
        bean.setBarcode(resultSet.getString("barcode"));
        bean.setLoanDate(resultSet.getString("loandate"));
        bean.setReturnDate(resultSet.getString("returndate"));
        notifyBookBeans.add(bean);
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getReaderNotifyBookBeans."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }

    return notifyBookBeans;
  }

  /**
   * 获取应该发邮件的读者RDID集合
   * @throws DatabaseException
   * @return Vector
   */
  public Vector getAllReserveNotifyRdids(Connection con) throws DatabaseException {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Vector rdidV = new Vector();
    StringBuffer sql = new StringBuffer(512);
    int reserveNum = 1;
    int aheadDay = 1;
    try { reserveNum = Integer.parseInt(WatchConfig.getEmailBookNotifyReserveNum()); } catch (Exception e) { }
    try { aheadDay = Integer.parseInt(WatchConfig.getEmailReserveBookNotifyAheadDay()); } catch (Exception e) { }
    if (reserveNum == 0) { reserveNum = 1; }
    if (aheadDay == 0) { aheadDay = 1; }

    Timestamp today = DateUtil.getCurrentCNTimestamp();
    long notifyTime = 0;
    notifyTime = today.getTime() + 24*60*60*1000L*aheadDay;
    Timestamp lastDate = new Timestamp(notifyTime);
    String dateStr = DateUtil.formatDate(lastDate);
    // Yields every barcode of the qualifying records. Example: reserveNum 2 requires count(*) > 2,
    // so a record needs at least three state-1 reservations, and a single holding of it in state 1
    // or 2 excludes all its copies.
    String filter = "select h.barcode from(select bookrecno,count(*) from reservation where state=1 group by bookrecno having count(*)>" + reserveNum + ") b,holding h where b.bookrecno=h.bookrecno and h.bookrecno  not in(select bookrecno from holding where state=2 or state=1)";

    sql.append("SELECT distinct l.rdid FROM loan_work l, reader r");
    sql.append(" WHERE TO_CHAR(l.returndate,'YYYY-MM-DD') = '").append(dateStr).append("'");
    sql.append(" and l.barcode in(").append(filter).append(")");
    sql.append(" AND l.rdid = r.rdid AND r.rdemail != ' ' AND r.rdemail IS NOT NULL");
    try {
      statement = con.prepareStatement(sql.toString());
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        String rdid = resultSet.getString("rdid");
        rdidV.add(rdid);
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getAllNotifyRdids."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }
    return rdidV;
  }
  /**
   * 获取读者需要通知的图书预约人数
   * @param barcode String
   *
   * @throws DatabaseException
   * @return int
   */
  public int getReserveRdids(Connection con, String barcode) throws DatabaseException {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    int total = 0;

    StringBuffer sql = new StringBuffer(512);

    sql.append("select count(*) as total from reservation where state=1 ");
    sql.append(" and bookrecno in(select bookrecno from holding where barcode=?)");
    try {
      statement = con.prepareStatement(sql.toString());
      statement.setString(1, barcode);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        total = resultSet.getInt("total");
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getAllNotifyRdids."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }
    return total;
  }

  /**
   * 取读者服务规则
   *
   * @param con
   * @param libCode
   * @throws DatabaseException
   */
  public Collection getPserLoanBeans(Connection con, String libCode) throws DatabaseException {
    Connection connection = null;
    PreparedStatement pstatement = null;
    ResultSet rs = null;
    Collection beans = new ArrayList();
    StringBuffer sql = new StringBuffer(512);
    sql.append("SELECT ruleno, sprdtype, spdesc, libcode, price, spdeposit, spvalidate FROM p_serloan ");
    sql.append("WHERE sprdtype = 3 AND libcode = ?");
    try {
      pstatement = con.prepareStatement(sql.toString());
      pstatement.setString(1, libCode);
      rs = pstatement.executeQuery();

      while (rs.next()) {
        PSerLoanBean bean = new PSerLoanBean();
        bean.setRuleNo(rs.getString("ruleno"));
        bean.setSprdType(rs.getInt("sprdtype"));
        bean.setSpDesc(rs.getString("spdesc"));
        bean.setLibCode(rs.getString("libcode"));
        bean.setPrice(rs.getDouble("price"));
        bean.setSpDeposit(rs.getDouble("spdeposit"));
        bean.setSpValidate(rs.getInt("spvalidate"));
        beans.add(bean);
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("执行SQL语句发生错误：PSmsRuleDAOImplJDBC.getPserLoanBeans."+sqle);
    } finally {
      try { rs.close(); } catch (Exception e) { }
      try { pstatement.close(); } catch (Exception e) { }
    }

    return beans;
  }

  /**
   * Fetches one sprdtype 3 rule by rule number; a rule that is missing, or whose sprdtype is not
   * 3, raises DatabaseException naming the key rather than returning null.
   */
  public PSerLoanBean getPserLoanBean(Connection con, String ruleNo) throws DatabaseException {
    Connection connection = null;
    PreparedStatement pstatement = null;
    ResultSet rs = null;
    StringBuffer sql = new StringBuffer(512);
    sql.append("SELECT ruleno, sprdtype, spdesc, libcode, price, spdeposit, spvalidate FROM p_serloan ");
    sql.append("WHERE sprdtype = 3 AND ruleno = ?");
    try {
      pstatement = con.prepareStatement(sql.toString());
      pstatement.setString(1, ruleNo);
      rs = pstatement.executeQuery();

      if (rs.next()) {
      	PSerLoanBean bean = new PSerLoanBean();
        bean.setRuleNo(rs.getString("ruleno"));
        bean.setSprdType(rs.getInt("sprdtype"));
        bean.setSpDesc(rs.getString("spdesc"));
        bean.setLibCode(rs.getString("libcode"));
        bean.setPrice(rs.getDouble("price"));
        bean.setSpDeposit(rs.getDouble("spdeposit"));
        bean.setSpValidate(rs.getInt("spvalidate"));
        return bean;
      } else {
        throw new DatabaseException("检索不到主键为 ("+ruleNo+") 的记录。");
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("执行SQL语句发生错误：PSmsRuleDAOImplJDBC.getPserLoanBean."+sqle);
    } finally {
      try { rs.close(); } catch (Exception e) { }
      try { pstatement.close(); } catch (Exception e) { }
    }
  }

  /**
   * A null code is searched as an empty string and other codes are trimmed, so surrounding spaces
   * in the argument do not block a match; an unknown code returns an empty string.
   */
  public String getLocalName(Connection con, String localcode) throws DatabaseException {
  	if (localcode == null) localcode = "";
  	else localcode = localcode.trim();
  	PreparedStatement statement = null;
    ResultSet resultSet = null;

    StringBuffer sql = new StringBuffer(512);
    String localName = "";
    sql.append("SELECT name FROM p_local where localcode=?");
    try {
      statement = con.prepareStatement(sql.toString());
      statement.setString(1, localcode);
      resultSet = statement.executeQuery();

      if (resultSet.next()) {
      	localName = resultSet.getString("name");
      }
    } catch (SQLException sqle) {
      throw new DatabaseException("Error executing SQL in BookNotifyDAOImplJDBC.getLocalName."+sqle);
    } finally {
      try { resultSet.close(); } catch (Exception e) { }
      try { statement.close(); } catch (Exception e) { }
    }

  	return localName;
  }

}
