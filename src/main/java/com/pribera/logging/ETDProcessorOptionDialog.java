package com.pribera.logging;

import com.sybase.util.DialogUtils;
import com.sybase.util.NumericTextField;
import com.sybase.util.SybButton;
import com.sybase.util.SybCheckBox;
import com.sybase.util.SybLabel;
import com.sybase.util.SybMultiLineLabel;
import com.sybase.util.SybOptionPane;
import com.sybase.util.SybRadioButton;
import com.sybase.util.SybTable;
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
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * This class is responsible for processor extended trace data option
 * presentation and editing
 */
class ETDProcessorOptionDialog extends JDialog
    implements ActionListener, WindowListener
{

    /***
     * Display a modal dialog
     *
     * @param frame parent frame window
     * @param options options for the processor
     * @param connection SQL connection
     * @param etdProcessor containing ETD information
     * @param operations main container for SQLA backend
     * @param isEditable true if the client allows this dialog to be edited
     * @param showCancelButton true if a Cancel button should be shown.
     * The Cancel button is only shown when the dialog is also editable.
     * @return true if the operator ended the dialog with "OK"
     */
    static boolean show( Window frame,
                         ETDProcessorOptions options,
                         Connection connection,
                         ETDProcessor etdProcessor,
                         Operations operations,
                         boolean isEditable,
                         boolean showCancelButton )
    {
        // The dialog is document modal, so setVisible blocks until handleOK, Cancel, Escape or
        // windowClosing hides it.
        ETDProcessorOptionDialog dialog =
            new ETDProcessorOptionDialog( frame, options, connection, etdProcessor,
                                          operations, isEditable, showCancelButton );
        dialog.setVisible( true );
        // Listeners and references are released only after the modal wait returns.
        dialog.destroy( );

        // Still readable after destroy, which does not reset it. It stays false unless handleOK
        // completed.
        return dialog._ok;
    }

    /**
     * Object constructor. Display a modal dialog
     *
     * @param frame parent frame window
     * @param options options for the processor
     * @param connection SQL connection
     * @param etdProcessor containing ETD information
     * @param operations main container for SQLA GUI
     * @param isEditable true if the client allows this dialog to be edited
     * @param showCancelButton true if a Cancel button should be shown.
     * The Cancel button is only shown when the dialog is also editable.
     */
    private ETDProcessorOptionDialog( Window frame,
                                      ETDProcessorOptions options,
                                      Connection connection,
                                      ETDProcessor etdProcessor,
                                      Operations operations,
                                      boolean isEditable,
                                      boolean showCancelButton )
    {
        // With document modality, setVisible(true) blocks the caller and only the windows of the
        // same document.
        super( frame, Dialog.ModalityType.DOCUMENT_MODAL );

        // Save some objects and info
        _options = options;
        _connection = connection;
        _etdProcessor = etdProcessor;
        _operations = operations;
        _isEditable = isEditable;
        _showCancelButton = showCancelButton;

        // Dialog title:
        setTitle( _bundle.get( "LOGGING_OPTIONS_DLG_TITLE" ) );

        // Main panel
        JPanel mainPanel = new JPanel( new GridBagLayout( ) );
        mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // Tabbed panel for main options:
        _tabbedPane = new JTabbedPane( );

        // Buttons on main panel:
        _okButton = new SybButton( _bundle.get( "LOGGING_OPTIONS_DLG_OK_BUTTON" ) );
        _okButton.addActionListener( this );
        _cancelButton = new SybButton( _bundle.get( "LOGGING_OPTIONS_DLG_CANCEL_BUTTON" ) );
        _cancelButton.addActionListener( this );
        // Keeps OK and Cancel the same width even when Cancel is not added to the panel.
        DialogUtils.makeComponentsSameWidth( new JComponent[] { _okButton, _cancelButton } );

        // Add the tabs and buttons to the main panel:
        int gridY = 0;
        // The tabs span every button column on the row below.
        mainPanel.add( _tabbedPane, new GridBagConstraints( 0, gridY, GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        gridY++;
        // This glue in column 0 and the glue in column 4 both have weightx 1.0. They split the
        // spare width equally, which centers the buttons.
        mainPanel.add( Box.createHorizontalGlue( ),
            new GridBagConstraints( 0, gridY, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        mainPanel.add( _okButton, new GridBagConstraints( 1, gridY, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        // Cancel appears only when it is requested and the dialog is editable. Otherwise OK is the
        // only button.
        if( isEditable && showCancelButton )
        {
            mainPanel.add( Box.createHorizontalStrut( 5 ), new GridBagConstraints( 2, gridY, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            mainPanel.add( _cancelButton, new GridBagConstraints( 3, gridY, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        }

        // Expandable space after the buttons keeps them centered
        mainPanel.add( Box.createHorizontalGlue( ),
            new GridBagConstraints( 4, gridY, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        // Place the main content in the dialog content area:
        getContentPane( ).add( mainPanel );

        //--------------------------------------------------------------------
        // Operations:
        //--------------------------------------------------------------------
        //

        // Buttons to be added to the list and label:
        _logDeadlocks = new SybCheckBox( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_DEADLOCKS_CB" ) );
        _logProfiling = new SybCheckBox( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_PROFILING_CB" ) );

        // Disable the buttons if we are not editable
        if( !isEditable )
        {
            _logDeadlocks.setEnabled( false );
            _logProfiling.setEnabled( false );
        }

        // The table to display the user defined trace event list:
        _userDefinedTraceEventList = new CheckTable( );
        // When editable, the rows are every user event the server reports, with the logged ones
        // checked. When read-only, the rows are only the logged events, all checked and not
        // editable.
        if( isEditable )
        {
            CheckTableModel model =
                new CheckTableModel( getUserDefinedTraceEvents( ), _options.loggedUserTraceEvents );
            _userDefinedTraceEventList.setModel( model );
        }
        else
        {
            CheckTableModel model = new CheckTableModel( _options.loggedUserTraceEvents );
            _userDefinedTraceEventList.setModel( model );
        }
        // Column 0 holds only the check box, so it is pinned at 20 pixels.
        TableColumn column = _userDefinedTraceEventList.getColumnModel( ).getColumn( 0 );
        column.setMinWidth( 20 );
        column.setMaxWidth( 20 );
        column.setWidth( 20 );

        JScrollPane scrollPane = new JScrollPane( _userDefinedTraceEventList );

        // Buttons to select and deselect all:
        _selectAllButton =
            new SybButton( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_SELECT_ALL_BUTTON" ) );
        _selectAllButton.addActionListener( this );
        _clearAllButton = new SybButton( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_CLEAR_ALL_BUTTON" ) );
        _clearAllButton.addActionListener( this );

        JPanel listPanel = new JPanel( new GridBagLayout( ) );
        listPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        //--
        //-- The GUI container:
        //--

        // Add the deadlock button and label:
        int row = 0;
        // row++ moves each following component to its own row. Each one spans the full panel
        // width.
        listPanel.add( _logDeadlocks, new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        listPanel.add( new SybLabel( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_DEADLOCKS_TEXT" ) ),
            new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 20, 5, 0 ), 0, 0 ) );

        // Add the profiling button and label:
        listPanel.add( _logProfiling, new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        listPanel.add( new SybLabel( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_PROFILING_TEXT" ) ),
            new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 20, 5, 0 ), 0, 0 ) );

        // Label for the user defined trace event list:
        SybLabel udelabel = new SybLabel( _bundle.get( "LOGGING_OPTIONS_DLG_LOG_USER_EVENTS_LABEL" ) );
        udelabel.setLabelFor( _userDefinedTraceEventList );
        listPanel.add( udelabel, new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 10, 0, 3, 0 ), 0, 0 ) );
        listPanel.add( scrollPane, new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
            GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );

        // Select/clear all buttons are only offered when editable:
        if( isEditable )
        {
            // Uses row without incrementing because these two buttons share the last row.
            listPanel.add( _selectAllButton, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 20, 0, 5 ), 0, 0 ) );
            listPanel.add( _clearAllButton, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }

        // Add the complete operations panel:
        _tabbedPane.add( _bundle.get( "LOGGING_OPTIONS_DLG_OPERATIONS_TAB" ), listPanel );

        //--------------------------------------------------------------------
        // Disk Usage:
        //--------------------------------------------------------------------
        //

        JPanel diskPanel = new JPanel( new GridBagLayout( ) );
        diskPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        row = 0;

        // The size label exists only when there is a processor. It stays null otherwise, so
        // setETDFileSizeText must not run without one.
        if( etdProcessor != null )
        {
            long fileSize = _etdProcessor.getTotalETDFileSize( );
            String units;
            if( fileSize == 0 )
            {
                fileSize = 0;
                units = "KB";
            }
            else if( fileSize < 1048576 )
            {
                fileSize = Math.max( 1, fileSize / 1024 );
                units = "KB";
            }
            else
            {
                fileSize = Math.max( 1, fileSize / 1048576 );
                units = "MB";
            }

            _etdFileSizeLabel = new SybMultiLineLabel( );
            setETDFileSizeText( );

            diskPanel.add( _etdFileSizeLabel, new GridBagConstraints( 0, row++, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        }

        // The maximum ETD log size:
        _limitDiskSpace =
            new SybCheckBox( _bundle.get( "LOGGING_OPTIONS_DLG_LIMIT_DISK_SPACE_CB" ) );
        _maxETDMBLabel = new SybLabel( _bundle.get( "LOGGING_OPTIONS_DLG_MAX_DISK_LABEL" ) );
        _maxETDMBLabel2 = new SybLabel( "MB" );
        _maxETDMB = new NumericTextField( 5 );
        if( isEditable )
        {
            // Only an editable dialog reacts to the checkbox, so only there can it enable the MB
            // field.
            _limitDiskSpace.addActionListener( this );
        }
        else
        {
            _limitDiskSpace.setEnabled( false );
            _maxETDMBLabel.setEnabled( false );
            _maxETDMBLabel2.setEnabled( false );
            _maxETDMB.setEnabled( false );
        }

        diskPanel.add( _limitDiskSpace, new GridBagConstraints( 0, row++, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        JPanel maxDiskPanel = new JPanel( new GridBagLayout( ) );
        maxDiskPanel.add( _maxETDMBLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        maxDiskPanel.add( _maxETDMB, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        maxDiskPanel.add( _maxETDMBLabel2, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        diskPanel.add( maxDiskPanel, new GridBagConstraints( 0, row++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 0, 0 ), 0, 0 ) );

        diskPanel.add( Box.createVerticalGlue( ), new GridBagConstraints( 0, row++, 1, 1, 0.0, 1.0,
            GridBagConstraints.LINE_START, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Add the disk panel to its tab:
        _tabbedPane.add( _bundle.get( "LOGGING_OPTIONS_DLG_DISK_SPACE_TAB" ), diskPanel );

        //--------------------------------------------------------------------
        //--------------------------------------------------------------------

        // Initialize values from the options:
        setInitialValues( );

        // some components depend on the current state:
        enableComponents( );

        //--------------------------------------------------------------------
        //--------------------------------------------------------------------

        // Set up a default button and escape handling:
        getRootPane( ).setDefaultButton( _okButton );
        // Escape is bound in the same cases where windowClosing closes the dialog. An editable
        // dialog with no Cancel can be left only through OK.
        if( !isEditable || showCancelButton )
        {
            getRootPane( ).registerKeyboardAction( this, ESCAPE_KEY_COMMAND,
                KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false ), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        }

        // Resize and constrain within the visible desktop:
        this.pack( );
        // Replaces the packed size with the size remembered from the last time the dialog closed.
        setSize( _defaultSize );
        setLocationRelativeTo( frame );
        UIUtils.ensureWindowIsVisible( this );

        // Closing the window is handled in windowClosing:
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        addWindowListener( this );
    }

    /**
     * Set the ETD file size text
     */
    private void setETDFileSizeText( )
    {
        long fileSize = _etdProcessor.getTotalETDFileSize( );
        setETDFileSizeText( fileSize );
    }

    /**
     * Set the ETD file size text
     *
     * @param fileSize
     */
    private void setETDFileSizeText( long fileSize )
    {
        // 0 bytes shows as 0 KB. Below 1048576 (1024 × 1024), sizes show in KB rounded down but
        // never below 1, so 500 bytes shows as 1 KB. Larger sizes show in whole MB, so 3,000,000
        // bytes shows as 2 MB.
        String units;
        if( fileSize == 0 )
        {
            fileSize = 0;
            units = "KB";
        }
        else if( fileSize < 1048576 )
        {
            fileSize = Math.max( 1, fileSize / 1024 );
            units = "KB";
        }
        else
        {
            fileSize = Math.max( 1, fileSize / 1048576 );
            units = "MB";
        }
        _etdFileSizeLabel.setText( _bundle.get( "LOGGING_OPTIONS_DLG_DISK_SPACE_TEXT",
            fileSize, units ) );
    }

    /**
     * Destroy
     */
    private void destroy( )
    {
        // _defaultSize is static, so the next dialog opens at the size this one had when it
        // closed.
        _defaultSize = getSize( );

        _limitDiskSpace.removeActionListener( this );

        // w/Options tab:
        if( _selectAllButton != null )
        {
            _selectAllButton.removeActionListener( this );
        }
        if( _clearAllButton != null )
        {
            _clearAllButton.removeActionListener( this );
        }

        _okButton.removeActionListener( this );
        _cancelButton.removeActionListener( this );

        DialogUtils.removeComponents( this );

        // Be sure to remove the connection object reference
        _options = null;
        _connection = null;
        _operations = null;
        _etdProcessor = null;
    }

    /**
     * Set initial values in the fields from the options:
     */
    private void setInitialValues( )
    {
        //
        // Deadlock logging:
        //
        _logDeadlocks.setSelected( _options.logDeadlocks );

        //
        // Profiling data:
        //
        _logProfiling.setSelected( _options.logProfilingData );

        //
        // Initialize the selected values of the table check boxes
        // from the dialog values:
        //
        if( _options.loggedUserTraceEvents != null )
        {
            // Matches by event name. In the read-only model every row is already checked, so this
            // changes nothing there.
            CheckTableModel model =
                (CheckTableModel)_userDefinedTraceEventList.getModel( );
            for( TraceEvent traceEvent : _options.loggedUserTraceEvents )
            {
                model.check( traceEvent );
            }
        }

        //
        // Limit disk space
        //
        if( _options.maxETDDiskSpace == -1 )
        {
            _limitDiskSpace.setSelected( false );
        }
        else
        {
            _limitDiskSpace.setSelected( true );
            _maxETDMB.setIntValue( _options.maxETDDiskSpace );
        }
    }

    /**
     * Some fields' enable status depends on other fields' selected state:
     */
    private void enableComponents( )
    {
        // Requires the checkbox to be enabled as well, so a read-only dialog never enables the MB
        // field.
        boolean enable = _limitDiskSpace.isSelected( ) && _limitDiskSpace.isEnabled( );
        _maxETDMBLabel.setEnabled( enable );
        _maxETDMBLabel2.setEnabled( enable );
        _maxETDMB.setEnabled( enable );

        // Default value if not set:
        if( enable && _maxETDMB.isEmpty( ) )
        {
            _maxETDMB.setIntValue( 100 );
        }
    }

    /**
     * Query the current server for the list of user defined trace events
     *
     * @return a list of non-system events
     */
    private ArrayList<TraceEvent> getUserDefinedTraceEvents( )
    {
        // The result set is closed together with the statement. On an SQLException, the error is
        // shown and the events already logged are returned, so that OK keeps them.
        ArrayList<TraceEvent> eventList = new ArrayList<TraceEvent>( );
        try
        {
            try( Statement statement = _connection.createStatement( ) )
            {
                ResultSet resultSet =
                    statement.executeQuery(
                        "select event_name,severity from sp_trace_events() " +
                        "where is_system=0 and event_name not like 'SQLAProfiler_%' " +
                        "order by event_name" );
                while( resultSet.next( ) )
                {
                    String eventName = resultSet.getString( 1 );
                    int severity = resultSet.getInt( 2 );
                    eventList.add( new TraceEvent( eventName, severity ) );
                }
            }
        }
        catch( SQLException e )
        {
            eventList = new ArrayList<TraceEvent>( _options.loggedUserTraceEvents );
            SybOptionPane.showMessageDialog( getOwner( ),
                _bundle.get( "ERR_COMMUNICATING_WITH_DATABASE" ) + "\n" + e.getLocalizedMessage( ),
                _bundle.get( "LOGGING_OPTIONS_DLG_TITLE" ),
                JOptionPane.ERROR_MESSAGE );
        }

        return eventList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource( );
        if( source == _okButton )
        {
            handleOK( );
        }
        else if( source == _cancelButton || ( e.getActionCommand( ) == ESCAPE_KEY_COMMAND ) )
        {
            setVisible( false );
        }
        // Buttons in the Options panel:
        else if( source == _selectAllButton )
        {
            ( (CheckTableModel)_userDefinedTraceEventList.getModel( ) ).selectAll( );
        }
        else if( source == _clearAllButton )
        {
            ( (CheckTableModel)_userDefinedTraceEventList.getModel( ) ).clearAll( );
        }
        else if( source == _limitDiskSpace )
        {
            enableComponents( );
        }
    }

    /**
     * Process values from the GUI into the ETDProcessorOptions when an ETD processor
     * is present
     */
    private void handleOK( )
    {
        // -1 stands for no limit, matching the value setInitialValues treats as unlimited.
        int maxDiskMB = -1;
        // With no processor, OK only closes the dialog and reports true. The options are left as
        // they were.
        if( _etdProcessor != null )
        {
            if( _limitDiskSpace.isSelected( ) )
            {
                try
                {
                    // An unparsable entry becomes 0 so that the minimum check below rejects it.
                    maxDiskMB = _maxETDMB.getIntValue( );
                }
                catch( ParseException ex )
                {
                    // Treat as invalid
                    maxDiskMB = 0;
                }

                // Limits below 4 MB are refused. The dialog stays open, _ok stays false, and the
                // options are left unchanged.
                if( maxDiskMB < 4 )
                {
                    SybOptionPane.showMessageDialog( this,
                        _bundle.get( "LOGGING_OPTIONS_DLG_ERR_BAD_MAX_DISK_SPACE" ),
                        _bundle.get( "LOGGING_OPTIONS_DLG_TITLE" ),
                        JOptionPane.WARNING_MESSAGE );
                    // Index 1 is the disk usage tab, because it was added second.
                    _tabbedPane.setSelectedIndex( 1 );
                    _maxETDMB.requestFocusInWindow( );
                    return;
                }
            }

            // Options are written only after validation passes, so a rejected limit leaves every
            // option untouched.
            _options.logDeadlocks = _logDeadlocks.isSelected( );
            _options.logProfilingData = _logProfiling.isSelected( );

            CheckTableModel model = (CheckTableModel)_userDefinedTraceEventList.getModel( );
            _options.loggedUserTraceEvents = model.getCheckedEvents( );

            if( _limitDiskSpace.isSelected( ) )
            {
                _options.maxETDDiskSpace = maxDiskMB;
            }
            else
            {
                _options.maxETDDiskSpace = -1;
            }
        }

        _ok = true;
        setVisible( false );
    }

    /**
     * Nothing to do
     *
     * @param windowEvent
     */
    public void windowActivated( WindowEvent windowEvent )
    {
    }

    /**
     * Nothing to do
     *
     * @param windowEvent
     */
    public void windowClosed( WindowEvent windowEvent )
    {
    }

    /**
     * Nothing to do
     *
     * @param windowEvent
     */
    public void windowDeactivated( WindowEvent windowEvent )
    {
    }

    /**
     * Nothing to do
     *
     * @param windowEvent
     */
    public void windowDeiconified( WindowEvent windowEvent )
    {
    }

    /**
     * Nothing to do
     *
     * @param windowEvent
     */
    public void windowIconified( WindowEvent windowEvent )
    {
    }

    /**
     * Nothing to do
     *
     * @param windowEvent
     */
    public void windowOpened( WindowEvent windowEvent )
    {
    }

    /**
     * Clean up
     *
     * @param windowEvent
     */
    public void windowClosing( WindowEvent windowEvent )
    {
        // An editable dialog without a cancel button can only be left with OK,
        // so closing the window is ignored in that case
        if( _showCancelButton || !_isEditable )
        {
            // If the user clicked on the window-close button, we do the same as for Cancel.
            setVisible( false );
        }
    }

    // The escape key processing:
    private static final String ESCAPE_KEY_COMMAND = "EscapeKey";

    /**
     * Shared by all dialogs and by the nested table classes.
     */
    private static LoggingBundleBase _bundle = LoggingBundle.getBundle( );
    /**
     * Shared by all dialogs. destroy overwrites it so that the last size is reused.
     */
    private static Dimension _defaultSize = new Dimension( 500, 540 );

    private boolean _ok = false;

    // ETD processor options
    private ETDProcessorOptions _options;

    // The ETD processor passed in to this dialog
    private ETDProcessor _etdProcessor;

    // Connection passed in to this dialog
    private Connection _connection;

    // List container of all operations
    private Operations _operations;

    // Whether a Cancel button is requested
    private boolean _showCancelButton;

    // Whether the options may be edited
    private boolean _isEditable;

    // The overall panel and buttons:
    private JTabbedPane _tabbedPane;
    private SybButton _okButton;
    private SybButton _cancelButton;

    // Operations panel:
    private SybCheckBox _logDeadlocks;
    private SybCheckBox _logProfiling;
    private SybButton _selectAllButton;
    private SybButton _clearAllButton;

    // User defined trace event list:
    private CheckTable _userDefinedTraceEventList;

    // Disk usage panel:
    private SybMultiLineLabel _etdFileSizeLabel;
    private SybCheckBox _limitDiskSpace;
    private SybRadioButton _limitBySize;
    private SybLabel _maxETDMBLabel;
    private SybLabel _maxETDMBLabel2;
    private NumericTextField _maxETDMB;
    private SybRadioButton _limitByTime;
    private NumericTextField _maxETDHours;

    /**
     * Our CheckTableModel
     */
    class CheckTableModel extends AbstractTableModel
    {
        /**
         * Read-only model: every event is both a row and checked. _readOnly must be set after the
         * delegating constructor runs.
         */
        CheckTableModel( ArrayList<TraceEvent> events )
        {
            this( events, events );
            _readOnly = true;
        }

        /**
         * The rows are copied into an array, so later changes to the list do not alter the table.
         * Selected events are matched with indexOf, which uses equals. Entries not found among the
         * rows are ignored, and a null selection checks nothing.
         */
        CheckTableModel( ArrayList<TraceEvent> allEvents, ArrayList<TraceEvent> selectedEvents )
        {
            _events = new TraceEvent[ allEvents.size( ) ];
            allEvents.toArray( _events );
            _checked = new boolean[ allEvents.size( ) ];
            if( selectedEvents != null )
            {
                for( TraceEvent selectedEvent : selectedEvents )
                {
                    int index = allEvents.indexOf( selectedEvent );
                    if( index != -1 )
                    {
                        _checked[ index ] = true;
                    }
                }
            }
        }

        /**
         * Returns the number of rows in the model. A
         * <code>JTable</code> uses this method to determine how many rows it
         * should display.  This method should be quick, as it
         * is called frequently during rendering.
         *
         * @return the number of rows in the model
         * @see #getColumnCount
         */
        public int getRowCount( )
        {
            return _events.length;
        }

        /**
         * Returns the number of columns in the model. A
         * <code>JTable</code> uses this method to determine how many columns it
         * should create and display by default.
         *
         * @return the number of columns in the model
         * @see #getRowCount
         */
        public int getColumnCount( )
        {
            // Column 0 is the check state, column 1 the event name, and column 2 the severity.
            // getValueAt, getColumnClass and getColumnName all rely on this order.
            return 3;
        }

        /**
         * Returns the check state, event name or severity of a row
         *
         * @param rowIndex
         * @param columnIndex
         * @return the cell value
         */
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            if( columnIndex == 0 )
            {
                return _checked[ rowIndex ];
            }
            else if( columnIndex == 1 )
            {
                return _events[ rowIndex ].eventName;
            }
            else
            {
                return _events[ rowIndex ].severity;
            }
        }

        /**
         * Sets the value in the cell at <code>columnIndex</code> and
         * <code>rowIndex</code> to <code>aValue</code>.
         *
         * @param aValue      the new value
         * @param rowIndex    the row whose value is to be changed
         * @param columnIndex the column whose value is to be changed
         * @see #getValueAt
         * @see #isCellEditable
         */
        public void setValueAt( Object aValue, int rowIndex, int columnIndex )
        {
            // Only Boolean values written to column 0 are stored. Writes to any other cell are
            // ignored.
            if( columnIndex == 0 && aValue instanceof Boolean )
            {
                _checked[ rowIndex ] = (Boolean)aValue;
            }
        }

        /**
         * Returns Boolean, String or Integer class depending on
         * <code>columnIndex</code>.
         *
         * @param columnIndex the column being queried
         * @return the column class
         */
        public Class getColumnClass( int columnIndex )
        {
            if( columnIndex == 0 )
            {
                return Boolean.class;
            }
            else if( columnIndex == 1 )
            {
                return String.class;
            }
            else
            {
                return Integer.class;
            }
        }

        /**
         * Returns the column heading
         *
         * @param columnIndex
         * @return the heading text
         */
        public String getColumnName( int columnIndex )
        {
            if( columnIndex == 0 )
            {
                return "";
            }
            else if( columnIndex == 1 )
            {
                return _bundle.get( "LOGGING_OPTIONS_DLG_USER_TRACE_EVENT_NAME_HEADING" );
            }
            else
            {
                return _bundle.get( "LOGGING_OPTIONS_DLG_USER_TRACE_EVENT_SEVERITY_HEADING" );
            }
        }

        /**
         * Returns true only for the check boxes
         *
         * @param rowIndex    the row whose value is to be queried
         * @param columnIndex the column whose value is to be queried
         * @return true/false
         * @see #setValueAt
         */
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            // In the read-only model nothing can be edited. Otherwise only the check box column
            // can.
            return !_readOnly && columnIndex == 0;
        }

        /**
         * Check all rows
         */
        void selectAll( )
        {
            // The whole table is repainted because every row may have changed.
            Arrays.fill( _checked, true );
            fireTableDataChanged( );
        }

        /**
         * Uncheck all rows
         */
        void clearAll( )
        {
            Arrays.fill( _checked, false );
            fireTableDataChanged( );
        }

        /**
         * Check the first row whose event name matches the given event
         *
         * @param traceEvent
         */
        void check( TraceEvent traceEvent )
        {
            // Matches on eventName rather than equals, and stops at the first matching row. It
            // fires an update only when the row was unchecked.
            for( int rowIndex = 0; rowIndex < _events.length; rowIndex++ )
            {
                if( _events[ rowIndex ].eventName.equals( traceEvent.eventName ) )
                {
                    if( !_checked[ rowIndex ] )
                    {
                        _checked[ rowIndex ] = true;
                        fireTableRowsUpdated( rowIndex, rowIndex );
                    }
                    break;
                }
            }
        }

        /**
         * Toggle the check setting of this row
         *
         * @param rowIndex is the table model index of the row
         */
        void toggleChecked( int rowIndex )
        {
            // Expects a model index. Callers must convert view rows first.
            _checked[ rowIndex ] = !_checked[ rowIndex ];
            fireTableRowsUpdated( rowIndex, rowIndex );
        }

        /**
         * Get the list of events that are checked
         *
         * @return an ArrayList of checked trace events
         */
        ArrayList<TraceEvent> getCheckedEvents( )
        {
            ArrayList<TraceEvent> checkedEvents = new ArrayList<TraceEvent>( );

            // The checked events are returned in row order, in a new list each time.
            for( int x = 0; x < _checked.length; x++ )
            {
                if( _checked[ x ] )
                {
                    checkedEvents.add( _events[ x ] );
                }
            }

            return checkedEvents;
        }

        // The list of all events:
        private TraceEvent[] _events;

        // A boolean flag for the check boxes:
        private boolean[] _checked;

        // True if the check boxes cannot be edited:
        private boolean _readOnly = false;

    }

    /**
     * Enable row selection
     */
    class CheckTable extends SybTable
    {
        CheckTable( )
        {
            // Don't show the vertical lines or the horizontal lines.
            // Looks better for check boxes
            setShowGrid( false );

            // Don't allow column reordering
            getTableHeader( ).setReorderingAllowed( false );
        }

        @Override
        public void changeSelection( int row, int column, boolean toggle, boolean extend )
        {
            // Always set column to be the zeroth. In addition, if editable toggle selection
            super.changeSelection( row, 0, toggle, extend );
            // Selection is always moved to column 0. A click on the name column also toggles that
            // row's check box when the table is editable. The view row is converted to a model row
            // first, because the two may differ.
            if( column == 1 && isCellEditable( row, 0 ) )
            {
                CheckTableModel model = (CheckTableModel)getModel( );
                model.toggleChecked( convertRowIndexToModel( row ) );
            }
        }
    }
}
