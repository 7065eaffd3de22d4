package com.k_int.IR;

import java.util.Hashtable;
import java.util.Vector;

import com.k_int.IR.QueryModels.PrefixString;

/**
 * Stands in for com.k_int.IR.IRQuery of the k-int Z39.50 client (not served): the databases to
 * search, hints such as record_syntax, and the query.
 */
public class IRQuery {
	public Vector collections = new Vector();
	public Hashtable hints = new Hashtable();
	public PrefixString query;
}
