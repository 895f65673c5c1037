/*
 * Serves as an OPC data link by handing reads, writes, close and restart to an OpcJniLink
 * implementation. Reads and writes are synchronized. When one throws, the link is closed and
 * initialised again, then the call is retried once; an exception on the retry goes to the caller.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.opc.jni.OpcJniLink;

import java.util.HashMap;

public class OPCLink extends AbstractDataLink {
    OPCLinkCommonSettings settings;
    OPCLinkConfig opcConfig;
    IOPCLinkImpl linkImpl;

    public OPCLink(OPCLinkConfig config) {
        super(config);
        opcConfig = config;
        settings = OPCLinkCommonSettings.getInstance();
        // The implementation is always an OpcJniLink; initLink must run before any read or write
        // reaches it.
        linkImpl = new OpcJniLink();
    }

    public void initLink() {
        linkImpl.initLink(opcConfig, logger);
    }

    protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
        try {
            return opcRead(tags);
        } catch (Exception ex) {
            // reconnect and retry once
            closeLink();
            initLink();
            return opcRead(tags);
        }
    }

    protected synchronized Data[] opcRead(LinkTagInfo[] tags) throws Exception {
        return linkImpl.opcRead(tags);
    }

    protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
        try {
            return opcWrite(tags, values);
        } catch (Exception ex) {
            // reconnect and retry once
            closeLink();
            initLink();
            return opcWrite(tags, values);
        }
    }

    private synchronized HashMap<String, Data> opcWrite(LinkTagInfo[] tags, Data[] values) throws Exception {
        return linkImpl.opcWrite(tags, values);
    }

    @Override
    public synchronized void closeLink() {
        // Closes the implementation first and only then the base link.
        linkImpl.closeLink();
        super.closeLink();
    }

    @Override
    public void restartLink() {
        // fall back to the default restart when the implementation does not handle it
        if (!linkImpl.restartLink()) {
            super.restartLink();
        }
    }
}
