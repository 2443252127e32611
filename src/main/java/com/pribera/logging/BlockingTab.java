package com.pribera.logging;

import com.sybase.util.HypertextButton;
import com.sybase.util.ImageUtils;
import com.sybase.util.SybCardLayoutPanel;
import com.sybase.util.SybMenuItem;
import com.sybase.util.SybTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The "Blocking" tab. Three views, chosen by a row of links: the objects that connections blocked
 * on, the blocked connections, and the deadlocks. Each view lists its entries above and the
 * details of the selected entry below.
 */
class BlockingTab extends JPanel implements LoggingTab, Operations.Listener, ActionListener {

    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    // **********************************************************************
    // Static variables.
    // **********************************************************************

    /**
     * Card names, also the views of the table models.
     */
    private static final String OBJECTS_CARD = "Objects"; //$NON-NLS-1$
    private static final String CONNECTIONS_CARD = "Connections"; //$NON-NLS-1$
    private static final String DEADLOCKS_CARD = "Deadlocks"; //$NON-NLS-1$

    /**
     * Marks the connection whose statement failed in a deadlock.
     */
    private static final Icon ICON_VICTIM = ImageUtils.getErrorIcon(16);

    /**
     * How the renderer shows a column's values: as they are, a date, a length of time, a
     * connection ID with its user, or the victim icon.
     */
    private static final int KIND_TEXT = 0;
    private static final int KIND_DATE = 1;
    private static final int KIND_TIME = 2;
    private static final int KIND_CONNECTION = 3;
    private static final int KIND_VICTIM = 4;

    /**
     * Kinds of blocking objects.
     */
    private static final char TABLE = 'T';
    private static final char MUTEX = 'M';
    private static final char SEMAPHORE = 'S';

    // **********************************************************************
    // Member variables.
    // **********************************************************************

    private ServerLogWindow _serverLogWindow;
    private Operations _operations;

    /** The current filter, or {@code null} for none. */
    private ParsedFilter _filter;

    // Hypertext buttons.
    private HypertextButtonPanel _hypertextButtonPanel;
    private HypertextButton _objectsHypertextButton;
    private HypertextButton _connectionsHypertextButton;
    private HypertextButton _deadlocksHypertextButton;

    // Card panel.
    private SybCardLayoutPanel _cardPanel;
    private BlockingPanel _objectsPanel;
    private BlockingPanel _connectionsPanel;
    private BlockingPanel _deadlocksPanel;

    /** The operations that have blocking intervals, in order of receipt, filtered or not. */
    private LinkedHashSet<Operation> _blockedOperations;

    /**
     * The blocked operations that the filter keeps, each with the number of its intervals that the
     * views already hold.
     */
    private LinkedHashMap<Operation, Integer> _includedOperations;

    /** Used to refresh the lengths of intervals that are still open. */
    private Timer _refreshTimer;

    // **********************************************************************
    // Constructors.
    // **********************************************************************

    BlockingTab(ServerLogWindow serverLogWindow, Operations operations) {
        _blockedOperations = new LinkedHashSet<>();
        _includedOperations = new LinkedHashMap<>();
        _refreshTimer = new Timer(1000, this);
        _serverLogWindow = serverLogWindow;

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 5, 7, 5));

        _hypertextButtonPanel = new HypertextButtonPanel();
        _objectsHypertextButton = new HypertextButton(BUNDLE.get("BLOCKING_TAB_OBJECTS_HYPERLINK")); //$NON-NLS-1$
        _connectionsHypertextButton = new HypertextButton(BUNDLE.get("BLOCKING_TAB_CONNECTIONS_HYPERLINK")); //$NON-NLS-1$
        _deadlocksHypertextButton = new HypertextButton(BUNDLE.get("BLOCKING_TAB_DEADLOCKS_HYPERLINK")); //$NON-NLS-1$
        _hypertextButtonPanel.add(_objectsHypertextButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        _hypertextButtonPanel.add(new JSeparator(JSeparator.VERTICAL), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        _hypertextButtonPanel.add(_connectionsHypertextButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        _hypertextButtonPanel.add(new JSeparator(JSeparator.VERTICAL), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        _hypertextButtonPanel.add(_deadlocksHypertextButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        _hypertextButtonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(_hypertextButtonPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        _cardPanel = new SybCardLayoutPanel();
        _objectsPanel = new BlockingPanel(OBJECTS_CARD, GroupTableModel.OBJECT_COL_TOTAL, EntryTableModel.COL_DATE);
        _cardPanel.addCard(_objectsPanel, OBJECTS_CARD);
        _connectionsPanel = new BlockingPanel(CONNECTIONS_CARD, GroupTableModel.CONNECTION_COL_TOTAL, EntryTableModel.COL_DATE);
        _cardPanel.addCard(_connectionsPanel, CONNECTIONS_CARD);
        _deadlocksPanel = new BlockingPanel(DEADLOCKS_CARD, GroupTableModel.DEADLOCK_COL_DATE, EntryTableModel.DEADLOCK_COL_CONNECTION);
        _cardPanel.addCard(_deadlocksPanel, DEADLOCKS_CARD);

        // Show the "Blocking Objects" card initially.
        _selectCard(OBJECTS_CARD);

        add(_cardPanel, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Everything else must be set up before "setOperations" is called.
        setOperations(operations);

        _objectsHypertextButton.addActionListener(this);
        _connectionsHypertextButton.addActionListener(this);
        _deadlocksHypertextButton.addActionListener(this);
    }

    // **********************************************************************
    // Implementation of "LoggingTab".
    // **********************************************************************

    @Override
    public void setOperations(Operations operations) {
        if (_operations != null) {
            _operations.removeListener(this);
        }
        _operations = operations;
        if (_operations != null) {
            _operations.addListener(this);
        }
        _reset();
    }

    @Override
    public String getName() {
        return BUNDLE.get("BLOCKING_TAB_TITLE"); //$NON-NLS-1$
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void menuItemShown(JMenu menu, JMenuItem item, String id) {
        // The statement Index Consultant is not offered here, as on the Analysis tab.
        boolean enabled;
        switch (id) {
        case "INDEX_CONSULTANT_MENU": //$NON-NLS-1$
        case "ZOOM_IN_MENU": //$NON-NLS-1$
        case "ZOOM_OUT_MENU": //$NON-NLS-1$
        case "NEXT_COUNT_MENU": //$NON-NLS-1$
        case "PREV_COUNT_MENU": //$NON-NLS-1$
            enabled = false;
            break;
        case "SELECT_ALL_MENU": //$NON-NLS-1$
            // The upper tables allow one selected row.
            enabled = _getSelectedPanel()._getActiveTable().getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
            break;
        default:
            enabled = true;
            break;
        }
        if (item.isEnabled() != enabled) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public void menuItemClicked(JMenuItem item, String id) {
        switch (id) {
        case "COPY_MENU": //$NON-NLS-1$
            copy();
            break;
        default:
            break;
        }
    }

    /**
     * Copies the selected rows of the details table if it has the focus, otherwise those of the
     * upper table.
     */
    @Override
    public void copy() {
        _getSelectedPanel()._getActiveTable().getActionMap().get("copy").actionPerformed(null); //$NON-NLS-1$
    }

    @Override
    public void selectAll() {
        _getSelectedPanel()._getActiveTable().selectAll();
    }

    @Override
    public SybTable getDefaultTable() {
        return _getSelectedPanel()._masterTable;
    }

    /**
     * Re-evaluates the filter on every call, because the window calls it again with the same
     * filter while the set of running operations changes.
     */
    @Override
    public void setFilter(ParsedFilter filter) {
        _filter = filter;

        ArrayList<Operation> included = new ArrayList<>();
        for (Operation operation : _blockedOperations) {
            if (_filter == null || _filter.matches(operation)) {
                included.add(operation);
            }
        }
        if (included.equals(new ArrayList<>(_includedOperations.keySet()))) {
            return;
        }

        // Rebuild the objects and connections, keeping their selection.
        Object selectedObject = _objectsPanel._getSelectedKey();
        Object selectedConnection = _connectionsPanel._getSelectedKey();
        _objectsPanel._clear();
        _connectionsPanel._clear();
        _includedOperations.clear();
        for (Operation operation : included) {
            _includeOperation(operation);
        }
        _objectsPanel._selectKey(selectedObject);
        _connectionsPanel._selectKey(selectedConnection);
    }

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
        _reset();
    }

    @Override
    public void operationsAdded(int indexFirst, int indexLast) {
        for (int i = indexFirst;i <= indexLast;++i) {
            Operation operation = _operations.getOperation(i);
            if (operation != null) {
                _addOperation(operation);
            }
        }
    }

    @Override
    public void operationUpdated(int row, Operation operation) {
        _addOperation(operation);

        // An interval may have ended, so the totals and their order change.
        if (_includedOperations.containsKey(operation)) {
            _objectsPanel._fireRowsUpdated();
            _connectionsPanel._fireRowsUpdated();
        }
    }

    @Override
    public void connectionAdded(int connectionID) {
    }

    @Override
    public void handleIOException(String prefix, IOException e) {
    }

    @Override
    public void profilingDataUpdated(Vector<ProfilingSummaryData> operationsAndResources, Vector<ProfilingLineData> events, ProfilingSource source, boolean allOperationsHaveBeenRetrieved) {
        // Not used
    }

    // **********************************************************************
    // Implementation of "ActionListener".
    // **********************************************************************

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (source == _objectsHypertextButton) {
            _showFadingPanel();
            _selectCard(OBJECTS_CARD);
        }
        else if (source == _connectionsHypertextButton) {
            _showFadingPanel();
            _selectCard(CONNECTIONS_CARD);
        }
        else if (source == _deadlocksHypertextButton) {
            _showFadingPanel();
            _selectCard(DEADLOCKS_CARD);
        }
        else if (source == _refreshTimer) {
            // Repaint so that intervals that are still open are measured again.
            _getSelectedPanel().repaint();
        }
    }

    // **********************************************************************
    // Private methods - data.
    // **********************************************************************

    private void _reset() {
        _blockedOperations.clear();
        _includedOperations.clear();
        _objectsPanel._clear();
        _connectionsPanel._clear();
        _deadlocksPanel._clear();

        // The refresh timer runs only while a profiling source is connected.
        if (_operations != null && _operations.isConnected()) {
            _refreshTimer.start();
        }
        else {
            _refreshTimer.stop();
        }
    }

    /**
     * Takes in a deadlock record, or the blocking intervals of an operation that the profiler
     * did not generate itself.
     */
    private void _addOperation(Operation operation) {
        if (operation instanceof UserTraceOperation && ETDProcessor.DEADLOCK_INFO_TRACE_EVENT_NAME.equals(((UserTraceOperation)operation).getName())) {
            _addDeadlockRecord(operation);
            return;
        }
        if (ETDProcessor.isInternalOperation(operation) || operation.getBlockingIntervals() == null) {
            return;
        }
        _blockedOperations.add(operation);
        if (_filter == null || _filter.matches(operation)) {
            _includeOperation(operation);
        }
    }

    /**
     * Adds the intervals of {@code operation} that the views do not hold yet.
     */
    private void _includeOperation(Operation operation) {
        Integer count = _includedOperations.get(operation);
        List<BlockingInterval> intervals = operation.getBlockingIntervals();
        int size = intervals.size();
        for (int i = (count != null) ? count.intValue() : 0;i < size;++i) {
            BlockingInterval bi = intervals.get(i);
            Entry entry = new Entry(operation, bi);
            _objectsPanel._add(Long.valueOf(((long)_getLockType(bi) << 32) | (bi.objectID & 0xFFFFFFFFL)), entry);
            _connectionsPanel._add(Integer.valueOf(operation.getConnectionID()), entry);
        }
        _includedOperations.put(operation, Integer.valueOf(size));
    }

    /**
     * One SQLAProfiler_DeadlockInfo record describes one connection in a deadlock; the records of
     * one deadlock share their snapshot ID.
     */
    private void _addDeadlockRecord(Operation record) {
        // Have the name of the table looked up.
        long tableID = _getLongField(record, "table_id"); //$NON-NLS-1$
        if (tableID > 0) {
            _operations.scheduleTableIDLookup((int)tableID);
        }
        _deadlocksPanel._add(_getField(record, "snapshotId"), new Entry(record, null)); //$NON-NLS-1$
    }

    /**
     * Returns 'T' for a table, 'M' for a mutex or semaphore, or 0 if unknown.
     */
    private static char _getLockType(BlockingInterval bi) {
        return (bi.lockType == 'T' || bi.lockType == 'M') ? bi.lockType : 0;
    }

    /**
     * Returns the length of the entry's interval. An interval that has not ended is measured up to
     * the end of its operation, or to now while connected, or else to the time at which logging
     * ended.
     */
    private long _getLength(Entry entry) {
        long endTime = entry._interval.endTime;
        if (endTime == 0) {
            endTime = entry._operation.getEndTime();
        }
        if (endTime == 0) {
            endTime = _operations.isConnected() ? System.currentTimeMillis() : _serverLogWindow.getLoggingEndTime();
        }
        return endTime - entry._interval.startTime;
    }

    private static String _getField(Operation record, String name) {
        OperationAttributeAndValue[] fields = record.getAttributesAndValues();
        if (fields != null) {
            for (OperationAttributeAndValue field : fields) {
                if (name.equals(field.name)) {
                    return field.value;
                }
            }
        }
        return null;
    }

    /**
     * Returns the field's value, or -1 if it is missing or not a number.
     */
    private static long _getLongField(Operation record, String name) {
        try {
            return Long.parseLong(_getField(record, name));
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean _isVictim(Operation record) {
        String value = _getField(record, "is_victim"); //$NON-NLS-1$
        return "1".equals(value) || "true".equalsIgnoreCase(value); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the statement text of {@code operation}, or its title if it has no SQL.
     */
    private static String _getStatement(Operation operation) {
        if (operation instanceof ExecuteStatementOperation) {
            return ((ExecuteStatementOperation)operation).getSQL();
        }
        if (operation instanceof ExecutePreparedStatementOperation) {
            return ((ExecutePreparedStatementOperation)operation).getSQL();
        }
        return operation.getTitleText();
    }

    /**
     * Returns TABLE, MUTEX or SEMAPHORE, or 0 if the kind of the locked object is unknown. A mutex
     * semaphore whose name is not known yet counts as a mutex.
     */
    private char _getObjectType(BlockingInterval bi) {
        switch (bi.lockType) {
        case 'T':
            return TABLE;
        case 'M':
            ObjectIDToNameMap.MutexSemaphoreInfo info = _operations.lookupMutexSemaphoreFromID(bi.objectID);
            return (info != null && info.isSemaphore) ? SEMAPHORE : MUTEX;
        default:
            return 0;
        }
    }

    /**
     * Returns the owner and name of the locked object, or its ID in words if the name is unknown.
     */
    private String _getObjectName(BlockingInterval bi) {
        switch (bi.lockType) {
        case 'T':
            return _getTableName(bi.objectID);
        case 'M':
            ObjectIDToNameMap.MutexSemaphoreInfo info = _operations.lookupMutexSemaphoreFromID(bi.objectID);
            if (info != null) {
                return info.owner + "." + info.name; //$NON-NLS-1$
            }
            return BUNDLE.get("BLOCKING_TAB_MUTEX_ID", Integer.toString(bi.objectID)); //$NON-NLS-1$
        default:
            return BUNDLE.get("BLOCKING_TAB_OBJECT_ID", Integer.toString(bi.objectID)); //$NON-NLS-1$
        }
    }

    private String _getTableName(int tableID) {
        ObjectIDToNameMap.TableInfo info = _operations.lookupTableFromID(tableID);
        if (info != null) {
            return info.owner + "." + info.name; //$NON-NLS-1$
        }
        return BUNDLE.get("BLOCKING_TAB_TABLE_ID", Integer.toString(tableID)); //$NON-NLS-1$
    }

    // **********************************************************************
    // Private methods - miscellaneous.
    // **********************************************************************

    private BlockingPanel _getSelectedPanel() {
        switch (_cardPanel.getSelectedCard()) {
        case OBJECTS_CARD:
            return _objectsPanel;
        case CONNECTIONS_CARD:
            return _connectionsPanel;
        case DEADLOCKS_CARD:
            return _deadlocksPanel;
        default:
            throw new AssertionError("Unexpected card: " + _cardPanel.getSelectedCard()); //$NON-NLS-1$
        }
    }

    private void _selectCard(String card) {
        if (card.equals(_cardPanel.getSelectedCard())) {
            return;
        }
        _cardPanel.setSelectedCard(card);
        _getSelectedPanel().requestFocusInWindow();
        _hypertextButtonPanel.repaint();
    }

    private void _showFadingPanel() {
        // Display a fading panel over the card panel.
        if (!isVisible()) {
            return;
        }
        Rectangle r1 = _cardPanel.getBounds();
        JLayeredPane layeredPane = getRootPane().getLayeredPane();
        Rectangle r2 = SwingUtilities.convertRectangle(_cardPanel.getParent(), r1, layeredPane);
        layeredPane.add(new OpacityPanel(15, r2));
    }

    // **********************************************************************
    // Private classes - "Entry".
    // **********************************************************************

    /**
     * A row of a details table: one blocking interval of an operation, or one deadlock record
     * (whose interval is {@code null}).
     */
    private static class Entry {

        private final Operation _operation;
        private final BlockingInterval _interval;

        Entry(Operation operation, BlockingInterval interval) {
            _operation = operation;
            _interval = interval;
        }

    }

    // **********************************************************************
    // Private classes - "Group".
    // **********************************************************************

    /**
     * A row of an upper table: a blocking object, a connection or a deadlock, with its entries.
     */
    private static class Group {

        private final Object _key;
        private final ArrayList<Entry> _entries = new ArrayList<>();

        Group(Object key) {
            _key = key;
        }

    }

    // **********************************************************************
    // Private classes - "HypertextButtonPanel".
    // **********************************************************************

    private class HypertextButtonPanel extends JPanel {

        HypertextButtonPanel() {
            super(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Paint an anti-aliased, orange strip below the selected "HypertextButton".
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle rc;
            switch (_cardPanel.getSelectedCard()) {
            case OBJECTS_CARD:
                rc = _objectsHypertextButton.getBounds();
                break;
            case CONNECTIONS_CARD:
                rc = _connectionsHypertextButton.getBounds();
                break;
            case DEADLOCKS_CARD:
                rc = _deadlocksHypertextButton.getBounds();
                break;
            default:
                throw new AssertionError("Unexpected card: " + _cardPanel.getSelectedCard()); //$NON-NLS-1$
            }
            Color savedColor = g2d.getColor();
            g2d.setColor(Color.orange);
            g2d.fillRect(rc.x, rc.y + rc.height, rc.width, 4);
            g2d.setColor(savedColor);
        }

    }

    // **********************************************************************
    // Private classes - "BlockingPanel".
    // **********************************************************************

    /**
     * One view: the upper table of groups, and below it a caption and the entries of the selected
     * group.
     */
    private class BlockingPanel extends JPanel implements ListSelectionListener {

        private final String _view;
        private final GroupTableModel _masterModel;
        private final BlockingTable _masterTable;
        private final JLabel _detailLabel;
        private final EntryTableModel _detailModel;
        private final BlockingTable _detailTable;

        BlockingPanel(String view, int masterSortColumn, int detailSortColumn) {
            super(new GridBagLayout());
            _view = view;

            // The totals and the deadlocks are ranked from the largest and the latest.
            _masterModel = new GroupTableModel(view);
            _masterTable = new BlockingTable(_masterModel, masterSortColumn, masterSortColumn == GroupTableModel.DEADLOCK_COL_DATE ? SortOrder.ASCENDING : SortOrder.DESCENDING);
            _masterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _masterTable.getSelectionModel().addListSelectionListener(this);

            _detailLabel = new JLabel(" "); //$NON-NLS-1$
            _detailModel = new EntryTableModel(view);
            _detailTable = new BlockingTable(_detailModel, detailSortColumn, SortOrder.ASCENDING);

            JPanel detailPanel = new JPanel(new GridBagLayout());
            detailPanel.add(_detailLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
            detailPanel.add(_detailTable._scrollPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _masterTable._scrollPane, detailPanel);
            splitPane.setResizeWeight(0.5);
            splitPane.setBorder(null);
            add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            if (view.equals(DEADLOCKS_CARD)) {
                _detailLabel.setText(BUNDLE.get("BLOCKING_TAB_DEADLOCK_DETAILS_LABEL")); //$NON-NLS-1$
            }
        }

        /**
         * Returns the details table if it has the focus, otherwise the upper table.
         */
        SybTable _getActiveTable() {
            return _detailTable._hasLastFocus() ? _detailTable : _masterTable;
        }

        void _add(Object key, Entry entry) {
            Group group = _masterModel._add(key, entry);
            if (_detailModel._group == group) {
                int row = group._entries.size() - 1;
                _detailModel.fireTableRowsInserted(row, row);
            }
        }

        void _clear() {
            _masterModel._clear();
            _showGroup(null);
        }

        void _fireRowsUpdated() {
            if (_masterModel.getRowCount() > 0) {
                _masterModel.fireTableRowsUpdated(0, _masterModel.getRowCount() - 1);
            }
            if (_detailModel.getRowCount() > 0) {
                _detailModel.fireTableRowsUpdated(0, _detailModel.getRowCount() - 1);
            }
        }

        Object _getSelectedKey() {
            return (_detailModel._group != null) ? _detailModel._group._key : null;
        }

        void _selectKey(Object key) {
            Group group = _masterModel._groups.get(key);
            if (group != null) {
                int row = _masterTable.convertRowIndexToView(_masterModel._rows.indexOf(group));
                _masterTable.setRowSelectionInterval(row, row);
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent event) {
            // The adjusting events of a re-sort, which restores the selection, leave the details as
            // they are.
            if (event.getValueIsAdjusting()) {
                return;
            }
            int row = _masterTable.getSelectedRow();
            _showGroup((row != -1) ? _masterModel._rows.get(_masterTable.convertRowIndexToModel(row)) : null);
        }

        /**
         * Lists the entries of {@code group} below, with their caption.
         */
        private void _showGroup(Group group) {
            if (group == _detailModel._group) {
                return;
            }
            _detailModel._group = group;
            _detailModel.fireTableDataChanged();
            if (_view.equals(DEADLOCKS_CARD)) {
                return;
            }
            String text = " "; //$NON-NLS-1$
            if (group != null) {
                Entry entry = group._entries.get(0);
                if (_view.equals(OBJECTS_CARD)) {
                    String name = _getObjectName(entry._interval);
                    switch (_getObjectType(entry._interval)) {
                    case TABLE:
                        text = BUNDLE.get("BLOCKING_TAB_BLOCKING_TABLE_DETAILS_LABEL", name); //$NON-NLS-1$
                        break;
                    case MUTEX:
                        text = BUNDLE.get("BLOCKING_TAB_BLOCKING_MUTEX_DETAILS_LABEL", name); //$NON-NLS-1$
                        break;
                    case SEMAPHORE:
                        text = BUNDLE.get("BLOCKING_TAB_BLOCKING_SEMAPHORE_DETAILS_LABEL", name); //$NON-NLS-1$
                        break;
                    default:
                        // An object of unknown kind is captioned with its ID alone.
                        text = name;
                        break;
                    }
                }
                else {
                    int connectionID = entry._operation.getConnectionID();
                    text = BUNDLE.get("BLOCKING_TAB_BLOCKED_CONNECTION_DETAILS_LABEL", Operation.getConnectionIDForDisplay(connectionID, _operations.getUser(connectionID))); //$NON-NLS-1$
                }
            }
            _detailLabel.setText(text);
        }

    }

    // **********************************************************************
    // Private classes - "BlockingTable".
    // **********************************************************************

    private class BlockingTable extends SortedTable {

        private final BlockingTableModel _model;

        // Popup menu.
        private JPopupMenu _popupMenu;
        private SybMenuItem _showOnOperationsTabMenuItem;
        private SybMenuItem _propertiesMenuItem;

        BlockingTable(BlockingTableModel model, int sortColumn, SortOrder sortOrder) {
            super(model, model._tooltips, sortColumn, sortOrder, new BlockingRenderer());
            _model = model;

            // Double-click, ENTER and shift+ENTER open the property sheet.
            OperationPropertySheet.openOnDoubleClickAndEnter(this, () -> _openPropertySheet());
        }

        /**
         * Returns the operation of the selected row, or {@code null} if none.
         */
        Operation _getOperationForSelectedRow() {
            int row = getSelectedRow();
            if (row == -1) {
                return null;
            }
            return _model._getOperation(convertRowIndexToModel(row));
        }

        @Override
        public void doLayout() {
            ServerLogWindow.tableDoLayout(this, _model._kinds.length - 1);
        }

        @Override
        public JPopupMenu getComponentPopupMenu() {
            if (_popupMenu == null) {
                _createPopupMenu();
            }
            // Profiler events are not shown on the Operations tab.
            Operation operation = _getOperationForSelectedRow();
            _showOnOperationsTabMenuItem.setEnabled(operation != null && !ETDProcessor.isInternalOperation(operation));
            _propertiesMenuItem.setEnabled(operation != null);
            return _popupMenu;
        }

        private void _createPopupMenu() {
            _popupMenu = new JPopupMenu();
            _showOnOperationsTabMenuItem = new SybMenuItem(BUNDLE.get("BLOCKING_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_showOnOperationsTabMenuItem);
            _popupMenu.addSeparator();
            _propertiesMenuItem = new SybMenuItem(BUNDLE.get("BLOCKING_TAB_PROPERTIES_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_propertiesMenuItem);

            ActionListener listener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (event.getSource() == _showOnOperationsTabMenuItem) {
                        _showOnOperationsTab();
                    }
                    else {
                        _openPropertySheet();
                    }
                }

            };
            _showOnOperationsTabMenuItem.addActionListener(listener);
            _propertiesMenuItem.addActionListener(listener);
        }

        private void _showOnOperationsTab() {
            Operation operation = _getOperationForSelectedRow();
            if (operation == null) {
                return;
            }
            int row = _operations.getOperationIndex(operation);
            if (row == -1) {
                return;
            }
            _serverLogWindow.selectOperationInOperationsTab(row);
        }

        private void _openPropertySheet() {
            Operation operation = _getOperationForSelectedRow();
            if (operation == null) {
                return;
            }
            OperationPropertySheet.show(SwingUtilities.getWindowAncestor(BlockingTab.this), _operations, operation);
        }

    }

    // **********************************************************************
    // Private classes - "BlockingTableModel".
    // **********************************************************************

    private abstract static class BlockingTableModel extends AbstractTableModel {

        private final String[] _names;
        private final String[] _tooltips;
        private final int[] _kinds;

        BlockingTableModel(String[] names, String[] tooltips, int[] kinds) {
            assert names.length == tooltips.length;
            assert names.length == kinds.length;
            _names = names;
            _tooltips = tooltips;
            _kinds = kinds;
        }

        /**
         * Returns the operation that the row stands for, or {@code null} if none.
         */
        abstract Operation _getOperation(int row);

        @Override
        public int getColumnCount() {
            return _names.length;
        }

        @Override
        public String getColumnName(int column) {
            return _names[column];
        }

        /**
         * Durations, dates and connection IDs stay numbers so that they sort; the renderer
         * formats them.
         */
        @Override
        public Class<?> getColumnClass(int column) {
            switch (_kinds[column]) {
            case KIND_DATE:
            case KIND_TIME:
                return Long.class;
            case KIND_CONNECTION:
                return Integer.class;
            case KIND_VICTIM:
                return Boolean.class;
            default:
                return String.class;
            }
        }

    }

    // **********************************************************************
    // Private classes - "GroupTableModel".
    // **********************************************************************

    /**
     * The upper table of a view: blocking objects, blocked connections or deadlocks.
     */
    private class GroupTableModel extends BlockingTableModel {

        // Columns of the "Blocking Objects" view.
        static final int OBJECT_COL_NAME = 0;
        static final int OBJECT_COL_TYPE = 1;
        static final int OBJECT_COL_TOTAL = 2;

        // Columns of the "Blocked Connections" view.
        static final int CONNECTION_COL_CONNECTION = 0;
        static final int CONNECTION_COL_TOTAL = 1;

        // Columns of the "Deadlocks" view, which shows the victim of each deadlock.
        static final int DEADLOCK_COL_DATE = 0;
        static final int DEADLOCK_COL_CONNECTION = 1;
        static final int DEADLOCK_COL_STATEMENT = 2;

        private final String _view;
        private final ArrayList<Group> _rows = new ArrayList<>();
        private final HashMap<Object, Group> _groups = new HashMap<>();

        GroupTableModel(String view) {
            super(_getNames(view), _getTooltips(view), _getKinds(view));
            _view = view;
        }

        private static String[] _getNames(String view) {
            switch (view) {
            case OBJECTS_CARD:
                return new String[] {BUNDLE.get("BLOCKING_TAB_OBJECT_NAME_HEADER"), BUNDLE.get("BLOCKING_TAB_OBJECT_TYPE_HEADER"), BUNDLE.get("BLOCKING_TAB_TOTAL_BLOCKING_TIME_HEADER")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case CONNECTIONS_CARD:
                return new String[] {BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER"), BUNDLE.get("BLOCKING_TAB_TOTAL_BLOCKING_TIME_HEADER")}; //$NON-NLS-1$ //$NON-NLS-2$
            default:
                return new String[] {BUNDLE.get("BLOCKING_TAB_DATE_HEADER"), BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER"), BUNDLE.get("BLOCKING_TAB_STATEMENT_HEADER")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }

        private static String[] _getTooltips(String view) {
            switch (view) {
            case OBJECTS_CARD:
                return new String[] {BUNDLE.get("BLOCKING_TAB_OBJECT_NAME_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_OBJECT_TYPE_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_TOTAL_BLOCKING_TIME_HEADER_TOOLTIP")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case CONNECTIONS_CARD:
                return new String[] {BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_TOTAL_CONNECTION_BLOCKING_TIME_HEADER_TOOLTIP")}; //$NON-NLS-1$ //$NON-NLS-2$
            default:
                return new String[] {BUNDLE.get("BLOCKING_TAB_DATE_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_STATEMENT_HEADER_TOOLTIP")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }

        private static int[] _getKinds(String view) {
            switch (view) {
            case OBJECTS_CARD:
                return new int[] {KIND_TEXT, KIND_TEXT, KIND_TIME};
            case CONNECTIONS_CARD:
                return new int[] {KIND_CONNECTION, KIND_TIME};
            default:
                return new int[] {KIND_DATE, KIND_CONNECTION, KIND_TEXT};
            }
        }

        /**
         * Adds {@code entry} to the group of {@code key}, which is created if new, and returns the
         * group.
         */
        Group _add(Object key, Entry entry) {
            Group group = _groups.get(key);
            if (group == null) {
                group = new Group(key);
                _groups.put(key, group);
                _rows.add(group);
                group._entries.add(entry);
                fireTableRowsInserted(_rows.size() - 1, _rows.size() - 1);
            }
            else {
                group._entries.add(entry);
                int row = _rows.indexOf(group);
                fireTableRowsUpdated(row, row);
            }
            return group;
        }

        void _clear() {
            _rows.clear();
            _groups.clear();
            fireTableDataChanged();
        }

        /**
         * A deadlock stands for its victim's record; objects and connections stand for no single
         * operation.
         */
        @Override
        Operation _getOperation(int row) {
            return (_view.equals(DEADLOCKS_CARD)) ? _getVictim(_rows.get(row))._operation : null;
        }

        private Entry _getVictim(Group deadlock) {
            for (Entry entry : deadlock._entries) {
                if (_isVictim(entry._operation)) {
                    return entry;
                }
            }
            return deadlock._entries.get(0);
        }

        @Override
        public int getRowCount() {
            return _rows.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            Group group = _rows.get(row);
            Entry first = group._entries.get(0);
            switch (_view) {
            case OBJECTS_CARD:
                switch (column) {
                case OBJECT_COL_NAME:
                    return _getObjectName(first._interval);
                case OBJECT_COL_TYPE:
                    switch (_getObjectType(first._interval)) {
                    case TABLE:
                        return BUNDLE.get("BLOCKING_TAB_TABLE_OBJECT_TYPE"); //$NON-NLS-1$
                    case MUTEX:
                        return BUNDLE.get("BLOCKING_TAB_MUTEX_OBJECT_TYPE"); //$NON-NLS-1$
                    case SEMAPHORE:
                        return BUNDLE.get("BLOCKING_TAB_SEMAPHORE_OBJECT_TYPE"); //$NON-NLS-1$
                    default:
                        return null;
                    }
                default:
                    return Long.valueOf(_getTotal(group));
                }
            case CONNECTIONS_CARD:
                switch (column) {
                case CONNECTION_COL_CONNECTION:
                    return group._key;
                default:
                    return Long.valueOf(_getTotal(group));
                }
            default:
                Operation victim = _getVictim(group)._operation;
                switch (column) {
                case DEADLOCK_COL_DATE:
                    return Long.valueOf(victim.getStartTime());
                case DEADLOCK_COL_CONNECTION:
                    return Integer.valueOf((int)_getLongField(victim, "waiter")); //$NON-NLS-1$
                default:
                    return _getField(victim, "what"); //$NON-NLS-1$
                }
            }
        }

        private long _getTotal(Group group) {
            long total = 0;
            for (Entry entry : group._entries) {
                total += _getLength(entry);
            }
            return total;
        }

    }

    // **********************************************************************
    // Private classes - "EntryTableModel".
    // **********************************************************************

    /**
     * The details table of a view: the blocked operations of the selected object or connection,
     * or the connections in the selected deadlock.
     */
    private class EntryTableModel extends BlockingTableModel {

        // Columns of the blocked operations.
        static final int COL_DATE = 0;
        static final int COL_CONNECTION = 1;
        static final int COL_BLOCKED_TIME = 2;
        static final int COL_BLOCKING_CONNECTION = 3;
        static final int COL_STATEMENT = 4;

        // Columns of the connections in a deadlock.
        static final int DEADLOCK_COL_VICTIM = 0;
        static final int DEADLOCK_COL_CONNECTION = 1;
        static final int DEADLOCK_COL_LOCKED_OBJECTS = 2;
        static final int DEADLOCK_COL_WAITING_FOR = 3;
        static final int DEADLOCK_COL_LOCKED_BY = 4;
        static final int DEADLOCK_COL_STATEMENT = 5;

        private final String _view;

        /** The group whose entries are listed, or {@code null}. */
        private Group _group;

        EntryTableModel(String view) {
            super(_getNames(view), _getTooltips(view), _getKinds(view));
            _view = view;
        }

        private static String[] _getNames(String view) {
            if (view.equals(DEADLOCKS_CARD)) {
                return new String[] {"", BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER"), BUNDLE.get("BLOCKING_TAB_LOCKED_OBJECTS_HEADER"), BUNDLE.get("BLOCKING_TAB_WAITING_FOR_HEADER"), BUNDLE.get("BLOCKING_TAB_LOCKED_BY_HEADER"), BUNDLE.get("BLOCKING_TAB_STATEMENT_HEADER")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            }
            return new String[] {BUNDLE.get("BLOCKING_TAB_DATE_HEADER"), BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER"), BUNDLE.get("BLOCKING_TAB_BLOCKING_TIME_HEADER"), BUNDLE.get("BLOCKING_TAB_BLOCKING_CONNECTION_HEADER"), BUNDLE.get("BLOCKING_TAB_STATEMENT_HEADER")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }

        private static String[] _getTooltips(String view) {
            if (view.equals(DEADLOCKS_CARD)) {
                return new String[] {BUNDLE.get("BLOCKING_TAB_IS_VICTIM_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_LOCKED_OBJECTS_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_WAITING_FOR_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_LOCKED_BY_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_STATEMENT_HEADER_TOOLTIP")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            }
            // The blocking connection has no tooltip.
            return new String[] {BUNDLE.get("BLOCKING_TAB_DATE_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_CONNECTION_HEADER_TOOLTIP"), BUNDLE.get("BLOCKING_TAB_BLOCKING_TIME_HEADER_TOOLTIP"), null, BUNDLE.get("BLOCKING_TAB_STATEMENT_HEADER_TOOLTIP")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        private static int[] _getKinds(String view) {
            if (view.equals(DEADLOCKS_CARD)) {
                return new int[] {KIND_VICTIM, KIND_CONNECTION, KIND_TEXT, KIND_TEXT, KIND_CONNECTION, KIND_TEXT};
            }
            return new int[] {KIND_DATE, KIND_CONNECTION, KIND_TIME, KIND_TEXT, KIND_TEXT};
        }

        @Override
        Operation _getOperation(int row) {
            return _group._entries.get(row)._operation;
        }

        @Override
        public int getRowCount() {
            return (_group != null) ? _group._entries.size() : 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Entry entry = _group._entries.get(row);
            Operation operation = entry._operation;
            if (_view.equals(DEADLOCKS_CARD)) {
                switch (column) {
                case DEADLOCK_COL_VICTIM:
                    return Boolean.valueOf(_isVictim(operation));
                case DEADLOCK_COL_CONNECTION:
                    return Integer.valueOf((int)_getLongField(operation, "waiter")); //$NON-NLS-1$
                case DEADLOCK_COL_LOCKED_OBJECTS:
                    long tableID = _getLongField(operation, "table_id"); //$NON-NLS-1$
                    return (tableID > 0) ? _getTableName((int)tableID) : BUNDLE.get("BLOCKING_TAB_OBJECT_ID", _getField(operation, "object_id")); //$NON-NLS-1$ //$NON-NLS-2$
                case DEADLOCK_COL_WAITING_FOR:
                    long recordID = _getLongField(operation, "record_id"); //$NON-NLS-1$
                    return (recordID >= 0) ? BUNDLE.get("BLOCKING_TAB_ROW_NUMBER_LABEL", Long.toString(recordID)) : BUNDLE.get("BLOCKING_TAB_OBJECT_ID", _getField(operation, "object_id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                case DEADLOCK_COL_LOCKED_BY:
                    return Integer.valueOf((int)_getLongField(operation, "owner")); //$NON-NLS-1$
                default:
                    return _getField(operation, "what"); //$NON-NLS-1$
                }
            }
            BlockingInterval bi = entry._interval;
            switch (column) {
            case COL_DATE:
                return Long.valueOf(bi.startTime);
            case COL_CONNECTION:
                return Integer.valueOf(operation.getConnectionID());
            case COL_BLOCKED_TIME:
                return Long.valueOf(_getLength(entry));
            case COL_BLOCKING_CONNECTION:
                // The row that the connection waited for follows the connection that held it.
                String text = Operation.getConnectionIDForDisplay(bi.blockingConnection, _operations.getUser(bi.blockingConnection));
                if (bi.rowID >= 0) {
                    text += ", " + BUNDLE.get("BLOCKING_TAB_ROW_NUMBER_LABEL", Long.toString(bi.rowID)); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return text;
            default:
                return _getStatement(operation);
            }
        }

    }

    // **********************************************************************
    // Private classes - "BlockingRenderer".
    // **********************************************************************

    private class BlockingRenderer extends HighlightingTableRenderer {

        BlockingRenderer() {
            super(_serverLogWindow, true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            // Format the value by the kind of its column. Column reordering is off, so the view
            // column is the model column.
            Icon icon = null;
            if (value != null) {
                switch (((BlockingTableModel)table.getModel())._kinds[column]) {
                case KIND_DATE:
                    value = Operation.formatExecutionDate(System.currentTimeMillis(), ((Long)value).longValue());
                    break;
                case KIND_TIME:
                    value = Operation.formatElapsedTime(((Long)value).longValue());
                    break;
                case KIND_CONNECTION:
                    int connectionID = ((Integer)value).intValue();
                    value = Operation.getConnectionIDForDisplay(connectionID, _operations.getUser(connectionID));
                    break;
                case KIND_VICTIM:
                    icon = ((Boolean)value).booleanValue() ? ICON_VICTIM : null;
                    value = null;
                    break;
                default:
                    break;
                }
            }
            setIcon(icon);

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        /**
         * Only the rows that stand for an operation are matched.
         */
        @Override
        protected boolean modelValueMatchesFilter(JTable table,
                int row,
                ParsedFilter filter) {

            Operation operation = ((BlockingTableModel)table.getModel())._getOperation(row);
            return operation != null && filter.matches(operation);
        }

    }

}
