/*
 * English message table looked up by key; it is the base bundle that locale variants such as
 * DBConnectionViewerResourceBundle_de fall back to for any key they lack.
 */
package com.sybase.asa.connectionViewer;

import java.util.ListResourceBundle;

public class DBConnectionViewerResourceBundle extends ListResourceBundle
{
	public Object[][] getContents( )
	{
		return contents;
	}

	/**
	 * A {0} marks where SybMessageFormat.format inserts an argument, such as the file name that
	 * store passes for customizer.property.error. Keys ending in _Mac are separate entries for the
	 * same item on macOS.
	 */
	static final Object[][] contents =
	{
		{"dbconnectionviewer.connectionViewer", "Connection Viewer"},
		{"dbconnectionviewer.databaseName", "Database name"},
		{"customizer.property.error", "Unable to write to the file:\n{0}\n\nProperty changes will not be saved."},
		{"customizer.property.error.title", "Error Saving Properties"},

		{"dbconnectionviewer.disconnectSelectedConnectionMenuItem", "&Drop Connection"},

		{"dbconnectionviewer.customizeMenuItem", "&Options..."},
		{"dbconnectionviewer.customizeMenuItem_Mac", "Preferences..."},

		{"customizer.display", "Display"},
		{"customizer.propertyName", "Property Name"},
		{"customizer.propertyDescription", "Property Description"},
		{"customizer.select", "&Select which connection properties to display:"},
		{"customizer.refreshRate", "&Refresh rate:"},
		{"customizer.refreshRateTip", "How often should the connection data be refreshed?  Use zero for never."},
		{"customizer.seconds", "seconds"},

		{"dbconnectionviewer.propPerSecond", " (per second)"},
		{"dbconnectionviewer.propTotal", " (total)"},
		
	    {"ERR_YOU_DONT_HAVE_PERMISSION", "You don't have permission to do that.\n\nYou need the following system privilege:\n{0}."},
        {"ERR_YOU_NEED_DBA_TO_DROP_CONNECTION", "You need DBA authority to drop connections."},

	    {"ERR_DONT_HAVE_PERMISSIONS_TO_VIEW_CONNECTIONS", "You do not have permission to view connections. Click here for details."},
	    {"ERR_PERMISSIONS_TO_VIEW_CONNECTIONS", "You need one of the following permissions to view connections:\n\nDROP CONNECTION\nMONITOR\nSERVEROPERATOR"},

	};
}
