/*
 * Carries four independent string properties for one report column with trivial getters and
 * setters; nothing checks or derives them, so any property never set stays null.
 */
package com.selledor.utils;

/**
 * reportConfig.xml 中报表的一列：表名、列名、描述和类型。
 */
public class ReportColumnBean
{
  private String table;
  private String name;
  private String desc;
  /**
   * The type is kept as free text; nothing here limits its values.
   */
  private String type;

  public String getTable() { return table; }
  public void setTable(String table) { this.table = table; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getDesc() { return desc; }
  public void setDesc(String desc) { this.desc = desc; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
}
