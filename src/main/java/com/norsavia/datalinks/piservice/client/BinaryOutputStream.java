/*
 * Encodes values big-endian into an in-memory byte array through a DataOutputStream layered on a
 * ByteArrayOutputStream. Request classes write their fields in order and then take the result with
 * toBytes, and BinaryInputStream reads the same layout back.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BinaryOutputStream {
    
    ByteArrayOutputStream buffer;
    DataOutputStream dataStream;
    
    public BinaryOutputStream() {
        buffer = new ByteArrayOutputStream();
        dataStream = new DataOutputStream(buffer);
    }
    
    public void writeUInt8(int val) throws IOException {
        // Only the low 8 bits are kept, so 300 goes out as 44.
        dataStream.write(val & 0x000000FF);
    }
    
    public void writeInt8(int val) throws IOException {
        dataStream.writeByte(val);
    }
    
    /**
     * Writes the same four bytes as writeInt32; the unsigned meaning is left to the reader.
     */
    public void writeUInt32(int val) throws IOException {
        dataStream.writeInt(val);
    }
    
    public void writeInt16(int val) throws IOException {
        
        dataStream.writeShort(val);
    }
    
    public void writeUInt16(int val) throws IOException {
        // writeShort emits only the low 16 bits in any case, so 65536 goes out as 0.
        dataStream.writeShort(val & 0x0000FFFF);
    }
    
    public void writeInt32(int val) throws IOException {
        
        dataStream.writeInt(val);
    }
    
    public void writeUInt64(long val) throws IOException {
        
        dataStream.writeLong(val);
    }
    
    public void writeFloat(float val) throws IOException {
        
        dataStream.writeFloat(val);
    }
    
    public void writeDouble(double val) throws IOException {
        
        dataStream.writeDouble(val);
    }
    
    public void writeString(String val) throws IOException
    {
        // Characters outside ISO-8859-1 become the charset's replacement byte, so the byte count
        // equals the character count; a length above 65535 wraps in the 16-bit prefix.
        byte[] strBytes  = val.getBytes(StandardCharsets.ISO_8859_1);
        this.writeUInt16(strBytes.length);
        dataStream.write(strBytes);
    }
    
    public byte[] toBytes() {
        
        // Returns a copy of everything written so far; later writes do not change the returned
        // array.
        return buffer.toByteArray();
    }
}
