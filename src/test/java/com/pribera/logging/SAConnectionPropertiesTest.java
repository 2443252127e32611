/*
 * Checks how SAConnectionProperties sorts properties into lists. The graphable list keeps numeric
 * values but leaves out text values and control properties. The control list keeps control
 * properties whatever their volatility, and leaves out plain values.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SAConnectionPropertiesTest {
	/**
	 * Reduces the property objects to their names, so the checks can use contains.
	 */
	private static List<String> names(List<SAConnectionProperties.SAConnectionProperty> properties) {
		return properties.stream().map(p -> p.name).collect(Collectors.toList());
	}

	@Test
	void graphableAreNumericValuesOnly() {
		List<String> graphable = names(SAConnectionProperties.getGraphableProperties());
		assertTrue(graphable.contains("ApproximateCPUTime"));
		assertTrue(graphable.contains("BytesSent"));
		assertFalse(graphable.contains("LastStatement"));     // a value, but text
		assertFalse(graphable.contains("blocking_timeout"));  // numeric, but a control property
	}

	@Test
	void controlPropertiesIgnoreVolatility() {
		List<String> control = names(SAConnectionProperties.getControlProperties());
		assertTrue(control.contains("blocking_timeout"));
		assertTrue(control.contains("background_priority"));  // NEVER_LOGGED, still a control
		assertFalse(control.contains("ApproximateCPUTime"));
	}
}
