/*
 * Drives the IEC 61850 link, client, config, tag-name resolution, model browsing and editor
 * dialogs against a real openiec61850 ServerSap built from the test-server.icd resource and
 * listening on loopback. Most tests start a server on a fresh port with startServer and freePort,
 * point a config at it with config, then act through LinkRunner groups, the config's own
 * connections or the Swing example frame. Every test stops its server in finally and closes any
 * connections it opened there too, so ports and threads don't carry into later tests.
 */
package com.norsavia.datalinks.iec61850;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.BdaFloat32;
import org.openmuc.openiec61850.BdaInt32;
import org.openmuc.openiec61850.BdaTimestamp;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.ObjectReference;
import org.openmuc.openiec61850.ServerEventListener;
import org.openmuc.openiec61850.ServerSap;
import org.openmuc.openiec61850.ServiceError;

/** Runs the IEC 61850 link against a real ServerSap on loopback, built from test-server.icd. */
class IEC61850LinkTest {

	/**
	 * Object references that exist in test-server.icd; a fresh server reports F as 12.5 and SET as
	 * 7, and SET lives under functional constraint SP.
	 */
	static final String F = "IED1LD0/MMXU1.TotW.mag.f", IND = "IED1LD0/GGIO1.Ind1.stVal",
			VENDOR = "IED1LD0/LLN0.NamPlt.vendor", SET = "IED1LD0/GGIO1.IntSet.setVal";

	/**
	 * Builds a server from the first access point in the ICD, binds it to loopback only on the
	 * given port and starts it; a non-null factory replaces the plain server sockets, which the
	 * TLS test uses. The listener answers every client write with null instead of a list of
	 * service errors, and the tests then find the written values in the server model.
	 */
	static ServerSap startServer(int port, ServerSocketFactory factory) throws Exception {
		ServerSap sap = ServerSap.getSapsFromSclFile(IEC61850LinkTest.class.getResourceAsStream("test-server.icd")).get(0);
		sap.setPort(port);
		sap.setBindAddress(InetAddress.getLoopbackAddress());
		if (factory != null)
			sap.setServerSocketFactory(factory);
		sap.startListening(new ServerEventListener() {
			public List<ServiceError> write(List<BasicDataAttribute> bdas) {
				return null;
			}

			public void serverStoppedListening(ServerSap serverSap) {
			}
		});
		return sap;
	}

	/**
	 * Asks the OS for an ephemeral port by binding port 0, then closes the socket so a server can
	 * bind the same number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Config pointing at a local server with the password the tests use; intervals, groups and
	 * tags are left for each test to set.
	 */
	static IEC61850LinkConfig config(int port) {
		IEC61850LinkConfig config = new IEC61850LinkConfig();
		config.setServerName("localhost");
		config.setPort(port);
		config.setPassword("changeme");
		return config;
	}

	/**
	 * Reads one tag from the IecRead group by its group tag name, so it only fits tests that name
	 * their read group IecRead.
	 */
	static Data value(String name) throws Exception {
		return LinkRunner.read("IecRead", name)[0];
	}

	@Test
	void linkReadsWritesAndReconnectsAfterServerRestart() throws Exception {
		int port = freePort();
		// The slot is replaced on restart, so finally stops the second server rather than the
		// already stopped first one.
		ServerSap[] sap = { startServer(port, null) };
		IEC61850LinkConfig config = config(port);
		config.setReadInterval(1);
		config.setWriteInterval(1);
		config.setReadTagsGroupName("IecRead");
		config.setWriteTagsGroupName("IecWrite");
		// Read tags cover a float measurement, a boolean status, a text name-plate value and the
		// settable integer; SET and VENDOR are also write tags, so reading them back proves a
		// round trip through the server.
		config.setReadTags(config.createReadTagInfo(new String[] { F, IND, VENDOR, SET }, new String[] { "f", "ind", "vendor", "set" }));
		config.setWriteTags(config.createWriteTagInfo(new String[] { SET, VENDOR }, new String[] { "set", "vendor" }));
		// Drops whatever connections resolving the tag names opened on this config before the
		// runner takes it over.
		config.closeConnections();
		// Values are staged in the write group before the link starts, so its first write cycle
		// sends 42 to SET and the text with value type 2 to VENDOR.
		LinkRunner.write("IecWrite", new String[] { "set", "vendor" }, new Data(42), new Data(System.currentTimeMillis(), (byte) 2, "Acme", 0));
		try (LinkRunner runner = new LinkRunner(config, "iec61850")) {
			// Both written values must appear in the read group within 20 s, which needs a write,
			// the server update and a later read to have all run.
			assertTrue(LinkRunner.waitFor(() -> value("set").getDoubleValue() == 42 && "Acme".equals(value("vendor").getValue()), 20000));
			assertEquals(12.5, value("f").getDoubleValue());
			// The boolean status reads back as 1.0, while F keeps value type 0 and the text keeps
			// value type 2.
			assertEquals(1.0, value("ind").getDoubleValue());
			assertEquals(0, value("f").getValueType());
			assertEquals(2, value("vendor").getValueType());
			// Checks the server's own model, so a pass can't come from the write group alone.
			assertEquals(42, ((BdaInt32) sap[0].getModelCopy().findModelNode(SET, Fc.SP)).getValue());

			// A restart on the same port drops the link's connection and the new server starts
			// from the ICD values; F set to 99 there can only reach the read group after the link
			// has reconnected.
			sap[0].stop();
			sap[0] = startServer(port, null);
			BdaFloat32 f = (BdaFloat32) sap[0].getModelCopy().findModelNode(F, Fc.MX);
			f.setFloat(99f);
			sap[0].setValues(List.of(f));
			assertTrue(LinkRunner.waitFor(() -> value("f").getDoubleValue() == 99, 20000));
		} finally {
			sap[0].stop();
		}
	}

	@Test
	void timestampsMapToEpochMilliseconds() {
		BdaTimestamp t = new BdaTimestamp(new ObjectReference("IED1LD0/MMXU1.TotW.t"), Fc.MX, null, false, false);
		// setData takes the value as epoch milliseconds: 1234567890123.0 becomes a date whose
		// getTime is 1234567890123, and getData returns the same number as a double.
		assertTrue(BDAHandlers.setData(t, new Data(1234567890123.0)));
		assertEquals(1234567890123L, t.getDate().getTime());
		assertEquals(1234567890123.0, BDAHandlers.getData(t, 0).getDoubleValue());
	}

	@Test
	void writeSkipsATagMissingFromTheServerModelAndWritesTheRest() throws Exception {
		int port = freePort();
		ServerSap sap = startServer(port, null);
		IEC61850Client client = new IEC61850Client("localhost", port, "changeme", false);
		try {
			client.connect();
			// A hand-built node whose reference the server model lacks, placed first so the test
			// sees whether its failure stops the write of SET after it.
			ModelNodeInfo missing = new ModelNodeInfo(new BdaInt32(new ObjectReference("IED1LD0/GGIO1.Nope.setVal"), Fc.SP, null, false, false));
			ModelNodeInfo[] nodes = { missing, client.getModelNodeInfo(SET) };
			// The returned map holds only the references actually written, so the missing node is
			// absent and SET present; the model then holds 43.
			assertEquals(Set.of(SET), client.write(nodes, new Data[] { new Data(5), new Data(43) }).keySet());
			assertEquals(43, ((BdaInt32) sap.getModelCopy().findModelNode(SET, Fc.SP)).getValue());
		} finally {
			client.close();
			sap.stop();
		}
	}

	@Test
	void equalInfosFromDifferentModelsAreOneHashSetEntry() {
		// Two separate attribute objects with the same reference and functional constraint; the
		// infos wrapping them must be equal and hash alike, so a HashSet keeps one and finds
		// either.
		ModelNodeInfo a = new ModelNodeInfo(new BdaFloat32(new ObjectReference(F), Fc.MX, null, false, false));
		ModelNodeInfo b = new ModelNodeInfo(new BdaFloat32(new ObjectReference(F), Fc.MX, null, false, false));
		HashSet<ModelNodeInfo> set = new HashSet<>(List.of(a, b));
		assertEquals(1, set.size());
		assertTrue(new HashSet<>(List.of(a)).contains(b));
	}

	@Test
	void typedTagNamesResolveInTheFolderOrderOfFunctionalConstraints() throws Exception {
		int port = freePort();
		ServerSap sap = startServer(port, null);
		IEC61850LinkConfig config = config(port);
		try {
			// Ind1 has attributes under ST and SV: ST comes first.
			LinkTagInfo[] read = config.createReadTagInfo(new String[] { F, "IED1LD0/GGIO1.Ind1", VENDOR, "IED1LD0/GGIO1.Nope" }, new String[] { "a", "b", "c", "d" });
			LinkTagInfo[] write = config.createWriteTagInfo(new String[] { SET, "Nope" }, new String[] { "e", "f" });
			// The first three read tags resolve to MX, ST and DC, Ind1 being a data object whose
			// earlier folder wins as the comment above says.
			assertEquals(Arrays.asList(Fc.MX, Fc.ST, Fc.DC), Arrays.stream(read).limit(3).map(tag -> ((ModelNodeInfo) tag.getLinkConfigData()).getFc()).collect(Collectors.toList()));
			assertEquals(2, ((ModelNodeInfo) read[2].getLinkConfigData()).getDataType());
			assertFalse(read[0].isInvalid());
			// An unknown reference yields an invalid tag with no ModelNodeInfo attached rather
			// than an exception.
			assertTrue(read[3].isInvalid() && read[3].getLinkConfigData() == null);
			assertEquals(Fc.SP, ((ModelNodeInfo) write[0].getLinkConfigData()).getFc());
			// Write names resolve the same way: SET to SP, while an unknown bare name is marked
			// invalid.
			assertTrue(write[1].isInvalid());
		} finally {
			config.closeConnections();
			sap.stop();
		}
	}

	@Test
	void browseTagsListsTheModelWithTypesFilterAndLimit() throws Exception {
		int port = freePort();
		ServerSap sap = startServer(port, null);
		IEC61850LinkConfig config = config(port);
		try {
			// An empty path lists the top of the model, one folder per logical device, here only
			// IED1LD0.
			LinkBrowseNode[] top = config.browseTags("", null, 0);
			assertEquals("IED1LD0", top[0].getPath());
			assertTrue(top.length == 1 && top[0].isFolder());
			// The filter gg matches GGIO1 regardless of case, and a limit of 0 returns every
			// match.
			assertEquals("[IED1LD0/GGIO1]", Arrays.toString(config.browseTags("IED1LD0", "gg", 0)));
			// A limit of 2 keeps the first two nodes in model order, dropping GGIO1.
			assertEquals("[IED1LD0/LLN0, IED1LD0/MMXU1]", Arrays.toString(config.browseTags("IED1LD0", null, 2)));
			// Under a data object the first child is the mag folder, then leaf attributes whose
			// data type text carries the functional constraint, such as QUALITY [MX] with value
			// type 1.
			LinkBrowseNode[] attrs = config.browseTags("IED1LD0/MMXU1.TotW", null, 0);
			assertTrue(attrs[0].isFolder());
			assertEquals("q QUALITY [MX] 1, t TIMESTAMP [MX] 0", attrs[1].getName() + " " + attrs[1].getDataType() + " " + attrs[1].getValueType()
					+ ", " + attrs[2].getName() + " " + attrs[2].getDataType() + " " + attrs[2].getValueType());
			// An unknown path raises an exception rather than returning an empty array.
			assertThrows(Exception.class, () -> config.browseTags("IED1LD0/Nope", null, 0));
		} finally {
			sap.stop();
		}
	}

	@Test
	void editorAndTreeBrowserDialogOpenFromTheExampleOverTls() throws Exception {
		// A one-key PKCS12 store made by the running JDK's keytool; the same store feeds both key
		// and trust managers, so this context trusts the self-signed server certificate.
		File keyStore = Files.createTempDirectory("iec61850").resolve("server.p12").toFile();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "EC", "-alias", "server", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "password").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Exit code 0 means keytool finished and wrote the store.
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance(keyStore, "password".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "password".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		SSLContext previous = SSLContext.getDefault();
		// Made the JVM default so connections that use the default context trust the test
		// certificate; the previous default is put back in finally.
		SSLContext.setDefault(tls);
		int port = freePort();
		ServerSap sap = startServer(port, tls.getServerSocketFactory());
		IEC61850LinkConfig config = new IEC61850LinkConfig();
		JFrame[] frame = new JFrame[1];
		try {
			// All Swing work runs on the event thread, and invokeAndWait returns only after the
			// editor has applied its fields.
			SwingUtilities.invokeAndWait(() -> {
				frame[0] = LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "iecedit.link"));
				IEC61850LinkEditor editor = find(frame[0], IEC61850LinkEditor.class);
				// Exact-class match because JPasswordField and the spinner's formatted field are
				// JTextField subclasses too; this picks the host field.
				find(editor, JTextField.class, c -> c.getClass() == JTextField.class).setText("localhost");
				find(editor, JSpinner.class).setValue(port);
				find(editor, JPasswordField.class).setText("changeme");
				// The editor's only check box; the assertion below shows it maps to useTLS.
				find(editor, JCheckBox.class).setSelected(true);
				assertTrue(editor.applyChanges());
			});
			assertEquals("localhost " + port + " changeme true", config.getServerName() + " " + config.getPort() + " " + config.getPassword() + " " + config.isUseTLS());

			// The press is queued rather than awaited, and the test then polls until the tree
			// browser dialog is showing.
			clickLater(frame[0], "Read tags…");
			assertTrue(LinkRunner.waitFor(() -> dialog() != null, 20000));
			SwingUtilities.invokeAndWait(() -> {
				JTree tree = find(dialog(), JTree.class);
				TreePath path = new TreePath(tree.getModel().getRoot());
				// Walks the tree one name per level, expanding each node before reading its
				// children; a name not found leaves the path at its parent, so the selection would
				// stop short.
				for (String name : "IED1LD0 MMXU1 TotW mag f".split(" ")) {
					tree.expandPath(path);
					Object parent = path.getLastPathComponent();
					for (int i = 0; i < tree.getModel().getChildCount(parent); i++)
						if (tree.getModel().getChild(parent, i).toString().equals(name))
							path = path.pathByAddingChild(tree.getModel().getChild(parent, i));
				}
				tree.setSelectionPath(path);
				click(dialog(), "Add >>");
				click(dialog(), "OK");
			});
			// After Add >> and OK the config must hold exactly the one read tag chosen.
			assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 1, 10000));
			LinkTagInfo tag = config.getReadTags()[0];
			assertEquals(F, tag.getLinkTagName());
			assertEquals(0, tag.getValueType());
			// The tag carries the attribute's value type and functional constraint, not just its
			// name.
			assertEquals(Fc.MX, ((ModelNodeInfo) tag.getLinkConfigData()).getFc());
			// The config's own connections go over TLS too.
			assertEquals("IED1LD0", config.browseTags("", null, 0)[0].getPath());
			assertEquals(Fc.MX, config.getClient().getModelNodeInfo(F).getFc());
		} finally {
			// Connections close while the TLS default is still set, then the default is restored,
			// every window disposed and the server stopped.
			config.closeConnections();
			SSLContext.setDefault(previous);
			for (Window window : Window.getWindows())
				window.dispose();
			sap.stop();
		}
	}

	/**
	 * Returns the first showing tree browser dialog, or null while none is up; used for polling
	 * and on the event thread.
	 */
	static IEC61850LinkTagTreeBrowserDialog dialog() {
		for (Window window : Window.getWindows())
			if (window instanceof IEC61850LinkTagTreeBrowserDialog && window.isShowing())
				return (IEC61850LinkTagTreeBrowserDialog) window;
		return null;
	}

	@Test
	void mainDumpsEveryValueOfTheServerOnLocalhost1002() throws Exception {
		// Port 1002 is fixed because main is called with no arguments and must still find this
		// server on localhost.
		ServerSap sap = startServer(1002, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output goes to a buffer with autoflush, and the real stream is restored in finally
		// before any assertion so failures print normally.
		System.setOut(new PrintStream(out, true));
		try {
			IEC61850Client.main(new String[0]);
		} finally {
			System.setOut(stdout);
			sap.stop();
		}
		// Each expected line is reference, colon, value; subEna shows the dump covers attributes
		// no other test touches, and the whole output is the failure message.
		for (String line : new String[] { F + ": 12.5", IND + ": true", VENDOR + ": Norsa", SET + ": 7", "IED1LD0/GGIO1.Ind1.subEna: false" })
			assertTrue(out.toString().contains(line), out.toString());
	}
}
