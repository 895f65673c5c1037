/*
 * Builds a grid-bag form with five rows: host, an editable ProgID box with a Refresh button,
 * username, password and domain. The constructor fills the fields from the config it is given.
 * Refresh asks OpcJniBrowser for the server list of the typed host and replaces the ProgID
 * choices, keeping whatever ProgID was already shown. applyChanges checks host and ProgID and then
 * copies all five values into that same config object.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.datalinks.opc.jni.OpcJniBrowser;
import com.norsavia.datalinks.ui.IDataLinkEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Settings panel of an OPC link: server host, login and the server's ProgID, typed or chosen from
 * the servers the host lists. The config is written only by applyChanges.
 */
public class OPCLinkCommonSettingsPanel extends javax.swing.JPanel implements IDataLinkEditor {
    /**
     * The config shared with the caller; applyChanges writes directly into this object.
     */
    OPCLinkConfig config;

    private JTextField hostTF = new JTextField(20);
    private JComboBox progIdCB = new JComboBox();
    private JButton refreshB = new JButton("Refresh");
    private JTextField usernameTF = new JTextField(20);
    private JPasswordField passwordF = new JPasswordField(20);
    private JTextField domainTF = new JTextField(20);

    public OPCLinkCommonSettingsPanel(OPCLinkConfig config) {
        this.config = config;
        setLayout(new GridBagLayout());
        addRow(0, "OPC Server Host :", hostTF, null);
        addRow(1, "Server ProgID :", progIdCB, refreshB);
        addRow(2, "Username :", usernameTF, null);
        addRow(3, "Password :", passwordF, null);
        addRow(4, "Domain :", domainTF, null);
        // The box is editable so a ProgID can be typed without a Refresh, and so the
        // setSelectedItem below can show the stored ProgID even though the list is still empty.
        progIdCB.setEditable(true);
        refreshB.addActionListener(this::refreshBActionPerformed);
        hostTF.setText(config.getServerHostName());
        progIdCB.setSelectedItem(config.getProgramID());
        usernameTF.setText(config.getUsername());
        passwordF.setText(config.getPassword());
        domainTF.setText(config.getDomain());
    }

    /**
     * Places one row: every component gets the same gridy, and the default RELATIVE gridx puts
     * label, field and optional button left to right. The field gets HORIZONTAL fill and weightx
     * 1, so it takes all spare width. The button is reset to NONE and 0 so it keeps its own size.
     * Reusing one constraints object is fine because GridBagLayout stores a copy on each add.
     */
    private void addRow(int row, String label, JComponent field, JComponent button) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 5, 2, 5);
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
        if (button != null) {
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            add(button, c);
        }
    }

    /**
     * Lists the host's OPC servers in the ProgID box; the login is used when a username is given.
     */
    private void refreshBActionPerformed(ActionEvent evt) {
        // The trimmed username both serves as the login and decides the flag: an empty name passes
        // false, so the call does not use the login.
        String login = usernameTF.getText().trim();
        try {
            String[] servers = OpcJniBrowser.listServers(hostTF.getText().trim(), !login.equals(""), login,
                    new String(passwordF.getPassword()), domainTF.getText().trim());
            // Read before setModel, because the new model selects its own first entry and would
            // otherwise lose what the user had typed.
            Object selected = progIdCB.getSelectedItem();
            progIdCB.setModel(new DefaultComboBoxModel(servers));
            // A blank or null previous value is not restored, so the first listed server stays
            // selected. Any other value is put back even if the host did not list it, since the
            // box is editable.
            if (selected != null && !selected.toString().trim().equals("")) {
                progIdCB.setSelectedItem(selected);
            }
        } catch (Exception | LinkageError ex) {
            JOptionPane.showMessageDialog(this, "Error listing OPC servers: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Both checks run before any setter, so a false return leaves the config exactly as it was.
     * Host is checked first; a blank host reports only that error, even when the ProgID is blank
     * as well.
     */
    public boolean applyChanges() {
        if (hostTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter the OPC server host", "Invalid Host", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        Object progId = progIdCB.getSelectedItem();
        if (progId == null || progId.toString().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter or choose the OPC server ProgID", "Invalid ProgID", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        config.setServerHostName(hostTF.getText().trim());
        config.setProgramID(progId.toString().trim());
        config.setUsername(usernameTF.getText().trim());
        // The password is stored as typed, untrimmed, unlike the other four fields.
        config.setPassword(new String(passwordF.getPassword()));
        config.setDomain(domainTF.getText().trim());
        return true;
    }
}
