/*
 * Stand-in for the maker's com.sybase.util.SybTable, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * A table whose "copy" action (Ctrl+C, and callers that invoke it with a null event) copies the
 * selected rows to the clipboard as JTable exports them: tab-separated, one line per row.
 */
public class SybTable extends JTable {
	public SybTable() {
		getActionMap().put("copy", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getTransferHandler().exportToClipboard(SybTable.this, getToolkit().getSystemClipboard(),
						TransferHandler.COPY);
			}
		});
	}
}
