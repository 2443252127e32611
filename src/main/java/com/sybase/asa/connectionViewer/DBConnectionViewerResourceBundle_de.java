/*
 * German messages for the same keys as the base bundle; ResourceBundle picks this class for German
 * locales and falls back to the base bundle for any key missing here.
 */
package com.sybase.asa.connectionViewer;

import java.util.ListResourceBundle;

public class DBConnectionViewerResourceBundle_de extends ListResourceBundle
{
	public Object[][] getContents( )
	{
		return contents;
	}

	/**
	 * Non-ASCII letters are written as Unicode escapes so the source stays plain ASCII. The {0}
	 * placeholders sit in the same messages as in the base bundle, so the callers' format
	 * arguments apply unchanged.
	 */
	static final Object[][] contents =
	{
		{"dbconnectionviewer.connectionViewer", "Verbindungsanzeige"},
		{"dbconnectionviewer.databaseName", "Datenbankname"},
		{"customizer.property.error", "In die folgende Datei kann nicht geschrieben werden:\n{0}\n\n"
										+ "Die \u00c4nderungen an den Eigenschaften werden nicht "
										+ "gespeichert."},
		{"customizer.property.error.title", "Fehler beim Speichern der Eigenschaften"},

		{"dbconnectionviewer.disconnectSelectedConnectionMenuItem", "Verbindung &trennen"},

		{"dbconnectionviewer.customizeMenuItem", "&Optionen..."},
		{"dbconnectionviewer.customizeMenuItem_Mac", "Voreinstellungen..."},

		{"customizer.display", "Anzeige"},
		{"customizer.propertyName", "Eigenschaftsname"},
		{"customizer.propertyDescription", "Eigenschaftsbeschreibung"},

		{"customizer.select", "&Anzuzeigende Verbindungseigenschaften ausw\u00e4hlen:"},
		{"customizer.refreshRate", "A&ktualisierungsrate:"},
		{"customizer.refreshRateTip", "Wie oft sollen die Verbindungsdaten aktualisiert "
									 + "werden? Ziffer 0 f\u00fcr Nie eingeben."},
		{"customizer.seconds", "Sekunden"},

		{"dbconnectionviewer.propPerSecond", "(pro Sek.)"},
		{"dbconnectionviewer.propTotal", "(Summe)"},
		
	    {"ERR_YOU_DONT_HAVE_PERMISSION", "Sie haben f\u00fcr diese Aktion keine Berechtigung.\n\nSie ben\u00f6tigen daf\u00fcr die folgende Systemberechtigung:\n{0}."},
        {"ERR_YOU_NEED_DBA_TO_DROP_CONNECTION", "Sie ben\u00f6tigen die DBA-Berechtigung, um Verbindungen zu l\u00f6schen."},

	    {"ERR_DONT_HAVE_PERMISSIONS_TO_VIEW_CONNECTIONS", "Sie haben keine Berechtigung zum Anzeigen von Verbindungen. Klicken Sie hier, um Details anzuzeigen."},
	    {"ERR_PERMISSIONS_TO_VIEW_CONNECTIONS", "Sie ben\u00f6tigen eine der folgenden Berechtigungen, um Verbindungen anzuzeigen:\n\nDROP CONNECTION\nMONITOR\nSERVEROPERATOR"},
	};
}
