/*
 * Stand-in for the maker's com.sybase.util.SQLUtils, which cannot be had: own code written from
 * its callers in this project (ETDProcessor builds its SQL with it).
 */
package com.sybase.util;

/**
 * Builds SQL string literals. The server reads a backslash in a literal as the start of an escape
 * sequence, so a backslash is doubled as well as an apostrophe (Windows paths such as C:\tmp\new).
 */
public final class SQLUtils {
	private SQLUtils() {
	}

	/** The text as a complete SQL string literal, in quotes; null gives NULL. */
	public static String toSQLString(String s) {
		return s == null ? "NULL" : "'" + escapeForSQLString(s) + "'";
	}

	/** The text escaped for use inside a SQL string literal, without the quotes. */
	public static String escapeForSQLString(String s) {
		return s.replace("\\", "\\\\").replace("'", "''");
	}
}
