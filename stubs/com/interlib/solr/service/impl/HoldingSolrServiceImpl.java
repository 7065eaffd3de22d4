package com.interlib.solr.service.impl;

import java.sql.Connection;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

import com.interlib.solr.dao.impl.BiblioSolrDAOImpl;
import com.interlib.solr.domain.Pager;
import com.interlib.solr.service.HoldingSolrService;
import com.selledor.utils.DbConnectionCache;

/**
 * Stands in for the maker's Solr library (not served): indexes the copies of a record (its
 * holding rows, with the fields of its biblios row) as one document of the in-process "holding"
 * index of BiblioSolrDAOImpl and searches that index.
 */
public class HoldingSolrServiceImpl implements HoldingSolrService {
	private final BiblioSolrDAOImpl dao = new BiblioSolrDAOImpl("holding");

	public void index(long bookrecno) {
		Connection con = null;
		try {
			con = DbConnectionCache.getInstance().getConnection();
			SolrDocument doc = new SolrDocument();
			if (BiblioSolrDAOImpl.read(con, "select * from holding where bookrecno=?", bookrecno, doc)) {
				BiblioSolrDAOImpl.read(con, "select * from biblios where bookrecno=?", bookrecno, doc);
				dao.add(bookrecno, doc);
			} else
				dao.delete(bookrecno);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
		}
	}

	public void indexAsync(final long bookrecno) {
		new Thread() {
			public void run() {
				index(bookrecno);
			}
		}.start();
	}

	public Pager findByPager(Pager pager, SolrQuery solrQuery) {
		return dao.findByPager(pager, solrQuery);
	}
}
