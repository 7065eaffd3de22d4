/*
 * Carries one page of a query result: total count, page number and size, the SQL used and the
 * rows. The page count is derived from total and size on each call.
 */
package com.selledor.utils;

import java.util.List;

/**
 * 分页信息：总数、页码、每页条数、查询语句和当前页数据
 */
public class Pager {

	/**
	 * Defaults give page 1 of 10 rows, with a total of 0.
	 */
	private Integer totalCount = 0;
	private Integer pageNumber = 1;
	private Integer pageSize = 10;
	private String sql;
	private List list;

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getPageCount() {
		// Ceiling division: 25 rows at 10 per page gives 3 pages, and a size of 0 or less gives 0.
		// Null fields throw on unboxing.
		return pageSize > 0 ? (totalCount + pageSize - 1) / pageSize : 0;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}
}
