package com.pribera.logging;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window tests' own preferences: each test keeps them in its temporary folder, and its window,
 * if it opened one, is disposed after it.
 */
abstract class ServerLogWindowFixture {
    @TempDir
    File dir;

    ServerLogWindow _window;
    private String _oldConfigDir;

    @BeforeEach
    void useTemporaryPreferences() {
        _oldConfigDir = System.getProperty("profiler.configDir");
        System.setProperty("profiler.configDir", dir.getPath() + File.separator);
    }

    @AfterEach
    void disposeWindow() throws Exception {
        if (_window != null) {
            SwingUtilities.invokeAndWait(() -> _window.dispose());
        }
        if (_oldConfigDir == null) {
            System.clearProperty("profiler.configDir");
        } else {
            System.setProperty("profiler.configDir", _oldConfigDir);
        }
    }
}
