package com.pribera.logging;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An execution of a prepared statement, with the values of its host variables.
 */
class ExecutePreparedStatementOperation extends StatementExecution {

    /**
     * The matching prepare. It is not written; it is looked up again by the statement handle.
     */
    private PrepareStatementOperation _prepareStatementOperation;

    /**
     * Host variable values by position; positions never set hold null.
     */
    private final ArrayList<String> _parameters = new ArrayList<String>();

    ExecutePreparedStatementOperation(Operations operations, long startTime, long statementHandle,
                                      PrepareStatementOperation prepareStatementOperation) {
        super(operations, startTime);
        setStatementHandle(statementHandle);
        _prepareStatementOperation = prepareStatementOperation;
    }

    ExecutePreparedStatementOperation(ObjectReader reader) throws IOException {
        super(reader);
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            _parameters.add(reader.readString());
        }
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        synchronized (this) {
            ow.writeInt(_parameters.size());
            for (String value : _parameters) {
                ow.writeString(value);
            }
        }
    }

    /**
     * Returns the matching prepare, as DropPreparedStatementOperation does: a prepare once found
     * is kept, and no search is made while the connection ID is -1.
     *
     * @return the prepare operation, or null if it is not known
     */
    PrepareStatementOperation getPrepareStatementOperation() {
        if (_prepareStatementOperation == null && _connectionID != -1) {
            Operation lastOperation = _operations.getLastOperationForStatementHandle(_connectionID, getStatementHandle());
            if (lastOperation instanceof PrepareStatementOperation) {
                _prepareStatementOperation = (PrepareStatementOperation)lastOperation;
            }
        }
        return _prepareStatementOperation;
    }

    /**
     * Returns the SQL of the matching prepare, or null if it is not known.
     */
    String getSQL() {
        PrepareStatementOperation prepare = getPrepareStatementOperation();
        return prepare == null ? null : prepare.getSQL();
    }

    /**
     * Returns the host variable values by position, as a copy; positions never set hold null.
     */
    synchronized ArrayList<String> getParameters() {
        return new ArrayList<String>(_parameters);
    }

    synchronized void setParameter(int order, String value) {
        while (_parameters.size() <= order) {
            _parameters.add(null);
        }
        _parameters.set(order, value);
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.EXECUTE_PREPARED_STATEMENT;
    }

    @Override
    String getName() {
        return _bundle.get("EXECUTE_PREPARED_STATEMENT_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        return _bundle.get("EXECUTE_PREPARED_STATEMENT_OPERATION_TITLE", OperationRenderer.formatSQLForTitle(getSQL()));
    }

    @Override
    public synchronized String toString() {
        return getName() + ": " + getToStringText() + ",parameters=" + _parameters;
    }
}
