/*
 * Checks the Modbus TCP link against the slave hub from ModbusSlaveHubTest and against a bare
 * j2mod slave: every data type in every word order round-trips, coils and discrete inputs come
 * from the right tables, stale and refused registers read bad, and validate rejects unmapped tags.
 * Each word order gets its own address block, groups and link name so the runs on one hub stay
 * apart, and a separate master checks the raw registers.
 */
package com.norsavia.datalinks.modbustcp;

import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.DataType;
import com.norsavia.datalinks.modbustcpslave.ModbusSlaveHubTest;
import com.norsavia.datalinks.modbustcpslave.ModbusSlaveServerConfig;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ModbusTcpLinkTest {

	/**
	 * One value per DataType in declaration order; got[0] to got[7] are compared with these, and
	 * the checks on got[8] onward assume eight data types.
	 */
	static final double[] VALUES = {1, 65535, -2, 3000000000.0, -100000, -5000000000.0, 1.5, -2.25e10};
	/** Int_32 -100000 (FF FE 79 60) as each word order puts it in the registers. */
	static final byte[][] INT32_RAW = {{-1, -2, 0x79, 0x60}, {0x60, 0x79, -2, -1}, {-2, -1, 0x60, 0x79}, {0x79, 0x60, -1, -2}};

	static ModbusMapInfo map(String name, AddressType type, int address, DataType dataType) {
		ModbusMapInfo map = new ModbusMapInfo();
		map.setName(name);
		map.setAddressType(type);
		map.setAddress(address);
		map.setDataType(dataType);
		return map;
	}

	/**
	 * Turns names into plain LinkTagInfo objects, one per name.
	 */
	static LinkTagInfo[] tags(String... names) {
		return Arrays.stream(names).map(LinkTagInfo::new).toArray(LinkTagInfo[]::new);
	}

	@Test
	void everyTypeAndWordOrderGoesThroughTheHub() throws Exception {
		try (LinkRunner hub = ModbusSlaveHubTest.startHub("mbhub", false)) {
			int port = ((ModbusSlaveServerConfig) hub.config).getPort();
			ModbusTcpMaster check = ModbusSlaveHubTest.master(port);
			DataType[] types = DataType.values();
			for (ModbusTcpLinkConfig.WordOrder order : ModbusTcpLinkConfig.WordOrder.values()) {
				// Each word order gets 100 registers from 100 times its index, and each type 4
				// registers at base+4*i, room for a 64-bit value; for order 2 the type at i=3 sits
				// at 212.
				int base = 100 * order.getIndex();
				ArrayList<ModbusMapInfo> maps = new ArrayList<>();
				for (int i = 0; i < types.length; i++)
					maps.add(map(types[i].name(), AddressType.Holding_Register, base + 4 * i, types[i]));
				// Coil and DI share address base, and IR shares the Float_32 register; the checks
				// expect DI to read the written coil and IR to read 1.5, so the hub answers both
				// tables from the same storage.
				maps.add(map("Coil", AddressType.Coil, base, DataType.Binary));
				maps.add(map("DI", AddressType.Discrete_Input, base, DataType.Binary));
				maps.add(map("IR", AddressType.Input_Register, base + 4 * DataType.Float_32.ordinal(), DataType.Float_32));
				// Stale is never written, so its read is expected bad; Refused at 65535 would need
				// a second register past the top address, and the hub's exception reply reads bad.
				maps.add(map("Stale", AddressType.Holding_Register, base + 50, DataType.U_Int_16));
				maps.add(map("Refused", AddressType.Holding_Register, 65535, DataType.Int_32));
				String[] written = new String[types.length + 1];
				Data[] values = new Data[written.length];
				for (int i = 0; i < types.length; i++) {
					written[i] = types[i].name();
					values[i] = new Data(VALUES[i]);
				}
				written[types.length] = "Coil";
				values[types.length] = new Data(1);
				String[] read = maps.stream().map(ModbusMapInfo::getName).toArray(String[]::new);

				ModbusTcpLinkConfig config = new ModbusTcpLinkConfig();
				config.setSlaveHostName("127.0.0.1");
				config.setSlavePort(port);
				config.setWordOrder(order);
				config.setValidUpdateTimePeriodSecs(60);
				config.setMappings(maps.toArray(new ModbusMapInfo[0]));
				config.setReadInterval(1);
				config.setWriteInterval(1);
				config.setReadTagsGroupName("MbRead" + order.getIndex());
				config.setWriteTagsGroupName("MbWrite" + order.getIndex());
				config.setReadTags(tags(read));
				config.setWriteTags(tags(written));
				// Values are staged in the write group before the link starts, so its first write
				// cycle sends them.
				LinkRunner.write("MbWrite" + order.getIndex(), written, values);

				try (LinkRunner link = new LinkRunner(config, "mblink" + order.getIndex())) {
					assertTrue(LinkRunner.waitFor(() -> {
						Data[] got = LinkRunner.read("MbRead" + order.getIndex(), read);
						for (int i = 0; i < types.length; i++)
							if (got[i].isBad() || got[i].getDoubleValue() != VALUES[i]) return false;
						// got[8], got[9] and got[10] are Coil, DI and IR, following the eight
						// types.
						return !got[8].isBad() && got[8].getDoubleValue() == 1 && !got[9].isBad() && got[9].getDoubleValue() == 1
								&& !got[10].isBad() && got[10].getDoubleValue() == 1.5;
					}, 15000), order + ": " + Arrays.toString(LinkRunner.read("MbRead" + order.getIndex(), read)));
					Data[] got = LinkRunner.read("MbRead" + order.getIndex(), read);
					assertTrue(got[11].isBad(), "never written, so stale");
					assertTrue(got[12].isBad(), "exception reply");
					// The raw bytes of the Int_32 register pair must match that order's row in
					// INT32_RAW.
					assertArrayEquals(INT32_RAW[order.getIndex()], check.readHoldingRegister(base + 4 * DataType.Int_32.ordinal(), 2), order.name());
					assertTrue(check.readCoil(base, 1)[0]);
				}
			}
			check.disconnect();
		}
	}

	@Test
	void discreteInputsAreReadFromTheServersInputsNotItsCoils() throws Exception {
		SimpleProcessImage image = new SimpleProcessImage();
		// Coils go true, false, true, false and inputs false, true, false, true, so reading inputs
		// from the coil table would invert every D value.
		for (int i = 0; i < 4; i++) {
			image.addDigitalOut(new SimpleDigitalOut(i % 2 == 0));
			image.addDigitalIn(new SimpleDigitalIn(i % 2 == 1));
		}
		int port = ModbusSlaveHubTest.freePort();
		ModbusSlave server = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
		// The process image is registered under unit 1.
		server.addProcessImage(1, image);
		server.open();
		try {
			ArrayList<ModbusMapInfo> maps = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				// Interleaved as C0, D0, C1, D1 and so on, so tag i is a coil for even i and an
				// input for odd i.
				maps.add(map("C" + i, AddressType.Coil, i, DataType.Binary));
				maps.add(map("D" + i, AddressType.Discrete_Input, i, DataType.Binary));
			}
			String[] read = maps.stream().map(ModbusMapInfo::getName).toArray(String[]::new);
			ModbusTcpLinkConfig config = new ModbusTcpLinkConfig();
			config.setSlaveHostName("127.0.0.1");
			config.setSlavePort(port);
			config.setMappings(maps.toArray(new ModbusMapInfo[0]));
			config.setReadInterval(1);
			config.setReadTagsGroupName("MbInputs");
			config.setReadTags(tags(read));
			try (LinkRunner link = new LinkRunner(config, "mbinputs")) {
				assertTrue(LinkRunner.waitFor(() -> {
					Data[] got = LinkRunner.read("MbInputs", read);
					for (int i = 0; i < got.length; i++)
						if (got[i].isBad() || got[i].getDoubleValue() != (i / 2 + i + 1) % 2) return false;
					return true;
				}, 15000), Arrays.toString(LinkRunner.read("MbInputs", read)));
			}
		} finally {
			ModbusSlaveFactory.close(server);
		}
	}

	@Test
	void validateRefusesATagWithoutAMapping() throws Exception {
		ModbusTcpLinkConfig config = new ModbusTcpLinkConfig();
		config.setMappings(new ModbusMapInfo[] {map("Mapped", AddressType.Coil, 0, DataType.Binary)});
		// Passes although the mapping is named Mapped, so validate matches tag names to mappings
		// regardless of case.
		config.setReadTags(tags("MAPPED"));
		config.validate();
		config.setWriteTags(tags("Unmapped"));
		// An unmapped write tag makes validate throw.
		assertThrows(Exception.class, config::validate);
	}
}
