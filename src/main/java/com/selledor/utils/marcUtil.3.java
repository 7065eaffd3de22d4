package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class marcUtil {
	/**
	 * Character 31 is the MARC subfield delimiter. Every subfield and embedded-field lookup below
	 * searches for it in front of a code.
	 */
	public static String sDL_1 = Character.toString((char)31);	
	String bookrecno = "";
	String mType = "CNMARC";
	String bType = "1";
	BulkTable uniBT = new BulkTable();
   	public String getUFLD(String col)
    {
		String tmpP = "";
		String tmpV = "";
		int tmpI = 0;
		
		// When bType is "2", a price request reads the "sprice" column instead.
		if(col.equals("price") && bType.equals("2"))
			col = "sprice";
	 	tmpP = (String)uniBT.getValue(0, col);
	 	if(tmpP == null)
	 		return "";
    
	 	// The spec is a 3-character field tag, or 5 characters with the subfield code last. The
	 	// fourth character is never read. Any other length returns "" before the record is
	 	// touched.
	 	if(tmpP.length() != 5 && tmpP.length() != 3)
		 	return "";
	
	 	tmpV = getFirstVAL(tmpP.substring(0, 3));
	 	if (col.equalsIgnoreCase("title"))
    	{
    		return getTIT(tmpV, tmpP);
    	}
    	else if (tmpP.length() == 3)
    	{
    		return tmpV;
    	}
    	else if (tmpP.length() == 5)
    	{
    		// Price columns use getDATLast. Every other 5-character spec uses getDAT.
    		if(col.equals("price") || col.equals("sprice"))
    			return getDATLast(tmpV, tmpP.substring(4, 5));
    		else
    		    return getDAT(tmpV, tmpP.substring(4, 5));
    	}
    	
    	return "";
    }
	
    public String trimIsbnIDX(String table,String dataStr)
	{
		if((table.toLowerCase().equals("bib_isbnidx") || table.toLowerCase().equals("mid_isbnidx")) && dataStr != null && !dataStr.equals(""))
		{
			dataStr = dataStr.trim();
			return Isbn.trim_(dataStr);
		}		
		return dataStr;
	}

    /**
     * Returns INSERT statements for every spec in the ';'-separated list. Each statement is
     * prefixed by " ]] " so the caller can split on "]]". Specs shorter than 3 characters, or
     * whose field has no value, add nothing.
     */
    public String fieldIDX(String volName,String table,String idxParameter)
    {
    	String tmpFD = "";
    	String tmpVAL = "";
    	String tmpSQL = "";
    	String tmpDAT = "";
    	int tmpI = 0;
    	String retSQL = "";
      	StringTokenizer st = new StringTokenizer(idxParameter, ";");
    	
      	if(st == null)
      		return "";
      	
      	StringTokenizer tmpST = null;
      	
        while (st.hasMoreTokens()) {
        	tmpFD 	= st.nextToken();
        	tmpVAL	= "";
	    	tmpSQL = "";
	    	tmpDAT = "";
	    	
	    	if(tmpFD.length() < 3)
	    		continue;
	    	// tmpFD: "###" whole field, "@###..." embedded field, "###...$x" subfield
	    	if(tmpFD.substring(0, 1).equals("@"))
	    		tmpVAL = getAllVAL(tmpFD.substring(1, 4));
	    	else
	    		tmpVAL = getAllVAL(tmpFD.substring(0, 3));
	    	if(tmpVAL.equals("")) continue;

	    	if (tmpFD.length() == 3)
	    	{
	        	// StringTokenizer treats each ']' as a delimiter on its own, not the pair, and
	        	// drops empty tokens. Each token is one occurrence of the field.
	        	tmpST = new StringTokenizer(tmpVAL, "]]");
		        while (tmpST.hasMoreTokens()) {
		        	tmpDAT=	tmpST.nextToken().trim();
			        	if(!tmpDAT.equals("")){
					        // Text values go through quoteSQL. bookrecno and bType are
					        // concatenated unquoted, and table and volName go in as identifiers.
					        tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
					        			") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
					        			"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT))) + "')";
			        }
		        }
	    	}
		    	    	
        	else if (tmpFD.substring(0, 1).equals("@"))
        	{
        		tmpST = new StringTokenizer(tmpVAL, "]]");
        		while (tmpST.hasMoreTokens()){
	        		tmpDAT = tmpST.nextToken();
	        		// For "@" specs, characters 1-3 name the outer field and character 4 is
	        		// skipped. A 9-character spec reads subfield chars 5-8 directly.
	        		if(tmpFD.length() == 9)
	        		{
	        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9));
	        		}
	        		else if(tmpFD.length() == 11)
        			{
        				// For 11 characters: chars 5-8 are the embedded key and char 10 is the
        				// subfield code. On a match, the delimiter and the first key character are
        				// cut off. The code is then looked up in the rest. With no match, the key,
        				// a delimiter and the code are passed to getDAT as one code.
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
        				if(tmpI != -1 && tmpDAT.length() > tmpI+2){
        					tmpDAT = tmpDAT.substring(tmpI+2);
            				tmpDAT = getDAT(tmpDAT, tmpFD.substring(10, 11));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(10, 11));
        				}
        			}
        			else if (tmpFD.length() == 12)
            		{
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
        				if(tmpI != -1 && tmpDAT.length() > tmpI + 2){
        					tmpDAT = tmpDAT.substring(tmpI + 2);
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(11, 12));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(11, 12));
        				}
            		}
        			else if (tmpFD.length() == 14)
            		{
        				// For 14 characters, the key is the 7 chars 5-11 and the code is char 13.
        				// Only the delimiter is cut here, not the first key character.
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 12));
        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
        					tmpDAT = tmpDAT.substring(tmpI + 1);
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(13, 14));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 12) + sDL_1 + tmpFD.substring(13, 14));
        				}
            		}
        			else if (tmpFD.length() == 17)
        			{
        				// For 17 characters, the match is key chars 5-12, then a delimiter, then
        				// char 14. The code is char 16.
        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
        					tmpDAT = tmpDAT.substring(tmpI + 1);
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(16, 17));
        				}
        				else{
        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
        				}
        			}
        			else
        				tmpDAT = "";
	        		if(!tmpDAT.equals(""))
	        		{
						        tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
			        			") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
			        			"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT))) + "')";
			        	}      		
	        	}
        	}
        	else if (tmpFD.indexOf("$") != -1)
        	{
        		tmpST = new StringTokenizer(tmpVAL, "]]");
        		while (tmpST.hasMoreTokens()) {
        			tmpDAT = tmpST.nextToken();
        			if(!tmpDAT.trim().equals("")){
        				if (tmpFD.length() == 5)
	                	{
	        				tmpDAT = getDAT_All(tmpDAT, tmpFD.substring(4, 5));
	        				// Only text followed by "]]" is indexed. Anything after the last "]]"
	        				// from getDAT_All is dropped.
	        				while(tmpDAT.indexOf("]]") != -1){
	        					String tmpStr = tmpDAT.substring(0, tmpDAT.indexOf("]]"));
	        					tmpDAT = tmpDAT.substring(tmpDAT.indexOf("]]") + 2);
	        					if(!tmpStr.trim().equals("")){
		        						tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
		    	        				") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
		    	        				"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpStr))) + "')";
	        					}
	        				}
	        				// A single-code spec such as "###$x" ends here, so it never reaches
	        				// the two-code join below.
	        				continue;
	                	}
	        			
	        			// Specs of 6 or more characters join the values of codes at chars 4 and 5
	        			// with no separator between them.
	        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(4, 5)) + getDAT(tmpDAT, tmpFD.substring(5, 6));
	        			if(!tmpDAT.equals(""))
	        			{
			        					tmpSQL += " ]] " + "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
			        					") values (" + bookrecno + ",'" + mType + "'," + bType + ",'" +  quoteSQL(tmpFD) +"'," +
			        					"'"  + quoteSQL(MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT))) + "')";
			        	}
        			}
        		}
        	} 
	    	if(retSQL.equals("")){
		    	retSQL = tmpSQL;
		    }
		    else{
		    	if(!tmpSQL.equals("") && !retSQL.equals(""))
		            retSQL += " ]] " + tmpSQL;
		    }
        } // end while
	        
        return retSQL;
	}
    
    /**
     * Doubles single quotes so a value stays inside its SQL string literal. A null argument gives
     * null.
     */
    private static String quoteSQL(String s)
    {
    	if(s == null)
    		return null;
    	return s.replace("'", "''");
    }
    
    /**
     * Same parsing as fieldIDX, but rows are batched on one prepared statement. bookrecno, mType
     * and bType are fixed when the statement is prepared. Only fieldtype and the value are bound
     * per row. The connection stays open; only the statement is closed.
     */
    private String prepareFieldIDX(Connection conn,String volName,String table,String idxParameter) throws SQLException
    {
    	String tmpFD = "";
    	String tmpVAL = "";
    	String tmpSQL = "";
    	String tmpDAT = "";
    	PreparedStatement stmt = null;
    	int tmpI = 0;
    	String retSQL = "";
      	StringTokenizer st = new StringTokenizer(idxParameter, ";");
    	
      	if(st == null)
      		return "";
      	
      	StringTokenizer tmpST = null;
      	
      	try{
      	
	      	// Prepared once, before the loop, so every added batch row shares this table and
	      	// column list.
	      	tmpSQL = "insert into " + table + " (bookrecno,marcformat,booktype,fieldtype," + volName +
				  	") values (" + bookrecno + ",'" + mType + "'," + bType + ",?," +
				  	  "?)";
		    stmt = conn.prepareStatement(tmpSQL);
		    
	        while (st.hasMoreTokens()) {
	        	tmpFD 	= st.nextToken();
	        	tmpVAL	= "";
		    	tmpSQL = "";
		    	tmpDAT = "";
		    	
		    	if(tmpFD.length() < 3)
		    		continue;
		    	// tmpFD: "###" whole field, "@###..." embedded field, "###...$x" subfield
		    	if(tmpFD.substring(0, 1).equals("@"))
		    		tmpVAL = getAllVAL(tmpFD.substring(1, 4));
		    	else
		    		tmpVAL = getAllVAL(tmpFD.substring(0, 3));
		    	if(tmpVAL.equals("")) continue;
		
		    	if (tmpFD.length() == 3)
		    	{
		        	tmpST = new StringTokenizer(tmpVAL, "]]");
			        while (tmpST.hasMoreTokens()) {
			        	tmpDAT=	tmpST.nextToken().trim();
				        	if(!tmpDAT.equals("")){
						        stmt.setString(1, tmpFD);
						        stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT)));
						        stmt.addBatch();
				        }
			        }
		    	}
			    	    	
	        	else if (tmpFD.substring(0, 1).equals("@"))
	        	{
	        		tmpST = new StringTokenizer(tmpVAL, "]]");
	        		while (tmpST.hasMoreTokens()){
		        		tmpDAT = tmpST.nextToken();
		        		if(tmpFD.length() == 9)
		        		{
		        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9));
		        		}
		        		else if(tmpFD.length() == 11)
	        			{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI+2){
	        					tmpDAT = tmpDAT.substring(tmpI+2);
	            				tmpDAT = getDAT(tmpDAT, tmpFD.substring(10, 11));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(10, 11));
	        				}
	        			}
	        			else if (tmpFD.length() == 12)
	            		{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 9));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI + 2){
	        					tmpDAT = tmpDAT.substring(tmpI + 2);
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(11, 12));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 9) + sDL_1 + tmpFD.substring(11, 12));
	        				}
	            		}
	        			else if (tmpFD.length() == 14)
	            		{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 12));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
	        					tmpDAT = tmpDAT.substring(tmpI + 1);
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(13, 14));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 12) + sDL_1 + tmpFD.substring(13, 14));
	        				}
	            		}
	        			else if (tmpFD.length() == 17)
	        			{
	        				tmpI = tmpDAT.indexOf(sDL_1 + tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
	        				if(tmpI != -1 && tmpDAT.length() > tmpI + 1){
	        					tmpDAT = tmpDAT.substring(tmpI + 1);
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(16, 17));
	        				}
	        				else{
	        					tmpDAT = getDAT(tmpDAT, tmpFD.substring(5, 13) + sDL_1 + tmpFD.substring(14, 15));
	        				}
	        			}
	        			else
	        				tmpDAT = "";
		        		if(!tmpDAT.equals(""))
		        		{
							        stmt.setString(1, tmpFD);
							        stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT)));
							        stmt.addBatch();
		        	}
	        	}
	        	}else if (tmpFD.indexOf("$") != -1)
	        	{
	        		tmpST = new StringTokenizer(tmpVAL, "]]");
	        		while (tmpST.hasMoreTokens()) {
	        			tmpDAT = tmpST.nextToken();
	        			if(!tmpDAT.trim().equals("")){
	        				if (tmpFD.length() == 5)
		                	{
		        				tmpDAT = getDAT_All(tmpDAT, tmpFD.substring(4, 5));
		        				while(tmpDAT.indexOf("]]") != -1){
		        					String tmpStr = tmpDAT.substring(0, tmpDAT.indexOf("]]"));
		        					tmpDAT = tmpDAT.substring(tmpDAT.indexOf("]]") + 2);
		        					if(tmpStr != null && !tmpStr.trim().equals("")){
		        						//按索引表的字段长度截断超长的数据
		        						if(tmpStr.length()>30){
		        							// Truncation happens only in the single-subfield
		        							// branch and before trimming. For example, 40
		        							// characters in a ctrl index become 30, then lose any
		        							// surrounding spaces. Table names are compared
		        							// upper-cased here but lower-cased in trimIsbnIDX.
		        							if(table.toUpperCase().equals("BIB_CTRLIDX") || table.toUpperCase().equals("MID_CTRLIDX")){
		        								tmpStr = tmpStr.substring(0,30);
		        							}
		        							else if(table.toUpperCase().equals("MID_CLAIDX") 
		        									|| table.toUpperCase().equals("MID_ISBNIDX")
		        									|| table.toUpperCase().equals("MID_PUBIDX")
		        									|| table.toUpperCase().equals("MID_UNIIDX")){

		        								//上述表超过50个字符时只截取50
		        								if(tmpStr.length()>50)
		        									tmpStr = tmpStr.substring(0,50);
		        							}
		        							else if(table.toUpperCase().equals("BIB_SHELFNOIDX") 
			        									|| table.toUpperCase().equals("MID_SHELFNOIDX")
			        									|| table.toUpperCase().equals("MID_AUTIDX")){

			        								//上述表超过200个字符时只截取200
		        								if(tmpStr.length()>200)
		        									tmpStr = tmpStr.substring(0,200);
			        						}
		        							else {
		        								// Tables not listed above keep 100 characters,
		        								// except the two title indexes, which keep 255 and
		        								// 300.
		        								if(table.toUpperCase().equals("MID_TITIDX")){
		        									if(tmpStr.length()>255)
		        										tmpStr = tmpStr.substring(0,255);
		        								}
		        								else if(table.toUpperCase().equals("BIB_TITIDX")){
		        									if(tmpStr.length()>300)
		        										tmpStr = tmpStr.substring(0,300);
		        								}
		        								else if(tmpStr.length()>100)
		        									tmpStr = tmpStr.substring(0,100);							        								
	        								}   
		        						}
		        						stmt.setString(1, tmpFD);
							        	if(tmpStr != null)
									        tmpStr = tmpStr.trim();									        
		        						stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpStr)));
			        					stmt.addBatch();
		        					}
		        				}
		        				continue;
		                	}
		        			
		        			tmpDAT = getDAT(tmpDAT, tmpFD.substring(4, 5)) + getDAT(tmpDAT, tmpFD.substring(5, 6));
		        			if(!tmpDAT.equals(""))
		        			{
			        					stmt.setString(1, tmpFD);
								        stmt.setString(2, MogolianCon.Mw2xm(trimIsbnIDX(table,tmpDAT)));
							        	stmt.addBatch();
				        	}
	        			}
	        			
	        		}
		    	} 
		    	if(retSQL.equals(""))
			    	retSQL = tmpSQL;
			    else{
			    	if(!tmpSQL.equals("") && !retSQL.equals(""))
			            retSQL += " ]] " + tmpSQL;
			    }
	        }
	        // All rows are sent in one batch after every spec is parsed. A failure part-way leaves
	        // statement closure to the finally block.
	        stmt.executeBatch();
      	}catch (SQLException sqle) {
            // The record number is printed with the error, and the exception is rethrown to the
            // caller.
            System.out.println(bookrecno + sqle.toString());
            throw sqle;
        }finally{
        	if(stmt != null)
        		stmt.close();
        }
	        
        return retSQL;
	}
}
