/*
 * Stand-in for the maker's com.sybase.util.SybMultiLineLabel, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.View;

/**
 * A label whose text wraps at word boundaries and at '\n'. It is at most the given width wide
 * (counted in average characters; 60 unless given) and as high as its text needs at the width it
 * has or would have.
 */
public class SybMultiLineLabel extends JTextArea {
	private final int _wrapColumns;

	public SybMultiLineLabel() {
		this("");
	}

	public SybMultiLineLabel(String text) {
		this(text, 60);
	}

	public SybMultiLineLabel(String text, int width) {
		super(text);
		_wrapColumns = width;
		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		setAlignmentX(LEFT_ALIGNMENT);
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		FontMetrics fm = getFontMetrics(getFont());
		int textWidth = 0;
		for (String line : getText().split("\n"))
			textWidth = Math.max(textWidth, fm.stringWidth(line) + 1);
		int width = Math.min(textWidth, _wrapColumns * fm.charWidth('n'));
		View view = getUI().getRootView(this);
		view.setSize(Math.max(width, getWidth() - insets.left - insets.right), Integer.MAX_VALUE);
		return new Dimension(width + insets.left + insets.right,
				(int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom);
	}
}
