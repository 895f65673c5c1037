/*
 * Starts DataLinkApplication as a separate Java process and checks its exit codes and output. It
 * expects 1 with a usage message when given no arguments, 2 for a link file that does not exist,
 * and 1 for a valid file, with a licence message that is also written to the link's log under the
 * home folder.
 */
package com.norsavia.datalinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataLinkApplicationTest {

	@TempDir
	Path home;

	private String output;

	/** Runs the program as its own process with the given arguments; returns its exit code. */
	private int run(String... args) throws Exception {
		// The child uses this test's Java runtime and class path, and griffin.home points it at
		// the temporary folder, so its log lands there.
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dgriffin.home=" + home,
				"-cp", System.getProperty("java.class.path"), DataLinkApplication.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so output holds both.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "program did not end");
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.exitValue();
	}

	@Test
	void usageMissingFileAndLicenceRefusalAfterInitialisation() throws Exception {
		assertEquals(1, run());
		assertTrue(output.contains("Usage"), output);

		assertEquals(2, run(home.resolve("nothere.link").toString()));

		TestDeviceConfig config = new TestDeviceConfig();
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("R1", "Temp") });
		File linkFile = home.resolve("plant.link").toFile();
		config.saveLinkFiles(linkFile);
		assertEquals(1, run(linkFile.getPath()));
		assertTrue(output.contains("License expired"), output);
		// The log is named after the link file: plant.link gives link_plant.log.
		String log = Files.readString(home.resolve("logs/link_plant.log"));
		assertTrue(log.contains("License expired"), log);
	}
}
