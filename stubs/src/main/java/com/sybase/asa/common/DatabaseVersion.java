/*
 * Stand-in for the maker's com.sybase.asa.common.DatabaseVersion, which cannot be had: own code
 * written from its callers in this project.
 */
package com.sybase.asa.common;

/** A server version read from its text, such as "17.0.11.6933". */
public class DatabaseVersion {
	private final int _majorVersion;

	private DatabaseVersion(int majorVersion) {
		_majorVersion = majorVersion;
	}

	/** Reads dotted version text; throws NumberFormatException on text that is not one. */
	public static DatabaseVersion getDatabaseVersion(String version) {
		String[] parts = version.trim().split("\\.");
		for (String part : parts) {
			Integer.parseInt(part);
		}
		return new DatabaseVersion(Integer.parseInt(parts[0]));
	}

	public int getMajorVersion() {
		return _majorVersion;
	}
}
