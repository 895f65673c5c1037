/*
 * Checks that a link saved through the older pilink PILinkConfig, both as .link and as JSON
 * .linkj, loads through AbstractDataLinkConfig as the piservice PILinkConfig. The loaded config
 * must carry over the server, login, interval and tags. A LinkRunner on the loaded config must
 * then read a value from a PIServiceStandIn service that admits only that login.
 */
package com.norsavia.datalinks.pilink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.piservice.PILinkTest;
import com.norsavia.datalinks.piservice.client.PIServiceStandIn;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
class PILinkConfigTest {

	@Test
	void oldConfigLoadsAsServiceConfigAndItsLoginIsUsed() throws Exception {
		PILinkConfig old = new PILinkConfig();
		old.piHost = "PISRV1";
		old.piLogin = "operator";
		old.piPassword = "secret";
		old.setReadInterval(1);
		old.setReadTagsGroupName("PIOld");
		old.setReadTags(new LinkTagInfo[] { new LinkTagInfo("BA:TEMP.1") });
		// Both files go into the platform link directory, and load reads them back from the same
		// place.
		File dir = PlatformSettings.GetLinkDirectory();
		old.save(new File(dir, "pi_old.link"));
		old.saveJson(new File(dir, "pi_old_json.linkj"));
		for (String file : new String[] { "pi_old.link", "pi_old_json.linkj" }) {
			com.norsavia.datalinks.piservice.PILinkConfig loaded = (com.norsavia.datalinks.piservice.PILinkConfig) AbstractDataLinkConfig
					.load(new File(dir, file));
			assertEquals("PISRV1", loaded.getPiServer(), file);
			assertTrue(loaded.isUseLogin(), file);
			assertEquals(com.norsavia.datalinks.piservice.PILinkConfig.AUTH_TYPE_PI_USER, loaded.getAuthType(), file);
			assertEquals("operator", loaded.getLogin(), file);
			assertEquals("secret", loaded.getPassword(), file);
			assertEquals(1, loaded.getReadInterval(), file);
			// The read below looks the tag up as BA_TEMP_1, the tag name with ':' and '.' turned
			// into '_'.
			assertEquals("BA:TEMP.1", loaded.getReadTags()[0].getLinkTagName(), file);
		}
		// The stand-in lets only this login in, so values arrive only when the login is sent.
		try (PIServiceStandIn pi = PILinkTest.standIn(new String[] { "PISRV1" }, Map.of("operator", "secret"))) {
			pi.putTag("BA:TEMP.1", 25.5);
			// Only pi_old.link is run against the service; the JSON form is checked by its loaded
			// fields alone.
			try (LinkRunner run = new LinkRunner(AbstractDataLinkConfig.load(new File(dir, "pi_old.link")), "pi_old")) {
				assertTrue(LinkRunner.waitFor(() -> LinkRunner.read("PIOld", "BA_TEMP_1")[0].getDoubleValue() == 25.5, 30000));
			}
		}
	}
}
