package com.selledor.utils;

/*******************************************************************************
 * 书目及借阅信息
 */
public class BookBean
{
	private String bookrecno;

	private String title;

	private String author;

	private String isbn;

	private String price;

	private String callno;

	private String barcode;

	private String loanDate;

	private String returnDate;

	private String overDate;

	private String publisher;

	private String pubdate;

	private String address;

	private int bookType;

	private String classNo;

	private String subject;

	private String summary;

	public String getBookrecno()
	{
		return bookrecno;
	}

	public void setBookrecno(String bookrecno)
	{
		this.bookrecno = bookrecno;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getIsbn()
	{
		return isbn;
	}

	public void setIsbn(String isbn)
	{
		this.isbn = isbn;
	}

	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public String getCallno()
	{
		return callno;
	}

	public void setCallno(String callno)
	{
		this.callno = callno;
	}

	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}

	public String getLoanDate()
	{
		return loanDate;
	}

	public void setLoanDate(String loanDate)
	{
		this.loanDate = loanDate;
	}

	public String getReturnDate()
	{
		return returnDate;
	}

	public void setReturnDate(String returnDate)
	{
		this.returnDate = returnDate;
	}

	public void setOverDate(String overDate)
	{
		this.overDate = overDate;
	}

	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}

	public void setPubdate(String pubdate)
	{
		this.pubdate = pubdate;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setBookType(int bookType)
	{
		this.bookType = bookType;
	}

	public void setClassNo(String classNo)
	{
		this.classNo = classNo;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}
}
