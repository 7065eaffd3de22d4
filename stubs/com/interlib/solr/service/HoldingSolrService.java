package com.interlib.solr.service;

import org.apache.solr.client.solrj.SolrQuery;

import com.interlib.solr.domain.Pager;

/**
 * Stands in for the maker's Solr library (not served): the index of the copies of a record.
 */
public interface HoldingSolrService {
	void indexAsync(long bookrecno);

	Pager findByPager(Pager pager, SolrQuery solrQuery);
}
