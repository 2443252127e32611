/*
 * Stand-in for the maker's com.sybase.util.HTMLUtil, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

/** HTML helpers. */
public class HTMLUtil {
	/** The text with &, <, > and " written as HTML entities. */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
