package com.k_int.IR;

/**
 * Stands in for com.k_int.IR.TimeoutExceededException of the k-int Z39.50 client (not served).
 */
public class TimeoutExceededException extends Exception {
	public TimeoutExceededException(String message) {
		super(message);
	}
}
