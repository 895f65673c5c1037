/*
 * Pairs a one-byte message type with its payload, as MessageStream sends and receives them; the
 * payload array is held without copying.
 */
package com.norsavia.datalinks.piservice.client;

public class MessageFrame {
    
    byte[] message;
    byte type;
    
    public MessageFrame(byte type, byte[] msg)
    {
        this.type = type;
        message = msg;
    }
    
    public byte getType()
    {
        return type;
    }
    
    public byte[] getMessage()
    {
        return message;
    }
}
