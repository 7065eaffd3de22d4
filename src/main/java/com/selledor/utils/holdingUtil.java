/*
 * Builds the XML answers for a holdings editor: each list, edit, add, update or delete call reads
 * the holding rows for one record or one recno, then adds lookup lists for locations, circulation
 * types, sources, media types, binding types, vendors, budgets and data type settings, and wraps
 * them all in one return element. Set the library code and operator login on the instance before
 * listing, because the location, circulation type, vendor and budget queries filter on them. Add,
 * update and delete run the caller's SQL first and then list the holdings again, so the answer
 * always shows the rows as they stand after the change. Database errors are mostly printed and
 * turned into empty fragments or error text, not thrown.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class holdingUtil {
	
    /**
     * The library code that filters location, circulation type, library, vendor and budget
     * lookups; "999" removes the libcode filter and any other value filters to that code. It
     * starts as the empty string, and setting it to null makes those lookups throw a
     * NullPointerException on equals.
     */
    String sLibCode="";
    /**
     * The operator login. When it is non-empty, the two location lookups can narrow their rows to
     * that operator's worksite list.
     */
    String sRegMan="";
	/**
	 * Holds the last work mode read by setWorkMode and stays 0 until a matching row is found.
	 */
	int iWorkMode=0;

	public void setLibCode(String lib){
		sLibCode=lib;
	}
	
	public void setRegMan(String regMan){
		sRegMan=regMan;
	}
	


   /**
    * Reads the workmode column for the given library code into iWorkMode. If no row matches or the
    * query fails, the old value is kept and the error is only printed.
    */
   public void setWorkMode(Connection con,String libcode){
	   PreparedStatement s= null;
	     ResultSet res = null;
	     try{
	      String sql= "SELECT workmode FROM p_libcode  WHERE libcode = ?";
	      s=con.prepareStatement(sql);
	      s.setString(1,libcode);
	      res=s.executeQuery();
	      if(res.next()){
	    	iWorkMode=getUtil.getInt(res,"workmode");
	      }
	     }catch(SQLException sqe){
	       System.out.println(sqe.toString());
	     }finally{
	          try {
	            if (res != null) {
	              res.close();
	            }
	            if (s != null) {
	              s.close();
	            }
	          }
	          catch (Exception ee) {
	            System.out.println(ee.toString());
	          }
	     }
   }
 
   public int getWorkMode(){
	   return iWorkMode;
   }
  /**
   * Lists every holding for one bookrecno in the database's default row order and wraps them with
   * all the lookup lists.
   */
  public String listHolding(Connection con,String bookrecno){
    String xmlString ="";
    // sqlLiteral quotes the value and doubles any quote inside it, so O'Neil becomes 'O''Neil'.
    String sql="SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = "+sqlLiteral(bookrecno);
     try{
     String holds=DbUtil.xmlQuery(con,sql);
     // The holding XML goes through bareXML, so a query result shorter than 23 characters makes
     // substring throw.
     xmlString=bareXML(holds);
     }catch(SQLException sqe){
       // On failure the holding list is replaced by error text, but the lookups below still run
       // and the text is wrapped like normal rows.
       xmlString="错误,因为："+sqe.toString();
     }

     // Each lookup catches its own SQL errors and returns an empty fragment, so one failing table
     // leaves only its element empty.
     String booksource=getBookSource(con);
     String mediatype =getMediaType(con);
     String bindinfo=getBindPara(con);

     String locals = getLocals(con);

     String locallist=getLocalList(con);
     String bctype=getCirtypes(con);
     String vendorno=getVendorList(con);
     String budgetno=getBudgetList(con);
     String dataTypeConfig =getDataTypeConfigList(con);
     xmlString=wrapReturn(bookrecno,locals,bctype,booksource,mediatype,bindinfo,vendorno,budgetno,xmlString,dataTypeConfig,locallist);
      return xmlString;
  }
  
  
  /**
   * Like the other listHolding, but builds an ORDER BY from a sort key and a direction. Keys
   * "callno" and "volinfo" expand to fixed column lists, and other keys are used as written only
   * if isOrderList accepts them.
   */
  public String listHolding(Connection con,String bookrecno,String orderBy,String orderByType){
	    String xmlString ="";
	    String sql="SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = "+sqlLiteral(bookrecno);
	    // A non-blank direction takes the first branch; null or blank leaves the sort to the
	    // defaults in the else branch.
	    if(orderByType!=null&&!orderByType.trim().equals("")){
			// For example, orderBy "callno" with " DESC " becomes "h.orglib asc,h.callno
			// desc,h.barcode".
			orderByType=sortDirection(orderByType);
			if(orderBy!=null&&!orderBy.equals("")){
				if(orderBy.equals("callno")){
					orderBy="h.orglib asc,"+"h.callno "+orderByType+",h.barcode";
				}
				else if(orderBy.equals("volinfo")){
					orderBy="h.orglib asc,"+"h.volinfo "+orderByType+",h.indate "+orderByType;
				}
				else if(isOrderList(orderBy)){
					orderBy=orderBy+" "+orderByType;
				}
				else{
					// An empty key or one that fails isOrderList falls back to sorting by h.indate
					// in the chosen direction.
					orderBy="h.indate "+orderByType;
				}
			}else{
				orderBy="h.indate "+orderByType;
			}
			sql="SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = "+sqlLiteral(bookrecno)+" order by "+orderBy;
		}else{
			if(orderBy!=null&&!orderBy.equals("")){
				if(orderBy.equals("callno")){
					orderBy="h.orglib,h.callno,h.barcode";
				}
				else if(orderBy.equals("volinfo")){
					orderBy="h.orglib,h.volinfo,h.indate";
				}else if(orderBy.equals("indate")){
					// With no direction, "indate" alone sorts newest first.
					orderBy=" h.indate desc ";
				}else if(!isOrderList(orderBy)){
					orderBy="h.orglib,h.callno,h.barcode";
				}
			}else{
				orderBy="h.orglib,h.callno,h.barcode";
			}
			sql="SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = "+sqlLiteral(bookrecno)+" order by "+orderBy;
		}
	     try{
	     String holds=DbUtil.xmlQuery(con,sql);
	     xmlString=bareXML(holds);
	     }catch(SQLException sqe){
	       xmlString="错误,因为："+sqe.toString();
	     }

	     String booksource=getBookSource(con);
	     String mediatype =getMediaType(con);
	     String bindinfo=getBindPara(con);

	     String locals = getLocals(con);

	     String locallist=getLocalList(con);
	     String bctype=getCirtypes(con);
	     String vendorno=getVendorList(con);
	     String budgetno=getBudgetList(con);
	     String dataTypeConfig =getDataTypeConfigList(con);
	     xmlString=wrapReturn(bookrecno,locals,bctype,booksource,mediatype,bindinfo,vendorno,budgetno,xmlString,dataTypeConfig,locallist);
	      return xmlString;
	  }

  /**
   * Returns the locations as "code:name:cirtype;" entries, for example "A01:Stacks:1;", not XML.
   * It uses the same library and worksite filtering as getLocals, but sorts by localcode unless
   * the worksite list replaces the query.
   */
  public String getLocalList(Connection con){
		StringBuffer ret=new StringBuffer();
		String sql="";
		// The string compare needs sLibCode to be non-null; any code other than "999", including
		// the default "", adds a libcode filter.
		if (this.sLibCode.equals("999"))
		  sql = "select * from p_local order by localcode asc";
		else
		  sql = "select * from p_local where libcode='" + this.sLibCode.replace("'", "''") +"' order by localcode asc";
		
		// Looks up whether the operator is limited to worksites; every error here is swallowed and
		// the library-based query above is kept.
		if (sRegMan != null && !sRegMan.equals("")) {
			String tmp_sql = "select ISSHOWWORKSITE,WORKSITE from p_operator where loginid='" + this.sRegMan.replace("'", "''") + "'";
			try {
				String str = DbUtil.sqlSELECT(con, tmp_sql);
				// The code treats "-1" from sqlSELECT as a failure and an empty string as no row.
				if (!str.equals("-1") && !str.equals("")) {
					// The result is split on "]]", taking the first piece as ISSHOWWORKSITE and
					// the second as WORKSITE; fewer than two pieces keeps the library query.
					String[] arrays = str.split("\\]\\]");
					if (arrays.length > 1) {
						String isshowworksite=arrays[0].trim();
						String worksite=arrays[1].trim();
						if(isshowworksite.equals("1")&&!worksite.equals("")){
							// For example, WORKSITE "A01;B02" builds 'A01','B02', so only those
							// two location codes are listed, whatever the library code.
							String[] worksites=worksite.split(";");
							String localstr = "";
							for (int i = 0; i < worksites.length; i++) {
								if(localstr.equals("")){
									localstr += "'"+worksites[i]+"'";
								}else{
									localstr += ",'"+worksites[i]+"'";
								}
							}
							if(!localstr.equals("")){
								sql="select * from p_local where localcode in ("+localstr+")";
							}
						}
					} 
				}
			} catch (Exception e) {
			}
		}
		
		Statement s= null;
		ResultSet res = null;
		try{
		 s=con.createStatement();
		 res=s.executeQuery(sql);
		 while(res.next()){
			 res.getString("libcode");
		     String code=res.getString("localcode");
		     String name=res.getString("name");
		     String cirtype=res.getString("cirtype");
		     // Null columns are appended as the text "null", since StringBuffer.append writes null
		     // that way.
		     ret.append(code).append(":").append(name).append(":").append(cirtype).append(";");
		 }
		}catch(SQLException sqe){
		   System.out.println(sqe.toString());
		}finally{
		     try {
		       if (res != null) {
		         res.close();
		       }
		       if (s != null) {
		         s.close();
		       }
		     }
		     catch (Exception ee) {
		       System.out.println(ee.toString());
		     }
		}
		return ret.toString();	
}

 /**
  * Loads the single holding whose recno matches, for an edit form. bookrecno is used only as the
  * label in the wrapped result, not to filter the row.
  */
 public String editHolding(Connection con, String bookrecno, String recno) {
  String xmlString="";
  String sql="SELECT h.rowid,rownum , h.* from holding h WHERE recno = '"+String.valueOf(recno).replace("'", "''")+"'";
  try{
  String holds=DbUtil.xmlQuery(con,sql);
  xmlString=bareXML(holds);
  }catch(SQLException sqe){
    xmlString="错误,因为："+sqe.toString();
  }

  String booksource=getBookSource(con);
  String mediatype =getMediaType(con);
  String bindinfo=getBindPara(con);

  String locals = getLocals(con);

  String locallist=getLocalList(con);
  String bctype=getCirtypes(con);
  String vendorno=getVendorList(con);
  String budgetno=getBudgetList(con);
  String dataTypeConfig =getDataTypeConfigList(con);
  xmlString=wrapReturn(bookrecno,locals,bctype,booksource,mediatype,bindinfo,vendorno,budgetno,xmlString,dataTypeConfig,locallist);
	return xmlString;
}

  /**
   * Runs the caller's DML through batchDML and then relists the record in the requested order. A
   * "-1" result from batchDML is shown as a MESSAGE element added just before the closing return
   * tag.
   */
  public String addHolding(Connection con,String bookrecno,String sql,String orderBy,String orderByType){
  String xmlString="";
   try{
     String xml=DbUtil.batchDML(con,sql);
     // The list is read after the DML, so it reflects whatever batchDML left in the table.
     String holds=listHolding(con,bookrecno,orderBy,orderByType);
     xmlString=holds;
     // replaceAll takes a regex, but "</return>" has no special characters, so it matches the
     // literal closing tag, which wrapReturn writes once.
     if(xml.equals("-1")){
       xmlString=xmlString.replaceAll("</return>","<MESSAGE>数据库错误，请检查是否条码号重复！</MESSAGE></return>");
     }
   }catch(SQLException sqe){
    xmlString="错误,因为："+sqe.toString();
   }
   return xmlString;
 }

  /**
   * Same flow as addHolding: run the DML, relist in the requested order, and add the same MESSAGE
   * element if batchDML returns "-1".
   */
  public String updateHolding(Connection con,String bookrecno,String sql,String orderBy,String orderByType){
   String xmlString="";
   try{
     String xml=DbUtil.batchDML(con,sql);
     String holds;
     holds=listHolding(con,bookrecno,orderBy,orderByType);
     xmlString=holds;
     if(xml.equals("-1")){
       xmlString=xmlString.replaceAll("</return>","<MESSAGE>数据库错误，请检查是否条码号重复！</MESSAGE></return>");
     }
   }catch(SQLException sqe){
    xmlString="错误,因为："+sqe.toString();
   }
   return xmlString;
 }


  /**
   * Runs the delete DML and relists the record. The batchDML result is not checked here, so a "-1"
   * result adds no MESSAGE.
   */
  public String deleteHolding(Connection con,String bookrecno,String sql,String orderBy,String orderByType){
   String xmlString="";
   try{
     DbUtil.batchDML(con,sql);
     String holds=listHolding(con,bookrecno,orderBy,orderByType);
     xmlString=holds;
   }catch(SQLException sqe){
    xmlString="错误,因为："+sqe.toString();
   }
   return xmlString;
 }


  /**
   * Each lookup builder like this one returns zero or more row elements, each holding a code and a
   * name in CDATA sections. An empty table or a failed query gives an empty string.
   */
  public String getBindPara(Connection con){
	  String ret = "";
	  String sql = "select * from p_bindinfo";
	    Statement s= null;
	    ResultSet res = null;
	    try{
	      s=con.createStatement();
	      res=s.executeQuery(sql);
	      while(res.next()){
	        String typeno=res.getString("typeno");
	        String typename=res.getString("typename");
	        // CDATA keeps characters such as & and < in the names as written; the text "]]>"
	        // inside a value would end the section early.
	        ret=ret+"<row><code><![CDATA["+typeno+"]]>"+"</code><name>"+"<![CDATA["+typename+"]]>"+"</name></row>";
	      }
	    }
	    catch (SQLException sqe)
	    {
	      System.out.println(sqe.toString());
	    }
	    finally
	    {
	      try
	      {
	        if (res != null)
	        {
	          res.close();
	        }
	        if (s != null)
	        {
	          s.close();
	        }
	      }
	      catch (Exception ee)
	      {
	        System.out.println(ee.toString());
	      }
	    }
		return ret;
  }

  /**
   * Same row format as getBindPara, read from p_booksource with typeno as the code.
   */
  public String getBookSource(Connection con)
  {
	    String ret = "";
	    String sql ="select * from p_booksource" ;
	    Statement s= null;
	    ResultSet res = null;
	    try{
	      s=con.createStatement();
	      res=s.executeQuery(sql);
	      while(res.next()){
	        String typeno=res.getString("typeno");
	        String typename=res.getString("typename");
	        ret=ret+"<row><code><![CDATA["+typeno+"]]>"+"</code><name>"+"<![CDATA["+typename+"]]>"+"</name></row>";
	      }
	    }
	    catch (SQLException sqe)
	    {
	      System.out.println(sqe.toString());
	    }
	    finally
	    {
	      try
	      {
	        if (res != null)
	        {
	          res.close();
	        }
	        if (s != null)
	        {
	          s.close();
	        }
	      }
	      catch (Exception ee)
	      {
	        System.out.println(ee.toString());
	      }
	    }
		return ret;
  }
  /**
   * Same row format as getBindPara, read from p_mediatype.
   */
  public String getMediaType(Connection con)
  {
	    String ret = "";
	    String sql = "select * from p_mediatype";
	    Statement s= null;
	    ResultSet res = null;
	    try{
	      s=con.createStatement();
	      res=s.executeQuery(sql);
	      while(res.next()){
	        String typeno=res.getString("typeno");
	        String typename=res.getString("typename");
	        ret=ret+"<row><code><![CDATA["+typeno+"]]>"+"</code><name>"+"<![CDATA["+typename+"]]>"+"</name></row>";
	      }
	    }
	    catch (SQLException sqe)
	    {
	      System.out.println(sqe.toString());
	    }
	    finally
	    {
	      try
	      {
	        if (res != null)
	        {
	          res.close();
	        }
	        if (s != null)
	        {
	          s.close();
	        }
	      }
	      catch (Exception ee)
	      {
	        System.out.println(ee.toString());
	      }
	    }
		return ret;
  }

  /**
   * Returns the locations as XML rows. The library code and the operator's worksite list pick the
   * rows, with the same rules as getLocalList, but in the database's default order.
   */
  public String getLocals(Connection con)
  {
	    String ret = "";
	    String sql="";
		if (this.sLibCode.equals("999"))
		  sql = "SELECT * from p_local";
		else
		  sql = "SELECT * from p_local where libcode='" + this.sLibCode.replace("'", "''") +"'";
		
		// As in getLocalList, a worksite list with ISSHOWWORKSITE "1" replaces the library filter
		// entirely.
		if (sRegMan != null && !sRegMan.equals("")) {
			String tmp_sql = "select ISSHOWWORKSITE,WORKSITE from p_operator where loginid='" + this.sRegMan.replace("'", "''") + "'";
			try {
				String str = DbUtil.sqlSELECT(con, tmp_sql);
				if (!str.equals("-1") && !str.equals("")) {
					String[] arrays = str.split("\\]\\]");
					if (arrays.length > 1) {
						String isshowworksite=arrays[0].trim();
						String worksite=arrays[1].trim();
						if(isshowworksite.equals("1")&&!worksite.equals("")){
							String[] worksites=worksite.split(";");
							String localstr = "";
							for (int i = 0; i < worksites.length; i++) {
								if(localstr.equals("")){
									localstr += "'"+worksites[i]+"'";
								}else{
									localstr += ",'"+worksites[i]+"'";
								}
							}
							if(!localstr.equals("")){
								sql="select * from p_local where localcode in ("+localstr+")";
							}
						}
					} 
				}
			} catch (Exception e) {
			}
		}
		
	    Statement s= null;
	    ResultSet res = null;
	    try{
	      s=con.createStatement();
	      res=s.executeQuery(sql);
	      while(res.next()){
	        res.getString("libcode");
	        String code=res.getString("localcode");
	        String name=res.getString("name");
	        ret=ret+"<row><code><![CDATA["+code+"]]>"+"</code><name>"+"<![CDATA["+name+"]]>"+"</name></row>";
	      }
	    }
	    catch (SQLException sqe)
	    {
	      System.out.println(sqe.toString());
	    }
	    finally
	    {
	      try
	      {
	        if (res != null)
	        {
	          res.close();
	        }
	        if (s != null)
	        {
	          s.close();
	        }
	      }
	      catch (Exception ee)
	      {
	        System.out.println(ee.toString());
	      }
	    }
		return ret;
  }

  /**
   * Lists circulation types as code and name rows. A non-"999" library also sees the rows stored
   * under libcode '999'.
   */
  public String getCirtypes(Connection con)
  {
	    String ret = "";
	    String sql="";
		if (this.sLibCode.equals("999"))
		  sql = "SELECT * from p_bctype";
		else
		  sql = "SELECT * from p_bctype where libcode='999'or libcode='" + this.sLibCode.replace("'", "''") +"'";

	    Statement s= null;
	    ResultSet res = null;
	    try{
	      s=con.createStatement();
	      res=s.executeQuery(sql);
	      while(res.next()){
	        res.getString("libcode");
	        String code=res.getString("cirtype");
	        String name=res.getString("name");
	        ret=ret+"<row><code><![CDATA["+code+"]]>"+"</code><name>"+"<![CDATA["+name+"]]>"+"</name></row>";
	      }
	    }
	    catch (SQLException sqe)
	    {
	      System.out.println(sqe.toString());
	    }
	    finally
	    {
	      try
	      {
	        if (res != null)
	        {
	          res.close();
	        }
	        if (s != null)
	        {
	          s.close();
	        }
	      }
	      catch (Exception ee)
	      {
	        System.out.println(ee.toString());
	      }
	    }
		return ret;
  }
 
  /**
   * Lists libraries as code and name rows: every library for "999", otherwise only the current
   * one.
   */
  public String getLibcodes(Connection con)
  {
    String ret = "";
    String sql="";
	if (this.sLibCode.equals("999"))
		sql = "SELECT libcode,name from p_libcode";
	else
		sql = "SELECT * from p_libcode where libcode='" + this.sLibCode.replace("'", "''") +"'";
	
    Statement s= null;
    ResultSet res = null;
    try{
      s=con.createStatement();
      res=s.executeQuery(sql);
      while(res.next()){
        String libcode=res.getString("libcode");
        String name=res.getString("name");
        ret=ret+"<row><code><![CDATA["+libcode+"]]>"+"</code><name>"+"<![CDATA["+name+"]]>"+"</name></row>";
      }
    }
    catch (SQLException sqe)
    {
      System.out.println(sqe.toString());
    }
    finally
    {
      try
      {
        if (res != null)
        {
          res.close();
        }
        if (s != null)
        {
          s.close();
        }
      }
      catch (Exception ee)
      {
        System.out.println(ee.toString());
      }
    }
	return ret;
  }

  /**
   * Lists vendors as rows with vendorno as the code, including libcode '999' vendors for other
   * libraries. The fields are trimmed, so a null libcode, name or vendorno throws a
   * NullPointerException that the SQLException catch does not handle.
   */
  public String getVendorList(Connection con) {
	String sql = "";
	if (this.sLibCode.equals("999"))
	  sql = "SELECT vendorno,libcode,name FROM vendor";
	else
	  sql = "SELECT vendorno,libcode,name FROM vendor WHERE LIBCODE='999' or LIBCODE='" +
		  this.sLibCode.replace("'", "''") + "'";
	Statement s = null;
	ResultSet res = null;
	StringBuffer sb = new StringBuffer();
	try {
	  s = con.createStatement();
	  res = s.executeQuery(sql);
	  String libcode = "";
	  String name = "";
	  String vendorno = "";
	  while (res.next()) {
		libcode = res.getString("libcode").trim();
		name = res.getString("name").trim();
		vendorno = res.getString("vendorno").trim();
		sb.append("<row><code>")
		.append("<![CDATA[")
		.append(vendorno)
		.append("]]>")
		.append("</code><name>")
			.append("<![CDATA[")
				.append(name)
				.append("]]>")
				.append("</name></row>");
	  }
	}
	catch (SQLException sqe) {
	  System.out.println(sqe.toString());
	}
	finally {
	  try {
		if (res != null) {
		  res.close();
		}
		if (s != null) {
		  s.close();
		}
	  }
	  catch (Exception ee) {
		System.out.println(ee.toString());
	  }
	}
	return sb.toString();
  }

  /**
   * Lists budgets, with a source element in place of name. It has the same libcode '999' rule and
   * the same trimming of possibly null columns as getVendorList.
   */
  public String getBudgetList(Connection con)  {
    String ret = "";
    String sql="";
	if (this.sLibCode.equals("999"))
		sql = "SELECT libcode,budgetno,source FROM budget";
	else
		sql = "SELECT libcode,budgetno,source FROM budget WHERE LIBCODE='999' or LIBCODE='" +
				this.sLibCode.replace("'", "''") + "'";

    Statement s= null;
    ResultSet res = null;
    try{
      s=con.createStatement();
      res=s.executeQuery(sql);
      while(res.next()){
        String budgetno=res.getString("budgetno").trim();
        res.getString("libcode").trim();
        String source=res.getString("source").trim();
        ret=ret+"<row><code><![CDATA["+budgetno+"]]>"+"</code><source>"+"<![CDATA["+source+"]]>"+"</source></row>";
      }
    }
    catch (SQLException sqe)  {
      System.out.println(sqe.toString());
    }
    finally  {
      try  {
        if (res != null){
          res.close();
        }
        if (s != null) {
          s.close();
        }
      }
      catch (Exception ee) {
    	System.out.println(ee.toString());
      }
    }
    return ret;
  }

  /**
   * Lists every data type setting with uppercase element names; show_order is written without
   * CDATA, unlike id and datatype.
   */
  public String getDataTypeConfigList(Connection con)  {
    String ret = "";
    String sql="";
	sql = "SELECT id,datatype,show_order FROM datatypeconfig" ;
    Statement s= null;
    ResultSet res = null;
    try{
      s=con.createStatement();
      res=s.executeQuery(sql);
      while(res.next()){
        String id=res.getString("id").trim();
        String dataType=res.getString("datatype").trim();
        String show_order=res.getString("show_order").trim();
        ret+="<ROW><ID><![CDATA["+id+"]]>"+"</ID><DATATYPE>"+"<![CDATA["+dataType+"]]>"+"</DATATYPE>"
        		+"<SHOW_ORDER>"+show_order+"</SHOW_ORDER></ROW>";
      }
    }
    catch (SQLException sqe)  {
      System.out.println(sqe.toString());
    }
    finally  {
      try  {
        if (res != null){
          res.close();
        }
        if (s != null) {
          s.close();
        }
      }
      catch (Exception ee) {
        System.out.println(ee.toString());
      }
    }
    return ret;
  }
  
  /**
   * Joins all the fragments into one return element. The fragments are inserted as given, and
   * locallist goes right after cirtype even though it is the last parameter.
   */
  public String wrapReturn(String bookrecno, String locals, String cirtype,
                             String booksource, String mediatype, String bindinfo,
                             String vendorno,
                             String budgetno, String xmlString,
                             String dataTypeConfig,
                             String locallist) {
      // bookrecno is written without CDATA or escaping, so it appears in the XML exactly as the
      // caller passed it.
      String ret = "<return><bookrecno>" + bookrecno + "</bookrecno>" +
          "<local>" + locals + "</local>" +
          "<cirtype>" + cirtype + "</cirtype>" +
          "<locallist>" + locallist + "</locallist>" +
          "<booksource>" + booksource + "</booksource>" +
          "<mediatype>" + mediatype + "</mediatype>" +
          "<bindinfo>" + bindinfo + "</bindinfo>" +
          "<holdinglist>" + xmlString + "</holdinglist>" +
          "<vendorno>" + vendorno + "</vendorno>" +
          "<budgetno>" + budgetno + "</budgetno>" +
          "<DATATYPECONFIG>" + dataTypeConfig + "</DATATYPECONFIG>" +
          "</return>";
      return ret;
    }
    

  /**
   * String.valueOf turns null into the text null, so a null value gives the literal 'null'.
   */
  private static String sqlLiteral(String value){
    return "'"+String.valueOf(value).replace("'", "''")+"'";
  }

  /**
   * Only "desc" in any case, with surrounding blanks trimmed, gives "desc"; anything else, for
   * example "down", gives "asc".
   */
  private static String sortDirection(String type){
    return type.trim().equalsIgnoreCase("desc")?"desc":"asc";
  }

  /**
   * matches must cover the whole string, so one character outside the class, such as "(", rejects
   * the list.
   */
  private static boolean isOrderList(String columns){
    return columns.matches("[A-Za-z0-9_$#.,\\s]+");
  }

  // Drops the fixed 23-character prefix of the query result
  public String bareXML(String holds){
    String sret = holds;
    // substring(23) returns the text from index 23 onward and throws
    // StringIndexOutOfBoundsException if holds is shorter than 23 characters.
    sret=holds.substring(23);
    return sret;
  }

	public static void main(String[] args) {
	}


}
