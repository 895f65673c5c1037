/*
 * Stand-in for the platform's history writer (com.norsavia.histdb.client.InfluxDbWriteClient): hands
 * the values on to an InfluxDB 1.x server (system property griffin.influxdb.url, default
 * http://localhost:8086), the bucket as the database, the group as the measurement and a field per
 * tag. Bad values and values that are not numbers are left out.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.Data;

import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;

public class InfluxDbWriteClient {

	private final InfluxDB influxDB;

	public InfluxDbWriteClient(String bucket) {
		influxDB = InfluxDBFactory.connect(System.getProperty("griffin.influxdb.url", "http://localhost:8086"));
		influxDB.setDatabase(bucket);
	}

	public void writeHistTags(String group, String[] names, Data[] values) {
		for (int i = 0; i < names.length; i++) {
			if (values[i].isBad() || values[i].getValueType() != 0)
				continue;
			influxDB.write(Point.measurement(group)
					.time(values[i].getTime(), TimeUnit.MILLISECONDS)
					.addField(names[i], values[i].getDoubleValue())
					.build());
		}
	}

	public void close() {
		influxDB.close();
	}
}
