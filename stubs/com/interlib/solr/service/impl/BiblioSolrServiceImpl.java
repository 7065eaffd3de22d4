package com.interlib.solr.service.impl;

import java.sql.Connection;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

import com.interlib.solr.dao.impl.BiblioSolrDAOImpl;
import com.interlib.solr.domain.Pager;
import com.interlib.solr.service.BiblioSolrService;
import com.selledor.utils.DbConnectionCache;

/**
 * Stands in for the maker's Solr library (not served): indexes a bibliographic record from its
 * biblios row into the in-process index of BiblioSolrDAOImpl and searches that index.
 */
public class BiblioSolrServiceImpl implements BiblioSolrService {
	private final BiblioSolrDAOImpl dao = new BiblioSolrDAOImpl("biblio");

	public void index(long bookrecno) {
		Connection con = null;
		try {
			con = DbConnectionCache.getInstance().getConnection();
			SolrDocument doc = new SolrDocument();
			if (BiblioSolrDAOImpl.read(con, "select * from biblios where bookrecno=?", bookrecno, doc))
				dao.add(bookrecno, doc);
			else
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

	public void delete(long bookrecno) {
		dao.delete(bookrecno);
	}

	public Pager findByPager(Pager pager, SolrQuery solrQuery) {
		return dao.findByPager(pager, solrQuery);
	}
}
