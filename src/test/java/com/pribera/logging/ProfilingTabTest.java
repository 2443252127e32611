package com.pribera.logging;

import static com.pribera.logging.ServerLogWindowTest.menuItem;
import static com.pribera.logging.ServerLogWindowTest.onEDT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ProfilingTabTest {

    private static final ProfilingLineData.Type P = ProfilingLineData.Type.STORED_PROCEDURE;
    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();
    /**
     * Header texts come from the bundle so that value can find columns by what they show.
     */
    private static final String DELTA_COUNT = BUNDLE.get("PROFILING_TAB_DELTA_COUNT_HEADER");
    private static final String COUNT = BUNDLE.get("PROFILING_TAB_DETAIL_COUNT_HEADER");
    private static final String DETAIL_DELTA_COUNT = BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_COUNT_HEADER");
    private static final String LINE = BUNDLE.get("PROFILING_TAB_DETAIL_LINE_NUMBER_HEADER");
    private static final String SOURCE = BUNDLE.get("PROFILING_TAB_DETAIL_SOURCE_HEADER");

    @TempDir
    File dir;

    /** Procedure p, whose lines 2 and 4 of 5 ran {@code count} times, and function f. */
    private static void update(Operations ops, long count) {
        Vector<ProfilingSummaryData> summary = new Vector<ProfilingSummaryData>();
        // p's summary count is the count argument, so calling update with 10 and then 14 gives a
        // change of 4.
        summary.add(new ProfilingSummaryData(P, "p", "DBA", count, 9, null, null, null));
        summary.add(new ProfilingSummaryData(ProfilingLineData.Type.FUNCTION, "f", "DBA", 1, 1, null, null, null));
        Vector<ProfilingLineData> lines = new Vector<ProfilingLineData>();
        lines.add(new ProfilingLineData(P, "p", "DBA", 2, count, 3, (short)30, null, null, null));
        lines.add(new ProfilingLineData(P, "p", "DBA", 4, count, 6, (short)70, null, null, null));
        lines.add(new ProfilingLineData(ProfilingLineData.Type.FUNCTION, "f", "DBA", 1, 1, 1, (short)100, null, null, null));
        ProfilingSource source = new ProfilingSource();
        source.addSource(P, "p", "DBA", null, "create procedure p()\nbegin\n  select 1;\n  select 2;\nend");
        ops.updateProfilingData(summary, lines, source);
    }

    /** The summary table and the detail table. */
    private static List<JTable> tables(Container container, List<JTable> tables) {
        // Depth-first in component order; callers take the first table found as the summary and
        // the second as the detail.
        for (Component c : container.getComponents()) {
            if (c instanceof JTable) {
                tables.add((JTable)c);
            } else if (c instanceof Container) {
                tables((Container)c, tables);
            }
        }
        return tables;
    }

    private static void selectP(JTable summary) {
        for (int row = 0; row < summary.getRowCount(); row++) {
            // Column 0 holds the object name; selecting p's row fills the detail table.
            if ("p".equals(summary.getValueAt(row, 0))) {
                summary.setRowSelectionInterval(row, row);
            }
        }
    }

    /** The value in the column headed {@code header}, or null if no such column shows. */
    private static Object value(JTable table, int row, String header) {
        for (int column = 0; column < table.getColumnCount(); column++) {
            // The result is null both when no column has this header and when the cell itself is
            // null, so the null checks hold in either case.
            if (table.getColumnName(column).equals(header)) {
                return table.getValueAt(row, column);
            }
        }
        return null;
    }

    @Test
    void profilingDataFillsBothTables() throws Exception {
        Operations ops = new Operations(true);
        ProfilingTab tab = new ProfilingTab(null, ops);
        // Data updates and table reads run on the event dispatch thread, where Swing models are
        // changed.
        SwingUtilities.invokeAndWait(() -> {
            update(ops, 10);
            List<JTable> tables = tables(tab, new ArrayList<JTable>());
            JTable summary = tables.get(0);
            JTable detail = tables.get(1);
            assertEquals(2, summary.getRowCount());
            // The detail table stays empty until a summary row is selected.
            assertEquals(0, detail.getRowCount());

            // The selected object's source lines, with counts where it has them.
            selectP(summary);
            assertEquals(5, detail.getRowCount());
            assertEquals("begin", value(detail, 1, SOURCE));
            assertEquals(10L, value(detail, 1, COUNT));
            assertNull(value(detail, 2, COUNT));
            // Without a baseline, no delta is shown.
            assertNull(value(summary, 0, DELTA_COUNT));
        });
    }

    @Test
    void baselineGivesDeltasLiveAndInTheSavedSession() throws Exception {
        File file = new File(dir, "session.sqlap");
        Operations live = new Operations(true);
        live.open(file, null);
        ProfilingTab tab = new ProfilingTab(null, live);
        List<JTable> tables = tables(tab, new ArrayList<JTable>());
        JTable summary = tables.get(0);
        JTable detail = tables.get(1);
        SwingUtilities.invokeAndWait(() -> {
            update(live, 10);
            live.setAsBaseline();
            update(live, 14);
            selectP(summary);
            assertEquals(4L, value(summary, summary.getSelectedRow(), DELTA_COUNT));
            assertEquals(4L, value(detail, 1, DETAIL_DELTA_COUNT));
        });
        // The live session is closed so that a second Operations can open the same file.
        live.prepareForCopying();
        live.close();

        // Opened as the window opens a file: the data is replayed once the tab listens.
        Operations ops = new Operations(false);
        ops.open(file, null);
        SwingUtilities.invokeAndWait(() -> {
            tab.setOperations(ops);
            ops.notifyProfilingDataListeners();
            selectP(summary);
            // The baseline saved with the session still gives the delta of 4.
            assertEquals(4L, value(summary, summary.getSelectedRow(), DELTA_COUNT));

            ops.removeBaseline();
            assertNull(value(summary, summary.getSelectedRow(), DELTA_COUNT));
        });
        ops.close();
    }

    @Test
    void nextAndPreviousProfiledLineSkipLinesWithoutCounts() throws Exception {
        Operations ops = new Operations(true);
        ProfilingTab tab = new ProfilingTab(null, ops);
        SwingUtilities.invokeAndWait(() -> {
            update(ops, 10);
            List<JTable> tables = tables(tab, new ArrayList<JTable>());
            selectP(tables.get(0));
            JTable detail = tables.get(1);
            int[] expectedLines = { 2, 4, 4 };
            for (int line : expectedLines) {
                tab.menuItemClicked(null, "NEXT_COUNT_MENU");
                assertEquals((long)line, value(detail, detail.getSelectedRow(), LINE));
            }
            tab.menuItemClicked(null, "PREV_COUNT_MENU");
            assertEquals(2L, value(detail, detail.getSelectedRow(), LINE));
        });
    }

    /** The Profiling tab's tables and the Blocking tab's upper tables allow one selected row. */
    @Test
    @Timeout(60)
    void selectAllIsOfferedOnlyForTablesThatAllowSeveralRows() throws Exception {
        // Keeps the window's preferences in the temporary directory.
        System.setProperty("profiler.configDir", dir.getPath() + File.separator);
        File file = ServerLogWindowTest.record(dir, "session.sqlap");
        ServerLogWindow window = onEDT(() -> ServerLogWindow.open(file));
        JMenuItem selectAll = menuItem(window, "SELECT_ALL_MENU");
        // The Edit menu is the invoker of the popup that holds Select All.
        JMenu edit = (JMenu)((JPopupMenu)selectAll.getParent()).getInvoker();
        List<Boolean> enabled = new ArrayList<Boolean>();
        onEDT(() -> {
            for (String view : new String[] { "VIEW_PROFILING_MENU", "VIEW_BLOCKING_MENU", "VIEW_SQL_MENU" }) {
                menuItem(window, view).doClick();
                // Select All's enabled state is read while Edit is selected, as it is when a user
                // opens the menu over each view.
                edit.setSelected(true);
                enabled.add(selectAll.isEnabled());
                edit.setSelected(false);
            }
            return null;
        });
        // Select All is expected to be off for the Profiling and Blocking views and on for
        // Statements.
        assertEquals(List.of(false, false, true), enabled);
        ProfilingTab tab = ServerLogWindowTest.find(window, ProfilingTab.class);
        JPopupMenu popup = onEDT(() -> tab.getDefaultTable().getComponentPopupMenu());
        // The popup's Select All, below Copy.
        assertFalse(popup.getComponent(1).isEnabled());
        onEDT(() -> { window.dispose(); return null; });
    }
}
