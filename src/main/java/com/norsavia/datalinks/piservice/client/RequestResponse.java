/*
 * Base for each exchange type. A subclass turns its fields into a request body, then fills
 * success, errorMessage and any results from the reply body. The type codes below go in the frame
 * header to tell the server how to read the body.
 */
package com.norsavia.datalinks.piservice.client;

public abstract class RequestResponse {

    public static final byte LIST_SERVERS_REQUEST = 1;
    public static final byte CONNECT_REQUEST = 2;
    public static final byte SEARCH_REQUEST = 3;
    public static final byte CREATE_TABLE_REQUEST = 4;
    public static final byte READ_TABLE_REQUEST = 5;
    public static final byte WRITE_TABLE_REQUEST = 6;
    
    public static final byte RESTART_SERVICE_REQUEST = 10;
    
    /**
     * Stays false until a reply is decoded, so the subclasses' result getters throw before then.
     */
    protected boolean success = false;
    protected String errorMessage;
    
    public boolean isSuccess()
    {
        return success;
    }
    
    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    public abstract byte[] serializeRequest() throws Exception;    
    public abstract void deserializeResponse(byte[] data) throws Exception;
}
