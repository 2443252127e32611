package com.pribera.logging;

import java.util.LinkedHashSet;

/**
 * A time during which internal server operations (checkpoints, backups and the like) ran and so
 * reduced the server's performance. Operations that overlap form one interval.
 */
class SuboptimalPerformanceInterval {

    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    private long _startTime;
    private long _endTime;
    /**
     * The names of the operations that caused the interval, each once.
     */
    private final LinkedHashSet<String> _causes = new LinkedHashSet<String>();

    /**
     * @param op a completed operation
     */
    SuboptimalPerformanceInterval(Operation op) {
        _startTime = op.getStartTime();
        _endTime = op.getEndTime();
        _causes.add(op.getName());
    }

    /**
     * Adds a completed operation if it overlaps or touches the interval, which then grows to
     * cover it.
     *
     * @return false if the operation lies apart from the interval and was not added
     */
    boolean add(Operation op) {
        if (!overlaps(op.getStartTime(), op.getEndTime())) {
            return false;
        }
        _startTime = Math.min(_startTime, op.getStartTime());
        _endTime = Math.max(_endTime, op.getEndTime());
        _causes.add(op.getName());
        return true;
    }

    boolean overlaps(long startTime, long endTime) {
        return startTime <= _endTime && endTime >= _startTime;
    }

    long getStartTime() {
        return _startTime;
    }

    long getEndTime() {
        return _endTime;
    }

    /**
     * Returns the names of the operations that caused the interval, separated by commas.
     */
    String getCauses() {
        return String.join(", ", _causes);
    }

    /**
     * Every interval is painted; the timeline leaves out those too narrow to see.
     */
    boolean shouldDisplay() {
        return true;
    }

    /**
     * Returns the HTML of the interval's tooltip: its title, start, end and the operations that
     * caused it. The texts are escaped.
     */
    String getHTMLToolTipFragment() {
        long now = System.currentTimeMillis();
        return "<b>" + escape(_bundle.get("REDUCED_SERVER_PERFORMANCE_TITLE")) + "</b><br>" +
            escape(_bundle.get("REDUCED_SERVER_PERFORMANCE_START_LABEL") + " " + Operation.formatExecutionDate(now, _startTime)) + "<br>" +
            escape(_bundle.get("REDUCED_SERVER_PERFORMANCE_END_LABEL") + " " + Operation.formatExecutionDate(now, _endTime)) + "<br>" +
            escape(_bundle.get("REDUCED_SERVER_PERFORMANCE_CAUSE_LABEL") + " " + String.join(", ", _causes));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
