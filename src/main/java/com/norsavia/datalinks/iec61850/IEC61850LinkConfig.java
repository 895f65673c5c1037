/*
 * Stores the connection settings of an IEC 61850 link (server, port, password, TLS and a reporting
 * flag) and hands out the link, its editor and its tag browser dialogs, each built on this object.
 * Tags are resolved against the server through a lazily connected client. getClient caches that
 * client in a transient field and closeConnections discards it, so a deserialized config
 * reconnects on first use. browseTags opens its own short-lived connection instead, lists one
 * level of the server model per call, and closes that connection before returning or throwing.
 */
package com.norsavia.datalinks.iec61850;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.ModelNode;
import org.openmuc.openiec61850.ServiceError;
import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;

public class IEC61850LinkConfig extends AbstractDataLinkConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public IEC61850LinkConfig() {
    }

    public IDataLink getLink() {
        return new IEC61850Link(this);
    }

    public IDataLinkEditor getLinkSpecificEditor() {
        return new IEC61850LinkEditor(this);
    }

    /**
     * Read and write browsing open the same dialog class with the same arguments.
     */
    public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] existingTags) {
        return new IEC61850LinkTagTreeBrowserDialog(parent, this, existingTags);
    }

    public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] existingTags) {
        return new IEC61850LinkTagTreeBrowserDialog(parent, this, existingTags);
    }

    protected String serverName = "";

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    private int port = 1000;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @GriffinSecret
    protected String password = "";

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private boolean useTLS = false;

    public boolean isUseTLS() {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    private boolean useReporting = false;
    /**
     * Not serialized, so it is null after deserialization until getClient connects again.
     */
    private transient IEC61850Client client;

    public boolean isUseReporting() {
        return useReporting;
    }

    public void setUseReporting(boolean useReporting) {
        this.useReporting = useReporting;
    }

    /**
     * Creates and connects the client on the first call; later calls return the same instance
     * until closeConnections clears the field. Both tag info methods below resolve their tags
     * through it.
     */
    public IEC61850Client getClient() throws IOException, ServiceError {
        if (client == null) {
            client = new IEC61850Client(serverName, port, password, useTLS);
            client.connect();
        }
        return client;
    }

    /**
     * Any error from close is ignored and the field is cleared regardless, so the next getClient
     * opens a fresh connection.
     */
    public void closeConnections() {
        if (client != null) {
            try {
                client.close();
            } catch (Exception ex) {
            }
            client = null;
        }
    }

    /**
     * Tree mode matches browseTags, which returns only the direct children of one path per call.
     */
    public int getTagBrowseMode() {
        return TAG_BROWSE_TREE;
    }

    public String getTagBrowseHelp() {
        return "Tags are IEC 61850 object references: logical device, logical node, data object and data attribute joined by dots (for example IED1LD0/MMXU1.TotW.mag.f). Browse with an empty parentPath for the logical devices and pass a node's path to list its children; only basic data attributes (the nodes marked tag) hold a value.";
    }

    /**
     * Uses a connection separate from the cached client, and the finally block closes it even when
     * the lookup throws. An empty or null parentPath lists the logical devices at the top of the
     * server model.
     */
    public LinkBrowseNode[] browseTags(String parentPath, String nameFilter, int maxNodes) throws Exception {
        IEC61850Client browser = new IEC61850Client(serverName, port, password, useTLS);
        browser.connect();
        try {
            Collection<ModelNode> children;
            if (parentPath == null || parentPath.trim().isEmpty()) {
                children = browser.getServerModel().getChildren();
            } else {
                // Looks the reference up in the local server model first, with no functional
                // constraint, then falls back to the client's own lookup. The path is rejected
                // only when both find nothing.
                ModelNode parent = browser.getServerModel().findModelNode(parentPath.trim(), null);
                if (parent == null) {
                    ModelNodeInfo info = browser.getModelNodeInfo(parentPath.trim());
                    parent = (info == null ? null : info.getModelNode());
                }
                if (parent == null) {
                    throw new Exception("The IEC 61850 server has no node with the reference '" + parentPath + "'.");
                }
                // Basic attributes are leaves, so asking for their children is an error rather
                // than an empty result.
                if (parent instanceof BasicDataAttribute) {
                    throw new Exception("'" + parentPath + "' is a basic data attribute; it has no children to browse.");
                }
                children = parent.getChildren();
            }
            ArrayList<LinkBrowseNode> nodes = new ArrayList<LinkBrowseNode>();
            if (children != null) {
                for (ModelNode child : children) {
                    // The limit check comes before the name filter, so maxNodes caps the number of
                    // nodes returned, not the number examined.
                    if (LinkBrowseNode.reachedLimit(nodes.size(), maxNodes)) {
                        break;
                    }
                    if (!LinkBrowseNode.matches(child.getName(), nameFilter)) {
                        continue;
                    }
                    String path = child.getReference().toString();
                    if (child instanceof BasicDataAttribute) {
                        BasicDataAttribute bda = (BasicDataAttribute) child;
                        // A value type of -1 marks an attribute with no matching value type. Such
                        // an attribute is still listed, but with the flag after false left unset
                        // and an explanatory note attached.
                        byte valueType = BDAHandlers.getDataType(bda);
                        // When a functional constraint is present it is appended to the basic type
                        // name, so an attribute with Fc MX is described as its type name followed
                        // by " [MX]".
                        String fc = (bda.getFc() == null ? "" : " [" + bda.getFc().name() + "]");
                        nodes.add(new LinkBrowseNode(
                                path, child.getName(), false, valueType != -1, valueType,
                                bda.getBasicType().name() + fc,
                                (valueType == -1 ? "Griffin has no value type for this attribute" : null)));
                    } else {
                        nodes.add(LinkBrowseNode.folder(path, child.getName()));
                    }
                }
            }
            return nodes.toArray(new LinkBrowseNode[0]);
        } finally {
            browser.close();
        }
    }

    @Override
    public LinkTagInfo[] createWriteTagInfo(String[] tagNames, String[] varNames) throws Exception {
        // The loop assumes the array built by the superclass lines up with tagNames. Each entry is
        // resolved on the server through the cached client, which connects on first use and lets
        // connection errors propagate.
        LinkTagInfo[] retval = super.createWriteTagInfo(tagNames, varNames);
        for (int i = 0; i < tagNames.length; i++) {
            ModelNodeInfo ni = getClient().getModelNodeInfo(tagNames[i]);
            retval[i].setLinkConfigData(ni);
            // An unknown reference stores null as link data and marks the tag invalid instead of
            // failing the whole batch.
            if (ni == null) {
                retval[i].setInvalid(true);
            }
        }
        return retval;
    }

    @Override
    public LinkTagInfo[] createReadTagInfo(String[] tagNames, String[] varNames) throws Exception {
        // Resolved the same way as write tags: unknown references become invalid entries with null
        // link data.
        LinkTagInfo[] retval = super.createReadTagInfo(tagNames, varNames);
        for (int i = 0; i < tagNames.length; i++) {
            ModelNodeInfo ni = getClient().getModelNodeInfo(tagNames[i]);
            retval[i].setLinkConfigData(ni);
            if (ni == null) {
                retval[i].setInvalid(true);
            }
        }
        return retval;
    }
}
