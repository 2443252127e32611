/*
 * Shows a modal dialog with one text field per highlighting rule, each filled from Preferences
 * under its rule key and painted in its rule's colour. A shared focus listener records which field
 * was last focused, and Add... appends the FilterDialog result to that field. OK writes every
 * trimmed field back to Preferences and hides the dialog; Cancel and Escape hide it without
 * writing. open() builds the dialog, blocks in setVisible(true) until it is hidden, and then calls
 * destroy() to remove the listeners.
 */
package com.pribera.logging;

import com.sybase.util.DialogUtils;
import com.sybase.util.SybButton;
import com.sybase.util.SybLabel;
import com.sybase.util.SybMultiLineLabel;
import com.sybase.util.UIUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Edits the six highlighting rules: filter expressions whose matching rows the tables show in a
 * colour. OK stores them in the preferences, which tells every window to rebuild its rules. Add...
 * appends an expression built with the filter dialog to the condition that last had the focus.
 */
class HighlightingDialog
extends JDialog
implements ActionListener {
    // Row backgrounds of the highlighted rows; light enough for the table's text colour.
    static final Color PURPLE_COLOR = new Color(228, 215, 245);
    static final Color BLUE_COLOR = new Color(212, 228, 250);
    static final Color GREEN_COLOR = new Color(218, 240, 205);
    static final Color YELLOW_COLOR = new Color(255, 247, 190);
    static final Color ORANGE_COLOR = new Color(255, 224, 188);
    static final Color RED_COLOR = new Color(250, 208, 208);

    // Action command used for the Escape key binding.
    private static final String ESCAPE_KEY_COMMAND = "EscapeKey";

    private static final LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * The rules in priority order, with their colours and labels at the same index.
     */
    private static final String[] RULE_KEYS = {"purpleHighlightingRule", "blueHighlightingRule",
        "greenHighlightingRule", "yellowHighlightingRule", "orangeHighlightingRule", "redHighlightingRule"};
    /**
     * The constructor loop indexes COLORS and LABEL_KEYS by the rule's index, so a new rule needs
     * an entry in all three arrays, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static final Color[] COLORS = {PURPLE_COLOR, BLUE_COLOR, GREEN_COLOR, YELLOW_COLOR, ORANGE_COLOR, RED_COLOR};
    private static final String[] LABEL_KEYS = {"HIGHLIGHTING_DIALOG_PURPLE_COLOR_LABEL",
        "HIGHLIGHTING_DIALOG_BLUE_COLOR_LABEL", "HIGHLIGHTING_DIALOG_GREEN_COLOR_LABEL",
        "HIGHLIGHTING_DIALOG_YELLOW_COLOR_LABEL", "HIGHLIGHTING_DIALOG_ORANGE_COLOR_LABEL",
        "HIGHLIGHTING_DIALOG_RED_COLOR_LABEL"};

    /**
     * Blocks until the dialog is closed. operations may be null; Add... is then disabled, since
     * the filter dialog offers the values found in the operations.
     */
    static void open(Window owner, Operations operations) {
        HighlightingDialog dialog = new HighlightingDialog(owner, operations);
        // With a modal dialog this call returns only after actionPerformed hides it, so destroy()
        // runs once the user is done.
        dialog.setVisible(true);
        dialog.destroy();
    }

    private Operations _operations;
    /**
     * Parallel to RULE_KEYS: _conditions[i] edits the rule stored under RULE_KEYS[i].
     */
    private JTextField[] _conditions = new JTextField[RULE_KEYS.length];
    /**
     * The field that Add... appends to. The focus listener updates it, and it starts as the first
     * field.
     */
    private JTextField _currentCondition;
    private SybButton _addButton;
    private SybButton _okButton;
    private SybButton _cancelButton;

    private HighlightingDialog(Window owner, Operations operations) {
        // DOCUMENT_MODAL is what makes setVisible(true) in open() block.
        super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
        _operations = operations;
        setTitle(_bundle.get("HIGHLIGHTING_DIALOG_TITLE"));

        // Grid row for the next component; each full-width line increments it, so components
        // appear in the order they are added.
        int row = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(new SybMultiLineLabel(_bundle.get("HIGHLIGHTING_DIALOG_TEXT")),
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        // Placed in column 1, so the heading sits above the condition fields and not above the
        // colour labels.
        panel.add(new SybLabel(_bundle.get("HIGHLIGHTING_DIALOG_CONDITION_LABEL")),
            new GridBagConstraints(1, row++, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        // Each condition shows the colour its rows get.
        FocusAdapter focusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                // The cast holds because this listener is added only to the condition fields.
                // Focus on a button leaves the last field in place.
                _currentCondition = (JTextField) event.getComponent();
            }
        };
        for (int i = 0; i < RULE_KEYS.length; i++) {
            // Forty columns wide, pre-filled with the stored rule.
            _conditions[i] = new JTextField(Preferences.getString(RULE_KEYS[i]), 40);
            _conditions[i].setBackground(COLORS[i]);
            _conditions[i].addFocusListener(focusListener);
            SybLabel label = new SybLabel(_bundle.get(LABEL_KEYS[i]));
            label.setLabelFor(_conditions[i]);
            panel.add(label,
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                    GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            panel.add(_conditions[i],
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        }
        _currentCondition = _conditions[0];

        _addButton = new SybButton(_bundle.get("HIGHLIGHTING_DIALOG_ADD_FILTER_BUTTON"));
        _addButton.addActionListener(this);
        // Add... needs the operations, so it is disabled when open() was given null.
        _addButton.setEnabled(operations != null);
        panel.add(_addButton,
            new GridBagConstraints(1, row++, 1, 1, 0, 0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        _okButton = new SybButton(_bundle.get("HIGHLIGHTING_DIALOG_OK_BUTTON"));
        _okButton.addActionListener(this);
        _cancelButton = new SybButton(_bundle.get("HIGHLIGHTING_DIALOG_CANCEL_BUTTON"));
        _cancelButton.addActionListener(this);
        DialogUtils.makeComponentsSameWidth(new JComponent[] {_okButton, _cancelButton});

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(_okButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(_cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());
        panel.add(buttonPanel,
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        getContentPane().add(panel);
        // Enter in a condition field presses OK.
        getRootPane().setDefaultButton(_okButton);
        // Escape reaches actionPerformed with the root pane as its source, so it is recognised by
        // ESCAPE_KEY_COMMAND and not by the source.
        getRootPane().registerKeyboardAction(this, ESCAPE_KEY_COMMAND,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // pack() must run after every component is added, so the fixed size fits all six rows.
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        UIUtils.ensureWindowIsVisible(this);
    }

    private void destroy() {
        // Undoes the button registrations made in the constructor, after the dialog has been
        // hidden.
        _addButton.removeActionListener(this);
        _okButton.removeActionListener(this);
        _cancelButton.removeActionListener(this);
        DialogUtils.removeComponents(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == _okButton) {
            // An empty condition removes the rule.
            for (int i = 0; i < RULE_KEYS.length; i++) {
                // Example: "  a = 1 " is stored as "a = 1", while a field of only spaces stores
                // null and removes that rule.
                String condition = _conditions[i].getText().trim();
                Preferences.setString(RULE_KEYS[i], condition.isEmpty() ? null : condition);
            }
            setVisible(false);
        } else if (source == _cancelButton || ESCAPE_KEY_COMMAND.equals(event.getActionCommand())) {
            setVisible(false);
        } else if (source == _addButton) {
            // Appended after a space, as the window's filter field does.
            String expression = FilterDialog.open(this, _operations);
            // A null or empty result from the filter dialog leaves the condition unchanged.
            if (expression != null && !expression.isEmpty()) {
                String text = _currentCondition.getText().trim();
                // Example: condition "x " plus expression "y" gives "x y"; an empty condition gets
                // just "y".
                _currentCondition.setText(text.isEmpty() ? expression : text + " " + expression);
            }
            // Returns the focus to the condition that was edited, so a further Add... or typing
            // goes to the same field.
            _currentCondition.requestFocusInWindow();
        }
    }
}
