/*
 * Stores 16-bit registers together with the time each one was last written, in milliseconds. Every
 * public access is synchronized on the table, so handler threads sharing it never see a
 * half-finished multi-register write. No method checks bounds; an index past the end throws
 * ArrayIndexOutOfBoundsException, so callers must check with isAddressValid or size first.
 */
package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.datalinks.modbustcp.ModbusTcpLink;
import com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;

public class ShortDataTable {

    public ShortDataTable(int numRegisters) {
        registers = new short[numRegisters];
        writeTimes = new long[numRegisters];
    }
    short[] registers;
    long[] writeTimes;

    public synchronized byte[] readRegisters(int address, int numRegs) {
        // Each register takes two bytes at offset 2*i; for example, 3 registers give a 6-byte
        // array.
        byte[] retval = new byte[numRegs * 2];
        for (int i = 0; i < numRegs; ++i) {
            ModbusDataUtils.shortToBytes(registers[address + i], retval, i * 2);
        }
        return retval;
    }

    public synchronized byte[] readStatusByAge(int address, int numRegs, int maxAge) {
        boolean[] statusBits = new boolean[numRegs];
        // maxAge is in seconds. With maxAge 10 and now at 100000 ms, the cutoff is 90000, so a
        // register written at 95000 counts as fresh. A register that was never written keeps time
        // 0 and reads as stale.
        long minTimeVal = System.currentTimeMillis() - maxAge * 1000; // calc min timestamp from maxAge
        for (int i = 0; i < numRegs; ++i) {
            // true if writetime >= minTimeVal, i.e. within age range
            statusBits[i] = writeTimes[address + i] >= minTimeVal;
        }
        return ModbusDataUtils.bitsToBytes(statusBits, 0, numRegs);
    }

    public synchronized void writeRegisters(int address, int numRegs, byte[] values) {
        // Write all provided values to all addresses and stamp their write time.
        long time = System.currentTimeMillis();
        for (int i = 0; i < numRegs; ++i) {
            // values must hold at least 2*numRegs bytes, with register i taken from offset 2*i.
            registers[address + i] = ModbusDataUtils.bytesToShort(values, i * 2);
            writeTimes[address + i] = time;
        }
    }

    /**
     * Checks a single address only; it says nothing about whether address+count-1 is in range.
     */
    boolean isAddressValid(int address) {
        return address >= 0 && address < registers.length;
    }

    public synchronized float getFloatValue(int address, ModbusTcpLinkConfig.WordOrder order) {
        byte[] rawBytes = new byte[4];
        // Puts the high then low byte of address, then of address+1, before any reordering by word
        // order; address+1 must also be in range.
        rawBytes[0] = (byte) (0xFF & (registers[address] >> 8));
        rawBytes[1] = (byte) (0xFF & registers[address]);
        rawBytes[2] = (byte) (0xFF & (registers[address + 1] >> 8));
        rawBytes[3] = (byte) (0xFF & registers[address + 1]);
        byte[] orderedBytes = ModbusTcpLink.changeByteOrder(rawBytes, order);
        return ModbusDataUtils.bytesToFloat(orderedBytes);
    }

    int size() {
        return registers.length;
    }

}
