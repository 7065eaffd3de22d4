/*
 * Checked exception that carries only a message string to its caller.
 */
package com.selledor.utils;

public class DatabaseException extends Exception {
	public DatabaseException(String msg) {
		super(msg);
	}
}
