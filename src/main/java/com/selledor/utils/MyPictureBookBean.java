/*
 * Mutable holder pairing a book record number with a reader id, a title, a type code and an upload
 * flag, with no behaviour beyond field access.
 */
package com.selledor.utils;

public class MyPictureBookBean {
	private int type;

	private int bookrecno;
	
	private String rdid;
	
	private String title;
	
	/**
	 * Integer flag with no range check, so an unset bean reports 0.
	 */
	private int isUploadPic;
	
	public int getType() {
	    return type;
	}
	public void setType(int type) {
	    this.type = type;
	}
	public int getBookrecno() {
	    return bookrecno;
	}
	public void setBookrecno(int bookrecno) {
	    this.bookrecno = bookrecno;
	}
	public String getRdid() {
	    return rdid;
	}
	public void setRdid(String rdid) {
	    this.rdid = rdid;
	}
	public String getTitle() {
	    return title;
	}
	public void setTitle(String title) {
	    this.title = title;
	}
	public int getIsUploadPic() {
	    return isUploadPic;
	}
	public void setIsUploadPic(int isUploadPic) {
	    this.isUploadPic = isUploadPic;
	}
}
