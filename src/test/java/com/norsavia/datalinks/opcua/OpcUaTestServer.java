package com.norsavia.datalinks.opcua;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;

/**
 * Milo's OPC UA server on loopback with the folder Objects.Plant of writable variables: Temp1
 * (Double, ns=2;i=1002), Temp2 (Int32, ns=2;i=1001), Flag (Boolean), Text (String) and Arr
 * (Double[]), each described as "NAME description". A None endpoint takes anonymous sessions, a
 * Basic256Sha256 SignAndEncrypt endpoint the user USER/PASSWORD; client certificates are trusted.
 */
class OpcUaTestServer implements AutoCloseable {

	/**
	 * Username accepted on the secured endpoint; together with PASSWORD it is the only login the
	 * identity check lets through.
	 */
	static final String USER = "operator";
	static final String PASSWORD = "secret";
	/**
	 * Security mode label that tests pass to the link config and to UaClient to reach the second
	 * endpoint.
	 */
	static final String SECURE = "Basic256Sha256 (SignAndEncrypt)";

	/**
	 * Kept so a replacement server can be started on the same port.
	 */
	final int port;
	final String url;
	private final OpcUaServer server;
	/**
	 * Filled by Plant.add during namespace startup and keyed by browse name; get and set throw
	 * NullPointerException for any other name.
	 */
	private final Map<String, UaVariableNode> nodes = new HashMap<>();

	/**
	 * Binding port 0 lets the OS choose a free port; the socket closes on return so the server can
	 * bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	OpcUaTestServer(int port) throws Exception {
		this.port = port;
		url = "opc.tcp://127.0.0.1:" + port + "/test";
		KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
		X509Certificate cert = new SelfSignedCertificateBuilder(keyPair).setCommonName("test server")
				.setApplicationUri("urn:test:server").addIpAddress("127.0.0.1").build();
		// Both endpoints copy this builder, so they share address, port, path and certificate and
		// differ only in security policy, mode and token policy.
		EndpointConfiguration.Builder base = EndpointConfiguration.newBuilder().setBindAddress("127.0.0.1")
				.setHostname("127.0.0.1").setBindPort(port).setPath("/test").setCertificate(cert)
				.setTransportProfile(TransportProfile.TCP_UASC_UABINARY);
		// LinkedHashSet keeps the endpoints in insertion order: None first, then the secured one.
		Set<EndpointConfiguration> endpoints = new LinkedHashSet<>();
		endpoints.add(base.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None)
				.addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS).build());
		endpoints.add(base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256)
				.setSecurityMode(MessageSecurityMode.SignAndEncrypt)
				.addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME).build());
		// The validator's true admits anonymous sessions; username tokens pass only for USER with
		// PASSWORD, and a wrong password reaches the client as Bad_UserAccessDenied.
		server = new OpcUaServer(OpcUaServerConfig.builder()
				.setApplicationUri("urn:test:server").setProductUri("urn:test")
				.setApplicationName(LocalizedText.english("test server")).setEndpoints(endpoints)
				.setCertificateManager(new DefaultCertificateManager(keyPair, cert))
				.setCertificateValidator(new TrustAll())
				.setIdentityValidator(new UsernameIdentityValidator(true,
						c -> USER.equals(c.getUsername()) && PASSWORD.equals(c.getPassword())))
				.build());
		// Starting the namespace runs its lifecycle tasks, addNodes among them.
		// server.startup().get() then blocks until startup completes, so the URL is usable once
		// the constructor returns.
		new Plant().startup();
		server.startup().get();
	}

	/**
	 * Unwraps DataValue, then Variant, to the raw Java value; for example, Integer 42 for Temp2
	 * after the link wrote 42.0.
	 */
	Object get(String name) {
		return nodes.get(name).getValue().getValue().getValue();
	}

	/**
	 * Replaces the node's value with the object as given, for example a Double 99.0 for Temp1.
	 */
	void set(String name, Object value) {
		nodes.get(name).setValue(new DataValue(new Variant(value)));
	}

	int sessions() {
		return server.getSessionManager().getAllSessions().size();
	}

	@Override
	public void close() throws Exception {
		// Waits for shutdown to finish, so a new instance on the same port starts only after this
		// one has stopped.
		server.shutdown().get();
		// UaClient puts BouncyCastle first among the JVM's providers; back to last place, so later
		// tests in this JVM get the JDK's own PKCS12 keystores.
		Security.removeProvider("BC");
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Both overloads return without checking, so every client certificate chain is accepted.
	 */
	private static class TrustAll implements ServerCertificateValidator {
		public void validateCertificateChain(List<X509Certificate> chain) {
		}

		public void validateCertificateChain(List<X509Certificate> chain, String applicationUri) {
		}
	}

	/**
	 * Namespace with URI urn:test:plant; every node id made with newNodeId lands in it.
	 */
	private class Plant extends ManagedNamespaceWithLifecycle {

		Plant() {
			super(server, "urn:test:plant");
			// Node creation is a startup task, so it runs when the namespace starts.
			getLifecycleManager().addStartupTask(this::addNodes);
		}

		private void addNodes() {
			UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("Plant"), newQualifiedName("Plant"),
					LocalizedText.english("Plant"));
			getNodeManager().addNode(folder);
			// This inverse Organizes reference to the Objects folder places Plant under Objects,
			// which makes the path Objects.Plant browsable.
			folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
					Identifiers.ObjectsFolder.expanded(), false));
			// Explicit numeric ids; the tests expect Temp1 at 1002. Arr shares the Double data
			// type and becomes an array only through its value rank.
			add(folder, 1002, "Temp1", Identifiers.Double, 21.5);
			add(folder, 1001, "Temp2", Identifiers.Int32, 7);
			add(folder, 1003, "Flag", Identifiers.Boolean, true);
			add(folder, 1004, "Text", Identifiers.String, "hello");
			add(folder, 1005, "Arr", Identifiers.Double, new Double[] { 1.0, 2.0 });
		}

		/**
		 * Builds a read-write variable whose description reads "NAME description". Value rank 1 is
		 * used for array values and -1 for scalars. Each node is added to the node manager,
		 * organized under the folder and recorded in nodes.
		 */
		private void add(UaFolderNode folder, long id, String name, NodeId type, Object value) {
			UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
					.setNodeId(newNodeId(id)).setBrowseName(newQualifiedName(name))
					.setDisplayName(LocalizedText.english(name))
					.setDescription(LocalizedText.english(name + " description"))
					.setDataType(type).setTypeDefinition(Identifiers.BaseDataVariableType)
					.setValueRank(value.getClass().isArray() ? 1 : -1)
					.setAccessLevel(AccessLevel.READ_WRITE).setUserAccessLevel(AccessLevel.READ_WRITE).build();
			node.setValue(new DataValue(new Variant(value)));
			getNodeManager().addNode(node);
			folder.addOrganizes(node);
			nodes.put(name, node);
		}

		/**
		 * The monitored-item callbacks are empty; nothing in this namespace tracks subscriptions.
		 */
		public void onDataItemsCreated(List<DataItem> items) {
		}

		public void onDataItemsModified(List<DataItem> items) {
		}

		public void onDataItemsDeleted(List<DataItem> items) {
		}

		public void onMonitoringModeChanged(List<MonitoredItem> items) {
		}
	}
}
