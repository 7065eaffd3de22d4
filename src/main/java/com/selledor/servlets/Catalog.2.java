package com.selledor.servlets;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.marcUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Catalog extends HttpServlet {
	
	protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		processRequest( req, res );
	}
    
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
		processRequest(req, res);
       
    }
	
    public String getServletInfo() {
        return "Short description";
    }

	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	private static String sqlNumber(String value) {
		if ( value == null )
			return "null";
		String v = value.trim();
		if ( v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?") )
			return v;
		return "'" + sqlText(value) + "'";
	}
    
	/**
	 * 描述：验收上架处理(即单行验收处理)
	 */
	private String doCheckUpdate(Connection con, HttpServletRequest req, UserSession us, dcheckUtil dcheck, String UserLib ) {
	
		String ret = "";
		String bookrecno = req.getParameter("bookrecno");
		String recno = req.getParameter("RECNO");
		String rowid = req.getParameter("ROWID");
		req.getParameter("CHECKTYPE");
		String vendorno = req.getParameter("VENDORNO");
		String orderno = req.getParameter("ORDERNO");
		String batchno = req.getParameter("BATCHNO");
		String currency = req.getParameter("CURRENCY");
		String curprice = req.getParameter("CURPRICE");
		String singleprice = req.getParameter("SINGLEPRICE");
		String totalprice = req.getParameter("TOTALPRICE");
		String copies = req.getParameter("COPIES");
		String liblocal = req.getParameter("LIBLOCAL");
		String volnum = req.getParameter("VOLNUM");
		String volinfo = req.getParameter("VOLINFO");
		String memoinfo = req.getParameter("MEMOINFO");
		String budgetno = req.getParameter("BUDGETNO");
		String booksource = req.getParameter("BOOKSOURCE");
		String mediatype = req.getParameter("MEDIATYPE");
		String bindinfo = req.getParameter("BINDINFO");
		req.getParameter("CHECKMAN");
		req.getParameter("CHECKTIME");
		String callno = req.getParameter("CALLNO");
		String marcformat = req.getParameter("MARCFORMAT");
		String booktype = req.getParameter("BOOKTYPE");
		
		if ( curprice == null || curprice.length() == 0 )
			curprice = "0";
		if ( copies == null || copies.length() == 0 )
			copies = "0";
		if ( singleprice == null || singleprice.length() == 0 )
			singleprice = "0";
		if ( totalprice == null || totalprice.length() == 0 )
			totalprice = "0";
		if ( volnum == null || volnum.length() == 0 )
			volnum = "0";
		
		//book_check表记录
		String sql = "UPDATE book_check SET "+
					 "callno = '{{CALLNO}}',"+
					 "vendorno = '"+sqlText(vendorno)+"',"+
					 "orderno = '"+sqlText(orderno)+"',"+
					 "batchno = '"+sqlText(batchno)+"',"+     
					 "currency = '"+sqlText(currency)+"',"+    
					 "curprice = "+sqlNumber(curprice)+","+      
					 "singleprice = "+sqlNumber(singleprice)+","+   
					 "totalprice = "+sqlNumber(totalprice)+","+    
					 "copies = " +sqlNumber(copies)+","+	  
					 "volnum = " +sqlNumber(volnum)+","+	  
					 "liblocal = '"+sqlText(liblocal)+"',"+
					 "volinfo = '" + sqlText(volinfo) + "'," +
					 "memoinfo = '"+sqlText(memoinfo)+"'," +
					 "budgetno = '" + sqlText(budgetno) + "'," +
					 "booksource = '" + sqlText(booksource) + "'," +
					 "mediatype = '" + sqlText(mediatype) + "'," +
					 "bindinfo = '" + sqlText(bindinfo) + "'" +
					 " WHERE rowid = '" +sqlText(rowid) + "'";
		
				
		int state = 1;
		if ( dcheck.getWorkMode() == 1 ) //如果验证库标志为上架，那么设置状态为上架
			state = 2;    
		//holding表记录
		String insert_action = "INSERT INTO holding(recno,bookrecno,checkrecno,state,barcode,callno,orglib,orglocal,curlib,"+
							   "curlocal,regdate,indate,singleprice,totalprice,cirtype,booksource,mediatype,bindinfo,volnum,volinfo,"+
							   "vendorno,budgetno,memoinfo) "+
						   	   "values( holding_sq.nextval,"+sqlNumber(bookrecno)+",{{CHECKRECNO}}, "+
						   	   state+",'"+"{{BARCODE}}"+"','"+"{{CALLNO}}"+"','"+"{{LIBCODE}}"+"','"+"{{ORGLOCAL}}"+"','"+
						   	   "{{LIBCODE}}"+"','"+"{{ORGLOCAL}}"+"'"+",sysdate,sysdate,"+
						   	   sqlNumber(singleprice)+","+sqlNumber(totalprice)+",'"+"{{CIRTYPE}}"+"','"+sqlText(booksource)+"','"+sqlText(mediatype)+"','"+
						   	   sqlText(bindinfo)+"',"+sqlNumber(volnum)+",'"+sqlText(volinfo)+"','"+
						   	   sqlText(vendorno)+"','"+sqlText(budgetno)+"','"+sqlText(memoinfo)+"')";

		String sql1 = "SELECT h.rowid ,rownum, h.* from holding h WHERE bookrecno = "+sqlNumber(bookrecno);
		String sql2 = "SELECT c.rowid ,rownum, c.* from book_check c WHERE bookrecno = "+sqlNumber(bookrecno)+" and batchno='"+sqlText(batchno)+"'";
		
		ret = dcheck.updateCheck(con,bookrecno,sql,rowid,insert_action,liblocal,callno,marcformat,booktype,sql1,sql2);
		
		//log
		try {
			us.log(con,"10307",bookrecno,batchno,"",recno);
		} catch (SQLException e) {
	    	System.out.println( e.toString() );
	    }
		return ret;
	}
	
	public static String getCallno(Connection con, String bookrecno, String getCallnoSql, String classno, String libcode) {
	
		String userLib = "";
		marcUtil marcutil = null;
		Statement st = null;
		ResultSet rs = null;
		String callno = "";
	
	    try {
	        st = con.createStatement();
    
	        rs = st.executeQuery(getCallnoSql);
        	
	        if (rs.next()) {
	            callno = rs.getString("callno");
	        }
        	
        	if ( callno == null || callno.trim().equals("") ) {
        		marcutil = new marcUtil( con, bookrecno, "biblios" );
        		
        		callno = marcutil.getCallnoThisLib( libcode );
        		
        		if ( callno == null || callno.trim().equals("") ) {
        			if ( marcutil.getMType().equals("USMARC") ) {
        				callno = marcutil.getMarcSubDat("950f");
        			} else {
        				callno = marcutil.getMarcSubDat("905f");
        			}
        			if ( callno == null || callno.trim().equals("") )
        				callno = "";
        		}
        	}
	    } catch ( SQLException sqle ) {
        	System.out.println("The method getCallno for class Catalog Throws SQLException:" + sqle.toString()  );
     	} catch ( Exception ioe ) {
     		System.out.println("The method getCallno for class Catalog Throws IOException:" + ioe.toString() );
     	} finally {
			try {	//关闭 ResultSet
				if ( rs != null )
					rs.close();
 	     	} catch ( SQLException sqle ) {
 	     		System.out.println("The method getCallno for class Catalog:" + sqle.toString() );
	     	}
	     		
			if ( st != null ){	//关闭 Statement
				try {
					st.close();
				} catch ( SQLException sqle ) {
					System.out.println("The method getCallno for class Catalog Close Statement Throws SQLException:" + sqle.toString() );
				}
			}
        }
        
		return callno;
	}

	public static String getCallnoFromMarc(Connection con, String bookrecno, String libcode) {
	
		marcUtil marcutil = null;
		String callno = "";
	
	    try {
    		marcutil = new marcUtil( con, bookrecno, "biblios" );
    		
    		callno = marcutil.getCallnoThisLib( libcode );
    		
    		if ( callno == null || callno.trim().equals("") ) {
    			if ( marcutil.getMType().equals("USMARC") ) {
    				callno = marcutil.getMarcSubDat("950f");
    			} else {
    				callno = marcutil.getMarcSubDat("905f");
    			}
    			if ( callno == null || callno.trim().equals("") )
    				callno = "";
    		}
	    } catch ( SQLException sqle ) {
        	System.out.println("The method getCallnoFormMarc for class Catalog Throws SQLException:" + sqle.toString()  );
     	} catch ( Exception ioe ) {
     		System.out.println("The method getCallnoFormMarc for class Catalog Throws IOException:" + ioe.toString() );
     	}
        
		return callno;
	}

	public static String getShelfno(Connection con, String bookrecno, String libcode, String table) {
	
		marcUtil marcutil = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String shelfno = "";
		String field = "";
	
	    try {
	        st = con.prepareStatement("select shelfnoMarcField from p_libpara where libcode=?");
	        st.setString(1, libcode);

	        rs = st.executeQuery();
       	
        	if ( rs.next() ) {
        		field = rs.getString("shelfnoMarcField");
        	}
    		
        	if ( field == null || field.trim().equals("") ) { //如果未设置shelfno在MARC中的字段时，取ser_order表中最近的一条记录
	        	st.close();
	        	st = con.prepareStatement("select shelfno from ser_order "+
	        						 "where bookrecno=? and libcode=? and shelfno is not null "+
	        						 "order by ordyear desc" );
	        	st.setString(1, bookrecno);
	        	st.setString(2, libcode);
	        	rs = st.executeQuery();
	        	if ( rs.next() ) {
	        		shelfno = rs.getString("shelfno");
	        	}
        	} else {		//如果已设置shelfno在MARC中的字段时，取相应MARC字段中的子字段
	        	marcutil = new marcUtil( con, bookrecno, table );
	        								
	        	shelfno = marcutil.getShelfThisLib( libcode, field );
				
				if ( shelfno == null || shelfno.trim().equals("") ) {
	    			
	    			shelfno = marcutil.getMarcSubDat( field );
	    			
	    			if ( shelfno == null || shelfno.trim().equals("") ) {
	    	
	    				shelfno = "";
	    			}
	    		}
        	}
	    } catch ( SQLException sqle ) {
        	System.out.println("The method getCallno for class Catalog Throws SQLException:" + sqle.toString()  );
     	} catch ( Exception ioe ) {
     		System.out.println("The method getCallno for class Catalog Throws IOException:" + ioe.toString() );
     	} finally {
			try {	//关闭 ResultSet
	     		rs.close();
 	     	} catch ( Exception sqle ) {
 	     		;
	     	}
	     		
			if ( st != null ){	//关闭 Statement
				try {
					st.close();
				} catch ( SQLException sqle ) {
					System.out.println("The method getSelfno for class Catalog Close Statement Throws SQLException:" + sqle.toString() );
				}
			}
        }
        
		return shelfno;
	}

}
