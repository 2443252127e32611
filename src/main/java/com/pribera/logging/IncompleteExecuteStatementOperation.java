/*
 * Subclasses ExecuteStatementOperation without new state; one constructor builds from start time
 * and SQL, the other restores from an ObjectReader.
 */
package com.pribera.logging;

import java.io.IOException;

class IncompleteExecuteStatementOperation extends ExecuteStatementOperation {
	
	IncompleteExecuteStatementOperation(Operations operations, long startTime, String sql) {
		super(operations, startTime, sql);
	}

	IncompleteExecuteStatementOperation(ObjectReader reader) throws IOException {
		super(reader);
	}
	
}
