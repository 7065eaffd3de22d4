/*
 * Holds one report format's settings as a plain mutable bean: its identity (id, libcode, user,
 * config, code and name) and layout values such as font, alignment, frame, cell spacing and
 * margin, table width, width mode and page height. Values are set either through the setters or
 * all at once from a database row via setReportObj. ReportQuery.getColumnBeans fills one from a
 * p_report_config row and then uses its id to select that format's columns. No field is checked or
 * defaulted, so an unset int is 0 and an unset string is null.
 */
package com.selledor.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportCodeBean {
    /**
     * Database key of the format. ReportQuery puts it into the column query as report_id, so it
     * must be set before columns are loaded.
     */
    private long id ;
    private String libcode;
    private String userId;
    private String configId;
    private String reportCode;
    private String reportName;
    private int fontSize;
    private String fontName;
    /**
     * The is* values are kept as raw ints from the row rather than as booleans, so any value the
     * table holds passes through unchanged.
     */
    private int isLibName;
    private int isUserName;
    private int isPrintDate;
    private String alignMode;
    private int frameSize;
    private int cellSpace ;
    private int cellMargin;
    private int tableWidth;
    private int widthMode;
    /**
     * The only fractional setting; it is read with getDouble, while the other sizes are ints.
     */
    private double pageHeight;
    public double getPageHeight()
    {
        return pageHeight;
    }
    public void setPageHeight(double pageHeight)
    {
      this.pageHeight = pageHeight;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public int getFontSize() {
        return fontSize;
    }
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
    public int getIsLibName() {
        return isLibName;
    }
    public void setIsLibName(int isLibName) {
        this.isLibName = isLibName;
    }
    public int getIsUserName() {
        return isUserName;
    }
    public void setIsUserName(int isUserName) {
        this.isUserName = isUserName;
    }
    public int getIsPrintDate() {
        return isPrintDate;
    }
    public void setIsPrintDate(int isPrintDate) {
        this.isPrintDate = isPrintDate;
    }
    public int getFrameSize() {
        return frameSize;
    }
    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }
    public int getCellSpace() {
        return cellSpace;
    }
    public void setCellSpace(int cellSpace) {
        this.cellSpace = cellSpace;
    }
    public int getCellMargin() {
        return cellMargin;
    }
    public void setCellMargin(int cellMargin) {
        this.cellMargin = cellMargin;
    }
    public int getTableWidth() {
        return tableWidth;
    }
    public void setTableWidth(int tableWidth) {
        this.tableWidth = tableWidth;
    }
    public int getWidthMode() {
        return widthMode;
    }
    public void setWidthMode(int widthMode) {
        this.widthMode = widthMode;
    }
    public String getLibcode() {
        return libcode;
    }
    public void setLibcode(String libcode) {
        this.libcode = libcode;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getConfigId() {
        return configId;
    }
    public void setConfigId(String configId) {
        this.configId = configId;
    }
    public String getReportCode() {
        return reportCode;
    }
    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }
    public String getReportName() {
        return reportName;
    }
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
    public String getFontName() {
        return fontName;
    }
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
    public String getAlignMode() {
        return alignMode;
    }
    public void setAlignMode(String alignMode) {
        this.alignMode = alignMode;
    }
    /**
     * Copies every field from the current row of rs by column label, so the caller must already
     * have positioned rs with next(). Under JDBC a SQL NULL reads as 0 from getInt and getLong,
     * 0.0 from getDouble and null from getString. A label missing from the result set raises
     * SQLException, and the fields set before it stay changed.
     */
    public void setReportObj(ResultSet rs) throws SQLException{
        setId(rs.getLong("id"));
        setLibcode(rs.getString("libcode"));
        setUserId(rs.getString("user_id"));
        setConfigId(rs.getString("config_id"));
        setReportCode(rs.getString("report_code"));
        setReportName(rs.getString("report_name"));
        setFontSize(rs.getInt("font_size"));
        setFontName(rs.getString("font_name"));
        setIsLibName(rs.getInt("is_lib_name"));
        setIsUserName(rs.getInt("is_user_name"));
        setIsPrintDate(rs.getInt("is_print_date"));
        setAlignMode(rs.getString("align_mode"));
        setFrameSize(rs.getInt("frame_size"));
        setCellSpace(rs.getInt("cell_space"));
        setCellMargin(rs.getInt("cell_margin"));
        setTableWidth(rs.getInt("table_width"));
        setWidthMode(rs.getInt("width_mode"));
        setPageHeight(rs.getDouble("page_height"));
    }
}
