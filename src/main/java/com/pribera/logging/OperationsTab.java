package com.pribera.logging;

import com.sybase.util.ImageUtils;
import com.sybase.util.SybMenuItem;
import com.sybase.util.SybOptionPane;
import com.sybase.util.SybTable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

/**
 * The "Operations" tab: every operation of the session in the order of the {@link Operations},
 * except the profiler's own trace events, one row each, with the lines of
 * {@link OperationRenderer#getLines}. The rows follow the window's filter, and View | Zoom
 * changes how many lines of each row are shown.
 */
class OperationsTab extends JPanel implements LoggingTab, Operations.Listener, ActionListener {

    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    // **********************************************************************
    // Static variables.
    // **********************************************************************

    /**
     * Preferences key of the number of lines shown per row.
     */
    private static final String ZOOM_PREFERENCE = "operationsTabZoomLevel"; //$NON-NLS-1$

    /**
     * The range of lines per row.
     */
    private static final int MIN_LINE_COUNT = 1;
    private static final int MAX_LINE_COUNT = 3;

    private static final Icon ICON_ERROR = ImageUtils.getErrorIcon(16);

    // **********************************************************************
    // Member variables.
    // **********************************************************************

    private ServerLogWindow _serverLogWindow;
    private Operations _operations;

    /** The current filter, or {@code null} for none. It is kept across setOperations. */
    private ParsedFilter _filter;

    private OperationsTable _table;
    private OperationsTableModel _tableModel;
    private OperationsRenderer _renderer;

    /** Repaints the rows while connected, so running operations show their time so far. */
    private Timer _refreshTimer;

    /**
     * The operation index that selectOperation could not show because of the filter, after the
     * user chose to remove the filter; -1 if none. It is selected once the next filter arrives.
     */
    private int _pendingSelection = -1;

    // **********************************************************************
    // Constructors.
    // **********************************************************************

    OperationsTab(ServerLogWindow serverLogWindow, Operations operations) {
        _serverLogWindow = serverLogWindow;
        _refreshTimer = new Timer(1000, this);

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 7, 5));

        _renderer = new OperationsRenderer();
        // -1 means no zoom level is stored yet.
        int lineCount = Preferences.getInteger(ZOOM_PREFERENCE);
        if (lineCount != -1) {
            _renderer.setLineCount(lineCount);
        }
        _tableModel = new OperationsTableModel();
        _table = new OperationsTable(_tableModel);
        add(new JScrollPane(_table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // IMPORTANT: Everything else must be set up before "setOperations"...
        // ...is called.
        setOperations(operations);
    }

    // **********************************************************************
    // Package methods used by the window.
    // **********************************************************************

    /**
     * Shows one line more (zoomIn) or less of each row.
     */
    void zoom(boolean zoomIn) {
        _renderer.setLineCount(_renderer.getLineCount() + (zoomIn ? 1 : -1));
        _renderer.setTableRowHeight(_table);
        _table.repaint();
    }

    void savePreferences() {
        Preferences.setInteger(ZOOM_PREFERENCE, _renderer.getLineCount());
    }

    /**
     * Selects and shows the operation at {@code operationIndex} of the Operations. If the filter
     * hides it, the user is asked whether to remove the filter.
     */
    void selectOperation(int operationIndex) {
        int row = _tableModel.getRowForOperationIndex(operationIndex);
        if (row != -1) {
            _selectRow(row);
            return;
        }

        // Only a filter typed in the window's filter field can be removed from here.
        if (_filter == null || _serverLogWindow.getFilterExpression() == null) {
            return;
        }
        int answer = SybOptionPane.showConfirmDialog(this, BUNDLE.get("OPERATIONS_TAB_OPERATION_IS_FILTERED"), //$NON-NLS-1$
                _serverLogWindow.getTitle(), SybOptionPane.YES_NO_OPTION, SybOptionPane.QUESTION_MESSAGE);
        if (answer == SybOptionPane.YES_OPTION) {
            // The field reports its new text to the window, which then calls setFilter.
            _pendingSelection = operationIndex;
            _serverLogWindow.setFilterExpression(""); //$NON-NLS-1$
        }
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
        _tableModel.clear();
        // The rows come with the added events, which the Operations send after this.
        if (_operations != null) {
            _operations.addListener(this);
        }

        if (_operations != null && _operations.isConnected()) {
            _refreshTimer.start();
        }
        else {
            _refreshTimer.stop();
        }
    }

    @Override
    public String getName() {
        return BUNDLE.get("OPERATIONS_TAB_TITLE"); //$NON-NLS-1$
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void menuItemShown(JMenu menu, JMenuItem item, String id) {
        // Zoom belongs to this tab; next and previous profiled line to the Profiling tab.
        boolean enabled;
        switch (id) {
        case "NEXT_COUNT_MENU": //$NON-NLS-1$
        case "PREV_COUNT_MENU": //$NON-NLS-1$
            enabled = false;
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
        case "INDEX_CONSULTANT_MENU": //$NON-NLS-1$
            _openIndexConsultant();
            break;
        default:
            break;
        }
    }

    @Override
    public void copy() {
        _table.getActionMap().get("copy").actionPerformed(null); //$NON-NLS-1$
    }

    @Override
    public void selectAll() {
        _table.selectAll();
    }

    @Override
    public SybTable getDefaultTable() {
        return _table;
    }

    /**
     * Called again with the same filter while it asks for running operations, so the rows are
     * always evaluated anew.
     */
    @Override
    public void setFilter(ParsedFilter filter) {
        _filter = filter;
        _tableModel.applyFilter();

        if (_pendingSelection != -1) {
            int row = _tableModel.getRowForOperationIndex(_pendingSelection);
            _pendingSelection = -1;
            if (row != -1) {
                _selectRow(row);
            }
        }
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
        _tableModel.clear();
    }

    @Override
    public void operationsAdded(int indexFirst, int indexLast) {
        _tableModel.addOperations(indexFirst, indexLast);
    }

    @Override
    public void operationUpdated(int index, Operation operation) {
        _tableModel.updateOperation(index, operation);
    }

    @Override
    public void connectionAdded(int connectionID) {
    }

    @Override
    public void handleIOException(String prefix, IOException e) {
    }

    @Override
    public void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData, Vector<ProfilingLineData> lineData, ProfilingSource source, boolean hasBaseline) {
        // Not used
    }

    // **********************************************************************
    // Implementation of "ActionListener".
    // **********************************************************************

    @Override
    public void actionPerformed(ActionEvent event) {
        // The refresh timer: running operations show their time so far.
        if (event.getSource() == _refreshTimer) {
            _table.repaint();
        }
    }

    // **********************************************************************
    // Private methods.
    // **********************************************************************

    private String[] _getLines(Operation operation) {
        return OperationRenderer.getLines(operation, _renderer.getLineCount(), _operations, _serverLogWindow.getLoggingEndTime());
    }

    private void _selectRow(int row) {
        _table.setRowSelectionInterval(row, row);
        _table.scrollRectToVisible(_table.getCellRect(row, 0, true));
    }

    /**
     * Returns the operation of the selected row, or null.
     */
    private Operation _getSelectedOperation() {
        int row = _table.getSelectedRow();
        if (row == -1) {
            return null;
        }
        return _tableModel.getOperationAt(row);
    }

    private void _openPropertySheet() {
        Operation operation = _getSelectedOperation();
        if (operation == null) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        OperationPropertySheet.show(owner, _operations, operation);
    }

    /**
     * Tools | Suggest Index for Statement: the selected row must be a statement that was run with
     * its SQL text.
     */
    private void _openIndexConsultant() {
        Operation operation = _getSelectedOperation();
        String error = null;
        String sql = null;
        if (operation == null) {
            error = "INDEX_CONSULTANT_ERR_NO_STATEMENT"; //$NON-NLS-1$
        }
        else if (operation instanceof ExecutePreparedStatementOperation || operation instanceof PrepareStatementOperation) {
            // Prepared statements are the ones with host variables.
            error = "INDEX_CONSULTANT_ERR_PARAMETERIZED_STATEMENTS_NOT_SUPPORTED"; //$NON-NLS-1$
        }
        else if (operation instanceof ExecuteStatementOperation) {
            sql = ((ExecuteStatementOperation)operation).getSQL();
        }
        if (error == null && (sql == null || sql.trim().isEmpty())) {
            error = "INDEX_CONSULTANT_ERR_OPERATION_HAS_NO_SQL"; //$NON-NLS-1$
        }

        if (error != null) {
            SybOptionPane.showMessageDialog(this, BUNDLE.get(error), BUNDLE.get("INDEX_CONSULTANT_TITLE"), SybOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            return;
        }
        _serverLogWindow.openIndexConsultant(sql);
    }

    // **********************************************************************
    // Private classes - "OperationsTableModel".
    // **********************************************************************

    /**
     * One column; a row's value is its {@link Operation}. The model keeps operation indexes only,
     * because the Operations hold their operations through soft references.
     */
    private class OperationsTableModel extends AbstractTableModel {

        /** The indexes of the listed operations (internal ones left out), in Operations order. */
        private OperationIndexArray _listed = new OperationIndexArray();

        /** The indexes of _listed that the filter keeps: one per row. */
        private OperationIndexArray _rows = new OperationIndexArray();

        void clear() {
            _listed.clear();
            _rows.clear();
            fireTableDataChanged();
        }

        /**
         * An operation that ended before the added event came is read in its final state here;
         * the Operations send no update for it.
         */
        void addOperations(int indexFirst, int indexLast) {
            int firstRow = _rows.size();
            for (int i = indexFirst; i <= indexLast; ++i) {
                Operation operation = _operations.getOperation(i);
                if (operation == null || ETDProcessor.isInternalOperation(operation)) {
                    continue;
                }
                _listed.add(i);
                if (_filter == null || _filter.matches(operation)) {
                    _rows.add(i);
                }
            }
            if (_rows.size() > firstRow) {
                fireTableRowsInserted(firstRow, _rows.size() - 1);
            }
        }

        /**
         * The row is redrawn, or it comes or goes if the change decides the filter.
         */
        void updateOperation(int index, Operation operation) {
            if (_listed.binarySearch(index) < 0) {
                return;
            }
            int position = _rows.binarySearch(index);
            boolean matches = _filter == null || _filter.matches(operation);
            if (position >= 0 && matches) {
                fireTableRowsUpdated(position, position);
            }
            else if (position >= 0) {
                _rows.remove(position);
                fireTableRowsDeleted(position, position);
            }
            else if (matches) {
                position = -position - 1;
                _rows.add(index);
                fireTableRowsInserted(position, position);
            }
        }

        /**
         * Filters the listed operations again. The selected operations stay selected if they are
         * still shown.
         */
        void applyFilter() {
            int[] selectedRows = _table.getSelectedRows();
            int[] selectedIndexes = new int[selectedRows.length];
            for (int i = 0; i < selectedRows.length; ++i) {
                selectedIndexes[i] = _rows.get(selectedRows[i]);
            }

            _rows.clear();
            for (int i = 0; i < _listed.size(); ++i) {
                int index = _listed.get(i);
                Operation operation = (_filter == null) ? null : _operations.getOperation(index);
                if (_filter == null || (operation != null && _filter.matches(operation))) {
                    _rows.add(index);
                }
            }
            fireTableDataChanged();

            for (int index : selectedIndexes) {
                int row = _rows.binarySearch(index);
                if (row >= 0) {
                    _table.addRowSelectionInterval(row, row);
                }
            }
        }

        int getRowForOperationIndex(int index) {
            int row = _rows.binarySearch(index);
            return (row < 0) ? -1 : row;
        }

        Operation getOperationAt(int row) {
            return _operations.getOperation(_rows.get(row));
        }

        @Override
        public int getRowCount() {
            return _rows.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int column) {
            return BUNDLE.get("OPERATIONS_TAB_COLUMN_NAME"); //$NON-NLS-1$
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return Operation.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return getOperationAt(row);
        }

    }

    // **********************************************************************
    // Private classes - "OperationsTable".
    // **********************************************************************

    private class OperationsTable extends SybTable {

        // Popup menu.
        private JPopupMenu _popupMenu;
        private SybMenuItem _copyMenuItem;
        private SybMenuItem _propertiesMenuItem;

        OperationsTable(OperationsTableModel model) {
            setModel(model);
            setDragEnabled(false);
            setGridColor(SystemColor.controlShadow);
            setShowVerticalLines(false);
            getTableHeader().setReorderingAllowed(false);

            setDefaultRenderer(Operation.class, _renderer);
            _renderer.setTableRowHeight(this);

            // Copy puts the text of the selected rows, as shown, on the clipboard.
            setTransferHandler(new TransferHandler() {

                @Override
                public int getSourceActions(JComponent component) {
                    return COPY;
                }

                @Override
                protected Transferable createTransferable(JComponent component) {
                    StringBuilder sb = new StringBuilder();
                    for (int row : getSelectedRows()) {
                        Operation operation = _tableModel.getOperationAt(row);
                        if (operation == null) {
                            continue;
                        }
                        // The lines of the row, separated by tabs; empty ones are left out.
                        String separator = ""; //$NON-NLS-1$
                        for (String line : _getLines(operation)) {
                            if (!line.isEmpty()) {
                                sb.append(separator).append(line);
                                separator = "\t"; //$NON-NLS-1$
                            }
                        }
                        sb.append('\n');
                    }
                    return new StringSelection(sb.toString());
                }

            });

            // Double-click, ENTER and shift+ENTER open the property sheet of the row.
            OperationPropertySheet.openOnDoubleClickAndEnter(this, () -> _openPropertySheet());
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public JPopupMenu getComponentPopupMenu() {
            // Built on first use; Properties needs a selected operation.
            if (_popupMenu == null) {
                _popupMenu = new JPopupMenu();
                _copyMenuItem = new SybMenuItem(BUNDLE.get("OPERATIONS_TAB_COPY_MENU")); //$NON-NLS-1$
                _popupMenu.add(_copyMenuItem);
                _popupMenu.addSeparator();
                _propertiesMenuItem = new SybMenuItem(BUNDLE.get("OPERATIONS_TAB_PROPERTIES_MENU")); //$NON-NLS-1$
                _popupMenu.add(_propertiesMenuItem);

                ActionListener listener = new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        if (event.getSource() == _copyMenuItem) {
                            copy();
                        }
                        else if (event.getSource() == _propertiesMenuItem) {
                            _openPropertySheet();
                        }
                    }

                };
                _copyMenuItem.addActionListener(listener);
                _propertiesMenuItem.addActionListener(listener);
            }
            _copyMenuItem.setEnabled(getSelectedRow() != -1);
            _propertiesMenuItem.setEnabled(_getSelectedOperation() != null);
            return _popupMenu;
        }

    }

    // **********************************************************************
    // Private classes - "OperationsRenderer".
    // **********************************************************************

    /**
     * Draws a row: the title as the superclass draws a String, with the search text marked, and
     * the further lines below it.
     */
    private class OperationsRenderer extends HighlightingTableRenderer {

        private int _lineCount = 2;

        /**
         * The height of one line, without the border; set by setTableRowHeight.
         */
        private int _lineHeight;

        /**
         * The lines of the cell being drawn, or null.
         */
        private String[] _lines;

        OperationsRenderer() {
            super(_serverLogWindow);
        }

        int getLineCount() {
            return _lineCount;
        }

        /**
         * The table's row height follows with setTableRowHeight.
         */
        void setLineCount(int lineCount) {
            _lineCount = Math.max(MIN_LINE_COUNT, Math.min(MAX_LINE_COUNT, lineCount));
        }

        /**
         * Sizes the rows for the number of lines.
         */
        @Override
        void setTableRowHeight(JTable table) {
            super.setTableRowHeight(table);
            Insets insets = getInsets();
            _lineHeight = table.getRowHeight() - insets.top - insets.bottom;
            table.setRowHeight(table.getRowHeight() + (_lineCount - 1) * _lineHeight);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            Operation operation = (Operation)value;
            _lines = (operation == null) ? null : _getLines(operation);
            // Failed operations get the error icon.
            setIcon((operation != null && operation.getErrorCode() < 0) ? ICON_ERROR : null);
            return super.getTableCellRendererComponent(table, (_lines == null) ? null : _lines[0], isSelected, hasFocus, row, column);
        }

        @Override
        protected boolean modelValueMatchesFilter(JTable table, int row, ParsedFilter filter) {
            Operation operation = (Operation)table.getModel().getValueAt(row, 0);
            return operation != null && filter.matches(operation);
        }

        /**
         * Draws the lines below the title, lined up with it.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (_lines == null || _lines.length < 2) {
                return;
            }

            Graphics2D g2 = (Graphics2D)g.create();
            Map<?, ?> desktopHints = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"); //$NON-NLS-1$
            if (desktopHints != null) {
                g2.setRenderingHints(desktopHints);
            }
            Insets insets = getInsets();
            int x = insets.left;
            Icon icon = getIcon();
            if (icon != null) {
                x += icon.getIconWidth() + getIconTextGap();
            }
            g2.setFont(getFont());
            g2.setColor(getForeground());
            int ascent = g2.getFontMetrics().getAscent();
            for (int i = 1; i < _lines.length; ++i) {
                g2.drawString(_lines[i], x, insets.top + i * _lineHeight + ascent);
            }
            g2.dispose();
        }

    }

}
