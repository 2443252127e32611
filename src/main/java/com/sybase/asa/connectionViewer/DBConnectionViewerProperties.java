/*
 * Keeps the viewer's per-user settings in static state: an ordered list of connection property
 * names to display and a refresh rate in milliseconds. load reads them once from a properties file
 * in the user's configuration directory under the keys connectionProperties and refreshRate, and
 * falls back to defaults for anything missing or unreadable. Every mutator sets a dirty flag, and
 * store writes the file only when that flag is set. The getters load on first use, while the add,
 * remove, move and contains methods expect load to have run already.
 */
package com.sybase.asa.connectionViewer;

import com.sybase.util.Platform;
import com.sybase.util.SybMessageFormat;
import com.sybase.util.SybOptionPane;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 *  Get/Put the user properties associated with the DBConnectionViewer from/to
 *  a user-specific configuration file (".DBConnectionViewer17").
 */
abstract class DBConnectionViewerProperties
{
	private static final String DEFAULT_PROPERTIES
		= "UserID,dbname,ReqType,LastReqTime,BlockedOn,CommLink,Name";
	private static final int DEFAULT_REFRESH_RATE = 4000;

	private static int _refreshRate;
	private static ArrayList<String> _connectionPropertyList;

	private static final String _propertyFileName =
				Platform.getUserConfigurationDirectory( null ) + ".DBConnectionViewer" + 17;

	// This tracks changes so we don't touch disk unless we need to
	private static boolean _dirty = false;

	private static boolean _loaded = false;

	/** Load properties from the configuration file */
	static void load()
	{
		// _loaded is set before reading, so a missing or unreadable file is not retried and the
		// defaults stay in effect.
		if( _loaded )
			return;
		else
			_loaded = true;

		Properties tmpProperties = new Properties();
		String propDefault = DEFAULT_PROPERTIES;
		_refreshRate = DEFAULT_REFRESH_RATE;

		try( InputStream in = new BufferedInputStream(new FileInputStream( _propertyFileName ) ) )
		{
			tmpProperties.load( in );

			String prop = tmpProperties.getProperty( "connectionProperties" );
			if( prop != null && !prop.isEmpty() )
				propDefault = prop;

			prop = tmpProperties.getProperty( "refreshRate" );
			if( prop != null && !prop.isEmpty() )
			{
				try
				{
					// Integer.decode also accepts hex forms such as 0xFA0; a value that does not
					// parse leaves the 4000 default in place.
					_refreshRate = Integer.decode( prop );
				}
				catch( NumberFormatException e )
				{
				}
			}
		}
		catch( IOException e )
		{
		}

		_connectionPropertyList = new ArrayList<String>();

		StringTokenizer tokenizer = new StringTokenizer( propDefault, "," );

		// Repeated names are kept once, in first-seen order, so "UserID,dbname,UserID" gives
		// [UserID, dbname].
		while( tokenizer.hasMoreTokens() )
		{
			String token = tokenizer.nextToken();

			if( !token.isEmpty() )
			{
				if( !_connectionPropertyList.contains( token ) )
					_connectionPropertyList.add( token );
			}
		}

		// The freshly loaded state matches the file, so there is nothing to write yet.
		_dirty = false;
	}

	/** Store properties to the configuration file */
	static void store()
	{
		if( _dirty )
		{
			// Cleared before writing, so a failed write shows the error dialog once and nothing is
			// retried until the next change.
			_dirty = false;

			FileOutputStream fos = null;

			Properties tmpProperties = new Properties();
			tmpProperties.setProperty( "connectionProperties", propertyListToString() );
			tmpProperties.setProperty( "refreshRate", String.valueOf( _refreshRate ) );

			try
			{
				fos = new FileOutputStream( _propertyFileName );
				tmpProperties.store( fos, "DBConnectionViewer user preferences" );
			}
			catch( IOException ioe )
			{
				Object[] arguments = { _propertyFileName };

				SybOptionPane.showConfirmDialog(  null,
							SybMessageFormat.format(
								DBConnectionViewer.getI18NMessage(
									"customizer.property.error" ),
									arguments ),
							DBConnectionViewer.getI18NMessage(
								"customizer.property.error.title" ),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.ERROR_MESSAGE );
			}
			finally
			{
				if( fos != null )
				{
					try
					{
						fos.close();
					}
					catch( IOException ioe2 )
					{
					}
				}
			}
		}
	}

	static void addConnectionProperty( String prop )
	{
		// A duplicate name is ignored and does not mark the settings dirty.
		if( !_connectionPropertyList.contains( prop ) )
		{
			_connectionPropertyList.add( prop );
			_dirty = true;
		}
	}

	static void removeConnectionProperty( String prop )
	{
		int i;
		if( ( i = _connectionPropertyList.indexOf( prop ) ) > -1 )
		{
			_connectionPropertyList.remove( i );
			_dirty = true;
		}
	}

	static void moveConnectionProperty( int oldIndex, int newIndex )
	{
		try
		{
			// The element is removed first, so newIndex counts positions in the shortened list:
			// moving index 0 of [a, b, c] to 2 gives [b, c, a]. An out-of-range oldIndex leaves
			// the list unchanged.
			String s = _connectionPropertyList.get( oldIndex );

			_connectionPropertyList.remove( oldIndex );
			_connectionPropertyList.add( newIndex, s );

			_dirty = true;
		}
		catch( IndexOutOfBoundsException e )
		{
		}
	}

	private static String propertyListToString()
	{
		StringBuffer ret = new StringBuffer();

		int propertyCount = _connectionPropertyList.size();

		// Joins the names with commas in list order, the format load splits, so [UserID, dbname]
		// gives "UserID,dbname". An empty list writes a value that load treats as absent, so the
		// defaults return on the next load.
		for( int x = 0; x < propertyCount; ++x )
		{
			if( x > 0 )
				ret.append(',');

			ret.append( _connectionPropertyList.get( x ) );
		}

		return ret.toString();
	}

	static boolean containsConnectionProperty( String propName )
	{
		return _connectionPropertyList.indexOf( propName ) != -1;
	}

	static ArrayList<String> getConnectionPropertyList()
	{
		if( !_loaded )
			load();

		// Returns a copy, so callers cannot change the stored list except through the mutators.
		return new ArrayList<String>(_connectionPropertyList);
	}

	static int getRefreshRate()
	{
		if( !_loaded )
			load();

		return _refreshRate;
	}

	static void setRefreshRate( int refreshRate )
	{
		// There is no range check, and the dirty flag is set even when the value is unchanged.
		_refreshRate = refreshRate;
		_dirty = true;
	}
}
