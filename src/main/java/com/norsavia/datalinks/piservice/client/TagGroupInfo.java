/*
 * Holds the outcome of creating a tag group: the accepted tag names in their original order, and a
 * map from each rejected name to its error text. writeTagGroup uses isValidTag to skip rejected
 * tags, and readTagGroup pairs values with getValidTagList.
 */
package com.norsavia.datalinks.piservice.client;

import java.util.ArrayList;
import java.util.HashMap;

public class TagGroupInfo {

    String groupName;
    HashMap<String, String> tagErrors;
    String[] validTagList;
    
    public TagGroupInfo(String groupName, String[] tagNames, boolean[] successes, String[] errorMessages) {
        
        this.tagErrors = new HashMap<>();
        this.groupName = groupName;
        
        ArrayList<String> vtags = new ArrayList<>();
        
        // successes drives the loop, so tagNames and errorMessages need at least as many entries;
        // if a name appears twice, a later rejection overwrites the earlier message.
        for(int i = 0; i < successes.length; i++) {
            
            if(successes[i]) {
                
                vtags.add(tagNames[i]);
            }
            else {
                
                tagErrors.put(tagNames[i], errorMessages[i]);
            }
        }
        
        validTagList = vtags.toArray(new String[vtags.size()]);
    }
    
    public String getGroupName() {
        
        return groupName;
    }
    
    public String[] getValidTagList()
    {
        return validTagList;
    }
    
    public boolean isValidTag(String tag)
    {
        // A tag that was never submitted also counts as valid, because only rejected names are in
        // the map.
        return !tagErrors.containsKey(tag);
    }
    
    public String getTagError(String tag)
    {
        return tagErrors.get(tag);
    }
}
