/*
 * Stand-in for the maker's com.sybase.util.SybTable, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * A table whose "copy" action (Ctrl+C, and callers that invoke it with a null event) copies the
 * selected rows to the clipboard as the table shows them: the text of each cell's renderer,
 * tab-separated, one line per row. A subclass may set a transfer handler of its own.
 */
public class SybTable extends JTable {
	public SybTable() {
		setTransferHandler(new TransferHandler() {
			@Override
			public int getSourceActions(JComponent component) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent component) {
				StringBuilder sb = new StringBuilder();
				for (int row : getSelectedRows()) {
					for (int column = 0; column < getColumnCount(); column++) {
						Component cell = prepareRenderer(getCellRenderer(row, column), row, column);
						sb.append(column > 0 ? "\t" : "").append(cell instanceof JLabel ? ((JLabel)cell).getText() : String.valueOf(getValueAt(row, column)));
					}
					sb.append('\n');
				}
				return new StringSelection(sb.toString());
			}
		});
		getActionMap().put("copy", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getTransferHandler().exportToClipboard(SybTable.this, getToolkit().getSystemClipboard(),
						TransferHandler.COPY);
			}
		});
	}
}
