/*
 * Stand-in for the maker's com.sybase.util.Platform, which cannot be had: own code written from
 * its callers in this project.
 */
package com.sybase.util;

import java.io.File;

/** Facts about the platform the program runs on. */
public class Platform {
	public static boolean isMacOS() {
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	/**
	 * The folder for the user's configuration files, ending with a separator: the user's home, or
	 * the folder that the system property profiler.configDir names. The argument names a
	 * sub-folder; null means none.
	 */
	public static String getUserConfigurationDirectory(String subFolder) {
		String dir = System.getProperty("profiler.configDir", System.getProperty("user.home"));
		if (subFolder != null) {
			dir = new File(dir, subFolder).getPath();
		}
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
