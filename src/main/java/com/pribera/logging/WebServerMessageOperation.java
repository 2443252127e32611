package com.pribera.logging;

import java.io.IOException;

/**
 * A message of the server's web server. It is complete when it happens, so it ends when it
 * starts.
 */
class WebServerMessageOperation extends Operation {

    private String _message;

    WebServerMessageOperation(Operations operations, long startTime, String message) {
        super(operations, startTime, startTime);
        _message = message;
    }

    WebServerMessageOperation(ObjectReader reader) throws IOException {
        super(reader);
        _message = reader.readString();
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeString(_message);
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.WEB_SERVER_MESSAGE;
    }

    @Override
    String getName() {
        return _bundle.get("WEB_SERVER_MESSAGE_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        return _bundle.get("WEB_SERVER_MESSAGE_OPERATION_TITLE", _message);
    }

    String getMessage() {
        return _message;
    }

    /**
     * The severity of the server's web server log event.
     */
    @Override
    int getSeverity() {
        return 250;
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",message=" + _message;
    }
}
