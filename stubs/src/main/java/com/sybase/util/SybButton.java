/*
 * Stand-in for the maker's com.sybase.util.SybButton, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import javax.swing.Icon;
import javax.swing.JButton;

/** A button whose text marks its mnemonic with '&'. */
public class SybButton extends JButton {
	public SybButton(String text) {
		new Mnemonic(text).applyTo(this);
	}

	protected SybButton(Icon icon) {
		super(icon);
	}
}
