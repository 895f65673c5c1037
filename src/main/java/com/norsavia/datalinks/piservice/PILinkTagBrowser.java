/*
 * The constructor lays out a search row, the match and chosen lists side by side, and the Add, OK
 * and Cancel buttons. Search replaces the matches with the tags the PI service finds. Add copies
 * the selected matches into the chosen list. OK turns the chosen names into new LinkTagInfo
 * objects and closes the dialog. Being modal, showDialog blocks until OK, Cancel or the window's
 * close, then reports the status; getSelectedTags is only filled after OK.
 */
package com.norsavia.datalinks.piservice;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.piservice.client.PIServiceClient;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.ui.GDialog;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Modal tag browser for a PI link: searches the config's PI server through the PI service for tag
 * names matching a PI wildcard text, the user adds matches to the chosen list, and OK returns the
 * chosen tags that are not already in the link.
 */
public class PILinkTagBrowser extends GDialog implements ITagBrowser {

	private final PILinkConfig config;
	private final LinkTagInfo[] currentTags;
	/**
	 * Starts as "*", so a search without typing uses that pattern.
	 */
	private final JTextField searchTF = new JTextField("*", 20);
	private final DefaultListModel<String> matchesModel = new DefaultListModel<String>();
	private final JList<String> matchesList = new JList<String>(matchesModel);
	private final DefaultListModel<String> chosenModel = new DefaultListModel<String>();
	/**
	 * Starts as cancel, so any way of closing other than OK reports CANCEL_OPTION.
	 */
	private int returnStatus = ITagBrowser.CANCEL_OPTION;
	/**
	 * Stays null after Cancel or a window close; only OK sets it.
	 */
	private LinkTagInfo[] selectedTags;

	public PILinkTagBrowser(JFrame parent, PILinkConfig config, LinkTagInfo[] currentTags) {
		// Modal, so the setVisible(true) in showDialog blocks until doClose hides the dialog.
		super(parent, true);
		this.config = config;
		this.currentTags = currentTags;
		setTitle("Browse PI tags on " + config.getPiServer());

		JButton searchB = new JButton("Search");
		searchB.addActionListener(evt -> search());
		JButton addB = new JButton("Add");
		addB.addActionListener(evt -> {
			for (String name : matchesList.getSelectedValuesList()) {
				// The duplicate check uses exact, case-sensitive equality, unlike isInLink.
				if (!chosenModel.contains(name)) {
					chosenModel.addElement(name);
				}
			}
		});
		JButton okButton = new JButton("OK");
		okButton.addActionListener(evt -> {
			ArrayList<LinkTagInfo> chosen = new ArrayList<LinkTagInfo>();
			for (int i = 0; i < chosenModel.size(); i++) {
				// Names already in the link are dropped. If all of them are, the result is an
				// empty array but the status is still APPROVE_OPTION.
				if (!isInLink(chosenModel.get(i))) {
					chosen.add(new LinkTagInfo(chosenModel.get(i)));
				}
			}
			selectedTags = chosen.toArray(new LinkTagInfo[chosen.size()]);
			doClose(APPROVE_OPTION);
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(evt -> doClose(CANCEL_OPTION));
		// Closing the window counts as Cancel.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				doClose(CANCEL_OPTION);
			}
		});

		JPanel searchPanel = new JPanel(new BorderLayout(5, 5));
		searchPanel.add(new JLabel("Tag search (PI wildcards, e.g. *) :"), BorderLayout.WEST);
		searchPanel.add(searchTF, BorderLayout.CENTER);
		searchPanel.add(searchB, BorderLayout.EAST);
		JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
		lists.add(new JScrollPane(matchesList));
		lists.add(new JScrollPane(new JList<String>(chosenModel)));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addB);
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(searchPanel, BorderLayout.NORTH);
		getContentPane().add(lists, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(550, 400);
		GuiUtilities.placeItAtTheCenterOfTheScreen(this);
	}

	/**
	 * Connects with the config's server and login, and lists the tags matching the search text.
	 */
	private void search() {
		// Starts as null so the finally block only closes a client that was actually created.
		PIServiceClient client = null;
		try {
			client = new PIServiceClient();
			client.connect(config.getPiServer(), config.isUseLogin(), config.getAuthType(),
					config.getLogin(), config.getPassword(), config.getDomain());
			String[] matches = client.searchTags(searchTF.getText().trim());
			// The list is cleared only after a successful search, so a failed search leaves the
			// earlier matches shown.
			matchesModel.clear();
			for (String match : matches) {
				matchesModel.addElement(match);
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error searching PI tags: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			if (client != null) {
				try {
					// A failure while closing is swallowed so it cannot replace the search result
					// or its error message.
					client.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * PI tag names are matched ignoring case, as PILink does.
	 */
	private boolean isInLink(String name) {
		// A linear scan. With an empty currentTags it returns false, so every chosen name is kept.
		for (LinkTagInfo tag : currentTags) {
			if (tag.getLinkTagName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hiding the dialog ends the blocking setVisible(true) in showDialog, which then returns the
	 * status set here.
	 */
	private void doClose(int retStatus) {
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
