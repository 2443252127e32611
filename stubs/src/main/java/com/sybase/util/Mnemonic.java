/*
 * Helper of the stand-ins for the maker's com.sybase.util widgets (SybButton, SybLabel, SybMenu,
 * ...): own code written from their callers in this project.
 */
package com.sybase.util;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

/**
 * A widget text in which '&' marks the mnemonic: "Co&nnect..." shows "Connect..." with the
 * mnemonic N. "&&" is a plain '&'. On macOS the marker is removed and no mnemonic is set.
 */
final class Mnemonic {
	final String text;
	/** Index in text of the mnemonic character, or -1. */
	final int index;

	Mnemonic(String s) {
		StringBuilder b = new StringBuilder();
		int at = -1;
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c != '&' && at < 0)
					at = b.length();
			}
			b.append(c);
		}
		text = s == null ? null : b.toString();
		index = Platform.isMacOS() ? -1 : at;
	}

	/** The key code of the mnemonic, or 0 for none. */
	int key() {
		return index < 0 ? 0 : KeyEvent.getExtendedKeyCodeForChar(text.charAt(index));
	}

	void applyTo(AbstractButton button) {
		button.setText(text);
		button.setMnemonic(key());
		button.setDisplayedMnemonicIndex(index);
	}
}
