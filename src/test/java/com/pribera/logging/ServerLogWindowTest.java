/*
 * Tests ServerLogWindow on saved session files: opening one, the filter field, Save As with the
 * Recent menu, and Close. The static helpers here are shared with the live and tools tests: onEDT
 * runs code on the event thread and returns its result, waitFor polls a condition there, find,
 * button and menuItem locate Swing components, field reads a private field, and record writes a
 * small session file. Modal dialogs are handled by queuing answer before the call that shows them,
 * since that call blocks until the dialog closes. Each test opens its window on the event thread
 * and then polls the Operations table until the file has loaded.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.util.MRUSearchField;

/**
 * The window's own jobs on saved files: open, the filter field, Save As with Recent, Close.
 */
@Timeout(60)
class ServerLogWindowTest extends ServerLogWindowFixture {
    /**
     * Titles and messages are compared with what this bundle formats, not with fixed text.
     */
    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    /**
     * Uses invokeAndWait, so it returns only after the callable ran and it must not be called on
     * the event thread itself. A checked exception from the callable comes back wrapped in a
     * RuntimeException inside invokeAndWait's own exception.
     */
    static <T> T onEDT(Callable<T> callable) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The cast is not checked at run time; a wrong T shows up as a ClassCastException where
        // the caller uses the value.
        @SuppressWarnings("unchecked")
        T t = (T)result[0];
        return t;
    }

    /**
     * Polls the condition on the event thread every 50 ms for up to 10 seconds and returns without
     * failing when time runs out, so callers assert the condition afterwards; a null result would
     * fail on unboxing.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!ServerLogWindowTest.<Boolean>onEDT(condition) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /** The value of the object's private field, of the object's own class. */
    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Depth first in component order, returning the first match; the container itself is not
     * tested, and null comes back when nothing matches.
     */
    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            T found = type.isInstance(c) ? type.cast(c) : (c instanceof Container) ? find((Container)c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Answers modal dialogs from inside their modal wait, as the user would: each showing window
     * is handed to the answer until the answer returns true.
     */
    static void answer(Predicate<Window> answer) {
        // Queued with invokeLater, so it runs on the event thread; a modal dialog keeps
        // dispatching events while its show call blocks, so this runs from inside that wait. Only
        // showing windows are tested, in Window.getWindows order, and the first true return ends
        // the polling; an answer that never returns true keeps polling until the test times out.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && answer.test(w)) {
                        return;
                    }
                }
                // Requeued rather than looped, so the event thread can go on showing and laying
                // out the dialog between passes.
                SwingUtilities.invokeLater(this);
            }
        });
    }

    /** The button of the container with the text, its mnemonic's & left out. */
    static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            // Only the wanted text loses its ampersands: "&OK" from the bundle matches a button
            // whose text is "OK".
            AbstractButton found = (c instanceof AbstractButton && text.replace("&", "").equals(((AbstractButton)c).getText())) ? (AbstractButton)c
                    : (c instanceof Container) ? button((Container)c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static JMenuItem menuItem(ServerLogWindow window, String name) {
        // Matched by component name, not text, and only among the direct components of each
        // top-level menu; a submenu such as Recent is found as the JMenu itself. A match that is
        // not a JMenuItem would fail the cast.
        for (int i = 0; i < window.getJMenuBar().getMenuCount(); ++i) {
            for (Component c : window.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (name.equals(c.getName())) {
                    return (JMenuItem)c;
                }
            }
        }
        return null;
    }

    private JTable operationsTable() {
        // The first OperationsTab found in the window; this throws if the window has none.
        return find(_window, OperationsTab.class).getDefaultTable();
    }

    /** A session of one connection with two statements. */
    static File record(File dir, String name) throws Exception {
        // Writes connection 1: a connect by alice at t, ended 10 ms later, then two statements,
        // giving three operations and three rows. t is bumped before each statement, so with t0
        // the starting time they run from t0+100 to t0+130 and from t0+200 to t0+230.
        File file = new File(dir, name);
        Operations ops = new Operations(true);
        ops.open(file, null);
        // Set a minute back, so every recorded start and end lies in the past.
        long t = System.currentTimeMillis() - 60000;
        ConnectOperation connect = new ConnectOperation(ops, t);
        ops.addOperation(1, connect);
        connect.setUser("alice");
        ops.setEndTime(1, connect, t + 10);
        for (String sql : new String[] {"select * from orders", "update customers set name = 'x'"}) {
            ExecuteStatementOperation op = new ExecuteStatementOperation(ops, t += 100, sql);
            ops.addOperation(1, op);
            ops.setEndTime(1, op, t + 30);
        }
        ops.close();
        return file;
    }

    @Test
    void openedFileGivesTheTitleAndAnEmptyFileOpensToo() throws Exception {
        File file = record(dir, "session.sqlap");
        _window = onEDT(() -> ServerLogWindow.open(file));
        assertEquals(BUNDLE.get("OPEN_FILE_WINDOW_TITLE", "session.sqlap"), _window.getTitle());
        // Three rows: the connect and the two statements.
        waitFor(() -> operationsTable().getRowCount() == 3);
        assertEquals(3, (int)onEDT(() -> operationsTable().getRowCount()));

        // A zero-length file holds no operations yet; its progress dialog closes by itself.
        File empty = new File(dir, "empty.sqlap");
        empty.createNewFile();
        // Disposing and reopening in one event-thread call leaves _window on the new window, which
        // the fixture disposes.
        onEDT(() -> { _window.dispose(); _window = ServerLogWindow.open(empty); return null; });
        assertEquals(BUNDLE.get("OPEN_FILE_WINDOW_TITLE", "empty.sqlap"), _window.getTitle());
    }

    @Test
    void typingInTheFilterFieldNarrowsTheTabs() throws Exception {
        File file = record(dir, "session.sqlap");
        _window = onEDT(() -> ServerLogWindow.open(file));
        waitFor(() -> operationsTable().getRowCount() == 3);
        // The text field inside the MRUSearchField, where the user types.
        JTextField field = find(find(_window, MRUSearchField.class), JTextField.class);

        // Typing applies the filter once the keys pause.
        onEDT(() -> { field.setText("orders"); return null; });
        // Only "select * from orders" contains "orders", so the Operations table and the SQL table
        // both narrow to one row.
        waitFor(() -> operationsTable().getRowCount() == 1);
        assertEquals(1, (int)onEDT(() -> operationsTable().getRowCount()));
        assertEquals(1, (int)onEDT(() -> find(_window, SQLTab.class).getDefaultTable().getRowCount()));
    }

    @Test
    void saveAsWritesACopyThatRecentOpensAgain() throws Exception {
        File file = record(dir, "session.sqlap");
        File copy = new File(dir, "copy.sqlap");
        _window = onEDT(() -> ServerLogWindow.open(file));
        JMenuItem saveAs = menuItem(_window, "SAVE_AS_MENU");
        // Save As is clicked only once it has been enabled.
        waitFor(() -> saveAs.isEnabled());

        // The chooser is answered inside its modal wait, as the user would; the extension is added.
        onEDT(() -> {
            // Queued in the same event-thread task just before the click, so it first runs inside
            // the chooser's modal wait.
            answer(w -> {
                JFileChooser chooser = find(w, JFileChooser.class);
                if (chooser != null) {
                    // Chosen without an extension; the saved file is expected as copy.sqlap.
                    chooser.setSelectedFile(new File(dir, "copy"));
                    chooser.approveSelection();
                }
                return chooser != null;
            });
            saveAs.doClick();
            return null;
        });
        // The copy must match the original byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));

        JMenu recent = (JMenu)menuItem(_window, "RECENT_MENU");
        // The Recent menu is selected before its first item is read; that item should be the copy,
        // with its canonical path as tooltip.
        JMenuItem first = onEDT(() -> { recent.setSelected(true); return recent.getItem(0); });
        assertEquals(copy.getCanonicalPath(), first.getToolTipText());
        // Opening from Recent reuses this window, so its title changes to the copy's name.
        onEDT(() -> { first.doClick(); return null; });
        assertEquals(BUNDLE.get("OPEN_FILE_WINDOW_TITLE", "copy.sqlap"), _window.getTitle());
        waitFor(() -> operationsTable().getRowCount() == 3);
        assertEquals(3, (int)onEDT(() -> operationsTable().getRowCount()));
    }

    @Test
    void saveAsOntoTheOpenFileUnderAnotherSpellingIsRefused() throws Exception {
        File file = record(dir, "session.sqlap");
        // Kept so the test can show that the refused Save As left the file unchanged.
        byte[] saved = Files.readAllBytes(file.toPath());
        _window = onEDT(() -> ServerLogWindow.open(file));
        JMenuItem saveAs = menuItem(_window, "SAVE_AS_MENU");
        waitFor(() -> saveAs.isEnabled());

        // The chooser gets the open file through "."; the refusal is read and closed, and the
        // chooser, shown again, is cancelled.
        String[] message = new String[1];
        onEDT(() -> {
            answer(w -> {
                JFileChooser chooser = find(w, JFileChooser.class);
                JOptionPane pane = find(w, JOptionPane.class);
                // message[0] still null marks the first pass. dir/./session.sqlap is spelled
                // differently from the open file's path but names the same file.
                if (chooser != null && message[0] == null) {
                    chooser.setSelectedFile(new File(new File(dir, "."), "session.sqlap"));
                    chooser.approveSelection();
                } else if (pane != null) {
                    // The refusal's text is kept and OK closes the box; the chooser then shows
                    // again and the next branch cancels it.
                    message[0] = pane.getMessage().toString();
                    pane.setValue(JOptionPane.OK_OPTION);
                } else if (chooser != null) {
                    chooser.cancelSelection();
                    return true;
                }
                // False while neither has shown, or after answering the refusal, so the polling
                // goes on.
                return false;
            });
            saveAs.doClick();
            return null;
        });
        assertEquals(BUNDLE.get("ERR_CANT_SAVE_FILE_TO_ITSELF"), message[0]);
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }

    @Test
    void closeDisposesTheWindowAndStopsTheRunningFilterTimer() throws Exception {
        // A window with no connection, so only the filter is at work.
        _window = onEDT(() -> ServerLogWindow.open((ASAConnectionInfo)null));
        onEDT(() -> {
            // A filter on the running state should leave _filterUpdateTimer running; the field is
            // private, so it is read by reflection below.
            find(_window, MRUSearchField.class).setText(ParsedFilter.STATE_KEYWORD + "=" + BUNDLE.get("FILTER_KEYWORD_RUNNING"));
            return null;
        });
        Timer timer = (Timer)field(_window, "_filterUpdateTimer");
        assertTrue(timer.isRunning());

        // close reports true when the window closed; afterwards it is no longer displayable and
        // the timer has stopped.
        assertTrue((boolean)onEDT(() -> _window.close()));
        assertFalse(_window.isDisplayable());
        assertFalse(timer.isRunning());
    }
}
