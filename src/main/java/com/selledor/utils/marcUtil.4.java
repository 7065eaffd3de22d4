package com.selledor.utils;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Holds one record's state (bookrecno, createman, MARC type and content) and writes its unified
 * fields and vendor rows.
 */
public class marcUtil
{

  String bookrecno = "" ;
  String createman = "";
  String mType  = "CNMARC";
  String bType  = "1";

  int booksign = 0;
  String sContent="";

  // 生成统一字段的update语句，字符串中的单引号按SQL规则转义

  public String uniFld(String table)
  {
    // This only builds the update text; the caller executes it.
    String retSQL = "";

    String isbn = getUFLD("isbn");
    String isrc = getDAT( getFirstVAL("016"),"a");// 国际标准录音编码
    if( isbn.trim().equals(""))
    {
      // When the isbn unified field is blank, subfield a of the first 016 field is stored as isbn
      // instead.
      isbn = isrc;
    }


    String tmpstr = "";
    tmpstr= getUFLD( "subject");
    if( tmpstr != null) {
      if( tmpstr.length() > 333) {
        // Truncation happens before quotes are doubled. The SQL literal may be longer, but the
        // stored subject is at most 333 characters; a 400-character subject keeps characters 0 to
        // 332.
        tmpstr = tmpstr.substring( 0,333);
      }
    }
    String tmpstr2 = "";
    tmpstr2 = getUFLD("summary");
    if( tmpstr2 != null) {
      if( tmpstr2.length() > 1333) {
        tmpstr2 = tmpstr2.substring( 0,1333);
      }
    }
    String tmpstr3 = "";
    tmpstr3 = getUFLD( "notes");
    if( tmpstr3 != null) {
      if( tmpstr3.length() > 1333) {
        tmpstr3 = tmpstr3.substring( 0,1333);
      }
    }


    // Single quotes are doubled, so O'Brien becomes 'O''Brien'. String.valueOf turns a null field
    // into the text "null". bookrecno is appended unquoted, so it must be numeric text.
    retSQL = "update "+table + " set address \t= '" + String.valueOf(getUFLD( "address")).replace("'", "''")     + "',"
           + " \tattachment\t= '" + String.valueOf(getUFLD( "attachment")).replace("'", "''") + "',"
           + " \tauthor\t\t= '" + String.valueOf(getUFLD( "author")).replace("'", "''")     + "',"
           + " \tclassno\t\t= '" + String.valueOf(getUFLD( "classno")).replace("'", "''")    + "',"
           + " \tpubdate\t\t= '" + String.valueOf(getUFLD( "pubdate")).replace("'", "''")    + "',"
           + " \tisbn\t\t= '" + String.valueOf(isbn).replace("'", "''")                   + "',"
           + " \tissn\t\t= '" + String.valueOf(getUFLD( "issn")).replace("'", "''")       + "',"
           + " \tlanguage\t= '" + String.valueOf(getUFLD( "language")).replace("'", "''")   + "',"
           + " \torderno\t\t= '" + String.valueOf(getUFLD( "orderno")).replace("'", "''")    + "',"
           + " \torderfor\t= '" + String.valueOf(getUFLD( "orderfor")).replace("'", "''")   + "',"
           + " \tpage\t\t= '" + String.valueOf(getUFLD( "page")).replace("'", "''")       + "',"
           + " \tprice\t\t= '" + String.valueOf(getUFLD( "price")).replace("'", "''")      + "',"
           + " \tbooksize\t= '" + String.valueOf(getUFLD( "booksize")).replace("'", "''") + "',"
           + " \ttitle\t\t= '" + String.valueOf(getUFLD( "title")).replace("'", "''")      + "',"
           + " \ttype\t\t= '" + String.valueOf(getUFLD( "type")).replace("'", "''")      + "',"
           + " \tunionno\t\t= '" + String.valueOf(getUFLD( "unionno")).replace("'", "''") + "',"
           + " \tedition\t\t= '" + String.valueOf(getUFLD( "edition")).replace("'", "''") + "',"
           + " \tpublisher\t= '" + String.valueOf(getUFLD( "publisher")).replace("'", "''")  + "',"
           + " \tnotes\t\t= '" + String.valueOf(tmpstr3).replace("'", "''")                  + "',"
           + " \tsubject\t\t= '" + String.valueOf(tmpstr).replace("'", "''")                  + "',"
           + " \tsummary\t\t= '" + String.valueOf(tmpstr2).replace("'", "''")                 + "',"
           + "\t\tcontrolno\t= '" + String.valueOf(getUFLD( "controlno")).replace("'", "''")   + "',"
           + "\t\tfrequency\t= '" + String.valueOf(getUFLD( "frequency")).replace("'", "''")    + "', "
           + "\t\tshelfno\t    = '" + String.valueOf(getUFLD( "shelfno")).replace("'", "''")       +"' " +
           "where "+ "bookrecno\t=  " + bookrecno ;
    return retSQL;
  }



  // 使用prepareStatement保存
  private void preparedUniFld( Connection con, String table) throws SQLException
  {
    String retSQL = "";
    String isbn = getUFLD("isbn");
    String isrc = getDAT(getFirstVAL("016"),"a");// 国际标准录音编码
    if( isbn.trim().equals(""))
    {
        isbn = isrc;
    }


    retSQL = "update "+table + " set address \t= ?,"
           + " \tattachment\t= ?,"
           + " \tauthor\t\t= ?,"
           + " \tclassno\t\t= ?,"
           + " \tpubdate\t\t= ?,"
           + " \tisbn\t\t= ?,"
           + " \tissn\t\t= ?,"
           + " \tlanguage\t= ?,"
           + " \torderno\t\t= ?,"
           + " \torderfor\t= ?,"
           + " \tpage\t\t= ?,"
           + " \tprice\t\t= ?,"
           + " \tbooksize\t= ?,"
           + " \ttitle\t\t= ?,"
           + " \ttype\t\t= ?,"
           + " \tunionno\t\t= ?,"
           + " \tedition\t\t= ?,"
           + " \tpublisher\t= ?,"
           + " \tnotes\t\t= ?,"
           + " \tsubject\t\t= ?,"
           + " \tsummary\t\t= ?,"
           + "\t\tcontrolno\t= ?,"
           + "\t\tfrequency\t= ?, "
           + "\t\tshelfno\t= ? " +
		   "where "+ "bookrecno\t=  " + bookrecno ;

		   // The setString indexes 1 to 24 follow the column order in retSQL. Reordering one side
		   // without the other writes values into the wrong columns.
		   PreparedStatement stmt = null ;
		   try
		   {
				String tmpstr = "";
				stmt = con.prepareStatement(retSQL);
				stmt.setString(1,getUFLD( "address"));
				stmt.setString(2,getUFLD( "attachment"));
				stmt.setString(3,getUFLD( "author"));
				stmt.setString(4,getUFLD( "classno"));
				stmt.setString(5,getUFLD( "pubdate"));
				stmt.setString(6,isbn);
				stmt.setString(7,getUFLD( "issn"));
				stmt.setString(8,getUFLD( "language"));
				stmt.setString(9,getUFLD( "orderno"));
				stmt.setString(10,getUFLD( "orderfor"));
				stmt.setString(11,getUFLD( "page"));
				stmt.setString(12,getUFLD( "price"));
				stmt.setString(13,getUFLD( "booksize"));
				stmt.setString(14,getUFLD( "title"));
				stmt.setString(15,getUFLD( "type"));
				stmt.setString(16,getUFLD( "unionno"));
				stmt.setString(17,getUFLD( "edition"));
				stmt.setString(18,getUFLD( "publisher"));
				tmpstr= getUFLD( "notes");
				if( tmpstr != null) {
					if( tmpstr.length() > 1333) {
						tmpstr = tmpstr.substring( 0,1333);
					}
                }
                stmt.setString(19,tmpstr);

                tmpstr= getUFLD( "subject");
                if( tmpstr !=null) {
                  if( tmpstr.length() > 333) {
                     tmpstr = tmpstr.substring( 0, 333);
                  }
                }
                stmt.setString(20,tmpstr);

                tmpstr = getUFLD( "summary");
                if(tmpstr !=null) {
                  if( tmpstr.length() > 1333) {
                    tmpstr = tmpstr .substring( 0, 1333);
                   }
                }
                stmt.setString(21,tmpstr);
                stmt.setString(22,getUFLD( "controlno"));
                stmt.setString(23,getUFLD( "frequency"));
                stmt.setString(24,getUFLD( "shelfno"));
                stmt.execute();
           }
          catch(SQLException sqle)
          {
              System.out.println( bookrecno+sqle.toString());
              // The error is logged with bookrecno and rethrown, so the caller's transaction can
              // roll back.
              throw sqle;
          }
          finally
          {
        	  if (stmt != null)
        	  {
        		  stmt.close();
        	  }
          }
   }

   // 按recno_col指定的列更新表
   private void preparedUniFld( Connection con, String table, String recno_col) throws SQLException
   { 
		 String retSQL = "";
		 String isbn = getUFLD("isbn");
		 String isrc = getDAT(getFirstVAL("016"),"a");// 国际标准录音编码
		 if( isbn.trim().equals(""))
		 {
				isbn = isrc;
		 }

		// This is bound only when table is BOOK_VENDOR.
		String seriesName = getDAT(getFirstVAL("225"),"a");
		 // 不更新batchno,vendorno,bookrecno
		 retSQL = "update "+table + " set address \t= ?,"
				+ " \tattachment\t= ?,"
				+ " \tauthor\t\t= ?,"
				+ " \tclassno\t\t= ?,"
				+ " \tpubdate\t\t= ?,"
				+ " \tisbn\t\t= ?,"
				+ " \tissn\t\t= ?,"
				+ " \tlanguage\t= ?,"
				+ " \torderno\t\t= ?,"
				+ " \torderfor\t= ?,"
				+ " \tpage\t\t= ?,"
				+ " \tprice\t\t= ?,"
				+ " \tbooksize\t= ?,"
				+ " \ttitle\t\t= ?,"
				+ " \ttype\t\t= ?,"
				+ " \tunionno\t\t= ?,"
				+ " \tedition\t\t= ?,"
				+ " \tpublisher\t= ?,"
				+ " \tnotes\t\t= ?,"
				+ " \tsubject\t\t= ?,"
				+ " \tsummary\t\t= ?,"
				+ "\tcontrolno\t= ?,"
				+ "   frequency\t= ? ";

			// The comparison ignores case, so the "book_vendor" passed from insBookVendor also
			// adds seriesname as the 24th parameter.
			if(table.toUpperCase().equals("BOOK_VENDOR")) //增加seriesName支持
			{
			retSQL+= ", seriesname   = ? ";
			}

		   retSQL+="where "+ recno_col	+ " = " + bookrecno ;

		   PreparedStatement stmt = null ;
		   try
		   {
				String tmpstr = "";
				stmt = con.prepareStatement(retSQL);
				stmt.setString(1,getUFLD( "address"));
				stmt.setString(2,getUFLD( "attachment"));
				stmt.setString(3,getUFLD( "author"));
				stmt.setString(4,getUFLD( "classno"));
				stmt.setString(5,getUFLD( "pubdate"));
				stmt.setString(6,isbn);
				stmt.setString(7,getUFLD( "issn"));
				stmt.setString(8,getUFLD( "language"));
				stmt.setString(9,getUFLD( "orderno"));
				stmt.setString(10,getUFLD( "orderfor"));
				stmt.setString(11,getUFLD( "page"));
				stmt.setString(12,getUFLD( "price"));
				stmt.setString(13,getUFLD( "booksize"));
				stmt.setString(14,getUFLD( "title"));
				stmt.setString(15,getUFLD( "type"));
				stmt.setString(16,getUFLD( "unionno"));
				stmt.setString(17,getUFLD( "edition"));
				stmt.setString(18,getUFLD( "publisher"));
				tmpstr= getUFLD( "notes");
				if( tmpstr != null) {
					if( tmpstr.length() > 1333) {
						tmpstr = tmpstr.substring( 0,1333);
					}
                }
                stmt.setString(19,tmpstr);

                tmpstr= getUFLD( "subject");
                if( tmpstr !=null) {
                  if( tmpstr.length() > 333) {
                     tmpstr = tmpstr.substring( 0, 333);
                  }
                }
                stmt.setString(20,tmpstr);

                tmpstr = getUFLD( "summary");
                if(tmpstr !=null) {
                  if( tmpstr.length() > 1333) {
                    tmpstr = tmpstr .substring( 0, 1333);
                   }
                }
                stmt.setString(21,tmpstr);
                stmt.setString(22,getUFLD( "controlno"));
                stmt.setString(23,getUFLD( "frequency"));

                // This must test the same condition as the seriesname branch above. The 24th
                // placeholder then exists exactly when it is bound, and the count of bound
                // parameters matches the statement.
                if(table.toUpperCase().equals("BOOK_VENDOR"))
                {
                stmt.setString(24,seriesName);
                }

                stmt.execute();
           }
          catch(SQLException sqle)
          {
              System.out.println( bookrecno+sqle.toString());
              throw sqle;
          }
          finally
          {
        	  if (stmt != null)
        	  {
        		  stmt.close();
        	  }
          }
   }




  // 保存到BOOK_VENDOR表
  public String insBookVendor(Connection conn,  String this_batchno,String this_vendorno, String bibbookrecno,
                              String holdcount, String libholdcount, String ordercount, String libordercount,
                              String orglocals ) throws SQLException
  {
    PreparedStatement stmt = null;
    // Auto-commit is switched off so the insert and the unified-field update commit or roll back
    // together. The finally block restores the caller's setting.
    boolean bCommit = conn.getAutoCommit();
    conn.setAutoCommit(false);
    String sql = "";
    try
    {
      String recno = DbUtil.sqlSELECT( conn,
                                       "select book_vendor_sq.nextval from dual");
      // This must run before insSQL is built. The sequence value becomes both the inserted recno
      // and, through bookrecno, the key that preparedUniFld matches in the recno column.
      setBookRecno( recno);

      // mType is quoted, but bType and booksign are inlined without quotes, so bType must stay
      // numeric text.
      String insSQL = " insert into book_vendor "+
                      " (recno,vendorno,batchno,bookrecno, "+
                      " marccontent,marcformat,booktype,booksign,createman,HOLDCOUNT,LIBHOLDCOUNT,ORDERCOUNT,LIBORDERCOUNT,ORGLOCALS"+
                      ") values ("+
                      " "+bookrecno +",?,?," +//vendorno,batchno
                      "?,"+//bibbookrecno
                      "?,"+//lob
                      "'"+mType+"',"+
                      " "+bType+" ,"+
                      booksign+" ,"+
                      "? " +//createman
                      ","+
                      "?,"+//holdcount
                      "?,"+//libholdcount
                      "?,"+//ordercount
                      "?"+//libordercount
                      ",?)";//orglocals

       stmt = conn.prepareStatement(insSQL);
       stmt.setString(1,this_vendorno);
       stmt.setString(2,this_batchno);
       stmt.setString(3,bibbookrecno);
       // The MARC content is bound as a character stream of sContent.length() characters.
       stmt.setCharacterStream( 4, new StringReader(sContent), sContent.length());
       stmt.setString(5,createman);
       // A non-numeric count throws NumberFormatException. The SQLException handler does not catch
       // it, so it propagates after finally restores auto-commit.
       stmt.setInt(6,Integer.parseInt(holdcount));
       stmt.setInt(7,Integer.parseInt(libholdcount));
       stmt.setInt(8,Integer.parseInt(ordercount));
       stmt.setInt(9,Integer.parseInt(libordercount));
       stmt.setString(10,orglocals);
       stmt.execute();
       stmt.close();
       // This runs in the same transaction as the insert, so a failure here also rolls back the
       // new row. The row must already be inserted, because the update finds it by recno.
       preparedUniFld( conn,"book_vendor","recno");// 保存统一字段
       conn.commit();
    }
    catch (SQLException e)
    {
      System.out.println(e);
      conn.rollback();
      // The caller sees any SQLException only as "-1", after rollback. "0" means both statements
      // were committed.
      return "-1";
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }
        // Errors from closing or restoring auto-commit are ignored, so they cannot replace the
        // method's return value.
        conn.setAutoCommit(bCommit);
      }
      catch (Exception ex)
      {
      }
    }
    return "0";

  }
  
  
  
  // book_vendor
  public StringBuffer listVendor( Connection con, String recno,StringBuffer ret ,int i)
  {  if (!isNumber(recno)) return ret;
     // recno is concatenated into the query, so it is used only after isNumber has accepted it.
     String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,edition," +
     "pubdate,holdcount,libholdcount,ordercount,libordercount " +
     "from book_vendor where recno="+ recno;
     try {
		 	String retStr = DbUtil.sqlSELECT(con,listSql);
        	String retRow = "";
        	// Without the "]]" separator there are no columns to split. ret is returned as given
        	// and may still be null.
        	if (retStr.indexOf("]]")==-1)
        	{

          		return ret;
        	}
        
	        String[] arr = retStr.split("\\]\\]");
	        // String.split drops trailing empty strings, so empty last columns give fewer than 13
	        // elements. Such a row is skipped and ret comes back unchanged.
	        if(arr.length<13) return ret;
	        
			// The rowset is created only once a row is read, so a caller that passes null gets
			// null back when nothing is added.
			if(ret == null)
				ret = new StringBuffer( "<ROWSET>\n</ROWSET>");
	
			// The row is spliced in by replacing the last 9 characters, the length of "</ROWSET>",
			// with the row plus a new closing tag. ret must therefore end with exactly
			// "</ROWSET>", as the default built below does.
			retRow = "<ROW cnt='"+i+"'>\n"+
	         ("<RECNO>"+ recno +"</RECNO>\n") +
	         ("<BOOKRECNO>"+ xmlUtils.changeXMLToValue(arr[0]) +"</BOOKRECNO>\n") +
	         ("<ISBN>"	 + xmlUtils.changeXMLToValue(arr[1]) +"</ISBN>\n") +
	         ("<ISSN>"	 + xmlUtils.changeXMLToValue(arr[2]) +"</ISSN>\n") +
	         ("<PRICE>"	 + xmlUtils.changeXMLToValue(arr[3]) +"</PRICE>\n") +
	         ("<TITLE>"	 + xmlUtils.changeXMLToValue(arr[4]) +"</TITLE>\n") +
	         ("<AUTOR>"	 + xmlUtils.changeXMLToValue(arr[5]) +"</AUTOR>\n") +
	         ("<PUBLISHER>"	 + xmlUtils.changeXMLToValue(arr[6]) +"</PUBLISHER>\n") +
	         ("<EDITION>"+ xmlUtils.changeXMLToValue(arr[7])+"</EDITION>\n") +
	         ("<PUBLISHERDATE>"+ xmlUtils.changeXMLToValue(arr[8])+"</PUBLISHERDATE>\n") +
	         ("<HOLDCOUNT>"+ xmlUtils.changeXMLToValue(arr[9])+"</HOLDCOUNT>\n") +
	         ("<LIBHOLDCOUNT>"+ xmlUtils.changeXMLToValue(arr[10])+"</LIBHOLDCOUNT>\n") +
			 ("<ORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[11])+"</ORDERCOUNT>\n") +
	         ("<LIBORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[12])+"</LIBORDERCOUNT>\n") +
	         "</ROW>\n";
	         
	        
	        // 用新行替换末尾的"</ROWSET>"，再补上结束标签
	        ret.replace( ret.length()-9 , ret.length(), (retRow+"</ROWSET>"));

     }catch(SQLException e)
     {
        System.out.println("The method listVendor for class BatchOrder throws SQLException:"+listSql);
        try
        {
          // On failure the caller's connection is closed, so it cannot be used after this call.
          // ret is returned unchanged.
          con.close();
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
     }
     return ret;

  }
  
  //ser_vendor
  private static boolean isNumber(String s)
  {
    // This accepts anything BigDecimal parses after trimming, for example "12", " 3.5 " or "-1E3".
    // null and "" give false.
    if (s == null) return false;
    try
    {
      new java.math.BigDecimal(s.trim());
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  /**
   * This works like listVendor but reads ser_vendor columns and needs exactly 12 of them.
   */
  public StringBuffer listSerVendor( Connection con, String recno,StringBuffer ret ,int i)
  { 
		if (!isNumber(recno)) return ret;
		String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,UNIONNO,ORDERNO,FREQUENCY," +
		"ordercount,libordercount " +
		"from ser_vendor where recno="+ recno;
		try {
			String retStr = DbUtil.sqlSELECT(con,listSql);
			String retRow = "";
	        if (retStr.indexOf("]]")==-1)
	        {
	          return ret;
	        }
	        
	        String[] arr = retStr.split("\\]\\]");
	        // This needs exactly 12 columns. Because split drops trailing empty strings, a row
	        // whose last columns are empty is skipped.
	        if(arr.length != 12) return ret;
	        if(ret == null)
				ret = new StringBuffer( "<ROWSET>\n</ROWSET>");
	        
	    	retRow = "<ROW cnt='"+i+"'>\n"+
        	("<RECNO>"+ recno +"</RECNO>\n") +
         	("<BOOKRECNO>"+ xmlUtils.changeXMLToValue(arr[0]) +"</BOOKRECNO>\n") +
         	("<ISBN>"	 + xmlUtils.changeXMLToValue(arr[1]) +"</ISBN>\n") +
         	("<ISSN>"	 + xmlUtils.changeXMLToValue(arr[2]) +"</ISSN>\n") +
         	("<PRICE>"	 + xmlUtils.changeXMLToValue(arr[3]) +"</PRICE>\n") +
         	("<TITLE>"	 + xmlUtils.changeXMLToValue(arr[4]) +"</TITLE>\n") +
         	("<AUTOR>"	 + xmlUtils.changeXMLToValue(arr[5]) +"</AUTOR>\n") +
         	("<PUBLISHER>"	 + xmlUtils.changeXMLToValue(arr[6]) +"</PUBLISHER>\n") +
         	("<UNIONNO>"	 + xmlUtils.changeXMLToValue(arr[7]) +"</UNIONNO>\n") +
         	("<ORDERNO>"	 + xmlUtils.changeXMLToValue(arr[8]) +"</ORDERNO>\n") +
         	("<FREQUENCY>"	 + xmlUtils.changeXMLToValue(arr[9]) +"</FREQUENCY>\n") +
         	("<ORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[10])+"</ORDERCOUNT>\n") +
         	("<LIBORDERCOUNT>"+ xmlUtils.changeXMLToValue(arr[11])+"</LIBORDERCOUNT>\n") +
         	
         	"</ROW>\n";
	         
	        
		        // Same splice as in listVendor. If the last 9 characters are not "</ROWSET>",
		        // other text is overwritten.
		        ret.replace( ret.length()-9 , ret.length(), (retRow+"</ROWSET>"));

		}catch(SQLException e)
		{
		    System.out.println("The method listSerVendor for class marcUtil throws SQLException:"+listSql);
		    try
		    {
		      con.close();
		    }
		    catch (SQLException ex)
		    {
		      ex.printStackTrace();
		    }
		}
      return ret;
  }
  
  

}
