/*
 * Stand-in for the maker's com.sybase.util.SybMenu, which cannot be had: own code written from its
 * callers in this project.
 */
package com.sybase.util;

import javax.swing.JMenu;

/** A menu whose text marks its mnemonic with '&'. */
public class SybMenu extends JMenu {
	public SybMenu(String text) {
		new Mnemonic(text).applyTo(this);
	}
}
