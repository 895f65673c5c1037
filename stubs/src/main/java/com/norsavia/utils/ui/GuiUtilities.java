/*
 * Stand-in for the platform's Swing helpers (com.norsavia.utils.ui.GuiUtilities).
 */
package com.norsavia.utils.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

public class GuiUtilities {

	public static void placeItAtTheCenterOfTheScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	/** Enables or disables every component inside the container, at any depth. */
	public static void setChildrenEnabled(Container container, boolean enabled) {
		for (Component child : container.getComponents()) {
			child.setEnabled(enabled);
			if (child instanceof Container)
				setChildrenEnabled((Container) child, enabled);
		}
	}
}
