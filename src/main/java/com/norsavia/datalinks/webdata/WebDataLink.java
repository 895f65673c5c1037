/*
 * Reads tag values from a web URL whose response is JSON, using the request and HTTP client built
 * by WebDataLinkConfig. initLink creates the client and closeLink releases it. readTags sends one
 * request per call and resolves every tag from that single parsed response. A failed read resets
 * the client before the error is passed on, so the next read starts with a fresh client.
 */
package com.norsavia.datalinks.webdata;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.json.JSONUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;

public class WebDataLink extends AbstractDataLink{

    /**
     * The same config object given to the superclass, kept as its specific type so the link can
     * build clients and requests from it.
     */
    WebDataLinkConfig linkConfig;
    CloseableHttpClient client;
    
    public WebDataLink(WebDataLinkConfig config){
        super(config);
        linkConfig = config;
    }
    @Override
    public void initLink() {
        try{
            // Re-initialising closes the old client first, so only one client is open at a time.
            if (client != null){
                closeLink();
            }
            client = linkConfig.createHttpClient();
        } catch (Exception ex){
            // The error is logged and not rethrown, so a failure here leaves client null.
            logger.error("Error connecting to server : {}", ex.getMessage(), ex);
        }
    }

    @Override
    protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
        try(CloseableHttpResponse response = client.execute(linkConfig.createRequest())){
            
            // Any code other than 200 counts as a failure, including other 2xx codes; the
            // exception thrown here goes through the catch below like any other error.
            if (response.getCode() != 200){
                logger.error("Error from web server: Response code {}\n Reason: {}", 
                            response.getCode(), response.getReasonPhrase());
                
                throw new Exception("Error reading tags: " + response.getReasonPhrase());
            }
            
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
            
            Data[] retval = new Data[tags.length];
            
            for (int i=0;i<tags.length;i++){
                // The case numbers match the types that
                // WebDataLinkConfig.getSupportedDataValueTypes reports (0 to 3); any other type
                // yields an empty Data rather than an error.
                switch(tags[i].getValueType()){
                    case 0:
                            retval[i] = JSONUtils.getNumericDataAtFieldPath(json, tags[i].getLinkTagName());
                            break;
                        case 1:
                            retval[i] = JSONUtils.getNumericArrayDataAtFieldPath(json, tags[i].getLinkTagName());
                            break;
                        case 2:
                            retval[i] = JSONUtils.getStringDataAtFieldPath(json, tags[i].getLinkTagName());
                            break;
                        case 3:
                            retval[i] = JSONUtils.getStringArrayDataAtFieldPath(json, tags[i].getLinkTagName());
                            break;
                        default :
                            retval[i] = new Data();
                }
            }
            
            return retval;
            
        }catch (Exception ex){
            logger.error("Error reading tags: {}", ex.getMessage(), ex);
            
            // Closing and then re-initialising replaces a client that may be broken; initLink logs
            // its own errors, so the read error below is still the one thrown.
            closeLink();
            initLink();
            
            throw ex;
        }
    }
    
    @Override
    public synchronized void closeLink() {
        if (client != null){
            try {
                client.close();
            } catch (IOException io_ex){
                //Do nothing
            } 

        }
        // Cleared even if close failed, so initLink never tries to close this client again.
        client = null;
        super.closeLink();
    }

    @Override
    protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
