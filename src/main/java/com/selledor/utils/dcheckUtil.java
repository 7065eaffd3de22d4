/*
 * Builds the XML data behind a book acceptance screen and turns edits to acceptance records
 * (book_check) and their copies (holding) into batches of SQL. A caller sets the library code and
 * operator, optionally reads the work mode, and then calls a list, edit, add, update or delete
 * method. Each write runs a batch of statements joined by ]] through DbUtil.batchDML and then
 * re-reads the lists through listHC. listHC wraps the rows in getReturn's <return> envelope
 * together with every lookup list the screen needs. Adding or editing an acceptance goes through
 * formBatchSQL or formEditSQL, which fill {{...}} placeholders in caller-supplied SQL templates
 * and ask getUpdateHoldingString to match the copies named in a liblocal string against the
 * holding rows already tied to that acceptance. getCheckLocal produces that same liblocal string
 * from stored holdings, so the field layouts in those methods must stay in step.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance carries the library code, operator id, work mode and an edit flag in plain fields,
 * so every query method uses whatever the setters last stored; the static helpers near the end use
 * no instance state.
 */
public final class dcheckUtil
{
    /**
     * 数据库中用到的属性
     */
    private String sLibCode = "";
    /**
     * Operator id used to pick the work_para row (getCheckLocal, getDefaultConfig) and the
     * p_operator worksite restriction in getLocalList; an empty value skips the worksite
     * restriction.
     */
    private String sRegMan = "";
    /**
     * Stays 0 until setWorkMode finds a row, and is only reported back through getReturn's
     * <workmode> element.
     */
    private int iWorkMode = 0;
    /**
     * Compared with "1" in formUpdateString; any other value limits copy updates to circulation
     * type and call number, so the library and location of existing copies stay as stored.
     */
    private String isChangeOrglocal = "1";//编辑验收时，是否可以将馆藏地点地址改为当前登录的馆和地点。默认可以修改

    public void setIsChangeOrglocal(String isChange)
    {
        isChangeOrglocal = isChange;
    }

    /**
     * Set this before any listing call, because most lookups filter on it: "999" removes the
     * library filter, and any other value, including the empty default, restricts rows to that
     * code.
     */
    public void setLibCode(String lib)
    {
        sLibCode = lib;
    }

    /**
     * Must be set before getReturn so the default configuration and location list belong to the
     * right operator.
     */
    public void setRegMan(String regMan)
    {
        sRegMan = regMan;
    }

    /**
     * Reads workmode for the given library, which need not be sLibCode; if no row matches or the
     * query fails, iWorkMode keeps its previous value.
     */
    public void setWorkMode(Connection con, String libcode)
    {
        PreparedStatement s = null;
        ResultSet res = null;
        String sql = "";

        //按特定条件 得到工作模式
        sql = "SELECT workmode FROM p_libcode  WHERE libcode = ?";
        try
        {
            s = con.prepareStatement(sql);
            s.setString(1, libcode);
            res = s.executeQuery();
            if (res.next())
            {
                iWorkMode = getUtil.getInt(res, "workmode");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Reflects only the last successful setWorkMode call.
     */
    public int getWorkMode()
    {
        return iWorkMode;
    }

    /*
     * 取出对应该单的副本和验收列表
     */
    public String listHC(Connection con, String bookrecno)
    {
        String xmlString = "";
        String holds = "";
        // The nvl calls turn a null library into the text 'null', so ORGLIB and CURLIB always
        // carry a value in the XML.
        String sql1 = new StringBuilder("SELECT h.rowid ,rownum, ROWNUM,RECNO,BOOKRECNO,STATE,BARCODE,CALLNO,nvl(ORGLIB,'null') as ORGLIB,ORGLOCAL,nvl(curlib,'null') as CURLIB,CURLOCAL,CIRTYPE,to_char(REGDATE,'yyyy-mm-dd ') as REGDATE,").append("to_char(h.INDATE,'yyyy-mm-dd ') as INDATE,SINGLEPRICE,TOTALPRICE,VENDORNO,BUDGETNO,BOOKSOURCE,MEDIATYPE,BINDINFO,REGNO,VOLNUM,VOLINFO,").append("MEMOINFO,BINDRECNO,TOTALLOANNUM,TOTALRENEWNUM,TOTALLIBNUM from holding h WHERE bookrecno = ").append(quoteSql(bookrecno)).toString();
        String sql2 = new StringBuilder("SELECT c.rowid ,rownum").append(", RECNO, BOOKRECNO,ORDERRECNO, CHECKTYPE,LIBCODE,VENDORNO,ORDERNO,BATCHNO,CURRENCY")
                .append(", CURPRICE,SINGLEPRICE,TOTALPRICE,COPIES,LIBLOCAL,VOLNUM,VOLINFO,MEMOINFO,BUDGETNO,BOOKSOURCE,MEDIATYPE")
                .append(",BINDINFO,CHECKMAN,to_char(CHECKTIME,'yyyy-mm-dd ') as CHECKTIME,CALLNO,ORDERBATCH,ACQCY,ACQPRICE,CHECKMODE")
                .append(" from book_check c WHERE bookrecno = ").append(quoteSql(bookrecno)).toString();

        // Acceptance rows are limited to the current library unless it is "999"; holdings are
        // never filtered by library here.
        if (!sLibCode.equals("999"))
        { //非总管理
            sql2 += " and libcode='" + sLibCode + "'";
        }
        try
        {
            // Both queries travel as one string joined by the ]] separator used for every batch in
            // this file, the holdings query first and the acceptance query second.
            holds = DbUtil.xmlBatch(con, sql1 + "]]" + sql2);
            xmlString = bareXML(holds);
        }
        catch (SQLException sqe)
        {
            // On failure the error text replaces the rows, and getReturn still wraps it, so the
            // caller always receives a <return> document.
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        xmlString = getReturn(con, bookrecno, xmlString);
        return xmlString;
    }

    /**
     * Same result as the two-argument form, except that the holdings list can be sorted.
     */
    public String listHC(Connection con, String bookrecno, String order)
    {
        String xmlString = "";
        String holds = "";
        // Unlike the two-argument form, bookrecno is appended as given and ORGLIB and CURLIB are
        // not wrapped in nvl.
        String sql1 = new StringBuilder("SELECT h.rowid ,rownum, ROWNUM,RECNO,BOOKRECNO,STATE,BARCODE,CALLNO,ORGLIB,ORGLOCAL,CURLIB,CURLOCAL,CIRTYPE,to_char(REGDATE,'yyyy-mm-dd ') as REGDATE,").append("to_char(h.INDATE,'yyyy-mm-dd ') as INDATE,SINGLEPRICE,TOTALPRICE,VENDORNO,BUDGETNO,BOOKSOURCE,MEDIATYPE,BINDINFO,REGNO,VOLNUM,VOLINFO,").append("MEMOINFO,BINDRECNO,TOTALLOANNUM,TOTALRENEWNUM,TOTALLIBNUM from holding h WHERE bookrecno = ").append(bookrecno).toString();
        String sql2 = new StringBuilder("SELECT c.rowid ,rownum").append(", RECNO, BOOKRECNO,ORDERRECNO, CHECKTYPE,LIBCODE,VENDORNO,ORDERNO,BATCHNO,CURRENCY")
                .append(", CURPRICE,SINGLEPRICE,TOTALPRICE,COPIES,LIBLOCAL,VOLNUM,VOLINFO,MEMOINFO,BUDGETNO,BOOKSOURCE,MEDIATYPE")
                .append(",BINDINFO,CHECKMAN,to_char(CHECKTIME,'yyyy-mm-dd ') as CHECKTIME,CALLNO,ORDERBATCH,ACQCY,ACQPRICE,CHECKMODE").append(" from book_check c WHERE bookrecno = ").append(bookrecno).toString();

        if (!sLibCode.equals("999"))
        { //非总管理
            sql2 += " and libcode='" + sLibCode + "'";
        }
        // Only the names barcode and callno are accepted as sort keys; any other value leaves the
        // holdings unsorted, and the key never applies to the acceptance query.
        if (order.equals("barcode") || order.equals("callno"))
        {
            sql1 += " order by " + order;
        }
        // Prints the sort key and the final holdings query to standard output on every call.
        System.out.println((new StringBuilder(String.valueOf(order))).append("||").append(sql1).toString());
        try
        {
            holds = DbUtil.xmlBatch(con, sql1 + "]]" + sql2);
            xmlString = bareXML(holds);
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        xmlString = getReturn(con, bookrecno, xmlString);
        return xmlString;
    }

    /*
     * 向下灵活调用 （判断栏目中的值  来确定显示的列事）
     */
    public String listHC(Connection con, String bookrecno, String sql1, String sql2)
    {
        String xmlString = "";
        String holds = "";
        try
        {
            // The caller builds both queries, so the column choice and any library filter are its
            // responsibility; bookrecno only feeds the book information in getReturn.
            holds = DbUtil.xmlBatch(con, sql1 + "]]" + sql2);
            xmlString = bareXML(holds);
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        xmlString = getReturn(con, bookrecno, xmlString);
        return xmlString;
    }

    /*
     * 编辑某一个副本，取出该副本的所有信息
     */
    public String editHolding(Connection con, String bookrecno, String recno)
    {
        String xmlString = "";
        String holds = "";
        // Fetches one copy by recno with all holding columns; bookrecno is used only to build the
        // envelope, so the copy is returned whatever book it belongs to.
        String sql = new StringBuilder("SELECT h.rowid,rownum , h.* from holding h WHERE recno = ").append(quoteSql(recno)).toString();
        try
        {
            holds = DbUtil.xmlQuery(con, sql);
            xmlString = bareXML(holds);

        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        xmlString = getReturn(con, bookrecno, xmlString);
        return xmlString;
    }

    /*
     * 编辑某一个验收，取出该验收信息
     */
    public String editCheck(Connection con, String bookrecno, String recno)
    {
        String xmlString = "";
        String holds = "";
        String sql = new StringBuilder("SELECT c.rowid,rownum , c.* from book_check c WHERE recno = '").append(recno).append("'").toString();
        try
        {
            holds = DbUtil.xmlQuery(con, sql);
            xmlString = bareXML(holds);
            // The <NEWLOCAL> element is spliced in right after the exact "<ROWSET>" tag, which is
            // eight characters long; output without that tag is left as it is.
            if (xmlString.indexOf("<ROWSET>") != -1)
            {
                // getCheckLocal rebuilds the copy distribution string from stored holdings, so the
                // screen edits it in the same layout that updateCheck later parses.
                xmlString = xmlString.substring(0, xmlString.indexOf("<ROWSET>") + 8) + "<NEWLOCAL>" + getCheckLocal(con, recno) + "</NEWLOCAL>" + xmlString.substring(xmlString.indexOf("<ROWSET>") + 8);
            }
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        xmlString = getReturn(con, bookrecno, xmlString);
        return xmlString;
    }

    /**
     * 验收编辑时，取出馆藏里的地点组合成新的local字段
     * @param con
     * @param checkrecno
     * @return
     */
    public String getCheckLocal(Connection con, String checkrecno)
    {
        // The record number is quoted once here and reused in every query below.
        checkrecno = quoteSql(checkrecno);
        String sql = "";
        sql = new StringBuilder("select checkmode from book_check").append(" where recno = ").append(checkrecno).toString();
        // Both flags default to "0", so an operator without a work_para row, or a failed lookup,
        // gets the plain layouts.
        String isholdingmemoinfo = "0";
        String isholdingcallno = "0";
        try
        {
            //此处再根据是否启用备注，分类号参数，取出新local里的部分。
            //查询是否启用备注，分类号信息
            String workStr = DbUtil.sqlSELECT(con, new StringBuilder("select isholdingmemoinfo,isholdingcallno from work_para where USERID='").append(sRegMan).append("'").toString());
            // A result of "-1" is treated as no row; otherwise the columns are split on ]] in
            // select order, memo flag first, and a single column sets only the memo flag.
            if (workStr != null && !workStr.equals("-1"))
            {
                String[] array = workStr.split("]]");
                if (array.length > 1)
                {
                    isholdingmemoinfo = array[0];
                    isholdingcallno = array[1];
                }
                else
                {
                    isholdingmemoinfo = array[0];
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(new StringBuilder("编辑验收时，取出馆藏里的地点组合成新的local字段:").append(e.getMessage()).toString());
        }
        // Layout when the acceptance's checkmode is "0": barcode:orglib:orglocal:cirtype:regno,
        // for example "B001:L1:A01:CT:R5", one entry per copy in barcode order.
        String sql1 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||':'||regno as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
        // Layout for checkmode "1": volinfo, mediatype, booksource and singleprice go between
        // cirtype and regno, and a null volinfo still emits its colon so that the later fields
        // keep their positions.
        String sql2 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||case when volinfo is null then ':' else ':'||to_char(volinfo) end ||':'||mediatype").append(" ||':'||booksource||':'||singleprice ||':'||regno as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
        //处理启用备注，分类号的情况
        if (isholdingcallno.equals("1") && isholdingmemoinfo.equals("1"))
        {
            // Memo and call number are appended after regno in that order, which puts them at
            // positions 5 and 6 in mode 0 and 9 and 10 in mode 1, the positions
            // getUpdateHoldingString and formInsertString read.
            sql1 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||':'||regno").append(" ||':'||memoinfo ||':'||callno as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
            sql2 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||case when volinfo is null then ':' else ':'||to_char(volinfo) end ||':'||mediatype").append(" ||':'||booksource||':'||singleprice ||':'||regno").append(" ||':'||memoinfo ||':'||callno as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
        }
        else if (isholdingmemoinfo.equals("1"))
        {
            sql1 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||':'||regno").append(" ||':'||memoinfo as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
            sql2 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||case when volinfo is null then ':' else ':'||to_char(volinfo) end ||':'||mediatype").append(" ||':'||booksource||':'||singleprice ||':'||regno").append(" ||':'||memoinfo as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
        }
        else if (isholdingcallno.equals("1"))
        {
            // With only the call number enabled, an empty memo slot is kept, so the call number
            // still lands at position 6 or 10.
            sql1 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||':'||regno").append(" ||':' ||':'||callno as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
            sql2 = new StringBuilder("select barcode||':'||orglib||':'||orglocal||':'||cirtype||case when volinfo is null then ':' else ':'||to_char(volinfo) end ||':'||mediatype").append(" ||':'||booksource||':'||singleprice ||':'||regno").append(" ||':' ||':'||callno as local from holding").append(" where checkrecno=").append(checkrecno).append(" order by barcode asc").toString();
        }
        String reString = "";
        String newLocal = "";
        try
        {
            // The acceptance's own checkmode picks the layout: "0" runs sql1 and "1" runs sql2.
            reString = DbUtil.sqlSELECT(con, sql);
            if (reString.equals("0"))
            {
                reString = DbUtil.sqlSELECT(con, sql1);
            }
            else if (reString.equals("1"))
            {
                reString = DbUtil.sqlSELECT(con, sql2);
            }
        }
        catch (SQLException sqle)
        {
            System.out.println((new StringBuilder("The methord getCheckLocal for dcheckUtil throws SQL exception:")).append(sqle).toString());
        }
        // StringTokenizer treats each '[' as a delimiter, so the [[ between result rows produces
        // no empty tokens; each row is trimmed and ended with ';', e.g. two copies give
        // "B001:L1:A01:CT:R5;B002:L1:A01:CT:R6;".
        if (!reString.equals("-1"))
        {
            StringTokenizer st = new StringTokenizer(reString, "[[");
            while (st.hasMoreTokens())
            {
                newLocal += st.nextToken().trim() + ";";
            }

            return newLocal;
        }
        else
        {
            // No data ("-1") yields an empty string.
            return newLocal;
        }
    }

    /*
     * 增加对应该单的副本
     */
    public String addHolding(Connection con, String bookrecno, String sql)
    {
        // Runs the caller's statements as given and then relists; the screen shows whatever the
        // database holds afterwards, whether or not the batch succeeded.
        String xmlString = "";
        try
        {
            String xml = DbUtil.batchDML(con, sql);
            String holds = listHC(con, bookrecno);
            xmlString = holds;

            if (xml.equals("-1"))
            {
                // When batchDML reports "-1", the message is injected just before the closing
                // </return> tag that getReturn emits.
                xmlString = xmlString.replaceAll("</return>", "<MESSAGE>数据库错误，请检查是否条码号重复！</MESSAGE></return>");
            }
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /*
     * 增加一个验收
     */
    public String addCheck(Connection con, String bookrecno, String sql, String ins_act, String liblocal, String callno, String marcformat, String booktype, String checkmode)
    {
        String xmlString = "";
        //下一步连子表一起插入
        boolean isAutoCommit = true;
        try
        {
            // The batch is built, including the sequence read and the holdings lookup, before
            // auto-commit is switched off, so only the DML itself runs inside the transaction.
            String batchSQL = formBatchSQL(con, sql, ins_act, liblocal, callno, marcformat, booktype, checkmode);
            isAutoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            String xml = DbUtil.batchDML(con, batchSQL);
            // The acceptance statement and all copy statements commit or roll back together,
            // depending on batchDML's "-1" result.
            if (xml.equals("-1"))
            {
                con.rollback();
            }
            else
            {
                con.commit();
            }
            // Listing happens after the commit or rollback, so the screen shows the settled rows.
            String holds = listHC(con, bookrecno);
            xmlString = holds;

            if (xml.equals("-1"))
            {
                xmlString = xmlString.replaceAll("</return>", "<MESSAGE>数据库错误，请检查是否条码号重复！</MESSAGE></return>");
            }
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        finally
        {
            try
            {
                // Restores whatever mode the connection had before this call, even after a
                // failure.
                con.setAutoCommit(isAutoCommit);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return xmlString;
    }

    /*
     * 修改对应该单的副本（单个副本）
     */
    public String updateHolding(Connection con, String bookrecno, String sql)
    {
        String xmlString = "";
        try
        {
            // Runs the caller's statements unchanged; no template filling or holdings
            // reconciliation happens for single-copy edits.
            String xml = DbUtil.batchDML(con, sql);
            String holds = listHC(con, bookrecno);
            xmlString = holds;

            if (xml.equals("-1"))
            {
                xmlString = xmlString.replaceAll("</return>", "<MESSAGE>数据库错误，请检查是否条码号重复！</MESSAGE></return>");
            }
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /*
     * 修改对应该单的验收
     */
    public String updateCheck(Connection con, String bookrecno, String sql, String rowid, String ins_act, String liblocal, String callno, String marcformat, String booktype)
    {
        String xmlString = "";
        try
        {
            // Unlike addCheck, the batch runs under the connection's current auto-commit mode with
            // no explicit commit or rollback.
            String batchSQL = formEditSQL(con, sql, rowid, ins_act, liblocal, callno, marcformat, booktype);
            String xml = DbUtil.batchDML(con, batchSQL);
            String holds = listHC(con, bookrecno);
            xmlString = holds;
            if (xml.equals("-1"))
            {
                // The failure message here also mentions an over-long distribution string, the
                // liblocal value that becomes copy statements.
                xmlString = xmlString.replaceAll("</return>", "<MESSAGE>数据库错误，请检查是否条码号重复,馆藏分配是否超长！</MESSAGE></return>");
            }
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /*
     *向下灵活调用 （判断栏目中的值  来确定显示的列事）
     */
    public String updateCheck(Connection con, String bookrecno, String sql, String rowid, String ins_act, String liblocal, String callno, String marcformat, String booktype, String sql1, String sql2)
    {
        String xmlString = "";
        try
        {
            // Same batch as the other updateCheck overload, but the list afterwards is built from
            // the caller's two queries through the four-argument listHC.
            String batchSQL = formEditSQL(con, sql, rowid, ins_act, liblocal, callno, marcformat, booktype);
            String xml = DbUtil.batchDML(con, batchSQL);
            String holds = listHC(con, bookrecno, sql1, sql2);
            xmlString = holds;
            if (xml.equals("-1"))
            {
                xmlString = xmlString.replaceAll("</return>", "<MESSAGE>数据库错误，请检查是否条码号重复！</MESSAGE></return>");
            }
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /*
     *删除副本
     */
    public String deleteHolding(Connection con, String bookrecno, String sql)
    {
        String xmlString = "";
        try
        {
            // The batch result is not checked; the list is rebuilt either way.
            DbUtil.batchDML(con, sql);
            String holds = listHC(con, bookrecno);
            xmlString = holds;

        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /*
     *删除验收
     */
    public String deleteCheck(Connection con, String bookrecno, String sql)
    {
        String xmlString = "";
        try
        {
            // As in deleteHolding, only an exception changes the outcome; the batch result is
            // ignored.
            DbUtil.batchDML(con, sql);
            String holds = listHC(con, bookrecno);
            xmlString = holds;

        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /*
     * 取出总管理处定义的装订信息参数表里的typeno,typename
     */
    public String getBindPara(Connection con)
    {
        // Returns "typeno:typename;" pairs ordered by typeno, e.g. "1:A;2:B;", or "" when the
        // table is empty or the query fails.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "select * from p_bindinfo order by typeno ASC";

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String typeno = null;
            String typename = null;
            while (res.next())
            {
                typeno = res.getString("typeno");
                typename = res.getString("typename");

                ret += (typeno + ":" + typename + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     * 取出该书相关信息
     */
    public String getBookInfo(Connection con, String bookrecno)
    {
        // Returns "" when biblios has no row for the book; the defaults below are only emitted
        // when a row exists.
        String ret = "";
        PreparedStatement s = null;
        ResultSet res = null;
        String sql = "select marcformat,booktype,classno,finish from biblios WHERE bookrecno = ?";

        String marcformat = "";
        int booktype = 0;
        String classno = "";
        int finish = 1;
        try
        {
            s = con.prepareStatement(sql);
            s.setString(1, bookrecno);
            res = s.executeQuery();

            if (res.next())
            {
                marcformat = getUtil.getString(res, "marcformat");
                booktype = getUtil.getInt(res, "booktype");
                classno = getUtil.getString(res, "classno");
                finish = getUtil.getInt(res, "finish");

                // The class number is first cut to the configured decimals by getSUBClassno and
                // then XML-escaped, with & replaced first so that the &lt; and &gt; entities added
                // afterwards are not escaped again.
                ret = new StringBuilder("<MARCFORMAT>").append(marcformat).append("</MARCFORMAT>").append("<BOOKTYPE>").append(booktype).append("</BOOKTYPE>").append("<CLASSNO>").append(getSUBClassno(con, classno, sLibCode, String.valueOf(booktype)).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append("</CLASSNO>").append("<FINISH>").append(finish).append("</FINISH>").toString();
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     * 取出总管理处定义的资金来源参数表里的typeno,typename
     */
    public String getBookSourceList(Connection con)
    {
        // Same "typeno:typename;" format as getBindPara, but unordered and not limited to any
        // library.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "select * from p_booksource";

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String typeno = null;
            String typename = null;
            while (res.next())
            {
                typeno = res.getString("typeno");
                typename = res.getString("typename");

                ret += (typeno + ":" + typename + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     * 取出总管理处定义的资源媒介类型参数表里的typeno,typename
     */
    public String getMediaType(Connection con)
    {
        // Same format and behaviour as getBookSourceList, read from p_mediatype.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "select * from p_mediatype";

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String typeno = null;
            String typename = null;
            while (res.next())
            {
                typeno = res.getString("typeno");
                typename = res.getString("typename");

                ret += (typeno + ":" + typename + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    public String getLocals(Connection con)
    {
        // Returns <row><code/><name/></row> fragments for the current library's locations, or for
        // every location when the code is "999".
        StringBuffer ret = new StringBuffer();
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "select * from p_local order by localcode asc";
        }
        else
        {
            sql = "select * from p_local where libcode='" + sLibCode + "' order by localcode asc";
        }

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String code = null;
            String name = null;
            while (res.next())
            {
                res.getString("libcode");
                code = res.getString("localcode");
                name = res.getString("name");

                ret.append("<row><code>").append(code).append("</code><name>").append(name).append("</name></row>");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret.toString();
    }

    /*
     * 取出总管理处定义的连接馆地点参数
     */
    public String getLocalList(Connection con)
    {
        // Builds "code:name:cirtype;" entries, so unlike getLocals each location also carries its
        // circulation type.
        StringBuffer ret = new StringBuffer();
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "select * from p_local order by localcode asc";
        }
        else
        {
            sql = "select * from p_local where libcode='" + sLibCode + "' order by localcode asc";
        }
        //增加处理操作员工作地点
        if (sRegMan != null && !sRegMan.equals(""))
        {
            String tmp_sql = "select ISSHOWWORKSITE,WORKSITE from p_operator where loginid='" + sRegMan + "'";
            try
            {
                String str = DbUtil.sqlSELECT(con, tmp_sql);
                if (!str.equals("-1") && !str.equals(""))
                {
                    // Expects the two selected columns separated by ]]; with fewer columns the
                    // worksite override is skipped and any lookup error is silently ignored.
                    String arrays[] = str.split("\\]\\]");
                    String isshowworksite = "";
                    String worksite = "";
                    String localstr = "";
                    if (arrays.length > 1)
                    {
                        isshowworksite = arrays[0].trim();
                        worksite = arrays[1].trim();
                        if (isshowworksite.equals("1") && !worksite.equals(""))
                        {
                            // A worksite such as "A01;A02" becomes the IN list 'A01','A02'.
                            String[] worksites = worksite.split(";");
                            for (int i = 0; i < worksites.length; i++)
                            {
                                if (localstr.equals(""))
                                {
                                    localstr += "'" + worksites[i] + "'";
                                }
                                else
                                {
                                    localstr += ",'" + worksites[i] + "'";
                                }
                            }
                            //重置sql
                            if (!localstr.equals(""))
                            {
                                // This replaces the library-scoped query, so worksite locations
                                // are listed whatever sLibCode is, and without ordering.
                                sql = "select * from p_local where localcode in (" + localstr + ")";
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {}
        }

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String code = null;
            String name = null;
            String cirtype = null;
            while (res.next())
            {
                res.getString("libcode");
                code = res.getString("localcode");
                name = res.getString("name");
                cirtype = res.getString("cirtype");

                // Each location becomes code:name:cirtype followed by ';'.
                ret.append(code).append(":").append(name).append(":").append(cirtype).append(";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret.toString();
    }

    /*
     * 取出总管理处定义的文献类型参数
     */
    public String getCirtypes(Connection con)
    {
        // Libraries other than "999" see their own circulation types plus those defined under
        // "999".
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "SELECT * from p_bctype order by cirtype asc";
        }
        else
        {
            sql = "SELECT * from p_bctype where libcode='999' or libcode='" + sLibCode + "' order by cirtype asc";
        }
        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String code = null;
            String name = null;
            while (res.next())
            {
                res.getString("libcode");
                code = res.getString("cirtype");
                name = res.getString("name");

                // Same rows as getCirtypeList, but as XML fragments for the <cirtype> element.
                ret += ("<row><code>" + code + "</code><name>" + name + "</name></row>");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     * 取出总管理处定义的文献类型参数
     */
    public String getCirtypeList(Connection con)
    {
        // Same rows as getCirtypes, but as "code:name;" pairs for the <cirtypelist> element.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "SELECT * from p_bctype order by cirtype asc";
        }
        else
        {
            sql = "SELECT * from p_bctype where libcode='999' or libcode='" + sLibCode + "' order by cirtype asc";
        }
        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String code = null;
            String name = null;
            while (res.next())
            {
                res.getString("libcode");
                code = res.getString("cirtype");
                name = res.getString("name");

                ret += (code + ":" + name + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     * 取出总管理处定义的币种参数表里的typeno,typename
     */
    public String getCurrencyList(Connection con)
    {
        // Each currency row becomes "nativecur:currency:rate;", with no library filter.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "SELECT * from p_currency";

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String nativecur = null;
            String currency = null;
            String rate = null;
            while (res.next())
            {
                nativecur = res.getString("nativecur");
                currency = res.getString("currency");
                rate = res.getString("rate");

                ret += (nativecur + ":" + currency + ":" + rate + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     * 取出供应商所属的馆，名称,供应商编号
     */
    public String getVendorList(Connection con)
    {
        // Vendors of "999" and of the current library, each as "libcode:name:vendorno;" with every
        // field trimmed.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "SELECT vendorno,libcode,name FROM vendor";
        }
        else
        {
            sql = new StringBuilder("SELECT vendorno,libcode,name FROM vendor WHERE LIBCODE='999' or LIBCODE='").append(sLibCode).append("'").toString();
        }

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String libcode = null;
            String name = null;
            String vendorno = null;
            while (res.next())
            {
                libcode = res.getString("libcode").trim();
                name = res.getString("name").trim();
                vendorno = res.getString("vendorno").trim();

                ret += (libcode + ":" + name + ":" + vendorno + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        // Wrapped in CDATA so that vendor names containing markup characters pass through the
        // envelope unparsed.
        ret = "<![CDATA[" + ret + "]]>";
        return ret;
    }

    /*
     * 取出批次号
     */
    public String getBatchList(Connection con)
    {
        // Each batch row becomes "libcode:batchno;", limited to "999" and the current library
        // unless the code is "999".
        StringBuffer ret = new StringBuffer();
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "SELECT libcode,batchno FROM p_batch WHERE type=2 and sign in(0,2,1)";
        }
        else
        {
            sql = new StringBuilder("SELECT libcode,batchno FROM p_batch").append(" WHERE type=2 and sign in(0,2,1) and (LIBCODE='999' or LIBCODE='").append(sLibCode).append("')").toString();
        }
        Statement s = null;
        ResultSet res = null;
        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);
            String batchno = null;
            String libcode = null;
            while (res.next())
            {
                batchno = res.getString("batchno").trim();
                libcode = res.getString("libcode").trim();
                ret.append(libcode).append(":").append(batchno).append(";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret.toString();
    }

    /*
     * 取出预算号
     */
    public String getBudgetList(Connection con)
    {
        // Field order is source:budgetno:libcode, unlike the other lists, which lead with the
        // library.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "SELECT libcode,budgetno,source FROM budget";
        }
        else
        {
            sql = new StringBuilder("SELECT libcode,budgetno,source FROM budget").append(" WHERE LIBCODE='999' or LIBCODE='").append(sLibCode).append("'").toString();
        }

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String budgetno = null;
            String libcode = null;
            String source = null;
            while (res.next())
            {
                budgetno = res.getString("budgetno").trim();
                libcode = res.getString("libcode").trim();
                source = res.getString("source").trim();

                ret += (source + ":" + budgetno + ":" + libcode + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /**
     * 为没启用层次里的单位预设值(对应馆的书 附带相应的馆代码,馆名称,馆地点处理)
     * @param con
     * @return
     */
    public String getLibcodeList(Connection con)
    {
        // Unlike vendors and budgets, a library other than "999" sees only its own entry here, not
        // the "999" one.
        String ret = "";
        Statement s = null;
        ResultSet res = null;
        String sql = "";
        if (sLibCode.equals("999"))
        {
            sql = "SELECT libcode,simplename FROM p_libcode";
        }
        else
        {
            sql = new StringBuilder("SELECT libcode,simplename FROM p_libcode").append(" WHERE LIBCODE='").append(sLibCode).append("'").toString();
        }

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String libcode = null;
            String simplename = null;
            while (res.next())
            {
                simplename = res.getString("simplename").trim();
                libcode = res.getString("libcode").trim();
                ret += (libcode + ":" + simplename + ";");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    public String getDefaultConfig(Connection con)
    {
        // Reads the operator's default acceptance values from work_para as XML.
        String sql = new StringBuilder("select CURRENCY,COPIES,VOLNUM,VOLINFO,MEDIATYPE,BOOKSOURCE,BINDINFO,MEMOINFO,ISDISTRIBUTECALLNO,ISGETOTHERLIBCALLNO,DEFAULTREBATE,ISFROMMARCPRICE,ISGETCALLNOFORMMARC,ISGETACQPRICETYPE,ISACQLIMITNUM").append(" from work_para where userid='").append(sRegMan).append("'").toString();
        String xmlString = "";
        try
        {
            xmlString = DbUtil.xmlQuery(con, sql);
            // Drops the first 23 characters, the length of the <?xml version = '1.0'?> header
            // described at bareXML; a shorter result is returned whole.
            if (xmlString.length() > 23)
            {
                xmlString = xmlString.substring(23);
            }
        }
        catch (SQLException sqle)
        {
            System.out.println((new StringBuilder("The method getDefaultConfig for class dcheckUtil Throws SQLException:")).append(sqle).toString());
        }
        return xmlString;
    }

    public String getReturn(Connection con, String bookrecno, String xmlString)
    {
        // Every lookup runs on each call, so each list, add, update or delete issues over a dozen
        // queries; a lookup that fails contributes an empty or partial string rather than aborting
        // the envelope.
        String booksource = getBookSourceList(con);
        String mediatype = getMediaType(con);
        String bindinfo = getBindPara(con);
        String locals = getLocals(con);
        String locallist = getLocalList(con);
        String cirtype = getCirtypes(con);
        String cirtypelist = getCirtypeList(con);
        String currency = getCurrencyList(con);
        String vendor = getVendorList(con);
        String batch = getBatchList(con);
        String budget = getBudgetList(con);
        String libcode = getLibcodeList(con);
        String bookinfo = getBookInfo(con, bookrecno);

        //根据业务流程配置获取激活列信息
        String dataTypeConfig = new holdingUtil().getDataTypeConfigList(con);

        // The caller's xmlString goes into <holdinglist>, and the "-1" handlers in the write
        // methods rely on this envelope ending with exactly one </return>.
        String ret = new StringBuilder().append("<return>").append(bookinfo).append("<bookrecno>").append(bookrecno).append("</bookrecno>").append("<currency>").append(currency).append("</currency>").append("<vendor>").append(vendor).append("</vendor>").append("<batch>").append(batch).append("</batch>")
                .append("<budget>").append(budget).append("</budget>").append("<libcode>").append(libcode).append("</libcode>").append("<locallist>").append(locallist).append("</locallist>").append("<cirtypelist>").append(cirtypelist).append("</cirtypelist>").append("<local>").append(locals).append("</local>")
                .append("<cirtype>").append(cirtype).append("</cirtype>").append("<booksource>").append(booksource).append("</booksource>").append("<mediatype>").append(mediatype).append("</mediatype>").append("<bindinfo>")
                .append(bindinfo).append("</bindinfo>").append("<holdinglist>").append(xmlString).append("</holdinglist>").append("<workmode>").append(getWorkMode()).append("</workmode>").append("<defaultconfig>")
                .append(getDefaultConfig(con)).append("</defaultconfig>")
                .append("\n<HOLDSTATE>").append(SerOrderUtil.getHoldState(con)).append("</HOLDSTATE>")
                .append("\n<DATATYPECONFIG>").append(dataTypeConfig).append("</DATATYPECONFIG>")
                .append("</return>")
                .toString();

        return ret;
    }

    /*
     * 因为输出结果的首行是这样子的
     * 所以用下面的bareXML把其去掉
     * <?xml version = '1.0'?>
     */
    public String bareXML(String holds)
    {
        // Cuts everything before the first "<ROWSET" when it appears after position 0; when it is
        // at position 0 or missing, as in an error string, the input is returned unchanged.
        String sret = holds;

        int pos = holds.indexOf("<ROWSET");
        if (pos > 0)
        {
            sret = holds.substring(pos);
        }

        return sret;
    }

    private static String quoteSql(String value)
    {
        // Wraps the value, after StringUtil.changeForSafeSql, in single quotes; null becomes the
        // bare SQL keyword NULL, and an empty string becomes ''.
        return value == null ? "NULL" : "'" + StringUtil.changeForSafeSql(value) + "'";
    }

    private boolean updateLiblocal(Connection con, String liblocal, String bookrecno, String checkrecno)
    {
        if (liblocal == null)
        {
            return false;
        }
        boolean ret = false;

        String[] section = liblocal.split(";");

        if (section == null)
        {
            return false;
        }

        for (int i = 0; i < section.length; i++)
        {
            String item = section[i];
            String[] grp = item.split(":");
            int length = grp.length;
        }

        return ret;
    }

    /*
     * 写此方法是为了从外面往里插，添加含多行的验收 此方法生成每个验收里相应的副本的增，删，改sql语句
     */
    private String getUpdateHoldingString(Connection con, String checkrecno, String ins_act, String liblocal, String callno, String tmpcheckmode)
    {
        String ret = "";

        // Read from book_check for this recno below; if the lookup yields "", tmpcheckmode is
        // substituted, but only after the update loop.
        String checkmode = "";//验收类型（传统验收、分栏目验收）

        // Sections are separated by ';' and fields by ':'; split drops the empty piece after a
        // trailing ';'.
        String[] section = liblocal.split(";");

        if (section == null)
        {
            return ret;
        }

        // v keeps the requested barcodes in input order and shrinks as existing copies are
        // matched; map gives the full section for a barcode, the last section winning if a barcode
        // repeats.
        Vector v = new Vector(100, 5);
        HashMap map = new HashMap(100);

        for (int i = 0; i < section.length; i++)
        {
            String item = section[i];

            String[] grp = item.split(":");
            // Sections with fewer than four fields (barcode, library, location, circulation type)
            // are ignored here and produce no statement.
            if (grp.length >= 4)
            {
                v.add(grp[0]);
                map.put(grp[0], item);
            }
        }

        int nCount = 0;
        String barcode = "";
        String value = "";

        // Visits every copy already linked to this acceptance exactly once.
        String sqle = new StringBuilder("SELECT barcode FROM holding").append(" WHERE CHECKRECNO = ").append(checkrecno).toString();

        Statement s = null;
        ResultSet res = null;
        try
        {
            //查询当前验收的checkmode
            checkmode = DbUtil.sqlSELECT(con, new StringBuilder("select checkmode from book_check where recno=").append(checkrecno).toString());
            s = con.createStatement();
            res = s.executeQuery(sqle);
            String volinfo = "";
            String mediatype = "纸张";
            String booksource = "订购";
            String singleprice = "0.00";
            String regno = "";
            String memoinfo = "";
            String tmpcallno = "";
            while (res.next())
            {
                barcode = res.getString("barcode").trim();

                // A copy still listed is kept and updated; a copy no longer in the list is deleted
                // in the else branch.
                if (v.lastIndexOf(barcode) >= 0)
                {
                    value = (String) map.get(barcode);

                    // After the loop, v holds only barcodes with no holding yet, and those become
                    // inserts.
                    v.remove(barcode);

                    String sUpd = formUpdateString(barcode, value, checkrecno, callno);
                    //每个条码先恢复默认值
                    volinfo = "";
                    mediatype = "纸张";
                    booksource = "订购";
                    singleprice = "0.00";
                    regno = "";
                    memoinfo = "";
                    tmpcallno = "";

                    //checkmode为1时local字段还含卷册、媒介、来源、单价等信息
                    if (checkmode.equals("1"))
                    {
                        // Mode-1 positions are 4 volinfo, 5 mediatype, 6 booksource, 7
                        // singleprice, 8 regno, 9 memoinfo and 10 callno, as getCheckLocal's sql2
                        // writes them; e.g. "B1:L:A:CT:v1:M:S:9.50:R1" sets volinfo through regno
                        // and leaves memo and call number empty.
                        for (int i = 0; i < section.length; i++)
                        {
                            String item = section[i];

                            String[] grp = item.split(":");
                            if (grp[0].equals(barcode))
                            {
                                if (grp.length > 4)
                                {
                                    volinfo = grp[4];
                                }
                                if (grp.length > 5)
                                {
                                    mediatype = grp[5];
                                }
                                // booksource and singleprice are taken only together, when both
                                // positions 6 and 7 exist.
                                if (grp.length > 7)
                                {
                                    booksource = grp[6];
                                    singleprice = grp[7];
                                }
                                //登记号，备注，分类号
                                if (grp.length > 8)
                                {
                                    regno = grp[8];
                                }
                                if (grp.length > 9)
                                {
                                    memoinfo = grp[9];
                                }
                                if (grp.length > 10)
                                {
                                    // A call number ending in '/' is left empty, so the update
                                    // keeps the stored call number.
                                    if (!grp[10].trim().endsWith("/"))
                                    {
                                        tmpcallno = grp[10].trim();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Mode-0 positions are 4 regno, 5 memoinfo and 6 callno, matching
                        // getCheckLocal's sql1; an empty checkmode also takes this branch because
                        // the tmpcheckmode fallback is applied only after the loop.
                        for (int i = 0; i < section.length; i++)
                        {
                            String item = section[i];

                            String[] grp = item.split(":");
                            if (grp[0].equals(barcode))
                            {
                                if (grp.length > 4)
                                {
                                    regno = grp[4];
                                }
                                if (grp.length > 5)
                                {
                                    memoinfo = grp[5];
                                }
                                if (grp.length > 6)
                                {
                                    if (!grp[6].trim().endsWith("/"))
                                    {
                                        tmpcallno = grp[6].trim();
                                    }
                                }
                            }
                        }
                    }
                    //根据验收类型生成更新馆藏信息的语句
                    String holdUpd = "";
                    // The mode-1 overload writes the parsed volume, media, source and price into
                    // the copy; the short overload copies those values from book_check.
                    if (checkmode.equals("1"))
                    {
                        holdUpd = formUpdateHoldInfoString(barcode, checkrecno, volinfo, mediatype, booksource, singleprice, regno, memoinfo, tmpcallno);
                    }
                    else
                    {
                        holdUpd = formUpdateHoldInfoString(barcode, checkrecno, regno, memoinfo, tmpcallno);
                    }

                    // sUpd is one statement and holdUpd already starts with its own ]] separator,
                    // so each kept copy adds two statements to the batch.
                    if (nCount == 0)
                    {
                        ret += sUpd + holdUpd;
                    }
                    else
                    {
                        ret += " ]] " + sUpd + holdUpd;
                    }
                    nCount++;
                }
                else
                {
                    // Deletes match both barcode and checkrecno, so a copy with the same barcode
                    // under another acceptance is left alone.
                    String sDel = new StringBuilder("DELETE FROM holding WHERE barcode = '").append(barcode).append("'").append(" AND checkrecno = ").append(checkrecno).toString();

                    if (nCount == 0)
                    {
                        ret += sDel;
                    }
                    else
                    {
                        ret += "]]" + sDel;
                    }
                    nCount++;
                }
            }
            if (checkmode.equals(""))
            {
                checkmode = tmpcheckmode;
            }
            String sIns = "";
            // Remaining barcodes are inserted in input order from the ins_act template, using the
            // checkmode settled above.
            for (int i = 0; i < v.size(); i++)
            {

                sIns = (String) v.get(i);

                if (sIns != null)
                {
                    value = (String) map.get(sIns);

                    String sUpd = formInsertString(ins_act, value, checkrecno, callno, checkmode);
                    if (nCount == 0)
                    {
                        ret += sUpd;
                    }
                    else
                    {
                        ret += "]]" + sUpd;
                    }
                    nCount++;
                }
            }
        }
        catch (SQLException sqe)
        {
            // A failure is only printed, so the caller receives whatever statements were built
            // before it.
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    private String formUpdateString(String barcode, String value, String checkrecno, String callno)
    {
        String ret = "";

        barcode = StringUtil.changeForSafeSql(barcode);
        // The whole section is escaped before splitting; fields 1 to 3 are library, location and
        // circulation type, and library and location go to both the original and the current
        // columns.
        String[] grp = StringUtil.changeForSafeSql(value).split(":");

        // Fewer than four fields gives "", which still adds an empty piece between separators in
        // the batch.
        if (grp != null && grp.length >= 4)
        {
            ret = new StringBuilder("UPDATE HOLDING SET  orglib = '").append(grp[1]).append("',").append(" curlib = '").append(grp[1]).append("',").append(" orglocal = '").append(grp[2]).append("',").append(" curlocal = '").append(grp[2]).append("',").append(" cirtype = '").append(grp[3]).append("',").append(" callno = '").append(callno).append("'")
                    .append(" WHERE barcode = '").append(barcode).append("' AND checkrecno = ").append(checkrecno).toString();
            //如果不允许改变馆藏地点馆，则语句重置
            if (!isChangeOrglocal.equals("1"))
            {
                // With edits to library and location disabled, only circulation type and call
                // number change.
                ret = new StringBuilder("UPDATE HOLDING SET  cirtype = '").append(grp[3]).append("',").append(" callno = '").append(callno).append("'").append(" WHERE barcode = '").append(barcode).append("' AND checkrecno = ").append(checkrecno).toString();
            }
        }

        return ret;
    }

    /*
     * 更新相应的holding表里的备注信息和分类信息/或者批量添加馆藏时，处理默认的信息
     */
    private String formUpdateHoldInfoString(String barcode, String checkrecno, String regno, String tmpmemoinfo, String tmpcallno)
    {
        // Without a memo or call number, the select list names the column itself, so the stored
        // value is kept; e.g. an empty memo leaves "memoinfo" in place of a quoted value.
        String memoinfo = "memoinfo";
        String callno = "callno";
        if (tmpmemoinfo != null && !tmpmemoinfo.equals(""))
        {
            memoinfo = quoteSql(tmpmemoinfo);
        }
        if (tmpcallno != null && !tmpcallno.equals(""))
        {
            callno = quoteSql(tmpcallno);
        }
        // The row-value UPDATE copies vendor, budget, prices, source, media, binding, volume info,
        // volnum (through to_number) and dataTypeId from the acceptance with the same recno; regno
        // is always overwritten, even with ''. The leading ]] makes this a separate statement once
        // appended.
        String updString = " ]] update holding set (vendorno,budgetno,singleprice,totalprice,booksource,mediatype,bindinfo,volinfo,regno,memoinfo,callno,volnum,dataTypeId)=" + "(select vendorno,budgetno,singleprice,totalprice,booksource,mediatype,bindinfo,volinfo," + quoteSql(regno) + "," + memoinfo + "," + callno + ",to_number(volnum),dataTypeId from book_check where recno=" + checkrecno + ")" + " where barcode=" + quoteSql(barcode) + " and checkrecno=" + checkrecno;

        return updString;
    }

    /*
     * 处理新local字段时新填充的字段
     */
    private String formUpdateHoldInfoString(String barcode, String checkrecno, String volinfo, String mediatype, String booksource, String singleprice, String regno, String tmpmemoinfo, String tmpcallno)
    {
        // Same as the short overload, except that singleprice, booksource, mediatype and volinfo
        // come from the parsed section instead of book_check.
        String memoinfo = "memoinfo";
        String callno = "callno";
        if (tmpmemoinfo != null && !tmpmemoinfo.equals(""))
        {
            memoinfo = quoteSql(tmpmemoinfo);
        }
        if (tmpcallno != null && !tmpcallno.equals(""))
        {
            callno = quoteSql(tmpcallno);
        }
        String updString = " ]] update holding set (vendorno,budgetno,singleprice,totalprice,booksource,mediatype,bindinfo,volinfo,regno,memoinfo,callno,volnum,dataTypeId)=" + "(select vendorno,budgetno," + quoteSql(singleprice) + ",totalprice," + quoteSql(booksource) + "," + quoteSql(mediatype) + ",bindinfo," + quoteSql(volinfo) + "," + quoteSql(regno) + "," + memoinfo + "," + callno + ",to_number(volnum),dataTypeId from book_check where recno=" + checkrecno + ")" + " where barcode=" + quoteSql(barcode) + " and checkrecno=" + checkrecno;

        return updString;
    }

    private String formInsertString(String ins_act, String value, String checkrecno, String callno, String checkmode)
    {
        // ins_act is a template with {{...}} placeholders; it is returned untouched when the
        // section has fewer than four fields.
        String ret = ins_act;
        // Java's split drops trailing empty fields, so "B1:L:A:CT:R1::" yields five fields and is
        // handled as a five-field section.
        String[] grp = StringUtil.changeForSafeSql(value).split(":");

        if (grp != null && grp.length >= 4)
        {
            ret = replaceAll(ret, "{{BARCODE}}", grp[0]);
            ret = replaceAll(ret, "{{LIBCODE}}", grp[1]);
            ret = replaceAll(ret, "{{ORGLOCAL}}", grp[2]);
            ret = replaceAll(ret, "{{CURLOCAL}}", grp[2]);
            ret = replaceAll(ret, "{{CIRTYPE}}", grp[3]);
            ret = replaceAll(ret, "{{CALLNO}}", callno);

            // In mode 1, each extra field fills one more placeholder in the order of
            // getCheckLocal's sql2 layout; e.g. an 8-field section fills VOLINFO through
            // SINGLEPRICE, and the cleanup below clears REGNO and MEMOINFO and sets TCALLNO to
            // callno.
            if (checkmode.equals("1"))
            {
                if (grp.length == 5)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                }
                else if (grp.length == 6)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                    ret = replaceAll(ret, "{{MEDIATYPE}}", grp[5] == null ? "纸张" : grp[5]);
                }
                else if (grp.length == 7)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                    ret = replaceAll(ret, "{{MEDIATYPE}}", grp[5] == null ? "纸张" : grp[5]);
                    ret = replaceAll(ret, "{{BOOKSOURCE}}", grp[6] == null ? "订购" : grp[6]);
                }
                else if (grp.length == 8)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                    ret = replaceAll(ret, "{{MEDIATYPE}}", grp[5] == null ? "纸张" : grp[5]);
                    ret = replaceAll(ret, "{{BOOKSOURCE}}", grp[6] == null ? "订购" : grp[6]);
                    ret = replaceAll(ret, "{{SINGLEPRICE}}", grp[7] == null ? "0.00" : grp[7]);
                }
                else if (grp.length == 9)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                    ret = replaceAll(ret, "{{MEDIATYPE}}", grp[5] == null ? "纸张" : grp[5]);
                    ret = replaceAll(ret, "{{BOOKSOURCE}}", grp[6] == null ? "订购" : grp[6]);
                    ret = replaceAll(ret, "{{SINGLEPRICE}}", grp[7] == null ? "0.00" : grp[7]);
                    ret = replaceAll(ret, "{{REGNO}}", grp[8] == null ? "" : grp[8]);
                }
                else if (grp.length == 10)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                    ret = replaceAll(ret, "{{MEDIATYPE}}", grp[5] == null ? "纸张" : grp[5]);
                    ret = replaceAll(ret, "{{BOOKSOURCE}}", grp[6] == null ? "订购" : grp[6]);
                    ret = replaceAll(ret, "{{SINGLEPRICE}}", grp[7] == null ? "0.00" : grp[7]);
                    ret = replaceAll(ret, "{{REGNO}}", grp[8] == null ? "" : grp[8]);
                    ret = replaceAll(ret, "{{MEMOINFO}}", grp[9] == null ? "" : grp[9]);
                }
                else if (grp.length == 11)
                {
                    ret = replaceAll(ret, "{{VOLINFO}}", grp[4] == null ? "" : grp[4]);
                    ret = replaceAll(ret, "{{MEDIATYPE}}", grp[5] == null ? "纸张" : grp[5]);
                    ret = replaceAll(ret, "{{BOOKSOURCE}}", grp[6] == null ? "订购" : grp[6]);
                    ret = replaceAll(ret, "{{SINGLEPRICE}}", grp[7] == null ? "0.00" : grp[7]);
                    ret = replaceAll(ret, "{{REGNO}}", grp[8] == null ? "" : grp[8]);
                    ret = replaceAll(ret, "{{MEMOINFO}}", grp[9] == null ? "" : grp[9]);
                    // A call number that is empty or ends in '/' falls back to the generated
                    // callno.
                    ret = replaceAll(ret, "{{TCALLNO}}", (grp[10] == null || grp[10].equals("") || grp[10].trim().endsWith("/")) ? callno : grp[10].trim());
                }
                else
                {
                    //如果接受过来的严整信息不全，用默认的信息代替
                    ret = replaceAll(ret, "{{REGNO}}", "");
                    // This fallback branch is reached with exactly four fields or more than
                    // eleven, and only the registration, memo and call number placeholders get
                    // defaults.
                    ret = replaceAll(ret, "{{MEMOINFO}}", "");
                    ret = replaceAll(ret, "{{TCALLNO}}", callno);
                }
            }
            else
            {
                // Mode 0 reads regno, memo and call number from positions 4 to 6, matching
                // getCheckLocal's sql1.
                if (grp.length == 5)
                {
                    ret = replaceAll(ret, "{{REGNO}}", grp[4]);
                }
                else if (grp.length == 6)
                {
                    ret = replaceAll(ret, "{{REGNO}}", grp[4]);
                    ret = replaceAll(ret, "{{MEMOINFO}}", grp[5] == null ? "" : grp[5]);
                }
                else if (grp.length == 7)
                {
                    ret = replaceAll(ret, "{{REGNO}}", grp[4]);
                    ret = replaceAll(ret, "{{MEMOINFO}}", grp[5] == null ? "" : grp[5]);
                    ret = replaceAll(ret, "{{TCALLNO}}", (grp[6] == null || grp[6].equals("") || grp[6].trim().endsWith("/")) ? callno : grp[6].trim());
                }
                else
                {
                    //如果接受过来的严整信息不全，用默认的信息代替
                    ret = replaceAll(ret, "{{REGNO}}", "");
                    ret = replaceAll(ret, "{{MEMOINFO}}", "");
                    ret = replaceAll(ret, "{{TCALLNO}}", callno);
                }
            }
            //处理剩余未替换的占位符
            if (ret.indexOf("{{SINGLEPRICE}}") != -1)
            {
                // Placeholders still present once the fields run out are filled here: prices and
                // text fields with '', call numbers with callno.
                ret = replaceAll(ret, "{{SINGLEPRICE}}", "");
            }
            if (ret.indexOf("{{REGNO}}") != -1)
            {
                ret = replaceAll(ret, "{{REGNO}}", "");
            }
            if (ret.indexOf("{{MEMOINFO}}") != -1)
            {
                ret = replaceAll(ret, "{{MEMOINFO}}", "");
            }
            if (ret.indexOf("{{TCALLNO}}") != -1)
            {
                ret = replaceAll(ret, "{{TCALLNO}}", callno);
            }
            if (ret.indexOf("{{CALLNO}}") != -1)
            {
                ret = replaceAll(ret, "{{CALLNO}}", callno);
            }
            // The acceptance recno is filled in last, whatever the field count.
            ret = replaceAll(ret, "{{CHECKRECNO}}", checkrecno);
        }

        return ret;
    }

    private String formBatchSQL(Connection con, String sql, String ins_act, String liblocal, String callno, String marcformat, String booktype, String checkmode) throws SQLException
    {
        String ret = "";

        // A new recno comes from the book_check_sq sequence, so every call uses up a value even if
        // the batch later rolls back.
        String sqle = "SELECT book_check_sq.nextval nextval FROM dual";

        Statement s = null;
        ResultSet res = null;
        try
        {
            s = con.createStatement();
            res = s.executeQuery(sqle);
            // kindnoUtil.getCallno derives the call number used in both the acceptance template
            // and its copies.
            String newcall = kindnoUtil.getCallno(con, booktype, marcformat, sLibCode, callno);
            if (res.next())
            {
                String nextval = res.getString("nextval").trim();
                String tmpSQL = sql;
                tmpSQL = replaceAll(tmpSQL, "{{RECNO}}", nextval);
                tmpSQL = replaceAll(tmpSQL, "{{CALLNO}}", newcall);
                // The copy statements are tied to the same new recno, and the acceptance statement
                // comes first in the batch.
                String updHldSQL = getUpdateHoldingString(con, nextval, ins_act, liblocal, newcall, checkmode);
                if (updHldSQL.length() > 0)
                {
                    // If no copy statements are produced, the batch is just the acceptance
                    // statement.
                    ret = tmpSQL + "]]" + updHldSQL;
                }
                else
                {
                    ret = tmpSQL;
                }
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
            // Rethrown so that addCheck reports the error instead of running an incomplete batch.
            throw sqe;
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }

        return ret;
    }

    /*
     * 编辑验收时调用此方法
     */
    private String formEditSQL(Connection con, String sql, String rowid, String ins_act, String liblocal, String callno, String marcformat, String booktype) throws SQLException
    {
        String ret = "";
        // The acceptance is found by rowid and keeps its existing recno; its stored checkmode is
        // passed on as the fallback mode.
        String sqle = "SELECT recno,checkmode FROM book_check WHERE rowid = ?";

        PreparedStatement s = null;
        ResultSet res = null;
        try
        {
            s = con.prepareStatement(sqle);
            s.setString(1, rowid);
            res = s.executeQuery();
            String newcall = kindnoUtil.getCallno(con, booktype, marcformat, sLibCode, callno);
            // A rowid with no match leaves ret as "", and that empty batch is what the caller
            // passes to batchDML.
            if (res.next())
            {
                int recno = res.getInt("recno");
                String checkmode = res.getString("checkmode");
                String nextval = String.valueOf(recno);
                String tmpSQL = sql;
                tmpSQL = replaceAll(tmpSQL, "{{RECNO}}", nextval);
                tmpSQL = replaceAll(tmpSQL, "{{CALLNO}}", newcall);
                String updHldSQL = getUpdateHoldingString(con, nextval, ins_act, liblocal, newcall, checkmode);
                if (updHldSQL.length() > 0)
                {
                    ret = tmpSQL + "]]" + updHldSQL;
                }
                else
                {
                    ret = tmpSQL;
                }
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
            throw sqe;
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }

        return ret;
    }

    /*
     * 根据传过来的表名和bookrecno取出相应的订单号
     */
    public static String getOrderno(Connection con, String table, String bookrecno)
    {
        String orderno = "";
        // The table name and bookrecno go into the SQL as given; returns sqlSELECT's raw result,
        // or "" after a failure.
        String ordernosql = new StringBuilder("select orderno from ").append(table).append(" where bookrecno=").append(bookrecno).toString();
        try
        {
            orderno = DbUtil.sqlSELECT(con, ordernosql);
        }
        catch (SQLException sqe)
        {
            System.out.print(sqe.toString());
        }
        return orderno;
    }

    /*
     * 字符串替换
     */
    public static String replaceAll(String str, String oStr, String nStr)
    {
        // Literal, not regex, replacement of every occurrence; a null or empty str or oStr returns
        // str unchanged. Inserted text is not rescanned, e.g. replaceAll("a{{X}}b{{X}}", "{{X}}",
        // "1") gives "a1b1".
        String tmpStr = str;
        if (str == null || str.length() == 0)
        {
            return tmpStr;
        }
        if (oStr == null || oStr.length() == 0)
        {
            return tmpStr;
        }

        int nPos = str.indexOf(oStr);

        tmpStr = "";
        while (nPos >= 0)
        {
            tmpStr += str.substring(0, nPos) + nStr;

            // Scanning resumes after the match, so text taken from nStr is never matched again.
            str = str.substring(nPos + oStr.length());

            nPos = str.indexOf(oStr);
        }
        tmpStr += str;

        return tmpStr;
    }

    /*
     * 取出所有馆代码和馆名
     */
    public static String getLibcodes(Connection con)
    {
        // Lists every library regardless of sLibCode, as <ROW><LIBCODE/><LIBNAME/></ROW>
        // fragments.
        String ret = "";
        String sql = "";
        sql = "SELECT libcode,simplename FROM p_libcode";
        Statement s = null;
        ResultSet res = null;

        try
        {
            s = con.createStatement();
            res = s.executeQuery(sql);

            String libcode = null;
            String simplename = null;

            while (res.next())
            {
                simplename = res.getString("simplename").trim();
                libcode = res.getString("libcode").trim();

                ret += ("<ROW><LIBCODE>" + libcode + "</LIBCODE><LIBNAME>" + simplename + "</LIBNAME></ROW>");
            }
        }
        catch (SQLException sqe)
        {
            System.out.println(sqe.toString());
        }
        finally
        {
            try
            {
                if (res != null)
                {
                    res.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return ret;
    }

    /*
     *  根据考分设置的参数获取需要组成的索书号。
     * 分类号的小数点后几位数。
     */
    public static String getSUBClassno(Connection con, String classnoStr, String libCode, String bookType)
    {
        String newClassno = classnoStr;

        try
        {
            // Only the first p_libpara row for the library is read.
            String sql = "select subclassno from p_libpara where libcode='" + libCode + "' and rownum<2";
            String subClassNum = DbUtil.sqlSELECT(con, sql);
            if (subClassNum != null && !subClassNum.equals(""))
            {
                // The parameter is parsed as entries split by ';', each "booktype:digits",
                // optionally followed by '|' and comma-separated "classtext:digits" overrides.
                String[] subclassArr = subClassNum.split(";");
                String[] tmpArr = null;
                String numberStr = ""; //需要截取的位数
                for (int i = 0; i < subclassArr.length; i++)
                {
                    tmpArr = subclassArr[i].split("\\|");
                    String[] tmpArr2 = (tmpArr[0]).split(":");

                    // Only the first entry for the book type is used, because of the break; within
                    // it, a later matching override replaces an earlier one.
                    if (bookType.equals(tmpArr2[0]))
                    {
                        if (tmpArr2.length > 1)
                        {
                            numberStr = tmpArr2[1];
                        }
                        if (tmpArr.length > 1)
                        {
                            String[] tmpArr3 = tmpArr[1].split(",");
                            for (int j = 0; j < tmpArr3.length; j++)
                            {
                                if (tmpArr3[j].indexOf(":") != -1)
                                {
                                    String tmpClass = tmpArr3[j].substring(0, tmpArr3[j].indexOf(":"));
                                    if (classnoStr.indexOf(tmpClass) != -1)
                                    {
                                        numberStr = tmpArr3[j].substring(tmpArr3[j].indexOf(":") + 1);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // Trimming needs a digit count and a '.' after the first character; continuing the
                // example, "I247" plus "." plus the first digit of "5678" gives "I247.5", and a
                // count of 0 drops the dot, giving "I247".
                if (!numberStr.equals("") && classnoStr.indexOf(".") > 0)
                {
                    String newTmpStr = "";
                    newTmpStr += classnoStr.substring(0, classnoStr.indexOf("."));
                    classnoStr = classnoStr.substring(classnoStr.indexOf(".") + 1);
                    int k = classnoStr.length();
                    try
                    {
                        // A negative count keeps all decimals; a non-numeric count is reported and
                        // also keeps them, since k stays at the full length.
                        k = Integer.parseInt(numberStr);
                        if (k < 0)
                        {
                            k = classnoStr.length();
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("分类号取小数点后位数失败，请检查分馆参数，索书号设置！");
                    }
                    // Capping k means a count larger than the available decimals returns them all
                    // without padding.
                    if (k > classnoStr.length())
                    {
                        k = classnoStr.length();
                    }
                    newTmpStr += (k > 0 ? "." : "") + classnoStr.substring(0, k);
                    newClassno = newTmpStr;
                }
            }
        }
        catch (SQLException sqle)
        {
            System.out.println(sqle.toString());
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        return newClassno;
    }

    /*
     *根据参数表里的属性isnewcallnoalert决定是否在后加班验收时提示更换新的正式索书号
     */
    public static boolean isNewCallNOAlert(Connection con, String userid)
    {
        String isnewCallno = "";
        boolean isnew = false;
        // True only when the operator's isnewcallnoalert is exactly "1"; no row, any other value
        // or a query failure gives false.
        String sql = new StringBuilder("select isnewcallnoalert from work_para where userid='").append(userid).append("'").toString();
        try
        {
            isnewCallno = DbUtil.sqlSELECT(con, sql);
            if (isnewCallno.equals("1"))
            {
                isnew = true;
            }
            else
            {
                isnew = false;
            }
        }
        catch (SQLException sqe)
        {
            System.out.print(sqe.toString());
        }
        return isnew;
    }

    //供前台js调用，验证分配地点，是否都已填写馆藏
    public String getCHKXML(Connection con, String bookrecno, String libcode)
    {
        String sql, xmlString;
        sql = xmlString = "";
        // Reads only the acceptance rows and returns them without the getReturn envelope.
        sql = new StringBuilder("SELECT c.rowid ,rownum").append(", RECNO, BOOKRECNO,ORDERRECNO").append(", CHECKTYPE,LIBCODE,VENDORNO,ORDERNO,BATCHNO,CURRENCY")
                .append(", CURPRICE,SINGLEPRICE,TOTALPRICE,COPIES,LIBLOCAL,VOLNUM,VOLINFO,MEMOINFO,BUDGETNO,BOOKSOURCE,MEDIATYPE")
                .append(",BINDINFO,CHECKMAN,to_char(CHECKTIME,'yyyy-mm-dd ') as CHECKTIME,CALLNO,ORDERBATCH,ACQCY,ACQPRICE,CHECKMODE")
                .append(" from book_check c WHERE bookrecno = ").append(quoteSql(bookrecno)).toString();
        // Here the library comes from the argument rather than sLibCode; "999" again adds no
        // filter.
        if (!libcode.equals("999"))
        { //非总管理
            sql += " and libcode=" + quoteSql(libcode);
        }
        try
        {
            String holds = DbUtil.xmlQuery(con, sql);
            xmlString = bareXML(holds);
        }
        catch (SQLException sqe)
        {
            xmlString = new StringBuilder("错误,因为：").append(sqe.toString()).toString();
        }
        return xmlString;
    }

    /**
     * Manual check that sets an operator, a library and the work mode, then prints the liblocal
     * string of one acceptance between brackets.
     */
    public static void main(String[] args)
    {
        DbConnectionCache cp;

        try
        {
            cp = DbConnectionCache.getInstance();
        }
        catch (Exception e)
        {
            return;
        }
        try
        {
            Connection con = cp.getConnection();

            dcheckUtil dcheck = new dcheckUtil();
            //设置当前操作员
            dcheck.setRegMan("0001adm");
            //设置当前馆代码
            dcheck.setLibCode("0001");
            //取出当前的工作模式
            dcheck.setWorkMode(con, "0001");

            System.out.println("开始");
            System.out.println(new StringBuilder("[").append(dcheck.getCheckLocal(con, "300124")).append("]").toString());

            System.out.println("结束");
            // The connection is closed only when nothing throws before this point.
            con.close();
        }
        catch (SQLException e)
        {
            System.out.print(e.toString());
        }
    }
}
