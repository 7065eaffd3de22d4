/*
 * Loads the settings of one statistic into a StatisModel. The shared definition comes from
 * StatisConfig.xml under a given directory and supplies the SQL template and the lists of
 * groupable and value fields. A per-user XML stored in the statis_userconfig table, when present,
 * replaces the default choice of row, column and value fields. loadStatisModel ties these
 * together, resolving each chosen field id against the shared lists, while translateSQL fills in
 * or drops the library-specific parts of the describe queries. Failures are printed and turned
 * into null results instead of being thrown.
 */
package com.selledor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class StatisLoad {

  /**
   * Returns the user's stored configuration with the row's statistitle copied onto the root as the
   * attribute statisTitle, or null when there is none or anything fails. Rows with a null
   * xmlconfig are skipped, and if several rows match, the last parsed one is returned. The
   * connection is not closed here and stays with the caller.
   */
  public static Document getPrivateDocument(Connection con,String statisId,String loginid){
	    Document priDocument = null;
	    PreparedStatement stmt = null;
	    ResultSet rslt = null;
	    String statisTitle = "";
	    try{
	      stmt = con.prepareStatement("select statistitle,xmlconfig from statis_userconfig where statisid = ? and loginid=?");
	      stmt.setString(1, statisId);
	      stmt.setString(2, loginid);
	      rslt =stmt.executeQuery();
	      while (rslt.next()) {
	        if (rslt.getClob("xmlconfig") == null) {
	          continue;
	        }
	        statisTitle = rslt.getString("statistitle") ;
	        Reader reader = rslt.getClob("xmlconfig").getCharacterStream();
	        SAXReader priSaxReader = new SAXReader();
	        // stored configuration must not pull in external entities
	        priSaxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        priSaxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        priSaxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        priDocument = priSaxReader.read(reader);
	        if(priDocument != null){
	          priDocument.getRootElement().addAttribute("statisTitle",statisTitle);
	        }
	      }
	    }catch(Exception e){
	      System.out.println("The method getPrivateDocument for class StatisLoad Throws Exception:" + e);
	      // Any database or parse error discards whatever document was read before it.
	      priDocument = null;
	    }finally{
	      try{
	        if(rslt != null)
	          rslt.close();
	        if(stmt != null)
	          stmt.close() ;
	      } catch (SQLException e) {
	        System.out.println("The method getPrivateDocument for class StatisLoad Throws SQLException:" + e);
	      }
	    }
	    return priDocument ;
	  }

  /**
   * Reads rootDir/StatisConfig.xml as UTF-8 and returns null when the file is missing or cannot be
   * parsed.
   */
  public static Document getStatisConfigDocument(String statisId, String rootDir){
    Document statisConfigDocument = null ;
    SAXReader saxReader = new SAXReader();
    try{
      statisConfigDocument = saxReader.read(new FileInputStream(rootDir +
              File.separator + "StatisConfig.xml"), "utf-8");
    }catch (FileNotFoundException fe){
      System.out.println("The method getStatisConfigDocument Throws FileNotFoundException:" + fe.toString());
      statisConfigDocument = null ;
    }catch(DocumentException e){
      System.out.println("The method getStatisConfigDocument Throws DocumentException:" + e.toString());
      statisConfigDocument = null ;
    }

    return statisConfigDocument ;
  }

  /**
   * Returns null when StatisConfig.xml cannot be read. It also returns null when any exception is
   * thrown inside the try, such as the NullPointerException from a missing row, sysconfig,
   * sqlsegment, rowset, colset or valset element, because that sets sm to null.
   */
  public static StatisModel loadStatisModel(Connection con,String statisId,String loginid, String rootDir, String userlib){
    StatisModel sm = new StatisModel() ;
    Document statisConfigDocument = getStatisConfigDocument(statisId, rootDir) ;
    Document privateDocument = getPrivateDocument(con,statisId,loginid);

    if(statisConfigDocument == null)
      return null ;

    try{
      // Selects the statistic's row by id; statisId is written directly into the XPath text.
      Element rootStatisElement = (Element) statisConfigDocument.selectSingleNode("/statis/row[@id='" + statisId + "']");
      sm.setId(rootStatisElement.attributeValue("id"));
      sm.setTitle(rootStatisElement.attributeValue("title"));
      sm.setSql_segment(rootStatisElement.element("sysconfig").element("sqlsegment").attributeValue("value"));

      Element defaultConfigEle = rootStatisElement.element("defaultconfig");

      // a user's own configuration overrides the default one
      if(privateDocument != null){
        // The user's root element replaces defaultconfig, so it must have the same rowset, colset
        // and valset children. Its statisTitle attribute, set by getPrivateDocument, replaces the
        // title.
        defaultConfigEle = privateDocument.getRootElement() ;
        sm.setTitle(defaultConfigEle.attributeValue("statisTitle")) ;
      }
      // Only the exact string true turns a flag on; a missing attribute or any other value gives
      // false, and the same rule applies to every flag below.
      if(defaultConfigEle.attributeValue("isTrimZero") != null && defaultConfigEle.attributeValue("isTrimZero").equals("true")){
        sm.setIsTrimZero(true);
      }else{
        sm.setIsTrimZero(false);
      }
      Element tmpEle=null ;
      Node tmpNode = null ;
//==============row
      Element rowsetEle = defaultConfigEle.element("rowset") ;
      // Resolves the chosen field id against the shared grouplist; if nothing matches, the model's
      // row name, type and describe fields are not set here.
      tmpNode = rootStatisElement.selectSingleNode("sysconfig/grouplist/field[@id='" + rowsetEle.attributeValue("fieldid") + "']") ;
      if(tmpNode != null){
        tmpEle = (Element) tmpNode ;
        sm.setRowName(tmpEle.attributeValue("name")) ;
        sm.setRowType(tmpEle.attributeValue("type")) ;
        sm.setRowNameDescribe(tmpEle.attributeValue("describe")) ;
        sm.setRowDescribeSQL(translateSQL(tmpEle.attributeValue("describeSQL"),userlib,loginid)) ;
      }
      if(rowsetEle.attributeValue("isRowOther") != null && rowsetEle.attributeValue("isRowOther").equals("true"))
        sm.setRowOther(true) ;
      else
        sm.setRowOther(false) ;

      if(rowsetEle.attributeValue("isRowTotal") != null && rowsetEle.attributeValue("isRowTotal").equals("true"))
        sm.setRowTotal(true);
      else
        sm.setRowTotal(false);

      // Each limitvalue element puts its code and display text at the same index of two parallel
      // arrays. No limitvalue elements give zero-length arrays, which engenderSQL treats as no row
      // limit.
      List rowLimitList = rowsetEle.selectNodes("limitvalue") ;
      String[] rowValue = new String[rowLimitList.size()] ;
      String[] rowValueDescribe = new String[rowLimitList.size()] ;
      for(int i=0;i<rowLimitList.size();i++){
        rowValue[i] = ((Element)rowLimitList.get(i)).attributeValue("code");
        rowValueDescribe[i] = ((Element)rowLimitList.get(i)).attributeValue("display");
      }
      sm.setRowValue(rowValue);
      sm.setRowValueDescribe(rowValueDescribe);
//=============col
      Element colsetEle = defaultConfigEle.element("colset") ;
      // Uses the same lookup against the same grouplist as the row dimension.
      tmpNode = rootStatisElement.selectSingleNode("sysconfig/grouplist/field[@id='" + colsetEle.attributeValue("fieldid") + "']") ;
      if(tmpNode != null){
        tmpEle = (Element) tmpNode ;
        sm.setColName(tmpEle.attributeValue("name")) ;
        sm.setColType(tmpEle.attributeValue("type")) ;
        sm.setColNameDescribe(tmpEle.attributeValue("describe")) ;
        sm.setColDescribeSQL(translateSQL(tmpEle.attributeValue("describeSQL"),userlib,loginid)) ;
      }
      if(colsetEle.attributeValue("isColOther") != null && colsetEle.attributeValue("isColOther").equals("true"))
        sm.setColOther(true) ;
      else
        sm.setColOther(false) ;

      if(colsetEle.attributeValue("isColTotal") != null && colsetEle.attributeValue("isColTotal").equals("true"))
        sm.setColTotal(true);
      else
        sm.setColTotal(false);

      List colLimitList = colsetEle.selectNodes("limitvalue") ;
      String[] colValue = new String[colLimitList.size()] ;
      String[] colValueDescribe = new String[colLimitList.size()];
      for(int i=0;i<colLimitList.size();i++){
        colValue[i] = ((Element)colLimitList.get(i)).attributeValue("code") ;
        colValueDescribe[i] = ((Element)colLimitList.get(i)).attributeValue("display");
      }
      sm.setColValue(colValue);
      sm.setColValueDescribe(colValueDescribe);
//==============val
      Element valsetEle = defaultConfigEle.element("valset") ;

      // statisVal1 to statisVal3 are resolved independently against valuelist; an id without a
      // match leaves that value's name and describe untouched on the new model.
      tmpNode = rootStatisElement.selectSingleNode("sysconfig/valuelist/field[@id='" + valsetEle.attributeValue("statisVal1") + "']") ;
      if(tmpNode != null){
        tmpEle = (Element) tmpNode ;
        sm.setStatisVal1(tmpEle.attributeValue("name"));
        sm.setStatisVal1Describe(tmpEle.attributeValue("describe"));
      }

      tmpNode = rootStatisElement.selectSingleNode("sysconfig/valuelist/field[@id='" + valsetEle.attributeValue("statisVal2") + "']") ;
      if(tmpNode != null){
        tmpEle = (Element) tmpNode ;
        sm.setStatisVal2(tmpEle.attributeValue("name"));
        sm.setStatisVal2Describe(tmpEle.attributeValue("describe"));
      }

      tmpNode = rootStatisElement.selectSingleNode("sysconfig/valuelist/field[@id='" + valsetEle.attributeValue("statisVal3") + "']") ;
      if(tmpNode != null){
        tmpEle = (Element) tmpNode ;
        sm.setStatisVal3(tmpEle.attributeValue("name"));
        sm.setStatisVal3Describe(tmpEle.attributeValue("describe"));
      }
    }catch(Exception e){
      System.out.println("The method loadStatisModel for class StatisLoad Throws Exception:" + e );
      sm = null ;
    }
    return sm ;
  }

  // replaces each [liblimit]...[/liblimit] block: filled in for a single library, dropped for "999"
  public static String translateSQL(String sql_in, String userlib, String username) {
	  // A null query yields an empty string.
	  if(sql_in == null)
		  sql_in = "";	
	  String libSignBefore = "[liblimit]";
	  String libSignAfter = "[/liblimit]";
	  String tmp_beforeStr = "";
	  String tmp_centerStr = "";
	  String tmp_afterStr = "";
	  // Each pass handles the first [liblimit] block and rebuilds sql_in, so the loop ends once no
	  // opening marker remains; userlib must be non-null.
	  while (sql_in.indexOf(libSignBefore) > 0) {
		  tmp_beforeStr = sql_in.substring(0, sql_in.indexOf(libSignBefore));
		  tmp_afterStr = sql_in.substring(sql_in.indexOf(libSignAfter) + libSignAfter.length());
		  // For example, main's query with userlib L1 and username u becomes ... from p_operator
		  // where libcode='L1' and username='u'; with 999 it ends right after p_operator.
		  if(!userlib.equals("999")) {
			  tmp_centerStr = sql_in.substring(sql_in.indexOf(libSignBefore) + libSignBefore.length(), sql_in.indexOf(libSignAfter));
			  tmp_centerStr = tmp_centerStr.replaceAll("\\{userlib\\}", userlib);
			  tmp_centerStr = tmp_centerStr.replaceAll("\\{username\\}", username);
			  sql_in = tmp_beforeStr + tmp_centerStr + tmp_afterStr;
		  } else {
			  sql_in = tmp_beforeStr + tmp_afterStr;
		  }
	  }
	  return sql_in;
  }
  
  /**
   * Prints the query from sql_in with its [liblimit] block removed, because the library passed is
   * "999".
   */
  public static void main(String[] args) {
	  String sql_in = "select loginid as code,name as display from p_operator[liblimit] where libcode='{userlib}' and username='{username}'[/liblimit]";
    System.out.println(StatisLoad.translateSQL(sql_in,"999","hhha"));
  }
}
