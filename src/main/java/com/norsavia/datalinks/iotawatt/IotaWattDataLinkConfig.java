/*
 * Holds the IotaWatt hostname and creates the link, its editor and its tag browser dialogs,
 * handing itself to each so they all use the same hostname. browseTags serves a two-level tree
 * straight from the device. It fetches the series list on every call and returns the series as
 * folders when parentPath is blank. Otherwise it returns the fixed units of one series as tags
 * named series.unit. Read and write browsing open the same tree dialog, and hasWriteConfig reports
 * no write configuration.
 */
package com.norsavia.datalinks.iotawatt;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads tags from an IotaWatt device running on the local (or other) hostname.
 *
 * Tagnames are the names shown for series and a unit: <series name>.<unit>. For example:
 * Main.watts
 */
public class IotaWattDataLinkConfig extends AbstractDataLinkConfig implements Serializable {

    /**
     * Explicit version for Java serialization of this Serializable config.
     */
    private static final long serialVersionUID = 1;

    private final static int GET_METHOD = 0;
    private final static int POST_METHOD = 1;

    @Override
    public IDataLink getLink() {
        return new IotaWattDataLink(this);
    }

    @Override
    public IDataLinkEditor getLinkSpecificEditor() {
        return new IotaWattDataLinkEditor(this);
    }

    @Override
    public ITagBrowser getReadTagBrowserDialog(javax.swing.JFrame parentFrame, final LinkTagInfo[] tagInfoArray) {
        return new IotaWattDataLinkTagTreeBrowserDialog(parentFrame, this, tagInfoArray);
    }

    @Override
    public ITagBrowser getWriteTagBrowserDialog(javax.swing.JFrame parentFrame, final LinkTagInfo[] tagInfoArray) {
        return new IotaWattDataLinkTagTreeBrowserDialog(parentFrame, this, tagInfoArray);
    }

    private String hostname = "iotawatt.local";

    public String getHostname() {
        return hostname;
    }

    public void setHostname(final String aHostname) {
        hostname = aHostname;
    }

    @Override
    public boolean hasWriteConfig() {
        return false;
    }

    /**
     * Units offered under every series by browseTags, in this order; the tree dialog builds its
     * unit leaves from the same nine names in the same order.
     */
    static final String[] UNITS = {"watts", "amps", "wh", "va", "var", "varh", "pf", "volts", "hz"};

    @Override
    public int getTagBrowseMode() {
        return TAG_BROWSE_TREE;
    }

    @Override
    public String getTagBrowseHelp() {
        return "Tags are <series>.<unit>, where the series are the inputs and outputs configured on the IotaWatt (Main, Solar, ...) and the unit is one of watts, amps, wh, va, var, varh, pf, volts, hz. Browse with an empty parentPath for the series and a series name for its units.";
    }

    @Override
    public LinkBrowseNode[] browseTags(String parentPath, String nameFilter, int nodeLimit) throws Exception {
        ArrayList<String> series = new ArrayList<>();
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(new HttpGet("http://" + hostname + "/query?show=series"))) {
            // Expects a JSON object whose series array holds objects that each have a name; any
            // other shape makes org.json throw, which ends the browse with that exception.
            JSONArray array = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONArray("series");
            for (int i = 0; i < array.length(); i++) {
                series.add(array.getJSONObject(i).getString("name"));
            }
        }
        ArrayList<LinkBrowseNode> nodes = new ArrayList<>();
        // A null, empty or all-blank parentPath means the top level, which lists the series.
        if (parentPath == null || parentPath.trim().isEmpty()) {
            for (String name : series) {
                // Checked before each candidate, so once reachedLimit reports that the node count
                // has hit nodeLimit, the remaining series are not examined.
                if (LinkBrowseNode.reachedLimit(nodes.size(), nodeLimit)) {
                    break;
                }
                if (LinkBrowseNode.matches(name, nameFilter)) {
                    nodes.add(LinkBrowseNode.folder(name, name));
                }
            }
        } else {
            String name = parentPath.trim();
            // The series list is fetched again at this level, so an unknown series fails with the
            // device's actual names; for example, parentPath " Main " is trimmed to Main and must
            // then equal a series name exactly, case included.
            if (!series.contains(name)) {
                throw new Exception("The IotaWatt at " + hostname + " has no series named '" + name + "'; its series are " + series + ".");
            }
            for (String unit : UNITS) {
                if (LinkBrowseNode.reachedLimit(nodes.size(), nodeLimit)) {
                    break;
                }
                if (LinkBrowseNode.matches(unit, nameFilter)) {
                    // Example: series Main and unit watts give tag Main.watts with display name
                    // watts and value type 0, the same value type the tree dialog sets on the tags
                    // it adds.
                    nodes.add(LinkBrowseNode.tag(name + "." + unit, unit, (byte) 0, unit));
                }
            }
        }
        return nodes.toArray(new LinkBrowseNode[0]);
    }

}
