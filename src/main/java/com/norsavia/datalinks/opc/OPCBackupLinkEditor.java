/*
 * Edits an OPC backup-link configuration in a Swing form. The constructor asks the process manager
 * for data-link applications and lists those whose configuration loads as an OPCLinkConfig. It
 * copies the config values into the widgets and builds a tag table for the selected link. Picking
 * another link rebuilds that table from the new link's read tags, ticking tags the config already
 * monitors. applyChanges checks the fields in a fixed order, stops at the first bad one with an
 * error dialog, and only writes into the config once every check has passed. The two mail
 * checkboxes decide which mail widgets are enabled.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class OPCBackupLinkEditor extends javax.swing.JPanel implements IDataLinkEditor {
    /**
     * The configuration being edited. It is read once by the constructor and written only by
     * applyChanges, so anything the user changes stays out of it until applyChanges returns true.
     */
    OPCBackupLinkConfig config;
    /**
     * Null until updateTable first loads a link successfully, and replaced on each later
     * successful load. applyChanges reads the ticked variables from it, and the toggle button
     * flips its selection.
     */
    MonitorTagsTableModel tableModel;

    /** Creates new form OPCBackupLinkEditor */
    public OPCBackupLinkEditor(OPCBackupLinkConfig config) {
        this.config = config;
        // Must run before anything below, because every line that follows uses widgets that
        // initComponents creates.
        initComponents();
        ArrayList<String> validLinkNames = new ArrayList<String>();
        try {
            // If this lookup throws, the outer catch leaves validLinkNames empty, so the combo box
            // starts with no entries and no table is built.
            ApplicationInfo[] links = ProcessManagerInterface.getApplications("Griffin DataLink");
            for (ApplicationInfo link : links) {
                // Each application is loaded in its own try, so a config file that cannot be read
                // drops only that entry and the loop goes on to the next application.
                try {
                    IDataLinkConfig linkConf = AbstractDataLinkConfig.load(new File(link.getAppPath()));
                    // Only links whose loaded config is an OPCLinkConfig are offered; every other
                    // link type is left out of the list.
                    if (linkConf instanceof OPCLinkConfig) {
                        validLinkNames.add(PlatformSettings.GetDataLinkNameFromFile(new File(link.getAppPath())));
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        // A DefaultComboBoxModel built from a non-empty array starts with its first entry
        // selected, so some link is chosen even when the config names none.
        linkComboBox.setModel(new javax.swing.DefaultComboBoxModel(validLinkNames.toArray(new String[validLinkNames.size()])));
        String selLink = config.getPrimaryLink();
        // A null or blank primary link keeps the default first entry. A saved name that is not in
        // the list leaves the selection unchanged, because the combo box is not editable.
        if (selLink != null && !selLink.trim().equals("")) {
            linkComboBox.setSelectedItem(selLink);
        }
        // Numeric settings are shown through string concatenation, so an interval of 30 appears as
        // "30" and will be parsed back in applyChanges.
        cyclePeriodTF.setText("" + config.getCheckInterval());
        numFrozenTF.setText("" + config.getNumCyclesForFrozen());
        numBadTF.setText("" + config.getNumCyclesForBad());
        restartLinkCB.setSelected(config.isRestartLinkOnBadOrFrozenTags());
        enableEMailCB.setSelected(config.isSendAlertEmail());
        mailServerTF.setText(config.getMailServer());
        portTF.setText("" + config.getMailSmtpPort());
        enableSSLCB.setSelected(config.isMailEnableSSL());
        authCheckBox.setSelected(config.isMailEnableAuth());
        usernameTF.setText(config.getMailAuthUserName());
        passwordF.setText(config.getMailAuthPassword());
        fromAddressTF.setText(config.getMailFromAddress());
        toAddressesTF.setText(config.getMailToAddresses());
        // Builds the tag table for whichever link is selected now; when the combo box is empty it
        // returns at once and the placeholder table stays.
        updateTable();
        // Called with a null event to bring the mail widgets' enabled state into line with the
        // checkboxes just loaded; neither handler reads the event.
        enableEMailCBActionPerformed(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        linkComboBox = new javax.swing.JComboBox();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        monitorTable = new javax.swing.JTable();
        jPanel3 = new javax.swing.JPanel();
        toggleButton = new javax.swing.JButton();
        mailTabPanel = new javax.swing.JPanel();
        mailSettingsPanel = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        toAddressesTF = new javax.swing.JTextField();
        fromAddressTF = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        authCheckBox = new javax.swing.JCheckBox();
        userNameL = new javax.swing.JLabel();
        usernameTF = new javax.swing.JTextField();
        passwdL = new javax.swing.JLabel();
        passwordF = new javax.swing.JPasswordField();
        portTF = new javax.swing.JTextField();
        enableSSLCB = new javax.swing.JCheckBox();
        mailServerTF = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        enableEMailCB = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        cyclePeriodTF = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        numFrozenTF = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        numBadTF = new javax.swing.JTextField();
        restartLinkCB = new javax.swing.JCheckBox();

        jLabel1.setText("Link to monitor:");

        // Every selection change rebuilds the tag table through updateTable.
        linkComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                linkComboBoxActionPerformed(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());

        // Empty placeholder model, replaced by a MonitorTagsTableModel once updateTable loads a
        // link.
        monitorTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(monitorTable);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        toggleButton.setText("Toggle Selection");
        toggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toggleButtonActionPerformed(evt);
            }
        });
        jPanel3.add(toggleButton);

        jPanel1.add(jPanel3, java.awt.BorderLayout.NORTH);

        jTabbedPane1.addTab("Link Variables to Monitor", jPanel1);

        mailSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Mail Settings"));

        jLabel5.setText("To Addresses :");

        jLabel6.setText("From Address :");

        authCheckBox.setText("Server requires authentication");
        authCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authCheckBoxActionPerformed(evt);
            }
        });

        userNameL.setText(" Username :");
        // The username and password label and fields start disabled; authCheckBoxActionPerformed
        // turns them on when both checkboxes are ticked.
        userNameL.setEnabled(false);

        usernameTF.setEnabled(false);

        passwdL.setText("Password :");
        passwdL.setEnabled(false);

        passwordF.setEnabled(false);

        enableSSLCB.setText("Use SSL");

        jLabel7.setText("SMTP Mail Server :");

        jLabel8.setText("SMTP Port :");

        javax.swing.GroupLayout mailSettingsPanelLayout = new javax.swing.GroupLayout(mailSettingsPanel);
        mailSettingsPanel.setLayout(mailSettingsPanelLayout);
        mailSettingsPanelLayout.setHorizontalGroup(
            mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mailSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(mailSettingsPanelLayout.createSequentialGroup()
                        .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel6)
                            .addComponent(jLabel5))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(toAddressesTF, javax.swing.GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE)
                            .addComponent(fromAddressTF, javax.swing.GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE)))
                    .addGroup(mailSettingsPanelLayout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mailServerTF, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel8)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(portTF, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(enableSSLCB))
                    .addGroup(mailSettingsPanelLayout.createSequentialGroup()
                        .addComponent(authCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(userNameL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(usernameTF, javax.swing.GroupLayout.PREFERRED_SIZE, 134, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passwdL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passwordF, javax.swing.GroupLayout.PREFERRED_SIZE, 141, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        mailSettingsPanelLayout.setVerticalGroup(
            mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mailSettingsPanelLayout.createSequentialGroup()
                .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(mailServerTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(enableSSLCB)
                    .addComponent(portTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel8))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(authCheckBox)
                    .addComponent(userNameL)
                    .addComponent(usernameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwdL)
                    .addComponent(passwordF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(fromAddressTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mailSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(toAddressesTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(150, Short.MAX_VALUE))
        );

        enableEMailCB.setText("Generate Email when frozen or bad values is detected");
        enableEMailCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableEMailCBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout mailTabPanelLayout = new javax.swing.GroupLayout(mailTabPanel);
        mailTabPanel.setLayout(mailTabPanelLayout);
        mailTabPanelLayout.setHorizontalGroup(
            mailTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mailSettingsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(mailTabPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(enableEMailCB)
                .addContainerGap(310, Short.MAX_VALUE))
        );
        mailTabPanelLayout.setVerticalGroup(
            mailTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mailTabPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(enableEMailCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(mailSettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        jTabbedPane1.addTab("Mail Alert", mailTabPanel);

        jLabel2.setText("Data check period (seconds) :");

        jLabel3.setText("# cycles on frozen to alert :");

        jLabel4.setText("# checks on bad to alert :");

        restartLinkCB.setText("Restart primary link on frozen or bad values");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(restartLinkCB)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel3)
                            .addComponent(jLabel2)
                            .addComponent(jLabel1)
                            .addComponent(jLabel4))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(numBadTF, javax.swing.GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                            .addComponent(linkComboBox, javax.swing.GroupLayout.Alignment.TRAILING, 0, 439, Short.MAX_VALUE)
                            .addComponent(cyclePeriodTF, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                            .addComponent(numFrozenTF, javax.swing.GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE))))
                .addContainerGap())
            .addComponent(jTabbedPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 606, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(linkComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(cyclePeriodTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(numFrozenTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(numBadTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(restartLinkCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Username and password widgets are usable only while the authentication box and the alert
     * box are ticked.
     */
    private void authCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_authCheckBoxActionPerformed
        // Both boxes must be ticked. For example, with authentication ticked but alerts off,
        // enable is false and all four widgets stay disabled.
        boolean enable = authCheckBox.isSelected() && enableEMailCB.isSelected();
        userNameL.setEnabled(enable);
        usernameTF.setEnabled(enable);
        passwdL.setEnabled(enable);
        passwordF.setEnabled(enable);
    }//GEN-LAST:event_authCheckBoxActionPerformed

    private void enableEMailCBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_enableEMailCBActionPerformed
        boolean enable = enableEMailCB.isSelected();
        // Enables or disables every child of the mail settings panel to match the alert box. This
        // bulk change also covers the username and password widgets, which the next call then
        // corrects.
        GuiUtilities.setChildrenEnabled(mailSettingsPanel, enable);
        // Runs after the bulk change, so the username and password widgets end up following the
        // authentication box while alerts are on.
        authCheckBoxActionPerformed(evt);
    }//GEN-LAST:event_enableEMailCBActionPerformed

    private void toggleButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_toggleButtonActionPerformed
        // The null check covers the case where no link has loaded yet, because updateTable has not
        // yet set tableModel.
        if (tableModel != null) tableModel.toggleSelection();
    }//GEN-LAST:event_toggleButtonActionPerformed

    private void linkComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_linkComboBoxActionPerformed
        updateTable();
    }//GEN-LAST:event_linkComboBoxActionPerformed

    private void updateTable() {
        // With nothing selected there is no link to load, so the existing table and model are left
        // as they are.
        if (linkComboBox.getSelectedItem()==null) return;
        String selectedLink = linkComboBox.getSelectedItem().toString();
        try {
            // Turns the selected display name back into a config file and loads it. A missing or
            // unreadable file throws and ends in the error dialog below.
            IDataLinkConfig linkConf = AbstractDataLinkConfig.load(PlatformSettings.GetDataLinkFileFromName(selectedLink));
            // Ticks come from the config's saved variable list, not from the current table.
            // Switching links, even back to the same one, therefore drops any ticks that
            // applyChanges has not yet saved.
            tableModel = new MonitorTagsTableModel(config.getVariablesToMonitor(), linkConf.getReadTags());
            monitorTable.setModel(tableModel);
            // Narrows column 0, the checkbox column, so the tag name columns get most of the
            // width.
            monitorTable.getColumnModel().getColumn(0).setPreferredWidth(10);
        } catch (Exception ex) {
            // On any failure tableModel and the table model keep their previous values, so the
            // table still shows the tags of the last link that loaded.
            JOptionPane.showMessageDialog(this, "Error loading link configuration: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks run in order: link, interval, frozen count, bad count, then the mail fields only when
     * alerts are on. The first failure shows a dialog and returns false before any setter runs, so
     * a rejected edit leaves the config as it was.
     */
    public boolean applyChanges() {
        if (linkComboBox.getSelectedItem()==null) {
            JOptionPane.showMessageDialog(this, "Select a link to monitor", "Invalid Link", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // These starting values never reach the config, because each one is either replaced by a
        // successful parse or the method returns false.
        int cycleInterval = 30;
        int numFrozen = 10;
        int numBad = 10;
        try {
            // Integer.parseInt accepts any int, including 0 and negative numbers, but rejects
            // blank text, decimals and surrounding spaces. For example " 30" fails here while "-5"
            // passes.
            cycleInterval = Integer.parseInt(cyclePeriodTF.getText());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Enter a valid monitor interval", "Invalid interval", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            numFrozen = Integer.parseInt(numFrozenTF.getText());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Enter a valid number of frozen interval to alert", "Invalid frozen interval", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            numBad = Integer.parseInt(numBadTF.getText());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Enter a valid number of bad interval to alert", "Invalid bad interval", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // 25 survives only when alerts are off, and in that case the mail block below does not
        // write it.
        int portNumber = 25;
        // Mail fields are validated only when alerts are enabled; with alerts off, blank mail
        // settings are accepted.
        if (enableEMailCB.isSelected()) {
            if (mailServerTF.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Enter a valid SMTP mail server", "Invalid Mail Server", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (fromAddressTF.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Enter a valid from mail address", "Invalid From Address", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (toAddressesTF.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Enter a valid To mail server", "Invalid To Address", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            try {
                portNumber = Integer.parseInt(portTF.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Enter a valid port number", "Invalid SMTP Port", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Only the username is required when authentication is on; a blank password passes.
            if (authCheckBox.isSelected() && usernameTF.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Enter a valid username", "Invalid Username", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // Every check has passed by this point; the setters below are the only place this editor
        // changes the config.
        config.setPrimaryLink(linkComboBox.getSelectedItem().toString());
        // Saves the variable names ticked in the current table, in the table's row order.
        config.setVariablesToMonitor(tableModel.getMonitorVariables());
        config.setCheckInterval(cycleInterval);
        config.setNumCyclesForFrozen(numFrozen);
        config.setNumCyclesForBad(numBad);
        config.setRestartLinkOnBadOrFrozenTags(restartLinkCB.isSelected());
        config.setSendAlertEmail(enableEMailCB.isSelected());
        // With alerts off, the config's mail settings keep their previous values rather than being
        // cleared.
        if (enableEMailCB.isSelected()) {
            config.setMailServer(mailServerTF.getText().trim());
            config.setMailSmtpPort(portNumber);
            config.setMailFromAddress(fromAddressTF.getText().trim());
            config.setMailToAddresses(toAddressesTF.getText().trim());
            config.setMailEnableAuth(authCheckBox.isSelected());
            // The username is stored trimmed even when authentication is off. The password is
            // stored as typed, without trimming.
            config.setMailAuthUserName(usernameTF.getText().trim());
            config.setMailAuthPassword(new String(passwordF.getPassword()));
            config.setMailEnableSSL(enableSSLCB.isSelected());
        }
        return true;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox authCheckBox;
    private javax.swing.JTextField cyclePeriodTF;
    private javax.swing.JCheckBox enableEMailCB;
    private javax.swing.JCheckBox enableSSLCB;
    private javax.swing.JTextField fromAddressTF;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JComboBox linkComboBox;
    private javax.swing.JTextField mailServerTF;
    private javax.swing.JPanel mailSettingsPanel;
    private javax.swing.JPanel mailTabPanel;
    private javax.swing.JTable monitorTable;
    private javax.swing.JTextField numBadTF;
    private javax.swing.JTextField numFrozenTF;
    private javax.swing.JLabel passwdL;
    private javax.swing.JPasswordField passwordF;
    private javax.swing.JTextField portTF;
    private javax.swing.JCheckBox restartLinkCB;
    private javax.swing.JTextField toAddressesTF;
    private javax.swing.JButton toggleButton;
    private javax.swing.JLabel userNameL;
    private javax.swing.JTextField usernameTF;
    // End of variables declaration//GEN-END:variables

    class MonitorTagsTableModel extends AbstractTableModel {
        /**
         * Column titles by index: 0 is the monitor checkbox, 1 the link tag name and 2 the
         * variable name, matching the cases in getValueAt.
         */
        String[] columnNames = new String[]{"Monitor", "DCS Tag", "Griffin Variable"};
        /**
         * Indexed in step with allTags: selectedTags[i] tells whether the tag in row i is ticked.
         */
        boolean[] selectedTags;
        LinkTagInfo[] allTags;

        /**
         * Ticks each row whose variable name matches a saved monitor name, ignoring case. The
         * inner break stops at the first match, so with variables "temp" and "Temp" and saved name
         * "Temp" only row 0 is ticked. Saved names that the link lacks are dropped.
         */
        public MonitorTagsTableModel(String[] monitorTags, LinkTagInfo[] allTags) {
            this.allTags = allTags;
            selectedTags = new boolean[allTags.length];
            for (int i=0; i<selectedTags.length; i++) selectedTags[i] = false;
            for (int i=0; i<monitorTags.length; i++) {
                for (int j=0; j<allTags.length; j++) {
                    if (allTags[j].getVariableName().equalsIgnoreCase( monitorTags[i] )) {
                        selectedTags[j] = true;
                        break;
                    }
                }
            }
        }

        public int getRowCount() {
            return allTags.length;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for column 0 makes JTable show that column as checkboxes; the
            // other columns are shown as text.
            if (columnIndex==0) return Boolean.class;
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column can be edited, so the tag and variable names cannot be
            // changed.
            return (columnIndex==0);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only column 0 is editable, so the value JTable passes here is the Boolean from the
            // checkbox.
            selectedTags[rowIndex] = (Boolean)aValue;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    // The boolean is autoboxed to a Boolean, which matches the class that
                    // getColumnClass reports for column 0.
                    return selectedTags[rowIndex];
                case 1:
                    return allTags[rowIndex].getLinkTagName();
                // Covers column 2, the last column, which shows the variable name.
                default:
                    return allTags[rowIndex].getVariableName();
            }
        }

        /**
         * Collects the variable names of ticked rows in row order. If two ticked rows share a
         * variable name, that name appears twice.
         */
        public String[] getMonitorVariables() {
            ArrayList<String> retList = new ArrayList<String>();
            for (int i=0; i<allTags.length; i++) {
                if (selectedTags[i]) retList.add(allTags[i].getVariableName());
            }
            return retList.toArray(new String[retList.size()]);
        }

        public void toggleSelection() {
            // Flips every row, so ticked rows become unticked and unticked rows become ticked,
            // rather than selecting all rows.
            for (int i=0; i<selectedTags.length; i++) {
                selectedTags[i] = !selectedTags[i];
            }
            // Tells the table that every row changed so the checkboxes repaint with the flipped
            // values.
            fireTableRowsUpdated(0, selectedTags.length-1);
        }
    }

}
