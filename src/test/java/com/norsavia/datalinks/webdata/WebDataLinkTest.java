/*
 * Tests the web data link against the in-process HTTP service. A LinkRunner posts with a login and
 * reads JSON values of several types by dotted path, and createRequest takes its method and
 * content type from the config. The editor, the tree browse dialog and browseTags list the reply's
 * keys. The service starts once on an ephemeral loopback port before all tests and stops after
 * them.
 */
package com.norsavia.datalinks.webdata;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.norsavia.utils.InvalidArgumentException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST service is a loopback HTTP server that asks for a Basic login (401 challenge) and
 * answers with what the request carried: its method, content type and body size, and as many
 * units as the query's units=N asks for.
 */
class WebDataLinkTest {

	/**
	 * The exact Authorization value the service accepts; any other value, or none, gets a 401.
	 */
	static final String LOGIN = "Basic " + Base64.getEncoder().encodeToString("op:s3cret".getBytes(StandardCharsets.UTF_8));
	/**
	 * Counts 401 answers over all tests, so a test compares counts before and after rather than
	 * absolute numbers.
	 */
	static final AtomicInteger CHALLENGES = new AtomicInteger();
	static HttpServer service;
	static String url;

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 takes a free port, and a backlog of 0 uses the system default.
		service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		service.createContext("/api", WebDataLinkTest::answer);
		service.start();
		// Every config built here asks for two units.
		url = "http://127.0.0.1:" + service.getAddress().getPort() + "/api?units=2";
	}

	/**
	 * The body is read before the login check. A 401 is sent with length -1, meaning no body,
	 * together with the Basic challenge.
	 */
	static void answer(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!LOGIN.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			CHALLENGES.incrementAndGet();
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		JSONArray units = new JSONArray();
		// The query must be exactly "units=N"; for N=2 this gives u1 with power 1.5 and u2 with
		// power 3.0.
		for (int i = 1; i <= Integer.parseInt(exchange.getRequestURI().getQuery().replace("units=", "")); i++)
			units.put(new JSONObject().put("label", "u" + i).put("power", i * 1.5));
		// With no Content-Type header the echoed type is "", which the whitespace-only request
		// expects.
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		// The reply always has the keys method, request (with type and size), units and empty, an
		// empty object. size counts characters, so " {\"ask\": 1}" gives 11.
		byte[] reply = new JSONObject().put("method", exchange.getRequestMethod())
				.put("request", new JSONObject().put("type", type == null ? "" : type).put("size", body.length()))
				.put("units", units).put("empty", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	@AfterAll
	static void stopService() {
		service.stop(0);
	}

	/**
	 * In these tests method 0 sends GET, 1 sends POST, and 2 is rejected by createRequest. Every
	 * config logs in with the service's user.
	 */
	static WebDataLinkConfig config(int method, String content) {
		WebDataLinkConfig config = new WebDataLinkConfig();
		config.setWebURL(url);
		config.setHttpMethod(method);
		config.setRequestContent(content);
		config.setUseLogin(true);
		config.setUsername("op");
		config.setPassword("s3cret");
		return config;
	}

	/**
	 * Path tag with an explicit value type.
	 */
	static LinkTagInfo tag(String path, int valueType) {
		LinkTagInfo tag = new LinkTagInfo(path);
		tag.setValueType((byte) valueType);
		return tag;
	}

	@Test
	void linkPostsWithLoginAndReadsTagsOfEveryTypeByPath() throws Exception {
		// The leading space counts toward the echoed size of 11, so the body is sent untrimmed.
		WebDataLinkConfig config = config(1, " {\"ask\": 1}");
		config.setReadInterval(1);
		config.setReadTagsGroupName("webdata");
		// The expected types: request.size 0 and units.power 1 (numbers across both units), method
		// 2, and units.label 3 (strings across both units). request.missing names no key and must
		// read bad. The variable names are the paths with '.' turned into '_'.
		config.setReadTags(new LinkTagInfo[] { tag("request.size", 0), tag("units.power", 1), tag("method", 2),
				tag("units.label", 3), tag("request.missing", 0) });
		int challenges = CHALLENGES.get();
		try (LinkRunner runner = new LinkRunner(config, "webdata")) {
			assertTrue(LinkRunner.waitFor(() -> !LinkRunner.read("webdata", "request_size")[0].isBad(), 20000));
			Data[] values = LinkRunner.read("webdata", "request_size", "units_power", "method", "units_label", "request_missing");
			assertEquals(11.0, values[0].getDoubleValue());
			assertArrayEquals(new double[] { 1.5, 3.0 }, (double[]) values[1].getValue());
			assertEquals("POST", values[2].getValue());
			assertArrayEquals(new String[] { "u1", "u2" }, (String[]) values[3].getValue());
			assertTrue(values[4].isBad());
			// The count only grows if an unauthenticated request was answered with 401 before the
			// login was sent.
			assertTrue(CHALLENGES.get() > challenges, "the login is sent after the 401 challenge");
		}
	}

	/**
	 * Sends one request with a client and request both built by the config, and parses the echoed
	 * reply as JSON.
	 */
	static JSONObject send(WebDataLinkConfig config) throws Exception {
		try (CloseableHttpClient client = config.createHttpClient()) {
			return client.execute(config.createRequest(), response -> new JSONObject(EntityUtils.toString(response.getEntity())));
		}
	}

	@Test
	void requestMethodAndBodyTypeFollowTheConfig() throws Exception {
		// GET sends no body even when content is configured, so the echoed size is 0.
		JSONObject get = send(config(0, "{\"ignored\": 1}"));
		assertEquals("GET", get.getString("method"));
		assertEquals(0, get.getJSONObject("request").getInt("size"));
		// The content type follows the trimmed content: a leading '<' gives application/xml, "[1]"
		// gives text/plain, and whitespace alone sends no Content-Type header.
		assertTrue(send(config(1, "  <ask/>")).getJSONObject("request").getString("type").startsWith("application/xml"));
		assertTrue(send(config(1, "[1]")).getJSONObject("request").getString("type").startsWith("text/plain"));
		assertEquals("", send(config(1, "  ")).getJSONObject("request").getString("type"));
		// Method index 2 makes createRequest throw InvalidArgumentException.
		assertThrows(InvalidArgumentException.class, () -> config(2, "").createRequest());
	}

	@Test
	void editorAppliesTheRequestAndTheTreeDialogAndBrowseListTheReplysKeys() throws Exception {
		WebDataLinkConfig config = new WebDataLinkConfig();
		JFrame frame = onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "webdata2.link")));
		try {
			assertTrue(onEdt(() -> {
				WebDataLinkEditor editor = find(frame, WebDataLinkEditor.class);
				// The spaces around the URL and after the username are trimmed by applyChanges, as
				// the assertions below show.
				field(editor, "urlTF", JTextField.class).setText(" " + url + " ");
				field(editor, "methodCB", JComboBox.class).setSelectedIndex(1);
				field(editor, "postContentTA", JTextArea.class).setText("<ask/>");
				field(editor, "useCredCB", JCheckBox.class).setSelected(true);
				field(editor, "userNameTF", JTextField.class).setText("op ");
				field(editor, "passwdTF", JTextField.class).setText("s3cret");
				return editor.applyChanges();
			}));
			assertEquals(url, config.getWebURL());
			assertEquals(1, config.getHttpMethod());
			assertEquals("<ask/>", config.getRequestContent());
			assertTrue(config.isUseLogin());
			assertEquals("op", config.getUsername());
			assertEquals("s3cret", config.getPassword());

			// Clicked later because the dialog blocks until it closes; waitForWindow then returns
			// the dialog once it appears.
			clickLater(frame, "Read tags…");
			WebDataLinkTagTreeBrowserDialog dialog = waitForWindow(WebDataLinkTagTreeBrowserDialog.class);
			onEdt(() -> {
				JTree tree = find(dialog, JTree.class);
				TreeModel model = tree.getModel();
				// Children appear in key order [empty, method, request, units], so request is
				// child 2 and units child 3. The first element under units holds label and power.
				Object root = model.getRoot(), request = model.getChild(root, 2), units = model.getChild(root, 3);
				Object elements = model.getChild(units, 0);
				assertEquals("[empty, method, request, units]", children(root));
				assertEquals("[label, power]", children(elements));
				// The selection covers request.size, the first unit's label, the empty object and
				// the request branch. Only the two leaves become tags: size typed 0, and label
				// typed 3 because it spans the array.
				tree.setSelectionPaths(new TreePath[] { new TreePath(new Object[] { root, request, model.getChild(request, 0) }),
						new TreePath(new Object[] { root, units, elements, model.getChild(elements, 0) }),
						new TreePath(new Object[] { root, model.getChild(root, 0) }), new TreePath(new Object[] { root, request }) });
				click(dialog, "Add >>");
				click(dialog, "OK");
				return null;
			});
			// The tags reach the config after the dialog closes, so the test waits for exactly
			// two.
			assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 2, 10000));
			assertEquals("[request.size, units.label]", Arrays.toString(config.getReadTags()));
			assertEquals(0, config.getReadTags()[0].getValueType());
			assertEquals(3, config.getReadTags()[1].getValueType());

			// An empty path lists the reply's top-level keys except "empty".
			assertEquals("[method, request, units]", Arrays.toString(config.browseTags("", null, 0)));
			assertEquals("[method, request]", Arrays.toString(config.browseTags(" ", null, 2)));
			// "OW" matches "power" regardless of case, and the result is typed 1 because the
			// values span both units.
			assertEquals("[units.power]", Arrays.toString(config.browseTags("units", "OW", 0)));
			assertEquals(1, config.browseTags("units", "OW", 0)[0].getValueType());
			// Browsing below "method", a string value, throws.
			assertThrows(Exception.class, () -> config.browseTags("method", null, 0));
		} finally {
			// Disposed on the EDT in finally, so a failed assertion does not leave the frame open.
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	/**
	 * Joins the toString of each child in model order, for example "[label, power]".
	 */
	static String children(Object node) {
		TreeNode treeNode = (TreeNode) node;
		String[] names = new String[treeNode.getChildCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = treeNode.getChildAt(i).toString();
		return Arrays.toString(names);
	}
}
