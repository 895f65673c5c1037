/*
 * Modal dialog that lets the user pick IEC 61850 nodes from a lazily loaded tree of the server
 * model and collect them in a selected list. The constructor opens the dialog's own client
 * connection and fills the tree's first level from the server model. Deeper levels load one at a
 * time as the user expands nodes, through treeWillExpand and TreeNode.expand. OK turns the
 * selected list into LinkTagInfo entries and Cancel discards it; both close the connection before
 * disposing. Callers call showDialog, which blocks until the dialog closes, then read the returned
 * status and getSelectedTags.
 */
package com.norsavia.datalinks.iec61850;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.ModelNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class IEC61850LinkTagTreeBrowserDialog extends JDialog implements ITagBrowser, TreeWillExpandListener {

    /**
     * Stays CANCEL_OPTION unless OK converts the selection without error, so closing the window
     * also counts as a cancel.
     */
    int returnStatus = CANCEL_OPTION;
    IEC61850LinkConfig config;
    LinkTagInfo[] existingTags;
    DefaultListModel<ModelNodeInfo> selectedListModel;
    LinkTagInfo[] selectedTags;
    /**
     * Connection owned by this dialog, separate from the config's cached client, and closed by
     * close and dispose.
     */
    IEC61850Client client;

    public IEC61850LinkTagTreeBrowserDialog(java.awt.Frame parent, IEC61850LinkConfig config, LinkTagInfo[] existingTags) {
        // Passing true makes the dialog modal, which is what lets showDialog block.
        super(parent, true);
        initComponents();
        this.config = config;
        this.existingTags = existingTags;
        try {
            // If the connection or the first tree level fails, the error is shown and the dialog
            // still opens. The list model and the expand listener are installed only after a
            // successful connect.
            client = new IEC61850Client(config.getServerName(), config.getPort(), config.getPassword(), config.isUseTLS());
            client.connect();
            setupTree();
            selectedListModel = new DefaultListModel<ModelNodeInfo>();
            selectedJList.setModel(selectedListModel);
            tagsTree.addTreeWillExpandListener(this);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error browsing: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    @Override
    public void dispose() {
        if (client != null) {
            client.close();
        }
        super.dispose();
    }

    private void setupTree() {
        // The root carries the server name and is a plain node, not a TreeNode, so the leaf rule
        // and lazy expansion below do not apply to it.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(config.getServerName(), true);
        rootNode.setAllowsChildren(true);
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode) {
            @Override
            public boolean isLeaf(Object node) {
                if (node instanceof TreeNode) {
                    return ((TreeNode) node).getNode().getModelNode() instanceof BasicDataAttribute;
                }
                return super.isLeaf(node);
            }
        };
        tagsTree.setModel(treeModel);
        try {
            for (ModelNode node : client.getServerModel().getChildren()) {
                rootNode.add(new TreeNode(new ModelNodeInfo(node)));
            }
            // Row 0 is the root, so expanding it shows the top-level model nodes right away.
            tagsTree.expandRow(0);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Duplicates are judged by ModelNodeInfo.equals, which compares reference strings, so adding
     * the same attribute twice keeps only one entry.
     */
    void addToSelection(ModelNodeInfo tag) {
        if (!selectedListModel.contains(tag)) {
            selectedListModel.addElement(tag);
        }
    }

    /**
     * Compares link tag names without regard to case, so a tag stored as ied1ld0/mmxu1.totw.mag.f
     * matches IED1LD0/MMXU1.TotW.mag.f.
     */
    boolean isExistingTag(String tagId) {
        for (LinkTagInfo existingTag : existingTags) {
            if (existingTag.getLinkTagName().equalsIgnoreCase(tagId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        Object nodeObj = event.getPath().getLastPathComponent();
        if (nodeObj instanceof TreeNode) {
            try {
                ((TreeNode) nodeObj).expand();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                JOptionPane.showMessageDialog(this, "Error browsing OPC Server: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        jPanel2 = new JPanel();
        jSplitPane1 = new JSplitPane();
        jPanel3 = new JPanel();
        jPanel5 = new JPanel();
        addButton = new JButton();
        jScrollPane1 = new JScrollPane();
        tagsTree = new JTree();
        jPanel4 = new JPanel();
        jPanel6 = new JPanel();
        removeButton = new JButton();
        jScrollPane2 = new JScrollPane();
        selectedJList = new JList<ModelNodeInfo>();

        // Closing the window disposes the dialog, which closes the client and leaves returnStatus
        // at cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setMinimumSize(new Dimension(600, 400));

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new BorderLayout());

        jSplitPane1.setDividerLocation(300);
        // A resize weight of 0.5 gives any extra width to both sides equally when the dialog is
        // resized.
        jSplitPane1.setResizeWeight(0.5);

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Available Tags"));
        jPanel3.setLayout(new BorderLayout());

        jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        addButton.setText("Add >>");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        jPanel5.add(addButton);

        jPanel3.add(jPanel5, java.awt.BorderLayout.SOUTH);

        // Placeholder model, replaced by setupTree once the server model is loaded.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("root");
        tagsTree.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        jScrollPane1.setViewportView(tagsTree);

        jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel3);

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Selected Tags"));
        jPanel4.setLayout(new BorderLayout());

        jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        removeButton.setText("<< Remove");
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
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
    }

    /**
     * returnStatus is set to 1 first. It goes back to 2 if the conversion below fails, because that
     * failure is only logged.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        returnStatus = APPROVE_OPTION;
        try {
            javax.swing.DefaultListModel model = (javax.swing.DefaultListModel) selectedJList.getModel();
            ModelNodeInfo[] nodes = new ModelNodeInfo[model.size()];
            for (int i = 0; i < model.size(); i++) {
                nodes[i] = (ModelNodeInfo) model.get(i);
            }
            // Each selected node becomes a tag named by its object reference, carrying its value
            // type and its ModelNodeInfo as link data, in the list's order.
            selectedTags = new LinkTagInfo[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                LinkTagInfo tag = new LinkTagInfo(nodes[i].getReference());
                tag.setValueType(nodes[i].getDataType());
                tag.setLinkConfigData(nodes[i]);
                selectedTags[i] = tag;
            }
        } catch (Exception ex) {
            GriffinLogger.error("Error processing selected tags", ex);
            returnStatus = CANCEL_OPTION;
        }
        close();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        returnStatus = CANCEL_OPTION;
        close();
    }

    /**
     * Only TreeNode selections are added, so the root is skipped; folders can be added as well as
     * attributes.
     */
    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
        TreePath[] paths = tagsTree.getSelectionPaths();
        if (paths == null || paths.length < 1) {
            return;
        } else {
            for (TreePath path : paths) {
                Object obj = path.getLastPathComponent();
                if (obj instanceof TreeNode) {
                    addToSelection(((TreeNode) obj).getNode());
                }
            }
        }
    }

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        DefaultListModel selectedModel = (DefaultListModel) selectedJList.getModel();
        int[] selectedIndices = selectedJList.getSelectedIndices();
        // Indices are removed from highest to lowest, so each removal leaves the lower indices in
        // place. With {1, 3}, removing 1 first would move the item at 3 to 2.
        Arrays.sort(selectedIndices);
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            selectedModel.remove(selectedIndices[i]);
        }
    }

    /**
     * Errors while closing are ignored, so the dialog is disposed even when close fails.
     */
    private void close() {
        if (client != null) {
            try {
                client.close();
            } catch (Exception ex) {
            }
        }
        dispose();
    }

    /**
     * Centers the dialog, then blocks in setVisible until the dialog is disposed by a button or by
     * closing the window, and returns the status set at that point.
     */
    public int showDialog() {
        GuiUtilities.placeItAtTheCenterOfTheScreen(this);
        setVisible(true);
        return returnStatus;
    }

    /**
     * Stays null unless OK was pressed.
     */
    public LinkTagInfo[] getSelectedTags() {
        return selectedTags;
    }

    // Variables declaration - do not modify
    private JButton addButton;
    private JButton cancelButton;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JButton okButton;
    private JButton removeButton;
    private JList<ModelNodeInfo> selectedJList;
    private JTree tagsTree;
    // End of variables declaration

    class TreeNode extends DefaultMutableTreeNode {

        /**
         * The node shown by this tree entry; the TreeNode constructor also uses it as the user
         * object.
         */
        ModelNodeInfo node;
        /**
         * Set once the children have been loaded, so later expansions do not fetch them again.
         */
        boolean expanded = false;

        /**
         * Nodes other than basic attributes start with a "Loading..." child, so the tree draws an
         * expand handle before anything is fetched. Basic attributes allow no children and start
         * as expanded, so expand does nothing for them.
         */
        public TreeNode(ModelNodeInfo node) {
            super(node, node.getModelNode() instanceof BasicDataAttribute ? false : true);
            this.node = node;
            if (node.getModelNode() instanceof BasicDataAttribute) {
                expanded = true;
            } else {
                add(new DefaultMutableTreeNode("Loading..."));
            }
        }

        public ModelNodeInfo getNode() {
            return node;
        }

        @Override
        public String toString() {
            // The tree labels each node with its short name rather than its full reference.
            return node.getName();
        }

        /**
         * Expands this node. Called when the tree is expanding this node
         * forcefully.
         */
        public void expand() {
            if (expanded) {
                return;
            }
            expanded = true;
            // Drops the "Loading..." placeholder, then adds one TreeNode per child, each with its
            // own placeholder, so the tree loads one level per expansion.
            removeAllChildren();
            ModelNode mn = node.getModelNode();
            Collection<ModelNode> children = mn.getChildren();
            if (children != null) {
                for (ModelNode n : children) {
                    add(new TreeNode(new ModelNodeInfo(n)));
                }
            }
        }
    }
}
