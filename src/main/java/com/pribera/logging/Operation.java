package com.pribera.logging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One operation of a connection as it appears in the server's trace: a connect, a statement, a
 * message, and so on. An operation is complete once it has an end time (0 means still running).
 * Operations writes it to its file once it is complete, as the record payload that serialize()
 * produces and deserialize() reads back.
 */
abstract class Operation implements Comparable<Operation> {

    /**
     * The kind of an operation.
     */
    enum OperationType {
        CONNECT,
        DISCONNECT,
        PREPARE_STATEMENT,
        EXECUTE_STATEMENT,
        EXECUTE_PREPARED_STATEMENT,
        DROP_PREPARED_STATEMENT,
        CONSOLE_MESSAGE,
        WEB_SERVER_MESSAGE,
        USER_TRACE,
        DB_EVENT,
        INTERNAL_SERVER,
    }

    /**
     * i18n support.
     */
    static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * The owning collection. deserialize() sets it on operations read from the file.
     */
    Operations _operations;

    /**
     * The connection the operation belongs to, -1 for none. It is kept in the record header, not
     * in the payload, so an operation read back has -1 until Operations sets it.
     */
    int _connectionID = -1;

    private volatile long _startTime;
    private volatile long _endTime;
    private volatile int _errorCode;
    private volatile String _errorMessage;

    /**
     * The blocking intervals in the order they began, or null if the operation never blocked. The
     * list may grow on the trace thread while the window iterates over it.
     */
    private volatile List<BlockingInterval> _blockingIntervals;

    /**
     * Constructor.
     *
     * @param operations the owning operations container
     * @param startTime the time the operation started (milliseconds since the epoch)
     * @param endTime the time the operation ended, or 0 if it is still running
     */
    Operation(Operations operations, long startTime, long endTime) {
        _operations = operations;
        _startTime = startTime;
        _endTime = endTime;
    }

    /**
     * Constructor used for deserialization. The class name written first by serialize() has
     * already been read by deserialize().
     */
    Operation(ObjectReader reader) throws IOException {
        _startTime = reader.readLong();
        _endTime = reader.readLong();
        _errorCode = reader.readInt();
        _errorMessage = reader.readString();
        int count = reader.readInt();
        if (count < 0) {
            throw new IOException(_bundle.get(LoggingBundleBase.OBJECT_READER_BAD_BLOCKING_DATA));
        }
        if (count > 0) {
            _blockingIntervals = new CopyOnWriteArrayList<BlockingInterval>();
            for (int i = 0; i < count; i++) {
                BlockingInterval bi = new BlockingInterval(reader.readLong(), reader.readInt(), reader.readChar(),
                                                           reader.readInt(), reader.readLong());
                bi.endTime = reader.readLong();
                _blockingIntervals.add(bi);
            }
        }
    }

    /**
     * Writes the name of the concrete class, then the fields of this class. Subclasses call this
     * first and then write their own fields, which their reader constructor reads in the same
     * order.
     */
    protected void serialize(ObjectWriter ow) throws IOException {
        ow.writeString(getClass().getSimpleName());
        ow.writeLong(_startTime);
        ow.writeLong(_endTime);
        ow.writeInt(_errorCode);
        ow.writeString(_errorMessage);
        List<BlockingInterval> intervals = _blockingIntervals;
        ow.writeInt(intervals == null ? 0 : intervals.size());
        if (intervals != null) {
            for (BlockingInterval bi : intervals) {
                ow.writeLong(bi.startTime);
                ow.writeInt(bi.blockingConnection);
                ow.writeChar(bi.lockType);
                ow.writeInt(bi.objectID);
                ow.writeLong(bi.rowID);
                ow.writeLong(bi.endTime);
            }
        }
    }

    /**
     * Creates the operation that serialize() wrote into the payload of a record.
     *
     * @param operations the owning operations container
     * @param payload the record payload, without the record header
     * @return the operation, with connection ID -1
     * @throws IOException if the data is incomplete or names an unknown operation
     */
    static Operation deserialize(Operations operations, byte[] payload) throws IOException {
        ObjectReader reader = new ObjectReader(payload);
        String className = reader.readString();
        Operation op;
        switch (String.valueOf(className)) {
            case "ConnectOperation":                    op = new ConnectOperation(reader); break;
            case "DisconnectOperation":                 op = new DisconnectOperation(reader); break;
            case "PrepareStatementOperation":           op = new PrepareStatementOperation(reader); break;
            case "ExecuteStatementOperation":           op = new ExecuteStatementOperation(reader); break;
            case "IncompleteExecuteStatementOperation": op = new IncompleteExecuteStatementOperation(reader); break;
            case "ExecutePreparedStatementOperation":   op = new ExecutePreparedStatementOperation(reader); break;
            case "DropPreparedStatementOperation":      op = new DropPreparedStatementOperation(reader); break;
            case "ConsoleMessageOperation":             op = new ConsoleMessageOperation(reader); break;
            case "WebServerMessageOperation":           op = new WebServerMessageOperation(reader); break;
            case "UserTraceOperation":                  op = new UserTraceOperation(reader); break;
            case "DatabaseEventOperation":              op = new DatabaseEventOperation(reader); break;
            case "InternalServerOperation":             op = new InternalServerOperation(reader); break;
            default:
                throw new IOException(_bundle.get("ERR_UNKNOWN_OPERATION_IN_OPERATIONS_FILE", className));
        }
        op._operations = operations;
        return op;
    }

    protected abstract OperationType getOperationType();

    /**
     * Returns the one-line title shown for the operation.
     */
    abstract String getTitleText();

    /**
     * Returns the name of the kind of operation.
     */
    abstract String getName();

    /**
     * Returns the severity, from 0 (always shown) to 255 (debug).
     */
    int getSeverity() {
        return 200;
    }

    /**
     * Returns the operation's own attributes, or null if it has none.
     */
    protected OperationAttributeAndValue[] getOperationAttributesAndValues() {
        return null;
    }

    /**
     * Returns the attributes of the operation, or null if it has none.
     */
    OperationAttributeAndValue[] getAttributesAndValues() {
        return getOperationAttributesAndValues();
    }

    long getStartTime() {
        return _startTime;
    }

    long getEndTime() {
        return _endTime;
    }

    /**
     * Completes the operation. Only Operations.setEndTime() calls this; it also writes the
     * operation to the file. A blocking interval still open ends with the operation.
     */
    void setEndTime(long endTime) {
        _endTime = endTime;
        BlockingInterval bi = getCurrentBlockingInterval();
        if (bi != null && bi.endTime == 0) {
            bi.endTime = endTime;
        }
    }

    int getConnectionID() {
        return _connectionID;
    }

    void setConnectionID(int connectionID) {
        _connectionID = connectionID;
    }

    int getErrorCode() {
        return _errorCode;
    }

    String getErrorMessage() {
        return _errorMessage;
    }

    void setError(int sqlcode, String message) {
        _errorCode = sqlcode;
        _errorMessage = message;
    }

    /**
     * Records that the operation started waiting for another connection. Table and mutex
     * semaphore IDs are passed on for a name lookup.
     *
     * @param startTime the time the operation blocked
     * @param blockedOnConnID the connection holding the lock
     * @param lockType 'T' for a table, 'M' for a mutex semaphore, otherwise unknown
     * @param objectID the table or mutex semaphore ID, -1 if unknown
     * @param rowID the locked row, -1 if unknown
     */
    void addBlockingInterval(long startTime, int blockedOnConnID, char lockType, int objectID, long rowID) {
        if (_blockingIntervals == null) {
            _blockingIntervals = new CopyOnWriteArrayList<BlockingInterval>();
        }
        _blockingIntervals.add(new BlockingInterval(startTime, blockedOnConnID, lockType, objectID, rowID));
        if (objectID > 0 && lockType == 'T') {
            _operations.scheduleTableIDLookup(objectID);
        } else if (objectID > 0 && lockType == 'M') {
            _operations.scheduleMutexSemaphoreIDLookup(objectID);
        }
    }

    /**
     * Returns the blocking intervals, or null if the operation never blocked.
     */
    List<BlockingInterval> getBlockingIntervals() {
        return _blockingIntervals;
    }

    /**
     * Returns the interval added last, or null if the operation never blocked.
     */
    BlockingInterval getCurrentBlockingInterval() {
        List<BlockingInterval> intervals = _blockingIntervals;
        return intervals == null ? null : intervals.get(intervals.size() - 1);
    }

    /**
     * Returns the time spent blocked. An interval still open counts up to now.
     */
    long getTotalBlockedTime() {
        long total = 0;
        List<BlockingInterval> intervals = _blockingIntervals;
        if (intervals != null) {
            for (BlockingInterval bi : intervals) {
                total += (bi.endTime == 0 ? System.currentTimeMillis() : bi.endTime) - bi.startTime;
            }
        }
        return total;
    }

    /**
     * Returns the user of the operation's connection, or null if it is not known.
     */
    String getUser() {
        return _operations.getUser(_connectionID);
    }

    /**
     * Returns a connection property, or null if it is not known or the operation has no
     * connection.
     */
    String getConnectionProperty(String name) {
        return _connectionID == -1 ? null : _operations.getConnectionProperty(_connectionID, name);
    }

    /**
     * Returns the name of the operation's connection, or null if it is not known.
     */
    String getConnectionName() {
        return _connectionID == -1 ? null : _operations.getConnectionName(_connectionID);
    }

    /**
     * Orders by start time, then end time, then kind. 0 means the same operation; the connection
     * ID plays no part, because an operation just read back does not have it yet.
     */
    public int compareTo(Operation other) {
        int result = Long.compare(_startTime, other._startTime);
        if (result == 0) {
            result = Long.compare(_endTime, other._endTime);
        }
        if (result == 0) {
            result = getClass().getName().compareTo(other.getClass().getName());
        }
        return Integer.signum(result);
    }

    /**
     * Returns the part of toString() common to all operations.
     */
    String getToStringText() {
        return "start=" + _startTime + ",end=" + _endTime + ",connection=" + _connectionID +
            ",error=" + _errorCode + "," + _errorMessage + ",blocking=" + _blockingIntervals;
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText();
    }

    /**
     * Returns the connection ID as the user types it in a filter. It contains no space.
     */
    static String formatConnectionID(int id) {
        return Integer.toString(id);
    }

    /**
     * Returns the connection ID followed, if the user is known, by a space and the user in
     * parentheses.
     */
    static String getConnectionIDForDisplay(int id, String user) {
        return user == null ? formatConnectionID(id) : formatConnectionID(id) + " (" + user + ")";
    }

    /**
     * Formats a duration in milliseconds: milliseconds below a second, seconds below a minute,
     * minutes and seconds below an hour, otherwise hours and minutes.
     */
    static String formatElapsedTime(long ms) {
        if (ms < 1000) {
            return _bundle.get("TIME_FORMAT_MS", ms);
        } else if (ms < 10000) {
            return _bundle.get("TIME_FORMAT_SEC", ms / 1000.0);
        } else if (ms < 60000) {
            return _bundle.get("TIME_FORMAT_SEC2", ms / 1000.0);
        } else if (ms < 3600000) {
            return _bundle.get("TIME_FORMAT_MIN_SEC", ms / 60000, (ms / 1000) % 60);
        } else {
            return _bundle.get("TIME_FORMAT_HR_MIN", ms / 3600000, (ms / 60000) % 60);
        }
    }

    /**
     * Formats a time relative to the calendar day of now: today, yesterday, in the past week, or
     * older.
     */
    static String formatExecutionDate(long now, long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        String key;
        if (time >= day.getTimeInMillis()) {
            key = "DATE_FORMAT_TODAY";
        } else {
            day.add(Calendar.DATE, -1);
            if (time >= day.getTimeInMillis()) {
                key = "DATE_FORMAT_YESTERDAY";
            } else {
                day.add(Calendar.DATE, -6);
                key = time >= day.getTimeInMillis() ? "DATE_FORMAT_PAST_WEEK" : "DATE_FORMAT_OLD";
            }
        }
        return _bundle.get(key, new Date(time));
    }
}
