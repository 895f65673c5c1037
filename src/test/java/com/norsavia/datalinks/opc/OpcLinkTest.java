/*
 * Runs an OPC link against a local OPC server, with one read group and one write group. The write
 * tag and the read tag bb name the same server item. A value written into OpcWrite therefore shows
 * up in OpcRead only after a write cycle and a read cycle, which proves both directions work.
 * `readBack` polls for that value for up to 20 seconds and treats read failures as "not yet".
 */
package com.norsavia.datalinks.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.opc.jni.OpcJniCalls;

import org.junit.jupiter.api.Test;

class OpcLinkTest {

	static boolean readBack(double value) throws Exception {
		return LinkRunner.waitFor(() -> {
			try {
				Data bb = LinkRunner.read("OpcRead", "bb")[0];
				// A bad status or a different value both mean "not yet", so the poll only succeeds
				// on a good reading of exactly the written value.
				return !bb.isBad() && bb.getDoubleValue() == value;
			} catch (Exception ex) {
				return false;
			}
		}, 20000);
	}

	@Test
	void readsIntoMemdbWritesBackAndMarksUnknownItemBad() throws Exception {
		OPCLinkConfig config = new OPCLinkConfig();
		config.setServerHostName("localhost");
		config.setProgramID("Matrikon.OPC.Simulation.1");
		config.setReadInterval(1);
		config.setWriteInterval(1);
		config.setReadTagsGroupName("OpcRead");
		config.setWriteTagsGroupName("OpcWrite");
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Bucket Brigade.Real8", "bb"),
				new LinkTagInfo("Random.Int2", "rnd"), new LinkTagInfo("No Such.Item", "unknown") });
		config.setWriteTags(new LinkTagInfo[] { new LinkTagInfo("Bucket Brigade.Real8", "setpoint") });
		// The setpoint is written before the link starts, so its first write cycle already has a
		// value to send.
		LinkRunner.write("OpcWrite", new String[] { "setpoint" }, new Data(42.5));
		try (LinkRunner run = new LinkRunner(config, "opclink")) {
			assertTrue(readBack(42.5));
			Data[] values = LinkRunner.read("OpcRead", "rnd", "unknown");
			// A real item reads with status 0, while the item the server does not know is marked
			// with status 2 rather than failing the whole group.
			assertEquals(0, values[0].getStatus());
			assertEquals(2, values[1].getStatus());
			// the one process-wide connection is closed under the link (as a closing browser does):
			// the link reconnects and goes on
			OpcJniCalls.close();
			// A new value written after the shared connection was closed must still come back
			// through bb, which only happens once the link has reconnected.
			LinkRunner.write("OpcWrite", new String[] { "setpoint" }, new Data(43.5));
			assertTrue(readBack(43.5));
		}
	}
}
