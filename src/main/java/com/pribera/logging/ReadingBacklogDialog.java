package com.pribera.logging;

import com.sybase.util.DialogUtils;
import com.sybase.util.SybButton;
import com.sybase.util.SybLabel;
import com.sybase.util.SybMultiLineLabel;
import com.sybase.util.UIUtils;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

/**
 * Shown while the trace files that the server wrote before the connection are read. The window
 * passes the number of the file being read; the files before it are done. Close only hides the
 * dialog, and reading goes on in the background. Disconnect asks the window to disconnect.
 */
class ReadingBacklogDialog
extends JDialog
implements ActionListener {
    // Action command used for the Escape key binding.
    private static final String ESCAPE_KEY_COMMAND = "EscapeKey";

    /**
     * Below this estimate the time remaining reads "A couple of seconds".
     */
    private static final long SHORT_TIME_REMAINING = 5000;

    private static final LoggingBundleBase _bundle = LoggingBundle.getBundle();

    private ServerLogWindow _serverLogWindow;
    private int _fileCount;
    private long _startTime = System.currentTimeMillis();

    private JProgressBar _progressBar;
    private JLabel _percentLabel;
    private JLabel _timeRemainingLabel;
    private SybButton _closeButton;
    private SybButton _disconnectButton;

    ReadingBacklogDialog(ServerLogWindow owner, String databaseName, int fileCount) {
        super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
        _serverLogWindow = owner;
        _fileCount = fileCount;
        setTitle(_bundle.get("READING_ETD_BACKLOG_DLG_TITLE"));

        int row = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(new SybMultiLineLabel(_bundle.get("READING_ETD_BACKLOG_DLG_LINE1")),
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        panel.add(new SybMultiLineLabel(_bundle.get("READING_ETD_BACKLOG_DLG_LINE2", databaseName)),
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));

        _progressBar = new JProgressBar(0, fileCount);
        panel.add(_progressBar,
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        _percentLabel = new JLabel();
        panel.add(_percentLabel,
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        panel.add(new SybLabel(_bundle.get("READING_ETD_BACKLOG_DIALOG_TIME_REMAINING")),
            new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 5), 0, 0));
        _timeRemainingLabel = new JLabel();
        panel.add(_timeRemainingLabel,
            new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));

        panel.add(new SybMultiLineLabel(_bundle.get("READING_ETD_BACKLOG_DLG_LINE3")),
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        _closeButton = new SybButton(_bundle.get("READING_ETD_BACKLOG_DLG_CLOSE_BUTTON"));
        _closeButton.addActionListener(this);
        _disconnectButton = new SybButton(_bundle.get("READING_ETD_BACKLOG_DLG_DISCONNECT_BUTTON"));
        _disconnectButton.addActionListener(this);
        DialogUtils.makeComponentsSameWidth(new JComponent[] {_closeButton, _disconnectButton});

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(_closeButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(_disconnectButton);
        buttonPanel.add(Box.createHorizontalGlue());
        panel.add(buttonPanel,
            new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        getContentPane().add(panel);
        getRootPane().setDefaultButton(_closeButton);
        getRootPane().registerKeyboardAction(this, ESCAPE_KEY_COMMAND,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The window reports files 2..n; the dialog opens on file 1.
        setProgressValue(1);

        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        UIUtils.ensureWindowIsVisible(this);
    }

    /**
     * @param currentFileNumber the 1-based number of the file being read, out of the count given
     *            at construction
     */
    void setProgressValue(int currentFileNumber) {
        int filesDone = currentFileNumber - 1;
        _progressBar.setValue(filesDone);
        _percentLabel.setText(_bundle.get("READING_ETD_BACKLOG_DIALOG_PERCENT_COMPLETE", (double) filesDone / _fileCount));

        // The remaining files are assumed to take as long each as the ones read so far.
        String timeRemaining;
        if (filesDone == 0) {
            timeRemaining = _bundle.get("READING_ETD_BACKLOG_DIALOG_CALCULATING_TIME_REMAINING");
        } else {
            long remaining = (System.currentTimeMillis() - _startTime) * (_fileCount - filesDone) / filesDone;
            if (remaining < SHORT_TIME_REMAINING) {
                timeRemaining = _bundle.get("READING_ETD_BACKLOG_DIALOG_SHORT_TIME_REMAINING");
            } else {
                timeRemaining = _bundle.get("READING_ETD_BACKLOG_DIALOG_ABOUT_TIME_REMAINING", Operation.formatElapsedTime(remaining));
            }
        }
        _timeRemainingLabel.setText(timeRemaining);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == _closeButton || ESCAPE_KEY_COMMAND.equals(event.getActionCommand())) {
            setVisible(false);
        } else if (source == _disconnectButton) {
            // The window asks for confirmation first; the dialog stays up if the user cancels.
            if (_serverLogWindow.handleDisconnect("ABOUT_TO_DISCONNECT")) {
                setVisible(false);
            }
        }
    }
}
