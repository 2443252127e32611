package com.pribera.logging;

import com.sybase.indexConsultant.IndexWizard;
import com.sybase.util.SybOptionPane;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Suggests indexes for the whole recorded workload: gathers the session's statements, looks up
 * the ids of the users who ran them, and hands the workload to the Index Consultant.
 */
class WorkloadIndexConsultant {
	private static final LoggingBundleBase _bundle = LoggingBundle.getBundle();

	/**
	 * Runs modally. lastFolder is handed on to the Index Consultant, which may leave another
	 * folder in it.
	 */
	static void create(ServerLogWindow owner, Operations operations, Connection connection, String[] lastFolder) {
		String title = _bundle.get("WORKLOAD_INDEX_CONSULTANT_TITLE");
		StatementGatherer gatherer = new StatementGatherer(operations);
		ProgressDialog dialog = new ProgressDialog(owner, title, null,
				_bundle.get("WORKLOAD_INDEX_CONSULTANT_GATHERING_STATEMENTS"), gatherer);
		dialog.setVisible(true);
		if (dialog.isCancelled())
			return;

		ArrayList<ExecuteStatementOperation> statements;
		try {
			statements = gatherer.get();
		} catch (InterruptedException | ExecutionException e) {
			return;
		}
		if (statements.isEmpty()) {
			SybOptionPane.showMessageDialog(owner, _bundle.get("WORKLOAD_INDEX_CONSULTANT_ERR_EMPTY_WORKLOAD"), title, SybOptionPane.WARNING_MESSAGE);
			return;
		}

		// One line a statement: the id of the user who ran it, a tab, the statement.
		StringBuilder workload = new StringBuilder();
		int serverVersion;
		HashMap<String, Integer> userIDs = new HashMap<String, Integer>();
		try (PreparedStatement lookup = connection.prepareStatement("select user_id from SYS.SYSUSER where user_name = ?")) {
			for (ExecuteStatementOperation op : statements) {
				Integer userID = userIDs.get(op.getUser());
				if (userID == null) {
					lookup.setString(1, op.getUser());
					try (ResultSet rs = lookup.executeQuery()) {
						if (!rs.next())
							throw new SQLException(op.getUser());
						userID = rs.getInt(1);
					}
					userIDs.put(op.getUser(), userID);
				}
				workload.append(userID).append('\t').append(op.getSQL()).append('\n');
			}
			serverVersion = connection.getMetaData().getDatabaseMajorVersion();
		} catch (SQLException e) {
			SybOptionPane.showMessageDialog(owner, _bundle.get("WORKLOAD_INDEX_CONSULTANT_ERR_USER_LOOKUP_FAILED"), title, SybOptionPane.ERROR_MESSAGE);
			return;
		}

		IndexWizard.create(owner, connection, workload.toString(), lastFolder, 0, 0L, serverVersion);
	}

	/**
	 * Collects, in the background, the statements that the Index Consultant can analyze: queries
	 * and data changes given as SQL text. Statements with host variables are prepared, so they
	 * are not ExecuteStatementOperations and are left out.
	 */
	private static class StatementGatherer extends SwingWorker<ArrayList<ExecuteStatementOperation>, Void> {
		private Operations _operations;

		StatementGatherer(Operations operations) {
			_operations = operations;
		}

		@Override
		protected ArrayList<ExecuteStatementOperation> doInBackground() {
			ArrayList<ExecuteStatementOperation> statements = new ArrayList<ExecuteStatementOperation>();
			int count = _operations.getOperationCount();
			for (int i = 0; i < count && !isCancelled(); i++) {
				Operation op = _operations.getOperation(i);
				if (op instanceof ExecuteStatementOperation) {
					String sql = ((ExecuteStatementOperation) op).getSQL();
					if (sql != null && sql.trim().matches("(?is)(select|insert|update|delete)\\b.*"))
						statements.add((ExecuteStatementOperation) op);
				}
				setProgress((i + 1) * 100 / count);
			}
			return statements;
		}
	}
}
