/*
 * Runs ServerLogWindow against a StandinServer that each test starts on a free port in its
 * temporary folder, while a registered Listener records profiling starts and stops as strings. A
 * test opens a connected window with open(), which queues an answer for the logging options dialog
 * before calling ServerLogWindow.open on the event thread, because open blocks inside modal
 * dialogs. confirm and disconnect likewise queue their answer before the menu click that shows the
 * message box. Clients then run SQL over their own connections, and waitFor polls the Operations
 * tab through shows. Teardown disconnects a window that is still connected, stopping profiling,
 * then removes the listener, disposes every window and closes the server.
 */
package com.pribera.logging;

import static com.pribera.logging.ServerLogWindowTest.answer;
import static com.pribera.logging.ServerLogWindowTest.button;
import static com.pribera.logging.ServerLogWindowTest.find;
import static com.pribera.logging.ServerLogWindowTest.menuItem;
import static com.pribera.logging.ServerLogWindowTest.onEDT;
import static com.pribera.logging.ServerLogWindowTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sybase.asa.logon.ASAConnectionInfo;

import standin.server.StandinServer;

/**
 * The window's live jobs on the in-process stand-in server: connect with the logging options, a
 * client's work in the tabs, the Listener, disconnect with or without stopping, Clear.
 */
@Timeout(60)
class ServerLogWindowLiveTest extends ServerLogWindowFixture {
    /**
     * Expected titles, messages and the texts of the controls that tests look up all come from
     * this bundle, so the tests follow whatever it holds.
     */
    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    /**
     * Started anew for each test on port 0, so a free port is picked, and with its files under
     * dir/server, where the first test looks for the trace folder.
     */
    private StandinServer _server;
    /**
     * Counts how often open() answered the logging options dialog; the joining test opens twice
     * and expects one.
     */
    private int _optionsShown;
    /**
     * Holds "started …" and "stopped …" entries in the order the listener fired; the test reads a
     * copy taken through onEDT.
     */
    private final List<String> _heard = new ArrayList<String>();
    /**
     * Added through the static ServerLogWindow.addListener, so it has to be removed in teardown;
     * otherwise windows of later tests would still report into this test's list.
     */
    private final ServerLogWindow.Listener _listener = new ServerLogWindow.Listener() {
        public void profilingStarted(ServerLogWindow profiler, String machineName, String serverName, String databaseName) {
            _heard.add("started " + machineName + " " + serverName + " " + databaseName);
        }

        public void profilingStopped(ServerLogWindow profiler, String machineName, String serverName, String databaseName) {
            _heard.add("stopped " + machineName + " " + serverName + " " + databaseName);
        }
    };

    @BeforeEach
    void startServer() throws Exception {
        _server = StandinServer.start(0, new File(dir, "server"));
        ServerLogWindow.addListener(_listener);
    }

    /**
     * Runs before the fixture's disposeWindow. A connected window is disconnected with stopping,
     * so profiling ends before the server closes; the finally block still removes the listener,
     * disposes windows and closes the server if that disconnect fails.
     */
    @AfterEach
    void disconnectAndStopServer() throws Exception {
        try {
            // The title is a Swing property, so connected is checked on the event thread.
            if (_window != null && onEDT(() -> connected(_window))) {
                disconnect(_window, true);
            }
        } finally {
            ServerLogWindow.removeListener(_listener);
            // Disposes every window, which covers dialogs a failed test left showing and the first
            // window of the joining test.
            onEDT(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
            _server.close();
        }
    }

    /**
     * The server's DBA logon on this test's port to database "demo"; connected() expects "demo"
     * and the server name "standin" in the title.
     */
    private ASAConnectionInfo info() {
        ASAConnectionInfo info = new ASAConnectionInfo();
        info.user = "DBA";
        info.password = "sql";
        info.port = _server.getPort();
        info.database = "demo";
        return info;
    }

    /** Whether the window shows live data: its title names the database and server once profiling runs. */
    private static boolean connected(Window window) {
        // With "demo" and "standin" the bundle's CONNECTED_WINDOW_TITLE gives the title of a live
        // window; a file window, another title or any other window kind gives false.
        return window instanceof ServerLogWindow && BUNDLE.get("CONNECTED_WINDOW_TITLE", "demo", "standin").equals(((ServerLogWindow)window).getTitle());
    }

    /** Opens a window connected to the server; the logging options dialog, if it shows, gets "Profile stored SQL". */
    private ServerLogWindow open() throws Exception {
        // Queued before open is called, because the answer has to run from inside open's modal
        // wait. Returning connected(w) for other windows ends the polling as soon as a connected
        // window shows without the options dialog having appeared, as happens when a running
        // session is joined; otherwise the answer would keep requeueing.
        answer(w -> {
            if (!(w instanceof ETDProcessorOptionDialog)) {
                return connected(w);
            }
            // Counted before the clicks, so the dialog counts even if a lookup fails.
            _optionsShown++;
            button(w, BUNDLE.get("LOGGING_OPTIONS_DLG_LOG_PROFILING_CB")).setSelected(true);
            button(w, BUNDLE.get("LOGGING_OPTIONS_DLG_OK_BUTTON")).doClick();
            return true;
        });
        // onEDT waits on invokeAndWait, so this returns only once ServerLogWindow.open has
        // returned and its dialogs have been answered.
        return onEDT(() -> ServerLogWindow.open(info()));
    }

    /** Answers the next message box with OK (or Yes) once before has set its controls. */
    private static void confirm(Consumer<JOptionPane> before) {
        // A message box's window holds a JOptionPane; setting the pane's value closes the dialog
        // that JOptionPane created for it.
        answer(w -> {
            JOptionPane pane = find(w, JOptionPane.class);
            if (pane != null) {
                before.accept(pane);
                pane.setValue(JOptionPane.OK_OPTION);
            }
            // False while no message box is showing, so the answer keeps polling until one
            // appears.
            return pane != null;
        });
    }

    /** File > Disconnect, answering whether to stop profiling on the server. */
    private static void disconnect(ServerLogWindow window, boolean stop) throws Exception {
        // The first check box in the message box is taken as the stop-profiling choice.
        confirm(pane -> find(pane, JCheckBox.class).setSelected(stop));
        onEDT(() -> { menuItem(window, "DISCONNECT_MENU").doClick(); return null; });
    }

    private Connection client() throws Exception {
        return ETDProcessorTest.connect(_server, "Console");
    }

    private static String query(Connection client, String sql) throws Exception {
        // Reads only the first column of the first row; callers use queries that give one value.
        try (Statement statement = client.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** Whether the Operations tab shows the statement; on the event thread. */
    private static boolean shows(ServerLogWindow window, String sql) {
        // Column 0 of the Operations tab's default table holds the operation objects; only an
        // ExecuteStatementOperation with exactly the same SQL text counts.
        JTable table = find(window, OperationsTab.class).getDefaultTable();
        for (int row = 0; row < table.getRowCount(); ++row) {
            Object op = table.getValueAt(row, 0);
            if (op instanceof ExecuteStatementOperation && sql.equals(((ExecuteStatementOperation)op).getSQL())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void profilingFromTheWindowShowsAClientsStatementAndStoppingRemovesTheTraceButKeepsTheData() throws Exception {
        // open() ticked Profile stored SQL, so a client asking the database for its
        // ProcedureProfiling property should get "On".
        _window = open();
        String sql = "select db_property('ProcedureProfiling')";
        String machine;
        try (Connection client = client()) {
            assertEquals("On", query(client, sql));
            // The machine name is taken from the server, since the listener entries expected below
            // include it.
            machine = query(client, "select property('machineName')");
        }
        // waitFor gives up silently after ten seconds, so the check is repeated as an assertion to
        // fail the test.
        waitFor(() -> shows(_window, sql));
        assertTrue((boolean)onEDT(() -> shows(_window, sql)));
        // The trace folder sits in the server's folder and is named after the server and the
        // database.
        File trace = new File(dir, "server/SQLAProfiler-standin-demo");
        assertTrue(trace.isDirectory());

        // Disconnecting with stopping deletes the trace, yet the statement stays in the tab and
        // both the start and the stop were heard.
        disconnect(_window, true);
        assertFalse(trace.exists());
        assertTrue((boolean)onEDT(() -> shows(_window, sql)));
        assertEquals(List.of("started " + machine + " standin demo", "stopped " + machine + " standin demo"), onEDT(() -> new ArrayList<>(_heard)));
    }

    @Test
    void aSessionLeftRunningIsJoinedWithoutTheOptionsAndListsTheWorkInBetween() throws Exception {
        // Disconnected without stopping, so profiling keeps running on the server after the window
        // leaves.
        ServerLogWindow first = open();
        disconnect(first, false);
        String sql = "select 'in between'";
        try (Connection client = client()) {
            // Run while no window is connected; the second window is expected to list it anyway.
            query(client, sql);
        }
        onEDT(() -> { first.dispose(); return null; });

        // This time a connected window shows without the options dialog, so open()'s answer ends
        // through connected(w) and _optionsShown stays at 1.
        _window = open();
        assertEquals(1, _optionsShown);
        waitFor(() -> shows(_window, sql));
        assertTrue((boolean)onEDT(() -> shows(_window, sql)));
    }

    /** Whether File > Clear is enabled once the File menu is shown. */
    private static boolean canClear(ServerLogWindow window) {
        // Menu 0 is taken as File. Selecting and then deselecting it fires its menu listeners as
        // opening it would, so Clear's enabled state is current when read.
        JMenu file = window.getJMenuBar().getMenu(0);
        file.setSelected(true);
        file.setSelected(false);
        return menuItem(window, "CLEAR_MENU").isEnabled();
    }

    @Test
    void profilingThatCannotStartLeavesNothingToClear() throws Exception {
        // The server goes away while the logging options are shown, so profiling cannot start.
        answer(w -> {
            // The server is closed from inside the options dialog's modal wait, before OK is
            // pressed, so starting profiling fails.
            if (w instanceof ETDProcessorOptionDialog) {
                try {
                    _server.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                button(w, BUNDLE.get("LOGGING_OPTIONS_DLG_OK_BUTTON")).doClick();
            }
            // Returns false for any other window, so the polling continues until the options
            // dialog shows.
            return w instanceof ETDProcessorOptionDialog;
        });
        // A one-element array, so the lambda can store the message text for the assertions.
        String[] message = new String[1];
        confirm(pane -> message[0] = String.valueOf(pane.getMessage()));
        // The failure message box is answered by the confirm queued just above.
        _window = onEDT(() -> ServerLogWindow.open(info()));
        assertTrue(message[0] != null);
        // canClear runs on the event thread because it drives the menu and reads the item.
        assertFalse((boolean)onEDT(() -> canClear(_window)));
    }

    @Test
    void aConnectionLostBeforeAnyDataIsReported() throws Exception {
        // Opened with null logon info, so there is no server connection and no data in the tabs.
        _window = onEDT(() -> ServerLogWindow.open((ASAConnectionInfo)null));
        String[] message = new String[1];
        confirm(pane -> message[0] = String.valueOf(pane.getMessage()));
        // A failure named as a terminated connection, reported before any data has come in, should
        // give the lost-connection message formatted with a null argument.
        onEDT(() -> { _window.sqlFailed(new SQLException("Connection was terminated", "08W01", -308)); return null; });
        assertEquals(BUNDLE.get("ERR_LOST_DATABASE_CONNECTION", (Object)null), message[0]);
    }

    @Test
    void clearWhileLiveEmptiesTheTabs() throws Exception {
        _window = open();
        String sql = "select 'before clear'";
        try (Connection client = client()) {
            query(client, sql);
        }
        waitFor(() -> shows(_window, sql));
        // Clear asks for confirmation first; it is answered OK without changing anything in the
        // box.
        confirm(pane -> {});
        onEDT(() -> { menuItem(_window, "CLEAR_MENU").doClick(); return null; });
        // The tabs empty asynchronously, so the Operations table is polled before both it and the
        // SQL table are checked.
        waitFor(() -> find(_window, OperationsTab.class).getDefaultTable().getRowCount() == 0);
        assertEquals(0, (int)onEDT(() -> find(_window, OperationsTab.class).getDefaultTable().getRowCount()));
        assertEquals(0, (int)onEDT(() -> find(_window, SQLTab.class).getDefaultTable().getRowCount()));
    }
}
