package com.pribera.logging;

/**
 * A trace event that a session can log: its name and its severity (100 error, 150 warning, 200
 * information). Two trace events are equal when their names are.
 */
class TraceEvent {
    final String eventName;
    final int severity;

    TraceEvent( String eventName, int severity ) {
        this.eventName = eventName;
        this.severity = severity;
    }

    @Override
    public boolean equals( Object other ) {
        return other instanceof TraceEvent && ((TraceEvent)other).eventName.equals( eventName );
    }

    @Override
    public int hashCode() {
        return eventName.hashCode();
    }
}
