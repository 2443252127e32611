/*
 * Shows one operation's properties in a modal dialog, one tab per kind of detail. The constructor
 * picks the tabs from the operation's runtime type and data. Each tab builder fills a
 * PropertyPanel whose rows also append lines to _text, so the copied text follows the tab order
 * and content. show() builds the sheet, blocks in setVisible(true) until the sheet is hidden, then
 * calls destroy(). openOnDoubleClickAndEnter lets callers open a sheet from any table row.
 */
package com.pribera.logging;

import com.sybase.util.DialogUtils;
import com.sybase.util.SybButton;
import com.sybase.util.SybCheckBox;
import com.sybase.util.SybLabel;
import com.sybase.util.SybOptionPane;
import com.sybase.util.SybTable;
import com.sybase.util.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * The properties of one operation, in the tabs that apply to it: General, SQL, Plan, Stored
 * SQL, Blocking and Connection. Copy puts all of them on the clipboard as text.
 */
class OperationPropertySheet
extends JDialog
implements ActionListener {
    // Action command used for the Escape key binding.
    private static final String ESCAPE_KEY_COMMAND = "EscapeKey";

    /**
     * Action map key of the ENTER bindings that openOnDoubleClickAndEnter makes.
     */
    private static final String OPEN_PROPERTY_SHEET_KEY = "OPEN_PROPERTY_SHEET_KEY";

    /**
     * A single bundle shared by the static helpers and every sheet. It supplies all titles, labels
     * and fallback values.
     */
    private static final LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * The colours of the statement timing bar and its legend.
     */
    private static final Color PREPARE_COLOR = new Color(0xF0C040);
    private static final Color EXECUTE_COLOR = new Color(0x40B040);
    private static final Color FETCH_COLOR = new Color(0x4080E0);
    private static final Color BLOCKED_COLOR = new Color(0xE04040);
    /**
     * Each colour is paired by position with one time in _addStatementTiming's arrays: prepare,
     * execute, blocked, fetch, idle.
     */
    private static final Color IDLE_COLOR = new Color(0xD0D0D0);

    /**
     * The sheet is modal: this returns when it is closed.
     */
    static void show(Window owner, Operations operations, Operation operation) {
        // The constructor builds every tab and packs the dialog before anything is shown.
        OperationPropertySheet sheet = new OperationPropertySheet(owner, operations, operation);
        sheet.setVisible(true);
        // Runs only after the sheet has been hidden by Close or Escape. It detaches this sheet
        // from its buttons and check box and removes the components.
        sheet.destroy();
    }

    /**
     * Makes a double-click, ENTER and shift+ENTER on {@code table} run {@code open}, which shows
     * the sheet of the selected row.
     */
    static void openOnDoubleClickAndEnter(JTable table, Runnable open) {
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                // Reacts only to the second click of a sequence. A third rapid click has count 3,
                // so the sheet does not open a second time.
                if (event.getClickCount() == 2) {
                    open.run();
                }
            }

        });
        // The WHEN_FOCUSED map is consulted before the ancestor maps. These bindings therefore win
        // over any other ENTER binding while the table has focus.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), OPEN_PROPERTY_SHEET_KEY);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), OPEN_PROPERTY_SHEET_KEY);
        // Both keystrokes map to this one key, so plain and shifted ENTER run the same action.
        table.getActionMap().put(OPEN_PROPERTY_SHEET_KEY, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {
                open.run();
            }

        });
    }

    private Operations _operations;
    private Operation _operation;

    /**
     * All properties as text, tab by tab, as Copy puts them on the clipboard.
     */
    private StringBuilder _text = new StringBuilder();

    private JTabbedPane _tabbedPane;
    private JTextArea _sqlTextArea;
    private SybCheckBox _wrapLinesCheckBox;
    private SybButton _copyButton;
    private SybButton _closeButton;

    OperationPropertySheet(Window owner, Operations operations, Operation operation) {
        // DOCUMENT_MODAL blocks input to the owner's window hierarchy, which is what makes show()
        // wait for the sheet to close.
        super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
        _operations = operations;
        _operation = operation;

        setTitle(_bundle.get("OPERATION_PS_TITLE", operation.getName()));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Only the tabs that apply to the operation are added.
        _tabbedPane = new JTabbedPane();
        // The General tab is always added first. The order of these calls sets both the tab order
        // and the order of sections in the copied text.
        _addGeneralTab();
        String sql = _getSQL();
        // Only statement-like operations return SQL from _getSQL(); for all others no SQL tab is
        // created and _sqlTextArea stays null.
        if (sql != null) {
            _addSQLTab(sql);
        }
        if (operation instanceof StatementExecution) {
            _addPlanTab();
        }
        if (operation instanceof StatementExecution || operation instanceof DatabaseEventOperation) {
            _addStoredSQLTab();
        }
        // A statement gets this tab even if it never blocked, in which case the tab shows a 'did
        // not block' message. Other operations get it only when they have intervals.
        if (operation instanceof StatementExecution || operation.getBlockingIntervals() != null) {
            _addBlockingTab();
        }
        // The connection tab queries Operations by ID, so it is added only for an ID that
        // Operations lists.
        if (_isKnownConnection(operation.getConnectionID())) {
            _addConnectionTab();
        }
        // Weights 1,1 let the tabbed pane take all extra space. The button row below only
        // stretches horizontally.
        panel.add(_tabbedPane,
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        _copyButton = new SybButton(_bundle.get("OPERATION_PS_COPY_BUTTON"));
        _copyButton.addActionListener(this);
        _closeButton = new SybButton(_bundle.get("OPERATION_PS_CLOSE_BUTTON"));
        _closeButton.addActionListener(this);
        // Makes Copy and Close the same width.
        DialogUtils.makeComponentsSameWidth(new JComponent[] {_copyButton, _closeButton});

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(_copyButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(_closeButton);
        panel.add(buttonPanel,
            new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        getContentPane().add(panel);
        // An ENTER that no focused component consumes presses Close.
        getRootPane().setDefaultButton(_closeButton);
        // The root pane is the event source here, so actionPerformed recognises Escape by its
        // action command rather than by its source.
        getRootPane().registerKeyboardAction(this, ESCAPE_KEY_COMMAND,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Sizes the dialog from the preferred sizes, including the 600x150 scroll pane of each
        // table.
        pack();
        setLocationRelativeTo(owner);
        UIUtils.ensureWindowIsVisible(this);
    }

    private void destroy() {
        _copyButton.removeActionListener(this);
        _copyButton = null;
        _closeButton.removeActionListener(this);
        _closeButton = null;
        // The check box exists only when the SQL tab was built.
        if (_wrapLinesCheckBox != null) {
            _wrapLinesCheckBox.removeActionListener(this);
        }

        DialogUtils.removeComponents(this);
    }

    /**
     * Returns all properties as text: each tab's title, then its lines.
     */
    String getText() {
        // Filled while the tabs are built and never changed afterwards.
        return _text.toString();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();

        if (src == _copyButton) {
            // Copies the whole text of every tab, not only the tab that is visible, then confirms
            // with a message box.
            getToolkit().getSystemClipboard().setContents(new StringSelection(getText()), null);
            SybOptionPane.showMessageDialog(this, _bundle.get("OPERATION_PS_COPIED_OK"), getTitle(), SybOptionPane.INFORMATION_MESSAGE);
        } else if (src == _wrapLinesCheckBox) {
            // Only reached when the SQL tab exists, since only that tab creates the check box. The
            // check box and _sqlTextArea are created together.
            _sqlTextArea.setLineWrap(_wrapLinesCheckBox.isSelected());
        } else if (src == _closeButton
            || ESCAPE_KEY_COMMAND.equals(evt.getActionCommand())) {
            // Hiding the modal dialog lets show() continue to destroy().
            setVisible(false);
        }
    }

    // **********************************************************************
    // The tabs.
    // **********************************************************************

    private void _addGeneralTab() {
        PropertyPanel panel = _addTab("OPERATION_PS_GENERAL_TAB_TITLE");
        Operation op = _operation;
        // One timestamp for the whole tab, so every date is placed relative to the same day.
        long now = System.currentTimeMillis();

        String type = op.getName();
        if (op instanceof DatabaseEventOperation) {
            type = _bundle.get("OPERATION_PS_EVENT_OPERATION_TYPE_TEXT", type);
        }
        panel.addProperty("OPERATION_PS_OPERATION_TYPE_LABEL", type);
        panel.addProperty("START_TIME_LABEL", Operation.formatExecutionDate(now, op.getStartTime()));
        // An end time of 0 means still running. Otherwise the duration is formatted; for example,
        // start 1000 and end 3500 give 2500 ms, which is shown with TIME_FORMAT_SEC as 2.5.
        panel.addProperty("EXECUTION_TIME_LABEL", (op.getEndTime() == 0) ? _bundle.get("OPERATION_PS_RUNNING") : Operation.formatElapsedTime(op.getEndTime() - op.getStartTime()));

        int connectionID = op.getConnectionID();
        // -1 means the operation has no connection, so the connection and database rows are both
        // left out.
        if (connectionID != -1) {
            panel.addProperty("CONNECTION_ID_LABEL", Operation.getConnectionIDForDisplay(connectionID, op.getUser()));
            // The database is looked up only for a connection that Operations lists. A null or
            // empty name shows the error value.
            String database = _isKnownConnection(connectionID) ? _operations.getDatabase(connectionID) : null;
            panel.addProperty("OPERATION_PS_OPERATION_DATABASE_NAME_LABEL", _valueOrUnknown(database));
        }
        panel.addProperty("OPERATION_PS_OPERATION_SEVERITY_LABEL", Integer.toString(op.getSeverity()));

        // The error rows appear only for a non-zero error code.
        if (op.getErrorCode() != 0) {
            panel.addProperty("OPERATION_PS_OPERATION_ERROR_CODE_LABEL", Integer.toString(op.getErrorCode()));
            panel.addProperty("OPERATION_PS_OPERATION_ERROR_MESSAGE_LABEL", _valueOrUnknown(op.getErrorMessage()));
        }

        // Messages have a label of their own; other operations show their attributes as they are.
        OperationAttributeAndValue[] attributes = op.getAttributesAndValues();
        if (op instanceof ConsoleMessageOperation) {
            // Expects ConsoleMessageOperation to return a non-null array with the message type as
            // its first attribute.
            panel.addProperty("OPERATION_PS_OPERATION_MESSAGE_TYPE_LABEL", attributes[0].value);
            panel.addProperty("OPERATION_PS_OPERATION_MESSAGE_LABEL", ((ConsoleMessageOperation)op).getMessage());
        } else if (op instanceof WebServerMessageOperation) {
            panel.addProperty("OPERATION_PS_OPERATION_MESSAGE_LABEL", ((WebServerMessageOperation)op).getMessage());
        } else if (attributes != null) {
            for (OperationAttributeAndValue attribute : attributes) {
                // Attribute names are shown as they are, with a colon added, and are not looked up
                // in the bundle.
                panel.addRow(attribute.name + ":", attribute.value); //$NON-NLS-1$
            }
        }

        // -1 means this kind of operation has no statement handle, so the row is skipped. A handle
        // of 0 is shown with the 'no statement handle' text.
        long statementHandle = -1;
        if (op instanceof StatementExecution) {
            statementHandle = ((StatementExecution)op).getStatementHandle();
        } else if (op instanceof PrepareStatementOperation) {
            statementHandle = ((PrepareStatementOperation)op).getStatementHandle();
        } else if (op instanceof DropPreparedStatementOperation) {
            statementHandle = ((DropPreparedStatementOperation)op).getStatementHandle();
        }
        if (statementHandle != -1) {
            panel.addProperty("OPERATION_PS_OPERATION_STATEMENT_HANDLE_LABEL", (statementHandle == 0) ? _bundle.get("OPERATION_PS_NO_STATEMENT_HANDLE") : Long.toString(statementHandle));
        }

        if (op instanceof StatementExecution) {
            StatementExecution se = (StatementExecution)op;
            List<Long> cursorHandles = se.getCursorHandles();
            if (!cursorHandles.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Long handle : cursorHandles) {
                    // Joins the handles with ", ". For example, handles 5 and 9 give "5, 9".
                    sb.append((sb.length() == 0) ? "" : ", ").append(handle); //$NON-NLS-1$ //$NON-NLS-2$
                }
                panel.addProperty("OPERATION_PS_OPERATION_CURSOR_HANDLE_LABEL", sb.toString());
            }
            // Timing is shown only once the statement has ended, because every phase is measured
            // against the full duration.
            if (op.getEndTime() != 0) {
                _addStatementTiming(panel, se);
            }
        }
        // Pushes the rows to the top of the tab.
        panel.addGlue();
    }

    /**
     * The bar of prepare, execute, blocked, fetch and idle time, and its legend. Blocked time is
     * taken out of the execution.
     */
    private void _addStatementTiming(PropertyPanel panel, StatementExecution se) {
        // The total covers the whole statement; the timed phases are parts of it.
        long total = se.getEndTime() - se.getStartTime();
        // A statement that ended in the same millisecond it started cannot be split into phases.
        if (total <= 0) {
            panel.addProperty("OPERATION_PS_STATEMENT_TIMING_LABEL", _bundle.get("OPERATION_PS_STAETMENT_TOO_SHORT_FOR_TIMING"));
            return;
        }

        // -1 means the phase was not logged.
        long prepare = (se.getStatementPreparationStart() != 0 && se.getStatementPreparationEnd() != 0) ? se.getStatementPreparationEnd() - se.getStatementPreparationStart() : -1;
        // A phase counts only when both its start and end were logged as non-zero.
        long execute = (se.getStatementExecutionStart() != 0 && se.getStatementExecutionEnd() != 0) ? se.getStatementExecutionEnd() - se.getStatementExecutionStart() : -1;
        long fetch = (se.getStatementFetchTime() != 0) ? se.getStatementFetchTime() : -1;
        long blocked = (se.getBlockingIntervals() != null) ? se.getTotalBlockedTime() : -1;
        // Idle is whatever the logged phases leave over, clamped at 0. For example, total 100 with
        // prepare 10, execute 60 and fetch 20 gives idle 10.
        long idle = Math.max(0, total - Math.max(prepare, 0) - Math.max(execute, 0) - Math.max(fetch, 0));

        // Blocked time sits inside execution, so the bar's execute segment is execution minus
        // blocked. With execute 60 and blocked 25 that gives 35 green and 25 red; the bar then
        // sums 10+35+25+20+10 = 100. TimingBar draws negative entries with zero width.
        long[] times = new long[] {prepare, Math.max(execute, 0) - Math.max(blocked, 0), blocked, fetch, idle};
        Color[] colors = new Color[] {PREPARE_COLOR, EXECUTE_COLOR, BLOCKED_COLOR, FETCH_COLOR, IDLE_COLOR};
        String label = _bundle.get("OPERATION_PS_STATEMENT_TIMING_LABEL");
        // The copied text gets only the label here; the values follow in the legend lines.
        panel.addRow(label, new TimingBar(times, colors), label);

        String[] keys = new String[] {"OPERATION_PS_LEGEND_PREPARE", "OPERATION_PS_LEGEND_EXECUTE", "OPERATION_PS_LEGEND_BLOCKED", "OPERATION_PS_LEGEND_FETCH", "OPERATION_PS_LEGEND_IDLE"};
        // The legend shows the full execution time, including blocked time, unlike the bar.
        long[] legendTimes = new long[] {prepare, execute, blocked, fetch, idle};
        for (int i = 0; i < keys.length; ++i) {
            String value;
            // A negative time means not logged and shows not-applicable. A time of exactly 0, such
            // as equal start and end, shows 'less than 1 ms'.
            if (legendTimes[i] < 0) {
                value = _bundle.get("OPERATION_PS_LEGEND_NOT_APPLICABLE");
            } else if (legendTimes[i] == 0) {
                value = _bundle.get("OPERATION_PS_LEGEND_LESS_THAN_1_MS");
            } else {
                value = Operation.formatElapsedTime(legendTimes[i]);
            }
            JLabel legend = new JLabel(_bundle.get(keys[i]), new ColorIcon(colors[i]), JLabel.LEADING);
            // Each legend row is copied as its label, a tab, and the value.
            panel.addRow(legend, _createValueField(value), legend.getText() + "\t" + value); //$NON-NLS-1$
        }
    }

    private void _addSQLTab(String sql) {
        PropertyPanel panel = _addTab("OPERATION_PS_SQL_TAB_TITLE");
        // Kept so the wrap check box can switch line wrapping later.
        _sqlTextArea = _createTextArea(sql);
        panel.addComponent(new JScrollPane(_sqlTextArea), 1);
        // The text area is not a property row, so its SQL has to be appended to the copy text
        // here.
        _text.append(sql).append('\n');

        _wrapLinesCheckBox = new SybCheckBox(_bundle.get("OPERATION_PS_WRAP_LINES_CB"));
        _wrapLinesCheckBox.addActionListener(this);
        // Weight 0 keeps the check box at its natural size under the SQL.
        panel.addComponent(_wrapLinesCheckBox, 0);

        if (_operation instanceof ExecutePreparedStatementOperation) {
            // Positions that never got a value are left out.
            DefaultTableModel model = new DefaultTableModel(new Object[] {_bundle.get("OPERATION_PS_PARAMETERS_COLUMN_HEADING")}, 0);
            List<String> parameters = ((ExecutePreparedStatementOperation)_operation).getParameters();
            // Each row shows the zero-based index i and the value. For example, [a, null, c] gives
            // rows for 0 and 2 only.
            for (int i = 0; i < parameters.size(); ++i) {
                if (parameters.get(i) != null) {
                    model.addRow(new Object[] {_bundle.get("OPERATION_PS_PARAMETER_VALUE", i, parameters.get(i))});
                }
            }
            // With weights 1 for the SQL area and 0.5 for the table, GridBagLayout gives the SQL
            // about two thirds of the extra height. Column 0 takes any spare width.
            _addTable(panel, model, 0.5, 0);
        }
    }

    private void _addPlanTab() {
        PropertyPanel panel = _addTab("OPERATION_PS_PLAN_TAB_TITLE");
        String plan = ((StatementExecution)_operation).getTextPlan();
        // With no plan, the tab and the copy text hold only the message.
        if (plan == null || plan.isEmpty()) {
            panel.addMessage("OPERATION_PS_NO_PLAN_WAS_LOGGED");
            return;
        }
        panel.addComponent(new JScrollPane(_createTextArea(plan)), 1);
        _text.append(plan).append('\n');
    }

    private void _addStoredSQLTab() {
        PropertyPanel panel = _addTab("OPERATION_PS_STORED_SQL_TAB_TITLE");
        DefaultTableModel model = new DefaultTableModel(new Object[] {
                _bundle.get("OPERATION_PS_PROCEDURE_COLUMN_HEADING"),
                _bundle.get("OPERATION_PS_LINE_COLUMN_HEADING"),
                _bundle.get("OPERATION_PS_SQL_COLUMN_HEADING"),
                _bundle.get("OPERATION_PS_ELAPSED_COLUMN_HEADING"),
                _bundle.get("OPERATION_PS_STARTED_COLUMN_HEADING"),
                _bundle.get("OPERATION_PS_ENDED_COLUMN_HEADING"),
            }, 0);
        if (_operation instanceof StatementExecution) {
            for (StatementExecution.StoredStatement s : ((StatementExecution)_operation).getStoredStatements()) {
                // A statement with no procedure name ran in a batch, so it gets the batch label.
                String procedure = (s.procedureName == null) ? _bundle.get("OPERATION_PS_BATCH_PROCEDURE_NAME") : s.procedureName;
                model.addRow(_getStoredSQLRow(procedure, s.lineNumber, s.sql, s.startTime, s.endTime));
            }
        } else {
            // The statements of an event handler belong to the event.
            for (DatabaseEventOperation.EventStatement s : ((DatabaseEventOperation)_operation).getStatements()) {
                // Event statements carry no procedure name, so the event's name fills that column.
                model.addRow(_getStoredSQLRow(_operation.getName(), s.lineNumber, s.sql, s.startTime, s.endTime));
            }
        }
        // With no rows, the tab shows a message instead of an empty table.
        if (model.getRowCount() == 0) {
            panel.addMessage("OPERATION_PS_NO_STORED_SQL");
            return;
        }
        // Column 2, the SQL, takes the width the other columns leave.
        _addTable(panel, model, 1, 2);
    }

    private Object[] _getStoredSQLRow(String procedure, int lineNumber, String sql, long startTime, long endTime) {
        // Read for each row, so dates in one table can be placed against slightly different
        // moments.
        long now = System.currentTimeMillis();
        return new Object[] {
                procedure,
                Integer.toString(lineNumber),
                OperationRenderer.formatSQLForTitle(sql),
                (endTime == 0) ? _bundle.get("OPERATION_PS_RUNNING") : Operation.formatElapsedTime(endTime - startTime),
                Operation.formatExecutionDate(now, startTime),
                (endTime == 0) ? "" : Operation.formatExecutionDate(now, endTime), //$NON-NLS-1$
            };
    }

    private void _addBlockingTab() {
        PropertyPanel panel = _addTab("OPERATION_PS_BLOCKING_TAB_TITLE");
        List<BlockingInterval> intervals = _operation.getBlockingIntervals();
        // Reached for a statement that never blocked, because the constructor adds this tab for
        // every statement.
        if (intervals == null) {
            panel.addMessage("OPERATION_PS_OPERATION_DID_NOT_BLOCK");
            return;
        }

        // The total counts any interval that is still open up to the current time.
        panel.addProperty("OPERATION_PS_BLOCKING_TOTAL_LABEL", Operation.formatElapsedTime(_operation.getTotalBlockedTime()));
        BlockingInterval current = _operation.getCurrentBlockingInterval();
        // Only the last interval can be open, and an open one means the operation is waiting right
        // now.
        if (current != null && current.endTime == 0) {
            panel.addMessage("OPERATION_PS_OPERATION_IS_STILL_BLOCKED");
        }

        DefaultTableModel model = new DefaultTableModel(new Object[] {
                _bundle.get("OPERATIONS_PS_BLOCKING_START_TIME_HEADER"),
                _bundle.get("OPERATIONS_PS_BLOCKING_END_TIME_HEADER"),
                _bundle.get("OPERATIONS_PS_BLOCKING_ELAPSED_TIME_HEADER"),
                _bundle.get("OPERATIONS_PS_BLOCKING_CONNECTION_HEADER"),
                _bundle.get("OPERATIONS_PS_BLOCKING_LOCK_TYPE_HEADER"),
                _bundle.get("OPERATIONS_PS_BLOCKING_OBJECT_HEADER"),
                _bundle.get("OPERATIONS_PS_BLOCKING_ROW_HEADER"),
            }, 0);
        // Used both for relative dates and as the end of any open interval.
        long now = System.currentTimeMillis();
        for (BlockingInterval bi : intervals) {
            // Names are known only once the server has been asked for them.
            String lockType = _bundle.get("OPERATION_PS_ERROR_VALUE");
            String object = (bi.objectID == -1) ? "" : Integer.toString(bi.objectID); //$NON-NLS-1$
            if (bi.lockType == 'T') {
                // A known row ID makes it a row lock; otherwise it is a table lock.
                lockType = _bundle.get((bi.rowID != -1) ? "OPERATION_PS_BLOCKING_ROW_LOCK" : "OPERATION_PS_BLOCKING_TABLE_LOCK");
                // Returns null until the name lookup has been answered, and then the numeric ID
                // remains.
                ObjectIDToNameMap.TableInfo table = _operations.lookupTableFromID(bi.objectID);
                if (table != null) {
                    object = table.owner + "." + table.name; //$NON-NLS-1$
                }
            } else if (bi.lockType == 'M') {
                ObjectIDToNameMap.MutexSemaphoreInfo info = _operations.lookupMutexSemaphoreFromID(bi.objectID);
                if (info != null) {
                    // For 'M' even the lock type is unknown until the lookup answers. Until then
                    // both the type and the raw ID stay.
                    lockType = _bundle.get(info.isSemaphore ? "OPERATION_PS_BLOCKING_SEMAPHORE_LOCK" : "OPERATION_PS_BLOCKING_MUTEX_LOCK");
                    object = info.owner + "." + info.name; //$NON-NLS-1$
                }
            }
            // An open interval is measured to now. For example, one that began 1500 ms ago shows
            // 1.5 s and an empty end column.
            long endTime = (bi.endTime == 0) ? now : bi.endTime;
            model.addRow(new Object[] {
                    Operation.formatExecutionDate(now, bi.startTime),
                    (bi.endTime == 0) ? "" : Operation.formatExecutionDate(now, bi.endTime), //$NON-NLS-1$
                    Operation.formatElapsedTime(endTime - bi.startTime),
                    Operation.getConnectionIDForDisplay(bi.blockingConnection, _operations.getUser(bi.blockingConnection)),
                    lockType,
                    object,
                    (bi.rowID == -1) ? "" : Long.toString(bi.rowID), //$NON-NLS-1$
                });
        }
        // Column 5, the object name, takes the spare width.
        _addTable(panel, model, 1, 5);
    }

    private void _addConnectionTab() {
        PropertyPanel panel = _addTab("OPERATION_PS_CONNECTION_TAB_TITLE");
        int connectionID = _operation.getConnectionID();
        long now = System.currentTimeMillis();

        String connected;
        String disconnected;
        try {
            // A connection that existed before profiling shows that fact instead of a time. An
            // IOException from any of these lookups makes both values the error value.
            connected = _operations.wasConnectedWhenProfilingStarted(connectionID) ? _bundle.get("OPERATION_PS_BEFORE_PROFILING_STARTED") : Operation.formatExecutionDate(now, _operations.getConnectTime(connectionID));
            long disconnectTime = _operations.getDisconnectTime(connectionID);
            // A disconnect time of 0 means no disconnect was recorded. The text then depends on
            // whether the session is still connected.
            if (disconnectTime != 0) {
                disconnected = Operation.formatExecutionDate(now, disconnectTime);
            } else {
                disconnected = _bundle.get(_operations.isConnected() ? "OPERATION_PS_STILL_CONNECTED" : "OPERATION_PS_AFTER_PROFILING_ENDED");
            }
        } catch (IOException ex) {
            connected = disconnected = _bundle.get("OPERATION_PS_ERROR_VALUE");
        }
        panel.addProperty("OPERATION_PS_CONNECTED_LABEL", connected);
        panel.addProperty("OPERATION_PS_DISCONNECTED_LABEL", disconnected);
        panel.addProperty("OPERATION_PS_CONNECTION_NAME_LABEL", _valueOrUnknown(_operations.getConnectionName(connectionID)));

        // The application and the client machine come from the AppInfo connection property.
        String appInfo = _operations.getConnectionProperty(connectionID, "AppInfo"); //$NON-NLS-1$
        // For example, an AppInfo of "EXE=app;HOST=box" gives "app" here and "box" for the client.
        panel.addProperty("OPERATION_PS_APPLICATION_LABEL", _valueOrUnknown(_getAppInfoElement(appInfo, "EXE"))); //$NON-NLS-1$
        panel.addProperty("OPERATION_PS_CLIENT_LABEL", _valueOrUnknown(_getAppInfoElement(appInfo, "HOST"))); //$NON-NLS-1$

        DefaultTableModel model = new DefaultTableModel(new Object[] {
                _bundle.get("OPERATION_PS_OPTION_NAME_HEADER"),
                _bundle.get("OPERATION_PS_OPTION_VALUE_HEADER"),
            }, 0);
        Properties properties = _operations.getConnectionProperties(connectionID);
        if (properties != null) {
            // The TreeSet sorts the option names. A null property set leaves the table empty.
            for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
                model.addRow(new Object[] {name, properties.getProperty(name)});
            }
        }
        SybLabel label = new SybLabel(_bundle.get("OPERATION_PS_CONNECTION_OPTIONS_LABEL"));
        panel.addComponent(label, 0);
        // addComponent adds nothing to the copy text, so the label is appended by hand before the
        // table rows.
        _text.append(label.getText()).append('\n');
        // Links the label to the table it names.
        label.setLabelFor(_addTable(panel, model, 1, 1));
    }

    // **********************************************************************
    // Helpers.
    // **********************************************************************

    private PropertyPanel _addTab(String titleKey) {
        PropertyPanel panel = new PropertyPanel();
        String title = _bundle.get(titleKey);
        _tabbedPane.addTab(title, panel);
        // Separates tabs in the copy text with a blank line; the first tab gets none.
        if (_text.length() > 0) {
            _text.append('\n');
        }
        _text.append(title).append('\n');
        return panel;
    }

    /**
     * Adds a read-only table, and its rows to the text, one line each with tabs between the
     * cells. The columns fit their contents, and compensatingColumn takes the width left.
     */
    private JTable _addTable(PropertyPanel panel, DefaultTableModel model, double weighty, final int compensatingColumn) {
        SybTable table = new SybTable() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Makes every cell read-only.
                return false;
            }

            @Override
            public void doLayout() {
                // Column widths are set by ServerLogWindow.tableDoLayout, with the compensating
                // column taking the rest.
                ServerLogWindow.tableDoLayout(this, compensatingColumn);
            }
        };
        table.setModel(model);
        // Turns off JTable's own resizing, so doLayout alone decides the column widths.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Stops column reordering, so screen columns stay in model order, the order used by
        // compensatingColumn and the copied rows.
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(600, 150));
        panel.addComponent(scrollPane, weighty);

        for (int row = 0; row < model.getRowCount(); ++row) {
            for (int column = 0; column < model.getColumnCount(); ++column) {
                // A tab goes before every cell except the first, so each row becomes one
                // tab-separated line.
                _text.append((column == 0) ? "" : "\t").append(model.getValueAt(row, column)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            _text.append('\n');
        }
        return table;
    }

    /**
     * A borderless text field, so that the value can be selected.
     */
    private static JTextField _createValueField(String value) {
        // An uneditable, borderless, transparent field looks like a label but still lets the user
        // select and copy the value.
        JTextField field = new JTextField(value);
        field.setEditable(false);
        field.setBorder(BorderFactory.createEmptyBorder());
        field.setOpaque(false);
        return field;
    }

    private static JTextArea _createTextArea(String text) {
        // 10 rows by 50 columns sets the preferred size. Word wrapping applies only once line wrap
        // is turned on.
        JTextArea textArea = new JTextArea(text, 10, 50);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textArea.setWrapStyleWord(true);
        // Puts the caret at the start, so the scroll pane opens at the top of the text.
        textArea.setCaretPosition(0);
        return textArea;
    }

    /**
     * Returns the SQL of a statement operation, or null.
     */
    private String _getSQL() {
        if (_operation instanceof ExecuteStatementOperation) {
            return ((ExecuteStatementOperation)_operation).getSQL();
        } else if (_operation instanceof ExecutePreparedStatementOperation) {
            return ((ExecutePreparedStatementOperation)_operation).getSQL();
        } else if (_operation instanceof PrepareStatementOperation) {
            return ((PrepareStatementOperation)_operation).getSQL();
        } else if (_operation instanceof DropPreparedStatementOperation) {
            // A drop shows the SQL of its prepare, or gets no SQL tab when the prepare is not
            // known.
            PrepareStatementOperation prepare = ((DropPreparedStatementOperation)_operation).getPrepareStatementOperation();
            return (prepare == null) ? null : prepare.getSQL();
        }
        return null;
    }

    /**
     * Operations throws IllegalArgumentException for a connection it does not know.
     */
    private boolean _isKnownConnection(int connectionID) {
        // Checking the list first avoids that exception. -1 is rejected without a lookup.
        return connectionID != -1 && _operations.getAllConnectionIDs().contains(connectionID);
    }

    private static String _valueOrUnknown(String value) {
        // Null and empty values both show the error value.
        return (value == null || value.isEmpty()) ? _bundle.get("OPERATION_PS_ERROR_VALUE") : value;
    }

    /**
     * AppInfo is a list of KEY=value elements separated by ";".
     */
    private static String _getAppInfoElement(String appInfo, String key) {
        if (appInfo != null) {
            // For example, "EXE=a;HOST=b" splits into "EXE=a" and "HOST=b".
            for (String element : appInfo.split(";")) { //$NON-NLS-1$
                // Compares the key and "=" ignoring case, so "exe=a" matches "EXE" and gives "a".
                // The first match wins. An element shorter than key plus "=" never matches.
                if (element.regionMatches(true, 0, key + "=", 0, key.length() + 1)) { //$NON-NLS-1$
                    return element.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    // **********************************************************************
    // Private classes.
    // **********************************************************************

    /**
     * A tab: rows of label and value, and components that span both columns. What it shows is
     * added to the sheet's text too.
     */
    private class PropertyPanel extends JPanel {

        /**
         * The next free grid row. Every add method places its component in this row and then moves
         * past it.
         */
        private int _row;

        PropertyPanel() {
            super(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        void addProperty(String labelKey, String value) {
            addRow(_bundle.get(labelKey), value);
        }

        void addRow(String label, String value) {
            addRow(label, _createValueField(value), label + "\t" + value); //$NON-NLS-1$
        }

        void addRow(String label, Component value, String text) {
            addRow(new JLabel(label), value, text);
        }

        /**
         * text is the line for the sheet's text.
         */
        void addRow(JLabel label, Component value, String text) {
            // The label keeps its natural width in column 0.
            add(label, new GridBagConstraints(0, _row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
            // The value gets weightx 1, so column 1 takes all the extra width.
            add(value, new GridBagConstraints(1, _row, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            ++_row;
            // Every label/value row adds one line to the copy text.
            _text.append(text).append('\n');
        }

        /**
         * A message spans both columns and is copied as a line of its own.
         */
        void addMessage(String key) {
            String message = _bundle.get(key);
            addComponent(new JLabel(message), 0);
            _text.append(message).append('\n');
        }

        /**
         * Spans both columns and fills both ways only when weighty is positive. It adds nothing to
         * the copy text; callers add that themselves.
         */
        void addComponent(Component component, double weighty) {
            add(component, new GridBagConstraints(0, _row++, 2, 1, 1, weighty, GridBagConstraints.LINE_START,
                (weighty > 0) ? GridBagConstraints.BOTH : GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        }

        /**
         * Keeps the rows at the top.
         */
        void addGlue() {
            // The glue takes all the extra height, leaving the rows packed at the top.
            addComponent(Box.createVerticalGlue(), 1);
        }

    }

    /**
     * A bar split into the given times, each in its colour. Negative times count as 0.
     */
    private static class TimingBar extends JComponent {

        private long[] _times;
        private Color[] _colors;

        TimingBar(long[] times, Color[] colors) {
            _times = times;
            _colors = colors;
            setPreferredSize(new Dimension(300, 16));
        }

        @Override
        protected void paintComponent(Graphics g) {
            long total = 0;
            for (long time : _times) {
                total += Math.max(time, 0);
            }
            // With nothing to show, nothing is drawn, not even the outline.
            if (total == 0) {
                return;
            }
            int width = getWidth();
            long sum = 0;
            for (int i = 0; i < _times.length; ++i) {
                // Each segment's edges come from the running sum, so the segments meet with no
                // gaps from rounding. With width 300 and times 10, 35, 25, 20, 10 the edges are 0,
                // 30, 135, 210, 270 and 300.
                int x = (int)(sum * width / total);
                sum += Math.max(_times[i], 0);
                g.setColor(_colors[i]);
                g.fillRect(x, 0, (int)(sum * width / total) - x, getHeight());
            }
            g.setColor(Color.darkGray);
            // Outlined with width-1 and height-1 because drawRect covers one pixel more than its
            // size.
            g.drawRect(0, 0, width - 1, getHeight() - 1);
        }

    }

    /**
     * A small square of a colour, for the legend.
     */
    private static class ColorIcon implements Icon {

        private Color _color;

        ColorIcon(Color color) {
            _color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(_color);
            g.fillRect(x, y, 10, 10);
            g.setColor(Color.darkGray);
            // Outlined with 9 because drawRect covers 10 pixels, matching the 10-pixel fill.
            g.drawRect(x, y, 9, 9);
        }

        @Override
        public int getIconWidth() {
            return 10;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }

    }

}
