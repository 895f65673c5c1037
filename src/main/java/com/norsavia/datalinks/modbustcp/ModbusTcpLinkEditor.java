/*
 * Swing form that edits a ModbusTcpLinkConfig in place. The constructor fills the fields and
 * builds a MappingsTableModel from clones of the config's mappings; Add and Remove change only
 * that model. applyChanges is the single point where anything is written. It first commits any
 * open table cell, then parses the four numeric fields, and only when all of them parse does it
 * copy every field and the model's mappings into the config. A false return tells the caller to
 * stay on the form.
 */
package com.norsavia.datalinks.modbustcp;

import com.norsavia.datalinks.ui.IDataLinkEditor;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Editor panel for a Modbus TCP link: the slave connection, word order, address base, freshness
 * period and the tag mappings. The table edits copies of the mappings; the edits reach the config
 * only when applyChanges succeeds.
 */
public class ModbusTcpLinkEditor extends javax.swing.JPanel implements IDataLinkEditor {

    /**
     * Creates new form ModbusTcpLinkEditor
     *
     * @param config the Modbus TCP link configuration to edit
     */
    public ModbusTcpLinkEditor(ModbusTcpLinkConfig config) {
        // initComponents must run first, because every field filled below is created there.
        initComponents();
        this.config = config;
        hostTF.setText(config.getSlaveHostName());
        // Numbers are shown as plain decimal text, and applyChanges parses them back with
        // Integer.parseInt.
        portTF.setText("" + config.getSlavePort());
        slaveIdTF.setText("" + config.getSlaveId());
        // This selects correctly because the combo box was filled from WordOrder.values(), so the
        // config's value is one of its items.
        wordOrderCB.setSelectedItem(config.getWordOrder());
        timeoutTF.setText("" + config.getConnectionTimeout());
        zeroBasedCB.setSelected(config.isAddressIsZeroBased());
        validPeriodTF.setText("" + config.getValidUpdateTimePeriodSecs());
        // The model holds its own copies, so table edits stay out of the config until
        // applyChanges.
        tableModel = new MappingsTableModel(config.getMappings());
        mappingsTable.setModel(tableModel);
        // Address type and data type cells are edited with drop-downs of every enum value, so
        // setValueAt receives an enum for columns 1 and 3. Columns 0 and 2 use JTable's default
        // editors for the String and Integer classes the model reports.
        mappingsTable.getColumnModel().getColumn(1).setCellEditor(new javax.swing.DefaultCellEditor(new javax.swing.JComboBox<>(ModbusMapInfo.AddressType.values())));
        mappingsTable.getColumnModel().getColumn(3).setCellEditor(new javax.swing.DefaultCellEditor(new javax.swing.JComboBox<>(ModbusMapInfo.DataType.values())));
    }

    /**
     * The config that applyChanges writes into.
     */
    ModbusTcpLinkConfig config;
    /**
     * Created in the constructor after initComponents, and set there as the table's model.
     */
    MappingsTableModel tableModel;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        hostL = new javax.swing.JLabel();
        hostTF = new javax.swing.JTextField();
        portL = new javax.swing.JLabel();
        portTF = new javax.swing.JTextField();
        slaveIdL = new javax.swing.JLabel();
        slaveIdTF = new javax.swing.JTextField();
        wordOrderL = new javax.swing.JLabel();
        wordOrderCB = new javax.swing.JComboBox<>(ModbusTcpLinkConfig.WordOrder.values());
        timeoutL = new javax.swing.JLabel();
        timeoutTF = new javax.swing.JTextField();
        zeroBasedCB = new javax.swing.JCheckBox();
        validPeriodL = new javax.swing.JLabel();
        validPeriodTF = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        mappingsTable = new javax.swing.JTable();
        addB = new javax.swing.JButton();
        removeB = new javax.swing.JButton();

        hostL.setText("Slave Host :");

        portL.setText("Port :");

        slaveIdL.setText("Slave Id :");

        wordOrderL.setText("Word Order :");

        timeoutL.setText("Connection Timeout (ms) :");

        zeroBasedCB.setText("Addresses are zero based");

        validPeriodL.setText("Valid Update Period (seconds, 0 = off) :");

        jScrollPane1.setViewportView(mappingsTable);

        addB.setText("Add");
        addB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addBActionPerformed(evt);
            }
        });

        removeB.setText("Remove");
        removeB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Automatic gaps replace explicit spacing, so components are listed directly one after
        // another.
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // The form has four rows: connection fields; word order and timeout; address base and
        // valid period; then the table, which stretches in both directions, with the buttons
        // aligned right below it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(hostL)
                .addComponent(hostTF, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addComponent(portL)
                .addComponent(portTF, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(slaveIdL)
                .addComponent(slaveIdTF, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(wordOrderL)
                .addComponent(wordOrderCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(timeoutL)
                .addComponent(timeoutTF, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(zeroBasedCB)
                .addComponent(validPeriodL)
                .addComponent(validPeriodTF, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(addB)
                .addComponent(removeB))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(hostL)
                .addComponent(hostTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(portL)
                .addComponent(portTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(slaveIdL)
                .addComponent(slaveIdTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(wordOrderL)
                .addComponent(wordOrderCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(timeoutL)
                .addComponent(timeoutTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(zeroBasedCB)
                .addComponent(validPeriodL)
                .addComponent(validPeriodTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(addB)
                .addComponent(removeB))
        );
    }

    /**
     * Adds a mapping with the ModbusMapInfo defaults and a name the user then edits in the table.
     */
    private void addBActionPerformed(java.awt.event.ActionEvent evt) {
        ModbusMapInfo map = new ModbusMapInfo();
        // The name comes from the row count, so three rows give Tag4. It is not checked against
        // existing names: after removing one of Tag1 to Tag3, the next new row is named Tag3
        // again.
        map.setName("Tag" + (tableModel.getRowCount() + 1));
        tableModel.add(map);
    }

    /**
     * Removes the selected rows.
     */
    private void removeBActionPerformed(java.awt.event.ActionEvent evt) {
        // An open cell editor is cancelled, not committed, so its value cannot be written into a
        // row index that is about to disappear or shift.
        if (mappingsTable.isEditing()) {
            mappingsTable.getCellEditor().cancelCellEditing();
        }
        int[] rows = mappingsTable.getSelectedRows();
        // Rows come back in ascending order and are removed from the last one. For selected rows 1
        // and 3, row 3 goes first, so index 1 still means the same mapping; going upward would
        // make index 3 point at the old row 4.
        for (int i = rows.length - 1; i >= 0; i--) {
            tableModel.remove(rows[i]);
        }
    }

    /**
     * Parses every number before writing anything, so a false return leaves the config unchanged.
     */
    @Override
    public boolean applyChanges() {
        // Commits a cell that is still being edited. stopCellEditing returns false when the editor
        // rejects its text, such as letters in the Address column, and then nothing is applied.
        if (mappingsTable.isEditing() && !mappingsTable.getCellEditor().stopCellEditing()) {
            return false;
        }
        try {
            // All four numbers are parsed here, before any setter runs, so a NumberFormatException
            // on the last field still leaves the config untouched.
            int port = Integer.parseInt(portTF.getText().trim());
            int slaveId = Integer.parseInt(slaveIdTF.getText().trim());
            int timeout = Integer.parseInt(timeoutTF.getText().trim());
            int validPeriod = Integer.parseInt(validPeriodTF.getText().trim());
            // The host name is stored trimmed and is not checked, so it may be empty.
            config.setSlaveHostName(hostTF.getText().trim());
            config.setSlavePort(port);
            config.setSlaveId(slaveId);
            config.setWordOrder((ModbusTcpLinkConfig.WordOrder) wordOrderCB.getSelectedItem());
            config.setConnectionTimeout(timeout);
            config.setAddressIsZeroBased(zeroBasedCB.isSelected());
            config.setValidUpdateTimePeriodSecs(validPeriod);
            // The config receives the model's current mapping objects in table order, including
            // rows added and edited since the form opened.
            config.setMappings(tableModel.getMappings());
            return true;
        }
        catch (Exception ex) {
            // No message is shown here; the fields keep their text so the user can correct it.
            return false;
        }
    }

    /**
     * One row per mapping: name, address type, address and data type, all editable.
     */
    static class MappingsTableModel extends AbstractTableModel {
        /**
         * COLUMNS and CLASSES are index-matched with the cases of getValueAt and setValueAt, so a
         * new column needs an entry in all four places.
         */
        private static final String[] COLUMNS = {"Name", "Address Type", "Address", "Data Type"};
        private static final Class<?>[] CLASSES = {String.class, ModbusMapInfo.AddressType.class, Integer.class, ModbusMapInfo.DataType.class};
        /**
         * Row i of the table is element i of this list. The table sets no row sorter, so the
         * selected indices Remove uses match this list directly.
         */
        private final ArrayList<ModbusMapInfo> rows = new ArrayList<ModbusMapInfo>();

        MappingsTableModel(ModbusMapInfo[] mappings) {
            for (ModbusMapInfo map : mappings) {
                try {
                    // Each mapping is cloned so that table edits do not change the config's
                    // objects. If cloning is refused, the original object is kept, and edits to
                    // that row then reach the config at once.
                    rows.add(map.clone());
                } catch (CloneNotSupportedException ex) {
                    rows.add(map);
                }
            }
        }

        void add(ModbusMapInfo map) {
            rows.add(map);
            // Tells the table that only the last row is new, so the table adds just that row.
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        void remove(int row) {
            rows.remove(row);
            // rows.remove(int) removes by index, not by object.
            fireTableRowsDeleted(row, row);
        }

        /**
         * Returns a new array on each call, holding the same mapping objects as the list.
         */
        ModbusMapInfo[] getMappings() {
            return rows.toArray(new ModbusMapInfo[rows.size()]);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return CLASSES[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            ModbusMapInfo map = rows.get(row);
            switch (column) {
                case 0: return map.getName();
                case 1: return map.getAddressType();
                case 2: return map.getAddress();
                // Column 3, the data type, is handled by the default case.
                default: return map.getDataType();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            ModbusMapInfo map = rows.get(row);
            switch (column) {
                // Names are trimmed like the text fields, so " Pump " is stored as "Pump".
                case 0: map.setName(value.toString().trim()); break;
                case 1: map.setAddressType((ModbusMapInfo.AddressType) value); break;
                // The cast holds because getColumnClass reports Integer for column 2, so JTable's
                // editor delivers an Integer.
                case 2: map.setAddress((Integer) value); break;
                default: map.setDataType((ModbusMapInfo.DataType) value); break;
            }
            // Repaints only the edited cell.
            fireTableCellUpdated(row, column);
        }
    }

    // Variables declaration
    private javax.swing.JButton addB;
    private javax.swing.JLabel hostL;
    private javax.swing.JTextField hostTF;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable mappingsTable;
    private javax.swing.JLabel portL;
    private javax.swing.JTextField portTF;
    private javax.swing.JButton removeB;
    private javax.swing.JLabel slaveIdL;
    private javax.swing.JTextField slaveIdTF;
    private javax.swing.JLabel timeoutL;
    private javax.swing.JTextField timeoutTF;
    private javax.swing.JLabel validPeriodL;
    private javax.swing.JTextField validPeriodTF;
    private javax.swing.JComboBox<ModbusTcpLinkConfig.WordOrder> wordOrderCB;
    private javax.swing.JLabel wordOrderL;
    private javax.swing.JCheckBox zeroBasedCB;
    // End of variables declaration
}
