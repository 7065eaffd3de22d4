package com.k_int.IR.QueryModels;

/**
 * Stands in for com.k_int.IR.QueryModels.PrefixString of the k-int Z39.50 client (not served):
 * a query in prefix (PQF) notation, e.g. @attrset bib-1 @attr 1=7 "7-111-02532-6".
 */
public class PrefixString {
	private final String query;

	public PrefixString(String query) {
		this.query = query;
	}

	public String toString() {
		return query;
	}
}
