/*
 * Starts an editor window for one data link: either a fresh config of a named link type or a
 * config loaded from a link file. main decides which, then open builds the window on the event
 * thread. Every button runs through button, which turns any exception into an error dialog. The
 * tag buttons merge the chosen tags into the config's current read or write tags with add. Save
 * and the tag browsers both first push the editor's fields into the config with applyChanges, so
 * the config is current before it is browsed or saved.
 */
package com.norsavia.datalinks.example;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.DataLinkTypes;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.datalinks.ui.NewTagsEntryDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Does the admin tool's part for one link: shows the link's own editor with buttons to pick read
 * and write tags, type tags and save the link files.
 * Usage: LinkAdminExample (LINK_TYPE_NAME NEW_LINK_FILE | EXISTING_LINK_FILE)
 */
public class LinkAdminExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: LinkAdminExample (linkTypeName newLinkFile | linkFile)");
			System.exit(1);
		}
		IDataLinkConfig config;
		File linkFile;
		// A name that DataLinkTypes maps to a config class means a new link; anything else is
		// taken as the path of an existing link file.
		String className = DataLinkTypes.getLinkConfigClassName(args[0]);
		if (className != null) {
			// The mapped class needs a public no-argument constructor.
			config = (IDataLinkConfig) Class.forName(className).getDeclaredConstructor().newInstance();
			linkFile = new File(args.length > 1 ? args[1] : "new.link");
		} else {
			linkFile = new File(args[0]);
			config = AbstractDataLinkConfig.load(linkFile);
		}
		// The window is built on the Swing event thread. Closing this frame exits the JVM, while
		// frames made by calling open directly keep JFrame's default close behaviour.
		SwingUtilities.invokeLater(() -> open(config, linkFile).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE));
	}

	/** Shows the link's editor and the admin buttons in a new window. */
	public static JFrame open(IDataLinkConfig config, File linkFile) {
		JFrame frame = new JFrame(linkFile.getName());
		IDataLinkEditor editor = config.getLinkSpecificEditor();
		JPanel buttons = new JPanel();
		buttons.add(button("Read tags…", () -> {
			LinkTagInfo[] picked = pick(editor, () -> config.getReadTagBrowserDialog(frame, config.getReadTags()));
			if (picked != null)
				config.setReadTags(add(config.getReadTags(), picked));
		}));
		buttons.add(button("Write tags…", () -> {
			LinkTagInfo[] picked = pick(editor, () -> config.getWriteTagBrowserDialog(frame, config.getWriteTags()));
			if (picked != null)
				config.setWriteTags(add(config.getWriteTags(), picked));
		}));
		buttons.add(button("Enter tags…", () -> {
			// Closing the question dialog does not count as Yes, so it falls through to write
			// tags.
			boolean read = JOptionPane.showConfirmDialog(frame, "Read tags? (No: write tags)", "Enter tags",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			NewTagsEntryDialog dialog = new NewTagsEntryDialog(frame, config, read);
			if (dialog.showDialog() == ITagBrowser.APPROVE_OPTION) {
				if (read)
					config.setReadTags(add(config.getReadTags(), dialog.getSelectedTags()));
				else
					config.setWriteTags(add(config.getWriteTags(), dialog.getSelectedTags()));
			}
		}));
		buttons.add(button("Save", () -> {
			if (editor != null && !editor.applyChanges())
				return;
			// getAbsoluteFile makes sure a bare name such as new.link still has a parent directory
			// to create, because getParentFile of the relative name would be null.
			linkFile.getAbsoluteFile().getParentFile().mkdirs();
			config.saveLinkFiles(linkFile);
			JOptionPane.showMessageDialog(frame, "Saved " + linkFile);
		}));
		if (editor instanceof Component)
			frame.getContentPane().add((Component) editor, BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	/**
	 * Unlike Runnable, this lets button actions throw checked exceptions, which button then
	 * reports in a dialog.
	 */
	private interface Action {
		void run() throws Exception;
	}

	private static JButton button(String text, Action action) {
		JButton button = new JButton(text);
		button.addActionListener(evt -> {
			try {
				action.run();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(button, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		return button;
	}

	/** Applies the editor's changes, as Save does, then shows the browser; null when nothing was picked. */
	private static LinkTagInfo[] pick(IDataLinkEditor editor, Callable<ITagBrowser> browserOfConfig) throws Exception {
		if (editor != null && !editor.applyChanges())
			return null;
		ITagBrowser browser = browserOfConfig.call();
		if (browser == null)
			throw new Exception("This link has no tag browser.");
		return browser.showDialog() == ITagBrowser.APPROVE_OPTION ? browser.getSelectedTags() : null;
	}

	private static LinkTagInfo[] add(LinkTagInfo[] tags, LinkTagInfo[] added) {
		// LinkedHashSet keeps the existing tags first and in order, and it drops added tags equal
		// to ones already present: [A, B] plus [B, C] gives [A, B, C].
		LinkedHashSet<LinkTagInfo> all = new LinkedHashSet<>(Arrays.asList(tags));
		if (added != null)
			all.addAll(Arrays.asList(added));
		return all.toArray(new LinkTagInfo[0]);
	}
}
