/*
 * Stand-in for the maker's com.sybase.util.SybComboBox, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import javax.swing.JComboBox;

/** A non-editable combo box that holds the very item objects it is given, the first selected. */
public class SybComboBox<E> extends JComboBox<E> {
	public SybComboBox(E[] items) {
		super(items);
	}
}
