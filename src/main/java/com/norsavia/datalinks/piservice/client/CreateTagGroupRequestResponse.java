/*
 * Sends a group name with a list of tag names, and turns the reply into a TagGroupInfo that
 * records which tags the server accepted. The reply holds one status entry per tag. The tagNames
 * array given to the constructor is reused to pair those entries with names, so the entries must
 * come back in the order the tags were sent. getTagGroupInfo either returns that result or throws
 * with the server's error text.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.IOException;

public class CreateTagGroupRequestResponse extends RequestResponse {
    
    String groupName;
    String[] tagNames;
    TagGroupInfo tagGroupInfo;
    
    public CreateTagGroupRequestResponse(String groupName, String[] tags)
    {
        this.groupName = groupName;
        this.tagNames = tags;
    }

    @Override
    public byte[] serializeRequest() throws IOException {

        BinaryOutputStream outStream = new BinaryOutputStream();
        
        outStream.writeString(groupName);
        
        int numTags = tagNames.length;
        // The count is a 16-bit field, so an array longer than 65535 entries would wrap.
        outStream.writeUInt16(numTags);
        for(int i = 0; i < numTags; i++)
        {
            outStream.writeString(tagNames[i]);
        }
        
        return outStream.toBytes();
    }

    @Override
    public void deserializeResponse(byte[] data) throws IOException {

        BinaryInputStream ins = new BinaryInputStream(data);
        
        success = ins.getUInt8() != 0;
        if(success) {
            
            // Each per-tag entry is a status byte, followed by an error string only when that byte
            // is zero; accepted tags leave a null slot in tagErrorMessages.
            int numTags = ins.getUInt16();
            boolean[] tagSuccess = new boolean[numTags];
            String[] tagErrorMessages = new String[numTags];
            
            for(int i = 0; i < numTags; i++) {
                
                tagSuccess[i] = ins.getUInt8() != 0;
                if(!tagSuccess[i]) {
                    
                    tagErrorMessages[i] = ins.getString();
                }
            }
            
            tagGroupInfo = new TagGroupInfo(groupName, tagNames, tagSuccess, tagErrorMessages);
        }
        else {
            
            errorMessage = ins.getString();
        }
    }
    
    public TagGroupInfo getTagGroupInfo() throws Exception
    {
        if(success) {

            return tagGroupInfo;
        }
        else {

            // Also thrown if called before any reply was decoded, with a null message.
            throw new Exception(errorMessage);
        }
    }    
}
