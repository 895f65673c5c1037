/*
 * Stand-in for the platform's dialog base class (com.norsavia.utils.ui.GDialog).
 */
package com.norsavia.utils.ui;

import java.awt.Frame;

import javax.swing.JDialog;

public class GDialog extends JDialog {

	public GDialog(Frame parent, boolean modal) {
		super(parent, modal);
	}
}
