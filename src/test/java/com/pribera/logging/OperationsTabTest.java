/*
 * Exercises OperationsTab and OperationPropertySheet on one recorded session, where record writes
 * a fixed set of operations to an Operations file. The tests show them by opening that file in a
 * ServerLogWindow, by handing the Operations to a tab after a filter is set, or by building a
 * property sheet. Swing calls go through onEDT, and table changes that arrive later are awaited
 * with waitFor.
 */
package com.pribera.logging;

import static com.pribera.logging.ServerLogWindowTest.find;
import static com.pribera.logging.ServerLogWindowTest.onEDT;
import static com.pribera.logging.ServerLogWindowTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sybase.asa.logon.ASAConnectionInfo;

@Timeout(60)
class OperationsTabTest extends ServerLogWindowFixture {

    /**
     * Kept so the property sheet test can open the update and the console message directly.
     */
    private ExecuteStatementOperation _update;
    private ConsoleMessageOperation _console;

    /**
     * Column 0 of each row holds the Operation itself, whose title text the tests compare.
     */
    private static List<String> titles(JTable table) {
        List<String> titles = new ArrayList<String>();
        for (int row = 0; row < table.getRowCount(); ++row) {
            titles.add(((Operation)table.getValueAt(row, 0)).getTitleText());
        }
        return titles;
    }

    /**
     * Connection 1 connects (with the profiler's connection options event), runs a query and an
     * update that blocks on a table row, a console message follows, connection 5 fails to
     * connect.
     */
    private Operations record(File file) throws Exception {
        Operations ops = new Operations(true);
        ops.open(file, null);
        // Every time is an offset from t, so the durations are fixed: the update's blocked time is
        // 617 - 110 = 507 ms and its execution time is 800 - 100 = 700 ms.
        long t = System.currentTimeMillis() - 60000;
        ConnectOperation connect = new ConnectOperation(ops, t);
        ops.addOperation(1, connect);
        connect.setUser("alice");
        connect.setDBName("demo");
        ops.setEndTime(1, connect, t + 10);
        Properties parms = new Properties();
        // The parms value is read as name, value pairs, giving the connection name app1, the
        // AppInfo string with EXE and HOST, the user and the database that the Connection tab
        // shows.
        parms.setProperty("parms", "Name,app1,AppInfo,EXE=isql.exe;HOST=box1,UserID,alice,Database,demo");
        ops.addOperation(1, new UserTraceOperation(ops, t + 11, "SQLAProfiler_ConnectionOptions", parms));
        ExecuteStatementOperation select = new ExecuteStatementOperation(ops, t + 20, "select * from orders");
        ops.addOperation(1, select);
        ops.setEndTime(1, select, t + 30);
        _update = new ExecuteStatementOperation(ops, t + 100, "update customers\n set name = 'x'");
        ops.addOperation(1, _update);
        _update.setStatementExecutionStart(t + 100);
        // Connection 2 blocks the update on object 5 with lock type 'T', which the property sheet
        // shows as Row.
        _update.addBlockingInterval(t + 110, 2, 'T', 5, 9);
        _update.getCurrentBlockingInterval().endTime = t + 617;
        _update.setStatementExecutionEnd(t + 700);
        _update.addStoredProcedureStatement(t + 120, t + 130, null, 3, "call p()");
        _update.setTextPlan("Work[ Update [ customers ] ]");
        ops.setEndTime(1, _update, t + 800);
        _console = new ConsoleMessageOperation(ops, t + 900, ConsoleMessageOperation.Type.WARNING, "low disk");
        ops.addOperation(-1, _console);
        ConnectOperation failed = new ConnectOperation(ops, t + 1000);
        ops.addOperation(5, failed);
        // The failed connect never gets a database name, so its title reads "Database (Unknown)".
        failed.setError(-103, "Invalid user ID or password");
        ops.setEndTime(5, failed, t + 1001);
        return ops;
    }

    @Test
    void showsTheOperationsOfAnOpenedSessionAndSelectsOne() throws Exception {
        File file = new File(dir, "session.sqlap");
        // The recording Operations is closed before the window opens the same file.
        record(file).close();
        _window = onEDT(() -> ServerLogWindow.open(file));
        OperationsTab tab = find(_window, OperationsTab.class);
        JTable table = tab.getDefaultTable();
        // Rows reach the table after open returns, so the test polls until some are there.
        waitFor(() -> table.getRowCount() > 0);

        // The profiler's own trace event is left out.
        assertEquals(List.of("Connect: Database demo", "Execute: select * from orders",
                "Execute: update customers set name = 'x'", "Console Message: low disk", "Connect: Database (Unknown)"),
                onEDT(() -> titles(table)));

        // Index 3 of the Operations is the update, which is row 2.
        onEDT(() -> { tab.selectOperation(3); return null; });
        // In the Operations, index 0 is the connect, 1 the trace event, 2 the select and 3 the
        // update. The trace event has no row, so the update is row 2.
        assertEquals(2, (int)onEDT(() -> table.getSelectedRow()));

        // Filtering keeps it selected, and Copy takes the row's lines.
        onEDT(() -> { tab.setFilter(new ParsedFilter("customers")); tab.copy(); return null; });
        assertEquals(List.of("Execute: update customers set name = 'x'"), onEDT(() -> titles(table)));
        // The update is the only row left, and the selection follows it to row 0.
        assertEquals(0, (int)onEDT(() -> table.getSelectedRow()));
        String copied = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // Copy puts the title first, then a tab, then details that include the derived times and
        // the connection with its user.
        assertTrue(copied.startsWith("Execute: update customers set name = 'x'\t"), copied);
        assertTrue(copied.contains("Execution time: 700 ms") && copied.contains("Blocked time: 507 ms")
                && copied.contains("Connection: 1 (alice)"), copied);
    }

    @Test
    void filterIsKeptForNewDataAndFollowsRunningOperations() throws Exception {
        _window = onEDT(() -> ServerLogWindow.open((ASAConnectionInfo)null));
        OperationsTab tab = find(_window, OperationsTab.class);
        JTable table = tab.getDefaultTable();
        // Built from the state keyword and the bundle's word for running, the same text a user
        // would type, so the filter holds in any locale.
        String running = ParsedFilter.STATE_KEYWORD + "=" + LoggingBundle.getBundle().get("FILTER_KEYWORD_RUNNING");

        // The filter comes before the data, as when a connection is made with a filter typed.
        Operations ops = record(new File(dir, "live.sqlap"));
        // Added without an end time, this query is the only operation the running filter matches.
        ExecuteStatementOperation query = new ExecuteStatementOperation(ops, System.currentTimeMillis(), "select 1");
        ops.addOperation(1, query);
        // The filter is set before the operations, so the tab must apply it to data it receives
        // later.
        onEDT(() -> { tab.setFilter(new ParsedFilter(running)); tab.setOperations(ops); return null; });
        waitFor(() -> table.getRowCount() > 0);
        assertEquals(List.of("Execute: select 1"), onEDT(() -> titles(table)));

        // When the query ends, the update reaches the tab and the row goes.
        ops.setEndTime(1, query, System.currentTimeMillis());
        // The query's end reaches the tab asynchronously, so the test waits for the row to go.
        waitFor(() -> table.getRowCount() == 0);
        assertEquals(0, (int)onEDT(() -> table.getRowCount()));

        // The plain-text filter replaces the state filter and selects on the SQL text.
        onEDT(() -> { tab.setFilter(new ParsedFilter("orders")); return null; });
        assertEquals(List.of("Execute: select * from orders"), onEDT(() -> titles(table)));
    }

    @Test
    void propertySheetHoldsTheOperationsValues() throws Exception {
        Operations ops = record(new File(dir, "live.sqlap"));
        OperationPropertySheet sheet = onEDT(() -> new OperationPropertySheet(null, ops, _update));
        JTabbedPane tabs = find(sheet.getContentPane(), JTabbedPane.class);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); ++i) {
            titles.add(tabs.getTitleAt(i));
        }
        // The update gets all six tabs, because it has SQL, a plan, stored-procedure statements,
        // blocking and a connection.
        assertEquals(List.of("General", "SQL", "Plan", "Stored SQL", "Blocking", "Connection"), titles);
        String text = sheet.getText();
        for (String expected : new String[] {"Operation type:\tExecute Statement", "Execution time:\t700 ms",
                "Database:\tdemo", "Blocked\t507 ms", "update customers\n set name = 'x'", "Work[ Update [ customers ] ]",
                "(Batch)\t3\tcall p()\t10 ms", "Time spent blocked:\t507 ms", "\t2\tRow\t5\t9\n",
                "Connection name:\tapp1", "Application:\tisql.exe", "Client:\tbox1", "UserID\talice"}) {
            assertTrue(text.contains(expected), expected + " in\n" + text);
        }
        onEDT(() -> { sheet.dispose(); return null; });

        // A console message has no statement, blocking or connection.
        OperationPropertySheet messageSheet = onEDT(() -> new OperationPropertySheet(null, ops, _console));
        // A console message gets a single tab.
        assertEquals(1, find(messageSheet.getContentPane(), JTabbedPane.class).getTabCount());
        assertTrue(messageSheet.getText().contains("Message type:\tWarning\nMessage:\tlow disk\n"), messageSheet.getText());
        onEDT(() -> { messageSheet.dispose(); return null; });
    }

}
