/*
 * Stand-in for the platform's history database settings (com.norsavia.histdb.client.InfluxDbInfo):
 * the known buckets are the comma-separated system property griffin.influxdb.buckets.
 */
package com.norsavia.histdb.client;

public class InfluxDbInfo {

	/** The bucket's index among the known buckets, or -1 when it is unknown. */
	public static int getBucketIndex(String bucket) {
		String[] buckets = System.getProperty("griffin.influxdb.buckets", "").split(",");
		for (int i = 0; i < buckets.length; i++) {
			if (!buckets[i].trim().isEmpty() && buckets[i].trim().equals(bucket))
				return i;
		}
		return -1;
	}
}
