/*
 * Tests ServerLogWindow's View, Tools and Help menus and its Analysis tab. The local answer
 * narrows the shared answer to dialogs that hold a component of a given type and hands that
 * component on, ok presses a dialog's default button, and rows reads a table's cells as the user
 * sees them. Sessions come from record, sometimes with more operations appended, from
 * ETDProcessorTest.startProfiling on a StandinServer, or from live connections to such a server.
 * Every menu click is preceded by the queued answer for the dialog it shows.
 */
package com.pribera.logging;

import static com.pribera.logging.ServerLogWindowTest.button;
import static com.pribera.logging.ServerLogWindowTest.field;
import static com.pribera.logging.ServerLogWindowTest.find;
import static com.pribera.logging.ServerLogWindowTest.menuItem;
import static com.pribera.logging.ServerLogWindowTest.onEDT;
import static com.pribera.logging.ServerLogWindowTest.record;
import static com.pribera.logging.ServerLogWindowTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sybase.asa.logon.ASAConnectionInfo;
import com.sybase.util.NumericTextField;

import standin.server.StandinServer;

/**
 * The window's View, Tools and Help menus and the Analysis tab.
 */
@Timeout(60)
class ServerLogWindowToolsTest extends ServerLogWindowFixture {
    /**
     * Texts of menu items, buttons and check boxes are looked up through this bundle.
     */
    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    /**
     * Once a dialog holding a component of the type shows, hands that component to the answer,
     * from inside the modal wait of the dialog.
     */
    private static <T> void answer(Class<T> type, Consumer<T> answer) {
        ServerLogWindowTest.answer(w -> {
            // Only JDialog windows are considered, so the main window's own components never
            // match; the dialog itself counts when it is of the type.
            T found = (w instanceof JDialog) ? (type.isInstance(w) ? type.cast(w) : find(w, type)) : null;
            if (found != null) {
                answer.accept(found);
            }
            return found != null;
        });
    }

    /** Presses the default button, OK, of the dialog that holds the component. */
    private static void ok(Component c) {
        ((JDialog)(c instanceof JDialog ? c : SwingUtilities.getWindowAncestor(c))).getRootPane().getDefaultButton().doClick();
    }

    /** The shown text of the table's rows, cell after cell. */
    private static List<List<String>> rows(JTable table) {
        // Rows and columns in view order, as rendered.
        List<List<String>> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); ++row) {
            List<String> cells = new ArrayList<>();
            for (int column = 0; column < table.getColumnCount(); ++column) {
                // prepareRenderer gives the text the user would see, such as "30 ms"; a renderer
                // that is not a JLabel falls back to the cell value through String.valueOf.
                Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                cells.add(c instanceof JLabel ? ((JLabel)c).getText() : String.valueOf(table.getValueAt(row, column)));
            }
            rows.add(cells);
        }
        return rows;
    }

    @Test
    void viewMenuAndItsKeysSwitchTabs() throws Exception {
        _window = onEDT(() -> ServerLogWindow.open(record(dir, "session.sqlap")));
        JTabbedPane tabs = find(_window, JTabbedPane.class);
        // The View menu item selects the SQL tab.
        onEDT(() -> { menuItem(_window, "VIEW_SQL_MENU").doClick(); return null; });
        assertSame(find(_window, SQLTab.class), onEDT(() -> tabs.getSelectedComponent()));

        // The shortcut key of Analysis.
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // The menu shortcut modifier (Ctrl on most platforms, Command on macOS) plus 5, passed
        // through the key bindings as if typed on the tab pane, should select Analysis.
        onEDT(() -> SwingUtilities.processKeyBindings(new KeyEvent(tabs, KeyEvent.KEY_PRESSED, 0, shortcut, KeyEvent.VK_5, KeyEvent.CHAR_UNDEFINED)));
        assertSame(find(_window, AnalysisTab.class), onEDT(() -> tabs.getSelectedComponent()));
    }

    @Test
    void analysisTabGivesTheSummaryAndTheFiguresPerConnectionAndPerUser() throws Exception {
        // To the recorded session of alice, a second connection of bob with a longer statement.
        File file = record(dir, "session.sqlap");
        // Reopens the recorded file to append connection 2, whose connect starts 30 seconds back
        // and ends 10 ms later. Its query runs from t+100 to t+600, 500 ms, longer than alice's 30
        // ms statements.
        Operations ops = new Operations(true);
        ops.open(file, null);
        long t = System.currentTimeMillis() - 30000;
        ConnectOperation connect = new ConnectOperation(ops, t);
        ops.addOperation(2, connect);
        connect.setUser("bob");
        ops.setEndTime(2, connect, t + 10);
        ExecuteStatementOperation query = new ExecuteStatementOperation(ops, t + 100, "select * from customers");
        ops.addOperation(2, query);
        ops.setEndTime(2, query, t + 600);
        ops.close();

        _window = onEDT(() -> ServerLogWindow.open(file));
        onEDT(() -> { menuItem(_window, "VIEW_ANALYSIS_MENU").doClick(); return null; });
        AnalysisTab tab = find(_window, AnalysisTab.class);
        // Polled until the tab has counted all three statements before the summary is compared.
        waitFor(() -> rows(tab.getDefaultTable()).toString().contains("Statement count, 3"));
        // Five operations, three connects-and-statements of alice plus bob's two; three
        // statements, of which bob's 500 ms query is the longest; nothing was blocked.
        assertEquals(List.of(List.of("Blocked time", "0 ms"), List.of("Connection count", "2"), List.of("Longest statement", "select * from customers"),
                List.of("Longest statement time", "500 ms"), List.of("Operation count", "5"), List.of("Statement count", "3")),
                onEDT(() -> rows(tab.getDefaultTable())));

        // Per connection, left of its connect time; then per user.
        onEDT(() -> { button(tab, BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_HYPERLINK")).doClick(); return null; });
        // onEDT returns a fresh list built by rows, so removing cells from it leaves the table
        // alone.
        List<List<String>> connections = onEDT(() -> rows(tab.getDefaultTable()));
        // Column 1, the connect time, depends on the current clock, so it is dropped before
        // comparing.
        connections.forEach(row -> row.remove(1));
        assertEquals(List.of(List.of("1 (alice)", "After profiling ended", "3", "2", "select * from orders", "30 ms", "0 ms", "0 ms"),
                List.of("2 (bob)", "After profiling ended", "2", "1", "select * from customers", "500 ms", "0 ms", "0 ms")), connections);
        // Per user the second column is the connection count, one each; the rest match the
        // per-connection figures.
        onEDT(() -> { button(tab, BUNDLE.get("ANALYSIS_TAB_USERS_HYPERLINK")).doClick(); return null; });
        assertEquals(List.of(List.of("alice", "1", "3", "2", "select * from orders", "30 ms", "0 ms", "0 ms"),
                List.of("bob", "1", "2", "1", "select * from customers", "500 ms", "0 ms", "0 ms")), onEDT(() -> rows(tab.getDefaultTable())));

        // A statement that was blocked and had ended when the tab heard of it counts its blocked
        // time once, though the tab hears of it again as updated.
        Operations shown = (Operations)field(_window, "_operations");
        // Back to the summary, whose statement count is polled below.
        onEDT(() -> { button(tab, BUNDLE.get("ANALYSIS_TAB_SUMMARY_HYPERLINK")).doClick(); return null; });
        // On connection 2: starts at t+1000, blocked until t+1200, that is 200 ms, and ends at
        // t+1300, all before the tab hears of it.
        ExecuteStatementOperation update = new ExecuteStatementOperation(shown, t + 1000, "update customers set name = 'y'");
        shown.addOperation(2, update);
        update.addBlockingInterval(t + 1000, 1, 'R', 0, 1);
        update.getCurrentBlockingInterval().endTime = t + 1200;
        shown.setEndTime(2, update, t + 1300);
        // Waiting for four statements makes sure the tab has taken in the update before the repeat
        // event is fired.
        waitFor(() -> rows(tab.getDefaultTable()).toString().contains("Statement count, 4"));
        shown.fireOperationUpdatedEvent(update);
        // The tab handles events in order, so once this fifth statement is counted, the repeated
        // update event has been handled too.
        ExecuteStatementOperation select = new ExecuteStatementOperation(shown, t + 1400, "select 1");
        shown.addOperation(2, select);
        shown.setEndTime(2, select, t + 1410);
        waitFor(() -> rows(tab.getDefaultTable()).toString().contains("Statement count, 5"));
        // 200 ms rather than 400 ms: the repeated event did not add the blocked time again.
        assertEquals(List.of("Blocked time", "200 ms"), onEDT(() -> rows(tab.getDefaultTable()).get(0)));
    }

    @Test
    void profilingOptionsOfASavedSessionShowTheOptionsRecordedInIt() throws Exception {
        // The session is recorded by the profiler on the stand-in server, which logs its options.
        Operations ops = new Operations(true);
        // The server keeps its files in dir, where the session file is also read back from.
        StandinServer server = StandinServer.start(0, dir);
        try {
            // Deadlocks are logged and disk space is limited to 20; stored-SQL profiling is left
            // unset.
            ETDProcessor processor = ETDProcessorTest.startProfiling(server, dir, ops, options -> {
                options.logDeadlocks = true;
                options.maxETDDiskSpace = 20;
            });
            // Waits until the processor has recorded its options event, so the session holds the
            // options before profiling stops.
            waitFor(() -> IntStream.range(0, ops.getOperationCount())
                    .anyMatch(i -> ETDProcessor.LOGGING_OPTIONS_TRACE_EVENT_NAME.equals(ops.getOperation(i).getName())));
            processor.stop(true);
        } finally {
            server.close();
        }
        // Closing writes the session out before the window opens it.
        ops.close();

        // The session written under dir as "operations" by the profiling run above.
        _window = onEDT(() -> ServerLogWindow.open(new File(dir, "operations")));
        waitFor(() -> find(_window, OperationsTab.class).getDefaultTable().getRowCount() > 0);
        List<Object> shown = new ArrayList<>();
        // Queued before the menu click; it records the three check boxes and the disk limit, then
        // presses OK.
        answer(ETDProcessorOptionDialog.class, dialog -> {
            for (String box : new String[] {"LOGGING_OPTIONS_DLG_LOG_DEADLOCKS_CB", "LOGGING_OPTIONS_DLG_LOG_PROFILING_CB", "LOGGING_OPTIONS_DLG_LIMIT_DISK_SPACE_CB"}) {
                shown.add(button(dialog, BUNDLE.get(box)).isSelected());
            }
            shown.add(find(dialog, NumericTextField.class).getText());
            ok(dialog);
        });
        onEDT(() -> { menuItem(_window, "LOGGING_OPTIONS_MENU").doClick(); return null; });
        // Deadlocks and the disk limit are ticked with 20, and stored-SQL profiling is not, as
        // recorded.
        assertEquals(List.of(true, false, true, "20"), shown);
    }

    @Test
    void highlightingRuleColoursTheMatchingRows() throws Exception {
        _window = onEDT(() -> ServerLogWindow.open(record(dir, "session.sqlap")));
        JTable table = find(_window, OperationsTab.class).getDefaultTable();
        waitFor(() -> table.getRowCount() == 3);

        // The first condition is the purple one.
        answer(HighlightingDialog.class, dialog -> {
            // The first text field of the dialog is the first condition's.
            find(dialog, JTextField.class).setText("orders");
            ok(dialog);
        });
        onEDT(() -> { menuItem(_window, "HIGHLIGHTING_OPTIONS_MENU").doClick(); return null; });
        // Only the query's row, the second, is purple.
        List<Boolean> purple = onEDT(() -> {
            List<Boolean> list = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); ++row) {
                // Column 0's rendered background is compared with the dialog's purple colour for
                // each row.
                list.add(HighlightingDialog.PURPLE_COLOR.equals(table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getBackground()));
            }
            return list;
        });
        assertEquals(List.of(false, true, false), purple);
    }

    @Test
    void indexConsultantIsHandedTheSelectedStatementAndTheWorkloadWithItsUsers() throws Exception {
        StandinServer server = StandinServer.start(0, dir);
        try {
            ASAConnectionInfo info = new ASAConnectionInfo();
            info.user = "DBA";
            info.password = "sql";
            info.port = server.getPort();
            info.database = "demo";
            // The logging options dialog is accepted with its defaults.
            answer(ETDProcessorOptionDialog.class, ServerLogWindowToolsTest::ok);
            _window = onEDT(() -> ServerLogWindow.open(info));

            String url = "jdbc:standin://localhost:" + server.getPort() + "/demo";
            // alice creates a table and queries it; bob then updates it on his own connection.
            try (Connection alice = DriverManager.getConnection(url, "alice", "x"); Statement statement = alice.createStatement()) {
                statement.execute("create table orders(id int)");
                statement.execute("select * from orders");
            }
            try (Connection bob = DriverManager.getConnection(url, "bob", "x"); Statement statement = bob.createStatement()) {
                statement.execute("update orders set id = 2");
            }
            JTable table = find(_window, OperationsTab.class).getDefaultTable();
            // Polled until bob's update, the last statement, has reached the Operations tab.
            waitFor(() -> rows(table).toString().contains("update orders"));
            onEDT(() -> {
                // Selects the row of alice's query; the Index Consultant should be handed its SQL.
                for (int row = 0; row < table.getRowCount(); ++row) {
                    Object op = table.getValueAt(row, 0);
                    if (op instanceof ExecuteStatementOperation && "select * from orders".equals(((ExecuteStatementOperation)op).getSQL())) {
                        table.setRowSelectionInterval(row, row);
                    }
                }
                return null;
            });

            List<String> handed = new ArrayList<>();
            // Each item shows a message box with a text area; the answer for it is queued before
            // that item's click.
            for (String item : new String[] {"INDEX_CONSULTANT_MENU", "WORKLOAD_INDEX_CONSULTANT_MENU"}) {
                answer(JOptionPane.class, pane -> {
                    handed.add(find(pane, JTextArea.class).getText());
                    ok(pane);
                });
                onEDT(() -> { menuItem(_window, item).doClick(); return null; });
            }

            // The workload gives each statement the user id that the server has for its user.
            List<String> ids = new ArrayList<>();
            // The expected user ids are looked up on the server, so the test does not depend on
            // how it numbers users.
            try (Connection check = DriverManager.getConnection(url, "DBA", "sql");
                    PreparedStatement lookup = check.prepareStatement("select user_id from SYS.SYSUSER where user_name = ?")) {
                for (String user : new String[] {"alice", "bob"}) {
                    lookup.setString(1, user);
                    try (ResultSet rs = lookup.executeQuery()) {
                        rs.next();
                        ids.add(rs.getString(1));
                    }
                }
            }
            // The first item hands the selected SQL alone. The workload has one line per
            // statement, the user id, a tab, the SQL and a newline, for alice's query and bob's
            // update; the create table is not in it.
            assertEquals(List.of("select * from orders", ids.get(0) + "\tselect * from orders\n" + ids.get(1) + "\tupdate orders set id = 2\n"), handed);

            // Closing a connected window shows a message box, answered OK, before close returns
            // true.
            answer(JOptionPane.class, ServerLogWindowToolsTest::ok);
            assertTrue((boolean)onEDT(() -> _window.close()));
        } finally {
            server.close();
        }
    }

    @Test
    void helpMenuEntryAsksTheHelpSystemForItsTopic() throws Exception {
        // No connection is needed for Help.
        _window = onEDT(() -> ServerLogWindow.open((ASAConnectionInfo)null));
        List<Object> asked = new ArrayList<>();
        answer(JOptionPane.class, pane -> {
            asked.add(pane.getMessage());
            ok(pane);
        });
        onEDT(() -> { menuItem(_window, "HELP_TUTORIAL_MENU").doClick(); return null; });
        // The message box is expected to name the tutorial's help topic key.
        assertEquals(List.of("Help topic: HELP_SQLAPROFILER_TUTORIAL"), asked);
    }
}
