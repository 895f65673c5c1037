/*
 * A modal Swing dialog for picking tags from an OPC server through the native calls. The
 * constructor builds the widgets, connects an OpcJniBrowser and fills the tree's root from a
 * browse of the empty branch. Deeper levels load only when a branch is about to expand, through
 * treeWillExpand and OPCBranchNode.expand. "Add >>" copies selected leaf names into the right-hand
 * list, and OK or Cancel records returnStatus and disposes. Because the dialog is modal,
 * showDialog blocks until then, and the caller reads getSelectedTags afterwards.
 */
package com.norsavia.datalinks.opc.jni;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.opc.OPCLinkConfig;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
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

/**
 * Listens to its own tree so that browsing happens lazily, one server round trip per branch on
 * first expansion.
 */
public class OpcJniBrowserDialog extends javax.swing.JDialog implements ITagBrowser, TreeWillExpandListener {

  // 1 = OK, 2 = cancelled
  int returnStatus = CANCEL_OPTION;
  
  OPCLinkConfig config;
  /**
   * Tags already configured on the link. The tree hides any leaf whose name matches one of these,
   * ignoring case, so this array must be non-null before setupTree runs.
   */
  LinkTagInfo[] existingTags;
  /**
   * Backs the "Selected Tags" list and holds plain tag-name strings, which getSelectedTags turns
   * into LinkTagInfo objects.
   */
  DefaultListModel selectedListModel;
  /**
   * Stays null when the connection fails in setupTree, and is set back to null by dispose.
   */
  OpcJniBrowser browser;
  
  // Variables declaration - do not modify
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
  // End of variables declaration

  public OpcJniBrowserDialog(Frame parent, OPCLinkConfig config, LinkTagInfo[] existingTags) {
    // Modal, so the setVisible call in showDialog does not return until the dialog is disposed.
    super(parent, true);
    // The widgets must exist before setupTree, which replaces tagsTree's placeholder model.
    initComponents();
    this.config = config;
    this.existingTags = existingTags;
    // Needs config and existingTags already assigned: the connection reads config and the leaf
    // filter reads existingTags.
    setupTree();
    selectedListModel = new DefaultListModel();
    selectedJList.setModel(selectedListModel);
    // Registered after the initial fill, so expanding the root in setupTree does not trigger a
    // browse; only OPCBranchNode expansions do.
    tagsTree.addTreeWillExpandListener(this);
  }
  
  private void setupTree() {
    try {
      // On a failed connection the message is shown and the method returns early, leaving the
      // "root" placeholder tree from initComponents in place.
      browser = new OpcJniBrowser(config);
    } catch(Exception ex) {
      JOptionPane.showMessageDialog(this, "Error browsing server: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(config.getServerHostName(), true);
    rootNode.setAllowsChildren(true);
    
    // A branch whose browse returned nothing would have no children and would otherwise be drawn
    // as a leaf; this override keeps every OPCBranchNode expandable.
    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode) {
      @Override
      public boolean isLeaf(Object node) {
        if(node instanceof OPCBranchNode) {
          return false;
        }
        return super.isLeaf(node);
      }     
    };
    
    tagsTree.setModel(treeModel);
    
    try {
      // The empty string asks for the top level. A "+" prefix marks a branch, so "+Group" becomes
      // a branch node named "Group", while "Tag1" becomes a leaf unless it matches an existing
      // tag.
      String[] nodes = browser.browse("");
      for(String br : nodes) {
        // entries prefixed with "+" are branches
        if(br.startsWith("+")) {
          br = br.substring(1);
          rootNode.add(new OPCBranchNode(br));
        } else {
          if(!isExistingTag(br)) {
            rootNode.add(new OPCLeafNode(br));
          }
        }
      }  
      // Opens row 0, the root, so the top-level entries are visible at once.
      tagsTree.expandRow(0);
    } catch(Exception ex) {
      ex.printStackTrace(System.err);
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    
  }

  /**
   * Runs for OK, Cancel and the window's close box alike. Closing the browser ends the native
   * connection, and nulling the field keeps a second dispose from closing it again.
   */
  @Override
  public void dispose() {
    super.dispose();
    if(browser != null) {
      try { browser.close(); } catch(Exception ex) {
        
      }
      browser = null;
    }
  }
  
  /**
   * Duplicates are checked with equals, so adding the same leaf twice leaves a single entry.
   */
  void addToSelection(String tag) {
    if(!selectedListModel.contains(tag)) {
      selectedListModel.addElement(tag);
    }    
  }
  
  /**
   * A case-insensitive linear scan: "tag1" matches an existing "TAG1".
   */
  boolean isExistingTag(String tagId) {
    for(int i=0; i<existingTags.length; i++) {
      if(existingTags[i].getLinkTagName().equalsIgnoreCase(tagId)) {
        return true;
      }
    }
    return false;    
  }
  
  /**
   * Loads the branch's children just before Swing expands it. A browse error is reported but does
   * not veto the expansion, so the node opens with whatever children it has at that point.
   */
  @Override
  public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
    Object nodeObj = event.getPath().getLastPathComponent();
    if(nodeObj instanceof OPCBranchNode) {
      try {
        ((OPCBranchNode)nodeObj).expand();
      } catch(Exception ex) {
        ex.printStackTrace(System.err);
        JOptionPane.showMessageDialog(this, "Error browsing OPC Server: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Nothing to do, because collapsed branches keep their loaded children.
   */
  @Override
  public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
  }
  
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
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
    selectedJList = new javax.swing.JList<>();

    // Closing the window this way skips the button handlers, so returnStatus keeps its initial
    // cancel value.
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

    // A placeholder model, replaced by setupTree once the connection succeeds.
    javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("root");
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
  }
  // </editor-fold>

  private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // The status is set before disposing because showDialog returns it as soon as the modal loop
    // ends.
    returnStatus = APPROVE_OPTION;
    close();
  }

  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    returnStatus = CANCEL_OPTION;
    close();
  }

  /**
   * Only OPCLeafNode selections are added. Selected branches and the root are ignored.
   */
  private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
    TreePath[] paths = tagsTree.getSelectionPaths();
    if(paths == null || paths.length < 1) {
      return;
    }
    for(TreePath path : paths) {
      Object obj = path.getLastPathComponent();
      if(obj instanceof OPCLeafNode) {
        addToSelection(((OPCLeafNode)obj).leaf);
      }
    }    
  }

  private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {
    DefaultListModel selectedModel = (DefaultListModel)selectedJList.getModel();
    int[] selectedIndices = selectedJList.getSelectedIndices();
    // Ascending order makes the backward loop remove the highest index first. For selected rows 1
    // and 3, row 3 goes first and then row 1, whereas removing row 1 first would shift the old row
    // 3 down to 2.
    Arrays.sort(selectedIndices);
    // remove from the end so earlier indices stay valid
    for(int i=selectedIndices.length-1; i>=0; i--) {
      selectedModel.remove(selectedIndices[i]);
    }
  }
  
  private void close() {
    dispose();
  }  
  
  /**
   * Centers the dialog, then blocks in setVisible until OK, Cancel or the close box disposes it.
   */
  public int showDialog() {
    GuiUtilities.placeItAtTheCenterOfTheScreen(this);
    setVisible(true);
    return returnStatus;
  }
  
  /**
   * Meant to be called after showDialog returns; the list model still holds its entries after
   * dispose. Each name becomes a LinkTagInfo built from the name alone.
   */
  public LinkTagInfo[] getSelectedTags() {
    ArrayList<LinkTagInfo> selectedList = new ArrayList<LinkTagInfo>();
    DefaultListModel model = (DefaultListModel)selectedJList.getModel();
    for(int i=0; i<model.size(); i++) {
      selectedList.add(new LinkTagInfo(model.get(i).toString()));
    }
    
    return selectedList.toArray(new LinkTagInfo[selectedList.size()]);
  }
  
  // <editor-fold defaultstate="collapsed" desc="OPCTreeNodes">
  class OPCBranchNode extends DefaultMutableTreeNode {
    
    /**
     * The name with its "+" stripped, and it is the exact string passed to browse when this branch
     * expands.
     */
    String branch;
    boolean expanded = false;
   
    public OPCBranchNode(String branch) {
      super(branch, true);
      this.branch = branch;
      // A dummy child gives the node an expand handle before anything is browsed. The first expand
      // removes it.
      add(new DefaultMutableTreeNode("Loading..."));
    } 
    
    @Override
    public String toString() {
      return branch;
    }
    
    public void expand() throws Exception {
      if(expanded) {
        return;
      }
      // The flag is set before browsing, so a branch whose browse threw will not be browsed again
      // on a later expansion.
      expanded = true;
      removeAllChildren();
      // Children follow the same "+" rule as the root level, and new branch nodes start with their
      // own placeholder.
      String []nodes = browser.browse(branch);
      for(String br : nodes) {
        if(br.startsWith("+")) {
          br = br.substring(1);
          add(new OPCBranchNode(br));
        } else {
          if(!isExistingTag(br)) {
            add(new OPCLeafNode(br));
          }
        }
      }  
    }
  }
  
  class OPCLeafNode extends DefaultMutableTreeNode {
    
    String leaf;
    
    public OPCLeafNode(String leaf) {
      // allowsChildren false marks the node as a selectable tag rather than a container.
      super(leaf, false);
      this.leaf = leaf;
    }
    
    @Override
    public String toString() {
      return leaf;
    }
  }
  // </editor-fold>

}
