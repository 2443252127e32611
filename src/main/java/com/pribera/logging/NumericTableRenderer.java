/*
 * Renders table cells right-aligned and, for Long values only, replaces the default text with the
 * default locale's integer format; other values keep the superclass rendering.
 */
package com.pribera.logging;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class NumericTableRenderer extends DefaultTableCellRenderer {
	
	NumericTableRenderer() {
		// Default alignment for numbers: right 
		setHorizontalAlignment(SwingConstants.RIGHT);
	}
	
	private NumberFormat _formatter = NumberFormat.getIntegerInstance();

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Other Number types such as Integer are not matched here and keep the superclass text.
		if (value instanceof Long) {
			setText(_formatter.format((Long)value));
		}

		return this;
	}
}
