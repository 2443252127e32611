/*
 * Stand-in for the maker's com.sybase.asa.common.IntegerTextField, which cannot be had: own code
 * written from its callers in this project.
 */
package com.sybase.asa.common;

import java.text.ParseException;

import com.sybase.util.NumericTextField;

/** A text field that takes an integer; its value is 0 while it holds none. */
public class IntegerTextField extends NumericTextField {
	public IntegerTextField() {
		super(0);
	}

	public int getValue() {
		try {
			return getIntValue();
		} catch (ParseException e) {
			return 0;
		}
	}

	public void setValue(int value) {
		setIntValue(value);
	}
}
