package com.sybase.asa.connectionViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

class DBConnectionViewerCustomizationPageTest {
	@TempDir
	static Path configDir;

	/** The row of the property in the page's table. */
	private static int row(DBConnectionViewerCustomizationPage page, String name) {
		// Column 1 holds the property names; column 0 holds the check boxes read and set below.
		for (int x = 0; x < page._propertyTable.getRowCount(); ++x)
			if (page._propertyTable.getValueAt(x, 1).equals(name))
				return x;
		// A name missing from the table fails the test, with that name as the message.
		throw new AssertionError(name);
	}

	@Test
	void editsOnThePageAreStoredAndLoaded() throws Exception {
		String oldDir = System.getProperty("profiler.configDir");
		System.setProperty("profiler.configDir", configDir.toString());
		try {
			edit();
		} finally {
			// Clears the property when it was unset, since System.setProperty rejects a null
			// value.
			if (oldDir == null)
				System.clearProperty("profiler.configDir");
			else
				System.setProperty("profiler.configDir", oldDir);
		}
	}

	/** Loads a settings file, edits it on the page as a host shows it and stores it. */
	private static void edit() throws Exception {
		Properties saved = new Properties();
		saved.setProperty("connectionProperties", "Name,UserID");
		saved.setProperty("refreshRate", "2000");
		try (FileOutputStream out = new FileOutputStream(configDir.resolve(".DBConnectionViewer17").toFile())) {
			saved.store(out, null);
		}

		// Port 0 lets the server pick a free port, which getPort reads back.
		StandinServer server = StandinServer.start(0, configDir.toFile());
		DBConnectionViewer viewer;
		try (Connection connection = DriverManager.getConnection("jdbc:standin://localhost:" + server.getPort() + "/demo", "DBA", "sql")) {
			viewer = new DBConnectionViewer(connection);
		} finally {
			server.close();
		}
		DBConnectionViewerProperties.load();
		DBConnectionViewerCustomizationPage page = new DBConnectionViewerCustomizationPage(viewer);
		page.initialize();

		assertEquals(Boolean.TRUE, page._propertyTable.getValueAt(row(page, "Name"), 0));
		assertEquals(Boolean.FALSE, page._propertyTable.getValueAt(row(page, "Number"), 0));
		assertEquals("2", page._refreshRate.getText());

		page._propertyTable.setValueAt(Boolean.FALSE, row(page, "Name"), 0);
		page._propertyTable.setValueAt(Boolean.TRUE, row(page, "Number"), 0);
		page._refreshRate.setText("");
		// Empty text holds no integer, so the stored rate becomes 0.
		assertEquals(0, DBConnectionViewerProperties.getRefreshRate());
		page._refreshRate.setText("7");
		// The field is in seconds: the loaded 2000 showed as 2, and 7 becomes 7000 here.
		assertEquals(7000, viewer._refreshRate);
		page.destroy();
		DBConnectionViewerProperties.store();

		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(configDir.resolve(".DBConnectionViewer17").toFile())) {
			stored.load(in);
		}
		// Unchecking Name and checking Number drops Name and puts Number after UserID.
		assertEquals("UserID,Number", stored.getProperty("connectionProperties"));
		assertEquals("7000", stored.getProperty("refreshRate"));
	}
}
