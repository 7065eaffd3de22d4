package com.interlib.solr.domain;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrDocument;

/**
 * Stands in for com.interlib.solr.domain.Pager of the maker's Solr library (not served):
 * one page of a search, the page asked for and the documents found on it.
 */
public class Pager {
	private int pageNumber = 1;
	private int pageSize = 10;
	private long totalCount;
	private List<SolrDocument> list = new ArrayList<SolrDocument>();

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public List<SolrDocument> getList() {
		return list;
	}

	public void setList(List<SolrDocument> list) {
		this.list = list;
	}
}
