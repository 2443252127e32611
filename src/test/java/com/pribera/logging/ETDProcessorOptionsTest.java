/*
 * Checks that ETDProcessorOptions keeps its fields through serialize and parse, falls back to
 * defaults on malformed text, and that the logging options dialog, run against a closed
 * connection, shows the communication error and keeps the user trace events already chosen. The
 * dialog test queues two answers, one for the error pane and one for the dialog, before showing
 * the dialog on the event thread.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

class ETDProcessorOptionsTest {
	@Test
	void optionsSurviveSerializeAndParse() {
		ETDProcessorOptions options = new ETDProcessorOptions();
		options.logSystemOperations = false;
		options.logProfilingData = true;
		options.logDeadlocks = true;
		options.maxETDDiskSpace = 40;
		// The name holds a quote, a backslash and the ';', ',' and ':' that the text uses between
		// its parts, so it passes only if serialize encodes each of them.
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
		// Every part is malformed: a non-numeric size, a bad escape, an empty name, a non-numeric
		// severity and a part without '='; none of it may change a default.
		ETDProcessorOptions parsed = new ETDProcessorOptions("v=1;max=lots;ev=%zz:1,:2,x:y;junk");
		assertTrue(parsed.logSystemOperations);
		assertEquals(-1, parsed.maxETDDiskSpace);
		assertTrue(parsed.loggedUserTraceEvents.isEmpty());
		assertFalse(new ETDProcessorOptions().serialize().isEmpty());
	}

	/**
	 * The logging options dialog, when the server cannot list its trace events: the error shows,
	 * and OK keeps the user trace events that were logged.
	 */
	@Test
	@Timeout(60)
	void okKeepsTheLoggedEventsWhenTheServerCannotListThem(@TempDir Path dir) throws Exception {
		LoggingBundleBase bundle = LoggingBundle.getBundle();
		StandinServer server = StandinServer.start(0, dir.toFile());
		try {
			Connection connection = ETDProcessorTest.connect(server, "Profiler");
			ETDProcessor processor = new ETDProcessor(connection, new Operations(true));
			ETDProcessorOptions options = new ETDProcessorOptions(processor.getOptions());
			options.loggedUserTraceEvents.add(new TraceEvent("Audit", 150));
			// Closing the connection makes the dialog's query for the server's trace events fail.
			connection.close();

			String[] message = new String[1];
			// Records the error pane's message and answers it with OK.
			ServerLogWindowTest.answer(w -> {
				JOptionPane pane = ServerLogWindowTest.find(w, JOptionPane.class);
				if (pane != null) {
					message[0] = String.valueOf(pane.getMessage());
					pane.setValue(JOptionPane.OK_OPTION);
				}
				return pane != null;
			});
			ServerLogWindowTest.answer(w -> {
				if (w instanceof ETDProcessorOptionDialog) {
					ServerLogWindowTest.button(w, bundle.get("LOGGING_OPTIONS_DLG_OK_BUTTON")).doClick();
				}
				return w instanceof ETDProcessorOptionDialog;
			});
			assertTrue(ServerLogWindowTest.<Boolean>onEDT(() -> ETDProcessorOptionDialog.show(null, options, connection, processor, null, true, true)));
			assertTrue(message[0].startsWith(bundle.get("ERR_COMMUNICATING_WITH_DATABASE")));
			// TraceEvent equality compares names only, so this asserts the kept name, not the
			// severity 150.
			assertEquals(List.of(new TraceEvent("Audit", 150)), options.loggedUserTraceEvents);
		} finally {
			server.close();
		}
	}
}
