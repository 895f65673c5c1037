/*
 * Carries one diagnostic record, either a list of connected client addresses or a single read or
 * write of coils or registers, and converts it to and from a binary stream. deserialize reads the
 * fields in exactly the order serialize writes them, and the leading type byte chooses the layout.
 */
package com.norsavia.datalinks.modbustcpslave;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DiagnosticData {
	public static final byte CLIENT_LIST_TYPE = 1;
	public static final byte READ_COIL_INFO_TYPE = 2;
	public static final byte WRITE_COIL_INFO_TYPE = 3;
	public static final byte READ_REGISTER_INFO_TYPE = 4;
	public static final byte WRITE_REGISTER_INFO_TYPE = 5;
	
	public byte dataType;
	public String[] clientList;
	public String remoteAddress;
	public int address;
	public int numItems;
	public byte[] values;

	/**
	 * Used only by deserialize, which fills the fields itself.
	 */
	private DiagnosticData() {}
	
	public DiagnosticData(String[] clientList) {
		dataType = CLIENT_LIST_TYPE;
		this.clientList = clientList;
	}
	
	public DiagnosticData(byte type, String remoteAddress, int address, int numItems, byte[] values) {
		this.dataType = type;
		this.remoteAddress = remoteAddress;
		this.address = address;
		this.numItems = numItems;
		this.values = values;
	}
	
	public void serialize(DataOutputStream stream) throws IOException {
		stream.writeByte(dataType & 0xff);
		if(dataType == CLIENT_LIST_TYPE) {
			// The client count is written as one byte and read back unsigned, so a list
			// round-trips only up to 255 entries.
			stream.writeByte(clientList.length);
			for(String addr : clientList) {
				stream.writeUTF(addr);
			}
		} else {
			stream.writeUTF(remoteAddress);
			stream.writeInt(address);
			stream.writeInt(numItems);
			stream.writeInt(values.length);
			stream.write(values);
		}
	}
	
	public static DiagnosticData deserialize(DataInputStream stream) throws IOException {
		DiagnosticData retval = new DiagnosticData();
		retval.dataType = stream.readByte();
		if(retval.dataType == CLIENT_LIST_TYPE) {
			int numClients = stream.readUnsignedByte();
			retval.clientList = new String[numClients];
			for(int i=0; i<retval.clientList.length; i++) {
				retval.clientList[i] = stream.readUTF();
			}
		} else {
			retval.remoteAddress = stream.readUTF();
			retval.address = stream.readInt();
			retval.numItems = stream.readInt();
			retval.values = new byte[stream.readInt()];
			int numBytesToRead = retval.values.length;
			int numRead;
			// A single read may return fewer bytes than asked, so this keeps reading until the
			// array is full or the stream ends, and an early end throws.
			while(numBytesToRead > 0 && (numRead = stream.read(retval.values, retval.values.length - numBytesToRead, numBytesToRead)) > 0) {
				numBytesToRead -= numRead;
			}
			if(numBytesToRead > 0) {
				throw new IOException("Unable to read complete diagnostic data");
			}
		}
		return retval;
	}
}
