package com.selledor.utils;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 将记录格式的MARC写入 数据库中
 * */
public class marcUtil {

    /*记录号*/
	String bookrecno="";
    String createman = "";
    String mType = "CNMARC";
    String bType = "1";
    boolean exist = false;
   
    boolean isbnPrimary = false; ///检查标准号时 ISBN号是否优先与其它字段
    boolean isOrderFindbook = false; ///订购时检查 是否全文核对

    String sContent = ""; ///原文
   
    BulkTable uniBT = new BulkTable();
    BulkTable idxBT = new BulkTable();

    /**
     * 插入中间表记录，并写入其字段和索引
     * @return 0为成功 -1为异常
     * */
    public String insMid(java.sql.Connection conn)throws SQLException {
        PreparedStatement stmt = null;
        boolean bCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String sql = "";
        try {
            bookrecno =DbUtil.sqlSELECT(conn, "select middles_sq.nextval from dual");
            setBookRecno(bookrecno);
            sql = new StringBuilder(" insert into middles ( bookrecno, marccontent")
	      		.append(",marcformat,booktype,entryman) values ( ")
	      		.append(bookrecno)
	      		.append(", ?, ?, ?, ?)")
	      		.toString();
            stmt = conn.prepareStatement(sql);
            stmt.setCharacterStream (1,new StringReader(sContent),sContent.length());
            stmt.setString(2, mType);
            stmt.setString(3, bType);
            stmt.setString(4, createman);
            stmt.execute();
            stmt.close();
            //插入域的字段
            preparedUniFld(conn, "middles");
            //插入分类索引值
            String autIDX,claIDX,ctrlIDX,isbnIDX,ordIDX,pubIDX,subIDX,titIDX,uniIDX,shelfnoIDX;
            autIDX = (String)idxBT.getValue(0,"autidx");      //author
            claIDX = (String)idxBT.getValue(0,"claidx");      //classno
            ctrlIDX = (String)idxBT.getValue(0,"ctrlidx");    //ctrlno
            isbnIDX = (String)idxBT.getValue(0,"isbnidx");    //isbn
            ordIDX = (String)idxBT.getValue(0,"ordidx");      //orderno
            pubIDX = (String)idxBT.getValue(0,"pubidx");      //publisher
            subIDX = (String)idxBT.getValue(0,"subidx");      //subject
            titIDX = (String)idxBT.getValue(0,"titidx");      //title
            uniIDX = (String)idxBT.getValue(0,"uniidx");      //unionno
            shelfnoIDX = (String)idxBT.getValue(0,"shelfnoidx");      //shelfno
            prepareFieldIDX(conn, "AUTHOR","MID_AUTIDX", autIDX);
            prepareFieldIDX(conn, "CLASSNO","MID_CLAIDX", claIDX);
            prepareFieldIDX(conn, "CTRLNO","MID_CTRLIDX", ctrlIDX);
            prepareFieldIDX(conn, "ISBN","MID_ISBNIDX", isbnIDX);
            prepareFieldIDX(conn, "ORDERNO","MID_ORDIDX", ordIDX);
            prepareFieldIDX(conn, "PUBLISHER","MID_PUBIDX", pubIDX);
            prepareFieldIDX(conn, "SUBJECT","MID_SUBIDX", subIDX);
            prepareFieldIDX(conn, "TITLE","MID_TITIDX", titIDX);
            prepareFieldIDX(conn, "UNIONNO","MID_UNIIDX", uniIDX);
            prepareFieldIDX(conn, "SHELFNO","MID_SHELFNOIDX", shelfnoIDX);
            conn.commit();
        } catch(SQLException  sqle){
            System.out.println(sqle);
            conn.rollback();
            return "-1";
        } finally {
            try {
                if (stmt != null) stmt.close();
                conn.setAutoCommit(bCommit);
            } catch(Exception e){
                // 关闭或恢复自动提交失败时忽略
            }
        }
        return "0";
    }
    
    
    /*提取字段的值
       优先提取isbn/issn,
    */
    private String[] getIsbn(){
    	String _colname = "";
    	String _colname_last = "";
    	String col_val = "isbn";
    	String get_value = "";
    	String isbn_col = (String)uniBT.getValue(0,"isbn");
    	String issn_col = (String)uniBT.getValue(0,"issn");
    	if((isbn_col!=null&&!isbn_col.equals(""))||(issn_col!=null&&!issn_col.equals(""))){
    		_colname = isbn_col;
        	if(isbn_col.length()>4){
        		_colname_last = _colname.substring(4);
        		get_value = getDAT(getFirstVAL(isbn_col.substring(0,3)),_colname_last);
	        }else{
	        	get_value = getFirstVAL(isbn_col.substring(0,3));
	  		}
    			if(get_value==null||get_value.equals("")){
	    		col_val = "issn";
	    		_colname = issn_col;
	    		if(issn_col.length()>4){
	    			_colname_last = issn_col.substring(4);
	    			get_value = getDAT(getFirstVAL(issn_col.substring(0,3)),_colname_last);
	    		}else{
	    			get_value = getFirstVAL(issn_col.substring(0,3));
	    		}
    		}
    	}
    	String[] tmparr = null;
    	if(get_value!=null&&!get_value.trim().equals("")){
	   		tmparr = new String[]{col_val,_colname,get_value};
    	}else{
    		tmparr = new String[]{col_val,_colname};
    	}
    	return tmparr;
    }
    
    /*将 编目 录入的内码 转换成字段检索*/
    public String getMarcSubDat(String idxName){
    	if(idxName.length()==3){
    		return getFirstVAL(idxName);
    	}else if(idxName.length()==4){
    		return getDAT(getFirstVAL(idxName.substring(0,3)),idxName.substring(3));
    	}else if(idxName.length()==5){
    		return getDAT(getFirstVAL(idxName.substring(0,3)),idxName.substring(4));
    	}
    	return "";
    }
    /**
     * 根据马克思关键字段检查标准号
     * @param con 连接
     * @param marcIdxStr 检索配置
     * @return 1为存在 0为不存在-1为异常
     */
    public String isExistBibStandard(java.sql.Connection con,String marcIdxStr){
        exist = false;
        boolean isUsmarc = false;
        if ( mType.toUpperCase().equals("USMARC")) {
        	isUsmarc = true;
        }
        String sql = "";
        String recno = "";
        try {
        	String tmp_title = getTIT(getFirstVAL("200"),"200$a");
            String tmp_isbn = getDAT(getFirstVAL("010"),"a");
            String tmp_issn = getDAT(getFirstVAL("011"),"a");
            String tmp_orderno = getDAT(getFirstVAL("092"),"b");
            if ( mType.toUpperCase().equals("USMARC")) {
            	tmp_title = getTIT(getFirstVAL("245"),"245$a");
                tmp_isbn = getDAT(getFirstVAL("020"),"a");
                tmp_issn = getDAT(getFirstVAL("022"),"a");
            }
            if (tmp_title == null) tmp_title = "";
            if (tmp_isbn == null) tmp_isbn = "";
            if (tmp_issn == null) tmp_issn = "";
            if (tmp_orderno == null) tmp_orderno = "";
            tmp_title = tmp_title.replaceAll("'","''");
            tmp_isbn = tmp_isbn.replaceAll("'","''");
            tmp_issn = tmp_issn.replaceAll("'","''");
            tmp_orderno = tmp_orderno.replaceAll("'","''");
            getUFLD_Field("edition");
            String tmp_edition_value = getUFLD("edition");
            String tmp_edition_sql = "";
            if(marcIdxStr.indexOf("standardMore")>-1&&tmp_edition_value!=null&&!tmp_edition_value.equals("")){
            	tmp_edition_sql = new StringBuilder(" and edition='")
			            			.append(tmp_edition_value.replaceAll("'","''"))
			            			.append("'")
			            			.toString();
            }
            String is_isbn = "isbn";
            if (bType.equals("2")){
                if (tmp_issn.equals("") && tmp_orderno.equals("")){
                    return "0";
                }
                if ( tmp_title.equals("")) {
                    return "0";
                }
                   is_isbn = "issn";
                   tmp_isbn = tmp_issn;
                   if ( tmp_isbn.equals("") ) {
                      is_isbn = "orderno";
                      tmp_isbn = tmp_orderno;
                   }
            } else{
                if ( tmp_isbn.equals("") || tmp_title.equals("")) {
                	return "0";
                }
                is_isbn = "isbn";
            }
            String mType = this.mType.replaceAll("'","''");
            String bType = new StringBuilder("'").append(this.bType.replaceAll("'","''")).append("'").toString();
            if ( is_isbn.equals("isbn") && Isbn.trim_(tmp_isbn).length() == 13 ) {
	            if ( isbnPrimary )   {////isbn 优先
	               if (isUsmarc) {
	            	     sql =  new StringBuilder("select bookrecno from biblios where ")
	            	     .append( is_isbn ).append(" ='").append(tmp_isbn)
	            	     .append("'")
	            	     .append(" and title  like '").append(tmp_title).append("%'")
	            	     .append(tmp_edition_sql)
	             	     .append(" and MARCFORMAT = '").append(mType).append("'")
	             	     .append(" and BOOKTYPE   =  ").append( bType ).toString();
	            	     
	               } else {
	            	   sql = new StringBuilder("select bookrecno from biblios where ")
	            	           .append(is_isbn)
	            	           .append(" ='").append(tmp_isbn)
	            	           .append("'")
					           .append(" and title ='").append(tmp_title)
					           .append("'")
					           .append(tmp_edition_sql)
					           .append(" and MARCFORMAT = '").append(mType).append("'")
					           .append(" and BOOKTYPE   =  ").append( bType ).toString();
				   }
	            }else{
	                   if (isUsmarc) {
	                       sql =  new StringBuilder("select bookrecno from biblios where ")
	                               .append( is_isbn)
	                               .append(" in('").append(tmp_isbn)
	                               .append("','").append(Isbn.change_ISBN13_to_ISBN10(tmp_isbn))
	                               .append("')")
	                               .append(" and title like '").append(tmp_title).append("%'")
				            	   .append(tmp_edition_sql)
				            	   .append(" and MARCFORMAT = '").append(mType).append("'")
				            	   .append(" and BOOKTYPE   =  ").append( bType ).toString();
	                   } else {
	                       sql = new StringBuilder("select bookrecno from biblios where ")
					               .append( is_isbn)
					               .append(" in('").append(tmp_isbn)
					               .append("','").append(Isbn.change_ISBN13_to_ISBN10(tmp_isbn))
					               .append("')")
					               .append(" and title ='").append(tmp_title).append("'")
					               .append(tmp_edition_sql)
					               .append(" and MARCFORMAT = '").append(mType).append("'")
					               .append(" and BOOKTYPE   =  ").append( bType ).toString();
	                   }
	            }
            }else if (is_isbn.equals("isbn") && Isbn.trim_(tmp_isbn).length() == 10){
                   if (isbnPrimary) { //isbn 优先
                       if (isUsmarc){
                    	   sql = new StringBuilder("select bookrecno from biblios where ")
                    	   .append(is_isbn).append(" ='").append(tmp_isbn)
                    	   .append("'")
                    	   .append(" and title like '").append(tmp_title).append("%'")
                    	   .append(tmp_edition_sql)
                    	   .append(" and MARCFORMAT = '").append(mType).append("'")
                    	   .append(" and BOOKTYPE   =  ").append( bType ).toString();
                    	   
                       } else {
                    	   sql =new StringBuilder("select bookrecno from biblios where ")
                    	   .append(is_isbn).append(" ='").append(tmp_isbn)
                    	   .append("'").append(" and title ='").append(tmp_title).append("'")
					       .append(tmp_edition_sql)
					       .append(" and MARCFORMAT = '").append(mType).append("'")
					       .append(" and BOOKTYPE   =  ").append( bType ).toString();
                       }
                   } else {
                       if (isUsmarc){
		                	   sql = new StringBuilder("select bookrecno from biblios where ")
		                	   .append(is_isbn).append(" in('").append(tmp_isbn)
		                	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "978"))
		                	   
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "978"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "977"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "977"))
					    	   .append("')")
					    	   .append(" and title like '").append(tmp_title).append("%'")
					    	   .append(tmp_edition_sql)
					    	   .append(" and MARCFORMAT = '").append(mType).append("'")
					    	   .append(" and BOOKTYPE   =  ").append( bType).toString();
			           } else {
			        	   sql = new StringBuilder("select bookrecno from biblios where ")
					    	   .append(is_isbn).append(" in('").append(tmp_isbn)
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "978"))
					    	   
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "978"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13(tmp_isbn, "977"))
					    	   .append("','").append(Isbn.change_ISBN10_to_ISBN13_trim(tmp_isbn, "977"))
					    	   .append("')")
					    	   .append(" and title ='").append(tmp_title).append("'")
					           .append(tmp_edition_sql)
					           .append(" and MARCFORMAT = '").append(mType).append("'")
					           .append(" and BOOKTYPE   =  ")
					           .append( bType ).toString();
			           }
                   }
             }else{
                   if (isUsmarc) {
                	   sql =  new StringBuilder("select bookrecno from biblios where ")
                	   .append(is_isbn).append(" ='").append(tmp_isbn)
                	   .append("'").append(" and title like '").append(tmp_title).append("%'")
				       .append(tmp_edition_sql)
				       .append(" and MARCFORMAT = '").append(mType).append("'")
				       .append(" and BOOKTYPE   =  ").append( bType ).toString();
                	   
                   } else {
                	   sql =  new StringBuilder("select bookrecno from biblios where ")
											       .append(is_isbn).append(" ='").append(tmp_isbn)
											       .append("'")
											       .append(" and title ='").append(tmp_title).append("'")
											       .append(tmp_edition_sql)
											       .append(" and MARCFORMAT = '").append(mType).append("'")
											       .append(" and BOOKTYPE   =  ").append( bType ).toString();
                       
                   }
             }
        	 if( !isOrderFindbook ){ //此判断是去掉 订购查重 
                   sql = new StringBuilder(sql).append(" and ROWNUM<2").toString();
             }
        	 recno = DbUtil.sqlSELECT(con, sql);
        } catch(SQLException  sqle){
            System.out.println(sqle.toString());
            recno = "-1";
        }catch(Exception e){
            System.out.println(e.toString());
            recno = "-1";
        }
        if(recno.equals("-1")) return "-1";
        if(recno.equals("")) return "0";
        exist = true;
        setBookRecno(recno);
        return "1";
    }
    /**
     * 根据索类号精确匹配
     * @param callnoStr 索引号 String 
     * @param con 连接
     * @return 1为存在 0为不存在-1为异常
     */
    public String isExistCallno(java.sql.Connection con,String callnoStr){
    	String researchSql = new StringBuilder("select bookrecno from holding where upper(callno)='")
    			                   .append(callnoStr.toUpperCase().replaceAll("'","''"))
    			                   .append("' and rownum<2").toString();
        String recno = "";
        try{
        	recno = DbUtil.sqlSELECT(con, researchSql);
        } catch(SQLException  sqle){
            System.out.println(sqle.toString());
            recno = "-1";
        }
        if(recno.equals("-1")){
            return "-1";
        }
        if(recno.equals("")){
            return "0";
        }
        exist = true;
        setBookRecno(recno);
        return "1";
    }
    /**
     * 根据检索配置查重
     * @param con 连接
     * @param researchSign 检索配置
     * @return String 查重结果
     */
    public String isExistBibFree(Connection con,String researchSign)throws SQLException{
    	if(researchSign!=null&&!researchSign.equals("")){
    	if(researchSign.indexOf("_ISBN")!=-1){
    		isbnPrimary = true;
    		researchSign = researchSign.substring(0,researchSign.indexOf("_ISBN"));
    	}
    	if(researchSign.indexOf("]]")!=-1){
    		String marcIdxStr = researchSign.substring(0,researchSign.indexOf("]]"));
    		String logicCon = researchSign.substring(researchSign.indexOf("]]")+2);
    		if(marcIdxStr.split(";").length>2){ //加权核查
    			return isExistBibFreeMore(con, marcIdxStr, logicCon);
    		}else{ 
    			return isExistBibFree(con, marcIdxStr, logicCon);  //精确核查
    		}
    	}
    	return isExistBibFree(con, researchSign,"");
    	}else{
    		exist = false;
    		return "0";
    	}
    }
}
