/*
 * Sends an empty restart request and decodes only a status byte, followed by an error string when
 * that byte is zero.
 */
package com.norsavia.datalinks.piservice.client;

public class RestartServiceRequestResponse extends RequestResponse {

    @Override
    public byte[] serializeRequest() {
        
        return new byte[0];
    }

    @Override
    public void deserializeResponse(byte[] data) {
        
        BinaryInputStream ins = new BinaryInputStream(data);
        
        success = ins.getUInt8() != 0;
        if(!success) {
            errorMessage = ins.getString();
        }
    }    
}
