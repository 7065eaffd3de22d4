/*
 * Runs a statistics query over a JDBC connection and writes the rows as XML, taking the title,
 * flags, labels and lookups from the StatisModel given to the constructor. engenderResult first
 * builds code-to-name lookups from the row and column describe queries when they are set, then
 * writes a ROWSET header and one ROW per result row with one element per column. It closes with
 * ROWPARA and COLPARA sections that list codes with their display names. A rowline or colline cell
 * takes its label from the model's fixed value arrays first, then from the lookup, and otherwise
 * shows its raw value. A failed query still yields the outer XML with an empty RESULT.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class StatisResultParse {
    /**
     * Read afresh on each call, so changes made to the model between calls show up in the next
     * result.
     */
    private StatisModel statismodel;
    private String statisSQL="";
    public StatisResultParse(StatisModel statismodel_in){
        statismodel = statismodel_in;
    }
    /**
     * The sql argument is run as given. Columns named rowline and colline, in any letter case, are
     * treated as the row and column keys.
     */
    public String engenderResult(Connection con,String sql){
        StringBuffer sb = new StringBuffer();
        Statement s=null;
        ResultSet r = null;

        String rowDescribeSQL = statismodel.getRowDescribeSQL();
        String colDescribeSQL = statismodel.getColDescribeSQL();
        // A lookup is built only when its describe query is non-empty. init receives the same
        // connection before the main query is opened.
        ParameterConversion rowParameter = new ParameterConversion();
        boolean isRowPara = false;
        if ( !trim_null(rowDescribeSQL).equals("")){
            isRowPara = true;
            rowParameter.init(con,rowDescribeSQL);
        }
        ParameterConversion colParameter = new ParameterConversion();
        boolean isColPara = false;
        if ( !trim_null(colDescribeSQL).equals("")){
            isColPara = true;
            colParameter.init(con,colDescribeSQL);
        }

        // The title and label attributes pass through escapeText, while rowName, colName and the
        // boolean flags are written as they are.
        sb.append("<ROWSET title=\"" + xmlUtils.escapeText(statismodel.getTitle()) + "\"" )
          .append(" isRowTotal=\"" + statismodel.isRowTotal() +"\"" )
          .append(" isRowOther=\"" + statismodel.isRowOther() +"\"" )
          .append(" isColTotal=\"" + statismodel.isColTotal() +"\"" )
          .append(" isColOther=\"" + statismodel.isColOther() +"\"" )
          .append(" rowName=\"" + statismodel.getRowName() +"\"" )
          .append(" colName=\"" + statismodel.getColName() +"\"" )
          .append(" rowNameDescribe=\"" + xmlUtils.escapeText(statismodel.getRowNameDescribe()) +"\"" )
          .append(" colNameDescribe=\"" + xmlUtils.escapeText(statismodel.getColNameDescribe()) +"\"" )
          .append(" statisVal1Describe=\"" + xmlUtils.escapeText(statismodel.getStatisVal1Describe()) +"\"" )
          .append(" statisVal2Describe=\"" + xmlUtils.escapeText(statismodel.getStatisVal2Describe()) +"\"" )
          .append(" statisVal3Describe=\"" + xmlUtils.escapeText(statismodel.getStatisVal3Describe()) +"\"" )
          .append(" isTrimZero=\"" + statismodel.getIsTrimZero() +"\"" )
          .append(">");
        // Marks where the RESULT part begins, so a failed query can cut off rows already written
        // and keep the header.
        int resultStart = sb.length();
        String[] rowValue = statismodel.getRowValue();
        String[] rowValueDescribe = statismodel.getRowValueDescribe();
        String[] colValue = statismodel.getColValue();
        String[] colValueDescribe  = statismodel.getColValueDescribe();
        
        

        try{
            s = con.createStatement();
            r = s.executeQuery( sql );
            ResultSetMetaData rsmd = r.getMetaData();
            String colName ="";
            String tmp_colValue ="";

            sb.append("<RESULT>");
            while( r.next() ){

                sb.append("<ROW>");
                // Each column becomes an element named after the metadata column name, with the
                // value also placed in a code attribute.
                for ( int i = 1; i <=rsmd.getColumnCount(); i++ ){
                    colName = rsmd.getColumnName(i);
                    // trim_null turns SQL NULL and "null" into "", so translateCode never receives
                    // a null code.
                    tmp_colValue = trim_null(r.getString(colName));
                    // The branch order sets precedence: a non-empty fixed list beats the lookup
                    // for the same axis, so with rowValue set, rowParameter is built but unused
                    // for cells. equalsIgnoreCase covers drivers that report alias names in upper
                    // case.
                    if ( rowValue!=null && rowValue.length >0 && colName.equalsIgnoreCase("rowline")){
                        sb.append("<" + colName + " code=\"" + com.selledor.utils.ParameterConversion.translateXml(tmp_colValue) +"\">");
                        sb.append( xmlUtils.changeXMLToValue(translateCode(rowValue,rowValueDescribe,tmp_colValue)) );
                        sb.append("</" + colName  + ">");
                    }else if ( colValue!=null && colValue.length >0 && colName.equalsIgnoreCase("colline")){
                        sb.append("<" + colName + " code=\"" + com.selledor.utils.ParameterConversion.translateXml(tmp_colValue) +"\">");
                        sb.append( xmlUtils.changeXMLToValue(translateCode(colValue,colValueDescribe,tmp_colValue)) );
                        sb.append("</" + colName  + ">");
                    }else if ( isRowPara && colName.equalsIgnoreCase("rowline")){
                        sb.append("<" + colName + " code=\"" + com.selledor.utils.ParameterConversion.translateXml(tmp_colValue) +"\">");
                        sb.append( xmlUtils.changeXMLToValue(rowParameter.getDisplayFromCode(tmp_colValue)) );
                        sb.append("</" + colName  + ">");
                    }else if ( isColPara && colName.equalsIgnoreCase("colline")){
                        sb.append("<" + colName + " code=\"" + com.selledor.utils.ParameterConversion.translateXml(tmp_colValue) +"\">" +
                            xmlUtils.changeXMLToValue(colParameter.getDisplayFromCode(tmp_colValue)) +
                            "</" + colName  + ">");
                    }else{
                        // Value columns such as val1 to val3, and key columns with neither a fixed
                        // list nor a lookup, show their raw value.
                        sb.append("<" + colName + " code=\"" + com.selledor.utils.ParameterConversion.translateXml(tmp_colValue) +"\">" +
                            xmlUtils.changeXMLToValue(tmp_colValue) +
                            "</" + colName  + ">");
                    }
                    
                }//end for
                sb.append("</ROW>");
            }//end while
            sb.append("</RESULT>");
        }
        catch (SQLException sqle ){System.out.println("The method engenderResult for class StatisModel Throws SQLException:" + sqle.toString() );
            // Discards any partially written rows, leaving the header, an empty RESULT, and then
            // the parameter sections.
            sb.setLength(resultStart);
            sb.append("<RESULT></RESULT>");
        }
        finally{
            // Any exception while closing is ignored, including when the statement or result set
            // was never opened.
            try{
                r.close();
                s.close();
            }catch(Exception e){}
        }

        // Follows the same precedence as the cells: fixed codes with labels by index, otherwise
        // every code from the row lookup, otherwise no ROWPARA at all.
        if ( rowValue!=null && rowValue.length >0 ){
            sb.append("<ROWPARA><ROWSET>");
            for ( int i=0;i<rowValue.length ;i++ ){
                // A missing or too-short label array falls back to the code as the DISPLAY text.
                // For example, three codes and two labels give the third ROW its code in both CODE
                // and DISPLAY.
                sb.append("<ROW>")
                .append("<CODE>" + com.selledor.utils.ParameterConversion.translateXml(rowValue[i]) +"</CODE>")
                .append("<DISPLAY>" + ((rowValueDescribe!=null && rowValueDescribe.length >i)?xmlUtils.changeXMLToValue(rowValueDescribe[i]):com.selledor.utils.ParameterConversion.translateXml(rowValue[i]))+ "</DISPLAY>")
                .append("</ROW>");
            }
            sb.append("</ROWSET></ROWPARA>");
        }else{
            if ( isRowPara )
                sb.append("<ROWPARA>" + rowParameter.getALLCodeXML() + "</ROWPARA>");
        }

        // Builds COLPARA the same way as ROWPARA, using the column arrays and the column lookup.
        if ( colValue!=null && colValue.length >0 ){
            sb.append("<COLPARA><ROWSET>");
            for ( int i=0;i<colValue.length ;i++ ){
                sb.append("<ROW>")
                .append("<CODE>" + com.selledor.utils.ParameterConversion.translateXml(colValue[i]) +"</CODE>")
                .append("<DISPLAY>" + ((colValueDescribe!=null && colValueDescribe.length >i)?xmlUtils.changeXMLToValue(colValueDescribe[i]):com.selledor.utils.ParameterConversion.translateXml(colValue[i]))+ "</DISPLAY>")
                .append("</ROW>");
            }
            sb.append("</ROWSET></COLPARA>");
        }else{
            if ( isColPara )
                sb.append("<COLPARA>" + colParameter.getALLCodeXML() + "</COLPARA>");
        }

        sb.append("</ROWSET>");

        return sb.toString();
    }
    public String[][] engenderResultArr( Connection con,String sql ){
        
        String rowName =  statismodel.getRowName();
        String[] rowValue = statismodel.getRowValue();
        String[] rowValueDescribe = statismodel.getRowValueDescribe();
        String colName =  statismodel.getColName();
        String[] colValue = statismodel.getColValue();
        String[] colValueDescribe  = statismodel.getColValueDescribe();

        //行，列是否需要统计
        boolean isStatisRow=false;
        boolean isStatisCol=false;
        if ( rowName!=null && !rowName.equals("") ) isStatisRow = true;
        if ( colName!=null && !colName.equals("") ) isStatisCol = true;
        boolean islimitRowValue = false;
        boolean islimitColValue = false;
        if ( rowValue!=null && rowValue.length > 0 ) islimitRowValue = true;
        if ( colValue!=null && colValue.length > 0  ) islimitColValue = true;

        String rowDescribeSQL = statismodel.getRowDescribeSQL();
        ParameterConversion rowParameter = new ParameterConversion();
        boolean isRowPara = false;
        if ( !trim_null(rowDescribeSQL).equals("")){
            isRowPara = true;
            rowParameter.init(con,rowDescribeSQL);
        }
        String colDescribeSQL = statismodel.getColDescribeSQL();
        ParameterConversion colParameter = new ParameterConversion();
        boolean isColPara = false;
        if ( !trim_null(colDescribeSQL).equals("")){
            isColPara = true;
            colParameter.init(con,colDescribeSQL);
        }


        StringBuffer returnSB = new StringBuffer();

        returnSB.append("<ROWSET title=\"" + statismodel.getTitle() + "\"" );
        StringBuffer sb = new StringBuffer();
        Statement s=null;
        ResultSet r = null;

        sb.append("<ROWSET title=\"" + statismodel.getTitle() + "\"" )
          .append(">");

        try{
            s = con.createStatement();
            r = s.executeQuery( sql );
            ResultSetMetaData rsmd = r.getMetaData();
            String tmp_colName ="";
            String tmp_colValue ="";
            String tmp_colDisplay ="";

            while( r.next() ){
                for ( int i = 1; i <=rsmd.getColumnCount(); i++ ){
                    tmp_colName = rsmd.getColumnName(i);
                    tmp_colValue = trim_null(r.getString(tmp_colName));

                    if ( isRowPara && tmp_colName.equalsIgnoreCase("rowline")){
                        tmp_colDisplay = rowParameter.getDisplayFromCode(tmp_colValue);
                        
                    }else if( isColPara && tmp_colName.equalsIgnoreCase("colline")){
                        tmp_colDisplay = colParameter.getDisplayFromCode(tmp_colValue);
                    }else{
                        tmp_colDisplay = tmp_colValue;
                    }
                }//end for
            }//end while
        }
        catch (SQLException sqle ){System.out.println("The method engenderResult for class StatisModel Throws SQLException:" + sqle.toString() );}
        finally{
            try{
                r.close();
                s.close();
            }catch(Exception e){}
        }
        return null;
    }
    
    private String trim_null(String in){
        if ( in == null ) in ="";
        else if (in.equals("null")) in ="";
        return in;
    }
    private String translateCode(String[] codeArr,String[] displayArr,String code){
        // If either array is null or empty, every code is returned unchanged.
        if ( codeArr==null || displayArr==null || (codeArr.length<1) || displayArr.length<1  ) return code;
        
        // Does a linear search for the first exact, case-sensitive match. With codes {"A~G","H~T"}
        // and labels {"Early"}, "A~G" gives "Early", "H~T" gives "H~T" because index 1 has no
        // label, and "X" gives "X".
        for ( int i=0;i<codeArr.length ;i++ ){
            if ( code.equals(codeArr[i])){
                return ((i>=displayArr.length||displayArr[i]==null||displayArr[i].equals(""))?code:displayArr[i]);
            }
        }
        return code;
    }
    public static void main(String args[]){
    }
}
