/*
 * Stand-in for the maker's Modbus library (com.norsavia.protocols.modbustcp.ModbusDataUtils):
 * conversions between values and Modbus bytes, big-endian, with bits packed LSB-first.
 */
package com.norsavia.protocols.modbustcp;

import java.nio.ByteBuffer;

public class ModbusDataUtils {

	public static byte[] bitsToBytes(boolean[] bits) {
		return bitsToBytes(bits, 0, bits.length);
	}

	/** n bits from start, bit i at byte i / 8, bit position i % 8. */
	public static byte[] bitsToBytes(boolean[] bits, int start, int n) {
		byte[] bytes = new byte[(n + 7) / 8];
		for (int i = 0; i < n; i++) {
			if (bits[start + i])
				bytes[i / 8] |= (byte) (1 << (i % 8));
		}
		return bytes;
	}

	/** The 8 bits of b, least significant first. */
	public static boolean[] byteToBits(byte b) {
		boolean[] bits = new boolean[8];
		for (int i = 0; i < 8; i++)
			bits[i] = ((b >> i) & 1) != 0;
		return bits;
	}

	public static int bytesToUnsignedShort(byte[] data) {
		return bytesToUnsignedShort(data, 0);
	}

	public static int bytesToUnsignedShort(byte[] data, int off) {
		return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
	}

	public static short bytesToShort(byte[] data) {
		return bytesToShort(data, 0);
	}

	public static short bytesToShort(byte[] data, int off) {
		return (short) bytesToUnsignedShort(data, off);
	}

	public static long bytesToUnsignedInt(byte[] data) {
		return bytesToInt(data) & 0xFFFFFFFFL;
	}

	public static int bytesToInt(byte[] data) {
		return ByteBuffer.wrap(data).getInt();
	}

	public static float bytesToFloat(byte[] data) {
		return ByteBuffer.wrap(data).getFloat();
	}

	public static long bytesToLong(byte[] data) {
		return ByteBuffer.wrap(data).getLong();
	}

	public static double bytesToDouble(byte[] data) {
		return ByteBuffer.wrap(data).getDouble();
	}

	public static byte[] unsignedShortToBytes(int value) {
		byte[] data = new byte[2];
		unsignedShortToBytes(value, data, 0);
		return data;
	}

	public static void unsignedShortToBytes(int value, byte[] data, int off) {
		data[off] = (byte) (value >> 8);
		data[off + 1] = (byte) value;
	}

	public static byte[] shortToBytes(short value) {
		return unsignedShortToBytes(value);
	}

	public static void shortToBytes(short value, byte[] data, int off) {
		unsignedShortToBytes(value, data, off);
	}

	public static byte[] unsignedIntToBytes(long value) {
		return intToBytes((int) value);
	}

	public static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static byte[] floatToBytes(float value) {
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	public static byte[] doubleToBytes(double value) {
		return ByteBuffer.allocate(8).putDouble(value).array();
	}

	/** Hex text of len bytes from off, e.g. "FF 00", for logs. */
	public static String bytesToString(byte[] data, int off, int len) {
		StringBuilder text = new StringBuilder();
		for (int i = off; i < off + len && i < data.length; i++) {
			if (text.length() > 0)
				text.append(' ');
			text.append(String.format("%02X", data[i] & 0xFF));
		}
		return text.toString();
	}
}
