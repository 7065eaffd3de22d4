/*
 * Mutable holder for one review row: a text id, an int book record number, the reader id, title,
 * book name, int rate and checkup, creation time and content. Setters store values as given, with
 * no checks.
 */
package com.selledor.utils;

/*******************************************************************************
 * 读者书评
 */
public class BookReviewBean
{
	private String id;

	private int bookrecno;

	private String rdid;

	private String title;

	private String bookName;

	/**
	 * rate and checkup are ints, so they read 0 until set.
	 */
	private int rate;

	/**
	 * The setter stores and the getter returns the same Timestamp object, so changing the returned
	 * value changes the bean.
	 */
	private java.sql.Timestamp createTime;

	private int checkup;

	private String content;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getBookrecno()
	{
		return bookrecno;
	}

	public void setBookrecno(int bookrecno)
	{
		this.bookrecno = bookrecno;
	}

	public String getRdid()
	{
		return rdid;
	}

	public void setRdid(String rdid)
	{
		this.rdid = rdid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getBookName()
	{
		return bookName;
	}

	public void setBookName(String bookName)
	{
		this.bookName = bookName;
	}

	public int getRate()
	{
		return rate;
	}

	public void setRate(int rate)
	{
		this.rate = rate;
	}

	public java.sql.Timestamp getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(java.sql.Timestamp createTime)
	{
		this.createTime = createTime;
	}

	public int getCheckup()
	{
		return checkup;
	}

	public void setCheckup(int checkup)
	{
		this.checkup = checkup;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
