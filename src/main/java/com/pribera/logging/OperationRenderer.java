package com.pribera.logging;

/**
 * The texts that show operations: the SQL fragments of the operations' titles, and the lines
 * of an operation's row in the Operations tab, which draws them.
 */
class OperationRenderer {

    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * Put between the items of a line.
     */
    private static final String SEPARATOR = "    ";

    /**
     * Turns SQL into a fragment of a one-line title: runs of white space, line breaks included,
     * become one space.
     *
     * @param sql the SQL, or null if it is not known
     * @return the fragment; the bundle's unknown value for null
     */
    static String formatSQLForTitle(String sql) {
        if (sql == null) {
            return _bundle.get("UNKNOWN_VALUE");
        }
        return sql.trim().replaceAll("\\s+", " ");
    }

    /**
     * Returns the first lineCount lines of an operation's row: the title; the date, execution
     * time, blocked time (if it blocked) and connection (if any); the error and the causes of
     * reduced server performance while it ran. A line with nothing to say is empty.
     *
     * @param operations the operations the reduced server performance intervals come from
     * @param loggingEndTime a running operation is measured up to this time
     */
    static String[] getLines(Operation operation, int lineCount, Operations operations, long loggingEndTime) {
        long startTime = operation.getStartTime();
        long endTime = (operation.getEndTime() == 0) ? Math.max(startTime, loggingEndTime) : operation.getEndTime();

        String[] lines = new String[lineCount];
        lines[0] = operation.getTitleText();

        if (lineCount > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(_bundle.get("START_TIME_LABEL")).append(' ');
            sb.append(Operation.formatExecutionDate(System.currentTimeMillis(), startTime));
            sb.append(SEPARATOR).append(_bundle.get("EXECUTION_TIME_LABEL")).append(' ');
            sb.append(Operation.formatElapsedTime(endTime - startTime));
            if (operation.getBlockingIntervals() != null) {
                sb.append(SEPARATOR).append(_bundle.get("BLOCKED_TIME_LABEL")).append(' ');
                sb.append(Operation.formatElapsedTime(operation.getTotalBlockedTime()));
            }
            int connectionID = operation.getConnectionID();
            if (connectionID != -1) {
                sb.append(SEPARATOR).append(_bundle.get("CONNECTION_ID_LABEL")).append(' ');
                sb.append(Operation.getConnectionIDForDisplay(connectionID, operation.getUser()));
            }
            lines[1] = sb.toString();
        }

        if (lineCount > 2) {
            StringBuilder sb = new StringBuilder();
            if (operation.getErrorCode() != 0) {
                sb.append(_bundle.get("OPERATION_BODY_ERROR_CODE", operation.getErrorCode()));
                if (operation.getErrorMessage() != null) {
                    sb.append(' ').append(operation.getErrorMessage());
                }
            }
            // A 0 time would ask for all intervals. Internal server operations are the causes
            // themselves.
            SuboptimalPerformanceInterval[] intervals = null;
            if (startTime != 0 && !(operation instanceof InternalServerOperation)) {
                intervals = operations.getSuboptimalPerformanceIntervals(startTime, endTime);
            }
            if (intervals != null) {
                sb.append((sb.length() > 0) ? SEPARATOR : "");
                sb.append(_bundle.get("REDUCED_SERVER_PERFORMANCE_LABEL"));
                for (int i = 0; i < intervals.length; ++i) {
                    sb.append((i == 0) ? "" : ", ").append(intervals[i].getCauses());
                }
            }
            lines[2] = sb.toString();
        }
        return lines;
    }
}
