/*
 * Client that keeps one socket to a local service and turns each operation into a request/response
 * exchange. A RequestResponse subclass serializes the request, and MessageStream sends it with a
 * type code and then blocks for the next frame. The same subclass decodes that frame and either
 * exposes the results or throws with the server's error. Every operation is synchronized, so
 * exchanges on the shared stream never interleave and each read gets the reply to its own write.
 * readTagGroup and writeTagGroup take the TagGroupInfo returned by createTagGroup to know which
 * tags the server accepted.
 */
package com.norsavia.datalinks.piservice.client;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkTagInfo;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class PIServiceClient {
        
    String hostName;
    /**
     * The port the constructor connects to; the constructor does not use hostName.
     */
    int tcpPort = 16002;
    
    Socket socket;
    MessageStream messageStream;
    
    public PIServiceClient() throws IOException {
        
        // Connects to the local host at construction, so creating a client throws IOException if
        // nothing is listening on the port.
        socket = new Socket("localhost", tcpPort);
        messageStream = new MessageStream(socket);
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Closes the socket when the object is finalized.
        close();
        super.finalize();
    }
    
    public void close() throws IOException {

        // isConnected stays true after close once the socket has ever connected, so a repeated
        // close reaches socket.close again, which Socket treats as a no-op.
        if(socket.isConnected()) {

            socket.close();
        }
    }
    
    public synchronized String[] listServers() throws IOException, Exception
    {
        ListServersRequestResponse reqRes = new ListServersRequestResponse();
        MessageFrame reqFrame = new MessageFrame(RequestResponse.LIST_SERVERS_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        // The next frame is taken as this request's reply; its type byte is not checked.
        reqRes.deserializeResponse(resFrame.getMessage());

        // Throws with the server's message if the reply reported failure.
        return reqRes.getServers();
    }
    
    public synchronized void connect(String piServer, boolean useLogin, int authType, String login, String pass, String domain) throws Exception
    {
        ConnectRequestResponse reqRes = new ConnectRequestResponse(piServer, useLogin, authType, login, pass, domain);
        MessageFrame reqFrame = new MessageFrame(RequestResponse.CONNECT_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        // The decoded status and error text stay in reqRes, which is dropped when the method
        // returns; only transport errors and malformed replies raise exceptions here.
        reqRes.deserializeResponse(resFrame.getMessage());
        
    }
    
    public synchronized String[] searchTags(String key) throws IOException, Exception
    {
        SearchTagRequestResponse reqRes = new SearchTagRequestResponse(key);
        MessageFrame reqFrame = new MessageFrame(RequestResponse.SEARCH_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        reqRes.deserializeResponse(resFrame.getMessage());
        
        return reqRes.getSearchResults();
    }
    
    public synchronized TagGroupInfo createTagGroup(String groupName, String[] tags) throws IOException, Exception
    {
        CreateTagGroupRequestResponse reqRes = new CreateTagGroupRequestResponse(groupName, tags);
        MessageFrame reqFrame = new MessageFrame(RequestResponse.CREATE_TABLE_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        reqRes.deserializeResponse(resFrame.getMessage());
        
        return reqRes.getTagGroupInfo();
    }
    
    public synchronized TagGroupReadResult readTagGroup(TagGroupInfo groupInfo) throws IOException, Exception
    {
        // Only the group name is sent, not the tag list.
        ReadTagGroupRequestResponse reqRes = new ReadTagGroupRequestResponse(groupInfo.getGroupName());
        MessageFrame reqFrame = new MessageFrame(RequestResponse.READ_TABLE_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        reqRes.deserializeResponse(resFrame.getMessage());
        
        // getTagValues and getTagQuality throw with the server's error if the read failed, before
        // any Data is built.
        Object[] tagValues = reqRes.getTagValues();
        int[] tagQuals = reqRes.getTagQuality();
        byte[] tagValueTypes = reqRes.getTagValueTypes();
        
        Data[] values = new Data[tagValues.length];
        
        for(int i = 0; i < values.length; i++)
        {
            //Value type 0 is numeric
            if(tagValueTypes[i] == 0)
            {
                values[i] = new Data(System.currentTimeMillis(), (Double)tagValues[i], tagQuals[i]);
            }
            else
            {
                values[i] = new Data(System.currentTimeMillis(), tagValueTypes[i], tagValues[i], tagQuals[i]);
            }
        }
        
        // Values are paired by index with the tags accepted at group creation, so if three of five
        // tags were accepted, three values are expected in that order.
        return new TagGroupReadResult(groupInfo.getValidTagList(), values);
    }
    
    public synchronized TagGroupWriteResult writeTagGroup(TagGroupInfo groupInfo, LinkTagInfo[] tags, Data[] values) throws IOException, Exception
    {
        TagGroupWriteResult result = new TagGroupWriteResult();
        
        ArrayList<String> toWriteTagList = new ArrayList<>();
        ArrayList<Byte> toWriteValueTypeList = new ArrayList<>();
        ArrayList<Object> toWriteValueList = new ArrayList<>();
        
        int numValidTags = 0;
        // tags and values are parallel arrays. Tags rejected at group creation and values with bad
        // quality are reported in result and left out of the request, so the server sees only the
        // remainder.
        for(int i = 0; i < tags.length; i++)
        {
            if(groupInfo.isValidTag(tags[i].getLinkTagName()))
            {
                if(values[i].isBad())
                {
                    result.setErrorMessage(tags[i].getLinkTagName(), 
                        "Tag has bad quality. Skipping write.");
                }
                else
                {
                    toWriteTagList.add(tags[i].getLinkTagName());
                    toWriteValueTypeList.add(tags[i].getValueType());

                    // Type 0 is sent as a double; any other type is sent as the stored value
                    // object.
                    if(tags[i].getValueType() == 0) {
                        
                        toWriteValueList.add(values[i].getDoubleValue());
                    }
                    else
                    {
                        toWriteValueList.add(values[i].getValue());
                    }
                    
                    numValidTags++;
                }
            }
            else
            {
                result.setErrorMessage(tags[i].getLinkTagName(), 
                    "Tag " + tags[i].getLinkTagName() + " not found on server");
            }
        }
        
        // numValidTags equals each list's size, so these arrays come out exactly sized; if every
        // tag was skipped, an empty request is still sent.
        String[] toWriteTags = toWriteTagList.toArray(new String[numValidTags]);
        byte[] toWriteValueTypes = new byte[toWriteValueTypeList.size()];
        for(int i = 0; i < toWriteValueTypes.length; i++)
        {
            toWriteValueTypes[i] = toWriteValueTypeList.get(i);
        }
        
        Object[] toWriteValues = toWriteValueList.toArray(new Object[numValidTags]);
        
        WriteTagGroupRequestResponse reqRes = new WriteTagGroupRequestResponse(groupInfo.getGroupName(), 
            toWriteTags, toWriteValueTypes, toWriteValues);
        
        MessageFrame reqFrame = new MessageFrame(RequestResponse.WRITE_TABLE_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        reqRes.deserializeResponse(resFrame.getMessage());
        
        boolean[] writeSuccesses = reqRes.getWriteSuccess();
        String[] writeErrors = reqRes.getWriteErrors();
        
        // The server's results are indexed like toWriteTags, which lets each failure be keyed back
        // to its tag name.
        for(int i = 0; i < toWriteTags.length; i++)
        {
            if(!writeSuccesses[i])
            {
                result.setErrorMessage(toWriteTags[i], writeErrors[i]);
            }
        }

        return result;
    }
    
    public synchronized void restartService() throws IOException
    {
        RestartServiceRequestResponse reqRes = new RestartServiceRequestResponse();
        MessageFrame reqFrame = new MessageFrame(RequestResponse.RESTART_SERVICE_REQUEST, reqRes.serializeRequest());
        messageStream.writeMessage(reqFrame);
        MessageFrame resFrame =
            messageStream.readMessage();
        // A failure status is stored in reqRes and is not raised from this method.
        reqRes.deserializeResponse(resFrame.getMessage());
    }
    
    /**
     * Exercises the client against a running service: it lists servers, connects, searches,
     * creates a read group and a write group, and prints one read of the read group.
     */
    public static void main(String[] args)
    {
        try {
            
            PIServiceClient client = new PIServiceClient();
            
            String[] servers = client.listServers();
            for(String server : servers) {
                
                System.out.println(server);
            }
            
            String[] tags = new String[]{"SINUSOID", "BA:TEMP.1", "BA:LEVEL.1", "BA:CONC.1", "BA:ACTIVE.1",  
                "GRIFFIN_DIGITAL_ON_OFF", "GRIFFIN_FLOAT32", "GRIFFIN_FLOAT16", "GRIFFIN_FLOAT64", 
                "GRIFFIN_INT16", "GRIFFIN_INT32", "GRIFFIN_TIMESTAMP"};
            
            String[] writeTags = new String[]{"GRIFFIN_DIGITAL_ON_OFF", "GRIFFIN_FLOAT16", "GRIFFIN_FLOAT32",
                "GRIFFIN_FLOAT64", "GRIFFIN_INT16", "GRIFFIN_INT32", "GRIFFIN_TIMESTAMP"};

            
            // Connects without login, so the empty credential arguments are never serialized.
            client.connect("10.2.1.159", false, 0, "", "", "");
            
            String []results = client.searchTags("GRIFFIN*");
            for(String res : results) {
                
                System.out.println(res);
            }
            
            //create groups
            TagGroupInfo grpInfo = client.createTagGroup("ReadGroup", tags);
            client.createTagGroup("WriteGroup", writeTags);

            Data[] writeVals = new Data[7];
            writeVals[0] = new Data(0.0);
            writeVals[1] = new Data(16.1);
            writeVals[2] = new Data(32.3232322e6);
            writeVals[3] = new Data(6464646464646464.0);
            writeVals[4] = new Data(1616.0);
            writeVals[5] = new Data(32323232.0);
            writeVals[6] = new Data(System.currentTimeMillis());
            
            TagGroupReadResult readResult = client.readTagGroup(grpInfo);
            for(int i = 0; i < readResult.tagNames.length; i++) {
                
                System.out.println(readResult.tagNames[i] + " = " + 
                    readResult.tagValues[i].getDoubleValue());
            }
            
            Thread.sleep(1000);
            
        } catch(Exception ex) {
            
            ex.printStackTrace(System.err);
        }
    }    
}
