/*
 * Stand-in for the maker's logon framework (com.sybase.asa.logon.JDBCDrivers), which cannot be had:
 * own code written from its callers in this project. It connects through the stand-in server's
 * JDBC driver.
 */
package com.sybase.asa.logon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** Opens connections to the server. */
public class JDBCDrivers {
	/**
	 * Opens jdbc:standin://HOST:PORT/DATABASE through DriverManager with the user, password and
	 * connection name as properties. The class loader of the information is not used: the driver
	 * is on the program's own class path.
	 */
	public static Connection connect(ASAConnectionInfo info) throws SQLException, ClassNotFoundException {
		Properties properties = new Properties();
		if (info.user != null)
			properties.setProperty("user", info.user);
		if (info.password != null)
			properties.setProperty("password", info.password);
		if (info.connectionName != null)
			properties.setProperty("connectionName", info.connectionName);
		return DriverManager.getConnection("jdbc:standin://" + info.host + ":" + info.port + "/" + info.database, properties);
	}
}
