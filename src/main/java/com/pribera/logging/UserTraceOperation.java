package com.pribera.logging;

import java.io.IOException;
import java.util.Properties;

/**
 * A trace event: one raised by a user's application, or one of the profiler's own events (named
 * with the prefix "SQLAProfiler_"). It is complete when it happens, so it ends when it starts.
 */
class UserTraceOperation extends Operation {

    private String _eventName;
    private Properties _properties;
    private int _severity;

    UserTraceOperation(Operations operations, long startTime, String eventName, Properties properties) {
        this(operations, startTime, eventName, properties, 200);
    }

    UserTraceOperation(Operations operations, long startTime, String eventName, Properties properties, int severity) {
        super(operations, startTime, startTime);
        _eventName = eventName;
        _properties = properties;
        _severity = severity;
    }

    UserTraceOperation(ObjectReader reader) throws IOException {
        super(reader);
        _eventName = reader.readString();
        _severity = reader.readInt();
        _properties = reader.readProperties();
    }

    @Override
    protected void serialize(ObjectWriter ow) throws IOException {
        super.serialize(ow);
        ow.writeString(_eventName);
        ow.writeInt(_severity);
        ow.writeProperties(_properties);
    }

    /**
     * Returns the name of the trace event, as the server logged it.
     */
    @Override
    String getName() {
        return _eventName;
    }

    @Override
    String getTitleText() {
        return _bundle.get("USER_TRACE_OPERATION_TITLE", _eventName);
    }

    @Override
    int getSeverity() {
        return _severity;
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.USER_TRACE;
    }

    /**
     * Returns one attribute for each property of the event and nothing else, or null if it has
     * none.
     */
    @Override
    protected OperationAttributeAndValue[] getOperationAttributesAndValues() {
        if (_properties == null || _properties.isEmpty()) {
            return null;
        }
        String[] names = _properties.stringPropertyNames().toArray(new String[0]);
        OperationAttributeAndValue[] attributes = new OperationAttributeAndValue[names.length];
        for (int i = 0; i < names.length; i++) {
            attributes[i] = new OperationAttributeAndValue(names[i], _properties.getProperty(names[i]));
        }
        return attributes;
    }

    @Override
    public String toString() {
        return getName() + ": " + getToStringText() + ",severity=" + _severity + ",properties=" + _properties;
    }
}
