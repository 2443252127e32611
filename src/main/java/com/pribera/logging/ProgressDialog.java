package com.pribera.logging;

import com.sybase.util.SybButton;
import com.sybase.util.UIUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/**
 * A modal dialog that runs a SwingWorker and shows its "progress" property. setVisible(true)
 * starts the worker and blocks until the dialog is hidden: when the worker is done, unless
 * auto-close is turned off (the worker's owner then hides the dialog itself), or when the user
 * cancels. Cancel, Escape and the close box cancel the worker, without interrupting it, and
 * isCancelled() then returns true.
 */
class ProgressDialog
extends JDialog
implements ActionListener, PropertyChangeListener {
    // Action command used for the Escape key binding.
    private static final String ESCAPE_KEY_COMMAND = "EscapeKey";

    private static final LoggingBundleBase _bundle = LoggingBundle.getBundle();

    private SwingWorker<?, ?> _worker;
    private JProgressBar _progressBar;
    private SybButton _cancelButton;
    private boolean _autoClose = true;
    private boolean _cancelled;

    /**
     * @param icon may be null
     */
    ProgressDialog(Window owner, String title, Icon icon, String message, SwingWorker<?, ?> worker) {
        super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
        setTitle(title);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        _worker = worker;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        if (icon != null) {
            panel.add(new JLabel(icon),
                new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        }
        // A plain label, so that an '&' in a file name is not taken for a mnemonic.
        panel.add(new JLabel(message),
            new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        // Indeterminate until the worker reports its first progress.
        _progressBar = new JProgressBar(0, 100);
        _progressBar.setIndeterminate(true);
        _progressBar.setPreferredSize(new Dimension(300, _progressBar.getPreferredSize().height));
        panel.add(_progressBar,
            new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        _cancelButton = new SybButton(_bundle.get("PROGRESS_DLG_CANCEL_BUTTON"));
        _cancelButton.addActionListener(this);
        panel.add(_cancelButton,
            new GridBagConstraints(0, 2, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

        getContentPane().add(panel);

        getRootPane().registerKeyboardAction(this, ESCAPE_KEY_COMMAND,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                cancel();
            }
        });
        _worker.addPropertyChangeListener(this);

        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        UIUtils.ensureWindowIsVisible(this);
    }

    /**
     * On by default: the dialog hides itself when the worker is done.
     */
    void setAutoClose(boolean autoClose) {
        _autoClose = autoClose;
    }

    boolean isCancelled() {
        return _cancelled;
    }

    /**
     * Showing the dialog starts its worker. The worker's events reach the dialog on the event
     * dispatch thread inside the modal wait, so a worker that finishes at once still closes it.
     * A hidden dialog is disposed.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible && _worker.getState() == SwingWorker.StateValue.PENDING) {
            _worker.execute();
        }
        super.setVisible(visible);
        if (!visible) {
            dispose();
        }
    }

    private void cancel() {
        _cancelled = true;
        _worker.cancel(false);
        setVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == _cancelButton || ESCAPE_KEY_COMMAND.equals(event.getActionCommand())) {
            cancel();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("progress".equals(event.getPropertyName())) {
            int percent = (Integer) event.getNewValue();
            _progressBar.setIndeterminate(false);
            _progressBar.setValue(percent);
            _progressBar.setString(_bundle.get("SAVING_PROGRESS_PERCENT", percent));
            _progressBar.setStringPainted(true);
        } else if ("state".equals(event.getPropertyName())
            && event.getNewValue() == SwingWorker.StateValue.DONE && _autoClose) {
            setVisible(false);
        }
    }
}
