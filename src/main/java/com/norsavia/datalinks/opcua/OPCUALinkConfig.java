/*
 * Stores the endpoint URL, security mode and optional login of one OPC UA server, and builds the
 * link, editor and tree browser for them. When tags are created from typed names, both create
 * methods pass through resolveTags. That method opens its own UaClient, turns the names into
 * NodeInfo objects and resolves them. It then gives each tag its node, value type or invalid mark,
 * and the server's description, and always closes the client afterwards.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;

import javax.swing.JFrame;

/**
 * Connection settings for one OPC UA server. It also creates the link, the settings editor and
 * the tag browser dialogs for this configuration.
 */
public class OPCUALinkConfig extends AbstractDataLinkConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public OPCUALinkConfig() {
    }

    public IDataLink getLink() {
        return new OPCUALink(this);
    }

    public IDataLinkEditor getLinkSpecificEditor() {
        return new OPCUALinkEditor(this);
    }

    public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] existingTags) {
        return new OPCUALinkTagTreeBrowserDialog(parent, this, existingTags);
    }

    public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] existingTags) {
        return new OPCUALinkTagTreeBrowserDialog(parent, this, existingTags);
    }

    private String endpointUrl = "";

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    /**
     * In the "Policy (Mode)" form UaClient.getSecurityModes gives, for example "Basic256Sha256
     * (SignAndEncrypt)".
     */
    private String securityMode = "None";

    public String getSecurityMode() {
        // The field can be null after setSecurityMode(null), for example from an editor whose mode
        // list was empty, or after deserializing data that lacks the field, since field
        // initializers do not run then. The null is replaced by "None" in the field itself, so
        // later reads also see "None".
        if (securityMode == null) {
            securityMode = "None";
        }
        return securityMode;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    /**
     * When false, resolveTags passes a null username to UaClient. The stored username and password
     * are kept and still saved.
     */
    private boolean useLogin = false;

    public boolean isUseLogin() {
        return useLogin;
    }

    public void setUseLogin(boolean useLogin) {
        this.useLogin = useLogin;
    }

    protected String username = "";

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @GriffinSecret
    protected String password = "";

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTagBrowseMode() {
        // Tree browsing matches the OPCUALinkTagTreeBrowserDialog that both browser getters
        // return.
        return TAG_BROWSE_TREE;
    }

    public int[] getSupportedDataValueTypes() {
        // A new array is built on each call, so a caller that changes it cannot affect later
        // calls.
        return new int[] { 0, 1, 2, 3 };
    }

    /**
     * Copies the descriptions the server gives the nodes to the tags; tags[i] belongs to nodes[i].
     */
    public static void applyNodeDescriptions(UaClient client, LinkTagInfo[] tags, NodeInfo[] nodes) throws Exception {
        // The loop runs over tags.length, so nodes must be at least that long. A null node, or a
        // node whose description stays null, leaves that tag's description unchanged.
        client.readDescriptions(nodes);
        for (int i = 0; i < tags.length; i++) {
            if (nodes[i] != null && nodes[i].getDescription() != null) {
                tags[i].setDescription(nodes[i].getDescription());
            }
        }
    }

    @Override
    public LinkTagInfo[] createWriteTagInfo(String[] tagNames, String[] varNames) throws Exception {
        // The superclass builds the tags in tagNames order; resolveTags relies on retval[i]
        // matching tagNames[i].
        return resolveTags(super.createWriteTagInfo(tagNames, varNames), tagNames);
    }

    @Override
    public LinkTagInfo[] createReadTagInfo(String[] tagNames, String[] varNames) throws Exception {
        return resolveTags(super.createReadTagInfo(tagNames, varNames), tagNames);
    }

    /**
     * Looks the typed paths up on the server with a client of its own, closed again at the end. A
     * name the server lacks, or a node it cannot give a value type for, keeps its tag but marks
     * it invalid. A connection failure propagates out of this method.
     */
    private LinkTagInfo[] resolveTags(LinkTagInfo[] retval, String[] tagNames) throws Exception {
        // The password is passed even when useLogin is off; only the username is replaced by null.
        UaClient client = new UaClient(endpointUrl, getSecurityMode(), useLogin ? username : null, password, null);
        try {
            NodeInfo[] nodes = client.getNodeInfo(tagNames);
            client.resolveNodes(nodes);
            for (int i = 0; i < tagNames.length; i++) {
                // The node is attached even when it is null or invalid, so an invalid tag carries
                // whatever lookup result it got.
                retval[i].setLinkConfigData(nodes[i]);
                // An unresolvable name does not throw. The tag stays in the result marked invalid
                // and keeps the value type it already had. For example, with names A and B where
                // only A exists, both tags are returned, A with the node's type and B marked
                // invalid.
                if (nodes[i] == null || !nodes[i].isValidNode()) {
                    retval[i].setInvalid(true);
                } else {
                    retval[i].setValueType(nodes[i].getGriffinValueType());
                }
            }
            // Descriptions are read with the same client, before the finally block closes it.
            applyNodeDescriptions(client, retval, nodes);
        } finally {
            // Runs on both success and failure; an exception from the lookup still propagates to
            // the caller after the close.
            client.close();
        }
        return retval;
    }
}
