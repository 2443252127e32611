/*
 * Drives ETDProcessor end to end against a StandinServer on a free port. startProfiling opens a
 * "Profiler" connection, checks the version, copies and adjusts the options, opens the Operations
 * file and starts the processor, and separate client connections then run the work. Each test
 * polls the shared Operations with waitFor until the client connection's operations have arrived,
 * checks them with operationsOf and last, then stops the processor and closes the server in a
 * finally block.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

/** ETDProcessor on the stand-in server, started as ServerLogWindow.handleConnect starts it. */
class ETDProcessorTest {
	/**
	 * Every connection logs on as DBA to database demo. The connectionName property is what later
	 * comes back as the connection's name, as the first test checks with "Workload".
	 */
	static Connection connect(StandinServer server, String name) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("user", "DBA");
		properties.setProperty("password", "sql");
		properties.setProperty("connectionName", name);
		return DriverManager.getConnection("jdbc:standin://localhost:" + server.getPort() + "/demo", properties);
	}

	/**
	 * Asks the server for the connection's own number, which is the connection ID its recorded
	 * operations carry. This query is itself recorded as one of the client's
	 * ExecuteStatementOperations.
	 */
	private static int number(Connection connection) throws Exception {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("select connection_property('number')")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Starts profiling on a new connection as ServerLogWindow.handleConnect does, with the options
	 * the logging options dialog would hand on.
	 */
	static ETDProcessor startProfiling(StandinServer server, File dir, Operations operations, Consumer<ETDProcessorOptions> options) throws Exception {
		Connection connection = connect(server, "Profiler");
		assertNull(ETDProcessor.checkDatabaseVersion(connection));
		connection.setAutoCommit(false);
		ETDProcessor processor = new ETDProcessor(connection, operations);
		// A fresh server has no earlier profiling session to resume.
		assertFalse(processor.hasExistingSession());
		// The options are edited on a copy and handed back through setOptions, so the callback
		// never touches the processor's own instance.
		ETDProcessorOptions copy = new ETDProcessorOptions(processor.getOptions());
		options.accept(copy);
		processor.setOptions(copy);
		// The Operations file is opened before start. For a file that is not yet a session, open
		// throws InvalidFileException, which is expected here.
		try {
			operations.open(new File(dir, "operations"), null);
		} catch (Operations.InvalidFileException e) {
			// A new file
		}
		processor.start();
		return processor;
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, and returns quietly on timeout, so the
	 * assertion that follows reports the failure.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	/** The last operation of the kind on the connection, or null. */
	private static <T extends Operation> T last(Operations operations, int connection, Class<T> kind) {
		// found is overwritten on each match, so the result is the highest-indexed operation
		// matching both the connection and the kind.
		T found = null;
		for (int i = 0; i < operations.getOperationCount(); i++) {
			Operation op = operations.getOperation(i);
			if (op.getConnectionID() == connection && kind.isInstance(op))
				found = kind.cast(op);
		}
		return found;
	}

	/** The kinds of the operations of a connection, in order. */
	private static List<String> operationsOf(Operations operations, int connection) {
		// Simple class names let a test compare a connection's whole sequence of operations with
		// one List.of.
		List<String> kinds = new ArrayList<>();
		for (int i = 0; i < operations.getOperationCount(); i++) {
			Operation op = operations.getOperation(i);
			if (op.getConnectionID() == connection)
				kinds.add(op.getClass().getSimpleName());
		}
		return kinds;
	}

	@Test
	void anotherConnectionsConnectAndDisconnectArriveAndStopWhilePausedRemovesTheSession(@TempDir Path dir) throws Exception {
		StandinServer server = StandinServer.start(0, dir.toFile());
		try {
			Operations operations = new Operations(true);
			ETDProcessor processor = startProfiling(server, dir.toFile(), operations, options -> {});
			// log_0.etd existing already shows that the trace has started before any client
			// connects.
			File etdDirectory = new File(dir.toFile(), "SQLAProfiler-standin-demo");
			assertTrue(new File(etdDirectory, "log_0.etd").isFile());

			Connection client = connect(server, "Workload");
			int clientNumber = number(client);
			client.close();
			List<String> expected = List.of("ConnectOperation", "UserTraceOperation", "ExecuteStatementOperation", "DisconnectOperation");
			waitFor(() -> operationsOf(operations, clientNumber).equals(expected));
			// The trace operation is the connect event's record of the connection's options; the
			// execution is the query of the connection's number
			assertEquals(expected, operationsOf(operations, clientNumber));
			assertEquals("DBA", operations.getUser(clientNumber));
			assertEquals("Workload", operations.getConnectionName(clientNumber));

			// Paused, as Clear pauses it, the processor still stops.
			SwingUtilities.invokeAndWait(processor::pause);
			// pause is run on the event dispatch thread, as Clear runs it, and stop(true) must
			// still return. assertTimeoutPreemptively fails the test after 20 seconds instead of
			// letting it hang. Afterwards the trace directory is gone and the server lists no
			// SQLAProfiler session.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> processor.stop(true));
			assertFalse(etdDirectory.exists());
			try (Connection other = connect(server, "Check"); Statement statement = other.createStatement();
					ResultSet rs = statement.executeQuery("select * from sp_trace_event_sessions('SQLAProfiler')")) {
				assertFalse(rs.next());
			}
		} finally {
			server.close();
		}
	}

	@Test
	void aPreparedStatementIsPreparedExecutedWithItsParametersAndDropped(@TempDir Path dir) throws Exception {
		StandinServer server = StandinServer.start(0, dir.toFile());
		try {
			Operations operations = new Operations(true);
			ETDProcessor processor = startProfiling(server, dir.toFile(), operations, options -> {});
			int clientNumber;
			try (Connection client = connect(server, "Workload")) {
				clientNumber = number(client);
				// The two ExecuteStatementOperations expected below are the number query and this
				// create table. The prepared insert then yields prepare, execute and drop, in that
				// order, before the disconnect.
				client.createStatement().execute("create table t(id int, v varchar(10))");
				try (PreparedStatement insert = client.prepareStatement("insert into t values(?, ?)")) {
					insert.setInt(1, 1);
					insert.setString(2, "one");
					insert.execute();
				}
			}
			List<String> expected = List.of("ConnectOperation", "UserTraceOperation", "ExecuteStatementOperation", "ExecuteStatementOperation",
					"PrepareStatementOperation", "ExecutePreparedStatementOperation", "DropPreparedStatementOperation", "DisconnectOperation");
			waitFor(() -> operationsOf(operations, clientNumber).equals(expected));
			assertEquals(expected, operationsOf(operations, clientNumber));
			ExecutePreparedStatementOperation execution = last(operations, clientNumber, ExecutePreparedStatementOperation.class);
			// JDBC '?' markers come back in the recorded SQL as ":?".
			assertEquals("insert into t values(:?, :?)", execution.getSQL());
			// Host variables are numbered from 1, as JDBC numbers parameters
			assertEquals(Arrays.asList(null, "1", "one"), execution.getParameters());
			assertTrue(execution.getEndTime() != 0);
			processor.stop(true);
		} finally {
			server.close();
		}
	}

	@Test
	void anUpdateBlockedByAnotherConnectionsLockIsReleasedByItsCommit(@TempDir Path dir) throws Exception {
		StandinServer server = StandinServer.start(0, dir.toFile());
		try {
			Operations operations = new Operations(true);
			ETDProcessor processor = startProfiling(server, dir.toFile(), operations, options -> {});
			// holder and waiter are separate connections, so the waiter's update of the same row
			// must wait for the holder's uncommitted update.
			try (Connection holder = connect(server, "Holder"); Connection waiter = connect(server, "Waiter")) {
				int holderNumber = number(holder);
				int waiterNumber = number(waiter);
				holder.setAutoCommit(false);
				holder.createStatement().execute("create table t(id int primary key, v int)");
				holder.createStatement().execute("insert into t values(1, 0)");
				// This commit ends the create and insert, so the only lock left to block the
				// waiter is the one taken by the update that follows.
				holder.commit();
				holder.createStatement().execute("update t set v = 1 where id = 1");
				// The blocked update runs on its own thread because execute does not return until
				// the holder commits.
				Thread update = new Thread(() -> {
					try {
						waiter.createStatement().execute("update t set v = 2 where id = 1");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				update.start();
				// Waits until a blocking interval is recorded on the waiter's latest statement, so
				// the commit below happens while it is blocked and the interval gets an end time.
				waitFor(() -> {
					Operation op = last(operations, waiterNumber, ExecuteStatementOperation.class);
					return op != null && op.getBlockingIntervals() != null;
				});
				holder.commit();
				update.join(10000);
				Operation blocked = last(operations, waiterNumber, ExecuteStatementOperation.class);
				// Also waits until the blocking object's ID resolves to a table, which the name
				// check below needs.
				waitFor(() -> blocked.getEndTime() != 0 && operations.lookupTableFromID(blocked.getBlockingIntervals().get(0).objectID) != null);
				assertEquals("update t set v = 2 where id = 1", ((ExecuteStatementOperation)blocked).getSQL());
				BlockingInterval interval = blocked.getBlockingIntervals().get(0);
				assertEquals(holderNumber, interval.blockingConnection);
				assertEquals('T', interval.lockType);
				assertTrue(interval.endTime != 0);
				assertEquals("t", operations.lookupTableFromID(interval.objectID).name);
			}
			processor.stop(true);
		} finally {
			server.close();
		}
	}

	@Test
	void aProfiledProcedureReportsItsCallsPerLineWithItsSource(@TempDir Path dir) throws Exception {
		StandinServer server = StandinServer.start(0, dir.toFile());
		try {
			Operations operations = new Operations(true);
			List<ProfilingLineData> lines = new ArrayList<>();
			List<ProfilingSummaryData> summary = new ArrayList<>();
			ProfilingSource[] source = new ProfilingSource[1];
			// Only profilingDataUpdated does anything here. Each call replaces the captured data,
			// so lines, summary and source always hold the latest report.
			operations.addListener(new Operations.Listener() {
				public void allOperationsRemoved() {}
				public void operationsAdded(int firstIndex, int lastIndex) {}
				public void operationUpdated(int index, Operation op) {}
				public void handleIOException(String err, IOException ex) {}
				public void connectionAdded(int connectionID) {}
				public void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData, Vector<ProfilingLineData> lineData, ProfilingSource src, boolean baseline) {
					// Locking on lines guards all three captures, because the listener and the
					// test's reads run on different threads.
					synchronized (lines) {
						lines.clear();
						lines.addAll(lineData);
						summary.clear();
						summary.addAll(summaryData);
						source[0] = src;
					}
				}
			});
			ETDProcessor processor = startProfiling(server, dir.toFile(), operations, options -> options.logProfilingData = true);
			String procedure = "create procedure raise(in amount int)\nbegin\n  update t set v = v + amount;\n  select v from t;\nend";
			try (Connection client = connect(server, "Workload"); Statement statement = client.createStatement()) {
				statement.execute("create table t(v int)");
				statement.execute("insert into t values(0)");
				statement.execute(procedure);
				statement.execute("call raise(2)");
				statement.execute("call raise(3)");
			}
			// With two calls, the single summary entry for raise reaches an execution count of 2.
			// Waiting for that avoids reading an earlier report that has only one call.
			waitFor(() -> {
				synchronized (lines) {
					return summary.size() == 1 && summary.get(0).executionCount == 2;
				}
			});
			synchronized (lines) {
				assertEquals("raise", summary.get(0).name);
				assertEquals(2, lines.size());
				assertEquals(3, lines.get(0).line);
				assertEquals(2, lines.get(0).executionCount);
				assertEquals(4, lines.get(1).line);
				// The reported source must match the procedure text as created, typed as a stored
				// procedure named raise and owned by DBA.
				ProfilingSource expected = new ProfilingSource();
				expected.addSource(ProfilingLineData.Type.STORED_PROCEDURE, "raise", "DBA", null, procedure);
				assertEquals(expected.serialize(), source[0].serialize());
			}
			processor.stop(true);
		} finally {
			server.close();
		}
	}
}
