/*
 * Stand-in for the maker's com.sybase.util.ImageLoader, which cannot be had: own code written from
 * its callers in this project. The images are not part of the project, so every one is a blank
 * placeholder made in code.
 */
package com.sybase.util;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Images by id and size code. */
public class ImageLoader {
	/**
	 * A blank image of the size the code asks for: 1000 a toolbar button (24 px), 1004 a menu item
	 * (16 px), 1001 a window image and 1003 a dialog icon (32 px).
	 */
	public static ImageIcon getImageIcon(Class<?> anchor, String id, int sizeCode) {
		int size = sizeCode == 1000 ? 24 : sizeCode == 1004 ? 16 : 32;
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}
}
