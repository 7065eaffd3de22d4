/*
 * Mutable holder for one book's catalogue fields and loan dates, filled through setters with no
 * checks. Every field starts null, or 0 for bookType, until set. Prices and dates are kept as
 * plain strings, so any formatting or parsing happens in the caller.
 */
package com.selledor.utils;

/**
 * 图书书目及借阅信息。
 */
public class BookBean {
	/**
	 * bookrecno is text here, while BookReviewBean keeps it as an int.
	 */
	private String bookrecno;
	private String barcode;
	private String callno;
	/**
	 * The only numeric field; a bean that is never given a type reads 0.
	 */
	private int bookType;
	private String isbn;
	private String classNo;
	private String title;
	private String subject;
	private String author;
	private String publisher;
	private String address;
	private String pubdate;
	/**
	 * Held exactly as given, not parsed into a number.
	 */
	private String price;
	private String summary;
	private String loanDate;
	private String returnDate;
	private String overDate;

	public String getBookrecno() {
		return bookrecno;
	}

	public void setBookrecno(String bookrecno) {
		this.bookrecno = bookrecno;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCallno() {
		return callno;
	}

	public void setCallno(String callno) {
		this.callno = callno;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setClassNo(String classNo) {
		this.classNo = classNo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setSummary(String summary) {
		this.summary = summary;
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

	public void setOverDate(String overDate) {
		this.overDate = overDate;
	}
}
