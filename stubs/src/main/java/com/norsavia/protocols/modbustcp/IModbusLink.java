/*
 * Stand-in for the maker's Modbus library (com.norsavia.protocols.modbustcp.IModbusLink): one
 * connection of a Modbus master to a slave. Register data is big-endian, two bytes a register.
 * Functions 33 and 35 are the platform's own: one bit per item, set when the slave had it written
 * within the given age.
 */
package com.norsavia.protocols.modbustcp;

import java.io.IOException;

public interface IModbusLink {

	public void connect() throws IOException;

	public void disconnect();

	/** True when the connected slave is on this machine. */
	public boolean isSlaveLocalhost();

	/** Function 1. */
	public boolean[] readCoil(int address, int count) throws IOException, ModbusException;

	/** Function 2. */
	public boolean[] readDiscreteInput(int address, int count) throws IOException, ModbusException;

	/** Function 33. */
	public boolean[] readCoilStatus(int address, int count, int maxAgeSecs) throws IOException, ModbusException;

	/** Function 3: 2 * count bytes. */
	public byte[] readHoldingRegister(int address, int count) throws IOException, ModbusException;

	/** Function 4: 2 * count bytes. */
	public byte[] readInputRegister(int address, int count) throws IOException, ModbusException;

	/** Function 35. */
	public boolean[] readHoldingRegisterStatus(int address, int count, int maxAgeSecs) throws IOException, ModbusException;

	/** Function 5 for one coil, 15 for more. */
	public void writeCoil(int address, boolean[] values) throws IOException, ModbusException;

	/** Function 6 for two bytes, 16 for more; the bytes are already in the slave's word order. */
	public void writeHoldingregister(int address, byte[] data) throws IOException, ModbusException;
}
