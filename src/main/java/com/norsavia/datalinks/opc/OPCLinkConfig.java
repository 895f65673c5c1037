/*
 * Holds the host, login and ProgID strings of an OPC DA link, all empty by default, and serves as
 * the factory for everything built around them. getLink wraps this config in an OPCLink. The
 * editor is an OPCLinkCommonSettingsPanel that writes back into this object. Read and write
 * browsing both open an OpcJniBrowserDialog on this config.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.opc.jni.OpcJniBrowserDialog;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;

import javax.swing.JFrame;

/**
 * Settings of an OPC DA link: the server's host and ProgID and the login used to reach it. Values
 * are doubles only.
 */
public class OPCLinkConfig extends AbstractDataLinkConfig implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps stored configs readable by Java serialization as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	protected String serverHostName = "";
	public String getServerHostName()
	{
		return serverHostName;
	}
	public void setServerHostName(String serverHostName)
	{
		this.serverHostName = serverHostName;
	}

	protected String username = "";
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}

	@GriffinSecret
	protected String password = "";
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}

	protected String domain = "";
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	protected String programID = "";
	public String getProgramID()
	{
		return programID;
	}
	public void setProgramID(String programID)
	{
		this.programID = programID;
	}

	/**
	 * Each call builds a new OPCLink over this config object.
	 */
	public IDataLink getLink()
	{
		return new OPCLink(this);
	}

	@Override
	public IDataLinkEditor getLinkSpecificEditor()
	{
		// The panel edits this object in place, so the changes appear here once its applyChanges
		// returns true.
		return new OPCLinkCommonSettingsPanel(this);
	}

	@Override
	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] tags)
	{
		return new OpcJniBrowserDialog(parent, this, tags);
	}

	@Override
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] tags)
	{
		// Same dialog and arguments as the read browser, so reading and writing offer the same
		// server view.
		return new OpcJniBrowserDialog(parent, this, tags);
	}
}
