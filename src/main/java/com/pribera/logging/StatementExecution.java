package com.pribera.logging;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An execution of a statement: its handle, the times of its prepare, execute and fetch phases,
 * its cursors, its plan and the statements of procedures and triggers it ran.
 */
abstract class StatementExecution extends Operation {

    /**
     * A statement run inside a procedure, batch or trigger.
     */
    static class StoredStatement {
        final long startTime;
        final long endTime;
        /**
         * The procedure or trigger name; null for a batch.
         */
        final String procedureName;
        final int lineNumber;
        final String sql;
        final boolean isTrigger;

        StoredStatement(long startTime, long endTime, String procedureName, int lineNumber, String sql, boolean isTrigger) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.procedureName = procedureName;
            this.lineNumber = lineNumber;
            this.sql = sql;
            this.isTrigger = isTrigger;
        }

        @Override
        public String toString() {
            return (isTrigger ? "trigger " : "") + procedureName + ":" + lineNumber + "," + startTime + "-" + endTime + "," + sql;
        }
    }

    /**
     * 0 means no handle.
     */
    private volatile long _statementHandle;
    private volatile long _preparationStart;
    private volatile long _preparationEnd;
    private volatile long _executionStart;
    private volatile long _executionEnd;
    /**
     * The start of the fetch in progress; each completed fetch adds its time to _fetchTime.
     */
    private volatile long _fetchStart;
    private volatile long _fetchTime;
    private volatile String _textPlan;
    private final ArrayList<Long> _cursorHandles = new ArrayList<Long>();
    private final ArrayList<StoredStatement> _storedStatements = new ArrayList<StoredStatement>();

    StatementExecution(Operations operations, long startTime) {
        super(operations, startTime, 0);
    }

    StatementExecution(ObjectReader reader) throws IOException {
        super(reader);
        _statementHandle = reader.readLong();
        _preparationStart = reader.readLong();
        _preparationEnd = reader.readLong();
        _executionStart = reader.readLong();
        _executionEnd = reader.readLong();
        _fetchTime = reader.readLong();
        _textPlan = reader.readString();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            _cursorHandles.add(reader.readLong());
        }
        count = reader.readInt();
        for (int i = 0; i < count; i++) {
            _storedStatements.add(new StoredStatement(reader.readLong(), reader.readLong(), reader.readString(),
                                                      reader.readInt(), reader.readString(), reader.readBoolean()));
        }
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeLong(_statementHandle);
        ow.writeLong(_preparationStart);
        ow.writeLong(_preparationEnd);
        ow.writeLong(_executionStart);
        ow.writeLong(_executionEnd);
        ow.writeLong(_fetchTime);
        ow.writeString(_textPlan);
        synchronized (this) {
            ow.writeInt(_cursorHandles.size());
            for (long handle : _cursorHandles) {
                ow.writeLong(handle);
            }
            ow.writeInt(_storedStatements.size());
            for (StoredStatement s : _storedStatements) {
                ow.writeLong(s.startTime);
                ow.writeLong(s.endTime);
                ow.writeString(s.procedureName);
                ow.writeInt(s.lineNumber);
                ow.writeString(s.sql);
                ow.writeBoolean(s.isTrigger);
            }
        }
    }

    long getStatementHandle() {
        return _statementHandle;
    }

    void setStatementHandle(long handle) {
        _statementHandle = handle;
    }

    void setStatementPreparationStart(long time) {
        _preparationStart = time;
    }

    void setStatementPreparationEnd(long time) {
        _preparationEnd = time;
    }

    void setStatementExecutionStart(long time) {
        _executionStart = time;
    }

    void setStatementExecutionEnd(long time) {
        _executionEnd = time;
    }

    void setStatementFetchStart(long time) {
        _fetchStart = time;
    }

    /**
     * Ends the fetch in progress. A statement is fetched from many times, and the fetch time is
     * the sum of them all.
     */
    void setStatementFetchEnd(long time) {
        if (_fetchStart != 0) {
            _fetchTime += time - _fetchStart;
            _fetchStart = 0;
        }
    }

    long getStatementPreparationStart() {
        return _preparationStart;
    }

    long getStatementPreparationEnd() {
        return _preparationEnd;
    }

    long getStatementExecutionStart() {
        return _executionStart;
    }

    long getStatementExecutionEnd() {
        return _executionEnd;
    }

    /**
     * Returns the time of all completed fetches.
     */
    long getStatementFetchTime() {
        return _fetchTime;
    }

    /**
     * Returns the cursor handles, as a copy.
     */
    synchronized ArrayList<Long> getCursorHandles() {
        return new ArrayList<Long>(_cursorHandles);
    }

    /**
     * Returns the logged text plan, or null.
     */
    String getTextPlan() {
        return _textPlan;
    }

    /**
     * Returns the procedure and trigger statements in the order they ended, as a copy.
     */
    synchronized ArrayList<StoredStatement> getStoredStatements() {
        return new ArrayList<StoredStatement>(_storedStatements);
    }

    synchronized void addCursorHandle(long cursorHandle) {
        _cursorHandles.add(cursorHandle);
    }

    void setTextPlan(String plan) {
        _textPlan = plan;
    }

    /**
     * @param procedureName the procedure, or null for a batch
     */
    synchronized void addStoredProcedureStatement(long startTime, long endTime, String procedureName, int lineNumber, String sql) {
        _storedStatements.add(new StoredStatement(startTime, endTime, procedureName, lineNumber, sql, false));
    }

    synchronized void addTriggerStatement(long startTime, long endTime, String triggerName, int lineNumber, String sql) {
        _storedStatements.add(new StoredStatement(startTime, endTime, triggerName, lineNumber, sql, true));
    }

    @Override
    synchronized String getToStringText() {
        return super.getToStringText() + ",handle=" + _statementHandle +
            ",prepare=" + _preparationStart + "-" + _preparationEnd +
            ",execute=" + _executionStart + "-" + _executionEnd + ",fetch=" + _fetchTime +
            ",cursors=" + _cursorHandles + ",plan=" + _textPlan + ",stored=" + _storedStatements;
    }
}
