/*
 * Adapts IEC61850Client to AbstractDataLink, where each tag carries a ModelNodeInfo as its link
 * config data. readTags and writeTags gather those into an array and pass it to the client,
 * creating the client on demand. If the first attempt throws, they close the link, reconnect and
 * retry once, and a second failure propagates.
 */
package com.norsavia.datalinks.iec61850;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;

import java.util.HashMap;

public class IEC61850Link extends AbstractDataLink {
	IEC61850LinkConfig linkConfig;
	IEC61850Client client;
	
	public IEC61850Link(IEC61850LinkConfig config) {
		super(config);
		
		linkConfig = config;
	}
	
	/**
	 * Connection errors are logged, not thrown; after a failed connect the new client object stays
	 * in place.
	 */
	public void initLink() {
		try {
			if (client != null) {
				closeLink();
			}
			
			client = new IEC61850Client(linkConfig.getServerName(), linkConfig.getPort(), linkConfig.getPassword(), linkConfig.isUseTLS());
			
			client.connect();
		}
		catch (Exception ex) {
			logger.error("Error connecting to server : {}", ex.getMessage(), ex);
		}
	}

	protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
		ModelNodeInfo[] nodeInfos = new ModelNodeInfo[tags.length];
		
		for (int i = 0; i < tags.length; i++) {
			ModelNodeInfo ni = (ModelNodeInfo)tags[i].getLinkConfigData();
			
			// A missing entry is still passed on as null, and the client returns a placeholder
			// Data at that position.
			if (ni == null) {
				logger.error("Invalid tag name {}", tags[i].getLinkTagName());
			}
			
			nodeInfos[i] = ni;
		}
		
		try {
			return read(nodeInfos);
		}
		catch (Exception ex) {
			logger.error("Error reading tags: {}", ex.getMessage(), ex);
			
			// Reconnecting rebuilds the client and its cached model before the single retry.
			closeLink();
			initLink();
			
			return read(nodeInfos);
		}
	}
	
	private Data[] read(ModelNodeInfo[] nodes) throws Exception {
		if (client == null) {
			initLink();
		}
		
		return client.read(nodes);
	}

	protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
		ModelNodeInfo[] nodeInfos = new ModelNodeInfo[tags.length];
		
		for (int i = 0; i < tags.length; i++) {
			nodeInfos[i] = (ModelNodeInfo)tags[i].getLinkConfigData();
		}
		
		try {
			return write(nodeInfos, values);
		}
		catch (Exception ex) {
			// Since client.write handles ServiceError and IOException itself, this retry runs only
			// for other exceptions.
			closeLink();
			initLink();
			
			return write(nodeInfos, values);
		}
	}
	
	private HashMap<String, Data> write(ModelNodeInfo[] tags, Data[] values) throws Exception {
		if (client == null) {
			initLink();
		}
		
		return client.write(tags, values);
	}
	
	@Override
	public synchronized void closeLink() {
		if (client != null) {
			client.close();
		}
		
		// Set to null even when it already was, so the next read or write creates a fresh client
		// through initLink.
		client = null;
		
		super.closeLink();
	}
}
