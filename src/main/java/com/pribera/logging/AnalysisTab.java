/*
 * Aggregates the operations of an Operations source into summary, per-connection and per-user
 * statistics, and shows them in three sortable, read-only tables; hypertext buttons above a card
 * panel switch between them. The tab registers itself as a listener on the source, and
 * operationsAdded, operationUpdated and connectionAdded filter each operation and pass it into the
 * three table models, which keep counts, longest statements and blocking totals. Operations that
 * have no end time wait in a shared incomplete set, and the model getters add their blocking
 * intervals live, measured up to the logging end time. A one-second Swing timer repaints the
 * visible table so those live values move. When an operation completes, its intervals are folded
 * into the stored totals and it leaves the set, so each interval is counted once.
 */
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
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The "Analysis" tab.
 */
class AnalysisTab extends JPanel implements LoggingTab, Operations.Listener, ActionListener {

    /**
     * Single resource bundle for every label, header, tooltip, menu text and status string in the
     * tab; the nested models read it from static initializers, so it must be initialized before
     * them, which its position as the first static field provides.
     */
    private static final LoggingBundleBase BUNDLE = LoggingBundle.getBundle();

    // **********************************************************************
    // Static variables.
    // **********************************************************************

    private static final String SUMMARY_CARD = "Summary"; //$NON-NLS-1$
    /**
     * The card names also serve as case labels in getDefaultTable, _selectCard and the strip
     * painter; each must equal the name given to addCard, or those switches reach their
     * AssertionError default.
     */
    private static final String CONNECTIONS_CARD = "Connections"; //$NON-NLS-1$
    private static final String USERS_CARD = "Users"; //$NON-NLS-1$
    /**
     * Action-map key bound by all three tables; each table has its own input and action maps, so
     * one shared key cannot make their bindings collide.
     */
    private static final String OPEN_PROPERTY_SHEET_KEY = "OPEN_PROPERTY_SHEET_KEY"; //$NON-NLS-1$

    /**
     * Error icon built once at class initialization and reused by ConnectionsRenderer for every
     * connection whose connect attempt failed.
     */
    private static final Icon ICON_ERROR = ImageUtils.getErrorIcon(16);

    // **********************************************************************
    // Member variables.
    // **********************************************************************

    private ServerLogWindow _serverLogWindow;
    /**
     * May be null; it is replaced only through setOperations, which moves this tab's listener
     * registration from the old source to the new one and clears all statistics.
     */
    private Operations _operations;

    // Hypertext buttons.
    private HypertextButtonPanel _hypertextButtonPanel;
    /**
     * actionPerformed matches these buttons by identity against the event source, and the strip
     * painter reads their bounds to underline the one whose card is shown.
     */
    private HypertextButton _summaryHypertextButton;
    private HypertextButton _connectionsHypertextButton;
    private HypertextButton _usersHypertextButton;

    // Card panel.
    private SybCardLayoutPanel _cardPanel;

    // Summary tab.
    private AnalysisPanel _summaryPanel;
    /**
     * The Summary model has six fixed rows of totals and reaches _incompleteOperations,
     * _operations and _getLength through its back-reference to this tab.
     */
    private SummaryTable _summaryTable;
    private SummaryTableModel _summaryTableModel;

    // Connections tab.
    private AnalysisPanel _connectionsPanel;
    /**
     * The Connections model has one row per connection ID, created by _putStatistics from
     * connectionAdded or from a temp connection's operation.
     */
    private ConnectionsTable _connectionsTable;
    private ConnectionsTableModel _connectionsTableModel;

    // Users tab.
    private AnalysisPanel _usersPanel;
    /**
     * The Users model has one row per non-empty user name, and each row keeps the set of
     * connection IDs seen for that user.
     */
    private UsersTable _usersTable;
    private UsersTableModel _usersTableModel;

    /** The time at which logging ended or {@code 0} if unknown. */
    private long _loggingEndTime;

    /** The incomplete operations, ordered by receipt. */
    private HashSet<Operation> _incompleteOperations;

    /** Used to refresh the labels for incomplete operations. */
    private Timer _refreshTimer;

    // **********************************************************************
    // Constructors.
    // **********************************************************************

    AnalysisTab(ServerLogWindow serverLogWindow, Operations operations) {
        // A LinkedHashSet keeps insertion order, so iterating it (in the model getters and the
        // dump helper) follows the order in which operations arrived, while contains and remove
        // stay constant time.
        _incompleteOperations = new LinkedHashSet<>();
        // The tab is the timer's listener, so each tick arrives in actionPerformed. A new Swing
        // Timer does not run until started, and only _resetAnalysis starts or stops this one,
        // depending on whether the source is connected.
        _refreshTimer = new Timer(1000, this);
        // Must be set before the tables are built below: each renderer's constructor passes
        // _serverLogWindow to its base class, and the renderers are created inside the table
        // constructors.
        _serverLogWindow = serverLogWindow;

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 5, 7, 5));

        _hypertextButtonPanel = new HypertextButtonPanel();
        _summaryHypertextButton = new HypertextButton(BUNDLE.get("ANALYSIS_TAB_SUMMARY_HYPERLINK")); //$NON-NLS-1$
        _connectionsHypertextButton = new HypertextButton(BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_HYPERLINK")); //$NON-NLS-1$
        _usersHypertextButton = new HypertextButton(BUNDLE.get("ANALYSIS_TAB_USERS_HYPERLINK")); //$NON-NLS-1$
        // Row layout: summary button, separator, connections button, separator, users button, and
        // a glue cell in column 5 whose weightx of 1 absorbs all spare width, so the three buttons
        // stay packed at the left.
        _hypertextButtonPanel.add(_summaryHypertextButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        _hypertextButtonPanel.add(new JSeparator(JSeparator.VERTICAL), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        _hypertextButtonPanel.add(_connectionsHypertextButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        _hypertextButtonPanel.add(new JSeparator(JSeparator.VERTICAL), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        _hypertextButtonPanel.add(_usersHypertextButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        _hypertextButtonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The button row spans every column of grid row 0 and stretches only horizontally; the
        // card panel is placed below it in row 1.
        add(_hypertextButtonPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // Must exist before the cards are added and before _selectCard runs, since _selectCard and
        // getDefaultTable both read its selected card.
        _cardPanel = new SybCardLayoutPanel();

        // Each view is built in the same order: the model with this tab as back-reference, then
        // the table on that model (which creates its own scroll pane), then the AnalysisPanel that
        // places the scroll pane, and finally the card.
        _summaryTableModel = new SummaryTableModel(this);
        _summaryTable = new SummaryTable(_summaryTableModel);
        _summaryPanel = new AnalysisPanel(_summaryTable);
        _cardPanel.addCard(_summaryPanel, SUMMARY_CARD);

        _connectionsTableModel = new ConnectionsTableModel(this);
        _connectionsTable = new ConnectionsTable(_connectionsTableModel);
        _connectionsPanel = new AnalysisPanel(_connectionsTable);
        _cardPanel.addCard(_connectionsPanel, CONNECTIONS_CARD);

        _usersTableModel = new UsersTableModel(this);
        _usersTable = new UsersTable(_usersTableModel);
        _usersPanel = new AnalysisPanel(_usersTable);
        _cardPanel.addCard(_usersPanel, USERS_CARD);

        // Show the "Summary" card initially.
        _selectCard(SUMMARY_CARD);

        // The card panel fills row 1 and takes all extra space in both directions (weights 1 and
        // 1, fill BOTH), so the tables grow with the tab.
        add(_cardPanel, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // IMPORTANT: Everything else must be set up before "setOperations"...
        // ...is called.
        setOperations(operations);

        // Added last. The tab handles both these buttons and the refresh timer, and
        // actionPerformed tells them apart only by event source.
        _summaryHypertextButton.addActionListener(this);
        _connectionsHypertextButton.addActionListener(this);
        _usersHypertextButton.addActionListener(this);
    }

    // **********************************************************************
    // Implementation of "LoggingTab".
    // **********************************************************************

    @Override
    public void setOperations(Operations operations) {
        // Detach from the previous source first, so it stops calling back into this tab; a source
        // left attached would keep adding counts to the freshly cleared models.
        if (_operations != null) {
            _operations.removeListener(this);
        }
        // A null source is accepted: the models stay empty, the Summary value column shows
        // nothing, and _resetAnalysis stops the timer.
        _operations = operations;
        if (_operations != null) {
            _operations.addListener(this);
        }
        // Clears all three models and the incomplete set so statistics from two sources never mix.
        // Operations the new source already holds are not replayed here; the models fill only from
        // listener callbacks received after this point.
        _resetAnalysis();
    }

    @Override
    public String getName() {
        return BUNDLE.get("ANALYSIS_TAB_TITLE"); //$NON-NLS-1$
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Items for zooming, paging counts and the index consultant are disabled whenever the shared
     * menu is shown over this tab; every other id is enabled, even ids that menuItemClicked
     * ignores. setEnabled is called only when the state actually differs.
     */
    @Override
    public void menuItemShown(JMenu menu, JMenuItem item, String id) {
        boolean enabled;
        switch (id) {
        case "INDEX_CONSULTANT_MENU": //$NON-NLS-1$
        case "ZOOM_IN_MENU": //$NON-NLS-1$
        case "ZOOM_OUT_MENU": //$NON-NLS-1$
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
        // Only COPY_MENU acts on this tab; any other id falls through to the empty default and
        // does nothing.
        switch (id) {
        case "COPY_MENU": //$NON-NLS-1$
            copy();
            break;
        default:
            break;
        }
    }

    @Override
    public void copy() {
        _copy(getDefaultTable());
    }

    @Override
    public void selectAll() {
        _selectAll(getDefaultTable());
    }

    @Override
    public SybTable getDefaultTable() {
        // Maps the selected card name to its table; an unknown name throws AssertionError. copy,
        // selectAll and the timer's repaint all go through here, so a new card also needs a case
        // in this switch.
        SybTable table;
        switch (_cardPanel.getSelectedCard()) {
        case SUMMARY_CARD:
            table = _summaryTable;
            break;
        case CONNECTIONS_CARD:
            table = _connectionsTable;
            break;
        case USERS_CARD:
            table = _usersTable;
            break;
        default:
            throw new AssertionError("Unexpected card: " + _cardPanel.getSelectedCard()); //$NON-NLS-1$
        }
        return table;
    }

    @Override
    public void setFilter(ParsedFilter filter) {
        // Filtering is not applied.
    }

    /**
     * Returns null, not an empty array, to report that this tab offers no search.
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
        // Clears everything just as a source change does, including starting or stopping the timer
        // according to the source's isConnected state.
        _resetAnalysis();
    }

    @Override
    public void operationsAdded(int indexFirst, int indexLast) {

        // Refreshed first because _getLength measures any operation or interval that has no end
        // time up to _loggingEndTime; the zero-length test for internal server operations below
        // depends on the new value.
        _loggingEndTime = _serverLogWindow.getLoggingEndTime();

        // The bounds are inclusive, and each index is read back from _operations. For every kept
        // operation the connection and user rows are created before the counts are updated,
        // because every increment method silently skips a connection or user that has no row.
        for (int i = indexFirst;i <= indexLast;++i) {
            Operation operation = _operations.getOperation(i);

            // Certain operations are excluded from the analysis.
            if (operation == null) {
                continue;
            }
            // Operations that ETDProcessor classifies as internal are left out of all three views.
            if (ETDProcessor.isInternalOperation(operation)) {
                continue;
            }
            // An INTERNAL_SERVER operation is skipped only if its length is zero; if it has no end
            // time it is measured to _loggingEndTime. Example: start 500, end time 0, logging end
            // 500 gives 0 and the operation is skipped; with logging end 800 it measures 300 and
            // is counted.
            if (operation.getOperationType() == Operation.OperationType.INTERNAL_SERVER && _getLength(operation) == 0) {
                continue;
            }

            // Initialize a temp connection.
            _initializeTempConnection(operation);

            // Initialize the user name.
            _initializeUser(operation);

            // Update the counts.
            _updateOperationAndStatementCounts(operation);

            // Update the longest statement.
            _updateLongestStatements(operation);

            // Update the block time.
            if (operation.getEndTime() != 0) {
                // _updateBlockTimes asserts a nonzero end time, so only completed operations go
                // straight into the stored totals. The others wait in _incompleteOperations, where
                // the model getters count their intervals live until operationUpdated folds them
                // in.
                _updateBlockTimes(operation);
            }
            else {
                _incompleteOperations.add(operation);
            }
        }
    }

    @Override
    public void operationUpdated(int row, Operation operation) {

        // Refreshed for the same reason as in operationsAdded. An update re-checks only the
        // longest statement and the blocking totals; the row creation and the counts were settled
        // when the operation was added.
        _loggingEndTime = _serverLogWindow.getLoggingEndTime();

        // Update the longest statement.
        _updateLongestStatements(operation);

        // Update the block time.
        if (operation.getEndTime() != 0 && _incompleteOperations.contains(operation)) {
            // Blocking intervals are folded into the stored totals only once the operation has an
            // end time, and only for an operation that was incomplete when added: one that was
            // already complete then, or is updated again, has its intervals in the totals already.
            // Removing it from _incompleteOperations at the same moment stops the model getters
            // from adding the same intervals a second time as live increments.
            _updateBlockTimes(operation);
            _incompleteOperations.remove(operation);
        }
    }

    /**
     * Creates the connection's row as soon as the source reports it, before any of its operations
     * arrive; rows for IDs of 1000000000 and above are created instead, on demand, from their
     * operations.
     */
    @Override
    public void connectionAdded(int connectionID) {

        // Initialize the statistics for this client connection.
        _initializeClientConnection(connectionID);

    }

    /**
     * I/O errors reported by the source produce no reaction in this tab.
     */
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

        // All three buttons and the refresh timer share this handler. Identity comparison against
        // the event source picks the branch, and an event from any other source does nothing.
        Object source = event.getSource();

        // Action handled by "_hypertextButtons"?
        if (source == _summaryHypertextButton) {
            // The fade overlay is added before the card changes. A click on the button of the card
            // already shown still adds the overlay, although _selectCard then returns at once.
            _showFadingPanel();
            _selectCard(SUMMARY_CARD);
        }
        else if (source == _connectionsHypertextButton) {
            _showFadingPanel();
            _selectCard(CONNECTIONS_CARD);
        }
        else if (source == _usersHypertextButton) {
            _showFadingPanel();
            _selectCard(USERS_CARD);
        }

        // Action handled by a timer?
        else if (source == _refreshTimer) {
            // Repaint so that the durations of incomplete operations are
            // recomputed.
            getDefaultTable().repaint();
        }

    }

    // **********************************************************************
    // Private methods - event handlers.
    // **********************************************************************

    private void _resetAnalysis() {

        // Reset the models.
        _summaryTableModel.clear();
        // Each clear fires its own change event. The Summary model keeps its six rows and only
        // zeroes its totals, while the Connections and Users models drop all their rows.
        _connectionsTableModel.clear();
        _usersTableModel.clear();

        // Init.
        _loggingEndTime = 0;
        // The end time and the incomplete set are reset together with the models, so no getter can
        // add intervals from operations of a previous source.
        _incompleteOperations.clear();

        // Start or stop the refresh timer based on whether or not a profiling
        // source is connected. The refresh timer wakes up every second to
        // refresh the durations of "incomplete" operations.
        if (_operations != null && _operations.isConnected()) {
            _refreshTimer.start();
        }
        else {
            _refreshTimer.stop();
        }

    }

    /**
     * IDs of 1000000000 and above return early, since _initializeTempConnection handles them. The
     * Summary connection count rises only when _putStatistics reports a new row, so a repeated
     * connectionAdded for the same ID counts once.
     */
    private void _initializeClientConnection(int connectionID) {

        // Only applies to client connections.
        if (!_isClientConnection(connectionID)) {
            return;
        }

        // Initialize the client connection.
        if (_connectionsTableModel._putStatistics(connectionID)) {
            _summaryTableModel.incrementConnectionCount();
        }

    }

    /**
     * Handles only IDs of 1000000000 and above (the -1 "no connection" value is below that, so it
     * returns here too). A row is created only from DB_EVENT or INTERNAL_SERVER operations; other
     * types on such IDs get no row here, so the increments ignore them. The Summary count rises
     * only for a new row.
     */
    private void _initializeTempConnection(Operation operation) {

        // Only for temp connections, which include server and internal server
        // connections.
        int connectionID = operation.getConnectionID();
        if (_isClientConnection(connectionID)) {
            return;
        }

        switch (operation.getOperationType()) {
        case DB_EVENT:
        case INTERNAL_SERVER:
            if (_connectionsTableModel._putStatistics(connectionID)) {
                _summaryTableModel.incrementConnectionCount();
            }
            break;
        default:
            break;
        }

    }

    /**
     * Registers the user and adds the operation's connection ID to that user's set. The set drops
     * duplicates, so the user's connection count is the number of distinct IDs. Example:
     * operations from user A on connections 5, 5 and 7 leave the set {5, 7} and a count of 2.
     */
    private void _initializeUser(Operation operation) {

        // Operations without a user are not counted per user.
        String user = operation.getUser();
        if (user == null) {
            return;
        }
        _usersTableModel._putStatistics(user, operation.getConnectionID());

    }

    /**
     * Every kept operation adds one to the Summary operation count, and statements
     * (EXECUTE_STATEMENT or EXECUTE_PREPARED_STATEMENT) also add one to the statement count.
     * Connection ID -1 and a null user skip their views, and a connection or user without a row is
     * skipped inside the model.
     */
    private void _updateOperationAndStatementCounts(Operation operation) {

        int connectionID = operation.getConnectionID();
        String user = operation.getUser();
        boolean isStatement = _isStatement(operation);

        // ** -- "Summary" tab -- **
        _summaryTableModel.incrementOperationCount();
        if (isStatement) {
            _summaryTableModel.incrementStatementCount();
        }

        // ** -- "Connections" tab -- **
        if (connectionID != -1) {
            _connectionsTableModel.incrementOperationCount(connectionID);
            if (isStatement) {
                _connectionsTableModel.incrementStatementCount(connectionID);
            }
        }

        // ** -- "Users" tab -- **
        if (user != null) {
            _usersTableModel.incrementOperationCount(user);
            if (isStatement) {
                _usersTableModel.incrementStatementCount(user);
            }
        }

    }

    /**
     * Non-statements are ignored. An empty slot measures -1 through _getLength(null), so any
     * statement of length 0 or more fills it; the test is strict, so on a tie the statement seen
     * first stays. Example: holder length 400, new statement from 1000 to 1500 measures 500 and
     * replaces it. operationUpdated calls this again so a statement that grows can overtake the
     * holder.
     */
    private void _updateLongestStatements(Operation operation) {

        if (!_isStatement(operation)) {
            return;
        }
        int connectionID = operation.getConnectionID();
        String user = operation.getUser();
        long length = _getLength(operation);

        // ** -- "Summary" tab -- **
        if (length > _getLength(_summaryTableModel.getLongestStatement())) {
            _summaryTableModel.setLongestStatement(operation);
        }

        // ** -- "Connections" tab -- **
        if (connectionID != -1 && length > _getLength(_connectionsTableModel.getLongestStatement(connectionID))) {
            _connectionsTableModel.setLongestStatement(connectionID, operation);
        }

        // ** -- "Users" tab -- **
        if (user != null && length > _getLength(_usersTableModel.getLongestStatement(user))) {
            _usersTableModel.setLongestStatement(user, operation);
        }

    }

    /**
     * Adds each nonzero-length blocking interval of a completed operation to the blocked time of
     * the Summary, of the operation's connection and of its user, and to the blocking time of the
     * connection and user that blocked it. The totals are plain sums, so the callers run this once
     * per operation.
     */
    private void _updateBlockTimes(Operation operation) {

        assert operation.getEndTime() != 0;

        // Init.
        int connectionID = operation.getConnectionID();
        String user = operation.getUser();

        // Get the blocking intervals. If none, there is nothing to do.
        List<BlockingInterval> biList = operation.getBlockingIntervals();
        // A null list means the operation has no intervals; an empty list simply skips the loop.
        if (biList == null) {
            return;
        }

        // Loop through all the blocking intervals.
        long length;
        for (BlockingInterval bi : biList) {

            // Ignore this interval if its length is zero.
            length = _getLength(bi);
            // Zero-length intervals are skipped so they fire no row updates. Example: an interval
            // from 200 to 260 adds 60 to the Summary, the connection and the user totals.
            if (length == 0) {
                continue;
            }

            // ** -- "Summary" tab -- **
            _summaryTableModel.incrementBlockedTime(length);

            // ** -- "Connections" tab -- **
            if (connectionID != -1) {
                _connectionsTableModel.incrementBlockedTime(connectionID, length);
            }
            // The blocker is charged only when its connection ID is positive, and
            // incrementBlockingTime ignores it unless that connection already has a row.
            if (bi.blockingConnection > 0) {
                _connectionsTableModel.incrementBlockingTime(bi.blockingConnection, length);
            }

            // ** -- "Users" tab -- **
            if (user != null) {
                _usersTableModel.incrementBlockedTime(user, length);
            }
            // The blocking user is resolved from the blocking connection through the source; if
            // the source knows no user for it, no user is charged.
            if (bi.blockingConnection != 0) {
                String blockingUser = _operations.getUser(bi.blockingConnection);
                if (blockingUser != null) {
                    _usersTableModel.incrementBlockingTime(blockingUser, length);
                }
            }

        }

    }

    // **********************************************************************
    // Private methods - utility.
    // **********************************************************************

    /**
     * Returns the length of {@code operation}, {@code -1} if {@code null}. An
     * incomplete operation is measured up to the time at which logging ended.
     */
    private long _getLength(Operation operation) {

        // The -1 for null makes an empty longest-statement slot shorter than any real statement in
        // _updateLongestStatements.
        if (operation == null) {
            return -1;
        }
        long startTime = operation.getStartTime();
        long endTime = operation.getEndTime();
        // An end time of 0 means the operation has not ended. Example: start 1000, end 0, logging
        // end 1800 gives 800; once the end time arrives, the stored end is used instead.
        if (endTime == 0) {
            endTime = _loggingEndTime;
        }
        return endTime - startTime;

    }

    private long _getLength(BlockingInterval bi) {

        if (bi == null) {
            return 0;
        }
        // A null interval gives 0 rather than -1, so a missing interval adds nothing to a sum.
        // Example: start 300, end 0, logging end 450 gives 150 while it runs; when it ends at 420,
        // 120 is what goes into the stored totals.
        long startTime = bi.startTime;
        long endTime = bi.endTime;

        // An interval that has not ended is measured up to the time at which
        // logging ended.
        if (endTime == 0) {
            endTime = _loggingEndTime;
        }
        return endTime - startTime;

    }

    // **********************************************************************
    // Private classes and methods - statement analysis.
    // **********************************************************************

    /**
     * Returns {@code true} if {@code operation} is non-{@code null} and
     * represents an executed statement.
     */
    private static boolean _isStatement(Operation operation) {

        if (operation == null) {
            return false;
        }

        Operation.OperationType type = operation.getOperationType();
        // Only these two operation types count as statements for the counts, the longest-statement
        // tracking and the SQL shown.
        switch (type) {
        case EXECUTE_STATEMENT:
        case EXECUTE_PREPARED_STATEMENT:
            return true;
        default:
            return false;
        }

    }

    /**
     * Returns the SQL for {@code operation} or {@code null} if not a statement.
     */
    private static String _getStatementSQL(Operation operation) {

        // The instanceof checks pick the subclass that carries the SQL; a statement-typed
        // operation of neither class yields null.
        if (!_isStatement(operation)) {
            return null;
        }

        String sql = null;
        if (operation instanceof ExecuteStatementOperation) {
            ExecuteStatementOperation es = (ExecuteStatementOperation)operation;
            sql = es.getSQL();
        }
        else if (operation instanceof ExecutePreparedStatementOperation) {
            ExecutePreparedStatementOperation eps = (ExecutePreparedStatementOperation)operation;
            sql = eps.getSQL();
        }
        return sql;

    }

    // **********************************************************************
    // Private methods - connection analysis.
    // **********************************************************************

    /**
     * Returns {@code true} if {@code connectionID} is a client connection,
     * that is, if it is below 1000000000.
     */
    private boolean _isClientConnection(int connectionID) {

        // Every negative ID, including -1, also falls below the bound and counts as a client
        // connection.
        return (connectionID < 1000000000);

    }

    // **********************************************************************
    // Private methods - miscellaneous.
    // **********************************************************************

    private void _selectCard(String card) {

        // Nothing to do if no change.
        if (card.equals(_cardPanel.getSelectedCard())) {
            // Leaves focus and the strip unchanged when the requested card is already shown.
            return;
        }

        // Display the desired card and move the keyboard focus to it.
        _cardPanel.setSelectedCard(card);
        // Focus is requested for the panel that holds the table, not for the table itself. The
        // default case reports the selected card, which by now equals the requested one.
        switch (card) {
        case SUMMARY_CARD:
            _summaryPanel.requestFocusInWindow();
            break;
        case CONNECTIONS_CARD:
            _connectionsPanel.requestFocusInWindow();
            break;
        case USERS_CARD:
            _usersPanel.requestFocusInWindow();
            break;
        default:
            throw new AssertionError("Unexpected card: " + _cardPanel.getSelectedCard()); //$NON-NLS-1$
        }

        // Repaint the "HypertextButtonPanel".
        _hypertextButtonPanel.repaint();

    }

    /**
     * Does nothing while the tab is not visible. Otherwise the card panel's bounds are placed in
     * the root pane's layered pane, so the overlay covers exactly the cards.
     */
    private void _showFadingPanel() {

        // Display a fading panel over the card panel.
        if (!isVisible()) {
            return;
        }
        // getBounds is in the coordinate space of the card panel's parent, so the rectangle is
        // converted from that parent into the layered pane's coordinates.
        Rectangle r1 = _cardPanel.getBounds();
        JLayeredPane layeredPane = getRootPane().getLayeredPane();
        Rectangle r2 = SwingUtilities.convertRectangle(_cardPanel.getParent(), r1, layeredPane);
        layeredPane.add(new OpacityPanel(15, r2));

    }

    /**
     * Runs the table's own copy action from its action map, which copies the selected rows through
     * the table's transfer handler; the action is invoked with a null event.
     */
    private void _copy(JTable table) {

        Action action = table.getActionMap().get("copy"); //$NON-NLS-1$
        action.actionPerformed(null);

    }

    private void _selectAll(JTable table) {

        table.selectAll();

    }

    /**
     * Takes the selected row's longest statement, finds its current index in the source, and asks
     * the window to select that row on the Operations tab; a null statement or an index of -1 ends
     * it with no effect.
     */
    private void _showOnOperationsTab(AnalysisTable table) {

        Operation longestStatement = table.getLongestStatementForSelectedRow();
        if (longestStatement == null) {
            return;
        }
        int row = _operations.getOperationIndex(longestStatement);
        if (row == -1) {
            return;
        }
        _serverLogWindow.selectOperationInOperationsTab(row);

    }

    /**
     * Shared by double-click, ENTER, shift+ENTER and the Properties item of every table. A row
     * without a longest statement opens nothing; in the Summary that is every row except Longest
     * Statement.
     */
    private void _openPropertySheet(AnalysisTable table) {

        Operation longestStatement = table.getLongestStatementForSelectedRow();
        if (longestStatement == null) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        OperationPropertySheet.show(owner, _operations, longestStatement);

    }

    /**
     * Returns a constant false.
     */
    private static boolean _dbgEnabled() {

        return false;

    }

    /**
     * Prints the tag left-aligned in 40 characters and the counter right-aligned in 12, followed
     * by a newline, on standard output.
     */
    private static void _dumpCounter(String tag, long counter) {

        System.out.printf("%-40s %12d\n", tag, counter); //$NON-NLS-1$

    }

    private static void _dumpOperation(int num, Operation operation) {

        // Prints a 6-wide sequence number, the operation type name left-aligned in 32 characters
        // and the operation's title text.
        System.out.printf("%6d: %-32s %s\n", num, operation.getOperationType().name(), operation.getTitleText()); //$NON-NLS-1$

    }

    /**
     * Lists the incomplete operations in insertion order, numbered from 1, between two rule lines
     * on standard output.
     */
    private void _dumpIncompleteOperations() {

        System.out.println("--------INCOMPLETE--------"); //$NON-NLS-1$
        int num = 0;
        for (Operation operation : _incompleteOperations) {
            ++num;
            _dumpOperation(num, operation);
        }
        System.out.println("--------------------------"); //$NON-NLS-1$

    }

    // **********************************************************************
    // Private classes - "HypertextButtonPanel".
    // **********************************************************************

    private class HypertextButtonPanel extends JPanel {

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        HypertextButtonPanel() {

            // Button row that also paints the selection strip; as an inner class it reads the
            // tab's _cardPanel and buttons, so it can only paint once the tab has built them.
            super(new GridBagLayout());
            // The empty bottom border of 5 reserves the space in which paintComponent draws the
            // strip, 4 high, under the selected button.
            setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        }

        // **********************************************************************
        // Override "JComponent".
        // **********************************************************************

        @SuppressWarnings("boxing")
        @Override
        public void paintComponent(Graphics g) {

            // The background is painted first so that the strip lands on top of it.
            super.paintComponent(g);

            // Paint an anti-aliased, orange strip below the selected
            // "HypertextButton".
            Graphics2D g2d = (Graphics2D)g;

            // Anti-alias the graphics.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Get the boundaries of the selected "HypertextButton".
            Rectangle rc;
            // The strip follows the selected card, not the last button clicked; _selectCard
            // repaints this panel after every change so the strip moves with it.
            switch (_cardPanel.getSelectedCard()) {
            case SUMMARY_CARD:
                rc = _summaryHypertextButton.getBounds();
                break;
            case CONNECTIONS_CARD:
                rc = _connectionsHypertextButton.getBounds();
                break;
            case USERS_CARD:
                rc = _usersHypertextButton.getBounds();
                break;
            default:
                throw new AssertionError("Unexpected card: " + _cardPanel.getSelectedCard()); //$NON-NLS-1$
            }

            // Fill in the strip.
            Color savedColor = g2d.getColor();
            g2d.setColor(Color.orange);
            // The strip starts right under the button's bottom edge and matches its width.
            // Example: bounds x 10, y 2, width 60, height 18 fill x 10 to 70 and y 20 to 24.
            g2d.fillRect(rc.x, rc.y + rc.height, rc.width, 4);
            // The previous color is restored so the Graphics object is passed on as it was
            // received.
            g2d.setColor(savedColor);

        }

    }

    // **********************************************************************
    // Private classes - "AnalysisPanel".
    // **********************************************************************

    private static class AnalysisPanel extends JPanel {

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        private AnalysisTable _table;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        AnalysisPanel(AnalysisTable table) {

            setLayout(new GridBagLayout());
            _table = table;
            // The table's scroll pane, created by the AnalysisTable constructor, fills the panel
            // with an inset of 5 on every side.
            add(_table._scrollPane, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        }

    }

    // **********************************************************************
    // Private classes - "AnalysisTable".
    // **********************************************************************

    private abstract class AnalysisTable extends SybTable {

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        private JScrollPane _scrollPane;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        AnalysisTable(TableModel model) {

            // Every analysis table is read-only, sorted through a TableRowSorter built on its
            // model, and owns the scroll pane that AnalysisPanel places.
            setModel(model);
            TableRowSorter sorter = new TableRowSorter(model);
            // With sortsOnUpdates on, the sorter re-sorts when the model fires row updates, so a
            // table sorted on a changing count stays in order as values change.
            sorter.setSortsOnUpdates(true);
            setRowSorter(sorter);

            setDragEnabled(false);
            setGridColor(SystemColor.controlShadow);
            // The scroll pane wraps this table here, so the table must not be added to any other
            // container.
            _scrollPane = new JScrollPane(this);

        }

        // **********************************************************************
        // Public methods.
        // **********************************************************************

        abstract Operation getLongestStatementForSelectedRow();

        // **********************************************************************
        // Override "SybTable".
        // **********************************************************************

        @Override
        public boolean isCellEditable(int row, int column) {

            // Returns false for every cell, so no editor ever starts and ENTER and double-click
            // stay free for the property sheet.
            return false;

        }

        @Override
        public void setTableHeader(JTableHeader tableHeader) {

            // Reordering is turned off on every header, including the tooltip headers the
            // subclasses install, so the view column index the renderers switch on always equals
            // the model's COL_ index.
            super.setTableHeader(tableHeader);
            tableHeader.setReorderingAllowed(false);

        }

    }

    //**********************************************************************
    // Private classes - "SummaryTable".
    //**********************************************************************

    private class SummaryTable extends AnalysisTable {

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        // "Summary" popup menu.
        private JPopupMenu _popupMenu;
        private SybMenuItem _copyMenuItem;
        private SybMenuItem _selectAllMenuItem;
        private SybMenuItem _showOnOperationsTabMenuItem;
        private SybMenuItem _propertiesMenuItem;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        SummaryTable(TableModel model) {

            // Summary table: two String columns, sorted by the name column, with double-click,
            // ENTER and shift+ENTER opening the property sheet for the longest statement.
            super(model);

            // The renderer sets the table's row height and is registered for String, the declared
            // class of both Summary columns.
            SummaryRenderer renderer = new SummaryRenderer();

            // Set the header "tool tips".
            setTableHeader(new ToolTipTableHeader(getColumnModel(), SummaryTableModel.COL_TOOLTIPS));

            // Sort this table by name.
            getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(SummaryTableModel.COL_NAME, SortOrder.ASCENDING)));

            // Configure the renderers.
            renderer.setTableRowHeight(this);
            setDefaultRenderer(String.class, renderer);

            // Add a mouse listener so that if the user double-clicks a row, it
            // brings up the property sheet for the "Longest Statement" operation.
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent event) {

                    // Double click?
                    if (event.getClickCount() == 2) {
                        _openPropertySheet(SummaryTable.this);
                    }

                }

            });

            // Add a key binding for "shift+ENTER" and "ENTER" so that the
            // window displays the property sheet for the "Longest Statement"
            // operation.
            InputMap inputMap = getInputMap(WHEN_FOCUSED);
            // WHEN_FOCUSED bindings act only while this table has focus and take precedence over
            // the look-and-feel's ENTER binding; plain and shift ENTER both map to the shared key.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), OPEN_PROPERTY_SHEET_KEY);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), OPEN_PROPERTY_SHEET_KEY);
            getActionMap().put(OPEN_PROPERTY_SHEET_KEY, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    _openPropertySheet(SummaryTable.this);

                }

            });

        }

        // **********************************************************************
        // Override "AnalysisTable".
        // **********************************************************************

        @Override
        Operation getLongestStatementForSelectedRow() {

            // getSelectedRow gives the first selected row in view order; -1 means no selection,
            // and the method returns null.
            int row = getSelectedRow();
            if (row == -1) {
                return null;
            }
            // The view row is converted through the sorter before the model is asked; once sorting
            // reorders rows, the view index would name the wrong Summary row.
            row = convertRowIndexToModel(row);
            if (row == -1) {
                return null;
            }
            SummaryTableModel model = (SummaryTableModel)getModel();
            return model.getLongestStatementForRow(row);

        }

        // **********************************************************************
        // Override "JTable".
        // **********************************************************************

        @Override
        public JPopupMenu getComponentPopupMenu() {

            // Construct the popup menu if necessary. The "Show on Operations Tab"
            // and "Properties" menu items are only enabled if the row represents
            // a real statement.
            if (_popupMenu == null) {
                _createPopupMenu();
            }
            // Only the Longest Statement row yields an operation, so both items are disabled on
            // the other five rows, and on that row too while no statement has been seen.
            boolean hasLongestStatement = getLongestStatementForSelectedRow() != null;
            _showOnOperationsTabMenuItem.setEnabled(hasLongestStatement);
            _propertiesMenuItem.setEnabled(hasLongestStatement);
            return _popupMenu;

        }

        // **********************************************************************
        // Private methods.
        // **********************************************************************

        private void _createPopupMenu() {

            // Create the popup menu and each menu item.
            _popupMenu = new JPopupMenu();

            // Create the "Copy" menu item.
            _copyMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_COPY_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_copyMenuItem);

            // Create the "Select All" menu item.
            _selectAllMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_SELECT_ALL_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_selectAllMenuItem);

            // Create the "Show on Operations Tab" menu item.
            _showOnOperationsTabMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_showOnOperationsTabMenuItem);

            // Create the "Properties" menu item.
            _popupMenu.addSeparator();
            _propertiesMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_PROPERTIES_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_propertiesMenuItem);

            // Create an action listener shared by the menu items.
            ActionListener listener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    // One listener serves all four items; it branches on the event source, so the
                    // items must be the same instances stored in the fields.
                    Object source = event.getSource();

                    // Copy the row.
                    if (source == _copyMenuItem) {
                        _copy(SummaryTable.this);
                    }

                    // Select all the rows.
                    else if (source == _selectAllMenuItem) {
                        _selectAll(SummaryTable.this);
                    }

                    // Show the operation on the "Operations" tab.
                    else if (source == _showOnOperationsTabMenuItem) {
                        _showOnOperationsTab(SummaryTable.this);
                    }

                    // Open the property sheet.
                    else if (source == _propertiesMenuItem) {
                        _openPropertySheet(SummaryTable.this);
                    }

                }

            };

            // Add the listener to the menu items.
            _copyMenuItem.addActionListener(listener);
            _selectAllMenuItem.addActionListener(listener);
            _showOnOperationsTabMenuItem.addActionListener(listener);
            _propertiesMenuItem.addActionListener(listener);

        }

    }

    // **********************************************************************
    // Private classes - "ConnectionsTable".
    // **********************************************************************

    private class ConnectionsTable extends AnalysisTable {

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        // "Connections" popup menu.
        private JPopupMenu _popupMenu;
        private SybMenuItem _copyMenuItem;
        private SybMenuItem _selectAllMenuItem;
        private SybMenuItem _showOnOperationsTabMenuItem;
        private SybMenuItem _propertiesMenuItem;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        ConnectionsTable(TableModel model) {

            // Connections table: sorted by connection ID, with columns sized freely and scrolled
            // horizontally, and the same double-click and ENTER behaviour as the other tables.
            super(model);

            ConnectionsRenderer renderer = new ConnectionsRenderer();

            // Set the header "tool tips".
            setTableHeader(new ToolTipTableHeader(getColumnModel(), ConnectionsTableModel.COL_TOOLTIPS));

            // Sort this table by connection.
            getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(ConnectionsTableModel.COL_CONNECTION, SortOrder.ASCENDING)));

            // Configure the renderers.
            renderer.setTableRowHeight(this);
            // Registering for all four column classes sends every column through
            // ConnectionsRenderer, which then chooses its formatting by column index rather than
            // by class.
            setDefaultRenderer(Integer.class, renderer);
            setDefaultRenderer(Date.class, renderer);
            setDefaultRenderer(Long.class, renderer);
            setDefaultRenderer(String.class, renderer);

            // Allow horizontal scrolling.
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Add a mouse listener so that if the user double-clicks a row, it
            // brings up the property sheet for the "Longest Statement" operation.
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent event) {

                    // Double click?
                    if (event.getClickCount() == 2) {
                        _openPropertySheet(ConnectionsTable.this);
                    }

                }

            });

            // Add a key binding for "shift+ENTER" and "ENTER" so that the
            // window displays the property sheet for the "Longest Statement"
            // operation.
            InputMap inputMap = getInputMap(WHEN_FOCUSED);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), OPEN_PROPERTY_SHEET_KEY);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), OPEN_PROPERTY_SHEET_KEY);
            getActionMap().put(OPEN_PROPERTY_SHEET_KEY, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    _openPropertySheet(ConnectionsTable.this);

                }

            });

        }

        // **********************************************************************
        // Override "AnalysisTable".
        // **********************************************************************

        @Override
        Operation getLongestStatementForSelectedRow() {

            // Same view-to-model conversion as in SummaryTable; the model row is then looked up in
            // _rowIndexMap, whose keys follow insertion order, not sort order.
            int row = getSelectedRow();
            if (row == -1) {
                return null;
            }
            row = convertRowIndexToModel(row);
            if (row == -1) {
                return null;
            }
            ConnectionsTableModel model = (ConnectionsTableModel)getModel();
            return model.getLongestStatementForRow(row);

        }

        // **********************************************************************
        // Override "JTable".
        // **********************************************************************

        @Override
        public void doLayout() {

            // Layout is delegated to ServerLogWindow.tableDoLayout with COL_LONGEST_STATEMENT;
            // UsersTable makes the same call with its own column index.
            ServerLogWindow.tableDoLayout(this, ConnectionsTableModel.COL_LONGEST_STATEMENT);

        }

        @Override
        public JPopupMenu getComponentPopupMenu() {

            // Construct the popup menu if necessary. The "Show on Operations Tab"
            // and "Properties" menu items are only enabled if the row represents
            // a real statement.
            if (_popupMenu == null) {
                _createPopupMenu();
            }
            // A connection that has run no statement yet has no longest statement, so Show on
            // Operations Tab and Properties are disabled on its row.
            boolean hasLongestStatement = getLongestStatementForSelectedRow() != null;
            _showOnOperationsTabMenuItem.setEnabled(hasLongestStatement);
            _propertiesMenuItem.setEnabled(hasLongestStatement);
            return _popupMenu;

        }

        // **********************************************************************
        // Private methods.
        // **********************************************************************

        private void _createPopupMenu() {

            // Create the popup menu and each menu item.
            _popupMenu = new JPopupMenu();

            // Create the "Copy" menu item.
            _copyMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_COPY_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_copyMenuItem);

            // Create the "Select All" menu item.
            _selectAllMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_SELECT_ALL_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_selectAllMenuItem);

            // Create the "Show on Operations Tab" menu item.
            _showOnOperationsTabMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_showOnOperationsTabMenuItem);

            // Create the "Properties" menu item.
            _popupMenu.addSeparator();
            _propertiesMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_PROPERTIES_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_propertiesMenuItem);

            // Create an action listener shared by the menu items.
            ActionListener listener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    Object source = event.getSource();

                    // Copy the row.
                    if (source == _copyMenuItem) {
                        _copy(ConnectionsTable.this);
                    }

                    // Select all the rows.
                    else if (source == _selectAllMenuItem) {
                        _selectAll(ConnectionsTable.this);
                    }

                    // Show the operation on the "Operations" tab.
                    else if (source == _showOnOperationsTabMenuItem) {
                        _showOnOperationsTab(ConnectionsTable.this);
                    }

                    // Open the property sheet.
                    else if (source == _propertiesMenuItem) {
                        _openPropertySheet(ConnectionsTable.this);
                    }

                }

            };

            // Add the listener to the menu items.
            _copyMenuItem.addActionListener(listener);
            _selectAllMenuItem.addActionListener(listener);
            _showOnOperationsTabMenuItem.addActionListener(listener);
            _propertiesMenuItem.addActionListener(listener);

        }

    }

    //**********************************************************************
    // Private classes - "UsersTable".
    //**********************************************************************

    private class UsersTable extends AnalysisTable {

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        // "Users" popup menu.
        private JPopupMenu _popupMenu;
        private SybMenuItem _copyMenuItem;
        private SybMenuItem _selectAllMenuItem;
        private SybMenuItem _showOnOperationsTabMenuItem;
        private SybMenuItem _propertiesMenuItem;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        UsersTable(TableModel model) {

            // Users table: sorted by user name, with columns sized freely and scrolled
            // horizontally, and the same double-click and ENTER behaviour as the other tables.
            super(model);

            UsersRenderer renderer = new UsersRenderer();

            // Set the header "tool tips".
            setTableHeader(new ToolTipTableHeader(getColumnModel(), UsersTableModel.COL_TOOLTIPS));

            // Sort this table by user.
            getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(UsersTableModel.COL_USER, SortOrder.ASCENDING)));

            // Configure the renderers.
            renderer.setTableRowHeight(this);
            // String and Long together cover every declared column class of the Users model, so
            // UsersRenderer sees every column.
            setDefaultRenderer(String.class, renderer);
            setDefaultRenderer(Long.class, renderer);

            // Allow horizontal scrolling.
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Add a mouse listener so that if the user double-clicks a row, it
            // brings up the property sheet for the "Longest Statement" operation.
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent event) {

                    // Double click?
                    if (event.getClickCount() == 2) {
                        _openPropertySheet(UsersTable.this);
                    }

                }

            });

            // Add a key binding for "shift+ENTER" and "ENTER" so that the
            // window displays the property sheet for the "Longest Statement"
            // operation.
            InputMap inputMap = getInputMap(WHEN_FOCUSED);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), OPEN_PROPERTY_SHEET_KEY);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), OPEN_PROPERTY_SHEET_KEY);
            getActionMap().put(OPEN_PROPERTY_SHEET_KEY, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    _openPropertySheet(UsersTable.this);

                }

            });

        }

        // **********************************************************************
        // Override "AnalysisTable".
        // **********************************************************************

        @Override
        Operation getLongestStatementForSelectedRow() {

            // The model row maps to Statistics through _rowIndexMap, numbered in the order in
            // which each user first appeared.
            int row = getSelectedRow();
            if (row == -1) {
                return null;
            }
            row = convertRowIndexToModel(row);
            if (row == -1) {
                return null;
            }
            UsersTableModel model = (UsersTableModel)getModel();
            return model.getLongestStatementForRow(row);

        }

        // **********************************************************************
        // Override "JTable".
        // **********************************************************************

        @Override
        public void doLayout() {

            // Layout is delegated to the window's shared helper with this table's Longest
            // Statement column index.
            ServerLogWindow.tableDoLayout(this, UsersTableModel.COL_LONGEST_STATEMENT);

        }

        @Override
        public JPopupMenu getComponentPopupMenu() {

            // Construct the popup menu if necessary. The "Show on Operations Tab"
            // and "Properties" menu items are only enabled if the row represents
            // a real statement.
            if (_popupMenu == null) {
                _createPopupMenu();
            }
            // A user who has run no statement has no longest statement, so both items are disabled
            // on that user's row.
            boolean hasLongestStatement = getLongestStatementForSelectedRow() != null;
            _showOnOperationsTabMenuItem.setEnabled(hasLongestStatement);
            _propertiesMenuItem.setEnabled(hasLongestStatement);
            return _popupMenu;

        }

        // **********************************************************************
        // Private methods.
        // **********************************************************************

        private void _createPopupMenu() {

            // Create the popup menu and each menu item.
            _popupMenu = new JPopupMenu();

            // Create the "Copy" menu item.
            _copyMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_COPY_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_copyMenuItem);

            // Create the "Select All" menu item.
            _selectAllMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_SELECT_ALL_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_selectAllMenuItem);

            // Create the "Show on Operations Tab" menu item.
            _showOnOperationsTabMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_showOnOperationsTabMenuItem);

            // Create the "Properties" menu item.
            _popupMenu.addSeparator();
            _propertiesMenuItem = new SybMenuItem(BUNDLE.get("ANALYSIS_TAB_PROPERTIES_MENU_ITEM")); //$NON-NLS-1$
            _popupMenu.add(_propertiesMenuItem);

            // Create an action listener shared by the menu items.
            ActionListener listener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    Object source = event.getSource();

                    // Copy the row.
                    if (source == _copyMenuItem) {
                        _copy(UsersTable.this);
                    }

                    // Select all the rows.
                    else if (source == _selectAllMenuItem) {
                        _selectAll(UsersTable.this);
                    }

                    // Show the operation on the "Operations" tab.
                    else if (source == _showOnOperationsTabMenuItem) {
                        _showOnOperationsTab(UsersTable.this);
                    }

                    // Open the property sheet.
                    else if (source == _propertiesMenuItem) {
                        _openPropertySheet(UsersTable.this);
                    }

                }

            };

            // Add the listener to the menu items.
            _copyMenuItem.addActionListener(listener);
            _selectAllMenuItem.addActionListener(listener);
            _showOnOperationsTabMenuItem.addActionListener(listener);
            _propertiesMenuItem.addActionListener(listener);

        }

    }

    //**********************************************************************
    // Private classes - "SummaryTableModel".
    //**********************************************************************

    private static class SummaryTableModel extends AbstractTableModel {

        // **********************************************************************
        // Static variables.
        // **********************************************************************

        // Rows.
        private static final int ROW_COUNT                    = 6;

        /**
         * Row indices are fixed positions in the six-row table; getValueAt,
         * getLongestStatementForRow and the fire calls all use them, so adding a row means
         * renumbering these and raising ROW_COUNT.
         */
        private static final int ROW_CONNECTION_COUNT         = 0;
        private static final int ROW_OPERATION_COUNT          = 1;
        private static final int ROW_STATEMENT_COUNT          = 2;
        private static final int ROW_LONGEST_STATEMENT        = 3;
        private static final int ROW_LONGEST_STATEMENT_TIME   = 4;
        private static final int ROW_BLOCKED_TIME             = 5;

        // Columns.
        private static final int COL_COUNT                    = 2;
        /**
         * COL_NAME is also the sort key SummaryTable sets, so on screen the rows are ordered by
         * their localized names, not by these indices.
         */
        private static final int COL_NAME                     = 0;
        private static final int COL_VALUE                    = 1;

        // Other definitions.
        private static final String[] COL_NAMES = new String[] {
                BUNDLE.get("ANALYSIS_TAB_SUMMARY_NAME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_SUMMARY_VALUE_HEADER"), //$NON-NLS-1$
            };

        /**
         * Header tooltips by column index, handed to ToolTipTableHeader by SummaryTable.
         */
        private static final String[] COL_TOOLTIPS = new String[] {
                BUNDLE.get("ANALYSIS_TAB_SUMMARY_NAME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_SUMMARY_VALUE_HEADER_TOOLTIP"), //$NON-NLS-1$
            };

        /**
         * Both columns are String because getValueAt formats every value itself, elapsed times
         * included, through Operation.formatElapsedTime.
         */
        @SuppressWarnings("rawtypes")
        private static final Class[] COL_CLASSES = new Class[] {
                String.class,
                String.class,
            };

        static {
            // Assert consistency.
            assert COL_COUNT == COL_NAMES.length;
            // These assertions run only when assertions are enabled for the class, and check the
            // name, tooltip and class arrays against COL_COUNT.
            assert COL_COUNT == COL_TOOLTIPS.length;
            assert COL_COUNT == COL_CLASSES.length;
        }

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        private final AnalysisTab _analysisTab;
        /**
         * Running totals since the last clear. _blockedTime holds only the intervals of completed
         * operations; getBlockedTime adds those of incomplete ones on each read.
         */
        private int _connectionCount;
        private long _operationCount;
        private long _statementCount;
        private Operation _longestStatement;
        private long _blockedTime;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        SummaryTableModel(AnalysisTab analysisTab) {

            _analysisTab = analysisTab;

        }

        // **********************************************************************
        // Public methods.
        // **********************************************************************

        long getConnectionCount() {

            return _connectionCount;

        }

        void incrementConnectionCount() {

            ++_connectionCount;

            // Each increment fires an update for its own row only, so the table refreshes just
            // that row.
            fireTableRowsUpdated(ROW_CONNECTION_COUNT, ROW_CONNECTION_COUNT);

        }

        long getOperationCount() {

            return _operationCount;

        }

        void incrementOperationCount() {

            ++_operationCount;

            fireTableRowsUpdated(ROW_OPERATION_COUNT, ROW_OPERATION_COUNT);

        }

        long getStatementCount() {

            return _statementCount;

        }

        void incrementStatementCount() {

            ++_statementCount;

            fireTableRowsUpdated(ROW_STATEMENT_COUNT, ROW_STATEMENT_COUNT);

        }

        Operation getLongestStatement() {

            return _longestStatement;

        }

        /**
         * Only the operation is stored; getValueAt derives the SQL and the Longest Statement Time
         * row from it on every read, using _getLength.
         */
        void setLongestStatement(Operation longestStatement) {

            _longestStatement = longestStatement;

            fireTableRowsUpdated(ROW_LONGEST_STATEMENT, ROW_LONGEST_STATEMENT);

        }

        /**
         * Adds to the stored total the live length of every interval of every incomplete
         * operation. Example: stored 500, one incomplete operation with intervals 100 to 160 and
         * 200 to 0, logging end 250, gives 500 + 60 + 50 = 610.
         */
        long getBlockedTime() {

            long blockedTime = _blockedTime;
            for (Operation operation : _analysisTab._incompleteOperations) {
                List<BlockingInterval> biList = operation.getBlockingIntervals();
                if (biList == null) {
                    continue;
                }
                for (BlockingInterval bi : biList) {
                    blockedTime += _analysisTab._getLength(bi);
                }
            }
            return blockedTime;

        }

        void incrementBlockedTime(long length) {

            _blockedTime += length;

            fireTableRowsUpdated(ROW_BLOCKED_TIME, ROW_BLOCKED_TIME);

        }

        /**
         * Only the Longest Statement row maps to an operation; every other row returns null, which
         * disables the popup items and makes double-click and ENTER do nothing.
         */
        Operation getLongestStatementForRow(int row) {

            Operation operation = null;
            switch (row) {
            case ROW_LONGEST_STATEMENT:
                operation = _longestStatement;
                break;
            }
            return operation;

        }

        void clear() {

            _connectionCount = 0;
            _operationCount = 0;
            _statementCount = 0;
            _longestStatement = null;
            _blockedTime = 0;

            // The totals are zeroed but the row count stays six, so an update event over rows 0 to
            // 5 is enough; no insert or delete is fired.
            fireTableRowsUpdated(ROW_CONNECTION_COUNT, ROW_BLOCKED_TIME);

        }

        // **********************************************************************
        // Implementation of "TableModel".
        // **********************************************************************

        @Override
        public int getRowCount() {

            return ROW_COUNT;

        }

        @Override
        public int getColumnCount() {

            return COL_COUNT;

        }

        @Override
        public Object getValueAt(int row, int column) {

            Object value;
            switch (column) {
            case COL_NAME:
                switch (row) {
                case ROW_CONNECTION_COUNT:
                    value = BUNDLE.get("ANALYSIS_TAB_SUMMARY_PROPNAME_CONNECTION_COUNT"); //$NON-NLS-1$
                    break;
                case ROW_OPERATION_COUNT:
                    value = BUNDLE.get("ANALYSIS_TAB_SUMMARY_PROPNAME_OPERATION_COUNT"); //$NON-NLS-1$
                    break;
                case ROW_STATEMENT_COUNT:
                    value = BUNDLE.get("ANALYSIS_TAB_SUMMARY_PROPNAME_STATEMENT_COUNT"); //$NON-NLS-1$
                    break;
                case ROW_LONGEST_STATEMENT:
                    value = BUNDLE.get("ANALYSIS_TAB_SUMMARY_PROPNAME_LONGEST_STATEMENT"); //$NON-NLS-1$
                    break;
                case ROW_LONGEST_STATEMENT_TIME:
                    value = BUNDLE.get("ANALYSIS_TAB_SUMMARY_PROPNAME_LONGEST_STATEMENT_TIME"); //$NON-NLS-1$
                    break;
                case ROW_BLOCKED_TIME:
                    value = BUNDLE.get("ANALYSIS_TAB_SUMMARY_PROPNAME_BLOCKED_TIME"); //$NON-NLS-1$
                    break;
                default:
                    throw new AssertionError("Unexpected row index: " + row); //$NON-NLS-1$
                }
                break;
            case COL_VALUE:
                // With no source, or a source that holds no operations, every value cell is null
                // and only the names show.
                if (_analysisTab._operations == null || _analysisTab._operations.getOperationCount() == 0) {
                    value = null;
                }
                else {
                    switch (row) {
                    case ROW_CONNECTION_COUNT:
                        value = String.valueOf(getConnectionCount());
                        break;
                    case ROW_OPERATION_COUNT:
                        value = String.valueOf(getOperationCount());
                        break;
                    case ROW_STATEMENT_COUNT:
                        value = String.valueOf(getStatementCount());
                        break;
                    case ROW_LONGEST_STATEMENT:
                        Operation longestStatement = getLongestStatement();
                        // The SQL comes from _getStatementSQL, so while no statement has been seen
                        // the cell is null.
                        value = _getStatementSQL(longestStatement);
                        break;
                    case ROW_LONGEST_STATEMENT_TIME:
                        longestStatement = getLongestStatement();
                        // Recomputed on every read, so an unfinished longest statement grows on
                        // screen as _loggingEndTime advances and the timer repaints.
                        value = (longestStatement != null) ? Operation.formatElapsedTime(_analysisTab._getLength(longestStatement)) : null;
                        break;
                    case ROW_BLOCKED_TIME:
                        value = Operation.formatElapsedTime(getBlockedTime());
                        break;
                    default:
                        throw new AssertionError("Unexpected row index: " + row); //$NON-NLS-1$
                    }
                }
                break;
            default:
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }
            return value;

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
    // Private classes - "ConnectionsTableModel".
    //**********************************************************************

    private static class ConnectionsTableModel extends AbstractTableModel {

        // **********************************************************************
        // Static variables.
        // **********************************************************************

        // Columns.
        private static final int COL_COUNT                   = 9;
        /**
         * COL_CONNECTION is the sort key ConnectionsTable sets; ConnectionsRenderer switches on
         * these indices, which hold because header reordering is disabled.
         */
        private static final int COL_CONNECTION              = 0;
        private static final int COL_CONNECT_TIME            = 1;
        private static final int COL_DISCONNECT_TIME         = 2;
        private static final int COL_OPERATION_COUNT         = 3;
        private static final int COL_STATEMENT_COUNT         = 4;
        private static final int COL_LONGEST_STATEMENT       = 5;
        private static final int COL_LONGEST_STATEMENT_TIME  = 6;
        private static final int COL_BLOCKED_TIME            = 7;
        private static final int COL_BLOCKING_TIME           = 8;

        // Other definitions.
        private static final String[] COL_NAMES = new String[] {
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_CONNECTION_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_CONNECT_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_DISCONNECT_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_OPERATION_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_STATEMENT_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_BLOCKED_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_BLOCKING_TIME_HEADER"), //$NON-NLS-1$
            };

        private static final String[] COL_TOOLTIPS = new String[] {
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_CONNECTION_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_CONNECT_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_DISCONNECT_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_OPERATION_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_STATEMENT_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_BLOCKED_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_CONNECTIONS_BLOCKING_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
            };

        /**
         * Column classes choose the renderer and the sorter's comparison. Integer, Date, Long and
         * String all have ConnectionsRenderer registered, which converts the two time columns from
         * the long values getValueAt returns.
         */
        @SuppressWarnings("rawtypes")
        private static final Class[] COL_CLASSES = new Class[] {
                Integer.class,
                Date.class,
                Date.class,
                Long.class,
                Long.class,
                String.class,
                Long.class,
                Long.class,
                Long.class,
            };

        static {
            // Assert consistency.
            assert COL_COUNT == COL_NAMES.length;
            assert COL_COUNT == COL_TOOLTIPS.length;
            assert COL_COUNT == COL_CLASSES.length;
        }

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        private final AnalysisTab _analysisTab;
        /**
         * _connectionIdMap finds statistics by connection ID for the increments; _rowIndexMap
         * finds them by model row for getValueAt. Only _putStatistics adds, to both, and only
         * clear empties both, so they hold the same objects and row indices run 0 to size-1.
         */
        private Map<Integer, Statistics> _connectionIdMap;
        private Map<Integer, Statistics> _rowIndexMap;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        ConnectionsTableModel(AnalysisTab analysisTab) {

            _analysisTab = analysisTab;
            _connectionIdMap = new HashMap<Integer, Statistics>();
            _rowIndexMap = new HashMap<Integer, Statistics>();

        }

        // **********************************************************************
        // Public methods.
        // **********************************************************************

        String getUser(int connectionID) {

            // Read from the current source on each call; the model stores no user per connection.
            return _analysisTab._operations.getUser(connectionID);

        }

        /**
         * An IOException from the source becomes 0, which the renderer leaves unformatted as an
         * unknown time.
         */
        long getConnectTime(int connectionID) {

            long connectTime;
            try {
                connectTime = _analysisTab._operations.getConnectTime(connectionID);
            }
            catch (IOException e) {
                connectTime = 0;
            }
            return connectTime;

        }

        /**
         * An IOException is treated as not connected when profiling started, so the renderer
         * formats the connect time itself.
         */
        boolean wasConnectedWhenProfilingStarted(int connectionID) {

            boolean wasConnected;
            try {
                wasConnected = _analysisTab._operations.wasConnectedWhenProfilingStarted(connectionID);
            }
            catch (IOException e) {
                wasConnected = false;
            }
            return wasConnected;

        }

        /**
         * 0 on IOException. The renderer shows 0 as still connected or as after profiling ended,
         * depending on whether the source is connected.
         */
        long getDisconnectTime(int connectionID) {

            long disconnectTime;
            try {
                disconnectTime = _analysisTab._operations.getDisconnectTime(connectionID);
            }
            catch (IOException e) {
                disconnectTime = 0;
            }
            return disconnectTime;

        }

        boolean wasConnectedWhenProfilingStopped(int connectionID) {

            boolean wasConnected;
            try {
                wasConnected = _analysisTab._operations.wasConnectedWhenProfilingStopped(connectionID);
            }
            catch (IOException e) {
                wasConnected = false;
            }
            return wasConnected;

        }

        long getOperationCount(int connectionID) {

            long operationCount;

            // Look up the statistics.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics != null) {
                operationCount = statistics._operationCount;
            }
            else {
                operationCount = 0;
            }
            return operationCount;

        }

        /**
         * Increments skip unknown IDs silently; rows exist only after connectionAdded or after a
         * temp connection's first DB_EVENT or INTERNAL_SERVER operation.
         */
        void incrementOperationCount(int connectionID) {

            // Nothing to do if the connection is not in the table.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics == null) {
                return;
            }
            ++statistics._operationCount;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        long getStatementCount(int connectionID) {

            long statementCount;

            // Look up the statistics.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics != null) {
                statementCount = statistics._statementCount;
            }
            else {
                statementCount = 0;
            }
            return statementCount;

        }

        void incrementStatementCount(int connectionID) {

            // Nothing to do if the connection is not in the table.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics == null) {
                return;
            }
            ++statistics._statementCount;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        Operation getLongestStatement(int connectionID) {

            Operation longestStatement;

            // Look up the statistics.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics != null) {
                longestStatement = statistics._longestStatement;
            }
            else {
                longestStatement = null;
            }
            return longestStatement;

        }

        void setLongestStatement(int connectionID, Operation longestStatement) {

            // Nothing to do if the connection is not in the table.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics == null) {
                return;
            }
            statistics._longestStatement = longestStatement;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        /**
         * Adds, for each incomplete operation on this connection, the live length of all its
         * intervals. Example: stored 120, one incomplete operation here with an interval from 900,
         * end 0, logging end 1000, gives 220.
         */
        long getBlockedTime(int connectionID) {

            long blockedTime;

            // Look up the statistics.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics != null) {
                blockedTime = statistics._blockedTime;
            }
            else {
                blockedTime = 0;
            }

            // Add the unfinished increment.
            for (Operation operation : _analysisTab._incompleteOperations) {
                if (operation.getConnectionID() != connectionID) {
                    continue;
                }
                List<BlockingInterval> biList = operation.getBlockingIntervals();
                if (biList == null) {
                    continue;
                }
                for (BlockingInterval bi : biList) {
                    blockedTime += _analysisTab._getLength(bi);
                }
            }
            return blockedTime;

        }

        void incrementBlockedTime(int connectionID, long delta) {

            // Nothing to do if the connection is not in the table.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics == null) {
                return;
            }
            statistics._blockedTime += delta;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        /**
         * Scans incomplete operations on every connection and counts only intervals whose
         * blockingConnection equals this ID, so the blocker is charged while the blocked operation
         * is still running.
         */
        long getBlockingTime(int connectionID) {

            long blockingTime;

            // Look up the statistics.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics != null) {
                blockingTime = statistics._blockingTime;
            }
            else {
                blockingTime = 0;
            }

            // Add the unfinished increment.
            for (Operation operation : _analysisTab._incompleteOperations) {
                List<BlockingInterval> biList = operation.getBlockingIntervals();
                if (biList == null) {
                    continue;
                }
                for (BlockingInterval bi : biList) {
                    if (bi.blockingConnection != connectionID) {
                        continue;
                    }
                    blockingTime += _analysisTab._getLength(bi);
                }
            }
            return blockingTime;

        }

        void incrementBlockingTime(int connectionID, long delta) {

            // Nothing to do if the connection is not in the table.
            Statistics statistics = _getStatistics(connectionID);
            if (statistics == null) {
                return;
            }
            statistics._blockingTime += delta;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        /**
         * Returns -1 for a row not in the map; the renderer checks for -1 before using the ID.
         */
        int getConnectionIdForRow(int row) {

            int connectionId = -1;
            Statistics statistics = _rowIndexMap.get(row);
            if (statistics != null) {
                connectionId = statistics._connectionId;
            }
            return connectionId;

        }

        Operation getLongestStatementForRow(int row) {

            Operation operation = null;
            Statistics statistics = _rowIndexMap.get(row);
            if (statistics != null) {
                operation = statistics._longestStatement;
            }
            return operation;

        }

        /**
         * Removes every row at once; fireTableDataChanged also makes the table's sorter rebuild
         * its view.
         */
        void clear() {

            _connectionIdMap.clear();
            _rowIndexMap.clear();

            fireTableDataChanged();

        }

        // **********************************************************************
        // Implementation of "TableModel".
        // **********************************************************************

        @Override
        public int getRowCount() {

            // The map size is the row count, which holds because row indices run 0 to size-1 with
            // no gaps.
            return _connectionIdMap.size();

        }

        @Override
        public int getColumnCount() {

            return COL_COUNT;

        }

        @Override
        public Object getValueAt(int row, int column) {

            Object value;
            // row is a model index; _putStatistics numbers rows in insertion order, so there is a
            // Statistics for every index below getRowCount.
            Statistics statistics = _rowIndexMap.get(row);
            int connectionID = statistics._connectionId;
            switch (column) {
            case COL_CONNECTION:
                value = connectionID;
                break;
            case COL_CONNECT_TIME:
                value = getConnectTime(connectionID);
                break;
            case COL_DISCONNECT_TIME:
                value = getDisconnectTime(connectionID);
                break;
            case COL_OPERATION_COUNT:
                value = getOperationCount(connectionID);
                break;
            case COL_STATEMENT_COUNT:
                value = getStatementCount(connectionID);
                break;
            case COL_LONGEST_STATEMENT:
                Operation longestStatement = getLongestStatement(connectionID);
                value = _getStatementSQL(longestStatement);
                break;
            case COL_LONGEST_STATEMENT_TIME:
                longestStatement = getLongestStatement(connectionID);
                // Raw long lengths are returned and ConnectionsRenderer formats them; keeping them
                // numeric lets the sorter order these columns by value.
                value = (longestStatement != null) ? Long.valueOf(_analysisTab._getLength(longestStatement)) : null;
                break;
            case COL_BLOCKED_TIME:
                value = getBlockedTime(connectionID);
                break;
            case COL_BLOCKING_TIME:
                value = getBlockingTime(connectionID);
                break;
            default:
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }
            return value;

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

        // **********************************************************************
        // Private methods - map utility.
        // **********************************************************************

        private Statistics _getStatistics(int connectionID) {

            // The ID is boxed for the lookup; an unknown ID gives null.
            return _connectionIdMap.get(Integer.valueOf(connectionID));

        }

        /**
         * Adds the {@code connectionID} to the table. Returns {@code true}
         * if {@code connectionID} was not already in the table and is not
         * {@code -1}.
         */
        private boolean _putStatistics(int connectionID) {

            // This method does not accept "no connection".
            if (connectionID == -1) {
                return false;
            }

            // If the connection is already in the table, it is a no-op. This
            // means "connectionAdded" and "operationsAdded" can both try to add
            // the same connection but only the first one to be called succeeds.
            if (_connectionIdMap.containsKey(Integer.valueOf(connectionID))) {
                return false;
            }

            // Sync:
            //
            // (*) _connectionIdMap
            // (*) _rowIndexMap
            assert _connectionIdMap.size() == _rowIndexMap.size();
            // The new row index is the current size, so rows are numbered in order of first
            // appearance. Example: with rows 0 and 1 present, a new connection 42 gets row 2 and
            // both maps gain one entry.
            int rowIndex = _connectionIdMap.size();

            Statistics statistics = new Statistics(rowIndex, connectionID);
            _connectionIdMap.put(Integer.valueOf(connectionID), statistics);
            _rowIndexMap.put(Integer.valueOf(rowIndex), statistics);

            // The insert event follows both puts, so a listener that reads the new row at once
            // finds its statistics in place.
            fireTableRowsInserted(rowIndex, rowIndex);
            return true;

        }

        // **********************************************************************
        // Private classes - "Statistics".
        // **********************************************************************

        private class Statistics {

            // **********************************************************************
            // Member variables.
            // **********************************************************************

            // The statistics.
            private final int _rowIndex;
            /**
             * _rowIndex and _connectionId are fixed at creation; the counters and longest
             * statement change only through the model's increment and set methods.
             */
            private final int _connectionId;
            private long _operationCount;
            private long _statementCount;
            private Operation _longestStatement;
            private long _blockedTime;
            private long _blockingTime;

            // **********************************************************************
            // Constructors.
            // **********************************************************************

            Statistics(int rowIndex, int connectionId) {

                _rowIndex = rowIndex;
                _connectionId = connectionId;

            }

        }

    }

    //**********************************************************************
    // Private classes - "UsersTableModel".
    //**********************************************************************

    private static class UsersTableModel extends AbstractTableModel {

        // **********************************************************************
        // Static variables.
        // **********************************************************************

        // Columns.
        private static final int COL_COUNT                   = 8;
        /**
         * COL_USER is the sort key UsersTable sets, and COL_LONGEST_STATEMENT is the index it
         * passes to tableDoLayout.
         */
        private static final int COL_USER                    = 0;
        private static final int COL_CONNECTION_COUNT        = 1;
        private static final int COL_OPERATION_COUNT         = 2;
        private static final int COL_STATEMENT_COUNT         = 3;
        private static final int COL_LONGEST_STATEMENT       = 4;
        private static final int COL_LONGEST_STATEMENT_TIME  = 5;
        private static final int COL_BLOCKED_TIME            = 6;
        private static final int COL_BLOCKING_TIME           = 7;

        // Other definitions.
        private static final String[] COL_NAMES = new String[] {
                BUNDLE.get("ANALYSIS_TAB_USERS_USER_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_CONNECTION_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_OPERATION_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_STATEMENT_COUNT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_LONGEST_STATEMENT_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_LONGEST_STATEMENT_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_BLOCKED_TIME_HEADER"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_BLOCKING_TIME_HEADER"), //$NON-NLS-1$
            };

        private static final String[] COL_TOOLTIPS = new String[] {
                BUNDLE.get("ANALYSIS_TAB_USERS_USER_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_CONNECTION_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_OPERATION_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_STATEMENT_COUNT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_LONGEST_STATEMENT_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_LONGEST_STATEMENT_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_BLOCKED_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
                BUNDLE.get("ANALYSIS_TAB_USERS_BLOCKING_TIME_HEADER_TOOLTIP"), //$NON-NLS-1$
            };

        /**
         * The connection count is declared Long, matching the long from getConnectionCount, so the
         * sorter compares it by value.
         */
        @SuppressWarnings("rawtypes")
        private static final Class[] COL_CLASSES = new Class[] {
                String.class,
                Long.class,
                Long.class,
                Long.class,
                String.class,
                Long.class,
                Long.class,
                Long.class,
            };

        static {
            // Assert consistency.
            assert COL_COUNT == COL_NAMES.length;
            assert COL_COUNT == COL_TOOLTIPS.length;
            assert COL_COUNT == COL_CLASSES.length;
        }

        // **********************************************************************
        // Member variables.
        // **********************************************************************

        private final AnalysisTab _analysisTab;
        /**
         * _userMap finds statistics by name for the increments and _rowIndexMap by model row for
         * getValueAt; _putStatistics adds to both and clear empties both, so row indices run 0 to
         * size-1.
         */
        private Map<String, Statistics> _userMap;
        private Map<Integer, Statistics> _rowIndexMap;

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        UsersTableModel(AnalysisTab analysisTab) {

            _analysisTab = analysisTab;
            _userMap = new HashMap<String, Statistics>();
            _rowIndexMap = new HashMap<Integer, Statistics>();

        }

        // **********************************************************************
        // Public methods.
        // **********************************************************************

        long getConnectionCount(String user) {

            // Look up the statistics.
            long connectionCount;
            // The user's connection count is the size of its set of distinct connection IDs.
            Statistics statistics = _getStatistics(user);
            if (statistics != null) {
                connectionCount = statistics._connectionIds.size();
            }
            else {
                connectionCount = 0;
            }
            return connectionCount;

        }

        /**
         * Adds the ID to the user's set and fires a row update, even when the ID was already in
         * the set.
         */
        void addConnectionId(String user, int connectionId) {

            // Nothing to do if the user is not in the table.
            Statistics statistics = _getStatistics(user);
            if (statistics == null) {
                return;
            }
            statistics._connectionIds.add(Integer.valueOf(connectionId));
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        long getOperationCount(String user) {

            // Look up the statistics.
            long operationCount;
            Statistics statistics = _getStatistics(user);
            if (statistics != null) {
                operationCount = statistics._operationCount;
            }
            else {
                operationCount = 0;
            }
            return operationCount;

        }

        void incrementOperationCount(String user) {

            // Nothing to do if the user is not in the table.
            Statistics statistics = _getStatistics(user);
            if (statistics == null) {
                return;
            }
            ++statistics._operationCount;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        long getStatementCount(String user) {

            // Look up the statistics.
            long statementCount;
            Statistics statistics = _getStatistics(user);
            if (statistics != null) {
                statementCount = statistics._statementCount;
            }
            else {
                statementCount = 0;
            }
            return statementCount;

        }

        void incrementStatementCount(String user) {

            // Nothing to do if the user is not in the table.
            Statistics statistics = _getStatistics(user);
            if (statistics == null) {
                return;
            }
            ++statistics._statementCount;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        Operation getLongestStatement(String user) {

            // Look up the statistics.
            Operation longestStatement;
            Statistics statistics = _getStatistics(user);
            if (statistics != null) {
                longestStatement = statistics._longestStatement;
            }
            else {
                longestStatement = null;
            }
            return longestStatement;

        }

        void setLongestStatement(String user, Operation longestStatement) {

            // Nothing to do if the user is not in the table.
            Statistics statistics = _getStatistics(user);
            if (statistics == null) {
                return;
            }
            statistics._longestStatement = longestStatement;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        /**
         * user is the receiver of equals below, so it must not be null. The live part counts every
         * interval of incomplete operations whose user equals this one.
         */
        long getBlockedTime(String user) {

            long blockedTime;

            // Look up the statistics.
            Statistics statistics = _getStatistics(user);
            if (statistics != null) {
                blockedTime = statistics._blockedTime;
            }
            else {
                blockedTime = 0;
            }

            // Add the unfinished increment.
            for (Operation operation : _analysisTab._incompleteOperations) {
                if (!user.equals(operation.getUser())) {
                    continue;
                }
                List<BlockingInterval> biList = operation.getBlockingIntervals();
                if (biList == null) {
                    continue;
                }
                for (BlockingInterval bi : biList) {
                    blockedTime += _analysisTab._getLength(bi);
                }
            }
            return blockedTime;

        }

        void incrementBlockedTime(String user, long delta) {

            // Nothing to do if the user is not in the table.
            Statistics statistics = _getStatistics(user);
            if (statistics == null) {
                return;
            }
            statistics._blockedTime += delta;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        /**
         * Resolves each interval's positive blocking connection to a user through the source and
         * charges this user on a match; the lookup runs once per interval on every read.
         */
        long getBlockingTime(String user) {

            long blockingTime;

            // Look up the statistics.
            Statistics statistics = _getStatistics(user);
            if (statistics != null) {
                blockingTime = statistics._blockingTime;
            }
            else {
                blockingTime = 0;
            }

            // Add the unfinished increment.
            for (Operation operation : _analysisTab._incompleteOperations) {
                List<BlockingInterval> biList = operation.getBlockingIntervals();
                if (biList == null) {
                    continue;
                }
                for (BlockingInterval bi : biList) {
                    if (bi.blockingConnection > 0) {
                        String blockingUser = _analysisTab._operations.getUser(bi.blockingConnection);
                        if (blockingUser != null && blockingUser.equals(user)) {
                            blockingTime += _analysisTab._getLength(bi);
                        }
                    }
                }
            }
            return blockingTime;

        }

        void incrementBlockingTime(String user, long delta) {

            // Nothing to do if the user is not in the table.
            Statistics statistics = _getStatistics(user);
            if (statistics == null) {
                return;
            }
            statistics._blockingTime += delta;
            fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);

        }

        Operation getLongestStatementForRow(int row) {

            Operation operation = null;
            Statistics statistics = _rowIndexMap.get(row);
            if (statistics != null) {
                operation = statistics._longestStatement;
            }
            return operation;

        }

        void clear() {

            _userMap.clear();
            _rowIndexMap.clear();

            fireTableDataChanged();

        }

        // **********************************************************************
        // Implementation of "TableModel".
        // **********************************************************************

        @Override
        public int getRowCount() {

            return _userMap.size();

        }

        @Override
        public int getColumnCount() {

            return COL_COUNT;

        }

        @Override
        public Object getValueAt(int row, int column) {

            Object value;
            Statistics statistics = _rowIndexMap.get(row);
            // Never null or empty here, since _putStatistics rejects both before creating a row.
            String user = statistics._user;
            switch (column) {
            case COL_USER:
                value = user;
                break;
            case COL_CONNECTION_COUNT:
                value = getConnectionCount(user);
                break;
            case COL_OPERATION_COUNT:
                value = getOperationCount(user);
                break;
            case COL_STATEMENT_COUNT:
                value = getStatementCount(user);
                break;
            case COL_LONGEST_STATEMENT:
                Operation longestStatement = getLongestStatement(user);
                value = _getStatementSQL(longestStatement);
                break;
            case COL_LONGEST_STATEMENT_TIME:
                longestStatement = getLongestStatement(user);
                value = (longestStatement != null) ? Long.valueOf(_analysisTab._getLength(longestStatement)) : null;
                break;
            case COL_BLOCKED_TIME:
                value = getBlockedTime(user);
                break;
            case COL_BLOCKING_TIME:
                value = getBlockingTime(user);
                break;
            default:
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }
            return value;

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

        // **********************************************************************
        // Private methods.
        // **********************************************************************

        private Statistics _getStatistics(String user) {

            // No null key is ever stored, so a null user finds nothing and the increment methods
            // skip it.
            return _userMap.get(user);

        }

        /**
         * Puts the statistics for {@code user} and {@code connectionID}.
         */
        private void _putStatistics(String user, int connectionID) {

            // Ignore null or empty user names.
            if (user == null || user.isEmpty()) {
                return;
            }

            // Sync:
            //
            // (*) _userMap
            // (*) _rowIndexMap
            Statistics statistics = _userMap.get(user);
            boolean inserted;
            if (statistics == null) {
                inserted = true;
                assert _userMap.size() == _rowIndexMap.size();
                // A new user gets the next row index, the current map size. Example: rows for
                // users A and B exist and user C arrives on connection 9: C gets row 2 and the set
                // {9}; a later operation from A on connection 9 keeps A's row and adds 9 to A's
                // set.
                int rowIndex = _userMap.size();

                statistics = new Statistics(rowIndex, user);
                _userMap.put(user, statistics);
                _rowIndexMap.put(Integer.valueOf(rowIndex), statistics);
            }
            else {
                inserted = false;
            }
            // The connection ID goes into the set for new and existing users alike; a repeated ID
            // leaves the HashSet unchanged.
            statistics._connectionIds.add(Integer.valueOf(connectionID));

            // A new row fires an insert and an existing row an update, both after the maps have
            // been filled.
            if (inserted) {
                fireTableRowsInserted(statistics._rowIndex, statistics._rowIndex);
            }
            else {
                fireTableRowsUpdated(statistics._rowIndex, statistics._rowIndex);
            }

        }

        // **********************************************************************
        // Private classes - "Statistics".
        // **********************************************************************

        private static class Statistics {

            // The statistics.
            private final int _rowIndex;
            private final String _user;
            /**
             * HashSet of the connection IDs seen for the user; its size is the user's connection
             * count.
             */
            private final Set<Integer> _connectionIds;
            private long _operationCount;
            private long _statementCount;
            private Operation _longestStatement;
            private long _blockedTime;
            private long _blockingTime;

            // **********************************************************************
            // Constructors.
            // **********************************************************************

            Statistics(int rowIndex, String user) {

                _rowIndex = rowIndex;
                _user = user;
                _connectionIds = new HashSet<Integer>();

            }

        }

    }

    //**********************************************************************
    // Private classes - "SummaryRenderer".
    //**********************************************************************

    private class SummaryRenderer extends HighlightingTableRenderer {

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        SummaryRenderer() {

            // The Summary model formats every value itself, so this renderer only forwards to the
            // base class.
            super(_serverLogWindow, true);

        }

        // **********************************************************************
        // Implementation of "TableCellRenderer".
        // **********************************************************************

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        }

        // **********************************************************************
        // Override "HighlightingTableRenderer".
        // **********************************************************************

        @Override
        protected boolean modelValueMatchesFilter(JTable table,
                int row,
                ParsedFilter filter) {

            // Table is not filterable.
            return false;

        }

    }

    //**********************************************************************
    // Private classes - "ConnectionsRenderer".
    //**********************************************************************

    private class ConnectionsRenderer extends HighlightingTableRenderer {

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        ConnectionsRenderer() {

            super(_serverLogWindow, true);

        }

        // **********************************************************************
        // Implementation of "TableCellRenderer".
        // **********************************************************************

        @SuppressWarnings("boxing")
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            // Get the model.
            ConnectionsTableModel model = (ConnectionsTableModel)table.getModel();

            // Format the value for each column.
            Icon icon = null;
            // Rewrites the model's raw value column by column before the base renderer paints it;
            // the icon stays null except for a failed connection.
            switch (column) {
            case ConnectionsTableModel.COL_CONNECTION:
                if (value != null) {
                    // The ID is replaced by the display form from
                    // Operation.getConnectionIDForDisplay, which takes the user the source knows
                    // for that connection.
                    int connectionID = (Integer)value;
                    String user = model.getUser(connectionID);
                    value = Operation.getConnectionIDForDisplay(connectionID, user);
                    if (_operations.didConnectFail(connectionID)) {
                        icon = ICON_ERROR;
                    }
                }
                break;
            case ConnectionsTableModel.COL_CONNECT_TIME:
                // 0 stays the raw value. A nonzero connect time shows a before-profiling-started
                // label if the connection predated profiling, and otherwise a date formatted
                // relative to the current time.
                long connectTime = (Long)value;
                if (connectTime != 0) {
                    // Get the connection ID.
                    int rowModel = table.convertRowIndexToModel(row);
                    int connectionID = model.getConnectionIdForRow(rowModel);
                    if (connectionID != -1) {
                        if (model.wasConnectedWhenProfilingStarted(connectionID)) {
                            value = BUNDLE.get("OPERATION_PS_BEFORE_PROFILING_STARTED"); //$NON-NLS-1$
                        }
                        else {
                            value = Operation.formatExecutionDate(System.currentTimeMillis(), connectTime);
                        }
                    }
                }
                break;
            case ConnectionsTableModel.COL_DISCONNECT_TIME:
                // A nonzero time is formatted relative to now; 0 means no disconnect was recorded,
                // shown as still connected while the source is connected, or as after profiling
                // ended otherwise.
                long disconnectTime = (Long)value;
                if (disconnectTime != 0) {
                    value = Operation.formatExecutionDate(System.currentTimeMillis(), disconnectTime);
                }
                else {
                    value = BUNDLE.get(_operations.isConnected() ? "OPERATION_PS_STILL_CONNECTED" : "OPERATION_PS_AFTER_PROFILING_ENDED"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            case ConnectionsTableModel.COL_OPERATION_COUNT:
            case ConnectionsTableModel.COL_STATEMENT_COUNT:
            case ConnectionsTableModel.COL_LONGEST_STATEMENT:
                // Counts and SQL pass through unchanged.
                break;
            case ConnectionsTableModel.COL_LONGEST_STATEMENT_TIME:
            case ConnectionsTableModel.COL_BLOCKED_TIME:
            case ConnectionsTableModel.COL_BLOCKING_TIME:
                if (value != null) {
                    // Elapsed lengths are formatted only here, so the model can keep them as Long
                    // for numeric sorting; a null longest-statement time stays null.
                    value = Operation.formatElapsedTime(((Long)value).longValue());
                }
                break;
            default:
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }
            // Set on every call, null included, because one renderer component is reused for all
            // cells; an error icon would otherwise carry over to later cells.
            setIcon(icon);

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        }

        // **********************************************************************
        // Override "HighlightingTableRenderer".
        // **********************************************************************

        @Override
        protected boolean modelValueMatchesFilter(JTable table,
                int row,
                ParsedFilter filter) {

            // Table is not filterable.
            return false;

        }

    }

    //**********************************************************************
    // Private classes - "UsersRenderer".
    //**********************************************************************

    private class UsersRenderer extends HighlightingTableRenderer {

        // **********************************************************************
        // Constructors.
        // **********************************************************************

        UsersRenderer() {

            super(_serverLogWindow, true);

        }

        // **********************************************************************
        // Implementation of "TableCellRenderer".
        // **********************************************************************

        @SuppressWarnings("boxing")
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            // Format the value for each column.
            switch (column) {
            // These columns are shown exactly as the model returns them.
            case UsersTableModel.COL_USER:
            case UsersTableModel.COL_CONNECTION_COUNT:
            case UsersTableModel.COL_OPERATION_COUNT:
            case UsersTableModel.COL_STATEMENT_COUNT:
            case UsersTableModel.COL_LONGEST_STATEMENT:
                break;
            case UsersTableModel.COL_LONGEST_STATEMENT_TIME:
            case UsersTableModel.COL_BLOCKED_TIME:
            case UsersTableModel.COL_BLOCKING_TIME:
                // The raw Long is formatted as elapsed time; null occurs only in the
                // longest-statement time of a user who has no statement yet.
                if (value != null) {
                    value = Operation.formatElapsedTime(((Long)value).longValue());
                }
                break;
            default:
                throw new AssertionError("Unexpected column index: " + column); //$NON-NLS-1$
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        }

        // **********************************************************************
        // Override "HighlightingTableRenderer".
        // **********************************************************************

        @Override
        protected boolean modelValueMatchesFilter(JTable table,
                int row,
                ParsedFilter filter) {

            // Table is not filterable.
            return false;

        }

    }

}
