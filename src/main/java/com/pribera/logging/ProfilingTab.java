/*
 * Shows profiling counts in two linked tables, one row per profiled object above and one row per
 * source line of the selected object below, and drives the reset and baseline actions. Updates
 * arrive through profilingDataUpdated, which stores the line data and source, refills the summary
 * model and selects the same object and line again. Each finished summary selection rebuilds the
 * detail rows in _showDetail by merging the object's numbered source lines with the line data that
 * matches the object. The delta columns of both tables show only while the last update reported a
 * baseline. A one-second timer turns Reset off once the Operations report no connection.
 */
package com.pribera.logging;

import com.sybase.util.SybButton;
import com.sybase.util.SybMenuItem;
import com.sybase.util.SybTable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The "Profiling" tab. The upper table lists the profiled database objects, the lower one the
 * source lines of the selected object with their counts. The data arrives through
 * Operations.Listener.profilingDataUpdated, with deltas against the baseline when there is one.
 */
class ProfilingTab extends JPanel implements LoggingTab, Operations.Listener, ActionListener {

    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    // **********************************************************************
    // Member variables.
    // **********************************************************************

    private ServerLogWindow _serverLogWindow;
    /**
     * The Operations this tab listens to and sends baseline requests to; it may be null, and
     * setOperations swaps the listener registration whenever it changes.
     */
    private Operations _operations;

    // Buttons.
    private SybButton _resetButton;
    /**
     * Enabled only after profiling data has arrived, since a baseline needs data to compare
     * against.
     */
    private SybButton _setAsBaselineButton;
    /**
     * Enabled only while the last update reported a baseline.
     */
    private SybButton _removeBaselineButton;

    // Summary of the profiled objects.
    private SummaryTable _summaryTable;
    /**
     * Holds the summary rows in model order; the table's sorter decides the view order, so view
     * rows must be converted before indexing into it.
     */
    private SummaryTableModel _summaryTableModel;

    // Lines of the selected object.
    private JLabel _detailLabel;
    /**
     * Caption naming the selected object, or a single space when nothing is selected, so the label
     * keeps its height.
     */
    private DetailTable _detailTable;
    /**
     * Rebuilt in full by _showDetail on each change of the selected object; it never patches
     * single rows.
     */
    private DetailTableModel _detailTableModel;

    /** The current line data of all objects, or {@code null} before any has arrived. */
    private Vector<ProfilingLineData> _lineData;

    /** The current source of all objects, or {@code null} before any has arrived. */
    private ProfilingSource _source;

    /** Turns the Reset button off once the source is no longer connected. */
    private Timer _refreshTimer;

    // **********************************************************************
    // Constructors.
    // **********************************************************************

    ProfilingTab(ServerLogWindow serverLogWindow, Operations operations) {
        // One tick per second; ticks reach actionPerformed because the tab is the timer's
        // listener, and the timer only runs while setOperations saw a connection.
        _serverLogWindow = serverLogWindow;
        _refreshTimer = new Timer(1000, this);

        // Row 0 holds the buttons and takes no extra height; row 1 holds the split pane and takes
        // all of it.
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 5, 7, 5));

        _resetButton = new SybButton(BUNDLE.get("PROFILING_TAB_RESET_BUTTON")); //$NON-NLS-1$
        _setAsBaselineButton = new SybButton(BUNDLE.get("PROFILING_TAB_SET_AS_BASELINE_BUTTON")); //$NON-NLS-1$
        _removeBaselineButton = new SybButton(BUNDLE.get("PROFILING_TAB_REMOVE_BASELINE_BUTTON")); //$NON-NLS-1$
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(_resetButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(_setAsBaselineButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(_removeBaselineButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The glue in the last cell takes the extra width, so the three buttons stay packed on the
        // left.
        buttonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        _summaryTableModel = new SummaryTableModel();
        _summaryTable = new SummaryTable(_summaryTableModel);

        _detailLabel = new JLabel(" "); //$NON-NLS-1$
        _detailTableModel = new DetailTableModel();
        _detailTable = new DetailTable(_detailTableModel);
        JPanel detailPanel = new JPanel(new GridBagLayout());
        detailPanel.add(_detailLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        detailPanel.add(_detailTable._scrollPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _summaryTable._scrollPane, detailPanel);
        splitPane.setBorder(null);
        // On resize, 40 percent of the extra height goes to the summary table and the rest to the
        // detail panel.
        splitPane.setResizeWeight(0.4);
        add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // The detail follows the selected object.
        _summaryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // Adjusting events are skipped, so the detail is rebuilt once per finished
                // selection change instead of on every intermediate step.
                if (!event.getValueIsAdjusting()) {
                    _showDetail();
                }
            }
        });

        // IMPORTANT: Everything else must be set up before "setOperations"...
        // ...is called.
        setOperations(operations);

        // The button listeners are added last; setOperations only changes their enabled state and
        // never needs them to react.
        _resetButton.addActionListener(this);
        _setAsBaselineButton.addActionListener(this);
        _removeBaselineButton.addActionListener(this);
    }

    // **********************************************************************
    // Implementation of "LoggingTab".
    // **********************************************************************

    @Override
    public void setOperations(Operations operations) {
        // The data of an opened file arrives through notifyProfilingDataListeners right after
        // this call, so the tab must be listening by then.
        if (_operations != null) {
            // Unregistering first keeps a replaced Operations from sending further updates into
            // this tab.
            _operations.removeListener(this);
        }
        _operations = operations;
        if (_operations != null) {
            _operations.addListener(this);
        }
        // Old data must not survive a switch, so both stores are dropped and the empty summary
        // model also clears the selection, which empties the detail through the selection
        // listener; this is why every component must exist before the constructor calls here.
        _lineData = null;
        _source = null;
        _summaryTableModel.setData(null);
        _showDeltas(false);
        _setAsBaselineButton.setEnabled(false);
        _removeBaselineButton.setEnabled(false);

        // Reset only works while a server is profiled.
        boolean connected = _operations != null && _operations.isConnected();
        // Reset depends on a live connection, checked once here and afterwards by the timer ticks,
        // which can only turn it off again.
        _resetButton.setEnabled(connected);
        if (connected) {
            _refreshTimer.start();
        }
        else {
            _refreshTimer.stop();
        }
    }

    @Override
    public String getName() {
        return BUNDLE.get("PROFILING_TAB_TITLE"); //$NON-NLS-1$
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void menuItemShown(JMenu menu, JMenuItem item, String id) {
        // Next and previous profiled line stay enabled; zoom and the Index Consultant do not apply,
        // nor Select All, as the tables allow one selected row.
        boolean enabled;
        // Any id not listed stays enabled, which covers Copy and the next and previous counted
        // line entries.
        switch (id) {
        case "INDEX_CONSULTANT_MENU": //$NON-NLS-1$
        case "SELECT_ALL_MENU": //$NON-NLS-1$
        case "ZOOM_IN_MENU": //$NON-NLS-1$
        case "ZOOM_OUT_MENU": //$NON-NLS-1$
            enabled = false;
            break;
        default:
            enabled = true;
            break;
        }
        // The item is only touched when its state actually changes.
        if (item.isEnabled() != enabled) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public void menuItemClicked(JMenuItem item, String id) {
        // Ids this tab has no action for fall through and are ignored.
        switch (id) {
        case "COPY_MENU": //$NON-NLS-1$
            copy();
            break;
        case "NEXT_COUNT_MENU": //$NON-NLS-1$
            _selectProfiledLine(true);
            break;
        case "PREV_COUNT_MENU": //$NON-NLS-1$
            _selectProfiledLine(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void copy() {
        // Copies from whichever table last held focus, through that table's own copy action.
        _copy(_getFocusedTable());
    }

    @Override
    public void selectAll() {
        // With both tables in single-selection mode this leaves at most one row selected.
        _getFocusedTable().selectAll();
    }

    @Override
    public SybTable getDefaultTable() {
        // The summary table is the one handed out as this tab's default.
        return _summaryTable;
    }

    @Override
    public void setFilter(ParsedFilter filter) {
        // Filtering is not applied.
    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public SearchHit[] search(String searchText) {
        // No quick search facility.
        return null;
    }

    @Override
    public void selectSearchHit(SearchHit searchHit) {
        // No quick search facility.
    }

    // **********************************************************************
    // Implementation of "Operations.Listener".
    // **********************************************************************

    @Override
    public void allOperationsRemoved() {
        // The profiling data is not part of the operations and stays.
    }

    /**
     * Only profilingDataUpdated concerns this tab; operation, connection and I/O events are
     * ignored.
     */
    @Override
    public void operationsAdded(int indexFirst, int indexLast) {
    }

    @Override
    public void operationUpdated(int row, Operation operation) {
    }

    @Override
    public void connectionAdded(int connectionID) {
    }

    @Override
    public void handleIOException(String prefix, IOException e) {
    }

    @Override
    public void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData, Vector<ProfilingLineData> lineData, ProfilingSource source, boolean hasBaseline) {
        // Each update brings new objects, so the selected object and line are found again by
        // their identity in the database.
        ProfilingSummaryData selected = _summaryTable.getSelectedData();
        // Both the object and the line are read before the model is replaced, since setData drops
        // the table's rows and with them the selection.
        long selectedLine = _detailTable.getSelectedLine();

        // The stores must be set before setData, because any selection change it causes runs
        // _showDetail, which reads _lineData and _source.
        _lineData = lineData;
        _source = source;
        _showDeltas(hasBaseline);
        // The columns are switched first, so the new rows are laid out with the right set of
        // columns.
        _summaryTableModel.setData(summaryData);
        _setAsBaselineButton.setEnabled(true);
        _removeBaselineButton.setEnabled(hasBaseline);

        // The object is found by dbObjectMatches rather than by row index, since rows may be
        // added, removed or reordered between updates.
        if (selected != null) {
            for (int row = 0; row < summaryData.size(); row++) {
                if (summaryData.get(row).dbObjectMatches(selected)) {
                    // summaryData is in model order, so its index is converted before selecting in
                    // the sorted view.
                    int viewRow = _summaryTable.convertRowIndexToView(row);
                    _summaryTable.setRowSelectionInterval(viewRow, viewRow);
                    // Selecting the row has already rebuilt the detail through the selection
                    // listener, so the old line number can now be looked up in the new rows; if
                    // that line is gone nothing is selected.
                    _detailTable.selectLine(selectedLine);
                    break;
                }
            }
        }
    }

    // **********************************************************************
    // Implementation of "ActionListener".
    // **********************************************************************

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == _resetButton) {
            // The window performs the reset; the new counters are expected to come back later
            // through profilingDataUpdated.
            _serverLogWindow.resetProfilingCounters();
        }
        else if (source == _setAsBaselineButton) {
            _operations.setAsBaseline();
        }
        else if (source == _removeBaselineButton) {
            _operations.removeBaseline();
        }
        else if (source == _refreshTimer) {
            // Once disconnected, Reset is disabled and the timer stops; only a later setOperations
            // with a connected source starts it again.
            if (_operations == null || !_operations.isConnected()) {
                _resetButton.setEnabled(false);
                _refreshTimer.stop();
            }
        }
    }

    // **********************************************************************
    // Private methods.
    // **********************************************************************

    /**
     * Shows the caption and the lines of the selected object, or nothing if no object is selected.
     */
    private void _showDetail() {
        // Returns null when no row is selected, in which case the caption stays a single space and
        // the detail gets an empty row list.
        ProfilingSummaryData data = _summaryTable.getSelectedData();
        List<DetailRow> rows = new ArrayList<DetailRow>();
        String caption = " "; //$NON-NLS-1$
        if (data != null) {
            caption = _getDetailCaption(data);

            // The lines of the source, numbered from 1, each with its counts if it has any. Lines
            // with counts beyond the known source follow without text.
            String text = _source != null ? _source.getSource(data.type, data.name, data.owner, data.table) : null;
            if (text != null) {
                // The table draws a tab as nothing, so indents are kept as spaces.
                String[] lines = text.replace("\t", "    ").split("\r\n|\r|\n", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // With the -1 limit, trailing empty lines are kept: "a\nb\n" yields "a", "b" and
                // "", so rows 1 to 3.
                for (int i = 0; i < lines.length; i++) {
                    rows.add(new DetailRow(i + 1, lines[i]));
                }
            }
            if (_lineData != null) {
                for (ProfilingLineData lineData : _lineData) {
                    if (_isLineOf(lineData, data)) {
                        // The matching row is found by a linear search over the rows built so far.
                        DetailRow row = null;
                        for (DetailRow r : rows) {
                            if (r.line == lineData.line) {
                                row = r;
                                break;
                            }
                        }
                        // A counted line beyond the known source, or any line when the source is
                        // unknown, gets its own row with a null source.
                        if (row == null) {
                            row = new DetailRow(lineData.line, null);
                            rows.add(row);
                        }
                        // If two entries carry the same line number, the later one replaces the
                        // earlier counts.
                        row.data = lineData;
                    }
                }
            }
        }
        _detailLabel.setText(caption);
        _detailTableModel.setRows(rows);
    }

    /**
     * Returns the caption of the detail for {@code data}: its kind, name, table and owner.
     */
    private static String _getDetailCaption(ProfilingSummaryData data) {
        // Any type not handled by an earlier case takes the system trigger caption; the two
        // trigger captions also name the table.
        switch (data.type) {
        case STORED_PROCEDURE:
            return BUNDLE.get("PROFILING_TAB_STORED_PROCEDURE_DETAILS_LABEL", data.name, data.owner); //$NON-NLS-1$
        case FUNCTION:
            return BUNDLE.get("PROFILING_TAB_FUNCTION_DETAILS_LABEL", data.name, data.owner); //$NON-NLS-1$
        case EVENT:
            return BUNDLE.get("PROFILING_TAB_EVENT_DETAILS_LABEL", data.name, data.owner); //$NON-NLS-1$
        case TRIGGER:
            return BUNDLE.get("PROFILING_TAB_TRIGGER_DETAILS_LABEL", data.name, data.table, data.owner); //$NON-NLS-1$
        default:
            return BUNDLE.get("PROFILING_TAB_SYSTEM_TRIGGER_DETAILS_LABEL", data.name, data.table, data.owner); //$NON-NLS-1$
        }
    }

    /**
     * Returns the display text of an object type.
     */
    private static String _getTypeText(ProfilingLineData.Type type) {
        // The two system trigger kinds get their own texts here, while _getDetailCaption shares
        // one caption between them.
        switch (type) {
        case STORED_PROCEDURE:
            return BUNDLE.get("PROFILING_TAB_STORED_PROCEDURE"); //$NON-NLS-1$
        case FUNCTION:
            return BUNDLE.get("PROFILING_TAB_FUNCTION"); //$NON-NLS-1$
        case EVENT:
            return BUNDLE.get("PROFILING_TAB_EVENT"); //$NON-NLS-1$
        case TRIGGER:
            return BUNDLE.get("PROFILING_TAB_TRIGGER"); //$NON-NLS-1$
        case ON_UPDATE_SYSTEM_TRIGGER:
            return BUNDLE.get("PROFILING_TAB_ON_UPDATE_SYSTEM_TRIGGER"); //$NON-NLS-1$
        default:
            return BUNDLE.get("PROFILING_TAB_ON_DELETE_SYSTEM_TRIGGER"); //$NON-NLS-1$
        }
    }

    /**
     * Returns {@code true} if {@code lineData} is a line of the object {@code data}.
     */
    private static boolean _isLineOf(ProfilingLineData lineData, ProfilingSummaryData data) {
        // An object is identified by its type and all five names; Objects.equals makes two nulls
        // count as equal, so objects without a table or foreign table still match.
        return lineData.type == data.type && Objects.equals(lineData.name, data.name) && Objects.equals(lineData.owner, data.owner)
                && Objects.equals(lineData.table, data.table) && Objects.equals(lineData.foreignTable, data.foreignTable)
                && Objects.equals(lineData.foreignOwner, data.foreignOwner);
    }

    /**
     * Selects the next (or previous) line of the detail that has counts, from the selected line
     * on, and keeps the selection where it is if there is none.
     */
    private void _selectProfiledLine(boolean next) {
        // The step moves through view rows, so the search follows the order the detail is
        // currently sorted in.
        int step = next ? 1 : -1;
        int row = _detailTable.getSelectedRow();
        // Without a selection the start sits just outside the table, so the first step lands on
        // row 0 when going forward or on the last row when going back.
        if (row == -1) {
            row = next ? -1 : _detailTable.getRowCount();
        }
        // Example: with row 4 selected and counts on rows 2 and 9, next selects 9 and previous
        // selects 2; if no counted row lies that way the loop ends and the selection stays.
        for (row += step; row >= 0 && row < _detailTable.getRowCount(); row += step) {
            // A row counts as profiled when it carries line data, whatever its count values are.
            if (_detailTableModel.getRow(_detailTable.convertRowIndexToModel(row)).data != null) {
                _detailTable.setRowSelectionInterval(row, row);
                _detailTable.scrollRectToVisible(_detailTable.getCellRect(row, 0, true));
                _detailTable.requestFocusInWindow();
                break;
            }
        }
    }

    /**
     * Shows or hides the delta columns of both tables.
     */
    private void _showDeltas(boolean show) {
        // Both tables switch together, so summary and detail always show the same set of delta
        // columns.
        _summaryTable.showColumns(show);
        _detailTable.showColumns(show);
    }

    /**
     * Copies all lines of the detail, counts and source, to the clipboard: one line per row, the
     * visible columns separated by tabs.
     */
    private void _copyCountsAndSource() {
        StringBuilder text = new StringBuilder();
        // View rows and visible columns are walked, so the text follows the current sort and omits
        // hidden delta columns.
        for (int row = 0; row < _detailTable.getRowCount(); row++) {
            for (int column = 0; column < _detailTable.getColumnCount(); column++) {
                // JTable.getValueAt returns the raw model value, so times are copied as plain
                // millisecond numbers rather than the formatted text the renderer shows.
                Object value = _detailTable.getValueAt(row, column);
                if (column > 0) {
                    text.append('\t');
                }
                if (value != null) {
                    text.append(value);
                }
            }
            text.append('\n');
        }
        StringSelection selection = new StringSelection(text.toString());
        // The StringSelection is also passed as the clipboard owner.
        getToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Picks the detail table when it reports having had focus last, otherwise the summary table.
     */
    private ProfilingTable _getFocusedTable() {
        return _detailTable._hasLastFocus() ? _detailTable : _summaryTable;
    }

    /**
     * Reuses the table's own copy binding from its action map, so the copied text is whatever the
     * table's transfer handler produces for the selection.
     */
    private static void _copy(JTable table) {
        table.getActionMap().get("copy").actionPerformed(null); //$NON-NLS-1$
    }

    /**
     * Formats a duration in milliseconds; a negative one (a delta) gets a minus sign.
     */
    private static String _formatTime(long time) {
        // The sign is split off and the magnitude formatted: -1500 becomes "-" followed by the
        // formatting of 1500.
        return time < 0 ? "-" + Operation.formatElapsedTime(-time) : Operation.formatElapsedTime(time); //$NON-NLS-1$
    }

    // **********************************************************************
    // Private classes - "ProfilingTable".
    // **********************************************************************

    private abstract class ProfilingTable extends SortedTable {

        /** All columns in model order; the delta columns are taken out while there is no baseline. */
        private TableColumn[] _columns;

        /**
         * Model indices of the delta columns, compared against each column's model index in
         * showColumns.
         */
        private int[] _deltaColumns;

        // Popup menu.
        private JPopupMenu _popupMenu;
        private SybMenuItem _copyMenuItem;
        private SybMenuItem _selectAllMenuItem;
        private SybMenuItem _copyCountsAndSourceMenuItem;

        /**
         * The renderer is shared by all cells of the table and calls back into formatValue.
         */
        ProfilingTable(TableModel model, String[] tooltips, int sortColumn, SortOrder sortOrder, int[] deltaColumns) {
            super(model, tooltips, sortColumn, sortOrder, new ProfilingRenderer());
            // Single selection is what getSelectedData, getSelectedLine and the disabled Select
            // All item rely on.
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            _deltaColumns = deltaColumns;
            TableColumnModel columnModel = getColumnModel();
            // The full set of columns is captured at construction, before any delta column is
            // taken out, so they can be added back later.
            _columns = new TableColumn[columnModel.getColumnCount()];
            for (int i = 0; i < _columns.length; i++) {
                _columns[i] = columnModel.getColumn(i);
            }
        }

        /**
         * Shows all columns, or all but the delta columns.
         */
        void showColumns(boolean withDeltas) {
            // Nothing to do when the current count already matches: a full count means the deltas
            // are shown.
            if (withDeltas == (getColumnCount() == _columns.length)) {
                return;
            }
            TableColumnModel columnModel = getColumnModel();
            // Every column is removed and the kept ones are added back in model order, so any
            // column order the user set by dragging returns to model order.
            while (columnModel.getColumnCount() > 0) {
                columnModel.removeColumn(columnModel.getColumn(0));
            }
            for (TableColumn column : _columns) {
                boolean isDelta = false;
                for (int deltaColumn : _deltaColumns) {
                    // Example: in the summary, the model indices 3 and 5 are deltas, so hiding
                    // them leaves 7 of 9 columns.
                    isDelta |= column.getModelIndex() == deltaColumn;
                }
                if (withDeltas || !isDelta) {
                    columnModel.addColumn(column);
                }
            }
        }

        /**
         * Returns the value of {@code column} (a model index) formatted for display.
         */
        abstract Object formatValue(Object value, int column);

        /**
         * Swing asks for the popup menu on the popup trigger, and the menu is built on the first
         * request and then reused.
         */
        @Override
        public JPopupMenu getComponentPopupMenu() {
            if (_popupMenu == null) {
                _popupMenu = new JPopupMenu();
                _copyMenuItem = new SybMenuItem(BUNDLE.get("COPY_MENU")); //$NON-NLS-1$
                _popupMenu.add(_copyMenuItem);
                _selectAllMenuItem = new SybMenuItem(BUNDLE.get("SELECT_ALL_MENU")); //$NON-NLS-1$
                // The table allows one selected row.
                _selectAllMenuItem.setEnabled(false);
                _popupMenu.add(_selectAllMenuItem);
                // The identity check holds because the menu is built after the tab's constructor
                // has stored the detail table in _detailTable; only the detail table gets the copy
                // counts and source item.
                if (this == _detailTable) {
                    _popupMenu.addSeparator();
                    _copyCountsAndSourceMenuItem = new SybMenuItem(BUNDLE.get("PROFILING_TAB_COPY_COUNTS_AND_SRC_MENU")); //$NON-NLS-1$
                    _popupMenu.add(_copyCountsAndSourceMenuItem);
                }
                // One listener serves all items and tells them apart by event source; in the
                // summary table the third item is null and so never matches.
                ActionListener listener = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        Object source = event.getSource();
                        if (source == _copyMenuItem) {
                            _copy(ProfilingTable.this);
                        }
                        else if (source == _selectAllMenuItem) {
                            selectAll();
                        }
                        else if (source == _copyCountsAndSourceMenuItem) {
                            _copyCountsAndSource();
                        }
                    }
                };
                _copyMenuItem.addActionListener(listener);
                _selectAllMenuItem.addActionListener(listener);
                if (_copyCountsAndSourceMenuItem != null) {
                    _copyCountsAndSourceMenuItem.addActionListener(listener);
                }
            }
            return _popupMenu;
        }

    }

    // **********************************************************************
    // Private classes - "SummaryTable".
    // **********************************************************************

    private class SummaryTable extends ProfilingTable {

        /**
         * The two summary delta columns are passed as model indices, to be hidden while there is
         * no baseline.
         */
        SummaryTable(SummaryTableModel model) {
            // The costliest objects come first.
            super(model, SummaryTableModel.COL_TOOLTIPS, SummaryTableModel.COL_TIME, SortOrder.DESCENDING,
                    new int[] { SummaryTableModel.COL_DELTA_COUNT, SummaryTableModel.COL_DELTA_TIME });
        }

        ProfilingSummaryData getSelectedData() {
            int row = getSelectedRow();
            // The sorted view row is converted to a model row before indexing into the model's
            // data.
            return row == -1 ? null : _summaryTableModel.getData(convertRowIndexToModel(row));
        }

        @Override
        Object formatValue(Object value, int column) {
            switch (column) {
            case SummaryTableModel.COL_TIME:
            case SummaryTableModel.COL_DELTA_TIME:
                // The cast holds here because the summary model always boxes a long for both time
                // columns, never null.
                return _formatTime((Long)value);
            default:
                return value;
            }
        }

        /**
         * Layout is delegated to ServerLogWindow.tableDoLayout, passing the name column's model
         * index.
         */
        @Override
        public void doLayout() {
            ServerLogWindow.tableDoLayout(this, SummaryTableModel.COL_NAME);
        }

    }

    // **********************************************************************
    // Private classes - "DetailTable".
    // **********************************************************************

    private class DetailTable extends ProfilingTable {

        /**
         * The line column sorts ascending, so by default the rows read in source order.
         */
        DetailTable(DetailTableModel model) {
            super(model, DetailTableModel.COL_TOOLTIPS, DetailTableModel.COL_LINE, SortOrder.ASCENDING,
                    new int[] { DetailTableModel.COL_DELTA_COUNT, DetailTableModel.COL_DELTA_TIME, DetailTableModel.COL_DELTA_PERCENT });
        }

        /**
         * Returns the line number of the selected row, or -1.
         */
        long getSelectedLine() {
            // -1 when nothing is selected, so profilingDataUpdated has a value to pass on that it
            // can still compare.
            int row = getSelectedRow();
            return row == -1 ? -1 : _detailTableModel.getRow(convertRowIndexToModel(row)).line;
        }

        void selectLine(long line) {
            for (int row = 0; row < _detailTableModel.getRowCount(); row++) {
                if (_detailTableModel.getRow(row).line == line) {
                    // The loop runs over model rows, and the match is converted to a view row
                    // before it is selected.
                    int viewRow = convertRowIndexToView(row);
                    setRowSelectionInterval(viewRow, viewRow);
                    break;
                }
            }
        }

        @Override
        Object formatValue(Object value, int column) {
            switch (column) {
            case DetailTableModel.COL_TIME:
            case DetailTableModel.COL_DELTA_TIME:
                // A line without counts yields null from the model, and that null is passed
                // through instead of being formatted.
                return value == null ? null : _formatTime((Long)value);
            default:
                return value;
            }
        }

        /**
         * Passes the source column's model index to ServerLogWindow.tableDoLayout.
         */
        @Override
        public void doLayout() {
            ServerLogWindow.tableDoLayout(this, DetailTableModel.COL_SOURCE);
        }

    }

    // **********************************************************************
    // Private classes - "SummaryTableModel".
    // **********************************************************************

    private static class SummaryTableModel extends AbstractTableModel {

        // Columns.
        private static final int COL_COUNT          = 9;
        /**
         * The indices must match the order of entries in COL_NAMES, COL_TOOLTIPS and COL_CLASSES,
         * and COL_COUNT must be the number of entries.
         */
        private static final int COL_NAME           = 0;
        private static final int COL_OWNER          = 1;
        private static final int COL_EXEC_COUNT     = 2;
        private static final int COL_DELTA_COUNT    = 3;
        private static final int COL_TIME           = 4;
        private static final int COL_DELTA_TIME     = 5;
        private static final int COL_TYPE           = 6;
        private static final int COL_TRIGGER_TABLE  = 7;
        private static final int COL_FOREIGN_TABLE  = 8;

        /**
         * Header texts are read once, when the class is initialized.
         */
        private static final String[] COL_NAMES = new String[] {
                BUNDLE.get("PROFILING_TAB_NAME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_OWNER_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_EXEC_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DELTA_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_EXEC_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DELTA_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_TYPE_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_TRIGGER_TABLE_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_FOREIGN_TABLE_HEADER"), //$NON-NLS-1$
            };

        // The delta-count key is misspelt in every bundle, and the constant holds that spelling.
        private static final String[] COL_TOOLTIPS = new String[] {
                BUNDLE.get("PROFILING_TAB_NAME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_OWNER_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get(LoggingBundleBase.PROFILING_TAB_DELTA_COUNT_HEADER_TOOLTIP),
                BUNDLE.get("PROFILING_TAB_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DELTA_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_TYPE_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_TRIGGER_TABLE_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_FOREIGN_TABLE_HEADER_TOOLTIP"), //$NON-NLS-1$
            };

        /**
         * Long classes on the count and time columns let the sorter compare them as numbers.
         */
        @SuppressWarnings("rawtypes")
        private static final Class[] COL_CLASSES = new Class[] {
                String.class,
                String.class,
                Long.class,
                Long.class,
                Long.class,
                Long.class,
                String.class,
                String.class,
                String.class,
            };

        static {
            // Assert consistency.
            assert COL_COUNT == COL_NAMES.length;
            // These checks only run with assertions enabled, and they compare lengths, not the
            // order of entries.
            assert COL_COUNT == COL_TOOLTIPS.length;
            assert COL_COUNT == COL_CLASSES.length;
        }

        /**
         * null until the first update and after setOperations; getRowCount then reports 0, so
         * getValueAt is not reached.
         */
        private Vector<ProfilingSummaryData> _data;

        void setData(Vector<ProfilingSummaryData> data) {
            _data = data;
            // A full change event: the table drops its rows and selection and rebuilds them from
            // the new vector.
            fireTableDataChanged();
        }

        ProfilingSummaryData getData(int row) {
            return _data.get(row);
        }

        @Override
        public int getRowCount() {
            // null data is treated as an empty table.
            return _data == null ? 0 : _data.size();
        }

        @Override
        public int getColumnCount() {
            return COL_COUNT;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // The row is a model index; the view converts its own indices before calling in.
            ProfilingSummaryData data = _data.get(row);
            switch (column) {
            case COL_NAME:
                return data.name;
            case COL_OWNER:
                return data.owner;
            case COL_EXEC_COUNT:
                return Long.valueOf(data.executionCount);
            case COL_DELTA_COUNT:
                return Long.valueOf(data.deltaCount);
            case COL_TIME:
                return Long.valueOf(data.executionTime);
            case COL_DELTA_TIME:
                return Long.valueOf(data.deltaTime);
            case COL_TYPE:
                return _getTypeText(data.type);
            case COL_TRIGGER_TABLE:
                return data.table;
            case COL_FOREIGN_TABLE:
                return data.foreignTable;
            default:
                // Only reached if a column index lies outside the constants above.
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Class getColumnClass(int column) {
            return COL_CLASSES[column];
        }

        @Override
        public String getColumnName(int column) {
            return COL_NAMES[column];
        }

    }

    // **********************************************************************
    // Private classes - "DetailTableModel".
    // **********************************************************************

    /**
     * A line of the selected object: its number, its source text if known and its counts if it
     * has any.
     */
    private static class DetailRow {
        /**
         * The 1-based line number that rows are matched, sorted and selected by.
         */
        final long line;
        final String source;
        /**
         * Left null for lines without counts and set by _showDetail once the matching line data is
         * found.
         */
        ProfilingLineData data;

        DetailRow(long line, String source) {
            this.line = line;
            this.source = source;
        }
    }

    /**
     * Serves the rows built by _showDetail, one per source line or counted line.
     */
    private static class DetailTableModel extends AbstractTableModel {

        // Columns.
        private static final int COL_COUNT          = 8;
        /**
         * Same rule as the summary: indices follow the entries of the three arrays, and COL_COUNT
         * is their number.
         */
        private static final int COL_EXEC_COUNT     = 0;
        private static final int COL_DELTA_COUNT    = 1;
        private static final int COL_TIME           = 2;
        private static final int COL_DELTA_TIME     = 3;
        private static final int COL_PERCENT        = 4;
        private static final int COL_DELTA_PERCENT  = 5;
        private static final int COL_LINE           = 6;
        private static final int COL_SOURCE         = 7;

        private static final String[] COL_NAMES = new String[] {
                BUNDLE.get("PROFILING_TAB_DETAIL_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_PERCENT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_PERCENT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_LINE_NUMBER_HEADER"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_SOURCE_HEADER"), //$NON-NLS-1$
            };

        // The source column has no tooltip.
        private static final String[] COL_TOOLTIPS = new String[] {
                BUNDLE.get("PROFILING_TAB_DETAIL_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_PERCENT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_DELTA_PERCENT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("PROFILING_TAB_DETAIL_LINE_NUMBER_HEADER_TOOLTIP"), //$NON-NLS-1$
                null,
            };

        @SuppressWarnings("rawtypes")
        private static final Class[] COL_CLASSES = new Class[] {
                Long.class,
                Long.class,
                Long.class,
                Long.class,
                Long.class,
                Long.class,
                Long.class,
                String.class,
            };

        static {
            // Assert consistency.
            assert COL_COUNT == COL_NAMES.length;
            assert COL_COUNT == COL_TOOLTIPS.length;
            assert COL_COUNT == COL_CLASSES.length;
        }

        /**
         * Starts as an empty list, so getRowCount works before the first setRows.
         */
        private List<DetailRow> _rows = Collections.emptyList();

        /**
         * The list is kept as given, not copied, and _showDetail builds a fresh one for each call.
         */
        void setRows(List<DetailRow> rows) {
            _rows = rows;
            fireTableDataChanged();
        }

        DetailRow getRow(int row) {
            return _rows.get(row);
        }

        @Override
        public int getRowCount() {
            return _rows.size();
        }

        @Override
        public int getColumnCount() {
            return COL_COUNT;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // The row is a model index, and _rows holds the rows in the order _showDetail built
            // them.
            DetailRow detailRow = _rows.get(row);
            ProfilingLineData data = detailRow.data;
            switch (column) {
            // Line number and source come from the row itself and are always filled, even when the
            // row has no line data.
            case COL_LINE:
                return Long.valueOf(detailRow.line);
            case COL_SOURCE:
                return detailRow.source;
            default:
                break;
            }
            // A line without counts shows only its number and text.
            if (data == null) {
                return null;
            }
            switch (column) {
            case COL_EXEC_COUNT:
                return Long.valueOf(data.executionCount);
            case COL_DELTA_COUNT:
                return Long.valueOf(data.deltaCount);
            case COL_TIME:
                return Long.valueOf(data.executionTime);
            case COL_DELTA_TIME:
                return Long.valueOf(data.deltaTime);
            case COL_PERCENT:
                return Long.valueOf(data.percentage);
            case COL_DELTA_PERCENT:
                return Long.valueOf(data.deltaPercentage);
            default:
                // Only reached if a column index lies outside the constants above.
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Class getColumnClass(int column) {
            return COL_CLASSES[column];
        }

        @Override
        public String getColumnName(int column) {
            return COL_NAMES[column];
        }

    }

    //**********************************************************************
    // Private classes - "ProfilingRenderer".
    //**********************************************************************

    private class ProfilingRenderer extends HighlightingTableRenderer {

        ProfilingRenderer() {
            // The window and the flag are handed on to HighlightingTableRenderer unchanged.
            super(_serverLogWindow, true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            // The delta columns may be hidden, so the view column is turned into a model index.
            value = ((ProfilingTable)table).formatValue(value, table.convertColumnIndexToModel(column));
            // Example: with the summary deltas hidden, view column 3 is model column 4, the time,
            // so it is formatted as a duration; read as a model index, 3 would be the delta count
            // and the time would show unformatted.
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        @Override
        protected boolean modelValueMatchesFilter(JTable table,
                int row,
                ParsedFilter filter) {
            // Table is not filterable.
            return false;
        }

    }

}
