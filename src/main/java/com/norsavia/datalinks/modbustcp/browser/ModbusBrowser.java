/*
 * Standalone window that talks to one Modbus TCP slave through a ModbusTcpMaster held in master.
 * The Connect button creates and connects the master, and the same button then disconnects it.
 * Read and Write check master first and report "Not connected" when it is null. The type combo box
 * drives both actions: its index picks the read function and limits writes to coils and holding
 * registers. Register data comes back as bytes and is turned into values, two bytes per register,
 * with ModbusDataUtils. Closing the window disposes it, which disconnects.
 */
package com.norsavia.datalinks.modbustcp.browser;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;

import javax.swing.table.DefaultTableModel;

/**
 * Window for looking at a Modbus TCP slave by hand: connects as a master, reads coils, discrete
 * inputs, holding or input registers from an address, and writes one coil or holding register.
 * Errors are shown in the status line.
 */
public class ModbusBrowser extends javax.swing.JFrame {

    /**
     * Order matters. The read and write code treat index 0 as coils, 1 as discrete inputs, 2 as
     * holding registers and 3 as input registers, and the status messages take the lower-cased
     * name from here.
     */
    private static final String[] TYPES = {"Coils", "Discrete Inputs", "Holding Registers", "Input Registers"};

    /**
     * Creates new form ModbusBrowser
     */
    public ModbusBrowser() {
        initComponents();
        // Disposing on close is what fires windowClosed below; if closing only hid the window, the
        // master would stay connected.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                disconnect();
            }
        });
        pack();
    }

    /**
     * Null exactly when not connected: it is set only after connect succeeds and cleared by
     * disconnect.
     */
    ModbusTcpMaster master = null;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        hostL = new javax.swing.JLabel("Host :");
        hostTF = new javax.swing.JTextField("localhost", 12);
        portL = new javax.swing.JLabel("Port :");
        portTF = new javax.swing.JTextField("502", 5);
        unitL = new javax.swing.JLabel("Unit Id :");
        unitTF = new javax.swing.JTextField("1", 3);
        connectB = new javax.swing.JButton("Connect");
        // Sized for the longer label, so the button does not change width when its text switches
        // between Connect and Disconnect.
        connectB.setPreferredSize(new javax.swing.JButton("Disconnect").getPreferredSize());
        typeCB = new javax.swing.JComboBox<>(TYPES);
        addressL = new javax.swing.JLabel("Address :");
        addressTF = new javax.swing.JTextField("0", 5);
        countL = new javax.swing.JLabel("Count :");
        countTF = new javax.swing.JTextField("10", 4);
        readB = new javax.swing.JButton("Read");
        valuesTable = new javax.swing.JTable();
        writeAddressL = new javax.swing.JLabel("Write Address :");
        writeAddressTF = new javax.swing.JTextField("0", 5);
        writeValueL = new javax.swing.JLabel("Value :");
        writeValueTF = new javax.swing.JTextField("0", 8);
        writeB = new javax.swing.JButton("Write");
        statusL = new javax.swing.JLabel("Not connected");

        setTitle("Modbus TCP Browser");

        connectB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectBActionPerformed(evt);
            }
        });
        readB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                readBActionPerformed(evt);
            }
        });
        writeB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                writeBActionPerformed(evt);
            }
        });

        // Read results are for display only, so no cell can be edited.
        valuesModel = new DefaultTableModel(new Object[0][], new String[] {"Address", "Value", "Hex"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        valuesTable.setModel(valuesModel);

        javax.swing.JPanel connectPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        connectPanel.add(hostL);
        connectPanel.add(hostTF);
        connectPanel.add(portL);
        connectPanel.add(portTF);
        connectPanel.add(unitL);
        connectPanel.add(unitTF);
        connectPanel.add(connectB);

        javax.swing.JPanel readPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        readPanel.add(typeCB);
        readPanel.add(addressL);
        readPanel.add(addressTF);
        readPanel.add(countL);
        readPanel.add(countTF);
        readPanel.add(readB);

        // The connection row sits above the read row. At the bottom, the write row sits above the
        // status line.
        javax.swing.JPanel topPanel = new javax.swing.JPanel(new java.awt.GridLayout(2, 1));
        topPanel.add(connectPanel);
        topPanel.add(readPanel);

        javax.swing.JPanel writePanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        writePanel.add(writeAddressL);
        writePanel.add(writeAddressTF);
        writePanel.add(writeValueL);
        writePanel.add(writeValueTF);
        writePanel.add(writeB);

        javax.swing.JPanel bottomPanel = new javax.swing.JPanel(new java.awt.GridLayout(2, 1));
        bottomPanel.add(writePanel);
        bottomPanel.add(statusL);

        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(valuesTable);
        scrollPane.setPreferredSize(new java.awt.Dimension(480, 240));

        getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);
        getContentPane().add(scrollPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Connects with the entered host, port and unit id, or disconnects when connected.
     */
    private void connectBActionPerformed(java.awt.event.ActionEvent evt) {
        if (master != null) {
            disconnect();
            return;
        }
        try {
            // The unit id is narrowed to a byte, so 200 becomes -56 with the same low eight bits.
            // A non-numeric port or unit id throws before any connection is tried.
            ModbusTcpMaster newMaster = new ModbusTcpMaster(hostTF.getText().trim(), Integer.parseInt(portTF.getText().trim()),
                    (byte) Integer.parseInt(unitTF.getText().trim()), 5000);
            newMaster.connect();
            // Assigned only after connect returns, so a failed attempt leaves master null and the
            // button still offers Connect.
            master = newMaster;
            connectB.setText("Disconnect");
            statusL.setText("Connected to " + hostTF.getText().trim() + ":" + portTF.getText().trim());
        } catch (Exception ex) {
            statusL.setText("Error connecting: " + ex.getMessage());
        }
    }

    /**
     * Resets the button and status even when nothing was connected, because closing the window
     * calls this in any state.
     */
    private void disconnect() {
        if (master != null) {
            master.disconnect();
        }
        master = null;
        connectB.setText("Connect");
        statusL.setText("Not connected");
    }

    /**
     * Reads count items of the chosen type from the address into the table, one row per item.
     */
    private void readBActionPerformed(java.awt.event.ActionEvent evt) {
        if (master == null) {
            statusL.setText("Not connected");
            return;
        }
        try {
            int address = Integer.parseInt(addressTF.getText().trim());
            int count = Integer.parseInt(countTF.getText().trim());
            // The table is cleared before the read, so a failed read leaves it empty rather than
            // showing stale values.
            valuesModel.setRowCount(0);
            int type = typeCB.getSelectedIndex();
            if (type < 2) {
                // Indexes 0 and 1 are the bit types. Each returned boolean becomes one row, shown
                // as 1 or 0 in both value columns.
                boolean[] bits = type == 0 ? master.readCoil(address, count) : master.readDiscreteInput(address, count);
                for (int i = 0; i < bits.length; i++) {
                    valuesModel.addRow(new Object[] {address + i, bits[i] ? "1" : "0", bits[i] ? "01" : "00"});
                }
            } else {
                byte[] data = type == 2 ? master.readHoldingRegister(address, count) : master.readInputRegister(address, count);
                // Each register is two bytes: address 100 with count 3 gives rows 100, 101 and 102
                // from bytes 0-1, 2-3 and 4-5. The number of rows follows count, not the length of
                // data.
                for (int i = 0; i < count; i++) {
                    valuesModel.addRow(new Object[] {address + i, "" + ModbusDataUtils.bytesToUnsignedShort(data, i * 2),
                        ModbusDataUtils.bytesToString(data, i * 2, 2)});
                }
            }
            // The message reports the requested count.
            statusL.setText("Read " + count + " " + TYPES[type].toLowerCase() + " from " + address);
        } catch (Exception ex) {
            statusL.setText("Error reading: " + ex.getMessage());
        }
    }

    /**
     * Writes the value to one coil (non-zero is on) or one holding register (0 to 65535 or -32768
     * to -1), as the chosen type says.
     */
    private void writeBActionPerformed(java.awt.event.ActionEvent evt) {
        if (master == null) {
            statusL.setText("Not connected");
            return;
        }
        try {
            int address = Integer.parseInt(writeAddressTF.getText().trim());
            int value = Integer.parseInt(writeValueTF.getText().trim());
            // Only coils (index 0) and holding registers (index 2) can be written; the other types
            // return after showing a message.
            if (typeCB.getSelectedIndex() == 0) {
                // Writes a single coil, and any non-zero value turns it on.
                master.writeCoil(address, new boolean[] {value != 0});
            } else if (typeCB.getSelectedIndex() == 2) {
                // Writes one holding register, from the two bytes unsignedShortToBytes makes of
                // the value.
                master.writeHoldingregister(address, ModbusDataUtils.unsignedShortToBytes(value));
            } else {
                statusL.setText("Only coils and holding registers can be written");
                return;
            }
            statusL.setText("Wrote " + value + " to " + TYPES[typeCB.getSelectedIndex()].toLowerCase() + " address " + address);
        } catch (Exception ex) {
            statusL.setText("Error writing: " + ex.getMessage());
        }
    }

    // Variables declaration
    private javax.swing.JLabel addressL;
    private javax.swing.JTextField addressTF;
    private javax.swing.JButton connectB;
    private javax.swing.JLabel countL;
    private javax.swing.JTextField countTF;
    private javax.swing.JLabel hostL;
    private javax.swing.JTextField hostTF;
    private javax.swing.JLabel portL;
    private javax.swing.JTextField portTF;
    private javax.swing.JButton readB;
    private javax.swing.JLabel statusL;
    private javax.swing.JComboBox<String> typeCB;
    private javax.swing.JLabel unitL;
    private javax.swing.JTextField unitTF;
    private DefaultTableModel valuesModel;
    private javax.swing.JTable valuesTable;
    private javax.swing.JLabel writeAddressL;
    private javax.swing.JTextField writeAddressTF;
    private javax.swing.JButton writeB;
    private javax.swing.JLabel writeValueL;
    private javax.swing.JTextField writeValueTF;
    // End of variables declaration
}
