/*
 * Checks that Preferences values come back after a save and a fresh load, and that change
 * listeners hear each real change. The first test points profiler.configDir at a temporary
 * directory, sets one value of each kind, saves, and then reads everything back through reflection
 * from a second copy of the class. Because that copy is loaded by its own class loader, none of
 * the first copy's static state can carry over. The second test records each notification as
 * key:old->new.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {
	@TempDir
	Path configDir;

	/** Calls a static method of Preferences as loaded by a fresh class loader, like a new start of the program. */
	private static Object call(ClassLoader loader, String method, Object... args) throws Exception {
		// Takes the first declared method with the given name and argument count; invoke unboxes
		// the arguments and boxes the result, so an int comes back as Integer.
		for (Method m : loader.loadClass("com.pribera.logging.Preferences").getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	void valuesSurviveSaveAndLoad() throws Exception {
		// Kept so the finally block can restore the property for later tests in the same JVM.
		String oldDir = System.getProperty("profiler.configDir");
		System.setProperty("profiler.configDir", configDir.toString());
		try {
			Preferences.setInteger("toolbarDividerLocation", 321);
			Preferences.setBoolean("stopProfilingBeforeDisconnecting", false);
			Preferences.setString("redHighlightingRule", "state=failed");
			Preferences.setRectangle("windowPosition", new Rectangle(1, 2, 300, 400));
			Preferences.setFolder("lastFileOpenFolder", configDir.toFile());
			Preferences.getMRUList("mruFilterExpressions").addItem("a");
			Preferences.getMRUList("mruFilterExpressions").addItem("b");
			// Adding a again is expected to leave the list as a, b rather than growing to three
			// items.
			Preferences.getMRUList("mruFilterExpressions").addItem("a");
			Preferences.getMRUFileList("mruLogFiles").addFile(new File(configDir.toFile(), "x.sqlap"));
			Preferences.save();

			// The location holding the compiled Preferences class.
			URL classes = Preferences.class.getProtectionDomain().getCodeSource().getLocation();
			// With the platform loader as parent, the application loader is not consulted, so
			// Preferences and its static fields are loaded anew, as at a new start.
			try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
				call(loader, "load");
				assertEquals(321, call(loader, "getInteger", "toolbarDividerLocation"));
				assertEquals(false, call(loader, "getBoolean", "stopProfilingBeforeDisconnecting"));
				assertEquals("state=failed", call(loader, "getString", "redHighlightingRule"));
				assertEquals(new Rectangle(1, 2, 300, 400), call(loader, "getRectangle", "windowPosition"));
				// The folder comes back in absolute form.
				assertEquals(configDir.toFile().getAbsoluteFile(), call(loader, "getFolder", "lastFileOpenFolder"));
				Object mru = call(loader, "getMRUList", "mruFilterExpressions");
				Method items = mru.getClass().getDeclaredMethod("getItemVector");
				items.setAccessible(true);
				assertEquals(new Vector<String>(Arrays.asList("a", "b")), items.invoke(mru));
				Object files = call(loader, "getMRUFileList", "mruLogFiles");
				Method file = files.getClass().getDeclaredMethod("getFile", int.class);
				file.setAccessible(true);
				assertEquals(new File(configDir.toFile(), "x.sqlap").getAbsolutePath(), file.invoke(files, 0));
				// Absent keys give the documented "none" values.
				assertEquals(-1, call(loader, "getInteger", "noSuchKey"));
				assertNull(call(loader, "getRectangle", "noSuchKey"));
			}
		} finally {
			if (oldDir == null)
				System.clearProperty("profiler.configDir");
			else
				System.setProperty("profiler.configDir", oldDir);
		}
	}

	@Test
	void listenersHearEachChange() {
		List<String> heard = new ArrayList<String>();
		// The listener is added to the static Preferences and never removed.
		Preferences.addPreferenceChangeListener((key, oldValue, newValue) -> heard.add(key + ":" + oldValue + "->" + newValue));
		Preferences.setString("purpleHighlightingRule", "user=dba");
		// Setting the same value again is expected not to notify, so it adds nothing to heard.
		Preferences.setString("purpleHighlightingRule", "user=dba");
		Preferences.setString("purpleHighlightingRule", null);
		Preferences.setInteger("windowState", 6);
		// windowState's old value is 0 because nothing in this test set it first.
		assertEquals(Arrays.asList("purpleHighlightingRule:null->user=dba", "purpleHighlightingRule:user=dba->null",
				"windowState:0->6"), heard);
	}
}
