/*
 * Mutable holder for a book's short catalogue data plus a use count. Every text field starts null
 * and is stored exactly as passed, with no trimming or checks, and count starts at 0.
 */
package com.selledor.utils;

/**
 * 通知邮件中图书的简要书目信息。
 */
public class BookLittleBean {
	private String title;
	private String isbn;
	private String author;
	private String subject;
	private String publisher;
	private String summary;
	private int count;// 借阅次数（LoanQuery 排行用）

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getCount() {
		return count;
	}
}
