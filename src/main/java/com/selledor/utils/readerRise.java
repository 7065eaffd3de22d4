/*
 * Compares two statistics queries of reader counts by reader type and renders the comparison as
 * XML. Each BulkTable is read through its rdtype and sortnum columns, and its final row is taken
 * as the total rather than a type. The output depends on which result is empty. When both have
 * rows, the types listed come from the second query, each paired through countOf with the count of
 * the same type in the first. Any exception during querying or formatting yields a fixed ERROR
 * rowset instead of partial XML.
 */
package com.selledor.utils;

import java.sql.Connection;

public class readerRise {

    // 比较两次统计结果，按读者类型生成增长情况XML，结果集最后一行作为合计
    public static String staXML(Connection con, String sql1, String sql2, String sqlRDtype) {
	//convert sql : to bulktable
	String keyString = ""; //for name of a column
	String valueString = ""; //the result of a column
	String rsXML = "";
	String htValue = "";
	String totalString = "";
	try {
	    BulkTable bt1 = DbUtil.btQuery(con, 0, 0, sql1);
	    BulkTable bt2 = DbUtil.btQuery(con, 0, 0, sql2);
	    int rows1 = bt1.getRowCounts();
	    int rows2 = bt2.getRowCounts();
	    if (rows1 == 0) {

		// With both results empty, one placeholder RISE entry and a zero TOTAL are emitted.
		if (rows2 == 0) {

		    rsXML += "<RISE>\n";
		    rsXML += "<RDTYPE>NO type</RDTYPE>\n";
		    rsXML += "<MANNUM1>0</MANNUM1>\n";
		    rsXML += "<MANNUM2>0</MANNUM2>\n";
		    rsXML += "<INCREASE>0.00%</INCREASE>\n";
		    rsXML += "</RISE>\n";
		    rsXML += "<TOTAL>\n";
		    rsXML += "<MANNUM1>0</MANNUM1>\n";
		    rsXML += "<MANNUM2>0</MANNUM2>\n";
		    rsXML += "<INCREASE>0.00%</INCREASE>\n";
		    rsXML += "</TOTAL>\n";

		} else {
		    // The loop stops before rows2 - 1 so that the total row is not listed as a type; it is
		    // written separately below.
		    for (int j = 0; j < rows2 - 1; j++) {
			rsXML += "<RISE>\n";
			rsXML += "<RDTYPE>" + (bt2.getValue(j, "rdtype") == null ? "NOtype" : (String) bt2.getValue(j, "rdtype")) + "</RDTYPE>\n";
			rsXML += "<MANNUM1>" + (0) + "</MANNUM1>\n";
			rsXML += "<MANNUM2>" + (bt2.getValue(j, "sortnum") == null ? "0" : bt2.getValue(j, "sortnum")) + "</MANNUM2>\n";
			rsXML += "<INCREASE>" + "基数为0，增长人数：" + (bt2.getValue(j, "sortnum") == null ? "0" : bt2.getValue(j, "sortnum")) + "</INCREASE>\n";
			rsXML += "</RISE>\n";
		    }
		    rsXML += "<TOTAL>\n";
		    rsXML += "<MANNUM1>" + (0) + "</MANNUM1>\n";
		    rsXML += "<MANNUM2>" + (bt2.getValue(rows2 - 1, "sortnum") == null ? "0" : bt2.getValue(rows2 - 1, "sortnum")) + "</MANNUM2>\n";
		    rsXML += "<INCREASE>" + "基数为0，增长人数：" + (bt2.getValue(rows2 - 1, "sortnum") == null ? "0" : bt2.getValue(rows2 - 1, "sortnum")) + "</INCREASE>\n";
		    rsXML += "</TOTAL>\n";

		}

	    } else {

		if (rows2 == 0) {
		    // With only the first result present, its counts go to MANNUM1, and MANNUM2 is written
		    // as 0 for each type and the total.
		    for (int j = 0; j < rows1 - 1; j++) {
			rsXML += "<RISE>\n";
			rsXML += "<RDTYPE>" + (bt1.getValue(j, "rdtype") == null ? "NOtype" : (String) bt1.getValue(j, "rdtype")) + "</RDTYPE>\n";
			rsXML += "<MANNUM1>" + (bt1.getValue(j, "sortnum") == null ? "0" : bt1.getValue(j, "sortnum")) + "</MANNUM1>\n";
			rsXML += "<MANNUM2>" + (0) + "</MANNUM2>\n";
			rsXML += "<INCREASE>" + "基数为" + (bt1.getValue(j, "sortnum") == null ? "0" : bt1.getValue(j, "sortnum")) + "，增长人数0" + "</INCREASE>\n";
			rsXML += "</RISE>\n";
		    }
		    rsXML += "<TOTAL>\n";
		    rsXML += "<MANNUM1>" + (bt1.getValue(rows1 - 1, "sortnum") == null ? "0" : bt1.getValue(rows1 - 1, "sortnum")) + "</MANNUM1>\n";
		    rsXML += "<MANNUM2>" + (0) + "</MANNUM2>\n";
		    rsXML += "<INCREASE>" + "基数为" + (bt1.getValue(rows1 - 1, "sortnum") == null ? "0" : bt1.getValue(rows1 - 1, "sortnum")) + "，增长人数0" + "</INCREASE>\n";
		    rsXML += "</TOTAL>\n";

		} else {
		    // Types present only in the first result are not listed in this case, because
		    // iteration follows the second result.
		    for (int j = 0; j < rows2 - 1; j++) {
			rsXML += "<RISE>\n";
			rsXML += "<RDTYPE>" + (bt2.getValue(j, "rdtype") == null ? "NOtype" : (String) bt2.getValue(j, "rdtype")) + "</RDTYPE>\n";
			Object n1 = countOf(bt1, rows1, bt2.getValue(j, "rdtype"));
			rsXML += "<MANNUM1>" + (n1==null?"0": n1) + "</MANNUM1>\n";
			rsXML += "<MANNUM2>" + (bt2.getValue(j, "sortnum") == null ? "0" : bt2.getValue(j, "sortnum")) + "</MANNUM2>\n";
			// Integer percent, truncated. 40 to 50 gives 25%, and 40 to 45 gives 12%. A null count
			// parses as "null" and fails, landing in the catch. A zero base reports the plain
			// count.
			int base = Integer.parseInt("" + n1);
			int now = Integer.parseInt("" + bt2.getValue(j, "sortnum"));
			rsXML += "<INCREASE>" + (base == 0 ? "基数为0，增长人数：" + now : ((now - base) * 100 / base) + "%") + "</INCREASE>\n";
			rsXML += "</RISE>\n";
		    }
		    rsXML += "<TOTAL>\n";
		    rsXML += "<MANNUM1>" + (bt1.getValue(rows1 - 1, "sortnum") == null ? "0" : bt1.getValue(rows1 - 1, "sortnum")) + "</MANNUM1>\n";
		    rsXML += "<MANNUM2>" + (bt2.getValue(rows2 - 1, "sortnum") == null ? "0" : bt2.getValue(rows2 - 1, "sortnum")) + "</MANNUM2>\n";
		    // The total percentage is truncated integer division. For example, totals of 200 and
		    // 230 give 15%. A first total of 0 throws ArithmeticException, which sends the whole
		    // call to the ERROR rowset.
		    rsXML += "<INCREASE>" + ((Integer.parseInt("" + bt2.getValue(rows2 - 1, "sortnum")) - Integer.parseInt("" + bt1.getValue(rows1 - 1, "sortnum"))) * 100 / Integer.parseInt("" + bt1.getValue(rows1 - 1, "sortnum"))) + "%" + "</INCREASE>\n";
		    rsXML += "</TOTAL>\n";

		}
	    }
	    // All RISE and TOTAL elements are wrapped in a single ROW inside ROWSET.
	    rsXML = "<ROWSET>\n" + "<ROW>\n" + rsXML + "</ROW>\n" + "</ROWSET>\n";
	    return rsXML;
	} catch (Exception e) {
	    return "<ROWSET>\n" + "<ROW>\n" + "<MSG>ERROR</MSG></ROW>\n" + "</ROWSET>\n";
	}
    }

    /**
     * Finds the count for one reader type, scanning every row except the final total row; a null
     * type matches only a null type. A type not found yields "0", which staXML then reports with
     * the zero-base message.
     */
    private static Object countOf(BulkTable bt, int rows, Object rdtype) throws Exception {
	for (int i = 0; i < rows - 1; i++) {
	    Object t = bt.getValue(i, "rdtype");
	    if (t == null ? rdtype == null : t.equals(rdtype)) {
		return bt.getValue(i, "sortnum");
	    }
	}
	return "0";
    }
}
