/*
 * Help topic identifier that the options page passes to the help manager.
 */
package com.sybase.asa.connectionViewer;

interface DBConnectionViewerHelpConstants
{
    static final String HELP_DBCONNECTION_VIEWER_CUSTOMIZATION
        = "HELP_DBCONNECTION_VIEWER_CUSTOMIZATION";
}
