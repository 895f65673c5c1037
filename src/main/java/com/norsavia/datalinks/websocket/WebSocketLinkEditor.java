/*
 * Edits a WebSocketLinkConfig in place. The constructor calls initComponents, then copies the URL,
 * field mappings, timeout, ping interval, deflate flag and connect message into the form. Mapping
 * rows hold a field path and a data type name, and adding, editing and removing rows only touches
 * the table model. applyChanges closes any open cell edit, validates the URL and the two numbers,
 * rebuilds the mappings from the table, and only then calls the config's setters. On the first bad
 * value it shows a message box and returns false.
 */
package com.norsavia.datalinks.websocket;

import com.norsavia.common.Data;
import com.norsavia.datalinks.ui.IDataLinkEditor;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Swing form for a WebSocketLinkConfig. Fields are loaded from the config in the constructor, and
 * the config is changed only when applyChanges succeeds.
 */
public class WebSocketLinkEditor extends JPanel implements IDataLinkEditor
{
	/**
	 * The object given to the constructor. applyChanges writes into it directly rather than into a
	 * copy.
	 */
	WebSocketLinkConfig config;

	public WebSocketLinkEditor(WebSocketLinkConfig config)
	{
		// Must run first because it creates every field the lines below fill in.
		initComponents();

		this.config = config;

		urlTF.setText(config.getServerURL());
		for (MessageFieldInfo mapping : config.getMappings())
		{
			// The data type column shows the type's name; its index is the data type code.
			mappingsModel.addRow(new Object[] { mapping.getFieldPath(), Data.VALUE_TYPE_NAMES[mapping.getDataType()] });
		}
		// Both numbers are shown as plain decimal text so applyChanges can parse them back with
		// Integer.parseInt.
		timeoutTF.setText(String.valueOf(config.getTimeoutSeconds()));
		pingTF.setText(String.valueOf(config.getPingIntervalSeconds()));
		deflateCB.setSelected(config.isPerMessageDeflate());
		connectMessageTA.setText(config.getConnectMessage());
	}

	private void initComponents()
	{
		JLabel urlL = new JLabel("Server URL :");
		urlTF = new JTextField();

		mappingsModel = new DefaultTableModel(new Object[] { "Field Path", "Data Type" }, 0);
		mappingsTable = new JTable(mappingsModel);
		// The combo box offers the same VALUE_TYPE_NAMES array, so the column holds names whose
		// position in that array is the type code that applyChanges stores.
		mappingsTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<String>(Data.VALUE_TYPE_NAMES)));
		JScrollPane mappingsSP = new JScrollPane(mappingsTable);
		JButton addButton = new JButton("Add");
		// A new row has an empty path and the first type name. applyChanges drops it unless a path
		// is typed in.
		addButton.addActionListener(evt -> mappingsModel.addRow(new Object[] { "", Data.VALUE_TYPE_NAMES[0] }));
		JButton removeButton = new JButton("Remove");
		removeButton.addActionListener(evt -> removeSelectedMappings());

		JLabel timeoutL = new JLabel("Connect timeout (s) :");
		timeoutTF = new JTextField(6);
		JLabel pingL = new JLabel("Ping interval (s, 0 none) :");
		pingTF = new JTextField(6);
		deflateCB = new JCheckBox("Per-message deflate");

		connectMessageTA = new JTextArea(4, 20);
		JScrollPane connectMessageSP = new JScrollPane(connectMessageTA);
		connectMessageSP.setBorder(javax.swing.BorderFactory.createTitledBorder("Connect Message (sent on every connect)"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		// GroupLayout needs each component in both the horizontal and the vertical groups. The
		// timeout and ping fields are pinned at their preferred size, so they keep their
		// six-column width while the table and text area take the spare width.
		layout.setHorizontalGroup(layout.createParallelGroup()
			.addGroup(layout.createSequentialGroup().addComponent(urlL).addComponent(urlTF))
			.addComponent(mappingsSP, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
			.addGroup(layout.createSequentialGroup().addComponent(addButton).addComponent(removeButton))
			.addGroup(layout.createSequentialGroup()
				.addComponent(timeoutL).addComponent(timeoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(pingL).addComponent(pingTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(deflateCB))
			.addComponent(connectMessageSP));
		layout.setVerticalGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(urlL)
				.addComponent(urlTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addComponent(mappingsSP, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
			.addGroup(layout.createParallelGroup().addComponent(addButton).addComponent(removeButton))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(timeoutL).addComponent(timeoutTF).addComponent(pingL).addComponent(pingTF).addComponent(deflateCB))
			.addComponent(connectMessageSP));
	}

	private void removeSelectedMappings()
	{
		int[] rows = mappingsTable.getSelectedRows();
		// The rows are read first. Then any open cell editor is cancelled, dropping its text, so
		// it is not left attached to a row that the removals below delete or move.
		if (mappingsTable.isEditing())
			mappingsTable.getCellEditor().cancelCellEditing();
		// Removal starts at the highest row, so earlier removals do not shift later ones.
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--)
			mappingsModel.removeRow(rows[i]);
	}

	@Override
	public boolean applyChanges()
	{
		// A cell still being edited is taken as typed.
		if (mappingsTable.isEditing())
			mappingsTable.getCellEditor().stopCellEditing();

		// All checks run before any setter, so a rejected edit leaves the config unchanged.
		if (urlTF.getText().trim().isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Enter a valid server URL", "Invalid Server URL", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		int timeout;
		int ping;
		try
		{
			timeout = Integer.parseInt(timeoutTF.getText().trim());
			ping = Integer.parseInt(pingTF.getText().trim());
			// A negative value goes to the same catch as unparsable text: "-1" parses but is
			// rejected, while "1.5" or an empty field fails to parse.
			if (timeout < 0 || ping < 0)
				throw new NumberFormatException();
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(this, "Enter whole seconds, 0 or more, for the timeout and ping interval", "Invalid Number", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Rows with a blank field path are left out.
		ArrayList<MessageFieldInfo> mappings = new ArrayList<MessageFieldInfo>();
		for (int row = 0; row < mappingsModel.getRowCount(); row++)
		{
			// Each path is trimmed, so a row holding only spaces counts as blank.
			String path = String.valueOf(mappingsModel.getValueAt(row, 0)).trim();
			if (path.isEmpty())
				continue;
			MessageFieldInfo mapping = new MessageFieldInfo();
			mapping.setFieldPath(path);
			// indexOf turns the stored name back into its position in VALUE_TYPE_NAMES, the same
			// code the constructor used to pick the name.
			mapping.setDataType(Arrays.asList(Data.VALUE_TYPE_NAMES).indexOf(mappingsModel.getValueAt(row, 1)));
			mappings.add(mapping);
		}

		// The URL is stored trimmed, as it was checked above, while the connect message is stored
		// exactly as typed.
		config.setServerURL(urlTF.getText().trim());
		// The saved array keeps the table's row order, minus the blank rows.
		config.setMappings(mappings.toArray(new MessageFieldInfo[0]));
		config.setTimeoutSeconds(timeout);
		config.setPingIntervalSeconds(ping);
		config.setPerMessageDeflate(deflateCB.isSelected());
		config.setConnectMessage(connectMessageTA.getText());
		return true;
	}

	/**
	 * These form fields are created in initComponents and read by applyChanges.
	 */
	private JTextField urlTF;
	private DefaultTableModel mappingsModel;
	private JTable mappingsTable;
	private JTextField timeoutTF;
	private JTextField pingTF;
	private JCheckBox deflateCB;
	private JTextArea connectMessageTA;
}
