package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class circUtil {

	/**
	 * Looks up the loan record, the reader and the holding for a barcode and
	 * returns the lost rate (index 0) and the processing fees (index 1) from
	 * the matching circulation rule.
	 */
	double[] getLostRateAndProcessingFees(Connection con, String barcode){
		// Default of full price rate and no fee, returned unchanged when the loan, reader, holding
		// or rule is not found.
		double[] rate = new double[2];
		rate[0] = 1.0;
		rate[1] = 0.0;
		
		String rdid = "";
		String rdtype = "";
		String rdlib = "";
		String rdlibtype = "";
	
		String cirtype = "";
		String orglib = "";
		String orglocal = "";
		
		int loancount = 0;
		Timestamp returndate = null;
		Timestamp loandate = null;
		double singleprice = 0.0;
		double totalprice = 0.0;
		
		String temp_rdtype = "";

		boolean ret = true;

		PreparedStatement s      = null;
		ResultSet res            = null;
		String sql               = "";

		try {
			sql =
				"SELECT rdid,loandate , returndate FROM loan_work WHERE barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			
			if (res.next()) {
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate   = res.getTimestamp("loandate");
			}
			else{
				this.addMsg("401", "图书条码号["+barcode+"]的外借记录没有找到!");
				return rate;
			}
			// Close before reuse, because the finally block only closes the last statement and
			// result set.
			res.close();
			s.close();
			
			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				rdtype    = getUtil.getString(res, "rdtype");
				rdlib     = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			}
			else{
				this.addMsg("401", "读者["+rdid+"]没有找到!");
				ret = false;
			}		
			res.close();
			s.close();
			
			sql =  "SELECT cirtype,orglib,orglocal,singleprice,totalprice FROM holding "
				+ "WHERE barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();

			if (res.next()) {			
				cirtype     = getUtil.getString(res,"cirtype");
				orglib      = getUtil.getString(res,"orglib");
				orglocal    = getUtil.getString(res,"orglocal");
				singleprice = getUtil.getDouble(res,"singleprice");
				totalprice  = getUtil.getDouble(res,"totalprice");
			}
			else{
				this.addMsg("401", "图书条码号["+barcode+"]没有找到!");
				ret = false;
			}

			// Both reader and holding are looked up first so that a message is recorded for each
			// one missing.
			if (ret == false) {
				return rate;
			}
			
			temp_rdtype = rdlibtype;
			
			// the reader's own type applies when the item belongs to the reader's library
			if(orglib.equals(rdlib)){
				temp_rdtype = rdtype;
			}			
			
			circRuleItem tempItem = this.getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
			if(tempItem == null)
				return rate;

			rate[0] = tempItem.lrItem.loserate;
			rate[1] = tempItem.lrItem.processing_fees;

			return rate;

		} catch (SQLException sqe) {
			this.addMsg("309", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			// On a query error the rate becomes 0, so the lost fee works out to 0 rather than the
			// full price.
			rate[0] = 0;
			return rate;
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
	}


	double calcLostFee(
		Connection con,
		circRuleItem cRI,
		double singleprice,
		double totalprice,
		double rate) {
		double money = 0.0;
		double price = 0.0;

		// Losetype 1 charges on the total price, anything else on the single price; for example, a
		// price of 40 at rate 1.5 gives 60.
		if (cRI.lrItem.losetype == 1)
			price = totalprice;
		else
			price = singleprice;

		money = price * rate;
		return money;
	}


}
