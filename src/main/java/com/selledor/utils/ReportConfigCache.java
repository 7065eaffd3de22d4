/*
 * Holds a report's id, title and column collection as plain properties; the collection is a raw
 * type, so callers must cast its elements, and setColumns stores the given reference.
 */
package com.selledor.utils;

import java.util.Collection;

/**
 * reportConfig.xml 中一个报表的配置：编号、标题和列（ReportColumnBean）。
 */
public class ReportConfigCache
{
  private String id;
  private String title;
  private Collection columns;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public Collection getColumns() { return columns; }
  public void setColumns(Collection columns) { this.columns = columns; }
}
