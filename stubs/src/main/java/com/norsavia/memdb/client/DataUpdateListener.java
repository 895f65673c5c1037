/*
 * Stand-in for the in-memory tag database's update callback (com.norsavia.memdb.client.DataUpdateListener).
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;

public interface DataUpdateListener {

	public void dataUpdated(String groupName, String[] variableNames, Data[] variableValues);
}
