/*
 * Holds the settings for the PI service link: server name, whether to send a login, the
 * authentication type, login, password and domain. It also builds the runtime objects bound to
 * this config: PILink for data transfer, PILinkEditor for editing, and PILinkTagBrowser for both
 * the read and the write tag dialogs. Every field starts as an empty string or false, except the
 * auth type, which starts at Windows authentication.
 */
package com.norsavia.datalinks.piservice;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import javax.swing.JFrame;

public class PILinkConfig extends AbstractDataLinkConfig {

	private static final long serialVersionUID = -2460280874574177514L;

	/**
	 * These values double as indices into the editor's login-type combo box, whose items are
	 * listed in the same order, and the editor stores the selected index directly as the auth
	 * type.
	 */
	public static final int AUTH_TYPE_WINDOWS = 0;
	public static final int AUTH_TYPE_PI_USER = 1;

	public IDataLink getLink() {
		return new PILink(this);
	}

	public IDataLinkEditor getLinkSpecificEditor() {
		return new PILinkEditor(this);
	}

	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
		return new PILinkTagBrowser(parent, this, currentTags);
	}

	/**
	 * Reading and writing use the same browser class, so both dialogs offer the same tag list.
	 */
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
		return new PILinkTagBrowser(parent, this, currentTags);
	}
	private String piServer = "";

	public String getPiServer() {
		return piServer;
	}

	public void setPiServer(String piServer) {
		this.piServer = piServer;
	}
	/**
	 * PILink passes this flag to connect together with the login fields; it is a separate flag, so
	 * the login text can be kept while switched off.
	 */
	private boolean useLogin = false;

	public boolean isUseLogin() {
		return useLogin;
	}

	public void setUseLogin(boolean useLogin) {
		this.useLogin = useLogin;
	}
	private int authType = AUTH_TYPE_WINDOWS;

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}
	private String login = "";

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	@GriffinSecret
	private String password = "";
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	private String domain = "";

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public int[] getSupportedDataValueTypes() {
		return new int[]{0, 2};
	}
}
