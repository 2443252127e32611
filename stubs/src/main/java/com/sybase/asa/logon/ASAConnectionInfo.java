/*
 * Stand-in for the maker's logon framework (com.sybase.asa.logon.ASAConnectionInfo), which cannot
 * be had: own code written from its callers in this project.
 */
package com.sybase.asa.logon;

/** What a connection to the server needs; the host and port default to the stand-in server's. */
public class ASAConnectionInfo {
	/** The name the connection has on the server. */
	public String connectionName;
	public String user;
	public String password;
	public String host = "localhost";
	public int port = 26380;
	public String database;
	private ClassLoader _classLoader;

	/** The class loader of the host program's JDBC drivers, or null. */
	public void setClassLoader(ClassLoader classLoader) {
		_classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return _classLoader;
	}

	/** True when the user and database are known, so that a connection may be tried without asking. */
	public boolean canAttemptConnection() {
		return user != null && database != null;
	}
}
