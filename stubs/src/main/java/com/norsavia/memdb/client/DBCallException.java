/*
 * Stand-in for the in-memory tag database client's error (com.norsavia.memdb.client.DBCallException).
 */
package com.norsavia.memdb.client;

public class DBCallException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBCallException(String message) {
		super(message);
	}
}
