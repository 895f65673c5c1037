/*
 * Defines a legacy serializable link configuration that holds a host, a login and a password, and
 * swaps itself for the newer piservice PILinkConfig when it is deserialized. On deserialization,
 * readResolve copies every common setting through the inherited getters and maps the three PI
 * fields onto the new config. It also fixes the authentication type to PI user and turns useLogin
 * on only when a login is present. The link, editor and tag-browser factory methods all throw
 * UnsupportedOperationException, so an instance of this class can't act as a working link
 * configuration itself.
 */
package com.norsavia.datalinks.pilink;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;

import javax.swing.JFrame;

public class PILinkConfig extends AbstractDataLinkConfig implements IDataLinkConfig, Serializable, Cloneable {

	/**
	 * Java serialization checks this value against the stored stream, so changing it would make
	 * previously saved configs of this class fail to load.
	 */
	private static final long serialVersionUID = 1L;
	protected String piHost;
	protected String piLogin;
	protected String piPassword;

	/**
	 * These defaults apply only to objects built in code; deserializing this Serializable class
	 * doesn't run this constructor, so loaded fields come from the stream.
	 */
	public PILinkConfig() {
		piHost = "127.0.0.1";
		piLogin = "";
		piPassword = "";
	}

	/**
	 * For automatic migration
	 * @return transformed config for loading
	 */
	private Object readResolve() {
		// Whatever readResolve returns takes this object's place in the deserialized graph, so
		// code loading an old config receives the piservice type.
		com.norsavia.datalinks.piservice.PILinkConfig retval = new com.norsavia.datalinks.piservice.PILinkConfig();

		// transfer all common stuff
		retval.setCheckFailedLink(isCheckFailedLink());
		retval.setCheckFrozenTags(isCheckFrozenTags());
		retval.setDescription(getDescription());
		retval.setFrozenStatusTag(getFrozenStatusTag());
		retval.setFrozenTagsToCheck(getFrozenTagsToCheck());
		retval.setLinkName(getLinkName());
		retval.setLogWrites(isLogWrites());
		retval.setLogWritesFileName(getLogWritesFileName());
		retval.setNumCyclesToCheckFailed(getNumCyclesToCheckFailed());
		retval.setNumCyclesToCheckFrozen(getNumCyclesToCheckFrozen());
		retval.setReadInterval(getReadInterval());
		retval.setReadTags(getReadTags());
		retval.setReadTagsGroupName(getReadTagsGroupName());
		retval.setRestartOnFailedLink(isRestartOnFailedLink());
		retval.setRestartOnFrozenTags(isRestartOnFrozenTags());
		retval.setRestartServicesOnFailedLink(isRestartServicesOnFailedLink());
		retval.setServicesToRestartOnFailedLink(getServicesToRestartOnFailedLink());
		retval.setUseSynchronousWrite(isUseSynchronousWrite());
		retval.setWriteInterval(getWriteInterval());
		retval.setWriteSyncTagName(getWriteSyncTagName());
		retval.setWriteTags(getWriteTags());
		retval.setWriteTagsGroupName(getWriteTagsGroupName());

		// set specific values
		retval.setPiServer(piHost);
		retval.setLogin(piLogin);
		retval.setPassword(piPassword);
		// The legacy config holds only a PI login and password, so the migrated config always uses
		// PI user authentication rather than the Windows default.
		retval.setAuthType(com.norsavia.datalinks.piservice.PILinkConfig.AUTH_TYPE_PI_USER);
		// The login is sent only when useLogin is set.
		retval.setUseLogin(piLogin != null && !piLogin.trim().isEmpty());

		return retval;
	}

	// not implemented in this class
	
	public IDataLink getLink() {
		// Each of the four factory methods fails at once, so the migrated object from readResolve
		// is the one that must serve links, editors and browsers.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public IDataLinkEditor getLinkSpecificEditor() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
