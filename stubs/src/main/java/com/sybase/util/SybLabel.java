/*
 * Stand-in for the maker's com.sybase.util.SybLabel, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import javax.swing.JLabel;

/** A label whose text marks its mnemonic with '&'; with setLabelFor the mnemonic focuses that field. */
public class SybLabel extends JLabel {
	public SybLabel() {
	}

	public SybLabel(String text) {
		super(text);
	}

	@Override
	public void setText(String text) {
		Mnemonic m = new Mnemonic(text);
		super.setText(m.text);
		setDisplayedMnemonic(m.key());
		setDisplayedMnemonicIndex(m.index);
	}
}
