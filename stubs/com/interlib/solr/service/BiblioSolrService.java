package com.interlib.solr.service;

import org.apache.solr.client.solrj.SolrQuery;

import com.interlib.solr.domain.Pager;

/**
 * Stands in for the maker's Solr library (not served): the index of bibliographic records.
 */
public interface BiblioSolrService {
	void index(long bookrecno);

	void indexAsync(long bookrecno);

	void delete(long bookrecno);

	Pager findByPager(Pager pager, SolrQuery solrQuery);
}
