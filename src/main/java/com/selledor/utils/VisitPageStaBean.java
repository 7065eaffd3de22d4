/*
 * Mutable holder for a per-page visit statistic: page-type code, page, area, page name and a total
 * count, with plain getters and setters and no validation.
 */
package com.selledor.utils;

public class VisitPageStaBean {
	private int visitPageType;
	private String visitPage;
	private String area;
	private String pageName;
	/**
	 * Starts at 0 and is stored as given, including negative values.
	 */
	private int totalCount;
	
	public String getArea() {
		return area;
	}
	public void setArea(String area) {
		this.area = area;
	}
	public int getVisitPageType() {
		return visitPageType;
	}
	public void setVisitPageType(int visitPageType) {
		this.visitPageType = visitPageType;
	}
	public String getVisitPage() {
		return visitPage;
	}
	public void setVisitPage(String visitPage) {
		this.visitPage = visitPage;
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
}
