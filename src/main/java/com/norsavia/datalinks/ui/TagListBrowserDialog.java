/*
 * Shows the offered tags in a multi-select list inside a modal dialog. Names passed in are first
 * wrapped into new LinkTagInfo objects. OK copies the selection into selectedTags and records
 * APPROVE_OPTION. Cancel or closing the window records CANCEL_OPTION and leaves selectedTags null.
 * showDialog blocks until one of these happens and then returns the status.
 */
package com.norsavia.datalinks.ui;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.ui.GDialog;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal pick list of the tags a link offers; the user selects some and presses OK.
 */
public class TagListBrowserDialog extends GDialog implements ITagBrowser {

    private final JList<LinkTagInfo> tagList;
    /**
     * Starts as cancel, so any close other than OK reports CANCEL_OPTION.
     */
    private int returnStatus = ITagBrowser.CANCEL_OPTION;
    /**
     * Null unless OK was pressed.
     */
    private LinkTagInfo[] selectedTags;

    /**
     * Offers the names; each chosen one becomes a new LinkTagInfo of that name.
     */
    public TagListBrowserDialog(JFrame parent, String[] names) {
        // The conversion is a static method because the argument to this(...) is evaluated before
        // the object exists, so instance methods cannot be used there.
        this(parent, toTagInfos(names));
    }

    /**
     * Offers the given tags; the chosen ones are returned as they are.
     */
    public TagListBrowserDialog(JFrame parent, LinkTagInfo[] offered) {
        super(parent, true);
        setTitle("Select tags");
        // The list shows each tag using its toString, which is what the default renderer displays.
        tagList = new JList<LinkTagInfo>(offered);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(evt -> {
            // The selection comes back in list order. If nothing is selected, OK still approves
            // with an empty array.
            List<LinkTagInfo> chosen = tagList.getSelectedValuesList();
            selectedTags = chosen.toArray(new LinkTagInfo[chosen.size()]);
            doClose(APPROVE_OPTION);
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> doClose(CANCEL_OPTION));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                doClose(CANCEL_OPTION);
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(new JScrollPane(tagList), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(350, 400);
        GuiUtilities.placeItAtTheCenterOfTheScreen(this);
    }

    private static LinkTagInfo[] toTagInfos(String[] names) {
        LinkTagInfo[] tags = new LinkTagInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name gets its own new tag; an empty names array gives an empty list.
            tags[i] = new LinkTagInfo(names[i]);
        }
        return tags;
    }

    private void doClose(int retStatus) {
        // setVisible(false) ends the modal wait in showDialog, which then returns the status set
        // here.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    public int showDialog() {
        setVisible(true);
        return returnStatus;
    }

    public LinkTagInfo[] getSelectedTags() {
        return selectedTags;
    }
}
