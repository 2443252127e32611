package com.pribera.logging;

import java.io.IOException;

/**
 * A message the server wrote to its console. It is complete when it happens, so it ends when it
 * starts.
 */
class ConsoleMessageOperation extends Operation {

    /**
     * The kind of message. The ordinal is written to the file, so new kinds go at the end.
     */
    enum Type {
        INFORMATION,
        WARNING,
        ERROR,
    }

    private Type _type;
    private String _message;

    ConsoleMessageOperation(Operations operations, long startTime, Type type, String message) {
        super(operations, startTime, startTime);
        _type = type;
        _message = message;
    }

    ConsoleMessageOperation(ObjectReader reader) throws IOException {
        super(reader);
        int type = reader.readByte();
        if (type < 0 || type >= Type.values().length) {
            throw new IOException(_bundle.get("ERR_UNKNOWN_OPERATION_IN_OPERATIONS_FILE", type));
        }
        _type = Type.values()[type];
        _message = reader.readString();
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeByte(_type.ordinal());
        ow.writeString(_message);
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.CONSOLE_MESSAGE;
    }

    @Override
    String getName() {
        return _bundle.get("CONSOLE_MESSAGE_OPERATION_NAME");
    }

    @Override
    String getTitleText() {
        return _bundle.get("CONSOLE_MESSAGE_OPERATION_TITLE", _message);
    }

    String getMessage() {
        return _message;
    }

    /**
     * Errors, warnings and information have the severities the server's console events have.
     */
    @Override
    int getSeverity() {
        switch (_type) {
            case ERROR:
                return 100;
            case WARNING:
                return 150;
            default:
                return 200;
        }
    }

    @Override
    protected OperationAttributeAndValue[] getOperationAttributesAndValues() {
        String type;
        switch (_type) {
            case ERROR:
                type = _bundle.get("CONSOLE_MESSAGE_ERROR_TYPE");
                break;
            case WARNING:
                type = _bundle.get("CONSOLE_MESSAGE_WARNING_TYPE");
                break;
            default:
                type = _bundle.get("CONSOLE_MESSAGE_INFORMATION_TYPE");
                break;
        }
        return new OperationAttributeAndValue[] { new OperationAttributeAndValue(_bundle.get("MESSAGE_TYPE_ATTR"), type) };
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",type=" + _type + ",message=" + _message;
    }
}
