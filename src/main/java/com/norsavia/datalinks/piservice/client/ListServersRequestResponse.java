/*
 * Requests the list of server names with an empty body and decodes the reply into an array;
 * getServers returns the array or throws with the server's error text.
 */
package com.norsavia.datalinks.piservice.client;

public class ListServersRequestResponse extends RequestResponse {

    String[] piServers;
    
    @Override
    public byte[] serializeRequest() {
        
        return new byte[0];
    }

    @Override
    public void deserializeResponse(byte[] data) {

        BinaryInputStream ins = new BinaryInputStream(data);
        
        success = ins.getUInt8() != 0;
        if(success) {
            
            // The server count is a single unsigned byte here, so at most 255 names can come back.
            int numServers = ins.getUInt8();
            piServers = new String[numServers];
            
            for (int i = 0; i < numServers; i++) {
                piServers[i] = ins.getString();
            }
        }
        else {
            
            errorMessage = ins.getString();
        }
    }
    
    public String[] getServers() throws Exception
    {
        if(success)
        {
            return piServers;
        }
        else {
            
            // Also reached if called before deserializeResponse, in which case the message is
            // null.
            throw new Exception(errorMessage);
        }
    }
}
