/*
 * Builds and shows a modal form of dropdowns and numeric fields for choosing criteria that filter
 * logged operations, and turns the choices into a textual filter expression. The static open call
 * builds the dialog, whose constructor fills the connection, connection-name and user lists from
 * the Operations object. It then blocks on setVisible until the dialog hides, reads the composed
 * expression and tears the dialog down. actionPerformed routes OK, Cancel, Escape and Help, and
 * only a successful composeExpression under OK stores a result, so cancelling leaves it null. Each
 * chosen criterion becomes one keyword term, and terms are joined by single spaces.
 */
package com.pribera.logging;

import com.sybase.util.DialogUtils;
import com.sybase.util.NumericTextField;
import com.sybase.util.SybButton;
import com.sybase.util.SybComboBox;
import com.sybase.util.SybLabel;
import com.sybase.util.SybMultiLineLabel;
import com.sybase.util.SybOptionPane;
import com.sybase.util.UIUtils;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog that is also its own listener for the three buttons and the Escape binding; callers
 * reach it only through open, because the constructor and destroy are private.
 */
class FilterDialog
extends JDialog
implements ActionListener {
    // Action command used for the Escape key binding.
    private static final String ESCAPE_KEY_COMMAND = "EscapeKey";

    /**
     * Because the dialog is document-modal, setVisible(true) does not return until actionPerformed
     * hides it. The result is then null after Cancel or Escape, since _expression is only written
     * by a successful composeExpression. After OK with nothing chosen it is an empty expression,
     * because no term was appended. The expression is read before destroy, and each call builds a
     * fresh dialog, so nothing carries over between openings.
     */
    static String open(Window owner, Operations operations) {
        FilterDialog dialog = new FilterDialog(owner, operations);
        dialog.setVisible(true);
        String expression = dialog._expression;
        dialog.destroy();
        return expression;
    }

    /**
     * Must stay declared above the item constants below: static fields initialize in textual
     * order, so any item placed above this line would call get on a still-null bundle.
     */
    private static final LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * Result of the dialog; it stays null unless composeExpression reaches its end.
     */
    private String _expression;

    /**
     * The two time rows pair a more-than/less-than chooser with a numeric field; the other combo
     * boxes each hold a blank first item meaning "no criterion".
     */
    private SybComboBox<String> _executionTimeComboBox;
    private NumericTextField _executionTime;
    private SybComboBox<String> _blockedTimeComboBox;
    private NumericTextField _blockedTime;
    private SybComboBox<String> _severityComboBox;
    private SybComboBox<String> _operationTypeComboBox;
    private SybComboBox<String> _operationStateComboBox;
    private SybComboBox<String> _connectionComboBox;
    private SybComboBox<String> _connectionNameComboBox;
    private SybComboBox<String> _userComboBox;
    private SybComboBox<String> _dateComboBox;

    /**
     * Combo items are localized texts. Severity and date items are filter keywords themselves and
     * are written into the expression verbatim. Operation type and state items are display labels
     * that composeExpression maps back to keyword resources by comparing references with ==, so
     * the selected item must be the very String instance placed in the array.
     */
    private static String EMPTY_ITEM = "";
    private static String MORE_THAN_ITEM = _bundle.get("FILTER_DIALOG_MORE_THAN_ITEM");
    private static String LESS_THAN_ITEM = _bundle.get("FILTER_DIALOG_LESS_THAN_ITEM");
    private static String ALWAYS_ITEM = _bundle.get("FILTER_KEYWORD_ALWAYS");
    private static String CRITICAL_ITEM = _bundle.get("FILTER_KEYWORD_CRITICAL");
    private static String ERROR_ITEM = _bundle.get("FILTER_KEYWORD_ERROR");
    private static String WARNING_ITEM = _bundle.get("FILTER_KEYWORD_WARNING");
    private static String INFORMATION_ITEM = _bundle.get("FILTER_KEYWORD_INFORMATION");
    private static String DEBUG_ITEM = _bundle.get("FILTER_KEYWORD_DEBUG");
    private static String RUNNING_ITEM = _bundle.get("FILTER_DIALOG_RUNNING_ITEM");
    private static String BLOCKED_ITEM = _bundle.get("FILTER_DIALOG_BLOCKED_ITEM");
    private static String FAILED_ITEM = _bundle.get("FILTER_DIALOG_FAILED_ITEM");
    private static String TODAY_ITEM = _bundle.get("FILTER_KEYWORD_TODAY");
    private static String YESTERDAY_ITEM = _bundle.get("FILTER_KEYWORD_YESTERDAY");
    private static String THIS_WEEK_ITEM = _bundle.get("FILTER_KEYWORD_THIS_WEEK");
    private static String LAST_WEEK_ITEM = _bundle.get("FILTER_KEYWORD_LAST_WEEK");
    private static final String CONNECT_ITEM = _bundle.get("FILTER_DIALOG_CONNECT_ITEM");
    private static final String CONSOLE_MESSAGE_ITEM = _bundle.get("FILTER_DIALOG_CONSOLE_MESSAGE_ITEM");
    private static final String DISCONNECT_ITEM = _bundle.get("FILTER_DIALOG_DISCONNECT_ITEM");
    private static final String DROP_PREPARED_STATEMENT_ITEM = _bundle.get("FILTER_DIALOG_DROP_PREPARED_STATEMENT_ITEM");
    private static final String EVENT_ITEM = _bundle.get("FILTER_DIALOG_EVENT_ITEM");
    private static final String INTERNAL_ITEM = _bundle.get("FILTER_DIALOG_INTERNAL_ITEM");
    private static final String PREPARE_STATEMENT_ITEM = _bundle.get("FILTER_DIALOG_PREPARE_STATEMENT_ITEM");
    private static final String EXECUTE_PREPARED_STATEMENT_ITEM = _bundle.get("FILTER_DIALOG_EXECUTE_PREPARED_STATEMENT_ITEM");
    private static final String EXECUTE_STATEMENT_ITEM = _bundle.get("FILTER_DIALOG_EXECUTE_STATEMENT_ITEM");
    private static final String USER_TRACE_EVENT_ITEM = _bundle.get("FILTER_DIALOG_USER_TRACE_EVENT_ITEM");
    private static final String WEB_SERVER_MESSAGE_ITEM = _bundle.get("FILTER_DIALOG_WEB_SERVER_MESSAGE_ITEM");

    private SybButton _okButton;
    private SybButton _cancelButton;
    private SybButton _helpButton;

    /**
     * Lays the form out on a GridBagLayout with column 0 for labels, 1 for choosers, 2 for the
     * numeric field and 3 for the "seconds" label, using row as a running counter that each block
     * increments after placing its components.
     */
    private FilterDialog(Window owner, Operations operations) {
        // DOCUMENT_MODAL blocks input only to windows in the owner's document hierarchy, and it is
        // what makes setVisible in open wait.
        super(owner, Dialog.ModalityType.DOCUMENT_MODAL);

        int row = 0;
        setTitle(_bundle.get("FILTER_DIALOG_TITLE"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The intro text spans every column (REMAINDER) and gets horizontal weight 1, and the gap
        // below it separates it from the first criterion row.
        panel.add(new SybMultiLineLabel(_bundle.get("FILTER_DIALOG_TEXT")),
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1,
                1, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(0, 0, 10, 0), 0, 0));

        _executionTimeComboBox =
            new SybComboBox(new String[] {MORE_THAN_ITEM, LESS_THAN_ITEM});
        // Six columns wide; the value is validated only when OK is pressed, not as it is typed.
        _executionTime = new NumericTextField(6);
        SybLabel label = new SybLabel(_bundle.get("FILTER_DIALOG_EXECUTION_TIME_LABEL"));
        label.setLabelFor(_executionTime);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_executionTimeComboBox,
            new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_executionTime,
            new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(new SybLabel(_bundle.getString("FILTER_DIALOG_SECONDS_LABEL")),
            new GridBagConstraints(3, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        ++row;

        _blockedTimeComboBox =
            new SybComboBox(new String[] {MORE_THAN_ITEM, LESS_THAN_ITEM});
        _blockedTime = new NumericTextField(6);
        label = new SybLabel(_bundle.get("FILTER_DIALOG_BLOCKED_TIME_LABEL"));
        label.setLabelFor(_blockedTime);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_blockedTimeComboBox,
            new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_blockedTime,
            new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(new SybLabel(_bundle.getString("FILTER_DIALOG_SECONDS_LABEL")),
            new GridBagConstraints(3, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        ++row;

        // Index 0 is the blank item, and composeExpression treats a selected index of 0 as "no
        // severity criterion"; the same holds for every list built below.
        _severityComboBox = new SybComboBox(new String[] {EMPTY_ITEM, ALWAYS_ITEM, CRITICAL_ITEM, ERROR_ITEM, WARNING_ITEM, INFORMATION_ITEM, DEBUG_ITEM});
        label = new SybLabel(_bundle.get("FILTER_DIALOG_SEVERITY_LABEL"));
        label.setLabelFor(_severityComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        // REMAINDER lets single-chooser rows span columns 1 to 3 so they line up under the time
        // rows.
        panel.add(_severityComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        ++row;

        _operationTypeComboBox = new SybComboBox(new String[] {EMPTY_ITEM, CONNECT_ITEM, CONSOLE_MESSAGE_ITEM, DISCONNECT_ITEM, DROP_PREPARED_STATEMENT_ITEM, EVENT_ITEM, EXECUTE_PREPARED_STATEMENT_ITEM, EXECUTE_STATEMENT_ITEM, INTERNAL_ITEM, PREPARE_STATEMENT_ITEM, USER_TRACE_EVENT_ITEM, WEB_SERVER_MESSAGE_ITEM});
        label = new SybLabel(_bundle.get("FILTER_DIALOG_OPERATION_TYPE_LABEL"));
        label.setLabelFor(_operationTypeComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_operationTypeComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0,
                    5, 0), 0, 0));
        ++row;

        _operationStateComboBox = new SybComboBox(new String[] {EMPTY_ITEM, RUNNING_ITEM, BLOCKED_ITEM, FAILED_ITEM});
        label = new SybLabel(_bundle.get("FILTER_DIALOG_OPERATION_STATE_LABEL"));
        label.setLabelFor(_operationStateComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_operationStateComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0,
                    5, 0), 0, 0));
        ++row;

        ArrayList allConnectionIDs = operations.getAllConnectionIDs();
        // Walks backwards so that removing element i leaves the indexes of the not-yet-visited
        // elements unchanged; a forward loop would skip the element after each removal.
        for (int i = allConnectionIDs.size() - 1; i >= 0; --i) {
            // NOTE: Remove connection ID if it only refers to trivial internal
            // operations.
            if (operations.connectionHasOnlyTrivialInternalOperations((Integer)allConnectionIDs.get(i))) {
                allConnectionIDs.remove(i);
            }
        }

        // Ascending numeric order; this also moves a -1 ID, if present, to index 0, which the
        // connection-ID list below relies on.
        allConnectionIDs.sort(
            new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    if (o1.intValue() < o2.intValue()) {
                        return -1;
                    } else if (o1.intValue() == o2.intValue()) {
                        return 0;
                    }
                    return 1;
                }
            }
        );

        // Names are gathered in ID order, skipping null and empty names and dropping repeats with
        // a linear contains check, so two connections sharing a name give a single entry.
        ArrayList connectionNameList = new ArrayList();
        for (Integer connectionID : (ArrayList<Integer>) allConnectionIDs) {
            String connectionName = operations.getConnectionName(connectionID);
            if (connectionName != null && !connectionName.isEmpty()) {
                if (!connectionNameList.contains(connectionName)) {
                    connectionNameList.add(connectionName);
                }
            }
        }
        // The blank entry is added before the locale-aware sort, and the sort places it first, so
        // index 0 is again "no criterion".
        connectionNameList.add("");
        String[] connectionNames = new String[connectionNameList.size()];
        connectionNameList.toArray(connectionNames);
        Arrays.sort(connectionNames, Collator.getInstance());

        _connectionNameComboBox = new SybComboBox(connectionNames);
        label = new SybLabel(_bundle.get("FILTER_DIALOG_CONNECTION_NAME_LABEL"));
        label.setLabelFor(_connectionNameComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_connectionNameComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0,
                    5, 0), 0, 0));
        ++row;

        // The connection ID -1 is not offered as a choice.
        int connectionLength = allConnectionIDs.size();
        if (connectionLength > 0
            && (Integer)allConnectionIDs.get(0) == -1) {
            --connectionLength;
        }
        String[] connections = new String[connectionLength + 1];
        connections[0] = EMPTY_ITEM;
        int connectionIdx = 1;
        for (Integer i : (ArrayList<Integer>) allConnectionIDs) {
            if (i != -1) {
                String connectionUser = operations.getUser(i);
                // Each entry is the display form built from the ID and its user; composeExpression
                // later writes only the text before the first space of the chosen entry.
                connections[connectionIdx++] = Operation.getConnectionIDForDisplay(i, connectionUser);
            }
        }

        _connectionComboBox = new SybComboBox(connections);
        label = new SybLabel(_bundle.get("FILTER_DIALOG_CONNECTION_ID_LABEL"));
        label.setLabelFor(_connectionComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_connectionComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0,
                    5, 0), 0, 0));
        ++row;

        ArrayList allUsers = operations.getAllUsers();
        // One slot larger than the list: toArray fills the first size slots and nulls the next
        // one, which is then replaced by the blank item before sorting moves it to the front.
        String[] users = new String[allUsers.size() + 1];
        allUsers.toArray(users);
        users[users.length - 1] = EMPTY_ITEM;
        Arrays.sort(users, Collator.getInstance());
        _userComboBox = new SybComboBox(users);
        label = new SybLabel(_bundle.get("FILTER_DIALOG_USER_LABEL"));
        label.setLabelFor(_userComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_userComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0,
                    5, 0), 0, 0));
        ++row;

        // Weekday names come from the default locale and are indexed by Calendar constants, which
        // start at 1, so the unused slot 0 of the array is never read; the list runs Sunday to
        // Saturday after the relative-date items.
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        _dateComboBox = new SybComboBox(new String[] {EMPTY_ITEM, TODAY_ITEM,
                YESTERDAY_ITEM, THIS_WEEK_ITEM, LAST_WEEK_ITEM, weekdays[Calendar.SUNDAY], weekdays[Calendar.MONDAY], weekdays[Calendar.TUESDAY], weekdays[Calendar.WEDNESDAY], weekdays[Calendar.THURSDAY], weekdays[Calendar.FRIDAY], weekdays[Calendar.SATURDAY]});
        label = new SybLabel(_bundle.get("FILTER_DIALOG_DATE_LABEL"));
        label.setLabelFor(_dateComboBox);
        panel.add(label,
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(_dateComboBox,
            new GridBagConstraints(1, row, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0,
                    5, 0), 0, 0));
        ++row;

        // vertical glue
        panel.add(Box.createVerticalGlue(),
            new GridBagConstraints(0, row, 1, 1, 0, 1, GridBagConstraints.LINE_START,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        ++row;

        // Only the seven single-chooser combo boxes are grouped here; the two more/less choosers
        // in the time rows are not.
        JComponent[] comboBoxes = new JComponent[] {_severityComboBox, _operationTypeComboBox, _operationStateComboBox, _connectionComboBox, _connectionNameComboBox, _userComboBox, _dateComboBox};
        DialogUtils.makeComponentsSameWidth(comboBoxes);

        _okButton = new SybButton(_bundle.get("FILTER_DIALOG_OK_BUTTON"));
        _okButton.addActionListener(this);
        _cancelButton = new SybButton(_bundle.get("FILTER_DIALOG_CANCEL_BUTTON"));
        _cancelButton.addActionListener(this);
        _helpButton = new SybButton(_bundle.get("FILTER_DIALOG_HELP_BUTTON"));
        _helpButton.addActionListener(this);

        // The array variable is reused for the button group.
        comboBoxes = new JComponent[] {_okButton, _cancelButton, _helpButton};
        DialogUtils.makeComponentsSameWidth(comboBoxes);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Glue on both sides centres the three buttons, with 5-pixel struts between them.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(_okButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(_cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(_helpButton);
        buttonPanel.add(Box.createHorizontalGlue());
        panel.add(buttonPanel,
            new GridBagConstraints(0, row++,
                GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        getContentPane().add(panel);

        //
        // bind key
        //
        getRootPane().registerKeyboardAction(this, ESCAPE_KEY_COMMAND,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Sizes the dialog to its contents once, and setResizable(false) fixes that size; it is
        // then centred over the owner.
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        UIUtils.ensureWindowIsVisible(this);
    }

    /**
     * Detaches this dialog as listener from each button and drops the button references; it runs
     * only after open has read _expression.
     */
    private void destroy() {
        _okButton.removeActionListener(this);
        _okButton = null;
        _cancelButton.removeActionListener(this);
        _cancelButton = null;
        _helpButton.removeActionListener(this);
        _helpButton = null;

        DialogUtils.removeComponents(this);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();

        // OK hides the dialog only when composeExpression succeeds; on bad input the warning has
        // been shown and the dialog stays open for correction.
        if (src == _okButton) {
            if (composeExpression()) {
                setVisible(false);
            }
        } else if (src == _cancelButton
            || evt.getActionCommand().equals(ESCAPE_KEY_COMMAND)) {
            setVisible(false);
        } else if (src == _helpButton) {
            ServerLogWindow.showHelp("HELP_SQLAPROFILER_FILTER_EXPRESSIONS");
        }
    }

    /**
     * Validates both time fields first, then appends one term per chosen criterion in a fixed
     * order: execution time, blocked time, severity, type, state, connection, connection name,
     * user, date. A space is inserted only when something precedes the term, so no leading or
     * trailing space appears. Returns false without touching _expression when a time is invalid.
     */
    private boolean composeExpression() {
        // -1 marks "no time criterion"; a blank field keeps it, and the validation below rejects
        // any negative number the user types, so -1 can never come from input.
        int executionTime = -1;
        int blockedTime = -1;

        if (!_executionTime.isEmpty()) {
            boolean ok = false;

            // Both a parse failure and a negative value leave ok false; the exception is swallowed
            // because the warning below covers both cases.
            try {
                executionTime = _executionTime.getIntValue();
                if (executionTime >= 0)
                    ok = true;
            } catch (ParseException ex) {
            }

            if (!ok) {
                SybOptionPane.showMessageDialog(this,
                    _bundle.get("FILTER_DIALOG_ERR_BAD_EXECUTION_TIME"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
                // Focus returns to the faulty field and the method stops before the blocked time
                // is even checked, so only one warning appears per OK press.
                _executionTime.requestFocusInWindow();
                return false;
            }
        }

        if (!_blockedTime.isEmpty()) {
            boolean ok = false;
            try {
                blockedTime = _blockedTime.getIntValue();
                if (blockedTime >= 0)
                    ok = true;
            } catch (ParseException ex) {
            }

            if (!ok) {
                SybOptionPane.showMessageDialog(this,
                    _bundle.get("FILTER_DIALOG_ERR_BAD_BLOCKED_TIME"), getTitle(),
                    JOptionPane.WARNING_MESSAGE);
                _blockedTime.requestFocusInWindow();
                return false;
            }
        }

        StringBuilder expression = new StringBuilder();

        if (executionTime != -1) {
            expression.append(ParsedFilter.EXECUTIONTIME_KEYWORD);
            // Any selection other than the more-than item yields "<". Example: 5 with "more than"
            // gives EXECUTIONTIME_KEYWORD followed by ">5 s".
            if (_executionTimeComboBox.getSelectedItem().equals(MORE_THAN_ITEM)) {
                expression.append(">");
            } else {
                expression.append("<");
            }
            expression.append(Integer.toString(executionTime));
            expression.append(" s");
        }

        if (blockedTime != -1) {
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.BLOCKEDTIME_KEYWORD);
            if (_blockedTimeComboBox.getSelectedItem().equals(MORE_THAN_ITEM)) {
                expression.append(">");
            } else {
                expression.append("<");
            }
            expression.append(Integer.toString(blockedTime));
            expression.append(" s");
        }

        if (_severityComboBox.getSelectedIndex() != 0) {
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.SEVERITY_KEYWORD);
            expression.append('=');
            // The localized severity label is itself the filter keyword, so it is appended
            // unchanged.
            expression.append((String)_severityComboBox.getSelectedItem());
        }

        if (_operationTypeComboBox.getSelectedIndex() != 0) {
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.TYPE_KEYWORD);
            expression.append('=');
            String operationType = (String)_operationTypeComboBox.getSelectedItem();
            // Maps the display label to its keyword resource by reference comparison; a selection
            // matching none of these branches would leave the term as just the keyword and '='.
            if (operationType == CONNECT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_CONNECT"));
            else if (operationType == CONSOLE_MESSAGE_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_CONSOLE_MESSAGE"));
            else if (operationType == DISCONNECT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_DISCONNECT"));
            else if (operationType == DROP_PREPARED_STATEMENT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_DROP_PREPARED_STATEMENT"));
            else if (operationType == EVENT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_DATABASE_EVENT"));
            else if (operationType == INTERNAL_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_INTERNAL"));
            else if (operationType == EXECUTE_PREPARED_STATEMENT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_EXECUTE_PREPARED_STATEMENT"));
            else if (operationType == EXECUTE_STATEMENT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_EXECUTE_STATEMENT"));
            else if (operationType == PREPARE_STATEMENT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_PREPARE_STATEMENT"));
            else if (operationType == USER_TRACE_EVENT_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_USER_TRACE_EVENT"));
            else if (operationType == WEB_SERVER_MESSAGE_ITEM)
                expression.append(_bundle.get("FILTER_KEYWORD_WEB_SERVER_MESSAGE"));
        }

        if (_operationStateComboBox.getSelectedIndex() != 0) {
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.STATE_KEYWORD);
            expression.append('=');
            Object operationState = _operationStateComboBox.getSelectedItem();
            // Anything that is neither the running nor the blocked item maps to the failed
            // keyword, since the blank item was excluded by the index check above.
            expression.append(_bundle.get(operationState == RUNNING_ITEM ? "FILTER_KEYWORD_RUNNING" : operationState == BLOCKED_ITEM ? "FILTER_KEYWORD_BLOCKED" : "FILTER_KEYWORD_FAILED"));
        }

        if (_connectionComboBox.getSelectedIndex() != 0) {
            // Splits the display entry on spaces and keeps only its first token as the connection
            // value; the rest of the entry is for display only.
            String[] connectionItemArray =
                ((String)_connectionComboBox.getSelectedItem()).split(" ");
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.CONNECTION_KEYWORD);
            expression.append('=');
            expression.append(connectionItemArray[0]);
        }

        if (_connectionNameComboBox.getSelectedIndex() != 0) {
            String connectionName =
                (String)_connectionNameComboBox.getSelectedItem();
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.CONNECTION_NAME_KEYWORD);
            expression.append('=');
            // Names containing a space are wrapped in double quotes so the whole name stays one
            // value; a name such as "a b" is written with quotes around it, while a single-word
            // name is written bare.
            if (connectionName.indexOf(' ') != -1) {
                expression.append('"');
                expression.append(connectionName);
                expression.append('"');
            } else {
                expression.append(connectionName);
            }
        }

        if (_userComboBox.getSelectedIndex() != 0) {
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.USER_KEYWORD);
            expression.append('=');
            expression.append((String)_userComboBox.getSelectedItem());
        }

        if (_dateComboBox.getSelectedIndex() != 0) {
            if (expression.length() > 0)
                expression.append(' ');
            expression.append(ParsedFilter.DATE_KEYWORD);
            expression.append('=');
            // Weekday names and the relative-date labels are written as shown, in the default
            // locale's wording.
            expression.append((String)_dateComboBox.getSelectedItem());
        }

        // Stored only after every check has passed, which is what tells open that OK succeeded.
        _expression = expression.toString();

        return true;
    }
}
