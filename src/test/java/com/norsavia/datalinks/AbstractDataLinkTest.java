/*
 * Runs TestDeviceLink through LinkRunner and checks its effects in three places: the static
 * TestDeviceLink.REGISTERS map, the memory database groups read and written with LinkRunner's
 * helpers, and side outputs such as a CSV log, an HTTP historian and a service script. The
 * registers, the writeCalls counter and the database outlive each test, so every test uses its own
 * group prefix and its own register names. Results are polled with waitFor for up to 30 seconds,
 * except where a test must show that something did not happen.
 */
package com.norsavia.datalinks;

import static com.norsavia.datalinks.LinkRunner.read;
import static com.norsavia.datalinks.LinkRunner.waitFor;
import static com.norsavia.datalinks.LinkRunner.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The read and write cycle of AbstractDataLink, driven through a link standing for a device. */
class AbstractDataLinkTest {

	@TempDir
	Path dir;

	/**
	 * Builds a config whose read and write groups are the prefix plus Read and Write (CycleRead
	 * and CycleWrite for Cycle), and whose read and write intervals are both 1.
	 */
	private static TestDeviceConfig config(String group, LinkTagInfo[] readTags, LinkTagInfo[] writeTags) {
		TestDeviceConfig config = new TestDeviceConfig();
		config.setReadTagsGroupName(group + "Read");
		config.setWriteTagsGroupName(group + "Write");
		config.setReadTags(readTags);
		config.setWriteTags(writeTags);
		config.setReadInterval(1);
		config.setWriteInterval(1);
		return config;
	}

	/**
	 * NaN marks a register that was never written, which the sync test uses to show that no write
	 * happened.
	 */
	private static double register(String name) {
		Data value = TestDeviceLink.REGISTERS.get(name);
		return value == null ? Double.NaN : value.getDoubleValue();
	}

	@Test
	void readsReachReadGroupAndClampedWritesReachDeviceLogAndHistory() throws Exception {
		// A StringBuffer is used because the server appends on its own thread while the test
		// thread reads.
		StringBuffer influxWrites = new StringBuffer();
		// Port 0 lets the system pick a free port, which is read back below with getAddress.
		HttpServer influx = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		influx.createContext("/", exchange -> {
			influxWrites.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 204 with a length of -1 answers with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		influx.start();
		// These properties point the link's historian writes at the local HTTP server started
		// above, and the Temp=42 check below depends on that.
		System.setProperty("griffin.influxdb.url", "http://127.0.0.1:" + influx.getAddress().getPort());
		System.setProperty("griffin.influxdb.buckets", "plant");

		// W1 is range-checked to 0..100, so the requested 150 should reach the device as 100.
		LinkTagInfo ranged = new LinkTagInfo("W1", "SetA", 0, 100);
		ranged.setEnableRangeCheck(true);
		// W2 may move by at most 5 from its device value of 50, so 62 should first be written as
		// 55. The check accepts 55 or more because later cycles may step further.
		LinkTagInfo delta = new LinkTagInfo("W2", "SetB");
		delta.setEnableDeltaCheck(true);
		delta.setMaxDelta(5);
		TestDeviceConfig config = config("Cycle", new LinkTagInfo[] { new LinkTagInfo("R1", "Temp") },
				new LinkTagInfo[] { ranged, delta });
		File csv = dir.resolve("writes.csv").toFile();
		config.setLogWrites(true);
		config.setLogWritesFileName(csv.getPath());
		config.setSaveToHistoricalDb(true);
		config.setHistoricalDbBucket("plant");
		TestDeviceLink.REGISTERS.put("R1", new Data(42.0));
		TestDeviceLink.REGISTERS.put("W2", new Data(50.0));
		// The requested values are in place before the runner starts, so the first write cycle
		// already sees them.
		write("CycleWrite", new String[] { "SetA", "SetB" }, new Data(150.0), new Data(62.0));

		try (LinkRunner runner = new LinkRunner(config, "cycle")) {
			assertTrue(waitFor(() -> read("CycleRead", "Temp")[0].getDoubleValue() == 42.0, 30000));
			assertTrue(waitFor(() -> register("W1") == 100.0 && register("W2") >= 55.0, 30000));
			// The logged row should hold the limited values, 100.0 and 55.0, not the requested
			// ones.
			assertTrue(waitFor(() -> csv.exists() && csv.length() > 0 && readString(csv).contains("100.0,55.0"), 30000));
			assertTrue(waitFor(() -> influxWrites.toString().contains("Temp=42"), 30000), influxWrites.toString());
		} finally {
			influx.stop(0);
		}
	}

	/**
	 * Returns an empty string instead of throwing while the file is missing or unreadable.
	 */
	private static String readString(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception ex) {
			return "";
		}
	}

	@Test
	void writeSyncTagGatesWritesAndUnchangedValuesAreNotWrittenAgain() throws Exception {
		TestDeviceConfig config = config("Sync", new LinkTagInfo[0], new LinkTagInfo[] { new LinkTagInfo("W3", "SetC") });
		config.setWriteSyncTagName("Go");
		config.setWriteOnlyIfValueChanged(true);
		// Go starts at 0, so the sync tag holds back the write of SetC.
		write("SyncWrite", new String[] { "SetC", "Go" }, new Data(1.0), new Data(0.0));

		try (LinkRunner runner = new LinkRunner(config, "sync")) {
			// A fixed wait is needed here to show that nothing was written across several write
			// cycles.
			Thread.sleep(2500);
			assertTrue(Double.isNaN(register("W3")), "written without the sync signal");
			write("SyncWrite", new String[] { "Go" }, new Data(1.0));
			assertTrue(waitFor(() -> register("W3") == 1.0, 30000));
			// The link is expected to clear Go back to 0 after it writes.
			assertEquals(0.0, read("SyncWrite", "Go")[0].getDoubleValue());

			// Go is raised again with SetC still at 1. The link should clear Go but make no device
			// write, so writeCalls stays the same.
			int calls = TestDeviceLink.writeCalls;
			write("SyncWrite", new String[] { "Go" }, new Data(1.0));
			assertTrue(waitFor(() -> read("SyncWrite", "Go")[0].getDoubleValue() == 0.0, 30000));
			assertEquals(calls, TestDeviceLink.writeCalls, "unchanged value written again");

			// A changed value with Go raised is written again.
			write("SyncWrite", new String[] { "SetC", "Go" }, new Data(2.0), new Data(1.0));
			assertTrue(waitFor(() -> register("W3") == 2.0, 30000));
		}
	}

	@Test
	void skippedUnchangedWritesAreNoLinkFailure() throws Exception {
		Path calls = dir.resolve("steady.txt");
		Path script = dir.resolve("steady.sh");
		// The script appends its first two arguments to the calls file, so the file exists only if
		// the link tried to run a service command.
		Files.writeString(script, "#!/bin/sh\necho \"$1 $2\" >> " + calls + "\n");
		script.toFile().setExecutable(true);
		System.setProperty("griffin.serviceCommand", script.toString());
		TestDeviceConfig config = config("Steady", new LinkTagInfo[0], new LinkTagInfo[] { new LinkTagInfo("W6", "SetF") });
		config.setWriteOnlyIfValueChanged(true);
		config.setCheckFailedLink(true);
		config.setNumCyclesToCheckFailed(2);
		config.setRestartServicesOnFailedLink(true);
		config.setServicesToRestartOnFailedLink(new String[] { "steadysvc" });
		write("SteadyWrite", new String[] { "SetF" }, new Data(4.0));
		try (LinkRunner runner = new LinkRunner(config, "steady")) {
			assertTrue(waitFor(() -> register("W6") == 4.0, 30000));
			// The wait is meant to outlast the two cycles after which a failed link would be
			// declared, so a missing calls file shows that no restart happened.
			Thread.sleep(3500);
			assertFalse(Files.exists(calls), "unchanged values counted as a failed link");
		} finally {
			// Cleared so that later tests do not run this script.
			System.clearProperty("griffin.serviceCommand");
		}
	}

	@Test
	void synchronousWritesArriveThroughUpdates() throws Exception {
		TestDeviceConfig config = config("Listen", new LinkTagInfo[0], new LinkTagInfo[] { new LinkTagInfo("W4", "SetD") });
		config.setUseSynchronousWrite(true);
		// An interval of 3600 keeps the periodic write cycle from delivering the value within the
		// wait, so it must come through update notifications.
		config.setWriteInterval(3600);
		try (LinkRunner runner = new LinkRunner(config, "listen")) {
			assertTrue(waitFor(() -> {
				// Writing again on each poll covers updates sent before the link began listening.
				// The lower-case name means the test also expects the tag to match SetD regardless
				// of case.
				write("ListenWrite", new String[] { "setd" }, new Data(7.0));
				return register("W4") == 7.0;
			}, 30000));
		}
	}

	@Test
	void frozenCheckEndsForValueTypesOutside0To3() {
		LinkedList<Data> same = new LinkedList<>(List.of(new Data(1L, (byte) 4, "on", 0), new Data(2L, (byte) 4, "on", 0)));
		// assertTimeoutPreemptively stops isFrozen after 5 seconds, so a loop that never ends
		// fails the test instead of hanging it. Two equal samples of type 4 must count as frozen.
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> AbstractDataLink.isFrozen(same)));
	}

	@Test
	void frozenTagsSetStatusTagAndFailedLinkRestartsServices() throws Exception {
		TestDeviceLink.REGISTERS.put("R5", new Data(3.0));
		// R5 never changes, so after two read cycles Level should count as frozen, and LinkFrozen
		// should be set to 1 in FrozenRead.
		TestDeviceConfig frozen = config("Frozen", new LinkTagInfo[] { new LinkTagInfo("R5", "Level") }, new LinkTagInfo[0]);
		frozen.setCheckFrozenTags(true);
		frozen.setFrozenTagsToCheck("Level");
		frozen.setNumCyclesToCheckFrozen(2);
		frozen.setFrozenStatusTag("LinkFrozen");
		try (LinkRunner runner = new LinkRunner(frozen, "frozen")) {
			assertTrue(waitFor(() -> read("FrozenRead", "LinkFrozen")[0].getDoubleValue() == 1.0, 30000));
		}

		Path calls = dir.resolve("calls.txt");
		Path script = dir.resolve("svc.sh");
		Files.writeString(script, "#!/bin/sh\necho \"$1 $2\" >> " + calls + "\n");
		script.toFile().setExecutable(true);
		System.setProperty("griffin.serviceCommand", script.toString());
		// No register is named Missing, so every read fails. After two cycles the service should
		// be stopped and started, and the tag marked bad.
		TestDeviceConfig failing = config("Failed", new LinkTagInfo[] { new LinkTagInfo("Missing", "Gone") }, new LinkTagInfo[0]);
		failing.setCheckFailedLink(true);
		failing.setNumCyclesToCheckFailed(2);
		failing.setRestartServicesOnFailedLink(true);
		failing.setServicesToRestartOnFailedLink(new String[] { "plantsvc" });
		try (LinkRunner runner = new LinkRunner(failing, "failed")) {
			// Sets are compared so that the order and any repeats of the stop and start lines do
			// not matter.
			assertTrue(waitFor(() -> Files.exists(calls) && Set.copyOf(Files.readAllLines(calls)).containsAll(
					Set.of("stop plantsvc", "start plantsvc")), 30000));
			assertTrue(read("FailedRead", "Gone")[0].isBad());
		} finally {
			System.clearProperty("griffin.serviceCommand");
		}
	}
}
