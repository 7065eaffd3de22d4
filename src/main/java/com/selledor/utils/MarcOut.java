/*
 * Exports bibliographic MARC records in two ways: doMarcOut streams them page by page into an HTTP
 * attachment, and doMarcOutBatch looks them up from a file of ISBNs or titles and writes them to
 * three result files. For each record number a marcUtil is built, fields are deleted or kept
 * according to fieldStr, an optional 000 field carrying the record number is added, and
 * addHoldField or addCallNOField append fields built from holding rows before mergMarc serialises
 * the record in the requested charset. Holding fields follow either a fixed subfield-letter
 * mapping or a retFormat template parsed by setholdFormat. The fields temCallno and callnoStr
 * carry the last call number from the holding loops to the 905 row, so one instance should serve
 * one export at a time. getMarcNumberOfOutbefore counts records with the same scope rules as
 * doMarcOut and answers in JSON.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class MarcOut {
	DbConnectionCache cp;
		/**
		 * Maps null to the empty string so callers can test for emptiness with equals("") alone;
		 * non-null input, including whitespace, is returned unchanged.
		 */
		public static String trim_null(String in)
	   /**
		* 去空值(null)
		* @param in String
		* @return String
		*/
	  {


	if (in == null)
	{
	  return "";
	}
	return in;
   }

   /**
    * Scratch buffer for one sDL_1 + "f" + callno subfield; it is emptied right after each use, so
    * it never carries a value from one row to the next.
    */
   private StringBuffer temCallno = new StringBuffer();
   /**
    * Holds the subfield built from the last non-empty call number seen by the holding loops, so
    * with several copies only the final row's call number survives. addHoldField resets it per
    * record; addCallNOField does not.
    */
   private String callnoStr = "";

    /**
     * 生成馆藏字段（默认__908）及相应内容
     * 附加到marc中
     * */
    public String addHoldField(marcUtil marc, Statement s, ResultSet r, String bookrecno_in,String marcCode,boolean checked,String retFormat,String limit,String isOutCallno,String character)
    {
    	// Columns are read by position (1 barcode through 25 batchno), so the select list order
    	// must match the getString indexes here and in setholdFormat, which runs this same query.
    	// bookrecno_in is concatenated without quotes, so it must be a bare record-number string.
    	String hold_sql="select barcode,bookrecno,curlib,checkrecno,state,callno,orglib,curlocal,mediatype,"
			+"singleprice,volinfo,volnum,memoinfo,countsign,bindinfo,"
			+"regno,to_char(regdate,'YYYY-MM-DD') as regdate,totalprice,vendorno,budgetno,cirtype,to_char(indate,'YYYY-MM-DD') as indate "
			+",booksource,orglocal,batchno from holding hld where hld.bookrecno="+bookrecno_in;
	    // A null or empty tag falls back to 908 for every holding field.
	    if(marcCode==null || marcCode.equals("")){
    		marcCode="908";
    	}
	    // Cleared per record so a 905 added below never carries a call number from the previously
	    // exported record.
	    callnoStr = "";

       // Everything after the first "where" in limit is ANDed onto the holding query; for example
       // limit "where hld.curlib='A'" yields "... hld.bookrecno=12 and  hld.curlib='A'". A limit
       // without "where" adds no filter.
       if(limit.indexOf("where")!=-1){
    		String lmt = limit.substring(limit.indexOf("where")+5);
    		hold_sql += " and " + lmt;
    	}

       String barcode = "";
       String bookrecno = "";
       String curlib = "";
       String checkrecno = "";
       String state = "";
       String callno = "";
       String batchno = "";

       String sDL_1 = marcUtil.sDL_1;
       // Collects one row per field to add; the rows are merged into the record in one step after
       // the holding loop.
       BulkTable conditionBt = new BulkTable();
       try
       {
      	 // When checked is false no holding fields are added and the record is merged as it is. A
      	 // retFormat containing "]" selects the template path in setholdFormat; otherwise the
      	 // fixed letter mapping below is used.
      	 if(checked){        	 
        	 if(retFormat.indexOf("]")==-1){
        		 StringBuffer tmpValue = new StringBuffer();

    			 // Reassigns the caller's result-set parameter; the caller's own variable is not
    			 // changed, and the finally block below closes only the set opened here.
    			 r = s.executeQuery(hold_sql);
    			 int i=0;
    			 // Each holding row becomes a separate field with tag marcCode, so a record with
    			 // three copies gets three fields; empty columns are left out rather than written
    			 // as empty subfields.
    			 while(r.next())
    			 {
    				 tmpValue = new StringBuffer();
	    			 // Fixed mapping: letters follow column order a to z, except that r is
	    			 // totalprice, t vendorno and batchno takes s, appended last; x is never used.
	    			 barcode = trim_null(r.getString(1));
	    			 if(!barcode.equals("")){
	    				 tmpValue.append(sDL_1).append("a").append(barcode);
	    			 }
	    			 bookrecno = trim_null(r.getString(2));
	    			 if (!bookrecno.equals("")){
	    				 tmpValue.append(sDL_1).append("b").append(bookrecno);
	    			 }
	    			 curlib = trim_null(r.getString(3));
	    			 if (!curlib.equals("")){
	    				 tmpValue.append(sDL_1).append("c").append(curlib);
	    			 }
	    			 checkrecno = trim_null(r.getString(4));
	    			 if (!checkrecno.equals("")){
	    				 tmpValue.append(sDL_1).append("d").append(checkrecno);
	    			 }
				     state = trim_null(r.getString(5));
				     if (!state.equals("")){
				    	 tmpValue.append(sDL_1).append("e").append(state);
				     }
				     callno= trim_null(r.getString(6));
				     if(!callno.equals("")){
				    	 tmpValue.append(sDL_1).append("f").append(callno);
							//给905字段赋值
							temCallno.append(sDL_1);
							temCallno.append("f");
							temCallno.append(callno);
							callnoStr = temCallno.toString();
							temCallno.delete(0, temCallno.length());
						}
				    String orglib = trim_null(r.getString(7));
					if (!orglib.equals("")){
						tmpValue.append(sDL_1).append("g").append(orglib);
					}
					String curlocal = trim_null(r.getString(8));
					if (!curlocal.equals("")){
						tmpValue.append(sDL_1).append("h").append(curlocal);
					}
					String mediatype = trim_null(r.getString(9));
					if (!mediatype.equals("")){
						tmpValue.append(sDL_1).append("i").append(mediatype);
					}
					String singleprice = trim_null(r.getString(10));
					if (!singleprice.equals("")){
						tmpValue.append(sDL_1).append("j").append(singleprice);
					}
					String volinfo = trim_null(r.getString(11));
					if (!volinfo.equals("")){
						tmpValue.append(sDL_1).append("k").append(volinfo);
					}
					String volnum = trim_null(r.getString(12));
					if (!volnum.equals("")){
						tmpValue.append(sDL_1).append("l").append(volnum);
					}
					String memoinfo = trim_null(r.getString(13));
					if (!memoinfo.equals("")){
						tmpValue.append(sDL_1).append("m").append(memoinfo);
					}
					String countsign = trim_null(r.getString(14));
					if (!countsign.equals("")){
						tmpValue.append(sDL_1).append("n").append(countsign);
					}
					String bindinfo = trim_null(r.getString(15));
					if (!bindinfo.equals("")){
						tmpValue.append(sDL_1).append("o").append(bindinfo);
					}
					String regno = trim_null(r.getString(16));
					if (!regno.equals("")){
						tmpValue.append(sDL_1).append("p").append(regno);
					}
					String regdate = trim_null(r.getString(17));
					if (!regdate.equals("")){
						tmpValue.append(sDL_1).append("q").append(regdate);
					}
					String totalprice = trim_null(r.getString(18));
					if (!totalprice.equals("")){
						tmpValue.append(sDL_1).append("r").append(totalprice);
					}
					String vendorno = trim_null(r.getString(19));
					if (!vendorno.equals("")){
						tmpValue.append(sDL_1).append("t").append(vendorno);
					}
					String budgetno = trim_null(r.getString(20));
					if (!budgetno.equals("")){
						tmpValue.append(sDL_1).append("u").append(budgetno);
					}
					String cirtype = trim_null(r.getString(21));
					if (!cirtype.equals("")){
						tmpValue.append(sDL_1).append("v").append(cirtype);
					}
					String indate = trim_null(r.getString(22));
					if (!indate.equals("")){
						tmpValue.append(sDL_1).append("w").append(indate);
					}
					String booksource = trim_null(r.getString(23));
					if (!booksource.equals("")){
						tmpValue.append(sDL_1).append("y").append(booksource);
					}
					String orglocal = trim_null(r.getString(24));
					if (!orglocal.equals("")){
						tmpValue.append(sDL_1).append("z").append(orglocal);
					}
					batchno = trim_null(r.getString(25));
					if (!batchno.equals("")){
						tmpValue.append(sDL_1).append("s").append(batchno);
					}
	    			// Holding fields are flagged isNewField "1" with a two-blank indicator, while
	    			// the 905 and 000 rows elsewhere use "0"; every added field uses these same
	    			// four keys.
	    			RowHash rowhash = new RowHash();
					rowhash.put("marcNameAdd",marcCode);
					rowhash.put("marcIdxAdd", "  ");
					rowhash.put("marcValueAdd",tmpValue.toString() );
					rowhash.put("isNewField", "1");
					conditionBt.putValueByRow(rowhash);

		      }
			     //最后添加__905字段
				 if(isOutCallno.equals("true")){
					 RowHash row = new RowHash();
					 row.put("marcNameAdd", "905");
					 row.put("marcIdxAdd", "  ");
					 row.put("marcValueAdd", callnoStr);
					 row.put("isNewField", "0");
					 conditionBt.putValueByRow(row);
				 }

    	 	}else{
    	 		// setholdFormat appends its rows to conditionBt and updates callnoStr through the
    	 		// shared field, so the 905 row right after it sees that method's last call number.
    	 		setholdFormat(hold_sql,s,r,retFormat,sDL_1,conditionBt);
    	 		 //最后添加__905字段
    			 if(isOutCallno.equals("true")){
    				 RowHash row = new RowHash();
    				 row.put("marcNameAdd", "905");
    				 row.put("marcIdxAdd", "  ");
    				 row.put("marcValueAdd", callnoStr);
    				 row.put("isNewField", "0");
    				 conditionBt.putValueByRow(row);
    			 }
    		}
      	 }
     		// The merged field table is written back into marc before serialising, because
     		// mergMarc is then given marc.getFldBT().
     		BulkTable marcFieldBt = compose_marc.marcAddField_pre(marc.getFldBT(),conditionBt);
     	    marc.setFldBT(marcFieldBt);
			String marcContent ="";
			// Both branches pass the same charset name on to mergMarc.
			if(character.equals("GBK")){
				marcContent =marc.mergMarc(marc.getFldBT(),"GBK");
			}else{
				marcContent =marc.mergMarc(marc.getFldBT(),character);
			}
			return marcContent;
     }
     catch (SQLException e)
      {
	e.printStackTrace();
      }
      catch(Exception e)
      {
		   e.printStackTrace();
      }finally{
    	  // Closes only the result set opened here; the statement stays open because the export
    	  // loops pass the same one for every record.
    	  if (r !=null){
    		  try {
			 	r.close();
		     } catch (SQLException e) {
				e.printStackTrace();
		     }
    	  }
      }
     	// Every exception is printed and swallowed, and the empty string returned here is what the
     	// export loops count as a failed record.
     	return "";
    }

    /**
     * 生成__905字段（索书号）及相应内容
     * 附加到marc中
     * */
    public String addCallNOField(marcUtil marc, Statement s, ResultSet r, String bookrecno_in,String limit,String character)
    {
    	// Adds one 905 row per matching holding, with its call number as subfield f; a holding
    	// without a call number still adds a 905 row, with an empty value.
    	String hold_sql="select callno "
			+"from holding hld where hld.bookrecno="+bookrecno_in;
    	// Same limit rule as addHoldField: only the text after the first "where" is ANDed on.
    	if(limit.indexOf("where")!=-1){
    		String lmt = limit.substring(limit.indexOf("where")+5);
    		hold_sql += " and " + lmt;
    	}
     	  String callno ="";

           String sDL_1 = marcUtil.sDL_1;
           BulkTable conditionBt = new BulkTable();

     try
     {
    	  StringBuffer tmpValue = new StringBuffer();
    	  r = s.executeQuery(hold_sql);
    	  int i=0;
    	  while(r.next()){
			     tmpValue = new StringBuffer();
			     callno = trim_null(r.getString(1));
			     if(!callno.equals("")){
			    	 tmpValue.append(sDL_1).append("f").append(callno);
			    	 //给905字段赋值
			    	 temCallno.append(sDL_1);
			    	 temCallno.append("f");
			    	 temCallno.append(callno);
			    	 callnoStr = temCallno.toString();
			    	 temCallno.delete(0, temCallno.length());
			     }
			     // If the record already has a 905 before this merge, the rows are flagged "0"
			     // instead of "1". The check reads the record's fields, which change only after
			     // the loop, so all rows in one call get the same flag.
			     Vector v = marc.getFieldVector("905");
			     String type = "1";
			     if(!v.isEmpty()){
			    	 type = "0";
			     }
			     RowHash rowhash = new RowHash();
			     rowhash.put("marcNameAdd","905");
			     rowhash.put("marcIdxAdd", "  ");
			     rowhash.put("marcValueAdd",tmpValue.toString() );
			     rowhash.put("isNewField", type);
			     conditionBt.putValueByRow(rowhash);
    	  }
    	  // Merges all collected 905 rows in one step and writes the result back into marc before
    	  // serialising.
    	  BulkTable marcFieldBt = compose_marc.marcAddField_pre(marc.getFldBT(),conditionBt);
     	  marc.setFldBT(marcFieldBt);
     	  String marcContent ="";
     	  if(character.equals("GBK")){
			marcContent =marc.mergMarc(marc.getFldBT(),"GBK");
     	  }else{
 			marcContent =marc.mergMarc(marc.getFldBT(),character);
     	  }
			return marcContent;
		   }
     catch (SQLException e)
      {
			e.printStackTrace();
      }
      catch(Exception e)
      {
			e.printStackTrace();
      }finally{
    	  if (r !=null){
			     try {
				    r.close();
			     } catch (SQLException e) {
				    e.printStackTrace();
			     }
    	  }
      }
    	// Returned after any exception; callers treat the empty string as a failed record.
    	return "";
    }

/**
 * 获取当前导出的数量
 * */
    public void getMarcNumberOfOutbefore(Connection con, HttpServletResponse res, String limit) throws IOException{
				// Clears buffered output and headers so the response body holds only the JSON
				// written below.
				res.reset();
				//取得流对象
				PrintWriter servletOut=res.getWriter();

				String sql = "";
					// A limit mentioning lw.rdid1 joins loan_work and drops its first six
					// characters so the rest can follow "and"; for example "where lw.rdid1='x'"
					// becomes "lw.rdid1='x'", so the limit must start with that six-character
					// prefix.
					if(limit.indexOf("lw.rdid1")!=-1){
						sql = "select count(distinct hld.bookrecno) as total from holding hld,loan_work lw where hld.barcode=lw.barcode ";
    					limit = limit.substring(6);
    					sql += " and "+limit;
					}else if(limit.indexOf("log_acq")!=-1){
						sql = limit;
                    }
					else{
                        // Otherwise limit is appended as it stands, so it must be empty or start
                        // with "where".
                        sql = "select count(distinct hld.bookrecno) as total from holding hld ";
                        sql += limit;
					}
					try {
                        //首先查询

					    BulkTable bulktable = DbUtil.btQuery(con,0,0,sql);
					    int count = 0;
                        // count stays 0 unless exactly one row comes back and its total parses as
                        // an int; parse errors are ignored and still answer state 200.
                        if(bulktable.getRowCounts()==1){
                            try{
                                count = Integer.parseInt(bulktable.getValue(0,"total").toString());
                            }catch(Exception e){}
                        }
                         //返回ok
                         servletOut.print("{\"state\":\"200\",\"count\":\""+count+"\"}");

                    	}catch(SQLException e){
                    	    // Only SQL errors produce state 500, with no count; other exceptions
                    	    // reach the caller.
                    	    servletOut.print("{\"state\":\"500\"}");
							e.printStackTrace();
                    	} 
					
    }

    /**
     * 导出marc工具
     * @param con 数据库连接
     * @param res HttpServletResponse
     * @param limit 导出范围
     * @param marcCode
     * @param checked 是否附加馆藏字段
     * @param retFormat 格式
     * @param fieldStr 多个删除字段
     * @param isOutCallno 是否生成__905索书号字段
     * @param isOutbookrecno 是否生成__000字段即书目记录号
     * @throws ServletException
     * @throws IOException
     * */
    public void doMarcOut(Connection con, HttpServletResponse res,String limit,String marcCode,boolean checked,String retFormat,String fieldStr,String isOutCallno,String isOutbookrecno,String character)
		throws ServletException, IOException
    {
		// Passes dueType "0", so fieldStr lists fields to delete rather than fields to keep.
		this.doMarcOut(con, res, limit, marcCode, checked, retFormat, fieldStr, isOutCallno, isOutbookrecno, character,"0");
    }
    public void doMarcOut(Connection con, HttpServletResponse res,String limit,String marcCode,boolean checked,String retFormat,String fieldStr,String isOutCallno,String isOutbookrecno,String character,String dueType)
					throws ServletException, IOException
	{
		// Reset before the attachment headers so nothing written earlier reaches the download.
		res.reset();
		res.setHeader("Content-disposition","attachment;filename=exportMarc.txt");
		res.setContentType("application/vnd.ms-txt");

		//取得流对象
		ServletOutputStream servletOut=res.getOutputStream();
		int totalNum = 0;
		int errorNum = 0;
		int okNum = 0;
    	String sql = "";
    	// Same three scope forms as getMarcNumberOfOutbefore but selecting distinct bookrecno, so
    	// the count it reports matches what is exported here. A log_acq limit must return a column
    	// named bookrecno, because the paging query selects it by name.
    	if(limit.indexOf("lw.rdid1")!=-1){
    		sql = "select distinct hld.bookrecno from holding hld,loan_work lw where hld.barcode=lw.barcode ";
    		limit = limit.substring(6);
    		sql += " and "+limit;
    	}else if(limit.indexOf("log_acq")!=-1){
			   sql = limit;
         }
        else{
    		sql = "select distinct hld.bookrecno from holding hld ";
    		sql += limit;
    	}
		Statement holding_s = null;
		ResultSet holding_r = null;
		
		Statement s = null;
		ResultSet r = null;
		ResultSet ret = null;
		//拿到的书目记录号
		String bookrecno = "";
		String callno = "";
	
		StringBuffer errorAllBookrecno = new StringBuffer();   //记录所有错误的书目记录号
		
		String marcCountent = "";
		marcUtil marc = null;
		int wrong = 0; 
		System.out.println("outsql:"+sql);

		int total = 0;
		int pagerows = 50000;
		int pages = 1;
		int curpage = 0;
		
		try{
			// Counts the scoped rows with the scope query wrapped as a subquery.
			String countsql = "select count(*) ";
			countsql += " from ("+sql+")";
			System.out.println("countsql:"+countsql);
			String tmpS = DbUtil.sqlSELECT(con,countsql);
			total = Integer.parseInt(tmpS);
			// Page count is total divided by pagerows, rounded up: total 120000 gives 2 full pages
			// plus 1, so 3 pages.
			pages = total / pagerows;
			if(total % pagerows > 0 ) pages = pages + 1;
			System.out.println("total:"+total+",总分次数："+pages);
		}catch(Exception e){
			System.out.println("导出计算总数等异常："+e.toString());
		}
		 if (total <= 0) return;
		 // Remembers the caller's connection so that only connections taken from DbConnectionCache
		 // are ever closed here.
		 Connection callerCon = con;
		 
		 for(curpage=0; curpage<pages; curpage++){

			// Windows the scope query with rownum: curpage 1 keeps rows with rn in (50000,
			// 100000].
			String newSql = "select bookrecno from (";
			newSql += "select bookrecno,rownum rn from ("+sql+") ";
			newSql += " where rownum <= "+(curpage+1)*pagerows;
			newSql += ") where rn > "+curpage*pagerows;
			// The last page is capped at total; with total 120000, curpage 2 keeps rn in (100000,
			// 120000].
			if(curpage == pages-1){
				newSql = "select bookrecno from (";
				newSql += "select bookrecno,rownum rn from ("+sql+") ";
				newSql += " where rownum <= "+total;
				newSql += ") where rn > "+curpage*pagerows;
			}
			try{
				System.out.println("outnewSql"+curpage+":"+sql);
				try {
					// Each page gets a fresh connection from DbConnectionCache. On the first page
					// con is still the caller's and is not closed; on later pages the previous
					// cache connection is closed first. Failures are printed, not rethrown.
					if(con != callerCon) con.close();
					con = DbConnectionCache.getInstance().getConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// holding_s is shared by every record on the page through addHoldField and
				// addCallNOField, which close only their result sets; both statements are closed
				// in the finally block.
				holding_s = con.createStatement();
				s = con.createStatement();
				r = s.executeQuery(newSql);
				
				while(r.next()){
					// Logs progress every 500 records, including before the first one.
					if(totalNum % 500 == 0){
						System.out.println("进度："+totalNum+"|失败："+errorNum+"|成功："+okNum);
					}
					try{
						bookrecno = r.getString(1);
						marc = new marcUtil(con,bookrecno,"biblios");
						// dueType "1" keeps only the listed fields; any other value deletes the
						// listed fields.
						if(dueType!=null && dueType.equals("1")){
							//只保留指定字段
							if(fieldStr!=null&&!fieldStr.equals("")){
								// Keep mode with a "]]"-separated list: "200]]210]]606" keeps 200,
								// 210, 606 and 000. Entries not exactly three characters long are
								// ignored.
								if(fieldStr.indexOf("]]")!=-1){
									String[] arr = fieldStr.split("]]");
									HashMap<String, String> map = new HashMap<String, String>();
									for(int i=0,len=arr.length;i<len;i++){
										if(arr[i].length()==3 && !map.containsKey(arr[i])){
											map.put(arr[i], "");
										}
									}
									BulkTable bt = marc.getFldBT();
									String tmpName = "";
									for(int i=0;i<bt.getRowCounts();i++){
										tmpName = (String)bt.getValue(i, "name");
										if(!"000".equals(tmpName) && !map.containsKey(tmpName)){
											marc.delField(tmpName);
										}
									}
								}else{
									// A single tag without "]]" keeps only that exact tag plus
									// 000.
									BulkTable bt = marc.getFldBT();
									String tmpName = "";
									for(int i=0;i<bt.getRowCounts();i++){
										tmpName = (String)bt.getValue(i, "name");
										if(!"000".equals(tmpName) && !fieldStr.equals(tmpName)){
											marc.delField(tmpName);
										}
									}
								}
							}
						}else{
							//删除指定字段
							if(fieldStr!=null&&!fieldStr.equals("")){
								// Delete mode: "801]]905" deletes 801 and 905; a single tag
								// deletes just that one.
								if(fieldStr.indexOf("]]")!=-1){
									String[] arr = fieldStr.split("]]");
									for(int i=0;i<arr.length;i++){
										marc.delField(arr[i]);
									}
								}else{
									marc.delField(fieldStr);
								}
							}
						}
						//生成__000字段即书目记录号
						if(isOutbookrecno.equals("true")){
							Vector v = marc.getFieldVector("000");
							if(!v.isEmpty()){
								marc.delField("000");
							}
							BulkTable bulktable = new BulkTable();
							RowHash rowhash = new RowHash();
							rowhash.put("marcNameAdd","000");
							rowhash.put("marcIdxAdd", "  ");
							rowhash.put("marcValueAdd",bookrecno);
							rowhash.put("isNewField", "0");
							bulktable.putValueByRow(rowhash);
							BulkTable marcFieldBt = compose_marc.marcAddField_pre(marc.getFldBT(),bulktable);
							marc.setFldBT(marcFieldBt);
						}
						if(marc != null && marc.isRight()){
							if(checked){ //附加馆藏字段
								// The export limit is passed on, so its where-clause also filters
								// which holdings become fields.
								marcCountent = addHoldField(marc,holding_s,holding_r,bookrecno,marcCode,checked,retFormat,limit,isOutCallno,character);
							}else {
								if(isOutCallno.equals("true")){//附加索书号字段
									marcCountent = addCallNOField(marc,holding_s,holding_r,bookrecno,limit,character);
								}else{ //只导出书目
									if(character.equals("GBK")){
										marcCountent =marc.mergMarc(marc.getFldBT(),"GBK");
									}else{
										marcCountent =marc.mergMarc(marc.getFldBT(),character);
									}
								}
							}
							// An empty result from the helpers means an exception occurred there;
							// the record number is added to the "|"-separated error list.
							if(marcCountent.equals("")){
								errorNum++;
								errorAllBookrecno.append(bookrecno+"|");
							}else{
								// Each record ends with a newline and is encoded in character; an
								// unsupported charset name throws and ends the page.
								marcCountent = marcCountent + "\n";
								servletOut.write(marcCountent.getBytes(character));
								okNum++;
							}
						}else{
							errorNum++;
							errorAllBookrecno.append(bookrecno+"|");
						}

						totalNum++;
					}catch (SQLException e) {
						wrong ++ ;
						System.out.println("outMarcsqlEXCEL:"+bookrecno);
						e.printStackTrace();
						errorAllBookrecno.append(bookrecno+"|");
						if(wrong>100){
							throw new SQLException (e);
						}
					}
				}
			   }catch (SQLException e) {
				e.printStackTrace();
			   }
			   catch(IOException ioe){
				ioe.printStackTrace();
			   }
			   catch(Exception e)
			   {
				e.printStackTrace();
			   }finally{
			 	try {
					// Closes the per-page result set and statements, then logs the running totals
					// and the error list.
					r.close();
					holding_s.close();
					s.close();
					System.out.println("完成："+totalNum+"|失败："+errorNum+"|成功："+okNum);
					System.out.println(errorAllBookrecno.toString());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			   }
		}
		// Closes the last connection taken from the cache; the caller's connection is left open.
		if(con != callerCon){
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

		/**
	     * 批量套录-导出marc工具
	     * @param con 数据库连接
	     * @param fieldStr 多个删除字段
	     * @return String
	     * */
		public String doMarcOutBatch(Connection con,String file,String dirPath,String isOutOnlyhold,String limit0,String limit,String exptype,String isISBN13,String booktype,boolean checked,String retFormat,String fieldStr,String isOutCallno,String isOutbookrecno,String character){
			// Holds the XML summary returned to the caller.
			String outStrs = "";
			FileInputStream is = null;
			BufferedReader br = null;
			
			//导出的数据
			FileOutputStream os = null;
			OutputStreamWriter ow = null;
			//结果文件
			FileOutputStream osResult = null; 
			OutputStreamWriter owResult = null;
			//没有找到记录的行
			FileOutputStream osFail = null;
			OutputStreamWriter owFail = null;
			
			int total = 0;
			int success = 0;
			int same = 0;
			int fail = 0;

			String sql = "";
			Statement holding_s = null;
			ResultSet holding_r = null;
            Statement s = null;
			ResultSet r = null;
			//拿到的书目记录号
			String bookrecno = "";
			
			String marcCountent = "";
			marcUtil marc = null;
			
			// The current time in milliseconds gives the three output files in dirPath a shared
			// suffix.
			long time = (new Date()).getTime();
			
			String outfile = "expMarc"+time + ".txt";
			String resultfile = "result"+time + ".txt";
			String failfile = "fail"+time + ".txt";
			try{
				is = new FileInputStream(file);
				// The uploaded file is read in character and its output is written in the same
				// charset; each line is one ISBN or title.
				br = new BufferedReader(new InputStreamReader(is,character));
				
				os = new FileOutputStream(dirPath+"/"+outfile);
				ow = new OutputStreamWriter(os,character);
				
				osResult = new FileOutputStream(dirPath+"/"+resultfile);
				owResult = new OutputStreamWriter(osResult,character);
				
				osFail = new FileOutputStream(dirPath+"/"+failfile);;
				owFail = new OutputStreamWriter(osFail,character);
				
				holding_s = con.createStatement();
			    s = con.createStatement();
			    
			    String lineStr = "";
			    String oldLineStr = "重复读数据";
			    // total counts every line; a line equal to the previous one is counted as same and
			    // skipped, so only adjacent repeats are caught: lines A, A, B, A give same 1.
			    // oldLineStr starts with fixed text that no input line is expected to match.
			    while((lineStr=br.readLine())!=null){
			    	total ++;
			    	if(lineStr.equals(oldLineStr)){
			    		same++;
			    		continue;
			    	}
			    	oldLineStr = lineStr;
			    	
			    	String existSql = "";
			    	// exptype "isbn" searches bib_isbnidx; anything else matches the exact title
			    	// in bib_titidx. Both compare in upper case with single quotes doubled.
			    	if(exptype.equals("isbn")){
			    		String isbn = Isbn.trim_(lineStr);	//去掉空格等字符
						// With isISBN13 "1" the converted form is searched too: a 13-character
						// ISBN is converted to 10, a 10-character one to 13 with prefix 977 when
						// booktype is "2", else 978. Other lengths or conversion errors leave
						// isbn_ empty, so only the original is searched.
						if (isISBN13!=null && isISBN13.equals("1")) { //同时按转换后的ISBN查找
							String isbn_ = "";
							try{
								if(isbn.length()==13){
									isbn_ = Isbn.change_ISBN13_to_ISBN10_trim(isbn);
								}else if(isbn.length()==10){
									if(booktype!=null && booktype.equals("2")){
										isbn_ = Isbn.change_ISBN10_to_ISBN13_trim(isbn,"977");//期刊以“977”开头
									}else{
										isbn_ = Isbn.change_ISBN10_to_ISBN13_trim(isbn,"978");
									}
								}
							}catch(Exception e){
								System.out.println("isbn:"+isbn);
							}
							if(isbn_.equals("")){
								existSql = "select bookrecno from bib_isbnidx where upper(isbn)='"+isbn.toUpperCase().replace("'", "''")+"'";
							}else{
								existSql = "select bookrecno from bib_isbnidx where upper(isbn) in('"+isbn.toUpperCase().replace("'", "''")+"','"+isbn_.toUpperCase().replace("'", "''")+"')";
							}
						}else{
							existSql = "select bookrecno from bib_isbnidx where upper(isbn)='"+isbn.toUpperCase().replace("'", "''")+"'";
						}
			    	}else{
			    		existSql = "select bookrecno from bib_titidx where upper(title)='"+lineStr.toUpperCase().replace("'", "''")+"'";
			    	}
			    	
			    	// limit0 filters biblios z and is used only if it contains "where"; then the
			    	// match becomes an extra "and" condition.
			    	if(limit0.indexOf("where")!=-1){
			    		existSql = "select z.bookrecno from biblios z "+limit0+" and z.bookrecno in("+existSql+")" ;
			    	}else{
			    		existSql = "select z.bookrecno from biblios z  where z.bookrecno in("+existSql+")" ;
			    	}

			    	// isOutOnlyhold "1" keeps only matched records that have holdings passing
			    	// limit.
			    	if(isOutOnlyhold!=null && isOutOnlyhold.equals("1")){
			    		if(limit.indexOf("where")!=-1){
			    			sql = "select distinct hld.bookrecno from holding hld "+limit+" and hld.bookrecno in ("+existSql+")";
			    		}else{
			    			sql = "select distinct hld.bookrecno from holding hld where hld.bookrecno in ("+existSql+")";
			    		}
			    	}else{
			    		sql = existSql;
			    	}

				    r = s.executeQuery(sql);

				    String bookrecnoStr = "";
				    // Counters are per input line and feed its line in the result file.
				    int totalNum = 0;
				    int errorNum = 0;
				    int okNum = 0;
				    
					while(r.next()){
						totalNum ++ ;
						bookrecno = r.getString(1);
						marc = new marcUtil(con,bookrecno,"biblios");
						
							// Same delete mode as doMarcOut; this method has no keep-only mode.
							if(fieldStr!=null&&!fieldStr.equals("")){
								if(fieldStr.indexOf("]]")!=-1){
									String[] arr = fieldStr.split("]]");
									for(int i=0;i<arr.length;i++){
										marc.delField(arr[i]);
									}
								}else{
									marc.delField(fieldStr);
								}
							}

						//生成__000字段即书目记录号
						if(isOutbookrecno.equals("true")){
							Vector v = marc.getFieldVector("000");
							if(!v.isEmpty()){
								marc.delField("000");
							}
							BulkTable bulktable = new BulkTable();
							RowHash rowhash = new RowHash();
							rowhash.put("marcNameAdd","000");
							rowhash.put("marcIdxAdd", "  ");
							rowhash.put("marcValueAdd",bookrecno);
							rowhash.put("isNewField", "0");
							bulktable.putValueByRow(rowhash);
							BulkTable marcFieldBt = compose_marc.marcAddField_pre(marc.getFldBT(),bulktable);
							marc.setFldBT(marcFieldBt);
						}

						if(marc != null && marc.isRight()){
							if(checked){ //附加馆藏字段
								// The holding field tag is fixed to 908 here.
								marcCountent = addHoldField(marc,holding_s,holding_r,bookrecno,"908",checked,retFormat,limit,isOutCallno,character);
							}else {
								if(isOutCallno.equals("true")){//附加索书号字段
									marcCountent = addCallNOField(marc,holding_s,holding_r,bookrecno,limit,character);
								}else{ //只导出书目
									if(character.equals("GBK")){
										marcCountent =marc.mergMarc(marc.getFldBT(),"GBK");
									}else{
										marcCountent =marc.mergMarc(marc.getFldBT(),character);
									}
								}
							}

							if(marcCountent.equals("")){
								errorNum++;//marc记录非正常
							}else{
								marcCountent = marcCountent + "\n";
								ow.write(marcCountent);
								okNum++;
								if(!bookrecnoStr.equals("")){
									bookrecnoStr += ","+bookrecno;
								}else{
									bookrecnoStr = bookrecno;
								}
							}
						}else{
							errorNum++;//marc记录非正常
						}
					}
					// A line succeeds if at least one of its records was written; otherwise the
					// line goes to the fail file with CRLF.
					if(okNum>0){
						success++;	//成功个数
					}else{
						fail++;		//失败个数
						owFail.write(lineStr+"\r\n");
					}

					// One result line per distinct input line: hits found, records written,
					// records failed, and the written record numbers joined with commas.
					owResult.write(lineStr+",查重到:"+totalNum+",成功套录:"+okNum+",失败:"+errorNum+",成功套录书目记录号:"+bookrecnoStr+"\r\n");
			    }
			    ow.flush();
			    owFail.flush();
			    owResult.flush();
			    //处理完后删除上传的文件
			    File delFile = new File(file);
			    if(delFile.isFile()){
			    	delFile.delete();
			    }

			   }catch (SQLException e) {
				e.printStackTrace();
			   }
			   catch(IOException ioe){
				ioe.printStackTrace();
			   }
			   catch(Exception e)
			   {
				e.printStackTrace();
			   }finally{
			 	try {
			 		// Writers are closed before their streams, which flushes any buffered text.
			 		ow.close();
			 		os.close();
			 		
			 		owFail.close();
			 		osFail.close();
			 		
			 		owResult.close();
			 		osResult.close();
			 		
			 		br.close();
			 		is.close();
			 		
					if(r != null){
						r.close();
					}
					holding_s.close();
					s.close();
					System.out.println("完成："+total+"|重复："+same+"|失败："+fail+"|成功："+success);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			   }

			// The summary is returned even after an exception; its counts cover only the lines
			// read until then.
			outStrs += "<ROWSET>\n";
			outStrs += "<OUTFILE>"+outfile+"</OUTFILE>\n";  //导出数据的文件
			outStrs += "<RESULTFILE>"+resultfile+"</RESULTFILE>\n";  //结果文件
			outStrs += "<FAILFILE>"+failfile+"</FAILFILE>\n";  //失败文件
			outStrs += "<TOTAL>"+total+"</TOTAL>\n";
			outStrs += "<SAME>"+same+"</SAME>\n";
			outStrs += "<SUCCESS>"+success+"</SUCCESS>\n";
			outStrs += "<FAIL>"+fail+"</FAIL>\n";
			outStrs += "</ROWSET>";
			return outStrs;
		}

        public void splitDelField(String str){
            if(str.indexOf("]]")!=-1){
                String[] arr = str.split("]]");
                for(int i=0;i<arr.length;i++){
                	str = arr[i];
               }
            }
        }

        /**
         * 按retFormat（字段子字段]...[列名]...）生成馆藏字段
         * */
        public void setholdFormat(String sql,Statement s,ResultSet r,String ret,String sDL_1,BulkTable conditionBt){
        	String barcode = "";
    		String bookrecno = "";
    		String curlib = "";
    		String checkrecno = "";
    		String state = "";
    		String callno = "";

	    	StringBuffer tmpValue = new StringBuffer();

        	// The three retCol arrays are replaced by split results. marcCode and marcName have
        	// one slot per holding column, and only the first 24 slots are used.
        	String[] retCol =new String[30];
        	String[] retCol1 =new String[30];
        	String[] retCol2 =new String[30];

        	String[] marcCode =new String[30];
        	String[] marcName =new String[30];

        	// ret must look like "codes[columns": "908a]908f][barcode]callno]" gives retCol1
        	// {"908a","908f"} and retCol2 {"barcode","callno"}, paired by position. Without "["
        	// retCol[1] does not exist, and retCol1 needs at least as many entries as retCol2.
        	retCol = ret.split("\\[");
        	retCol1= retCol[0].split("\\]");
    	  	retCol2= retCol[1].split("\\]");

    	  	// Every slot starts as "false", so columns not named in the template are skipped.
    	  	for (int k = 0; k < marcName.length; k++){
    	  		marcName[k] = "false";
    	  	}
    	  	// The slot chosen by column name equals its result-set position minus one; batchno,
    	  	// column 25, has no slot and cannot be mapped by a template.
    	  	for (int i = 0; i < retCol2.length; i++){
    	  		if (retCol2[i].equals("barcode")){
    	  			marcCode[0] = retCol1[i];
    	  			marcName[0] = "true";
    	  		}
    	  		if (retCol2[i].equals("bookrecno")){
    	  			marcCode[1] = retCol1[i];
    	  			marcName[1] = "true";
    	  		}
    	  		if (retCol2[i].equals("curlib")){
    	  			marcCode[2] = retCol1[i];
    	  			marcName[2] = "true";
    	  		}
    	  		if (retCol2[i].equals("checkrecno")){
    	  			marcCode[3] = retCol1[i];
    	  			marcName[3] = "true";
    	  		}
    	  		if (retCol2[i].equals("state")){
    	  			marcCode[4] = retCol1[i];
    	  			marcName[4] = "true";
    	  		}
    	  		if (retCol2[i].equals("callno")){
    	  			marcCode[5] = retCol1[i];
    	  			marcName[5] = "true";
    	  		}
    	  		if (retCol2[i].equals("orglib")){
    	  			marcCode[6] = retCol1[i];
    	  			marcName[6] = "true";
    	  		}
    	  		if (retCol2[i].equals("curlocal")){
    	  			marcCode[7] = retCol1[i];
    	  			marcName[7] = "true";
    	  		}
    	  		if (retCol2[i].equals("mediatype")){
    	  			marcCode[8] = retCol1[i];
    	  			marcName[8] = "true";
    	  		}
    	  		if (retCol2[i].equals("singleprice")){
    	  			marcCode[9] = retCol1[i];
    	  			marcName[9] = "true";
    	  		}
				if (retCol2[i].equals("volinfo")){
					marcCode[10] = retCol1[i];
					marcName[10] = "true";
				}
				if (retCol2[i].equals("volnum")){
					marcCode[11] = retCol1[i];
					marcName[11] = "true";
				}
				if (retCol2[i].equals("memoinfo")){
					marcCode[12] = retCol1[i];
					marcName[12] = "true";
				}
				if (retCol2[i].equals("countsign")){
					marcCode[13] = retCol1[i];
					marcName[13] = "true";
				}
				if (retCol2[i].equals("bindinfo")){
					marcCode[14] = retCol1[i];
					marcName[14] = "true";
				}
				if (retCol2[i].equals("regno")){
					marcCode[15] = retCol1[i];
					marcName[15] = "true";
				}
				if (retCol2[i].equals("regdate")){
					marcCode[16] = retCol1[i];
					marcName[16] = "true";
				}
				if (retCol2[i].equals("totalprice")){
					marcCode[17] = retCol1[i];
					marcName[17] = "true";
				}
				if (retCol2[i].equals("vendorno")){
					marcCode[18] = retCol1[i];
					marcName[18] = "true";
				}
				if (retCol2[i].equals("budgetno")){
					marcCode[19] = retCol1[i];
					marcName[19] = "true";
				}
				if (retCol2[i].equals("cirtype")){
					marcCode[20] = retCol1[i];
					marcName[20] = "true";
				}
				if (retCol2[i].equals("indate")){
					marcCode[21] = retCol1[i];
					marcName[21] = "true";
				}
				if (retCol2[i].equals("booksource")){
					marcCode[22] = retCol1[i];
					marcName[22] = "true";
				}
				if (retCol2[i].equals("orglocal")){
					marcCode[23] = retCol1[i];
					marcName[23] = "true";
				}
    		  }
	      try
	      {
	        	// Runs addHoldField's query, so column positions match the slots above.
	        	r = s.executeQuery(sql);

	        	while(r.next())
	        	{
	        		tmpValue = new StringBuffer();
	        		barcode = trim_null(r.getString(1));
	                if(marcName[0].equals("true")){
	                	// substring(3) drops the three-character tag and keeps the subfield code:
	                	// "908a" gives "a". Mapped columns are written even when empty, unlike in
	                	// the fixed mapping.
	                	tmpValue.append(sDL_1).append(marcCode[0].substring(3)).append(barcode);
	    			}
	    			bookrecno = trim_null(r.getString(2));
	                if(marcName[1].equals("true")){
	                	tmpValue.append(sDL_1).append(marcCode[1].substring(3)).append(bookrecno);
	    			}
	    			curlib = trim_null(r.getString(3));
	                if(marcName[2].equals("true")){
	                	tmpValue.append(sDL_1).append(marcCode[2].substring(3)).append(curlib);
	    			}
	    			checkrecno = trim_null(r.getString(4));
	                if(marcName[3].equals("true")){
	                	tmpValue.append(sDL_1).append(marcCode[3].substring(3)).append(checkrecno);
	    			}
				    state = trim_null(r.getString(5));
				    if(marcName[4].equals("true")){
				    	tmpValue.append(sDL_1).append(marcCode[4].substring(3)).append(state);
	                }
				    callno= trim_null(r.getString(6));
				     if(marcName[5].equals("true")){
				    	 tmpValue.append(sDL_1).append(marcCode[5].substring(3)).append(callno);
				    	 //给905字段赋值
				    	 temCallno.append(sDL_1);
				    	 temCallno.append("f");
				    	 temCallno.append(callno);
				    	 callnoStr = temCallno.toString();
				    	 temCallno.delete(0, temCallno.length());

				     }
					String orglib = trim_null(r.getString(7));
				    if(marcName[6].equals("true")){
				    	tmpValue.append(sDL_1).append(marcCode[6].substring(3)).append(orglib);
				    }
					String curlocal = trim_null(r.getString(8));
					if(marcName[7].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[7].substring(3)).append(curlocal);
					}
					String mediatype = trim_null(r.getString(9));
					if(marcName[8].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[8].substring(3)).append(mediatype);
					}
					String singleprice = trim_null(r.getString(10));
					if(marcName[9].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[9].substring(3)).append(singleprice);
					}
					String volinfo = trim_null(r.getString(11));
					if(marcName[10].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[10].substring(3)).append(volinfo);
					}
					String volnum = trim_null(r.getString(12));
					if(marcName[11].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[11].substring(3)).append(volnum);
					}
					String memoinfo = trim_null(r.getString(13));
					if(marcName[12].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[12].substring(3)).append(memoinfo);
					}
					String countsign = trim_null(r.getString(14));
					if(marcName[13].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[13].substring(3)).append(countsign);
					}
					String bindinfo = trim_null(r.getString(15));
					if(marcName[14].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[14].substring(3)).append(bindinfo);
					}
					String regno = trim_null(r.getString(16));
					if(marcName[15].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[15].substring(3)).append(regno);
					}
					String regdate = trim_null(r.getString(17));
					if(marcName[16].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[16].substring(3)).append(regdate);
					}
					String totalprice = trim_null(r.getString(18));
					if(marcName[17].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[17].substring(3)).append(totalprice);
					}
					String vendorno = trim_null(r.getString(19));
					if(marcName[18].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[18].substring(3)).append(vendorno);
					}
					String budgetno = trim_null(r.getString(20));
					if(marcName[19].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[19].substring(3)).append(budgetno);
					}
					String cirtype = trim_null(r.getString(21));
					if(marcName[20].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[20].substring(3)).append(cirtype);
					}
					String indate = trim_null(r.getString(22));
					if(marcName[21].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[21].substring(3)).append(indate);
					}
					String booksource = trim_null(r.getString(23));
					if(marcName[22].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[22].substring(3)).append(booksource);
					}
					String orglocal = trim_null(r.getString(24));
					if(marcName[23].equals("true")){
						tmpValue.append(sDL_1).append(marcCode[23].substring(3)).append(orglocal);
					}

					// The tag comes from barcode's code when barcode is mapped, else from the
					// first template code: "908a]908f][barcode]callno]" gives 908. All mapped
					// columns of a row go into one field with that tag, and rows with no content
					// add no field.
					String marcCodeName = "";
					if(!tmpValue.toString().equals("")){
						if(marcCode[0]==null){
							if(retCol1[0]!=null && retCol1[0].length()>=3){
								marcCodeName = retCol1[0].substring(0,3);
							}
						}else{
							marcCodeName = marcCode[0].substring(0,3);
						}
					}

					if(!marcCodeName.equals("")){
						RowHash rowhash = new RowHash();
		       		    rowhash.put("marcNameAdd",marcCodeName);
		       		    rowhash.put("marcIdxAdd", "  ");
		       		    rowhash.put("marcValueAdd",tmpValue.toString() );
		       		    rowhash.put("isNewField", "1");
		       		    conditionBt.putValueByRow(rowhash);
					}


	        	}
		  }
	     catch (SQLException e)
	      {
		// SQL errors are printed; rows already added stay in conditionBt and are still merged by
		// addHoldField.
		e.printStackTrace();
	      }
       }
 }
