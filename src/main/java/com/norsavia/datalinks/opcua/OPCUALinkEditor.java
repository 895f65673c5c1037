/*
 * Builds a form with an endpoint URL, a security mode list with a Get Modes button, a Use Login
 * check box and a user name and password panel. The constructor loads the config into the fields.
 * Get Modes replaces the mode list with what UaClient.getSecurityModes returns for the typed URL.
 * The check box enables or disables the credential panel. applyChanges validates the URL and then
 * writes all five values back.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.utils.ui.GuiUtilities;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Swing form for an OPCUALinkConfig. Fields are loaded from the config in the constructor, and
 * the config is changed only when applyChanges succeeds.
 */
public class OPCUALinkEditor extends JPanel implements IDataLinkEditor {

    /**
     * Shared with the caller; it is changed in place by applyChanges.
     */
    OPCUALinkConfig config;
    /**
     * Creates new form OPCUALinkEditor
     */
    public OPCUALinkEditor(OPCUALinkConfig config) {
        // Must run first because it creates every field the lines below fill in.
        initComponents();

        this.config = config;

        urlTF.setText(config.getEndpointUrl());
        // Until the server is asked, the list holds only the stored mode.
        securityModeCB.setModel(new DefaultComboBoxModel<>(new String[] { config.getSecurityMode() }));
        useLoginCB.setSelected(config.isUseLogin());
        userNameTF.setText(config.getUsername());
        passwdTF.setText(config.getPassword());
        // JCheckBox.setSelected fires no action event, so the credential panel's enabled state is
        // applied directly rather than through the listener.
        updateCredPanel();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created here rather than at its declaration, so the fields are null
        // until this method has run.
        urlL = new javax.swing.JLabel();
        urlTF = new javax.swing.JTextField();
        securityModeL = new javax.swing.JLabel();
        securityModeCB = new javax.swing.JComboBox<>();
        getModesB = new javax.swing.JButton();
        useLoginCB = new javax.swing.JCheckBox();
        credPanel = new javax.swing.JPanel();
        userNameL = new javax.swing.JLabel();
        passwdL = new javax.swing.JLabel();
        userNameTF = new javax.swing.JTextField();
        passwdTF = new javax.swing.JPasswordField();

        urlL.setText("Endpoint URL :");

        securityModeL.setText("Security Mode :");

        getModesB.setText("Get Modes");
        // The anonymous listener only forwards to the handler method, which keeps the handler
        // logic out of this block.
        getModesB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                getModesBActionPerformed(evt);
            }
        });

        useLoginCB.setText("Use Login");
        useLoginCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useLoginCBActionPerformed(evt);
            }
        });

        userNameL.setText("User Name :");

        passwdL.setText("Password :");

        // The user name and password sit in their own panel so the outer layout places them as one
        // block, and updateCredPanel can enable or disable its children together.
        javax.swing.GroupLayout credPanelLayout = new javax.swing.GroupLayout(credPanel);
        credPanel.setLayout(credPanelLayout);
        // The labels form one column and the fields a second. The password field asks for a
        // preferred width of 400 and can grow without limit, which widens the shared field column;
        // a fixed 2-pixel gap closes the right side.
        credPanelLayout.setHorizontalGroup(
            credPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(credPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(credPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(userNameL)
                    .addComponent(passwdL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(credPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(userNameTF)
                    .addComponent(passwdTF, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
                .addGap(2, 2, 2))
        );
        // Each label shares a baseline with its field. The trailing gap has no upper limit, so
        // extra height goes below the fields rather than stretching them.
        credPanelLayout.setVerticalGroup(
            credPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(credPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(credPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(userNameL)
                    .addComponent(userNameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(credPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwdL)
                    .addComponent(passwdTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The credential panel spans the full width. Below the URL field, the mode list has a
        // minimum width of 0 and no maximum, so it takes all the width the Get Modes button
        // leaves.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(credPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(urlL)
                            .addComponent(securityModeL))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(urlTF)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(securityModeCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(getModesB))))
                    .addComponent(useLoginCB))
                .addContainerGap())
        );
        // From top to bottom: a 13-pixel gap, the URL row, the mode row with its button on one
        // baseline, a 3-pixel gap, the check box and then the credential panel at its preferred
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(13, 13, 13)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(urlL)
                    .addComponent(urlTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(securityModeL)
                    .addComponent(securityModeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(getModesB))
                .addGap(3, 3, 3)
                .addComponent(useLoginCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(credPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void getModesBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_getModesBActionPerformed
        try {
            // The call runs on the event dispatch thread, so the form does not respond until the
            // server answers or the call fails.
            String[] modes = UaClient.getSecurityModes(urlTF.getText().trim());
            Object selectedItem = securityModeCB.getSelectedItem();
            // The new list replaces the old one entirely, including the stored mode the
            // constructor placed there.
            securityModeCB.setModel(new DefaultComboBoxModel<>(modes));
            // The mode chosen before stays chosen when the server still offers it.
            if (selectedItem != null) {
                // The box is not editable, so a previous mode the server no longer offers is
                // ignored. In that case the new model's first mode stays selected; for example, a
                // stored "None" with offers of only "Basic256Sha256 (Sign)" ends up selecting
                // "Basic256Sha256 (Sign)".
                securityModeCB.setSelectedItem(selectedItem);
            }
        } catch (Exception ex) {
            // On failure the old list and selection are left untouched.
            JOptionPane.showMessageDialog(this, "Unable to get the security modes of the OPC UA server: " + UaClient.describeException(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_getModesBActionPerformed

    private void useLoginCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_useLoginCBActionPerformed
        // A user click reaches this handler; changes made in code through setSelected do not.
        updateCredPanel();
    }//GEN-LAST:event_useLoginCBActionPerformed

    private void updateCredPanel(){
        // Disabling only stops editing. The field values remain and are still written by
        // applyChanges.
        GuiUtilities.setChildrenEnabled(credPanel, useLoginCB.isSelected());
    }

    @Override
    public boolean applyChanges() {

        // A blank or whitespace-only URL is rejected before any setter, so the config stays
        // unchanged.
        if (urlTF.getText().trim().equals("")){
            JOptionPane.showMessageDialog(this, "Enter a valid Endpoint URL", "Invalid Endpoint URL", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        config.setEndpointUrl(urlTF.getText().trim());
        // This is null if Get Modes returned an empty list. The config's getSecurityMode then
        // reads it back as "None".
        config.setSecurityMode((String) securityModeCB.getSelectedItem());
        config.setUseLogin(useLoginCB.isSelected());
        // User name and password are written even when Use Login is off, so they are kept for the
        // next time it is turned on.
        config.setUsername(userNameTF.getText().trim());
        // JPasswordField returns a char array, and the config stores the password as a String.
        config.setPassword(new String(passwdTF.getPassword()));

        return true;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel credPanel;
    private javax.swing.JButton getModesB;
    private javax.swing.JLabel passwdL;
    private javax.swing.JPasswordField passwdTF;
    /**
     * The model holds only Strings, which is why the cast in applyChanges holds.
     */
    private javax.swing.JComboBox<String> securityModeCB;
    private javax.swing.JLabel securityModeL;
    private javax.swing.JLabel urlL;
    private javax.swing.JTextField urlTF;
    private javax.swing.JCheckBox useLoginCB;
    private javax.swing.JLabel userNameL;
    private javax.swing.JTextField userNameTF;
    // End of variables declaration//GEN-END:variables
}
