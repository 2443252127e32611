package com.pribera.logging;

import java.io.IOException;

/**
 * A prepare of a statement with host variables. Its executions find it by its statement handle.
 */
class PrepareStatementOperation extends Operation {

    /**
     * May be null when the server did not log the SQL.
     */
    private String _sql;

    /**
     * 0 until the server answers the prepare.
     */
    private long _statementHandle;

    PrepareStatementOperation(Operations operations, long startTime, String sql) {
        super(operations, startTime, 0);
        _sql = sql;
    }

    PrepareStatementOperation(ObjectReader reader) throws IOException {
        super(reader);
        _sql = reader.readString();
        _statementHandle = reader.readLong();
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeString(_sql);
        ow.writeLong(_statementHandle);
    }

    String getSQL() {
        return _sql;
    }

    long getStatementHandle() {
        return _statementHandle;
    }

    void setStatementHandle(long statementHandle) {
        _statementHandle = statementHandle;
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.PREPARE_STATEMENT;
    }

    @Override
    String getName() {
        return _bundle.get("PREPARE_STATEMENT_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        return _bundle.get("PREPARE_STATEMENT_OPERATION_TITLE", OperationRenderer.formatSQLForTitle(_sql));
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",sql=" + _sql + ",handle=" + _statementHandle;
    }
}
