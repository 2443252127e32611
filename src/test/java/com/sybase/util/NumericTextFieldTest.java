package com.sybase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class NumericTextFieldTest {
	@Test
	void emptyOrTooLargeTextIsAParseException() throws ParseException {
		NumericTextField field = new NumericTextField(5);
		assertThrows(ParseException.class, field::getIntValue);
		field.setText("99999999999");
		assertThrows(ParseException.class, field::getIntValue);
		field.setIntValue(100);
		field.replaceSelection("x");
		assertEquals(100, field.getIntValue());
	}
}
