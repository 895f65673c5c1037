/*
 * Holds one named Modbus mapping: which address space a value lives in, its address, and how its
 * register bytes are read as a number. The defaults are holding register, address 0 and U_Int_16.
 * The link finds a mapping by name, ignoring case. It then picks the read or write call by address
 * type, and the register count and conversion by data type.
 */
package com.norsavia.datalinks.modbustcp;

import java.io.Serializable;

public class ModbusMapInfo implements Serializable, Cloneable {

    public static enum AddressType {Coil, Discrete_Input, Input_Register, Holding_Register};
    public static enum DataType {Binary, U_Int_16, Int_16, U_Int_32, Int_32, Int_64, Float_32, Float_64};

    /**
     * Necessary for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is a shallow copy, which is enough here because every field is a String, an enum or an
     * int.
     */
    @Override
    public ModbusMapInfo clone() throws CloneNotSupportedException {
        return (ModbusMapInfo) super.clone();
    }

    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private AddressType addressType = AddressType.Holding_Register;

    public ModbusMapInfo.AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(ModbusMapInfo.AddressType addressType) {
        this.addressType = addressType;
    }

    private int address = 0;

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    private DataType dataType = DataType.U_Int_16;

    public ModbusMapInfo.DataType getDataType() {
        return dataType;
    }

    public void setDataType(ModbusMapInfo.DataType dataType) {
        this.dataType = dataType;
    }
}
