package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public final class circUtil {
	Vector vMsg;

	/**
	 * Returns true only for a non-empty barcode that isBookReturnable accepts. A null or empty
	 * barcode returns false without touching the connection.
	 */
	public boolean needShowDamageBookInfo(Connection con,String bookbarno) {
		if (bookbarno != null && bookbarno.length() > 0) {
			if(isBookReturnable(con,bookbarno)){				
			}else{
				return false;
			}			
		} else {
			return false;
		}
		return true;
	}	

	/**
	 * 显示损坏图书信息
	 * @param bookbarno 册条码号
	 * @return xmlString 页面信息
	 */
	public String showDamageBookInfo(Connection con, String bookbarno) {
		String rdbarno = "";
		String xmlString = "";
		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";
		// vMsg belongs to the instance, so clearing it keeps messages from an earlier call out of
		// this reply.
		vMsg.clear();
		boolean readerExist = false;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			isBookReturnable(con, bookbarno);
			getReturnFee(con, bookbarno);
			String sql = "select rdid , barcode from loan_work where barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);
			res = s.executeQuery();
			// Only a missing loan_work row adds message 303. A found row adds nothing.
			if (!res.next()) {
				addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录!");
			}
		} catch (SQLException sqe) {
			addMsg("309", "查询失败， 因为 : " + sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception ee) {
			}
		}
		message = wrapMsg();
		book = getBookInfo(con, bookbarno);
		xmlString = wrapReturn(0, message, reader, book, loanlist, "barcode",5,0);
		return xmlString;
	}
	
	public boolean needShowLostBookInfo(Connection con,String bookbarno){
		if (bookbarno != null && bookbarno.length() > 0) {
			if(isBookReturnable(con,bookbarno)){				
			}else{
				return false;
			}			
		} else {
			return false;
		}
		return true;		
	}

	public String showLostBookInfo(Connection con, String bookbarno) {
		String rdbarno = "";
		String xmlString = "";
		String message = "";
		String reader = "";
		String book = "";
		String loanlist = "";
		vMsg.clear();
		double[] rate = getLostRateAndProcessingFees(con, bookbarno);// 获取赔款比率和手续费
		double lostRate = 0;

		// An empty array leaves the lost rate at 0.
		if (rate.length > 0)
			lostRate = rate[0];
		message = wrapMsg();
		book = getBookInfo(con, bookbarno);
		xmlString = wrapLostReturn(0, message, reader, book, loanlist, "barcode",4,0,lostRate);
		// Only a positive fee is added, inserted before every closing RETURN tag.
		if (rate[1] > 0) {
			xmlString = xmlString.replace("</RETURN>",
					"<PROCESSING_FEES>" + rate[1] + "</PROCESSING_FEES></RETURN>");
		}
		return xmlString;
	}	
}
