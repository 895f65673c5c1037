/*
 * Holds the settings for a websocket data link (server URL, timeout, ping interval, compression,
 * connect message and field mappings) and builds the link and its editor from itself. The mappings
 * also drive tag browsing: the read and write browsers both offer each mapped field path that is
 * not already a current tag, typed with the mapping's data type code.
 */
package com.norsavia.datalinks.websocket;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.datalinks.ui.TagListBrowserDialog;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

public class WebSocketLinkConfig extends AbstractDataLinkConfig implements Serializable
{	
	//Serialization ID
	private static final long serialVersionUID = 1L;
	
	@Override
	public IDataLink getLink()
	{
		// The link copies the mapping references into its own lookup when it is built, so a later
		// setMappings call reaches only links built afterward.
		return new WebSocketLink(this);
	}
	
	@Override
	public IDataLinkEditor getLinkSpecificEditor()
	{
		return new WebSocketLinkEditor(this);
	}

	private String serverURL = "";
	
	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}
	
	private MessageFieldInfo[] mappings = new MessageFieldInfo[0];

	public MessageFieldInfo[] getMappings()
	{
		// A null array, such as one passed to setMappings, is replaced by an empty one, so callers
		// can loop without a null check.
		if (mappings == null)
			mappings = new MessageFieldInfo[0];
		return mappings;
	}

	public void setMappings(MessageFieldInfo[] mappings)	
	{
		this.mappings = mappings;
	}
	
	/**
	 * The link multiplies this by 1000 to get the connection timeout in milliseconds.
	 */
	private int timeoutSeconds = 5;

	public int getTimeoutSeconds()
	{
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds)
	{
		this.timeoutSeconds = timeoutSeconds;
	}

	private int pingIntervalSeconds = 0;

	public int getPingIntervalSeconds()
	{
		return pingIntervalSeconds;
	}

	public void setPingIntervalSeconds(int pingIntervalSeconds)
	{
		this.pingIntervalSeconds = pingIntervalSeconds;
	}
	
	private boolean perMessageDeflate = false;

	public boolean isPerMessageDeflate()
	{
		return perMessageDeflate;
	}

	public void setPerMessageDeflate(boolean perMessageDeflate)
	{
		this.perMessageDeflate = perMessageDeflate;
	}
	
	/**
	 * Sent by the link right after it connects, unless it is blank after trimming.
	 */
	private String connectMessage = "";

	public String getConnectMessage()
	{
		return connectMessage;
	}

	public void setConnectMessage(String connectMessage)
	{
		this.connectMessage = connectMessage;
	}	

	@Override
	public ITagBrowser getReadTagBrowserDialog(JFrame parent,
			LinkTagInfo[] currentTags)
	{
		ArrayList<LinkTagInfo> selectionList = new ArrayList<LinkTagInfo>();
		if (currentTags == null)
		{
			// A null list is treated as no current tags, so every mapping is offered.
			currentTags = new LinkTagInfo[0];
		}
		
		//First, build a list of the mapped tags
		for(MessageFieldInfo mapping : getMappings())
		{
			boolean found = false;
			//Check to see if the tag is already in the current tags list.
			for (LinkTagInfo currentTag : currentTags)
			{
				//If it is, don't add it
				if (currentTag.getLinkTagName().equals(mapping.getFieldPath()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				LinkTagInfo tag = new LinkTagInfo(mapping.getFieldPath());
				// The int code is narrowed to a byte, and codes 0 through 3 pass through
				// unchanged.
				tag.setValueType((byte) mapping.getDataType());
				selectionList.add(tag);
			}
		}
				
		//Return the non-current tag browser dialog.
		return new TagListBrowserDialog(parent, 
				selectionList.toArray(new LinkTagInfo[0]));
	}

	@Override
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent,
			LinkTagInfo[] currentTags)
	{
		// Write tags are chosen from the same mapped fields as read tags.
		return this.getReadTagBrowserDialog(parent, currentTags);
	}	
	
	public int[] getSupportedDataValueTypes()
	{
		// These codes match the cases the link parses: 0 single value, 1 value array, 2 string, 3
		// string list.
		return new int[]{0, 1, 2, 3};
	}
}
