package com.pribera.logging;

import java.io.IOException;

/**
 * A connect to a database, with the user and database the server reported.
 */
class ConnectOperation extends Operation {

    private String _user;
    private String _dbName;

    ConnectOperation(Operations operations, long startTime) {
        super(operations, startTime, 0);
    }

    ConnectOperation(ObjectReader reader) throws IOException {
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

    /**
     * Returns the user this connect reported, not the one known for the connection: the
     * connection takes its user from here.
     */
    @Override
    String getUser() {
        return _user;
    }

    void setUser(String user) {
        _user = user;
    }

    String getDBName() {
        return _dbName;
    }

    void setDBName(String dbName) {
        _dbName = dbName;
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.CONNECT;
    }

    @Override
    String getName() {
        return _bundle.get("CONNECT_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        return _bundle.get("CONNECT_OPERATION_TITLE", _dbName != null ? _dbName : _bundle.get("UNKNOWN_VALUE"));
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",user=" + _user + ",db=" + _dbName;
    }
}
