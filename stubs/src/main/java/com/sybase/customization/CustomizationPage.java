/*
 * Stand-in for the maker's customization framework (com.sybase.customization.CustomizationPage),
 * which cannot be had: the interface of a page that a host program's Options dialog shows, with
 * the methods its implementing page in this project defines.
 */
package com.sybase.customization;

import java.awt.Component;

/** A page of a host's Options dialog. */
public interface CustomizationPage {
	/** Fills the page from the saved settings; called each time before the page is shown. */
	void initialize();

	/** Called on OK; false keeps the dialog open. */
	boolean validateChanges();

	/** The page's title. */
	String getTitle();

	/** Called when the dialog closes. */
	void destroy();

	/** Called from the dialog's Help button. */
	void showHelp();

	/** The page itself. */
	Component getComponent();
}
