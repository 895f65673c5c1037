/*
 * Wraps one openiec61850 client association: connect opens the association and caches the server's
 * model, and later lookups and transfers work against that cached model. getModelNodeInfo turns a
 * tag reference into a node by trying functional constraints in a fixed order. read and write
 * resolve each ModelNodeInfo against the model when first used, then fetch or send its value and
 * convert it through BDAHandlers. connect must run before the other instance methods, because
 * clientAssociation and serverModel stay null until it does.
 */
package com.norsavia.datalinks.iec61850;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.ClientAssociation;
import org.openmuc.openiec61850.ClientEventListener;
import org.openmuc.openiec61850.ClientSap;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ModelNode;
import org.openmuc.openiec61850.Report;
import org.openmuc.openiec61850.ServerModel;
import org.openmuc.openiec61850.ServiceError;
import com.norsavia.common.Data;
import com.norsavia.utils.GriffinLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

public class IEC61850Client implements ClientEventListener {
	int port;
	String host;
	String password;
	boolean useTLS;
	
	ClientAssociation clientAssociation = null;
	ServerModel serverModel = null;
	
	public IEC61850Client(String host, int port, String password, boolean useTLS) {
		this.host = host;
		this.port = port;
		this.password = password;
		this.useTLS = useTLS;
		
		// A blank or whitespace-only password is turned into null, so associate receives null
		// rather than an empty string.
		if (this.password != null && this.password.trim().isEmpty()) {
			this.password = null;
		}
	}
	
	/**
	 * Depth-first walk that casts every child to FcModelNode, fetches and prints its attributes
	 * unless its constraint is CO, and still descends into CO nodes.
	 */
	private void getDataRecursive(ModelNode modelNode) throws ServiceError, IOException {
		if (modelNode.getChildren() == null) {
			return;
		}
		
		for (ModelNode childNode : modelNode) {
			FcModelNode fcChildNode = (FcModelNode) childNode;

			if (fcChildNode.getFc() != Fc.CO) {
				System.out.println(
						"calling GetDataValues(" + childNode.getReference() + ")");
				clientAssociation.getDataValues(fcChildNode);
				for (BasicDataAttribute att : fcChildNode
						.getBasicDataAttributes()) {
					System.out.println(att.toString());
				}
			}

			getDataRecursive(childNode);
		}
	}
	
	public void connect() throws IOException, ServiceError {
		// With TLS the JVM's default SSL socket factory is used, so its trust and key settings
		// apply.
		ClientSap clientSap = useTLS ? new ClientSap(SSLSocketFactory.getDefault()) : new ClientSap();
		// The selectors and called AP title are fixed here rather than taken from the constructor
		// arguments.
		clientSap.setTSelRemote(new byte[] { 0x00, 0x01 });
		clientSap.setTSelLocal(new byte[] { 0x00, 0x00 });
		clientSap.setApTitleCalled(new int[] { 1, 1, 999, 1 });
		
		// Passing this as the listener routes report and association-closed callbacks to newReport
		// and associationClosed below.
		clientAssociation = clientSap.associate(InetAddress.getByName(host), port, password, this);
		// The model is fetched once per connect, so a change in the server's model is not seen
		// until the client connects again.
		serverModel = clientAssociation.retrieveModel();
	}
	
	public ModelNodeInfo getModelNodeInfo(String tag) {
		// The order decides which node wins: a reference that exists under both ST and CF resolves
		// under ST.
		Fc[] possibleFcs = new Fc[] {Fc.ST, Fc.MX, Fc.SP, Fc.SV, Fc.CF, Fc.DC, Fc.SG, Fc.SE, Fc.SR, Fc.OR, Fc.BL, Fc.EX, Fc.CO, Fc.RP, Fc.BR};
		
		ModelNode mn = null;
		int i = 0;
		// The loop stops at the first non-null match and leaves mn null if none of the 15
		// constraints matches.
		while (i < possibleFcs.length && mn == null) {
			mn = serverModel.findModelNode(tag, possibleFcs[i++]);
		}
		
		if (mn != null) {
			return new ModelNodeInfo(mn);
		}
		
		return null;
	}
	
	public Data[] read(ModelNodeInfo[] nodes) throws IOException, ServiceError {
		Data[] retval = new Data[nodes.length];
		
		// One timestamp is taken before any request and shared by every result in the batch.
		long timestamp = System.currentTimeMillis();
		
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null) {
				// The resolved node is stored in the ModelNodeInfo, so later calls with the same
				// object skip the lookup; a failed lookup stores null.
				if (!nodes[i].isModelNodeSet()) {
					ModelNode fcNode = serverModel.findModelNode(nodes[i].getReference(), nodes[i].getFc());
					nodes[i].setModelNode(fcNode);
				}
				
				if (!(nodes[i].getModelNode() instanceof BasicDataAttribute)) {
					// Not in the server model, or not a single attribute: the same placeholder.
					retval[i] = new Data();
					continue;
				}
				
				// getDataValues refreshes the cached node in place, so BDAHandlers reads the value
				// just fetched; a ServiceError or IOException here ends the whole batch.
				clientAssociation.getDataValues((FcModelNode) nodes[i].getModelNode());
				
				retval[i] = BDAHandlers.getData((BasicDataAttribute) nodes[i].getModelNode(), timestamp);
			}
			else {
				retval[i] = new Data();
			}
		}
		
		return retval;
	}
	
	/**
	 * Each node is handled on its own: failures are logged and left out of the returned map, which
	 * holds only the written values keyed by reference; values must be at least as long as nodes.
	 */
	public HashMap<String, Data> write(ModelNodeInfo[] nodes, Data[] values) {
		HashMap<String, Data> retval = new HashMap<>();
		
		for (int i = 0; i < nodes.length; i++) {
			try {
				if (nodes[i] != null) {
					if (!nodes[i].isModelNodeSet()) {
						ModelNode fcNode = serverModel.findModelNode(nodes[i].getReference(), nodes[i].getFc());
						nodes[i].setModelNode(fcNode);
					}

					if (nodes[i].getModelNode() instanceof BasicDataAttribute
							&& BDAHandlers.setData((BasicDataAttribute) nodes[i].getModelNode(), values[i])) {
						// Only now is the changed attribute sent; if setData returned false,
						// nothing is sent to the server.
						clientAssociation.setDataValues((FcModelNode) nodes[i].getModelNode());
						retval.put(nodes[i].getReference(), values[i]);
					}
					else {
						GriffinLogger.error("Error writing to tag " + nodes[i].getReference());
					}
				}
				else {
					// the node is null here, so only its position can be reported
					GriffinLogger.error("Invalid tag requested for write: index " + i);
				}
			}
			catch (ServiceError | IOException ex) {
				// Only network or service errors land here; they are logged and the loop moves on
				// to the next node.
				GriffinLogger.error("Error writing to tag " + nodes[i].getReference(), ex);
			}
		}
		
		return retval;
	}
	
	public void close() {
		if (clientAssociation != null) {
			clientAssociation.disconnect();
			// Clearing the field makes a second close do nothing; connect must run again before
			// read or write.
			clientAssociation = null;
		}
	}
	
	public ServerModel getServerModel() {
		return serverModel;
	}
	
	/**
	 * Report and association-closed callbacks only print a message; nothing reconnects or tracks
	 * state here.
	 */
	public void newReport(Report report) {
		System.out.println("got report!");
	}

	public void associationClosed(IOException e) {
		System.out.println("Association closed!");
	}

	/**
	 * Connects to a local server without TLS and prints every readable attribute of each logical
	 * node.
	 */
	public static void main(String[] args) {
		try {
			IEC61850Client client = new IEC61850Client("localhost", 1002, "changeme", false);
			client.connect();
			ServerModel serverModel = client.getServerModel();
			
			for (ModelNode ld : serverModel) {
				for (ModelNode ln : ld) {
					client.getDataRecursive(ln);
				}
			}

			client.close();
		} catch (ServiceError | IOException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
		}
	}

}
