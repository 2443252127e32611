/*
 * Stand-in for the maker's com.sybase.util.SybCheckBoxMenuItem, which cannot be had: own code
 * written from its callers in this project.
 */
package com.sybase.util;

import javax.swing.JCheckBoxMenuItem;

/** A check box menu item whose text marks its mnemonic with '&'. */
public class SybCheckBoxMenuItem extends JCheckBoxMenuItem {
	public SybCheckBoxMenuItem(String text) {
		new Mnemonic(text).applyTo(this);
	}
}
