package com.interlib.solr.service.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.solr.common.SolrDocument;

import com.interlib.solr.dao.impl.BiblioSolrDAOImpl;
import com.interlib.solr.service.HoldingSolrService;

/**
 * Stands in for the maker's Solr library (not served): indexes the copies of a record (its
 * holding rows, with the fields of its biblios row) as one document of the in-process "holding"
 * index of BiblioSolrDAOImpl and searches that index.
 */
public class HoldingSolrServiceImpl extends BiblioSolrServiceImpl implements HoldingSolrService {

	public HoldingSolrServiceImpl() {
		super("holding");
	}

	boolean read(Connection con, long bookrecno, SolrDocument doc) throws SQLException {
		if (!BiblioSolrDAOImpl.read(con, "select * from holding where bookrecno=?", bookrecno, doc)) {
			return false;
		}
		super.read(con, bookrecno, doc);
		return true;
	}
}
