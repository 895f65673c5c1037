/*
 * A modal Swing dialog that lets the user browse an OPC UA server's address space as a lazily
 * loaded tree, collect leaf nodes into a selection list, and turn them into LinkTagInfo entries
 * when OK is pressed. The constructor opens a UaClient from the link config and fills the first
 * tree level, and each folder's children are fetched only when the tree is about to expand it. The
 * Add and Remove buttons move NodeInfo objects in and out of selectedListModel. On OK the
 * selection is resolved on the server, invalid nodes are reported and left out, and the rest
 * become selectedTags. Every exit path goes through close(), which shuts the client before
 * disposing, and showDialog() then returns returnStatus.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.ui.GuiUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class OPCUALinkTagTreeBrowserDialog extends javax.swing.JDialog implements ITagBrowser, TreeWillExpandListener {

    /**
     * Caps how many rejection lines the warning lists; any beyond this are summarised as a count.
     */
    private static final int MAX_REJECTED_TAGS_SHOWN = 10;

    /**
     * Starts as cancel, so leaving by the title bar or by Cancel reports no selection; only OK
     * sets approve.
     */
    int returnStatus = CANCEL_OPTION;
    OPCUALinkConfig config;
    LinkTagInfo[] existingTags;
    LinkTagInfo[] selectedTags;
    /**
     * Holds NodeInfo objects, not LinkTagInfo; they are converted only when OK is pressed.
     */
    DefaultListModel selectedListModel;
    UaClient client;

    public OPCUALinkTagTreeBrowserDialog(java.awt.Frame parent, OPCUALinkConfig config, LinkTagInfo[] existingTags) {
        super(parent, true);
        initComponents();
        this.config = config;
        this.existingTags = existingTags;
        try {
            // The username is passed only when the config asks for login, while the password is
            // passed either way.
            this.client = new UaClient(config.getEndpointUrl() , config.getSecurityMode(), config.isUseLogin() ? config.getUsername():null, config.getPassword(), null);
            setupTree();
            this.selectedListModel = new DefaultListModel();
            selectedJList.setModel(selectedListModel);
            tagsTree.addTreeWillExpandListener(this);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error browsing: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Replaces the placeholder model built by initComponents with one whose first level comes from
     * browsing with a null parent.
     */
    private void setupTree() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root", true);
        rootNode.setAllowsChildren(true);
        // With a plain DefaultTreeModel a node is a leaf when it has no children, which is why
        // folder nodes carry a placeholder child until expanded.
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode) {
            public boolean isLeaf(Object node) {
                if (node instanceof NodeInfo) {
                    return !((NodeInfo)node).isFolder();
                }
                return  super.isLeaf(node);
            }
        };
        tagsTree.setModel(treeModel);
        try {
            NodeInfo[] nodes = client.browse(null);
            for (NodeInfo n : nodes) {
                rootNode.add(new OPCTreeNode(n));
            }
            // Row 0 is the root, so expanding it makes the first browsed level visible at once.
            tagsTree.expandRow(0);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The contains check relies on NodeInfo equality, so adding the same tag twice leaves a single
     * entry.
     */
    void addToSelection(NodeInfo tag) {
        if (!selectedListModel.contains(tag)) {
            selectedListModel.addElement(tag);
        }
    }

    /** Human-readable reason for rejecting a tag the server could not value. */
    private static String describeRejection(NodeInfo node) {
        // A server-supplied reason wins; the generic text covers a node that failed validation
        // with no reason set.
        if (node.getUnsupportedReason() != null) {
            return node.getUnsupportedReason();
        }
        return "its data type could not be read from the server";
    }

    /**
     * For example, 13 rejections give the header "13 selected tags were not added", the first 10
     * lines, then "and 3 more.".
     */
    private void reportRejectedTags(List<String> rejected) {
        StringBuilder message = new StringBuilder();
        message.append(rejected.size() == 1
                ? "One selected tag was not added:\n\n"
                : rejected.size() + " selected tags were not added:\n\n");
        int shown = Math.min(rejected.size(), MAX_REJECTED_TAGS_SHOWN);
        for (int i = 0; i < shown; i++) {
            message.append(rejected.get(i)).append('\n');
        }
        if (rejected.size() > shown) {
            message.append("and ").append(rejected.size() - shown).append(" more.\n");
        }
        JOptionPane.showMessageDialog(this, message.toString(),
                "Tags not added", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A linear, case-insensitive match on link tag names, so "Tank1" matches an existing "TANK1".
     */
    boolean isExistingTag(String tagId) {
        for (LinkTagInfo existingTag : existingTags) {
            if (existingTag.getLinkTagName().equalsIgnoreCase(tagId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before the tree expands the node, so the children added by expand() are in place when
     * the expansion is shown.
     */
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        Object  nodeObj = event.getPath().getLastPathComponent();
        // The root and "Loading..." placeholders are not OPCTreeNode and need no browsing.
        if (nodeObj instanceof OPCTreeNode) {
            try {
                ((OPCTreeNode)nodeObj).expand();
            } catch (Exception ex) {
                // A browse error is shown but does not veto the expansion.
                ex.printStackTrace(System.err);
                JOptionPane.showMessageDialog(this, "Error browsing OPC Server: "+ ex.getMessage(), "Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Collapsing keeps the loaded children, and a later expand returns early because the node is
     * already marked expanded.
     */
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
        
    }

    /**
     * A tree node that wraps a NodeInfo and fetches its children from the server on first
     * expansion.
     */
    class OPCTreeNode extends DefaultMutableTreeNode{
        NodeInfo node;
        /**
         * Set before browsing, so each node is browsed at most once; leaves start as true so they
         * never browse.
         */
        boolean expanded = false;

        public OPCTreeNode(NodeInfo node) {
            super(node, node.isFolder());
            this.node = node;
            if (node.isFolder()) {
                // Gives a folder one child so the tree draws an expand handle before anything has
                // been fetched.
                add(new DefaultMutableTreeNode("Loading..."));
            } else {
                this.expanded = true;
            }
        }

        public NodeInfo getNode() {
            return node;
        }

        @Override
        public String toString() {
            // The browse name is what the tree displays for each node.
            return node.getBrowseName();
        }

        public void expand() throws Exception {
            if (expanded) {
                return;
            }
            expanded = true;
            // Drops the "Loading..." placeholder before the real children are added.
            removeAllChildren();
            NodeInfo[] children = client.browse(node);
            for (NodeInfo n : children) {
                add(new OPCTreeNode(n));
            }
            // A folder with no children loses its expand handle; the structure change is posted
            // with invokeLater so it runs after the current expansion event has finished.
            if (getChildCount() == 0) {
                setAllowsChildren(false);
                SwingUtilities.invokeLater( ()-> {
                    ((DefaultTreeModel)tagsTree.getModel()).nodeStructureChanged(OPCTreeNode.this);});
            }
        }
    };

    private void initComponents() {//GEN-BEGIN:initComponents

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
        selectedJList = new javax.swing.JList<>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title-bar close button cancels like the Cancel button, so the client is closed too.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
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

        // The divider starts 300 pixels from the left, and a resize weight of 0.5 splits any extra
        // width evenly between the two panes.
        jSplitPane1.setDividerLocation(300);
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

        // Only a placeholder; setupTree installs the real model once the client is open.
        DefaultMutableTreeNode	root = new DefaultMutableTreeNode("root");
        tagsTree.setModel(new DefaultTreeModel(root));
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
    }//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Set before the server work, so a run in which every tag is rejected still returns
        // approve, with an empty tag array.
        returnStatus = APPROVE_OPTION;
        try {
            DefaultListModel   model = (DefaultListModel) selectedJList.getModel();
            NodeInfo[] nodes = new NodeInfo[model.size()];
            for( int i=0; i < model.size(); i++ ) {
                nodes[i] = (NodeInfo)model.get(i);
            }
            // The validity and value type checked below are read after resolveNodes has run over
            // the whole selection.
            client.resolveNodes(nodes);
            ArrayList<LinkTagInfo> tags   = new ArrayList<>(nodes.length);
            // Filled in step with tags, so applyNodeDescriptions receives each tag at the same
            // index as its node.
            ArrayList<NodeInfo>    tagNodes = new ArrayList<>(nodes.length);
            ArrayList<String>      rejected = new ArrayList<>();
            for (NodeInfo node : nodes) {
                if (!node.isValidNode()) {
                    rejected.add(node.getFullPathName() + ": " + describeRejection(node));
                    continue;
                }
                LinkTagInfo  tag = new LinkTagInfo(node.getFullPathName());
                tag.setValueType(node.getGriffinValueType());
                tag.setLinkConfigData(node);
                tags.add(tag);
                tagNodes.add(node);
            }
            this.selectedTags = tags.toArray(new LinkTagInfo[0]);
            OPCUALinkConfig.applyNodeDescriptions(client, this.selectedTags,
                    tagNodes.toArray(new NodeInfo[0]));
            // Rejections are shown after the accepted tags have been built, and they do not cancel
            // the dialog.
            if (!rejected.isEmpty()) {
                reportRejectedTags(rejected);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this,
                    "Error reading the selected tags from the server: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            // Any failure discards the whole selection, so callers see cancel and a null result
            // together.
            returnStatus = CANCEL_OPTION;
            this.selectedTags = null;
        }
        // Reached on success and on failure alike, so the client is always closed after OK.
        close();
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        returnStatus = CANCEL_OPTION;
        close();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Multiple tree rows may be selected; rows that are not OPCTreeNode, such as the root or a
     * placeholder, are skipped without a message.
     */
    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        TreePath[] selectionPaths = tagsTree.getSelectionPaths();
        if  (selectionPaths == null || selectionPaths.length < 1 ) {
            return;
        }
        boolean folderSelected = false;
        for (TreePath selPath : selectionPaths) {
            Object sel = selPath.getLastPathComponent();
            if (sel instanceof OPCTreeNode) {
                NodeInfo   node = ((OPCTreeNode)sel).getNode();
                // A folder holds no value of its own, so folders are never
                // selectable as tags.
                if (node.isFolder()) {
                    folderSelected = true;
                } else {
                    addToSelection(node);
                }
            }
        }
        // One warning covers any number of selected folders, and any leaves selected with them are
        // still added.
        if (folderSelected) {
            JOptionPane.showMessageDialog(this,
                    "Folders hold no value of their own and cannot be added as tags.",
                    "Tags not added", JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_addButtonActionPerformed

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
        DefaultListModel   selectedModel = (DefaultListModel) selectedJList.getModel();
        int[] selectedIndices = selectedJList.getSelectedIndices();
        // Removing from the highest index down keeps the remaining indices valid; with indices 1
        // and 3, removing 1 first would shift the item at 3 down to 2.
        Arrays.sort(selectedIndices);
        for (int i = selectedIndices.length -1; i >= 0; i-- ) {
            selectedModel.remove(selectedIndices[i]);
        }
    }//GEN-LAST:event_removeButtonActionPerformed

    /**
     * Clearing client after a successful close makes a repeated call skip the close, for example
     * when both a button and the window listener lead here.
     */
    private void close() {
        if (client != null) {
            try {
                client.close();
                client = null;
            } catch( Exception e){

            }
        }
        // Disposing ends the modal wait in showDialog.
        dispose();
    }

    /**
     * Because the dialog is modal, setVisible blocks until close() disposes it, so returnStatus
     * already holds the final choice.
     */
    public int showDialog() {
        GuiUtilities.placeItAtTheCenterOfTheScreen(this);
        setVisible(true);
        return returnStatus;
    }

    /**
     * Null unless OK completed without an exception; it may be an empty array when every selected
     * tag was rejected.
     */
    public LinkTagInfo[] getSelectedTags() {
        return selectedTags;
    }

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
    private javax.swing.JList selectedJList;
    private javax.swing.JTree tagsTree;

}
