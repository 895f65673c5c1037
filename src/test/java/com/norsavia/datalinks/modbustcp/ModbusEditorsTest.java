/*
 * Drives the Modbus TCP link editor, its read and write pick lists, saving a link file, the slave
 * hub's editor and the Modbus browser through the example frame, checking each against the config
 * or a live hub. Each step sets Swing state on the event thread, then reads the config or the hub
 * from the test thread; pick presses a list button and takes the first offer. Windows left open
 * are disposed after each test.
 */
package com.norsavia.datalinks.modbustcp;

import static com.norsavia.datalinks.SwingSteps.*;
import static com.norsavia.datalinks.modbustcp.ModbusTcpLinkTest.map;
import static com.norsavia.datalinks.modbustcpslave.ModbusSlaveHubTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.DataType;
import com.norsavia.datalinks.modbustcp.browser.ModbusBrowser;
import com.norsavia.datalinks.modbustcpslave.ModbusSlaveConfigEditor;
import com.norsavia.datalinks.modbustcpslave.ModbusSlaveServerConfig;
import com.norsavia.datalinks.ui.TagListBrowserDialog;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ModbusEditorsTest {

	/**
	 * Looks up the named text field with field and sets its text on the event thread, waiting
	 * until that is done.
	 */
	static void text(Object owner, String name, String value) throws Exception {
		JTextField tf = field(owner, name);
		SwingUtilities.invokeAndWait(() -> tf.setText(value));
	}

	/**
	 * Opens the example frame for any link config on the event thread; the link file is linkName
	 * plus .link under the link directory.
	 */
	static JFrame open(Object config, String linkName) throws Exception {
		return onEdt(() -> LinkAdminExample.open((com.norsavia.datalinks.IDataLinkConfig) config,
				new File(PlatformSettings.GetLinkDirectory(), linkName + ".link")));
	}

	/** Presses the example's button, returns the names the pick list offers and approves the first. */
	static List<String> pick(JFrame frame, String button) throws Exception {
		// The press is queued, and waitForWindow then waits for the list dialog; the offered names
		// are read before the first entry is selected and OK pressed.
		clickLater(frame.getContentPane(), button);
		TagListBrowserDialog dialog = waitForWindow(TagListBrowserDialog.class);
		JList<?> list = find(dialog.getContentPane(), JList.class);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			names.add(((LinkTagInfo) list.getModel().getElementAt(i)).getLinkTagName());
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		onEdt(() -> click(dialog.getContentPane(), "OK"));
		return names;
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposes every window, including dialogs a failed test left open, on the event thread.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	@Test
	void editorsApplyTheirFieldsPickListsOfferMappingsAndBrowserReadsAndWritesTheHub() throws Exception {
		ModbusTcpLinkConfig config = new ModbusTcpLinkConfig();
		// Four mappings, one per address type; HR is already a read tag.
		config.setMappings(new ModbusMapInfo[] {map("HR", AddressType.Holding_Register, 0, DataType.Int_32),
				map("IR", AddressType.Input_Register, 2, DataType.U_Int_16), map("DI", AddressType.Discrete_Input, 0, DataType.Binary),
				map("C", AddressType.Coil, 1, DataType.Binary)});
		config.setReadTags(new LinkTagInfo[] {new LinkTagInfo("HR")});
		// nanoTime makes the link path new each run, so the file loaded after Save can only be the
		// one this test wrote.
		String linkName = "new" + System.nanoTime() + "/mbeditor";
		JFrame frame = open(config, linkName);
		// The read list offers the mappings not yet read, IR, DI and C; IR, the first, is taken,
		// giving two read tags.
		assertEquals(List.of("IR", "DI", "C"), pick(frame, "Read tags…"));
		// Write lists offer only holding registers and coils: HR and C first, then only C once HR
		// is taken.
		assertEquals(List.of("HR", "C"), pick(frame, "Write tags…"));
		assertEquals(List.of("C"), pick(frame, "Write tags…"));
		assertEquals(2, config.getReadTags().length);

		ModbusTcpLinkEditor editor = find(frame.getContentPane(), ModbusTcpLinkEditor.class);
		text(editor, "hostTF", "127.0.0.1");
		text(editor, "portTF", "1502");
		text(editor, "slaveIdTF", "7");
		text(editor, "timeoutTF", "2500");
		text(editor, "validPeriodTF", "30");
		JComboBox<?> order = field(editor, "wordOrderCB");
		JCheckBox zeroBased = field(editor, "zeroBasedCB");
		JTable table = field(editor, "mappingsTable");
		SwingUtilities.invokeAndWait(() -> {
			order.setSelectedItem(ModbusTcpLinkConfig.WordOrder.GH_EF_CD_AB);
			zeroBased.setSelected(false);
			// Rows 1 and 2 are IR and DI; removing them leaves HR and C, then Add appends row 2,
			// filled in next.
			table.setRowSelectionInterval(1, 2);
		});
		onEdt(() -> click(editor, "Remove"));
		onEdt(() -> click(editor, "Add"));
		SwingUtilities.invokeAndWait(() -> {
			table.setValueAt("New", 2, 0);
			table.setValueAt(AddressType.Coil, 2, 1);
			table.setValueAt(12, 2, 2);
			table.setValueAt(DataType.Float_64, 2, 3);
		});
		// New is a coil, so it is writable, and HR and C are already write tags; pressing the
		// button also applies the editor, as the config checks that follow show.
		assertEquals(List.of("New"), pick(frame, "Write tags…"));
		assertEquals("127.0.0.1", config.getSlaveHostName());
		assertEquals(1502, config.getSlavePort());
		assertEquals(7, config.getSlaveId());
		assertEquals(2500, config.getConnectionTimeout());
		assertEquals(30, config.getValidUpdateTimePeriodSecs());
		assertEquals(ModbusTcpLinkConfig.WordOrder.GH_EF_CD_AB, config.getWordOrder());
		assertFalse(config.isAddressIsZeroBased());
		ModbusMapInfo[] maps = config.getMappings();
		assertEquals("HR C New", maps[0].getName() + " " + maps[1].getName() + " " + maps[2].getName());
		assertEquals(AddressType.Coil, maps[2].getAddressType());
		assertEquals(12, maps[2].getAddress());
		assertEquals(DataType.Float_64, maps[2].getDataType());
		// answerMessage closes the message Save shows; loading the file back shows the port was
		// written.
		answerMessage(() -> click(frame.getContentPane(), "Save"));
		assertEquals(1502, ((ModbusTcpLinkConfig) AbstractDataLinkConfig.load(new File(PlatformSettings.GetLinkDirectory(), linkName + ".link"))).getSlavePort());
		text(editor, "portTF", "x");
		// A non-numeric port is refused and the config keeps 1502.
		SwingUtilities.invokeAndWait(() -> assertFalse(editor.applyChanges()));
		assertEquals(1502, config.getSlavePort());

		// The hub's port is read from its config so the browser can connect to it.
		try (LinkRunner hub = startHub("mbeditorhub", false)) {
			int port = ((ModbusSlaveServerConfig) hub.config).getPort();
			ModbusSlaveServerConfig hubConfig = new ModbusSlaveServerConfig();
			// A second, unsaved hub config is edited only to check its editor; it is never
			// started.
			JFrame hubFrame = open(hubConfig, "mbeditorhub2");
			ModbusSlaveConfigEditor hubEditor = find(hubFrame.getContentPane(), ModbusSlaveConfigEditor.class);
			text(hubEditor, "portTF", "1503");
			JCheckBox diagnostic = field(hubEditor, "diagnosticCB");
			SwingUtilities.invokeAndWait(() -> {
				diagnostic.setSelected(true);
				assertTrue(hubEditor.applyChanges());
			});
			assertEquals(1503, hubConfig.getPort());
			assertTrue(hubConfig.isDiagnosticMode());

			onEdt(() -> click(hubEditor, "+"));
			ModbusBrowser browser = waitForWindow(ModbusBrowser.class);
			text(browser, "hostTF", "127.0.0.1");
			text(browser, "portTF", "" + port);
			// After Connect the same button reads Disconnect and must lie wholly inside its parent
			// after validate, with its bounds as the failure message.
			AbstractButton connect = onEdt(() -> click(browser.getContentPane(), "Connect"));
			onEdt(() -> {
				browser.validate();
				assertEquals("Disconnect", connect.getText());
				assertTrue(isWhole(connect), connect.getBounds() + " in " + connect.getParent().getSize());
				return null;
			});
			JComboBox<?> type = field(browser, "typeCB");
			SwingUtilities.invokeAndWait(() -> type.setSelectedItem("Holding Registers"));
			// 4660 is 0x1234, so register 5 must hold the bytes 0x12 0x34 when read back through a
			// separate master.
			text(browser, "writeAddressTF", "5");
			text(browser, "writeValueTF", "4660");
			onEdt(() -> click(browser.getContentPane(), "Write"));
			ModbusTcpMaster check = master(port);
			assertArrayEquals(new byte[] {0x12, 0x34}, check.readHoldingRegister(5, 1));
			// Coil 9 is set from outside the browser, so reading two coils from 8 must show 0 then
			// 1.
			check.writeCoil(9, new boolean[] {true});
			check.disconnect();
			SwingUtilities.invokeAndWait(() -> type.setSelectedItem("Coils"));
			text(browser, "addressTF", "8");
			text(browser, "countTF", "2");
			onEdt(() -> click(browser.getContentPane(), "Read"));
			JTable values = field(browser, "valuesTable");
			// One row per address: address in column 0, value in column 1.
			assertEquals("8 0 9 1", values.getValueAt(0, 0) + " " + values.getValueAt(0, 1) + " " + values.getValueAt(1, 0) + " " + values.getValueAt(1, 1));
			onEdt(() -> click(browser.getContentPane(), "Disconnect"));
			// Disconnect clears the browser's master field.
			assertNull(field(browser, "master"));
		}
	}
}
