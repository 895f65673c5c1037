/*
 * Keeps a fixed-size array of Modbus bits together with the millisecond time each was last
 * written, so callers can read the values packed into bytes or ask which bits are fresher than a
 * given age; all data methods lock the same table.
 */
package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;

public class BooleanDataTable {
	boolean[] bits;
	long[] writeTimes;
	
	public BooleanDataTable(int numBits) {
		bits = new boolean[numBits];
		writeTimes = new long[numBits];
	}
	
	public synchronized byte[] readBits(int address, int numBits) {
		return ModbusDataUtils.bitsToBytes(bits, address, numBits);
	}
	
	public synchronized byte[] readStatusByAge(int address, int numBits, int maxAge) {
		boolean[] statusBits = new boolean[numBits];
		// maxAge is in seconds, e.g. 30 sets the cutoff 30,000 ms back; bits never written keep
		// time 0.
		long minTimeVal = System.currentTimeMillis() - maxAge * 1000;
		for(int i=0; i<numBits; i++) {
			statusBits[i] = writeTimes[address + i] >= minTimeVal;
		}
		return ModbusDataUtils.bitsToBytes(statusBits, 0, numBits);
	}
	
	public synchronized void writeBits(int address, int numBits, byte[] values) {
		int addressIdx = address;
		int numBitsWritten = 0;
		
		long time = System.currentTimeMillis();
		// No bounds check here, so callers validate the range; extra bits in the last byte are
		// skipped and all written bits share one timestamp.
		for(int i=0; i<values.length; i++) {
			boolean[] vals = ModbusDataUtils.byteToBits(values[i]);
			int valIdx = 0;
			for(; numBitsWritten < numBits && valIdx < vals.length; numBitsWritten++, valIdx++) {
				bits[addressIdx] = vals[valIdx];
				writeTimes[addressIdx] = time;
				addressIdx++;
			}
		}
	}
	
	boolean isAddressValid(int address) {
		return address >= 0 && address < bits.length;
	}
	
	int size() {
		return bits.length;
	}
}
