/*
 * Plain mutable holder for one visit record, with a getter and setter per field and no logic:
 * member name, IP, area, OS, browser, visit time and a page-type code.
 */
package com.selledor.utils;

import java.sql.Timestamp;

public class VisitDetailBean {
	/**
	 * id and visitPageType are 0 until set.
	 */
	private int id;
	private String memberName;
	private String ip;
	private String area;
	private String os;
	private String browserName;
	/**
	 * The getter and setter pass the same Timestamp object, so a caller that mutates it changes
	 * this bean too.
	 */
	private Timestamp visitTime;
	private int visitPageType;
	
	
	
	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getBrowserName() {
		return browserName;
	}

	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public int getVisitPageType() {
		return visitPageType;
	}

	public void setVisitPageType(int visitPageType) {
		this.visitPageType = visitPageType;
	}

	public Timestamp getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(Timestamp visitTime) {
		this.visitTime = visitTime;
	}

	
	
}
