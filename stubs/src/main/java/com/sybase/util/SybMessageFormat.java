/*
 * Stand-in for the maker's com.sybase.util.SybMessageFormat, which cannot be had: written from
 * its callers in this project.
 */
package com.sybase.util;

import java.text.MessageFormat;

/**
 * Formats like MessageFormat, except that an apostrophe is plain text rather than a quote
 * character, so texts such as "l'opération {0}" or "Tabelle '{0}'" keep their apostrophes and
 * still have their arguments filled in.
 */
public class SybMessageFormat {
	public static String format(String pattern, Object... arguments) {
		return MessageFormat.format(pattern.replace("'", "''"), arguments);
	}
}
