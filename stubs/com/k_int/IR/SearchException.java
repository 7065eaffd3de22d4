package com.k_int.IR;

/**
 * Stands in for com.k_int.IR.SearchException of the k-int Z39.50 client (not served).
 */
public class SearchException extends Exception {
	public SearchException(String message) {
		super(message);
	}
}
