/*
 * Sends a search key as a single string and decodes the reply into a list of matching tag names.
 * getSearchResults returns the list or throws with the server's error. The server interprets the
 * key; main passes a pattern ending in an asterisk.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.IOException;

public class SearchTagRequestResponse extends RequestResponse {
    
    String key;
    String[] searchResults;
    
    public SearchTagRequestResponse(String key) {
        
        this.key = key;
    }

    @Override
    public byte[] serializeRequest() throws IOException {
        
        BinaryOutputStream outStream = new BinaryOutputStream();
        outStream.writeString(key);
        return outStream.toBytes();
    }

    @Override
    public void deserializeResponse(byte[] data) throws IOException {

        BinaryInputStream ins = new BinaryInputStream(data);
        
        success = ins.getUInt8() != 0;
        if(success) {
            
            // This match count is 16 bits, allowing up to 65535 names, whereas the server list
            // uses a single byte.
            int numMatches = ins.getUInt16();
            searchResults = new String[numMatches];
            
            for(int i = 0; i < numMatches; i++) {
                
                searchResults[i] = ins.getString();
            }
        }
        else {
            
            errorMessage = ins.getString();
        }
    }
    
    public String[] getSearchResults() throws Exception
    {
        // Also throws if no reply has been decoded yet, with a null message.
        if(success)
        {
            return searchResults;
        }
        else {
            
            throw new Exception(errorMessage);
        }
    }
}
