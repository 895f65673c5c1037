/*
 * Runs a backup link that watches the tags of a primary OPC link through its memdb group. When the
 * watched values freeze or go bad, it must restart the primary through the process manager and
 * mail an alert. `saveTwoTagPrimary` writes a primary link file whose two read tags land in group
 * MonPrimary as flow and level; the editor tests reuse it. The single test first feeds changing
 * values and expects no mail and no status change, then freezes one value and marks the other bad.
 * It expects one mail, received by an in-process GreenMail SMTP server, naming both tags, and a
 * changed primary status.
 */
package com.norsavia.datalinks.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.processmanager.client.ProcessManagerInterface;

import jakarta.mail.internet.MimeMessage;

import java.io.File;

import org.junit.jupiter.api.Test;

class OPCBackupLinkTest {

	/**
	 * Order matters: values passed to `LinkRunner.write` are matched to these names by position.
	 */
	static final String[] NAMES = { "flow", "level" };

	static void saveTwoTagPrimary(String name) throws Exception {
		OPCLinkConfig primary = new OPCLinkConfig();
		primary.setReadTagsGroupName("MonPrimary");
		primary.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Random.Real8", "flow"), new LinkTagInfo("Random.Int4", "level") });
		primary.saveLinkFiles(new File(PlatformSettings.GetLinkDirectory(), name + ".link"));
	}

	@Test
	void frozenAndBadValuesRestartThePrimaryAndMailTheAlert() throws Exception {
		saveTwoTagPrimary("monprimary");
		File primaryFile = PlatformSettings.GetDataLinkFileFromName("monprimary");
		ProcessManagerInterface pm = new ProcessManagerInterface("Griffin DataLink");
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		OPCBackupLinkConfig config = new OPCBackupLinkConfig();
		config.setPrimaryLink("monprimary");
		config.setVariablesToMonitor(NAMES);
		config.setCheckInterval(1);
		// With frozen after one cycle and bad after two, the monitor reacts within a few check
		// intervals once the values stop being good.
		config.setNumCyclesForFrozen(1);
		config.setNumCyclesForBad(2);
		config.setRestartLinkOnBadOrFrozenTags(true);
		config.setSendAlertEmail(true);
		config.setMailServer("127.0.0.1");
		config.setMailSmtpPort(smtp.getSmtp().getPort());
		config.setMailFromAddress("monitor@localhost");
		config.setMailToAddresses("ops@localhost");
		try (LinkRunner run = new LinkRunner(config, "monitor")) {
			// Both values change on every write, 200 ms apart for about four seconds, so no check
			// sees a frozen or bad value.
			for (int i = 0; i < 20; i++) {
				LinkRunner.write("MonPrimary", NAMES, new Data(i), new Data(100 - i));
				Thread.sleep(200);
			}
			assertEquals(0, smtp.getReceivedMessages().length);
			// Status 0 before the fault is the baseline that the later assertion compares against.
			assertEquals(0, pm.getApplication(primaryFile).getStatus());
			// flow freezes, level goes bad
			LinkRunner.write("MonPrimary", NAMES, new Data(7), new Data(System.currentTimeMillis(), 1, 2));
			// Waits up to 30 seconds for exactly one message, the alert.
			assertTrue(smtp.waitForIncomingEmail(30000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Link monprimary failure detected", mail.getSubject());
			String body = GreenMailUtil.getBody(mail);
			assertTrue(body.contains("flow") && body.contains("level"), body);
			// The primary's status has moved from 0 to 2 after the monitor acted on it.
			assertEquals(2, pm.getApplication(primaryFile).getStatus());
		} finally {
			// Stopped in `finally` so the SMTP port is released even when an assertion fails.
			smtp.stop();
		}
	}
}
