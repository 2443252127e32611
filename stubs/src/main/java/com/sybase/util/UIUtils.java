/*
 * Stand-in for the maker's com.sybase.util.UIUtils, which cannot be had: own code written from its
 * callers in this project.
 */
package com.sybase.util;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.UIManager;

/** Screen and colour helpers. */
public class UIUtils {
	/** The usable area of the default screen, without task bars and docks. */
	public static Rectangle getWorkArea() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	/**
	 * Moves the window, and shrinks it where needed, so that it lies inside the work area of the
	 * screen it overlaps most (the default screen when it overlaps none).
	 */
	public static void ensureWindowIsVisible(Window window) {
		Rectangle r = window.getBounds();
		Rectangle area = getWorkArea();
		long best = 0;
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			GraphicsConfiguration gc = device.getDefaultConfiguration();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			Rectangle a = gc.getBounds();
			a = new Rectangle(a.x + insets.left, a.y + insets.top, a.width - insets.left - insets.right,
					a.height - insets.top - insets.bottom);
			Rectangle overlap = a.intersection(r);
			if (!overlap.isEmpty() && (long) overlap.width * overlap.height > best) {
				best = (long) overlap.width * overlap.height;
				area = a;
			}
		}
		r.width = Math.min(r.width, area.width);
		r.height = Math.min(r.height, area.height);
		r.x = Math.max(area.x, Math.min(r.x, area.x + area.width - r.width));
		r.y = Math.max(area.y, Math.min(r.y, area.y + area.height - r.height));
		window.setBounds(r);
	}

	/** The background of selected rows in an active window. */
	public static Color getSelectionBackground() {
		return UIManager.getColor("Table.selectionBackground");
	}

	/** The colour a fraction of the way from base toward the other colour. */
	public static Color tint(Color base, Color toward, float fraction) {
		return new Color(blend(base.getRed(), toward.getRed(), fraction),
				blend(base.getGreen(), toward.getGreen(), fraction), blend(base.getBlue(), toward.getBlue(), fraction));
	}

	private static int blend(int from, int to, float fraction) {
		return Math.round(from + (to - from) * fraction);
	}
}
