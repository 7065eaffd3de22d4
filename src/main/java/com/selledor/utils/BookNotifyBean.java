/*
 * Mutable holder pairing one reader's identity, email and library name with one loaned barcode and
 * its loan dates; all fields start null and are stored exactly as passed.
 */
package com.selledor.utils;

/**
 * 到期/过期通知用的读者及借阅信息。
 */
public class BookNotifyBean {
	private String rdid;
	private String rdname;
	private String rdlib;
	private String rdemail;
	private String rdlibName;
	private String barcode;
	/**
	 * Dates are kept as strings, so their format is whatever the filling code supplies.
	 */
	private String loanDate;
	private String returnDate;

	public void setRdid(String rdid) {
		this.rdid = rdid;
	}

	public String getRdname() {
		return rdname;
	}

	public void setRdname(String rdname) {
		this.rdname = rdname;
	}

	public void setRdlib(String rdlib) {
		this.rdlib = rdlib;
	}

	public String getRdemail() {
		return rdemail;
	}

	public void setRdemail(String rdemail) {
		this.rdemail = rdemail;
	}

	public String getRdlibName() {
		return rdlibName;
	}

	public void setRdlibName(String rdlibName) {
		this.rdlibName = rdlibName;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getLoanDate() {
		return loanDate;
	}

	public void setLoanDate(String loanDate) {
		this.loanDate = loanDate;
	}

	public String getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(String returnDate) {
		this.returnDate = returnDate;
	}
}
