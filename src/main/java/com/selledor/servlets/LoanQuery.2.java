package com.selledor.servlets;

import com.selledor.utils.DbUtil;
import com.selledor.utils.xmlUtils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.servlet.http.HttpServlet;

import oracle.xml.sql.OracleXMLSQLNoRowsException;

public class LoanQuery extends HttpServlet{
		
	/**
	 * Runs the given query one page at a time and builds the result as an XML
	 * row set followed by a navigation bar.
	 */
	public static StringBuffer xmlAdmin_ReaderHQuery(
			Connection con, String sql, String xsl, int pagerows,
			int page) {
		String xmlString = "";
		String xmlNavbar = "";
		int pageNUM = 0;
		int totalNUM = 0;
		String countsql = "";
		String tmpS = "";
		Statement st = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		try {
			countsql = "select count(*) "
					+ sql.substring(sql.indexOf("from"));
			tmpS = DbUtil.sqlSELECT(con, countsql);
			totalNUM = new Integer(tmpS).intValue();
			sql = "select * from (select mm1.*,rownum as rnum from ("
					+ sql + ") mm1 where rownum <"
					+ ((page + 1) * pagerows)
					+ ") where rnum>=" + (page * pagerows);

			st = con.createStatement();
			rs = st.executeQuery(sql);

			if (totalNUM < page * pagerows) {
				page = totalNUM / pagerows;
			}

			boolean isBiblios = false;

			if (sql.indexOf("biblios") != -1) {
				isBiblios = true;
			}

			boolean isHolding = false;

			if (sql.indexOf("holding") != -1) {
				isHolding = true;
			}
			
			boolean islog_cirtype=false;
			if (sql.indexOf("log_cirtype") != -1) {
				islog_cirtype = true;
			}

			String bookrecno="";
			String logtype="";
			String typename="";
			String title="";
			String author="";
			String callno="";
			String barcode="";
			String orglib="";
			String orglocal="";
			String cirtype="";
			
			int i = 0;
			sb.append("<ROWSET>");
			while (rs.next()) {
				bookrecno="";
				 logtype="";
				 typename="";
				 callno="";
				 barcode="";
				 orglib="";
				 orglocal="";
				 cirtype="";
				 title="";
				author="";
				if(islog_cirtype){
					typename=rs.getString("typename");
				}else{
					typename=DbUtil.sqlSELECT(con, "select typename from log_cirtype where logtype='"+escapeLiteral(rs.getString("logtype"))+"' and rownum=1");
				}
				if(isBiblios){
					barcode=rs.getString("barcode");
					callno=rs.getString("callno");
					orglib=rs.getString("orglib");
					orglocal=rs.getString("orglocal");
					cirtype=rs.getString("cirtype");
					title=rs.getString("title");
					author=rs.getString("author");
					
				}else if(isHolding){
					
					
					
					bookrecno=rs.getString("bookrecno");
					barcode=rs.getString("barcode");
					callno=rs.getString("callno");
					orglib=rs.getString("orglib");
					orglocal=rs.getString("orglocal");
					cirtype=rs.getString("cirtype");
					
					if(bookrecno!=null && !bookrecno.equals("")){
					String bibliosStr=DbUtil.sqlSELECT(con, "select title,author from biblios where  bookrecno='"+escapeLiteral(bookrecno)+"'");
					if(!bibliosStr.equals("") && !bibliosStr.equals("-1")){
						String[] array=bibliosStr.split("]]");
						title=array[0];
						if(array.length>1)
							author=array[1];
					}
					}
				}else{
					barcode=rs.getString("data3");
					if(barcode!=null && !barcode.equals("")){
					String holdingStr=DbUtil.sqlSELECT(con, "select barcode,callno,orglib,orglocal,cirtype,title,author,holding.bookrecno from holding,biblios where holding.bookrecno=biblios.bookrecno(+) and barcode='"+escapeLiteral(barcode)+"'");
					if(!holdingStr.equals("") && !holdingStr.equals("-1")){
						String[] array=holdingStr.split("]]");
						
						callno=array[1];
						orglib=array[2];
						orglocal=array[3];
						cirtype=array[4];
						title=array[5];
						author=array[6];
						
						bookrecno=array[7];
					}
					}
				}
				 sb.append("<ROW>");
				 sb.append("<BOOKRECNO>").append(xmlUtils.changeXMLToValue(bookrecno)).append("</BOOKRECNO>");
				 sb.append("<TYPENAME>").append(xmlUtils.changeXMLToValue(typename)).append("</TYPENAME>");
				 sb.append("<BARCODE>").append(xmlUtils.changeXMLToValue(barcode)).append("</BARCODE>");
				 sb.append("<CALLNO>").append(xmlUtils.changeXMLToValue(callno)).append("</CALLNO>");
				 sb.append("<TITLE>").append(xmlUtils.changeXMLToValue(title)).append("</TITLE>");
				 sb.append("<ORGLIB>").append(xmlUtils.changeXMLToValue(orglib)).append("</ORGLIB>");
				 sb.append("<ORGLOCAL>").append(xmlUtils.changeXMLToValue(orglocal)).append("</ORGLOCAL>");	
				 sb.append("<CIRTYPE>").append(xmlUtils.changeXMLToValue(cirtype)).append("</CIRTYPE>");
				 sb.append("<USERID>").append(xmlUtils.changeXMLToValue(rs.getString("userid"))).append("</USERID>");
				 sb.append("<REGTIME>").append(rs.getString("regtime")).append("</REGTIME>");
				 sb.append("<AUTHOR>").append(xmlUtils.changeXMLToValue(author)).append("</AUTHOR>");
				 sb.append("</ROW>");
			}
			if (totalNUM % pagerows == 0)
				pageNUM = totalNUM / pagerows;
			else
				pageNUM = totalNUM / pagerows + 1;

			if (pageNUM > 50)
				pageNUM = 50;

			xmlNavbar = "\n<TOTALROWS>" + totalNUM + "</TOTALROWS>"
					+ "\n<PAGES>" + pageNUM + "</PAGES>"
					+ "\n<PAGEROWS>" + pagerows + "</PAGEROWS>"
					+ "\n<CURPAGE>" + page + "</CURPAGE>";
			for (i = 0; i < pageNUM; i++) {
				xmlNavbar += "\n<PAGE><NUM>" + (i + 1) + "</NUM></PAGE>";
			}
			xmlNavbar = "<NAVBAR>" + xmlNavbar + "\n</NAVBAR>";
			sb.append(xmlNavbar).append("</ROWSET>");
		} catch (SQLException sqle) {
			System.out.println("The method xmlAdmin_callno"
					+ " for class Catalog Throws SQLException:"
					+ sqle.toString());
			return sb;
		} catch (OracleXMLSQLNoRowsException e) {
			xmlString = "-1";
			return new StringBuffer(xmlString);
		} catch (Exception sqle) {
			System.out.println("callno:" + sqle);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					System.out.println("The method getCallno"
							+ " for class Catalog Close ResultSet Throws SQLException:"
							+ sqle.toString());
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					System.out.println("The method getCallno"
							+ " for class Catalog Close Statement Throws SQLException:"
							+ sqle.toString());
				}
			}
		}
		return sb;
	}
	
	
	
	
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static  void  main(String args[]){
	
		int a=81;
		int b=12;
		double f1=new java.math.BigDecimal((float)a/b).setScale(3,   java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
		System.out.println("ddd==="+f1);
		
	}

}
