/*
 * Tests the OPC UA link end to end against the loopback server kept in WithOpcUaServer's static
 * field. In the main test, a LinkRunner polls read tags into one group and pushes values from
 * another group to the same nodes, where the read group picks them up again. It then loses the
 * server and reconnects to a new one on the same port. The other tests check that dotted paths
 * resolve to node ids, types and descriptions, that repeated lookups give equal NodeInfo keys, and
 * that a username login works only with the right password. The reconnect test replaces the static
 * server, so the later tests and the @AfterAll close use the new instance.
 */
package com.norsavia.datalinks.opcua;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
class OPCUALinkTest extends WithOpcUaServer {

	/**
	 * Prefix for the dotted browse paths that tag creation resolves, for example
	 * "Objects.Plant.Temp1".
	 */
	static final String P = "Objects.Plant.";

	/**
	 * Base config for the tests: the given endpoint URL and read and write intervals of 1; each
	 * test then adds its own groups, tags and security settings.
	 */
	static OPCUALinkConfig config(String url) {
		OPCUALinkConfig config = new OPCUALinkConfig();
		config.setEndpointUrl(url);
		config.setReadInterval(1);
		config.setWriteInterval(1);
		return config;
	}

	/**
	 * True only for a value that is not bad and equals expected. Double arrays go through
	 * Arrays.equals because array equals compares identity. When v is a double[], expected must be
	 * one too, or the cast throws. Note that a Double 42.0 equals 42.0, but an Integer 42 does
	 * not.
	 */
	static boolean good(Data value, Object expected) {
		Object v = value.getValue();
		return !value.isBad() && (v instanceof double[] ? java.util.Arrays.equals((double[]) v, (double[]) expected)
				: expected.equals(v));
	}

	@Test
	void linkReadsWritesAndReconnects() throws Exception {
		OPCUALinkConfig config = config(server.url);
		config.setReadTagsGroupName("UaRead");
		config.setWriteTagsGroupName("UaWrite");
		// The five read tags cover a Double, an Int32, a Boolean, a String and a Double-array
		// node, and each gets an explicit variable name.
		config.setReadTags(config.createReadTagInfo(new String[] { P + "Temp1", P + "Temp2", P + "Flag", P + "Text", P + "Arr" },
				new String[] { "t1", "t2", "flag", "text", "arr" }));
		// The write tags target three of the read nodes, so every write can be seen again through
		// the UaRead group.
		config.setWriteTags(config.createWriteTagInfo(new String[] { P + "Temp2", P + "Text", P + "Arr" },
				new String[] { "w2", "wtext", "warr" }));
		try (LinkRunner runner = new LinkRunner(config, "uaLink")) {
			// t1 stays bad until the first successful poll, so nothing is read before it turns
			// good or 20 s pass.
			assertTrue(LinkRunner.waitFor(() -> !read("UaRead", "t1").isBad(), 20000));
			Data[] values = LinkRunner.read("UaRead", "t1", "t2", "flag", "text", "arr");
			assertEquals(21.5, values[0].getDoubleValue());
			assertEquals(7.0, values[1].getDoubleValue());
			assertEquals(1.0, values[2].getDoubleValue());
			assertEquals("hello", values[3].getValue());
			assertArrayEquals(new double[] { 1, 2 }, (double[]) values[4].getValue());
			// The link assigns type 0 to the Double, Int32 and Boolean nodes, 2 to the String and
			// 1 to the array; that is why the Boolean true arrives as 1.0 and the Int32 7 as 7.0.
			assertArrayEquals(new byte[] { 0, 0, 0, 2, 1 }, new byte[] { values[0].getValueType(),
					values[1].getValueType(), values[2].getValueType(), values[3].getValueType(), values[4].getValueType() });

			long now = System.currentTimeMillis();
			// The plain Data(42.0) carries a number, while the string and array values use the
			// longer constructor, which takes a timestamp and an explicit type (2 and 1, matching
			// the read types above).
			LinkRunner.write("UaWrite", new String[] { "w2", "wtext", "warr" }, new Data(42.0),
					new Data(now, (byte) 2, "bye", 0), new Data(now, (byte) 1, new double[] { 3, 4 }, 0));
			assertTrue(LinkRunner.waitFor(() -> good(read("UaRead", "t2"), 42.0) && good(read("UaRead", "text"), "bye")
					&& good(read("UaRead", "arr"), new double[] { 3, 4 }), 20000));
			// Temp2 keeps its Int32 type, so the written 42.0 lands as Integer 42, and
			// assertEquals compares it as an Integer.
			assertEquals(42, server.get("Temp2"));

			// Once the server is closed, polls fail and t1 must turn bad before the replacement
			// starts.
			server.close();
			assertTrue(LinkRunner.waitFor(() -> read("UaRead", "t1").isBad(), 20000));
			// The new instance starts with Temp1 at 21.5; setting it to 99.0 proves that a good
			// value came from this instance. Assigning the field also makes @AfterAll close this
			// instance.
			server = new OpcUaTestServer(server.port);
			server.set("Temp1", 99.0);
			assertTrue(LinkRunner.waitFor(() -> good(read("UaRead", "t1"), 99.0), 60000), "link reconnected");
		}
	}

	/**
	 * Returns the single value of one name in a group and rethrows the checked exception
	 * unchecked, so callers need not handle it.
	 */
	static Data read(String group, String name) {
		try {
			return LinkRunner.read(group, name)[0];
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Test
	void typedNamesResolveWithDescriptions() throws Exception {
		// Resolving needs the live server. The third path names no node, so its tag is marked
		// invalid and carries no NodeInfo.
		LinkTagInfo[] tags = config(server.url).createReadTagInfo(
				new String[] { P + "Temp1", P + "Arr", "Objects.Plant.Nope" }, new String[] { "a", "b", "c" });
		// Temp1 is created with numeric id 1002 in the server's own namespace, which the client
		// sees at index 2.
		assertEquals("ns=2;i=1002", ((NodeInfo) tags[0].getLinkConfigData()).getNodeId());
		assertEquals(0, tags[0].getValueType());
		assertEquals("Temp1 description", tags[0].getDescription());
		assertEquals(1, tags[1].getValueType());
		assertEquals("Arr description", tags[1].getDescription());
		assertFalse(tags[0].isInvalid() || tags[1].isInvalid());
		assertTrue(tags[2].isInvalid());
		assertNull(tags[2].getLinkConfigData());
	}

	@Test
	void sameNodeLookedUpTwiceIsOneSetKey() throws Exception {
		// Connects anonymously over the None endpoint, with no username or password.
		UaClient client = new UaClient(server.url, "None", null, null, null);
		try {
			NodeInfo first = client.getNodeInfo(new String[] { P + "Temp1" })[0];
			NodeInfo again = client.getNodeInfo(new String[] { P + "Temp1" })[0];
			// Two separate lookups must give equal NodeInfo objects with the same hash code;
			// otherwise the set would hold the node twice.
			assertEquals(first, again);
			assertEquals(1, new HashSet<>(Arrays.asList(first, again)).size());
		} finally {
			client.close();
		}
	}

	@Test
	void loginOverTheSecuredEndpoint() throws Exception {
		OPCUALinkConfig config = config(server.url);
		// SECURE selects the Basic256Sha256 SignAndEncrypt endpoint, the only one that accepts
		// username tokens.
		config.setSecurityMode(OpcUaTestServer.SECURE);
		config.setUseLogin(true);
		config.setUsername(OpcUaTestServer.USER);
		config.setPassword(OpcUaTestServer.PASSWORD);
		config.setReadTagsGroupName("UaLogin");
		config.setReadTags(config.createReadTagInfo(new String[] { P + "Temp1" }, new String[] { "t1" }));
		try (LinkRunner runner = new LinkRunner(config, "uaLogin")) {
			assertTrue(LinkRunner.waitFor(() -> good(read("UaLogin", "t1"), 21.5), 20000));
		}
		// A direct UaClient with a wrong password fails in its constructor, and its message must
		// carry the server status Bad_UserAccessDenied.
		Exception refused = assertThrows(Exception.class, () -> new UaClient(server.url, OpcUaTestServer.SECURE,
				OpcUaTestServer.USER, "wrong", null));
		assertTrue(refused.getMessage().contains("Bad_UserAccessDenied"), refused.getMessage());
	}
}
