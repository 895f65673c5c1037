/*
 * Reads and writes tag values on an OPC UA server through one shared UaClient, which is created on
 * demand and recreated after repeated failures. getClient spaces connect attempts with an
 * exponential backoff. While a retry is held back, reads return default values and writes report
 * nothing written instead of throwing. readTags and writeTags count consecutive failures; on the
 * third with a live client they close it and retry the request once on a new connection. initLink
 * resets this state and tries to connect straight away.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;

import java.util.HashMap;

public class OPCUALink extends AbstractDataLink {

	private static final int FAILURES_BEFORE_RECONNECT = 3;
	private static final long MIN_CONNECT_INTERVAL_MS = 5_000L;
	/**
	 * The reconnect delay starts at 5 s and doubles after each failed connect up to 30 s: 5, 10,
	 * 20, 30, 30.
	 */
	private static final long MAX_CONNECT_INTERVAL_MS = 30_000L;
	private static final long MIN_REQUEST_TIMEOUT_MS = 10_000L;
	private static final long MAX_REQUEST_TIMEOUT_MS = 30_000L;
	OPCUALinkConfig opcConfig;

	UaClient client;
	
	// Thrown while a reconnect is held back by the backoff interval
	private static class ConnectDelayedException extends Exception {
		private static final long serialVersionUID = 1L;

		ConnectDelayedException(String message) {
			super(message);
		}
	}

	public OPCUALink(OPCUALinkConfig config) {
		super(config);
		opcConfig = config;
	}
	
	/**
	 * Counts failures since the last successful request; the count also appears in the backoff
	 * message.
	 */
	private int consecutiveFailures = 0;
	private long connectInterval = MIN_CONNECT_INTERVAL_MS;
	private long nextConnectTime = 0;
	
	/**
	 * Closing first and clearing the backoff lets a new connection be tried at once. A failure
	 * here is only logged, and later reads try again.
	 */
	public void initLink(){
		closeClient();
		consecutiveFailures = 0;
		connectInterval = MIN_CONNECT_INTERVAL_MS;
		nextConnectTime = 0;
		try{
			getClient();
		}catch(Exception ex){
			logger.error("Error connecting to server : {}", UaClient.describeException(ex), ex);
		}
	}

	private synchronized UaClient getClient()throws Exception{
		if(client != null){
			return client;
		}
		
		long now = System.currentTimeMillis();
		// The remaining wait is rounded up to whole seconds, so 4200 ms left reads as 5s.
		if(now < nextConnectTime){
			throw new ConnectDelayedException(
				"Waiting "
					+ ((nextConnectTime - now + 999L) / 1_000L)
					+ "s before reconnecting to the OPC UA server at "
					+ opcConfig.getEndpointUrl()
					+ " after "
					+ consecutiveFailures
					+ " consecutive failures"
			);
		}
		// Set before trying, so a failed attempt still holds the next one back by at least the
		// current interval.
		nextConnectTime = now + connectInterval;

		try{
			long requestTimeout = getRequestTimeoutMs();
			if(opcConfig.isUseLogin()){
				client = new UaClient(opcConfig.getEndpointUrl(), opcConfig.getSecurityMode(), opcConfig.getUsername(), opcConfig.getPassword(), logger, requestTimeout);
			}else{
				client = new UaClient(opcConfig.getEndpointUrl(), opcConfig.getSecurityMode(), null, null, logger, requestTimeout);
			}
			connectInterval = MIN_CONNECT_INTERVAL_MS;
			nextConnectTime = 0;
			logger.info("Connected to the OPC UA server at {}", opcConfig.getEndpointUrl());
			return client;
		}catch(Exception ex){
			client = null;
			connectInterval = Math.min(connectInterval * 2, MAX_CONNECT_INTERVAL_MS);
			nextConnectTime = System.currentTimeMillis() + connectInterval;
			logger.warn(
				"The next reconnect to the OPC UA server at {} will be attempted in {}s",
				opcConfig.getEndpointUrl(),
				connectInterval / 1_000L
			);
			throw ex;
		}
	}
	
	private static Data[] badValues(int count){
		Data[] values = new Data[count];
		for(int i = 0; i < count; i++){
			values[i] = new Data();
		}
		return values;
	}
	
	private long getRequestTimeoutMs(){
		// The read interval, taken as at least 1 s, is doubled and clamped to 10–30 s: 3 s gives
		// 10 s, 8 s gives 16 s, and 20 s gives 30 s.
		long readIntervalMs = Math.max(1, opcConfig.getReadInterval()) * 1_000L;
		return Math.max(MIN_REQUEST_TIMEOUT_MS, Math.min(MAX_REQUEST_TIMEOUT_MS, readIntervalMs * 2L));
	}
	
	private void recordSuccess(){
		consecutiveFailures = 0;
	}
	
	/**
	 * Returns true only when an existing client was just closed, which tells the caller a retry on
	 * a new connection is worthwhile. With no client, the count keeps growing and only the backoff
	 * limits attempts.
	 */
	private boolean recordFailure(){
		consecutiveFailures++;
		if(client != null && consecutiveFailures >= FAILURES_BEFORE_RECONNECT){
			logger.warn(
				"Recreating the OPC UA client for {} after {} consecutive failures",
				opcConfig.getEndpointUrl(),
				consecutiveFailures
			);
			closeClient();
			consecutiveFailures = 0;
			return true;
		}
		return false;
	}
	
	private synchronized void closeClient(){
		if(client != null){
			client.close();
			client = null;
		}
	}

	protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
		Data[] values;
		NodeInfo[] nodeInfos = new NodeInfo[tags.length];
		NodeInfo ni;
		for(int i=0; i<tags.length; i++) {
			ni = (NodeInfo)tags[i].getLinkConfigData();
			// A tag without node info is logged but still passed to the client's read as null.
			if(ni == null) {
				logger.error("Invalid tag name {}", tags[i].getLinkTagName());
			}
			nodeInfos[i] = ni;
		}		
		try{
			values = getClient().read(tags, nodeInfos);
			recordSuccess();
			return values;
		}catch(ConnectDelayedException ex){
			return badValues(tags.length);
		}catch(Exception ex){
			// Before the third failure the error propagates unchanged. On the third, the client
			// has just been closed, so one more read runs on a fresh connection; getClient tries
			// it at once because the last successful connect cleared the delay.
			if(!recordFailure()){
				throw ex;
			}
			logger.error("Error reading tags: {}", UaClient.describeException(ex), ex);
			try{
				values = getClient().read(tags, nodeInfos);
				recordSuccess();
				return values;
			}catch(ConnectDelayedException ex1){
				return badValues(tags.length);
			}catch(Exception ex1){
				recordFailure();
				throw ex1;
			}
		}
	}

	protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values)
		throws Exception
	{
		HashMap<String, Data> written;
		NodeInfo[] nodeInfos = new NodeInfo[tags.length];
		for(int i=0; i<tags.length; i++) {
			nodeInfos[i] = (NodeInfo)tags[i].getLinkConfigData();
		}		
		try{
			written = getClient().write(tags, nodeInfos, values);
			recordSuccess();
			return written;
		}catch(ConnectDelayedException ex){
			// An empty map means no tag was written, because the connection is still held back.
			return new HashMap<>();
		}catch(Exception ex){
			if(!recordFailure()){
				throw ex;
			}
			logger.error("Error writing tags: {}", UaClient.describeException(ex), ex);
			try{
				written = getClient().write(tags, nodeInfos, values);
				recordSuccess();
				return written;
			}catch(ConnectDelayedException ex1){
				return new HashMap<>();
			}catch(Exception ex1){
				recordFailure();
				throw ex1;
			}
		}
	}
	
	@Override
	public synchronized void closeLink() {
		// The client is closed before the base class closes the link.
		closeClient();
		super.closeLink();
	}

}
