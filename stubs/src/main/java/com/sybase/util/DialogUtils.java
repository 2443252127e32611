/*
 * Stand-in for the maker's com.sybase.util.DialogUtils, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;

/** Dialog layout helpers. */
public class DialogUtils {
	/** Gives each component the largest preferred width as its preferred, minimum and maximum width. */
	public static void makeComponentsSameWidth(JComponent[] components) {
		int width = 0;
		for (JComponent c : components)
			width = Math.max(width, c.getPreferredSize().width);
		for (JComponent c : components) {
			c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
			c.setMinimumSize(new Dimension(width, c.getMinimumSize().height));
			c.setMaximumSize(new Dimension(width, c.getMaximumSize().height));
		}
	}

	/** Removes all components below the container, so that a closed dialog holds none; a window is also disposed. */
	public static void removeComponents(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof Container)
				removeComponents((Container) c);
		}
		container.removeAll();
		if (container instanceof Window)
			((Window) container).dispose();
	}
}
