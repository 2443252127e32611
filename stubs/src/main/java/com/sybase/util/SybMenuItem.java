/*
 * Stand-in for the maker's com.sybase.util.SybMenuItem, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A menu item whose text marks its mnemonic with '&'. An accelerator without a key
 * (KeyStroke.getKeyStroke(0, 0)) means no shortcut.
 */
public class SybMenuItem extends JMenuItem {
	public SybMenuItem(String text) {
		new Mnemonic(text).applyTo(this);
	}

	@Override
	public void setAccelerator(KeyStroke keyStroke) {
		super.setAccelerator(keyStroke != null && keyStroke.getKeyCode() == KeyEvent.VK_UNDEFINED
				&& keyStroke.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? null : keyStroke);
	}
}
