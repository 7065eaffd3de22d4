/*
 * Static JDBC helpers for book-label printing. They read saved label settings, build the
 * label-parameter XML, run updates and page call numbers 400 at a time into XML. Each method opens
 * its own Statement and closes it in finally, and signals failure with a sentinel ("-1", "0",
 * false or an empty string) instead of throwing. String-splitting and re-decoding helpers are
 * included as well.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

public class bookMark{
	
	/**
	 * 执行查询，返回最后一行的bookmark字段
	 */
	
	public static String seachMark(Connection con,String sql){
		ResultSet rs=null;
		Statement stmt=null;
		String bookMark="";
		try{
			stmt=con.createStatement();
			rs=stmt.executeQuery(sql);
			// Each row overwrites the value, so the last row wins; no rows gives "".
			while(rs.next())
			{
				bookMark=rs.getString("bookmark");
			}
		}catch(Exception e){
			System.err.println(e.getMessage());
			// Returns whatever value was read before the failure, or "".
			return bookMark;
		}finally{
			try{
				rs.close();
				stmt.close();
			}catch(Exception e){/*不做任何处理*/}
		}
		return bookMark;
 	}
	
	/**
	 * 执行sql语句，查询有结果时返回true
	 */
	public static boolean seachPara(Connection con,String sql){
		boolean markSign=false;
		ResultSet rs=null;
		Statement stmt=null;
		try{
			stmt=con.createStatement();
			rs=stmt.executeQuery(sql);
			// Stops at the first row; the method is only an existence test.
			while(rs.next())
			{
				markSign=true;
				break;
			}
		}catch(Exception e){
			return false;
		}finally{
			try{
				rs.close();
				stmt.close();
			}catch(Exception e){/*不做任何处理*/}		
		}
		return markSign;

	}
	  
	/**
	 * 生成书标参数XML；未保存参数时使用默认值
	 */
	public static String setXML(Connection con,String sql,String libcode){
		// Tests for a saved layout for this libcode with marksign 1; String.valueOf turns a null
		// libcode into "null".
		String paraSQL="select * from p_bookmark where libcode='"+String.valueOf(libcode).replace("'","''")+"'and marksign=1";
		ResultSet rs=null;
		Statement stmt=null;
		boolean saved=false;
		String xmlString="";
		String callSign="";
		String libCode="";
		String saveSign="YES";
		int markSign=0;
		int markCount=0;
		int markRaw=0;
		int markCol=0;
		int markWidth=0;
		int markHeight=0;
		int pWidth=0;
		int markSpace=0;
		int paperSpace=0;
		int topHeight=0;
		int sum=0;

		try{
			// When a layout is saved, values come from the caller's sql, not from paraSQL, and the
			// last row wins.
			saved=seachPara(con,paraSQL);
			if(saved)
			{
				stmt=con.createStatement();
				rs=stmt.executeQuery(sql);
				while(rs.next())
				{
					callSign=rs.getString("callsign");
					// getInt returns 0 for SQL NULL, so zeros are replaced with defaults;
					// markspace, paperspace and topheight stay 0. Note that the width defaults
					// here (132, 562) differ from the unsaved branch (130, 300).
					if(callSign==null)callSign="/";
					libCode=rs.getString("libcode");
					if(libCode==null)libCode=libcode;
					markSign=rs.getInt("marksign");
					if(markSign==0)markSign=1;
					markCount=rs.getInt("markCount");
					if(markCount==0)markCount=1;
					markRaw=rs.getInt("markrow");
					if(markRaw==0)markRaw=9;
					markCol=rs.getInt("markcol");
					if(markCol==0)markCol=4;
					markWidth=rs.getInt("markwidth");
					if(markWidth==0)markWidth=132;
					markHeight=rs.getInt("markheight");
					if(markHeight==0)markHeight=84;
					pWidth=rs.getInt("pwidth");
					if(pWidth==0)pWidth=562;
					markSpace=rs.getInt("markspace");
					paperSpace=rs.getInt("paperspace");
					topHeight=rs.getInt("topheight");
				}
			}
			else
			{
				callSign="/";
				libCode=libcode;
				markSign=1;
				markCount=1;
				markRaw=9;
				markCol=4;
				markWidth=130;
				markHeight=84;
				pWidth=300;
				markSpace=0;
				paperSpace=0;
				topHeight=0;
				// SAVESIGN NO tells the caller that defaults were used.
				saveSign="NO";
			}
			xmlString+="<BOOKMARK>\n"
			+"<CALLSIGN>"+callSign+"</CALLSIGN>\n"
			+"<LIBCODE>"+libCode+"</LIBCODE>\n"
			+"<MARKSIGN>"+markSign+"</MARKSIGN>\n"
			+"<MARKCOUNT>"+markCount+"</MARKCOUNT>\n"
			+"<MARKRAW>"+markRaw+"</MARKRAW>\n"
			+"<MARKCOL>"+markCol+"</MARKCOL>\n"
			+"<MARKWIDTH>"+markWidth+"</MARKWIDTH>\n"
			+"<MARKHEIGHT>"+markHeight+"</MARKHEIGHT>\n"
			+"<PWIDTH>"+pWidth+"</PWIDTH>\n"
			+"<MARKSPACE>"+markSpace+"</MARKSPACE>\n"
			+"<PAPERSPACE>"+paperSpace+"</PAPERSPACE>\n"
			+"<TOPHEIGHT>"+topHeight+"</TOPHEIGHT>\n"
			+"<SAVESIGN>"+saveSign+"</SAVESIGN>\n"
			+"</BOOKMARK>\n";
		}catch(Exception e){
			// Any database failure gives "-1" instead of XML.
			return "-1";
		}finally{
			try{
				rs.close();
				stmt.close();
			}catch(Exception e){/*不做任何处理*/}
		}
		return xmlString;
	}
  
	/**
	 * 执行更新语句，成功返回"1"，失败返回"0"
	 */
	 
	public static String executeSQL(Connection con,String sql){
		Statement stmt=null;
		try{
			stmt=con.createStatement();
			stmt.executeUpdate(sql);
		}catch(Exception e){
			return "0";
		}finally{
			try{
				stmt.close();
			}catch(Exception e){/*不做任何处理*/}		
		}
		return "1";
	}
  
	/**
	 * 按每组400个分组查询索书号，返回指定组的XML
	 */
	public static String markSeach(Connection con,String sql,int currengroup)
	{
		ResultSet rs=null;
		Statement stmt=null;
		String callno="";
		String markString="";
		String markXML="";
		String countsql="";
		String tmpS="";
		int sum=0;//每组最多400个
		int totalNUM=0,groups=0;
		StringBuffer retBuffer = new StringBuffer();
		try{
			// Builds the count query from the first lowercase "from" onward, so sql must have its
			// FROM clause written in lowercase and appear first.
			countsql="select count(*) "+sql.substring(sql.indexOf("from"));
			tmpS=DbUtil.sqlSELECT(con,countsql);
			// A "-1" error result from sqlSELECT is treated as zero rows.
			if(tmpS.equals("-1")||tmpS.equals("0")) tmpS="0";
			totalNUM = new Integer(tmpS);	
			// Ceiling division: 950 rows gives 2 full groups plus a remainder, so 3 groups.
			if(totalNUM%400>0) groups=totalNUM/400+1;else groups=totalNUM/400;
	
			stmt=con.createStatement();
			rs=stmt.executeQuery(sql);
			
			// currengroup is 1-based; group 3 skips the first 800 rows.
			for(int k=0;k<(currengroup-1)*400;k++)		rs.next();
			
			while(rs.next())
			{
					callno=rs.getString("callno");
					if(callno==null||callno.length()==0)callno="NOmark";
					// &, <, > and % become * so the call number can be placed in the XML without
					// escaping.
					if(callno.indexOf("&")!= -1)
					{
						callno = callno.replaceAll("&","*");
					}
					if(callno.indexOf("<")!= -1)
					{
						callno = callno.replaceAll("<","*");
					}
					if(callno.indexOf(">")!= -1)
					{
						callno = callno.replaceAll(">","*");
					}
					if(callno.indexOf("%")!= -1)
					{
						callno = callno.replaceAll("%","*");
					}
					
					// "]" separates call numbers, and the trailing one is removed after the loop.
					retBuffer.append(callno+"]"); 
					sum++;
					// Caps a group at 400 entries.
					if(sum==400) break;
			}
			
			markString=retBuffer.toString();
			if(markString.length()>0)
			markString=markString.substring(0,markString.length()-1);
			markXML="<ROWSET>\n<SHOWINFO>\n<MARKS>"+markString+"</MARKS>\n"
			+"<GROUPS>"+groups+"</GROUPS>\n"
			+"<CURRENGROUP>"+currengroup+"</CURRENGROUP>\n"
			+"<TOTALSUM>"+totalNUM+"</TOTALSUM>\n"
			+"</SHOWINFO>\n"
			+"</ROWSET>\n";
			
		}catch(Exception e){
			return "-1";
		}finally{
			try{
				rs.close();
				stmt.close();
			}catch(Exception e){/*不做任何处理*/}			
		}
		return markXML;
	}
	/**
	 * Splits on "/"; repeated slashes produce no empty entries.
	 */
	public static String[] subBreak(String str)
	  {
		  StringTokenizer st=new StringTokenizer(str,"/");
		  int len = st.countTokens();
		  String[] val = new String[len];
		  int index = 0;
		  while(st.hasMoreTokens()) 
		  {
			  val[index]=st.nextToken();
			  index++;
		  }
		  return val;
	  }
  
	  /**
	   * Every character of label is a delimiter, not the whole string.
	   */
	  public static String[] breakString(String str,String label)
	  {
		  StringTokenizer st=new StringTokenizer(str,label);
		  int len = st.countTokens();
		  String[] val = new String[len];
		  int index = 0;
		  while(st.hasMoreTokens()) 
		  {
			  val[index]=st.nextToken();
			  index++;
		  }
		  return val;
	  }
  
	  /**
	   * Reinterprets the string's ISO-8859-1 bytes as UTF-8. Any failure, including a null str,
	   * returns the literal "null".
	   */
	  public static String getGB(String str)
	  {
		  try{
			  String temp_p=str;
			  temp_p=new String(temp_p.getBytes("iso8859_1"),"UTF-8");
			  return temp_p;
		  }catch(Exception e){
			  return "null";
		  }
	  }
}
