/*
 * Holds the settings for one cross-tab statistic. A row field and a column field each have an
 * optional fixed value list with display labels and an optional lookup query, and up to three
 * aggregate expressions carry labels alongside a SQL template with bracketed placeholders. Most
 * string getters go through trim_null, so callers get "" in place of null or the literal text
 * "null". The array getters hand back the stored arrays themselves, so callers share them.
 * initFromConfig fills in a fixed sample setting, and StatisResultParse reads these values when it
 * turns a query result into XML.
 */
package com.selledor.utils;

public class StatisModel {
    private String id                    ;//配置文号
    private String title                 ;//标题
    private String rowName               ;//行字段
    private String rowNameDescribe       ;//行名称描述
    private String rowType               ;//行类型安字符,数字等
    /**
     * Fixed row codes. When this is non-empty, StatisResultParse labels rowline cells from this
     * list instead of from the row lookup query.
     */
    private String[] rowValue            ;//行取值
    /**
     * Labels for rowValue, matched by position. If this array is shorter than rowValue, or an
     * entry is null or empty, the code itself is shown for that entry.
     */
    private String[] rowValueDescribe     ;
    private boolean isRowTotal           ;//行是否统计
    private boolean isRowOther           ;//其它是否放入同一行

    /**
     * A query returning code and display columns that map row codes to names. An empty or "null"
     * value means no row lookup is built.
     */
    private String rowDescribeSQL      ;//行的描述

    private String colName               ;//列字段
    private String colNameDescribe       ;//列名称描述
    private String colType               ;//列类型按字符,数字等
    private String[] colValue            ;//列取值
    private String[] colValueDescribe    ;//列取值描述
    private boolean isColTotal           ;//列是否统计
    private boolean isColOther           ;//其它是否放入同一列

    private String colDescribeSQL      ;//列的描述
    
    private String statisVal1            ;//统计值1
    private String statisVal1Describe    ;//统计值1描述;
    private String statisVal2            ;//统计值2
    private String statisVal2Describe    ;//统计值2描述
    private String statisVal3            ;//统计值3
    private String statisVal3Describe    ;//统计值3描述
    /**
     * A query template with placeholders such as [ROW1], [COL1], [VAL1] to [VAL3], [ROW2] and
     * [COL2], as set in initFromConfig.
     */
    private String sql_segment           ;//SQL统计的语句
    
    /**
     * Only carried through to the isTrimZero attribute of the ROWSET header that StatisResultParse
     * writes.
     */
    private boolean isTrimZero;

    public String getColName() {
        // Only null becomes "" here, so unlike the getters that use trim_null, the literal text
        // "null" is returned unchanged.
        if ( colName == null ) return "";
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getId() {

        return trim_null(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRowName() {

        return trim_null(rowName);
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public String getSql_segment() {

        return trim_null(sql_segment);
    }

    public void setSql_segment(String sql_segment) {
        this.sql_segment = sql_segment;
    }

    public String getStatisVal1() {

        return trim_null(statisVal1);
    }

    public void setStatisVal1(String statisVal1) {
        this.statisVal1 = statisVal1;
    }

    public String getStatisVal2() {

        return trim_null(statisVal2);
    }

    public void setStatisVal2(String statisVal2) {
        this.statisVal2 = statisVal2;
    }

    public String getStatisVal3() {

        return trim_null(statisVal3);
    }

    public void setStatisVal3(String statisVal3) {
        this.statisVal3 = statisVal3;
    }

    public String getColType() {

        return trim_null(colType);
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public String getRowType() {

        return trim_null(rowType);
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    /**
     * Returns the stored array, which may be null. StatisResultParse treats null and an empty
     * array alike as meaning no fixed list.
     */
    public String[] getColValue() {
        return colValue;
    }

    public void setColValue(String[] colValue) {
        this.colValue = colValue;
    }

    public String[] getRowValue() {
        return rowValue;
    }

    public void setRowValue(String[] rowValue) {
        this.rowValue = rowValue;
    }

    public String getColDescribeSQL() {

        return trim_null(colDescribeSQL);
    }

    public void setColDescribeSQL(String colDescribeSQL) {
        this.colDescribeSQL = colDescribeSQL;
    }

    public boolean isColTotal() {
        return isColTotal;
    }

    public void setColTotal(boolean isColTotal) {
        this.isColTotal = isColTotal;
    }

    public boolean isRowTotal() {
        return isRowTotal;
    }

    public void setRowTotal(boolean isRowTotal) {
        this.isRowTotal = isRowTotal;
    }

    public String getRowDescribeSQL() {

        return trim_null(rowDescribeSQL);
    }

    public void setRowDescribeSQL(String rowDescribeSQL) {
        this.rowDescribeSQL = rowDescribeSQL;
    }

    public String getTitle() {

        return trim_null(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * 设置一组固定的统计参数，供测试使用
     * @param staicsId * 配置文号（未使用）
     */
    public void initFromConfig(String staicsId){
            // The argument is never read, so every call sets the same sample values and overwrites
            // whatever was set before.
            this.setId("zongkuozhang");
            this.setTitle("总括财产帐");
            this.setRowName("holding.orglocal");
            this.setRowNameDescribe("馆藏地点");
            this.setRowDescribeSQL("select localcode as code,name as display from p_local");
            String rowValue = "upper(holding.callno)";
            // The column field is an upper-cased expression. The three fixed codes use identical
            // strings as their labels, so translateCode returns each code unchanged.
            this.setColName(rowValue);
            this.setColNameDescribe("索书号");
            // Assigned directly rather than through setColOther, which has the same effect.
            this.isColOther = false;
            this.setColValue(new String[]{"A~G","H~T","R~Z"});
            this.setColValueDescribe(new String[]{"A~G","H~T","R~Z"});
            this.setStatisVal1("count(distinct biblios.bookrecno)");
            this.setStatisVal2("count(*)");
            this.setStatisVal3("sum(holding.singleprice)");
            this.setStatisVal1Describe("种数");
            this.setStatisVal2Describe("册数");
            this.setStatisVal3Describe("单价和");

            // The bracketed placeholders are left for the SQL generator to fill. The rowline and
            // colline aliases are the column names StatisResultParse checks for when choosing
            // labels.
            String sql = "select [ROW1] rowline,[COL1] colline,[VAL1] val1,[VAL2] val2,[VAL3] val3 FROM biblios,holding WHERE biblios.bookrecno=holding.bookrecno GROUP BY [ROW2],[COL2]";
            this.setSql_segment(sql);
            this.setRowDescribeSQL("select localcode as code,name as display from p_local");
    }
    public static void main(String[] args) {
        // Builds the sample model, asks StatisEngenderSQL for SQL with an empty argument, and
        // prints the result.
        StatisModel statismodel = new StatisModel();
        statismodel.initFromConfig("totalAccount");
        StatisEngenderSQL esql = new StatisEngenderSQL(statismodel);
        String sql = esql.engenderSQL("");
        System.out.println("sql=\n"+sql);
        
        String tmpsql = "select [ROW1] rowline,grouping([ROW1]) rowping,[COL1] colline,grouping([COL1]) colping,[VAL1] val1,[VAL2] val2,[VAL3] val3 FROM biblios,holding WHERE biblios.bookrecno=holding.bookrecno GROUP BY [ROW2],[COL2]";
        // replaceAll takes a regular expression, so the brackets must be escaped. Unescaped,
        // [ROW1] would be a character class matching any single R, O, W or 1.
        tmpsql = tmpsql.replaceAll("\\[ROW1\\]", "h.orglocal");
        System.out.println(tmpsql);
    }

    public String[] getColValueDescribe() {
        return colValueDescribe;
    }

    public void setColValueDescribe(String[] colValueDescribe) {
        this.colValueDescribe = colValueDescribe;
    }

    public boolean isColOther() {
        return isColOther;
    }

    public void setColOther(boolean isColOther) {
        this.isColOther = isColOther;
    }

    public boolean isRowOther() {
        return isRowOther;
    }

    public void setRowOther(boolean isRowOther) {
        this.isRowOther = isRowOther;
    }

    public String[] getRowValueDescribe() {
        return rowValueDescribe;
    }

    public void setRowValueDescribe(String[] rowValueDescribe) {
        this.rowValueDescribe = rowValueDescribe;
    }

    public String getColNameDescribe() {
        return trim_null(colNameDescribe);
    }

    public void setColNameDescribe(String colNameDescribe) {
        this.colNameDescribe = colNameDescribe;
    }

    public String getRowNameDescribe() {
        return trim_null(rowNameDescribe);
    }

    public void setRowNameDescribe(String rowNameDescribe) {
        this.rowNameDescribe = rowNameDescribe;
    }

    public String getStatisVal1Describe() {
        return trim_null(statisVal1Describe);
    }

    public void setStatisVal1Describe(String statisVal1Describe) {
        this.statisVal1Describe = statisVal1Describe;
    }

    public String getStatisVal2Describe() {
        return trim_null(statisVal2Describe);
    }

    public void setStatisVal2Describe(String statisVal2Describe) {
        this.statisVal2Describe = statisVal2Describe;
    }

    public String getStatisVal3Describe() {
        return trim_null(statisVal3Describe);
    }

    public void setStatisVal3Describe(String statisVal3Describe) {
        this.statisVal3Describe = statisVal3Describe;
    }
    public StatisModel(){
        // Sets the field to false, which is also the Java default for a boolean field.
        isTrimZero = false;
    }
    public boolean getIsTrimZero() {
        return isTrimZero;
    }

    public void setIsTrimZero(boolean _isTrimZero) {
        this.isTrimZero = _isTrimZero;
    }
    /**
     * Maps null and the exact text "null" to "" and returns anything else unchanged. For example,
     * "null" gives "" but " null" and "NULL" stay as they are.
     */
    private String trim_null(String in){
        if ( in == null ) in ="";
        else if (in.equals("null")) in ="";
        return in;
    }
}
