package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ETDProcessorOptionsTest {
	@Test
	void optionsSurviveSerializeAndParse() {
		ETDProcessorOptions options = new ETDProcessorOptions();
		options.logSystemOperations = false;
		options.logProfilingData = true;
		options.logDeadlocks = true;
		options.maxETDDiskSpace = 40;
		options.loggedUserTraceEvents.add(new TraceEvent("Bob's;event,x:1\\", 150));
		options.loggedUserTraceEvents.add(new TraceEvent("Audit", 200));

		String text = options.serialize();
		assertFalse(text.contains("'") || text.contains("\\"));   // it travels in a SQL literal
		ETDProcessorOptions parsed = new ETDProcessorOptions(text);

		assertFalse(parsed.logSystemOperations);
		assertTrue(parsed.logProfilingData);
		assertTrue(parsed.logDeadlocks);
		assertEquals(40, parsed.maxETDDiskSpace);
		assertEquals(2, parsed.loggedUserTraceEvents.size());
		assertEquals("Bob's;event,x:1\\", parsed.loggedUserTraceEvents.get(0).eventName);
		assertEquals(150, parsed.loggedUserTraceEvents.get(0).severity);
		assertEquals("Audit", parsed.loggedUserTraceEvents.get(1).eventName);
	}

	@Test
	void badTextGivesDefaults() {
		ETDProcessorOptions parsed = new ETDProcessorOptions("v=1;max=lots;ev=%zz:1,:2,x:y;junk");
		assertTrue(parsed.logSystemOperations);
		assertEquals(-1, parsed.maxETDDiskSpace);
		assertTrue(parsed.loggedUserTraceEvents.isEmpty());
		assertFalse(new ETDProcessorOptions().serialize().isEmpty());
	}
}
