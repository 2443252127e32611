/*
 * Stand-in for the maker's com.sybase.util.Dbg, which cannot be had: own code written from its
 * callers in this project.
 */
package com.sybase.util;

/** Diagnostic trace lines. */
public class Dbg {
	/** Writes a diagnostic line, with the time and thread, to the error stream. */
	public static void printlnEx(String message) {
		System.err.println(new java.util.Date() + " [" + Thread.currentThread().getName() + "] " + message);
	}
}
