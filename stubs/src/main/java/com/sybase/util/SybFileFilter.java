/*
 * Stand-in for the maker's com.sybase.util.SybFileFilter, which cannot be had: own code written
 * from its callers in this project.
 */
package com.sybase.util;

import java.io.File;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/** Accepts folders and the files with one extension (any case), or all files. */
public class SybFileFilter extends FileFilter {
	private final String _extension;
	private final String _description;

	/** The extension is given without its dot; null accepts all files. */
	public SybFileFilter(String extension, String description) {
		_extension = extension;
		_description = extension == null ? description : description + " (*." + extension + ")";
	}

	public static SybFileFilter getAllFilesFilter() {
		return new SybFileFilter(null, UIManager.getString("FileChooser.acceptAllFileFilterText"));
	}

	@Override
	public boolean accept(File f) {
		if (_extension == null || f.isDirectory())
			return true;
		String name = f.getName();
		int n = name.length() - _extension.length();
		return n > 0 && name.charAt(n - 1) == '.' && name.regionMatches(true, n, _extension, 0, _extension.length());
	}

	@Override
	public String getDescription() {
		return _description;
	}
}
