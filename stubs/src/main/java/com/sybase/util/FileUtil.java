/*
 * Stand-in for the maker's com.sybase.util.FileUtil, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** File helpers. */
public class FileUtil {
	/**
	 * Creates a new empty file in the temporary folder that only the user may read and write (on
	 * POSIX systems Files.createTempFile gives it the permissions rw-------). A null suffix means
	 * ".tmp".
	 */
	public static File createSecureTempFile(String prefix, String suffix) throws IOException {
		return Files.createTempFile(prefix, suffix).toFile();
	}
}
