/*
 * Checks that clicking the button of a ProgressDialog that is waiting modally on a SwingWorker
 * ends the wait and cancels the worker. The worker loops until it is cancelled, so only the click
 * can end the test before its timeout.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A dialog that never closes fails the test after 20 seconds instead of hanging it.
 */
@Timeout(20)
class ProgressDialogTest {
	/**
	 * Depth-first search that returns the first button found, which here is the dialog's only
	 * control that is clicked.
	 */
	private static AbstractButton findButton(Container container) {
		for (Component c : container.getComponents()) {
			AbstractButton b = (c instanceof AbstractButton) ? (AbstractButton) c
					: (c instanceof Container) ? findButton((Container) c) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	void cancelStopsWaitingAndCancelsTheWorker() throws Exception {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				while (!isCancelled())
					Thread.sleep(10);
				return null;
			}
		};
		ProgressDialog[] dialog = new ProgressDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			// The dialog is built on the event dispatch thread, as Swing requires.
			dialog[0] = new ProgressDialog(null, "Disconnect", null, "Stopping", worker);
			// Runs inside the modal wait, as a user's click would.
			SwingUtilities.invokeLater(() -> findButton(dialog[0].getContentPane()).doClick());
			dialog[0].setVisible(true);
		});
		// Both the dialog and the worker report cancellation once setVisible has returned.
		assertTrue(dialog[0].isCancelled());
		assertTrue(worker.isCancelled());
	}
}
