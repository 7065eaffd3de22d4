package com.k_int.IR;

/**
 * Stands in for com.k_int.IR.PresentException of the k-int Z39.50 client (not served).
 */
public class PresentException extends Exception {
	public PresentException(String message) {
		super(message);
	}
}
