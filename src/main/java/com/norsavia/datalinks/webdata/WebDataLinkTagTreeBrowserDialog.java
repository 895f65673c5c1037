/*
 * Sends the link's request in the constructor and turns the JSON reply into a tree of JsonTreeNode
 * objects in the left pane. Add copies each selected leaf into selectedListModel as a LinkTagInfo
 * keyed by its full path, Remove deletes list rows, and OK copies the list into selectedTags
 * before disposing. Because the dialog is modal, showDialog blocks in setVisible until OK, Cancel
 * or closing the window disposes it, and getSelectedTags should be read only after that.
 */
package com.norsavia.datalinks.webdata;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.json.JsonTreeNode;

import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;

/**
 * This is a modal dialog that shows the reply to the link's configured request as a tree of its
 * keys and builds a list of tags to read. The request is sent once, when constructed.
 */
public class WebDataLinkTagTreeBrowserDialog extends javax.swing.JDialog implements ITagBrowser {

    /**
     * The status starts as Cancel (2), so closing the window without pressing OK counts as Cancel.
     */
    int returnStatus = CANCEL_OPTION;
    /**
     * Backs the Selected Tags list. Its order is the order of the array that OK produces. Its
     * contains check, which compares with equals, is what rejects a tag added twice.
     */
    DefaultListModel<LinkTagInfo> selectedListModel;
    /**
     * This stays null unless OK is pressed.
     */
    LinkTagInfo[] selectedTags;

    public WebDataLinkTagTreeBrowserDialog(JFrame parent, WebDataLinkConfig config, LinkTagInfo[] existingTags) {
        // The true flag makes the dialog modal, which is what lets showDialog block until the
        // dialog is disposed.
        super(parent, true);
        // Runs before the lines below because it creates selectedJList and tagsTree.
        initComponents();

        selectedListModel = new DefaultListModel<>();
        selectedJList.setModel(selectedListModel);
        // Both the response and the client are closed when the block ends, including when the
        // request or the JSON parse throws.
        try (CloseableHttpClient client = config.createHttpClient();
                CloseableHttpResponse response = client.execute(config.createRequest())) {
            // If the fetch or parse fails, a message is shown and the tree stays empty. The
            // dialog still opens.
            JsonTreeNode rootNode = new JsonTreeNode("", "", false, new JSONObject(EntityUtils.toString(response.getEntity())));
            // With asksAllowsChildren set to true, the tree decides leaves by getAllowsChildren
            // rather than by child count, which is the same test addButtonActionPerformed uses to
            // pick values.
            tagsTree.setModel(new DefaultTreeModel(rootNode, true));
            // Row 0 is the root, so expanding it shows the reply's top-level keys.
            tagsTree.expandRow(0);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error fetching data from URL: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    void addToSelection(JsonTreeNode node) {
        // Only values become tags. A value reached through an array reads as an array, so its
        // type becomes the matching array type, as in WebDataLinkConfig.browseTags.
        byte valueType = node.getValueType();
        // For example, a value of type 0 under an array becomes type 1, and a value of any other
        // type becomes 3.
        if (node.isPathIncludesArray())
            valueType = (valueType == 0) ? (byte) 1 : (byte) 3;
        LinkTagInfo tagInfo = new LinkTagInfo(node.getFullPath());
        tagInfo.setValueType(valueType);
        // The check uses the full path and the type set above, so adding the same leaf again shows
        // an error and leaves the list unchanged.
        if (!selectedListModel.contains(tagInfo)) {
            selectedListModel.addElement(tagInfo);
        } else {
            JOptionPane.showMessageDialog(this, "Tag " + node.getFullPath() + " already in read list", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void initComponents() {

        javax.swing.JPanel buttonPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        javax.swing.JButton okButton = new javax.swing.JButton("OK");
        okButton.addActionListener(evt -> okButtonActionPerformed());
        buttonPanel.add(okButton);
        javax.swing.JButton cancelButton = new javax.swing.JButton("Cancel");
        cancelButton.addActionListener(evt -> {
            returnStatus = CANCEL_OPTION;
            // Disposing ends the blocking setVisible call in showDialog, which then returns
            // CANCEL_OPTION.
            dispose();
        });
        buttonPanel.add(cancelButton);

        // Closing the window disposes the dialog without touching returnStatus or selectedTags, so
        // it ends the same way as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setMinimumSize(new java.awt.Dimension(600, 400));

        // The model starts with a null root, so the tree is blank until the constructor installs
        // the reply, and it stays blank if the fetch fails.
        tagsTree = new javax.swing.JTree(new DefaultTreeModel(null));
        javax.swing.JPanel availablePanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        availablePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Available Tags"));
        availablePanel.add(new javax.swing.JScrollPane(tagsTree), java.awt.BorderLayout.CENTER);
        javax.swing.JPanel addPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        javax.swing.JButton addButton = new javax.swing.JButton("Add >>");
        addButton.addActionListener(evt -> addButtonActionPerformed());
        addPanel.add(addButton);
        availablePanel.add(addPanel, java.awt.BorderLayout.SOUTH);

        selectedJList = new javax.swing.JList<>();
        javax.swing.JPanel selectedPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        selectedPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Selected Tags"));
        selectedPanel.add(new javax.swing.JScrollPane(selectedJList), java.awt.BorderLayout.CENTER);
        javax.swing.JPanel removePanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        javax.swing.JButton removeButton = new javax.swing.JButton("<< Remove");
        removeButton.addActionListener(evt -> removeButtonActionPerformed());
        removePanel.add(removeButton);
        selectedPanel.add(removePanel, java.awt.BorderLayout.SOUTH);

        javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, availablePanel, selectedPanel);
        splitPane.setDividerLocation(300);
        // The divider starts at 300 of the 600 pixel minimum width, and a weight of 0.5 makes the
        // two panes share extra width evenly when the dialog grows.
        splitPane.setResizeWeight(0.5);

        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
        pack();
    }

    private void okButtonActionPerformed() {
        returnStatus = APPROVE_OPTION;
        // Tags are copied in list order. An empty list gives an empty array, not null.
        selectedTags = new LinkTagInfo[selectedListModel.size()];
        selectedListModel.copyInto(selectedTags);
        dispose();
    }

    private void addButtonActionPerformed() {
        // Several nodes can be selected at once. This returns null when nothing is selected.
        TreePath[] paths = tagsTree.getSelectionPaths();
        if (paths == null) {
            return;
        }
        for (TreePath path : paths) {
            // The cast relies on every node in the tree being a JsonTreeNode, as the root set in
            // the constructor is.
            JsonTreeNode node = (JsonTreeNode) path.getLastPathComponent();
            // objects, arrays of objects and empty containers are skipped
            if (!node.getAllowsChildren()) {
                addToSelection(node);
            }
        }
    }

    private void removeButtonActionPerformed() {
        int[] selectedIndices = selectedJList.getSelectedIndices();
        // Sorting puts the indices in ascending order for the reverse loop below. For selected
        // rows 1 and 3, row 3 is removed before row 1, so both tags removed are the ones that were
        // selected.
        Arrays.sort(selectedIndices);
        // Removal starts at the highest index, so earlier removals do not shift later ones.
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            selectedListModel.remove(selectedIndices[i]);
        }
    }

    /**
     * @return the return status of this dialog - 1 for OK, 2 for Cancel
     */
    @Override
    public int showDialog() {
        com.norsavia.utils.ui.GuiUtilities.placeItAtTheCenterOfTheScreen(this);
        // The dialog is modal, so this blocks until it is disposed.
        setVisible(true);
        // Reads the status left by the button or window close that disposed the dialog.
        return returnStatus;
    }

    @Override
    public LinkTagInfo[] getSelectedTags() {
        // Null after Cancel or a window close. After OK, an array that may be empty.
        return selectedTags;
    }

    /**
     * Both are created in initComponents, so neither is set until the constructor calls it.
     */
    private javax.swing.JList<LinkTagInfo> selectedJList;
    private javax.swing.JTree tagsTree;
}
