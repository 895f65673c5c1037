/*
 * Stand-in for the maker's Modbus library (com.norsavia.protocols.modbustcp.ModbusTcpMaster): a
 * Modbus TCP master on one plain socket. Each request is framed with the MBAP header
 * (transaction id, protocol 0, length, unit id) and waits for its reply; an exception reply
 * (function | 0x80) becomes a ModbusException, any other failure an IOException.
 */
package com.norsavia.protocols.modbustcp;

import com.norsavia.utils.NetworkUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ModbusTcpMaster implements IModbusLink {

	private final String host;
	private final int port;
	private final byte unitId;
	private final int timeoutMs;

	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private int transactionId = 0;

	public ModbusTcpMaster(String host, int port, byte unitId, int timeoutMs) {
		this.host = host;
		this.port = port;
		this.unitId = unitId;
		this.timeoutMs = timeoutMs;
	}

	@Override
	public synchronized void connect() throws IOException {
		disconnect();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			s.setSoTimeout(timeoutMs);
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		} catch (IOException ex) {
			s.close();
			throw ex;
		}
		socket = s;
	}

	@Override
	public synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				// closed anyway
			}
		}
		socket = null;
	}

	@Override
	public synchronized boolean isSlaveLocalhost() {
		return socket != null && NetworkUtils.isThisLocalIpAddress(socket.getInetAddress());
	}

	@Override
	public boolean[] readCoil(int address, int count) throws IOException, ModbusException {
		return bits(request(1, words(address, count)), count);
	}

	@Override
	public boolean[] readDiscreteInput(int address, int count) throws IOException, ModbusException {
		return bits(request(2, words(address, count)), count);
	}

	@Override
	public boolean[] readCoilStatus(int address, int count, int maxAgeSecs) throws IOException, ModbusException {
		return bits(request(33, words(address, count, maxAgeSecs)), count);
	}

	@Override
	public byte[] readHoldingRegister(int address, int count) throws IOException, ModbusException {
		return registers(request(3, words(address, count)), count);
	}

	@Override
	public byte[] readInputRegister(int address, int count) throws IOException, ModbusException {
		return registers(request(4, words(address, count)), count);
	}

	@Override
	public boolean[] readHoldingRegisterStatus(int address, int count, int maxAgeSecs) throws IOException, ModbusException {
		return bits(request(35, words(address, count, maxAgeSecs)), count);
	}

	@Override
	public void writeCoil(int address, boolean[] values) throws IOException, ModbusException {
		if (values.length == 1) {
			request(5, words(address, values[0] ? 0xFF00 : 0));
		} else {
			request(15, withBytes(words(address, values.length), ModbusDataUtils.bitsToBytes(values)));
		}
	}

	@Override
	public void writeHoldingregister(int address, byte[] data) throws IOException, ModbusException {
		if (data.length == 2) {
			request(6, withBytes(words(address), data));
		} else {
			request(16, withBytes(words(address, data.length / 2), data));
		}
	}

	private static byte[] words(int... values) {
		byte[] data = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++)
			ModbusDataUtils.unsignedShortToBytes(values[i], data, i * 2);
		return data;
	}

	/** head, then the byte count and the bytes (functions 15 and 16); for 6 the bytes follow head only. */
	private static byte[] withBytes(byte[] head, byte[] bytes) {
		boolean counted = head.length == 4;
		byte[] data = new byte[head.length + (counted ? 1 : 0) + bytes.length];
		System.arraycopy(head, 0, data, 0, head.length);
		if (counted)
			data[head.length] = (byte) bytes.length;
		System.arraycopy(bytes, 0, data, data.length - bytes.length, bytes.length);
		return data;
	}

	private static boolean[] bits(byte[] reply, int count) throws IOException {
		if (reply.length < 2 || (reply[1] & 0xFF) < (count + 7) / 8 || reply.length < 2 + (count + 7) / 8)
			throw new IOException("Short bit reply");
		boolean[] values = new boolean[count];
		for (int i = 0; i < count; i++)
			values[i] = ModbusDataUtils.byteToBits(reply[2 + i / 8])[i % 8];
		return values;
	}

	private static byte[] registers(byte[] reply, int count) throws IOException {
		if (reply.length < 2 + count * 2 || (reply[1] & 0xFF) != count * 2)
			throw new IOException("Short register reply");
		byte[] data = new byte[count * 2];
		System.arraycopy(reply, 2, data, 0, data.length);
		return data;
	}

	/** Sends function and data, returns the reply PDU (function code first). */
	private synchronized byte[] request(int function, byte[] data) throws IOException, ModbusException {
		if (socket == null)
			throw new IOException("Not connected to " + host + ":" + port);
		int id = transactionId = (transactionId + 1) & 0xFFFF;
		byte[] adu = new byte[8 + data.length];
		ModbusDataUtils.unsignedShortToBytes(id, adu, 0);
		ModbusDataUtils.unsignedShortToBytes(data.length + 2, adu, 4);
		adu[6] = unitId;
		adu[7] = (byte) function;
		System.arraycopy(data, 0, adu, 8, data.length);
		out.write(adu);
		out.flush();

		byte[] header = new byte[7];
		in.readFully(header);
		int length = ModbusDataUtils.bytesToUnsignedShort(header, 4);
		if (ModbusDataUtils.bytesToUnsignedShort(header, 0) != id || length < 2)
			throw new IOException("Bad reply header " + ModbusDataUtils.bytesToString(header, 0, 7));
		byte[] pdu = new byte[length - 1];
		in.readFully(pdu);
		if ((pdu[0] & 0xFF) == (function | 0x80))
			throw new ModbusException(function, pdu.length > 1 ? pdu[1] & 0xFF : 0);
		if ((pdu[0] & 0xFF) != function)
			throw new IOException("Reply for function " + (pdu[0] & 0xFF) + " to function " + function);
		return pdu;
	}
}
