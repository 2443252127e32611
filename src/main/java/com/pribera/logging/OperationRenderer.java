package com.pribera.logging;

/**
 * Draws operations in the Operations tab. The static helpers are also used by the operations
 * for their titles.
 */
class OperationRenderer {

    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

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
}
