/*
 * Stand-in for the maker's com.sybase.util.DetailsErrorDialog, which cannot be had: own code
 * written from its callers in this project.
 */
package com.sybase.util;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/** A modal error message with a Details button that shows the details text below it. */
public class DetailsErrorDialog {
	/** The last argument is not used; callers pass null. */
	public static void showDialog(Component parent, String title, String message, String details, Object unused) {
		JTextArea detailsArea = new JTextArea(details, 12, 60);
		detailsArea.setEditable(false);
		JScrollPane detailsPane = new JScrollPane(detailsArea);
		detailsPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		detailsPane.setVisible(false);
		JToggleButton detailsButton = new JToggleButton("Details");
		detailsButton.addActionListener(e -> {
			detailsPane.setVisible(detailsButton.isSelected());
			SwingUtilities.getWindowAncestor(detailsButton).pack();
		});
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new SybMultiLineLabel(message));
		panel.add(detailsButton);
		panel.add(detailsPane);
		JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.ERROR_MESSAGE);
	}
}
