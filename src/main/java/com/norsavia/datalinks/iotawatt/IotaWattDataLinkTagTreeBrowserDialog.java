/*
 * Modal Swing dialog that lets the user pick IotaWatt tags from a tree and hands them back through
 * ITagBrowser. The constructor asks the device at the config's hostname for its series and builds
 * a tree of series, each with the same nine unit leaves. Add turns selected unit leaves into
 * series.unit LinkTagInfo entries in the right-hand list, Remove drops entries from that list, and
 * OK copies the list into selectedTags before closing. showDialog blocks until the dialog is
 * disposed and then returns the status; getSelectedTags has content only after OK.
 */
package com.norsavia.datalinks.iotawatt;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IotaWattDataLinkTagTreeBrowserDialog extends javax.swing.JDialog implements ITagBrowser {

    /**
     * Starts as cancel, so pressing Cancel or closing the window both leave CANCEL_OPTION; only OK
     * changes it.
     */
    int returnStatus = CANCEL_OPTION;
    /**
     * Backing model of selectedJList; addToSelection appends to it, and OK and Remove reach the
     * same object again through the list's getModel.
     */
    DefaultListModel selectedListModel;
    /**
     * Stays null until OK is pressed.
     */
    LinkTagInfo[] selectedTags;

    public IotaWattDataLinkTagTreeBrowserDialog(java.awt.Frame parent, IotaWattDataLinkConfig config, LinkTagInfo[] existingTags) {
        // Modal, so setVisible in showDialog blocks until dispose is called.
        super(parent, true);
        initComponents();

        selectedListModel = new DefaultListModel();
        selectedJList.setModel(selectedListModel);
        // The series are fetched here during construction, before the dialog is shown, so the
        // caller waits on the HTTP request.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(new HttpGet("http://" + config.getHostname() + "/query?show=series"))) {
            setupJsonTree(new JSONObject(EntityUtils.toString(response.getEntity())));
        } catch (IOException | ParseException | JSONException ex) {
            JOptionPane.showMessageDialog(this, "Error fetching data from URL: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }

    }

    private void setupJsonTree(JSONObject json) {
        // The same nine units, in the same order, as IotaWattDataLinkConfig.UNITS.
        String[] units = new String[]{"watts", "amps", "wh", "va", "var", "varh", "pf", "volts", "hz"};
        // The root has an empty name, so it shows nothing visible and pathToString skips it as the
        // first path element.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");

        JSONArray series = json.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject element = series.getJSONObject(i);
            String name = element.getString("name");
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
            for (String unit : units) {
                // allowsChildren is false: units are the leaves that the Add button turns into
                // tags.
                node.add(new DefaultMutableTreeNode(unit, false));
            }
            rootNode.add(node);
        }

        // A node counts as a leaf only when it has no children; every series here gets nine units,
        // so each series shows as expandable.
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode) {
            // Override isLeaf to determine leaf status based on the child count
            @Override
            public boolean isLeaf(Object node) {
                // Consider a node a leaf if it has no children
                return ((DefaultMutableTreeNode) node).getChildCount() == 0;
            }
        };
        tagsTree.setModel(treeModel);
        // Row 0 is the root; expanding it shows the series list without a click.
        tagsTree.expandRow(0);
    }

    /**
     * Duplicates are judged by DefaultListModel.contains, that is by LinkTagInfo equals; a
     * repeated tag shows an error and leaves the list unchanged.
     */
    void addToSelection(String tag) {
        LinkTagInfo tagInfo = new LinkTagInfo(tag);
        // Value type 0, the same value browseTags gives its tag nodes.
        tagInfo.setValueType((byte) 0);
        if (!selectedListModel.contains(tagInfo)) {
            selectedListModel.addElement(tagInfo);
        } else {
            javax.swing.JOptionPane.showMessageDialog(IotaWattDataLinkTagTreeBrowserDialog.this, "Tag " + tag + " already in read list", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel3 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        tagsTree = new javax.swing.JTree();
        jPanel4 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        removeButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        selectedJList = new javax.swing.JList();

        // Closing through the window frame disposes the dialog without touching returnStatus, so
        // it reads as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        setLocationByPlatform(true);

        setMinimumSize(new java.awt.Dimension(600, 400));

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jSplitPane1.setDividerLocation(300);

        // Extra width gained on resize is split equally between the tree pane and the
        // selected-tags pane.
        jSplitPane1.setResizeWeight(0.5);

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Available Tags"));
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        addButton.setText("Add >>");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        jPanel5.add(addButton);

        jPanel3.add(jPanel5, java.awt.BorderLayout.SOUTH);

        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("root");
        // Placeholder model, replaced by setupJsonTree once the series arrive.
        tagsTree.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        jScrollPane1.setViewportView(tagsTree);

        jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel3);

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Selected Tags"));
        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        removeButton.setText("<< Remove");
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });
        jPanel6.add(removeButton);

        jPanel4.add(jPanel6, java.awt.BorderLayout.SOUTH);

        jScrollPane2.setViewportView(selectedJList);

        jPanel4.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel4);

        jPanel2.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Status is set before the copy, so it stays APPROVE_OPTION even if the copy throws and
        // the dialog stays open.
        returnStatus = APPROVE_OPTION;
        try {
            DefaultListModel model = (DefaultListModel) selectedJList.getModel();
            // The tags keep the order shown in the list.
            selectedTags = new LinkTagInfo[model.size()];
            for (int i = 0; i < model.size(); i++) {
                selectedTags[i] = (LinkTagInfo) model.get(i);
            }

            // Disposing the dialog ends the modal wait in showDialog.
            dispose();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        returnStatus = CANCEL_OPTION;
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Example: the path root, Main, watts gives Main.watts; a series or the root alone has a
     * shorter path and throws.
     */
    private String pathToString(Object[] tagPath) throws Exception {
        // for now always at this level
        if (tagPath.length == 3) {
            // the path is 'root' ignored here, series and unit
            return tagPath[1].toString() + "." + tagPath[2].toString();
        } else {
            throw new Exception("Invalid selection");
        }
    }

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        TreePath[] paths = tagsTree.getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected.
        if (paths == null || paths.length < 1) {
            return;
        }

        for (TreePath path : paths) {
            try {
                // A rejected path does not stop the loop, so a mixed selection of series and units
                // adds only the units.
                addToSelection(pathToString(path.getPath()));
            } catch (Exception ex) {
                // selections that are not a unit of a series are skipped
            }
        }
    }//GEN-LAST:event_addButtonActionPerformed

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
        DefaultListModel selectedModel = (DefaultListModel) selectedJList.getModel();
        int[] selectedIndices = selectedJList.getSelectedIndices();
        
        // sort indices to work backwards when removing
        Arrays.sort(selectedIndices);
        // Going from the highest index down keeps the lower indices valid; removing index 1 first
        // from [1,3] would shift old index 3 to 2 and remove the wrong entry.
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            selectedModel.remove(selectedIndices[i]);
        }
    }//GEN-LAST:event_removeButtonActionPerformed

    /**
     * @return the return status of this dialog - 1 for OK, 2 for Cancel
     */
    @Override
    public int showDialog() {
        // Centered before setVisible, which blocks here because the dialog is modal.
        com.norsavia.utils.ui.GuiUtilities.placeItAtTheCenterOfTheScreen(this);
        setVisible(true);
        // Read after the dialog is disposed, so it holds the outcome of the button the user chose.
        return returnStatus;
    }

    @Override
    public LinkTagInfo[] getSelectedTags() {
        return selectedTags;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JButton okButton;
    private javax.swing.JButton removeButton;
    /**
     * Its model is replaced by selectedListModel in the constructor; OK and Remove cast it back to
     * DefaultListModel.
     */
    private javax.swing.JList selectedJList;
    /**
     * setupJsonTree sets its model; every selection path starts at that model's root.
     */
    private javax.swing.JTree tagsTree;
    // End of variables declaration//GEN-END:variables

}
