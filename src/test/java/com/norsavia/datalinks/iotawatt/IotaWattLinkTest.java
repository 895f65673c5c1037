package com.norsavia.datalinks.iotawatt;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The IotaWatt device is a loopback HTTP server answering each query from its series values. */
class IotaWattLinkTest {

	/**
	 * Values by series.unit name; concurrent because the server's handler thread reads while the
	 * test thread writes, and an absent name is answered with JSON null.
	 */
	static final Map<String, Double> VALUES = new ConcurrentHashMap<>();
	static HttpServer device;
	static String host;

	@BeforeAll
	static void startDevice() throws Exception {
		// Port 0 lets the system choose a port, and backlog 0 takes the system default.
		device = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		device.createContext("/query", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			Object reply;
			// show=series returns two series; Solar reports Volts as its unit, though the dialog
			// test still expects every unit under it.
			if (query.equals("show=series")) {
				reply = new JSONObject().put("series", new JSONArray()
						.put(new JSONObject().put("name", "Main").put("unit", "Watts"))
						.put(new JSONObject().put("name", "Solar").put("unit", "Volts")));
			} else {
				// select=[series.unit,...] gives one row of the values in that order, null if unknown
				String select = query.substring(query.indexOf("select=[") + 8, query.lastIndexOf(']'));
				JSONArray row = new JSONArray();
				for (String name : select.split(","))
					row.put(VALUES.containsKey(name) ? VALUES.get(name) : JSONObject.NULL);
				reply = new JSONArray().put(row);
			}
			byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
			// The length is the byte count, so the client reads exactly the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		device.start();
		// No scheme: configs get host and port together as one string.
		host = "127.0.0.1:" + device.getAddress().getPort();
	}

	@AfterAll
	static void stopDevice() {
		device.stop(0);
	}

	@Test
	void linkReadsTheSelectedSeriesIntoTheReadGroupEachInterval() throws Exception {
		IotaWattDataLinkConfig config = new IotaWattDataLinkConfig();
		config.setHostname(host);
		config.setReadInterval(1);
		config.setReadTagsGroupName("iotawatt");
		// Solar.amps is never put in VALUES, so the device answers null for it.
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Main.watts"), new LinkTagInfo("Solar.amps"),
				new LinkTagInfo("Solar.volts") });
		VALUES.put("Main.watts", 1500.0);
		VALUES.put("Solar.volts", 241.5);
		try (LinkRunner runner = new LinkRunner(config, "iotawatt")) {
			// Waiting on Main_watts proves a read cycle finished; group tag names use _ where the
			// link tag names use a dot.
			assertTrue(LinkRunner.waitFor(() -> mainWatts() == 1500.0, 20000));
			Data[] values = LinkRunner.read("iotawatt", "Main_watts", "Solar_amps", "Solar_volts");
			assertFalse(values[0].isBad());
			assertTrue(values[1].isBad(), "Solar.amps is null on the device");
			assertEquals(241.5, values[2].getDoubleValue());
			// A changed device value must reach the group on a later read within the timeout.
			VALUES.put("Main.watts", 1750.0);
			assertTrue(LinkRunner.waitFor(() -> mainWatts() == 1750.0, 20000));
		}
	}

	static double mainWatts() throws Exception {
		return LinkRunner.read("iotawatt", "Main_watts")[0].getDoubleValue();
	}

	@Test
	void editorAndSeriesDialogOpenFromTheExampleAndBrowseListsSeriesAndUnits() throws Exception {
		IotaWattDataLinkConfig config = new IotaWattDataLinkConfig();
		// onEdt runs the lambda on the event thread and returns its result to the test thread.
		JFrame frame = onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "iotawatt2.link")));
		try {
			IotaWattDataLinkEditor editor = onEdt(() -> find(frame, IotaWattDataLinkEditor.class));
			assertTrue(onEdt(() -> {
				// Spaces around the host are trimmed on apply, as the next assertion shows.
				find(editor, JTextField.class).setText(" " + host + " ");
				return editor.applyChanges();
			}));
			assertEquals(host, config.getHostname());
			onEdt(() -> {
				find(editor, JTextField.class).setText("  ");
				return null;
			});
			// answerMessage dismisses the message the editor shows for a blank host; applyChanges
			// returns false and the old host stays.
			assertFalse(answerMessage(editor::applyChanges), "a blank host is refused");
			assertEquals(host, config.getHostname());
			// The real host is put back so the series dialog can reach the device.
			onEdt(() -> {
				find(editor, JTextField.class).setText(host);
				return null;
			});

			clickLater(frame, "Read tags…");
			IotaWattDataLinkTagTreeBrowserDialog dialog = waitForWindow(IotaWattDataLinkTagTreeBrowserDialog.class);
			onEdt(() -> {
				JTree tree = find(dialog, JTree.class);
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
				assertEquals(2, root.getChildCount());
				DefaultMutableTreeNode solar = (DefaultMutableTreeNode) root.getChildAt(1);
				assertEquals("Solar", solar.getUserObject());
				assertEquals(IotaWattDataLinkConfig.UNITS.length, solar.getChildCount());
				// Selects the Solar folder, Solar's eighth unit leaf and Main's first; only the
				// two leaves become tags, so the folder selection adds nothing.
				tree.setSelectionPaths(new TreePath[] { new TreePath(solar.getPath()),
						new TreePath(((DefaultMutableTreeNode) solar.getChildAt(7)).getPath()),
						new TreePath(((DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0)).getPath()) });
				click(dialog, "Add >>");
				click(dialog, "OK");
				return null;
			});
			assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 2, 10000));
			// The two tags come out as Solar.volts then Main.watts, in the order their paths were
			// selected.
			assertEquals("[Solar.volts, Main.watts]", Arrays.toString(config.getReadTags()));

			assertEquals("[Main, Solar]", Arrays.toString(config.browseTags("", null, 0)));
			// The path is trimmed, the filter v keeps matching units and the limit 3 stops after
			// va, var and varh.
			LinkBrowseNode[] units = config.browseTags(" Main ", "v", 3);
			assertEquals("[Main.va, Main.var, Main.varh]", Arrays.toString(units));
			assertEquals(0, units[0].getValueType());
			// A series the device does not list raises an exception.
			assertThrows(Exception.class, () -> config.browseTags("Wind", null, 0));
		} finally {
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
