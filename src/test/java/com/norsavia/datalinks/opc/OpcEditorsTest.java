/*
 * Drives the OPC link editors through the admin example frame. The common settings panel must
 * refuse a blank ProgID and apply host, ProgID and credentials. The browser dialog must add chosen
 * items after the existing read tag. The backup-link editor must list OPC links, tick monitored
 * tags and apply mail settings. A browser's connection must survive collection of an earlier
 * dialog, and an editor with no links must tolerate a toggle. Component work runs on the event
 * thread through `onEdt`. Steps that open a modal dialog are posted with `invokeLater` or
 * `clickLater` and then collected with `waitForWindow`, so the event thread is never blocked
 * waiting on them.
 */
package com.norsavia.datalinks.opc;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;
import com.norsavia.datalinks.opc.jni.OpcJniBrowser;
import com.norsavia.datalinks.opc.jni.OpcJniBrowserDialog;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpcEditorsTest {

	/**
	 * Returns the first child whose text equals `name`, or null when there is none.
	 */
	static TreeNode child(TreeNode node, String name) {
		for (int i = 0; i < node.getChildCount(); i++)
			if (node.getChildAt(i).toString().equals(name))
				return node.getChildAt(i);
		return null;
	}

	@Test
	void settingsPanelAndBrowserDialogFromTheExample() throws Exception {
		OPCLinkConfig config = new OPCLinkConfig();
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Bucket Brigade.Int1") });
		// The config starts with one read tag, Bucket Brigade.Int1; it must stay first and must
		// not be offered again by the browser.
		JFrame frame = onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "opcedit.link")));
		try {
			OPCLinkCommonSettingsPanel panel = find(frame.getContentPane(), OPCLinkCommonSettingsPanel.class);
			JTextField host = field(panel, "hostTF");
			JComboBox<?> progId = field(panel, "progIdCB");
			// a blank ProgID is refused
			onEdt(() -> { host.setText("localhost"); return null; });
			// Posted instead of run through `onEdt` because the error box it opens is modal and
			// would block the call.
			SwingUtilities.invokeLater(panel::applyChanges);
			JDialog message = waitForWindow(JDialog.class);
			assertEquals("Invalid ProgID", message.getTitle());
			onEdt(() -> { message.dispose(); return null; });
			// The refused apply left the config untouched, so the host typed above was not stored.
			assertEquals("", config.getServerHostName());
			onEdt(() -> {
				((JTextField) field(panel, "usernameTF")).setText("operator");
				((JTextField) field(panel, "domainTF")).setText("plant");
				// Refresh fills the ProgID combo from the server on the host, which is why index 0
				// can be selected right after.
				click(panel, "Refresh");
				progId.setSelectedIndex(0);
				return panel.applyChanges();
			});
			assertEquals("Matrikon.OPC.Simulation.1", config.getProgramID());
			assertEquals("localhost", config.getServerHostName());
			assertEquals("operator", config.getUsername());
			assertEquals("plant", config.getDomain());

			clickLater(frame.getContentPane(), "Read tags…");
			OpcJniBrowserDialog dialog = waitForWindow(OpcJniBrowserDialog.class);
			onEdt(() -> {
				JTree tree = find(dialog, JTree.class);
				TreeNode root = (TreeNode) tree.getModel().getRoot();
				// Bucket Brigade has seven children offered here, and Int1 is absent from them
				// because it is already a read tag.
				assertEquals(5, root.getChildCount());
				TreeNode uptime = child(root, "Uptime"), branch = child(root, "Bucket Brigade");
				TreePath branchPath = new TreePath(new Object[] { root, branch });
				tree.expandPath(branchPath);
				assertEquals(7, branch.getChildCount());
				assertEquals(null, child(branch, "Bucket Brigade.Int1"));
				// The selection holds a leaf, a branch and a leaf under it. Only the two leaves
				// end up as tags (three tags in total with Int1), in selection order after the
				// existing one.
				tree.setSelectionPaths(new TreePath[] { new TreePath(new Object[] { root, uptime }), branchPath,
						branchPath.pathByAddingChild(child(branch, "Bucket Brigade.Real8")) });
				click(dialog, "Add >>");
				click(dialog, "OK");
				return null;
			});
			// Polled rather than checked at once, because the dialog's OK may update the config
			// after `onEdt` returns.
			assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 3, 10000));
			assertArrayEquals(new LinkTagInfo[] { new LinkTagInfo("Bucket Brigade.Int1"), new LinkTagInfo("Uptime"),
					new LinkTagInfo("Bucket Brigade.Real8") }, config.getReadTags());
		} finally {
			onEdt(() -> { frame.dispose(); return null; });
		}
	}

	@Test
	void monitorEditorOffersOpcLinksAndAppliesTagsAndMail() throws Exception {
		OPCBackupLinkTest.saveTwoTagPrimary("editprimary");
		// A second saved link file, the monitor's own, gives the link combo something it must
		// leave out.
		new OPCBackupLinkConfig().saveLinkFiles(new File(PlatformSettings.GetLinkDirectory(), "editmonitor.link"));
		OPCBackupLinkConfig config = new OPCBackupLinkConfig();
		config.setPrimaryLink("editprimary");
		JFrame frame = onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "editmonitor.link")));
		try {
			OPCBackupLinkEditor editor = find(frame.getContentPane(), OPCBackupLinkEditor.class);
			onEdt(() -> {
				JComboBox<?> links = field(editor, "linkComboBox");
				List<Object> offered = new ArrayList<>();
				for (int i = 0; i < links.getItemCount(); i++)
					offered.add(links.getItemAt(i));
				assertTrue(offered.contains("editprimary"), offered.toString());
				assertFalse(offered.contains("editmonitor"), offered.toString());
				assertEquals("editprimary", links.getSelectedItem());
				JTable table = field(editor, "monitorTable");
				// Column 2 lists the primary's memdb names in the order its read tags were saved.
				assertEquals(Arrays.asList("flow", "level"), Arrays.asList(table.getValueAt(0, 2), table.getValueAt(1, 2)));
				// Ticking column 0 of row 1 selects only level, so applying stores level alone as
				// the variable to monitor.
				table.setValueAt(true, 1, 0);
				((AbstractButton) field(editor, "enableEMailCB")).doClick();
				((JTextField) field(editor, "mailServerTF")).setText("127.0.0.1");
				((JTextField) field(editor, "portTF")).setText("2525");
				((JTextField) field(editor, "fromAddressTF")).setText("monitor@localhost");
				((JTextField) field(editor, "toAddressesTF")).setText("ops@localhost");
				((JTextField) field(editor, "cyclePeriodTF")).setText("5");
				assertTrue(editor.applyChanges());
				return null;
			});
			assertEquals("editprimary", config.getPrimaryLink());
			assertArrayEquals(new String[] { "level" }, config.getVariablesToMonitor());
			assertEquals(5, config.getCheckInterval());
			assertTrue(config.isSendAlertEmail());
			assertEquals("127.0.0.1", config.getMailServer());
			assertEquals(2525, config.getMailSmtpPort());
			assertEquals("monitor@localhost", config.getMailFromAddress());
			assertEquals("ops@localhost", config.getMailToAddresses());
			clickLater(frame.getContentPane(), "Read tags…");
			JDialog box = waitForWindow(JDialog.class);
			// The backup link has no tag browser, so Read tags shows a message instead.
			assertEquals("This link has no tag browser.", find(box, JOptionPane.class).getMessage());
			SwingUtilities.invokeAndWait(box::dispose);
		} finally {
			onEdt(() -> { frame.dispose(); return null; });
		}
	}

	@Test
	void reopenedBrowserKeepsItsConnectionWhenTheClosedOneIsCollected() throws Exception {
		OPCLinkConfig config = new OPCLinkConfig();
		config.setServerHostName("localhost");
		config.setProgramID("Matrikon.OPC.Simulation.1");
		// The first dialog is disposed without its browser being closed; only the collector can
		// finalize that browser afterwards.
		OpcJniBrowserDialog first = onEdt(() -> new OpcJniBrowserDialog(null, config, new LinkTagInfo[0]));
		onEdt(() -> { first.dispose(); return null; });
		OpcJniBrowserDialog second = onEdt(() -> new OpcJniBrowserDialog(null, config, new LinkTagInfo[0]));
		try {
			// the first dialog's browser is left to the collector, which finalizes it
			for (int i = 0; i < 3; i++) {
				System.gc();
				System.runFinalization();
			}
			// The second dialog's private browser is read through `field`, and it must still
			// return the branch's items after the first one's finalization.
			OpcJniBrowser browser = field(second, "browser");
			assertTrue(Arrays.asList(browser.browse("Bucket Brigade")).contains("Bucket Brigade.Int1"));
		} finally {
			onEdt(() -> { second.dispose(); return null; });
		}
	}

	@Test
	void monitorEditorWithNoLinkToMonitorTogglesNothing(@TempDir Path emptyHome) throws Exception {
		String home = System.getProperty(PlatformSettings.HOME_PROPERTY);
		// Pointing the home property at an empty temporary directory leaves no link files, so the
		// editor's link combo is empty. The original value is restored in `finally`.
		System.setProperty(PlatformSettings.HOME_PROPERTY, emptyHome.toString());
		try {
			onEdt(() -> {
				OPCBackupLinkEditor editor = new OPCBackupLinkEditor(new OPCBackupLinkConfig());
				assertEquals(0, ((JComboBox<?>) field(editor, "linkComboBox")).getItemCount());
				// Toggle Selection on an empty table must not throw; any exception inside `onEdt`
				// would fail the test.
				click(editor, "Toggle Selection");
				return null;
			});
		} finally {
			System.setProperty(PlatformSettings.HOME_PROPERTY, home);
		}
	}
}
