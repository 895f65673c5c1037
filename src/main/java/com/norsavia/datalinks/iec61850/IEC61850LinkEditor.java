/*
 * Swing panel that edits an IEC 61850 link's server, port, password and TLS flag. The constructor
 * builds the components, then copies the current values in from the config. applyChanges writes
 * them back only after the server field passes validation, so a rejected edit leaves the config
 * unchanged. The config's reporting flag is neither shown nor changed here.
 */
package com.norsavia.datalinks.iec61850;

import com.norsavia.datalinks.ui.IDataLinkEditor;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

public class IEC61850LinkEditor extends JPanel implements IDataLinkEditor {

    /**
     * The config that applyChanges writes into; it is the same object the editor was created from.
     */
    IEC61850LinkConfig config;

    public IEC61850LinkEditor(IEC61850LinkConfig config) {
        // The components must exist before values are loaded into them, so this call comes first.
        initComponents();
        this.config = config;
        serverTF.setText(config.getServerName());
        // Replaces the spinner's initial value of 1000 set in initComponents.
        portS.setValue(config.getPort());
        passwdTF.setText(config.getPassword());
        useTLSCB.setSelected(config.isUseTLS());
    }

    /**
     * Returns false and shows an error dialog when the server is empty or only whitespace, leaving
     * every config field untouched. Otherwise it stores the trimmed server name and the other
     * three values, then returns true.
     */
    public boolean applyChanges() {
        if (serverTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid server", "Invalid Server", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        config.setServerName(serverTF.getText().trim());
        // The spinner's number model is built from int values, so its value is an Integer and the
        // cast holds; the model's bounds are 0 and 65535.
        config.setPort((Integer)portS.getValue());
        // The password field returns a char array, which is copied here into a new String.
        config.setPassword(new String(passwdTF.getPassword()));
        config.setUseTLS(useTLSCB.isSelected());
        return true;
    }

    /**
     * Lays out three label and field rows for server, port and password, then the TLS check box,
     * then credPanel, stacked top to bottom. Labels sit in one column and fields in a second
     * column beside it.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        portL = new JLabel();
        serverL = new JLabel();
        useTLSCB = new JCheckBox();
        serverTF = new JTextField();
        credPanel = new JPanel();
        // credPanel has no components; its layout only gives it a preferred size of 419 by 66
        // pixels and lets it grow.
        GroupLayout credPanelLayout = new GroupLayout(credPanel);
        credPanel.setLayout(credPanelLayout);
        credPanelLayout.setHorizontalGroup(
                credPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 419, Short.MAX_VALUE)
        );
        credPanelLayout.setVerticalGroup(
                credPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 66, Short.MAX_VALUE)
        );
        passwdTF = new JPasswordField();
        passwdL = new JLabel();
        portS = new JSpinner();

        portL.setText("Port :");

        serverL.setText("Server :");

        useTLSCB.setText("Use TLS");

        passwdL.setText("Password :");

        // Ports are limited to 0 through 65535, in steps of 1.
        portS.setModel(new SpinnerNumberModel(1000, 0, 65535, 1));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(credPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(useTLSCB)
                .addGap(0, 0, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(serverL)
                .addComponent(passwdL)
                .addComponent(portL))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(serverTF)
                .addComponent(passwdTF)
                .addComponent(portS))))
                .addContainerGap())
        );
        // The server row uses fixed gaps for its label and a trailing group for its field; the
        // port and password rows align label and field on their text baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(16, 16, 16)
                .addComponent(serverL)
                .addGap(8, 8, 8))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(serverTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(portL)
                .addComponent(portS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(passwdTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(passwdL))
                .addGap(4, 4, 4)
                .addComponent(useTLSCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(credPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JPanel credPanel;
    private JTextField serverTF;
    private JPasswordField passwdTF;
    private JSpinner portS;
    private JLabel passwdL;
    private JLabel serverL;
    private JLabel portL;
    private ButtonGroup buttonGroup1;
    private JCheckBox useTLSCB;
}
