/*
 * Stand-in for the maker's logon framework (com.sybase.asa.logon.LogonSource), which cannot be
 * had: own code written from its callers in this project.
 */
package com.sybase.asa.logon;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A page of the logon dialog that turns what the user entered into connection information. */
public abstract class LogonSource extends JPanel {
	protected LogonSource(LayoutManager layout) {
		super(layout);
	}

	public abstract ASAConnectionInfo getConnectionInfo();
}
