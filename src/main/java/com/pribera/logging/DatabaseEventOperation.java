/*
 * Records one run of a database event handler and the statements it ran, each with its start time,
 * end time, line number and SQL text. The operation is created with end time 0. While it runs,
 * addStatement appends a statement and setLastStatementTime ends the newest one. The statement
 * list is guarded by the object's lock, which serialize, getStatements and toString also take. The
 * reader constructor reads the fields in the same order serialize writes them.
 */
package com.pribera.logging;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A run of a database event handler, with the statements it ran.
 */
class DatabaseEventOperation extends Operation {

    /**
     * A statement run by the handler. endTime is 0 until the statement has finished.
     */
    static class EventStatement {
        final long startTime;
        long endTime;
        final int lineNumber;
        final String sql;

        EventStatement(long startTime, long endTime, int lineNumber, String sql) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.lineNumber = lineNumber;
            this.sql = sql;
        }

        @Override
        public String toString() {
            return lineNumber + "," + startTime + "-" + endTime + "," + sql;
        }
    }

    private String _eventName;
    private final ArrayList<EventStatement> _statements = new ArrayList<EventStatement>();

    DatabaseEventOperation(Operations operations, String eventName, long startTime) {
        super(operations, startTime, 0);
        _eventName = eventName;
    }

    DatabaseEventOperation(ObjectReader reader) throws IOException {
        super(reader);
        _eventName = reader.readString();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so this reads start, end, line and SQL in
            // the order serialize writes them.
            _statements.add(new EventStatement(reader.readLong(), reader.readLong(), reader.readInt(), reader.readString()));
        }
    }

    @Override
    protected synchronized void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeString(_eventName);
        // The count goes before the statements so the reader constructor knows how many entries to
        // read.
        ow.writeInt(_statements.size());
        for (EventStatement s : _statements) {
            ow.writeLong(s.startTime);
            ow.writeLong(s.endTime);
            ow.writeInt(s.lineNumber);
            ow.writeString(s.sql);
        }
    }

    synchronized void addStatement(long startTime, int lineNumber, String sql) {
        // The end time stays 0 until setLastStatementTime is called for this statement.
        _statements.add(new EventStatement(startTime, 0, lineNumber, sql));
    }

    /**
     * Returns the statements the handler ran, as a copy.
     */
    synchronized ArrayList<EventStatement> getStatements() {
        // Only the list is new: the EventStatement objects are shared, so a later
        // setLastStatementTime shows up in an earlier copy.
        return new ArrayList<EventStatement>(_statements);
    }

    /**
     * Ends the statement added last.
     */
    synchronized void setLastStatementTime(long time) {
        // With no statements the call does nothing; calling it twice overwrites the first time.
        if (!_statements.isEmpty()) {
            _statements.get(_statements.size() - 1).endTime = time;
        }
    }

    /**
     * Returns the name of the event.
     */
    @Override
    String getName() {
        return _eventName;
    }

    @Override
    String getTitleText() {
        return _bundle.get("DB_EVENT_OPERATION_TITLE", _eventName);
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.DB_EVENT;
    }

    @Override
    public synchronized String toString() {
        return getName() + ": " + getToStringText() + ",statements=" + _statements;
    }
}
