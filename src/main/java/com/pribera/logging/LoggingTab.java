/*
 * Declares what a tab must provide: it takes operations and a filter, supplies its name, component
 * and default table, reacts to its menu item, copies, selects all, searches and selects hits.
 */
package com.pribera.logging;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;

interface LoggingTab {
	
	void setOperations(Operations operations);
	
	String getName();
	
	JComponent getComponent();
	
	void menuItemShown(JMenu menuEdit, JMenuItem menuItemTab, String menuItemTabLabel);
	
	void menuItemClicked(JMenuItem menuItemTab, String menuItemTabLabel);

	void copy();
	
	void selectAll();
	
	void setFilter(ParsedFilter filter);

	SearchHit[] search(String searchString);
	
	void selectSearchHit(SearchHit searchHit);
	
	JTable getDefaultTable();
	
}
