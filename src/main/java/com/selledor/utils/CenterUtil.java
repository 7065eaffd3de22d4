/*
 * Resolves library, lending-center, reader, book and loan data over a JDBC connection and returns
 * it as plain text, XML-like text or numbers. Most methods build one SQL string and run it in one
 * of two ways. Single-value lookups go through DbUtil.sqlSELECT, whose text result the code splits
 * into rows on '[' and columns on ']'. Multi-column reads walk a ResultSet and append tagged
 * fields. getCenterCode maps a library sign to its center code and feeds getRemoteHttp and
 * getCenterName. Most failures are caught and turned into a fallback ("-1", empty text, zero or
 * false), so callers must test for those values.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Holds only static methods and keeps no state between calls; each method takes the connection
 * from its caller and never closes it.
 */
public class CenterUtil {
    /**
     * 获得一个省内馆的中心代码
     * @param con 数据库联接
     * @param libSign 馆标记
     * @return 中心代码,-1为没有该馆标记
     */
    public static String getCenterCode(Connection con,String libSign) {

        // Reads every center row without a filter, because one centercode row lists several
        // library signs and the match is done in Java.
        String centerSQL = "select libsign, centercode from p_centeraddress";
        String centerCode = "";
        boolean isHave = false;
        try {
            // The code reads the result as rows joined by "[[" with columns joined by "]]", for
            // example "78;80;81]]100[[90;91]]200".
            String centerInfo = DbUtil.sqlSELECT(con, centerSQL);
            if (centerInfo.length() > 0) {
                //将所有中心的信息取出来,一个中心信息为libsign;libsign;libsign]]centercode
                StringTokenizer st = new StringTokenizer(centerInfo, "[[");
                // The token count is taken first so the array can be sized exactly before the
                // tokens are copied into it.
                int count = st.countTokens();
                String[] centerArrar = new String[count];
                int z = 0;
                while (st.hasMoreTokens()) {
                    centerArrar[z] = st.nextToken();
                    z++;
                }

                //遍历信息数组,取得中心馆代码(找到馆代码存在的馆信息,退出返回中心馆代码)
                if (centerArrar.length > 0) {
                    // Scans the centers in the order they come back, so if a library sign appears
                    // under two centers, the first one listed wins.
                    for (int i = 0; i < centerArrar.length; i++) {
                        //处理单独的一个中心信息,分离出中心代码和馆代码
                        String centerStr = centerArrar[i];
                        if (centerStr.length() > 0) {
                            // Splits one center row on ']' characters, giving the semicolon list
                            // of library signs and then the center code.
                            StringTokenizer st1 = new StringTokenizer(centerStr,
                                    "]]");
                            int count1 = st1.countTokens();
                            String[] subCenterArrar = new String[count1];
                            int z1 = 0;
                            while (st1.hasMoreTokens()) {
                                subCenterArrar[z1] = st1.nextToken();
                                z1++;
                            }
                            //找中心馆代码
                            if (subCenterArrar.length > 0) {
                                // Column order follows the select list: libsign first, centercode
                                // second.
                                String libSignStr = subCenterArrar[0]; //78;80;81
                                String centerCodeStr = subCenterArrar[1]; //100

                                //判断其中是否包含需要的馆
                                //取得下级中的所有馆代码
                                if (libSignStr.length() > 0) {
                                    //处理多个馆代码
                                    String[] libSigns = libSignStr.split(";");
                                    // Each sign is trimmed before comparison, but the libSign
                                    // argument is not, and the match is exact and case-sensitive.
                                    // Example: "78; 80;81" with libSign "80" matches the second
                                    // entry and yields "100".
                                    if (libSigns.length > 0) {
                                        //判断需要的馆在不在中心的下级中(循环多个标记,)
                                        for (int k = 0; k < libSigns.length; k++) {
                                            //当馆在中心下属中
                                            if (libSigns[k].trim().equals(libSign)) {
                                                centerCode =
                                                        centerCodeStr.trim();
                                                // isHave lets the outer loop stop as well; the inner
                                                // break only leaves the sign loop.
                                                isHave = true;
                                                break;
                                            }
                                        }

                                    }
                                }

                            }

                        }
                        // Stops at the first center whose list holds the library, so later rows
                        // are never examined.
                        if (isHave) {
                            break;
                        }
                    }
                }
            }
            // A match whose center code trims to empty is reported as "-1", the same as no match.
            if (isHave && (centerCode.length() > 0)) {
                return centerCode;
            } else {
                return "-1";
            }
        } catch (Exception ex) {
            // Any exception while reading or splitting also yields "-1", so callers cannot tell a
            // query failure from an unknown library.
            return "-1";
        }
    }

    /**
     * 得到一个馆的一定类型的字符串
     * @param con 数据库联接
     * @param libSign 馆标记
     * @param flag 字符串类型,1为域登录字符串,2为外部提取系统信息,3为外部看图
     * @param isHost 是否为主控
     * @return 得到的字符串
     */
    public static String getRemoteHttp(Connection con, String libSign,
            int flag, boolean isHost) {

        String centerAddressSql = "";
        // Host mode ignores libSign and takes the first center flagged hostsign=1, using Oracle's
        // rownum to limit the result to one row.
        if (isHost) {
            centerAddressSql =
                    "select ipaddress,port,loginid,passwd from p_centeraddress where hostsign=1 and rownum=1";
        } else {
            // Other libraries are routed through their own center; an unknown library ends here
            // with "-1" before any address query runs.
            String centerCode = getCenterCode(con, libSign);
            if (centerCode.equals("-1")) {
                return "-1";
            }
            centerAddressSql =
                    "select ipaddress,port,loginid,passwd from p_centeraddress"
                    + " where centercode='" + centerCode + "'";
        }

        String httpStr = "";
        try {
            //判断是否找到中心数据
            String centerInfo = DbUtil.sqlSELECT(con, centerAddressSql);
            // A "-1" or blank answer from the address query is treated as no such center.
            if (centerInfo.equals("-1") || (centerInfo.trim().length() == 0)) {
                return "-1";
            }
            // Only the first row is read; its four ']'-separated columns come in select order:
            // address, port, login id and password.
            StringTokenizer st = new StringTokenizer(centerInfo, "]]");
            //依次为中心服务器地址、端口、注册登录ID、注册登录密码
            String ipAddress = "";
            String port = "";
            String centerName = "";
            String loginId = "";
            String passwd = "";
            String libCode = "";
            // If the row has fewer than four columns, nextToken throws and the catch below turns
            // the result into "-1".
            if (st.countTokens() > 0) {
                ipAddress = st.nextToken();
                port = st.nextToken();
                loginId = st.nextToken();
                passwd = st.nextToken();
            }

            //处理端口号
            ipAddress = ipAddress.trim();
            port = port.trim();
            loginId = loginId.trim();
            passwd = passwd.trim();
            if (port.length() != 0) {
                port = ":" + port;
            }
            //通过字符串类型生成不同的字符串
            switch (flag) {
            case 1:
                httpStr =
                        "http://" + ipAddress + port +
                        "/interlib/common/RemoteLogin?loginid=" + loginId +
                        "&passwd=" + passwd +
                        "&cmdACT=remoteLogin&furl=../common/minMain.jsp";
                break;
            case 2:
                // Flags 2 and 3 return base URLs ending in "?", so the caller appends its own
                // query parameters.
                httpStr =
                        "http://" + ipAddress + port +
                        "/interlib/centerloan/CenterHomeService?";
                break;
            case 3:
                httpStr =
                        "http://" + ipAddress + port +
                        "/interlib/loan/ShowPhoto?";
                break;
            }
        } catch (Exception ex) {
            // Exceptions from the lookup or from tokenizing replace any partly built URL with
            // "-1".
            httpStr = "-1";
        }
        return httpStr;
    }

    /**
     * 得到一个省内馆的简单名称
     * @param con 数据库联接
     * @param libCode 馆代码
     * @return 馆名称
     */
    public static String changeLibName(Connection con, String libCode) {
        // Returns the trimmed short name of the library, or "" when the lookup fails.
        String nameSql = "select simplename from p_libcode where libcode='" +
                         escapeSql(libCode) + "'";
        String name = "";
        try {
            name = DbUtil.sqlSELECT(con, nameSql);
            name = name.trim();
        } catch (Exception ex) {
        }
        return name;
    }

    /**
     * 得到一个区域的名称
     * @param con 数据库联接
     * @param localCode 区域代码
     * @return 区域名称
     */
    public static String changeLocalName(Connection con, String localCode) {
        // Returns the trimmed region name for the code, or "" when the lookup fails.
        String nameSql = "select name from p_local where localcode='" +
                         escapeSql(localCode) + "'";
        String name = "";
        try {
            name = DbUtil.sqlSELECT(con, nameSql);
            name = name.trim();
        } catch (Exception ex) {
        }
        return name;
    }

    /**
     * Finds the reader who holds the barcode in the center loan table; the result is trimmed and
     * is "" on failure.
     */
    public static String getRdid(Connection con, String barCode) {
        String rdidSql = "select rdid from center_loanwork where barcode='" +
                         escapeSql(barCode) + "'";
        String rdid = "";
        try {
            rdid = DbUtil.sqlSELECT(con, rdidSql);
            rdid = rdid.trim();
        } catch (Exception ex) {
        }
        return rdid;
    }

    /**
     * Any count text other than "0" counts as an existing loan; an exception leaves the result
     * false.
     */
    public static boolean isExistLoan(Connection con, String barcode) {
        String bookSql =
                "select count(*) from center_loanwork where barcode='" +
                escapeSql(barcode) + "'";
        boolean ret = false;
        try {
            String bookNum = DbUtil.sqlSELECT(con, bookSql);
            // The count is compared as text after trimming, so " 0" is also treated as no loan.
            if (!bookNum.trim().equals("0")) {
                ret = true;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Takes the library sign from the first four characters of the reader id, for example
     * "ABCD1234" gives "ABCD", then asks for that library's center name. A shorter id returns "".
     */
    public static String getCenterName(Connection con, String rdid) {
        String libCodeSign = "";
        String centerName = "";
        if (rdid.length() < 4) {
            return "";
        }
        libCodeSign = rdid.substring(0, 4);
        // If the library is unknown, getCenterCode gives "-1", and that value is used as the
        // center code in the name query below.
        String centerCode = getCenterCode(con, libCodeSign);
        String nameSql =
                "select centername from p_centeraddress where centercode='" +
                centerCode + "'";
        try {
            centerName = DbUtil.sqlSELECT(con, nameSql);
        } catch (Exception ex) {
        }
        // The name is returned untrimmed, unlike the other single-value lookups here.
        return centerName;
    }

    public static String getBookInfoXML(Connection con, String barCode,
                                        int flag) {
        // The default query joins the bibliographic record with the local holding by bookrecno and
        // reads the price from singleprice.
        String bookInfoSql =
                "select a.title,a.attachment,a.isbn,a.publisher,a.pubdate,a.author,a.classno,b.singleprice,b.orglib"
                +
                " from biblios a,holding b where a.bookrecno=b.bookrecno and b.barcode='"
                + escapeSql(barCode) + "'";
        // Flag 2 reads the same nine fields from the center holding table, where the price column
        // is named price.
        if (flag == 2) {
            bookInfoSql =
                    "select title,attachment,isbn,publisher,pubdate,author,classno,price,orglib"
                    + " from center_holding where barcode='" + escapeSql(barCode) + "'";
        }
        // Flag 3 adds state and the original and current library and location, which are emitted
        // as four extra tags further down.
        if (flag == 3) {
            bookInfoSql =
                    "select title,attachment,isbn,publisher,pubdate,author,classno,price,orglib"
                    +
                    ",state,orglocal,curlib,curlocal from center_holding where barcode='"
                    + escapeSql(barCode) + "'";
        }
        // This empty element is returned when the query throws, which differs from the NOT reply
        // given when no row matches.
        String bookInfoXML = "<BOOKINFO></BOOKINFO>";
        StringBuffer bookBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(bookInfoSql);

            // Only the first matching row is used; further holdings with the same barcode are
            // ignored.
            if (rs.next()) {
                //开始输出
                bookBuffer.append("<BOOKINFO>\n");
                bookBuffer.append("<TITLE>").append(rs.getString(1) == null ? "" :
                        rs.getString(1)).append("</TITLE>\n");
                bookBuffer.append("<ATTACHMENT>").append(rs.getString(2) ==
                        null ? "" :
                        rs.getString(2)).append(
                        "</ATTACHMENT>\n");
                bookBuffer.append("<ISBN>").append(rs.getString(3) == null ? "" :
                        rs.getString(3)).append(
                        "</ISBN>\n");
                bookBuffer.append("<PUBLISHER>").append(rs.getString(4) == null ?
                        "" : rs.getString(4)).append("</PUBLISHER>\n");
                bookBuffer.append("<PUBDATE>").append(rs.getString(5) == null ?
                        "" : rs.getString(5)).append("</PUBDATE>\n");
                bookBuffer.append("<AUTHOR>").append(rs.getString(6) == null ? "" :
                        rs.getString(6)).append("</AUTHOR>\n");
                bookBuffer.append("<CLASSNO>").append(rs.getString(7) == null ?
                        "" : rs.getString(7)).append("</CLASSNO>\n");
                // getDouble returns 0 for a SQL NULL, so a missing price appears as 0.0 rather
                // than an empty tag.
                bookBuffer.append("<PRICE>").append(rs.getDouble(8)).append("</PRICE>\n");
                bookBuffer.append("<ORGLIB>").append(rs.getString(9) == null ? "" :
                        rs.getString(9)).append("</ORGLIB>\n");
                if (flag == 3) {
                    // A NULL state likewise comes out as 0 through getInt.
                    bookBuffer.append("<STATE>").append(rs.getInt(10)).append("</STATE>\n");
                    bookBuffer.append("<ORGLOCAL>").append(rs.getString(11) == null ? "" :
                            rs.getString(11)).append("</ORGLOCAL>\n");
                    bookBuffer.append("<CURLIB>").append(rs.getString(12) == null ? "" :
                            rs.getString(12)).append("</CURLIB>\n");
                    bookBuffer.append("<CURLOCAL>").append(rs.getString(13) == null ? "" :
                            rs.getString(13)).append("</CURLOCAL>\n");
                }
                // The barcode is echoed from the argument rather than read from the row, so the
                // caller sees the exact value it sent.
                bookBuffer.append("<BARCODE>").append(barCode).append(
                        "</BARCODE>\n");
                bookBuffer.append("<ISFIND>YES</ISFIND>\n");
                bookBuffer.append("</BOOKINFO>");
                bookInfoXML = bookBuffer.toString();
            } else {
                //如果没有这本书输出
                bookInfoXML = "<BOOKINFO><BARCODE>" + barCode +
                              "</BARCODE><ISFIND>NOT</ISFIND></BOOKINFO>";
            }

        } catch (Exception ex) {
        } finally {
            // Closes the result set and then the statement; both sit in one try block, so an
            // exception from the first close skips the second.
            try {
                rs.close();
                stmt.close();
            } catch (Exception ex1) {
            }
        }
        return bookInfoXML;
    }

    public static String getReaderInfoXML(Connection con, String rdid) {
        // Joins the reader to the library code table to get the name of the reader's library, with
        // the expiry date formatted as YYYY-MM-DD by Oracle TO_CHAR.
        String readerInfoSql =
                "select a.rdid,a.rdname,a.rdlib,b.name,a.rdcfstate,TO_CHAR(a.rdenddate,'YYYY-MM-DD') as rdenddate,a.rdcenter,a.centerrule" +
                " from reader a,p_libcode b where a.rdid='" + escapeSql(rdid) +
                "' and a.rdlib=b.libcode";
        String centerAccountSql =
                "select deposit from center_rdaccount where rdid='" + escapeSql(rdid) +"'";
        String depositStr ="";
        // The deposit is fetched before the main query; if it fails, the deposit tag is simply
        // left empty.
        try{
            depositStr = DbUtil.sqlSELECT(con, centerAccountSql);
        }catch(Exception ex){

        }
        // This empty element is returned only when no reader row matches.
        String readerInfoXML = "<READERINFO></READERINFO>";
        StringBuffer readerBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(readerInfoSql);
            //读出读者信息
            if (rs.next()) {
                //开始输出
                readerBuffer.append("<READERINFO>\n");
                readerBuffer.append("<RDID>").append(rs.getString(1) == null ?
                        "" : rs.getString(1)).
                        append("</RDID>\n");
                readerBuffer.append("<RDNAME>").append(rs.getString(2) == null ?
                        "" : rs.getString(2)).
                        append("</RDNAME>\n");
                readerBuffer.append("<RDLIB>").append(rs.getString(3) == null ?
                        "" : rs.getString(3)).
                        append("</RDLIB>\n");
                readerBuffer.append("<NAME>").append(rs.getString(4) == null ?
                        "" : rs.getString(4)).
                        append("</NAME>\n");
                readerBuffer.append("<RDCFSTATE>").append(rs.getString(5) ==
                        null ? "" : rs.getString(5)).append(
                        "</RDCFSTATE>\n");
                readerBuffer.append("<RDENDDATE>").append(rs.getString(6) ==
                        null ? "" : rs.getString(6)).append(
                        "</RDENDDATE>\n");
                // Reduces the center flag to "0" or "1": any nonzero value, such as 2, becomes
                // "1", and NULL reads as 0.
                readerBuffer.append("<RDCENTER>").append(rs.getInt(7)==0?"0" : "1").append("</RDCENTER>\n");
                readerBuffer.append("<CENTERRULE>").append(rs.getString(8) == null ? "" :
                                             rs.getString(8)).append("</CENTERRULE>\n");
                // The deposit text goes in exactly as the lookup returned it, without trimming.
                readerBuffer.append("<CENTERDEPOSIT>").append(depositStr).append("</CENTERDEPOSIT>");
                readerBuffer.append("</READERINFO>");
            } else {
                //没有该读者
                return readerInfoXML;
            }
        } catch (Exception ex) {
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception ex1) {
            }
        }
        // If the query throws, the text built so far is returned, which may be empty rather than
        // the READERINFO element.
        return readerBuffer.toString();
    }

    public static String getReaderLoanXML(Connection con, String rdid) {
        // Lists every center loan for the reader, with both dates formatted as YYYY-MM-DD.
        String readerInfoSql =
                "select rdid,rdlibcode,rdlibname,title,booklibname,barcode,TO_CHAR(loandate,'YYYY-MM-DD') as loandate,TO_CHAR(returndate,'YYYY-MM-DD') as returndate " +
                "from center_loanwork where rdid='" + escapeSql(rdid) + "'";
        StringBuffer readerBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(readerInfoSql);
            // The opening tag is written before the loop, so a reader with no loans yields an
            // empty READERLOAN element.
            readerBuffer.append("<READERLOAN>\n");
            //读出读者借阅信息
            while (rs.next()) {
                //开始输出
                readerBuffer.append("<ROW>\n");
                readerBuffer.append("<RDID>").append(rs.getString(1) == null ?
                        "" : rs.getString(1)).
                        append("</RDID>\n");
                readerBuffer.append("<RDLIBCODE>").append(rs.getString(2) ==
                        null ? "" :
                        rs.getString(2)).
                        append("</RDLIBCODE>\n");
                readerBuffer.append("<RDLIBNAME>").append(rs.getString(3) ==
                        null ? "" :
                        rs.getString(3)).
                        append("</RDLIBNAME>\n");
                readerBuffer.append("<TITLE>").append(rs.getString(4) ==
                        null ? "" :
                        rs.getString(4)).
                        append("</TITLE>\n");
                readerBuffer.append("<BOOKLIBNAME>").append(rs.getString(5) ==
                        null ? "" :
                        rs.getString(5)).
                        append("</BOOKLIBNAME>\n");
                readerBuffer.append("<BARCODE>").append(rs.getString(6) ==
                        null ? "" :
                        rs.getString(6)).
                        append("</BARCODE>\n");
                readerBuffer.append("<LOANDATE>").append(rs.getString(7) ==
                        null ? "" :
                        rs.getString(7)).
                        append("</LOANDATE>\n");
                readerBuffer.append("<RETURNDATE>").append(rs.getString(8) ==
                        null ? "" :
                        rs.getString(8)).
                        append("</RETURNDATE>\n");
                readerBuffer.append("</ROW>\n");
            }
            readerBuffer.append("</READERLOAN>\n");
        } catch (Exception ex) {
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception ex1) {
            }
        }
        return readerBuffer.toString();
    }

    public static String getBookLocalString(Connection con, String barCode) {
        // Produces one "]]"-separated line of thirteen fields instead of XML, reading the local
        // biblios and holding tables.
        String bookInfoSql =
                "select a.bookrecno,a.title,a.attachment,a.isbn,a.publisher,a.pubdate,a.author,a.classno,b.singleprice," +
                "b.orglib,b.orglocal,b.curlib,b.curlocal " +
                "from biblios a,holding b where a.bookrecno=b.bookrecno and b.barcode='" +
                escapeSql(barCode) + "'";
        String bookInfoStr = "";
        StringBuffer bookBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(bookInfoSql);
            if (rs.next()) {
                //开始输出
                bookBuffer.append(rs.getString(1) == null ? "" : rs.getString(1)).append("]]");
                bookBuffer.append(rs.getString(2) == null ? "" : rs.getString(2)).append("]]");
                bookBuffer.append(rs.getString(3) == null ? "" : rs.getString(3)).append("]]");
                bookBuffer.append(rs.getString(4) == null ? "" : rs.getString(4)).append("]]");
                bookBuffer.append(rs.getString(5) == null ? "" : rs.getString(5)).append("]]");
                bookBuffer.append(rs.getString(6) == null ? "" : rs.getString(6)).append("]]");
                bookBuffer.append(rs.getString(7) == null ? "" : rs.getString(7)).append("]]");
                bookBuffer.append(rs.getString(8) == null ? "" : rs.getString(8)).append("]]");
                // The price is written through getDouble, so NULL becomes 0.0.
                bookBuffer.append(rs.getDouble(9)).append("]]");
                //本地馆初始馆代码、区域、当前馆代码、区域名称
                String orglib = rs.getString(10);
                String orglocal = rs.getString(11);
                String curlib = rs.getString(12);
                String curlocal = rs.getString(13);
                // A blank or NULL current location is replaced with the marker "NoKnown".
                if (curlocal == null || curlocal.length() == 0) {
                    curlocal = "NoKnown";
                }
                // Unlike the earlier fields, these four get no NULL replacement;
                // StringBuffer.append writes a null String as the text "null".
                bookBuffer.append(orglib).append("]]");
                bookBuffer.append(orglocal).append("]]");
                bookBuffer.append(curlib).append("]]");
                bookBuffer.append(curlocal);
            } else {
                // No matching barcode returns "" and the fields are never read.
                return bookInfoStr;
            }
        } catch (Exception ex) {
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception ex1) {
            }
        }
        return bookBuffer.toString();
    }

    public static double getArrear(Connection con, String rdid) {
        // Adds up only the unpaid fees (paysign=0) for the reader.
        String arrearSQL =
                "select sum(fee) from fin_center_host where rdid='" + escapeSql(rdid) +
                "' and paysign=0"; //未缴费用合计
        String arrearLendSQL = "";
        double rdArrear = 0.00;
        boolean ret = true;
        try {
            String arrearStr = DbUtil.sqlSELECT(con, arrearSQL);
            arrearStr = arrearStr.trim();
            // SUM over no rows gives no value, so a blank result keeps the arrear at 0.0.
            if (arrearStr.length() != 0) {
                rdArrear = Double.parseDouble(arrearStr);
                // The sum is made positive, so "-12.5" is reported as 12.5.
                rdArrear = Math.abs(rdArrear);
            }
        } catch (Exception ex) {
        }
        return rdArrear;
    }

    public static int getLendBookCount(Connection con, String rdid) {
        // Counts the reader's current center loans; a blank or unparsable result leaves 0.
        String countSQL =
                "select count(*) from center_loanwork where rdid='" + escapeSql(rdid) +
                "'";
        int count = 0;
        try {
            String countStr = DbUtil.sqlSELECT(con, countSQL);
            countStr = countStr.trim();
            if (countStr.length() != 0) {
                count = Integer.parseInt(countStr);
            }
        } catch (Exception ex) {
        }
        return count;
    }

    /**
     * 检查图书是否借出
     * @param con 数据库联接
     * @param barCode 条码号
     * @return 1:借出，0:错误，2:未借出
     */
    public static int checkLoanAndHolding(Connection con, String barCode) {
        String countSql =
                "select count(*) from center_loanwork where barcode='" + escapeSql(barCode) +
                "'";
        String holdingSql =
                "select count(*) from center_holding where barcode='" + escapeSql(barCode) +
                "'";
        try {
            String countStr1 = DbUtil.sqlSELECT(con, countSql);
            // Exactly "1" means the book is on loan. Any other loan count, including "2", falls
            // through to the holding check.
            if (countStr1.equals("1")) {
                return 1; //借出
            } else {
                String countStr2 = DbUtil.sqlSELECT(con, holdingSql);
                // No row in either table gives 2. A book that is in the center holding table but
                // not on loan gives 0, the same value as a query error.
                if (countStr2.equals("0")) {
                    return 2; //未在借阅表中找到图书信息，也没有在册表中找到图书信息
                } else {
                    return 0; //未在借阅表中找到图书信息，但是在册表中找到图书信息，错误
                }
            }
        } catch (Exception ex) {

        }
        return 0; //查询出错
    }

    public static String getCenterRulesXML(Connection con) {
        // Reads every center lending rule, with no filter and no explicit ordering.
        String rulesSql =
                "select c_ruleno,description,price,borrowdate,loannum,overfee,maxfee,renewnum,overborrow,maxduty,deposit from p_centerloan";
        StringBuffer rulesBuffer = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(rulesSql);

            // As with the loan list, no rules still yields an opening and closing CENTERRULES
            // pair.
            rulesBuffer.append("<CENTERRULES>\n");
            //读出中心借阅规则
            while (rs.next()) {
                //开始输出
                rulesBuffer.append("<ROW>\n");
                rulesBuffer.append("<RULENO>").append(rs.getString(1) ==
                        null ? "" :
                        rs.getString(1)).
                        append("</RULENO>\n");
                rulesBuffer.append("<DESCRIPTION>").append(rs.getString(2) ==
                        null ? "" :
                        rs.getString(2)).
                        append("</DESCRIPTION>\n");
                // The numeric columns go through getDouble or getInt, so a NULL price, limit or
                // fee appears as 0. Only the deposit keeps NULL as empty text.
                rulesBuffer.append("<PRICE>").append(rs.getDouble(3)).append("</PRICE>\n");
                rulesBuffer.append("<BORROWDATE>").append(rs.getInt(4)).append("</BORROWDATE>\n");
                rulesBuffer.append("<LOANNUM>").append(rs.getInt(5)).append("</LOANNUM>\n");
                rulesBuffer.append("<OVERFEE>").append(rs.getDouble(6)).append("</OVERFEE>\n");
                rulesBuffer.append("<MAXFEE>").append(rs.getDouble(7)).append("</MAXFEE>\n");
                rulesBuffer.append("<RENEWNUM>").append(rs.getInt(8)).append("</RENEWNUM>\n");
                rulesBuffer.append("<OVERBORROW>").append(rs.getInt(9)).append("</OVERBORROW>\n");
                rulesBuffer.append("<MAXDUTY>").append(rs.getInt(10)).append("</MAXDUTY>\n");
                rulesBuffer.append("<DEPOSIT>").append(rs.getString(11) ==
                                                        null ? "" :
                                                        rs.getString(11)).
                append("</DEPOSIT>\n");
                rulesBuffer.append("</ROW>\n");
            }
            rulesBuffer.append("</CENTERRULES>\n");
        } catch (Exception ex) {
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception ex1) {
            }
        }
        return rulesBuffer.toString();
    }
    
    /**
     * 写入log_center_home日志
     */
    public static void homeLog(Connection con, String logtype, String libcode, String userid, 
    		                   String ipaddr, String tablename, int data1, String data2, 
    		                   String data3, String data4) {
        // data1 is inserted as an unquoted number, every other value as a quoted string, and
        // regtime comes from the database clock through SYSDATE.
        String logSql = "insert into log_center_home(logtype, libcode, userid, ipaddr, tablename, " +
        		        "data1, data2,data3, data4, regtime) " + 
        		        "values ('" + escapeSql(logtype) + "','" + escapeSql(libcode) + "','" + escapeSql(userid) + "','" + escapeSql(ipaddr) + "','" +
                        escapeSql(tablename) + "'," + data1 + ",'" + escapeSql(data2) + "','" + escapeSql(data3) + "','" + escapeSql(data4) + "'," + 
                        "SYSDATE)";
        try {
			// Insert failures are swallowed, so a failed log write never interrupts the caller.
			DbUtil.doDML(con, logSql, "oneDML");
		} catch (Exception e) {
		}
    }
    
    /**
     * 写入log_center_host日志
     */
    public static void hostLog(Connection con, String logtype, String libcode, String userid, 
                               String ipaddr, String tablename, int data1, String data2, 
                               String data3, String data4) {
        // Same row layout as homeLog, but it writes to the host-side log table.
        String logSql = "insert into log_center_host(logtype, libcode, userid, ipaddr, tablename, " +
                        "data1, data2,data3, data4, regtime) " + 
                        "values ('" + escapeSql(logtype) + "','" + escapeSql(libcode) + "','" + escapeSql(userid) + "','" + escapeSql(ipaddr) + "','" +
                        escapeSql(tablename) + "'," + data1 + ",'" + escapeSql(data2) + "','" + escapeSql(data3) + "','" + escapeSql(data4) + "'," + 
                        "SYSDATE)";
        try {
            DbUtil.doDML(con, logSql, "oneDML");
        } catch (Exception e) {
        }
    }

    //单引号转义，防止SQL注入
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside its SQL literal, so "O'Neil" becomes
        // "O''Neil". A null stays null, and string concatenation then writes the literal 'null'.
        return value == null ? null : value.replace("'", "''");
    }
}
