package com.selledor.utils;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class marcUtil {
    String bookrecno = ""; //这里存放的是当期正在工作的bib或mid的recno
    String createman = "";
    String catlogman = "";
    String checkman = "";
    String libcode = "";
    String mType = "CNMARC";
    String bType = "1";
    String finished = "1";
    int booksign = 0;
    boolean exist = false; //为true时insBib/insBib_a不再取新的bookrecno,直接返回"-2"
    boolean audit = false; //为true时updBib记录审核人及审核时间
    boolean catlog = false; //为true时updBib记录编目人及编目时间
    String sContent = "";
    BulkTable idxBT = new BulkTable();

    /**
     * 拼接SQL,以批处理方式新增书目记录及其索引。
     * @param conn Connection
     * @throws SQLException
     * @return String
     */
    public String insBib_a(Connection conn) throws SQLException {
        String sql = "";
        try {
            if (exist) {
                return "-2";
            } else {
                this.bookrecno = DbUtil.sqlSELECT(conn,
                                                  "select biblios_sq.nextval from dual");
                this.setBookRecno(bookrecno);
            }
            String insSQL = " insert into biblios ( bookrecno, marccontent,marcformat,booktype,booksign,createman,finish,libcode) values ( " +
                            this.bookrecno + ", " + "\'" + sContent + "\'," +
                            "'" + mType + "'," +
                            " " + bType + " ," +
                            this.booksign + " ," +
                            "\'" + createman + "\'" + "," +
                            "\'" + finished + "\' " +
                            ",\'" + this.libcode + "\' " +
                            ")";
            String updSQL = uniFld("biblios");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String idxSQL = fieldIDX("AUTHOR", "BIB_AUTIDX", autIDX) +
                            "  ]] " +
                            fieldIDX("CLASSNO", "BIB_CLAIDX", claIDX) +
                            "  ]] " +
                            fieldIDX("CTRLNO", "BIB_CTRLIDX", ctrlIDX) +
                            "  ]] " +
                            fieldIDX("ISBN", "BIB_ISBNIDX", isbnIDX) +
                            "  ]] " +
                            fieldIDX("ORDERNO", "BIB_ORDIDX", ordIDX) +
                            "  ]] " +
                            fieldIDX("PUBLISHER", "BIB_PUBIDX", pubIDX) +
                            "  ]] " +
                            fieldIDX("SUBJECT", "BIB_SUBIDX", subIDX) +
                            "  ]] " +
                            fieldIDX("TITLE", "BIB_TITIDX", titIDX) +
                            "  ]] " +
                            fieldIDX("UNIONNO", "BIB_UNIIDX", uniIDX) +
                            "  ]] " +
                            fieldIDX("SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);
            //各条SQL之间以]]分隔
            sql = insSQL +
                  "  ]] " +
                  updSQL +
                  "  ]] " +
                  idxSQL;

            sql = DbUtil.parseSQL(sql);
            sql=sql.replaceAll("]]'","'");
            String rets = DbUtil.batchDML(conn, sql);
            if (rets.indexOf("-1") != -1) {
                System.out.println(sql);
            }
            return rets;
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            return "-1";
        }
    }

    /**
     * 不取序列,使用已设定的bookrecno新增书目记录及其索引。
     * @param conn Connection
     * @return String
     * @throws SQLException
     */
    public String insBib_NoneSq(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            String insSQL = " insert into biblios ( bookrecno, marccontent,marcformat,booktype,booksign,createman,finish,libcode) values ( " +
                            "?, " +
                            "?,"+
                            "?," +
                            " ? ," +
                            " ? ," +
                            "?," +
                            "? " +
                            ",? " +
                            ")";
            stmt = conn.prepareStatement(insSQL);
            stmt.setString(1, this.bookrecno);
            stmt.setCharacterStream(2,
                                    new StringReader(sContent),
                                    sContent.length());
            stmt.setString(3, mType);
            stmt.setString(4, bType);
            stmt.setInt(5, this.booksign);
            stmt.setString(6, createman);
            stmt.setString(7, finished);
            stmt.setString(8, this.libcode);
            stmt.execute();
            stmt.close();

            preparedUniFld(conn, "biblios");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            prepareFieldIDX(conn, "AUTHOR", "BIB_AUTIDX", autIDX);
            prepareFieldIDX(conn, "CLASSNO", "BIB_CLAIDX", claIDX);
            prepareFieldIDX(conn, "CTRLNO", "BIB_CTRLIDX", ctrlIDX);
            prepareFieldIDX(conn, "ISBN", "BIB_ISBNIDX", isbnIDX);
            prepareFieldIDX(conn, "ORDERNO", "BIB_ORDIDX", ordIDX);
            prepareFieldIDX(conn, "PUBLISHER", "BIB_PUBIDX", pubIDX);
            prepareFieldIDX(conn, "SUBJECT", "BIB_SUBIDX", subIDX);
            prepareFieldIDX(conn, "TITLE", "BIB_TITIDX", titIDX);
            prepareFieldIDX(conn, "UNIONNO", "BIB_UNIIDX", uniIDX);
            prepareFieldIDX(conn, "SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);

            conn.commit();

            return "0";
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            conn.rollback();
            return "-1";
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                conn.setAutoCommit(bCommit);

            } catch (Exception e) {
            }
        }
    }

    /**
     * 从序列取得新的bookrecno后新增书目记录及其索引。
     * @param conn Connection
     * @return String
     * @throws SQLException
     */
    public String insBib(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            if (exist) {
                return "-2";
            } else {
                this.bookrecno = DbUtil.sqlSELECT(conn,
                    "select biblios_sq.nextval from dual");
                this.setBookRecno(bookrecno);
            }
            return insBib_NoneSq(conn);
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            conn.rollback();
            return "-1";
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                conn.setAutoCommit(bCommit);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 拼接SQL,以批处理方式修改书目记录并重建其索引。
     * @param conn Connection
     * @return String
     * @throws SQLException
     */
    private String updBib_a(Connection conn) throws SQLException {
        String sql = "";
        try {
            String updSQL = " update biblios set "+
                            " marccontent= \'" + sContent + "\'" +
                            " where bookrecno=" + bookrecno;
            String uniSQL = uniFld("biblios");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String dropIDX = " delete from BIB_AUTIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_CLAIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_CTRLIDX where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_ISBNIDX where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_ORDIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_PUBIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_SUBIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_TITIDX  where bookrecno\t= " +
                             bookrecno + "  ]] " +
                             " delete from BIB_UNIIDX  where bookrecno\t= " +
                             bookrecno + "  ]] "+
                             " delete from BIB_SHELFNOIDX  where bookrecno\t= " +
                             bookrecno;


            String idxSQL = fieldIDX("AUTHOR", "BIB_AUTIDX", autIDX) +
                            "  ]] " +
                            fieldIDX("CLASSNO", "BIB_CLAIDX", claIDX) +
                            "  ]] " +
                            fieldIDX("CTRLNO", "BIB_CTRLIDX", ctrlIDX) +
                            "  ]] " +
                            fieldIDX("ISBN", "BIB_ISBNIDX", isbnIDX) +
                            "  ]] " +
                            fieldIDX("ORDERNO", "BIB_ORDIDX", ordIDX) +
                            "  ]] " +
                            fieldIDX("PUBLISHER", "BIB_PUBIDX", pubIDX) +
                            "  ]] " +
                            fieldIDX("SUBJECT", "BIB_SUBIDX", subIDX) +
                            "  ]] " +
                            fieldIDX("TITLE", "BIB_TITIDX", titIDX) +
                            "  ]] " +
                            fieldIDX("UNIONNO", "BIB_UNIIDX", uniIDX) +
                            "  ]] " +
                            fieldIDX("SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);
            //各条SQL之间以]]分隔
            sql = updSQL +
                  "  ]] " +
                  uniSQL +
                  "  ]] " +
                  dropIDX +
                  "  ]] " +
                  idxSQL;

            String rets = DbUtil.batchDML(conn, sql);
            if (rets.indexOf("-1") != -1) {
                System.out.println(sql);
            }
            return rets;
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            return "-1";
        }
    }

    public String updBib(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            String updSQL = "";
            if (audit) {
                updSQL = " update biblios set "+
                         " finish=9," + " checkman = ?" +
                         "," +
                         " checktime= SYSDATE ," + " marccontent= ?" +
                         " where bookrecno= ?";
            } else if (catlog) {
                updSQL = " update biblios set "+
                         " catalogman = ?," +
                         " catalogtime= SYSDATE ," + " marccontent= ?" +
                         " where bookrecno= ?";
            } else {
                updSQL = " update biblios set "+
                         " marccontent= ?" + " where bookrecno= ?";
            }
            stmt = conn.prepareStatement(updSQL);
            int paramIdx = 1;
            if (audit) {
                stmt.setString(paramIdx++, checkman);
            } else if (catlog) {
                stmt.setString(paramIdx++, catlogman);
            }
            stmt.setCharacterStream(paramIdx++,
                                    new StringReader(sContent),
                                    sContent.length());
            stmt.setString(paramIdx, bookrecno);
            stmt.execute();
            stmt.close();

            preparedUniFld(conn, "biblios");

            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String[] idxTables = {"BIB_AUTIDX", "BIB_CLAIDX", "BIB_CTRLIDX",
                                  "BIB_ISBNIDX", "BIB_ORDIDX", "BIB_PUBIDX",
                                  "BIB_SUBIDX", "BIB_TITIDX", "BIB_UNIIDX",
                                  "BIB_SHELFNOIDX"};
            for (int i = 0; i < idxTables.length; i++) {
                stmt = conn.prepareStatement(" delete from " + idxTables[i] +
                                             "  where bookrecno\t= ?");
                stmt.setString(1, bookrecno);
                stmt.execute();
                stmt.close();
            }

            prepareFieldIDX(conn, "AUTHOR", "BIB_AUTIDX", autIDX);
            prepareFieldIDX(conn, "CLASSNO", "BIB_CLAIDX", claIDX);
            prepareFieldIDX(conn, "CTRLNO", "BIB_CTRLIDX", ctrlIDX);
            prepareFieldIDX(conn, "ISBN", "BIB_ISBNIDX", isbnIDX);
            prepareFieldIDX(conn, "ORDERNO", "BIB_ORDIDX", ordIDX);
            prepareFieldIDX(conn, "PUBLISHER", "BIB_PUBIDX", pubIDX);
            prepareFieldIDX(conn, "SUBJECT", "BIB_SUBIDX", subIDX);
            prepareFieldIDX(conn, "TITLE", "BIB_TITIDX", titIDX);
            prepareFieldIDX(conn, "UNIONNO", "BIB_UNIIDX", uniIDX);
            prepareFieldIDX(conn, "SHELFNO", "BIB_SHELFNOIDX", shelfnoIDX);

            conn.commit();

            return "0";
        } catch (SQLException e) {
            System.out.println(this.bookrecno + e.toString());
            conn.rollback();
            return "-1";
        }finally
       {
           try
           {
               if(stmt!=null)
                   stmt.close();
               conn.setAutoCommit(bCommit);

           }catch(Exception e){}
        }
    }

    public static String delBib(Connection conn, String bookrecno) throws
        SQLException {
        String sql = "";
        try {
            sql = "delete from biblios where finish!=9 and bookrecno =" +
                  bookrecno;
            return DbUtil.sqlDML(conn, sql);
        } catch (SQLException e) {
            System.out.println(e.toString());
            return "-1";
        }

    }

    public String insMid_a(Connection conn) throws SQLException {
        String sql = "";
        try {
            this.bookrecno = DbUtil.sqlSELECT(conn,
                                              "select middles_sq.nextval from dual");
            this.setBookRecno(bookrecno);
            String insSQL = " insert into middles ( bookrecno, marccontent,marcformat,booktype,entryman) values ( " +
                            this.bookrecno + ", " + "\'" + sContent + "\'," +
                            "'" + mType + "'," +
                            " " + bType + " ," +
                            "\'" + createman + "\' " +
                            ")";
            String updSQL = uniFld("middles");
            String autIDX = (String) idxBT.getValue(0, "autidx");
            String claIDX = (String) idxBT.getValue(0, "claidx");
            String ctrlIDX = (String) idxBT.getValue(0, "ctrlidx");
            String isbnIDX = (String) idxBT.getValue(0, "isbnidx");
            String ordIDX = (String) idxBT.getValue(0, "ordidx");
            String pubIDX = (String) idxBT.getValue(0, "pubidx");
            String subIDX = (String) idxBT.getValue(0, "subidx");
            String titIDX = (String) idxBT.getValue(0, "titidx");
            String uniIDX = (String) idxBT.getValue(0, "uniidx");
            String shelfnoIDX = (String) idxBT.getValue(0, "shelfnoidx");

            String idxSQL = fieldIDX("AUTHOR", "MID_AUTIDX", autIDX) +
                            "  ]] " +
                            fieldIDX("CLASSNO", "MID_CLAIDX", claIDX) +
                            "  ]] " +
                            fieldIDX("CTRLNO", "MID_CTRLIDX", ctrlIDX) +
                            "  ]] " +
                            fieldIDX("ISBN", "MID_ISBNIDX", isbnIDX) +
                            "  ]] " +
                            fieldIDX("ORDERNO", "MID_ORDIDX", ordIDX) +
                            "  ]] " +
                            fieldIDX("PUBLISHER", "MID_PUBIDX", pubIDX) +
                            "  ]] " +
                            fieldIDX("SUBJECT", "MID_SUBIDX", subIDX) +
                            "  ]] " +
                            fieldIDX("TITLE", "MID_TITIDX", titIDX) +
                            "  ]] " +
                            fieldIDX("UNIONNO", "MID_UNIIDX", uniIDX) +
                            "  ]] " +
                            fieldIDX("SHELFNO", "MID_SHELFNOIDX", shelfnoIDX);

            //维护当前的内定的分离符]]
            sql = insSQL +
                  "  ]] " +
                  updSQL +
                  "  ]] " +
                  idxSQL;

            sql = DbUtil.parseSQL(sql);
            sql=sql.replaceAll("]]'","'");

            String rets = DbUtil.batchDML(conn, sql);
            if (rets.indexOf("-1") != -1) {
                System.out.println(sql);
            }
            return rets;
        } catch (SQLException e) {
            System.out.println(e);
            return "-1";
        }
    }

}
