/*
 * Swing panel that edits an IotaWatt link's host setting. The config changes only through
 * applyChanges, which callers such as the admin window run before browsing tags or saving.
 */
package com.norsavia.datalinks.iotawatt;

import com.norsavia.datalinks.ui.IDataLinkEditor;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Settings panel for an IotaWattDataLinkConfig: the device's host name, as host or host:port. It
 * loads the field in the constructor and writes it back only in applyChanges.
 */
public class IotaWattDataLinkEditor extends JPanel implements IDataLinkEditor {

    /**
     * The config being edited; applyChanges writes into this same object, not into a copy.
     */
    IotaWattDataLinkConfig config;

    public IotaWattDataLinkEditor(IotaWattDataLinkConfig config) {
        // Must run first, because it creates the field filled in below.
        initComponents();
        this.config = config;
        hostTF.setText(config.getHostname());
    }

    /**
     * A blank host name returns false and leaves the config unchanged. The host name is stored
     * trimmed.
     */
    @Override
    public boolean applyChanges() {
        if (hostTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid host name", "Invalid Host Name", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        config.setHostname(hostTF.getText().trim());
        return true;
    }

    private void initComponents() {

        hostL = new JLabel();
        hostTF = new JTextField();

        hostL.setText("IotaWatt host (host or host:port) :");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The text field takes the width the label leaves, starting at 300 pixels preferred, and
        // grows with the panel while the label keeps its own size.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(hostL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hostTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Label and field share one baseline row, and the trailing gap absorbs any extra height so
        // that the row stays at the top.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(hostL)
                .addComponent(hostTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JTextField hostTF;
    private JLabel hostL;
}
