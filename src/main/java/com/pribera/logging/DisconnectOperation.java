/*
 * Records a disconnect together with the user and database name it was given. Passing startTime as
 * both start and end makes it complete at once. The reader constructor reads the base fields, then
 * the user, then the database name, the order serialize writes them.
 */
package com.pribera.logging;

import java.io.IOException;

/**
 * A disconnect. It is complete when it happens, so it ends when it starts.
 */
class DisconnectOperation extends Operation {

    private String _user;
    private String _dbName;

    DisconnectOperation(Operations operations, long startTime, String user, String dbName) {
        super(operations, startTime, startTime);
        _user = user;
        _dbName = dbName;
    }

    DisconnectOperation(ObjectReader reader) throws IOException {
        super(reader);
        _user = reader.readString();
        _dbName = reader.readString();
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeString(_user);
        ow.writeString(_dbName);
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.DISCONNECT;
    }

    @Override
    String getName() {
        return _bundle.get("DISCONNECT_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        // A null database name shows the bundle's unknown-value text in the title instead.
        return _bundle.get("DISCONNECT_OPERATION_TITLE", _dbName != null ? _dbName : _bundle.get("UNKNOWN_VALUE"));
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",user=" + _user + ",db=" + _dbName;
    }
}
