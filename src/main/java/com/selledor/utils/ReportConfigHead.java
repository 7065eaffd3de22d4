/*
 * Parses reportConfig.xml once into a static collection of ReportConfigCache objects, each holding
 * an id, a title and the ReportColumnBean entries found under its columns elements. getReportCell
 * builds the file path from the given directory on the first call and returns the cached
 * collection on every later call, whatever path is passed.
 */
package com.selledor.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ReportConfigHead
{
  private static Collection reportConfigs;
  private static String configFilePath;

  /**
   * Walks root, report_config, columns, column in that order. JDOM's getChildText yields null for
   * a missing child, so absent fields become null in the beans. On any exception the message is
   * printed and the configs completed before the failure are returned, or an empty list if the
   * file could not be built.
   */
  private static Collection getReportConfigs(String file)
  {
    SAXBuilder sb = new SAXBuilder();
    // do not resolve external entities
    sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Collection reportConfigCaches = new ArrayList();
    try {
      Document doc = sb.build(new File(file));
      Element root = doc.getRootElement();
      List child = root.getChildren("report_config");
      for (int i = 0; i < child.size(); i++) {
        Element reportConfig = (Element)child.get(i);

        ReportConfigCache reportConfigCache = new ReportConfigCache();
        reportConfigCache.setId(reportConfig.getChildText("id"));
        reportConfigCache.setTitle(reportConfig.getChildText("title"));
        Collection col = new ArrayList();
        List columns = reportConfig.getChildren("columns");
        for (int ii = 0; ii < columns.size(); ii++) {
          List columnBeans = ((Element)columns.get(ii)).getChildren("column");
          for (int iii = 0; iii < columnBeans.size(); iii++) {
            Element column = (Element)columnBeans.get(iii);
            ReportColumnBean reportColumnBean = new ReportColumnBean();
            reportColumnBean.setTable(column.getChildText("table"));
            reportColumnBean.setName(column.getChildText("name"));
            reportColumnBean.setDesc(column.getChildText("desc"));
            reportColumnBean.setType(column.getChildText("type"));
            col.add(reportColumnBean);
          }
        }
        reportConfigCache.setColumns(col);
        reportConfigCaches.add(reportConfigCache);
      }
      return reportConfigCaches;
    } catch (Exception e) {
      System.out.println(e.toString());
    }return reportConfigCaches;
  }

  public static Collection getReportCell(String configFilePath)
  {
    // A failed or empty parse still gives a non-null collection, so it is cached too and the file
    // is not read again.
    if (reportConfigs == null) {
      String filePath = configFilePath + File.separator + "reportConfig.xml";
      reportConfigs = getReportConfigs(filePath);
    }
    return reportConfigs;
  }
}
