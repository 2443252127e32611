package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

/** ETDProcessor on the stand-in server, started as ServerLogWindow.handleConnect starts it. */
class ETDProcessorTest {
	private static Connection connect(StandinServer server, String name) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("user", "DBA");
		properties.setProperty("password", "sql");
		properties.setProperty("connectionName", name);
		return DriverManager.getConnection("jdbc:standin://localhost:" + server.getPort() + "/demo", properties);
	}

	private static int number(Connection connection) throws Exception {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("select connection_property('number')")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The kinds of the operations of a connection, in order. */
	private static List<String> operationsOf(Operations operations, int connection) {
		List<String> kinds = new ArrayList<>();
		for (int i = 0; i < operations.getOperationCount(); i++) {
			Operation op = operations.getOperation(i);
			if (op.getConnectionID() == connection)
				kinds.add(op.getClass().getSimpleName());
		}
		return kinds;
	}

	@Test
	void anotherConnectionsConnectAndDisconnectArriveAndStopRemovesTheSession(@TempDir Path dir) throws Exception {
		StandinServer server = StandinServer.start(0, dir.toFile());
		try {
			Connection connection = connect(server, "Profiler");
			assertNull(ETDProcessor.checkDatabaseVersion(connection));
			connection.setAutoCommit(false);
			Operations operations = new Operations(true);
			ETDProcessor processor = new ETDProcessor(connection, operations);
			assertFalse(processor.hasExistingSession());
			processor.setOptions(new ETDProcessorOptions(processor.getOptions()));
			File file = new File(dir.toFile(), "operations");
			try {
				operations.open(file, null);
			} catch (Operations.InvalidFileException e) {
				// A new file
			}
			processor.start();
			File etdDirectory = new File(dir.toFile(), "SQLAProfiler-standin-demo");
			assertTrue(new File(etdDirectory, "log_0.etd").isFile());

			Connection client = connect(server, "Workload");
			int clientNumber = number(client);
			client.close();
			List<String> expected = List.of("ConnectOperation", "UserTraceOperation", "DisconnectOperation");
			for (int i = 0; i < 100 && !operationsOf(operations, clientNumber).equals(expected); i++)
				Thread.sleep(100);
			// The trace operation is the connect event's record of the connection's options
			assertEquals(expected, operationsOf(operations, clientNumber));
			assertEquals("DBA", operations.getUser(clientNumber));
			assertEquals("Workload", operations.getConnectionName(clientNumber));

			processor.stop(true);
			assertFalse(etdDirectory.exists());
			try (Connection other = connect(server, "Check"); Statement statement = other.createStatement();
					ResultSet rs = statement.executeQuery("select * from sp_trace_event_sessions('SQLAProfiler')")) {
				assertFalse(rs.next());
			}
		} finally {
			server.close();
		}
	}
}
