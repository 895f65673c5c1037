package com.norsavia.datalinks.opcua;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.LinkRunner;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.example.LinkAdminExample;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The tree dialog and the editor, opened from the admin-tool example (under Xvfb). */
@Timeout(120)
class OPCUALinkDialogTest {

	static OpcUaTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new OpcUaTestServer(OpcUaTestServer.freePort());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
				found.addAll(all(child, type));
		return found;
	}

	static <T> T find(Component root, Class<T> type, Predicate<T> match) {
		return all(root, type).stream().filter(match).findFirst().orElseThrow();
	}

	static AbstractButton button(Component root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static JFrame openExample(OPCUALinkConfig config) throws Exception {
		return onEdt(() -> LinkAdminExample.open(config, new File(PlatformSettings.GetLinkDirectory(), "uaDialog.link")));
	}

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
		SwingUtilities.invokeLater(() -> button(frame, "Read tags…").doClick());
		assertTrue(LinkRunner.waitFor(() -> all(frame.getOwnedWindows()[0], JTree.class).size() == 1, 30000));
		onEdt(() -> {
			Window dialog = frame.getOwnedWindows()[0];
			JTree tree = find(dialog, JTree.class, t -> true);
			TreePath plant = child(tree, child(tree, new TreePath(tree.getModel().getRoot()), "Objects"), "Plant");
			// Temp1 (ns=2;i=1002) and Temp2 (ns=2;i=1001) are two nodes, both kept.
			tree.setSelectionPaths(new TreePath[] { child(tree, plant, "Temp1"), child(tree, plant, "Temp2"),
					child(tree, plant, "Text"), child(tree, plant, "Arr") });
			button(dialog, "Add >>").doClick();
			button(dialog, "OK").doClick();
			return null;
		});
		assertTrue(LinkRunner.waitFor(() -> config.getReadTags().length == 4, 30000));
		LinkTagInfo[] tags = config.getReadTags();
		assertEquals("Objects.Plant.Temp2", tags[1].getLinkTagName());
		assertEquals("ns=2;i=1001", ((NodeInfo) tags[1].getLinkConfigData()).getNodeId());
		assertEquals("Text description", tags[2].getDescription());
		assertArrayEquals(new byte[] { 0, 0, 2, 1 }, new byte[] { tags[0].getValueType(), tags[1].getValueType(),
				tags[2].getValueType(), tags[3].getValueType() });
	}

	@Test
	void editorListsSecurityModesAndAppliesFields() throws Exception {
		OPCUALinkConfig config = OPCUALinkTest.config(server.url);
		JFrame frame = openExample(config);
		onEdt(() -> {
			OPCUALinkEditor editor = find(frame, OPCUALinkEditor.class, e -> true);
			button(editor, "Get Modes").doClick();
			JComboBox<?> modes = find(editor, JComboBox.class, c -> true);
			assertEquals(2, modes.getItemCount());
			assertEquals("None (None)", modes.getItemAt(0));
			modes.setSelectedItem(OpcUaTestServer.SECURE);
			button(editor, "Use Login").doClick();
			find(editor, JTextField.class, f -> !(f instanceof JPasswordField) && f.getText().isEmpty()).setText("op");
			find(editor, JPasswordField.class, f -> true).setText("pw");
			assertTrue(editor.applyChanges());
			return null;
		});
		assertEquals(OpcUaTestServer.SECURE, config.getSecurityMode());
		assertTrue(config.isUseLogin());
		assertEquals("op", config.getUsername());
		assertEquals("pw", config.getPassword());
		assertEquals(server.url, config.getEndpointUrl());
	}
}
