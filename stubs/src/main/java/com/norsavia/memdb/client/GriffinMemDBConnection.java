/*
 * Stand-in for a connection to the in-memory tag database
 * (com.norsavia.memdb.client.GriffinMemDBConnection). The server cannot be had, so all connections
 * of the process share one store here: tags by group and name (case-insensitive), values kept as
 * written, and listeners told of every write to the names they watch.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GriffinMemDBConnection {

	/** A tag of the store; a valid period of 0 or less never expires. */
	private static final class Tag {
		volatile int validPeriodSecs;
		volatile String description = "";
		volatile Data value = new Data();
	}

	/** One write as a listener receives it. */
	private static final class Update {
		final String group;
		final String[] names;
		final Data[] values;

		Update(String group, String[] names, Data[] values) {
			this.group = group;
			this.names = names;
			this.values = values;
		}
	}

	private static final Map<String, Tag> TAGS = new ConcurrentHashMap<>();
	private static final List<BlockingQueue<Update>> LISTENERS = new CopyOnWriteArrayList<>();

	private volatile boolean closed = false;

	GriffinMemDBConnection() {
	}

	private static String key(String group, String name) {
		return (group + "\u0000" + name.trim()).toLowerCase();
	}

	private void checkOpen() throws DBCallException {
		if (closed)
			throw new DBCallException("Connection closed");
	}

	/** Creates the tags, or updates their settings when they exist; values are kept. */
	public void createTags(String group, TagInfo[] tags) throws DBCallException {
		checkOpen();
		for (TagInfo info : tags) {
			Tag tag = TAGS.computeIfAbsent(key(group, info.getName()), k -> new Tag());
			tag.validPeriodSecs = info.getValidPeriodSecs();
			if (info.getDescription() != null)
				tag.description = info.getDescription();
		}
	}

	public void setTagDescriptions(String group, String[] names, String[] descriptions) throws DBCallException {
		checkOpen();
		for (int i = 0; i < names.length; i++)
			TAGS.computeIfAbsent(key(group, names[i]), k -> new Tag()).description = descriptions[i];
	}

	/** A fresh Data per name, in order; bad for an unknown tag or a value older than its valid period. */
	public Data[] read(String group, String[] names) throws DBCallException {
		checkOpen();
		Data[] values = new Data[names.length];
		long now = System.currentTimeMillis();
		for (int i = 0; i < names.length; i++) {
			Tag tag = TAGS.get(key(group, names[i]));
			if (tag == null) {
				values[i] = new Data();
				continue;
			}
			values[i] = new Data(tag.value);
			if (tag.validPeriodSecs > 0 && now - values[i].getTime() > tag.validPeriodSecs * 1000L)
				values[i].setStatus(2);
		}
		return values;
	}

	/** Stores the values (a tag written before it is created is created) and tells the listeners. */
	public void write(String group, String[] names, Data[] values) throws DBCallException {
		checkOpen();
		for (int i = 0; i < names.length; i++)
			TAGS.computeIfAbsent(key(group, names[i]), k -> new Tag()).value = new Data(values[i]);
		for (BlockingQueue<Update> listener : LISTENERS)
			listener.add(new Update(group, names.clone(), values.clone()));
	}

	/**
	 * Blocks the calling thread and hands every write to the given names on to the listener, until
	 * this connection closes or the thread is interrupted.
	 */
	public void listenForUpdates(String group, String[] names, DataUpdateListener listener) throws DBCallException {
		checkOpen();
		BlockingQueue<Update> queue = new LinkedBlockingQueue<>();
		LISTENERS.add(queue);
		try {
			while (!closed) {
				Update update = queue.poll(200, TimeUnit.MILLISECONDS);
				if (update == null || !update.group.equalsIgnoreCase(group))
					continue;
				ArrayList<String> changedNames = new ArrayList<>();
				ArrayList<Data> changedValues = new ArrayList<>();
				for (int i = 0; i < update.names.length; i++) {
					for (String name : names) {
						if (name.trim().equalsIgnoreCase(update.names[i].trim())) {
							changedNames.add(name);
							changedValues.add(new Data(update.values[i]));
							break;
						}
					}
				}
				if (!changedNames.isEmpty())
					listener.dataUpdated(group, changedNames.toArray(new String[0]), changedValues.toArray(new Data[0]));
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} finally {
			LISTENERS.remove(queue);
		}
	}

	public LicenseInfo getLicenseInfo() throws DBCallException {
		checkOpen();
		return new LicenseInfo();
	}

	public void close() {
		closed = true;
	}
}
