/*
 * Serves one Modbus TCP master connection on its own thread. run loops over processRequest, which
 * reads the 7-byte header plus function code, reads the rest of the PDU and dispatches on the
 * function code to a handler. Each handler checks the request against the shared coil or register
 * table and returns a response PDU, which is then wrapped in a header and written back. Discrete
 * inputs share the coil table and input registers share the register table, while codes 33 and 35
 * report per item whether it was written within a requested number of seconds. Any exception ends
 * the loop, reports the disconnect to the optional diagnostics server and closes the socket.
 */
package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.logging.log4j.Logger;

public class ClientHandler extends Thread {
	private static final byte READ_COIL_FUNC_CODE = 1;
	private static final byte READ_DISCRETE_INPUT_FUNC_CODE = 2;
	private static final byte READ_HOLDING_REGISTERS_FUNC_CODE = 3;
	private static final byte READ_INPUT_REGISTERS_FUNC_CODE = 4;
	private static final byte WRITE_SINGLE_COIL_FUNC_CODE = 5;
	private static final byte WRITE_SINGLE_REGISTER_FUNC_CODE = 6;
	private static final byte WRITE_MULTIPLE_REGISTERS_FUNC_CODE = 16;
	private static final byte WRITE_MULTIPLE_COILS_FUNC_CODE = 15;
	/**
	 * Requests for codes 33 and 35 carry a third word after address and quantity: a maximum age in
	 * seconds.
	 */
	private static final byte READ_COIL_STATUS_FUNC_CODE = 33;
	private static final byte READ_HOLDING_REGISTERS_STATUS_FUNC_CODE = 35;
	
	Logger logger;
	
	Socket clientSocket;
	BooleanDataTable coils;
	ShortDataTable registers;
	
	/**
	 * Milliseconds allowed for the body of a request once its header has arrived; the header
	 * itself waits without limit.
	 */
	int readTimeout = 5000;
	/**
	 * Stays null when the remote address is not an InetSocketAddress, and is then passed as null
	 * to logs and diagnostics.
	 */
	String remoteAddress;
	
	/**
	 * May be null; every use is guarded.
	 */
	DiagnosticServer diagnostics;
	
	public ClientHandler(Socket clientSocket, BooleanDataTable coils, ShortDataTable registers, Logger logger, DiagnosticServer diagnostics) {
		this.clientSocket = clientSocket;
		this.coils = coils;
		this.registers = registers;
		this.logger = logger;
		this.diagnostics = diagnostics;
		
		if(clientSocket.getRemoteSocketAddress() instanceof InetSocketAddress) {
			remoteAddress = ((InetSocketAddress)clientSocket.getRemoteSocketAddress()).getAddress().getHostAddress();
		}
	}
	
	/**
	 * Leaves the loop only when processRequest throws: a peer reset is logged at info level,
	 * anything else (including a body read timeout or end of stream) as an error.
	 */
	public void run() {
		try {
			while(true) {
				processRequest();
			}
		} catch (SocketException se) {
			if(se.getMessage().equalsIgnoreCase("Connection reset")) {
				logger.info("Closing remote connection from {}", remoteAddress);
			} else {
				logger.error("ClientHandler: Error handing client request from {}: {}", remoteAddress, se.getMessage(), se);
			}
		} catch (Exception ex) {
			logger.error("ClientHandler: Error handing client request from {}: {}", remoteAddress, ex.getMessage(), ex);
		} finally {
			if(diagnostics != null) {
				diagnostics.clientDisconnected(remoteAddress);
			}
			logger.info("Closing Modbus Master connection from {}", remoteAddress);
			try {
				clientSocket.close();
			} catch (Exception ex) {
				logger.error("ClientHandler: Error closing client socket from {}: {}", remoteAddress, ex.getMessage(), ex);
			}
		}
	}
	
	private void processRequest() throws IOException {
		// Bytes 0-3 are the transaction and protocol identifiers, 4-5 the length, 6 the unit
		// identifier and 7 the function code; timeout 0 blocks until the master sends its next
		// request.
		byte headerFuncCode[] = readBytes(8, 0);
		// The length counts the unit identifier and function code already read, so a Read Coils
		// request with length 6 leaves 4 bytes (address and quantity) to read; below 2 the frame
		// is malformed and the connection is dropped.
		int numBytes = headerFuncCode[5] & 0xff;
		if(numBytes < 2) {
			throw new IOException("Invalid message length: " + numBytes);
		}
		byte[] requestBytes = readBytes(numBytes - 2, readTimeout);
		
		byte[] responseBytes;
		switch(headerFuncCode[7]) {
		case READ_COIL_FUNC_CODE:
			responseBytes = processReadCoil(READ_COIL_FUNC_CODE, requestBytes);
			break;

		case READ_COIL_STATUS_FUNC_CODE:
			responseBytes = processReadCoilStatus(READ_COIL_STATUS_FUNC_CODE, requestBytes);
			break;
		
		case READ_DISCRETE_INPUT_FUNC_CODE:
			responseBytes = processReadCoil(READ_DISCRETE_INPUT_FUNC_CODE, requestBytes);
			break;
			
		case WRITE_SINGLE_COIL_FUNC_CODE:
			responseBytes = processWriteSingleCoil(WRITE_SINGLE_COIL_FUNC_CODE, requestBytes);
			break;
			
		case WRITE_MULTIPLE_COILS_FUNC_CODE:
			responseBytes = processWriteMultipleCoils(WRITE_MULTIPLE_COILS_FUNC_CODE, requestBytes);
			break;
			
		case READ_HOLDING_REGISTERS_FUNC_CODE:
			responseBytes = processReadHoldingRegisters(READ_HOLDING_REGISTERS_FUNC_CODE, requestBytes);
			break;
			
		case READ_HOLDING_REGISTERS_STATUS_FUNC_CODE:
			responseBytes = processReadHoldingRegistersStatus(READ_HOLDING_REGISTERS_STATUS_FUNC_CODE, requestBytes);
			break;
			
		case READ_INPUT_REGISTERS_FUNC_CODE:
			responseBytes = processReadHoldingRegisters(READ_INPUT_REGISTERS_FUNC_CODE, requestBytes);
			break;
			
		case WRITE_SINGLE_REGISTER_FUNC_CODE:
			responseBytes = processWriteSingleRegister(WRITE_SINGLE_REGISTER_FUNC_CODE, requestBytes);
			break;
			
		case WRITE_MULTIPLE_REGISTERS_FUNC_CODE:
			responseBytes = processWriteMultipleRegisters(WRITE_MULTIPLE_REGISTERS_FUNC_CODE, requestBytes);
			break;
			
		default:
			logger.error("Invalid command from {}: command {}", remoteAddress, headerFuncCode[7] & 0xff);
			// Exception code 0x01 reports an unsupported function, e.g. function 7 gives the reply
			// PDU 0x87 0x01.
			responseBytes = createError(0x80 + headerFuncCode[7], 0x01);
			break;
		}
		
		// Prepare the ADU to be sent back to the Modbus Master
		byte[] adu = new byte[7 + responseBytes.length];
		
		// Sequence Number and Protocol Identifier are the same
		System.arraycopy(headerFuncCode, 0, adu, 0, 4);
		
		// The length covers the unit identifier plus the PDU, e.g. a 2-byte exception PDU gives a
		// length of 3.
		ModbusDataUtils.unsignedShortToBytes(responseBytes.length + 1, adu, 4);
		
		// Copy the Unit Identifier
		adu[6] = headerFuncCode[6];
		
		// Copy the function code and data portion of the message
		System.arraycopy(responseBytes, 0, adu, 7, responseBytes.length);
		
		writeBytes(adu);
	}
	
	/**
	 * Flushes after each response so the master has it before the next request is read.
	 */
	private void writeBytes(byte[] data) throws IOException {
		clientSocket.getOutputStream().write(data, 0, data.length);
		clientSocket.getOutputStream().flush();
	}
	
	/**
	 * A socket read may return fewer bytes than asked, so this loops until the buffer is full; end
	 * of stream becomes an IOException that ends the connection. The timeout is set before the
	 * read and cleared after, so a header read never inherits the body timeout.
	 */
	private byte[] readBytes(int numBytes, int timeout) throws IOException {
		byte[] retval = new byte[numBytes];
		
		int numRead = 0;
		int nb;
		clientSocket.setSoTimeout(timeout);
		try {
			do {
				nb = clientSocket.getInputStream().read(retval, numRead, retval.length - numRead);
				if(nb < 0) {
					throw new IOException("Socket closed");
				}
				numRead += nb;
			} while(numRead < retval.length);
		} finally {
			clientSocket.setSoTimeout(0);
		}
		return retval;
	}  
	
	/**
	 * Builds a two-byte exception PDU; callers pass 0x80 plus the function code, and 0x01
	 * (function), 0x02 (address) or 0x03 (quantity or byte count).
	 */
	private byte[] createError(int errCode, int exCode) {
		byte[] errBytes = new byte[2];
		errBytes[0] = (byte)(errCode & 0xff);
		errBytes[1] = (byte)(exCode & 0xff);
		return errBytes;
	}
	
	/**
	 * Serves both Read Coils and Read Discrete Inputs from the same coil table; the request holds
	 * a start address and a bit count, and the reply is the function code, a byte count and the
	 * packed bits.
	 */
	private byte[] processReadCoil(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] bits;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int numBits = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		
		// At most 2000 bits, so the one-byte byte count of the reply holds their 250 bytes.
		if(numBits < 1 || numBits > 2000 || numBits > coils.size()) {
			logger.error("{}: Invalid number of bits for Read Coil. Num bits = {}", remoteAddress, numBits);
			return createError(0x80 + funcCode, 0x03);
		}
		// Both the first and the last item must be inside the table, e.g. with 100 coils a read of
		// 10 from address 95 ends at 104 and gets exception 0x02.
		if(!coils.isAddressValid(address) || !coils.isAddressValid(address + numBits - 1)) {
			logger.error("{}: Invalid address for Read Coil. address = {}", remoteAddress, address);
			return createError(0x80 + funcCode, 0x02);
		}
		bits = coils.readBits(address, numBits);
		retval = new byte[2 + bits.length];
		retval[0] = funcCode;
		retval[1] = (byte)(bits.length & 0xff);
		System.arraycopy(bits, 0, retval, 2, bits.length);
		
		if(diagnostics != null) {
			diagnostics.logReadCoil(remoteAddress, address, numBits, bits);
		}
		return retval;
	}
	
	/**
	 * Same checks and reply layout as processReadCoil, but each returned bit says whether that
	 * coil was written within maxAge seconds, not what its value is; nothing is sent to
	 * diagnostics.
	 */
	private byte[] processReadCoilStatus(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] bits;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int numBits = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		int maxAge = ModbusDataUtils.bytesToUnsignedShort(request, 4);
		
		// At most 2000 bits, so the one-byte byte count of the reply holds their 250 bytes.
		if(numBits < 1 || numBits > 2000 || numBits > coils.size()) {
			logger.error("{}: Invalid number of bits for Read Coil. Num bits = {}", remoteAddress, numBits);
			return createError(0x80 + funcCode, 0x03);
		}
		if(!coils.isAddressValid(address) || !coils.isAddressValid(address + numBits - 1)) {
			logger.error("{}: Invalid address for Read Coil. address = {}", remoteAddress, address);
			return createError(0x80 + funcCode, 0x02);
		}
		bits = coils.readStatusByAge(address, numBits, maxAge);
		retval = new byte[2 + bits.length];
		retval[0] = funcCode;
		retval[1] = (byte)(bits.length & 0xff);
		System.arraycopy(bits, 0, retval, 2, bits.length);
		return retval;
	}
	
	/**
	 * Any nonzero value sets the coil and zero clears it; the reply echoes the function code and
	 * the whole request body.
	 */
	private byte[] processWriteSingleCoil(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] bitValues;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int value = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		if(!coils.isAddressValid(address)) {
			logger.error("{}: Invalid address for write coil. Address = {} Value = {} ({})", remoteAddress, address, value, ModbusDataUtils.bytesToString(request, 2, 2));
			return createError(0x80 + funcCode, 0x02);
		}
		boolean[] val = new boolean[1];
		val[0] = value != 0;
		// Packs the single bit into a byte so it goes through the same writeBits path as
		// multi-coil writes.
		bitValues = ModbusDataUtils.bitsToBytes(val);
		coils.writeBits(address, 1, bitValues);
		retval = new byte[1 + request.length];
		retval[0] = funcCode;
		System.arraycopy(request, 0, retval, 1, request.length);
		
		if(diagnostics != null) {
			diagnostics.logWriteCoil(remoteAddress, address, 1, bitValues);
		}
		return retval;
	}
	
	private byte[] processWriteMultipleCoils(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] bitValues;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int numBits = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		// Byte 4 is the byte count of the packed coil data that follows; a request too short to
		// hold it counts as 0 and fails the byte-count check.
		int numBytes = request.length > 4 ? request[4] & 0xff : 0;
		
		if(numBits < 1 || numBits > coils.size()) {
			logger.error("{}: Invalid number of bits for write multiple coil. Address = {} Number of Bits = {}", remoteAddress, address, numBits);
			return createError(0x80 + funcCode, 0x03);
		}
		if(!coils.isAddressValid(address) || !coils.isAddressValid(address + numBits - 1)) {
			logger.error("{}: Invalid address for write multiple coil. Address = {} Number of Bits = {}", remoteAddress, address, numBits);
			return createError(0x80 + funcCode, 0x02);
		}
		// The count must cover every bit and stay inside the request, e.g. 10 bits need at least 2
		// bytes and then a request of at least 7 bytes.
		if(numBytes < (numBits + 7) / 8 || numBytes > request.length - 5) {
			logger.error("{}: Invalid byte count for write multiple coil. Address = {} Number of Bits = {} Byte count = {}", remoteAddress, address, numBits, numBytes);
			return createError(0x80 + funcCode, 0x03);
		}
		bitValues = new byte[numBytes];
		System.arraycopy(request, 5, bitValues, 0, numBytes);
		coils.writeBits(address, numBits, bitValues);
		// The reply echoes only the function code, address and quantity.
		retval = new byte[5];
		retval[0] = funcCode;
		System.arraycopy(request, 0, retval, 1, 4);
		
		if(diagnostics != null) {
			diagnostics.logWriteCoil(remoteAddress, address, numBits, bitValues);
		}
		return retval;
	}
	
	/**
	 * Serves both Read Holding Registers and Read Input Registers from the same register table;
	 * the reply byte count is taken from the length of the bytes the table returns.
	 */
	private byte[] processReadHoldingRegisters(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] values;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int numRegs = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		
		// At most 125 registers, so the one-byte byte count of the reply holds their 250 bytes.
		if(numRegs < 1 || numRegs > 125 || numRegs > registers.size()) {
			logger.error("{}: Invalid number of registers for read holding registers. Address = {} Number of registers = {}", remoteAddress, address, numRegs);
			return createError(0x80 + funcCode, 0x03);
		}
		if(!registers.isAddressValid(address) || !registers.isAddressValid(address + numRegs - 1)) {
			logger.error("{}: Invalid address for read holding registers. Address = {} Number of regisers = {}", remoteAddress, address, numRegs);
			return createError(0x80 + funcCode, 0x02);
		}
		values = registers.readRegisters(address, numRegs);
		retval = new byte[2 + values.length];
		retval[0] = funcCode;
		retval[1] = (byte)(values.length & 0xff);
		System.arraycopy(values, 0, retval, 2, values.length);
		
		if(diagnostics != null) {
			diagnostics.logReadHoldingRegisters(remoteAddress, address, numRegs, values);
		}
		return retval;
	}
	
	/**
	 * Works like processReadCoilStatus for registers, returning one bit per register that tells
	 * whether it was written within maxAge seconds; up to 2000 registers fit because the reply
	 * packs bits, not 16-bit values.
	 */
	private byte[] processReadHoldingRegistersStatus(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] bits;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int numRegs = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		int maxAge = ModbusDataUtils.bytesToUnsignedShort(request, 4);
		
		// One status bit per register: at most 2000, as for Read Coil.
		if(numRegs < 1 || numRegs > 2000 || numRegs > registers.size()) {
			logger.error("{}: Invalid number of registers for Read Registers status. Num Regs = {}", remoteAddress, numRegs);
			return createError(0x80 + funcCode, 0x03);
		}
		if(!registers.isAddressValid(address) || !registers.isAddressValid(address + numRegs - 1)) {
			logger.error("{}: Invalid address for Read registers status. address = {}", remoteAddress, address);
			return createError(0x80 + funcCode, 0x02);
		}
		bits = registers.readStatusByAge(address, numRegs, maxAge);
		retval = new byte[2 + bits.length];
		retval[0] = funcCode;
		retval[1] = (byte)(bits.length & 0xff);
		System.arraycopy(bits, 0, retval, 2, bits.length);
		return retval;
	}
	
	private byte[] processWriteSingleRegister(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] value;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		// A single register needs no quantity check; its two value bytes are copied unchanged.
		if(!registers.isAddressValid(address)) {
			logger.error("{}: Invalid address for write register. Address = {}", remoteAddress, address);
			return createError(0x80 + funcCode, 0x02);
		}
		
		value = new byte[2];
		System.arraycopy(request, 2, value, 0, 2);
		registers.writeRegisters(address, 1, value);
		// The reply echoes the function code, address and value.
		retval = new byte[5];
		retval[0] = funcCode;
		System.arraycopy(request, 0, retval, 1, 4);
		
		if(diagnostics != null) {
			diagnostics.logWriteHoldingRegisters(remoteAddress, address, 1, value);
		}
		return retval;
	}
	
	private byte[] processWriteMultipleRegisters(byte funcCode, byte[] request) {
		byte[] retval;
		byte[] values;
		
		int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
		int numRegs = ModbusDataUtils.bytesToUnsignedShort(request, 2);
		int numBytes = request.length > 4 ? request[4] & 0xff : 0;
		
		if(numRegs < 1 || numRegs > registers.size()) {
			logger.error("{}: Invalid number of registers for write multiple register. Address = {} Number of registers = {}", remoteAddress, address, numRegs);
			return createError(0x80 + funcCode, 0x03);
		}
		if(!registers.isAddressValid(address) || !registers.isAddressValid(address + numRegs - 1)) {
			logger.error("{}: Invalid address for write multiple register. Address = {} Number of registers = {}", remoteAddress, address, numRegs);
			return createError(0x80 + funcCode, 0x02);
		}
		// Each register needs 2 data bytes, e.g. 3 registers need a count of at least 6 and a
		// request of at least 11 bytes.
		if(numBytes < numRegs * 2 || numBytes > request.length - 5) {
			logger.error("{}: Invalid byte count for write multiple register. Address = {} Number of registers = {} Byte count = {}", remoteAddress, address, numRegs, numBytes);
			return createError(0x80 + funcCode, 0x03);
		}
		values = new byte[numBytes];
		System.arraycopy(request, 5, values, 0, numBytes);
		registers.writeRegisters(address, numRegs, values);
		retval = new byte[5];
		retval[0] = funcCode;
		System.arraycopy(request, 0, retval, 1, 4);
		
		if(diagnostics != null) {
			diagnostics.logWriteHoldingRegisters(remoteAddress, address, numRegs, values);
		}
		return retval;
	}
}
