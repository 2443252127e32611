package com.sybase.asa.connectionViewer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The connection viewer, as far as its options page uses it: its texts, the connection properties
 * the server offers with their descriptions, and the refresh rate.
 */
class DBConnectionViewer
{
	/**
	 * Reads the connection properties and their descriptions from the server that the connection
	 * belongs to.
	 */
	DBConnectionViewer( Connection connection ) throws SQLException
	{
		PreparedStatement stmt = connection.prepareStatement(
			"select PropName,PropDescription from sa_conn_properties(connection_property('Number'))" );

		try
		{
			ResultSet rs = stmt.executeQuery();

			while( rs.next() )
				_propertyDescriptions.put( rs.getString( 1 ), rs.getString( 2 ) );
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * The text for the key from DBConnectionViewerResourceBundle for the default locale, as
	 * stored ('&' and {0} kept); a key that has no entry is returned as its own text.
	 */
	static String getI18NMessage( String key )
	{
		try
		{
			return ResourceBundle.getBundle( DBConnectionViewerResourceBundle.class.getName() ).getString( key );
		}
		catch( MissingResourceException e )
		{
			return key;
		}
	}

	/**
	 * How often the connections are refreshed, in milliseconds; 0 means never.
	 */
	void setRefreshRate( int millis )
	{
		_refreshRate = millis;
	}

	/**
	 * Each connection property name with its description.
	 */
	Map<String,String> _propertyDescriptions = new HashMap<String,String>();
	int _refreshRate;
}
