/*
 * Checks LoggingBundleBase.get. Arguments are formatted into the message, the German pattern keeps
 * its apostrophes around the argument, and a key the bundle lacks is used as the pattern itself.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class LoggingBundleBaseTest {
	private static LoggingBundleBase bundle(Locale locale) {
		return (LoggingBundleBase) ResourceBundle.getBundle("com.pribera.logging.LoggingBundle", locale);
	}

	@Test
	void formatsArgumentsAndKeepsApostrophes() {
		assertEquals("Table 42", bundle(Locale.ENGLISH).get("BLOCKING_TAB_TABLE_ID", 42));
		assertEquals("Tabelle '42'", bundle(Locale.GERMAN).get("BLOCKING_TAB_TABLE_ID", 42));
	}

	@Test
	void missingKeyFallsBackToItsName() {
		assertEquals("NO_SUCH_KEY x", bundle(Locale.ENGLISH).get("NO_SUCH_KEY {0}", "x"));
	}
}
