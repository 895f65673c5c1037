package com.norsavia.datalinks.websocket;

import com.norsavia.common.Data;
import com.norsavia.common.ObjectToDouble;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.json.HashMapToNestedJson;
import com.norsavia.utils.json.JSONUtils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WebSocketLink extends AbstractDataLink
{
	WebSocketLinkConfig linkConfig;
	volatile WebSocket socket;
	/**
	 * Holds at most 10 unread messages. The listener thread fills it and readTags drains it; when
	 * it is full, the newest message is dropped.
	 */
	ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<String>(10);
	HashMap<String, MessageFieldInfo> fieldPathMap = new HashMap<String, MessageFieldInfo>();
	
	public WebSocketLink(WebSocketLinkConfig config)
	{
		super(config);
		linkConfig = config;
		MessageFieldInfo[] maps = linkConfig.getMappings();
		for(MessageFieldInfo map : maps)
		{
			// Keys are lowercased so tag lookup ignores case; of two paths differing only in case,
			// the later mapping wins.
			fieldPathMap.put(map.getFieldPath().toLowerCase(), map);
		}
	}

	@Override
	public void initLink()
	{
	}
	
	private volatile boolean socketValid = false;
	
	private void initializeWebSocket() throws IOException, WebSocketException
	{
		if (socket != null)
		{
			// Disconnect errors are ignored so that a broken old socket cannot block building a
			// new one.
			try {socket.disconnect();} catch (Exception e) {}
		}
		socket = new WebSocketFactory()
			.setConnectionTimeout(linkConfig.getTimeoutSeconds() *1000)
			.createSocket(linkConfig.getServerURL())
			.setPingInterval(linkConfig.getPingIntervalSeconds() * 1000);
		if(linkConfig.isPerMessageDeflate())
		{
			socket.addExtension("permessage-deflate");
		}	
		// Set before connect so a listener error during connect can clear it; if connect throws,
		// readTags and writeTags clear it as well.
		socketValid = true;		
		// Events of a socket already replaced by a newer one, such as its late disconnect, leave
		// the flag alone.
		socket.addListener(new WebSocketAdapter() 
		{
			@Override
		    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.error("WebSocket unexpected error: {}", cause.getMessage());
		    }
		    
		    @Override
		    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.error("WebSocket send error: {}", cause.getMessage());
		    }
		    
		    @Override
		    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.error("WebSocket text message error: {}", cause.getMessage());
		    }
		    
		    @Override
		    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.error("WebSocket message error: {}", cause.getMessage());
		    }
		    
		    @Override
		    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.error("WebSocket frame error: {}", cause.getMessage());
		    }
		    
		    @Override
		    public void onError(WebSocket websocket, WebSocketException cause) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.error("WebSocket error: {}", cause.getMessage());		    	
		    }
		    
		    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception
		    {
		    	String connectMessage = linkConfig.getConnectMessage();
		    	// A blank or whitespace-only message is skipped; otherwise the untrimmed text is
		    	// sent on every connect, including reconnects.
		    	if (!connectMessage.trim().isEmpty())
		    		socket.sendText(linkConfig.getConnectMessage());
		    }
		    
		    public void onDisconnected(WebSocket websocket,
                    WebSocketFrame serverCloseFrame,
                    WebSocketFrame clientCloseFrame,
                    boolean closedByServer) throws Exception
		    {
		    	if (websocket == socket) socketValid = false;
		    	logger.info("WebSocket disconnected");
		    }
		    
		    // A text message arrived from the server.
		    @Override
		    public void onTextMessage(WebSocket websocket, String text) throws Exception 
		    {		        
		        // offer does not block the socket thread; a refused message is lost rather than
		        // replacing an older one.
		        if (!messages.offer(text))
		        {
		        	logger.error("Message was dropped due to queue at full capacity.");
		        }
		    }
		});
		socket.connect();
	}

	/**
	 * Builds a placeholder shaped like the tag's value type, so a consumer gets an empty array or
	 * string rather than a number.
	 */
	private Data getBadValue(byte dataType) 
	{
		switch (dataType)
		{
		case 0:
			//Single value
			return new Data();
		case 1:
			//Value array
			return new Data(System.currentTimeMillis(), (byte) 1, new double[]{}, 2);
		case 2:
			//String
			return new Data(System.currentTimeMillis(), (byte) 2, "", 2);
		case 3:
			//String list
			return new Data(System.currentTimeMillis(), (byte) 3, new String[]{}, 2);
		default:
			//Other types aren't handled
			return new Data();
		}
	}
		
	/**
	 * Last good value per lowercased tag name, reused only while newer than two read intervals.
	 */
	HashMap<String, Data> previousReadValues = new HashMap<String, Data>();
	
	@Override
	protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception
	{
		//Try up to 3 times
		for (int retry = 0; retry < 3 && !stopLink; retry++)
		{
			//Attempt to initialize the websocket if it isn't valid
			try
			{
				if (!socketValid)
					initializeWebSocket();
			}
			catch (Exception ex)
			{
				socketValid = false;
				logger.error("Error setting up websocket.", ex);
			}
			// Declared outside the try so the catch can log the text that failed to parse.
			String message = null;
			try
			{
				if (socketValid)
				{
					Data[] retval = null;
					
					//read the blocking queue for up to 1 second, wait for something new to show up 
					// dump everything else (this should only pick up a read message if we have had retries, 
					// and the last retry resulted in some messages being read)
					do
					{
						// Each poll waits up to 1 s. The loop keeps parsing while more messages
						// are queued, so only the newest message's values survive.
						message = messages.poll(1, TimeUnit.SECONDS);
						if (message != null)
						{
							//pass them over to the parser until the blocking queue is empty
							//this ensures that the very last message we parsed is the one
							retval = parseJSONMessage(tags, message);						
						}
					} while (!messages.isEmpty());			
					
					//If this is still null, means we didn't get a message.
					if (retval == null)
					{
						//Check to see if the previous read values are still valid within 2 read intervals
						long timestamp = System.currentTimeMillis();
						// Read interval is taken as seconds; with 5 s, values older than 10000 ms
						// count as stale.
						long staleTimestamp = timestamp - (config.getReadInterval() * 2 * 1000);
						retval = new Data[tags.length];
						for (int i = 0; i < tags.length; i++)
						{
							retval[i] = previousReadValues.get(tags[i].getLinkTagName().toLowerCase());
							if (retval[i] == null || retval[i].getTime() < staleTimestamp)
							{
								retval[i] = getBadValue(tags[i].getValueType());
							}
						}
					}
					// A parse exception skips this return and uses up one of the three attempts.
					return retval;
					
				}
				//sleep for a few seconds, then try again
				else 
				{
					//Sleep 3 seconds in an interruptable way
					try{Thread.sleep(3000);} catch (Exception e) {}
				}
			}
			catch (Exception ex)
			{
				logger.error("Error parsing message", ex);
				if (message != null)
				{
					logger.error("Message: " + message);
				}
			}
		}
		// Reached after three failed attempts or when the link is stopping; every tag gets a bad
		// value.
		Data[] retval = new Data[tags.length];
		for (int i = 0; i < retval.length; i++)
		{
			retval[i] = getBadValue(tags[i].getValueType());
		}
		return retval;
		
	}

	private Data[] parseJSONMessage(LinkTagInfo[] tags, String message)
	{
		// Text that is not a JSON object throws here, and readTags catches it and retries.
		JSONObject parsedJson = new JSONObject(message);
		Data[] retval = new Data[tags.length];
		long timestamp = System.currentTimeMillis();
		long staleTimestamp = timestamp - (config.getReadInterval() * 2 * 1000);
		for (int i = 0; i < tags.length; i++)
		{
			MessageFieldInfo fieldInfo = fieldPathMap.get(tags[i].getLinkTagName().toLowerCase());
			if (fieldInfo == null)
			{
				logger.error("Invalid link tag " + tags[i].getLinkTagName());
				retval[i] = previousReadValues.get(tags[i].getLinkTagName().toLowerCase());
				if (retval[i] == null || retval[i].getTime() < staleTimestamp)
				{
					retval[i] = getBadValue(tags[i].getValueType());
				}
			}
			else
			{
				Object[] vals;
				try
				{
					vals = JSONUtils.getValuesFromJSON(parsedJson, fieldInfo.getFieldPath());
				}
				catch (Exception x)
				{
					logger.error("Error getting field value " + fieldInfo.getFieldPath() + " - " + x.getMessage());
					retval[i] = getBadValue(tags[i].getValueType());
					continue;
				}
				// Switches on the mapping's data type, but the fallback values use the tag's own
				// value type, and the two can differ.
				switch (fieldInfo.getDataType())
				{
				case 0:
					//Single value
					if (vals != null && vals.length > 0)
					{
						try
						{
							retval[i] = new Data(ObjectToDouble.toDouble(vals[0]));
							previousReadValues.put(tags[i].getLinkTagName().toLowerCase(), retval[i]);
						}
						catch (Exception ex)
						{
							// On a conversion failure this tag gets a bad value and the stored
							// previous value is left unchanged.
							logger.error("Error parsing value " + vals[0].toString() + " for field " + fieldInfo.getFieldPath());
							retval[i] = getBadValue(tags[i].getValueType());
						}
					}
					else
					{
						retval[i] = previousReadValues.get(tags[i].getLinkTagName().toLowerCase());
						if (retval[i] == null || retval[i].getTime() < staleTimestamp)
						{
							retval[i] = getBadValue(tags[i].getValueType());
						}
					}
					break;
				case 1:			
					//Value array
					if (vals != null)
					{
						double[] dblarr = new double[vals.length];
						for (int j = 0; j < dblarr.length; j++)
						{
							try
							{
								dblarr[j] = ObjectToDouble.toDouble(vals[j]);
							}
							catch (Exception ex)
							{
								// An element that cannot be converted stays 0.0, and the rest of
								// the array is still stored.
								logger.error("Error parsing value " + vals[j].toString() + " for field " + fieldInfo.getFieldPath());
							}
						}
						retval[i] = new Data(timestamp, (byte) 1, dblarr, 0);
						previousReadValues.put(tags[i].getLinkTagName().toLowerCase(), retval[i]);
					}
					else
					{
						retval[i] = previousReadValues.get(tags[i].getLinkTagName().toLowerCase());
						if (retval[i] == null || retval[i].getTime() < staleTimestamp)
						{
							retval[i] = getBadValue(tags[i].getValueType());
						}
					}
					break;							
				case 2:
					//String
					if (vals != null && vals.length > 0)
					{
						retval[i] = new Data(timestamp, (byte) 2, vals[0].toString(), 0);
						previousReadValues.put(tags[i].getLinkTagName().toLowerCase(), retval[i]);
					}
					else
					{
						retval[i] = previousReadValues.get(tags[i].getLinkTagName().toLowerCase());
						if (retval[i] == null || retval[i].getTime() < staleTimestamp)
						{
							retval[i] = getBadValue(tags[i].getValueType());
						}
					}
					break;
				case 3:
					//String list
					if (vals != null)
					{
						String[] strArr = new String[vals.length];
						for (int j = 0; j < strArr.length; j++)
						{
							strArr[j] = vals[j].toString();
						}
						retval[i] = new Data(timestamp, (byte) 3, strArr, 0);
						previousReadValues.put(tags[i].getLinkTagName().toLowerCase(), retval[i]);
					}
					else
					{
						retval[i] = previousReadValues.get(tags[i].getLinkTagName().toLowerCase());
						if (retval[i] == null || retval[i].getTime() < staleTimestamp)
						{
							retval[i] = getBadValue(tags[i].getValueType());
						}
					}
					break;
				// An unsupported code leaves this tag's entry null.
				default:
					//Not supported
					break;
				}						
			}
		}
		return retval;
	}
	
	@Override
	protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception
	{
		HashMap<String, Object> tagValueMap = new HashMap<String, Object>();
		HashMap<String, Data> retval = new HashMap<String, Data>();
		for (int i = 0; i < tags.length; i++)
		{
			// Tag names are used exactly as given, not lowercased; a repeated name keeps its last
			// value.
			tagValueMap.put(tags[i].getLinkTagName(), values[i].getValue());
			retval.put(tags[i].getLinkTagName(), values[i]);
		}
		String json = HashMapToNestedJson.convertToJson(tagValueMap);
		// A link with only write tags never reads, so the socket is set up here as well.
		if (!socketValid)
		{
			try
			{
				initializeWebSocket();
			}
			catch (Exception ex)
			{
				// Cleared as readTags does, so the next write sets the socket up again; the
				// exception fails this write.
				socketValid = false;
				throw ex;
			}
		}
		socket.sendText(json);
		return retval;
	}
	
	@Override
	public void closeLink()
	{
		if (socket != null)
		{
			try
			{
				socket.disconnect();
			} catch (Exception e) {}
			// Cleared so that the next readTags builds a new socket.
			socketValid = false;
		}
		super.closeLink();
	}			
	
}
