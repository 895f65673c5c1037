/*
 * Holds the settings of a Modbus TCP link and builds the ModbusTcpLink and its editor from them.
 * Those settings are the slave host, port and id, the connection timeout, the address base, word
 * order, freshness period and name mappings. validate checks each configured read and write tag
 * against the mapping names. The two browser methods offer mapping names not yet selected, and the
 * write list leaves out input-only address types.
 */
package com.norsavia.datalinks.modbustcp;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.datalinks.ui.TagListBrowserDialog;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

public class ModbusTcpLinkConfig extends AbstractDataLinkConfig implements Serializable {

    /**
     * The index gives each order a fixed number from 0 to 3. The link itself switches on the enum
     * constant.
     */
    public static enum WordOrder {
        /**
         * The default: register bytes are sent and decoded in the order produced, with no
         * swapping.
         */
        AB_CD_EF_GH (0),
        HG_FE_DC_BA (1),
        BA_DC_FE_HG (2),
        GH_EF_CD_AB (3);

        private final int index;
        WordOrder(int index) {
            this.index = index;
        }
        public int getIndex() {
            return index;
        }
    }

    /**
     * Necessary for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each call builds a new, unconnected link that shares this config object.
     */
    public IDataLink getLink() {
        return new ModbusTcpLink(this);
    }

    public IDataLinkEditor getLinkSpecificEditor() {
        return new ModbusTcpLinkEditor(this);
    }

    private String slaveHostName = "";

    public String getSlaveHostName() {
        return slaveHostName;
    }

    public void setSlaveHostName(String slaveHostName) {
        this.slaveHostName = slaveHostName;
    }

    private int slavePort = 502;

    public int getSlavePort() {
        return slavePort;
    }

    public void setSlavePort(int slavePort) {
        this.slavePort = slavePort;
    }

    private int slaveId = 1;

    public int getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(int slaveId) {
        this.slaveId = slaveId;
    }

    private WordOrder wordOrder = WordOrder.AB_CD_EF_GH;

    public WordOrder getWordOrder() {
        return wordOrder;
    }

    public void setWordOrder(WordOrder wordOrder) {
        this.wordOrder = wordOrder;
    }

    private int connectionTimeout = 5000;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * When true, addresses are sent as configured. When false, the link subtracts one before every
     * read and write.
     */
    private boolean addressIsZeroBased = true;

    public boolean isAddressIsZeroBased() {
        return addressIsZeroBased;
    }

    public void setAddressIsZeroBased(boolean addressIsZeroBased) {
        this.addressIsZeroBased = addressIsZeroBased;
    }

    /**
     * Empty by default, so validate rejects any configured tag until mappings are set.
     */
    private ModbusMapInfo[] mappings = new ModbusMapInfo[0];

    public ModbusMapInfo[] getMappings() {
        return mappings;
    }

    public void setMappings(ModbusMapInfo[] mappings) {
        this.mappings = mappings;
    }

    /**
     * 0 disables the freshness check. The link also runs the check only when the slave is on the
     * local host.
     */
    private int validUpdateTimePeriodSecs = 0;

    /***
     * Time in seconds to be used to validate that values are up-to-date. A slave device must support update status(s)!
     * @return
     */
    public int getValidUpdateTimePeriodSecs() {
        return validUpdateTimePeriodSecs;
    }

    public void setValidUpdateTimePeriodSecs(int validUpdateTimePeriodSecs) {
        this.validUpdateTimePeriodSecs = validUpdateTimePeriodSecs;
    }

    /**
     * Verifies that the values all hold valid configuration data.
     */
    @Override
    public void validate() throws Exception {
        super.validate();

        // The check stops at the first unmapped tag by throwing, whether it comes from the read or
        // the write list.
        if(readTags != null && readTags.length > 0) {
            for(LinkTagInfo tag : readTags) {
                validateTag(tag.getLinkTagName());
            }
        }

        if(writeTags != null && writeTags.length > 0) {
            for(LinkTagInfo tag : writeTags) {
                validateTag(tag.getLinkTagName());
            }
        }
    }

    /**
     * Validates that a tag is contained in the mapping list.
     * @param tag
     * @throws Exception
     */
    private void validateTag(String tag) throws Exception {

        // Matching ignores case, the same rule getMap uses at run time, so a tag that passes here
        // is found by the link.
        boolean notfound = true;
        for(ModbusMapInfo mapping : mappings) {
            if(mapping.getName().equalsIgnoreCase(tag)) {
                notfound = false;
                break;
            }
        }

        if(notfound) {
            throw new Exception("DCS tag \"" + tag + "\" not mapped in Modbus Mappings");
        }
    }

    public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
        ArrayList<String> selectionList = new ArrayList<String>();

        if(currentTags == null) {
            currentTags = new LinkTagInfo[0];
        }

        for(ModbusMapInfo mapping : mappings) {
            boolean found = false;
            for(LinkTagInfo currentTag : currentTags) {
                // This comparison is case-sensitive, unlike validateTag, so a current tag
                // differing only in case does not hide the mapping.
                if(currentTag.getLinkTagName().equals(mapping.getName())) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                selectionList.add(mapping.getName());
            }
        }

        return new TagListBrowserDialog(parent, selectionList.toArray(new String[selectionList.size()]));
    }

    public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
        ArrayList<String> selectionList = new ArrayList<String>();

        if(currentTags == null) {
            currentTags = new LinkTagInfo[0];
        }

        for(ModbusMapInfo mapping : mappings) {
            // Discrete inputs and input registers are left out because modbusWrite only handles
            // coils and holding registers.
            if(mapping.getAddressType() != ModbusMapInfo.AddressType.Discrete_Input && mapping.getAddressType() != ModbusMapInfo.AddressType.Input_Register) {


                boolean found = false;
                for(LinkTagInfo currentTag : currentTags) {
                    if(currentTag.getLinkTagName().equals(mapping.getName())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    selectionList.add(mapping.getName());
                }
            }
        }

        return new TagListBrowserDialog(parent, selectionList.toArray(new String[selectionList.size()]));
    }
}
