/*
 * Checks that DataLinkTypes, when its home folder has no stdlinks.cfg, writes one with the
 * standard types. It also checks that entries read from customlinks.cfg add new types and replace
 * the classes of standard ones. A fresh class loader is needed because the files are read while
 * the class is set up, which happens once per loader.
 */
package com.norsavia.datalinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataLinkTypesTest {

	@TempDir
	Path home;

	@Test
	void writesStandardFileWhenMissingAndReadsCustomFileAfterIt() throws Exception {
		Files.createDirectories(home.resolve("cfg"));
		// The custom file has a comment line, a new type with only a config class, and a ModbusTCP
		// line giving both a config class and a settings panel class.
		Files.writeString(home.resolve("cfg/customlinks.cfg"), "# custom\nDevice X|com.example.XConfig\nModbusTCP|com.example.MyModbus|com.example.Panel\n");
		URL classes = DataLinkTypes.class.getProtectionDomain().getCodeSource().getLocation();
		String oldHome = System.getProperty(PlatformSettings.HOME_PROPERTY);
		System.setProperty(PlatformSettings.HOME_PROPERTY, home.toString());
		// A fresh class loader runs DataLinkTypes' static set-up again against this home folder.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
			Class<?> types = loader.loadClass(DataLinkTypes.class.getName());
			// Methods are called by reflection because this copy of the class is not the one the
			// test was compiled against.
			List<?> names = Arrays.asList((String[]) types.getMethod("getLinkTypeNames").invoke(null));
			String std = Files.readString(home.resolve("cfg/stdlinks.cfg"));
			assertTrue(std.contains("ModbusTCP|com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig"), std);
			// The test expects Device X to be second from the end of the names.
			assertEquals("Device X", names.get(names.size() - 2));
			assertEquals("com.example.MyModbus", types.getMethod("getLinkConfigClassName", String.class).invoke(null, "ModbusTCP"));
			assertEquals("com.example.Panel", types.getMethod("getLinkSettingsPanelClassName", String.class).invoke(null, "ModbusTCP"));
			// OPC has no custom line, so it keeps its standard panel class.
			assertEquals("com.norsavia.datalinks.opc.OPCLinkCommonSettingsPanel",
					types.getMethod("getLinkSettingsPanelClassName", String.class).invoke(null, "OPC"));
		} finally {
			// The old home is restored so that other tests see the same setting.
			System.setProperty(PlatformSettings.HOME_PROPERTY, oldHome);
		}
	}
}
