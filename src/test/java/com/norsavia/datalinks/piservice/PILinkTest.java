/*
 * Tests the piservice PI link and its UI against a PIServiceStandIn service. First, a LinkRunner
 * reads a number and a string, a missing tag reads bad and is logged, and a value queued for the
 * write group before the runner starts reaches the service. Second, the Swing editor and tag
 * browser opened from LinkAdminExample apply the server, login and chosen tags to the config.
 * Third, PIServiceClient.main prints the service's servers and values. Each test opens and closes
 * its own service on the same port, which is why standIn retries the bind.
 */
package com.norsavia.datalinks.piservice;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.norsavia.datalinks.piservice.client.PIServiceClient;
import com.norsavia.datalinks.piservice.client.PIServiceStandIn;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The PI link against the PI service stand-in, which the client always finds on localhost:16002. */
@Timeout(120)
public class PILinkTest {

	/** The service on the port the client always dials; while the port is still held, binding is tried again. */
	public static PIServiceStandIn standIn(String[] servers, Map<String, String> users) throws Exception {
		// Up to 50 attempts 200 ms apart, about 10 s in all; only BindException is retried, and
		// the last attempt's exception is thrown.
		for (int attempt = 1; ; attempt++) {
			try {
				return new PIServiceStandIn(16002, servers, users);
			} catch (BindException ex) {
				if (attempt == 50)
					throw ex;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Two servers and three tags; tests that configure no login pass an empty users map.
	 */
	static PIServiceStandIn service(Map<String, String> users) throws Exception {
		PIServiceStandIn pi = standIn(new String[] { "PISRV1", "PISRV2" }, users);
		pi.putTag("BA:TEMP.1", 25.5);
		pi.putTag("BA:NAME.1", "Unit A");
		pi.putTag("SP:LEVEL", 0.0);
		return pi;
	}

	static Data read(String group, String name) throws Exception {
		return LinkRunner.read(group, name)[0];
	}

	@Test
	void linkReadsWritesAndRefusesAMissingTag() throws Exception {
		// Captures messages, one per line, from the logger named like the LinkRunner below, so the
		// missing-tag message can be checked afterwards.
		StringWriter log = new StringWriter();
		WriterAppender appender = WriterAppender.newBuilder().setName("pilog").setTarget(log)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		appender.start();
		((Logger) LogManager.getLogger("pi_job1")).addAppender(appender);
		try (PIServiceStandIn pi = service(Map.of())) {
			PILinkConfig config = new PILinkConfig();
			config.setPiServer("PISRV1");
			config.setReadInterval(1);
			config.setWriteInterval(1);
			config.setReadTagsGroupName("PIRead");
			config.setWriteTagsGroupName("PIWrite");
			LinkTagInfo text = new LinkTagInfo("BA:NAME.1");
			// BA:NAME.1 holds text, so its tag is typed 2 up front, and the value must come back
			// with that type and status 0.
			text.setValueType((byte) 2);
			config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("BA:TEMP.1"), text, new LinkTagInfo("NO:SUCH.TAG"),
					new LinkTagInfo("SP:LEVEL") });
			config.setWriteTags(new LinkTagInfo[] { new LinkTagInfo("SP:LEVEL", "SP_LEVEL_SET") });
			// Queued before the runner exists. SP:LEVEL starts at 0.0, so reading 42.0 through the
			// read group shows the write reached the service.
			LinkRunner.write("PIWrite", new String[] { "SP_LEVEL_SET" }, new Data(42.0));
			try (LinkRunner run = new LinkRunner(config, "pi_job1")) {
				assertTrue(LinkRunner.waitFor(() -> read("PIRead", "SP_LEVEL").getDoubleValue() == 42.0, 30000));
				assertEquals(25.5, read("PIRead", "BA_TEMP_1").getDoubleValue());
				Data name = read("PIRead", "BA_NAME_1");
				assertEquals("Unit A", name.getValue());
				assertEquals(2, name.getValueType());
				assertEquals(0, name.getStatus());
				// The tag the service lacks reads bad; the log check after the block gives the
				// reason.
				assertTrue(read("PIRead", "NO_SUCH_TAG").isBad());
			}
		} finally {
			((Logger) LogManager.getLogger("pi_job1")).removeAppender(appender);
		}
		// The logged line names the tag both as its prefix and inside the message.
		assertTrue(log.toString().contains("NO:SUCH.TAG : Tag NO:SUCH.TAG not found on PI server"), log.toString());
	}

	/**
	 * Returns the first showing PILinkTagBrowser among all windows, or null while none is up; it
	 * is used to wait for the dialog opened with invokeLater.
	 */
	static PILinkTagBrowser browser() {
		return (PILinkTagBrowser) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof PILinkTagBrowser && w.isShowing()).findFirst().orElse(null);
	}

	@Test
	void editorAndTagBrowserOpenFromTheExample() throws Exception {
		try (PIServiceStandIn pi = service(Map.of("operator", "secret"))) {
			PILinkConfig config = new PILinkConfig();
			// The tag is written in lower case, yet the browser still treats BA:TEMP.1 as already
			// in the link.
			config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("ba:temp.1") });
			AtomicReference<JFrame> frame = new AtomicReference<>();
			// The frame is built on the EDT and kept in an AtomicReference so later lambdas can
			// reach it.
			SwingUtilities.invokeAndWait(() -> frame.set(
					LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "pi_job2.link"))));
			try {
				PILinkEditor editor = find(frame.get(), PILinkEditor.class);
				List<Object> servers = new ArrayList<>();
				// The server list is read right after the refresh click on the same EDT turn, so
				// the assertion on servers also shows the refresh filled the list synchronously.
				SwingUtilities.invokeAndWait(() -> {
					((AbstractButton) field(editor, "refreshB")).doClick();
					JComboBox<?> serverCB = field(editor, "serverCB");
					for (int i = 0; i < serverCB.getItemCount(); i++)
						servers.add(serverCB.getItemAt(i));
					serverCB.setSelectedItem("PISRV2");
					click(editor, "Use Login");
					((JComboBox<?>) field(editor, "authTypeCB")).setSelectedIndex(PILinkConfig.AUTH_TYPE_PI_USER);
					((JTextField) field(editor, "loginTF")).setText("operator");
					((JTextField) field(editor, "passTF")).setText("secret");
					// applyChanges copies the fields into config; the assertions below check each
					// value it stored.
					assertTrue(editor.applyChanges());
				});
				assertEquals(List.of("PISRV1", "PISRV2"), servers);
				assertEquals("PISRV2", config.getPiServer());
				assertTrue(config.isUseLogin());
				assertEquals(PILinkConfig.AUTH_TYPE_PI_USER, config.getAuthType());
				assertEquals("operator", config.getLogin());
				assertEquals("secret", config.getPassword());

				// The browser logs in with the applied login, finds BA:* and leaves out the tag in the link.
				AtomicReference<LinkTagInfo[]> chosen = new AtomicReference<>();
				// invokeLater is used because showDialog returns only once the dialog closes, and
				// the test thread must stay free to drive it.
				SwingUtilities.invokeLater(() -> {
					ITagBrowser dialog = config.getReadTagBrowserDialog(frame.get(), config.getReadTags());
					if (dialog.showDialog() == ITagBrowser.APPROVE_OPTION)
						chosen.set(dialog.getSelectedTags());
				});
				assertTrue(LinkRunner.waitFor(() -> browser() != null, 20000));
				List<Object> matches = new ArrayList<>();
				SwingUtilities.invokeAndWait(() -> {
					PILinkTagBrowser dialog = browser();
					find(dialog, JTextField.class).setText("ba*");
					AbstractButton search = click(dialog, "Search");
					// The message reports the Search button's bounds against its parent's size
					// when the button is not fully visible.
					assertTrue(isWhole(search), search.getBounds() + " in " + search.getParent().getSize());
					JList<?> list = find(dialog, JList.class);
					for (int i = 0; i < list.getModel().getSize(); i++)
						matches.add(list.getModel().getElementAt(i));
					// Every match is selected, BA:TEMP.1 included, so the single chosen tag shows
					// that the browser itself dropped the tag already in the link.
					list.setSelectionInterval(0, list.getModel().getSize() - 1);
					click(dialog, "Add");
					click(dialog, "OK");
				});
				assertEquals(List.of("BA:NAME.1", "BA:TEMP.1"), matches);
				assertTrue(LinkRunner.waitFor(() -> chosen.get() != null, 20000));
				assertArrayEquals(new LinkTagInfo[] { new LinkTagInfo("BA:NAME.1") }, chosen.get());
			} finally {
				// Disposed on the EDT in finally, so a failed assertion does not leave the frame
				// open.
				SwingUtilities.invokeAndWait(frame.get()::dispose);
			}
		}
	}

	@Test
	void clientMainRunsAgainstTheService() throws Exception {
		try (PIServiceStandIn pi = service(Map.of())) {
			// main is expected to print the servers, the found tag, and then "name = value" lines,
			// in exactly the order of the list below.
			pi.putTag("GRIFFIN_FLOAT32", 3.25);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			PrintStream stdout = System.out;
			PrintStream stderr = System.err;
			// Output goes to buffers while main runs, and the real streams come back in finally
			// even if main throws.
			System.setOut(new PrintStream(out, true));
			System.setErr(new PrintStream(err, true));
			try {
				PIServiceClient.main(new String[0]);
			} finally {
				System.setOut(stdout);
				System.setErr(stderr);
			}
			// Nothing may be written to stderr.
			assertEquals("", err.toString());
			assertEquals(List.of("PISRV1", "PISRV2", "GRIFFIN_FLOAT32", "BA:TEMP.1 = 25.5", "GRIFFIN_FLOAT32 = 3.25"),
					out.toString().lines().toList());
		}
	}
}
