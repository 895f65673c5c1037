/*
 * Stand-in for the licence the in-memory tag database server hands out
 * (com.norsavia.memdb.client.LicenseInfo). No licence server can be had here, so the licence it
 * reports is always expired.
 */
package com.norsavia.memdb.client;

public class LicenseInfo {

	LicenseInfo() {
	}

	public boolean isExpired() {
		return true;
	}

	public int getLicenseType() {
		return 0;
	}
}
