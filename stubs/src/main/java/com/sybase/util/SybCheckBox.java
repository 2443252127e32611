/*
 * Stand-in for the maker's com.sybase.util.SybCheckBox, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import javax.swing.JCheckBox;

/** A check box whose text marks its mnemonic with '&'. */
public class SybCheckBox extends JCheckBox {
	public SybCheckBox(String text) {
		new Mnemonic(text).applyTo(this);
	}
}
