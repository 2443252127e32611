/*
 * Stand-in for the maker's com.sybase.util.HypertextButton, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/** A button drawn as an underlined link; it keeps a small empty border. */
public class HypertextButton extends JButton {
	public HypertextButton(String text) {
		super(text);
		setForeground(getDefaultColor());
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/** The colour of links. */
	public static Color getDefaultColor() {
		return new Color(0x0645AD);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font == null ? null : font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
	}
}
