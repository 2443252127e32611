/*
 * Stand-in for the maker's com.sybase.util.NumericTextField, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** A text field that takes an integer: digits, with an optional leading minus sign. */
public class NumericTextField extends JTextField {
	public NumericTextField(int columns) {
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
				replace(fb, offset, 0, s, a);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
				String t = fb.getDocument().getText(0, fb.getDocument().getLength());
				if ((t.substring(0, offset) + (s == null ? "" : s) + t.substring(offset + length)).matches("-?\\d*"))
					super.replace(fb, offset, length, s, a);
			}
		});
	}

	/** The value; empty text, or a number too large for an int, throws ParseException. */
	public int getIntValue() throws ParseException {
		try {
			return Integer.parseInt(getText());
		} catch (NumberFormatException e) {
			throw new ParseException(getText(), 0);
		}
	}

	public void setIntValue(int value) {
		setText(Integer.toString(value));
	}

	public boolean isEmpty() {
		return getDocument().getLength() == 0;
	}
}
