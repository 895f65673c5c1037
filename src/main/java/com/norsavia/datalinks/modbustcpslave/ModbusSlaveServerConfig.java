package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;

import javax.swing.JFrame;

/**
 * Serializable settings for the slave link, defaulting to port 502 with diagnostics off; it builds
 * both the running link and its editor.
 */
public class ModbusSlaveServerConfig extends AbstractDataLinkConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public void ModbusSlaveServerConfig() {
    }

    private int port = 502;

    /**
     * Get the value of port
     *
     * @return the value of port
     */
    public int getPort() {
        return port;
    }

    /**
     * Set the value of port
     *
     * @param port new value of port
     */
    public void setPort(int port) {
        this.port = port;
    }

    private boolean diagnosticMode = false;

    /**
     * Get the value of diagnosticMode
     *
     * @return the value of diagnosticMode
     */
    public boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    /**
     * Set the value of diagnosticMode
     *
     * @param diagnosticMode new value of diagnosticMode
     */
    public void setDiagnosticMode(boolean diagnosticMode) {
        this.diagnosticMode = diagnosticMode;
    }

    @Override
    public IDataLink getLink() {
        // Each call builds a new server with its own empty tables; the server holds this config
        // instance rather than a copy.
        return new ModbusSlaveServer(this);
    }

    @Override
    public IDataLinkEditor getLinkSpecificEditor() {
        return new ModbusSlaveConfigEditor(this);
    }

    /**
     * The slave has no read or write tag configuration, so the tag browser dialogs below throw if
     * requested.
     */
    @Override
    public boolean hasReadConfig() {
        return false;
    }

    @Override
    public boolean hasWriteConfig() {
        return false;
    }

    @Override
    public void validate() throws Exception {
    }

    @Override
    public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
