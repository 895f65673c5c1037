/*
 * Types text into NewTagsEntryDialog and checks the tags it yields. Each non-blank line becomes
 * one tag: the first word is the tag name and the second the variable name. When there is no
 * second word the tag name serves as the variable name, and any further words are dropped.
 */
package com.norsavia.datalinks.ui;

import static com.norsavia.datalinks.SwingSteps.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.TestDeviceConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class NewTagsEntryDialogTest {

	private static LinkTagInfo[] enter(boolean readTags, String text) throws Exception {
		NewTagsEntryDialog dialog = new NewTagsEntryDialog(null, new TestDeviceConfig(), readTags);
		// showDialog blocks until the dialog closes, so it runs on a pool thread while the test
		// polls isShowing every 50 ms.
		CompletableFuture<Integer> status = CompletableFuture.supplyAsync(dialog::showDialog);
		while (!dialog.isShowing())
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {
			find(dialog.getContentPane(), JTextArea.class).setText(text);
			click(dialog.getContentPane(), "OK");
		});
		// OK must close the dialog with APPROVE_OPTION within 10 s.
		assertEquals(ITagBrowser.APPROVE_OPTION, status.get(10, TimeUnit.SECONDS));
		return dialog.getSelectedTags();
	}

	@Test
	void typedLinesBecomeReadOrWriteTags() throws Exception {
		// The line holding only spaces and "\r" is skipped, and "T-2" gives a variable name with
		// '-' turned into '_'.
		LinkTagInfo[] read = enter(true, "T1 V1\n   \r\nT-2\n");
		assertArrayEquals(new LinkTagInfo[] { new LinkTagInfo("T1", "V1"), new LinkTagInfo("T-2", "T-2") }, read);
		assertEquals("T_2", read[1].getVariableName());
		assertArrayEquals(new LinkTagInfo[] { new LinkTagInfo("W1", "Set1") }, enter(false, "W1 Set1 extra"));
	}
}
