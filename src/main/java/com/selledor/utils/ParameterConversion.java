/*
 * Loads a code-to-display lookup table from an SQL query into two parallel vectors, then answers
 * lookups and renders the table as XML. init must run, directly or through the two-argument
 * constructor, before a lookup returns anything but its input. The vector setters replace either
 * list and must keep both the same length and order. translateXml is a separate static helper.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 这是个参数辅助类，专门用于进行数据库中保存的参数和显示参数之间的转换。
 */

public class ParameterConversion {
    public ParameterConversion() {
        super();
    }

    public ParameterConversion(Connection con, String sql) {
        init(con, sql);
    }

    /**
     * Turns null and the literal text "null" into an empty string, so no vector entry loaded by
     * init is ever null.
     */
    private String trim_null(String in) {
        if (in == null)
            in = "";
        else if (in.equals("null"))
            in = "";
        return in;
    }

    private Vector codeVt = new Vector();

    private Vector displayVt = new Vector();

    /**
     * Starts from fresh vectors, so a second call replaces the table rather than adding to it. The
     * query must return columns named code and display, and index i of each vector comes from the
     * same result row.
     */
    public void init(Connection con, String sql) {
        codeVt = new Vector();
        displayVt = new Vector();
        Statement s = null;
        ResultSet r = null;
        try {
            s = con.createStatement();
            r = s.executeQuery(sql);
            while (r.next()) {
                codeVt.add(trim_null(r.getString("code")) + "");
                displayVt.add(trim_null(r.getString("display")) + "");
            }
        } catch (SQLException sqle) {
            // On failure the error is printed and the rows already read are kept, so the table can
            // end up partial or empty.
            System.out
                    .println("The method init for class ParameterConversion Throws SQLException:"
                            + sqle.toString());
        }
    }

    public String getDisplayFromCode(String code) {
        String returnStr = "";
        // indexOf compares with equals and takes the first hit, so with duplicate codes the
        // earliest row wins. An unknown code such as "X9" comes back unchanged.
        int i = codeVt.indexOf(code);
        if (i == -1) {
            returnStr = code;
        } else {
            returnStr = displayVt.get(i) + "";
        }
        return returnStr;
    }

    /**
     * 返回某表的所有代码
     * 
     * @return java.lang.String
     */
    public String getALLCodeXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<ROWSET>");
        // Reads displayVt at codeVt's positions, so a shorter displayVt throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < codeVt.size(); i++) {
            sb.append("<ROW>");
            sb.append("<CODE>").append(
                    xmlUtils.changeXMLToValue(codeVt.get(i) + "")).append(
                    "</CODE>");
            sb.append("<DISPLAY>").append(
                    xmlUtils.changeXMLToValue(displayVt.get(i) + ""))
                    .append("</DISPLAY>");
            sb.append("</ROW>");
        }
        sb.append("</ROWSET>");
        return sb.toString();
    }

    /**
     * 访问 codeVt 属性的方法
     * 
     * @return 到 codeVt 属性的 java.util.Vector
     */
    public Vector getCodeVt() {
        // Returns the live vector, so changes made by the caller alter later lookups.
        return codeVt;
    }

    /**
     * 设置一个 java.util.Vector 到 codeVt 属性以供外来访问的方法
     * 
     * @param newCodeVt
     *            java.util.Vector
     */
    public void setCodeVt(Vector newCodeVt) {
        this.codeVt = newCodeVt;
    }

    /**
     * 访问 displayVt 属性的方法
     * 
     * @return 到 displayVt 属性的 java.util.Vector
     */
    public Vector getDisplayVt() {
        return displayVt;
    }

    /**
     * 设置一个 java.util.Vector 到 displayVt 属性以供外来访问的方法
     * 
     * @param newDisplayVt
     *            java.util.Vector
     */
    public void setDisplayVt(Vector newDisplayVt) {
        this.displayVt = newDisplayVt;
    }

    /**
     * Removes markup characters and escapes quotes for use in XML.
     */
    public static String translateXml(String in) {
        // 如果字符串为空则直接返回
        if ((null == in) || (in.equals("")) || (in.equals("null")))
            return "";

        in = in.replaceAll("&", "");

        in = in.replaceAll("<", "");

        in = in.replaceAll(">", "");

        in = in.replaceAll("'", "&apos;");
        in = in.replaceAll("\"", "&quot;");

        // Example: a<b & 'c' becomes "ab  &apos;c&apos;". Null, empty and the text "null" all give
        // an empty string.
        return in;
    }

    public static void main(String[] args) {
    }

}
