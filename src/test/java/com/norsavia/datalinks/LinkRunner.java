/*
 * Gives tests a running link and helpers around it. The constructor saves the config, loads it
 * back from the link directory, initializes the link and starts it on its own thread, and close
 * stops it. The static read and write helpers go through the shared memory database pool, and
 * waitFor polls a condition, which is how tests wait for a link that runs on another thread.
 */
package com.norsavia.datalinks;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.io.File;

import org.apache.logging.log4j.LogManager;

/**
 * Runs a link as DataLinkApplication does behind its licence check: the link file is saved and
 * loaded, then getLink(), initialize(logger) and start() on a thread.
 */
public class LinkRunner implements AutoCloseable {

	public final IDataLinkConfig config;
	public final IDataLink link;
	private final Thread thread;

	public LinkRunner(IDataLinkConfig config, String linkName) throws Exception {
		File linkFile = new File(PlatformSettings.GetLinkDirectory(), linkName + ".link");
		config.saveLinkFiles(linkFile);
		// The loaded copy is run, not the object passed in, so the saved files are tested too.
		this.config = AbstractDataLinkConfig.load(linkFile);
		link = this.config.getLink();
		link.setLinkName(linkName);
		// Throwing here fails the test before any thread is started.
		if (!link.initialize(LogManager.getLogger(linkName)))
			throw new IllegalStateException("Link did not initialize");
		thread = new Thread(link::start, linkName);
		thread.start();
	}

	public static Data[] read(String group, String... names) throws Exception {
		return GriffinMemDBConnectionPool.getInstance().getConnection().read(group, names);
	}

	public static void write(String group, String[] names, Data... values) throws Exception {
		GriffinMemDBConnectionPool.getInstance().getConnection().write(group, names, values);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to timeoutMs for the condition; true when it came. */
	public static boolean waitFor(Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds())
					return true;
			} catch (Exception ex) {
				// not yet
			}
			Thread.sleep(100);
		}
		// One last check after the deadline. An exception here now reaches the caller instead of
		// counting as not yet.
		return condition.holds();
	}

	@Override
	public void close() throws InterruptedException {
		link.stop();
		// Interrupting wakes the thread if start is waiting. The join waits at most 10 seconds and
		// does not fail if the thread is still alive.
		thread.interrupt();
		thread.join(10000);
	}
}
