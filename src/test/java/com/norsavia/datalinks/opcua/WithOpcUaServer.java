/*
 * Starts one OpcUaTestServer on a free port before a subclass's tests, and afterwards closes
 * whichever instance the static field then holds.
 */
package com.norsavia.datalinks.opcua;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test classes whose tests share one test server on a free port, closed after them. */
abstract class WithOpcUaServer {

	static OpcUaTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new OpcUaTestServer(OpcUaTestServer.freePort());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}
}
