/*
 * Helpers for tests that drive Swing editors and dialogs. onEdt runs code on the event thread and
 * passes back its result or exception, all and find search a component tree, click and clickLater
 * press buttons by their text, and waitForWindow and answerMessage poll Window.getWindows for
 * dialogs. A modal dialog blocks the thread that shows it, so anything that opens one is started
 * with invokeLater, and the test thread then finds and closes the window. field reads private
 * fields by reflection so tests can reach an editor's inner components.
 */
package com.norsavia.datalinks;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Small steps for driving the editors and dialogs on the event thread (under Xvfb). */
public final class SwingSteps {

	/** Runs the task on the event thread and returns its result. */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		// AtomicReferences carry the result and any exception out of the lambda to the calling
		// thread.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		// The task's exception is thrown again here, on the test thread, instead of on the event
		// thread.
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Every component of the type inside the container, at any depth. */
	public static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first: each component is added before its own children, which fixes the order that
		// find uses.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// Containers are searched even when they match, so nested matches are found too.
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** The first component of the type inside the container, at any depth, that matches, or null. */
	public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
		return all(container, type).stream().filter(match).findFirst().orElse(null);
	}

	/** The first component of the type inside the container, at any depth, or null. */
	public static <T extends Component> T find(Container container, Class<T> type) {
		return find(container, type, found -> true);
	}

	/** Clicks the first button with the text now and returns it; call on the event thread. */
	public static AbstractButton click(Container container, String text) {
		AbstractButton button = find(container, AbstractButton.class, found -> text.equals(found.getText()));
		button.doClick();
		return button;
	}

	/** True when the component lies whole inside its parent; call on the event thread. */
	public static boolean isWhole(Component component) {
		// For a child at x 10 with width 100 in a parent 105 wide, 10 plus 100 is 110, which
		// exceeds 105, so the child is not whole.
		return component.getX() >= 0 && component.getY() >= 0 && component.getX() + component.getWidth() <= component.getParent().getWidth()
				&& component.getY() + component.getHeight() <= component.getParent().getHeight();
	}

	/** Clicks the button later on the event thread, for a button that opens a modal dialog. */
	public static void clickLater(Container container, String text) {
		// invokeLater returns at once, so the test thread stays free while the click's modal
		// dialog blocks the event thread.
		SwingUtilities.invokeLater(() -> click(container, text));
	}

	/** Waits up to 20 s for a showing window of the type. */
	public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		// 200 tries of 100 ms give the 20 s limit.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing())
					return type.cast(window);
			Thread.sleep(100);
		}
		throw new AssertionError("No " + type.getSimpleName() + " showed");
	}

	/** Runs the task later on the event thread, closes the message box it shows and returns its result. */
	public static <T> T answerMessage(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// The task is started with invokeLater because the message box it shows is modal and does
		// not return until closed.
		SwingUtilities.invokeLater(() -> {
			try {
				result.set(task.call());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		JDialog box = null;
		// The loop's update part sleeps 100 ms, so the search also gives up after about 20 s. A
		// showing JDialog that holds a JOptionPane is taken as the box.
		for (int i = 0; i < 200 && box == null; i++, Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && find((JDialog) window, JOptionPane.class) != null)
					box = (JDialog) window;
		if (box == null)
			throw new AssertionError("No message box showed");
		JDialog shown = box;
		// Disposing the box lets the task's message call return.
		SwingUtilities.invokeAndWait(shown::dispose);
		// A task that returns null, or throws, leaves result empty, so this waits the full 10 s
		// and returns null.
		LinkRunner.waitFor(() -> result.get() != null, 10000);
		return result.get();
	}

	/** A private field of the object, such as an editor's text field. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so a field declared in a
			// superclass is not found.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A private field of the object, of the type. */
	public static <T> T field(Object owner, String name, Class<T> type) {
		// A field of another type fails here with ClassCastException.
		return type.cast(field(owner, name));
	}
}
