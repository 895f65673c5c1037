/*
 * Decodes values in sequence from a byte array through a ByteBuffer. The buffer's default
 * big-endian order matches what BinaryOutputStream writes. Each getter advances one shared read
 * position, so calls must follow the exact field order the sender used.
 */
package com.norsavia.datalinks.piservice.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BinaryInputStream {

    ByteBuffer buffer;

    public BinaryInputStream(byte[] msgData) {
        
        buffer = ByteBuffer.wrap(msgData);
    }

    public int getInt8() {

        return buffer.get();
    }

    public int getUInt8() {

        byte bval = buffer.get();
        // Masking undoes sign extension: the byte 0xFF would read as -1 but returns 255.
        return (0x000000FF & bval);
    }

    public int getInt16() {

        return buffer.getShort();
    }

    public int getUInt16() {

        short val = buffer.getShort();
        return (0x0000FFFF & val);
    }

    public int getInt32() {

        return buffer.getInt();
    }

    public long getUInt32() {

        int val = getInt32();
        // For example, 0xFFFFFFFF comes back as 4294967295 rather than -1, which is why the result
        // is a long.
        return (0xFFFFFFFFL & val);
    }

    public long getInt64()
    {
        return buffer.getLong();
    }

    public float getFloat() {

        return buffer.getFloat();
    }

    public double getDouble() {

        return buffer.getDouble();
    }

    public String getString()
    {
        // A string is a 16-bit unsigned length followed by that many ISO-8859-1 bytes, one char
        // per byte; a length larger than the remaining bytes makes buffer.get throw
        // BufferUnderflowException.
        int strSize = this.getUInt16();
        byte[] strBytes = new byte[strSize];
        buffer.get(strBytes);

        return new String(strBytes, StandardCharsets.ISO_8859_1);
    }
}
