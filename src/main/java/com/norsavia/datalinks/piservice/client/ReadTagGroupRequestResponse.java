/*
 * Asks for the current values of a named tag group and decodes per-tag quality, value type and
 * value into three parallel arrays indexed alike. getTagValues and getTagQuality throw with the
 * server's error when the reply reported failure. getTagValueTypes returns whatever was decoded,
 * which is null after a failure.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.IOException;

public class ReadTagGroupRequestResponse extends RequestResponse {
    
    String groupName;
    
    Object[] tagValues;
    byte[] tagValueTypes;
    int[] tagQuality;
    
    
    public ReadTagGroupRequestResponse(String groupName) {
        
        this.groupName = groupName;
    }

    @Override
    public byte[] serializeRequest() throws IOException {
        
        BinaryOutputStream outStream = new BinaryOutputStream();
        outStream.writeString(this.groupName);
        return outStream.toBytes();
    }

    @Override
    public void deserializeResponse(byte[] data) throws IOException, Exception {
        
        BinaryInputStream ins = new BinaryInputStream(data);
        success = ins.getUInt8() != 0;
        
        if(success) {
            
            // Each entry is a 16-bit quality, a signed type byte, and then either an 8-byte double
            // for type 0 or a length-prefixed string for any other type; for example, quality 0,
            // type 0 and the value 1.5 take 11 bytes.
            int numTags = ins.getUInt16();
            
            tagQuality = new int[numTags];
            tagValueTypes = new byte[numTags];
            tagValues = new Object[numTags];
            
            for(int i = 0; i < numTags; i++) {
                
                tagQuality[i] = ins.getUInt16();
                // The type byte must be read before the value, because it decides how many bytes
                // the value takes.
                tagValueTypes[i] = (byte)ins.getInt8();
                
                //Value type 0 is numeric, anything else is sent as a string
                if(tagValueTypes[i] == 0) {
                    
                    // Autoboxed to Double, which readTagGroup relies on when it casts.
                    tagValues[i] = ins.getDouble();
                }
                else {
                    
                    tagValues[i] = ins.getString();
                }
            }
        }
        else {
            
            errorMessage = ins.getString();
        }
    }
    
    public int[] getTagQuality() throws Exception
    {
        if(success) {
            
            return tagQuality;
        }
        else {
            
            throw new Exception(errorMessage);
        }
    }
    
    public Object[] getTagValues() throws Exception
    {
        if(success) {
            
            return tagValues;
        }
        else {
            
            throw new Exception(errorMessage);
        }
    }
    
    public byte[] getTagValueTypes()
    {
        return tagValueTypes;
    }
}
