package com.selledor.servlets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServlet;

public class readerSta extends HttpServlet {
    /**
     * Builds the reader statistics as an XML fragment, joining the circulation
     * log counts with the fee totals for each reader type.
     */
    public String logJoinFin(Connection con, String filter, String log_filter,
            String libFilter, String libFliter1) {
        String finStr = "";
        Statement stmt = null;
        ResultSet res = null;
        String finSql =
                "select p.descripe as rdtype," + "sum(case when  f.logtype='30102' and substr(data4,1,length(data4)/2-1)!=substr(data4,length(data4)/2+2,length(data4)) then 1 else 0 end )"
                        +
                        "as chgeNum," +
                        " count(case when f.logtype='30109' then  f.logtype end ) retireRD,"
                        +
                        " count(case when f.logtype='30112' then  f.logtype end ) verifyRD,"
                        +
                        " count(case when f.logtype='30101' then  f.logtype end ) addRD,"
                        +
                        " count(case when f.logtype='30310' then  f.logtype end ) reAddRD,"
                        +
                        "count(case when f.logtype='30309' then  f.logtype end ) chgeRD from log_cir f "
                        + ",reader r ,p_rctype p where f.data2=r.rdid and r.rdtype=p.readertype and "
                        + log_filter + libFliter1 + " group by rollup(p.descripe)";
        String logSql =
                "select p.descripe as rdtype," +
                        "count(case  when f.feetype='101'  then f.feetype  end) as bz_total,"
                        + "count(case  when f.feetype='102'  then f.feetype  end) as bb_total,"
                        + "count(case  when f.feetype='108'  then f.feetype  end) as tk_total,"
                        + "count(case  when f.feetype='105' and nvl(f.feememo,'xxxx')<> '已经退款'  then f.feetype end) as yz_total ,"
                        + "  sum(case  when f.feetype='101'    then f.fee else 0 end ) as yj_fee,"
                        + " sum(case  when f.feetype='102' and f.paytype=1   then f.fee else 0 end ) as gbx_fee,"
                        + " sum(case  when f.feetype='102' and f.paytype=3   then f.fee else 0 end ) as gby_fee,sum(case  when f.feetype='102' and f.feememo='已经退款'   then f.fee else 0 end ) as gbt_fee,"
                        + " sum(case  when f.feetype='105' and f.paytype=1   then f.fee else 0 end ) as yzx_fee,"
                        + " sum(case  when f.feetype='105' and f.paytype=3   then f.fee else 0 end ) as yzy_fee,sum(case  when f.feetype='105' and f.feememo='已经退款'   then f.fee else 0 end ) as yzt_fee,"
                        + " sum(case  when f.feetype='108'   then f.fee else 0 end ) as tyj_fee,"
                        + " sum(case  when f.feetype='114'   then f.fee else 0 end ) as tyk_fee,sum(case  when f.feetype='110'   then f.fee else 0 end ) as jyj_fee,sum(case  when f.feetype='109'   then f.fee else 0 end ) as byj_fee from cir_fin f,reader r,p_rctype p "
                        + "where  f.rdid=r.rdid and r.rdtype=p.readertype and feetype in('101','102','105','108','109','110','114') and f.paysign=1  and "
                        + filter + libFilter + " group by rollup(p.descripe)";

        HashMap map = new HashMap();
        List lst = new ArrayList();
        int i = 0;
        boolean isEql = false;
        boolean isCount = false;
        int num = 0;
        int row = 1;
        StringBuffer bf = new StringBuffer();
        String rdtypeStr = "";
        try {
            bf.append("<FINLIST>\n");
            stmt = con.createStatement();
            res = stmt.executeQuery(finSql);
            // Remember the log counts of each reader type under its row index
            while (res.next()) {
                if (res.getString("rdtype") == null) {
                    rdtypeStr = "";
                } else {
                    rdtypeStr = res.getString("rdtype");
                }
                map.put("rdtype" + i, rdtypeStr);
                map.put("retireRD" + i, res.getString("retireRD"));
                map.put("verifyRD" + i, res.getString("verifyRD"));
                map.put("addRD" + i, res.getString("addRD"));
                map.put("reAddRD" + i, res.getString("reAddRD"));
                map.put("chgeNum" + i, res.getString("chgeNum"));
                map.put("chgeRD" + i, res.getString("chgeRD"));
                lst.add(i + "");
                i++;
            }
            res.close();
            res = stmt.executeQuery(logSql);
            while (res.next()) {
                // Find the remembered log row of the same reader type
                for (int h = 0; h < lst.size(); h++) {
                    if (res.getString("rdtype") == null) {
                        rdtypeStr = "";
                    } else {
                        rdtypeStr = res.getString("rdtype");
                    }
                    if (!rdtypeStr
                            .equals(map.get("rdtype" + lst.get(h).toString()))) {
                        continue;
                    } else {
                        isEql = true;
                        num = Integer.parseInt(lst.get(h).toString());
                        lst.remove(lst.get(h) + "");
                        // The rollup total row has no reader type
                        if (rdtypeStr.equals("")) {
                            isEql = false;
                            isCount = true;
                        }
                        break;
                    }
                }
                if (isEql) {
                    bf.append("<ROW num=\"" + row + "\">\n");
                    bf.append("<RDTYPE>" +

                            map.get("rdtype" + num) + "</RDTYPE>\n");
                    bf.append("<RETIRERD>" +
                            map.get("retireRD" + num) +
                            "</RETIRERD>\n");
                    bf.append("<VERIFYRD>" +
                            map.get("verifyRD" + num) +
                            "</VERIFYRD>\n");
                    bf.append("<ADDRD>" +
                            map.get("addRD" + num) + "</ADDRD>\n");
                    bf.append("<READDRD>" +
                            map.get("reAddRD" + num) + "</READDRD>\n");
                    bf.append("<CHGENUM>" +
                            map.get("chgeNum" + num) + "</CHGENUM>\n");
                    bf.append("<CHGERD>" +
                            map.get("chgeRD" + num) + "</CHGERD>\n");
                    bf.append("<BZ_TOTAL>" +
                            res.getString("BZ_TOTAL") +
                            "</BZ_TOTAL>\n");
                    bf.append("<BB_TOTAL>" +
                            res.getString("BB_TOTAL") +
                            "</BB_TOTAL>\n");
                    bf.append("<TK_TOTAL>" +
                            res.getString("TK_TOTAL") +
                            "</TK_TOTAL>\n");
                    bf.append("<YZ_TOTAL>" +
                            res.getString("YZ_TOTAL") +
                            "</YZ_TOTAL>\n");
                    bf.append("<YJ_FEE>" +
                            res.getString("YJ_FEE") + "</YJ_FEE>\n");
                    bf.append("<GBX_FEE>" +
                            res.getString("GBX_FEE") +
                            "</GBX_FEE>\n");
                    bf.append("<GBY_FEE>" +
                            res.getString("GBY_FEE") +
                            "</GBY_FEE>\n");
                    bf.append("<GBT_FEE>" +
                            res.getString("GBT_FEE") +
                            "</GBT_FEE>\n");
                    bf.append("<YZX_FEE>" +
                            res.getString("YZX_FEE") +
                            "</YZX_FEE>\n");
                    bf.append("<YZY_FEE>" +
                            res.getString("YZY_FEE") +
                            "</YZY_FEE>\n");
                    bf.append("<YZT_FEE>" +
                            res.getString("YZT_FEE") +
                            "</YZT_FEE>\n");
                    bf.append("<TYJ_FEE>" +
                            res.getString("TYJ_FEE") +
                            "</TYJ_FEE>\n");
                    bf.append("<TYK_FEE>" +
                            res.getString("TYK_FEE") +
                            "</TYK_FEE>\n");
                    bf.append("<JYJ_FEE>" +
                            res.getString("JYJ_FEE") +
                            "</JYJ_FEE>\n");
                    bf.append("<BYJ_FEE>" +
                            res.getString("BYJ_FEE") +
                            "</BYJ_FEE>\n");
                    bf.append("</ROW>\n");
                    row++;
                } else {
                    if (isCount) {
                        // Reader types without fees come before the total row
                        if (lst.size() != 0) {
                            for (int k = 0; k < lst.size(); k++) {
                                bf.append("<ROW num=\"" + row + "\">\n");
                                bf.append("<RDTYPE>" +
                                        map.get("rdtype" +
                                        lst.get(k)) + "</RDTYPE>\n");
                                bf.append("<RETIRERD>" +
                                        map.get("retireRD" + lst.get(k)) +
                                        "</RETIRERD>\n");
                                bf.append("<VERIFYRD>" +
                                        map.get("verifyRD" + lst.get(k)) +
                                        "</VERIFYRD>\n");
                                bf.append("<ADDRD>" +
                                        map.get("addRD" +
                                        lst.get(k)) + "</ADDRD>\n");
                                bf.append("<READDRD>" +
                                        map.get("reAddRD" + lst.get(k)) +
                                        "</READDRD>\n");
                                bf.append("<CHGENUM>" +
                                        map.get("chgeNum" + lst.get(k)) +
                                        "</CHGENUM>\n");
                                bf.append("<CHGERD>" +
                                        map.get("chgeRD" + lst.get(k)) +
                                        "</CHGERD>\n");
                                bf.append("<BZ_TOTAL>" +
                                        "0" +
                                        "</BZ_TOTAL>\n");
                                bf.append("<BB_TOTAL>" +
                                        "0" +
                                        "</BB_TOTAL>\n");
                                bf.append("<TK_TOTAL>" +
                                        "0" +
                                        "</TK_TOTAL>\n");
                                bf.append("<YZ_TOTAL>" +
                                        "0" +
                                        "</YZ_TOTAL>\n");
                                bf.append("<YJ_FEE>" +
                                        "0" +
                                        "</YJ_FEE>\n");
                                bf.append("<GBX_FEE>" +
                                        "0" +
                                        "</GBX_FEE>\n");
                                bf.append("<GBY_FEE>" +
                                        "0" +
                                        "</GBY_FEE>\n");
                                bf.append("<GBT_FEE>" +
                                        "0" +
                                        "</GBT_FEE>\n");
                                bf.append("<YZX_FEE>" +
                                        "0" +
                                        "</YZX_FEE>\n");
                                bf.append("<YZY_FEE>" +
                                        "0" +
                                        "</YZY_FEE>\n");
                                bf.append("<YZT_FEE>" +
                                        "0" +
                                        "</YZT_FEE>\n");
                                bf.append("<TYJ_FEE>" +
                                        "0" +
                                        "</TYJ_FEE>\n");
                                bf.append("<TYK_FEE>" +
                                        "0" +
                                        "</TYK_FEE>\n");
                                bf.append("<JYJ_FEE>" +
                                        "0" +
                                        "</JYJ_FEE>\n");
                                bf.append("<BYJ_FEE>" +
                                        "0" +
                                        "</BYJ_FEE>\n");
                                bf.append("</ROW>\n");
                                row++;
                            }
                            lst.clear();
                        }
                        bf.append("<ROW num=\"" + row + "\">\n");
                        bf.append("<RDTYPE>" +
                                map.get("rdtype" + num) + "</RDTYPE>\n");
                        bf.append("<RETIRERD>" +
                                map.get("retireRD" + num) +
                                "</RETIRERD>\n");
                        bf.append("<VERIFYRD>" +
                                map.get("verifyRD" + num) +
                                "</VERIFYRD>\n");
                        bf.append("<ADDRD>" +
                                map.get("addRD" + num) + "</ADDRD>\n");
                        bf.append("<READDRD>" +
                                map.get("reAddRD" + num) +
                                "</READDRD>\n");
                        bf.append("<CHGENUM>" +
                                map.get("chgeNum" + num) +
                                "</CHGENUM>\n");
                        bf.append("<CHGERD>" +
                                map.get("chgeRD" + num) +
                                "</CHGERD>\n");
                        bf.append("<BZ_TOTAL>" +
                                res.getString("BZ_TOTAL") +
                                "</BZ_TOTAL>\n");
                        bf.append("<BB_TOTAL>" +
                                res.getString("BB_TOTAL") +
                                "</BB_TOTAL>\n");
                        bf.append("<TK_TOTAL>" +
                                res.getString("TK_TOTAL") +
                                "</TK_TOTAL>\n");
                        bf.append("<YZ_TOTAL>" +
                                res.getString("YZ_TOTAL") +
                                "</YZ_TOTAL>\n");
                        bf.append("<YJ_FEE>" +
                                res.getString("YJ_FEE") +
                                "</YJ_FEE>\n");
                        bf.append("<GBX_FEE>" +
                                res.getString("GBX_FEE") +
                                "</GBX_FEE>\n");
                        bf.append("<GBY_FEE>" +
                                res.getString("GBY_FEE") +
                                "</GBY_FEE>\n");
                        bf.append("<GBT_FEE>" +
                                res.getString("GBT_FEE") +
                                "</GBT_FEE>\n");
                        bf.append("<YZX_FEE>" +
                                res.getString("YZX_FEE") +
                                "</YZX_FEE>\n");
                        bf.append("<YZY_FEE>" +
                                res.getString("YZY_FEE") +
                                "</YZY_FEE>\n");
                        bf.append("<YZT_FEE>" +
                                res.getString("YZT_FEE") +
                                "</YZT_FEE>\n");
                        bf.append("<TYJ_FEE>" +
                                res.getString("TYJ_FEE") +
                                "</TYJ_FEE>\n");
                        bf.append("<TYK_FEE>" +
                                res.getString("TYK_FEE") +
                                "</TYK_FEE>\n");
                        bf.append("<JYJ_FEE>" +
                                res.getString("JYJ_FEE") +
                                "</JYJ_FEE>\n");
                        bf.append("<BYJ_FEE>" +
                                res.getString("BYJ_FEE") +
                                "</BYJ_FEE>\n");
                        bf.append("</ROW>\n");
                    } else {
                        bf.append("<ROW num=\"" + row + "\">\n");
                        bf.append("<RDTYPE>" +
                                "0" + "</RDTYPE>\n");
                        bf.append("<RETIRERD>" +
                                "0" +
                                "</RETIRERD>\n");
                        bf.append("<VERIFYRD>" +
                                "0" +
                                "</VERIFYRD>\n");
                        bf.append("<ADDRD>" +
                                "0" + "</ADDRD>\n");
                        bf.append("<READDRD>" +
                                "0" +
                                "</READDRD>\n");
                        bf.append("<CHGENUM>" +
                                "0" +
                                "</CHGENUM>\n");
                        bf.append("<CHGERD>" +
                                "0" +
                                "</CHGERD>\n");
                        bf.append("<BZ_TOTAL>" +
                                res.getString("BZ_TOTAL") +
                                "</BZ_TOTAL>\n");
                        bf.append("<BB_TOTAL>" +
                                res.getString("BB_TOTAL") +
                                "</BB_TOTAL>\n");
                        bf.append("<TK_TOTAL>" +
                                res.getString("TK_TOTAL") +
                                "</TK_TOTAL>\n");
                        bf.append("<YZ_TOTAL>" +
                                res.getString("YZ_TOTAL") +
                                "</YZ_TOTAL>\n");
                        bf.append("<YJ_FEE>" +
                                res.getString("YJ_FEE") +
                                "</YJ_FEE>\n");
                        bf.append("<GBX_FEE>" +
                                res.getString("GBX_FEE") +
                                "</GBX_FEE>\n");
                        bf.append("<GBY_FEE>" +
                                res.getString("GBY_FEE") +
                                "</GBY_FEE>\n");
                        bf.append("<GBT_FEE>" +
                                res.getString("GBT_FEE") +
                                "</GBT_FEE>\n");
                        bf.append("<YZX_FEE>" +
                                res.getString("YZX_FEE") +
                                "</YZX_FEE>\n");
                        bf.append("<YZY_FEE>" +
                                res.getString("YZY_FEE") +
                                "</YZY_FEE>\n");
                        bf.append("<YZT_FEE>" +
                                res.getString("YZT_FEE") +
                                "</YZT_FEE>\n");
                        bf.append("<TYJ_FEE>" +
                                res.getString("TYJ_FEE") +
                                "</TYJ_FEE>\n");
                        bf.append("<TYK_FEE>" +
                                res.getString("TYK_FEE") +
                                "</TYK_FEE>\n");
                        bf.append("<JYJ_FEE>" +
                                res.getString("JYJ_FEE") +
                                "</JYJ_FEE>\n");
                        bf.append("<BYJ_FEE>" +
                                res.getString("BYJ_FEE") +
                                "</BYJ_FEE>\n");
                        bf.append("</ROW>\n");
                        row++;
                    }
                }
                isEql = false;
            }
            // Reader types that had no fee row at all
            if (lst.size() != 0) {
                for (int k = 0; k < lst.size(); k++) {
                    bf.append("<ROW num=\"" + row + "\">\n");
                    bf.append("<RDTYPE>" +
                            map.get("rdtype" +
                            lst.get(k)) + "</RDTYPE>\n");
                    bf.append("<RETIRERD>" +
                            map.get("retireRD" + lst.get(k)) +
                            "</RETIRERD>\n");
                    bf.append("<VERIFYRD>" +
                            map.get("verifyRD" + lst.get(k)) +
                            "</VERIFYRD>\n");
                    bf.append("<ADDRD>" +
                            map.get("addRD" +
                            lst.get(k)) + "</ADDRD>\n");
                    bf.append("<READDRD>" +
                            map.get("reAddRD" + lst.get(k)) +
                            "</READDRD>\n");
                    bf.append("<CHGENUM>" +
                            map.get("chgeNum" + lst.get(k)) +
                            "</CHGENUM>\n");
                    bf.append("<CHGERD>" +
                            map.get("chgeRD" + lst.get(k)) +
                            "</CHGERD>\n");
                    bf.append("<BZ_TOTAL>" +
                            "0" +
                            "</BZ_TOTAL>\n");
                    bf.append("<BB_TOTAL>" +
                            "0" +
                            "</BB_TOTAL>\n");
                    bf.append("<TK_TOTAL>" +
                            "0" +
                            "</TK_TOTAL>\n");
                    bf.append("<YZ_TOTAL>" +
                            "0" +
                            "</YZ_TOTAL>\n");
                    bf.append("<YJ_FEE>" +
                            "0" +
                            "</YJ_FEE>\n");
                    bf.append("<GBX_FEE>" +
                            "0" +
                            "</GBX_FEE>\n");
                    bf.append("<GBY_FEE>" +
                            "0" +
                            "</GBY_FEE>\n");
                    bf.append("<GBT_FEE>" +
                            "0" +
                            "</GBT_FEE>\n");
                    bf.append("<YZX_FEE>" +
                            "0" +
                            "</YZX_FEE>\n");
                    bf.append("<YZY_FEE>" +
                            "0" +
                            "</YZY_FEE>\n");
                    bf.append("<YZT_FEE>" +
                            "0" +
                            "</YZT_FEE>\n");
                    bf.append("<TYJ_FEE>" +
                            "0" +
                            "</TYJ_FEE>\n");
                    bf.append("<TYK_FEE>" +
                            "0" +
                            "</TYK_FEE>\n");
                    bf.append("<JYJ_FEE>" +
                            "0" +
                            "</JYJ_FEE>\n");
                    bf.append("<BYJ_FEE>" +
                            "0" +
                            "</BYJ_FEE>\n");
                    bf.append("</ROW>\n");
                    row++;
                }
            }
            bf.append("</FINLIST>");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (res != null)
                    res.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        finStr = bf.toString();
        return finStr;
    }
}
