/*
 * Provides a Swing panel for editing a piservice PILinkConfig. The constructor builds the
 * components, then copies each config value into its field and syncs the login panel's enabled
 * state with the "Use Login" check box. The refresh button asks a new PIServiceClient for the list
 * of servers and refills the editable server combo box while keeping the current entry.
 * applyChanges validates the server and, when a login is used, the login name. Only when both pass
 * does it write every field back into the shared config object and return true. Until then the
 * config stays untouched.
 */
package com.norsavia.datalinks.piservice;

import com.norsavia.datalinks.piservice.client.PIServiceClient;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.utils.ui.GuiUtilities;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

public class PILinkEditor extends javax.swing.JPanel implements IDataLinkEditor {

	/**
	 * The same config instance passed in by the caller, which applyChanges changes in place rather
	 * than copying.
	 */
	PILinkConfig config;

	/** Creates new form PILinkEditor */
	public PILinkEditor(PILinkConfig config) {
		this.config = config;
		// The components are null until initComponents runs, so it must come before any of the
		// setters below.
		initComponents();
		// The combo box is editable, so a saved server name that isn't in the list is still shown
		// as the current entry.
		serverCB.setSelectedItem(config.getPiServer());
		useLoginCB.setSelected(config.isUseLogin());
		// The stored auth type is used directly as an index, so any value other than 0 or 1 makes
		// JComboBox.setSelectedIndex throw IllegalArgumentException.
		authTypeCB.setSelectedIndex(config.getAuthType());
		loginTF.setText(config.getLogin() == null ? "" : config.getLogin());
		// These setters replace the placeholder texts put into the password and domain fields by
		// initComponents.
		passTF.setText(config.getPassword() == null ? "" : config.getPassword());
		domainTF.setText(config.getDomain() == null ? "" : config.getDomain());
		// Called with a null event because the handler ignores it; this enables or disables the
		// login fields to match the check box just loaded.
		useLoginCBActionPerformed(null);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */

	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		serverCB = new javax.swing.JComboBox();
		refreshB = new javax.swing.JButton();
		useLoginCB = new javax.swing.JCheckBox();
		loginPanel = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		authTypeCB = new javax.swing.JComboBox();
		jLabel4 = new javax.swing.JLabel();
		loginTF = new javax.swing.JTextField();
		jLabel5 = new javax.swing.JLabel();
		passTF = new javax.swing.JPasswordField();
		jLabel6 = new javax.swing.JLabel();
		domainTF = new javax.swing.JTextField();

		jLabel1.setText("PI Server :");

		jLabel2.setText("This link requires OSI PI AF Client and Griffin PI Service to be installed on the server");

		// Being editable lets the user type a server name when the refresh list is empty or fails.
		serverCB.setEditable(true);

		// getResource returns null if the icon is missing from the classpath, and ImageIcon then
		// throws a NullPointerException, so the panel can't be built without this resource.
		refreshB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/themes/default/icons/refresh16.png"))); // NOI18N
		refreshB.setMargin(new java.awt.Insets(2, 5, 2, 5));
		refreshB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refreshBActionPerformed(evt);
			}
		});

		useLoginCB.setText("Use Login");
		useLoginCB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				useLoginCBActionPerformed(evt);
			}
		});

		jLabel3.setText("Login Type :");

		// Item order must stay Windows then PI user to match AUTH_TYPE_WINDOWS (0) and
		// AUTH_TYPE_PI_USER (1).
		authTypeCB.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Windows Authentication", "PI User"}));

		jLabel4.setText("Login :");

		jLabel5.setText("Password :");

		passTF.setText("jPasswordField1");

		jLabel6.setText("Domain :");

		domainTF.setText("jTextField2");

		// Lays out the login panel as a column of labels next to a column of fields that stretch
		// to the panel's width, with rows aligned on text baselines.
		javax.swing.GroupLayout loginPanelLayout = new javax.swing.GroupLayout(loginPanel);
		loginPanel.setLayout(loginPanelLayout);
		loginPanelLayout.setHorizontalGroup(
				loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(loginPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jLabel6)
				.addComponent(jLabel5)
				.addComponent(jLabel4)
				.addComponent(jLabel3))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(domainTF, javax.swing.GroupLayout.Alignment.TRAILING)
				.addComponent(passTF, javax.swing.GroupLayout.Alignment.TRAILING)
				.addComponent(loginTF, javax.swing.GroupLayout.Alignment.TRAILING)
				.addComponent(authTypeCB, javax.swing.GroupLayout.Alignment.TRAILING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		loginPanelLayout.setVerticalGroup(
				loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(loginPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel3)
				.addComponent(authTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel4)
				.addComponent(loginTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel5)
				.addComponent(passTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(loginPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel6)
				.addComponent(domainTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Lays out the main panel: the server row with its refresh button, then the check box, the
		// login panel and finally the requirements notice, which gets a fixed height of 36.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
				.addComponent(jLabel1)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(serverCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(refreshB))
				.addGroup(layout.createSequentialGroup()
				.addComponent(useLoginCB)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(layout.createSequentialGroup()
				.addComponent(loginPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addGap(13, 13, 13)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel1)
				.addComponent(serverCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addComponent(refreshB))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(useLoginCB)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(loginPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>

	private void refreshBActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			// A new client is created on each click, so this listing works without the link itself
			// being connected.
			PIServiceClient client = new PIServiceClient();
			String[] servers = client.listServers();
			// The current text is captured before setModel replaces the list; otherwise a typed or
			// previously chosen server would be lost when the list is refreshed.
			Object selectedItem = serverCB.getSelectedItem();
			String currentSelection = selectedItem == null ? null : selectedItem.toString();
			serverCB.setModel(new DefaultComboBoxModel(servers));
			if (currentSelection != null) {
				serverCB.setSelectedItem(currentSelection);
			}
		} catch (Exception ex) {
			// Any failure, including the service being unreachable, ends up here, and the combo
			// box keeps its old list and selection.
			JOptionPane.showMessageDialog(this, "Error connecting with Griffin PI Service.\nMake sure Griffin PI Service is installed and \nOSI PI AF Client is installed.", "Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.err);
		}
	}

	private void useLoginCBActionPerformed(java.awt.event.ActionEvent evt) {
		// The check box sits outside loginPanel, so it stays usable while the login fields inside
		// the panel are enabled or disabled with it.
		GuiUtilities.setChildrenEnabled(loginPanel, useLoginCB.isSelected());
	}

	public boolean applyChanges() {
		// A missing or blank server fails first. For example, "  " trims to "" and is rejected
		// before the login is checked.
		if (serverCB.getSelectedItem() == null || serverCB.getSelectedItem().toString().trim().equals("")) {
			JOptionPane.showMessageDialog(this, "Enter a valid PI Server Name", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (useLoginCB.isSelected() && loginTF.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter a valid Login", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The server name is stored trimmed, while the login, password and domain below are stored
		// exactly as typed, even when "Use Login" is off.
		config.setPiServer(serverCB.getSelectedItem().toString().trim());
		config.setUseLogin(useLoginCB.isSelected());
		config.setAuthType(authTypeCB.getSelectedIndex());
		config.setLogin(loginTF.getText());
		// JPasswordField returns a char array, which is turned into a String for the config.
		config.setPassword(new String(passTF.getPassword()));
		config.setDomain(domainTF.getText());
		return true;
	}

	// Variables declaration - do not modify
	private javax.swing.JComboBox authTypeCB;
	private javax.swing.JTextField domainTF;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JPanel loginPanel;
	private javax.swing.JTextField loginTF;
	private javax.swing.JPasswordField passTF;
	private javax.swing.JButton refreshB;
	private javax.swing.JButton refreshSecurityB;
	private javax.swing.JComboBox serverCB;
	private javax.swing.JCheckBox useLoginCB;
	// End of variables declaration
}
