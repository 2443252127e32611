package com.pribera.logging;

/**
 * A time during which an operation waited for a lock held by another connection.
 */
class BlockingInterval {
    final long startTime;

    /**
     * The time the wait ended, or 0 while the operation is still blocked. Set on the trace thread
     * and read on the event dispatch thread.
     */
    volatile long endTime;

    /**
     * The connection holding the lock.
     */
    final int blockingConnection;

    /**
     * 'T' for a table lock, 'M' for a mutex semaphore, otherwise unknown.
     */
    final char lockType;

    /**
     * The table ID for a table lock, the mutex semaphore ID otherwise; -1 if unknown.
     */
    final int objectID;

    /**
     * The locked row, -1 if unknown.
     */
    final long rowID;

    BlockingInterval(long startTime, int blockingConnection, char lockType, int objectID, long rowID) {
        this.startTime = startTime;
        this.blockingConnection = blockingConnection;
        this.lockType = lockType;
        this.objectID = objectID;
        this.rowID = rowID;
    }

    @Override
    public String toString() {
        return startTime + "-" + endTime + ":" + blockingConnection + "," + (int)lockType + "," + objectID + "," + rowID;
    }
}
