/*
 * Exercises WebSocketLink against a loopback Server that records every text it receives and, once
 * a client subscribes to a key, pushes that key's part of its current document every 200 ms. One
 * Server is started before all tests and stopped after them. Tests share it and swap its volatile
 * document, so a read test sets the document before its link starts. Most link runs go through
 * LinkRunner, which reads and writes tag groups by the tag names with dots as underscores; one
 * test drives initialize, readTags and closeLink directly to check socket rebuilding. The last two
 * tests drive WebSocketLinkEditor on the Swing event thread through its fields, found by name.
 */
package com.norsavia.datalinks.websocket;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.norsavia.datalinks.modbustcpslave.ModbusSlaveHubTest;
import com.norsavia.datalinks.ui.TagListBrowserDialog;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebSocketLinkTest {

	/**
	 * A loopback WebSocket server: a client that sends {"subscribe": KEY} is pushed {KEY: the
	 * document's KEY part} every 200 ms; every text received is kept.
	 */
	static class Server extends WebSocketServer {
		/**
		 * Written on server threads and read by the test thread while it polls, hence a
		 * copy-on-write list; tests look here for the connect message and for write messages.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();
		/**
		 * Maps each client to the key it subscribed to. It is concurrent because onMessage and
		 * onClose change it on server threads while the pusher iterates it.
		 */
		final Map<WebSocket, String> subscribers = new ConcurrentHashMap<>();
		/**
		 * Released at the end of onStart, once the pusher is scheduled, so start() returns only
		 * with a listening server.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor();
		/**
		 * Volatile so that a test's replacement reaches the pusher thread. Each push reads it
		 * afresh, so a new document changes every later push.
		 */
		volatile JSONObject document = new JSONObject();

		Server(int port) {
			// Binds to loopback only. Port 0 lets the system choose, which is how the shared
			// server starts.
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}

		@Override
		public void onStart() {
			// Starts at once and repeats every 200 ms. Example: key plant and document {plant:
			// {power: 12.5}} push {"plant":{"power":12.5}}. If the document lacks the key, opt
			// gives null, put then leaves the key out, and {} is pushed. Connections that are not
			// open are skipped until onClose removes them.
			pusher.scheduleAtFixedRate(() -> subscribers.forEach((client, key) -> {
				if (client.isOpen())
					client.send(new JSONObject().put(key, document.opt(key)).toString());
			}), 0, 200, TimeUnit.MILLISECONDS);
			started.countDown();
		}

		@Override
		public void onMessage(WebSocket client, String message) {
			// Kept before parsing, so text that is not JSON is still recorded even though the next
			// line then throws.
			received.add(message);
			JSONObject json = new JSONObject(message);
			// A second subscribe from the same client replaces its key; any other message, such as
			// a link's write, is only recorded.
			if (json.has("subscribe"))
				subscribers.put(client, json.getString("subscribe"));
		}

		@Override
		public void onOpen(WebSocket client, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket client, int code, String reason, boolean remote) {
			// Stops pushes to a client that has gone.
			subscribers.remove(client);
		}

		@Override
		public void onError(WebSocket client, Exception ex) {
		}
	}

	static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		// One server serves every test; config() reads its chosen port back.
		server = start(0);
	}

	static Server start(int port) throws Exception {
		Server started = new Server(port);
		started.start();
		// Fails the setup rather than letting tests run against a server that did not start within
		// 20 s.
		assertTrue(started.started.await(20, TimeUnit.SECONDS));
		return started;
	}

	@AfterAll
	static void stopServer() throws Exception {
		stop(server);
	}

	static void stop(Server stopped) throws Exception {
		// The pusher is a field of this subclass, so stop(1000), which waits up to a second for
		// connections to close, does not end its thread; it is shut down here.
		stopped.pusher.shutdownNow();
		stopped.stop(1000);
	}

	/**
	 * Data types are numbered as the editor names them (String 2, String Array 3) and, by the read
	 * test's values, 0 is a number and 1 a number array.
	 */
	static MessageFieldInfo map(String path, int dataType) {
		MessageFieldInfo mapping = new MessageFieldInfo();
		mapping.setFieldPath(path);
		mapping.setDataType(dataType);
		return mapping;
	}

	/**
	 * The dotted path is the tag's name; LinkRunner reads it by that name with dots as
	 * underscores, e.g. plant.power as plant_power.
	 */
	static LinkTagInfo tag(String path, int valueType) {
		LinkTagInfo tag = new LinkTagInfo(path);
		tag.setValueType((byte) valueType);
		return tag;
	}

	/**
	 * The connect message subscribes to plant, so every push carries the document's plant object,
	 * and the four mappings cover the four data types. Tests add their own tags and intervals, or
	 * another URL.
	 */
	static WebSocketLinkConfig config() {
		WebSocketLinkConfig config = new WebSocketLinkConfig();
		config.setServerURL("ws://127.0.0.1:" + server.getPort());
		config.setConnectMessage("{\"subscribe\":\"plant\"}");
		config.setMappings(new MessageFieldInfo[] { map("plant.power", 0), map("plant.cells.volts", 1),
				map("plant.name", 2), map("plant.cells.id", 3) });
		return config;
	}

	@Test
	void pushedMessagesLandInTheReadGroupAndAFieldThatStopsComingGoesBad() throws Exception {
		WebSocketLinkConfig config = config();
		// With the read interval at 1, the check below expects a value to stay good for at least
		// 500 ms after its field stops coming.
		config.setReadInterval(1);
		config.setReadTagsGroupName("websocket");
		config.setReadTags(new LinkTagInfo[] { tag("plant.power", 0), tag("plant.cells.volts", 1), tag("plant.name", 2),
				tag("plant.cells.id", 3) });
		// cells is an array, so plant.cells.volts gathers one value per element: [3.5, 3.75], with
		// the quoted 3.75 turned into a number. plant.cells.id gives [c1, c2].
		server.document = new JSONObject("{plant: {power: 12.5, name: north, cells: [{id: c1, volts: 3.5}, {id: c2, volts: '3.75'}]}}");
		try (LinkRunner runner = new LinkRunner(config, "websocket")) {
			// Polls for up to 20 s, as the link must connect and a push must land before the group
			// holds 12.5.
			assertTrue(LinkRunner.waitFor(() -> LinkRunner.read("websocket", "plant_power")[0].getDoubleValue() == 12.5, 20000));
			// The server pushes only to subscribed clients, so once power has arrived the connect
			// message must already be here verbatim.
			assertTrue(server.received.contains("{\"subscribe\":\"plant\"}"), "the connect message is sent");
			Data[] values = LinkRunner.read("websocket", "plant_cells_volts", "plant_name", "plant_cells_id");
			assertArrayEquals(new double[] { 3.5, 3.75 }, (double[]) values[0].getValue());
			assertEquals("north", values[1].getValue());
			assertArrayEquals(new String[] { "c1", "c2" }, (String[]) values[2].getValue());

			// From now on pushes carry only plant.name; power and cells stop coming.
			server.document = new JSONObject("{plant: {name: north}}");
			// Timed from the swap to the moment power turns bad.
			long stopped = System.currentTimeMillis();
			assertTrue(LinkRunner.waitFor(() -> LinkRunner.read("websocket", "plant_power")[0].isBad(), 20000));
			assertTrue(System.currentTimeMillis() - stopped >= 500, "kept while within twice the read interval");
			// A field that still arrives in each push stays good.
			assertFalse(LinkRunner.read("websocket", "plant_name")[0].isBad());
		}
	}

	@Test
	void aSocketRebuiltAfterAnErrorIsKeptWhenTheOldOneReportsItsDisconnectLate() throws Exception {
		LinkTagInfo[] tags = { tag("plant.power", 0) };
		server.document = new JSONObject("{plant: {power: 12.5}}");
		// Driven directly, not by LinkRunner, so the test can reach its socket field and read
		// synchronously.
		WebSocketLink link = new WebSocketLink(config());
		assertTrue(link.initialize(LogManager.getLogger("websocketRebuilt")));
		try {
			// The first readTags right after initialize is expected to hold the pushed value
			// already, without polling.
			assertEquals(12.5, link.readTags(tags)[0].getDoubleValue());
			com.neovisionaries.ws.client.WebSocket old = link.socket;
			CountDownLatch readAgain = new CountDownLatch(1);
			CountDownLatch oldClosed = new CountDownLatch(1);
			// Holds the old socket's callback thread while it reports CLOSED, until readAgain is
			// released or 10 s pass. Its onDisconnected, counted by oldClosed, therefore comes
			// only after the link has built and used a new socket. The 100 ms waits in a loop keep
			// an interrupt from ending the hold.
			old.addListener(new WebSocketAdapter() {
				@Override
				public void onStateChanged(com.neovisionaries.ws.client.WebSocket websocket, WebSocketState state) throws Exception {
					// The old socket's disconnect callback comes after the new socket is up.
					long end = System.currentTimeMillis() + 10000;
					while (state == WebSocketState.CLOSED && readAgain.getCount() > 0 && System.currentTimeMillis() < end)
						try {
							readAgain.await(100, TimeUnit.MILLISECONDS);
						} catch (InterruptedException ex) {
							// an interrupt while the socket closes does not end the wait
						}
				}

				@Override
				public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket, WebSocketFrame serverFrame,
						WebSocketFrame clientFrame, boolean byServer) {
					oldClosed.countDown();
				}
			});
			// As an error callback does while the socket is still connected.
			Field valid = WebSocketLink.class.getDeclaredField("socketValid");
			valid.setAccessible(true);
			valid.setBoolean(link, false);
			assertEquals(12.5, link.readTags(tags)[0].getDoubleValue());
			com.neovisionaries.ws.client.WebSocket rebuilt = link.socket;
			// Proves the read went through a rebuild rather than reusing the old connection.
			assertNotSame(old, rebuilt);
			// Lets the old socket finish closing, so its late disconnect callback now reaches the
			// link.
			readAgain.countDown();
			// The old socket must really disconnect within 10 s; the test expects the rebuild to
			// bring this about.
			assertTrue(oldClosed.await(10, TimeUnit.SECONDS));
			// After the late callback, reads still work, and the link keeps the socket it rebuilt
			// rather than dropping or replacing it.
			assertEquals(12.5, link.readTags(tags)[0].getDoubleValue());
			assertSame(rebuilt, link.socket, "the new connection is kept");
		} finally {
			// In finally so the link is closed even when an assertion fails.
			link.closeLink();
		}
	}

	@Test
	void writeGroupValuesGoOutAsOneNestedMessagePerCycle() throws Exception {
		WebSocketLinkConfig config = config();
		config.setWriteInterval(1);
		config.setWriteTagsGroupName("websocketWrite");
		// Dotted write tags nest: set.power, set.mode and set.levels become fields of one set
		// object.
		config.setWriteTags(new LinkTagInfo[] { tag("set.power", 0), tag("set.mode", 2), tag("set.levels", 1) });
		long now = System.currentTimeMillis();
		// The values are put in the write group by underscore names before the runner starts. mode
		// is a good String (type 2) and levels a good Double Array (type 1), both stamped now.
		LinkRunner.write("websocketWrite", new String[] { "set_power", "set_mode", "set_levels" }, new Data(42.5),
				new Data(now, (byte) 2, "auto", 0), new Data(now, (byte) 1, new double[] { 1, 2 }, 0));
		try (LinkRunner runner = new LinkRunner(config, "websocketWrite")) {
			// Two messages containing set show that the values go out again each cycle, not once;
			// the connect message contains no set.
			assertTrue(LinkRunner.waitFor(() -> server.received.stream().filter(m -> m.contains("set")).count() >= 2, 20000));
			// The first such message must hold all three values under set, as in
			// {"set":{"power":42.5,"mode":"auto","levels":[1,2]}}.
			JSONObject set = new JSONObject(server.received.stream().filter(m -> m.contains("set")).findFirst().get()).getJSONObject("set");
			assertEquals(42.5, set.getDouble("power"));
			assertEquals("auto", set.getString("mode"));
			// Dropping .0 accepts the array written either as [1,2] or as [1.0,2.0].
			assertEquals("[1,2]", set.getJSONArray("levels").toString().replace(".0", ""));
		}
	}

	@Test
	void aWriteLinkWhoseServerStartsAfterAFailedWriteConnectsAndDeliversLaterWrites() throws Exception {
		// Nothing listens on this port yet, so the link's first connects fail.
		int port = ModbusSlaveHubTest.freePort();
		WebSocketLinkConfig config = config();
		config.setServerURL("ws://127.0.0.1:" + port);
		config.setWriteInterval(1);
		config.setWriteTagsGroupName("websocketLate");
		config.setWriteTags(new LinkTagInfo[] { tag("late.power", 0) });
		// The value is already waiting in the write group when the runner starts, so the early
		// write cycles try and fail to deliver it.
		LinkRunner.write("websocketLate", new String[] { "late_power" }, new Data(7.5));
		try (LinkRunner runner = new LinkRunner(config, "websocketLate")) {
			// Three seconds of write cycles with no server.
			Thread.sleep(3000);
			// The late server takes the port now; the link must connect on a later cycle and send
			// late.power.
			Server late = start(port);
			try {
				assertTrue(LinkRunner.waitFor(() -> late.received.stream().anyMatch(m -> m.contains("late")), 20000));
			} finally {
				// Stopped in finally so its port and pusher are released even if the write never
				// arrives.
				stop(late);
			}
		}
	}

	@Test
	void editorAppliesItsFieldsAndThePickListOffersTheMappingsNotYetChosen() throws Exception {
		WebSocketLinkConfig config = new WebSocketLinkConfig();
		config.setMappings(new MessageFieldInfo[] { map("plant.power", 0) });
		// onEdt runs the call on the Swing event thread and hands back its result; the admin
		// window holds an editor over this config.
		JFrame frame = onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "websocket3.link")));
		try {
			WebSocketLinkEditor editor = onEdt(() -> find(frame, WebSocketLinkEditor.class));
			// Three Add clicks after the one existing mapping give four rows. Rows 1 and 2 are
			// filled and row 3 is left empty, which applyChanges must drop. The URL, the second
			// path and the ping text carry spaces that must be trimmed, and applyChanges must
			// return true.
			assertTrue(onEdt(() -> {
				field(editor, "urlTF", JTextField.class).setText(" ws://127.0.0.1:1/feed ");
				DefaultTableModel mappings = field(editor, "mappingsModel", DefaultTableModel.class);
				for (int i = 0; i < 3; i++)
					click(editor, "Add");
				mappings.setValueAt("plant.name", 1, 0);
				mappings.setValueAt("String", 1, 1);
				mappings.setValueAt(" plant.cells.id ", 2, 0);
				mappings.setValueAt("String Array", 2, 1);
				field(editor, "timeoutTF", JTextField.class).setText("7");
				field(editor, "pingTF", JTextField.class).setText(" 3");
				field(editor, "deflateCB", JCheckBox.class).setSelected(true);
				field(editor, "connectMessageTA", JTextArea.class).setText("hello");
				return editor.applyChanges();
			}));
			assertEquals("ws://127.0.0.1:1/feed", config.getServerURL());
			// The empty fourth row is gone, and the type names become numbers: String 2, String
			// Array 3.
			assertEquals("[plant.power 0, plant.name 2, plant.cells.id 3]", Arrays.toString(Arrays.stream(config.getMappings())
					.map(m -> m.getFieldPath() + " " + m.getDataType()).toArray()));
			assertEquals(7, config.getTimeoutSeconds());
			assertEquals(3, config.getPingIntervalSeconds());
			assertTrue(config.isPerMessageDeflate());
			assertEquals("hello", config.getConnectMessage());

			// Only plant.power is read, so the picker should offer the other two mappings.
			config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("plant.power") });
			clickLater(frame, "Read tags…");
			TagListBrowserDialog dialog = waitForWindow(TagListBrowserDialog.class);
			onEdt(() -> {
				JList<?> list = find(dialog, JList.class);
				// The two rows are plant.name and plant.cells.id, the mappings not yet among the
				// read tags.
				assertEquals(2, list.getModel().getSize());
				list.setSelectionInterval(0, 1);
				click(dialog, "OK");
				return null;
			});
			// Polled, since the choice reaches the config only after OK closes the dialog.
			assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 3, 10000));
			// Chosen tags are appended after the existing one, in mapping order, with each
			// mapping's data type as the value type.
			assertEquals("[plant.power, plant.name, plant.cells.id]", Arrays.toString(config.getReadTags()));
			assertEquals(2, config.getReadTags()[1].getValueType());
			assertEquals(3, config.getReadTags()[2].getValueType());
			// With no mappings at all, the write picker must open with an empty list.
			config.setMappings(null);
			JDialog empty = onEdt(() -> (JDialog) config.getWriteTagBrowserDialog(frame, null));
			onEdt(() -> {
				assertEquals(0, find(empty, JList.class).getModel().getSize(), "no mappings offer no tags");
				empty.dispose();
				return null;
			});
		} finally {
			// Disposed on the event thread even when an assertion fails.
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	@Test
	void editorRefusesABlankUrlOrABadNumber() throws Exception {
		WebSocketLinkConfig config = config();
		// An editor alone, without the admin window, over the shared-server config.
		WebSocketLinkEditor editor = onEdt(() -> new WebSocketLinkEditor(config));
		// Each case breaks one field only, with the other fields valid: a blank URL, a timeout
		// with a unit letter, and a negative ping.
		String[][] cases = { { " ", "5", "0" }, { "ws://127.0.0.1:1", "5s", "0" }, { "ws://127.0.0.1:1", "5", "-1" } };
		for (String[] fields : cases) {
			onEdt(() -> {
				field(editor, "urlTF", JTextField.class).setText(fields[0]);
				field(editor, "timeoutTF", JTextField.class).setText(fields[1]);
				field(editor, "pingTF", JTextField.class).setText(fields[2]);
				return null;
			});
			// Each case must make applyChanges give false; the fields serve as the assertion's
			// message.
			assertFalse(answerMessage(editor::applyChanges), Arrays.toString(fields));
		}
		// Refused edits leave the config's URL as config() set it, though the later cases had a
		// valid URL in the field.
		assertEquals("ws://127.0.0.1:" + server.getPort(), config.getServerURL());
	}
}
