/*
 * Stand-in for the maker's com.sybase.util.SybRadioButton, which cannot be had: own code written
 * from its callers in this project (they only declare fields of this type).
 */
package com.sybase.util;

import javax.swing.JRadioButton;

/** A radio button whose text marks its mnemonic with '&'. */
public class SybRadioButton extends JRadioButton {
	public SybRadioButton(String text) {
		new Mnemonic(text).applyTo(this);
	}
}
