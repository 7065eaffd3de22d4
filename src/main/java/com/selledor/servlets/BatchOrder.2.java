package com.selledor.servlets;
import com.selledor.utils.DatabaseException;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

/**
 * The servlet implements batch order
 */   
public final class BatchOrder extends HttpServlet {

	private String saveOrderDistHold(Connection con,String config,String loginid)
	{
		Vector countKeys = new Vector();
		Vector configValues = new Vector();
		String cfgStr = "";
		String tmpCount = "";
		String tmpConfig = "";
		boolean isIn = false;
		String res = "";
		try {
			cfgStr = DbUtil.sqlSELECT(con,"select DEFAULT_ORDER_DISTHOLD from p_operator where loginid='"+loginid.replace("'", "''")+"'");
			cfgStr = cfgStr.trim();
			if(cfgStr.equals("") || cfgStr.equals("null"))
			{
				cfgStr = "";
			}
			cfgStr = cfgStr+config;
			String cfgArr[] = cfgStr.split("]]");
			String tmpStr = "";
			for(int i=0;i<cfgArr.length;i++)
			{
				tmpStr = cfgArr[i];
				if(tmpStr == null || tmpStr.equals("") )
				{
					continue;
				}
				String tmp_Arr[] = tmpStr.split("]");
				tmpCount = tmp_Arr[0];
				tmpConfig = tmp_Arr[1];
				isIn = false;
				for(int k=0;k<countKeys.size();k++)
				{
					if(countKeys.get(k).equals(tmpCount))
					{
						configValues.set(k,tmpConfig);
						isIn = true;
					}
				}
				
				if(!isIn)
				{
					countKeys.add(tmpCount);
					configValues.add(tmpConfig);
				}
			}
			
			cfgStr = "";
			for(int j=0;j<countKeys.size();j++)
			{				
				cfgStr = cfgStr+ countKeys.get(j) + "]" +configValues.get(j)+"]]";
			}
			res = DbUtil.sqlDML(con, "update p_operator set DEFAULT_ORDER_DISTHOLD='"+cfgStr.replace("'", "''")+"' where loginid='"+loginid.replace("'", "''")+"'");
			
			if(res.equals("-1"))
			{
				return "保存参数失败!";
			}
			else{
				return "保存参数成功!";
			}
		} catch (SQLException sqle) {
			System.out.println("The method saveOrderDistHold for class BatchOrder throws SQLException:" + sqle);
			return "保存参数失败!";			
		}
	}
	
	public double getDigit(String sourceStr)
	{		
		double price = 0.00;
		if(sourceStr.length()<1) return price;		
	    String str = sourceStr;
	    int str_idx = -1;
        int end_idx = 0;
        int flag_idx =-1;
        
        for(int i = 0; i < str.length(); i++)
        {      
        	if(Character.isDigit(str.charAt(i)) || str.charAt(i)=='.')
        	{
        		if(str_idx==-1)
        		{
        			str_idx = i;
        			end_idx = i;
        			flag_idx = 0;
        		}
        		if(flag_idx == 0)
        		{
        			end_idx += 1;
        		}        		
        	}
        	else
        	{ 
        		if(str_idx != -1)
        		{
        			flag_idx = -1;
        		}
        	}
        }
        if(str_idx==-1) str_idx = 0;
        if(!(str_idx==0 && end_idx==0)){   
	        str = str.substring(str_idx,end_idx);
	        while(str.indexOf(".")!=str.lastIndexOf(".")){
	        	str = str.substring(0,str.lastIndexOf("."));          
	        }	       
	        try
	        {
	        	price = Double.parseDouble(str);
	            price = Math.round(100*price)/100.0;	            
	        }
	        catch(Exception e)
	        {
	        	price = 0.00; 	        
	        }
        }       
        return price;
	}
	
	public String listVendor(Connection con,String recno,String ret,int i)
	{
		String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,edition,pubdate,holdcount,libholdcount,ordercount,libordercount from book_vendor where recno='" + recno.replace("'", "''")+"'";			
		String retRow = "";			
        try 
        {       
            String retStr = DbUtil.sqlSELECT(con,listSql);
            if(retStr.indexOf("]]")==-1) return ret;
            String arr[] = retStr.split("\\]\\]");			
			if(arr.length<13) return ret;
			
            if(ret.equals(""))
            {
            	ret = "<ROWSET>\n</ROWSET>";
            }              	 
            retRow = "<ROW cnt='" + i + "'>\n" 
			+ "<recno>" +recno+ "</recno>\n"
			+ "<bookrecno>"+ arr[0] + "</bookrecno>\n" 			   
			+ "<isbn>"+ arr[1] + "</isbn>\n" 
			+ "<issn>"+ arr[2] + "</issn>\n"
		    + "<price>"+ arr[3] + "</price>\n"
		    + "<title>"+ arr[4].replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</title>\n"
		    + "<autor>"+ arr[5].replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</autor>\n"
		    + "<publisher>"+ arr[6].replaceAll("&", "&amp;").replaceAll("<", "&lt;")+ "</publisher>\n"
		    + "<edition>"+ arr[7].replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</edition>\n"
		    + "<publishdate>"+ arr[8] + "</publishdate>\n"
		    + "<holdcount>"+ arr[9] + "</holdcount>\n"
		    + "<libholdcount>"+ arr[10] + "</libholdcount>\n"
		    + "<ordercount>"+ arr[11] + "</ordercount>\n"
		    + "<libordercount>"+ arr[12] + "</libordercount>\n"
		    + "</ROW>\n"; 
		    ret = ret.replace("</ROWSET>",retRow + "</ROWSET>");
        } catch (SQLException e1) 
        {
        	System.out.println("The method listVendor for class BatchOrder throws SQLException:" + listSql);				                 
		}
        return ret;
	}
	
	public String listHotReserve(Connection con,UserSession us,String sql,String filter)
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String bookrecno = "";
		String sql_book = "";
		String sql_holdTotal = "";
		String sql_libHoldTotal = "";
		String sql_orderTotal = "";
		String sql_libOrderTotal = "";
		String holdTotal = "";
		String orderTotal = "";
		String libHoldTotal = "";
		String libOrderTotal = "";
		String bookInfo = "";
		String ret = "";		
		String retXML = "";		
		retXML = "<ROWSET>\n</ROWSET>";
		int i = 0;
		int resCount = 0;
		try {
			statement = con.prepareStatement(sql);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {				
				bookrecno = resultSet.getString("bookrecno");
				resCount = resultSet.getInt("total");				
				sql_holdTotal = "select count(*) as total from holding where bookrecno=" + bookrecno + " and orglib='"+ us.getLibcode()+"'";
				sql_libHoldTotal = "select count(*) as total from holding where bookrecno=" + bookrecno;
				sql_orderTotal = "select sum(copies) as total from book_order where bookrecno=" + bookrecno
                        	+ " and libcode='" + us.getLibcode()  + "'";
				sql_libOrderTotal = "select sum(copies) as total from book_order where bookrecno=" + bookrecno;
        
				holdTotal = DbUtil.sqlSELECT(con, sql_holdTotal);
				if (holdTotal == null) {
					holdTotal = "";			
				}
				holdTotal = holdTotal.trim();
				if (holdTotal.length() == 0)
					holdTotal = "0";
				libHoldTotal = DbUtil.sqlSELECT(con, sql_libHoldTotal);
				if (libHoldTotal == null) {
					libHoldTotal = "";			
				}
				libHoldTotal = libHoldTotal.trim();
				if (libHoldTotal.length() == 0)
					libHoldTotal = "0";

				orderTotal = DbUtil.sqlSELECT(con, sql_orderTotal);
				if (orderTotal == null) {
					orderTotal = "";										
				}
				orderTotal = orderTotal.trim();
				if (orderTotal.length() == 0)
					orderTotal = "0";

				libOrderTotal = DbUtil.sqlSELECT(con, sql_libOrderTotal);
				if (libOrderTotal == null) {
					libOrderTotal = "";										
				}
				libOrderTotal = libOrderTotal.trim();
				if (libOrderTotal.length() == 0)
					libOrderTotal = "0";				
				
				sql_book = "select isbn,issn,title,author,classno,publisher,pubdate,price,page from biblios ";
				sql_book += " where  bookrecno=" + bookrecno;
								
				bookInfo = DbUtil.sqlSELECT(con, sql_book.toString());
				if(bookInfo.indexOf("]]")==-1) continue;
                String arr[] = bookInfo.split("\\]\\]");
                if(arr.length!=9) continue;
				
				ret = "<ROW cnt='" + i + "'>\n" 
				+ "<BOOKRECNO>"+ bookrecno + "</BOOKRECNO>\n" 			   
			    + "<ISBN>"+ xmlUtils.changeXMLToValue(arr[0]) + "</ISBN>\n" 
			    + "<ISSN>"+ xmlUtils.changeXMLToValue(arr[1]) + "</ISSN>\n"
			    + "<TITLE>"+ xmlUtils.changeXMLToValue(arr[2].replaceAll("&", "&amp;").replaceAll("<", "&lt;")) + "</TITLE>\n"
			    + "<AUTHOR>"+ xmlUtils.changeXMLToValue(arr[3].replaceAll("&", "&amp;").replaceAll("<", "&lt;")) + "</AUTHOR>\n"
			    + "<CLASSNO>"+ xmlUtils.changeXMLToValue(arr[4]) + "</CLASSNO>\n"
			    + "<PUBLISHER>"+ xmlUtils.changeXMLToValue(arr[5].replaceAll("&", "&amp;").replaceAll("<", "&lt;")) + "</PUBLISHER>\n"
			    + "<PUBDATE>"+ xmlUtils.changeXMLToValue(arr[6]) + "</PUBDATE>\n"
			    + "<PRICE>"+ xmlUtils.changeXMLToValue(arr[7]) + "</PRICE>\n"
			    + "<PAGE>"+ xmlUtils.changeXMLToValue(arr[8]) + "</PAGE>\n" 
			    + "<HOLDCOUNT>"+ holdTotal + "</HOLDCOUNT>\n"
			    + "<LIBHOLDCOUNT>"+ libHoldTotal + "</LIBHOLDCOUNT>\n"
			    + "<ORDERCOUNT>"+ orderTotal + "</ORDERCOUNT>\n" 
			    + "<LIBORDERCOUNT>"+ libOrderTotal + "</LIBORDERCOUNT>\n" 
			    + "<RESCOUNT>"+ resCount + "</RESCOUNT>\n" 
			    + "</ROW>\n"; 
			    i++;
			    retXML = retXML.replace("</ROWSET>",ret + "</ROWSET>");
			}
        
			if (retXML.equals("<ROWSET>\n</ROWSET>"))
				retXML = retXML.replace("</ROWSET>", "<ROW></ROW></ROWSET>");
			
			return retXML;
			
		} catch (SQLException sqle) {
			try {
				throw new DatabaseException(
						"Error executing SQL in BatchOrder.listHotReserve."
								+ sqle);
			} catch (DatabaseException e1) {				
				e1.printStackTrace();
				return "";
			}
		}
		finally {
			try {
				resultSet.close();
			} catch (Exception ignore) { 
			}
			try {
				statement.close();
			} catch (Exception ignore) {					
			}
		}
	}
	
	public static void main(String[] args)
	{
		String sql = "sss12";
		BatchOrder bo = new BatchOrder();
		System.out.println(bo.getNextBookOrderno(sql));
	}
}
