/*
 * Moves tag values between the data link framework and one Modbus TCP slave. readTags and
 * writeTags resolve each tag name to a ModbusMapInfo from the config and dispatch on its address
 * type to coil or register helpers. Those helpers share one connection opened lazily by getLink,
 * shift one-based addresses down by one and reorder register bytes by the configured word order. A
 * ModbusException is logged and gives a placeholder value or a skipped write. Any other exception
 * makes readTags or writeTags close the link and retry the whole batch once on a fresh connection.
 */
package com.norsavia.datalinks.modbustcp;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.protocols.modbustcp.IModbusLink;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.protocols.modbustcp.ModbusException;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;

import java.util.HashMap;

public class ModbusTcpLink extends AbstractDataLink {

    /**
     * This is the same config passed to the superclass. Host, port, slave id and timeout are read
     * only when a connection is created, while address base, word order and the freshness period
     * are read on every call.
     */
    ModbusTcpLinkConfig linkConfig;
    /**
     * This stays null until the first getLink call. closeLink sets it back to null, which forces a
     * new connection on the next read or write.
     */
    IModbusLink link = null;
    /**
     * A lazily created cache from the tag name, exactly as requested, to its mapping; it is filled
     * by getMap and never cleared.
     */
    private HashMap<String,ModbusMapInfo> maps;

    public ModbusTcpLink(ModbusTcpLinkConfig config) {
        super(config);
        this.linkConfig = config;
    }

    /**
     * This has nothing to do, because the connection is opened on demand by getLink.
     */
    public void initLink() {
    }

    /***
     * Internal method to create the Modbus Link if it doesn't exist.
     * If it exists, return the current link.
     * @return
     * @throws Exception
     */
    IModbusLink getLink() throws Exception {
        if(link == null) {
            // The slave id is narrowed to a byte, so an id of 255 is passed as (byte)-1.
            link = new ModbusTcpMaster(linkConfig.getSlaveHostName(),
                                            linkConfig.getSlavePort(),
                                            (byte)linkConfig.getSlaveId(),
                                            linkConfig.getConnectionTimeout());
            link.connect();
        }

        return link;
    }

    protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
        // If the first attempt throws, the connection is dropped and the whole batch is read
        // again. A second failure propagates to the caller.
        try {
            return modbusRead(tags);
        } catch (Exception ex) {
            logger.error("Error reading tags. Restarting link.", ex);
            closeLink();
            // closeLink has set link to null, so this attempt opens a new connection through
            // getLink.
            return modbusRead(tags);
        }
    }

    protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
        try {
            // A retry rewrites every tag in the batch, including any that the failed attempt had
            // already written.
            return modbusWrite(tags, values);
        } catch (Exception ex) {
            logger.error("Error writing tags. Restarting link.", ex);
            closeLink();
            return modbusWrite(tags, values);
        }
    }

    /***
     *  Internal worker method for writing DCS link tag values to Modbus addresses.
     * @param tags
     * @param values
     * @return
     */
    private synchronized HashMap<String,Data> modbusWrite(LinkTagInfo[] tags, Data[] values) throws Exception {
        // Only tags whose write returned without a ModbusException end up here. Callers can
        // compare this map with their input to see which writes were skipped or failed.
        HashMap<String,Data> successfulWrites = new HashMap<String,Data>();

        // tags and values are parallel arrays: values[i] is the value for tags[i].
        for(int i = 0; i < tags.length; i++) {

             if(values[i].isBad()) {
                logger.error("Data value for tag {} is bad. Skipping write.", tags[i].getLinkTagName());
            } else {
                ModbusMapInfo map = getMap(tags[i].getLinkTagName());
                if(map == null) {
                    logger.error("Modbus Write: No modbus map defined for tag {}", tags[i].getLinkTagName());
                } else if(null == map.getAddressType()) {
                    logger.error("Tag {} doesn't map to a coil or holding register type address.", tags[i].getLinkTagName());
                } else {

                    // Only Coil and Holding_Register are writable. Discrete_Input and
                    // Input_Register fall to the default branch and are logged.
                    switch(map.getAddressType()) {

                        case Coil:
                            boolean val = values[i].getDigtialValue();
                            if(writeCoilValue(map, val)) {
                                successfulWrites.put(tags[i].getLinkTagName(), values[i]);
                            }
                            break;
                        case Holding_Register:
                            if(writeRegister(map, values[i])) {
                                successfulWrites.put(tags[i].getLinkTagName(), values[i]);
                            }
                            break;
                        default:
                            logger.error("Tag {} doesn't map to a coil or holding register type address.", tags[i].getLinkTagName());
                    } // End Switch(map.getAddressType);
                } // End if(map != null);
            } // End if(values[i].isBad());
        } // End for(int i = 0; i < tags.length; i++);

        return successfulWrites;
    }

    /***
     * Internal worker method for reading from modbus.
     * @param tags
     * @return
     * @throws Exception
     */
    private synchronized Data[] modbusRead(LinkTagInfo[] tags) throws Exception {
        // Every slot is filled, in the same order as tags, either with a read value or with a
        // default Data for an unmapped tag.
        Data[] retval = new Data[tags.length];

        for(int i = 0; i < tags.length; i++) {
            ModbusMapInfo map = getMap(tags[i].getLinkTagName());
            if(map == null) {
                retval[i] = new Data();
                logger.error("Modbus Read: No modbus map defined for tag {}", tags[i].getLinkTagName());
            } else if(null == map.getAddressType()) {
                retval[i] = new Data();
                logger.error("Modbus Read: Tag {} doesn't have modbus mapping defined.", tags[i].getLinkTagName());
            } else {

                // Coils and discrete inputs are read as single bits. Both register types are
                // decoded by the mapping's data type.
                switch(map.getAddressType()) {
                    case Coil:
                    case Discrete_Input:
                        retval[i] = readCoilValue(map);
                        break;

                    case Holding_Register:
                    case Input_Register:
                        retval[i] = readRegister(map);
                        break;
                    default:
                        retval[i] = new Data();
                        logger.error("Modbus Read: Tag {} doesn't have modbus mapping defined.", tags[i].getLinkTagName());
                }
            } // End if(map != null);
        } // End for(int i = 0; i < tags.length; i++);

        return retval;
    }

    @Override
    public synchronized void closeLink() {
        // Disconnects if a connection exists. Clearing the field makes the next getLink call
        // reconnect.
        if(link != null) {
            link.disconnect();
        }

        link = null;

         super.closeLink();
    }

    Data readCoilValue(ModbusMapInfo map) throws Exception {

        // The value starts as -99999.0 with status 2. Status becomes 0 only after a successful
        // read and, when enabled, a passing freshness check. On a ModbusException this placeholder
        // is returned as it is.
        Data retval = new Data(System.currentTimeMillis(), -99999.0, 2);
        try {
            int address = map.getAddress();
            // With one-based addressing, a configured address of 1 is sent as 0. With zero-based
            // addressing the address is sent unchanged.
            if(!linkConfig.isAddressIsZeroBased()) {
                address--;
            }

            boolean[] val = null;
            if(map.getAddressType() == ModbusMapInfo.AddressType.Discrete_Input) {
                val = getLink().readDiscreteInput(address, 1);
            } else {
                val = getLink().readCoil(address, 1);
            }
            retval.setDigitalValue(val[0]);

            // If there is a valid update time period defined, then we will check the coil status
            // to see if it was updated within the time period.
            if(linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost()) {
                // One status flag is returned per address; here a single flag is requested for the
                // single coil.
                boolean[] status = getLink().readCoilStatus(address, 1, linkConfig.getValidUpdateTimePeriodSecs());

                if(status[0]) {
                    retval.setStatus(0);
                } else {
                    // If the coil was not updated within the period, the value read is replaced by
                    // -99999.0 and status is left at its initial 2.
                    retval.setDoubleValue(-99999.0);
                }

            } else {
                retval.setStatus(0);
            }

        } catch(ModbusException ex) {
            // Only ModbusException is caught here. Any other exception from getLink or the read
            // reaches readTags, which restarts the link.
            logger.error("Read Coil: Error {} reading from modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
        }

        return retval;
    }

    /**
     * Returns true only when writeCoil completes without a ModbusException; other exceptions
     * propagate to writeTags.
     */
    boolean writeCoilValue(ModbusMapInfo map, boolean val) throws Exception {
        try {
            boolean[] valArr = new boolean[1];
            valArr[0] = val;
            int address = map.getAddress();
            if(!linkConfig.isAddressIsZeroBased()) {
                address--;
            }

            getLink().writeCoil(address, valArr);

            return true;
        } catch(ModbusException ex) {
            logger.error("Write Coil: Error {} writing to modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
        }

        return false;
    }

    /**
     * Builds the register bytes for the data type, reorders them by word order, then writes them
     * starting at the adjusted address. It returns false on a null data type or a ModbusException.
     */
    boolean writeRegister(ModbusMapInfo map, Data value) throws Exception {

        try {

            if(null == map.getDataType()) {
                logger.error("Write Holding Register: Unknown datatype for tag {}, skipping write.", map.getName());
                return false;
            }

            byte[] writeBytes;
            // The bytes are produced in big-endian order for the data type as a whole,
            // then reordered below according to the configured word order.
            switch (map.getDataType()) {
                case Binary:
                    writeBytes = new byte[2];
                    writeBytes[0] = 0;
                    // Binary takes a whole register, written as 1 for on and 0 for off.
                    writeBytes[1] = value.getDigtialValue() ? (byte)1 : (byte)0;
                    break;
                case U_Int_16:
                    int val = value.getIntValue();
                    writeBytes = ModbusDataUtils.unsignedShortToBytes(val);
                    break;
                case Int_16:
                    short val16 = (short)value.getIntValue();
                    writeBytes = ModbusDataUtils.shortToBytes(val16);
                    break;
                case U_Int_32:
                    // U_Int_32 is taken from the long value, so values above the int range, up to
                    // 4294967295, can be written.
                    writeBytes = ModbusDataUtils.unsignedIntToBytes(value.getLongValue());
                    break;
                case Int_32:
                    writeBytes = ModbusDataUtils.intToBytes(value.getIntValue());
                    break;
                case Int_64:
                    writeBytes = ModbusDataUtils.longToBytes(value.getLongValue());
                    break;
                case Float_32:
                    writeBytes = ModbusDataUtils.floatToBytes((float)value.getDoubleValue());
                    break;
                case Float_64:
                    writeBytes = ModbusDataUtils.doubleToBytes(value.getDoubleValue());
                    break;
                default:
                    logger.error("Write Holding Register: Unknown datatype for tag {}, skipping write.", map.getName());
                    return false;
            }

            // Reorder the bytes to fit the configured word order.
            writeBytes = changeByteOrder(writeBytes);
            int address = map.getAddress();
            if(!linkConfig.isAddressIsZeroBased()) {
                address--;
            }

            // Address adjustment happens after the byte reordering; a failure in either step,
            // other than a ModbusException, reaches writeTags.
            getLink().writeHoldingregister(address, writeBytes);

            return true;
        } catch(ModbusException ex) {
            logger.error("Write Holding Register: Error {} writing to modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
        }

        return false;
    }

    /***
     * Internal worker method for reading an individual tag's Data value from the impacted modbus address(es)
     * Some DataTypes span 2 or 4 address registers, so we have to use Utility methods to convert the
     * data back to it's pre-modbus format. In addition, we have the link configuration for byte-swapping.
     * So the bytes have to be byte-swapped in the correct order to get the final value.
     * @param map
     * @return
     * @throws Exception
     */
    Data readRegister(ModbusMapInfo map) throws Exception {

        // Uses the same -99999.0 and status 2 placeholder as readCoilValue, returned unchanged for
        // a null data type or a ModbusException.
        Data retval = new Data(System.currentTimeMillis(), -99999.0, 2);

        try {
            int address = map.getAddress();
            if(!linkConfig.isAddressIsZeroBased()) {
                address--;
            }
           if(null == map.getDataType()) {
                logger.error("Read Register: Unknown datatype for tag {}, skipping read.", map.getName());
            } else {
               // 16-bit types read one register, 32-bit types read two and 64-bit types read four,
               // all starting at the adjusted address.
               switch(map.getDataType()) {

                   case Binary:
                   case U_Int_16:
                   case Int_16:
                       byte[] data = null;
                       boolean[] status = null;

                       if(map.getAddressType() == ModbusMapInfo.AddressType.Input_Register) {
                           data = getLink().readInputRegister(address, 1);
                       } else {
                           data = getLink().readHoldingRegister(address, 1);
                       }

                       // If there is a valid update time period defined, then we will check the register status
                       // to see if it was updated within the time period.
                       if(linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost()) {
                           // The freshness check runs only when a period is set and the slave is
                           // on the local host. It returns one flag per register read.
                           status = getLink().readHoldingRegisterStatus(address, 1, linkConfig.getValidUpdateTimePeriodSecs());
                       }

                       // The bytes must be put back into the order ModbusDataUtils expects before
                       // they are decoded.
                       data = changeByteOrder(data);
                       switch(map.getDataType()) {
                           case Binary:
                               // Any non-zero value is on (closed), zero is off (open).
                               int val = ModbusDataUtils.bytesToUnsignedShort(data);
                               // Any non-zero register value counts as on.
                               retval.setDigitalValue(val != 0);
                               break;
                           case U_Int_16:
                               val = ModbusDataUtils.bytesToUnsignedShort(data);
                               retval.setIntValue(val);
                               break;
                           default:
                               val = ModbusDataUtils.bytesToShort(data);
                               retval.setIntValue(val);
                               break;
                       }

                       // A null status means the freshness check was skipped, so the value is
                       // accepted as good.
                       if(status != null) {
                           if(status[0]) {
                               retval.setStatus(0);
                           } else {
                               retval.setDoubleValue(-99999.0);
                           }

                       } else {
                           retval.setStatus(0);
                       }
                       break;
                   case U_Int_32:
                   case Int_32:
                   case Float_32:
                       data = null;
                       status = null;

                       if(map.getAddressType() == ModbusMapInfo.AddressType.Input_Register) {
                           data = getLink().readInputRegister(address, 2);
                       } else {
                           data = getLink().readHoldingRegister(address, 2);
                       }

                       // If there is a valid update time period defined, then we will check the register status
                       // to see if it was updated within the time period.
                       if(linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost()) {
                           status = getLink().readHoldingRegisterStatus(address, 2, linkConfig.getValidUpdateTimePeriodSecs());
                       }

                       data = changeByteOrder(data);
                       switch(map.getDataType()) {
                           case U_Int_32:
                               // U_Int_32 is stored as a double because values such as 4294967295
                               // exceed the int range.
                               long dword = ModbusDataUtils.bytesToUnsignedInt(data);
                               retval.setDoubleValue(dword);
                               break;
                           case Int_32:
                               int dint = ModbusDataUtils.bytesToInt(data);
                               retval.setIntValue(dint);
                               break;
                           default:
                               float valf32 = ModbusDataUtils.bytesToFloat(data);
                               retval.setDoubleValue(valf32);
                               break;
                       }

                       if(status != null) {
                           // Both registers must have been updated within the period. If either is
                           // stale, the value is replaced by -99999.0.
                           if(status[0] && status[1]) {
                               retval.setStatus(0);
                           } else {
                               retval.setDoubleValue(-99999.0);
                           }

                       } else {
                           retval.setStatus(0);
                       }
                       break;
                   case Int_64:
                   case Float_64:
                       data = null;
                       status = null;

                       if(map.getAddressType() == ModbusMapInfo.AddressType.Input_Register) {
                           data = getLink().readInputRegister(address, 4);
                       } else {
                           data = getLink().readHoldingRegister(address, 4);
                       }

                       // If there is a valid update time period defined, then we will check the register status
                       // to see if it was updated within the time period.
                       if(linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost()) {
                           status = getLink().readHoldingRegisterStatus(address, 4, linkConfig.getValidUpdateTimePeriodSecs());
                       }

                        data = changeByteOrder(data);

                        // Finally, convert it to the double value.
                        if(map.getDataType() == ModbusMapInfo.DataType.Int_64) {
                            long valLong = ModbusDataUtils.bytesToLong(data);
                            retval.setDoubleValue(valLong);
                        } else {
                            double valf64 = ModbusDataUtils.bytesToDouble(data);
                            retval.setDoubleValue(valf64);
                        }

                       if(status != null) {
                           // All four registers must be fresh for the 64-bit value to be marked
                           // good.
                           if(status[0] && status[1] && status[2] && status[3]) {
                               retval.setStatus(0);
                           } else {
                               retval.setDoubleValue(-99999.0);
                           }

                       } else {
                           retval.setStatus(0);
                       }
                        break;
                    default:
                        logger.error("Read Register: Unknown datatype for tag {}, skipping read.", map.getName());
                }
           }
        } catch(ModbusException ex) {
            logger.error("Read Register: Error {} reading from modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
        }

        return retval;
    }

    /***
     * Internal worker method for swapping bytes as needed depending on the configuration of the link.
     * @param data
     * @return
     * @throws Exception
     */
    private byte[] changeByteOrder(byte[] data) throws Exception {

        // This plain Exception is not a ModbusException, so it escapes the read and write helpers.
        // readTags and writeTags then restart the link and retry, and the retry fails the same
        // way.
        if(null == linkConfig.getWordOrder()) {
            throw new Exception("Unknown word order: " + linkConfig.getWordOrder());
        }

        return changeByteOrder(data, linkConfig.getWordOrder());
    }

    /***
     * Swaps bytes as needed depending on the given word order.
     * @param data
     * @param order
     * @return
     */
    public static byte[] changeByteOrder(byte[] data, ModbusTcpLinkConfig.WordOrder order) {
        // Each transform is its own inverse, so the same call decodes bytes after a read and
        // encodes them before a write.
        switch (order) {
            // The whole array is reversed: bytes A,B,C,D become D,C,B,A.
            case HG_FE_DC_BA:
                // Standard little-endian byte order - reverse byte order.
                byte[] retval = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    retval[retval.length - 1 - i] = data[i];
                }
                return retval;

            case BA_DC_FE_HG:
                // Swap each pair of bytes.
                retval = new byte[data.length];
                // Each pair of bytes is swapped: A,B,C,D become B,A,D,C.
                for (int i = 0; i < data.length - 1; i += 2) {
                    retval[i] = data[i + 1];
                    retval[i + 1] = data[i];
                }
                return retval;

            case GH_EF_CD_AB:
                // Reverse the order of the 16-bit words, keeping the byte order within each word.
                retval = new byte[data.length];
                // Tracing four bytes A,B,C,D: at i=0 the output takes C,D from positions 2 and 3,
                // and at i=2 it takes A,B, giving C,D,A,B.
                for (int i = 0; i < data.length - 1; i += 2) {
                    retval[i] = data[data.length - i - 2];
                    retval[i + 1] = data[data.length - i - 1];
                }
                return retval;
        }

        // AB_CD_EF_GH leaves the order unchanged and returns the same array object, not a copy.
        return data;
    }

    /**
     * Finds the mapping for a tag, caching hits so that repeated reads skip the linear scan of the
     * config mappings.
     */
    private ModbusMapInfo getMap(String tag) {
        if(maps == null) {
            maps = new HashMap<String,ModbusMapInfo>();
        }

        if(maps.containsKey(tag)) {
            return maps.get(tag);
        }

        // The first mapping whose name matches ignoring case wins. The cache key is the tag as
        // given, so "Pump1" and "PUMP1" get separate entries for the same mapping.
        for(ModbusMapInfo map : linkConfig.getMappings()) {
            if(map.getName().equalsIgnoreCase(tag)) {
                maps.put(tag, map);
                return map;
            }
        }

        // Misses are not cached, so an unmapped tag rescans every mapping on each call.
        return null;
    }
}
