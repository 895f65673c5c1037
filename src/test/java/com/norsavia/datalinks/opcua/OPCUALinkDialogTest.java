/*
 * Opens the OPC UA link's tree dialog and editor from the admin example against the server
 * provided by `WithOpcUaServer`. Each test builds its config with
 * `OPCUALinkTest.config(server.url)`, and every window is disposed on the event thread afterwards.
 * The tree test checks the names, node ids, descriptions and value types of the chosen variables.
 * The close test watches the server's session count rise when browsing starts and fall when the
 * dialog is closed from the title bar. The editor test fetches the security modes and applies
 * mode, login and password.
 */
package com.norsavia.datalinks.opcua;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The tree dialog and the editor, opened from the admin-tool example (under Xvfb). */
@Timeout(120)
class OPCUALinkDialogTest extends WithOpcUaServer {

	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
			return null;
		});
	}

	static JFrame openExample(OPCUALinkConfig config) throws Exception {
		return onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "uaDialog.link")));
	}

	/**
	 * Expands the parent before reading its children and returns the path to the child with that
	 * text; it fails with an `AssertionError` naming the parent when there is none.
	 */
	static TreePath child(JTree tree, TreePath parent, String name) {
		tree.expandPath(parent);
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		for (int i = 0; i < node.getChildCount(); i++)
			if (node.getChildAt(i).toString().equals(name))
				return parent.pathByAddingChild(node.getChildAt(i));
		throw new AssertionError(name + " not under " + parent);
	}

	@Test
	void treeDialogReturnsChosenVariables() throws Exception {
		OPCUALinkConfig config = OPCUALinkTest.config(server.url);
		JFrame frame = openExample(config);
		clickLater(frame, "Read tags…");
		// Browsing connects to the server, so this waits up to 30 seconds for the frame's first
		// owned window to contain its tree.
		assertTrue(LinkRunner.waitFor(() -> all(frame.getOwnedWindows()[0], JTree.class).size() == 1, 30000));
		onEdt(() -> {
			Window dialog = frame.getOwnedWindows()[0];
			JTree tree = find(dialog, JTree.class);
			TreePath plant = child(tree, child(tree, new TreePath(tree.getModel().getRoot()), "Objects"), "Plant");
			// Temp1 (ns=2;i=1002) and Temp2 (ns=2;i=1001) are two nodes, both kept.
			tree.setSelectionPaths(new TreePath[] { child(tree, plant, "Temp1"), child(tree, plant, "Temp2"),
					child(tree, plant, "Text"), child(tree, plant, "Arr") });
			click(dialog, "Add >>");
			click(dialog, "OK");
			return null;
		});
		assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 4, 30000));
		LinkTagInfo[] tags = config.getReadTags();
		// The tags keep selection order, so Temp2 is second even though its node id is lower than
		// Temp1's.
		assertEquals("Objects.Plant.Temp2", tags[1].getLinkTagName());
		assertEquals("ns=2;i=1001", ((NodeInfo) tags[1].getLinkConfigData()).getNodeId());
		assertEquals("Text description", tags[2].getDescription());
		// Expected value types, in order, for Temp1, Temp2, Text and Arr.
		assertArrayEquals(new byte[] { 0, 0, 2, 1 }, new byte[] { tags[0].getValueType(), tags[1].getValueType(),
				tags[2].getValueType(), tags[3].getValueType() });
	}

	@Test
	void titleBarCloseEndsTheBrowsingSession() throws Exception {
		// The count is taken before opening, so the check below works whatever sessions the shared
		// server already has.
		int before = server.sessions();
		JFrame frame = openExample(OPCUALinkTest.config(server.url));
		clickLater(frame, "Read tags…");
		assertTrue(LinkRunner.waitFor(() -> server.sessions() == before + 1, 30000), "browsing session opened");
		onEdt(() -> {
			Window dialog = frame.getOwnedWindows()[0];
			// Dispatching `WINDOW_CLOSING` on the dialog does what a title-bar close does, without
			// any button of the dialog being pressed.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertTrue(LinkRunner.waitFor(() -> server.sessions() == before, 10000), "session closed");
	}

	@Test
	void editorListsSecurityModesAndAppliesFields() throws Exception {
		OPCUALinkConfig config = OPCUALinkTest.config(server.url);
		JFrame frame = openExample(config);
		onEdt(() -> {
			OPCUALinkEditor editor = find(frame, OPCUALinkEditor.class);
			click(editor, "Get Modes");
			JComboBox<?> modes = find(editor, JComboBox.class);
			// Get Modes fills the combo with the server's two modes, and the unsecured one is
			// listed first.
			assertEquals(2, modes.getItemCount());
			assertEquals("None (None)", modes.getItemAt(0));
			modes.setSelectedItem(OpcUaTestServer.SECURE);
			click(editor, "Use Login");
			// The username field is picked as the only empty plain text field, since the endpoint
			// field already holds the URL.
			find(editor, JTextField.class, f -> !(f instanceof JPasswordField) && f.getText().isEmpty()).setText("op");
			find(editor, JPasswordField.class).setText("pw");
			assertTrue(editor.applyChanges());
			return null;
		});
		assertEquals(OpcUaTestServer.SECURE, config.getSecurityMode());
		assertTrue(config.isUseLogin());
		assertEquals("op", config.getUsername());
		assertEquals("pw", config.getPassword());
		// Applying the editor keeps the endpoint URL that the config was built with.
		assertEquals(server.url, config.getEndpointUrl());
	}
}
