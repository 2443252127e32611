package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockingTabTest {

    @TempDir
    File _folder;

    /**
     * Three statements block on two tables and a mutex. Each object and each connection totals the
     * time spent blocked on it, and the selected object lists the intervals that blocked on it. A
     * filter that keeps one connection leaves only its intervals.
     */
    @Test
    void blockingIntervalsGiveObjectsConnectionsAndDetails() throws Exception {
        Operations operations = new Operations(false);
        operations.open(new File(_folder, "blocking.sqlap"), null);
        BlockingTab tab = _createTab(operations);

        _addStatement(operations, 1, 1000, "update t10", new long[] {2, 'T', 10, 5, 1100, 1500});
        _addStatement(operations, 3, 2000, "delete t10", new long[] {2, 'T', 10, -1, 2100, 2400}, new long[] {1, 'M', 3, -1, 2500, 2600});
        _addStatement(operations, 1, 3000, "select t11", new long[] {3, 'T', 11, -1, 3000, 3200});
        JTable[] tables = _waitForRows(tab, 0, 3);

        // Objects, ranked by the time spent blocked on them.
        assertEquals("[Table 10, Table, 700, Table 11, Table, 200, Mutex 3, Mutex, 100]", _rows(tables[0]));
        SwingUtilities.invokeAndWait(() -> tables[0].setRowSelectionInterval(0, 0));
        assertEquals("[1100, 1, 400, 2, Row 5, update t10, 2100, 3, 300, 2, delete t10]", _rows(tables[1]));

        // Connections, ranked by the time they spent blocked.
        assertEquals("[1, 600, 3, 400]", _rows(tables[2]));
        SwingUtilities.invokeAndWait(() -> tables[2].setRowSelectionInterval(1, 1));
        assertEquals("[2100, 3, 300, 2, delete t10, 2500, 3, 100, 1, delete t10]", _rows(tables[3]));

        SwingUtilities.invokeAndWait(() -> tab.setFilter(new ParsedFilter("connection=3")));
        assertEquals("[Table 10, Table, 300, Mutex 3, Mutex, 100]", _rows(tables[0]));
        assertEquals("[3, 400]", _rows(tables[2]));
        // The selected connection is kept.
        assertEquals(2, tables[3].getRowCount());
    }

    /**
     * A new blocked statement moves the selected connection to the top; it stays selected and its
     * details list the new interval once.
     */
    @Test
    void newIntervalThatMovesTheSelectedConnectionIsListedOnce() throws Exception {
        Operations operations = new Operations(false);
        operations.open(new File(_folder, "moves.sqlap"), null);
        BlockingTab tab = _createTab(operations);
        _addStatement(operations, 1, 1000, "update t10", new long[] {2, 'T', 10, 5, 1100, 1500});
        _addStatement(operations, 3, 2000, "delete t10", new long[] {2, 'T', 10, -1, 2100, 2400});
        JTable[] tables = _waitForRows(tab, 2, 2);
        SwingUtilities.invokeAndWait(() -> tables[2].setRowSelectionInterval(1, 1));

        _addStatement(operations, 3, 3000, "select t11", new long[] {1, 'T', 11, -1, 3000, 3200});
        for (int i = 0;i < 50 && !_rows(tables[2]).equals("[3, 500, 1, 400]");++i) {
            Thread.sleep(100);
        }
        assertEquals("[3, 500, 1, 400]", _rows(tables[2]));
        assertEquals(0, tables[2].getSelectedRow());
        assertEquals("[2100, 3, 300, 2, delete t10, 3000, 3, 200, 1, select t11]", _rows(tables[3]));
    }

    /**
     * The records of one deadlock snapshot give one deadlock, shown by its victim, and one row per
     * connection in it.
     */
    @Test
    void deadlockRecordsGiveOneDeadlockWithItsVictim() throws Exception {
        Operations operations = new Operations(false);
        operations.open(new File(_folder, "deadlock.sqlap"), null);
        BlockingTab tab = _createTab(operations);

        _addDeadlockRecord(operations, 5000, "4", "0", "update a", "11");
        _addDeadlockRecord(operations, 5000, "5", "1", "update b", "10");
        JTable[] tables = _waitForRows(tab, 4, 1);

        assertEquals("[5000, 5, update b]", _rows(tables[4]));
        SwingUtilities.invokeAndWait(() -> tables[4].setRowSelectionInterval(0, 0));
        assertEquals("[false, 4, Table 7, Row 11, 5, update a, true, 5, Table 7, Row 10, 4, update b]", _rows(tables[5]));
    }

    private static BlockingTab _createTab(Operations operations) throws Exception {
        BlockingTab[] tab = new BlockingTab[1];
        SwingUtilities.invokeAndWait(() -> tab[0] = new BlockingTab(null, operations));
        return tab[0];
    }

    /**
     * Adds a statement on {@code connectionID} as the trace thread does, with intervals given as
     * {blocking connection, lock type, object ID, row ID, start, end}, and completes it.
     */
    private static void _addStatement(Operations operations, int connectionID, long startTime, String sql, long[]... intervals) {
        ExecuteStatementOperation operation = new ExecuteStatementOperation(operations, startTime, sql);
        operations.addOperation(connectionID, operation);
        long endTime = startTime;
        for (long[] interval : intervals) {
            operation.addBlockingInterval(interval[4], (int)interval[0], (char)interval[1], (int)interval[2], interval[3]);
            operation.getCurrentBlockingInterval().endTime = interval[5];
            endTime = interval[5];
        }
        operations.setEndTime(connectionID, operation, endTime + 100);
    }

    private static void _addDeadlockRecord(Operations operations, long time, String waiter, String isVictim, String what, String recordID) {
        Properties fields = new Properties();
        fields.setProperty("snapshotId", "1");
        fields.setProperty("waiter", waiter);
        fields.setProperty("owner", waiter.equals("4") ? "5" : "4");
        fields.setProperty("is_victim", isVictim);
        fields.setProperty("what", what);
        fields.setProperty("record_id", recordID);
        fields.setProperty("table_id", "7");
        fields.setProperty("object_id", "70");
        operations.addOperation(-1, new UserTraceOperation(operations, time, ETDProcessor.DEADLOCK_INFO_TRACE_EVENT_NAME, fields, 200));
    }

    /**
     * Waits until the operations' events have reached the tab and table {@code index} has
     * {@code rowCount} rows. Returns the tab's tables: upper and details of each view.
     */
    private static JTable[] _waitForRows(BlockingTab tab, int index, int rowCount) throws Exception {
        ArrayList<JTable> tables = new ArrayList<>();
        _findTables(tab, tables);
        JTable[] result = tables.toArray(new JTable[0]);
        assertEquals(6, result.length);
        for (int i = 0;i < 50 && result[index].getRowCount() != rowCount;++i) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> { });
        return result;
    }

    private static void _findTables(Container container, ArrayList<JTable> tables) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) {
                tables.add((JTable)component);
            }
            else if (component instanceof Container) {
                _findTables((Container)component, tables);
            }
        }
    }

    /**
     * Returns the model values of the rows, in view order.
     */
    private static String _rows(JTable table) throws Exception {
        ArrayList<Object> values = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0;row < table.getRowCount();++row) {
                for (int column = 0;column < table.getColumnCount();++column) {
                    values.add(table.getModel().getValueAt(table.convertRowIndexToModel(row), column));
                }
            }
        });
        return values.toString();
    }

}
