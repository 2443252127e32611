/*
 * Stand-in for the maker's logon framework (com.sybase.asa.logon.LogonDialogClient), which cannot
 * be had: own code written from its callers in this project.
 */
package com.sybase.asa.logon;

import javax.swing.JDialog;

/** Told when the user presses OK in the logon dialog. */
public interface LogonDialogClient {
	/** True when the connection is made and the dialog may close; false keeps it open. */
	boolean handleOK(JDialog logonDialog, LogonSource selectedLogonSource);
}
