/*
 * Stand-in for the maker's com.sybase.util.SybRadioButtonMenuItem, which cannot be had: own code
 * written from its callers in this project.
 */
package com.sybase.util;

import javax.swing.JRadioButtonMenuItem;

/** A radio button menu item whose text marks its mnemonic with '&'. */
public class SybRadioButtonMenuItem extends JRadioButtonMenuItem {
	public SybRadioButtonMenuItem(String text) {
		new Mnemonic(text).applyTo(this);
	}
}
