/*
 * Simulates a device whose registers are one static map, keyed by link tag name and shared by
 * every instance and by the tests. Reads copy the stored values, and writes store them and bump
 * writeCalls.
 */
package com.norsavia.datalinks;

import com.norsavia.common.Data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The device: registers by link tag name; a missing register reads bad. */
public class TestDeviceLink extends AbstractDataLink {

	public static final Map<String, Data> REGISTERS = new ConcurrentHashMap<>();
	public static volatile int writeCalls;

	public TestDeviceLink(IDataLinkConfig config) {
		super(config);
	}

	@Override
	protected Data[] readTags(LinkTagInfo[] tags) {
		Data[] values = new Data[tags.length];
		for (int i = 0; i < tags.length; i++) {
			Data value = REGISTERS.get(tags[i].getLinkTagName());
			// A missing register gives new Data(), which the class comment says reads bad; a found
			// one keeps its type and value but takes the read time as its timestamp.
			values[i] = value == null ? new Data() : new Data(System.currentTimeMillis(), value.getValueType(), value.getValue(), 0);
		}
		return values;
	}

	@Override
	protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) {
		// Counts writeTags calls, not tags: a batch of three tags adds one.
		writeCalls++;
		HashMap<String, Data> written = new HashMap<>();
		for (int i = 0; i < tags.length; i++) {
			REGISTERS.put(tags[i].getLinkTagName(), values[i]);
			written.put(tags[i].getLinkTagName(), values[i]);
		}
		return written;
	}
}
