package com.selledor.servlets;
import com.selledor.utils.DbUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.servlet.http.HttpServlet;

import oracle.xml.sql.OracleXMLSQLNoRowsException;

public final class Catalog extends HttpServlet {

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 分页生成书目记录的XML（含索书号及导航条）
	 * @param con
	 * @param sql
	 * @param xsl
	 * @param pagerows
	 * @param page
	 * @param libcode
	 * @param tablename
	 * @param isSerReg
	 * @return StringBuffer
	 */
	public static StringBuffer xmlAdmin_callno(Connection con,String sql,String xsl,int pagerows,int page,String libcode,String tablename,String isSerReg)
    {
		
		boolean isHasFrequence = false;
		if(sql.toLowerCase().indexOf("frequency")!=-1)
		{
			isHasFrequence = true;
		}
		boolean isHasmarctype = false;
		if(sql.toLowerCase().indexOf("marcformat,")!=-1)
		{
			isHasmarctype = true;
		}
		String xmlString = "";
		String xmlNavbar = "";
		int i=0;
		int pageNUM        = 0;
		int  totalNUM       = 0;
		String countsql	= "";
		
		String tmpS		= "";
		Statement st 		= null;
		ResultSet rs		= null;		
        StringBuffer sb    = new StringBuffer("");
		try{
            countsql = "select count(*) " + sql.substring ( sql.indexOf ( "from" ) );
            tmpS = DbUtil.sqlSELECT ( con, countsql );
			totalNUM	= new Integer(tmpS).intValue();
            
			st = con.createStatement();
			int big = (page+1) * pagerows;
			int small = page * pagerows;
			sql = "select * from (select ws.*,rownum rn from (" + sql + ") ws where rownum <= " + big +
			") where rn >= " + (small+ 1);
			rs = st.executeQuery(sql);
			
			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}
            String classno = "";
            String callno  = "";
            String getCallnoSql = "";
            String bookrecno	="";
            String shelfno = "";
			sb.append("<ROWSET>");
			while(rs.next()){   
				//起始记录

				bookrecno = rs.getString("bookrecno");
				sb.append("<ROW>");			
				sb.append("<BOOKRECNO>")	.append(xmlUtils.changeXMLToValue(bookrecno)).append("</BOOKRECNO>");
				sb.append("<ADDRESS>")		.append(xmlUtils.changeXMLToValue(rs.getString("address"))).append("</ADDRESS>");
				sb.append("<AUTHOR>")		.append(xmlUtils.changeXMLToValue(rs.getString("author"))).append("</AUTHOR>");
				//获得索书号并返回文档
				//对索书号进行操作 
                classno = rs.getString("classno");
                callno = ""; 
                if ( tablename.equals ( "biblios" ) ) {
                	if (isSerReg != null && isSerReg.equals("1")){
                		callno = getCallnoFromMarc(con, bookrecno, libcode);
                	}else{
                		if (sql.indexOf("hh.callno")!=-1){
                			callno = rs.getString("callno");
                		}
                		if(callno == null || callno.trim().equals("")){
	                		getCallnoSql = "select callno from holding where bookrecno='" + quoteLiteral(bookrecno) + "' and orglib='" 
	                				+ quoteLiteral(libcode) +"' and trim(callno) is not null and INDATE=(select max(indate) from holding where bookrecno='" + 
	                				quoteLiteral(bookrecno) +"' and orglib='" + quoteLiteral(libcode) + "' and trim(callno) is not null)  and rownum<2";
	                		callno = getCallno ( con, bookrecno, getCallnoSql,classno,libcode);
                		}
                	}
                    if ( callno.equals ( "" ) ) callno = classno;
                } else {
                    callno = classno;
                }

                if(isHasmarctype){
                	if(rs.getString("marcformat").toUpperCase().equals("CNMARC") && rs.getString("booktype").equals("2")){                		
                		shelfno = getShelfno(con,bookrecno,libcode,tablename);
                		if(shelfno.equals("")){
                			try{
                        		shelfno = rs.getString("shelfno");	                        		
	                        }catch(Exception e){
	                        	System.out.println(e.toString()+":sql:"+sql);
	                        }
                		}                		
                		sb.append("<SHELFNO>").append(xmlUtils.changeXMLToValue(shelfno)).append("</SHELFNO>");
                	}
                }
                sb.append("<CLASSNO>")		.append(xmlUtils.changeXMLToValue(callno)).append("</CLASSNO>"); 
				sb.append("<PUBDATE>")		.append(xmlUtils.changeXMLToValue (rs.getString("pubdate"))).append("</PUBDATE>");
				sb.append("<ISBN>")			.append(xmlUtils.changeXMLToValue(rs.getString("isbn"))).append("</ISBN>");
				sb.append("<LANGUAGE>")		.append(xmlUtils.changeXMLToValue(rs.getString("language"))).append("</LANGUAGE>");
				sb.append("<PAGE>")			.append(xmlUtils.changeXMLToValue(rs.getString("page"))).append("</PAGE>");
				sb.append("<PRICE>")		.append(xmlUtils.changeXMLToValue(rs.getString("price"))).append("</PRICE>");
				sb.append("<PUBLISHER>")	.append(xmlUtils.changeXMLToValue(rs.getString("publisher"))).append("</PUBLISHER>");
				sb.append("<BOOKSIZE>")		.append(xmlUtils.changeXMLToValue(rs.getString("booksize"))).append("</BOOKSIZE>");
				sb.append("<TITLE>")		.append(xmlUtils.changeXMLToValue(rs.getString("title"))).append("</TITLE>");
				sb.append("<SUBJECT>")		.append(xmlUtils.changeXMLToValue(rs.getString("subject"))).append("</SUBJECT>");
				if( tablename.equals("biblios") )
				{
					sb.append("<FINISH>")		.append(xmlUtils.changeXMLToValue(rs.getString("finish"))).append("</FINISH>");
				}
				sb.append("<ATTACHMENT>")	.append(xmlUtils.changeXMLToValue(rs.getString("attachment"))).append("</ATTACHMENT>");
				sb.append("<CONTROLNO>")			.append(xmlUtils.changeXMLToValue(rs.getString("controlno"))).append("</CONTROLNO>");
				sb.append("<ISSN>")			.append(xmlUtils.changeXMLToValue(rs.getString("issn"))).append("</ISSN>");
				sb.append("<ORDERNO>")		.append(xmlUtils.changeXMLToValue(rs.getString("orderno"))).append("</ORDERNO>");
				sb.append("<ORDERFOR>")		.append(xmlUtils.changeXMLToValue(rs.getString("orderfor"))).append("</ORDERFOR>");
				sb.append("<TYPE>")			.append(xmlUtils.changeXMLToValue(rs.getString("type"))).append("</TYPE>");
				sb.append("<UNIONNO>").append(xmlUtils.changeXMLToValue(rs.getString("unionno"))).append("</UNIONNO>");
				sb.append("<EDITION>").append(xmlUtils.changeXMLToValue(rs.getString("edition"))).append("</EDITION>");
				sb.append("<NOTES>").append(xmlUtils.changeXMLToValue(rs.getString("notes"))).append("</NOTES>");
			    if(sql.indexOf("sercore") >-1)
			    {
			    	sb.append("<SERCORE>").append(rs.getString("sercore").trim()).append("</SERCORE>");
			    }
				//添加结构化摘要描述SUMMARY字段
				sb.append("<SUMMARY>").append(xmlUtils.changeXMLToValue(rs.getString("summary"))).append("</SUMMARY>");


				if(isHasFrequence){
					sb.append("<FREQUENCY>").append(xmlUtils.changeXMLToValue(rs.getString("frequency"))).append("</FREQUENCY>");
				}
				if(isHasmarctype){
					sb.append("<MARCFORMAT>").append(xmlUtils.changeXMLToValue(rs.getString("marcformat"))).append("</MARCFORMAT>");
					sb.append("<BOOKTYPE>").append(xmlUtils.changeXMLToValue(rs.getString("booktype"))).append("</BOOKTYPE>");
				}
				//丛编题名取自MARC的225a子字段
				marcUtil marcutil = new marcUtil(con,bookrecno,"biblios");
				String seriesTitle = marcutil.getMarcSubDat("225a");
				sb.append("<SERIESTITLE>").append(xmlUtils.changeXMLToValue(seriesTitle)).append("</SERIESTITLE>");
				sb.append("</ROW>");
			} 
			//总导航条
			if (totalNUM%pagerows==0) {
				pageNUM = totalNUM/pagerows;
			} else {
				pageNUM = totalNUM/pagerows+1;
			}
			if (pageNUM > 50) {
				pageNUM = 50;
			}
			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>" 
					+ "\n<PAGES>" + pageNUM + "</PAGES>" 
					+ "\n<PAGEROWS>" + pagerows + "</PAGEROWS>"
					+ "\n<CURPAGE>" + page + "</CURPAGE>" ;
			for (i = 0 ; i < pageNUM ; i ++) {
				xmlNavbar = xmlNavbar + "\n<PAGE><NUM>" + (i+1) + "</NUM></PAGE>";
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";			
		 	sb.append(xmlNavbar).append("</ROWSET>");
        }catch(SQLException sqle){
			System.out.println("The method xmlAdmin_callno for class Catalog Throws SQLException:" + sqle.toString());
			
        }catch(OracleXMLSQLNoRowsException no)
        {
            return new StringBuffer("-1");
        }
        catch(Exception sqle)
		{
			System.out.println("callno:" + sqle.toString()); 
		}finally{
			try{
				rs.close();
			}catch(Exception e){}
			if (st != null) {
				try {
					st.close();
				}catch(SQLException closeSqle){
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + closeSqle.toString() );
				}
			}
		}
		return  sb;

    }
	public static StringBuffer xmlAdmin_callno_new(Connection con,String sql,String xsl,int pagerows,int page,String libcode,String tablename,String editbookrecno)
    {
		boolean isHasFrequence=false; //判断刊期字段
		if(sql.toLowerCase().indexOf("frequency")!=-1)
		{
			isHasFrequence=true;
		}

		String xmlString = "";
		String xmlNavbar = "";
		int pageNUM        = 0;
		int  totalNUM       = 0;
		String countsql	= "";
		
		String tmpS		= "";
		Statement st 		= null;
		ResultSet rs		= null;		
        StringBuffer sb    = new StringBuffer("");
		try{
            countsql = "select count(*) " + sql.substring ( sql.indexOf ( "from" ) );
            tmpS = DbUtil.sqlSELECT ( con, countsql );
			totalNUM	= new Integer(tmpS).intValue();
            
			st = con.createStatement();
			int big = (page+1) * pagerows;
			int small = page * pagerows;
			sql = "select * from (select ws.*,rownum rn from (" + sql + ") ws where rownum <= " + big +
			") where rn >= " + (small+ 1);
			rs = st.executeQuery(sql);
			
			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}
            String classno = "";
            String callno  = "";
            String getCallnoSql = "";
            String bookrecno	="";
			sb.append("<rows>");
			while(rs.next()){   
				//起始记录
				bookrecno = rs.getString("bookrecno");
				if(bookrecno.equals(editbookrecno)){
					continue;
				}
				sb.append("<row id=\"").append(bookrecno).append("\">");			
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("title"))).append("</cell>");
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("author"))).append("</cell>");
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("isbn"))).append(xmlUtils.changeXMLToValue(rs.getString("issn"))).append("</cell>");
				sb.append("<cell>").append(xmlUtils.changeXMLToValue(rs.getString("publisher"))).append("</cell>");
				//获得索书号并返回文档
				//对索书号进行操作 
                classno = rs.getString("classno");
                if ( classno == null ) classno = "";

                if ( tablename.equals ( "biblios" ) ) {
                    	getCallnoSql = "select callno from holding where bookrecno='" + quoteLiteral(bookrecno) + "' and orglib='" 
                				+ quoteLiteral(libcode) +"' and callno is not null and INDATE=(select max(indate) from holding where bookrecno='" + 
                				quoteLiteral(bookrecno) +"' and orglib='" + quoteLiteral(libcode) + "' and callno is not null)  and rownum<2";
                		callno = getCallno ( con, bookrecno, getCallnoSql,classno,libcode);
                    if ( callno.equals ( "" ) ) callno = classno;
                } else {
                    callno = classno;
                }
                sb.append("<cell>").append(xmlUtils.changeXMLToValue(callno)).append("</cell>");
                sb.append("<cell>").append(getMarctypeName(con,rs.getString("marcformat"),rs.getString("booktype"))).append("</cell>");
                sb.append("<cell>").append(rs.getInt("finish")==9?"审校":"未审校").append("</cell>");
                sb.append("<cell>").append(rs.getInt("finish")==9?(rs.getString("checkman")==null?"":rs.getString("checkman")):(rs.getString("catalogman")==null?rs.getString("createman"):rs.getString("catalogman"))).append("</cell>");
                sb.append("<cell>").append(bookrecno).append("</cell>");
				sb.append("</row>");
			} 
			sb.append(xmlNavbar).append("</rows>");
        }catch(SQLException sqle){
			System.out.println("The method xmlAdmin_callno_new for class Catalog Throws SQLException:" + sqle.toString());
        }catch(OracleXMLSQLNoRowsException no)
        {
            return new StringBuffer("-1");
        }finally{
			try{
				rs.close();
			}catch(Exception e){}
			if (st != null) {
				try {
					st.close();
				}catch(SQLException closeSqle){
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + closeSqle.toString() );
				}
			}
		}
		return  sb;
	}
}
