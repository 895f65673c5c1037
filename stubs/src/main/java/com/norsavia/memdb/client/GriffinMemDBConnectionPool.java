/*
 * Stand-in for the in-memory tag database's connection pool
 * (com.norsavia.memdb.client.GriffinMemDBConnectionPool). The database server cannot be had, so
 * every connection reaches one tag store inside this process.
 */
package com.norsavia.memdb.client;

import java.io.IOException;

public class GriffinMemDBConnectionPool {

	private static final GriffinMemDBConnectionPool INSTANCE = new GriffinMemDBConnectionPool();

	private byte clientType;

	public static GriffinMemDBConnectionPool getInstance() {
		return INSTANCE;
	}

	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}

	public GriffinMemDBConnection getConnection() throws IOException {
		return new GriffinMemDBConnection();
	}
}
