/*
 * Stand-in for the maker's Modbus library (com.norsavia.protocols.modbustcp.ModbusException): an
 * exception reply of the slave. I/O failures are never reported with it.
 */
package com.norsavia.protocols.modbustcp;

public class ModbusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public ModbusException(int function, int exceptionCode) {
		super("Modbus exception " + exceptionCode + " for function " + function);
		this.exceptionCode = exceptionCode;
	}

	/** 1 illegal function, 2 illegal data address, 3 illegal data value, ... */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
