/*
 * Modal dialog where the user types tag names, one per line, which the supplied config turns into
 * LinkTagInfo objects. The constructor builds and centers the form; showDialog blocks until OK,
 * Cancel or the window close reaches doClose, which records the status and disposes the dialog. OK
 * parses the text through parseTagInfos, keeps only valid tags in enteredTags for getSelectedTags,
 * and lists rejected names in an error box. The readTags flag picks read or write tag creation.
 */
package com.norsavia.datalinks.ui;

import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.ui.GDialog;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class NewTagsEntryDialog extends GDialog implements ITagBrowser {

    /**
     * Builds the LinkTagInfo objects in parseTagInfos.
     */
    transient IDataLinkConfig config;
    /**
     * True sends parsed names to createReadTagInfo, false to createWriteTagInfo.
     */
    boolean readTags;

    /**
     * Creates new form NewTagsEntryDialog
     */
    public NewTagsEntryDialog(java.awt.Frame parent, IDataLinkConfig cfg, boolean readTags) {
        // Passing true makes the dialog modal, which is what lets showDialog block until the user
        // closes it.
        super(parent, true);
        this.config = cfg;
        this.readTags = readTags;
        initComponents();
        GuiUtilities.placeItAtTheCenterOfTheScreen(this);
    }
    
    public int getReturnStatus() {
        return returnStatus;
    }
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents() {


        okButton = new JButton();
        cancelButton = new JButton();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        textArea = new JTextArea();

        // Closing the window counts as Cancel, so no tags are approved.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        okButton.setText("OK"); // NOI18N
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel"); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jLabel1.setText("Enter tags (one per line). Format: DCSTagName GriffinTagName (Optional) "); // NOI18N

        textArea.setColumns(20);
        textArea.setRows(5);
        jScrollPane1.setViewportView(textArea);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(254, 254, 254)
                        .addComponent(okButton, -2, 67, -2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(jScrollPane1, -1, 384, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(33, Short.MAX_VALUE)
                        .addComponent(jLabel1)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, -1, 240, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }


    private void okButtonActionPerformed(ActionEvent evt) {
        try {
            // The wait cursor covers parsing and the config calls, and is reset on both the
            // success and the exception path before any message box appears.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            LinkTagInfo[] tags = parseTagInfos(textArea.getText());
            ArrayList<LinkTagInfo> validTags = new ArrayList<LinkTagInfo>();
            StringBuilder invalidTags = new StringBuilder();
            int numInvalid = 0;
            for (LinkTagInfo tag : tags) {
                // Invalid tags are dropped and their names joined with commas for the error
                // message.
                if (tag.isInvalid()) {
                    if(numInvalid > 0) invalidTags.append(",").append(tag.getLinkTagName());
                    else invalidTags.append(tag.getLinkTagName());

                    // The first invalid tag skips the check while bumping the count to 1; later
                    // ones test the new count, so a line break follows the 10th, 20th and so on,
                    // e.g. the 10th name raises the count from 9 to 10 and 10 % 10 is 0.
                    if(numInvalid++ > 0) if(numInvalid % 10 == 0) invalidTags.append("\n");
                } else {
                    validTags.add(tag);
                }
            }
            // Only valid tags are kept; if every tag is invalid this is an empty array, yet the
            // dialog still closes with APPROVE_OPTION.
            enteredTags = validTags.toArray(new LinkTagInfo[validTags.size()]);
            this.setCursor(Cursor.getDefaultCursor());
            if(!invalidTags.toString().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Following invalid tags were not added \n" + invalidTags.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch(Exception ex) {
            this.setCursor(Cursor.getDefaultCursor());
            // On an exception enteredTags is left as it was and the dialog stays open so the user
            // can edit the text.
            JOptionPane.showMessageDialog(this, "Unable to process entered tags. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        doClose(APPROVE_OPTION);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(CANCEL_OPTION);
    }

    private void closeDialog(WindowEvent evt) {
        doClose(CANCEL_OPTION);
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration
    private JButton cancelButton;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JButton okButton;
    private JTextArea textArea;					// End of variables declaration

    /**
     * Stays CANCEL_OPTION until doClose records the user's choice.
     */
    private int returnStatus = ITagBrowser.CANCEL_OPTION;
    /**
     * Null until OK succeeds, so after a cancel getSelectedTags returns null as the ITagBrowser
     * contract allows.
     */
    LinkTagInfo[] enteredTags;

    public int showDialog() {
        // Blocks here because the dialog is modal; doClose hides it, then the stored status is
        // returned.
        this.setVisible(true);
        return returnStatus;
    }

    public LinkTagInfo[] getSelectedTags() {
        return enteredTags;
    }

    /**
     * Splits the text into lines, skips blank ones, and takes the first word as the tag name and
     * the second, if present, as the variable name; any further words are ignored. For "A1 B1\nC2"
     * this gives tags [A1, C2] and vars [B1, C2], two arrays of equal length matched by index.
     */
    private LinkTagInfo[] parseTagInfos(String input) throws Exception {
        StringTokenizer tokenizer = new StringTokenizer(input, "\n\r");
        ArrayList<String> tagNames = new ArrayList<String>();
        ArrayList<String> varNames = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();
            if (!line.trim().isEmpty()) {
                StringTokenizer lineTokenizer = new StringTokenizer(line, " \t\r\n");
                // Safe to call without a check: every delimiter is a character that trim removes,
                // so a line that is not blank after trimming holds at least one token.
                String tok = lineTokenizer.nextToken();
                tagNames.add(tok);
                if (lineTokenizer.hasMoreTokens()) {
                    varNames.add(lineTokenizer.nextToken());
                } else {
                    // With no second word the tag name is reused as the variable name.
                    varNames.add(tok);
                }
            }
        }
        String tags[] = tagNames.toArray(new String[tagNames.size()]);
        String vars[] = varNames.toArray(new String[varNames.size()]);
        if (readTags) {
            return config.createReadTagInfo(tags, vars);
        }
        return config.createWriteTagInfo(tags, vars);
    }
}
