/*
 * Reads live values from an IotaWatt over HTTP, using one Apache HttpClient that initLink creates
 * and closeLink releases. Each readTags call builds one query URL from the requested tags, runs it
 * through that client, and maps the JSON reply back onto the tags by position. If a read fails,
 * readTags logs the error, rebuilds the client with closeLink and then initLink, and rethrows, so
 * the next read starts on a fresh client. readTags and closeLink are synchronized on the link.
 */
package com.norsavia.datalinks.iotawatt;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.json.JSONUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;

/**
 * Links to an IotaWatt on the network. Provides read-only access to tags.
 */
public class IotaWattDataLink extends AbstractDataLink {

    /**
     * Same object as the config passed in, so getUrl reads the hostname current at each read.
     */
    IotaWattDataLinkConfig linkConfig;
    CloseableHttpClient client;

    public IotaWattDataLink(IotaWattDataLinkConfig config) {
        super(config);
        linkConfig = config;
    }

    @Override
    public void initLink() {
        try {
            if (client != null) {
                closeLink();
            }
            // When a client already existed, closeLink above has nulled it and run the superclass
            // closeLink before this new client replaces it.
            client = HttpClients.createDefault();
        } catch (Exception ex) {
            logger.error("Error connecting to server : {}", ex.getMessage(), ex);
        }
    }

    private String getUrl(LinkTagInfo[] tags) {
        StringBuilder urlBuilder = new StringBuilder();

        // We only need one point from the last set of 5 second values
        urlBuilder.append("http://").append(linkConfig.getHostname()).append("/query?begin=s-5s&end=s&group=5s&select=[");
        boolean firstTag = true;
        for (LinkTagInfo tag : tags) {
            if (firstTag) {
                firstTag = false;
            } else {
                urlBuilder.append(",");
            }
            urlBuilder.append(tag.getLinkTagName());
        }
        urlBuilder.append("]");
        return urlBuilder.toString();
    }

    @Override
    protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
        try (CloseableHttpResponse response = client.execute(new HttpGet(getUrl(tags)))) {
            if (response.getCode() != 200) {
                logger.error("Error from web server: Response code {}\n Reason: {}",
                        response.getCode(),
                        response.getReasonPhrase());
                throw new Exception("Error reading tags: " + response.getReasonPhrase());
            }
            // Output from the query shows: [[values ... ]]
            JSONArray json = new JSONArray(EntityUtils.toString(response.getEntity()));
            JSONArray jsonValues = (JSONArray) json.get(0);

            Data[] retval = new Data[tags.length];
            for (int i = 0; i < tags.length; i++) {
                // Entry i of the first row belongs to tags[i] because getUrl listed the tags in
                // that order.
                retval[i] = JSONUtils.toDoubleData(jsonValues.get(i));
            }
            return retval;
        } catch (Exception ex) {
            logger.error("Error reading tags: {}", ex.getMessage(), ex);
            // closeLink nulls the client, so initLink then only creates a new one.
            closeLink();
            initLink();
            throw ex;
        }
    }

    @Override
    public synchronized void closeLink() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException ioex) {
                // errors on close are ignored
            }
        }
        // Nulling the client lets a later initLink skip a second close.
        client = null;
        super.closeLink();
    }

    @Override
    protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
