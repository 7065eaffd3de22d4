/*
 * Builds catalog search results for the biblios and middles tables, either from SQL text made by
 * MakeSql or from Solr queries whose bookrecnos are then fetched from the database. The SearchBook
 * variants build one statement per table, join them with "]]" for DbUtil.xmlBatch, and merge the
 * ROWSET1 and ROWSET2 sections of the reply into one numbered ROWSET1. Other methods return
 * comma-separated bookrecno lists, or build duplicate-check XML whose call numbers come from
 * holdings or MARC data. The rest hand out control numbers from a per-area counter and store
 * operator distribution settings. getSolrQuery normalises the search value for each field before
 * it builds the Solr query string.
 */
package com.selledor.utils;

import com.interlib.solr.common.SolrUtils;
import com.interlib.solr.dao.impl.BiblioSolrDAOImpl;
import com.interlib.solr.domain.Pager;
import com.interlib.solr.service.BiblioSolrService;
import com.interlib.solr.service.HoldingSolrService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import oracle.xml.sql.OracleXMLSQLNoRowsException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

public class superServUtil {
	/*
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// A null value stays null, so concatenating it into a literal yields the four letters null
		// inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads one record by bookrecno and returns its marccontent with the header cleaned, followed
	 * by a CLASSNO element. Classno is read only for biblios, so middles records always end in an
	 * empty CLASSNO. With no matching row the result is just "<CLASSNO></CLASSNO>".
	 */
	public String getMarc(Connection con, String db, String bookrecno) {
		String sret = "";
		PreparedStatement s = null;
		ResultSet res = null;
		// The table name is concatenated into the SQL, but it can only be one of these two fixed
		// values; only bookrecno is a bound parameter.
		String sdb = "biblios";
		// Any db other than "mid" (case ignored) reads biblios.
		if (db.compareToIgnoreCase("mid") == 0) sdb = "middles";

		try {
			String sql  = "SELECT bookrecno,marcformat,booktype,marccontent,";
				   sql += "author,classno,isbn,page,price,publisher,title,subject,";
				   sql += "issn,pubdate FROM "+sdb+" where bookrecno = ? ";
			s = con.prepareStatement(sql);
			s.setString(1, bookrecno);
			res = s.executeQuery();
			String classno="";
			int count=0;
			if (res.next()) {
				sret = this.translateMarcHeader(res.getString("marccontent"));
				if ("biblios".equals(sdb)) {
					classno = res.getString("classno");
				}
				count++;
			}
			String retClassno = "";
			// A stored text "null" is treated the same as a SQL NULL.
			if (classno == null || classno.equals("null"))
				retClassno = "";
			else
				retClassno = classno;
			sret += "<CLASSNO>"+retClassno+"</CLASSNO>";
		} catch (Exception e) {e.printStackTrace();
		} finally {
			// The result set is closed before the statement that produced it.
			try {if (res!=null) res.close(); if (s!=null) s.close();} catch (SQLException e) {e.printStackTrace();}
		}
		return sret;
	}

	/**
	 * Only the first 24 characters are examined, and only when the record is longer than that;
	 * shorter or equal input comes back unchanged and null becomes "".
	 */
	public static String translateMarcHeader(String marc) {
		if (marc == null) return "";

		if (marc.length() > 24) {
			String header = marc.substring(0,24);
			// d3 is 0, so (char)d3 is the NUL character searched for in the header.
			int d3 = Integer.parseInt("00");
			
			if (header.indexOf((char)d3) > -1) {
				// Every NUL in the header becomes a space, while the body after position 24 is
				// kept exactly as stored; a header without NUL returns the original string at the
				// end.
				header = header.replaceAll(""+(char)d3, " ");
				return header + marc.substring(24);
			}
		}
		return marc;
	}

	/**
	 * Maps an index name to a biblios index table, ignoring case; an unknown name gives "".
	 */
	String getDbname(String idxname) {
		String db = "";
		if (idxname.compareToIgnoreCase("AUTHOR") == 0) db = "BIB_AUTIDX";
		else if (idxname.compareToIgnoreCase("ISBN") == 0) db = "BIB_ISBNIDX";
		else if (idxname.compareToIgnoreCase("ORDERNO") == 0) db = "BIB_ORDIDX";
		else if (idxname.compareToIgnoreCase("PUBLISHER") == 0) db = "BIB_PUBIDX";
		else if (idxname.compareToIgnoreCase("SUBJECT") == 0) db = "BIB_SUBIDX";
		else if (idxname.compareToIgnoreCase("TITLE") == 0) db = "BIB_TITIDX";
		else if (idxname.compareToIgnoreCase("UNIONNO") == 0) db = "BIB_UNIIDX";
		else if (idxname.compareToIgnoreCase("CLASSNO") == 0) db = "BIB_CLAIDX";
		else if (idxname.compareToIgnoreCase("CTRLNO") == 0) db = "BIB_CTRLIDX";
		return db;
	}

	/*
	 * Method SearchBook no save to session, return xml customerize
	 * searching biblios, middles
	 */
	   public String SearchBook(Connection con,String idxname,String keyval,String booktype,String marcname,int rowSum1,int rowSum2,String UserLib)
	   {
		   // Passes isSearchAll false, so biblios results are filtered by booktype and marcname,
		   // and "0" as the front-match flag.
		   return SearchBook(con,idxname,keyval,booktype,marcname,rowSum1,rowSum2,UserLib,false,"0");
	   }

	   public String SearchBook(Connection con,String idxname,String keyval,String booktype,String marcname,int rowSum1,int rowSum2,String UserLib,boolean isSearchAll,String isFrontMatch)
	   {
		   // Both statements are built here and then rewritten below; each must contain the word
		   // "where", because the rewrite splices conditions in at its first occurrence.
		   String sqlbib = "";
	   	   String sqlmid = "";
		    // A book_check batch number selects every record checked under that batch, by joining
		    // on bookrecno.
		    if ("bc.batchno".equals(idxname)) {
		    	sqlbib = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY ,'【ＢＩＢＬＩＯＳ书目库】' as source from biblios z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";
		    	sqlmid = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FREQUENCY ,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";

		  } else if ("ord.batchno".equals(idxname)) {
			    // A book_order batch number does the same against book_order and also returns that
			    // order's number, copies, operator and time.
			    sqlbib = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY ,'【ＢＩＢＬＩＯＳ书目库】' as source, ord.ORDERNO as B_Orderno,ord.BATCHNO,ord.COPIES,ord.ORDERMAN,ord.ORDERTIME from biblios z,book_order ord where z.bookrecno=ord.bookrecno and ord.batchno='"+escapeSql(keyval)+"'";
		    	sqlmid = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FREQUENCY ,'【ＭＩＤＤＬＥＳ书目库】' as source ,ord.ORDERNO as B_Orderno,ord.BATCHNO,ord.COPIES,ord.ORDERMAN,ord.ORDERTIME from middles z,book_order ord where z.bookrecno=ord.bookrecno and ord.batchno='"+escapeSql(keyval)+"'";
			}else {
				MakeSql makeSql=new MakeSql();
				// Only the biblios query gets the front-match flag; middles uses the shorter
				// makeSql overload.
				sqlbib = makeSql.makeSql(keyval,"","",idxname,"","",1,"biblios",booktype,marcname,null,isFrontMatch);
				sqlmid = makeSql.makeSql(keyval,"","",idxname,"","",1,"middles",booktype,marcname);
			}
		    String sql = "";
		    // "nosql" is the value this code treats as "no query", so that side is left unchanged
		    // and sent as is.
		    if (sqlbib != null && !"".equals(sqlbib) && !"nosql".equals(sqlbib)) {
		    	// replaceFirst matches the lowercase "select" only, so DISTINCT is inserted after
		    	// the first such word; the order by is appended before the where rewrite so that
		    	// it stays last.
		    	sqlbib = sqlbib.replaceFirst("select", "select distinct ");
		    	sqlbib =sqlbib + " order by z.bookrecno ";
		    	if (!isSearchAll) {
		    	  // Keeps the text before the first "where", writes the new filters, then resumes
		    	  // after those five letters. Example: "...from biblios z where z.title like 'a%'
		    	  // order by z.bookrecno" becomes "...where z.booktype='B' and z.marcformat='M'
		    	  // and rownum<=50 and  z.title like 'a%' order by z.bookrecno". In Oracle rownum
		    	  // is applied before ORDER BY, so the cap picks rowSum1 rows and then sorts them.
		    	  sqlbib = sqlbib.substring(0, sqlbib.indexOf("where")) + "where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and rownum<="+rowSum1+" and " + sqlbib.substring(sqlbib.indexOf("where")+5);
		    	}else {
		    		// Searching all formats still caps biblios at rowSum1 rows but adds no
		    		// booktype or marcformat filter.
		    		sqlbib = sqlbib.substring(0, sqlbib.indexOf("where")) + "where   rownum<="+rowSum1+" and " + sqlbib.substring(sqlbib.indexOf("where")+5);
				}
		    }
		    if (sqlmid != null && !"".equals(sqlmid) && !"nosql".equals(sqlmid)) {
		    	sqlmid = sqlmid.replaceFirst("select", "select distinct ");
		    	sqlmid = sqlmid +" order by z.bookrecno ";
		    	// Middles results are always filtered by booktype and marcname and capped at
		    	// rowSum2, whatever isSearchAll is.
		    	sqlmid = sqlmid.substring(0, sqlmid.indexOf("where")) + "where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and rownum<="+rowSum2+" and " + sqlmid.substring(sqlmid.indexOf("where")+5);
		    }
	    	// The parsing below expects the reply to carry the biblios rows in ROWSET1 and the
	    	// middles rows in ROWSET2.
	    	sql=sqlbib+"]]"+sqlmid;		   
	    	String xmlString="";
	    	try{
	    		if (!"".equals(sql)){
		    	  	xmlString=DbUtil.xmlBatch(con,sql);
		    		String bibXmlStr = "";
		    		String midXmlStr = "";
		    		// If either tag of a section is missing, that section is taken as empty.
		    		if (xmlString.indexOf("<ROWSET1>")>-1&&xmlString.indexOf("</ROWSET1>")>-1) {
		    			bibXmlStr = xmlString.substring(xmlString.indexOf("<ROWSET1>")+"<ROWSET1>".length(),xmlString.indexOf("</ROWSET1>"));
		    		}
		    		if (xmlString.indexOf("<ROWSET2>")>-1&&xmlString.indexOf("</ROWSET2>")>-1) {
		    			midXmlStr = xmlString.substring(xmlString.indexOf("<ROWSET2>")+"<ROWSET2>".length(),xmlString.indexOf("</ROWSET2>"));
		    		}

		    		// A "num" attribute marks a section that holds rows. If only middles has rows,
		    		// its section is renamed ROWSET1; if both do, the middles rows are appended to
		    		// ROWSET1; if only biblios has rows, the XML is left as returned.
		    		if (bibXmlStr.indexOf("num") != -1 || midXmlStr.indexOf("num")!=-1) {
		        		if (bibXmlStr.indexOf("num") == -1 && midXmlStr.indexOf("num")>-1) {
		        			// The empty biblios section is removed first, so that renaming ROWSET2
		        			// does not leave two ROWSET1 elements.
		        			xmlString = xmlString.replaceAll("<ROWSET1/>", "");
		        			xmlString = xmlString.replaceAll("<ROWSET2>","<ROWSET1>");
		        			xmlString = xmlString.replaceAll("</ROWSET2>","</ROWSET1>");
		        		} else if (!(bibXmlStr.indexOf("num") > -1 && midXmlStr.indexOf("num")==-1) && bibXmlStr.indexOf("num") > -1 && midXmlStr.indexOf("num")>-1) {
							int count = 0;
	    		    		// Counts biblios rows by their closing tags, so count ends at the last
	    		    		// number used in ROWSET1.
	    		    		while(bibXmlStr.indexOf("</ROW>")>-1) {
	    		    			bibXmlStr = bibXmlStr.substring(bibXmlStr.indexOf("</ROW>")+"</ROW>".length());
	    		    			count++;
	    		    		}
		    		    	// Cuts the XML just before </ROWSET1>, dropping ROWSET2 and the
		    		    	// closing root; both are rebuilt after the loop.
		    		    	xmlString = xmlString.substring(0,xmlString.indexOf("</ROWSET1>"));
		    		    	while(midXmlStr.indexOf("</ROW>")>-1) {
		    		    		String str = midXmlStr.substring(0, midXmlStr.indexOf("</ROW>")+"</ROW>".length());
		    		    		count++;
		    		    		// Replaces the row's opening tag with one that carries only the
		    		    		// next number. Example: with three biblios rows, the middles rows
		    		    		// become num="4", num="5" and so on; any other attributes on that
		    		    		// tag are lost.
		    		    		str = "<ROW num=\""+count+"\"" + str.substring(str.indexOf(">"));
		    		    		xmlString = xmlString + str;
		    		    		midXmlStr = midXmlStr.substring(midXmlStr.indexOf("</ROW>")+"</ROW>".length());
		    		    	}
		    		    	// Closes the merged section and the outer ROWSET that the cut removed.
		    		    	xmlString += "</ROWSET1>"+"\n</ROWSET>";
		        		}
		    		}
		    	}
	    	}catch (SQLException e) {
	    		// On a database error the SQL is printed and whatever xmlString holds, possibly
	    		// "", is returned.
	    		System.out.println("sql:"+sql);
	    		System.out.println("The method SearchBibliosRepeat for class superServUtil Throws SQLException:"+e);
	    	}
	        return xmlString;
	  }
	   
	   /*
		 * Method SearchBook_new no save to session, return xml customerize
		 * searching biblios with SolrJ, middles with SQL
		 */
	   public String SearchBook_new(Connection con,String idxname,String keyval,String booktype,String marcname,int rowSum1,int rowSum2,String UserLib,BiblioSolrService biblioSolrService, boolean isSearchAll)
	   {
		   // Biblios ids come from Solr and their rows from the database, while middles still go
		   // through MakeSql; batch lookups skip Solr entirely.
		   String sqlbib = "";
	   	   String sqlmid = "";
	   	   // Kept outside the try so the title reordering after the query can see the Solr hits;
	   	   // it stays null on the batch path.
	   	   List<SolrDocument> solrDocumentList_tmp=null;
		    if ("bc.batchno".equals(idxname)) 
		    {
		    	sqlbib = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY ,'【ＢＩＢＬＩＯＳ书目库】' as source,z.marcformat||z.booktype as MARCTYPE from biblios z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";
		    	sqlmid = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FREQUENCY ,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";
		  } 
		 else 
		 { 
	        try 
		        {
		            new BiblioSolrDAOImpl();
		            Pager pager =new Pager();
		            pager.setPageNumber(1);
		            pager.setPageSize(1000);//solr默认只返回10条，设为1000条
		    		// The filtered query is built first and replaced by the unfiltered one when
		    		// isSearchAll is set.
		    		SolrQuery solrQuery=getSolrQuery(idxname,keyval,booktype,marcname);
		    		if(isSearchAll)
		    		{
		    			solrQuery = getSolrQuery(idxname,keyval);
		    		}        		            
		            pager=biblioSolrService.findByPager(pager,solrQuery);
		            List<SolrDocument> solrDocumentList = pager.getList();
		            // At most 1000 ids, from page 1 only, reach the SQL below.
		            List<Long> bookrecnoList = SolrUtils.convertToBookrecnoList(solrDocumentList);
		            solrDocumentList_tmp=solrDocumentList;
	            String bookrecnoStr = "";
	            // List text "[12, 34]" becomes "(12, 34)" for an IN list. An empty list would give
	            // "()", which is not valid SQL, so "(null)" is used instead; it matches no rows,
	            // because IN (null) is never true.
	            bookrecnoStr = bookrecnoList.toString();
	            bookrecnoStr = bookrecnoStr.replaceAll("\\[", "\\(");
	            bookrecnoStr = bookrecnoStr.replaceAll("\\]", "\\)");
	            if (bookrecnoList.size()==0)
	            {
	            	bookrecnoStr="(null)";
	            }
	    		// The biblios rows are fetched by the Solr ids and carry MARCTYPE, made by
	    		// concatenating marcformat and booktype.
	    		sqlbib = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY ,'【ＢＩＢＬＩＯＳ书目库】' as source,z.marcformat||z.booktype as MARCTYPE from biblios z where bookrecno in " + bookrecnoStr;
	            sqlmid = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FREQUENCY ,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z where bookrecno in " + bookrecnoStr;
	            
	    		MakeSql makeSql=new MakeSql();
	    		// Strips a "Keyword" suffix so MakeSql gets the base index name, for example
	    		// "titleKeyword" becomes "title". The shortened name still contains the same field
	    		// word, so the sort choice and title check below are not affected.
	    		if (idxname.indexOf("Keyword")!= -1) {
	    			idxname = idxname.substring(0,idxname.indexOf("Keyword"));
	    		}
	    		// This replaces the IN-based middles statement built above, so middles are
	    		// searched through MakeSql and not by the Solr ids.
	    		sqlmid = makeSql.makeSql(keyval,"","",idxname,"","",1,"middles",booktype,marcname);
	    			
		    }
		    catch (MalformedURLException e) 
		    {
		      System.out.println("MalformedURLException:"+e.toString());
		      e.printStackTrace();
		    }
		  }
		    String sql = "";
		    if (sqlbib != null && !"".equals(sqlbib) && !"nosql".equals(sqlbib)) {
		    	sqlbib = sqlbib.replaceFirst("select", "select distinct ");
		    	// The checks are substring tests on the lowercased index name, and the first match
		    	// wins; for example "titleKeyword" sorts by title in Chinese pinyin order using
		    	// Oracle's nlssort.
		    	if ((idxname.toLowerCase()).indexOf("title") != -1)  //如果是表题检索，原来的排序没用了
		    	{
		    		sqlbib += " order by nlssort(z.title,'NLS_SORT=SCHINESE_PINYIN_M') asc";
		    	}
		    	else if ((idxname.toLowerCase()).indexOf("subject") != -1)  //主题拼音序
		    	{
		    		sqlbib +=" order by nlssort(z.subject,'NLS_SORT=SCHINESE_PINYIN_M') asc";
		    	}
		    	else if ((idxname.toLowerCase()).indexOf("author") != -1)  //作者拼音序
		    	{
		    		sqlbib +=" order by nlssort(z.AUTHOR,'NLS_SORT=SCHINESE_PINYIN_M') asc";
		    	}
		    	else if ((idxname.toLowerCase()).indexOf("classno") != -1)  //分类拼音序
		    	{
		    		sqlbib +=" order by nlssort(z.CLASSNO,'NLS_SORT=SCHINESE_PINYIN_M') asc";
		    	}
		    	else if ((idxname.toLowerCase()).indexOf("orderno") != -1)  //订购号拼音序
		    	{
		    		sqlbib +=" order by nlssort(z.ORDERNO,'NLS_SORT=SCHINESE_PINYIN_M') asc";
		    	}
		    	else if ((idxname.toLowerCase()).indexOf("unionno") != -1)  //统一刊号拼音序
		    	{
		    		sqlbib +=" order by nlssort(z.UNIONNO,'NLS_SORT=SCHINESE_PINYIN_M') asc";
		    	}
		    	else
		    	{
		    		sqlbib = sqlbib +" order by z.bookrecno ";
		    	}
		    	// No booktype or marcformat filter is added for biblios here; when isSearchAll is
		    	// false the Solr query has already applied them.
		    	sqlbib = sqlbib.substring(0, sqlbib.indexOf("where")) + "where " +" rownum<="+rowSum1+" and " + sqlbib.substring(sqlbib.indexOf("where")+5);
		    }

		    if (sqlmid != null && !"".equals(sqlmid) && !"nosql".equals(sqlmid)) {
		    	sqlmid = sqlmid.replaceFirst("select", "select distinct ");
		    	sqlmid = sqlmid +" order by z.bookrecno ";
		    	sqlmid = sqlmid.substring(0, sqlmid.indexOf("where")) + "where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and rownum<="+rowSum2+" and " + sqlmid.substring(sqlmid.indexOf("where")+5);
		    }
	    	sql=sqlbib+"]]"+sqlmid;		   
	    	String xmlString = "";
	    	try{
	    		if (!"".equals(sql)){
		    	  	xmlString=DbUtil.xmlBatch(con,sql);
					//对取回的结果进行处理，直接用SQL没法只取回BOOKRECNO字段的排序，只能对xmlString字符串进行处理
					if ((idxname.toLowerCase()).indexOf("title") != -1)
					{
						xmlString=SolrUtils.handleXML(xmlString,solrDocumentList_tmp,keyval);
					}
		    		String bibXmlStr = "";
		    		String midXmlStr = "";
		    		if (xmlString.indexOf("<ROWSET1>")>-1&&xmlString.indexOf("</ROWSET1>")>-1) {
		    			bibXmlStr = xmlString.substring(xmlString.indexOf("<ROWSET1>")+"<ROWSET1>".length(),xmlString.indexOf("</ROWSET1>"));
		    		}
		    		if (xmlString.indexOf("<ROWSET2>")>-1&&xmlString.indexOf("</ROWSET2>")>-1) {
		    			midXmlStr = xmlString.substring(xmlString.indexOf("<ROWSET2>")+"<ROWSET2>".length(),xmlString.indexOf("</ROWSET2>"));
		    		}

		    		// Same merge of the middles rows into ROWSET1 as in SearchBook, with the same
		    		// renumbering.
		    		if (bibXmlStr.indexOf("num") != -1 || midXmlStr.indexOf("num")!=-1) {
		        		if (bibXmlStr.indexOf("num") == -1 && midXmlStr.indexOf("num")>-1) {
		        			xmlString = xmlString.replaceAll("<ROWSET1/>", "");
		        			xmlString = xmlString.replaceAll("<ROWSET2>","<ROWSET1>");
		        			xmlString = xmlString.replaceAll("</ROWSET2>","</ROWSET1>");
		        		} else if (!(bibXmlStr.indexOf("num") > -1 && midXmlStr.indexOf("num")==-1) && bibXmlStr.indexOf("num") > -1 && midXmlStr.indexOf("num")>-1) {
							int count = 0;
	    		    		while(bibXmlStr.indexOf("</ROW>")>-1) {
	    		    			bibXmlStr = bibXmlStr.substring(bibXmlStr.indexOf("</ROW>")+"</ROW>".length());
	    		    			count++;
	    		    		}
		    		    	xmlString = xmlString.substring(0,xmlString.indexOf("</ROWSET1>"));
		    		    	while(midXmlStr.indexOf("</ROW>")>-1) {
		    		    		String str = midXmlStr.substring(0, midXmlStr.indexOf("</ROW>")+"</ROW>".length());
		    		    		count++;
		    		    		str = "<ROW num=\""+count+"\"" + str.substring(str.indexOf(">"));
		    		    		xmlString = xmlString + str;
		    		    		midXmlStr = midXmlStr.substring(midXmlStr.indexOf("</ROW>")+"</ROW>".length());
		    		    	}
		    		    	xmlString += "</ROWSET1>"+"\n</ROWSET>";
		        		}
		    		}
		    	}
	    	}catch (SQLException e) {
	    		System.out.println("sql:"+sql);
	    		System.out.println("The method SearchBibliosRepeat for class superServUtil Throws SQLException:"+e);
	    	}
	        return xmlString;
	  }

	   public String SearchBook_new(Connection con,String idxname,String keyval,String booktype,String marcname,int rowSum1,int rowSum2,String UserLib,HoldingSolrService holdingSolrService, boolean isSearchAll)
	   {
		    // Same as the biblios variant, but the ids come from the holding Solr service. Biblios
		    // rows are always sorted by bookrecno, no Keyword suffix is stripped and there is no
		    // title reordering.
		    String sqlbib = "";
		    String sqlmid = "";
		    if ("bc.batchno".equals(idxname)) {
		    	sqlbib = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY ,'【ＢＩＢＬＩＯＳ书目库】' as source,z.marcformat||z.booktype as MARCTYPE from biblios z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";
		    	sqlmid = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FREQUENCY ,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";
		  } else {
	        try {
		        new BiblioSolrDAOImpl();
		        Pager pager = new Pager();
				pager.setPageNumber(1);
				pager.setPageSize(1000);//solr默认只返回10条，设为1000条
				SolrQuery solrQuery = getSolrQuery(idxname, keyval, booktype,
						marcname);
				if (isSearchAll) {
					solrQuery = getSolrQuery(idxname, keyval);
				}
                pager = holdingSolrService.findByPager(pager,solrQuery);
                List<SolrDocument> solrDocumentList = pager.getList();
                List<Long> bookrecnoList = SolrUtils.convertToBookrecnoList(solrDocumentList);
                String bookrecnoStr = "";
                // "[5, 9]" becomes "(5, 9)"; an empty hit list becomes "(null)", so the biblios
                // query returns no rows.
                bookrecnoStr = bookrecnoList.toString();
                bookrecnoStr = bookrecnoStr.replaceAll("\\[", "\\(");
                bookrecnoStr = bookrecnoStr.replaceAll("\\]", "\\)");
                if (bookrecnoList.size()==0)
                {
                	bookrecnoStr="(null)";
                } 
                sqlbib = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY ,'【ＢＩＢＬＩＯＳ书目库】' as source,z.marcformat||z.booktype as MARCTYPE from biblios z where bookrecno in " + bookrecnoStr;
                sqlmid = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE,z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FREQUENCY ,'【ＭＩＤＤＬＥＳ书目库】' as source from middles z where bookrecno in " + bookrecnoStr;
	    		MakeSql makeSql=new MakeSql();
	    		// Replaces the IN-based middles statement, so middles are searched through MakeSql
	    		// with the index name unchanged.
	    		sqlmid = makeSql.makeSql(keyval,"","",idxname,"","",1,"middles",booktype,marcname);
		    }
		    catch (MalformedURLException e) 
		    {
		      System.out.println("MalformedURLException:"+e.toString());
		      e.printStackTrace();
		    }
		  }
		    String sql = "";
		    if (sqlbib != null && !"".equals(sqlbib) && !"nosql".equals(sqlbib)) {
		    	sqlbib = sqlbib.replaceFirst("select", "select distinct ");
		    	sqlbib = sqlbib +" order by z.bookrecno ";
		    	// Biblios are capped at rowSum1 rows with no format filter; on the batch path this
		    	// means no filter at all.
		    	sqlbib = sqlbib.substring(0, sqlbib.indexOf("where")) + "where "+" rownum<="+rowSum1+" and " + sqlbib.substring(sqlbib.indexOf("where")+5);
		    }

		    if (sqlmid != null && !"".equals(sqlmid) && !"nosql".equals(sqlmid)) {
		    	sqlmid = sqlmid.replaceFirst("select", "select distinct ");
		    	sqlmid = sqlmid +" order by z.bookrecno ";
		    	sqlmid = sqlmid.substring(0, sqlmid.indexOf("where")) + "where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and rownum<="+rowSum2+" and " + sqlmid.substring(sqlmid.indexOf("where")+5);
		    }
	    	sql=sqlbib+"]]"+sqlmid;	
	    	// The full combined SQL is printed on every call.
	    	System.out.println("sql:"+sql);
		    	String xmlString = "";
	    	try{
	    		if (!"".equals(sql)){
		    	  	xmlString=DbUtil.xmlBatch(con,sql);
		    		String bibXmlStr = "";
		    		String midXmlStr = "";
		    		if (xmlString.indexOf("<ROWSET1>")>-1&&xmlString.indexOf("</ROWSET1>")>-1) {
		    			bibXmlStr = xmlString.substring(xmlString.indexOf("<ROWSET1>")+"<ROWSET1>".length(),xmlString.indexOf("</ROWSET1>"));
		    		}
		    		if (xmlString.indexOf("<ROWSET2>")>-1&&xmlString.indexOf("</ROWSET2>")>-1) {
		    			midXmlStr = xmlString.substring(xmlString.indexOf("<ROWSET2>")+"<ROWSET2>".length(),xmlString.indexOf("</ROWSET2>"));
		    		}

		    		// Merges middles rows into ROWSET1 with continued numbering, as in the other
		    		// search variants.
		    		if (bibXmlStr.indexOf("num") != -1 || midXmlStr.indexOf("num")!=-1) {
		        		if (bibXmlStr.indexOf("num") == -1 && midXmlStr.indexOf("num")>-1) {
		        			xmlString = xmlString.replaceAll("<ROWSET1/>", "");
		        			xmlString = xmlString.replaceAll("<ROWSET2>","<ROWSET1>");
		        			xmlString = xmlString.replaceAll("</ROWSET2>","</ROWSET1>");
		        		} else if (!(bibXmlStr.indexOf("num") > -1 && midXmlStr.indexOf("num")==-1) && bibXmlStr.indexOf("num") > -1 && midXmlStr.indexOf("num")>-1) {
							int count = 0;
	    		    		while(bibXmlStr.indexOf("</ROW>")>-1) {
	    		    			bibXmlStr = bibXmlStr.substring(bibXmlStr.indexOf("</ROW>")+"</ROW>".length());
	    		    			count++;
	    		    		}
		    		    	xmlString = xmlString.substring(0,xmlString.indexOf("</ROWSET1>"));
		    		    	while(midXmlStr.indexOf("</ROW>")>-1) {
		    		    		String str = midXmlStr.substring(0, midXmlStr.indexOf("</ROW>")+"</ROW>".length());
		    		    		count++;
		    		    		str = "<ROW num=\""+count+"\"" + str.substring(str.indexOf(">"));
		    		    		xmlString = xmlString + str;
		    		    		midXmlStr = midXmlStr.substring(midXmlStr.indexOf("</ROW>")+"</ROW>".length());
		    		    	}
		    		    	xmlString += "</ROWSET1>"+"\n</ROWSET>";
		        		}
		    		}
		    		
		    	}
	    	}catch (SQLException e) {
	    		System.out.println("sql:"+sql);
	    		System.out.println("The method SearchBibliosRepeat for class superServUtil Throws SQLException:"+e);
	    	}
	        return xmlString;
	  }
		   
	  /**
	   * Returns the parsed limit, or 1000 when the text is null, empty or not an integer. Example:
	   * "50" gives 50, "abc" gives 1000; negative numbers are accepted as they are.
	   */
	  public static int getShowLimitCount(String limitNum) {
		  int defaultLimt = 1000;
	  		if (limitNum!=null && !limitNum.equals("")) {
	  			try {
	  				defaultLimt = Integer.parseInt(limitNum);
	  			} catch(Exception ex) {}
	  		}
	  		return defaultLimt;
	  }

	/**
	 * Returns the matching biblios bookrecnos in ascending order, separated by commas. Any
	 * exception ends the loop and returns the part built so far.
	 */
	public String SearchBiblios(Connection con,String idxname,String keyval,String booktype,String marcname,String limitNum) {
		StringBuffer sret = new StringBuffer();
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String sql = "";
			if ("bc.batchno".equals(idxname)) {
	    		// A batch number lists every record checked under it; the filters below are still
	    		// added to this query.
	    		sql = "SELECT z.BOOKRECNO from biblios z,book_check bc where z.bookrecno=bc.bookrecno and bc.batchno='"+escapeSql(keyval)+"'";
	    	} else {
				MakeSql makeSql = new MakeSql();
				sql = makeSql.makeSql(keyval,"","",idxname,"","",1,"biblios",booktype,marcname);
			}
			if (sql != null && !"".equals(sql) && !"nosql".equals(sql)) {
				// Everything before the first lowercase "from" is replaced, so only distinct
				// bookrecnos are selected.
				sql = "SELECT DISTINCT z.BOOKRECNO "+sql.substring(sql.indexOf("from"));
				sql += " order by z.BOOKRECNO ";
				// No space follows "and", so the text after "where" must start with one; for
				// example "where z.bookrecno=..." becomes "... and z.bookrecno=...".
				sql = sql.substring(0, sql.indexOf("where")) + "where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and" + sql.substring(sql.indexOf("where")+5);
				int count = 0;
				res = s.executeQuery(sql);
				while (res.next()) {
					if (count > 0) sret.append(",");
					sret.append(res.getString("BOOKRECNO"));
					count++;
					// The limit is tested after appending, so a limit of 1000 can return 1001 ids;
					// the limit text is parsed again on every row.
					if (count > getShowLimitCount(limitNum)) break;
				}
			}
		} catch (Exception e) {e.printStackTrace();
		} finally {
			try {if (res!=null) res.close(); if (s!=null) s.close();} catch (SQLException e) {e.printStackTrace();}
		}
		return sret.toString();
	}
		/*
		 * searching biblios with SolrJ
		 */
	public String SearchBiblios_new(String idxname,String keyval,String booktype,String marcname,String limitNum,BiblioSolrService biblioSolrService, boolean isSearchAll) {
		Pager pager = new Pager();
        pager.setPageNumber(1);
        pager.setPageSize(1000);//solr默认只返回10条，设为1000条
		// The unfiltered query is replaced by the booktype and marcname version unless isSearchAll
		// is set.
		SolrQuery solrQuery = getSolrQuery(idxname, keyval);
		if (!isSearchAll) {
			solrQuery = getSolrQuery(idxname, keyval, booktype, marcname);
		}
		pager = biblioSolrService.findByPager(pager,solrQuery);		
        List<SolrDocument> solrDocumentList = pager.getList();
        List<Long> bookrecnoList = SolrUtils.convertToBookrecnoList(solrDocumentList);
	    String bookrecnoStr = bookrecnoList.toString();
	    // Strips the list brackets, so [3, 7] gives "3, 7" with a space after each comma and an
	    // empty list gives "".
	    bookrecnoStr = bookrecnoStr.substring(1, bookrecnoStr.length()-1);
	    return bookrecnoStr;
	}
	
	/*
	 * Method SearchHolding_new
	 * searching holdings with SolrJ, returns the bookrecnos comma separated
	 */
	public String SearchHolding_new(String idxname,String keyval,String booktype,String marcname,String limitNum,HoldingSolrService holdingSolrService, boolean isSearchAll) {
		Pager pager = new Pager();
        pager.setPageNumber(1);
        pager.setPageSize(1000);//solr默认只返回10条，设为1000条
		// Filtered by default and replaced by the unfiltered query when isSearchAll is set; the
		// result has the same "3, 7" form.
		SolrQuery solrQuery = getSolrQuery(idxname, keyval, booktype, marcname);
		if (isSearchAll) {
			solrQuery = getSolrQuery(idxname, keyval);
		}
		pager = holdingSolrService.findByPager(pager,solrQuery);		
        List<SolrDocument> solrDocumentList = pager.getList();
        List<Long> bookrecnoList = SolrUtils.convertToBookrecnoList(solrDocumentList);
	    String bookrecnoStr = bookrecnoList.toString();
	    bookrecnoStr = bookrecnoStr.substring(1, bookrecnoStr.length()-1);
	    return bookrecnoStr;
	}
		   
	   /*
		 * Method SearchBibliosRepeat no save to session, return xml customerize
		 * searching biblios for duplicate records
		 */    	  
	    public String SearchBibliosRepeat(Connection con,String idxname,String keyval,String booktype,String marcname,int limit,UserSession us){
	    	MakeSql makeSql = new MakeSql();
	    	// Builds the duplicate-check query on biblios only. Every row gets a marctype column
	    	// of marcformat and booktype joined by a space, for xmlAdmin_callno to read.
	    	String sql = makeSql.makeSql(keyval,"","",idxname,"","",1,"biblios",booktype,marcname);
			if (sql != null && !"".equals(sql) && !"nosql".equals(sql)) {
		    	sql = sql.replaceFirst("select", "select z.MARCFORMAT||' '||z.booktype as marctype,");
		    	sql = sql +" order by z.bookrecno ";
		    	// With an empty marcname the "where" is put back unchanged, so no format filter is
		    	// applied.
		    	sql = sql.substring(0, sql.indexOf("where")) + (marcname.equals("")?"where":("where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and")) + sql.substring(sql.indexOf("where")+5);
		    }
			// Without a usable query an empty ROWSET is returned and the database is never
			// touched.
			if (sql == null || "".equals(sql) || "nosql".equals(sql)) return "<ROWSET></ROWSET>";
			StringBuffer sb=new StringBuffer();
			// The session's library code decides whose holdings supply each call number.
			sb=xmlAdmin_callno(con, sql,us.getLibcode(),"biblios");
			String xmlString = "";
			xmlString = sb.toString();
			return xmlString;
	    }

		/**
		 * Runs the given SQL and writes each row as an XML ROW element. For biblios the CLASSNO
		 * element carries the library's call number, or the classno when none is found; FINISH is
		 * added for biblios and SOURCE or SERCORE when the SQL text contains those words.
		 */
		public StringBuffer xmlAdmin_callno(Connection con,String sql,String libcode,String tablename){
			String xmlNavbar = "";
			int totalNUM = 0;
			String countsql = "";
			String tmpS = "";
			Statement st = null;
			ResultSet rs = null;
			StringBuffer sb = new StringBuffer();	
			try
			{
				// The count uses the same text from its first "from", so it matches the main
				// query's conditions; a non-numeric reply makes the Integer constructor throw
				// NumberFormatException, which is not caught here.
				countsql = "select count(*) "+sql.substring(sql.indexOf("from"));
				tmpS = DbUtil.sqlSELECT(con,countsql);
				totalNUM = (new Integer(tmpS)).intValue();		
				st = con.createStatement();
				rs = st.executeQuery(sql);
				String classno = "";
				String callno = "";
				String getCallnoSql="";
				String bookrecno = "";
				int idx=0;
			    sb.append("<ROWSET>");
				while(rs.next())
				{
					bookrecno=rs.getString("bookrecno");
			    	sb.append("<ROW>");
			    	sb.append("<MARCTYPE>").append(xmlUtils.changeXMLToValue(rs.getString("marctype"))).append("</MARCTYPE>");
			    	sb.append("<BOOKRECNO>").append(xmlUtils.changeXMLToValue(bookrecno)).append("</BOOKRECNO>");
			    	sb.append("<ADDRESS>").append(xmlUtils.changeXMLToValue(rs.getString("address"))).append("</ADDRESS>");
			    	sb.append("<AUTHOR>").append(xmlUtils.changeXMLToValue(rs.getString("author"))).append("</AUTHOR>");
			    	classno = rs.getString("classno");
			    	if (tablename.equals("biblios")) {
			    		// Picks the holding of this library with the latest indate and a non-blank
			    		// call number, taking one row.
			    		getCallnoSql="select callno from holding where bookrecno='"+bookrecno+"' and orglib='"+libcode+"' and trim(callno) is not null and INDATE=(select max(indate) from holding where bookrecno='"+bookrecno+"' and orglib='"+libcode+"' and trim(callno) is not null)  and rownum<2";
			    		callno = getCallno(con,bookrecno,getCallnoSql,classno,libcode);
			    		if(callno.equals("")){
			    			callno =classno;//如果索书号为空直接使用分类号
			    		}
			    	}else{
			    		callno = classno;//如果为小记卡记录那么索书号就是分类号
			    	}
		    		sb.append("<CLASSNO>").append(xmlUtils.changeXMLToValue(callno)).append("</CLASSNO>");
			    	sb.append("<PUBDATE>").append(xmlUtils.changeXMLToValue(rs.getString("pubdate"))).append("</PUBDATE>");
		    		sb.append("<ISBN>").append(xmlUtils.changeXMLToValue(rs.getString("isbn"))).append("</ISBN>");
			    	sb.append("<LANGUAGE>").append(xmlUtils.changeXMLToValue(rs.getString("language"))).append("</LANGUAGE>");
			    	sb.append("<PAGE>").append(xmlUtils.changeXMLToValue(rs.getString("page"))).append("</PAGE>");
			    	sb.append("<PRICE>").append(xmlUtils.changeXMLToValue(rs.getString("price"))).append("</PRICE>");
			    	sb.append("<PUBLISHER>").append(xmlUtils.changeXMLToValue(rs.getString("publisher"))).append("</PUBLISHER>");
			    	sb.append("<BOOKSIZE>").append(xmlUtils.changeXMLToValue(rs.getString("booksize"))).append("</BOOKSIZE>");
			    	sb.append("<TITLE>").append(xmlUtils.changeXMLToValue(rs.getString("title"))).append("</TITLE>");
			    	sb.append("<SUBJECT>").append(xmlUtils.changeXMLToValue(rs.getString("subject"))).append("</SUBJECT>");
	            	if (tablename.equals("biblios"))
			    	{
			    		sb.append("<FINISH>").append(xmlUtils.changeXMLToValue(rs.getString("finish"))).append("</FINISH>");  		
			    	}
	            	sb.append("<ATTACHMENT>").append(xmlUtils.changeXMLToValue(rs.getString("attachment"))).append("</ATTACHMENT>");
			    	sb.append("<CONTROLNO>").append(xmlUtils.changeXMLToValue(rs.getString("controlno"))).append("</CONTROLNO>");
			    	sb.append("<ISSN>").append(xmlUtils.changeXMLToValue(rs.getString("issn"))).append("</ISSN>");
			    	sb.append("<ORDERNO>").append( xmlUtils.changeXMLToValue(rs.getString("orderno"))).append("</ORDERNO>");
			    	sb.append("<ORDERFOR>").append(xmlUtils.changeXMLToValue(rs.getString("orderfor"))).append("</ORDERFOR>");
			    	sb.append("<TYPE>").append(xmlUtils.changeXMLToValue(rs.getString("type"))).append("</TYPE>");
			    	sb.append("<UNIONNO>").append( xmlUtils.changeXMLToValue(rs.getString("unionno"))).append("</UNIONNO>");         
			    	sb.append("<EDITION>").append(xmlUtils.changeXMLToValue(rs.getString("edition"))).append("</EDITION>");
			    	sb.append("<NOTES>").append(xmlUtils.changeXMLToValue(rs.getString("notes"))).append("</NOTES>");
	            	// These are plain substring tests on the whole SQL text, so the column must be
	            	// selected whenever the word appears anywhere in it.
	            	if (sql.indexOf("source") > -1)
			    	{
			    		sb.append("<SOURCE>").append(xmlUtils.changeXMLToValue(rs.getString("source"))).append("</SOURCE>");
			    	}
	            	if (sql.indexOf("sercore") > -1)
			    	{
			    		sb.append("<SERCORE>").append(rs.getString("sercore").trim()).append("</SERCORE>");		
			    	}
			    	sb.append("<SUMMARY>").append(xmlUtils.changeXMLToValue(rs.getString("summary"))).append("</SUMMARY>");
			    	// ROWNUM counts from 1 in the order the result set returns rows.
			    	sb.append("<ROWNUM>").append(idx+1).append("</ROWNUM>");
			    	sb.append("</ROW>");
	            	idx++;
				}
		    	sb.append(xmlNavbar);
		    	sb.append("</ROWSET>");
		    	return sb;
			}
			catch(SQLException sqle)
			{
				System.out.println("The method xmlAdmin_callno for class Catalog Throws SQLException:"+sqle.toString());
			}
			catch(OracleXMLSQLNoRowsException e)
			{
		      // The no-rows exception is answered with the text "-1" and not with an empty ROWSET.
		      return new StringBuffer("-1");
			}
			finally
			{
				// Only the statement is closed; under JDBC, closing a statement also closes its
				// current result set.
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch(SQLException sqle_2)
					{
						System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:"+sqle_2.toString());
					}	
				}
			}
			// Reached after a SQLException, returning whatever XML was built before the error.
			return(sb);
		}

		/**
		 * Tries in order: the holding query, marcUtil's call number for this library, then
		 * subfield 950f for USMARC records or 905f otherwise, and finally "". The first non-blank
		 * value is returned.
		 */
		public static String getCallno(Connection con,String bookrecno,String getCallnoSql,String classno,String libcode)
		{
			String userLib = "";
			marcUtil marcutil = null;
			Statement st = null;
			ResultSet rs = null;
			String callno = "";
			try
			{
				st = con.createStatement();
				rs = st.executeQuery(getCallnoSql);
				if(rs.next())
				{
					callno = rs.getString("callno");
				}
				if(callno != null && (!callno.trim().equals(""))){
					return callno;
				}
				marcutil = new marcUtil(con,bookrecno,"biblios");
				//取本馆的索书号
				callno = marcutil.getCallnoThisLib(libcode);
				if(callno != null && (!callno.trim().equals(""))){
					return callno;
				}
				if(marcutil.getMType().equals("USMARC"))
				{
					callno = marcutil.getMarcSubDat("950f");
				}
				else
				{
					callno = marcutil.getMarcSubDat("905f");
				}
				// A blank or missing subfield becomes "", so the caller can test with equals("").
				if(callno==null||callno.trim().equals(""))callno = "";
			}
			catch(SQLException sqle)
			{
				// On an error the method returns whatever callno held at that point.
				System.out.println("The method getCallno for class Catalog Throws SQLException:"+sqle.toString());
			}
			catch(IOException ioe)
			{
				System.out.println("The method getCallno for class Catalog Throws IOException:"+ioe.toString());
			}
			finally
			{
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch(SQLException sqle_2)
					{
						System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:"+sqle_2.toString());
					}	
				}
			}
			return(callno);
		}


	/**
	 * Same case-insensitive mapping as getDbname, but to the middles index tables; an unknown name
	 * gives "".
	 */
	String getMidDbname(String idxname) {
		String db = "";
		if (idxname.compareToIgnoreCase("AUTHOR") == 0) db = "MID_AUTIDX";
		else if (idxname.compareToIgnoreCase("ISBN") == 0) db = "MID_ISBNIDX";
		else if (idxname.compareToIgnoreCase("ORDERNO") == 0) db = "MID_ORDIDX";
		else if (idxname.compareToIgnoreCase("PUBLISHER") == 0) db = "MID_PUBIDX";
		else if (idxname.compareToIgnoreCase("SUBJECT") == 0) db = "MID_SUBIDX";
		else if (idxname.compareToIgnoreCase("TITLE") == 0) db = "MID_TITIDX";
		else if (idxname.compareToIgnoreCase("UNIONNO") == 0) db = "MID_UNIIDX";
		else if (idxname.compareToIgnoreCase("CLASSNO") == 0) db = "MID_CLAIDX";
		else if (idxname.compareToIgnoreCase("CTRLNO") == 0) db = "MID_CTRLIDX";
		return db;
	}

	/**
	 * Returns middles bookrecnos in ascending order, separated by commas, without DISTINCT. Any
	 * exception, including a null query text, is caught and gives the part built so far.
	 */
	public String SearchMid(Connection con,String idxname,String keyval,String booktype,String marcname,String limitNum) {
		String sret = "";
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			String sql = "";
			MakeSql makeSql = new MakeSql();
			sql = makeSql.makeSql(keyval,"","",idxname,"","",1,"middles",booktype,marcname);
			if (!"nosql".equals(sql)) {
				sql = "SELECT z.BOOKRECNO "+sql.substring(sql.indexOf("from"));
				sql += " order by z.BOOKRECNO ";
				sql = sql.substring(0, sql.indexOf("where")) + "where z.booktype='"+escapeSql(booktype)+"' and z.marcformat='"+escapeSql(marcname) +"' and" + sql.substring(sql.indexOf("where")+5);
				res = s.executeQuery(sql);
				int count = 0;
				while (res.next()) {
					// The value is read as an int, so bookrecno must be numeric here.
					int recno = res.getInt("bookrecno");
					if (sret.length() > 0) sret += ",";
					sret += String.valueOf(recno);
					count++;
					// The limit is tested after appending, so up to limit + 1 ids are returned.
					if (count > getShowLimitCount(limitNum)) break;
				}
			}
		} catch (Exception e) {e.printStackTrace();
		} finally {
			try {if (res!=null) res.close(); if (s!=null) s.close();} catch (SQLException e) {e.printStackTrace();}
		}
		return sret;
	}
	
	public String SearchMid_new(Connection con,String idxname,String keyval,String booktype,String marcname,String limitNum)
	{
		StringBuffer  sret = new StringBuffer();
    	try {
            new BiblioSolrDAOImpl();
            List ls=null;

	             // Entries are joined with commas; the break after index 2001 allows at most 2002
	             // entries.
	             for (int i=0;i<ls.size();i++)
	             {
	                 if (i>0) sret.append(",");
	                 sret.append(ls.get(i));
	                 if (i>2000) break;
	             }

	    } catch (MalformedURLException e) {
          e.printStackTrace();
        }
		return sret.toString();
	}
	/*
	 * Method getControlNo no save to session, return xml customerize
	 * getting controlno
	 */
	public String getControlNo(Connection con,String loginid){
		try{
			while (true) {
			String sql = "select CURCTRLNO from p_ctrlno where areano=(select ctrlarea from p_operator where loginid='"+escapeSql(loginid)+"')";
			String curCtrlno = DbUtil.sqlSELECT(con,sql);
			sql = "select ENDCTRLNO from p_ctrlno where areano=(select ctrlarea from p_operator where loginid='"+escapeSql(loginid)+"')";
			String endCtrlno = DbUtil.sqlSELECT(con,sql);
			// Non-numeric counter text makes parseLong throw NumberFormatException, which this
			// method does not catch.
			if (Long.parseLong(curCtrlno)>=Long.parseLong(endCtrlno))
			{
			   return "9";
			}
			else
			{
			   // The new value is written as text through to_char with a twelve-zero format mask.
			   sql = "update p_ctrlno set curctrlno=to_char((curctrlno+1),'000000000000') where areano=(select ctrlarea from p_operator where loginid='"+escapeSql(loginid)+"') and to_number(curctrlno)="+Long.parseLong(curCtrlno);
			   Statement st = con.createStatement();
			   int updated;
			   try { updated = st.executeUpdate(sql); } finally { st.close(); }
			   if (updated > 0) return curCtrlno;
			}
			}
		    }catch(SQLException sqle){
		    	System.out.println("The methord of getControlNo for class Biblios throws SQLException:"+sqle);
		    	// A database error returns twelve zeros instead of a number.
		    	return "000000000000";
		    }
		}
	
	/*
	 * 从biblios.address字段中分离出CALIS元数据
	 */
    public String[] extractCalis(String sAddress) {
        // Keeps the ";"-separated entries that contain CALIS in any case. Example: "x;calis a;y"
        // gives {"calis a"}; no match gives an empty array, and a null address throws.
        String[] sites = sAddress.split(";");
        String scalis = "";
        for (int i = 0; i < sites.length; i++) {
        	String s = sites[i]; s = s.toUpperCase();
        	int k = s.indexOf("CALIS");
        	if (k >= 0) {
        		scalis += sites[i];
        		scalis += ";";
        	}
        }
        if (scalis.length() == 0) return new String[0]; else return scalis.split(";");
    }


	/*
	 * Method translateIndexName() filter字段名称
	 */
    public String translateIndexName(String filter) {
    		// Looks for table-prefixed column fragments in the filter text and returns the first
    		// match; "-1" means none were found.
    		if (filter.indexOf("a.title") != -1) return "title";
    		else if (filter.indexOf("b.isbn") != -1) return "isbn";
    		else if (filter.indexOf("b.issn") != -1) return "issn"; 
    		else if (filter.indexOf("c.author") != -1) return "author"; 
    		else if (filter.indexOf("d.classno") != -1) return "classno"; 
			else if (filter.indexOf("i.subject") != -1) return "subject";
			else return "-1";
	}

	/**
	 * Merges new "key]value" entries, each ended by "]]", into the operator's stored PREDISTLOCAL.
	 * A repeated key takes the later value and keeps its first position. Example: stored
	 * "1]A]]2]B]]" plus "2]C]]" saves "1]A]]2]C]]".
	 */
	public String saveDistLocalcode(Connection con,String config,String loginid){
		Vector v1=new Vector();
		Vector v2=new Vector();
		String preHold = "";
		try{
			String sql = "select PREDISTLOCAL from p_operator where loginid='"+escapeSql(loginid)+"'";
			preHold = DbUtil.sqlSELECT(con, sql);
			// An empty value, or the text "null", counts as no stored settings.
			if(preHold.equals("")||preHold.equals("null")){
				preHold = "";
			}
			preHold += config;
			// split drops trailing empty strings, and the empty pieces left in between are skipped
			// below.
			String[] confitArr = preHold.split("]]");
			String tmpStr = "",tmpCount = "",tmpConfig = "";
			boolean isIn = false;
			for(int i=0;i<confitArr.length;i++){
				tmpStr = confitArr[i];
				if(tmpStr==null||tmpStr.equals("")){
					continue;
				}
				String[] tmp_Arr = tmpStr.split("]");
				tmpCount = tmp_Arr[0];
				// An entry without "]" has no second part, so this throws
				// ArrayIndexOutOfBoundsException, which is not caught.
				tmpConfig = tmp_Arr[1];
				isIn = false;
				for(int k=0;k<v1.size();k++){
					if(v1.get(k).equals(tmpCount)){
						v2.set(k,tmpConfig);
						isIn = true;
					}
				}
				if(isIn==false){
					v1.add(tmpCount);
					v2.add(tmpConfig);
				}
			}
			String configStr = "";
			for(int j=0;j<v1.size();j++){
				configStr += v1.get(j)+"]"+v2.get(j)+"]]";
			}
			sql = "update p_operator set PREDISTLOCAL='"+escapeSql(configStr)+"' where loginid='"+escapeSql(loginid)+"'";
			String res = DbUtil.sqlDML(con, sql);
			// A DbUtil.sqlDML result of "-1" is reported as failure and anything else as success.
			if(res.equals("-1"))
				return "保存参数失败!";
			else
				return "保存参数成功!";
		    }catch(SQLException sqle){
		    	System.out.println("The method saveDistLocalcode for class superServUtil throws SQLException:"+sqle);
		    	return "保存参数失败!";
		    }
	}

	/*
	 * searching biblios with SolrJ, returns the bookrecnos comma separated
	 */	
	        
	public String SearchMultiBook(String idxname,String keyval,String booktype,String marcname, boolean isSearchAll,BiblioSolrService biblioSolrService) {
		Pager pager = new Pager();
        pager.setPageNumber(1);
        pager.setPageSize(1000);//solr默认只返回10条，设为1000条
		// Uses the same Solr search as SearchBiblios_new with no limit argument, returning "3, 7"
		// style text.
		SolrQuery solrQuery = getSolrQuery(idxname, keyval);
		if (!isSearchAll) {
			solrQuery = getSolrQuery(idxname, keyval, booktype, marcname);
		}
		pager = biblioSolrService.findByPager(pager,solrQuery);		
        List<SolrDocument> solrDocumentList = pager.getList();
        List<Long> bookrecnoList = SolrUtils.convertToBookrecnoList(solrDocumentList);
	    String bookrecnoStr = bookrecnoList.toString();
	    bookrecnoStr = bookrecnoStr.substring(1, bookrecnoStr.length()-1);
	    return bookrecnoStr;
	}
	       
    /*
	 * 使用solr检索创建编目时查重,只显示题名，ISBN
	 */
	   public String SearchBibliosRepeat_Solr(Connection con,String idxname,String keyval,String booktype,String marcname,int limit,UserSession us,BiblioSolrService biblioSolrService){
		   Pager pager = new Pager();
	       pager.setPageNumber(1);
	       pager.setPageSize(1000);//solr默认只返回10条，设为1000条
		   // Always runs the unfiltered query, so booktype and marcname do not narrow the
		   // duplicate check.
		   SolrQuery solrQuery = getSolrQuery(idxname, keyval);
			
		   pager = biblioSolrService.findByPager(pager,solrQuery);
		   List<SolrDocument> solrDocumentList = pager.getList();
		   StringBuffer sb=new StringBuffer();
		   sb.append("<ROWSET>");
		   for(SolrDocument solrDocument : solrDocumentList){
			   	sb.append("<ROW>");
		    	// Every row gets the session's MARC name, not a value stored in Solr.
		    	sb.append("<MARCTYPE>").append(xmlUtils.changeXMLToValue(us.getMarcName())).append("</MARCTYPE>");
		    	System.out.println("MARCTYPE");
		    	sb.append("<BOOKRECNO>").append(xmlUtils.changeXMLToValue((String) solrDocument.get("bookrecno"))).append("</BOOKRECNO>");
		    	sb.append("<TITLE>").append(xmlUtils.changeXMLToValue((String) solrDocument.get("title"))).append("</TITLE>");
		    	sb.append("<ISBN>").append(xmlUtils.changeXMLToValue((String) solrDocument.get("isbn"))).append("</ISBN>");
		    	// Publisher, author and classno are written as empty elements; PUBLISHER appears
		    	// twice in each row.
		    	sb.append("<PUBLISHER>").append(xmlUtils.changeXMLToValue(xmlUtils.changeXMLToValue(""))).append("</PUBLISHER>");
		    	sb.append("<AUTHOR>").append(xmlUtils.changeXMLToValue(xmlUtils.changeXMLToValue(""))).append("</AUTHOR>");
		    	sb.append("<PUBLISHER>").append(xmlUtils.changeXMLToValue(xmlUtils.changeXMLToValue(""))).append("</PUBLISHER>");
		    	sb.append("<CLASSNO>").append(xmlUtils.changeXMLToValue("")).append("</CLASSNO>");
		    	sb.append("</ROW>");
			}
		   	sb.append("</ROWSET>");
		   	return sb.toString();
	   }
	   
	   private SolrQuery getSolrQuery(String type,String val){
		   // Empty booktype and format mean no marcType or booktype clause is added.
		   return getSolrQuery(type, val, "", "");
	   }
	   
	   /**
	    * Builds a "field:value" query after stripping any table prefix ("z.isbn" becomes "isbn").
	    * Example: "titleKeyword" with "A B" gives "titleKeyword:a?b*". Since the field contains
	    * "title", that item is wrapped as the ZHConverter simplified and traditional forms joined
	    * by " || " in parentheses. With booktype B and format M, " && marcType:M && booktype:B" is
	    * then appended.
	    */
	   private SolrQuery getSolrQuery(String type, String val, String booktype, String marcFormat)
	   {
		   if(type.indexOf(".") != -1)
		   {
			   type = type.substring(type.indexOf(".")+1);
		   }
		   if(type.trim().equals("isbn")){
			   val=val.toLowerCase().replaceAll("\\-", "");
		   }else if(type.startsWith("title")){
			   // Full-width period and comma are removed and the full-width colon becomes ":".
			   // Spaces become "?", the single-character wildcard in Solr query syntax.
			   val=val.toLowerCase().replaceAll("．", "").replaceAll("，", "").replaceAll("：", ":").replaceAll(" ", "?");
		   }else if(type.equals("classno")){
			   val=val.toLowerCase().replaceAll("＝", "=").replaceAll("，",",").replaceAll("：", ":");
		   }
		   SolrQuery solrQuery = new SolrQuery();
		   String item=type.trim()+":"+val.trim();
		   // Keyword fields and ISBN get a trailing "*", so they match by prefix.
		   if(type.indexOf("Keyword")!=-1||type.indexOf("isbn")!=-1){item+="*";}
		   if(type.indexOf("title")!=-1||type.indexOf("author")!=-1||type.indexOf("publisher")!=-1||type.indexOf("subject")!=-1){
				// The whole item, field name included, is passed through both conversions.
				item=ZHConverter.getSimplified(item)+" || "+ZHConverter.getTraditional(item);
				item="("+item+")";				
		   }
		   // Replaces any item built above with a prefix match on controlno.
		   if(type.equals("ctrlno")){type="controlno";item="controlno:"+val.trim()+"*";}
		   // multiSearch passes the value on as a complete query string.
		   if(type.trim().equals("multiSearch")){item=""+val.trim();}
		   	// The type filters are added only when both values are non-empty.
		   	if(booktype != null && marcFormat != null){
		   		if(!booktype.equals("") && !marcFormat.equals("")){
		   			item += " && marcType:"+marcFormat+
		   					" && booktype:"+booktype;
		   		}
		   	}
		   System.out.println(item);
		   solrQuery.setQuery(item);
		   return solrQuery;
	   }
	   public static void main(String[] args) throws Exception {
	   }
}
