package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class circUtil {
	
	/**
	 * Returns "" when no loan row matches or the query fails. The connection stays open for the
	 * caller.
	 */
	public static String getRdid(Connection con, String barcode) {
		String sret = "";
		PreparedStatement s = null; 
		ResultSet res = null;
		try {
			String sql = "select rdid from loan_work where barcode=?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			// the last matching row wins
			while (res.next()) {
				sret = res.getString("rdid");
			}
		} catch (SQLException sqe) {
		} finally {
			// The result set is closed before its statement, and close errors are ignored so both
			// closes run.
			try {if (res != null) res.close();} catch(Exception e) {};
			try {if (s != null) s.close();} catch (Exception e) {};
		}
		return sret;
	}
	
	/**
	 * Reads only the first reader row and returns "" when there is none.
	 */
	String getRdlib(Connection con, String rdbarno) {
		int num = 0;
		String sret = "";
		PreparedStatement s = null; 
		ResultSet res = null;
		try {
			String sql = "select rdlib "
					    +" from reader "
						+" where rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdbarno);
			res = s.executeQuery();
			if (res.next()) sret = getUtil.getString(res, "rdlib");
		} catch (SQLException e) {
		} finally {
			try {if (res != null) res.close();} catch(Exception e) {};
			try {if (s != null) s.close();} catch (Exception e) {};
		}
		return sret;
	}

	/**
	 * 取得读者类型
	 */
	public String getRdtypeByRdid(Connection con, String rdid) {
		String sret = "";
		PreparedStatement s = null; ResultSet res = null;
		try {
			String sql = "select rdtype from reader "
						+" where rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) sret = getUtil.getString(res, "rdtype");
		} catch (SQLException ignored) {
		} finally {
			try {if (res != null) res.close();} catch(Exception e) {};
			try {if (s != null) s.close();} catch (Exception e) {};
		}
		return sret;
    }
	
	/**
     * 获取操作员的缺省工作地点
     * @param con
     * @param strOperatorId
     * @return the first entry of the operator's ";"-separated work sites
     */
    public String getOpDefWorkSite(Connection con,String strOperatorId) {
    	String strResult = "";
    	PreparedStatement s = null;
    	ResultSet rs = null;
    	try  {
    		String sql = "select worksite from p_operator where loginid=?";
    		s = con.prepareStatement(sql);
    		s.setString(1, strOperatorId);
       		rs = s.executeQuery();
    		if (rs.next()) {
    			strResult = rs.getString("worksite");
    		}
    	} catch (SQLException sqe) {
    		strResult = "";
    	} finally {    		
    		try {if (rs != null) rs.close();} catch (Exception e) {};
    		try {if (s != null) s.close();} catch (Exception e) {};
    	}

        // Only the first ";"-separated entry is kept, so "A01;B02" gives "A01" and an empty value
        // stays "".
        String[] arrResult = strResult.split(";");
        // A value made only of separators, such as ";;", splits into no entries and is returned
        // unchanged.
        if (arrResult.length>0) strResult = arrResult[0];
        return strResult;
    } 
    
    /**
     * Applies the same first-entry rule to a work-site string that has already been fetched.
     */
    public String getOpDefWorkSite(String strResult ) {
        String[] arrResult = strResult.split(";");
        if (arrResult.length>0) strResult = arrResult[0];
        return strResult;
    }
    
    /**
     * Returns "" when no holding row has this barcode.
     */
    public String getCurLocal(Connection con,String barcode) {
        String strResult = "";
     	PreparedStatement s = null;
     	ResultSet rs = null;
     	try {
     		String sql = "select curlocal from holding where barcode=?";
     		s = con.prepareStatement(sql);
     		s.setString(1, barcode);
    		rs = s.executeQuery();
    		if (rs.next()) {
    			strResult = rs.getString("curlocal");
    		}
     	} catch (SQLException sqe) {
     	} finally {
     		try {if (rs != null) rs.close();} catch (Exception e) {};
     		try {if (s != null) s.close();} catch (Exception e) {};
     	}
        return strResult;
    } 

}
