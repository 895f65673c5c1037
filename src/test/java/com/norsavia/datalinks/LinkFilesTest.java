/*
 * Saves one TestDeviceConfig and checks that both a binary .link file and a JSON .linkj file
 * appear. It loads each back and compares the fields, then corrupts one file at a time to check
 * that loading falls back to the other.
 */
package com.norsavia.datalinks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norsavia.common.Data;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkFilesTest {

	@TempDir
	Path dir;

	private static TestDeviceConfig load(File file) throws Exception {
		return (TestDeviceConfig) AbstractDataLinkConfig.load(file);
	}

	@Test
	void savesBothVariantsLoadsEitherAndFallsBack() throws Exception {
		TestDeviceConfig config = new TestDeviceConfig();
		// The password is checked both ways: it is absent from the JSON text, yet returned by
		// either load.
		config.password = "s3cret";
		config.setReadInterval(7);
		LinkTagInfo tag = new LinkTagInfo("R1", "Temp");
		// An array value inside the link config data checks that nested Data survives both
		// formats.
		tag.setLinkConfigData(new Data(5L, (byte) 1, new double[] { 1.5, 2.5 }, 0));
		config.setReadTags(new LinkTagInfo[] { tag });
		File bin = dir.resolve("plant.link").toFile();
		File json = dir.resolve("plant.linkj").toFile();

		config.saveLinkFiles(bin);
		assertEquals(Set.of("plant.link", "plant.linkj"), Set.of(dir.toFile().list()));
		assertFalse(Files.readString(json.toPath()).contains("s3cret"));

		for (File file : new File[] { bin, json }) {
			TestDeviceConfig loaded = load(file);
			assertEquals("s3cret", loaded.password);
			// The link name comes from the file name, not from anything set on the config.
			assertEquals("plant", loaded.getLinkName());
			assertEquals(7, loaded.getReadInterval());
			assertArrayEquals(new double[] { 1.5, 2.5 }, (double[]) ((Data) loaded.getReadTags(0).getLinkConfigData()).getValue());
		}

		// An unreadable variant falls back to the other one.
		byte[] good = Files.readAllBytes(bin.toPath());
		Files.writeString(bin.toPath(), "not a link");
		assertEquals(7, load(bin).getReadInterval());
		// The binary file is restored before the JSON file is broken, so only one file is ever
		// unreadable.
		Files.write(bin.toPath(), good);
		Files.writeString(json.toPath(), "{ broken");
		assertEquals("s3cret", load(json).password);
	}
}
