package com.pribera.logging;

import java.io.IOException;

/**
 * An execution of a statement given as SQL text: a statement without host variables, an execute
 * immediate, a commit or a rollback.
 */
class ExecuteStatementOperation extends StatementExecution {

    private String _sql;

    ExecuteStatementOperation(Operations operations, long startTime, String sql) {
        super(operations, startTime);
        _sql = sql;
    }

    ExecuteStatementOperation(ObjectReader reader) throws IOException {
        super(reader);
        _sql = reader.readString();
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeString(_sql);
    }

    String getSQL() {
        return _sql;
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.EXECUTE_STATEMENT;
    }

    @Override
    String getName() {
        // Commit and rollback are recorded as executions of the SQL "commit" and "rollback".
        if ("commit".equals(_sql)) {
            return _bundle.get("COMMIT_OPERATION_NAME");
        } else if ("rollback".equals(_sql)) {
            return _bundle.get("ROLLBACK_OPERATION_NAME");
        }
        return _bundle.get("EXECUTE_STATEMENT_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        if ("commit".equals(_sql)) {
            return _bundle.get("COMMIT_OPERATION_TITLE");
        } else if ("rollback".equals(_sql)) {
            return _bundle.get("ROLLBACK_OPERATION_TITLE");
        }
        return _bundle.get("EXECUTE_STATEMENT_OPERATION_TITLE", OperationRenderer.formatSQLForTitle(_sql));
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",sql=" + _sql;
    }
}
