/*
 * Frames messages over a socket's streams. Each frame is four 0xAA sync bytes, a version byte, a
 * type byte, two reserved zero bytes, a four-byte big-endian payload length and then the payload.
 * writeMessage emits this layout and readMessage scans for it, discarding bytes until it sees the
 * sync run. Reads block until enough bytes arrive and throw IOException if the stream ends first.
 * Nothing here matches replies to requests, so callers must keep at most one request outstanding
 * at a time.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class MessageStream {
        
    private static final byte MESSAGE_FORMAT_VERSION = 1;
    
    InputStream inputStream;
    OutputStream outputStream;
    
    public MessageStream(Socket socket) throws IOException 
    {
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }
    
    MessageFrame readMessage() throws IOException
    {
        //Seek message header sync
        int numHeaderBytes = 0;
        // Any byte other than 0xAA resets the count, so the sequence AA AA 00 AA AA AA AA syncs
        // only after the last four bytes.
        while(numHeaderBytes < 4) {
            
            byte val = readByte();
            if((val & 0x000000FF) == 0xAA) {
                
                numHeaderBytes++;
            }
            else {
                
                numHeaderBytes = 0;
            }
        }
        
        //Check version
        byte version = readByte();
        // Any other version ends the read, leaving the rest of that frame unread in the stream.
        if(version != MESSAGE_FORMAT_VERSION) 
        {
            throw new IOException("Unsupported message format version");
        }
        
        //Next byte is message type
        byte msgType = readByte();
        
        //Next two are reserved
        byte[] buff = readBytes(2);
        
        //Next is 4-byte message size
        buff = readBytes(4);
        long messageSizeValue = this.getUInt32(buff);
        // The length is unsigned on the wire, and a value above Integer.MAX_VALUE cannot size a
        // Java array, so it is rejected before the cast.
        if(messageSizeValue > Integer.MAX_VALUE)
        {
            throw new IOException("Invalid message size");
        }
        int messageSize = (int)messageSizeValue;
        
        //Read the rest of the message
        byte[] msg = readBytes(messageSize);
        
        return new MessageFrame(msgType, msg);
    }
    
    void writeMessage(MessageFrame msg) throws IOException
    {
        //Write message header sync
        byte[] headerBytes = new byte[4];
        for(int i = 0; i < 4; i++) {
            
            headerBytes[i] = (byte)0xAA;
        }
        // The same array is then overwritten with the next four header bytes.
        writeBytes(headerBytes);
        
        //Write message format version
        headerBytes[0] = MESSAGE_FORMAT_VERSION;
        
        //Write message type
        headerBytes[1] = msg.getType();
        
        // headerBytes is reused for the second group of four bytes, after the sync bytes have already been
        // written.
        headerBytes[2] = 0;
        headerBytes[3] = 0;
        // This second group carries the version, the type and two zero reserved bytes.
        writeBytes(headerBytes);
        
        //Write the message size and the message itself
        byte[] msgBytes = msg.getMessage();
        int msgSize = msgBytes.length;
        // The length counts only the payload, not the header bytes.
        byte[] msgSizeByteArray = this.getIntByteArray(msgSize);
        writeBytes(msgSizeByteArray);
        writeBytes(msgBytes);
    }
    
    byte readByte() throws IOException
    {
        // read() returns -1 only at end of stream, which here means the peer closed the
        // connection.
        int val = inputStream.read();
        if(val == -1)
        {
            throw new IOException("Error reading from socket");
        }
        
        return (byte)val;
    }
    
    byte[] readBytes(int numBytes) throws IOException
    {
        if(numBytes < 0)
        {
            throw new IOException("Invalid message size");
        }
        
        // Reads in chunks of up to 8192 bytes, and the output grows only as data arrives, so a
        // large claimed length allocates nothing up front; for example, 20000 bytes take at least
        // three reads.
        byte[] chunk = new byte[Math.min(numBytes, 8192)];
        ByteArrayOutputStream retval = new ByteArrayOutputStream(chunk.length);
        int numBytesToRead = numBytes;
        
        while(numBytesToRead > 0) {
            
            // read may return fewer bytes than requested, so the loop repeats until the total is
            // met; a return of -1 at end of stream ends the loop with an error.
            int r = inputStream.read(chunk, 0, Math.min(numBytesToRead, chunk.length));
            if(r > 0)
            {
                retval.write(chunk, 0, r);
                numBytesToRead -= r;
            }
            else {

                throw new IOException("Error reading from socket");
            }
        }
        
        return retval.toByteArray();
    }
    
    public int getInt32(byte[] bytes) {
        
        // ByteBuffer defaults to big-endian, which matches the header layout; bytes must hold at
        // least four entries.
        return ByteBuffer.wrap(bytes).getInt();
    }
    
    public long getUInt32(byte[] bytes) {
        
        int val = getInt32(bytes);
        return (0xFFFFFFFFL & val);
    }
    
    void writeBytes(byte[] bytes) throws IOException
    {
        outputStream.write(bytes);
    }
    
    /**
     * Produces the big-endian four bytes that getInt32 reads back.
     */
    public byte[] getIntByteArray(int val)
    {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.putInt(val);
        return buff.array();
    }
}
