/*
 * Tests the Statements tab, which groups executions into profiles by their statement text with its
 * literal values dropped, so statements that differ only in values or spacing share one row. The
 * expected rows show each profile's mean and maximum execution time, its mean and maximum blocked
 * time, and its count of executions. A running execution is counted but not timed until it ends.
 * The tests build sessions live or from a recorded file, wait for the listener events, and read
 * the profiles and executions tables. They also check filtering, how the selection behaves as rows
 * re-sort by count, and what Copy puts on the clipboard.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.pribera.logging.ServerLogWindowTest.field;
import static com.pribera.logging.ServerLogWindowTest.menuItem;
import static com.pribera.logging.ServerLogWindowTest.onEDT;
import static com.pribera.logging.ServerLogWindowTest.waitFor;

import com.sybase.asa.logon.ASAConnectionInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Statements tab gets its data as the window hands it on: through Operations' listener events,
 * which arrive on the event dispatch thread up to a second after the operations.
 */
@Timeout(60)
class SQLTabTest {
    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    // Model columns of the profiles and the executions tables.
    private static final int STATEMENT = 0;
    /**
     * Column of the executions table holding an execution's time.
     */
    private static final int EXECUTION_TIME = 2;
    /**
     * The statement text the live session's two executions share once their values are dropped.
     */
    private static final String PROFILE = "select a from t where id =";

    @TempDir
    File dir;

    private static ExecuteStatementOperation execute(Operations ops, int connection, long start, long end, String sql) {
        ExecuteStatementOperation op = new ExecuteStatementOperation(ops, start, sql);
        ops.addOperation(connection, op);
        // An end of 0 leaves the execution running.
        if (end != 0) {
            ops.setEndTime(connection, op, end);
        }
        return op;
    }

    /** Waits until the pending listener events have been delivered. */
    private static void waitForEvents() throws Exception {
        // The sleep outlasts the delay of up to a second before events are sent; the empty
        // invokeAndWait then returns only after all work queued before it on the event dispatch
        // thread has run.
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Searches the model rather than the view, so the view's sort order does not affect which row
     * is found; null when no row has the statement.
     */
    private static Object[] row(JTable table, String statement) {
        for (int r = 0; r < table.getModel().getRowCount(); r++) {
            if (statement.equals(table.getModel().getValueAt(r, STATEMENT))) {
                Object[] values = new Object[table.getModel().getColumnCount()];
                for (int c = 0; c < values.length; c++) {
                    values[c] = table.getModel().getValueAt(r, c);
                }
                return values;
            }
        }
        return null;
    }

    /**
     * assertArrayEquals compares with equals, where an Integer never equals a Long, so the literal
     * ints are turned into Long; strings and nulls pass through unchanged.
     */
    private static Object[] longs(Object... values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] instanceof Integer ? Long.valueOf((Integer) values[i]) : values[i];
        }
        return values;
    }

    /**
     * Renders the cell through the table's own renderer to get the text a user sees, such as the
     * so-far message, not the raw value.
     */
    private static String cellText(JTable table, int row, int column) throws Exception {
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = ((JLabel) table.getCellRenderer(row, column)
            .getTableCellRendererComponent(table, table.getValueAt(row, column), false, false, row, column)).getText());
        return text[0];
    }

    /**
     * Set by the tests and by startLiveSession, and released by closeWindow after each test.
     */
    private ServerLogWindow _window;
    private Operations _ops;
    private SQLTab _tab;
    private ExecuteStatementOperation _running;

    /**
     * A live session: connection 1 has run "select a from t where id = 1" for 100 ms, and
     * connection 2 runs the same statement with another value, started at 1200.
     */
    private void startLiveSession() throws Exception {
        System.setProperty("profiler.configDir", dir.toString());
        _ops = new Operations(true);
        _ops.open(new File(dir, "live.sqlap"), null);
        SwingUtilities.invokeAndWait(() -> {
            _window = ServerLogWindow.open((ASAConnectionInfo) null);
            // This tab listens to the live _ops, apart from the window's own Statements tab.
            _tab = new SQLTab(_window, _ops);
        });
        execute(_ops, 1, 1000, 1100, "select a from t where id = 1");
        _running = execute(_ops, 2, 1200, 0, "select a from t where id = 2");
        waitForEvents();
    }

    @AfterEach
    void closeWindow() throws Exception {
        // Every test sets _window, but only the live session sets _ops.
        SwingUtilities.invokeAndWait(() -> _window.close());
        if (_ops != null) {
            _ops.close();
        }
    }

    @Test
    void openedSessionGroupsStatementsOfAllConnectionsIntoProfiles() throws Exception {
        System.setProperty("profiler.configDir", dir.toString());
        File file = new File(dir, "session.sqlap");
        Operations ops = new Operations(true);
        ops.open(file, null);
        execute(ops, 1, 1000, 1100, "select * from t1 where name = 'x'");
        // Differs from the first statement only in spacing, line break and literal, so both are
        // expected to land in one profile.
        ExecuteStatementOperation blocked = new ExecuteStatementOperation(ops, 1200, "select *  from t1\n where name = 'yy'");
        ops.addOperation(2, blocked);
        // The blocking interval starts at 1250 and is closed directly at 1350, giving 100 ms
        // blocked.
        blocked.addBlockingInterval(1250, 1, 'T', 5, -1);
        blocked.getCurrentBlockingInterval().endTime = 1350;
        ops.setEndTime(2, blocked, 1500);
        execute(ops, 1, 1600, 1610, "update t1 set a = 1");
        // The file is closed before the window opens it.
        ops.close();

        SwingUtilities.invokeAndWait(() -> _window = ServerLogWindow.open(file));
        SQLTab tab = (SQLTab) field(_window, "_sqlTab");
        waitForEvents();
        JTable profiles = tab.getDefaultTable();
        assertEquals(2, profiles.getModel().getRowCount());
        // The executions took 100 ms (1000 to 1100) and 300 ms (1200 to 1500): mean 200, maximum
        // 300. Blocked times of 0 and 100 give 50 and 100, and the count is 2.
        assertArrayEquals(longs("select * from t1 where name =", 200, 50, 2, 300, 100),
            row(profiles, "select * from t1 where name ="));
        assertArrayEquals(longs("update t1 set a =", 10, 0, 1, 10, 0), row(profiles, "update t1 set a ="));
    }

    @Test
    void runningExecutionIsCountedSoFarAndTimedWhenItEnds() throws Exception {
        startLiveSession();
        JTable profiles = _tab.getDefaultTable();
        // Both executions are counted, but the times come only from the finished 100 ms one.
        assertArrayEquals(longs(PROFILE, 100, 0, 2, 100, 0), row(profiles, PROFILE));
        SwingUtilities.invokeAndWait(() -> profiles.setRowSelectionInterval(0, 0));
        JTable executions = (JTable) field(_tab, "_executionsTable");
        assertEquals(2, executions.getRowCount());
        // The running execution's cell holds its elapsed time so far, and the renderer wraps it in
        // the so-far message.
        String soFar = Operation.formatElapsedTime((Long) executions.getValueAt(1, EXECUTION_TIME));
        assertEquals(BUNDLE.get("SQL_TAB_ELAPSED_TIME_SO_FAR", soFar), cellText(executions, 1, EXECUTION_TIME));

        // Ending at 1500 makes the second execution 300 ms, so the mean becomes 200 and the
        // maximum 300.
        _ops.setEndTime(2, _running, 1500);
        waitForEvents();
        assertArrayEquals(longs(PROFILE, 200, 0, 2, 300, 0), row(profiles, PROFILE));
        assertEquals(Operation.formatElapsedTime(300), cellText(executions, 1, EXECUTION_TIME));
    }

    @Test
    void filterDecidesWhichExecutionsAreCounted() throws Exception {
        startLiveSession();
        JTable profiles = _tab.getDefaultTable();
        SwingUtilities.invokeAndWait(() -> _tab.setFilter(new ParsedFilter("connection=1")));
        // Connection 2's running execution fails connection=1, so only the 100 ms execution is
        // counted.
        assertArrayEquals(longs(PROFILE, 100, 0, 1, 100, 0), row(profiles, PROFILE));

        // Only the running execution passes; once it has ended it no longer does.
        SwingUtilities.invokeAndWait(() -> _tab.setFilter(new ParsedFilter("state=running")));
        // The one execution that passes has no time yet, so every timed column is null while the
        // count is 1.
        assertArrayEquals(longs(PROFILE, null, null, 1, null, null), row(profiles, PROFILE));
        _ops.setEndTime(2, _running, 1500);
        waitForEvents();
        // Once it has ended it fails state=running, and the profile has no executions left to
        // show.
        assertEquals(0, profiles.getRowCount());

        // Clearing the filter counts both executions again.
        SwingUtilities.invokeAndWait(() -> _tab.setFilter(null));
        assertArrayEquals(longs(PROFILE, 200, 0, 2, 300, 0), row(profiles, PROFILE));
    }

    @Test
    void newExecutionsThatMoveTheSelectedProfileAddToItsExecutionsOnce() throws Exception {
        startLiveSession();
        JTable profiles = _tab.getDefaultTable();
        execute(_ops, 1, 2000, 2010, "update u set b = 1");
        // The update profile has one execution, so it sits at row 1, below the select profile with
        // two.
        waitForEvents();
        SwingUtilities.invokeAndWait(() -> profiles.setRowSelectionInterval(1, 1));

        // Two more executions put the profile first in the Count order.
        execute(_ops, 1, 2100, 2110, "update u set b = 2");
        execute(_ops, 2, 2200, 2210, "update u set b = 3");
        waitForEvents();
        JTable executions = (JTable) field(_tab, "_executionsTable");
        // With three executions, the update profile re-sorts to row 0, and the selection moves
        // with it.
        assertEquals(0, (int) onEDT(() -> profiles.getSelectedRow()));
        assertEquals("update u set b =", onEDT(() -> profiles.getValueAt(0, STATEMENT)));
        // Each of the update profile's three executions is listed once.
        assertEquals(3, (int) onEDT(() -> executions.getRowCount()));
        assertEquals("update u set b = 3", onEDT(() -> executions.getValueAt(2, STATEMENT)));

        // With all rows selected, the executions shown stay those of the profile as another one moves up.
        SwingUtilities.invokeAndWait(() -> profiles.selectAll());
        execute(_ops, 1, 2300, 2310, "select a from t where id = 3");
        execute(_ops, 2, 2400, 2410, "select a from t where id = 4");
        waitForEvents();
        // With four executions, the select profile is now first, but the executions table still
        // shows the update profile's three.
        assertEquals(PROFILE, onEDT(() -> profiles.getValueAt(0, STATEMENT)));
        assertEquals(3, (int) onEDT(() -> executions.getRowCount()));
        assertEquals("update u set b = 3", onEDT(() -> executions.getValueAt(2, STATEMENT)));
    }

    @Test
    void editSelectAllThenCopyPutsTheShownTextOfTheFocusedTableOnTheClipboard() throws Exception {
        System.setProperty("profiler.configDir", dir.toString());
        File file = ServerLogWindowTest.record(dir, "session.sqlap");
        _window = onEDT(() -> ServerLogWindow.open(file));
        JTable profiles = ServerLogWindowTest.find(_window, SQLTab.class).getDefaultTable();
        // Waits until the recorded session's two profiles have arrived.
        waitFor(() -> profiles.getRowCount() == 2);
        onEDT(() -> {
            menuItem(_window, "VIEW_SQL_MENU").doClick();
            menuItem(_window, "SELECT_ALL_MENU").doClick();
            menuItem(_window, "COPY_MENU").doClick();
            return null;
        });
        // Each copied row is the cells' shown text joined by tabs and ended by a newline; times
        // appear as formatted, such as 30 ms.
        assertEquals("select * from orders\t30 ms\t0 ms\t1\t30 ms\t0 ms\n"
                + "update customers set name =\t30 ms\t0 ms\t1\t30 ms\t0 ms\n",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // The execution clicked, then Edit > Copy clicked: the open menu holds the focus meanwhile.
        JTable executions = (JTable) field(ServerLogWindowTest.find(_window, SQLTab.class), "_executionsTable");
        JMenuItem copy = menuItem(_window, "COPY_MENU");
        // Real mouse input moves the focus as a user's clicks would; the delay spaces out the
        // events.
        Robot robot = new Robot();
        robot.setAutoDelay(100);
        click(robot, executions, onEDT(() -> executions.getCellRect(0, 0, false)));
        waitFor(() -> executions.isFocusOwner());
        // The invoker of Copy's popup is the Edit menu, and clicking it opens the menu.
        click(robot, (JComponent) ((JPopupMenu) copy.getParent()).getInvoker(), null);
        waitFor(() -> copy.isShowing());
        click(robot, copy, null);
        waitFor(() -> !copy.isShowing());
        robot.waitForIdle();
        StringBuilder shown = new StringBuilder();
        // The expected text is row 0 of the executions table as rendered, since the click selected
        // that row.
        for (int c = 0; c < executions.getColumnCount(); c++) {
            shown.append(c == 0 ? "" : "\t").append(cellText(executions, 0, c));
        }
        assertEquals(shown.append('\n').toString(),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /** Clicks the middle of {@code area} of {@code component}, or of all of it. */
    private static void click(Robot robot, JComponent component, Rectangle area) throws Exception {
        // Without an area, the whole component is used, measured from its own top-left corner.
        Rectangle r = area != null ? area : new Rectangle(component.getSize());
        Point p = onEDT(() -> component.getLocationOnScreen());
        // The screen point is the component's screen position plus the centre of the area.
        robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
}
