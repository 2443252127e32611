/*
 * Stand-in for the maker's com.sybase.util.SybFileChooser, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * A modal file chooser for opening (flags 17) or saving (flags 18) a file. A name typed without
 * an extension is saved with the default extension.
 */
public class SybFileChooser extends JFileChooser {
	private String _defaultExtension;

	public SybFileChooser(int flags) {
		setDialogType((flags & 3) == 2 ? SAVE_DIALOG : OPEN_DIALOG);
	}

	public void setFilters(SybFileFilter[] filters, int selectedIndex) {
		setAcceptAllFileFilterUsed(false);
		for (SybFileFilter filter : filters)
			addChoosableFileFilter(filter);
		setFileFilter(filters[selectedIndex]);
	}

	/** The extension without its dot. */
	public void setDefaultExtension(String extension) {
		_defaultExtension = extension;
	}

	/**
	 * Shows the chooser in the folder given (the default folder for null); true when the user chose
	 * a file, false on cancel. The last argument is not used; callers pass null.
	 */
	public boolean showDialog(Component parent, File folder, Object unused) {
		setCurrentDirectory(folder);
		if (showDialog(parent, null) != APPROVE_OPTION)
			return false;
		// The canonical file, so that another spelling of a path names the same file.
		File file;
		try {
			file = getSelectedFile().getCanonicalFile();
		} catch (IOException e) {
			file = getSelectedFile().getAbsoluteFile();
		}
		if (getDialogType() == SAVE_DIALOG && _defaultExtension != null && file.getName().indexOf('.') < 0)
			file = new File(file.getPath() + "." + _defaultExtension);
		setSelectedFile(file);
		return true;
	}
}
