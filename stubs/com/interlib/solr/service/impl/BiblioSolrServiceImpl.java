package com.interlib.solr.service.impl;

import java.sql.Connection;
import java.sql.SQLException;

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
	private final BiblioSolrDAOImpl dao;

	public BiblioSolrServiceImpl() {
		this("biblio");
	}

	BiblioSolrServiceImpl(String core) {
		dao = new BiblioSolrDAOImpl(core);
	}

	/** The fields of the record's document; false when the record has no row. */
	boolean read(Connection con, long bookrecno, SolrDocument doc) throws SQLException {
		return BiblioSolrDAOImpl.read(con, "select * from biblios where bookrecno=?", bookrecno, doc);
	}

	public void index(long bookrecno) {
		Connection con = null;
		try {
			con = DbConnectionCache.getInstance().getConnection();
			SolrDocument doc = new SolrDocument();
			if (read(con, bookrecno, doc))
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
