/*
 * Config for the in-memory test device: getLink returns a TestDeviceLink bound to this config, and
 * the editor and both tag browsers are null, so this link type has no UI of its own.
 */
package com.norsavia.datalinks;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import javax.swing.JFrame;

/** A link type standing for a device, for the core's tests. */
public class TestDeviceConfig extends AbstractDataLinkConfig {

	private static final long serialVersionUID = 1L;

	@GriffinSecret
	String password = "";

	public IDataLink getLink() { return new TestDeviceLink(this); }
	public IDataLinkEditor getLinkSpecificEditor() { return null; }
	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] tags) { return null; }
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] tags) { return null; }
}
