/*
 * Holds the settings for reading JSON over HTTP (URL, GET or POST, optional login and POST body)
 * and builds everything the link and its UI need from them. createHttpClient and createRequest
 * produce a new client and request on each call, and the caller owns them: WebDataLink keeps one
 * client until closeLink, while browseTags closes its own. browseTags turns the response into a
 * JsonTreeNode tree and lists the children at a dotted path. Arrays of objects appear in that tree
 * as a single "[...]" child, which enterArray steps through. Tag names produced by browsing are
 * the same dotted paths that WebDataLink reads.
 */
package com.norsavia.datalinks.webdata;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.json.JsonTreeNode;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

/**
 * Configuration class that can be used to obtain data over the HTTP protocol 
 * from web URLs. The configuration supports both HTTP GET and HTTP POST requests
 * to the given URL.
 * 
 * The returned data is expected to be in JSON format. Tag names are paths into
 * the JSON document, with the element names joined by dots, e.g.
 * parent1_name.parent2_name.data_name.
 * 
 * For an HTTP POST request the configured request content is sent as the body;
 * its content type is JSON, XML or plain text depending on how the content starts.
 */
public class WebDataLinkConfig extends AbstractDataLinkConfig implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Stored values of httpMethod; createRequest throws InvalidArgumentException for any other
     * number.
     */
    private static final int GET_METHOD = 0;
    private static final int POST_METHOD = 1;
    
    @Override
    public IDataLink getLink() {
        return new WebDataLink(this);
    }

    @Override
    public IDataLinkEditor getLinkSpecificEditor() {
        return new WebDataLinkEditor(this);
    }

    @Override
    public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] tags) {
        return new WebDataLinkTagTreeBrowserDialog(parent, this, tags);
    }

    @Override
    public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] tags) {
        return new WebDataLinkTagTreeBrowserDialog(parent, this, tags);
    }

    private String webURL = "";
    public String getWebURL() {
        return webURL;
    }
    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    private int httpMethod = GET_METHOD;
    public int getHttpMethod() {
        return httpMethod;
    }
    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }
    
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
    
    private String requestContent = "";
    public String getRequestContent() {
        return requestContent;
    }
    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }
    
    
    @Override
    public int[] getSupportedDataValueTypes() {
        // 0 number, 1 number array, 2 string, 3 string array, the same codes WebDataLink.readTags
        // switches on and browseTags assigns.
        return new int[]{0, 1, 2, 3};
    }

    @Override
    public boolean hasWriteConfig() {
        return false;
    }
    
    @Override
    public int getTagBrowseMode() {
        return TAG_BROWSE_TREE;
    }
    
    @Override
    public String getTagBrowseHelp() {
        return "Tags are paths into the JSON document the URL returns, with the "
                + "object keys joined by dots (for example data.values.temperature). "
                + "An array of objects is entered, so a path through one reads an "
                + "array of values. Browsing performs the configured request once and "
                + "lists the keys under parentPath (empty for the top level).";
    }
    
    @Override
    public LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception {
        // Each browse makes its own request with a client closed straight after, independent of
        // any open link.
        JSONObject document;
        try (CloseableHttpClient client = createHttpClient();
             CloseableHttpResponse response = client.execute(createRequest()))
        {
            document = new JSONObject(EntityUtils.toString(response.getEntity()));
        }

        JsonTreeNode root = new JsonTreeNode("", "", false, document);
        // A null or blank parentPath lists the top level; otherwise the whole tree is searched for
        // a node with that exact full path.
        JsonTreeNode parent = (parentPath == null || parentPath.trim().isEmpty())
                ? root : find(root, parentPath.trim());
        if (parent == null)
            throw new Exception("The response has no element at the path '" + parentPath + "'.");

        // An array of objects shows a single '[...]' placeholder child.
        // Step in so its element keys are listed instead of the placeholder.
        parent = enterArray(parent);
        if (parent.isLeaf())
            throw new Exception("'" + parentPath + "' is a value, not an object; it has no children to browse.");

        ArrayList<LinkBrowseNode> nodes = new ArrayList<>();
        // The limit is checked before each child, so at most limit entries are returned when a
        // limit applies, and filtered-out children do not count toward it.
        for (int i = 0; i < parent.getChildCount() && !LinkBrowseNode.reachedLimit(nodes.size(), limit); i++)
        {
            JsonTreeNode child = (JsonTreeNode) parent.getChildAt(i);
            String name = String.valueOf(child.getUserObject());
            if (!LinkBrowseNode.matches(name, filter))
                continue;

            // A child that is an array of objects is looked at through its placeholder, so it
            // counts as a container rather than a value.
            JsonTreeNode content = enterArray(child);
            // Here the child was a container (object or array) but had no entries; a leaf that
            // does not allow children is a plain value.
            if (content.isLeaf() && content.getAllowsChildren())
                continue;   // an empty container has nothing to list
            if (content.isLeaf())
            {
                // A value. A field reached through an array reads as an array of
                // values, so it becomes a single tag of the matching array type;
                // otherwise the leaf's own type is used.
                byte valueType = child.getValueType();
                if (child.isPathIncludesArray())
                    valueType = (valueType == 0) ? (byte) 1 : (byte) 3;
                nodes.add(LinkBrowseNode.tag(child.getFullPath(), name, valueType, jsonTypeName(valueType)));
            }
            else
            {
                // An object or array of objects can be traversed further.
                nodes.add(new LinkBrowseNode(child.getFullPath(), name, true, false, (byte) -1,
                        (content == child) ? "object" : "array of objects", null));
            }
        }
        return nodes.toArray(new LinkBrowseNode[0]);
    }

    /**
     * Depth-first search returning the first node whose full path equals path. The root is skipped
     * because its path is empty, and placeholders are skipped because they share their array's
     * path, so the array node itself is returned and enterArray decides whether to step into it.
     */
    private static JsonTreeNode find(JsonTreeNode node, String path)
    {
        if (path.equals(node.getFullPath()) && !node.getFullPath().isEmpty()
                && !"[...]".equals(node.getUserObject()))
            return node;
        for (int i = 0; i < node.getChildCount(); i++)
        {
            JsonTreeNode found = find((JsonTreeNode) node.getChildAt(i), path);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Returns the "[...]" placeholder when node has exactly that one child, so callers list the
     * array's element keys; any other node is returned unchanged.
     */
    private static JsonTreeNode enterArray(JsonTreeNode node)
    {
        if (node.getChildCount() == 1
                && "[...]".equals(((JsonTreeNode) node.getChildAt(0)).getUserObject()))
            return (JsonTreeNode) node.getChildAt(0);
        return node;
    }

    private static String jsonTypeName(byte valueType)
    {
        switch (valueType)
        {
            case 0:  return "number";
            case 1:  return "number[]";
            case 3:  return "string[]";
            default: return "string";
        }
    }
    
    /**
     * Returns null when login is off, which makes createHttpClient build a default client;
     * otherwise the username and password apply to any host and port (AuthScope with null host and
     * -1 port).
     */
    CredentialsProvider getCredentialsProvider(){
        if (isUseLogin()){
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                new AuthScope(null, -1), 
                new UsernamePasswordCredentials(getUsername(), getPassword().toCharArray()));
            
            return credsProvider;
        }
        return null;
    }
    
    /**
     * Builds a new client on every call; the caller must close it.
     */
    CloseableHttpClient createHttpClient(){
        CredentialsProvider credProvider = getCredentialsProvider();
        if (credProvider != null){
            return HttpClients.custom().setDefaultCredentialsProvider(credProvider).build();
        }
        else {
            return HttpClients.createDefault();
        }
    }
    
    /**
     * GET ignores requestContent. For POST, the trimmed content picks the type and the untrimmed
     * content is sent: "  {\"id\":1}" is sent as JSON, "<req/>" as XML and "id=1" as plain text.
     * Null or blank content sends a POST with no body.
     */
    HttpUriRequest createRequest() throws InvalidArgumentException{
        switch(getHttpMethod()){
            case GET_METHOD:
                return new HttpGet(webURL);
            case POST_METHOD:
                
                HttpPost postReq = new HttpPost(webURL);
                if ((requestContent != null) && (!requestContent.trim().isEmpty())){
                    if(requestContent.trim().startsWith("{")){
                        StringEntity requestEntity = new StringEntity(this.requestContent, ContentType.APPLICATION_JSON);
                        postReq.setEntity(requestEntity);
                    }
                    else if (requestContent.trim().startsWith("<")){
                        StringEntity requestEntity = new StringEntity(this.requestContent, ContentType.APPLICATION_XML);
                        postReq.setEntity(requestEntity);
                    }
                    else {
                        StringEntity requestEntity = new StringEntity(this.requestContent, ContentType.TEXT_PLAIN);
                        postReq.setEntity(requestEntity);
                    }
                }
                
                return postReq;
            default :
                throw new InvalidArgumentException("Unknown HTTP method");
        }
                
    }
}
