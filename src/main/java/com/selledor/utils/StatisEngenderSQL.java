/*
 * Builds a runnable statistics query from the SQL template held in a StatisModel. engenderSQL
 * fills the [ROWn], [COLn] and [VALn] placeholders with the row dimension, the column dimension
 * and the value expressions, then strips any placeholders left unfilled. It then builds a WHERE
 * condition from the configured row and column values plus a caller-supplied condition. Dimensions
 * whose name contains classno or callno become CASE buckets and prefix or range tests instead of
 * plain IN lists. When the template holds more than one GROUP keyword, handleMultipleResultSet
 * splices a separate condition into each GROUP block, using countContain and getIndex to find the
 * blocks.
 */
package com.selledor.utils;

public class StatisEngenderSQL {
  /**
   * Supplies the template, the dimension names, the limit values and the value expressions;
   * engenderSQL reads it at every step, so it must be set before that call.
   */
  private StatisModel statismodel;
  /**
   * Only reached through getWhereSQL and setWhereSQL; engenderSQL uses its own parameter of the
   * same name, not this field.
   */
  private String whereSQL;

  public StatisEngenderSQL(StatisModel statismodel_in) {
    statismodel = statismodel_in;
  }

  /**
   * Returns the finished SQL. whereSQL must be non-null because it is compared with equals; an
   * empty string means there is no caller condition. When the template has several GROUP blocks,
   * whereSQL may hold one condition per block, separated by "]]".
   */
  public String engenderSQL(String whereSQL){
    String sql = statismodel.getSql_segment();
    String rowName;
    String[] rowValue;
    boolean isRowOther;

    rowName = statismodel.getRowName() ;
    rowValue = statismodel.getRowValue() ;
    isRowOther = statismodel.isRowOther();
    if(rowName != null && !rowName.equals("")){
      String dimensionExpr=rowName;
      // The match is a case-insensitive substring test, so a name such as substr(CLASSNO,1,1) also
      // takes the classification path.
      if(rowName.toLowerCase().indexOf("classno")>-1 || rowName.toLowerCase().indexOf("callno")>-1){
        dimensionExpr = tranlateClassnoPart(rowName,rowValue,isRowOther) ;
      }

      // Both placeholders receive the same expression; the patterns are regexes, so the brackets
      // are escaped.
      sql = sql.replaceAll("\\[ROW1\\]",dimensionExpr) ;
      sql = sql.replaceAll("\\[ROW2\\]",dimensionExpr) ;
    }

    String colName ;
    String[] colValue ;
    boolean isColOther;

    colName = statismodel.getColName();
    colValue = statismodel.getColValue();
    isColOther = statismodel.isColOther() ;
    if(colName != null && !colName.equals("")){
      String dimensionExpr=colName;
      if(colName.toLowerCase().indexOf("classno")>-1 || colName.toLowerCase().indexOf("callno")>-1){
        dimensionExpr = tranlateClassnoPart(colName,colValue,isColOther) ;
      }

      sql = sql.replaceAll("\\[COL1\\]",dimensionExpr);
      sql = sql.replaceAll("\\[COL2\\]",dimensionExpr);
    }

    String statisVal1,statisVal2,statisVal3 ;
    statisVal1 = statismodel.getStatisVal1() ;
    statisVal2 = statismodel.getStatisVal2() ;
    statisVal3 = statismodel.getStatisVal3() ;
    if(statisVal1 != null && !statisVal1.equals("")){
      sql = sql.replaceAll("\\[VAL1\\]",statisVal1) ;
    }
    if(statisVal2 != null && !statisVal2.equals("")){
      sql = sql.replaceAll("\\[VAL2\\]",statisVal2) ;
    }
    if(statisVal3 != null && !statisVal3.equals("")){
      sql = sql.replaceAll("\\[VAL3\\]",statisVal3) ;
    }

    // Runs after all substitutions, so it removes only the placeholders that received no value,
    // along with their comma and alias.
    sql = clearSparePara(sql);

    String whereSQLString = "";
    if(rowName != null && !rowName.equals("")){//row limit condition
      // No limit is added when the 'other' bucket is on, because that bucket needs rows outside
      // the listed values; an empty value list also adds no limit.
      if(!isRowOther && rowValue != null && rowValue.length > 0) {
        String rowWhereStr = "";
        if(rowName.toLowerCase().indexOf("classno")>-1 || rowName.toLowerCase().indexOf("callno")>-1){
          rowWhereStr = limitClassnoPart(rowName,rowValue);
        }else{
          // Builds a quoted list, e.g. the values a and O'Neil give 'a','O''Neil', which is then
          // wrapped as rowName in (...).
          for(int i = 0; i < rowValue.length; i ++ ){
            if(rowWhereStr.equals("")){
              rowWhereStr += "'" + quoteLiteral(rowValue[i]) + "'";
            }else{
              rowWhereStr += ",'" + quoteLiteral(rowValue[i]) + "'";
            }
          }
          rowWhereStr = rowName + " in (" + rowWhereStr + ")";
        }
        // Each accepted limit is prefixed with " and "; the leading connector is removed later,
        // just before insertion.
        if(!rowWhereStr.equals(""))
          whereSQLString += " and " + rowWhereStr;
      }
    }

    if(colName != null && !colName.equals(""))//column limit condition
    {
      if(!isColOther && colValue != null && colValue.length > 0) {
        String colWhereStr = "";
        if(colName.toLowerCase().indexOf("classno")>-1 || colName.toLowerCase().indexOf("callno")>-1){
          colWhereStr = limitClassnoPart(colName,colValue);
        }else{
          for(int i = 0 ; i < colValue.length; i++){
            if(colWhereStr.equals("")){
              colWhereStr += "'" + quoteLiteral(colValue[i]) + "'";
            }else{
              colWhereStr += ",'" + quoteLiteral(colValue[i]) + "'";
            }
          }

          if(!colWhereStr.equals(""))
            colWhereStr = colName + " in (" + colWhereStr + ")";
        }

        if(!colWhereStr.equals(""))
          whereSQLString += " and " + colWhereStr;
      }
    }

    // More than one GROUP keyword means several grouped blocks that reference RESULT.rowline and
    // RESULT.colline. With a row but no column, the colline select and join parts are removed;
    // with no row, the rowline parts are removed.
    if(countContain(sql,"GROUP")>1){
      if((rowName != null && !rowName.equals(""))){
        if(colName == null || colName.equals("")){
          sql = sql.replaceAll(",RESULT.colline","");
          sql = sql.replaceAll("and RESULT1.colline=RESULT.colline","");
        }
      }else{
        sql = sql.replaceAll("RESULT.rowline,","");
        sql = sql.replaceAll("RESULT1.rowline=RESULT.rowline and","");
      }
      // Returns here, so the single-block handling of whereSQL below never runs for templates with
      // several GROUP blocks.
      return handleMultipleResultSet(sql,whereSQLString,whereSQL) ;
    }

    // A caller condition that already starts with and, or with or followed by a space or '(', is
    // appended as it is; anything else gets " and " in front, so "x=1" becomes " and x=1".
    if(!whereSQL.equals("")){//填充外部用户输入限定条件
      if(whereSQL.trim().toLowerCase().indexOf("and")==0){
        whereSQLString += whereSQL;
      }else if(whereSQL.trim().toLowerCase().matches("(?s)or[\\s(].*")){
        whereSQLString += whereSQL;
      }else
        whereSQLString += " and " + whereSQL;
    }

    if(!whereSQLString.equals("")){
      // Strips the leading connector so the text can follow WHERE directly: " and a in ('x')"
      // becomes " a in ('x')".
      int and_i = whereSQLString.trim().toLowerCase().indexOf("and") ;
      int or_i = whereSQLString.trim().toLowerCase().indexOf("or") ;
      if(and_i==0){
        whereSQLString = whereSQLString.substring(whereSQLString.toLowerCase().indexOf("and")+3) ;
      }else if(or_i==0){
        whereSQLString = whereSQLString.substring(whereSQLString.toLowerCase().indexOf("or")+2) ;
      }
      // If the template already has a WHERE, the new condition goes first and is chained to the
      // old one with and; otherwise a WHERE is inserted before GROUP. replaceAll changes every
      // occurrence of the keyword.
      if(sql.indexOf("WHERE") > -1)
        sql = sql.replaceAll("WHERE","WHERE" + whereSQLString + " and ");
      else
        sql = sql.replaceAll("GROUP","WHERE" + whereSQLString + " GROUP ");
    }
    return sql;
  }

  /**
   * Each "]]" piece of whereSQL belongs to the GROUP block at the same position and is combined
   * with the row and column limits exactly as in engenderSQL. Blocks whose entry stays null are
   * skipped by the insertion loop.
   */
  private String handleMultipleResultSet(String sql,String whereSQLString,String whereSQL){
    String oneWhereSQL ;
    int count = countContain(sql,"GROUP") ;
    String[] arrWhereSQL = new String[count] ;
    if(!whereSQL.equals("")){
      // one condition per GROUP block, separated by "]]"
      String[] arrWhereSQL_tmp = whereSQL.split("]]");
      for(int i=0;i<arrWhereSQL_tmp.length;i++){
        oneWhereSQL = arrWhereSQL_tmp[i] ;
        if(oneWhereSQL.trim().toLowerCase().indexOf("and")==0){
          arrWhereSQL[i] =whereSQLString+ oneWhereSQL;
        }else if(oneWhereSQL.trim().toLowerCase().matches("(?s)or[\\s(].*")){
          arrWhereSQL[i] =whereSQLString+ oneWhereSQL;
        }else{
          arrWhereSQL[i] = whereSQLString + " and " + oneWhereSQL;
        }
      }
    }else{
      for(int i=0;i<count;i++){
        arrWhereSQL[i] = whereSQLString;
      }
    }

    for(int i=0;i<count;i++){
      oneWhereSQL = arrWhereSQL[i] ;
      if(oneWhereSQL != null && !oneWhereSQL.equals("")){
        int and_i = oneWhereSQL.trim().toLowerCase().indexOf("and") ;
        int or_i = oneWhereSQL.trim().toLowerCase().indexOf("or") ;
        if(and_i==0){
          oneWhereSQL = oneWhereSQL.substring(oneWhereSQL.toLowerCase().indexOf("and")+3) ;
        }else if(or_i==0){
          oneWhereSQL = oneWhereSQL.substring(oneWhereSQL.toLowerCase().indexOf("or")+2) ;
        }

        // Block 0 runs from the start of sql to the end of the first GROUP. Block i runs from just
        // past the i-th GROUP (5 is the length of the word) to the end of the (i+1)-th GROUP.
        // Positions are recomputed on the updated sql on each pass, so text inserted into earlier
        // blocks does not misplace later ones.
        int startIdex = getIndex(sql, "GROUP", i) + ((i==0)?0:5);
        int endIndex = getIndex(sql, "GROUP", i+1) + 5;
        String sql_tmp = sql.substring(startIdex,endIndex) ;
        // Applies the same WHERE-or-GROUP insertion as the single-block case, limited to this
        // block's text.
        if(sql_tmp.indexOf("WHERE") > -1)
            sql_tmp = sql_tmp.replaceAll("WHERE","WHERE" + oneWhereSQL + " and ");
        else
            sql_tmp = sql_tmp.replaceAll("GROUP","WHERE" + oneWhereSQL + " GROUP ");

        sql = sql.substring(0,startIdex) + sql_tmp + sql.substring(endIndex) ;
      }
    }
    return sql ;
  }
  /**
   * Counts non-overlapping matches by stepping past each one. With two GROUPs, the loop finds the
   * first, finds the second, then gets -1, so count reaches 3 and 2 is returned.
   */
  private int countContain(String sql,String sign){
    int count=0 ,index=0 ;
    int step = sign.length() ;
    do{
      index = sql.indexOf(sign,count==0?0:index+step) ;
      count++ ;
    }while(index > -1) ;
    return count-1 ;
  }
  /**
   * Returns the start of the order-th occurrence of sign, counting from 1. Order 0 returns 0, the
   * start of the string, and an order past the last match returns -1.
   */
  private int getIndex(String sql,String sign,int order){
    int count=0 ,index=0 ;
    int step = sign.length() ;
    do{
      if(count==order)
        return index ;

      index = sql.indexOf(sign,count==0?0:index+step) ;
      count++ ;
    }while(index > -1) ;
    return index ;
  }

  /**
   * Builds the grouping expression for a classification column. With no values it groups by the
   * first character, as substr(name,1,1), unless the name already contains substr(. With values it
   * builds a CASE whose labels are the values themselves. For example, ["A~C","D"] gives CASE WHEN
   * classno between 'A' and 'C' THEN 'A~C' WHEN classno like 'D%' THEN 'D' END, and ELSE 'other'
   * is added when isOther is set.
   */
  private String tranlateClassnoPart(String columnName,String[] columnValue,boolean isOther){
    String returnString="";
    String tmp_Str_before="";
    String tmp_Str_after="";
    if(columnValue == null || columnValue.length<=0 ) {
      if(columnName.toLowerCase().indexOf("substr(") != -1)
        returnString = columnName;
      else
        returnString="substr(" + columnName + ",1,1)";
      return returnString;
    }

    for(int i=0;i < columnValue.length;i++){
      // The text before the first ~ is the lower bound and everything after it is the upper bound.
      if(columnValue[i].indexOf("~")>-1){
        tmp_Str_before = columnValue[i].substring(0,columnValue[i].indexOf("~"));
        tmp_Str_after = columnValue[i].substring(columnValue[i].indexOf("~") + 1);
        returnString = returnString + " WHEN " + columnName + " between '" + quoteLiteral(tmp_Str_before) + "' and '" + quoteLiteral(tmp_Str_after) + "'" + " THEN '" + quoteLiteral(columnValue[i]) + "'";
      }else{
        returnString = returnString + " WHEN " + columnName + " like '" + quoteLiteral(columnValue[i]) + "%'" + " THEN '" + quoteLiteral(columnValue[i]) + "'";
      }
    }

    //处理分类加入其他到具体计算结果中
    if(returnString.length()>0){
      returnString = "CASE" + returnString + (isOther?" ELSE 'other'":"") + " END";
    }

    return returnString;
  }
  /**
   * Removes placeholders left unfilled together with their adjacent comma and alias; each pattern
   * matches only the exact spacing shown, so a template written differently keeps its placeholder.
   */
  private static String clearSparePara(String sql){
    sql = sql.replaceAll("\\[ROW1\\] rowline,","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置
    sql = sql.replaceAll("\\[ROW2\\],","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置
    sql = sql.replaceAll(",\\[COL1\\] colline","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置
    sql = sql.replaceAll(",\\[COL2\\]","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置
    sql = sql.replaceAll(",\\[VAL1\\] val1","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置
    sql = sql.replaceAll(",\\[VAL2\\] val2","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置
    sql = sql.replaceAll(",\\[VAL3\\] val3","");//如果配置正确，是不应该发生的。这时直接去掉。这样可能连累返回结果不遵守规则。关键看配置

    return sql ;
  }

  /**
   * Doubles single quotes so the value can sit inside a '...' literal; null is returned as null.
   */
  private static String quoteLiteral(String value){
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Builds the WHERE limit for a classification column as range and prefix tests joined with or.
   * The upper range bound gets Z appended, so A~C gives between 'A' and 'CZ', which also takes in
   * codes such as C12 that begin with C. substring(3) cuts off the leading " or" and the whole is
   * wrapped in parentheses. An empty array gives an empty string; columnValue must be non-null.
   */
  public String limitClassnoPart(String columnName,String[] columnValue){

    String returnString="";
    String tmp_Str_before="";
    String tmp_Str_after="";
    for(int i=0;i < columnValue.length;i++){
      if(columnValue[i].indexOf("~")>-1){
        tmp_Str_before = columnValue[i].substring(0,columnValue[i].indexOf("~"));
        tmp_Str_after = columnValue[i].substring(columnValue[i].indexOf("~") + 1);
        returnString = returnString + " or (" + columnName + " between '" + quoteLiteral(tmp_Str_before) + "' and '" + quoteLiteral(tmp_Str_after) + "Z')";
      }else{
        returnString = returnString + " or " + columnName + " like '" + quoteLiteral(columnValue[i]) + "%'";
      }
    }
    if(!returnString.equals("")){
      returnString = " (" + returnString.substring(3) + ")";
    }

    return returnString;
  }

  public static void main(String[] args) {
  }

  public StatisModel getStatismodel() {
    return statismodel;
  }

  public void setStatismodel(StatisModel statismodel) {
    this.statismodel = statismodel;
  }

public String getWhereSQL() {
	return whereSQL;
}

public void setWhereSQL(String whereSQL) {
	this.whereSQL = whereSQL;
}
}
