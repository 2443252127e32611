/*
 * Stand-in for the maker's com.sybase.util.ImageUtils, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/** Image helpers. */
public class ImageUtils {
	/** The look and feel's error icon at the given size. */
	public static Icon getErrorIcon(int size) {
		Icon icon = UIManager.getIcon("OptionPane.errorIcon");
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}
}
