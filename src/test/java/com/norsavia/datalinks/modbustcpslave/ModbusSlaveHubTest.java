/*
 * Exercises a Modbus TCP slave hub run in-process by `LinkRunner`. The tests cover the hub's own
 * program stopping at the licence check, every supported function code, the diagnostic window's
 * view of remote masters, port release on close, and a diagnostic client that never reads.
 * `startHub` puts each hub on a fresh port and returns only once a master can connect. Tests then
 * talk to it either through `master`, which retries until connected, or through `call`, which
 * hand-builds one request on a raw socket so the peer can be bound to another loopback address. No
 * state is shared between tests beyond the windows, which are disposed after each one.
 */
package com.norsavia.datalinks.modbustcpslave;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.DataLinkApplication;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;

import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ModbusSlaveHubTest {

	/**
	 * Lets the system pick an ephemeral port by binding port 0, then closes the socket at once so
	 * the hub can bind that port number itself.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A hub behind the licence check on a free port, answering on 127.0.0.1. */
	public static LinkRunner startHub(String name, boolean diagnostics) throws Exception {
		ModbusSlaveServerConfig config = new ModbusSlaveServerConfig();
		config.setPort(freePort());
		config.setDiagnosticMode(diagnostics);
		LinkRunner hub = new LinkRunner(config, name);
		// One connect and disconnect makes `startHub` return only once the hub is accepting,
		// because `master` keeps retrying until then.
		master(config.getPort()).disconnect();
		return hub;
	}

	public static ModbusTcpMaster master(int port) throws Exception {
		ModbusTcpMaster master = new ModbusTcpMaster("127.0.0.1", port, (byte) 1, 5000);
		// Tries up to 102 times, 100 ms apart (about ten seconds), and rethrows the last connect
		// failure after that.
		for (int i = 0; ; i++) {
			try {
				master.connect();
				return master;
			} catch (Exception ex) {
				if (i > 100) throw ex;
				Thread.sleep(100);
			}
		}
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Runs on the event thread and disposes every window, so a frame or diagnostic window
		// opened by one test cannot be found by the next test's window lookups.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	@Test
	void hubStartsFromItsLinkFileAndServesEveryFunction() throws Exception {
		// The program on a hub link file ends at the licence check.
		ModbusSlaveServerConfig config = new ModbusSlaveServerConfig();
		config.setPort(freePort());
		File linkFile = new File(PlatformSettings.GetLinkDirectory(), "hubstart.linkj");
		config.saveLinkFiles(linkFile);
		// Starts the link application in a separate JVM with this test's class path and home
		// directory, merging stderr into stdout so the licence message is captured whichever
		// stream it goes to.
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dgriffin.home=" + PlatformSettings.GetHomeDirectory(), "-cp", System.getProperty("java.class.path"),
				DataLinkApplication.class.getName(), linkFile.getPath()).redirectErrorStream(true).start();
		boolean ended = program.waitFor(60, TimeUnit.SECONDS);
		// The output is read only when the process ended within 60 seconds; otherwise the empty
		// string makes the `contains` assertion fail with no output shown.
		String output = ended ? new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		program.destroyForcibly();
		assertTrue(output.contains("License expired"), output);
		assertEquals(1, program.exitValue());

		try (LinkRunner hub = startHub("hubfunctions", false)) {
			ModbusTcpMaster m = master(((ModbusSlaveServerConfig) hub.config).getPort());
			m.writeCoil(10, new boolean[] {true});                                 // 5
			m.writeCoil(20, new boolean[] {true, false, true});                    // 15
			assertArrayEquals(new boolean[] {true, false, true}, m.readCoil(20, 3)); // 1
			// Coil 10, written just above, reads back as discrete input 10, so coils and discrete
			// inputs share one table in the hub.
			assertArrayEquals(new boolean[] {true}, m.readDiscreteInput(10, 1));  // 2
			m.writeHoldingregister(100, new byte[] {0x12, 0x34});                  // 6
			m.writeHoldingregister(101, new byte[] {1, 2, 3, 4});                  // 16
			// Register 100 holds 0x1234 and registers 101–102 hold the four bytes written at 101,
			// so reading three registers from 100 returns all six bytes in address order.
			assertArrayEquals(new byte[] {0x12, 0x34, 1, 2, 3, 4}, m.readHoldingRegister(100, 3)); // 3
			// Input register 102 returns the second word written to the holding registers, so
			// input registers mirror the holding registers.
			assertArrayEquals(new byte[] {3, 4}, m.readInputRegister(102, 1));     // 4
			// The status bits mark which addresses were ever written, not their values: coils
			// 20–22 were written (coil 21 with false) and coil 23 was not, giving true, true,
			// true, false.
			assertArrayEquals(new boolean[] {true, true, true, false}, m.readCoilStatus(20, 4, 60)); // 33
			// Across registers 99–103, only 100–102 were written, so the status pattern is false,
			// three trues, false.
			assertArrayEquals(new boolean[] {false, true, true, true, false}, m.readHoldingRegisterStatus(99, 5, 60)); // 35
			// The last address, 65535, must work on its own, and a two-register write at 65534
			// must reach it without wrapping or being refused.
			m.writeHoldingregister(65535, new byte[] {5, 6});
			assertArrayEquals(new byte[] {5, 6}, m.readHoldingRegister(65535, 1));
			assertArrayEquals(new boolean[] {true}, m.readHoldingRegisterStatus(65535, 1, 60));
			m.writeHoldingregister(65534, new byte[] {7, 8, 9, 10});
			assertArrayEquals(new byte[] {7, 8, 9, 10}, m.readHoldingRegister(65534, 2));
			m.disconnect();
		}
	}

	@Test
	void diagnosticWindowShowsARemoteMastersReadsAndWrites() throws Exception {
		File socketId = DiagnosticServer.getSocketIdFile("diaghub");
		// Removing any old socket-id file means the `waitFor` below only succeeds on the file this
		// hub writes.
		socketId.delete();
		try (LinkRunner hub = startHub("diaghub", true)) {
			int port = ((ModbusSlaveServerConfig) hub.config).getPort();
			assertTrue(LinkRunner.waitFor(socketId::exists, 10000));
			new ProcessManagerInterface("test").startApplication(PlatformSettings.GetDataLinkFileFromName("diaghub"));
			SwingUtilities.invokeAndWait(() -> LinkAdminExample.open(hub.config, new File(PlatformSettings.GetLinkDirectory(), "diaghub.link")));
			Window frame = waitForWindow(javax.swing.JFrame.class);
			// `clickLater` is used because the click opens a window, and `waitForWindow` then
			// picks that window up.
			clickLater(frame, "View Diagnostics");
			DiagnosticWindow diag = waitForWindow(DiagnosticWindow.class);

			ModbusTcpMaster local = master(port);
			local.writeCoil(8, new boolean[] {true});
			try (Socket remote = new Socket()) {
				remote.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
				remote.connect(new InetSocketAddress("127.0.0.1", port), 5000);
				// Function 5 with value 0xFF00 switches coil 7 on; the echoed reply PDU starts
				// with the function code 5.
				assertEquals(5, call(remote, 5, 7, 0xFF00)[0]);
				// Reading two registers from address 3 returns a byte count of 4 in the second PDU
				// byte.
				assertEquals(4, call(remote, 3, 3, 2)[1]);
				JList<?> masters = find(diag, JList.class);
				JTextArea events = find(diag, JTextArea.class);
				assertTrue(LinkRunner.waitFor(() -> masters.getModel().getSize() == 1 && "127.0.0.2".equals(masters.getModel().getElementAt(0))
						&& events.getText().contains("127.0.0.2 Write coils at 7 x1: 1") && events.getText().contains("127.0.0.2 Read registers at 3 x2: 0 0"), 10000),
						events.getText());
				assertFalse(events.getText().contains("at 8"));
			}
			local.disconnect();
			SwingUtilities.invokeAndWait(diag::dispose);
			// Disposing the diagnostic window must close its socket to the hub within five
			// seconds.
			assertTrue(LinkRunner.waitFor(diag.socket::isClosed, 5000));
		}
	}

	@Test
	void stoppingTheHubFreesItsPortAndDropsItsMasters() throws Exception {
		LinkRunner hub = startHub("hubstop", false);
		int port = ((ModbusSlaveServerConfig) hub.config).getPort();
		ModbusTcpMaster m = master(port);
		m.writeCoil(3, new boolean[] {true});
		hub.close();
		// After `close`, the already-connected master's next request fails, so the hub drops open
		// connections and not just the listener.
		assertThrows(IOException.class, () -> m.readCoil(3, 1));
		// Binding the same port again would throw if the hub still held it.
		new ServerSocket(port).close();
	}

	@Test
	void aDiagnosticClientThatReadsNothingDoesNotStopTheMasters() throws Exception {
		File socketId = DiagnosticServer.getSocketIdFile("stallhub");
		socketId.delete();
		try (LinkRunner hub = startHub("stallhub", true); Socket diag = new Socket(); Socket remote = new Socket()) {
			assertTrue(LinkRunner.waitFor(() -> Integer.parseInt(new String(java.nio.file.Files.readAllBytes(socketId.toPath()))) > 0, 10000));
			// A 1 KB receive buffer on a client that never reads lets the hub's diagnostic output
			// back up quickly; the 20 000 requests below must still be answered.
			diag.setReceiveBufferSize(1024);
			diag.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(new String(java.nio.file.Files.readAllBytes(socketId.toPath())))));
			// Sending the link name completes the diagnostic client's handshake, after which the
			// client reads nothing.
			new DataOutputStream(diag.getOutputStream()).writeUTF("stallhub");
			remote.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
			remote.connect(new InetSocketAddress("127.0.0.1", ((ModbusSlaveServerConfig) hub.config).getPort()), 5000);
			remote.setSoTimeout(5000);
			for (int i = 0; i < 20000; i++)
				assertEquals(250, call(remote, 3, 0, 125)[1] & 0xFF, "request " + i);
		}
	}

	/** One request of a master by hand; returns the reply PDU. */
	static byte[] call(Socket s, int function, int... words) throws Exception {
		// The 7-byte MBAP header plus the function byte make 8 bytes, followed by two bytes per
		// word. For example, `call(s, 3, 0, 125)` builds a 12-byte frame.
		byte[] adu = new byte[8 + words.length * 2];
		// The transaction and protocol ids stay zero, and only the low byte of the length is set.
		// The length counts the unit id, the function and the data: 2 + 2 × words.
		adu[5] = (byte) (2 + words.length * 2);
		adu[6] = 1;
		adu[7] = (byte) function;
		for (int i = 0; i < words.length; i++)
			ModbusDataUtils.unsignedShortToBytes(words[i], adu, 8 + i * 2);
		s.getOutputStream().write(adu);
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] header = new byte[7];
		in.readFully(header);
		// The length field in reply header bytes 4–5 includes the unit id byte, which is already
		// part of the 7-byte header, so the PDU is one byte shorter than that length.
		byte[] pdu = new byte[ModbusDataUtils.bytesToUnsignedShort(header, 4) - 1];
		in.readFully(pdu);
		return pdu;
	}
}
