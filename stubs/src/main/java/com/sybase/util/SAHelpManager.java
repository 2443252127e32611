/*
 * Plain stand-in for the maker's help system (com.sybase.util.SAHelpManager), a host program that
 * is not part of this project: it shows a dialog that names the topic asked for.
 */
package com.sybase.util;

import java.awt.Window;

import javax.swing.JOptionPane;

/** Shows help topics. */
public class SAHelpManager {
	public void showHelpIndex(String topic) {
		showHelpIndex(topic, null);
	}

	public void showHelpIndex(String topic, Window parent) {
		JOptionPane.showMessageDialog(parent, "Help topic: " + topic, "Help", JOptionPane.INFORMATION_MESSAGE);
	}

	/** Nothing is held. */
	public void releaseResources() {
	}
}
