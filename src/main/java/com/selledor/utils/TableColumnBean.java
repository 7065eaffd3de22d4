/*
 * Holds one row of the parameter column definition table: which table and column a report
 * parameter uses, its display name and type, date format, width and width mode, display order, and
 * whether a total is computed. setColumnObj fills every field at once from the current row of a
 * JDBC result set, using fixed lower-case column names. The other members are plain accessors with
 * no validation.
 */
package com.selledor.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TableColumnBean {
	/**
	 * 
	*<p><b>标题</b>：参数字段定义表</p>
	*<p><b>描述</b>：
	*<p>参数字段定义表的JAVA实体类</p>
	 */
	
	private long id; //ID
	private long reportId; //参数定义表ID, 对应参数定义表的ID 
	private String tableName; //表名
	private String columnName; //字段名
	private String columnDesc; //字段显示名称
	private String columnType; //字段类型
	private int timeFormat; //日期格式
	private int columnWidth; // 列宽
	private int widthMode; //宽度方式
	private int showOrder; //显示顺序
	private int isTotal; //是否要求计算合计

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getReportId() {
		return this.reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public int getTimeFormat() {
		return this.timeFormat;
	}

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public int getColumnWidth() {
		return this.columnWidth;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	public int getWidthMode() {
		return this.widthMode;
	}

	public void setWidthMode(int widthMode) {
		this.widthMode = widthMode;
	}

	public int getShowOrder() {
		return this.showOrder;
	}

	public void setShowOrder(int showOrder) {
		this.showOrder = showOrder;
	}

	public int getIsTotal() {
		return isTotal;
	}

	public void setIsTotal(int isTotal) {
		this.isTotal = isTotal;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnDesc() {
		return columnDesc;
	}

	public void setColumnDesc(String columnDesc) {
		this.columnDesc = columnDesc;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	/*
	* fill all fields from the current row of the result set
	*/
	public void setColumnObj(ResultSet rs) throws SQLException {
		// Reads the row the cursor is on now, so the caller must already have moved the cursor
		// with rs.next(). A column name not found in the result set throws SQLException part-way
		// through, leaving the earlier fields set.
		this.setId(rs.getLong("id"));
		this.setReportId(rs.getLong("report_id"));
		this.setTableName(rs.getString("table_name"));
		this.setColumnName(rs.getString("column_name"));
		this.setColumnDesc(rs.getString("column_desc"));
		this.setColumnType(rs.getString("column_type"));
		// getInt and getLong give 0 for SQL NULL, so a missing width, format, order or total flag
		// can't be told apart from a stored 0; the string columns stay null.
		this.setColumnWidth(rs.getInt("column_width"));
		this.setWidthMode(rs.getInt("width_mode"));
		this.setTimeFormat(rs.getInt("time_format"));
		this.setShowOrder(rs.getInt("show_order"));
		this.setIsTotal(rs.getInt("is_total"));
	}
}
